import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * Main game screen controller extending BaseCanvas.
 * Manages screen loading, input dispatch and record persistence.
 * Screens are unloaded when the save file cannot be opened.
 */
public final class GameScreen extends BaseCanvas
{
	private static Font[] fonts = new Font[2];

	private boolean loaded;
	private GroupNode returnScreen;
	private GroupNode activeScreen;
	private int pendingAction;
	private int nextScreenId;
	private int targetId;
	private boolean hasPendingScreen;
	public GameData gameData;

	// True when the save file could not be opened
	private boolean noSaveFile;

	// Runtime flags
	public boolean soundOn;
	public boolean vibrateOn;
	public int lastBitFlag;
	public int selectedOption;

	/** Sets up fonts, color scheme and default flags. */
	public GameScreen(JawsMIDlet midlet, Display display)
	{
		super(midlet, display, "/s.v");
		selectedOption = 0;
		gameData = new GameData();
		loaded = false;
		returnScreen = null;
		activeScreen = null;
		pendingAction = 0;
		nextScreenId = -1;
		targetId = -1;
		hasPendingScreen =  false;
		noSaveFile = false;
		vibrateOn = false;

		soundOn = true;
		fonts[0] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		fonts[1] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		BaseCanvas.colorPrimary = 0xFF0000;
		BaseCanvas.colorSecondary = 0;
		BaseCanvas.colorShadow = 0;
		BaseCanvas.colorAccent = 0x2F2F2F;
		BaseCanvas.colorHighlight = 0x7F3F3F;
		BaseCanvas.colorFocus = 0x3F3F3F;
		BaseCanvas.colorDim = 0;
	}

	public final Font getFont(int size)
	{
		return fonts[size];
	}

	public final void prepare() throws IOException
	{
		this.reset();

		// Initialize or load persistent game data
		initGameData();

		// Queue the first screen for loading
		this.pushScreen(1001, null, true);

		// Tick until the screen has finished loading
		do
		{
			updateScreens(2);
		} while (activeScreen != null);

		final GameScreen2 s1 = (GameScreen2)super.currentScreen;

		// Queue the initial sub-screens and show screen 20
		s1.pushHistory(1);
		s1.pushHistory(21);
		if (gameData.runCount == 2)
			s1.pushHistory(0);
		s1.pushHistory(31);
		s1.pushHistory(18);
		s1.pushHistory(19);
		s1.showScreen(20, true);
	}

	/** Checks the save file and unloads all screens if it cannot be opened. */
	public final void onStop() throws IOException
	{
		checkSaveFile();

		if (noSaveFile)
		{
			GroupNode s1;
			do
			{
				s1 = super.currentScreen;
				if (s1 == null)
					break;
				this.removeScreen(s1);
			} while (true);
		}
	}

	/** Sets the start screen, checks the save file and activates the canvas. */
	public final void onStart() throws IOException
	{
		gameData.startScreen = 1000;
		checkSaveFile();
		this.activate();
	}

	/** Deactivates the canvas. */
	public final void onPause() throws IOException
	{
		this.deactivate();
	}

	/** Allocates the GameData members, then loads or creates the save. */
	private void initGameData()
	{
		int i;

		for (i = 0; i < 7; i++)
		{
			gameData.playerStats[i] = new PlayerStats();
			gameData.playerStats[i].index = i;
		}

		for (i = 0; i < 6; i++)
			gameData.shots[i] = new Shot();

		gameData.playerName = new String();
		gameData.playerLogin = new String();
		gameData.saveCode = new String();
		gameData.initials = new String();

		for (i = 0; i < 10; i++)
			gameData.highNames[i] = new String();
		for (i = 0; i < 5; i++)
			gameData.levelNames[i] = new String();

		loadOrCreateSave();
		readAppProperties();

		if (gameData.runCount == 2)
			gameData.tutorialDone = false;

		this.setSoundEnabled(gameData.tutorialDone);
	}

