package Transitions;

import Objects.CObject;

import OpenGL.GLRenderer;

/**
 * Object transition drawn by the "weft" shader. As in the screen weft, the low 16 bits of params
 * are the pattern.
 */
public class CTransitionObjectWeft extends CObjectTransition {

    private int pattern;

    public CTransitionObjectWeft(CObject ho, CTransitionData data, boolean isFadeIn, int shaderIndex) {
        super(ho, data, isFadeIn, shaderIndex);
        pattern = data.params & 0xFFFF;
    }

    @Override
    protected String getShaderName() {
        return "weft";
    }

    @Override
    protected String[] getShaderUniforms() {
        return new String[]{ // Must match order
                "u_progress", "u_pattern", "u_isFadeIn"
        };
    }

    @Override
    public void prepareShader() {
        if (shaderIndex != -1) {
            GLRenderer.inst.setEffectShader(shaderIndex);
            GLRenderer.inst.updateVariable1fbyIndex(0, currentProgress);
            GLRenderer.inst.updateVariable1ibyIndex(1, pattern);
            GLRenderer.inst.updateVariable1ibyIndex(2, isFadeIn?1:0);
            GLRenderer.inst.removeEffectShader();
        }
    }
}
