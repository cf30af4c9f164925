import java.io.DataInputStream;
import java.io.IOException;

/**
 * Vertical menu showing a window of visibleCount items that always contains the selection. Items
 * live in one child group, chained top to bottom.
 */
public final class CarouselMenu extends LayoutGroup
{
  final public void setPosition(int w, int h)
  {
    super.setPosition(w, h);
    // The visible window depends on the current height, so a resize recomputes it, but only once
    // the menu is running.
    if (started)
    {
      scrollTo(0);
    }
  }

  final public void setSelectedIndex(int index)
  {
    if (index == selectedIndex)
    {
      return;
    }
    // The old item can be absent, e.g. on the first call from onStart where selectedIndex is -1.
    TextLabel oldItem = (TextLabel)items.getChild(selectedIndex);
    TextLabel newItem = (TextLabel)items.getChild(index);

    if (oldItem != null)
    {
      // The outgoing item is restored to the focus* values that onStart gives every item; the new
      // selection takes the normal* values.
      oldItem.x = focusX;
      oldItem.backgroundColor = focusY;
      oldItem.foregroundColor = focusWidth;
      oldItem.flags3 = focusHeight;
      updateChildRect(oldItem);
    }
    if (newItem != null)
    {
      newItem.x = normalX;
      newItem.backgroundColor = normalY;
      newItem.foregroundColor = normalWidth;
      newItem.flags3 = normalHeight;
      updateChildRect(newItem);
    }
    // Must be stored before scrollTo, which moves the window to keep selectedIndex visible.
    selectedIndex = index;
    scrollTo(0);
  }

  final public void selectNext()
  {
    // calculate next item index
    int nextIndex = selectedIndex;
    // At the last item without wrap the index is unchanged, so setSelectedIndex returns early.
    if (selectedIndex == childCount - 1)
    {
      if (wrap)
      {
        nextIndex = 0;
      }
    }
    else
    {
      nextIndex = selectedIndex + 1;
    }
    // update selection
    setSelectedIndex(nextIndex);
    // Runs even when the selection stayed put at an edge, where setSelectedIndex did not scroll.
    scrollTo(0);
  }

  final public void selectPrevious()
  {
    // calculate previous item index
    int nextIndex = selectedIndex;
    if (selectedIndex == 0)
    {
      if (wrap)
      {
        nextIndex = childCount - 1;
      }
    }
    else
    {
      nextIndex = selectedIndex - 1;
    }
    // update selection
    setSelectedIndex(nextIndex);
    scrollTo(0);
  }

  /**
   * Rescrolls because visibleCount is derived from the first item's height.
   */
  final public void setItemText(String text, int index) throws IOException
  {

    TextLabel item = (TextLabel)items.getChild(index);
    item.setText(text, true);
    scrollTo(0);
  }

  final public TextLabel getItem(int index)
  {
    return (TextLabel)items.getChild(index);
  }

  /**
   * Fields are read in stream order; focusHeight and normalHeight follow both width values. The
   * item list ends with a short of -1.
   */
  final public void readExtra(DataInputStream stream) throws IOException
  {
    readHeader(stream);
    layoutMode = Widget.ANCHOR;

    // read settings
    anchor = stream.readShort();
    focusX = stream.readInt();
    focusY = stream.readInt();
    focusWidth = stream.readInt();
    normalX = stream.readInt();
    normalY = stream.readInt();
    normalWidth = stream.readInt();
    focusHeight = stream.readInt();
    normalHeight = stream.readInt();
    spacing2 = stream.readShort();
    extraSpace = stream.readShort();
    itemGap = stream.readShort();
    wrap = stream.readBoolean();
    // Unused values are still read to keep the stream aligned.
    stream.readShort();
    stream.readInt();
    stream.readInt();

    items = new LayoutGroup(engine, Widget.ANCHOR);
    items.autoSize = true;
    items.setAnchor(anchor, Widget.ANCHOR);
    this.addChildFirst(items);

    // Shared scratch array passed to every TextLabel constructor; only slot 5 changes per item.
    int[] params = BaseGameCanvas.getSharedInts();
    params[0] = focusX;
    params[1] = focusY;
    params[2] = focusWidth;
    params[3] = focusHeight;
    params[4] = spacing2;
    params[6] = extraSpace;
    params[7] = 1;

    // read menu items
    int i = 0;
    params[5] = (int)stream.readShort();
    // A leading -1 gives an empty menu with childCount 0.
    while (params[5] != -1)
    {
      TextLabel item = new TextLabel(engine, params);
      // userData records the item's position in the list.
      item.userData = i;
      item.focusable = true;
      items.addChild(item);

      i++;
      params[5] = (int)stream.readShort();
    }
    // selectNext, selectPrevious and maxOffset all rely on childCount matching the items read.
    childCount = i;
  }

