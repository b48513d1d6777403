/*
 * Checks that GhostRenderer and CObjectTransitionFactory pick a transition class, load its shader
 * and finish by destroying or showing the object. frame() plays one host frame (timer start,
 * handle, draw), setting the start time back by `ms` so progress can be checked without waiting.
 * The tests share the GLRenderer.inst singleton, whose shader list and recorded calls they
 * inspect, and the run header rh, whose image bank, object list and destroyList they read. host()
 * rebuilds both before each test.
 */
package Transitions;

import Animations.CAnimHeader;

import Application.CRunApp;

import Banks.CImage;

import OI.COI;
import OI.CObjectCommon;

import Objects.CObject;

import OpenGL.GLRenderer;

import RunLoop.CRun;
import RunLoop.PendingObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

/**
 * Object transitions as the host drives them. The clock is moved instead of waited for:
 * a transition started `ms` ago is at ms / 100 of its 100 ms.
 */
@RunWith(RobolectricTestRunner.class)
public class ObjectTransitionsTest {
    /**
     * Transition IDs that the factory maps to the door, turn and fade classes, as the last test
     * confirms.
     */
    static final int DOOR = 1380929348, TURN = 942687571, FADE = 1162101062;
    CRun rh;

    @Before
    public void host() {
        // The shader cache is cleared while no renderer is installed, and only then is a fresh
        // renderer set, so each test loads its shaders into its own renderer.
        GLRenderer.inst = null;
        CObjectTransitionFactory.cleanShaderCache();
        GLRenderer.inst = new GLRenderer();
        rh = new CRun();
        rh.rhApp = new CRunApp();
        // Image 1 is 64x48 with its hot spot at 32,24; object() points at it.
        rh.rhApp.imageBank.images.put((short) 1, new CImage(64, 48, 32, 24));
    }

    /**
     * The number is what the destroy list records, so each test can tell which object was
     * destroyed.
     */
    CObject object(int number) {
        CObject object = new CObject();
        object.hoAdRunHeader = rh;
        object.hoNumber = number;
        object.hoX = 100;
        object.hoY = 80;
        object.hoImgWidth = 64;
        object.hoImgHeight = 48;
        object.roc.rcImage = 1;
        return object;
    }

    /**
     * A duration of 100 ms makes a frame `ms` after the start sit at ms / 100 progress, e.g. 25 ms
     * gives 0.25.
     */
    static CTransitionData data(int id, int params) {
        CTransitionData data = new CTransitionData();
        data.transID = id;
        data.transDuration = 100;
        data.params = params;
        return data;
    }

    /** One frame as the host draws it, `ms` after the transition started. */
    static void frame(GhostRenderer ghost, int ms) {
        // The timer is started on every frame, so the start time is overwritten after it; handle()
        // runs before draw() so that a frame past the duration ends the transition.
        ghost.startTransitionTimer();
        ghost.transitionLogic.startTime = System.currentTimeMillis() - ms;
        ghost.handle();
        ghost.draw();
    }

    /**
     * The logic holds only an index into the renderer's shader list.
     */
    GLRenderer.Shader shader(GhostRenderer ghost) {
        return GLRenderer.inst.shaders.get(ghost.transitionLogic.getShaderIndex());
    }

