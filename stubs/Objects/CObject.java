package Objects;

import OI.CObjInfo;

import RunLoop.CRun;

import Sprites.CRSpr;

/**
 * Stand-in for the host runtime's object: where it is, its image size, its flags and state.
 */
public class CObject
{
	public CRun hoAdRunHeader;
	public int hoNumber;
	public int hoLayer;
	public int hoX;
	public int hoY;
	public int hoImgWidth;
	public int hoImgHeight;
	public int hoFlags;
	public boolean hoCallRoutine;
	public CObjInfo hoOiList = new CObjInfo();
	public CRCom roc = new CRCom();
	public CRSpr ros = new CRSpr();
	public int modifCount;

	/** Tells the host that the object changed and must be redrawn. */
	public void modif()
	{
		modifCount++;
	}
}
