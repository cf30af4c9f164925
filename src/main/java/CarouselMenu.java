import java.io.DataInputStream;
import java.io.IOException;

/**
 * Vertical menu showing a window of visibleCount items that always contains the selection. Items
 * live in one child group, chained top to bottom.
 */
public final class CarouselMenu extends LayoutGroup
{
  final public void setSize(int w, int h)
  {
    super.setSize(w, h);
    // The visible window depends on the current height, so a resize recomputes it, but only once
    // the menu is running.
    if (started)
    {
      scrollBy(0);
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
      // The outgoing item is restored to the item* values that onStart gives every item; the new
      // selection takes the selected* values.
      oldItem.textColor = itemTextColor;
      oldItem.backgroundColor = itemBackgroundColor;
      oldItem.outlineColor = itemOutlineColor;
      oldItem.effects = itemEffects;
      updateChildRect(oldItem);
    }
    if (newItem != null)
    {
      newItem.textColor = selectedTextColor;
      newItem.backgroundColor = selectedBackgroundColor;
      newItem.outlineColor = selectedOutlineColor;
      newItem.effects = selectedEffects;
      updateChildRect(newItem);
    }
    // Must be stored before scrollBy, which moves the window to keep selectedIndex visible.
    selectedIndex = index;
    scrollBy(0);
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
    scrollBy(0);
  }

  final public void selectPrevious()
  {
    // calculate previous item index
    int prevIndex = selectedIndex;
    if (selectedIndex == 0)
    {
      if (wrap)
      {
        prevIndex = childCount - 1;
      }
    }
    else
    {
      prevIndex = selectedIndex - 1;
    }
    // update selection
    setSelectedIndex(prevIndex);
    scrollBy(0);
  }

  /**
   * Rescrolls because visibleCount is derived from the first item's height.
   */
  final public void setItemText(String text, int index) throws IOException
  {

    TextLabel item = (TextLabel)items.getChild(index);
    item.setText(text, true);
    scrollBy(0);
  }

  final public TextLabel getItem(int index)
  {
    return (TextLabel)items.getChild(index);
  }

  /**
   * Fields are read in stream order; itemEffects and selectedEffects follow both outline colours.
   * The item list ends with a short of -1.
   */
  final public void readExtra(DataInputStream stream) throws IOException
  {
    readHeader(stream);
    layoutMode = LayoutGroup.LAYOUT_ABSOLUTE;

    // read settings
    anchor = stream.readShort();
    itemTextColor = stream.readInt();
    itemBackgroundColor = stream.readInt();
    itemOutlineColor = stream.readInt();
    selectedTextColor = stream.readInt();
    selectedBackgroundColor = stream.readInt();
    selectedOutlineColor = stream.readInt();
    itemEffects = stream.readInt();
    selectedEffects = stream.readInt();
    itemAlignment = stream.readShort();
    itemFontId = stream.readShort();
    itemGap = stream.readShort();
    wrap = stream.readBoolean();
    // Unused values are still read to keep the stream aligned.
    stream.readShort();
    stream.readInt();
    stream.readInt();

    items = new LayoutGroup(engine, LayoutGroup.LAYOUT_ABSOLUTE);
    items.autoSize = true;
    items.setAnchor(anchor, Widget.ANCHOR);
    this.addChildFirst(items);

    // Shared scratch array passed to every TextLabel constructor; only slot 5 changes per item.
    int[] params = BaseGameCanvas.getSharedInts();
    params[0] = itemTextColor;
    params[1] = itemBackgroundColor;
    params[2] = itemOutlineColor;
    params[3] = itemEffects;
    params[4] = itemAlignment;
    params[6] = itemFontId;
    params[7] = 1;

    // read menu items
    int i = 0;
    params[5] = stream.readShort();
    // A leading -1 gives an empty menu with childCount 0.
    while (params[5] != -1)
    {
      TextLabel item = new TextLabel(engine, params);
      // userData records the item's position in the list.
      item.userData = i;
      item.focusable = true;
      items.addChild(item);

      i++;
      params[5] = stream.readShort();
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
      item.textColor = itemTextColor;
      item.backgroundColor = itemBackgroundColor;
      item.outlineColor = itemOutlineColor;
      item.effects = itemEffects;
    }

    super.onStart();

    // move to initial selection
    selectedIndex = -1;
    scrollOffset = 0;
    setSelectedIndex(0);
  }

  final public void scrollBy(int delta)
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
  private int itemTextColor;
  private int itemBackgroundColor;
  private int itemOutlineColor;
  private int selectedTextColor;
  private int selectedBackgroundColor;
  private int selectedOutlineColor;
  private int itemEffects;
  private int selectedEffects;
  private int itemAlignment;
  private int itemFontId;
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
    super(engine, LayoutGroup.LAYOUT_ABSOLUTE);
    this.kind = Widget.CAROUSEL_MENU;
  }
}
