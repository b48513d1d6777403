package Objects;

import Sprites.CSprite;

/**
 * Stand-in for the host runtime's common object state: image, angle, scale and sprite.
 */
public class CRCom
{
	public short rcImage;
	public float rcAngle;
	public float rcScaleX = 1.0f;
	public float rcScaleY = 1.0f;
	public CSprite rcSprite;
	public boolean rcChanged;
}
