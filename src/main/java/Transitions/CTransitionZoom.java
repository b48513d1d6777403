/*
 * Grows the second image, or a solid colour, out of the screen centre until it covers the whole
 * first image, scaling it linearly with elapsed time. init prepares the optional colour bitmap,
 * stepDraw draws each frame, and end releases the bitmap.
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

public class CTransitionZoom extends CTrans{

	private Bitmap m_colorBitmap = null;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final Rect srcRect = new Rect();
	private final RectF dstRectF = new RectF();
	private final PorterDuffXfermode xfermode_SRC = new PorterDuffXfermode(PorterDuff.Mode.SRC);

    private CTransitionData m_data;

    @Override
    public void init(CTransitionData p_data, CFile file, Bitmap display, Bitmap image1, Bitmap image2)
    {
        super.start(display, image1, image2, p_data.transDuration);
        m_data = p_data;

        // The colour bitmap is reused when its size matches the display, otherwise it is
        // recreated; it is refilled with the opaque colour on every init.
        if (m_data != null && (m_data.transFlags & 1) != 0 && display != null) {
            if (m_colorBitmap != null && (m_colorBitmap.getWidth() != display.getWidth() || m_colorBitmap.getHeight() != display.getHeight())) {
                m_colorBitmap.recycle();
                m_colorBitmap = null;
            }
            if (m_colorBitmap == null) {
                m_colorBitmap = Bitmap.createBitmap(display.getWidth(), display.getHeight(), Bitmap.Config.ARGB_8888);
            }
            int transColor = 0xFF000000 | m_data.transColor;
            m_colorBitmap.eraseColor(transColor);
        }

    }

    @Override
    public void stepDraw(int flags)
    {
		if (g2Dest == null)
			return;

		// The colour replaces one side only when its flag is set and init created the bitmap; bit
		// 0 of flags puts it in place of the first image when set, otherwise in place of the
		// second.
		boolean useColor = (m_data.transFlags & 1) != 0 && m_colorBitmap != null;

		Bitmap bmpInitial = null;
		Bitmap bmpFinal   = null;
		if ((flags & 1) != 0) {
			bmpFinal   = source2;
			bmpInitial = useColor ? m_colorBitmap : source1;
		} else {
			bmpInitial = source1;
			bmpFinal   = useColor ? m_colorBitmap : source2;
		}

		// With a side missing, the frame shows whichever bitmap exists and no zoom is drawn.
		if (bmpInitial==null 	|| bmpFinal==null) {
			if (bmpFinal != null) {
				g2Dest.drawBitmap(bmpFinal, 0, 0, null);
			} else if (bmpInitial != null) {
				g2Dest.drawBitmap(bmpInitial, 0, 0, null);
			}
			return;
		}

		int time = getTimePos();
		if (m_duration <= 0) {
			g2Dest.drawBitmap(bmpFinal, 0, 0, null);
			return;
		}

		if (time >= m_duration) {
			g2Dest.drawBitmap(bmpFinal, 0, 0, null);
			return;
		}

		// Clear canvas
        g2Dest.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		g2Dest.drawBitmap(bmpInitial, 0, 0, null);

        // Calculate zoom ratio
		float ratio = (float) time / (float) m_duration;

		int dBitmapW = bmpInitial.getWidth();
        int dBitmapH = bmpInitial.getHeight();

		// New coordinates on canvas
        float newW = dBitmapW * ratio;
        float newH = dBitmapH * ratio;
        // The scaled rectangle is centred on the first image; for example, 640x480 at ratio 0.25
        // gives a 160x120 rectangle at (240, 180).
        float newX = (dBitmapW - newW) / 2F;
        float newY = (dBitmapH - newH) / 2F;

		dstRectF.set(newX, newY, newX+newW, newY+newH);

		// The whole final bitmap is scaled into that rectangle, so its own size need not match the
		// first image's.
		int sWidth  = bmpFinal.getWidth();
		int sHeight = bmpFinal.getHeight();

		// Draw the ratio of the image
        srcRect.set(0, 0, sWidth, sHeight);
		// SRC mode makes the scaled image replace the pixels below, alpha included. The mode is
		// cleared afterwards because the paint field is reused on the next frame.
		paint.setXfermode(xfermode_SRC);
        g2Dest.drawBitmap(bmpFinal, srcRect, dstRectF, paint);
		paint.setXfermode(null);

    }

    // end
    @Override
    public void end()
    {
        if (m_colorBitmap != null) {
            m_colorBitmap.recycle();
            m_colorBitmap = null;
        }
    }

}
