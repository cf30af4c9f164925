import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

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
		final Vector shown = new Vector();
		Player.waitFor("the sound prompt", new Player.Condition() {
			public boolean holds() {
				MenuScreen menu = Player.menu();
				Integer id = new Integer(menu == null ? -1 : menu.currentMenu);
				if (menu != null && !shown.contains(id)) {
					shown.addElement(id);
				}
				return canvas.frontObject instanceof PopupMenu && canvas.isCurrentScreen(canvas.frontObject);
			}
		});
		assertEquals("[19, 18, 17, 0]", shown.toString());
		assertEquals(BaseGameCanvas.getString(104), ((TextLabel) canvas.frontObject.findChildById(1469927595)).text);

		Player.pressUntil("the shark scene", Canvas.FIRE, Player.menuOpen(20));
		assertTrue(canvas.gameData.hasUpdate);
		assertTrue(canvas.soundEnabled);
		Player.waitFor("the main menu", Player.menuOpen(1));
		assertEquals(6, Player.menu().optionList.childCount);
	}
}
