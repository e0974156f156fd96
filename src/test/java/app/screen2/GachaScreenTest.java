package app.screen2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.game.GameScreen;
import com.valvotia.ui.Sprite;
import com.valvotia.ui.ToastHelper;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import wp.display.view.GameView;
import wp.midlet.MR_HLLTower.ui.MR_GL_Activity;

/**
 * The card draw (index 8): the first row opens free, a second-row card costs 100 after the dialog.
 * Native graphics: the won card's flight path is measured with android.graphics.PathMeasure.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class GachaScreenTest {
    private MR_GL_Activity activity;
    private View view;
    private GachaScreen gacha;

    @Before
    public void openTheCards() throws Exception {
        activity = Robolectric.buildActivity(MR_GL_Activity.class).setup().get();
        Field f = MR_GL_Activity.class.getDeclaredField("glView");
        f.setAccessible(true);
        view = (View) f.get(activity);
        frames(1);
        framesUntil(GameMenu.class);
        GameScreen.selectIndex(8);
        gacha = (GachaScreen) framesUntil(GachaScreen.class);
        // The cards show their goods, then turn face down and wait for a tap.
        while (slot(7).state != 3) {
            frames(1);
        }
    }

    @Test
    public void aFreeCardCostsNothingAndAPaidOneHundred() throws Exception {
        GameScreen.instance.setGold(250);
        tap(slot(0).frame);
        frames(20);
        assertEquals(250, GameScreen.instance.getGold());
        for (int i = 0; i < 4; i++) {
            assertEquals(6, slot(i).state);
        }
        assertEquals(3, slot(4).state);

        tap(slot(4).frame);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        frames(20);
        assertEquals(150, GameScreen.instance.getGold());
        // The row's other cards turn with the paid one.
        for (int i = 4; i < 8; i++) {
            assertEquals(6, slot(i).state);
        }
    }

    @Test
    public void aPaidCardWithoutEnoughGoldOrCancelledStaysShut() throws Exception {
        GameScreen.instance.setGold(99);
        tap(slot(5).frame);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        frames(10);
        assertEquals(99, GameScreen.instance.getGold());
        assertFalse(slot(5).paid);
        assertEquals(3, slot(5).state);
        Field message = ToastHelper.class.getDeclaredField("message");
        message.setAccessible(true);
        assertEquals("钻石不足！", message.get(null));

        GameScreen.instance.setGold(300);
        tap(slot(5).frame);
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        frames(10);
        assertEquals(300, GameScreen.instance.getGold());
        assertEquals(3, slot(5).state);
    }

    private SlotState slot(int i) {
        return (SlotState) gacha.slots.get(i);
    }

    private static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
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
