package app.game;

import app.battle.Decoy;
import app.battle.Effect;
import app.battle.Enemy;
import app.battle.EnemyUnit;
import app.battle.Hero;
import app.battle.HeroStats;
import app.battle.MapObject;
import app.battle.Marker;
import app.battle.Monster;
import app.battle.PathMover;
import app.battle.PathSprite;
import app.battle.SimpleSprite;
import app.battle.Spawner;
import app.battle.Spawner2;
import app.battle.Skill;
import app.battle.SkillType;
import app.battle.Sprite;
import app.battle.StaticSprite;
import app.battle.Tower;
import app.battle.Trap;
import app.battle.Triple;
import app.battle.Unit;
import app.battle.Walker;
import app.battle.Warrior;
import app.battle.Warrior2;
import app.input.Input;
import app.screen.Camera2;
import app.screen.ScreenEffects;
import app.screen2.AchievementPanel;
import app.screen2.BattlePanel;
import app.screen2.BattleScreen;
import app.screen2.BoardScreen;
import app.screen2.CreditsScreen;
import app.screen2.CreditsScreen2;
import app.screen2.EquipScreen;
import app.screen2.FlightScreen;
import app.screen2.GachaScreen;
import app.screen2.GameMenu;
import app.screen2.GameScene;
import app.screen2.HelpScene;
import app.screen2.HeroPanel;
import app.screen2.HeroScreen;
import app.screen2.HeroSelectScene;
import app.screen2.HeroSelectScreen;
import app.screen2.HeroStatScreen;
import app.screen2.LoadingScene;
import app.screen2.LoadingScreen;
import app.screen2.LoadingScreen2;
import app.screen2.LogoScene;
import app.screen2.MenuScene;
import app.screen2.MenuScreen;
import app.screen2.MusicPromptScene;
import app.screen2.RankScreen;
import app.screen2.Scene;
import app.screen2.ShopScreen;
import app.screen2.SkillTreePage;
import app.screen2.StageScreen;
import app.screen2.StageScreen2;
import app.screen2.SummaryPanel;
import app.screen2.TutorialScreen;
import app.sound.SoundManager;
import app.store.SaveStream;

import com.valvotia.animation.Animation;
import com.valvotia.animation.Animation2;
import com.valvotia.dialog.SettingsStore;
import com.valvotia.font.BitmapFont;
import com.valvotia.graphics.MapChunk;
import com.valvotia.font.SpriteFont;
import com.valvotia.item.Item;
import com.valvotia.item.PropManager;
import com.valvotia.item.TalentManager;
import com.valvotia.item.TextTable;
import com.valvotia.map2.MapRenderer;
import com.valvotia.ui.AnimatedSprite;
import com.valvotia.ui.AnimationPool;
import com.valvotia.ui.Atlas;
import com.valvotia.ui.Button2;
import com.valvotia.ui.CheckBox;
import com.valvotia.ui.CooldownIcon;
import com.valvotia.ui.DialogHelper;
import com.valvotia.ui.IntPoint;
import com.valvotia.ui.NumberDisplay;
import com.valvotia.ui.ProgressBar;
import com.valvotia.ui.RichText;
import com.valvotia.ui.TextLabel;
import com.valvotia.ui.ToastHelper;
import com.valvotia.ui.UnitView;

import android.app.Activity;
import android.content.DialogInterface;

import dallaTo.HeartbeatService;
import dallaTo.LoginResult;
import dallaTo.SDKSessionGameLuLianMeng;
import dallaTo.SDKSessionLogin;
import dallaTo.ScoreBoard;
import dallaTo.ServiceSwitchResult;

import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import wp.display.PaintCanvas;
import wp.display.RenderTarget;
import wp.midlet.MR_HLLTower.ui.MR_GL_Activity;
import wp.midlet.MR_HLLTower.ui.MR_LOLTower_Activity;
import wp.ui.display.GameView;

/**
 * The game's main object (GameMain is this class): the displayable the platform paints and sends
 * input to, the scene switch, the game-wide state and services, and the battle world.
 *
 * Frame: update() applies a pending scene switch, then runs the current scene's update; paint()
 * paints the scene. Input arrives on the UI thread and is handed to the scene at once, under the
 * same lock as the frame, so dialogs the scenes open are built on the UI thread.
 */
public class GameScreen {

    // ---- scenes ----------------------------------------------------------------------------

    /** Scene indices (the table in createScene). */
    public static final int SCENE_LOGO = 1;
    public static final int SCENE_MENU = 2;
    public static final int SCENE_STAGE_LOADING = 3;
    public static final int SCENE_HUB = 4;
    public static final int SCENE_BOOT = 22;
    public static final int SCENE_BATTLE = 101;

    public static GameScreen instance;
    static Scene scene;
    /** Index of the current scene, -1 before the first. */
    public static int sceneIndex = -1;
    private static int pendingIndex = -1;
    private static final Object frameLock = new Object();

    // ---- input -----------------------------------------------------------------------------

    /** Last point of the first pointer, -1/-1 when it is up. */
    public static IntPoint cursor = new IntPoint(-1, -1);
    /** The first pointer has moved more than 5 px since it went down. */
    public static boolean dragging;
    /** Input is ignored by the scenes while a transition runs. */
    public static boolean frozen;
    private static int pressX;
    private static int pressY;

    // ---- frame -----------------------------------------------------------------------------

    public static long nextFrameTime;
    public static long lastFrameTime;
    /** Canvas of the frame being painted. */
    public static PaintCanvas graphics2;
    public static boolean paused;
    private static int frameCounter;
    private int shakeTicks;
    private int shakeX;
    private int shakeY;
    /** Messages waiting to be shown, and the one on screen. */
    private static final Vector messages = new Vector();
    private static RichText messageBox;
    private static int messageTicks;

    // ---- services --------------------------------------------------------------------------

    public static SoundManager audio;
    public static AchievementManager hud;
    public static Fatigue dataStore;
    public static PayRequest payRequest = new PayRequest();
    public static BitmapFont textSource;
    public SpriteFont font;
    public SpriteFont fontLarge;
    public SpriteFont fontSmall;
    public SpriteFont iconSprite;
    /** Overlay drawn over the shop screens while a pay order is in progress (showCountdown). */
    public RenderTarget activeMenu;
    public boolean showCountdown;
    /** Corners of the dialogue frame: top left, bottom left, top right, bottom right. */
    public static RenderTarget[] borderImages = new RenderTarget[4];

    // ---- economy and progress --------------------------------------------------------------

    private int gold;
    /** Battle points, spent on towers during a level. */
    private int points;
    /** Selected hero: key of heroTable. */
    public int lastLevel;
    public static Hashtable heroTable = new Hashtable();
    /** Level record by level id. */
    public static Hashtable levelDataTable = new Hashtable();
    /** Level gates of the hub by id (String). */
    public static Hashtable cache2 = new Hashtable();
    /** Goods of the codex by goods id. */
    public Hashtable achievementTable = new Hashtable();
    public int selectedKey;
    public boolean openWithSelection;
    /** Talent discounts: grid[kind - 1][0] is the tower price discount in percent. */
    public int[][] grid = new int[8][1];
    public static boolean itemsBought;
    public static boolean rewardShown;
    public static boolean tutorialEnabled = true;
    public static boolean bossMode;
    public boolean canSelect;
    public boolean dialogOpen;

    // ---- stage -----------------------------------------------------------------------------

    public static int currentStage;
    public static int levelType;
    public static int battleState;
    public static int phase;
    public static int MODE_TWO = 2;
    public static int gameMode;
    /** Speed multiplier of the battle: 1 normal, 2 fast. */
    private static int speedMode = 1;
    /** Level gate the player chose. */
    public static MapObject configPage;
    /** Gate of the level being played (its reward item is stageConfig.reward). */
    public static MapObject stageConfig;
    public static boolean inDragMode;
    public static boolean busy;
    public static boolean receiveMoney = true;
    public static boolean running;
    public static boolean showHud;
    public static boolean battleActive;
    /** Seconds of the level played, the time on its result. */
    public static int elapsedTicks;
    public static int goldReward;
    public boolean redrawRequested;
    public boolean autoReady;
    /** Level result figures read by the result screen. */
    public int coinCount;
    /** Coins a reward coin of the result screen stands for; its count-up starts at coinCount % 100. */
    public int currentWave = 100;
    /** The wave under way (1-based), shown on the battle HUD. */
    public int waveNumber = 1;
    public int currentCoins;
    /** Seconds played in this level. */
    public int currentLives;
    public int spawnedCount;
    /** Lives left; the base loses lives to enemies that reach their path's end. */
    public int bonusPoints;
    /** Enemies killed. */
    public int frameCount;
    public int experience;
    public int maxWave;
    public int bonusCoins;
    /** Wave scaling of enemy HP in percent, endless HP growth in percent per round, rounds done. */
    public int waveSpeed = 100;
    public int endlessHpPercent;
    public int endlessFlag;
    public int[] rounds = new int[1];
    public Vector enemies = new Vector();

    // ---- battle world ----------------------------------------------------------------------

