/*
 * Runs the player-controlled combat unit built from a hero-table row. Each tick, tickState drives
 * a state machine: idle (6) looks for targets, attack (8) fires a projectile, walk (7) follows a
 * sampled route, skills (9 and 10) use skill slot 0 or 1, and death (20) counts down to a respawn
 * (21). pathfindTo runs an A* search over the map tiles and turns the result into routeX/routeY;
 * it only sets pathReady, and tickState then starts the walk. State is shared through the
 * inherited stats and buffs arrays and through GameScreen statics. Full re-initialisation happens
 * when state flag 1074266112 is set, either in drawSprite or in tickState, whichever runs first.
 */
package app.battle;

import app.game.Assets;
import app.game.AchievementManager;
import app.game.GameScreen;
import app.game.MathUtil;
import app.sound.SoundManager;
import com.valvotia.animation.Animation;
import com.valvotia.animation.Animation2;
import com.valvotia.dialog.SettingsStore;
import com.valvotia.item.TextTable;
import com.valvotia.map2.Tile;
import com.valvotia.ui.AnimatedSprite;
import com.valvotia.ui.PagedPanel;
import com.valvotia.ui.TextLabel;
import wp.display.PaintCanvas;

import android.graphics.Path;
import android.graphics.PathMeasure;

import com.google.common.collect.TreeMultimap;

import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Positions xPos/yPos are fixed point with 8 fractional bits, so every pixel coordinate here is
 * read with >> 8 and written back with << 8.
 */
public final class Unit extends Sprite {

	/**
	 * Shared by all units; while false, pathfindTo returns before doing anything.
	 */
	public static boolean pathEnabled = true;

	/**
	 * Pixel width of both the HP bar and the respawn bar drawn above the sprite, shared by all
	 * instances.
	 */
	public static int barWidth = 40;

	/**
	 * Lazily allocated 20-float buffer handed to setColorMatrix during the respawn tint; it is
	 * filled as an identity in a 4x5 layout, with the diagonal at indices 0, 6, 12 and 18.
	 */
	public float[] boneScales;
	/**
	 * target6 is the current attack target; lockedTarget is set only when that target came from
	 * GameScreen.selectedSprite, so findTarget can drop both once the selection is cleared.
	 */
	public Sprite target6, lockedTarget;
	public Sprite owner;
	/**
	 * Pixel positions of the two effect animations; they start at the sprite that triggered them
	 * and drawFx eases them toward this unit.
	 */
	public float effectX, shockX, effectY, shockY;
	/**
	 * effectAnim2 is drawn while effect2Timer runs and shockAnim while effect1Timer runs;
	 * startEffect creates each one on first use.
	 */
	public Animation2 effectAnim2, shockAnim;
	/**
	 * Two skills built in initialize from template stats[18] and stats[19]; action state 9 uses
	 * slot 0 and state 10 uses slot 1.
	 */
	public Skill[] skillSlots;
	public HeroStats template;
	/**
	 * Holds the panels made by showPlusText; drawSprite draws them and removes a panel once its
	 * remaining count reaches 1.
	 */
	public Vector floatingTexts;
	public short phase = 0;
	/**
	 * Route samples advanced per walking tick; updateStats copies it from stats[12].
	 */
	public int stepSize = 1;
	/**
	 * Targeting radius in pixels, copied from stats[35]; distances are compared squared, so 120
	 * means a limit of 14400.
	 */
	public int sightRange = 120;
	/**
	 * pathIndex is the cursor into routeX/routeY and pathLength the last valid index; pathfindTo
	 * resets the cursor to 0 and sets pathLength to the sample count minus one.
	 */
	public int pathIndex = 0, pathLength = 0, frameIndex = 0, pathState = 0;
	/**
	 * Pixel point, set by stepCost, where the renderer of an out-of-hero skill is placed.
	 */
	public int spawnX2 = 0, spawnY2 = 0;
	/**
	 * Object type spawned by a basic attack in state 8; initialize reads it with readAttr.
	 */
	int projectileType = 0;
	/**
	 * Second animation sheet, template stats[1] + 73, which initialize loads when it is missing.
	 */
	public int extraSheetId = 0;
	/**
	 * Counts walking ticks; facing is recomputed only when it passes 6, that is on every 7th tick.
	 */
	public int tickCounter = 0;
	/**
	 * Set on the key frame of the respawn animation; while it is set, state 21 keeps the column
	 * flash drawing.
	 */
	boolean landingFlash = false;
	boolean hidden = false;

	/**
	 * flashStart is the starting size and blur of the column flash; flashAlpha is the current
	 * value, which shrinks by 2 each drawn frame to a floor of 1, so a flash starting at 32 draws
	 * 16 shrinking frames.
	 */
	int flashStart = 32;
	int flashAlpha = 32;
	/**
	 * One-shot flash requested by initialize; drawSprite clears it once flashAlpha bottoms out.
	 */
	boolean flashing = false;
	int reserveCount = 0;

	/**
	 * areaX/areaY hold the start of the line-skill stroke (the centre of box 1) and areaW/areaH
	 * its far end; tickState sets area to -1 outside states 9 and 10 so no stale stroke is drawn.
	 */
	public int areaX = 0, areaY = 0, areaW = 0, areaH = 0;
	/**
	 * Passed as the last argument of drawLine; a line skill sets it to 16 and then lowers it by 2
	 * per tick to 1.
	 */
	public int areaCorner = 14;
	/**
	 * Blocks re-entry while pathfindTo is running; cleared on every return path.
	 */
	public boolean pathPending = false;
	/**
	 * Set by pathfindTo once a route exists; the next tickState clears it and enters walking state
	 * 7.
	 */
	public boolean pathReady = false;
	/** Deaths so far; each one lengthens the respawn delay. */
	int deathCount = 0;
	/** Row of TextTable.data holding the hero's own skill effects (template stats[26]). */
	int effectTableId = -1;
	/** Frames left of the respawn tint. */
	int shakeTicks = 0;

	/**
	 * Rebuilds the unit from the hero-table row at GameScreen.instance.lastLevel. It resets buffs,
	 * recomputes stats with a refill, creates the two skills and binds them to the HUD cooldown
	 * widgets, loads any missing animation sheets, rebuilds buffTemplate, and starts the one-shot
	 * flash.
	 */
	private void initialize() {
		if (floatingTexts == null) floatingTexts = new Vector();
		int heroIdx = GameScreen.instance.lastLevel;
		HeroStats st = (HeroStats) GameScreen.heroTable.get (heroIdx);
		// Both branches end with a zeroed 14x2 array, so any buff timers running before
		// re-initialisation are discarded.
		if (buffs == null) {
			buffs = new short [14] [2];
		} else {
			buffs = null;
			buffs = new short [14] [2];
		}
		// template must be assigned before updateStats, which reads every base value and gem
		// offset from it.
		this.template = st;
		updateStats (true);
		this.projectileType = readAttr (16399);
		this.skillSlots = new Skill[2];
		int s0 = st.stats[18];
		this.skillSlots[0] = new Skill (s0, this);
		int s1 = st.stats[19];
		this.skillSlots[1] = new Skill (s1, this);
		GameScreen.instance.leftArrow.setCooldown (this.skillSlots[0]);
		GameScreen.instance.cursorSprite.setCooldown (this.skillSlots[1]);
		int animIdx = st.stats[0];
		int animId = st.stats[1] + 73;
		// A missing sheet is loaded alone: a one-element id list goes through Animation.load
		// between beginLoad and endLoad, and GameScreen.animIds is replaced as a side effect.
		if (Assets.animations[animIdx] == null) {
			GameScreen.animIds = null;
			GameScreen.animIds = new int[1];
			GameScreen.animIds[0] = animIdx;
			Animation.beginLoad();
			Animation.load("animation.bin", GameScreen.animIds, Assets.animations, Assets.animationSlots);
			Animation.endLoad();
		}
		super.sheetId = animIdx;
		this.displayAnim.setData(Assets.animations[super.sheetId]);
		extraSheetId = animId;
		if (Assets.animations[extraSheetId] == null) {
			GameScreen.animIds = null;
			GameScreen.animIds = new int[1];
			GameScreen.animIds[0] = extraSheetId;
			Animation.beginLoad();
			Animation.load("animation.bin", GameScreen.animIds, Assets.animations, Assets.animationSlots);
			Animation.endLoad();
		}
		// The HUD refresh in facingSign and the buffTemplate rebuild both run after updateStats,
		// so they see the new stats.
		GameScreen.instance.applyDamage(0);
		facingSign();
		readAnimVelocity();
		flashing = true;
		flashAlpha = flashStart;
	}

	/**
	 * Respawn countdown in ticks: the template base stats[25] plus 24 per death. With a base of
	 * 120 and deathCount 2 it is 168. stats[65] keeps the starting value so drawSprite can draw
	 * the bar as stats[61] / stats[65].
	 */
	private void resetRespawnTimer() {
		this.stats[61] = this.template.stats[25] + this.deathCount * 24;
		this.stats[65] = this.stats[61];
	}