    @Test
    public void fadeOutOfALiveObjectIsDrawnThroughItsShaderThenDestroyedOnce() {
        // A fade-out runs its progress backwards: at 25 ms the door shader gets u_progress 1 -
        // 0.25 = 0.75 and u_isFadeIn 0.
        CObject object = object(5);
        GhostRenderer ghost = new GhostRenderer(object, data(DOOR, 0x10003));
        assertTrue(ghost.transitionLogic instanceof CTransitionObjectDoor);
        frame(ghost, 25);
        GLRenderer.Shader shader = shader(ghost);
        assertEquals("door", shader.name);
        assertArrayEquals(new String[] {"u_progress", "u_style", "u_isFadeIn"}, shader.uniforms);
        assertEquals(0.75f, (Float) shader.values[0], 0.05f);
        assertEquals(3, shader.values[1]);
        assertEquals(0, shader.values[2]);
        int index = ghost.transitionLogic.getShaderIndex();
        // The object is drawn into a 64x48 buffer with the base moved by the hot-spot offset (100
        // - 32, 80 - 24 = 68,56) so it lands at the buffer's origin. The buffer is then drawn back
        // at 68,56 through the door shader.
        assertEquals(Arrays.asList("beginObjectRender 64x48", "setBase -68,-56", "renderScaledRotatedImage2 100,80 shader -1",
                "setBase 0,0", "endObjectRender", "setBackgroundUse " + index, "renderFboTexture 1 at 68,56 64x48 shader " + index),
                GLRenderer.inst.calls);
        // Nothing is destroyed while the transition is still running.
        assertTrue(rh.destroyList.isEmpty());
        // Two frames past the end check that the object is destroyed only once.
        frame(ghost, 150);
        frame(ghost, 200);
        assertTrue(ghost.isFinished);
        assertEquals(Arrays.asList(5), rh.destroyList);
    }

    @Test
    public void fadeInOfALiveObjectShowsItOnce() {
        // The last constructor argument becomes the ghost's z-order; a fade-in runs forwards, so
        // 25 ms gives progress 0.25.
        CObject object = object(6);
        GhostRenderer ghost = new GhostRenderer(object, data(FADE, 0), true, 9);
        assertEquals(9, ghost.zOrder);
        frame(ghost, 25);
        assertEquals(0.25f, (Float) shader(ghost).values[0], 0.05f);
        assertEquals(1, shader(ghost).values[1]);
        // The object stays hidden while the ghost draws it, then is shown exactly once, marked
        // changed and flagged for its routine, and never destroyed.
        assertFalse(object.ros.rsVisible);
        frame(ghost, 150);
        frame(ghost, 200);
        assertEquals(1, object.ros.showCount);
        assertEquals(1, object.modifCount);
        assertTrue(object.roc.rcChanged && object.hoCallRoutine);
        assertTrue(rh.destroyList.isEmpty());
    }

    @Test
    public void fadeInOfAPendingObjectUsesItsFirstFrameAndShowsTheCreatedObject() {
        // The first frame of animation 0, direction 0 is image 2 (30x20, hot spot 0,0), not image
        // 1.
        rh.rhApp.imageBank.images.put((short) 2, new CImage(30, 20, 0, 0));
        CObjectCommon common = new CObjectCommon();
        common.ocAnimations = new CAnimHeader();
        common.ocAnimations.ahAnims = new CAnimHeader.CAnim[] {new CAnimHeader.CAnim()};
        common.ocAnimations.ahAnims[0].anDirs = new CAnimHeader.CAnimDir[] {new CAnimHeader.CAnimDir()};
        common.ocAnimations.ahAnims[0].anDirs[0].adFrames = new short[] {2, 1};
        COI oi = new COI();
        oi.oiOC = common;
        oi.oiInkEffect = 13;
        common.ocEffectName = "tint";
        rh.rhApp.OIList.ois.put((short) 7, oi);
        CObject created = object(8);
        // Slot 3 matches pending.realObjectHandle, so the object that is shown at the end is
        // `created`.
        rh.rhObjectList[3] = created;
        PendingObject pending = new PendingObject();
        pending.oi = 7;
        pending.realObjectHandle = 3;
        pending.x = 10;
        pending.y = 20;
        pending.layer = 2;
        pending.fadeInData = data(FADE, 0);

        GhostRenderer ghost = new GhostRenderer(rh, pending, created);
        // Layer and position come from the pending record, which is why the draw is at 10,20.
        assertEquals(2, ghost.layer);
        frame(ghost, 25);
        // The size comes from the image (the common data gives none); the object's own shader
        // draws it into the buffer.
        assertEquals("beginObjectRender 30x20", GLRenderer.inst.calls.get(0));
        assertEquals("tint", GLRenderer.inst.shaders.get(common.ocEffectShader).name);
        assertEquals("renderScaledRotatedImage2 10,20 shader " + common.ocEffectShader, GLRenderer.inst.calls.get(2));
        // After the end, the created object is visible and has been shown once.
        frame(ghost, 200);
        assertTrue(created.ros.rsVisible);
        assertEquals(1, created.ros.showCount);
    }

