package Transitions;

import Services.CFile;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;

/**
 * Animates a rectangle that orbits the image center. The orbit shrinks while the rectangle grows,
 * so it ends centered and covering the whole frame. reserved == 1 grows effectiveSrc2 inside the
 * rectangle; any other value cuts a hole in effectiveSrc1 that shows effectiveSrc2.
 */
public class CTransitionTurn extends CTrans
{
	private CTransitionData m_data;
	private float m_turns = 1.0F;
	/**
	 * These are reset on each frame instead of allocated, so stepDraw creates no new objects.
	 */
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final Rect srcRect = new Rect();
	private final PorterDuffXfermode xfermode_SRC = new PorterDuffXfermode(PorterDuff.Mode.SRC);
	private final Path holePath = new Path();
	private final RectF dstRectF = new RectF();
	private Bitmap m_colorBitmap = null;

	@Override
	public void init(CTransitionData trans, CFile file, Bitmap dest, Bitmap source1, Bitmap source2)
	{
		start(dest, source1, source2, trans.transDuration);
		m_data = trans;
		// Fraction of turns to complete the transition, default is 1
		if (m_data != null && m_data.params > 0)
			m_turns = m_data.params;
		else
			m_turns = 1.0F;

		// Flag bit 0 builds a solid bitmap the size of dest. It is reused across init calls while
		// the size matches and recycled when it does not.
		if (m_data != null && (m_data.transFlags & 1) != 0 && dest != null)
		{
			if (m_colorBitmap != null && (m_colorBitmap.getWidth() != dest.getWidth() || m_colorBitmap.getHeight() != dest.getHeight()))
			{
				m_colorBitmap.recycle();
				m_colorBitmap = null;
			}

			if (m_colorBitmap == null)
				m_colorBitmap = Bitmap.createBitmap(dest.getWidth(), dest.getHeight(), Bitmap.Config.ARGB_8888);

			// OR-ing in 0xFF000000 forces full alpha whatever the top byte of transColor holds,
			// e.g. 0x336699 becomes 0xFF336699.
			int opaqueColor = 0xFF000000 | m_data.transColor;
			m_colorBitmap.eraseColor(opaqueColor);
		}
	}

	@Override
	public void stepDraw(int flags)
	{
		if (g2Dest != null)
		{

			boolean useTransColor = ((m_data.transFlags & 1) != 0 && m_colorBitmap != null);
			Bitmap effectiveSrc1, effectiveSrc2;

			// On odd steps the solid color stands in for the old image, and on even steps it
			// stands in for the new one.
			if ((flags & 1) != 0)
			{
				effectiveSrc2 = this.source2;
				effectiveSrc1 = useTransColor ? this.m_colorBitmap : this.source1;
			}
			else
			{
				effectiveSrc1 = this.source1;
				effectiveSrc2 = useTransColor ? this.m_colorBitmap : this.source2;
			}

			// If either side is missing, the frame shows whichever exists with no animation. If
			// both are null, nothing is drawn.
			if (effectiveSrc1 == null || effectiveSrc2 == null)
			{
				if (effectiveSrc2 != null)
				{
					g2Dest.drawBitmap(effectiveSrc2, 0, 0, null);
				}
				else if (effectiveSrc1 != null)
				{
					g2Dest.drawBitmap(effectiveSrc1, 0, 0, null);
				}
				return;
			}

			int pos = getTimePos();

			// A zero duration or elapsed time falls through to the final frame.
			if (m_duration > 0 && pos < m_duration)
			{
				g2Dest.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

				float progress = (float) pos / m_duration;

				int sourceWidth = effectiveSrc1.getWidth();
				int sourceHeight = effectiveSrc1.getHeight();

				float halfWidth = sourceWidth / 2f;
				float halfHeight = sourceHeight / 2f;

				// Example: at width 800 and progress 0.5, the orbit radius is 200 and the
				// rectangle is 400 wide.
				float orbitRadius = halfWidth * (1.0f - progress);
				// Y is subtracted because screen Y grows downward. reserved2 == 0 negates the
				// angle and reverses the turning sense. params 0.5 gives half a turn.
				float direction = (m_data != null && m_data.reserved2 == 0) ? -1.0f : 1.0f;
				float rotationAngle = (progress * 360f) * m_turns* direction;
				double radian = (float) Math.toRadians(rotationAngle);

				float moverCenterX = halfWidth + orbitRadius * (float) Math.cos(radian);
				float moverCenterY = halfHeight - orbitRadius * (float) Math.sin(radian);

				float holeWidth = sourceWidth * progress;
				float holeHeight = sourceHeight * progress;

				dstRectF.set(moverCenterX - holeWidth / 2f, // Left
						moverCenterY - holeHeight / 2f, // Top
						moverCenterX + holeWidth / 2f, // Right
						moverCenterY + holeHeight / 2f // Bottom
				);

				if (m_data != null && m_data.reserved == 1)
				{
					// --- Draw Mode: Mover (effectiveSrc2) appears / Sticker cuts (effectiveSrc2 is sticker)
					// 1. Draw Background: effectiveSrc1
					g2Dest.drawBitmap(effectiveSrc1, 0, 0, null);

					// 2. Draw Sticker (effectiveSrc2) scaled into dstRectF (the moving hole)
					srcRect.set(0, 0, effectiveSrc2.getWidth(), effectiveSrc2.getHeight()); // Source is the whole sticker

					// SRC replaces the pixels under the rectangle, transparent ones included,
					// instead of blending them.
					paint.setXfermode(xfermode_SRC);

					g2Dest.drawBitmap(effectiveSrc2, srcRect, dstRectF, paint); // srcRect = whole sticker, dstRectF =
																				// moving hole
					paint.setXfermode(null); // Clear xfermode
				}
				else
				{
					// --- Draw Mode: Mover (effectiveSrc1) disappears ---
					// 1. Draw Background: Sticker Image
					g2Dest.drawBitmap(effectiveSrc2, 0, 0, null);

					// 2. Draw the mover everywhere except the hole defined by dstRectF
					holePath.reset();
					holePath.addRect(dstRectF, Path.Direction.CW);

					g2Dest.save();
					// clipOutPath exists from API 26. Older devices get the same inverted clip
					// through Region.Op.DIFFERENCE.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					{
						g2Dest.clipOutPath(holePath); // Invert clip: draw ONLY outside the hole
					}
					else
					{
						g2Dest.clipPath(holePath, Region.Op.DIFFERENCE);
					}

					// Draw the mover bitmap
					g2Dest.drawBitmap(effectiveSrc1, 0, 0, null);

					// This pairs with save() so the hole clip does not carry into later draws on
					// g2Dest.
					g2Dest.restore(); // Remove clip
				}

			}
			else
			{
				// Fallback: Time is up
				g2Dest.drawBitmap(effectiveSrc2, 0, 0, null); // Draw sticker full screen
			}
		}
	}

	@Override
	public void end()
	{
		// Releases the solid bitmap. The next init recreates it when needed.
		if (m_colorBitmap != null)
		{
			m_colorBitmap.recycle();
			m_colorBitmap = null;
		}
	}
}
