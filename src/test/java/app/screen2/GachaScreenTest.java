/*
 * These tests open the card draw from the menu and wait until every card lies face down (state 3)
 * awaiting a tap. Then both rows' prizes are replaced with honour badges, so each reward is known
 * in advance. Slots 0 to 3 form the free row and 4 to 7 the paid row; state 6 is a turned card. A
 * paid card first shows a dialog. OK charges 100 gold when there is enough, too little gold only
 * shows a toast, and the neutral button cancels.
 */
package app.screen2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import app.battle.HeroStats;
import app.game.GameScreen;
import com.valvotia.item.Item;
import com.valvotia.ui.ToastHelper;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The card draw (index 8): the first row opens free, a second-row card costs 100 after the dialog.
 * Native graphics: the won card's flight path is measured with android.graphics.PathMeasure.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class GachaScreenTest {
    private final HeroGame game = new HeroGame();
    private GachaScreen gacha;

    @Before
    public void openTheCards() throws Exception {
        game.startToMenu();
        GameScreen.selectIndex(8);
        gacha = (GachaScreen) game.framesUntil(GachaScreen.class);
        // The cards show their goods, then turn face down and wait for a tap.
        while (slot(7).state != 3) {
            game.frames(1);
        }
        // Every card is the honour badge (column 5: honour points +100): only the price moves the gold.
        gacha.leftDrawn.clear();
        // Both lists are emptied so that no prize drawn at open remains.
        gacha.rightDrawn.clear();
        for (int i = 0; i < 4; i++) {
            // One badge per card, four in each row.
            gacha.leftDrawn.add(Item.createFromCategory((byte) 1, (short) 6));
            gacha.rightDrawn.add(Item.createFromCategory((byte) 1, (short) 6));
        }
    }

    @Test
    public void aFreeCardCostsNothingAndAPaidOneHundred() throws Exception {
        // 250, so one paid card leaves 150.
        GameScreen.instance.setGold(250);
        game.tap(slot(0).frame);
        game.frames(20);
        // The free row takes no gold.
        assertEquals(250, GameScreen.instance.getGold());
        for (int i = 0; i < 4; i++) {
            assertEquals(6, slot(i).state);
        }
        // The paid row is untouched and still waits face down.
        assertEquals(3, slot(4).state);

        game.tap(slot(4).frame);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        game.frames(20);
        // 250 − 100: only the price moves the gold, since the badge adds honour instead.
        assertEquals(150, GameScreen.instance.getGold());
        // The row's other cards turn with the paid one.
        for (int i = 4; i < 8; i++) {
            assertEquals(6, slot(i).state);
        }
    }

    @Test
    public void aPaidCardWithoutEnoughGoldOrCancelledStaysShut() throws Exception {
        // One gold short of the 100 price.
        GameScreen.instance.setGold(99);
        game.tap(slot(5).frame);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        game.frames(10);
        assertEquals(99, GameScreen.instance.getGold());
        // The card is neither marked paid nor turned.
        assertFalse(slot(5).paid);
        assertEquals(3, slot(5).state);
        // The toast text is read from ToastHelper's private static field, hence get(null).
        Field message = ToastHelper.class.getDeclaredField("message");
        message.setAccessible(true);
        assertEquals("钻石不足！", message.get(null));

        GameScreen.instance.setGold(300);
        game.tap(slot(5).frame);
        // With enough gold, the neutral button backs out and nothing is charged.
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        game.frames(10);
        assertEquals(300, GameScreen.instance.getGold());
        assertEquals(3, slot(5).state);
    }

    @Test
    public void aWonCardRaisesTheSelectedHeroByTheRewardRule() throws Exception {
        // The selected hero is the heroTable entry at lastLevel.
        HeroStats hero = (HeroStats) GameScreen.heroTable.get(GameScreen.instance.lastLevel);
        int honour = HeroStats.getScore();
        int magic = hero.stats[5];
        game.tap(slot(0).frame);
        // 120 frames, time for the won card's flight to finish.
        game.frames(120);
        assertEquals(honour + 100, HeroStats.getScore());
        // The badge adds 100 honour points and leaves the hero's stats[5] as it was.
        assertEquals(magic, hero.stats[5]);
    }

    private SlotState slot(int i) {
        return (SlotState) gacha.slots.get(i);
    }

    private static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Checks that the paid card's dialog is actually showing before a button is pressed.
        assertTrue(dialog.isShowing());
        return dialog;
    }
}
