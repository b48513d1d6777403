package net.mgsx.gltf.scene3d.scene;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.RenderableProvider;
import com.badlogic.gdx.graphics.g3d.environment.BaseLight;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.graphics.g3d.utils.AnimationController;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.Pool;

/**
 * Small replacement for gdx-gltf (served by no reachable registry), on libGDX: an instance of a
 * model with its own animation state, and the cameras and lights that hang on its nodes.
 */
public class Scene implements RenderableProvider {
    public final ModelInstance modelInstance;
    public final AnimationController animationController;
    public final ObjectMap<Node, Camera> cameras = new ObjectMap<>();
    public final ObjectMap<Node, BaseLight> lights = new ObjectMap<>();

    public Scene(Model model) {
        modelInstance = new ModelInstance(model);
        animationController = new AnimationController(modelInstance);
    }

    /** The model's lights hang on this instance's nodes of the same names. */
    public Scene(SceneModel sceneModel) {
        this(sceneModel.model);
        for (ObjectMap.Entry<Node, BaseLight> light : sceneModel.lights)
            lights.put(modelInstance.getNode(light.key.id), light.value);
    }

    /** Advances the animation that is playing. */
    public void update(Camera camera, float delta) {
        animationController.update(delta);
    }

    @Override
    public void getRenderables(Array<Renderable> renderables, Pool<Renderable> pool) {
        modelInstance.getRenderables(renderables, pool);
    }
}
