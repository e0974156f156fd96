/*
 * Boots the game's two activities under Robolectric and runs their frame step by hand in place of
 * a render thread. The first test checks the order of scenes the GL activity's renderer shows. The
 * second runs MR_LOLTower_Activity through GameView until its menu takes input, then checks BACK,
 * pause, resume and destruction. Both tests read the static GameScreen scene to see where the game
 * is.
 */
package wp.midlet.MR_HLLTower.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;

import app.game.GameMidlet;
import app.game.GameScreen;
import app.screen2.GameMenu;
import app.screen2.LoadingScreen;
import app.screen2.LogoScene;

import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import wp.display.view.GameView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class StartTest {

    @Test
    public void glActivityShowsTheLogoThenSelectsTheBootLoader() throws Exception {
        MR_GL_Activity activity = Robolectric.buildActivity(MR_GL_Activity.class).setup().get();
        Field f = MR_GL_Activity.class.getDeclaredField("glView");
        f.setAccessible(true);
        GameSurfaceView view = (GameSurfaceView) f.get(activity);
        // One frame is enough to reach the logo scene, and 15 more move the game on to the loading
        // screen.
        view.renderer.renderFrame();
        assertTrue(GameScreen.getScene() instanceof LogoScene);
        for (int i = 0; i < 15; i++) {
            view.renderer.renderFrame();
        }
        assertTrue(GameScreen.getScene() instanceof LoadingScreen);
    }

    @Test
    public void legacyActivityRunsTheGameMidlet() {
        MR_GL_Activity.instance = null; // a start that never ran the GL activity
        ActivityController<MR_LOLTower_Activity> c = Robolectric.buildActivity(MR_LOLTower_Activity.class).setup();
        MR_LOLTower_Activity activity = c.get();
        GameView.getInstance().renderFrame();
        assertTrue(GameScreen.getScene() instanceof LogoScene);
        // On the menu, BACK (consumed by onKeyDown, handed on by onKeyUp) opens the quit dialog.
        long end = System.currentTimeMillis() + 30000;
        // Each pass renders a frame, then lets the main looper run 40 ms of due work, as one frame
        // would on the device; the assert inside fails the test after 30 s of wall-clock time.
        while (!(GameScreen.getScene() instanceof GameMenu && ((GameMenu) GameScreen.getScene()).inputEnabled)) {
            assertTrue(System.currentTimeMillis() < end);
            GameView.getInstance().renderFrame();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        }
        // onKeyDown must report BACK as consumed, and the dialog only shows once the looper has
        // run what onKeyUp posted.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Pausing and resuming the controller must flip the static GameScreen.paused flag both
        // ways.
        c.pause();
        assertTrue(GameScreen.paused);
        c.resume();
        assertFalse(GameScreen.paused);

        // onDestroy ends the process with System.exit(0): stop it there.
        SecurityManager old = System.getSecurityManager();
        // checkPermission allows everything, so only exits are stopped; checkExit turns
        // System.exit into a SecurityException that carries the status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // Destroy must reach System.exit(0): a normal return fails, and the message check
            // rejects any other status.
            c.pause().stop().destroy();
            fail("onDestroy returned without System.exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Restored in finally so later tests in the same JVM run without the exit trap.
            System.setSecurityManager(old);
        }
        // Both statics must already be null by the time onDestroy reaches the exit.
        assertNull(GameMidlet.game);
        assertNull(GameMidlet.instance2);
    }
}
