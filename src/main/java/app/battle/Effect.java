/*
 * A sprite with a countdown overlay. start stores one tick count as both remaining (stats[1]) and
 * total (stats[2]) and raises flag -2147483640; each drawSprite paints the remaining share, counts
 * down and clears that flag at zero. facingSign walks the global actor list and cancels these
 * countdowns on every type-72 actor that has the flag. reset copies one attribute and box 1's
 * width and height into stats once, while the setup flag is present.
 */
package app.battle;

import app.game.Assets;
import app.game.GameScreen;
import wp.display.PaintCanvas;

public final class Effect extends Sprite {
	static byte stateIdle = 0;
	static byte stateWait = 1;
	static byte stateActive = 2;
	static byte stateDone = 3;
	static byte stateDead = 4;

	public static void facingSign() {
		int index = GameScreen.firstActorIndex;

		Sprite actor;
		while (index != -1) {
			actor = GameScreen.actors[index];
			if (Assets.objectTypes[actor.objectId] == 72 && actor.hasStateFlag(-2147483640)) {
				actor.stats[stateWait] = 0;
				actor.stats[stateActive] = 0;
				actor.clearStateFlags(-2147483640);
			}

			index = GameScreen.nextIndex[index];
		}

	}

	@Override
	public final void reset() {
		super.reset();
		if (this.hasStateFlag(1074266112)) {
			this.stats[stateIdle] = this.readAttr((short) 16399);
			this.readBox(1, this.boxA);
			this.stats[stateDone] = this.boxA[2] - this.boxA[0];
			this.stats[stateDead] = this.boxA[3] - this.boxA[1];
			this.clearStateFlags(1074266112);
		}

	}

	public final void start(int duration) {
		this.stats[stateWait] = duration;
		this.stats[stateActive] = duration;
		this.setStateFlags(-2147483640);
	}

	@Override
	public final void drawSprite(PaintCanvas g) {
		int oldColor;
		if (this.stats[stateWait] > 0) {
			oldColor = g.getColor();
			g.setColor(-1426080512);
			this.readBox(1, this.boxA);
			// remaining time shown as a shrinking pie
			g.fillArc(this.boxA[0], this.boxA[1], this.boxA[2] - this.boxA[0], this.boxA[3] - this.boxA[1], 0, this.stats[stateWait] * 360 / this.stats[stateActive]);
			g.setColor(oldColor);
			--this.stats[stateWait];
			if (this.stats[stateWait] == 0) {
				this.clearStateFlags(-2147483640);
			}

		}

		super.drawSprite(g);
	}

	@Override
	public final boolean tickActions() {
		return super.tickActions();
	}

}
