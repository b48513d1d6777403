package Transitions;

import Application.CRunApp;

import Runtime.MMFRuntime;

import Services.CFile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Reveals the new image in strips one logical window pixel wide. The pattern comes from the low 16
 * bits of params.
 */
public class CTransitionWeft extends CTrans
{

	private CTransitionData m_data;
	private int pattern;
	private Bitmap m_colorBitmap = null;
	private final Rect srcRect = new Rect();
	private final RectF dstRectF = new RectF();
	private final Paint paint = new Paint();
	private final PorterDuffXfermode xfermode_SRC = new PorterDuffXfermode(PorterDuff.Mode.SRC);
	private float scaleX, scaleY;
	private int logicalWidth, logicalHeight;

	@Override
	public void init(CTransitionData trans, CFile file, Bitmap dest, Bitmap source1, Bitmap source2)
	{
		super.start(dest, source1, source2, trans.transDuration);
		m_data = trans;
		// Patterns 0, 1 and 2 are animated. Any other value shows the new image at once.
		pattern = trans.params & 0xFFFF;
		// With filtering off, strip edges stay hard and neighbouring columns do not bleed together
		// when scaled.
		paint.setFilterBitmap(false);
		// Without a destination there is nothing to size, and stepDraw draws nothing.
		if (dest == null)
			return;

		float rawWidth = dest.getWidth();
		float rawHeight = dest.getHeight();
		CRunApp app = MMFRuntime.inst.app;
		logicalWidth = app.gaCxWin;
		logicalHeight = app.gaCyWin;
		// Calculate the upscaling factor
		scaleX = (logicalWidth > 0) ? rawWidth / logicalWidth : 1f;
		scaleY = (logicalHeight > 0) ? rawHeight / logicalHeight : 1f;
		// Handle transparency color
		if ((trans.transFlags & 1) != 0)
		{
			if (m_colorBitmap != null && (m_colorBitmap.getWidth() != (int) rawWidth || m_colorBitmap.getHeight() != (int) rawHeight))
			{
				m_colorBitmap.recycle();
				m_colorBitmap = null;
			}
			// Color bitmap should match the raw data dimensions
			if (m_colorBitmap == null)
			{
				// The solid bitmap matches the raw bitmap size, not the logical size.
				m_colorBitmap = Bitmap.createBitmap((int) rawWidth, (int) rawHeight, Bitmap.Config.ARGB_8888);
			}
			int opaqueColor = 0xFF000000 | m_data.transColor;
			m_colorBitmap.eraseColor(opaqueColor);
		}
	}

	@Override
	public void stepDraw(int flags)
	{
		// Without source1 nothing is drawn this frame.
		if (g2Dest == null || source1 == null)
			return;
		Bitmap newSrc, oldSrc;
		if ((flags & 1) != 0)
		{ // Odd step: the transition color replaces the old image
			oldSrc = source1;
			newSrc = source2;
			if ((m_data.transFlags & 1) != 0)
				oldSrc = (m_colorBitmap != null) ? m_colorBitmap : source1;
		}
		else
		{ // Even step: the transition color replaces the new image
			oldSrc = source1;
			newSrc = source2;
			if ((m_data.transFlags & 1) != 0)
				newSrc = (m_colorBitmap != null) ? m_colorBitmap : source2;
		}
		// With no new image, the old one is shown unchanged.
		if (newSrc == null && oldSrc != null)
		{
			g2Dest.drawBitmap(oldSrc, 0, 0, null);
			return;
		}
		if (newSrc == null)
			return;
		int pos = getTimePos();
		if (m_duration > 0 && pos < m_duration)
		{
			g2Dest.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			g2Dest.drawBitmap(oldSrc, 0, 0, null);
			// SRC is set once for every strip the helpers draw and cleared afterwards, so other
			// draws blend normally.
			paint.setXfermode(xfermode_SRC);
			switch (pattern)
			{
				case 0:
					drawWeftVerticalAppear(g2Dest, newSrc, pos, m_duration);
					break;
				case 1:
					drawWeftHorizontalMeetAndFill(g2Dest, newSrc, pos, m_duration);
					break;
				case 2:
					drawWeftCornersMeetAndFill(g2Dest, newSrc, pos, m_duration);
					break;
				default:
					g2Dest.drawBitmap(newSrc, 0, 0, null);
					break;
			}
			paint.setXfermode(null);
		}
		else
			g2Dest.drawBitmap(newSrc, 0, 0, null);
	}

