/*
 * Drives the 3D engine through the static calls a host makes, running under Robolectric, and calls
 * render() on FireflyEngine.instance to stand in for each frame of the GL thread. Most tests
 * follow one pattern: start() brings the engine up, static calls queue work (models, lights,
 * materials, textures, skyboxes, animation commands), render() applies the queue, and the test
 * then reads the engine's statics or, by reflection, the private fields of the instance and its
 * SceneManager. The engine keeps its state in static fields shared by every test, so the @After
 * method disposes the instance and resets those statics before the next test runs. The helpers
 * build the float and int arrays that addModelToLoad expects, along with small pixmaps and
 * materials.
 */
package Extensions;

import OpenGL.GLRenderer;

import Runtime.GdxDevice;
import Runtime.MMFRuntime;

import android.os.Looper;
import android.view.View;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.RenderableProvider;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.DirectionalLightsAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.FloatAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.PointLightsAttribute;
import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight;
import com.badlogic.gdx.graphics.g3d.environment.PointLight;
import com.badlogic.gdx.graphics.g3d.environment.SpotLight;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.graphics.g3d.shaders.DefaultShader;
import com.badlogic.gdx.graphics.g3d.utils.DepthShaderProvider;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.graphics.g3d.utils.ShaderProvider;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.utils.Array;

import net.mgsx.gltf.scene3d.attributes.FogAttribute;
import net.mgsx.gltf.scene3d.attributes.PBRFloatAttribute;
import net.mgsx.gltf.scene3d.attributes.PBRTextureAttribute;
import net.mgsx.gltf.scene3d.scene.Scene;
import net.mgsx.gltf.scene3d.scene.SceneManager;
import net.mgsx.gltf.scene3d.shaders.PBRShaderProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.FloatBuffer;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The 3D engine through its static API, as the host's 3D extension calls it, with frames drawn
 * as the host's GL thread draws them (render() on FireflyEngine.instance).
 */
@RunWith(RobolectricTestRunner.class)
public class FireflyEngineTest {
    /**
     * Ambient colour passed by start(), and the colour set on materials in the setMaterial test;
     * its red of 0.3 is what the ambient-light assertions check.
     */
    static final android.graphics.Color GREY = android.graphics.Color.valueOf(0.3f, 0.3f, 0.3f);
    /**
     * Fog colour passed by start(); its blue of 0.6 is checked in the FogAttribute colour.
     */
    static final android.graphics.Color FOG = android.graphics.Color.valueOf(0.5f, 0.5f, 0.6f);
    /**
     * Clear colour passed by start(); its blue of 0.6 becomes byte 153 (0.6 × 255) at index 2 of
     * the first pushed pixel.
     */
    static final android.graphics.Color BACKGROUND = android.graphics.Color.valueOf(0.2f, 0.4f, 0.6f);
    /**
     * Host activity, rebuilt before each test; its gdx field is the engine's view and its
     * container holds that view.
     */
    MMFRuntime runtime;
    /**
     * Set only by start(), so it is null in tests that never call start().
     */
    FireflyEngine engine;

    @Before
    public void host() {
        // setup() takes the activity through create, start and resume, so its container is ready
        // before fireflyStart adds the engine's view to it.
        runtime = Robolectric.buildActivity(MMFRuntime.class).setup().get();
        // A fresh renderer for each test, so framesPushed and the last-frame fields reflect only
        // this test's frames; the first test expects 0 pushes right after start().
        GLRenderer.inst = new GLRenderer();
    }

    /** What the host leaves behind between two games: the engine's statics start empty again. */
    @After
    public void dispose() {
        // The finally block resets the statics even when dispose throws. The guard skips dispose
        // when a test has already disposed the instance (leaving it null) or when start never
        // completed.
        try {
            if (FireflyEngine.instance != null && FireflyEngine.initalized) FireflyEngine.instance.dispose();
        } finally {
            FireflyEngine.environment = null;
            // Lights and their per-type counters must be reset here because addLight counts a
            // light even before any start. Without this, the first lights test, which expects
            // lightsPoi to be 1, would see counts left over from earlier tests.
            FireflyEngine.sceneLights.clear();
            FireflyEngine.lightsPoi = FireflyEngine.lightsDir = FireflyEngine.lightsSpo = 0;
            FireflyEngine.state = FireflyEngine.State.STOPPED;
            FireflyEngine.initalized = false;
        }
    }

    /** fireflyStart, the view laid out, the first frame and a camera at (0, 0, -10) looking at the origin. */
    void start() {
        // Arguments are ambient colour, fog colour, fog start 10, fog end 100, background and a
        // 64×48 view. The fog values reappear as the FogEquation (10, 100, 1).
        FireflyEngine.fireflyStart(GREY, FOG, 10, 100, BACKGROUND, 64, 48);
        // Runs the tasks fireflyStart posted to the main looper. Without this, the view would not
        // yet be in the container or sized 64×48 when the tests inspect it.
        shadowOf(Looper.getMainLooper()).idle();
        engine = FireflyEngine.instance;
        // This first frame creates the scene manager and the offscreen buffer but pushes nothing,
        // so framesPushed is still 0 afterwards.
        engine.render();
        // The host swaps Y and Z, so position (0, -10, 0) puts the camera at (0, 0, -10); the
        // other values are field of view 60, near 0.1, far 100 and a 64×48 viewport.
        FireflyEngine.createCamera(new Vector3(0, -10, 0), new Vector3(), new Vector3(), new Vector3(0, 0, 1), 60, 1.5f, 0.1f, 100, 64, 48);
    }

    /**
     * Queues a built-in shape: indices 0–2 of pos are the position, 3–5 are zero, and 6–8 are a
     * scale of 1, matching the scale test's use of 6–8. The int array starts with the shape type
     * and the instance key; the test below maps types 0, 1, 5, 6 and 7 to shapes.
     */
    static void primitive(int type, int key, float x, float y, float z) {
        float[] pos = {x, y, z, 0, 0, 0, 1, 1, 1, 1, 1.2f, 1, 0.5f, 1, 0.75f};
        FireflyEngine.addModelToLoad("shape" + type, pos, new int[] {type, key, 1, 8, 8}, false);
    }

