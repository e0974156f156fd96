/*
 * Models one battle actor and the static state its kind shares: position and motion in 8-bit fixed
 * point (pixel = xPos >> 8), an Animation2 for drawing and hit boxes, a stats array, timed buffs
 * and floating damage text. Each tick the caller drives tickState and tickActions, which run the
 * action state machine and animation-frame events, then applyMotion or updateCollision to move
 * against the tile map, and then the draw* methods. Per-actor data lives in rows of Assets.attrs,
 * reached through boundSlot or, when that is negative, slotIndex; readAttr and writeAttr keep the
 * fields and the row in step. The static boxA/boxB scratch arrays, the inventory grid and the
 * camera mode are shared by every sprite, so a result written into them is only good until the
 * next call that reuses them. setActionState calls changeAction before it picks an animation, so
 * prevAction already holds the old state when per-state setup runs.
 */
package app.battle;

import app.game.Assets;
import app.game.DebugLog;
import app.game.GameScreen;
import app.game.MathUtil;
import app.input.Input;
import app.screen.Camera2;
import app.screen.ScreenEffects;
import app.sound.SoundManager;

import com.google.common.collect.TreeMultimap;
import com.valvotia.dialog.SettingsStore;
import com.valvotia.animation.Animation2;
import com.valvotia.map2.MapRenderer;
import com.valvotia.map2.Tile;
import com.valvotia.map2.TileMap;
import com.valvotia.item.Item;
import com.valvotia.item.TextTable;
import com.valvotia.ui.Atlas;
import com.valvotia.ui.Rect2;

import wp.ui.display.GameView;
import wp.display.PaintCanvas;

import android.graphics.Path;
import android.graphics.PathMeasure;

import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Instances are built through GameScreen.createActor and spawn, then bound to an attribute row
 * with bindToSlot or given a slotIndex before reset runs.
 */
public class Sprite {
	/**
	 * setLevel(1) sets the count of the first 17 entries to 1, so this pool needs at least 17
	 * entries once it is non-null.
	 */
	static Item[] effectPool;
	/**
	 * Packed camera request read by updateCamera: the low byte sets the vertical offset, the
	 * second byte sets the horizontal lead, and bits 25 to 30 lock or pin the view. updateCamera
	 * sets it back to 0 unless a lock bit is set, so a plain request lasts one frame.
	 */
	public static int cameraMode;
	/**
	 * Fixed camera coordinates used by updateCamera in place of the sprite's own position while
	 * the matching lock bit of cameraMode is set.
	 */
	public static int cameraLockX;
	public static int cameraLockY;
	/**
	 * Inventory size and grid, indexed [page][row][col]; findFreeSlot and canStoreItem scan the
	 * pages first, then the rows, then the columns, and treat a null cell as free.
	 */
	public static int inventoryCols;
	public static int inventoryRows;
	public static Item[][][] inventory;
	/**
	 * Once set, applyNumberStyle returns at once for every sprite, so the number style is applied
	 * at most once until something clears this.
	 */
	public static boolean labelShown;
	/**
	 * Animation indices per action state; the second index is a column chosen by setActionState
	 * and setFacing. Rows hold zero to two entries, so any state read at column 1, as modes 4 and
	 * 5 do, needs a two-entry row.
	 */
	public static final int[][] frameTable = { new int[1], { 1 }, new int[1],
			{ 4 }, { 3, 3 }, new int[0], { 0, 1 }, { 2, 3 }, { 4, 5 },
			{ 6, 7 }, { 8, 9 }, { 4 }, new int[1], { 1 }, { 2 }, { 4 },
			{ 2 }, { 3 }, { 12, 13 }, { 3 }, { 14, 15 }, { 10 }, new int[1],
			{ 1 }, { 3 }, { 2 }, new int[1], { 1 }, { 2 }, { 2 }, { 5 }, { 6 },
			{ 3 }, { 4 } };
	/**
	 * Step per direction code, filled in the static block. Code 0 gives (0,-4), 2 gives (4,0), 4
	 * gives (0,4) and 6 gives (-4,0); the odd codes are diagonals of 3 on each axis. tickState
	 * shifts them left by 8 to get a fixed-point velocity.
	 */
	static final byte[] dirOffsetX = new byte[8];
	static final byte[] dirOffsetY = new byte[8];
	/**
	 * Counter decremented in setActionState when state 4 is entered with the mirrored state bit
	 * set. It stops being decremented once it is below zero, so the lowest value it can reach is
	 * -1.
	 */
	public static int spawnCounter = 0;
	public static int lives = 0;
	/**
	 * Shared scratch boxes of {left, top, right, bottom}. readBox, toScreenBox, overlaps and the
	 * draw methods write into them, so copy a result before calling another method that uses them.
	 */
	public static short[] boxA = new short[4];
	public static short[] boxB = new short[4];
	public static final byte[] rewardTypes = { 2, 3, 8, 9, 7 };
	static int[] pairBuffer = new int[2];
	/**
	 * One item id per drop roll of spawnDrops, used to reject an id that an earlier roll in the
	 * same batch already produced. stats[64] must not exceed its five entries.
	 */
	public static int[] droppedIds = new int[5];
	static Rect2 dropArea = new Rect2(0, 0, 0, 0);
	/**
	 * Angle for each facing 0 to 3 (192, 64, 0, 128); tickState builds the same mapping inline
	 * when it tests whether the hero is nearby.
	 */
	public static final short[] facingAngles = { 192, 64, 0, 128 };
	public static byte stateOff = 0;
	public static byte stateOn = 1;
	/**
	 * Thirty-one scale steps that rise from 1.05 to 1.8 and fall back to 1.05.
	 */
	public static float[] pulseScales = { 1.05F, 1.1F, 1.15F, 1.2F, 1.25F, 1.3F, 1.35F, 1.4F, 1.45F, 1.5F, 1.55F,
			1.6F, 1.65F, 1.7F, 1.75F, 1.8F, 1.75F, 1.7F, 1.65F, 1.6F, 1.55F, 1.5F, 1.45F, 1.4F, 1.35F, 1.3F, 1.25F,
			1.2F, 1.15F, 1.1F, 1.05F };
	/**
	 * Copied into GameView.zoomScales by takeHit when a critical hit lands on a sprite other than
	 * the hero and crit zoom is on.
	 */
	public static float[] zoomTable = { 1.05F, 1.1F, 1.09F, 1.07F, 1.05F, 1.03F, 1.01F };
	public static boolean critFocus = false;
	/**
	 * Page of the slot most recently found by canStoreItem.
	 */
	public static int lastPage = 0;
	public static int slotLimit = 6;
	public static int inventoryPages = 1;
	static short[] pointBuffer = new short[2];

	static {
		// Only nonzero offsets are assigned; every other entry keeps the default 0, so for example
		// code 2 has no vertical step and code 0 no horizontal step.
		Sprite.dirOffsetX[1] = 3;
		Sprite.dirOffsetX[2] = 4;
		Sprite.dirOffsetX[3] = 3;
		Sprite.dirOffsetX[5] = -3;
		Sprite.dirOffsetX[6] = -4;
		Sprite.dirOffsetX[7] = -3;
		Sprite.dirOffsetY[0] = -4;
		Sprite.dirOffsetY[1] = -3;
		Sprite.dirOffsetY[3] = 3;
		Sprite.dirOffsetY[4] = 4;
		Sprite.dirOffsetY[5] = 3;
		Sprite.dirOffsetY[7] = -3;
	}

	public Animation2 hitAnim;
	public boolean active;
	/**
	 * Fixed-point position with 8 fractional bits: xPos 12800 is pixel 50. Everything that draws
	 * or reads tiles shifts right by 8 first.
	 */
	public int xPos;
	public int yPos;
	/**
	 * Position recorded by reset as the point the sprite was spawned at.
	 */
	public int spawnX;
	public int spawnY;
	/**
	 * Velocity and acceleration in the same fixed-point units per tick. applyMotion adds velocity
	 * to position and then acceleration to velocity, each passed through scaleSpeed first.
	 */
	public float velX;
	public float velY;
	public float accelX;
	public float accelY;
	public int sheetId;
	/**
	 * Current action state. Set it only through changeAction or setActionState, which also record
	 * prevAction, stats[25] and stats[26], and write attribute key 3.
	 */
	public int actionState;
	/**
	 * Index into Assets.animations for displayAnim. At -1 reset creates no animation and
	 * tickFrames skips the frame step.
	 */
	public int classIndex;
	public int animId;
	public int lastAnimId;
	/**
	 * While above zero, takeHit and tryHit ignore hits; tickStun counts it down to 0.
	 */
	public int hitCooldown;
	/**
	 * Blocks the dodge roll in tryHit. startBounce and action state 20 set it, and most other
	 * states clear it in setActionState.
	 */
	public boolean hasPendingHit;
	/**
	 * Only the low 30 bits are ever stored: setStateFlags, clearStateFlags and hasStateFlag mask
	 * their argument with 0x3fffffff, so the top two bits of the int constants passed in have no
	 * effect.
	 */
	public int stateFlags;
	/**
	 * Reset to 0 by changeAction; in state 98 it counts the ticks spent waiting at a route
	 * waypoint.
	 */
	public int actionTicks;
	/**
	 * Destination that state 122 walks toward before returning to state 0.
	 */
	public int attackX;
	public int attackY;
	public int extraParam;
	/**
	 * Scripted playback for state 121: pendingAnimId is played once when animRepeats is 0,
	 * animPhase counts the runs left, and loopAnim decides whether the sprite then returns to
	 * state 0 or holds the last frame.
	 */
	public int pendingAnimId;
	public int animRepeats;
	public int animPhase;
	public boolean loopAnim;
	public int tagValue;
	/**
	 * Bit 2 is the airborne mark tested by isAirborne and set or cleared by the helpers below; bit
	 * 8 stops the tile-checked movement in applyMotion.
	 */
	public int moveFlags;
	/**
	 * One-shot offset added to the velocity for a single applyMotion call and then cleared;
	 * tickActions writes pendingDx for sprites whose type flag bit 1 is set, so the step is
	 * tile-checked.
	 */
	public int pendingDx;
	public int pendingDy;
	public int auxX;
	public int auxY;
	public int auxZ;
	public boolean routeBlocked;
	/**
	 * Also supplies the hit boxes: cells 0 to 3 are the body box and cells 4 to 7 the second box,
	 * both relative to the sprite position.
	 */
	public Animation2 displayAnim;
	/**
	 * Slot in the GameScreen actor list, or -1 while unbound; bindToSlot only binds while it is
	 * negative.
	 */
	public int actorIndex;
	/**
	 * Row in Assets.attrOffsets that holds this sprite's attributes; when negative, readAttr and
	 * toScreenBox fall back to the slotIndex row.
	 */
	public int boundSlot;
	/**
	 * Index into Assets.classIds, objectTypes and typeFlags, so type flags are shared by every
	 * sprite of the same object kind.
	 */
	public int objectId;
	public int spriteType;
	public int flags;
	/**
	 * Results of the tile probe in updateCollision, all cleared at the start of each probe; only
	 * the gameMode 4 airborne path sets them.
	 */
	public boolean onHazard;
	public boolean wallAhead;
	public boolean wallAheadSolid;
	public boolean wallAheadHigh;
	public boolean wallBehind;
	public boolean wallBehindSolid;
	public boolean ceilingAbove;
	public boolean onGround;
	public boolean groundSolid;
	public boolean groundCenter;
	public boolean groundFront;
	public boolean groundBack;
	int pendingDelay;
	boolean pendingFlag;
	/**
	 * Held sprite; dropHeld and releaseAnim clear it, and reset sets it to null.
	 */
	public Sprite target;
	Animation2 selectedMarker;
	Animation2 fxAnim;
	public int targetX;
	public int targetY;
	/**
	 * Route used by state 98 as groups of five ints: the waypoint's actor type, an animation index
	 * (used when at least 0), the wait ticks, the facing, and the next waypoint type (-1 ends the
	 * route). routeIndex steps through it by 5.
	 */
	public int[] routeData;
	public boolean returning;
	public int routeIndex;
	boolean initDone;
	/**
	 * Set again by setActionState: 0x1000000 for states 6, 16 and 18, otherwise 0x10000.
	 */
	public int moveMask;
	/**
	 * Facing codes: 2 and 3 track the left/right sign held in the state flags, and 4 to 7 are
	 * diagonal facings that setFacing handles separately.
	 */
	public int facing;
	public int prevFacing;
	public int prevAction;
	/**
	 * Column of frameTable used when entering state 3.
	 */
	public byte variant;
	/**
	 * Index of this sprite's key-frame track in the current cutscene, or -1 when it is not
	 * following one.
	 */
	public int cutscenePath;
	public byte[][] frameBytes;
	public byte[][] frameBytesAlt;
	public short groupId;
	public byte[] extraBytes;
	public boolean scriptDisabled;
	public int defaultCameraMode;
	int cameraY;
	/**
	 * Knock-back track built by applySkill and applyBuffsFrom, one sample per pixel of path
	 * length; a new track is built only while knockPathX is null.
	 */
	public short[] knockPathY;
	public Animation2 overlayAnim;
	Animation2 numberAnim;
	Animation2 labelAnim;
	/**
	 * tryHit can dodge only while this is above zero; dodgeUsed records that a dodge happened.
	 */
	protected short dodgeCharges;
	public boolean dodgeUsed;
	/**
	 * tickState counts guardTimer down and zeroes guardValue when it runs out; a dodge needs the
	 * timer at 0 and the value not negative.
	 */
	public short guardValue;
	public short guardTimer;
	/**
	 * Doubles the next hit taken in takeHit, which then clears it.
	 */
	public boolean isCritical;
	public Animation2 shadowAnim;
	/**
	 * Fourteen effect rows: column 0 is the trigger chance in percent, column 1 is copied to
	 * buffs[i][0] (the countdown tickBuffs lowers) and column 2 to buffs[i][1]. buffs must be
	 * allocated before any effect can trigger.
	 */
	public short[][] buffTemplate;
	public short[][] buffs;
	/**
	 * Fourteen effect animations, created lazily by setEffectAnim and indexed by effect slot.
	 */
	public Animation2[] effectAnims;
	public short[] knockPathX;
	Rect2 occupiedArea;
	/**
	 * Scratch state for pathfindTo, allocated on first use and cleared on each search; pathFinder
	 * is the open set keyed by estimated total cost.
	 */
	public Vector pathPoints;
	public Vector pathNodes;
	public Vector pathCells;
	public TreeMultimap<Integer, String> pathFinder;
	public Path pathShape;
	/**
	 * Pixel route from pathfindTo, one entry per pixel of path length, with index 0 nearest the
	 * start.
	 */
	public short[] routeX;
	public short[] routeY;
	public short nextCommand = 0;
	public byte commandType = 0;
	int commandArg = 0;
	public short zIndex = 0;
	public int stateParam = 0;
	/**
	 * When true, updateCollision does not clamp the sprite to the map edges.
	 */
	public boolean ignoreBounds = false;
	public float driftX = 0.0F;
	public float driftY = 0.0F;
	/**
	 * While above zero, tickFrames spends the tick counting it down instead of advancing the
	 * animation.
	 */
	public int sleepTicks = 0;
	public boolean frozen = false;
	public short linkedId = -1;
	public byte teamId = -1;
	public int extraValue = 0;
	public boolean isVisibleFlag = false;
	public boolean mirrored = false;
	public Animation2 auraAnim = null;
	public int slotIndex = -1;
	/**
	 * Numeric attributes by index. Among those used here: 1 and 2 are HP and max HP, 3 and 4 a
	 * second bar that absorbs damage first, 7 and 15 the progress and threshold checked by
	 * checkReady, 11 the dodge chance, 19 the level, 25 and 26 the new and previous action, and
	 * 55, 56 and 64 the drop table, drop chance and drop count.
	 */
	public int[] stats = new int[67];
	public int statCount = 0;
	/**
	 * Cleared to 0 by reset.
	 */
	public int[] hitCounters = new int[43];
	boolean holdActive = false;
	int holdTicks = 0;
	public boolean locked = false;
	public int cutsceneStep = 0;
	public short subType = 0;
	public Vector pendingEffects = new Vector<>();
	/**
	 * Parameters for queued actions: [0] picks the frameTable column for state 5; tickActions uses
	 * [1] as wait frames, [3] as attack, [4] as delay and [5] as bounce amount.
	 */
	public int[] stateParams = new int[6];
	public int stateParamCount = 0;
	byte fxTypeSpare = 0;
	/**
	 * Floating text entries as Object[] {text, counter, kind, x, y, per-character counters};
	 * addFloatText appends and drawMessages animates and removes them.
	 */
	Vector messages = new Vector<>();
	public int colorIndex = -1;
	public boolean shown = false;
	/**
	 * Makes spawnDrops run its roll only once per life; reset clears it.
	 */
	boolean spawnedDrops = false;
	public boolean markedForRemoval = false;
	private short[] tmpBoxA = new short[4];
	private short[] tmpBoxB = new short[4];
	public int labelX = 0;
	public int labelY = 0;
	public short knockPathCursor = 0;
	public Animation2 critAnim = null;
	public boolean critShown = false;
	public Animation2 extraAnim = null;
	public Sprite linkedSprite = null;
	/**
	 * Vertical draw offset in pixels that updateBounce animates; negative values lift the sprite,
	 * and the draw methods add it to y.
	 */
	public float bounceOffset = 0.0F;
	public float bounceVel = 0.0F;
	public boolean bouncing = false;
	public int bounceCount = 0;
	public float bounceAccel = 0.0F;
	/**
	 * Scale used while scaled is true.
	 */
	public float scaleX = 0.0F;
	public float scaleY = 0.0F;
	public boolean scaled = false;
	/**
	 * Array returned by findFreeSlot and reused on every call, so callers must read the page, row
	 * and column before searching again.
	 */
	int[] slotResult = { -1, -1, -1 };
	public int slotPage = 0;
	public int slotRow = 0;
	public int slotCol = 0;
	public boolean slotFull = false;
	/**
	 * Route cursor set by pathfindTo: routeSlot starts at 0, routeEnd is the last index, routeDir
	 * is 1, and routeReady marks a fresh route.
	 */
	public boolean routeReady = false;
	public int routeSlot = 0;
	public int routeEnd = 0;
	public int routeStart = 0;
	public int routeDir = 0;
	public boolean pathEnabled = true;
	/** Lane (row of TileMap.pathX/pathY) and step along it of sprites that walk a map path. */
	public int pathRoute;
	public int pathPos;
	/** HP regenerated per tick (stats[63] / 16) and its fractional carry. */
	public float regenRate;
	public float regenAccum;
	/** The HP bar shows for barTimer draws after a hit. */
	public boolean showBar;
	public int barTimer;
	static final int BAR_FRAMES = 60;
	/** Set to 2 while the sprite is inside a pulse tower's ring (Tower behaviour 3). */
	public int hitMark;
	/** Side (0 or 1) a knocked-back sprite is thrown to, set with the kick velocity. */
	public byte knockDir;
	/**
	 * Frames left of the two timed effects Unit.startEffect starts: effect 1 (shock) shortens
	 * cooldowns, effect 2 (power) raises damage.
	 */
	public int effect1Timer;
	public int effect2Timer;
	/** EntityUpdater slot of the homing entity that claimed this sprite as its target, or -1. */
	public int ownerIndex = -1;
	/** Row of Assets.characterNames that prefixes this sprite's dialogue lines, or -1. */
	public int nameIndex = -1;

