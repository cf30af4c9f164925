/*
 * Holds one positioned UI element whose bounds, flags and layout settings are read from a stream
 * in a fixed order. Subclasses add their own data and start/stop behaviour through the loadExtra,
 * onStart and onStop hooks. Position comes from updateLayout, which places the bounds against the
 * owning GroupNode, the screen or a parent Dialog. The size, offset and layout setters rerun it,
 * and the owner then lays out its children again.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class Dialog {
   public BaseCanvas screen;
   public GroupNode owner;
   public Dialog parent;
   public Dialog next;
   public int type;
   public int id;
   public int tag;
   public Rect bounds = new Rect();
   public int data;
   public boolean active;
   public boolean focusable;
   public boolean visible;
   public int offsetX;
   public int offsetY;
   public int layoutModeH;
   public int layoutModeV;
   public int refModeH;
   public int refModeV;

   public Dialog(BaseCanvas screen) {
      this.screen = screen;
      this.type = -1;
      this.id = -1;
      this.focusable = true;
      this.visible = true;
   }

   /**
    * Reads a fixed record: int tag, four shorts for the bounds, int data, the visible flag, six
    * shorts for the layout modes, reference modes and offsets, then the focusable flag. Any
    * subclass data that follows must be read by loadExtra. Layout is not recomputed here, so the
    * bounds stay as read until a setter or updateLayout runs.
    */
   public final void load(DataInputStream stream) throws IOException {
      this.tag = stream.readInt();
      this.bounds.x = stream.readShort();
      this.bounds.y = stream.readShort();
      this.bounds.width = stream.readShort();
      this.bounds.height = stream.readShort();
      this.data = stream.readInt();
      this.visible = stream.readBoolean();
      this.layoutModeH = stream.readShort();
      this.layoutModeV = stream.readShort();
      this.refModeH = stream.readShort();
      this.refModeV = stream.readShort();
      this.offsetX = stream.readShort();
      this.offsetY = stream.readShort();
      this.focusable = stream.readBoolean();
      this.loadExtra(stream);
   }

   public void attach(ClipCanvas canvas) {
   }

   /**
    * The hook runs before active is set, so if onStart throws the dialog stays inactive; stop
    * likewise clears active only after onStop returns.
    */
   public final void start() throws IOException {
      this.onStart();
      this.active = true;
   }

   public final void stop() throws IOException {
      this.onStop();
      this.active = false;
   }

   /**
    * Not final, so subclasses may override it; like setOffset and setLayout it reruns
    * updateLayout, which also lays out the owner's children again.
    */
   public void setSize(int width, int height) {
      this.bounds.width = width;
      this.bounds.height = height;
      this.updateLayout();
   }

   public final void setOffset(int x, int y) {
      this.offsetX = x;
      this.offsetY = y;
      this.updateLayout();
   }

   public final void setLayout(int modeH, int modeV) {
      this.layoutModeH = modeH;
      this.layoutModeV = modeV;
      this.updateLayout();
   }

   // positions the bounds relative to the owner, the screen or the parent node
   public final void updateLayout() {
      int anchorX;
      int anchorY;
      // A mode of 0 leaves x as loaded or set. The anchor is the point inside the dialog that
      // lands on the target: with refModeH 0 it follows the layout mode (half width for 2 and 5,
      // full width for 3 and 4); refModeH 2 and 3 force half and full width; any other value uses
      // the left edge.
      if (this.layoutModeH != 0) {
         anchorX = 0;
         switch(this.refModeH) {
         case 0:
            switch(this.layoutModeH) {
            case 2:
            case 5:
               anchorX = this.bounds.width >> 1;
               break;
            case 3:
            case 4:
               anchorX = this.bounds.width;
            }
            break;
         case 2:
            anchorX = this.bounds.width >> 1;
            break;
         case 3:
            anchorX = this.bounds.width;
         }

         // Example: mode 2, refModeH 0, width 40, no owner, screen width 240, offset 0 gives
         // anchor 20 and x = -20 + 120 = 100, centring the dialog. Modes 2 and 3 use the owner if
         // set, else the screen; modes 4 to 6 use the parent and add nothing when it is null; mode
         // 1 adds nothing.
         this.bounds.x = -anchorX + this.offsetX;
         switch(this.layoutModeH) {
         case 2:
            if (this.owner != null) {
               this.bounds.x += this.owner.getWidth() >> 1;
            } else {
               this.bounds.x += this.screen.screenWidth() >> 1;
            }
            break;
         case 3:
            if (this.owner != null) {
               this.bounds.x += this.owner.getWidth();
            } else {
               this.bounds.x += this.screen.screenWidth();
            }
            break;
         case 4:
            if (this.parent != null) {
               this.bounds.x += this.parent.getX();
            }
            break;
         case 5:
            if (this.parent != null) {
               this.bounds.x += this.parent.getX() + (this.parent.getWidth() >> 1);
            }
            break;
         case 6:
            if (this.parent != null) {
               this.bounds.x += this.parent.getX() + this.parent.getWidth();
            }
         }
      }

      // The vertical pass mirrors the horizontal one, using height, refModeV, offsetY and the
      // owner's or screen's height.
      if (this.layoutModeV != 0) {
         anchorY = 0;
         switch(this.refModeV) {
         case 0:
            switch(this.layoutModeV) {
            case 2:
            case 5:
               anchorY = this.bounds.height >> 1;
               break;
            case 3:
            case 4:
               anchorY = this.bounds.height;
            }
            break;
         case 2:
            anchorY = this.bounds.height >> 1;
            break;
         case 3:
            anchorY = this.bounds.height;
         }

         this.bounds.y = -anchorY + this.offsetY;
         switch(this.layoutModeV) {
         case 2:
            if (this.owner != null) {
               this.bounds.y += this.owner.getHeight() >> 1;
            } else {
               this.bounds.y += this.screen.screenHeight() >> 1;
            }
            break;
         case 3:
            if (this.owner != null) {
               this.bounds.y += this.owner.getHeight();
            } else {
               this.bounds.y += this.screen.screenHeight();
            }
            break;
         case 4:
            if (this.parent != null) {
               this.bounds.y += this.parent.getY();
            }
            break;
         case 5:
            if (this.parent != null) {
               this.bounds.y += this.parent.getY() + (this.parent.getHeight() >> 1);
            }
            break;
         case 6:
            if (this.parent != null) {
               this.bounds.y += this.parent.getY() + this.parent.getHeight();
            }
         }
      }

      // The owner lays out its children after every recompute, even when both modes are 0 and
      // nothing moved.
      if (this.owner != null) {
         this.owner.layoutChildren();
      }

   }

   /**
    * A dialog without an owner must itself be a GroupNode, since the cast would throw
    * ClassCastException for any other type.
    */
   public void invalidate() {
      if (this.owner != null) {
         this.owner.clipTo(this);
      } else {
         ((GroupNode)this).invalidate();
      }

   }

   public void loadExtra(DataInputStream stream) throws IOException {
   }

   public void onStart() throws IOException {
   }

   public void onStop() throws IOException {
   }

   /**
    * Moves the bounds directly without updateLayout or notifying the owner; a later updateLayout
    * overwrites any axis whose layout mode is non-zero.
    */
   public final void translate(int dx, int dy) {
      this.bounds.x += dx;
      this.bounds.y += dy;
   }

   public final void setLocation(int x, int y) {
      this.bounds.x = x;
      this.bounds.y = y;
   }

   public final int getX() {
      return this.bounds.x;
   }

   public final int getY() {
      return this.bounds.y;
   }

   public final int getWidth() {
      return this.bounds.width;
   }

   public final int getHeight() {
      return this.bounds.height;
   }
}
