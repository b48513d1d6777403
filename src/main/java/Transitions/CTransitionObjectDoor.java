/*
 * Sets up the "door" shader for an object transition, giving it the progress, a style and the fade
 * direction.
 */
package Transitions;

import Objects.CObject;

import OpenGL.GLRenderer;

public class CTransitionObjectDoor extends CObjectTransition {

    private int style;

    public CTransitionObjectDoor(CObject ho, CTransitionData data, boolean isFadeIn, int shaderIndex) {
        super(ho, data, isFadeIn, shaderIndex);
        // Only the low 16 bits of params form the style, so params 0x00010003 yields style 3.
        style = data.params & 0xFFFF;
    }

    @Override
    protected String getShaderName() {
        return "door";
    }

    @Override
    protected String[] getShaderUniforms() {
        return new String[]{ // Must match order
                "u_progress", "u_style", "u_isFadeIn"
        };
    }

    @Override
    public void prepareShader() {
        // Uniforms are written only while the shader is selected, between setEffectShader and
        // removeEffectShader.
        if (shaderIndex != -1) {
            GLRenderer.inst.setEffectShader(shaderIndex);
            GLRenderer.inst.updateVariable1fbyIndex(0, currentProgress);
            GLRenderer.inst.updateVariable1ibyIndex(1, style);
            GLRenderer.inst.updateVariable1ibyIndex(2, isFadeIn?1:0);
            GLRenderer.inst.removeEffectShader();
        }
    }
}
