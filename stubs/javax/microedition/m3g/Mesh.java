// Stand-in for the JSR-184 class Mesh: draws nothing and has no vertex data; holds one
// submesh's Appearance, which duplicate() shares.
package javax.microedition.m3g;

import java.util.Vector;

public class Mesh extends Node
{
	Appearance[] appearances = new Appearance[1];

	Mesh()
	{
	}

	Object3D newInstance()
	{
		return new Mesh();
	}

	void copyTo(Object3D copy)
	{
		super.copyTo(copy);
		System.arraycopy(appearances, 0, ((Mesh) copy).appearances, 0, appearances.length);
	}

	void addReferences(Vector refs)
	{
		for (int i = 0; i < appearances.length; i++)
			addIfSet(refs, appearances[i]);
	}

	public Appearance getAppearance(int index)
	{
		if (index < 0 || index >= appearances.length)
			throw new IndexOutOfBoundsException();
		return appearances[index];
	}
}
