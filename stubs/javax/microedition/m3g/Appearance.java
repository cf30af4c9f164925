// Stand-in for the JSR-184 class Appearance: draws nothing; stores its polygon mode and one
// texture unit.
package javax.microedition.m3g;

import java.util.Vector;

public class Appearance extends Object3D
{
	PolygonMode polygonMode;
	Texture2D[] textures = new Texture2D[1];

	/**
	 * Package-private here, so only this package creates one; the JSR-184 Appearance has a public
	 * constructor.
	 */
	Appearance()
	{
	}

	Object3D newInstance()
	{
		return new Appearance();
	}

	void copyTo(Object3D copy)
	{
		super.copyTo(copy);
		Appearance a = (Appearance) copy;
		a.polygonMode = polygonMode;
		System.arraycopy(textures, 0, a.textures, 0, textures.length);
	}

	void addReferences(Vector refs)
	{
		addIfSet(refs, polygonMode);
		for (int i = 0; i < textures.length; i++)
			addIfSet(refs, textures[i]);
	}

	public void setPolygonMode(PolygonMode polygonMode)
	{
		this.polygonMode = polygonMode;
	}

	public Texture2D getTexture(int index)
	{
		if (index < 0 || index >= textures.length)
			throw new IndexOutOfBoundsException();
		return textures[index];
	}
}
