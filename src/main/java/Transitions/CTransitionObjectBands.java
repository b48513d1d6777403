/*
 * Drives the "bands" shader for an object transition, with the style and the band count unpacked
 * from a single params integer.
 */
package Transitions;

import Objects.CObject;

import OpenGL.GLRenderer;

public class CTransitionObjectBands extends CObjectTransition {

    private int style;
    private int num_bands;

    public CTransitionObjectBands(CObject ho, CTransitionData data, boolean isFadeIn, int shaderIndex) {
        super(ho, data, isFadeIn, shaderIndex);
        // The high 16 bits hold the style and the low 16 bits the band count, so params 0x00020005
        // gives style 2 and 5 bands.
        style=  (data.params >>> 16) & 0xFFFF;
        num_bands = data.params & 0xFFFF;
        // A low half of zero becomes 1 band; the mask cannot yield a negative count.
        if (num_bands <= 0) num_bands = 1;
    }

    @Override
    protected String getShaderName() {
        return "bands";
    }

    @Override
    protected String[] getShaderUniforms() {
        return new String[]{ // Must match order
                "u_progress", "u_style", "u_num_bands", "u_isFadeIn"
        };
    }

    @Override
    public void prepareShader() {
        if (shaderIndex != -1) {
            GLRenderer.inst.setEffectShader(shaderIndex);
            GLRenderer.inst.updateVariable1fbyIndex(0, currentProgress);
            GLRenderer.inst.updateVariable1ibyIndex(1, style);
            // The band count is uploaded as a float, while the style is sent as an int.
            GLRenderer.inst.updateVariable1fbyIndex(2, num_bands);
            GLRenderer.inst.updateVariable1ibyIndex(3, isFadeIn?1:0);
            GLRenderer.inst.removeEffectShader();
        }
    }
}
