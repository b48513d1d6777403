package Services;

/**
 * Stand-in for the host runtime's reader of an object's saved data; the extensions here read
 * nothing from it.
 */
public class CBinaryFile
{
}
