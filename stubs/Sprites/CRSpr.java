package Sprites;

import Transitions.CObjectTransition;

/**
 * Stand-in for the host runtime's sprite state of an object: visibility, ink effect and the
 * transition that the host drives itself.
 */
public class CRSpr
{
	public boolean rsVisible;
	public int rsEffect;
	public int rsEffectParam;
	public int rsEffectShader = -1;
	public boolean rsIsTransitioning;
	public CObjectTransition rsTrans;
	public int showCount;

	public void obShow()
	{
		rsVisible = true;
		showCount++;
	}
}
