package OI;

/**
 * Stand-in for the host runtime's per-object link to its object info: the name is all that is
 * read here.
 */
public class CObjInfo
{
	public String oilName = "";
}
