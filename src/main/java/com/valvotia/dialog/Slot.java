/*
 * Record with a kind, name, label, a level starting at 0 and fifteen flag bytes all set to -1,
 * plus a shared static table.
 */
package com.valvotia.dialog;

public final class Slot {
    public static short maxIndex;
    public static Slot[] slots;
    public byte kind;
    public String name;
    public String label;
    public byte[] flags;
    public short level;
    
    public Slot() {
        super();
        this.flags = new byte[15];
        this.level = 0;
        for (int i = 0; i < 15; ++i) {
            this.flags[i] = -1;
        }
    }
}
