/**
 * One spear in flight (GameState.cells): its weapon kind, flight time and the matrices it is
 * drawn and tested with. Every reference is allocated here, so callers never check for null.
 */
public final class Cell
{
	/** Milliseconds in flight. */
	public int travel;
	/** Time the spent spear is dropped. */
	public int expireTime;
	/** Weapon index: 0 spear, 3 to 5 special spears. */
	public int kind;
	public int drawScale;
	public int value4;
	public int value5;
	public int value6;
	public int value7;
	/** Set once the spear has hit or run its course. */
	public boolean done;

	public Matrix transform;
	public Matrix bodyMatrix;
	public Vector3 position;

	public Cell()
	{
		transform = new Matrix();
		bodyMatrix = new Matrix();
		position = new Vector3();
	}
}
