package Transitions;

import Objects.CObject;

import OpenGL.GLRenderer;

/**
 * Object transition drawn by the "zigzag2" shader, read as the screen zigzag2 reads it: params 1
 * selects vertical strips, and reserved is the strip count, kept at 1 or more.
 */
public class CTransitionObjectZigzag2 extends CObjectTransition {

    private int direction;
    private int num_lines;

    public CTransitionObjectZigzag2(CObject ho, CTransitionData data, boolean isFadeIn, int shaderIndex) {
        super(ho, data, isFadeIn, shaderIndex);
        direction = data.params == 1 ? 1 : 0;
        num_lines = data.reserved;
        if (num_lines <= 0) num_lines = 1;
    }

    @Override
    protected String getShaderName() {
        return "zigzag2";
    }

    @Override
    protected String[] getShaderUniforms() {
        return new String[]{ // Must match order
                "u_progress", "u_direction", "u_num_lines", "u_isFadeIn"
        };
    }

    @Override
    public void prepareShader() {
        if (shaderIndex != -1) {
            GLRenderer.inst.setEffectShader(shaderIndex);
            GLRenderer.inst.updateVariable1fbyIndex(0, currentProgress);
            GLRenderer.inst.updateVariable1ibyIndex(1, direction);
            GLRenderer.inst.updateVariable1fbyIndex(2, num_lines);
            GLRenderer.inst.updateVariable1ibyIndex(3, isFadeIn?1:0);
            GLRenderer.inst.removeEffectShader();
        }
    }
}
