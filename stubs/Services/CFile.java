package Services;

/**
 * Stand-in for the host runtime's file reader; the transitions take it but read nothing from it.
 */
public class CFile
{
}
