/*
 * Cross-fades between a start image and a target image. Each frame paints the start image opaque
 * and then draws the target over it with an alpha proportional to elapsed time. init can prepare
 * an opaque bitmap of the transition colour that replaces one side when bit 0 of transFlags is
 * set, and end frees it.
 */
package Transitions;

import Services.CFile;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

public class CTransitionFade extends CTrans {
    private CTransitionData m_data;
    private PorterDuffXfermode xfermode_SRC_OVER=new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER);
    /**
     * Opaque bitmap of the transition colour, reused while its size matches the frame.
     */
    private Bitmap m_colorBitmap=null;

    @Override
    public void init(CTransitionData _data, CFile _file, Bitmap _bitmap, Bitmap _source1, Bitmap _source2) {
        start(_bitmap,_source1,_source2,_data.transDuration);
        m_data=_data;

        if(m_data!=null && (m_data.transFlags & 1)!=0 && _bitmap!=null) {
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
        if ((flags & 1) != 0) {
            dst = source2;
            src = ((m_data.transFlags & 1)!=0 && m_colorBitmap != null) ? m_colorBitmap : source1;
        } else {
            dst = ((m_data.transFlags & 1)!=0 && m_colorBitmap != null) ? m_colorBitmap : source2;
            src = source1;
        }
        if (src == null || dst == null) {
            g2Dest.drawColor(0, PorterDuff.Mode.CLEAR);
            if (dst != null) g2Dest.drawBitmap(dst, 0, 0, null);
            else if (src != null) g2Dest.drawBitmap(src, 0, 0, null);
            return;
        }

        int pos = getTimePos();
        // Unlike the other transitions there is no separate finished check; past the duration
        // alpha is clamped to 255, so the target is drawn fully opaque.
        if (m_duration <= 0) {
            g2Dest.drawBitmap(dst, 0, 0, null);
            return;
        }

        g2Dest.drawColor(0, PorterDuff.Mode.CLEAR);

        // Example: duration 1000, pos 400 gives alpha 102: dst at 40% over an opaque src.
        int alpha = (pos * 255) / this.m_duration;

        // Integer division truncates, so alpha reaches 255 only when pos reaches the duration.
        if(alpha>255) alpha=255;
        p2Dest.setXfermode(null);
        // The start image is drawn at full alpha with no transfer mode so it forms an opaque base
        // for the blend.
        p2Dest.setAlpha(255);
        g2Dest.drawBitmap(src, 0, 0, p2Dest);
        p2Dest.setXfermode(xfermode_SRC_OVER);
        p2Dest.setAlpha(alpha);
        g2Dest.drawBitmap(dst, 0, 0, p2Dest);
        p2Dest.setXfermode(null);    // Réinitialise le Xfermode
        p2Dest.setAlpha(255);   // Réinitialise l'alpha directement dans le paint
    }

    @Override
    public void end() {
        if(m_colorBitmap!=null) { m_colorBitmap.recycle(); m_colorBitmap=null; }
    }
}
