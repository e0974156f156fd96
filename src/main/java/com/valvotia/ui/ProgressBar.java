/*
 * Draws a bar filled to value divided by max, across from the left when orientation is 0 and up
 * from the bottom otherwise. The first available style wins: a clipped barImage with an optional
 * fillImage trailing behind it (plus, across, an overlay marker), then a cycling frames array,
 * then a plain colour rectangle that shows value directly or eases displayValue towards it by
 * smoothing. setTarget and draw together step value towards a target, and with enabled2 set,
 * contains lets events 0 and 2 set value from the touch point on barImage.
 */
package com.valvotia.ui;

import app.game.MathUtil;
import wp.display.PaintCanvas;
import wp.display.RenderTarget;

public final class ProgressBar extends Sprite {
	int frameDelay;
	RenderTarget fillImage;
	RenderTarget[] frames;
	public int delta;
	public int cornerRadius = 0;
	public boolean enabled2 = false;
	public RenderTarget overlay = null;
	int frameIndex = 0;
	int frameTick = 0;
	public float displayValue;
	public float smoothing = 0.0F;
	private int target = 0;
	RenderTarget barImage;
	public int orientation = 0;
	private int max;
	private int value;
	private int color;

	/**
	 * Loads barImage from the path and takes max from the caller, so this form draws the image
	 * style.
	 */
	public ProgressBar(int _dataId, int _regionId, int _value, int _maxValue, String _imgPath) {
		this.frameDelay = 1;
		this.frameIndex = 0;
		this.frameTick = 0;
		this.displayValue = 0.0F;
		short[] rect = Atlas.getFrameRect(_dataId, _regionId);
		this.bounds = new Rect2(rect);
		this.value = _value;
		this.max = _maxValue;
		this.color = 0;
		this.barImage = MathUtil.loadImage(_imgPath);
		this.setVisible(true);
	}

	/**
	 * Uses max 100 and a fill colour with no image, so it draws the plain colour style.
	 */
	public ProgressBar(int _dataId, int _regionId, int _value, int _colorValue) {
		this.frameDelay = 1;
		this.frameIndex = 0;
		this.frameTick = 0;
		this.displayValue = 0.0F;
		short[] rect = Atlas.getFrameRect(_dataId, _regionId);
		this.bounds = new Rect2(rect);
		this.value = _value;
		this.max = 100;
		this.color = _colorValue;
		this.displayValue = (float) 0;
		this.setVisible(true);
	}

	@Override
	public final void release() {
		super.release();
		this.barImage = null;
	}

	/**
	 * Values above max are cut to max; nothing here stops a negative value.
	 */
	public final void setValue(int _value) {
		this.value = _value;
		if (this.value >= this.max) {
			this.value = this.max;
		}
	}

	/**
	 * displayValue snaps to the new value, so neither trailing fill nor smoothing animates this
	 * change, and value is not clamped.
	 */
	public final void setProgress(int _value, int _maxValue) {
		this.value = _value;
		this.displayValue = (float) this.value;
		this.max = _maxValue;
	}

	@Override
	public final void setPalette(int _value) {
		this.color = _value;
	}

	public final void setMax(int _value) {
		this.max = _value;
	}

	@Override
	public final int getKind() {
		return 3;
	}

	/**
	 * delta is taken once from the value at call time; draw then adds delta / 5 per call while
	 * |delta| is over 1, so value 20 and target 70 give delta 50 and steps of 10.
	 */
	public final void setTarget(int _value) {
		this.target = _value;
		this.delta = this.target - this.value;
	}

