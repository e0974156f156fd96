/*
 * Keeps one hero's 41-entry int stat array and six gem slots. It is built either from the
 * TextTable rows for a hero index or from saved arrays, which are then refreshed from the tables
 * by loadStats. Equipment slots 29 to 34 are seeded from the static equipSlots defaults, which
 * loadEquipSlots fills. Those defaults must be loaded before the first table-based construction,
 * or the slots start at 0. Keyed strings listed in TextTable.heroSkills override single entries.
 * Score is a static total shared by all instances and surfaces through getStat(D_SCORE), while
 * getAttack and getDefense add gem bonuses to base stats.
 */
package app.battle;

import app.game.AchievementManager;
import app.game.GameScreen;
import app.game.MathUtil;
import com.valvotia.item.Item;
import com.valvotia.item.TextTable;

public final class HeroStats
{
    /**
     * Static, so every HeroStats instance reads and adds to the same total.
     */
    private static int score;                        // 점수.
    
    /**
     * Index 0 to 5 holds the default for equipment slot number 1 to 6, copied into stats[29] to
     * stats[34] by the table constructor.
     */
    public static int[] equipSlots = new int[6];

    public int[] stats;
    /**
     * A null entry means an empty gem slot; getAttack and getDefense skip it.
     */
    public Item[] gems;

    public HeroStats(int i)
    {
        // These fields have no initializer, so both checks are true in a constructor and the
        // arrays are always allocated.
        if (stats == null) {
            stats = new int[41];
        }
        if (gems == null) {
            gems = new Item[6];
        }
        // stats[26] keeps the hero index i, which the saved-array constructor passes to loadStats
        // to reload the table values.
        stats[0] = TextTable.heroBase[i][4] + 73;
        stats[1] = TextTable.heroExtra[i][7];
        stats[2] = TextTable.heroExtra[i][1];
        stats[3] = TextTable.heroExtra[i][8];
        stats[4] = 0;
        stats[5] = 0;
        stats[6] = TextTable.heroExtra[i][10];
        stats[7] = 0;
        stats[8] = TextTable.heroExtra[i][0];
        stats[22] = 0;
        stats[9] = TextTable.heroBase[i][5];
        stats[10] = TextTable.heroBase[i][2];
        stats[11] = TextTable.heroExtra[i][11];
        stats[12] = 0;
        stats[13] = TextTable.heroExtra[i][6];
        stats[14] = 0;
        stats[15] = TextTable.heroExtra[i][4];
        stats[16] = 0;
        stats[17] = TextTable.heroExtra[i][5];
        stats[18] = TextTable.heroExtra[i][2];
        stats[19] = TextTable.heroExtra[i][9];
        stats[20] = TextTable.heroExtra[i][3];
        stats[21] = 0;
        stats[23] = 0;
        stats[24] = TextTable.heroBase[i][1];
        stats[26] = i;
        // Defaults for revive time (25), colour (27) and stats[38]; the matching keys below
        // replace them. stats[35], 36, 39 and 40 stay 0 unless a key sets them.
        stats[25] = 100;
        stats[27] = 16777215;
        stats[37] = 0;
        stats[29] = equipSlots[0];
        stats[30] = equipSlots[1];
        stats[31] = equipSlots[2];
        stats[32] = equipSlots[3];
        stats[33] = equipSlots[4];
        stats[34] = equipSlots[5];
        stats[28] = 0;
        stats[38] = 10;
        if (TextTable.heroSkills[i].length > 0)
        {
            for (int j = 0; j < TextTable.heroSkills[i].length; j++)
            {
                // Each entry is an itemNames string split on "|" into key, field 1 and field 2.
                // For 装备栏, field 1 is the slot number 1 to 6, so "装备栏|2|15" sets stats[30] to 15.
                // Other slot numbers and unknown keys are ignored.
                String as[] = MathUtil.split(TextTable.itemNames[TextTable.heroSkills[i][j]], "|");
                if (as[0].equals("装备栏"))
                {
                    int k = Integer.parseInt(as[1]);
                    int l = Integer.parseInt(as[2]);
                    switch (k)
                    {
                    case 1: // '\001'
                        stats[29] = l;
                        break;

                    case 2: // '\002'
                        stats[30] = l;
                        break;

                    case 3: // '\003'
                        stats[31] = l;
                        break;

                    case 4: // '\004'
                        stats[32] = l;
                        break;

                    case 5: // '\005'
                        stats[33] = l;
                        break;

                    case 6: // '\006'
                        stats[34] = l;
                        break;

                    default:
                        break;
                    }
                }
                else if (as[0].equals("英雄解锁价格"))
                {
                    int i1 = Integer.parseInt(as[2]);
                    stats[35] = i1;
                }
                else if (as[0].equals("英雄颜色"))
                    stats[27] = Integer.parseInt(as[2], 16);
                else if (as[0].equals("复活时间"))
                    stats[25] = Integer.parseInt(as[2]);
                else if (as[0].equals("英雄解锁价格人民币"))
                {
                    int j1 = Integer.parseInt(as[2]);
                    stats[36] = j1;
                }
                else if (as[0].equals("立即复活钻石"))
                {
                    int k1 = Integer.parseInt(as[2]);
                    stats[38] = k1;
                }
                else if (as[0].equals("赠送荣誉点"))
                {
                    int l1 = Integer.parseInt(as[2]);
                    stats[39] = l1;
                }
                else if (as[0].equals("星级解锁"))
                {
                    int i2 = Integer.parseInt(as[2]);
                    stats[40] = i2;
                }
            }

        }
    }

