package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.battle.MapObject;
import app.screen2.GameMenu;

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

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class HubTest {
    private MR_GL_Activity activity;
    private View view;

    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(MR_GL_Activity.class).setup().get();
        Field f = MR_GL_Activity.class.getDeclaredField("glView");
        f.setAccessible(true);
        view = (View) f.get(activity);
        frames(1);
    }

    @Test
    public void debug() throws Exception {
        framesUntil(GameMenu.class);
        frames(40);
        tap(400, 166);
        framesUntil(HubScene.class);
        frames(5);
        System.out.println("slots " + Assets.attrOffsets.length + " cache2 " + GameScreen.cache2);
        for (int i = GameScreen.firstActorIndex; i != -1; i = GameScreen.nextIndex[i]) {
            app.battle.Sprite s = GameScreen.actors[i];
            System.out.println("actor " + i + " " + s.getClass() + " anim " + s.displayAnim + " x " + (s.xPos >> 8));
        }
        System.out.println("anims40 " + Assets.animations[40]);
    }

    private Object framesUntil(Class<?> scene) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!scene.isInstance(GameScreen.getScene())) {
            assertTrue("no " + scene.getSimpleName() + ", at " + GameScreen.getScene(), System.currentTimeMillis() < end);
            frames(1);
            Thread.sleep(5);
        }
        return GameScreen.getScene();
    }

    private void frames(int n) {
        for (int i = 0; i < n; i++) {
            GameView.getInstance().renderFrame();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        }
    }

    private void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        frames(1);
        touch(MotionEvent.ACTION_UP, x, y);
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
