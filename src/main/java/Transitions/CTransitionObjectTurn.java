/*
 * Drives the "turn" shader for an object transition: a turn count from params, a draw mode from
 * reserved, a direction from reserved2, and an aspect ratio recomputed each time the shader is
 * prepared.
 */
package Transitions;

import Objects.CObject;

import OpenGL.GLRenderer;

public class CTransitionObjectTurn extends CObjectTransition {

    private float turns;
    private int drawMode;
    private int direction;

    public CTransitionObjectTurn(CObject ho, CTransitionData data, boolean isFadeIn, int shaderIndex) {
        super(ho, data, isFadeIn, shaderIndex);
        // A params value of zero or less becomes one turn; positive values convert to float
        // unchanged, so params 3 gives 3.0.
        turns = data.params > 0 ? data.params : 1.0f;
        drawMode = data.reserved;
        direction = data.reserved2;
    }

    @Override
    protected String getShaderName() {
        return "turn";
    }

    @Override
    protected String[] getShaderUniforms() {
        return new String[]{ // Must match order
                "u_progress",
                "u_isFadeIn",
                "u_turns",
                "u_draw_mode",
                "u_direction",
                "u_aspect_ratio"
        };
    }

    @Override
    public void prepareShader() {
        if (shaderIndex != -1) {
            GLRenderer.inst.setEffectShader(shaderIndex);
            GLRenderer.inst.updateVariable1fbyIndex(0, currentProgress);
            GLRenderer.inst.updateVariable1ibyIndex(1, isFadeIn?1:0);
            // turns is sent as a float; drawMode and direction follow as ints at indices 3 and 4.
            GLRenderer.inst.updateVariable1fbyIndex(2, turns);
            GLRenderer.inst.updateVariable1ibyIndex(3, drawMode);
            GLRenderer.inst.updateVariable1ibyIndex(4, direction);

            // Calculate aspect ratio for the object; with no object (GhostRenderer clears it) it
            // stays 1.
            float aspectRatio = 1.0f;
            // The height check avoids division by zero; an object 200 wide and 100 high yields
            // 2.0.
            if (ho != null && ho.hoImgHeight > 0) {
                aspectRatio = (float) ho.hoImgWidth / (float) ho.hoImgHeight;
            }
            GLRenderer.inst.updateVariable1fbyIndex(5, aspectRatio);
            
            GLRenderer.inst.removeEffectShader();
        }
    }
}
