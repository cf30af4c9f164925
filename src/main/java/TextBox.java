import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;

/**
 * Word-wrapped, scrollable text with an optional scroll bar. A '$' in the text forces a line
 * break, and the caret limits how many characters are drawn.
 */
public final class TextBox extends LayoutGroup
{
  /**
   * Fields are read in stream order; the int after textColor is read only to stay aligned.
   */
  final public void readExtra(DataInputStream stream) throws IOException
  {
    // read header
    readHeader(stream);
    layoutMode = LayoutGroup.LAYOUT_ABSOLUTE;

    // read text box settings
    this.fontId = stream.readShort();
    this.effects = stream.readInt();
    this.options = stream.readInt();
    this.alignment = stream.readShort();
    this.textColor = stream.readInt();
    stream.readInt();
    this.thumbColor = stream.readInt();
    this.trackColor = stream.readInt();
    this.outlineColor = stream.readInt();
    this.textId = stream.readShort();
    this.lineSpacing = stream.readShort();
  }

  final public void onStart() throws IOException
  {
    // start and resolve font
    super.onStart();
    font = engine.getFont(fontId);

    // init text line offsets to zero
    firstLine = 0;
    lineCount = 0;
    // 3 px margin on each side.
    lineWidth = this.getWidth() - 6;

    // retrieve text resource by its id
    if (textId != -1)
    {
      // setText resets textId to -1 afterwards, so a later onStart does not reload this
      // resource.
      setTextResource(textId);
    }

    lineHeight = font.getHeight() + lineSpacing;
    // Example: height 100, font height 12, lineSpacing 2 gives 94/14 = 6 lines.
    visibleLines = (this.getHeight() - 6) / lineHeight;

    // stop here if there is no text
    if (text == null)
    {
      // lineCount stays 0 here, which is enough for draw to skip the text.
      return;
    }

    // wrap text into lines
    int textWidth = wrapText(text);

    // needs scroll bar (option 2 disables the bar)
    if (lineCount > visibleLines && hasFlag(2) == false)
    {
      // wrap text again
      lineWidth -= 2;
      textWidth = wrapText(text);
      lineWidth += 2;
    }

    // resize to match content (option 1)
    if (hasFlag(1))
    {
      // resize height to content lines
      int height = 6 + (lineHeight * lineCount) - lineSpacing;
      if (height < this.getHeight())
      {
        // After shrinking, every line is visible, so no scroll bar is needed.
        visibleLines = lineCount;
        this.setSize(this.getWidth(), height);
      }
      // resize width to longest line
      int width = textWidth + 6;
      if (needsScrollBar() && hasFlag(2) == false)
      {
        width += 2;
      }
      if (width < this.getWidth())
      {
        this.setSize(width, this.getHeight());
      }
    }
    // Caret at the end means the whole text is drawn.
    caret = textLength;
  }

  final public void onStop() throws IOException
  {

  }