    public static final int MAX_ACTORS = 256;
    public static Sprite[] actors = new Sprite[MAX_ACTORS];
    /** Live actors as a linked list: firstActorIndex, then nextIndex[i] until -1. */
    public static int firstActorIndex = -1;
    public static int[] nextIndex = new int[MAX_ACTORS];
    private static int[] prevIndex = new int[MAX_ACTORS];
    /** The actor the update loop visits next; moved on when that actor leaves the list. */
    public static int actorListTail = -1;
    /** Level slot -> index of the actor bound to it, -1 when none. */
    public static int[] actorSlots = new int[0];
    private static int unitType = -1;
    /** Frames of the battle world; 25 make a second of currentLives and elapsedTicks. */
    private static int battleFrames;
    public static Unit hero;
    public static Sprite selectedSprite;
    /** Target -> the enemy that claimed it. */
    public static Hashtable sprites = new Hashtable();
    public static Hashtable itemIds = new Hashtable();
    public static Vector spawnableUnitIds = new Vector();
    public static boolean gameOver2;
    public static MapRenderer hud2;
    public static GameView view;
    public static int[] animIds;
    public static Animation2 currentAnim;
    public static Session session = new Session();
    public static com.valvotia.ui.Sprite bitmapB;
    // cutscene
    public static Sprite cutsceneActor;
    public static int cutsceneId = -1;
    public static int cutsceneFrame = -1;
    public static int cutsceneSlot = -1;
    public static int cutsceneTick;
    public static boolean scriptPaused;
    // zoom
    public static boolean zoomOnCrit = true;
    public static int zoomFocusX;
    public static int zoomFocusY;
    private static int cursorX = -1;
    private static int cursorY = -1;
    private static Animation2 cursorAnim;
    /** The hero's walk target: a marker at the touched point, green when reachable. */
    private int markX;
    private int markY;
    private int markColor;
    private int markTicks;

    // ---- battle HUD (built by the battle screen) -------------------------------------------

    public AnimatedSprite backgroundLayer;
    public AnimatedSprite backgroundLayer2;
    public TextLabel attackLabel;
    public TextLabel defenseLabel;
    public TextLabel speedLabel;
    public TextLabel menuButton;
    public NumberDisplay levelLabel;
    public ProgressBar hpBar;
    public com.valvotia.ui.Sprite controlGroup;
    public CooldownIcon leftArrow;
    public CooldownIcon cursorSprite;
    public com.valvotia.ui.Sprite backdrop;
    public com.valvotia.ui.Sprite leftPanel;
    public com.valvotia.ui.Sprite bossLayer;
    /** Bottom bar of the hub, shown under the result screen too. */
    public AnimatedSprite bottomMenuLayer;

    /** Per-session prop state: the frame each prop's cooldown started, by prop id. */
    public static final class Session {
        public int[] startTime = new int[64];
    }

    public GameScreen() {
        instance = this;
        selectIndex(SCENE_LOGO);
    }

    // ==== scene switch ======================================================================

    /** Switches to the scene of index at the start of the next frame. */
    public static void selectIndex(int index) {
        pendingIndex = index;
    }

    /** A new scene for index; null for an unknown index. */
    static Scene createScene(int index) {
        switch (index) {
            case SCENE_LOGO: return new LogoScene();
            case SCENE_MENU: return new GameMenu();
            case SCENE_STAGE_LOADING: return new LoadingScene();
            case SCENE_HUB: return new HubScene();
            case 5: return new SkillTreePage();
            case 6: return new BoardScreen();
            case 7: return new AchievementPanel();
            case 8: return new GachaScreen();
            case 9: return new CreditsScreen();
            case 10: return new HelpScene();
            case 11: return new HeroStatScreen();
            case 12: return new MenuScene();
            case 13: return new MusicPromptScene();
            case SCENE_BOOT: return new LoadingScreen();
            case 100: return new HeroPanel();
            case SCENE_BATTLE: return new BattleScreen();
            case 102: return new LoadingScreen2();
            case 103: return new MenuScreen();
            case 104: return new FlightScreen();
            case 105: return new StageScreen2();
            case 106: return new StageScreen();
            case 107: return new BattlePanel();
            case 108: return new CreditsScreen2();
            case 109: return new ShopScreen();
            case 110: return new GameScene();
            case 111: return new HeroScreen();
            case 112: return new TutorialScreen();
            case 113: return new HeroSelectScene();
            case 120: return new HeroSelectScreen();
            case 123: return new RankScreen();
            case 124: return new EquipScreen();
            case 126: return new SummaryPanel();
            default: return null;
        }
    }

    private static void applySceneSwitch() {
        int index = pendingIndex;
        if (index < 0) {
            return;
        }
        pendingIndex = -1;
        // The hub is stage 0's world: left for from a level (the credits, the roster) it loads
        // stage 0 first.
        if (index == SCENE_HUB && currentStage != 0) {
            currentStage = 0;
            index = SCENE_STAGE_LOADING;
        }
        Scene next = createScene(index);
        if (next == null) {
            System.out.println("selectIndex: no scene " + index);
            return;
        }
        if (scene != null) {
            scene.release();
        }
        scene = next;
        sceneIndex = index;
        dragging = false;
        next.init();
    }

    public static Scene getScene() {
        return scene;
    }

    // ==== frame =============================================================================

    /** One frame of the game. */
    public void update() {
        synchronized (frameLock) {
            lastFrameTime = nextFrameTime;
            nextFrameTime = System.currentTimeMillis();
            applySceneSwitch();
            if (paused || scene == null) {
                return;
            }
            scene.update();
            frameCounter++;
            if (shakeTicks > 0) {
                shakeTicks--;
            }
            if (messageTicks > 0) {
                messageTicks--;
            }
            // Energy: a recovery runs while below the maximum; checked once a second.
            if (dataStore != null && frameCounter % 25 == 0) {
                if (dataStore.getFatigue() < dataStore.maxValue) {
                    dataStore.startRecovery();
                }
                dataStore.applyRecovery();
                dataStore.verifyFatigue();
            }
        }
    }

    /** Paints the current scene, shaken while a shake runs, with the message box on top. */
    public void paint(PaintCanvas canvas) {
        synchronized (frameLock) {
            graphics2 = canvas;
            if (scene == null) {
                runInClip(canvas, 0xFF000000);
                return;
            }
            if (shakeTicks > 0) {
                canvas.translateCanvas(MathUtil.randomInt(-shakeX, shakeX), MathUtil.randomInt(-shakeY, shakeY));
            }
            scene.paint(canvas);
            if (shakeTicks > 0) {
                canvas.resetMatrix();
            }
            if (currentAnim != null) {
                currentAnim.updateFrame();
                currentAnim.draw(canvas);
            }
            if (!(scene instanceof LoadingScene)) {
                LoadingScene.renderLayers(canvas);
            }
            paintMessage(canvas);
            DebugLog.drawDebugOverlay(canvas);
        }
    }

    /** Screen shake for ticks frames, up to rangeX/rangeY pixels each way. */
    public void shake(int ticks, int rangeX, int rangeY) {
        shakeTicks = ticks;
        shakeX = rangeX;
        shakeY = rangeY;
    }

    public void onPause() {
        paused = true;
        if (audio != null) {
            audio.pauseMusic();
        }
    }

    public void onResume() {
        paused = false;
        if (audio != null) {
            audio.resumeMusic();
        }
    }

    // ==== input =============================================================================

    private static void touch(int x, int y, byte kind) {
        synchronized (frameLock) {
            if (scene != null && !paused) {
                scene.onTouch(x, y, kind);
            }
        }
    }

    public void pointerPressed(int x, int y) {
        pressX = x;
        pressY = y;
        dragging = false;
        cursor.set(x, y);
        touch(x, y, (byte) 0);
    }

    public void pointerReleased(int x, int y) {
        touch(x, y, (byte) 1);
        cursor.set(-1, -1);
        dragging = false;
        pinching = false;
    }

    /** First pointer moved: a drag; cursor keeps the previous point until the scene has it. */
    public void pointerMoved(int x, int y) {
        if (MathUtil.abs(x - pressX) > 5 || MathUtil.abs(y - pressY) > 5) {
            dragging = true;
        }
        touch(x, y, (byte) 2);
        cursor.set(x, y);
        pinch();
    }

    /** Second pointer moved. */
    public void pointerDragged(int x, int y) {
        secondX = x;
        secondY = y;
        touch(x, y, (byte) 2);
        pinch();
    }

    /** A second finger: the battle's two-finger zoom starts (the first finger's lift is no tap). */
    public void secondPointerPressed(int x, int y) {
        secondX = x;
        secondY = y;
        pinching = view != null && battleActive;
        dragging |= pinching;
        pinchDistance = MathUtil.distance(cursor.x - x, cursor.y - y);
        pinchScale = view == null ? 1.0F : view.scale;
        touch(x, y, (byte) 0);
    }

    public void secondPointerReleased(int x, int y) {
        touch(x, y, (byte) 1);
        pinching = false;
    }

    /** While two fingers are down in a battle: the zoom follows their distance, 1 to GameView.MAX_SCALE. */
    private static void pinch() {
        if (pinching && pinchDistance > 0 && cursor.x >= 0) {
            float scale = pinchScale * MathUtil.distance(cursor.x - secondX, cursor.y - secondY) / pinchDistance;
            view.scale = Math.max(1.0F, Math.min(GameView.MAX_SCALE, scale));
        }
    }

