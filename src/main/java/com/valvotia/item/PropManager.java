/*
 * Keeps a shared stock of prop items keyed by the decimal string of their group key, one entry per
 * group. loadSavedData seeds one type 16 item per propData row whose column 7 is 1, then
 * overwrites counts from the saved record. The stock methods merge into the matching entry or
 * insert the given item. tickCooldowns and clearCooldowns drive each item's cooldown slot, and
 * saveData writes the raw counts back in the layout loadSavedData reads.
 */
package com.valvotia.item;

import app.store.SaveStream;
import com.valvotia.dialog.SettingsStore;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class PropManager {
    /**
     * Keys are String.valueOf of the group key; saveData parses them back with Integer.parseInt.
     */
    public static Hashtable itemsByKey = new Hashtable(10);
    /**
     * Holds the group keys, as Integer, of the items seeded from propData.
     */
    public static Vector fixedItemKeys = new Vector();

    /**
     * Scans every entry for the item's group. On a match it adds amount to that entry, caps it at
     * 9999 and returns the stored item; otherwise it adds amount to the given item's count and
     * stores that item itself.
     */
    public static Item addStock(Item item, int amount) {
        Enumeration keys = itemsByKey.keys();

        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            Item stored = (Item) itemsByKey.get(key);
            if (Item.isSameGroup(stored, item)) {
                stored.attributes[2] += amount;
                if (stored.attributes[2] > 9999) {
                    stored.attributes[2] = 9999;
                }

                return stored;
            }
        }

        item.attributes[2] += amount;
        itemsByKey.put(String.valueOf(item.getGroupKey()), item);
        return item;
    }

    public static void loadSavedData() {
        Item item;
        for (int index = 0; index < TextTable.propData.length; ++index) {
            // Column 7 value 1 is the category that createFromCategory maps to type 16. addStock
            // with 1 makes the raw count 1, so getCount reports 0 until saved data raises it.
            if (TextTable.propData[index][7] == 1) {
                item = Item.create((byte) 16, (short) index);
                addStock(item, 1);
                fixedItemKeys.add(Integer.valueOf(item.getGroupKey()));
            }
        }

        SaveStream stream = SaveStream.getInstance();
        if (SaveStream.fileExists("LOLTD_PROP_DATA")) {
            stream.beginRead("LOLTD_PROP_DATA");
            int count = stream.readInt();

            // records are stored as (group key, count) pairs
            for (int i = 0; i < count; ++i) {
                int groupKey = stream.readInt();
                int amount = stream.readInt();
                String key = String.valueOf(groupKey);
                // Records whose key was not seeded are still read and then dropped, keeping the
                // stream aligned. The saved value is the raw slot 2, including the type 16 offset.
                if (itemsByKey != null && itemsByKey.containsKey(key)) {
                    item = (Item) itemsByKey.get(key);
                    item.attributes[2] = amount;
                }
            }
        }

        stream.closeRead();
    }

    /**
     * Performs the same merge as addStock with an amount of 1, and always returns true.
     */
    public static boolean incrementStock(Item item) {
        Enumeration keys = itemsByKey.keys();

        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            Item stored = (Item) itemsByKey.get(key);
            if (Item.isSameGroup(stored, item)) {
                stored.attributes[2]++;
                if (stored.attributes[2] > 9999) {
                    stored.attributes[2] = 9999;
                }

                return true;
            }
        }

        ++item.attributes[2];
        itemsByKey.put(String.valueOf(item.getGroupKey()), item);
        return true;
    }

    public static void tickCooldowns() {
        Enumeration keys = itemsByKey.keys();

        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            Item item = (Item) itemsByKey.get(key);
            if (item.attributes[9] > 0) {
                --item.attributes[9];
            }
        }

    }

    public static void clearCooldowns() {
        Enumeration keys = itemsByKey.keys();

        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            Item item = (Item) itemsByKey.get(key);
            if (item.attributes[9] > 0) {
                item.attributes[9] = 0;
            }
        }

    }

    public static void saveData() {
        // Writes nothing unless the SAVE_MODE setting is 0. The layout is the entry count, then
        // one (group key, raw count) int pair per entry.
        if (SettingsStore.getValue(SettingsStore.SAVE_MODE) == 0) {
            SaveStream stream = SaveStream.getInstance();
            stream.beginWrite("LOLTD_PROP_DATA");
            stream.writeInt(itemsByKey.size());
            Enumeration keys = itemsByKey.keys();

            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                Item item = (Item) itemsByKey.get(key);
                int groupKey = Integer.parseInt(key);
                int amount = item.attributes[2];
                stream.writeInt(groupKey);
                stream.writeInt(amount);
            }

            stream.endWrite();
        }

    }

}
