/*
 * Models one game item whose type and id pick rows of the static TextTable arrays for its name,
 * description, tag, stats, level requirement and price. create builds an item, stamps the group
 * key that lets stacks merge, and loads stats by type; copy builds a deep copy the same way. The
 * describe methods build markup strings from the stats, bonus pairs and prices for combat, sale,
 * purchase and sold views. Count, cooldown and group key live in the shared attributes array,
 * which PropManager and TalentManager read and change directly.
 */
package com.valvotia.item;

import app.battle.HeroStats;

import java.util.Vector;

import wp.display.RenderTarget;

public final class Item {
    public static RenderTarget uiHandler = null;
    public static short[] enhanceChances = new short[] { 100, 75, 50, 25, 20, 15, 10, 5, 3, 0 };
    public static short[] breakChances = new short[] { 80, 30, 10, 0 };
    public static short[] costSteps = new short[] { 5, 5, 5, 5, 5, 5, 5, 10, 20, 20 };
    public static short[] repairChances = new short[] { 10, 10, 10, 0 };
    public static short[] sellRatios = new short[] { 90, 50, 10, 3, 0 };
    public static Vector itemList = new Vector();
    public static boolean initialized = false;
    public static boolean dirty = false;
    /**
     * Slot meanings as used here: 0 type, 1 table id, 2 stored count, 3 group key, 4 and 5 a value
     * from specialData column 2 for type 10, 9 remaining cooldown, 10 cooldown length; create sets
     * slot 8 to 1.
     */
    public int[] attributes = new int[12];
    /**
     * Twelve values copied from the type's stat table. The describe methods show the positive ones
     * by index, stats[5] feeds the prices, stats[7] picks the damage branch in describeCombat and
     * stats[9] names a trade-in item in describeForPurchase.
     */
    public short[] stats = new short[12];
    public short[] extraStats;
    public short[] auxValues;
    private String description;
    private String typeTag;
    private String name;
    /**
     * Shown by getDisplayName as a +N suffix; within this class it changes only through copy.
     */
    private byte enhanceLevel = 0;
    private byte rarity = 0;
    /**
     * Bonus entries laid out as pairs starting at even indexes, filled from specialBonuses for
     * type 10 and propBonuses for type 17; null for other types.
     */
    public short[] gems;
    public boolean identified;

    /**
     * Items match when their group keys in slot 3 are equal, which is how the managers find an
     * existing stack; both arguments must be non-null.
     */
    public static final boolean isSameGroup(Item first, Item second) {
        return first.attributes[3] == second.attributes[3];
    }

    /**
     * Returns null for a negative type or id; otherwise the id must index the tables the type
     * selects, or the lookups throw.
     */
    public static Item create(byte type, short id) {
        if (id < 0 || type < 0) {
            return null;
        }
        Item item = new Item();

        item.attributes[0] = type;
        item.attributes[1] = id;
        item.attributes[8] = 1;
        item.name = item.loadName();
        item.description = item.loadDescription();
        item.typeTag = item.loadTypeTag();
        // group key packs the type into the high byte and the id above the low byte
        int groupKey = (type << 24) | (id << 8);

        // A new item starts with identified false, so this branch always runs here and every
        // created item gets its group key. For example, type 16 and id 5 give (16<<24)|(5<<8) =
        // 268436736. The type fits bits 24-30 and the id bits 8-22, so distinct pairs never share
        // a key.
        if (item.attributes[0] == 10 || item.attributes[0] == 9 || item.attributes[0] == 11 || !item.identified) {
            item.identified = true;
            item.attributes[3] = groupKey;
        }

        // Stats load after the key is set, and for some types this also fills slots 4, 5 and 10
        // and the gems.
        item.loadStatsByType();
        return item;
    }

    /**
     * Types 1, 3, 4, 6, 8, 9, 11, 16 and 17 read column 0 of propTexts, 2 and 5 read equipTexts,
     * and 10 reads specialTexts; any other type gets a fixed placeholder name.
     */
    private String loadName() {
        switch (this.attributes[0]) {
            case 1:
            case 3:
            case 4:
            case 6:
            case 8:
            case 9:
            case 11:
            case 16:
            case 17:
                return TextTable.propTexts[this.attributes[1]][0];
            case 2:
            case 5:
                return TextTable.equipTexts[this.attributes[1]][0];
            case 10:
                return TextTable.specialTexts[this.attributes[1]][0];
            default:
                return "未命名";
        }
    }

