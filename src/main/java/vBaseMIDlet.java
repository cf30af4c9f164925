/*
 * Runs the MIDlet lifecycle around a BaseGameCanvas obtained from createCanvas. startApp shows and
 * starts the canvas once, then resumes it on every call. pauseApp pauses it and detaches its
 * command listener. destroyApp shuts it down, shows an alert if startup failed, and releases it.
 */
import java.io.IOException;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class vBaseMIDlet
        extends MIDlet {
    public Display display;
    private BaseGameCanvas canvas;

    public boolean memoryError = false;

    public BaseGameCanvas createCanvas() {
        return null;
    }
    public final void startApp() {
        // startApp runs again after every pause. Only the first call builds the display and
        // canvas; later calls restore the listener that pauseApp removed and resume the game it
        // paused.
        if (this.display == null) {
            this.display = Display.getDisplay(this);
            this.canvas = createCanvas();
            this.display.setCurrent(this.canvas);
            try {
                // Any exception during startup sets memoryError and calls destroyApp, which shows
                // the alert and clears canvas, so the resume step below is skipped.
                this.canvas.onStart();
                this.canvas.startThread();
            } catch (Exception e) {
                this.memoryError = true;
                exitApp();
            }
        }
        if (this.canvas != null) {
            this.canvas.setCommandListener(this.canvas);
            this.canvas.resumeGame();
        }
    }

    public final void pauseApp() {
        if (this.canvas != null) {
            this.canvas.pauseGame();
            BaseGameCanvas.screenBusy = true;
            this.canvas.setCommandListener(null);
        }
        notifyPaused();
    }

    public final void destroyApp(boolean unconditional) {
        if (this.canvas != null) {
            try {
                this.canvas.onShutdown();
                if (this.memoryError) {
                    this.canvas.showAlert(AlertType.ERROR, "Memory Error", "You must recycle the power on your phone before continuing to play this game.  Please turn the power off, then on, then restart the game.", 5000);

                }

            } catch (IOException e) {
            } finally {
                // canvas is cleared in finally even when onShutdown throws, so a repeated destroy
                // call skips shutdown.
                this.canvas = null;
            }
        }
        notifyDestroyed();
    }

    public final void exitApp() {
        destroyApp(false);
    }
}