	public static void clearCritFocus() {
		Sprite.critFocus = false;
	}

	// Keeps the sprite inside the 800px wide band around the camera focus.
	private void clampToCameraBounds() {
		short edge;
		// The edge used is the box side toward the facing: cells[0] when the sign is 1, cells[2]
		// when it is -1.
		if (this.facingSign() == 1) {
			edge = this.displayAnim.cells[0];
		} else {
			edge = this.displayAnim.cells[2];
		}
		// The shift binds after the additions, so the whole sum is converted to fixed point. With
		// viewWidth 1000 and edge -20 the left limit is (600 + 20) << 8. The stop applies only
		// while moving toward that edge.
		if (this.xPos <= Camera2.viewWidth - 400 + Math.abs(edge) << 8 && this.velX <= 0.0f) {
			final int left = Camera2.viewWidth - 400;
			this.xPos = Math.abs(edge) + left << 8;
			this.accelX = 0.0f;
			this.velX = 0.0f;
		} else if (this.xPos >= Camera2.viewWidth + 400 - Math.abs(edge) << 8 && this.velX >= 0.0f) {
			this.xPos = Camera2.viewWidth + 400 - Math.abs(edge) << 8;
			this.accelX = 0.0f;
			this.velX = 0.0f;
		}
	}

	/**
	 * Bit 2 of moveFlags; applyMotion and updateCollision use the tile-checked path only while it
	 * is set.
	 */
	private void markAirborne() {
		this.moveFlags |= 2;
	}

	private void clearAirborne() {
		this.moveFlags &= ~2;
	}

	private boolean isAirborne() {
		return (this.moveFlags & 0x2) != 0x0;
	}

	/**
	 * Moves the sprite one tick; per-axis tile checks apply only to sprites whose type flag bit 1
	 * is set while bit 2 of moveFlags is set.
	 */
	final void applyMotion() {
		if (this.hasFlagBit(1) && this.isAirborne()) {
			// With moveFlags bit 8 set the sprite neither moves nor accelerates on this path,
			// although the pending offsets are still cleared.
			if ((this.moveFlags & 0x8) == 0x0) {
				// Tiles are 32 pixels square: pixel (70, 40) lies in tile (2, 1).
				final int tileX = (this.xPos >> 8) / 32;
				final int tileY = (this.yPos >> 8) / 32;
				// The pending offset is added to the velocity for this step only, and the sum is
				// scaled the same way as the velocity.
				final int dx = (int) this.scaleSpeed(this.velX + this.pendingDx);
				final int dy = (int) this.scaleSpeed(this.velY + this.pendingDy);
				final int nextTileX = (this.xPos + dx >> 8) / 32;
				final int nextTileY = (this.yPos + dy >> 8) / 32;
				// X and Y are tested separately, each against the tile in the current row or
				// column, so a blocked axis leaves the other free to move and the sprite slides
				// along a wall. A step is allowed only into tile type 0, and only inside the
				// camera limits when those are on.
				if (nextTileX >= 0
						&& nextTileX < TileMap.getInstance().width
						&& TileMap.getInstance().tileTypes[tileY * TileMap.getInstance().stride + nextTileX] == 0
						&& (!Camera2.boundsEnabled || nextTileX * 32 + (dx >> 8) >= Camera2.limits[0]
								&& nextTileX * 32 + (dx >> 8) <= Camera2.limits[2])) {
					this.xPos += dx;
				}
				if (nextTileY >= 0 && nextTileY < TileMap.getInstance().height
						&& TileMap.getInstance().tileTypes[tileX + TileMap.getInstance().stride * nextTileY] == 0) {
					this.yPos += dy;
				}
				// Velocity is updated after the position, so a change of acceleration takes effect
				// on the next tick.
				this.velX += this.scaleSpeed(this.accelX);
				this.velY += this.scaleSpeed(this.accelY);
			}
		} else {
			this.xPos = (int) (this.xPos + this.scaleSpeed(this.velX + this.pendingDx));
			this.yPos = (int) (this.yPos + this.scaleSpeed(this.velY + this.pendingDy));
			this.velX += this.scaleSpeed(this.accelX);
			this.velY += this.scaleSpeed(this.accelY);
		}
		// Cleared on both paths, so an offset from tickActions lasts exactly one call.
		this.pendingDx = 0;
		this.pendingDy = 0;
	}

	// Mirrors the collision boxes and motion when the sprite turns around.
	private void reverseMotion() {
		final short left = this.displayAnim.cells[0];
		final short right = this.displayAnim.cells[2];
		// Moving by left + right keeps the box over the same pixels after its sides are mirrored.
		// For cells -10 and 30 the box spans x-10..x+30; after the flip the cells are -30 and 10,
		// and x moves by 20, so the span is unchanged.
		this.xPos += left + right << 8;
		this.displayAnim.setTransform(0, -right);
		this.displayAnim.setTransform(2, -left);
		final short top = this.displayAnim.cells[8];
		final short bottom = this.displayAnim.cells[9];
		this.displayAnim.setTransform(8, -top);
		this.displayAnim.setTransform(9, -bottom);
		final short tl = this.displayAnim.cells[4];
		final short bl = this.displayAnim.cells[6];
		this.displayAnim.setTransform(4, -tl);
		this.displayAnim.setTransform(6, -bl);
		// The facing sign flips last, after the boxes, and velocity and acceleration are negated
		// so motion keeps its direction on screen.
		this.setFacingDirection(-this.facingSign());
		this.velX = -this.velX;
		this.accelX = -this.accelX;
	}

	/**
	 * High attribute of the current frame, used by tickActions as a horizontal step in pixels on
	 * key frames.
	 */
	private int readAnimDelta() {
		return this.displayAnim.getAttrHigh(this.animId, this.displayAnim.getSequenceIndex());
	}

	/**
	 * Low attribute of the current frame, an event code that tickActions maps to shake, tint,
	 * flash or fade.
	 */
	private int readAnimEvent() {
		return this.displayAnim.getAttrLow(this.animId, this.displayAnim.getSequenceIndex());
	}

	/**
	 * Divides motion by 3 while the animation is mirrored (enterRunState) or the global halfSpeed
	 * is on: 768 becomes 256.
	 */
	private float scaleSpeed(final float value) {
		return (this.displayAnim.mirrored || Animation2.halfSpeed) ? (value / 3.0f) : value;
	}

	/**
	 * Clones the template actor registered for typeIdx into a fresh actor; startX or startY of -1
	 * copies the template's coordinate. Returns null when no actor can be created or the type has
	 * no template.
	 */
	public static Sprite spawn(final int typeIdx, final int startX, final int startY) {
		Sprite slot = null;
		GameScreen.selectUnitType(typeIdx);
		final Sprite temp = GameScreen.createActor(-1, true);
		if (temp != null) {
			if (GameScreen.actorSlots[typeIdx] != -1) {
				final Sprite tSlot = GameScreen.actors[GameScreen.actorSlots[typeIdx]];
				if (startX == -1) {
					temp.xPos = tSlot.xPos;
				} else {
					temp.xPos = startX;
				}
				if (startY == -1) {
					temp.yPos = tSlot.yPos;
				} else {
					temp.yPos = startY;
				}
				temp.sheetId = tSlot.sheetId;
				temp.flags = tSlot.flags;
				temp.objectId = tSlot.objectId;
				temp.animId = tSlot.animId;
				temp.spriteType = tSlot.spriteType;
				// A negative objectId gives classIndex -1, so reset creates no animation for the
				// clone.
				temp.classIndex = (temp.objectId < 0) ? -1
						: (int) Assets.classIds[temp.objectId];
				if (tSlot.hasStateFlag(-2147483584)) {
					temp.isVisibleFlag = true;
					temp.setStateFlags(-2147483584);
				}
				if (tSlot.hasStateFlag(-2147483520)) {
					temp.mirrored = true;
					temp.setStateFlags(-2147483520);
				}
				// Facing is set to right before reset so the animation it restarts faces right;
				// slotIndex is assigned after reset because reset sets it to -1.
				temp.setFacingDirection(1);
				temp.reset();
				temp.slotIndex = typeIdx;
				if (temp.animId != -1) {
					temp.setAnimIndexFlip(temp.animId);
				}
				temp.setStateFlags(-2147483640);
				temp.setStateFlags(-2147483644);
				slot = temp;
			} else {
				// Without a template the new actor is paused at once and null is returned.
				temp.setPaused(false);
			}
		}
		return slot;
	}

	/**
	 * The low byte of key is an offset into the slot's attribute row; a negative slot reads as 0.
	 */
	private static short readTableShort(final int key, final int slot) {
		return (slot < 0) ? 0
				: Assets.attrs[(key & 0xFF) + Assets.attrOffsets[slot]];
	}

	/**
	 * Queues a floating number above the sprite in screen coordinates. Kinds 0 and 1 shift left by
	 * half the text width plus up to 5 pixels of jitter, and kind 1 is raised an extra 5 to 15
	 * pixels; kinds 2 and up are placed at x with no jitter. For -12 the text is "-12", so the
	 * start moves one character width left.
	 */
	private void addFloatText(final int value, final byte kind) {
		final String text = String.valueOf(value);
		final short top = this.displayAnim.cells[1];
		final Integer shakeCount = new Integer(0);
		final Byte type = new Byte(kind);
		Integer posX;
		if (kind >= 2) {
			posX = new Integer((this.xPos >> 8) - Camera2.camX);
		} else {
			posX = new Integer((this.xPos >> 8) - Camera2.camX
					- text.length() / 2 * MathUtil.charWidth
					+ MathUtil.randomInt(-5, 5));
		}
		final Integer posY = (kind == 0 || kind >= 2) ? new Integer(top
				+ (this.yPos >> 8) + (int) this.bounceOffset
				- MathUtil.lineHeight - Camera2.camY + MathUtil.randomInt(-5, 0))
				: new Integer(top + (this.yPos >> 8) + (int) this.bounceOffset
						- MathUtil.lineHeight - Camera2.camY
						+ MathUtil.randomInt(-15, -5));
		// Every character counter starts at -1, meaning not reached yet, and drawMessages skips a
		// character until its counter turns non-negative.
		final int[] animCounts = new int[text.length()];
		for (int i = 0; i < animCounts.length; ++i) {
			animCounts[i] = -1;
		}
		this.messages.addElement(new Object[] { text, shakeCount, type, posX,
				posY, animCounts });
	}

	private static boolean isTileOutOfRange(final int index) {
		return index < 0 || index >= GameScreen.hud2.map.tileTypes.length;
	}

