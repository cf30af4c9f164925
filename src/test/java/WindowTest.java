/*
 * Checks the widget trees that GameCanvas builds for its windows. One canvas is created with a new
 * Jaws3DMIDlet, started through onStart after Player.stop(), and shared by every test through a
 * static field. Each test brings a window to the front, either by reading frontObject or by
 * sending a canvas event and letting load run frames. It then walks the window by widget ID with
 * find, which fails unless the widget exists and has the expected class.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Each window, loaded from the graphics pack by GameCanvas's own loading, holds every part that
 * its code looks up, of the class the code takes it for.
 */
@RunWith(EmulatorRunner.class)
public class WindowTest {
	/**
	 * Set once before any test runs; each test reads or changes whichever window is in front of
	 * it.
	 */
	private static GameCanvas canvas;

	@BeforeClass
	public static void startTheGameWithoutItsThread() throws Exception {
		Player.stop();
		canvas = new GameCanvas(new Jaws3DMIDlet(), null);
		canvas.onStart();
	}

	@Test
	public void theMenuWindowHoldsEachScreen() throws Exception {
		// The cast throws and fails the test if the window in front is not a MenuScreen.
		MenuScreen menu = (MenuScreen) canvas.frontObject;
		find(menu, 1048566514, SpriteWidget.class);
		find(menu, -2146921549, TextInput.class);
		find(menu, 1074956834, TextLabel.class);
		int[] screens = { -1819942039, 651195677, -715292085, 1288535858, 1546217358, -436021340, 1264980559, 892854773,
				68519642, -1783758825 };
		for (int i = 0; i < screens.length; i++) {
			// Unlike find, which accepts subclasses, this requires each screen to be exactly a
			// LayoutGroup.
			assertEquals(LayoutGroup.class, find(menu, screens[i], LayoutGroup.class).getClass());
		}
		// lists and items run in parallel: screen lists[i] must hold a CarouselMenu with items[i]
		// children, e.g. 651195677 with 6.
		int[] lists = { 651195677, -715292085, 1288535858, 892854773 };
		int[] items = { 6, 3, 2, 3 };
		for (int i = 0; i < lists.length; i++) {
			// Every ID in lists, and those used below for the text, score and shop screens, is
			// also in screens, so the loop above has already checked that these casts hold.
			LayoutGroup screen = (LayoutGroup) menu.findChildById(lists[i]);
			find(screen, -1822582024, LayoutGroup.class);
			assertEquals(items[i], ((CarouselMenu) find(screen, 948629543, CarouselMenu.class)).childCount);
		}
		LayoutGroup text = (LayoutGroup) menu.findChildById(1546217358);
		find(text, 351066823, TextLabel.class);
		find(text, 1112585163, TextBox.class);
		LayoutGroup scores = (LayoutGroup) menu.findChildById(-436021340);
		find(scores, 351066823, TextLabel.class);
		find(scores, -1539426565, TextBox.class);
		find(scores, -1887763468, TextBox.class);
		LayoutGroup shop = (LayoutGroup) menu.findChildById(68519642);
		// Only a lower bound: nine or more children pass.
		assertTrue(((KeyframeLoader) find(shop, -464452330, KeyframeLoader.class)).childCount >= 9);
		int[] groups = { -792534132, 431527316, 1971762663, -2011266176, 2068556512, -1399239866 };
		for (int i = 0; i < groups.length; i++) {
			find(shop, groups[i], LayoutGroup.class);
		}
		int[] labels = { 1537391167, 2088155934, -2136998246, 288691268 };
		for (int i = 0; i < labels.length; i++) {
			find(shop, labels[i], TextLabel.class);
		}
		find(shop, 700822230, TextBox.class);
	}

	@Test
	public void theDiveWindowHoldsItsHudAndPauseMenu() throws Exception {
		canvas.sendEvent(1002, null, true);
		GameLevel dive = (GameLevel) load(GameLevel.class);
		find(dive, 1730873498, LayoutGroup.class);
		assertEquals(6, ((ChoiceGroup) find(dive, 1224433799, ChoiceGroup.class)).childCount);
		// The weapon selector must start on its first entry.
		assertEquals(0, dive.weaponSelector.selectedIndex);
		find(dive, 1987561043, TextLabel.class);
		LayoutGroup pause = (LayoutGroup) find(dive, 1296791682, LayoutGroup.class);
		find(pause, -1159027257, LayoutGroup.class);
		assertEquals(5, ((CarouselMenu) find(pause, 948629543, CarouselMenu.class)).childCount);
		assertNotNull(dive.renderer);
	}

	@Test
	public void theMessageWindowAndBothPopupsHoldTheirText() throws Exception {
		canvas.openMessageWindow(33, 32, 0);
		find(load(ActionScreen.class), 1691354507, TextBox.class);
		// Runs for IDs 1005 and 1006; each opens a popup whose index must equal the event ID.
		for (int id = 1005; id <= 1006; id++) {
			canvas.sendEvent(id, null, false);
			PopupMenu popup = (PopupMenu) load(PopupMenu.class);
			assertEquals(id, popup.index);
			LayoutGroup box = (LayoutGroup) find(popup, 1068863110, LayoutGroup.class);
			find(box, 1469927595, TextLabel.class);
			find(box, -829161199, TextLabel.class);
			find(box, -1181535865, TextLabel.class);
			find(box, -1159027257, LayoutGroup.class);
			assertTrue(((CarouselMenu) find(box, 948629543, CarouselMenu.class)).childCount >= 2);
			// Without this, load in the next pass would stop at once on the old PopupMenu and the
			// index check would fail.
			canvas.removeObject(popup);
		}
	}

	/** Loads the requested window as the frame loop does, until it is in front. */
	private static LayoutGroup load(Class type) throws Exception {
		// Runs up to 100 frames of event 2. It stops early once the front object has the wanted
		// class and the canvas reports it current.
		for (int i = 0; i < 100 && !(type.isInstance(canvas.frontObject) && canvas.isCurrentScreen(canvas.frontObject)); i++) {
			canvas.onCustomEvent(2);
		}
		// Only the class is asserted, so a window that is not yet current after 100 frames still
		// passes; the message names the class.
		assertTrue(type.getName(), type.isInstance(canvas.frontObject));
		return canvas.frontObject;
	}

	/**
	 * Fails with "<id> is a <class>" when no child has the ID, since null is no instance, or when
	 * the child has another class; subclasses pass.
	 */
	private static Widget find(LayoutGroup group, int id, Class type) {
		Widget widget = group.findChildById(id);
		assertTrue(id + " is a " + type.getName(), type.isInstance(widget));
		return widget;
	}
}