	/**
	 * Picks an attack target in this priority: the selected sprite if in range, then the current
	 * target if still active and in range, then the nearest qualifying actor within sightRange.
	 * Any success faces the target and enters attack state 8.
	 */
	private void findTarget() {
		int rangeSq;
		int myX;
		int myY;
		int tX;
		int tY;
		// No targeting at all while the attack cooldown stats[33] is still running.
		if (stats[33] > 0) return;
		if (GameScreen.selectedSprite != null) {
			myX = xPos >> 8;
			myY = yPos >> 8;
			tX = GameScreen.selectedSprite.xPos >> 8;
			tY = GameScreen.selectedSprite.yPos >> 8;
			rangeSq = sightRange * sightRange;
			// Squared pixel distance against the squared radius avoids a square root. With
			// sightRange 120, an actor 90 px right and 90 px down gives 16200 > 14400 and is out
			// of range.
			if (MathUtil.power (myX - tX, 2) + MathUtil.power (myY - tY, 2) <= rangeSq) {
				target6 = GameScreen.selectedSprite;
				lockedTarget = target6;
				int dir = directionTo (target6);
				setFacing (dir);
				setActionState (8, dir);
				return;
			}
		} else if (lockedTarget != null) {
			target6 = null;
			lockedTarget = null;
		}
		if (target6 != null && !target6.isInactive()) {
			myX = xPos >> 8;
			myY = yPos >> 8;
			tX = target6.xPos >> 8;
			tY = target6.yPos >> 8;
			rangeSq = sightRange * sightRange;
			if (MathUtil.power (myX - tX, 2) + MathUtil.power (myY - tY, 2) <= rangeSq) {
				int dir = directionTo (target6);
				setFacing (dir);
				setActionState (8, dir);
				return;
			}
		}
		// Walks the actor list from GameScreen.firstActorIndex through nextIndex until -1; every
		// skipped actor must still advance cur, or the loop would never end.
		target6 = null;
		Sprite best = null;
		int bestDist = 99999999;
		int cur = GameScreen.firstActorIndex;
		while (cur != -1) {
			Sprite actor = GameScreen.actors[cur];
			// Actors are ignored if they lack state flag -2147483640 or flag bit 16, are in action
			// state 11 or 28, or have object type 41.
			if (!actor.hasStateFlag (-2147483640)) {
				cur = GameScreen.nextIndex[cur];
				continue;
			}
			if (!actor.hasFlagBit (16)) {
				cur = GameScreen.nextIndex[cur];
				continue;
			}
			if (actor.actionState == 11 || actor.actionState == 28) {
				cur = GameScreen.nextIndex[cur];
				continue;
			}
			boolean hasTarget = Assets.objectTypes[actor.objectId] == 41;
			if (hasTarget) {
				cur = GameScreen.nextIndex[cur];
				continue;
			}
			myX = xPos >> 8;
			myY = yPos >> 8;
			tX = actor.xPos >> 8;
			tY = actor.yPos >> 8;
			rangeSq = sightRange * sightRange;
			int storeIdx = MathUtil.power (myX - tX, 2) + MathUtil.power (myY - tY, 2);
			// The strict < keeps the first actor found when two are at the same distance.
			if (storeIdx <= rangeSq && storeIdx < bestDist) {
				best = actor;
				bestDist = storeIdx;
			}
			cur = GameScreen.nextIndex[cur];
		}
		// When nothing qualifies, target6 stays null and the action state is left unchanged.
		if (best != null) {
			int dir = directionTo (best);
			target6 = best;
			setFacing (dir);
			setActionState (8, dir);
		}
	}

	/**
	 * Counts the cooldown stats[33] down by one per call, never below zero. While buff row 11
	 * runs, a remaining cooldown above stats[34] * buffs[11][1] / 100 is cut back by restarting
	 * it. For example, with stats[34] = 60 and a 50 buff, a remaining 45 becomes 30.
	 */
	private void tickCooldown() {
		if (this.stats[33] > 0) {
			int[] arr = this.stats;
			arr[33] = arr[33] - 1;
		}
		if (buffs[11][0] > 0) {
			if (this.stats[33] > this.stats[34] * buffs[11][1] / 100) {
				startCooldown();
			}
		}
	}

	/**
	 * Starts the attack cooldown at the full length stats[34], or at buffs[11][1] percent of it
	 * while buff row 11 runs. While effect1Timer runs, a further 20% of the full length is
	 * removed, with a floor of 1: 60 becomes 48, or 30 - 12 = 18 with a 50 buff. With stats[34] =
	 * 0 and effect1Timer running, the result is 1.
	 */
	private void startCooldown() {
		int[] arr = this.stats;
		arr[33] = this.stats[34];
		if (buffs[11][0] > 0) {
			this.stats[33] = this.stats[34] * buffs[11][1] / 100;
		}
		if (this.effect1Timer > 0) {
			int[] arr25 = this.stats;
			arr25[33] = arr25[33] - this.stats[34] * 20 / 100;
			if (this.stats[33] <= 0) {
				this.stats[33] = 1;
			}
		}
	}

	/**
	 * Returns one of the diagonal facings 4 to 7 from where the target lies. 4 means the target's
	 * x and y are both smaller, 6 means only x is smaller, 5 means only y is smaller, and 7 covers
	 * the rest. Equal coordinates fall to the "not smaller" side.
	 */
	private int directionTo(Sprite target) {
		int myPos8X = xPos << 8;
		int myPos8Y = yPos << 8;
		int dPos8X = target.xPos << 8;
		int dPos8Y = target.yPos << 8;
		return myPos8X > dPos8X ? (myPos8Y > dPos8Y ? 4 : 6) : (myPos8Y > dPos8Y ? 5 : 7);
	}

	/**
	 * Rebuilds buffTemplate, 14 rows of (amount, duration, rank). It is filled first from the
	 * hero's own TextTable row, then from the entries of each gem. Each entry's 1-based slot
	 * number picks the row, so slot 1 fills row 0.
	 */
	private void readAnimVelocity() {
		if (super.buffTemplate == null) {
			super.buffTemplate = new short[14][3];
		} else {
			super.buffTemplate = null;
			super.buffTemplate = new short[14][3];
		}
		this.effectTableId = this.template.stats[26];
		// Only even indices are read; the loop runs to half the row length, so a row of 6 shorts
		// yields 3 entries.
		if (this.effectTableId != -1) {
			for (int k = 0; k < TextTable.data[this.effectTableId].length / 2; k++) {
				short entry = TextTable.data[this.effectTableId][k * 2];
				int effectSlot = TextTable.unpackBits (entry, 2);
				short amount = TextTable.unpackBits (entry, 1);
				short duration = TextTable.unpackBits (entry, 3);
				short rank = TextTable.unpackBits (entry + 1, 1);
				TextTable.unpackBits (entry + 1, 3);
				if (super.buffTemplate != null) {
					super.buffTemplate[effectSlot - 1][0] = amount;
					super.buffTemplate[effectSlot - 1][1] = duration;
					super.buffTemplate[effectSlot - 1][2] = rank;
				}
			}
		}
		// Gem entries are also read at even indices. Null gems and gems with no entry array are
		// skipped.
		for (int gem = 0; gem < this.template.gems.length; gem++) {
			if (this.template.gems[gem] == null) continue;
			if (this.template.gems[gem].gems == null) continue;
			for (int k = 0; k < this.template.gems[gem].gems.length; k += 2) {
				short entry = this.template.gems[gem].gems[k];
				int effectSlot = TextTable.unpackBits (entry, 2);
				short amount = TextTable.unpackBits (entry, 1);
				short duration = TextTable.unpackBits (entry, 3);
				short rank = TextTable.unpackBits (entry + 1, 1);
				TextTable.unpackBits (entry + 1, 3);
				if (super.buffTemplate != null) {
					// For a gem entry, each column is overwritten only when the stored value is
					// zero or the entry's rank is greater than the stored value.
					if (super.buffTemplate[effectSlot - 1][0] == 0 || rank > super.buffTemplate[effectSlot - 1][0]) {
						super.buffTemplate[effectSlot - 1][0] = amount;
					}
					if (super.buffTemplate[effectSlot - 1][1] == 0 || rank > super.buffTemplate[effectSlot - 1][1]) {
						super.buffTemplate[effectSlot - 1][1] = duration;
					}
					if (super.buffTemplate[effectSlot - 1][2] == 0 || rank > super.buffTemplate[effectSlot - 1][2]) {
						super.buffTemplate[effectSlot - 1][2] = rank;
					}
				}
			}

		}

	}

