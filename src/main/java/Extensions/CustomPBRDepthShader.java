package Extensions;

import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.shaders.DepthShader;

import net.mgsx.gltf.scene3d.shaders.PBRDepthShader;

/**
 * The depth shader built from the app's own depth vertex shader, with the prefix that
 * CustomPBRDepthShaderProvider made for the renderable.
 */
public class CustomPBRDepthShader extends PBRDepthShader {
    public CustomPBRDepthShader(Renderable renderable, DepthShader.Config config, String prefix) {
        super(renderable, config, prefix);
    }
}
