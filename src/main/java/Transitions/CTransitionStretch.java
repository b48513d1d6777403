/*
 * Draws one frame of a transition in which the incoming image is scaled up from nothing to full
 * canvas size over the previous image. The growing image is anchored at a corner, an edge or the
 * centre, or split into four quarters that grow from the corners. init and stepDraw choose the two
 * images and the optional solid colour, and drawStretchEffect computes the scaled rectangle from
 * the time position. end recycles the cached colour bitmap.
 */
package Transitions;

import Services.CFile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public class CTransitionStretch extends CTrans
{
    private CTransitionData m_data;

    // Кэшированные битмапы для избежания аллокаций
    private Bitmap m_colorBitmap = null;

    // Переиспользуемые объекты
    private final Rect srcRect = new Rect();
    private final RectF dstRectF = new RectF();
    /**
     * Anti-aliasing and bitmap filtering smooth the image when it is scaled into a smaller
     * rectangle.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final PorterDuffXfermode xfermode_SRC = new PorterDuffXfermode(PorterDuff.Mode.SRC);


    public void init(CTransitionData data, CFile tf, Bitmap bmDest, Bitmap bmSrc1, Bitmap bmSrc2)
    {
        super.start(bmDest, bmSrc1, bmSrc2, data.transDuration);
        m_data = data;

        // Кэшируем цветной фон, если нужно
        if ((data.transFlags & 1) != 0 && bmDest != null)
        {
            if (m_colorBitmap == null || m_colorBitmap.getWidth() != bmDest.getWidth() || m_colorBitmap.getHeight() != bmDest.getHeight())
            {
                if (m_colorBitmap != null)
                {
                    m_colorBitmap.recycle();
                }
                m_colorBitmap = Bitmap.createBitmap(bmDest.getWidth(), bmDest.getHeight(), Bitmap.Config.ARGB_8888);
            }
            // Full alpha is forced so the colour frame is opaque.
            m_colorBitmap.eraseColor(0xFF000000 | data.transColor);
        }
    }

    public void stepDraw(int flags)
    {
        if (g2Dest == null || source1 == null || m_data == null) return;

        Bitmap bg = source1;
        Bitmap overlay = source2;

        // In colour mode, bit 1 of flags runs colour to second image, and colour mode alone runs
        // first image to colour; otherwise the transition runs first to second.
        if ((flags & 1) != 0)
        {
            if ((m_data.transFlags & 1) != 0 && m_colorBitmap != null)
            {
                bg = m_colorBitmap;
            }
            overlay = source2;
        }
        else if ((m_data.transFlags & 1) != 0)
        {
            bg = source1;
            overlay = (m_colorBitmap != null) ? m_colorBitmap : source2;
        }

        if (overlay == null)
        {
            if (bg != null) g2Dest.drawBitmap(bg, 0, 0, null);
            return;
        }

        int t = getTimePos();
        int dur = m_duration;

        // While time remains, the canvas is cleared and the background drawn whole. The overlay is
        // then drawn at its current size with SRC, so its pixels replace those beneath. Afterwards
        // the overlay is drawn unscaled.
        if (dur > 0 && t < dur)
        {
            g2Dest.drawColor(0, PorterDuff.Mode.CLEAR);
            g2Dest.drawBitmap(bg, 0, 0, null);

            paint.setXfermode(xfermode_SRC);
            drawStretchEffect(g2Dest, overlay, t, dur);
            paint.setXfermode(null);
        }
        else
        {
            g2Dest.drawBitmap(overlay, 0, 0, null);
        }
    }

    private void drawStretchEffect(Canvas g, Bitmap bmp, int pos, int dur)
    {
        // t is the linear fraction of the duration, so the overlay size grows linearly, and sizes
        // under one pixel draw nothing. Example: an 800×600 canvas at t = 0.25 gives a 200×150
        // overlay.
        float t = (float)pos / dur;
        int w = g.getWidth();
        int h = g.getHeight();
        float currentW = w * t;
        float currentH = h * t;

        if (currentW < 1.0f || currentH < 1.0f) return;

        // The whole bitmap is the source, so the image is shrunk rather than cropped.
        srcRect.set(0, 0, bmp.getWidth(), bmp.getHeight());

        if (m_data.params == 4)
        {
            draw4CornersEffect(g, bmp, t);
        }
        else
        {
            float dstLeft = 0, dstTop = 0, dstRight = w, dstBottom = h;
            // params picks the anchor: 0 keeps the top-left corner fixed, 1 the top-right, 2 the
            // bottom-left, and 5 centres the rectangle (with the example numbers, left 300 and top
            // 225). 6 grows only downward at full width, 7 only rightward at full height, 8
            // leftward from the right edge, and 9 upward from the bottom. Values not listed give
            // an empty rectangle, so nothing of the overlay is drawn.
            switch (m_data.params)
            {
                case 0: dstRight = currentW; dstBottom = currentH; break;
                case 1: dstLeft = w - currentW; dstBottom = currentH; break;
                case 2: dstTop = h - currentH; dstRight = currentW; break;
                case 3: dstLeft = w - currentW;
                case 9: dstTop = h - currentH; break;
                case 5:
                    dstLeft = (w - currentW) / 2.0f;
                    dstTop = (h - currentH) / 2.0f;
                    dstRight = dstLeft + currentW;
                    dstBottom = dstTop + currentH;
                    break;
                case 6:
                    dstBottom = currentH; break;
                case 7:
                    dstRight = currentW; break;
                case 8:
                    dstLeft = w - currentW; break;
                default:
                    dstRight = 0; dstBottom = 0; break;
            }
            dstRectF.set(dstLeft, dstTop, dstRight, dstBottom);
            g.drawBitmap(bmp, srcRect, dstRectF, paint);
        }
    }

    private void draw4CornersEffect(Canvas g, Bitmap bmp, float t)
    {
        int w = g.getWidth();
        int h = g.getHeight();
        int halfW = w / 2;
        int halfH = h / 2;
        int bmpW = bmp.getWidth();
        int bmpH = bmp.getHeight();
        int bmpHalfW = bmpW / 2;
        int bmpHalfH = bmpH / 2;

        // Each quarter of the bitmap is drawn into its own corner of the canvas at t times half
        // the canvas size, so the four pieces grow inward toward the middle as t nears 1.
        float currentHalfW = halfW * t;
        float currentHalfH = halfH * t;

        // Top-Left
        srcRect.set(0, 0, bmpHalfW, bmpHalfH);
        dstRectF.set(0, 0, currentHalfW, currentHalfH);
        g.drawBitmap(bmp, srcRect, dstRectF, paint);

        // Top-Right
        srcRect.set(bmpHalfW, 0, bmpW, bmpHalfH);
        dstRectF.set(w - currentHalfW, 0, w, currentHalfH);
        g.drawBitmap(bmp, srcRect, dstRectF, paint);

        // Bottom-Left
        srcRect.set(0, bmpHalfH, bmpHalfW, bmpH);
        dstRectF.set(0, h - currentHalfH, currentHalfW, h);
        g.drawBitmap(bmp, srcRect, dstRectF, paint);

        // Bottom-Right
        srcRect.set(bmpHalfW, bmpHalfH, bmpW, bmpH);
        dstRectF.set(w - currentHalfW, h - currentHalfH, w, h);
        g.drawBitmap(bmp, srcRect, dstRectF, paint);
    }

    public void end()
    {
        // After end the colour bitmap must be recreated by a new init; until then stepDraw uses
        // the plain images.
        if (m_colorBitmap != null)
        {
            m_colorBitmap.recycle();
            m_colorBitmap = null;
        }
    }
}
