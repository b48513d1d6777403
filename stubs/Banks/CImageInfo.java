package Banks;

/**
 * Stand-in for the host runtime's image info: the size of an image.
 */
public class CImageInfo
{
	public int width;
	public int height;
}
