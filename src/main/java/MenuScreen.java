/*
 * Runs the game's menu layer as a stack of numbered menus. Most menus are shown by choosing a
 * child layout group by id and sizing it, over a 3D scene picked by a stage number. openMenu tears
 * down the old menu, picks the new screen and stage, pushes the menu when asked and fills in the
 * screen; popMenu reopens the menu beneath the top or leaves the layer. onKeyPressed routes keys
 * to one handler per menu, onFrame runs the timed work (cutscene timeouts, the store spinner, the
 * harbour flag sequence), and onMessage applies the answers to dialogs raised through sendEvent
 * with 1005 or 1006. All of them read and write the shared GameState (gold, hp, stage, slot and
 * the flagsA/flagsB bits), and draw paints the scene, the store item and header text beneath the
 * child widgets.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.World;

/**
 * A layout group whose children are the menu screens and the status bar. It owns the menu stack,
 * the renderer used for menu backgrounds, and the nine store models.
 */
public final class MenuScreen extends LayoutGroup {

    /**
     * Canvas this screen belongs to; used for strings, sound, the key queue, soft-key labels and
     * for raising dialogs with sendEvent.
     */
    public GameCanvas game;

    /**
     * The same object as game.gameData, taken in the constructor. Every gameplay value this class
     * changes (gold, hp, stage, slot, flags) is written through it.
     */
    public GameState state;
    /**
     * While false, onKeyPressed swallows every key. openMenu sets it back to true as its last
     * step, so it only stays false across frames when onFrame holds it for the harbour.
     */
    private boolean isInputEnabled = true;

    // Prices of the stage upgrades
    public static final int[] costs = { 150, 300, 500, 750, 1000 };

    /**
     * Child group showing the current menu. It is null only before the first openMenu; each
     * openMenu stops the old one before picking the next.
     */
    public LayoutGroup activeScreen;
    /**
     * Strip along the top of the screen, looked up again on every openMenu. It is visible only
     * while the menu's stage is 8, and then the menu is placed below it.
     */
    public SpriteWidget statusBar;
    /**
     * Carousel of the current menu or null. openMenu resets it to null and sets it only for menus
     * 1, 2, 3 and 11, which are also the menus whose frame gets centered.
     */
    public CarouselMenu optionList;
    /**
     * Store item selector; its currentIndex picks the model drawn, the price and the description
     * in updateCreditsView.
     */
    public KeyframeLoader reel;
    public TextBox infoText, namesText, scoresText;
    public TextInput nameField;
    public TextLabel textLabel;
    public Font font;
    /**
     * Whether this screen was the canvas's front object on the previous frame; onFrame uses it to
     * reapply soft keys on the first frame the screen is in front again.
     */
    public boolean wasActive;
    public SceneRenderer renderer;
    /**
     * Scene loaded by setStage for the current stage. It is null for stage 12 and before any
     * stage; onFrame animates it and draw renders it behind the widgets.
     */
    public Scene3D worldModel;
    /**
     * Stage whose scene is loaded: -1 before the first openMenu, otherwise 0 to 12. openMenu calls
     * setStage only when the wanted stage differs from this.
     */
    public int currentStage;
    /**
     * 150 ms after the current stage started; onKeyPressed ignores every key in menus 17 to 24
     * until this time has passed.
     */
    public int transitionDeadline;
    /**
     * Time the current stage started. For stage 11 it is set 7500 ms before the real start.
     */
    public int stageStartTime;
    /**
     * How long the stage may run before onFrame leaves it, or -1 for no limit. It is also set to
     * -1 while a cutscene is paused by the back-key dialog.
     */
    public int stageTimeout;
    /**
     * Store models indexed like reel.currentIndex. They are loaded each time menu 13 opens and
     * dropped by releaseModels when it closes.
     */
    public Scene3D[] models;
    public Image leftArrowImage;
    public Image rightArrowImage;
    public Image headerImage;

    /**
     * spinAngle only grows, by half a frame step, and turns the shown store item about its own
     * axis. spinOffset moves the item along its orbit during a switch, and spinRemaining counts
     * what is left of the current half.
     */
    public int spinAngle;
    public int spinOffset;
    public int spinRemaining;
    /**
     * Phase of the store switch as described in onFrame: 0 idle, ±1 sliding out, ±2 sliding in. A
     * new press is accepted only at 0.
     */
    public int spinDirection;
    /**
     * Frame time of the last store frame, used to scale the spin step by the time passed.
     */
    public int lastSpinTick;
    /**
     * Time of the last press that started a spin; draw nudges the matching arrow for 300 ms after
     * it.
     */
    public int spinStartTime;
    /**
     * Amount added to the chosen stat by a purchase; updateCreditsView sets it to 6 for items 1 to
     * 3 and 1 for all others.
     */
    public int stepSize;
    /**
     * Price of the item shown, set by updateCreditsView. handleShopInput checks it against gold
     * and the 4101 answer for menu 13 subtracts it.
     */
    public int stepCost;
    /**
     * Time before which handleHarbourInput ignores keys, set only when menu 11 opens.
     */
    public int inputDelayUntil;
    /**
     * Time before which onKeyPressed ignores all keys. openMenu sets it 200 ms ahead and a
     * sound-on answer in menu 0 or 3 sets it 1000 ms ahead.
     */
    public int nextInputTime;
    /**
     * Number of entries in menuStack; the top entry is menuStack[menuStackSize - 1]. The stack has
     * room for 16 entries.
     */
    public int menuStackSize;
    public int[] menuStack = new int[16];
    /**
     * Menu to open once a name has been entered, or -1. The value 16 (and 15) also makes
     * handleNameInput record a high score, and 16 leads to the score table and a save.
     */
    public int pendingMenu;
    /**
     * Menu now shown. It is -1 from the teardown in openMenu until the new screen has started.
     */
    public int currentMenu;
    /**
     * optionIndex as it was when menu 3 opened; the back key in menu 3 compares against it to
     * decide whether to ask before leaving.
     */
    public int lastSelection;
    /**
     * stageTimeout saved while a cutscene is paused by the back-key dialog; the 4102 and 4103
     * answers put it back.
     */
    public int pendingTimeout;
    /**
     * Menu that onFrame opens, and pushes, after menu 35 has been shown for its 400 ms.
     */
    public int returnMenu;
    /**
     * Carousel index to restore when menu 1, 2 or 3 reopens, stored at index menu - 1. Only
     * indexes 0 to 2 are written.
     */
    public int[] savedSelections = new int[5];
    /**
     * Set by handleOutcome when missionState is 2. It selects the dialog text for menu 11 in
     * onMessage and makes the answers end the career.
     */
    public boolean isConfirming;
    /**
     * Set when the main menu's first item asks about a game that is still running; the dialog
     * answers in onMessage read and clear it.
     */
    public boolean isPendingExit;
    /**
     * Set when the player declines resuming a running game; the follow-up dialog then offers a new
     * game instead.
     */
    public boolean isPendingRetry;
    /**
     * Set by advanceTutorial when its step needs a dialog; onFrame for menu 14 sends event 1005
     * and clears it.
     */
    public boolean isPendingNext;
    /**
     * When true, onFrame opens menu 35 once on its next frame and clears the flag.
     */
    public boolean isTransitioning;
    
    /**
     * String ids shown as item 1 of menu 3 for optionIndex 0, 1 and 2.
     */
    public static final int[] optionIds = { 106, 105, 107 };

    /**
     * Shared by all instances. A confirmed store purchase toggles it; every onMessage and the
     * store's back key clear it. While it is true the store wheel cannot start a spin.
     */
    private static boolean wheelLocked;

    /**
     * Leaves the screen without a menu, stage or scene; the first openMenu builds them. The nine
     * model slots and five saved selections start empty, and the canvas state is saved at the end.
     */
    public MenuScreen(final GameCanvas gameCanvas) {
        super(gameCanvas, 0);
        wasActive = false;
        models = new Scene3D[9];
        isTransitioning = false;
        this.game = gameCanvas;
        this.state = this.game.gameData;
        this.activeScreen = null;
        this.currentMenu = -1;
        this.namesText = null;
        this.scoresText = null;
        this.infoText = null;
        this.menuStackSize = 0;
        this.statusBar = null;
        this.currentStage = -1;
        this.worldModel = null;
        // 1001 is also the value this class passes to showPendingMessages.
        this.index = 1001;

        for (int i = 0; i < 9; ++i) {
            this.models[i] = null;
        }
        this.isPendingExit = false;
        this.isPendingRetry = false;
        for (int i = 0; i < 5; ++i) {
            this.savedSelections[i] = 0;
        }
        gameCanvas.saveGameState();
    }
    
    /**
     * Must run before the first openMenu, because setStage and the store loads go through the
     * renderer made here. It also fetches the font used by draw.
     */
    public final void onStart() throws IOException {
        super.onStart();
        this.font = this.game.getFont(0);
        (this.renderer = new SceneRenderer()).init();
        final Rect viewport = new Rect(0, 0, this.getWidth(), this.getHeight());
        // The field of view and far plane go through intToFixed, while zNear is passed as the raw
        // value 100.
        final int fov = BaseGameCanvas.intToFixed(60);
        final int zNear = 100;
        final int zFar = BaseGameCanvas.intToFixed(32);
        this.renderer.setViewport(viewport);
        // The aspect ratio is the viewport width divided by its height, both converted with
        // intToFixed before fixedDiv.
        this.renderer.setPerspective(fov, BaseGameCanvas.fixedDiv(BaseGameCanvas.intToFixed(viewport.width), BaseGameCanvas.intToFixed(viewport.height)), zNear, zFar);
        this.renderer.flushMatrices();
        // Music sound 146 is loaded unless soundState is 1 and sound 0 is current, and it starts
        // at once only when playback is not deferred; otherwise menu 20 starts it later.
        if (this.game.soundState != 1 || this.game.currentSoundId != 0) {
            this.game.loadSound(146, 0, 0, false);
            if (!this.game.soundDeferred) {
                this.game.playSound(0, -1);
            }
        }
        // No name-entry follow-up is pending when the layer starts.
        this.pendingMenu = -1;
    }
    
    /**
     * Adds a menu on top of the stack without opening it; openMenu calls this when b is true.
     */
    public final void pushMenu(final int n) {
        this.menuStack[this.menuStackSize++] = n;
    }
    
    /**
     * Only resets the count. Callers follow it with pushMenu or openMenu with b true so the next
     * menu becomes the root.
     */
    public final void clearMenuStack() {
        this.menuStackSize = 0;
    }
    
    /**
     * The top entry is the current menu, so after dropping it the new top is reopened with b false
     * to avoid pushing it again. Popping the last entry leaves the menu layer. Example: stack [1,
     * 3] pops to [1] and reopens menu 1.
     */
    public final void popMenu() throws IOException {
        if (--this.menuStackSize > 0) {
            this.openMenu(this.menuStack[this.menuStackSize - 1], false);
        }
        else {
            this.leaveMenuLayer();
        }
    }
    