    /**
     * Uses the same table choice as loadName but reads column 2, and here type 6 falls to the
     * empty default.
     */
    private String loadTypeTag() {
        switch (this.attributes[0]) {
            case 1:
            case 3:
            case 4:
            case 8:
            case 9:
            case 11:
            case 16:
            case 17:
                return TextTable.propTexts[this.attributes[1]][2];
            case 2:
            case 5:
                return TextTable.equipTexts[this.attributes[1]][2];
            case 10:
                return TextTable.specialTexts[this.attributes[1]][2];
            default:
                return "";
        }
    }

    /**
     * Arrays are copied element by element, so the copy shares no array with this item. The text
     * fields are looked up again from the copied type and id rather than copied.
     */
    public final Item copy() {
        Item copy = new Item();

        for (int i = 0; i < this.attributes.length; ++i) {
            copy.attributes[i] = this.attributes[i];
        }

        for (int i = 0; i < this.stats.length; ++i) {
            copy.stats[i] = this.stats[i];
        }

        copy.rarity = this.rarity;
        copy.enhanceLevel = this.enhanceLevel;

        int index;
        if (this.extraStats != null) {
            copy.extraStats = new short[this.extraStats.length];

            for (index = 0; index < this.extraStats.length; ++index) {
                copy.extraStats[index] = this.extraStats[index];
            }
        }

        if (this.auxValues != null) {
            copy.auxValues = new short[this.auxValues.length];

            for (index = 0; index < this.auxValues.length; ++index) {
                copy.auxValues[index] = this.auxValues[index];
            }
        }

        if (this.gems != null) {
            copy.gems = new short[this.gems.length];
            System.arraycopy(this.gems, 0, copy.gems, 0, this.gems.length);
        }

        copy.identified = this.identified;
        copy.name = copy.loadName();
        copy.description = copy.loadDescription();
        copy.typeTag = copy.loadTypeTag();
        return copy;
    }

    /**
     * Source 0 reads the category from specialData column 8, source 1 from propData column 7, and
     * any other source gives -1. The category maps to a type (0→10, 1→16, 2 keeps 8, 3→9, 4→4,
     * 8→3, 11→11), and any unmapped category yields null. For example, a propData row with
     * category 3 becomes a type 9 item through create.
     */
    public static Item createFromCategory(byte source, short id) {
        int type = 8;
        short category;
        switch (source) {
            case 0:
                category = TextTable.specialData[id][8];
                break;
            case 1:
                category = TextTable.propData[id][7];
                break;
            default:
                category = -1;
                break;
        }

        switch (category) {
            case 0:
                type = 10;
                break;
            case 1:
                type = 16;
                break;
            case 2:
                break;
            case 3:
                type = 9;
                break;
            case 4:
                type = 4;
                break;
            case 8:
                type = 3;
                break;
            case 11:
                type = 11;
                break;
            default:
                type = -1;
                break;
        }

        return type != -1 ? create((byte) type, id) : null;
    }

    /**
     * Each arraycopy takes stats.length (12) values, so the source row must hold at least 12
     * entries. Types not listed keep all-zero stats.
     */
    private void loadStatsByType() {
        switch (this.attributes[0]) {
            case 2:
            case 5:
                System.arraycopy(TextTable.equipStats[this.attributes[1]], 0, this.stats, 0, this.stats.length);
                break;
            case 8:
                System.arraycopy(TextTable.propStats[this.attributes[1]], 0, this.stats, 0, this.stats.length);
                break;
            case 10:
                System.arraycopy(TextTable.specialStats[this.attributes[1]], 0, this.stats, 0, this.stats.length);
                this.attributes[4] = TextTable.specialData[this.attributes[1]][2];
                this.attributes[5] = TextTable.specialData[this.attributes[1]][2];
                this.gems = new short[TextTable.specialBonuses[this.attributes[1]].length];
                System.arraycopy(TextTable.specialBonuses[this.attributes[1]], 0, this.gems, 0, this.gems.length);
                break;
            case 16:
                // Slot 10 is the cooldown length that resetCooldown copies into slot 9.
                this.attributes[10] = TextTable.propData[this.attributes[1]][6];
                break;
            case 17:
                System.arraycopy(TextTable.propStats[this.attributes[1]], 0, this.stats, 0, this.stats.length);
                this.gems = new short[TextTable.propBonuses[this.attributes[1]].length];
                System.arraycopy(TextTable.propBonuses[this.attributes[1]], 0, this.gems, 0, this.gems.length);
                break;
            default:
                break;
        }

    }

