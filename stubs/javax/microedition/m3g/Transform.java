// Stand-in for the JSR-184 class Transform: stores a 4x4 matrix (row-major, identity at first)
// and returns it; no matrix arithmetic.
package javax.microedition.m3g;

public class Transform
{
	final float[] m = new float[16];

	public Transform()
	{
		m[0] = m[5] = m[10] = m[15] = 1;
	}

	public void set(float[] matrix)
	{
		if (matrix.length < 16)
			throw new IllegalArgumentException("matrix.length < 16");
		System.arraycopy(matrix, 0, m, 0, 16);
	}

	public void get(float[] matrix)
	{
		if (matrix.length < 16)
			throw new IllegalArgumentException("matrix.length < 16");
		System.arraycopy(m, 0, matrix, 0, 16);
	}
}
