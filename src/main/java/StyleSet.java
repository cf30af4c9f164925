/**
 * A dropped mine: base position, bobbing offset, drift velocity, spin angles and spin rate, each
 * allocated up front.
 */
public final class StyleSet {
	public boolean exploded;

	public Vector3 basePosition;
	public Vector3 bobOffset;
	public Vector3 driftVelocity;
	public Vector3 spinAngles;
	public Vector3 spinRate;

	public StyleSet() {
		basePosition = new Vector3();
		bobOffset = new Vector3();
		driftVelocity = new Vector3();
		spinAngles = new Vector3();
		spinRate = new Vector3();
	}
}