    /**
     * menuArg is the menu to show and b says whether to push it onto the stack; popMenu passes
     * false when reopening a menu that is already there.
     */
    public final void openMenu(int menuArg, final boolean b) throws IOException {
        // Keys are ignored for 200 ms after any menu opens. Without this, the press that opened a
        // menu could also act on the new one. onFrame uses this time to close menu 35 once 400 ms
        // have passed since it opened.
        this.nextInputTime = BaseGameCanvas.elapsedMs() + 200;
        // Teardown of the old menu. Menus 1 to 3 save their carousel position, and leaving the
        // store disables input, drops queued keys and releases its models.
        if (this.activeScreen != null) {
            switch (this.currentMenu) {
                case 1:
                case 2:
                case 3: {
                    this.savedSelections[this.currentMenu - 1] = this.optionList.selectedIndex;
                    break;
                }
                case 13: {
                    this.isInputEnabled = false;
                    this.game.clearKeyQueue();
                    this.releaseModels();
                    break;
                }
            }
            // Marks the old screen's area for repaint before it is stopped and detached.
            this.updateChildRect(this.activeScreen);
            this.activeScreen.stop();
            this.activeScreen = null;
            this.currentMenu = -1;
        }
        // Stage 8 is the default background and the only one that shows the status bar. Menus that
        // set no other stage keep it.
        int stage = 8;
        switch (menuArg) {
            case 0: {
                // Several menus share one screen group: 0, 12, 14 and 17 to 24 all use the same
                // id, and 5, 6 and 35 share another. They differ in stage and in what later steps
                // fill in.
                this.activeScreen = (LayoutGroup)this.findChildById(-1819942039);
                break;
            }
            case 1: {
                this.activeScreen = (LayoutGroup)this.findChildById(651195677);
                break;
            }
            case 2: {
                this.activeScreen = (LayoutGroup)this.findChildById(-715292085);
                break;
            }
            case 3: {
                this.activeScreen = (LayoutGroup)this.findChildById(1288535858);
                break;
            }
            case 5: {
                this.activeScreen = (LayoutGroup)this.findChildById(1546217358);
                break;
            }
            case 6: {
                this.activeScreen = (LayoutGroup)this.findChildById(1546217358);
                break;
            }
            case 7: {
                this.activeScreen = (LayoutGroup)this.findChildById(-436021340);
                break;
            }
            case 10: {
                this.activeScreen = (LayoutGroup)this.findChildById(1264980559);
                break;
            }
            case 11: {
                this.activeScreen = (LayoutGroup)this.findChildById(892854773);
                // Menus 11 and 14 both use stage 11, menu 12 uses 10, menu 13 uses 9 and menu 25
                // uses 12.
                stage = 11;
                break;
            }
            case 12: {
                this.activeScreen = (LayoutGroup)this.findChildById(-1819942039);
                stage = 10;
                break;
            }
            case 13: {
                this.activeScreen = (LayoutGroup)this.findChildById(68519642);
                stage = 9;
                // Each store visit loads all nine models, indexed by the reel position they are
                // drawn for. The arrow and header images come from the canvas image loader.
                this.models[0] = this.renderer.loadScene("/WrenchMesh.m3g", true);
                this.models[4] = this.renderer.loadScene("/MineModel.m3g", true);
                this.models[1] = this.renderer.loadScene("/SpearModelTranquilStore.m3g", true);
                this.models[2] = this.renderer.loadScene("/SpearModel_BarbedStore.m3g", true);
                this.models[3] = this.renderer.loadScene("/SpearModel_ExplosiveStore.m3g", true);
                this.models[5] = this.renderer.loadScene("/CageModel_Store.m3g", true);
                this.models[6] = this.renderer.loadScene("/RadarModel_Store.m3g", true);
                this.models[7] = this.renderer.loadScene("/SpearGunModel_store.m3g", true);
                this.models[8] = this.renderer.loadScene("/Tank.m3g", true);
                this.leftArrowImage = this.game.loadImage(144, 11);
                this.rightArrowImage = this.game.loadImage(144, 12);
                this.headerImage = this.game.loadImage(144, 35);
                // The spinner starts idle with no offset, and lastSpinTick is set so the first
                // store frame gets a small step.
                this.spinAngle = 0;
                this.spinOffset = 0;
                this.spinRemaining = 0;
                this.spinDirection = 0;
                this.lastSpinTick = BaseGameCanvas.elapsedMs();
                break;
            }
            case 14: {
                this.activeScreen = (LayoutGroup)this.findChildById(-1819942039);
                stage = 11;
                break;
            }
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24: {
                this.activeScreen = (LayoutGroup)this.findChildById(-1819942039);
                // Menus 17 to 24 map to stages 0 to 7; for example menu 21 plays stage 4.
                stage = 0 + (menuArg - 17);
                break;
            }
            case 25: {
                this.activeScreen = (LayoutGroup)this.findChildById(-1783758825);
                stage = 12;
                break;
            }
            case 35: {
                this.activeScreen = (LayoutGroup)this.findChildById(1546217358);
                break;
            }
        }
        // The status bar is looked up on every call, since every layout below needs its height.
        this.statusBar = (SpriteWidget)this.findChildById(1048566514);
        boolean b2;
        // With the status bar the screen fills the space under it; otherwise it fills the whole
        // canvas.
        if (stage == 8) {
            this.activeScreen.setSize(this.getWidth(), this.getHeight() - this.statusBar.getHeight());
            this.activeScreen.setLocation(0, this.statusBar.getHeight());
            b2 = true;
        }
        else {
            this.activeScreen.setSize(this.getWidth(), this.getHeight());
            this.activeScreen.setLocation(0, 0);
            b2 = false;
        }
        // The bar is repainted only when its visibility actually changes.
        if (b2 != this.statusBar.visible) {
            this.statusBar.visible = b2;
            this.updateChildRect(this.statusBar);
        }
        // Cleared before setup so that only the menus that set it below get their frame centered
        // and their selection restored.
        this.optionList = null;
        // A stage change loads a new scene and restarts its timing, so menus sharing stage 8 keep
        // the running background.
        if (stage != this.currentStage) {
            this.setStage(stage);
        }
        // The push happens after the old menu is torn down and the stage is set, so popMenu sees
        // this menu on top.
        if (b) {
            this.pushMenu(menuArg);
        }
        switch (menuArg) {
            case 1:
            case 2:
            case 3: {
                this.optionList = (CarouselMenu)this.activeScreen.findChildById(948629543);
                // Menu 3 starts item 1 with string 107; it is replaced after start by the text for
                // the current optionIndex.
                if (menuArg == 3) {
                    this.optionList.setItemText(BaseGameCanvas.getString(107), 1);
                }
                break;
            }
            case 5:
            case 6: {
                // Menu 5 shows title 86 with text 130 and menu 6 shows title 87 with text 129;
                // alignment 0 is used here and 1 for menu 35.
                this.textLabel = (TextLabel)this.activeScreen.findChildById(351066823);
                this.infoText = (TextBox)this.activeScreen.findChildById(1112585163);
                this.textLabel.setText(BaseGameCanvas.getString((menuArg == 5) ? 86 : 87), true);
                this.infoText.alignment = 0;
                this.infoText.setText(BaseGameCanvas.getString((menuArg == 5) ? 130 : 129));
                // Here setSize is given a width and height. The panel becomes three quarters
                // as wide and half as tall. For example, 240 by 300 becomes 180 by 150.
                this.activeScreen.setSize(this.activeScreen.getWidth() * 3 >> 2, this.activeScreen.getHeight() * 2 >> 2);
                this.infoText.setSize(this.activeScreen.getWidth(), this.activeScreen.getHeight());
                // Spare height below the bar minus the panel, halved and then halved again, so the
                // panel sits a quarter of the spare space below the bar. Example: 300 spare rows
                // and a 150-row panel give 20 + 37 = 57 when the bar is 20 rows.
                final int n6 = this.getHeight() - this.statusBar.getHeight();
                final int n7 = n6 - this.activeScreen.getHeight() >> 1;
                this.activeScreen.setLocation(this.getWidth() - this.activeScreen.getWidth() >> 1, this.statusBar.getHeight() + (n7 >> 1));
                break;
            }
            case 7: {
                this.textLabel = (TextLabel)this.activeScreen.findChildById(351066823);
                this.textLabel.setText(BaseGameCanvas.getString(85), true);
                this.namesText = (TextBox)this.activeScreen.findChildById(-1539426565);
                this.scoresText = (TextBox)this.activeScreen.findChildById(-1887763468);
                // currentMenu is still -1 at this point, so updateListText fills the ten-entry
                // score table.
                this.updateListText(menuArg);
                break;
            }
            case 11: {
                // The harbour menu waits 200 ms before handleHarbourInput accepts keys. This
                // holds even though the flag below is set back to true at the end of this method.
                this.inputDelayUntil = BaseGameCanvas.elapsedMs() + 200;
                this.isInputEnabled = false;
                this.game.clearKeyQueue();
                this.optionList = (CarouselMenu)this.activeScreen.findChildById(948629543);
                break;
            }
            case 13: {
                // Store opens on item 0 when hp is below its maximum, otherwise on item 1. The
                // view is refreshed now and again after the screen starts.
                this.reel = (KeyframeLoader)this.activeScreen.findChildById(-464452330);
                if (this.state.currentHp < this.state.maxHp) {
                    this.reel.setCurrent(0);
                }
                else {
                    this.reel.setCurrent(1);
                }
                this.updateCreditsView();
                break;
            }
            case 18: {
                // Menu 18 sets the scene camera directly through the M3G World with a 90 degree
                // field of view, the canvas aspect, near 0.1 and far 32.
                final World world = (World)this.worldModel.root;
                world.getActiveCamera().setPerspective(90.0f, (float)this.getWidth() / this.getHeight(), 0.1f, 32.0f);
                break;
            }
            case 20: {
                // If music was held back at onStart it starts when menu 20 opens, and the deferred
                // flag is cleared so it starts only once.
                if (this.game.soundDeferred) {
                    this.game.soundDeferred = false;
                    this.game.playSound(0, -1);
                    break;
                }
                break;
            }
            case 35: {
                // Menu 35 blanks the title and shows string 132 in a centered panel 50 rows high,
                // placed with the same quarter rule as menus 5 and 6.
                this.textLabel = (TextLabel)this.activeScreen.findChildById(351066823);
                this.textLabel.setText("", true);
                this.infoText = (TextBox)this.activeScreen.findChildById(1112585163);
                this.infoText.alignment = 1;
                this.infoText.setText(GameCanvas.getString(132));
                this.activeScreen.setSize(this.activeScreen.getWidth() * 3 >> 2, 50);
                this.infoText.setSize(this.activeScreen.getWidth(), this.activeScreen.getHeight());
                final int n6 = this.getHeight() - this.statusBar.getHeight();
                final int n7 = n6 - this.activeScreen.getHeight() >> 1;
                this.activeScreen.setLocation(this.getWidth() - this.activeScreen.getWidth() >> 1, this.statusBar.getHeight() + (n7 >> 1));
                break;
            }
        }
        // Soft keys are set before the screen starts; currentMenu is set only after start, so it
        // stays -1 during the whole setup above.
        this.setSoftKeys(menuArg);
        this.activeScreen.start();
        this.currentMenu = menuArg;
        // Only menus with a carousel get their frame resized and centered.
        if (this.optionList != null) {
            // Center the list frame in the area below the status bar
            final LayoutGroup frame = (LayoutGroup)this.activeScreen.findChildById(-1822582024);
            int areaHeight = this.getHeight();
            if (this.statusBar.visible) {
                areaHeight -= this.statusBar.getHeight();
            }
            // The frame grows by 20 in each direction before it is centered. Example: a 100-row
            // frame becomes 120 and, with 300 rows of area, its top is 90.
            frame.setSize(frame.getWidth() + 20, frame.getHeight() + 20);
            final int top = areaHeight - frame.getHeight() >> 1;
            frame.setLocation(this.getWidth() - frame.getWidth() >> 1, top);
        }
        switch (menuArg) {
            case 0: {
                // Menu 0 raises a 1005 dialog as soon as it opens. Its answers in onMessage turn
                // sound on and pop (4101), turn it off and pop (4102), or exit the game (4103).
                this.game.sendEvent(1005, this, false);
                break;
            }
            case 3: {
                int n4;
                // Item 0 shows string 108 when hints are on and 109 when off.
                if (this.state.hintsOn) {
                    n4 = 108;
                }
                else {
                    n4 = 109;
                }
                this.optionList.setItemText(BaseGameCanvas.getString(n4), 0);
                this.optionList.setItemText(BaseGameCanvas.getString(optionIds[this.state.optionIndex]), 1);
                // Remembered so the back key can tell whether optionIndex was changed to 2 during
                // this visit.
                this.lastSelection = this.state.optionIndex;
                break;
            }
            case 7: {
                this.textLabel = (TextLabel)this.activeScreen.findChildById(351066823);
                this.textLabel.setText(BaseGameCanvas.getString(85), true);
                this.textLabel.setLocation(this.textLabel.getX(), this.namesText.getX() + this.textLabel.getHeight() / 2 + 4);
                break;
            }
            case 8:
            case 9: {
                this.updateListText(menuArg);
                break;
            }
            case 10: {
                // Menu 10 is the name entry. The field starts with the stored player name and is
                // widened to the canvas width less 20.
                this.nameField = (TextInput)this.findChildById(-2146921549);
                this.nameField.setText(this.state.playerName);
                this.activeScreen.setSize(this.getWidth() - 20, this.activeScreen.getHeight());
                this.nameField.setSize(this.getWidth() - 20, this.nameField.getHeight());
                this.nameField.setLocation(this.nameField.getX() + 20, this.nameField.getY());
                this.activeScreen.visible = true;
                break;
            }
            case 11: {
                // The harbour screen stays hidden until onFrame sees a frame where no new flag
                // was raised. Item 2 is dimmed while bit 0x40 of flagsB is clear, which matches
                // handleHarbourInput limiting the choice to items 0 and 1.
                this.activeScreen.visible = false;
                if ((this.state.flagsB & 0x40) == 0x0) {
                    final TextLabel textLabel3 = this.optionList.getItem(2);
                    textLabel3.textColor = BaseGameCanvas.packRgb(63, 63, 63);
                    textLabel3.outlineColor = BaseGameCanvas.packRgb(31, 31, 31);
                }
                this.handleOutcome();
                break;
            }
            case 12: {
                // Places map markers for the current stage, selected item and slot.
                this.refreshMap();
                break;
            }
            case 13: {
                this.updateCreditsView();
                break;
            }
            case 14: {
                // Opening menu 14 runs the first tutorial step at once; onFrame repeats it each
                // frame.
                this.advanceTutorial();
                break;
            }
        }
        switch (menuArg) {
            case 1:
            case 2:
            case 3: {
                // Menu 2 always opens on item 1; menus 1 and 3 return to the index they were left
                // on.
                if (menuArg == 2) {
                    this.optionList.setSelectedIndex(1);
                }
                else {
                    this.optionList.setSelectedIndex(this.savedSelections[this.currentMenu - 1]);
                }
                break;
            }
        }
        // The new screen is repainted and queued keys are dropped, so keys pressed during loading
        // do not reach the new menu.
        this.updateChildRect(this.activeScreen);
        this.game.clearKeyQueue();
        // Input is re-enabled last, after every branch above that turned it off.
        this.isInputEnabled = true;
    }
    
    
    /**
     * n 9 shows one line with the player name and a phase text; any other n shows a ranked table
     * whose source is chosen by currentMenu rather than n. Menu 8 uses the five-entry name and
     * value arrays, anything else the ten slot arrays.
     */
    public final void updateListText(final int n) {
        String s = "";
        String string = "";
        if (n == 9) {
            s = this.state.playerName;
            // A positive phase appends its number to string 78; zero or less shows string 79.
            if (this.state.phase > 0) {
                string = new StringBuffer().append(GameCanvas.getString(78)).append(this.state.phase).toString();
            }
            else {
                string = GameCanvas.getString(79);
            }
        }
        else {
            String[] names;
            int[] values;
            int n2;
            if (this.currentMenu == 8) {
                names = this.state.nameArray;
                values = this.state.valueArray;
                n2 = 5;
            }
            else {
                names = this.state.slotNames;
                values = this.state.slotValues;
                n2 = 10;
            }
            // Both columns get a '$' after every entry, so entry i of the names string lines up
            // with entry i of the values string. Example: entries 500 "Ann" and 0 "Bob" give "1.
            // Ann$2. Bob$" and "500 $0 $".
            for (int i = 0; i < n2; ++i) {
                if (values[i] == 0) {
                    string = new StringBuffer().append(string).append("0 ").toString();
                }
                else {
                    string = new StringBuffer().append(string).append(values[i]).append(" ").toString();
                }
                final String string2 = new StringBuffer().append(i + 1).append(". ").toString();
                s = new StringBuffer().append(s).append(string2).append(names[i]).toString();
                if (i < n2) {
                    string = new StringBuffer().append(string).append("$").toString();
                    s = new StringBuffer().append(s).append("$").toString();
                }
            }
        }
        // Both boxes are sized to the whole screen; an IOException from starting either box is
        // caught and dropped, so the repaint still happens.
        this.namesText.setText(s);
        this.namesText.setSize(this.activeScreen.getWidth(), this.activeScreen.getHeight());
        try {
            this.namesText.start();
            this.scoresText.setText(string);
            this.scoresText.setSize(this.activeScreen.getWidth(), this.activeScreen.getHeight());
            this.scoresText.start();
        }
        catch (IOException ex) {}
        this.invalidate();
    }
    
