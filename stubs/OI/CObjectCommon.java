package OI;

import Animations.CAnimHeader;

/**
 * Stand-in for the host runtime's common data of an animated object.
 */
public class CObjectCommon extends COC
{
	public CAnimHeader ocAnimations;
}
