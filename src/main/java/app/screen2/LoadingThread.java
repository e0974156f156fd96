/*
 * Background loader that advances the shared LoadingScreen.loadStep counter up to 100. It runs one
 * load task on each of steps 1–4, 6–15, 50, 60, 70, 80 and 90; any other value only advances the
 * counter. LoadingScreen.update polls the same counter from the game loop and switches to the menu
 * scene once it reaches 100, so the counter is both the work cursor and the progress signal. Step
 * 8 parses flyer.bin into five static MapData tables, and it has its own catch.
 */
package app.screen2;

import app.game.AccountData;
import app.game.AchievementManager;
import app.game.Assets;
import app.game.Fatigue;
import app.game.GameScreen;
import app.game.MathUtil;
import app.battle.HeroStats;
import app.sound.SoundManager;
import com.valvotia.dialog.SettingsStore;
import com.valvotia.font.BitmapFont;
import com.valvotia.item.Item;
import com.valvotia.item.PropManager;
import com.valvotia.item.TalentManager;
import com.valvotia.item.TextTable;
import com.valvotia.map.MapData;
import com.valvotia.map2.MapRenderer;
import com.valvotia.io.AssetLoader;
import com.valvotia.ui.Atlas;
import com.valvotia.ui.RichText;
import java.io.DataInputStream;

/**
 * Background thread that loads assets in sequence while {@link LoadingScreen}
 * shows the progress.  Each loadStep value drives one loading task until
 * step 100 is reached.
 */