  final public void draw(ClipPainter painter)
  {
    super.draw(painter);
    painter.translate(bounds.x, bounds.y);

    // text margins
    int defaultXMargin = 3;
    int defaultYMargin = 3;
    int yLocation = defaultYMargin;

    // calculate end line
    int endLine;
    if ((endLine = firstLine + visibleLines) > lineCount)
    {
      endLine = lineCount;
    }

    int drawnChars = 0;
    // loop text lines
    int line = firstLine;
    // An offset equal to the text length marks an empty final line. With lineCount 0 the first
    // test fails before text is touched.
    while (line < endLine && text.length() != lineOffsets[line])
    {
      // check for paragraph
      if (text.charAt(lineOffsets[line]) == '$')
      {
        yLocation += lineHeight;
        line++;
        continue;
      }

      int start = lineOffsets[line];
      int end = lineOffsets[line + 1];
      // wrapText zeroes every slot first, so 0 means the next offset was never written.
      if (end == 0)
      {
        break;
      }
      int len = end - start;
      // Trailing '$' markers are neither drawn nor counted toward the caret.
      while (text.charAt(lineOffsets[line] + len - 1) == '$')
      {
        len--;
      }

      // stop drawing at the caret
      drawnChars += len;
      // Example: caret 10 with lines of 6 and 7 chars gives 13, excess 3, so 4 chars of the second
      // line are drawn.
      if (drawnChars > caret)
      {
        int excess = drawnChars - caret;
        len -= excess;
        if (len <= 0)
        {
          break;
        }
      }

      // draw a line
      drawLine(painter, defaultXMargin, yLocation, lineOffsets[line], len);
      yLocation += lineHeight;
      line++;
    }

    // draw scroll bar
    if (hasFlag(2) == false && needsScrollBar())
    {
      // draw scroll bar
      int scrollBarHeight = this.getHeight() - 6;
      scrollBar.set(this.getWidth() - 2, defaultYMargin, 3, scrollBarHeight);
      painter.fillRect(scrollBar, trackColor);

      // draw thumb
      scrollBar.y = defaultYMargin + (scrollBarHeight * firstLine / lineCount);

      // stretch to bottom
      if ((firstLine + visibleLines) == lineCount)
      {
        // On the last page the thumb reaches the track's end, so integer rounding leaves no gap.
        scrollBar.height = scrollBarHeight + defaultYMargin - scrollBar.y;
      }
      else
      // center to fit visible lines
      {
        scrollBar.height = visibleLines * scrollBarHeight / lineCount;
      }

      // draw scroll thumb
      painter.fillRect(scrollBar, thumbColor);
    }
    painter.translate(-bounds.x, -bounds.y);
  }

  final public void setFirstLine(int line)
  {
    // maxLine is 0 when all lines fit, so no scrolling happens.
    int maxLine = Math.max(0, lineCount - visibleLines);

    int oldLine = firstLine;
    firstLine = BaseGameCanvas.clampInt(line, 0, maxLine);
    if (oldLine != firstLine)
    {
      invalidate();
    }
  }

  final public void scrollDown()
  {
    setFirstLine(firstLine + 1);
  }

  final public void scrollUp()
  {
    setFirstLine(firstLine - 1);
  }

  final public void setText(String text)
  {
    textId = -1;
    int versionOffset;
    // Only the first "%version" is replaced; 8 is its length.
    if ((versionOffset = text.indexOf("%version")) >= 0)
    {
      // replace version macro
      StringBuffer buffer = new StringBuffer();
      buffer.append(text.substring(0, versionOffset));
      buffer.append(engine.midlet.getAppProperty("MIDlet-Version"));
      buffer.append(text.substring(versionOffset + 8));
      this.text = buffer.toString();
    }
    else
    {
      // retrieve text string
      this.text = text;
    }

    if (this.text != null)
    {
      textLength = this.text.length();
    }
    else
    {
      textLength = 0;
    }
  }

  final public void setTextResource(int stringId)
  {
    textId = stringId;
    setText(BaseGameCanvas.getString(textId));
  }

  final public boolean hasFlag(int flag)
  {
    // Bit 1 resizes to content and bit 2 disables the scroll bar (see onStart).
    if ((options & flag) > 0)
    {
      return true;
    }
    return false;
  }

  final public boolean needsScrollBar()
  {
    if (lineCount > visibleLines)
    {
      return true;
    }
    return false;
  }

