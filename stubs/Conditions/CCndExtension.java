package Conditions;

/**
 * Stand-in for the host runtime's extension condition; the extensions here read no parameter.
 */
public class CCndExtension
{
}
