/*
 * Configures the "fade" shader for an object transition; it reads no extra fields from the
 * transition data and uploads only the progress and the fade direction.
 */
package Transitions;

import Objects.CObject;

import OpenGL.GLRenderer;

public class CTransitionObjectFade extends CObjectTransition {

    public CTransitionObjectFade(CObject ho, CTransitionData data, boolean isFadeIn, int shaderIndex) {
        super(ho, data, isFadeIn, shaderIndex);
    }

    @Override
    protected String getShaderName() {
        return "fade";
    }

    @Override
    protected String[] getShaderUniforms() {
        return new String[]{"u_progress", "u_isFadeIn"};
    }

    @Override
    public void prepareShader() {
        if (shaderIndex != -1) {
            GLRenderer.inst.setEffectShader(shaderIndex);
            GLRenderer.inst.updateVariable1fbyIndex(0, currentProgress);
            // isFadeIn is sent as integer 1 or 0 to fill the shader's second uniform.
            GLRenderer.inst.updateVariable1ibyIndex(1, isFadeIn?1:0);
            GLRenderer.inst.removeEffectShader();
        }
    }
}
