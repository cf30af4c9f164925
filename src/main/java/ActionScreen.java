import java.io.IOException;

/**
 * Pop-up text box sized to its text and centred on screen, with an optional timed caret advance.
 */
public final class ActionScreen
        extends LayoutGroup {
    private TextBox menu;
    private int deadline;
    private int nextTick;
    private int tickInterval;
    private GameCanvas context;
    private GameState state;

    public ActionScreen(GameCanvas paramGameCanvas) {
        super(paramGameCanvas, 0);
        this.context = paramGameCanvas;
        this.state = this.context.gameData;
        this.index = 1003;
    }

    public final void onStart()
            throws IOException {
        super.onStart();
        this.menu = ((TextBox) findChildById(1691354507));
        // Keys are ignored for the first 150 ms after start.
        this.deadline = BaseGameCanvas.elapsedMs() + 150;
    }

    public final void onFocus(int paramInt)
            throws IOException {
        if (this.tickInterval != -1) {
            // Catches up one caret step per elapsed interval. The caret only moves while this
            // screen is frontmost, but nextTick advances regardless. An interval other than -1
            // must be positive for this loop to end.
            while (paramInt > this.nextTick) {
                if (this.engine.frontObject == this) {
                    this.menu.setCaret(this.menu.caret + 1);
                }
                this.nextTick += this.tickInterval;
            }
        }
    }

    /**
     * Every key is consumed, even inside the startup delay.
     */
    public final boolean onKeyPressed(int keyCode, int keyId)
            throws IOException {
        if (BaseGameCanvas.elapsedMs() > this.deadline) {
            switch (keyId) {
                case 16384:
                    this.menu.scrollUp();
                    break;
                case 32768:
                    this.menu.scrollDown();
                    break;
                case 65536:
                case 2097152:
                    int j = 0;
                    int k = 0;
                    // The first confirm press reveals the whole text and the second one closes.
                    if (this.menu.caret < this.menu.textLength) {
                        this.menu.setCaret(this.menu.textLength);
                        break;
                    }
                    close();
                    break;
            }
        }
        return true;
    }

    public final void open(int textId, int autoScrollInterval, int screenId)
            throws IOException {
        int i = 6;
        int j = this.engine.screenWidth();
        int k = this.engine.viewHeight();
        int i4;

        // Screen id -1 selects the plain style: white background, black text and a 32 px side
        // margin. Other ids keep the current colours with a 6 px margin.
        if (screenId == -1) {
            i4 = 0;
            int m = 0;
            setPosition(this.engine.screenWidth() - 16, this.engine.viewHeight() - 16);
            this.frameColor = 16777215;
            this.backColor = 0;
            this.menu.fontId = 0;
            this.menu.textColor = 0;
            this.menu.flags2 = 0;
            i = 32;
            // setPosition takes a width and height here. The menu is first given the available
            // area to lay out in, for example a 240 px screen gives a 224 px box and a 192 px
            // menu.
            this.menu.setPosition(getWidth() - 32, getHeight() - 5);
        } else {
            setPosition(this.engine.screenWidth() - 12, this.engine.viewHeight() - 14);

            this.menu.setPosition(getWidth() - 6, getHeight() - 9);
        }
        this.menu.setTextResource(textId);
        this.menu.start();
        this.menu.visible = true;
        // Shrinks the box to fit the menu plus its side margin and 5 px above and below.
        setPosition(i + this.menu.getWidth(), 5 + this.menu.getHeight() + 5);
        this.menu.setLocation(this.menu.getX(), 5);
        // Subtraction binds tighter than the shift, so this is (screen - width) / 2. A 240 screen
        // and 200 width give 20.
        setLocation(this.engine.screenWidth() - getWidth() >> 1, this.engine
                .viewHeight() - getHeight() >> 1);
        // An auto-scrolled text starts hidden and is revealed by onFocus ticks.
        if (autoScrollInterval != -1) {
            this.menu.setCaret(0);
        }
        this.tickInterval = autoScrollInterval;
        this.nextTick = (BaseGameCanvas.elapsedMs() + autoScrollInterval);
    }

    public final void close() {
        this.engine.removeObject(this);
    }

    public final boolean onMessage(int paramInt1, int paramInt2, Object paramObject)
            throws IOException {
        switch (paramInt1) {
            case 4098:
                LayoutGroup localLayoutGroup;
                // The message object must be a LayoutGroup, or the cast throws.
                if ((localLayoutGroup = (LayoutGroup) paramObject).index == 1006) {
                    localLayoutGroup.onMessage(4100, 116, null);
                }
                break;
            case 4101:
                // Applies only for flag values of at least 2^27, or exactly 64 or 2048.
                if ((this.context.flagBits >= 134217728) ||
                        (this.context.flagBits == 64) || (this.context.flagBits == 2048)) {
                    this.state.flagsA |= this.context.flagBits;
                    // XOR with all ones is ~flagBits, so these bits are set in flagsA and cleared
                    // in flagsB. For example, 64 sets bit 64 in flagsA and clears it in flagsB.
                    this.state.flagsB &= (this.context.flagBits ^ 0xFFFFFFFF);
                }
                this.context.restartRequested = true;
                this.engine.setLabelTexts(133, 135);
                close();
                break;
            case 4102:
            case 4103:
                this.engine.setLabelTexts(133, 135);
                break;
        }
        return true;
    }
}
