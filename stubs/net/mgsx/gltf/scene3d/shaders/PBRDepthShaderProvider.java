package net.mgsx.gltf.scene3d.shaders;

import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.badlogic.gdx.graphics.g3d.shaders.DepthShader;
import com.badlogic.gdx.graphics.g3d.utils.DepthShaderProvider;

/**
 * Small replacement for gdx-gltf (served by no reachable registry), on libGDX's
 * DepthShaderProvider: depth shaders whose prefix also names the mesh's morph target positions.
 */
public class PBRDepthShaderProvider extends DepthShaderProvider {
    public PBRDepthShaderProvider(DepthShader.Config config) {
        super(config);
    }

    /** One define for each morph target position attribute (a_position0, a_position1, ...). */
    protected String morphTargetsPrefix(Renderable renderable) {
        StringBuilder prefix = new StringBuilder();
        for (VertexAttribute attribute : renderable.meshPart.mesh.getVertexAttributes())
            if (attribute.alias.matches("a_position\\d+")) prefix.append("#define ").append(attribute.alias.substring(2)).append("Flag\n");
        return prefix.toString();
    }

    @Override
    protected Shader createShader(Renderable renderable) {
        PBRCommon.checkVertexAttributes(renderable);
        return new PBRDepthShader(renderable, config, DepthShader.createPrefix(renderable, config) + morphTargetsPrefix(renderable));
    }
}
