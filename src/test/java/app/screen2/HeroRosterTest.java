/*
 * Checks the hero roster through the HeroGame harness: boot to the hub, tap the roster button at a
 * fixed screen point, drag the carousel until hero 1 is centred, then tap child sprites of that
 * hero's column. Results are read from GameScreen and HeroStats statics: gold, lastLevel,
 * heroTable and score. The first test also leaves the roster, checks the save file and restarts,
 * so the purchase and the choice must survive a reload.
 */
package app.screen2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import app.battle.HeroStats;
import app.battle.MapObject;
import app.game.GameScreen;
import app.store.SaveStream;
import com.valvotia.dialog.SettingsStore;
import com.valvotia.ui.ItemCarousel;
import com.valvotia.ui.ItemColumn;
import com.valvotia.ui.Sprite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The roster (index 120) from the hub: buying a hero with gold and choosing it for battle. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class HeroRosterTest {
    /**
     * A fresh harness for each test instance; all screen driving goes through its taps, drags and
     * frame steps.
     */
    private final HeroGame game = new HeroGame();

    /**
     * Raises stage 1's stepIndex before the roster opens, so hero 1's star gate is already met
     * when its column is built. It then waits for the screen, settles it for 20 frames and drags
     * once. The focus assertion lets callers rely on hero 1's column being the centred one.
     */
    private HeroSelectScreen openRoster() throws Exception {
        // Stage 1 won with three stars: hero 1's 星级解锁 is reached.
        ((MapObject) GameScreen.cache2.get("1")).stepIndex = 3;
        game.tap(57, 450);
        HeroSelectScreen roster = (HeroSelectScreen) game.framesUntil(HeroSelectScreen.class);
        game.frames(20);
        // The archer (hero 1) stands right of the centre: the row is drawn to it.
        game.drag(600, 260, 180);
        assertEquals(1, ItemCarousel.focusIndex);
        return roster;
    }

    /**
     * Column children are reached by index; in these tests child 6 is the gold buy button and
     * child 4 is the chosen stamp.
     */
    private static Sprite part(HeroSelectScreen roster, int hero, int child) {
        return ((ItemColumn) roster.heroList.items.get(hero)).children[child];
    }

    private static HeroStats hero(int i) {
        return (HeroStats) GameScreen.heroTable.get(i);
    }

    /**
     * The price follows from the gold: 2000 before and 1500 after, so hero 1 costs 500. stats[28]
     * moves from 2 (on sale) to 1 (owned), and the score rises to 100.
     */
    @Test
    public void aHeroBoughtWithGoldIsChosenAndKeptAfterARestart() throws Exception {
        game.startToHub();
        assertEquals(2000, GameScreen.instance.getGold());
        HeroSelectScreen roster = openRoster();
        // A gold price and its stars reached: on sale. The mage needs 6 stars: locked.
        assertEquals(2, hero(1).stats[28]);
        assertEquals(0, hero(3).stats[28]);

        game.tap(part(roster, 1, 6));
        assertEquals(1500, GameScreen.instance.getGold());
        assertEquals(1, hero(1).stats[28]);
        assertEquals(100, HeroStats.getScore());
        // Bought means chosen: the battle hero, its stamp shown.
        assertEquals(1, GameScreen.instance.lastLevel);
        assertTrue(part(roster, 1, 4).visible);

        // Leaving through the header and waiting for the hub comes before the file check, because
        // the choice is only asserted on disk after the roster is left.
        game.tap(roster.headerFrame);
        game.framesUntilHub();
        assertTrue(SaveStream.fileExists("HeroSelecteID"));

        // After the restart no stepIndex is set and no drag is made. Focus 1 must therefore come
        // from the reloaded choice.
        game.restart();
        assertEquals(1500, GameScreen.instance.getGold());
        assertEquals(1, hero(1).stats[28]);
        assertEquals(100, HeroStats.getScore());
        assertEquals(1, GameScreen.instance.lastLevel);
        game.tap(57, 450);
        roster = (HeroSelectScreen) game.framesUntil(HeroSelectScreen.class);
        game.frames(20);
        assertEquals(1, ItemCarousel.focusIndex);
        assertTrue(part(roster, 1, 4).visible);
    }

    /**
     * 499 is one gold short of the 500 price. Gold, the on-sale state and lastLevel must all stay
     * unchanged, and a dialog must be left showing.
     */
    @Test
    public void tooLittleGoldBuysNothingAndOffersGold() throws Exception {
        game.startToHub();
        GameScreen.instance.setGold(499);
        HeroSelectScreen roster = openRoster();
        game.tap(part(roster, 1, 6));
        assertEquals(499, GameScreen.instance.getGold());
        assertEquals(2, hero(1).stats[28]);
        assertEquals(0, GameScreen.instance.lastLevel);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void theCardOfAJoiningHeroSettlesWithItsIconsInPlace() throws Exception {
        game.startToHub();
        // A level script's hero step: the hero in value 32, then its card (index 106).
        SettingsStore.values[32] = 0;
        GameScreen.selectIndex(106);
        StageScreen card = (StageScreen) game.framesUntil(StageScreen.class);
        // The card's first slot is read after 120 frames and again 30 frames later. Equal
        // coordinates mean the icons have stopped moving.
        game.frames(120);
        int x = card.slots[0].bounds.getX();
        int y = card.slots[0].bounds.getY();
        game.frames(30);
        assertEquals(x, card.slots[0].bounds.getX());
        assertEquals(y, card.slots[0].bounds.getY());
    }
}