	private void drawWeftVerticalAppear(Canvas canvas, Bitmap newImage, int pos, int duration)
	{
		int rawHeight = newImage.getHeight();

		float progress = (float) pos / duration;
		float revealHeight = progress * rawHeight;

		for (int i = 0; i < logicalWidth; i++)
		{
			// Strip edges are rounded like pattern 1, so the strips meet at any scale.
			int left = Math.round(i * scaleX);
			int right = Math.round((i + 1) * scaleX);
			// Even columns grow down from the top and odd columns grow up from the bottom. Both
			// reach full height at the end. Example: height 480 at progress 0.25 reveals 120
			// pixels.
			if (i % 2 == 0)
			{
				// Even slices come from the top
				// Source Rect: from top of image to reveal height
				srcRect.set(left, 0, right, (int) revealHeight);
				// Destination Rect: from top of canvas to reveal height
				dstRectF.set(left, 0, right, revealHeight);
			}
			else
			{
				// Odd slices come from the bottom
				// Source Rect: from reveal height above the bottom to bottom of image
				srcRect.set(left, (int) (rawHeight - revealHeight), right, rawHeight);
				// Destination Rect: from reveal height above the bottom to bottom of canvas
				dstRectF.set(left, rawHeight - revealHeight, right, rawHeight);
			}

			// At progress 0 the reveal height is 0, and empty rectangles are skipped.
			if (!srcRect.isEmpty())
			{
				canvas.drawBitmap(newImage, srcRect, dstRectF, paint);
			}
		}
	}

	private void drawWeftHorizontalMeetAndFill(Canvas canvas, Bitmap newImage, int pos, int duration)
	{
		float progress = (float) pos / duration;
		int rawWidth = newImage.getWidth();
		int rawHeight = newImage.getHeight();

		// In the first half, even columns fill from both edges toward the center. In the second
		// half, odd columns fill from the center outward. At progress 0.75, the left boundary
		// covers the full half width and the right boundary covers half of it.
		float progress1 = Math.min(1f, progress * 2f);
		float left_boundary = (logicalWidth / 2f) * progress1;

		float progress2 = (progress > 0.5f) ? (progress - 0.5f) * 2f : 0f;
		float right_boundary = (logicalWidth / 2f) * progress2;

		for (int i = 0; i < logicalWidth; i++)
		{
			boolean shouldDraw = false;
			if (i % 2 == 0)
			{
				if (i < left_boundary || (logicalWidth - 1 - i) < left_boundary)
				{
					shouldDraw = true;
				}
			}
			else
			{
				if (progress2 > 0 && (Math.abs(i - (logicalWidth / 2f)) < right_boundary))
				{
					shouldDraw = true;
				}
			}

			if (shouldDraw)
			{
				// Calculate the corresponding column in the raw source image
				int srcLeft = Math.round(i * scaleX);
				int srcRight = Math.round((i + 1) * scaleX);
				// A scale below 1 can round both edges to the same value. That column is skipped.
				if (srcRight > srcLeft)
				{
					srcRect.set(srcLeft, 0, Math.min(rawWidth, srcRight), rawHeight);
					dstRectF.set(srcRect);
					if (!srcRect.isEmpty())
					{
						canvas.drawBitmap(newImage, srcRect, dstRectF, paint);
					}
				}
			}
		}
	}