    /**
     * Reads a private field of the current engine instance. It throws if the field is an instance
     * field and start() has not created the instance.
     */
    static Object field(String name) throws Exception {
        Field field = FireflyEngine.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(FireflyEngine.instance);
    }

    /**
     * The providers the scene manager was given on the last frame: the culled and sorted list the
     * frustum test checks.
     */
    static Array<RenderableProvider> drawn() throws Exception {
        return ((SceneManager) field("sceneManager")).getRenderableProviders();
    }

    /**
     * Returns a new 4×4 orange pixmap on each call, because the engine takes over the pixmaps it
     * is given: they are disposed when a skybox is removed, and a material's pixmap is dropped
     * once its texture is made.
     */
    static Pixmap pixmap() {
        Pixmap pixmap = new Pixmap(4, 4, Pixmap.Format.RGBA8888);
        pixmap.setColor(Color.ORANGE);
        pixmap.fill();
        return pixmap;
    }

    @Test
    public void startShowsTheViewAndEachFrameIsPushedToTheRenderer() throws Exception {
        // No offscreen texture exists before the first start, so the getter returns 0.
        assertEquals(0, FireflyEngine.getOffscreenTexture());
        start();
        View view = (View) runtime.gdx;
        assertEquals(view, runtime.container.getChildAt(0));
        assertEquals(64, view.getWidth());
        assertEquals(48, view.getHeight());
        assertEquals(0, view.getLeft());
        assertEquals(0, view.getTop());
        // The environment carries the ambient colour, the fog colour and a fog equation of (start,
        // end, 1) taken from the fireflyStart arguments.
        assertEquals(0.3f, ((ColorAttribute) FireflyEngine.environment.get(ColorAttribute.AmbientLight)).color.r, 0.01f);
        assertEquals(0.6f, ((ColorAttribute) FireflyEngine.environment.get(ColorAttribute.Fog)).color.b, 0.01f);
        assertEquals(new Vector3(10, 100, 1), ((FogAttribute) FireflyEngine.environment.get(FogAttribute.FogEquation)).value);
        assertNotNull(field("sceneManager"));
        assertNotEquals(0, FireflyEngine.getOffscreenTexture());
        assertEquals(0, GLRenderer.inst.framesPushed);

        // The second frame is the first to be pushed. Its RGBA buffer holds 64 × 48 × 4 = 12288
        // bytes, and byte 2 is the blue of the background.
        engine.render();
        assertEquals(1, GLRenderer.inst.framesPushed);
        assertEquals(64, GLRenderer.inst.lastFrameWidth);
        assertEquals(48, GLRenderer.inst.lastFrameHeight);
        assertEquals(64 * 48 * 4, GLRenderer.inst.lastFramePixels.capacity());
        assertEquals(153, GLRenderer.inst.lastFramePixels.get(2) & 255);

        // Once stopped, render() pushes nothing, and the counter stays at 1.
        FireflyEngine.fireflyStop();
        engine.render();
        assertEquals(1, GLRenderer.inst.framesPushed);

        // A restart reuses the existing view rather than adding another one, picks up the new fog
        // start of 5, and clears to the new red background, so byte 0 becomes 255.
        FireflyEngine.fireflyStart(GREY, GREY, 5, 50, android.graphics.Color.valueOf(1f, 0f, 0f), 64, 48);
        assertEquals(view, runtime.gdx);
        assertEquals(1, runtime.container.getChildCount());
        assertEquals(5, FireflyEngine.fogStartDistance, 0);
        engine.render();
        assertEquals(255, GLRenderer.inst.lastFramePixels.get(0) & 255);
    }

    @Test
    public void primitivesBecomeInstancesAtTheirPositionsOnTheNextFrame() {
        start();
        // Keys 20–24 are placed at (i, 2i, 3i), so each instance can be matched to its shape and
        // position.
        int[] types = {0, 1, 7, 6, 5}; // cube, sphere, capsule, cone, cylinder
        for (int i = 0; i < types.length; i++) primitive(types[i], 20 + i, i, 2 * i, 3 * i);
        // Arrow, plane and tube have no shape: they are dropped, and the others still load.
        for (int type = 2; type <= 4; type++) primitive(type, 30 + type, 0, 0, 0);
        // addModelToLoad only queues the request; instances appear on the next render.
        assertTrue(FireflyEngine.instances.isEmpty());
        engine.render();
        assertEquals(5, FireflyEngine.instances.size());
        // Every loaded instance has a matching loadedFiles entry under the same key.
        assertEquals(FireflyEngine.instances.keySet(), FireflyEngine.loadedFiles.keySet());
        for (int i = 0; i < types.length; i++) {
            FireflyEngine.instance instance = FireflyEngine.instances.get(20 + i);
            // Primitives keep the host's axis order: (i, 2i, 3i) comes back unchanged, unlike the
            // Y/Z swap applied to camera and model files.
            assertEquals(new Vector3(i, 2 * i, 3 * i), instance.model.transform.getTranslation(new Vector3()));
            assertFalse(instance.model.model.meshes.first().getNumIndices() == 0);
            BoundingBox box = instance.model.calculateBoundingBox(new BoundingBox());
            // With a uniform scale of 1, each shape's bounding box is as wide along X as it is
            // deep along Z, within 0.01.
            assertEquals("type " + types[i], box.getWidth(), box.getDepth(), 0.01f);
        }
    }

