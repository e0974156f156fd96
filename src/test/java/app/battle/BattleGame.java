package app.battle;

import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import app.game.GameScreen;
import app.screen2.HeroGame;
import com.valvotia.dialog.SettingsStore;
import com.valvotia.item.PropManager;

/** Drives the game for the battle tests: boot to the menu, a stage as a gate starts it, frames, taps. */
final class BattleGame {
    private final HeroGame game = new HeroGame();

    /** Starts the game, waits for the menu, then loads stage like the hub's gate (index 3, then 101). */
    void startStage(int stage) throws Exception {
        startStage(stage, false);
    }

    /** As startStage(stage); with story, as the stage's first play, whose level script plays its story. */
    void startStage(int stage, boolean story) throws Exception {
        PropManager.fixedItemKeys.clear();
        game.startToMenu();
        // The story of stage 1 (its level script) plays on the first play only.
        SettingsStore.values[4] = (short) (story ? 0 : 1);
        GameScreen.startStage(stage);
        until(GameScreen.SCENE_BATTLE);
        frames(2);
    }

    /** Frames until the scene of index is on (60 s at most). */
    void until(int index) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (GameScreen.sceneIndex != index) {
            assertTrue("no scene " + index + ", at " + GameScreen.getScene(), System.currentTimeMillis() < end);
            frames(1);
            Thread.sleep(2);
        }
    }

    /** Frames until index or n frames have passed; true when index came. */
    boolean framesUntil(int index, int n) {
        for (int i = 0; i < n && GameScreen.sceneIndex != index; i++) {
            frames(1);
        }
        return GameScreen.sceneIndex == index;
    }

    void frames(int n) {
        game.frames(n);
    }

    /** A tap at screen point x,y through the game's surface view. */
    void tap(int x, int y) {
        game.touch(MotionEvent.ACTION_DOWN, x, y);
        frames(1);
        game.touch(MotionEvent.ACTION_UP, x, y);
        frames(1);
    }

    /** A drag from x1,y1 to x2,y2 in eight moves. */
    void drag(int x1, int y1, int x2, int y2) {
        game.touch(MotionEvent.ACTION_DOWN, x1, y1);
        frames(1);
        for (int i = 1; i <= 8; i++) {
            game.touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 8, y1 + (y2 - y1) * i / 8);
        }
        game.touch(MotionEvent.ACTION_UP, x2, y2);
        frames(1);
    }
}
