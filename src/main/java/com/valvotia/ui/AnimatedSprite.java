/*
 * Draws one Animation2 texture as a touchable sprite, built from Atlas data indices (mode 0), from
 * an Assets or Atlas animation with a chosen action (modes 2 and 3), or from an Assets animation
 * with Atlas bounds (mode 1). A visible sprite with a texture is drawn between updateAnim and
 * applyRotation before, and endDraw and restoreRotation after. Animation keeps its chunk table in
 * shared static state, so draw saves it, installs Atlas.chunks for modes 0 and 3 or Assets.chunks
 * for modes 1 and 2, and puts the saved table back. Extras are a colour mask strip and a filled
 * circle, and contains plays a sound per touch event.
 */
package com.valvotia.ui;

import app.game.Assets;
import app.sound.SoundManager;
import com.valvotia.graphics.MapChunk;
import com.valvotia.animation.Animation;
import com.valvotia.animation.Animation2;
import wp.display.PaintCanvas;

public final class AnimatedSprite extends Sprite {
	public byte ringMode = 0;
	public byte sizeMode = 0;
	public int ringColor = 0;
	public boolean ringEnabled = false;
	public int maskColor = 0;
	public byte maskMode = 0;
	public int mode;

	/**
	 * When Atlas has no animation index for this data and region, no texture is created here, and
	 * draw shows nothing without a texture; the bounds come from the frame rectangle either way.
	 */
	public AnimatedSprite(int _dataId, int _regionId) {
		this.slotBase = Atlas.getAnimationIndex(_dataId, _regionId);
		if (this.slotBase >= 0) {
			this.slot = Atlas.getActionIndex(_dataId, _regionId);
			this.fixedFrame = Atlas.getFrameIndex(_dataId, _regionId);
			this.elementParam = Atlas.lookup(_dataId, _regionId);
			this.elementId = _regionId;
			this.texture = new Animation2(Atlas.animations[this.slotBase]);
		}
		short[] rect = Atlas.getFrameRect(_dataId, _regionId);
		this.bounds = new Rect2(rect);
		// layoutMode 3 (bits 1 and 2) is the value draw checks to centre the ring on the anchor
		// point.
		this.layoutMode = 1 | (1 << 1);
		// The action is applied only when both indices are valid. With slot < 0, draw shows the
		// fixed frame in fixedFrame instead.
		if (this.slotBase >= 0 && this.slot >= 0) {
			this.texture.setAction(this.slot);
			Animation.setChunks(Atlas.chunks);
		}
		this.mode = 0;
		this.visible = true;
	}

	public AnimatedSprite(int _mode, int _dataId, int _param) {
		if (_mode == 2) {
			this.texture = new Animation2(Assets.animations[_dataId]);
			this.texture.setAction(_param);
			// Bounds take the size of the action's cell box at origin 0,0; cells {10, 20, 74, 52}
			// give 64 by 32.
			this.bounds = new Rect2(0, 0, this.texture.cells[2] - this.texture.cells[0], this.texture.cells[3] - this.texture.cells[1]);
		} else if (_mode == 3) {
			this.texture = new Animation2(Atlas.animations[_dataId]);
			this.texture.setAction(_param);
			this.bounds = new Rect2(0, 0, this.texture.cells[2] - this.texture.cells[0], this.texture.cells[3] - this.texture.cells[1]);
		} else {
			short[] rect = Atlas.getFrameRect(_dataId, _param);
			this.bounds = new Rect2(rect);
		}
		this.layoutMode = 1 | (1 << 1);
		this.mode = _mode;
		this.visible = true;
	}

	public AnimatedSprite(int _w, int _h, int _dataId, int _param) {
		this.texture = new Animation2(Assets.animations[_dataId]);
		this.texture.setAction(_param);
		// Bounds come from the Atlas frame rectangle looked up with the first two arguments, while
		// the texture uses the Assets animation, so mode 1 makes draw use the Assets chunk table.
		short[] rect = Atlas.getFrameRect(_w, _h);
		this.bounds = new Rect2(rect);
		this.layoutMode = 1 | (1 << 1);
		this.mode = 1;
		this.visible = true;
	}

	@Override
	public final void release() {
		super.release();
	}

	/**
	 * Setting a mode also clears maskColor to 0, so a custom mask colour must be set after this
	 * call.
	 */
	public final void setMaskMode(byte _mode) {
		this.maskMode = _mode;
		this.maskColor = 0;
	}

