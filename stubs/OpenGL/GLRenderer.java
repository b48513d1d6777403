package OpenGL;

import Banks.CImage;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host runtime's GL renderer. It draws and compiles nothing: it keeps the
 * shaders that were loaded, the uniform values sent to each, the draw calls that were asked for
 * and the last frame that the 3D engine pushed, so a run can read them.
 */
public class GLRenderer
{
	public static GLRenderer inst;

	/** A loaded shader: its file name, its uniform names and the last value sent to each. */
	public static class Shader
	{
		public final String name;
		public final String[] uniforms;
		public final Object[] values;

		Shader(String name, String[] uniforms)
		{
			this.name = name;
			this.uniforms = uniforms;
			this.values = new Object[uniforms.length];
		}
	}

	/** By index; a removed shader leaves null. */
	public final List<Shader> shaders = new ArrayList<>();
	public final List<String> calls = new ArrayList<>();
	public int currentShader = -1;
	private int renderTargets;

	public int lastFrameWidth;
	public int lastFrameHeight;
	public ByteBuffer lastFramePixels;
	public int framesPushed;

	public int addShaderFromFile(String name, String[] uniforms, boolean useTexCoord, boolean useBackground)
	{
		shaders.add(new Shader(name, uniforms));
		return shaders.size() - 1;
	}

	public void removeShader(int index)
	{
		shaders.set(index, null);
	}

	public void setEffectShader(int index)
	{
		currentShader = index;
	}

	public void removeEffectShader()
	{
		currentShader = -1;
	}

	public void updateVariable1fbyIndex(int index, float value)
	{
		shaders.get(currentShader).values[index] = value;
	}

	public void updateVariable1ibyIndex(int index, int value)
	{
		shaders.get(currentShader).values[index] = value;
	}

	public int beginObjectRender(int width, int height)
	{
		calls.add("beginObjectRender " + width + "x" + height);
		return ++renderTargets;
	}

	public void setBase(int x, int y)
	{
		calls.add("setBase " + x + "," + y);
	}

	public void renderScaledRotatedImage2(CImage image, boolean antialias, float angle, float scaleX, float scaleY, int alpha, int x, int y, int inkEffect, int inkEffectParam)
	{
		calls.add("renderScaledRotatedImage2 " + x + "," + y + " shader " + currentShader);
	}

	public void endObjectRender()
	{
		calls.add("endObjectRender");
	}

	public void setBackgroundUse(int shader)
	{
		calls.add("setBackgroundUse " + shader);
	}

	public void renderFboTexture(int renderID, int x, int y, int width, int height, int shader)
	{
		calls.add("renderFboTexture " + renderID + " at " + x + "," + y + " " + width + "x" + height + " shader " + shader);
	}

	public void pushGdxFramePixels(int width, int height, ByteBuffer pixels)
	{
		lastFrameWidth = width;
		lastFrameHeight = height;
		lastFramePixels = pixels;
		framesPushed++;
	}
}
