// Stand-in for the JSR-184 class Image2D: holds no pixels, only the format and size it was
// loaded with.
package javax.microedition.m3g;

public class Image2D extends Object3D
{
	public static final int RGB = 99;
	public static final int RGBA = 100;

	int format;
	int width;
	int height;

	Image2D(int format, int width, int height)
	{
		this.format = format;
		this.width = width;
		this.height = height;
	}

	Object3D newInstance()
	{
		return new Image2D(format, width, height);
	}
}