    /** A game key went down (bits as in Input). */
    public void keyPressed(int code) {
        synchronized (frameLock) {
            if (scene != null && !paused) {
                scene.onKey(code, (byte) 0);
            }
        }
    }

    /** A game key went up: the completed press, kind 6 (BACK acts here). */
    public void keyReleased(int code) {
        synchronized (frameLock) {
            if (scene != null && !paused) {
                scene.onKey(code, (byte) 6);
            }
        }
    }

    // ==== painting helpers ==================================================================

    /** Fills the whole screen with argb. */
    public static void runInClip(PaintCanvas canvas, int argb) {
        canvas.clipToRect(0, 0, 800, 480);
        canvas.fillRectWithColor(0, 0, 800, 480, argb);
    }

    /** Background of the popup screens: the world as it stands, or black with no stage. */
    public static void drawOverlay(PaintCanvas canvas) {
        if (hud2 != null) {
            instance.draw(canvas);
        } else {
            runInClip(canvas, 0xFF000000);
        }
    }

    /** Paints the battle world: the map at the camera, the live actors in list order, the drops. */
    public void draw(PaintCanvas canvas) {
        graphics2 = canvas;
        if (hud2 == null) {
            runInClip(canvas, 0xFF000000);
            return;
        }
        canvas.clipToRect(0, 0, 800, 480);
        hud2.updateView(Camera2.camX, Camera2.camY, redrawRequested);
        redrawRequested = false;
        // The player's two-finger zoom scales the whole world, map included, about the centre.
        if (view != null && view.scale != 1.0F) {
            canvas.scaleCanvas(view.scale, view.scale, 400, 240);
        }
        hud2.render(canvas, Camera2.camX, Camera2.camY);
        // Actors draw at world pixels: the world is moved by the camera and, during a critical
        // hit's zoom, scaled about the zoom focus.
        if (view != null && view.zoomScales != null) {
            float scale = view.zoomScale();
            canvas.scaleCanvas(scale, scale, zoomFocusX - Camera2.camX, zoomFocusY - Camera2.camY);
        }
        canvas.translateCanvas(-Camera2.camX, -Camera2.camY);
        // The sheets of the world draw from the game's chunk table (widgets swap in the atlas's).
        Animation.setChunks(Assets.animationSlots);
        // Back to front: build sites lie on the ground, the others by the y of their feet.
        int count = 0;
        for (int i = firstActorIndex; i != -1; i = nextIndex[i]) {
            int k = count++;
            while (k > 0 && drawDepth(drawOrder[k - 1]) > drawDepth(i)) {
                drawOrder[k] = drawOrder[k - 1];
                k--;
            }
            drawOrder[k] = i;
        }
        for (int k = 0; k < count; k++) {
            actors[drawOrder[k]].drawSprite(canvas);
        }
        if (view != null) {
            view.drawWorld(canvas);
        }
        if (markTicks > 0) {
            markTicks--;
            canvas.fillCircle(markX, markY, 6 + markTicks / 2, markColor);
        }
        if (cursorX >= 0) {
            if (cursorAnim == null && Assets.animations[87] != null) {
                cursorAnim = new Animation2(Assets.animations[87]);
            }
            if (cursorAnim != null) {
                cursorAnim.setPosition(cursorX, cursorY);
                cursorAnim.updateFrame();
                cursorAnim.draw(canvas);
            }
            cursorX = -1;
        }
        canvas.resetMatrix();
        if (view != null) {
            view.draw(canvas);
        }
        MapRenderer.drawFlash(canvas);
        // The windows of the pool (the dialogue's box), under the text the scene draws next.
        AnimationPool.drawAll(canvas);
    }

    /** The hero walks to x,y. */
    public void pressLeft(int x, int y) {
        setMark(x, y, 0xC040E040);
    }

    /** The hero cannot walk to x,y. */
    public void pressRight(int x, int y) {
        setMark(x, y, 0xC0E04040);
    }

    private void setMark(int x, int y, int argb) {
        markX = x;
        markY = y;
        markColor = argb;
        markTicks = 15;
    }

    /** Marks a target at world point x,y; drawn with the world of this frame. */
    public static void drawCursor(int x, int y) {
        cursorX = x;
        cursorY = y;
    }

    /** Draws a dialogue portrait placed in world coordinates. */
    public static void renderPanel(PaintCanvas canvas, Animation2 portrait) {
        canvas.translateCanvas(-Camera2.camX, -Camera2.camY);
        portrait.updateFrame();
        portrait.draw(canvas);
        canvas.translateCanvas(Camera2.camX, Camera2.camY);
    }

    /** Battle scenes start with the whole map drawn again. */
    public static void resetRenderState() {
        instance.redrawRequested = true;
        cursorX = -1;
    }

    /** Sub-scenes of a level start with no key presses pending. */
    public static void noop() {
        Input.clear();
    }

    /** After a sub-scene has drawn the world: the camera keeps following its target. */
    public static void updateActorsEndFrame() {
        if (hud2 != null) {
            Camera2.moveCamera(true);
        }
    }

    // ---- hub toolbar -----------------------------------------------------------------------

    /** Scenes of the hub's buttons (atlas page 40, elements 2..8); -1 is the ranking panel. */
    private static final int[] TOOLBAR_TARGETS = {120, 111, 5, 6, 7, 8, -1};
    /** The hub's buttons on bottomMenuLayer, in the order of TOOLBAR_TARGETS. */
    Button2[] toolbarButtons;
    /** The top bar: its background, the gold and energy icons, and their "+" buttons. */
    private AnimatedSprite topBar;
    private AnimatedSprite goldIcon;
    private AnimatedSprite energyIcon;
    private Button2 goldButton;
    private Button2 energyButton;
    /** The ranking panel, drawn while open: frame, title, close button; rows in rankRows. */
    boolean rankPanelOpen;
    private AnimatedSprite rankPanel;
    private AnimatedSprite rankTitle;
    Button2 rankCloseButton;

    /** Makes the hub's bars and panel from atlas page 40, once the atlas is loaded. */
    public void buildToolbar() {
        if (bottomMenuLayer != null) {
            return;
        }
        // The widgets' constructors switch the shared chunk table to the atlas's: put it back for
        // the world's animations.
        MapChunk[] worldChunks = Animation.getChunks();
        bottomMenuLayer = new AnimatedSprite(40, 1);
        toolbarButtons = new Button2[TOOLBAR_TARGETS.length];
        for (int i = 0; i < toolbarButtons.length; i++) {
            toolbarButtons[i] = new Button2(40, 2 + i);
            toolbarButtons[i].releaseSoundId = SoundManager.buttonSoundId;
        }
        topBar = new AnimatedSprite(40, 10);
        goldIcon = new AnimatedSprite(40, 11);
        goldButton = new Button2(40, 12);
        energyIcon = new AnimatedSprite(40, 13);
        energyButton = new Button2(40, 14);
        rankPanel = new AnimatedSprite(40, 20);
        rankTitle = new AnimatedSprite(40, 21);
        rankCloseButton = new Button2(40, 22);
        Animation.setChunks(worldChunks);
    }

    /** The hub's bottom bar with its buttons, and the ranking panel while it is open. */
    void drawBottomMenu(PaintCanvas canvas) {
        bottomMenuLayer.draw(canvas);
        for (int i = 0; i < toolbarButtons.length; i++) {
            toolbarButtons[i].draw(canvas);
        }
        if (rankPanelOpen) {
            rankPanel.draw(canvas);
            rankTitle.draw(canvas);
            rankCloseButton.draw(canvas);
            short[] rows = Atlas.getFrameRect(40, 23);
            String[] names = rankNames;
            int[] scores = rankScores;
            if (!rankReady) {
                MathUtil.drawString(canvas, textSource, 0, "...", rows[0] + rows[2] / 2, rows[1], 17, 0xFFFFFFFF, 0xFF000000);
            } else if (names == null || scores == null || names.length == 0) {
                MathUtil.drawString(canvas, textSource, 0, "暂无排行数据", rows[0] + rows[2] / 2, rows[1], 17, 0xFFFFFFFF, 0xFF000000);
            } else {
                int rowHeight = rows[3] / 11;
                for (int i = 0; i < names.length && i < 10; i++) {
                    int color = i == rankOwn ? 0xFFFFD040 : 0xFFFFFFFF;
                    int y = rows[1] + i * rowHeight;
                    MathUtil.drawString(canvas, textSource, 0, (i + 1) + ". " + names[i], rows[0], y, 20, color, 0xFF000000);
                    MathUtil.drawString(canvas, textSource, 0, String.valueOf(scores[i]), rows[0] + rows[2], y, 24, color, 0xFF000000);
                }
                if (rankOwn >= 10) {
                    int y = rows[1] + 10 * rowHeight;
                    String own = (rankOwn + 1) + ". " + AccountData.getInstance().getToken();
                    MathUtil.drawString(canvas, textSource, 0, own, rows[0], y, 20, 0xFFFFD040, 0xFF000000);
                    MathUtil.drawString(canvas, textSource, 0, String.valueOf(rankOwnScore), rows[0] + rows[2], y, 24, 0xFFFFD040, 0xFF000000);
                }
            }
        }
    }

