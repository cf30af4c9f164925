/*
 * A container widget that keeps its children in a doubly linked list (firstChild, lastChild, next,
 * previous) and sets each child's parent to itself. Each add reruns layoutChildren, which stacks
 * the children vertically or horizontally; pack then moves them to the corner and resizes the
 * group to fit. draw paints fill, children, border and shadow in group-local coordinates, clipping
 * each child to its own bounds. The invalidation methods walk the parent chain, adding offsets,
 * and tell the engine only when the top group is a root. readExtra builds children from a stream.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class LayoutGroup extends Widget {
	public static final int LAYOUT_ABSOLUTE   = 0x0;
	public static final int LAYOUT_VERTICAL   = 0x1;
	public static final int LAYOUT_HORIZONTAL = 0x2;

	public static final int STYLE_FILL    = 0x01;
	public static final int STYLE_BORDER  = 0x02;
	public static final int STYLE_SHADOW  = 0x04;

	public Widget firstChild;
	public Widget lastChild;

	public Rect dirtyArea = new Rect();
	public Rect visibleArea = new Rect();

	public int childCount;
	public int layoutMode;
	public int spacing;
	public int fillColor;
	public int borderColor;
	public int shadowColor;
	public int styleFlags;
	public boolean autoSize;
	public boolean isRoot;

	/**
	 * Scratch rect shared by draw and the two invalidation walks, so its contents last only for
	 * one call.
	 */
	private Rect screenRect = new Rect();
	private Rect tempRect = new Rect();

	public LayoutGroup(BaseGameCanvas engine, int layoutMode) {
		super(engine);
		this.layoutMode = layoutMode;
		// kind 0 marks a widget that holds children
		this.kind = 0;
	}

	public final void reset() throws IOException {
		stop();
		removeAllChildren();
	}

	/**
	 * Children refresh their bounds before relayout so layoutChildren reads their current sizes.
	 */
	public void setSize(int w, int h) {
		super.setSize(w, h);

		Widget child = firstChild;
		while(child != null) {
			child.updateBounds();
			child = child.next;
		}

		layoutChildren();
	}

	public int loadStep(int step) throws IOException {
		return 100;
	}

	public boolean onKeyPressed(int keyCode, int keyMask) throws IOException {
		return false;
	}

	public boolean onKeyReleased(int keyCode, int keyMask) throws IOException {
		return false;
	}

	public void onFrame(int timeMs) throws IOException {}

	/**
	 * Paints in group-local coordinates, so the two translate calls must stay paired. Order: fill,
	 * then children, then border, then shadow lines on top.
	 */
	public void draw(ClipPainter g) {
		g.translate(bounds.x, bounds.y);
		screenRect.set(0, 0, bounds.width, bounds.height);

		// The shadow lines are drawn at width and height, so the rect shrinks by one to keep them
		// inside the bounds. For example, a width of 50 puts the right line at x=49.
		if((styleFlags & LayoutGroup.STYLE_SHADOW) != 0) {
			screenRect.width--;
			screenRect.height--;
		}

		if((styleFlags & LayoutGroup.STYLE_FILL) != 0) {
			g.fillRect(screenRect, fillColor);
		}

		if(childCount > 0) {
			paintVisibleChildren(g);
		}

		if((styleFlags & LayoutGroup.STYLE_BORDER) != 0) {
			g.drawBorder(screenRect, borderColor);
		}

		if((styleFlags & LayoutGroup.STYLE_SHADOW) != 0) {
			g.drawLine(1, screenRect.height, screenRect.width, screenRect.height, shadowColor);
			g.drawLine(screenRect.width, 1, screenRect.width, screenRect.height - 1, shadowColor);
		}

		g.translate( -bounds.x, -bounds.y);
	}

	public boolean onMessage(int which, int slot, Object arg) throws IOException { return false; }
	public boolean onEvent(int which, int param, Object arg) throws IOException { return false; }

	/**
	 * firstChild and lastChild are both null or both set; the first insert into an empty list sets
	 * both.
	 */
	public final void addChildFirst(Widget elem) {
		if(elem == null) {
			return;
		} else {
			elem.next = firstChild;
			elem.previous = null;

			if(firstChild != null) {
				firstChild.previous = elem;
			}

			firstChild = elem;

			if(lastChild == null) {
				lastChild = elem;
			}

			elem.parent = this;
			childCount++;

			layoutChildren();
			return;
		}
	}

	public final void addChild(Widget elem) {
		if(elem == null) {
			return;
		} else {
			elem.previous = lastChild;
			elem.next = null;

			if(lastChild != null) {
				lastChild.next = elem;
			}

			lastChild = elem;

			if(firstChild == null) {
				firstChild = elem;
			}

			elem.parent = this;
			childCount++;

			layoutChildren();
			return;
		}
	}

	/**
	 * Nested groups are emptied recursively so no detached widget keeps links into this tree.
	 */
	public final void removeAllChildren() {
		while(firstChild != null) {
			Widget elem = firstChild;
			firstChild = elem.next;

			elem.parent = null;
			elem.next = null;
			elem.previous = null;

			if(elem instanceof LayoutGroup) {
				((LayoutGroup)elem).removeAllChildren();
			}
		}

		lastChild = null;
		childCount = 0;
	}

	public final void layoutChildren() {
		int x, y, offset;
		Widget child;

		switch (layoutMode) {
			case LAYOUT_ABSOLUTE: {
				return;
			}

			// Each child keeps its x and gets a running y. For example, a border, spacing 2 and
			// heights 10 and 20 put the children at y=1 and y=13.
			case LAYOUT_VERTICAL: {
				offset = 0;
				if((styleFlags & LayoutGroup.STYLE_BORDER) != 0) {
					offset++;
				}

				child = firstChild;
				while(child != null) {
					x = child.getX();
					y = offset;
					child.setLocation(x,y);

					offset += child.getHeight() + spacing;
					child = child.next;
				}
				return;
			}

			// Same as the vertical case with the axes swapped: each child keeps its y and x
			// advances by width plus spacing.
			case LAYOUT_HORIZONTAL: {
				offset = 0;
				if((styleFlags & LayoutGroup.STYLE_BORDER) != 0) {
					offset++;
				}

				child = firstChild;
				while(child != null) {
					x = offset;
					y = child.getY();
					child.setLocation(x,y);

					offset += child.getWidth() + spacing;
					child = child.next;
				}
				break;
			}
		}
	}

	/**
	 * Shifts the children so the top-left one sits at 0,0, or at 1,1 with a border. Size is then
	 * the farthest child edge plus one for each border or shadow flag. For example, two 10x10
	 * children at (5,5) and (20,5) with a border move to (1,1) and (16,1), giving 27x12.
	 */
	public final void pack() {
		int width = 0;
		int height = 0;

		// 5000 is a starting minimum any child position below it replaces; with no children
		// nothing moves and only the border and shadow increments set the size.
		int minx = 5000;
		int miny = 5000;

		Widget c = firstChild;
		while(c != null) {
			minx = Math.min(minx, c.getX());
			miny = Math.min(miny, c.getY());
			
			c = c.next;
		}

		if((styleFlags & LayoutGroup.STYLE_BORDER) != 0) {
			minx--;
			miny--;
		}

		if(minx != 0 || miny != 0) {
			c = firstChild;
			while(c != null) {
				c.translate(-minx, -miny);
				c = c.next;
			}
		}

		c = firstChild;
		while(c != null) {
			int right = c.getX() + c.getWidth();
			int bottom = c.getY() + c.getHeight();

			width = Math.max(width, right);
			height = Math.max(height, bottom);
			
			c = c.next;
		}

		if((styleFlags & LayoutGroup.STYLE_BORDER) != 0) {
			width++;
			height++;
		}

		if((styleFlags & LayoutGroup.STYLE_SHADOW) != 0) {
			width++;
			height++;
		}

		setSize(width, height);
		updateBounds();

		// A root group is refreshed whole through the engine; a nested group invalidates its own
		// area up the chain.
		if(isRoot) {
			engine.refreshObject(this);
			return;
		} else {
			computeClipRect(null);
		}
	}

	public final Widget getChild(int idx) {
		Widget child = firstChild;
		// Returns null when idx is at or past childCount; a negative idx returns the first child.
		for(int i = 0; i < idx && child != null; i++) {
			child = child.next;
		}

		return child;
	}

	/**
	 * Checks direct children first, then searches inside each kind-0 child depth-first. Returns
	 * null when no widget carries the id.
	 */
	public final Widget findChildById(int id) {
		Widget child = firstChild;
		while(child != null) {
			if(id == child.userData) {
				return child;
			}
			
			child = child.next;
		}

		child = firstChild;
		while(child != null) {
			if(child.kind == 0) {
				Widget match = ((LayoutGroup)child).findChildById(id);
				if(match != null) {
					return match;
				}
			}

			child = child.next;
		}
		return child;
	}

	/**
	 * Turns a rect in this group's coordinates into its parent's by adding the group's position;
	 * subtractOffset does the reverse.
	 */
	public final void addOffset(Rect to, Rect from) {
		to.x = from.x + getX();
		to.y = from.y + getY();
		to.width = from.width;
		to.height = from.height;
	}

	public final void subtractOffset(Rect to, Rect from) {
		to.x = from.x - getX();
		to.y = from.y - getY();
		to.width = from.width;
		to.height = from.height;
	}

	public final void invalidate() {
		computeScreenRect(null);
	}

	public final void computeScreenRect(Rect bounds) {
		LayoutGroup root = this;

		if(bounds != null) {
			screenRect.set(bounds);
		} else {
			screenRect.set(0, 0, getWidth(), getHeight());
		}

		// Adds each group's position up to the top, but not the top group's own. For example, a
		// rect at 0,0 in a group at 10,5 under the root becomes 10,5.
		while(root.parent != null) {
			int x = root.getX();
			int y = root.getY();

			screenRect.x += x;
			screenRect.y += y;
			root = root.parent;
		}

		// A detached tree has no root flag, so nothing is sent to the engine.
		if(root.isRoot) {
			engine.invalidateLocal(root, screenRect);
		}
	}

	/**
	 * Same walk as computeScreenRect, but reports through engine.invalidate instead of
	 * invalidateLocal.
	 */
	public final void computeClipRect(Rect bounds) {
		LayoutGroup root = this;

		if(bounds != null) {
			screenRect.set(bounds);
		} else {
			screenRect.set(0, 0, getWidth(), getHeight());
		}

		while(root.parent != null) {
			int x = root.getX();
			int y = root.getY();

			screenRect.x += x;
			screenRect.y += y;
			root = root.parent;
		}

		if(root.isRoot) {
			engine.invalidate(root, screenRect);
		}
	}

	public final void updateChildRect(Widget child) {
		// Child bounds are in this group's coordinates, which matches what the walk expects as its
		// start.
		computeScreenRect(child.bounds);
	}

	/**
	 * Stream order is fixed: three colours, the style flags, layout mode, spacing, then autoSize.
	 */
	public final void readHeader(DataInputStream in) throws IOException {
		fillColor = in.readInt();
		borderColor = in.readInt();
		shadowColor = in.readInt();
		styleFlags = in.readInt();
		layoutMode = in.readShort();
		spacing = in.readShort();

		autoSize = in.readBoolean();
	}

	public void readExtra(DataInputStream in) throws IOException {
		readHeader(in);

		short type = in.readShort();
		// A type of -1 ends the child list; every child read is appended and triggers a relayout.
		while(type != -1) {
			Widget elem = engine.createObject(type);
			elem.read(in);
			addChild(elem);

			type = in.readShort();

		}
	}

	public void onStart() throws IOException {
		// A zero or negative width takes the parent's width, or the screen width when there is
		// none; height falls back to the view height in the same way.
		if(bounds.width <= 0) {
			if(parent == null || parent.getWidth() <= 0)
				bounds.width = engine.screenWidth();
			else {
				bounds.width = parent.getWidth();
			}
		}

		if(bounds.height <= 0) {
			if(parent == null || parent.getHeight() <= 0) {
				bounds.height = engine.viewHeight();
			} else {
				bounds.height = parent.getHeight();
			}
		}

		Widget child = firstChild;
		while(child != null) {
			// Only focusable children are started here, and since paintVisibleChildren skips
			// unstarted children, the others stay hidden until started elsewhere.
			if(child.focusable) {
				child.start();
				child.updateBounds();
			}
			
			child = child.next;
		}

		if(autoSize) {
			pack();
		}
	}

	public void onStop() throws IOException {
		Widget elem = firstChild;
		while(elem != null) {
			elem.stop();
			elem = elem.next;
		}
	}

	public final void paintVisibleChildren(ClipPainter g) {
		int originX = g.originX;
		int originY = g.originY;

		// Walking from last to first paints the first child last, so it ends up on top.
		Widget c = lastChild;
		while(c != null) {
			if(c.visible && c.started) {
				// The clip rect is absolute, so it adds the painter's current origin to the
				// child's local position.
				tempRect.x = originX + c.getX();
				tempRect.y = originY + c.getY();
				tempRect.width = c.getWidth();
				tempRect.height = c.getHeight();

				// Saving and restoring around each child keeps one child's clip from narrowing the
				// next.
				g.saveClip();
				if(g.intersectClip(tempRect)) {
					c.draw(g);
				}
				g.restoreClip();
			}
			c = c.previous;
		}
	}
}
