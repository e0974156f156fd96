package com.valvotia.scene;

import app.battle.Sprite;
import app.game.GameScreen;

/**
 * Finds the level's template actor of an object slot in GameScreen's actor pool.
 */
public final class SpriteRegistry {

    /** The actor bound to slot, or null when the slot has none. */
    public static Sprite lookup(int slot) {
        if (GameScreen.actorSlots == null || slot < 0 || slot >= GameScreen.actorSlots.length
                || GameScreen.actorSlots[slot] == -1) {
            return null;
        }
        return GameScreen.actors[GameScreen.actorSlots[slot]];
    }
}
