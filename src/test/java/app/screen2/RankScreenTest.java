package app.screen2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import app.battle.HeroStats;
import app.battle.Triple;
import app.game.GameScreen;
import com.valvotia.dialog.SettingsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The level result (index 123): the stars from the lives left and the hero's level, their
 * rewards and the level record; the cards (first row free, a second-row card 100 gold after the
 * dialog); on a defeat the offers of heroes 3 and 6, then the retry for one energy.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class RankScreenTest {
    private final HeroGame game = new HeroGame();

    /** Boots to the menu and plays stage 1 as the hub's gate starts it (story seen). */
    @Before
    public void playStage1() throws Exception {
        game.startToMenu();
        SettingsStore.values[4] = 1;
        GameScreen.startStage(1);
        game.framesUntil(BattleScreen.class);
    }

    @Test
    public void aWinGivesStarsByLivesAndLevelAndCardsFreeThenForGold() throws Exception {
        GameScreen g = GameScreen.instance;
        SettingsStore.values[0] = 3;
        GameScreen.goldReward = 4;
        GameScreen.dataStore.setFatigue(4);
        // 60 - (20 - lives) * 3 + (level 0: 40, else 40 - 2^(level + 1)) above 90: three stars.
        RankScreen rank = end(true, 20, 1);
        assertEquals(3, rank.rankLevel);
        assertEquals(5, GameScreen.dataStore.getFatigue());
        assertEquals(4, SettingsStore.values[0]);
        assertEquals(3, ((Triple) GameScreen.levelDataTable.get(g.currentCoins)).first);
        assertEquals(2, end(true, 20, 3).rankLevel);
        rank = end(true, 10, 3);
        assertEquals(1, rank.rankLevel);
        assertEquals(3, ((Triple) GameScreen.levelDataTable.get(g.currentCoins)).first);

        while (slot(rank, 7).state != 3) {
            game.frames(1);
        }
        g.setGold(150);
        game.tap(slot(rank, 1).button);
        game.frames(20);
        // The free card costs nothing; the won good gives its gold (column 7), as a reward does.
        assertEquals(150 + gold(rank, 1), g.getGold());
        for (int i = 0; i < 8; i++) {
            assertEquals(i < 4 ? 6 : 3, slot(rank, i).state);
        }
        g.setGold(99);
        game.tap(slot(rank, 4).button);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        game.frames(10);
        assertEquals(99, g.getGold());
        assertEquals(3, slot(rank, 4).state);
        // Not enough gold: the gold offer opens instead.
        dialog().dismiss();
        g.setGold(150);
        game.tap(slot(rank, 6).button);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        game.frames(20);
        assertEquals(50 + gold(rank, 6), g.getGold());
        for (int i = 4; i < 8; i++) {
            assertEquals(6, slot(rank, i).state);
        }
        while (!rank.bottomGroup.visible || !rank.bottomGroup.isDone()) {
            game.frames(1);
        }
        game.tap(rank.confirmButton);
        game.framesUntil(LoadingScene.class);
        assertEquals(0, GameScreen.currentStage);
    }

    @Test
    public void aDefeatOffersHero3ThenHero6ThenARetryForOneEnergy() throws Exception {
        hero(3).stats[28] = 0;
        hero(6).stats[28] = 0;
        end(false, 0, 1);
        game.framesUntil(BattlePanel.class);
        hero(3).stats[28] = 1;
        end(false, 0, 1);
        game.framesUntil(HeroPanel.class);
        hero(6).stats[28] = 1;
        SettingsStore.values[0] = 3;
        GameScreen.dataStore.setFatigue(3);
        RankScreen rank = end(false, 0, 1);
        assertEquals(-1, rank.rankLevel);
        while (!rank.prevButton.visible || !rank.prevButton.isDone()) {
            game.frames(1);
        }
        game.tap(rank.prevButton);
        game.framesUntil(BattleScreen.class);
        assertEquals(2, GameScreen.dataStore.getFatigue());
        assertEquals(1, GameScreen.currentStage);
    }

    /** The level ends (won or lost) with lives left and the hero at level; the result screen. */
    private RankScreen end(boolean won, int lives, int level) throws Exception {
        GameScreen.instance.bonusPoints = lives;
        GameScreen.hero.stats[19] = (short) level;
        RankScreen.setDemoMode(won);
        GameScreen.selectIndex(123);
        game.frames(1);
        return (RankScreen) GameScreen.getScene();
    }

    private static HeroStats hero(int i) {
        return (HeroStats) GameScreen.heroTable.get(Integer.valueOf(i));
    }

    private static ItemSlot slot(RankScreen rank, int i) {
        return (ItemSlot) rank.slots.get(i);
    }

    private static int gold(RankScreen rank, int i) {
        return slot(rank, i).view.getCard().stats[7];
    }

    private static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }
}
