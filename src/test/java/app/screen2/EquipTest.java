/*
 * These tests open the equipment screen for hero 0 from the hub and play it through taps and
 * drags. Honour points (HeroStats.getScore) are bought with gold, then spent on bag items that go
 * into the hero's slots (HeroStats.gems). Items can be moved between slots, sold back, upgraded
 * along a chain, or refused for a locked slot. The helpers reach EquipScreen's private bagList,
 * tooltip and slots through HeroGame.field, and touch sprites at the centres of their bounds. A
 * purchase is always a tap on a bag cell followed by the tooltip's buy link, in that order.
 */
package app.screen2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import app.battle.HeroStats;
import app.game.GameScreen;
import com.valvotia.ui.ListEntry;
import com.valvotia.ui.RichText;
import com.valvotia.ui.ScrollList;
import com.valvotia.ui.Sprite;
import com.valvotia.ui.UnitView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The equipment screen (index 124): honour points from gold, items bought into slots and sold. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class EquipTest {
    private final HeroGame game = new HeroGame();
    /**
     * Set by open(); cell, buy and slot all read the screen it points to, so open() must run
     * first.
     */
    private EquipScreen equip;

    private EquipScreen open() throws Exception {
        // Set before the screen is selected so that it shows hero 0, the same hero that hero()
        // reads.
        EquipScreen.heroIndex = 0;
        GameScreen.selectIndex(124);
        equip = (EquipScreen) game.framesUntil(EquipScreen.class);
        // Twenty frames pass before the bag list is searched.
        game.frames(20);
        return equip;
    }

    private Sprite cell(int id) throws Exception {
        ScrollList bag = (ScrollList) HeroGame.field(equip, "bagList");
        for (Object o : bag.entries) {
            Sprite cell = ((ListEntry) o).view;
            // A cell is matched by the card id of its UnitView tag; cells with other tags are
            // skipped.
            if (cell.getTag() instanceof UnitView && ((UnitView) cell.getTag()).getCard().getId() == id) {
                return cell;
            }
        }
        // Fails the test when the bag has no cell for that id.
        throw new AssertionError("no bag cell " + id);
    }

    /** Taps the bag cell of equipment id, then the buy link of its tooltip. */
    private void buy(int id) throws Exception {
        game.tap(cell(id));
        // The tooltip shown for the tapped cell carries the link tagged "buy".
        game.tapLink((RichText) HeroGame.field(equip, "tooltip"), "buy");
    }

    private static Sprite slot(EquipScreen equip, int i) throws Exception {
        // Slot indexes start at 0, so slot(equip, 2) is the third slot.
        return ((UnitView[]) HeroGame.field(equip, "slots"))[i];
    }

    private void dragTo(Sprite from, Sprite to) {
        // Goes from centre to centre; holdAndDrag holds the finger still for six frames before it
        // moves.
        game.holdAndDrag(from.bounds.getX() + from.bounds.getWidth() / 2, from.bounds.getY() + from.bounds.getHeight() / 2,
                to.bounds.getX() + to.bounds.getWidth() / 2, to.bounds.getY() + to.bounds.getHeight() / 2);
    }

    private static HeroStats hero() {
        // Hero 0, the one that open() shows.
        return (HeroStats) GameScreen.heroTable.get(0);
    }

    @Test
    public void honourFromGoldBuysAnItemThatIsSoldAgain() throws Exception {
        game.startToHub();
        open();
        // 300 gold for 100 honour points, through the exchange popup and its dialog.
        game.tap((Sprite) HeroGame.field(equip, "rightPanelButton"));
        // The first gem row trades 300 gold for 100 honour points once its dialog is confirmed.
        game.tap(((TileCell) equip.gemRows.get(0)).label);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Gold falls from 2000 to 1700 and honour rises from 0 to 100.
        assertEquals(1700, GameScreen.instance.getGold());
        assertEquals(100, HeroStats.getScore());
        game.tap(equip.backButton);

        // The iron sword dragged from the bag onto the third slot.
        dragTo(cell(1), slot(equip, 2));
        // The iron sword costs all 100 points.
        assertEquals(0, HeroStats.getScore());
        assertEquals(1, hero().gems[2].getId());
        // Dragged between slots it moves for free.
        dragTo(slot(equip, 2), slot(equip, 0));
        assertNull(hero().gems[2]);
        // The move costs nothing (the score is still 0), and the slot it left is empty.
        assertEquals(1, hero().gems[0].getId());
        // Too few honour points: nothing is bought.
        buy(2);
        assertEquals(0, HeroStats.getScore());
        // With 0 points the purchase is refused and the slot stays empty.
        assertNull(hero().gems[1]);

        game.tap(slot(equip, 0));
        game.tapLink((RichText) HeroGame.field(equip, "tooltip"), "sold");
        // Selling returns 80 of the 100 paid and empties the slot.
        assertEquals(80, HeroStats.getScore());
        assertNull(hero().gems[0]);
        buy(0);
        // Item 0 costs the whole 80.
        assertEquals(0, HeroStats.getScore());

        // The game is saved and started again: gold, honour and slot 0 holding item 0 come back
        // from the save.
        game.restart();
        assertEquals(1700, GameScreen.instance.getGold());
        assertEquals(0, HeroStats.getScore());
        assertEquals(0, hero().gems[0].getId());
        assertNull(hero().gems[1]);
    }

    @Test
    public void anUpgradeReplacesItsChainItemAndALockedSlotAsksToBeBought() throws Exception {
        game.startToHub();
        // 1000 points, enough for the whole chain of purchases.
        HeroStats.setScore(1000);
        open();
        buy(1);
        // The steel sword upgrades the iron one: 300 less 70% of 100, into the same slot.
        buy(7);
        // The upgrade is charged 300 less 70 (70% of the iron sword's 100), so 1000 − 100 − 230 =
        // 670.
        assertEquals(1000 - 100 - (300 - 70), HeroStats.getScore());
        // The steel sword takes the iron sword's slot instead of a new one.
        assertEquals(7, hero().gems[0].getId());
        assertNull(hero().gems[1]);
        // These two purchases fill the open slots, so the next one targets index 3, the first
        // locked slot.
        buy(2);
        buy(0);
        // Slots 4 to 6 are locked: the next item is not bought, the slot's unlock is offered.
        int before = HeroStats.getScore();
        buy(3);
        assertEquals(before, HeroStats.getScore());
        assertNull(hero().gems[3]);
        // The locked slot waits as pendingSlotIndex, and the tooltip stays open with the unlock
        // offer.
        assertEquals(3, equip.pendingSlotIndex);
        assertTrue(((RichText) HeroGame.field(equip, "tooltip")).visible);
    }

    @Test
    public void anItemDroppedBetweenTwoSlotsIsBoughtIntoOneOfThem() throws Exception {
        game.startToHub();
        HeroStats.setScore(1000);
        open();
        Sprite from = cell(1);
        Sprite a = slot(equip, 0);
        Sprite b = slot(equip, 1);
        // The drop point is halfway between the two slots' centres when they have the same width;
        // for example, x 100 and 200 with width 80 give (100 + 200 + 80) / 2 = 190, halfway
        // between 140 and 240.
        game.holdAndDrag(from.bounds.getX() + from.bounds.getWidth() / 2, from.bounds.getY() + from.bounds.getHeight() / 2,
                (a.bounds.getX() + b.bounds.getX() + a.bounds.getWidth()) / 2,
                (a.bounds.getY() + b.bounds.getY() + a.bounds.getHeight()) / 2);
        // Exactly one purchase is made: 1000 − 100.
        assertEquals(900, HeroStats.getScore());
        int bought = 0;
        for (int i = 0; i < hero().gems.length; i++) {
            bought += hero().gems[i] != null ? 1 : 0;
        }
        // The item lands in one slot only, never in both.
        assertEquals(1, bought);
    }
}