  /**
   * Fills lineOffsets with each line's start offset and returns the widest line in px. Line 0
   * always starts at 0. Stops at 200 lines, the array size.
   */
  final private int wrapText(String text)
  {
    int start = 0;
    int end = 0;
    int oldEnd = 0;
    int maxWidth = 0;

    // init line offsets
    for (int a = 0; a < 200; a++)
    {
      lineOffsets[a] = 0;
    }

    // render all lines
    lineCount = 1;
    int horizontalSpacing = 0;
    // Text flag bits 1 and 2 widen every line by 1 and 2 px, matching the extra drawing modes in
    // drawLine.
    if ((effects & 1) != 0)
    {
      horizontalSpacing++;
    }
    if ((effects & 2) != 0)
    {
      horizontalSpacing += 2;
    }
    while (true)
    {
      // find last word
      while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '$')
      {
        end++;
      }
      // measure line up to this word
      int lineTextWidth = font.substringWidth(text, start, end - start) + horizontalSpacing;

      // check for new line
      if (end < text.length() && text.charAt(end) == '$' && lineTextWidth <= lineWidth)
      {
        // render word
        end++;

        // add a new line
        lineOffsets[lineCount++] = end;
        start = end;
        oldEnd = end;

        // track maximal width
        if (lineTextWidth > maxWidth)
        {
          maxWidth = lineTextWidth;
        }
      }
      // insert next word in line
      else
        // if end of line is not reached
        if (lineTextWidth < lineWidth)
        {
          // track maximal width
          if (lineTextWidth > maxWidth)
          {
            maxWidth = lineTextWidth;
          }
          // render word
          if (end != text.length())
          {
            oldEnd = end;
          }
          else
          // end of text
          {
            // Records the end of the last line so draw has an end offset for it.
            lineOffsets[lineCount] = end;
          }
          end++;
        }
        else
        // write one line
        {
          // break word in half
          if (oldEnd == start)
          {
            oldEnd = end;
            do
            {
              oldEnd--;
              lineTextWidth = font.substringWidth(text, start, oldEnd - start) + horizontalSpacing;
            }
            while (lineTextWidth > lineWidth);
          }

          // remove leading spaces
          while (oldEnd < text.length() && text.charAt(oldEnd) == ' ')
          {
            oldEnd++;
          }
          // set line offsets
          lineOffsets[lineCount] = oldEnd;
          lineCount++;
          lineTextWidth = font.substringWidth(text, start, oldEnd - start) + horizontalSpacing;
          start = oldEnd;
          end = oldEnd;
          oldEnd = end;

          // track maximal width
          if (lineTextWidth > maxWidth)
          {
            maxWidth = lineTextWidth;
          }
        }
      // until end of text or array is full
      if (end >= text.length() || lineCount >= 200)
      {
        break;
      }
    }
    return maxWidth;
  }

  final private void drawLine(ClipPainter painter, int x, int y, int offset, int length)
  {
    // resolve line width
    int width = font.substringWidth(text, offset, length);

    // resolve color
    int clr = textColor;
    int shadow = outlineColor;

    if (text != null)
    {
      // adjust horizontal position
      switch (alignment)
      {
        // center text
        case 1:
          // Adding 1 before halving rounds up. Example: lineWidth 100, text 57 gives 44>>1 = 22.
          x = x + (lineWidth - width + 1 >> 1);
          break;

        // right text
        case 2:
          x = x + (lineWidth - width);
          break;

        // left text
        default:
          break;
      }

      // drawing mode from text flags
      int mode = 0;
      if ((effects & 1) != 0)
      {
        mode = 1;
      }
      else
        if ((effects & 2) != 0)
        {
          mode = 2;
        }
      // render string with outline
      painter.drawOutlinedString(font, text, offset, length, mode, clr, shadow, x - 1, y + 2);
    }
  }

  final public void setCaret(int caret)
  {
    // Values outside 0..textLength are ignored.
    if (this.caret != caret)
    {
      if (caret >= 0 && caret <= textLength)
      {
        this.caret = caret;
        this.invalidate();
      }
    }
  }

  public int alignment; // text alignment mode
  public int textColor; // text color

  private Rect scrollBar = new Rect(); // scroll bar

  private int trackColor; // scroll bar track
  private int thumbColor; // scroll bar thumb

  private int[] lineOffsets = new int[200]; // line offsets array
  private int textId; // text resource id, -1 if none
  private int firstLine; // first visible line index
  private int lineCount; // count of text lines in text box
  private int visibleLines; // visible lines count
  private int lineHeight; // line height reported by font
  private int lineWidth; // text lines render width

  private Font font; // text font

  public int fontId; // text font identifier
  public int effects; // text enhancements flags
  private int options; // options like auto size
  private int lineSpacing; // wrapped lines spacing

  public int textLength; // text length
  public int caret; // text caret
  private String text; // text string
  private int outlineColor; // text outline color

  /**
   * Creates a text box.
   */
  public TextBox(BaseGameCanvas engine)
  {
    super(engine, LayoutGroup.LAYOUT_ABSOLUTE);
    this.kind = Widget.TEXT_BOX;
  }
}
