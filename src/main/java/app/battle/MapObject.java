/*
 * Gate objects kept in GameScreen.cache2. tickActions reads a gate's attributes and levelDataTable
 * entry once and registers it; facingSign sets each registered gate's animation and flags by
 * comparing SettingsStore.values[0] with its minTime and maxTime; stepCost opens a gate's panel
 * when a tap lands on it. readAnimVelocity sums the positive stepIndex values of every registered
 * gate. stepCost acts only on gates carrying flag -2147483640, which tickActions sets at
 * registration.
 */
package app.battle;

import app.game.GameScreen;
import app.game.MathUtil;
import app.screen.Camera2;
import com.valvotia.dialog.SettingsStore;
import java.util.Enumeration;
import wp.display.PaintCanvas;

/**
 * Positions are fixed point with 8 fractional bits, so ">> 8" gives pixels. Each object registers
 * itself in GameScreen.cache2 under its id, turned into a string.
 */
public final class MapObject extends Sprite {
	public int startTime;
	public int id;
	public int minTime;
	public int maxTime;
	public int speed;
	public int health;
	public int damage;
	public int range;
	public int cost;
	public int reward;
	public int level;
	public int phase;
	public int repeat;
	public int frame;
	public int origin;
	public int score;
	public int stepIndex = 0;
	public static int spawnCount = 0;
	public int stepDelay = 0;
	public int stepCount = 0;
	public static byte defaultFlag = 0;
	public byte defaultDir = defaultFlag;
	public static byte initialFlag = 1;
	private short[] tempBuffer = new short[4];
	public short[] buffer = new short[4];
	public int moveTimer = 0;
	public int pauseTimer = 0;
	public static int[][] pathTable = new int[20][4];
	public int lifeTimer = 0;
	int pending = 0;

	public static void facingSign() {
		String key;
		MapObject obj;
		for (Enumeration e = GameScreen.cache2.keys(); e.hasMoreElements(); ) {
			key = (String) e.nextElement();
			obj = (MapObject) GameScreen.cache2.get(key);
			// A threshold of -1 is disabled. The maxTime branch is tested first and needs a
			// nonzero stepDelay; values[0] 5 with minTime 3 and maxTime 8 takes the minTime
			// branch.
			if (SettingsStore.values[0] >= obj.maxTime && obj.maxTime != -1 && obj.stepDelay != 0) {
				obj.setAnimIndex(2);
				obj.setStateFlags(-2147483640);
				obj.clearStateFlags(-2147483616);
				obj.displayAnim.setSequence(1);
				// stepIndex 0 switches to animation 1; 1 to 3 set display direction 2, 1 or 0.
				switch (obj.stepIndex) {
					case 0:
						obj.setAnimIndex(1);
						break;
					case 1:
						obj.displayAnim.setDirection(2);
						break;
					case 2:
						obj.displayAnim.setDirection(1);
						break;
					case 3:
						obj.displayAnim.setDirection(0);
						break;
				}
			} else if (SettingsStore.values[0] >= obj.minTime && obj.minTime != -1) {
				obj.setAnimIndex(1);
				obj.clearStateFlags(-2147483616);
				// Every gate passing this branch calls setFollowTarget, so the camera ends on the
				// last one enumerated.
				Camera2.setFollowTarget(obj);
			}
		}

	}

	public static short readAnimVelocity() {
		short total = 0;
		String key;
		MapObject obj;
		for (Enumeration e = GameScreen.cache2.keys(); e.hasMoreElements(); ) {
			key = (String) e.nextElement();
			obj = (MapObject) GameScreen.cache2.get(key);

			if (obj.stepIndex > 0) {
				total = (short) (obj.stepIndex + total);
			}
		}

		return total;
	}

	@Override
	public final void reset() {
		super.reset();
		this.stateFlags = 2056;
		// The assignment drops the one-time setup flag super.reset set; tickActions needs it to
		// read the gate's parameters and register it in cache2.
		this.setStateFlags(1074266112);
	}

	public final void stepCost(int x, int y) {
		short s;
		s = SettingsStore.values[0];
		// Box 1 is the tap area; x is a screen coordinate, so camX is added to test it in world
		// space.
		this.readBox(1, this.tempBuffer);
		this.readBox(2, this.buffer);
		if (MathUtil.boxContains(this.tempBuffer, Camera2.camX + x, y))
			if (this.hasStateFlag(-2147483640)) {
				Camera2.setFollowTarget(this);
				// A minTime of 1 opens regardless of values[0]. The panel goes to the gate's
				// screen position, world pixels minus camX.
				if (s >= this.minTime || this.minTime == 1) {
					GameScreen.configPage = this;
					GameScreen.inDragMode = true;
					GameScreen.instance.refreshPanelPair((int) (xPos >> 8) - Camera2.camX, (int) (yPos >> 8));
				} else {
					GameScreen.logMessage("关卡未开启！！！");
				}
			}
	}

	@Override
	public final void drawSprite(PaintCanvas g) {
		if (this.displayAnim != null) {
			this.displayAnim.setPosition(xPos >> 8, yPos >> 8);
			this.displayAnim.updateFrame();
			this.displayAnim.draw(g);
		}
	}

	@Override
	public final boolean tickActions() {
		super.tickActions();
		if (this.hasStateFlag(1074266112)) {
			// One-time read of the gate's attributes; origin keeps the animation id the gate
			// started with.
			this.minTime = this.readAttr((short) 16399);
			this.maxTime = this.readAttr((short) 16400);
			this.startTime = this.readAttr((short) 16401);
			this.id = this.readAttr((short) 16402);
			this.speed = this.readAttr((short) 16405);
			this.health = this.readAttr((short) 16406);
			this.damage = this.readAttr((short) 16407);
			this.range = this.readAttr((short) 16408);
			this.cost = this.readAttr((short) 16403);
			this.reward = this.readAttr((short) 16410);
			this.repeat = this.readAttr((short) 16411);
			this.phase = this.readAttr((short) 16404);
			this.level = this.readAttr((short) 16409);
			this.frame = this.readAttr((short) 16412);
			this.score = this.readAttr((short) 16414);
			this.origin = this.animId;
			this.setStateFlags(-2147483640);
			// When the entry exists it supplies stepIndex, stepDelay and stepCount; otherwise they
			// stay 0, which keeps the gate out of facingSign's maxTime branch.
			if (GameScreen.levelDataTable.get(this.id) != null) {
				this.stepIndex = ((Triple) GameScreen.levelDataTable.get(this.id)).first;
				this.stepDelay = ((Triple) GameScreen.levelDataTable.get(this.id)).second;
				this.stepCount = ((Triple) GameScreen.levelDataTable.get(this.id)).third;
			}

			// Keyed by the id as a string; a later gate with the same id replaces the earlier
			// entry.
			GameScreen.cache2.put(String.valueOf(this.id), this);
			this.clearStateFlags(1074266112);
		}

		return true;
	}


}