	/**
	 * Works like pattern 1 on both axes at once. Even vertical and horizontal strips close in from
	 * the edges during the first half. Odd strips spread from the center during the second half.
	 */
	private void drawWeftCornersMeetAndFill(Canvas canvas, Bitmap newImage, int pos, int duration)
	{
		float progress = (float) pos / duration;
		int rawWidth = newImage.getWidth();
		int rawHeight = newImage.getHeight();

		// Phase 1: Fill even strips from the edges towards the center
		float half_width = logicalWidth / 2f;
		float half_height = logicalHeight / 2f;

		float p1 = Math.min(1f, progress * 2f);
		float movingBoundaryX = half_width * p1;
		float movingBoundaryY = half_height * p1;

		// Draw vertical strips from left and right
		for (int i = 0; i < logicalWidth; i += 2)
		{
			// Draw from left
			if (i < movingBoundaryX)
			{ // Condition: Left strips are revealed from left to right
				int left = Math.round(i * scaleX), right = Math.round((i + 1) * scaleX);
				srcRect.set(left, 0, right, rawHeight);
				dstRectF.set(left, 0, right, rawHeight);
				canvas.drawBitmap(newImage, srcRect, dstRectF, paint);
			}
			// Draw from right
			else if ((logicalWidth - 1 - i) < movingBoundaryX)
			{
				int left = Math.round(i * scaleX), right = Math.round((i + 1) * scaleX);
				srcRect.set(left, 0, right, rawHeight);
				dstRectF.set(left, 0, right, rawHeight);
				canvas.drawBitmap(newImage, srcRect, dstRectF, paint);
			}
		}

		// Draw horizontal strips from top and bottom
		for (int i = 0; i < logicalHeight; i += 2)
		{
			// Draw from top
			if (i < movingBoundaryY)
			{ // Condition: Top strips are revealed from top to bottom
				int top = Math.round(i * scaleY), bottom = Math.round((i + 1) * scaleY);
				srcRect.set(0, top, rawWidth, bottom);
				dstRectF.set(0, top, rawWidth, bottom);
				canvas.drawBitmap(newImage, srcRect, dstRectF, paint);
			}
			// Draw from bottom
			else if ((logicalHeight - 1 - i) < movingBoundaryY)
			{
				int top = Math.round(i * scaleY), bottom = Math.round((i + 1) * scaleY);
				srcRect.set(0, top, rawWidth, bottom);
				dstRectF.set(0, top, rawWidth, bottom);
				canvas.drawBitmap(newImage, srcRect, dstRectF, paint);
			}
		}

		// Phase 2: Fill from center boundary if progress > 50%
		if (progress > 0.5f)
		{
			// p2 runs from 0 to 1 over the second half of the duration.
			float p2 = (progress - 0.5f) * 2f;
			float centralBoundaryX = half_width * p2;
			float centralBoundaryY = half_height * p2;

			// Draw central vertical strips, expanding outward
			for (int i = 1; i < logicalWidth; i += 2)
			{ // Odd strips
				if (Math.abs(i - half_width) < centralBoundaryX)
				{ // Condition: Center strips are revealed from center outwards
					int left = Math.round(i * scaleX), right = Math.round((i + 1) * scaleX);
					srcRect.set(left, 0, right, rawHeight);
					dstRectF.set(left, 0, right, rawHeight);
					canvas.drawBitmap(newImage, srcRect, dstRectF, paint);
				}
			}

			// Draw central horizontal strips, expanding outward
			for (int i = 1; i < logicalHeight; i += 2)
			{ // Odd strips
				if (Math.abs(i - half_height) < centralBoundaryY)
				{ // Condition: Center strips are revealed from center outwards
					int top = Math.round(i * scaleY), bottom = Math.round((i + 1) * scaleY);
					srcRect.set(0, top, rawWidth, bottom);
					dstRectF.set(0, top, rawWidth, bottom);
					canvas.drawBitmap(newImage, srcRect, dstRectF, paint);
				}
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
