// Stand-in for the JSR-184 class Camera: draws nothing; computes the perspective projection
// matrix of setPerspective (row-major) and returns it from getProjection.
package javax.microedition.m3g;

public class Camera extends Node
{
	public static final int GENERIC = 48;
	public static final int PARALLEL = 49;
	public static final int PERSPECTIVE = 50;

	int projectionType = GENERIC;
	final Transform projection = new Transform();

	public Camera()
	{
	}

	Object3D newInstance()
	{
		return new Camera();
	}

	void copyTo(Object3D copy)
	{
		super.copyTo(copy);
		Camera c = (Camera) copy;
		c.projectionType = projectionType;
		System.arraycopy(projection.m, 0, c.projection.m, 0, 16);
	}

	public void setPerspective(float fovy, float aspectRatio, float near, float far)
	{
		if (near <= 0 || far <= 0 || aspectRatio <= 0 || fovy <= 0 || fovy >= 180)
			throw new IllegalArgumentException("invalid perspective");
		float h = (float) Math.tan(Math.toRadians(fovy * 0.5));
		float w = aspectRatio * h;
		float d = far - near;
		float[] m = projection.m;
		for (int i = 0; i < 16; i++)
			m[i] = 0;
		m[0] = 1 / w;
		m[5] = 1 / h;
		m[10] = -(near + far) / d;
		m[11] = -2 * near * far / d;
		m[14] = -1;
		projectionType = PERSPECTIVE;
	}

	public int getProjection(Transform transform)
	{
		if (transform != null)
			transform.set(projection.m);
		return projectionType;
	}
}
