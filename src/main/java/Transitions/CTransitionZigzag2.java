/*
 * Reveals the second image, or a solid colour, over the first through nblines equal strips that
 * grow along their length. The strips fill in pairs from both outer edges toward the middle, each
 * pair growing in opposite directions, and the direction alternates from step to step. init reads
 * the strip count and orientation and prepares the optional colour bitmap. stepDraw turns elapsed
 * time into a step index and a fraction; drawVertical or drawHorizontal then pick the strips, and
 * drawColumn or drawRow copy each strip's region of the final bitmap.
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

public class CTransitionZigzag2 extends CTrans
{
	private CTransitionData m_data;
	/**
	 * Orientation: 1 makes vertical strips (columns); any other value makes horizontal strips
	 * (rows).
	 */
	private int direction;
	/**
	 * Number of strips the screen is split into; init keeps it at 1 or more, so the divisions by
	 * it never divide by zero.
	 */
	private int nblines;
    private Bitmap m_colorBitmap = null;

	private final Rect srcRect = new Rect();
	private final RectF dstRectF = new RectF();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	/**
	 * SRC mode makes drawn strips replace the pixels below, alpha included, instead of blending
	 * with the first image.
	 */
	private final PorterDuffXfermode xfermode_SRC = new PorterDuffXfermode(PorterDuff.Mode.SRC);

    @Override
    public void init(CTransitionData p_data, CFile file, Bitmap display, Bitmap image1, Bitmap image2)
    {
        super.start(display, image1, image2, p_data.transDuration);
        m_data = p_data;
        direction = p_data.params;
        nblines = p_data.reserved;
        if (nblines <= 0) nblines = 1;

		// The colour bitmap is reused when its size still matches the display; otherwise it is
		// recycled and recreated. It is refilled on every init.
		if (m_data != null && (m_data.transFlags & 1) != 0 && display != null) {
            if (m_colorBitmap != null && (m_colorBitmap.getWidth() != display.getWidth() || m_colorBitmap.getHeight() != display.getHeight())) {
                m_colorBitmap.recycle();
                m_colorBitmap = null;
            }
            if (m_colorBitmap == null) {
                m_colorBitmap = Bitmap.createBitmap(display.getWidth(), display.getHeight(), Bitmap.Config.ARGB_8888);
            }
            // Forcing the alpha byte to 0xFF makes the fill fully opaque whatever alpha transColor
            // carries.
            int transColor = 0xFF000000 | m_data.transColor;
            m_colorBitmap.eraseColor(transColor);
        }

    }

    @Override
    public void stepDraw(int flags)
    {
        if (g2Dest == null || source1 == null || m_data == null)
            return;

		Bitmap bmpInitial = null;
		Bitmap bmpFinal   = null;
		// Bit 0 of flags decides which side the colour replaces when flag 1 is set. The colour is
		// used only if its bitmap exists.
		if ((flags & 1) != 0) {
			bmpFinal   = source2;
			bmpInitial = (m_data.transFlags & 1) != 0
					? (m_colorBitmap!=null?m_colorBitmap:source1)
					: source1;
		} else {
			bmpInitial = source1;
			bmpFinal   = (m_data.transFlags & 1) != 0
					? (m_colorBitmap!=null?m_colorBitmap:source2)
					: source2;
		}
		// With one side missing there is nothing to reveal, so the frame shows whichever bitmap
		// exists.
		if (bmpInitial==null 	|| bmpFinal==null) {
			g2Dest.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			if (bmpFinal != null) {
				g2Dest.drawBitmap(bmpFinal, 0, 0, null);
			} else if (bmpInitial != null) {
				g2Dest.drawBitmap(bmpInitial, 0, 0, null);
			}
			return;
		}

		int time = getTimePos();
		if (m_duration <= 0 || time >= m_duration) {
			g2Dest.drawBitmap(bmpFinal, 0, 0, null);
			return;
		}

		g2Dest.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		g2Dest.drawBitmap(bmpInitial, 0, 0, null);

		paint.setXfermode(xfermode_SRC);

		float dBitmapW = bmpFinal.getWidth();
        float dBitmapH = bmpFinal.getHeight();

        // Strips are revealed in pairs from both ends, so an odd count leaves a middle strip that
        // forms the last step alone; for example, nblines 5 gives 3 steps.
        int stepCount = (nblines + 1) / 2;
        if (stepCount == 0) return;

        float stepDuration = (float) m_duration / stepCount;
        float currentTime = time;

        int stepIndex = (int) (currentTime / stepDuration);
        // Example: a duration of 900 with 3 steps gives a stepDuration of 300. At time 450,
        // stepIndex is 1 and stepProgress is 0.5, so strips 0 and 4 are full and strips 1 and 3
        // are half grown.
        float stepProgress = (currentTime % stepDuration) / stepDuration;

        if (direction == 1) {
            drawVertical(bmpFinal, dBitmapW, dBitmapH, stepIndex, stepProgress);
        } else {
            drawHorizontal(bmpFinal, dBitmapW, dBitmapH, stepIndex, stepProgress);
        }

		paint.setXfermode(null);
    }

    private void drawVertical(Bitmap b2, float w, float h, int stepIndex, float stepFrac) {
        int stepCount = (nblines + 1) / 2;

        // draw full lines
        for (int i = 0; i < stepIndex; i++) {
            // Even steps grow the first strip of the pair downward and its mirror upward; odd
            // steps swap this, which gives the zigzag.
            boolean isDown = (i % 2 == 0);
            int indexA = i;
            int indexB = nblines - 1 - i;
            drawColumn(b2, w, h, indexA, isDown, 1.0f);
            // When the two ends meet on the middle strip of an odd count, that strip is drawn
            // once.
            if (indexA != indexB) {
                drawColumn(b2, w, h, indexB, !isDown, 1.0f);
            }
        }

        // draw partial line
        if (stepIndex < stepCount) {
            boolean isDown = (stepIndex % 2 == 0);
            int indexA = stepIndex;
            int indexB = nblines - 1 - stepIndex;
            drawColumn(b2, w, h, indexA, isDown, stepFrac);
            if (indexA != indexB) {
                drawColumn(b2, w, h, indexB, !isDown, stepFrac);
            }
        }
    }

    private void drawHorizontal(Bitmap b2, float w, float h, int stepIndex, float stepFrac) {
        int stepCount = (nblines + 1) / 2;

        // draw full lines
        for (int i = 0; i < stepIndex; i++) {
            // Even steps grow the leading strip from the left and its mirror from the right; odd
            // steps swap the sides.
            boolean fromLeft = (i % 2 == 0);
            int indexA = i;
            int indexB = nblines - 1 - i;
            drawRow(b2, w, h, indexA, !fromLeft, 1.0f);
            if (indexA != indexB) {
                drawRow(b2, w, h, indexB, fromLeft, 1.0f);
            }

        }

        // draw partial line
        if (stepIndex < stepCount) {
            boolean fromLeft = (stepIndex % 2 == 0);
            int indexA = stepIndex;
            int indexB = nblines - 1 - stepIndex;
            drawRow(b2, w, h, indexA, !fromLeft, stepFrac);
            if (indexA != indexB) {
                drawRow(b2, w, h, indexB, fromLeft, stepFrac);
            }
        }
    }

    private void drawColumn(Bitmap b2, float w, float h, int index, boolean fromTop, float scale) {
        if (scale <= 0) return;

        // Strip edges are rounded from the exact fraction of the width, so neighbouring strips
        // share edges; for example, w 100 with 3 strips gives strip 1 the range 33 to 67.
        int xStart = Math.round((index * w) / nblines);
        int xEnd = Math.round(((index + 1) * w) / nblines);
        // The last strip runs to the full width, so rounding never leaves an undrawn column at the
        // edge.
        if (index == nblines - 1) xEnd = (int) w;
        if (xStart >= xEnd) return;

        // Calculate how far this strip should unfold (vertically)
        int stripHeight = (int) (h * scale);

        if (fromTop) {
            // Anchored to top
            srcRect.set(xStart, 0, xEnd, stripHeight);
            // Source and destination rectangles match, so the final image is uncovered in place
            // rather than stretched.
            dstRectF.set(xStart, 0, xEnd, stripHeight);
        } else {
            // Anchored to bottom
            float srcTop = h - stripHeight;
            srcRect.set(xStart, (int) srcTop, xEnd, (int) h);
            dstRectF.set(xStart, srcTop, xEnd, h);
        }

        g2Dest.drawBitmap(b2, srcRect, dstRectF, paint);
    }

    private void drawRow(Bitmap b2, float w, float h, int index, boolean fromRight, float scale) {
        if (scale <= 0) return;

        // Same rounding as drawColumn, applied to the height, with the last strip stretched to the
        // bottom edge.
        int yStart = Math.round((index * h) / nblines);
        int yEnd = Math.round(((index + 1) * h) / nblines);
        if (index == nblines - 1) yEnd = (int) h;

        if (yStart >= yEnd) return;

        // Calculate how far this strip should unfold
        int stripWidth = (int) (w * scale);

        if (fromRight) {
            // right to left (Grow to the left)
            float srcLeft = w - stripWidth;
            srcRect.set((int)srcLeft, yStart, (int)w, yEnd);
            dstRectF.set(srcLeft, yStart, w, yEnd);
        } else {
            // left to right (Anchored to the left)
            srcRect.set(0, yStart, stripWidth, yEnd);
            dstRectF.set(0, yStart, stripWidth, yEnd);
        }

        g2Dest.drawBitmap(b2, srcRect, dstRectF, paint);
    }

    // end
    @Override
    public void end()
    {
        // Recycling frees the pixel memory, and clearing the field makes a later init create a new
        // bitmap.
        if (m_colorBitmap != null) {
            m_colorBitmap.recycle();
            m_colorBitmap = null;
        }
    }

}
