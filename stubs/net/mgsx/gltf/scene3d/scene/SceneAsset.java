package net.mgsx.gltf.scene3d.scene;

/**
 * Small replacement for gdx-gltf (served by no reachable registry): what a loader gives, its
 * scene.
 */
public class SceneAsset {
    public SceneModel scene;
}
