// Stand-in for the JSR-184 class Group: draws nothing; holds children, which duplicate() copies
// recursively.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node
{
	Vector children = new Vector();

	/**
	 * Package-private here, unlike the JSR-184 Group, whose constructor is public.
	 */
	Group()
	{
	}

	Object3D newInstance()
	{
		return new Group();
	}

	void copyTo(Object3D copy)
	{
		super.copyTo(copy);
		for (int i = 0; i < children.size(); i++)
			((Group) copy).addChild((Node) ((Node) children.elementAt(i)).duplicate());
	}

	void addReferences(Vector refs)
	{
		for (int i = 0; i < children.size(); i++)
			refs.addElement(children.elementAt(i));
	}

	public void addChild(Node child)
	{
		if (child == null)
			throw new NullPointerException();
		if (child == this || child instanceof World || (child.parent != null && child.parent != this))
			throw new IllegalArgumentException("invalid child");
		if (child.parent == this)
			return;
		child.parent = this;
		children.addElement(child);
	}
}
