/*
 * Configures the "square" shader for an object transition, with a hole size and a zoom mode taken
 * from reserved and reserved2.
 */
package Transitions;

import Objects.CObject;

import OpenGL.GLRenderer;

public class CTransitionObjectSquare extends CObjectTransition {

    private float holeSize;
    private int zoomMode;

    public CTransitionObjectSquare(CObject ho, CTransitionData data, boolean isFadeIn, int shaderIndex) {
        super(ho, data, isFadeIn, shaderIndex);

        // reserved is clamped to 0..100 and scaled to a fraction, so 150 becomes 1.0 and 25
        // becomes 0.25.
        holeSize = Math.max(0, Math.min(100, data.reserved)) / 100.0f;
        // zoomMode is passed through unchecked.
        zoomMode = data.reserved2;
    }

    @Override
    protected String getShaderName() {
        return "square";
    }

    @Override
    protected String[] getShaderUniforms() {
        return new String[]{ // Must match order
                "u_progress", "u_isFadeIn", "u_hole_size", "u_zoom_mode"
        };
    }

    @Override
    public void prepareShader() {
        if (shaderIndex != -1) {
            GLRenderer.inst.setEffectShader(shaderIndex);
            GLRenderer.inst.updateVariable1fbyIndex(0, currentProgress);
            GLRenderer.inst.updateVariable1ibyIndex(1, isFadeIn?1:0);
            // The hole size is uploaded as a float at index 2, between the integer fade flag and
            // the zoom mode.
            GLRenderer.inst.updateVariable1fbyIndex(2, holeSize);
            GLRenderer.inst.updateVariable1ibyIndex(3, zoomMode);
            GLRenderer.inst.removeEffectShader();
        }
    }
}
