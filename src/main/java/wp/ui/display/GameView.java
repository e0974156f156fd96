package wp.ui.display;

import app.battle.PathMover;
import app.battle.Sprite;
import app.game.MathUtil;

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

	/** Frames a dropped item rests on the ground before it flies to the HUD. */
	static final int DROP_REST_FRAMES = 15;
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

	/** The drop bounces, rests DROP_REST_FRAMES frames and then flies to its HUD panel. */
	public void addDrop(final PathMover drop) {
		if (drop.waitFrames < 0) {
			drop.waitFrames = DROP_REST_FRAMES;
		}
		this.drops.addElement(drop);
	}

	public void showItemName(final String name) {
		this.itemName = name;
		this.itemNameFrames = NAME_FRAMES;
	}

	public void registerSpawn(final int x, final int y, final int slot) {
		this.spawnPoints.addElement(new int[] { x, y, slot });
	}

	public void draw(final PaintCanvas canvas) {
		// i steps back after a removal so the next drop is not skipped.
		for (int i = 0; i < this.drops.size(); i++) {
			final PathMover drop = (PathMover) this.drops.elementAt(i);
			if (drop.isReady()) {
				this.drops.removeElementAt(i);
				i--;
			} else {
				drop.renderFrame(canvas);
			}
		}
		if (this.itemName != null) {
			canvas.clipToRect(0, 0, 800, 480);
			MathUtil.drawOutlinedString(canvas, this.itemName, 400, 80, 17, 0xFFFFFF, 0);
		}
	}
}
