/*
 * Draws a sprite and, unless hidden, an animated arrow centred above it when any unit id in the
 * shared GameScreen.spawnableUnitIds list can be bought with the current points. reset builds the
 * arrow once, and both reset and tickActions (when state flag 1074266112 is set) copy animId into
 * Warrior2.level, which Warrior2.reset reads to pick its aura.
 */
package app.battle;

import app.game.Assets;
import app.game.GameScreen;
import com.valvotia.animation.Animation2;
import com.valvotia.item.TextTable;
import wp.display.PaintCanvas;

/**
 * Draws an arrow over this sprite while any unit in GameScreen.spawnableUnitIds is affordable. The
 * list may be null, and then nothing is drawn.
 */
public final class Marker extends Sprite {
    public Animation2 arrowSprite = null;
    public boolean hidden = false;

    @Override
    public final void reset() {
        super.reset();
        Warrior2.level = animId;
        if (arrowSprite == null) {
            arrowSprite = new Animation2(Assets.animations[87]);
            arrowSprite.setAction(2);
        }
    }

    @Override
    public final void drawSprite(PaintCanvas canvas) {
        int found = 0;
        super.drawSprite(canvas);
        if (!hidden && GameScreen.spawnableUnitIds != null) {
            // show the arrow when at least one queued unit is affordable
            for (int i1 = 0; i1 < GameScreen.spawnableUnitIds.size(); i1++) {
                int unitId = (Integer) GameScreen.spawnableUnitIds.get(i1);
                int itemIndex = GameScreen.actors[GameScreen.actorSlots[unitId]].flags;
                if (itemIndex != -1) {
                    short cost = TextTable.itemStats[itemIndex][7];
                    // The grid entry for the item's column-4 group acts as a percentage off the
                    // column-7 cost: cost 200 with entry 25 gives 200 - 25 * 200 / 100 = 150.
                    int need = cost - GameScreen.instance.grid[TextTable.itemStats[itemIndex][4] - 1][0] * cost / 100;
                    if (GameScreen.instance.getPoints() >= need) {
                        found = 1;
                        break;
                    }
                }
            }

            if (found != 0 && arrowSprite != null) {
                int cx = xPos >> 8;
                int cy = yPos >> 8;
                super.readBox(1, super.boxB);
                // Shift binds looser than minus, so this lifts the arrow by half the box height: a
                // box from y 10 to 50 puts it 20 pixels above the centre.
                int drawY = cy - (super.boxB[3] - super.boxB[1] >> 1);
                arrowSprite.setPosition(cx, drawY);
                arrowSprite.updateFrame();
                arrowSprite.draw(canvas);
            }
        }
    }

    @Override
    public final boolean tickActions() {
        if (!super.tickActions()) {
            return true;
        } else {
            if (hasStateFlag(1074266112)) {
                releaseOccupiedArea();
                Warrior2.level = animId;
                clearStateFlags(1074266112);
            }
            return false;
        }
    }
}
