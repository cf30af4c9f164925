import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;

/**
 * Multi-tap keypad entry. Repeated presses of one key cycle characters in the slot at cursorIndex;
 * a pause or a different key commits that slot.
 */
public final class TextInput extends LayoutGroup
{
	public TextLabel label;
	public String	text = new String();

	public int	length;
	public int	maxLength;

	private Font	font;

	private int		textColor, backgroundColor, outlineColor;		// Colours passed to the label
	private int		style;						// Bit field to determine style of frame and cursor
	private int		blinkPeriod;				// number of milliseconds for the timing of the blinking caret
	private int		lastKeyTime;
	/**
	 * 65535 means no pending multi-tap key.
	 */
	private int		lastKey;
	private int		cursorIndex, cursorOffset;
	private int		repeatCount;
	private int		fontId;
	private int		mode;						// Layout mode: 0 = resize to fit the text, 1 = fixed size with scrolling
	private int		wideCharWidth;

	private boolean	editable;
	private boolean	lastEditable;				// Used to detect a change in availability to edit
	private boolean	cursorVisible;
	private boolean	numeric;					// <b>true</b> if input is digits from 0 to 9 only
	private boolean	allowSymbols;
	private boolean	uppercase;

	private Rect cursorRect = new Rect();

	
	
	public TextInput( BaseGameCanvas engine )
	{
		super( engine, LayoutGroup.LAYOUT_ABSOLUTE );

		label = new TextLabel( engine );
		allowSymbols = true;
		lastKeyTime = -1;
		kind = 8;
		editable = true;
	}
	
	
	/**
	 * Returns the width of the internal text buffer up to the offset of the text cursor.
	 **/
	public final int textWidthToCursor()
	{
		return label.font.substringWidth( text, 0, cursorIndex );
	}
	

	/**
	 * Sets the contents of the internal text buffer.
	 **/
	public final void setText( String text ) throws IOException
	{
		this.text = text;
		this.length = text.length();
		// A shorter text pulls the cursor back to its end
		if ( cursorIndex > length )
		{
			cursorIndex = length;
			cursorOffset = textWidthToCursor();
		}
		label.setText( this.text, true );
		if ( mode == 0 )
		{
			pack();
			setSize( getWidth() + 100, getHeight() );
			label.setLocation( label.getX() + 2, label.getY() );
		}
		invalidate();
	}


	/**
	 * Timer routine
	 **/
	public final void onFrame( int timeMs ) throws IOException
	{
		// Update dirty rectangle for current cursor color
		computeScreenRect( null );

		// Recompute cursor state
		boolean prevCursorVisible = cursorVisible;
		int prevCursorIndex = cursorIndex;
		// blinkPeriod must be at least 2, or this divides by zero. A period of 1000 toggles
		// visibility every 500 ms.
		cursorVisible = ( ( ( timeMs / ( blinkPeriod >> 1 ) ) & 1 ) > 0 );

		// Decide when to switch to the next character in a multi-key sequence
		if ( ( ( timeMs - lastKeyTime ) > 1000 ) && ( lastKey != 65535 ) )
		{
			if ( ( cursorIndex < maxLength-1 ) && ( cursorIndex < length ) ) { cursorIndex++; }

			lastKey = 65535;

			if ( text != null )
			{
				cursorOffset = textWidthToCursor();
			}
			else
			{
				cursorOffset = 2;
			}

			if ( mode == 1 )
			{
				// Mode 1 scrolls the label so the cursor stays between x 2 and the width minus one
				// wide character minus 4. It scrolls left only when the whole text is wider than
				// the box.
				int tmp = label.getX() + cursorOffset;
				if ( tmp < 2 )
				{
					label.setLocation( 2 - cursorOffset,label.getY() );
				}
				// font is assigned in onStart, so this path needs onStart to have run.
				if ( ( tmp > ( getWidth() - wideCharWidth - 4 ) ) && ( ( font.stringWidth( text.substring( 0, length ) ) + 4 ) > getWidth() ) )
				{
					label.setLocation( 2 - cursorOffset + ( getWidth() - 4 - wideCharWidth ) - 2, label.getY() );
				}
			}
		}

		// If state of the text input changed, update the dirty rectangle
		if ( prevCursorIndex != cursorIndex ) { computeScreenRect( null ); }
		if ( ( lastEditable != editable ) || ( cursorVisible != prevCursorVisible ) )
		{
			if ( editable || lastEditable ) { computeScreenRect( null ); }
			lastEditable = editable;
		}
	}


