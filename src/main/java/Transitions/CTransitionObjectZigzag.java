package Transitions;

import Objects.CObject;

import OpenGL.GLRenderer;

/**
 * Object transition drawn by the "zigzag" shader, read as the screen zigzag reads it: params is
 * the cell size in percent (clamped to 1..100), the low word of reserved the scan mode and its
 * high word the option flags.
 */
public class CTransitionObjectZigzag extends CObjectTransition {

    private float cellSize;
    private int mode;
    private int flags;

    public CTransitionObjectZigzag(CObject ho, CTransitionData data, boolean isFadeIn, int shaderIndex) {
        super(ho, data, isFadeIn, shaderIndex);
        cellSize = Math.max(1, Math.min(100, data.params)) / 100.0f;
        mode = (short) (data.reserved & 0xFFFF);
        flags = (data.reserved >> 16) & 0xFFFF;
    }

    @Override
    protected String getShaderName() {
        return "zigzag";
    }

    @Override
    protected String[] getShaderUniforms() {
        return new String[]{ // Must match order
                "u_progress", "u_cell_size", "u_mode", "u_flags", "u_isFadeIn"
        };
    }

    @Override
    public void prepareShader() {
        if (shaderIndex != -1) {
            GLRenderer.inst.setEffectShader(shaderIndex);
            GLRenderer.inst.updateVariable1fbyIndex(0, currentProgress);
            GLRenderer.inst.updateVariable1fbyIndex(1, cellSize);
            GLRenderer.inst.updateVariable1ibyIndex(2, mode);
            GLRenderer.inst.updateVariable1ibyIndex(3, flags);
            GLRenderer.inst.updateVariable1ibyIndex(4, isFadeIn?1:0);
            GLRenderer.inst.removeEffectShader();
        }
    }
}
