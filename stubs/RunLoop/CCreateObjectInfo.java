package RunLoop;

/**
 * Stand-in for the host runtime's object creation info.
 */
public class CCreateObjectInfo
{
}
