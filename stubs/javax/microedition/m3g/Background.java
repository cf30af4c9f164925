// Stand-in for the JSR-184 class Background: clears nothing; stores the colour and clear flags.
package javax.microedition.m3g;

public class Background extends Object3D
{
	int color;
	boolean colorClear = true;
	boolean depthClear = true;

	public Background()
	{
	}

	Object3D newInstance()
	{
		return new Background();
	}

	void copyTo(Object3D copy)
	{
		super.copyTo(copy);
		Background b = (Background) copy;
		b.color = color;
		b.colorClear = colorClear;
		b.depthClear = depthClear;
	}

	public void setColor(int ARGB)
	{
		color = ARGB;
	}

	public void setColorClearEnable(boolean enable)
	{
		colorClear = enable;
	}

	public void setDepthClearEnable(boolean enable)
	{
		depthClear = enable;
	}
}
