package Extensions;

import Actions.CActExtension;

import Conditions.CCndExtension;

import Expressions.CValue;

import Objects.CExtension;

import RunLoop.CRun;

/**
 * Stand-in for the host runtime's base of extension objects: ho is the object that events are
 * pushed to, rh the run loop; the host calls the methods below.
 */
public abstract class CRunExtension
{
	public CExtension ho;
	public CRun rh;

	public void destroyRunObject(boolean bFast)
	{
	}

	public boolean condition(int num, CCndExtension cnd)
	{
		return false;
	}

	public void action(int num, CActExtension act)
	{
	}

	public CValue expression(int num)
	{
		return null;
	}

	public int getNumberOfConditions()
	{
		return 0;
	}

	public void pauseRunObject()
	{
	}

	public void continueRunObject()
	{
	}
}
