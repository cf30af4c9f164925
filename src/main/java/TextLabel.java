/*
 * Draws a single line of text, with an optional filled background and a drawing mode picked from
 * the effects bits, and sizes itself from the font when autoSize is set. Settings come from the
 * array constructor or from readExtra. onStart then fetches the font and resolves textId into
 * text, while onStop drops the font, so draw needs onStart to have run. A label can hold a literal
 * string or a resource id; setTextId keeps the id, while setText with a different string clears
 * it.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;

public final class TextLabel
  extends Widget
{
  /**
   * This rectangle is shared by every label and is overwritten on each draw before use.
   */
  private static Rect backgroundRect = new Rect();
  public Font font;
  public int textColor;
  public String text;
  private int alignment;
  private int textLength;
  private int width;
  private int height;
  private int offset;
  public int backgroundColor;
  public int outlineColor;
  private int textId;
  public int effects;
  private int fontId;
  private boolean autoSize;
  
  public TextLabel(BaseGameCanvas engine)
  {
    super(engine);
    this.textId = -1;
    this.autoSize = true;
    // Default colours are packed RGB: white background (0xFFFFFF) and red outline (0xFF0000).
    this.backgroundColor = 16777215;
    this.outlineColor = 16711680;
    this.kind = 1;
  }
  
  /**
   * Array layout matches the field order read by readExtra: text, background and outline colour,
   * effects, alignment, textId, fontId, then autoSize as nonzero.
   */
  public TextLabel(BaseGameCanvas engine, int[] settings)
  {
    super(engine);
    this.textColor = settings[0];
    this.backgroundColor = settings[1];
    this.outlineColor = settings[2];
    this.effects = settings[3];
    this.alignment = settings[4];
    this.textId = settings[5];
    this.fontId = settings[6];
    this.autoSize = (settings[7] != 0);
    this.text = null;
    this.kind = 1;
  }
  
  public final void setText(String text, boolean resize)
    throws IOException
  {
    if (text == null) {
      return;
    }
    // This compares references: passing the label's own text back skips the copy and keeps textId.
    if (text != this.text)
    {
      this.text = new String(text);
      this.textLength = text.length();
      this.textId = -1;
    }
    if ((resize) && (this.font != null))
    {
      // Text is drawn at x 1, so the extra 2 px pads both sides, and centre alignment adds 1 more.
      // For example, a 40 px string gives width 42, or 43 when centred.
      this.width = (this.font.stringWidth(text) + 2);
      if (this.alignment == 1) {
        this.width += 1;
      }
      if ((this.effects & 0x1) != 0) {
        this.offset += 1;
      } else if ((this.effects & 0x2) != 0) {
        this.offset += 2;
      }
      // Height is the font height plus 1 px above and below, because draw places the text at y 1.
      this.height = (this.font.getHeight() + 2);
      setSize(this.width, this.height);
    }
  }
  
  public final void setTextId(int textId, boolean resize)
    throws IOException
  {
    this.textId = textId;
    if (textId == -1)
    {
      setText("", resize);
      return;
    }
    setText(BaseGameCanvas.getString(textId), resize);
    // setText clears textId for a new string; the id is kept so onStart resolves it again.
    this.textId = textId;
  }
  
  public final void draw(ClipPainter painter)
  {
    int left = getX();
    int top = getY();
    painter.translate(left, top);
    if ((this.effects & 0x4) != 0)
    {
      backgroundRect.set(0, 0, this.width, this.height);
      painter.fillRect(backgroundRect, this.backgroundColor);
    }
    String str;
    int textWidth;
    int textX;
    // Without a stored string, the id is resolved on every draw and measured with the font.
    // Otherwise width minus 2 is taken as the text width, which matches the text only when setText
    // sized the label.
    if (((str = this.text) == null) && (this.textId >= 0))
    {
      str = BaseGameCanvas.getString(this.textId);
      this.textLength = str.length();
      textWidth = this.font.substringWidth(str, 0, this.textLength);
    }
    else
    {
      textWidth = this.width - 2;
    }
    if (str != null)
    {
      textX = 1;
      switch (this.alignment)
      {
      case 0: 
        break;
      case 1: 
        // Centred start is (width - textWidth + 1) >> 1. Width 43 with textWidth 40 gives 2.
        textX = this.width - textWidth + 1 >> 1;
        break;
      // For right alignment, width 43 with textWidth 40 gives a start of 3.
      case 2: 
        textX = this.width - textWidth;
      }
      int mode = 0;
      // Bit 0x1 takes precedence when both bits are set.
      if ((this.effects & 0x1) != 0) {
        mode = 1;
      } else if ((this.effects & 0x2) != 0) {
        mode = 2;
      }
      painter.drawText(this.font, str, mode, this.textColor, this.outlineColor, textX, 1);
    }
    painter.translate(-left, -top);
  }
  
  public final void readExtra(DataInputStream stream)
    throws IOException
  {
    this.textColor = stream.readInt();
    this.backgroundColor = stream.readInt();
    this.outlineColor = stream.readInt();
    this.effects = stream.readInt();
    this.alignment = stream.readShort();
    this.textId = stream.readShort();
    this.fontId = stream.readShort();
    this.autoSize = stream.readBoolean();
  }
  
  public final void onStart()
    throws IOException
  {
    this.font = this.engine.getFont(this.fontId);
    if (this.textId >= 0)
    {
      setTextId(this.textId, this.autoSize);
      return;
    }
    // setText returns at once for null, so a label with neither text nor id keeps its current
    // size.
    setText(this.text, this.autoSize);
  }
  
  public final void onStop()
  {
    this.font = null;
    this.textLength = 0;
  }
}
