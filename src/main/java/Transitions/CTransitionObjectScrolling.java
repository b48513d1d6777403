/*
 * Drives the "scrolling" shader for an object transition, uploading the progress, the style and
 * the fade direction.
 */
package Transitions;

import Objects.CObject;

import OpenGL.GLRenderer;

public class CTransitionObjectScrolling extends CObjectTransition {

    private int style;

    public CTransitionObjectScrolling(CObject ho, CTransitionData data, boolean isFadeIn, int shaderIndex) {
        super(ho, data, isFadeIn, shaderIndex);
        // The whole params value becomes the style, with no masking or range check, unlike the
        // random pick for params 8 in the advanced scrolling variant.
        style = data.params;
    }

    @Override
    protected String getShaderName() {
        return "scrolling";
    }

    @Override
    protected String[] getShaderUniforms() {
        return new String[]{ // Must match order
                "u_progress", "u_style", "u_isFadeIn"
        };
    }

    @Override
    public void prepareShader() {
        if (shaderIndex != -1) {
            // Uniforms must be set after the shader is selected and before it is released.
            GLRenderer.inst.setEffectShader(shaderIndex);
            GLRenderer.inst.updateVariable1fbyIndex(0, currentProgress);
            GLRenderer.inst.updateVariable1ibyIndex(1, style);
            GLRenderer.inst.updateVariable1ibyIndex(2, isFadeIn?1:0);
            GLRenderer.inst.removeEffectShader();
        }
    }
}
