import java.io.DataInputStream;
import java.io.IOException;

/**
 * Widget that displays a sprite.
 */
public final class SpriteWidget extends Widget
{
  final public void draw(ClipPainter painter)
  {
    // sprite is null before the first start and after stop; nothing is drawn then.
    if (sprite != null)
    {
      painter.translate(bounds.x, bounds.y);
      sprite.paint(painter);
      painter.translate(-bounds.x, -bounds.y);
    }
  }

  /**
   * Read in stream order; the last byte and boolean are read only to stay aligned.
   */
  final public void readExtra(DataInputStream stream) throws IOException
  {
    // read sprite info
    this.imageName = stream.readShort();
    this.imageIndex = stream.readShort();
    this.maskName = stream.readShort();
    this.maskIndex = stream.readShort();
    this.sheetName = stream.readShort();
    this.sheetIndex = stream.readShort();
    this.sequence = stream.readByte();
    this.frame = stream.readByte();
    stream.readByte();
    stream.readBoolean();
    startTime = 0;
  }

  /**
   * A new sprite is loaded on every start; onStop releases it.
   */
  final public void onStart() throws IOException
  {
    // reload sprite
    sprite = engine.loadSprite(imageName, imageIndex, maskName, maskIndex, sheetName, sheetIndex);

    // set sequence
    sprite.setSequence(sequence, startTime);

    // set frame
    sprite.updateTime(startTime);
    sprite.setFrame(frame);

    // center on local boundaries
    Rect bounds = sprite.frameRect;
    // Shifts the sprite so its local rect's top-left lands on the widget origin; the widget is
    // then sized to the sprite.
    sprite.setPosition(-bounds.x, -bounds.y);
    this.setSize(sprite.getWidth(), sprite.getHeight());
  }

  final public void onStop() throws IOException
  {
    sprite = null;
  }

  private AnimatedSprite sprite; // widget sprite
  private int sequence = -1;
  private int startTime; // sequence start time
  private int frame;
  private int imageName; // sprite image name
  private int imageIndex; // sprite image index
  private int maskName;
  private int maskIndex;
  private int sheetName;
  private int sheetIndex;

  /**
   * Creates a sprite widget.
   * 
   * @param engine The owning engine
   */
  public SpriteWidget(BaseGameCanvas engine)
  {
    super(engine);
    this.kind = Widget.SPRITE_WIDGET;
  }
}