	/** Deserializes the GameData from the given input stream. */
	public final void readGameData(DataInputStream in) throws IOException
	{
		final GameData gd = gameData;

		// Verify version before reading the rest
		gd.version = in.readInt();
		if (gd.version != 0x1001000E)
			return;

		gd.coins = in.readInt();
		gd.moves = in.readInt();
		gd.time = in.readInt();
		gd.playerName = in.readUTF();
		gd.playerLogin = in.readUTF();
		gd.saveCode = in.readUTF();
		gd.hintCount = in.readInt();
		gd.musicOn = in.readBoolean();
		gd.initials = in.readUTF();

		for (int i = 0; i < 10; i++)
		{
			gd.highScores[i] = in.readInt();
			gd.highNames[i] = in.readUTF();
		}

		for (int i = 0; i < 5; i++)
		{
			gd.levelScores[i] = in.readInt();
			gd.levelNames[i] = in.readUTF();
			gd.levelDone[i] = in.readBoolean();
		}

		gd.coinTotal = in.readInt();

		PlayerStats lk;
		for (int i = 0; i < 7; i++)
		{
			lk = gd.playerStats[i];
			lk.type = in.readInt();
			lk.x = in.readInt();
			lk.y = in.readInt();
			lk.index = in.readInt();
			lk.hp = in.readInt();
			lk.maxHp = in.readInt();
			lk.level = in.readInt();
			lk.stats[0] = in.readInt();
			lk.stats[1] = in.readInt();
			lk.atk = in.readInt();
			lk.def = in.readInt();
			lk.spd = in.readInt();
			lk.exp = in.readInt();
			lk.gold = in.readInt();
			lk.ammo = in.readInt();
			lk.alive = in.readBoolean();
			lk.unlocked = in.readBoolean();
			lk.equipped = in.readBoolean();
			lk.visible = in.readBoolean();
			lk.dirty = in.readBoolean();
			lk.active = in.readBoolean();
		}

		Shot lp;
		for (int i = 0; i < 6; i++)
		{
			lp = gd.shots[i];
			lp.x = in.readInt();
			lp.y = in.readInt();
			lp.vx = in.readInt();
			lp.vy = in.readInt();
			lp.life = in.readInt();
			lp.power = in.readInt();
			lp.radius = in.readInt();
			lp.color = in.readInt();
			lp.owner = in.readInt();
			lp.kind = in.readInt();
			lp.startX = in.readInt();
			lp.startY = in.readInt();
			lp.targetX = in.readInt();
			lp.hit = in.readBoolean();
		}

		for (int i = 0; i < 4; i++)
		{
			gd.bonusA[i] = in.readInt();
			gd.bonusB[i] = in.readInt();
			gd.bonusC[i] = in.readInt();
		}

		for (int i = 0; i < 6; i++)
		{
			gd.bonuses[i] = in.readInt();
		}

		gd.timer = in.readInt();
		gd.speed = in.readInt();
		gd.lapCount = in.readInt();
		gd.distance = in.readInt();
		gd.cash = in.readInt();
		gd.fuel = in.readInt();
		gd.wins = in.readInt();
		gd.losses = in.readInt();
		gd.pendingBits = in.readInt();
		gd.unlockedBits = in.readInt();
		gd.startScreen = in.readInt();
		gd.mode = in.readInt();
		gd.weather = in.readInt();
		gd.level = in.readInt();
		gd.gold = in.readInt();
		gd.ammo = in.readInt();
		gd.health = in.readInt();
		gd.armor = in.readInt();
		gd.shield = in.readInt();
		gd.wave = in.readInt();
		gd.xp = in.readInt();
		gd.rank = in.readInt();
		gd.kills = in.readInt();
		gd.streak = in.readInt();
		gd.bestTime = in.readInt();
		gd.bestScore = in.readInt();
		gd.bestLap = in.readInt();
		gd.bestSpeed = in.readInt();
		gd.hardMode = in.readBoolean();
		gd.extra1 = in.readInt();
		gd.extra2 = in.readInt();
		gd.extra3 = in.readInt();
		gd.extra4 = in.readInt();
		gd.extra5 = in.readInt();
		gd.extra6 = in.readInt();
		gd.extra7 = in.readInt();
		gd.flagA = in.readBoolean();
		gd.flagB = in.readBoolean();
		gd.flagC = in.readBoolean();
		gd.flagD = in.readBoolean();
		gd.flagE = in.readBoolean();
		gd.runCount = in.readInt();
		gd.tutorialDone = in.readBoolean();
	}

