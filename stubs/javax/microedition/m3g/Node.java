// Stand-in for the JSR-184 class Node: draws nothing; stores the parent and the rendering flag.
package javax.microedition.m3g;

public abstract class Node extends Transformable
{
	Node parent;
	boolean renderingEnabled = true;

	Node()
	{
	}

	void copyTo(Object3D copy)
	{
		super.copyTo(copy);
		// A duplicate has no parent.
		((Node) copy).renderingEnabled = renderingEnabled;
	}

	public void setRenderingEnable(boolean enable)
	{
		renderingEnabled = enable;
	}
}
