/*
 * Draws one frame of a two-phase transition. During the first half of the duration the outgoing
 * image shrinks from full size to nothing; during the second half the incoming image grows from
 * nothing to full size, each anchored according to params. When bit 1 of transFlags is set, a
 * solid colour can stand for either image and also fills the canvas behind the picture. init
 * prepares timing and the cached colour bitmap, and stepDraw chooses the images and background per
 * frame. drawStretch2Effect does the geometry, and end releases the colour bitmap.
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

public class CTransitionStretch2 extends CTrans
{
    private CTransitionData m_data;

    // Кэшированные битмапы для избежания аллокаций
    private Bitmap m_colorBitmap = null;

    // Переиспользуемые объекты
    private final Rect srcRect = new Rect();
    private final RectF dstRectF = new RectF();
    /**
     * Filtering and anti-aliasing smooth the scaled image; while SRC is set, the image overwrites
     * the background, alpha included.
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
            // OR with 0xFF000000 keeps the colour frame opaque.
            m_colorBitmap.eraseColor(0xFF000000 | data.transColor);
        }
    }

    public void stepDraw(int flags)
    {
        if (g2Dest == null || source1 == null || m_data == null) return;

        // In colour mode the colour can stand for either image. The canvas is also filled with it
        // every frame, so the area the image doesn't cover shows the colour; otherwise it is cleared.
        boolean isColor = (m_data.transFlags & 1) != 0;
        Bitmap currentImage = source1;
        Bitmap nextImage = source2;

        // In colour mode, bit 1 of flags runs colour to second image; colour mode alone runs first
        // image to colour.
        if ((flags & 1) != 0)
        {
            if (isColor && m_colorBitmap != null)
            {
                currentImage = m_colorBitmap;
            }
            nextImage = source2;
        }
        else if (isColor)
        {
            currentImage = source1;
            nextImage = (m_colorBitmap != null) ? m_colorBitmap : source2;
        }

        // Without colour mode and without a next image there is nothing to switch to, so only the
        // current image is shown.
        if (nextImage == null && !isColor)
        {
            if (currentImage != null)
            {
                g2Dest.drawBitmap(currentImage, 0, 0, null);
            }
            return;
        }

        int t = getTimePos();
        int dur = m_duration;

        if (dur > 0 && t < dur)
        {
            if (isColor) g2Dest.drawColor(0xFF000000 | m_data.transColor);
            else g2Dest.drawColor(0, PorterDuff.Mode.CLEAR);
            drawStretch2Effect(g2Dest, currentImage, nextImage, t, dur);
        }
        else
        {
            // The final frame is the next image in full (the colour when it stands for it).
            if (nextImage != null)
            {
                g2Dest.drawBitmap(nextImage, 0, 0, null);
            }
            else if (isColor)
            {
                g2Dest.drawColor(0xFF000000 | m_data.transColor);
            }
        }
    }

    private void drawStretch2Effect(Canvas g, Bitmap current, Bitmap next, int t, int dur)
    {
        // halfDur splits the duration into the shrinking and growing phases. Example: dur 1000 and
        // t 250 give progress 0.5 for the current image, and t 750 gives progress 0.5 for the next
        // image.
        int halfDur = dur / 2;
        int w = g.getWidth();
        int h = g.getHeight();
        float progress;
        Bitmap currentBmpToDraw;

        if (t < halfDur)
        {
            progress = 1.0f - (float)t / halfDur;
            currentBmpToDraw = current;
        }
        else
        {
            progress = (float)(t - halfDur) / halfDur;
            currentBmpToDraw = next;
        }

        // A missing image in the current phase leaves only the cleared or colour-filled canvas.
        if (currentBmpToDraw == null) return;

        // SRC is set for every draw below and reset before returning.
        paint.setXfermode(xfermode_SRC);

        // params 0–3 and 7–10 scale the whole image anchored at a corner or edge, 4 and 5 split it
        // into halves that open from a centre line, and 6 scales it about the centre; any other
        // value draws nothing.
        switch (m_data.params)
        {
            case 0: // Top-Left
            case 1: // Top
            case 2: // Top-Right
            case 3: // Left
            case 7: // Right
            case 8: // Bottom-Left
            case 9: // Bottom
            case 10: // Bottom-Right
            {
                float currentW = w * progress;
                float currentH = h * progress;
                // Below one pixel in either direction nothing is drawn for this frame.
                if (currentW < 1.0f || currentH < 1.0f) break;

                srcRect.set(0, 0, currentBmpToDraw.getWidth(), currentBmpToDraw.getHeight());
                float dstLeft = 0, dstTop = 0, dstRight = w, dstBottom = h;

                // The edge cases keep full size along their edge: 1 and 9 keep full width, and 3
                // and 7 keep full height. The corner cases shrink both sides toward their corner.
                switch (m_data.params)
                {
                    case 0: dstRight = currentW; dstBottom = currentH; break;
                    case 1: dstBottom = currentH; break;
                    case 2: dstLeft = w - currentW; dstBottom = currentH; break;
                    case 3: dstRight = currentW; break;
                    case 7: dstLeft = w - currentW; break;
                    case 8: dstTop = h - currentH; dstRight = currentW; break;
                    case 9: dstTop = h - currentH; break;
                    case 10: dstLeft = w - currentW; dstTop = h - currentH; break;
                }
                dstRectF.set(dstLeft, dstTop, dstRight, dstBottom);
                g.drawBitmap(currentBmpToDraw, srcRect, dstRectF, paint);
                break;
            }
            case 4: // Horizontal
            {
                int bmpW = currentBmpToDraw.getWidth();
                int bmpH = currentBmpToDraw.getHeight();
                int bmpHalfW = bmpW / 2;
                // Each half of the bitmap is stretched between the vertical centre line and a
                // point progress times halfW away from it. Example: w 800 and progress 0.5 put the
                // left half in 200–400 and the right half in 400–600.
                float halfW = w / 2.0f;
                float currentHalfW = halfW * progress;
                if (currentHalfW < 1.0f) break;

                // Левая часть
                srcRect.set(0, 0, bmpHalfW, bmpH);
                dstRectF.set(halfW - currentHalfW, 0, halfW, h);
                g.drawBitmap(currentBmpToDraw, srcRect, dstRectF, paint);

                // Правая часть
                srcRect.set(bmpHalfW, 0, bmpW, bmpH);
                dstRectF.set(halfW, 0, halfW + currentHalfW, h);
                g.drawBitmap(currentBmpToDraw, srcRect, dstRectF, paint);
                break;
            }
            case 5: // Vertical
            {
                int bmpW = currentBmpToDraw.getWidth();
                int bmpH = currentBmpToDraw.getHeight();
                int bmpHalfH = bmpH / 2;
                // Same as the horizontal split, but the top and bottom halves open from the
                // horizontal centre line.
                float halfH = h / 2.0f;
                float currentHalfH = halfH * progress;
                if (currentHalfH < 1.0f) break;

                // Верхняя часть
                srcRect.set(0, 0, bmpW, bmpHalfH);
                dstRectF.set(0, halfH - currentHalfH, w, halfH);
                g.drawBitmap(currentBmpToDraw, srcRect, dstRectF, paint);

                // Нижняя часть
                srcRect.set(0, bmpHalfH, bmpW, bmpH);
                dstRectF.set(0, halfH, w, halfH + currentHalfH);
                g.drawBitmap(currentBmpToDraw, srcRect, dstRectF, paint);
                break;
            }
            case 6: // Center
            {
                float currentW = w * progress;
                float currentH = h * progress;
                if (currentW < 1.0f || currentH < 1.0f) break;

                // centerX and centerY are the rectangle's top-left corner, chosen so the rectangle
                // stays centred on the canvas.
                float centerX = (w - currentW) / 2.0f;
                float centerY = (h - currentH) / 2.0f;
                dstRectF.set(centerX, centerY, centerX + currentW, centerY + currentH);
                srcRect.set(0, 0, currentBmpToDraw.getWidth(), currentBmpToDraw.getHeight());
                g.drawBitmap(currentBmpToDraw, srcRect, dstRectF, paint);
                break;
            }
        }
        paint.setXfermode(null);
    }

    public void end()
    {
        // After end the colour bitmap must be recreated by a new init; until then stepDraw falls
        // back to the plain images, or to the fill colour alone.
        if (m_colorBitmap != null)
        {
            m_colorBitmap.recycle();
            m_colorBitmap = null;
        }
    }
}
