import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs a test class the way MicroEmulator runs the game: the device is set up as
 * org.microemu.app.Headless does (in-memory record stores), and the test class is loaded, with the
 * game's classes, through the emulator's MIDlet class loader, which rewrites
 * Class.getResourceAsStream and thread creation as it does for a MIDlet.
 */
public final class EmulatorRunner extends BlockJUnit4ClassRunner {
	private static MIDletClassLoader loader;

	public EmulatorRunner(Class testClass) throws InitializationError {
		super(load(testClass));
	}

	private static synchronized Class load(Class testClass) throws InitializationError {
		try {
			if (loader == null) {
				System.setProperty("java.awt.headless", "true");
				Headless headless = new Headless();
				Field field = Headless.class.getDeclaredField("emulator");
				field.setAccessible(true);
				ArrayList params = new ArrayList();
				params.add("--rms");
				params.add("memory");
				params.add("--quiet");
				((Common) field.get(headless)).initParams(params,
						new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
				loader = new MIDletClassLoader(EmulatorRunner.class.getClassLoader()) {
					public boolean classLoadByParent(String className) {
						// The test framework and the emulator itself come from the class path.
						return super.classLoadByParent(className) || className.startsWith("org.junit.")
								|| className.startsWith("org.hamcrest.") || className.startsWith("org.microemu.");
					}
				};
				loader.addClassURL("BaseGameCanvas");
				loader.addClassURL(EmulatorRunner.class.getName());
				MIDletResourceLoader.classLoader = loader;
			}
			return loader.loadClass(testClass.getName());
		} catch (Exception e) {
			throw new InitializationError(e);
		}
	}
}