final class LoadingThread extends java.lang.Thread {
    /** Executes asset loading steps sequentially until all steps complete. */
    @Override
    public final void run() {
        try {
            // The loop starts from whatever loadStep holds; LoadingScreen.init sets it to 0 just
            // before starting this thread, so the first pass runs step 1. The last pass raises it
            // from 99 to 100 and runs no task.
            while (LoadingScreen.loadStep < 100) {
                // The counter is raised before the task runs, so the screen sees step N while task
                // N is still working.
                LoadingScreen.loadStep = LoadingScreen.loadStep + 1;

                // ── 初始化资源 ──────────────────────────────────────
                if (LoadingScreen.loadStep == 1) {
                    // One BitmapFont read from font.bin becomes both GameScreen.textSource and the
                    // RichText font. It is loaded before the account data.
                    RichText.font = (GameScreen.textSource = new BitmapFont("font.bin"));
                    AccountData.getInstance().loadAccount();

                } else if (LoadingScreen.loadStep == 2) {
                    Assets.loadCore();

                } else if (LoadingScreen.loadStep == 3) {
                    (GameScreen.audio = SoundManager.getInstance())
                          .play(SoundManager.zairuAltSoundId);

                } else if (LoadingScreen.loadStep == 4) {
                    GameScreen.loadButtonImages();

                } else if (LoadingScreen.loadStep == 6) {
                    GameScreen.instance.loadImages();

                } else if (LoadingScreen.loadStep == 7) {
                    TextTable.load();
                    HeroStats.loadEquipSlots();
                } else if (LoadingScreen.loadStep == 8) {
                    // Loads the five data tables stored in flyer.bin.
                    try {
                        // flyer.bin holds five sections in a fixed order: ground, object,
                        // collision, index and effect. Each starts with a big-endian short count.
                        // In every section except the index one, each layer then starts with a
                        // short entry count, followed by that many fixed-size rows of shorts.
                        DataInputStream objectsSource =
                            AssetLoader.openStream("flyer.bin");
                        short groundCount = objectsSource.readShort();
                        // Ground rows are four shorts each. For example, a section starting 2 then
                        // 3 builds two layers, and the first of them has three 4-short rows.
                        short[][][] groundLayers = new short[groundCount][][];
                        for (int layerIndex = 0; layerIndex < groundCount; layerIndex++) {
                            short tileCount = objectsSource.readShort();
                            short[][] tileLayer = new short[tileCount][];
                            for (int tileIndex = 0; tileIndex < tileCount; tileIndex++) {
                                short[] tileData = new short[4];
                                tileData[0] = objectsSource.readShort();
                                tileData[1] = objectsSource.readShort();
                                tileData[2] = objectsSource.readShort();
                                tileData[3] = objectsSource.readShort();
                                tileLayer[tileIndex] = tileData;
                            }
                            groundLayers[layerIndex] = tileLayer;
                        }
                        MapData.groundTiles = groundLayers;
                        short objectCount = objectsSource.readShort();
                        short[][][] objectLayers = new short[objectCount][][];
                        for (int layerIndex = 0; layerIndex < objectCount; layerIndex++) {
                            short sprCount = objectsSource.readShort();
                            short[][] objectLayer = new short[sprCount][];
                            for (int tileIndex = 0; tileIndex < sprCount; tileIndex++) {
                                // Object rows are 14 shorts, stored in file order except for the
                                // adjusted fifth value.
                                short[] objectData = new short[14];
                                objectData[0] = objectsSource.readShort();
                                objectData[1] = objectsSource.readShort();
                                objectData[2] = objectsSource.readShort();
                                objectData[3] = objectsSource.readShort();
                                short hitW = objectsSource.readShort();
                                // A negative fifth value is raised by 360, so -90 becomes 270,
                                // while 45 stays 45.
                                objectData[4] = (short) (hitW >= 0 ? hitW : hitW + 360);
                                objectData[5] = objectsSource.readShort();
                                objectData[6] = objectsSource.readShort();
                                objectData[7] = objectsSource.readShort();
                                objectData[8] = objectsSource.readShort();
                                objectData[9] = objectsSource.readShort();
                                objectData[10] = objectsSource.readShort();
                                objectData[11] = objectsSource.readShort();
                                objectData[12] = objectsSource.readShort();
                                objectData[13] = objectsSource.readShort();
                                objectLayer[tileIndex] = objectData;
                            }
                            objectLayers[layerIndex] = objectLayer;
                        }
                        MapData.objectTiles = objectLayers;
                        short collCount = objectsSource.readShort();
                        short[][][] collisionLayers = new short[collCount][][];
                        for (int layerIndex = 0; layerIndex < collCount; layerIndex++) {
                            short collItemCount = objectsSource.readShort();
                            short[][] collLayer = new short[collItemCount][];
                            for (int tileIndex = 0; tileIndex < collItemCount; tileIndex++) {
                                // Collision rows are five shorts each, read in file order.
                                short[] collData = new short[5];
                                collData[0] = objectsSource.readShort();
                                collData[1] = objectsSource.readShort();
                                collData[2] = objectsSource.readShort();
                                collData[3] = objectsSource.readShort();
                                collData[4] = objectsSource.readShort();
                                collLayer[tileIndex] = collData;
                            }
                            collisionLayers[layerIndex] = collLayer;
                        }
                        MapData.collisionTiles = collisionLayers;
                        short mainCount = objectsSource.readShort();
                        short[][] index = new short[mainCount][];
                        for (int indexIndex = 0; indexIndex < mainCount; indexIndex++) {
                            // Each index entry stores a short n followed by 2n single bytes; for
                            // example, n = 3 reads six bytes. readByte is signed, so stored bytes
                            // above 127 come out negative.
                            int indexCount = objectsSource.readShort() << 1;
                            short[] indexData = new short[indexCount];
                            for (int tileIndex = 0; tileIndex < indexCount; tileIndex++) {
                                indexData[tileIndex] = objectsSource.readByte();
                                // The row is stored inside the inner loop, so an entry with n = 0
                                // leaves index[indexIndex] null instead of an empty array.
                                index[indexIndex] = indexData;
                            }
                        }
                        MapData.tileIndex = index;
                        short particleCount = objectsSource.readShort();
                        short[][][] particleLayers = new short[particleCount][][];
                        for (int layerIndex = 0; layerIndex < particleCount; layerIndex++) {
                            short particleTileCount = objectsSource.readShort();
                            short[][] particleLayer = new short[particleTileCount][];
                            for (int tileIndex = 0; tileIndex < particleTileCount; tileIndex++) {
                                // Effect rows get five shorts, but only the first three are read
                                // from the file; slots 3 and 4 stay 0.
                                short[] particleData = new short[5];
                                particleData[0] = objectsSource.readShort();
                                particleData[1] = objectsSource.readShort();
                                particleData[2] = objectsSource.readShort();
                                particleLayer[tileIndex] = particleData;
                            }
                            particleLayers[layerIndex] = particleLayer;
                        }
                        MapData.effectTiles = particleLayers;
                        // These two calls run only if every read above succeeded; a failed read
                        // jumps straight to the catch.
                        AssetLoader.release();
                        objectsSource.close();
                    } catch (Exception e) {
                        // A short or malformed file ends step 8 here. Tables assigned before the
                        // failure keep their new arrays, the later ones keep their old values, and
                        // the loop goes on to step 9.
                        e.printStackTrace();
                    }

                } else if (LoadingScreen.loadStep == 9) {
                    SettingsStore.load();

                } else if (LoadingScreen.loadStep == 10) {
                    Assets.loadSprites();

                } else if (LoadingScreen.loadStep == 11) {
                    Assets.loadSounds();

                } else if (LoadingScreen.loadStep == 12) {
                    Assets.loadEffects();

                } else if (LoadingScreen.loadStep == 13) {
                    Item.uiHandler = MathUtil.loadImage("skill_cold");
                    MapRenderer.setup();
                    Atlas.load();
                    Atlas.loadPages();

                } else if (LoadingScreen.loadStep == 14) {
                    GameScreen.clearAll();

                } else if (LoadingScreen.loadStep == 15) {
                    (GameScreen.dataStore = Fatigue.getInstance()).loadFatigue();
                    // startRecovery runs on the same Fatigue instance just stored in
                    // GameScreen.dataStore, after loadFatigue has filled it.
                    GameScreen.dataStore.startRecovery();

                } else if (LoadingScreen.loadStep == 50) {
                    // The later steps are 10 apart; the values in between only advance the
                    // counter.
                    GameScreen.instance.loadState();
                    GameScreen.loadHeroData();

                } else if (LoadingScreen.loadStep == 60) {
                    PropManager.loadSavedData();
                    GameScreen.loadLevelData();

                } else if (LoadingScreen.loadStep == 70) {
                    TalentManager.loadSavedData();
                    // Talent save data is loaded first, then boostTalents runs, then units are
                    // initialised.
                    TalentManager.boostTalents();
                    GameScreen.initUnits();

                } else if (LoadingScreen.loadStep == 80) {
                    // A new AchievementManager is stored as GameScreen.hud at step 80, before step
                    // 90 builds the achievements and loads their state.
                    GameScreen.hud = new AchievementManager();

                } else if (LoadingScreen.loadStep == 90) {
                    GameScreen.instance.buildAchievements();
                    GameScreen.instance.loadAchievementState();
                }
            }
        } catch (Exception ex) {
            // Any exception from a step other than 8 ends the whole loop here, so loadStep stays
            // below 100 and LoadingScreen never leaves the loading scene.
            ex.printStackTrace();
        }
    }
}
