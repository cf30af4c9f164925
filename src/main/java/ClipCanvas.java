/*
 * Draws images, pixel arrays, text, rectangles and lines onto an MIDP Graphics surface, using
 * Nokia DirectGraphics for flipped images and raw pixel data. Every caller coordinate is shifted
 * by offsetX/offsetY, which nodes move with translate or setOrigin while painting nested content.
 * Each draw first cuts its target box to clipRect, skips the call if nothing is left, and grows
 * dirtyRect by the visible part so the caller learns which screen area changed. The clip can be
 * saved with pushClip, narrowed with intersectsClip and restored with popClip, and these calls
 * must stay balanced.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ClipCanvas {
   /**
    * When false, drawImage and drawImageRegion fall back to plain Graphics.drawImage, which
    * ignores the flip bits.
    */
   private boolean useDirectDraw = true;
   private DirectGraphics directGraphics;
   private Graphics graphics;
   /**
    * Current clip in screen coordinates; it is not moved by offsetX/offsetY.
    */
   private Rect clipRect = new Rect();
   /**
    * Union of everything drawn since resetDirty; a width of 0 means nothing has been drawn yet.
    */
   private Rect dirtyRect = new Rect();
   public int offsetX;
   public int offsetY;
   private int width;
   private int height;
   /**
    * Reused by every draw call, so it holds only the most recent target box.
    */
   private Rect scratchRect = new Rect();
   /**
    * Saved clips for pushClip/popClip, preallocated once; a 17th nested push, or a pop with
    * nothing pushed, indexes outside the array and throws ArrayIndexOutOfBoundsException.
    */
   private Rect[] clipStack = new Rect[16];
   private int clipDepth;

   public ClipCanvas(Graphics graphics, int width, int height) {
      this.graphics = graphics;
      this.directGraphics = DirectUtils.getDirectGraphics(graphics);
      this.width = width;
      this.height = height;
      // The clip starts as the full surface, so nothing is cut away until a clip call narrows it.
      this.clipRect.set(0, 0, width, height);

      for(int index = 0; index < 16; ++index) {
         this.clipStack[index] = new Rect();
      }

   }

   // The last two entries of the pixel array hold its width and height.
   public final boolean drawPixelArray(short[] pixels, int x, int y, int transform) {
      // Draws the whole array from source corner (0,0); the size comes from the two trailing
      // entries.
      return this.drawPixelsClipped(pixels, x, y, pixels[pixels.length - 2], pixels[pixels.length - 1], 0, 0, transform);
   }

   /**
    * Draws a drawWidth by drawHeight block of a 4444 ARGB pixel array, starting at source (srcX,
    * srcY), with its top-left at (x, y) plus the offset; returns false when nothing lands inside
    * the clip.
    */
   public final boolean drawPixelsClipped(short[] pixels, int x, int y, int drawWidth, int drawHeight, int srcX, int srcY, int transform) {
      int screenX = x + this.offsetX;
      int screenY = y + this.offsetY;
      this.scratchRect.set(screenX, screenY, drawWidth, drawHeight);
      if (!this.scratchRect.intersect(this.clipRect)) {
         return false;
      } else {
         // A negative source origin is moved back to 0 and the width shrinks by the same amount,
         // e.g. srcX -3 with width 10 becomes srcX 0 with width 7.
         if (srcX < 0) {
            drawWidth -= -srcX;
            srcX = 0;
         }

         if (srcY < 0) {
            drawHeight -= -srcY;
            srcY = 0;
         }

         int imageWidth = pixels[pixels.length - 2];
         int imageHeight = pixels[pixels.length - 1];
         // The block is cut at the array's right and bottom edges; for a 16-pixel-wide array, srcX
         // 4 with width 20 gives width 12.
         if (srcX + drawWidth > imageWidth) {
            drawWidth = imageWidth - srcX;
         }

         if (srcY + drawHeight > imageHeight) {
            drawHeight = imageHeight - srcY;
         }

         if (drawWidth <= 0) {
            return false;
         } else if (drawHeight <= 0) {
            return false;
         } else {
            // Bit 31 of the transform flips horizontally, bit 30 vertically.
            int manipulation = 0;
            // These are the DirectGraphics FLIP_HORIZONTAL (8192) and FLIP_VERTICAL (16384)
            // manipulation flags.
            if ((transform & -2147483648) != 0) {
               manipulation = 8192;
            }

            if ((transform & 1073741824) != 0) {
               manipulation |= 16384;
            }

            // The start offset and scan length of imageWidth address row srcY, column srcX in the
            // row-major array; 4444 is the DirectGraphics ARGB 4444 format.
            this.directGraphics.drawPixels(pixels, true, srcY * imageWidth + srcX, imageWidth, screenX, screenY, drawWidth, drawHeight, manipulation, 4444);
            this.markDirty(this.scratchRect);
            return true;
         }
      }
   }

   /**
    * Draws the whole image anchored TOP|LEFT (20) at (x, y) plus the offset, applying the same
    * bit-31/bit-30 flip mapping as drawPixelsClipped.
    */
   public final boolean drawImage(Image image, int x, int y, int transform) {
      int screenX = x + this.offsetX;
      int screenY = y + this.offsetY;
      this.scratchRect.set(screenX, screenY, image.getWidth(), image.getHeight());
      if (!this.scratchRect.intersect(this.clipRect)) {
         return false;
      } else {
         int manipulation = 0;
         if ((transform & -2147483648) != 0) {
            manipulation = 8192;
         }

         if ((transform & 1073741824) != 0) {
            manipulation |= 16384;
         }

         if (this.useDirectDraw) {
            this.directGraphics.drawImage(image, screenX, screenY, 20, manipulation);
         } else {
            this.graphics.drawImage(image, screenX, screenY, 20);
         }

         this.markDirty(this.scratchRect);
         return true;
      }
   }

   // Draws a region of the image by clipping to the target area and offsetting the whole image.
   public final boolean drawImageRegion(Image image, int x, int y, int regionWidth, int regionHeight, int srcX, int srcY, int transform) {
      // The visible target area is computed in scratchRect first; it is later both the clip that
      // is applied and the area marked dirty.
      int screenX = x + this.offsetX;
      int screenY = y + this.offsetY;
      this.scratchRect.set(screenX, screenY, regionWidth, regionHeight);
      if (!this.scratchRect.intersect(this.clipRect)) {
         return false;
      } else {
         // The clip is saved because intersectsClip narrows it in place; popClip restores it, so
         // the narrowing never leaks to later draws.
         this.pushClip();
         if (this.intersectsClip(this.scratchRect)) {
            this.markDirty(this.scratchRect);
            int manipulation = 0;
            int imageX;
            if ((transform & -2147483648) != 0) {
               manipulation = 8192;
               // When flipped, the offset is measured from the image's far edge: width 100, srcX
               // 20, region 30 and screenX 50 give imageX 0, so source columns 20..49 land on
               // screen columns 79..50.
               imageX = screenX - (image.getWidth() - srcX - regionWidth);
            } else {
               // Without a flip, source column srcX lands on screenX, e.g. srcX 20 at screenX 50
               // puts the image at 30.
               imageX = screenX - srcX;
            }

            int imageY;
            if ((transform & 1073741824) != 0) {
               manipulation |= 16384;
               imageY = screenY - (image.getHeight() - srcY - regionHeight);
            } else {
               imageY = screenY - srcY;
            }

            if (this.useDirectDraw) {
               this.directGraphics.drawImage(image, imageX, imageY, 20, manipulation);
            } else {
               this.graphics.drawImage(image, imageX, imageY, 20);
            }
         }

         this.popClip();
         return true;
      }
   }

   /**
    * The text is shifted down by the baseline from BaseCanvas.metrics; the dirty box uses the
    * font's substring width and height, cut to the clip by addDirty, and the graphics color is
    * restored afterwards.
    */
   private boolean drawStringSegment(Font font, String text, int start, int length, int color, int x, int y) {
      int screenX = x + this.offsetX;
      int screenY = y + this.offsetY + BaseCanvas.metrics.baseline;
      int previousColor = this.graphics.getColor();
      this.graphics.setColor(color);
      this.graphics.setFont(font);
      this.graphics.drawString(text.substring(start, start + length), screenX, screenY, 20);
      this.graphics.setColor(previousColor);
      this.addDirty(screenX, screenY, font.substringWidth(text, start, length), font.getHeight());
      return true;
   }

   public final boolean drawString(Font font, String text, int style, int color, int outlineColor, int x, int y) {
      // Draws the whole string; style and outlineColor work as in drawStringWithOutline.
      return this.drawStringWithOutline(font, text, 0, text.length(), style, color, outlineColor, x, y);
   }

   // Style bit 1 draws a drop shadow, bit 2 a full outline.
   public final boolean drawStringWithOutline(Font font, String text, int start, int length, int style, int color, int outlineColor, int x, int y) {
      // drawStringSegment always returns true, so the result is true for every call.
      boolean drawn = false;
      // The shadow is three copies offset right, down and diagonally; if both style bits are set,
      // only the shadow is drawn.
      if ((style & 1) != 0) {
         if (this.drawStringSegment(font, text, start, length, outlineColor, x + 1, y)) {
            drawn = true;
         }

         if (this.drawStringSegment(font, text, start, length, outlineColor, x + 0, y + 1)) {
            drawn = true;
         }

         if (this.drawStringSegment(font, text, start, length, outlineColor, x + 1, y + 1)) {
            drawn = true;
         }
      } else if ((style & 2) != 0) {
         // The outline is eight copies offset by one pixel in every direction around the text.
         if (this.drawStringSegment(font, text, start, length, outlineColor, x + 1, y - 1)) {
            drawn = true;
         }

         if (this.drawStringSegment(font, text, start, length, outlineColor, x + 1, y + 0)) {
            drawn = true;
         }

         if (this.drawStringSegment(font, text, start, length, outlineColor, x + 1, y + 1)) {
            drawn = true;
         }

         if (this.drawStringSegment(font, text, start, length, outlineColor, x + 0, y - 1)) {
            drawn = true;
         }

         if (this.drawStringSegment(font, text, start, length, outlineColor, x + 0, y + 1)) {
            drawn = true;
         }

         if (this.drawStringSegment(font, text, start, length, outlineColor, x - 1, y - 1)) {
            drawn = true;
         }

         if (this.drawStringSegment(font, text, start, length, outlineColor, x - 1, y + 0)) {
            drawn = true;
         }

         if (this.drawStringSegment(font, text, start, length, outlineColor, x - 1, y + 1)) {
            drawn = true;
         }
      }

      // The main text is drawn last, so it sits on top of the shadow or outline copies.
      if (this.drawStringSegment(font, text, start, length, color, x, y)) {
         drawn = true;
      }

      return drawn;
   }

   /**
    * Fills the rectangle and, only if the fill was visible, outlines it in borderColor; a null
    * rect means the whole surface.
    */
   public final boolean drawBorderedRect(Rect rect, int borderColor, int fillColor) {
      if (rect == null) {
         if (this.fillRect(null, fillColor)) {
            this.drawRectOutline(null, borderColor);
            return true;
         }
      } else if (this.fillRect(rect, fillColor)) {
         this.drawRectOutline(rect, borderColor);
         return true;
      }

      return false;
   }

   public final boolean drawRectOutline(Rect rect, int color) {
      if (rect != null) {
         // A given rect is in caller coordinates and is shifted by the current offset.
         this.scratchRect.set(rect.x + this.offsetX, rect.y + this.offsetY, rect.width, rect.height);
      } else {
         // With no rect, the outline follows the visible part of the surface, one row shorter in
         // height.
         this.scratchRect.set(0, 0, this.width, this.height);
         this.scratchRect.intersect(this.clipRect);
         --this.scratchRect.height;
      }

      int previousColor = this.graphics.getColor();
      this.graphics.setColor(color);
      // Graphics.drawRect covers width+1 by height+1 pixels, so 1 is subtracted to keep the
      // outline inside the box.
      this.graphics.drawRect(this.scratchRect.x, this.scratchRect.y, this.scratchRect.width - 1, this.scratchRect.height - 1);
      this.graphics.setColor(previousColor);
      // The rectangle is drawn before the visibility test; the test only decides whether it is
      // marked dirty and what is returned.
      if (!this.scratchRect.intersect(this.clipRect)) {
         return false;
      } else {
         this.markDirty(this.scratchRect);
         return true;
      }
   }

   /**
    * Fills the rect, shifted by the offset, or the whole surface when null, but only the part
    * inside the clip.
    */
   public final boolean fillRect(Rect rect, int color) {
      if (rect != null) {
         this.scratchRect.set(rect.x + this.offsetX, rect.y + this.offsetY, rect.width, rect.height);
      } else {
         this.scratchRect.set(0, 0, this.width, this.height);
      }

      if (!this.scratchRect.intersect(this.clipRect)) {
         return false;
      } else {
         this.markDirty(this.scratchRect);
         int previousColor = this.graphics.getColor();
         this.graphics.setColor(color);
         this.graphics.fillRect(this.scratchRect.x, this.scratchRect.y, this.scratchRect.width, this.scratchRect.height);
         this.graphics.setColor(previousColor);
         return true;
      }
   }

   public final boolean drawLine(int x1, int y1, int x2, int y2, int color) {
      int screenX1 = x1 + this.offsetX;
      int screenY1 = y1 + this.offsetY;
      int screenX2 = x2 + this.offsetX;
      int screenY2 = y2 + this.offsetY;
      int previousColor = this.graphics.getColor();
      this.graphics.setColor(color);
      this.graphics.drawLine(screenX1, screenY1, screenX2, screenY2);
      this.graphics.setColor(previousColor);
      // The dirty box is the line's inclusive bounding box: (2,5) to (7,3) gives x 2, y 3, width
      // 6, height 3.
      this.addDirty(Math.min(screenX1, screenX2), Math.min(screenY1, screenY2), Math.abs(screenX2 - screenX1) + 1, Math.abs(screenY2 - screenY1) + 1);
      return true;
   }

   public final boolean drawPoint(int x, int y, int color) {
      int screenX = x + this.offsetX;
      int screenY = y + this.offsetY;
      int previousColor = this.graphics.getColor();
      this.graphics.setColor(color);
      // A one-pixel point is drawn as a line whose two ends are the same pixel.
      this.graphics.drawLine(screenX, screenY, screenX, screenY);
      this.graphics.setColor(previousColor);
      this.addDirty(screenX, screenY, 1, 1);
      return true;
   }

   public final void resetDirty() {
      // Only the width is cleared, because markDirty treats width 0 as empty.
      this.dirtyRect.width = 0;
   }

   private void addDirty(int x, int y, int w, int h) {
      // The box is cut to the clip first, so drawing outside the clip never grows dirtyRect.
      this.scratchRect.set(x, y, w, h);
      if (this.scratchRect.intersect(this.clipRect)) {
         this.markDirty(this.scratchRect);
      }

   }

   private void markDirty(Rect rect) {
      // The first box after a reset replaces dirtyRect; later boxes are merged into it.
      if (this.dirtyRect.width != 0) {
         this.dirtyRect.union(rect);
      } else {
         this.dirtyRect.set(rect);
      }

   }

   /**
    * Sets the clip to exactly rect, without cutting it to the surface bounds.
    */
   public final void setClip(Rect rect) {
      this.clipRect.set(rect);
      this.graphics.setClip(this.clipRect.x, this.clipRect.y, this.clipRect.width, this.clipRect.height);
   }

   /**
    * Saves a copy of the clip into the next preallocated slot, so later changes to clipRect do not
    * affect it.
    */
   public final void pushClip() {
      this.clipStack[this.clipDepth++].set(this.clipRect);
   }

   public final void popClip() {
      this.clipRect.set(this.clipStack[--this.clipDepth]);
      this.graphics.setClip(this.clipRect.x, this.clipRect.y, this.clipRect.width, this.clipRect.height);
   }

   /**
    * Despite its name, this replaces the current clip with the surface area cut to the given box.
    */
   public final void intersectClip(int x, int y, int w, int h) {
      this.scratchRect.set(x, y, w, h);
      this.resetClip(this.scratchRect);
   }

   public final void resetClip(Rect rect) {
      // The clip is rebuilt from the full surface, so earlier narrowing is dropped; a null rect
      // restores the full surface.
      this.clipRect.set(0, 0, this.width, this.height);
      if (rect != null) {
         this.clipRect.intersect(rect);
      }

      this.graphics.setClip(this.clipRect.x, this.clipRect.y, this.clipRect.width, this.clipRect.height);
   }

   /**
    * Narrows the clip itself to its overlap with rect and passes the result to Graphics; callers
    * push before and pop after.
    */
   public final boolean intersectsClip(Rect rect) {
      boolean visible = this.clipRect.intersect(rect);
      this.graphics.setClip(this.clipRect.x, this.clipRect.y, this.clipRect.width, this.clipRect.height);
      return visible;
   }

   /**
    * The offset adds up, so nested nodes translate by their own position and must undo it with the
    * opposite values.
    */
   public final void translate(int dx, int dy) {
      this.offsetX += dx;
      this.offsetY += dy;
   }

   public final void setOrigin(int x, int y) {
      this.offsetX = x;
      this.offsetY = y;
   }
}
