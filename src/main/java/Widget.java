import java.io.DataInputStream;
import java.io.IOException;

/**
 * Base class for widget classes.
 */
public class Widget
{
  // widget types
  public static final int SPRITE_WIDGET = 2;
  public static final int CAROUSEL_MENU = 3;
  public static final int TEXT_BOX = 4;

  // anchor modes
  public static final int ANCHOR = 0;
  public static final int FLOW_DOWN = 6; // placed after the previous widget

  // inner sentinels
  public static final int NO_ANCHOR = 0;

  /**
   * Reads menu widget settings from a stream
   * 
   * @param stream The input stream to read widget info from
   * @throws IOException
   */
  public final void read(DataInputStream stream) throws IOException
  {
    // Common fields are read in stream order, then readExtra reads the subclass data that follows.
    userData = stream.readInt();
    this.bounds.x = stream.readShort();
    this.bounds.y = stream.readShort();
    this.bounds.width = stream.readShort();
    this.bounds.height = stream.readShort();
    flags = stream.readInt();
    visible = stream.readBoolean();
    anchorX = stream.readShort();
    anchorY = stream.readShort();
    alignX = stream.readShort();
    alignY = stream.readShort();
    offsetX = stream.readShort();
    offsetY = stream.readShort();
    focusable = stream.readBoolean();
    readExtra(stream);
  }

  public void draw(ClipPainter painter)
  {

  }

  /**
   * Handles menu start.
   * 
   */
  public final void start() throws IOException
  {
    // started turns true only after onStart returns, so code called during onStart still sees
    // false.
    onStart();
    started = true;
  }

  public final void stop() throws IOException
  {
    onStop();
    started = false;
  }

  public void setSize(int w, int h)
  {
    bounds.width = w;
    bounds.height = h;
    // Size drives the alignment shifts, so position is recomputed.
    updateBounds();
  }

  public final void setOffset(int x, int y)
  {
    offsetX = x;
    offsetY = y;
    updateBounds();
  }

  public final void setAnchor(int x, int y)
  {
    anchorX = x;
    anchorY = y;
    updateBounds();
  }

  /**
   * x and y are each the offset, minus an alignment shift taken from the widget's own size, plus a
   * base from the parent, screen or previous sibling. Example: anchorX 2, alignX 0, width 40,
   * parent 200, offsetX 5 gives -20+5+100 = 85. Anchor 0 leaves that axis untouched.
   */
  final public void updateBounds()
  {
    // update X location
    if (anchorX != Widget.NO_ANCHOR)
    {
      // align item center/side
      int shiftX = 0;
      switch (alignX)
      {
        // alignment follows the anchor mode
        case 0:
          switch (anchorX)
          {
            case 1:
              // Mode 1 keeps the current x, so the result is the old x plus offsetX.
              shiftX = -bounds.x;
              break;
            case 2:
            case 5:
              shiftX = bounds.width >> 1;
              break;
            case 3:
            case 4:
              shiftX = bounds.width;
              break;
          }
          break;
        case 2:
          shiftX = bounds.width >> 1;
          break;
        case 3:
          shiftX = bounds.width;
          break;
      }
      bounds.x = -shiftX + offsetX;

      // adjust location according to anchor
      switch (anchorX)
      {
        // center of parent or screen
        case 2:
          if (parent != null)
          {
            bounds.x += parent.getWidth() >> 1;
          }
          else
          {
            bounds.x += engine.screenWidth() >> 1;
          }
          break;

        // right side of parent or screen
        case 3:
          if (parent != null)
          {
            bounds.x += parent.getWidth();
          }
          else
          {
            bounds.x += engine.screenWidth();
          }
          break;

        // start of previous widget
        case 4:
          if (previous != null)
          {
            bounds.x += previous.getX();
          }
          break;

        // center of previous widget
        case 5:
          if (previous != null)
          {
            bounds.x += previous.getX() + (previous.getWidth() >> 1);
          }
          break;

        // end of previous widget
        case Widget.FLOW_DOWN:
          if (previous != null)
          {
            bounds.x += previous.getX() + previous.getWidth();
          }
          break;
      }
    }

    // update Y location
    if (anchorY != Widget.NO_ANCHOR)
    {
      int shiftY = 0;
      switch (alignY)
      {
        // alignment follows the anchor mode
        case 0:
          switch (anchorY)
          {
            case 2:
            case 5:
              shiftY = bounds.height >> 1;
              break;
            case 3:
            case 4:
              shiftY = bounds.height;
              break;
          }
          break;
        case 2:
          shiftY = bounds.height >> 1;
          break;
        case 3:
          shiftY = bounds.height;
          break;
      }
      // For y, mode 1 has no case in either switch, so y becomes offsetY alone.
      bounds.y = -shiftY + offsetY;

      switch (anchorY)
      {
        // center of parent or screen
        case 2:
          if (parent != null)
          {
            bounds.y += parent.getHeight() >> 1;
          }
          else
          {
            // Unlike the x axis, which uses screenWidth, y is based on viewHeight.
            bounds.y += engine.viewHeight() >> 1;
          }
          break;

        // bottom of parent or screen
        case 3:
          if (parent != null)
          {
            bounds.y += parent.getHeight();
          }
          else
          {
            bounds.y += engine.viewHeight();
          }
          break;

        // top of previous widget
        case 4:
          if (previous != null)
          {
            bounds.y += previous.getY();
          }
          break;

        // center of previous widget
        case 5:
          if (previous != null)
          {
            bounds.y += previous.getY() + (previous.getHeight() >> 1);
          }
          break;

        // bottom of previous widget
        case Widget.FLOW_DOWN:
          if (previous != null)
          {
            bounds.y += previous.getY() + previous.getHeight();
          }
          break;
      }
    }

    // relayout parent too
    if (parent != null)
    {
      // Every setter relays out the parent, so setting offset and anchor separately costs two
      // passes.
      parent.layoutChildren();
    }
  }

