import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The 3D core as the dive uses it: cloned models and their animations, and what the view sees.
 */
@RunWith(EmulatorRunner.class)
public class SceneTest {
	/** body, bite, both tails, sink, turn, hit and death */
	private static final int[] SHARK_ANIMATIONS = { 1012744589, 546361013, 857789055, 587652445, 73337061, 717806707,
			573864610, 129555712 };

	@Test
	public void eachSharkAndExplosionCloneFindsTheAnimationsOfItsOwn() throws Exception {
		SceneRenderer renderer = new SceneRenderer();
		renderer.init();
		Scene3D shark = renderer.loadScene("/SharkModel.m3g", true);
		for (int copy = 1; copy <= 3; copy++) {
			Scene3D clone = renderer.cloneNode(shark, copy);
			for (int i = 0; i < SHARK_ANIMATIONS.length; i++) {
				AnimationTrack2 track = clone.getAnimation(SHARK_ANIMATIONS[i] + copy);
				assertNotNull("shark " + copy + " animation " + i, track);
				assertTrue(track.duration > 0);
			}
			assertEquals(8, clone.animationCount);
		}
		// The explosion's animation sits on a part every clone shares, so each clone moves its
		// id on by its own number.
		Scene3D explosion = renderer.loadScene("/xplosion_dart.m3g", true);
		int sum = 0;
		for (int copy = 1; copy <= 16; copy++) {
			sum += copy;
			assertNotNull("explosion " + copy, renderer.cloneNode(explosion, copy).getAnimation(265843173 + sum));
		}
	}

	@Test
	public void theViewSeesWhatIsAheadWithinItsRangeOnly() throws Exception {
		SceneRenderer renderer = new SceneRenderer();
		renderer.init();
		renderer.setViewport(new Rect(0, 0, 240, 320));
		renderer.setPerspective(BaseGameCanvas.intToFixed(70), BaseGameCanvas.fixedDiv(BaseGameCanvas.intToFixed(240),
				BaseGameCanvas.intToFixed(320)), 16384, BaseGameCanvas.intToFixed(200));
		renderer.flushMatrices();
		assertTrue(renderer.isVisible(new Vector3(0, 0, BaseGameCanvas.intToFixed(-10)), 0));
		assertFalse(renderer.isVisible(new Vector3(0, 0, BaseGameCanvas.intToFixed(10)), 0));
		assertFalse(renderer.isVisible(new Vector3(0, 0, BaseGameCanvas.intToFixed(-250)), 0));
		assertFalse(renderer.isVisible(new Vector3(BaseGameCanvas.intToFixed(40), 0, BaseGameCanvas.intToFixed(-10)), 0));
		// A point ahead lands in the middle of the screen.
		Vector4 screen = new Vector4();
		assertTrue(renderer.project(new Vector3(0, 0, BaseGameCanvas.intToFixed(-10)), screen));
		assertEquals(120.0, BaseGameCanvas.fixedToFloat(screen.x), 1.0);
		assertEquals(160.0, BaseGameCanvas.fixedToFloat(screen.y), 1.0);
	}
}
