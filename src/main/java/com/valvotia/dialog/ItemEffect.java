/*
 * Loads item-effect records from a binary stream into a shared table indexed by record id, and
 * applies one record to the hero. Each record holds an id, a kind, four UTF strings and four
 * optional blocks, each preceded by a flag byte; absent blocks are stored as -1. applyEffects adds
 * kind 7 stat bonuses and grants up to two item stacks, and isAllComplete checks the progress of
 * kind 1 records. loadAll must run first for the other two to find anything.
 */
package com.valvotia.dialog;

import app.game.GameScreen;
import app.battle.Decoy;
import com.valvotia.item.Item;

import java.io.DataInputStream;
import java.io.IOException;

public final class ItemEffect {
    /**
     * 127 entries filled by loadAll at the id each record names; gaps stay null.
     */
    public static ItemEffect[] effects;
    public byte kind;
    public String title;
    public String text;
    public String tag;
    public String key;
    public byte paramA;
    public short paramB;
    public byte paramC;
    public short paramD;
    public short effectKindA;
    public short effectKindB;
    public short itemIdA;
    public short itemIdB;
    public short amountA;
    public short amountB;
    /**
     * Compared against 100 by isAllComplete; loadAll does not set it.
     */
    public short progress;
    
    static {
        ItemEffect.effects = new ItemEffect[127];
    }
    
    /**
     * loadAll overwrites these kinds and item ids with read values or -1.
     */
    public ItemEffect() {
        super();
        this.kind = -1;
        this.effectKindA = Short.MIN_VALUE;
        this.effectKindB = Short.MIN_VALUE;
        this.itemIdA = Short.MIN_VALUE;
        this.itemIdB = Short.MIN_VALUE;
    }
    
    /**
     * Ids without a record are ignored, and only stat kind 7 has an effect. Its value, paramB or
     * paramD, is added to hero stat 7; for example, effectKindA 7 with paramB 5 raises that stat
     * by 5.
     */
    public static void applyEffects(final int id) {
        if (ItemEffect.effects != null && ItemEffect.effects[id] != null) {
            if (ItemEffect.effects[id].effectKindA != -1) {
                switch (ItemEffect.effects[id].effectKindA) {
                    case 7: {
                        GameScreen.hero.stats[7] += ItemEffect.effects[id].paramB;
                        break;
                    }
                }
            }
            if (ItemEffect.effects[id].effectKindB != -1) {
                switch (ItemEffect.effects[id].effectKindB) {
                    case 7: {
                        GameScreen.hero.stats[7] += ItemEffect.effects[id].paramD;
                        break;
                    }
                }
            }
            if (ItemEffect.effects[id].itemIdA != -1) {
                // Item A comes from category 1 and item B from category 0, each stored with its
                // own amount.
                final Item item = Item.createFromCategory((byte)1, ItemEffect.effects[id].itemIdA);
                // Item grants are bracketed by Decoy.setCritFocus(true) and Decoy.clearCritFocus().
                Decoy.setCritFocus(true);
                GameScreen.hero.canStoreItem(item, (short)ItemEffect.effects[id].amountA);
                Decoy.clearCritFocus();
            }
            if (ItemEffect.effects[id].itemIdB != -1) {
                final Item item = Item.createFromCategory((byte)0, ItemEffect.effects[id].itemIdB);
                Decoy.setCritFocus(true);
                GameScreen.hero.canStoreItem(item, (short)ItemEffect.effects[id].amountB);
                Decoy.clearCritFocus();
            }
        }
    }
    
    /**
     * The stream must match this layout exactly, since a wrong flag byte shifts every later read;
     * any flag other than 1 marks the block as absent.
     */
    public static void loadAll(final DataInputStream in) throws IOException {
        final short count = in.readShort();
        for (int i = 0; i < count; ++i) {
            final byte id = in.readByte();
            final byte kind = in.readByte();
            final ItemEffect eff = new ItemEffect();
            // Ids are single bytes, and a repeated id replaces the earlier record.
            ItemEffect.effects[id] = eff;
            eff.kind = kind;
            eff.title = in.readUTF();
            eff.text = in.readUTF();
            eff.tag = in.readUTF();
            eff.key = in.readUTF();
            if (in.readByte() == 1) {
                eff.effectKindA = in.readShort();
                eff.paramA = in.readByte();
                eff.paramB = in.readShort();
            }
            else {
                eff.effectKindA = -1;
                eff.paramA = -1;
                eff.paramB = -1;
            }
            if (in.readByte() == 1) {
                eff.effectKindB = in.readShort();
                eff.paramC = in.readByte();
                eff.paramD = in.readShort();
            }
            else {
                eff.effectKindB = -1;
                eff.paramC = -1;
                eff.paramD = -1;
            }
            if (in.readByte() == 1) {
                eff.itemIdA = in.readShort();
                eff.amountA = in.readShort();
            }
            else {
                eff.itemIdA = -1;
                eff.amountA = -1;
            }
            if (in.readByte() == 1) {
                eff.itemIdB = in.readShort();
                eff.amountB = in.readShort();
            }
            else {
                eff.itemIdB = -1;
                eff.amountB = -1;
            }
        }
    }
    
    /**
     * Scans from index 1 up to the first null, so index 0 and anything after a gap go unchecked.
     * Returns false at the first kind 1 record whose progress is not 100, and true when there are
     * no records.
     */
    public static boolean isAllComplete() {
        boolean complete = true;
        for (int i = 1; i < ItemEffect.effects.length; ++i) {
            if (ItemEffect.effects[i] == null) {
                break;
            }
            if (ItemEffect.effects[i].kind == 1 && ItemEffect.effects[i].progress != 100) {
                complete = false;
                break;
            }
        }
        return complete;
    }
}
