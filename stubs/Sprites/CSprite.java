package Sprites;

/**
 * Stand-in for the host runtime's sprite: position, layer and z-order.
 */
public class CSprite
{
	public int sprX;
	public int sprY;
	public int sprX2;
	public int sprY2;
	public int sprLayer;
	public int sprZOrder;
	public IDrawable sprRout;
}
