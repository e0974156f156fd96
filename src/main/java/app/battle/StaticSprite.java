/*
 * Invisible sprite that, on a reset with the setup flag, has GameScreen create a label from
 * attribute 16399, then swaps that flag for -2147483616.
 */
package app.battle;

import app.game.GameScreen;
import wp.display.PaintCanvas;

public final class StaticSprite extends Sprite {
	@Override
	public final void reset() {
		super.reset();
		if (this.hasStateFlag(1074266112)) {
			short labelId = this.readAttr((short) 16399);
			GameScreen game = GameScreen.instance;
			game.createLabel(labelId);
			this.setStateFlags(-2147483616);
			this.clearStateFlags(1074266112);
		}

	}

	@Override
	public final void drawSprite(PaintCanvas g) {
	}

	@Override
	public final boolean tickActions() {
		return super.tickActions();
	}

}
