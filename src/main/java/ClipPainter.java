import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws through a Graphics while keeping its own clip viewport and a running union of every
 * visible area drawn, so callers know which screen region changed.
 */
public final class ClipPainter
{

	public Graphics graphics;


	/**
	 * Added to every caller coordinate before drawing; rectangles passed as null mean the whole
	 * screen and are not offset.
	 */
	public int	originX, originY;





	/** Screen size */
	private int width, height;

	/** Working rectangle for use in various routines */
	private Rect tempRect = new Rect();


	/** A stack of rectangles denoting all clip operations pushed */
	private Rect[] savedClips = new Rect[16];
	/**
	 * Next free slot in savedClips. More than 16 nested saveClip calls, or a restoreClip without a
	 * matching save, throws ArrayIndexOutOfBoundsException.
	 */
	private int clipDepth;

	/** The graphics context clipping viewport */
	private Rect clipRect = new Rect();

	/** Union of all regions drawn that survived the clipping viewport */
	private Rect dirtyRect = new Rect();






	public ClipPainter( Graphics graphics, int width, int height )
	{
		this.graphics = graphics;

		// Store screen size
		this.width = width;
		this.height = height;

		// Initialize full-screen clip
		clipRect.set( 0, 0, width, height );
		
		// Initialize clip stack
		for ( int i = 0; i < 16; i++ )
		{
			savedClips[i] = new Rect();
		}
	}
	


	/**
	 * The anchors argument is ignored: the image is always drawn top-left at x, y. Returns false,
	 * and draws nothing, when no part of it falls inside the viewport.
	 */
	public final boolean drawImage( Image image, int x, int y, int anchors )
	{
		// Compute clipping region
		x += originX;
		y += originY;
		tempRect.set( x, y, image.getWidth(), image.getHeight() );
		// intersect trims tempRect to the visible part, so only that part is added to the dirty
		// union.
		if ( !tempRect.intersect( clipRect ) )
		{
			// Image does not lie within clipping region
			return false;
		}
		
		// Draw image
		graphics.drawImage( image, x, y, Graphics.TOP | Graphics.LEFT );

		// Mark the drawn area dirty and return
		markDirty( tempRect );
		return true;
	}


	public final boolean drawImageRegion( Image image, int x, int y, int regionWidth, int regionHeight, int regionX, int regionY, int anchors )
	{
		// Compute clipping region
		x += originX;
		y += originY;
		tempRect.set( x, y, regionWidth, regionHeight );
		if ( !tempRect.intersect( clipRect ) )
		{
			// Image does not lie within clipping region
			return false;
		}

		// The viewport is narrowed to the region for this draw only. The finally block restores it
		// even if drawing throws, which keeps saveClip and restoreClip paired.
		saveClip();
		try
		{
			// Draw image
			if ( intersectClip( tempRect ) )
			{
				markDirty( tempRect );
				// Shifting by the region offset puts source pixel (regionX, regionY) at (x, y).
				// For example, regionX 16 with x 100 draws the image at 84, so its columns from 16
				// onward appear from 100.
				graphics.drawImage( image, x - regionX, y - regionY, Graphics.TOP | Graphics.LEFT );
			}
		}
		finally
		{
			restoreClip();
		}
		return true;
	}

	
	public final boolean drawString( Font font, String s, int color, int x, int y )
	{
		// s must be non-null; the whole string is drawn.
		return drawSubstring( font, s, 0, s.length(), color, x, y );
	}


	public final boolean drawSubstring( Font font, String s, int offset, int len, int color, int x, int y )
	{
		// Compute clipping region
		x += originX;
		// Strings are not tested against the viewport before drawing, so this always returns true.
		// Only the clipped part of the text box reaches the dirty union.
		y += originY + BaseGameCanvas.currentCanvas.textBaseline;
		
		// Draw string
		int oldColor = graphics.getColor();
		graphics.setColor( color );
		graphics.setFont( font );
		graphics.drawSubstring( s, offset, len, x, y, Graphics.TOP | Graphics.LEFT );
		graphics.setColor( oldColor );

		// Mark the drawn area dirty and return
		addDirty( x, y, font.substringWidth( s, offset, len ), font.getHeight() );
		return true;
	}


	public final boolean drawText( Font font, String s, int flags, int color, int outlineColor, int x, int y )
	{
		return drawOutlinedString( font, s, 0, s.length(), flags, color, outlineColor, x, y );
	}


