package app.screen2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import app.battle.HeroStats;
import app.game.GameScreen;
import com.valvotia.item.PropManager;
import com.valvotia.item.TalentManager;
import com.valvotia.ui.RichText;
import com.valvotia.ui.Sprite;

import java.lang.reflect.Field;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import wp.display.view.GameView;
import wp.midlet.MR_HLLTower.ui.MR_GL_Activity;

/** Drives the game for the tests: start (and start again) to the menu or the hub, frames, touches. */
public final class HeroGame {
    MR_GL_Activity activity;
    private View view;

    /** Starts the game as on a new install and plays from the menu to the hub. */
    void startToHub() throws Exception {
        tap(startToMenu().playButton);
        framesUntilHub();
    }

    /**
     * Starts the game as on a new install, up to the main menu taking touches: the game of the test
     * before is quit as the menu's quit does, and what a new process starts without is dropped: the
     * stores that the boot loader only adds to, the honour points and the scene.
     */
    public GameMenu startToMenu() throws Exception {
        if (GameScreen.instance != null) {
            GameScreen.exit(false);
        }
        TalentManager.talentsByKey.clear();
        PropManager.itemsByKey.clear();
        HeroStats.setScore(0);
        Field scene = GameScreen.class.getDeclaredField("scene");
        scene.setAccessible(true);
        scene.set(null, null);
        return launch();
    }

    /** Starts the game's activity, as the launcher does, up to the main menu taking touches. */
    private GameMenu launch() throws Exception {
        activity = Robolectric.buildActivity(MR_GL_Activity.class).setup().get();
        Field f = MR_GL_Activity.class.getDeclaredField("glView");
        f.setAccessible(true);
        view = (View) f.get(activity);
        frames(1);
        GameMenu menu = (GameMenu) framesUntil(GameMenu.class);
        while (!menu.inputEnabled) {
            frames(1);
        }
        return menu;
    }

    /** Frames until the hub (index 4) shows and takes touches. */
    void framesUntilHub() throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (GameScreen.sceneIndex != GameScreen.SCENE_HUB) {
            assertTrue("no hub, at " + GameScreen.getScene(), System.currentTimeMillis() < end);
            frames(1);
            Thread.sleep(10);
        }
        frames(20);
    }

    /**
     * Quits as a player does (BACK back to the hub, BACK and OK to the menu, 退出 and 确定: the game
     * is saved), then starts the game again and plays to the hub.
     */
    void restart() throws Exception {
        while (GameScreen.sceneIndex != GameScreen.SCENE_HUB) {
            key(KeyEvent.KEYCODE_BACK);
            frames(40);
        }
        key(KeyEvent.KEYCODE_BACK);
        confirm();
        GameMenu menu = (GameMenu) framesUntil(GameMenu.class);
        while (!menu.inputEnabled) {
            frames(1);
        }
        tap(menu.quitButton);
        confirm();
        while (!activity.isFinishing()) {
            frames(1);
        }
        tap(launch().playButton);
        framesUntilHub();
    }

    /** The OK of the dialog that shows. */
    private static void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public Object framesUntil(Class<?> scene) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!scene.isInstance(GameScreen.getScene())) {
            assertTrue("no " + scene.getSimpleName() + ", at " + GameScreen.getScene(), System.currentTimeMillis() < end);
            frames(1);
            Thread.sleep(10);
        }
        return GameScreen.getScene();
    }

    public void frames(int n) {
        for (int i = 0; i < n; i++) {
            GameView.getInstance().renderFrame();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        }
    }

    /** A key pressed and released through the activity's key handlers. */
    void key(int code) {
        activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        frames(1);
        activity.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        frames(1);
    }

    public void tap(Sprite target) {
        tap(target.bounds.getX() + target.bounds.getWidth() / 2, target.bounds.getY() + target.bounds.getHeight() / 2);
    }

    public void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        frames(1);
        touch(MotionEvent.ACTION_UP, x, y);
        frames(2);
    }

    /** A finger drawn from x1 to x2 along y in eight moves, a frame apart. */
    void drag(int x1, int x2, int y) {
        touch(MotionEvent.ACTION_DOWN, x1, y);
        frames(1);
        for (int i = 1; i <= 8; i++) {
            touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 8, y);
            frames(1);
        }
        touch(MotionEvent.ACTION_UP, x2, y);
        frames(30);
    }

    /** A finger held still on (x1, y1) for a moment, then drawn to (x2, y2) and lifted there. */
    void holdAndDrag(int x1, int y1, int x2, int y2) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        frames(1);
        for (int i = 0; i < 6; i++) {
            touch(MotionEvent.ACTION_MOVE, x1 + i % 2, y1);
            frames(1);
        }
        for (int i = 1; i <= 8; i++) {
            touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 8, y1 + (y2 - y1) * i / 8);
            frames(1);
        }
        touch(MotionEvent.ACTION_UP, x2, y2);
        frames(2);
    }

    /** Taps the link of a rich-text box (tooltip) whose tag is tag ("buy", "sold", ...). */
    void tapLink(RichText box, String tag) throws Exception {
        Field f = RichText.class.getDeclaredField("segments");
        f.setAccessible(true);
        for (Object line : (Object[]) f.get(box)) {
            for (int i = 0; line != null && i < ((Sprite[]) line.getClass().getField("items").get(line)).length; i++) {
                Sprite s = ((Sprite[]) line.getClass().getField("items").get(line))[i];
                if (s != null && tag.equals(s.getTag())) {
                    tap(s);
                    return;
                }
            }
        }
        throw new AssertionError("no link " + tag);
    }

    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** A touch event (MotionEvent action) at x,y of the game's screen, through the game's surface view. */
    public void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x * activity.screenWidth / 800f,
                y * activity.screenHeight / 480f, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }
}
