package Extensions;

import RunLoop.CCreateObjectInfo;

import Runtime.MMFRuntime;

import Services.CBinaryFile;

import android.view.View;

/**
 * Stand-in for the host runtime's base of extensions that show an Android view: setView adds the
 * view to the runtime's container, and null detaches the view it holds.
 */
public abstract class CRunViewExtension extends CRunExtension
{
	public View view;

	public void createRunView(CBinaryFile file, CCreateObjectInfo cob, int version)
	{
	}

	public void setView(View newView)
	{
		if (view != null && view.getParent() != null)
			MMFRuntime.inst.container.removeView(view);
		view = newView;
		if (view != null)
			MMFRuntime.inst.container.addView(view);
	}
}
