package net.mgsx.gltf.scene3d.lights;

import com.badlogic.gdx.graphics.g3d.environment.PointLight;

/**
 * Small replacement for gdx-gltf (served by no reachable registry): a libGDX point light as a
 * loaded scene gives it.
 */
public class PointLightEx extends PointLight {
}
