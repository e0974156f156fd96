/*
 * Draws a skill's icon from a shared animation set and, while the skill is still cooling down,
 * covers it with a translucent pie sector whose angle follows the remaining cooldown. Nothing is
 * drawn until setCooldown binds a skill, which also builds the icon animation for that skill's id.
 * The ready effect exists only after init has been called; until then draw skips it. During
 * drawing the global Animation chunk table is swapped to Assets.chunks and then put back.
 */
package com.valvotia.ui;

import app.game.Assets;
import app.battle.Skill;
import com.valvotia.graphics.MapChunk;
import com.valvotia.animation.Animation;
import com.valvotia.animation.Animation2;
import wp.display.PaintCanvas;

/// Graphical skill cooldown indicator.
public final class CooldownIcon extends Sprite {
	AnimatedSprite readyEffect;
	Skill cooldown;

	/**
	 * Bounds come from frame set 3 of the atlas, and layout mode 3 makes the drawing anchor the
	 * center of those bounds; fixedFrame is drawn only when slot is negative.
	 */
	public CooldownIcon(int frame) {
		this.readyEffect = null;
		short[] bounds = Atlas.getFrameRect(3, frame);
		this.bounds = new Rect2(bounds);
		this.layoutMode = 3;
		this.cooldown = null;
		this.visible = true;
		this.fixedFrame = 3;
		this.elementId = frame;
	}

	public final void setCooldown(Skill skill) {
		this.cooldown = skill;
		if(skill != null) {
			this.slot = this.cooldown.skillId;
			// The action index is the skill id, so the animation shows the frame sequence for that
			// skill.
			this.texture = new Animation2(Assets.animations[2]);
			this.texture.setAction(this.slot);
		}

	}

	@Override
	public final void draw(PaintCanvas output) {
		if(this.visible && this.cooldown != null) {
			this.updateAnim(output);
			this.applyRotation(output);
			// The chunk table is global to Animation, so it is saved here and restored after
			// drawing.
			MapChunk[] savedChunks = Animation.getChunks();
			Animation.setChunks(Assets.chunks);
			// The anchor array is Rect2's shared buffer, so adding posX and posY to it in place is
			// fine because it is rebuilt on every call.
			int[] anchor = this.bounds.getAnchorPosition(this.layoutMode);
			anchor[0] += this.posX;
			anchor[1] += this.posY;
			this.texture.setPosition(anchor[0], anchor[1]);
			this.texture.data = Assets.animations[2];
			if(this.slot >= 0) {
				this.texture.updateFrame();
				this.texture.draw(output);
			}
			else if(this.fixedFrame >= 0) {
				this.texture.drawFrame(output, this.fixedFrame);
			}

			this.texture.reset();
			if(!this.cooldown.isReady()) {
				int color = output.getColor();
				// Translucent sector over the icon for the remaining cooldown.
				output.setColor(-1728053248);
				// For example, cooldownLeft 5 and cooldownMax 20 give 5 * 360 / 20 = 90 degrees;
				// cooldownLeft is truncated to an int first.
				int sweep = (int)this.cooldown.cooldownLeft * 360 / this.cooldown.cooldownMax;
				output.fillArc(anchor[0] - (this.bounds.width >> 1), anchor[1] - (this.bounds.height >> 1), this.bounds.width, this.bounds.height, 0, sweep);
				output.setColor(color);
			}

			Animation.setChunks(savedChunks);
			if(this.readyEffect != null) {
				this.readyEffect.bounds.set(this.bounds);
				this.readyEffect.draw(output);
				// The effect restarts at frame 0 when cooldownLeft is exactly 1.0, and it is
				// hidden again once its texture reports flag 4.
				if(this.cooldown.cooldownLeft == 1.0F) {
					this.readyEffect.setFrame(0);
					this.readyEffect.texture.clearFlag(4);
					this.readyEffect.setVisible(true);
				}

				if(this.readyEffect.texture.hasFlag(4)) {
					this.readyEffect.setVisible(false);
				}
			}

			this.restoreRotation(output);
			this.endDraw(output);
		}
	}

	public final void init() {
		this.readyEffect = new AnimatedSprite(3, 29);
		this.readyEffect.setSlot(8);
		this.readyEffect.setVisible(false);
	}
}
