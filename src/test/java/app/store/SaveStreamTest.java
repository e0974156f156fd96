/*
 * Checks the save store round trip. Each test builds the main activity first, writes through
 * AccountData, Fatigue, GameScreen and HeroStats, then reads back with fresh objects or reloads.
 * Loading the hero table needs TextTable, then the equipment slots, then the hero data, in that
 * order.
 */
package app.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.battle.HeroStats;
import app.game.AccountData;
import app.game.Fatigue;
import app.game.GameScreen;
import com.valvotia.dialog.SettingsStore;
import com.valvotia.item.TextTable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import wp.midlet.MR_HLLTower.ui.MR_GL_Activity;

/** The save store (SaveStream over RecordFile) as the game's services write and read it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class SaveStreamTest {

    @Before
    public void start() {
        // The activity is built before each test so the save store is set up before any read or
        // write.
        Robolectric.buildActivity(MR_GL_Activity.class).setup();
    }

    @Test
    public void accountSavedIsReadBackByAFreshLoad() {
        AccountData saved = new AccountData();
        saved.setToken("玩家一");
        saved.setSlot(42);
        saved.saveAccount();
        // A separate AccountData instance shows that the values come back from storage, not from
        // the saving object.
        AccountData loaded = new AccountData();
        loaded.loadAccount();
        assertEquals("玩家一", loaded.getToken());
        assertEquals(42, loaded.getSlot());
    }

    @Test
    public void aNewGameHasFullEnergyAndEveryHero() {
        Fatigue fatigue = new Fatigue();
        fatigue.loadFatigue();
        assertEquals(fatigue.maxValue, fatigue.getFatigue());
        TextTable.load();
        HeroStats.loadEquipSlots();
        GameScreen.loadHeroData();
        // One table entry is expected for each base row in TextTable, so every hero exists on a
        // new game.
        assertEquals(TextTable.heroBase.length, GameScreen.heroTable.size());
    }

    @Test
    public void gameStateAndHeroesSurviveSaveAndLoad() {
        TextTable.load();
        HeroStats.loadEquipSlots();
        GameScreen.loadHeroData();
        GameScreen game = GameScreen.instance;
        game.setGold(1234);
        game.lastLevel = 3;
        SettingsStore.values[0] = 2;
        HeroStats hero = (HeroStats) GameScreen.heroTable.get(3);
        hero.stats[4] = 250;
        HeroStats.setScore(77);
        game.saveState();

        // Gold, level, tutorial step and score are overwritten before the loads, so the assertions
        // can only pass if the saved values are read back.
        game.setGold(0);
        game.lastLevel = 0;
        SettingsStore.load();
        HeroStats.setScore(0);
        game.loadState();
        // The hero table is rebuilt from the save, so hero 3 is a newly loaded object with its
        // saved stats[4] of 250.
        GameScreen.loadHeroData();
        assertEquals(1234, game.getGold());
        assertEquals(3, game.lastLevel);
        assertEquals(2, SettingsStore.values[0]);
        HeroStats back = (HeroStats) GameScreen.heroTable.get(3);
        assertEquals(250, back.stats[4]);
        assertEquals(3, back.stats[26]);
        assertNull(back.gems[0]);
        assertEquals(77, HeroStats.getScore());
    }
}
