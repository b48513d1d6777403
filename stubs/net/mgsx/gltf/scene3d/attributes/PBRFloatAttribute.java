package net.mgsx.gltf.scene3d.attributes;

import com.badlogic.gdx.graphics.g3d.attributes.FloatAttribute;

/**
 * Small replacement for gdx-gltf (served by no reachable registry), on libGDX's FloatAttribute:
 * adds the normal map scale; shininess is libGDX's own.
 */
public class PBRFloatAttribute extends FloatAttribute {
    public static final String NormalScaleAlias = "normalScale";
    public static final long NormalScale = register(NormalScaleAlias);

    public PBRFloatAttribute(long type, float value) {
        super(type, value);
    }

    public static PBRFloatAttribute createNormalScale(float normalScale) {
        return new PBRFloatAttribute(NormalScale, normalScale);
    }
}
