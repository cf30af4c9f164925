import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;

import static org.junit.Assert.fail;

/**
 * Plays the game from a test as a player does on the emulator: the MIDlet is started the way the
 * emulator starts it, and keys go in through the display, as the phone's keypad sends them. The
 * game runs on its own thread, so each step waits until the game shows what it should.
 */
final class Player {
	static final int SOFT_LEFT = -6;
	static final int SOFT_RIGHT = -7;
	static final int STAR = '*';
	static final int POUND = '#';

	static GameCanvas canvas;
	static MIDletAccess access;

	interface Condition {
		boolean holds() throws Exception;
	}

	/** A new user: no saved game. */
	static GameCanvas startNew() throws Exception {
		stop();
		MIDletBridge.getRecordStoreManager().deleteStores();
		return start();
	}

	/** Starts the MIDlet in a new context, with whatever the record store holds. */
	static GameCanvas start() throws Exception {
		stop();
		MIDletContext context = new MIDletContext();
		MIDletBridge.setThreadMIDletContext(context);
		try {
			new Jaws3DMIDlet();
			access = context.getMIDletAccess();
			access.startApp();
		} finally {
			MIDletBridge.setThreadMIDletContext(null);
		}
		canvas = (GameCanvas) BaseGameCanvas.instance;
		return canvas;
	}

	/** Ends the running game through its own quit request (which saves), so its thread stops. */
	static void stop() throws Exception {
		if (canvas != null) {
			canvas.requestQuit();
			waitFor("the game to end", new Condition() {
				public boolean holds() {
					return MIDletBridge.getMIDletContext(access.midlet) == null;
				}
			});
			canvas = null;
		}
	}

	/** The key code for a Canvas game action (UP, FIRE, ...); any other key code as it is. */
	static int key(int key) {
		if (key == Canvas.UP || key == Canvas.DOWN || key == Canvas.LEFT || key == Canvas.RIGHT || key == Canvas.FIRE) {
			return canvas.getKeyCode(key);
		}
		return key;
	}

	/** Presses and releases keys, each a key code or a Canvas game action (UP, FIRE, ...). */
	static void press(int... keys) throws InterruptedException {
		DisplayAccess display = access.getDisplayAccess();
		for (int i = 0; i < keys.length; i++) {
			int code = key(keys[i]);
			display.keyPressed(code);
			Thread.sleep(60);
			display.keyReleased(code);
			Thread.sleep(120);
		}
	}

	/**
	 * Presses a key until the game shows the condition: windows ignore keys for a moment after
	 * they open, as the player would notice and press again.
	 */
	static void pressUntil(String what, int key, Condition condition) throws Exception {
		for (int attempt = 0; attempt < 10; attempt++) {
			press(key);
			if (settles(condition, 4000)) {
				return;
			}
		}
		fail("no key press led to " + what + "; " + describe());
	}

