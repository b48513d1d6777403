/*
 * Configures an object transition drawn by the "advanced_scrolling" shader, passing the shader the
 * current progress and a style number that is fixed at construction.
 */
package Transitions;

import Objects.CObject;

import OpenGL.GLRenderer;

import java.util.Random;

public class CTransitionObjectAdvScrolling extends CObjectTransition {

    private int style;

    public CTransitionObjectAdvScrolling(CObject ho, CTransitionData data, boolean isFadeIn, int shaderIndex) {
        super(ho, data, isFadeIn, shaderIndex);

        // A params value of 8 picks one of styles 0 to 7 at random, once per instance; any other
        // value is used directly as the style.
        if (data.params == 8) {
            Random random = new Random();
            style = random.nextInt(8);
        } else
            style = data.params;
    }

    @Override
    protected String getShaderName() {
        return "advanced_scrolling";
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
            GLRenderer.inst.setEffectShader(shaderIndex);
            GLRenderer.inst.updateVariable1fbyIndex(0, currentProgress);
            GLRenderer.inst.updateVariable1ibyIndex(1, style);
            GLRenderer.inst.removeEffectShader();
        }
    }
}
