package Sprites;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host runtime's sprite list.
 */
public class CSpriteGen
{
	public final List<CSprite> sprites = new ArrayList<>();

	public CSprite addOwnerDrawSprite(int x1, int y1, int x2, int y2, short layer, int zOrder, int backColor, int flags, Object extraData, IDrawable routine)
	{
		CSprite spr = new CSprite();
		spr.sprX = x1;
		spr.sprY = y1;
		spr.sprX2 = x2;
		spr.sprY2 = y2;
		spr.sprLayer = layer;
		spr.sprZOrder = zOrder;
		spr.sprRout = routine;
		sprites.add(spr);
		return spr;
	}
}
