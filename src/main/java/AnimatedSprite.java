/*
 * Positions and paints a sprite cut from one image, either the whole image when spriteData is null
 * or one atlas entry chosen by imageIndex. Each state change (position, frame, sequence)
 * recomputes three cached values: frameRect (the anchor box that gives the reported size),
 * baseRect (the drawn region at posX, posY) and the paint transform. With a sequence selected,
 * updateTime turns elapsed milliseconds into a frame, which picks the atlas entry through
 * frameImages. paintAt reuses baseRect unless asked to draw somewhere else.
 */
import javax.microedition.lcdui.Image;

public final class AnimatedSprite {
	/**
	 * Anchor box from computeFrameRect; getWidth and getHeight report its size, not the drawn
	 * image's.
	 */
	public Rect frameRect;
	public Rect screenRect;
	/**
	 * Drawn region at posX, posY, kept current so paintAt can copy it instead of recomputing.
	 */
	public Rect baseRect;

	public int posX;
	public int posY;

	public int transform;
	public int flags;
	/**
	 * Index into spriteData's per-image arrays; updateImageIndex sets it from frame.
	 */
	public int imageIndex;

	public Image image;
	public AnimationData spriteData;

	/**
	 * -1 means no sequence: frame then picks the image directly and no per-frame flips or offsets
	 * apply.
	 */
	public int sequence;
	public int frameTime;
	public int startTime;
	public int frame;

	public AnimatedSprite(Image image, AnimationData data) {
		this.screenRect = new Rect();
		this.frameRect = new Rect();
		this.baseRect = new Rect();

		this.image = image;
		this.spriteData = data;
		// Must be -1 before the update calls, so they read the per-image arrays and never index
		// frameFlips.
		this.sequence = -1;

		updateFrameRect();
		updateBaseRect();
		updateTransform();
	}

	public final void setPosition(int x, int y) {
		posX = x;
		posY = y;

		updateFrameRect();
		updateBaseRect();
	}

	public final int getWidth() {
		return frameRect.width;
	}

	public final int getHeight() {
		return frameRect.height;
	}

	/**
	 * Places the box so the anchor lands on x, y, and mirrors the anchor inside the box when
	 * flipped. For example, w=16, dx=4 and a horizontal flip give dx=11, so the box starts at
	 * x-11.
	 */
	public final void computeFrameRect(Rect bounds, int x, int y) {
		if(spriteData == null) {
			bounds.set(x, y, image.getWidth(), image.getHeight());
		} else {
			int w; int h;
			int dx; int dy;

			if(sequence == -1) {
				dx = spriteData.anchorX[imageIndex];
				dy = spriteData.anchorY[imageIndex];
				w = spriteData.boxWidth[imageIndex];
				h = spriteData.boxHeight[imageIndex];
			} else {
				dx = spriteData.sequenceAnchorX[sequence];
				dy = spriteData.sequenceAnchorY[sequence];
				w = spriteData.sequenceBoxWidth[sequence];
				h = spriteData.sequenceBoxHeight[sequence];
			}

			if((flags & FLAG_FLIP_HORIZONTAL) != 0) {
				dx = w - 1 - dx;
			}

			if((flags & FLAG_FLIP_VERTICAL) != 0) {
				dy = h - 1 - dy;
			}

			bounds.set(x - dx, y - dy, w, h);
		}
	}

	public final void computeBounds(Rect bounds, int x, int y) {
		if(spriteData == null) {
			bounds.set(x, y, image.getWidth(), image.getHeight());
		} else {
			int sw; int sh;
			int dx; int dy;

			int soff; int toff;

			sw = spriteData.imageWidth[imageIndex];
			sh = spriteData.imageHeight[imageIndex];
			// Anchor distance from the image's left and top edges, since the image can sit offset
			// inside the anchor box.
			soff = spriteData.anchorX[imageIndex] - spriteData.imageOffsetX[imageIndex];
			toff = spriteData.anchorY[imageIndex] - spriteData.imageOffsetY[imageIndex];

			// The per-frame flips in frameFlips apply first, then the frame offsets, then the
			// sprite's own flips.
			if(sequence != -1) {
				if((spriteData.frameFlips[sequence][frame] & FLAG_FLIP_HORIZONTAL) != 0) {
					soff = sw - 1 - soff;
				}

				if((spriteData.frameFlips[sequence][frame] & FLAG_FLIP_VERTICAL) != 0) {
					toff = sh - 1 - toff;
				}

				soff -= spriteData.frameOffsetX[sequence][frame];
				toff -= spriteData.frameOffsetY[sequence][frame];
			}

			if((flags & FLAG_FLIP_HORIZONTAL) != 0) {
				soff = sw - 1 - soff;
			}

			if((flags & FLAG_FLIP_VERTICAL) != 0) {
				toff = sh - 1 - toff;
			}

			dx = x - soff;
			dy = y - toff;
			bounds.set(dx, dy, sw, sh);
		}
	}

	public final void setVisible(boolean vis) {
		if(!vis) {
			// Hiding sets FLAG_HIDDEN, and paintAt draws nothing while it is set.
			flags |= FLAG_HIDDEN;
		} else {
			flags &= ~FLAG_HIDDEN;
		}
	}

