package Extensions;

import com.badlogic.gdx.graphics.g3d.Renderable;

import net.mgsx.gltf.scene3d.shaders.PBRShader;
import net.mgsx.gltf.scene3d.shaders.PBRShaderConfig;

/**
 * The PBR shader built from the app's own sources, with the prefix that CustomPBRShaderProvider
 * made for the renderable.
 */
public class CustomPBRShader extends PBRShader {
    public CustomPBRShader(Renderable renderable, PBRShaderConfig config, String prefix) {
        super(renderable, config, prefix);
    }
}
