/*
 * Battle scene that hands painting and ticking to the shared GameScreen and adds an optional
 * overlay button and screen effects on top. init() loads atlas group 16, sets redrawRequested and
 * creates the overlay only if GameScreen.running is set at that moment; release() deactivates that
 * group. A type-1 touch on the overlay sets SettingsStore.confirmed and resets render state, and
 * every other touch goes to battleTouch.
 */
package app.screen2;

import app.screen.ScreenEffects;
import app.game.GameScreen;
import app.sound.SoundManager;
import com.valvotia.dialog.SettingsStore;
import com.valvotia.ui.Atlas;
import com.valvotia.ui.Button2;
import wp.display.PaintCanvas;

/**
 * 关卡画面
 */
public final class BattleScreen implements Scene {

    int tick = 0;

    public Button2 overlay;

    // 按键事件
    @Override
    public final void onKey(int keyCode, byte type) {
    }

    // 触屏事件
    @Override
    public final void onTouch(int x, int y, byte type) {
        // The overlay is hit-tested only while the game runs; a touch that misses it, or has any
        // type but 1, is passed on to the battle.
        if (GameScreen.running && overlay != null && overlay.contains(x, y, type) && type == 1) {
            SettingsStore.confirmed = true;
            GameScreen.resetRenderState();
        } else {
            GameScreen.instance.battleTouch(x, y, type);
        }
    }

    @Override
    public final void paint(PaintCanvas g) {
        GameScreen.instance.draw(g);
        GameScreen.instance.drawBattleHud(g);
        if (GameScreen.running && overlay != null) {
            overlay.draw(g);
        }
        // The screen effects are drawn last, so they sit above the game and the button.
        ScreenEffects.renderEffects(g);
    }

    @Override
    public final void update() {
        GameScreen.tick();
    }

    //场景改变释放动画
    @Override
    public final void release() {
        // This drops atlas animation 16, the one init() loads.
        Atlas.deactivate(16);
    }

    //场景改变加载动画
    @Override
    public final void init() {
        Atlas.loadGroup(16);
        GameScreen.noop();
        GameScreen.instance.redrawRequested = true;
        // Created once and kept across later init() calls; if running is false here, no overlay
        // exists until an init() that sees running set.
        if (overlay == null && GameScreen.running) {
            overlay = new Button2(27, 1);
            overlay.pressSoundId = SoundManager.buttonSoundId;
        }
    }
}
