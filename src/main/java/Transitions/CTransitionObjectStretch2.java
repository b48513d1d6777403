/*
 * Configures the "stretch2" shader for an object transition with the progress and a style; unlike
 * CTransitionObjectStretch, it sends no fade direction.
 */
package Transitions;

import Objects.CObject;

import OpenGL.GLRenderer;

public class CTransitionObjectStretch2 extends CObjectTransition {

    private int style;

    public CTransitionObjectStretch2(CObject ho, CTransitionData data, boolean isFadeIn, int shaderIndex) {
        super(ho, data, isFadeIn, shaderIndex);
        // params is used as the style without masking or a range check.
        style = data.params;
    }

    @Override
    protected String getShaderName() {
        return "stretch2";
    }

    @Override
    protected String[] getShaderUniforms() {
        return new String[]{ // Must match order
                "u_progress", "u_style"
        };
    }

    @Override
    public void prepareShader() {
        if (shaderIndex != -1) {
            // Index 0 takes the float progress and index 1 the int style.
            GLRenderer.inst.setEffectShader(shaderIndex);
            GLRenderer.inst.updateVariable1fbyIndex(0, currentProgress);
            GLRenderer.inst.updateVariable1ibyIndex(1, style);
            GLRenderer.inst.removeEffectShader();
        }
    }
}
