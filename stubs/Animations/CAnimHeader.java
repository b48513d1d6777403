package Animations;

/**
 * Stand-in for the host runtime's animation header: animations, their directions and frames.
 */
public class CAnimHeader
{
	public CAnim[] ahAnims;

	public static class CAnim
	{
		public CAnimDir[] anDirs;
	}

	public static class CAnimDir
	{
		public short[] adFrames;
	}
}
