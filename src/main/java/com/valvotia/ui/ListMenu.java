/*
 * Shows a row or column of equal items, split along the longer side of the bounds, and lets a
 * release touch pick one. With an Atlas animation for region 8 it draws that animation and keeps a
 * highlight rectangle, prevBounds, in step with the selection; without one it paints a background,
 * item outlines and labels in its own colours. contains turns a touch point into an item index and
 * hands it to setSelection, which stores the index, copies it into the texture's cellStreamIndex
 * and moves prevBounds.
 */
package com.valvotia.ui;

import app.sound.SoundManager;
import com.valvotia.graphics.MapChunk;
import com.valvotia.animation.Animation;
import com.valvotia.animation.Animation2;
import wp.display.PaintCanvas;

public final class ListMenu extends Sprite {
	public String[] labels = new String[10];
	public int backColor;
	public int textColor;
	public int selectColor;
	public int borderColor;
	private int selected = 0;
	public int itemWidth;
	public int itemStep;
	public int itemCount;
	public int spacing;

	/**
	 * Every menu reads region 8 of the given data id.
	 */
	public ListMenu(int _dataId, int _itemCount) {
		this.slotBase = Atlas.getAnimationIndex(_dataId, 8);
		if (this.slotBase >= 0) {
			this.slot = Atlas.getActionIndex(_dataId, 8);
			this.fixedFrame = Atlas.getFrameIndex(_dataId, 8);
			this.elementParam = Atlas.lookup(_dataId, 8);
			this.elementId = 8;
			this.texture = new Animation2(Atlas.animations[this.slotBase]);
			short[] rect = Atlas.getFrameRect(_dataId, 8);
			this.bounds = new Rect2(rect);
			this.layoutMode = 1 | (1 << 1);
			this.prevBounds = new Rect2(this.bounds);
			// Item size is the longer side divided by the item count, so width 300 with 3 items
			// gives 100 each; integer division drops the remainder, and width 310 leaves 1 pixel
			// unused.
			if (this.bounds.getWidth() > this.bounds.getHeight()) {
				this.itemWidth = this.bounds.width / _itemCount;
				this.itemStep = this.itemWidth;
				// The highlight rectangle starts over item 0, one item wide.
				this.prevBounds.setX(this.bounds.x + this.itemStep * 0);
				this.prevBounds.setWidth(this.itemWidth);
			} else {
				this.itemWidth = this.bounds.height / _itemCount;
				this.itemStep = this.itemWidth;
				this.prevBounds.setY(this.bounds.y + this.itemStep * 0);
				this.prevBounds.setHeight(this.itemWidth);
			}

			if (this.slot >= 0) {
				this.texture.setAction(this.slot);
			}

			Animation.setChunks(Atlas.chunks);
			this.selected = 0;
			this.itemCount = _itemCount;
			this.texture.setFlag(1);
			this.texture.setSequence(0);
		} else {
			// Without an animation the menu starts with itemCount 0 and fallback colours; plain
			// drawing needs a positive width, so a caller must set bounds, itemCount and labels
			// before anything shows.
			this.bounds.setBounds(0, 0, 0, 0);
			this.backColor = 5592405;
			this.textColor = 16777215;
			this.selectColor = 16711680;
			this.borderColor = 255;
			this.itemCount = 0;
			this.selected = 0;
			this.spacing = 0;
		}

		this.visible = true;
	}

	@Override
	public final void release() {
		super.release();
		// Clears each label slot, then drops the array.
		if (this.labels != null) {
			for (int index = 0; index < this.labels.length; ++index) {
				this.labels[index] = null;
			}

			this.labels = null;
		}
	}

	/**
	 * Not range-checked. The highlight moves along the longer axis by itemStep per item, so x 10,
	 * step 50 and index 2 give 110 on a horizontal menu.
	 */
	public final void setSelection(int _idx) {
		this.selected = _idx;
		if (this.texture != null) {
			this.texture.cellStreamIndex = this.selected;
		}

		if (this.prevBounds != null) {
			if (this.bounds.getWidth() > this.bounds.getHeight()) {
				this.prevBounds.setX(this.bounds.x + this.selected * this.itemStep);
			} else {
				this.prevBounds.setY(this.bounds.y + this.selected * this.itemStep);
			}
		}
	}

