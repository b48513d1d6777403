package Transitions;

import Objects.CObject;

import OpenGL.GLRenderer;

/**
 * Object transition drawn by the "zoom" shader. Like the screen zoom, it reads no parameter; the
 * shader receives only the progress and the direction.
 */
public class CTransitionObjectZoom extends CObjectTransition {

    public CTransitionObjectZoom(CObject ho, CTransitionData data, boolean isFadeIn, int shaderIndex) {
        super(ho, data, isFadeIn, shaderIndex);
    }

    @Override
    protected String getShaderName() {
        return "zoom";
    }

    @Override
    protected String[] getShaderUniforms() {
        return new String[]{ // Must match order
                "u_progress", "u_isFadeIn"
        };
    }

    @Override
    public void prepareShader() {
        if (shaderIndex != -1) {
            GLRenderer.inst.setEffectShader(shaderIndex);
            GLRenderer.inst.updateVariable1fbyIndex(0, currentProgress);
            GLRenderer.inst.updateVariable1ibyIndex(1, isFadeIn?1:0);
            GLRenderer.inst.removeEffectShader();
        }
    }
}
