package net.mgsx.gltf.scene3d.shaders;

import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.shaders.DefaultShader;

/**
 * Small replacement for gdx-gltf (served by no reachable registry): a libGDX DefaultShader built
 * from the config's sources after the given prefix.
 */
public class PBRShader extends DefaultShader {
    private final boolean instanced;

    public PBRShader(Renderable renderable, Config config, String prefix) {
        super(renderable, config, prefix);
        instanced = renderable.meshPart.mesh.isInstanced();
    }

    /** A shader made for an instanced mesh draws only instanced meshes, and the other way round. */
    @Override
    public boolean canRender(Renderable renderable) {
        return renderable.meshPart.mesh.isInstanced() == instanced && super.canRender(renderable);
    }
}
