import java.io.DataInputStream;
import java.io.IOException;

/**
 * Container that shows one of its child items at a time and cycles through them.
 */
public final class KeyframeLoader extends LayoutGroup
{
	private int itemAnchor;
	private int textColor;
	private int backgroundColor;
	private int outlineColor;
	private int effects;
	private int alignment;
	private int fontId;
	/** Index of the currently visible item. */
	public int currentIndex;

	public KeyframeLoader(BaseGameCanvas engine)
	{
		super(engine, 0);

		this.kind = 7;
	}

	/**
	 * Reads must stay in this order to match the stream: the header, seven fields, then 16-bit
	 * values ended by -1, one child per value.
	 */
	public final void readExtra(DataInputStream input) throws IOException
	{
		this.readHeader(input);
		this.itemAnchor = input.readShort();
		this.textColor = input.readInt();
		this.backgroundColor = input.readInt();
		this.outlineColor = input.readInt();
		this.effects = input.readInt();
		this.alignment = input.readShort();
		this.fontId = input.readShort();
		// The shared array is the template handed to each TextLabel. Only slot 5 changes per
		// child, so the other slots must be filled before the loop.
		final int[] extraVars = BaseGameCanvas.getSharedInts();
		extraVars[0] = this.textColor;
		extraVars[1] = this.backgroundColor;
		extraVars[2] = this.outlineColor;
		extraVars[3] = this.effects;
		extraVars[4] = this.alignment;
		extraVars[6] = this.fontId;
		extraVars[7] = 1;
		int itemId = 0;
		extraVars[5] = input.readShort();
		while (extraVars[5] != -1)
		{
			TextLabel item = new TextLabel(engine, extraVars);
			// userData numbers children from 0 in stream order.
			item.userData = itemId;
			item.focusable = true;
			this.addChild(item);
			itemId++;
			extraVars[5] = input.readShort();
		}
	}

	public final void onStart() throws IOException
	{
		for (Widget child = this.firstChild; child != null; child = child.next)
		{
			final TextLabel item = (TextLabel)child;
			// Children are hidden here before super.onStart, so afterwards only the one chosen by
			// setCurrent is visible.
			item.setAnchor(this.itemAnchor, 2);
			item.textColor = this.textColor;
			item.backgroundColor = this.backgroundColor;
			item.outlineColor = this.outlineColor;
			item.effects = this.effects;
			item.visible = false;
		}

		super.onStart();

		// Ensure we are set to a valid item
		int restore = 0;
		// An out-of-range index falls back to the first child.
		if ((this.currentIndex >= 0) && (this.currentIndex < this.childCount))
			restore = this.currentIndex;
		// Reset so that setCurrent does not return early
		this.currentIndex = -1;
		this.setCurrent(restore);
	}

	public final void onStop() throws IOException
	{
	}

	/**
	 * Changes the currently displayed item.
	 */
	public final void setCurrent(int index)
	{
		// Setting the same index again does nothing, hence the -1 reset in onStart.
		if (index == this.currentIndex)
			return;
		final TextLabel prevSprite = (TextLabel)this.getChild(this.currentIndex);
		final TextLabel newSprite = (TextLabel)this.getChild(index);
		this.currentIndex = index;

		if (prevSprite != null)
		{
			prevSprite.visible = false;
			prevSprite.invalidate();
		}
		if (newSprite != null)
		{
			newSprite.visible = true;
			newSprite.invalidate();
		}
	}

	/**
	 * Switches to the next child in the list, wrapping to the first after the last.
	 */
	public final void next()
	{
		// From -1, when nothing is shown, this moves to 0.
		final int next = (this.currentIndex == this.childCount - 1) ? 0 : this.currentIndex + 1;
		this.setCurrent(next);
	}

	/**
	 * Switches to the previous child in the list, wrapping to the last from the first.
	 */
	public final void previous()
	{
		final int index = (this.currentIndex == 0) ? this.childCount - 1 : this.currentIndex - 1;
		this.setCurrent(index);
	}
}
