/*
 * Shows a six-digit, zero-padded number using a vertical strip image of the ten digit glyphs, and
 * animates each change by sliding every digit's source offset from the old glyph to the new one.
 * setValue clamps the value and arms a ten-step animation. Each visible draw advances one step,
 * and displayedValue catches up with value when the steps run out. The constructor calls
 * computeMax to fix the digit count, the maximum and the offsets array.
 */
package com.valvotia.ui;

import app.game.SpriteRenderer;
import wp.display.PaintCanvas;
import wp.display.RenderTarget;

public final class NumberDisplay extends Sprite {
	public int digitWidth = 0;
	public int digitHeight = 0;
	public int maxValue = 0;
	public int digitCount = 0;
	public int[] digitOffsets;
	public int animFrames;
	public int displayedValue;
	public int value;
	RenderTarget digitImage;

	public NumberDisplay(int frame, RenderTarget imageHandle) {
		short[] bounds = Atlas.getFrameRect(12, frame);
		this.bounds = new Rect2(bounds);
		this.layoutMode = 3;
		this.visible = true;
		this.displayedValue = 0;
		this.value = 0;
		this.digitWidth = imageHandle.getWidth();
		// The strip holds the digits 0 to 9 stacked, so an image 200 pixels tall gives 20 per
		// digit, and digit 7 starts at offset 140.
		this.digitHeight = imageHandle.getHeight() / 10;
		this.digitImage = imageHandle;
		this.computeMax();
	}

	public final void setValue(int newValue) {
		// Only the upper bound is clamped; for example, 1500000 becomes 999999.
		if(newValue >= this.maxValue) {
			newValue = this.maxValue;
		}

		if(newValue != this.value) {
			// Setting the value it already has does not restart the animation.
			this.animFrames = 10;
		}

		this.value = newValue;
	}

	@Override
	public final void draw(PaintCanvas output) {
		if (this.visible) {
			// Centers the row of digits: a width of 100 with 6 digits of 12 pixels each gives an x
			// offset of (100 - 72) >> 1 = 14.
			int x = this.bounds.getX() + ((this.bounds.getWidth() - this.digitCount * this.digitWidth) >> 1);
			int y = this.bounds.getY() + ((this.bounds.getHeight() - this.digitHeight) >> 1);
			int displayedIndex;
			int newDigit;
			String valueText;
			int oldDigit;
			int offset;
			int slot;
			int valueIndex;
			if(this.displayedValue == this.value) {
				valueText = Integer.toString(this.value);

				for(slot = this.digitCount - 1; slot >= 0; --slot) {
					// Digits are right-aligned. For the value 42, slot 5 reads '2', slot 4 reads
					// '4', and slots 3 to 0 get a negative index, so they draw 0.
					valueIndex = valueText.length() - 1 - (this.digitCount - 1 - slot);
					if((valueIndex) >= 0) {
						// Subtracting 48, the character code of '0', turns the character into its
						// digit, which then selects a glyph row.
						offset = this.digitHeight * (valueText.charAt(valueIndex) - 48);
						SpriteRenderer.drawTransformed(output, this.digitImage, 0, offset, this.digitWidth, this.digitHeight, x + this.digitWidth * slot, y, 0, 0);
					}
					else {
						offset = this.digitHeight * 0;
						SpriteRenderer.drawTransformed(output, this.digitImage, 0, offset, this.digitWidth, this.digitHeight, x + this.digitWidth * slot, y, 0, 0);
					}
				}
			}
			else {
				valueText = Integer.toString(this.value);
				String displayedText = Integer.toString(this.displayedValue);

				for(slot = this.digitCount - 1; slot >= 0; --slot) {
					valueIndex = valueText.length() - 1 - (this.digitCount - 1 - slot);
					displayedIndex = displayedText.length() - 1 - (this.digitCount - 1 - slot);
					if(valueIndex >= 0 && displayedIndex >= 0) {
						newDigit = valueText.charAt(valueIndex) - 48;
						oldDigit = displayedText.charAt(displayedIndex) - 48;
						// Scroll from the old digit towards the new one as the animation frames run out.
						this.digitOffsets[valueIndex] = oldDigit * this.digitHeight + ((newDigit * this.digitHeight - oldDigit * this.digitHeight) * (10 - this.animFrames)) / 10;
						SpriteRenderer.drawTransformed(output, this.digitImage, 0, this.digitOffsets[valueIndex], this.digitWidth, this.digitHeight, x + this.digitWidth * slot, y, 0, 0);
					}
					else if(valueIndex >= 0 && displayedIndex < 0) {
						newDigit = valueText.charAt(valueIndex) - 48;
						// Where the old number has no digit in this slot, the glyph scrolls up
						// from 0.
						this.digitOffsets[valueIndex] = 0 * this.digitHeight + ((newDigit * this.digitHeight - 0 * this.digitHeight) * (10 - this.animFrames)) / 10;
						SpriteRenderer.drawTransformed(output, this.digitImage, 0, this.digitOffsets[valueIndex], this.digitWidth, this.digitHeight, x + this.digitWidth * slot, y, 0, 0);
					}
					else {
						// A leading zero for the new value is drawn at once, even if the old value
						// had a digit in this slot.
						offset = this.digitHeight * 0;
						SpriteRenderer.drawTransformed(output, this.digitImage, 0, offset, this.digitWidth, this.digitHeight, x + this.digitWidth * slot, y, 0, 0);
					}
				}

				// Steps advance only while the display is visible and drawn, so ten visible draws
				// complete a change.
				--this.animFrames;
				if(this.animFrames <= 0) {
					this.displayedValue = this.value;
				}
			}

		}
	}

	public final void computeMax() {
		int limit = 10;
		// Five multiplications turn 10 into 1000000, so the maximum is 999999, which fills all six
		// digits.
		for (int i = 0; i < 5; i++)
		limit *= 10;

		this.digitCount = 6;
		this.maxValue = limit - 1;
		this.digitOffsets = new int[6];
	}
}
