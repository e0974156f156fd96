/*
 * These tests start at the main menu after the boot load and press its buttons. Help and the store
 * button (which opens CreditsScreen) both lead back to the menu. The two sound buttons switch
 * SoundManager's music and effect flags. Play resets currentStage to 0 before loading. BACK and
 * the quit button each bring up a dialog: its neutral button keeps the game running and its OK
 * finishes the activity. menuReady waits for inputEnabled, because the menu ignores touches during
 * its opening slide.
 */
package app.screen2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;

import app.game.GameScreen;
import app.sound.SoundManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main menu after the boot load: its buttons, sound toggles and the quit dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class GameMenuTest {
    private final HeroGame game = new HeroGame();

    @Before
    public void startAtTheMenu() throws Exception {
        game.startToMenu();
    }

    @Test
    public void menuButtonsOpenTheirScreensAndComeBack() throws Exception {
        game.tap(menu().helpButton);
        HelpScene help = (HelpScene) game.framesUntil(HelpScene.class);
        // Help holds five pages of text.
        assertEquals(5, help.pageTexts.length);
        game.key(KeyEvent.KEYCODE_BACK);
        menuReady();

        game.tap(menu().storeButton);
        CreditsScreen about = (CreditsScreen) game.framesUntil(CreditsScreen.class);
        game.tap(about.closeButton);
        menuReady();

        game.tap(menu().soundOnButton);
        // The first press turns music off; the sound-off button then turns effects off; a second
        // press on sound-on brings music back.
        assertFalse(SoundManager.getInstance().musicEnabled);
        game.tap(menu().soundOffButton);
        assertFalse(SoundManager.getInstance().effectEnabled);
        game.tap(menu().soundOnButton);
        assertTrue(SoundManager.getInstance().musicEnabled);

        // Set to 5 so the test can show that play starts again from stage 0.
        GameScreen.currentStage = 5;
        game.tap(menu().playButton);
        game.framesUntil(LoadingScene.class);
        assertEquals(0, GameScreen.currentStage);
    }

    @Test
    public void quitDialogCancelsOrClosesTheGame() throws Exception {
        game.key(KeyEvent.KEYCODE_BACK);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The neutral button closes the dialog and nothing more.
        assertFalse(dialog.isShowing());
        // Longer than the closing slide that OK starts.
        game.frames(60);
        assertTrue(GameScreen.getScene() instanceof GameMenu);
        assertTrue(menu().topSlider.visible);
        // The menu stays, its top slider still shown, and the activity is not finishing.
        assertFalse(game.activity.isFinishing());

        game.tap(menu().quitButton);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives the closing slide up to 100 frames to finish the activity.
        for (int i = 0; i < 100 && !game.activity.isFinishing(); i++) {
            game.frames(1);
        }
        assertTrue(game.activity.isFinishing());
        // The top slider has slid away by the time the activity finishes.
        assertFalse(menu().topSlider.visible);
    }

    private GameMenu menu() {
        return (GameMenu) GameScreen.getScene();
    }

    /** Frames until the menu's opening slide is over and its buttons take touches. */
    private void menuReady() throws Exception {
        game.framesUntil(GameMenu.class);
        while (!menu().inputEnabled) {
            game.frames(1);
        }
    }
}
