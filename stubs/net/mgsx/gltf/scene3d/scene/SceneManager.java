package net.mgsx.gltf.scene3d.scene;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.RenderableProvider;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.utils.DepthShaderProvider;
import com.badlogic.gdx.graphics.g3d.utils.ShaderProvider;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;

/**
 * Small replacement for gdx-gltf (served by no reachable registry), on libGDX: keeps what is to
 * be drawn, advances the scenes' animations and draws everything, skybox last, through a libGDX
 * ModelBatch on its shader provider; nothing is drawn without a camera.
 */
public class SceneManager implements Disposable {
    public Environment environment = new Environment();
    public Camera camera;
    private final ModelBatch batch;
    private final DepthShaderProvider depthShaderProvider;
    private final Array<RenderableProvider> renderableProviders = new Array<>();
    private SceneSkybox skyBox;

    public SceneManager(ShaderProvider shaderProvider, DepthShaderProvider depthShaderProvider) {
        batch = new ModelBatch(shaderProvider);
        this.depthShaderProvider = depthShaderProvider;
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    public void setAmbientLight(float lum) {
        environment.set(new ColorAttribute(ColorAttribute.AmbientLight, lum, lum, lum, 1));
    }

    public SceneSkybox getSkyBox() {
        return skyBox;
    }

    public void setSkyBox(SceneSkybox skyBox) {
        this.skyBox = skyBox;
    }

    public Array<RenderableProvider> getRenderableProviders() {
        return renderableProviders;
    }

    public void removeScene(Scene scene) {
        renderableProviders.removeValue(scene, true);
    }

    /**
     * Unlike gdx-gltf, the scenes' lights never reach the environment here; only animations
     * advance.
     */
    public void update(float delta) {
        for (RenderableProvider provider : renderableProviders)
            if (provider instanceof Scene) ((Scene) provider).update(camera, delta);
    }

    /**
     * No shadow-map pass runs first, unlike gdx-gltf, whose manager draws shadow depths with the
     * depth shader provider; here that provider is only disposed.
     */
    public void render() {
        if (camera == null) return;
        batch.begin(camera);
        batch.render(renderableProviders, environment);
        if (skyBox != null) batch.render(skyBox, environment);
        batch.end();
    }

    @Override
    public void dispose() {
        batch.dispose();
        depthShaderProvider.dispose();
    }
}