  public void invalidate()
  {
    if (parent != null)
    {
      // A widget with no parent must be a LayoutGroup; any other type throws ClassCastException
      // here.
      parent.updateChildRect(this);
    }
    else
    {
      ((LayoutGroup)this).invalidate();
    }
  }

  /**
   * Reads extra widget settings from a stream
   * 
   * @param stream The input stream to read widget info from
   * @throws IOException
   */
  public void readExtra(DataInputStream stream) throws IOException
  {

  }

  public void onStart() throws IOException
  {

  }

  public void onStop() throws IOException
  {

  }

  /**
   * Translates this widget by adding dx to its x coordinate and adding dy to
   * its y coordinate.
   * 
   * @param dx the distance to add to the x coordinate
   * @param dy the distance to add to the y coordinate
   */
  public final void translate(int dx, int dy)
  {
    // Does not call updateBounds; the next layout of an anchored widget overwrites this.
    bounds.x += dx;
    bounds.y += dy;
  }

  /**
   * Sets the location of the widget. size remains unchanged
   * 
   * @param x the new x coordinate this widget
   * @param y the new y coordinate of this widget
   */
  public final void setLocation(int x, int y)
  {
    // Like translate, the next updateBounds overwrites this on anchored axes.
    bounds.x = x;
    bounds.y = y;
  }

  /**
   * Returns the x coordinate of the bounding widget.
   * 
   * @return the returns the x coordinate of the rectangle
   * @see #setLocation
   */
  public final int getX()
  {
    return bounds.x;
  }

  /**
   * Returns the y coordinate of the bounding widget.
   * 
   * @return the returns the y coordinate of the rectangle
   * @see #setLocation
   */
  public final int getY()
  {
    return bounds.y;
  }

  /**
   * Returns the width of the bounding widget.
   * 
   * @return the returns the width of the widget
   * @see #setSize
   */
  public final int getWidth()
  {
    return bounds.width;
  }

  /**
   * Returns the height of the bounding widget.
   * 
   * @return the returns the height of the widget
   * @see #setSize
   */
  public final int getHeight()
  {
    return bounds.height;
  }

  public int kind; // widget kind
  public boolean visible; // visibility flag
  public boolean started;

  public boolean focusable; // solid widget focus policy
  public int index;
  public int userData; // user data
  public BaseGameCanvas engine; // back reference to engine

  public int anchorX; // menu anchor mode
  public int anchorY; // menu anchor mode
  public int alignX; // alignment mode
  public int alignY; // alignment mode
  public int offsetX; // menu anchor mode offset
  public int offsetY; // menu anchor mode offset
  public Rect bounds = new Rect(); // widget bounds
  public int flags; // user defined flags

  public LayoutGroup parent;
  public Widget previous;
  public Widget next;

  /**
   * Creates an uninitialized menu widget.
   */
  public Widget(BaseGameCanvas engine)
  {
    this.engine = engine;
    // -1 until a subclass sets its kind or an index is assigned.
    this.kind = -1;
    this.index = -1;
    this.focusable = true;
    this.visible = true;
  }
}
