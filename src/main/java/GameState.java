/**
 * Holds the game's mutable state as public fields that other classes read and write directly; for
 * example, ActionScreen sets a bit in flagsA and clears the same bit in flagsB. The constructor
 * allocates every array and fills each slot of sharks, cells and units with a new object.
 */
public final class GameState {
    public int clock;
    public int version;
    public int state;
    public int lives;
    public int missionState;
    public int dayCount;

    public int currentHp;

    public int maxHp;

    public int difficulty;
    public boolean bossBitten;
    public boolean reloading;
    public boolean vibrate;

    public String initials;
    public String message;
    public String playerName;
    public int[] slotValues;
    public String[] slotNames;
    public int[] valueArray;
    public String[] nameArray;

    public boolean gameInProgress;
    public boolean careerActive;
    public boolean bossKilled;
    public boolean dirty;

    public int phase;
    public int gold;
    public int turnDirection;
    public int pitchDirection;
    public int pitchStart;
    public int targetIndex;
    public int flagsA;
    public int sharkCount;
    public int sweepAngle;
    public int yaw;
    public int pitch;
    public boolean won;
    public boolean hintsOn;
    public boolean soundEnabled;
    public int cellCount;
    public boolean scoreEligible;
    public int unitCount;
    public int camStart;
    public int camDuration;
    public int flagsB;
    public int camSpan;

    public int accumulator;
    public int cursorX;
    public int cursorY;
    public int optionIndex;
    public int stage;
    public int selectedItem;
    public int slot;
    public int missionIndex;
    public int cageLevel;
    public int radarLevel;
    public int spearGunLevel;
    public int tankLevel;
    public int roundsLoaded;
    public int chargeTime;
    public int stageIndex;
    /**
     * The lengths 3, 16 and 32 are repeated as literal loop bounds in the constructor. Changing
     * one without the other leaves slots null or throws ArrayIndexOutOfBoundsException.
     */
    public SpriteState[] sharks = new SpriteState[3];
    public Cell[] cells = new Cell[16];
    public StyleSet[] units = new StyleSet[32];
    public int[] stats = new int[6];
    public Vector3 inventory;
    public Vector3 equipment;

    /**
     * Every slot of cells, sharks and units is filled here, so callers can index any slot without
     * a null check.
     */
    public GameState() {
        // slotValues and slotNames both have 10 entries, and valueArray and nameArray both have 5,
        // so each pair shares one index range. The string arrays start with null entries.
        this.slotValues = new int[10];
        this.slotNames = new String[10];
        this.valueArray = new int[5];
        this.nameArray = new String[5];
        this.inventory = new Vector3();
        this.equipment = new Vector3();
        for (int i = 0; i < 16; i++) {
            this.cells[i] = new Cell();
        }
        for (int i = 0; i < 3; i++) {
            this.sharks[i] = new SpriteState();
        }
        for (int i = 0; i < 32; i++) {
            this.units[i] = new StyleSet();
        }
    }
}