	/**
	 * Computes the damage this unit deals to target, applies it through takeHit with a negative
	 * amount, and returns the amount. An inactive target returns 1 at once and nothing is applied.
	 */
	@Override
	public int interactWith(Sprite target) {
		if (target.isInactive()) return 1;
		int val = 0;
		// stats[10] works as a per-mille threshold on a roll from 0 to 999; with 50, about 5% of
		// attacks mark the target critical.
		if (MathUtil.randomInt (0, 999) <= stats[10]) target.isCritical = true;
		int base = 0;
		short buffPct = 0;
		if (buffs[12][0] > 0) {
			buffPct = buffs[12][1];
		}
		// stats[40] chooses the base: 0 uses stats[5], 1 uses stats[13], 2 uses both. Buff row 12
		// adds its percent, so stats[5] = 40 with 25 gives 40 + 10 = 50.
		switch (stats[40]) {
		case 0:
			if (buffPct == 0) {
				val = stats[5];
			} else {
				base = stats[5];
				val = base + base * buffPct / 100;
			}
			break;
		case 1:
			if (buffPct == 0) {
				val = stats[13];
			} else {
				base = stats[13];
				val = base + base * buffPct / 100;
			}
			break;
		case 2:
			if (buffPct == 0) {
				val = stats[13] + stats[5];
			} else {
				val = stats[13] + stats[13] * buffPct / 100 + stats[5] + stats[5] * buffPct / 100;
			}
			break;
		}
		// The target's two resistances, stats[17] and stats[18], are cut by the percent in the
		// target's buff row 6; a resistance of 30 with a 50 buff becomes 15.
		int eachWeapon = target.stats[17];
		int mGunWeapon = target.stats[18];
		int eachWeapon2 = eachWeapon;
		int mGunWeapon2 = mGunWeapon;
		if (target.buffs != null && target.buffs[6][0] > 0) {
			eachWeapon2 = eachWeapon - target.buffs[6][1] * eachWeapon / 100;
			mGunWeapon2 = mGunWeapon - target.buffs[6][1] * mGunWeapon / 100;
		}
		// Mitigation applies only when target.stats[3] <= 0. The percent taken off is resistance
		// minus this unit's stats[41] or stats[42], floored at 0. Resistance 30 against 10 removes
		// 20%, so 50 becomes 40. clearShadow runs only when that percent is positive.
		if (target.stats[3] <= 0) {
			switch (stats[40]) {
			case 0:
			{
				int dmg = eachWeapon2 - stats[41];
				if (dmg <= 0) {
					dmg = 0;
				} else {
					target.clearShadow();
				}
				val = (100 - dmg) * val / 100;
			}
			break;
			case 1:
			{
				int dmg = mGunWeapon2 - stats[42];
				if (dmg <= 0) {
					dmg = 0;
				} else {
					target.clearShadow();
				}
				val = (100 - dmg) * val / 100;
			}
			break;
			case 2:
			{
				int eachDmg = eachWeapon2 - stats[41];
				if (eachDmg <= 0) {
					eachDmg = 0;
				} else {
					target.clearShadow();
				}
				int mGunDmg = mGunWeapon2 - stats[42];
				if (mGunDmg <= 0) {
					mGunDmg = 0;
				} else {
					target.clearShadow();
				}
				// Mixed type recomputes the value from each part separately, scaling each part by
				// its own resistance; the value from the first switch is discarded.
				if (buffPct == 0) {
					int base1 = stats[5];
					int base2 = stats[13];
					val = base1 * (100 - eachDmg) / 100 + base2 * (100 - mGunDmg) / 100;
				} else {
					int base1 = stats[5];
					int base2 = stats[5] * buffPct / 100 + base1;
					int base3 = stats[13];
					int base4 = stats[13] * buffPct / 100 + base3;
					val = base2 * (100 - eachDmg) / 100 + base4 * (100 - mGunDmg) / 100;
				}
			}
			break;
			}
		}
		// While effect2Timer runs, damage rises 30%, but values below 3 get +1 instead so small
		// hits still grow: 2 becomes 3, and 50 becomes 65.
		if (effect2Timer > 0) {
			if (val / 3 <= 0) {
				val = val + 1;
			} else {
				val += val * 30 / 100;
			}
		}
		// The critical mark is read before takeHit, so the later branches use the state from this
		// attack's roll.
		boolean hitFlag = target.isCritical;
		boolean hit = target.takeHit (-val, true);
		boolean killed = target.isSpecialObject();
		// When isSpecialObject reports true after the hit and the target still has stats[1] above
		// zero, the target switches to action state 27.
		if (killed) {
			if (target.stats[1] > 0) {
				target.setActionState (27, target.facing);
			}
		}
		if (hitFlag && !killed) {
			GameScreen.drawCursor ((target.xPos >> 8) - 16, (target.yPos >> 8) - 10);
		}
		// A critical hit on an object of type 6 launches it at speed 20 along the
		// attacker-to-target angle. For angle -30, alpha is 330, so velY = sin(30°) * 20 = 10 and
		// velX = cos(330°) * 20 ≈ 17.3.
		if (hit && hitFlag) {
			if (Assets.objectTypes[target.objectId] == 6) {
				int alpha = 360 - MathUtil.abs ((int) MathUtil.angleBetween (xPos >> 8, yPos >> 8, target.xPos >> 8, target.yPos >> 8));
				target.knockDir = (byte) MathUtil.randomInt (0, 1);
				target.setActionState (19, target.facing);
				GameScreen.audio.play (SoundManager.flyOutSoundId);
				target.velY = (float) (Math.sin (Math.toRadians ((360 - alpha) % 360.0)) * 20.0);
				target.velX = (float) (Math.cos (Math.toRadians (alpha)) * 20.0);
			}
			GameScreen.instance.addPendingScore (target.stats[47]);
		}
		// On any hit, the target's fxTypeSpare effect starts on this unit and a score of 2 ×
		// stats[47] is queued. A critical hit adds stats[47] once more above, for 3× in total. The
		// counters and achievements run only when isSpecialObject was false.
		if (hit) {
			if (target.fxTypeSpare > 0) startEffect (target.fxTypeSpare, target);
			if (!killed) {
				SettingsStore.flags[8] = 1;
				AchievementManager.incrementCounter (AchievementManager.INDEX_2);
				AchievementManager.incrementCounter (AchievementManager.INDEX_0);
				GameScreen.instance.countFrame();
			}
			GameScreen.instance.addPendingScore (target.stats[47] << 1);
			GameScreen.instance.applyDamage (target.stats[60]);
		}
		return val;
	}

	@Override
	public void reset() {
		deathCount = 0;
		super.reset();
		if (overlayAnim == null) {
			overlayAnim = new Animation2 (Assets.animations[87]);
			overlayAnim.setAction (1);
		}
	}

	/**
	 * Type 2 starts shockAnim and effect1Timer, which shortens cooldowns in startCooldown. Any
	 * other positive type starts effectAnim2 and effect2Timer, the +30% damage in interactWith.
	 * Each start adds 960 ticks, so two starts give 1920. Zero or negative types do nothing.
	 */
	public void startEffect(byte effectType, Sprite sprite0) {
		if (effectType > 0) {
			switch (effectType) {
			case 2:
				if (shockAnim == null) {
					shockAnim = new Animation2 (Assets.animations[53]);
				}
				shockAnim.setAction (24);
				effect1Timer += 960;
				shockX = (short) (sprite0.xPos >> 8);
				shockY = (short) (sprite0.yPos >> 8);
				break;
			default:
				if (effectAnim2 == null) {
					effectAnim2 = new Animation2 (Assets.animations[53]);
				}
				effectAnim2.setAction (23);
				effect2Timer += 960;
				effectX = (short) (sprite0.xPos >> 8);
				effectY = (short) (sprite0.yPos >> 8);
				break;
			}
		}
	}

	/**
	 * Shows a floating "+N" label with an icon to its left, centred on the unit and drifting from
	 * 30 px above the top of box 1 down to that top. Values of zero or less show nothing.
	 */
	public void showPlusText(int text) {
		if (text <= 0) return;
		AnimatedSprite frame = new AnimatedSprite (2, 2, 63);
		TextLabel name = new TextLabel (0, 0, GameScreen.instance.font, 0);
		name.text = "+" + text;
		int posX = xPos >> 8;
		readBox (1, boxA);
		short posY = boxA[1];
		int width = name.textWidth();
		int width2 = name.font.getCellHeight();
		name.bounds.setBounds (posX - (width >> 1), posY, width, width2);
		// The label moves right by half the icon width so the pair stays centred. With a 20 px
		// label and a 16 px icon, the icon spans posX-18..posX-2 and the label posX-2..posX+18.
		name.bounds.setPosition (name.bounds.getX() + (frame.bounds.getWidth() >> 1), name.bounds.getY());
		// The icon is centred vertically on the label's height.
		frame.bounds.setPosition (name.bounds.getX() - frame.bounds.getWidth(), name.bounds.getY() - ((frame.bounds.getHeight() - name.bounds.getHeight()) >> 1));
		PagedPanel panel = new PagedPanel (frame.bounds.getX(), frame.bounds.getY() - 30, frame.bounds.getWidth() + name.bounds.getWidth(), frame.bounds.getHeight() > name.bounds.getHeight() ? frame.bounds.getHeight() : name.bounds.getHeight(), 1);
		panel.addChild (frame);
		panel.addChild (name);
		panel.animateTo (panel.bounds.getX(), posY, panel.bounds.getWidth(), panel.bounds.getHeight(), 10);
		floatingTexts.add (panel);
	}