	/** Serializes the GameData to the given output stream. */
	public final void writeGameData(DataOutputStream out) throws IOException
	{
		final GameData gd = gameData;

		out.writeInt(gd.version);
		out.writeInt(gd.coins);
		out.writeInt(gd.moves);
		out.writeInt(gd.time);
		out.writeUTF(gd.playerName);
		out.writeUTF(gd.playerLogin);
		out.writeUTF(gd.saveCode);
		out.writeInt(gd.hintCount);
		out.writeBoolean(gd.musicOn);
		out.writeUTF(gd.initials);

		for (int i = 0; i < 10; i++)
		{
			out.writeInt(gd.highScores[i]);
			out.writeUTF(gd.highNames[i]);
		}

		for (int i = 0; i < 5; i++)
		{
			out.writeInt(gd.levelScores[i]);
			out.writeUTF(gd.levelNames[i]);
			out.writeBoolean(gd.levelDone[i]);
		}

		out.writeInt(gd.coinTotal);

		PlayerStats lk;
		for (int i = 0; i < 7; i++)
		{
			lk = gd.playerStats[i];
			out.writeInt(lk.type);
			out.writeInt(lk.x);
			out.writeInt(lk.y);
			out.writeInt(lk.index);
			out.writeInt(lk.hp);
			out.writeInt(lk.maxHp);
			out.writeInt(lk.level);
			out.writeInt(lk.stats[0]);
			out.writeInt(lk.stats[1]);
			out.writeInt(lk.atk);
			out.writeInt(lk.def);
			out.writeInt(lk.spd);
			out.writeInt(lk.exp);
			out.writeInt(lk.gold);
			out.writeInt(lk.ammo);
			out.writeBoolean(lk.alive);
			out.writeBoolean(lk.unlocked);
			out.writeBoolean(lk.equipped);
			out.writeBoolean(lk.visible);
			out.writeBoolean(lk.dirty);
			out.writeBoolean(lk.active);
		}

		Shot lp;
		for (int i = 0; i < 6; i++)
		{
			lp = gd.shots[i];
			out.writeInt(lp.x);
			out.writeInt(lp.y);
			out.writeInt(lp.vx);
			out.writeInt(lp.vy);
			out.writeInt(lp.life);
			out.writeInt(lp.power);
			out.writeInt(lp.radius);
			out.writeInt(lp.color);
			out.writeInt(lp.owner);
			out.writeInt(lp.kind);
			out.writeInt(lp.startX);
			out.writeInt(lp.startY);
			out.writeInt(lp.targetX);
			out.writeBoolean(lp.hit);
		}

		for (int i = 0; i < 4; i++)
		{
			out.writeInt(gd.bonusA[i]);
			out.writeInt(gd.bonusB[i]);
			out.writeInt(gd.bonusC[i]);
		}

		for (int i = 0; i < 6; i++)
		{
			out.writeInt(gd.bonuses[i]);
		}

		out.writeInt(gd.timer);
		out.writeInt(gd.speed);
		out.writeInt(gd.lapCount);
		out.writeInt(gd.distance);
		out.writeInt(gd.cash);
		out.writeInt(gd.fuel);
		out.writeInt(gd.wins);
		out.writeInt(gd.losses);
		out.writeInt(gd.pendingBits);
		out.writeInt(gd.unlockedBits);
		out.writeInt(gd.startScreen);
		out.writeInt(gd.mode);
		out.writeInt(gd.weather);
		out.writeInt(gd.level);
		out.writeInt(gd.gold);
		out.writeInt(gd.ammo);
		out.writeInt(gd.health);
		out.writeInt(gd.armor);
		out.writeInt(gd.shield);
		out.writeInt(gd.wave);
		out.writeInt(gd.xp);
		out.writeInt(gd.rank);
		out.writeInt(gd.kills);
		out.writeInt(gd.streak);
		out.writeInt(gd.bestTime);
		out.writeInt(gd.bestScore);
		out.writeInt(gd.bestLap);
		out.writeInt(gd.bestSpeed);
		out.writeBoolean(gd.hardMode);
		out.writeInt(gd.extra1);
		out.writeInt(gd.extra2);
		out.writeInt(gd.extra3);
		out.writeInt(gd.extra4);
		out.writeInt(gd.extra5);
		out.writeInt(gd.extra6);
		out.writeInt(gd.extra7);
		out.writeBoolean(gd.flagA);
		out.writeBoolean(gd.flagB);
		out.writeBoolean(gd.flagC);
		out.writeBoolean(gd.flagD);
		out.writeBoolean(gd.flagE);
		out.writeInt(gd.runCount);
		out.writeBoolean(gd.tutorialDone);
	}

