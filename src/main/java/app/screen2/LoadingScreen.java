package app.screen2;

import app.game.GameScreen;
import app.game.MathUtil;
import app.game.Config;
import wp.display.PaintCanvas;
import wp.display.RenderTarget;

/**
 * Loading screen shown during asset preparation.
 * Displays the logo over a background image while {@link LoadingThread} runs.
 */
public final class LoadingScreen implements Scene {
    /** Logo image drawn at the screen centre. */
    RenderTarget loadingImage = null;

    /** Current loading step; loading is complete at 100. */
    static volatile int loadStep;
    public static boolean loadingEnabled = true;

    /** Animation frame counter. */
    private int animFrame;

    /** Monotonically increasing tick counter. */
    int tick = 0;

    /** Loading status strings. */
    public String[] loadingTexts = {
        "努力加载中",
        "努力加载中.",
        "努力加载中..",
        "努力加载中..."
    };
    public float[] dotOffsets = {10f, 20f, 30f, 40f};
    /** Index of the currently shown loading text. */
    public int textIndex = 0;

    @Override
    public final void paint(PaintCanvas canvas) {
        // Draw loading background and logo
        GameScreen.runInClip(canvas, 0);
        canvas.drawImage(loadingImage, 400, 240, 3);
        if (textIndex >= loadingTexts.length) {
            textIndex = 0;
        }
    }

    @Override
    public final void update() {
        tick++;
        animFrame++;
        // Past the last index of Config.animFrames the counter restarts at 7, not 0: with 12
        // frames it cycles from 7 to 11.
        if (animFrame > Config.animFrames.length - 1) {
            animFrame = 7;
        }
        // LoadingThread writes loadStep and this update polls it. At 100, the switch to screen 2
        // repeats on every update until the scene changes.
        if (loadStep >= 100) {
            GameScreen.selectIndex(GameScreen.SCENE_MENU);
        }
    }

    @Override
    public final void release() {
        // no resources to release on this screen
    }

    @Override
    public final void init() {
        loadingImage = MathUtil.loadImage("mrlogo");
        // Reset before the thread starts, so the thread's count runs from 1 to 100 for this init.
        loadStep = 0;
        animFrame = 7;
        new LoadingThread().start();
    }

    @Override
    public final void onKey(int itemId, byte action) {
        // no interactive items on this screen
    }

    @Override
    public final void onTouch(int x, int y, byte event) {
        // no touch events handled on this screen
    }
}
