/*
 * Plays stage 1 through BattleGame's frames, taps and drags under Robolectric at 800x480, then
 * checks the game's static state (sceneIndex, actors, enemies, Camera2, the view) and the loaded
 * stage's GameScreen instance g. Each test starts from the @Before boot, which loads the stage
 * without its story and stops the music. Scene 123 is the RankScreen reached when the level ends,
 * and RankScreen.demoMode is true there only after a win. Sprite positions are fixed-point with 8
 * fraction bits, so a shift right by 8 gives world pixels.
 */
package app.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.game.GameScreen;
import app.screen.Camera2;
import app.screen2.RankScreen;
import app.sound.SoundManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Stage 1 played through the game's loop and touches: won, lost, and the rules of building,
 * damage, deaths and the level's end. Screen points assume the camera where the level starts it
 * (on the hero): build sites at 288,277 and 480,277 (menu buttons 箭塔 230,210 / 422,210 and
 * 炮塔 346,210 / 538,210), 32,213 and 768,245; the skip button at 747,118, the speed toggle 747,26.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class BattleTest {
    private final BattleGame game = new BattleGame();
    private GameScreen g;

    @Before
    public void startStageOne() throws Exception {
        game.startStage(1);
        // The looping music's stand-in floods the looper in long runs.
        SoundManager.getInstance().disableMusic();
        // Read after startStage, so g is the instance of the stage just loaded.
        g = GameScreen.instance;
    }

    @Test
    public void levelIsWonWhenEveryWaveIsCleared() {
        // Two arrow towers, each built by a site tap and then its menu button; after the tap at
        // 590,241 and the speed toggle, getMode returns 2.
        game.tap(288, 277);
        game.tap(230, 210);
        game.tap(480, 277);
        game.tap(422, 210);
        game.tap(590, 241);
        game.tap(747, 26);
        assertEquals(2, GameScreen.getMode());
        // World pixels are screen points plus the start camera 240,59: site 1008,304 is the one
        // tapped at 768,245, and 272,272 the one at 32,213.
        Marker east = siteAt(1008, 304);
        Marker west = siteAt(272, 272);
        // At most 60 rounds of up to 100 frames, ending once scene 123 is on; every third round
        // also taps the skip button.
        for (int i = 0; i < 60 && !game.framesUntil(123, 100); i++) {
            if (i % 3 == 0) {
                game.tap(747, 118);
            }
            // Cannons on the free sites once the kills have paid for them.
            if (g.getPoints() >= 80 && east.linkedSprite == null) {
                game.tap(768, 245);
                game.tap(734, 178);
            } else if (g.getPoints() >= 80 && west.linkedSprite == null) {
                game.tap(32, 213);
                game.tap(182, 146);
            }
        }
        assertNotNull(east.linkedSprite);
        assertEquals(123, GameScreen.sceneIndex);
        assertTrue("lost with " + g.spawnedCount + " spawned", RankScreen.demoMode);
        // Every spawned enemy is gone from g.enemies by the time the result shows.
        assertEquals(20, g.spawnedCount);
        assertTrue(g.enemies.isEmpty());
        assertTrue(g.bonusPoints > 0);
        // The result shows the time played (h:m:s), counted in seconds of the battle world.
        assertTrue(g.currentLives > 60);
        // The label has no zero padding: 125 seconds gives "0:2:5".
        assertEquals("0:" + g.currentLives / 60 + ":" + g.currentLives % 60,
                ((RankScreen) GameScreen.getScene()).timeLabel.text);
    }

    @Test
    public void levelIsLostWhenTheLivesRunOut() {
        // With no tower built, skipping alone ends the level lost and leaves bonusPoints at 0.
        for (int i = 0; i < 60 && !game.framesUntil(123, 100); i++) {
            game.tap(747, 118);
        }
        assertEquals(123, GameScreen.sceneIndex);
        assertFalse(RankScreen.demoMode);
        assertEquals(0, g.bonusPoints);
    }

    @Test
    public void aTowerCostsItsPriceLessTheTalentDiscountAndOnlyWhatThePointsAllow() {
        Marker site = siteAt(528, 336);
        // With grid[0][0] set to 20, the arrow tower costs 40 and the cannon 80.
        g.grid[0][0] = 20;
        assertEquals(40, g.towerCost(0));
        assertEquals(80, g.towerCost(1));
        game.tap(288, 277);
        game.tap(230, 210);
        assertNotNull(site.linkedSprite);
        assertTrue(site.linkedSprite instanceof Warrior2);
        assertEquals(site.xPos, site.linkedSprite.xPos);
        // 110 points are left after paying the 40.
        assertEquals(110, g.getPoints());

        Marker other = siteAt(720, 336);
        // Sets the points to exactly 79, one short of the cannon's 80, so the build below is
        // refused.
        g.addPoints(-g.getPoints() + 79);
        game.tap(480, 277);
        game.tap(538, 210);
        assertNull(other.linkedSprite);
        assertEquals(79, g.getPoints());
        // A built site opens no menu again.
        game.tap(288, 277);
        // 346,210 would be the cannon button of the first site, but with no menu open the tap buys
        // nothing.
        game.tap(346, 210);
        assertEquals(79, g.getPoints());
    }

    @Test
    public void aTowerFiresNoShotWhileTheActorTableIsFull() {
        game.tap(288, 277);
        game.tap(230, 210);
        // A soldier at world 0,176 is added to enemies by hand so the tower has a target.
        Warrior soldier = (Warrior) Sprite.spawn(2, 0, 176 << 8);
        g.enemies.addElement(soldier);
        // Fills every free actor slot, leaving none for an arrow.
        for (int i = 0; i < GameScreen.actors.length; i++) {
            if (GameScreen.actors[i] == null) {
                GameScreen.actors[i] = new Sprite();
            }
        }
        // The soldier walks past the tower, which aims at it but can spawn no arrow.
        game.frames(400);
        // stats[1] still equals stats[2]: the soldier took no hit.
        assertEquals(soldier.stats[2], soldier.stats[1]);
    }

    @Test
    public void damageIsCutByArmourDoubledByACritAndHeldOffByTheHitPause() {
        Warrior soldier = (Warrior) Sprite.spawn(2, 100 << 8, 400 << 8);
        Warrior brute = (Warrior) Sprite.spawn(5, 140 << 8, 400 << 8);
        game.frames(1);
        Warrior2 tower = (Warrior2) Sprite.spawn(6, 120 << 8, 300 << 8);
        game.frames(1);
        // Fixed damage and no dodge make each hit exactly 20.
        tower.stats[Warrior2.STAT_DAMAGE_MIN] = 20;
        tower.stats[Warrior2.STAT_DAMAGE_MAX] = 20;
        tower.stats[Warrior2.STAT_DODGE] = 0;
        // No armour: the whole 20; the brute's armour 10 against no pierce: 90 % of it.
        assertEquals(20, tower.interactWith(soldier));
        // The soldier goes from 80 to 60; the brute from 300 to 282, the 18 being 90 % of 20.
        assertEquals(60, soldier.stats[1]);
        assertEquals(18, tower.interactWith(brute));
        assertEquals(282, brute.stats[1]);

        // A crit doubles the 10 to 20, so 60 becomes 40, and the flag is cleared by the hit.
        soldier.isCritical = true;
        assertFalse(soldier.takeHit(-10, false));
        assertEquals(40, soldier.stats[1]);
        assertFalse(soldier.isCritical);
        // While hitCooldown is above 0 a hit does nothing.
        soldier.hitCooldown = 5;
        assertFalse(soldier.takeHit(-100, false));
        assertEquals(40, soldier.stats[1]);
        soldier.hitCooldown = 0;
        // takeHit returns true only for the killing hit; a hit on a sprite already at 0 returns
        // false.
        assertTrue(soldier.takeHit(-100, false));
        assertEquals(0, soldier.stats[1]);
        assertFalse(soldier.takeHit(-100, false));
    }

    @Test
    public void aKilledEnemyPaysItsPointsOnceAndOneAtThePathEndCostsLives() {
        Warrior soldier = (Warrior) Sprite.spawn(2, 0, 176 << 8);
        g.enemies.addElement(soldier);
        game.frames(2);
        int points = g.getPoints();
        soldier.takeHit(-1000, false);
        // 60 frames let the death finish; the kill pays 15 once, and the sprite leaves both
        // enemies and its actor slot.
        game.frames(60);
        assertEquals(points + 15, g.getPoints());
        assertFalse(g.enemies.contains(soldier));
        assertTrue(GameScreen.actors[soldier.actorIndex] != soldier);

        Warrior runner = (Warrior) Sprite.spawn(5, 0, 176 << 8);
        g.enemies.addElement(runner);
        game.frames(2);
        // Putting the runner on the last path index makes it reach the end; that sets bonusPoints
        // to 17 and pays no points.
        runner.pathPos = GameScreen.hud2.map.pathX[0].length - 1;
        game.frames(3);
        assertEquals(17, g.bonusPoints);
        assertFalse(g.enemies.contains(runner));
        assertEquals(points + 15, g.getPoints());
    }

    @Test
    public void theLevelIsWonOnlyWhenNoWaveIsLeftAndNoEnemy() {
        // With waves still left, tickWaves keeps the battle on.
        g.tickWaves();
        assertTrue(GameScreen.battleActive);
        GameScreen.itemIds.clear();
        Sprite last = Sprite.spawn(2, 0, 176 << 8);
        g.enemies.addElement(last);
        // With itemIds emptied, only the remaining enemy keeps the battle on; removing it ends the
        // level as a win.
        g.tickWaves();
        assertTrue(GameScreen.battleActive);
        g.enemies.removeElement(last);
        g.tickWaves();
        assertFalse(GameScreen.battleActive);
        assertTrue(RankScreen.demoMode);
        game.frames(2);
        assertEquals(123, GameScreen.sceneIndex);
    }

    @Test
    public void anEnemyThatSurvivesTheHerosSkillFightsOnDiesAndTheLevelEnds() {
        GameScreen.itemIds.clear();
        Warrior soldier = (Warrior) Sprite.spawn(2, 0, 176 << 8);
        g.enemies.addElement(soldier);
        // The hero walks to the road point below it, where the soldier is put.
        short[] roadX = GameScreen.hud2.map.pathX[0];
        short[] roadY = GameScreen.hud2.map.pathY[0];
        int at = 0;
        // Finds the first road point at the hero's x that is not above the hero.
        while (roadX[at] != GameScreen.hero.xPos >> 8 || roadY[at] < GameScreen.hero.yPos >> 8) {
            at++;
        }
        // A screen point is the world point less the camera.
        game.tap(roadX[at] - Camera2.camX, roadY[at] - Camera2.camY);
        game.frames(60);
        // Moves the soldier onto that road point, next to the hero.
        soldier.pathPos = at;
        game.frames(1);
        // Skill 1 hits the soldier, which survives it; once the hit's hold ends it fights on and
        // dies, and with no wave left the level ends.
        game.tap(54, 432);
        // Waits up to 100 frames for the skill's first damage.
        for (int i = 0; i < 100 && soldier.stats[1] == soldier.stats[2]; i++) {
            game.frames(1);
        }
        assertTrue(soldier.stats[1] > 0 && soldier.stats[1] < soldier.stats[2]);
        assertTrue(game.framesUntil(123, 1500));
        assertFalse(g.enemies.contains(soldier));
    }

    @Test
    public void aDragScrollsTheMapAndTwoFingersZoomIt() {
        int camX = Camera2.camX;
        game.drag(600, 300, 400, 300);
        // Dragging 200 px left moves the camera 200 px right, and a drag does not route the hero.
        assertEquals(camX + 200, Camera2.camX);
        game.drag(300, 300, 700, 300);
        assertEquals(camX - 200, Camera2.camX);
        assertNull(GameScreen.hero.routeX);

        // A two-finger pinch; moving the first finger to 0,240 spreads the fingers so far that the
        // scale stops at MAX_SCALE, 2.
        g.pointerPressed(300, 240);
        g.secondPointerPressed(500, 240);
        g.pointerDragged(600, 240);
        assertEquals(1.5F, GameScreen.view.scale, 0.01F);
        g.pointerMoved(0, 240);
        assertEquals(2.0F, GameScreen.view.scale, 0.01F);
        g.secondPointerReleased(600, 240);
        g.pointerReleased(0, 240);
        assertNull(GameScreen.hero.routeX);
        // A tap now lands on the world point under it: the hero walks there.
        game.tap(600, 240);
        game.frames(1);
        // At scale 2, toWorldX(600) is camX + 400 + (600 - 400) / 2, that is camX + 500.
        assertEquals(Camera2.camX + 500, GameScreen.view.toWorldX(600));
        assertNotNull(GameScreen.hero.routeX);
    }

    private static Marker siteAt(int x, int y) {
        // Walks the live actors as a linked list from firstActorIndex through nextIndex until -1,
        // matching by world pixel.
        for (int i = GameScreen.firstActorIndex; i != -1; i = GameScreen.nextIndex[i]) {
            Sprite a = GameScreen.actors[i];
            if (a instanceof Marker && a.xPos >> 8 == x && a.yPos >> 8 == y) {
                return (Marker) a;
            }
        }
        throw new AssertionError("no site at " + x + "," + y);
    }
}