	/** True once the condition has held for 600 ms in a row, within the time given. */
	static boolean settles(Condition condition, int ms) throws Exception {
		long deadline = System.currentTimeMillis() + ms;
		long since = -1;
		while (System.currentTimeMillis() < deadline || since >= 0) {
			if (!condition.holds()) {
				since = -1;
			} else if (since < 0) {
				since = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - since >= 600) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	static Condition menuOpen(final int menuId) {
		return new Condition() {
			public boolean holds() {
				MenuScreen menu = menu();
				return menu != null && menu.currentMenu == menuId && canvas.isCurrentScreen(menu);
			}
		};
	}

	static Condition inFront(final Class type) {
		return new Condition() {
			public boolean holds() {
				return type.isInstance(canvas.frontObject) && canvas.isCurrentScreen(canvas.frontObject);
			}
		};
	}

	/**
	 * From a new start: skips the intro scenes with the left soft key, answers the first-run
	 * sound prompt and waits for the main menu.
	 */
	static MenuScreen toMainMenu(boolean sound) throws Exception {
		waitFor("the intro", new Condition() {
			public boolean holds() {
				return menu() != null;
			}
		});
		long deadline = System.currentTimeMillis() + 60000;
		while (!menuOpen(1).holds()) {
			if (System.currentTimeMillis() > deadline) {
				fail("the main menu did not open; " + describe());
			}
			if (inFront(PopupMenu.class).holds()) {
				if (!sound) {
					press(Canvas.DOWN);
				}
				press(Canvas.FIRE);
			} else if (menu() != null && menu().currentMenu >= 17) {
				press(SOFT_LEFT);
			}
			Thread.sleep(100);
		}
		return menu();
	}

	/**
	 * Chooses an item of the open menu, and waits for the menu it leads to (-1: whatever comes,
	 * such as a message or a popup).
	 */
	static void choose(int item, int nextMenu) throws Exception {
		select(item);
		final int from = menu().currentMenu;
		pressUntil("leaving menu " + from, Canvas.FIRE, new Condition() {
			public boolean holds() {
				return menu() == null || menu().currentMenu != from;
			}
		});
		if (nextMenu != -1) {
			waitFor("menu " + nextMenu, menuOpen(nextMenu));
		}
	}

	/** From the main menu: a new game at the difficulty given, up to the harbour menu. */
	static void newGame(int difficulty) throws Exception {
		choose(0, 2);
		choose(difficulty, -1);
		closeMessages();
		waitFor("the harbour", menuOpen(11));
	}

	/** Reads and closes each message window that opens, as the player does, until none opens. */
	static void closeMessages() throws Exception {
		while (!settles(new Condition() {
			public boolean holds() {
				return !(canvas.frontObject instanceof ActionScreen) && canvas.isCurrentScreen(canvas.frontObject);
			}
		}, 2000)) {
			if (inFront(ActionScreen.class).holds()) {
				press(Canvas.FIRE);
			}
		}
	}

	/** The first line of the popup in front. */
	static String shownText() {
		return ((TextLabel) canvas.frontObject.findChildById(1469927595)).text;
	}

	/** A TextBox's text, which the class keeps to itself. */
	static String textOf(TextBox box) throws Exception {
		java.lang.reflect.Field field = TextBox.class.getDeclaredField("text");
		field.setAccessible(true);
		return (String) field.get(box);
	}

	/** Moves the open menu's selection to the item, as the player does with the arrow keys. */
	static void select(final int item) throws Exception {
		final MenuScreen menu = menu();
		for (int attempt = 0; attempt < 20 && menu.optionList.selectedIndex != item; attempt++) {
			press(menu.optionList.selectedIndex < item ? Canvas.DOWN : Canvas.UP);
		}
		waitFor("item " + item, new Condition() {
			public boolean holds() {
				return menu.optionList.selectedIndex == item;
			}
		});
	}

	/** What the player sees, for a failure message. */
	static String describe() {
		MenuScreen menu = menu();
		return "in front: " + canvas.frontObject + ", last message bit " + canvas.lastMessageBit + ", pending " + canvas.gameData.flagsA + (menu == null ? "" : ", menu " + menu.currentMenu
				+ (menu.optionList == null ? "" : ", item " + menu.optionList.selectedIndex));
	}

	/** Holds a key down until the game shows the condition, as for turning. */
	static void holdUntil(String what, int key, Condition condition) throws Exception {
		DisplayAccess display = access.getDisplayAccess();
		int code = key(key);
		display.keyPressed(code);
		waitFor(what, condition);
		display.keyReleased(code);
		Thread.sleep(60);
	}

	/**
	 * From a new game at the harbour: opens the first dive site with a visit to the upgrades,
	 * then sails to it on the map and waits for the dive.
	 */
	static GameLevel toFirstDive() throws Exception {
		choose(1, -1);
		closeMessages();
		waitFor("the harbour", menuOpen(11));
		choose(2, 12);
		press(Canvas.LEFT);
		pressUntil("the scene on the way", Canvas.FIRE, menuOpen(21));
		pressUntil("the dive", Canvas.FIRE, inFront(GameLevel.class));
		return (GameLevel) canvas.frontObject;
	}

	static MenuScreen menu() {
		LayoutGroup front = canvas.frontObject;
		return front instanceof MenuScreen ? (MenuScreen) front : null;
	}

	/** Waits, reading and closing any message that opens meanwhile, for up to the time given. */
	static void playOn(String what, Condition condition, int ms) throws Exception {
		long deadline = System.currentTimeMillis() + ms;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > deadline) {
				fail("timed out waiting for " + what + "; " + describe());
			}
			if (inFront(ActionScreen.class).holds()) {
				press(Canvas.FIRE);
			}
			Thread.sleep(100);
		}
	}

	/** The dive stands under its pause menu. */
	static Condition paused(final GameLevel dive) {
		return new Condition() {
			public boolean holds() {
				return dive.activeSub != null && dive.paused;
			}
		};
	}

	/** The dive's clock has moved on from the time given. */
	static Condition past(final int clock) {
		return new Condition() {
			public boolean holds() {
				return canvas.gameData.clock > clock;
			}
		};
	}

	static Condition running(final GameLevel dive) {
		return new Condition() {
			public boolean holds() {
				return dive.activeSub == null && !dive.paused;
			}
		};
	}

	static void waitFor(String what, Condition condition) throws Exception {
		long deadline = System.currentTimeMillis() + 60000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > deadline) {
				fail("timed out waiting for " + what + "; " + describe());
			}
			Thread.sleep(20);
		}
	}
}