    /**
     * Builds a skill tooltip: a header with the level and display name, the damage type, the
     * description, then damage and penetration lines.
     */
    public final String describeCombat(HeroStats heroStats) {
        StringBuffer buffer = new StringBuffer();
        buffer.append((new StringBuilder()).append("#2,2,").append(this.getLevelRequirement()).append("#").toString());
        buffer.append((new StringBuilder()).append(this.getDisplayName()).append("#0,5,16,2,cancel#").toString());
        buffer.append("|#color16=f0a458#技能伤害类型:");
        // stats[7] of 0 picks the physical wording and formulas; any other value picks the spell
        // ones.
        if (this.stats[7] == 0) {
            buffer.append("物理");
        } else {
            buffer.append("法术");
        }

        buffer.append("|-|");
        buffer.append("#color16=ffffff#");
        buffer.append(this.loadDescription());
        if (this.stats[7] == 0) {
            buffer.append("|-|");
            buffer.append("每次技能成功命中造成:|");
            // Base damage is stats[4], and the bonus in parentheses is scaled by the hero with
            // integer division. For example, stats[1] = 150 and attack 40 show (+60), since
            // 150*40/100 = 60.
            buffer.append((new StringBuilder()).append("#color16=f0a458#").append(this.stats[4]).append("(+" + this.stats[1] * heroStats.getAttack() / 100 + ")点物理伤害").toString());
            buffer.append((new StringBuilder()).append("|#color16=00ff00#-额外附加" + this.stats[11] + "物理穿透").toString());
        } else {
            buffer.append("|-|");
            buffer.append("每次技能成功命中造成:|");
            // The spell branch scales stats[8] by heroStats.getDefense() in the same way, and its
            // penetration line reads stats[6] instead of stats[11].
            buffer.append((new StringBuilder()).append("#color16=c12eff#").append(this.stats[4]).append("(+" + this.stats[8] * heroStats.getDefense() / 100 + ")点法术伤害").toString());
            buffer.append((new StringBuilder()).append("|#color16=00ff00#").append("额外附加" + this.stats[6] + "法术穿透").toString());
        }
        return buffer.toString();
    }

    /**
     * Type 16 stores one more than the given count so that getCount, which subtracts one for that
     * type, returns it: setCount(3) stores 4.
     */
    public final void setCount(int count) {
        if (this.attributes[0] == 16) {
            this.attributes[2] = count + 1;
        } else {
            this.attributes[2] = count;
        }
    }