	public final boolean isVisible() {
		return (flags & FLAG_HIDDEN) == 0;
	}

	/**
	 * Passing -1 freezes the current image: frame becomes imageIndex, so setFrame and
	 * updateImageIndex keep showing it.
	 */
	public final void setSequence(int index, int startTime) {
		if(index == -1) {
			sequence = index;
			frame = imageIndex;
			this.startTime = startTime;

			updateFrameRect();
			updateBaseRect();
			updateTransform();
		} else {
			frame = 0;
			this.startTime = startTime;
			sequence = index;

			// Re-derives the frame from the last stored time against the new startTime; the
			// updates follow anyway because frame may not have changed from 0.
			updateTime(frameTime);
			updateImageIndex();
			updateFrameRect();
			updateBaseRect();
			updateTransform();
		}
	}

	public final void setFrame(int index) {
		if(spriteData == null) {
			return;
		} else {
			frame = index;

			updateImageIndex();
			updateFrameRect();
			updateBaseRect();
			updateTransform();
		}
	}

	/**
	 * Returns true only when the frame changed, and refreshes the cached rects and transform only
	 * then.
	 */
	public final boolean updateTime(int t) {
		if(sequence == -1) {
			return false;
		} else {
			int prev = frame;
			frameTime = t;
			// The low six bits of frameRates are frames per second. For example, startTime 1000, t
			// 1500 and rate 12 give 500*12/1000 = 6.
			frame = (frameTime - startTime) * (spriteData.frameRates[sequence] & 0x3F) / 1000;

			if((flags & FLAG_REVERSE) != 0) {
				frame = spriteData.frameCounts[sequence] - frame - 1;
			}

			if((spriteData.frameRates[sequence] & 0x40) != 0) {
				int frameCount = spriteData.frameCounts[sequence];
				if(frame < 0) {
					// Wraps negative frames into range: frame -3 with 4 frames gives (-2 % 4) + 3
					// = 1.
					frame = ((frame + 1) % frameCount) + frameCount - 1;
				} else {
					frame = frame % frameCount;
				}
			} else {
				// Without the 0x40 bit the sequence plays once and holds its first or last frame.
				if(frame < 0) {
					frame = 0;
				} else if(frame >= spriteData.frameCounts[sequence]) {
					frame = spriteData.frameCounts[sequence] - 1;
				}
			}

			if(prev != frame) {
				updateImageIndex();
				updateFrameRect();
				updateBaseRect();
				updateTransform();
				return true;
			} else {
				return false;
			}
		}
	}

	public final boolean paint(ClipPainter g) {
		return paintAt(g, posX, posY);
	}

	public final boolean paintAt(ClipPainter g, int x, int y) {
		if((flags & FLAG_HIDDEN) != 0) {
			return false;
		} else {
			screenRect.set(baseRect);
			// Drawing away from posX, posY computes a fresh rect in screenRect and leaves baseRect
			// untouched.
			if(x != posX || y != posY) {
				computeBounds(screenRect, x, y);
			}

			boolean ret;
			if(spriteData == null) {
				ret = g.drawImage(image, screenRect.x, screenRect.y, transform);
			} else {
				ret = g.drawImageRegion(image, screenRect.x, screenRect.y, screenRect.width, screenRect.height, spriteData.imageX[imageIndex], spriteData.imageY[imageIndex], transform);
			}

			return ret;
		}
	}

	public final void updateFrameRect() {
		computeFrameRect(frameRect, posX, posY);
	}

	public final void updateBaseRect() {
		computeBounds(baseRect, posX, posY);
	}

	public final void updateImageIndex() {
		if(sequence == -1) {
			imageIndex = frame;
		} else {
			imageIndex = spriteData.frameImages[sequence][frame];
		}
	}

	public final void updateTransform() {
		transform = 0;

		// 0x80000000 mirrors horizontally, 0x40000000 vertically when painting
		if(spriteData != null && sequence != -1) {
			// XOR means a sprite flip and a per-frame flip on the same axis cancel out.
			boolean isHorz = (flags & FLAG_FLIP_HORIZONTAL) != 0;
			if(isHorz ^ ((spriteData.frameFlips[sequence][frame] & FLAG_FLIP_HORIZONTAL) != 0)) {
				transform |= 0x80000000;
			}
			
			boolean isVert = (flags & FLAG_FLIP_VERTICAL) != 0;
			if(isVert ^ ((spriteData.frameFlips[sequence][frame] & FLAG_FLIP_VERTICAL) != 0)) {
				transform |= 0x40000000;
			}
		} else {
			if((flags & FLAG_FLIP_HORIZONTAL) != 0) {
				transform |= 0x80000000;
			}

			if((flags & FLAG_FLIP_VERTICAL) != 0) {
				transform |= 0x40000000;
			}
		}
	}

	public static final int FLAG_FLIP_HORIZONTAL  = 0x00000002;
	public static final int FLAG_FLIP_VERTICAL    = 0x00000001;

	/**
	 * Counts frames down from the last one, so updateTime plays the sequence backwards.
	 */
	public static final int FLAG_REVERSE         = 0x00000004;
	public static final int FLAG_HIDDEN          = 0x00000008;
}
