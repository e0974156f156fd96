package com.valvotia.dialog;

import app.battle.Sprite;
import app.game.Assets;
import app.game.GameScreen;
import app.game.MathUtil;
import app.screen2.FlightScreen;
import app.screen2.StageScreen2;
import com.valvotia.item.TextTable;

import java.util.Vector;

/**
 * The player's progress values and the level scripts of the current stage.
 *
 * values is the progress kept in the save (0 stages cleared, 1 chosen stage page, 32 hero shown
 * by the reward scene). flags, eventTimers and the rules belong to the stage and are read by
 * load(stage) from "data/stage<N>.txt" (format in TextTable) with the stage's messages (texts,
 * signTables).
 *
 * A rule is a row {script, repeat, condition, a, b, action, p, q, r[, after]}. Each frame
 * trigger(sprite) runs the rules of the sprite's script (Sprite.spriteType); a rule whose condition
 * holds does its action, once unless repeat is 1. With a tenth column it waits until the rule of
 * that number (its row in the stage's @rules, from 0) has done its action. A rule that starts a
 * scene waits while another scene than the battle is on (the fly-over ticks the world).
 * Conditions: 0 always, 1 flags[a] == b, 2 values[a] >= b, 3 values[a] < b, 4 eventTimers[a] == b,
 * 5 the sprite is in action state a, 6 dialogue choice a was b, 7 the hero is within a px,
 * 8 every sprite of script a is gone, 9 the overlay button was pressed, 10 a flight was skipped,
 * 11 the battle is won: it runs, every wave has come and no enemy is left (the hero, who runs its
 * script after every other actor, sees this before the battle's own end does).
 * Actions: 1 flags[p] = q, 2 values[p] = q, 3 eventTimers[p] = q, 4 dialogue of message p (type q,
 * portrait r), 5 choice p, 6 camera flight to (p, q) at r px per frame, 7 message p with
 * animation q frame r, 8 reward scene for hero p, 9 credits, 10 the sprites of script p play
 * animation q r times, 11 the sprites of script p walk to (q, r), 12 unit AI on (p = 1) or off,
 * 13 end the level, won when p = 1, 14 the script ends the level itself: the battle's own end
 * (GameScreen.tickWaves) no longer runs, so that the scenes of the rules after it show first.
 */
public final class SettingsStore {
    /** Index in flags: set when the stage is a replay, which then builds no reward cards. */
    public static final int FLAG_FIRST_RUN = 0;
    /** Index in values: 0 saves props and talents, anything else keeps them unsaved. */
    public static final int SAVE_MODE = 2;

    /** Scenes the scripts start; each returns to 101, the battle. */
    public static final int SCENE_DIALOG = 102;
    public static final int SCENE_CHOICE = 103;
    public static final int SCENE_FLIGHT = 104;
    public static final int SCENE_MESSAGE = 105;
    public static final int SCENE_REWARD = 106;
    public static final int SCENE_CREDITS = 108;

    public static short[] values = new short[64];
    public static int[] flags = new int[64];
    public static int[] eventTimers = new int[8];
    /** The stage's messages and their inline signs {position, kind, argument}. */
    public static String[] texts = new String[0];
    public static short[][] signTables = new short[0][];
    /** Sprites still to finish their animation (state 121) or their walk (state 122). */
    public static int activeSpriteA = -1;
    public static int activeSpriteB = -1;
    /** No script runs while locked. */
    public static boolean locked;
    /** Unit AI runs while active. */
    public static boolean active = true;
    public static boolean confirmed;
    public static boolean skipped;
    /** A scene to go to once the battle is back (-1 none). */
    public static int nextScreen = -1;

    /** The actions that start a scene (bit n = action n): 4..9 and 13. */
    private static final int SCENE_ACTIONS = 0x23F0;
    private static short[][] rules = new short[0][];
    private static boolean[] fired = new boolean[0];
    /** The sprites of each script, as registered by Sprite.reset. */
    private static Vector members = new Vector();

    private SettingsStore() {
    }

    public static int getFlag(int index) {
        return flags[index];
    }

    public static int getValue(int index) {
        return values[index];
    }

    /** Sets up an empty store at boot; the saved values are put back by GameScreen.loadState. */
    public static void load() {
        values = new short[values.length];
        load(-1);
    }

    /** Reads the scripts and messages of a stage and resets its flags and timers. */
    public static void load(int stage) {
        flags = new int[flags.length];
        eventTimers = new int[eventTimers.length];
        texts = new String[0];
        signTables = new short[0][];
        rules = new short[0][];
        members.removeAllElements();
        activeSpriteA = -1;
        activeSpriteB = -1;
        locked = false;
        active = true;
        confirmed = false;
        skipped = false;
        nextScreen = -1;
        if (stage >= 0) {
            TextTable.readTables("data/stage" + stage + ".txt", SettingsStore.class);
        }
        fired = new boolean[rules.length];
    }

