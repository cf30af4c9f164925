/**
 * Mutable holder for one game's progress, settings and tables. Every field is public and set
 * directly by callers.
 */
public final class GameState {
    public int level;
    public int score;
    public int state;
    public int lives;
    public int timer;
    public int dayCount;

    public int currentHp;

    public int maxHp;

    public int difficulty;
    public boolean soundOn;
    public boolean musicOn;
    public boolean vibrate;

    public String initials;
    public String message;
    public String playerName;
    public int[] slotValues;
    public String[] slotNames;
    public int[] valueArray;
    public String[] nameArray;

    public boolean paused;
    public boolean saved;
    public boolean loaded;
    public boolean dirty;

    public int phase;
    public int gold;
    public int turnDirection;
    public int pitchDirection;
    public int pitchStart;
    public int targetIndex;
    public int flagsA;
    public int sharkCount;
    public int health;
    public int mana;
    public int experience;
    public boolean won;
    public boolean lost;
    public boolean hasUpdate;
    public int cellCount;
    public boolean tutorial;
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
    public int weaponLevel;
    public int trapLevel;
    public int boatLevel;
    public int radarLevel;
    public int roundsLoaded;
    public int chargeTime;
    public int stageIndex;
    /**
     * Array sizes 3, 16, 32 and 6 are repeated as literals in the constructor loops. Change both
     * together.
     */
    public SpriteState[] skills = new SpriteState[3];
    public Cell[] cells = new Cell[16];
    public StyleSet[] units = new StyleSet[32];
    public int[] stats = new int[6];
    public Vector3 inventory;
    public Vector3 equipment;

    /**
     * Every slot of cells, skills and units is filled here, so callers can index any slot without
     * a null check.
     */
    public GameState() {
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
            this.skills[i] = new SpriteState();
        }
        for (int i = 0; i < 32; i++) {
            this.units[i] = new StyleSet();
        }
    }
}
