/*
 * Runs the MIDlet lifecycle around one canvas from createCanvas, which subclasses override. The
 * first startApp creates, initialises and starts it, and any failure sets memoryError and quits.
 * Pause and resume are forwarded, and destroyApp shuts the canvas down, showing an alert if
 * memoryError is set.
 */
import java.io.IOException;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
   public BaseCanvas createCanvas() {
      return null;
   }

   public boolean memoryError = false;
   public Display display;
   private BaseCanvas gameCanvas;

   public final void startApp() {
      // Display is null only on the first call, so setup runs once and later calls only resume.
      if (this.display == null) {
         this.display = Display.getDisplay(this);
         this.gameCanvas = this.createCanvas();
         this.display.setCurrent(this.gameCanvas);

         try {
            this.gameCanvas.init();
            this.gameCanvas.start();
         } catch (Exception e) {
            this.memoryError = true;
            this.quit();
         }
      }

      if (this.gameCanvas != null) {
         this.gameCanvas.resume();
      }

   }

   public final void pauseApp() {
      this.notifyPaused();
      if (this.gameCanvas != null) {
         this.gameCanvas.pause();
      }

   }

   public final void destroyApp(boolean unconditional) {
      if (this.gameCanvas != null) {
         try {
            this.gameCanvas.shutdown();
            if (this.memoryError) {
               this.gameCanvas.showAlert(AlertType.ERROR, "Memory Error", "You must recycle the power on your phone before continuing to play this game.  Please turn the power off, then on, then restart the game.", 5000);
            }
         } catch (IOException e) {
         } finally {
            // Clearing the canvas makes a repeated destroyApp skip shutdown, and after a failed
            // start it makes the resume check below skip.
            this.gameCanvas = null;
         }
      }

      this.notifyDestroyed();
   }

   public final void quit() {
      this.destroyApp(false);
   }
}