    /**
     * Called once per frame with the frame time n. It handles restart requests and the menu 35
     * timer first, then the scene and stage timeouts, then the work of the current menu, and
     * finally the soft keys.
     */
    public final void onFrame(final int n) throws IOException {
        // A restart request replaces the whole stack with the main menu and skips the rest of this
        // frame.
        if (this.game.restartRequested) {
            this.game.restartRequested = false;
            this.clearMenuStack();
            this.openMenu(1, true);
            return;
        }
        // isTransitioning shows menu 35 once. onFrame then returns to returnMenu after 400 ms: 200
        // ms from the open delay plus 200 ms more.
        if (this.isTransitioning) {
            this.isTransitioning = false;
            this.openMenu(35, false);
        }
        else if (this.currentMenu == 35 && BaseGameCanvas.elapsedMs() > this.nextInputTime + 200) {
            this.openMenu(this.returnMenu, true);
        }
        // The scene is advanced every frame. When a timed stage runs past its limit the screen
        // goes back and the frame ends. Example: stage 0 has a 2501 ms limit, so goBack runs on
        // the first frame more than 2501 ms after it started.
        if (this.worldModel != null) {
            this.worldModel.animate(n);
            if (this.stageTimeout != -1 && n - this.stageStartTime > this.stageTimeout) {
                this.goBack();
                return;
            }
            this.invalidate();
        }
        // Stage 12 has no scene, so its 4000 ms limit is checked here and ends the game instead of
        // going back.
        if (this.currentStage == 12 && this.stageTimeout != -1 && n - this.stageStartTime > this.stageTimeout) {
            this.game.exitGame();
            return;
        }
        // The name field is driven only while this screen is current; the right soft key shows 140
        // while the field is empty and 147 once it has text.
        if (this.currentMenu == 10) {
            if (this.game.isCurrentScreen(this)) {
                this.nameField.onFrame(n);
                if (this.nameField.length == 0) {
                    this.game.setLabelTexts(133, 140);
                }
                else {
                    this.game.setLabelTexts(133, 147);
                }
            }
        }
        else if (this.currentMenu == 12) {
            // Each map frame eases the selector toward the current slot's target position.
            this.game.showPendingMessages(1001);
            this.updateSelector();
        }
        else if (this.currentMenu == 13) {
            this.invalidate();
            // The spinner runs in two halves, tracked by spinDirection. At ±1 the current item
            // slides out: spinRemaining starts at ±51472 and moves toward zero by one frame step,
            // while spinOffset moves the same amount the other way. At ±2 the next item slides in
            // from the opposite side, from ∓51472 back to zero. Zero means idle. The step grows
            // with the time since the last frame, so the slide takes about the same time at any
            // frame rate.
            final int timestamp = n - this.lastSpinTick;
            // Step size for this frame, proportional to the time since the last store frame: a
            // frame twice as long moves twice as far.
            final int fixedMul = BaseGameCanvas.fixedMul(102944, BaseGameCanvas.fixedMul(BaseGameCanvas.intToFixed(timestamp), 66));
            this.spinAngle += (fixedMul >> 1);
            if (this.spinDirection != 0) {
                // A half ends when the remaining distance is no larger than one step, so the last
                // step never overshoots.
                if (Math.abs(this.spinRemaining) > fixedMul) {
                    if (this.spinDirection > 0) {
                        this.spinRemaining -= fixedMul;
                        this.spinOffset += fixedMul;
                    }
                    else {
                        this.spinRemaining += fixedMul;
                        this.spinOffset -= fixedMul;
                    }
                }
                else {
                    // At the end of the slide-out the reel moves in the spin direction, skipping
                    // items isOptionAvailable rejects, such as repair at full hp or an item
                    // already at level 2.
                    final boolean b = this.spinDirection > 0;
                    if (Math.abs(this.spinDirection) == 2) {
                        this.spinRemaining = 0;
                        this.spinOffset = 0;
                        this.spinDirection = 0;
                    }
                    else {
                        do {
                            if (b) {
                                this.reel.next();
                            }
                            else {
                                this.reel.previous();
                            }
                        } while (!this.isOptionAvailable(this.reel.currentIndex));
                        // The price and text change while the item is off to the side, before it
                        // slides back in from the other side.
                        this.updateCreditsView();
                        if (b) {
                            ++this.spinDirection;
                            this.spinOffset = -51472;
                            this.spinRemaining = 51472;
                        }
                        else {
                            --this.spinDirection;
                            this.spinOffset = 51472;
                            this.spinRemaining = -51472;
                        }
                    }
                }
            }
            // Kept even when idle, so the first step after a press covers only one frame's time.
            this.lastSpinTick = n;
        }
        else if (this.currentMenu == 14) {
            // Menu 14 works as a loop. A pending dialog is sent first; else once bit 0x40 is set
            // in flagsB the menu closes; else the next tutorial step runs. All of it waits until
            // this screen is current.
            this.game.showPendingMessages(1001);
            if (this.game.isCurrentScreen(this)) {
                if (this.isPendingNext) {
                    this.isPendingNext = false;
                    this.game.sendEvent(1005, this, false);
                }
                else {
                    if ((this.state.flagsB & 0x40) != 0x0) {
                        this.popMenu();
                        return;
                    }
                    this.advanceTutorial();
                }
            }
        }
        else if (this.currentMenu == 11) {
            this.game.showPendingMessages(1001);
            if (this.game.isCurrentScreen(this)) {
                // Snapshot taken before this frame's step, so the check below can tell whether a
                // bit was newly raised.
                final int flagsA = this.state.flagsA;
                // At most one bit is raised per frame, tried in this order: 0x20000000 and
                // 0x8000000 always, then 0x40000000, 0x80000000 and 0x10000000 only in an active
                // career past days 5, 10 and 15. A bit is raised only while the same bit is clear
                // in flagsB.
                if ((this.state.flagsB & 0x20000000) == 0x0) {
                    this.state.flagsA |= 0x20000000;
                }
                else if ((this.state.flagsB & 0x8000000) == 0x0) {
                    this.state.flagsA |= 0x8000000;
                }
                else if (this.state.careerActive && this.state.dayCount > 5) {
                    if ((this.state.flagsB & 0x40000000) == 0x0) {
                        this.state.flagsA |= 0x40000000;
                    }
                    else if (this.state.dayCount > 10) {
                        if ((this.state.flagsB & 0x80000000) == 0x0) {
                            this.state.flagsA |= 0x80000000;
                        }
                        else if (this.state.dayCount > 15 && (this.state.flagsB & 0x10000000) == 0x0) {
                            this.state.flagsA |= 0x10000000;
                        }
                    }
                }
                // Once no flag was raised, the screen is shown. Then either the confirmation
                // dialog opens, or, when the career is over or the boss was killed, play ends and the
                // stack is reset to the main menu.
                if (flagsA == this.state.flagsA) {
                    if (!this.activeScreen.visible) {
                        this.activeScreen.visible = true;
                        // The harbour list is repainted when it first becomes visible.
                        this.updateChildRect(this.optionList);
                    }
                    if (this.game.isCurrentScreen(this)) {
                        if (this.isConfirming) {
                            this.game.sendEvent(1006, this, false);
                        }
                        else if (!this.state.careerActive || this.state.bossKilled) {
                            this.state.gameInProgress = false;
                            this.clearMenuStack();
                            this.openMenu(1, true);
                        }
                        this.game.clearKeyQueue();
                        this.isInputEnabled = true;
                    }
                }
            }
        }
        // When the screen comes back to the front the current menu's soft keys are set again;
        // wasActive is updated every frame.
        if (!this.wasActive && this.game.frontObject == this) {
            this.setSoftKeys(this.currentMenu);
        }
        this.wasActive = (this.game.frontObject == this);
    }
    
