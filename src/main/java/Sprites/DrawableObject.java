package Sprites;

import Transitions.GhostRenderer;

import java.util.Comparator;

/**
 * A wrapper class to hold either a CSprite or a GhostRenderer
 * so both can be sorted and rendered together.
 */
public class DrawableObject
{
	public CSprite sprite;

	public GhostRenderer ghost;
	public int layer;
	public int zOrder;

	/**
	 * Wraps a standard game sprite.
	 *
	 * @param spr The sprite to wrap.
	 */
	public DrawableObject(CSprite spr)
	{
		this.sprite = spr;

		this.ghost = null;
		// Integer division folds sprite layers in pairs: sprLayer 4 and 5 both become layer 2.
		// Ghost layers are taken unchanged.
		this.layer = spr.sprLayer / 2;
		this.zOrder = spr.sprZOrder;
	}

	/**
	 * Wraps a ghost object for a transition effect.
	 *
	 * @param ghost The ghost renderer to wrap.
	 */
	public DrawableObject(GhostRenderer ghost)
	{
		this.sprite = null;

		this.ghost = ghost;
		this.layer = ghost.layer;
		this.zOrder = ghost.zOrder;
	}

	/**
	 * A comparator to sort DrawableObjects for correct rendering order.
	 * Lower layers and Z-orders are drawn first.
	 */
	public static class DrawableObjectComparator implements Comparator<DrawableObject>
	{
		@Override
		public int compare(DrawableObject a, DrawableObject b)
		{
			// Layer decides first; zOrder only orders objects within the same layer.
			if (a.layer != b.layer)
			{
				return a.layer - b.layer;
			}
			return a.zOrder - b.zOrder;
		}
	}
}
