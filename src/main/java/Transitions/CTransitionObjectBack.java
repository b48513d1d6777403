/*
 * Sets up an object transition rendered by the "back" shader, which receives the progress, the
 * params value as the style, and whether the object is fading in.
 */
package Transitions;

import Objects.CObject;

import OpenGL.GLRenderer;

public class CTransitionObjectBack extends CObjectTransition {

    private int style;

    public CTransitionObjectBack(CObject ho, CTransitionData data, boolean isFadeIn, int shaderIndex) {
        super(ho, data, isFadeIn, shaderIndex);
        style = data.params;
    }

    @Override
    protected String getShaderName() {
        return "back";
    }

    @Override
    protected String[] getShaderUniforms() {
        return new String[]{ // Must match order
                "u_progress", "u_style", "u_isFadeIn"
        };
    }

    @Override
    public void prepareShader() {
        // With shaderIndex -1 nothing is uploaded; otherwise the shader is selected, its uniforms
        // are set by their position in the getShaderUniforms list, and it is then released.
        if (shaderIndex != -1) {
            GLRenderer.inst.setEffectShader(shaderIndex);
            GLRenderer.inst.updateVariable1fbyIndex(0, currentProgress);
            GLRenderer.inst.updateVariable1ibyIndex(1, style);
            GLRenderer.inst.updateVariable1ibyIndex(2, isFadeIn?1:0);
            GLRenderer.inst.removeEffectShader();
        }
    }
}
