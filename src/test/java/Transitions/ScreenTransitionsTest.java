package Transitions;

import Application.CRunApp;

import Runtime.MMFRuntime;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Each screen transition as the host drives it (init, stepDraw each frame, end), from a red
 * screen to a blue one, and from the transition colour (green) where transFlags bit 0 asks.
 * The bitmaps are 2.25 times the logical window, as on a device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenTransitionsTest {
    static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF, GREEN = 0xFF00FF00;
    static final int DURATION = 1000;

    @Before
    public void host() {
        MMFRuntime runtime = Robolectric.buildActivity(MMFRuntime.class).setup().get();
        runtime.app = new CRunApp();
        runtime.app.gaCxWin = 48;
        runtime.app.gaCyWin = 32;
    }

    static Bitmap solid(int color) {
        Bitmap bitmap = Bitmap.createBitmap(108, 72, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** Each pixel's red and green are its x and y; blue tells the image. */
    static Bitmap pattern(int width, int height, int blue) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++)
            for (int y = 0; y < height; y++) bitmap.setPixel(x, y, Color.rgb(x, y, blue));
        return bitmap;
    }

    /** Asserts the pixel came from (x, y) of the image with that blue, give or take a pixel of filtering and a few ms of clock. */
    static void assertFrom(Bitmap frame, int px, int py, int x, int y, int blue) {
        int p = frame.getPixel(px, py);
        String at = "pixel " + px + "," + py + " is " + Integer.toHexString(p);
        assertEquals(at, 255, Color.alpha(p));
        assertTrue(at, Math.abs(Color.red(p) - x) <= 1 && Math.abs(Color.green(p) - y) <= 1 && Math.abs(Color.blue(p) - blue) <= 6);
    }

    static int share(Bitmap bitmap, int color) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int n = 0;
        for (int p : pixels) if (p == color) n++;
        return 100 * n / pixels.length;
    }

    /** The frames at each time (ms since start), drawn with the given stepDraw flags. */
    static Bitmap[] frames(CTrans transition, int params, int reserved, int reserved2, int transFlags, int flags, int... times) {
        return frames(transition, solid(RED), solid(BLUE), params, reserved, reserved2, transFlags, flags, times);
    }

    static Bitmap[] frames(CTrans transition, Bitmap source1, Bitmap source2, int params, int reserved, int reserved2, int transFlags, int flags, int... times) {
        CTransitionData data = new CTransitionData();
        data.transDuration = DURATION;
        data.transFlags = transFlags;
        data.transColor = 0x00FF00;
        data.params = params;
        data.reserved = reserved;
        data.reserved2 = reserved2;
        Bitmap dest = Bitmap.createBitmap(source1.getWidth(), source1.getHeight(), Bitmap.Config.ARGB_8888);
        transition.init(data, null, dest, source1, source2);
        Bitmap[] frames = new Bitmap[times.length];
        for (int i = 0; i < times.length; i++) {
            transition.m_startTime = System.currentTimeMillis() - times[i];
            transition.stepDraw(flags);
            frames[i] = dest.copy(Bitmap.Config.ARGB_8888, false);
        }
        transition.end();
        return frames;
    }

    /** Red at the start, both at `middle`, blue after the duration; then green to blue with the colour flag. */
    static void assertTransition(CTrans transition, int params, int reserved, int reserved2, int middle) {
        Bitmap[] f = frames(transition, params, reserved, reserved2, 0, 0, 0, middle, DURATION + 1);
        assertTrue("start is source1", share(f[0], RED) >= 95);
        assertTrue("middle holds both", share(f[1], RED) > 0 && share(f[1], BLUE) > 0);
        assertEquals("end is source2", 100, share(f[2], BLUE));
        Bitmap[] c = frames(transition, params, reserved, reserved2, 1, 1, 0, DURATION + 1);
        assertTrue("start is the colour", share(c[0], GREEN) >= 95);
        assertEquals("end is source2", 100, share(c[1], BLUE));
    }

    @Test public void advancedScrolling() { assertTransition(new CTransitionAdvancedScrolling(), 0, 0, 0, 500); }
    @Test public void cell() { assertTransition(new CTransitionCell(), 4, 3, 0, 500); }
    @Test public void door() { assertTransition(new CTransitionDoor(), 0, 0, 0, 500); }
    @Test public void line() { assertTransition(new CTransitionLine(), 6, 1, 0, 500); }
    @Test public void mosaic() { assertTransition(new CTransitionMosaic(), 20, 0, 0, 500); }
    @Test public void square() { assertTransition(new CTransitionSquare(), 0, 50, 0, 500); }
    @Test public void stretch() { assertTransition(new CTransitionStretch(), 1, 0, 0, 500); }
    @Test public void turn() { assertTransition(new CTransitionTurn(), 1, 0, 0, 500); }
    @Test public void turn2() { assertTransition(new CTransitionTurn2(), 1, 0, 0, 500); }
    @Test public void weft() {
        assertTransition(new CTransitionWeft(), 0, 0, 0, 500);
        // Started without a destination, it draws nothing and does not fail.
        CTransitionData data = new CTransitionData();
        data.transFlags = 1;
        CTransitionWeft weft = new CTransitionWeft();
        weft.init(data, null, null, solid(RED), solid(BLUE));
        weft.stepDraw(0);
    }
    @Test public void zigzag() { assertTransition(new CTransitionZigzag(), 10, 0, 0, 500); }
    @Test public void zigzag2() { assertTransition(new CTransitionZigzag2(), 0, 5, 0, 500); }
    @Test public void zoom() { assertTransition(new CTransitionZoom(), 0, 0, 0, 500); }

    /** Opaque frames, half of each image halfway; the colour wherever transFlags bit 0 is set. */
    @Test
    public void fadeCrossesOpaquelyAndTakesTheColourForBitZero() {
        Bitmap[] f = frames(new CTransitionFade(), pattern(108, 72, 0), pattern(108, 72, 255), 0, 0, 0, 0, 0, 0, 500, DURATION + 1);
        assertFrom(f[0], 50, 30, 50, 30, 0);
        assertFrom(f[1], 50, 30, 50, 30, 127);
        assertFrom(f[2], 50, 30, 50, 30, 255);
        for (int transFlags : new int[] {1, 3}) {
            assertEquals(100, share(frames(new CTransitionFade(), 0, 0, 0, transFlags, 0, DURATION + 1)[0], GREEN));
            assertEquals(100, share(frames(new CTransitionFade(), 0, 0, 0, transFlags, 1, 0)[0], GREEN));
        }
    }

    /** The fade-out starts on the old image in full and zooms into its centre; params 1 runs the other way. */
    @Test
    public void zoom2() {
        Bitmap source1 = pattern(108, 72, 0), source2 = pattern(108, 72, 255);
        Bitmap[] f = frames(new CTransitionZoom2(), source1, source2, 0, 0, 0, 0, 0, 0, 500, DURATION + 1);
        assertFrom(f[0], 0, 0, 0, 0, 0);
        assertFrom(f[0], 107, 71, 107, 71, 0);
        assertFrom(f[1], 0, 0, 27, 18, 0);
        assertFrom(f[2], 107, 71, 107, 71, 255);
        assertFrom(frames(new CTransitionZoom2(), source1, source2, 1, 0, 0, 0, 0, 750)[0], 0, 0, 13, 9, 0);
        assertEquals(100, share(frames(new CTransitionZoom2(), 1, 0, 0, 1, 0, DURATION + 1)[0], GREEN));
    }

    /** The old image shrinks to the top left over a cleared frame, then the new one grows from there. */
    @Test
    public void stretch2() {
        Bitmap[] f = frames(new CTransitionStretch2(), pattern(108, 72, 0), pattern(108, 72, 255), 0, 0, 0, 0, 0, 0, 250, 750, DURATION + 1);
        assertFrom(f[0], 100, 60, 100, 60, 0);
        assertFrom(f[1], 10, 6, 20, 12, 0);
        assertEquals(0, f[1].getPixel(100, 60));
        assertFrom(f[2], 10, 6, 20, 12, 255);
        assertEquals(0, f[2].getPixel(100, 60));
        assertFrom(f[3], 100, 60, 100, 60, 255);
        Bitmap[] c = frames(new CTransitionStretch2(), 0, 0, 0, 1, 1, 0, DURATION + 1);
        assertEquals(100, share(c[0], GREEN));
        assertEquals(100, share(c[1], BLUE));
    }

    /** Mode 4 on a 16:9 grid of 16 x 9 cells: the corners are the spiral's last cells, still old at 76%. */
    @Test
    public void zigzagSpiralReachesEveryCell() {
        MMFRuntime.inst.app.gaCxWin = 160;
        MMFRuntime.inst.app.gaCyWin = 90;
        Bitmap f = frames(new CTransitionZigzag(), pattern(160, 90, 0), pattern(160, 90, 255), 10, 4, 0, 0, 0, 760)[0];
        assertFrom(f, 80, 45, 80, 45, 255);
        for (int[] corner : new int[][] {{0, 0}, {159, 0}, {0, 89}, {159, 89}})
            assertFrom(f, corner[0], corner[1], corner[0], corner[1], 0);
    }

    /** Patterns 0 and 2 at a fractional scale: no column of the old image is left just before the end. */
    @Test
    public void weftStripsMeetAtAFractionalScale() {
        for (int pattern : new int[] {0, 2}) {
            Bitmap f = frames(new CTransitionWeft(), pattern, 0, 0, 0, 0, DURATION - 1)[0];
            for (int x = 0; x < f.getWidth(); x++)
                assertEquals("pattern " + pattern + " x " + x, BLUE, f.getPixel(x, 36));
        }
    }

    @Test
    public void zeroDurationShowsTheTargetAtOnce() {
        CTransitionData data = new CTransitionData();
        Bitmap dest = solid(0);
        CTransitionCell cell = new CTransitionCell();
        cell.init(data, null, dest, solid(RED), solid(BLUE));
        cell.stepDraw(0);
        assertEquals(100, share(dest, BLUE));
    }
}
