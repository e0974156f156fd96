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
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class AchievementPanelTest {
    private MR_GL_Activity activity;
    private View view;

    @Before
    public void startAtTheMenu() throws Exception {
        activity = Robolectric.buildActivity(MR_GL_Activity.class).setup().get();
        Field f = MR_GL_Activity.class.getDeclaredField("glView");
        f.setAccessible(true);
        view = (View) f.get(activity);
        frames(1);
        framesUntil(GameMenu.class);
    }

    @Test
    public void aReachedAchievementIsClaimedOnceAndStaysClaimed() throws Exception {
        // The first row: enemies defeated, its reward the attack potion (prop 8, attack +100).
        Achievement first = (Achievement) AchievementManager.achievements.get(0);
        assertEquals(AchievementManager.COUNTER_ENEMIES, first.id);
        killEnemies(first.goal - 1);
        assertFalse(first.completed);
        assertNull(claimButton(openPanel(), first));

        killEnemies(1);
        assertTrue(first.completed);
        HeroStats hero = (HeroStats) GameScreen.heroTable.get(GameScreen.instance.lastLevel);
        int attack = hero.stats[4];
        AchievementPanel panel = openPanel();
        Button2 claim = claimButton(panel, first);
        tap(claim);
        assertEquals(attack + 100, hero.stats[4]);
        assertTrue(first.claimed);
        tap(claim);
        assertEquals(attack + 100, hero.stats[4]);

        // A new start reads the saved claim: the row has no claim button any more.
        GameScreen.hud = new AchievementManager();
        first = (Achievement) AchievementManager.achievements.get(0);
        assertTrue(first.completed);
        assertTrue(first.claimed);
        assertNull(claimButton(openPanel(), first));
    }

    /** Each kill counts as the battle's Unit counts it; the frame's check then runs as in play. */
    private static void killEnemies(int n) {
        for (int i = 0; i < n; i++) {
            AchievementManager.incrementCounter(AchievementManager.COUNTER_ENEMIES);
        }
        GameScreen.running = true;
        AchievementManager.checkAchievements();
        GameScreen.running = false;
    }

    private AchievementPanel openPanel() throws Exception {
        GameScreen.selectIndex(7);
        frames(2);
        AchievementPanel panel = (AchievementPanel) framesUntil(AchievementPanel.class);
        frames(10);
        return panel;
    }

    private static Button2 claimButton(AchievementPanel panel, Achievement a) {
        for (Object o : panel.list.entries) {
            Sprite v = ((ListEntry) o).view;
            if (v instanceof Button2 && v.getTag() == a) {
                return (Button2) v;
            }
        }
        return null;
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

    /** A press and a release on the middle of the widget, through the game's surface view. */
    private void tap(Sprite target) {
        int x = target.bounds.getX() + target.bounds.getWidth() / 2;
        int y = target.bounds.getY() + target.bounds.getHeight() / 2;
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
