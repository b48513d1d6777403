package net.mgsx.gltf.scene3d.lights;

import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight;

/**
 * Small replacement for gdx-gltf (served by no reachable registry): a libGDX directional light as
 * a loaded scene gives it.
 */
public class DirectionalLightEx extends DirectionalLight {
}