    public HeroStats(int[] ai, int[] ai1)
    {
        int i = 0;
        if (stats == null) {
            stats = new int[41];
        }
        if (gems == null) {
            gems = new Item[6];
        }
        // Copies as many saved entries as both arrays hold; a shorter save leaves the remaining
        // entries at 0.
        if (stats.length <= ai.length)
        {
            System.arraycopy(ai, 0, stats, 0, stats.length);
        }
        else
        {
            System.arraycopy(ai, 0, stats, 0, ai.length);
        }
        // Saved gem ids beyond six are skipped, -1 marks an empty slot, and any other id becomes
        // an item of type 10.
        for (; i < ai1.length; i++){
            if (i >= gems.length) {
            	continue;
            }
	        if(ai1[i] == -1)
	            gems[i] = null;
	        else
	            gems[i] = Item.create((byte)10, (short)ai1[i]);
        }

        // stats[26] from the save must be a valid hero index. Table-derived entries are refreshed;
        // run-time entries such as 4, 5, 28 and the slots 29 to 34 keep their saved values.
        loadStats(stats[26]);
    }

    /**
    * 装备栏 의 슬롯 번호는 1 부터 시작함.  즉 index+1 한 위치에 값을 둔것. 
    **/
    public static void loadEquipSlots()
    {
        for (int i = 0; i < TextTable.itemNames.length; i++)
        {
            String s = TextTable.itemNames[i];
            if (s.startsWith("装备栏")){
                String as[] = MathUtil.split(s, "|");
                // "装备栏|3|7" stores 7 in equipSlots[2]; a later entry for the same slot overwrites
                // an earlier one.
                int j = Integer.parseInt(as[1]) - 1;
                HeroStats.equipSlots[j] = Integer.parseInt(as[2]);
            }
        }
    }

    public static void setScore(int a_score)
    {
        HeroStats.score = a_score;
    }
    
    public static int getScore(){
    	return HeroStats.score;
    }

    public final void setState(int i)
    {
        // With the 41-entry array, index 28 always fits.
        if (STAT_DATALEVEL <= stats.length - 1) {
            stats[STAT_DATALEVEL] = i;
        }
    }

    /**
     * Adds gem stat index 1 to stats[2] plus stats[4]/100, truncated. stats[2] 50, stats[4] 250
     * and gem bonus 7 give 50 + 2 + 7 = 59.
     */
    public final int getAttack()
    {
        int i = 0;
        for (int j = 0; j < gems.length; j++)
        {
        	int k = 0;
            for (; gems[j] != null && k < gems[j].stats.length; k++)
                switch (k)
                {
                case 2: // '\002'
                case 5: // '\005'
                case 9: // '\t'
                default:
                    break;

                case 1: // '\001'
                    i += gems[j].stats[k];
                    break;
                    
                case 3:            // 아무것도 안함.
                case 4:
                case 6:
                case 7:
                case 8:
                case 10:
                case 11:
                	break;
                }
        }

        return stats[2] + stats[4] / 100 + i;
    }

