/*
 * Runs one timed round of a driving-and-shooting scene: up to seven cars circle around the viewer,
 * then close in along one of four axes, and each one that gets through costs fuel; the player
 * turns between the four axes, charges shots and fires at the nearest car. getPreferredSize is a
 * staged loader whose return value is a progress percent; once it reaches 100, handleKeyRepeat
 * serves as the per-frame update (syncTime, turning, spawnCar, advanceCars, updateShots,
 * updateSmoke, then the phase and time-limit checks) and paintFrame draws from the same GameData.
 * Key and command handlers change turning, charging and firing, and open or close the pause menu,
 * whose choices go through onGameEvent and onMessage. Almost all game state lives in
 * host.gameData, so a saved round can be resumed; paused and timeBase together decide whether game
 * time moves. Numbers are 16.16 fixed point (65536 is one, as updateSpeed shows), and angles run
 * from 0 to 411775 with quarter points at 102944, 205887 and 308831.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameScreen3 extends GroupNode
{
    private GameScreen host;
    private GameData state;

    private GroupNode subScreen;
    private GroupNode hud;
    private MenuController menu;
    private MenuItem textPanel;
    private HelpScreen helpScreen;

    private Image leftBanner;
    private Image rightBanner;
    private Image trackImage;
    private Image flagImage;

    private Image panelImage;
    private Image gaugeImage;

    /**
     * Three puff sprites per lane slot: slot s uses indices s*3 to s*3+2. updateSmoke starts them
     * in turn and drawLanes draws them in place of the gauge image once a slot has fired.
     */
    private Frame[] smokeSprites = new Frame[12];
    private Frame scoreBar;
    private Frame scoreCounter;
    private Frame speedMeter;
    private Frame gearDisplay;

    private Image coinIcon;
    private Image topBar;
    private Font font;
    private int gearOffsetX;
    private int gearOffsetY;

    private Image trafficImage;
    private Image pedestrianImage;

    /**
     * One row per car index. classifyCar picks the column: 0 for an approaching car, 1 for any
     * other live state, 2 while the car's fired animation runs, 3 once health is negative.
     */
    private Frame[][] carSprites = new Frame[7][4];
    private Frame skidSprite;
    private Frame crashSprite;
    private Frame explosionSprite;
    private Frame timerSprite;

    /**
     * Start time handed to resetGame; advanceCars passes it to setFrame whenever a car's distance
     * frame changes.
     */
    private int tickDelay;
    /**
     * Game time of the previous update; handleKeyRepeat takes dt as the difference from it.
     */
    private int lastTime;
    /**
     * Milliseconds since the last shot while any shot is still alive. Firing again needs it above
     * 500, and drawOverlay uses it to bounce the charge counter.
     */
    private int comboTimer;
    /**
     * Input is ignored for 200 ms after this wall time. It starts at -1 and is set when loading
     * finishes.
     */
    private int lastInputTime;
    /**
     * Wall time that game time is measured from: state.elapsed = now - timeBase. resumeGame and
     * syncTime shift it, so paused time and long stalls are not counted.
     */
    private int timeBase;
    /**
     * Fuel fraction in fixed point, capped at 65536 by updateSpeed; drawOverlay uses it to crop
     * the width of coinIcon.
     */
    private int gearScale;

    /**
     * Cosine and sine of state.heading, refreshed by updateScenery; paintChildren uses them to
     * rotate car positions into the sweep panel.
     */
    private int cosAngle;
    private int sinAngle;
    private int angleAlt;
    /**
     * Horizontal offset of the tiled banners and track columns; updateScenery derives it from the
     * heading.
     */
    private int scrollX;

    /**
     * Screen x of each placed trafficImage and pedestrianImage, one entry per row entry of
     * layoutTable and decorTable. updateScenery rebuilds them from the heading.
     */
    private int[] trafficX = new int[2];
    private int[] pedestrianX = new int[4];
    /**
     * [0] centres leftBanner across the screen; [1] is the extra vertical gap between repeated
     * track images, set to 0 in loadAssets.
     */
    private int[] bannerPos = new int[2];
    private int[] panelPos = new int[2];
    private int[] counterPos = new int[2];
    private int[] centerPos = new int[2];
    private int[] gaugePos = new int[2];
    private int[] speedPos = new int[2];

    /**
     * Lower reference y for lane items: drawLanes maps slotAngles so that an item moves from just
     * above the top of the screen down to this y.
     */
    private int gaugeY;

    /**
     * 0 while playing and 1 while the pause menu is open. handleKeyPress also treats 2 as a
     * request to close the menu.
     */
    private int subState;
    private boolean paused;
    private boolean exiting;
    /**
     * True while a turn key is held. On reaching a quarter point the turn then keeps going instead
     * of stopping there.
     */
    private boolean braking;
    /**
     * Set when fire is pressed with no charges; paintFrame then blinks a message until a new
     * charge arrives.
     */
    private boolean showCrash = false;
    /**
     * Remembers whether this screen was the active one at the previous update, so the translate
     * call at 391 runs only when the screen becomes active.
     */
    private boolean busy = false;

    /**
     * Cleared per lane slot by advanceCars when a car is within 150000 on that lane. paintFrame's
     * second drawLanes pass redraws only the slots still set, so items in a busy lane stay behind
     * the cars.
     */
    private boolean[] laneFree = new boolean[4];

    /**
     * 0, 1 or 2 from state.difficulty. It shifts the fuel cost left and scales car health in
     * spawnCar.
     */
    private int speedMultiplier;
    /**
     * Charging interval in ms chosen by scoreMode. With 0, each update that charges adds one
     * charge.
     */
    private int pointsPerTick;
    /**
     * Row of layoutTable and decorTable in use: level minus one, or a random row on level 6.
     */
    private int layoutIndex;
    private int roadColor;
    /**
     * Output of checkSide: the screen x centre for the object it was last asked about.
     */
    private int carCenterX;

    /**
     * Left and right edge indicators, enabled in an update only when a close approaching car is
     * off to that side.
     */
    private Frame leftPanelBox;
    private Frame rightPanelBox;
    /**
     * Per-shot-slot sprites: sideSprites draws a shot in flight, and sideSpritesRight draws the
     * hit effect of a kind 5 shot.
     */
    private Frame[] sideSprites = new Frame[6];
    private Frame[] sideSpritesRight = new Frame[6];

    /**
     * Rows are indexed by state.level (0 to 6); the column meanings are given in the comment
     * inside getPreferredSize.
     */
    public int[][] waveTable = new int[7][6];
    public int[][] layoutTable = new int[5][5];
    public int[][] decorTable = new int[5][9];
    public int[] carHealths = new int[4];
    public int[] levelThresholds = new int[7];
    public int[] pointsTable = new int[4];

    /**
     * Registers as screen 1002 and keeps host.gameData as the shared state. lastInputTime starts
     * at -1 until loading ends.
     */
    public GameScreen3(GameScreen host)
    {
        super(host, 0);
        screenId = 1002;
        this.host = host;
        state = host.gameData;
        lastInputTime = -1;
        host.checkSaveFile();
        host.setup();
    }

    /**
     * Staged loader: the caller passes step numbers and the return value is the percent done.
     * Steps 0 to 10 each do one slice of setup; any other step runs the final block and returns
     * 100. Table data comes first, and step 1 needs state.level, difficulty and scoreMode to be
     * set already.
     */
    public final int getPreferredSize(int step) throws IOException
    {
        switch (step) {
        case 0:
            ClipCanvas.translate(-1, -1);

            // Car speed per level
            levelThresholds[0] = 143917;
            levelThresholds[1] = 169672;
            levelThresholds[2] = 182517;
            levelThresholds[3] = 195362;
            levelThresholds[4] = 208273;
            levelThresholds[5] = 221184;
            levelThresholds[6] = 262144;

            // Car health values
            carHealths[0] = 100;
            carHealths[1] = 200;
            carHealths[2] = 300;
            carHealths[3] = 5000;

            // Fuel lost when a car of each kind gets through
            pointsTable[0] = 25;
            pointsTable[1] = 50;
            pointsTable[2] = 75;
            pointsTable[3] = 112;

            // { minCars, maxCars, spawnInterval, weight1, weight2, weight3 }
            waveTable[0][0] = 0;
            waveTable[0][1] = 0;
            waveTable[0][2] = 0;
            waveTable[0][3] = 0;
            waveTable[0][4] = 0;
            waveTable[0][5] = 0;
            // On level 1, resetGame starts 2 to 4 cars and a new one may come every 30000 ms.
            // spawnCar rolls 0..99: a roll below 80 gives kind 0, below 100 gives kind 1, and kind
            // 2 can't come up.
            waveTable[1][0] = 2;
            waveTable[1][1] = 4;
            waveTable[1][2] = 30000;
            waveTable[1][3] = 80;
            waveTable[1][4] = 20;
            waveTable[1][5] = 0;
            waveTable[2][0] = 3;
            waveTable[2][1] = 5;
            waveTable[2][2] = 20000;
            waveTable[2][3] = 60;
            waveTable[2][4] = 40;
            waveTable[2][5] = 0;
            waveTable[3][0] = 3;
            waveTable[3][1] = 5;
            waveTable[3][2] = 15000;
            waveTable[3][3] = 20;
            waveTable[3][4] = 60;
            waveTable[3][5] = 20;
            waveTable[4][0] = 3;
            waveTable[4][1] = 5;
            waveTable[4][2] = 10000;
            waveTable[4][3] = 20;
            waveTable[4][4] = 40;
            waveTable[4][5] = 40;
            waveTable[5][0] = 4;
            waveTable[5][1] = 6;
            waveTable[5][2] = 10000;
            waveTable[5][3] = 0;
            waveTable[5][4] = 20;
            waveTable[5][5] = 80;
            // Level 6 starts with exactly 3 cars. Both weights are 0, so spawnCar skips both tests
            // and every car is kind 2.
            waveTable[6][0] = 3;
            waveTable[6][1] = 3;
            waveTable[6][2] = Integer.MAX_VALUE;
            waveTable[6][3] = 0;
            waveTable[6][4] = 0;
            waveTable[6][5] = 100;

            // Placement of trafficImage: [count, then column and alignment per image]
            layoutTable[0][0] = 1;
            layoutTable[0][1] = 0;
            layoutTable[0][2] = 2;
            layoutTable[0][3] = 0;
            layoutTable[0][4] = 0;
            layoutTable[1][0] = 0;
            layoutTable[1][1] = 0;
            layoutTable[1][2] = 0;
            layoutTable[1][3] = 0;
            layoutTable[1][4] = 0;
            layoutTable[2][0] = 0;
            layoutTable[2][1] = 0;
            layoutTable[2][2] = 0;
            layoutTable[2][3] = 0;
            layoutTable[2][4] = 0;
            layoutTable[3][0] = 0;
            layoutTable[3][1] = 0;
            layoutTable[3][2] = 0;
            layoutTable[3][3] = 0;
            layoutTable[3][4] = 0;
            // Two images: one centred in column 1, one right-aligned in column 3. At a width of
            // 176 the second starts at 3*176 + 176 - trafficImage width.
            layoutTable[4][0] = 2;
            layoutTable[4][1] = 1;
            layoutTable[4][2] = 1;
            layoutTable[4][3] = 3;
            layoutTable[4][4] = 2;

            // Placement of pedestrianImage: [count, then column and alignment per image]
            decorTable[0][0] = 3;
            decorTable[0][1] = 2;
            decorTable[0][2] = 1;
            decorTable[0][3] = 1;
            decorTable[0][4] = 0;
            decorTable[0][5] = 3;
            decorTable[0][6] = 2;
            decorTable[0][7] = 0;
            decorTable[0][8] = 0;
            decorTable[1][0] = 0;
            decorTable[1][1] = 0;
            decorTable[1][2] = 0;
            decorTable[1][3] = 0;
            decorTable[1][4] = 0;
            decorTable[1][5] = 0;
            decorTable[1][6] = 0;
            decorTable[1][7] = 0;
            decorTable[1][8] = 0;
            decorTable[2][0] = 2;
            decorTable[2][1] = 1;
            decorTable[2][2] = 0;
            decorTable[2][3] = 3;
            decorTable[2][4] = 1;
            decorTable[2][5] = 0;
            decorTable[2][6] = 0;
            decorTable[2][7] = 0;
            decorTable[2][8] = 0;
            decorTable[3][0] = 0;
            decorTable[3][1] = 0;
            decorTable[3][2] = 0;
            decorTable[3][3] = 0;
            decorTable[3][4] = 0;
            decorTable[3][5] = 0;
            decorTable[3][6] = 0;
            decorTable[3][7] = 0;
            decorTable[3][8] = 0;
            decorTable[4][0] = 2;
            decorTable[4][1] = 0;
            decorTable[4][2] = 1;
            decorTable[4][3] = 2;
            decorTable[4][4] = 0;
            decorTable[4][5] = 0;
            decorTable[4][6] = 0;
            decorTable[4][7] = 0;
            decorTable[4][8] = 0;
            return 3;

        // Levels 1 to 5 use rows 0 to 4; level 6 picks any of the five rows.
        case 1:
            // Init game mode
            state.bonusState = 0;

            if (state.level != 6) {
                layoutIndex = state.level - 1;
            } else {
                layoutIndex = ClipCanvas.nextInt(5);
            }

            // Difficulty values outside 0..2 leave speedMultiplier as it was.
            switch (state.difficulty) {
            case 0:
                speedMultiplier = 0;
                break;
            case 1:
                speedMultiplier = 1;
                break;
            case 2:
                speedMultiplier = 2;
                break;
            }

            // The three score modes give a charge every 500 ms, every 250 ms, or once per charging
            // update.
            switch (state.scoreMode) {
            case 0:
                pointsPerTick = 500;
                break;
            case 1:
                pointsPerTick = 250;
                break;
            case 2:
                pointsPerTick = 0;
                break;
            }

            hud = (GroupNode)findById(1730873498);
            helpScreen = (HelpScreen)findById(1224433799);
            textPanel = (MenuItem)findById(1987561043);
            return 7;

        case 2:
            System.gc();
            return 10;

        case 3:
            // Column 0 gets one loadFrame call per car index, so each car's distance frame is set
            // on its own Frame object.
            for (int i = 0; i < 7; i++)
                carSprites[i][0] = ClipCanvas.loadFrame(166, 15, -1, -1, 166, 14);
            return 25;

        case 4:
            System.gc();
            for (int i = 0; i < 7; i++)
                carSprites[i][1] = ClipCanvas.loadFrame(166, 17, -1, -1, 166, 16);
            return 40;

        case 5:
            for (int i = 0; i < 7; i++)
                carSprites[i][2] = ClipCanvas.loadFrame(166, 19, -1, -1, 166, 18);
            return 55;

        case 6:
            for (int i = 0; i < 7; i++)
                carSprites[i][3] = ClipCanvas.loadFrame(166, 20, -1, -1, 166, 21);
            return 70;

        case 7:
            System.gc();
            loadAssets();
            return 80;

        case 8:
            int[] order = { 1, 2, 3, 4, 5, 6, 7, 0 };
            for (int i = 0; i < 8; i++)
                ClipCanvas.setSlot(168, order[i], i, false);
            return 90;

        case 9:
            // Fill colour for the road band that paintFrame draws between the two banners.
            roadColor = BaseCanvas.packColor(35, 206, 181);
            return 95;

        case 10:
            // Last setup step. turning, comboTimer and subState are cleared whether the round is
            // new or resumed.
            ClipCanvas.translate(154, 153);
            braking = false;
            comboTimer = 0;
            subState = 0;

            // Phase -1 means no round is under way: the clock starts at 0, and setMode to phase 0
            // runs resetGame, which spawns the starting cars.
            if (state.phase == -1) {
                timeBase = BaseCanvas.currentTime();
                lastTime = 0;
                state.elapsed = 0;
                setMode(state.elapsed, 0);
            } else {
                // Resuming a stored round: the selected section comes back and timeBase is
                // backdated by state.elapsed so the clock continues from there. The round reopens
                // on the pause menu.
                helpScreen.setSection(state.lastSelected);
                updateStageLabel(state.lastSelected);
                lastTime = state.elapsed;
                timeBase = BaseCanvas.currentTime() - state.elapsed;
                openSubScreen();
            }

            // Scenery, cosines and the fuel crop must be in place before the first paint, since
            // paintFrame only reads them.
            updateScenery();
            updateSpeed();
            state.flags |= 1;

            if (state.boost > 0)
                state.flags |= 8;

            // Bit 2 marks that at least one special section (1 to 5) still has stock.
            if (state.counts[2] > 0
             || state.counts[3] > 0
             || state.counts[4] > 0
             || state.counts[5] > 0
             || state.counts[1] > 0)
                state.flags |= 2;

            return 99;
        }

        // Reached for any step above 10. The 200 ms input guard starts here, so keys held during
        // loading are not taken as play.
        System.gc();
        lastInputTime = BaseCanvas.currentTime();

        // Cars that were in their fired animation when the round was stored restart that animation
        // at the current game time.
        for (int i = 0; i < 7; i++) {
            if (state.cars[i].fired)
                carSprites[i][2].setFrame(0, syncTime(timeBase));
        }

        return 100;
    }

    /**
     * Per-frame update: the argument is used as the current wall time for syncTime. Turning, the
     * aim sway and charging run whenever the clock is not paused; cars, shots and smoke move only
     * in phase 0. The round ends when phase becomes 1 or 2, or when game time passes timeLimit.
     */
    public final void handleKeyRepeat(int key) throws IOException
    {
        if (exiting) {
            state.pendingQuit = false;
            host.openScreen(1);
            return;
        }

        // While the pause menu is open nothing moves; openSubScreen has already paused the clock.
        if (subScreen != null)
            return;

        if (!busy && ((BaseCanvas) host).activeScreen == this)
            ClipCanvas.translate(154, 153);

        // Taken after the check above, so the translate call runs only on the first update after
        // the screen becomes active.
        busy = ((BaseCanvas) host).activeScreen == this;
        int now = syncTime(key);
        // When the clock is paused syncTime returns the frozen elapsed value, so dt is 0.
        int dt = now - lastTime;

        if (!paused) {
            resetClip();
            // Frame time in fixed point; every speed in the update is multiplied by it, so motion
            // depends on time rather than on frame rate.
            int tick = BaseCanvas.mul(BaseCanvas.toFixed(dt), 66);

            // During a turn the heading moves by the same amount as turnAngle. Shots move their
            // trackPos by the same step, so they stay fixed in the scene while the view turns.
            if (state.turnDirection != 0) {
                int shift = BaseCanvas.mul(102944, tick);
                state.turnAngle += shift;

                if (state.turnDirection == 2) {
                    state.heading -= shift;

                    for (int i = 0; i < state.shotCount; i++)
                        state.shots[i].trackPos -= shift;

                    // The heading is kept in 0..411775: direction 2 lowers it and wraps up from
                    // below 0, the other direction raises it and wraps down from 411775 or more.
                    if (state.heading < 0)
                        state.heading += 411775;
                } else {
                    state.heading += shift;

                    for (int i = 0; i < state.shotCount; i++)
                        state.shots[i].trackPos += shift;

                    if (state.heading >= 411775)
                        state.heading -= 411775;
                }

                // The snap is tried only once the turn has covered more than a quarter plus 1000.
                // The heading then goes to whichever quarter point lies within 51472 of it; for
                // example 100000 falls inside 102944 ± 51472 and becomes 102944.
                if (state.turnAngle - 1000 > 102944) {
                    int limit = 51472;
                    int pos = state.heading;
                    boolean hit = false;

                    if ((pos > 0 - limit && pos < 0 + limit) || (pos > 411775 - limit && pos < 411775 + limit)) {
                        state.heading = 0;
                        hit = true;
                    } else if (pos > 102944 - limit && pos < 102944 + limit) {
                        state.heading = 102944;
                        hit = true;
                    } else if (pos > 205887 - limit && pos < 205887 + limit) {
                        state.heading = 205887;
                        hit = true;
                    } else if (pos > 308831 - limit && pos < 308831 + limit) {
                        state.heading = 308831;
                        hit = true;
                    }

                    // With a turn key still held the direction stays set and the next quarter
                    // begins; resetting turnAngle to 0 means the next snap needs another full
                    // quarter.
                    if (hit) {
                        if (!braking)
                            state.turnDirection = 0;

                        state.turnAngle = 0;
                    }
                }

                updateScenery();
            }

            // state.angle is the sweep hand drawn by paintChildren; with boost 1 it moves at half
            // rate. It wraps only once above 411775.
            if (state.boost == 1) {
                state.angle = state.angle + BaseCanvas.mul(205887, tick >> 1);
            } else {
                state.angle = state.angle + BaseCanvas.mul(205887, tick);
            }

            if (state.angle > 411775)
                state.angle -= 411775;

            // findNearestCar finds a car only when the heading sits exactly on a quarter point.
            // With no car the aim sway runs at a base rate of 411775 per tick.
            state.nearestCar = findNearestCar();

            if (state.nearestCar == -1) {
                state.nearestDistance = 411775;
            } else {
                // Distance to the nearest car, taken on whichever axis it moves along. The sway
                // rate grows with it: the base rate plus the base rate times |distance| times 3276
                // in fixed point.
                PlayerStats car = state.cars[state.nearestCar];
                int nearSpeed = car.vx != 0 ? car.vx : car.vy;
                nearSpeed = Math.abs(nearSpeed);
                nearSpeed = BaseCanvas.mul(nearSpeed, 3276);
                state.nearestDistance = 411775 + BaseCanvas.mul(411775, nearSpeed);
            }

            // roadPos drives the aiming reticle in computeCarPos; each wrap past 411775 flips
            // roadSign, which mirrors the x sweep on the next pass.
            state.roadPos += BaseCanvas.mul(state.nearestDistance, tick);

            if (state.roadPos > 411775) {
                state.roadPos -= 411775;
                state.roadSign = -state.roadSign;
            }

            // While a special section (3 or above) is selected, charging stops once the charges
            // held reach that section's remaining stock.
            if (state.charging) {
                if (helpScreen.section >= 3 && state.charges >= state.counts[helpScreen.section]) {
                    state.charging = false;
                }
            }

            // At most one charge is added per update. For example, with 500 ms per charge and
            // chargeTimer at 480, a 40 ms frame gives 520, adds a charge and carries 20. Charging
            // stops at 3 charges.
            if (state.charging) {
                state.chargeTimer += dt;

                if (state.chargeTimer > pointsPerTick) {
                    state.chargeTimer -= pointsPerTick;
                    state.charges++;
                    showCrash = false;

                    if (state.charges == 3)
                        state.charging = false;
                }
            }

            // At stages 6 to 8, once the field is empty, one unit of section 1 is granted and
            // bonusState 1 makes the next spawnCar produce a kind 3 car. nextSpawn 0 lets that
            // spawn happen straight away.
            if (state.phase == 0) {
                if (state.stage >= 6 && state.stage <= 8 && state.activeCars == 0 && state.bonusState == 0) {
                    state.counts[1] = 1;
                    state.flags |= 0x80000;
                    state.nextSpawn = 0;
                    state.bonusState = 1;
                }

                // Order matters: spawnCar fills slots first, advanceCars moves cars and marks busy
                // lanes, updateShots applies hits to the moved cars, and updateSmoke ages lane
                // items.
                spawnCar(now);
                advanceCars(now, dt, tick);
                updateShots(now, dt);
                updateSmoke(dt);

                // Both indicators are rebuilt each update. A side lights up when any live
                // approaching car closer than 983040 lies 51472 to 205887 (left) or 205887 to
                // 360303 (right) away from the heading.
                leftPanelBox.setEnabled(false);
                rightPanelBox.setEnabled(false);

                for (int i = 0; i < 7; i++) {
                    PlayerStats car = state.cars[i];

                    if (!car.active)
                        continue;

                    if (car.health > 0 && car.state == 0) {
                        if (car.health > 0 && car.state == 0) {
                            // Bearing of the car's axis relative to the view, wrapped into
                            // 0..411775.
                            int rel = car.route - state.heading;
                            int spd = car.vx;

                            if (rel < 0)
                                rel += 411775;

                            if (spd == 0)
                                spd = car.vy;

                            if (Math.abs(spd) < 983040) {
                                if (rel >= 51472 && rel <= 205887)
                                    leftPanelBox.setEnabled(true);
                                else if (rel > 205887 && rel <= 360303)
                                    rightPanelBox.setEnabled(true);
                            }
                        }
                    }
                }

                if (leftPanelBox.isEnabled())
                    leftPanelBox.step(now);

                if (rightPanelBox.isEnabled())
                    rightPanelBox.step(now);

                // Shot sprites are stepped by the shot's own age, not by game time, so each plays
                // from its first frame. Only kind 5 hits also animate sideSpritesRight.
                for (int i = 0; i < state.shotCount; i++) {
                    Shot shot = state.shots[i];
                    sideSprites[shot.slot].step(shot.age);

                    if (shot.hit && shot.kind == 5)
                        sideSpritesRight[shot.slot].step(shot.hitTime);
                }

                // Counts down each car's cooldown from a hit; drawOverlay holds back the health
                // display until it falls to 250 or less.
                for (int i = 0; i < 7; i++) {
                    PlayerStats car = state.cars[i];

                    if (car.active && car.cooldown > 0)
                        car.cooldown -= dt;
                }
            }

            paused = false;
            host.awardBit(1002);
        }

        // Stored even while paused; the frozen elapsed value then keeps dt at 0.
        lastTime = now;

        if (((BaseCanvas) host).activeScreen == this) {
            paused = false;
            host.awardBit(1002);
        }

        if (((BaseCanvas) host).activeScreen == this) {
            // Phase 1 (time up, or every car gone on level 6) or phase 2 (out of fuel) ends the
            // round. Phase 1 opens screen 23 if the kind 3 car was destroyed, otherwise it sets
            // the level to 0 and opens screen 25; phase 2 opens screen 24.
            if (state.phase == 1 || state.phase == 2) {
                int screen = 25;
                state.bonusKills++;

                if (state.phase == 1) {
                    if (state.bonusAwarded) {
                        screen = 23;
                    } else {
                        state.level = 0;
                    }
                } else {
                    screen = 24;
                }

                host.openScreen(screen);
                return;
            }

            // Checked after the phase test, so running out of time sets phase 1 here and the round
            // ends on the next update.
            if (now > timeLimit()) {
                state.flags |= 0x4000000;
                setMode(now, 1);
            }
        }
    }

    /**
     * Only keyMask picks the action; code is not read. Everything except opening the menu acts
     * only in subState 0, and menu keys go to onGameEvent or close the menu.
     */
    public final boolean handleKeyPress(int code, int keyMask) throws IOException
    {
        int now = BaseCanvas.currentTime();
        // Called to bring state.elapsed up to date before any action reads it; the return value is
        // not needed.
        syncTime(now);

        // Presses within 200 ms of the end of loading are swallowed.
        if (now - lastInputTime < 200)
            return true;

        if (subState == 0 && keyMask == 4194304) {
            openSubScreen();
            return true;
        }

        if (subState == 0) {
            switch (keyMask) {
            // Pressing a turn key while turning the other way reverses the turn: turnAngle becomes
            // a quarter minus the part already done. For example, 30000 done toward direction 2
            // becomes 72944, so the snap check comes after about 31000 more, near the starting
            // heading.
            case 4096:
                braking = true;

                if (state.turnDirection != 1) {
                    if (state.turnDirection == 2)
                        state.turnAngle = 102944 - state.turnAngle;

                    state.turnDirection = 1;
                }
                break;

            case 8192:
                braking = true;

                if (state.turnDirection != 2) {
                    if (state.turnDirection == 1)
                        state.turnAngle = 102944 - state.turnAngle;

                    state.turnDirection = 2;
                }
                break;

            // Charging starts only when idle, below 3 charges, and with section 0, 3, 4 or 5
            // selected.
            case 16384:
                if (!state.charging && state.charges < 3) {
                    if (helpScreen.section == 0 || helpScreen.section == 3
                     || helpScreen.section == 4 || helpScreen.section == 5) {
                        state.charging = true;
                        state.chargeTimer = 0;
                    }
                }
                break;

            // Steps helpScreen to the next section that still has stock. Switching to a chargeable
            // section drops the charges held and starts charging from zero.
            case 32768:
                int start = helpScreen.section;

                do {
                    helpScreen.nextSection();
                } while (state.counts[helpScreen.section] == 0);

                if (start != helpScreen.section
                 && (helpScreen.section == 3 || helpScreen.section == 4
                  || helpScreen.section == 5 || helpScreen.section == 0)) {
                    state.charges = 0;
                    state.charging = true;
                }

                updateStageLabel(helpScreen.section);
                break;

            // Fire keys act only in live play, with no turn under way, after the hit shake has
            // ended (graceTimer 1000 or more), and either with no shots alive or more than 500 ms
            // after the last shot.
            case 65536:
            case 2097152:
                if (state.phase != 0)
                    break;

                if (state.turnDirection != 0)
                    break;

                if (state.graceTimer < 1000)
                    break;

                if (state.shotCount != 0 && comboTimer <= 500)
                    break;

                switch (helpScreen.section) {
                case 0:
                case 3:
                case 4:
                case 5:
                    if (state.charges > 0) {
                        // Up to six shots at once. The slot search takes the lowest slot index
                        // that no other live shot uses; with slots 0 and 2 taken, the new shot
                        // gets 1.
                        if (state.shotCount < 6) {
                            ClipCanvas.playSound(5, 0);
                            comboTimer = 0;
                            Shot shot = state.shots[state.shotCount++];
                            shot.age = 0;
                            shot.expire = 0;
                            shot.trackPos = 0;
                            shot.hitTime = -1;

                            boolean slotFound = false;

                            for (int j = 0; j < 6 && !slotFound; j++) {
                                shot.slot = j;
                                slotFound = true;

                                for (int k = 0; k < state.shotCount - 1; k++) {
                                    if (shot.slot == state.shots[k].slot)
                                        slotFound = false;
                                }
                            }

                            shot.kind = helpScreen.section;
                            shot.hit = false;
                            state.charges--;

                            // On difficulty 0 running out of charges starts recharging at once, so
                            // the fire key never needs to be held.
                            if (state.difficulty == 0 && state.charges == 0 && !state.charging) {
                                state.charging = true;
                                state.chargeTimer = 0;
                            }

                            // Kinds other than 0 use up section stock; when it runs out the
                            // selection falls back to section 0.
                            if (shot.kind != 0 && --state.counts[shot.kind] == 0)
                                helpScreen.setSection(0);

                            updateStageLabel(helpScreen.section);
                            // initShot places the shot at the current reticle. The target is the
                            // nearest car, and it is kept only if the reticle offset lies inside
                            // that car's hit box.
                            initShot(shot);
                            shot.targetCar = findNearestCar();

                            if (!shotOnTarget(shot))
                                shot.targetCar = -1;
                        }
                    } else {
                        // Firing with no charges sets flag bit 0x10 and starts the blinking
                        // message.
                        state.flags |= 0x10;
                        showCrash = true;
                    }
                    break;

                case 1:
                    // Section 1 uses one unit and marks the nearest car if it is closer than
                    // 131072. updateShots then gives a marked approaching car damage equal to its
                    // whole health.
                    if (--state.counts[1] == 0)
                        helpScreen.setSection(0);

                    updateStageLabel(helpScreen.section);

                    boolean hitFlag = false;
                    int target;

                    if ((target = findNearestCar()) != -1) {
                        PlayerStats car = state.cars[target];
                        int dist = car.vx != 0 ? car.vx : car.vy;
                        dist = Math.abs(dist);

                        if (dist < 131072) {
                            car.marked = true;
                        }
                    }

                    break;

                case 2:
                    // Section 2 places an item in the lane slot of the exact current heading.
                    // Firing needs turnDirection 0, so the heading is on a quarter point here. An
                    // occupied slot is left alone and no stock is used.
                    switch (state.heading) {
                    case 0:
                        // Slots 0 and 1 take a positive flag and slots 2 and 3 a negative one;
                        // advanceCars tests that sign. slotAngles starts at 163840, above the top
                        // of the screen in drawLanes.
                        if (state.slotFlags[0] == 0) {
                            state.slotFlags[0] = 163839;
                            state.slotAngles[0] = 163840;
                            state.counts[2]--;
                        }
                        break;

                    case 102944:
                        if (state.slotFlags[1] == 0) {
                            state.slotFlags[1] = 163839;
                            state.slotAngles[1] = 163840;
                            state.counts[2]--;
                        }
                        break;

                    case 205887:
                        if (state.slotFlags[2] == 0) {
                            state.slotFlags[2] = -163839;
                            state.slotAngles[2] = 163840;
                            state.counts[2]--;
                        }
                        break;

                    case 308831:
                        if (state.slotFlags[3] == 0) {
                            state.slotFlags[3] = -163839;
                            state.slotAngles[3] = 163840;
                            state.counts[2]--;
                        }
                        break;
                    }

                    // Runs whether or not an item was placed, so an empty section 2 always drops
                    // back to section 0.
                    if (state.counts[2] == 0)
                        helpScreen.setSection(0);

                    updateStageLabel(helpScreen.section);
                    break;
                }
                break;
            }
        } else {
            switch (subState) {
            case 1:
                onGameEvent(keyMask);
                return true;

            case 2:
                closeSubScreen();
                return true;
            }
        }

        return true;
    }

    /**
     * Releasing a turn key only clears braking; the turn still finishes at the next quarter point.
     * Releasing a charge or fire key stops charging except on difficulty 0, where charging runs on
     * its own.
     */
    public final boolean handleKeyRelease(int keyMask) throws IOException
    {
        int now = BaseCanvas.currentTime();

        // Uses the same 200 ms guard as handleKeyPress.
        if (now - lastInputTime < 200)
            return true;

        switch (keyMask) {
        case 4096:
        case 8192:
            braking = false;
            break;

        case 16384:
        case 65536:
        case 2097152:
            if (state.difficulty != 0)
                state.charging = false;
            break;
        }

        return true;
    }

    /**
     * Messages from the pushed confirmation screen. 4098 passes the pushed node, which is told 27
     * or 107 depending on whether menu choice 3 led to it. 4101 is the confirmation: choice 3 sets
     * phase 1 so the next update ends the round, and any other choice goes to screen 1.
     */
    public final boolean onMessage(int msg, int arg, Object payload) throws IOException
    {
        switch (msg) {
        case 4098:
            ClipCanvas.translate(148, 150);
            GroupNode lw = (GroupNode)payload;

            if (lw.screenId == 1005) {
                if (menu.selection == 3)
                    lw.onMessage(4100, 27, null);
                else
                    lw.onMessage(4100, 107, null);
            }
            break;

        case 4101:
            if (menu.selection == 3) {
                setMode(state.elapsed, 1);
                closeSubScreen();
            } else {
                host.openScreen(1);
            }
            break;

        case 4102:
        case 4103:
            ClipCanvas.translate(148, 156);
            break;
        }

        return true;
    }

    /**
     * Draws back to front: banners, road, scenery images, lane items, cars with their damage and
     * marker overlays, busy-lane items, shots, track columns, the destroyed-car flag, then the
     * HUD. While graceTimer is below 1000 the whole scene is offset by a small random amount for a
     * shake, and the offset is undone before the children paint.
     */
    public final void paintFrame(ClipCanvas lu)
    {
        int offX = 0;
        int offY = 0;

        if (state.graceTimer < 1000) {
            offX = -2 + ClipCanvas.nextInt(4);
            offY = -2 + ClipCanvas.nextInt(4);
            lu.translate(offX, offY);
        }

        boolean showFlag = false;

        int laneY = 0;
        int carTop = 0;
        int carBot = 0;
        int stopX = 0;
        int i = 0;
        int j = 0;
        int k = 0;

        Frame sprite = carSprites[0][2];
        int carH = sprite.bounds.height;

        // Vertical layout comes from the car sprite height: leftBanner sits above the centred car
        // band, clamped so its top is at or above 0.
        int bannerY = getHeight() - carH >> 1;
        int topY = Math.min(bannerY - leftBanner.getHeight(), 0);
        drawTiled(lu, leftBanner, -bannerPos[0] + scrollX, topY, leftBanner.getWidth(), leftBanner.getHeight(),
                0, 0, true);
        topY += leftBanner.getHeight();
        // The bottom banner's y: at least low enough to reach the screen bottom, and at least low
        // enough to overlap the car band by its 38-pixel inner margin.
        int stopY = Math.max(topY + carH - (rightBanner.getHeight() - 19 * 2), getHeight() - rightBanner.getHeight());
        drawTiled(lu, rightBanner, -bannerPos[0] + scrollX, stopY, rightBanner.getWidth(), rightBanner.getHeight(),
                0, 0, true);
        // Road colour fills the space between the two banners.
        lu.fillRect(new Rect(0, topY, getWidth(), stopY - topY), roadColor);

        int groundY = stopY - 3;

        i = groundY - (pedestrianImage.getHeight() >> 1);

        for (int idx = 0; idx < decorTable[layoutIndex][0]; idx++)
            drawTiled(lu, pedestrianImage, pedestrianX[idx], i, pedestrianImage.getWidth(),
                    pedestrianImage.getHeight(), 0, 0, false);

        i = groundY - (trafficImage.getHeight() >> 1);

        for (int idx = 0; idx < layoutTable[layoutIndex][0]; idx++)
            drawTiled(lu, trafficImage, trafficX[idx], i, trafficImage.getWidth(), trafficImage.getHeight(),
                    0, 0, false);

        // First pass draws every lane item so cars can cover them.
        drawLanes(lu, false);

        int speed;
        int d1;
        boolean clear;

        // Cars circling in state 2 are never drawn, and neither are cars farther than 1310720
        // along their axis.
        for (int idx = 0; idx < 7; idx++) {
            PlayerStats car = state.cars[idx];

            if (!car.active || car.state == 2)
                continue;

            // d2 is the signed distance along the car's axis
            int d2;
            int abs;
            int posY;

            // A car on the x axis gives checkSide the vector (distance ± 131072, 0); a car on the
            // y axis gives (0, -(distance ± 131072)). Each component keeps the sign of the
            // distance.
            if (car.vx != 0) {
                d2 = car.vx;
                abs = Math.abs(d2);

                if (abs > 1310720)
                    continue;

                speed = d2 > 0 ? d2 + 131072 : d2 - 131072;
                posY = car.posY;
                d1 = 0;
                j = 0;
            } else {
                d2 = car.vy;
                abs = Math.abs(d2);

                if (abs > 1310720)
                    continue;

                speed = 0;
                posY = car.posY;
                d1 = -(d2 > 0 ? d2 + 131072 : d2 - 131072);
                j = 1;
            }

            clear = true;

            // Only the nearest car on the same axis and side is drawn
            if (!car.fired) {
                for (k = 0; k < 7; k++) {
                    if (idx == k)
                        continue;

                    PlayerStats car2 = state.cars[k];

                    if (!car2.active || car2.state == 2 || car2.health <= 0)
                        continue;

                    int d5 = j == 0 ? car2.vx : car2.vy;

                    if (d5 == 0)
                        continue;

                    if (d2 > 0 && d5 > 0) {
                        clear = d2 < d5;
                    } else if (d2 >= 0 || d5 >= 0) {
                        continue;
                    } else {
                        clear = d2 > d5;
                    }

                    if (!clear)
                        break;
                }
            }

            // checkSide also sets carCenterX. The y position lowers the car as posY falls, which
            // advanceCars uses to sink destroyed cars.
            if (clear && checkSide(speed, d1)) {
                int cx = carCenterX;
                int cy = (getHeight() >> 1) - (posY >> 12);
                k = classifyCar(car);
                Frame car3 = carSprites[idx][k];
                Rect bb = new Rect(car3.bounds);

                // A destroyed car still above the bottom edge asks for the flag image over the
                // bottom banner.
                if (k == 3) {
                    if (cy < getHeight())
                        showFlag = true;
                }

                bb.x = cx - (bb.width >> 1);
                bb.y = cy - (bb.height >> 1);

                // Flag bit 4 records that a car of a kind other than 0 has been drawn.
                if (car.kind != 0)
                    state.flags |= 4;

                car3.drawAt(lu, bb.x, bb.y);

                // Overlays are drawn only for live cars within 655360 that are approaching or in
                // their fired animation.
                if (car.health > 0 && (car.state == 0 || car.fired)) {
                    if (abs <= 655360) {
                        if (!car.fired) {
                            // Approaching cars show a damage overlay only from distance frame 11
                            // onward, with skidSprite using frame i-11. The health scale picks the
                            // overlay row: below 13107 row 2, below 29491 row 1, else row 0, and
                            // nothing at 45875 or above. Frames 6 and 7 are shifted up a few
                            // pixels on rows 2 and 1.
                            i = carSprites[idx][0].frameIndex;

                            if (i >= 11) {
                                i -= 11;

                                if (car.scale < 45875) {
                                    Frame f = skidSprite;
                                    int dx = bb.x;
                                    int dy = bb.y;

                                    if (car.scale < 13107) {
                                        j = 2;

                                        switch (i) {
                                        case 7:
                                            dy -= 5;
                                            break;
                                        case 6:
                                            dy -= 3;
                                            break;
                                        }
                                    } else if (car.scale < 29491) {
                                        j = 1;

                                        switch (i) {
                                        case 7:
                                            dy -= 3;
                                            break;
                                        case 6:
                                            dy -= 1;
                                            break;
                                        }
                                    } else {
                                        j = 0;
                                    }

                                    f.setFrame(i, 0);
                                    f.setIndex(j);
                                    f.drawAt(lu, dx, dy);
                                }
                            }
                        } else {
                            // For a fired car the overlay index counts back from the end of
                            // skidSprite: the worst health band uses n-1 to n-3, the middle n-4 to
                            // n-6 and the best n-7 to n-9, by the fired sprite's variant. Scale
                            // 20000 with variant 1 gives n-5.
                            if (car.scale < 45875) {
                                Frame f = skidSprite;
                                i = carSprites[idx][2].variant;
                                int n = skidSprite.getSpan();

                                if (car.scale < 13107) {
                                    switch (i) {
                                    case 2:
                                        i = n - 1;
                                        break;
                                    case 1:
                                        i = n - 2;
                                        break;
                                    case 0:
                                        i = n - 3;
                                        break;
                                    }
                                } else if (car.scale < 29491) {
                                    switch (i) {
                                    case 2:
                                        i = n - 4;
                                        break;
                                    case 1:
                                        i = n - 5;
                                        break;
                                    case 0:
                                        i = n - 6;
                                        break;
                                    }
                                } else {
                                    switch (i) {
                                    case 2:
                                        i = n - 7;
                                        break;
                                    case 1:
                                        i = n - 8;
                                        break;
                                    case 0:
                                        i = n - 9;
                                        break;
                                    }
                                }

                                f.setFrame(-1, 0);
                                f.setIndex(i);
                                f.drawAt(lu, bb.x, bb.y);
                            }
                        }
                    }

                    // Marked cars carry a marker whose frame follows the car's current animation
                    // frame.
                    if (car.marked) {
                        if (car.fired) {
                            explosionSprite.setIndex(carSprites[idx][2].frameIndex);
                            explosionSprite.drawAt(lu, bb.x, bb.y);
                        } else {
                            crashSprite.setIndex(carSprites[idx][0].frameIndex);
                            crashSprite.drawAt(lu, bb.x, bb.y);
                        }
                    }
                }
            }
        }

        // Second pass redraws only items in lanes with no car closer than 150000, on top of the
        // cars.
        drawLanes(lu, true);

        // Shots in flight use their slot sprite; after a hit only kind 5 shots are still drawn,
        // with the hit sprite.
        for (int idx = 0; idx < state.shotCount; idx++) {
            Shot shot = state.shots[idx];

            if (!shot.hit) {
                drawShot(lu, shot, false);
            } else {
                if (shot.hit && shot.kind == 5)
                    drawShot(lu, shot, true);
            }
        }

        // Four track columns start half a track width left of the banner centre and are one
        // leftBanner width apart, shifted by scrollX. Each is repeated down to stopY, and the last
        // piece is cut to fit.
        carTop = bannerPos[0] - (trackImage.getWidth() >> 1);
        carBot = topY;
        // Extends the track area into the bottom banner up to its 38-pixel margin; the flag below
        // is drawn from this adjusted y.
        stopY += rightBanner.getHeight() - 19 * 2;

        for (int idx = 0; idx < 4; idx++) {
            int y = carBot;

            while (y < stopY) {
                i = Math.min(trackImage.getHeight(), stopY - y);
                drawTiled(lu, trackImage, carTop - scrollX, y, rightBanner.getWidth(), i, 0, 0, false);
                y += bannerPos[1] + trackImage.getHeight();
            }

            carTop += leftBanner.getWidth();
        }

        if (showFlag) {
            drawTiled(lu, flagImage, -bannerPos[0] + scrollX, stopY, rightBanner.getWidth(),
                    rightBanner.getHeight(), 0, 0, true);
        }

        drawOverlay(lu);

        // The no-charge message shows only for sections that use charges, and blinks on bit 512 of
        // game time: 512 ms shown, 512 ms hidden.
        if (helpScreen.section == 0 || helpScreen.section == 3
         || helpScreen.section == 4 || helpScreen.section == 5) {
            if (showCrash && (state.elapsed & 512) != 0) {
                String title = BaseCanvas.getText(24);
                int width = font.stringWidth(title);
                int effect = getWidth() - width;
                effect >>= 1;
                lu.drawString(font, title, 0, 16715792, 0, effect, getHeight() >> 2);
            }
        }

        // The shake offset is removed before the children paint so HUD children stay put.
        if (state.graceTimer < 1000)
            lu.translate(-offX, -offY);

        super.paintFrame(lu);
    }

    /**
     * A quarter turn of trackPos moves a shot one screen width: trackPos 51472 shifts it half the
     * width. relX and relY are its offset from the screen centre at firing, and the sprite is
     * drawn 3 pixels higher.
     */
    private void drawShot(ClipCanvas lu, Shot shot, boolean special)
    {
        int x = shot.trackPos * getWidth();
        x = x / 102944;
        x += shot.relX + (getWidth() >> 1);
        int y = shot.relY + (getHeight() >> 1);
        y -= 3;

        if (!special) {
            sideSprites[shot.slot].drawAt(lu, x, y);
        } else {
            sideSpritesRight[shot.slot].drawAt(lu, x, y);
        }
    }

    /**
     * Commands 0 and 4 resume only when no menu is open and this is the active screen. Command 1
     * pauses, and command 3 opens the menu unless already paused; both drop any held charge or
     * turn.
     */
    public final boolean onCommand(int cmd) throws IOException
    {
        switch (cmd) {
        case 0:
        case 4:
            if (subScreen == null && this == ((BaseCanvas) host).activeScreen)
                resumeGame();
            break;

        case 1:
            state.charging = false;
            braking = false;
            pauseGame();
            break;

        case 3:
            state.charging = false;
            braking = false;

            if (!paused)
                openSubScreen();
            break;
        }

        return true;
    }

    /**
     * Game time follows the wall clock but moves at most 100 ms per call. When the cap applies,
     * timeBase moves forward so the lost time is dropped for good: after a 400 ms stall at elapsed
     * 5000, elapsed becomes 5100 and timeBase moves 300 ms later.
     */
    private int syncTime(int now)
    {
        if (!paused) {
            int elapsed = now - timeBase;
            int limit = state.elapsed + 100;

            if (elapsed > limit) {
                elapsed = limit;
                timeBase = now - elapsed;
            }

            state.elapsed = elapsed;
        }

        return state.elapsed;
    }

    /**
     * Only sets the flag; syncTime then stops moving state.elapsed.
     */
    private void pauseGame()
    {
        if (!paused)
            paused = true;
    }

    /**
     * Backdates timeBase so the time spent paused is left out of game time.
     */
    private void resumeGame()
    {
        if (paused) {
            paused = false;
            timeBase = BaseCanvas.currentTime() - state.elapsed;
        }
    }

    /**
     * Does nothing when the phase is unchanged, so repeated end checks don't reset modeStart. Only
     * phase 0 does extra work: it resets the field through resetGame.
     */
    private void setMode(int startTime, int mode)
    {
        if (state.phase == mode)
            return;

        state.phase = mode;
        state.modeStart = startTime;

        switch (state.phase) {
        case 0:
            resetGame(startTime);
            break;
        }
    }

    /**
     * With wrap, x is reduced by whole image widths and copies are laid side by side from that
     * start until they pass the screen width; during the shake one extra copy on each side covers
     * the offset. Without wrap, the image is drawn once, with x moved by whole periods of four
     * screen widths into the range -2 to +2 widths. At width 176, x 800 becomes 96 and 400 becomes
     * -304.
     */
    private void drawTiled(ClipCanvas lu, Image image, int x, int y, int w, int h, int sx, int sy, boolean wrap)
    {
        int width = image.getWidth();
        int areaW = getWidth();
        int startX;

        if (wrap) {
            int abs = Math.abs(x);

            while (abs >= width)
                abs -= width;

            startX = -abs;

            if (state.graceTimer < 1000) {
                startX -= width;
                areaW += width;
            }
        } else {
            int period = getWidth() << 2;
            startX = x;

            while (startX < 0)
                startX += period;

            while (startX >= period >> 1)
                startX -= period;
        }

        boolean again = false;

        do {
            lu.drawImageRegion(image, startX, y, w, h, sx, sy, 0);
            startX += width;
            again = wrap && startX < areaW;
        } while (again);
    }

    /**
     * Draws up to four lane items. A slot counts while its flag is set or its smoke is still
     * running (slotTimes not -1); smoke replaces the gauge image once the flag is cleared. With
     * onlyFree, slots whose lane was marked busy this update are skipped.
     */
    private void drawLanes(ClipCanvas lu, boolean onlyFree)
    {
        int dx = 0;
        int dy = 0;
        int dist = 0;
        int bottom = 0;
        int cx = 0;
        boolean faint = false;

        for (int slot = 0; slot < 4; slot++) {
            if (onlyFree && !laneFree[slot])
                continue;

            if (state.slotFlags[slot] != 0 || state.slotTimes[slot] != -1) {
                faint = state.slotFlags[slot] == 0;

                // Each slot has a fixed direction for checkSide: slot 0 is +x, slot 1 is -y, slot
                // 2 is -x and slot 3 is +y, matching the slots steerCar assigns.
                if ((slot & 1) != 0) {
                    if (slot == 1) {
                        dx = 0;
                        dy = -163839;
                    } else {
                        dx = 0;
                        dy = 163839;
                    }
                } else {
                    if (slot == 0) {
                        dx = 163839;
                        dy = 0;
                    } else {
                        dx = -163839;
                        dy = 0;
                    }
                }

                if (checkSide(dx, dy)) {
                    cx = carCenterX;
                    // slotAngles is mapped linearly to height: 163840 gives 0, so the item's
                    // bottom sits one gauge height above the top; the floor of -32768 gives
                    // 196608/196608 of the range, so the item rests with its top at gaugeY.
                    dist = BaseCanvas.mul(163840 - state.slotAngles[slot],
                            BaseCanvas.toFixed(gaugeY + gaugeImage.getHeight()));
                    dist = BaseCanvas.div(dist, 196608);
                    dist = BaseCanvas.round(dist);
                    bottom = dist - gaugeImage.getHeight();

                    // The three puffs are offset left, right and above around the item's x.
                    if (faint) {
                        int smokeBase = slot * 3;
                        smokeSprites[smokeBase + 2].drawAt(lu, cx + 5, bottom + 5 + 5);
                        smokeSprites[smokeBase + 1].drawAt(lu, cx - 5, bottom + 5 + 5);
                        smokeSprites[smokeBase].drawAt(lu, cx - 5, bottom - 5 + 5);
                    } else {
                        lu.drawImage(gaugeImage, cx - (gaugeImage.getWidth() >> 1), bottom, 0);
                    }
                }
            }
        }
    }

    /**
     * Draws the sweep panel: a five-line hand fading behind state.angle, then one dot per active
     * car. A car's position is captured when the hand passes its bearing, and the dot fades over
     * the next 1800 ms.
     */
    private void paintChildren(ClipCanvas lu)
    {
        lu.drawImage(panelImage, panelPos[0], panelPos[1], 0);

        int gaugeColor = 2400140;
        int dimColor = 3991244;
        int angle = state.angle;
        // The colour step starts at 5, so the leading line is drawn fully in dimColor and each
        // trailing line, 5715 further back, moves a fifth of the way toward gaugeColor.
        int phase = -4 + 9;
        int[] cur = new int[3];
        int[] rgbFrom = new int[3];
        int[] rgbTo = new int[3];
        BaseCanvas.unpackColor(gaugeColor, rgbFrom);
        BaseCanvas.unpackColor(dimColor, rgbTo);

        for (int c = 0; c < 5; c++) {
            cur[0] = rgbFrom[0] + (rgbTo[0] - rgbFrom[0]) * phase / 5;
            cur[1] = rgbFrom[1] + (rgbTo[1] - rgbFrom[1]) * phase / 5;
            cur[2] = rgbFrom[2] + (rgbTo[2] - rgbFrom[2]) * phase / 5;
            int color = BaseCanvas.packColor(cur[0], cur[1], cur[2]);
            // The hand is 16 units long on x and 11 on y, since its cos and sin are scaled by
            // 1048576 and 720896.
            int cx = BaseCanvas.round(BaseCanvas.mul(BaseCanvas.cos(angle), 1048576));
            int cy = BaseCanvas.round(BaseCanvas.mul(BaseCanvas.sin(angle), 720896));
            lu.drawLine(gaugePos[0], gaugePos[1], gaugePos[0] + cx, gaugePos[1] + cy, color);
            phase--;
            angle -= 5715;

            if (angle < 0)
                angle += 411775;
        }

        int compass = state.angle;

        for (int idx = 0; idx < 7; idx++) {
            PlayerStats car = state.cars[idx];

            if (!car.active)
                continue;

            int vx, vy;

            // While the dot is fading (age up to 1800) it shows the captured position; later the
            // live position is used so the capture test below can fire again.
            if (car.age > 1800) {
                vx = car.vx;
                vy = car.vy;
            } else {
                vx = car.history[0];
                vy = car.history[1];
            }

            // Cars farther than 2621440 on either axis have no dot.
            if (Math.abs(vx) > 2621440 || Math.abs(vy) > 2621440)
                continue;

            vx = BaseCanvas.mul(vx, 1638);
            vy = BaseCanvas.mul(vy, 1638);
            // Rotates the car's position into view space with the heading's cos and sin, then
            // scales it to the panel.
            int rel = BaseCanvas.mul(cosAngle, vx) + BaseCanvas.mul(sinAngle, vy);
            int nx = -rel;
            rel = BaseCanvas.mul(sinAngle, -vx) + BaseCanvas.mul(cosAngle, vy);
            int ny = -rel;
            vx = BaseCanvas.round(BaseCanvas.mul(nx, 720896));
            vy = BaseCanvas.round(BaseCanvas.mul(ny, 1048576));

            // A live car whose bearing is within 25146 of the hand is captured: its live position
            // is stored and its age goes back to 0.
            if (car.health > 0) {
                int angleCheck = angleFromVelocity(BaseCanvas.toFixed(vx), BaseCanvas.toFixed(vy));

                if (Math.abs(compass - angleCheck) < 25146) {
                    car.history[0] = car.vx;
                    car.history[1] = car.vy;
                    car.age = 0;
                }
            }

            // The dot fades from gaugeColor toward dimColor as age goes from 0 to 1800; it is a
            // 2x2 square for the first 800 ms and a single point after that.
            if (car.age <= 1800) {
                phase = 1800 - car.age;
                cur[0] = rgbFrom[0] + (rgbTo[0] - rgbFrom[0]) * phase / 1800;
                cur[1] = rgbFrom[1] + (rgbTo[1] - rgbFrom[1]) * phase / 1800;
                cur[2] = rgbFrom[2] + (rgbTo[2] - rgbFrom[2]) * phase / 1800;
                int color = BaseCanvas.packColor(cur[0], cur[1], cur[2]);
                int dotX = gaugePos[0] + vy;
                int dotY = gaugePos[1] + vx;
                dotX--;
                dotY += vx > 0 ? -1 : 0;

                if (car.age < 800)
                    lu.fillRect(new Rect(dotX - 1, dotY - 1, 2, 2), color);
                else
                    lu.drawPoint(dotX, dotY, color);
            }
        }
    }

    /**
     * HUD: the sweep panel (only while boost is above 0), the edge indicators, the fuel and score
     * bar, the nearest car's health meter, the countdown, the charge counter and the aiming
     * reticle.
     */
    private void drawOverlay(ClipCanvas lu)
    {
        if (state.boost > 0)
            paintChildren(lu);

        if (leftPanelBox.isEnabled())
            leftPanelBox.draw(lu);

        if (rightPanelBox.isEnabled())
            rightPanelBox.draw(lu);

        int x = 0;
        int y = 0;

        lu.drawImage(topBar, 1, 1, 0);
        int n = BaseCanvas.toFixed(coinIcon.getWidth());
        n = BaseCanvas.mul(n, gearScale);
        n = BaseCanvas.round(n);
        // The coin icon is cropped to the fuel fraction, so at half fuel half its width shows.
        lu.drawImageRegion(coinIcon, 1, 1, n, coinIcon.getHeight(), 0, 0, 0);
        String scoreText = "" + state.score + ' ' + 'C' + 'r';
        y = topBar.getHeight() + 2;
        lu.drawString(font, scoreText, 1, 16777215, 1074122, 4, y);

        PlayerStats car;

        if (state.nearestCar != -1) {
            car = state.cars[state.nearestCar];

            // Health meter for the nearest car. It blinks on bit 256 of game time while that car
            // is slowed, and kinds above 2 share the kind 2 art.
            if (!car.slowed || (state.elapsed & 256) != 0) {
                int p = car.kind;

                if (p > 2)
                    p = 2;

                speedMeter.setIndex(p);
                gearDisplay.setIndex(p);
                x = (getWidth() - (gearDisplay.getWidth() >> 1)) - gearOffsetX;
                y = gearOffsetY - (gearDisplay.getHeight() >> 1);

                // After a hit (cooldown 500) the meter is hidden until the cooldown reaches 250,
                // then shows the old value until the cooldown runs out, and only then catches up
                // with the new scale.
                if (car.cooldown <= 0)
                    car.displayScale = car.scale;

                int w = BaseCanvas.mul(BaseCanvas.toFixed(gearDisplay.getWidth()), car.displayScale);
                short meterW = BaseCanvas.toShort(w);

                // The bar is drawn only if intersectsClip reports that the rectangle as wide as
                // the scaled health overlaps the clip.
                if (car.cooldown <= 250) {
                    gearDisplay.drawAt(lu, x, y);
                    Rect lm = new Rect();
                    lu.pushClip();
                    lm.x = x;
                    lm.y = y;
                    lm.width = meterW;
                    lm.height = speedMeter.getHeight();

                    if (lu.intersectsClip(lm)) {
                        speedMeter.drawAt(lu, x, y);
                    }

                    lu.popClip();
                }
            }
        }

        // Countdown from timeLimit. 65000 ms remaining shows digits 1, 0 and 5; in the last ten
        // seconds the digits blink on bit 256 of the remaining time.
        int limit = timeLimit();
        int remaining = limit - state.elapsed;
        int minutes = remaining / 60000;
        int seconds = remaining % 60000 / 1000;
        boolean showDigits = true;

        if (minutes == 0 && seconds <= 10) {
            if ((remaining & 256) != 0)
                showDigits = false;
        }

        timerSprite.setIndex(10);
        int timerX = getWidth() - timerSprite.bounds.width >> 1;
        int timerY = 4;
        timerSprite.drawAt(lu, timerX, timerY);

        if (showDigits) {
            int[] digits = new int[3];
            digits[0] = minutes;
            digits[1] = seconds / 10;
            digits[2] = seconds % 10;
            int[] digitX = { 5, 15, 21 };

            for (int d = 0; d < 3; d++) {
                timerSprite.setIndex(digits[d]);
                timerSprite.drawAt(lu, timerX + digitX[d], timerY + 4);
            }
        }

        // The charge counter is hidden while section 2 is selected, since that section uses stock
        // rather than charges.
        if (helpScreen.section != 2) {
            int shift = 0;

            // The counter bounces after each shot: it drops to half its height over the first 100
            // ms and rises back over the next 500. With height 20 and comboTimer 50, the shift is
            // 5.
            if (comboTimer > 0) {
                if (comboTimer < 100) {
                    shift = comboTimer * scoreCounter.getHeight();
                    shift /= 200;
                } else if (comboTimer < 600) {
                    shift = 500 - (comboTimer - 100);
                    shift *= scoreCounter.getHeight();
                    shift /= 1000;
                }
            }

            lu.translate(0, shift);
            scoreCounter.drawAt(lu, counterPos[0], counterPos[1]);
            // The first segment frame follows the section (0 for sections 0 to 2, 1 to 3 for
            // sections 3 to 5) and each further charge adds 4. Section 4 with three charges draws
            // frames 2, 6 and 10.
            int segment = helpScreen.section - 2;

            if (segment < 1)
                segment = 0;

            for (int c = 0; c < state.charges; c++) {
                scoreBar.setIndex(segment);
                scoreBar.drawAt(lu, counterPos[0], counterPos[1]);
                segment += 4;
            }

            lu.translate(0, -shift);
        }

        // The reticle sits at the sway position from computeCarPos. The farther the nearest car,
        // the lower the ratio and the shorter its arms; below half the gap around the centre
        // shrinks from 4 to 2.
        if (state.nearestCar != -1) {
            int[] pos = new int[2];
            int color = 1644825;
            computeCarPos(pos);

            int ratio;

            if (state.nearestCar != -1) {
                car = state.cars[state.nearestCar];
                ratio = car.vx != 0 ? car.vx : car.vy;
                ratio = Math.abs(ratio);
                ratio = BaseCanvas.mul(ratio, 3276);
                ratio = 65536 - ratio;
            } else {
                ratio = 32768;
            }

            int gap;

            if (ratio < 32768)
                gap = 2;
            else
                gap = 4;

            int arm = gap + BaseCanvas.round(BaseCanvas.mul(ratio, BaseCanvas.toFixed(7)));
            int cx = pos[0];
            int cy = pos[1];
            lu.drawLine(cx, cy + gap, cx, cy + arm, color);
            lu.drawLine(cx + gap, cy, cx + arm, cy, color);
            lu.drawLine(cx - gap, cy, cx - arm, cy, color);
            lu.drawLine(cx, cy - gap, cx, cy - arm, color);
        }
    }

    /**
     * Pause-menu keys: up and down move the selection, and confirm stores the choice in
     * host.selectedOption so the menu reopens on it. Choice 0 resumes, 1 and 2 open other screens,
     * and 3 and 4 push confirmation screen 1005, which answers through onMessage.
     */
    private boolean onGameEvent(int event) throws IOException
    {
        switch (event) {
        case 16384:
            menu.selectPrevious();
            break;

        case 32768:
            menu.selectNext();
            break;

        case 65536:
        case 2097152:
            host.selectedOption = menu.selection;

            switch (menu.selection) {
            case 0:
                closeSubScreen();
                break;

            case 1:
                host.openScreen(3);
                break;

            case 2:
                host.openScreen(6);
                break;

            case 3:
            case 4:
                host.selectedOption = 0;
                host.pushScreen(1005, this, false);
                break;
            }
            break;

        case 4194304:
            host.selectedOption = 0;
            closeSubScreen();
            break;
        }

        return true;
    }

    /**
     * Loads images and sprite strips and works out every fixed HUD position from the screen size.
     * It must run before updateScenery or any paint, since those read these widths and positions.
     */
    private void loadAssets() throws IOException
    {
        font = host.getFont(0);

        trafficImage = BaseCanvas.loadImage(166, 4);
        pedestrianImage = BaseCanvas.loadImage(166, 3);

        leftBanner = BaseCanvas.loadImage(166, 33);
        rightBanner = BaseCanvas.loadImage(166, 34);
        trackImage = BaseCanvas.loadImage(166, 35);
        flagImage = BaseCanvas.loadImage(166, 38);
        // Centres leftBanner horizontally; paintFrame measures banner and track positions from
        // this.
        int dx = getWidth() - leftBanner.getWidth();
        dx >>= 1;
        bannerPos[0] = dx;
        bannerPos[1] = 0;

        speedMeter = ClipCanvas.loadFrame(166, 5, -1, -1, 166, 6);
        gearDisplay = ClipCanvas.loadFrame(166, 7, -1, -1, 166, 8);
        gearDisplay.setIndex(2);
        gearOffsetX = gearDisplay.getWidth() >> 1;
        gearOffsetY = gearDisplay.getHeight() >> 1;
        coinIcon = BaseCanvas.loadImage(166, 9);
        topBar = BaseCanvas.loadImage(166, 10);
        panelImage = BaseCanvas.loadImage(166, 11);
        // The panel sits in the bottom-right corner, and the sweep centre is 17 right and 13 down
        // from its corner.
        panelPos[0] = getWidth() - (panelImage.getWidth() + 0);
        panelPos[1] = getHeight() - (panelImage.getHeight() + 0);
        gaugePos[0] = panelPos[0] + 17;
        gaugePos[1] = panelPos[1] + 13;
        scoreBar = ClipCanvas.loadFrame(166, 36, -1, -1, 166, 37);
        // The counter frame shares scoreBar's sheet, using frame 12 as the empty holder that
        // segments are drawn over.
        scoreCounter = new Frame(scoreBar);
        scoreCounter.setIndex(12);
        counterPos[0] = (getWidth() - 28 >> 1) - 8;
        counterPos[1] = getHeight() - scoreCounter.getHeight();
        centerPos[0] = getWidth() >> 1;
        centerPos[1] = getHeight() >> 1;
        gaugeImage = BaseCanvas.loadImage(166, 28);
        speedPos[0] = getWidth() - gaugeImage.getWidth();
        speedPos[0] >>= 1;
        speedPos[1] = (getHeight() >> 2) * 3 - gaugeImage.getHeight();
        // Lane items come to rest 15 pixels above the counter, centred on that line.
        gaugeY = counterPos[1] - 15;
        gaugeY -= gaugeImage.getHeight() >> 1;

        // Smoke and hit sprites start disabled until updateSmoke or updateShots turns them on;
        // shot-in-flight sprites start enabled.
        for (int i = 0; i < 12; i++) {
            smokeSprites[i] = ClipCanvas.loadFrame(166, 29, -1, -1, 166, 30);
            smokeSprites[i].setFrame(0, 0);
            smokeSprites[i].setEnabled(false);
        }

        for (int i = 0; i < 6; i++) {
            sideSpritesRight[i] = ClipCanvas.loadFrame(166, 29, -1, -1, 166, 30);
            sideSpritesRight[i].setFrame(0, 0);
            sideSpritesRight[i].setEnabled(false);
        }

        skidSprite = ClipCanvas.loadFrame(166, 12, -1, -1, 166, 13);
        crashSprite = ClipCanvas.loadFrame(166, 22, -1, -1, 166, 23);
        explosionSprite = ClipCanvas.loadFrame(166, 24, -1, -1, 166, 25);
        timerSprite = ClipCanvas.loadFrame(166, 1, -1, -1, 166, 2);

        for (int i = 0; i < 6; i++) {
            sideSprites[i] = ClipCanvas.loadFrame(166, 26, -1, -1, 166, 27);
            sideSprites[i].setFrame(0, 0);
            sideSprites[i].setPosition(0, 0);
            sideSprites[i].setEnabled(true);
        }

        // Both indicators are centred vertically; the right one sits against the right edge.
        leftPanelBox = ClipCanvas.loadFrame(166, 31, -1, -1, 166, 32);
        rightPanelBox = ClipCanvas.loadFrame(166, 31, -1, -1, 166, 32);
        leftPanelBox.setEnabled(false);
        leftPanelBox.speed = 2;
        leftPanelBox.setFrame(1, 0);
        dx = getHeight() - leftPanelBox.getHeight();
        dx >>= 1;
        leftPanelBox.setPosition(leftPanelBox.getWidth(), dx);
        rightPanelBox.setEnabled(false);
        rightPanelBox.setFrame(0, 0);
        dx = getHeight() - rightPanelBox.getHeight();
        dx >>= 1;
        rightPanelBox.setPosition(getWidth() - rightPanelBox.getWidth(), dx);
    }

    /**
     * Pauses the clock before showing the menu, so game time stops while it is open. subState 1
     * sends later keys to onGameEvent, and the menu opens on the last confirmed choice.
     */
    private void openSubScreen() throws IOException
    {
        ClipCanvas.translate(148, 156);
        pauseGame();
        subScreen = (GroupNode)findById(1296791682);
        clipTo(subScreen);
        subScreen.updateState();
        subScreen.refresh();
        positionSubScreen();
        subScreen.visible = true;
        menu = (MenuController)subScreen.findById(948629543);
        subState = 1;
        menu.setSelection(host.selectedOption);
        clipTo(subScreen);
    }

    /**
     * Hides the menu and returns to play; resumeGame backdates timeBase so the time spent in the
     * menu is not counted.
     */
    private void closeSubScreen() throws IOException
    {
        ClipCanvas.translate(154, 153);
        clipTo(subScreen);
        subScreen.visible = false;
        subScreen.updateState();
        subScreen = null;
        subState = 0;
        resumeGame();
    }

    private void positionSubScreen()
    {
        // Grows the menu group by 20 pixels each way, then centres the dialog inside it.
        subScreen.resizeAndLayout(subScreen.getWidth() + 4 * 5, subScreen.getHeight() + 4 * 5);
        Dialog lt = (GroupNode)subScreen.findById(-1159027257);
        int cx = subScreen.getWidth() - lt.getWidth();
        cx >>= 1;
        int cy = subScreen.getHeight() - lt.getHeight();
        cy >>= 1;
        lt.setPosition(cx, cy);
    }

    /**
     * The stored value lets a resumed round reselect the section (see getPreferredSize step 10).
     * The label shows the stock of helpScreen's current section, or is blank when it is zero.
     */
    private void updateStageLabel(int stage) throws IOException
    {
        state.lastSelected = stage;

        if (state.counts[helpScreen.section] > 0) {
            textPanel.setText("" + state.counts[helpScreen.section], true);
        } else {
            textPanel.setText("", true);
        }

        hud.sizeToChildren();
    }

    /**
     * Damage smaller than the car's health wounds it; anything else destroys it. A wounded
     * approaching car turns to retreat unless it is slowed. Dropping from above half health to
     * half or below with a normal hit slows it with a 20 in 100 chance; a boosted hit clears
     * slowed.
     */
    private void hitCar(PlayerStats car, int amount, boolean boosted)
    {
        int lane = car.lane;
        int r;

        if (amount < car.health) {
            int previous = car.health;
            car.health -= amount;
            car.cooldown = 500;
            int halfMax = car.maxHealth >> 1;
            int num = car.health;
            int den = car.maxHealth;
            // Health fraction in fixed point. For example, maxHealth 200 with 45 left gives about
            // 14745, which falls in the worst overlay band in paintFrame.
            car.scale = BaseCanvas.div(BaseCanvas.toFixed(num), BaseCanvas.toFixed(den));

            if (boosted)
                car.slowed = false;

            if (car.state == 0 && !car.slowed) {
                car.state = 1;
                car.direction = -car.direction;
            }

            r = -1;

            if (previous > halfMax && car.health <= halfMax && !boosted) {
                if ((r = ClipCanvas.nextInt(100)) < 20)
                    car.slowed = true;
            }
        } else {
            // Score by kind: 25, 50 or 100; the kind 3 car gives 10000 while bonusKills is below
            // 34, otherwise 5000, and records the award for the end screen.
            switch (car.kind) {
            case 0:
                state.score += 25;
                break;

            case 1:
                state.score += 50;
                break;

            case 2:
                state.score += 100;
                break;

            case 3:
                if (state.bonusKills < 34)
                    state.score += 10000;
                else
                    state.score += 5000;

                state.bonusAwarded = true;
                break;
            }

            // finished stays true until advanceCars has sunk the wreck off screen; findFreeSlot
            // reuses only dead cars with finished cleared.
            car.health = 0;
            car.finished = true;
            car.scale = 0;
            state.activeCars--;
            int d = car.vx != 0 ? car.vx : car.vy;
            int num, den;
            int scale;

            // The wreck frame follows inverse distance: 65536 over |distance|, capped at 1 when
            // nearer than 65536. With 16 frames (span 8) and a distance of 262144, 0.25*7 rounds
            // to 2; a car that was not approaching uses the reversed second half, giving 7-2+8 =
            // 13.
            if (Math.abs(d) >= 65536) {
                num = 65536;
                den = BaseCanvas.mul(d, d);
                den = BaseCanvas.div(num, den);
                scale = BaseCanvas.sqrt(den);
            } else {
                scale = 65536;
            }

            int total = carSprites[lane][3].getSpan();
            int span = total >> 1;
            int frame = BaseCanvas.round(scale * (span - 1));

            if (frame < 0)
                frame = 0;

            if (frame >= span)
                frame = span - 1;

            if (car.state == 0) {
                carSprites[lane][3].setIndex(frame);
            } else {
                frame = span - 1 - frame;
                frame += span;
                carSprites[lane][3].setIndex(frame);
            }
        }
    }

    /**
     * Moves every active car one frame according to its state: 0 approaching along an axis, 1
     * retreating, 2 circling at a fixed radius. It also marks busy lanes, triggers lane items,
     * charges fuel for cars that got through, picks distance frames, ticks the hit shake, and ends
     * level 6 when every car has been gone long enough.
     */
    private void advanceCars(int now, int dt, int tick)
    {
        // Every lane starts free; only cars found within 150000 below mark one busy.
        laneFree[0] = true;
        laneFree[1] = true;
        laneFree[2] = true;
        laneFree[3] = true;

        for (int idx = 0; idx < 7; idx++) {
            PlayerStats car = state.cars[idx];

            if (!car.active)
                continue;

            car.age += dt;

            // Dead cars keep going negative by dt each frame and sink with it. Once 100 pixels
            // past the bottom, finished is cleared so findFreeSlot can reuse the slot.
            if (car.health <= 0) {
                int r = car.health - dt;

                if (r < 0)
                    car.health = r;

                int d = (getHeight() >> 1) - (car.posY >> 12);
                d -= 100;

                if (d < getHeight())
                    car.posY = BaseCanvas.mul(BaseCanvas.toFixed(car.health), 222);
                else
                    car.finished = false;

                continue;
            }

            // Default distance for circling cars, replaced in the state 2 branch.
            int vel = 1966080;
            int mag = 0;
            boolean onX = false;

            // Cars on an axis move by speed × direction × tick; the fired animation holds the car
            // in place.
            if (car.state != 2) {
                int move = BaseCanvas.mul(tick, carSpeedFactor(car) * car.direction);

                if (car.vx != 0) {
                    if (!car.fired)
                        car.vx += move;

                    vel = car.vx;
                    onX = true;
                } else {
                    if (!car.fired)
                        car.vy += move;

                    vel = car.vy;
                }
            }

            // dir is -1 for a retreating car, so the lane a car occupies is worked out from its
            // direction compared with dir.
            if (car.state != 2) {
                int h = 255;
                int dir = car.state == 1 ? -1 : 1;
                mag = Math.abs(vel);

                if (mag < 150000) {
                    if (onX) {
                        if (car.direction == -dir)
                            laneFree[0] = false;
                        else if (car.direction == dir)
                            laneFree[2] = false;
                    } else {
                        if (car.direction == -dir)
                            laneFree[1] = false;
                        else if (car.direction == dir)
                            laneFree[3] = false;
                    }
                }

                mag = Math.abs(vel);

                // A car passing through 150000 to 200000 on a lane whose item has the matching
                // sign and has fallen below 30000 uses the item up: the flag clears, smoke starts
                // at time 0, and the car takes 100 damage.
                if (mag <= 200000 && mag >= 150000) {
                    if (onX) {
                        if (car.direction == -dir) {
                            if (state.slotFlags[0] > 0 && state.slotAngles[0] < 30000) {
                                h = 0;
                                state.slotFlags[0] = 0;
                                state.slotTimes[0] = 0;
                            }
                        } else if (car.direction == dir && state.slotFlags[2] < 0
                                && state.slotAngles[2] < 30000) {
                            h = 2;
                            state.slotFlags[2] = 0;
                            state.slotTimes[2] = 0;
                        }
                    } else {
                        if (car.direction == -dir) {
                            if (state.slotFlags[1] > 0 && state.slotAngles[1] < 30000) {
                                h = 1;
                                state.slotFlags[1] = 0;
                                state.slotTimes[1] = 0;
                            }
                        } else if (car.direction == dir && state.slotFlags[3] < 0
                                && state.slotAngles[3] < 30000) {
                            h = 3;
                            state.slotFlags[3] = 0;
                            state.slotTimes[3] = 0;
                        }
                    }

                    if (h != 255)
                        hitCar(car, 100, false);
                }
            }

            // An approaching car within 16384 has got through. It costs pointsTable[kind] <<
            // speedMultiplier fuel (kind 2 on difficulty 2 costs 75 << 2 = 300), starts the shake,
            // ends the round if fuel reaches 0, and is pushed back to ±16384 to retreat while its
            // fired animation plays.
            if (car.state == 0) {
                if (!car.fired) {
                    if (Math.abs(vel) <= 16384) {
                        ClipCanvas.playSound(1, 0);
                        state.flags |= 0x20;
                        int cost = pointsTable[car.kind] << speedMultiplier;
                        state.fuel -= cost;
                        updateSpeed();
                        state.graceTimer = 0;

                        if (state.fuel <= 0)
                            setMode(now, 2);

                        vel = car.direction == -1 ? 16384 : -16384;

                        if (onX)
                            car.vx = vel;
                        else
                            car.vy = vel;

                        carSprites[idx][2].setFrame(0, now);
                        car.fired = true;
                        car.direction = -car.direction;
                        car.state = 1;
                    }
                }
            } else if (car.state == 1) {
                mag = Math.abs(vel);

                // A car retreating past 2621440 starts circling with a quarter turn on its timer
                // and a random direction.
                if (mag > 2621440) {
                    car.timer = 102944;

                    if (ClipCanvas.nextInt(2) == 0)
                        car.direction = -1;
                    else
                        car.direction = 1;

                    car.state = 2;
                }
            } else if (car.state == 2) {
                mag = 5242880;
                int mag2 = BaseCanvas.mul(mag, 205887);
                int rate;

                // Circling speed: the car's speed factor, or a fixed rate for the bonus car; times
                // 1.5; doubled on stage 1 or above at difficulty 2, or on stages 6 to 8 outside
                // the bonus; doubled again when it is the only active car.
                if (state.bonusState != 2)
                    rate = carSpeedFactor(car);
                else
                    rate = 442368;

                rate += rate >> 1;

                if (state.stage >= 1 && state.difficulty == 2) {
                    rate <<= 1;
                } else {
                    if (state.stage >= 6 && state.stage <= 8) {
                        if (state.bonusState != 2)
                            rate <<= 1;
                    }
                }

                if (state.activeCars == 1)
                    rate <<= 1;

                // Turns linear speed into an angle step along a circle of radius 5242880, then
                // scales it to the angle range.
                int num = BaseCanvas.mul(rate, tick);
                int factor = BaseCanvas.div(num, mag2);
                factor = BaseCanvas.mul(factor, 411775);

                if (car.direction > 0) {
                    car.route += factor;

                    if (car.route > 411775)
                        car.route -= 411775;
                } else {
                    car.route -= factor;

                    if (car.route < 0)
                        car.route += 411775;
                }

                // The timer counts the angle left to the next quarter point; when it runs out the
                // car tries to turn in.
                car.timer -= factor;

                if (car.timer < 0) {
                    // steerCar with a non-zero radius snaps the car onto the nearest axis at
                    // 2621440 and returns its lane slot. The turn-in goes ahead only if no other
                    // live approaching car is on that lane; otherwise the car circles another
                    // quarter in a random direction. steerCar gives -1 exactly on a boundary
                    // value, which also keeps the car circling.
                    int slot = steerCar(car, 2621440);
                    boolean free = true;

                    if (slot != -1) {
                        int j = 0;

                        while (j < 7 && free) {
                            if (j != idx) {
                                PlayerStats rival = state.cars[j];

                                if (rival.active && rival.health > 0 && rival.state == 0) {
                                    if (slot == steerCar(rival, 0))
                                        free = false;
                                }
                            }

                            j++;
                        }
                    } else {
                        free = false;
                    }

                    if (free) {
                        vel = 2621440;
                        car.state = 0;
                    } else {
                        vel = 2424832;
                        car.timer = 102944;

                        if (ClipCanvas.nextInt(2) == 0)
                            car.direction = -1;
                        else
                            car.direction = 1;
                    }
                } else {
                    vel = 2424832;
                }

                // Circling cars get their x and y recomputed from the route angle at the chosen
                // radius.
                if (car.state != 0) {
                    car.vx = BaseCanvas.mul(BaseCanvas.cos(car.route), vel);
                    car.vy = BaseCanvas.mul(BaseCanvas.sin(car.route), vel);
                }
            }

            if (vel < 0)
                vel = -vel;

            // Distance frames for cars within 1310720: frame = about (65536 / distance) ×
            // (frames-1), so nearer cars show later frames. Columns 0 and 1 are reset only when
            // the frame changes, so their animation is not restarted every update.
            if (vel <= 1310720 && car.health > 0) {
                int oldFrame = carSprites[idx][0].frameIndex;
                int frames = carSprites[idx][0].getFrameCount();
                int num, den;
                int scale;

                mag = vel;

                if (Math.abs(mag) >= 65536) {
                    num = 65536;
                    mag = BaseCanvas.mul(mag, mag);
                    den = BaseCanvas.div(num, mag);
                    scale = BaseCanvas.sqrt(den);
                } else {
                    scale = 65536;
                }

                mag = BaseCanvas.round(scale * (frames - 1));

                if (mag < 0)
                    mag = 0;

                if (mag >= frames)
                    mag = frames - 1;

                if (oldFrame != mag) {
                    carSprites[idx][0].setFrame(mag, tickDelay);
                    carSprites[idx][1].setFrame(mag, tickDelay);
                }

                carSprites[idx][0].step(now);
                carSprites[idx][1].step(now);
            }

            // The fired animation ends once its counter passes its limit; classifyCar then stops
            // choosing column 2.
            if (car.fired) {
                Frame sprite = carSprites[idx][2];
                sprite.step(now);

                if (sprite.counter > sprite.limit)
                    car.fired = false;
            }
        }

        // The shake runs for 1000 ms after a car gets through; scenery positions are recomputed
        // once it ends.
        if (state.graceTimer < 1000) {
            state.graceTimer += dt;

            if (state.graceTimer >= 1000)
                updateScenery();
        }

        // On level 6 the round ends in phase 1 once no active car has health above -2500, which
        // means each one has been dead for at least 2500 ms of sinking.
        if (state.level == 6) {
            boolean anyAlive = false;

            for (int j = 0; j < 7; j++) {
                PlayerStats car = state.cars[j];

                if (car.active && car.health > -2500) {
                    anyAlive = true;
                    break;
                }
            }

            if (!anyAlive)
                setMode(now, 1);
        }
    }

    /**
     * Advances live shots. Hit shots keep their effect for 2000 ms and are then removed. Shots in
     * flight land once shotHit says their flight time is over, and then apply damage to their
     * target, if they kept one.
     */
    private void updateShots(int now, int dt)
    {
        int j;

        if (state.shotCount == 0)
            return;

        j = 0;
        // comboTimer runs only while shots exist and goes back to 0 when the last one is removed,
        // which unblocks firing in handleKeyPress.
        comboTimer += dt;

        for (int i = 0; i < state.shotCount; i++) {
            Shot shot = state.shots[i];

            if (shot.hit) {
                shot.hitTime += dt;

                // The kind 5 hit sprite shows for the first 416 ms after impact.
                if (shot.hitTime >= 416)
                    sideSpritesRight[shot.slot].setEnabled(false);
                else
                    sideSpritesRight[shot.slot].setEnabled(true);

                if (now > shot.expire) {
                    state.shotCount--;

                    if (state.shotCount != 0) {
                        // Removal shifts later shots down one place and puts the removed object at
                        // the new end, so the six pooled Shot objects stay in the array. i-- makes
                        // the loop look at the shot that moved into this index.
                        Shot removed = state.shots[i];

                        for (j = i; j < state.shotCount; j++)
                            state.shots[j] = state.shots[j + 1];

                        state.shots[state.shotCount] = removed;
                        i--;
                    } else {
                        comboTimer = 0;
                    }
                }
            } else {
                shot.age += dt;

                // Until flight time is over nothing else happens; the hit is then recorded even
                // when the shot has no target.
                if (!shotHit(shot))
                    continue;

                shot.expire = now + 2000;
                shot.hitTime = 0;
                sideSpritesRight[shot.slot].setEnabled(true);
                shot.hit = true;

                PlayerStats car;
                int points;
                boolean boosted;
                int r;

                if (shot.targetCar == -1)
                    continue;

                car = state.cars[shot.targetCar];
                points = 0;
                boosted = false;

                // A kind 3 hit marks the car boosted, which halves its speed in carSpeedFactor
                // until it is spawned again.
                if (shot.kind == 3) {
                    car.boosted = true;
                    boosted = true;
                }

                r = 0;

                // A marked approaching car takes damage equal to its full health and skips the aim
                // scaling below. Other approaching cars take 75, 75, 150 or 225 by shot kind; cars
                // in other states take half that, and the kind 3 car takes nothing unless
                // approaching.
                if (car.state == 0) {
                    if (car.marked) {
                        points = car.health;
                        r = 1;
                    } else {
                        switch (shot.kind) {
                        case 0:
                            points = 75;
                            break;
                        case 3:
                            points = 75;
                            break;
                        case 4:
                            points = 150;
                            break;
                        case 5:
                            points = 225;
                            break;
                        }
                    }
                } else {
                    if (car.kind != 3) {
                        switch (shot.kind) {
                        case 0:
                            points = 75;
                            break;
                        case 3:
                            points = 75;
                            break;
                        case 4:
                            points = 150;
                            break;
                        case 5:
                            points = 225;
                            break;
                        }
                    }

                    points >>= 1;
                }

                if (points > 0 && car.health > 0) {
                    // Score mode 1 adds a tenth and mode 2 a fifth; 75 becomes 82 or 90.
                    if (state.scoreMode > 0) {
                        if (state.scoreMode == 1)
                            points += points / 10;
                        else
                            points += points / 5;
                    }

                    // Normal hits are scaled by the aim factor stored at firing: 65536 when the
                    // reticle was at its start point, falling toward 0 halfway round the sway.
                    if (r == 0)
                        points = BaseCanvas.toShort(shot.scale * points);

                    if (points > 0)
                        hitCar(car, points, boosted);
                }
            }
        }
    }

    /**
     * Lets placed lane items fall and plays their smoke. An item falls at 100 per ms until
     * slotAngles drops below 98304, then at a rate easing toward 25 as it nears the floor of
     * -32768. At slotAngles 32768 the rate is 25 + 65536*75/131072 = 62.
     */
    private void updateSmoke(int dt)
    {
        for (int slot = 0; slot < 4; slot++) {
            if (state.slotFlags[slot] != 0) {
                int rate = 100;

                if (state.slotAngles[slot] - -32768 < 131072) {
                    if (state.slotAngles[slot] > -32768) {
                        rate = state.slotAngles[slot] - -32768;
                        rate = rate * 75 / 131072;
                        rate = 25 + rate;
                    }
                }

                int delta = dt * rate;

                if (state.slotAngles[slot] > -32768)
                    state.slotAngles[slot] -= delta;
                else
                    state.slotAngles[slot] = -32768;
            }

            // Smoke lasts 566 ms from the trigger. The three puffs start at 0, 75 and 150 ms and
            // each plays for 416 ms.
            if (state.slotTimes[slot] != -1) {
                state.slotTimes[slot] += dt;

                if (state.slotTimes[slot] > 566) {
                    state.slotTimes[slot] = -1;
                } else {
                    int base = slot * 3;

                    if (state.slotTimes[slot] >= 0 && state.slotTimes[slot] <= 416) {
                        smokeSprites[base].setEnabled(true);
                        smokeSprites[base].step(state.slotTimes[slot]);
                    } else {
                        smokeSprites[base].setEnabled(false);
                    }

                    if (state.slotTimes[slot] >= 75 && state.slotTimes[slot] <= 491) {
                        smokeSprites[base + 1].setEnabled(true);
                        smokeSprites[base + 1].step(state.slotTimes[slot] - 75);
                    } else {
                        smokeSprites[base + 1].setEnabled(false);
                    }

                    if (state.slotTimes[slot] >= 150 && state.slotTimes[slot] <= 566) {
                        smokeSprites[base + 2].setEnabled(true);
                        smokeSprites[base + 2].step(state.slotTimes[slot] - 150);
                    } else {
                        smokeSprites[base + 2].setEnabled(false);
                    }
                }
            }
        }
    }

    /**
     * Flight time grows linearly with the target's distance: distance × 6553 in fixed point, times
     * 1000 ms. A target at 655360 gives about 1000 ms; no target, or one past 1310720 (which is
     * then dropped), uses the 1310720 cap of about 2000 ms.
     */
    private boolean shotHit(Shot shot)
    {
        int d;

        if (shot.targetCar == -1) {
            d = 1310720;
        } else {
            PlayerStats car = state.cars[shot.targetCar];
            d = car.vx != 0 ? car.vx : car.vy;
            d = Math.abs(d);

            if (d > 1310720) {
                d = 1310720;
                shot.targetCar = -1;
            }
        }

        int scaled = BaseCanvas.mul(d, 6553);
        int threshold = BaseCanvas.round(BaseCanvas.mul(scaled, BaseCanvas.toFixed(1000)));

        if (shot.age > threshold)
            return true;

        return false;
    }

    /**
     * The reticle offset must lie within half the width and half the height of the hit box of the
     * sprite column the target is shown with.
     */
    private boolean shotOnTarget(Shot shot)
    {
        if (shot.targetCar == -1)
            return false;

        PlayerStats car = state.cars[shot.targetCar];
        int type = classifyCar(car);
        Frame frame = carSprites[shot.targetCar][type];
        Rect rect = frame.hitBox;
        int halfW = rect.width >> 1;
        int halfH = rect.height >> 1;

        if (Math.abs(shot.relX) <= halfW && Math.abs(shot.relY) <= halfH)
            return true;

        return false;
    }

    /**
     * Base speed from the level table. Slowed cars take base × 81920/65536 and boosted cars half
     * the base; slowed wins when both are set.
     */
    private int carSpeedFactor(PlayerStats car)
    {
        int base;
        base = levelThresholds[state.level];

        if (car.slowed)
            return BaseCanvas.mul(base, 81920);

        if (car.boosted)
            return base >> 1;

        return base;
    }

    /**
     * Checked in order: a negative-health wreck first, then the fired animation, then approaching;
     * everything else uses column 1.
     */
    private static int classifyCar(PlayerStats car)
    {
        if (car.health < 0)
            return 3;

        if (car.fired)
            return 2;

        if (car.state == 0)
            return 0;

        return 1;
    }

    /**
     * Only the axis straight ahead counts: heading 0 looks at positive x, 102944 at positive y,
     * 205887 at negative x and 308831 at negative y. Any other heading matches no case and gives
     * -1. Among live, non-circling cars within 1310720 the smallest distance wins, and the lower
     * index wins ties.
     */
    private int findNearestCar()
    {
        int d;
        int best = -1;
        int bestDist = Integer.MAX_VALUE;

        for (int idx = 0; idx < 7; idx++) {
            PlayerStats car = state.cars[idx];

            if (!car.active || car.state == 2 || car.health <= 0)
                continue;

            switch (state.heading) {
            case 0:
                if (car.vx > 0 && car.vx <= 1310720) {
                    d = car.vx;

                    if (d < bestDist) {
                        bestDist = d;
                        best = idx;
                    }
                }
                break;

            case 205887:
                if (car.vx < 0 && car.vx >= -1310720) {
                    d = -car.vx;

                    if (d < bestDist) {
                        bestDist = d;
                        best = idx;
                    }
                }
                break;

            case 102944:
                if (car.vy > 0 && car.vy <= 1310720) {
                    d = car.vy;

                    if (d < bestDist) {
                        bestDist = d;
                        best = idx;
                    }
                }
                break;

            case 308831:
                if (car.vy < 0 && car.vy >= -1310720) {
                    d = -car.vy;

                    if (d < bestDist) {
                        bestDist = d;
                        best = idx;
                    }
                }
                break;
            }
        }

        return best;
    }

    /**
     * Reticle position: a circle of radius 7 around a centre shifted 7 to the side, so at roadPos
     * 0 the reticle sits on the screen centre. roadSign mirrors x on every other pass. With room
     * for a third entry, it also gives the aim factor: 65536 at roadPos 0, falling to about 0 at
     * 205887, and folded back symmetrically.
     */
    private void computeCarPos(int[] pos)
    {
        int dx = BaseCanvas.round(BaseCanvas.mul(BaseCanvas.cos(state.roadPos), 458752));
        int dy = BaseCanvas.round(BaseCanvas.mul(BaseCanvas.sin(state.roadPos), 458752));
        int n = centerPos[0];
        int y = centerPos[1];
        y += dy;

        if (state.roadSign >= 0) {
            n -= 7;
            n += dx;
        } else {
            n += 7;
            n -= dx;
        }

        int x = n;
        pos[0] = x;
        pos[1] = y;

        if (pos.length > 2) {
            int folded = state.roadPos;

            if (folded > 205887)
                folded = 411775 - folded;

            folded = BaseCanvas.mul(folded, 20860);
            folded = 65536 - folded;
            pos[2] = folded;
        }
    }

    /**
     * Fuel at or above the maximum shows the full icon.
     */
    private void updateSpeed()
    {
        int num, den;

        if (state.fuel < state.maxFuel) {
            num = BaseCanvas.toFixed(state.fuel);
            den = BaseCanvas.toFixed(state.maxFuel);
            gearScale = BaseCanvas.div(num, den);
        } else {
            gearScale = 65536;
        }
    }

    /**
     * Scenery follows the heading: angleAlt is the heading as a fraction of a full turn, and every
     * placed image moves by that fraction of four screen widths, the same wrap period drawTiled
     * uses.
     */
    private void updateScenery()
    {
        cosAngle = BaseCanvas.cos(state.heading);
        sinAngle = BaseCanvas.sin(state.heading);
        int r = BaseCanvas.mul(state.heading, 10430);
        int dt = getWidth() << 2;
        angleAlt = r;

        int idx = 0;

        // Each image's x is its column start plus alignment (centred or right-aligned, see the
        // table comment), then the heading offset.
        while (idx < layoutTable[layoutIndex][0]) {
            int m = idx << 1;
            int n = getWidth() * layoutTable[layoutIndex][1 + m];

            if (layoutTable[layoutIndex][m + 2] == 1) {
                n += getWidth() >> 1;
                n -= trafficImage.getWidth() >> 1;
            } else {
                if (layoutTable[layoutIndex][m + 2] == 2) {
                    n += getWidth();
                    n -= trafficImage.getWidth();
                }
            }

            trafficX[idx] = BaseCanvas.round(BaseCanvas.mul(angleAlt, BaseCanvas.toFixed(dt))) + n;
            idx++;
        }

        idx = 0;

        while (idx < decorTable[layoutIndex][0]) {
            int m = idx << 1;
            int n = getWidth() * decorTable[layoutIndex][1 + m];

            if (decorTable[layoutIndex][m + 2] == 1) {
                n += getWidth() >> 1;
                n -= pedestrianImage.getWidth() >> 1;
            } else {
                if (decorTable[layoutIndex][m + 2] == 2) {
                    n += getWidth();
                    n -= pedestrianImage.getWidth();
                }
            }

            pedestrianX[idx] = BaseCanvas.round(BaseCanvas.mul(angleAlt, BaseCanvas.toFixed(dt))) + n;
            idx++;
        }

        // The banner offset runs the other way: one minus the turn fraction, times four banner
        // widths.
        int n = BaseCanvas.mul(65536 - angleAlt, BaseCanvas.toFixed(leftBanner.getWidth() << 2));
        scrollX = BaseCanvas.round(n);
    }

    /**
     * Stores the reticle offset from the screen centre and the aim factor, so drawShot and
     * updateShots work relative to the centre.
     */
    private void initShot(Shot shot)
    {
        int[] pos = new int[3];
        computeCarPos(pos);
        shot.relX = pos[0];
        shot.relY = pos[1];
        shot.scale = pos[2];
        shot.relX -= centerPos[0];
        shot.relY -= centerPos[1];
    }

    /**
     * Clears all round state for a fresh phase 0: heading 0, three charges, empty lanes with smoke
     * off, no shots or cars, shake finished. It then spawns the level's starting cars.
     */
    private void resetGame(int delay)
    {
        state.charging = false;
        state.turnDirection = 0;
        state.roadPos = 0;
        state.turnAngle = 0;
        state.roadSign = 1;
        state.heading = 0;
        state.charges = 3;
        state.nearestCar = -1;
        state.activeCars = 0;
        state.shotCount = 0;
        state.graceTimer = 1000;
        state.nearestCar = -1;
        state.slotFlags[0] = 0;
        state.slotFlags[1] = 0;
        state.slotFlags[2] = 0;
        state.slotFlags[3] = 0;
        state.slotAngles[0] = 163840;
        state.slotAngles[1] = 163840;
        state.slotAngles[2] = 163840;
        state.slotAngles[3] = 163840;
        state.slotTimes[0] = -1;
        state.slotTimes[1] = -1;
        state.slotTimes[2] = -1;
        state.slotTimes[3] = -1;

        for (int i = 0; i < 6; i++)
            state.shots[i].hitTime = -1;

        comboTimer = 0;
        this.tickDelay = delay;

        for (int i = 0; i < 7; i++) {
            state.cars[i].active = false;
            state.cars[i].finished = false;
            state.cars[i].slowed = false;
        }

        state.lapCount = 0;
        // The starting count is drawn uniformly from min to max. nextSpawn is cleared before each
        // call so the interval doesn't block them, but the car cap and free slots still apply.
        int i = waveTable[state.level][0];
        int i1 = waveTable[state.level][1];
        int i2 = i + ClipCanvas.nextInt(i1 - i + 1);

        for (i = 0; i < i2; i++) {
            state.nextSpawn = 0;
            spawnCar(delay);
        }
    }

    /**
     * Maps a route angle to the lane slot of the nearest axis: 0 near 0, 1 near 102944, 2 near
     * 205887, 3 near 308831. A non-zero b1 also places the car on that axis at distance b1 heading
     * inward; 0 only asks for the slot.
     */
    private static int steerCar(PlayerStats car, int b1)
    {
        if (car.route >= 51472 && car.route <= 360303) {
            if (car.route > 51472 && car.route < 154416) {
                if (b1 != 0) {
                    car.route = 102944;
                    car.vx = 0;
                    car.vy = b1;
                    car.direction = -1;
                }

                return 1;
            }

            if (car.route > 154415 && car.route < 257359) {
                if (b1 != 0) {
                    car.route = 205887;
                    car.vx = -b1;
                    car.vy = 0;
                    car.direction = 1;
                }

                return 2;
            }

            if (car.route > 257359 && car.route < 360303) {
                if (b1 != 0) {
                    car.route = 308831;
                    car.vx = 0;
                    car.vy = -b1;
                    car.direction = 1;
                }

                return 3;
            }

            return -1;
        }

        if (b1 != 0) {
            car.route = 0;
            car.vx = b1;
            car.vy = 0;
            car.direction = -1;
        }

        return 0;
    }

    /**
     * Adds one circling car when the spawn time has come, the level cap isn't reached, no bonus
     * car is on the field and a slot is free. The bonus request (bonusState 1) becomes a kind 3
     * car and posts event 7; other cars get a kind from the level weights.
     */
    private void spawnCar(int now)
    {
        int d1, d2;
        int scale;
        int seed;
        int d;
        int lane;
        PlayerStats car;

        if (now < state.nextSpawn)
            return;

        if (state.activeCars >= waveTable[state.level][1])
            return;

        if (state.bonusState == 2)
            return;

        lane = findFreeSlot();

        if (lane == -1)
            return;

        car = state.cars[lane];

        if (state.bonusState == 1) {
            state.bonusState = 2;
            car.kind = 3;
            host.postEvent(7, -1);
        } else {
            // The weights are cumulative over a 0..99 roll. On level 3 (20, 60) a roll of 0 to 19
            // gives kind 0, 20 to 79 kind 1 and 80 to 99 kind 2.
            d1 = waveTable[state.level][3];
            d2 = waveTable[state.level][4];
            d = ClipCanvas.nextInt(100);

            if (d1 != 0 && d < d1) {
                car.kind = 0;
            } else {
                if (d2 != 0 && d < d1 + d2)
                    car.kind = 1;
                else
                    car.kind = 2;
            }
        }

        scale = 2293760;
        seed = host.nextRandom(411775);
        car.state = 2;
        car.scale = 65536;
        car.direction = (seed & 1) != 0 ? -1 : 1;
        car.route = seed;
        car.vx = BaseCanvas.mul(BaseCanvas.cos(seed), scale);
        car.vy = BaseCanvas.mul(BaseCanvas.sin(seed), scale);
        car.posY = 0;
        // Timer is the angle to the next quarter point in the travel direction. For seed 150000
        // going +1 it is 2*102944 - 150000 = 55888; going -1 it is |102944 - 150000| = 47056.
        car.timer = (seed / 102944 + (car.direction == 1 ? 1 : 0)) * 102944 - seed;

        if (car.timer < 0)
            car.timer *= -1;

        // Health is scaled by 1.5 × speedMultiplier in fixed point, so difficulty 1 gives ×1.5 and
        // difficulty 2 ×3: a kind 1 car gets 600 instead of 200.
        if (speedMultiplier == 0) {
            car.health = carHealths[car.kind];
        } else {
            car.health = BaseCanvas.round(carHealths[car.kind] * (98304 * speedMultiplier));
        }

        car.maxHealth = car.health;
        car.scale = 65536;
        car.boosted = false;
        car.marked = false;
        car.fired = false;
        // Age 1800 keeps the new car off the sweep panel until the hand first passes it.
        car.age = 1800;
        car.slowed = false;
        car.cooldown = -1;
        // The next spawn time counts from now, so a car spawned late pushes the following one
        // later too.
        state.nextSpawn = now + waveTable[state.level][2];
        state.activeCars++;
    }

    /**
     * Takes the first inactive slot and marks it active. When all seven are in use, it reuses the
     * dead car with the lowest health whose wreck has finished sinking, or returns -1.
     */
    private int findFreeSlot()
    {
        for (int i = 0; i < 7; i++) {
            if (!state.cars[i].active) {
                state.cars[i].active = true;
                return i;
            }
        }

        int best = Integer.MAX_VALUE;
        int bestIdx = -1;

        for (int i2 = 0; i2 < 7; i2++) {
            if (state.cars[i2].health <= 0 && !state.cars[i2].finished) {
                if (state.cars[i2].health < best) {
                    best = state.cars[i2].health;
                    bestIdx = i2;
                }
            }
        }

        return bestIdx;
    }

    /**
     * Round length in ms: 120000, 180000, or 240000 for any timeLevel above 1.
     */
    private int timeLimit()
    {
        if (state.timeLevel == 0)
            return 120000;

        if (state.timeLevel == 1)
            return 180000;

        return 240000;
    }

    /**
     * Bearing of a vector measured from +y toward +x, so (1, 0) gives 102944 and (0, -1) gives
     * 205887. Components under 256 count as zero. Otherwise atan of |x/y| is used, through its
     * complement when the ratio is above one, and then moved into the right quadrant; x equal to y
     * gives an eighth turn.
     */
    private static int angleFromVelocity(int x, int y)
    {
        int angle;

        if (Math.abs(y) < 256 || Math.abs(x) < 256) {
            if (Math.abs(y) < 256) {
                if (x >= 0) {
                    angle = 102944;
                } else {
                    angle = 308831;
                }
            } else {
                if (y >= 0) {
                    angle = 0;
                } else {
                    angle = 205887;
                }
            }

            return angle;
        }

        int r = Math.abs(BaseCanvas.div(x, y));

        if (r > 65536) {
            angle = 102944 - BaseCanvas.atan(BaseCanvas.div(65536, r));
        } else {
            angle = BaseCanvas.atan(r);
        }

        if (y >= 0) {
            if (x < 0)
                angle = 308831 + (102944 - angle);
        } else {
            if (x >= 0) {
                angle = 102944 + (102944 - angle);
            } else {
                angle += 205887;
            }
        }

        return angle;
    }

    /**
     * Decides whether a direction lies in view for the current heading and, if so, sets
     * carCenterX. Each quarter point owns the headings within 51472 of it and sees only one axis
     * direction. The centre moves by the heading's offset from that quarter as a fraction of a
     * screen width: heading 90000 shifts a -y object left by 12944/102944 of the width, about 22
     * pixels at 176.
     */
    private boolean checkSide(int dx, int dy)
    {
        carCenterX = getWidth() >> 1;

        if (state.heading >= 51472 && state.heading < 154416) {
            if (dy < 0) {
                int offset = 102944 - state.heading;
                int frac = BaseCanvas.div(offset, 102944);
                int shift = BaseCanvas.round(BaseCanvas.mul(BaseCanvas.toFixed(getWidth()), frac));
                carCenterX -= shift;
                return true;
            }
        } else if (state.heading >= 154416 && state.heading < 257359) {
            if (dx < 0) {
                int offset = 205887 - state.heading;
                int frac = BaseCanvas.div(offset, 102944);
                int shift = BaseCanvas.round(BaseCanvas.mul(BaseCanvas.toFixed(getWidth()), frac));
                carCenterX -= shift;
                return true;
            }
        } else if (state.heading >= 257359 && state.heading < 360303) {
            if (dy > 0) {
                int offset = 308831 - state.heading;
                int frac = BaseCanvas.div(offset, 102944);
                int shift = BaseCanvas.round(BaseCanvas.mul(BaseCanvas.toFixed(getWidth()), frac));
                carCenterX -= shift;
                return true;
            }
        } else if (dx > 0) {
            int offset;

            // Near heading 0 the offset is signed, so headings just below 411775 count as small
            // negative values and move the object the other way.
            if (state.heading < 205887)
                offset = state.heading;
            else
                offset = state.heading - 411775;

            int frac = BaseCanvas.div(offset, 102944);
            int shift = BaseCanvas.round(BaseCanvas.mul(BaseCanvas.toFixed(getWidth()), frac));
            carCenterX += shift;
            return true;
        }

        return false;
    }
}
