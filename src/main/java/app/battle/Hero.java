/*
 * Runs one battle unit on top of Sprite: reset reloads buffs and attributes, tickState advances
 * it, and drawSprite paints its animation with bars and buffs. tickActions calls tickState only
 * when Sprite's own tickActions reports true. Stats start as placeholders and are filled from
 * TextTable.animTable when state flag 1074266112 appears. Once stats[1] reaches 0 the unit enters
 * state 28. When that animation ends, it raises the rawType count of the map tiles under it, pays
 * out points and drops, and pauses. getCustomBox later reads those rawType counts to pick a nearby
 * cell.
 */
package app.battle;

import app.game.Assets;
import app.game.GameScreen;
import app.game.MathUtil;
import com.valvotia.item.TextTable;
import com.valvotia.scene.SpriteRegistry;
import com.valvotia.ui.Rect2;
import wp.display.PaintCanvas;

public final class Hero extends Sprite
{

    /**
     * Static, so one width is shared by every Hero; each bar's fill is scaled against it.
     */
    public static int barWidth = 40;

    /**
     * Read from attribute 0x400f on each reset; a negative value means no target, and every use
     * checks for >= 0.
     */
    public short targetIndex;
    /**
     * Set to -1 only by the constructor; reset overwrites it only when attribute 0x4011 is
     * positive, otherwise the previous value stays.
     */
    public short linkedIndex;
    /**
     * Once reset sets this, nothing shown clears it. When the state 28 animation finishes, it sets
     * GameScreen.instance.autoReady.
     */
    public boolean autoRevive;
    
    public Hero()
    {
        targetIndex = -1;
        linkedIndex = -1;
        autoRevive = false;
    }

    @Override
    public final void reset()
    {
        super.reset();
        releaseOccupiedArea();
        if(buffs == null)
            buffs = new short[14][2];
        else
        {
            // Both branches end with a fresh 14x2 array, so every reset starts with all buff
            // entries at zero.
            buffs = null;
            buffs = new short[14][2];
        }
        // Placeholder values keep stats[1] above 0, so tickState does not enter state 28 at once,
        // and keep stats[2] non-zero for the bar division in drawSprite. The real values arrive
        // with flag 1074266112.
        stats[1] = 1;
        stats[2] = 1;
        targetIndex = readAttr(0x400f);
        if(readAttr(0x4010) > 0)
            autoRevive = true;
        if(readAttr(0x4011) > 0)
            linkedIndex = readAttr(0x4011);
        setActionState(26, facing);
    }

    @Override
    public final void drawSprite(PaintCanvas g)
    {
        if(displayAnim != null)
        {
            // Positions carry 8 fractional bits; shifting by 8 gives whole pixels.
            int i = xPos >> 8;
            int j = yPos >> 8;
            displayAnim.setPosition(i, j);
            displayAnim.draw(g);
            if(showBar && actionState != 28)
            {
                // Counts down once per frame in which the bar is drawn.
                barTimer--;
                readBox(1, boxA);
                // Centres the bar over box 1; the subtraction binds before the shift. A box from x
                // 100 to 160 with barWidth 40 gives 100 + 30 - 20 = 110.
                int k = (boxA[0] + (boxA[2] - boxA[0] >> 1)) - barWidth / 2;
                int l = boxA[1];
                int i1 = -1879048192;
                int j1 = g.getColor();
                // With stats[3] above 0, the backing is 11 high and a third strip at l+6 shows
                // stats[3] against stats[4], which must then be non-zero. Otherwise the backing is
                // only 8 high.
                if(stats[3] > 0)
                {
                    g.setColor(i1);
                    g.fillRoundRectDefault(k - 3, l - 1, barWidth + 6, 11);
                    g.setColor(16380170);
                    g.fillRoundRectDefault(k, l + 6, (barWidth * stats[3]) / stats[4], 3);
                } else
                {
                    g.setColor(i1);
                    g.fillRoundRectDefault(k - 3, l - 1, barWidth + 6, 8);
                }
                g.setColor(-65536);
                // Two 3-pixel strips at l and l+3 show stats[1] out of stats[2]; 30 of 60 with
                // width 40 fills 20 pixels.
                g.fillRect(k, l, (barWidth * stats[1]) / stats[2], 3);
                g.setColor(-7071465);
                l += 3;
                g.fillRect(k, l, (barWidth * stats[1]) / stats[2], 3);
                // Restores the canvas colour saved in j1, so later drawing is not tinted by the
                // bar colours.
                g.setColor(j1);
            }
            if(actionState != 28)
                drawBuffs(g);
        }
    }