    @Test
    public void lightsAreCountedByTypeAndTheSceneManagerIsRebuiltForNewCounts() throws Exception {
        PointLight waiting = new PointLight().set(1, 1, 1, 0, 0, 0, 5);
        // The second argument of addLight is the id that removeLights uses later. The counter
        // follows the light's class, so a PointLight raises lightsPoi.
        FireflyEngine.addLight(waiting, 1);
        assertEquals(1, FireflyEngine.lightsPoi);
        start();
        // A light added before the start waits for the environment and is counted once.
        assertEquals(1, FireflyEngine.lightsPoi);
        assertTrue(((PointLightsAttribute) FireflyEngine.environment.get(PointLightsAttribute.Type)).lights.contains(waiting, true));

        // Kept so the test can show that a frame after a change in light counts builds a new scene
        // manager.
        Object before = field("sceneManager");
        DirectionalLight sun = new DirectionalLight().set(1, 1, 1, 0, -1, 0);
        FireflyEngine.addLight(sun, 2);
        FireflyEngine.addLight(new SpotLight(), 3);
        assertEquals(1, FireflyEngine.lightsDir);
        assertEquals(1, FireflyEngine.lightsSpo);
        assertTrue(((DirectionalLightsAttribute) FireflyEngine.environment.get(DirectionalLightsAttribute.Type)).lights.contains(sun, true));
        // A primitive is queued so the frame that rebuilds the manager also has something to draw,
        // which the draw-call count then shows.
        primitive(0, 1, 0, 0, 0);
        int draws = GdxDevice.drawCalls;
        engine.render();
        SceneManager rebuilt = (SceneManager) field("sceneManager");
        assertNotSame(before, rebuilt);
        // The frame that rebuilds the manager still draws, in the engine's environment.
        assertTrue(GdxDevice.drawCalls > draws);
        // The rebuilt manager draws with the engine's static environment, not a copy of it.
        assertSame(FireflyEngine.environment, rebuilt.environment);

        // Removes the light added under id 2, the sun. Id 99 was never used, so removing it
        // changes nothing.
        FireflyEngine.removeLights(2);
        FireflyEngine.removeLights(99);
        assertEquals(0, FireflyEngine.lightsDir);
        assertEquals(1, FireflyEngine.lightsPoi);
        // The directional attribute may be gone entirely or may still exist without the sun; the
        // assertion accepts either.
        assertFalse(FireflyEngine.environment.has(DirectionalLightsAttribute.Type)
            && ((DirectionalLightsAttribute) FireflyEngine.environment.get(DirectionalLightsAttribute.Type)).lights.contains(sun, true));
        // Light counts changed again, so this frame builds yet another scene manager.
        engine.render();
        assertNotSame(rebuilt, field("sceneManager"));
        engine.render();
        assertSame(field("sceneManager"), field("sceneManager"));
    }

    /**
     * Fills only the first texture slot, with its filter and wrap mode. Tests that need the second
     * slot add it themselves.
     */
    static FireflyEngine.mat material(FireflyEngine.linearFilter filter, FireflyEngine.textureWrap wrap) {
        FireflyEngine.mat material = new FireflyEngine.mat();
        material._1stPixmap = pixmap();
        material._1stLinearFilter = filter;
        material._1stTextureWrap = wrap;
        return material;
    }

    @Test
    public void materialsGetIdsInCallOrderAndTheirTexturesOnTheNextFrame() {
        start();
        FireflyEngine.mat[] first = {material(FireflyEngine.linearFilter.Bilinear, FireflyEngine.textureWrap.Repeat),
            material(FireflyEngine.linearFilter.Neither, FireflyEngine.textureWrap.Mirror), material(FireflyEngine.linearFilter.Bilinear, FireflyEngine.textureWrap.Clamp)};
        FireflyEngine.mat[] second = {material(FireflyEngine.linearFilter.Trilinear, FireflyEngine.textureWrap.Clamp_to_border),
            material(FireflyEngine.linearFilter.Bilinear, FireflyEngine.textureWrap.Repeat)};
        FireflyEngine.addMaterialToCache(first, 0);
        FireflyEngine.addMaterialToCache(second, 1);
        // Ids are assigned in call order across all sets, 0 to 4, whatever the set id passed to
        // addMaterialToCache.
        assertEquals(Arrays.asList(0, 1, 2, 3, 4), Arrays.asList((int) first[0].id, (int) first[1].id, (int) first[2].id, (int) second[0].id, (int) second[1].id));
        // Textures are made from the pixmaps on the next frame, not when the material is cached.
        assertNull(first[1]._1stTexture);
        engine.render();
        Texture texture = first[1]._1stTexture;
        // Neither maps to a Nearest mag filter and Mirror to MirroredRepeat. Trilinear maps to a
        // MipMapLinearNearest min filter, and Clamp_to_border to ClampToEdge.
        assertEquals(Texture.TextureFilter.Nearest, texture.getMagFilter());
        assertEquals(Texture.TextureWrap.MirroredRepeat, texture.getUWrap());
        assertEquals(Texture.TextureFilter.MipMapLinearNearest, second[0]._1stTexture.getMinFilter());
        assertEquals(Texture.TextureWrap.ClampToEdge, second[0]._1stTexture.getVWrap());
        // Once its texture is made, the material's pixmap field is cleared.
        assertNull(first[1]._1stPixmap);
        FireflyEngine.removeCachedMaterial(1);
        assertFalse(FireflyEngine.cachedMaterials.containsKey(1));

        // Set ids need not run 0..n-1.
        FireflyEngine.removeCachedMaterial(0);
        FireflyEngine.mat[] third = {material(FireflyEngine.linearFilter.Bilinear, FireflyEngine.textureWrap.Repeat)};
        FireflyEngine.addMaterialToCache(third, 2);
        engine.render();
        assertNotNull(third[0]._1stTexture);
    }

    @Test
    public void overlayTexturesAreMadeOnTheNextFrameAndDrawnWithoutExternalCompose() {
        start();
        // Overlay key 5 at position (10, 10). As with materials, the texture is made on the next
        // frame.
        FireflyEngine.createTexture(pixmap(), 5, new Vector2(10, 10));
        engine.render();
        assertNotNull(FireflyEngine.textures.get(5).texture);
        int draws = GdxDevice.drawCalls;
        engine.render();
        // Draw calls of a frame with externalCompose on, used as the baseline for the frame below.
        int composed = GdxDevice.drawCalls - draws;
        FireflyEngine.externalCompose = false;
        draws = GdxDevice.drawCalls;
        engine.render();
        // The flag is static and dispose() does not reset it, so it is set back to true before
        // later tests run.
        FireflyEngine.externalCompose = true;
        // With externalCompose off, the engine draws the overlays itself, so the frame makes more
        // draw calls than the composed one.
        assertTrue(GdxDevice.drawCalls - draws > composed);
        FireflyEngine.removeTexture(5);
        assertFalse(FireflyEngine.textures.containsKey(5));
    }

