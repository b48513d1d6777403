package net.mgsx.gltf.scene3d.scene;

import com.badlogic.gdx.graphics.g3d.Model;

/**
 * Small replacement for gdx-gltf (served by no reachable registry): the model of one loaded scene.
 */
public class SceneModel {
    public Model model;
}
