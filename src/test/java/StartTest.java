/*
 * Checks the game's start-up sequence, its exit, how windows take turns within one frame, and
 * suspension during a dive, by driving the emulator through Player. Each test starts with no saved
 * record and ends, after the test, through Player.stop. The exit test restarts to see a setting
 * read back, the frame test plants its own LayoutGroup windows, and the suspension test plays up
 * to the first dive before calling the MIDlet's pauseApp and startApp and putting another
 * Displayable in front.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.microemu.MIDletBridge;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Starting the game, leaving it and putting it aside.
 */
@RunWith(EmulatorRunner.class)
public class StartTest {
	@After
	public void stop() throws Exception {
		Player.stop();
	}

	@Test
	public void theIntroScenesLeadThroughTheSoundPromptToTheMainMenu() throws Exception {
		final GameCanvas canvas = Player.startNew();
		// Distinct menu ids in the order they were seen while polling every 20 ms.
		final Vector shown = new Vector();
		Player.waitFor("the sound prompt", new Player.Condition() {
			public boolean holds() {
				MenuScreen menu = Player.menu();
				// -1: the menu is between two scenes.
				Integer id = new Integer(menu == null ? -1 : menu.currentMenu);
				if (id.intValue() != -1 && !shown.contains(id)) {
					shown.addElement(id);
				}
				return canvas.frontObject instanceof PopupMenu && canvas.isCurrentScreen(canvas.frontObject);
			}
		});
		// Three intro scenes, then menu 0, which stands behind the sound prompt before the popup
		// comes to the front.
		assertEquals("[19, 18, 17, 0]", shown.toString());
		assertEquals(BaseGameCanvas.getString(104), ((TextLabel) canvas.frontObject.findChildById(1469927595)).text);

		// FIRE takes the prompt's default item, which turns sound on and goes on to scene 20.
		Player.pressUntil("the shark scene", Canvas.FIRE, Player.menuOpen(20));
		assertTrue(canvas.gameData.soundEnabled);
		assertTrue(canvas.soundEnabled);
		Player.waitFor("the main menu", Player.menuOpen(1));
		// Six main menu items; the tests choose them by index 0 to 5.
		assertEquals(6, Player.menu().optionList.childCount);
	}

	@Test
	public void exitAsksFirstShowsTheExitScreenAndEndsTheGameSaved() throws Exception {
		GameCanvas canvas = Player.startNew();
		Player.toMainMenu(false);
		// Hints off: kept only if the game saves on its way out.
		Player.choose(1, 3);
		// FIRE on the selected first item switches hints off.
		Player.press(Canvas.FIRE);
		Player.pressUntil("the main menu", Player.SOFT_RIGHT, Player.menuOpen(1));
		// -1 because this item opens a popup rather than a menu.
		Player.choose(5, -1);
		Player.waitFor("the question", Player.inFront(PopupMenu.class));
		assertEquals(BaseGameCanvas.getString(91), Player.shownText());
		Player.pressUntil("the exit screen", Canvas.FIRE, Player.menuOpen(25));
		assertEquals(BaseGameCanvas.getString(165), ((TextLabel) Player.menu().findChildById(1074956834)).text);
		// The emulator drops the MIDlet's context once the game has ended.
		Player.waitFor("the game to end", new Player.Condition() {
			public boolean holds() {
				return MIDletBridge.getMIDletContext(Player.access.midlet) == null;
			}
		});

		canvas = Player.start();
		Player.toMainMenu(false);
		assertFalse(canvas.gameData.hintsOn);
	}

	@Test
	public void aWindowThatClosesItselfInItsFrameLeavesTheWindowInFrontItsTurn() throws Exception {
		final GameCanvas canvas = Player.startNew();
		Player.toMainMenu(false);
		// One-element arrays let the anonymous windows write results back to the test.
		final int[] closedAt = { -1 };
		final int[] frontAt = { -1 };
		final LayoutGroup front = new LayoutGroup(canvas, 0) {
			public void onFrame(int timeMs) {
				if (frontAt[0] == -1) {
					frontAt[0] = timeMs;
				}
			}
		};
		canvas.addObject(new LayoutGroup(canvas, 0) {
			public void onFrame(int timeMs) {
				if (closedAt[0] == -1) {
					closedAt[0] = timeMs;
					// The window adds another on top and removes itself while the canvas is in the
					// middle of calling onFrame.
					canvas.addObject(front);
					canvas.removeObject(this);
				}
			}
		});
		Player.waitFor("the window in front", new Player.Condition() {
			public boolean holds() {
				return frontAt[0] != -1;
			}
		});
		// Its turn came in the same frame.
		assertEquals(closedAt[0], frontAt[0]);
		// Removes the test window so the main menu is in front again when the game quits.
		canvas.removeObject(front);
	}

	@Test
	public void aSuspendedDiveStopsAndGoesOnWhenResumed() throws Exception {
		final GameCanvas canvas = Player.startNew();
		final GameState game = canvas.gameData;
		Player.toMainMenu(true);
		Player.newGame(0);
		final GameLevel dive = Player.toFirstDive();
		Player.closeMessages();

		// The phone suspends the game: the sound stops, the dive stops under its pause menu and
		// keys are not taken.
		Player.access.pauseApp();
		assertTrue(dive.paused);
		assertNotNull(dive.activeSub);
		assertEquals(-1, canvas.currentSoundId);
		int clock = game.clock;
		// The clock not moving and the overlay selection staying at 0 show that the key press was
		// not taken.
		Player.press(Canvas.DOWN);
		assertEquals(clock, game.clock);
		assertEquals(0, dive.overlay.selectedIndex);
		// Resumed, the player picks Resume and the dive goes on.
		Player.access.startApp();
		// FIRE picks the overlay's first item; running means no sub-window is open and the dive is
		// not paused.
		Player.pressUntil("the dive to go on", Canvas.FIRE, Player.running(dive));
		// The clock moving past the saved value shows that the frame loop runs again.
		Player.waitFor("the dive's clock", Player.past(clock));

		// Another screen hides the game for a while, as a call does.
		Display display = Display.getDisplay(Player.access.midlet);
		// A Form on the display hides the canvas; the dive is expected to pause itself without any
		// call to pauseApp.
		display.setCurrent(new Form("Call"));
		Player.waitFor("the pause menu", Player.paused(dive));
		display.setCurrent(canvas);
		Player.pressUntil("the dive to go on", Canvas.FIRE, Player.running(dive));
	}
}
