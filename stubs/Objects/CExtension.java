package Objects;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host runtime's extension object: it keeps each pushed event, in order; the
 * host fires the extension's conditions from them.
 */
public class CExtension extends CObject
{
	public final List<int[]> events = new ArrayList<>();

	public void pushEvent(int code, int param)
	{
		events.add(new int[] {code, param});
	}
}
