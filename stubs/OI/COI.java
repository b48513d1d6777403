package OI;

/**
 * Stand-in for the host runtime's object info: ink effect and common data.
 */
public class COI
{
	public int oiInkEffect;
	public int oiInkEffectParam;
	public COC oiOC;
}
