/*
 * These tests drive the game from the main menu into the hub and check what entering a stage
 * through a gate costs. Entry takes the gate's cost in gold and one point of energy (Fatigue), and
 * changes SettingsStore.values[1]. Entry is confirmed through an Android dialog; some tests
 * instead put a hand-built gate into GameScreen.configPage and call BuyItemListener's OK handler
 * directly. The energy tests shift the timer fields back and let frames run. GameScreen, its
 * dataStore and SettingsStore are static and shared by every test, so @Before restarts at the menu
 * and refills energy.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import app.battle.MapObject;
import app.screen2.HeroGame;
import app.screen2.GameMenu;
import app.screen2.LoadingScene;

import com.valvotia.dialog.SettingsStore;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The hub (index 4): entering a stage through its gate with gold and energy, and the energy timer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class HubTest {
    /**
     * Runs the game for these tests: it starts the activity, renders frames and sends touches.
     */
    private final HeroGame driver = new HeroGame();
    private GameScreen game;

    @Before
    public void startAtTheMenu() throws Exception {
        driver.startToMenu();
        // This is read only after startToMenu, which quits the previous test's game and launches
        // the activity, so game refers to the one now running.
        game = GameScreen.instance;
        // The energy record outlives a test (the store's files stay with the first context).
        GameScreen.dataStore.setFatigue(GameScreen.dataStore.maxValue);
    }

    @Test
    public void playLeadsToTheHubWhoseGateTakesGoldAndEnergy() throws Exception {
        driver.tap(((GameMenu) GameScreen.getScene()).playButton);
        driver.framesUntil(HubScene.class);
        driver.frames(2);
        // The gate is the map object under key "1"; the hub's cache2 is expected to hold exactly
        // two objects.
        MapObject gate = (MapObject) GameScreen.cache2.get("1");
        assertEquals(2, GameScreen.cache2.size());
        assertEquals(GameScreen.NEW_GAME_GOLD, game.getGold());
        // 5 is the maximum that @Before restored, so the hub starts with full energy.
        assertEquals(5, GameScreen.dataStore.getFatigue());
        assertEquals(0, SettingsStore.values[1]);

        // The gate's position is shifted right by 8 to get the tap point; for example, an xPos of
        // 25600 taps x = 100.
        driver.tap(gate.xPos >> 8, gate.yPos >> 8);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Tapping the gate both shows the dialog and stores the gate in configPage, where the OK
        // handler finds it.
        assertSame(gate, GameScreen.configPage);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the tasks the click posted on the main looper, so gold and energy have changed
        // before they are checked.
        shadowOf(Looper.getMainLooper()).idle();

        // One entry costs the gate's cost in gold and exactly one energy point (5 to 4).
        assertEquals(GameScreen.NEW_GAME_GOLD - gate.cost, game.getGold());
        assertEquals(4, GameScreen.dataStore.getFatigue());
        assertEquals(1, SettingsStore.values[1]);
        driver.framesUntil(LoadingScene.class);
        assertEquals(1, GameScreen.currentStage);
    }

    @Test
    public void tooLittleGoldOffersGoldAndEntersNothing() throws Exception {
        // A cost-100 gate with phase 0 and level 1 goes where a gate tap would put it, so the
        // handler can run without the hub.
        GameScreen.configPage = gate(100, 0, 1);
        // One gold short of the cost.
        game.setGold(99);
        // The dialog from before, kept so the assertion can prove a new one appeared.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        new BuyItemListener(game).onClick(null, DialogInterface.BUTTON_POSITIVE);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(before, offer);
        // The gold offer appears instead of an entry, and neither gold nor energy moves.
        assertEquals("钻石不足，是否购买钻石?", shadowOf(offer).getTitle().toString());
        assertEquals(99, game.getGold());
        assertEquals(5, GameScreen.dataStore.getFatigue());
        driver.frames(2);
        // No stage is entered: the scene is still the menu this test started at.
        assertTrue(GameScreen.getScene() instanceof GameMenu);
    }

    @Test
    public void noEnergyOffersARefillThatStaysUnpaid() throws Exception {
        GameScreen.configPage = gate(100, 0, 1);
        // Only energy is short here; gold is still the new-game amount.
        GameScreen.dataStore.setFatigue(0);
        new BuyItemListener(game).onClick(null, DialogInterface.BUTTON_POSITIVE);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("体力不足，是否购买体力?", shadowOf(offer).getTitle().toString());
        assertEquals(GameScreen.NEW_GAME_GOLD, game.getGold());
        // The refill is pay request 1, held back while the tutorial runs (PayTest).
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        driver.frames(2);
        // Accepting the refill changes nothing: energy stays 0 and the menu stays.
        assertEquals(0, GameScreen.dataStore.getFatigue());
        assertTrue(GameScreen.getScene() instanceof GameMenu);
    }

    @Test
    public void typeSixCostsLevelTimesFiftyMoreAndEnergyOnlyAfterProgressThree() throws Exception {
        // Phase 6 at level 2 costs 100 + 2 × 50 = 200.
        GameScreen.configPage = gate(100, 6, 2);
        // With progress value 2, entry takes gold only and leaves energy at 5.
        SettingsStore.values[0] = 2;
        new BuyItemListener(game).onClick(null, DialogInterface.BUTTON_POSITIVE);
        assertEquals(GameScreen.NEW_GAME_GOLD - 200, game.getGold());
        assertEquals(5, GameScreen.dataStore.getFatigue());

        // With progress 3 the same gate costs 200 again (400 in all), and energy now drops from 5
        // to 4.
        SettingsStore.values[0] = 3;
        new BuyItemListener(game).onClick(null, DialogInterface.BUTTON_POSITIVE);
        assertEquals(GameScreen.NEW_GAME_GOLD - 400, game.getGold());
        assertEquals(4, GameScreen.dataStore.getFatigue());
        // The entered gate's id, 7 as set by gate(), is recorded.
        assertEquals(7, SettingsStore.values[1]);
    }

    @Test
    public void energyComesBackOnePointEachHalfHourUpToFive() throws Exception {
        Fatigue energy = GameScreen.dataStore;
        // Energy goes from 5 to 2, below the maximum, so a timer is needed.
        energy.addFatigue(-3);
        // The frame loop starts the timer while below the maximum (checked once a second).
        driver.frames(26);
        assertTrue(energy.recoveryStart > 0);
        // Only about a second has run, so the countdown reads 30:00 or 29:00 to 29:59.
        assertTrue(energy.formatRecoveryTime(), energy.formatRecoveryTime().matches("(30:00|29:[0-5][0-9])"));

        // 65 minutes later: two whole points; the part of the third is lost.
        rewind(energy, 65);
        driver.frames(25);
        // 65 / 30 gives 2 whole points with 5 minutes left over, so energy goes from 2 to 4.
        assertEquals(4, energy.getFatigue());

        // Ten hours later: only up to the maximum, and no timer runs at the maximum.
        driver.frames(25);
        // 600 minutes would give 20 points, but the count stops at the maximum.
        rewind(energy, 600);
        driver.frames(25);
        assertEquals(5, energy.getFatigue());
        // A recoveryStart of 0 is the state with no timer running.
        assertEquals(0, energy.recoveryStart);
    }

    @Test
    public void energyChangedBehindItsBackIsReported() throws Exception {
        // Writes the private value directly, without going through the store's setters.
        Field value = Fatigue.class.getDeclaredField("fatigue");
        value.setAccessible(true);
        int errors = GameScreen.dataStore.errorCount;
        // 9 is above the maximum of 5, a value the store's own methods would not produce.
        value.setInt(GameScreen.dataStore, 9);
        driver.frames(25);
        // About one per-second check later, the store has counted exactly one error.
        assertEquals(errors + 1, GameScreen.dataStore.errorCount);
    }

    /** Moves the running energy timer back by minutes, as if they had passed. */
    private static void rewind(Fatigue energy, int minutes) {
        // Both ends move by the same amount, so the timer's length stays unchanged; for example,
        // 65 minutes is 3,900,000 ms.
        energy.recoveryStart -= minutes * 60000L;
        energy.recoveryEnd -= minutes * 60000L;
    }

    /**
     * Builds a bare gate with id 7 and the given cost, phase and level; the type-six test sees
     * that id in SettingsStore.values[1].
     */
    private static MapObject gate(int cost, int phase, int level) {
        MapObject gate = new MapObject();
        gate.id = 7;
        gate.cost = cost;
        gate.phase = phase;
        gate.level = level;
        return gate;
    }
}
