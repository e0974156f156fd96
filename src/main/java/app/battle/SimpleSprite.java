/*
 * Declares a final Sprite subclass that adds no fields or methods, so it only inherits Sprite's
 * behaviour.
 */
package app.battle;

public final class SimpleSprite extends Sprite {
}