	public final void setFrame2(int _frame) {
		if (this.texture != null) {
			this.texture.setFlag(_frame);
		}
	}

	@Override
	public final void draw(PaintCanvas _gc) {
		if (this.texture != null && this.visible) {
			this.updateAnim(_gc);
			this.applyRotation(_gc);
			switch (this.mode) {
			case 0:
			case 3:
				// The anchor is shifted by posX/posY and culled by half the width either side of
				// its x; an anchor at x 820 with width 60 spans 790 to 850, so it still draws.
				int[] anchor = this.bounds.getAnchorPosition(this.layoutMode);
				anchor[0] += this.posX;
				anchor[1] += this.posY;
				// skip drawing when horizontally off screen
				if (anchor[0] - (this.bounds.getWidth() >> 1) < 800 && anchor[0] + (this.bounds.getWidth() >> 1) >= 0) {
					int oldColor = _gc.getColor();
					switch (this.maskMode) {
					// Mode 1 fills from y 0 down to the bounds top plus posY, using the unshifted
					// bounds x; mode 2 fills from the bounds bottom plus posY down to y 480, so y
					// 100, height 50 and posY 10 give a strip from 160 that is 320 tall.
					case 1:
						_gc.setColor(this.maskColor);
						_gc.fillRect(this.bounds.getX(), 0, this.bounds.getWidth(), this.bounds.getY() + this.posY);
						_gc.setColor(oldColor);
						break;
					case 2:
						_gc.setColor(this.maskColor);
						_gc.fillRect(this.bounds.getX(), this.bounds.getY() + this.bounds.getHeight() + this.posY, this.bounds.getWidth(),
								480 - this.bounds.getY() - this.bounds.getHeight() - this.posY);
						_gc.setColor(oldColor);
					default:
						break;
					}
					if (this.texture != null) {
						this.texture.setPosition(anchor[0], anchor[1]);
					}

					// The table is set just before the texture draws and restored after, leaving
					// other drawers with the table they had.
					MapChunk[] savedChunks = Animation.getChunks();
					Animation.setChunks(Atlas.chunks);
					// Without animation data neither frame nor ring is drawn, though the chunk
					// table is still restored and the clip reset.
					if (this.texture.data != null) {
						// A non-negative slot advances and draws the running animation; otherwise
						// fixedFrame is drawn if non-negative, and with both negative only the
						// ring may appear.
						if (this.slot >= 0) {
							this.texture.updateFrame();
							this.texture.draw(_gc);
						} else if (this.fixedFrame >= 0) {
							this.texture.drawFrame(_gc, this.fixedFrame);
						}

						if (this.ringEnabled) {
							int ringWidth;
							int ringHeight;
							// Mode 0 uses the bounds size. Mode 1 uses box 1 of the current frame,
							// read into the shared scratch array app.battle.Sprite.boxA. Any other mode gives
							// size 0.
							switch (this.sizeMode) {
							case 0:
								ringWidth = this.bounds.getWidth();
								ringHeight = this.bounds.getHeight();
								break;
							case 1:
								this.texture.copyBox(1, app.battle.Sprite.boxA);
								ringWidth = app.battle.Sprite.boxA[2] - app.battle.Sprite.boxA[0];
								ringHeight = app.battle.Sprite.boxA[3] - app.battle.Sprite.boxA[1];
								break;
							default:
								ringHeight = 0;
								ringWidth = 0;
							}

							switch (this.ringMode) {
							case 1:
								int left;
								int top;
								// With layoutMode 3 the ring's top-left moves back by half its
								// size: anchor (200, 150) with size 40 by 30 gives (180, 135);
								// other layouts start at the anchor.
								if (this.layoutMode == (1 | (1 << 1))) {
									left = anchor[0] - (ringWidth >> 1);
									top = anchor[1] - (ringHeight >> 1);
								} else {
									left = anchor[0];
									top = anchor[1];
								}

								int savedColor = _gc.getColor();
								_gc.setColor(this.ringColor);
								// Both arc dimensions use ringWidth, so ringHeight only affects
								// the top offset.
								_gc.fillArc(left, top, ringWidth, ringWidth, 0, 360);
								_gc.setColor(savedColor);
							default:
								break;
							}
						}

					}

					Animation.setChunks(savedChunks);
					_gc.clipToRect(0, 0, 800, 480);
				}
				break;
			case 1:
			case 2:
				if (this.texture != null) {
					int[] position = this.bounds.getAnchorPosition(this.layoutMode);
					position[0] += this.posX;
					position[1] += this.posY;
					if (position[0] - (this.bounds.getWidth() >> 1) < 800 && position[0] + (this.bounds.getWidth() >> 1) >= 0) {
						// In modes 1 and 2 the texture draws from the Assets chunk table, at the
						// entry setFrame chose.
						MapChunk[] savedChunks = Animation.getChunks();
						Animation.setChunks(Assets.chunks);
						int oldColor = _gc.getColor();
						switch (this.maskMode) {
						case 1:
							_gc.setColor(this.maskColor);
							_gc.fillRect(this.bounds.getX(), 0, this.bounds.getWidth(), this.bounds.getY() + this.posY);
							_gc.setColor(oldColor);
							break;
						case 2:
							_gc.setColor(this.maskColor);
							_gc.fillRect(this.bounds.getX(), this.bounds.getY() + this.bounds.getHeight() + this.posY, this.bounds.getWidth(), 480
									- this.bounds.getY() - this.bounds.getHeight() - this.posY);
							_gc.setColor(oldColor);
						default:
							break;
						}

						this.texture.setPosition(position[0], position[1]);
						// Modes 1 and 2 advance the frame and draw it by index through drawFrame,
						// rather than calling the texture's own draw.
						if (this.slot >= 0) {
							this.texture.updateFrame();
							this.texture.drawFrame(_gc, this.texture.getFrame());
						} else if (this.fixedFrame >= 0) {
							this.texture.drawFrame(_gc, this.fixedFrame);
						}

						if (this.ringEnabled) {
							int ringWidth;
							int ringHeight;
							switch (this.sizeMode) {
							case 0:
								ringWidth = this.bounds.getWidth();
								ringHeight = this.bounds.getHeight();
								break;
							case 1:
								this.texture.copyBox(1, app.battle.Sprite.boxA);
								ringWidth = app.battle.Sprite.boxA[2] - app.battle.Sprite.boxA[0];
								ringHeight = app.battle.Sprite.boxA[3] - app.battle.Sprite.boxA[1];
								break;
							default:
								ringWidth = 0;
								ringHeight = 0;
							}

							switch (this.ringMode) {
							case 1:
								int left;
								int top;
								if (this.layoutMode == (1 | (1 << 1))) {
									left = position[0] - (ringWidth >> 1);
									top = position[1] - (ringHeight >> 1);
								} else {
									left = position[0];
									top = position[1];
								}

								int savedColor = _gc.getColor();
								_gc.setColor(this.ringColor);
								_gc.fillArc(left, top, ringWidth, ringWidth, 0, 360);
								_gc.setColor(savedColor);
							default:
								break;
							}
						}

						Animation.setChunks(savedChunks);
						_gc.clipToRect(0, 0, 800, 480);
					}
				}
				break;
			default:
				break;
			}

			this.endDraw(_gc);
			this.restoreRotation(_gc);
		}
	}

