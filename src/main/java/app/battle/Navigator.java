package app.battle;

/**
 * Picks the 8-way step direction of scripted walks (Sprite states 98 and 122). Codes run
 * clockwise from up (0) to up-left (7) and index Sprite.dirOffsetX/dirOffsetY.
 */
final class Navigator {
	/** A target this close on an axis (in pixels) counts as reached on that axis. */
	static final int ARRIVE = 4;

	/**
	 * x and y are fixed point like xPos. Returns the code that steps the sprite toward the point,
	 * or -1 once it is within ARRIVE pixels on both axes.
	 */
	static byte directionTo(final Sprite sprite, final int x, final int y) {
		final int dx = (x >> 8) - (sprite.xPos >> 8);
		final int dy = (y >> 8) - (sprite.yPos >> 8);
		final boolean onX = Math.abs(dx) <= ARRIVE;
		final boolean onY = Math.abs(dy) <= ARRIVE;
		if (onX && onY) {
			return -1;
		}
		if (onX) {
			return (byte) (dy < 0 ? 0 : 4);
		}
		if (onY) {
			return (byte) (dx > 0 ? 2 : 6);
		}
		if (dx > 0) {
			return (byte) (dy < 0 ? 1 : 3);
		}
		return (byte) (dy < 0 ? 7 : 5);
	}
}
