/*
 * Draws a grid transition frame by frame. The screen is split into cols by rows cells, and in each
 * cell a centred window of the target image grows until it fills the cell, on top of the starting
 * image. init reads the grid size and, when bit 0 of transFlags is set, fills a reusable bitmap
 * with the solid transition colour. stepDraw picks the start and target images, checks timing and
 * calls drawCell, and end releases the colour bitmap.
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

public class CTransitionCell extends CTrans {
    private CTransitionData m_data;
    private int cols, rows;
    /**
     * Opaque bitmap of the transition colour, used as the start or target image when bit 0 of
     * transFlags is set; kept across init calls while its size matches.
     */
    private Bitmap m_colorBitmap = null;

    // Réutilisation Rects et Paint
    private final Rect srcRect = new Rect();
    private final RectF dstRectF = new RectF();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * SRC mode makes each drawn cell replace the pixels below it, alpha included, rather than
     * blending over them.
     */
    private final PorterDuffXfermode xfermode_SRC = new PorterDuffXfermode(PorterDuff.Mode.SRC);

    @Override
    public void init(CTransitionData _data, CFile _file, Bitmap _bitmap, Bitmap _source1, Bitmap _source2) {
        start(_bitmap, _source1, _source2, _data.transDuration);
        m_data = _data;
        cols=m_data.params;
        rows=m_data.reserved;
        // A zero or negative count would give no cells, so 10 is used for either dimension.
        if(cols<=0)cols=10;
        if(rows<=0)rows=10;

        if(m_data!=null && (m_data.transFlags&1)!=0 && _bitmap!=null) {
            if(m_colorBitmap!=null && (m_colorBitmap.getWidth()!=_bitmap.getWidth() || m_colorBitmap.getHeight()!=_bitmap.getHeight())) {
                m_colorBitmap.recycle();
                m_colorBitmap=null;
            }
            if(m_colorBitmap==null) m_colorBitmap=Bitmap.createBitmap(_bitmap.getWidth(),_bitmap.getHeight(),Bitmap.Config.ARGB_8888);
            // OR-ing in 0xFF000000 forces full alpha, so the colour covers the frame whatever
            // alpha byte transColor holds.
            int color32 = 0xFF000000 | m_data.transColor;
            m_colorBitmap.eraseColor(color32);
        }
    }

    @Override
    public void stepDraw(int flags) {
        if (g2Dest == null || source1 == null || m_data == null) return;

        Bitmap src, dst;
        // A set bit 0 in flags means going from the colour (or source1) to source2; clear means
        // going from source1 to the colour (or source2).
        if ((flags & 1) != 0) {
            dst = source2;
            src = ((m_data.transFlags & 1) != 0 && m_colorBitmap != null) ? m_colorBitmap : source1;
        } else {
            dst = ((m_data.transFlags & 1) != 0 && m_colorBitmap != null) ? m_colorBitmap : source2;
            src = source1;
        }
        if (src == null || dst == null) {
            g2Dest.drawColor(0, PorterDuff.Mode.CLEAR);
            if (dst != null) g2Dest.drawBitmap(dst, 0, 0, null);
            else if (src != null) g2Dest.drawBitmap(src, 0, 0, null);
            return;
        }

        int pos = getTimePos();
        // Once the elapsed time reaches the duration, or the duration is not positive, the target
        // is shown whole and no grid is drawn.
        if (m_duration <= 0 || pos >= m_duration) {
            g2Dest.drawBitmap(dst, 0, 0, null);
            return;
        }

        g2Dest.drawColor(0, PorterDuff.Mode.CLEAR);
        g2Dest.drawBitmap(src, 0, 0, null);
        paint.setXfermode(xfermode_SRC);
        drawCell(g2Dest, dst, pos, m_duration);
        paint.setXfermode(null);
    }

    /**
     * Each cell gets a window of the target sized ratio times the cell, centred on the cell centre
     * and copied to the same place. Example: width 800, cols 10 and ratio 0.5 give cellWidth 80
     * and vwidth 40, so column 0 spans 20 to 60.
     */
    private void drawCell(Canvas canvas, Bitmap scaledBitmap, int pos, int maxpos) {
        int srcWidth = scaledBitmap.getWidth();
        int srcHeight = scaledBitmap.getHeight();
        double ratio = (double) pos / maxpos;
        if(ratio>1.0)ratio=1.0;
        if(ratio<0.0) ratio=0.0;

        float cellWidth = srcWidth / (float) cols;
        float cellHeight = srcHeight / (float) rows;
        float vwidth = cellWidth * (float) ratio;
        float vheight = cellHeight * (float) ratio;
        // At the very start the windows have no size, which leaves only the start image visible.
        if (vwidth <= 0 || vheight <= 0) return;

        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                float centerX = col * cellWidth + cellWidth / 2f;
                float centerY = row * cellHeight + cellHeight / 2f;

                float left = centerX - vwidth / 2f;
                float top = centerY - vheight / 2f;
                float right = centerX + vwidth / 2f;
                float bottom = centerY + vheight / 2f;

                // srcRect needs whole pixels, so its edges are truncated, while dstRectF keeps the
                // exact float edges.
                srcRect.set((int)left, (int)top, (int)right, (int)bottom);
                dstRectF.set(left, top, right, bottom);

                canvas.drawBitmap(scaledBitmap, srcRect, dstRectF, paint);
            }
        }
    }

    @Override
    public void end() {
        // Recycles the colour bitmap; init creates a new one the next time it is needed.
        if(m_colorBitmap!=null) { m_colorBitmap.recycle(); m_colorBitmap=null; }
    }
}