	@Override
	public final void draw(PaintCanvas _gc) {
		if (this.visible) {
			this.updateAnim(_gc);
			// The animated path draws only the texture; prevBounds is not painted here.
			if (this.slotBase >= 0) {
				int[] anchor = this.bounds.getAnchorPosition(this.layoutMode);
				anchor[0] += this.posX;
				anchor[1] += this.posY;
				this.texture.setPosition(anchor[0], anchor[1]);
				MapChunk[] savedChunks = Animation.getChunks();
				Animation.setChunks(Atlas.chunks);
				if (this.slot >= 0) {
					this.texture.updateFrame();
					this.texture.draw(_gc);
				} else if (this.fixedFrame >= 0) {
					this.texture.drawFrame(_gc, this.fixedFrame);
				}

				Animation.setChunks(savedChunks);
			} else if (this.bounds.width > 0) {
				// plain drawing when no animation is available
				_gc.setColor(this.backColor);
				_gc.fillRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
				// Each outline is one pixel short of its cell along the items and two pixels short
				// across; the selected item uses selectColor, the others textColor, and every
				// label is drawn in borderColor at the cell's centre x, one pixel below the top.
				// Labels are read for every item below itemCount, so itemCount must not exceed the
				// 10 label slots.
				int item;
				int itemSize;
				if (this.bounds.getWidth() > this.bounds.getHeight()) {
					itemSize = this.bounds.width / this.itemCount;

					for (item = 0; item < this.itemCount; ++item) {
						if (item == this.selected) {
							_gc.setColor(this.selectColor);
							_gc.drawRectKeepStyle(this.bounds.x + itemSize * item, this.bounds.y, itemSize - 1, this.bounds.height - 2);
							_gc.setColor(this.borderColor);
							_gc.drawText(this.labels[item], this.bounds.x + itemSize * item + (itemSize >> 1), this.bounds.y + 1, 17);
						} else {
							_gc.setColor(this.textColor);
							_gc.drawRectKeepStyle(this.bounds.x + itemSize * item, this.bounds.y, itemSize - 1, this.bounds.height - 2);
							_gc.setColor(this.borderColor);
							_gc.drawText(this.labels[item], this.bounds.x + itemSize * item + (itemSize >> 1), this.bounds.y + 1, 17);
						}
					}
				} else {
					itemSize = this.bounds.height / this.itemCount;

					for (item = 0; item < this.itemCount; ++item) {
						if (item == this.selected) {
							_gc.setColor(this.selectColor);
							_gc.drawRectKeepStyle(this.bounds.x, this.bounds.y + itemSize * item, this.bounds.width - 2, itemSize - 1);
							_gc.setColor(this.borderColor);
							_gc.drawText(this.labels[item], this.bounds.x + (this.bounds.width >> 1), this.bounds.y + itemSize * item + 1, 17);
						} else {
							_gc.setColor(this.textColor);
							_gc.drawRectKeepStyle(this.bounds.x, this.bounds.y + itemSize * item, this.bounds.width - 2, itemSize - 1);
							_gc.setColor(this.borderColor);
							_gc.drawText(this.labels[item], this.bounds.x + (this.bounds.width >> 1), this.bounds.y + itemSize * item + 1, 17);
						}
					}
				}
			}

			this.endDraw(_gc);
		}
	}

	@Override
	public final boolean contains(int _mx, int _my, byte _e) {
		boolean handled;
		if (this.bounds.contains(_mx, _my)) {
			int index;
			if (this.bounds.getWidth() > this.bounds.getHeight()) {
				// The index is the touch offset divided by the item size: x 20, width 300, 3 items
				// and a touch at x 250 give 230 / 100 = 2.
				index = (_mx - this.bounds.x) / (this.bounds.width / this.itemCount);
			} else {
				index = (_my - this.bounds.y) / (this.bounds.height / this.itemCount);
			}

			if (_e == 1) {
				if (this.releaseSoundId != -1) {
					SoundManager.getInstance().play(this.releaseSoundId);
				}

				// Clamped to the last item. Only event 1 changes the selection and plays
				// releaseSoundId, but every event inside the bounds returns true.
				if (index >= this.itemCount - 1) {
					this.setSelection(this.itemCount - 1);
				} else {
					this.setSelection(index);
				}
			}

			handled = true;
		} else {
			handled = false;
		}

		return handled;
	}

	/**
	 * Returns the index last passed to setSelection, which is not range-checked.
	 */
	public final int getSelection() {
		return this.selected;
	}

	@Override
	public final int getKind() {
		return 5;
	}
}
