/*
 * A combat unit that waits out a countdown, picks a target inside a range box around itself, turns
 * toward it and attacks on its animation's key frame. It either spawns a projectile or draws a
 * short beam whose damage lands through interactWith and the target's takeHit. When state flag
 * 1074266112 is set, tickState first fills the stats array from item tables and owned talents. It
 * then runs a state machine on actionState: 14 plays once and leads to 12, which scans, and 13
 * attacks; in level type 4 a unit at zero HP enters 30 and returns at full HP from 31. The static
 * hitBox and level are shared by every instance.
 */
package app.battle;

import app.game.AchievementManager;
import app.game.Assets;
import app.game.GameScreen;
import app.game.MathUtil;
import com.valvotia.animation.Animation2;
import com.valvotia.item.Item;
import com.valvotia.item.TalentManager;
import com.valvotia.item.TextTable;
import com.valvotia.ui.Atlas;
import com.valvotia.ui.Button2;
import com.valvotia.ui.TextLabel;
import com.valvotia.ui.Rect2;
import wp.display.PaintCanvas;

import java.lang.reflect.Array;
import java.util.Enumeration;

public final class Warrior2 extends Sprite {
    /**
     * Shared by all instances and created on first use; every test rebinds it to the current
     * unit's range first, so it carries nothing between calls.
     */
    public static Rect2 hitBox;
    /**
     * Read from attribute 16399 on init; drawSprite checks that many attribute slots from 16401
     * for an affordable skill.
     */
    int skillCount;
    /**
     * Written by Marker from its animId and read by reset as the aura's action; a negative value
     * means no aura.
     */
    public static int level = 1;
    /**
     * Indices into the inherited stats array. Init copies item columns 0 to 11 into the same
     * indices, except 10, whose value goes to stats[34] instead.
     */
    public static byte STAT_MODE = 0;
    public static byte STAT_DAMAGE_MIN = 1;
    public static byte STAT_SPEED = 2;
    public static byte STAT_WEAPON = 3;
    public static byte STAT_ITEM_ID = 4;
    public static byte STAT_RADIUS = 5;
    public static byte STAT_RESIST_B = 6;
    public static byte STAT_EXTRA = 7;
    public static byte STAT_DAMAGE_MAX = 8;
    public static byte STAT_DODGE = 9;
    public static byte STAT_RESIST_A = 11;
    public static byte STAT_HP = 12;
    public static byte STAT_MAX_HP = 13;
    public static byte STAT_SHIELD = 14;
    public static byte STAT_PERSONAL = 15;
    public static byte STAT_BASE_LEVEL = 16;
    /**
     * Object type spawned as the projectile for weapon modes 1, 2, 3, 5, 6 and 7; read from
     * attribute 16400.
     */
    public int projectileType;
    public Sprite linkedUnit;
    /**
     * Portrait and label are built lazily when the unit drops to zero HP in level type 4, and
     * drawSprite draws them only in action state 30.
     */
    public Button2 portrait;
    public TextLabel label;
    /**
     * Full width of the HP bar. The filled part is this times HP over max HP, so 40 * 30 / 120
     * gives 10 pixels.
     */
    public static int labelWidth = 40;
    /**
     * Target of the current attack. lastTarget is set only when the target came from
     * GameScreen.selectedSprite, so both can be dropped once nothing is selected.
     */
    public Sprite currentTarget;
    public Sprite lastTarget;
    /**
     * When true, drawSprite fills an ellipse showing the attack radius.
     */
    boolean showRing = false;
    /**
     * Beam state for weapon mode 4. drawSprite advances pulseStep on each draw and stops the beam
     * after step 3, and tickState applies the damage on the tick that sees step 1.
     */
    public int pulseStep = 0;
    public boolean pulsing = false;
    public int pulseTargetX = 0;
    public int pulseTargetY = 0;
    public int pulseOriginX = 0;
    public int pulseOriginY = 0;
    /**
     * Arrow shown over the unit while any of its skills is affordable. It is built on the first
     * init from animation 87, action 2, the same arrow Marker uses.
     */
    public Animation2 attackSprite = null;
    public Animation2 auraSprite = null;
    /**
     * Ticks before the unit may turn again while attacking, so facing changes at most once every 8
     * ticks.
     */
    short cooldown = 0;
    /** Times the unit came back in state 31; each raises the value its label shows. */
    int reviveCount = 0;