    /**
     * Lists each positive stat with its label, never showing indexes 2, 5 and 9. Each bonus line
     * shows the percent from bonusData column 1 for that bonus id, followed by the description and
     * the sell price.
     */
    public final String describeForSale() {
        StringBuffer buffer = new StringBuffer();
        buffer.append((new StringBuilder()).append("#2,2,").append(this.getLevelRequirement()).append("#").toString());
        buffer.append((new StringBuilder()).append(this.getDisplayName()).append("#0,5,16,2,cancel#").toString());
        buffer.append("|-");

        int index;
        for (index = 0; index < this.stats.length; ++index) {
            if (this.stats[index] > 0) {
                switch (index) {
                    case 0:
                        buffer.append((new StringBuilder()).append("|移动速度+").append(this.stats[index]).toString());
                        break;
                    case 1:
                        buffer.append((new StringBuilder()).append("|物理攻击+").append(this.stats[index]).toString());
                        break;
                    case 2:
                    case 5:
                    case 9:
                    default:
                        break;
                    case 3:
                        buffer.append((new StringBuilder()).append("|暴击率+").append(this.stats[index]).append("%").toString());
                        break;
                    case 4:
                        buffer.append((new StringBuilder()).append("|生命值+").append(this.stats[index]).toString());
                        break;
                    case 6:
                        buffer.append((new StringBuilder()).append("|法术穿透+").append(this.stats[index]).toString());
                        break;
                    case 7:
                        buffer.append((new StringBuilder()).append("|技能冷却缩减-").append(this.stats[index]).append("%").toString());
                        break;
                    case 8:
                        buffer.append((new StringBuilder()).append("|法术攻击+").append(this.stats[index]).toString());
                        break;
                    case 10:
                        buffer.append((new StringBuilder()).append("|攻击速度+").append(this.stats[index]).toString());
                        break;
                    case 11:
                        buffer.append((new StringBuilder()).append("|护甲穿透+").append(this.stats[index]).toString());
                }
            }
        }

        if (this.gems != null) {
            // gems hold (bonus id, value) pairs; only the ids are read
            for (index = 0; index < this.gems.length; index += 2) {
                short bonusId = this.gems[index];
                String bonusName = TextTable.bonusNames[bonusId];
                short percent = TextTable.bonusData[bonusId][1];
                buffer.append((new StringBuilder()).append("|#color16=00ff00#").append(percent).append("%").append(bonusName).toString());
            }
        }

        buffer.append((new StringBuilder()).append("|-|").append("#color16=ffffff#").toString());
        buffer.append((new StringBuilder()).append(this.loadDescription()).append("|-|").toString());
        buffer.append((new StringBuilder()).append("出售价格:").append("#2,2,63#").append(this.getSellPrice()).toString());
        return buffer.toString();
    }

    /**
     * Gives the same stat and bonus listing as describeForSale, but ends with the base price, an
     * optional trade-in price and a buy token.
     */
    public final String describeForPurchase() {
        StringBuffer buffer = new StringBuffer();
        buffer.append((new StringBuilder()).append("#2,2,").append(this.getLevelRequirement()).append("#").toString());
        buffer.append((new StringBuilder()).append(this.getDisplayName()).append("#0,5,16,2,cancel#").toString());
        buffer.append("|-");

        int index;
        for (index = 0; index < this.stats.length; ++index) {
            if (this.stats[index] > 0) {
                switch (index) {
                    case 0:
                        buffer.append((new StringBuilder()).append("|移动速度+").append(this.stats[index]).toString());
                        break;
                    case 1:
                        buffer.append((new StringBuilder()).append("|物理攻击+").append(this.stats[index]).toString());
                        break;
                    case 2:
                    case 5:
                    case 9:
                    default:
                        break;
                    case 3:
                        buffer.append((new StringBuilder()).append("|暴击率+").append(this.stats[index]).append("%").toString());
                        break;
                    case 4:
                        buffer.append((new StringBuilder()).append("|生命值+").append(this.stats[index]).toString());
                        break;
                    case 6:
                        buffer.append((new StringBuilder()).append("|法术穿透+").append(this.stats[index]).toString());
                        break;
                    case 7:
                        buffer.append((new StringBuilder()).append("|技能冷却缩减-").append(this.stats[index]).append("%").toString());
                        break;
                    case 8:
                        buffer.append((new StringBuilder()).append("|法术攻击+").append(this.stats[index]).toString());
                        break;
                    case 10:
                        buffer.append((new StringBuilder()).append("|攻击速度+").append(this.stats[index]).toString());
                        break;
                    case 11:
                        buffer.append((new StringBuilder()).append("|护甲穿透+").append(this.stats[index]).toString());
                }
            }
        }

        if (this.gems != null) {
            for (index = 0; index < this.gems.length; index += 2) {
                short bonusId = this.gems[index];
                String bonusName = TextTable.bonusNames[bonusId];
                short percent = TextTable.bonusData[bonusId][1];
                buffer.append((new StringBuilder()).append("|#color16=00ff00#").append(percent).append("%").append(bonusName).toString());
            }
        }

        buffer.append((new StringBuilder()).append("|-|").append("#color16=ffffff#").toString());
        buffer.append((new StringBuilder()).append(this.loadDescription()).append("|-|").toString());
        buffer.append((new StringBuilder()).append("购买价格:").append("#2,2,63#").append(this.getBasePrice()).toString());
        // A nonzero stats[9] is a specialData row id. The alternate price subtracts 70% of
        // specialData[t][1] times specialStats[t][5], the same product getBasePrice forms for a
        // type 10 item, from stats[5]. For example, stats[5] = 500, specialData[t][1] = 10 and a
        // factor of 20 give 500 - 10*20*70/100 = 360.
        if (this.stats[9] != 0) {
            short price = this.stats[5];
            short tradeId = this.stats[9];
            short tradeFactor = TextTable.specialStats[tradeId][5];
            // The trailing token carries specialData column 0 of the trade-in row, the same column
            // getLevelRequirement reads for type 10 items.
            buffer.append((new StringBuilder()).append("|").append("   或#2,2,63#").append(price - TextTable.specialData[tradeId][1] * tradeFactor * 70 / 100).append("+#2,2,").append(TextTable.specialData[this.stats[9]][0]).append("#").toString());
        }

        buffer.append((new StringBuilder()).append("|#0,5,64,2,buy#").toString());
        return buffer.toString();
    }