    @Override
    public final boolean tickState()
    {
        if(super.tickState())
        {
            if(hasStateFlag(1074266112))
            {
                facing = 2;
                setActionState(26, facing);
                // Clearing the flag makes the table load run once per flag, not every tick.
                clearStateFlags(1074266112);
                if(flags >= 0)
                {
                    stats[1] = TextTable.animTable[flags][0];
                    stats[2] = stats[1];
                    stats[47] = TextTable.animTable[flags][1];
                    stats[48] = TextTable.animTable[flags][2];
                    stats[17] = TextTable.animTable[flags][3];
                    stats[18] = TextTable.animTable[flags][4];
                    stats[56] = TextTable.animTable[flags][6];
                    stats[55] = TextTable.animTable[flags][5];
                    stats[64] = TextTable.animTable[flags][8];
                    stats[63] = TextTable.animTable[flags][7];
                    // Heal per tick is stats[63]/16, so 40 gives 2.5.
                    regenRate = (float)stats[63] / 16F;
                    // A positive column 9 multiplies the starting stats[1]: 100 with column 9
                    // equal to 3 gives 300, copied into stats[2].
                    if(TextTable.animTable[flags][9] > 0)
                    {
                        stats[1] = TextTable.animTable[flags][0] * TextTable.animTable[flags][9];
                        stats[2] = stats[1];
                    }
                }
            }
            tickStun();
            if(stats[1] <= 0 && actionState != 28)
                setActionState(28, facing);
            if(stats[63] > 0 && actionState != 28)
            {
                // The fraction carries over between ticks. At rate 2.5 the first tick adds 2 and
                // keeps 0.5; the next reaches 3.0 and adds 3.
                regenAccum += regenRate;
                int i = (int)regenAccum;
                if(i > 0)
                {
                    stats[1] += i;
                    regenAccum = regenAccum - (float)i;
                }
                clampStats();
            }
            // While the unit is alive with a target and no link, a registered type-87 Marker
            // target is hidden. It is shown again when the state 28 animation ends.
            if(targetIndex >= 0 && linkedIndex < 0 && actionState != 28 && SpriteRegistry.lookup(targetIndex) != null
                    && Assets.objectTypes[SpriteRegistry.lookup(targetIndex).objectId] == 87
                    && !((Marker) SpriteRegistry.lookup(targetIndex)).hidden) {
                ((Marker) SpriteRegistry.lookup(targetIndex)).hidden = true;
            }
            switch(actionState)
            {
            case 27:
                if(isAnimDone())
                    setActionState(26, facing);
                break;

            case 28:
                // On the key frame, if box 2 is valid and both indices are set, the linked and
                // target sprites are spawned at this unit's position. A Warrior2 gets the target
                // attached as its linkedUnit.
                releaseTarget();
                if(isOnKeyFrame())
                {
                    readBox(2, boxA);
                    Sprite sp1;
                    if(isBoxValid(boxA) && linkedIndex >= 0 && targetIndex >= 0)
                    {
                        Sprite sp = Sprite.spawn(linkedIndex, xPos, yPos);
                        sp1 = Sprite.spawn(targetIndex, xPos, yPos);
                        if(sp instanceof Warrior2)
                        {
                            ((Warrior2)sp).linkedUnit = sp1;
                            sp1.releaseOccupiedArea();
                            sp1.clearStateFlags(0x80000008);
                        }
                    }
                }
                if(isAnimDone())
                {
                    int r, c;
                    if(autoRevive)
                        GameScreen.instance.autoReady = true;
                    if(targetIndex >= 0 && linkedIndex < 0 && SpriteRegistry.lookup(targetIndex) != null
                            && Assets.objectTypes[SpriteRegistry.lookup(targetIndex).objectId] == 87) {
                        ((Marker) SpriteRegistry.lookup(targetIndex)).hidden = false;
                    }
                    // The screen box becomes occupiedArea, and each 10-pixel map cell it touches
                    // has rawType raised by one. x 95 with width 30 covers columns 9 to 12; cells
                    // off the map are skipped.
                    toScreenBox(boxA);
                    occupiedArea = new Rect2(boxA[0], boxA[1], boxA[2] - boxA[0], boxA[3] - boxA[1]);
                    Rect2 theRect = occupiedArea;

                    for(c = theRect.getX() / 10; c <= (theRect.getX() + theRect.getWidth()) / 10; c++)
                    {
                        for(r = theRect.getY() / 10; r <= (theRect.getY() + theRect.getHeight()) / 10; r++) {
                            if(c >= 0 && r >= 0 && c < GameScreen.hud2.map.tiles.length && r < GameScreen.hud2.map.tiles[0].length) {
                                GameScreen.hud2.map.tiles[c][r].rawType++;
                            }
                        }
                    }

                    // Adds this unit's stats[48] as points only while GameScreen.receiveMoney is
                    // set.
                    if(GameScreen.receiveMoney) {
                        GameScreen.instance.addPoints(stats[48]);
                    }
                    spawnDrops();
                    setPaused(true);
                }
                break;
            }
        }
        // Returns false on every path.
        return false;
    }