	@Override
	public final void draw(PaintCanvas _gc) {
		// move the value a fifth of the way towards the target
		if (MathUtil.abs(this.delta) > 1) {
			this.value += (this.delta / 5);
		}

		if (this.visible) {
			this.updateAnim(_gc);
			int oldColor = _gc.getColor();
			// A max of 0 or less ends the call before anything is drawn, which also keeps the
			// divisions by max below from failing.
			if (this.orientation != 0 && this.max <= 0) {
				return;
			}
			if (this.orientation == 0) {
				if (this.max <= 0) {
					return;
				}

				if (this.barImage != null) {
					// The image is centred in the bounds: x 100, width 200 and a 160-wide image
					// put left at 120 plus posX.
					int left = this.bounds.getX() + ((this.bounds.getWidth() - this.barImage.getWidth()) >> 1) + this.posX;
					int top = this.bounds.getY() + ((this.bounds.getHeight() - this.barImage.getHeight()) >> 1) + this.posY;
					if (this.fillImage != null) {
						// The trailing fill only falls: each frame it drops by an eighth of the
						// gap to value, or by 2 when that eighth is 0, so 100 against 20 drops by
						// 10 to 90; at or below value it stays put.
						if (this.displayValue != (float) this.value && this.displayValue > (float) this.value) {
							if (((int) this.displayValue - this.value >> 3) <= 0) {
								this.displayValue -= (float) 2;
							} else {
								this.displayValue -= (float) (((int) this.displayValue - this.value >> 3));
							}
						}

						// The clip width is the displayed share of the image: displayValue 50,
						// width 160 and max 100 show 80 pixels.
						_gc.clipToRect(left, top, (int) this.displayValue * this.barImage.getWidth() / this.max, this.barImage.getHeight());
						_gc.drawImage(this.fillImage, left, top, 0);
						_gc.clipToRect(0, 0, 800, 480);
					}

					// barImage is drawn over the fill, clipped to value's share, so the trailing
					// part shows only where displayValue is larger.
					_gc.clipToRect(left, top, this.value * this.barImage.getWidth() / this.max, this.barImage.getHeight());
					_gc.drawImage(this.barImage, left, top, 0);
					_gc.clipToRect(0, 0, 800, 480);
					if (this.overlay != null) {
						_gc.drawImage(this.overlay, left + this.value * this.barImage.getWidth() / this.max,
								top + (this.barImage.getHeight() >> 1), 3);
					}
				} else if (this.frames != null) {
					int left = this.bounds.getX() + ((this.bounds.getWidth() - this.frames[this.frameIndex].getWidth()) >> 1) + this.posX;
					int top = this.bounds.getY() + ((this.bounds.getHeight() - this.frames[this.frameIndex].getHeight()) >> 1) + this.posY;
					_gc.clipToRect(left, top, this.value * this.frames[this.frameIndex].getWidth() / this.max, this.frames[this.frameIndex].getHeight());
					_gc.drawImage(this.frames[this.frameIndex], left, top, 0);
					_gc.clipToRect(0, 0, 800, 480);
					// Each frame stays for frameDelay + 1 draws, two with the default delay of 1,
					// and the index wraps to 0 after the last frame.
					++this.frameTick;
					if (this.frameTick > this.frameDelay) {
						this.frameTick = 0;
						++this.frameIndex;
						if (this.frameIndex >= this.frames.length) {
							this.frameIndex = 0;
						}
					}
				} else if (this.smoothing == (float) 0) {
					_gc.setColor(this.color);
					if (this.cornerRadius != 0) {
						_gc.fillRoundRect(this.bounds.x + this.posX, this.bounds.y + this.posY, this.value
								* this.bounds.width / this.max, this.bounds.height, this.cornerRadius, this.cornerRadius);
					} else {
						_gc.fillRect(this.bounds.x + this.posX, this.bounds.y + this.posY, this.value
								* this.bounds.width / this.max, this.bounds.height);
					}

					_gc.setColor(oldColor);
				} else {
					// Width comes from displayValue before it moves, so a change shows from the
					// next frame; smoothing 0.25, displayValue 0 and value 80 give 20, 35, 46.25.
					_gc.setColor(this.color);
					if (this.cornerRadius != 0) {
						_gc.fillRoundRect(this.bounds.x + this.posX, this.bounds.y + this.posY, (int) (this.displayValue * this.bounds.width) / this.max,
								this.bounds.height, this.cornerRadius, this.cornerRadius);
					} else {
						_gc.fillRect(this.bounds.x + this.posX, this.bounds.y + this.posY, (int) (this.displayValue * this.bounds.width) / this.max,
								this.bounds.height);
					}

					if (this.displayValue != (float) this.value) {
						this.displayValue += ((this.value - this.displayValue) * this.smoothing);
					}

					_gc.setColor(oldColor);
				}
			} else if (this.barImage != null) {
				int left = this.bounds.getX() + ((this.bounds.getWidth() - this.barImage.getWidth()) >> 1) + this.posX;
				int top = this.bounds.getY() + ((this.bounds.getHeight() - this.barImage.getHeight()) >> 1) + this.posY;
				if (this.fillImage != null) {
					if (this.displayValue != (float) this.value && this.displayValue > (float) this.value) {
						// Like the horizontal bar, the step is one eighth of the gap or at least 2.
						if (((int) this.displayValue - this.value >> 3) <= 0) {
							this.displayValue -= (float) 2;
						} else {
							this.displayValue -= (float) (((int) this.displayValue - this.value >> 3));
						}
					}

					// Vertical clipping keeps the bottom part of the image: height 100,
					// displayValue 30 and max 100 start the clip at top + 70.
					_gc.clipToRect(left, top + (this.barImage.getHeight() - (int) this.displayValue * this.barImage.getHeight() / this.max),
							this.barImage.getWidth(), this.barImage.getHeight());
					_gc.drawImage(this.fillImage, left, top, 0);
					_gc.clipToRect(0, 0, 800, 480);
				}

				_gc.clipToRect(left, this.barImage.getHeight() - this.barImage.getHeight() * this.value / this.max + top, this.barImage.getWidth(), this.barImage.getHeight());
				_gc.drawImage(this.barImage, left, top, 0);
				_gc.clipToRect(0, 0, 800, 480);
			} else if (this.frames != null) {
				int left = this.bounds.getX() + ((this.bounds.getWidth() - this.frames[this.frameIndex].getWidth()) >> 1) + this.posX;
				int top = this.bounds.getY() + ((this.bounds.getHeight() - this.frames[this.frameIndex].getHeight()) >> 1) + this.posY;
				_gc.clipToRect(left, this.frames[this.frameIndex].getHeight() - this.frames[this.frameIndex].getHeight() * this.value / this.max + top,
						this.frames[this.frameIndex].getWidth(), this.frames[this.frameIndex].getHeight());
				_gc.drawImage(this.frames[this.frameIndex], left, top, 0);
				_gc.clipToRect(0, 0, 800, 480);
				++this.frameTick;
				if (this.frameTick > this.frameDelay) {
					this.frameTick = 0;
					++this.frameIndex;
					if (this.frameIndex >= this.frames.length) {
						this.frameIndex = 0;
					}
				}
			} else if (this.smoothing == (float) 0) {
				_gc.setColor(this.color);
				if (this.cornerRadius > 0) {
					// The plain vertical fill starts value's share up from the bottom: height 100,
					// value 30 and max 100 put its top at y + 70 plus posY.
					_gc.fillRoundRect(this.bounds.x + this.posX, this.bounds.y + (this.bounds.height - (this.bounds.height * this.value / this.max)) + this.posY,
							this.bounds.width, this.bounds.height, this.cornerRadius, this.cornerRadius);
				} else {
					_gc.fillRect(this.bounds.x + this.posX, this.bounds.y + (this.bounds.height - (this.bounds.height * this.value / this.max)) + this.posY,
							this.bounds.width, this.bounds.height);
				}

				_gc.setColor(oldColor);
			} else {
				_gc.setColor(this.color);
				if (this.cornerRadius > 0) {
					_gc.fillRoundRect(this.bounds.x + this.posX, this.bounds.y + (this.bounds.height - (this.bounds.height * (int) this.displayValue / this.max))
							+ this.posY, this.bounds.width, this.bounds.height, this.cornerRadius, this.cornerRadius);
				} else {
					_gc.fillRect(this.bounds.x + this.posX, this.bounds.y + (this.bounds.height - (this.bounds.height * (int) this.displayValue / this.max))
							+ this.posY, this.bounds.width, this.bounds.height);
				}

				if (this.displayValue != (float) this.value) {
					this.displayValue += ((this.value - this.displayValue) * this.smoothing);
				}

				_gc.setColor(oldColor);
			}

			this.endDraw(_gc);
		}
	}

