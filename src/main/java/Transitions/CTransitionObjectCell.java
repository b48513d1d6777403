/*
 * Feeds the "cell" shader a grid size for an object transition: columns come from params and rows
 * from reserved, plus the progress and the fade direction.
 */
package Transitions;

import Objects.CObject;

import OpenGL.GLRenderer;

public class CTransitionObjectCell extends CObjectTransition {

    private int cols;
    private int rows;

    public CTransitionObjectCell(CObject ho, CTransitionData data, boolean isFadeIn, int shaderIndex) {
        super(ho, data, isFadeIn, shaderIndex);
        cols = data.params;
        rows = data.reserved;
        // Zero or negative counts fall back to 10, so params 0 with reserved 4 gives a 10 by 4
        // grid.
        if (cols <= 0) cols = 10;
        if (rows <= 0) rows = 10;
    }

    @Override
    protected String getShaderName() {
        return "cell";
    }

    @Override
    protected String[] getShaderUniforms() {
        return new String[]{ // Must match order
                "u_progress", "u_cols", "u_rows", "u_isFadeIn"
        };
    }

    @Override
    public void prepareShader() {
        if (shaderIndex != -1) {
            GLRenderer.inst.setEffectShader(shaderIndex);
            GLRenderer.inst.updateVariable1fbyIndex(0, currentProgress);
            // The grid counts go to the shader as floats at indices 1 and 2, matching their places
            // in getShaderUniforms.
            GLRenderer.inst.updateVariable1fbyIndex(1, cols);
            GLRenderer.inst.updateVariable1fbyIndex(2, rows);
            GLRenderer.inst.updateVariable1ibyIndex(3, isFadeIn?1:0);
            GLRenderer.inst.removeEffectShader();
        }
    }
}
