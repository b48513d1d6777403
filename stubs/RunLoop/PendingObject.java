package RunLoop;

import Transitions.CTransitionData;

/**
 * Stand-in for the host runtime's object that is being created and fades in before it is shown.
 */
public class PendingObject
{
	public short oi;
	public int x;
	public int y;
	public int layer;
	public int zOrder;
	public int realObjectHandle = -1;
	public CTransitionData fadeInData;
}
