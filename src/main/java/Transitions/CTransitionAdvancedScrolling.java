/*
 * Animates a transition from a background image to a foreground image on the destination canvas,
 * with the foreground entering in one of eight strip-based styles. init starts the base-class
 * timing with the bitmaps and duration, stores the transition data and picks a random style. When
 * flag bit 0 is set, it also prepares a solid-color bitmap. Each stepDraw call then picks the
 * background and foreground, clears the canvas and paints the background. It then dispatches on
 * params to a drawStyle method that turns timePos/m_duration into strip positions cut from the
 * foreground. srcRect, dstRectF and paint are shared by every style and reset on each draw. end
 * releases the color bitmap.
 */
package Transitions;

import Services.CFile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.Random;

/**
 * 高级滚动过渡效果
 *
 * 风格1 往旁边走 Go aside
 * 风格2 汇聚 converge
 * 风格3 往上去 Go up
 * 风格4 往斜边去 Go diagonal
 * 风格5 风车 windmill
 * 风格6 也大回风车 Also windmill
 * 风格7 上下循环退场 Vertical cycle exit
 * 风格8 交叉弯散步 Cross-crooked walk
 */
public class CTransitionAdvancedScrolling extends CTrans {
    /**
     * Set by init. stepDraw draws nothing while it is null and reads params (style), transFlags
     * (bit 0 enables the color bitmap) and transColor from it.
     */
    private CTransitionData m_data;
    /**
     * Owned by this class: it is reused across init calls while its size matches dest, and it is
     * recycled in end or when the size changes.
     */
    private Bitmap m_colorBitmap = null;
    /**
     * Holds a value from 0 to 7, read only when params is 8. It is fixed at init, so one run keeps
     * one style for all its frames.
     */
    private int randomStyleIndex = 0; // 随机到 风格 idx
    /**
     * Reused for every strip of every frame rather than allocated per draw. It holds the integer
     * region cut from the foreground.
     */
    private final Rect srcRect = new Rect();
    /**
     * Holds the destination of a strip as floats, so fractional slide offsets such as -166.5 keep
     * their precision.
     */
    private final RectF dstRectF = new RectF();  // 使用 RectF 防止切割
    /**
     * The filter flag smooths bitmap sampling when a strip lands at a fractional position. Its
     * xfermode is set for each stepDraw call.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); // 去锯齿
    /**
     * SRC makes each strip replace the pixels beneath it, alpha included, instead of blending over
     * the background.
     */
    private final PorterDuffXfermode xfermode_SRC = new PorterDuffXfermode(PorterDuff.Mode.SRC);

    /**
     * Picks a new random style on every init, so params == 8 can give a different look each run.
     * When bit 0 of transFlags is set, it fills a solid color bitmap the size of dest. When
     * dest is null, any existing color bitmap is left as it was.
     */
    @Override
    public void init(CTransitionData data, CFile file, Bitmap dest, Bitmap source1, Bitmap source2) {
        // stepDraw later reads g2Dest, source1, source2, m_duration and getTimePos from the base
        // class.
        start(dest, source1, source2, data.transDuration);
        m_data = data;
        // 每次重新开始 重新随机选择
        randomStyleIndex = (new Random()).nextInt(8);

        // 如果有背景色 创建一个和图片大小一样的 背景色 Bitmap
        if (m_data != null && 0 != (m_data.transFlags & 1)) {
            if(dest != null) {
                // An existing color bitmap of the same size as dest is kept and repainted below,
                // not reallocated.
                if (m_colorBitmap != null) {
                    // 如果大小不相同 需要重新创建
                    if (m_colorBitmap.getWidth() != dest.getWidth()
                            || m_colorBitmap.getHeight() != dest.getHeight()) {
                        // Recycled before it is dropped, so the native pixel memory is freed at
                        // once.
                        m_colorBitmap.recycle();
                        m_colorBitmap = null;
                    }
                }
                if (m_colorBitmap == null) {
                    m_colorBitmap = Bitmap.createBitmap(dest.getWidth(), dest.getHeight(), Bitmap.Config.ARGB_8888);
                }
                // OR-ing the top byte forces full opacity whatever transColor's alpha is; for
                // example, 0x00336699 becomes 0xFF336699.
                int color = m_data.transColor | 0xFF000000;    // 背景色总是完全不透明 alpha = 255
                // Runs on reused bitmaps too, so a color changed between runs takes effect.
                m_colorBitmap.eraseColor(color);
            }
        }
    }

