import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * A dive: aiming, firing, weapons, sharks, the pause menu and the way back to the harbour.
 */
@RunWith(EmulatorRunner.class)
public class DiveTest {
	private static final int TURN = 411775;
	/** How far off the shark the view may stay: within the reticle's lock, half its width. */
	private static final int AIM = 6000;

	@After
	public void stop() throws Exception {
		Player.stop();
	}

	@Test
	public void aDiveHuntsSharksUntilTheTimeRunsOutAndEndsAtTheHarbour() throws Exception {
		final GameCanvas canvas = Player.startNew();
		final GameState game = canvas.gameData;
		Player.toMainMenu(false);
		Player.newGame(0);
		// Barbed spears for a second weapon.
		Player.choose(0, 13);
		final MenuScreen shop = Player.menu();
		Player.pressUntil("the barbed spears", Canvas.RIGHT, new Player.Condition() {
			public boolean holds() {
				return shop.reel.currentIndex == 2 && shop.spinDirection == 0;
			}
		});
		Player.pressUntil("the question to buy", Canvas.FIRE, Player.inFront(PopupMenu.class));
		Player.pressUntil("the shop", Canvas.FIRE, Player.menuOpen(13));
		Player.pressUntil("the harbour", Player.SOFT_RIGHT, Player.menuOpen(11));
		final GameLevel dive = Player.toFirstDive();
		Player.closeMessages();
		assertEquals(0, game.missionState);
		assertTrue(game.sharkCount > 0);

		// The HUD shows the weapon; * switches to the next one with ammunition, which loads itself.
		assertEquals(0, dive.weaponSelector.selectedIndex);
		Player.press(Player.STAR);
		Player.closeMessages();
		assertEquals(4, dive.weaponSelector.selectedIndex);
		assertEquals("6", dive.messageBox.text);
		Player.waitFor("the spears to load", fullGun(game));
		Player.press(Player.STAR);
		assertEquals(0, dive.weaponSelector.selectedIndex);

		// Fire a spear, then # reloads.
		Player.waitFor("a full gun", fullGun(game));
		Player.press(Canvas.FIRE);
		Player.closeMessages();
		assertEquals(2, game.roundsLoaded);
		Player.press(Player.POUND);
		Player.waitFor("the reload", fullGun(game));

		// Aim at the shark that comes first and fire the barbed spears at it once it is close,
		// until one is killed or the dive's own clock ends the dive. The cap only stops a game
		// that hangs.
		Player.press(Player.STAR);
		final int gold = game.gold;
		long deadline = System.currentTimeMillis() + 600000;
		while (game.gold == gold && game.missionState == 0 && System.currentTimeMillis() < deadline) {
			if (Player.inFront(ActionScreen.class).holds()) {
				Player.press(Canvas.FIRE);
				continue;
			}
			if (game.roundsLoaded < 3 && !game.reloading) {
				Player.press(Player.POUND);
			}
			SpriteState shark = nearestShark(game);
			if (shark == null) {
				Thread.sleep(100);
			} else if (Math.abs(aim(game, shark, true)) > AIM) {
				turn(game, shark, true);
			} else if (Math.abs(aim(game, shark, false)) > AIM) {
				turn(game, shark, false);
			} else if (shark.mode == 0 && shark.distance < 400000 && game.roundsLoaded > 0) {
				// Spears fly slowly: the shark is fired at once it comes close.
				Player.press(Canvas.FIRE);
			} else {
				Thread.sleep(50);
			}
		}
		assertTrue("a shark killed", game.gold > gold);

		// The dive ends when its time runs out; the day is over and the diver is back at the
		// harbour.
		Player.playOn("the end of the dive", Player.menuOpen(24), 600000);
		assertEquals(1, game.dayCount);
		Player.closeMessages();
		Player.waitFor("the harbour", Player.menuOpen(11));
	}

	@Test
	public void thePauseMenuResumesOpensOptionsAndHelpAndEndsTheDiveWhenConfirmed() throws Exception {
		final GameCanvas canvas = Player.startNew();
		final GameState game = canvas.gameData;
		Player.toMainMenu(false);
		Player.newGame(0);
		GameLevel dive = Player.toFirstDive();
		Player.closeMessages();

		// The right soft key pauses: the clock stops under the menu.
		Player.pressUntil("the pause menu", Player.SOFT_RIGHT, Player.paused(dive));
		int clock = game.clock;
		Thread.sleep(500);
		assertEquals(clock, game.clock);
		assertEquals(0, dive.overlay.selectedIndex);
		Player.pressUntil("the dive again", Canvas.FIRE, Player.running(dive));
		Player.waitFor("the dive's clock", Player.past(clock));

		// Options and help leave the dive for their screen; going back brings the dive back
		// under the pause menu, on the same entry.
		Player.pressUntil("the pause menu", Player.SOFT_RIGHT, Player.paused(dive));
		Player.press(Canvas.DOWN);
		Player.pressUntil("the options", Canvas.FIRE, Player.menuOpen(3));
		Player.pressUntil("the dive", Player.SOFT_RIGHT, Player.inFront(GameLevel.class));
		dive = (GameLevel) canvas.frontObject;
		Player.waitFor("the pause menu", Player.paused(dive));
		assertEquals(0, game.missionState);
		assertEquals(1, dive.overlay.selectedIndex);
		Player.press(Canvas.DOWN);
		Player.pressUntil("the help", Canvas.FIRE, Player.menuOpen(5));
		Player.pressUntil("the dive", Player.SOFT_RIGHT, Player.inFront(GameLevel.class));
		dive = (GameLevel) canvas.frontObject;
		Player.waitFor("the pause menu", Player.paused(dive));
		Player.closeMessages();

		// Main menu asks first; No keeps the pause menu.
		Player.press(Canvas.DOWN, Canvas.DOWN);
		assertEquals(4, dive.overlay.selectedIndex);
		Player.pressUntil("the question", Canvas.FIRE, Player.inFront(PopupMenu.class));
		assertEquals(BaseGameCanvas.getString(116), Player.shownText());
		Player.press(Canvas.DOWN);
		Player.pressUntil("the pause menu", Canvas.FIRE, Player.inFront(GameLevel.class));
		assertNotNull(dive.activeSub);

		// End dive asks too, and Yes ends the dive: back to the harbour.
		Player.press(Canvas.UP);
		Player.pressUntil("the question", Canvas.FIRE, Player.inFront(PopupMenu.class));
		assertEquals(BaseGameCanvas.getString(13), Player.shownText());
		Player.press(Canvas.FIRE);
		Player.playOn("the harbour", Player.menuOpen(11), 30000);
		assertEquals(1, game.dayCount);
	}

