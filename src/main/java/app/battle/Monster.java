/*
 * Monster sprite that loads its stats from TextTable rows once the hero is present, then runs a
 * per-tick state machine. Idle state 22 chooses among a melee hit (23), a repeated cast (24) and a
 * wave attack (25) from its health and a random roll. State 11, entered when stats[1] reaches
 * zero, plays out and then spawns drops. The wave attack fills waypoints with grouped map points,
 * and tickState drains one group every four ticks as PathSprite spawns. drawSprite shows the
 * animation, a countdown arc from stats[33]/stats[34] and bars, while getCustomBox finds a
 * walkable cell near this monster that lies closest to the hero.
 */
package app.battle;

import app.game.GameScreen;
import app.game.MathUtil;
import com.valvotia.item.TextTable;
import com.valvotia.ui.IntPoint;
import com.valvotia.ui.Rect2;
import wp.display.PaintCanvas;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The wave fields (waveActive, waypoints, waypointIndex, spawnCooldown, zone, triggered) are
 * filled by the state 25 branch of tickState and drained by the wave block near the top of the
 * same method.
 */
public final class Monster extends Sprite
{
    /**
     * Pixel width of a full bar; each drawn bar is this width scaled by a stats ratio.
     */
    public static int barWidth;
    /**
     * Set to the hero when an attack is chosen, then handed to every spawned PathSprite as
     * target4.
     */
    public Sprite target3;
    public int attackRange;
    /**
     * Built from level rows during initialisation, so both skills stay null until then; primary
     * goes with single casts, secondary with wave spawns.
     */
    public Skill primaryAttack;
    public Skill secondaryAttack;
    public int level;
    float elapsed;
    public int aggroRange;
    /**
     * Passed as the first argument to Sprite.spawn by both the cast and the wave; initialisation
     * replaces the constructor value with attribute 16399.
     */
    public int chaseRange;
    public int baseWidth;
    public int baseHeight;
    /**
     * Percent threshold per wave point: a point spawns only when randomInt(0, 100) is below it, so
     * the constructor value 0 spawns nothing.
     */
    public int hitChance;
    /**
     * Remaining plays of the cast animation in state 24; each finished play subtracts one.
     */
    public int castCountdown;
    /**
     * Counts idle ticks so the monster turns toward the hero at most once every 17 ticks.
     */
    public int idleTicks;
    public boolean waveActive;
    /**
     * Maps consecutive Integer keys from 0 to IntPoint arrays, one array per scanned map row.
     */
    public Hashtable waypoints;
    public int waypointIndex;
    /**
     * Area left empty of spawn points; state 25 picks a new random position for it every tick.
     */
    public Rect2 zone;
    /**
     * Keeps state 25 to one wave per animation play; cleared when that animation ends.
     */
    boolean triggered;
    /**
     * Ticks between wave groups, refilled to 4 after each group.
     */
    short spawnCooldown;

    /**
     * Gives facing 3 when this monster is right of the sprite, else 2, for comparison with facing
     * and for setFacing.
     */
    private int pickState(final Sprite sprite) {
        return (this.xPos > sprite.xPos) ? 3 : 2;
    }
    
    /**
     * Restarts the countdown in stats[33] from its start value stats[34]; while stats[33] is above
     * zero, state 22 picks no attack.
     */
    private void facingSign() {
        this.stats[33] = this.stats[34];
    }
    
    @Override
    public final int interactWith(final Sprite sprite) {
        // The hit strength is stats[5], which initialisation sets as a percentage of the hero's
        // stats[2].
        final int n = this.stats[5];
        sprite.takeHit(-n, false);
        return n;
    }
    
    @Override
    public final void reset() {
        // Health is set to 1 rather than zero so the stats[1] <= 0 check in tickState does not
        // send it straight to state 11.
        super.reset();
        this.stats[1] = 1;
        this.setActionState(22, 3);
    }
    