    /**
     * With the color flag set, whichSource bit 0 chooses the pairing. When the bit is set, the
     * color bitmap is the background and source2 slides in. When it is clear, source1 is the
     * background and the color bitmap slides in.
     */
    @Override
    public void stepDraw(int whichSource) {
        // Without a canvas, a first source or the data there is nothing to compose, so the frame
        // is skipped.
        if (g2Dest == null || source1 == null || m_data == null) return;

        // 选择正确的背景和前景
        Bitmap background, foreground;
        // With the color flag set, whichSource 1 puts the color bitmap behind and slides source2
        // in, while whichSource 0 keeps source1 behind and slides the color in. If the color
        // bitmap was never made, the plain source stands in for it.
        if (0 != (whichSource & 1)) {
            foreground = source2;
            if (0 != (m_data.transFlags & 1)) {
                background = (m_colorBitmap != null) ? m_colorBitmap : source1;
            } else {
                background = source1;
            }
        } else {
            background = source1;
            if (0 != (m_data.transFlags & 1)) {
                foreground = (m_colorBitmap != null) ? m_colorBitmap : source2;
            } else {
                foreground = source2;
            }
        }

        // Background is source1 or a non-null color bitmap here, so this branch is reached only
        // when foreground is null; it then shows the background without animation.
        if (background == null || foreground == null) {
            g2Dest.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            if (foreground != null) {
                g2Dest.drawBitmap(foreground, 0, 0, null);
                return;
            } else if (background != null) {
                g2Dest.drawBitmap(background, 0, 0, null);
                return;
            } else {
                return;
            }
        }

        // timePos is compared against m_duration, and each style divides the two to get progress.
        int timePos = getTimePos();
        // A zero or negative duration would make timePos/duration infinite or NaN, so the final
        // foreground is shown directly.
        if (m_duration <= 0) {
            g2Dest.drawBitmap(foreground, 0, 0, null);
            return;
        }

        // 清屏并绘制背景
        g2Dest.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR); // 清屏
        // The full background is drawn each frame, and any area not covered by a strip keeps
        // showing it.
        g2Dest.drawBitmap(background, 0, 0, null); // 底层为背景

        // 设置 Paint 模式 (SRC)
        paint.setXfermode(xfermode_SRC);

        // 根据风格绘制
        switch (m_data.params) {
            case 0: drawStyle1(g2Dest, foreground, timePos, m_duration); break;
            case 1: drawStyle2(g2Dest, foreground, timePos, m_duration); break;
            case 2: drawStyle3(g2Dest, foreground, timePos, m_duration); break;
            case 3: drawStyle4(g2Dest, foreground, timePos, m_duration); break;
            case 4: drawStyle5(g2Dest, foreground, timePos, m_duration); break;
            case 5: drawStyle6(g2Dest, foreground, timePos, m_duration); break;
            case 6: drawStyle7(g2Dest, foreground, timePos, m_duration); break;
            case 7: drawStyle8(g2Dest, foreground, timePos, m_duration); break;
            // Uses the style drawn at init rather than drawing a new one each frame, which would
            // make the animation jump between styles.
            case 8: // 随机风格
                switch (randomStyleIndex) {
                    case 0: drawStyle1(g2Dest, foreground, timePos, m_duration); break;
                    case 1: drawStyle2(g2Dest, foreground, timePos, m_duration); break;
                    case 2: drawStyle3(g2Dest, foreground, timePos, m_duration); break;
                    case 3: drawStyle4(g2Dest, foreground, timePos, m_duration); break;
                    case 4: drawStyle5(g2Dest, foreground, timePos, m_duration); break;
                    case 5: drawStyle6(g2Dest, foreground, timePos, m_duration); break;
                    case 6: drawStyle7(g2Dest, foreground, timePos, m_duration); break;
                    case 7: drawStyle8(g2Dest, foreground, timePos, m_duration); break;
                }
                break;
            // Any params outside 0 to 8 shows the background until timePos reaches the duration
            // and then switches to the foreground.
            default: // 无动画 结束时直接显示前景
                if (timePos >= m_duration) {
                    g2Dest.drawBitmap(foreground, 0, 0, null);
                }
                break;
        }

