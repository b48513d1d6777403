package net.mgsx.gltf.scene3d.shaders;

import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.shaders.DepthShader;

/**
 * Small replacement for gdx-gltf (served by no reachable registry): a libGDX DepthShader built
 * after the given prefix.
 */
public class PBRDepthShader extends DepthShader {
    private final boolean instanced;

    public PBRDepthShader(Renderable renderable, Config config, String prefix) {
        super(renderable, config, prefix);
        instanced = renderable.meshPart.mesh.isInstanced();
    }

    /** A shader made for an instanced mesh draws only instanced meshes, and the other way round. */
    @Override
    public boolean canRender(Renderable renderable) {
        return renderable.meshPart.mesh.isInstanced() == instanced && super.canRender(renderable);
    }
}
