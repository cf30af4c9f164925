// Stand-in for the JSR-184 class AnimationController: animates nothing; stores speed, weight,
// position and active interval.
package javax.microedition.m3g;

public class AnimationController extends Object3D
{
	float speed = 1;
	float weight = 1;
	float refSequenceTime;
	int refWorldTime;
	int activeStart;
	int activeEnd;

	public AnimationController()
	{
	}

	Object3D newInstance()
	{
		return new AnimationController();
	}

	void copyTo(Object3D copy)
	{
		super.copyTo(copy);
		AnimationController c = (AnimationController) copy;
		c.speed = speed;
		c.weight = weight;
		c.refSequenceTime = refSequenceTime;
		c.refWorldTime = refWorldTime;
		c.activeStart = activeStart;
		c.activeEnd = activeEnd;
	}

	/**
	 * The reference sequence time is left as it was here; JSR-184 moves it so playback does not
	 * jump.
	 */
	public void setSpeed(float speed, int worldTime)
	{
		this.speed = speed;
		this.refWorldTime = worldTime;
	}

	public void setWeight(float weight)
	{
		if (weight < 0)
			throw new IllegalArgumentException("weight < 0");
		this.weight = weight;
	}

	public void setPosition(float sequenceTime, int worldTime)
	{
		this.refSequenceTime = sequenceTime;
		this.refWorldTime = worldTime;
	}

	public void setActiveInterval(int start, int end)
	{
		if (start > end)
			throw new IllegalArgumentException("start > end");
		activeStart = start;
		activeEnd = end;
	}
}
