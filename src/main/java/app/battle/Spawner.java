/*
 * On reset, when state flag 1074266112 is set, it may refill GameScreen.itemIds from its
 * attributes, then clears that flag and -2147483640; drawSprite draws nothing.
 */
package app.battle;

import app.game.GameScreen;
import wp.display.PaintCanvas;

public final class Spawner extends Sprite {

	public Spawner() {
		
	}
	
	@Override
	public final void reset() {
		super.reset();
		if (this.hasStateFlag(1074266112)) {
			if (GameScreen.gameOver2) {
				GameScreen.itemIds.clear();
				for(int slot = 0; slot < 30; ++slot) {
					// Slot n reads attribute key (n + 15) | 0x4000, so slot 0 reads 16399;
					// negative values are left out, and gameOver2 clears only once a slot is
					// stored.
					short value = this.readAttr((slot + 15) | 0x4000);
					if (value >= 0) {
						GameScreen.itemIds.put(slot, (int) value);
						GameScreen.gameOver2 = false;
					}
				}
			}

			this.clearStateFlags(-2147483640);
			this.clearStateFlags(1074266112);
		}
	}

	@Override
	public final void drawSprite(PaintCanvas canvas) {
		
	}

	@Override
	public final boolean tickActions() {
		return super.tickActions();
	}

}
