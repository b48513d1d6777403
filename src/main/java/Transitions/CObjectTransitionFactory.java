/*
 * Builds object transitions by mapping a transition ID to a concrete effect class, then attaching
 * a compiled shader when the effect names one. createTransition first creates the instance with a
 * placeholder index of -1. If getShaderName returns a name, it looks that name up in a static map
 * from shader name to renderer index, and on a miss loads the shader from file through GLRenderer.
 * The map is shared by every transition, so each shader name is loaded once until cleanShaderCache
 * unloads all stored valid indices and empties it.
 */
package Transitions;

import Objects.CObject;

import OpenGL.GLRenderer;

import Runtime.Log;

import java.util.HashMap;
import java.util.Map;

public class CObjectTransitionFactory {
    // Cache der geladenen Shader-Indizes nach Shader-Name
    private static Map<String, Integer> shaderCache = new HashMap<>();

    /**
     * Unrecognised IDs fall back to the fade effect, just as the fade ID does, so every path here
     * constructs an instance.
     */
    private static CObjectTransition createTransitionInstance(CObject obj, CTransitionData data, boolean isFadeIn, int shaderIndex) {
        switch (data.transID) {
            case 1095978829:
                return new CTransitionObjectMosaic(obj, data, isFadeIn, shaderIndex);
            case 1280459603:
                return new CTransitionObjectScrolling(obj, data, isFadeIn, shaderIndex);
            case 1297043290:
                return new CTransitionObjectZoom(obj, data, isFadeIn, shaderIndex);
            case 1145979202:
                return new CTransitionObjectBands(obj, data, isFadeIn, shaderIndex);
            case 808535379:
                return new CTransitionObjectBack(obj, data, isFadeIn, shaderIndex);
            case 1380929348:
                return new CTransitionObjectDoor(obj, data, isFadeIn, shaderIndex);
            case 842089811:
                return new CTransitionObjectCell(obj, data, isFadeIn, shaderIndex);
            case 942687571:
                return new CTransitionObjectTurn(obj, data, isFadeIn, shaderIndex);
            case 858867027:
                return new CTransitionObjectWeft(obj, data, isFadeIn, shaderIndex);
            case 1514621274:
                return new CTransitionObjectZigzag(obj, data, isFadeIn, shaderIndex);

            case 808469843:
                return new CTransitionObjectAdvScrolling(obj, data, isFadeIn, shaderIndex);
            case 925910355:
                return new CTransitionObjectStretch(obj, data, isFadeIn, shaderIndex);
            case 892355923:
                return new CTransitionObjectOpen(obj, data, isFadeIn, shaderIndex);
            case 909133139:
                return new CTransitionObjectPush(obj, data, isFadeIn, shaderIndex);
            case 825247059:
                return new CTransitionObjectSquare(obj, data, isFadeIn, shaderIndex);
            case 842024275:
                return new CTransitionObjectTurn2(obj, data, isFadeIn, shaderIndex);
            case 825312595:
                return new CTransitionObjectZoom2(obj, data, isFadeIn, shaderIndex);
            case 875578707:
                return new CTransitionObjectZigzag2(obj, data, isFadeIn, shaderIndex);
            case 858801491:
                return new CTransitionObjectLine(obj, data, isFadeIn, shaderIndex);
            case 959464787:
                return new CTransitionObjectStretch2(obj, data, isFadeIn, shaderIndex);
            case 1162101062:
                return new CTransitionObjectFade(obj, data, isFadeIn, shaderIndex);

            // Fallback fuer alle anderen Transitions
            default:
                return new CTransitionObjectFade(obj, data, isFadeIn, shaderIndex);
        }
    }

    // Lade Shader getrennt nach Name und Uniforms
    private static int getShader(CObjectTransition transition)
    {
        // The shader name is the cache key, so different effects that name the same shader share
        // one loaded index.
        String shaderName = transition.getShaderName();
        // 1. Pruefe Cache
        if (shaderCache.containsKey(shaderName))
        {
            // A stored -1 from an earlier failed load is not returned. The code falls through and
            // tries again, and the put below overwrites that entry.
            Integer cachedIndex = shaderCache.get(shaderName);
            // Gib nur einen gueltigen Cache-Index zurueck
            if (cachedIndex != null && cachedIndex != -1)
            {
                return cachedIndex;
            }
        }

        // 2. Wenn nicht im Cache, pruefe, ob der Renderer bereit ist.
        if (GLRenderer.inst == null)
        {
            // Nothing is cached on this path, so a call made after the renderer exists can still
            // load the shader.
            Log.Log("ObjectTransitionFactory: Cannot load shader '" + shaderName + "', GLRenderer is not ready.");
            return -1;
        }

        // 3. Lade den Shader aus der Datei
        String[] uniforms = transition.getShaderUniforms();
        // A failed load gives -1 here, which is still stored and which createTransition treats as
        // failure.
        int newIndex = GLRenderer.inst.addShaderFromFile(shaderName, uniforms, true, false);

        // 4. Speichere das Ergebnis (auch -1) im Cache
        shaderCache.put(shaderName, newIndex);

        return newIndex;
    }

    public static CObjectTransition createTransition(CObject obj, CTransitionData data, boolean isFadeIn)
    {
        if (data == null) return null;

        // Erstelle eine Instanz der Transition-Logik.
        CObjectTransition transition = createTransitionInstance(obj, data, isFadeIn, -1); // Shader-Index wird spaeter gesetzt
        if (transition == null) return null;

        // Pruefe, ob die Transition einen Shader benoetigt.
        if (transition.getShaderName() == null)
        {
            // Effects without a shader name are returned with their shader index left at -1.
            Log.Log("ObjectTransitionFactory: Created simple (non-shader) transition for " + obj.hoOiList.oilName);
            return transition;
        }

        // Wenn ein Shader benoetigt wird, hole ihn fuer die erstellte Instanz.
        int shaderIndex = getShader(transition);
        // An effect whose shader cannot be loaded yields null instead of an effect without its
        // shader, so callers must handle a null result.
        if (shaderIndex == -1)
        {
            return null;
        }
        // The index is assigned after construction because getShaderName is an instance method, so
        // the instance must exist before its shader can be looked up.
        transition.shaderIndex = shaderIndex;

        Log.Log("ObjectTransitionFactory: Successfully created '" + transition.getClass().getSimpleName() + "' for " + obj.hoOiList.oilName);
        return transition;
    }

    // Bereinigt den Shader-Cache der Factory.
    public static void cleanShaderCache()
    {
        // Without a renderer nothing is unloaded, but the map is still cleared below so later
        // calls load every shader afresh.
        if (GLRenderer.inst != null)
        {
            for (int shaderIndex : shaderCache.values())
            {
                // Nur gueltige Shader-Indizes muessen entladen werden
                if (shaderIndex != -1)
                {
                    GLRenderer.inst.removeShader(shaderIndex);
                }
            }
        }
        // Clearing also drops stored -1 entries, so each name is looked up again on its next use.
        shaderCache.clear();
        Log.Log("ObjectTransitionFactory: Shader cache cleaned.");
    }
}
