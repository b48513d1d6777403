package net.mgsx.gltf.loaders.gltf;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import net.mgsx.gltf.scene3d.scene.SceneAsset;
import net.mgsx.gltf.scene3d.scene.SceneModel;

/**
 * Small replacement for gdx-gltf (served by no reachable registry): reads a glTF file's JSON with
 * libGDX's JsonReader and gives a scene whose model has one node per glTF node, named as in the
 * file. Geometry, lights and animations are not read.
 */
public class GLTFLoader {
    public SceneAsset load(FileHandle file) {
        return load(file.readString("UTF-8"));
    }

    protected SceneAsset load(String json) {
        JsonValue root = new JsonReader().parse(json);
        Model model = new Model();
        JsonValue nodes = root.get("nodes");
        int index = 0;
        for (JsonValue node = nodes != null ? nodes.child : null; node != null; node = node.next, index++) {
            Node modelNode = new Node();
            modelNode.id = node.getString("name", "node" + index);
            model.nodes.add(modelNode);
        }
        SceneAsset asset = new SceneAsset();
        asset.scene = new SceneModel();
        asset.scene.model = model;
        return asset;
    }
}