        // 恢复 Paint 模式
        paint.setXfermode(null);
    }

    /** 风格1 往旁边走 Go aside */
    private void drawStyle1(Canvas g, Bitmap img, int timePos, int duration) {
        int imgWidth = img.getWidth();
        int imgHeight = img.getHeight();
        // Progress is capped at 1 only, so once timePos passes the duration every strip stays at
        // its final place.
        double progress = (double) timePos / duration;
        if (progress > 1.0) progress = 1.0;

        // Integer thirds: a width of 1000 gives 333-wide side strips and a 334-wide middle strip
        // covering x 333 to 667.
        int sledge = imgWidth / 3; // 边距

        // 第1个块 左边区块
        srcRect.set(0, 0, sledge, imgHeight);
        // Moves from -sledge at progress 0 to 0 at progress 1; with sledge 333 and progress 0.5 it
        // is -166.5.
        float destX = (float) ((progress - 1.0) * sledge); // 从负数滑轨开始
        dstRectF.set(destX, 0, destX + sledge, imgHeight);
        g.drawBitmap(img, srcRect, dstRectF, paint);

        // 第2个块 右边区块
        srcRect.set(imgWidth - sledge, 0, imgWidth, imgHeight);
        // Starts just past the right edge at imgWidth and stops at imgWidth - sledge, the strip's
        // own place.
        destX = (float) (imgWidth - sledge * progress); // 慢慢地滑进来
        dstRectF.set(destX, 0, destX + sledge, imgHeight);
        g.drawBitmap(img, srcRect, dstRectF, paint);

        // 第3个块 中间
        srcRect.set(sledge, 0, imgWidth - sledge, imgHeight);
        // The middle strip drops from a full image height above the canvas to 0.
        float destY = (float) ((progress - 1.0) * imgHeight); // 往下掉落
        dstRectF.set(sledge, destY, imgWidth - sledge, imgHeight + destY);
        g.drawBitmap(img, srcRect, dstRectF, paint);
    }

    /** 风格2 汇聚 converge */
    private void drawStyle2(Canvas g, Bitmap img, int timePos, int duration) {
        int imgWidth = img.getWidth();
        int imgHeight = img.getHeight();
        double progress = (double) timePos / duration;
        if (progress > 1.0) progress = 1.0;

        int sledge = imgWidth / 3;

        // 第1个块 从负数汇聚进来
        srcRect.set(0, 0, sledge, imgHeight);
        float destX = (float) ((progress - 1.0) * sledge);
        dstRectF.set(destX, 0, destX + sledge, imgHeight);
        g.drawBitmap(img, srcRect, dstRectF, paint);

        // 第2个块 汇聚进来
        srcRect.set(imgWidth - sledge, 0, imgWidth, imgHeight);
        destX = (float) (imgWidth - sledge * progress);
        dstRectF.set(destX, 0, destX + sledge, imgHeight);
        g.drawBitmap(img, srcRect, dstRectF, paint);

        // 第3个块
        srcRect.set(sledge, 0, imgWidth - sledge, imgHeight);
        // Unlike style 1, the middle strip rises from below; with height 600 and progress 0.25 its
        // top is at 450.
        float destY = (float) ((1.0 - progress) * imgHeight);
        dstRectF.set(sledge, destY, imgWidth - sledge, imgHeight + destY);
        g.drawBitmap(img, srcRect, dstRectF, paint);
    }

    /** 风格3 往上去 Go up */
    private void drawStyle3(Canvas g, Bitmap img, int timePos, int duration) {
        int imgWidth = img.getWidth();
        int imgHeight = img.getHeight();
        double progress = (double) timePos / duration;
        if (progress > 1.0) progress = 1.0;

        int sledge = imgWidth / 3;

        // 第1个块 从负数往汇聚
        srcRect.set(0, 0, sledge, imgHeight);
        float destX = (float) ((progress - 1.0) * sledge);
        dstRectF.set(destX, 0, destX + sledge, imgHeight);
        g.drawBitmap(img, srcRect, dstRectF, paint);

        // 第2个块 往汇聚
        srcRect.set(imgWidth - sledge, 0, imgWidth, imgHeight);
        destX = (float) (imgWidth - sledge * progress);
        dstRectF.set(destX, 0, destX + sledge, imgHeight);
        g.drawBitmap(img, srcRect, dstRectF, paint);

        // 第3个块 中间从顶部向下显露
        int midHeight = (int) (imgHeight * progress);
        // At progress 0 the strip would have no height, and since it is the last draw, returning
        // skips nothing else.
        if (midHeight <= 0) return;
        srcRect.set(sledge, 0, imgWidth - sledge, midHeight);
        dstRectF.set(sledge, 0, imgWidth - sledge, midHeight);
        g.drawBitmap(img, srcRect, dstRectF, paint);
    }

    /** 风格4 往斜边去 Go diagonal */
    private void drawStyle4(Canvas g, Bitmap img, int timePos, int duration) {
        int imgWidth = img.getWidth();
        int imgHeight = img.getHeight();
        double progress = (double) timePos / duration;
        if (progress > 1.0) progress = 1.0;

        int sledge = imgWidth / 3;

        // 左边汇聚
        srcRect.set(0, 0, sledge, imgHeight);
        float destX = (float) ((progress - 1.0) * sledge);
        dstRectF.set(destX, 0, destX + sledge, imgHeight);
        g.drawBitmap(img, srcRect, dstRectF, paint);

        // 右边汇聚
        srcRect.set(imgWidth - sledge, 0, imgWidth, imgHeight);
        destX = (float) (imgWidth - sledge * progress);
        dstRectF.set(destX, 0, destX + sledge, imgHeight);
        g.drawBitmap(img, srcRect, dstRectF, paint);

        // 中间从底部向上显露
        int midHeight = (int) (imgHeight * progress);
        if (midHeight <= 0) return;
        // Reveals the bottom rows first; with height 600 and progress 0.25, midHeight is 150 and
        // rows 450 to 600 are shown.
        int topOffset = imgHeight - midHeight;
        srcRect.set(sledge, topOffset, imgWidth - sledge, imgHeight);
        dstRectF.set(sledge, topOffset, imgWidth - sledge, imgHeight);
        g.drawBitmap(img, srcRect, dstRectF, paint);
    }

    /** 风格5 风车 windmill */
    private void drawStyle5(Canvas g, Bitmap img, int timePos, int duration) {
        int imgWidth = img.getWidth();
        int imgHeight = img.getHeight();
        double progress = (double) timePos / duration;
        if (progress > 1.0) progress = 1.0;

        int sledge = imgWidth / 3;

        // 左
        srcRect.set(0, 0, sledge, imgHeight);
        float destX = (float) ((progress - 1.0) * sledge);
        dstRectF.set(destX, 0, destX + sledge, imgHeight);
        g.drawBitmap(img, srcRect, dstRectF, paint);
        // 右
        srcRect.set(imgWidth - sledge, 0, imgWidth, imgHeight);
        destX = (float) (imgWidth - sledge * progress);
        dstRectF.set(destX, 0, destX + sledge, imgHeight);
        g.drawBitmap(img, srcRect, dstRectF, paint);

        // Integer half, so an odd height gives the upper half one row fewer than the lower.
        int midHeight = imgHeight / 2;

        // 上
        srcRect.set(sledge, 0, imgWidth - sledge * 2 + sledge, midHeight);
        float destY = (float) ((progress - 1.0) * midHeight);
        // imgWidth - sledge*2 + sledge reduces to imgWidth - sledge, the same right edge as the
        // middle strip in the other styles. The upper half slides down from -midHeight to 0.
        dstRectF.set(sledge, destY, imgWidth - sledge * 2 + sledge, destY + midHeight);
        g.drawBitmap(img, srcRect, dstRectF, paint);
        // 下
        srcRect.set(sledge, midHeight, imgWidth - sledge * 2 + sledge, imgHeight);
        // The lower half, one row taller than the upper for an odd height, enters from imgHeight
        // and stops at midHeight.
        destY = (float) (imgHeight - progress * (imgHeight - midHeight));
        dstRectF.set(sledge, destY, imgWidth - sledge * 2 + sledge, destY + imgHeight - midHeight);
        g.drawBitmap(img, srcRect, dstRectF, paint);
    }

    /** 风格6 也大回风车 Also windmill */
    private void drawStyle6(Canvas g, Bitmap img, int timePos, int duration) {
        int imgWidth = img.getWidth();
        int imgHeight = img.getHeight();
        double progress = (double) timePos / duration;
        if (progress > 1.0) progress = 1.0;

        int sledge = imgWidth / 3;

        // 左
        srcRect.set(0, 0, sledge, imgHeight);
        float destX = (float) ((progress - 1.0) * sledge);
        dstRectF.set(destX, 0, destX + sledge, imgHeight);
        g.drawBitmap(img, srcRect, dstRectF, paint);
        // 右
        srcRect.set(imgWidth - sledge, 0, imgWidth, imgHeight);
        destX = (float) (imgWidth - sledge * progress);
        dstRectF.set(destX, 0, destX + sledge, imgHeight);
        g.drawBitmap(img, srcRect, dstRectF, paint);

        // Same middle width as the other styles, so sledge + middleWidth equals imgWidth - sledge.
        int middleWidth = imgWidth - sledge * 2;
        int heightHalf = imgHeight / 2;

        // At progress 0 both halves would be empty, so only the side strips are drawn.
        if (progress <= 0) return;

        // 上
        int heightTop = (int) (heightHalf * progress);
        srcRect.set(sledge, 0, sledge + middleWidth, heightTop);
        dstRectF.set(sledge, 0, sledge + middleWidth, heightTop);
        g.drawBitmap(img, srcRect, dstRectF, paint);
        // 下
        int bottomStart = imgHeight - (int) (progress * (imgHeight - heightHalf));
        srcRect.set(sledge, bottomStart, sledge + middleWidth, imgHeight);
        dstRectF.set(sledge, bottomStart, sledge + middleWidth, imgHeight);
        g.drawBitmap(img, srcRect, dstRectF, paint);
    }

    /** 风格7 上下循环退场 Vertical cycle exit */
    private void drawStyle7(Canvas g, Bitmap img, int timePos, int duration) {
        int imgWidth = img.getWidth();
        int imgHeight = img.getHeight();
        double progress = (double) timePos / duration;
        if (progress > 1.0) progress = 1.0;

        int sledge = imgWidth / 3;

        // 左
        float destY = (float) ((1.0 - progress) * imgHeight);
        srcRect.set(0, 0, sledge, imgHeight);
        dstRectF.set(0, destY, sledge, destY + imgHeight);
        g.drawBitmap(img, srcRect, dstRectF, paint);
        // 右
        srcRect.set(imgWidth - sledge, 0, imgWidth, imgHeight);
        dstRectF.set(imgWidth - sledge, destY, imgWidth, destY + imgHeight);
        g.drawBitmap(img, srcRect, dstRectF, paint);

        // 中
        destY = (float) (imgHeight * (progress - 1.0));
        srcRect.set(sledge, 0, imgWidth - sledge, imgHeight);
        dstRectF.set(sledge, destY, imgWidth - sledge, destY + imgHeight);
        g.drawBitmap(img, srcRect, dstRectF, paint);
    }

    /** 风格8 交叉弯散步 Cross-crooked walk */
    private void drawStyle8(Canvas g, Bitmap img, int timePos, int duration) {
        int imgWidth = img.getWidth();
        int imgHeight = img.getHeight();
        double progress = (double) timePos / duration;
        if (progress > 1.0) progress = 1.0;

        // Two mirrored offsets, one from above and one from below, which meet at 0 when progress
        // reaches 1.
        float destYCleanTop = (float) (imgHeight * (progress - 1.0));
        float destYCleanDown = (float) (imgHeight * (1.0 - progress));

        float destY;

        // 7根竖条
        for (int i = 0; i < 7; i++) {
            // Integer division splits the width into 7 strips with no gaps or overlap; a width of
            // 100 gives edges 0, 14, 28, 42, 57, 71, 85 and 100.
            int xStart = (i * imgWidth) / 7;
            int xEnd = ((i + 1) * imgWidth) / 7;
            srcRect.set(xStart, 0, xEnd, imgHeight);

            // 按照奇数和偶数交叉
            if (i % 2 == 0) destY = destYCleanDown;
            else destY = destYCleanTop;

            // Even strips 0, 2, 4 and 6 rise from below, and odd strips 1, 3 and 5 fall from
            // above.
            dstRectF.set(xStart, destY, xEnd, imgHeight + destY);
            g.drawBitmap(img, srcRect, dstRectF, paint);
        }
    }

    /**
     * Only the color bitmap is released; m_data and the style stay set, and a later init recreates
     * the bitmap if the flag asks for it.
     */
    @Override
    public void end() {
        if (m_colorBitmap != null) {
            m_colorBitmap.recycle();
            m_colorBitmap = null;
        }
    }
}
