package wp.ui.display;

import app.battle.PathMover;
import app.battle.Sprite;
import app.game.MathUtil;
import app.screen.Camera2;

import com.valvotia.animation.Animation2;

import java.util.Vector;

import wp.display.PaintCanvas;

/**
 * The battle field's view state (GameScreen.view): the critical-hit zoom curve, the sprites under
 * the player's touch, the item drops thrown by defeated sprites, the name of the last dropped
 * item and the level's spawn points. GameScreen advances it with update() each frame and paints
 * it over the world with draw(canvas).
 */
public final class GameView {
	/** The sprite the touch rests on, with its marker, and the sprite being dragged. */
	public static final class HoverState {
		public Sprite hoverSprite;
		public Animation2 hoverAnim;
		public Sprite dragSprite;
	}

	/** Frames a dropped item rests on the ground, unless picked up, before it flies to the HUD. */
	static final int DROP_REST_FRAMES = 100;
	/** How near (px) a tap must be to a resting drop to pick it up. */
	static final int PICK_RANGE = 36;
	/** The player's two-finger zoom of the battle world, 1 to MAX_SCALE. */
	public static final float MAX_SCALE = 2.0F;
	public float scale = 1.0F;
	/** Frames the name of a dropped item stays on screen. */
	static final int NAME_FRAMES = 45;

	/** Index into zoomScales of the current frame; zoomScales is null when no zoom runs. */
	public int zoomStep;
	public float[] zoomScales;
	public final HoverState hoverState = new HoverState();
	/** Item drops (PathMover) in flight, painted and removed by draw. */
	public final Vector drops = new Vector();
	public String itemName;
	public int itemNameFrames;
	/** Spawn points as int[] {x, y, slot}: fixed-point position and attribute slot. */
	public final Vector spawnPoints = new Vector();

	/** The world scale of this frame: 1 unless a zoom curve runs. */
	public float zoomScale() {
		return this.zoomScales == null ? 1.0F : this.zoomScales[this.zoomStep];
	}

	/** Steps the zoom curve, dropping it after its last entry, and counts down the item name. */
	public void update() {
		if (this.zoomScales != null && ++this.zoomStep >= this.zoomScales.length) {
			this.zoomScales = null;
			this.zoomStep = 0;
		}
		if (this.itemNameFrames > 0 && --this.itemNameFrames == 0) {
			this.itemName = null;
		}
	}

	/**
	 * A skill effect (kinds 0 and 2) stays in the world. An item drop is thrown from its world
	 * point onto the screen, where it bounces, rests DROP_REST_FRAMES frames (or until picked up)
	 * and then flies to its HUD panel.
	 */
	public void addDrop(final PathMover drop) {
		if (drop.kind != 0 && drop.kind != 2) {
			drop.posX = toScreenX(drop.posX);
			drop.posY = toScreenY(drop.posY);
			if (drop.waitFrames < 0) {
				drop.waitFrames = DROP_REST_FRAMES;
			}
		}
		this.drops.addElement(drop);
	}

	/** Picks up the resting drop nearest to screen point x,y within PICK_RANGE; false when none. */
	public boolean pickDrop(final int x, final int y) {
		PathMover best = null;
		int bestDist = PICK_RANGE * PICK_RANGE;
		for (int i = 0; i < this.drops.size(); i++) {
			final PathMover drop = (PathMover) this.drops.elementAt(i);
			final int d = MathUtil.power(drop.posX - x, 2) + MathUtil.power(drop.posY - y, 2);
			if (drop.state == PathMover.STATE_START && drop.waitFrames > 0 && d <= bestDist) {
				best = drop;
				bestDist = d;
			}
		}
		if (best == null) {
			return false;
		}
		best.waitFrames = 1;
		return true;
	}

	/** Screen point of world pixel x (y), with the camera and the player's zoom. */
	public int toScreenX(final int x) {
		return 400 + (int) ((x - Camera2.camX - 400) * this.scale);
	}

	public int toScreenY(final int y) {
		return 240 + (int) ((y - Camera2.camY - 240) * this.scale);
	}

	/** World pixel under screen point x (y). */
	public int toWorldX(final int x) {
		return Camera2.camX + 400 + (int) ((x - 400) / this.scale);
	}

	public int toWorldY(final int y) {
		return Camera2.camY + 240 + (int) ((y - 240) / this.scale);
	}

	public void showItemName(final String name) {
		this.itemName = name;
		this.itemNameFrames = NAME_FRAMES;
	}

	private void drawDrops(final PaintCanvas canvas, final boolean world) {
		// i steps back after a removal so the next drop is not skipped.
		for (int i = 0; i < this.drops.size(); i++) {
			final PathMover drop = (PathMover) this.drops.elementAt(i);
			if ((drop.kind == 0 || drop.kind == 2) != world) {
				continue;
			}
			if (drop.isReady()) {
				this.drops.removeElementAt(i);
				i--;
			} else {
				drop.renderFrame(canvas);
			}
		}
	}

	public void registerSpawn(final int x, final int y, final int slot) {
		this.spawnPoints.addElement(new int[] { x, y, slot });
	}

	/** Paints the skill effects (kinds 0 and 2); the canvas holds the world transform. */
	public void drawWorld(final PaintCanvas canvas) {
		drawDrops(canvas, true);
	}

	/** Paints the item drops in screen space, then the last item's name. */
	public void draw(final PaintCanvas canvas) {
		drawDrops(canvas, false);
		if (this.itemName != null) {
			canvas.clipToRect(0, 0, 800, 480);
			MathUtil.drawOutlinedString(canvas, this.itemName, 400, 80, 17, 0xFFFFFF, 0);
		}
	}
}
