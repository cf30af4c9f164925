/**
 * Fixed-point frustum plane: a unit normal plus a signed distance, used for
 * view-frustum culling.
 */
public final class FrustumPlane
{
	public Vector3 normal;
	public int /*fix*/ distance;

	public FrustumPlane()
	{
		this.normal = new Vector3();
	}

	/**
	 * Scales the normal and the distance by the same factor, so the plane keeps its position and
	 * distanceTo returns true distance. Returns the length before scaling.
	 */
	public final int /*fix*/ update()
	{
		final int /*fix*/ magnitude = this.normal.length();
		final int /*fix*/ scale = BaseGameCanvas.fixedDiv(65536, magnitude);
		this.normal.x = BaseGameCanvas.fixedMul(this.normal.x, scale);
		this.normal.y = BaseGameCanvas.fixedMul(this.normal.y, scale);
		this.normal.z = BaseGameCanvas.fixedMul(this.normal.z, scale);
		this.distance = BaseGameCanvas.fixedMul(this.distance, scale);
		return (magnitude);
	}

	/**
	 * Positive on the side the normal points to, which computeFrustum makes the inside.
	 */
	public final int /*fix*/ distanceTo(final Vector3 pos)
	{
			// Return the signed distance from the plane
			return (Vector3.dot(pos, this.normal) + this.distance);
	}
}
