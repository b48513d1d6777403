package Banks;

/**
 * Stand-in for the host runtime's image: its size and hot spot.
 */
public class CImage
{
	public int width;
	public int height;
	public int xSpot;
	public int ySpot;

	public CImage(int width, int height, int xSpot, int ySpot)
	{
		this.width = width;
		this.height = height;
		this.xSpot = xSpot;
		this.ySpot = ySpot;
	}

	public int getXSpot()
	{
		return xSpot;
	}

	public int getYSpot()
	{
		return ySpot;
	}

	/** Size after scaling; angle is not applied by this stand-in. */
	public void getInfo(CImageInfo info, int angle, float scaleX, float scaleY)
	{
		info.width = (int) (width * Math.abs(scaleX));
		info.height = (int) (height * Math.abs(scaleY));
	}
}
