package net.mgsx.gltf.scene3d.shaders;

import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.badlogic.gdx.graphics.g3d.shaders.DefaultShader;
import com.badlogic.gdx.graphics.g3d.shaders.DepthShader;
import com.badlogic.gdx.graphics.g3d.utils.DefaultShaderProvider;

/**
 * Small replacement for gdx-gltf (served by no reachable registry), on libGDX's
 * DefaultShaderProvider: each shader's prefix is the base (the GLSL version line) followed by
 * libGDX's defines for the renderable.
 */
public class PBRShaderProvider extends DefaultShaderProvider {
    public PBRShaderProvider(PBRShaderConfig config) {
        super(config);
    }

    public static PBRShaderConfig createDefaultConfig() {
        return new PBRShaderConfig();
    }

    public static DepthShader.Config createDefaultDepthConfig() {
        return new DepthShader.Config();
    }

    public String createPrefixBase(Renderable renderable, PBRShaderConfig config) {
        return config.glslVersion != null ? config.glslVersion : "";
    }

    @Override
    protected Shader createShader(Renderable renderable) {
        PBRCommon.checkVertexAttributes(renderable);
        PBRShaderConfig pbrConfig = (PBRShaderConfig) config;
        String prefix = createPrefixBase(renderable, pbrConfig) + DefaultShader.createPrefix(renderable, pbrConfig);
        return createShader(renderable, pbrConfig, prefix);
    }

    protected PBRShader createShader(Renderable renderable, PBRShaderConfig config, String prefix) {
        return new PBRShader(renderable, config, prefix);
    }
}
