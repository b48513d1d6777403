package net.mgsx.gltf.scene3d.utils;

import com.badlogic.gdx.files.FileHandle;

/**
 * Small replacement for gdx-gltf (served by no reachable registry): reads a shader source and puts
 * in the file named by each #include line, found beside it.
 */
public class ShaderParser {
    public static String parse(FileHandle file) {
        StringBuilder out = new StringBuilder();
        for (String line : file.readString().split("\n", -1)) {
            String trimmed = line.trim();
            if (trimmed.startsWith("#include")) {
                String name = trimmed.substring("#include".length()).trim().replaceAll("^[<\"]|[>\"]$", "");
                out.append(parse(file.sibling(name))).append('\n');
            } else {
                out.append(line).append('\n');
            }
        }
        return out.toString();
    }
}
