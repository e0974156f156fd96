/*
 * Shows the DialogView dialog over the game world and switches to the battle scene when the dialog
 * ends. init lays out the dialog and, with the HUD on, creates a panel button. release resets
 * DialogView for the next visit.
 */
package app.screen2;

import app.screen.ScreenEffects;
import app.game.GameScreen;
import app.sound.SoundManager;
import com.valvotia.dialog.DialogView;
import com.valvotia.ui.Button2;
import wp.display.PaintCanvas;

public final class LoadingScreen2 implements Scene {
	public Button2 panel;

	@Override
	public final void onKey(int key, byte action) {
	}

	@Override
	public final void onTouch(int x, int y, byte action) {
		// A release tap (action 1) that makes DialogView.advance return true ends the scene.
		// update does the same when DialogView.update returns true.
		if (action == 1 && DialogView.advance()) {
			GameScreen.selectIndex(GameScreen.SCENE_BATTLE);
		}

	}

	@Override
	public final void paint(PaintCanvas canvas) {
		GameScreen.instance.draw(canvas);
		GameScreen.updateActorsEndFrame();
		DialogView.render(canvas);
		if (GameScreen.showHud && this.panel != null) {
			this.panel.draw(canvas);
		}

		ScreenEffects.renderEffects(canvas);
	}

	@Override
	public final void update() {
		if (DialogView.update()) {
			GameScreen.selectIndex(GameScreen.SCENE_BATTLE);
		}

	}

	@Override
	public final void release() {
		DialogView.reset();
	}

	@Override
	public final void init() {
		GameScreen.noop();
		DialogView.initLayout();
		if (this.panel == null && GameScreen.showHud) {
			this.panel = new Button2(0, 0);
			this.panel.pressSoundId = SoundManager.buttonSoundId;
		}

	}
}
