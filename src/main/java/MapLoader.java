import java.io.DataInputStream;
import java.io.IOException;

/**
 * Menu group whose items are read from a stream; keeps one item selected.
 */
public final class MapLoader extends GroupNode
{
	private int columns;
	private int startX;
	private int startY;
	private int endX;
	private int endY;
	private int speed;
	private int flags2;
	public int selectedIndex;

	public MapLoader(BaseCanvas host)
	{
		super(host, 0);
		this.flags = 0x7;
	}

	public final void readChildren(DataInputStream in) throws IOException
	{
			// Reads layout values, then one item per id until -1
			readProperties(in);
			columns = in.readShort();
			startX = in.readInt();
			startY = in.readInt();
			endX = in.readInt();
			endY = in.readInt();
			speed = in.readShort();
			flags2 = in.readShort();

			final int[] buf = BaseCanvas.scratchInts();
			buf[0] = startX;
			buf[1] = startY;
			buf[2] = endX;
			buf[3] = endY;
			buf[4] = speed;
			buf[6] = flags2;
			buf[7] = 1;
			buf[5] = in.readShort();

			MenuItem item;
			int idx = 0;
			// Read item ids until the -1 terminator
			while (buf[5] != -1)
			{
				item = new MenuItem(this.host, buf);
				item.index = idx;
				item.enabled = true;
				appendChild(item);
				idx++;
				buf[5] = in.readShort();
			}
	}

	public final void releaseChildren() throws IOException
	{
	}

	public final void prepare() throws IOException
	{
		// Configure child items from loaded layout
		MenuItem item = (MenuItem)this.firstChild;
		while (item != null)
		{
			item.setMode(columns, 2);
			item.startX = startX;
			item.startY = startY;
			item.endX = endX;
			item.endY = endY;
			item.selected = false;
			item = (MenuItem)item.nextSibling;
		}

		super.prepare();
		int sel;
		if (selectedIndex >= 0 && selectedIndex < childCount)
			sel = selectedIndex;
		else
			sel = 0;
		selectedIndex = -1;
		selectIndex(sel);
	}

	/** Selects an item by index, deselecting the previous one. */
	public final void selectIndex(int i)
	{
		if (i == selectedIndex)
			return;

		final MenuItem oldItem = (MenuItem)getChild(selectedIndex);
		final MenuItem newItem = (MenuItem)getChild(i);

		selectedIndex = i;

		if (oldItem != null)
		{
			oldItem.selected = false;
			oldItem.refresh();
		}
		if (newItem != null)
		{
			newItem.selected = true;
			newItem.refresh();
		}
	}

	/** Advances selection to the next item, wrapping around. */
	public final void selectNext()
	{
		final int n;
		if (selectedIndex != childCount - 1)
			n = selectedIndex + 1;
		else
			n = 0;
		selectIndex(n);
	}

	/** Moves selection to the previous item, wrapping around. */
	public final void selectPrevious()
	{
		final int i;
		if (selectedIndex == 0)
			i = childCount - 1;
		else
			i = selectedIndex - 1;
		selectIndex(i);
	}
}
