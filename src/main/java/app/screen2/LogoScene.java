/*
 * Shows the logo image centred within an 800-by-480 clip for a short run of updates, then moves to
 * the boot scene; init loads the image and resets the counter, and release drops the image.
 */
package app.screen2;

import app.game.GameScreen;
import app.game.MathUtil;
import wp.display.PaintCanvas;
import wp.display.RenderTarget;

public final class LogoScene implements Scene {
    private static RenderTarget logoImage;
    private static int elapsedFrames;

    @Override
    public final void onKey(int code, byte kind) {
    }

    @Override
    public final void onTouch(int x, int y, byte kind) {
    }

    @Override
    public final void paint(PaintCanvas canvas) {
        canvas.clipToRect(0, 0, 800, 480);
        canvas.drawImage(logoImage, 400, 240, 3);
    }

    @Override
    public final void update() {
        ++elapsedFrames;
        // The first switch happens on the 11th update after init and repeats on each later update
        // until the scene changes.
        if (elapsedFrames > 10) {
            GameScreen.selectIndex(GameScreen.SCENE_BOOT);
        }
    }

    @Override
    public final void release() {
        logoImage = null;
    }

    @Override
    public final void init() {
        logoImage = MathUtil.loadImage("logo");
        elapsedFrames = 0;
    }
}
