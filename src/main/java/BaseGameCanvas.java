/*
 * Drives a MIDP game. A game thread started by startThread drains a 32-slot key ring buffer filled
 * by the event thread. It then gives each LayoutGroup in a doubly linked list a frame tick from
 * back to front, and once updateDirty has marked regions it requests a repaint and waits on
 * paintLock until paint has drawn either the dirty areas or the loading overlay. Resources come
 * from packed files whose paths are string-table ids, so loadStringTable must run before any load;
 * images and sprite sheets are cached by packed id. Game state goes to record 1 of a record store
 * through overridable hooks. One MMAPI player plays sounds with timed retries, and static helpers
 * supply a Mersenne Twister and 16.16 fixed-point math.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class BaseGameCanvas extends Canvas implements Runnable, CommandListener, PlayerListener {
	/**
	 * Set by resumeGame so that playSound starts the player even before the canvas reports being
	 * shown; it is cleared as soon as a player starts.
	 */
	public static boolean resumedFromPause = false;
	public static boolean screenBusy = false;
	/**
	 * Id of the last sound whose player could not be created or started; pauseSound picks it as
	 * the sound to replay on resume and then resets it to -1.
	 */
	public static int failedSoundId = -1;
	/**
	 * Most recently constructed canvas; loadStringTable and both record-store methods go through
	 * it rather than through the receiver.
	 */
	public static BaseGameCanvas instance;
	private final Display display;
	public final vBaseMIDlet midlet;
	/**
	 * Rebuilt by paint whenever the platform passes a different Graphics object.
	 */
	private ClipPainter painter;
	private Graphics lastGraphics = null;
	
	private static Object pauseLock = new Object();
	/**
	 * Held by the game thread for a whole frame and by paint while drawing, so objects are never
	 * updated and drawn at the same time; run waits on it until paint notifies.
	 */
	private static Object paintLock = new Object();
	private boolean paused = false;
	/**
	 * When true, every frame ends with a 30 ms sleep before yielding.
	 */
	private boolean frameLimited = true;
	private boolean quitRequested = false;
	// ring buffer of pending key events; bit 0x1000000 marks a release
	private int[] keyQueue = new int[32];
	/**
	 * keyHead indexes the oldest pending entry and keyCount says how many follow it; the tail
	 * position wraps at 32.
	 */
	private int keyHead = 0;
	private int keyCount = 0;
	
	/**
	 * A single scratch array handed to every caller of getSharedInts, so its contents hold only
	 * until the next user fills it.
	 */
	private static int[] sharedInts = new int[8];
	/**
	 * Time base for elapsedMs, taken when the canvas is constructed.
	 */
	private static int startTime;
	public boolean soundEnabled = true;
	public int textBaseline = 0;
	public static BaseGameCanvas currentCanvas;
	
	private TextLabel leftLabel;
	private TextLabel rightLabel;
	private LayoutGroup softKeyBar;
	/**
	 * Paint draws the soft key bar only while this is set, then clears it, so the bar is redrawn
	 * only after setLabelTexts, a resume or the end of loading.
	 */
	private boolean softKeysDirty = true;
	/**
	 * Below 100, paint shows the loading overlay instead of the object list.
	 */
	public int loadPercent = 100;
	private Rect progressRect = new Rect();
	private TextLabel messageLabel;
	
	public static int messageColor = 0xffffff;
	public static int messageAccentColor = 0;
	public static int backgroundColor = 0;
	public static int progressEmptyColor = 0x808080;
	public static int progressFillColor = 0xff0000;
	public static int progressEdgeColor = 0x3f0000;
	public static int progressFrameColor = 0xffff00;
	
	/**
	 * Object a dispatch walk is currently on, or null outside a walk; removeObject moves it when
	 * that very object is removed.
	 */
	private LayoutGroup dispatchCursor;
	/**
	 * Ends of a doubly linked list: following next leads from the front toward the back, following
	 * previous leads from the back toward the front.
	 */
	public LayoutGroup frontObject;
	public LayoutGroup backObject;
	/**
	 * True during the frame walk, which goes back to front, and false during key dispatch, which
	 * goes front to back; removeObject reads it to choose the direction in which to move the
	 * cursor.
	 */
	public boolean dispatchBackToFront;
	/**
	 * Set by updateDirty and setLoadProgress; run then requests a repaint and waits for paint to
	 * finish.
	 */
	private boolean repaintPending = false;
	private boolean showFps = false;
	private int framesSinceCheck = 0;
	private int msPerFrame = 0;
	private int nextFpsTime = 0;
	private int textColor = 0xffffff;
	private Rect fpsRect = new Rect();
	private String fpsText;
	private Font font;
	private Rect screenRect = new Rect();
	private Rect tmpRect = new Rect();
	/**
	 * Screen-space scratch rectangle shared by updateDirty, removeObject, refreshObject and
	 * drawObjects, so these calls must not interleave.
	 */
	private Rect dirtyRect = new Rect();
	private Rect childRect = new Rect();
	private Random random = new Random();
	/**
	 * Mersenne Twister state for nextRandom; an mtIndex of 624 or more means all 624 words are
	 * regenerated before the next output.
	 */
	public int mtIndex;
	public int[] mtMatrix = new int[2];
	public int[] mtState = new int[624];
	/**
	 * Images and sprite sheets keyed by packed name and index, shared by all canvases because the
	 * field is static.
	 */
	private static Hashtable resourceCache = new Hashtable();
	/**
	 * Byte length of the resource most recently opened by openPackedResource; each open overwrites
	 * it.
	 */
	private static int resourceSize = 0;
	
	/**
	 * Raw sound files for slots 0 to 10, filled by loadSound; soundIsWave chooses the content type
	 * used when a player is built from a slot.
	 */
	private byte[][] soundData = new byte[11][];
	/**
	 * 1 once playSound has set up playback, 0 after a stop, a failure or the final end of media
	 * reported to playerUpdate.
	 */
	public int soundState = 0;
	public int currentSoundId = -1;
	private boolean[] soundIsWave = new boolean[11];
	
	public BaseGameCanvas(vBaseMIDlet midlet, Display display) {
		// Both statics point at the newest canvas; the static loaders and the record-store methods
		// depend on instance.
		BaseGameCanvas.currentCanvas = this;
		BaseGameCanvas.instance = this;
		
		this.display = display;
		this.midlet = midlet;
		
		// seedRandom runs right after and leaves mtIndex at 624, so the first nextRandom call
		// regenerates the whole state.
		initMtConstants();
		
		this.soundEnabled = true;
		
		startTime = currentTimeMs();
		seedRandom(startTime);
		setSeed(startTime);
		
		setFullScreenMode(true);
		
		// A locale failure aborts construction as a RuntimeException carrying only the original
		// exception's text.
		try {
			LocaleLoader.loadLocale(midlet, null);
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		
		setCommandListener(this);
	}
	
	public final void hideNotify() {
		try {
			// A 5 ms pause comes first, and pausing is skipped entirely while Toggles.isDisabled()
			// is true; showNotify mirrors this for resuming.
			Thread.sleep(5);
		} catch (Exception _ex) {}
		if (!Toggles.isDisabled()) {
			pauseGame();
		}
	}
	
	public final void showNotify() {
		try {
			Thread.sleep(5);
		} catch (Exception _ex) {}
		if (!Toggles.isDisabled()) {
			resumeGame();
		}
	}
	
	public final void pauseGame() {
		synchronized (pauseLock) {
			// Only the first call after a resume acts, so repeated hide notifications do not stop
			// sound twice or resend event 3.
			if (!paused) {
				paused = true;
				pauseSound();
				try {
					for (LayoutGroup current = backObject; current != null; current = nextOf(current)) {
						// Every object gets event 3 from back to front before onSuspend runs; an
						// IOException from any of them flags a memory error and exits the
						// application.
						current.onEvent(3, 0, null);
					}
					onSuspend();
				} catch (IOException e) {
					midlet.memoryError = true;
					midlet.exitApp();
				}
			}
			pauseLock.notify();
		}
	}
	
	public final void resumeGame() {
		synchronized (pauseLock) {
			if (paused) {
				// A set screenBusy flag is cleared on every resume.
				if (screenBusy) {
					screenBusy = false;
				}
				resumedFromPause = true;
				paused = false;
				if (frontObject != null) {
					// Marks the whole view dirty in every overlapping object without sending event
					// 2, so the next paint redraws everything.
					invalidateLocal(null, null);
				}
				softKeysDirty = true;
				resumeSound();
				try {
					// Every object gets event 4 from back to front, after sound playback has been
					// requested again.
					for (LayoutGroup current = backObject; current != null; current = nextOf(current)) {
						current.onEvent(4, 0, null);
					}
				} catch (IOException e) {
					midlet.memoryError = true;
					midlet.exitApp();
				}
			}
			pauseLock.notify();
		}
	}
	
	public final void showAlert(AlertType alertType, String title, String message, int timeout) {
		Alert alert = new Alert(title);
		alert.setTimeout(timeout);
		alert.setString(message);
		alert.setType(alertType);
		display.setCurrent(alert);
		// Blocks the calling thread for the alert's timeout in milliseconds.
		sleepMs(timeout);
	}
	
	public final int screenWidth() {
		return getWidth();
	}
	
	public final int viewHeight() {
		// Before initWidgets the bar is null and the full canvas height is returned.
		if (softKeyBar != null) {
			return getHeight() - softKeyBar.getHeight();
		}
		return getHeight();
	}
	
	public static final int currentTimeMs() {
		// The millisecond clock is truncated to 32 bits; elapsedMs still gives correct differences
		// across a wrap because int subtraction wraps the same way.
		return (int)System.currentTimeMillis();
	}
	
	public static final int elapsedMs() {
		return currentTimeMs() - startTime;
	}
	
	/**
	 * Returns null here, so loadObject yields null unless a subclass maps the type id to a
	 * LayoutGroup.
	 */
	public Widget createObject(int typeId) {
		return null;
	}
	
	/**
	 * Called with 0 after each key release is dispatched, 1 after each press, and 2 after every
	 * frame walk.
	 */
	public void onCustomEvent(int eventId) throws IOException {}
	
	public void onStart() throws IOException {
	}
	
	public void onShutdown() throws IOException {
	}
	
	public void onSuspend() throws IOException {
	}
	
	public final void startThread() {
		// Each call starts another thread running run.
		new Thread(this).start();
	}
	
	public final void requestQuit() {
		quitRequested = true;
	}
	
	public final void run() {
		while (true) {
			// While paused or hidden the loop only polls every 10 ms, so a quit request is acted
			// on only once the game is running and shown again.
			if (paused || !isShown()) {
				sleepMs(10);
				continue;
			}
			if (quitRequested) {
				midlet.exitApp();
				return;
			}
			synchronized (paintLock) {
				try {
					// Keys queued since the last frame are dispatched before the frame walk, so
					// objects handle input before their onFrame call.
					dispatchQueuedKeys();
					int timeMs = elapsedMs();
					dispatchBackToFront = true;
					for (LayoutGroup current = beginDispatchBack(); current != null; current = nextDispatch()) {
						current.onFrame(timeMs);
					}
					resetDispatch();
					onCustomEvent(2);
					if (showFps) {
						updateFps(timeMs);
					}
					// When anything was invalidated the loop requests a repaint and waits on
					// paintLock; wait releases the lock so paint can enter, and paint's notify
					// wakes the loop once drawing is done.
					if (repaintPending) {
						repaintPending = false;
						requestRepaint();
						paintLock.notify();
						try {
							paintLock.wait();
						} catch (InterruptedException _ex) {}
					}
					if (frameLimited) {
						sleepMs(30);
					}
					Thread.yield();
				} catch (Throwable t) {
					midlet.memoryError = true;
					midlet.exitApp();
				}
			}
		}
	}
	
	public final void requestRepaint() {
		repaint();
	}
	
	public final void initWidgets() throws IOException {
		// The bar fills its own area, holds both labels, takes its height from the left label and
		// is placed across the full width at the bottom of the canvas.
		softKeyBar = new LayoutGroup(this, LayoutGroup.LAYOUT_ABSOLUTE);
		softKeyBar.styleFlags = LayoutGroup.STYLE_FILL;
		softKeyBar.fillColor = 0xffffffff;
		softKeyBar.start();
		leftLabel = new TextLabel(this);
		leftLabel.setAnchor(1, 2);
		leftLabel.setText("", true);
		leftLabel.textColor = 0;
		leftLabel.start();
		softKeyBar.addChildFirst(leftLabel);
		rightLabel = new TextLabel(this);
		rightLabel.setAnchor(3, 2);
		rightLabel.setText("", true);
		rightLabel.textColor = 0;
		rightLabel.start();
		softKeyBar.addChildFirst(rightLabel);
		softKeyBar.setSize(getWidth(), leftLabel.getHeight());
		softKeyBar.setLocation(0, getHeight() - softKeyBar.getHeight());
	}
	
	public final void setLabelTexts(int leftTextId, int rightTextId) {
		// Marks the bar for redraw; before initWidgets the labels are null and the resulting
		// exception is swallowed.
		softKeysDirty = true;
		try {
			leftLabel.setTextId(leftTextId, true);
			rightLabel.setTextId(rightTextId, true);
		} catch (Exception _ex) {}
	}
	
	public final void commandAction(Command command, Displayable displayable) {
		synchronized (keyQueue) {
			// A command queues both a press and a release and so needs two free slots; with 31 or
			// more keys queued it is dropped.
			if (keyCount < 31) {
				int key = 0;
				// Command types 2 (BACK) and 4 (OK) map to the same codes that key codes -7 and -6
				// produce; other command types queue nothing.
				switch (command.getCommandType()) {
					case 2: {
						key = 4194304;
						break;
					}
					case 4: {
						key = 2097152;
						break;
					}
				}
				if (key != 0) {
					queueKey(key);
					queueKey(key | 0x1000000);
				}
			}
		}
	}
	
	private void queueKey(int key) {
		synchronized (keyQueue) {
			// With all 32 slots full the key is dropped.
			if (keyCount < 32) {
				// Example: head 30 and count 5 give tail 35, which wraps to slot 3.
				int tail = keyHead + keyCount;
				if (tail >= 32) {
					tail -= 32;
				}
				keyQueue[tail] = key;
				keyCount++;
			}
		}
	}
	
	public final void clearKeyQueue() {
		// Pending keys are discarded without being dispatched.
		synchronized (keyQueue) {
			keyHead = 0;
			keyCount = 0;
		}
	}
	
	private int pollKey() {
		synchronized (keyQueue) {
			// 0 signals an empty queue, which is why keyPressed and keyReleased never queue a
			// mapped value of 0.
			int key = 0;
			if (keyCount > 0) {
				key = keyQueue[keyHead];
				keyCount--;
				keyHead++;
				if (keyHead == 32) {
					keyHead = 0;
				}
			}
			return key;
		}
	}
	
	private void dispatchQueuedKeys() throws IOException {
		// Runs on the game thread inside paintLock and drains everything the event thread queued
		// since the last frame.
		for (int key = pollKey(); key != 0; key = pollKey()) {
			dispatchKey(key);	
		}
	}
	
	public final void keyPressed(int keyCode) {
		// Keys are ignored while paused, so nothing stale is dispatched on resume.
		if (paused) {
			return;
		}
		int mapped = mapKeyCode(keyCode);
		if (mapped != 0) {
			queueKey(mapped);
		}
	}
	
	public final void keyReleased(int keyCode) {
		if (paused) {
			return;
		}
		int mapped = mapKeyCode(keyCode);
		if (mapped != 0) {
			queueKey(mapped | 0x1000000);
		}
	}
	
	private final int mapKeyCode(int keyCode) {
		int mapped = 0;
		int gameAction = 0;
		try {
			// getGameAction can throw for unknown key codes; such keys then get no action bits.
			gameAction = getGameAction(keyCode);
		} catch (RuntimeException _ex) {}
		// Game actions UP, LEFT, RIGHT, DOWN and FIRE become bits 0x4000, 0x1000, 0x2000, 0x8000
		// and 0x10000.
		switch (gameAction) {
			case 1: {
				mapped = 16384;
				break;
			}
			case 2: {
				mapped = 4096;
				break;
			}
			case 5: {
				mapped = 8192;
				break;
			}
			case 6: {
				mapped = 32768;
				break;
			}
			case 8: {
				mapped = 65536;
				break;
			}
		}
		// A matching raw key code replaces the game-action result. Several number keys combine a
		// value below 0x1000 with a direction bit: 50 gives 16388, which is 0x4000 plus 4, so it
		// also acts as the UP bit.
		switch (keyCode) {
			case -7: {
				mapped = 4194304;
				break;
			}
			case -6: {
				mapped = 2097152;
				break;
			}
			case 42: {
				mapped = 1024;
				break;
			}
			case 35: {
				mapped = 2048;
				break;
			}
			case 49: {
				mapped = 524290;
				break;
			}
			case 50: {
				mapped = 16388;
				break;
			}
			case 51: {
				mapped = 1048584;
				break;
			}
			case 52: {
				mapped = 4112;
				break;
			}
			case 53: {
				mapped = 65568;
				break;
			}
			case 54: {
				mapped = 8256;
				break;
			}
			case 55: {
				mapped = 131200;
				break;
			}
			case 56: {
				mapped = 33024;
				break;
			}
			case 57: {
				mapped = 262656;
				break;
			}
			case 48: {
				mapped = 1;
				break;
			}
		}
		// A lone FIRE bit becomes 0x200000, the code that -6 and an OK command also produce; 53
		// yields 0x10020 and is left unchanged.
		if (mapped == 65536) {
			mapped = 2097152;
		}
		return mapped;
	}
	
	// low 12 bits carry the key, the bits above carry the action flags
	private boolean dispatchKey(int key) throws IOException {
		boolean consumed = false;
		// Example: a release of 0x4004 arrives as 0x1004004; the release bit is cleared, then
		// onKeyReleased receives 4 as the key and 0x4000 as the flags.
		boolean released = (key & 0x1000000) != 0;
		key &= 0xfeffffff;
		dispatchBackToFront = false;
		// Keys go from front to back and stop at the first object that returns true.
		for (LayoutGroup current = beginDispatchFront(); current != null; current = prevDispatch()) {
			if (released) {
				consumed = current.onKeyReleased(key & 0xfff, key & ~0xfff);
			} else {
				consumed = current.onKeyPressed(key & 0xfff, key & ~0xfff);
			}
			if (consumed) {
				break;
			}
		}
		resetDispatch();
		onCustomEvent(released ? 0 : 1);
		return consumed;
	}
	
	public final void paint(Graphics gfx) {
		// A different Graphics object gets a new ClipPainter sized to the canvas.
		if (lastGraphics != gfx) {
			painter = null;
			lastGraphics = gfx;
			painter = new ClipPainter(gfx, getWidth(), getHeight());
		}
		synchronized (paintLock) {
			painter.resetClip(null);
			// While loading, only the overlay is drawn and object dirty areas are kept for later.
			if (loadPercent < 100) {
				drawOverlay(painter);
			} else {
				drawObjects(painter);
				if (softKeyBar != null && softKeysDirty) {
					softKeysDirty = false;
					// The soft key bar is drawn clipped to its own strip at the bottom of the
					// canvas.
					painter.setClipRect(0, getHeight() - softKeyBar.getHeight(), getWidth(), softKeyBar.getHeight());
					softKeyBar.draw(painter);
				}
			}
			painter.resetDirty();
			// Wakes the game thread that is waiting in run after requesting this repaint.
			paintLock.notify();
		}
	}
	
	public final void showMessage(String text) {
		try {
			if (messageLabel == null) {
				// The label's parameters pass through the shared scratch array, filled immediately
				// before the constructor call.
				int[] params = getSharedInts();
				params[0] = messageColor;
				params[1] = 0;
				params[2] = messageAccentColor;
				params[3] = 2;
				params[4] = 1;
				params[5] = -1;
				params[6] = 0;
				params[7] = 1;
				messageLabel = new TextLabel(this, params);
				messageLabel.start();
			}
			messageLabel.setText(text, true);
			// Shift binds more loosely than minus, so x is (screen width - label width) / 2: a
			// 60-pixel label on a 176-pixel screen lands at 58. y sits 12 pixels below the middle
			// of the view.
			messageLabel.setLocation(screenWidth() - messageLabel.getWidth() >> 1, (viewHeight() >> 1) + 12);
		} catch (Exception _ex) {}
	}
	
	public final void setLoadProgress(int loadProgress) {
		if (messageLabel == null) {
			return;
		}
		// Progress is ignored while the label is missing or its text is the empty literal.
		if (messageLabel.text == "") {
			return;
		}
		loadPercent = loadProgress;
		// Reaching 100 drops the label and switches paint back to the object list, with the soft
		// keys redrawn.
		if (loadPercent >= 100) {
			messageLabel = null;
			softKeysDirty = true;
		}
		repaintPending = true;
	}
	
	public final void drawOverlay(ClipPainter painter) {
		painter.fillRect(null, backgroundColor);
		if (messageLabel != null) {
			messageLabel.draw(painter);
		}
		// Frame 102 by 12 centred in the view; the inner bar is one pixel per percent. Example on
		// a 176 by 208 view at 40 percent: the frame sits at 37,97, the fill covers x 38 to 77 and
		// the empty part starts at 78 with width 60.
		progressRect.set(screenWidth() - 102 >> 1, (viewHeight() - 12 >> 1) - 1, 102, 12);
		painter.drawBorder(progressRect, progressFrameColor);
		progressRect.x++;
		progressRect.y++;
		progressRect.height = progressRect.height - 2;
		progressRect.width = loadPercent;
		if (progressRect.width > 0) {
			painter.fillRect(progressRect, progressFillColor);
			painter.drawBorder(progressRect, progressEdgeColor);
		}
		progressRect.x = progressRect.x + progressRect.width;
		progressRect.width = 100 - progressRect.width;
		if (progressRect.width > 0) {
			painter.fillRect(progressRect, progressEmptyColor);
		}
	}

	public static final String getString(int stringId) {
		// Valid only after loadStringTable; ids run from 0 to 169.
		return strings[stringId];
	}

	public Font getFont(int fontId) {
		return null;
	}
	
	// objects are kept ordered by flags, highest at the front
	public final synchronized void addObject(LayoutGroup group) {
		LayoutGroup top = frontObject;
		LayoutGroup current = top;
		group.next = null;
		group.previous = null;
		if (current != null) {
			// Walks from the front toward the back past every object with greater flags and
			// inserts the new one in front of the first object with equal or lower flags, so it
			// goes ahead of objects with the same flags; if every object has greater flags it is
			// appended at the back.
			while ((current != null) && (current.flags > group.flags)) {
				current = prevOf(current);
			}
			if (current != null) {
				if (frontObject == current) {
					frontObject = group;
					frontObject.previous = null;
				} else {
					current.previous.next = group;
				}
				group.previous = current.previous;
				group.next = current;
				current.previous = group;				
			} else {
				backObject.next = group;
				group.previous = backObject;
				backObject = group;
			}
		} else {
			frontObject = group;
			backObject = group;
		}
		// A root's visible area covers its whole size in local coordinates and its dirty area
		// starts empty; invalidate then marks it dirty and sends event 2 to everything it
		// overlaps.
		group.isRoot = true;
		group.dirtyArea.width = 0;
		group.visibleArea.set(0, 0, group.getWidth(), group.getHeight());
		invalidate(group, null);
		try {
			// The displaced front object gets event 1 and a new front object gets event 0;
			// IOExceptions from these handlers are ignored.
			if ((top != null) && (top != frontObject)) {
				top.onEvent(1, 0, null);
			}
			if (group == frontObject) {
				group.onEvent(0, 0, null);
			}
		} catch (IOException _ex) {}
	}
	
	public final void removeObject(LayoutGroup obj) {
		LayoutGroup previousTop = frontObject;
		// The covered area is captured before unlinking so that invalidating it afterwards makes
		// the objects it exposed redraw.
		obj.addOffset(dirtyRect, obj.visibleArea);
		obj.isRoot = false;
		// obj must be in the list; when it is at neither end, both neighbours are relinked.
		if (frontObject == obj) {
			frontObject = (LayoutGroup)obj.next;
			if (frontObject != null) {
				frontObject.previous = null;
			}
		} else {
			obj.previous.next = obj.next;
		}
		if (backObject == obj) {
			backObject = (LayoutGroup)obj.previous;
			if (backObject != null) {
				backObject.next = null;
			}
		} else {
			obj.next.previous = obj.previous;
		}
		invalidate(null, dirtyRect);
		LayoutGroup top = frontObject;
		// Only a change of front object sends event 0, to the new front.
		if ((top != null) && (top != previousTop)) {
			try {
				top.onEvent(0, 0, null);
			} catch (IOException _ex) {}
		}
		// Keeps a running dispatch loop valid when its current object is removed. The frame loop
		// walks toward the front and key dispatch walks toward the back, so the cursor steps back
		// to the object the walk came from, read before the links are cleared, and the loop's
		// next step reaches the object after the removed one.
		if (dispatchCursor != null && dispatchCursor == obj) {
			if (dispatchBackToFront) {
				dispatchCursor = prevOf(obj);
			} else {
				dispatchCursor = nextOf(obj);
			}
		}
		obj.previous = null;
		obj.next = null;
	}
	
	public final void refreshObject(LayoutGroup obj) {
		obj.addOffset(dirtyRect, obj.visibleArea);
		// If the last drawn area equals the current bounds, nothing moved. Otherwise the old area
		// is invalidated, and the new bounds, clipped to the viewport, become the visible area in
		// local coordinates.
		if (dirtyRect.x == obj.getX() && dirtyRect.y == obj.getY() && dirtyRect.width == obj.getWidth() && dirtyRect.height == obj.getHeight()) {
			return;
		}
		invalidate(null, dirtyRect);
		screenRect.set(0, 0, screenWidth(), viewHeight());
		childRect.set(obj.getX(), obj.getY(), obj.getWidth(), obj.getHeight());
		childRect.intersect(screenRect);
		obj.subtractOffset(obj.visibleArea, childRect);
		// Marks the new area dirty without sending event 2.
		invalidateLocal(obj, null);
	}
	
	private void updateDirty(LayoutGroup obj, Rect region, boolean force) {
		// Builds the screen-space dirtyRect: a region together with an object is clipped to its
		// visible area and offset, returning early when they do not overlap; an object alone
		// contributes its whole visible area; a region alone is taken as screen coordinates; with
		// neither, the whole view is used.
		if (obj != null) {
			if (region != null) {
				tmpRect.set(region);
				if (!tmpRect.intersect(obj.visibleArea)) {
					return;
				}
				obj.addOffset(dirtyRect, tmpRect);
			} else {
				obj.addOffset(dirtyRect, obj.visibleArea);
			}
		} else if (region != null) {
			dirtyRect.set(region);
		} else {
			dirtyRect.set(0, 0, screenWidth(), viewHeight());
		}
		// A forced update sends event 2, back to front, to each object the area overlaps, passing
		// the overlap in that object's local coordinates.
		if (force) {
			for (LayoutGroup current = backObject; current != null; current = nextOf(current)) {
				current.subtractOffset(tmpRect, dirtyRect);
				if (tmpRect.intersect(current.visibleArea)) {
					try {
						current.onEvent(2, 0, tmpRect);
					} catch (IOException _ex) {}
				}
			}
		}
		// Each overlapping object merges the overlap into its dirty area, where width 0 means
		// empty, and dirtyRect grows by that whole dirty area, so objects further forward also
		// repaint what the ones behind them will redraw.
		for (LayoutGroup current = backObject; current != null; current = nextOf(current)) {
			current.subtractOffset(tmpRect, dirtyRect);
			if (tmpRect.intersect(current.visibleArea)) {
				if (current.dirtyArea.width == 0) {
					current.dirtyArea.set(tmpRect);
				} else {
					current.dirtyArea.union(tmpRect);
				}
				current.addOffset(childRect, current.dirtyArea);
				dirtyRect.union(childRect);
			}
		}
		repaintPending = true;
	}
	
	// refreshes the milliseconds-per-frame figure once a second
	private void updateFps(int timeMs) {
		if (timeMs > nextFpsTime) {
			// nextFpsTime was the last check plus 1000, so delta is the time since that check: a
			// check at 5000 and a call at 6040 give 1040, and 26 frames yield 40 ms per frame.
			int delta = 1000 + timeMs - nextFpsTime;
			if (framesSinceCheck > 0) {
				msPerFrame = delta / framesSinceCheck;
			} else {
				msPerFrame = 1000;
			}
			framesSinceCheck = 0;
			nextFpsTime = timeMs + 1000;
		}
		fpsText = "" + msPerFrame + " milli per";
		fpsRect.width = font.stringWidth(fpsText);
		invalidateLocal(null, fpsRect);
	}
	
	private void drawObjects(ClipPainter target) {
		int prevOriginX = target.originX;
		int prevOriginY = target.originY;
		target.saveClip();
		target.setOrigin(0, 0);
		for (LayoutGroup current = backObject; current != null; current = nextOf(current)) {
			// Only objects with a pending dirty area are drawn, back to front, each clipped to
			// that area in screen coordinates; it is emptied before draw, so any area marked
			// during draw waits for the next paint.
			if (current.dirtyArea.width > 0) {
				current.addOffset(dirtyRect, current.dirtyArea);
				target.setClip(dirtyRect);
				current.dirtyArea.width = 0;
				current.draw(target);
			}
		}
		if (showFps && fpsText != null) {
			target.drawString(font, fpsText, textColor, fpsRect.x, fpsRect.y);
		}
		// Counted once per paint and read by updateFps.
		framesSinceCheck++;
		target.setOrigin(prevOriginX, prevOriginY);
		target.restoreClip();
	}
	
	public final void resetDispatch() {
		// Called after every walk so that a removeObject outside a walk leaves the cursor
		// untouched.
		dispatchCursor = null;
	}
	
	public final LayoutGroup beginDispatchFront() {
		dispatchCursor = frontObject;
		return dispatchCursor;
	}
	
	public final LayoutGroup beginDispatchBack() {
		dispatchCursor = backObject;
		return dispatchCursor;
	}
	
	public final LayoutGroup nextDispatch() {
		if (dispatchCursor != null) {
			dispatchCursor = nextOf(dispatchCursor);
		}
		return dispatchCursor;
	}
	
	public final LayoutGroup prevDispatch() {
		if (dispatchCursor != null) {
			dispatchCursor = prevOf(dispatchCursor);
		}
		return dispatchCursor;
	}
	
	public final LayoutGroup nextOf(LayoutGroup group) {
		// nextOf follows previous, moving toward the front; prevOf follows next, moving toward the
		// back.
		return (LayoutGroup)group.previous;
	}
	
	public final LayoutGroup prevOf(LayoutGroup group) {
		return (LayoutGroup)group.next;
	}
	
	public final void invalidate(LayoutGroup group, Rect region) {
		// Marks the area and also sends event 2 to the overlapping objects; invalidateLocal does
		// only the marking.
		updateDirty(group, region, true);
	}
	
	public final void invalidateLocal(LayoutGroup group, Rect region) {
		updateDirty(group, region, false);
	}
	
	// Mersenne Twister random generator
	private void initMtConstants() {
		mtIndex = 625;
		mtMatrix[0] = 0;
		// The table turns the low bit of y into either 0 or the twist constant without a branch.
		mtMatrix[1] = -1727483681;
	}
	
	public final void seedRandom(int seed) {
		mtState[0] = seed;
		mtIndex = 1;
		// Fills all 624 words from the seed, each derived from the one before it plus its index.
		while (mtIndex < 624) {
			mtState[mtIndex] = 0x6c078965 * (mtState[mtIndex - 1] ^ mtState[mtIndex - 1] >> 30) + mtIndex;
			mtIndex++;
		}
	}
	
	public final int nextRandom() {
		int y;
		if (mtIndex >= 624) {
			int e = 0;
			// The twist runs in ranges so that no modulo is needed: words 0 to 226 mix with word e
			// + 397, words 227 to 622 with word e - 227, which is e + 397 wrapped past 624, and
			// word 623 wraps to words 0 and 396.
			for (; e < 227; e++) {
				y = mtState[e] & 0x80000000 | mtState[(e + 1)] & 0x7fffffff;
				mtState[e] = mtState[(e + 397)] ^ y >> 1 ^ mtMatrix[(y & 0x1)];
			}
			for (; e < 623; e++) {
				y = mtState[e] & 0x80000000 | mtState[(e + 1)] & 0x7fffffff;
				mtState[e] = mtState[(e - 227)] ^ y >> 1 ^ mtMatrix[(y & 0x1)];
			}
			y = mtState[623] & 0x80000000 | mtState[0] & 0x7fffffff;
			mtState[623] = mtState[396] ^ y >> 1 ^ mtMatrix[(y & 0x1)];
			mtIndex = 0;
		}
		int a = mtState[(mtIndex++)];
		// Tempering shifts and masks spread the state bits into the returned word.
		a ^= a >> 11;
		a ^= a << 7 & 0x9d2c5680;
		a ^= a << 15 & 0xefc60000;
		a ^= a >> 18;
		return a;
	}
	
	/**
	 * nextRandom can be negative, so its sign bit is shifted out first and results lie in 0..n-1.
	 * An n of 0 throws ArithmeticException.
	 */
	public final int randomBelow(int n) {
		return (nextRandom() >>> 1) % n;
	}
	
	public final void setSeed(int seed) {
		// Seeds the java.util.Random field separately from the twister.
		random.setSeed(seed);
	}
	
	public void loadState(DataInputStream stream) throws IOException {
	}
	
	public void saveState(DataOutputStream stream) throws IOException {
	}
	
	public final boolean loadFromRecordStore(String storeName) {
		RecordStore store = null;
		boolean success = false;
		try {
			// Opened without creating it, so a missing store throws and the method returns false.
			store = RecordStore.openRecordStore(storeName, false);
			if (store != null) {
				byte[] data = store.getRecord(1);
				ByteArrayInputStream buffer = new ByteArrayInputStream(data);
				DataInputStream in = new DataInputStream(buffer);
				// The whole state is read from record 1 through the static instance rather than
				// this canvas.
				instance.loadState(in);
				success = true;
			}
		} catch (Exception _ex) {
		} finally {
			// The store is closed on both success and failure.
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (RecordStoreException _ex) {}
		}
		return success;
	}
	
	public final boolean saveToRecordStore(String storeName, boolean create) {
		RecordStore store = null;
		boolean success = false;
		try {
			store = RecordStore.openRecordStore(storeName, create);
			// The state is serialized in memory first, so a failure inside saveState writes no
			// record.
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buffer);
			instance.saveState(out);
			byte[] data = buffer.toByteArray();
			try {
				store.setRecord(1, data, 0, data.length);
				success = true;
			} catch (InvalidRecordIDException _ex) {
				// Without an existing record 1 the data is added as a new record, which on an
				// empty store receives id 1.
				store.addRecord(data, 0, data.length);
				success = true;
			}
		} catch (RecordStoreException _ex) {
		} catch (IOException _ex) {
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (RecordStoreException _ex) {}
		}
		return success;
	}
	
	public static final int getResourceSize() {
		return resourceSize;
	}
	
	public static final void clearResourceCache() {
		// Dropping the table before asking for collection lets cached images and sheets that
		// nothing else references be freed; a fresh empty table replaces it.
		resourceCache = null;
		System.gc();
		System.gc();
		resourceCache = new Hashtable();
	}
	
	public final AnimationData loadSpriteSheet(int name, int index) throws IOException {
		AnimationData sheet = null;
		DataInputStream dataStream = openPackedResource(name, index);
		// The size must be read right after opening, because the next openPackedResource call
		// overwrites resourceSize.
		sheet = new AnimationData(dataStream, 0, getResourceSize());
		return sheet;
	}
	
	public final AnimationData getSpriteSheet(int name, int index) throws IOException {
		// The key is (name << 8) + index + 1, so name 3 with index 2 gives 771; images use the
		// same cache and formula.
		Integer resourceKey = new Integer((name << 8) + index + 1);
		AnimationData sheet = (AnimationData)resourceCache.get(resourceKey);
		if (sheet == null && (sheet = loadSpriteSheet(name, index)) != null) {
			resourceCache.put(resourceKey, sheet);
		}
		return sheet;
	}
	
	public final AnimatedSprite loadSprite(int mainName, int mainIndex, int maskName, int maskIndex, int sheetName, int sheetIndex) throws IOException {
		Image bitmap = null;
		// A negative mask name or index means the image is loaded without a mask.
		if (maskName >= 0 && maskIndex >= 0) {
			bitmap = loadImageWithMask(mainName, mainIndex, maskName, maskIndex);
		} else {
			bitmap = loadImage(mainName, mainIndex);
		}
		if (bitmap != null) {
			// A negative sheet name gives a sprite without animation data; a sheet that fails to
			// load makes the method return null.
			if (sheetName < 0) {
				return new AnimatedSprite(bitmap, null);
			}
			AnimationData sheet;
			if ((sheet = getSpriteSheet(sheetName, sheetIndex)) != null) {
				return new AnimatedSprite(bitmap, sheet);
			}
		}
		return null;
	}
	
	public final Image loadImage(int name, int index) throws IOException {
		Integer resourceKey = new Integer((name << 8) + index + 1);
		Image bitmap = (Image)resourceCache.get(resourceKey);
		if (bitmap == null && (bitmap = loadImageData(name, index)) != null) {
			resourceCache.put(resourceKey, bitmap);
		}
		return bitmap;
	}
	
	public final Image loadImageWithMask(int name, int index, int maskName, int maskIndex) throws IOException {
		// The mask name and index occupy the upper two bytes: name 3, index 2 with mask 4, index 1
		// gives 0x04010303.
		Integer resourceKey = new Integer((maskName << 24) + (maskIndex << 16) + (name << 8) + index + 1);
		Image bitmap = (Image)resourceCache.get(resourceKey);
		if (bitmap == null && (bitmap = loadMaskedImage(name, index, maskName, maskIndex)) != null) {
			resourceCache.put(resourceKey, bitmap);
		}
		return bitmap;
	}
	
	public static final byte[] loadBytes(int name, int index) throws IOException {
		DataInputStream in = openPackedResource(name, index);
		byte[] data = null;
		// The buffer length comes from the resource just opened; readFully throws EOFException if
		// the pack holds fewer bytes.
		data = new byte[getResourceSize()];
		try {
			in.readFully(data);
		} finally {
			in.close();
		}
		return data;
	}
	
	// pack layout: file count, total size, one start offset per file, then the data
	public static final DataInputStream openPackedResource(int name, int index) throws IOException {
		// name is a string-table id whose entry is the resource path.
		String fileName = getString(name);
		InputStream resource = fileName.getClass().getResourceAsStream(fileName);
		DataInputStream inStream = new DataInputStream(resource);
		int iNumFiles = inStream.readInt();
		if (index >= iNumFiles) {
			throw new IOException("PackRat: Index > NumFiles");
		}
		int iFileSize = inStream.readInt();
		int iStart = 0;
		int iEnd = 0;
		// Every offset is read so the stream ends up just past the header; a file starts at its
		// own offset and ends at the next file's offset, or at the total size for the last file.
		for (int i = 0; i < iNumFiles; i++) {
			int offset = inStream.readInt();
			if (i == index) {
				iStart = offset;
			} else if (i == index + 1) {
				iEnd = offset;
			}
		}
		if (iEnd == 0) {
			iEnd = iFileSize;
		}
		resourceSize = iEnd - iStart;
		// Offsets count from the start of the pack, and 8 + 4 * count header bytes are already
		// consumed. Example: 3 files at 20, 120 and 300 in a 500-byte pack with index 1 give size
		// 180; 20 header bytes are read and 100 skipped.
		int iToSkip = iStart - (8 + 4 * iNumFiles);
		if (iToSkip > 0) {
			inStream.skipBytes(iToSkip);
		}
		return inStream;
	}
	
	private static int imageCount = 0;
	
	private static final Image loadImageData(int name, int index) throws IOException {
		Image bitmap = null;
		byte[] bytes = null;
		try {
			bytes = loadBytes(name, index);
			imageCount++;
			bitmap = Image.createImage(bytes, 0, bytes.length);
		} catch (Exception e) {
			// Any failure, decode errors included, becomes an IOException naming the index and
			// byte count.
			throw new IOException("index" + index + "data len" + (bytes != null ? bytes.length : 0) + "e " + e.toString());
		}
		return bitmap;
	}
	
	private static final Image loadMaskedImage(int layerName, int layerIndex, int maskName, int maskIndex) throws IOException {
		Image bitmap = null;
		DataInputStream layerStream = openPackedResource(layerName, layerIndex);
		// Each size is captured immediately after its own open, because the second open overwrites
		// resourceSize.
		int layerSize = getResourceSize();
		DataInputStream maskStream = openPackedResource(maskName, maskIndex);
		int maskSize = getResourceSize();
		bitmap = buildPngFromChunks(layerStream, layerSize, maskStream, maskSize);
		return bitmap;
	}
	
	// takes the PNG signature and header from the layer, inserts the mask resource,
	// then copies the layer's chunks up to IEND, leaving out its PLTE chunk
	private static final Image buildPngFromChunks(DataInputStream layerStream, int layerSize, DataInputStream maskStream, int maskSize) throws IOException {
		Image bitmap = null;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		
		// 33 bytes cover the 8-byte PNG signature plus the whole IHDR chunk: 4 length, 4 type, 13
		// data and 4 CRC bytes.
		byte[] pngHeader = new byte[33];
		layerStream.read(pngHeader);
		buffer.write(pngHeader);
		pngHeader = new byte[maskSize];
		// Exactly maskSize bytes of the mask resource are copied without being parsed.
		maskStream.read(pngHeader);
		buffer.write(pngHeader);
		
		int length;
		int chunkType;
		do {
			length = layerStream.readInt();
			chunkType = layerStream.readInt();
			// Each chunk is rebuilt as length, type, data and its original CRC, so the copied
			// chunks stay byte-identical.
			ByteArrayOutputStream tmp = new ByteArrayOutputStream(length + 12);
			DataOutputStream out = new DataOutputStream(tmp);
			out.writeInt(length);
			out.writeInt(chunkType);
			if (length > 0) {
				byte[] chunkData = new byte[length];
				layerStream.read(chunkData);
				tmp.write(chunkData);
			}
			int crc = layerStream.readInt();
			out.writeInt(crc);
			// A skipped chunk is still read in full, so the stream stays aligned on the next chunk
			// header.
			if (chunkType != 1347179589) {
				buffer.write(tmp.toByteArray());
			}
		} while (chunkType != 1229278788);
		
		byte[] pngBytes = buffer.toByteArray();
		imageCount++;
		bitmap = Image.createImage(pngBytes, 0, pngBytes.length);
		
		return bitmap;
	}
	
	private static String[] strings;
	
	// reads 170 UTF-8 lines; of each line only the text after the first comma is kept
	public static final void loadStringTable(String name) throws IOException {
		// Uses instance, so a canvas must already have been constructed.
		InputStream resource = instance.getClass().getResourceAsStream(name);
		DataInputStream inStream = new DataInputStream(resource);
		
		// The table size is fixed; a file with fewer entries ends in an EOFException from
		// readUnsignedByte.
		int iStringCount = 170;
	
		strings = new String[iStringCount];
		String buffer = "";
		int i = 0;
		while (i < iStringCount) {
			buffer = "";
			boolean bBufferReady = false;
			while (true) {
				int byte1 = inStream.readUnsignedByte();
				char ch = (char)byte1;
				// Lead bytes 110xxxxx take one continuation byte and 1110xxxx take two; any other
				// byte becomes a character as it is.
				if (byte1 >> 5 == 6) {
					int byte2 = inStream.readUnsignedByte();
					ch = (char)((byte1 & 0x1f) << 6 | byte2 & 0x3f);
				} else if (byte1 >> 4 == 14) {
					int byte2 = inStream.readUnsignedByte();
					int byte3 = inStream.readUnsignedByte();
					ch = (char)((byte1 & 0xf) << 12 | (byte2 & 0x3f) << 6 | byte3 & 0x3f);
				}
				// A newline ends an entry only once text has been collected, so blank lines and
				// lines with nothing after their comma are passed over and collection continues on
				// the next line.
				if (ch == '\n' && buffer.length() != 0) {
					strings[i] = buffer;
					i++;
					break;
				}
				// The comma flag is set only after this check, so the first comma is not stored
				// but later ones are: 12,Start, game becomes Start, game.
				if (bBufferReady && ch != '\n' && ch != '\r') {
					buffer = buffer + ch;
				}
				if (ch == ',') {
					bBufferReady = true;
				}
			}
		}
		inStream.close();
	}
	
	public final LayoutGroup loadObject(int name, int index) throws IOException {
		LayoutGroup obj = null;
		DataInputStream inStream = openPackedResource(name, index);
		// The first short of the resource is the type id handed to createObject; the rest is read
		// only when an object comes back.
		short iType = inStream.readShort();
		if ((obj = (LayoutGroup)createObject(iType)) != null) {
			obj.read(inStream);
		}
		return obj;
	}
	
	/**
	 * End-of-media events still expected before soundState drops to 0; -1 means endless.
	 */
	private int loopsRemaining = 0;
	/**
	 * Sound chosen by pauseSound to replay on resume, or -1 for none.
	 */
	private int savedSoundId = -1;
	/**
	 * Loop count given when the current player was created, reused by resumeSound.
	 */
	private int resumeLoopCount = 0;
	private Player player;
	/**
	 * Pending retry; a SoundRetryTask stops as soon as this field no longer refers to it.
	 */
	private SoundRetryTask soundTimeout = null;
	
	public final void playerUpdate(Player player, String event, Object eventData) {
		if (event == "endOfMedia") {
			// Example: a loop count of 2 plays three times; the first two ends count 2 down to 0
			// and the third sets soundState to 0. With -1 the state stays 1.
			if (loopsRemaining == 0) {
				soundState = 0;
			} else if (loopsRemaining > 0) {
				loopsRemaining--;
			}
		}
	}
	
	public final void loadSound(int name, int index, int slot, boolean wave) throws IOException {
		// Each slot from 0 to 10 is filled once; an occupied or out-of-range slot is left
		// unchanged.
		if (slot >= 0 && slot < 11 && soundData[slot] == null) {
			soundData[slot] = loadBytes(name, index);
			soundIsWave[slot] = wave;
		}
	}
	
	public final void playSound(int id, int loopCount) {
		// Clearing the field first cancels any pending retry.
		soundTimeout = null;
		if (soundEnabled && id != -1) {
			if (soundData[id] != null) {
				// Replaying the current sound reuses its player: stop, wait 30 ms, then rewind to
				// media time 1 microsecond, ignoring errors.
				if (currentSoundId == id) {
					try {
						try {
							player.stop();
						} catch (MediaException _ex) {
						} catch (NullPointerException _ex) {}
						sleepMs(30);
						player.setMediaTime(1);
					} catch (MediaException _ex) {
					} catch (IllegalStateException e) {
					} catch (NullPointerException _ex) {}
				} else {
					// A different sound closes the old player and builds a new one from the stored
					// bytes, realized before it is started.
					currentSoundId = -1;
					soundState = 0;
					if (player != null) {
						try {
							player.close();
						} catch (Exception _ex) {}
						player = null;
					}
					try {
						player = Manager.createPlayer(new ByteArrayInputStream(soundData[id]), soundIsWave[id] ? "audio/x-wav" : "audio/midi");
						player.addPlayerListener(this);
						player.realize();
						currentSoundId = id;
						resumeLoopCount = loopCount;
					} catch (Exception e1) {
						System.out.println("Exception creating player..");
						try {
							Thread.sleep(5);
						} catch (Exception _ex) {}
						// A failed creation records the id so that pauseSound can choose it for
						// replay.
						failedSoundId = id;
						currentSoundId = -1;
						soundState = 0;
						if (player != null) {
							player.close();
							player = null;
						}
						return;
					}
				}
				try {
					loopsRemaining = loopCount;
					// Player loop counts are total plays, so loopCount extra repeats become
					// loopCount + 1 plays; -1 stays endless.
					if (loopCount != -1) {
						loopCount++;
					}
					player.setLoopCount(loopCount);
					// The player starts only while the canvas is shown or right after a resume,
					// and is not started again when already STARTED (400).
					if (isShown() || resumedFromPause) {
						if (player.getState() != 400) {
							player.start();
							resumedFromPause = false;
						}
					}
					// soundState becomes 1 even when the start was held back.
					soundState = 1;
				} catch (MediaException _ex) {
					System.out.println("Exception starting player..");
					try {
						Thread.sleep(5);
					} catch (Exception e1) {}
					failedSoundId = currentSoundId;
					currentSoundId = -1;
					soundState = 0;
					if (player != null) {
						try {
							player.close();
						} catch (Exception e1) {}
						player = null;
					}
				} catch (IllegalStateException _ex) {
					currentSoundId = -1;
					soundState = 0;
					if (player != null) {
						try {
							player.close();
						} catch (Exception e1) {}
						player = null;
					}
				} catch (NullPointerException _ex) {}
			}
			int state;
			try {
				// A missing player reads as state 0, which schedules a retry.
				state = player.getState();
			} catch (Exception _ex) {
				state = 0;
			}
			// 400 is Player.STARTED; otherwise retry later
			if (state != 400) {
				soundTimeout = new SoundRetryTask(this, System.currentTimeMillis() + 1200, id, loopCount);
			}
		}
	}
	
	public final void pauseSound() {
		int resumeSoundId = -1;
		soundTimeout = null;
		// A playing sound is remembered for resume; otherwise a sound that failed to set up is
		// remembered and its failure mark is cleared.
		if (soundState == 1) {
			resumeSoundId = currentSoundId;
		} else {
			if (failedSoundId != -1) {
				resumeSoundId = failedSoundId;
			}
			failedSoundId = -1;
		}
		savedSoundId = resumeSoundId;
		stopSound();
	}
	
	public final void resumeSound() {
		soundTimeout = null;
		// Replays the remembered sound with the loop count its player was created with.
		if (savedSoundId != -1) {
			playSound(savedSoundId, resumeLoopCount);
		}
	}
	
	public final void stopSound() {
		soundTimeout = null;
		// With no current sound nothing is closed and soundState is left as it is.
		if ((currentSoundId != -1)) {
			try {
				player.close();
			} catch (Exception _ex) {}
			player = null;
			currentSoundId = -1;
			soundState = 0;
		}
	}
	
	public final void setSoundEnabled(boolean enable) {
		// Disabling stops playback at once; enabling starts nothing until the next playSound.
		if (!enable) {
			stopSound();
		}
		soundEnabled = enable;
	}
	
	// 16.16 fixed-point helpers
	
	public static final int fixedToInt(int x) {
		int y;
		// Rounds toward zero for both signs: -1.5, which is -98304, plus 65535 gives -32769, which
		// shifts to -1, while 1.5 shifts to 1.
		if (x >= 0) {
			y = x >> 16;
		} else {
			y = (x + 65535) >> 16;
		}
		return y;
	}
	
	public static final short fixedToShort(int x) {
		return (short)fixedToInt(x);
	}
	
	public static final int intToFixed(int x) {
		// Only integers from -32768 to 32767 fit.
		return (x << 16);
	}
	
	public static final int fixedMul(int x, int y) {
		// The 64-bit product avoids overflow before the shift: 1.5 times 2.0 is 98304 * 131072 =
		// 12884901888, shifted to 196608, which is 3.0.
		long result = (long)x * y;
		result >>= 16;
		return ((int)result);
	}
	
	public static final int fixedDiv(int x, int y) {
		// Widened before shifting so the dividend keeps its upper bits: 1.0 / 2.0 gives (65536 <<
		// 16) / 131072 = 32768, which is 0.5; a y of 0 throws ArithmeticException.
		long result = x;
		result <<= 16;
		result /= y;
		return ((int)result);
	}
	
	public static final int fixedSqrt(int x) {
		// Eight Newton steps from (x + 1.0) / 2: for 4.0 the estimate goes 2.5, about 2.05, then
		// toward 2.0. For 0 the estimate only halves and ends at 128.
		int result = (x + 65536) >> 1;
		for (int i = 0; i < 8; i++) {
			result = (result + fixedDiv(x, result)) >> 1;
		}
		return result;
	}
	
	public static final int fixedLength3(int x, int y, int z) {
		// The squares are summed in 64 bits so large components do not overflow. The sum is
		// shifted up by 16 before the Newton steps so each division yields a 16.16 quotient.
		// Example (3.0, 4.0, 0): the sum is 25.0, estimates run 13.0, about 7.46, 5.40 and on to
		// 5.0.
		long sum = (long)x * (long)x + (long)y * (long)y + (long)z * (long)z;
		sum >>= 16;
		long result = (sum + 65536) >> 1;
		sum <<= 16;
		for (int i = 0; i < 8; i++) {
			result = (result + sum / result) >> 1;
		}
		return ((int)result);
	}
	
	public static final long squaredLength(int x, int y, int z) {
		long lx = x;
		long ly = y;
		long lz = z;
		long result = (lx * lx) + (ly * ly) + (lz * lz);
		// Returned as a 16.16 long without narrowing to int.
		result >>= 16;
		return (result);
	}
	
	// writes the unit vector to out and returns the original length
	public static final int normalize(int x, int y, int z, int[] out) {
		if (x == 0 && y == 0 && z == 0) {
			out[0] = 0;
			out[1] = 0;
			out[2] = 0;
			return (0);
		}
		int fx = x < 0 ? -1 : 1;
		int fy = y < 0 ? -1 : 1;
		int fz = z < 0 ? -1 : 1;
		x *= fx;
		y *= fy;
		z *= fz;
		int shift = 0;
		// Scales the magnitudes so the largest lies between 1.0 and 2.0, keeping precision in
		// fixedLength3 and fixedDiv; shift records the scaling so the true length can be restored.
		while (x > 0x20000 || y > 0x20000 || z > 0x20000) {
			x >>= 1;
			y >>= 1;
			z >>= 1;
			shift++;
		}
		while (x < 0x10000 && y < 0x10000 && z < 0x10000) {
			x <<= 1;
			y <<= 1;
			z <<= 1;
			shift--;
		}
		// Example: (0, 0, 8.0) is halved twice to 2.0 with shift 2, normalizes to (0, 0, 1.0), and
		// returns 2.0 << 2, which is 8.0.
		x *= fx;
		y *= fy;
		z *= fz;
		int length = fixedLength3(x, y, z);
		x = fixedDiv(x, length);
		y = fixedDiv(y, length);
		z = fixedDiv(z, length);
		out[0] = x;
		out[1] = y;
		out[2] = z;
		if (shift < 0) {
			return (length >> -shift);
		}
		return (length << shift);
	}
	
	// arctangent by odd power series; for |x| >= 1 via pi/2 - atan(1/x)
	public static final int fixedAtan(int x) {
		int result = 0;
		int X2 = fixedMul(x, x);
		// For a nonzero x below 256 in magnitude the square truncates to 0 (255 * 255 >> 16 is 0),
		// and 0 is returned.
		if (X2 == 0 && x != 0) {
			return (0);
		}
		if (x >= 65536) {
			int Y2 = fixedDiv(65536, X2);
			// Horner form of 1 - u/3 + u^2/5 - u^3/7 + u^4/9 - u^5/11 + u^6/13 with u = 1/x
			// squared, each coefficient being 65536 divided by the odd number; dividing by x turns
			// it into atan(1/x).
			int poly = fixedMul(5041, Y2) - 5958;
			poly = fixedMul(poly, Y2) + 7282;
			poly = fixedMul(poly, Y2) - 9362;
			poly = fixedMul(poly, Y2) + 13107;
			poly = fixedMul(poly, Y2) - 21845;
			poly = fixedMul(poly, Y2) + 65536;
			result = fixedDiv(poly, -x);
			// 102944 is pi/2 in 16.16.
			result += 102944;
		} else if (x <= -65536) {
			int Y2 = fixedDiv(65536, X2);
			int poly = fixedMul(5041, Y2) - 5958;
			poly = fixedMul(poly, Y2) + 7282;
			poly = fixedMul(poly, Y2) - 9362;
			poly = fixedMul(poly, Y2) + 13107;
			poly = fixedMul(poly, Y2) - 21845;
			poly = fixedMul(poly, Y2) + 65536;
			result = fixedDiv(poly, -x);
			// For x of -1 or less the identity becomes -pi/2 - atan(1/x), the division by -x
			// supplying the minus sign.
			result -= 102944;
		} else {
			int poly = fixedMul(5041, X2) - 5958;
			poly = fixedMul(poly, X2) + 7282;
			poly = fixedMul(poly, X2) - 9362;
			poly = fixedMul(poly, X2) + 13107;
			poly = fixedMul(poly, X2) - 21845;
			poly = fixedMul(poly, X2) + 65536;
			result = fixedMul(poly, x);
		}
		return (result);
	}

	public static final float fixedToFloat(int fixed) {
		// The factor is 1/65536.
		return fixed * 1.5258789e-05F;
	}
	
	public static final int floatToFixed(float fpx) {
		// The sign is handled separately so the fractional bits are formed from a positive value:
		// -1.25 gives 65536 | 16384 = 81920, then -81920.
		boolean neg = false;
		if (fpx < 0) {
			neg = true;
			fpx = -fpx;
		}
		int integral = (int)fpx;
		float fractional = fpx - integral;
		int fpi = integral << 16;
		int fpf = (int)(fractional * 65536.0f);
		fpf = Math.abs(fpf);
		fpi |= fpf;
		if (neg) {
			fpi = -fpi;
		}
		return fpi;
	}
	
	public static final void sleepMs(int ms) {
		try {
			// An interrupt ends the sleep early without being reported.
			Thread.currentThread().sleep(ms);
		} catch (InterruptedException ie) {
		}
	}
	
	public static final int packRgb(int r, int g, int b) {
		// Components are not masked, so each must lie in 0 to 255.
		return (r << 16) | (g << 8) | (b << 0);
	}
	
	public static final void unpackRgb(int rgb, int[] dst) {
		// Any alpha byte is ignored.
		dst[0] = (rgb & 0xFF0000) >> 16;
		dst[1] = (rgb & 0x00FF00) >> 8;
		dst[2] = (rgb & 0x0000FF) >> 0;
	}
	
	public static final int[] getSharedInts() {
		return sharedInts;
	}
	
	public static final int clampInt(int value, int minimum, int maximum) {
		// Both bounds are inclusive.
		if (value <= minimum) {
			return minimum;
		}
		if (value >= maximum) {
			return maximum;
		}
		return value;
	}
	
	public static final short swapShortBytes(short value) {
		// Example: 0x1234 becomes 0x3412.
		return (short)(((value & 0xFF) << 8) | ((value & 0xFF00) >> 8));
	}
	
	public static final Display getDisplayOf(BaseGameCanvas canvas) {
		// Static accessors through which SoundRetryTask reads the canvas's display, pending retry
		// and player.
		return canvas.display;
	}
	
	public static final SoundRetryTask getSoundTimeout(BaseGameCanvas canvas) {
		return canvas.soundTimeout;
	}
	
	public static final Player getPlayerOf(BaseGameCanvas canvas) {
		return canvas.player;
	}
}
