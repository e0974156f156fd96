/*
 * Tests the talent page opened from a fixed hub tap. A talent is learned by tapping its slot on a
 * tab and then the "buy" link in the page's tooltip panel. Learned state is looked up in
 * TalentManager, and gold is checked against the new game's 2000. The first test checks the
 * prerequisite rule and the reload; the second checks the gold check on the last tab.
 */
package app.screen2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import app.game.GameScreen;
import com.valvotia.item.Item;
import com.valvotia.item.TalentManager;
import com.valvotia.ui.RichText;
import com.valvotia.ui.UnitView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The talent tree (index 5) from the hub: learning with gold, prerequisites, kept after a restart. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class TalentTest {
    private final HeroGame game = new HeroGame();
    /**
     * Set by open(); learn uses it to find the tooltip panel.
     */
    private SkillTreePage page;

    private void open() throws Exception {
        game.tap(286, 450);
        page = (SkillTreePage) game.framesUntil(SkillTreePage.class);
        game.frames(20);
    }

    /** Taps the slot of talent id on the shown tab, then the learn link of its tooltip. */
    private void learn(UnitView[] tab, int id) throws Exception {
        // Matches slots by card id; an id missing from the tab throws AssertionError, so a wrong
        // tab fails the test instead of passing silently.
        for (UnitView slot : tab) {
            if (slot.getCard().getId() == id) {
                game.tap(slot);
                game.tapLink((RichText) HeroGame.field(page, "panel"), "buy");
                return;
            }
        }
        throw new AssertionError("no slot " + id);
    }

    private static boolean learned(int id) {
        // A kind-17 Item is built only for its group key, whose string form is the key in
        // talentsByKey. A count above 0 counts as learned.
        Item t = (Item) TalentManager.talentsByKey.get(String.valueOf(Item.create((byte) 17, (short) id).getGroupKey()));
        return t.getCount() > 0;
    }

    @Test
    public void aTalentIsLearnedWhenItsPrerequisiteIsAndKeptAfterARestart() throws Exception {
        game.startToHub();
        open();
        // 48 comes learned; 40 needs it, 44 needs 42.
        assertTrue(learned(48));
        learn(page.tab0Skills, 40);
        assertTrue(learned(40));
        // Learning 40 costs 150. Talent 44 is then refused because 42 is not learned, and gold
        // stays at 1850.
        assertEquals(2000 - 150, GameScreen.instance.getGold());
        learn(page.tab0Skills, 44);
        assertEquals(false, learned(44));
        assertEquals(2000 - 150, GameScreen.instance.getGold());

        // The page is left and the hub reached before the restart, so the reload sees the learned
        // talent and the spent gold.
        game.tap(page.topButton);
        game.framesUntilHub();
        game.restart();
        assertTrue(learned(40));
        assertEquals(false, learned(44));
        assertEquals(2000 - 150, GameScreen.instance.getGold());
    }

    @Test
    public void aTalentWithoutPrerequisiteCostsItsGoldAndTooLittleGoldLearnsNothing() throws Exception {
        game.startToHub();
        GameScreen.instance.setGold(99);
        open();
        // 7/8 of the tab bar's width is the centre of its last quarter, 20 px below its top; this
        // selects the tab whose slots are tab3Skills.
        game.tap(page.tabBar.bounds.getX() + page.tabBar.bounds.getWidth() * 7 / 8, page.tabBar.bounds.getY() + 20);
        learn(page.tab3Skills, 70);
        assertEquals(false, learned(70));
        assertEquals(99, GameScreen.instance.getGold());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The low-gold dialog is dismissed so the next tap reaches the page.
        dialog.dismiss();

        // Talent 70 costs 100: 99 gold is refused, and exactly 100 learns it and leaves 0.
        GameScreen.instance.setGold(100);
        learn(page.tab3Skills, 70);
        assertTrue(learned(70));
        assertEquals(0, GameScreen.instance.getGold());
    }
}
