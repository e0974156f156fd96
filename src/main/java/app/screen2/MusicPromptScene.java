/*
 * Draws a music on/off prompt with two corner labels from HintTexts and goes to the menu scene as
 * soon as either input is pressed.
 */
package app.screen2;

import app.game.GameScreen;
import app.game.MathUtil;
import app.input.Input;
import app.text.HintTexts;
import wp.display.PaintCanvas;

public final class MusicPromptScene implements Scene {
    @Override
    public final void onKey(int code, byte kind) {
    }

    @Override
    public final void onTouch(int x, int y, byte kind) {
    }

    @Override
    public final void paint(PaintCanvas canvas) {
        canvas.setColor(0);
        GameScreen.runInClip(canvas, 0);
        MathUtil.drawOutlinedString(canvas, "是否开启音乐?", 400, 240, 33, 16770143, 4473924);
        MathUtil.drawOutlinedString(canvas, "(关闭音乐可以提高游戏速度)", 400, 258, 33, 16770143, 4473924);
        MathUtil.drawOutlinedString(canvas, HintTexts.labels[0], 0, 480, 36, 16770143, 4473924);
        MathUtil.drawOutlinedString(canvas, HintTexts.labels[1], 800, 480, 40, 16770143, 4473924);
    }

    @Override
    public final void update() {
        // Both input masks, 20480 and 8192, select the menu scene; neither branch stores a music
        // setting.
        if (Input.isPressed(20480)) {
            GameScreen.selectIndex(GameScreen.SCENE_MENU);
        } else if (Input.isPressed(8192)) {
            GameScreen.selectIndex(GameScreen.SCENE_MENU);
        }
    }

    @Override
    public final void release() {
    }

    @Override
    public final void init() {
    }
}