	/*
	 * Parses keypad button input.
	 */
	public final boolean handleKey( int source, int keyMask ) throws IOException
	{
		// Characters cycled through by the keys 0 to 9, followed by the space entry
		String[] keys = { "0", "1.@?!-_,&:\'", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9", " "      };
		int index = -1;

		invalidate();
		lastKeyTime = BaseGameCanvas.elapsedMs();

		switch ( keyMask )
		{
			// Clear character
			case 4194304:
				lastKey = 65535;
				// Deletes the character before the cursor; at cursor 0 it deletes the first
				// character.
				if ( length > 0 )
				{
					// Clear character before cursor position
					if ( cursorIndex > 0 )
					{
						this.text = text.substring( 0, cursorIndex - 1 ) + text.substring( cursorIndex , text.length() );
						cursorIndex--;
						cursorOffset = textWidthToCursor();
					}
					else
					{
						this.text = text.substring( 1 , text.length() );
					}
					length--;
					label.setText( this.text, true );
					if ( mode == 0 )
					{
						pack();
						setSize( getWidth() + 100, getHeight() );
						label.setLocation( label.getX() + 2, label.getY() );
					}
				}
				break;

			default:
				switch ( source )
				{
					case 1: index = 0; break;
					case 2: index = 1; break;
					case 4: index = 2; break;
					case 8: index = 3; break;
					case 16: index = 4; break;
					case 32: index = 5; break;
					case 64: index = 6; break;
					case 128: index = 7; break;
					case 256: index = 8; break;
					case 512: index = 9; break;
					case 2048: if ( !numeric && allowSymbols ) { index = 10; } break;
				}
				if ( index != -1 )
				{
					// Input tapped key
					if ( cursorIndex < maxLength )
					{
						if ( !numeric )
						{
							// Advance the caret if a different key was pressed after another key
							// and the caret has not reached the maximum length.
							if ( ( cursorIndex == maxLength - 1 ) || ( lastKey == 65535 ) || ( lastKey == source ) )
							{
								if ( source == lastKey )
								{
									// Same key pressed again, cycle to its next character
									repeatCount++;
								}
								else
								{
									// Reset key cycle position
									repeatCount = 0;
								}
							}
							else
							{
								// A different key was pressed, move on to the next character
								cursorIndex++;
								repeatCount = 0;
							}
						}

						if ( numeric )
						{
							// Replaces the character at the cursor, or appends at the end, then
							// advances. For example, "12" with cursor 1 and key 5 gives "15".
							String newText = ( ( text.length() > 0 ) && ( cursorIndex <= text.length() ) ? new String( text.substring( 0, cursorIndex ) ) : "" ) + Integer.toString( index );
							if ( ( text.length() > 0 ) && ( cursorIndex + 1 <= text.length() ) )
							{
								newText = newText + new String( text.substring( cursorIndex + 1, text.length() ) );
							}
							text = new String( newText );
							length = text.length();
							if ( cursorIndex < maxLength - 1 )
							{
								cursorIndex++;
								repeatCount = 0;
							}
						}
						else
						{
							int charIndex = repeatCount % keys[index].length();
							// Without uppercase, key 1 always gives its first character, '1'.
							if ( ( source == 2 ) && !uppercase )
							{
								charIndex = 0;
							}
							// Overwrites the slot at the cursor, so repeated taps replace one
							// character instead of inserting.
							String newText = ( ( text.length() > 0 ) && ( cursorIndex <= text.length() ) ? new String( text.substring( 0, cursorIndex ) ) : "" ) + keys[index].charAt( charIndex );
							if ( ( text.length() > 0 ) && ( cursorIndex + 1 <= text.length() ) )
								newText = newText + new String( text.substring( cursorIndex + 1, text.length() ) );
							text = new String( newText );
							length = text.length();
						}

						lastKey = source;
						label.setText( text, true );
						if ( mode == 0 )
						{
							pack();
							setSize( getWidth() + 100, getHeight() );
							label.setLocation( label.getX() + 2, label.getY() );
						}
						cursorOffset = textWidthToCursor();
					}
				}
				else
				{
					switch ( keyMask )
					{
						// Navigate text cursor
						case 4096:
							lastKey = 65535;
							if ( cursorIndex > 0 )
							{
								cursorIndex--;
								cursorOffset = textWidthToCursor();
							}
							break;

						case 8192:
							lastKey = 65535;
							if ( cursorIndex < length )
							{
								cursorIndex++;
								cursorOffset = textWidthToCursor();
							}
							break;
					}
				}
				break;
		}
		
		// Decide if text needs to be scrolled as the cursor moves beyond the views boundaries
		if ( mode == 1 )
		{
			int tmp = label.getX() + cursorOffset;
			if ( tmp < 2 )
			{
				label.setLocation( 2 - cursorOffset,label.getY() );
			}
			if ( ( tmp > ( getWidth() - wideCharWidth - 4 ) ) && ( ( label.font.substringWidth( text, 0, length ) + 4 ) > getWidth() ) )
			{
				label.setLocation( 2 - cursorOffset + ( getWidth() - 4 - wideCharWidth ) - 2, label.getY() );
			}
		}
		
		invalidate();
		return true;
	}
	

	/**
	 * Renders the text input onto the supplied canvas context.
	 **/
	public final void draw( ClipPainter context )
	{
		// Append text cursor position to initial text cursor position
		int cursorX = cursorOffset + 2;
		if ( mode == 1 )
		{
			cursorX += label.getX();
		}

		super.draw( context );

		// Draw text cursor line (if currently focused and highlighted)
		if ( editable && cursorVisible )
		{
			// Undone by the opposite translate below; the two must stay paired.
			context.translate( getX() + 1, getY() );
			if ( ( style & 2 ) != 0 )
			{
				// Trace block cursor
				cursorRect.set( cursorX, 0, 3, label.getHeight() - 2 );
				context.drawBox( cursorRect, outlineColor, textColor );
			}
			else if ( ( style & 1 ) != 0 )
			{
				// Trace I-beam with a second shadow line
				context.drawLine( cursorX, 0, cursorX, label.getHeight() - 3, textColor );
				context.drawLine( cursorX + 1, 1, cursorX + 1, label.getHeight() - 2, outlineColor );
			}
			else
			{
				// Trace standard vertical defined cursor line
				context.drawLine( cursorX, 0, cursorX, label.getHeight() - 2, textColor );
			}

			context.translate( -( getX() + 1 ), -getY() );
		}
	}


	public final void readExtra( DataInputStream in ) throws IOException
	{
		int[] texSettings;

		// Read box rect
		readHeader( in );

		// Manually set layout mode
		layoutMode = LayoutGroup.LAYOUT_ABSOLUTE;
		
		// Field order and widths must match the stream layout exactly: four ints, two shorts, an
		// int, four booleans, then a short.
		textColor = in.readInt();
		backgroundColor = in.readInt();
		outlineColor = in.readInt();
		style = in.readInt();
		fontId = in.readShort();
		maxLength = in.readShort();
		blinkPeriod = in.readInt();
		editable = in.readBoolean();
		numeric = in.readBoolean();
		allowSymbols = in.readBoolean();
		uppercase = in.readBoolean();
		mode = in.readShort();

		// Starts opposite to editable so the first onFrame call marks the input dirty.
		lastEditable = !editable;

		texSettings = BaseGameCanvas.getSharedInts();
		texSettings[0] = textColor;
		texSettings[1] = backgroundColor;
		texSettings[2] = outlineColor;
		texSettings[3] = style;
		texSettings[4] = 1;
		texSettings[5] = -1;
		texSettings[6] = fontId;
		texSettings[7] = 1;

		this.label = new TextLabel( engine, texSettings );
		addChild( label );
	}
	
	
	public final void onStart() throws IOException
	{
		super.onStart();

		label.setText( "", true );
		this.font = label.font;
		text = "";
		cursorIndex = 0;
		cursorOffset = 0;
		repeatCount = 0;
		lastKeyTime = -1;
		lastKey = 65535;
		length = 0;
		// Used as scrolling margin so one more character still fits.
		wideCharWidth = label.font.substringWidth( "W", 0, 1 );
		if ( mode == 0 )
		{
			pack();
			setSize( 150, getHeight() );
		}
		else
		{
			setSize( getWidth() + 2 , label.getHeight() );
		}
		label.setLocation( 2, label.getY() );
		label.setSize( 150, label.getHeight() );
	}


	public final void onStop()
	{
	}
}