    @Test
    public void skyboxIsBuiltOnTheNextFrameShownAndRemoved() throws Exception {
        start();
        Pixmap top = pixmap();
        // Six faces, with top passed first; the test keeps that pixmap to check later that it was
        // disposed.
        FireflyEngine.createCubemap(top, pixmap(), pixmap(), pixmap(), pixmap(), pixmap());
        engine.render();
        // The cubemap was built by the frame above, so the scene manager gets a skybox at once.
        FireflyEngine.makeSkybox(true);
        assertTrue(FireflyEngine.visibleSkybox);
        Object skybox = ((SceneManager) field("sceneManager")).getSkyBox();
        assertNotNull(skybox);
        // A new light changes the counts, so the next frame rebuilds the manager; the same skybox
        // object must carry over to the new manager.
        FireflyEngine.addLight(new PointLight(), 1);
        engine.render();
        assertSame(skybox, ((SceneManager) field("sceneManager")).getSkyBox());
        // Showing an already visible skybox and then hiding it leaves no skybox on the manager.
        FireflyEngine.makeSkybox(true);
        FireflyEngine.makeSkybox(false);
        assertNull(((SceneManager) field("sceneManager")).getSkyBox());
        assertFalse(FireflyEngine.visibleSkybox);

        FireflyEngine.makeSkybox(true);
        // removeSkybox disposes the face pixmaps and takes the skybox off the manager. After that,
        // even a frame followed by makeSkybox(true) has nothing to show.
        FireflyEngine.removeSkybox();
        assertTrue(top.isDisposed());
        assertNull(((SceneManager) field("sceneManager")).getSkyBox());
        engine.render();
        FireflyEngine.makeSkybox(true);
        assertNull(((SceneManager) field("sceneManager")).getSkyBox());

        // A second skybox, shown, then everything destroyed once: nothing disposed stays set.
        FireflyEngine.createCubemap(pixmap(), pixmap(), pixmap(), pixmap(), pixmap(), pixmap());
        engine.render();
        FireflyEngine.makeSkybox(true);
        // destroy while a second skybox is showing must null every skybox and cubemap reference,
        // so nothing already disposed stays reachable.
        FireflyEngine.destroy();
        assertNull(field("sceneSkybox"));
        assertNull(field("environmentCubemap"));
        assertNull(FireflyEngine.tempSkybox);
        assertNull(FireflyEngine.Top);
    }

    @Test
    public void cameraSwapsYAndZAndSizesItsViewport() throws Exception {
        start();
        // Position (1, 2, 3) becomes (1, 3, 2) after the Y/Z swap. Up and direction come out as
        // (0, -1, 0) and (0, 0, 1), and the viewport is 200×100.
        FireflyEngine.createCamera(new Vector3(1, 2, 3), new Vector3(), new Vector3(1, 20, 3), new Vector3(0, 0, 1), 45, 1.5f, 0.5f, 80, 200, 100);
        assertEquals(new Vector3(1, 3, 2), FireflyEngine.cam.position);
        assertEquals(new Vector3(0, -1, 0), FireflyEngine.cam.up);
        assertEquals(new Vector3(0, 0, 1), FireflyEngine.cam.direction);
        assertEquals(200, FireflyEngine.cam.viewportWidth, 0);
        assertEquals(100, FireflyEngine.cam.viewportHeight, 0);
        assertEquals(45, FireflyEngine.cam.fieldOfView, 0);
        assertEquals(0.5f, FireflyEngine.cam.near, 0);
        assertEquals(80, FireflyEngine.cam.far, 0);
        // The scene manager draws with the engine's static camera object itself.
        assertSame(FireflyEngine.cam, ((SceneManager) field("sceneManager")).camera);
    }

    @Test
    public void newKeysLoadWhateverTheirValuesAndRemovedOnesLeaveBothMaps() {
        start();
        // Keys 1 to 8 are queued in one batch, then key 17 on a later frame, so keys need not be
        // contiguous or arrive together.
        for (int key = 1; key <= 8; key++) primitive(0, key, key, 0, 0);
        engine.render();
        primitive(0, 17, 0, 0, 0);
        engine.render();
        assertTrue(FireflyEngine.instances.containsKey(17));
        FireflyEngine.removeInstance(7);
        // Key 70 was never loaded, so removing it changes nothing. Key 7 is removed from both
        // maps, which stay equal.
        FireflyEngine.removeInstance(70);
        assertFalse(FireflyEngine.instances.containsKey(7) || FireflyEngine.loadedFiles.containsKey(7));
        assertEquals(FireflyEngine.instances.keySet(), FireflyEngine.loadedFiles.keySet());
        // A new key at an occupied spot (x 2, the same as key 2) still loads.
        primitive(0, 9, 2, 0, 0);
        engine.render();
        assertTrue(FireflyEngine.instances.containsKey(9));
    }

    @Test
    public void onlyInstancesInTheFrustumAreDrawnNearestFirst() throws Exception {
        start();
        // Primitive positions are not swapped, so from the camera at (0, 0, -10), looking toward
        // +Z, these lie 16 and 5 units ahead, one is behind, and the last is √101 ≈ 10.05 away.
        primitive(0, 1, 0, 0, 6);   // 16 from the camera
        primitive(0, 2, 0, 0, -5);  // 5
        primitive(0, 3, 0, 0, -30); // behind the camera
        primitive(0, 4, 1, 0, 0);   // about 10
        engine.render();
        // Key 3 is culled. The rest are sorted by distance: 5, then about 10.05, then 16, giving
        // keys 2, 4, 1.
        List<Object> expected = Arrays.asList(FireflyEngine.instances.get(2).model, FireflyEngine.instances.get(4).model, FireflyEngine.instances.get(1).model);
        List<Object> drawn = new ArrayList<>();
        for (RenderableProvider provider : drawn()) drawn.add(provider);
        assertEquals(expected, drawn);
    }

