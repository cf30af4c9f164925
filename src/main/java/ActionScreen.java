import java.io.IOException;

/**
 * Pop-up text box sized to its text and centred on screen, with an optional timed caret advance.
 */
public final class ActionScreen
        extends LayoutGroup {
    private TextBox textBox;
    private int deadline;
    private int nextTick;
    private int tickInterval;
    private GameCanvas context;
    private GameState state;

    public ActionScreen(GameCanvas canvas) {
        super(canvas, 0);
        this.context = canvas;
        this.state = this.context.gameData;
        this.index = 1003;
    }

    public final void onStart()
            throws IOException {
        super.onStart();
        this.textBox = ((TextBox) findChildById(1691354507));
        // Keys are ignored for the first 150 ms after start.
        this.deadline = BaseGameCanvas.elapsedMs() + 150;
    }

    public final void onFrame(int time)
            throws IOException {
        if (this.tickInterval != -1) {
            // Catches up one caret step per elapsed interval. The caret only moves while this
            // screen is frontmost, but nextTick advances regardless. An interval other than -1
            // must be positive for this loop to end.
            while (time > this.nextTick) {
                if (this.engine.frontObject == this) {
                    this.textBox.setCaret(this.textBox.caret + 1);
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
                    this.textBox.scrollUp();
                    break;
                case 32768:
                    this.textBox.scrollDown();
                    break;
                case 65536:
                case 2097152:
                    // The first confirm press reveals the whole text and the second one closes.
                    if (this.textBox.caret < this.textBox.textLength) {
                        this.textBox.setCaret(this.textBox.textLength);
                        break;
                    }
                    close();
                    break;
            }
        }
        return true;
    }

    public final void open(int textId, int autoScrollInterval, int style)
            throws IOException {
        int margin = 6;

        // Style -1 selects the plain style: white background, black text and a 32 px side
        // margin. Other styles keep the current colours with a 6 px margin.
        if (style == -1) {
            setSize(this.engine.screenWidth() - 16, this.engine.viewHeight() - 16);
            this.fillColor = 16777215;
            this.borderColor = 0;
            this.textBox.fontId = 0;
            this.textBox.textColor = 0;
            this.textBox.effects = 0;
            margin = 32;
            // setSize takes a width and height here. The text box is first given the
            // available area to lay out in, for example a 240 px screen gives a 224 px box and a
            // 192 px text box.
            this.textBox.setSize(getWidth() - 32, getHeight() - 5);
        } else {
            setSize(this.engine.screenWidth() - 12, this.engine.viewHeight() - 14);

            this.textBox.setSize(getWidth() - 6, getHeight() - 9);
        }
        this.textBox.setTextResource(textId);
        this.textBox.start();
        this.textBox.visible = true;
        // Shrinks the box to fit the text box plus its side margin and 5 px above and below.
        setSize(margin + this.textBox.getWidth(), 5 + this.textBox.getHeight() + 5);
        this.textBox.setLocation(this.textBox.getX(), 5);
        // Subtraction binds tighter than the shift, so this is (screen - width) / 2. A 240 screen
        // and 200 width give 20.
        setLocation(this.engine.screenWidth() - getWidth() >> 1, this.engine
                .viewHeight() - getHeight() >> 1);
        // An auto-scrolled text starts hidden and is revealed by onFrame ticks.
        if (autoScrollInterval != -1) {
            this.textBox.setCaret(0);
        }
        this.tickInterval = autoScrollInterval;
        this.nextTick = (BaseGameCanvas.elapsedMs() + autoScrollInterval);
    }

    public final void close() {
        this.engine.removeObject(this);
    }

    public final boolean onMessage(int message, int arg, Object data)
            throws IOException {
        switch (message) {
            case 4098:
                LayoutGroup window;
                // The message object must be a LayoutGroup, or the cast throws.
                if ((window = (LayoutGroup) data).index == 1006) {
                    window.onMessage(4100, 116, null);
                }
                break;
            case 4101:
                // Applies only for flag values of at least 2^27, or exactly 64 or 2048.
                if ((this.context.lastMessageBit >= 134217728) ||
                        (this.context.lastMessageBit == 64) || (this.context.lastMessageBit == 2048)) {
                    this.state.flagsA |= this.context.lastMessageBit;
                    // XOR with ~0 is ~lastMessageBit, so these bits are set in flagsA and cleared
                    // in flagsB. For example, 64 sets bit 64 in flagsA and clears it in flagsB.
                    this.state.flagsB &= (this.context.lastMessageBit ^ 0xFFFFFFFF);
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