	/**
	 * Bit 1 draws three shadow copies offset right and down. Bit 2, used only when bit 1 is clear,
	 * draws eight surrounding copies. The main text is drawn last so it sits on top. Returns true
	 * if any copy drew.
	 */
	public final boolean drawOutlinedString( Font font, String s, int offset, int len, int flags, int color, int outlineColor, int x, int y )
	{
		// Draw outline (if necessary)
		boolean drawn = false;
		if ( ( flags & 1 ) != 0 )
		{
			// Draw drop shadow
			if ( drawSubstring( font, s, offset, len, outlineColor, x + 1, y ) )
			{
				drawn = true;
			}
			if ( drawSubstring( font, s, offset, len, outlineColor, x + 0, y + 1 ) )
			{
				drawn = true;
			}
			if ( drawSubstring( font, s, offset, len, outlineColor, x + 1, y + 1 ) ) 
			{
				drawn = true;
			}
		}
		else if ( ( flags & 2 ) != 0 )
		{
			// Draw outline on all eight sides
			if ( drawSubstring( font, s, offset, len, outlineColor, x + 1, y - 1 ) )
			{
				drawn = true;
			}
			if ( drawSubstring( font, s, offset, len, outlineColor, x + 1, y + 0 ) )
			{
				drawn = true;
			}
			if ( drawSubstring( font, s, offset, len, outlineColor, x + 1, y + 1 ) ) 
			{
				drawn = true;
			}
			if ( drawSubstring( font, s, offset, len, outlineColor, x + 0, y - 1 ) )
			{
				drawn = true;
			}
			if ( drawSubstring( font, s, offset, len, outlineColor, x + 0, y + 1 ) ) 
			{
				drawn = true;
			}
			if ( drawSubstring( font, s, offset, len, outlineColor, x - 1, y - 1 ) )
			{
				drawn = true;
			}
			if ( drawSubstring( font, s, offset, len, outlineColor, x - 1, y + 0 ) ) 
			{
				drawn = true;
			}
			if ( drawSubstring( font, s, offset, len, outlineColor, x - 1, y + 1 ) )
			{
				drawn = true;
			}
		}

		// Draw main text
		if ( drawSubstring( font, s, offset, len, color, x, y ) )
		{
			drawn = true;
		}

		// Return
		return drawn;
	}


	/**
	 * With r null the fill covers the whole screen. The border is drawn only when the fill touched
	 * the viewport.
	 */
	public final boolean drawBox( Rect r, int borderColor, int fillColor )
	{
		if ( r == null )
		{
			// Fill entire background
			if ( fillRect( null, fillColor ) )
			{
				// Draw border around background
				drawBorder( null, borderColor );
				return true;
			}
		}
		else
		{
			// Fill background
			if ( fillRect( r, fillColor ) )
			{
				// Draw border around background
				drawBorder( r, borderColor );
				return true;
			}
		}

		return false;
	}


	public final boolean drawBorder( Rect r, int color )
	{
		if ( r != null )
		{
			// Compute bounding rectangle
			tempRect.set( r.x + originX, r.y + originY, r.width, r.height );
		}
		else
		{
			// Compute fullscreen border rectangle
			tempRect.set( 0, 0, width, height );
			tempRect.intersect( clipRect );
			// Together with the minus one in drawRect below, the bottom edge moves up two rows. A
			// 320-high screen gives a frame whose bottom line is at y 318.
			tempRect.height--;
		}
		
		// Set up graphics context
		int oldColor = graphics.getColor();
		graphics.setColor( color );

		// Render border rectangle
		graphics.drawRect( tempRect.x, tempRect.y, tempRect.width - 1, tempRect.height - 1 );

		// Restore graphics context
		graphics.setColor( oldColor );

		// Mark the drawn area dirty and return
		if ( !tempRect.intersect( clipRect ) )
		{
			// Line did not lie within clipping shape
			return false;
		}
		
		markDirty( tempRect );
		return true;
	}


