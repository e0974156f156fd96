/*
 * Tests real-money orders made through GameScreen.payRequest, with CarrierBilling answering paid
 * or unpaid as each test sets it. The tutorial step in SettingsStore.values[0] is set to 2 or 3 to
 * check the gate. pendingCode records the pay code ordered, or -1 when nothing was ordered. After
 * an order, awaitAnswer lets the delayed answer arrive. The outcome is read from the game state
 * and from ToastHelper's last message.
 */
package app.screen2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;

import app.battle.HeroStats;
import app.game.GameScreen;
import com.valvotia.dialog.SettingsStore;
import com.valvotia.ui.ItemCarousel;
import com.valvotia.ui.ItemColumn;
import com.valvotia.ui.RichText;
import com.valvotia.ui.Sprite;
import com.valvotia.ui.ToastHelper;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.billing.CarrierBilling;

/** Real-money purchases (GameScreen.payRequest): the tutorial gate and the carrier's answer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class PayTest {
    /**
     * A new harness for each test; the billing answer is static and is reset separately after each
     * test.
     */
    private final HeroGame game = new HeroGame();

    /**
     * The paid answer is static in CarrierBilling, so it is set back to unpaid after every test;
     * otherwise a paid test would make later orders succeed.
     */
    @After
    public void unpaidAgain() {
        CarrierBilling.answerPaid(false);
    }

    /** Frames while the carrier's answer is on its way. */
    private void awaitAnswer() {
        // Advances the main looper by exactly the billing delay so the answer is delivered. The
        // three frames then let the game loop apply it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CarrierBilling.ANSWER_DELAY_MS));
        game.frames(3);
    }

    /**
     * ToastHelper keeps its last text in a private static field, so it is read by reflection with
     * a null target.
     */
    private static String message() throws Exception {
        Field message = ToastHelper.class.getDeclaredField("message");
        message.setAccessible(true);
        return (String) message.get(null);
    }

    /** The hub's energy offer, accepted: pay code 1. */
    private static void acceptRefill() {
        // The first idle shows the offer dialog posted by openSellMenu. The click accepts it, and
        // the second idle runs the click's handler, which places the order.
        GameScreen.instance.openSellMenu();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static HeroStats hero(int i) {
        return (HeroStats) GameScreen.heroTable.get(i);
    }

    @Test
    public void aRefillBeforeTutorialStepThreeOrdersNothingAndAfterItIsAnsweredUnpaid() throws Exception {
        game.startToHub();
        // Energy is emptied so the refill is worth ordering. After the unpaid answer, energy stays
        // 0 and gold stays at the new-game amount.
        GameScreen.dataStore.setFatigue(0);
        // The tutorial's step (a save of another test may have left it at 3).
        SettingsStore.values[0] = 2;
        acceptRefill();
        assertEquals("教学未完成！！！", message());
        // At step 2 only the toast appears; -1 shows that no pay code was sent.
        assertEquals(-1, GameScreen.payRequest.pendingCode);

        SettingsStore.values[0] = 3;
        acceptRefill();
        assertEquals(1, GameScreen.payRequest.pendingCode);
        // The countdown is shown from the order until the answer arrives, and is cleared by the
        // unpaid answer.
        assertTrue(GameScreen.instance.showCountdown);
        awaitAnswer();
        assertEquals("支付未完成", message());
        assertFalse(GameScreen.instance.showCountdown);
        assertEquals(0, GameScreen.dataStore.getFatigue());
        assertEquals(GameScreen.NEW_GAME_GOLD, GameScreen.instance.getGold());
    }

    @Test
    public void aPaidHeroUnlockGrantsTheHeroAndIsSaved() throws Exception {
        game.startToHub();
        SettingsStore.values[0] = 3;
        CarrierBilling.answerPaid(true);
        game.tap(57, 450);
        HeroSelectScreen roster = (HeroSelectScreen) game.framesUntil(HeroSelectScreen.class);
        game.frames(20);
        // Each drag moves the focus by one column; this repeats until hero 3 is centred.
        while (ItemCarousel.focusIndex < 3) {
            game.drag(600, 260, 180);
        }
        // Hero 3 is pay code 6.
        assertEquals(3, ItemCarousel.focusIndex);
        assertEquals(0, hero(3).stats[28]);
        // Child 10 is the paid unlock button. Hero 3's order uses pay code 6, and the paid answer
        // sets stats[28] to 1 and the score to the hero's stat 39.
        game.tap(((ItemColumn) roster.heroList.items.get(3)).children[10]);
        assertEquals(6, GameScreen.payRequest.pendingCode);
        awaitAnswer();
        assertEquals(1, hero(3).stats[28]);
        assertEquals(hero(3).getStat(39), HeroStats.getScore());

        game.restart();
        assertEquals(1, hero(3).stats[28]);
    }

    @Test
    public void heroOneBelowItsStarsOffersItsUnlockPageOnceTheTutorialIsDone() throws Exception {
        game.startToHub();
        // No stars are set here, so hero 1 stays locked (stats[28] 0) and its unlock button is
        // visible. At step 2 the tap only toasts; at step 3 it opens SummaryPanel, whose confirm
        // places the order.
        SettingsStore.values[0] = 2;
        game.tap(57, 450);
        HeroSelectScreen roster = (HeroSelectScreen) game.framesUntil(HeroSelectScreen.class);
        game.frames(20);
        game.drag(600, 260, 180);
        // No stars yet: hero 1 is locked and shows its paid unlock.
        assertEquals(0, hero(1).stats[28]);
        Sprite unlock = ((ItemColumn) roster.heroList.items.get(1)).children[10];
        assertTrue(unlock.visible);
        game.tap(unlock);
        assertEquals("教学未完成！！！", message());

        SettingsStore.values[0] = 3;
        game.tap(unlock);
        SummaryPanel page = (SummaryPanel) game.framesUntil(SummaryPanel.class);
        game.frames(20);
        game.tap(page.confirmButton);
        // Code 0 is a real order here; this is unlike -1, which means nothing was ordered.
        assertEquals(0, GameScreen.payRequest.pendingCode);
        awaitAnswer();
        assertEquals("支付未完成", message());
        assertEquals(0, hero(1).stats[28]);
    }

    @Test
    public void aPaidSlotUnlocksTheEquipmentSlot() throws Exception {
        game.startToHub();
        SettingsStore.values[0] = 3;
        CarrierBilling.answerPaid(true);
        // The hero index must be set before screen 124 is selected, so that the equipment screen
        // opens on hero 0.
        EquipScreen.heroIndex = 0;
        GameScreen.selectIndex(124);
        EquipScreen equip = (EquipScreen) game.framesUntil(EquipScreen.class);
        game.frames(20);
        HeroStats hero = (HeroStats) GameScreen.heroTable.get(0);
        // stats[29 + 3] is the fourth slot's lock: nonzero while locked, and 0 after the paid
        // answer and after a restart.
        assertTrue(hero.stats[29 + 3] != 0);
        // The fourth slot's lock: its tooltip offers the slot (pay code 3).
        game.tap(((com.valvotia.ui.Sprite[]) HeroGame.field(equip, "slots"))[3]);
        game.tapLink((RichText) HeroGame.field(equip, "tooltip"), "buyroom");
        assertEquals(3, GameScreen.payRequest.pendingCode);
        awaitAnswer();
        assertEquals(0, hero.stats[29 + 3]);
        assertEquals("购买装备栏成功!", message());

        game.restart();
        assertEquals(0, ((HeroStats) GameScreen.heroTable.get(0)).stats[29 + 3]);
    }
}
