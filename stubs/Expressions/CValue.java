package Expressions;

/**
 * Stand-in for the host runtime's expression value: an int or a string.
 */
public class CValue
{
	private int intValue;
	private String stringValue;

	public CValue(int value)
	{
		intValue = value;
	}

	public void forceString(String value)
	{
		stringValue = value;
	}

	public String getString()
	{
		return stringValue;
	}

	public int getInt()
	{
		return intValue;
	}
}