	/** Creates a new screen instance based on the screen ID. */
	public final Dialog createScreen(int screenId)
	{
		switch(screenId)
		{
			case 0: return new GroupNode(this, 0);
			case 1: return new MenuItem(this);
			case 2: return new SpriteNode(this);
			case 3: return new MenuController(this);
			case 4: return new PauseScreen(this);
			case 6: return new HelpScreen(this);
			case 7: return new MapLoader(this);
			case 8: return new DialogScreen(this);
			case 1001: return new GameScreen2(this);
			case 1002: return new GameScreen3(this);
			case 1003: return new HighScoreScreen(this);
			case 1005: return new ArcadeScreen(this, 1005);
			case 1006: return new ArcadeScreen(this, 1006);
			default: return null;
		}
	}

	/** Advances the pending screen load by one step. */
	public final void updateScreens(int action) throws IOException
	{
		GroupNode s1;
		switch(action)
		{
			default: return;
			case 2: break;
		}

		if(nextScreenId != -1)
		{
			if(hasPendingScreen)
			{
				s1 = super.currentScreen;
				if(s1 != null)
				{
					this.removeScreen(s1);
					s1.initialize();
					BaseCanvas.clearCache();
				}
				hasPendingScreen = false;
			}

			int resourceId = 0;

			int subType = 0;
			switch(nextScreenId)
			{
				default:
					break;
				case 1001: resourceId = 164; break;
				case 1002: resourceId = 166; break;
				case 1003: resourceId = 167; break;
				case 1005: resourceId = 169; subType = 0; break;
				case 1006: resourceId = 169; subType = 1; break;
			}

			nextScreenId = -1;
			GroupNode lw2;
			if((lw2 = this.newScreen(resourceId, subType)) != null)
			{
				lw2.enter();
				activeScreen = lw2;
				pendingAction = 0;
				this.showMessage(BaseCanvas.getString(0x93));
				return;
			}
		} else if(activeScreen != null)
		{
			int act = activeScreen.getPreferredSize(pendingAction++);
			this.dispatch(act);

			// Check for completion
			if(act == 100)
			{
				// Let the sender and the new screen know about each other
				if(returnScreen != null)
				{
					returnScreen.onMessage(4098, 0, activeScreen);
					activeScreen.onMessage(4096, 0, returnScreen);
				}

				// Show the requested sub-screen, if any
				if(targetId != -1)
				{
					((GameScreen2)activeScreen).showScreen(targetId, true);
					targetId = -1;
				}

				// Add the screen to the stack
				this.addScreen(activeScreen);
				this.commit();
				activeScreen = null;
				returnScreen = null;
				return;
			}
		}
	}

	/** Returns whether a screen is actively being created. */
	public final boolean isScreenActive()
	{
		if(activeScreen == null)
			return false;
		else
			return true;
	}

	/** Reloads screen 1001 and shows the given sub-screen on it once loaded. */
	public final void openScreen(int screenId)
	{
		returnScreen = null;
		nextScreenId = 1001;
		targetId = screenId;
		hasPendingScreen = true;
	}

	/** Queues a screen for loading. Optionally takes a sender reference. */
	public final void pushScreen(int screenId, GroupNode sender, boolean load)
	{
		returnScreen = sender;
		nextScreenId = screenId;
		targetId = -1;
		hasPendingScreen = load;
	}

	/** Resets game data to defaults for a new save. */
	private void resetGameData()
	{
		final GameData gd = gameData;
		gd.version = 0x1001000E;
		gd.flagC = false;
		gd.runCount = 2;
		gd.tutorialDone = false;
		gd.flagD = true;
		gd.playerName = "";
		gd.saveCode = "00000";
		gd.hintCount = 0;
		gd.musicOn = false;
		resetRecords();
	}

	/** Reactivates the canvas after verifying the save file can still be opened. */
	public final void onResume()
	{
		this.activate();

		checkSaveFile();
		if (noSaveFile)
		{
			GroupNode s1;
			do
			{
				s1 = super.currentScreen;
				if (s1 == null)
					break;
				this.removeScreen(s1);
			} while (true);
			return;
		}

		this.refresh();
	}

