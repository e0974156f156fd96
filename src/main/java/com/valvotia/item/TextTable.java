package com.valvotia.item;

import app.game.MathUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Vector;

/**
 * The game's design tables (units, heroes, items, skills, drops, achievements), all static, filled
 * by load() from the asset "data/tables.txt".
 *
 * Table file format (UTF-8 text, also used by Assets and SettingsStore through readTables):
 * a line "@name" starts the table that goes into the static field of that name; the lines after
 * it are its rows, up to the next "@". Lines that are blank or start with '#' are skipped.
 * The field's type says how the rows are read:
 * - int, short, byte, boolean, String: the first row;
 * - int[], short[], byte[]: all numbers of all rows, in order; String[]: one string per row;
 * - int[][], short[][], byte[][]: one row per line, numbers separated by commas;
 *   String[][]: one row per line, cells separated by tabs;
 * - short[][][], byte[][][]: rows grouped in blocks separated by a line "--".
 * A row "-" is an empty row (or an empty string), "null" a null row. Numbers may be decimal or
 * 0x hex. Sections whose name is not a field of the class are skipped.
 */
public final class TextTable {
    /** Unit stats by unit row: 0 speed, 1 attack, 2, 3, 4 hp, 5 shield, 6, 7 regen, 8 range, 9, 10 cooldown, 11 kill reward. */
    public static int[][] unitRows;
    /** Unit extras by unit row: 2 entry, 3, 5, 6 animation, 8 and 16 product, 10 itemRows row, 11 skill, 12, 14, 15. */
    public static short[][] levelRows;
    /** Rows that levelRows column 10 names; column 5 is read. */
    public static short[][] itemRows;
    /** Item rows by item id: column 1 is 30000/30001 for the two currencies. */
    public static int[][] rows;
    public static int[][] animTable;
    public static short[][] dropTable;
    public static short[][] effectIds;
    /** Buildable tower items: column 4 kind (1-based talent group), 7 cost. */
    public static short[][] itemStats;
    public static short[][] itemEffects;
    public static int[][] itemInfo;

    public static int[][] heroBase;
    public static int[][] heroExtra;
    /** Per hero the ids into itemNames of its extras. */
    public static int[][] heroSkills;
    /** Extras as "key|slot|value", e.g. "装备栏|1|0". */
    public static String[] itemNames;
    /** Per hero the stat bars: 0 speed, 1 attack, 4 defence, 5 armour, 8 magic. */
    public static short[][] heroAttributes;
    public static String[][] heroDescriptions;
    /** Column 0 is the hero's name. */
    public static String[][] heroNames;
    public static String[] effectNames;
    public static short[][] effectValues;

    /** Column 0 is the rich-text icon id. */
    public static short[][] itemIcons;
    /** Column 0 is the drop frame of an item. */
    public static short[][] itemMeta;
    /** Column 0 is the drop frame of an equipment piece. */
    public static short[][] itemEffectIds;
    /** Talents: 0, 4 page, 8 prerequisite id. */
    public static short[][] itemData;
    /** Talent costs: 0 icon, 1 price. */
    public static int[][] goldCosts;

    public static String[][] propTexts;
    public static String[][] equipTexts;
    public static String[][] specialTexts;
    public static String[] bonusNames;
    public static short[][] bonusData;
    public static short[][] propData;
    public static short[][] specialData;
    public static short[][] propStats;
    public static short[][] equipStats;
    public static short[][] specialStats;
    public static short[][] propBonuses;
    public static short[][] specialBonuses;
    public static short[][] equipData;
    public static short[][] upgradeTable;
    public static short[][] equipTable;
    public static short[][] goodsRows;
    public static String[][] itemTexts;
    /** Effect lists: ids into effectRows at the even positions. */
    public static short[][] data;

    /** Drops: per rank the total weight, the equipment ids and their rows (column 8 weight). */
    public static int[] stageWeightTotal;
    public static short[][] stageDrops;
    public static short[][] stageWeights;
    /** Drops: per pool the item ids, and the item rows (column 8 weight). */
    public static short[][] waveDrops;
    public static short[][] itemWeights;
    /** growthTables[0][kind] holds the four coefficients of a cubic growth curve. */
    public static short[][][] growthTables;

    public static short[][] skillInfo;
    public static String[][] skillNames;
    public static int[][] skillValues;
    public static short[][] skillBoxes;

    /** Achievements: p column 8 is 1 for a listed row, o its name and text, r its numbers. */
    public static short[][] p;
    public static String[][] o;
    public static short[][] r;
    public static String[][] names;

    /**
     * The effect records that unpackBits reads: record id holds field 1 amount, 2 slot (1..14),
     * 3 duration; record id + 1 holds field 1 rank.
     */
    public static short[][] effectRows;

    private TextTable() {
    }