	public void stepCost(int x, int y) {
		spawnX2 = x;
		spawnY2 = y;
	}

	/** Hides or shows the hero (the equip screen's practice trial hides it). */
	public void setVisible(boolean visible) {
		hidden = !visible;
	}

	/**
	 * Draw order: effects, cooldown arc, overlay, line-skill stroke, body (scaled and tinted),
	 * buffs, HP bar, messages, floating texts, respawn bar, flash. The bounce scale wraps the
	 * layers from the body through the messages.
	 */
	@Override
	public void drawSprite(PaintCanvas g) {
		if (displayAnim == null || !SettingsStore.active || hidden) {
			return;
		}
		// This is the same re-initialisation check as in tickState; the flag is cleared first so
		// only one of the two paths runs it.
		if (hasStateFlag (1074266112)) {
			clearStateFlags (1074266112);
			frameIndex = 0;
			initialize();
			setActionState (6, 6);
		}
		drawFx (g);
		// A negative bounceOffset grows the sprite: -6 gives scale 0.2, so the canvas is scaled
		// 1.2 about the draw point.
		float scale = -bounceOffset / 30.0F;
		int drawX = xPos >> 8;
		int drawY = (yPos >> 8) + (int) bounceOffset;
		// The arc is skipped when stats[34] is not positive, so the division below has a nonzero
		// divisor. Its sweep is remaining × 360 / full, so 30 of 60 draws 180°. The ellipse is the
		// box width plus 20 wide and two thirds as tall, centred vertically on the unit.
		if ((stats[33] != 0) && (stats[34] > 0)) {
			readBox (1, boxA);
			int boxWidth = boxA[2] - boxA[0];
			int cx = xPos >> 8;
			int cy = yPos >> 8;
			int pColor = g.getColor();
			g.setColor (this.template.stats[27] | 0x90000000);
			g.drawArcStroke (cx - ((boxWidth + 20) >> 1), cy - ((boxWidth + 20) * 2 / 6), boxWidth + 20, (boxWidth + 20) * 2 / 3,
					stats[33] * 360 / stats[34], 5);
			g.setColor (pColor);
		}
		drawOverlay (g);
		if (actionState == 9 || actionState == 10) {
			if (areaX > 0 && areaY > 0) {
				int color = g.getColor();
				g.setColor (0xFFFFFF);
				g.setBlurMask (10.0F);
				g.drawLine (areaX, areaY, areaW, areaH, areaCorner);
				g.clearMaskFilter();
				g.setColor (color);
			}
		}
		if (bouncing) {
			g.scaleCanvas (1.0F + scale, 1.0F + scale, drawX, drawY);
		}
		displayAnim.setPosition (drawX, drawY);
		// Respawn tint: tint = 1 + (shakeTicks % 20) / 10, ranging from 1.0 to 2.9 on the first
		// two diagonal entries. Over the 40-tick countdown it pulses twice, and at 35 ticks it is
		// 2.5. The filter is cleared right after the body is drawn, so only the body is tinted.
		if (shakeTicks > 0) {
			float tint = 1.0F + shakeTicks % 20.0F / 10.0F;
			if (boneScales == null) {
				boneScales = new float[20];
			}
			for (int idx = 0; idx < boneScales.length; idx++) {
				if (idx != 0 && idx != 6 && idx != 12 && idx != 18)
					boneScales[idx] = 0.0F;
				else {
					boneScales[idx] = 1.0F;
				}
			}
			boneScales[0] = tint;
			boneScales[6] = tint;
			boneScales[12] = 1.0F;
			g.setColorMatrix (boneScales);
		}
		displayAnim.draw (g);
		if (shakeTicks > 0) g.clearColorFilter();
		drawBuffs (g);
		// The HP bar is hidden in states 20 and 21. Its fill is barWidth × current / max, so 40 ×
		// 75 / 100 = 30 px, drawn as two 3 px rows 15 px above box 1.
		if (showBar && (actionState != 21) && (actionState != 20)) {
			barTimer--;
			readBox (1, boxA);
			int barX = boxA[0] + ((boxA[2] - boxA[0]) >> 1) - barWidth / 2;
			int barY = boxA[1] - 15 + (int) bounceOffset;
			int color = g.getColor();
			g.setColor (Integer.MIN_VALUE);
			g.fillRoundRectDefault (barX - 1, barY - 1, barWidth + 2, 8);
			g.setColor (-65536);
			g.fillRect (barX, barY, barWidth * stats[1] / stats[2], 3);
			g.setColor (-7071465);
			g.fillRect (barX, barY + 3, barWidth * stats[1] / stats[2], 3);
			g.setColor (color);
		}
		drawMessages (g);
		if (bouncing) {
			g.resetMatrix();
		}
		if (floatingTexts != null) {
			for (int idx = 0; idx < floatingTexts.size(); idx++) {
				com.valvotia.ui.Sprite obj = (com.valvotia.ui.Sprite) floatingTexts.get (idx);
				if (obj == null) continue;
				// Finished panels are removed, and idx steps back so the element that slides into
				// this index is not skipped.
				if (obj.remaining == 1) {
					floatingTexts.remove (obj);
					idx--;
				} else obj.draw (g);
			}

		}
		// During the death countdown the bar shows stats[61] / stats[65] and shrinks toward zero;
		// resetRespawnTimer sets both values together.
		if (actionState == 20) {
			readBox (1, boxA);
			int barX = boxA[0] + ((boxA[2] - boxA[0]) >> 1) - barWidth / 2;
			int barY = boxA[1] - 15 + (int) bounceOffset;
			int color = g.getColor();
			g.setColor (-2147470592);
			g.fillRoundRectDefault (barX - 1, barY - 1, barWidth + 2, 8);
			g.setColor (-16711936);
			g.fillRect (barX, barY, barWidth * stats[61] / stats[65], 3);
			g.setColor (-15100905);
			g.fillRect (barX, barY + 3, barWidth * stats[61] / stats[65], 3);
			g.setColor (color);
		}
		// A blurred column from y = -50 down to the unit, plus a disc at the unit, both sized by
		// flashAlpha. While landingFlash is set it keeps drawing at size 1 for the rest of state
		// 21.
		if ((landingFlash && (actionState == 21))
				|| flashing) {
			int cx = xPos >> 8;
			int cy = yPos >> 8;
			int cradius = flashAlpha;
			int color = g.getColor();
			g.setColor (this.template.stats[27]);
			g.setBlurMask ((float) flashAlpha);
			g.fillRect (cx - (flashAlpha >> 1), -50, cradius, cy + 50);
			g.fillArc (cx - (flashAlpha >> 1), cy - (flashAlpha >> 1), flashAlpha, flashAlpha, 0, 360);
			g.clearMaskFilter();
			g.setColor (color);
			flashAlpha -= 2;
			if (flashAlpha <= 1) {
				flashAlpha = 1;
				if (this.flashing) {
					this.flashing = false;
				}
			}
		}
	}

