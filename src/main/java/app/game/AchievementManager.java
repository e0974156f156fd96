/*
 * Builds achievements from the text tables, tracks progress counters per achievement id, decides
 * completion, grants rewards and persists everything through SaveStream. The constructor fills the
 * static achievements list and counters table and then restores saved values, so it must run
 * before any static method; constructing again replaces both statics. incrementCounter and
 * setCounter change counters, checkAchievements turns reached goals or watched settings into
 * completions and saves them, and applyRewards grants an achievement's items. Save and load share
 * one record layout: counter pairs, then completed flags, then claimed flags, matched to
 * achievements by list position.
 */
package app.game;

import app.battle.HeroStats;

import com.valvotia.dialog.SettingsStore;
import com.valvotia.item.Item;
import com.valvotia.item.PropManager;
import com.valvotia.item.TextTable;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class AchievementManager {

	public AchievementManager() {
        counters = new Hashtable();
        achievements = new Vector();
        // Only rows whose column 8 equals 1 become achievements; the goal is the product of
        // columns 1 and 3 of the matching r row, so 5 and 4 give a goal of 20.
        for (int i = 0; i < com.valvotia.item.TextTable.p.length; i++) {
            if (com.valvotia.item.TextTable.p[i][8] == 1) {
                app.game.Achievement m_Achievement = new app.game.Achievement(
                		this,
                		com.valvotia.item.TextTable.o[i][0],
                		com.valvotia.item.TextTable.o[i][1],
                		com.valvotia.item.TextTable.r[i][0],
                		com.valvotia.item.TextTable.r[i][1] * com.valvotia.item.TextTable.r[i][3],
                		com.valvotia.item.TextTable.r[i][2],
                		com.valvotia.item.TextTable.r[i][5],
                		com.valvotia.item.TextTable.r[i][9],
                		com.valvotia.item.TextTable.r[i][11],
                		com.valvotia.item.TextTable.r[i][6],
                		com.valvotia.item.TextTable.r[i][7]
                );
                // Achievements that share an id share one counter, which is created at 0 only for
                // the first of them; keys are boxed as Short, and every later lookup relies on
                // that.
                if (!counters.containsKey(m_Achievement.id)) {
                    counters.put(m_Achievement.id, 0);
                }
                achievements.addElement(m_Achievement);
            }
        }

        // Runs last so saved counts and flags overwrite the defaults; loading only updates ids
        // already in counters, so the table must be filled first.
        loadAchievements();

    }

    /**
     * Writes the counter count, then one (id, count) int pair per counter, then the achievement
     * count, all completed flags and all claimed flags, in the order loadAchievements reads them.
     * With 2 counters and 3 achievements that is 1 + 4 ints, then 1 int, then 3 and 3 booleans.
     */
    public static void saveAchievements() {
        app.store.SaveStream localSettingsStream = app.store.SaveStream.getInstance();
        localSettingsStream.beginWrite("LOLAchevementData");
        Enumeration enumeration1 = counters.keys();
        // The size goes before the pairs so the reader knows how many to consume; each branch
        // writes exactly two ints so the count stays correct.
        localSettingsStream.writeInt(counters.size());
        while (enumeration1.hasMoreElements()) {
            short tempKey = ((Short) enumeration1.nextElement()).shortValue();
            if (counters.get(tempKey) == null) {
                localSettingsStream.writeInt(0);
                localSettingsStream.writeInt(0);
            } else {   
                localSettingsStream.writeInt(tempKey);
                localSettingsStream.writeInt(((Integer) counters.get(tempKey)).intValue());
            }
        }

        int aCount = achievements.size();
        localSettingsStream.writeInt(aCount);
        // Flags are stored by position, not by id, so reordering table rows changes which
        // achievement a saved flag lands on.
        for (int i = 0; i < aCount; i++) {
            localSettingsStream.writeBoolean(((app.game.Achievement) achievements.elementAt(i)).completed);
        }
        for (int i = 0; i < aCount; i++) {
        	localSettingsStream.writeBoolean(((app.game.Achievement) achievements.elementAt(i)).claimed);
        }

        localSettingsStream.endWrite();
    }

    /**
     * Grants up to three reward items; keys of 0 or less are skipped. Type 16 items go into
     * PropManager stock, and other items add their stats to the hero stored for
     * GameScreen.instance.lastLevel. Both stores are saved at the end.
     */
    public static void applyRewards(app.game.Achievement achievement) {
        // 道具奖励
        for (int i = 0; i < 3; i++) {

            // Loop index 0, 1 and 2 picks rewardItemA, rewardItemB and rewardItemC in turn.
            int item_key = -1;
            switch (i) {
                case 0:
                    item_key = achievement.rewardItemA;
                    break;
                case 1:
                    item_key = achievement.rewardItemB;
                    break;
                case 2:
                    item_key = achievement.rewardItemC;
                    break;
            }

            if (item_key > 0) {
                Item tmpItem = Item.createFromCategory((byte) 1, (short) item_key);
                int itemType = tmpItem.getType();
                if (itemType != 16) {
                    // heroStats is null when no hero is stored for lastLevel; applyStat then
                    // changes nothing for it.
                    HeroStats heroStats = (HeroStats) GameScreen.heroTable.get(GameScreen.instance.lastLevel);
                    for (int ii = 0; ii < tmpItem.stats.length; ii++) {
                        short stat = tmpItem.stats[ii];
                        // The column index ii is the stat kind passed to applyStat; entries of 0
                        // or less grant nothing.
                        if (tmpItem.stats[ii] <= 0) {
                            continue;
                        }
                        if (ii == 4 && TextTable.rows[tmpItem.getId()][1] == 30000) {
                            continue;
                        }
                        applyStat(heroStats, ii, stat);
                    }
                    continue;
                } else {
                    // A type 16 item is stocked and announced only when its group key, as a
                    // string, is registered in PropManager.itemsByKey; otherwise nothing is
                    // granted and no message appears.
                    if (PropManager.itemsByKey.containsKey(String.valueOf(tmpItem.getGroupKey()))) {
                        PropManager.incrementStock(tmpItem);
                        GameScreen.showMessage("恭喜你获得道具#color16=0000ff#" + tmpItem.getDisplayName());
                    }
                }
            }
        }

        saveAchievements();
        PropManager.saveData();
    }

    /**
     * Adds column ii of an item's stats (value stat) to heroStats, the hero chosen for
     * GameScreen.instance.lastLevel, and says so; column 7 is gold. Nothing without a hero entry.
     */
    public static void applyStat(HeroStats heroStats, int ii, short stat) {
        // Messages divide by 100 for display, so stat 150 in case 1 adds 150 to stats[4] and shows
        // 1.5; cases 4, 5, 6, 7 and 10 show the raw value instead.
        switch (ii) {
            case 0:
                if (heroStats != null) {
                    heroStats.stats[22] += stat;
                    GameScreen.showMessage("恭喜你当前选定英雄移动速度增加" + Float.toString((float) stat / 100f));
                }
                break;
            case 1:
                if (heroStats != null) {
                    heroStats.stats[4] += stat;
                    GameScreen.showMessage("恭喜你选定英雄攻击力增加" + Float.toString((float) stat / 100f));
                }
                break;
            case 2:
                if (heroStats != null) {
                    heroStats.stats[5] += stat;
                    GameScreen.showMessage("恭喜你选定英雄法术伤害增加" + Float.toString((float) stat / 100f));
                }
                break;
            case 3:
                if (heroStats != null) {
                    heroStats.stats[21] += stat;
                    GameScreen.showMessage("恭喜你选定英雄暴击率增加" + Float.toString((float) stat / 100f));
                }
                break;
            case 4:
                if (heroStats != null) {
                    heroStats.stats[16] += stat;
                    GameScreen.showMessage("恭喜你选定英雄血量增加" + Float.toString(stat / 1f));
                }
                break;
            case 5:
                if (heroStats != null) {
                    // Honour points go through addScore rather than a stats slot.
                    heroStats.addScore(stat);
                    GameScreen.showMessage("恭喜你选定英雄荣誉点增加" + Integer.toString(stat));
                }
                break;
            case 6:
                if (heroStats != null) {
                    heroStats.stats[14] += stat;
                    GameScreen.showMessage("恭喜你选定英雄法术穿透增加" + Integer.toString(stat));
                }
                break;
            case 7:
                if (heroStats != null) {
                	GameScreen.instance.addGold(stat);
                    GameScreen.showMessage("恭喜你钻石增加" + Integer.toString(stat));
                }
                break;
            case 10:
                if (heroStats != null) {
                    heroStats.stats[7] += stat;
                    GameScreen.showMessage("恭喜你选定英雄攻击间隔减少" + Integer.toString(stat));
                }
                break;
            case 11:
                if (heroStats != null) {
                    heroStats.stats[12] += stat;
                    GameScreen.showMessage("恭喜你选定英雄护甲穿透增加" + Float.toString((float) stat / 100f));
                }
                break;
            // Indices 8, 9 and anything above 11 land here and change nothing.
            default:
                break;
        }
    }

    /**
     * Counts change only while GameScreen.tutorialEnabled is true, and only for keys that already
     * exist; no new key is ever added here.
     */
    public static void incrementCounter(short key) {
        if (GameScreen.tutorialEnabled) {
            Integer valCurrent = (Integer) counters.get(key);
            if (valCurrent != null) {
                int value = valCurrent.intValue();
                counters.put(key, value + 1);
            }
        }
    }

    public static void setCounter(short key, int value) {
        // Uses the same gate as incrementCounter, but the count is replaced outright, so it can
        // also move backwards.
        if (GameScreen.tutorialEnabled && ((Integer) counters.get(key)) != null) {
            counters.put(key, value);
        }
    }

    /**
     * Completion also needs GameScreen.isGameActive(); otherwise the check repeats on the next call.
     * Every completion except INDEX_12 bumps the INDEX_12 counter, which can complete INDEX_12
     * later in the same pass.
     */
    public static void checkAchievements() {
        for (int i = 0; i < achievements.size(); i++) 
        {
            app.game.Achievement m_Achievement = (app.game.Achievement) achievements.elementAt(i);
            if (!m_Achievement.completed) {
                if (m_Achievement.hasGoal) {
                    // The constructor gives each listed achievement's id a counter, so this lookup
                    // finds one for those achievements.
                    int counter = ((Integer) counters.get(m_Achievement.id)).intValue();
                    int goal = m_Achievement.goal;
                    // The INDEX_8 achievement needs the counter to equal the goal exactly: goal 10
                    // completes at count 10, but not if a check first sees 11.
                    if (m_Achievement.id == INDEX_8) {
                        if (counter == goal && GameScreen.isGameActive()) {
                        	GameScreen.initView(m_Achievement);
                        	m_Achievement.completed = true;
                            // Each completion is saved immediately rather than once after the
                            // loop.
                            saveAchievements();
                            if (m_Achievement.id != INDEX_12) {
                                incrementCounter(INDEX_12);
                            }
                        }
                    } else if (counter >= goal && GameScreen.isGameActive()) {
                    	GameScreen.initView(m_Achievement);
                        m_Achievement.completed = true;
                        saveAchievements();
                        if (m_Achievement.id != INDEX_12) {
                            incrementCounter(INDEX_12);
                        }
                    }
                } else {
                    // triggered latches: once the watched SettingsStore value equals watchValue it
                    // stays true, so completion then waits only for an active game; a negative
                    // watchIndex never sets it here.
                    if (m_Achievement.watchIndex >= 0 && SettingsStore.values[m_Achievement.watchIndex] == m_Achievement.watchValue) {
                        m_Achievement.triggered = true;
                    }
                    if (m_Achievement.triggered && GameScreen.isGameActive()) {
                        m_Achievement.completed = true;
                        GameScreen.initView(m_Achievement);
                        saveAchievements();
                        if (m_Achievement.id != INDEX_12) {
                            incrementCounter(INDEX_12);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns without reading when no record exists, leaving counters at 0 and flags false as
     * built.
     */
    private static void loadAchievements() {
        app.store.SaveStream localSettingsStream = app.store.SaveStream.getInstance();
        if (!app.store.SaveStream.fileExists("LOLAchevementData")) {
            return;
        }

        localSettingsStream.beginRead("LOLAchevementData");
        int entriesRead = localSettingsStream.readInt();
        for (int i = 0; i < entriesRead; i++) {
            // Ids are written as ints and narrowed back to short; pairs for ids not in the table
            // are still read and dropped so the stream stays aligned.
            short tempKey = (short) localSettingsStream.readInt();
            int tempValue = localSettingsStream.readInt();
            if (counters.containsKey(tempKey)) {
                counters.put(tempKey, tempValue);
            }
        }

        int count = localSettingsStream.readInt();
        for (int i = 0; i < count; i++) {
            boolean completedFlag = localSettingsStream.readBoolean();
            // Flags past the current list length are still read so the stream is positioned for
            // the claimed block; achievements beyond the saved count keep their defaults.
            if (i < achievements.size()) {
                ((app.game.Achievement) achievements.elementAt(i)).completed = completedFlag;
            }
        }
        for (int i = 0; i < count; i++) {
            boolean claimedFlag = localSettingsStream.readBoolean();
            if (i < achievements.size()) {
                ((app.game.Achievement) achievements.elementAt(i)).claimed = claimedFlag;
            }
        }

        localSettingsStream.closeRead();
    }

    /**
     * Maps each achievement id (Short) to its Integer progress count.
     */
    public static Hashtable counters;
    /**
     * Achievement objects in table-row order; that order is the index used by the saved flags.
     */
    public static Vector achievements;
    public static byte TYPE_0 = 0;
    public static byte TYPE_1 = 1;
    public static byte TYPE_2 = 2;
    public static byte TYPE_3 = 3;
    public static byte TYPE_4 = 4;
    public static byte TYPE_5 = 5;
    public static byte TYPE_6 = 6;
    public static byte TYPE_7 = 7;
    public static byte INDEX_0 = 0;
    public static byte INDEX_1 = 1;
    public static byte INDEX_2 = 2;
    public static byte INDEX_3 = 3;
    public static byte INDEX_4 = 4;
    public static byte INDEX_5 = 5;
    public static byte INDEX_6 = 6;
    public static byte INDEX_7 = 7;
    public static byte INDEX_8 = 8;
    public static byte INDEX_9 = 9;
    public static byte INDEX_10 = 10;
    public static byte INDEX_11 = 11;
    public static byte INDEX_12 = 12;
    public static byte INDEX_13 = 13;
    public static byte INDEX_14 = 14;
    /** Counter ids by purpose: enemies defeated, kills, hero honour points, gems equipped. */
    public static byte COUNTER_ENEMIES = INDEX_0;
    public static byte COUNTER_KILLS = INDEX_2;
    public static byte COUNTER_SCORE = INDEX_5;
    public static byte equippedCount = INDEX_7;
    public static boolean initialized = false;
}
