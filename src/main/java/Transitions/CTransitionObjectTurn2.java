/*
 * Configures the "turn2" shader for an object transition with a turn count, a direction and the
 * object's aspect ratio; it has no draw mode, so its uniform indices differ from those of the turn
 * variant.
 */
package Transitions;

import Objects.CObject;

import OpenGL.GLRenderer;

public class CTransitionObjectTurn2 extends CObjectTransition
{
    private float turns;
    private int direction;

    public CTransitionObjectTurn2(CObject ho, CTransitionData data, boolean isFadeIn, int shaderIndex)
    {
        super(ho, data, isFadeIn, shaderIndex);

        // Non-positive params fall back to one turn.
        turns = (data.params > 0) ? data.params : 1.0f;
        direction = data.reserved;
    }

    @Override
    protected String getShaderName()
    {
        return "turn2";
    }

    @Override
    protected String[] getShaderUniforms()
    {
        return new String[]{"u_progress", "u_isFadeIn", "u_turns", "u_direction", "u_aspect_ratio"
        };
    }

    @Override
    public void prepareShader()
    {
        if (shaderIndex != -1) {
            GLRenderer.inst.setEffectShader(shaderIndex);

            GLRenderer.inst.updateVariable1fbyIndex(0, currentProgress);
            GLRenderer.inst.updateVariable1ibyIndex(1, isFadeIn ? 1 : 0);
            GLRenderer.inst.updateVariable1fbyIndex(2, turns);
            GLRenderer.inst.updateVariable1ibyIndex(3, direction);

            // Stays 1 when there is no object or its height is zero; otherwise it is width over
            // height, so 64 by 128 gives 0.5.
            float aspectRatio = 1.0f;
            if (ho != null && ho.hoImgHeight > 0) {
                aspectRatio = (float) ho.hoImgWidth / (float) ho.hoImgHeight;
            }
            // The aspect ratio sits at index 4 here, not 5 as in the turn variant.
            GLRenderer.inst.updateVariable1fbyIndex(4, aspectRatio);

            GLRenderer.inst.removeEffectShader();
        }
    }
}
