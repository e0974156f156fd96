/*
 * Choice scene: paints the game world and actors, then the DialogView on top. A type-1 tap on
 * topBar stores 0, and one on bottomBar stores 1, into Assets.flags at DialogView.scriptIndex,
 * then selects the battle scene. init() starts DialogView and release() stops it.
 */
package app.screen2;

import app.screen.ScreenEffects;
import app.game.Assets;
import app.game.GameScreen;
import com.valvotia.dialog.DialogView;
import wp.display.PaintCanvas;

/**
 * 开始游戏画面
 */
public final class MenuScreen implements Scene {

    // 按键事件
    @Override
    public final void onKey(int keyCode, byte type) {
    }

    // 触屏事件
    @Override
    public final void onTouch(int x, int y, byte type) {
        // A touch of any type inside topBar never reaches the bottomBar test.
        if (DialogView.topBar.contains(x, y, type)) {
            if (type == 1) {
                Assets.flags[DialogView.scriptIndex] = 0;
                GameScreen.selectIndex(GameScreen.SCENE_BATTLE);
            }
        } else if (DialogView.bottomBar.contains(x, y, type) && type == 1) {
            Assets.flags[DialogView.scriptIndex] = 1;
            GameScreen.selectIndex(GameScreen.SCENE_BATTLE);
        }
    }

    // 绘制
    @Override
    public final void paint(PaintCanvas g) {
        GameScreen.instance.draw(g);
        GameScreen.updateActorsEndFrame();
        DialogView.drawScreen(g);
        ScreenEffects.renderEffects(g);
    }

    // 逻辑更新
    @Override
    public final void update() {
        DialogView.isBusy();
    }

    //场景改变释放动画
    @Override
    public final void release() {
        // Pairs with DialogView.start() in init().
        DialogView.stop();
    }

    //场景改变加载动画
    @Override
    public final void init() {
        GameScreen.noop();
        DialogView.start();
    }
}
