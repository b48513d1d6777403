package net.mgsx.gltf.scene3d.scene;

import com.badlogic.gdx.graphics.Cubemap;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.RenderableProvider;
import com.badlogic.gdx.graphics.g3d.attributes.CubemapAttribute;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.Pool;

/**
 * Small replacement for gdx-gltf (served by no reachable registry), on libGDX: a box drawn with
 * the cubemap as its environment map. The cubemap stays its owner's.
 */
public class SceneSkybox implements RenderableProvider, Disposable {
    public final Cubemap cubemap;
    private final Model box;
    private final ModelInstance instance;

    public SceneSkybox(Cubemap cubemap) {
        this.cubemap = cubemap;
        box = new ModelBuilder().createBox(1, 1, 1, new Material(new CubemapAttribute(CubemapAttribute.EnvironmentMap, cubemap)), Usage.Position);
        instance = new ModelInstance(box);
    }

    @Override
    public void getRenderables(Array<Renderable> renderables, Pool<Renderable> pool) {
        instance.getRenderables(renderables, pool);
    }

    /** Disposes the box model; as with the model, a second dispose throws. */
    @Override
    public void dispose() {
        box.dispose();
    }
}
