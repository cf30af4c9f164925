import java.io.IOException;

/**
 * Modal popup that reports its outcome to listener as message 4101 (first item chosen), 4102 (any
 * other item) or 4103 (cancelled), then removes itself.
 */
public final class PopupMenu extends LayoutGroup
{
	public LayoutGroup listener = null;

	public LayoutGroup menuRoot;
	public TextLabel titleLabel;
	public CarouselMenu selector;
	public boolean closable;
	/**
	 * Keys are ignored until 150 ms after onStart, so a press arriving right at opening is not
	 * acted on.
	 */
	public int openedAt;
	public int textId;

	private boolean loaded;

	

	public PopupMenu( GameCanvas engine, int id )
	{
		super( engine, 0 );
		this.index = id;
		closable = true;
		loaded = false;
	}

	// Overridden layout routines
	
	public final void onStart() throws IOException
	{
		super.onStart();

		menuRoot = (LayoutGroup)findChildById( 1068863110 );

		// Read title bar and selection field objects
		titleLabel = (TextLabel)menuRoot.findChildById( 1469927595 );
		selector = (CarouselMenu)menuRoot.findChildById( 948629543 );

		// Compute time when menu becomes responsive
		openedAt = BaseGameCanvas.elapsedMs() + 150;

		loaded = true;
	}

	// Overridden input and message routines
	
	public final boolean onKeyPressed( int source, int keyMask ) throws IOException
	{
		// Before onStart the key is not consumed; afterwards every key is reported as consumed,
		// even one that is ignored.
		if ( !loaded )
		{
			return false;
		}
		
		if ( BaseGameCanvas.elapsedMs() > openedAt )
		{
			switch ( keyMask )
			{
				case 16384:
					selector.selectPrevious();
					break;
					
				case 32768:
					selector.selectNext();
					break;

				case 65536:
				case 2097152:
					// listener must already have been set with message 4096, or confirming throws
					// NullPointerException. The message is sent before the popup is removed.
					if ( selector.selectedIndex == 0 )
					{
						listener.onMessage( 4101, 0, null );
					}
					else
					{
						listener.onMessage( 4102, 0, null );
					}
					close();
					break;

				// Close menu
				case 4194304:
					// A popup that isn't closable ignores the cancel key.
					if ( closable )
					{
						listener.onMessage( 4103, 0, null );
						close();
					}
					break;
			}
		}
		return true;
	}
	
	public final boolean onMessage( int msg, int textId, Object data ) throws IOException
	{
		switch ( msg )
		{
			case 4096:
				// data must be a LayoutGroup.
				listener = (LayoutGroup)data;
				break;

			case 4100:
				// Save text id
				this.textId = textId;

				// Change title bar and selection strings
				if ( titleLabel == null )
				{
					titleLabel = (TextLabel)menuRoot.findChildById( 1469927595 );
				}
				// Text ids 112 and 116 fill three labels from consecutive strings: textId, +1
				// and +2.
				if ( ( this.textId != 112 ) && ( this.textId != 116 ) )
				{
					titleLabel.setText( BaseGameCanvas.getString( this.textId ), true );
				}
				else
				{
					// Show two extra text lines
					TextLabel textB = (TextLabel)menuRoot.findChildById( -829161199 );
					TextLabel textC = (TextLabel)menuRoot.findChildById( -1181535865 );
					titleLabel.setText( BaseGameCanvas.getString( this.textId ), true );
					textB.setText( BaseGameCanvas.getString( this.textId + 1 ), true );
					textC.setText( BaseGameCanvas.getString( this.textId + 2 ), true );
				}
				menuRoot.start();

				// Reposition menu to its center
				centerSelection();
				invalidate();

				// Choose selection strings
				if ( ( data != null ) && ( (Integer)data ).intValue() != -1 )
				{
					engine.setLabelTexts( 133, ((Integer)data).intValue() );
					closable = true;
				}
				else
				{
					// Update selection text
					engine.setLabelTexts( 133, -1 );
					closable = false;
				}
				break;
		}
		return true;
	}

	// Public procedural interface

	public final void close()
	{
		// Cancel popup
		engine.removeObject( this );
	}

	/**
	 * Grows menuRoot by one pixel each way on every call, then centres the child group. For
	 * example, widths 101 and 41 give x = 60 >> 1 = 30.
	 */
	public final void centerSelection()
	{
		int x, y, outerWidth, outerHeight;
		
		// Resize menu item
		outerWidth = menuRoot.getWidth() + 1;
		outerHeight = menuRoot.getHeight() + 1;
		menuRoot.setSize( outerWidth, outerHeight );

		// Reposition to align selection center with popup center
		LayoutGroup group = (LayoutGroup)menuRoot.findChildById( -1159027257 );
		x = ( menuRoot.getWidth() - group.getWidth() ) >> 1;
		y = ( menuRoot.getHeight() - group.getHeight() ) >> 1;
		group.setLocation( x, y );
	}
}