    /**
     * A tap on the hub's bottom bar: a button opens its screen, the last one the ranking panel
     * (or, with no account yet, the account screen, which calls buildRankPanel when it is done).
     * True when the tap fell on the bar.
     */
    boolean handleBottomMenu(int x, int y, int action) {
        for (int i = 0; i < toolbarButtons.length; i++) {
            if (toolbarButtons[i].contains(x, y, (byte) action) && action == 1) {
                if (TOOLBAR_TARGETS[i] >= 0) {
                    selectIndex(TOOLBAR_TARGETS[i]);
                } else {
                    String token = AccountData.getInstance().getToken();
                    if (token != null && token.length() > 0) {
                        buildRankPanel();
                    } else if (MR_GL_Activity.instance != null) {
                        MR_GL_Activity.instance.startAccountActivity(1);
                    }
                }
            }
        }
        return bottomMenuLayer.bounds.contains(x, y);
    }

    /** The top bar (the hub's, also over the result screen): gold and energy with their "+". */
    public void drawToolbar(PaintCanvas canvas) {
        buildToolbar();
        topBar.draw(canvas);
        goldIcon.draw(canvas);
        goldButton.draw(canvas);
        energyIcon.draw(canvas);
        energyButton.draw(canvas);
        // The numbers in the digit font, centred on the icons' line.
        int textY = goldIcon.bounds.getY() + (goldIcon.bounds.getHeight() - font.getCellHeight()) / 2;
        font.drawText(canvas, String.valueOf(gold), goldIcon.bounds.getX() + goldIcon.bounds.getWidth() + 8, textY, 0);
        if (dataStore != null) {
            int x = energyIcon.bounds.getX() + energyIcon.bounds.getWidth() + 8;
            String energy = dataStore.getFatigue() + "/" + dataStore.maxValue;
            font.drawText(canvas, energy, x, textY, 0);
            // The time to the next point while below the maximum, "+N" above it (Fatigue).
            if (dataStore.getFatigue() != dataStore.maxValue) {
                font.drawText(canvas, dataStore.formatRecoveryTime(), x + (energy.length() + 1) * font.getCellWidth(), textY, 1);
            }
        }
    }

    /** Touches of the top bar: the "+" buttons offer gold and energy. */
    public void handleButtons(int x, int y, int action) {
        buildToolbar();
        if (frozen) {
            return;
        }
        if (goldButton.contains(x, y, (byte) action) && action == 1) {
            showBuyConfirm();
        } else if (energyButton.contains(x, y, (byte) action) && action == 1) {
            openSellMenu();
        }
    }

    // ==== messages ==========================================================================

    /** A plain message to the player. */
    public static void logMessage(String text) {
        ToastHelper.showAsync(text);
    }

    /** A message with rich-text markup (#color16=..#, #2,2,icon#), shown in a box over the game. */
    public static void showMessage(String text) {
        synchronized (messages) {
            messages.addElement(text);
        }
    }

    private static void paintMessage(PaintCanvas canvas) {
        if (messageTicks <= 0) {
            if (messageBox != null) {
                messageBox.hide(); // frees its slot of the AnimationPool
            }
            String next = null;
            synchronized (messages) {
                if (!messages.isEmpty()) {
                    next = (String) messages.elementAt(0);
                    messages.removeElementAt(0);
                }
            }
            if (next == null || RichText.font == null) {
                messageBox = null;
                return;
            }
            messageBox = new RichText();
            messageBox.setMaxWidth(500);
            messageBox.setText(next);
            messageBox.bounds.setPosition(150, 200);
            messageTicks = 50;
        }
        if (messageBox != null) {
            canvas.clipToRect(0, 0, 800, 480);
            canvas.fillRectWithColor(140, 190, 520, messageBox.contentHeight + 20, 0xC0000000);
            messageBox.draw(canvas);
        }
    }

    /** Until when the text sound counts as playing: each call holds it on. */
    private static long soundUntil;

    /**
     * The sound of a new text. A shown text calls again at each draw, which does not start the
     * sound again: it starts when nothing called for it in the last 300 ms.
     */
    public static void playSound() {
        if (audio != null && System.currentTimeMillis() > soundUntil) {
            audio.play(SoundManager.uiMoveSoundId);
        }
        soundUntil = System.currentTimeMillis() + 300;
    }

