/*
 * Leaf node that shows one Frame built by the owning canvas from a source region and a target size
 * read from a stream. readData stores the values, onLoad builds the frame and sets the node's size
 * from it, and onUnload drops it. Painting moves the canvas to the node's position and does
 * nothing while no frame is loaded.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class SpriteNode extends Dialog {
   private Frame frame;
   private int startFrame;
   private int srcX;
   public int srcY;
   private int srcWidth;
   public int srcHeight;
   private int dstWidth;
   private int dstHeight;
   private int index = -1;
   private int mode;
   private int variant;

   public SpriteNode(BaseCanvas owner) {
      super(owner);
      // Kind 2 marks this node type.
      this.kind = 2;
   }

   public final void paint(ClipCanvas canvas) {
      if (this.frame != null) {
         canvas.translate(this.area.x, this.area.y);
         this.frame.paint(canvas);
         canvas.translate(-this.area.x, -this.area.y);
      }

   }

   public final void readData(DataInputStream stream) throws IOException {
      this.srcX = stream.readShort();
      this.srcY = stream.readShort();
      this.srcWidth = stream.readShort();
      this.srcHeight = stream.readShort();
      this.dstWidth = stream.readShort();
      this.dstHeight = stream.readShort();
      this.index = stream.readByte();
      this.mode = stream.readByte();
      this.variant = stream.readByte();
      // This byte is read only to keep the stream aligned and is discarded; startFrame is always
      // 0.
      stream.readBoolean();
      this.startFrame = 0;
   }

   public final void onLoad() throws IOException {
      // Variant 1 asks the owner for a variant frame; any other value gives a plain frame.
      if (this.variant == 1) {
         this.frame = this.owner.createVariantFrame(this.srcX, this.srcY, this.srcWidth, this.srcHeight, this.dstWidth, this.dstHeight);
      } else {
         this.frame = this.owner.createFrame(this.srcX, this.srcY, this.srcWidth, this.srcHeight, this.dstWidth, this.dstHeight);
      }

      this.frame.setAnimation(this.index, this.startFrame);
      this.frame.setFrame(this.startFrame);
      this.frame.setMode(this.mode);
      Rect bounds = this.frame.bounds;
      // The frame is moved so that its bounds start at (0,0), letting its width and height serve
      // as the node size.
      this.frame.translate(-bounds.x, -bounds.y);
      this.setSize(this.frame.getWidth(), this.frame.getHeight());
   }

   public final void onUnload() throws IOException {
      this.frame = null;
   }
}
