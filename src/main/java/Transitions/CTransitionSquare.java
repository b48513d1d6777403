/*
 * Draws one frame of a transition in which the incoming image replaces the outgoing one. Bands
 * grow inward from the four edges while a centred rectangle grows outward, optionally as a zoom.
 * init sets up timing through the base class start. When bit 1 of transFlags is set, init also
 * fills a cached opaque bitmap with transColor, which stands in for one side of the transition.
 * Each stepDraw call picks the background and overlay, clears the destination, draws the
 * background and then the part of the overlay due at the current time position; end releases the
 * cached bitmap.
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

public class CTransitionSquare extends CTrans
{
    /**
     * Set by init; stepDraw does nothing until it is non-null.
     */
    private CTransitionData m_data;

    // Кэшированные битмапы для избежания аллокаций
    private Bitmap m_colorBitmap = null;

    // Переиспользуемые объекты
    private final Paint paint = new Paint();
    /**
     * With SRC the overlay's pixels, alpha included, replace the background inside each clip
     * instead of blending with it. stepDraw sets it on paint only while drawAppearingEffect runs.
     */
    private final PorterDuffXfermode xfermode_SRC = new PorterDuffXfermode(PorterDuff.Mode.SRC);

    // Переиспользуемые объекты для клиппинга
    private final Rect m_clipRect = new Rect();

    // Переиспользуемые объекты для drawAppearingEffect
    private final Rect m_srcRectForZoom = new Rect();
    private final RectF m_dstRectFForZoom = new RectF();


    public void init(CTransitionData data, CFile tf, Bitmap bmDest, Bitmap bmSrc1, Bitmap bmSrc2)
    {
        super.start(bmDest, bmSrc1, bmSrc2, data.transDuration);
        m_data = data;

        // Кэшируем цветной фон, если нужно
        if ((data.transFlags & 1) != 0 && bmDest != null)
        {
            // The colour bitmap is reused across init calls and is only reallocated when the
            // destination size changes; the old one is recycled first to free its pixels.
            if (m_colorBitmap == null || m_colorBitmap.getWidth() != bmDest.getWidth() || m_colorBitmap.getHeight() != bmDest.getHeight())
            {
                if (m_colorBitmap != null)
                {
                    m_colorBitmap.recycle();
                }
                m_colorBitmap = Bitmap.createBitmap(bmDest.getWidth(), bmDest.getHeight(), Bitmap.Config.ARGB_8888);
            }
            // OR with 0xFF000000 forces full opacity whatever alpha transColor carries.
            m_colorBitmap.eraseColor(0xFF000000 | data.transColor);
        }
    }

    private void drawClipped(Canvas g, Bitmap bmp, Rect clipRect)
    {
        // An empty clip would draw nothing, so the save/restore pair is skipped.
        if (clipRect.width() <= 0 || clipRect.height() <= 0) return;

        // save and restore keep the clip from affecting later draws on the same canvas.
        g.save();
        g.clipRect(clipRect);
        g.drawBitmap(bmp, 0, 0, paint);
        g.restore();
    }

    public void stepDraw(int flags)
    {
        if (g2Dest == null || source1 == null || m_data == null) return;

        Bitmap bg = source1;
        Bitmap overlay = source2;

        // With colour mode set, bit 1 of flags runs colour to second image, and colour mode alone
        // runs first image to colour; otherwise the transition runs first image to second image.
        // If the colour bitmap is missing, the plain images are used.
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

        // With no overlay there is nothing to reveal, so the background is shown as is.
        if (overlay == null)
        {
            g2Dest.drawBitmap(bg, 0, 0, null);
            return;
        }

        int t = getTimePos();
        int dur = m_duration;

        // Once the time position reaches the duration, or the duration is not positive, the
        // overlay is drawn whole as the final frame.
        if (dur > 0 && t < dur)
        {
            // Clearing first keeps transparent parts of the background from showing the previous
            // frame.
            g2Dest.drawColor(0, PorterDuff.Mode.CLEAR);
            g2Dest.drawBitmap(bg, 0, 0, null);

            paint.setXfermode(xfermode_SRC);
            drawAppearingEffect(g2Dest, overlay, t, dur);
            paint.setXfermode(null);
        }
        else
        {
            g2Dest.drawBitmap(overlay, 0, 0, null);
        }
    }

    private void drawAppearingEffect(Canvas g, Bitmap bmp, int pos, int dur)
    {
        // progress runs from 0 up to just below 1, because stepDraw only calls this while pos <
        // dur.
        float progress = (float)pos / dur;
        int width = g.getWidth();
        int height = g.getHeight();

        int centerX = width / 2;
        int centerY = height / 2;

        // reserved is a percentage clamped to 0–100 that sets the size of the central area
        // relative to the canvas; the edge bands cover the rest. Example: width 800 and reserved
        // 50 give actualWidth 400, leftEdge 200 and rightEdge 600.
        int scalePercent = Math.max(0, Math.min(100, m_data.reserved));
        float scaleFactor = scalePercent / 100.0f;

        int actualWidth = (int)(width * scaleFactor);
        int actualHeight = (int)(height * scaleFactor);

        int leftEdge = centerX - actualWidth / 2;
        int topEdge = centerY - actualHeight / 2;
        int rightEdge = centerX + actualWidth / 2;
        int bottomEdge = centerY + actualHeight / 2;

        // Верхняя полоса
        int topHeight = (int)(topEdge * progress);
        // Each band grows from its edge toward the central area by progress times the gap. With
        // the example numbers at progress 0.5, the left and right bands are each 100 pixels wide,
        // and as progress nears 1 they reach the area's edges.
        if (topHeight > 0)
        {
            m_clipRect.set(0, 0, width, topHeight);
            drawClipped(g, bmp, m_clipRect);
        }

        // Нижняя полоса
        int bottomHeight = (int)((height - bottomEdge) * progress);
        if (bottomHeight > 0)
        {
            m_clipRect.set(0, height - bottomHeight, width, height);
            drawClipped(g, bmp, m_clipRect);
        }

        // Левая полоса
        int leftWidth = (int)(leftEdge * progress);
        if (leftWidth > 0)
        {
            m_clipRect.set(0, 0, leftWidth, height);
            drawClipped(g, bmp, m_clipRect);
        }

        // Правая полоса
        int rightWidth = (int)((width - rightEdge) * progress);
        if (rightWidth > 0)
        {
            m_clipRect.set(width - rightWidth, 0, width, height);
            drawClipped(g, bmp, m_clipRect);
        }

        // effectProgress makes the central reveal approach the central area's size as progress
        // nears 1. At progress 0.5 and scale 0.5 it is 0.25, a 200-pixel-wide rectangle on an
        // 800-pixel canvas.
        float effectProgress = progress * scaleFactor;
        if (m_data.reserved2 == 1)
        {
            // The zoom source is the bitmap's central part at scaleFactor of its size. It is
            // stretched into a destination that grows toward the same centred area, so at the end
            // its scale matches the banded parts. Raising a zero factor keeps the source rectangle
            // from being empty.
            if (scaleFactor == 0) scaleFactor = 0.01f;
            int bmWidth = bmp.getWidth();
            int bmHeight = bmp.getHeight();
            int srcCenterX = bmWidth / 2;
            int srcCenterY = bmHeight / 2;

            m_srcRectForZoom.set(
                    srcCenterX - (int)(bmWidth * scaleFactor / 2),
                    srcCenterY - (int)(bmHeight * scaleFactor / 2),
                    srcCenterX + (int)(bmWidth * scaleFactor / 2),
                    srcCenterY + (int)(bmHeight * scaleFactor / 2)
            );

            m_dstRectFForZoom.set(
                    centerX - (int)(width * effectProgress / 2),
                    centerY - (int)(height * effectProgress / 2),
                    centerX + (int)(width * effectProgress / 2),
                    centerY + (int)(height * effectProgress / 2)
            );

            // Проверка на нулевой размер перед drawBitmap для RectF
            if (m_dstRectFForZoom.width() > 0 && m_dstRectFForZoom.height() > 0)
            {
                g.drawBitmap(bmp, m_srcRectForZoom, m_dstRectFForZoom, paint);
            }
        }
        else
        {
            // Without zoom the overlay is drawn unscaled, and only a growing centred window of it
            // is revealed.
            int revealWidth = (int)(width * effectProgress);
            int revealHeight = (int)(height * effectProgress);

            if (revealWidth > 0 && revealHeight > 0)
            {
                m_clipRect.set(
                        centerX - revealWidth / 2,
                        centerY - revealHeight / 2,
                        centerX + revealWidth / 2,
                        centerY + revealHeight / 2
                );
                drawClipped(g, bmp, m_clipRect);
            }
        }
    }

    public void end()
    {
        // After end the colour bitmap is gone; a later init allocates a new one, and until then
        // stepDraw falls back to the plain images.
        if (m_colorBitmap != null)
        {
            m_colorBitmap.recycle();
            m_colorBitmap = null;
        }
    }
}
