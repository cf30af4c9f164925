import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The cubic spline a shark swims along, through the keys of its path.
 */
@RunWith(EmulatorRunner.class)
public class SplineTest {
	private static final int ONE = 65536;

	@Test
	public void aNaturalSplineBendsThroughEvenlySpacedKeysAsACubicSplineDoes() {
		// Through 0, 1, 0, 1 at times 0 to 3 the curve's bends are -4 and 4 at the inner keys,
		// which puts it at 0.75 halfway to the second key.
		Spline spline = spline(new int[] { 0, ONE, 0, ONE });
		spline.startSlope = Integer.MAX_VALUE;
		spline.endSlope = Integer.MAX_VALUE;
		spline.computeTangents();
		assertEquals(ONE * 3 / 4, spline.evaluate(ONE / 2).y, 256);
	}

	@Test
	public void theCurveMeetsItsSlopesAtTheEnds() {
		// Level at the start and rising at 1 at the end, between two keys at 0 the curve is
		// t^3 - t^2: -0.125 halfway.
		Spline spline = spline(new int[] { 0, 0 });
		spline.startSlope = 0;
		spline.endSlope = ONE;
		spline.computeTangents();
		assertEquals(-ONE / 8, spline.evaluate(ONE / 2).y, 256);
	}

	/** Keys one apart in time, at the heights given. */
	private static Spline spline(int[] heights) {
		Spline spline = new Spline();
		spline.allocate(heights.length, 0);
		for (int i = 0; i < heights.length; i++) {
			spline.keys[i].time = i * ONE;
			spline.keys[i].value.y = heights[i];
		}
		return spline;
	}
}
