package Transitions;

import Objects.CObject;

import OpenGL.GLRenderer;

/**
 * Object transition drawn by the "zoom2" shader. As in the screen zoom2, a params value of 1 runs
 * the zoom the other way.
 */
public class CTransitionObjectZoom2 extends CObjectTransition {

    private int reverse;

    public CTransitionObjectZoom2(CObject ho, CTransitionData data, boolean isFadeIn, int shaderIndex) {
        super(ho, data, isFadeIn, shaderIndex);
        reverse = data.params == 1 ? 1 : 0;
    }

    @Override
    protected String getShaderName() {
        return "zoom2";
    }

    @Override
    protected String[] getShaderUniforms() {
        return new String[]{ // Must match order
                "u_progress", "u_reverse", "u_isFadeIn"
        };
    }

    @Override
    public void prepareShader() {
        if (shaderIndex != -1) {
            GLRenderer.inst.setEffectShader(shaderIndex);
            GLRenderer.inst.updateVariable1fbyIndex(0, currentProgress);
            GLRenderer.inst.updateVariable1ibyIndex(1, reverse);
            GLRenderer.inst.updateVariable1ibyIndex(2, isFadeIn?1:0);
            GLRenderer.inst.removeEffectShader();
        }
    }
}
