package app.screen2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import app.game.GameScreen;
import app.sound.SoundManager;
import com.valvotia.ui.Sprite;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import wp.display.view.GameView;
import wp.midlet.MR_HLLTower.ui.MR_GL_Activity;

/** The main menu after the boot load: its buttons, sound toggles and the quit dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class GameMenuTest {
    private MR_GL_Activity activity;
    private View view;

    @Before
    public void startAtTheMenu() throws Exception {
        activity = Robolectric.buildActivity(MR_GL_Activity.class).setup().get();
        Field f = MR_GL_Activity.class.getDeclaredField("glView");
        f.setAccessible(true);
        view = (View) f.get(activity);
        // The first frame leaves the previous test's scene for the new game's logo.
        frames(1);
        menuReady();
    }

    @Test
    public void menuButtonsOpenTheirScreensAndComeBack() throws Exception {
        tap(menu().helpButton);
        HelpScene help = (HelpScene) framesUntil(HelpScene.class);
        assertEquals(5, help.pageTexts.length);
        key(KeyEvent.KEYCODE_BACK);
        menuReady();

        tap(menu().storeButton);
        CreditsScreen about = (CreditsScreen) framesUntil(CreditsScreen.class);
        tap(about.closeButton);
        menuReady();

        tap(menu().soundOnButton);
        assertFalse(SoundManager.getInstance().musicEnabled);
        tap(menu().soundOffButton);
        assertFalse(SoundManager.getInstance().effectEnabled);
        tap(menu().soundOnButton);
        assertTrue(SoundManager.getInstance().musicEnabled);

        GameScreen.currentStage = 5;
        tap(menu().playButton);
        framesUntil(LoadingScene.class);
        assertEquals(0, GameScreen.currentStage);
    }

    @Test
    public void quitDialogCancelsOrClosesTheGame() throws Exception {
        key(KeyEvent.KEYCODE_BACK);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // Longer than the closing slide that OK starts.
        frames(60);
        assertTrue(GameScreen.getScene() instanceof GameMenu);
        assertTrue(menu().topSlider.visible);
        assertFalse(activity.isFinishing());

        tap(menu().quitButton);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            frames(1);
        }
        assertTrue(activity.isFinishing());
        assertFalse(menu().topSlider.visible);
    }

    private GameMenu menu() {
        return (GameMenu) GameScreen.getScene();
    }

    /** Frames until the menu's opening slide is over and its buttons take touches. */
    private void menuReady() throws Exception {
        framesUntil(GameMenu.class);
        while (!menu().inputEnabled) {
            frames(1);
        }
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

    private void key(int code) {
        activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        frames(1);
        activity.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        frames(1);
    }
}