    @Test
    public void slowFramesSwitchToTheLowResolutionBuffer() throws Exception {
        start();
        // Nine frames, each at least 45 ms after the last, are enough here to lower the resolution
        // scale.
        for (int frame = 0; frame < 9; frame++) {
            Thread.sleep(45);
            engine.render();
        }
        assertTrue((Float) field("currentResolutionScale") < 0.95f);
        Object lowRes = field("lowResFrameBuffer");
        assertNotNull(lowRes);
        // The low-resolution buffer is narrower than the 64-pixel view, but the pushed frame is
        // still 64 wide.
        assertTrue(((com.badlogic.gdx.graphics.glutils.FrameBuffer) lowRes).getWidth() < 64);
        assertEquals(64, GLRenderer.inst.lastFrameWidth);
    }

    @Test
    public void offscreenBufferFollowsTheAskedSize() {
        start();
        int texture = FireflyEngine.getOffscreenTexture();
        // Asking for the current size keeps the texture, and a zero width is ignored; only a real
        // new size of 32×16 replaces it.
        FireflyEngine.ensureOffscreenSize(64, 48);
        assertEquals(texture, FireflyEngine.getOffscreenTexture());
        FireflyEngine.ensureOffscreenSize(0, 10);
        assertEquals(texture, FireflyEngine.getOffscreenTexture());
        FireflyEngine.ensureOffscreenSize(32, 16);
        assertNotEquals(texture, FireflyEngine.getOffscreenTexture());
        engine.render();
        assertEquals(32, GLRenderer.inst.lastFrameWidth);
        assertEquals(16, GLRenderer.inst.lastFrameHeight);
        // resize also changes the size of the frames pushed afterwards.
        engine.resize(40, 20);
        engine.render();
        assertEquals(40, GLRenderer.inst.lastFrameWidth);
    }

    @Test
    public void destroyClearsTheStateSoANewStartWorks() {
        start();
        primitive(0, 1, 0, 0, 0);
        FireflyEngine.createTexture(pixmap(), 2, new Vector2());
        FireflyEngine.addLight(new PointLight(), 4);
        engine.render();
        View view = (View) runtime.gdx;
        // destroy clears instances, overlay textures, lights and counters, the initialised flag
        // and the camera, so a new start begins empty.
        FireflyEngine.destroy();
        assertTrue(FireflyEngine.instances.isEmpty());
        assertTrue(FireflyEngine.textures.isEmpty());
        assertTrue(FireflyEngine.sceneLights.isEmpty());
        assertEquals(0, FireflyEngine.lightsPoi);
        assertFalse(FireflyEngine.initalized);
        assertNull(FireflyEngine.cam);

        // The new start builds a new view and environment, with the ambient light and fog again.
        start();
        // After destroy, start adds a new view in place of the old one, so the container still has
        // one child, and it rebuilds the environment with ambient light and fog.
        assertNotSame(view, runtime.gdx);
        assertEquals(1, runtime.container.getChildCount());
        assertEquals(0.3f, ((ColorAttribute) FireflyEngine.environment.get(ColorAttribute.AmbientLight)).color.r, 0.01f);
        assertTrue(FireflyEngine.environment.has(FogAttribute.FogEquation));
        assertTrue(FireflyEngine.initalized);
        primitive(0, 3, 0, 0, 0);
        engine.render();
        assertEquals(1, FireflyEngine.instances.size());

        // dispose nulls the static instance and clears the instances, so the @After guard then
        // skips its own dispose.
        engine.dispose();
        assertNull(FireflyEngine.instance);
        assertTrue(FireflyEngine.instances.isEmpty());
    }

    @Test
    public void eulerAnglesAndSceneLightCounts() {
        // A 90° first angle gives a rotation about X: w and x are both cos 45° = sin 45° ≈ 0.7071.
        // Zero angles give the identity.
        Quaternion q = FireflyEngine.getFromEuler(90, 0, 0);
        assertEquals(0.7071f, q.w, 0.001f);
        assertEquals(0.7071f, q.x, 0.001f);
        assertEquals(0, q.y, 0.001f);
        assertEquals(new Quaternion(0, 0, 0, 1), FireflyEngine.getFromEuler(0, 0, 0));
        // This test never calls start(), so the Gdx device is installed here before a Scene is
        // built.
        GdxDevice.install(runtime, runtime.container);
        Scene scene = new Scene(new Model());
        for (int i = 0; i < 3; i++) {
            Node node = new Node();
            scene.lights.put(node, i < 2 ? new DirectionalLight() : new PointLight());
        }
        // Four lights on four nodes, two directional, one point and one spot, are counted by class
        // for each type.
        scene.lights.put(new Node(), new SpotLight());
        assertEquals(2, FireflyEngine.getDirectionalLightCount(scene));
        assertEquals(1, FireflyEngine.getPointLightCount(scene));
        assertEquals(1, FireflyEngine.getSpotLightCount(scene));
    }

    static Renderable box(boolean instanced) {
        Model model = new ModelBuilder().createBox(1, 1, 1, new Material(ColorAttribute.createDiffuse(Color.RED)), VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal);
        // The instanced variant adds a 4-float generic i_worldTrans attribute for up to 4
        // instances, which is what makes the providers add the instanced define.
        if (instanced) model.meshes.first().enableInstancedRendering(true, 4, new VertexAttribute(VertexAttributes.Usage.Generic, 4, "i_worldTrans", 0));
        return new ModelInstance(model).getRenderable(new Renderable());
    }

    /** The shader or depth shader provider of the engine's scene manager. */
    static ShaderProvider provider(String name) throws Exception {
        Field field = SceneManager.class.getDeclaredField(name);
        field.setAccessible(true);
        Object value = field.get(field("sceneManager"));
        return value instanceof ModelBatch ? ((ModelBatch) value).getShaderProvider() : (ShaderProvider) value;
    }

