package app.screen2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.game.AchievementManager;
import app.game.GameScreen;
import com.valvotia.item.PropManager;
import com.valvotia.item.TalentManager;
import com.valvotia.item.TextTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import wp.display.view.GameView;
import wp.midlet.MR_HLLTower.ui.MR_GL_Activity;

/** The boot: logo, the loader (index 22) running every step, then the main menu (index 2). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class BootTest {

    /** Frames from the logo until the loader has selected the main menu. */
    private static void bootToMenu() throws InterruptedException {
        GameView.getInstance().renderFrame();
        assertTrue(GameScreen.getScene() instanceof LogoScene);
        boolean loaderShown = false;
        long end = System.currentTimeMillis() + 30000;
        while (!(GameScreen.getScene() instanceof GameMenu) && System.currentTimeMillis() < end) {
            GameView.getInstance().renderFrame();
            loaderShown |= GameScreen.getScene() instanceof LoadingScreen;
            Thread.sleep(5);
        }
        assertTrue(loaderShown);
        assertEquals(2, GameScreen.sceneIndex);
    }

    @Test
    public void bootLoadsEverythingAndKeepsTheEnergyAndTheFontOverAQuit() throws Exception {
        if (GameScreen.instance != null) {
            GameScreen.exit(false); // the game of a test before, quit as the menu's quit does
        }
        Robolectric.buildActivity(MR_GL_Activity.class).setup();
        bootToMenu();
        assertFontLoaded();
        assertEquals(TextTable.heroBase.length, GameScreen.heroTable.size());
        assertFalse(AchievementManager.achievements.isEmpty());
        assertFalse(PropManager.itemsByKey.isEmpty());
        assertFalse(TalentManager.talentsByKey.isEmpty());
        assertEquals(5, GameScreen.dataStore.getFatigue());

        GameScreen.dataStore.addFatigue(-2);
        // The menu's help (帮助), whose pages are drawn with the font.
        while (!((GameMenu) GameScreen.getScene()).inputEnabled) {
            GameView.getInstance().renderFrame();
        }
        GameScreen.instance.pointerPressed(400, 298);
        GameScreen.instance.pointerReleased(400, 298);
        for (int i = 0; i < 40; i++) {
            GameView.getInstance().renderFrame();
        }
        assertTrue(GameScreen.getScene() instanceof HelpScene);
        GameScreen.exit(true);
        Robolectric.buildActivity(MR_GL_Activity.class).setup();
        bootToMenu();
        assertEquals(3, GameScreen.dataStore.getFatigue());
        assertFontLoaded();
    }

    /** font.bin is read: glyph rows of two bytes (12 px), a glyph for each character of the loader's text. */
    private static void assertFontLoaded() {
        assertEquals(2, GameScreen.textSource.rowBytes);
        assertEquals(12 * 5, GameScreen.textSource.getTextWidth("努力加载中"));
    }
}
