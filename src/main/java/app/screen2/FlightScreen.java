/*
 * Moves a point in a straight line toward (targetX, targetY), hands each step to Camera2, and then
 * switches to the battle scene. Callers set the static targets, and optionally speed, before init.
 * init turns them into a per-frame velocity and a frame count, and update spends one frame per
 * call. The HUD close button skips the rest of the flight.
 */
package app.screen2;

import app.screen.ScreenEffects;
import app.game.GameScreen;
import app.game.MathUtil;
import app.screen.Camera2;
import app.sound.SoundManager;
import com.valvotia.dialog.SettingsStore;
import com.valvotia.ui.Button2;
import wp.display.PaintCanvas;

public final class FlightScreen implements Scene {
	public static int speed;
	public static int velX;
	public static int velY;
	public static int targetX;
	public static int targetY;
	public static int posX;
	public static int posY;
	public static int framesLeft;

	public Button2 closeButton;

	@Override
	public final void onKey(int key, byte action) {
	}

	@Override
	public final void onTouch(int x, int y, byte action) {
		if (GameScreen.showHud
				&& this.closeButton != null
				&& this.closeButton.contains(x, y, action)
				&& action == 1) {
			SettingsStore.skipped = true;
			GameScreen.selectIndex(GameScreen.SCENE_BATTLE);
		}
	}

	@Override
	public final void paint(PaintCanvas canvas) {
		GameScreen.instance.draw(canvas);
		if (GameScreen.showHud) {
			this.closeButton.draw(canvas);
		}
		ScreenEffects.renderEffects(canvas);
	}

	@Override
	public final void update() {
		if (FlightScreen.framesLeft == 0) {
			GameScreen.selectIndex(GameScreen.SCENE_BATTLE);
		} else {
			FlightScreen.framesLeft -= 1;
			FlightScreen.posX += FlightScreen.velX;
			FlightScreen.posY += FlightScreen.velY;
			Camera2.setViewSize(FlightScreen.posX >> 8, FlightScreen.posY >> 8);
			GameScreen.tick();
		}
	}

	@Override
	public final void release() {
	}

	@Override
	public final void init() {
		GameScreen.noop();
		// Positions are kept in 8-bit fixed point.
		posX = Camera2.camX + 400 << 8;
		// As on the line above, + binds tighter than <<, so this is (camY + 240) << 8. The start
		// point is the camera position offset by (400, 240) pixels, and the targets must use these
		// same fixed-point units.
		posY = Camera2.camY + 240 << 8;
		if (speed <= 0) {
			speed = 1280;
		}
		int angle = MathUtil.angleOf(targetX - posX, targetY - posY);
		velX = MathUtil.projectX(speed, angle);
		velY = MathUtil.projectY(speed, angle);

		// The frame count is the whole-pixel distance divided by the whole pixels moved per frame.
		// With the default speed (1280 >> 8 = 5), a 300-pixel trip gives 60 frames; a count of 0
		// makes the first update go straight to battle.
		framesLeft = MathUtil.distance(Math.abs(posX - targetX) >> 8,
				Math.abs(posY - targetY) >> 8) / (speed >> 8);
		if (this.closeButton == null && GameScreen.showHud) {
			this.closeButton = new Button2(0, 0);
			this.closeButton.pressSoundId = SoundManager.buttonSoundId;
		}

	}
}
