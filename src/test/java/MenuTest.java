/*
 * Drives the running game through Player key presses to check the main menu's options, help, about
 * and high score screens. Each test begins with startNew, which deletes the record stores, reaches
 * the main menu and then chooses items by index, waiting for the menu id each one leads to. The
 * options test restarts with start, without deleting the stores, to read back what the quit saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The main menu's own screens: options, help, about and the high score table.
 */
@RunWith(EmulatorRunner.class)
public class MenuTest {
	@After
	public void stop() throws Exception {
		// Quitting through the game's own request stops its thread before the next test starts a
		// new MIDlet; with no canvas running it does nothing.
		Player.stop();
	}

	@Test
	public void optionsAreKeptAcrossARestart() throws Exception {
		GameCanvas canvas = Player.startNew();
		Player.toMainMenu(true);
		Player.choose(1, 3);
		// FIRE on item 0 flips it; after the restart hintsOn reads false, so item 0 is the hints
		// setting.
		Player.select(0);
		Player.press(Canvas.FIRE);
		Player.select(1);
		// Sound cycles Ask, Off, On.
		Player.press(Canvas.FIRE);
		assertFalse(canvas.soundEnabled);
		Player.press(Canvas.FIRE);
		assertTrue(canvas.soundEnabled);
		// Both item texts are compared with string table entries rather than literals, so editing
		// the strings keeps the test valid.
		assertEquals(BaseGameCanvas.getString(109), Player.menu().optionList.getItem(0).text);
		assertEquals(BaseGameCanvas.getString(105), Player.menu().optionList.getItem(1).text);
		// pressUntil repeats SOFT_RIGHT because a window ignores keys for a moment after it opens.
		Player.pressUntil("the main menu", Player.SOFT_RIGHT, Player.menuOpen(1));

		canvas = Player.start();
		// With the sound set, the start asks no more.
		Player.waitFor("the first intro scene", Player.menuOpen(19));
		assertEquals(5, Player.menu().menuStackSize);
		// The sound is already set, so no prompt appears here and only the intro scenes are
		// skipped.
		Player.toMainMenu(true);
		assertFalse(canvas.gameData.hintsOn);
		assertTrue(canvas.soundEnabled);
		Player.choose(1, 3);
		assertEquals(BaseGameCanvas.getString(109), Player.menu().optionList.getItem(0).text);
		assertEquals(BaseGameCanvas.getString(105), Player.menu().optionList.getItem(1).text);
	}

	@Test
	public void helpAndAboutShowTheirTexts() throws Exception {
		Player.startNew();
		// false answers the first-run prompt with DOWN then FIRE, the item below the default.
		Player.toMainMenu(false);
		Player.choose(3, 5);
		// The panel is taken once and read again for the about screen, so both screens are
		// expected in the same activeScreen object.
		LayoutGroup panel = Player.menu().activeScreen;
		assertEquals(BaseGameCanvas.getString(86), ((TextLabel) panel.findChildById(351066823)).text);
		assertEquals(BaseGameCanvas.getString(130), Player.textOf((TextBox) panel.findChildById(1112585163)));
		Player.pressUntil("the main menu", Player.SOFT_RIGHT, Player.menuOpen(1));

		Player.choose(4, 6);
		assertEquals(BaseGameCanvas.getString(87), ((TextLabel) panel.findChildById(351066823)).text);
		// Only the prefix is checked, so the version number itself is not fixed by the test.
		assertTrue(Player.textOf((TextBox) panel.findChildById(1112585163)).startsWith("Version "));
		Player.pressUntil("the main menu", Player.SOFT_RIGHT, Player.menuOpen(1));
	}

	@Test
	public void aGameThatEndsEntersItsScoreInTheHighScoreTable() throws Exception {
		GameCanvas canvas = Player.startNew();
		Player.toMainMenu(false);
		Player.choose(2, 7);
		TextBox names = (TextBox) Player.menu().activeScreen.findChildById(-1539426565);
		// An empty table shows "---" for each place, with the places joined by '$' in the box
		// text.
		assertTrue(Player.textOf(names).startsWith("1. ---$2. ---$"));
		Player.pressUntil("the main menu", Player.SOFT_RIGHT, Player.menuOpen(1));

		Player.newGame(0);
		// The diver was lost on the last dive with 120 credits earned.
		canvas.gameData.gold = 120;
		canvas.gameData.missionState = 2;
		Player.choose(0, 13);
		Player.pressUntil("the question to go on", Player.SOFT_RIGHT, Player.inFront(PopupMenu.class));
		assertEquals(BaseGameCanvas.getString(112), Player.shownText());
		Player.press(Canvas.DOWN);
		Player.pressUntil("the name entry", Canvas.FIRE, Player.menuOpen(10));
		// One press of the 5 key enters J, the first letter on that key.
		Player.press('5');
		Player.pressUntil("the high score table", Player.SOFT_LEFT, Player.menuOpen(7));
		// The table was empty, so the first score of 120 takes place 0.
		assertEquals("J", canvas.gameData.slotNames[0]);
		assertEquals(120, canvas.gameData.slotValues[0]);
		assertTrue(Player.textOf(names).startsWith("1. J$2. ---$"));
	}
}