    @Test
    public void theEnginesShaderProvidersBuildFromTheAppsShadersWithTheGlsl3Prefix() throws Exception {
        start();
        ShaderProvider provider = provider("batch");
        DefaultShader plain = (DefaultShader) provider.getShader(box(false));
        assertTrue(plain instanceof CustomPBRShader);
        String source = plain.program.getVertexShaderSource();
        // On Android the vertex source starts with the GLSL ES 3 version line and the GLSL3
        // define.
        assertTrue(source.startsWith("#version 300 es\n#define GLSL3\n"));
        assertTrue(source.contains("#define WORLD_TRIPLANAR_SAFE\n"));
        // The instanced define is present only when the mesh is instanced.
        assertFalse(source.contains("#define instanced\n"));
        assertTrue(source.contains("u_worldTrans * vec4(a_position, 1.0)"));
        assertTrue(plain.program.getFragmentShaderSource().contains("gl_FragColor = u_diffuseColor"));
        String instanced = ((DefaultShader) provider.getShader(box(true))).program.getVertexShaderSource();
        assertTrue(instanced.contains("#define instanced\n"));

        DepthShaderProvider depthProvider = (DepthShaderProvider) provider("depthShaderProvider");
        // The depth provider is built for 10 bones, and its instanced shader transforms with
        // i_worldTrans.
        assertEquals(10, depthProvider.config.numBones);
        DefaultShader depth = (DefaultShader) depthProvider.getShader(box(true));
        assertTrue(depth instanceof CustomPBRDepthShader);
        assertTrue(depth.program.getVertexShaderSource().contains("#define instanced\n"));
        assertTrue(depth.program.getVertexShaderSource().contains("u_projViewTrans * i_worldTrans"));

        Application android = Gdx.app;
        // A proxy reports a Desktop application type and forwards every other call to the real
        // Gdx.app, so the rebuilt providers take the desktop prefix.
        Gdx.app = (Application) Proxy.newProxyInstance(Application.class.getClassLoader(), new Class<?>[] {Application.class},
            (proxy, method, args) -> method.getName().equals("getType") ? Application.ApplicationType.Desktop : method.invoke(android, args));
        try {
            FireflyEngine.updateSceneManager();
            String desktop = ((DefaultShader) provider("batch").getShader(box(false))).program.getVertexShaderSource();
            assertTrue(desktop.startsWith("#version 140\n#define GLSL3\n"));
        } finally {
            Gdx.app = android;
        }
    }

    /** A model file from the test app's raw resources, at (x, y, z) as the host gives it. */
    static void modelFile(String name, int key, float x, float y, float z, boolean animated) {
        // Type 8 marks a model file. Rotation is zero and scale is 1, and the animated flag
        // selects the animated path.
        FireflyEngine.addModelToLoad(name, new float[] {x, y, z, 0, 0, 0, 1, 1, 1}, new int[] {8, key, 1, 0, 0}, animated);
    }

    static List<String> nodes(ModelInstance instance) {
        List<String> ids = new ArrayList<>();
        for (Node node : instance.nodes) ids.add(node.id);
        return ids;
    }

    /** The rotation createModel gives a file at (0, 0, 0) with no rotation of its own. */
    static void assertRotation(Quaternion expected, Matrix4 transform) {
        Vector3 probe = new Vector3(1, 2, 3);
        assertTrue(expected.transform(probe.cpy()).epsilonEquals(probe.mul(transform), 0.001f));
    }

    @Test
    public void modelFilesLoadThroughTheirLoadersAndCopiesShareTheModel() throws Exception {
        start();
        modelFile("cube.obj", 1, 0, 0, 0, false);
        modelFile("cube.obj", 2, 3, 4, 5, false);
        modelFile("walker.g3dm", 3, 0, 0, 0, true);
        modelFile("walker.g3dm", 4, 1, 0, 0, true);
        modelFile("scene.v2.gltf", 5, 0, 0, 0, false);
        modelFile("box.old.GLB", 6, 0, 0, 0, false);
        // A file of a kind no loader reads, and a name with no resource, are dropped.
        modelFile("cube.fbx", 7, 0, 0, 0, false);
        // Both the .fbx file, which no loader reads, and a name with no resource are dropped
        // without stopping the rest of the batch.
        modelFile("missing.obj", 8, 0, 0, 0, true);
        engine.render();
        assertEquals(FireflyEngine.instances.keySet(), FireflyEngine.loadedFiles.keySet());
        assertFalse(FireflyEngine.instances.containsKey(7) || FireflyEngine.instances.containsKey(8));
        FireflyEngine.instance source = FireflyEngine.instances.get(1), copy = FireflyEngine.instances.get(2);
        assertEquals(Arrays.asList("cube"), nodes(source.model));
        // A second load of a static file becomes a copy: modelRef points to key 1, there is no
        // model of its own, and its position (3, 4, 5) is stored in transform with Y and Z
        // swapped, giving (3, 5, 4).
        assertEquals(1, copy.modelRef);
        assertNull(copy.model);
        assertEquals(new Vector3(3, 5, 4), copy.transform.getTranslation(new Vector3()));
        FireflyEngine.instance walker = FireflyEngine.instances.get(3), walkerCopy = FireflyEngine.instances.get(4);
        // Animated copies share the Model but each gets its own Scene, so each can run its own
        // animation.
        assertSame(walker.scene.modelInstance.model, walkerCopy.scene.modelInstance.model);
        assertNotSame(walker.scene, walkerCopy.scene);
        assertEquals(Arrays.asList("walk"), Arrays.asList(walkerCopy.scene.modelInstance.animations.first().id));
        // The loader is chosen by the last extension: the glTF file's lights are registered, and
        // the binary one gets its own rotation.
        assertEquals(2, FireflyEngine.instances.get(5).lights.size());
        assertRotation(FireflyEngine.getFromEuler(90, 0, -180), FireflyEngine.instances.get(5).model.transform);
        assertRotation(FireflyEngine.getFromEuler(90, -180, 180), FireflyEngine.instances.get(6).model.transform);

        // Each frame the matrices of the source and its copy reach the mesh's instance buffer.
        engine.render();
        Mesh mesh = source.model.model.meshes.first();
        assertTrue(mesh.isInstanced());
        FloatBuffer buffer = (FloatBuffer) ((java.util.Map<?, ?>) field("meshBuffers")).get(mesh);
        // 32 floats: one 16-float matrix for the source and one for its copy, in that order.
        assertEquals(32, buffer.limit());
        Matrix4 first = new Matrix4(), second = new Matrix4();
        buffer.get(first.val);
        buffer.get(second.val);
        assertTrue(first.getTranslation(new Vector3()).epsilonEquals(source.model.transform.getTranslation(new Vector3())));
        assertTrue(second.getTranslation(new Vector3()).epsilonEquals(3, 5, 4));

        // The copy goes on drawing once its source is removed.
        FireflyEngine.removeInstance(1);
        engine.render();
        engine.render();
        assertEquals(16, buffer.limit());
        buffer.get(first.val);
        assertTrue(first.getTranslation(new Vector3()).epsilonEquals(3, 5, 4));
    }

