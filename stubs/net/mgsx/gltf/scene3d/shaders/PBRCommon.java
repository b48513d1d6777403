package net.mgsx.gltf.scene3d.shaders;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.utils.BufferUtils;
import com.badlogic.gdx.utils.GdxRuntimeException;

import java.nio.IntBuffer;

/**
 * Small replacement for gdx-gltf (served by no reachable registry): checks shared by the shader
 * providers.
 */
public class PBRCommon {
    /** A mesh may not use more vertex attributes than the GL gives. */
    public static void checkVertexAttributes(Renderable renderable) {
        IntBuffer max = BufferUtils.newIntBuffer(16);
        Gdx.gl.glGetIntegerv(GL20.GL_MAX_VERTEX_ATTRIBS, max);
        int used = renderable.meshPart.mesh.getVertexAttributes().size();
        if (used > max.get(0))
            throw new GdxRuntimeException("too many vertex attributes: " + used + " > " + max.get(0));
    }
}