    /**
     * Always returns true. Keys are ignored while the canvas is transitioning, while input is
     * disabled, or before nextInputTime.
     */
    public final boolean onKeyPressed(final int n, final int n2) throws IOException {
        if (this.game.transitioning || !this.isInputEnabled) {
            return true;
        }
        if (BaseGameCanvas.elapsedMs() < this.nextInputTime) {
            return true;
        }
        switch (this.currentMenu) {
            case 1: {
                this.handleMainInput(n, n2);
                break;
            }
            case 2: {
                this.handleDifficultyInput(n, n2);
                break;
            }
            case 3: {
                this.handleOptionsInput(n, n2);
                break;
            }
            case 5:
            case 6: {
                this.handleDetailInput(n, n2);
                break;
            }
            case 7: {
                this.handleScoreInput(n, n2);
                break;
            }
            case 10: {
                this.handleNameInput(n, n2);
                break;
            }
            case 11: {
                this.handleHarbourInput(n, n2);
                break;
            }
            case 12: {
                this.handleMapInput(n, n2);
                break;
            }
            case 13: {
                this.handleShopInput(n, n2);
                break;
            }
            case 14: {
                this.handleUpgradesInput(n, n2);
                break;
            }
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24: {
                // Cutscene menus ignore keys for the first 150 ms of their stage.
                if (BaseGameCanvas.elapsedMs() <= this.transitionDeadline) {
                    break;
                }
                // Keys 2097152 and 65536 skip the cutscene through goBack, and 4194304 asks a
                // question or leaves for the map.
                switch (n2) {
                    case 2097152:
                    case 65536: {
                        this.goBack();
                        break;
                    }
                    case 4194304: {
                        // In menus 17 to 20 the back key pauses the timeout by saving it to
                        // pendingTimeout and setting -1, then raises a 1006 dialog; the answers in
                        // onMessage restore it or exit the game.
                        if (this.currentMenu <= 20) {
                            this.pendingTimeout = this.stageTimeout;
                            this.stageTimeout = -1;
                            this.game.sendEvent(1006, this, false);
                        }
                        else if (this.currentMenu == 21) {
                            this.clearMenuStack();
                            this.openMenu(12, true);
                        }
                        return true;
                    }
                }
                break;
            }
            case 25: {
                // Any key that reaches menu 25, after the open delay, exits the game.
                this.game.exitGame();
                return true;
            }
        }
        return true;
    }
    
