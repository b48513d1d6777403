/*
 * Draws a door-style transition in which the target image is revealed in two panels. The panels
 * either open out from the centre or close in from the edges, horizontally or vertically. init
 * takes the direction from the low 16 bits of params and, when bit 0 of transFlags is set,
 * prepares an opaque bitmap of the transition colour. stepDraw chooses the start and target images
 * and handles the missing-image and finished cases. It then paints the start image and copies the
 * two growing target panels over it with one of the four draw methods, and end frees the colour
 * bitmap.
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

public class CTransitionDoor extends CTrans {
    private CTransitionData m_data;
    private int direction; // sens d'ouverture des portes (0 à 3)
    /**
     * Opaque bitmap of the transition colour that replaces one side of the transition when bit 0
     * of transFlags is set; reused while its size matches the frame.
     */
    private Bitmap m_colorBitmap = null;

    // Réutilisation Rects et Paint
    private final Rect srcRect = new Rect();
    private final RectF dstRectF = new RectF();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * SRC mode makes the panels overwrite the start image's pixels outright instead of blending
     * with them.
     */
    private final PorterDuffXfermode xfermode_SRC = new PorterDuffXfermode(PorterDuff.Mode.SRC);

    @Override
    public void init(CTransitionData _data, CFile _file, Bitmap _bitmap, Bitmap _source1, Bitmap _source2) {
        start(_bitmap, _source1, _source2, _data.transDuration);
        m_data = _data;
        // Only the low 16 bits select the direction; values other than 0 to 3 fall to the default
        // case in stepDraw, which shows the target at once.
        direction=m_data.params&0xFFFF;

        if(m_data!=null && (m_data.transFlags&1)!=0 && _bitmap!=null) {
            if(m_colorBitmap!=null && (m_colorBitmap.getWidth()!=_bitmap.getWidth() || m_colorBitmap.getHeight()!=_bitmap.getHeight())) {
                m_colorBitmap.recycle();
                m_colorBitmap=null;
            }
            if(m_colorBitmap==null) m_colorBitmap=Bitmap.createBitmap(_bitmap.getWidth(),_bitmap.getHeight(),Bitmap.Config.ARGB_8888);
            // OR-ing in 0xFF000000 forces full alpha so the colour fully covers the frame.
            int color32 = 0xFF000000 | m_data.transColor;
            m_colorBitmap.eraseColor(color32);
        }
    }

    @Override
    public void stepDraw(int flags) {
        if (g2Dest == null || source1 == null || m_data == null) return;

        Bitmap src, dst;
        // Bit 0 of flags picks the half: set goes from the colour (or source1) to source2, clear
        // goes from source1 to the colour (or source2).
        if ((flags & 1) != 0) {
            dst = source2;
            src = ((m_data.transFlags & 1) != 0 && m_colorBitmap != null) ? m_colorBitmap : source1;
        } else {
            dst = ((m_data.transFlags & 1) != 0 && m_colorBitmap != null) ? m_colorBitmap : source2;
            src = source1;
        }
        // If either image is missing, the frame shows whichever one exists on a cleared canvas.
        if (src == null || dst == null) {
            g2Dest.drawColor(0, PorterDuff.Mode.CLEAR);
            if (dst != null) g2Dest.drawBitmap(dst, 0, 0, null);
            else if (src != null) g2Dest.drawBitmap(src, 0, 0, null);
            return;
        }


        int pos = getTimePos();
        // Past the duration, or with no positive duration, the target is drawn whole and no panels
        // are computed.
        if (m_duration <= 0 || pos >= m_duration) {
            g2Dest.drawBitmap(dst, 0, 0, null);
            return;
        }

        g2Dest.drawColor(0, PorterDuff.Mode.CLEAR);
        // The start image fills the frame first, so the area outside the panels keeps showing it.
        g2Dest.drawBitmap(src, 0, 0, null);
        paint.setXfermode(xfermode_SRC);

        switch(direction) {
            case 0:drawDoorCenterToSides(g2Dest, dst, pos, m_duration); break;
            case 1:drawDoorSidesToCenter(g2Dest, dst, pos, m_duration); break;
            case 2:drawDoorCenterToTopBottom(g2Dest, dst, pos, m_duration); break;
            case 3:drawDoorTopBottomToCenter(g2Dest, dst, pos, m_duration); break;
            default:g2Dest.drawBitmap(dst, 0, 0, null); // image statique
        }
        // Reset after the panels so the shared paint carries no SRC mode out of this call.
        paint.setXfermode(null);
    }


    /**
     * Grows two strips outward from the vertical centre line. Example: width 800 gives w 400, and
     * at ratio 0.25 vw is 100, so columns 300 to 400 and 400 to 500 of the target are copied. The
     * pos below maxpos check in stepDraw keeps ratio under 1.
     */
    private void drawDoorCenterToSides(Canvas canvas, Bitmap image, int pos, int maxpos) {
        int width=image.getWidth();
        int height=image.getHeight();
        float w = width / 2f;
        float ratio = (float) pos / (float) maxpos;
        float vw = w * ratio;

        // centre → gauche
        srcRect.set((int) (w - vw), 0, (int) w, height);
        dstRectF.set(w - vw, 0, w, height);
        canvas.drawBitmap(image, srcRect, dstRectF, paint);

        // centre → droite
        srcRect.set((int) w, 0, (int) (w + vw), height);
        dstRectF.set(w, 0, w + vw, height);
        canvas.drawBitmap(image, srcRect, dstRectF, paint);
    }

    /**
     * Grows two strips inward from the left and right edges. Width 800 at ratio 0.25 copies
     * columns 0 to 100 and 700 to 800, and the strips meet at the centre as ratio nears 1.
     */
    private void drawDoorSidesToCenter(Canvas canvas, Bitmap image, int pos, int maxpos) {
        int width=image.getWidth();
        int height=image.getHeight();
        float w = width / 2f;
        float ratio = (float) pos / (float) maxpos;
        float vw = w * ratio;

        // gauche → centre
        srcRect.set(0, 0, (int) vw, height);
        dstRectF.set(0, 0, vw, height);
        canvas.drawBitmap(image, srcRect, dstRectF, paint);

        // droite → centre
        srcRect.set((int) (width - vw), 0, width, height);
        dstRectF.set(width - vw, 0, width, height);
        canvas.drawBitmap(image, srcRect, dstRectF, paint);
    }

    /**
     * Same as the centre-out case but about the horizontal centre line, opening upward and
     * downward by vh rows each.
     */
    private void drawDoorCenterToTopBottom(Canvas canvas, Bitmap image, int pos, int maxpos) {
        int width=image.getWidth();
        int height=image.getHeight();
        float h = height / 2f;
        float ratio = (float) pos / (float) maxpos;
        float vh = h * ratio;

        // centre → haut
        srcRect.set(0, (int) (h - vh), width, (int) (h));
        dstRectF.set(0, h - vh, width, h);
        canvas.drawBitmap(image, srcRect, dstRectF, paint);

        // centre → bas
        srcRect.set(0, (int) h, width, (int) (h + vh));
        dstRectF.set(0, h, width, h + vh);
        canvas.drawBitmap(image, srcRect, dstRectF, paint);
    }

    /**
     * Grows bands from the top and bottom edges toward the middle; height 600 at ratio 0.5 copies
     * rows 0 to 150 and 450 to 600.
     */
    private void drawDoorTopBottomToCenter(Canvas canvas, Bitmap image, int pos, int maxpos) {
        int width=image.getWidth();
        int height=image.getHeight();
        float h = height / 2f;
        float ratio = (float) pos / (float) maxpos;
        float vh = h * ratio;

        // haut → centre
        srcRect.set(0, 0, width, (int) vh);
        dstRectF.set(0, 0, width, vh);
        canvas.drawBitmap(image, srcRect, dstRectF, paint);

        // bas → centre
        srcRect.set(0, (int) (height - vh), width, height);
        dstRectF.set(0, height - vh, width, height);
        canvas.drawBitmap(image, srcRect, dstRectF, paint);
    }

    @Override
    public void end() {
        // Recycles the colour bitmap; init rebuilds it when the flag is set again.
        if(m_colorBitmap!=null) { m_colorBitmap.recycle(); m_colorBitmap=null; }
    }
}
