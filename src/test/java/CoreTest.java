import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The engine core's data loading, on test data of its own: xx.lng and the pack it names.
 */
@RunWith(EmulatorRunner.class)
public class CoreTest {
	private static vBaseMIDlet midlet;

	@BeforeClass
	public static void createCanvas() {
		midlet = new vBaseMIDlet();
		new BaseGameCanvas(midlet, null);
	}

	@Test
	public void stringTableFallsBackToTheLanguageAndKeepsTheTextAfterTheFirstComma() {
		LocaleLoader.loadLocale(midlet, "xx-YY");
		assertEquals("/core.pak", BaseGameCanvas.getString(0));
		assertEquals("Sound: On, off?", BaseGameCanvas.getString(1));
		assertEquals("Caf\u00e9 \u2014 1974", BaseGameCanvas.getString(2));
		assertEquals("-", BaseGameCanvas.getString(169));
	}

	@Test
	public void packEntriesAreReadBetweenTheirOffsets() throws IOException {
		LocaleLoader.loadLocale(midlet, "xx");
		assertArrayEquals("hello".getBytes(), BaseGameCanvas.loadBytes(0, 1));
		// the last entry ends at the pack's total size
		assertArrayEquals("xyz!".getBytes(), BaseGameCanvas.loadBytes(0, 2));
		try {
			BaseGameCanvas.openPackedResource(0, 3);
			fail("an index past the last entry must fail");
		} catch (IOException expected) {
		}
	}
}
