package Runtime;

import Application.CRunApp;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;

/**
 * Stand-in for the host runtime's main activity: inst is set when it is created, container is
 * the layout shown as its content, app is the running application, and initializeForView does
 * what the host's libGDX backend does, on the stand-in device of GdxDevice.
 */
public class MMFRuntime extends Activity
{
	public static MMFRuntime inst;

	public CRunApp app;
	public RelativeLayout container;
	public Object gdx;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		inst = this;
		container = new RelativeLayout(this);
		setContentView(container);
	}

	public View initializeForView(ApplicationListener listener, AndroidApplicationConfiguration config)
	{
		GLSurfaceView view = new GdxDevice.GLView(this);
		GdxDevice.install(this, view);
		// The backend calls create() once the surface exists.
		listener.create();
		return view;
	}
}
