// Stand-in for the JSR-184 class AnimationTrack: animates nothing; links a KeyframeSequence and an
// AnimationController to a target property. duplicate() shares the sequence and the controller.
package javax.microedition.m3g;

import java.util.Vector;

public class AnimationTrack extends Object3D
{
	KeyframeSequence sequence;
	AnimationController controller;
	int property;

	AnimationTrack(KeyframeSequence sequence, int property)
	{
		this.sequence = sequence;
		this.property = property;
	}

	Object3D newInstance()
	{
		return new AnimationTrack(sequence, property);
	}

	void copyTo(Object3D copy)
	{
		super.copyTo(copy);
		((AnimationTrack) copy).controller = controller;
	}

	void addReferences(Vector refs)
	{
		refs.addElement(sequence);
		addIfSet(refs, controller);
	}

	public KeyframeSequence getKeyframeSequence()
	{
		return sequence;
	}

	public AnimationController getController()
	{
		return controller;
	}

	public void setController(AnimationController controller)
	{
		this.controller = controller;
	}

	public int getTargetProperty()
	{
		return property;
	}
}
