// Stand-in for the JSR-184 class Texture2D: draws nothing; stores its Image2D.
package javax.microedition.m3g;

import java.util.Vector;

public class Texture2D extends Transformable
{
	Image2D image;

	Texture2D(Image2D image)
	{
		this.image = image;
	}

	Object3D newInstance()
	{
		return new Texture2D(image);
	}

	void addReferences(Vector refs)
	{
		addIfSet(refs, image);
	}

	public void setImage(Image2D image)
	{
		this.image = image;
	}
}
