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
    this.spriteType = stream.readShort();
    this.spriteVariant = stream.readShort();
    this.paramA = stream.readShort();
    this.paramB = stream.readShort();
    this.paramC = stream.readShort();
    this.paramD = stream.readShort();
    this.mode = stream.readByte();
    this.scale = stream.readByte();
    stream.readByte();
    stream.readBoolean();
    frame = 0;
  }

  /**
   * A new sprite is loaded on every start; onStop releases it.
   */
  final public void onStart() throws IOException
  {
    // reload sprite
    sprite = engine.loadSprite(spriteType, spriteVariant, paramA, paramB, paramC, paramD);

    // set mode
    sprite.setSequence(mode, frame);

    // set frame
    sprite.updateTime(frame);
    sprite.setFrame(scale);

    // center on local boundaries
    Rect bounds = sprite.localRect;
    // Shifts the sprite so its local rect's top-left lands on the widget origin; the widget is
    // then sized to the sprite.
    sprite.setPosition(-bounds.x, -bounds.y);
    this.setPosition(sprite.getWidth(), sprite.getHeight());
  }

  final public void onStop() throws IOException
  {
    sprite = null;
  }

  private AnimatedSprite sprite; // widget sprite
  private int mode = -1;
  private int frame; // sprite frame;
  private int scale;
  private int spriteType; // sprite type
  private int spriteVariant; // sprite variant
  private int paramA;
  private int paramB;
  private int paramC;
  private int paramD;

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
