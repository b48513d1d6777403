/*
 * Sets up the "stretch" shader for an object transition, handing it the progress, the fade
 * direction and the params value as the style.
 */
package Transitions;

import Objects.CObject;

import OpenGL.GLRenderer;

public class CTransitionObjectStretch extends CObjectTransition {

    private int style;

    public CTransitionObjectStretch(CObject ho, CTransitionData data, boolean isFadeIn, int shaderIndex) {
        super(ho, data, isFadeIn, shaderIndex);
        style = data.params;
    }

    @Override
    protected String getShaderName() {

        return "stretch";
    }

    @Override
    protected String[] getShaderUniforms() {
        return new String[]{ // Must match order
                "u_progress", "u_isFadeIn", "u_style"
        };
    }

    @Override
    public void prepareShader() {
        if (shaderIndex != -1) {
            GLRenderer.inst.setEffectShader(shaderIndex);
            // Here the fade flag comes before the style, at index 1, because getShaderUniforms
            // lists u_isFadeIn second; changing only one of the two lists would swap the two ints.
            GLRenderer.inst.updateVariable1fbyIndex(0, currentProgress);
            GLRenderer.inst.updateVariable1ibyIndex(1, isFadeIn?1:0);
            GLRenderer.inst.updateVariable1ibyIndex(2, style);
            GLRenderer.inst.removeEffectShader();
        }
    }
}