	/**
	 * Derives the live stats from template values plus gem totals. Template values in hundredths
	 * add only their whole part: base 30, hundredths 250 and gem 5 give stats[5] = 37, which
	 * facingSign shows as "37.50". refill also restarts the respawn timer and fills current
	 * stats[1].
	 */
	public void updateStats(boolean refill) {
		int offHP = 0;
		int offATK = 0;
		int offDEF = 0;
		int offRGR = 0;
		int offMATK = 0;
		int offMDEF = 0;
		int offCritHit = 0;
		int offAoE = 0;
		for (int i = 0; i < template.gems.length; i++) {
			// Each gem column j adds to a running total. Columns 2, 5, 9 and any above 11 are not
			// summed, and column 7 changes nothing.
			for (int j = 0; template.gems[i] != null && j < template.gems[i].stats.length; j++)
				switch (j) {
				case 0:
					offHP += template.gems[i].stats[j];
					break;
				case 1:
					offATK += template.gems[i].stats[j];
					break;
				case 3:
					offDEF += template.gems[i].stats[j];
					break;
				case 4:
					offRGR += template.gems[i].stats[j];
					break;
				case 6:
					offAoE += template.gems[i].stats[j];
					break;
				case 7:
					short[] awakeValue = template.gems[i].stats;
					break;
				case 8:
					offMATK += template.gems[i].stats[j];
					break;
				case 10:
					offCritHit += template.gems[i].stats[j];
					break;
				case 11:
					offMDEF += template.gems[i].stats[j];
					break;
				}

		}
		stats[5] = offATK + (template.stats[2] + template.stats[4] / 100);
		stats[13] = offMATK + (template.stats[3] + template.stats[5] / 100);
		stats[10] = offDEF * 10 + (template.stats[20] + template.stats[21] / 100);
		// The full cooldown is template stats[6] minus (stats[7] / 100 + the column 10 total),
		// floored at 0. With 60, 150 and 4 it is 55. The current cooldown then restarts at that
		// full value.
		int cooldownCut = template.stats[7] / 100 + offCritHit;
		if (template.stats[6] - cooldownCut < 0) {
			stats[34] = 0;
		} else {
			stats[34] = template.stats[6] - cooldownCut;
		}
		stats[33] = stats[34];
		if (refill) {
			resetRespawnTimer();
		}
		stats[12] = template.stats[8] + template.stats[22] / 100 + offHP;
		stats[39] = template.stats[9];
		stats[40] = template.stats[10];
		stats[41] = offMDEF + (template.stats[11] + template.stats[12] / 100);
		stats[42] = template.stats[13] + template.stats[14] / 100 + offAoE;
		stats[62] = template.stats[37];
		stats[66] = template.stats[38];
		// Without refill, current stats[1] is kept and only the maximum stats[2] changes.
		if (refill) {
			stats[1] = template.stats[15] + template.stats[16] / 100 + offRGR;
		}
		stats[2] = offRGR + (template.stats[15] + template.stats[16] / 100);
		stats[35] = template.stats[17];
		stats[59] = template.stats[24];
		stepSize = stats[12];
		sightRange = stats[35];
		// The HUD refresh runs here only when refill is false; initialize calls facingSign itself
		// after its refill.
		if (!refill) {
			facingSign();
		}
	}

	/**
	 * Heals a percent of the maximum, only while alive and not in state 20 or 21; a maximum of 200
	 * with heal 15 adds 30. The clamp to the maximum runs in every case.
	 */
	public void heal(int heal) {
		if (stats[1] > 0 && actionState != 20 && actionState != 21) {
			stats[1] += stats[2] * heal / 100;
		}
		if (stats[1] > stats[2]) stats[1] = stats[2];
	}

	/**
	 * Like the one-argument version, but the first value is jittered by up to ±10% (50 gives
	 * roughly 45 to 55), and the attack value follows unchanged as a second label. The panel
	 * height accounts only for the icon and the first label.
	 */
	public void showPlusText(int heal, int attack) {
		if (heal > 0) {
			if (heal > 0) {
				int randValue = (heal + (-(heal / 10) + MathUtil.randomInt (0, (heal / 10) * 2)));
				AnimatedSprite frame = new AnimatedSprite (2, 2, 63);
				TextLabel name = new TextLabel (0, 0, GameScreen.instance.font, 0);
				TextLabel name2 = new TextLabel (0, 0, GameScreen.instance.font, 0);
				name.text = "+" + randValue;
				name2.text = "+" + attack;
				int posX = xPos >> 8;
				readBox (1, boxA);
				short posY = boxA[1];
				int width = name.textWidth();
				int width2 = name.font.getCellHeight();
				int width3 = name2.textWidth();
				int width4 = name2.font.getCellHeight();
				name.bounds.setBounds (posX - (width >> 1), posY, width, width2);
				name.bounds.setPosition (name.bounds.getX() + (frame.bounds.getWidth() >> 1), name.bounds.getY());
				name2.bounds.setBounds (name.bounds.getX() + name.bounds.getWidth(), name.bounds.getY(), width3, width4);
				frame.bounds.setPosition (name.bounds.getX() - frame.bounds.getWidth(), name.bounds.getY() - ((frame.bounds.getHeight() - name.bounds.getHeight()) >> 1));
				PagedPanel panel = new PagedPanel (frame.bounds.getX(), frame.bounds.getY() - 30, frame.bounds.getWidth() + name.bounds.getWidth() + name2.bounds.getWidth(), frame.bounds.getHeight() > name.bounds.getHeight() ? frame.bounds.getHeight() : name.bounds.getHeight(), 1);
				panel.addChild (frame);
				panel.addChild (name);
				panel.addChild (name2);
				panel.animateTo (panel.bounds.getX(), posY, panel.bounds.getWidth(), panel.bounds.getHeight(), 10);
				floatingTexts.add (panel);
			}
		}
	}

	public void setOwner(Sprite sprite) {
		owner = sprite;
	}

	/**
	 * Each running timer loses one per call and moves its animation a fifth of the way toward the
	 * unit, snapping when within 5 px. From 100 toward 150 the step lands at 110. startEffect
	 * creates the animation and starts its timer together.
	 */
	@Override
	public void drawFx(PaintCanvas g) {
		if (effect2Timer > 0) {
			effect2Timer--;
			int cx = xPos >> 8;
			int cy = yPos >> 8;
			if (MathUtil.abs ((int) (cx - effectX)) <= 5) {
				effectX = (short) cx;
			} else {
				effectX += (cx - effectX) / 5.0F;
			}
			if (MathUtil.abs ((int) (cy - effectY)) <= 5) {
				effectY = (short) cy;
			} else {
				effectY += (cy - effectY) / 5.0F;
			}
			effectAnim2.setPosition ((int) effectX, (int) effectY);
			effectAnim2.updateFrame();
			effectAnim2.draw (g);
		}
		if (effect1Timer > 0) {
			effect1Timer--;
			int cx = xPos >> 8;
			int cy = yPos >> 8;
			if (MathUtil.abs ((int) (cx - shockX)) <= 5) {
				shockX = (short) cx;
			} else {
				shockX += (cx - shockX) / 5.0F;
			}
			if (MathUtil.abs ((int) (cy - shockY)) <= 5) {
				shockY = (short) cy;
			} else {
				shockY += (cy - shockY) / 5.0F;
			}
			shockAnim.setPosition ((int) shockX, (int) shockY);
			shockAnim.updateFrame();
			shockAnim.draw (g);
		}
	}

