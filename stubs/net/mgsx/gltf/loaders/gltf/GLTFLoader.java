package net.mgsx.gltf.loaders.gltf;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.environment.BaseLight;
import com.badlogic.gdx.graphics.g3d.environment.SpotLight;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import net.mgsx.gltf.scene3d.lights.DirectionalLightEx;
import net.mgsx.gltf.scene3d.lights.PointLightEx;
import net.mgsx.gltf.scene3d.scene.SceneAsset;
import net.mgsx.gltf.scene3d.scene.SceneModel;

/**
 * Small replacement for gdx-gltf (served by no reachable registry): reads a glTF file's JSON with
 * libGDX's JsonReader and gives a scene whose model has one node per glTF node, named as in the
 * file, and the KHR_lights_punctual lights of those nodes. Geometry, node transforms and
 * animations are not read.
 */
public class GLTFLoader {
    public SceneAsset load(FileHandle file) {
        return load(file.readString("UTF-8"));
    }

    protected SceneAsset load(String json) {
        JsonValue root = new JsonReader().parse(json);
        SceneAsset asset = new SceneAsset();
        asset.scene = new SceneModel();
        asset.scene.model = new Model();
        JsonValue lights = extension(root);
        JsonValue nodes = root.get("nodes");
        int index = 0;
        for (JsonValue node = nodes != null ? nodes.child : null; node != null; node = node.next, index++) {
            Node modelNode = new Node();
            modelNode.id = node.getString("name", "node" + index);
            asset.scene.model.nodes.add(modelNode);
            JsonValue lightRef = extension(node);
            BaseLight light = lightRef != null && lights != null ? light(lights.get("lights").get(lightRef.getInt("light"))) : null;
            if (light != null) asset.scene.lights.put(modelNode, light);
        }
        return asset;
    }

    private static JsonValue extension(JsonValue value) {
        JsonValue extensions = value.get("extensions");
        return extensions != null ? extensions.get("KHR_lights_punctual") : null;
    }

    /**
     * A punctual light with its colour and intensity, pointing down its node's -Z. libGDX's
     * directional light has no intensity, so its colour is scaled by it (up to 1). Unknown types
     * give null.
     */
    private static BaseLight light(JsonValue light) {
        float[] rgb = light.has("color") ? light.get("color").asFloatArray() : new float[] {1, 1, 1};
        Color color = new Color(rgb[0], rgb[1], rgb[2], 1);
        float intensity = light.getFloat("intensity", 1);
        switch (light.getString("type", "")) {
            case "point":
                return new PointLightEx().set(color, Vector3.Zero, intensity);
            case "directional":
                return new DirectionalLightEx().set(color.mul(intensity, intensity, intensity, 1), 0, 0, -1);
            case "spot":
                JsonValue spot = light.get("spot");
                float outer = spot != null ? spot.getFloat("outerConeAngle", MathUtils.PI / 4) : MathUtils.PI / 4;
                return new SpotLight().set(color, Vector3.Zero, new Vector3(0, 0, -1), intensity, outer * MathUtils.radiansToDegrees, 1);
            default:
                return null;
        }
    }
}
