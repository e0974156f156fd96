/*
 * Holds eight-way offset tables and four-way step tables, and picks a compass index toward a
 * target by comparing 32-pixel tiles. directionTo stores each answer other than -1 in lastDir.
 */
package app.battle;

public final class Direction {
	private static byte lastDir = 0;
	/**
	 * Indexed by direction: 0 is up (y -1), 2 right, 4 down, 6 left, the odd entries are the
	 * diagonals and 8 is no movement.
	 */
	public static final byte[] dirX = new byte[]{0, 1, 1, 1, 0, -1, -1, -1, 0};
	public static final byte[] dirY = new byte[]{-1, -1, 0, 1, 1, 1, 0, -1, 0};
	public static final byte[] stepX = new byte[]{1, 0, -1, 0};
	public static final byte[] stepY = new byte[]{0, 1, 0, -1};
	private static int cacheSize = 8;
	private static boolean enabled = true;
	private static final Sprite[] slots = new Sprite[3];
	private static final short[][] table = new short[3][203];
	private static short[] buffer = new short[8];

	// Direction from the sprite's 32-pixel tile to the target's tile; -1 when both share a tile.
	public static byte directionTo(Sprite sprite, int targetX, int targetY) {
		int x = sprite.xPos;
		int y = sprite.yPos;
		int tileX = (sprite.xPos >> 8) / 32;
		int tileY = (sprite.yPos >> 8) / 32;
		int targetPixelX = targetX >> 8;
		int targetPixelY = targetY >> 8;
		int targetTileX = targetPixelX / 32;
		int targetTileY = targetPixelY / 32;
		// Horizontal difference wins: from tile (3,5), target tile (1,5) gives 6, and target tile
		// (4,9) gives 2, not 4.
		return (byte) (tileX == targetTileX && tileY == targetTileY ? -1 : (targetTileX != tileX ? (targetTileX < tileX ? (lastDir = 6) : (lastDir = 2)) : (tileY != targetTileY ? (tileY < targetTileY ? (lastDir = 4) : (lastDir = 0)) : lastDir)));
	}
}