	@Override
	public final boolean contains(int _mx, int _my, byte _e) {
		boolean handled;
		// Only events 0 and 2 change value, and only value: displayValue and delta keep their old
		// values; other events inside the bounds return true unchanged. This path reads barImage,
		// so it needs the image constructor.
		if (this.enabled2 && this.bounds.contains(_mx, _my)) {
			switch (_e) {
			case 0:
			case 2:
				// set the value from the touch position along the bar image
				int left = this.bounds.getX() + ((this.bounds.getWidth() - this.barImage.getWidth()) >> 1);
				int top = this.bounds.getY() + ((this.bounds.getHeight() - this.barImage.getHeight()) >> 1);
				int right = left + this.barImage.getWidth();
				int bottom = top + this.barImage.getHeight();
				if (this.orientation == 0) {
					if (_mx <= left) {
						this.value = 0;
					} else if (_mx >= right) {
						this.value = this.max;
					} else {
						// Across, a touch left of the image gives 0 and right of it max; left 120,
						// width 160 and max 100 turn x 200 into 80 * 100 / 160 = 50. Upright, the
						// top gives max and the bottom 0.
						this.value = (_mx - left) * this.max / this.barImage.getWidth();
					}
				} else if (_my <= top) {
					this.value = this.max;
				} else if (_my >= bottom) {
					this.value = 0;
				} else {
					this.value = (bottom - _my) * this.max / this.barImage.getHeight();
				}
				break;
			default:
				handled = true;
				return handled;
			}

			handled = true;
		} else {
			handled = false;
		}

		return handled;
	}
}