	/**
	 * One game tick. It stops early when super.tickState or SettingsStore.active is false.
	 * Otherwise it updates skill cooldowns and their HUD variants, runs the stun tick, detects
	 * death, starts a pending route, and then runs the current action state. It returns false in
	 * every case.
	 */
	@Override
	public boolean tickState() {
		if (!super.tickState()) return false;
		if (!SettingsStore.active) return false;
		if (hasStateFlag (1074266112)) {
			clearStateFlags (1074266112);
			frameIndex = 0;
			initialize();
			setActionState (6, 6);
		}
		// The background variant follows the skill's ready state: line and out-of-hero types use
		// 16 (ready) and 17, other types 18 and 19. setVariant is called only when the slot
		// differs.
		if (skillSlots[0] != null) {
			skillSlots[0].tickCooldown();
			if (skillSlots[0].type != SkillType.SK_T_LINE && skillSlots[0].type != SkillType.SK_T_OUTOFHERO
					&& skillSlots[0].type != SkillType.SK_T_LIVEOUTOFHERO) {
				if (skillSlots[0].isReady()) {
					if (GameScreen.instance.backgroundLayer.slot != 18) {
						GameScreen.instance.backgroundLayer.setVariant (18);
					}
				} else if (GameScreen.instance.backgroundLayer.slot != 19) {
					GameScreen.instance.backgroundLayer.setVariant (19);
				}
			} else if (skillSlots[0].isReady()) {
				if (GameScreen.instance.backgroundLayer.slot != 16) {
					GameScreen.instance.backgroundLayer.setVariant (16);
				}
			} else if (GameScreen.instance.backgroundLayer.slot != 17) {
				GameScreen.instance.backgroundLayer.setVariant (17);
			}
		}
		if (skillSlots[1] != null) {
			skillSlots[1].tickCooldown();
			if (skillSlots[1].type != SkillType.SK_T_LINE && skillSlots[1].type != SkillType.SK_T_OUTOFHERO
					&& skillSlots[1].type != SkillType.SK_T_LIVEOUTOFHERO) {
				if (skillSlots[1].isReady()) {
					if (GameScreen.instance.backgroundLayer2.slot != 18) {
						GameScreen.instance.backgroundLayer2.setVariant (18);
					}
				} else if (GameScreen.instance.backgroundLayer2.slot != 19) {
					GameScreen.instance.backgroundLayer2.setVariant (19);
				}
			} else if (skillSlots[1].isReady()) {
				if (GameScreen.instance.backgroundLayer2.slot != 16) {
					GameScreen.instance.backgroundLayer2.setVariant (16);
				}
			} else if (GameScreen.instance.backgroundLayer2.slot != 17) {
				GameScreen.instance.backgroundLayer2.setVariant (17);
			}
		}
		tickStun();
		// Death is detected once per life, because state 20 excludes it afterward. Facings 2 and 3
		// become 7 before the death state starts.
		if (stats[1] <= 0 && actionState != 20 && actionState != 21) {
			deathCount += 1;
			resetRespawnTimer();
			if (facing == 3 || facing == 2) {
				facing = 7;
			}
			// From the second death on, buildAnimationWidgets runs when hero row 3's stats[28] is
			// not 1, or when row 3's is 1 and row 6's is not.
			if (deathCount > 1) {
				HeroStats sa = (HeroStats) GameScreen.heroTable.get (Integer.valueOf (3));
				if (sa.stats[28] != 1) {
					GameScreen.instance.buildAnimationWidgets();
				} else {
					HeroStats sc = (HeroStats) GameScreen.heroTable.get (Integer.valueOf (6));
					if (sc.stats[28] != 1) {
						GameScreen.instance.buildAnimationWidgets();
					}
				}
			}
			GameScreen.instance.layoutHeader();
			setActionState (20, facing);
		}
		updateBounce();
		if (shakeTicks > 0) shakeTicks--;
		// Outside the skill states the line-stroke area is cleared, so drawSprite has nothing to
		// draw.
		if (actionState != 9 && actionState != 10) {
			areaX = -1;
			areaY = -1;
			areaCorner = 0;
		}
		// The walk begins here, one tick after pathfindTo built the route.
		if (pathReady) {
			pathReady = false;
			setActionState (7, facing);
		}
		switch (actionState) {
		case 6:
			tickCooldown();
			findTarget();
			break;
		case 18:
			if (isAnimDone()) {
				routeX = null;
				routeY = null;
				setActionState (6, facing);
			}
			break;
		// Effects stop and the countdown runs one per tick. At zero, HP refills to the maximum and
		// state 21 starts; the setActionState override blocks that change until stats[61] is zero.
		case 20:
			effect2Timer = 0;
			effect1Timer = 0;
			if (stats[61] > 0) {
				stats[61] = stats[61] - 1;
			} else {
				stats[1] = stats[2];
				setActionState (21, facing);
			}
			break;
		case 21:
			// When the respawn animation ends, the unit gets a 40-tick tint and returns to idle.
			// Its key frame with a valid box 2 restarts the column flash.
			if (isAnimDone()) {
				shakeTicks = 40;
				setActionState (6, facing);
			}
			if (isOnKeyFrame()) {
				readBox (2, boxA);
				if (isBoxValid (boxA)) {
					landingFlash = true;
					flashAlpha = flashStart;
				}
			}
			break;
		// On the attack key frame the cooldown restarts and a projectile spawns at the centre of
		// box 2, in fixed point. Box (100, 50, 120, 70) spawns at (110 << 8, 60 << 8), aimed at
		// target6 with this unit as leader. With no target left, it looks for one again.
		case 8:
			setFacing (facing);
			if (isAnimDone()) {
				setActionState (6, facing);
			} else if (isOnKeyFrame()) {
				if (target6 != null) {
					applyFrameDelay();
					readBox (2, boxA);
					startCooldown();
					int objectType = projectileType;
					int spawnPos = (boxA[0] + ((boxA[2] - boxA[0]) >> 1)) << 8;
					int spawnPos2 = (boxA[1] + ((boxA[3] - boxA[1]) >> 1)) << 8;
					PathSprite pSpr = (PathSprite) Sprite.spawn (objectType, spawnPos, spawnPos2);
					if (pSpr != null) {
						if (target6 != null) {
							pSpr.target4 = target6;
							pSpr.applyAction (this, (byte) 0);
						}
						pSpr.leader = this;
					}
				} else {
					findTarget();
				}
			}
			break;
		case 9:
		case 10:
			if (isAnimDone()) {
				setActionState (6, facing);
			} else if (skillSlots != null && skillSlots[0] != null && skillSlots[1] != null) {
				boolean hasAttachToHero = false;
				boolean hasBuffer = false;
				boolean hasTLine = false;
				boolean hasOutOfHero = false;
				if (actionState == 9 && skillSlots[0].type == SkillType.SK_HERO_BUFFER) {
					hasBuffer = true;
				}
				if (actionState == 10 && skillSlots[1].type == SkillType.SK_HERO_BUFFER) {
					hasBuffer = true;
				}
				if (actionState == 9 && skillSlots[0].type == SkillType.SK_T_LINE) {
					hasTLine = true;
				}
				if (actionState == 10 && skillSlots[1].type == SkillType.SK_T_LINE) {
					hasTLine = true;
				}
				if (actionState == 9 && skillSlots[0].type == SkillType.SK_T_OUTOFHERO) {
					hasOutOfHero = true;
				}
				if (actionState == 10 && skillSlots[1].type == SkillType.SK_T_OUTOFHERO) {
					hasOutOfHero = true;
				}
				if (actionState == 9 && skillSlots[0].type == SkillType.SK_T_LIVEOUTOFHERO) {
					hasOutOfHero = true;
				}
				if (actionState == 10 && skillSlots[1].type == SkillType.SK_T_LIVEOUTOFHERO) {
					hasOutOfHero = true;
				}
				if (actionState == 9 && skillSlots[0].type == SkillType.SK_T_ATTACHTOHERO) {
					hasAttachToHero = true;
				}
				if (actionState == 10 && skillSlots[1].type == SkillType.SK_T_ATTACHTOHERO) {
					hasAttachToHero = true;
				}
				if (hasTLine && areaX > 0 && areaX > 0) {
					areaCorner -= 2;
					if (areaCorner <= 0) {
						areaCorner = 1;
					}
				}
				// Line skill: on the key frame it anchors the stroke at the centre of box 1 and
				// resets its width to 16. Every qualifying actor whose box 1 lies in the line from
				// (areaX, areaY) to (areaW, areaH) receives the skill. This kind also skips actors
				// in state 19.
				if (hasTLine) {
					if (isOnKeyFrame()) {
						readBox (1, boxA);
						readBox (2, boxB);
						if (isBoxValid (boxB)) {
							areaX = boxA[0] + ((boxA[2] - boxA[0]) >> 1);
							areaY = boxA[1] + ((boxA[3] - boxA[1]) >> 1);
							areaCorner = 16;
							int cur = GameScreen.firstActorIndex;
							while (cur != -1) {
								Sprite actor = GameScreen.actors[cur];
								if (!actor.hasStateFlag (-2147483640)) {
									cur = GameScreen.nextIndex[cur];
									continue;
								}
								if (!actor.hasFlagBit (16)) {
									cur = GameScreen.nextIndex[cur];
									continue;
								}
								if (actor.actionState == 11 || actor.actionState == 19 || actor.actionState == 28) {
									cur = GameScreen.nextIndex[cur];
									continue;
								}
								actor.readBox (1, Sprite.boxB);
								if (MathUtil.inArea (areaX, areaY, areaW, areaH, boxB)) {
									applyFrameDelay();
									actor.setAnimSpeed (frameDelay());
									actor.setStateFlags (48);
									if (actionState == 9) {
										actor.applySkill (skillSlots[0]);
										skillSlots[0].attackTarget (actor);
									} else {
										actor.applySkill (skillSlots[1]);
										skillSlots[1].attackTarget (actor);
									}
								}
								cur = GameScreen.nextIndex[cur];
							}
						}
					}
				}
				// Buffer skill: if the current sequence's attribute is 1, the skill hits every
				// qualifying actor overlapping box 2; otherwise this unit applies the skill to
				// itself.
				if (hasBuffer) {
					if (isOnKeyFrame()) {
						readBox (2, boxA);
						if (isBoxValid (boxA)) {
							if (displayAnim.getAttrLow (animId, displayAnim.getSequenceIndex()) == 1) {
								readBox (2, boxA);
								if (isBoxValid (boxA)) {
									int cur = GameScreen.firstActorIndex;
									while (cur != -1) {
										Sprite actor = GameScreen.actors[cur];
										if (!actor.hasStateFlag (-2147483640)) {
											cur = GameScreen.nextIndex[cur];
											continue;
										}
										if (!actor.hasFlagBit (16)) {
											cur = GameScreen.nextIndex[cur];
											continue;
										}
										if (actor.actionState == 11 || actor.actionState == 28) {
											cur = GameScreen.nextIndex[cur];
											continue;
										}
										actor.readBox (1, Sprite.boxB);
										if (MathUtil.boxesOverlap (Sprite.boxA, Sprite.boxB)) {
											applyFrameDelay();
											actor.setAnimSpeed (frameDelay());
											actor.setStateFlags (48);
											if (actionState == 9) {
												actor.applySkill (skillSlots[0]);
												skillSlots[0].attackTarget (actor);
											} else {
												actor.applySkill (skillSlots[1]);
												skillSlots[1].attackTarget (actor);
											}
										}
										cur = GameScreen.nextIndex[cur];
									}
								}
							} else if (actionState == 9) {
								applySkill (skillSlots[0]);
							} else {
								applySkill (skillSlots[1]);
							}
						}
					}
				}
				// Attach skill: it hits every qualifying actor whose box 1 overlaps this unit's
				// box 2 on the key frame.
				if (hasAttachToHero) {
					if (isOnKeyFrame()) {
						readBox (2, boxA);
						if (isBoxValid (boxA)) {
							int cur = GameScreen.firstActorIndex;
							while (cur != -1) {
								Sprite actor = GameScreen.actors[cur];
								if (!actor.hasStateFlag (-2147483640)) {
									cur = GameScreen.nextIndex[cur];
									continue;
								}
								if (!actor.hasFlagBit (16)) {
									cur = GameScreen.nextIndex[cur];
									continue;
								}
								if (actor.actionState == 11 || actor.actionState == 28) {
									cur = GameScreen.nextIndex[cur];
									continue;
								}
								actor.readBox (1, Sprite.boxB);
								if (MathUtil.boxesOverlap (Sprite.boxA, Sprite.boxB)) {
									applyFrameDelay();
									actor.setAnimSpeed (frameDelay());
									actor.setStateFlags (48);
									if (actionState == 9) {
										actor.applySkill (skillSlots[0]);
										skillSlots[0].attackTarget (actor);
									} else {
										actor.applySkill (skillSlots[1]);
										skillSlots[1].attackTarget (actor);
									}
								}
								cur = GameScreen.nextIndex[cur];
							}
						}
					}
				}
				// Out-of-hero skill: a PathMover effect is queued, drawing this unit's animation
				// data at spawnX2/spawnY2 with action 16 (slot 0) or 17 (slot 1). Its kind is 2
				// for the live variant and 0 otherwise.
				if (hasOutOfHero) {
					if (isOnKeyFrame()) {
						readBox (2, boxA);
						if (isBoxValid (boxA)) {
							PathMover t = new PathMover();
							t.kind = 0;
							t.renderer = new Animation2 (displayAnim.data);
							t.renderer.setPosition (spawnX2, spawnY2);
							t.renderer.setFlag (8);
							if (actionState == 9) {
								t.renderer.setAction (16);
								t.target = skillSlots[0];
								if (skillSlots[0].type == SkillType.SK_T_LIVEOUTOFHERO) {
									t.kind = 2;
									t.renderer.setFlag (8);
								}
							} else {
								t.renderer.setAction (17);
								t.target = skillSlots[1];
								if (skillSlots[1].type == SkillType.SK_T_LIVEOUTOFHERO) {
									t.kind = 2;
									t.renderer.setFlag (8);
								}
							}
							GameScreen.instance.addEffect (t);
						}
					}
				}

			}
			break;
		case 7:
			boolean flag = false;
			// Walking is interrupted when the cooldown is over and the selected sprite is in
			// range; the unit locks onto it and attacks.
			if (stats[33] <= 0 && GameScreen.selectedSprite != null) {
				int myX = xPos >> 8;
				int myY = yPos >> 8;
				int tX = GameScreen.selectedSprite.xPos >> 8;
				int tY = GameScreen.selectedSprite.yPos >> 8;
				int distSq = MathUtil.power (myX - tX, 2) + MathUtil.power (myY - tY, 2);
				int rangeSq = sightRange * sightRange;
				if (distSq <= rangeSq) {
					target6 = GameScreen.selectedSprite;
					lockedTarget = target6;
					int dir = directionTo (target6);
					setFacing (dir);
					setActionState (8, dir);
					flag = true;
				}
			}
			if (!flag) {
				tickCooldown();
				if (routeX == null || routeY == null) {
					setActionState (6, facing);
				}
				// The cursor advances by stepSize, clamped to the end. With pathLength 50,
				// pathIndex 48 and step 3, it lands on 50; the next tick finds no room and returns
				// to idle.
				if (pathLength > pathIndex) {
					pathIndex += stepSize;
					if (pathIndex > pathLength) {
						pathIndex = pathLength;
					}
				} else {
					pathState = 1;
					pathIndex = pathLength;
					setActionState (6, facing);
				}
				tickCounter += 1;
				// Facing comes from the next sample. A purely vertical move keeps the current left
				// or right half (4/6 or 5/7) and picks up or down within it.
				if (tickCounter > 6) {
					tickCounter = 0;
					if (pathIndex < routeX.length - 1) {
						if (routeX[pathIndex] > routeX[pathIndex + 1]) {
							if (routeY[pathIndex] > routeY[pathIndex + 1]) {
								setFacing (4);
							} else if (routeY[pathIndex] <= routeY[pathIndex + 1]) {
								setFacing (6);
							}
						} else if (routeX[pathIndex] == routeX[pathIndex + 1]) {
							if (routeY[pathIndex] > routeY[pathIndex + 1]) {
								if (facing == 5 || facing == 7) {
									setFacing (5);
								} else if (facing == 4 || facing == 6) {
									setFacing (4);
								}
							} else if (routeY[pathIndex] <= routeY[pathIndex + 1]) {
								if (facing == 5 || facing == 7) {
									setFacing (7);
								} else if (facing == 4 || facing == 6) {
									setFacing (6);
								}
							}
						} else if (routeX[pathIndex] < routeX[pathIndex + 1]) {
							if (routeY[pathIndex] > routeY[pathIndex + 1]) {
								setFacing (5);
							} else if (routeY[pathIndex] <= routeY[pathIndex + 1]) {
								setFacing (7);
							}
						}
					}
				}
				if (pathIndex <= routeX.length - 1 && pathIndex >= 0) {
					// A sample with a zero coordinate leaves the position unchanged.
					if (routeX[pathIndex] != 0 && routeY[pathIndex] != 0) {
						setPosition (routeX[pathIndex], routeY[pathIndex]);
					}
				}
			}
			break;
		}
		return false;
	}

