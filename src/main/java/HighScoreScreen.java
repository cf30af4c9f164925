/*
 * Shows a text box with an icon frame, sized around its label and centred on screen. The label can
 * be revealed step by step on a timer, and key presses scroll it, finish the reveal or close the
 * box. Messages update the game data's unlock flags, play a sound and remove the node from the
 * screen.
 */
import java.io.IOException;

public final class HighScoreScreen extends GroupNode {
   private PauseScreen label;
   private SpriteNode icon;
   private int interval;
   private int nextTick;
   private int inputEnableTime;
   private GameScreen request;
   private GameData style;

   public HighScoreScreen(GameScreen gameScreen) {
      super(gameScreen, 0);
      this.request = gameScreen;
      this.style = gameScreen.gameData;
      this.id = 1003;
   }

   /**
    * The label and icon are resolved only here, so showDialog and key handling need onStart to
    * have run first. Keys are ignored for 150 units of BaseCanvas.currentTime after start.
    */
   public final void onStart() throws IOException {
      super.onStart();
      this.label = (PauseScreen)this.findById(1691354507);
      this.icon = (SpriteNode)this.findById(2045719627);
      this.inputEnableTime = BaseCanvas.currentTime() + 150;
   }

   public final void handleKeyRepeat(int time) throws IOException {
      if (this.interval != -1) {
         // advance the label once for every interval that has elapsed
         while(time > this.nextTick) {
            // nextTick advances even when another node is on top, so hidden steps are skipped, not
            // made up later. Example: interval 50, nextTick 1000, time 1120 gives three steps and
            // nextTick 1150.
            if (this.screen.topNode == this) {
               this.label.setRevealCount(this.label.revealCount + 1);
            }

            this.nextTick += this.interval;
         }

      }
   }

   public final boolean handleKeyPress(int keyCode, int action) throws IOException {
      if (BaseCanvas.currentTime() > this.inputEnableTime) {
         switch(action) {
         case 16384:
            this.label.scrollUp();
            break;
         case 32768:
            this.label.scrollDown();
            break;
         case 65536:
         case 2097152:
            // The first press completes the reveal and a second press closes the box; every key is
            // reported as handled.
            if (this.label.revealCount < this.label.totalCount) {
               this.label.setRevealCount(this.label.totalCount);
            } else {
               this.dismiss();
            }
         }
      }

      return true;
   }

   public final void showDialogById(int textId, int interval, int frame) throws IOException {
      this.showDialog(BaseCanvas.getString(textId), interval, frame);
   }

   /**
    * The box is first sized to the screen minus margins, or to the icon width for frame 7, so the
    * label knows its room. It is then shrunk to fit. textTop is 5 above the icon, its height, and
    * 3 below.
    */
   private void showDialog(String text, int interval, int frame) throws IOException {
      this.icon.srcY = frame;
      this.icon.srcHeight = frame + 1;
      this.icon.start();
      int textTop = 5 + this.icon.getHeight() + 3;
      int horizontalPadding = 6;
      this.screen.screenWidth();
      this.screen.screenHeight();
      if (frame == 7) {
         this.setSize(this.icon.getWidth(), this.screen.screenHeight() - 16);
         this.fillColor = 16777215;
         this.outlineColor = 0;
         this.label.lineGap = 0;
         this.label.marginTop = 0;
         this.label.marginLeft = 0;
         this.label.textColor = 11513775;
         this.label.shadowColor = 3092271;
         horizontalPadding = 32;
      } else {
         this.setSize(this.screen.screenWidth() - 16, this.screen.screenHeight() - 20);
      }

      this.label.setSize(this.getWidth() - horizontalPadding, this.getHeight() - textTop);
      this.label.setText(text);
      this.label.start();
      this.label.visible = true;
      // Example: icon height 20 gives textTop 28, so a label 60 high makes the box 28 + 60 + 5 =
      // 93 high.
      this.setSize(Math.max(this.icon.getWidth(), this.label.getWidth() + horizontalPadding), textTop + this.label.getHeight() + 5);
      this.icon.setLocation(this.icon.getX(), 5);
      this.label.setLocation(this.label.getX(), textTop);
      // Shift binds looser than minus, so this is half the leftover space; screen width 240 and
      // box width 200 give x 20.
      this.setLocation(this.screen.screenWidth() - this.getWidth() >> 1, this.screen.screenHeight() - this.getHeight() >> 1);
      if (interval != -1) {
         this.label.setRevealCount(0);
      }

      this.interval = interval;
      this.nextTick = BaseCanvas.currentTime() + interval;
   }

   private void dismiss() {
      this.screen.removeNode(this);
   }

   public final boolean onMessage(int message, int param, Object source) throws IOException {
      GroupNode node;
      switch(message) {
      case 4098:
         if ((node = (GroupNode)source).id == 1006) {
            node.onMessage(4100, 135, (Object)null);
         }
         break;
      case 4101:
         // Only flags passing this test move from locked to unlocked, but vibration, sound and
         // dismissal happen for every 4101 message.
         if (this.request.lastBitFlag >= 134217728 || this.request.lastBitFlag == 64 || this.request.lastBitFlag == 2048) {
            this.style.unlockedFlags |= this.request.lastBitFlag;
            this.style.lockedFlags &= ~this.request.lastBitFlag;
         }

         this.request.vibrateOn = true;
         this.screen.playSound(149, 150);
         this.dismiss();
         break;
      case 4102:
      case 4103:
         this.screen.playSound(149, 150);
      }

      return true;
   }
}
