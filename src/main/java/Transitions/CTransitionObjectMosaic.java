package Transitions;

import Objects.CObject;

import OpenGL.GLRenderer;

import java.util.Random;

/**
 * Object transition drawn by the "mosaic" shader on a grid of square cells sized from the object
 * image.
 */
public class CTransitionObjectMosaic extends CObjectTransition {

    private int cols;
    private int rows;
    private static final Random RNG = new Random();
    /**
     * The seed is drawn once per instance from the shared generator, so the pattern differs
     * between runs but stays fixed during one.
     */
    private float randomSeed = RNG.nextFloat();

    public CTransitionObjectMosaic(CObject ho, CTransitionData data, boolean isFadeIn, int shaderIndex) {
        super(ho, data, isFadeIn, shaderIndex);

        // Without an object, the transition uses a fixed 10x10 grid.
        if (ho == null) {
            // Default grid if object info is missing
            cols = 10; rows = 10;
            return;
        }

        float objW = ho.hoImgWidth;
        float objH = ho.hoImgHeight;

        // params is clamped to 1..100 and read as a percentage of the object's smaller side.
        final float sizePercentage = Math.max(1, Math.min(100, data.params)) / 100.0f;

        // Use the smaller dimension (min) so that cells are square.
        float cellSize = Math.min(objW, objH) * sizePercentage;

        // Apply the size correction factor (1.1666)
        final float dpiCorrectionFactor = 1.1666666f;
        // Worked example: a 200x100 image with params 20 gives 100 * 0.2 * 1.1666666, about 23.3.
        // That yields ceil(100/23.3) = 5 rows and ceil(200/23.3) = 9 cols.
        cellSize *= dpiCorrectionFactor;

        // Calculate the number of cells based on the actual object dimensions (objW, objH)
        // This ensures the grid covers the entire hoImgWidth/hoImgHeight
        rows = (int)(Math.ceil(objH / cellSize));
        cols = (int)(Math.ceil(objW / cellSize));

        // Ensure at least one cell per axis
        if (rows <= 0) rows = 1;
        if (cols <= 0) cols = 1;
    }

    @Override
    protected String getShaderName() {
        return "mosaic";
    }

    @Override
    protected String[] getShaderUniforms() {
        return new String[]{ // Must match order
                "u_progress",
                "u_cols",
                "u_rows",
                "u_isFadeIn",
                "u_random_seed"
        };
    }

    @Override
    public void prepareShader() {
        if (shaderIndex != -1) {
            GLRenderer.inst.setEffectShader(shaderIndex);
            GLRenderer.inst.updateVariable1fbyIndex(0, currentProgress);
            GLRenderer.inst.updateVariable1fbyIndex(1, cols);
            GLRenderer.inst.updateVariable1fbyIndex(2, rows);
            GLRenderer.inst.updateVariable1ibyIndex(3, isFadeIn ? 1 : 0);
            GLRenderer.inst.updateVariable1fbyIndex(4, randomSeed);
            GLRenderer.inst.removeEffectShader();
        }
    }
}
