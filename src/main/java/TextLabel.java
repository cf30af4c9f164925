import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;

/**
 * Label whose text comes either from a literal string or from a string id looked up through
 * BaseGameCanvas.getString. When autoSize is set, its size is derived from the font.
 */
public final class TextLabel
  extends Widget
{
  private static Rect clipRect = new Rect();
  public Font font;
  public int x;
  public String text;
  private int alignment;
  private int textLength;
  private int width;
  private int height;
  private int offset;
  public int backgroundColor;
  public int foregroundColor;
  private int textId;
  public int flags3;
  private int fontId;
  private boolean autoSize;
  
  public TextLabel(BaseGameCanvas paramBaseGameCanvas)
  {
    super(paramBaseGameCanvas);
    this.textId = -1;
    this.autoSize = true;
    // Default colours are packed RGB: white background (0xFFFFFF) and red text (0xFF0000).
    this.backgroundColor = 16777215;
    this.foregroundColor = 16711680;
    this.kind = 1;
  }
  
  /**
   * Array layout matches the field order read by readExtra: x, background, foreground, flags3,
   * alignment, textId, fontId, then autoSize as nonzero.
   */
  public TextLabel(BaseGameCanvas paramBaseGameCanvas, int[] paramArrayOfInt)
  {
    super(paramBaseGameCanvas);
    this.x = paramArrayOfInt[0];
    this.backgroundColor = paramArrayOfInt[1];
    this.foregroundColor = paramArrayOfInt[2];
    this.flags3 = paramArrayOfInt[3];
    this.alignment = paramArrayOfInt[4];
    this.textId = paramArrayOfInt[5];
    this.fontId = paramArrayOfInt[6];
    this.autoSize = (paramArrayOfInt[7] != 0);
    this.text = null;
    this.kind = 1;
  }
  
  public final void setText(String paramString, boolean paramBoolean)
    throws IOException
  {
    if (paramString == null) {
      return;
    }
    // This is an identity test, not equals. Passing the current instance keeps textId, while any
    // other instance is copied and textId becomes -1.
    if (paramString != this.text)
    {
      this.text = new String(paramString);
      this.textLength = paramString.length();
      this.textId = -1;
    }
    // Resizing needs a font, which is null before onStart and after onStop.
    if ((paramBoolean) && (this.font != null))
    {
      // One pixel of padding on each side. A 40 px string gives width 42, or 43 when centred.
      this.width = (this.font.stringWidth(paramString) + 2);
      if (this.alignment == 1) {
        this.width += 1;
      }
      if ((this.flags3 & 0x1) != 0) {
        this.offset += 1;
      } else if ((this.flags3 & 0x2) != 0) {
        this.offset += 2;
      }
      this.height = (this.font.getHeight() + 2);
      setPosition(this.width, this.height);
    }
  }
  
  public final void setTextId(int paramInt, boolean paramBoolean)
    throws IOException
  {
    this.textId = paramInt;
    if (paramInt == -1)
    {
      setText("", paramBoolean);
      return;
    }
    setText(BaseGameCanvas.getString(paramInt), paramBoolean);
    // setText clears textId for a new string; the id is kept so onStart resolves it again.
    this.textId = paramInt;
  }
  
  public final void draw(ClipPainter paramClipPainter)
  {
    int i = getX();
    int j = getY();
    // Drawing below uses widget-local coordinates. The translate back at the end must stay paired
    // with this one.
    paramClipPainter.translate(i, j);
    if ((this.flags3 & 0x4) != 0)
    {
      clipRect.set(0, 0, this.width, this.height);
      paramClipPainter.fillRect(clipRect, this.backgroundColor);
    }
    String str;
    int m;
    int n;
    // With no literal text, the string is resolved and measured on every draw. Otherwise the text
    // width is recovered as width minus the 2 px padding.
    if (((str = this.text) == null) && (this.textId >= 0))
    {
      str = BaseGameCanvas.getString(this.textId);
      this.textLength = str.length();
      m = this.font.substringWidth(str, 0, this.textLength);
    }
    else
    {
      m = this.width - 2;
    }
    if (str != null)
    {
      // Left alignment and any unknown alignment value start 1 px in.
      n = 1;
      switch (this.alignment)
      {
      case 0: 
        break;
      case 1: 
        // Centred start is (width - m + 1) >> 1. Width 43 with m 40 gives 2.
        n = this.width - m + 1 >> 1;
        break;
      case 2: 
        n = this.width - m;
      }
      int k = 0;
      if ((this.flags3 & 0x1) != 0) {
        k = 1;
      } else if ((this.flags3 & 0x2) != 0) {
        k = 2;
      }
      paramClipPainter.drawText(this.font, str, k, this.x, this.foregroundColor, n, 1);
    }
    paramClipPainter.translate(-i, -j);
  }
  
  /**
   * Read order is the stream format. The first four fields are ints, the next three are shorts and
   * the last is a boolean.
   */
  public final void readExtra(DataInputStream paramDataInputStream)
    throws IOException
  {
    this.x = paramDataInputStream.readInt();
    this.backgroundColor = paramDataInputStream.readInt();
    this.foregroundColor = paramDataInputStream.readInt();
    this.flags3 = paramDataInputStream.readInt();
    this.alignment = paramDataInputStream.readShort();
    this.textId = paramDataInputStream.readShort();
    this.fontId = paramDataInputStream.readShort();
    this.autoSize = paramDataInputStream.readBoolean();
  }
  
  public final void onStart()
    throws IOException
  {
    // The font is resolved here, so setText can size the label. A nonnegative textId takes
    // precedence over literal text.
    this.font = this.engine.getFont(this.fontId);
    if (this.textId >= 0)
    {
      setTextId(this.textId, this.autoSize);
      return;
    }
    setText(this.text, this.autoSize);
  }
  
  public final void onStop()
  {
    this.font = null;
    this.textLength = 0;
  }
}
