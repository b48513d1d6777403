/*
 * Sorting DrawableObject wrappers with DrawableObjectComparator puts sprites and a ghost renderer
 * into one drawing order. The ghost is built on a run header whose image bank holds image 0, with
 * a renderer installed, and takes its layer from its object and its z-order from the constructor's
 * last argument.
 */
package Sprites;

import Application.CRunApp;

import Banks.CImage;

import Objects.CObject;

import OpenGL.GLRenderer;

import RunLoop.CRun;

import Transitions.CTransitionData;
import Transitions.GhostRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Sprites and ghosts are drawn in one order, by layer then z-order; sprite layers are halved. */
@RunWith(RobolectricTestRunner.class)
public class DrawableObjectTest {
    /**
     * Sets only layer and z-order, the two fields the comparator reads; sprite(5, 0) sorts on
     * layer 2, since 5 halves to 2 and 3 and 2 both halve to 1.
     */
    static CSprite sprite(int layer, int zOrder) {
        CSprite sprite = new CSprite();
        sprite.sprLayer = layer;
        sprite.sprZOrder = zOrder;
        return sprite;
    }

    @Test
    public void spritesAndGhostsSortByLayerThenZOrder() {
        GLRenderer.inst = new GLRenderer();
        CRun rh = new CRun();
        rh.rhApp = new CRunApp();
        rh.rhApp.imageBank.images.put((short) 0, new CImage(8, 8, 0, 0));
        CObject object = new CObject();
        object.hoAdRunHeader = rh;
        object.hoLayer = 1;
        CTransitionData data = new CTransitionData();
        data.transDuration = 100;
        GhostRenderer ghost = new GhostRenderer(object, data, false, 5);

        DrawableObject top = new DrawableObject(sprite(5, 0));      // layer 2
        DrawableObject below = new DrawableObject(sprite(3, 9));    // layer 1, after the ghost
        DrawableObject under = new DrawableObject(sprite(2, 1));    // layer 1, before the ghost
        DrawableObject ghostly = new DrawableObject(ghost);         // layer 1, z-order 5
        DrawableObject bottom = new DrawableObject(sprite(1, 7));   // layer 0
        // The input is shuffled so the sort must move every element, and the ghost (z-order 5)
        // sits on layer 1 between sprites of z-order 1 and 9.
        List<DrawableObject> list = new ArrayList<>(Arrays.asList(top, below, ghostly, bottom, under));
        list.sort(new DrawableObject.DrawableObjectComparator());
        assertEquals(Arrays.asList(bottom, under, ghostly, below, top), list);
        // The third wrapper must still carry the same ghost reference it was built with.
        assertEquals(ghost, list.get(2).ghost);
    }
}
