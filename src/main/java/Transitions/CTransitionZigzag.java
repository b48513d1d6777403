package Transitions;

import Application.CRunApp;

import Runtime.MMFRuntime;

import Services.CFile;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reveals the second image cell by cell over a grid. init computes the cell order once, either as
 * a zigzag scan or a spiral from the centre, and stepDraw turns the first part of that order into
 * second-image cells as time advances.
 */
public class CTransitionZigzag extends CTrans
{
    private CTransitionData m_data;

    private final RectF dstRectF = new RectF();
    private final Paint paint = new Paint();
    private final Rect srcRect = new Rect();

    // Grid layout
    private int cols;
    private float m_gridOffsetX = 0F;
    private float m_gridOffsetY = 0F;
    private int rows;

    // Physical cells
    private int totalCells;
    private float physicalCellWidth;
    private float physicalCellHeight;

    // Draw order
    private int[] drawOrder;

    private Bitmap m_colorBitmap;

    @Override
    public void init(CTransitionData p_data, CFile file, Bitmap display, Bitmap image1, Bitmap image2)
    {
        super.start(display, image1, image2, p_data.transDuration);
        this.m_data = p_data;

        paint.setFilterBitmap(false);

        // calculate physical cell size (square in logical units, based on a percentage)
        float width  = display.getWidth();
        float height = display.getHeight();
        CRunApp app = MMFRuntime.inst.app;
        float logWidth  = app.gaCxWin;
        float logHeight = app.gaCyWin;
        float scaleFactor = width / logWidth;
        float scaleFactorY = height / logHeight;
        // Cells should be square in logical units, so the height scale is divided by the width
        // scale; a zero width scale falls back to 1.
        float widthHeightRatio = scaleFactor != 0 ? scaleFactorY / scaleFactor : 1F;
        // params is a percentage of the logical height, clamped to 1..100. Example: params 10,
        // logHeight 480, scaleFactorY 2 gives 480 * 0.1 * 2 * 7/6 = 112 px.
        float percent = Math.max(1, Math.min(100, p_data.params)) / 100F;

        // Zigzag cells are slightly enlarged
        float zigzagSizeFactor = 7F / 6F;

        // Physical cell size
        final float physicalCellSize = logHeight * percent * scaleFactorY * zigzagSizeFactor;
        // Dividing by the ratio turns the square logical cell into physical pixels. Example: x
        // scale 2, y scale 1 gives ratio 0.5, so the cell is twice as wide as it is high.
        physicalCellWidth = physicalCellSize / widthHeightRatio;
        physicalCellHeight = physicalCellSize;

        // Rows/cols
        rows = (int) Math.ceil(height / physicalCellHeight);
        cols = (int) Math.ceil(width / physicalCellWidth);

        // Guards against a zero-sized display, which would give zero rows or columns and an empty
        // order.
        if (rows == 0) rows = 1;
        if (cols == 0) cols = 1;

        // Set number of different physical cells
        totalCells = rows * cols;

        // Extract scan mode from the low word
        int mode = (short) (p_data.reserved & 0xFFFF);

        // Extract option flags from the high word
        int flags = p_data.reserved;
        // The arithmetic shift keeps the sign, so the mask is needed to keep only the 16 flag
        // bits.
        flags >>= 16;
        flags &= 0xFFFF;

        int columnScan        = flags & 1;
        int reverse           = (flags & 2) != 0 ? 1 : 0;
        int switchAxes        = (flags & 4) != 0 ? 1 : 0;
        int keepScanDirRow    = (flags & 8) != 0 ? 1 : 0;
        int scanDirPerpInvert = (flags & 16) != 0 ? 1 : 0;

        float gridWidth = cols * physicalCellWidth;
        float gridHeight = rows * physicalCellHeight;

        float dX = gridWidth - width;
        float dY = gridHeight - height;

        m_gridOffsetX = 0;
        m_gridOffsetY = 0;

        int scanMode = mode;
        // The spiral splits the overhang equally between both sides, so the partial cells sit at
        // the edges.
        if (mode == 4) {
            m_gridOffsetX = -dX / 2F;
            m_gridOffsetY = -dY / 2F;
        } else {
            // Flag 4 flips the horizontal start side. A clear flag 16 flips the vertical one.
            if (switchAxes != 0) scanMode ^= 1;
            if (scanDirPerpInvert == 0) scanMode ^= 2;

            boolean scanFromBottom = scanMode >= 2;
            boolean scanFromRight = (scanMode == 1) || (scanMode == 3);
            // Aligns the grid so the first scanned row and column are flush with the display edge.
            // Partial cells fall where the scan ends.
            m_gridOffsetX = scanFromRight ? -dX : 0;
            m_gridOffsetY = scanFromBottom ? 0 : -dY;
        }

        List<Integer> cellIndices = new ArrayList<>(totalCells);

        if (mode == 4) {
            // Center Spiral
            int originX = (int) (((width / 2F) - m_gridOffsetX) / physicalCellWidth);
            int originY = (int) (((height / 2F) - m_gridOffsetY) / physicalCellHeight);
            // Texture numbering is from top to bottom but we want bottom to top for the loops below,
            // so change the row number but keep X same
            originY = (rows - 1) - originY;

            boolean[][] visited = new boolean[rows][cols];

            int currentX = originX;
            int currentY = originY;

            int dir = 0; // 0:Right, 1:Up, 2:Left, 3:Down
            int steps = 1;
            int stepCounter = 0;
            int turnCounter = 0;

            // Determine turn direction (1 for 0->1->2->3, -1 for 0->3->2->1)
            int turnDirection = scanDirPerpInvert != 0 ? 1 : -1;
            if (switchAxes != 0) {
                turnDirection = -turnDirection;
                dir = 2; // Start Left if switched
            }
            // Row change for an "Up" step; a "Down" step goes the opposite way
            int verticalStep = scanDirPerpInvert != 0 ? -1 : 1;

            // The spiral leaves the grid on the short side first, so it runs on until every cell
            // has been reached.
            while (cellIndices.size() < totalCells) {
                // Bounds check
                if (currentX >= 0 && currentX < cols && currentY >= 0 && currentY < rows) {
                    if (!visited[currentY][currentX]) {
                        cellIndices.add(currentY * cols + currentX);
                        visited[currentY][currentX] = true;
                    }
                }

                // Advance
                if (dir == 0) currentX++;      // Right
                else if (dir == 1) currentY -= verticalStep;  // Up
                else if (dir == 2) currentX--;   // Left
                else if (dir == 3) currentY += verticalStep;  // Down

                stepCounter++;
                if (stepCounter == steps) {
                    // Turn 90 degrees
                    dir = (dir + turnDirection + 4) % 4;

                    turnCounter++;
                    stepCounter = 0;

                    // Increase step count every 2 turns (e.g. 1 Right, 1 Up, 2 Left, 2 Down...)
                    if (turnCounter == 2) {
                        steps++;
                        turnCounter = 0;
                    }
                }
            }
        } else {
        // Zigzag algorithm
        boolean scanFromRight = (scanMode == 1) || (scanMode == 3);
        boolean scanFromBottom = scanMode >= 2;

        if (columnScan == 0) {
            for (int scanRow = 0; scanRow < rows; scanRow++) {
                int row = scanFromBottom ? (rows - 1 - scanRow) : scanRow;
                // Rows alternate direction. The first row runs left to right unless the scan
                // starts from the right.
                boolean switchPos = scanFromRight != (scanRow % 2 == 0);
                if (switchPos) {
                    for (int col = 0; col < cols; col++)
                        cellIndices.add((row * cols) + col);
                } else {
                    for (int col = cols - 1; col >= 0; col--)
                        cellIndices.add((row * cols) + col);
                }
            }
        } else {
            for (int scanCol = 0; scanCol < cols; scanCol++) {
                int col = scanFromRight ? (cols - 1 - scanCol) : scanCol;
                // The first column's direction follows the vertical start side, inverted by flag
                // 8, and alternates with every column after it.
                boolean switchPos = !scanFromBottom;
                if (keepScanDirRow != 0)
                    switchPos = scanFromBottom;
                if (scanCol % 2 != 0)
                    switchPos = !switchPos;
                if (switchPos) {
                    for (int row = 0; row < rows; row++)
                        cellIndices.add((row * cols) + col);
                } else {
                    for (int row = rows - 1; row >= 0; row--)
                        cellIndices.add((row * cols) + col);
                }
            }
        }

        }

        // Flag 2 plays the whole order backwards, so the scan ends where it would otherwise start.
        if (reverse != 0)
            Collections.reverse(cellIndices);

        // Flatten draw order: every scan, the spiral included, holds each cell once
        drawOrder = new int[totalCells];
        for (int i = 0; i < totalCells; ++i) {
            drawOrder[i] = cellIndices.get(i);
        }

        // Creates a color texture if required
        if ((m_data.transFlags & 1) != 0) {
            // The colour is forced opaque, whatever alpha transColor carries.
            m_colorBitmap = Bitmap.createBitmap(display.getWidth(), display.getHeight(), Bitmap.Config.ARGB_8888);
            m_colorBitmap.eraseColor(0xFF000000 | m_data.transColor);
        }
    }