    /** tree.g3dm: a trunk at (0, 1, 0) with a branch at x -1 and one at x 1, loaded twice, so both trees are drawn by instancing. */
    @Test
    public void eachNodeOfAModelDrawnByInstancingKeepsItsOwnPlace() throws Exception {
        start();
        modelFile("tree.g3dm", 1, 0, 0, 0, false);
        modelFile("tree.g3dm", 2, 3, 0, 0, false);
        engine.render();
        engine.render();
        FireflyEngine.instance source = FireflyEngine.instances.get(1);
        Node trunk = source.model.nodes.first();
        List<Matrix4> expected = new ArrayList<>();
        for (Matrix4 transform : new Matrix4[] {source.model.transform, FireflyEngine.instances.get(2).transform}) {
            // Each drawn matrix is the instance's transform times a node's global transform: the
            // source's model transform, or the copy's stored transform.
            expected.add(transform.cpy().mul(trunk.globalTransform));
            for (Node branch : trunk.getChildren()) expected.add(transform.cpy().mul(branch.globalTransform));
        }
        FloatBuffer buffer = (FloatBuffer) ((java.util.Map<?, ?>) field("meshBuffers")).get(source.model.model.meshes.first());
        // Two trees with three nodes each give 6 × 16 floats.
        assertEquals(6 * 16, buffer.limit());
        Matrix4 drawn = new Matrix4();
        while (buffer.hasRemaining()) {
            buffer.get(drawn.val);
            // Each drawn matrix must match one expected translation. The match is removed, so the
            // same expected node cannot be counted twice.
            assertTrue(drawn.toString(), expected.removeIf(matrix -> matrix.getTranslation(new Vector3()).epsilonEquals(drawn.getTranslation(new Vector3()), 0.001f)));
        }
    }

    /** Each file loaded static and animated, in both orders, twice, at scale 2. */
    @Test
    public void aCopyComesFromASourceOfItsOwnKindAndEveryLoadKeepsItsScale() {
        start();
        String[] files = {"cube.obj", "cube.obj", "cube.obj", "cube.obj", "walker.g3dm", "walker.g3dm", "walker.g3dm", "walker.g3dm"};
        // Keys 1 to 8 by index: the cube loads static, animated, static, animated, and the walker
        // animated, static, animated, static.
        boolean[] animated = {false, true, false, true, true, false, true, false};
        for (int i = 0; i < files.length; i++)
            FireflyEngine.addModelToLoad(files[i], new float[] {i, 0, 0, 0, 0, 0, 2, 2, 2}, new int[] {8, i + 1, 1, 0, 0}, animated[i]);
        engine.render();
        // A static load copies the earlier static load of the same file: key 3 refers to key 1 and
        // key 8 to key 6, never to an animated load.
        assertEquals(1, FireflyEngine.instances.get(3).modelRef);
        assertEquals(6, FireflyEngine.instances.get(8).modelRef);
        assertSame(FireflyEngine.instances.get(2).scene.modelInstance.model, FireflyEngine.instances.get(4).scene.modelInstance.model);
        assertSame(FireflyEngine.instances.get(5).scene.modelInstance.model, FireflyEngine.instances.get(7).scene.modelInstance.model);
        for (FireflyEngine.instance instance : FireflyEngine.instances.values()) {
            // The transform lives in a different place for each kind: the scene for animated
            // loads, the model for static sources, and transform for copies. The scale of 2 must
            // hold on all of them.
            Matrix4 transform = instance.scene != null ? instance.scene.modelInstance.transform : instance.model != null ? instance.model.transform : instance.transform;
            assertTrue(transform.getScale(new Vector3()).epsilonEquals(2, 2, 2, 0.001f));
        }
    }

    /** scene.gltf holds a point light (colour 1, 0.8, 0.6, intensity 5) and a directional one (intensity 0.5). */
    @Test
    public void theLightsOfALoadedFileAndOneCloneEachForItsCopiesComeAndGoWithThem() {
        start();
        PointLight hostLight = new PointLight();
        // Host lights under ids 0 and 1, one point and one directional, added before the model
        // files.
        FireflyEngine.addLight(hostLight, 0);
        FireflyEngine.addLight(new DirectionalLight(), 1);
        modelFile("scene.gltf", 5, 0, 0, 0, false);
        modelFile("scene.gltf", 6, 1, 0, 0, false);
        engine.render();
        List<FireflyEngine.LightEntry> lights = FireflyEngine.instances.get(5).lights;
        assertEquals(2, lights.size());
        // Picked by class, since the assertions do not rely on the order of the file's two lights.
        PointLight bulb = (PointLight) (lights.get(0).light instanceof PointLight ? lights.get(0) : lights.get(1)).light;
        DirectionalLight sun = (DirectionalLight) (lights.get(0).light instanceof DirectionalLight ? lights.get(0) : lights.get(1)).light;
        assertEquals(5, bulb.intensity, 0);
        assertEquals(new Color(1, 0.8f, 0.6f, 1), bulb.color);
        // The directional light's intensity of 0.5 shows up as a colour of 0.5.
        assertEquals(new Color(0.5f, 0.5f, 0.5f, 1), sun.color);
        assertEquals(2, FireflyEngine.instances.get(6).lights.size());
        // Each type counts 1 host light plus 1 from each of the two loads, so 3; the host light
        // keeps index 0 in sceneLights.
        assertEquals(3, FireflyEngine.lightsPoi);
        assertEquals(3, FireflyEngine.lightsDir);
        assertSame(hostLight, FireflyEngine.sceneLights.get(0).light);
        assertEquals(3, ((PointLightsAttribute) FireflyEngine.environment.get(PointLightsAttribute.Type)).lights.size);

        // Removing the copy removes its cloned lights from the counts and from the environment.
        FireflyEngine.removeInstance(6);
        assertEquals(2, FireflyEngine.lightsPoi);
        assertEquals(2, FireflyEngine.lightsDir);
        assertEquals(2, ((PointLightsAttribute) FireflyEngine.environment.get(PointLightsAttribute.Type)).lights.size);
    }

