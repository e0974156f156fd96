/*
 * Runs the stage loading work on a background thread for one LoadingScene, sharing only the
 * scene's loadStep counter, which the scene shows as progress and watches for 100.
 */
package app.screen2;

import app.game.Assets;
import app.game.GameScreen;
import app.sound.SoundManager;
import com.valvotia.animation.Animation;
import com.valvotia.map2.MapRenderer;
import com.valvotia.map2.TileMap;
import com.valvotia.dialog.SettingsStore;

final class LoadingThread2 extends Thread {
    final LoadingScene scene;

    LoadingThread2(LoadingScene scene) {
        this.scene = scene;
    }

    @Override
    public final void run() {
        try {
            // Advances the loading one step about every 20 ms; some steps load resources
            while (this.scene.loadStep < 100) {
                // Each step is paced to at least 20 ms, so the 100 steps take two seconds or more.
                long deadline = System.currentTimeMillis() + 20L;
                System.currentTimeMillis();
                this.scene.loadStep++;
                // Only steps 1, 12, 22, 43, 64, 85 and 96 do work; all others just wait out their
                // time slot.
                if (this.scene.loadStep == 1) {
                    GameScreen.resetGame(false);
                    System.gc();
                } else if (this.scene.loadStep == 12) {
                    SettingsStore.load(GameScreen.currentStage);
                    Assets.loadStage(GameScreen.currentStage);
                    if (Assets.isAlternateMode()) {
                        GameScreen.phase = GameScreen.MODE_TWO;
                    }
                } else if (this.scene.loadStep == 22) {
                    TileMap tileMap = TileMap.getInstance();
                    tileMap.load(GameScreen.currentStage);
                    GameScreen.hud2 = new MapRenderer(tileMap);
                } else if (this.scene.loadStep == 43) {
                    // Step 43 must come before step 64, which passes these ids to Animation.load.
                    GameScreen.animIds = Animation.collectIds(GameScreen.currentStage);
                } else if (this.scene.loadStep == 64) {
                    SoundManager.getInstance();
                    SoundManager.clearPendingSounds();
                    // The menus' sounds stay loaded beside the stage's, which the sync at step 85 loads.
                    Assets.loadSounds();
                    Animation.load("animation.bin", GameScreen.animIds, Assets.animations, Assets.animationSlots);
                    Animation.setChunks(Assets.animationSlots);
                } else if (this.scene.loadStep == 85) {
                    SoundManager.getInstance().syncFeSounds();
                } else if (this.scene.loadStep == 96) {
                    System.gc();
                    this.scene.loadStep = 96;
                }
                System.currentTimeMillis();
                // Waits with yield until the deadline; a step whose loading already overran its 20
                // ms continues at once.
                while (deadline > System.currentTimeMillis()) {
                    Thread.yield();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
