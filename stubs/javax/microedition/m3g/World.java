// Stand-in for the JSR-184 class World: draws nothing; stores and returns the active camera.
package javax.microedition.m3g;

public class World extends Group
{
	Camera activeCamera;

	public World()
	{
	}

	Object3D newInstance()
	{
		return new World();
	}

	void copyTo(Object3D copy)
	{
		super.copyTo(copy);
		((World) copy).activeCamera = activeCamera;
	}

	public void setActiveCamera(Camera camera)
	{
		if (camera == null)
			throw new NullPointerException();
		activeCamera = camera;
	}

	public Camera getActiveCamera()
	{
		return activeCamera;
	}
}