	/** Clears all high score and level records back to defaults. */
	private void resetRecords()
	{
		for (int i = 0; i < 10; i++)
		{
			gameData.highNames[i] = "---";
			gameData.highScores[i] = 0;
		}
		for (int i = 0; i < 5; i++)
		{
			gameData.levelNames[i] = "---";
			gameData.levelScores[i] = 1;
		}
		gameData.initials = "AAA";
		gameData.coinTotal = 0;
	}

	/**
	 * Loads the save file if it exists. Resets the data when the file is
	 * missing or has another version, and creates the file when missing.
	 */
	private void loadOrCreateSave()
	{
		boolean exists = BaseCanvas.fileExists("game.dat");

		if (!exists ||
			gameData.version != 0x1001000E)
		{
			resetGameData();
		}
		if (!exists)
		{
			BaseCanvas.openFile("game.dat", true);
		}
	}

	/** Opens the save file; sets the noSaveFile flag if that fails. */
	public final void checkSaveFile()
	{
		if (BaseCanvas.openFile("game.dat", false))
		{
			return;
		}

		noSaveFile = true;
	}

	/** Reads the descriptor properties; the values are not used. */
	private void readAppProperties()
	{
		((MIDlet)super.midlet).getAppProperty("LoginURL");
		((MIDlet)super.midlet).getAppProperty("HighScoreURL");
		((MIDlet)super.midlet).getAppProperty("ValidationURL");
		((MIDlet)super.midlet).getAppProperty("AppID");
	}

	/** Loads and displays the high score screen for a given message, extra value and tier. */
	private void showHighScore(int score, int level, int mode) throws IOException
	{
		this.showMessage(0x95, -1);
		pushScreen(1003, null, false);

		HighScoreScreen lj = null;
		do
		{
			updateScreens(2);
			if (lj == null)
				lj = (HighScoreScreen)activeScreen;
			if (activeScreen != null)
				continue;

			this.removeScreen(lj);
			lj.setScore(score, level, mode);
			this.addScreen(lj);
			return;
		} while (true);
	}

	/**
	 * Handles the lowest pending achievement bit: clears it, marks it
	 * unlocked and shows the notification screen when allowed.
	 */
	public final void awardBit(int score) throws IOException
	{
		int[] bitIds = {
			0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39,
			0x3A, 0x3B, 0x3C, 0x3D, 0x3E, 0x3F, 0x40, 0x41,
			0x48, 0x49, 0x4A, 0x4B, 0x42, 0x43, 0x44, 0x45,
			0x46, 0x47, 0x4C, 0x4D, 0x4E, 0x4F, 0x50, 0x51
		};

		if (gameData.pendingBits == 0)
			return;

		// Check each bit position for a pending award
		for (int pos = 0; pos < 32; pos++)
		{
			int mask = 1 << pos;
			if ((gameData.pendingBits & mask) == 0)
				continue;

			// Clear the pending bit; low bits already unlocked are skipped
			gameData.pendingBits &= ~mask;
			if ((gameData.unlockedBits & mask) != 0 &&
				mask < 0x40 && (mask & 0x80000000) == 0)
				continue;

			// Award the bit
			gameData.unlockedBits |= mask;

			// Low bits are only shown when flagD is set
			if (!gameData.flagD &&
				mask < 0x40 && (mask & 0x80000000) == 0)
				continue;

			// Show the high score / notification screen
			lastBitFlag = mask;
			int msgId = bitIds[pos];

			int tier;
			int extra;
			if (mask < 0x20000000 && (mask & 0x80000000) == 0)
			{
				if (mask >= 0x08000000)
					tier = 5;
				else
					tier = 3;
				extra = 0x20;
			} else
			{
				extra = -1;
				tier = 7;
			}

			showHighScore(msgId, extra, tier);
			return;
		}
	}

	/**
	 * Key input dispatch. Delegates to the parent BaseCanvas
	 * when no active screen is being constructed.
	 */
	public final void handleInput(int key)
	{
		if (activeScreen == null)
			super.handleInput(key);
	}

	/**
	 * Returns true if the given screen is currently the top of the stack
	 * and no child screen is active.
	 */
	public final boolean isTopScreen(GroupNode screen)
	{
		if (super.currentScreen == screen &&
			activeScreen == null)
		{
			return true;
		}
		return false;
	}
}
