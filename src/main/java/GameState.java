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
    public int keys;

    public int jumps;

    public int nitro;

    public int fuel;
    public boolean soundOn;
    public boolean musicOn;
    public boolean vibrate;

    public String title;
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
    public int ore;
    public int armor;
    public int gear;
    public int bow;
    public int flagsA;
    public int missiles;
    public int health;
    public int mana;
    public int experience;
    public boolean won;
    public boolean lost;
    public boolean hasUpdate;
    public int drill;
    public boolean tutorial;
    public int engine;
    public int cannon;
    public int hull;
    public int flagsB;
    public int lamps;

    public int ignition;
    public int cursorX;
    public int cursorY;
    public int mode;
    public int stage;
    public int selection;
    public int option;
    public int progress;
    public int total;
    public int counter;
    public int limit;
    public int rank;
    public int bonus;
    public int streak;
    public int record;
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
