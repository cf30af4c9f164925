// Stand-in for the JSR-184 class SkinnedMesh: draws nothing; holds the skeleton Group, which
// duplicate() duplicates (the appearance stays shared).
package javax.microedition.m3g;

import java.util.Vector;

public class SkinnedMesh extends Mesh
{
	Group skeleton;

	SkinnedMesh(Group skeleton)
	{
		setSkeleton(skeleton);
	}

	final void setSkeleton(Group skeleton)
	{
		this.skeleton = skeleton;
		skeleton.parent = this;
	}

	Object3D newInstance()
	{
		return new SkinnedMesh((Group) skeleton.duplicate());
	}

	void addReferences(Vector refs)
	{
		super.addReferences(refs);
		refs.addElement(skeleton);
	}
}
