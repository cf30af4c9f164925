/**
 * Mutable axis-aligned rectangle shared by value through its public fields. intersect clips this
 * rectangle to the other in place and returns whether positive area remains. Without overlap it
 * zeroes all four fields; edges that only touch count as no overlap, because the tests are strict.
 * union grows this rectangle to the bounding box of both. Example: (0,0,10,10) intersected with
 * (5,5,10,10) becomes (5,5,5,5) and returns true; the same pair united becomes (0,0,15,15).
 */
public final class Rect {
   public int x;
   public int y;
   public int width;
   public int height;

   public Rect() {
   }

   public Rect(Rect other) {
      this.x = other.x;
      this.y = other.y;
      this.width = other.width;
      this.height = other.height;
   }

   public Rect(int x, int y, int width, int height) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
   }

   public final void set(int x, int y, int width, int height) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
   }

   public final void set(Rect other) {
      this.x = other.x;
      this.y = other.y;
      this.width = other.width;
      this.height = other.height;
   }

   public final boolean intersect(Rect other) {
      boolean overlaps = other.x < this.x + this.width && other.y < this.y + this.height && this.x < other.x + other.width && this.y < other.y + other.height;
      if (!overlaps) {
         this.x = this.y = this.width = this.height = 0;
         return false;
      } else {
         if (this.x < other.x) {
            this.width -= other.x - this.x;
            this.x = other.x;
         }

         if (this.y < other.y) {
            this.height -= other.y - this.y;
            this.y = other.y;
         }

         if (this.x + this.width > other.x + other.width) {
            this.width = other.x + other.width - this.x;
         }

         if (this.y + this.height > other.y + other.height) {
            this.height = other.y + other.height - this.y;
         }

         if (this.width > 0 && this.height > 0) {
            overlaps = true;
         } else {
            overlaps = false;
         }

         return overlaps;
      }
   }

   public final void union(Rect other) {
      this.extendTo(other.x, other.y, other.width, other.height);
   }

   private void extendTo(int otherX, int otherY, int otherWidth, int otherHeight) {
      int ownEnd = this.x + this.width;
      int otherEnd = otherX + otherWidth;
      if (otherX < this.x) {
         this.x = otherX;
      }

      if (ownEnd > otherEnd) {
         this.width = ownEnd - this.x;
      } else {
         this.width = otherEnd - this.x;
      }

      ownEnd = this.y + this.height;
      otherEnd = otherY + otherHeight;
      if (otherY < this.y) {
         this.y = otherY;
      }

      if (ownEnd > otherEnd) {
         this.height = ownEnd - this.y;
      } else {
         this.height = otherEnd - this.y;
      }

   }
}
