/**
 * One Vector3 per interaction state, each allocated up front.
 */
public final class StyleSet {
	public boolean enabled;

	public Vector3 normalStyle;
	public Vector3 hoverStyle;
	public Vector3 pressedStyle;
	public Vector3 disabledStyle;
	public Vector3 focusStyle;

	public StyleSet() {
		normalStyle = new Vector3();
		hoverStyle = new Vector3();
		pressedStyle = new Vector3();
		disabledStyle = new Vector3();
		focusStyle = new Vector3();
	}
}