  final public void onStart() throws IOException
  {
    // setup item interpolation info
    TextLabel item;
    // The first item sits at offset 0; each later one flows itemGap below its predecessor.
    for (Widget w = items.firstChild; w != null; w = w.next)
    {
      item = (TextLabel)w;
      if (w != items.firstChild)
      {
        item.setOffset(0, itemGap);
      }
      else
      {
        item.setOffset(0, 0);
      }
      item.setAnchor(anchor, Widget.FLOW_DOWN);
      item.x = focusX;
      item.backgroundColor = focusY;
      item.foregroundColor = focusWidth;
      item.flags3 = focusHeight;
    }

    super.onStart();

    // move to initial selection
    selectedIndex = -1;
    scrollOffset = 0;
    setSelectedIndex(0);
  }

  final public void scrollTo(int delta)
  {
    // calculate menu attributes
    if (items.firstChild == null)
    {
      visibleCount = 1;
    }
    else
    {
      // n items fit when n*h + (n-1)*gap <= height, so n = (height+gap)/(h+gap). Example: height
      // 100, h 20, gap 5 gives 105/25 = 4.
      visibleCount = (this.getHeight() + itemGap) / (((TextLabel)items.firstChild).getHeight() + itemGap);
    }
    minOffset = 0;
    // A menu holding fewer items than fit keeps its first item at the top.
    maxOffset = Math.max(minOffset, childCount - visibleCount);

    // update scroll offset
    int oldOffset = scrollOffset;
    scrollOffset += delta;

    // handle selection scrolling
    if (selectedIndex < scrollOffset)
    {
      scrollOffset = selectedIndex;
    }
    else if (selectedIndex >= scrollOffset + visibleCount)
    {
      scrollOffset = selectedIndex - visibleCount + 1;
    }
    // handle menu limits scrolling
    else if (scrollOffset < minOffset)
    {
      scrollOffset = minOffset;
    }
    else if (scrollOffset > maxOffset)
    {
      scrollOffset = maxOffset;
    }

    // if anything changed
    if (scrollOffset != oldOffset)
    {
      int i = 0;
      Widget item = items.firstChild;

      // hide upper items
      while (item != null && i < scrollOffset)
      {
        item.visible = false;
        item = item.next;
        i++;
      }
      // show visible range
      i = 0;
      while (item != null && i < visibleCount)
      {
        item.visible = true;
        item = item.next;
        i++;
      }
      // hide lower items
      while (item != null)
      {
        item.visible = false;
        item = item.next;
      }

      // update anchor info
      Widget oldItem = items.getChild(oldOffset);
      Widget newItem = items.getChild(scrollOffset);
      if (oldItem != null)
      {
        oldItem.setAnchor(anchor, Widget.FLOW_DOWN);
      }
      if (newItem != null)
      {
        // first visible item is placed at its own offset
        newItem.setAnchor(anchor, 1);
      }

      // refresh item positions
      for (Widget w = items.firstChild; w != null; w = w.next)
      {
        if (w != items.firstChild)
        {
          w.setOffset(0, itemGap);
        }
        else
        {
          w.setOffset(0, 0);
        }
        // Done in list order, so each item placed after its predecessor sees that predecessor's
        // new position.
        w.updateBounds();
      }

      invalidate();
    }
  }

  private int anchor; // item horizontal anchor mode
  private int focusX;
  private int focusY;
  private int focusWidth;
  private int normalX;
  private int normalY;
  private int normalWidth;
  private int focusHeight;
  private int normalHeight;
  private int spacing2;
  private int extraSpace;
  private int itemGap; // spacing between menu items
  private boolean wrap; // carousel mode
  private int minOffset; // menu minimal item
  private int maxOffset; // menu maximal item
  private int visibleCount; // menu visible items
  private int scrollOffset; // first visible item index
  public int selectedIndex; // current selected item index

  private LayoutGroup items; // menu container

  public CarouselMenu(BaseGameCanvas engine)
  {
    super(engine, Widget.ANCHOR);
    this.kind = Widget.CAROUSEL_MENU;
  }
}
