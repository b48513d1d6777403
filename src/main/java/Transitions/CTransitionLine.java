/*
 * Draws a striped transition. The screen is cut into nblines strips, vertical or horizontal, and
 * alternate strips of the target image either grow from opposite edges or slide in from opposite
 * sides over the start image. init reads the strip count, orientation and mode from params,
 * reserved and reserved2, and can prepare an opaque bitmap of the transition colour. stepDraw
 * picks the start and target images, handles the missing and finished cases, then loops over the
 * strips, and end frees the colour bitmap.
 */
package Transitions;

import Services.CFile;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public class CTransitionLine extends CTrans {
    private CTransitionData m_data;
    private int nblines;
    private int orientation;  // 0 horizontal 1 vertical
    private int scrolling;    // 0 dévoilement, sinon glissement
    /**
     * Opaque bitmap of the transition colour used as one side when bit 0 of transFlags is set;
     * reused while its size matches.
     */
    private Bitmap m_colorBitmap=null;

    // Réutilisation Rects et Paint
    private final Rect srcRect = new Rect();
    private final RectF dstRectF = new RectF();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * SRC mode makes each strip overwrite the start image's pixels instead of blending with them.
     */
    private final PorterDuffXfermode xfermode_SRC = new PorterDuffXfermode(PorterDuff.Mode.SRC);

    @Override
    public void init(CTransitionData _data, CFile _file, Bitmap _bitmap, Bitmap _source1, Bitmap _source2) {
        start(_bitmap,_source1,_source2,_data.transDuration);
        m_data=_data;
        // A zero or negative count makes the strip loop run no times, so only the start image
        // shows until the duration ends.
        nblines=m_data.params;
        orientation=m_data.reserved;
        scrolling=m_data.reserved2;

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
        // A set bit 0 in flags goes from the colour (or source1) to source2; clear goes from
        // source1 to the colour (or source2).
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
        // Past the duration, or with no positive duration, the target is drawn whole and no strips
        // are computed.
        if (m_duration <= 0 || pos >= m_duration) {
            g2Dest.drawBitmap(dst, 0, 0, null);
            return;
        }

        g2Dest.drawColor(0, PorterDuff.Mode.CLEAR);
        g2Dest.drawBitmap(src, 0, 0, null);
        paint.setXfermode(xfermode_SRC);

        int sw = dst.getWidth();
        int sh = dst.getHeight();

        float decalX,decalY;
        // Fraction of the duration elapsed; it stays below 1 here because of the check above.
        float ratio = (float) pos / (float) m_duration;

        for (int i = 0; i < nblines; i++) {
            if(orientation==1) {
                // Integer division spreads the remainder so the strips tile the full width without
                // gaps. For example, width 800 with 3 lines gives 0 to 266, 266 to 533 and 533 to
                // 800.
                int posStart = (i * sw) / nblines; // départ de la ligne
                int posEnd   = ((i + 1) * sw) / nblines; // fin de la ligne
                if(scrolling==0) {
                    int vh = (int) (sh * ratio);
                    if (vh > 0) {
                        // Even strips are revealed from the top down and odd strips from the
                        // bottom up, vh rows each.
                        if (i % 2 == 0) {
                            srcRect.set(posStart, 0, posEnd, vh);
                            dstRectF.set(posStart, 0, posEnd, vh);
                        } else {
                            srcRect.set(posStart, sh - vh, posEnd, sh);
                            dstRectF.set(posStart, sh - vh, posEnd, sh);
                        }
                        g2Dest.drawBitmap(dst, srcRect, dstRectF, paint);
                    }
                } else {
                    // In sliding mode the whole strip is copied and only its destination moves.
                    srcRect.set(posStart, 0, posEnd, sh);
                    if(i%2==0) {
                        // Even strips start one full height above and slide down. Height 600 at
                        // ratio 0.25 gives decalY -450, so the strip's lower 150 rows show at the
                        // top.
                        decalY = sh*(ratio-1.0f);
                        dstRectF.set(posStart, decalY, posEnd, sh+decalY);
                    } else {
                        // Odd strips start one height below and slide up by the mirrored offset,
                        // 450 in the same example.
                        decalY = sh*(1.0f-ratio);
                        dstRectF.set(posStart, decalY, posEnd, sh+decalY);
                    }
                    g2Dest.drawBitmap(dst, srcRect, dstRectF, paint);
                }

            } else {
                // Horizontal strips split the height the same way the vertical ones split the
                // width.
                int posStart = (i * sh) / nblines; // départ de la ligne
                int posEnd   = ((i + 1) * sh) / nblines; // fin de la ligne
                if(scrolling==0) {
                    int wh = (int) (sw * ratio);
                    if (wh > 0) {
                        // Even rows grow from the left edge and odd rows from the right, wh
                        // columns each.
                        if (i % 2 == 0) {
                            srcRect.set(0, posStart, wh, posEnd);
                            dstRectF.set(0, posStart, wh, posEnd);
                        } else {
                            srcRect.set(sw - wh, posStart, sw, posEnd);
                            dstRectF.set(sw - wh, posStart, sw, posEnd);
                        }
                        g2Dest.drawBitmap(dst, srcRect, dstRectF, paint);
                    }
                } else {
                    srcRect.set(0, posStart, sw, posEnd);
                    if(i%2==0) {
                        // Even rows slide in from the left and odd rows from the right, offset by
                        // sw times the remaining fraction.
                        decalX = sw*(ratio-1.0f);
                        dstRectF.set(decalX,posStart, decalX+sw,posEnd);
                    } else {
                        decalX = sw*(1.0f-ratio);
                        dstRectF.set(decalX, posStart, decalX+sw, posEnd);
                    }
                    g2Dest.drawBitmap(dst, srcRect, dstRectF, paint);
                }
            }
        }
        paint.setXfermode(null);
    }

    @Override
    public void end() {
        // Recycles the colour bitmap; init rebuilds it when the flag is set again.
        if(m_colorBitmap!=null) { m_colorBitmap.recycle(); m_colorBitmap=null; }
    }
}
