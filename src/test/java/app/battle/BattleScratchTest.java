package app.battle;

import app.game.GameScreen;
import app.screen.Camera2;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class BattleScratchTest {
    static void dump(String tag) {
        GameScreen g = GameScreen.instance;
        System.out.println(tag + " scene " + GameScreen.sceneIndex + " cam " + Camera2.camX + "," + Camera2.camY + " points " + g.getPoints() + " lives " + g.bonusPoints + " enemies " + g.enemies.size() + " spawned " + g.spawnedCount + " wave " + g.currentWave + " kills " + g.frameCount);
        for (int i = GameScreen.firstActorIndex; i != -1; i = GameScreen.nextIndex[i]) {
            Sprite a = GameScreen.actors[i];
            if (a.xPos >> 8 == -200 || a instanceof Marker || a.displayAnim == null) continue;
            System.out.println("  #" + i + " " + a.getClass().getSimpleName() + " at " + (a.xPos >> 8) + "," + (a.yPos >> 8) + " st " + a.actionState + " anim " + a.animId + " hp " + a.stats[1] + "/" + a.stats[2] + " s33 " + a.stats[33]);
        }
    }

    @Test
    public void run() throws Exception {
        BattleGame game = new BattleGame();
        game.startStage(1);
        app.sound.SoundManager.getInstance().disableMusic();
        dump("start");
        game.tap(288, 277);
        game.tap(230, 210);
        game.tap(380, 200);
        for (int k = 0; k < 40; k++) {
            game.frames(50);
            dump("t" + k);
            if (GameScreen.sceneIndex != 101) break;
        }
    }
}