    public final void handleMapInput(final int n, final int n2) throws IOException {
        // This key always resets to slot 0 and opens menu 11, even when map moves are not allowed.
        // The stack is cleared first, so going back and forth does not fill it.
        if (n2 == 4194304) {
            this.state.slot = 0;
            this.state.missionIndex = this.state.slot;
            this.clearMenuStack();
            this.openMenu(11, true);
        }
        else if (this.state.careerActive && !this.state.bossKilled) {
            // Slot before the key, compared at the end to decide whether the models need moving.
            final int slot = this.state.slot;
            switch (n2) {
                // Each key case maps the current slot to a neighbour. Moving to a higher slot k
                // needs stage greater than k, while moving to a lower slot is free. Slot 6 stands
                // between two fixed slots chosen by selectedItem: 0 and 5 for item 6, 1 and 2 for
                // item 7, 3 and 4 for item 8. Example: slot 4 with item 8 goes to 6 on key 4096,
                // then to 3 on 4096 again.
                case 4096: {
                    switch (this.state.slot) {
                        case 0: {
                            if (this.state.stage > 1) {
                                this.state.slot = 1;
                                break;
                            }
                            break;
                        }
                        case 3: {
                            this.state.slot = 2;
                            break;
                        }
                        case 4: {
                            if (this.state.selectedItem == 8) {
                                this.state.slot = 6;
                            }
                            else {
                                this.state.slot = 3;
                            }
                            break;
                        }
                        case 5: {
                            if (this.state.selectedItem == 6) {
                                this.state.slot = 6;
                            }
                            else {
                                this.state.slot = 0;
                            }
                            break;
                        }
                        case 6: {
                            switch (this.state.selectedItem) {
                                case 6: {
                                    this.state.slot = 0;
                                    break;
                                }
                                case 8: {
                                    this.state.slot = 3;
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    break;
                }
                // Key 8192 mostly moves to higher slots. Example: slot 0 with no selected item
                // goes to 5 only when stage is above 5.
                case 8192: {
                    switch (this.state.slot) {
                        case 0: {
                            if (this.state.selectedItem == 6) {
                                this.state.slot = 6;
                                break;
                            }
                            if (this.state.stage > 5) {
                                this.state.slot = 5;
                                break;
                            }
                            break;
                        }
                        case 1: {
                            this.state.slot = 0;
                            break;
                        }
                        case 2: {
                            if (this.state.stage > 3) {
                                this.state.slot = 3;
                                break;
                            }
                            break;
                        }
                        case 3: {
                            if (this.state.selectedItem == 8) {
                                this.state.slot = 6;
                                break;
                            }
                            if (this.state.stage > 4) {
                                this.state.slot = 4;
                                break;
                            }
                            break;
                        }
                        case 6: {
                            switch (this.state.selectedItem) {
                                case 6: {
                                    this.state.slot = 5;
                                    break;
                                }
                                case 7: {
                                    this.state.slot = 1;
                                    break;
                                }
                                case 8: {
                                    this.state.slot = 4;
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    break;
                }
                // Key 16384 moves 5 to 4 freely and 1 to 2 when stage is above 2, or to slot 6
                // when item 7 is selected.
                case 16384: {
                    switch (this.state.slot) {
                        case 5: {
                            this.state.slot = 4;
                            break;
                        }
                        case 1: {
                            if (this.state.selectedItem == 7) {
                                this.state.slot = 6;
                                break;
                            }
                            if (this.state.stage > 2) {
                                this.state.slot = 2;
                                break;
                            }
                            break;
                        }
                        case 6: {
                            switch (this.state.selectedItem) {
                                case 7: {
                                    this.state.slot = 2;
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    break;
                }
                // Key 32768 moves 2 to 1 (or to 6 with item 7), 4 to 5 when stage is above 5, and
                // 6 to 1 with item 7.
                case 32768: {
                    switch (this.state.slot) {
                        case 2: {
                            if (this.state.selectedItem == 7) {
                                this.state.slot = 6;
                            }
                            else {
                                this.state.slot = 1;
                            }
                            break;
                        }
                        case 4: {
                            if (this.state.stage > 5) {
                                this.state.slot = 5;
                                break;
                            }
                            break;
                        }
                        case 6: {
                            switch (this.state.selectedItem) {
                                case 7: {
                                    this.state.slot = 1;
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    break;
                }
                // Confirming slot 0 opens menu 11 and any other slot opens menu 21, each on a
                // cleared stack. Both remember the slot in missionIndex.
                case 65536:
                case 2097152: {
                    switch (this.state.slot) {
                        case 0: {
                            this.state.missionIndex = this.state.slot;
                            this.clearMenuStack();
                            this.openMenu(11, true);
                            break;
                        }
                        default: {
                            this.state.missionIndex = this.state.slot;
                            this.clearMenuStack();
                            this.openMenu(21, true);
                            break;
                        }
                    }
                    break;
                }
            }
            // Map models are moved only when the slot actually changed.
            if (slot != this.state.slot) {
                this.updateMapModels();
            }
        }
    }
    
    /**
     * Handles the store keys; purchases are completed by the 4101 answer in onMessage.
     */
    public final void handleShopInput(final int n, final int n2) throws IOException {
        switch (n2) {
            case 4096: {
                // Keys 4096 and 8192 start a spin only when idle and not locked; the sign of
                // spinRemaining and spinDirection picks the direction the reel moves.
                if (this.spinDirection == 0 && !MenuScreen.wheelLocked) {
                    this.spinRemaining = -51472;
                    this.spinStartTime = GameCanvas.elapsedMs();
                    this.spinDirection = -1;
                    break;
                }
                break;
            }
            case 8192: {
                if (this.spinDirection == 0 && !MenuScreen.wheelLocked) {
                    this.spinRemaining = 51472;
                    this.spinStartTime = GameCanvas.elapsedMs();
                    this.spinDirection = 1;
                    break;
                }
                break;
            }
            case 16384:
            case 32768: {
                // Keys 16384 and 32768 scroll the description box instead of the list.
                final TextBox textBox = (TextBox)this.activeScreen.findChildById(700822230);
                if (n2 == 16384) {
                    textBox.scrollUp();
                    break;
                }
                textBox.scrollDown();
                break;
            }
            case 2097152:
            case 65536: {
                // A purchase can start only when the wheel is still. With enough gold the lock is
                // toggled and a 1005 dialog asks; without it bit 0x80 is raised in flagsA.
                // Example: 30 gold against a price of 40 raises 0x80.
                if (this.spinDirection == 0) {
                    if (this.stepCost <= this.state.gold) {
                        MenuScreen.wheelLocked = !MenuScreen.wheelLocked;
                        this.game.sendEvent(1005, this, false);
                    }
                    else {
                        this.state.flagsA |= 0x80;
                    }
                }
                // Pending messages are shown right away so a raised flag is seen now; an
                // IOException from this is dropped.
                try {
                    this.game.showPendingMessages(1001);
                    break;
                }
                catch (IOException ex) {}
                break;
            }
            case 4194304: {
                // Leaving the store always clears the wheel lock so the next visit can spin.
                MenuScreen.wheelLocked = false;
                this.popMenu();
                break;
            }
        }
    }
    
    /**
     * Item 0 is offered only below full hp, items 1 to 4 always, and items 5 to 8 while their
     * level is below 2. Any other index is refused.
     */
    public final boolean isOptionAvailable(final int n) {
        switch (n) {
            case 0: {
                if (this.state.currentHp < this.state.maxHp) {
                    return true;
                }
                return false;
            }
            case 5: {
                if (this.state.cageLevel < 2) {
                    return true;
                }
                return false;
            }
            case 6: {
                if (this.state.radarLevel < 2) {
                    return true;
                }
                return false;
            }
            case 7: {
                if (this.state.spearGunLevel < 2) {
                    return true;
                }
                return false;
            }
            case 8: {
                if (this.state.tankLevel < 2) {
                    return true;
                }
                return false;
            }
            case 1:
            case 2:
            case 3:
            case 4: {
                return true;
            }
            default: {
                return false;
            }
        }
    }
    
    public final void handleHarbourInput(final int n, final int n2) throws IOException {
        // Keys are ignored during the 200 ms after menu 11 opens and whenever hp is 0 or less.
        if (BaseGameCanvas.elapsedMs() < this.inputDelayUntil || this.state.currentHp <= 0) {
            return;
        }
        switch (n2) {
            case 16384: {
                // While bit 0x40 of flagsB is clear, moving wraps between items 0 and 1 so item 2
                // cannot be reached; once it is set the carousel moves freely.
                if ((this.state.flagsB & 0x40) == 0x0) {
                    if (this.optionList.selectedIndex > 0) {
                        this.optionList.selectPrevious();
                        break;
                    }
                    this.optionList.setSelectedIndex(1);
                    break;
                }
                this.optionList.selectPrevious();
                break;
            }
            case 32768: {
                if ((this.state.flagsB & 0x40) == 0x0) {
                    if (this.optionList.selectedIndex < 1) {
                        this.optionList.selectNext();
                        break;
                    }
                    this.optionList.setSelectedIndex(0);
                    break;
                }
                this.optionList.selectNext();
                break;
            }
            case 2097152:
            case 65536: {
                // Item 0 disables input and drops queued keys before opening the store, so no key
                // acts during model loading.
                if (this.optionList.selectedIndex == 0) {
                    this.isInputEnabled = false;
                    this.game.clearKeyQueue();
                    this.openMenu(13, true);
                    break;
                }
                if (this.optionList.selectedIndex == 1) {
                    this.openMenu(14, true);
                    break;
                }
                // Item 2 starts a trip only once bit 0x40 is set, and always with 3 rounds loaded.
                if ((this.state.flagsB & 0x40) != 0x0) {
                    this.game.gameData.roundsLoaded = 3;
                    this.openMenu(12, true);
                    break;
                }
                break;
            }
            // The back key raises a 1006 dialog; a 4101 answer returns to the main menu.
            case 4194304: {
                this.game.sendEvent(1006, this, false);
                break;
            }
        }
    }
    
    public final void handleMainInput(final int n, final int n2) throws IOException {
        switch (n2) {
            case 2097152:
            case 65536: {
                switch (this.optionList.selectedIndex) {
                    case 0: {
                        // Starting while a game is running, not won and with hp left asks first
                        // through a dialog; otherwise the difficulty menu opens.
                        if (this.state.gameInProgress && !this.state.bossKilled && this.state.currentHp > 0) {
                            this.isPendingExit = true;
                            this.game.sendEvent(1005, this, false);
                            break;
                        }
                        this.openMenu(2, true);
                        break;
                    }
                    case 1: {
                        this.openMenu(3, true);
                        break;
                    }
                    case 2: {
                        this.openMenu(7, true);
                        break;
                    }
                    case 3: {
                        this.openMenu(5, true);
                        break;
                    }
                    case 4: {
                        this.openMenu(6, true);
                        break;
                    }
                    // Items past index 4, and the back key, raise a 1005 dialog; a 4101 answer
                    // opens menu 25, which ends the game after its stage runs out.
                    default: {
                        this.game.sendEvent(1005, this, false);
                        break;
                    }
                }
                break;
            }
            case 4194304: {
                this.game.sendEvent(1005, this, false);
                break;
            }
            case 16384: {
                this.optionList.selectPrevious();
                break;
            }
            case 32768: {
                this.optionList.selectNext();
                break;
            }
        }
    }
    
    public final void handleOptionsInput(final int n, final int n2) throws IOException {
        // n3 is the item whose text changes and text the new string id; -1 means no item changed.
        int n3 = -1;
        int text = -1;
        switch (n2) {
            case 16384: {
                this.optionList.selectPrevious();
                break;
            }
            case 32768: {
                this.optionList.selectNext();
                break;
            }
            case 65536:
            case 2097152: {
                switch (this.optionList.selectedIndex) {
                    case 0: {
                        // Item 0 flips hints and shows 108 or 109.
                        this.state.hintsOn = !this.state.hintsOn;
                        n3 = 0;
                        text = (this.state.hintsOn ? 108 : 109);
                        break;
                    }
                    case 1: {
                        final boolean musicOn = this.state.soundEnabled;
                        // optionIndex cycles 0, 1, 2 and back to 0. Value 0 turns music off, 1
                        // turns it on, and 2 leaves soundEnabled as it was. The music restarts only on
                        // a change from off to on.
                        if (++this.state.optionIndex > 2) {
                            this.state.optionIndex = 0;
                        }
                        switch (this.state.optionIndex) {
                            case 0: {
                                this.state.soundEnabled = false;
                                break;
                            }
                            case 1: {
                                this.state.soundEnabled = true;
                                break;
                            }
                        }
                        // The canvas is told the new setting; music stops when it is off and
                        // starts again only when it was off before.
                        this.game.setSoundEnabled(this.state.soundEnabled);
                        if (!this.state.soundEnabled) {
                            this.game.stopSound();
                        }
                        else if (!musicOn) {
                            this.game.playSound(0, -1);
                        }
                        n3 = 1;
                        text = MenuScreen.optionIds[this.state.optionIndex];
                        break;
                    }
                }
                break;
            }
            // Leaving pops at once unless optionIndex was changed to 2 during this visit; then a
            // 1005 dialog asks, and its answers set sound on or off before popping.
            case 4194304: {
                if (this.state.optionIndex != 2 || this.lastSelection == 2) {
                    this.popMenu();
                }
                else {
                    this.game.sendEvent(1005, this, false);
                }
                break;
            }
        }
        if (n3 != -1) {
            this.optionList.setItemText(BaseGameCanvas.getString(text), n3);
        }
    }
    
    /**
     * The back key pops; keys 16384 and 32768 scroll the text.
     */
    public final void handleDetailInput(final int n, final int n2) throws IOException {
        switch (n2) {
            case 4194304: {
                this.popMenu();
                break;
            }
            case 16384: {
                this.infoText.scrollUp();
                break;
            }
            case 32768: {
                this.infoText.scrollDown();
                break;
            }
        }
    }
    
    public final void handleDifficultyInput(final int n, final int n2) throws IOException {
        switch (n2) {
            case 16384: {
                this.optionList.selectPrevious();
                break;
            }
            case 32768: {
                this.optionList.selectNext();
                break;
            }
            case 2097152:
            case 65536: {
                // The chosen index becomes difficulty for applyBonus. The stack is rebuilt as [12,
                // 11], so leaving menu 11 returns to the map.
                this.state.difficulty = this.optionList.selectedIndex;
                // The new game's state is set before the stack is rebuilt.
                this.resetGameState();
                this.clearMenuStack();
                this.pushMenu(12);
                this.openMenu(11, true);
                break;
            }
            case 4194304: {
                this.popMenu();
                break;
            }
        }
    }
    
    // Inserts the current gold into the sorted score table under the given name
    public final void addHighScore(final String name) {
        // slotValues is kept in descending order. A new score goes after every entry that is equal
        // or higher, so ties keep the older name first.
        int insertAt;
        if (this.state.slotValues[0] >= this.state.gold) {
            // slotValues[0] is at least gold here, so the scan always stops by index 0 and
            // insertAt is at least 1. Example: values 500, 400, 300 and gold 350 stop at index 1,
            // giving insertAt 2.
            for (insertAt = 9; insertAt >= 0; insertAt--) {
                if (this.state.slotValues[insertAt] >= this.state.gold) {
                    insertAt++;
                    break;
                }
            }
        }
        else {
            // A score above the best entry goes first.
            insertAt = 0;
        }
        // A score below all ten entries does not make the table.
        if (insertAt > 9) {
            return;
        }
        // Entries from insertAt shift down one place and the last one is dropped. Example: with
        // insertAt 2, entries 2 to 8 move to 3 to 9.
        for (int i = 9; i > insertAt; i--) {
            this.state.slotValues[i] = this.state.slotValues[i - 1];
            this.state.slotNames[i] = this.state.slotNames[i - 1];
        }
        this.state.slotValues[insertAt] = this.state.gold;
        this.state.slotNames[insertAt] = name;
    }
    
    public final void handleNameInput(final int n, final int n2) throws IOException {
        switch (n2) {
            // Only this key confirms a name, and an empty name is ignored. A score is recorded
            // only when the name was asked for by menu 15 or 16. message becomes a decimal
            // number from the random call, below 99999.
            case 2097152: {
                final String name = this.nameField.text;
                if (name.length() > 0) {
                    if (this.pendingMenu == 16 || this.pendingMenu == 15) {
                        this.addHighScore(name);
                    }
                    this.state.playerName = this.nameField.text;
                    this.state.message = new StringBuffer().append("").append(this.game.randomBelow(99999)).toString();
                    // The name is stored and the state reset to 0 before continuing to the pending
                    // menu.
                    this.state.state = 0;
                    this.continueAfterName();
                    return;
                }
                return;
            }
            // The back key cancels only while the field is empty; with text it falls through to
            // the field's own key handling.
            case 4194304: {
                if (this.nameField.length == 0) {
                    this.pendingMenu = -1;
                    this.popMenu();
                    return;
                }
                break;
            }
        }
        // Every key not handled above, including 4194304 with text present, goes to the text
        // field.
        this.nameField.handleKey(n, n2);
    }
    
    /**
     * Both columns scroll together so names stay beside their values; the back key pops.
     */
    public final void handleScoreInput(final int n, final int n2) throws IOException {
        switch (n2) {
            case 16384: {
                this.namesText.scrollUp();
                this.scoresText.scrollUp();
                return;
            }
            case 32768: {
                this.namesText.scrollDown();
                this.scoresText.scrollDown();
                break;
            }
            case 4194304: {
                this.popMenu();
                return;
            }
        }
    }
    
    /**
     * Paints in layers: a flat background, the stage scene, the store item and arrows or the
     * header texts, then the child widgets, and last the autoPlay banner.
     */
    public final void draw(final ClipPainter painter) {
        final int background = BaseGameCanvas.packRgb(21, 147, 161);
        painter.fillRect(null, background);
        if (this.worldModel != null) {
            // Stage 5 begins the 3D frame with its own mode and colour; every other stage uses
            // mode 0 and the background colour.
            if (this.currentStage == 5) {
                this.renderer.beginFrame(painter, 16, 3195056);
            }
            else {
                this.renderer.beginFrame(painter, 0, background);
            }
            this.worldModel.accept(this.renderer);
            this.renderer.endFrame();
        }
        if (this.currentMenu == 13) {
            // Draw the selected store item spinning in front of the camera
            final int radius = 65536;
            final Matrix transform = new Matrix();
            // The store item gets its own 3D pass drawn over the scene.
            this.renderer.beginFrame(painter, 32, background);
            transform.setIdentity();
            this.renderer.setMatrix(SceneRenderer.MATRIX_TEXTURE, transform);
            transform.translate(0, 16384, 0);
            this.renderer.setMatrix(SceneRenderer.MATRIX_MODELVIEW, transform);
            this.renderer.flushMatrices();
            // models is indexed like the reel, so the model always matches the item whose price is
            // shown.
            final Scene3D model = this.models[this.reel.currentIndex];
            int scale = 65536;
            final Vector3 offset = new Vector3();
            offset.clear();
            final Matrix tilt = new Matrix();
            tilt.setIdentity();
            // Per-item tilt and scale make the models comparable in size and pose; item 4 keeps
            // the defaults, no tilt and a scale of 65536.
            switch (this.reel.currentIndex) {
                case 0: {
                    tilt.rotateX(-102944);
                    scale = 131072;
                    break;
                }
                case 1:
                case 2:
                case 3: {
                    scale = 262144;
                    tilt.rotateX(-102944);
                    break;
                }
                case 5: {
                    offset.y -= 8192;
                    scale = 32768;
                    break;
                }
                case 6: {
                    tilt.rotateX(-25736);
                    scale = 98304;
                    break;
                }
                case 7: {
                    tilt.rotateX(-102944);
                    scale = 98304;
                    break;
                }
                case 8: {
                    tilt.rotateZ(-102944);
                    scale = 131072;
                    break;
                }
            }
            final Matrix placement = new Matrix();
            final Matrix rotation = new Matrix();
            final Matrix offsetMatrix = new Matrix();
            final Matrix orbitMatrix = new Matrix();
            offsetMatrix.setIdentity();
            offsetMatrix.translate(offset);
            orbitMatrix.setIdentity();
            // The item sits on a circle of the given radius around the origin at angle 102944 plus
            // spinOffset; during a switch spinOffset carries it off to one side and back.
            final int angle = 102944 + this.spinOffset;
            orbitMatrix.translate(new Vector3(BaseGameCanvas.fixedMul(GameCanvas.cosFixed(angle), radius), 0, -BaseGameCanvas.fixedMul(GameCanvas.sinFixed(angle), radius)));
            placement.multiply(offsetMatrix, orbitMatrix);
            final Matrix spin = new Matrix();
            // Items 7 and 6 spin about Z after their tilt, while the others spin about Y and are
            // then tilted.
            if (this.reel.currentIndex == 7) {
                final Matrix upright = new Matrix();
                spin.rotateZ(this.spinAngle);
                upright.rotateX(-51472);
                rotation.multiply(upright, spin);
            }
            else if (this.reel.currentIndex == 6) {
                spin.rotateZ(this.spinAngle);
                rotation.multiply(tilt, spin);
            }
            else {
                spin.rotateY(this.spinAngle);
                rotation.multiply(spin, tilt);
            }
            final Matrix scaleMatrix = new Matrix();
            final Matrix combined = new Matrix();
            scaleMatrix.setIdentity();
            scaleMatrix.scale(scale, scale, scale);
            // Order of the parts: placement on the circle, then rotation, then uniform scale.
            combined.multiply(placement, rotation);
            transform.multiply(combined, scaleMatrix);
            model.accept(this.renderer, transform);
            this.renderer.endFrame();
        }
        if (this.currentMenu == 13) {
            // Arrows sit a quarter of the spare height down. Example: height 320 and a 24-row
            // arrow give row 74.
            final int arrowY = this.getHeight() - this.leftArrowImage.getHeight() >> 2;
            int leftShift = 0;
            int rightShift = 0;
            // Nudge the arrow of the spin direction shortly after a press
            if (this.spinDirection != 0 && GameCanvas.elapsedMs() - this.spinStartTime < 300) {
                leftShift = (this.spinDirection < 0) ? 4 : 0;
                rightShift = (this.spinDirection > 0) ? 4 : 0;
            }
            painter.drawImage(this.leftArrowImage, 1, arrowY + leftShift, 0);
            painter.drawImage(this.rightArrowImage, this.getWidth() - (this.rightArrowImage.getWidth() + 1), arrowY + rightShift, 0);
            painter.drawImage(this.headerImage, this.getWidth() - this.headerImage.getWidth() >> 1, 5, 0);
        }
        else {
            final int textColor = BaseGameCanvas.packRgb(255, 255, 255);
            final int outlineColor = BaseGameCanvas.packRgb(16, 99, 202);
            // The day and gold header shows on the map, the tutorial and, while its list is
            // visible, the harbour.
            if ((this.currentMenu == 12 || this.currentMenu == 14 || this.currentMenu == 11) && (this.currentMenu != 11 || this.optionList.visible)) {
                String date;
                // Days 0 to 29 use string 3 with day + 1, days 30 to 60 use string 4 with day + 1
                // - 30, and later days use string 5 alone. Example: dayCount 45 shows string 4
                // with 16.
                if (this.state.dayCount < 30) {
                    date = new StringBuffer().append(BaseGameCanvas.getString(3)).append(" ").append(this.state.dayCount + 1).append(", 1974").toString();
                }
                else if (this.state.dayCount < 61) {
                    date = new StringBuffer().append(BaseGameCanvas.getString(4)).append(" ").append(this.state.dayCount + 1 - 30).append(", 1974").toString();
                }
                else {
                    date = BaseGameCanvas.getString(5);
                }
                painter.drawText(this.font, date, 2, textColor, outlineColor, 1, 1);
                // Gold is right-aligned: left + 3 puts the text 2 pixels in from the right edge.
                final String goldText = new StringBuffer().append("").append(this.state.gold).append(" Cr").toString();
                final int stringWidth = this.font.stringWidth(goldText);
                final int left = this.getWidth() - (5 + stringWidth);
                painter.drawText(this.font, goldText, 2, textColor, outlineColor, left + 3, 1);
            }
            if (this.currentMenu == 12) {
                // The map shows the current slot's name centered under the first text line, from
                // string 26 + slot.
                final String slotName = GameCanvas.getString(26 + this.state.slot);
                final int stringWidth = this.font.stringWidth(slotName);
                final int left = this.getWidth() - stringWidth >> 1;
                final int top = this.font.getHeight() + 2;
                painter.drawText(this.font, slotName, 2, textColor, outlineColor, left, top);
            }
            // Menu 25's footer is moved to the bottom edge on every draw.
            if (this.currentMenu == 25) {
                final TextLabel footer = (TextLabel)this.findChildById(1074956834);
                footer.setLocation(footer.getX(), this.getHeight() - footer.getHeight());
                footer.invalidate();
            }
        }
        // Child widgets are drawn after the 3D layers, so menus appear on top of the scene.
        super.draw(painter);
        // With autoPlay on, a red banner is centered just above the bottom.
        if (this.game.autoPlay) {
            final String s = ":: CHEAT MODE ::";
            final int stringWidth = this.font.stringWidth(s);
            final int height = this.font.getHeight();
            painter.drawText(this.font, s, 2, BaseGameCanvas.packRgb(255, 0, 0), BaseGameCanvas.packRgb(0, 0, 0), this.getWidth() - stringWidth >> 1, this.getHeight() - (height + 3));
        }
    }
    
    /**
     * This leaves the menu layer. It clears both soft keys and resets stats[1] and pitch
     * first.
     */
    public final void leaveMenuLayer() {
        this.game.setLabelTexts(-1, -1);
        this.state.stats[1] = 0;
        this.state.pitch = 0;
        // Event 1002 is also sent when a pending exit meets a missionState other than -1, 1 or 2.
        this.game.sendEvent(1002, null, true);
    }
    
    /**
     * Events are accepted and ignored.
     */
    public final boolean onEvent(final int n, final int n2, final Object o) throws IOException {
        return true;
    }
    
    /**
     * Receives dialog traffic: 4098 asks which texts a dialog group should show, and 4101, 4102
     * and 4103 are the answers applied to the current menu. Always returns true.
     */
    public final boolean onMessage(final int n, final int n2, final Object o) throws IOException {
        // Any message unlocks the store wheel, so a purchase answer lets spinning resume.
        MenuScreen.wheelLocked = false;
        switch (n) {
            case 4098: {
                final LayoutGroup layoutGroup = (LayoutGroup)o;
                // Only groups with index 1005 or 1006 get texts; other groups are ignored.
                if (layoutGroup.index != 1005 && layoutGroup.index != 1006) {
                    break;
                }
                int n3 = -1;
                int n4 = -1;
                // n3 is the main string id and n4 a second id; -1 leaves that part empty. Example:
                // a pending exit on menu 1 gives 120 and 135.
                switch (this.currentMenu) {
                    case 0:
                    case 3: {
                        n3 = 104;
                        break;
                    }
                    case 1: {
                        n4 = 135;
                        if (this.isPendingExit) {
                            n3 = 120;
                            break;
                        }
                        if (this.isPendingRetry) {
                            n3 = 119;
                            break;
                        }
                        n3 = 91;
                        break;
                    }
                    case 11: {
                        if (this.isConfirming) {
                            if (this.state.scoreEligible) {
                                n3 = 112;
                                break;
                            }
                            n3 = 115;
                            break;
                        }
                        n3 = 116;
                        n4 = 135;
                        break;
                    }
                    case 13: {
                        n4 = 135;
                        n3 = 11;
                        break;
                    }
                    case 14: {
                        n4 = 135;
                        n3 = 12;
                        break;
                    }
                    case 17:
                    case 18:
                    case 19:
                    case 20: {
                        n4 = 135;
                        n3 = 91;
                        break;
                    }
                }
                // The texts are sent back to the dialog as message 4100, with n4 boxed in an
                // Integer.
                layoutGroup.onMessage(4100, n3, new Integer(n4));
                break;
            }
            case 4101: {
                this.setSoftKeys(this.currentMenu);
                // Menus 0 and 3 skip to the sound-on code at the end of this case; menus 17 to 20
                // exit the game; the others are handled inside.
                if (this.currentMenu != 3 && this.currentMenu != 0) {
                    if (this.currentMenu != 19 && this.currentMenu != 18 && this.currentMenu != 17 && this.currentMenu != 20) {
                        if (this.currentMenu == 1) {
                            if (this.isPendingExit) {
                                this.isPendingExit = false;
                                // A pending exit reopens the purchase menu when missionState is -1, 1 or
                                // 2. Any other value leaves through event 1002.
                                switch (this.state.missionState) {
                                    case -1:
                                    case 1:
                                    case 2: {
                                        this.openMenu(11, true);
                                        break;
                                    }
                                    default: {
                                        this.game.sendEvent(1002, null, true);
                                        break;
                                    }
                                }
                                break;
                            }
                            if (this.isPendingRetry) {
                                this.isPendingRetry = false;
                                this.state.gameInProgress = false;
                                this.openMenu(2, true);
                                break;
                            }
                            // A confirmed quit from the main menu opens the exit screen.
                            this.openMenu(25, true);
                            break;
                        }
                        if (this.currentMenu == 11) {
                            if (this.isConfirming) {
                                this.isConfirming = false;
                                this.state.scoreEligible = false;
                                // Confirming in the harbour wipes the run: gold 0, full hp, slot 0
                                // and no selected item. scoreEligible is cleared as well.
                                this.state.gold = 0;
                                this.state.currentHp = this.state.maxHp;
                                this.state.slot = 0;
                                this.state.selectedItem = -1;
                                break;
                            }
                            // Without a pending confirmation, the harbour's back dialog returns to
                            // a fresh main menu.
                            this.clearMenuStack();
                            this.openMenu(1, true);
                            break;
                        }
                        if (this.currentMenu == 14) {
                            // The upgrade bought depends on stage: stage 2 to 6 use costs[0] to
                            // costs[4]. Example: stage 2 with 200 gold pays 150, leaves 50, moves
                            // to stage 3 and raises 0x100000. Short of gold, bit 0x80 is raised.
                            switch (this.state.stage - 1) {
                                case 1: {
                                    if (this.state.gold >= MenuScreen.costs[0]) {
                                        this.state.gold -= MenuScreen.costs[0];
                                        ++this.state.stage;
                                        this.state.flagsA |= 0x100000;
                                        break;
                                    }
                                    this.state.flagsA |= 0x80;
                                    break;
                                }
                                case 2: {
                                    if (this.state.gold >= MenuScreen.costs[1]) {
                                        this.state.gold -= MenuScreen.costs[1];
                                        ++this.state.stage;
                                        this.state.flagsA |= 0x200000;
                                        break;
                                    }
                                    this.state.flagsA |= 0x80;
                                    break;
                                }
                                case 3: {
                                    if (this.state.gold >= MenuScreen.costs[2]) {
                                        this.state.gold -= MenuScreen.costs[2];
                                        ++this.state.stage;
                                        this.state.flagsA |= 0x400000;
                                        break;
                                    }
                                    this.state.flagsA |= 0x80;
                                    break;
                                }
                                case 4: {
                                    if (this.state.gold >= MenuScreen.costs[3]) {
                                        this.state.gold -= MenuScreen.costs[3];
                                        ++this.state.stage;
                                        this.state.flagsA |= 0x800000;
                                        break;
                                    }
                                    this.state.flagsA |= 0x80;
                                    break;
                                }
                                case 5: {
                                    if (this.state.gold >= MenuScreen.costs[4]) {
                                        this.state.gold -= MenuScreen.costs[4];
                                        // The last upgrade does not raise the stage. It sets
                                        // selectedItem to 6 plus randomBelow(3), which the map
                                        // uses as the extra slot.
                                        this.state.selectedItem = 6 + this.game.randomBelow(3);
                                        this.state.flagsA |= 0x1000000;
                                        break;
                                    }
                                    this.state.flagsA |= 0x80;
                                    break;
                                }
                            }
                            break;
                        }
                        if (this.currentMenu == 13) {
                            // Price was taken when the dialog opened, since updateCreditsView set
                            // stepCost for the item shown.
                            this.state.gold -= this.stepCost;
                            switch (this.reel.currentIndex) {
                                case 0: {
                                    // Repair adds 25 hp, capped at maxHp. Example: 190 of 200
                                    // becomes 200.
                                    this.state.currentHp += 25;
                                    this.state.currentHp = Math.min(this.state.currentHp, this.state.maxHp);
                                    break;
                                }
                                case 1: {
                                    this.state.stats[3] += this.stepSize;
                                    break;
                                }
                                case 2: {
                                    this.state.stats[4] += this.stepSize;
                                    break;
                                }
                                case 3: {
                                    this.state.stats[5] += this.stepSize;
                                    break;
                                }
                                case 4: {
                                    this.state.stats[2] += this.stepSize;
                                    break;
                                }
                                // Cage level 1 sets maxHp to 400 and level 2 sets it to 600, and
                                // either one heals fully. isOptionAvailable keeps the level from
                                // going past 2, so no other case is needed.
                                case 5: {
                                    ++this.state.cageLevel;
                                    switch (this.state.cageLevel) {
                                        case 1: {
                                            this.state.maxHp = 400;
                                            break;
                                        }
                                        case 2: {
                                            this.state.maxHp = 600;
                                            break;
                                        }
                                    }
                                    this.state.currentHp = this.state.maxHp;
                                    break;
                                }
                                case 6: {
                                    ++this.state.radarLevel;
                                    break;
                                }
                                case 7: {
                                    ++this.state.spearGunLevel;
                                    break;
                                }
                                case 8: {
                                    ++this.state.tankLevel;
                                    break;
                                }
                            }
                            // After a purchase the reel moves forward past items now unavailable,
                            // such as repair once hp is full.
                            while (!this.isOptionAvailable(this.reel.currentIndex)) {
                                this.reel.next();
                            }
                            this.updateCreditsView();
                        }
                        break;
                    }
                    // A yes answer to the dialog of menus 17 to 20 exits the game.
                    this.game.exitGame();
                    break;
                }
                // Menus 0 and 3 turn sound on, start the music if it was off and not deferred,
                // block keys for 1000 ms and pop.
                final boolean musicOn = this.state.soundEnabled;
                this.state.soundEnabled = true;
                this.game.setSoundEnabled(this.state.soundEnabled);
                if (!this.game.soundDeferred) {
                    if (!this.state.soundEnabled) {
                        this.game.stopSound();
                    }
                    else if (!musicOn) {
                        this.game.playSound(0, -1);
                    }
                }
                this.nextInputTime = BaseGameCanvas.elapsedMs() + 1000;
                this.popMenu();
                return true;
            }
            case 4102: {
                this.setSoftKeys(this.currentMenu);
                if (this.currentMenu != 3 && this.currentMenu != 0) {
                    if (this.currentMenu != 19 && this.currentMenu != 18 && this.currentMenu != 17 && this.currentMenu != 20) {
                        if (this.currentMenu == 1) {
                            if (this.isPendingExit) {
                                this.isPendingExit = false;
                                // Declining to resume a running game asks a second question,
                                // whether to start a new one.
                                this.isPendingRetry = true;
                                this.game.sendEvent(1005, this, false);
                                break;
                            }
                            if (this.isPendingRetry) {
                                this.isPendingRetry = false;
                            }
                            break;
                        }
                        if (this.currentMenu == 11) {
                            // Declining the confirmation still ends the career: bit 0x200 is
                            // raised, the difficulty bonus applied and, if eligible, the name
                            // entry opens on top without a push.
                            if (this.isConfirming) {
                                this.isConfirming = false;
                                this.state.careerActive = false;
                                this.state.flagsA |= 0x200;
                                this.applyBonus();
                                if (this.state.scoreEligible) {
                                    this.pendingMenu = 16;
                                    this.openMenu(10, false);
                                }
                            }
                            break;
                        }
                        if (this.currentMenu == 14) {
                            // Declining in the tutorial raises bit 0x2000000.
                            this.state.flagsA |= 0x2000000;
                            break;
                        }
                        break;
                    }
                    // The cutscene paused by its dialog gets its saved timeout back.
                    this.stageTimeout = this.pendingTimeout;
                    break;
                }
                // Menus 0 and 3 turn sound off, stop the music and pop.
                final boolean musicOn = this.state.soundEnabled;
                this.state.soundEnabled = false;
                this.game.setSoundEnabled(this.state.soundEnabled);
                if (!this.state.soundEnabled) {
                    this.game.stopSound();
                }
                else if (!musicOn) {
                    this.game.playSound(0, -1);
                }
                this.popMenu();
                return true;
            }
            case 4103: {
                this.setSoftKeys(this.currentMenu);
                // For menu 0 the third answer exits the game; for menu 3 it pops without changing
                // sound.
                if (this.currentMenu == 0) {
                    this.game.exitGame();
                    break;
                }
                if (this.currentMenu == 3) {
                    this.popMenu();
                    return true;
                }
                if (this.currentMenu != 19 && this.currentMenu != 18 && this.currentMenu != 17 && this.currentMenu != 20) {
                    if (this.currentMenu == 1) {
                        if (this.isPendingExit) {
                            this.isPendingExit = false;
                            break;
                        }
                        if (this.isPendingRetry) {
                            this.isPendingRetry = false;
                        }
                        break;
                    }
                    if (this.currentMenu == 11) {
                        // Same career ending as 4102, but isConfirming stays set.
                        if (this.isConfirming) {
                            this.state.careerActive = false;
                            this.state.flagsA |= 0x200;
                            this.applyBonus();
                            if (this.state.scoreEligible) {
                                this.pendingMenu = 16;
                                this.openMenu(10, false);
                            }
                        }
                        break;
                    }
                    if (this.currentMenu == 14) {
                        this.state.flagsA |= 0x2000000;
                    }
                    break;
                }
                this.stageTimeout = this.pendingTimeout;
                break;
            }
        }
        return true;
    }
    
    /**
     * Difficulty 1 adds half the gold and difficulty 2 doubles it; any other value leaves it.
     * Example: 300 gold becomes 450 at 1 and 600 at 2.
     */
    public final void applyBonus() {
        switch (this.state.difficulty) {
            case 1: {
                this.state.gold += this.state.gold >> 1;
                break;
            }
            case 2: {
                this.state.gold += this.state.gold;
                break;
            }
        }
    }
    
    /**
     * The pending menu is cleared before opening so a nested name entry does not reuse it. Value
     * 16 shows the score table and saves the game state.
     */
    public final void continueAfterName() throws IOException {
        final int pendingMenu = this.pendingMenu;
        this.pendingMenu = -1;
        if (pendingMenu == 16) {
            this.openMenu(7, true);
            this.game.saveGameState();
        }
        else {
            this.openMenu(pendingMenu, true);
        }
    }
    
    /**
     * Loads the scene for a stage and starts its timer. The timeout is the number of ms the stage
     * may run, or -1 for none. Each call drops the previous scene.
     */
    public final void setStage(final int currentStage) throws IOException {
        String s = null;
        int stageTimeout = 0;
        switch (currentStage) {
            case 0: {
                s = "/superscape_published_3d.m3g";
                stageTimeout = 2501;
                break;
            }
            case 1: {
                s = "/logoSplash.m3g";
                stageTimeout = 2501;
                break;
            }
            case 2: {
                s = "/logo_universal.m3g";
                stageTimeout = 2501;
                break;
            }
            case 3: {
                s = "/cutScene_SharkApproach.m3g";
                stageTimeout = 9267;
                break;
            }
            case 4: {
                s = "/cutScene_dropCage.m3g";
                stageTimeout = 8002;
                break;
            }
            case 5: {
                s = "/cutScene_SharkDeath.m3g";
                stageTimeout = 6801;
                break;
            }
            case 6: {
                s = "/cutScene_DiverDeath.m3g";
                stageTimeout = 3934;
                break;
            }
            case 7: {
                s = "/cutScene_Marina.m3g";
                stageTimeout = 3934;
                break;
            }
            case 8: {
                s = "/cutScene_Menu.m3g";
                stageTimeout = -1;
                break;
            }
            case 9: {
                s = "/StoreModel.m3g";
                stageTimeout = -1;
                break;
            }
            case 10: {
                s = "/MapModel.m3g";
                stageTimeout = -1;
                break;
            }
            case 11: {
                s = "/cutScene_Marina.m3g";
                stageTimeout = -1;
                break;
            }
            // Stage 12 has no scene. The timer still runs, and onFrame ends the game after 4000
            // ms.
            case 12: {
                this.worldModel = null;
                final int startTime = BaseGameCanvas.elapsedMs();
                this.stageStartTime = startTime;
                this.stageTimeout = 4000;
                this.transitionDeadline = startTime + 150;
                this.currentStage = currentStage;
                return;
            }
            default:
                break;
        }
        if (this.worldModel != null) {
            this.worldModel = null;
        }
        // The scene's timeOffset is set to stageStartTime, so the scene is timed from the start of
        // the stage.
        if (currentStage != -1) {
            this.worldModel = this.renderer.loadScene(s, true);
            final int startTime = BaseGameCanvas.elapsedMs();
            this.stageStartTime = startTime;
            this.stageTimeout = stageTimeout;
            this.transitionDeadline = startTime + 150;
            // Stage 11 starts its clock 7500 ms earlier. Example: a start at 10000 ms stores 2500
            // ms in both stageStartTime and timeOffset.
            if (currentStage == 11) {
                this.stageStartTime -= 7500;
            }
            this.worldModel.timeOffset = this.stageStartTime;
        }
        this.currentStage = currentStage;
    }
    
    /**
     * Leaves a cutscene or menu. Menus 22 and 23 rebuild the stack as [11, 11, current] before
     * popping, so the pop reopens menu 11 and a later pop lands on menu 11 again.
     */
    public final void goBack() throws IOException {
        if (this.currentMenu == 23 || this.currentMenu == 22) {
            this.clearMenuStack();
            this.pushMenu(11);
            this.pushMenu(11);
            this.pushMenu(this.currentMenu);
        }
        else if (this.currentMenu == 24) {
            this.state.slot = 0;
            this.openMenu(11, true);
            return;
        }
        this.popMenu();
    }
    
    /**
     * Sets stepCost and stepSize for the item shown and fills the store labels: price, gold,
     * current value and description.
     */
    public final void updateCreditsView() throws IOException {
        int n = -1;
        // stepSize is 1 unless the item is 1, 2 or 3; n stays -1 for items without a shown value.
        this.stepSize = 1;
        switch (this.reel.currentIndex) {
            case 0: {
                this.stepCost = 40;
                n = this.state.currentHp;
                break;
            }
            case 1: {
                this.stepCost = 20;
                this.stepSize = 6;
                n = this.state.stats[3];
                break;
            }
            case 2: {
                this.stepCost = 20;
                this.stepSize = 6;
                n = this.state.stats[4];
                break;
            }
            case 3: {
                this.stepCost = 40;
                this.stepSize = 6;
                n = this.state.stats[5];
                break;
            }
            case 4: {
                this.stepCost = 80;
                n = this.state.stats[2];
                break;
            }
            case 5: {
                // Level items cost more at each level. Example: cage at level 1 costs 480 and the
                // spear gun at level 1 costs 400; radar and tank jump from 200 or 240 to 400.
                this.stepCost = 240 * (this.state.cageLevel + 1);
                break;
            }
            case 6: {
                if (this.state.radarLevel == 0) {
                    this.stepCost = 200;
                    break;
                }
                this.stepCost = 400;
                break;
            }
            case 7: {
                this.stepCost = 200 * (this.state.spearGunLevel + 1);
                break;
            }
            case 8: {
                if (this.state.tankLevel == 0) {
                    this.stepCost = 240;
                    break;
                }
                this.stepCost = 400;
                break;
            }
        }
        final LayoutGroup layoutGroup = (LayoutGroup)this.activeScreen.findChildById(-792534132);
        final LayoutGroup layoutGroup2 = (LayoutGroup)this.activeScreen.findChildById(431527316);
        final LayoutGroup layoutGroup3 = (LayoutGroup)this.activeScreen.findChildById(1971762663);
        final LayoutGroup layoutGroup4 = (LayoutGroup)this.activeScreen.findChildById(-2011266176);
        final LayoutGroup layoutGroup5 = (LayoutGroup)this.activeScreen.findChildById(2068556512);
        final LayoutGroup layoutGroup6 = (LayoutGroup)this.activeScreen.findChildById(-1399239866);
        // Fixed 50-row height for the item panel.
        layoutGroup6.setSize(layoutGroup6.getWidth(), 50);
        final TextLabel textLabel = (TextLabel)this.activeScreen.findChildById(1537391167);
        final TextLabel textLabel2 = (TextLabel)this.activeScreen.findChildById(2088155934);
        final TextLabel textLabel3 = (TextLabel)this.activeScreen.findChildById(-2136998246);
        final TextLabel textLabel4 = (TextLabel)this.activeScreen.findChildById(288691268);
        final TextBox textBox = (TextBox)this.activeScreen.findChildById(700822230);
        layoutGroup.setSize(this.activeScreen.getWidth(), this.activeScreen.getHeight());
        layoutGroup2.setSize(this.activeScreen.getWidth(), this.activeScreen.getHeight());
        layoutGroup3.setSize(this.activeScreen.getWidth(), this.activeScreen.getHeight());
        layoutGroup4.setSize(this.activeScreen.getWidth(), this.activeScreen.getHeight());
        layoutGroup5.setSize(this.activeScreen.getWidth(), layoutGroup5.getHeight());
        textLabel.setText(new StringBuffer().append("").append(this.stepCost).append(" Credits").toString(), true);
        textLabel2.setText(new StringBuffer().append("").append(this.state.gold).append(" Cr").toString(), true);
        // Repair shows current over maximum hp with string 2; items with a value show it with
        // string 1; others blank both labels.
        if (this.reel.currentIndex == 0) {
            final String string = new StringBuffer().append("").append(n).toString();
            textLabel3.setText(new StringBuffer().append(string).append("/").append(this.state.maxHp).toString(), true);
            textLabel4.setText(BaseGameCanvas.getString(2), true);
        }
        else if (n != -1) {
            textLabel3.setText(new StringBuffer().append("").append(n).toString(), true);
            textLabel4.setText(BaseGameCanvas.getString(1), true);
        }
        else {
            textLabel3.setText("", true);
            textLabel4.setText("", true);
        }
        // The description box is stopped before its text and size change, then restarted.
        textBox.stop();
        textBox.setSize(this.activeScreen.getWidth(), 34);
        int n6;
        // Level items use one text per level, from a base id plus the level. Items 1 to 4 use 65
        // to 68.
        switch (this.reel.currentIndex) {
            case 0: {
                n6 = 77;
                break;
            }
            case 5: {
                n6 = 69 + this.state.cageLevel;
                break;
            }
            case 6: {
                n6 = 71 + this.state.radarLevel;
                break;
            }
            case 7: {
                n6 = 73 + this.state.spearGunLevel;
                break;
            }
            case 8: {
                n6 = 75 + this.state.tankLevel;
                break;
            }
            default: {
                n6 = 65 + this.reel.currentIndex - 1;
                break;
            }
        }
        textBox.setTextResource(n6);
        textBox.start();
        // Packed from the inside out so each outer group sizes around packed children.
        layoutGroup4.pack();
        layoutGroup3.pack();
        layoutGroup2.pack();
        layoutGroup.pack();
        // Groups that end up within 2 pixels of the left or right edge are moved 2 pixels inward.
        if (this.getWidth() - (layoutGroup4.getX() + layoutGroup4.getWidth()) < 2) {
            layoutGroup4.translate(-2, 0);
        }
        if (layoutGroup3.getX() < 2) {
            layoutGroup3.translate(2, 0);
        }
    }
    
    /**
     * Drops the arrow images and the nine model references when the store closes. openMenu loads
     * them again on the next visit.
     */
    public final void releaseModels() {
        this.leftArrowImage = null;
        this.rightArrowImage = null;
        for (int i = 0; i < 9; ++i) {
            if (this.models[i] != null) {
                this.models[i] = null;
            }
        }
    }
    
    /**
     * Menu 14 closes on any key that gets through onKeyPressed.
     */
    public final boolean handleUpgradesInput(final int n, final int n2) throws IOException {
        this.popMenu();
        return true;
    }
    
    public final void advanceTutorial() {
        // Most steps need a dialog, so the flag starts set and the steps that need none clear it.
        this.isPendingNext = true;
        switch (this.state.stage - 1) {
            // Stage 1 raises 0x800 first; once it is seen in flagsB, bit 0x40 is raised and stage
            // moves to 2. Example: stage 1 with 0x800 in flagsB becomes stage 2.
            case 0: {
                if ((this.state.flagsB & 0x800) != 0x0) {
                    this.state.flagsA |= 0x40;
                    ++this.state.stage;
                }
                else {
                    this.state.flagsA |= 0x800;
                }
                this.isPendingNext = false;
                break;
            }
            case 1: {
                // Stages 2 to 5 each raise one bit, from 0x1000 to 0x8000, and ask a dialog.
                this.state.flagsA |= 0x1000;
                break;
            }
            case 2: {
                this.state.flagsA |= 0x2000;
                break;
            }
            case 3: {
                this.state.flagsA |= 0x4000;
                break;
            }
            case 4: {
                this.state.flagsA |= 0x8000;
                break;
            }
            // At stage 6, after day 15 with no selected item, 0x10000 is raised with a dialog;
            // with an item, 0x20000 without one; on day 15 or earlier, 0x40000 without one.
            case 5: {
                if (this.state.dayCount > 15) {
                    if (this.state.selectedItem == -1) {
                        this.state.flagsA |= 0x10000;
                        break;
                    }
                    this.state.flagsA |= 0x20000;
                    this.isPendingNext = false;
                    break;
                }
                this.state.flagsA |= 0x40000;
                this.isPendingNext = false;
                break;
            }
        }
    }
    
    /**
     * Puts the shared state at the start of a new career. Both flag sets are cleared, so every
     * tutorial and harbour flag fires again.
     */
    public final void resetGameState() {
        this.state.gameInProgress = true;
        this.state.careerActive = true;
        this.state.bossKilled = false;
        this.state.flagsA = 0;
        this.state.flagsB = 0;
        // With autoPlay the career starts on day 16 with 99999 gold; otherwise day 0 and 50 gold.
        // Either way the run may enter the score table.
        if (this.game.autoPlay) {
            this.state.dayCount = 16;
            this.state.gold = 99999;
            this.state.scoreEligible = true;
        }
        else {
            this.state.dayCount = 0;
            this.state.gold = 50;
            this.state.scoreEligible = true;
        }
        this.state.stage = 1;
        this.state.selectedItem = -1;
        this.state.slot = 0;
        this.state.missionIndex = 0;
        this.state.cageLevel = 0;
        this.state.radarLevel = 0;
        this.state.spearGunLevel = 0;
        this.state.tankLevel = 0;
        // stats[0] starts at -1 and the other stats at 0.
        this.state.stats[0] = -1;
        this.state.stats[2] = 0;
        this.state.stats[3] = 0;
        this.state.stats[4] = 0;
        this.state.stats[5] = 0;
        this.state.stats[1] = 0;
        this.state.missionState = -1;
        this.state.chargeTime = 0;
        this.state.stageIndex = 0;
        this.state.pitchStart = 0;
        this.state.camSpan = 0;
        this.state.accumulator = 0;
        this.state.sweepAngle = 0;
        this.state.pitch = 0;
        this.state.yaw = 0;
        this.state.won = false;
        this.state.currentHp = 200;
        this.state.maxHp = 200;
        this.state.targetIndex = -1;
        this.state.roundsLoaded = 3;
        this.state.camStart = 0;
    }
    
    public final void handleOutcome() throws IOException {
        this.isConfirming = false;
        // State 1 ends the run through the name prompt when bossKilled, or when day 60 is reached.
        // Otherwise it only clears the chosen item. State 2 asks for confirmation. The state is always
        // reset to -1 afterwards.
        if (this.state.missionState == 1) {
            if (this.state.bossKilled) {
                this.state.flagsA |= 0x100;
                this.applyBonus();
                if (this.state.scoreEligible) {
                    this.pendingMenu = 16;
                    this.openMenu(10, false);
                }
            }
            else {
                if (this.state.selectedItem != -1) {
                    this.state.slot = 0;
                    this.state.selectedItem = -1;
                }
                if (this.state.dayCount >= 60) {
                    this.state.careerActive = false;
                    this.state.flagsA |= 0x400;
                    this.applyBonus();
                    if (this.state.scoreEligible) {
                        this.pendingMenu = 16;
                        this.openMenu(10, false);
                    }
                }
            }
        }
        else if (this.state.missionState == 2) {
            // In state 2 the music restarts when sound is on, and a 1006 dialog asks for
            // confirmation.
            if (this.state.soundEnabled) {
                this.game.playSound(0, -1);
            }
            this.isConfirming = true;
            this.game.sendEvent(1006, this, false);
        }
        this.state.missionState = -1;
    }
    
    /**
     * Sets map visibility and the marker for the current slot when the map opens.
     */
    public final void refreshMap() {
        this.updateMapModels();
    }
    
    /**
     * Looks up the nine map objects by id in the loaded scene.
     */
    public final void updateMapModels() {
        final Scene3D worldModel = this.worldModel;
        final Object3D[] array = new Object3D[9];
        final int[] array2 = { 1009596236, 798976277, 633540238, 992314929, 796394028, 636122487, 1061045073, 1042027919, 167032922 };
        
        // Object 0 is never changed; objects 1 to 7 show when stage - 1 is at least their index.
        // Example: stage 3 shows 1 and 2 and hides 3 to 7.
        for (int i = 0; i < 9; ++i) {
            array[i] = worldModel.findObject(array2[i]);
            if (i != 0) {
                // Object 6 is then shown only while an item is selected, and moved to the position
                // of the object with that index.
                if (i == 8) {
                    final boolean visible = this.state.selectedItem != -1;
                    worldModel.setVisible(array[6], visible);
                    if (visible) {
                        final Transformable transformable = (Transformable)array[6];
                        final Transformable transformable2 = (Transformable)array[this.state.selectedItem];
                        final float[] array3 = new float[3];
                        transformable2.getTranslation(array3);
                        transformable.setTranslation(array3[0], array3[1], array3[2]);
                    }
                }
                else {
                    worldModel.setVisible(array[i], this.state.stage - 1 >= i);
                }
            }
        }
        final Object3D object = worldModel.findObject(426845050);
        // Slot 6 resolves to the selected item's object and any other slot to its own object.
        final Object3D object2 = (this.state.slot == 6) ? array[this.state.selectedItem] : array[this.state.slot];
        final Transformable transformable3 = (Transformable)object;
        final Transformable transformable4 = (Transformable)object2;
        final float[] array4 = new float[3];
        transformable4.getTranslation(array4);
        // The marker sits beside its object: offset by 0.1 and -0.175 for slot 0, and by 0.11 and
        // 0.1 for the others.
        if (this.state.slot == 0) {
            array4[0] += 0.1f;
            array4[1] -= 0.175f;
        }
        else {
            array4[0] += 0.11f;
            array4[1] += 0.1f;
        }
        transformable3.setTranslation(array4[0], array4[1], array4[2]);
    }
    
    /**
     * Targets are offsets from the origin per slot; slot 0 targets the origin, and slot 6 depends
     * on the selected item.
     */
    public final void updateSelector() {
        final Scene3D worldModel = this.worldModel;
        final Transformable transformable = (Transformable)worldModel.findObject(275570793);
        final float[] array = { 0.0f, 0.0f, 0.0f };
        final float[] array2 = { 0.0f, 0.0f, 0.0f };
        // Slot 6 targets differ by selected item; an item other than 6, 7 or 8 leaves the target
        // at the origin.
        switch (this.state.slot) {
            case 1: {
                array[0] -= 0.2f;
                break;
            }
            case 2: {
                array[0] -= 0.2f;
                array[1] += 0.2f;
                break;
            }
            case 3: {
                array[0] -= 0.1f;
                array[1] += 0.375f;
                break;
            }
            case 4: {
                array[0] += 0.1f;
                array[1] += 0.25f;
                break;
            }
            case 5: {
                array[0] += 0.2f;
                array[1] += 0.05f;
                break;
            }
            case 6: {
                switch (this.state.selectedItem) {
                    case 6: {
                        array[0] += 0.05f;
                        array[2] -= 0.125f;
                        break;
                    }
                    case 7: {
                        array[0] -= 0.1f;
                        break;
                    }
                    case 8: {
                        array[0] += 0.05f;
                        array[1] += 0.125f;
                        array[2] -= 0.125f;
                        break;
                    }
                }
                break;
            }
        }
        // Each call moves 5% of the remaining way. Example: from x 0 toward -0.2, one frame gives
        // -0.01 and two give -0.0195.
        transformable.getTranslation(array2);
        // Ease the selector towards its target position
        transformable.setTranslation(0.05f * array[0] + 0.95f * array2[0], 0.05f * array[1] + 0.95f * array2[1], 0.05f * array[2] + 0.95f * array2[2]);
    }
    
    /**
     * Sets the two soft-key label ids for a menu. -1 is the value leaveMenuLayer passes to clear
     * both; menus 2, 11, 12 and 14 use the default pair.
     */
    private void setSoftKeys(int n) {
        switch (n) {
            case 0:
            case 17:
            case 18:
            case 19:
            case 20:
                this.game.setLabelTexts(140, 136);
                break;
            case 1:
                this.game.setLabelTexts(134, 136);
                break;
            case 3:
                this.game.setLabelTexts(147, 135);
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                this.game.setLabelTexts(-1, 135);
                break;
            case 10:
                this.game.setLabelTexts(133, 140);
                break;
            case 13:
                this.game.setLabelTexts(139, 135);
                break;
            case 21:
                this.game.setLabelTexts(133, 135);
                break;
            case 22:
            case 23:
            case 24:
            case 25:
                this.game.setLabelTexts(133, -1);
                break;
            case 35:
                this.game.setLabelTexts(-1, -1);
                break;
            default:
                this.game.setLabelTexts(134, 135);
                break;
        }
    }
}
