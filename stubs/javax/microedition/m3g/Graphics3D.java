// Stand-in for the JSR-184 class Graphics3D: draws nothing. Binding, clearing and rendering are
// accepted and ignored; the camera and target are only stored.
package javax.microedition.m3g;

public class Graphics3D
{
	private static Graphics3D instance;

	Object target;
	Camera camera;
	final Transform cameraTransform = new Transform();

	private Graphics3D()
	{
	}

	public static final Graphics3D getInstance()
	{
		if (instance == null)
			instance = new Graphics3D();
		return instance;
	}

	public void bindTarget(Object target, boolean depthBuffer, int hints)
	{
		this.target = target;
	}

	public void releaseTarget()
	{
		target = null;
	}

	public void setCamera(Camera camera, Transform transform)
	{
		this.camera = camera;
		if (transform != null)
			cameraTransform.set(transform.m);
	}

	public void clear(Background background)
	{
	}

	public void render(Node node, Transform transform)
	{
	}

	public void render(World world)
	{
	}
}