	@Override
	public final boolean contains(int _mx, int _my, byte _e) {
		// Inside the bounds of a visible sprite every event code returns true: 0 plays
		// pressSoundId, 2 dragSoundId, 1 releaseSoundId, other codes nothing; an id of -1 means no
		// sound.
		boolean handled = true;
		if (this.bounds.contains(_mx, _my) && this.visible) {
			// play the sound bound to the touch event type
			if (_e != 1) {
				if (_e == 0 && this.pressSoundId != -1) {
					SoundManager.getInstance().play(this.pressSoundId);
				}
				if (_e == 2 && this.dragSoundId != -1) {
					SoundManager.getInstance().play(this.dragSoundId);
				}
			} else if (_e == 1) {
				if (this.releaseSoundId != -1) {
					SoundManager.getInstance().play(this.releaseSoundId);
				}
			} else {
				handled = false;
			}
		} else {
			handled = false;
		}

		return handled;
	}

	public final int currentFrame() {
		// Returns -1 when there is no texture.
		return this.texture != null ? this.texture.getFrame() : -1;
	}

	public final void setLoopMode(int _mode) {
		if (this.texture != null) {
			this.texture.setSequence(_mode);
		}
	}

	@Override
	public final int getKind() {
		return 1;
	}

	/**
	 * slot changes only when a texture exists. A non-negative slot makes draw advance the
	 * animation instead of showing fixedFrame.
	 */
	public final void setVariant(int _frame) {
		if (this.texture != null) {
			this.slot = _frame;
			if (this.texture != null) {
				this.texture.setAction(_frame);
			}
		}
	}
}
