package app.game;

import app.sound.SoundManager;
import com.valvotia.animation.Animation;
import com.valvotia.graphics.MapChunk;
import com.valvotia.item.TextTable;

/**
 * The static registry of loaded resources: the animation sheets by id with their chunk table,
 * the object classes, the current stage's objects and cutscenes, the dialogue choices and the
 * loading tips. The data come from the table files (format in TextTable): "data/assets.txt"
 * (loadCore, loadSounds, loadEffects), "data/objects.txt" (loadSprites) and "data/stage<N>.txt"
 * (loadStage).
 */
public final class Assets {
    /** Animation sheets by id, filled by Animation.load from animation.bin. */
    public static Animation[] animations;
    /** The chunk table of the sheets in animations (the same array as chunks). */
    public static MapChunk[] animationSlots;
    /** The chunk table swapped in while drawing sheets of animations, by chunk id (map/<id>.mm). */
    public static MapChunk[] chunks;
    /** Loaded part images by part id, a chunk id. */
    public static MapChunk[] partResources;
    public static int animationCount = 256;
    /** Size of the chunk tables: chunk ids (map/<id>.mm) run below it. */
    public static int chunkCount = 256;

    /** Per object class (objectId): the animation sheet, the kind and the type flag bits. */
    public static short[] classIds;
    public static short[] objectTypes;
    public static int[] typeFlags;
    /** Java class of each object's actor (GameScreen.newActor): 0 Sprite, 1 Unit, 2 Hero, ... 19 Marker. */
    public static byte[] objectClasses;

    /**
     * The current stage's objects: attributes of object slot s start at attrs[attrOffsets[s]]
     * (0 class, 2 state flags, 3 action, 4 sheet, 5 script, 7 animation, 8 x, 9 y, 10..13 box,
     * 14 flags, 15.. parameters).
     */
    public static short[] attrs;
    public static int[] attrOffsets;
    /** Cutscene key paths of the stage: [cutscene][path] = 9-byte keys. */
    public static byte[][][] cutscenePaths;
    /** Stage bits: 2 alternate mode, 4 trim the map to its last flagged column. */
    public static int mapFlags;
    /** Battle points the player starts the stage with. */
    public static int startPoints;

    public static String[] characterNames;
    /** Dialogue choices by script index: title, lines and line flags. */
    public static String[] titles;
    public static String[][] lineTable;
    public static short[][] lineFlagTable;
    /** The player's choice (0 top, 1 bottom) per choice script. */
    public static byte[] flags;
    /** Portrait sheets of the dialogue window. */
    public static short spriteIdA;
    public static short spriteIdB;
    public static short spriteIdC;
    public static short spriteIdD;
    /** Sheets of the number and label pop-ups. */
    public static short numberSheet;
    public static short labelSheet;
    public static String[] loadingTips;
    /** Number of chunk ids TileMap looks at for map/<i>.mm. */
    public static int mapChunkCount;

    /** Sheets loaded at boot for every screen (item icons, hit effects, markers). */
    private static int[] effectSheets;
    /** Front-end sounds (indices into SoundFileNames) the menus use. */
    private static short[] menuSounds;
    /** Object slots of the stage, one row each, flattened into attrs. */
    private static short[][] slots;

    private Assets() {
    }

    public static void loadCore() {
        TextTable.readTables("data/assets.txt", Assets.class);
        animations = new Animation[animationCount];
        chunks = new MapChunk[chunkCount];
        animationSlots = chunks;
        partResources = new MapChunk[chunkCount];
        flags = new byte[titles == null ? 0 : titles.length];
    }

    /** Reads the object classes (classIds, objectTypes, typeFlags, objectClasses) from "data/objects.txt". */
    public static void loadSprites() {
        TextTable.readTables("data/objects.txt", Assets.class);
    }

    /** Requests and loads the front-end sounds of the menus. */
    public static void loadSounds() {
        if (menuSounds == null) {
            return;
        }
        for (int i = 0; i < menuSounds.length; i++) {
            SoundManager.requestSound(menuSounds[i]);
        }
        SoundManager.getInstance().loadFeSounds();
    }

    /** Loads the sheets every screen draws (item icons, hit effects, selection markers). */
    public static void loadEffects() {
        if (effectSheets != null && effectSheets.length > 0) {
            Animation.load("animation.bin", effectSheets, animations, animationSlots);
        }
    }

    /** Reads the objects, cutscenes and flags of a stage. */
    public static void loadStage(int stage) {
        slots = new short[0][];
        cutscenePaths = new byte[0][][];
        mapFlags = 0;
        startPoints = 0;
        TextTable.readTables("data/stage" + stage + ".txt", Assets.class);
        int size = 0;
        attrOffsets = new int[slots.length];
        for (int i = 0; i < slots.length; i++) {
            attrOffsets[i] = size;
            size += slots[i] == null ? 0 : slots[i].length;
        }
        attrs = new short[size];
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null) {
                System.arraycopy(slots[i], 0, attrs, attrOffsets[i], slots[i].length);
            }
        }
    }

    public static boolean isAlternateMode() {
        return (mapFlags & 2) != 0;
    }
}