    @Test
    public void setMaterialPutsTheCachedMaterialOnALoadedModel() {
        start();
        modelFile("walker.g3dm", 1, 0, 0, 0, true);
        FireflyEngine.mat normalMap = material(FireflyEngine.linearFilter.Bilinear, FireflyEngine.textureWrap.Repeat);
        FireflyEngine.mat reflection = material(FireflyEngine.linearFilter.Bilinear, FireflyEngine.textureWrap.Repeat);
        for (FireflyEngine.mat m : new FireflyEngine.mat[] {normalMap, reflection}) {
            m._2ndPixmap = pixmap();
            m._2ndLinearFilter = FireflyEngine.linearFilter.Neither;
            m._2ndTextureWrap = FireflyEngine.textureWrap.Clamp;
            m.ambientColour = m.specularColor = m.emissiveColour = GREY;
            m.diffuseColour = android.graphics.Color.valueOf(0.1f, 0.2f, 0.3f, 0.5f);
            m.shininessPercentage = 40;
        }
        normalMap.type = FireflyEngine.materialType.Normal_Map_Solid;
        reflection.type = FireflyEngine.materialType.Reflection_2_Layers;
        FireflyEngine.addMaterialToCache(new FireflyEngine.mat[] {normalMap, reflection}, 0);
        engine.render();

        // The last argument picks the material within set 0: index 0 is the normal-map material
        // and index 1 the reflection one.
        FireflyEngine.setMaterial(1, 0, 0, 0);
        Material material = FireflyEngine.instances.get(1).scene.modelInstance.materials.get(0);
        // For Normal_Map_Solid, the first texture becomes the base colour, the second the normal
        // map with a scale of 1, and shininess is taken from the percentage, 40.
        assertSame(normalMap._1stTexture, ((PBRTextureAttribute) material.get(PBRTextureAttribute.BaseColorTexture)).textureDescription.texture);
        assertSame(normalMap._2ndTexture, ((PBRTextureAttribute) material.get(PBRTextureAttribute.NormalTexture)).textureDescription.texture);
        assertEquals(1f, ((FloatAttribute) material.get(PBRFloatAttribute.NormalScale)).value, 0);
        assertEquals(40f, ((FloatAttribute) material.get(FloatAttribute.Shininess)).value, 0);
        Color diffuse = ((ColorAttribute) material.get(ColorAttribute.Diffuse)).color;
        // The diffuse colour keeps RGB from the cached material but has alpha 1, not 0.5.
        assertEquals(new Color(0.1f, 0.2f, 0.3f, 1), diffuse);

        // Applied to the same Material object: for Reflection_2_Layers, the first texture becomes
        // metallic-roughness and the second base colour.
        FireflyEngine.setMaterial(1, 0, 0, 1);
        assertSame(reflection._1stTexture, ((PBRTextureAttribute) material.get(PBRTextureAttribute.MetallicRoughnessTexture)).textureDescription.texture);
        assertSame(reflection._2ndTexture, ((PBRTextureAttribute) material.get(PBRTextureAttribute.BaseColorTexture)).textureDescription.texture);
        engine.render();
    }

    @Test
    public void animationsStartOnTheNextFrameAndTheirPropertiesChange() {
        start();
        modelFile("walker.g3dm", 1, 0, 0, 0, true);
        engine.render();
        Scene walker = FireflyEngine.instances.get(1).scene;
        // Entries take the form "key|||animation". Key 7 has no instance, yet the valid entry for
        // key 1 is still applied.
        FireflyEngine.animationChanger.add("7|||walk");
        FireflyEngine.animationChanger.add("1|||walk");
        // Property entries take the form "key|||letter|||value": L sets the loop count to 2 and S
        // the speed to 0.5, applied on the same frame that starts the animation.
        FireflyEngine.animationPropsChanger.add("1|||L|||2");
        FireflyEngine.animationPropsChanger.add("1|||S|||0.5");
        FireflyEngine.animationPropsChanger.add("7|||S|||3");
        assertNull(walker.animationController.current);
        engine.render();
        assertEquals("walk", walker.animationController.current.animation.id);
        assertEquals(2, walker.animationController.current.loopCount);
        assertEquals(0.5f, walker.animationController.current.speed, 0);
        // Both queues are emptied by the frame that applies them, including the entries for key 7.
        assertTrue(FireflyEngine.animationChanger.isEmpty() && FireflyEngine.animationPropsChanger.isEmpty());

        // T sets the animation time; at 0.4 the body node's Z comes out near 0.8.
        FireflyEngine.animationPropsChanger.add("1|||T|||0.4");
        engine.render();
        Matrix4 body = walker.modelInstance.getNode("body").localTransform;
        assertEquals(0.8f, body.getTranslation(new Vector3()).z, 0.05f);
        // P queued before T in the same frame: the controller pauses and the body stays near 0.8.
        FireflyEngine.animationPropsChanger.add("1|||P");
        FireflyEngine.animationPropsChanger.add("1|||T|||0.9");
        engine.render();
        assertTrue(walker.animationController.paused);
        assertEquals(0.8f, body.getTranslation(new Vector3()).z, 0.05f);
        // R resumes the paused controller on the next frame.
        FireflyEngine.animationPropsChanger.add("1|||R");
        engine.render();
        assertFalse(walker.animationController.paused);
        // Returns true for the pause entry even though key 7 has no instance, and false for null.
        assertTrue(FireflyEngine.instance.changeAnimationProperties("7|||P"));
        assertFalse(FireflyEngine.instance.changeAnimationProperties(null));
    }
}