	@Test
	public void aDiverBittenOutEndsTheDiveAndMayGoOnWithoutCredits() throws Exception {
		final GameCanvas canvas = Player.startNew();
		final GameState game = canvas.gameData;
		Player.toMainMenu(false);
		Player.newGame(0);
		// The cage is all but broken.
		game.currentHp = 1;
		Player.toFirstDive();
		Player.playOn("the diver's death", Player.menuOpen(23), 600000);
		assertEquals(2, game.missionState);
		assertEquals(1, game.dayCount);
		Player.playOn("the question to go on", Player.inFront(PopupMenu.class), 30000);
		assertEquals(BaseGameCanvas.getString(112), Player.shownText());
		Player.pressUntil("the harbour", Canvas.FIRE, Player.menuOpen(11));
		assertEquals(0, game.gold);
		assertEquals(game.maxHp, game.currentHp);
		assertFalse(game.scoreEligible);
	}

	@Test
	public void aDiveContinuedAfterARestartKeepsTheSharksOnTheirPaths() throws Exception {
		GameCanvas canvas = Player.startNew();
		final GameState game = canvas.gameData;
		Player.toMainMenu(false);
		Player.newGame(0);
		GameLevel dive = Player.toFirstDive();
		Player.closeMessages();
		Player.waitFor("a shark on its way", new Player.Condition() {
			public boolean holds() {
				return nearestShark(game) != null && nearestShark(game).mode == 0;
			}
		});
		Player.pressUntil("the pause menu", Player.SOFT_RIGHT, Player.paused(dive));
		int index = nearestShark(game).id;
		// Between the second and third keys of its path.
		Vector3 before = dive.pathSplines[index].evaluate(737280);

		canvas = Player.start();
		Player.toMainMenu(false);
		Player.select(0);
		Player.pressUntil("the question to continue", Canvas.FIRE, Player.inFront(PopupMenu.class));
		Player.pressUntil("the dive", Canvas.FIRE, Player.inFront(GameLevel.class));
		dive = (GameLevel) canvas.frontObject;
		Player.waitFor("the pause menu", Player.paused(dive));
		Vector3 after = dive.pathSplines[index].evaluate(737280);
		assertEquals(before.x, after.x);
		assertEquals(before.y, after.y);
		assertEquals(before.z, after.z);
	}

	private static Player.Condition fullGun(final GameState game) {
		return new Player.Condition() {
			public boolean holds() {
				return game.roundsLoaded == 3;
			}
		};
	}

	private static SpriteState nearestShark(GameState game) {
		SpriteState nearest = null;
		for (int i = 0; i < 3; i++) {
			SpriteState shark = game.sharks[i];
			// An approaching shark first.
			if (shark.inUse && shark.hitPoints > 0 && (nearest == null || shark.mode < nearest.mode
					|| shark.mode == nearest.mode && shark.distance < nearest.distance)) {
				nearest = shark;
			}
		}
		return nearest;
	}

	/**
	 * How far the view must turn to face the shark, the shorter way round: on yaw, or on pitch as
	 * far as the view tilts.
	 */
	private static int aim(GameState game, SpriteState shark, boolean yaw) {
		if (yaw) {
			return difference(GameLevel.angleBetween(shark.location.z, shark.location.x), game.yaw);
		}
		int pitch = difference(GameLevel.angleBetween(shark.location.y, shark.distance), 0);
		return Math.max(-45000, Math.min(45000, pitch)) - game.pitch;
	}

	/**
	 * Turns the view toward the shark on one axis: the key is held until the view faces it or has
	 * passed it, or a message or the end of the dive stops the dive.
	 */
	private static void turn(final GameState game, final SpriteState shark, final boolean yaw) throws Exception {
		final boolean ahead = aim(game, shark, yaw) > 0;
		Player.holdUntil("the view to turn", yaw ? (ahead ? Canvas.LEFT : Canvas.RIGHT) : (ahead ? Canvas.UP : Canvas.DOWN), new Player.Condition() {
			public boolean holds() throws Exception {
				int left = aim(game, shark, yaw);
				return Math.abs(left) <= AIM || left > 0 != ahead || game.missionState != 0 || Player.inFront(ActionScreen.class).holds();
			}
		});
	}

	/** a - b, as the shorter way round. */
	private static int difference(int a, int b) {
		int d = (a - b) % TURN;
		if (d > TURN / 2) {
			d -= TURN;
		} else if (d < -TURN / 2) {
			d += TURN;
		}
		return d;
	}
}