    @Test
    public void transitionsTheHostDrivesDestroyOrShowTheObjectAtTheEnd() {
        CObject leaving = object(11), arriving = object(12);
        for (CObject o : new CObject[] {leaving, arriving}) {
            // A transition the host drives hangs on ros.rsTrans. Its start is pushed 200 ms back,
            // twice the duration, so one handle() ends it and clears rsTrans and
            // rsIsTransitioning.
            o.ros.rsTrans = CObjectTransitionFactory.createTransition(o, data(DOOR, 0), o == arriving);
            o.ros.rsIsTransitioning = true;
            o.ros.rsTrans.startTimer();
            o.ros.rsTrans.startTime -= 200;
            o.ros.rsTrans.handle();
            assertNull(o.ros.rsTrans);
            assertFalse(o.ros.rsIsTransitioning);
        }
        // Only the fading-out object (11) is destroyed; the arriving one is made visible.
        assertEquals(Arrays.asList(11), rh.destroyList);
        assertTrue(arriving.ros.rsVisible);
        assertFalse(leaving.ros.rsVisible);
    }

    @Test
    public void shadersAreLoadedOncePerNameOnlyWithARendererAndUnloadedOnClean() {
        // Three ghosts but only two shader names (door twice, once as a fade-in, and fade once),
        // so the list holds two shaders.
        new GhostRenderer(object(1), data(DOOR, 0));
        new GhostRenderer(object(2), data(DOOR, 1), true);
        new GhostRenderer(object(3), data(FADE, 0));
        assertEquals(2, GLRenderer.inst.shaders.size());

        GLRenderer renderer = GLRenderer.inst;
        GLRenderer.inst = null;
        // With no renderer installed, the factory gives no transition, and the ghost starts
        // finished without destroying its object when handled.
        assertNull(CObjectTransitionFactory.createTransition(object(4), data(TURN, 0), false));
        GhostRenderer ghost = new GhostRenderer(object(4), data(TURN, 0));
        assertTrue(ghost.isFinished);
        ghost.handle();
        assertTrue(rh.destroyList.isEmpty());

        GLRenderer.inst = renderer;
        CObjectTransitionFactory.cleanShaderCache();
        // Cleaning sets the entries to null but keeps their slots, so the next door shader is
        // appended at index 2.
        assertEquals(Arrays.asList(null, null), renderer.shaders);
        new GhostRenderer(object(5), data(DOOR, 0));
        assertEquals("door", renderer.shaders.get(2).name);
    }

    @Test
    public void eachTransIdPicksItsClassAndOthersFallBackToFade() {
        // The IDs pair up with the names by position; 0 and FADE both give the fade class.
        int[] ids = {1095978829, 1280459603, 1297043290, 1145979202, 808535379, DOOR, 842089811, TURN, 858867027,
            1514621274, 808469843, 925910355, 892355923, 909133139, 825247059, 842024275, 825312595, 875578707,
            858801491, 959464787, FADE, 0};
        List<String> names = Arrays.asList("Mosaic", "Scrolling", "Zoom", "Bands", "Back", "Door", "Cell", "Turn", "Weft",
            "Zigzag", "AdvScrolling", "Stretch", "Open", "Push", "Square", "Turn2", "Zoom2", "Zigzag2", "Line", "Stretch2",
            "Fade", "Fade");
        for (int i = 0; i < ids.length; i++) {
            GhostRenderer ghost = new GhostRenderer(object(i), data(ids[i], 0));
            assertEquals("CTransitionObject" + names.get(i), ghost.transitionLogic.getClass().getSimpleName());
            // Every transition draws with its object cleared (a turn, too: its aspect ratio stays 1).
            frame(ghost, 50);
            // At 50 ms every class reports progress 0.5; for TURN the sixth uniform must be 1.0.
            assertEquals(0.5f, (Float) shader(ghost).values[0], 0.05f);
            if (ids[i] == TURN) assertEquals(1.0f, shader(ghost).values[5]);
        }
    }
}
