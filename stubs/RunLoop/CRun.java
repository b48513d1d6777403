package RunLoop;

import Application.CRunApp;

import Objects.CObject;

import Sprites.CSpriteGen;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host runtime's run loop: its objects, its app, its sprite list and the queue
 * of objects to destroy at the end of the frame.
 */
public class CRun
{
	public CRunApp rhApp;
	public CObject[] rhObjectList = new CObject[16];
	public CSpriteGen spriteGen;
	public final List<Integer> destroyList = new ArrayList<>();

	public void destroy_Add(int number)
	{
		destroyList.add(number);
	}

	public static void objectShow(CObject object)
	{
		if (object.ros != null)
			object.ros.obShow();
	}
}