    /**
     * Returns 3 when this unit's x is larger, 2 when it is smaller, and the current facing when
     * the two are equal: x 500 against 300 gives 3.
     */
    private int compareDepth(Sprite other) {
        int i1 = this.xPos << 8;
        int i2 = other.xPos << 8;
        return i1 > i2 ? 3 : (i1 < i2 ? 2 : this.facing);
    }

    /**
     * Reloads the countdown in stats[33] from its base length in stats[34]. While buff 11 is
     * active, its value scales the length as a percentage, so 40 with a 50 buff gives 20.
     * updateTarget does nothing until the countdown reaches 0.
     */
    private void refreshShield() {
        this.stats[33] = this.stats[34];
        if (this.buffs[11][0] > 0) {
            this.stats[33] = this.stats[33] * this.buffs[11][1] / 100;
        }
    }

    /**
     * Chooses what to attack and starts action state 13 facing it; when nothing is in range,
     * currentTarget is left null and the state unchanged. An in-range selected sprite comes first,
     * then a still-valid unselected current target, then the nearest eligible actor.
     */
    private void updateTarget() {
        if (this.stats[33] > 0) {
            return;
        }

        if (GameScreen.selectedSprite != null) {
            // Positions are stored shifted left by 8; shifting right by 8 gives whole pixels.
            int selfX = this.xPos >> 8;
            int selfY = this.yPos >> 8;
            int targetX = GameScreen.selectedSprite.xPos >> 8;
            int targetY = GameScreen.selectedSprite.yPos >> 8;
            if (hitBox == null) {
                hitBox = new Rect2(0, 0, 0, 0);
            }

            int dist = MathUtil.power(selfX - targetX, 2) + MathUtil.power(selfY - targetY, 2);
            // The range box is centred on the unit, 8/5 of the radius wide and 4/3 of it tall:
            // radius 100 accepts x within 80 and y within 66 of the centre.
            hitBox.setBounds(selfX - this.stats[STAT_RADIUS] * 4 / 5, selfY - this.stats[STAT_RADIUS] * 2 / 3,
                    this.stats[STAT_RADIUS] * 8 / 5, this.stats[STAT_RADIUS] * 4 / 3);
            if (hitBox.contains(targetX, targetY)) {
                this.currentTarget = GameScreen.selectedSprite;
                this.lastTarget = this.currentTarget;
                int dir = this.compareDepth(currentTarget);
                this.setFacing(dir);
                this.setActionState(13, dir);
                return;
            }

            // Selected sprite out of range: the old target is forgotten and the nearest-actor scan
            // below runs.
            this.currentTarget = null;
        } else if (this.lastTarget != null) {
            // The selection that set the target is gone, so the unit stops attacking it and
            // rescans.
            this.currentTarget = null;
            this.lastTarget = null;
        }

        // An unselected target is kept while it is active and still inside the box; otherwise the
        // scan below replaces it.
        if (this.currentTarget != null && !this.currentTarget.isInactive()) {
            int selfX = this.xPos >> 8;
            int selfY = this.yPos >> 8;
            int targetX = this.currentTarget.xPos >> 8;
            int targetY = this.currentTarget.yPos >> 8;
            if (hitBox == null) {
                hitBox = new Rect2(0, 0, 0, 0);
            }

            hitBox.setBounds(selfX - this.stats[STAT_RADIUS] * 4 / 5, selfY - this.stats[STAT_RADIUS] * 2 / 3,
                    this.stats[STAT_RADIUS] * 8 / 5, this.stats[STAT_RADIUS] * 4 / 3);
            if (hitBox.contains(targetX, targetY)) {
                int dir = this.compareDepth(currentTarget);
                this.setFacing(dir);
                this.setActionState(13, dir);
                return;
            }
        }

        // pick the nearest attackable actor inside the range ellipse
        int index = GameScreen.firstActorIndex;
        this.currentTarget = null;
        Sprite nearest = null;
        // Large start value so any in-range actor beats it; the strict less-than keeps the earlier
        // actor in the list on a tie.
        int bestDist = 99999999;

        // Walks the actor list from GameScreen.firstActorIndex through nextIndex until -1.
        while (index != -1) {
            Sprite candidate = GameScreen.actors[index];
            // Only actors with state flag -2147483640 and flag bit 16, and not in action state 11,
            // 19 or 28, can be targeted.
            if (candidate.hasStateFlag(-2147483640) && candidate.hasFlagBit(16) && candidate.actionState != 11 && candidate.actionState != 19 && candidate.actionState != 28) {
                boolean isKind41 = Assets.objectTypes[candidate.objectId] == 41;
                boolean isKind45 = Assets.objectTypes[candidate.objectId] == 45;
                if (isKind41 || isKind45) {
                    // The index must advance before continue, or the loop would test the same
                    // actor forever.
                    index = GameScreen.nextIndex[index];
                    continue;
                }

                int selfX = this.xPos >> 8;
                int selfY = this.yPos >> 8;
                int candidateX = candidate.xPos >> 8;
                int candidateY = candidate.yPos >> 8;
                if (hitBox == null) {
                    hitBox = new Rect2(0, 0, 0, 0);
                }

                int dist = MathUtil.power(selfX - candidateX, 2) + MathUtil.power(selfY - candidateY, 2);
                hitBox.setBounds(selfX - this.stats[STAT_RADIUS] * 4 / 5, selfY - this.stats[STAT_RADIUS] * 2 / 3,
                        this.stats[STAT_RADIUS] * 8 / 5, this.stats[STAT_RADIUS] * 4 / 3);
                if (hitBox.contains(candidateX, candidateY) && dist < bestDist) {
                    bestDist = dist;
                    nearest = candidate;
                }
            }

            index = GameScreen.nextIndex[index];
        }

        // With no candidate, currentTarget stays null and the state stays 12, so the scan repeats
        // next tick.
        if (nearest != null) {
            int dir = this.compareDepth(nearest);
            this.currentTarget = nearest;
            this.setFacing(dir);
            this.setActionState(13, dir);
        }
    }

