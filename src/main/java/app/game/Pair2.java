/*
 * Holds a kind and level byte pair with its owning GameScreen.
 */
package app.game;

public final class Pair2 {
    public Pair2(final GameScreen owner, byte kind, byte level) {
        this.owner = owner;
    	this.kind = kind;
        this.level = level;
    }

    public byte kind;
    public byte level;
	final GameScreen owner;
}