    @Override
    public final void drawSprite(final PaintCanvas paintCanvas) {
        if (displayAnim != null) {
            // Positions are fixed point with 8 fractional bits, so >> 8 yields whole pixels.
            final int n = this.xPos >> 8;
            final int n2 = (this.yPos >> 8) + (int)bounceOffset;
            // The arc sweeps stats[33] * 360 / stats[34] degrees: with 10 of 40 left it covers 90
            // degrees and shrinks as the countdown runs out.
            if (this.stats[33] != 0 && this.stats[34] > 0) {
                final int n3 = this.xPos >> 8;
                final int n4 = this.yPos >> 8;
                final int color = paintCanvas.getColor();
                paintCanvas.setColor(-1862336512);
                paintCanvas.drawArcStroke(n3 - 60, n4 - 40, 120, 80, this.stats[33] * 360 / this.stats[34], 10);
                paintCanvas.setColor(color);
            }
            displayAnim.setPosition(n, n2);
            displayAnim.draw(paintCanvas);
            drawFx(paintCanvas);
            // Buffs are not drawn once the monster is in state 11.
            if (actionState != 11) {
            	drawBuffs(paintCanvas);            	
            }

            if (showBar) {
                --barTimer;
                this.readBox(1, boxA);
                // Centres the bar over box 1 using boxA[0] as left and boxA[2] as right: a box
                // from 40 to 100 gives centre 70 and a left edge of 20 with barWidth 100.
                final int n5 = boxA[0] + (boxA[2] - boxA[0] >> 1) - Monster.barWidth / 2;
                final int n6 = boxA[1] - 15 + (int)bounceOffset;
                final int color2 = paintCanvas.getColor();
                // A positive stats[3] adds a third strip under the two health strips, so the
                // backing is taller (17 instead of 12).
                if (this.stats[3] > 0) {
                    paintCanvas.setColor(Integer.MIN_VALUE);
                    paintCanvas.fillRoundRectDefault(n5 - 3, n6 - 1, Monster.barWidth + 6, 17);
                    paintCanvas.setColor(16380170);
                    paintCanvas.fillRoundRectDefault(n5, n6 + 10, Monster.barWidth * this.stats[3] / this.stats[4], 5);
                }
                else {
                    paintCanvas.setColor(Integer.MIN_VALUE);
                    paintCanvas.fillRoundRectDefault(n5 - 3, n6 - 1, Monster.barWidth + 6, 12);
                }
                paintCanvas.setColor(-65536);
                // Width follows stats[1] / stats[2]: 30 of 120 draws 25 pixels.
                paintCanvas.fillRect(n5, n6, Monster.barWidth * this.stats[1] / this.stats[2], 5);
                paintCanvas.setColor(-7071465);
                paintCanvas.fillRect(n5, n6 + 5, Monster.barWidth * this.stats[1] / this.stats[2], 5);
                paintCanvas.setColor(color2);
            }
        }
    }
    
