// Stand-in for the JSR-184 class Transformable: draws nothing; stores and returns the translation.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D
{
	float[] translation = new float[3];

	Transformable()
	{
	}

	void copyTo(Object3D copy)
	{
		super.copyTo(copy);
		System.arraycopy(translation, 0, ((Transformable) copy).translation, 0, 3);
	}

	public void setTranslation(float tx, float ty, float tz)
	{
		translation[0] = tx;
		translation[1] = ty;
		translation[2] = tz;
	}

	public void getTranslation(float[] xyz)
	{
		if (xyz.length < 3)
			throw new IllegalArgumentException("xyz.length < 3");
		System.arraycopy(translation, 0, xyz, 0, 3);
	}
}
