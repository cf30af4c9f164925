/*
 * Container node that keeps its children in a doubly linked list, places them in a column or row,
 * and paints them inside its own optional background, border and drop shadow. Children are read
 * from a stream record by record and appended in file order; onLoad then fills in missing sizes,
 * refreshes children marked for update and can shrink the group to fit its children. Painting
 * walks the list from last to first, saving the canvas clip and narrowing it to each visible
 * child, so earlier children appear on top. Clip and redraw requests are turned into root
 * coordinates and passed to the owning canvas.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class GroupNode extends Dialog {
   /**
    * firstChild and lastChild are the ends of the child list; childCount must match its length.
    */
   public Dialog firstChild;
   public Dialog lastChild;
   public int fillColor;
   public int outlineColor;
   public int shadowColor;
   public int flags;
   public int layoutMode;
   public boolean needsLayout;
   public int childCount;
   public int childSpacing;
   /**
    * Each group holds its own scratch rectangles, so their values do not survive between calls.
    */
   public Rect bounds = new Rect();
   public Rect clipBounds = new Rect();
   public boolean clipChildren;
   private Rect scratchRect = new Rect();
   private Rect childClipRect = new Rect();

   public GroupNode(BaseCanvas owner, int layoutMode) {
      super(owner);
      this.layoutMode = layoutMode;
      // Kind 0 marks a group; findById relies on this to cast a child to GroupNode.
      this.kind = 0;
   }

   public final void dispose() throws IOException {
      this.unload();
      // Children are unloaded first and then detached, including those of nested groups.
      this.clearChildren();
   }

   public void setSize(int width, int height) {
      // After the size changes, each child lays itself out again and then the children are
      // repositioned.
      super.setSize(width, height);

      Dialog child;
      for(child = this.firstChild; child != null; child = child.next) {
         child.layout();
      }

      this.layoutChildren();
   }

   public int getValue(int value) throws IOException {
      return 100;
   }

   public boolean handleEvent(int type, int value) throws IOException {
      return false;
   }

   public boolean handleKey(int key) throws IOException {
      return false;
   }

   public void update(int value) throws IOException {
   }

   // Flag 1 fills the background, 2 draws a border, 4 draws a drop shadow.
   public void paint(ClipCanvas canvas) {
      canvas.translate(this.area.x, this.area.y);
      // The box is in local coordinates because the canvas has already been moved by this node's
      // position.
      this.scratchRect.set(0, 0, this.area.width, this.area.height);
      if ((this.flags & 4) != 0) {
         // With the shadow flag, the box shrinks by a pixel so that the shadow lines fit on the
         // right and bottom: a 40x20 area gives a 39x19 box with shadows along row 19 and column
         // 39.
         --this.scratchRect.width;
         --this.scratchRect.height;
      }

      if ((this.flags & 1) != 0) {
         canvas.fillRect(this.scratchRect, this.fillColor);
      }

      if (this.childCount > 0) {
         // Children are painted after the fill and before the border, so the border is drawn over
         // them.
         this.paintChildren(canvas);
      }

      if ((this.flags & 2) != 0) {
         canvas.drawRectOutline(this.scratchRect, this.outlineColor);
      }

      if ((this.flags & 4) != 0) {
         canvas.drawLine(1, this.scratchRect.height, this.scratchRect.width, this.scratchRect.height, this.shadowColor);
         canvas.drawLine(this.scratchRect.width, 1, this.scratchRect.width, this.scratchRect.height - 1, this.shadowColor);
      }

      // The translation is undone, so the caller's offset is the same after painting as before.
      canvas.translate(-this.area.x, -this.area.y);
   }

   public boolean handleMessage(int type, int value, Object data) throws IOException {
      return false;
   }

   public boolean handleCommand(int command) throws IOException {
      return false;
   }

   /**
    * Puts the child at the head of the list, so it is painted last and appears on top.
    */
   public final void addChild(Dialog child) {
      if (child != null) {
         child.next = this.firstChild;
         child.prev = null;
         if (this.firstChild != null) {
            this.firstChild.prev = child;
         }

         this.firstChild = child;
         if (this.lastChild == null) {
            this.lastChild = child;
         }

         child.parent = this;
         ++this.childCount;
         this.layoutChildren();
      }
   }

   /**
    * Puts the child at the tail of the list, so it is painted first, under the others.
    */
   public final void appendChild(Dialog child) {
      if (child != null) {
         child.prev = this.lastChild;
         child.next = null;
         if (this.lastChild != null) {
            this.lastChild.next = child;
         }

         this.lastChild = child;
         if (this.firstChild == null) {
            this.firstChild = child;
         }

         child.parent = this;
         ++this.childCount;
         this.layoutChildren();
      }
   }

   /**
    * Detaches each child and clears its links; a nested group is emptied as well, and no layout is
    * run.
    */
   private void clearChildren() {
      while(true) {
         if (this.firstChild == null) {
            this.lastChild = null;
            this.childCount = 0;
            break;
         }

         Dialog child = this.firstChild;
         this.firstChild = child.next;
         child.parent = null;
         child.next = null;
         child.prev = null;
         if (child instanceof GroupNode) {
            ((GroupNode)child).clearChildren();
         }
      }

   }

   // Mode 1 stacks children vertically, mode 2 horizontally.
   public final void layoutChildren() {
      int position;
      Dialog child;
      switch(this.layoutMode) {
      case 1:
         position = 0;
         // With a border, children start one pixel in; e.g. heights 10 and 12 with spacing 2 are
         // placed at y 1 and y 13.
         if ((this.flags & 2) != 0) {
            ++position;
         }

         for(child = this.firstChild; child != null; child = child.next) {
            child.setPosition(child.getX(), position);
            position += child.getHeight() + this.childSpacing;
         }

         return;
      case 2:
         position = 0;
         if ((this.flags & 2) != 0) {
            ++position;
         }

         for(child = this.firstChild; child != null; child = child.next) {
            child.setPosition(position, child.getY());
            // Case 2 falls through to an empty default, so the result is the same as a return.
            position += child.getWidth() + this.childSpacing;
         }
      default:
      }
   }

   public final void sizeToChildren() {
      // 5000 serves as a starting value larger than any child position; with no children nothing
      // is moved and the size becomes 0 plus any border and shadow.
      int minX = 5000;
      int minY = 5000;
      Dialog child;

      for(child = this.firstChild; child != null; child = child.next) {
         minX = Math.min(minX, child.getX());
         minY = Math.min(minY, child.getY());
      }

      if ((this.flags & 2) != 0) {
         --minX;
         --minY;
      }

      // Children are shifted so the smallest x and y become 0, or 1 with a border: children at
      // (3,4) and (8,6) with a border move to (1,1) and (6,3).
      if (minX != 0 || minY != 0) {
         for(child = this.firstChild; child != null; child = child.next) {
            child.moveBy(-minX, -minY);
         }
      }

      int maxX = 0;
      int maxY = 0;

      for(child = this.firstChild; child != null; child = child.next) {
         int right = child.getX() + child.getWidth();
         int bottom = child.getY() + child.getHeight();
         maxX = Math.max(maxX, right);
         maxY = Math.max(maxY, bottom);
      }

      // Border and shadow each add one pixel; continuing the example, with sizes 10x5 and 6x6 the
      // extents 12x9 become 13x10 with a border.
      if ((this.flags & 2) != 0) {
         ++maxX;
         ++maxY;
      }

      if ((this.flags & 4) != 0) {
         ++maxX;
         ++maxY;
      }

      this.setSize(maxX, maxY);
      this.layout();
      // A group that clips its children is invalidated on the owner; otherwise a redraw of its
      // whole area is requested from the root group.
      if (this.clipChildren) {
         this.owner.invalidateNode(this);
      } else {
         this.applyClip(null);
      }

   }

   public final Dialog getChild(int index) {
      Dialog child = this.firstChild;

      int position;
      // Takes index steps along the list; an index at or beyond the child count gives null, and a
      // negative one gives the first child.
      for(position = 0; position < index && child != null; child = child.next) {
         ++position;
      }

      return child;
   }

   public final Dialog findById(int id) {
      // Direct children are checked first; only then does the search go depth-first into child
      // groups.
      for(Dialog child = this.firstChild; child != null; child = child.next) {
         if (id == child.id) {
            return child;
         }
      }

      Dialog child;
      for(child = this.firstChild; child != null; child = child.next) {
         if (child.kind == 0) {
            Dialog found = ((GroupNode)child).findById(id);
            if (found != null) {
               return found;
            }
         }
      }

      // child is null after the loop, so null is returned when no node has the id.
      return child;
   }

   /**
    * Adds this node's position to rect, turning coordinates inside this node into coordinates in
    * its parent.
    */
   public final void toLocalRect(Rect result, Rect rect) {
      result.x = rect.x + this.getX();
      result.y = rect.y + this.getY();
      result.width = rect.width;
      result.height = rect.height;
   }

   /**
    * Subtracts this node's position, the reverse of toLocalRect.
    */
   public final void toParentRect(Rect result, Rect rect) {
      result.x = rect.x - this.getX();
      result.y = rect.y - this.getY();
      result.width = rect.width;
      result.height = rect.height;
   }

   public final void resetClip() {
      this.setClipRegion(null);
   }

   /**
    * rect is in this node's coordinates, and null means the whole node; adding each node's
    * position up the parent chain gives root coordinates, the root's own position being left out.
    */
   public final void setClipRegion(Rect rect) {
      GroupNode node = this;
      if (rect != null) {
         this.scratchRect.set(rect);
      } else {
         this.scratchRect.set(0, 0, this.getWidth(), this.getHeight());
      }

      while(node.parent != null) {
         this.scratchRect.x += node.getX();
         this.scratchRect.y += node.getY();
         node = node.parent;
      }

      // The repaint is requested only when the root group clips its children.
      if (node.clipChildren) {
         this.owner.requestRepaint(node, this.scratchRect);
      }

   }

   /**
    * Same coordinate walk as setClipRegion, but the request goes to the owner's requestRedraw.
    */
   private void applyClip(Rect rect) {
      GroupNode node = this;
      if (rect != null) {
         this.scratchRect.set(rect);
      } else {
         this.scratchRect.set(0, 0, this.getWidth(), this.getHeight());
      }

      while(node.parent != null) {
         this.scratchRect.x += node.getX();
         this.scratchRect.y += node.getY();
         node = node.parent;
      }

      if (node.clipChildren) {
         this.owner.requestRedraw(node, this.scratchRect);
      }

   }

   public final void clipTo(Dialog child) {
      this.setClipRegion(child.area);
   }

   /**
    * Field order in the stream: three colors and the flags as ints, then layout mode and spacing
    * as shorts, then the layout flag.
    */
   public final void readProperties(DataInputStream stream) throws IOException {
      this.fillColor = stream.readInt();
      this.outlineColor = stream.readInt();
      this.shadowColor = stream.readInt();
      this.flags = stream.readInt();
      this.layoutMode = stream.readShort();
      this.childSpacing = stream.readShort();
      this.needsLayout = stream.readBoolean();
   }

   public void readData(DataInputStream stream) throws IOException {
      this.readProperties(stream);

      // Child records follow, each starting with its type; -1 ends the list.
      for(short type = stream.readShort(); type != -1; type = stream.readShort()) {
         // Each child is created by the owner from the type value and reads its own record before
         // it is appended, so the list keeps the file order; each append reruns layoutChildren.
         Dialog child = this.owner.createNode(type);
         child.read(stream);
         this.appendChild(child);
      }

   }

   public void onLoad() throws IOException {
      // A missing width or height is taken from the parent when it has one, otherwise from the
      // screen.
      if (this.area.width <= 0) {
         if (this.parent != null && this.parent.getWidth() > 0) {
            this.area.width = this.parent.getWidth();
         } else {
            this.area.width = this.owner.getScreenWidth();
         }
      }

      if (this.area.height <= 0) {
         if (this.parent != null && this.parent.getHeight() > 0) {
            this.area.height = this.parent.getHeight();
         } else {
            this.area.height = this.owner.getScreenHeight();
         }
      }

      Dialog child;
      for(child = this.firstChild; child != null; child = child.next) {
         // Only children marked needsUpdate are refreshed and laid out again.
         if (child.needsUpdate) {
            child.refresh();
            child.layout();
         }
      }

      // Shrinking to fit runs after the children are refreshed, so it measures their updated
      // sizes.
      if (this.needsLayout) {
         this.sizeToChildren();
      }

   }

   public void onUnload() throws IOException {
      Dialog child = this.firstChild;

      while(child != null) {
         child.unload();
         child = child.next;
      }

   }

   private void paintChildren(ClipCanvas canvas) {
      // The canvas offset already includes this group's position, so adding each child's position
      // gives the child's screen box.
      int originX = canvas.offsetX;
      int originY = canvas.offsetY;

      // The list is walked from the tail, so the first child is painted last and appears on top.
      for(Dialog child = this.lastChild; child != null; child = child.prev) {
         if (child.visible && child.paintable) {
            this.childClipRect.x = originX + child.getX();
            this.childClipRect.y = originY + child.getY();
            this.childClipRect.width = child.getWidth();
            this.childClipRect.height = child.getHeight();
            // The clip is saved and narrowed to the child's box, so a child cannot draw outside
            // itself; popClip restores the clip for the next sibling.
            canvas.pushClip();
            if (canvas.intersectsClip(this.childClipRect)) {
               child.paint(canvas);
            }

            canvas.popClip();
         }
      }

   }
}