    /**
     * Returns false on every path, so tickActions decides its own result. The base tick must
     * succeed first; then come one-time setup, the wave drain, stun, defeat check, regeneration,
     * buffs and the action state switch, in that order.
     */
    @Override
    public final boolean tickState() {
        if (super.tickState()) {
            // Setup runs once: the flag is cleared right after, so later ticks skip this block.
            if (GameScreen.instance.hero != null && !GameScreen.instance.hero.hasStateFlag(1074266112) && hasStateFlag(1074266112)) {
                this.setActionState(22, 3);
                this.clearStateFlags(1074266112);
                final short k = this.readAttr(16400);
                final short k2 = this.readAttr(16401);
                this.hitChance = this.readAttr(16402);
                // Both buff arrays are replaced with fresh empty ones, dropping any earlier
                // entries.
                if (buffTemplate == null) {
                    buffTemplate = new short[14][3];                	
                } else {
                    buffTemplate = null;
                    buffTemplate = new short[14][3];
                }
                // flags is the row index into the TextTable arrays; a negative value skips the
                // stat load but still resets buffs.
                if (flags >= 0) {
                    this.stats[64] = TextTable.levelRows[flags][14];
                    this.stats[39] = TextTable.levelRows[flags][4];
                    this.stats[5] = TextTable.unitRows[flags][1];
                    // Attribute 16401 is a percentage of the hero's stats[2]: 20 against 150 gives
                    // a hit of 30.
                    this.stats[5] = k2 * GameScreen.instance.hero.stats[2] / 100;
                    this.stats[17] = TextTable.unitRows[flags][2];
                    this.stats[18] = TextTable.unitRows[flags][9];
                    this.stats[34] = TextTable.unitRows[flags][10];
                    this.stats[33] = TextTable.unitRows[flags][10];
                    this.stats[1] = TextTable.unitRows[flags][4] * GameScreen.instance.waveSpeed / 100;
                    // Health scales with the hero: attribute 16400 of 3 against hero stats 10 and
                    // 5 gives 45.
                    this.stats[1] = k * GameScreen.instance.hero.stats[5] + k * GameScreen.instance.hero.stats[13];
                    // Maximum equals the starting value, so the monster begins at full health.
                    this.stats[2] = this.stats[1];
                    this.stats[12] = TextTable.unitRows[flags][0];
                    this.stats[46] = TextTable.unitRows[flags][3];
                    this.stats[48] = TextTable.unitRows[flags][11];
                    this.stats[47] = TextTable.unitRows[flags][6];
                    this.stats[3] = TextTable.unitRows[flags][5];
                    this.stats[4] = TextTable.unitRows[flags][5];
                    this.stats[35] = (this.aggroRange = TextTable.unitRows[flags][8]);
                    this.level = this.stats[12];
                    this.stats[63] = TextTable.unitRows[flags][7];
                    // Regeneration per tick is stats[63] / 16: a value of 8 heals one point every
                    // two ticks.
                    regenRate = this.stats[63] / 16.0f;
                    this.stats[55] = TextTable.levelRows[flags][3];
                    this.stats[56] = TextTable.levelRows[flags][8] * TextTable.levelRows[flags][16];
                    this.chaseRange = this.readAttr(16399);
                    if (TextTable.levelRows[flags][10] != -1) {
                        this.stats[60] = TextTable.itemRows[TextTable.levelRows[flags][10]][5];
                    }
                    this.attackRange = TextTable.levelRows[flags][12];
                    GameScreen.instance.selectEntry(TextTable.levelRows[flags][2]);
                    final short n = TextTable.levelRows[flags][11];
                    final short n2 = TextTable.levelRows[flags][15];
                    this.primaryAttack = new Skill(n, this);
                    this.secondaryAttack = new Skill(n2, this);
                }
                if (buffs == null) {
                    buffs = new short[14][2];
                }
                else {
                    buffs = null;
                    buffs = new short[14][2];
                }
            }
            // Wave groups are released every four ticks, one map row's points per group, until the
            // keys run out.
            if (this.waveActive) {
                --this.spawnCooldown;
                if (this.spawnCooldown <= 0) {
                    this.spawnCooldown = 4;
                    if (this.waypoints.containsKey(this.waypointIndex)) {
                        final IntPoint[] array = (IntPoint[])this.waypoints.get(this.waypointIndex);
                        for (int i = 0; i < array.length; ++i) {
                            // Each point rolls on its own, so a group may spawn anywhere from none
                            // to all of its points.
                            if (MathUtil.randomInt(0, 100) < this.hitChance) {
                                final Sprite spawn = Sprite.spawn(this.chaseRange, 0, 0);
                                if (spawn != null) {
                                    final PathSprite pathSprite = (PathSprite)spawn;
                                    pathSprite.target4 = this.target3;
                                    pathSprite.assignOrder(this, this.secondaryAttack, array[i].x, array[i].y);
                                }
                            }
                        }
                        ++this.waypointIndex;
                    }
                    else {
                        // A missing key ends the wave; clearing waypoints empties the table before
                        // the next state 25 refills it.
                        this.waveActive = false;
                        this.waypoints.clear();
                    }
                }
            }
            this.tickStun();
            // Entering state 11 only once keeps a running defeat animation from restarting.
            if (this.stats[1] <= 0 && actionState != 11) {
                this.setActionState(11, facing);
            }
            if (this.stats[63] > 0 && actionState != 11) {
                regenAccum += regenRate;
                final int v = (int)regenAccum;
                if (v > 0) {
                    this.stats[1] += v;
                    if (this.stats[1] > this.stats[2]) {
                        this.stats[1] = this.stats[2];
                    }
                    // Only the whole part is applied; the fraction carries over so small rates
                    // still add up.
                    regenAccum -= v;
                }
            }
            tickBuffs();
            // While hitCooldown is positive no action state advances.
            if (hitCooldown <= 0) {
                switch (actionState) {
                    case 11:{
                        this.exitRunState();
                        // Drops and release happen only after the state 11 animation finishes.
                        if (this.isAnimDone()) {
                            this.spawnDrops();
                            this.releaseTarget();
                            setPaused(false);
                            GameScreen.instance.autoReady = true;
                        }
                        break;
                    }
                    case 22:{
                        ++this.idleTicks;
                        if (GameScreen.instance.hero != null && facing != this.pickState(GameScreen.instance.hero) && this.idleTicks > 16) {
                            this.idleTicks = 0;
                            setFacing(this.pickState(GameScreen.instance.hero));
                        }
                        if (GameScreen.instance.hero != null) {
                            final int n4 = this.xPos >> 8;
                            final int n5 = this.yPos >> 8;
                            final int n6 = GameScreen.instance.hero.xPos >> 8;
                            final int n7 = GameScreen.instance.hero.yPos >> 8;
                            // Squared distances avoid a square root: with aggroRange 60, a hero 36
                            // across and 48 down (2304 + 1296 = 3600) is just in range.
                            if (MathUtil.power(n4 - n6, 2) + MathUtil.power(n5 - n7, 2) <= this.aggroRange * this.aggroRange) {
                                if (this.stats[33] > 0 && actionState != 22) {
                                    this.setActionState(22, facing);
                                }
                                else if (this.stats[33] <= 0) {
                                    this.target3 = GameScreen.instance.hero;
                                    final int a = MathUtil.randomInt(0, 100);
                                    // At half health or more the choice is a 50/50 cast or melee;
                                    // below it, 30% wave, 30% cast, 40% melee.
                                    if (this.stats[1] >= (this.stats[2] >> 1)) {
                                        if (a < 50) {
                                            // Fewer casts at higher health: 150 of 200 gives 150 /
                                            // 20 = 7, so 4 plays; at full health it is 1.
                                            this.castCountdown = 11 - this.stats[1] / (this.stats[2] / 10);
                                            this.setActionState(24, facing);
                                        }
                                        else {
                                            this.setActionState(23, facing);
                                        }
                                    }
                                    else if (a >= 0 && a <= 29) {
                                        this.setActionState(25, facing);
                                    }
                                    else if (a >= 30 && a <= 59) {
                                        // More casts at low health: 40 of 200 gives 200 / 41 = 4;
                                        // the +1 keeps the divisor positive at zero health.
                                        this.castCountdown = this.stats[2] / (this.stats[1] + 1);
                                        this.setActionState(24, facing);
                                    }
                                    else {
                                        this.setActionState(23, facing);
                                    }
                                }
                            }
                            else if (actionState != 22) {
                                this.setActionState(22, facing);
                            }
                        }
                        // The attack countdown only runs down while idling.
                        if (this.stats[33] > 0) {
                            final int[] stats2 = this.stats;
                            final int n8 = 33;
                            --stats2[n8];
                            break;
                        }
                        break;
                    }
                    case 23:{
                        if (this.isAnimDone()) {
                            this.setActionState(22, facing);
                            break;
                        }
                        // Damage lands only on the key frame and only if box 2 of this monster
                        // overlaps box 1 of the hero.
                        if (this.isOnKeyFrame()) {
                            this.facingSign();
                            this.readBox(2, boxA);
                            GameScreen.instance.hero.readBox(1, Sprite.boxB);
                            if (MathUtil.boxesOverlap(Sprite.boxA, Sprite.boxB)) {
                                this.applyFrameDelay();
                                GameScreen.instance.hero.setAnimSpeed(this.frameDelay());
                                GameScreen.instance.hero.setStateFlags(48);
                                GameScreen.instance.hero.applyBuffsFrom(this);
                                this.interactWith(GameScreen.instance.hero);
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    case 24:{
                        if (this.isAnimDone()) {
                            // Replays the cast animation from sequence 0 until castCountdown
                            // reaches zero.
                            --this.castCountdown;
                            if (this.castCountdown <= 0) {
                                this.setActionState(22, facing);
                                break;
                            }
                            displayAnim.setSequence(0);
                            displayAnim.clearFlag(4);
                            break;
                        }
                        else {
                            if (this.isOnKeyFrame()) {
                                this.facingSign();
                                // The spawn point is the centre of the box held in the shared boxA
                                // buffer, shifted back to fixed point by << 8.
                                final PathSprite pathSprite2 = (PathSprite)Sprite.spawn(this.chaseRange, boxA[0] + (boxA[2] - boxA[0] >> 1) << 8, boxA[1] + (boxA[3] - boxA[1] >> 1) << 8);
                                if (this.target3 != null && pathSprite2 != null) {
                                    pathSprite2.target4 = this.target3;
                                    // The -1, -1 position separates a single cast from wave
                                    // spawns, which pass map points.
                                    pathSprite2.assignOrder(this, this.primaryAttack, -1, -1);
                                    break;
                                }
                                break;
                            }
                            break;
                        }
                    }
                    case 25:{
                        final int a2 = MathUtil.randomInt(250, 550);
                        final int a3 = MathUtil.randomInt(240, 350);
                        // The zone is an 80 by 80 area placed by two random rolls, and is chosen
                        // again each tick.
                        this.zone.setBounds(a2, a3, 80, 80);
                        this.facingSign();
                        if (this.isAnimDone()) {
                            this.triggered = false;
                            this.setActionState(22, this.facing);
                            break;
                        }
                        // A wave starts only once per play and never while one is still running.
                        if (this.isOnKeyFrame() && !this.waveActive && !this.triggered) {
                            this.triggered = true;
                            this.waveActive = true;
                            this.waypoints.clear();
                            final Vector vector = new Vector();
                            int n9 = 0;
                            // Collect walkable cells outside the zone, grouped by every sixth row
                            for (int i2 = 0; i2 < GameScreen.hud2.map.tiles.length; i2 += 6) {
                                vector.clear();
                                for (int j = 0; j < GameScreen.hud2.map.tiles[i2].length; j += 3) {
                                    // Every sixth row and third column is sampled; a cell centre
                                    // is offset * 10 + 5, so offset 12 gives 125.
                                    if (GameScreen.hud2.map.tiles[i2][j].type > 0 && !this.zone.contains(GameScreen.hud2.map.tiles[i2][j].offsetX * 10 + 5, GameScreen.hud2.map.tiles[i2][j].offsetY * 10 + 5)) {
                                        vector.add(new IntPoint(GameScreen.hud2.map.tiles[i2][j].offsetX * 10 + 5, GameScreen.hud2.map.tiles[i2][j].offsetY * 10 + 5));
                                    }
                                }
                                if (vector.size() > 0) {
                                    final IntPoint[] array2 = new IntPoint[vector.size()];
                                    // Rows with no usable cells get no key, so keys stay
                                    // consecutive for the drain loop.
                                    this.waypoints.put(n9, (IntPoint[])vector.toArray(array2));
                                    ++n9;
                                }
                            }
                            // The next four-tick drain starts from the first group.
                            this.waypointIndex = 0;
                            break;
                        }
                        break;
                    }
                }
            }
        }
        return false;
    }
    
    @Override
    public final boolean tickActions() {
        if (super.tickActions()) {
            this.tickState();
            return true;
        }
        return false;
    }
    
    @Override
    public final short[] getCustomBox() {
        // Converts the pixel position to 10-pixel cell indices: 125 becomes cell 12.
        final int n = (this.xPos >> 8) / 10;
        final int n2 = (this.yPos >> 8) / 10;
        final int n3 = 1;
        if (GameScreen.instance.hero != null) {
            final int n4 = GameScreen.instance.hero.xPos >> 8;
            final int n5 = GameScreen.instance.hero.yPos >> 8;
            int n6 = 99999999;
            int n7 = -1;
            int n8 = -1;
            int n9 = n3;
            // Search ring by ring around this monster for the walkable cell nearest the hero
            while (true) {
                int n10;
                for (n10 = n - n9; n10 <= n + n9; ++n10) {
                    for (int n11 = n2 - n9; n11 <= n2 + n9; ++n11) {
                        // Only cells on the ring's edge are scored; inner cells were scored on
                        // earlier rings, and the monster's own cell is never scored since the ring
                        // starts at radius 1.
                        if ((n10 == n - n9 || n10 == n + n9 || n11 == n2 - n9 || n11 == n2 + n9) && n10 >= 0 && n11 >= 0 && n10 < GameScreen.hud2.map.tiles.length && n11 < GameScreen.hud2.map.tiles[0].length && GameScreen.hud2.map.tiles[n10][n11].type > 0) {
                            // Cell centres here use each tile's own size, unlike the fixed 10 of
                            // the wave scan.
                            final int n12 = GameScreen.hud2.map.tiles[n10][n11].offsetX * GameScreen.hud2.map.tiles[n10][n11].sizeX + (GameScreen.hud2.map.tiles[n10][n11].sizeX >> 1);
                            final int n13 = GameScreen.hud2.map.tiles[n10][n11].offsetY * GameScreen.hud2.map.tiles[n10][n11].sizeY + (GameScreen.hud2.map.tiles[n10][n11].sizeY >> 1);
                            if (MathUtil.power(n12 - n4, 2) + MathUtil.power(n13 - n5, 2) < n6) {
                                n6 = MathUtil.power(n12 - n4, 2) + MathUtil.power(n13 - n5, 2);
                                n8 = n11;
                                n7 = n10;
                            }
                        }
                    }
                }
                // A ring is accepted only once a candidate exists; otherwise the radius grows by
                // one and the search repeats.
                if (n10 == n + n9 + 1 && n7 != -1 && n8 != -1) {
                    Sprite.pointBuffer[0] = (short)n7;
                    Sprite.pointBuffer[1] = (short)n8;
                    // The result is the shared Sprite.pointBuffer, so the next call overwrites it.
                    return Sprite.pointBuffer;
                }
                ++n9;
            }
        }
        // With no hero present there is nothing to measure against.
        return null;
    }
    
    static {
        Monster.barWidth = 100;
    }
    
    public Monster() {
        // Defaults until setup in tickState overwrites level, aggroRange, chaseRange and hitChance
        // from table rows and attributes.
        this.level = 1;
        this.elapsed = 0.0f;
        this.aggroRange = 60;
        this.chaseRange = 28;
        this.baseWidth = 50;
        this.baseHeight = 50;
        this.hitChance = 0;
        this.castCountdown = 0;
        this.idleTicks = 0;
        this.waveActive = false;
        this.waypoints = new Hashtable();
        this.waypointIndex = 0;
        this.zone = new Rect2(0, 0, 0, 0);
        this.triggered = false;
        this.spawnCooldown = 4;
    }
}
