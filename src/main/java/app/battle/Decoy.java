/*
 * A Sprite subclass with an empty constructor and no overrides.
 */
package app.battle;

public final class Decoy extends Sprite {
	
	public Decoy() {
		
	}

}
