package Runtime;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.View;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.backends.android.DefaultAndroidFiles;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.utils.GdxNativesLoader;

import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the device under the host's libGDX backend. Gdx.app is an Android application,
 * Gdx.graphics measures the GL view and the time between frames, Gdx.files is libGDX's own
 * DefaultAndroidFiles on the activity's assets, and Gdx.gl/gl20/gl30 is an OpenGL stand-in: it
 * hands out names counting up, reports shaders compiled and linked and framebuffers complete,
 * gives sensible limits and draws nothing (it counts the draw calls). Clearing a framebuffer
 * fills it with the clear colour, and glReadPixels gives that colour back.
 */
public class GdxDevice
{
	private static int nextName = 1;
	private static long lastFrame;
	private static float deltaTime;
	private static int frames;
	private static int fps;
	private static long fpsStart;
	private static int boundFramebuffer;
	private static final float[] clearColor = new float[4];
	private static final Map<Integer, float[]> framebufferColors = new HashMap<>();

	/**
	 * The GL view with no GL thread behind it: the frames it would draw are the caller's, who calls
	 * the listener's render() as the GL thread would. Events queued for that thread run at once.
	 */
	public static class GLView extends GLSurfaceView
	{
		public int renderMode = RENDERMODE_CONTINUOUSLY;
		public boolean paused;

		public GLView(Context context)
		{
			super(context);
		}

		@Override
		public void setRenderMode(int renderMode)
		{
			this.renderMode = renderMode;
		}

		@Override
		public void onPause()
		{
			paused = true;
		}

		@Override
		public void onResume()
		{
			paused = false;
		}

		@Override
		public void queueEvent(Runnable event)
		{
			event.run();
		}
	}

	public static void install(Activity activity, View view)
	{
		GdxNativesLoader.load();
		lastFrame = 0;
		Gdx.app = (Application) Proxy.newProxyInstance(Application.class.getClassLoader(), new Class<?>[] {Application.class}, (proxy, method, args) -> {
			switch (method.getName()) {
				case "getType": return Application.ApplicationType.Android;
				case "getGraphics": return Gdx.graphics;
				case "getFiles": return Gdx.files;
				case "log": case "error": case "debug":
					System.out.println(args[0] + ": " + args[1]);
					return null;
				default: return zero(method.getReturnType());
			}
		});
		Gdx.graphics = (Graphics) Proxy.newProxyInstance(Graphics.class.getClassLoader(), new Class<?>[] {Graphics.class}, (proxy, method, args) -> {
			switch (method.getName()) {
				case "getWidth": case "getBackBufferWidth": return view.getWidth();
				case "getHeight": case "getBackBufferHeight": return view.getHeight();
				case "getDeltaTime": return frame();
				case "getFramesPerSecond": return fps;
				case "getDisplayMode": return new Graphics.DisplayMode(view.getWidth(), view.getHeight(), 60, 32) {};
				case "isGL30Available": return true;
				case "getGL20": case "getGL30": return Gdx.gl30;
				case "getType": return Graphics.GraphicsType.AndroidGL;
				default: return zero(method.getReturnType());
			}
		});
		Gdx.files = new DefaultAndroidFiles(activity.getAssets(), activity, false);
		Gdx.gl30 = (GL30) Proxy.newProxyInstance(GL30.class.getClassLoader(), new Class<?>[] {GL30.class}, (proxy, method, args) -> gl(method.getName(), method.getReturnType(), args));
		Gdx.gl = Gdx.gl20 = Gdx.gl30;
	}

	/** The GL thread reads the delta time once a frame: the time since the previous frame. */
	private static float frame()
	{
		long now = System.nanoTime();
		deltaTime = lastFrame == 0 ? 0 : (now - lastFrame) / 1e9f;
		lastFrame = now;
		frames++;
		if (now - fpsStart > 1_000_000_000L) {
			fps = frames;
			frames = 0;
			fpsStart = now;
		}
		return deltaTime;
	}

	/** Draw calls asked of the GL so far. */
	public static int drawCalls;

	private static Object gl(String name, Class<?> type, Object[] args)
	{
		if (name.startsWith("glDraw")) drawCalls++;
		if (name.startsWith("glGen") || name.startsWith("glCreate") || name.endsWith("Location")) {
			if (args != null && args.length == 2 && args[1] instanceof IntBuffer) {
				IntBuffer names = (IntBuffer) args[1];
				for (int i = 0; i < (Integer) args[0]; i++) names.put(names.position() + i, nextName++);
				return null;
			}
			return nextName++;
		}
		switch (name) {
			case "glGetShaderiv":
			case "glGetProgramiv": {
				int pname = (Integer) args[1];
				((IntBuffer) args[2]).put(0, pname == GL20.GL_COMPILE_STATUS || pname == GL20.GL_LINK_STATUS ? 1 : 0);
				return null;
			}
			case "glGetIntegerv": {
				int pname = (Integer) args[0];
				int value = pname == GL20.GL_MAX_TEXTURE_SIZE ? 4096 : pname == GL20.GL_MAX_VERTEX_ATTRIBS || pname == GL20.GL_MAX_TEXTURE_IMAGE_UNITS ? 16 : 0;
				((IntBuffer) args[1]).put(0, value);
				return null;
			}
			case "glCheckFramebufferStatus":
				return GL20.GL_FRAMEBUFFER_COMPLETE;
			case "glBindFramebuffer":
				boundFramebuffer = (Integer) args[1];
				return null;
			case "glClearColor":
				for (int i = 0; i < 4; i++) clearColor[i] = (Float) args[i];
				return null;
			case "glClear":
				if (((Integer) args[0] & GL20.GL_COLOR_BUFFER_BIT) != 0) framebufferColors.put(boundFramebuffer, clearColor.clone());
				return null;
			case "glReadPixels": {
				float[] color = framebufferColors.getOrDefault(boundFramebuffer, new float[4]);
				ByteBuffer out = (ByteBuffer) args[6];
				int count = (Integer) args[2] * (Integer) args[3];
				for (int i = 0; i < count; i++)
					for (int c = 0; c < 4; c++) out.put(i * 4 + c, (byte) Math.round(color[c] * 255));
				return null;
			}
			default:
				return zero(type);
		}
	}

	private static Object zero(Class<?> type)
	{
		if (type == boolean.class) return false;
		if (type == int.class) return 0;
		if (type == long.class) return 0L;
		if (type == float.class) return 0f;
		if (type == double.class) return 0d;
		if (type == String.class) return "";
		return null;
	}
}
