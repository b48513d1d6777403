package net.mgsx.gltf.loaders.glb;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.GdxRuntimeException;

import net.mgsx.gltf.loaders.gltf.GLTFLoader;
import net.mgsx.gltf.scene3d.scene.SceneAsset;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Small replacement for gdx-gltf (served by no reachable registry): reads the JSON chunk of a
 * binary glTF (.glb) file and gives what the glTF loader gives for it.
 */
public class GLBLoader extends GLTFLoader {
    private static final int MAGIC = 0x46546C67; // "glTF"
    private static final int JSON_CHUNK = 0x4E4F534A; // "JSON"

    @Override
    public SceneAsset load(FileHandle file) {
        ByteBuffer data = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN);
        if (data.remaining() < 20 || data.getInt(0) != MAGIC || data.getInt(16) != JSON_CHUNK)
            throw new GdxRuntimeException("not a binary glTF file: " + file.name());
        int length = data.getInt(12);
        return load(new String(data.array(), 20, length, StandardCharsets.UTF_8));
    }
}
