/*
 * Scene that paints the game world, an optional panel button and screen effects. The panel is
 * created in init() only when GameScreen.running is set, and once made it is kept across later
 * init() calls. update() clears SettingsStore on every tick, and release() clears Input.
 */
package app.screen2;

import app.screen.ScreenEffects;
import app.game.GameScreen;
import app.sound.SoundManager;
import app.input.Input;
import com.valvotia.dialog.SettingsStore;
import com.valvotia.ui.Button2;
import wp.display.PaintCanvas;

/**
 * 商店画面
 */
public final class ShopScreen implements Scene {

    public Button2 panel;

    // 按键事件
    @Override
    public final void onKey(int keyCode, byte type) {
    }

    // 触屏事件
    @Override
    public final void onTouch(int x, int y, byte type) {
        if (GameScreen.running && panel != null && panel.contains(x, y, type) && type == 1) {
        }
    }

    // 绘制
    @Override
    public final void paint(PaintCanvas g) {
        GameScreen.instance.draw(g);
        if (GameScreen.running && panel != null) {
            panel.draw(g);
        }
        ScreenEffects.renderEffects(g);
    }

    // 逻辑更新
    @Override
    public final void update() {
        SettingsStore.clear();
    }

    //场景改变释放动画
    @Override
    public final void release() {
        Input.clear();
    }

    //场景改变加载动画
    @Override
    public final void init() {
        GameScreen.noop();
        if (panel == null && GameScreen.running) {
            panel = new Button2(0, 0);
            panel.pressSoundId = SoundManager.buttonSoundId;
        }
    }
}