    /**
     * Rolls damage between the min and max stats, raises it by buff 12, scales it down by the
     * target's resistance and applies it through the target's takeHit. Returns the damage before
     * any critical doubling, or 1 without touching an inactive target.
     */
    @Override
    public final int interactWith(Sprite other) {
        if (!other.isInactive()) {
            // Roll 1..100 against the dodge stat. A stat of 0 never sets the flag, and 100 or more
            // always does. The flag is read by the target's takeHit.
            if (MathUtil.randomInt(1, 100) <= this.stats[STAT_DODGE]) {
                other.isCritical = true;
            }

            int damage = MathUtil.randomInt(this.stats[STAT_DAMAGE_MIN], this.stats[STAT_DAMAGE_MAX]);
            // While the target's buff 6 is active, its value cuts both resistances by that
            // percentage: 40 with a 25 buff becomes 30.
            int targetArmor = other.stats[17];
            int targetHp = other.stats[18];
            if (other.buffs != null && other.buffs[6][0] > 0) {
                targetArmor -= other.buffs[6][1] * targetArmor / 100;
                targetHp -= other.buffs[6][1] * targetHp / 100;
            }

            // A target with stats[3] above 0 skips the mode switch below, so its resistances never
            // scale the damage.
            boolean immune = other.stats[3] > 0;
            short bonusPct;
            if (this.buffs[12][0] > 0) {
                bonusPct = this.buffs[12][1];
            } else {
                bonusPct = 0;
            }

            if (bonusPct != 0) {
                // Percentage bonus from this unit's buff 12: 50 damage with a 20 bonus becomes 60.
                damage += bonusPct * damage / 100;
            }

            int reflect;
            if (!immune) {
                // Mode 0 sets STAT_RESIST_A against the target's stats[17], and mode 1 sets
                // STAT_RESIST_B against stats[18]; any other mode leaves damage alone.
                switch (this.stats[STAT_MODE]) {
                    case 0:
                        reflect = this.stats[STAT_RESIST_A] - targetArmor;
                        if (reflect < 0) {
                            other.clearShadow();
                            reflect = targetArmor - this.stats[STAT_RESIST_A];
                            if (reflect > 0) {
                                // Damage falls by the gap in percent: resistance 30 against 10
                                // keeps 80%. A gap of 100 or more yields zero or less, which
                                // takeHit turns into a loss of 1.
                                damage = damage * (100 - targetArmor + this.stats[STAT_RESIST_A]) / 100;
                            }
                        }
                        break;
                    case 1:
                        reflect = this.stats[STAT_RESIST_B] - targetHp;
                        if (reflect < 0) {
                            other.clearShadow();
                            reflect = targetHp - this.stats[STAT_RESIST_B];
                            if (reflect > 0) {
                                damage = damage * (100 - targetHp + this.stats[STAT_RESIST_B]) / 100;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }

            boolean dodged = other.isCritical;
            // Passed as a negative HP delta, since takeHit adds the amount to HP.
            boolean killed = other.takeHit(-damage, false);
            if (other.isSpecialObject() && other.stats[1] > 0) {
                other.setActionState(27, other.facing);
            }

            if (killed) {
                AchievementManager.incrementCounter(AchievementManager.COUNTER_KILLS);
                // Counts only when takeHit reports a fresh kill, so a kill is scored once.
                GameScreen.instance.addPendingScore(other.stats[47]);
            }

            return damage;
        } else {
            return 1;
        }
    }

    /**
     * The aura uses the static level as it stands at this call, so whichever Marker reset ran last
     * decides the aura action.
     */
    @Override
    public final void reset() {
        super.reset();
        this.facing = 3;
        if (level >= 0 && GameScreen.levelType != 4) {
            if (Assets.animations[72] != null) {
                this.auraSprite = new Animation2(Assets.animations[72]);
                this.auraSprite.setAction(level);
            } else {
                this.auraSprite = null;
            }
        } else {
            this.auraSprite = null;
        }

        this.setActionState(14, this.facing);
    }

    /**
     * Draws the range ellipse, aura, body and buffs, then the beam, HP bar, downed portrait and
     * label, and the skill arrow, so later items appear on top.
     */
    @Override
    public final void drawSprite(PaintCanvas canvas) {
        if (this.displayAnim != null) {
            if (this.showRing) {
                int savedColor = canvas.getColor();
                canvas.setColor(855894776);
                // The ellipse is centred on the unit, 2 radii wide and 4/3 of a radius tall:
                // radius 90 gives 180 by 120.
                canvas.fillArc((this.xPos >> 8) - this.stats[STAT_RADIUS], (this.yPos >> 8) - this.stats[STAT_RADIUS] * 2 / 3,
                        this.stats[STAT_RADIUS] << 1, this.stats[STAT_RADIUS] * 4 / 3, 0, 360);
                canvas.setColor(savedColor);
            }

            if (this.auraSprite != null) {
                this.auraSprite.setPosition(this.xPos >> 8, this.yPos >> 8);
                this.auraSprite.draw(canvas);
            }

            this.displayAnim.setPosition(this.xPos >> 8, this.yPos >> 8);
            this.displayAnim.draw(canvas);
            this.drawBuffs(canvas);
            if (this.pulsing) {
                canvas.setColor(-392493);
                canvas.setDiscretePath((float) MathUtil.randomInt(8, 12), (float) MathUtil.randomInt(5, 10));
                canvas.setBlurMask(15.0F);
                // The beam end follows a live target. If no end was ever set and it is still 0,0,
                // it collapses onto the origin.
                if (this.currentTarget != null && !this.currentTarget.isInactive()) {
                    this.pulseTargetX = this.currentTarget.xPos >> 8;
                    this.pulseTargetY = this.currentTarget.yPos >> 8;
                }

                if (this.pulseTargetX == 0 && this.pulseTargetY == 0) {
                    this.pulseTargetX = this.pulseOriginX;
                    this.pulseTargetY = this.pulseOriginY;
                }

                // Width shrinks by 2 per draw, from 10 at step 0 to 4 at step 3.
                canvas.drawLine(this.pulseOriginX, this.pulseOriginY, this.pulseTargetX, this.pulseTargetY, 10 - (this.pulseStep << 1));
                canvas.clearMaskFilter();
                canvas.clearPathEffect();
                // pulseStep is advanced here, not in tickState, so the damage in state 13 waits
                // until the beam has been drawn once.
                ++this.pulseStep;
                if (this.pulseStep >= 4) {
                    this.pulseStep = 0;
                    this.pulsing = false;
                }
            }

            if (this.showBar) {
                // barTimer counts down once per draw; takeHit sets it back to Sprite.BAR_FRAMES.
                --this.barTimer;
                super.readBox(1, this.boxA);
                // Shift binds looser than minus, so this centres the bar on box 1: a box from 100
                // to 160 with width 40 gives x 110.
                int barX = this.boxA[0] + (this.boxA[2] - this.boxA[0] >> 1) - labelWidth / 2;
                int barY = this.boxA[1] - 15 + (int) this.bounceOffset;
                int prevColor = canvas.getColor();
                canvas.setColor(Integer.MIN_VALUE);
                canvas.fillRoundRectDefault(barX - 1, barY - 1, labelWidth + 2, 8);
                canvas.setColor(-65536);
                // Two 3-pixel rows of equal length show the HP fraction, over a rounded backing
                // one pixel larger on each side.
                canvas.fillRect(barX, barY, labelWidth * this.stats[STAT_HP] / this.stats[STAT_MAX_HP], 3);
                canvas.setColor(-7071465);
                canvas.fillRect(barX, barY + 3, labelWidth * this.stats[STAT_HP] / this.stats[STAT_MAX_HP], 3);
                canvas.setColor(prevColor);
            }

            if (this.actionState == 30) {
                if (this.portrait != null) {
                    this.portrait.draw(canvas);
                }

                if (this.label != null) {
                    this.label.draw(canvas);
                }
            }

            // Uses the same affordability test as Marker, over attribute slots from 16401. Any one
            // affordable skill shows the arrow a full box height above the centre.
            if (this.skillCount > 0) {
                boolean found = false;

                for (int i = 0; i < this.skillCount; ++i) {
                    short id = this.readAttr(i + 16401);
                    if (id >= 0) {
                        int itemIndex = GameScreen.actors[GameScreen.actorSlots[id]].flags;
                        if (itemIndex != -1) {
                            short cost = TextTable.itemStats[itemIndex][7];
                            int need = cost - GameScreen.instance.grid[TextTable.itemStats[itemIndex][4] - 1][0] * cost / 100;
                            if (GameScreen.instance.getPoints() >= need) {
                                found = true;
                                break;
                            }

                        }
                    }
                }

                if (found && this.attackSprite != null) {
                    int cx = this.xPos >> 8;
                    int cy = this.yPos >> 8;
                    super.readBox(1, this.boxB);
                    int drawY = cy - (this.boxB[3] - this.boxB[1]);
                    this.attackSprite.setPosition(cx, drawY);
                    this.attackSprite.updateFrame();
                    this.attackSprite.draw(canvas);
                }
            }
        }
    }

    public final void setShowRing(boolean showRing) {
        this.showRing = showRing;
    }

    /**
     * Adds a negative amount to HP and reports whether this hit took HP from above 0 to 0, so a
     * kill is reported once. Hits are ignored while hitCooldown is above 0, and then isCritical
     * stays set for the next hit that lands.
     */
    @Override
    public final boolean takeHit(int amount, boolean silent) {
        boolean killed = false;
        int oldHp = this.stats[STAT_HP];
        if (this.hitCooldown <= 0) {
            // Non-negative amounts become -1, so a landed hit always costs at least 1 HP and never
            // heals.
            if (amount >= 0) {
                amount = -1;
            }

            if (this.isCritical) {
                this.ensureCritAnim();
                // A critical hit doubles the loss: -10 becomes -20.
                amount += amount;
                GameScreen.vibrate(300);
            }

            this.stats[STAT_HP] += amount;
            this.showBar = true;
            this.barTimer = Sprite.BAR_FRAMES;
            // HP never goes below 0.
            if (this.stats[STAT_HP] < 0) {
                this.stats[STAT_HP] = 0;
            } else if (this.stats[STAT_HP] > this.stats[STAT_MAX_HP]) {
                this.stats[STAT_HP] = this.stats[STAT_MAX_HP];
            }

            this.isCritical = false;
            if (this.stats[STAT_HP] <= 0 && oldHp > 0) {
                killed = true;
            }
        }

        return killed;
    }

    /**
     * Runs one tick: the init when state flag 1074266112 is set, then the buff and stun ticks, the
     * step for the current action state and the level type 4 downed check. Always returns false.
     */
    @Override
    public final boolean tickState() {
        if (this.hasStateFlag(1074266112)) {
            this.skillCount = this.readAttr(16399);
            this.projectileType = this.readAttr(16400);
            if (this.flags != -1) {
                // Stat columns 0 to 11 of the item row named by flags; column 10 becomes the
                // countdown length in stats[34].
                for (int stat = STAT_MODE; stat <= STAT_RESIST_A; ++stat) {
                    if (stat != 10) {
                        this.stats[stat] = TextTable.itemStats[this.flags][stat];
                    }
                }

                GameScreen.instance.selectEntry(this.stats[STAT_ITEM_ID]);
                this.stats[34] = TextTable.itemStats[this.flags][10];
            }

            // A zero countdown lets the first scan run straight away.
            this.stats[33] = 0;
            if (this.flags != -1) {
                this.stats[59] = TextTable.itemInfo[this.flags][1];
            }
            this.setActionState(14, this.facing);
            if (this.buffTemplate == null) {
                // A fresh 14-by-3 template and 14-by-2 active buffs, so effects from an earlier
                // init never carry over.
                int[] dimensions = new int[]{14, 3};
                this.buffTemplate = (short[][]) Array.newInstance(Short.TYPE, dimensions);
            } else {
                this.buffTemplate = null;
                int[] dimensions = new int[]{14, 3};
                this.buffTemplate = (short[][]) Array.newInstance(Short.TYPE, dimensions);
            }

            if (this.buffs == null) {
                int[] dimensions = new int[]{14, 2};
                this.buffs = (short[][]) Array.newInstance(Short.TYPE, dimensions);
            } else {
                this.buffs = null;
                int[] dimensions = new int[]{14, 2};
                this.buffs = (short[][]) Array.newInstance(Short.TYPE, dimensions);
            }

            if (this.flags != -1) {
                // Item effects are read as pairs of shorts, decoding the first of each pair. Its
                // slot field is 1-based, hence slot - 1.
                for (int i1 = 0; i1 < TextTable.itemEffects[this.flags].length / 2; ++i1) {
                    short packed = TextTable.itemEffects[this.flags][i1 * 2];
                    int slot = TextTable.unpackBits(packed, 2);
                    short valA = TextTable.unpackBits(packed, 1);
                    short valB = TextTable.unpackBits(packed, 3);
                    short valC = TextTable.unpackBits(packed + 1, 1);
                    if (this.buffTemplate != null) {
                        this.buffTemplate[slot - 1][0] = valA;
                        this.buffTemplate[slot - 1][1] = valB;
                        this.buffTemplate[slot - 1][2] = valC;
                    }
                }
            }

            // Owned talents (count above 0) apply when their stats[4] matches: type 0 compares it
            // with this unit's item id, type 1 with its item row in flags. Stats are added and gem
            // values merged by maximum, so the key order of the enumeration does not change the
            // result.
            if (TalentManager.talentsByKey != null) {
                Enumeration keys = TalentManager.talentsByKey.keys();
                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();
                    Item talent = (Item) TalentManager.talentsByKey.get(key);
                    if (talent.getCount() > 0) {
                        short enchantId;
                        if (talent.stats[0] == 0) {
                            enchantId = talent.stats[4];
                            if (this.stats[STAT_ITEM_ID] == enchantId) {
                                for (int i1 = 0; i1 < talent.stats.length; ++i1) {
                                    if (talent.stats[i1] != 0) {
                                        switch (i1) {
                                            case 1:
                                                this.stats[STAT_DAMAGE_MIN] += talent.stats[i1];
                                                this.stats[STAT_DAMAGE_MAX] += talent.stats[i1];
                                                break;
                                            case 5:
                                                this.stats[STAT_RADIUS] += talent.stats[i1];
                                                break;
                                            case 6:
                                                this.stats[STAT_RESIST_B] += talent.stats[i1];
                                                break;
                                            case 9:
                                                this.stats[STAT_DODGE] += talent.stats[i1];
                                                break;
                                            case 10:
                                                // Column 10 shortens the countdown length rather
                                                // than adding to it.
                                                this.stats[34] -= talent.stats[i1];
                                                break;
                                            case 11:
                                                this.stats[STAT_RESIST_A] += talent.stats[i1];
                                        }
                                    }
                                }

                                // Gem effects raise each template field to the larger of its
                                // current and new value: 5 against 8 becomes 8, and 5 against 3
                                // stays 5.
                                for (int i1 = 0; i1 < talent.gems.length; i1 += 2) {
                                    short effect = talent.gems[i1];
                                    int slot = TextTable.unpackBits(effect, 2);
                                    short valA = TextTable.unpackBits(effect, 1);
                                    short valB = TextTable.unpackBits(effect, 3);
                                    short valC = TextTable.unpackBits(effect + 1, 1);
                                    if (this.buffTemplate != null) {
                                        if (this.buffTemplate[slot - 1][0] < valA) {
                                            this.buffTemplate[slot - 1][0] = valA;
                                        }

                                        if (this.buffTemplate[slot - 1][1] < valB) {
                                            this.buffTemplate[slot - 1][1] = valB;
                                        }

                                        if (this.buffTemplate[slot - 1][2] < valC) {
                                            this.buffTemplate[slot - 1][2] = valC;
                                        }
                                    }
                                }
                            }
                        } else {
                            if (talent.stats[0] == 1) {
                                enchantId = talent.stats[4];
                                if (this.flags == enchantId) {
                                    for (int i1 = 0; i1 < talent.stats.length; ++i1) {
                                        if (talent.stats[i1] != 0) {
                                            switch (i1) {
                                                case 1:
                                                    this.stats[STAT_DAMAGE_MIN] += talent.stats[i1];
                                                    this.stats[STAT_DAMAGE_MAX] += talent.stats[i1];
                                                    break;
                                                case 5:
                                                    this.stats[STAT_RADIUS] += talent.stats[i1];
                                                    break;
                                                case 6:
                                                    this.stats[STAT_RESIST_B] += talent.stats[i1];
                                                    break;
                                                case 9:
                                                    this.stats[STAT_DODGE] += talent.stats[i1];
                                                    break;
                                                case 10:
                                                    this.stats[34] -= talent.stats[i1];
                                                    break;
                                                case 11:
                                                    this.stats[STAT_RESIST_A] += talent.stats[i1];
                                            }
                                        }
                                    }

                                    for (int i1 = 0; i1 < talent.gems.length; i1 += 2) {
                                        short effect = talent.gems[i1];
                                        int slot = TextTable.unpackBits(effect, 2);
                                        short valA = TextTable.unpackBits(effect, 1);
                                        short valB = TextTable.unpackBits(effect, 3);
                                        short valC = TextTable.unpackBits(effect + 1, 1);
                                        if (this.buffTemplate != null) {
                                            if (this.buffTemplate[slot - 1][0] < valA) {
                                                this.buffTemplate[slot - 1][0] = valA;
                                            }

                                            if (this.buffTemplate[slot - 1][1] < valB) {
                                                this.buffTemplate[slot - 1][1] = valB;
                                            }

                                            if (this.buffTemplate[slot - 1][2] < valC) {
                                                this.buffTemplate[slot - 1][2] = valC;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Clearing the flag makes this init run once each time the flag is set.
            this.clearStateFlags(1074266112);
            if (this.attackSprite == null) {
                this.attackSprite = new Animation2(Assets.animations[87]);
                this.attackSprite.setAction(2);
            }

            // In level type 4, HP, max HP, STAT_PERSONAL and STAT_BASE_LEVEL come from attributes
            // 16403 to 16405 instead, and STAT_SHIELD is zeroed.
            if (GameScreen.levelType == 4) {
                this.stats[STAT_HP] = this.readAttr(16403);
                this.stats[STAT_MAX_HP] = this.stats[STAT_HP];
                this.stats[STAT_PERSONAL] = this.readAttr(16404);
                this.stats[STAT_SHIELD] = 0;
                this.stats[STAT_BASE_LEVEL] = this.readAttr(16405);
            }
        }

        this.tickBuffs();
        this.tickStun();
        switch (this.actionState) {
            case 12:
                // State 12 counts the countdown down and scans for a target; updateTarget returns
                // at once while the countdown is above 0.
                if (this.stats[33] > 0) {
                    --this.stats[33];
                }

                // If buff 11 makes the scaled length shorter than what remains, the countdown is
                // cut at once: length 40, buff 50 and 35 remaining becomes 20.
                if (this.buffs[11][0] > 0 && this.stats[33] > this.stats[34] * this.buffs[11][1] / 100) {
                    this.refreshShield();
                }

                this.updateTarget();
                break;
            case 13:
                if (this.cooldown > 0) {
                    --this.cooldown;
                }

                int dir = this.compareDepth(this.currentTarget);
                // The 8-tick cooldown holds back facing changes, so a target near the same x does
                // not make the unit flip every tick.
                if (dir != this.facing && this.cooldown <= 0) {
                    this.cooldown = 8;
                    this.setFacing(dir);
                }

                // Beam damage lands on the one tick that sees step 1: buffs are copied onto the
                // target, which gets state flag 64, and interactWith applies the hit.
                if (this.pulsing && this.pulseStep == 1 && this.currentTarget != null && !this.currentTarget.isInactive()) {
                    this.currentTarget.applyBuffsFrom(this);
                    this.currentTarget.setStateFlags(64);
                    this.interactWith(this.currentTarget);
                }

                if (this.isAnimDone()) {
                    this.setActionState(12, this.facing);
                } else if (this.isOnKeyFrame()) {
                    // Box 2 of the current frame gives the launch point; an invalid box fires
                    // nothing.
                    if (this.currentTarget != null) {
                        super.readBox(2, this.boxA);
                        if (super.isBoxValid(this.boxA)) {
                            int shotX = this.boxA[0] + (this.boxA[2] - this.boxA[0] >> 1);
                            int shotY = this.boxA[1] + (this.boxA[3] - this.boxA[1] >> 1);
                            // The countdown restarts at the moment of firing, whatever the weapon
                            // mode.
                            this.refreshShield();
                            PathSprite projectile;
                            switch (this.stats[STAT_WEAPON]) {
                                case 1:
                                case 2:
                                case 3:
                                case 5:
                                case 6:
                                case 7:
                                    // The launch point is shifted back into stored form with << 8;
                                    // a null spawn fires nothing this swing.
                                    projectile = (PathSprite) spawn(this.projectileType, shotX << 8, shotY << 8);
                                    if (projectile == null) {
                                        break;
                                    }
                                    if (this.currentTarget != null) {
                                        projectile.target4 = this.currentTarget;
                                        projectile.applyAction(this, (byte) 2);
                                    }

                                    projectile.leader = this;
                                    break;
                                case 4:
                                    // beam weapon: drawn as a line for a few frames, damage lands on step 1
                                    this.pulsing = true;
                                    this.pulseOriginX = this.boxA[0] + (this.boxA[2] - this.boxA[0] >> 1);
                                    this.pulseOriginY = this.boxA[1] + (this.boxA[3] - this.boxA[1] >> 1);
                                    this.pulseTargetX = this.currentTarget.xPos >> 8;
                                    this.pulseTargetY = this.currentTarget.yPos >> 8;
                            }
                        }
                    } else {
                        // The target was lost by the key frame, so the unit rescans instead of
                        // firing.
                        this.updateTarget();
                    }
                }
                break;
            case 14:
                // State 14 plays once after reset or init, then hands over to 12.
                if (this.isAnimDone()) {
                    this.setActionState(12, this.facing);
                }
                break;
            case 15:
                if (this.isAnimDone()) {
                    this.setPaused(false);
                }
                break;
            case 31:
                if (this.isAnimDone()) {
                    ++this.reviveCount;
                    this.stats[STAT_HP] = this.stats[STAT_MAX_HP];
                    this.setActionState(12, this.facing);
                }
        }

        // In level type 4, a unit at zero HP is downed once: the portrait and label are built if
        // needed and the state moves to 30, which this check excludes.
        if (GameScreen.levelType == 4 && this.stats[STAT_HP] <= 0 && (this.actionState != 30 && this.actionState != 31)) {
            if (this.label == null) {
                this.label = new TextLabel(3, 45, GameScreen.instance.iconSprite, 1);
            }

            if (this.portrait == null) {
                this.portrait = new Button2(3, 44);
            }

            short[] labelRect = Atlas.getFrameRect(3, 45);
            short[] portraitRect = Atlas.getFrameRect(3, 44);
            // The label keeps the same offset from the portrait as frame 45 has from frame 44 in
            // atlas group 3.
            int xDif = labelRect[0] - portraitRect[0];
            int yDif = labelRect[1] - portraitRect[1];
            super.readBox(1, this.boxA);
            int centerX = this.boxA[0] + (this.boxA[2] - this.boxA[0] >> 1);
            int centerY = this.boxA[1] + (this.boxA[3] - this.boxA[1] >> 1);
            // The portrait is centred on box 1 of the current frame.
            this.portrait.bounds.setPosition(centerX - (this.portrait.bounds.getWidth() >> 1), centerY - (this.portrait.bounds.getHeight() >> 1));
            this.label.bounds.setPosition(xDif + this.portrait.bounds.getX(), yDif + this.portrait.bounds.getY());
            // Shows the base plus half the base per revive: base 10 after 2 revives gives 10 + 5 *
            // 2 = 20.
            this.label.text = Integer.toString(this.stats[STAT_BASE_LEVEL] + (this.stats[STAT_BASE_LEVEL] >> 1) * this.reviveCount);
            this.setActionState(30, this.facing);
        }

        return false;
    }

    /**
     * Runs tickState only when the base tick returns true, and returns that same result.
     */
    @Override
    public final boolean tickActions() {
        boolean ret = false;
        if (super.tickActions()) {
            this.tickState();
            ret = true;
        }

        return ret;
    }

    /**
     * Only slots from 11 to the end are timed here. A positive count drops by 1 each tick, and
     * once it is 0 the value is cleared on the following tick. Slots below 11 and negative counts
     * are left untouched, and a null buffs array skips the loop.
     */
    @Override
    public final boolean tickBuffs() {
        for (int i1 = 11; this.buffs != null && i1 < this.buffs.length; ++i1) {
            if (this.buffs[i1][0] > 0) {
                --this.buffs[i1][0];
            } else if (this.buffs[i1][0] == 0) {
                this.buffs[i1][1] = 0;
            }
        }

        return false;
    }
}
