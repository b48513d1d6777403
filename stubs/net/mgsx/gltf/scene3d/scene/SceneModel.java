package net.mgsx.gltf.scene3d.scene;

import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.environment.BaseLight;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.utils.ObjectMap;

/**
 * Small replacement for gdx-gltf (served by no reachable registry): the model of one loaded scene
 * and the lights that hang on its nodes.
 */
public class SceneModel {
    public Model model;
    public final ObjectMap<Node, BaseLight> lights = new ObjectMap<>();
}
