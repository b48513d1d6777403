package Banks;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host runtime's image bank, by handle.
 */
public class CImageBank
{
	public final Map<Short, CImage> images = new HashMap<>();

	public CImage getImageFromHandle(short handle)
	{
		return images.get(handle);
	}
}
