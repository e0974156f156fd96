/*
 * Draws nothing. On reset with state flag 1074266112 set, it refills the shared
 * GameScreen.spawnableUnitIds list that Marker checks, then clears its flags.
 */
package app.battle;

import app.game.GameScreen;
import wp.display.PaintCanvas;

public final class Spawner2 extends Sprite {

    @Override
    public final void reset() {
        super.reset();
        if (this.hasStateFlag(1074266112)) {
            GameScreen.spawnableUnitIds.clear();

            for (int i = 0; i < 14; ++i) {
                if (i % 2 == 0) {
                    // Plus binds tighter than OR, so the seven even values of i read attributes 15
                    // to 27 with bit 0x4000 set; entries of -1 are skipped.
                    short unitId = this.readAttr(i + 15 | '\u4000');
                    if (unitId != -1) {
                        GameScreen.spawnableUnitIds.add(Integer.valueOf(unitId));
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
