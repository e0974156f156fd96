/*
 * Moves a sprite along route 0 of GameScreen.hud2.map, switching between walking (state 7) and
 * standing (state 6) for random spells of MathUtil.randomInt(50, 100) frames. Once state flag
 * 1074266112 is set, reset places it on the path. Each tickActions call then runs tickState, which
 * counts the shared timer down in both states. While walking it advances pathPos by speed and
 * faces the way x changes; passing the route's end puts RankScreen in demo mode and selects entry
 * 123.
 */
package app.battle;

import app.game.Assets;
import app.game.GameScreen;
import app.game.MathUtil;
import app.screen2.RankScreen;
import com.valvotia.animation.Animation2;
import wp.display.PaintCanvas;

public final class Walker extends Sprite {
	public int speed;
	float progress;
	public int timer;
	public int frames;
	
	public Walker() {
		speed = 2;
		progress = 2f;
		timer = 0;
		frames = 0;
	}

	/* 减少驻足计时 */
	private boolean facingSign() {
		// States 6 and 7 share this countdown; it returns true once the timer reaches zero or
		// below, which ends the current spell.
		--this.timer;
		return this.timer <= 0;
	}
	
	/* 驻足时长重置 */
	private void readAnimVelocity() {
		timer = MathUtil.randomInt(50, 100);
	}

	@Override
	public final void reset() {
		super.reset();
		if (this.hasStateFlag(1074266112)) {
			this.pathRoute = 0;
			this.setActionState(7, 3);
			this.clearStateFlags(1074266112);
			this.setPosition(GameScreen.hud2.map.pathX[this.pathRoute][this.pathPos], 
				GameScreen.hud2.map.pathY[this.pathRoute][this.pathPos]);

			if (this.overlayAnim == null) {
				this.overlayAnim = new Animation2(Assets.animations[87]);
				this.overlayAnim.setAction(1);
				this.timer = MathUtil.randomInt(50, 100);
			}
	    }
	}

	@Override
	public final void drawSprite(PaintCanvas canvas) {
		if (this.displayAnim != null) {
			int drawX = this.xPos >> 8;
			int drawY = (this.yPos >> 8) + (int)this.bounceOffset;
			/* 绘制阴影 */
			drawOverlay(canvas);
			/* 绘制动画 */
			this.displayAnim.setPosition(drawX, drawY);
			this.displayAnim.draw(canvas);
	    }
	}

	@Override
	public final boolean tickState() {
		if (super.tickState()) {
			++this.frames;
			switch(this.actionState) {
			case 6:
				if (this.facingSign()) {
					this.setActionState(7, this.facing);
					this.readAnimVelocity();     // 单位驻足待命于某一坐标
				}
				break;
			case 7:
				// frames counts every tickState, so the cursor is drawn on frames 10, 20, 30 and
				// so on, 16 px left of and 10 px above the pixel position.
				if (this.frames % 10 == 0) {
					GameScreen.drawCursor((this.xPos >> 8) - 16, (this.yPos >> 8) - 10);
				}
				if (this.facingSign()) {
					this.setActionState(6, this.facing);
					this.readAnimVelocity();
					break;
				}
				// 沿路径移动
				this.pathPos += this.speed;
				// The end test comes before indexing: with speed 2 and a path of 100 points,
				// pathPos 98 becomes 100 and ends the walk without reading pathX[0][100].
				if (this.pathPos >= GameScreen.hud2.map.pathX[this.pathRoute].length) {
					this.setPaused(false);
					RankScreen.setDemoMode(true);
					GameScreen.selectIndex(123);
					break;
				}

				this.setPosition(GameScreen.hud2.map.pathX[this.pathRoute][this.pathPos], 
					GameScreen.hud2.map.pathY[this.pathRoute][this.pathPos]);

				if (this.pathPos <= 0) {
					break;
				}

				// Facing changes only when x changes, so equal x keeps the old facing; pathPos 0
				// returned early above because it has no previous point.
				if (GameScreen.hud2.map.pathX[this.pathRoute][this.pathPos] > 
					GameScreen.hud2.map.pathX[this.pathRoute][this.pathPos - 1]) {
					this.setFacing(2);   // 向右移动
				} else if (GameScreen.hud2.map.pathX[this.pathRoute][this.pathPos] < 
					GameScreen.hud2.map.pathX[this.pathRoute][this.pathPos - 1]) {
					this.setFacing(3);   // 向左移动
				}
		        break;
			case 18:
				if (this.isAnimDone()) {
					this.setActionState(6, this.facing);
			    }
				break;
			}
		}
		return false;
	}
	
	@Override
	public final boolean tickActions() {
		if (super.tickActions()) {
			this.tickState();
			return true;
		} else {
			return false;
		}
	}
}
