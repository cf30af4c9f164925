/*
 * Runs the game's top-level canvas: fixed-point trigonometry from a quarter-wave table, a factory
 * that builds widgets from numeric type ids, and the binary layout that saves and restores the
 * single GameState held in gameData. The lifecycle methods load that state on start, save it on
 * shutdown or exit, and then open the main menu. Windows are opened in deferred steps:
 * sendEvent or setScreen records a request, and each onCustomEvent(2) call either
 * loads the window or advances its loading until loadStep reports 100, when the window is added.
 * openMainMenu and openMessageWindow run that event in a loop so the load finishes before they
 * return. showPendingMessages turns pending bits in flagsA into message windows.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;

/**
 * All persisted data goes through the one gameData instance, so every save, load and reset method
 * here needs it assigned first; onStart does this before any of them runs.
 */
public final class GameCanvas
    extends BaseGameCanvas
{
    /**
     * Static, so all instances share it and each constructor call refills it; slot 0 holds the
     * small font and slot 1 the medium one.
     */
    private static Font[] fonts = new Font[2];
    /**
     * Window that exchanges messages 4098 and 4096 with the new window when its load completes;
     * only sendEvent sets it, and null skips the exchange.
     */
    private LayoutGroup parentWindow = null;
    /**
     * Holds a window that is loaded but not yet added. It is non-null from the load step until
     * loadStep returns 100, and the pumping loops wait for it to become null.
     */
    private LayoutGroup currentWindow = null;
    /**
     * Next index passed to currentWindow.loadStep; set to 0 for each newly loaded window and
     * raised by one per event.
     */
    private int itemIndex = 0;
    /**
     * Id of a requested window that is not yet loaded; -1 means no request, and the next
     * onCustomEvent(2) call uses it up.
     */
    private int deferredWindowId = -1;
    /**
     * Menu id to open on the loaded window once its load completes; -1 means none, and only
     * setScreen sets another value.
     */
    private int deferredArg = -1;
    /**
     * When true, the next load first removes and resets the front object and clears the resource
     * cache.
     */
    private boolean deferOpenPending = false;
    public GameState gameData;
    /**
     * Outcome of the last saveGameState call; exitGame reads it to choose between quitting and
     * unwinding the open windows.
     */
    public boolean saveFailed;
    public boolean autoPlay;
    public boolean restartRequested;
    /**
     * Single-bit mask (1 << i) of the last flagsA bit that opened a message window in
     * showPendingMessages.
     */
    public int lastMessageBit;
    public boolean soundDeferred;
    public int menuResult = 0;
    /**
     * Quarter-wave sine table, 16.16 fixed point.
     */
    private static final int[] SINE_TABLE = {
        0,    100,  201,  301,  402,  503,  603,  704,  805,  905,
        1006, 1106, 1207, 1308, 1408, 1509, 1609, 1710, 1811, 1911,
        2012, 2112, 2213, 2313, 2414, 2515, 2615, 2716, 2816, 2917,
        3017, 3118, 3218, 3319, 3419, 3520, 3620, 3721, 3821, 3922,
        4022, 4123, 4223, 4323, 4424, 4524, 4625, 4725, 4825, 4926,
        5026, 5126, 5227, 5327, 5427, 5527, 5628, 5728, 5828, 5928,
        6029, 6129, 6229, 6329, 6429, 6529, 6630, 6730, 6830, 6930,
        7030, 7130, 7230, 7330, 7430, 7530, 7630, 7730, 7830, 7930,
        8029, 8129, 8229, 8329, 8429, 8529, 8628, 8728, 8828, 8928,
        9027, 9127, 9226, 9326, 9426, 9525, 9625, 9724, 9824, 9923,
        10023,10122,10222,10321,10420,10520,10619,10718,10818,10917,
        11016,11115,11214,11313,11413,11512,11611,11710,11809,11908,
        12007,12106,12204,12303,12402,12501,12600,12698,12797,12896,
        12994,13093,13192,13290,13389,13487,13586,13684,13782,13881,
        13979,14077,14176,14274,14372,14470,14568,14666,14765,14863,
        14961,15059,15156,15254,15352,15450,15548,15645,15743,15841,
        15938,16036,16134,16231,16329,16426,16523,16621,16718,16815,
        16913,17010,17107,17204,17301,17398,17495,17592,17689,17786,
        17883,17980,18076,18173,18270,18366,18463,18559,18656,18752,
        18849,18945,19041,19138,19234,19330,19426,19522,19618,19714,
        19810,19906,20002,20098,20193,20289,20385,20480,20576,20672,
        20767,20862,20958,21053,21148,21244,21339,21434,21529,21624,
        21719,21814,21909,22004,22098,22193,22288,22382,22477,22571,
        22666,22760,22854,22949,23043,23137,23231,23325,23419,23513,
        23607,23701,23795,23889,23982,24076,24169,24263,24356,24450,
        24543,24636,24730,24823,24916,25009,25102,25195,25288,25380,
        25473,25566,25659,25751,25844,25936,26028,26121,26213,26305,
        26397,26489,26581,26673,26765,26857,26949,27041,27132,27224,
        27315,27407,27498,27589,27681,27772,27863,27954,28045,28136,
        28227,28317,28408,28499,28589,28680,28770,28861,28951,29041,
        29131,29222,29312,29402,29491,29581,29671,29761,29850,29940,
        30029,30119,30208,30297,30387,30476,30565,30654,30743,30831,
        30920,31009,31098,31186,31275,31363,31451,31539,31628,31716,
        31804,31892,31980,32067,32155,32243,32330,32418,32505,32593,
        32680,32767,32854,32941,33028,33115,33202,33288,33375,33462,
        33548,33635,33721,33807,33893,33979,34065,34151,34237,34323,
        34409,34494,34580,34665,34751,34836,34921,35006,35091,35176,
        35261,35346,35430,35515,35600,35684,35768,35853,35937,36021,
        36105,36189,36273,36356,36440,36524,36607,36691,36774,36857,
        36940,37024,37106,37189,37272,37355,37438,37520,37603,37685,
        37767,37849,37932,38014,38095,38177,38259,38341,38422,38504,
        38585,38666,38748,38829,38910,38991,39071,39152,39233,39313,
        39394,39474,39555,39635,39715,39795,39875,39955,40034,40114,
        40193,40273,40352,40431,40511,40590,40669,40747,40826,40905,
        40983,41062,41140,41219,41297,41375,41453,41531,41608,41686,
        41764,41841,41919,41996,42073,42150,42227,42304,42381,42458,
        42534,42611,42687,42763,42840,42916,42992,43068,43143,43219,
        43295,43370,43446,43521,43596,43671,43746,43821,43896,43970,
        44045,44120,44194,44268,44342,44416,44490,44564,44638,44711,
        44785,44858,44932,45005,45078,45151,45224,45297,45369,45442,
        45514,45587,45659,45731,45803,45875,45947,46018,46090,46162,
        46233,46304,46375,46446,46517,46588,46659,46729,46800,46870,
        46941,47011,47081,47151,47221,47290,47360,47429,47499,47568,
        47637,47706,47775,47844,47913,47981,48050,48118,48186,48255,
        48323,48391,48458,48526,48594,48661,48728,48796,48863,48930,
        48997,49063,49130,49197,49263,49329,49396,49462,49528,49593,
        49659,49725,49790,49856,49921,49986,50051,50116,50181,50245,
        50310,50374,50439,50503,50567,50631,50695,50758,50822,50885,
        50949,51012,51075,51138,51201,51264,51326,51389,51451,51513,
        51576,51638,51700,51761,51823,51885,51946,52007,52068,52129,
        52190,52251,52312,52372,52433,52493,52553,52613,52673,52733,
        52793,52852,52912,52971,53030,53089,53148,53207,53266,53324,
        53383,53441,53499,53557,53615,53673,53731,53788,53846,53903,
        53960,54017,54074,54131,54188,54244,54300,54357,54413,54469,
        54525,54581,54636,54692,54747,54802,54857,54912,54967,55022,
        55077,55131,55185,55240,55294,55348,55401,55455,55509,55562,
        55615,55669,55722,55774,55827,55880,55932,55985,56037,56089,
        56141,56193,56245,56296,56348,56399,56450,56501,56552,56603,
        56654,56704,56754,56805,56855,56905,56955,57004,57054,57103,
        57153,57202,57251,57300,57349,57397,57446,57494,57542,57590,
        57638,57686,57734,57781,57829,57876,57923,57970,58017,58064,
        58110,58157,58203,58249,58295,58341,58387,58433,58478,58524,
        58569,58614,58659,58704,58748,58793,58837,58881,58925,58969,
        59013,59057,59101,59144,59187,59230,59273,59316,59359,59401,
        59444,59486,59528,59570,59612,59654,59696,59737,59778,59819,
        59861,59901,59942,59983,60023,60064,60104,60144,60184,60223,
        60263,60302,60342,60381,60420,60459,60498,60536,60575,60613,
        60651,60689,60727,60765,60803,60840,60877,60915,60952,60989,
        61025,61062,61098,61135,61171,61207,61243,61279,61314,61350,
        61385,61420,61455,61490,61525,61559,61594,61628,61662,61696,
        61730,61764,61797,61831,61864,61897,61930,61963,61996,62028,
        62061,62093,62125,62157,62189,62220,62252,62283,62315,62346,
        62377,62407,62438,62468,62499,62529,62559,62589,62619,62648,
        62678,62707,62736,62765,62794,62823,62851,62880,62908,62936,
        62964,62992,63020,63047,63075,63102,63129,63156,63183,63209,
        63236,63262,63288,63314,63340,63366,63392,63417,63442,63468,
        63493,63517,63542,63567,63591,63615,63639,63663,63687,63711,
        63734,63758,63781,63804,63827,63850,63872,63895,63917,63939,
        63961,63983,64005,64026,64047,64069,64090,64111,64132,64152,
        64173,64193,64213,64233,64253,64273,64292,64312,64331,64350,
        64369,64388,64407,64425,64444,64462,64480,64498,64515,64533,
        64550,64568,64585,64602,64619,64635,64652,64668,64685,64701,
        64717,64732,64748,64763,64779,64794,64809,64824,64839,64853,
        64867,64882,64896,64910,64924,64937,64951,64964,64977,64990,
        65003,65016,65028,65041,65053,65065,65077,65089,65100,65112,
        65123,65134,65145,65156,65167,65178,65188,65198,65208,65218,
        65228,65238,65247,65257,65266,65275,65284,65292,65301,65309,
        65318,65326,65334,65341,65349,65357,65364,65371,65378,65385,
        65392,65398,65405,65411,65417,65423,65429,65434,65440,65445,
        65450,65455,65460,65465,65470,65474,65478,65482,65486,65490,
        65494,65497,65500,65504,65507,65509,65512,65515,65517,65519,
        65521,65523,65525,65527,65528,65530,65531,65532,65533,65533,
        65534,65534,65534,65534
    };
    /**
     * Both deferral methods set this, and only the completion step in onCustomEvent clears it, so
     * it stays true across the whole multi-event load.
     */
    public boolean transitioning = false;

    // Angles are 16.16 fixed-point radians; 411774 is 2*PI.
    public static final int cosFixed(int angle)
    {
        // Adds whole periods of 2*PI until the angle is non-negative, which leaves the result
        // unchanged.
        while (angle < 0) { angle += 411774; }

        // Multiplying by 10430 and shifting right by 16 rescales the angle so a full turn spans
        // about 65534 units (411774 * 10430 >> 16). For angles above about PI the product exceeds
        // the int range and wraps. The masks below read only bits 4 to 15 of the sum, and the wrap
        // leaves those bits as they would otherwise be.
        angle *= 10430;
        angle >>= 16;
        // Adding 16384, a quarter of the rescaled turn, shifts the angle by a quarter period, so
        // this method returns the cosine. sinFixed below skips this step and so returns the sine.
        angle += 16384;
        // After the shift a turn is 4096 steps. Bits 0-9 index within a quarter, bit 0x400 marks
        // the quarters where the wave falls, and bit 0x800 marks the negative half.
        angle >>= 4;

        // In falling quarters the index is mirrored as 1023 minus the offset, so it always stays
        // within the 1024 table entries.
        int val = ((angle & 0x0400) != 0) ? (1023 - (angle & 0x03FF)) : (angle & 0x03FF);
        // Example for angle 0: 0 + 16384 = 16384, and >> 4 gives 1024. Bit 0x400 is set with
        // offset 0, so the mirrored index is 1023 and the table gives 65534, about 1.0; bit 0x800
        // is clear, so the result stays positive.
        val = SINE_TABLE[val];

        // Passed through fixedMul with 65536, which is 1.0 in the table's 16.16 format.
        int result = BaseGameCanvas.fixedMul(val, 65536);

        // In the second half of the turn the value is negated, which gives the lower half of the
        // wave.
        if ((angle & 0x0800) != 0) { result = -result; }
        return result;
    }

    /**
     * Uses the same lookup as cosFixed without the quarter-turn offset, so it returns the sine.
     * Example for PI/2 = 102943: 102943 * 10430 >> 16 = 16383, and >> 4 gives 1023. Bit 0x400 is
     * clear, so the lookup is table[1023] = 65534, about 1.0.
     */
    public static final int sinFixed(int angle)
    {
        while (angle < 0) { angle += 411774; }

        int idx = angle * 10430;
        idx >>= 16;
        idx >>= 4;

        // Mirrors the index in falling quarters, as in cosFixed.
        int val = ((idx & 0x0400) != 0) ? (1023 - (idx & 0x03FF)) : (idx & 0x03FF);
        val = SINE_TABLE[val];

        int result = BaseGameCanvas.fixedMul(val, 65536);

        // Negates in the second half of the turn, as in cosFixed.
        if ((idx & 0x0800) != 0) { result = -result; }
        return result;
    }

    /**
     * Sets soundDeferred, fills the shared font array and overwrites the palette fields inherited
     * from BaseGameCanvas.
     */
    public GameCanvas(Jaws3DMIDlet midlet, Display display)
    {
        super(midlet, display);
        soundDeferred = true;

        // The arguments are the MIDP constants FACE_PROPORTIONAL (64), STYLE_PLAIN (0) and
        // SIZE_SMALL (8); the next line uses SIZE_MEDIUM (0).
        fonts[0] = Font.getFont(64, 0, 8);
        fonts[1] = Font.getFont(64, 0, 0);

        // These palette fields belong to BaseGameCanvas, so anything that draws with them after
        // construction sees these values.
        messageColor = 0xFF0000;
        messageAccentColor = 0;
        backgroundColor = 0;
        progressEmptyColor = 0x2F2F2F;
        progressFillColor = 0x7F3F3F;
        progressEdgeColor = 0x3F3F3F;
        progressFrameColor = 0;
    }

    /**
     * Maps a type id to a new widget bound to this canvas. Ids with no case, such as 5 or 1004,
     * return null, so callers must check the result. Ids 1001 to 1006 match the window ids that
     * onCustomEvent turns into resources.
     */
    public final Widget createObject(int typeId)
    {
        switch (typeId)
        {
        case 0:
            return new LayoutGroup(this, 0);

        case 2:
            return new SpriteWidget(this);

        case 3:
            return new CarouselMenu(this);

        case 6:
            return new ChoiceGroup(this);

        case 4:
            return new TextBox(this);

        case 7:
            return new KeyframeLoader(this);

        case 1001:
            return new MenuScreen(this);

        case 1002:
            return new GameLevel(this);

        case 1003:
            return new ActionScreen(this);

        case 8:
            return new TextInput(this);

        case 1005:
            // 1005 and 1006 build the same class; only the id handed to PopupMenu tells them
            // apart.
            return new PopupMenu(this, 1005);

        case 1006:
            return new PopupMenu(this, 1006);

        case 1:
            return new TextLabel(this);

        default:
            return null;
        }
    }

    /**
     * No range check is made: only indexes 0 and 1 are filled, and any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    public final Font getFont(int idx)
    {
        return fonts[idx];
    }

    /**
     * Writes gameData as a fixed sequence with no field markers, so loadState must read the same
     * fields in the same order and with the same types. A field added to one method must be added
     * at the same position in the other, or every later value is read into the wrong field.
     */
    public final void saveState(DataOutputStream out) throws IOException
    {
        // loadState reads this constant into gameData.version, and loadGameState compares version with
        // the same constant, so a file whose first int differs is reset. The version field itself is
        // never written; its stored value is always this constant.
        out.writeInt(268501001);

        out.writeInt(gameData.clock);
        out.writeInt(gameData.lives);
        out.writeInt(gameData.missionState);
        // writeUTF throws on a null string, so these text fields and the slot names must be
        // non-null; resetGameData and resetRecords fill them with non-null text.
        out.writeUTF(gameData.playerName);
        out.writeUTF(gameData.message);
        out.writeInt(gameData.state);
        out.writeBoolean(gameData.gameInProgress);
        out.writeUTF(gameData.initials);

        // The loop bounds (10, 3, 16, 32, 6) fix the record layout. The gameData arrays must hold
        // at least that many non-null entries, or the write throws part-way through.
        for (int i = 0; i < 10; i++)
        {
            out.writeInt(gameData.slotValues[i]);
            out.writeUTF(gameData.slotNames[i]);
        }

        for (int i = 0; i < 3; i++)
        {
            SpriteState ship = gameData.sharks[i];
            out.writeInt(ship.id);
            // The nested transform writes its own block here, and its loadState must read back
            // exactly the same bytes, or every field after it shifts.
            ship.transform.saveState(out);
            out.writeInt(ship.direction.x);
            out.writeInt(ship.direction.y);
            out.writeInt(ship.direction.z);
            out.writeInt(ship.location.x);
            out.writeInt(ship.location.y);
            out.writeInt(ship.location.z);
            out.writeInt(ship.acceleration.x);
            out.writeInt(ship.acceleration.y);
            out.writeInt(ship.acceleration.z);
            out.writeInt(ship.rotation.x);
            out.writeInt(ship.rotation.y);
            out.writeInt(ship.rotation.z);

            for (int j = 0; j < 5; j++)
            {
                out.writeInt(ship.vectors[j].x);
                out.writeInt(ship.vectors[j].y);
                out.writeInt(ship.vectors[j].z);
            }

            out.writeInt(ship.width);
            out.writeInt(ship.yaw);
            out.writeInt(ship.mode);
            out.writeInt(ship.nextMode);
            out.writeInt(ship.speed);
            out.writeInt(ship.bearing);
            out.writeInt(ship.energy);
            out.writeInt(ship.pair[0]);
            out.writeInt(ship.pair[1]);
            out.writeInt(ship.layer);
            out.writeInt(ship.group);
            out.writeInt(ship.scale);
            out.writeInt(ship.distance);
            out.writeInt(ship.delay);
            out.writeInt(ship.count);
            out.writeInt(ship.cursor);
            out.writeInt(ship.offsetX);
            out.writeInt(ship.offsetY);
            out.writeInt(ship.hitPoints);
            out.writeInt(ship.sharkType);
            out.writeInt(ship.angle);
            out.writeInt(ship.tint);
            out.writeInt(ship.alpha);
            // DataOutputStream writes each boolean as one byte.
            out.writeBoolean(ship.visible);
            out.writeBoolean(ship.active);
            out.writeBoolean(ship.dirty);
            out.writeBoolean(ship.looping);
            out.writeBoolean(ship.paused);
            out.writeBoolean(ship.hidden);
            out.writeBoolean(ship.flipped);
            out.writeBoolean(ship.collides);
            out.writeBoolean(ship.inUse);
            out.writeBoolean(ship.airborne);
        }

        for (int i = 0; i < 16; i++)
        {
            Cell c = gameData.cells[i];
            out.writeInt(c.travel);
            out.writeInt(c.expireTime);
            out.writeInt(c.kind);
            out.writeInt(c.drawScale);
            out.writeInt(c.value4);
            out.writeInt(c.value5);
            out.writeInt(c.value6);
            out.writeBoolean(c.done);
            // Two nested blocks follow, transform and then bodyMatrix; loadState must read
            // them in this order.
            c.transform.saveState(out);
            c.bodyMatrix.saveState(out);
            out.writeInt(c.position.x);
            out.writeInt(c.position.y);
            out.writeInt(c.position.z);
            out.writeInt(c.value7);
        }

        for (int i = 0; i < 32; i++)
        {
            StyleSet li = gameData.units[i];
            out.writeInt(li.basePosition.x);
            out.writeInt(li.basePosition.y);
            out.writeInt(li.basePosition.z);
            out.writeInt(li.bobOffset.x);
            out.writeInt(li.bobOffset.y);
            out.writeInt(li.bobOffset.z);
            out.writeInt(li.driftVelocity.x);
            out.writeInt(li.driftVelocity.y);
            out.writeInt(li.driftVelocity.z);
            out.writeInt(li.spinAngles.x);
            out.writeInt(li.spinAngles.y);
            out.writeInt(li.spinAngles.z);
            out.writeInt(li.spinRate.x);
            out.writeInt(li.spinRate.y);
            out.writeInt(li.spinRate.z);
            out.writeBoolean(li.exploded);
        }

        for (int i = 0; i < 6; i++) { out.writeInt(gameData.stats[i]); }

        out.writeInt(gameData.inventory.x);
        out.writeInt(gameData.inventory.y);
        out.writeInt(gameData.inventory.z);
        out.writeInt(gameData.equipment.x);
        out.writeInt(gameData.equipment.y);
        out.writeInt(gameData.equipment.z);
        out.writeInt(gameData.gold);
        out.writeInt(gameData.sweepAngle);
        out.writeInt(gameData.yaw);
        out.writeInt(gameData.pitch);
        out.writeInt(gameData.flagsA);
        out.writeInt(gameData.flagsB);
        out.writeInt(gameData.cursorX);
        out.writeInt(gameData.cursorY);
        out.writeInt(gameData.slot);
        out.writeInt(gameData.missionIndex);
        out.writeInt(gameData.selectedItem);
        out.writeInt(gameData.stage);
        out.writeInt(gameData.dayCount);
        out.writeInt(gameData.currentHp);
        out.writeInt(gameData.maxHp);
        out.writeInt(gameData.cageLevel);
        out.writeInt(gameData.radarLevel);
        out.writeInt(gameData.spearGunLevel);
        out.writeInt(gameData.tankLevel);
        out.writeInt(gameData.difficulty);
        out.writeInt(gameData.turnDirection);
        out.writeInt(gameData.pitchDirection);
        out.writeInt(gameData.pitchStart);
        out.writeInt(gameData.targetIndex);
        out.writeInt(gameData.sharkCount);
        out.writeInt(gameData.cellCount);
        out.writeInt(gameData.unitCount);
        out.writeInt(gameData.camStart);
        out.writeBoolean(gameData.bossBitten);
        out.writeBoolean(gameData.reloading);
        out.writeBoolean(gameData.vibrate);
        out.writeInt(gameData.camDuration);
        out.writeInt(gameData.camSpan);
        out.writeInt(gameData.accumulator);
        out.writeInt(gameData.roundsLoaded);
        out.writeInt(gameData.chargeTime);
        out.writeInt(gameData.stageIndex);
        out.writeBoolean(gameData.dirty);
        out.writeBoolean(gameData.bossKilled);
        out.writeBoolean(gameData.careerActive);
        out.writeBoolean(gameData.won);
        out.writeBoolean(gameData.hintsOn);
        out.writeBoolean(gameData.scoreEligible);
        out.writeInt(gameData.optionIndex);
        out.writeBoolean(gameData.soundEnabled);
        return;
    }

    /**
     * Reads the layout written by saveState into the objects gameData already holds, so its nested
     * objects must exist beforehand. A truncated stream throws EOFException part-way through and
     * leaves gameData partly overwritten.
     */
    public final void loadState(DataInputStream in) throws IOException
    {
        // The leading version constant from saveState lands here, which is how loadGameState tests
        // it.
        gameData.version = in.readInt();
        gameData.clock = in.readInt();
        gameData.lives = in.readInt();
        gameData.missionState = in.readInt();
        gameData.playerName = in.readUTF();
        gameData.message = in.readUTF();
        gameData.state = in.readInt();
        gameData.gameInProgress = in.readBoolean();
        gameData.initials = in.readUTF();

        for (int i = 0; i < 10; i++)
        {
            gameData.slotValues[i] = in.readInt();
            gameData.slotNames[i] = in.readUTF();
        }

        for (int i = 0; i < 3; i++)
        {
            SpriteState ship = gameData.sharks[i];
            ship.id = in.readInt();
            // Reads the block that transform.saveState wrote, at the same position in the
            // sequence.
            ship.transform.loadState(in);
            ship.direction.x = in.readInt();
            ship.direction.y = in.readInt();
            ship.direction.z = in.readInt();
            ship.location.x = in.readInt();
            ship.location.y = in.readInt();
            ship.location.z = in.readInt();
            ship.acceleration.x = in.readInt();
            ship.acceleration.y = in.readInt();
            ship.acceleration.z = in.readInt();
            ship.rotation.x = in.readInt();
            ship.rotation.y = in.readInt();
            ship.rotation.z = in.readInt();

            for (int j = 0; j < 5; j++)
            {
                ship.vectors[j].x = in.readInt();
                ship.vectors[j].y = in.readInt();
                ship.vectors[j].z = in.readInt();
            }

            ship.width = in.readInt();
            ship.yaw = in.readInt();
            ship.mode = in.readInt();
            ship.nextMode = in.readInt();
            ship.speed = in.readInt();
            ship.bearing = in.readInt();
            ship.energy = in.readInt();
            ship.pair[0] = in.readInt();
            ship.pair[1] = in.readInt();
            ship.layer = in.readInt();
            ship.group = in.readInt();
            ship.scale = in.readInt();
            ship.distance = in.readInt();
            ship.delay = in.readInt();
            ship.count = in.readInt();
            ship.cursor = in.readInt();
            ship.offsetX = in.readInt();
            ship.offsetY = in.readInt();
            ship.hitPoints = in.readInt();
            ship.sharkType = in.readInt();
            ship.angle = in.readInt();
            ship.tint = in.readInt();
            ship.alpha = in.readInt();
            ship.visible = in.readBoolean();
            ship.active = in.readBoolean();
            ship.dirty = in.readBoolean();
            ship.looping = in.readBoolean();
            ship.paused = in.readBoolean();
            ship.hidden = in.readBoolean();
            ship.flipped = in.readBoolean();
            ship.collides = in.readBoolean();
            ship.inUse = in.readBoolean();
            ship.airborne = in.readBoolean();
        }

        for (int i = 0; i < 16; i++)
        {
            Cell c = gameData.cells[i];
            c.travel = in.readInt();
            c.expireTime = in.readInt();
            c.kind = in.readInt();
            c.drawScale = in.readInt();
            c.value4 = in.readInt();
            c.value5 = in.readInt();
            c.value6 = in.readInt();
            c.done = in.readBoolean();
            c.transform.loadState(in);
            c.bodyMatrix.loadState(in);
            c.position.x = in.readInt();
            c.position.y = in.readInt();
            c.position.z = in.readInt();
            c.value7 = in.readInt();
        }

        for (int i = 0; i < 32; i++)
        {
            StyleSet li = gameData.units[i];
            li.basePosition.x = in.readInt();
            li.basePosition.y = in.readInt();
            li.basePosition.z = in.readInt();
            li.bobOffset.x = in.readInt();
            li.bobOffset.y = in.readInt();
            li.bobOffset.z = in.readInt();
            li.driftVelocity.x = in.readInt();
            li.driftVelocity.y = in.readInt();
            li.driftVelocity.z = in.readInt();
            li.spinAngles.x = in.readInt();
            li.spinAngles.y = in.readInt();
            li.spinAngles.z = in.readInt();
            li.spinRate.x = in.readInt();
            li.spinRate.y = in.readInt();
            li.spinRate.z = in.readInt();
            li.exploded = in.readBoolean();
        }

        for (int i = 0; i < 6; i++) { gameData.stats[i] = in.readInt(); }

        gameData.inventory.x = in.readInt();
        gameData.inventory.y = in.readInt();
        gameData.inventory.z = in.readInt();
        gameData.equipment.x = in.readInt();
        gameData.equipment.y = in.readInt();
        gameData.equipment.z = in.readInt();
        gameData.gold = in.readInt();
        gameData.sweepAngle = in.readInt();
        gameData.yaw = in.readInt();
        gameData.pitch = in.readInt();
        gameData.flagsA = in.readInt();
        gameData.flagsB = in.readInt();
        gameData.cursorX = in.readInt();
        gameData.cursorY = in.readInt();
        gameData.slot = in.readInt();
        gameData.missionIndex = in.readInt();
        gameData.selectedItem = in.readInt();
        gameData.stage = in.readInt();
        gameData.dayCount = in.readInt();
        gameData.currentHp = in.readInt();
        gameData.maxHp = in.readInt();
        gameData.cageLevel = in.readInt();
        gameData.radarLevel = in.readInt();
        gameData.spearGunLevel = in.readInt();
        gameData.tankLevel = in.readInt();
        gameData.difficulty = in.readInt();
        gameData.turnDirection = in.readInt();
        gameData.pitchDirection = in.readInt();
        gameData.pitchStart = in.readInt();
        gameData.targetIndex = in.readInt();
        gameData.sharkCount = in.readInt();
        gameData.cellCount = in.readInt();
        gameData.unitCount = in.readInt();
        gameData.camStart = in.readInt();
        gameData.bossBitten = in.readBoolean();
        gameData.reloading = in.readBoolean();
        gameData.vibrate = in.readBoolean();
        gameData.camDuration = in.readInt();
        gameData.camSpan = in.readInt();
        gameData.accumulator = in.readInt();
        gameData.roundsLoaded = in.readInt();
        gameData.chargeTime = in.readInt();
        gameData.stageIndex = in.readInt();
        gameData.dirty = in.readBoolean();
        gameData.bossKilled = in.readBoolean();
        gameData.careerActive = in.readBoolean();
        gameData.won = in.readBoolean();
        gameData.hintsOn = in.readBoolean();
        gameData.scoreEligible = in.readBoolean();
        gameData.optionIndex = in.readInt();
        gameData.soundEnabled = in.readBoolean();
        return;
    }

    /**
     * The order matters: widgets and labels are set up, state is created, loaded or reset, then
     * written back, and the main menu opens last.
     */
    public final void onStart() throws IOException
    {
        initWidgets();
        setLabelTexts(-1, -1);
        // gameData has to exist before loadGameState, which reads gameData.version.
        gameData = new GameState();
        loadGameState();
        // Saving straight after the load writes back whatever the load produced, including the
        // defaults from resetGameData.
        saveGameState();

        // resetGameData sets optionIndex to 2, so after a missing or rejected save file soundEnabled
        // is forced false, and that flag then goes to setSoundEnabled.
        if (gameData.optionIndex == 2) { gameData.soundEnabled = false; }
        setSoundEnabled(gameData.soundEnabled);
        openMainMenu();
    }

    /**
     * Persists gameData on shutdown; a failure is only recorded in saveFailed.
     */
    public final void onShutdown() throws IOException
    {
        saveGameState();
    }

    /**
     * Opens the main menu and returns only once it is loaded, added and has its menu entries
     * pushed.
     */
    public final void openMainMenu()
    {
        // immediate is true, so the first event removes whatever window is in front before
        // loading.
        sendEvent(1001, null, true);

        try
        {
            // The first call loads the window, and later calls step loadStep until 100 adds it
            // and clears currentWindow. loadStep must reach exactly 100, or this loop never ends.
            // An IOException ends the loading, and the method returns quietly.
            do { onCustomEvent(2); }
            while (currentWindow != null);
        }
        catch (IOException e) { return; }

        // After the loop the loaded menu has been added by onCustomEvent and is the front object.
        MenuScreen mainMenu = (MenuScreen)frontObject;
        mainMenu.pushMenu(1);
        mainMenu.pushMenu(20);

        // Entry 0 is pushed only in optionIndex 2, which resetGameData sets.
        if (gameData.optionIndex == 2) { mainMenu.pushMenu(0); }

        mainMenu.pushMenu(17);
        mainMenu.pushMenu(18);

        // If opening menu 19 fails, the method returns quietly.
        try { mainMenu.openMenu(19, true); }
        catch (IOException e) { return; }
    }

    /**
     * Only stops sound; unlike onShutdown it does not save.
     */
    public final void onSuspend()
    {
        stopSound();
    }

    /**
     * Sets the fields that loadGameState checks and that onStart and openMainMenu read. version
     * receives the version constant so this data passes the check after its next save and load.
     * optionIndex 2 adds menu entry 0 and forces soundEnabled false. hintsOn = true lets bits 0-5 open
     * windows in showPendingMessages.
     */
    public final void resetGameData()
    {
        gameData.version = 268501001;
        gameData.won = false;
        gameData.optionIndex = 2;
        gameData.soundEnabled = false;
        gameData.hintsOn = true;
        gameData.initials = "";
        gameData.playerName = "";
        gameData.message = "00000";
        gameData.state = 0;
        gameData.gameInProgress = false;
        // Finishes by refilling the slot, name and value tables with their defaults.
        resetRecords();
    }

    /**
     * Saves first; only a successful save leads to requestQuit.
     */
    public final void exitGame()
    {
        saveGameState();

        // When the save fails the game keeps running: each front window is removed and reset in
        // turn until none is left. A reset that throws IOException is skipped and the loop moves
        // on.
        if (saveFailed)
        {
            LayoutGroup front;
            for (; (front = frontObject) != null; front = frontObject)
            {
                removeObject(front);

                try { front.reset(); } catch (IOException e) { continue; }
            }
        }
        else { requestQuit(); return; }
    }

    /**
     * Fills the 10 slots with "---" and 0 and the five name and value entries with "---" and 1,
     * and sets initials to "AAA" and phase to 0. saveState and loadState do not cover nameArray,
     * valueArray or phase.
     */
    public final void resetRecords()
    {
        for (int i = 0; i < 10; i++)
        {
            gameData.slotNames[i] = "---";
            gameData.slotValues[i] = 0;
        }

        for (int i = 0; i < 5; i++)
        {
            gameData.nameArray[i] = "---";
            gameData.valueArray[i] = 1;
        }

        gameData.initials = "AAA";
        gameData.phase = 0;
    }

    /**
     * Loads the save record and replaces it with defaults when it is missing or carries a
     * different version.
     */
    public final void loadGameState()
    {
        boolean worked = loadFromRecordStore("game.dat");

        // A record that loads but fails the version test is reset only in memory; onStart's
        // saveGameState right after this writes the defaults back.
        if (!worked || gameData.version != 268501001) { resetGameData(); }
        // Only a failed read writes a fresh record here; this call passes true, while
        // saveGameState passes false.
        if (!worked) { saveToRecordStore("game.dat", true); }
    }

    /**
     * Reports the result only through saveFailed, clearing it on success, so no failure reaches
     * the caller.
     */
    public final void saveGameState()
    {
        boolean worked = saveToRecordStore("game.dat", false);

        if (!worked)
        {
            saveFailed = true;
            return;
        }

        else
        {
            saveFailed = false;
            return;
        }
    }

    /**
     * Loads the ActionScreen window without removing the current front window (immediate is
     * false). It then pumps events until the load completes and hands the three values to the
     * screen's open method.
     */
    public final void openMessageWindow(int textId, int scrollInterval, int style) throws IOException
    {
        setLabelTexts(133, -1);
        sendEvent(1003, null, false);
        ActionScreen messageScreen = null;

        do
        {
            onCustomEvent(2);

            // currentWindow is set by the first event and cleared once the screen is added, so the
            // first non-null value is captured here.
            if (messageScreen == null) { messageScreen = (ActionScreen)currentWindow; }
        }
        while (currentWindow != null);

        // onCustomEvent has already added the screen; it is removed so open runs while the screen
        // is detached, and added back afterwards.
        removeObject(messageScreen);
        messageScreen.open(textId, scrollInterval, style);
        addObject(messageScreen);
        return;
    }

    public final void showPendingMessages(int callerIndex) throws IOException
    {
        // messageIds[i] is the id openMessageWindow gets for bit i, one entry for each of the 32
        // bits.
        int[] messageIds = {
            33, 34, 35, 36, 37, 38, 39, 40, 41, 42,
            43, 44, 45, 46, 47, 48, 55, 56, 57, 58,
            49, 50, 51, 52, 53, 54, 59, 60, 61, 62, 63, 64
        };

        // Nothing is pending when flagsA is zero, so the scan is skipped.
        if (gameData.flagsA != 0)
        {
            int i = 0;

            while (i < 32)
            {
                // 1 << 31 is negative in Java, so flag >= 64 fails for bit 31; that is why each
                // test also checks the sign bit.
                int flag = 1 << i;

                if ((gameData.flagsA & flag) != 0)
                {
                    // The bit is cleared from flagsA before any other test, so each pending bit is
                    // handled once even if no window opens.
                    gameData.flagsA &= (flag ^ 0xFFFFFFFF);

                    // Bits 0-5 (flags below 64) pass only while they are not yet in flagsB; bits
                    // 6-31 pass every time they are pending.
                    if ((gameData.flagsB & flag) == 0 || flag >= 64 || (flag & 0x80000000) != 0)
                    {
                        gameData.flagsB |= flag;

                        // Bits 0-5 open a window only when gameData.hintsOn is set; otherwise they
                        // are just recorded in flagsB and the scan continues.
                        if (gameData.hintsOn || flag >= 64 || (flag & 0x80000000) != 0)
                        {
                            lastMessageBit = flag;
                            int messageId = messageIds[i];

                            int style;
                            int scrollInterval;

                            // Example: bit 8 gives flag 256. That is at least 64 and below
                            // 134217728 (1 << 27), so style is 0, scrollInterval is 32 and
                            // messageIds[8] = 41: the call is openMessageWindow(41, 32, 0). Bits 27
                            // and 28 give style 2; bits 29 to 31 give -1 for both.
                            if (flag < 536870912 && (flag & 0x80000000) == 0)
                            {
                                if (flag < 134217728)
                                {
                                    style = 0;
                                    scrollInterval = 32;
                                }
                                else
                                {
                                    style = 2;
                                    scrollInterval = 32;
                                }
                            }
                            else
                            {
                                style = -1;
                                scrollInterval = -1;
                            }

                            // Returns after the first window, so any set bits above i stay in
                            // flagsA for later calls, and each call opens at most one window.
                            openMessageWindow(messageId, scrollInterval, style);
                            return;
                        }
                    }
                }

                i++;
            }
        }
    }

    /**
     * Only eventId 2 does anything. A call either loads a pending deferred window and returns, or
     * advances the loading window by one step, never both. The requests come from
     * sendEvent or setScreen.
     */
    public final void onCustomEvent(int eventId) throws IOException
    {
        switch (eventId)
        {
        case 2:
            if (deferredWindowId != -1)
            {
                LayoutGroup window;

                // An immediate request first tears down the front object and clears cached
                // resources before the new window loads.
                if (deferOpenPending)
                {
                    window = frontObject;

                    if (window != null)
                    {
                        removeObject(window);
                        window.reset();
                        clearResourceCache();
                    }

                    deferOpenPending = false;
                }

                int packageId = 0;
                int resourceId = 0;

                // Each window id maps to package 144 with resources 37 to 41. An unknown id keeps
                // 0 and 0 and still reaches loadObject.
                switch (deferredWindowId)
                {
                case 1001:
                    packageId = 144;
                    resourceId = 37;
                    break;

                case 1002:
                    packageId = 144;
                    resourceId = 38;
                    break;

                case 1003:
                    packageId = 144;
                    resourceId = 39;
                    break;

                case 1005:
                    packageId = 144;
                    resourceId = 40;
                    break;

                case 1006:
                    packageId = 144;
                    resourceId = 41;
                    break;

                default:
                    break;
                }

                // The id is cleared before loading, so a failed load is not retried on the next
                // call. If loadObject returns null, currentWindow is left as it was and
                // transitioning stays true.
                deferredWindowId = -1;
                window = loadObject(packageId, resourceId);

                if (window != null)
                {
                    window.start();
                    currentWindow = window;
                    // A new window restarts its weight steps at index 0 and shows string 132.
                    itemIndex = 0;
                    showMessage(getString(132));
                }

                return;
            }

            if (currentWindow != null)
            {
                // Each call passes the next index and reports the weight through setLoadProgress;
                // a weight of exactly 100 marks completion.
                int weight = currentWindow.loadStep(itemIndex);
                itemIndex++;
                setLoadProgress(weight);

                if (weight == 100)
                {
                    // The parent and the new window notify each other. Any exception is swallowed
                    // so a failing handler cannot stop the window from being added.
                    if (parentWindow != null)
                    {
                        try
                        {
                            parentWindow.onMessage(4098, 0, currentWindow);
                            currentWindow.onMessage(4096, 0, parentWindow);
                        }
                        catch (Exception e) {}
                    }

                    // deferredArg is left set only by setScreen, which always pairs it with
                    // window 1001. The cast requires the loaded window to be a MenuScreen.
                    if (deferredArg != -1)
                    {
                        ((MenuScreen)currentWindow).openMenu(deferredArg, true);
                        deferredArg = -1;
                    }

                    // Once added, the window stops being current. transitioning clears, and later
                    // events do nothing until a new request arrives.
                    addObject(currentWindow);
                    currentWindow = null;
                    parentWindow = null;
                    clearResourceCache();
                    transitioning = false;
                }
            }
            break;
        }

        return;
    }

    /**
     * Queues main menu window 1001 with menuId to open once it loads, removing the front window
     * first and with no parent exchange. It takes effect only on later onCustomEvent(2) calls.
     */
    public final void setScreen(int menuId)
    {
        parentWindow = null;
        deferredWindowId = 1001;
        deferredArg = menuId;
        deferOpenPending = true;
        transitioning = true;
    }

    /**
     * Replaces any pending request, including a menu id queued by setScreen, because
     * deferredArg is reset to -1; only the last request before the next event is used.
     */
    public final void sendEvent(int windowId, LayoutGroup parent, boolean immediate)
    {
        parentWindow = parent;
        deferredWindowId = windowId;
        deferredArg = -1;
        deferOpenPending = immediate;
        transitioning = true;
    }

    /**
     * True only when testWin is in front and no window is loading; while currentWindow is non-null
     * this returns false for every window.
     */
    public final boolean isCurrentScreen(LayoutGroup testWin)
    {
        return frontObject == testWin && currentWindow == null;
    }
}
