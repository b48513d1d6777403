package Transitions;

import Application.CRunApp;

import Runtime.MMFRuntime;

import Services.CFile;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Screen transition that cuts the frame into a grid of cells and, as time runs, switches a
 * growing, randomly ordered share of them from the old picture to the new one.
 */
public class CTransitionMosaic extends CTrans {
    private CTransitionData m_data;
    private int[] drawOrder;
    private int totalCells;
    private int cols;
    private int rows;
    private final Rect srcRect = new Rect();
    private final RectF dstRectF = new RectF();
    private final Paint paint = new Paint();
    private Bitmap m_colorBitmap;
    private float physicalCellWidth;
    private float physicalCellHeight;
    private static final Random RNG = new Random();

    /**
     * True when the transition uses a solid color instead of one of the images
     */
    private boolean useColor() {
        // The lowest bit of transFlags selects color mode. The bitmap must also exist, so once
        // end() has recycled it this returns false and the images are used again.
        return (m_data.transFlags & 1) != 0 && m_colorBitmap != null;
    }

    @Override
    public void init(CTransitionData trans, CFile file, Bitmap background, Bitmap oldImage, Bitmap newImage) {
        // Capture initial snapshot and duration from parent class
        super.start(background, oldImage, newImage, trans.transDuration);
        this.m_data =   trans;

        paint.setFilterBitmap(false);

        // Calculate physical cell dimensions based on frame scale and parameters
        float bgWidth = background.getWidth();
        float bgHeight = background.getHeight();
        CRunApp app = MMFRuntime.inst.app;
        float gaCxWin = app.gaCxWin;
        float gaCyWin = app.gaCyWin;

        // These factors convert window units to bitmap pixels. For example, a 1280-wide bitmap
        // over a 640-wide window gives scaleX 2.
        float scaleX = bgWidth / gaCxWin;
        float scaleY = bgHeight / gaCyWin;
        float aspectRatioScale = (scaleX != 0) ? (scaleY / scaleX) : 1.0f;
        // params is clamped to 1..100 and read as a percentage of the window height, so 25 becomes
        // 0.25.
        float sizePercentage = Math.max(1, Math.min(100, trans.params)) / 100.0f;

        // Worked example: a window height of 480, 0.25 and scaleY 2 give 240 px. The multiplier
        // below then raises this to about 280 px.
        float calculatedPhysicalBlockH = gaCyWin * sizePercentage * scaleY;
        float dpiCorrectionFactor = 1.1666666f;
        calculatedPhysicalBlockH *= dpiCorrectionFactor;

        this.physicalCellHeight = calculatedPhysicalBlockH;
        // Dividing by scaleY/scaleX equals multiplying by scaleX/scaleY. Cells therefore keep
        // their shape in window units even when the bitmap is scaled unevenly.
        this.physicalCellWidth = calculatedPhysicalBlockH / aspectRatioScale;

        // Grid calculation
        this.rows = (int) Math.ceil(bgHeight / physicalCellHeight);
        this.cols = (int) Math.ceil(bgWidth / physicalCellWidth);

        // Ensure no zero-sized grid
        if (this.rows == 0) this.rows = 1;
        if (this.cols == 0) this.cols = 1;

        this.totalCells = this.rows * this.cols;

        // Create and randomize the draw order
        List<Integer> indices = new ArrayList<>(this.totalCells);
        for (int i = 0; i < this.totalCells; i++) {
            indices.add(i);
        }
        Collections.shuffle(indices, RNG);

        // drawOrder is a permutation of 0..totalCells-1. A cell's position in it decides when that
        // cell switches.
        this.drawOrder = new int[this.totalCells];
        for (int i = 0; i < this.totalCells; i++) {
            this.drawOrder[i] = indices.get(i);
        }

        // Initialize the color bitmap if the transition flag is set
        if ((trans.transFlags & 1) != 0) {
            m_colorBitmap = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);
            // Fill it with the requested color (using 0xFF for opaque)
            m_colorBitmap.eraseColor(m_data.transColor | 0xFF000000);
        }
    }

    @Override
    public void stepDraw(int step) {
        if (g2Dest == null || source1 == null) return;

        // Determine rendering state (swapping bitmaps if the color mode is active)
        boolean isOddStep = (step & 1) != 0;
        Bitmap bmpFrom = source1;
        Bitmap bmpTo = source2;

        if (useColor()) {
            if (isOddStep) {
                bmpFrom = m_colorBitmap;
            } else {
                bmpTo = m_colorBitmap;
            }
        }

        // If we don't have a target image, just draw the source
        if (bmpTo == null) {
            g2Dest.drawBitmap(bmpFrom, 0, 0, null);
            return;
        }

        int elapsed = getTimePos();
        // A zero or negative duration shows the end picture at once, which also avoids dividing by
        // zero below.
        if (m_duration <= 0) {
            g2Dest.drawBitmap(bmpTo, 0, 0, null);
            return;
        }

        float progress = (float) elapsed / (float) m_duration;

        // Finish early if transition is complete
        if (progress >= 1.0f) {
            g2Dest.drawBitmap(bmpTo, 0, 0, null);
            return;
        }

        // Clear the destination canvas
        g2Dest.drawColor(0, PorterDuff.Mode.CLEAR);

        // Determine which cells to show the "To" texture on
        int numCellsToChange = (int) (totalCells * progress);

        float srcWidth = bmpFrom.getWidth();
        float srcHeight = bmpFrom.getHeight();

        paint.setFilterBitmap(false);

        for (int i = 0; i < totalCells; ++i) {
            int cellIndex = drawOrder[i];

            // Decide which bitmap to use for this specific cell
            Bitmap currentBmp = (i < numCellsToChange) ? bmpTo : bmpFrom;

            int row = cellIndex / cols;
            int col = cellIndex % cols;

            if (cellIndex >= totalCells) {
                continue;
            }

            float destLeft = col * physicalCellWidth;
            float destTop = row * physicalCellHeight;

            // Calculate initial source rect using rounding for better alignment
            int left = Math.round(destLeft);
            int top = Math.round(destTop);
            int right = Math.round(destLeft + physicalCellWidth);
            int bottom = Math.round(destTop + physicalCellHeight);

            // Clip the source rectangle to the bitmap's bounds
            left = Math.max(left, 0);
            top = Math.max(top, 0);
            right = Math.min(right, (int) srcWidth);
            bottom = Math.min(bottom, (int) srcHeight);

            // Only draw if the clipped rectangle is valid
            if (right > left && bottom > top) {
                srcRect.set(left, top, right, bottom);
                // The destination equals the source, so each cell stays in place and only the
                // bitmap it is taken from changes.
                dstRectF.set(srcRect);
                g2Dest.drawBitmap(currentBmp, srcRect, dstRectF, paint);
            }
        }
    }

    @Override
    public void end() {
        // Clean up the color bitmap if it was created
        if (m_colorBitmap != null) {
            m_colorBitmap.recycle();
            m_colorBitmap = null;
        }
    }
}