	public final boolean fillRect( Rect r, int color )
	{
		// Compute bounding rectangle, clipping to viewport as neccessary
		if ( r != null )
		{
			tempRect.set( r.x + originX, r.y + originY, r.width, r.height );
		}
		else
		{
			tempRect.set( 0, 0, width, height );
		}
		// Only the part inside the viewport is filled and recorded.
		if ( !tempRect.intersect( clipRect ) )
		{
			// Rectangle lay completely outside of the clipping region
			return false;
		}
		
		// Mark the drawn area dirty
		markDirty( tempRect );

		// Set up graphics context
		int oldColor = graphics.getColor();
		graphics.setColor( color );
		
		// Render rectangle
		graphics.fillRect( tempRect.x, tempRect.y, tempRect.width, tempRect.height );

		// Restore graphics context and return
		graphics.setColor( oldColor );
		return true;
	}


	public final boolean drawLine( int x1, int y1, int x2, int y2, int color )
	{
		// Compute clipping bounds
		x1 += originX;
		y1 += originY;
		x2 += originX;
		y2 += originY;

		// Set up graphics context
		int oldColor = graphics.getColor();
		graphics.setColor( color );

		// Render line
		graphics.drawLine( x1, y1, x2, y2 );

		// Restore graphics context
		graphics.setColor( oldColor );

		// Mark the drawn area dirty and return
		addDirty( Math.min( x1, x2 ), Math.min( y1, y2 ), Math.abs( x2 - x1 ) + 1, Math.abs( y2 - y1 ) + 1 );
		return true;
	}


	public final boolean drawPoint( int x, int y, int color )
	{
		// Compute clipping bounds
		x += originX;
		y += originY;

		// Set up graphics context
		int oldColor = graphics.getColor();
		graphics.setColor( color );

		// Render point (by drawing a 1-pixel line)
		graphics.drawLine( x, y, x, y );

		// Restore graphics context
		graphics.setColor( oldColor );

		// Mark the drawn area dirty and return
		addDirty( x, y, 1, 1 );
		return true;
	}


	/**
	 * A width of 0 marks the union as empty, so the next markDirty replaces it instead of merging.
	 * The other fields keep stale values.
	 */
	public final void resetDirty()
	{
		// Empty the dirty union, so the merge operation is bypassed
		dirtyRect.width = 0;
	}


	public final void addDirty( int x, int y, int width, int height )
	{
		tempRect.set( x, y, width, height );
		if ( tempRect.intersect( clipRect ) )
		{
			markDirty( tempRect );
		}
	}

	/**
	 * Expects a rectangle already clipped to the viewport. The union only grows until
	 * resetDirty is called.
	 */
	public final void markDirty( Rect r )
	{
		// Add the area to the dirty union
		if ( dirtyRect.width != 0 )
		{
			// Merge the bounds
			dirtyRect.union( r );
		}
		else
		{
			dirtyRect.set( r );
		}
	}


	/**
	 * Unlike resetClip, r is not intersected with the screen.
	 */
	public final void setClip( Rect r )
	{
		clipRect.set( r );
		graphics.setClip( clipRect.x, clipRect.y, clipRect.width, clipRect.height );
	}


	/**
	 * Saves only this object's viewport; restoreClip reapplies the saved one to the Graphics.
	 */
	public final void saveClip()
	{
		savedClips[clipDepth++].set( clipRect );
	}


	public final void restoreClip()
	{
		clipRect.set( savedClips[ --clipDepth ] );
		graphics.setClip( clipRect.x, clipRect.y, clipRect.width, clipRect.height );
	}


	public final void setClipRect( int x, int y, int width, int height )
	{
		tempRect.set( x, y, width, height );
		resetClip( tempRect );
	}


	/**
	 * Starts again from the full screen, so any earlier narrowing is discarded. Null leaves the
	 * full screen.
	 */
	public final void resetClip( Rect r )
	{
		clipRect.set( 0, 0, width, height );

		if ( r != null )
		{
			clipRect.intersect( r );
		}

		graphics.setClip( clipRect.x, clipRect.y, clipRect.width, clipRect.height );
	}


	/**
	 * Narrows the viewport permanently; pair it with saveClip and restoreClip. Returns false when
	 * the result is empty, and the Graphics clip is still set to it.
	 */
	public final boolean intersectClip( Rect r )
	{
		boolean ok = clipRect.intersect( r );
		graphics.setClip( clipRect.x, clipRect.y, clipRect.width, clipRect.height );
		return ok;
	}


	/**
	 * Offsets add up; callers undo them by translating by the negated amounts.
	 */
	public final void translate( int dx, int dy )
	{
		this.originX += dx;
		this.originY += dy;
	}


	public final void setOrigin(int x, int y )
	{
		this.originX = x;
		this.originY = y;
	}
}