	/**
	 * Returns the first empty cell in page, row, column order, or {-1, -1, -1} when the grid is
	 * full. The result is the shared slotResult array.
	 */
	private int[] findFreeSlot(final Item item) {
		int kindGroup;
		switch (item.getType()) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 8: {
			kindGroup = 1;
			break;
		}
		case 9:
		case 10:
		case 11: {
			kindGroup = 0;
			break;
		}
		default: {
			kindGroup = 0;
			break;
		}
		}
		if (kindGroup == 0) {
			for (int page = 0; page < Sprite.inventoryPages; ++page) {
				for (int row = 0; row < Sprite.inventoryRows; ++row) {
					for (int col = 0; col < Sprite.inventoryCols; ++col) {
						if (Sprite.inventory[page][row][col] == null) {
							this.slotResult[0] = page;
							this.slotResult[1] = row;
							this.slotResult[2] = col;
							return this.slotResult;
						}
					}
				}
			}
			this.slotResult[0] = -1;
			this.slotResult[1] = -1;
			this.slotResult[2] = -1;
			return this.slotResult;
		}
		int[] result;
		for (int page = 0; page < Sprite.inventoryPages; ++page) {
			for (int row = 0; row < Sprite.inventoryRows; ++row) {
				for (int col = 0; col < Sprite.inventoryCols; ++col) {
					if (Sprite.inventory[page][row][col] == null) {
						this.slotResult[0] = page;
						this.slotResult[1] = row;
						this.slotResult[2] = col;
						result = this.slotResult;
						return result;
					}
				}
			}
		}
		this.slotResult[0] = -1;
		this.slotResult[1] = -1;
		this.slotResult[2] = -1;
		result = this.slotResult;
		return result;
	}

	/**
	 * Kinds 0 and 1 are ratios of the current stats that grow with level; for stats[1] 50,
	 * stats[2] 200 and level 3, kind 0 gives 10000 / 420 = 23. Kinds 2 to 9 are passed to
	 * statForKind under other numbers, kind 10 returns 1 and any other kind returns 0.
	 */
	private int computeStat(final int kind, final int level) {
		int value = 1;
		switch (kind) {
		case 0: {
			value = this.stats[1] * this.stats[2] / ((level - 1) * 60 + 300);
			break;
		}
		case 1: {
			value = this.stats[3] * this.stats[4] / ((level - 1) * 20 + 110);
			break;
		}
		case 2: {
			value = statForKind(level, 5);
			break;
		}
		case 3: {
			value = statForKind(level, 6);
			break;
		}
		case 4: {
			value = statForKind(level, 7);
			break;
		}
		case 5: {
			value = statForKind(level, 2);
			break;
		}
		case 6: {
			value = statForKind(level, 4);
			break;
		}
		case 7: {
			value = statForKind(level, 10);
			break;
		}
		case 8: {
			value = statForKind(level, 8);
			break;
		}
		case 9: {
			value = statForKind(level, 9);
			break;
		}
		case 10: {
			break;
		}
		default: {
			value = 0;
			break;
		}
		}
		return value;
	}

	/**
	 * A box is rejected only when it is null or both its x pair and its y pair are equal; a box
	 * with zero width but distinct y values still passes.
	 */
	public static boolean isBoxValid(final short[] box) {
		return box != null && (box[0] != box[2] || box[1] != box[3]);
	}

	/**
	 * The box is stored at offset 10 of the slot's attribute row, in the coordinates the row's own
	 * position (keys 8 and 9) was recorded in.
	 */
	private static short[] readBoxInto(final int slot, final short[] box) {
		System.arraycopy(Assets.attrs, Assets.attrOffsets[slot] + 10, box, 0, 4);
		return box;
	}

	/**
	 * Maps a stat kind to a growth-table row, e.g. kind 2 to row 1 and kind 7 to row 11; kinds
	 * without a mapping give 0.
	 */
	private static int statForKind(final int level, final int kind) {
		int value;
		switch (kind) {
		case 2: {
			value = growthValue(1, level);
			break;
		}
		case 4: {
			value = growthValue(3, level);
			break;
		}
		case 5: {
			value = growthValue(4, level);
			break;
		}
		case 6: {
			value = growthValue(5, level);
			break;
		}
		case 7: {
			value = growthValue(11, level);
			break;
		}
		case 8: {
			value = growthValue(10, level);
			break;
		}
		case 9: {
			value = growthValue(6, level);
			break;
		}
		case 10: {
			value = growthValue(7, level);
			break;
		}
		default: {
			value = 0;
			break;
		}
		}
		return value;
	}

	public static void setCritFocus(final boolean critFocus) {
		Sprite.critFocus = critFocus;
	}

	/**
	 * Copies the body box relative to the sprite origin, without adding the position as readBox
	 * does.
	 */
	private void readAnimBox(final short[] box) {
		System.arraycopy(this.displayAnim.cells, 0, box, 0, 4);
	}

	/**
	 * State bit 1 (the argument after masking) marks a left-facing sprite; setFacingDirection sets
	 * and clears it.
	 */
	private int facingSign() {
		return this.hasStateFlag(-2147483647) ? -1 : 1;
	}

	/**
	 * Only exactly 1 maps to 1; every other value, zero included, gives -1.
	 */
	public static int signOf(final int value) {
		return (value != 1) ? -1 : 1;
	}

	/**
	 * The animation supplies four signed bytes, each shifted into fixed point: a byte of 3 becomes
	 * 768, i.e. 3 pixels per tick. X values are negated for a left-facing sprite.
	 */
	private void readAnimVelocity() {
		final byte[] vel = this.displayAnim.getColors();
		this.velX = vel[0] << 8;
		this.velY = vel[1] << 8;
		this.accelX = vel[2] << 8;
		this.accelY = vel[3] << 8;
		if (this.hasStateFlag(-2147483647)) {
			this.velX = -this.velX;
			this.accelX = -this.accelX;
		}
	}

	/**
	 * Directions 0 and 1 turn the horizontal speed into upward or downward speed; 2 and 3 keep it.
	 * The animation is set first because setAnimIndexFlip may reload the velocity that is then
	 * turned.
	 */
	private void applyDirection(final int direction, final int animIndex) {
		switch (direction) {
		case 0: {
			this.setAnimIndexFlip(animIndex);
			this.velY = -Math.abs(this.velX);
			this.velX = 0.0f;
			break;
		}
		case 1: {
			this.setAnimIndexFlip(animIndex);
			this.velY = Math.abs(this.velX);
			this.velX = 0.0f;
			break;
		}
		case 2: {
			this.setAnimIndexFlip(animIndex);
			break;
		}
		case 3: {
			this.setAnimIndexFlip(animIndex);
			break;
		}
		default: {
			break;
		}
		}
	}

	// Cubic growth curve from the item tables; kind 11 yields the gain over the previous level.
	private static int growthValue(final int kind, final int level) {
		// This returns -1 while TextTable.growthTables is null.
		int value;
		if (TextTable.growthTables != null) {
			final short[] coeffs = TextTable.growthTables[0][kind];
			if (kind == 11) {
				final int current = MathUtil.power(level, 3) * coeffs[0] / 100 + MathUtil.power(level, 2) * coeffs[1] / 100
						+ coeffs[2] * level / 100 + coeffs[3] / 100;
				final int previous = MathUtil.power(level - 1, 3) * coeffs[0] / 100
						+ MathUtil.power(level - 1, 2) * coeffs[1] / 100 + (level - 1) * coeffs[2] / 100;
				value = current - (coeffs[3] / 100 + previous);
			} else {
				final int base = MathUtil.power(level, 3) * coeffs[0] / 100 + MathUtil.power(level, 2) * coeffs[1] / 100
						+ coeffs[2] * level / 100;
				value = coeffs[3] / 100 + base;
			}
		} else {
			value = -1;
		}
		return value;
	}

	/**
	 * Maps 0 to 3, 1 to 2, 2 to 0 and 3 to 1, and returns any other value unchanged.
	 */
	public static int mirrorDirection(final int dir) {
		int flippedDir = dir;
		switch (dir) {
		case 0: {
			flippedDir = 3;
			break;
		}
		case 1: {
			flippedDir = 2;
			break;
		}
		case 2: {
			flippedDir = 0;
			break;
		}
		case 3: {
			flippedDir = 1;
			break;
		}
		default: {
			break;
		}
		}
		return flippedDir;
	}

	public static void clearSlowMo() {
		Animation2.halfSpeed = false;
	}

	public final void clearShadow() {
		if (this.shadowAnim != null) {
			this.shadowAnim.clearFlag(15);
			this.shadowAnim.setFlag(8);
		}
	}

	/**
	 * Creates the shadow from animation set 53 on first use. drawShadowAnim skips it while flag 4
	 * is set, and a newly created shadow starts with that flag set.
	 */
	public final void ensureShadow() {
		if (this.shadowAnim == null) {
			this.shadowAnim = new Animation2(Assets.animations[53]);
			this.shadowAnim.setFlag(8);
			this.shadowAnim.setFlag(4);
		} else {
			this.shadowAnim.clearFlag(15);
			this.shadowAnim.setFlag(8);
		}
	}

	/**
	 * Keeps HP between 0 and max HP; the second bar is only floored at 0 here, while clampStatBars
	 * also caps it.
	 */
	public final void clampStats() {
		if (this.stats[1] < 0) {
			this.stats[1] = 0;
		} else if (this.stats[1] > this.stats[2]) {
			this.stats[1] = this.stats[2];
		}
		if (this.stats[3] < 0) {
			this.stats[3] = 0;
		}
	}

	// Rolls the drop table once and throws the dropped items toward the screen centre.
	final void spawnDrops() {
		// The flag is set even when the chance roll fails, so each life gets one drop attempt.
		if (!this.spawnedDrops) {
			// stats[56] is the chance out of 1000, and a negative table index in stats[55]
			// disables drops.
			if (this.stats[55] >= 0 && this.stats[56] > 0 && MathUtil.randomInt(0, 1000) < this.stats[56]) {
				for (int i = 0; i < Sprite.droppedIds.length; ++i) {
					Sprite.droppedIds[i] = -1;
				}
				final int dropCount = this.stats[64];
				for (int n = 0; n < dropCount; ++n) {
					final int table = this.stats[55];
					final int total = TextTable.stageWeightTotal[table];
					// The roll is matched against cumulative weights scaled to 10000 / total: with
					// total 200 and a first weight of 50, rolls 0 to 2499 pick the first entry.
					final int roll = MathUtil.randomInt(0, 10000);
					int lower = 0;
					int upper = 0;
					int kind = -1;
					short id = -1;
					int k = 0;
					while (k < TextTable.stageDrops[table].length) {
						upper += TextTable.stageWeights[TextTable.stageDrops[table][k]][8];
						final int upperBound = upper * 10000 / total;
						if (roll >= lower * 10000 / total && roll < upperBound) {
							kind = 0;
							id = TextTable.stageDrops[table][k];
							Sprite.droppedIds[n] = id;
							// A repeat of an id picked earlier in this batch cancels the drop
							// instead of rolling again.
							for (int m = 0; m < n; ++m) {
								if (Sprite.droppedIds[m] == id) {
									id = -1;
									kind = -1;
									Sprite.droppedIds[n] = -1;
								}
							}
							break;
						}
						++k;
						lower = upper;
					}
					// The wave list continues the same running total, so its weights follow the
					// stage weights on one scale out of the same total.
					if (kind == -1) {
						int j = 0;
						while (j < TextTable.waveDrops[table].length) {
							upper += TextTable.itemWeights[TextTable.waveDrops[table][j]][8];
							final int upperBound = upper * 10000 / total;
							if (roll >= lower * 10000 / total && roll < upperBound) {
								id = TextTable.waveDrops[table][j];
								kind = 1;
								break;
							}
							++j;
							lower = upper;
						}
					}
					if (kind != -1 && id != -1) {
						final PathMover drop = new PathMover();
						drop.renderer = new Animation2(Assets.animations[2]);
						final short frame = kind == 0 ? TextTable.itemEffectIds[id][0] : TextTable.itemMeta[id][0];
						drop.renderer.setAction(frame);
						drop.kind = 1;
						drop.bouncing = true;
						drop.posX = this.xPos >> 8;
						drop.posY = this.yPos >> 8;
						Sprite.dropArea.setFromArray(Atlas.getFrameRect(3, 2));
						// Angle from the drop to the screen point (400, 240), brought into 0 to
						// 360; the throw angle is then drawn from the same quadrant, kept one
						// degree off each axis.
						float angle = MathUtil.angleBetween(drop.posX, drop.posY, 400, 240);
						MathUtil.power(drop.posX - 400, 2);
						MathUtil.power(drop.posY - 240, 2);
						if (angle < 0.0F) {
							angle += 360.0F;
						}
						int minAngle;
						int maxAngle;
						if (angle >= 0.0F && angle <= 90.0F) {
							minAngle = 1;
							maxAngle = 89;
						} else if (angle > 90.0F && angle <= 180.0F) {
							minAngle = 91;
							maxAngle = 179;
						} else if (angle > 180.0F && angle <= 270.0F) {
							minAngle = 181;
							maxAngle = 269;
						} else if (angle > 270.0F && angle <= 360.0F) {
							minAngle = 271;
							maxAngle = 359;
						} else {
							minAngle = (int) angle;
							maxAngle = (int) angle;
						}
						final int throwAngle = MathUtil.randomInt(minAngle, maxAngle);
						// Throw speed is 7 pixels at the chosen angle, with y negated, and
						// startBounce(-15) gives the drop its hop.
						drop.velY = -(int) (Math.sin(Math.toRadians((360 - throwAngle) % 360.0)) * 7.0);
						drop.velX = (int) (Math.cos(Math.toRadians(throwAngle)) * 7.0);
						drop.startBounce(-15);
						final Item item = Item.createFromCategory((byte) kind, id);
						drop.target = item;
						GameScreen.view.showItemName(item.getDisplayName());
						GameScreen.view.addDrop(drop);
					}
				}
			}
			this.spawnedDrops = true;
		}
	}

	/**
	 * Calls setLevel once when progress stats[7] reaches the threshold stats[15] and is positive;
	 * setLevel zeroes stats[7], so at most one level is gained per call.
	 */
	public final boolean checkReady() {
		boolean leveled;
		if (this.stats[7] >= this.stats[15] && this.stats[7] > 0) {
			this.setLevel(this.stats[19] + 1);
			leveled = true;
		} else {
			leveled = false;
		}
		return leveled;
	}

	public final void ensureCritAnim() {
		if (this.critAnim == null) {
			this.critAnim = new Animation2(Assets.animations[53]);
			this.critAnim.setAction(15);
			this.critAnim.setFlag(8);
		} else {
			this.critAnim.clearFlag(15);
			this.critAnim.setFlag(8);
		}
	}

	/**
	 * A negative bounceVel lifts the sprite, and each tick adds the growing bounceAccel plus 0.8
	 * as gravity. From startBounce(-15) the velocity is -12, then -11.2 and -9.6 as the
	 * acceleration grows by 0.8 a tick. The offset is capped at 1 below rest so the landing is
	 * caught on the next call.
	 */
	public final void updateBounce() {
		if (this.bouncing) {
			if (this.bounceOffset > 0.0f) {
				// At landing a speed under 15 ends the bounce; a faster landing rebounds upward at
				// one eighth of the speed.
				if (this.bounceVel > -15.0f && this.bounceVel < 15.0f) {
					this.bouncing = false;
					this.bounceVel = 0.0f;
					this.bounceOffset = 0.0f;
					this.bounceAccel = 0.0f;
				} else {
					this.bounceOffset = 0.0f;
					this.bounceVel = -this.bounceVel / 8.0f;
					this.bounceAccel = 0.0f;
				}
			}
			// Bounce motion pauses while the animation's flag 1 is set.
			if (!this.displayAnim.hasFlag(1)) {
				this.bounceOffset += this.bounceVel;
				if (this.bounceOffset >= 1.0f) {
					this.bounceOffset = 1.0f;
				}
				this.bounceVel += this.bounceAccel + 0.8f;
				this.bounceAccel += 0.8f;
			}
		}
	}

	public final boolean isSpecialObject() {
		return Assets.objectTypes[this.objectId] == 41
				|| Assets.objectTypes[this.objectId] == 45;
	}

	// Frees the 10px path grid cells covered by this sprite's box.
	public final void releaseOccupiedArea() {
		this.toScreenBox(Sprite.boxA);
		this.occupiedArea = new Rect2(Sprite.boxA[0], Sprite.boxA[1], Sprite.boxA[2] - Sprite.boxA[0],
				Sprite.boxA[3] - Sprite.boxA[1]);
		for (int col = this.occupiedArea.getX() / 10; col <= (this.occupiedArea.getX()
				+ this.occupiedArea.getWidth()) / 10; ++col) {
			for (int row = this.occupiedArea.getY() / 10; row <= (this.occupiedArea.getY()
					+ this.occupiedArea.getHeight()) / 10; ++row) {
				if (col >= 0 && row >= 0 && col < GameScreen.hud2.map.tiles.length
						&& row < GameScreen.hud2.map.tiles[0].length) {
					GameScreen.hud2.map.tiles[col][row].rawType--;
				}
			}
		}
	}

	/**
	 * Clears global selection, hover and drag references to this sprite so they do not outlive it.
	 */
	public final void releaseTarget() {
		if (GameScreen.selectedSprite != null
				&& GameScreen.selectedSprite == this) {
			GameScreen.selectedSprite = null;
		}
		if (GameScreen.view.hoverState != null) {
			if (GameScreen.view.hoverState.hoverSprite != null
					&& GameScreen.view.hoverState.hoverSprite == this) {
				GameScreen.view.hoverState.hoverSprite = null;
				GameScreen.view.hoverState.hoverAnim = null;
			}
			if (GameScreen.view.hoverState.dragSprite != null && GameScreen.view.hoverState.dragSprite == this) {
				GameScreen.view.hoverState.dragSprite = null;
			}
		}
	}

	/**
	 * The base version returns 0.
	 */
	public int interactWith(final Sprite other) {
		return 0;
	}

	/**
	 * Returns the sprite to a fresh state at its current position, which becomes the spawn point.
	 * It also sets SettingsStore's two active-sprite counters to -1 and registers the sprite with
	 * SettingsStore.
	 */
	public void reset() {
		this.velX = 0.0f;
		this.velY = 0.0f;
		this.accelX = 0.0f;
		this.accelY = 0.0f;
		this.hitCooldown = 0;
		this.actionTicks = 0;
		// Setting this bit before the animation restart below makes setAnimIndexFlip load the
		// animation's starting velocity.
		this.setStateFlags(1077936128);
		this.spawnX = this.xPos;
		this.spawnY = this.yPos;
		this.hasPendingHit = false;
		this.slotIndex = -1;
		SettingsStore.activeSpriteA = -1;
		SettingsStore.activeSpriteB = -1;
		this.spawnedDrops = false;
		this.pendingFlag = false;
		this.routeBlocked = false;
		// The animation is created here only when missing, so a sprite keeps its existing one
		// across resets.
		if (this.displayAnim == null && this.classIndex != -1) {
			this.displayAnim = new Animation2(Assets.animations[this.classIndex],
					this.xPos >> 8, this.yPos >> 8);
		}
		for (int i = 0; i < this.hitCounters.length; ++i) {
			this.hitCounters[i] = 0;
		}
		this.cutscenePath = -1;
		this.target = null;
		this.messages.removeAllElements();
		this.lastAnimId = this.animId;
		this.setAnimIndexFlip(this.animId);
		SettingsStore.register(this);
		this.setStateFlags(1074266112);
		this.initDone = true;
		this.onHazard = false;
	}

	/**
	 * A type of 0 or less leaves the current effect unchanged; type 2 uses action 24 and any other
	 * positive type action 23.
	 */
	public final void setOverlay(final byte overlayType) {
		if (overlayType > 0) {
			this.fxAnim = new Animation2(Assets.animations[53]);
			this.fxTypeSpare = overlayType;
			switch (overlayType) {
			case 2: {
				this.fxAnim.setAction(24);
				break;
			}
			default: {
				this.fxAnim.setAction(23);
				break;
			}
			}
		}
	}

	/**
	 * which 1 selects the body box (cells 0 to 3); any other value selects cells 4 to 7. The box
	 * is translated to pixel position, and a sprite without an animation gets an all-zero box.
	 */
	public final void readBox(final int which, final short[] box) {
		final int offset = (which == 1) ? 0 : 4;
		if (this.displayAnim == null) {
			box[0] = 0;
			box[1] = 0;
			box[2] = 0;
			box[3] = 0;
		} else {
			System.arraycopy(this.displayAnim.cells, offset, box, 0, 4);
			MathUtil.offsetBox(box, this.xPos >> 8, this.yPos >> 8);
		}
	}

	/**
	 * Rolls each of the 14 effect slots against the skill's chance in percent. Slot 10 is applied
	 * to the skill's owner, all others to this sprite. Nothing happens in action state 4.
	 */
	public final void applySkill(final Skill skill) {
		if (skill != null && this.actionState != 4) {
			for (int i = 0; i < 14; ++i) {
				final short chance = skill.levelTable[i][0];
				if (chance > 0 && MathUtil.randomInt(0, 100) < chance) {
					if (i == 10) {
						this.setEffectAnim(skill.owner, i);
						skill.owner.buffs[i][1] = skill.levelTable[i][2];
						skill.owner.buffs[i][0] = skill.levelTable[i][1];
					} else {
						switch (i) {
						case 2: {
							GameScreen.audio.play(SoundManager.yunSoundId);
							break;
						}
						case 3: {
							GameScreen.audio.play(SoundManager.poisonSoundId);
							break;
						}
						case 4: {
							GameScreen.audio.play(SoundManager.fireSoundId);
							break;
						}
						case 7: {
							GameScreen.audio.play(SoundManager.iceSoundId);
							break;
						}
						case 8: {
							GameScreen.audio.play(SoundManager.bloodSoundId);
							break;
						}
						case 9: {
							// Knock-back path toward an earlier point of the enemy's lane.
							if (skill.owner instanceof EnemyUnit && this.knockPathX == null) {
								final float[] pos = new float[2];
								final float[] tan = new float[2];
								final EnemyUnit e = (EnemyUnit) skill.owner;
								final Path smallPath = new Path();
								smallPath.moveTo(this.xPos >> 8, this.yPos >> 8);
								int step;
								// Steps back along the enemy's lane by levelTable[i][2] *
								// levelTable[i][1], floored at 0: pathPos 40 with 3 and 5 gives
								// step 25.
								if (e.pathPos - skill.levelTable[i][2] * skill.levelTable[i][1] > 0) {
									step = e.pathPos - skill.levelTable[i][2] * skill.levelTable[i][1];
								} else {
									step = 0;
								}
								smallPath.lineTo(
										GameScreen.hud2.map.pathX[e.pathRoute][step],
										GameScreen.hud2.map.pathY[e.pathRoute][step]);
								final PathMeasure pm = new PathMeasure();
								pm.setPath(smallPath, false);
								// PathMeasure length is in pixels, so the track holds one sample
								// per pixel, from the current position to the lane point.
								final int len = (int) pm.getLength();
								this.knockPathX = new short[len];
								this.knockPathY = new short[len];
								for (int j = 0; j < len; ++j) {
									pm.getPosTan(j, pos, tan);
									this.knockPathX[j] = (short) (int) pos[0];
									this.knockPathY[j] = (short) (int) pos[1];
								}
								this.knockPathCursor = 0;
							}
							break;
						}
						default: {
							break;
						}
						}
						this.setEffectAnim(this, i);
						this.buffs[i][1] = skill.levelTable[i][2];
						this.buffs[i][0] = skill.levelTable[i][1];
					}
				}
			}
		}
	}

	/**
	 * Reuses an existing animation with setData, otherwise creates one from set 53, and starts the
	 * slot's action: 2→2, 3→0, 4→4, 5→3, 6→10, 7→5, 8→8, 10→12, 11→14, 12→13. Other slots get no
	 * animation.
	 */
	public final void setEffectAnim(final Sprite owner, final int i) {
		if (owner.effectAnims == null) {
			owner.effectAnims = new Animation2[14];
		}
		switch (i) {
		case 2: {
			if (owner.effectAnims[i] == null) {
				owner.effectAnims[i] = new Animation2(Assets.animations[53]);
			} else {
				owner.effectAnims[i].setData(Assets.animations[53]);
			}
			owner.effectAnims[i].setAction(2);
			break;
		}
		case 3: {
			if (owner.effectAnims[i] == null) {
				owner.effectAnims[i] = new Animation2(Assets.animations[53]);
			} else {
				owner.effectAnims[i].setData(Assets.animations[53]);
			}
			owner.effectAnims[i].setAction(0);
			break;
		}
		case 4: {
			if (owner.effectAnims[i] == null) {
				owner.effectAnims[i] = new Animation2(Assets.animations[53]);
			} else {
				owner.effectAnims[i].setData(Assets.animations[53]);
			}
			owner.effectAnims[i].setAction(4);
			break;
		}
		case 5: {
			if (owner.effectAnims[i] == null) {
				owner.effectAnims[i] = new Animation2(Assets.animations[53]);
			} else {
				owner.effectAnims[i].setData(Assets.animations[53]);
			}
			owner.effectAnims[i].setAction(3);
			break;
		}
		case 6: {
			if (owner.effectAnims[i] == null) {
				owner.effectAnims[i] = new Animation2(Assets.animations[53]);
			} else {
				owner.effectAnims[i].setData(Assets.animations[53]);
			}
			owner.effectAnims[i].setAction(10);
			break;
		}
		case 7: {
			if (owner.effectAnims[i] == null) {
				owner.effectAnims[i] = new Animation2(Assets.animations[53]);
			} else {
				owner.effectAnims[i].setData(Assets.animations[53]);
			}
			owner.effectAnims[i].setAction(5);
			break;
		}
		case 8: {
			if (owner.effectAnims[i] == null) {
				owner.effectAnims[i] = new Animation2(Assets.animations[53]);
			} else {
				owner.effectAnims[i].setData(Assets.animations[53]);
			}
			owner.effectAnims[i].setAction(8);
			break;
		}
		case 10: {
			if (owner.effectAnims[i] == null) {
				owner.effectAnims[i] = new Animation2(Assets.animations[53]);
			} else {
				owner.effectAnims[i].setData(Assets.animations[53]);
			}
			owner.effectAnims[i].setAction(12);
			break;
		}
		case 11: {
			if (owner.effectAnims[i] == null) {
				owner.effectAnims[i] = new Animation2(Assets.animations[53]);
			} else {
				owner.effectAnims[i].setData(Assets.animations[53]);
			}
			owner.effectAnims[i].setAction(14);
			break;
		}
		case 12: {
			if (owner.effectAnims[i] == null) {
				owner.effectAnims[i] = new Animation2(Assets.animations[53]);
			} else {
				owner.effectAnims[i].setData(Assets.animations[53]);
			}
			owner.effectAnims[i].setAction(13);
			break;
		}
		default: {
			break;
		}
		}
	}

	public void drawSprite(final PaintCanvas offG) {
		if (this.displayAnim != null) {
			this.displayAnim.setPosition(this.xPos >> 8, (this.yPos >> 8) + (int) this.bounceOffset);
			this.displayAnim.draw(offG);
		}
	}

	/**
	 * Stores value under the key's low byte in the boundSlot row; with boundSlot negative nothing
	 * is stored.
	 */
	public final void writeAttr(final short key, final int value) {
		if (this.boundSlot < 0) {
			final int slot = this.slotIndex;
			if (this.slotIndex >= 0 && this.boundSlot >= 0) {
				Assets.attrs[(key & 0xFF) + Assets.attrOffsets[this.slotIndex]] = (short) slot;
			}
		} else if (this.boundSlot >= 0) {
			Assets.attrs[(key & 0xFF) + Assets.attrOffsets[this.boundSlot]] = (short) value;
		}
	}

	/**
	 * Loads position, type and state from attribute row boundSlot and records actorIndex. Returns
	 * false when already bound, or when state bit 2 is set and force is false; in that case
	 * boundSlot and stateFlags have already been overwritten.
	 */
	public final boolean bindToSlot(final int actorIndex, final int boundSlot, final boolean force) {
		boolean bound = false;
		if (this.actorIndex < 0) {
			this.boundSlot = boundSlot;
			if (this.boundSlot >= 0) {
				// Flags are read first because the skip test depends on them.
				this.stateFlags = this.readAttr(2);
				if (!force && this.hasStateFlag(-2147483646)) {
					return bound;
				}
				this.objectId = this.readAttr(0);
				// Attribute rows hold pixel coordinates, so they are shifted into fixed point
				// here.
				this.xPos = this.readAttr(8) << 8;
				this.yPos = this.readAttr(9) << 8;
				this.sheetId = this.readAttr(4);
				this.spriteType = this.readAttr(5);
				this.flags = this.readAttr(14);
				this.classIndex = Assets.classIds[this.objectId];
				if (Assets.objectTypes[this.objectId] == 31) {
					GameScreen.view.registerSpawn(this.xPos, this.yPos, boundSlot);
				}
				this.isVisibleFlag = this.hasStateFlag(-2147483584);
				this.mirrored = this.hasStateFlag(-2147483520);
				if (DebugLog.verbose && this.hasStateFlag(-2147483640) && this.classIndex > 0
						&& Assets.animations[this.classIndex] == null) {
					System.out.println("you are a foolish pig");
					System.out.println("m_classID>>=" + this.objectId + "   Animationsi's flag is not seleceted");
				}
				this.animId = this.readAttr(7);
				this.actionState = this.readAttr(3);
			} else {
				// With no attribute row the sprite gets a fixed set of flags and is still bound.
				this.stateFlags = -2147483636;
			}
			this.actorIndex = actorIndex;
			bound = true;
		}
		return bound;
	}

	/**
	 * Always returns true.
	 */
	public final boolean enterStateWith(final int state, final int action, final int[][] actionMap) {
		this.changeAction(state);
		this.applyStepTable(state, action, actionMap);
		return true;
	}

	/**
	 * Applies damage and returns true only when HP goes from above 0 to 0 or below. Damage must be
	 * negative: any amount of 0 or more becomes -1. Nothing happens while hitCooldown is positive.
	 */
	public boolean takeHit(final int amount, final boolean showText) {
		final int oldHp = this.stats[1];
		int adjAmount = amount;
		boolean died;
		if (this.hitCooldown > 0) {
			died = false;
		} else {
			if (adjAmount >= 0) {
				adjAmount = -1;
			}
			if (this.isCritical) {
				this.ensureCritAnim();
				if (this != GameScreen.hero) {
					if (GameScreen.zoomOnCrit) {
						final GameView view = GameScreen.view;
						final float[] zoom = Sprite.zoomTable;
						view.zoomStep = 0;
						view.zoomScales = null;
						view.zoomScales = new float[zoom.length];
						System.arraycopy(zoom, 0, view.zoomScales, 0, view.zoomScales.length);
						GameScreen.focusZoomAt(this.xPos >> 8, this.yPos >> 8);
					}
					// A critical hit doubles the damage whoever it lands on; only the zoom is
					// limited to sprites other than the hero.
					adjAmount += adjAmount;
				} else {
					adjAmount += adjAmount;
				}
				GameScreen.vibrate(300);
			}
			// The second bar takes the whole hit while it is positive, and any excess is lost when
			// clampStats floors it: bar 5 hit by -12 ends at 0 with HP unchanged.
			if (this.stats[3] > 0) {
				this.stats[3] += adjAmount;
			} else {
				this.stats[1] += adjAmount;
			}
			this.showBar = true;
			this.barTimer = Sprite.BAR_FRAMES;
			// A dragged sprite in state 6 or 7 is switched to state 18 when hit.
			if (this == GameScreen.view.hoverState.dragSprite
					&& (this.actionState == 6 || this.actionState == 7)) {
				this.setActionState(18, this.facing);
			}
			if (this.isCritical) {
				if (showText) {
					this.addFloatText(adjAmount, (byte) 1);
				}
			} else if (showText) {
				this.addFloatText(adjAmount, (byte) 0);
			}
			if (this.stats[1] <= 0) {
				if (this.isCritical) {
					GameScreen.audio.play(SoundManager.hitBreakSoundId);
				}
				// The flag is set as soon as HP reaches 0, before clampStats runs.
				this.setStateFlags(1074790400);
			}
			this.clampStats();
			this.isCritical = false;
			died = this.stats[1] <= 0 && oldHp > 0;
		}
		return died;
	}

	/**
	 * Item types 9, 10 and 11 need count free cells; any other type except 2 needs one free cell;
	 * type 2 is always accepted. On acceptance lastPage takes the page held in slotResult.
	 */
	public final boolean canStoreItem(Item item, final int count) {
		final boolean stored = false;
		if (item.getType() == 10 || item.getType() == 9 || item.getType() == 11) {
			int free = 0;
			for (int page = 0; page < Sprite.inventoryPages; ++page) {
				for (int row = 0; row < Sprite.inventoryRows; ++row) {
					for (int col = 0; col < Sprite.inventoryCols; ++col) {
						if (Sprite.inventory[page][row][col] == null) {
							++free;
						}
					}
				}
			}
			for (int n = 0; n < count; ++n) {
				this.slotResult = this.findFreeSlot(item);
				if (this.slotResult[0] == -1 || this.slotResult[1] == -1 || this.slotResult[2] == -1) {
					return stored;
				}
				item = item.copy();
			}
			if (free < count) {
				return stored;
			}
			return true;
		}
		if (item.getType() != 2) {
			this.slotResult = this.findFreeSlot(item);
			if (this.slotResult[0] == -1 || this.slotResult[1] == -1 || this.slotResult[2] == -1) {
				return stored;
			}
		}
		item.copy().getType();
		Sprite.lastPage = this.slotResult[0];
		return true;
	}

	/**
	 * For an unbound sprite the stored box is moved from the row's recorded position to the
	 * current one: stored position (100, 50), box (90, 20, 110, 50) and sprite at pixel (200, 60)
	 * give (190, 30, 210, 60). A bound sprite gets the stored box unchanged.
	 */
	public final short[] toScreenBox(final short[] resultBox) {
		if (this.boundSlot < 0) {
			final short localX = Assets.attrs[Assets.attrOffsets[this.slotIndex] + 8];
			final short localY = Assets.attrs[Assets.attrOffsets[this.slotIndex] + 9];
			readBoxInto(this.slotIndex, resultBox);
			resultBox[0] = (short) ((this.xPos >> 8) + (resultBox[0] - localX));
			final int screenX = this.xPos >> 8;
			resultBox[2] = (short) (resultBox[2] - localX + screenX);
			resultBox[1] = (short) ((this.yPos >> 8) + (resultBox[1] - localY));
			resultBox[3] = (short) ((this.yPos >> 8) + (resultBox[3] - localY));
		} else {
			readBoxInto(this.boundSlot, resultBox);
		}
		return resultBox;
	}

	/**
	 * Same turn as applyDirection, with the animation taken from column 0 of the table row for
	 * state.
	 */
	public final void applyStepTable(final int state, final int mode, final int[][] table) {
		switch (mode) {
		case 0: {
			this.setAnimIndexFlip(table[state][0]);
			this.velY = -Math.abs(this.velX);
			this.velX = 0.0f;
			break;
		}
		case 1: {
			this.setAnimIndexFlip(table[state][0]);
			this.velY = Math.abs(this.velX);
			this.velX = 0.0f;
			break;
		}
		case 2: {
			this.setAnimIndexFlip(table[state][0]);
			break;
		}
		case 3: {
			this.setAnimIndexFlip(table[state][0]);
			break;
		}
		default: {
			break;
		}
		}
	}

	/**
	 * The effect follows the sprite and advances one frame per draw.
	 */
	public void drawFx(final PaintCanvas offG) {
		if (this.fxAnim != null) {
			this.readBox(1, Sprite.boxB);
			this.fxAnim.setPosition(this.xPos >> 8, this.yPos >> 8);
			this.fxAnim.updateFrame();
			this.fxAnim.draw(offG);
		}
	}

	/**
	 * Only bound actors are affected. Sets the removal flags, moves the sprite to 0,0, writes the
	 * flag bits kept by 0x300000ff back to attribute key 2, frees the animation and updates
	 * actorListTail when this actor was the tail.
	 */
	public final void setPaused(final boolean removed) {
		if (this.actorIndex >= 0) {
			this.setStateFlags(-2147483136);
			this.clearStateFlags(-2147482624);
			this.setStateFlags(-2147483646);
			if (removed) {
				this.setStateFlags(-2147481600);
			}
			this.velX = 0.0f;
			this.xPos = 0;
			this.yPos = 0;
			if (this.boundSlot >= 0) {
				this.writeAttr((short) 2, this.stateFlags & 0x300000ff);
			}
			if (this.hasStateFlag(-2147483632)) {
				this.setStateFlags(-2147482624);
			}
			final int index = this.actorIndex;
			final int next = GameScreen.nextIndex[index];
			if (GameScreen.actorAt(this.actorIndex) != null) {
				this.releaseAnim();
				if (GameScreen.actorListTail == index) {
					GameScreen.actorListTail = next;
				}
			}
			this.writeAttr((short) 2, this.stateFlags & 0x300000ff);
		}
	}

	/**
	 * Counts down the guard timer and buffs, then runs the scripted states. Returns true for state
	 * 98 and for other states when the game is not locked and state bit 0x20 is clear; states 121
	 * and 122 return false.
	 */
	public boolean tickState() {
		boolean result = false;
		if (this.guardTimer > 0) {
			--this.guardTimer;
			if (this.guardTimer <= 0) {
				this.guardValue = 0;
			}
		}
		this.tickBuffs();
		switch (this.actionState) {
		case 98: {
			if (!this.returning) {
				// Navigator returns -1 on arrival, which switches the sprite to following its
				// route.
				final byte dir = Navigator.directionTo(this, this.targetX, this.targetY);
				if (dir != -1) {
					this.setFacingFromCode(dir);
					this.clearAirborne();
					if (this.facing != this.prevFacing) {
						this.applyStepTable(1, this.facing, Sprite.frameTable);
					}
					// The direction table gives the step, e.g. code 2 gives velX 1024, i.e. 4
					// pixels per tick.
					this.velX = Sprite.dirOffsetX[dir] << 8;
					this.velY = Sprite.dirOffsetY[dir] << 8;
				} else {
					this.returning = true;
				}
			} else {
				final Sprite route = GameScreen.actors[GameScreen.actorSlots[this.routeData[this.routeIndex]]];
				final short cellX = (short) ((this.xPos >> 8) / 32);
				final short cellY = (short) ((this.yPos >> 8) / 32);
				final short displayCellX = (short) ((route.xPos >> 8) / 32);
				final short displayCellY = (short) ((route.yPos >> 8) / 32);
				// Waypoints count as reached when the sprite and the waypoint actor share a
				// 32-pixel cell.
				if (displayCellX == cellX && displayCellY == cellY) {
					++this.actionTicks;
					final int speed = this.routeData[this.routeIndex + 1];
					final int st = this.routeData[this.routeIndex + 3];
					final int sp = this.routeData[this.routeIndex + 2];
					final int target = this.routeData[this.routeIndex + 4];
					if (speed >= 0) {
						this.setFacing(st);
						this.applyDirection(st, speed);
					}
					if (this.actionTicks >= sp) {
						this.actionTicks = 0;
						this.routeIndex += 5;
						// A next waypoint of -1 ends the route; a next waypoint equal to the first
						// entry restarts it from index 0.
						if (target == -1) {
							SettingsStore.eventTimers[3] = 0;
							this.enterStateWith(0, this.facing, Sprite.frameTable);
						} else if (target == this.routeData[0]) {
							this.routeIndex = 0;
							final Sprite self = GameScreen.actors[GameScreen.actorSlots[target]];
							this.targetX = self.xPos;
							this.targetY = self.yPos;
						} else {
							final Sprite s = GameScreen.actors[GameScreen.actorSlots[target]];
							this.targetX = s.xPos;
							this.targetY = s.yPos;
							this.facing = -1;
						}
					}
				} else {
					final byte dir2 = Navigator.directionTo(this, this.targetX, this.targetY);
					if (dir2 != -1) {
						this.setFacingFromCode(dir2);
						this.clearAirborne();
						if (this.facing != this.prevFacing) {
							this.applyStepTable(1, this.facing, Sprite.frameTable);
						}
					}
				}
				// Sprites with type flag bit 16 watch for the hero in the direction they face,
				// using the same angles as facingAngles; a hit stops the route and sets event
				// timer 1.
				if (this.hasFlagBit(16)) {
					int playerAngle;
					switch (this.facing) {
					case 0: {
						playerAngle = 192;
						break;
					}
					case 1: {
						playerAngle = 64;
						break;
					}
					case 2: {
						playerAngle = 0;
						break;
					}
					case 3: {
						playerAngle = 128;
						break;
					}
					default: {
						playerAngle = 0;
						break;
					}
					}
					if (MathUtil
							.isNearby(playerAngle, this.xPos >> 8, this.yPos >> 8,
									GameScreen.hero.xPos >> 8,
									GameScreen.hero.yPos >> 8)) {
						SettingsStore.eventTimers[1] = 1;
						this.enterStateWith(0, this.facing, Sprite.frameTable);
						this.returning = false;
					}
				}
			}
			result = true;
			break;
		}
		case 121: {
			// The queued animation starts once and animRepeats is set to -1 so it is not
			// restarted.
			if (this.pendingAnimId >= 0 && this.animRepeats == 0) {
				this.animRepeats = -1;
				this.displayAnim.clearFlag(15);
				this.applyDirection(this.facing, this.pendingAnimId);
			}
			// Flag 4 is the end flag isAnimDone reports; clearing it lets the sequence run again
			// until animPhase reaches 0.
			if (this.animPhase > 0 && this.displayAnim.hasFlag(4)) {
				--this.animPhase;
				if (this.animPhase > 0) {
					this.displayAnim.clearFlag(4);
				}
			}
			if (this.animPhase == 0) {
				this.animRepeats = 0;
				if (this.loopAnim) {
					this.enterStateWith(0, this.facing, Sprite.frameTable);
				} else {
					// Without looping the sprite enters state 0 but stays on the last frame of its
					// current animation.
					final int lastFrame = this.displayAnim.getSequenceLength(this.animId) - 1;
					this.changeAction(0);
					this.applyDirection(this.facing, this.animId);
					this.displayAnim.resetTo(this.animId, lastFrame);
				}
				// Several sprites can share this counter; the battle scene is selected when the
				// last one finishes.
				if (SettingsStore.activeSpriteA > 0) {
					--SettingsStore.activeSpriteA;
				}
				if (SettingsStore.activeSpriteA <= 0) {
					GameScreen.selectIndex(GameScreen.SCENE_BATTLE);
				}
			}
			break;
		}
		case 122: {
			final byte dir = Navigator.directionTo(this, this.attackX, this.attackY);
			if (dir != -1) {
				this.setFacingFromCode(dir);
				this.clearAirborne();
				if (this.facing != this.prevFacing) {
					this.applyStepTable(1, this.facing, Sprite.frameTable);
				}
				this.applyMotion();
				break;
			}
			// On arrival input is cleared, and the shared counter works as in state 121.
			Input.clear();
			this.markAirborne();
			this.enterStateWith(0, this.facing, Sprite.frameTable);
			if (SettingsStore.activeSpriteB > 0) {
				--SettingsStore.activeSpriteB;
			}
			if (SettingsStore.activeSpriteB <= 0) {
				GameScreen.selectIndex(GameScreen.SCENE_BATTLE);
			}
			break;
		}
		default: {
			if (SettingsStore.locked || this.hasStateFlag(-2147483616)) {
				break;
			}
			result = true;
			break;
		}
		}
		return result;
	}

	/** Lets go of held when it is the sprite this one holds (target). */
	public final void dropHeld(final Sprite held) {
		if (this.target == held) {
			this.target = null;
		}
	}

	/** Changes HP (stats[1]) by delta, kept within 0..stats[2]. */
	public final void adjustHp(final int delta) {
		this.stats[1] += delta;
		this.clampStats();
	}

	/**
	 * Starts a hold of ticks; tickHold clears holdActive once holdTicks is at most 0.
	 */
	public final void setHold(final int ticks) {
		this.holdActive = true;
		this.holdTicks = ticks;
	}

	/**
	 * Draws the marker above the selected sprite, raised by the body box height and following the
	 * bounce.
	 */
	public final void drawMarker(final PaintCanvas g) {
		if (GameScreen.selectedSprite == this) {
			if (this.selectedMarker == null) {
				this.selectedMarker = new Animation2(Assets.animations[87]);
				this.selectedMarker.setAction(3);
			}
			this.readBox(1, Sprite.boxB);
			this.selectedMarker.setPosition(this.xPos >> 8,
					(this.yPos >> 8) - (Sprite.boxB[3] - Sprite.boxB[1])
							+ (int) this.bounceOffset);
			this.selectedMarker.draw(g);
			this.selectedMarker.updateFrame();
		}
	}

	public boolean tickActions() {
		boolean result = false;
		// The HP bar hides once the draws have counted barTimer down.
		if (this.showBar && this.barTimer <= 0) {
			this.showBar = false;
		}
		// Everything below is skipped while state bit 0x20 is set; when it runs, the method
		// returns true.
		if (!this.hasStateFlag(-2147483616)) {
			if (this.spriteType >= 0 && !this.scriptDisabled && !SettingsStore.locked && !GameScreen.scriptPaused) {
				SettingsStore.trigger(this);
				// The action change values are reset to -1 after the trigger so a script sees each
				// change once.
				this.stats[25] = -1;
				this.stats[26] = -1;
			}
			// A queued hit: stateParams[3] is the attack; on success [5] drives the bounce when
			// one is active, [4] the delay and [1] the wait frames.
			if (this.hasStateFlag(1082130432)) {
				this.clearStateFlags(1082130432);
				if (this.tryHit(this.stateParams[3])) {
					if (this.bouncing) {
						final int amount = this.stateParams[5];
						this.startBounce(amount);
					}
					this.pendingDelay = this.stateParams[4];
					this.displayAnim.setWaitFrames(this.stateParams[1]);
					this.pendingFlag = true;
				}
			}
			// Key frames fire once per frame step, since isOnKeyFrame needs the frame timer at 0.
			if (this.isOnKeyFrame()) {
				if (this.readAnimEvent() != 0) {
					switch (this.readAnimEvent()) {
					case 10: {
						ScreenEffects.setShake(2, 500);
						break;
					}
					case 11: {
						MapRenderer.tinted = true;
						break;
					}
					case 12: {
						MapRenderer.tinted = false;
						break;
					}
					case 13: {
						MapRenderer.flashing = true;
						break;
					}
					case 14: {
						ScreenEffects.startFade((byte) 1);
						ScreenEffects.resetScreen();
						break;
					}
					case 15: {
						ScreenEffects.startFade((byte) 0);
						ScreenEffects.resetScreen();
						break;
					}
					default: {
						break;
					}
					}
				}
				if (this.readAnimDelta() != 0) {
					result = true;
				}
				if (result) {
					// States 4, 5 and 13 step the sprite backward, the other states forward. With
					// delta 6 in a default state a right-facing sprite moves +1536 (6 pixels);
					// sprites with type flag bit 1 get the step as pendingDx so applyMotion
					// tile-checks it.
					switch (this.actionState) {
					case 4:
					case 5:
					case 13: {
						if (this.hasStateFlag(-2147483647)) {
							if (this.hasFlagBit(1)) {
								this.pendingDx = this.readAnimDelta() << 8;
								break;
							}
							this.xPos += this.readAnimDelta() << 8;
							break;
						}
						if (this.hasFlagBit(1)) {
							this.pendingDx = (this.readAnimDelta() << 8) * -1;
							break;
						}
						this.xPos -= this.readAnimDelta() << 8;
						break;
					}
					default: {
						if (this.hasStateFlag(-2147483647)) {
							if (this.hasFlagBit(1)) {
								this.pendingDx = (this.readAnimDelta() << 8) * -1;
								break;
							}
							this.xPos -= this.readAnimDelta() << 8;
							break;
						}
						if (this.hasFlagBit(1)) {
							this.pendingDx = this.readAnimDelta() << 8;
							break;
						}
						this.xPos += this.readAnimDelta() << 8;
						break;
					}
					}
				}
			}
			result = true;
		}
		return result;
	}

	/**
	 * Compares the other sprite's translated body box with this sprite's box taken straight from
	 * its attribute row; both land in the shared boxA and boxB.
	 */
	public final boolean overlaps(final Sprite other) {
		other.readBox(1, Sprite.boxA);
		if (this.boundSlot == -1) {
			readBoxInto(this.slotIndex, Sprite.boxB);
		} else {
			readBoxInto(this.boundSlot, Sprite.boxB);
		}
		return MathUtil.boxesOverlap(Sprite.boxA, Sprite.boxB);
	}

	/**
	 * prevFacing is saved first, so the tests below can spot a change. Facings 2 and 3 flip the
	 * sprite to match; for facings 4 to 7 the animation comes from column 1 for 4 and 5 and column
	 * 0 for 6 and 7, and is set only when the facing changes. 4 and 6 then face left, 5 and 7
	 * right.
	 */
	public final void setFacing(final int facingDir) {
		this.prevFacing = this.facing;
		this.facing = facingDir;
		if ((this.facing == 3 || this.facing == 2)
				&& ((this.facing == 3 && this.facingSign() == 1) || (this.facing == 2 && this.facingSign() == -1))) {
			this.reverseMotion();
		}
		if (this.facing == 4 || this.facing == 5 || this.facing == 7 || this.facing == 6) {
			if (this.prevFacing != this.facing) {
				if (this.facing != 7 && this.facing != 6) {
					this.setAnimIndexFlip(Sprite.frameTable[this.actionState][1]);
				} else {
					this.setAnimIndexFlip(Sprite.frameTable[this.actionState][0]);
				}
			}
			if ((this.facing == 4 && this.facingSign() == 1) || (this.facing == 6 && this.facingSign() == 1)
					|| (this.facing == 5 && this.facingSign() == -1)
					|| (this.facing == 7 && this.facingSign() == -1)) {
				this.reverseMotion();
			}
		}
	}

	// A* search over the level's 10px grid; the result is sampled into routeX/routeY.
	public void pathfindTo(final int x, final int y) {
		// With pathEnabled false the existing route is left untouched.
		if (this.pathEnabled) {
			if (this.pathShape == null) {
				this.pathShape = new Path();
			} else {
				this.pathShape.reset();
			}
			if (this.pathPoints == null) {
				this.pathPoints = new Vector<>();
			} else {
				this.pathPoints.clear();
			}
			if (this.pathNodes == null) {
				this.pathNodes = new Vector<>();
			} else {
				this.pathNodes.clear();
			}
			if (this.pathCells == null) {
				this.pathCells = new Vector<>();
			} else {
				this.pathCells.clear();
			}
			if (this.pathFinder == null) {
				this.pathFinder = TreeMultimap.create();
			} else {
				this.pathFinder.clear();
			}
			short idx0 = (short) ((this.xPos >> 8) / 10);
			short idx2 = (short) ((this.yPos >> 8) / 10);
			final short targetPathX = (short) (x / 10);
			final short targetPathY = (short) (y / 10);
			// No search runs when the sprite already stands in the target cell, or the target cell
			// is off the grid or not passable; route and routeReady then stay as they were.
			if ((idx0 != targetPathX || targetPathY != idx2) && targetPathX < GameScreen.hud2.map.tiles.length
					&& targetPathY < GameScreen.hud2.map.tiles[targetPathX].length
					&& GameScreen.hud2.map.tiles[targetPathX][targetPathY].rawType > 0) {
				final Tile[][] tiles = GameScreen.hud2.map.tiles;
				boolean arrived = false;
				// Search fields on every tile are reset, and offsetX/offsetY record each tile's
				// grid coordinates for backtracking.
				for (int i = 0; i < tiles.length; ++i) {
					for (int j = 0; j < tiles[i].length; ++j) {
						tiles[i][j].offsetX = (short) i;
						tiles[i][j].offsetY = (short) j;
						tiles[i][j].visible = false;
						tiles[i][j].blocked = false;
						tiles[i][j].next = null;
						tiles[i][j].endTime = 0;
						tiles[i][j].startTime = 0;
						tiles[i][j].duration = 0;
					}
				}
				this.pathNodes.add(tiles[idx0][idx2]);
				tiles[idx0][idx2].blocked = true;
				while (!arrived) {
					for (short k1 = -1; k1 < 2; ++k1) {
						for (short k2 = -1; k2 < 2; ++k2) {
							if (k1 != 0 || k2 != 0) {
								final short nx = (short) (idx0 + k1);
								final short ny = (short) (idx2 + k2);
								if (nx >= 0 && ny >= 0 && nx < tiles.length && ny < tiles[0].length
										&& tiles[nx][ny].rawType > 0 && !tiles[nx][ny].blocked) {
									if (!tiles[nx][ny].visible) {
										if (nx == targetPathX && ny == targetPathY) {
											arrived = true;
											this.pathNodes.add(tiles[nx][ny]);
											tiles[nx][ny].blocked = true;
										}
										tiles[nx][ny].visible = true;
										tiles[nx][ny].next = tiles[idx0][idx2];
										// Orthogonal steps cost 10 and diagonal steps 14; the
										// estimate is the Manhattan distance times 10, so a cell 3
										// columns and 4 rows from the target scores 70.
										if (k1 * k2 == 0) {
											tiles[nx][ny].startTime = tiles[nx][ny].next.startTime + 10;
										} else {
											tiles[nx][ny].startTime = tiles[nx][ny].next.startTime + 14;
										}
										tiles[nx][ny].duration = (MathUtil.abs(targetPathX - nx)
												+ MathUtil.abs(targetPathY - ny)) * 10;
										tiles[nx][ny].endTime = tiles[nx][ny].startTime + tiles[nx][ny].duration;
										// The open set is keyed by estimated total cost with "x|y"
										// as the value; the multimap's sorted keys put the
										// cheapest entry first.
										this.pathFinder.put(Integer.valueOf(tiles[nx][ny].endTime),
												new StringBuilder(String.valueOf(Short.toString(nx))).append("|")
														.append(Short.toString(ny)).toString());
									} else if ((k1 * k2 == 0 ? 10 : 14) + tiles[idx0][idx2].startTime < tiles[nx][ny].startTime) {
										tiles[nx][ny].next = tiles[idx0][idx2];
										if ((tiles[nx][ny].offsetX - tiles[nx][ny].next.offsetX)
												* (tiles[nx][ny].offsetY - tiles[nx][ny].next.offsetY) == 0) {
											tiles[nx][ny].startTime = tiles[nx][ny].next.startTime + 10;
										} else {
											tiles[nx][ny].startTime = tiles[nx][ny].next.startTime + 14;
										}
										tiles[nx][ny].duration = (MathUtil.abs(targetPathX - nx)
												+ MathUtil.abs(targetPathY - ny)) * 10;
										final Tile updated = tiles[nx][ny];
										final int cost = tiles[nx][ny].startTime;
										updated.endTime = tiles[nx][ny].duration + cost;
									}
								}
							}
						}
					}
					// After arrival the loop condition is false, so this ends the search.
					if (arrived) {
						continue;
					}
					// An empty open set ends the search without arrival; the route then ends at
					// the last tile taken from the open set.
					if (this.pathFinder.size() <= 0) {
						break;
					}
					final Iterator iter = this.pathFinder.entries().iterator();
					Map.Entry entry;
					if (iter.hasNext()) {
						entry = (Map.Entry) iter.next();
					} else {
						entry = null;
					}
					if (entry != null) {
						final String key = (String) entry.getValue();
						final String[] str = MathUtil.split(key, "|");
						final Tile n = tiles[Integer.parseInt(str[0])][Integer.parseInt(str[1])];
						this.pathNodes.add(n);
						n.blocked = true;
						n.visible = false;
						idx0 = n.offsetX;
						idx2 = n.offsetY;
						this.pathFinder.remove(entry.getKey(), key);
					}
				}
				// Backtracking runs from the last closed tile to the start through next, using the
				// centre of each 10-pixel cell.
				final int len = this.pathNodes.size();
				Tile node = (Tile) this.pathNodes.get(len - 1);
				this.pathShape.moveTo(node.offsetX * 10 + 5, node.offsetY * 10 + 5);
				while (node.next != null) {
					node = node.next;
					this.pathShape.lineTo(node.offsetX * 10 + 5, node.offsetY * 10 + 5);
				}
				final PathMeasure pm = new PathMeasure();
				pm.setPath(this.pathShape, false);
				final int len2 = (int) pm.getLength();
				this.routeX = null;
				this.routeY = null;
				this.routeX = new short[len2];
				this.routeY = new short[len2];
				final float[] pos = new float[2];
				final float[] tan = new float[2];
				int out = 0;
				// The shape runs from the end back to the start, so sampling it backwards puts
				// routeX[0] at the start.
				for (int p = len2 - 1; p >= 0; --p) {
					pm.getPosTan(p, pos, tan);
					this.routeX[out] = (short) (int) pos[0];
					this.routeY[out] = (short) (int) pos[1];
					++out;
				}
				this.routeSlot = 0;
				this.routeDir = 1;
				this.routeEnd = len2 - 1;
				this.routeReady = true;
				return;
			}
		}
	}

	/**
	 * Same rolls and effects as applySkill, taken from source's buffTemplate onto this sprite; the
	 * knock-back step is template[i][2] alone.
	 */
	public final void applyBuffsFrom(final Sprite source) {
		if (source != null && this.actionState != 4 && source.buffTemplate != null) {
			for (int i = 0; i < 14; ++i) {
				final short chance = source.buffTemplate[i][0];
				if (chance > 0 && MathUtil.randomInt(0, 100) < chance) {
					switch (i) {
					case 2: {
						GameScreen.audio.play(SoundManager.yunSoundId);
						break;
					}
					case 3: {
						GameScreen.audio.play(SoundManager.poisonSoundId);
						break;
					}
					case 4: {
						GameScreen.audio.play(SoundManager.fireSoundId);
						break;
					}
					case 7: {
						GameScreen.audio.play(SoundManager.iceSoundId);
						break;
					}
					case 8: {
						GameScreen.audio.play(SoundManager.bloodSoundId);
						break;
					}
					case 9: {
						if (source instanceof EnemyUnit && this.knockPathX == null) {
							final float[] pos = new float[2];
							final float[] tan = new float[2];
							final EnemyUnit e = (EnemyUnit) source;
							final Path smallPath = new Path();
							smallPath.moveTo(this.xPos >> 8, this.yPos >> 8);
							int step;
							if (e.pathPos - source.buffTemplate[i][2] > 0) {
								step = e.pathPos - source.buffTemplate[i][2];
							} else {
								step = 0;
							}
							smallPath.lineTo(
									GameScreen.hud2.map.pathX[e.pathRoute][step],
									GameScreen.hud2.map.pathY[e.pathRoute][step]);
							final PathMeasure pm = new PathMeasure();
							pm.setPath(smallPath, false);
							final int len = (int) pm.getLength();
							this.knockPathX = new short[len];
							this.knockPathY = new short[len];
							for (int j = 0; j < len; ++j) {
								pm.getPosTan(j, pos, tan);
								this.knockPathX[j] = (short) (int) pos[0];
								this.knockPathY[j] = (short) (int) pos[1];
							}
							this.knockPathCursor = 0;
						}
						break;
					}
					default: {
						break;
					}
					}
					this.setEffectAnim(this, i);
					this.buffs[i][1] = source.buffTemplate[i][2];
					this.buffs[i][0] = source.buffTemplate[i][1];
				}
			}
		}
	}

	public final void drawMessages(final PaintCanvas offG) {
		if (this.messages.size() != 0) {
			for (int i = 0; i < this.messages.size(); ++i) {
				final Object[] message = (Object[]) this.messages.elementAt(i);
				final Byte mType = (Byte) message[2];
				final String m = (String) message[0];
				// Kinds 0 and 1 hop character by character: the counter reaches one more character
				// each draw, and each reached character's own counter advances its stage.
				if (mType == 0 || mType == 1) {
					final short[] box = this.displayAnim.cells;
					final String myString = (String) message[0];
					final Integer shock = (Integer) message[1];
					final Byte bB = (Byte) message[2];
					final Integer dX = (Integer) message[3];
					final Integer oY = (Integer) message[4];
					final int[] shakes = (int[]) message[5];
					int x = dX;
					int y = oY;
					for (int j = 0; j <= shock; ++j) {
						if (j < shakes.length) {
							++shakes[j];
						}
					}
					// Stages 1 to 4 move the running y down by 4, 6, 8 and 10, other stages by 2;
					// since y is not reset per character, later characters sit lower.
					for (int k = 0; k < myString.length(); ++k) {
						// Once the last character's counter reaches 8, the whole text is drawn in
						// the highlight font, and that draw removes the entry.
						if (shakes[shakes.length - 1] == 8) {
							MathUtil.drawCharAt(offG, MathUtil.fontHighlight,
									myString.charAt(k), x, y);
						} else if (shakes[k] >= 0) {
							switch (shakes[k]) {
							case 1: {
								y += 4;
								MathUtil.drawCharAt(offG, MathUtil.fontBold,
										myString.charAt(k), x, y);
								if (bB == 0) {
									MathUtil.drawCharAt(offG, MathUtil.fontBold,
											myString.charAt(k), x, y);
									break;
								}
								MathUtil.drawCharAt(offG, MathUtil.fontBold,
										myString.charAt(k), x, y);
								break;
							}
							case 2: {
								y += 6;
								MathUtil.drawCharAt(offG, MathUtil.fontSmall,
										myString.charAt(k), x, y);
								MathUtil.drawCharAt(offG, MathUtil.fontPlain,
										myString.charAt(k), x, y);
								if (bB == 0) {
									MathUtil.drawCharAt(offG, MathUtil.fontPlain,
											myString.charAt(k), x, y);
									break;
								}
								MathUtil.drawCharAt(offG, MathUtil.fontPlain,
										myString.charAt(k), x, y);
								break;
							}
							case 3: {
								y += 8;
								MathUtil.drawCharAt(offG, MathUtil.fontSmall,
										myString.charAt(k), x, y);
								break;
							}
							case 4: {
								y += 10;
								MathUtil.drawCharAt(offG, MathUtil.fontSmall,
										myString.charAt(k), x, y);
								break;
							}
							default: {
								y += 2;
								MathUtil.drawCharAt(offG, MathUtil.fontSmall,
										myString.charAt(k), x, y);
								break;
							}
							}
						}
						x += MathUtil.charWidth;
					}
					message[1] = Integer.valueOf(shock + 1 + "");
					if (shakes[shakes.length - 1] >= 8) {
						this.messages.removeElementAt(i);
					}
				} else if (mType >= 2) {
					final Integer shock2 = (Integer) message[1];
					final Integer dX2 = (Integer) message[3];
					final Integer oY2 = (Integer) message[4];
					// Kinds 2 and up rise 2 pixels per draw. The counter starts at 0, so the first
					// draw is skipped, and the entry is removed once the counter reaches 10.
					if (shock2 > 0) {
						int textColor;
						int outlineColor;
						switch (mType) {
						case 3: {
							textColor = 65280;
							outlineColor = 1;
							break;
						}
						case 4: {
							textColor = 16711680;
							outlineColor = 1;
							break;
						}
						case 5: {
							textColor = 16711680;
							outlineColor = 1;
							break;
						}
						default: {
							textColor = 15925342;
							outlineColor = 65450;
							break;
						}
						}
						// Kinds 3, 4 and 5 are drawn through the game's text source; other kinds
						// use the outlined string.
						if (mType != 5 && mType != 3 && mType != 4) {
							MathUtil.drawOutlinedString(offG, m, dX2, oY2 - shock2 * 2, 33,
									textColor, outlineColor);
						} else {
							MathUtil.drawString(offG, GameScreen.textSource, 1,
									m, dX2, oY2 - shock2 * 2, 33, textColor, outlineColor);
						}
					}
					if (shock2 >= 10) {
						this.messages.removeElementAt(i);
					} else {
						message[1] = new Integer(shock2 + 1);
					}
				}
			}
		}
	}

	boolean isBouncing() {
		return this.bouncing;
	}

	/**
	 * Enters stateCode and picks its animation by mode: 2 and 3 are horizontal facings, 4 to 7
	 * diagonal ones. Then it applies the exit rules of the previous action and the entry rules of
	 * the new one. changeAction runs first, so prevAction holds the state being left.
	 */
	public void setActionState(final int stateCode, final int mode) {
		this.changeAction(stateCode);
		switch (mode) {
		case 2: {
			switch (stateCode) {
			case 3: {
				// State 3 uses the variant column, state 4 column 1 when coming from state 11, and
				// state 5 the column in stateParams[0].
				this.setAnimIndexFlip(Sprite.frameTable[stateCode][this.variant]);
				break;
			}
			case 4: {
				if (this.prevAction == 11) {
					this.setAnimIndexFlip(Sprite.frameTable[stateCode][1]);
				} else {
					this.setAnimIndexFlip(Sprite.frameTable[stateCode][0]);
				}
				break;
			}
			case 5: {
				this.setAnimIndexFlip(Sprite.frameTable[stateCode][this.stateParams[0]]);
				this.displayAnim.clearFlag(15);
				this.displayAnim.setFlag(8);
				break;
			}
			case 11: {
				this.setAnimIndexFlip(Sprite.frameTable[stateCode][0]);
				this.displayAnim.clearFlag(15);
				this.displayAnim.setFlag(8);
				break;
			}
			case 12: {
				this.setAnimIndexFlip(Sprite.frameTable[stateCode][0]);
				this.displayAnim.clearFlag(15);
				break;
			}
			case 13:
			case 14:
			case 15: {
				this.setAnimIndexFlip(Sprite.frameTable[stateCode][0]);
				this.displayAnim.clearFlag(15);
				this.displayAnim.setFlag(8);
				break;
			}
			case 19: {
				this.displayAnim.clearFlag(15);
				this.setAnimIndexFlip(Sprite.frameTable[stateCode][0]);
				break;
			}
			case 22:
			case 32:
			case 33: {
				this.displayAnim.clearFlag(15);
				this.setAnimIndexFlip(Sprite.frameTable[stateCode][0]);
				break;
			}
			case 23:
			case 24:
			case 25: {
				this.displayAnim.clearFlag(15);
				this.displayAnim.setFlag(8);
				this.setAnimIndexFlip(Sprite.frameTable[stateCode][0]);
				break;
			}
			case 26: {
				this.setAnimIndexFlip(Sprite.frameTable[stateCode][0]);
				this.displayAnim.clearFlag(15);
				break;
			}
			case 27: {
				this.setAnimIndexFlip(Sprite.frameTable[stateCode][0]);
				this.displayAnim.clearFlag(15);
				this.displayAnim.setFlag(8);
				break;
			}
			case 28: {
				this.setAnimIndexFlip(Sprite.frameTable[stateCode][0]);
				this.displayAnim.clearFlag(15);
				this.displayAnim.setFlag(8);
				break;
			}
			case 29:
			case 30:
			case 31: {
				this.displayAnim.clearFlag(15);
				this.displayAnim.setFlag(8);
				this.setAnimIndexFlip(Sprite.frameTable[stateCode][0]);
				break;
			}
			default: {
				this.setAnimIndexFlip(Sprite.frameTable[stateCode][0]);
				break;
			}
			}
			// After the animation is chosen the sprite is flipped to match the mode: mode 3 with
			// sign 1 turns it left, mode 2 with sign -1 turns it right.
			if ((mode == 3 || mode == 2)
					&& ((mode == 3 && this.facingSign() == 1) || (mode == 2 && this.facingSign() == -1))) {
				this.reverseMotion();
			}
			break;
		}
		case 3: {
			switch (stateCode) {
			case 3: {
				this.setAnimIndexFlip(Sprite.frameTable[stateCode][this.variant]);
				break;
			}
			case 4: {
				if (this.prevAction == 11) {
					this.setAnimIndexFlip(Sprite.frameTable[stateCode][1]);
				} else {
					this.setAnimIndexFlip(Sprite.frameTable[stateCode][0]);
				}
				break;
			}
			case 5: {
				this.setAnimIndexFlip(Sprite.frameTable[stateCode][this.stateParams[0]]);
				this.displayAnim.clearFlag(15);
				this.displayAnim.setFlag(8);
				break;
			}
			case 11: {
				this.setAnimIndexFlip(Sprite.frameTable[stateCode][0]);
				this.displayAnim.clearFlag(15);
				this.displayAnim.setFlag(8);
				break;
			}
			case 12: {
				this.setAnimIndexFlip(Sprite.frameTable[stateCode][0]);
				this.displayAnim.clearFlag(15);
				break;
			}
			case 13:
			case 14:
			case 15: {
				this.setAnimIndexFlip(Sprite.frameTable[stateCode][0]);
				this.displayAnim.clearFlag(15);
				this.displayAnim.setFlag(8);
				break;
			}
			case 17: {
				this.setAnimIndexFlip(Sprite.frameTable[stateCode][0]);
				this.displayAnim.clearFlag(15);
				this.displayAnim.setFlag(8);
				break;
			}
			case 19: {
				this.displayAnim.clearFlag(15);
				this.setAnimIndexFlip(Sprite.frameTable[stateCode][0]);
				break;
			}
			case 22: {
				this.displayAnim.clearFlag(15);
				this.setAnimIndexFlip(Sprite.frameTable[stateCode][0]);
				break;
			}
			case 23:
			case 24:
			case 25: {
				this.displayAnim.clearFlag(15);
				this.displayAnim.setFlag(8);
				this.setAnimIndexFlip(Sprite.frameTable[stateCode][0]);
				break;
			}
			case 26: {
				this.setAnimIndexFlip(Sprite.frameTable[stateCode][0]);
				this.displayAnim.clearFlag(15);
				break;
			}
			case 27: {
				this.setAnimIndexFlip(Sprite.frameTable[stateCode][0]);
				this.displayAnim.clearFlag(15);
				this.displayAnim.setFlag(8);
				break;
			}
			case 28: {
				this.setAnimIndexFlip(Sprite.frameTable[stateCode][0]);
				this.displayAnim.clearFlag(15);
				this.displayAnim.setFlag(8);
				break;
			}
			case 29:
			case 30:
			case 31: {
				this.displayAnim.clearFlag(15);
				this.displayAnim.setFlag(8);
				this.setAnimIndexFlip(Sprite.frameTable[stateCode][0]);
				break;
			}
			default: {
				this.setAnimIndexFlip(Sprite.frameTable[stateCode][0]);
				break;
			}
			}
			if ((mode == 3 || mode == 2)
					&& ((mode == 3 && this.facingSign() == 1) || (mode == 2 && this.facingSign() == -1))) {
				this.reverseMotion();
			}
			break;
		}
		case 4: {
			switch (stateCode) {
			case 8:
			case 9:
			case 10:
			case 18:
			case 20: {
				this.setAnimIndexFlip(Sprite.frameTable[stateCode][1]);
				// Modes 4 and 6 flip a right-facing sprite, modes 5 and 7 a left-facing one.
				if (mode == 4 && this.facingSign() == 1) {
					this.reverseMotion();
				}
				this.displayAnim.clearFlag(15);
				this.displayAnim.setFlag(8);
				break;
			}
			case 21: {
				this.setAnimIndexFlip(Sprite.frameTable[stateCode][0]);
				if (mode == 4 && this.facingSign() == 1) {
					this.reverseMotion();
				}
				this.displayAnim.clearFlag(15);
				this.displayAnim.setFlag(8);
				break;
			}
			default: {
				this.setAnimIndexFlip(Sprite.frameTable[stateCode][1]);
				if (mode == 4 && this.facingSign() == 1) {
					this.reverseMotion();
				}
				break;
			}
			}
			break;
		}
		case 5: {
			switch (stateCode) {
			case 8:
			case 9:
			case 10:
			case 18:
			case 20: {
				this.setAnimIndexFlip(Sprite.frameTable[stateCode][1]);
				if (mode == 5 && this.facingSign() == -1) {
					this.reverseMotion();
				}
				this.displayAnim.clearFlag(15);
				this.displayAnim.setFlag(8);
				break;
			}
			case 21: {
				this.setAnimIndexFlip(Sprite.frameTable[stateCode][0]);
				if (mode == 5 && this.facingSign() == -1) {
					this.reverseMotion();
				}
				this.displayAnim.clearFlag(15);
				this.displayAnim.setFlag(8);
				break;
			}
			default: {
				this.setAnimIndexFlip(Sprite.frameTable[stateCode][1]);
				if (mode == 5 && this.facingSign() == -1) {
					this.reverseMotion();
					break;
				}
				break;
			}
			}
			break;
		}
		case 6: {
			switch (stateCode) {
			case 8:
			case 9:
			case 10:
			case 18:
			case 20:
			case 21: {
				this.setAnimIndexFlip(Sprite.frameTable[stateCode][0]);
				if (mode == 6 && this.facingSign() == 1) {
					this.reverseMotion();
				}
				this.displayAnim.clearFlag(15);
				this.displayAnim.setFlag(8);
				break;
			}
			default: {
				this.setAnimIndexFlip(Sprite.frameTable[stateCode][0]);
				if (mode == 6 && this.facingSign() == 1) {
					this.reverseMotion();
					break;
				}
				break;
			}
			}
			break;
		}
		case 7: {
			switch (stateCode) {
			case 8:
			case 9:
			case 10:
			case 18:
			case 20: {
				this.setAnimIndexFlip(Sprite.frameTable[stateCode][0]);
				if (mode == 7 && this.facingSign() == -1) {
					this.reverseMotion();
				}
				this.displayAnim.clearFlag(15);
				this.displayAnim.setFlag(8);
				break;
			}
			case 21: {
				this.setAnimIndexFlip(Sprite.frameTable[stateCode][0]);
				if (mode == 7 && this.facingSign() == -1) {
					this.reverseMotion();
				}
				this.displayAnim.clearFlag(15);
				this.displayAnim.setFlag(8);
				break;
			}
			default: {
				this.setAnimIndexFlip(Sprite.frameTable[stateCode][0]);
				if (mode == 7 && this.facingSign() == -1) {
					this.reverseMotion();
					break;
				}
				break;
			}
			}
			break;
		}
		default: {
			break;
		}
		}
		// Leaving state 11 ends any pending hit and bounce; leaving state 23 leaves moveFlags as
		// they are; leaving any other state sets moveFlags bit 2.
		switch (this.prevAction) {
		case 11: {
			this.hasPendingHit = false;
			this.bouncing = false;
			break;
		}
		case 23: {
			break;
		}
		default: {
			this.markAirborne();
			break;
		}
		}
		switch (this.actionState) {
		case 1: {
			// State 1 stops all motion only for active sprites, while state 21 always does.
			if (this.active) {
				this.accelY = 0.0f;
				this.accelX = 0.0f;
				this.velY = 0.0f;
				this.velX = 0.0f;
			}
			break;
		}
		case 4: {
			// Entering state 4 clears the visible and mirrored marks, and a mirrored sprite costs
			// one of the shared lives.
			if (this.hasStateFlag(-2147483584)) {
				this.isVisibleFlag = false;
			}
			if (this.hasStateFlag(-2147483520)) {
				this.mirrored = false;
				if (Sprite.lives >= 0) {
					--Sprite.lives;
				}
			}
			break;
		}
		case 5:
		case 6:
		case 16:
		case 18:
		case 98: {
			break;
		}
		case 20: {
			this.hasPendingHit = true;
			this.clearAirborne();
			break;
		}
		case 21: {
			this.accelY = 0.0f;
			this.accelX = 0.0f;
			this.velY = 0.0f;
			this.velX = 0.0f;
			break;
		}
		case 124: {
			this.setStateFlags(1075838976);
			break;
		}
		default: {
			this.hasPendingHit = false;
			break;
		}
		}
		this.moveMask = 0;
		switch (this.actionState) {
		case 5: {
			this.moveMask |= 0x10000;
			break;
		}
		case 6:
		case 16:
		case 18: {
			this.moveMask |= 0x1000000;
			break;
		}
		default: {
			this.moveMask |= 0x10000;
			break;
		}
		}
	}

	/**
	 * The shadow sits half a body height above the sprite's y and follows the bounce.
	 */
	public final void drawShadowAnim(final PaintCanvas g) {
		if (this.shadowAnim != null && !this.shadowAnim.hasFlag(4)) {
			this.readBox(1, Sprite.boxB);
			this.shadowAnim.setPosition(this.xPos >> 8,
					(this.yPos >> 8) - (Sprite.boxB[3] - Sprite.boxB[1] >> 1)
							+ (int) this.bounceOffset);
			this.shadowAnim.draw(g);
			this.shadowAnim.updateFrame();
		}
	}

	/**
	 * Counts each buff's column 0 down by one per tick while the sprite is alive and not in state
	 * 4; always returns false.
	 */
	public boolean tickBuffs() {
		if (this.actionState != 4 && this.stats[1] > 0 && this.buffs != null) {
			this.hasFlagBit(16);
			for (int i = 0; i < this.buffs.length; ++i) {
				if (this.buffs[i][0] > 0) {
					--this.buffs[i][0];
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * True only when every bit of the masked argument is set; -2147483647 masks to 1, the
	 * left-facing bit.
	 */
	public final boolean hasStateFlag(final int flag) {
		final int mask = 0x3fffffff & flag;
		return (this.stateFlags & mask) == mask;
	}

	/**
	 * A negative dir faces left (facing 3), a positive one right (facing 2), and zero changes
	 * nothing.
	 */
	public final void setFacingDirection(final int dir) {
		if (dir < 0) {
			this.facing = 3;
			this.setStateFlags(-2147483647);
			if (this.displayAnim != null) {
				this.displayAnim.setDirection(-1);
			}
		} else if (dir > 0) {
			this.facing = 2;
			this.clearStateFlags(-2147483647);
			if (this.displayAnim != null) {
				this.displayAnim.setDirection(1);
			}
		}
	}

	public final void setPosition(final int x, final int y) {
		this.xPos = x << 8;
		this.yPos = y << 8;
	}

	/**
	 * Draws the effect animation of each slot whose buff still has a count in either column. Slots
	 * 2, 6, 11 and 12 sit a body height up, slots 3, 7 and 8 half a body height up, and the rest
	 * at the sprite's y.
	 */
	public final void drawBuffs(final PaintCanvas g) {
		if (this.buffs != null && this.actionState != 11) {
			for (int i = 0; i < this.buffs.length; ++i) {
				if (i == 14) {
					if (this.effectAnims != null && this.effectAnims[i] != null && !this.effectAnims[i].hasFlag(4)) {
						final int posX = this.xPos >> 8;
						int posY = (this.yPos >> 8) + (int) this.bounceOffset;
						this.readAnimBox(Sprite.boxB);
						if (i == 8) {
							posY -= Sprite.boxB[3] - Sprite.boxB[1] >> 1;
						} else if (i == 4) {
							posY -= Sprite.boxB[3] - Sprite.boxB[1] >> 1;
						}
						if (this.effectAnims[i] != null) {
							this.effectAnims[i].setPosition(posX, posY);
							this.effectAnims[i].updateFrame();
							this.effectAnims[i].draw(g);
						}
					}
				} else if (this.buffs[i][1] > 0 || this.buffs[i][0] > 0) {
					final int posX = this.xPos >> 8;
					int posY = (this.yPos >> 8) + (int) this.bounceOffset;
					this.readAnimBox(Sprite.boxB);
					switch (i) {
					case 2:
					case 6:
					case 11:
					case 12: {
						posY -= Sprite.boxB[3] - Sprite.boxB[1];
						break;
					}
					case 3:
					case 7:
					case 8: {
						posY -= Sprite.boxB[3] - Sprite.boxB[1] >> 1;
						break;
					}
					default: {
						break;
					}
					}
					if (this.effectAnims[i] != null) {
						this.effectAnims[i].setPosition(posX, posY);
						this.effectAnims[i].updateFrame();
						this.effectAnims[i].draw(g);
					}
				}
			}
			return;
		}
	}

	/**
	 * The base version returns null.
	 */
	public short[] getCustomBox() {
		return null;
	}

	/**
	 * Walks the actor list for the nearest sprite with type flag bit 16 within 200 pixels; x and y
	 * are fixed-point, matching the shift after subtraction. Returns null when none is in range.
	 */
	public final Sprite findNearestTarget(final int x, final int y) {
		Sprite tempActor = null;
		int smallestDistance = 200;
		int idx = GameScreen.firstActorIndex;
		while (idx >= 0) {
			final Sprite tempA = GameScreen.actors[idx];
			if (tempA.hasFlagBit(16)) {
				final int enemyX = tempA.xPos;
				final int enemyY = tempA.yPos;
				MathUtil.initDistance();
				final int rootNumber = MathUtil.distance(tempA.xPos - x >> 8,
						tempA.yPos - y >> 8);
				if (rootNumber < smallestDistance) {
					smallestDistance = rootNumber;
					tempActor = tempA;
				}
			}
			idx = GameScreen.nextIndex[idx];
		}
		return tempActor;
	}

	/**
	 * Drawn half a body height above y, following the bounce, while the animation's flag 4 is
	 * clear.
	 */
	public final void drawCritAnim(final PaintCanvas g) {
		if (this.critAnim != null && !this.critAnim.hasFlag(4)) {
			this.readBox(1, Sprite.boxB);
			this.critAnim.setPosition(this.xPos >> 8,
					(this.yPos >> 8) - (Sprite.boxB[3] - Sprite.boxB[1] >> 1)
							+ (int) this.bounceOffset);
			this.critAnim.draw(g);
			this.critAnim.updateFrame();
		}
	}

	public final void setStateFlags(final int bits) {
		this.stateFlags |= 0x3fffffff & bits;
	}

	/**
	 * Scales the overlay about the sprite's unbounced foot by 1 + bounceOffset / 30, so a lift of
	 * 15 pixels draws it at half size; at 30 or more it is not drawn. The canvas matrix is reset
	 * only when scaling was applied.
	 */
	public final void drawOverlay(final PaintCanvas g) {
		if (this.overlayAnim != null) {
			final int posX = this.xPos >> 8;
			final int posY = (this.yPos >> 8) + (int) this.bounceOffset;
			final float scale = this.bounceOffset / 30.0f + 1.0f;
			this.overlayAnim.setPosition(posX, posY - (int) this.bounceOffset);
			if (this.bounceOffset != 0.0f && this.bounceOffset > -30.0f) {
				g.scaleCanvas(scale, scale, posX, posY - (int) this.bounceOffset);
			}
			if (this.bounceOffset > -30.0f) {
				this.overlayAnim.draw(g);
			}
			if (this.bounceOffset != 0.0f && this.bounceOffset > -30.0f) {
				g.resetMatrix();
			}
		}
	}

	public final void tickHold() {
		if (this.holdTicks <= 0 && this.holdActive) {
			this.holdActive = false;
		}
	}

	public final void clearStateFlags(final int bits) {
		this.stateFlags &= ~(0x3fffffff & bits);
	}

	/**
	 * Clears actorIndex unless a cutscene is running with this sprite on a path, or state bit
	 * 0x400 is set; returns true when it detaches.
	 */
	public final boolean detachIfLost() {
		boolean detached = false;
		if (this.actorIndex >= 0 && (GameScreen.cutsceneId < 0 || this.cutscenePath < 0)
				&& !this.hasStateFlag(-2147482624)) {
			this.actorIndex = -1;
			detached = true;
		}
		return detached;
	}

	/**
	 * Reads the type-level flags shared by all sprites with the same objectId.
	 */
	public final boolean hasFlagBit(final int bit) {
		return (Assets.typeFlags[this.objectId] & bit) != 0x0;
	}

	/**
	 * Reads from the boundSlot row; falls back to the slotIndex row when boundSlot is negative or
	 * beyond attrOffsets, and gives 0 for an index past the end of attrs.
	 */
	public final short readAttr(final int key) {
		return this.boundSlot < 0 ? readTableShort(key, this.slotIndex)
				: this.boundSlot >= Assets.attrOffsets.length ? readTableShort(key, this.slotIndex)
				: (key & 0xFF) + Assets.attrOffsets[this.boundSlot] <= Assets.attrs.length - 1
						? Assets.attrs[(key & 0xFF) + Assets.attrOffsets[this.boundSlot]]
						: (short) 0;
	}

	public final void releaseAnim() {
		if (this.target != null) {
			this.target = null;
		}
		if (this.displayAnim != null) {
			this.displayAnim.release();
			this.displayAnim = null;
		}
	}

	/**
	 * True when state bit 0x200 is set or the animation has been released.
	 */
	public final boolean isInactive() {
		return this.hasStateFlag(-2147483136) || this.displayAnim == null;
	}

	/**
	 * -1 is ignored and returns false. Otherwise the new action is written to attribute key 3,
	 * stats[25] and stats[26] get the new and previous action for scripts, and actionTicks
	 * restarts.
	 */
	public final boolean changeAction(final int action) {
		boolean changed = false;
		if (action != -1) {
			this.writeAttr((short) 3, action);
			this.prevAction = this.actionState;
			this.actionState = action;
			if (this.displayAnim != null) {
				this.displayAnim.clearFlag(15);
			}
			final short prev = (short) this.prevAction;
			final short current = (short) this.actionState;
			this.stats[25] = current;
			this.stats[26] = prev;
			this.actionTicks = 0;
			changed = true;
		}
		return changed;
	}

	/**
	 * Any sprite with classIndex 0 or above must have a displayAnim by now.
	 */
	public final void tickFrames() {
		if (this.sleepTicks > 0) {
			--this.sleepTicks;
		} else if (this.classIndex >= 0) {
			this.displayAnim.updateFrame();
		}
	}

	/**
	 * Velocity is loaded from the animation only when bit 0x400000 is already set; the bit is set
	 * afterwards, so the first change after it is cleared keeps the current velocity.
	 */
	public final void setAnimIndex(final int animIdx) {
		this.animId = animIdx;
		if (this.displayAnim != null) {
			this.writeAttr((short) 7, animIdx);
			this.displayAnim.setDirection(this.facingSign());
			this.displayAnim.setPosition(this.xPos >> 8, this.yPos >> 8);
			this.displayAnim.startAction(animIdx);
			if (this.hasStateFlag(1077936128)) {
				this.readAnimVelocity();
			}
			this.setStateFlags(1077936128);
			this.pendingDelay = 0;
		}
	}

	/**
	 * Any other actor's cutscene path is stopped and that actor paused before this sprite takes
	 * over the global cutscene state with frame -1.
	 */
	public final void startCutscene() {
		if (GameScreen.cutsceneActor != null && GameScreen.cutsceneActor != this) {
			GameScreen.cutsceneActor.cutscenePath = -1;
			GameScreen.cutsceneActor.setPaused(false);
		}
		this.setStateFlags(-2147483646);
		if (this.boundSlot >= 0) {
			this.writeAttr((short) 2, this.stateFlags & 0x300000ff);
		}
		GameScreen.cutsceneId = GameScreen.cutsceneFor(this.boundSlot);
		GameScreen.cutsceneSlot = this.boundSlot;
		GameScreen.cutsceneActor = this;
		GameScreen.cutsceneFrame = -1;
	}

	public final void setAnimIndexFlip(final int animIdx) {
		this.animId = animIdx;
		if (this.displayAnim != null) {
			this.writeAttr((short) 7, animIdx);
			this.displayAnim.setDirection(this.facingSign());
			this.displayAnim.setPosition(this.xPos >> 8, this.yPos >> 8);
			this.displayAnim.restartAction(animIdx);
			if (this.hasStateFlag(1077936128)) {
				this.readAnimVelocity();
			}
			this.setStateFlags(1077936128);
			this.pendingDelay = 0;
		}
	}

	// Follows the 9-byte key frames of the current cutscene path, interpolating between them.
	public final void tickCutscene() {
		final byte[] keys = Assets.cutscenePaths[GameScreen.cutsceneId][this.cutscenePath];
		int last = keys.length / 9;
		int base;
		while (true) {
			base = this.cutsceneStep * 9;
			final byte keyFlags = keys[base + 8];
			if (GameScreen.cutsceneFrame == MathUtil.readShort(keys[base], keys[base + 1])) {
				// Key effects apply only on ticks divisible by 3, since the cutscene tick runs
				// three times per frame. Flag 1 faces left, flag 2 clears state bit 8 (otherwise
				// set), flag 8 ends the path, and flag 4 ends it and pauses any actor not in the
				// cutscene slot.
				if (GameScreen.cutsceneTick % 3 == 0) {
					if ((keyFlags & 2) == 2) {
						this.clearStateFlags(-2147483640);
					} else {
						this.setStateFlags(-2147483640);
					}
					if ((keyFlags & 1) == 1) {
						this.setStateFlags(-2147483647);
					} else {
						this.clearStateFlags(-2147483647);
					}
					if ((keyFlags & 8) == 8) {
						this.cutscenePath = -1;
						return;
					}
					if ((keyFlags & 4) == 4 && this.boundSlot != GameScreen.cutsceneSlot) {
						this.cutscenePath = -1;
						this.clearStateFlags(-2147483640);
						this.setPaused(false);
						return;
					}
					final int anim = keys[base + 2] & 0xff;
					this.xPos = MathUtil.readShort(keys[base + 4], keys[base + 4 + 1]) << 8;
					this.yPos = MathUtil.readShort(keys[base + 6], keys[base + 6 + 1]) << 8;
					this.setAnimIndexFlip(anim);
				}
				break;
			}
			if (GameScreen.cutsceneFrame > (MathUtil.readShort(keys[keys.length - 9], keys[keys.length - 9 + 1]) & 0xffff)
					|| GameScreen.cutsceneFrame > MathUtil.readShort(keys[base], keys[base + 1])
							&& GameScreen.cutsceneFrame < MathUtil.readShort(keys[base + 9], keys[base + 1 + 9])) {
				break;
			}
			// Stepping back past the first key hides the sprite and stops at step 0.
			if (GameScreen.cutsceneFrame < MathUtil.readShort(keys[base], keys[base + 1])) {
				--this.cutsceneStep;
				if (this.cutsceneStep < 0) {
					this.clearStateFlags(-2147483640);
					this.cutsceneStep = 0;
					return;
				}
				continue;
			}
			final int frame = GameScreen.cutsceneFrame;
			final byte nextKey = keys[base + 9];
			if (frame >= MathUtil.readShort(nextKey, keys[base + 1 + 9])) {
				++this.cutsceneStep;
			}
		}
		// With no motion of its own the sprite is placed between the current key and the next.
		// From x 100 to 160 over frames 10 to 20, span is 30 ticks, and at tick 45 elapsed is 15,
		// giving x 130. The decrement means the last key is never used as a start.
		if (this.velX == 0.0f && this.velY == 0.0f && this.accelX == 0.0f && this.accelY == 0.0f) {
			if (this.cutsceneStep < --last) {
				final short fromX = MathUtil.readShort(keys[base + 4], keys[base + 4 + 1]);
				final short fromY = MathUtil.readShort(keys[base + 6], keys[base + 6 + 1]);
				final short toX = MathUtil.readShort(keys[base + 4 + 9], keys[base + 4 + 9 + 1]);
				final short toY = MathUtil.readShort(keys[base + 6 + 9], keys[base + 6 + 9 + 1]);
				final int span = (MathUtil.readShort(keys[base + 9], keys[base + 1 + 9])
						- MathUtil.readShort(keys[base], keys[base + 1])) * 3;
				final int tick = GameScreen.cutsceneTick;
				final byte startKey = keys[base];
				final int elapsed = tick - MathUtil.readShort(startKey, keys[base + 1]) * 3;
				this.xPos = fromX + (toX - fromX) * elapsed / span << 8;
				this.yPos = elapsed * (toY - fromY) / span + fromY << 8;
			}
		} else {
			this.velX += this.scaleSpeed(this.accelX);
			this.velY += this.scaleSpeed(this.accelY);
			this.xPos = (int) (this.xPos + this.scaleSpeed(this.velX));
			this.yPos = (int) (this.yPos + this.scaleSpeed(this.velY));
		}
	}

	public final void setAnimSpeed(final int speed) {
		this.displayAnim.setWaitFrames(speed);
	}

	// Camera mode packs the vertical offset (low byte), horizontal lead (second byte) and lock bits.
	public final void updateCamera() {
		// A zero byte in cameraMode takes that byte from defaultCameraMode instead; the high lock
		// bits always come from cameraMode.
		final int mode = ~0xffffff & Sprite.cameraMode
				| ((Sprite.cameraMode & 0xff) != 0 ? Sprite.cameraMode : this.defaultCameraMode) & 0xff
				| ((Sprite.cameraMode & 0xff00) != 0 ? Sprite.cameraMode : this.defaultCameraMode) & 0xff00;
		if ((0x10000000 & mode) == 0 && (mode & 0x20000000) == 0) {
			// The vertical offset is (low byte - 8) * 30 pixels, so a low byte of 10 puts the
			// camera y 60 pixels above the sprite.
			this.cameraY = (this.yPos >> 8) - ((mode & 0xff) - 8) * 30;
		}
		// The lead is (second byte - 8) * 50 pixels: 0x0A00 gives 100. It is mirrored for a
		// left-facing sprite only when it comes from the default mode.
		final int lead = ((mode & 0xff00) - 2048 >> 8) * 50;
		final int offset = this.facingSign() == -1 && (Sprite.cameraMode & 0xff00) == 0 ? -lead : lead;
		int cameraX = (this.xPos >> 8) - offset;
		if ((mode & 0x2000000) != 0) {
			cameraX = Sprite.cameraLockX;
			this.clampToCameraBounds();
		} else if ((mode & 0x4000000) != 0) {
			this.cameraY = Sprite.cameraLockY;
		} else if ((mode & 0x8000000) != 0) {
			cameraX = Sprite.cameraLockX;
			this.cameraY = Sprite.cameraLockY;
			this.clampToCameraBounds();
		}
		// These two bits pin the view to Camera2's own size, overriding any lock.
		if ((0x40000000 & mode) != 0 || (mode & 0x20000000) != 0) {
			cameraX = Camera2.viewWidth;
			this.cameraY = Camera2.viewHeight;
		}
		Camera2.setViewSize(cameraX, this.cameraY);
		if ((mode & 0x2000000) == 0 && (mode & 0x4000000) == 0 && (mode & 0x8000000) == 0
				&& (0x10000000 & mode) == 0 && (0x40000000 & mode) == 0 && (mode & 0x20000000) == 0) {
			Sprite.cameraMode = 0;
		}
	}

	/**
	 * Applies style once: numberAnim is placed at the top centre of the body box, 20 pixels above
	 * it, tinted by colorIndex. Afterwards labelShown makes later calls, on any sprite, do
	 * nothing.
	 */
	public final void applyNumberStyle(final int style) {
		if (!Sprite.labelShown && this.colorIndex != style) {
			this.colorIndex = style;
			final short sheet = Assets.numberSheet;
			if (sheet >= 0) {
			}
			if (this.numberAnim == null && sheet == Assets.numberSheet) {
				final int posX = (this.xPos >> 8) + (this.displayAnim.cells[0] + this.displayAnim.cells[2]) / 2;
				final int posY = (this.yPos >> 8) + this.displayAnim.cells[1] - 20;
				this.numberAnim = new Animation2(Assets.animations[sheet],
						posX, posY, this.colorIndex);
			} else if (this.labelAnim == null && sheet == Assets.labelSheet) {
				this.labelAnim = new Animation2(Assets.animations[sheet]);
			}
			Sprite.labelShown = true;
		}
	}

	public final void tickStun() {
		--this.hitCooldown;
		if (this.hitCooldown <= 0) {
			this.hitCooldown = 0;
		}
	}

	/**
	 * Even direction codes from Navigator map to facings (0→0, 2→2, 4→1, 6→3); odd codes are
	 * ignored.
	 */
	public final void setFacingFromCode(final int code) {
		switch (code) {
		case 0: {
			this.setFacing(0);
			break;
		}
		case 2: {
			this.setFacing(2);
			break;
		}
		case 4: {
			this.setFacing(1);
			break;
		}
		case 6: {
			this.setFacing(3);
			break;
		}
		default: {
			break;
		}
		}
	}

	// Tile probing around the hit box; sets the wall, ceiling and ground flags.
	public final void updateCollision() {
		// Only runs in game mode 4. Sprites with type flag bit 1 and moveFlags bit 2 set probe
		// tiles; all others are only clamped to the map edges.
		if (GameScreen.gameMode == 4) {
			if (this.hasFlagBit(1) && this.isAirborne()) {
				this.onHazard = false;
				this.wallAhead = false;
				this.wallBehind = false;
				this.ceilingAbove = false;
				this.onGround = false;
				this.groundSolid = false;
				this.groundCenter = false;
				this.groundFront = false;
				this.groundBack = false;
				this.wallAheadHigh = false;
				this.wallBehindSolid = false;
				this.wallAheadSolid = false;
				// Motion is applied before probing, so the flags describe the new position.
				this.applyMotion();
				this.readBox(1, Sprite.boxA);
				final short[] box = Sprite.boxA;
				int dir;
				switch (this.facing) {
				case 3: {
					dir = -1;
					break;
				}
				default: {
					dir = 1;
					break;
				}
				}
				// Probing happens only while the box bottom is inside the map; map edges count as
				// walls on the side they touch.
				if (box[3] < GameScreen.hud2.map.pixelHeight - 1 && box[3] > 0) {
					if (box[1] <= 0) {
						box[1] = 1;
					}
					if (box[0] <= 1) {
						if (dir > 0) {
							this.wallBehind = true;
							this.wallBehindSolid = true;
						} else {
							this.wallAhead = true;
							this.wallAheadSolid = true;
							this.wallAheadHigh = true;
						}
					}
					if (box[2] >= GameScreen.hud2.map.pixelWidth - 1) {
						if (dir < 0) {
							this.wallBehind = true;
							this.wallBehindSolid = true;
						} else {
							this.wallAhead = true;
							this.wallAheadSolid = true;
							this.wallAheadHigh = true;
						}
					}
					final int leftCol = box[0] / 32;
					int frontCol = box[2] / 32;
					final int topRow = box[1] / 32;
					final int bottomRow = box[3] / 32;
					final int centerCol = (box[0] + box[2]) / 64;
					final int outLeftCol = (box[0] - 1) / 32;
					int aheadCol = (box[2] + 1) / 32;
					final int aboveRow = (box[1] - 1) / 32;
					final int belowRow = (box[3] + 1) / 32;
					int backCol;
					int behindCol;
					// For a left-facing sprite the front and back columns are swapped so the same
					// scan works in both directions.
					if (dir > 0) {
						backCol = leftCol;
						behindCol = outLeftCol;
					} else {
						behindCol = aheadCol;
						aheadCol = outLeftCol;
						backCol = frontCol;
						frontCol = leftCol;
					}
					final int topOffset = topRow * GameScreen.hud2.map.stride;
					final int bottomOffset = bottomRow * GameScreen.hud2.map.stride;
					final int centerIdx = bottomOffset + centerCol;
					if (!isTileOutOfRange(centerIdx)) {
						// A centre-foot tile whose low 6 bits are 6 marks the hazard and skips the
						// rest of the probe.
						if ((GameScreen.hud2.map.tileTypes[centerIdx] & 0x3f) == 6) {
							this.onHazard = true;
						} else {
							final int footIdx = bottomOffset + frontCol;
							if (footIdx >= 0 && footIdx < GameScreen.hud2.map.tileTypes.length) {
								final byte[] tileTypes = GameScreen.hud2.map.tileTypes;
								int wallIdx = aheadCol + topOffset;
								int row = topRow - 1;
								// Scans the ahead column from top row to bottom row for walls,
								// then the ground row from front to back, the behind column, and
								// finally the row above the head for a ceiling.
								scan: while (true) {
									if (row == bottomRow) {
										int row2 = topRow - 1;
										int groundIdx = bottomOffset + frontCol;
										if (belowRow > bottomRow) {
											groundIdx += GameScreen.hud2.map.stride;
										}
										int col = frontCol + dir;
										while (col != backCol) {
											col -= dir;
											if (isTileOutOfRange(groundIdx)) {
												break scan;
											}
											final byte tile = GameScreen.hud2.map.tileTypes[groundIdx];
											// A tile whose low 7 bits are 10 or more, except 5, is
											// solid; exactly 10 also sets the matching *Solid
											// flag.
											if ((tile & 0x7f) >= 10 && (tile & 0x7f) != 5) {
												this.onGround = true;
												if ((tile & 0x7f) == 10) {
													this.groundSolid = true;
												}
												if (col == frontCol) {
													this.groundFront = true;
												}
												if (col == backCol) {
													this.groundBack = true;
												}
												if (col == centerCol) {
													this.groundCenter = true;
												}
												if ((tile & 0x3f) == 6) {
													this.onHazard = true;
												}
											}
											groundIdx -= dir;
										}
										int backIdx = behindCol + topOffset;
										while (row2 != bottomRow) {
											++row2;
											if (isTileOutOfRange(backIdx)) {
												break scan;
											}
											final byte tile = GameScreen.hud2.map.tileTypes[backIdx];
											if ((tile & 0x7f) >= 10) {
												this.wallBehind = true;
											}
											if ((tile & 0x7f) == 10) {
												this.wallBehindSolid = true;
											}
											backIdx += GameScreen.hud2.map.stride;
										}
										int headIdx = topOffset + frontCol;
										if (aboveRow < topRow) {
											headIdx -= GameScreen.hud2.map.stride;
										}
										int col2 = frontCol + dir;
										while (col2 != backCol) {
											col2 -= dir;
											if (isTileOutOfRange(headIdx)) {
												break;
											}
											final byte tile = GameScreen.hud2.map.tileTypes[headIdx];
											if ((tile & 0x7f) >= 10 && (tile & 0x7f) != 5) {
												this.ceilingAbove = true;
											}
											headIdx -= dir;
										}
										break;
									}
									++row;
									if (isTileOutOfRange(wallIdx)) {
										break;
									}
									final byte tile = GameScreen.hud2.map.tileTypes[wallIdx];
									if ((tile & 0x7f) >= 10 && (tile & 0x7f) != 5) {
										this.wallAhead = true;
										if ((tile & 0x7f) == 10) {
											this.wallAheadSolid = true;
										}
										if (row == topRow) {
											this.wallAheadHigh = true;
										}
									}
									wallIdx += GameScreen.hud2.map.stride;
								}
							}
						}
					}
				}
			} else {
				this.applyMotion();
				this.readBox(1, Sprite.boxA);
				final short[] box = Sprite.boxA;
				// An edge overlap moves the sprite so the box touches pixel 1 or the last pixel
				// but one, using the box relative to the origin.
				if (!this.ignoreBounds) {
					if (box[0] <= 0) {
						this.readAnimBox(Sprite.boxB);
						this.xPos = 1 - Sprite.boxB[0] << 8;
					} else if (box[2] >= GameScreen.hud2.map.pixelWidth - 1) {
						this.readAnimBox(Sprite.boxB);
						this.xPos = GameScreen.hud2.map.pixelWidth - 1 - Sprite.boxB[2] << 8;
					}
					if (box[1] <= 0) {
						this.readAnimBox(Sprite.boxB);
						this.yPos = 1 - Sprite.boxB[1] << 8;
					} else if (box[3] >= GameScreen.hud2.map.pixelHeight - 1) {
						this.readAnimBox(Sprite.boxB);
						this.yPos = GameScreen.hud2.map.pixelHeight - 1 - Sprite.boxB[3] << 8;
					}
				}
			}
		}
	}

	/**
	 * Returns false while hitCooldown is positive or when a dodge happens. A type flag 16 sprite
	 * dodges when the hero is not in state 16, a roll lands below stats[11], no hit is pending,
	 * the guard is off and charges remain. While dodgeUsed is set, later hits skip takeHit but
	 * still return true.
	 */
	public final boolean tryHit(final int atk) {
		boolean res = false;
		if (this.hitCooldown <= 0) {
			this.setStateFlags(1074790400);
			if (this.hasFlagBit(16)) {
				final int rand = MathUtil.randomInt(0, 100);
				if (GameScreen.hero.actionState != 16
						&& rand < this.stats[11]
						&& !this.hasPendingHit
						&& this.guardTimer <= 0 && this.guardValue >= 0 && this.dodgeCharges > 0) {
					if (!this.dodgeUsed) {
						this.dodgeUsed = true;
					}
					return res;
				}
			}
			if (!this.dodgeUsed) {
				this.takeHit(-atk, false);
			}
			res = true;
		}
		return res;
	}

	/**
	 * Frames 0, 1 and 2 select shadow actions 16, 17 and 18; other values change nothing.
	 */
	public final void setShadowFrame(final int frame) {
		if (this.shadowAnim != null) {
			switch (frame) {
			case 0: {
				this.shadowAnim.setAction(16);
				break;
			}
			case 1: {
				this.shadowAnim.setAction(17);
				break;
			}
			case 2: {
				this.shadowAnim.setAction(18);
				break;
			}
			default: {
				break;
			}
			}
		}
	}

	public final boolean isAnimDone() {
		return this.displayAnim.hasFlag(4);
	}

	/**
	 * Third attribute of the current frame, used by applyFrameDelay as the wait frames.
	 */
	public final int frameDelay() {
		return this.displayAnim.getAttrThird(this.animId, this.displayAnim.getSequenceIndex());
	}

	/**
	 * Sets the level, recomputes max HP, the second bar's max, the threshold stats[15] and other
	 * stats from the growth tables, and refills HP. stats[19] is capped at 100, while the formulas
	 * receive level as passed. Level 1 also resets the first 17 effectPool counts.
	 */
	public final void setLevel(final int level) {
		int index = 0;
		this.stats[19] = level;
		if (this.stats[19] >= 100) {
			this.stats[19] = 100;
		}
		this.stats[7] = 0;
		this.stats[2] = this.computeStat(5, level);
		this.stats[4] = this.computeStat(6, level);
		this.stats[1] = this.stats[2];
		this.stats[5] = this.computeStat(2, level);
		this.stats[6] = this.computeStat(3, level);
		this.stats[15] = this.computeStat(4, level);
		this.stats[9] = this.computeStat(9, level);
		this.stats[10] = this.computeStat(7, level);
		this.stats[8] = this.computeStat(8, level);
		if (level == 1 && Sprite.effectPool != null) {
			for (; index < 17; ++index) {
				Sprite.effectPool[index].setCount(1);
			}
			return;
		}
	}

	public final void applyFrameDelay() {
		final int delay = this.frameDelay();
		this.displayAnim.setWaitFrames(delay);
	}

	/**
	 * A positive amount is multiplied by 8 before the 0.8 factor, a negative one is used as is:
	 * -15 gives -12, 2 gives 12.8. hasPendingHit is set, which blocks dodging during the bounce.
	 */
	public final void startBounce(final int amount) {
		this.hasPendingHit = true;
		this.bouncing = true;
		final float b = (amount > 0) ? ((float) (int) (amount * 8.0f))
				: ((float) amount);
		this.bounceVel = b * 0.8f;
		this.bounceAccel = 0.0f;
	}

	/**
	 * True on the first tick of a visible frame, so frame events fire once per frame.
	 */
	public final boolean isOnKeyFrame() {
		return this.displayAnim != null && this.displayAnim.isVisible(this.animId, this.displayAnim.getSequenceIndex())
				&& this.displayAnim.getFrameTimer() == 0;
	}

	public final void clampStatBars() {
		if (this.stats[3] < 0) {
			this.stats[3] = 0;
		} else if (this.stats[3] > this.stats[4]) {
			this.stats[3] = this.stats[4];
		}
		if (this.stats[1] < 0) {
			this.stats[1] = 0;
		} else if (this.stats[1] > this.stats[2]) {
			this.stats[1] = this.stats[2];
		}
	}

	/**
	 * Mirroring the animation makes scaleSpeed divide all motion by 3 until exitRunState.
	 */
	public final void enterRunState() {
		ScreenEffects.pendingMode = 2;
		this.displayAnim.mirrored = true;
	}

	public final void exitRunState() {
		ScreenEffects.pendingMode = -1;
		this.displayAnim.mirrored = false;
	}
}
