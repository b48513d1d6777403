package net.mgsx.gltf.scene3d.attributes;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;

/**
 * Small replacement for gdx-gltf (served by no reachable registry), on libGDX's TextureAttribute:
 * the base colour, metallic-roughness and normal textures of a PBR material.
 */
public class PBRTextureAttribute extends TextureAttribute {
    /**
     * This stub registers only three PBR texture types, unlike gdx-gltf, whose PBRTextureAttribute
     * also has emissive and occlusion textures, among others.
     */
    public static final String BaseColorTextureAlias = "diffuseTexture";
    public static final long BaseColorTexture = register(BaseColorTextureAlias);
    public static final String MetallicRoughnessTextureAlias = "metallicRoughnessTexture";
    public static final long MetallicRoughnessTexture = register(MetallicRoughnessTextureAlias);
    public static final String NormalTextureAlias = "normalTexture";
    public static final long NormalTexture = register(NormalTextureAlias);

    static {
        Mask |= BaseColorTexture | MetallicRoughnessTexture | NormalTexture;
    }

    public PBRTextureAttribute(long type, Texture texture) {
        super(type, texture);
    }

    public static PBRTextureAttribute createBaseColorTexture(Texture texture) {
        return new PBRTextureAttribute(BaseColorTexture, texture);
    }

    public static PBRTextureAttribute createMetallicRoughnessTexture(Texture texture) {
        return new PBRTextureAttribute(MetallicRoughnessTexture, texture);
    }

    public static PBRTextureAttribute createNormalTexture(Texture texture) {
        return new PBRTextureAttribute(NormalTexture, texture);
    }
}
