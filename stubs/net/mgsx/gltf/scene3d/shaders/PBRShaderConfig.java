package net.mgsx.gltf.scene3d.shaders;

import com.badlogic.gdx.graphics.g3d.shaders.DefaultShader;

/**
 * Small replacement for gdx-gltf (served by no reachable registry): libGDX's shader config plus
 * the GLSL version line that starts every prefix.
 */
public class PBRShaderConfig extends DefaultShader.Config {
    public String glslVersion;
}
