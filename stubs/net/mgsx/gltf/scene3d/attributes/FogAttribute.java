package net.mgsx.gltf.scene3d.attributes;

import com.badlogic.gdx.graphics.g3d.Attribute;
import com.badlogic.gdx.math.Vector3;

/**
 * Small replacement for gdx-gltf (served by no reachable registry), on libGDX's Attribute: the fog
 * equation of an environment as near, far and exponent.
 */
public class FogAttribute extends Attribute {
    public static final String FogEquationAlias = "fogEquation";
    public static final long FogEquation = register(FogEquationAlias);

    public final Vector3 value = new Vector3();

    public FogAttribute(long type) {
        super(type);
    }

    public FogAttribute set(float near, float far, float exponent) {
        value.set(near, far, exponent);
        return this;
    }

    @Override
    public Attribute copy() {
        return new FogAttribute(type).set(value.x, value.y, value.z);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + value.hashCode();
    }

    @Override
    public int compareTo(Attribute o) {
        if (type != o.type) return Long.compare(type, o.type);
        Vector3 other = ((FogAttribute) o).value;
        if (value.x != other.x) return Float.compare(value.x, other.x);
        if (value.y != other.y) return Float.compare(value.y, other.y);
        return Float.compare(value.z, other.z);
    }
}
