// Stand-in for the JSR-184 class KeyframeSequence: holds no keyframes, only the duration it was
// loaded with.
package javax.microedition.m3g;

public class KeyframeSequence extends Object3D
{
	int duration;

	KeyframeSequence(int duration)
	{
		this.duration = duration;
	}

	Object3D newInstance()
	{
		return new KeyframeSequence(duration);
	}

	public int getDuration()
	{
		return duration;
	}
}