    /** Field 1..3 of effect record id. */
    public static short unpackBits(int id, int field) {
        return effectRows[id][field - 1];
    }

    public static void load() {
        readTables("data/tables.txt", TextTable.class);
    }

    /** Reads a table file (format above) into the static fields of owner. */
    public static void readTables(String asset, Class owner) {
        String text;
        try {
            InputStream in = MathUtil.openStream(asset);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, n);
                }
                text = new String(bytes.toByteArray(), "UTF-8");
            } finally {
                in.close();
            }
        } catch (Exception e) {
            System.out.println("TextTable: cannot read " + asset + ": " + e);
            return;
        }
        String[] lines = MathUtil.split(text, "\n");
        String name = null;
        Vector rows = new Vector();
        for (int i = 0; i <= lines.length; i++) {
            String line = i < lines.length ? lines[i] : "@";
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            if (line.startsWith("@")) {
                if (name != null) {
                    try {
                        Field field = owner.getDeclaredField(name);
                        field.setAccessible(true);
                        field.set(null, convert(field.getType(), rows));
                    } catch (NoSuchFieldException e) {
                        // a table of another class in a shared file
                    } catch (Exception e) {
                        System.out.println("TextTable: bad table " + name + " in " + asset + ": " + e);
                    }
                }
                name = line.substring(1).trim();
                rows = new Vector();
            } else if (line.trim().length() > 0 && !line.startsWith("#")) {
                rows.addElement(line);
            }
        }
    }

    private static Object convert(Class type, Vector rows) {
        if (!type.isArray()) {
            String first = rows.isEmpty() ? "" : ((String) rows.elementAt(0)).trim();
            if (type == String.class) {
                return first.equals("-") ? "" : first;
            }
            if (type == boolean.class) {
                return Boolean.valueOf(first.equals("1") || first.equals("true"));
            }
            return number(type, first);
        }
        Class element = type.getComponentType();
        if (element == String.class) {
            String[] result = new String[rows.size()];
            for (int i = 0; i < result.length; i++) {
                String row = (String) rows.elementAt(i);
                result[i] = row.equals("-") ? "" : row;
            }
            return result;
        }
        if (!element.isArray()) {
            Vector all = new Vector();
            for (int i = 0; i < rows.size(); i++) {
                String[] cells = cells((String) rows.elementAt(i), ",");
                for (int j = 0; j < cells.length; j++) {
                    all.addElement(cells[j]);
                }
            }
            return numbers(element, all);
        }
        if (element.getComponentType().isArray()) {
            if (rows.isEmpty()) {
                return Array.newInstance(element, 0);
            }
            Vector blocks = new Vector();
            Vector block = new Vector();
            for (int i = 0; i < rows.size(); i++) {
                String row = (String) rows.elementAt(i);
                if (row.trim().equals("--")) {
                    blocks.addElement(block);
                    block = new Vector();
                } else {
                    block.addElement(row);
                }
            }
            blocks.addElement(block);
            Object result = Array.newInstance(element, blocks.size());
            for (int i = 0; i < blocks.size(); i++) {
                Array.set(result, i, convert(element, (Vector) blocks.elementAt(i)));
            }
            return result;
        }
        Object result = Array.newInstance(element, rows.size());
        for (int i = 0; i < rows.size(); i++) {
            String row = ((String) rows.elementAt(i)).trim();
            if (row.equals("null")) {
                continue;
            }
            Vector values = new Vector();
            String[] cells = element.getComponentType() == String.class
                    ? cells((String) rows.elementAt(i), "\t") : cells(row, ",");
            for (int j = 0; j < cells.length; j++) {
                values.addElement(cells[j]);
            }
            if (element.getComponentType() == String.class) {
                String[] strings = new String[values.size()];
                values.copyInto(strings);
                Array.set(result, i, strings);
            } else {
                Array.set(result, i, numbers(element.getComponentType(), values));
            }
        }
        return result;
    }

    /** The cells of a row; the row "-" has none. */
    private static String[] cells(String row, String sep) {
        if (row.trim().equals("-")) {
            return new String[0];
        }
        String[] cells = MathUtil.split(row, sep);
        if (!sep.equals("\t")) {
            for (int i = 0; i < cells.length; i++) {
                cells[i] = cells[i].trim();
            }
        }
        return cells;
    }

    private static Object numbers(Class element, Vector values) {
        Object result = Array.newInstance(element, values.size());
        for (int i = 0; i < values.size(); i++) {
            Array.set(result, i, number(element, (String) values.elementAt(i)));
        }
        return result;
    }

    private static Object number(Class type, String text) {
        long value = text.length() == 0 ? 0 : Long.decode(text).longValue();
        if (type == short.class) {
            return Short.valueOf((short) value);
        }
        if (type == byte.class) {
            return Byte.valueOf((byte) value);
        }
        return Integer.valueOf((int) value);
    }
}