    /**
     * Delegates to copy and never calls Object.clone, so no CloneNotSupportedException can arise
     * even though Item does not implement Cloneable.
     */
    @Override
    public final Object clone() {
        return this.copy();
    }

    /**
     * Reads its price from propData column 1 by id whatever the type, so the id must index
     * propData. The buy token is added only while getCount is 0.
     */
    public final String describeSimple() {
        short price = TextTable.propData[this.attributes[1]][1];
        StringBuffer buffer = new StringBuffer();
        buffer.append((new StringBuilder()).append("#2,2,").append(this.getLevelRequirement()).append("#").toString());
        buffer.append((new StringBuilder()).append(this.getDisplayName()).append("#0,5,16,2,cancel#").toString());
        buffer.append("|-|");
        buffer.append("#color16=ffffff#");
        buffer.append(this.loadDescription());
        buffer.append("|-|");
        buffer.append((new StringBuilder()).append("购买价格:").append("#2,2,62#").append(price).toString());
        if (this.getCount() == 0) {
            buffer.append((new StringBuilder()).append("|#0,8,10,2,buy#").toString());
        }

        return buffer.toString();
    }

    /**
     * Same listing as describeForSale, plus a trailing sold token.
     */
    public final String describeSold() {
        StringBuffer buffer = new StringBuffer();
        buffer.append((new StringBuilder()).append("#2,2,").append(this.getLevelRequirement()).append("#").toString());
        buffer.append((new StringBuilder()).append(this.getDisplayName()).append("#0,5,16,2,cancel#").toString());
        buffer.append("|-");

        int index;
        for (index = 0; index < this.stats.length; ++index) {
            if (this.stats[index] > 0) {
                switch (index) {
                    case 0:
                        buffer.append((new StringBuilder()).append("|移动速度+").append(this.stats[index]).toString());
                        break;
                    case 1:
                        buffer.append((new StringBuilder()).append("|物理攻击+").append(this.stats[index]).toString());
                        break;
                    case 2:
                    case 5:
                    case 9:
                    default:
                        break;
                    case 3:
                        buffer.append((new StringBuilder()).append("|暴击率+").append(this.stats[index]).append("%").toString());
                        break;
                    case 4:
                        buffer.append((new StringBuilder()).append("|生命值+").append(this.stats[index]).toString());
                        break;
                    case 6:
                        buffer.append((new StringBuilder()).append("|法术穿透+").append(this.stats[index]).toString());
                        break;
                    case 7:
                        buffer.append((new StringBuilder()).append("|技能冷却缩减-").append(this.stats[index]).append("%").toString());
                        break;
                    case 8:
                        buffer.append((new StringBuilder()).append("|法术攻击+").append(this.stats[index]).toString());
                        break;
                    case 10:
                        buffer.append((new StringBuilder()).append("|攻击速度+").append(this.stats[index]).toString());
                        break;
                    case 11:
                        buffer.append((new StringBuilder()).append("|护甲穿透+").append(this.stats[index]).toString());
                }
            }
        }

        if (this.gems != null) {
            for (index = 0; index < this.gems.length; index += 2) {
                short bonusId = this.gems[index];
                String bonusName = TextTable.bonusNames[bonusId];
                short percent = TextTable.bonusData[bonusId][1];
                buffer.append((new StringBuilder()).append("|#color16=00ff00#").append(percent).append("%").append(bonusName).toString());
            }
        }

        buffer.append((new StringBuilder()).append("|-|").append("#color16=ffffff#").toString());
        buffer.append((new StringBuilder()).append(this.loadDescription()).append("|-|").toString());
        buffer.append((new StringBuilder()).append("出售价格:").append("#2,2,63#").append(this.getSellPrice()).toString());
        buffer.append("|#0,5,65,2,sold#");
        return buffer.toString();
    }

