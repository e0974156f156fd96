/*
 * Works as a vertical position marker: setRange stores a clamped position, draw places a marker
 * image (or, if no image is loaded, a dot) down the bounds in proportion to progress, and contains
 * turns a touch y position back into an index and moves the marker there. The image is static, so
 * only the first constructor's path is loaded, and every instance shares it.
 */
package com.valvotia.ui;

import app.game.MathUtil;
import wp.display.PaintCanvas;
import wp.display.RenderTarget;

public final class ProgressBar2 extends Sprite {
	int progress, max;
	int color;
	int dotSize;

	public int selectedIndex = 0;

	public static RenderTarget barImage;
	short imageWidth;
	short imageHeight;

	public ProgressBar2(int frameSet, int frame, String imagePath) {
		this.color = 16711680;
		this.dotSize = 3;

		short[] bounds = Atlas.getFrameRect(frameSet, frame);
		this.bounds = new Rect2(bounds);
		if (barImage == null) {
			barImage = MathUtil.loadImage(imagePath);
		}

		this.imageWidth = (short)barImage.getWidth();
		this.imageHeight = (short)barImage.getHeight();
		this.visible = true;
	}

	@Override
	public final void release() {
		super.release();
	}

	public final void setRange(int progress, int max) {
		this.progress = progress;
		this.max = max;
		// The position is clamped to 0 through max; for example, setRange(12, 10) stores 10 and
		// setRange(-3, 10) stores 0.
		if (this.progress <= 0) {
			this.progress = 0;
		}

		if (this.progress > max) {
			this.progress = this.max;
		}
	}

	@Override
	public final void draw(PaintCanvas output) {
		if (this.visible)
				if (barImage == null) {
					int[] anchor = this.bounds.getAnchorPosition(17);
					output.setColor(this.color);
					if (this.max > 0) {
						// The dot's vertical center is y + progress * height / max.
						output.fillArc(anchor[0] - (this.dotSize >> 1), this.progress * this.bounds.height / this.max + this.bounds.y - (this.dotSize >> 1), this.dotSize, this.dotSize, 0, 360);
					}
				} else {
					this.updateAnim(output);
					if (this.max > 1 && this.bounds.height > this.imageHeight) {
						// Uses max - 1 as the last index, so it sits at the bottom edge; for
						// example, height 100, image height 20, max 5 and progress 2 give 80 * 2 /
						// 4 = 40 pixels down.
						output.drawImage(barImage, this.bounds.x + this.posX + (this.bounds.width >> 1) - ((int) this.imageWidth >> 1), this.bounds.y + this.posY + (this.bounds.height - this.imageHeight) * this.progress / (this.max - 1), 0);
					}

					this.endDraw(output);
				}
	}

	@Override
	public final boolean contains(int x, int y, byte estimation) {
		boolean hit = false;
		if (this.bounds.contains(x, y) && this.max > 0) {
			// Splits the height into max equal bands: with height 100 and max 5, a touch 55 pixels
			// below the top falls in band 2.
			this.selectedIndex = (int)((float)(y - this.bounds.y) / ((float)this.bounds.height / (float)this.max));
			if (this.selectedIndex >= this.max) {
				this.selectedIndex = this.max - 1;
			}

			// A hit moves the marker to the touched index immediately.
			this.progress = this.selectedIndex;
			hit = true;
		}

		return hit;
	}
}
