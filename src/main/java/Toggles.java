/**
 * Build-time switch: unless it is disabled, hideNotify pauses the game and showNotify resumes it.
 */
public final class Toggles {
	public static final boolean isDisabled() {
		return false;
	}
}
