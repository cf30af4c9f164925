import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The fixed-point matrix that places the camera, the gun, spears, sharks and mines, and the
 * fixed-point numbers it works in.
 */
@RunWith(EmulatorRunner.class)
public class MatrixTest {
	private static final int ONE = 65536;
	private static final int QUARTER_TURN = 102944;

	@Test
	public void rotationsTranslationsAndProductsPlacePointsAsTheDiveExpects() {
		Matrix turn = new Matrix();
		turn.rotateY(QUARTER_TURN);
		assertPoint(0, 0, -ONE, turn, ONE, 0, 0);
		// A rotation is set, not added: turning again to the same angle gives the same matrix.
		turn.rotateY(QUARTER_TURN);
		assertPoint(0, 0, -ONE, turn, ONE, 0, 0);

		// a * b applies b first: turn, then move.
		Matrix move = new Matrix();
		move.setIdentity();
		move.translate(2 * ONE, 0, 0);
		Matrix both = new Matrix();
		both.multiply(move, turn);
		assertPoint(2 * ONE, 0, -ONE, both, ONE, 0, 0);
		// translate moves the result, scale the point before the rest.
		both.scale(2 * ONE, 2 * ONE, 2 * ONE);
		assertPoint(2 * ONE, 0, -2 * ONE, both, ONE, 0, 0);

		Matrix back = new Matrix();
		back.invert(both);
		Matrix identity = new Matrix();
		identity.multiply(back, both);
		assertPoint(3 * ONE, -ONE, 5 * ONE, identity, 3 * ONE, -ONE, 5 * ONE);

		// The camera blend: the whole way is the target, none of it the start.
		Matrix blend = new Matrix();
		blend.interpolate(move, turn, ONE);
		assertPoint(3 * ONE, 0, 0, blend, ONE, 0, 0);
		blend.interpolate(move, turn, 0);
		assertPoint(0, 0, -ONE, blend, ONE, 0, 0);
	}

	@Test
	public void wholeNumbersComeOutWholeAndTheRestIsCutTowardZero() {
		assertEquals(-1, BaseGameCanvas.fixedToInt(-ONE));
		assertEquals(-1, BaseGameCanvas.fixedToInt(-ONE - ONE / 2));
		assertEquals(0, BaseGameCanvas.fixedToInt(-ONE / 2));
		assertEquals(1, BaseGameCanvas.fixedToInt(ONE + ONE / 2));
	}

	private static void assertPoint(int x, int y, int z, Matrix m, int px, int py, int pz) {
		Vector3 point = new Vector3();
		point.transformPoint(new Vector3(px, py, pz), m);
		assertEquals(x, point.x, 64);
		assertEquals(y, point.y, 64);
		assertEquals(z, point.z, 64);
	}
}
