/*
 * Plain mutable record for one grid cell: position, size, raw and working type, timing and flags,
 * a next link, and its owning map.
 */
package com.valvotia.map2;

public final class Tile {
	public byte type;
	public byte rawType;
	public short offsetX;
	public short offsetY;
	public short sizeX;
	public short sizeY;
	public int startTime;
	public int endTime;
	public int duration;
	public boolean visible;
	public boolean blocked;
	public Tile next;

	final TileMap map;

	public Tile(TileMap map) {
		this.map = map;
	}
}