	/**
	 * Uses the same quadrant rule as directionTo, but x and y are compared directly with xPos and
	 * yPos, so they must be in the same fixed-point units.
	 */
	public int pickCost(int x, int y) {
		int myX;
		int myY;
		int killer;
		int tile;
		myX = (xPos << 8);
		myY = (yPos << 8);
		killer = (x << 8);
		tile = (y << 8);
		return myX > killer ? (myY > tile ? 4 : 6) : (myY > tile ? 5 : 7);
	}

	@Override
	public boolean tickActions() {
		// tickState runs only when the base actions report true, and that result is returned.
		if (super.tickActions()) {
			tickState();
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Runs A* from the unit's tile to the tile holding pixel (x, y), then samples the path once
	 * per pixel into routeX/routeY. It refuses in skill or death states, while bouncing, while
	 * buff row 7 or 2 runs, during a knockback path, or while already running. A target off the
	 * map does nothing. A target tile with rawType <= 0 goes to pressRight instead.
	 */
	@Override
	public void pathfindTo(int x, int y) {
		if (!pathEnabled) return;
		if (actionState == 9 || actionState == 10) return;
		if (actionState == 20 || actionState == 21) return;
		if (bouncing || (buffs[7][0] > 0)
				|| buffs[2][0] > 0 || knockPathX != null
				|| pathPending) return;
		pathPending = true;
		if (pathShape == null) pathShape = new Path();
		else pathShape.reset();
		if (pathPoints == null) {
			pathPoints = new Vector();
		} else {
			pathPoints.clear();
		}
		if (pathNodes == null) {
			pathNodes = new Vector();
		} else {
			pathNodes.clear();
		}
		if (pathCells == null) {
			pathCells = new Vector();
		} else {
			pathCells.clear();
		}
		if (pathFinder == null) pathFinder = TreeMultimap.create();
		else pathFinder.clear();
		boolean found = false;
		// map cells are 10 pixels wide
		short startX = (short) ((xPos >> 8) / 10);
		short startY = (short) ((yPos >> 8) / 10);
		short endX = (short) (x / 10);
		short endY = (short) (y / 10);
		if (startX == endX && endY == startY) {
			pathPending = false;
			return;
		} else if (endX < 0 || endY < 0) {
			pathPending = false;
			return;
		} else if (endX >= GameScreen.hud2.map.tiles.length
				|| endY >= GameScreen.hud2.map.tiles[endX].length) {
			pathPending = false;
			return;
		} else if (GameScreen.hud2.map.tiles[endX][endY].rawType <= 0) {
			GameScreen.instance.pressRight (x, y);
			pathPending = false;
			return;
		}
		short aposX = startX, aposY = startY;
		Tile[][] map = GameScreen.hud2.map.tiles;
		// Resets the per-tile search state. offsetX/Y hold the tile's own cell, visible marks the
		// open list and blocked the closed list, next is the parent, startTime the cost so far,
		// duration the estimate, and endTime their sum.
		for (int x1 = 0; x1 < map.length; x1++) {
			for (int y1 = 0; y1 < map[x1].length; y1++) {
				map[x1][y1].offsetX = (short) x1;
				map[x1][y1].offsetY = (short) y1;
				map[x1][y1].visible = false;
				map[x1][y1].blocked = false;
				map[x1][y1].next = null;
				map[x1][y1].endTime = 0;
				map[x1][y1].startTime = 0;
				map[x1][y1].duration = 0;
			}
		}
		pathNodes.add (map[aposX][aposY]);
		map[aposX][aposY].blocked = true;
		// A* search over the tile grid: straight steps cost 10, diagonal steps 14
		while (!found) {
			// Visits all 8 neighbours that lie inside the grid, have rawType > 0 and are not
			// closed. The upper bound uses map[0].length, so columns are assumed equal in height.
			for (short i = -1; i < 2; i++) {
				for (short ii = -1; ii < 2; ii++) {
					if ((i != 0) || (ii != 0)) {
						short j = (short) (aposX + i);
						short jj = (short) (aposY + ii);
						if (j >= 0 && jj >= 0 && j < map.length
								&& jj < map[0].length && map[j][jj].rawType > 0 && !map[j][jj].blocked) {
							if (!map[j][jj].visible) {
								// The goal ends the search as soon as it appears as a neighbour,
								// closed and appended, before it is ever taken from the open list.
								if (j == endX && jj == endY) {
									found = true;
									pathNodes.add (map[j][jj]);
									map[j][jj].blocked = true;
								}
								map[j][jj].visible = true;
								map[j][jj].next = map[aposX][aposY];
								if ((i * ii) == 0) {
									map[j][jj].startTime = map[j][jj].next.startTime + 10;
								} else {
									map[j][jj].startTime = map[j][jj].next.startTime + 14;
								}
								// The estimate is Manhattan distance × 10; from (2, 2) to goal (5,
								// 6) it is (3 + 4) × 10 = 70.
								map[j][jj].duration = (MathUtil.abs (endX - j) +
										MathUtil.abs (endY - jj)) * 10;
								map[j][jj].endTime = map[j][jj].startTime + map[j][jj].duration;
								// Open tiles are keyed by total cost in a TreeMultimap with "x|y"
								// values. Sorted keys make the first entry the cheapest; ties go
								// to the smaller string.
								pathFinder.put (Integer.valueOf (map[j][jj].endTime),
										Short.toString (j) + "|"
										+ Short.toString (jj));
							} else if (((i * ii) == 0 ? 10 : 14) + map[aposX][aposY].startTime < map[j][jj].startTime) {
								map[j][jj].next = map[aposX][aposY];
								if ((map[j][jj].offsetX - map[j][jj].next.offsetX) *
										(map[j][jj].offsetY - map[j][jj].next.offsetY) == 0) {
									map[j][jj].startTime = map[j][jj].next.startTime + 10;
								} else {
									map[j][jj].startTime = map[j][jj].next.startTime + 14;
								}
								map[j][jj].duration = (MathUtil.abs (endX - j) +
										MathUtil.abs (endY - jj)) * 10;
								map[j][jj].endTime = map[j][jj].startTime + map[j][jj].duration;
							}
						}
					}
				}
			}
			if (found) {
				break;
			}
			// If the open list empties before the goal is reached, the loop ends and the route is
			// built back from the last tile added to pathNodes.
			if (pathFinder.size() <= 0) break;
			Iterator iterator = pathFinder.entries().iterator();
			Map.Entry entry;
			if (iterator.hasNext()) {
				entry = (Map.Entry) iterator.next();
			} else {
				entry = null;
			}
			// Takes the cheapest open tile, closes it, makes it the current tile and removes that
			// exact entry.
			if (entry != null) {
				String str0 = (String) entry.getValue();
				String[] str1 = MathUtil.split (str0, "|");
				Tile tile = map[Integer.parseInt (str1[0])][Integer
						.parseInt (str1[1])];
				pathNodes.add (tile);
				tile.blocked = true;
				tile.visible = false;
				aposX = tile.offsetX;
				aposY = tile.offsetY;
				pathFinder.remove (entry.getKey(), str0);
			}
		}
		if (pathPoints != null) pathPoints.clear();
		if (pathCells != null) pathCells.clear();
		if (pathFinder != null) pathFinder.clear();
		// Parent links run from the goal back to the start, so the path is drawn goal-first
		// through the cell centres.
		Tile tile = (Tile) pathNodes.get (pathNodes.size() - 1);
		pathShape.moveTo (tile.offsetX * 10 + 5, tile.offsetY * 10 + 5);
		while (tile.next != null) {
			tile = tile.next;
			pathShape.lineTo (tile.offsetX * 10 + 5, tile.offsetY * 10 + 5);
		}
		if (pathNodes != null) pathNodes.clear();
		PathMeasure measure = new PathMeasure();
		measure.setPath (pathShape, false);
		// One sample per whole pixel of path length. Reading distances from len-1 down to 0
		// reverses the path, so routeX[0] is near the start and the last sample is the goal.
		int len = (int) measure.getLength();
		routeX = null;
		routeY = null;
		routeX = new short[len];
		routeY = new short[len];
		float[] pos = new float[2];
		float[] tan = new float[2];
		int z = 0;
		for (int i = len - 1; i >= 0; i--) {
			measure.getPosTan (i, pos, tan);
			routeX[z] = (short) pos[0];
			routeY[z] = (short) pos[1];
			z++;
		}
		pathIndex = 0;
		pathState = 1;
		pathLength = len - 1;
		GameScreen.instance.pressLeft (x, y);
		pathReady = true;
		pathPending = false;
	}

	@Override
	public void setActionState(int state, int dir) {
		if (this != GameScreen.instance.hero
				|| actionState != 20 || stats[61] <= 0) {
			super.setActionState (state, dir);
		}
	}

	@Override
	public boolean tickBuffs() {
		if (actionState != 20) {
			for (int i = 0; buffs != null && i < buffs.length; i++) {
				// Row 9 is not a timer. It advances along knockPathX/knockPathY 10 samples per tick, clamps
				// to the last sample, and clears the path once that sample is reached.
				if (i == 9) {
					if (knockPathX != null && knockPathCursor <= knockPathX.length) {
						knockPathCursor += 10;
						if (knockPathCursor >= knockPathX.length) {
							knockPathCursor = (short) (knockPathX.length - 1);
						}
						xPos = knockPathX[knockPathCursor] << 8;
						yPos = knockPathY[knockPathCursor] << 8;
						if (knockPathCursor == (short) (knockPathX.length - 1)) {
							knockPathCursor = 0;
							knockPathY = knockPathX = null;
						}
					}
				} else if (buffs[i][0] > 0) {
					short[] arr12 = buffs[i];
					arr12[0] = (short) (arr12[0] - 1);
					if (i == 3 || i == 4 || i == 8) {
						if ((buffs[i][0] + 1) % 8 == 0) {
							setStateFlags (64);
							takeHit (-buffs[i][1], false);
						}
					}
					// Row 1 is one-shot: it is cleared on the first tick, adjusts HP by minus its
					// value, and leaves the run state.
					if (i == 1) {
						buffs[i][0] = 0;
						adjustHp (-buffs[i][1]);
						exitRunState();
					}
					if (i == 5) {
						if (buffs[1][0] <= 0) {
							enterRunState();
						}
					}
				} else if (buffs[i][0] == 0) {
					// When row 5 reaches 0 it becomes -1, so the run-state exit runs only once.
					// Other rows just clear their value at 0.
					if (i == 5) {
						buffs[i][0] = -1;
						buffs[i][1] = 0;
						exitRunState();
					} else {
						buffs[i][1] = 0;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Refreshes the HUD only when levelLabel exists: HP bar, level frame, and three stat labels.
	 * Each label shows the whole value, ".", and the template hundredths modulo 100 as two digits,
	 * for example "37.50".
	 */
	public void facingSign() {
		if (GameScreen.instance.levelLabel != null) {
			GameScreen.instance.hpBar.setMax (this.stats[2]);
			GameScreen.instance.hpBar.setValue (this.stats[1]);
			GameScreen.instance.levelLabel.setValue (1);
			GameScreen.instance.levelLabel.setFrame (GameScreen.instance.lastLevel);
			GameScreen.instance.attackLabel.text = this.stats[5] + "."
					+ MathUtil.twoDigits(this.template.stats[4] % 100);
			GameScreen.instance.defenseLabel.text = this.stats[13] + "."
					+ MathUtil.twoDigits(this.template.stats[5] % 100);
			GameScreen.instance.speedLabel.text = this.stats[12] + "."
					+ MathUtil.twoDigits(this.template.stats[22] % 100);
			if (GameScreen.instance.menuButton != null) {
				GameScreen.instance.menuButton.text = "" + this.template.getStat (23);
			}
			GameScreen.instance.controlGroup.enabled = true;
		}
	}
}
