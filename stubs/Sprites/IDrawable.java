package Sprites;

import Banks.CImageBank;

/**
 * Stand-in for the host runtime's interface of an owner-drawn sprite.
 */
public interface IDrawable
{
	void spriteDraw(CSprite spr, CImageBank imageBank, int xOffset, int yOffset);

	void spriteKill(CSprite spr);

	CMask spriteGetMask();
}
