/*
 * Drives the transitions, the ad extension and the 3D engine under Robolectric the way the host
 * would, and prints what each one produced. run() first builds the host's activity, sets the
 * static GLRenderer.inst and creates the application with a 480x320 window. It then runs four
 * demos in a fixed order: screen transitions, object transitions, ads and the 3D engine. The ad
 * demo and the engine demo share runtime.container, which holds the banner views and the GL view.
 * Work that the code posts to the main looper only runs when the looper is idled, so each demo
 * idles it before reading results.
 */
package Extensions;

import Application.CRunApp;

import Banks.CImage;

import OI.COI;
import OI.CObjectCommon;

import Actions.CActExtension;

import Conditions.CCndExtension;

import Objects.CExtension;
import Objects.CObject;

import OpenGL.GLRenderer;

import RunLoop.CCreateObjectInfo;
import RunLoop.CRun;
import RunLoop.PendingObject;

import Runtime.GdxDevice;
import Runtime.MMFRuntime;

import Services.CBinaryFile;

import Transitions.*;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.MobileAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start: does the host's part under Robolectric (the Android host here) and drives each part
 * of the project through the classes that the host calls, printing what each job produced.
 * Run it with: mvn -B -q test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Example {
    /**
     * Opaque ARGB colours. share() counts exact pixel matches, so these must equal the values that
     * eraseColor() writes, alpha byte included.
     */
    static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF, GREEN = 0xFF00FF00;

    @Test
    public void run() throws Exception {
        // The host creates its activity, its renderer and its application.
        MMFRuntime runtime = Robolectric.buildActivity(MMFRuntime.class).setup().get();
        // Every transition and the engine reach the renderer through this static field, so it must
        // be set before any demo runs.
        GLRenderer.inst = new GLRenderer();
        runtime.app = new CRunApp();
        runtime.app.gaCxWin = 480;
        runtime.app.gaCyWin = 320;
        // The screen demo needs no runtime or app. The object demo needs the app, and the ad and
        // engine demos need the runtime's container.
        screenTransitions();
        objectTransitions(runtime.app);
        ads(runtime);
        engine(runtime);
    }

    /** The 3D engine through its static API, as the host's 3D extension calls it; frames as the GL thread draws them. */
    void engine(MMFRuntime runtime) {
        System.out.println("== 3D engine");
        // The same arguments are passed again after destroy() below, so the two starts can be
        // compared.
        FireflyEngine.fireflyStart(android.graphics.Color.valueOf(0.3f, 0.3f, 0.3f), android.graphics.Color.valueOf(0.5f, 0.5f, 0.6f),
            10, 100, android.graphics.Color.valueOf(0.1f, 0.2f, 0.4f), 320, 240);
        // Lets the work queued on the main looper run, so runtime.gdx and its place in the
        // container are read only after that.
        shadowOf(Looper.getMainLooper()).idle();
        View view = (View) runtime.gdx;
        System.out.println("started: GL view at index " + runtime.container.indexOfChild(view) + " of the container, "
            + view.getWidth() + "x" + view.getHeight() + " at " + view.getLeft() + "," + view.getTop());
        FireflyEngine engine = FireflyEngine.instance;
        engine.render();
        FireflyEngine.createCamera(new com.badlogic.gdx.math.Vector3(0, -10, 2), new com.badlogic.gdx.math.Vector3(), new com.badlogic.gdx.math.Vector3(0, 0, 0),
            new com.badlogic.gdx.math.Vector3(0, 0, 1), 60, 1.5f, 0.1f, 100, 320, 240);
        // The names and the primitive codes pair up by index. Each code becomes the first element
        // of the int array, and 1 + i becomes its key, so the shapes take keys 1..5 and the model
        // files below take keys 6..11.
        String[] shapes = {"cube", "sphere", "capsule", "cone", "cylinder"};
        int[] primitives = {0, 1, 7, 6, 5};
        for (int i = 0; i < shapes.length; i++) {
            // The layout matches place(): position in 0..2, rotation in 3..5, scale in 6..8, and
            // six more values in 9..14. pos[0] = i * 2 - 4 spaces the five shapes at x = -4, -2,
            // 0, 2, 4.
            float[] pos = new float[15];
            pos[0] = i * 2 - 4;
            pos[6] = pos[7] = pos[8] = 1;
            pos[9] = 1; pos[10] = 1; pos[11] = 1; pos[12] = 0.5f; pos[13] = 1; pos[14] = 0.5f;
            FireflyEngine.addModelToLoad(shapes[i], pos, new int[] {primitives[i], 1 + i, 1, 12, 12}, false);
        }
        // In libGDX, PointLight.set takes colour, position and intensity, and DirectionalLight.set
        // takes colour and direction. The lights go in under keys 100 and 101.
        FireflyEngine.addLight(new com.badlogic.gdx.graphics.g3d.environment.PointLight().set(1, 1, 1, 0, 0, 3, 5), 100);
        FireflyEngine.addLight(new com.badlogic.gdx.graphics.g3d.environment.DirectionalLight().set(1, 1, 1, 0, -1, -1), 101);
        FireflyEngine.mat material = new FireflyEngine.mat();
        // The chained assignment gives all four colour fields the same Color object.
        material.ambientColour = material.diffuseColour = material.specularColor = material.emissiveColour = android.graphics.Color.valueOf(0.8f, 0.2f, 0.2f);
        material.type = FireflyEngine.materialType.Solid;
        material._1stPixmap = pixmap(com.badlogic.gdx.graphics.Color.ORANGE);
        material._1stLinearFilter = FireflyEngine.linearFilter.Bilinear;
        material._1stTextureWrap = FireflyEngine.textureWrap.Repeat;
        // The material is cached in slot 0. The setMaterial call further down and the texture
        // check after the frames both depend on it.
        FireflyEngine.addMaterialToCache(new FireflyEngine.mat[] {material}, 0);
        FireflyEngine.createCubemap(pixmap(com.badlogic.gdx.graphics.Color.SKY), pixmap(com.badlogic.gdx.graphics.Color.BROWN), pixmap(com.badlogic.gdx.graphics.Color.BLUE),
            pixmap(com.badlogic.gdx.graphics.Color.BLUE), pixmap(com.badlogic.gdx.graphics.Color.BLUE), pixmap(com.badlogic.gdx.graphics.Color.BLUE));
        // Per-frame draw calls are the change in the running GdxDevice.drawCalls counter. The
        // skybox is switched on after frame 1, so only frames 2 and 3 can show it.
        for (int frame = 1; frame <= 3; frame++) {
            int draws = GdxDevice.drawCalls;
            engine.render();
            if (frame == 1) FireflyEngine.makeSkybox(true);
            ByteBuffer pixels = GLRenderer.inst.lastFramePixels;
            // The pixel bytes are masked with 255 so they print as 0..255 instead of as signed
            // Java bytes.
            System.out.printf("frame %d: %d instances, %d draw calls, lights point %d directional %d spot %d, frame pushed %dx%d, first pixel %d,%d,%d,%d%n", frame,
                FireflyEngine.instances.size(), GdxDevice.drawCalls - draws, FireflyEngine.lightsPoi, FireflyEngine.lightsDir, FireflyEngine.lightsSpo,
                GLRenderer.inst.lastFrameWidth, GLRenderer.inst.lastFrameHeight, pixels.get(0) & 255, pixels.get(1) & 255, pixels.get(2) & 255, pixels.get(3) & 255);
        }
        System.out.println("material texture made: " + (material._1stTexture != null) + ", skybox shown: " + FireflyEngine.visibleSkybox);

        // Model files from the game's raw resources (keys go on counting up, as the host gives them).
        FireflyEngine.addModelToLoad("cube.obj", place(0, 0, 2), new int[] {8, 6, 1, 0, 0}, false);
        // The two cube.obj entries take keys 6 and 7, the two walker.g3dm entries keys 8 and 9
        // (the only ones passed true), the glTF key 10 and the glb key 11.
        FireflyEngine.addModelToLoad("cube.obj", place(2, 0, 2), new int[] {8, 7, 1, 0, 0}, false);
        FireflyEngine.addModelToLoad("walker.g3dm", place(-2, 0, 2), new int[] {8, 8, 1, 0, 0}, true);
        FireflyEngine.addModelToLoad("walker.g3dm", place(-3, 0, 2), new int[] {8, 9, 1, 0, 0}, true);
        FireflyEngine.addModelToLoad("scene.gltf", place(0, 0, 4), new int[] {8, 10, 1, 0, 0}, false);
        FireflyEngine.addModelToLoad("box.glb", place(1, 0, 4), new int[] {8, 11, 1, 0, 0}, false);
        // A render is done before the animation and material changes are queued.
        engine.render();
        // Both changes are text addressed to instance key 9, with "|||" between the fields. The
        // two renders that follow come before the animation state is read.
        FireflyEngine.animationChanger.add("9|||walk");
        FireflyEngine.animationPropsChanger.add("9|||S|||2");
        FireflyEngine.setMaterial(8, 0, 0, 0);
        engine.render();
        engine.render();
        // Each instance is classified in order: modelRef other than -1 makes it a copy, otherwise
        // a scene makes it an own scene, otherwise it is a source. A copy has no model of its own,
        // so the model shown for it is the source's model found through modelRef, and its position
        // comes from its own transform when one is set.
        for (java.util.Map.Entry<Integer, FireflyEngine.instance> entry : FireflyEngine.instances.entrySet()) {
            FireflyEngine.instance instance = entry.getValue();
            String kind = instance.modelRef != -1 ? "copy of " + instance.modelRef + ", drawn by instancing"
                : instance.scene != null ? "own scene" : "source";
            com.badlogic.gdx.graphics.g3d.ModelInstance shown = instance.scene != null ? instance.scene.modelInstance
                : instance.model != null ? instance.model : FireflyEngine.instances.get(instance.modelRef).model;
            com.badlogic.gdx.math.Matrix4 transform = instance.transform != null ? instance.transform : shown.transform;
            StringBuilder nodes = new StringBuilder();
            for (com.badlogic.gdx.graphics.g3d.model.Node node : shown.nodes) nodes.append(' ').append(node.id);
            System.out.println("  instance " + entry.getKey() + " " + instance.filename + " (" + kind + ") at "
                + transform.getTranslation(new com.badlogic.gdx.math.Vector3()) + ", nodes" + nodes + (instance.lights.isEmpty() ? "" : ", lights " + instance.lights.size())
                + (instance.scene != null && instance.scene.animationController.current != null
                    ? ", playing '" + instance.scene.animationController.current.animation.id + "' at speed " + instance.scene.animationController.current.speed : ""));
        }
        System.out.println("  lights now: point " + FireflyEngine.lightsPoi + " directional " + FireflyEngine.lightsDir + " spot " + FireflyEngine.lightsSpo);
        FireflyEngine.instance walker = FireflyEngine.instances.get(8);
        // Three checks. The scene copy (key 9) and its source (key 8) point at one Model.
        // setMaterial has given material 0 of instance 8 a base colour texture. The first mesh of
        // the cube at key 6 is instanced.
        System.out.println("  the animated copy shares the model: " + (FireflyEngine.instances.get(9).scene.modelInstance.model == walker.scene.modelInstance.model)
            + "; material 0 of instance 8 after setMaterial has a base colour texture: " + walker.scene.modelInstance.materials.get(0).has(net.mgsx.gltf.scene3d.attributes.PBRTextureAttribute.BaseColorTexture)
            + "; the cube's mesh is instanced: " + FireflyEngine.instances.get(6).model.model.meshes.first().isInstanced());
        FireflyEngine.fireflyStop();
        // The frames pushed by one render after the stop are found as the difference of the
        // framesPushed counter.
        int pushed = GLRenderer.inst.framesPushed;
        engine.render();
        System.out.println("stopped: frames pushed after stop " + (GLRenderer.inst.framesPushed - pushed));
        FireflyEngine.destroy();
        // After destroy() the engine is started again with the first arguments, and the main
        // looper is idled again so the new view is attached.
        FireflyEngine.fireflyStart(android.graphics.Color.valueOf(0.3f, 0.3f, 0.3f), android.graphics.Color.valueOf(0.5f, 0.5f, 0.6f),
            10, 100, android.graphics.Color.valueOf(0.1f, 0.2f, 0.4f), 320, 240);
        shadowOf(Looper.getMainLooper()).idle();
        // The local reference is re-read, because the old one still points to the destroyed
        // engine.
        engine = FireflyEngine.instance;
        engine.render();
        // Compares the new runtime.gdx with the view saved at the first start. It also reports the
        // ambient light, the light counts and the instance count of the fresh start.
        System.out.println("destroyed and started again: a new GL view " + (runtime.gdx != view) + ", ambient light set "
            + FireflyEngine.environment.has(com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute.AmbientLight)
            + ", lights point " + FireflyEngine.lightsPoi + " directional " + FireflyEngine.lightsDir + ", instances " + FireflyEngine.instances.size());
        // Prints the instance count and the static instance after dispose().
        engine.dispose();
        System.out.println("disposed: instances " + FireflyEngine.instances.size() + ", engine instance " + FireflyEngine.instance);
    }

    /** Position, rotation (degrees) and scale, as the host's 3D extension gives them for a model file. */
    static float[] place(float x, float y, float z) {
        // Rotation is set to zero and scale to 1 on each axis, so only the position changes
        // between models.
        return new float[] {x, y, z, 0, 0, 0, 1, 1, 1};
    }

    static com.badlogic.gdx.graphics.Pixmap pixmap(com.badlogic.gdx.graphics.Color color) {
        // A 4x4 RGBA8888 pixmap filled with one colour. It serves as a material texture and as a
        // cubemap face.
        com.badlogic.gdx.graphics.Pixmap pixmap = new com.badlogic.gdx.graphics.Pixmap(4, 4, com.badlogic.gdx.graphics.Pixmap.Format.RGBA8888);
        pixmap.setColor(color);
        pixmap.fill();
        return pixmap;
    }

    /** The ad extension as the host creates and drives it; ad answers arrive on the main looper. */
    void ads(MMFRuntime runtime) {
        System.out.println("== Ad extension");
        // ho and rh are set by hand, as the host would set them, before createRunView() uses them.
        // The binary file passed in is empty.
        CRunYandexAds ads = new CRunYandexAds();
        ads.ho = new CExtension();
        ads.rh = new CRun();
        ads.createRunView(new CBinaryFile(), new CCreateObjectInfo(), 0);
        // SDK initialisation finishes only when the main looper runs, as the test below also
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("created: SDK initialized " + MobileAds.initialized);
        // The banner parameters are the unit id, the position code and the width.
        adStep(ads, "banner 'demo-banner' at position 3, width 320", CRunYandexAds.ACT_BANNER_SHOW, "demo-banner", 3, 320);
        // The banner just shown is the container's last child.
        View banner = runtime.container.getChildAt(runtime.container.getChildCount() - 1);
        // getRules() is indexed by rule verb, and an entry equal to RelativeLayout.TRUE means that
        // rule is set.
        int[] rules = ((RelativeLayout.LayoutParams) banner.getLayoutParams()).getRules();
        System.out.println("  banner " + banner.getClass().getSimpleName() + " in the runtime container: " + (banner.getParent() == runtime.container)
            + ", aligned to the parent's bottom: " + (rules[RelativeLayout.ALIGN_PARENT_BOTTOM] == RelativeLayout.TRUE));
        banner.performClick();
        report(ads, "  click on the banner");
        // An empty unit id goes through the failure path, so the report shows the failed event and
        // the Error$ text.
        adStep(ads, "banner with an empty unit id", CRunYandexAds.ACT_BANNER_SHOW, "", 0, 320);
        System.out.println("  banners in the runtime container: " + banners(runtime));
        adStep(ads, "interstitial 'demo-interstitial'", CRunYandexAds.ACT_INTERS_SHOW, "demo-interstitial");
        // idleFor moves the looper's clock ahead by the given time instead of waiting. That time
        // covers the interstitial's show and close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        report(ads, "  the user closes it (5 s later)");
        // A further 30 s with no action checks that no new load or event arrives by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        report(ads, "  30 s later, no new ad until the next show action");
        adStep(ads, "rewarded 'demo-rewarded'", CRunYandexAds.ACT_REWARD_SHOW, "demo-rewarded");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        report(ads, "  the user closes it (5 s later)");
        adStep(ads, "age-restricted user 1", CRunYandexAds.ACT_AGE_USER, 1);
        System.out.println("  SDK age-restricted flag: " + MobileAds.ageRestrictedUser);
        adStep(ads, "age-restricted user 0", CRunYandexAds.ACT_AGE_USER, 0);
        System.out.println("  SDK age-restricted flag: " + MobileAds.ageRestrictedUser);
        // The last banner is kept before destroyRunObject(), and the event list is cleared, so the
        // count printed after the click holds only what the destroyed object pushes.
        View lastBanner = runtime.container.getChildAt(runtime.container.getChildCount() - 1);
        ads.destroyRunObject(false);
        ads.ho.events.clear();
        lastBanner.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("destroyed: a click on its banner now pushes " + ads.ho.events.size() + " events, banners left in the runtime container: " + banners(runtime));
    }

    /**
     * Counts only BannerAdView children, so the GL view and other views in the container are
     * ignored.
     */
    static int banners(MMFRuntime runtime) {
        int banners = 0;
        for (int i = 0; i < runtime.container.getChildCount(); i++) if (runtime.container.getChildAt(i) instanceof BannerAdView) banners++;
        return banners;
    }

    /**
     * Runs the action as the host would and idles the main looper, so the SDK's answers are
     * reported by the same step.
     */
    static void adStep(CRunYandexAds ads, String what, int action, Object... params) {
        ads.action(action, new CActExtension(params));
        shadowOf(Looper.getMainLooper()).idle();
        report(ads, what);
    }

    /** What the host would see: events pushed since the last report, conditions true now, Error$. */
    static void report(CRunYandexAds ads, String what) {
        // One name table serves both event codes and condition numbers, since the two share the
        // numbering 0..4.
        String[] names = {"loaded", "failed", "clicked", "dismissed", "rewarded"};
        List<String> events = new ArrayList<>(), conditions = new ArrayList<>();
        for (int[] event : ads.ho.events) events.add(names[event[0]]);
        // Clearing the list makes each report show only the events pushed since the previous one.
        ads.ho.events.clear();
        for (int c = 0; c < ads.getNumberOfConditions(); c++)
            if (ads.condition(c, new CCndExtension())) conditions.add(names[c]);
        System.out.println(what + ": events " + events + ", conditions true " + conditions + ", Error$ \"" + ads.expression(CRunYandexAds.EXPERROR).getString() + "\"");
    }

    /** Each screen transition from a red screen to a blue one, frames written under target/frames. */
    void screenTransitions() throws IOException {
        System.out.println("== Screen transitions (1080x720 frames for a 480x320 window; red to blue in 1000 ms)");
        // Each row holds the transition, then the values for params, reserved and reserved2.
        Object[][] cases = {
            {new CTransitionAdvancedScrolling(), 0, 0, 0}, {new CTransitionCell(), 4, 3, 0},
            {new CTransitionDoor(), 0, 0, 0}, {new CTransitionFade(), 0, 0, 0},
            {new CTransitionLine(), 6, 0, 0}, {new CTransitionMosaic(), 20, 0, 0},
            {new CTransitionSquare(), 0, 50, 0}, {new CTransitionStretch(), 1, 0, 0},
            {new CTransitionStretch2(), 0, 0, 0}, {new CTransitionTurn(), 1, 0, 0},
            {new CTransitionTurn2(), 1, 0, 0}, {new CTransitionWeft(), 0, 0, 0},
            {new CTransitionZigzag(), 10, 0, 0}, {new CTransitionZigzag2(), 0, 5, 0},
            {new CTransitionZoom(), 0, 0, 0}, {new CTransitionZoom2(), 0, 0, 0},
        };
        File dir = new File("target/frames");
        dir.mkdirs();
        // Two solid 1080x720 sources, red and blue. Share values then show how far each transition
        // has moved from one to the other.
        Bitmap source1 = solid(1080, 720, RED), source2 = solid(1080, 720, BLUE);
        for (Object[] c : cases) {
            CTrans transition = (CTrans) c[0];
            CTransitionData data = new CTransitionData();
            data.transDuration = 1000;
            data.params = (Integer) c[1];
            data.reserved = (Integer) c[2];
            data.reserved2 = (Integer) c[3];
            String name = transition.getClass().getSimpleName();
            Bitmap dest = Bitmap.createBitmap(1080, 720, Bitmap.Config.ARGB_8888);
            // No file is passed. The transition draws into dest from source1 and source2.
            transition.init(data, null, dest, source1, source2);
            StringBuilder line = new StringBuilder(name + ":");
            // Start, middle and after the duration: the clock is moved rather than waited for.
            for (int at : new int[] {0, 600, 1001}) {
                // getTimePos() is now minus m_startTime, so setting the start back by at makes the
                // elapsed time equal at. 1001 lies just past the 1000 ms duration.
                transition.m_startTime = System.currentTimeMillis() - at;
                transition.stepDraw(0);
                String frame = at == 0 ? "start" : at == 600 ? "600ms" : "end";
                try (FileOutputStream out = new FileOutputStream(new File(dir, name + "-" + frame + ".png"))) {
                    dest.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                // With 1080x720 = 777600 pixels, 388800 exactly red pixels print as red 50%.
                line.append(String.format(" %s red %d%% blue %d%%", frame, share(dest, RED), share(dest, BLUE)));
            }
            // end() is called before the next case reuses the same two sources.
            transition.end();
            System.out.println(line);
        }
    }

    /** Each object transition as a fade-out and a fade-in of a live object, then one pending object. */
    void objectTransitions(CRunApp app) throws InterruptedException {
        System.out.println("== Object transitions (fade-out and fade-in of a 64x48 object, 200 ms)");
        // The run header must point at the app so the objects reach its image bank and object
        // list.
        CRun rh = new CRun();
        rh.rhApp = app;
        // The image is stored under key 1, the key that each object's rcImage and the pending
        // object's only animation frame refer to.
        app.imageBank.images.put((short) 1, new CImage(64, 48, 32, 24));
        // The 22 ids are each used twice, so 44 objects are built: i / 2 selects the id and odd i
        // selects the fade-in.
        int[] ids = {1095978829, 1280459603, 1297043290, 1145979202, 808535379, 1380929348, 842089811,
            942687571, 858867027, 1514621274, 808469843, 925910355, 892355923, 909133139, 825247059,
            842024275, 825312595, 875578707, 858801491, 959464787, 1162101062, 12345};
        List<GhostRenderer> ghosts = new ArrayList<>();
        List<CObject> objects = new ArrayList<>();
        for (int i = 0; i < ids.length * 2; i++) {
            CObject object = new CObject();
            object.hoAdRunHeader = rh;
            object.hoNumber = i;
            object.hoX = 100;
            object.hoY = 80;
            object.hoImgWidth = 64;
            object.hoImgHeight = 48;
            object.roc.rcImage = 1;
            object.hoOiList.oilName = "object" + i;
            CTransitionData data = transition(ids[i / 2], 200);
            GhostRenderer ghost = new GhostRenderer(object, data, i % 2 == 1);
            // The timer is started as soon as each ghost is made, and both waits below are
            // measured from it.
            ghost.startTransitionTimer();
            ghosts.add(ghost);
            objects.add(object);
        }
        // A pending object fades in at its creation; the real object is shown at the end.
        CObject created = new CObject();
        created.hoAdRunHeader = rh;
        // Slot 3 matches pending.realObjectHandle, which ties the pending ghost to this object.
        rh.rhObjectList[3] = created;
        COI oi = new COI();
        CObjectCommon common = new CObjectCommon();
        common.ocAnimations = new Animations.CAnimHeader();
        // The object info under key 7 gets one animation with one direction and one frame, image
        // 1, so the pending object has an image to draw.
        common.ocAnimations.ahAnims = new Animations.CAnimHeader.CAnim[] {new Animations.CAnimHeader.CAnim()};
        common.ocAnimations.ahAnims[0].anDirs = new Animations.CAnimHeader.CAnimDir[] {new Animations.CAnimHeader.CAnimDir()};
        common.ocAnimations.ahAnims[0].anDirs[0].adFrames = new short[] {1};
        oi.oiOC = common;
        app.OIList.ois.put((short) 7, oi);
        PendingObject pending = new PendingObject();
        pending.oi = 7;
        pending.realObjectHandle = 3;
        pending.x = 200;
        pending.y = 150;
        pending.fadeInData = transition(1162101062, 200);
        GhostRenderer pendingGhost = new GhostRenderer(rh, pending, created);
        pendingGhost.startTransitionTimer();
        ghosts.add(pendingGhost);

        // 100 ms is half of the 200 ms duration, so handle() sees a progress part of the way
        // through.
        Thread.sleep(100);
        for (int i = 0; i < ghosts.size(); i++) {
            GhostRenderer ghost = ghosts.get(i);
            ghost.handle();
            ghost.draw();
            // The shader is looked up by the transition's own index. Its uniform names and values
            // are parallel arrays, printed in pairs.
            GLRenderer.Shader shader = GLRenderer.inst.shaders.get(ghost.transitionLogic.getShaderIndex());
            StringBuilder uniforms = new StringBuilder();
            for (int u = 0; u < shader.uniforms.length; u++) uniforms.append(' ').append(shader.uniforms[u]).append('=').append(shader.values[u]);
            // Entries past objects.size() are the pending ghost, which was added last.
            String who = i < objects.size() ? "transID " + ids[i / 2] + (i % 2 == 1 ? " fade-in " : " fade-out") : "pending   fade-in ";
            System.out.printf("%-34s %-30s %s:%s%n", who, ghost.transitionLogic.getClass().getSimpleName(), shader.name, uniforms);
        }
        // 100 + 120 = 220 ms is past the 200 ms duration, so this pass of handle() finds every
        // transition finished.
        Thread.sleep(120);
        for (GhostRenderer ghost : ghosts) ghost.handle();
        int shown = 0;
        for (CObject object : objects) if (object.ros.rsVisible) shown++;
        System.out.println("queued for destruction: " + rh.destroyList.size() + " objects " + rh.destroyList);
        System.out.println("shown: " + shown + " live objects, pending object shown: " + created.ros.rsVisible);
        // Shows the last eight renderer calls, those of the final object drawn.
        System.out.println("last object drawn with: " + GLRenderer.inst.calls.subList(GLRenderer.inst.calls.size() - 8, GLRenderer.inst.calls.size()));
    }

    /**
     * Every object gets params 3 and reserved 4, and each class reads them its own way. Zigzag
     * gets a cell size of 0.03. Zigzag2 gets direction 0 and 4 strips. Weft gets pattern 3. Zoom2
     * gets reverse 0, since params is not 1.
     */
    static CTransitionData transition(int id, int duration) {
        CTransitionData data = new CTransitionData();
        data.transID = id;
        data.transDuration = duration;
        data.params = 3;
        data.reserved = 4;
        return data;
    }

    static Bitmap solid(int w, int h, int color) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Every pixel is set to exactly color, which is what share() needs for an exact match.
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** Percentage of the bitmap's pixels that are exactly this colour. */
    static int share(Bitmap bitmap, int color) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int n = 0;
        for (int p : pixels) if (p == color) n++;
        // The count is rounded to a whole percent. For example, 1 pixel in 777600 rounds to 0.
        return (int) Math.round(100.0 * n / pixels.length);
    }
}