    @Override
    public void stepDraw(int flags)
    {
        if (g2Dest == null)
            return;
        if (source1 == null)
            return;

        // Bit 0 of flags decides which side the colour replaces: the first image when set,
        // otherwise the second.
        boolean showFirst = (flags & 0x01) != 0;
        Bitmap b1 = source1;
        Bitmap b2 = source2;
        // If we are using a color...
        if (useColor()) {
            if (showFirst) {
                b1 = m_colorBitmap;
            } else {
                b2 = m_colorBitmap;
            }
        }

        if (b2 == null) {
            g2Dest.drawBitmap(b1, 0, 0, null);
            return;
        }

        int time = getTimePos();

        if (m_duration <= 0) {
            g2Dest.drawBitmap(b2, 0, 0, null);
            return;
        }

        // The ratio lies in [0, 1) here. The first ratio * totalCells entries of drawOrder show
        // b2. Example: 40 cells at ratio 0.5 gives 20 cells.
        float ratio = (float)time / m_duration;
        if (ratio >= 1F) {
            g2Dest.drawBitmap(b2, 0, 0, null);
            return;
        }

        // Clear canvas
        g2Dest.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        // How many physical cells should be b2
        int limit = (int) (totalCells * ratio);

        float dBitmapW = b1.getWidth();
        float dBitmapH = b1.getHeight();

        paint.setFilterBitmap(false);

        // Loop through the draw order
        for (int d = 0; d < totalCells; d++) {
            // Get physical cell index
            int cellIndex = drawOrder[d];

            // Check if we need to draw b2 or b1
            Bitmap sourceBitmap = d < limit ? b2 : b1;

            // Render visible cells only
            if (cellIndex >= totalCells)
                continue;

            // Calculate physical position
            int row = cellIndex / cols;
            int col = cellIndex % cols;
            float physicalX = (col * physicalCellWidth) + m_gridOffsetX;
            // Row 0 is drawn at the bottom, and the grid offset shifts every cell by the alignment
            // chosen in init.
            float physicalY = (((rows - 1) - row) * physicalCellHeight) + m_gridOffsetY;

            // The source and destination rectangles are the same screen area. Clipping to b1's
            // size drops the overhang, and cells lying wholly outside fail the check below and are
            // skipped.
            int left = Math.round(physicalX);
            int top = Math.round(physicalY);
            int right = Math.round(physicalCellWidth + physicalX);
            int bottom = Math.round(physicalCellHeight + physicalY);

            left = Math.max(left,0);
            top = Math.max(top,0);
            right = Math.min(right,(int)dBitmapW);
            bottom = Math.min(bottom,(int)dBitmapH);

            if (right > left && bottom > top) {
                srcRect.set(left, top, right, bottom);
                dstRectF.set(srcRect);
                g2Dest.drawBitmap(sourceBitmap, srcRect, dstRectF, paint);
            }
        }

    }

    private boolean useColor() {
        return (m_data.transFlags & 1) != 0 && m_colorBitmap != null;
    }

    // end
    @Override
    public void end()
    {
        // Recycled here because init creates a new bitmap each time.
        if (m_colorBitmap != null) {
            m_colorBitmap.recycle();
            m_colorBitmap = null;
        }
    }

}
