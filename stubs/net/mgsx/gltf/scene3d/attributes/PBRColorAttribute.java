package net.mgsx.gltf.scene3d.attributes;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;

/**
 * Small replacement for gdx-gltf (served by no reachable registry), on libGDX's ColorAttribute:
 * its types (AmbientLight, Fog, Diffuse, ...) and creators are libGDX's own.
 */
public class PBRColorAttribute extends ColorAttribute {
    public PBRColorAttribute(long type, Color color) {
        super(type, color);
    }
}
