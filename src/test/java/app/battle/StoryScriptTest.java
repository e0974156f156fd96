package app.battle;

import static org.junit.Assert.assertEquals;

import app.game.Assets;
import app.game.GameScreen;
import app.sound.SoundManager;
import com.valvotia.dialog.DialogView;
import com.valvotia.dialog.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The level script of stage 1 (data/stage1.txt, SettingsStore): its dialogue step holds the
 * battle until a tap, and its choice step writes the answer that picks the rule after it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class StoryScriptTest {
    private final BattleGame game = new BattleGame();

    @Test
    public void theDialogueWaitsForATapAndEachAnswerOfTheChoiceFiresItsOwnRule() throws Exception {
        game.startStage(1, true);
        SoundManager.getInstance().disableMusic();
        assertEquals(102, GameScreen.sceneIndex);
        assertEquals(0, DialogView.messageIndex);
        assertEquals(1, SettingsStore.values[4]);
        game.frames(120);
        assertEquals(102, GameScreen.sceneIndex);
        game.tap(400, 200);
        assertEquals(101, GameScreen.sceneIndex);
        game.frames(1);
        assertEquals(103, GameScreen.sceneIndex);
        game.frames(10);
        // The bottom answer: flag 1, then the dialogue of rule 4 (message 2), not rule 3's.
        game.tap(400, 293);
        assertEquals(1, Assets.flags[0]);
        game.frames(1);
        assertEquals(102, GameScreen.sceneIndex);
        assertEquals(2, DialogView.messageIndex);

        // The stage again as a first play: the top answer writes 0 and rule 3 (message 1) follows.
        SettingsStore.values[4] = 0;
        GameScreen.startStage(1);
        game.until(GameScreen.SCENE_STAGE_LOADING);
        game.until(102);
        game.frames(120);
        game.tap(400, 200);
        game.until(103);
        game.frames(10);
        game.tap(400, 207);
        assertEquals(0, Assets.flags[0]);
        game.frames(1);
        assertEquals(102, GameScreen.sceneIndex);
        assertEquals(1, DialogView.messageIndex);
    }
}
