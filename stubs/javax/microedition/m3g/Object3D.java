// Stand-in for the JSR-184 class Object3D: draws nothing. Keeps the user ID, user object and
// animation track list, and computes find, getReferences and duplicate with the API's
// copy-or-share rules (each subclass adds its own references and copy rules).
package javax.microedition.m3g;

import java.util.Vector;

public abstract class Object3D
{
	int userID;
	Object userObject;
	Vector tracks = new Vector();

	Object3D()
	{
	}

	/** A new, empty object of the same class; duplicate() then fills it through copyTo. */
	abstract Object3D newInstance();

	/** Copies this object's own fields into a fresh copy; subclasses extend it. */
	void copyTo(Object3D copy)
	{
		copy.userID = userID;
		// The user object and the tracks are copied by reference.
		copy.userObject = userObject;
		for (int i = 0; i < tracks.size(); i++)
			copy.tracks.addElement(tracks.elementAt(i));
	}

	/** Appends the direct references other than the tracks (children, appearances, ...). */
	void addReferences(Vector refs)
	{
	}

	public final Object3D duplicate()
	{
		Object3D copy = newInstance();
		copyTo(copy);
		return copy;
	}

	public Object3D find(int userID)
	{
		if (this.userID == userID)
			return this;
		Vector refs = references();
		for (int i = 0; i < refs.size(); i++)
		{
			Object3D found = ((Object3D) refs.elementAt(i)).find(userID);
			if (found != null)
				return found;
		}
		return null;
	}

	public int getReferences(Object3D[] references)
	{
		Vector refs = references();
		int n = refs.size();
		if (references != null)
		{
			if (references.length < n)
				throw new IllegalArgumentException("array too small");
			refs.copyInto(references);
		}
		return n;
	}

	private Vector references()
	{
		Vector refs = new Vector();
		for (int i = 0; i < tracks.size(); i++)
			refs.addElement(tracks.elementAt(i));
		addReferences(refs);
		return refs;
	}

	static void addIfSet(Vector refs, Object3D ref)
	{
		if (ref != null)
			refs.addElement(ref);
	}

	public final int animate(int time)
	{
		// Nothing is animated; the result means "valid forever".
		return Integer.MAX_VALUE;
	}

	public final int getUserID()
	{
		return userID;
	}

	public final void setUserID(int userID)
	{
		this.userID = userID;
	}

	public final Object getUserObject()
	{
		return userObject;
	}

	public final void setUserObject(Object userObject)
	{
		this.userObject = userObject;
	}

	public final void addAnimationTrack(AnimationTrack animationTrack)
	{
		if (animationTrack == null)
			throw new NullPointerException();
		tracks.addElement(animationTrack);
	}

	public final void removeAnimationTrack(AnimationTrack animationTrack)
	{
		tracks.removeElement(animationTrack);
	}

	public final int getAnimationTrackCount()
	{
		return tracks.size();
	}

	public final AnimationTrack getAnimationTrack(int index)
	{
		return (AnimationTrack) tracks.elementAt(index);
	}
}
