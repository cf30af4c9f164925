// Stand-in for the JSR-184 class Graphics3D: renders nothing. The only drawing it keeps is the
// colour clear, which fills the bound Graphics' clip with the background colour; rendering is
// accepted and ignored, and the camera and target are only stored.
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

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
		if (target instanceof Graphics && (background == null || background.colorClear))
		{
			Graphics g = (Graphics) target;
			g.setColor(background == null ? 0 : background.color);
			g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
		}
	}

	public void render(Node node, Transform transform)
	{
	}

	public void render(World world)
	{
	}
}
