// Stand-in for the JSR-184 class PolygonMode: draws nothing; stores the culling mode.
package javax.microedition.m3g;

public class PolygonMode extends Object3D
{
	public static final int CULL_BACK = 160;
	public static final int CULL_FRONT = 161;
	public static final int CULL_NONE = 162;

	int culling = CULL_BACK;

	public PolygonMode()
	{
	}

	Object3D newInstance()
	{
		return new PolygonMode();
	}

	void copyTo(Object3D copy)
	{
		super.copyTo(copy);
		((PolygonMode) copy).culling = culling;
	}

	public void setCulling(int mode)
	{
		if (mode < CULL_BACK || mode > CULL_NONE)
			throw new IllegalArgumentException("invalid culling mode");
		culling = mode;
	}
}
