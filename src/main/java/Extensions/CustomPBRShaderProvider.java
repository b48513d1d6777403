/*
 * Builds the glTF PBR shaders from the app's own vertex and fragment shader files.
 * createPrefixBase sets the GLSL version line for the platform before the base class builds the
 * prefix, and createShader adds the extra defines and passes everything to CustomPBRShader.
 */
package Extensions;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g3d.Renderable;

import net.mgsx.gltf.scene3d.shaders.PBRShader;
import net.mgsx.gltf.scene3d.shaders.PBRShaderConfig;
import net.mgsx.gltf.scene3d.shaders.PBRShaderProvider;
import net.mgsx.gltf.scene3d.utils.ShaderParser;

public class CustomPBRShaderProvider extends PBRShaderProvider {
    public CustomPBRShaderProvider(PBRShaderConfig config) {
        super(config);
    }

    @Override
    public String createPrefixBase(Renderable renderable, PBRShaderConfig config) {
        // Desktop gets "#version 140" and every other platform gets "#version 300 es"; both define
        // GLSL3. This changes the shared config before the base prefix is built.
        if(Gdx.app.getType() == Application.ApplicationType.Desktop) {
            config.glslVersion = "#version 140\n#define GLSL3\n";
        } else {
            config.glslVersion = "#version 300 es\n#define GLSL3\n";
        }
        return super.createPrefixBase(renderable, config);
    }

    @Override
    protected PBRShader createShader(Renderable renderable, PBRShaderConfig config, String prefix) {
        if (renderable.meshPart.mesh.isInstanced()) {
            prefix += "#define instanced\n";
        }
        // This define is added for every renderable, instanced or not.
        prefix += "#define WORLD_TRIPLANAR_SAFE\n";
        // Both shader files are read through ShaderParser again on each call, replacing whatever
        // sources the config held.
        config.vertexShader = ShaderParser.parse(Gdx.files.internal("shaders/pbr.vs.glsl"));
        config.fragmentShader = ShaderParser.parse(Gdx.files.internal("shaders/pbr.fs.glsl"));

        return new CustomPBRShader(renderable, config, prefix);
    }
}
