package app.screen2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.battle.HeroStats;
import app.game.Achievement;
import app.game.AchievementManager;
import app.game.GameScreen;
import com.valvotia.ui.Button2;
import com.valvotia.ui.ListEntry;
import com.valvotia.ui.Sprite;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import wp.display.view.GameView;
import wp.midlet.MR_HLLTower.ui.MR_GL_Activity;

/** Achievements (index 7): a reward is claimed once its counter is reached, once, and it stays claimed. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ShopScratchTest {
    private MR_GL_Activity activity;
    private View view;

    @Before
    public void startAtTheMenu() throws Exception {
        activity = Robolectric.buildActivity(MR_GL_Activity.class).setup().get();
        Field f = MR_GL_Activity.class.getDeclaredField("glView");
        f.setAccessible(true);
        view = (View) f.get(activity);
        frames(1);
        while (!(GameScreen.getScene() instanceof GameMenu)) frames(1);
    }

    @Test
    public void leak() throws Exception {
        frames(40);
        tapAt(400, 166);
        while (GameScreen.getScene() == null || !GameScreen.getScene().getClass().getSimpleName().equals("HubScene")) frames(1);
        frames(10);
        for (int k = 0; k < 8; k++) {
            GameScreen.selectIndex(8);
            frames(90);
            report("gacha");
            tapAt(190, 175);
            for (int f = 0; f < 30; f++) { frames(1); GachaScreen g = (GachaScreen) GameScreen.getScene();
                if (!g.effects.isEmpty()) { app.battle.PathMover m = (app.battle.PathMover) g.effects.get(0); System.out.println(" mover " + m.posX + "," + m.posY + " state " + m.state + " len " + (m.pathXs == null ? -1 : m.pathXs.length) + " end " + m.endRect); } }
            report("free");
            GameScreen.selectIndex(4);
            frames(30);
            report("hub");
        }
    }
    private void report(String w) {
        System.gc();
        Runtime r = Runtime.getRuntime();
        System.out.println(w + ": used MB " + (r.totalMemory() - r.freeMemory()) / 1048576);
    }
    private void tapAt(int x, int y) {
        touch(android.view.MotionEvent.ACTION_DOWN, x, y);
        frames(1);
        touch(android.view.MotionEvent.ACTION_UP, x, y);
        frames(1);
    }
    private void touch(int action, int x, int y) {
        long now = android.os.SystemClock.uptimeMillis();
        android.view.MotionEvent e = android.view.MotionEvent.obtain(now, now, action, x * activity.screenWidth / 800f,
                y * activity.screenHeight / 480f, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }
    private void frames(int n) {
        for (int i = 0; i < n; i++) {
            GameView.getInstance().renderFrame();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        }
    }
}