    /** Drops the one-frame signals: the button press, the skip and the event timers. */
    public static void clear() {
        confirmed = false;
        skipped = false;
        for (int i = 0; i < eventTimers.length; i++) {
            eventTimers[i] = 0;
        }
    }

    public static void register(Sprite sprite) {
        if (sprite.spriteType >= 0 && !members.contains(sprite)) {
            members.addElement(sprite);
        }
    }

    public static void trigger(Sprite sprite) {
        if (nextScreen >= 0) {
            int next = nextScreen;
            nextScreen = -1;
            GameScreen.selectIndex(next);
            return;
        }
        for (int i = 0; i < rules.length; i++) {
            short[] rule = rules[i];
            if (rule[0] != sprite.spriteType || (fired[i] && rule[1] != 1)) {
                continue;
            }
            if (rule.length > 9 && rule[9] >= 0 && !fired[rule[9]]) {
                continue;
            }
            if (GameScreen.sceneIndex != GameScreen.SCENE_BATTLE && ((1 << rule[5]) & SCENE_ACTIONS) != 0) {
                continue;
            }
            if (holds(rule[2], rule[3], rule[4], sprite)) {
                fired[i] = true;
                if (run(rule[5], rule[6], rule[7], rule[8], sprite)) {
                    return;
                }
            }
        }
    }

    private static boolean holds(int condition, int a, int b, Sprite sprite) {
        switch (condition) {
            case 0:
                return true;
            case 1:
                return flags[a] == b;
            case 2:
                return values[a] >= b;
            case 3:
                return values[a] < b;
            case 4:
                return eventTimers[a] == b;
            case 5:
                return sprite.actionState == a;
            case 6:
                return Assets.flags[a] == b;
            case 7:
                return GameScreen.hero != null
                        && MathUtil.distance((GameScreen.hero.xPos - sprite.xPos) >> 8,
                                (GameScreen.hero.yPos - sprite.yPos) >> 8) <= a;
            case 8:
                for (int i = 0; i < members.size(); i++) {
                    Sprite member = (Sprite) members.elementAt(i);
                    if (member.spriteType == a && !member.isInactive()) {
                        return false;
                    }
                }
                return true;
            case 9:
                if (confirmed) {
                    confirmed = false;
                    return true;
                }
                return false;
            case 10:
                if (skipped) {
                    skipped = false;
                    return true;
                }
                return false;
            case 11:
                return GameScreen.battleActive && GameScreen.wavesOver() && GameScreen.instance.enemies.isEmpty();
            default:
                return false;
        }
    }

    /** Does an action; true when it started another scene. */
    private static boolean run(int action, int p, int q, int r, Sprite sprite) {
        switch (action) {
            case 1:
                flags[p] = q;
                return false;
            case 2:
                values[p] = (short) q;
                return false;
            case 3:
                eventTimers[p] = q;
                return false;
            case 4:
                DialogView.messageIndex = (short) p;
                DialogView.dialogType = (short) q;
                DialogView.portraitIndex = (short) r;
                DialogView.speaker = sprite;
                GameScreen.selectIndex(SCENE_DIALOG);
                return true;
            case 5:
                DialogView.scriptIndex = (byte) p;
                GameScreen.selectIndex(SCENE_CHOICE);
                return true;
            case 6:
                FlightScreen.targetX = p << 8;
                FlightScreen.targetY = q << 8;
                FlightScreen.speed = r << 8;
                skipped = false;
                GameScreen.selectIndex(SCENE_FLIGHT);
                return true;
            case 7:
                DialogView.messageIndex = (short) p;
                DialogView.soundIndex = 0;
                StageScreen2.levelIndex = (short) q;
                StageScreen2.initialFrame = (short) r;
                GameScreen.selectIndex(SCENE_MESSAGE);
                return true;
            case 8:
                values[32] = (short) p;
                GameScreen.selectIndex(SCENE_REWARD);
                return true;
            case 9:
                GameScreen.selectIndex(SCENE_CREDITS);
                return true;
            case 10:
            case 11: {
                int count = 0;
                for (int i = 0; i < members.size(); i++) {
                    Sprite member = (Sprite) members.elementAt(i);
                    if (member.spriteType != p || member.isInactive()) {
                        continue;
                    }
                    if (action == 10) {
                        member.pendingAnimId = q;
                        member.animPhase = r;
                        member.animRepeats = 0;
                        member.actionState = 121;
                    } else {
                        member.attackX = q << 8;
                        member.attackY = r << 8;
                        member.actionState = 122;
                    }
                    count++;
                }
                if (action == 10) {
                    activeSpriteA = count;
                } else {
                    activeSpriteB = count;
                }
                return false;
            }
            case 12:
                active = p == 1;
                return false;
            case 13:
                GameScreen.battleActive = true;
                GameScreen.endLevel(p == 1);
                return true;
            case 14:
                GameScreen.battleActive = false;
                return false;
            default:
                return false;
        }
    }
}
