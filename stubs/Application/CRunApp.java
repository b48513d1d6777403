package Application;

import Banks.CImageBank;

import OI.COIList;

/**
 * Stand-in for the host runtime's application: logical window size, image bank and object infos.
 */
public class CRunApp
{
	public int gaCxWin;
	public int gaCyWin;
	public CImageBank imageBank = new CImageBank();
	public COIList OIList = new COIList();
}
