import java.io.DataInputStream;
import java.io.IOException;

/**
 * Container that shows one of its child items at a time and cycles through them.
 */
public final class KeyframeLoader extends LayoutGroup
{
	private int keyCount;
	private int timeScale;
	private int timeOffset;
	private int startTime;
	private int endTime;
	private int repeatCount;
	private int stepSize;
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
		this.keyCount = input.readShort();
		this.timeScale = input.readInt();
		this.timeOffset = input.readInt();
		this.startTime = input.readInt();
		this.endTime = input.readInt();
		this.repeatCount = input.readShort();
		this.stepSize = input.readShort();
		// The shared array is the template handed to each TextLabel. Only slot 5 changes per
		// child, so the other slots must be filled before the loop.
		final int[] extraVars = BaseGameCanvas.getSharedInts();
		extraVars[0] = this.timeScale;
		extraVars[1] = this.timeOffset;
		extraVars[2] = this.startTime;
		extraVars[3] = this.endTime;
		extraVars[4] = this.repeatCount;
		extraVars[6] = this.stepSize;
		extraVars[7] = 1;
		int itemId = 0;
		extraVars[5] = input.readShort();
		while (extraVars[5] != -1)
		{
			TextLabel sprite = new TextLabel(engine, extraVars);
			// userData numbers children from 0 in stream order.
			sprite.userData = itemId;
			sprite.focusable = true;
			this.addChild(sprite);
			itemId++;
			extraVars[5] = input.readShort();
		}
	}

	public final void onStart() throws IOException
	{
		for (Widget state = this.firstChild; state != null; state = state.next)
		{
			final TextLabel sprite = (TextLabel)state;
			// Children are hidden here before super.onStart, so afterwards only the one chosen by
			// setCurrent is visible.
			sprite.setAnchor(this.keyCount, 2);
			sprite.x = this.timeScale;
			sprite.backgroundColor = this.timeOffset;
			sprite.foregroundColor = this.startTime;
			sprite.flags3 = this.endTime;
			sprite.visible = false;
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
		final int next = (this.currentIndex == 0) ? this.childCount - 1 : this.currentIndex - 1;
		this.setCurrent(next);
	}
}
