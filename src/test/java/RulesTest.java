import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Rules that several parts of the game rest on, on a game started without its frame loop.
 */
@RunWith(EmulatorRunner.class)
public class RulesTest {
	private GameCanvas canvas;
	private GameState game;

	@Before
	public void startTheGameWithoutItsThread() throws Exception {
		Player.stop();
		canvas = new GameCanvas(new Jaws3DMIDlet(), null);
		canvas.onStart();
		game = canvas.gameData;
	}

	@Test
	public void aScoreGoesBelowEqualOnesAndOneBelowAFullTableIsLeftOut() throws Exception {
		MenuScreen menu = (MenuScreen) canvas.frontObject;
		for (int i = 0; i < 10; i++) {
			game.slotValues[i] = 1000 - 100 * i;
			game.slotNames[i] = "P" + i;
		}
		game.gold = 50;
		menu.addHighScore("LOW");
		assertEquals(100, game.slotValues[9]);
		assertEquals("P9", game.slotNames[9]);

		game.gold = 800;
		menu.addHighScore("NEW");
		assertEquals("P2", game.slotNames[2]);
		assertEquals("NEW", game.slotNames[3]);
		assertEquals(800, game.slotValues[3]);
		assertEquals("P3", game.slotNames[4]);
		assertEquals("P8", game.slotNames[9]);

		game.gold = 5000;
		menu.addHighScore("TOP");
		assertEquals("TOP", game.slotNames[0]);
		assertEquals("P0", game.slotNames[1]);
	}

	@Test
	public void aShorterNameTextPullsTheCursorBackToItsEnd() throws Exception {
		MenuScreen menu = (MenuScreen) canvas.frontObject;
		menu.openMenu(10, true);
		TextInput name = menu.nameField;
		// J, A on the next slot, then the cursor moves past it.
		name.handleKey(32, 0);
		name.handleKey(4, 0);
		name.handleKey(0, 8192);
		name.setText("J");
		name.handleKey(64, 0);
		assertEquals("JM", name.text);
	}

	@Test
	public void pendingMessagesOpenOneAtATimeLowestFirstAndHintsOnlyOnce() throws Exception {
		game.hintsOn = true;
		game.flagsA = 1 << 7 | 1;
		canvas.showPendingMessages(1001);
		assertMessage(1);
		canvas.showPendingMessages(1001);
		assertMessage(1 << 7);
		assertEquals(0, game.flagsA);

		// A hint already shown stays closed; other messages open each time.
		game.flagsA = 1 << 7 | 1;
		canvas.showPendingMessages(1001);
		assertMessage(1 << 7);

		// With hints off, a new hint is only recorded.
		game.hintsOn = false;
		game.flagsA = 1 << 3;
		canvas.showPendingMessages(1001);
		assertFalse(canvas.frontObject instanceof ActionScreen);
		assertEquals(1 << 3, game.flagsB & 1 << 3);
	}

	private void assertMessage(int bit) {
		assertTrue(canvas.frontObject instanceof ActionScreen);
		assertEquals(bit, canvas.lastMessageBit);
		canvas.removeObject(canvas.frontObject);
	}
}
