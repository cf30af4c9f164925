import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * A game between dives: the new game, the harbour's shop and upgrades, the map, and a saved game.
 */
@RunWith(EmulatorRunner.class)
public class HarbourTest {
	@After
	public void stop() throws Exception {
		Player.stop();
	}

	@Test
	public void aNewGameStartsAtTheHarbourWithTheChosenDifficulty() throws Exception {
		GameCanvas canvas = Player.startNew();
		Player.toMainMenu(false);
		Player.choose(0, 2);
		Player.choose(2, -1);
		Player.waitFor("the first harbour message", Player.inFront(ActionScreen.class));
		assertEquals(1 << 29, canvas.lastMessageBit);
		Player.closeMessages();
		Player.waitFor("the harbour", Player.menuOpen(11));
		GameState game = canvas.gameData;
		assertEquals(2, game.difficulty);
		assertEquals(50, game.gold);
		assertEquals(200, game.currentHp);
		assertEquals(1, game.stage);
		assertTrue(game.gameInProgress);
		// No dive site is open yet, so the third item is dimmed.
		assertEquals(BaseGameCanvas.packRgb(63, 63, 63), Player.menu().optionList.getItem(2).textColor);
	}

	@Test
	public void messageWindowsShowTheirTextAndCloseOnConfirmOnlyOnce() throws Exception {
		GameCanvas canvas = Player.startNew();
		Player.toMainMenu(false);
		Player.choose(0, 2);
		Player.choose(0, -1);
		// The story opens whole; the harbour hint after it writes itself out.
		Player.waitFor("the story", Player.inFront(ActionScreen.class));
		assertEquals(1 << 29, canvas.lastMessageBit);
		TextBox text = (TextBox) canvas.frontObject.findChildById(1691354507);
		assertEquals(BaseGameCanvas.getString(62).length(), text.textLength);
		assertEquals(text.textLength, text.caret);
		Player.press(Canvas.FIRE);
		Player.waitFor("the hint", new Player.Condition() {
			public boolean holds() throws Exception {
				return Player.inFront(ActionScreen.class).holds() && Player.canvas.lastMessageBit == 1 << 27;
			}
		});
		final TextBox hint = (TextBox) canvas.frontObject.findChildById(1691354507);
		assertTrue(hint.caret < hint.textLength);
		// The window takes keys 150 ms after it opens. The hint writes itself out a character
		// every 32 ms: the press must show it whole well before the rest would have been written.
		Thread.sleep(250);
		int writing = (hint.textLength - hint.caret) * 32;
		Player.press(Canvas.FIRE);
		assertTrue(Player.settles(new Player.Condition() {
			public boolean holds() throws Exception {
				return hint.caret == hint.textLength && Player.inFront(ActionScreen.class).holds();
			}
		}, writing - 600));
		Player.pressUntil("the harbour", Canvas.FIRE, Player.menuOpen(11));

		// Back at the harbour after the shop, neither opens again.
		Player.choose(0, 13);
		Player.pressUntil("the harbour", Player.SOFT_RIGHT, Player.menuOpen(11));
		assertEquals(1 << 27, canvas.lastMessageBit);
	}

	@Test
	public void theShopSellsItemsForCreditsUntilTheyRunShort() throws Exception {
		GameCanvas canvas = Player.startNew();
		Player.toMainMenu(false);
		Player.newGame(0);
		Player.choose(0, 13);
		// The repair is left out while the cage is whole, so the reel opens on the first spears.
		assertEquals(1, Player.menu().reel.currentIndex);
		for (int gold = 30; gold >= 10; gold -= 20) {
			Player.pressUntil("the question to buy", Canvas.FIRE, Player.inFront(PopupMenu.class));
			assertEquals(BaseGameCanvas.getString(11), Player.shownText());
			Player.pressUntil("the shop", Canvas.FIRE, Player.menuOpen(13));
			assertEquals(gold, canvas.gameData.gold);
		}
		assertEquals(12, canvas.gameData.stats[3]);
		Player.pressUntil("a message", Canvas.FIRE, Player.inFront(ActionScreen.class));
		assertEquals(1 << 7, canvas.lastMessageBit);
		assertEquals(10, canvas.gameData.gold);
		assertEquals(12, canvas.gameData.stats[3]);
	}

	@Test
	public void anUpgradeOpensTheNextDiveSite() throws Exception {
		GameCanvas canvas = Player.startNew();
		Player.toMainMenu(false);
		Player.newGame(0);
		// The first visit explains the upgrades and opens the first site.
		Player.choose(1, -1);
		Player.closeMessages();
		assertEquals(2, canvas.gameData.stage);
		assertEquals(0x40, canvas.gameData.flagsB & 0x40);

		// Credits earned on dives.
		canvas.gameData.gold = 200;
		Player.choose(1, -1);
		Player.waitFor("the price", Player.inFront(ActionScreen.class));
		assertEquals(1 << 12, canvas.lastMessageBit);
		Player.pressUntil("the question to buy", Canvas.FIRE, Player.inFront(PopupMenu.class));
		assertEquals(BaseGameCanvas.getString(12), Player.shownText());
		Player.pressUntil("a message", Canvas.FIRE, Player.inFront(ActionScreen.class));
		assertEquals(1 << 20, canvas.lastMessageBit);
		assertEquals(3, canvas.gameData.stage);
		assertEquals(50, canvas.gameData.gold);
	}

	@Test
	public void theMapSetsSailForTheChosenSite() throws Exception {
		GameCanvas canvas = Player.startNew();
		Player.toMainMenu(false);
		Player.newGame(0);
		Player.choose(1, -1);
		Player.closeMessages();
		Player.choose(2, 12);
		// Back, or the harbour chosen on the map, returns to the harbour as often as the player
		// goes back and forth.
		for (int round = 0; round < 4; round++) {
			Player.pressUntil("the harbour", round % 2 == 0 ? Player.SOFT_RIGHT : Canvas.FIRE, Player.menuOpen(11));
			assertEquals(1, Player.menu().menuStackSize);
			Player.choose(2, 12);
		}
		assertEquals(0, canvas.gameData.slot);
		Player.press(Canvas.LEFT);
		assertEquals(1, canvas.gameData.slot);
		Player.pressUntil("the scene on the way", Canvas.FIRE, Player.menuOpen(21));
		assertEquals(1, canvas.gameData.missionIndex);
		// The scene ends on its own and the dive begins.
		Player.waitFor("the dive", Player.inFront(GameLevel.class));
		assertEquals(0, canvas.gameData.missionState);
	}

	@Test
	public void aSavedGameCanBeContinuedAfterARestart() throws Exception {
		GameCanvas canvas = Player.startNew();
		Player.toMainMenu(false);
		Player.newGame(1);
		Player.choose(0, 13);
		Player.pressUntil("the question to buy", Canvas.FIRE, Player.inFront(PopupMenu.class));
		Player.pressUntil("the shop", Canvas.FIRE, Player.menuOpen(13));

		canvas = Player.start();
		Player.toMainMenu(false);
		assertEquals(30, canvas.gameData.gold);
		assertEquals(6, canvas.gameData.stats[3]);
		Player.select(0);
		Player.pressUntil("the question to continue", Canvas.FIRE, Player.inFront(PopupMenu.class));
		assertEquals(BaseGameCanvas.getString(120), Player.shownText());
		Player.pressUntil("the harbour", Canvas.FIRE, Player.menuOpen(11));
		assertEquals(1, canvas.gameData.difficulty);
		assertEquals(30, canvas.gameData.gold);
	}
}