    /**
     * A name X with enhanceLevel 3 shows as X+3; level 0 shows the bare name.
     */
    public final String getDisplayName() {
        return this.enhanceLevel != 0 ? this.name + "+" + String.valueOf(this.enhanceLevel) : this.name;
    }

    public final int getType() {
        return this.attributes[0];
    }

    public final int getId() {
        return this.attributes[1];
    }

    /**
     * Types 16 and 17 report one less than the stored slot 2; other types report it as stored.
     */
    public final int getCount() {
        switch (this.attributes[0]) {
            case 16:
            case 17:
                return this.attributes[2] - 1;
            default:
                return this.attributes[2];
        }
    }

    /**
     * Reads column 1 of the table loadName uses; the describe methods call this each time instead
     * of reading the cached field.
     */
    public final String loadDescription() {
        switch (this.attributes[0]) {
            case 1:
            case 3:
            case 4:
            case 6:
            case 8:
            case 9:
            case 11:
            case 16:
            case 17:
                return TextTable.propTexts[this.attributes[1]][1];
            case 2:
            case 5:
                return TextTable.equipTexts[this.attributes[1]][1];
            case 10:
                return TextTable.specialTexts[this.attributes[1]][1];
            default:
                return "";
        }
    }

    /**
     * Reads column 0 of the type's data table. Type 7 gives 0, and unlisted types, including 6,
     * give -1.
     */
    public final short getLevelRequirement() {
        switch (this.attributes[0]) {
            case 1:
            case 3:
            case 4:
            case 8:
            case 9:
            case 11:
            case 16:
            case 17:
                return TextTable.propData[this.attributes[1]][0];
            case 2:
            case 5:
                return TextTable.equipData[this.attributes[1]][0];
            case 7:
                return 0;
            case 10:
                return TextTable.specialData[this.attributes[1]][0];
            default:
                return -1;
        }
    }

    /**
     * Only types 8 and 16 have a subtype, read from propData column 1; other types give -1.
     */
    public final int getSubtype() {
        switch (this.attributes[0]) {
            case 8:
            case 16:
                return TextTable.propData[this.attributes[1]][1];
            default:
                return -1;
        }
    }

    public final int getGroupKey() {
        return this.attributes[3];
    }

    /**
     * Slot 9 counts down to zero through PropManager.tickCooldowns, and resetCooldown refills it
     * from slot 10.
     */
    public final boolean isReady() {
        return this.attributes[9] <= 0;
    }

    public final void resetCooldown() {
        this.attributes[9] = this.attributes[10];
    }

    /**
     * Multiplies stats[5] by specialData column 1 for this id, whatever the type, so the id must
     * index specialData.
     */
    public final int getBasePrice() {
        return this.stats[5] * TextTable.specialData[this.attributes[1]][1];
    }

    /**
     * Returns four fifths of the base price, multiplying before dividing: a base of 500 sells for
     * 400, and a base of 7 gives 28/5 = 5 after truncation.
     */
    public final int getSellPrice() {
        return this.stats[5] * TextTable.specialData[this.attributes[1]][1] * 4 / 5;
    }
}
