package app.screen2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.battle.HeroStats;
import app.game.Achievement;
import app.game.AchievementManager;
import app.game.GameScreen;
import com.valvotia.ui.Button2;
import com.valvotia.ui.ListEntry;
import com.valvotia.ui.Sprite;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Achievements (index 7): a reward is claimed once its counter is reached, once, and it stays claimed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class AchievementPanelTest {
    private final HeroGame game = new HeroGame();

    @Before
    public void startAtTheMenu() throws Exception {
        game.startToMenu();
    }

    @Test
    public void aReachedAchievementIsClaimedOnceAndStaysClaimed() throws Exception {
        // The first row: enemies defeated, its reward the attack potion (prop 8, attack +100).
        Achievement first = (Achievement) AchievementManager.achievements.get(0);
        assertEquals(AchievementManager.COUNTER_ENEMIES, first.id);
        killEnemies(first.goal - 1);
        assertFalse(first.completed);
        assertNull(claimButton(openPanel(), first));

        killEnemies(1);
        assertTrue(first.completed);
        HeroStats hero = (HeroStats) GameScreen.heroTable.get(GameScreen.instance.lastLevel);
        int attack = hero.stats[4];
        AchievementPanel panel = openPanel();
        Button2 claim = claimButton(panel, first);
        game.tap(claim);
        assertEquals(attack + 100, hero.stats[4]);
        assertTrue(first.claimed);
        game.tap(claim);
        assertEquals(attack + 100, hero.stats[4]);

        // A new start reads the saved claim: the row has no claim button any more.
        GameScreen.hud = new AchievementManager();
        first = (Achievement) AchievementManager.achievements.get(0);
        assertTrue(first.completed);
        assertTrue(first.claimed);
        assertNull(claimButton(openPanel(), first));
    }

    /** Each kill counts as the battle's Unit counts it; the frame's check then runs as in play. */
    private static void killEnemies(int n) {
        for (int i = 0; i < n; i++) {
            AchievementManager.incrementCounter(AchievementManager.COUNTER_ENEMIES);
        }
        GameScreen.running = true;
        AchievementManager.checkAchievements();
        GameScreen.running = false;
    }

    private AchievementPanel openPanel() throws Exception {
        GameScreen.selectIndex(7);
        game.frames(2);
        AchievementPanel panel = (AchievementPanel) game.framesUntil(AchievementPanel.class);
        game.frames(10);
        return panel;
    }

    private static Button2 claimButton(AchievementPanel panel, Achievement a) {
        for (Object o : panel.list.entries) {
            Sprite v = ((ListEntry) o).view;
            if (v instanceof Button2 && v.getTag() == a) {
                return (Button2) v;
            }
        }
        return null;
    }
}
