package OI;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host runtime's list of object infos, by handle.
 */
public class COIList
{
	public final Map<Short, COI> ois = new HashMap<>();

	public COI getOIFromHandle(short handle)
	{
		return ois.get(handle);
	}
}