    public final void addScore(int i)
    {
        HeroStats.score += i;
        // The achievement counter gets the new total, but only while GameScreen.hud exists; the
        // score itself is updated either way.
        if (GameScreen.hud != null)
        {
            AchievementManager.setCounter(AchievementManager.COUNTER_SCORE, getStat(D_SCORE));
        }
    }

    /**
     * Same as getAttack but sums gem stat index 8 and uses stats[3] plus stats[5]/100.
     */
    public final int getDefense()
    {
        int i = 0;
        for (int j = 0; j < gems.length; j++)
        {
            int k = 0;
            for (; gems[j] != null && k < gems[j].stats.length; k++)
                switch (k)
                {
                case 0: // '\0'
                case 2: // '\002'
                case 5: // '\005'
                case 9: // '\t'
                default:
                    break;

                case 8: // '\b'
                    i += gems[j].stats[k];
                    break;

                case 1: // '\001'
                case 3: // '\003'
                case 4: // '\004'
                case 6: // '\006'
                case 7: // '\007'
                case 10: // '\n'
                case 11: // '\013'
                    break;
                }
        }

        return stats[3] + stats[5] / 100 + i;
    }

    public final int getStat(int i)
    {
        // Index 23 is answered from the static score rather than stats[23]; indexes past the array
        // return 0.
        if (i == D_SCORE) {
            return HeroStats.score;
        }
        if (i <= stats.length - 1) {
            return stats[i];
        } else {
            return 0;
        }
    }

    /**
     * Refreshes only the entries sourced from the tables and keys. Unlike the table constructor,
     * it ignores 装备栏 keys and leaves stats[29] to stats[34] as they are.
     */
    private void loadStats(int i)
    {
        stats[0] = TextTable.heroBase[i][4] + 73;
        stats[1] = TextTable.heroExtra[i][7];
        stats[2] = TextTable.heroExtra[i][1];
        stats[3] = TextTable.heroExtra[i][8];
        stats[6] = TextTable.heroExtra[i][10];
        stats[8] = TextTable.heroExtra[i][0];
        stats[9] = TextTable.heroBase[i][5];
        stats[10] = TextTable.heroBase[i][2];
        stats[11] = TextTable.heroExtra[i][11];
        stats[13] = TextTable.heroExtra[i][6];
        stats[15] = TextTable.heroExtra[i][4];
        stats[17] = TextTable.heroExtra[i][5];
        stats[18] = TextTable.heroExtra[i][2];
        stats[19] = TextTable.heroExtra[i][9];
        stats[20] = TextTable.heroExtra[i][3];
        stats[24] = TextTable.heroBase[i][1];
        stats[37] = 0;
        if (TextTable.heroSkills[i].length > 0)
        {
            for (int j = 0; j < TextTable.heroSkills[i].length; j++)
            {
                String as[] = MathUtil.split(TextTable.itemNames[TextTable.heroSkills[i][j]], "|");
                if (as[0].equals("英雄解锁价格"))
                {
                    int k = Integer.parseInt(as[2]);
                    stats[35] = k;
                }
                else if (as[0].equals("英雄颜色"))
                    stats[27] = Integer.parseInt(as[2], 16);
                else if (as[0].equals("复活时间"))
                    stats[25] = Integer.parseInt(as[2]);
                else if (as[0].equals("英雄解锁价格人民币"))
                {
                    int l = Integer.parseInt(as[2]);
                    stats[36] = l;
                }
                else if (as[0].equals("立即复活钻石"))
                {
                    int i1 = Integer.parseInt(as[2]);
                    stats[38] = i1;
                }
                else if (as[0].equals("赠送荣誉点"))
                {
                    int j1 = Integer.parseInt(as[2]);
                    stats[39] = j1;
                }
                else if (as[0].equals("星级解锁"))
                {
                    int k1 = Integer.parseInt(as[2]);
                    stats[40] = k1;
                }
            }

        }
    }

    /**
     * The stat index routed by getStat to the static score.
     */
    public static final int D_SCORE           = 23;//score
    
    /**
     * Written by setState and set to 0 by the table constructor.
     */
    public static final int STAT_DATALEVEL             = 28;
}