    /** Vibrates the device for ms milliseconds. */
    public static void vibrate(int ms) {
        try {
            if (MR_GL_Activity.instance != null && MR_GL_Activity.instance.vibrator != null) {
                MR_GL_Activity.instance.vibrator.vibrate(ms);
            } else if (MR_LOLTower_Activity.instance != null && MR_LOLTower_Activity.instance.vibrator != null) {
                MR_LOLTower_Activity.instance.vibrator.vibrate(ms);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /** Leaves the game; save first keeps the progress. */
    public static void exit(boolean save) {
        if (save && instance != null) {
            instance.saveState();
        }
        if (audio != null) {
            audio.pauseMusic();
        }
        // Nothing of the game left stays for a start in the same process: its messages (the box
        // goes at the next frame), its font.
        messages.removeAllElements();
        messageTicks = 0;
        BitmapFont.releaseBuffer();
        if (MR_GL_Activity.instance != null) {
            MR_GL_Activity.instance.finish();
        } else if (MR_LOLTower_Activity.instance != null) {
            MR_LOLTower_Activity.instance.finishApp();
        }
    }

    // ==== dialogs ===========================================================================

    private void showDialog(final String title, final String ok, final DialogInterface.OnClickListener okListener,
            final DialogInterface.OnClickListener cancelListener) {
        ((Activity) wp.display.view.GameView.context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogHelper dialog = new DialogHelper();
                dialog.setTitle(title);
                dialog.addButton(ok, 0, okListener);
                dialog.addButton("取消", 2, cancelListener);
                dialog.show();
            }
        });
    }

    /** No energy left: offers an energy refill (pay code 1). */
    public void openSellMenu() {
        showDialog("体力不足，是否购买体力?", "购买", new ResetFatigueListener(this), new EmptyDialogListener(this));
    }

    /** Not enough gold: offers to buy more (pay code 1). */
    public void showBuyConfirm() {
        showDialog("钻石不足，是否购买钻石?", "购买", new ResetFatigueListener(this), new EmptyDialogListenerB(this));
    }

    /** Opens the entry dialog of the level gate configPage, which sits at screen point x,y. */
    public void refreshPanelPair(int x, int y) {
        MapObject gate = configPage;
        int price = gate.cost + (gate.phase == 6 ? gate.level * 50 : 0);
        showDialog("进入关卡需要" + price + "钻石和1点体力，是否进入?", "确定", new BuyItemListener(this),
                new EmptyDialogListenerC(this));
    }

    /** Asks before leaving the hub for the main menu (ClearDataListener drops the hub's gates). */
    public void confirmLeaveHub() {
        showDialog("是否返回主菜单?", "确定", new ClearDataListener(this), new EmptyDialogListener(this));
    }

    /** Loads stage and starts it (stage 0 is the hub). */
    public static void startStage(int stage) {
        currentStage = stage;
        battleState = 0;
        selectIndex(SCENE_STAGE_LOADING);
    }

    /**
     * The gate dialog was paid: loads the level BuyItemListener recorded in SettingsStore.values[1]
     * (the gate's id, which is the stage number). Winning it raises SettingsStore.values[0]
     * (progress) to goldReward, the gate's maxTime, at which it shows cleared (100 = no raise).
     */
    void enterGate() {
        levelType = configPage.phase;
        goldReward = configPage.maxTime;
        startStage(SettingsStore.values[1]);
    }

    /** Continue: back to the hub with the game as it stands. */
    public void reset() {
        frozen = false;
        dragging = false;
        cursor.set(-1, -1);
    }

    // ==== online board ======================================================================

    /** The level whose board the hub's ranking panel fetches (0: the last level played, else 1). */
    public static int rankLevel;
    /** False while a fetch runs, true when the fields below hold its result. */
    public static volatile boolean rankReady;
    /** The board's top ten, highest first, with their scores; null when there is no board. */
    public static String[] rankNames;
    public static int[] rankScores;
    /** The player's position on the whole board (0 first, -1 not on it) and score. */
    public static int rankOwn = -1;
    public static int rankOwnScore;

    /** Opens the hub's ranking panel; the heartbeat fetches its board (fetchRankData). */
    public void buildRankPanel() {
        rankPanelOpen = true;
        rankReady = false;
        HeartbeatService.getInstance().setListener(new ReloadCallback(this));
        HeartbeatService.getInstance().start();
    }

    /**
     * Heartbeat (a background thread): the online chain of RankScreen.uploadScore for the hub's
     * panel. Logs in with the saved account, uploads the player's last score of level rankLevel
     * (its levelDataTable record) when there is one, and puts that level's board into rankNames
     * and rankScores, with the player's place in rankOwn. A failing step shows its message and
     * leaves rankNames null; a refused login opens the account screen (result 5 comes back here).
     */
    public void fetchRankData() {
        rankNames = null;
        rankScores = null;
        rankOwn = -1;
        int level = rankLevel != 0 ? rankLevel : Math.max(1, currentCoins);
        AccountData account = AccountData.getInstance();
        String name = account.getToken();
        byte[] device = MathUtil.encode(MR_GL_Activity.instance.getMacAddress2()).getBytes(StandardCharsets.UTF_8);
        SDKSessionLogin login = new SDKSessionLogin();
        login.connectLoginServer(AccountData.serverHost.getBytes());
        if (!login.isBad()) {
            login.startHandShake("dev".getBytes(), "os".getBytes());
        }
        if (login.isBad()) {
            login.exitSession();
            logMessage("连接服务器失败");
            rankReady = true;
            return;
        }
        byte[] key;
        int slot = account.getSlot();
        if (slot != 0) {
            key = login.loginByUserId(slot, device);
        } else {
            LoginResult result = login.loginAccount(name.getBytes(StandardCharsets.UTF_8), device);
            key = (byte[]) result.data;
            slot = ((Integer) result.code).intValue();
            account.setSlot(slot);
            account.saveAccount();
        }
        if (login.isBad()) {
            login.exitSession();
            rankReady = true;
            MR_GL_Activity.instance.startAccountActivity(1);
            return;
        }
        ServiceSwitchResult service = login.switchService("serviceGameLuLianMeng".getBytes());
        boolean switched = !login.isBad() && service != null;
        login.exitSession();
        if (!switched) {
            logMessage("指向游戏服务器失败");
            rankReady = true;
            return;
        }
        SDKSessionGameLuLianMeng game = new SDKSessionGameLuLianMeng();
        game.connectServer(service.data, service.code);
        String failure = "连接游戏服务器失败";
        if (!game.isBad()) {
            game.performHandShake();
            failure = "游戏服务器HandShake失败";
        }
        if (!game.isBad()) {
            game.loginWithUuid(slot, key);
            failure = "游戏服务器登录失败";
        }
        Triple record = (Triple) levelDataTable.get(Integer.valueOf(level));
        if (!game.isBad() && record != null) {
            game.setLevelScore(level, record.third);
            failure = "上传积分失败";
        }
        ScoreBoard board = null;
        if (!game.isBad()) {
            board = game.getScoreBoard(level);
            failure = "积分获取失败，请稍后再试!";
        }
        game.exitSession();
        if (game.isBad() || board == null) {
            logMessage(failure);
            rankReady = true;
            return;
        }
        int rows = Math.min(10, board.names.length);
        String[] names = new String[rows];
        int[] scores = new int[rows];
        for (int i = 0; i < board.names.length; i++) {
            String entry = new String(board.names[i], StandardCharsets.UTF_8);
            if (i < rows) {
                names[i] = entry;
                scores[i] = board.scores[i];
            }
            if (rankOwn < 0 && entry.equals(name)) {
                rankOwn = i;
                rankOwnScore = board.scores[i];
            }
        }
        rankScores = scores;
        rankNames = names;
        rankReady = true;
    }

    // ==== hero ==============================================================================

    /** The hero's stats taken again from its HeroStats, and shown on the HUD. */
    public void updateHeroView() {
        if (hero != null) {
            hero.updateStats(true);
            hero.facingSign();
        }
    }

    /** The equip screen's trial of the hero ends: the hero shows again with its real equipment. */
    public void endPractice() {
        if (hero != null) {
            hero.setVisible(true);
        }
        updateHeroView();
    }

    /** The hero died: the HUD shows its stats as they are now. */
    public void layoutHeader() {
        if (hero != null) {
            hero.facingSign();
        }
    }

    /** The hero died again: points the player at the stronger heroes on sale. */
    public void buildAnimationWidgets() {
        logMessage("英雄阵亡了，可以在商店购买更强的英雄");
    }

    /** Shows the stage text labelId (a sign of the level). */
    public void createLabel(short labelId) {
        if (labelId >= 0 && labelId < SettingsStore.texts.length) {
            showMessage(SettingsStore.texts[labelId]);
        }
    }

    // ==== economy ===========================================================================

    public int getGold() {
        return gold;
    }

    public void setGold(int value) {
        gold = value < 0 ? 0 : value;
    }

    public void addGold(int amount) {
        setGold(gold + amount);
    }

    public int getPoints() {
        return points;
    }

    /** Kill reward in battle points. */
    public void addPoints(int amount) {
        points += amount;
    }

    /** Score of a hit or kill; the result screen counts it up as coins. */
    public void addPendingScore(int amount) {
        coinCount += amount;
    }

    /** Experience of a hit (the enemy's stats[60]). */
    public void applyDamage(int amount) {
        experience += amount;
    }

    /** One more enemy killed. */
    public void countFrame() {
        frameCount++;
    }

    /** An enemy reached its path's end: the base loses lives (delta is negative). */
    public void findNearestTarget(int delta, Sprite enemy) {
        bonusPoints += delta;
        if (bonusPoints < 0) {
            bonusPoints = 0;
        }
        if (bonusPoints == 0 && sceneIndex == SCENE_BATTLE) {
            endLevel(false);
        }
    }

    /** A delivered item raises the hero's stat by v for this level. */
    public void addBonus(int stat, short v) {
        if (hero != null && stat >= 0 && stat < hero.stats.length) {
            hero.stats[stat] += v;
        }
    }

    /** A delivered item's stat column: applied to the selected hero by the rule of the rewards. */
    public void applyUpgrade(int stat, short v) {
        AchievementManager.applyStat((HeroStats) heroTable.get(lastLevel), stat, v);
    }

    /** A delivered drop: its item is taken by the hero. */
    public void addEffect(PathMover mover) {
        if (view != null) {
            view.addDrop(mover);
        }
    }

    /** Table entry of a unit (column 2 of its row): the drop pool rows of the level. */
    public void selectEntry(int entry) {
        if (entry >= 0) {
            maxWave = entry;
            bonusCoins = entry;
        }
    }

    public static int getMode() {
        return speedMode;
    }

    public static boolean isGameActive() {
        return running || battleActive;
    }

    /** Shows a completed achievement. */
    public static void initView(Achievement achievement) {
        showMessage("完成成就:#color16=ffd040#" + achievement.name);
    }

    // ==== boot loading (LoadingThread) ======================================================

    /** Images of the shared widgets: the dialogue frame's corners. */
    public static void loadButtonImages() {
        for (int i = 0; i < borderImages.length; i++) {
            borderImages[i] = MathUtil.loadImage("border" + i);
        }
    }

    /** Number fonts and the pay overlay. */
    public void loadImages() {
        Config.font = textSource;
        font = new SpriteFont("num_font");
        fontLarge = new SpriteFont("num_large");
        fontSmall = new SpriteFont("num_small");
        iconSprite = new SpriteFont("num_icon");
        activeMenu = MathUtil.loadImage("pay_wait");
    }

    /** A new game's empty world state. */
    public static void clearAll() {
        heroTable.clear();
        levelDataTable.clear();
        cache2.clear();
        clearActors();
        clearMissions();
    }

    /** Per-level counters back to their start values. */
    public static void clearMissions() {
        GameScreen g = instance;
        g.coinCount = 0;
        g.frameCount = 0;
        g.spawnedCount = 0;
        g.currentLives = 0;
        g.bonusPoints = 20;
        g.points = 0;
        g.experience = 0;
        g.enemies.removeAllElements();
        sprites.clear();
        battleFrames = 0;
    }

    /** Gold of a new game (no saved state yet). */
    public static final int NEW_GAME_GOLD = 2000;
    private static final String STATE_KEY = "TD_GAME_STATE";
    private static final String HERO_KEY = "TD_HERO_DATA";
    private static final String LEVEL_KEY = "TD_LEVEL_DATA";

    /** Saves gold, the selected hero, the progress values, the heroes and the level records. */
    public void saveState() {
        SaveStream out = SaveStream.getInstance();
        out.beginWrite(STATE_KEY);
        out.writeInt(gold);
        out.writeInt(lastLevel);
        out.writeShortArray(SettingsStore.values);
        out.endWrite();
        saveHeroData();
        saveLevelData();
    }

    public void loadState() {
        SaveStream in = SaveStream.getInstance();
        if (SaveStream.fileExists(STATE_KEY)) {
            in.beginRead(STATE_KEY);
            gold = in.readInt();
            lastLevel = in.readInt();
            short[] values = in.readShortArray();
            System.arraycopy(values, 0, SettingsStore.values, 0, Math.min(values.length, SettingsStore.values.length));
            in.closeRead();
        } else {
            gold = NEW_GAME_GOLD;
        }
    }

    /** Heroes: count, then per hero its key, stats and gem ids (-1 empty); then the honour points. */
    static void saveHeroData() {
        SaveStream out = SaveStream.getInstance();
        out.beginWrite(HERO_KEY);
        out.writeInt(heroTable.size());
        for (Enumeration e = heroTable.keys(); e.hasMoreElements(); ) {
            Integer key = (Integer) e.nextElement();
            HeroStats h = (HeroStats) heroTable.get(key);
            out.writeInt(key.intValue());
            out.writeIntArray(h.stats);
            int[] gems = new int[h.gems.length];
            for (int i = 0; i < gems.length; i++) {
                gems[i] = h.gems[i] == null ? -1 : h.gems[i].getId();
            }
            out.writeIntArray(gems);
        }
        out.writeInt(HeroStats.getScore());
        out.endWrite();
    }

    /** The saved heroes, or every hero of the tables for a new game. */
    public static void loadHeroData() {
        heroTable.clear();
        SaveStream in = SaveStream.getInstance();
        if (SaveStream.fileExists(HERO_KEY)) {
            in.beginRead(HERO_KEY);
            int n = in.readInt();
            for (int i = 0; i < n; i++) {
                int key = in.readInt();
                int[] stats = in.readIntArray();
                int[] gems = in.readIntArray();
                heroTable.put(Integer.valueOf(key), new HeroStats(stats, gems));
            }
            HeroStats.setScore(in.readInt());
            in.closeRead();
        }
        if (heroTable.isEmpty() && TextTable.heroBase != null) {
            for (int i = 0; i < TextTable.heroBase.length; i++) {
                heroTable.put(Integer.valueOf(i), new HeroStats(i));
            }
        }
    }

    /** Level records: count, then per level its id and the record's three numbers. */
    public static void saveLevelData() {
        SaveStream out = SaveStream.getInstance();
        out.beginWrite(LEVEL_KEY);
        out.writeInt(levelDataTable.size());
        for (Enumeration e = levelDataTable.keys(); e.hasMoreElements(); ) {
            Integer key = (Integer) e.nextElement();
            Triple t = (Triple) levelDataTable.get(key);
            out.writeInt(key.intValue());
            out.writeInt(t.first);
            out.writeInt(t.second);
            out.writeInt(t.third);
        }
        out.endWrite();
    }

    public static void loadLevelData() {
        levelDataTable.clear();
        SaveStream in = SaveStream.getInstance();
        if (SaveStream.fileExists(LEVEL_KEY)) {
            in.beginRead(LEVEL_KEY);
            int n = in.readInt();
            for (int i = 0; i < n; i++) {
                int key = in.readInt();
                levelDataTable.put(Integer.valueOf(key), new Triple(in.readInt(), in.readInt(), in.readInt()));
            }
            in.closeRead();
        }
    }

    /** The tower price discount table, one row per tower kind of the item table, all 0. */
    public static void initUnits() {
        int kinds = 1;
        if (TextTable.itemStats != null) {
            for (int i = 0; i < TextTable.itemStats.length; i++) {
                kinds = Math.max(kinds, TextTable.itemStats[i][4]);
            }
        }
        instance.grid = new int[kinds][1];
    }

    /** The codex: one entry per goods id of the goods table and of the unlockable items. */
    public void buildAchievements() {
        achievementTable.clear();
        if (TextTable.goodsRows != null) {
            for (int i = 0; i < TextTable.goodsRows.length; i++) {
                addGoods(TextTable.goodsRows[i][2], TextTable.goodsRows[i][1], (byte) 2);
            }
        }
        if (TextTable.itemRows != null) {
            for (int i = 0; i < TextTable.itemRows.length; i++) {
                int flag = TextTable.itemRows[i][7];
                if (flag == 1 || flag == 2) {
                    addGoods(TextTable.itemRows[i][1], TextTable.itemRows[i][5], (byte) 1);
                }
            }
        }
    }

    private void addGoods(int id, int price, byte category) {
        if (id == 0 || achievementTable.containsKey(id)) {
            return;
        }
        Item item = Item.createFromCategory((byte) 1, (short) id);
        achievementTable.put(id, new GoodsInfo(id, price, item.getDisplayName(), item.getType() == 16, category));
    }

    /** Goods the player can buy now: props and talents already in stock. */
    public void loadAchievementState() {
        for (Enumeration e = achievementTable.elements(); e.hasMoreElements(); ) {
            GoodsInfo goods = (GoodsInfo) e.nextElement();
            Item item = Item.createFromCategory((byte) 1, (short) goods.id);
            String key = String.valueOf(item.getGroupKey());
            goods.sellable = PropManager.itemsByKey.containsKey(key) || TalentManager.talentsByKey.containsKey(key);
        }
        AchievementManager.initialized = true;
    }

    // ==== stage (LoadingThread2, LoadingScene) ==============================================

    /** Empties the battle world before a stage loads. */
    public static void resetGame(boolean keepHero) {
        clearActors();
        cache2.clear();
        itemIds.clear();
        spawnableUnitIds.removeAllElements();
        selectedSprite = null;
        cutsceneActor = null;
        cutsceneId = -1;
        cutsceneFrame = -1;
        cutsceneTick = 0;
        scriptPaused = false;
        if (!keepHero) {
            hero = null;
        }
        phase = 0;
        hud2 = null;
        view = new GameView();
        // The stage's wave list (Spawner) is read afresh, and the camera follows nobody.
        gameOver2 = true;
        Camera2.setFollowTarget(null);
        clearMissions();
    }

    /**
     * After a stage has loaded: makes the actors of its level slots and starts it, the hub for
     * stage 0 and the battle otherwise. Called from elsewhere (a retry) it loads the stage again.
     */
    public void buildPhase() {
        if (pendingIndex >= 0) {
            return;
        }
        if (!(scene instanceof LoadingScene)) {
            selectIndex(SCENE_STAGE_LOADING);
            return;
        }
        int slots = Assets.attrOffsets == null ? 0 : Assets.attrOffsets.length;
        actorSlots = new int[slots];
        for (int s = 0; s < slots; s++) {
            actorSlots[s] = -1;
            selectUnitType(s);
            Sprite actor = createActor(s, false);
            if (actor != null) {
                actorSlots[s] = actor.actorIndex;
            }
        }
        if (currentStage != 0 && configPage != null) {
            stageConfig = configPage;
            currentCoins = configPage.id;
        }
        battleActive = currentStage != 0;
        redrawRequested = true;
        if (battleActive) {
            startBattle();
        }
        buildToolbar();
        selectIndex(currentStage == 0 ? SCENE_HUB : SCENE_BATTLE);
    }

    // ==== battle: waves, HUD and the touches of index 101 ===================================

    /** Tower names on the build menu, by the tower's kind (itemStats column 4, 1-based). */
    private static final String[] TOWER_NAMES = {"箭塔", "炮塔"};
    /** Actor indices in drawing order (draw). */
    private static final int[] drawOrder = new int[MAX_ACTORS];
    /** The wave to come (key of itemIds), its enemies still to come, frames to the next step. */
    private static int waveIndex;
    private static int waveLeft;
    private static int waveTimer;
    /** Skill slot of the hero waiting for the point it is aimed at (-1 none). */
    private static int aimedSkill = -1;
    /** The build site whose menu is open, the tower templates it offers and their buttons. */
    private static Marker buildSite;
    private static int[] buildSlots = new int[0];
    private static Button2[] buildButtons = new Button2[0];
    private static AnimatedSprite buildFrame;
    /** Two-finger zoom: the second pointer, and the distance and scale when it went down. */
    private static boolean pinching;
    private static int secondX;
    private static int secondY;
    private static int pinchDistance;
    private static float pinchScale;
    private static int dragX;
    private static int dragY;
    private AnimatedSprite heroIcon;
    private AnimatedSprite livesPanel;
    private AnimatedSprite wavePanel;
    private AnimatedSprite[] propFrames;
    private UnitView[] propViews;
    private Item[] propItems;
    private CheckBox speedBox;

    /** Depth of actor i for draw: build sites first, then by the y of the feet. */
    private static int drawDepth(int i) {
        return actors[i] instanceof Marker ? Integer.MIN_VALUE : actors[i].yPos;
    }

    /** A level starts: its points, the first wave's delay, the camera on the hero, the HUD. */
    private void startBattle() {
        running = true;
        waveIndex = 0;
        waveLeft = 0;
        waveTimer = view.spawnPoints.isEmpty() ? 0 : stageParam(((int[]) view.spawnPoints.elementAt(0))[2], 18);
        waveNumber = 1;
        showHud = true;
        aimedSkill = -1;
        buildSite = null;
        selectedSprite = null;
        addPoints(Assets.startPoints);
        Camera2.boundsEnabled = false;
        if (hero != null) {
            Camera2.setViewSize(hero.xPos >> 8, hero.yPos >> 8);
        }
        Camera2.moveCamera(false);
        buildBattleHud();
    }

    /** Parameter i of level slot (a spawn point: 15 lane, 16 enemies a wave, 17 frames apart, 18 frames before a wave). */
    static int stageParam(int slot, int i) {
        int at = Assets.attrOffsets[slot] + i;
        return at < Assets.attrs.length ? Assets.attrs[at] : 0;
    }

    /**
     * One frame of the waves: between waves the delay counts down (the skip button ends it), in
     * a wave every spawn point sends an enemy of the wave's kind along its lane, a given number
     * of frames apart. When every wave is out and no enemy is left, the level is won.
     */
    public void tickWaves() {
        Integer kind = (Integer) itemIds.get(Integer.valueOf(waveIndex));
        boolean skip = SettingsStore.confirmed;
        SettingsStore.confirmed = false;
        if (kind == null || view.spawnPoints.isEmpty()) {
            if (enemies.isEmpty()) {
                endLevel(true);
            }
            return;
        }
        int first = ((int[]) view.spawnPoints.elementAt(0))[2];
        if (waveLeft == 0) {
            if (skip || --waveTimer <= 0) {
                waveLeft = stageParam(first, 16);
                waveTimer = 0;
                waveNumber = waveIndex + 1;
            }
            return;
        }
        if (--waveTimer > 0) {
            return;
        }
        for (int i = 0; i < view.spawnPoints.size(); i++) {
            int[] point = (int[]) view.spawnPoints.elementAt(i);
            Sprite enemy = Sprite.spawn(kind.intValue(), point[0], point[1]);
            if (enemy != null) {
                int lane = stageParam(point[2], 15);
                enemy.pathRoute = lane < hud2.map.pathX.length ? lane : 0;
                enemy.pathPos = 0;
                enemies.addElement(enemy);
                spawnedCount++;
            }
        }
        waveTimer = stageParam(first, 17);
        if (--waveLeft == 0) {
            waveIndex++;
            waveTimer = stageParam(first, 18);
        }
    }

    /** Waves in the level: the leading keys 0, 1, .. of the wave list. */
    public static int waveCount() {
        int n = 0;
        while (itemIds.containsKey(Integer.valueOf(n))) {
            n++;
        }
        return n;
    }

    /** Every wave of the level has come (story: the level scripts' condition 11). */
    public static boolean wavesOver() {
        return waveCount() > 0 && !itemIds.containsKey(Integer.valueOf(waveIndex));
    }

    /** The level ends, won (all waves cleared) or lost (no lives left): the result screen. */
    public static void endLevel(boolean won) {
        if (!battleActive) {
            return;
        }
        battleActive = false;
        running = false;
        buildSite = null;
        aimedSkill = -1;
        RankScreen.setDemoMode(won);
        selectIndex(123);
    }

    /** Battle points a tower of itemStats row costs: its price less the talent discount of its kind. */
    public int towerCost(int row) {
        int cost = TextTable.itemStats[row][7];
        return cost - grid[TextTable.itemStats[row][4] - 1][0] * cost / 100;
    }

    /** The battle's widgets (page 3): hero panel, skill buttons, lives, points, wave, props, speed. */
    void buildBattleHud() {
        leftPanel = new AnimatedSprite(3, 11);
        heroIcon = new AnimatedSprite(3, 10);
        hpBar = new ProgressBar(3, 12, 100, 0xFF40D040);
        attackLabel = new TextLabel(3, 13, fontSmall, 0);
        defenseLabel = new TextLabel(3, 14, fontSmall, 0);
        speedLabel = new TextLabel(3, 15, fontSmall, 0);
        backgroundLayer = new AnimatedSprite(3, 16);
        backgroundLayer2 = new AnimatedSprite(3, 17);
        leftArrow = new CooldownIcon(18);
        cursorSprite = new CooldownIcon(19);
        livesPanel = new AnimatedSprite(3, 27);
        backdrop = new AnimatedSprite(3, 26);
        wavePanel = new AnimatedSprite(3, 25);
        bossLayer = new AnimatedSprite(3, 9);
        speedBox = new CheckBox(3, 22);
        speedBox.setChecked(speedMode == 2);
        buildFrame = new AnimatedSprite(3, 24);
        if (UnitView.font3 == null) {
            UnitView.setFont(fontSmall);
        }
        propFrames = new AnimatedSprite[] {new AnimatedSprite(3, 20), new AnimatedSprite(3, 21)};
        propViews = new UnitView[] {new UnitView(3, 20, null), new UnitView(3, 21, null)};
        propItems = new Item[2];
    }

    /** The two props on the HUD: the first kept in stock, the ones the player has first. */
    private void refreshProps() {
        int n = 0;
        for (int pass = 0; pass < 2 && n < propItems.length; pass++) {
            for (int i = 0; i < PropManager.fixedItemKeys.size() && n < propItems.length; i++) {
                Item item = (Item) PropManager.itemsByKey.get(String.valueOf(PropManager.fixedItemKeys.elementAt(i)));
                if (item != null && (item.getCount() > 0) == (pass == 0)) {
                    if (propItems[n] != item) {
                        propItems[n] = item;
                        propViews[n].setCard(item);
                    }
                    n++;
                }
            }
        }
    }

    /** Paints the battle HUD over the world (BattleScreen). */
    public void drawBattleHud(PaintCanvas canvas) {
        if (hpBar == null || !battleActive) {
            return;
        }
        canvas.clipToRect(0, 0, 800, 480);
        leftPanel.draw(canvas);
        heroIcon.draw(canvas);
        if (hero != null && hero.stats[2] > 0) {
            hpBar.setValue(hero.stats[1] * 100 / hero.stats[2]);
            attackLabel.text = String.valueOf(hero.stats[5]);
            defenseLabel.text = String.valueOf(hero.stats[13]);
            speedLabel.text = String.valueOf(hero.stats[12]);
        }
        hpBar.draw(canvas);
        attackLabel.draw(canvas);
        defenseLabel.draw(canvas);
        speedLabel.draw(canvas);
        livesPanel.draw(canvas);
        backdrop.draw(canvas);
        wavePanel.draw(canvas);
        MathUtil.drawOutlinedString(canvas, "生命 " + bonusPoints, 282, 18, 17, 0xFFFFFFFF, 0xFF000000);
        MathUtil.drawOutlinedString(canvas, "积分 " + points, 420, 18, 17, 0xFFFFE070, 0xFF000000);
        MathUtil.drawOutlinedString(canvas, "波次 " + Math.min(waveNumber, waveCount()) + "/" + waveCount(), 573, 18, 17,
                0xFFA0D0FF, 0xFF000000);
        backgroundLayer.draw(canvas);
        leftArrow.draw(canvas);
        backgroundLayer2.draw(canvas);
        cursorSprite.draw(canvas);
        if (aimedSkill >= 0) {
            AnimatedSprite aimed = aimedSkill == 0 ? backgroundLayer : backgroundLayer2;
            canvas.setColor(0xFFFFE040);
            canvas.drawRectKeepStyle(aimed.bounds.getX(), aimed.bounds.getY(), aimed.bounds.getWidth(), aimed.bounds.getHeight());
            MathUtil.drawOutlinedString(canvas, "点击地面释放技能", 400, 440, 17, 0xFFFFE040, 0xFF000000);
        }
        refreshProps();
        for (int i = 0; i < propViews.length; i++) {
            propFrames[i].draw(canvas);
            propViews[i].draw(canvas);
        }
        speedBox.draw(canvas);
        if (buildSite != null) {
            buildFrame.draw(canvas);
            for (int i = 0; i < buildButtons.length; i++) {
                buildButtons[i].draw(canvas);
            }
        }
    }

    /** The build menu of site: one button per tower the level lets it build, above the site. */
    private void openBuildMenu(Marker site) {
        int n = spawnableUnitIds.size();
        buildSite = site;
        buildSlots = new int[n];
        buildButtons = new Button2[n];
        int width = n * 116 + 8;
        int x = Math.max(4, Math.min(796 - width, view.toScreenX(site.xPos >> 8) - width / 2));
        int y = Math.max(70, Math.min(330, view.toScreenY(site.yPos >> 8) - 100));
        buildFrame.bounds.setBounds(x, y, width, 66);
        for (int i = 0; i < n; i++) {
            buildSlots[i] = ((Integer) spawnableUnitIds.elementAt(i)).intValue();
            int row = actors[actorSlots[buildSlots[i]]].flags;
            buildButtons[i] = new Button2(x + 8 + i * 116, y + 8, 108,
                    TOWER_NAMES[(TextTable.itemStats[row][4] - 1) % TOWER_NAMES.length] + " " + towerCost(row));
            buildButtons[i].tintColor = points >= towerCost(row) ? 0xFFFFE070 : 0xFFA0A0A0;
        }
    }

    /** Builds tower i of the open menu on its site, when the battle points allow it. */
    private void build(int i) {
        int row = actors[actorSlots[buildSlots[i]]].flags;
        int cost = towerCost(row);
        if (points < cost) {
            logMessage("积分不足，需要" + cost + "积分");
            return;
        }
        Sprite tower = Sprite.spawn(buildSlots[i], buildSite.xPos, buildSite.yPos);
        if (tower != null) {
            addPoints(-cost);
            buildSite.hidden = true;
            buildSite.linkedSprite = tower;
            audio.play(SoundManager.strengSoundId);
        }
        buildSite = null;
    }

    /** Skill button i: an aimed skill waits for its point, the others start at once. */
    private void useSkill(int i) {
        if (hero == null || hero.skillSlots == null || hero.skillSlots[i] == null) {
            return;
        }
        Skill skill = hero.skillSlots[i];
        if (!skill.isReady() || hero.actionState == 9 || hero.actionState == 10) {
            return;
        }
        if (skill.type == SkillType.SK_T_OUTOFHERO || skill.type == SkillType.SK_T_LIVEOUTOFHERO) {
            aimedSkill = aimedSkill == i ? -1 : i;
            return;
        }
        fireSkill(i);
    }

    /** The hero casts skill i (state 9 or 10) facing as it stands; its cooldown starts. */
    private void fireSkill(int i) {
        hero.skillSlots[i].resetCooldown();
        hero.routeX = null;
        hero.routeY = null;
        hero.setActionState(9 + i, hero.facing >= 4 && hero.facing <= 7 ? hero.facing : 6);
    }

    /** Prop i of the HUD: its effect (a Tower of the level's prop slot) starts at the hero. */
    private void useProp(int i) {
        Item item = propItems[i];
        if (item == null || hero == null) {
            return;
        }
        if (item.getCount() <= 0) {
            logMessage("没有" + item.getDisplayName() + "了");
            return;
        }
        if (!item.isReady()) {
            return;
        }
        for (int s = 0; s < actorSlots.length; s++) {
            if (actorSlots[s] >= 0 && actors[actorSlots[s]] instanceof Tower) {
                Tower effect = (Tower) Sprite.spawn(s, hero.xPos, hero.yPos);
                if (effect != null) {
                    effect.setup(item, item.getId());
                    item.attributes[2]--;
                    item.resetCooldown();
                    PropManager.saveData();
                }
                return;
            }
        }
    }

    /**
     * Touches of index 101. A drag scrolls the map; a tap goes to the build menu, the skill and
     * prop buttons, the speed toggle or a resting drop; on the map it aims a waiting skill, opens
     * a free build site's menu, selects an enemy as the target, or walks the hero there.
     */
    public void battleTouch(int x, int y, byte kind) {
        if (frozen || hud2 == null || !battleActive || pinching) {
            return;
        }
        if (kind == 0) {
            dragX = x;
            dragY = y;
            return;
        }
        if (kind == 2) {
            if (dragging) {
                Camera2.setViewSize(Camera2.viewWidth + (int) ((dragX - x) / view.scale),
                        Camera2.viewHeight + (int) ((dragY - y) / view.scale));
                Camera2.moveCamera(false);
                dragX = x;
                dragY = y;
            }
            return;
        }
        if (dragging) {
            return;
        }
        if (buildSite != null) {
            for (int i = 0; i < buildButtons.length; i++) {
                if (buildButtons[i].bounds.contains(x, y)) {
                    build(i);
                    return;
                }
            }
            buildSite = null;
            return;
        }
        if (backgroundLayer.bounds.contains(x, y)) {
            useSkill(0);
        } else if (backgroundLayer2.bounds.contains(x, y)) {
            useSkill(1);
        } else if (propViews[0].bounds.contains(x, y)) {
            useProp(0);
        } else if (propViews[1].bounds.contains(x, y)) {
            useProp(1);
        } else if (speedBox.bounds.contains(x, y)) {
            speedBox.setChecked(!speedBox.isChecked());
            speedMode = speedBox.isChecked() ? 2 : 1;
        } else if (y < 50 || view.pickDrop(x, y) || hero == null) {
            return;
        } else {
            tapWorld(view.toWorldX(x), view.toWorldY(y));
        }
    }

    private void tapWorld(int wx, int wy) {
        if (aimedSkill >= 0) {
            hero.stepCost(wx, wy);
            fireSkill(aimedSkill);
            aimedSkill = -1;
            return;
        }
        for (int i = firstActorIndex; i != -1; i = nextIndex[i]) {
            Sprite actor = actors[i];
            actor.readBox(1, Sprite.boxA);
            boolean hit = wx >= Sprite.boxA[0] - 8 && wx <= Sprite.boxA[2] + 8 && wy >= Sprite.boxA[1] - 8 && wy <= Sprite.boxA[3] + 8;
            if (!hit || actor.isInactive()) {
                continue;
            }
            if (actor instanceof Marker && actor.linkedSprite == null) {
                openBuildMenu((Marker) actor);
                return;
            }
            if (actor.hasFlagBit(16) && actor.hasStateFlag(-2147483640) && actor.actionState != 11) {
                selectedSprite = actor;
                return;
            }
        }
        hero.pathfindTo(wx, wy);
    }

    // ==== actor pool ========================================================================

    private static void clearActors() {
        for (int i = 0; i < MAX_ACTORS; i++) {
            actors[i] = null;
            nextIndex[i] = -1;
            prevIndex[i] = -1;
        }
        firstActorIndex = -1;
        actorListTail = -1;
        actorSlots = new int[0];
    }

    /** The level slot whose kind of actor createActor makes next. */
    public static void selectUnitType(int slot) {
        unitType = slot;
    }

    /**
     * A new actor of the selected kind in a free pool entry, bound to level slot (-1 none; force
     * binds a slot that is flagged as gone) and linked into the live list. Null when the pool is
     * full or the slot is not bound.
     */
    public static Sprite createActor(int slot, boolean force) {
        int index = -1;
        for (int i = 0; i < MAX_ACTORS; i++) {
            if (actors[i] == null) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            return null;
        }
        Sprite actor = newActor(unitType);
        actor.actorIndex = -1;
        if (!actor.bindToSlot(index, slot, force)) {
            return null;
        }
        actors[index] = actor;
        nextIndex[index] = firstActorIndex;
        prevIndex[index] = -1;
        if (firstActorIndex >= 0) {
            prevIndex[firstActorIndex] = index;
        }
        firstActorIndex = index;
        if (slot >= 0) {
            actor.reset();
        }
        if (actor instanceof Unit) {
            hero = (Unit) actor;
        }
        return actor;
    }

    /**
     * The actor object for a level slot's kind: the class code of its object
     * (Assets.objectClasses[objectId]) picks the class; a slot with no object gives a Sprite.
     */
    private static Sprite newActor(int slot) {
        if (slot < 0 || slot >= Assets.attrOffsets.length) {
            return new Sprite();
        }
        int objectId = Assets.attrs[Assets.attrOffsets[slot]];
        int code = objectId >= 0 && objectId < Assets.objectClasses.length ? Assets.objectClasses[objectId] : 0;
        switch (code) {
            case 1: return new Unit();
            case 2: return new Hero();
            case 3: return new Walker();
            case 4: return new Warrior();
            case 5: return new EnemyUnit();
            case 6: return new Enemy();
            case 7: return new Monster();
            case 8: return new Warrior2();
            case 9: return new Tower();
            case 10: return new Trap();
            case 11: return new MapObject();
            case 12: return new Spawner();
            case 13: return new Spawner2();
            case 14: return new StaticSprite();
            case 15: return new SimpleSprite();
            case 16: return new Decoy();
            case 17: return new PathSprite();
            case 18: return new Effect();
            case 19: return new Marker();
            default: return new Sprite();
        }
    }

    /** Takes actor index out of the live list; returns it, or null when it was not live. */
    public static Sprite actorAt(int index) {
        if (index < 0 || index >= MAX_ACTORS || actors[index] == null) {
            return null;
        }
        Sprite actor = actors[index];
        int prev = prevIndex[index];
        int next = nextIndex[index];
        if (prev >= 0) {
            nextIndex[prev] = next;
        } else {
            firstActorIndex = next;
        }
        if (next >= 0) {
            prevIndex[next] = prev;
        }
        if (actorListTail == index) {
            actorListTail = next;
        }
        actors[index] = null;
        nextIndex[index] = -1;
        prevIndex[index] = -1;
        return actor;
    }

    /**
     * One frame of the battle world: per live actor its scripts and state (tickActions), its
     * animation, its motion and its cutscene path; then props, the camera, the view, achievements.
     */
    public static void tick() {
        GameScreen g = instance;
        if (hud2 == null) {
            return;
        }
        battleFrames++;
        if (battleFrames % 25 == 0) {
            elapsedTicks = ++g.currentLives;
        }
        if (cutsceneId >= 0) {
            cutsceneTick++;
            if (cutsceneTick % 3 == 0) {
                cutsceneFrame++;
            }
        }
        for (int i = firstActorIndex; i != -1; i = actorListTail) {
            actorListTail = nextIndex[i];
            Sprite actor = actors[i];
            actor.tickActions();
            // tickActions may take the actor out of the list (setPaused -> actorAt).
            if (actors[i] != actor) {
                continue;
            }
            actor.tickFrames();
            // A hit (flags 0x10 and 0x20) holds the actor until the frame it was hit in ends.
            if (actor.hasStateFlag(48) && actor.displayAnim != null && !actor.displayAnim.inFrameWindow) {
                actor.clearStateFlags(32);
            }
            actor.updateCollision();
            if (cutsceneId >= 0 && actor.cutscenePath >= 0) {
                actor.tickCutscene();
            }
        }
        actorListTail = -1;
        if (battleActive && sceneIndex == SCENE_BATTLE) {
            g.tickWaves();
        }
        PropManager.tickCooldowns();
        Sprite follow = Camera2.getCameraFollow();
        if (follow != null) {
            follow.updateCamera();
        }
        Camera2.moveCamera(true);
        ScreenEffects.updateShake();
        if (view != null) {
            view.update();
        }
        AchievementManager.checkAchievements();
    }

    /** The cutscene that the level object in slot takes part in: the first with paths. */
    public static int cutsceneFor(int slot) {
        if (slot < 0 || Assets.cutscenePaths == null) {
            return -1;
        }
        for (int i = 0; i < Assets.cutscenePaths.length; i++) {
            if (Assets.cutscenePaths[i] != null && Assets.cutscenePaths[i].length > 0) {
                return i;
            }
        }
        return -1;
    }

    /** A critical hit zooms the view in around x,y. */
    public static void focusZoomAt(int x, int y) {
        zoomFocusX = x;
        zoomFocusY = y;
    }
}