    /**
    * hero 를 update 합니다.
    **/
    @Override
    public final boolean tickActions()
    {
        // Reports only whether Sprite's tickActions fired; the result of tickState is ignored.
        boolean flg = false;
        if(super.tickActions())
        {
            tickState();
            flg = true;
        }
        return flg;
    }

    /**
     * 자신의 셀에서 고리 모양으로 범위를 넓혀 가며, count 가 0 보다 큰 셀 중 영웅과 가장 가까운 셀을 찾는다.
     */
    @Override
    public final short[] getCustomBox()
    {
        // Cell of this unit, at 10 pixels per cell. Ring k is the square border at distance k; k
        // starts at 1, so the unit's own cell is never checked.
        int i = (xPos >> 8) / 10;
        int j = (yPos >> 8) / 10;
        int k = 1;

        if (GameScreen.instance.hero != null)
        {
            int l = GameScreen.instance.hero.xPos >> 8;
            int i1 = GameScreen.instance.hero.yPos >> 8;
            int j1 = 99999999;
            int k1 = -1;
            int l1 = -1;
            while (true)
            {
                int i2;
                for (i2 = i - k; i2 <= i + k; i2++)
                {
                    for (int j2 = j - k; j2 <= j + k; j2++)
                    {
                        // Skips interior cells of the square, which earlier rings covered, as well
                        // as cells off the map and cells with rawType <= 0.
                        if ((i2 != i - k && i2 != i + k && j2 != j - k && j2 != j + k) || i2 < 0 || j2 < 0 || i2 >= GameScreen.hud2.map.tiles.length || j2 >= GameScreen.hud2.map.tiles[0].length || GameScreen.hud2.map.tiles[i2][j2].rawType <= 0) {
                            continue;
                        }
                        // Centre of the tile in pixels (offset times size plus half the size),
                        // compared by squared distance to the player's hero.
                        int k2 = GameScreen.hud2.map.tiles[i2][j2].offsetX * GameScreen.hud2.map.tiles[i2][j2].sizeX + (GameScreen.hud2.map.tiles[i2][j2].sizeX >> 1);
                        int l2 = GameScreen.hud2.map.tiles[i2][j2].offsetY * GameScreen.hud2.map.tiles[i2][j2].sizeY + (GameScreen.hud2.map.tiles[i2][j2].sizeY >> 1);
                        int i3 = MathUtil.power(k2 - l, 2) + MathUtil.power(l2 - i1, 2);
                        if (i3 < j1)
                        {
                            l1 = j2;
                            k1 = i2;
                            j1 = i3;
                        }
                    }
                }
                // Once a ring has any counted cell, the closest one in that ring wins, even if a
                // farther ring has a cell nearer the hero. The result goes into the static
                // pointBuffer, which the next call overwrites.
                if (i2 == i + k + 1 && k1 != -1 && l1 != -1)
                {
                    Sprite.pointBuffer[0] = (short)k1;
                    Sprite.pointBuffer[1] = (short)l1;
                    return Sprite.pointBuffer;
                }
                k++;
            }
        }

        // Reached only when there is no player hero.
        return null;
    }
}
