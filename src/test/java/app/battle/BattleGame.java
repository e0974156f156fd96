package app.battle;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.game.GameScreen;
import com.valvotia.dialog.SettingsStore;
import com.valvotia.font.BitmapFont;
import com.valvotia.item.PropManager;
import com.valvotia.item.TalentManager;

import java.lang.reflect.Field;
import java.time.Duration;

import org.robolectric.Robolectric;

import wp.display.view.GameView;
import wp.midlet.MR_HLLTower.ui.MR_GL_Activity;

/** Drives the game for the battle tests: boot to the menu, a stage as a gate starts it, frames, taps. */
final class BattleGame {
    private MR_GL_Activity activity;
    private View view;

    /** Starts the game, waits for the menu, then loads stage like the hub's gate (index 3, then 101). */
    void startStage(int stage) throws Exception {
        startStage(stage, false);
    }

    /** As startStage(stage); with story, as the stage's first play, whose level script plays its story. */
    void startStage(int stage, boolean story) throws Exception {
        TalentManager.talentsByKey.clear();
        PropManager.itemsByKey.clear();
        PropManager.fixedItemKeys.clear();
        // What a new process starts without: the font buffer whose presence makes a new BitmapFont
        // skip loading (static, so it stays from the previous test).
        Field buffer = BitmapFont.class.getDeclaredField("buffer");
        buffer.setAccessible(true);
        buffer.set(null, null);
        activity = Robolectric.buildActivity(MR_GL_Activity.class).setup().get();
        Field f = MR_GL_Activity.class.getDeclaredField("glView");
        f.setAccessible(true);
        view = (View) f.get(activity);
        frames(1);
        until(GameScreen.SCENE_MENU);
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
        for (int i = 0; i < n; i++) {
            GameView.getInstance().renderFrame();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        }
    }

    /** A tap at screen point x,y through the game's surface view. */
    void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        frames(1);
        touch(MotionEvent.ACTION_UP, x, y);
        frames(1);
    }

    /** A drag from x1,y1 to x2,y2 in eight moves. */
    void drag(int x1, int y1, int x2, int y2) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        frames(1);
        for (int i = 1; i <= 8; i++) {
            touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 8, y1 + (y2 - y1) * i / 8);
        }
        touch(MotionEvent.ACTION_UP, x2, y2);
        frames(1);
    }

    private void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x * activity.screenWidth / 800f,
                y * activity.screenHeight / 480f, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }
}
