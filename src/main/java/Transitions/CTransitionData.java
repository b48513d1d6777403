package Transitions;

/**
 * What the host reads from a frame or object transition: which transition, how long, the colour
 * flag and colour, and the parameters that each transition interprets in its own way.
 */
public class CTransitionData
{
	public int transID;
	public int transDuration;
	public int transFlags;
	public int transColor;
	public int params;
	public int reserved;
	public int reserved2;
}
