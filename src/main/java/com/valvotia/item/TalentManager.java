/*
 * Holds talent items of type 17 keyed by group-key string, seeded from propData rows whose column
 * 7 is 3. Counts are restored from and saved to the record named by storeName, using the same
 * count-then-pairs layout PropManager uses. boostTalents raises the counts of a fixed set of
 * talent ids.
 */
package com.valvotia.item;

import app.store.SaveStream;
import com.valvotia.dialog.SettingsStore;

import java.util.Enumeration;
import java.util.Hashtable;

public final class TalentManager {
    public static Hashtable talentsByKey = new Hashtable();
    public static String storeName = "LOL_T_TALENT_DATA";

    public static void loadSavedData() {
        for (int index = 0; index < TextTable.propData.length; ++index) {
            if (TextTable.propData[index][7] == 3) {
                Item talent = Item.create((byte) 17, (short) index);
                // An inline form of the stack merge: a matching entry gains one, capped at 9999;
                // otherwise the new talent gets a raw count of 1 and is stored.
                Enumeration keys = talentsByKey.keys();

                boolean found = false;
                Item stored;
                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();
                    stored = (Item) talentsByKey.get(key);
                    if (Item.isSameGroup(stored, talent)) {
                        stored.attributes[2]++;
                        if (stored.attributes[2] > 9999) {
                            stored.attributes[2] = 9999;
                        }

                        found = true;
                        break;
                    }
                }

                if (!found) {
                    ++talent.attributes[2];
                    talentsByKey.put(String.valueOf(talent.getGroupKey()), talent);
                }
            }
        }

        SaveStream stream = SaveStream.getInstance();
        if (SaveStream.fileExists(storeName)) {
            stream.beginRead(storeName);
            int count = stream.readInt();

            for (int i = 0; i < count; ++i) {
                int groupKey = stream.readInt();
                int amount = stream.readInt();
                String key = String.valueOf(groupKey);
                // Unknown keys are skipped after both of their ints are read, so later pairs stay
                // aligned.
                if (talentsByKey != null && talentsByKey.containsKey(key)) {
                    Item saved = (Item) talentsByKey.get(key);
                    saved.attributes[2] = amount;
                }
            }
        }

        stream.closeRead();
    }

    public static void saveData() {
        // Skips saving when SAVE_MODE is not 0.
        if (SettingsStore.getValue(SettingsStore.SAVE_MODE) == 0) {
            SaveStream stream = SaveStream.getInstance();
            stream.beginWrite(storeName);
            stream.writeInt(talentsByKey.size());
            Enumeration keys = talentsByKey.keys();

            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                Item talent = (Item) talentsByKey.get(key);
                int groupKey = Integer.parseInt(key);
                int amount = talent.attributes[2];
                stream.writeInt(groupKey);
                stream.writeInt(amount);
            }

            stream.endWrite();
        }
    }

    /**
     * Adds 7 through getCount and setCount to each talent whose id is one of the nine listed;
     * other talents are left as they are.
     */
    public static void boostTalents() {
        Enumeration keys = talentsByKey.keys();

        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            Item talent = (Item) talentsByKey.get(key);
            if (talent.getId() == 121 || talent.getId() == 48 || talent.getId() == 49 || talent.getId() == 57 || talent.getId() == 58 || talent.getId() == 66 || talent.getId() == 67 || talent.getId() == 118 || talent.getId() == 119) {
                talent.setCount(talent.getCount() + 7);
            }
        }

    }

}
