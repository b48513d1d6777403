/*
 * Passes the "line" shader a line count, an orientation and a scrolling mode, taken from params,
 * reserved and reserved2, along with the progress and the fade direction.
 */
package Transitions;

import Objects.CObject;

import OpenGL.GLRenderer;

public class CTransitionObjectLine extends CObjectTransition {

    private int num_lines;
    private int orientation;
    private int scrolling;

    public CTransitionObjectLine(CObject ho, CTransitionData data, boolean isFadeIn, int shaderIndex) {
        super(ho, data, isFadeIn, shaderIndex);
        num_lines = data.params;
        orientation = data.reserved;
        scrolling = data.reserved2;
        // Only the line count is guarded: values of zero or less become 1, while orientation and
        // scrolling are passed on unchecked.
        if (num_lines <= 0) num_lines = 1;
    }

    @Override
    protected String getShaderName() {
        return "line";
    }

    @Override
    protected String[] getShaderUniforms() {
        return new String[]{ // Must match order
                "u_progress",
                "u_num_lines",
                "u_orientation",
                "u_scrolling",
                "u_isFadeIn"
        };
    }

    @Override
    public void prepareShader() {
        if (shaderIndex != -1) {
            GLRenderer.inst.setEffectShader(shaderIndex);
            GLRenderer.inst.updateVariable1fbyIndex(0, currentProgress);
            // The line count is sent as a float at index 1; orientation, scrolling and isFadeIn
            // follow as ints at indices 2 to 4.
            GLRenderer.inst.updateVariable1fbyIndex(1, num_lines);
            GLRenderer.inst.updateVariable1ibyIndex(2, orientation);
            GLRenderer.inst.updateVariable1ibyIndex(3, scrolling);
            GLRenderer.inst.updateVariable1ibyIndex(4, isFadeIn?1:0);

            GLRenderer.inst.removeEffectShader();
        }
    }
}
