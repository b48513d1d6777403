/*
 * Draws a zoom transition onto the destination canvas. The bottom bitmap is drawn whole, then a
 * centered crop of the top bitmap is stretched over the full destination, and the crop's size
 * follows elapsed time. init must run before stepDraw, because stepDraw reads m_data. When
 * transFlags bit 1 is set, init also fills a bitmap the size of dest with a solid color, and that
 * bitmap takes the place of one source. end recycles that bitmap.
 */
package Transitions;

import Services.CFile;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;

public class CTransitionZoom2 extends CTrans {
    /**
     * Bitmap filtering smooths the stretched crop, which can be magnified many times near the end
     * of the zoom.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final Rect srcRect;
	private final RectF dstRect;

    private Bitmap m_colorBitmap = null;
    private CTransitionData m_data;

    {
        srcRect = new Rect();
        dstRect = new RectF();
    }

    @Override
    public void init(CTransitionData transitionData, CFile file, Bitmap dest, Bitmap source1, Bitmap source2) {
        start(dest, source1, source2, transitionData.transDuration);
        m_data = transitionData;
        // Flag 1: transition through a solid color
        if (transitionData != null && (transitionData.transFlags & 1) != 0 && dest != null) {
            // A color bitmap kept from an earlier init is reused when its size matches dest;
            // otherwise it is recycled to release its pixels before a new one is made.
            if (m_colorBitmap != null && (m_colorBitmap.getWidth() != dest.getWidth() || m_colorBitmap.getHeight() != dest.getHeight())) {
                m_colorBitmap.recycle();
                m_colorBitmap = null;
            }
            if (m_colorBitmap == null) {
                m_colorBitmap = Bitmap.createBitmap(dest.getWidth(), dest.getHeight(), Bitmap.Config.ARGB_8888);
            }
            // Alpha is forced opaque, so only the low 24 bits of transColor set the fill.
            int color = 0xff000000 | m_data.transColor;
            m_colorBitmap.eraseColor(color);
        }
    }

    @Override
    public void stepDraw(int reverse) {
        if (g2Dest != null) {
            Bitmap src1 = null;
            Bitmap src2 = null;
            boolean doColor = (m_data.transFlags & 1) != 0 && m_colorBitmap != null;
            boolean doReverse = (reverse & 0x01) != 0;

            if (doReverse) {
                // With the color flag, a reverse run goes from the color to source2, and a forward
                // run goes from source1 to the color.
                src1 = doColor ? m_colorBitmap : source1;
                src2 = source2;
            }
            else {
                src1 = source1;
                src2 = doColor ? m_colorBitmap : source2;
            }

            if (src1 != null && src2 != null) {
                int time = getTimePos();
                // Once time reaches the duration, or the duration is 0, only src2 is drawn as the
                // final frame.
                if (m_duration > 0 && time < m_duration) {
                    // Clearing first stops transparent parts of the top image from showing the
                    // previous frame.
                    g2Dest.drawColor(0, PorterDuff.Mode.CLEAR);
                    float percent = (float) time / m_duration;
                    Bitmap drawBottom = null;
                    Bitmap drawTop = null;
                    int destWidth = g2Dest.getWidth();
                    int destHeight = g2Dest.getHeight();
                    dstRect.set(0, 0, destWidth, destHeight);

                    if (!doReverse) {
                        // The crop shrinks from full size toward 1 pixel, zooming into src1. A
                        // params value of 1 runs the zoom the other way, as in the reverse branch.
                        if (m_data.params != 1) {
                            percent = 1.0f - percent;
                        }
                        drawTop = src1;
                        drawBottom = src2;
                    }
                    else {
                        // In reverse, percent rises from 0 by default, so the crop of src2 widens
                        // from 1 pixel to the full image.
                        if (m_data.params == 1) {
                            percent = 1.0f - percent;
                        }
                        drawTop = src2;
                        drawBottom = src1;
                    }
                    g2Dest.drawBitmap(drawBottom, 0, 0, null);
                    int srcWidth = drawTop.getWidth();
                    int srcHeight = drawTop.getHeight();
                    float halfSrcWidth = srcWidth / 2.0f;
                    float halfSrcHeight = srcHeight / 2.0f;
                    // Math.max keeps the crop at least 1 pixel wide and high, so srcRect never
                    // becomes empty. For example, srcWidth 400 at percent 0.25 gives zoomWidth
                    // 100, srcX1 150 and srcX2 250.
                    float zoomWidth = Math.max(1, srcWidth * percent);
                    float zoomHeight = Math.max(1, srcHeight * percent);
                    int srcX1 = (int) (halfSrcWidth - zoomWidth / 2.0f);
                    int srcY1 = (int) (halfSrcHeight - zoomHeight / 2.0f);
                    int srcX2 = (int) (halfSrcWidth + zoomWidth / 2.0f);
                    int srcY2 = (int) (halfSrcHeight + zoomHeight / 2.0f);
                    srcRect.set(srcX1, srcY1, srcX2, srcY2);
                    g2Dest.drawBitmap(drawTop, srcRect, dstRect, paint);
                }
                else {
                    g2Dest.drawBitmap(src2, 0, 0, null);
                }
            }
            else if (src2 != null) {
                g2Dest.drawBitmap(src2, 0, 0, null);
            }
            else if (src1 != null) {
                g2Dest.drawBitmap(src1, 0, 0, null);
            }
        }
    }

    @Override
    public void end() {
        // The color bitmap is recycled and cleared here, so a later init creates a new one.
        if (m_colorBitmap != null) {
            m_colorBitmap.recycle();
            m_colorBitmap = null;
        }
    }
}
