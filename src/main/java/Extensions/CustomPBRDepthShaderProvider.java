/*
 * Supplies depth shaders for the glTF PBR renderer, built from the depth config and its prefix but
 * using a vertex shader read from the app's internal files. Each createShader call builds the
 * prefix for the renderable and hands prefix and config to CustomPBRDepthShader.
 */
package Extensions;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.badlogic.gdx.graphics.g3d.shaders.DepthShader;

import net.mgsx.gltf.scene3d.shaders.PBRCommon;
import net.mgsx.gltf.scene3d.shaders.PBRDepthShaderProvider;
import net.mgsx.gltf.scene3d.shaders.PBRShaderProvider;

/**
 * Builds depth shaders from the default PBR depth config, or the one given, but with the app's
 * own depth vertex shader.
 */
public class CustomPBRDepthShaderProvider extends PBRDepthShaderProvider {
    public CustomPBRDepthShaderProvider() {
        super(PBRShaderProvider.createDefaultDepthConfig());
    }

    public CustomPBRDepthShaderProvider(DepthShader.Config config) {
        super(config);
    }

    @Override
    protected Shader createShader(Renderable renderable) {
        PBRCommon.checkVertexAttributes(renderable);
        // The prefix grows in three steps: the depth config's defines, then morph-target defines,
        // then "instanced" for instanced meshes.
        String prefix = DepthShader.createPrefix(renderable, config);
        prefix += morphTargetsPrefix(renderable);
        if (renderable.meshPart.mesh.isInstanced()) {
            prefix += "#define instanced\n";
        }
        // The shared config is changed in place and the file is read again on every shader
        // creation; the fragment shader in the config is left as it was.
        config.vertexShader = Gdx.files.internal("shaders/depth.vs.glsl").readString();
        return
                new CustomPBRDepthShader(renderable, config, prefix);
    }
}
