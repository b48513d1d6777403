/*
 * Animates a frame in which the first image, kept at full size, spirals outward from the centre
 * over the second image until it leaves the view. init sets the turn count from params and, when
 * flag bit 0 is set, fills a reusable opaque color bitmap; stepDraw picks the two images, derives
 * progress from elapsed time and places the mover; end recycles the color bitmap.
 */
package Transitions;

import Services.CFile;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public class CTransitionTurn2 extends CTrans
{
	private CTransitionData m_data;
	private float m_turns = 1.0F;
	private final float verticalStretch = 2.0F;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final Rect srcRect = new Rect();
	private final RectF dstRectF = new RectF();

	private final PorterDuffXfermode xfermode_SRC = new PorterDuffXfermode(PorterDuff.Mode.SRC);

	private Bitmap m_colorBitmap = null;

	@Override
	public void init(CTransitionData trans, CFile file, Bitmap dest, Bitmap source1, Bitmap source2)
	{
		start(dest, source1, source2, trans.transDuration);
		m_data = trans;
		// fraction of turn to complete transition, default is 1
		if (m_data != null && m_data.params > 0)
			m_turns = m_data.params;
		else
			m_turns = 1.0F;

		if (m_data != null && (m_data.transFlags & 1) != 0 && dest != null) // Check flag and dest
		{
			// The color bitmap is reused across init calls while its size matches dest, and
			// recycled and rebuilt when it does not.
			if (m_colorBitmap != null && (m_colorBitmap.getWidth() != dest.getWidth() || m_colorBitmap.getHeight() != dest.getHeight()))
			{
				m_colorBitmap.recycle();
				m_colorBitmap = null;
			}

			if (m_colorBitmap == null)
				m_colorBitmap = Bitmap.createBitmap(dest.getWidth(), dest.getHeight(), Bitmap.Config.ARGB_8888);

			// Set alpha to fully opaque
			int opaqueColor = 0xFF000000 | m_data.transColor;
			m_colorBitmap.eraseColor(opaqueColor);
		}
	}

	@Override
	public void stepDraw(int flags)
	{
		if (g2Dest != null)
		{
			// Both the flag and a built bitmap are required, so a null dest at init falls back to
			// the real images.
			boolean useTransColor = ((m_data.transFlags & 1) != 0 && m_colorBitmap != null);
			Bitmap effectiveSrc1, effectiveSrc2;

			// @formatter:off Setup the sources for drawing
			if ((flags & 1) != 0)
			{
				// Odd flags put the color on the moving image; even flags put it on the
				// background.
				effectiveSrc2 = this.source2;
				effectiveSrc1 = useTransColor ? this.m_colorBitmap : this.source1;
			}
			else
			{
				effectiveSrc1 = this.source1;
				effectiveSrc2 = useTransColor ? this.m_colorBitmap : this.source2;
			} // @formatter:on

			// With only one image available, it is drawn unanimated.
			if (effectiveSrc1 == null || effectiveSrc2 == null)
			{
				if (effectiveSrc2 != null)
				{
					// Draw the non-null one
					g2Dest.drawBitmap(effectiveSrc2, 0, 0, null);
				}
				else if (effectiveSrc1 != null)
				{
					// Draw the non-null one
					g2Dest.drawBitmap(effectiveSrc1, 0, 0, null);
				}
				return;
			}

			int pos = getTimePos();

			// only draw if we are within the time range
			if (m_duration > 0 && pos < m_duration)
			{
				// Clear the destination canvas first
				g2Dest.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

				// The background goes down first so whatever the mover no longer covers shows the
				// second image.
				g2Dest.drawBitmap(effectiveSrc2, 0, 0, null);

				float progress = (float) pos / m_duration;
				int sourceWidth = effectiveSrc1.getWidth();
				int sourceHeight = effectiveSrc1.getHeight();

				float halfWidth = sourceWidth / 2f;
				float halfHeight = sourceHeight / 2f;

				// Example: width 800, progress 0.25 gives a radius of 200, with vertical
				// displacement up to 400 because of verticalStretch.
				float orbitRadius = sourceWidth * progress;
				// reserved 0 gives negative angles, which turn clockwise on screen because canvas
				// Y grows downward.
				float direction = (m_data != null && m_data.reserved == 0) ? -1.0f : 1.0f;

				// Example: progress 0.5, m_turns 2, direction -1 gives -360 degrees.
				float rotationAngle = (progress * 360f) * m_turns* direction;

				double radian = (float) Math.toRadians(rotationAngle);

				float moverCenterX = halfWidth + orbitRadius * (float) Math.cos(radian);
				float moverCenterY = halfHeight - orbitRadius * (float) Math.sin(radian) * verticalStretch;

				// The rectangle keeps the image's own size, so the mover is only translated, never
				// scaled.
				dstRectF.set(moverCenterX - halfWidth, moverCenterY - halfHeight, moverCenterX + halfWidth, moverCenterY + halfHeight);

				srcRect.set(0, 0, effectiveSrc1.getWidth(), effectiveSrc1.getHeight());

				// SRC mode replaces pixels under the rectangle, so transparent mover pixels clear
				// the background there instead of blending.
				paint.setXfermode(xfermode_SRC);

				// Use srcRect and dstRectF for source rectangle
				g2Dest.drawBitmap(effectiveSrc1, srcRect, dstRectF, paint);
				// Remove xfermode
				paint.setXfermode(null);
			}
			else
			{
				// fallback, for when time is up
				g2Dest.drawBitmap(effectiveSrc2, 0, 0, null);
			}
		}
	}

	@Override
	public void end()
	{
		if (m_colorBitmap != null)
		{
			m_colorBitmap.recycle();
			m_colorBitmap = null;
		}
	}
}
