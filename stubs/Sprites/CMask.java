package Sprites;

/**
 * Stand-in for the host runtime's collision mask.
 */
public class CMask
{
}
