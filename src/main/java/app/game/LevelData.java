/*
 * Holder of level fields left at defaults by the constructor, which only stores the owning
 * GameScreen.
 */
package app.game;

import java.util.Vector;

public final class LevelData {

	public LevelData(final GameScreen owner) {
		this.owner = owner;
	}
	
	byte type;
    byte[] tiles;
    Vector[] layers;
    Vector[] sprites;
    int size;
    int count;
    short[] offsets;
    short width;
    short height;
	final GameScreen owner;
}
