/*
 * Holds one level of a tile map as a single shared instance. load reads the level's cell grid,
 * optional curved paths and tile grid, then phase layers, id pairs and entry lists from map/map.m,
 * reaching each block by skipping through offset tables. It marks each layer and entry id as a
 * needed chunk in a bitmask, then reads those chunks from their own files into the static chunks
 * array. getTileType queries the grid afterwards, and reset clears the level and releases loaded
 * chunks, so reset needs a prior load to have allocated chunks.
 */
package com.valvotia.map2;

import app.game.Assets;

import com.valvotia.io.AssetLoader;
import com.valvotia.graphics.MapChunk;

import android.graphics.Path;
import android.graphics.PathMeasure;

import java.io.DataInputStream;
import java.lang.reflect.Array;

public final class TileMap {
	/**
	 * Per-cell pixel scale, read by load and used for pixel sizes and renderer zoom; static, so
	 * shared across instances.
	 */
	static byte scaleX;
	static byte scaleY;

	public int pixelWidth;
	public int pixelHeight;

	public short[] cellIds;
	public short[][] pathX;
	public short[][] pathY;
	public byte[] cellFlags;
	public byte[] tileTypes;
	public Tile[][] tiles;

	protected short[] spriteIds;
	protected short[] auxIds;
	protected short[] entryIds;
	protected short[][] entryLists;
	protected byte[] blobData;

	public int width;
	public int height;

	public short tileCountX;
	public short tileCountY;

	protected short entryCount;

	protected short[] layerIndices;
	protected short[][] layerLists;
	protected byte layerCount;

	protected short[][] extraLists;
	public Path[] paths;
	/**
	 * Row length of tileTypes and cellFlags as stored; it stays at the loaded width even when
	 * updateSize trims width.
	 */
	public int stride;

	public short[][][] pathSegments;
	public int priority = 3;
	int version = 0;

	private static TileMap instance;

	/**
	 * One bit per map chunk, one long per 64 chunks plus one: 130 chunks give 3 longs.
	 */
	public static long[] loadedMask = null;
	public static MapChunk[] chunks;

	/**
	 * Creates the instance lazily on first call; the private constructor keeps this the only one.
	 */
	public static TileMap getInstance() {
		if (instance == null) {
			instance = new TileMap();
		}
		return instance;
	}

	/**
	 * When bit value 4 of Assets.mapFlags is set, width shrinks to one past the rightmost column
	 * holding a positive flag: width 8 with flags at x=2 and x=5 gives width 6, stride 8. With no
	 * positive flag, width becomes 1.
	 */
	private void updateSize() {
		if ((Assets.mapFlags & 4) != 0) {
			// trim the width to the rightmost flagged cell
			int maxX = 0;
			for (int i = 0; i < width * height; i++) {
				if (cellFlags[i] > 0) {
					int x = i % width;
					if (x >= maxX) {
						maxX = x;
					}
				}
			}
			// stride must be taken before width is overwritten, or rows would be indexed with the
			// trimmed width.
			stride = width;
			width = maxX + 1;
			pixelWidth = (short) (width * scaleX);
			// Zoom uses the untrimmed stride, so the renderer still spans the full stored grid.
			MapRenderer.zoomX = stride * scaleX;
			MapRenderer.zoomY = height * scaleY;
			MapRenderer.scaled = true;
		} else {
			stride = width;
			MapRenderer.zoomX = width * scaleX;
			MapRenderer.zoomY = height * scaleY;
			MapRenderer.scaled = false;
		}
	}

	/**
	 * Rewrites type 12 to 10 and 13 to 6; every other value is left as read.
	 */
	private void remapTileTypes() {
		for (int i = 0; i < tileTypes.length; i++) {
			if (tileTypes[i] == 0) {
				tileTypes[i] = 0;
				continue;
			}
			if (tileTypes[i] == 12) {
				tileTypes[i] = 10;
				continue;
			}
			if (tileTypes[i] == 13) {
				tileTypes[i] = 6;
			}
		}
	}

	/**
	 * Coordinates outside the trimmed width or the height yield 11. Inside, the row uses stride
	 * and the high bit is dropped: stride 8, x=3, y=2 reads index 19, and a stored 0x82 returns 2.
	 */
	public final int getTileType(int x, int y) {
		if (x < 0 || x >= width || y < 0 || y >= height) {
			return 11;
		}
		return tileTypes[stride * y + x] & 0x7F;
	}

	/**
	 * Parses level levelIndex from map/map.m into the fields and loads the map chunks it refers
	 * to (allocating chunks on first use); always returns null, and on any exception prints it and leaves the fields partly filled.
	 */
	public final TileMap load(int levelIndex) {
		try {
			// Both arrays are allocated once, sized from Assets.mapChunkCount, and reused by later
			// loads.
			if (loadedMask == null) {
				loadedMask = new long[(Assets.mapChunkCount / 64) + 1];
			}
			if (chunks == null) {
				chunks = new MapChunk[Assets.mapChunkCount];
			}
			// A fresh mask per call collects only the chunks this level refers to.
			long[] newMask = new long[loadedMask.length];

			DataInputStream dis = AssetLoader.openStream("map/map.m");
			// A first byte of 200 means a signed level-count byte follows and the entry count is a
			// 16-bit short; otherwise that first byte is itself the level count and the entry
			// count is one unsigned byte.
			int version2Marker = dis.readUnsignedByte();
			int levelCount2;
			boolean wideCounts;
			if (version2Marker == 200) {
				levelCount2 = dis.readByte();
				wideCounts = true;
			} else {
				levelCount2 = version2Marker;
				wideCounts = false;
			}

			int[] heads = new int[levelCount2 + 1];
			for (int i = 0; i < heads.length; i++) {
				heads[i] = dis.readInt();
			}

			int entriesCount = (!wideCounts) ? dis.readUnsignedByte() : dis.readShort();
			// Level offsets, one more than the count so the last one marks the section end. With
			// tails {0,100,250,400} and levelIndex 1, the stream skips 100, reads the level's 150
			// bytes, and later skips 400-250=150 to reach the section end.
			int[] tails = new int[entriesCount + 1];
			for (int i = 0; i < tails.length; i++) {
				tails[i] = dis.readInt();
			}

			dis.skip(tails[levelIndex]);

			width = dis.readShort();
			// A width of 9999 is a sentinel: the next shorts are the version and then the real
			// width. Paths and tiles are read only when version exceeds 200.
			if (width == 9999) {
				version = dis.readShort();
				width = dis.readShort();
			}

			height = dis.readShort();

			scaleX = dis.readByte();
			scaleY = dis.readByte();

			// The products are narrowed to short, so values above 32767 wrap.
			pixelWidth = (short) (width * scaleX);
			pixelHeight = (short) (height * scaleY);

			// refIndex later selects the phase block and metaIndex the entry block.
			int refIndex = dis.readByte();
			int metaIndex = dis.readUnsignedByte();
			int chunkCount = width * height;

			cellIds = new short[chunkCount];
			for (int i = 0; i < cellIds.length; i++) {
				cellIds[i] = dis.readShort();
			}

			cellFlags = new byte[width * height];
			dis.read(cellFlags);

			tileTypes = new byte[width * height];
			dis.read(tileTypes);

			if (version > 200) {
				// Each segment is six shorts: [0] is the kind, and [1],[2] are the point; only
				// these three build the Path below.
				pathSegments = new short[dis.readShort()][][];
				for (int i = 0; i < pathSegments.length; i++) {
					pathSegments[i] = new short[dis.readShort()][];
					for (int j = 0; j < pathSegments[i].length; j++) {
						pathSegments[i][j] = new short[6];
						pathSegments[i][j][0] = dis.readShort();
						pathSegments[i][j][1] = dis.readShort();
						pathSegments[i][j][2] = dis.readShort();
						pathSegments[i][j][3] = dis.readShort();
						pathSegments[i][j][4] = dis.readShort();
						pathSegments[i][j][5] = dis.readShort();
					}
				}

				float[] point = new float[2];
				float[] tangent = new float[2];

				pathX = new short[pathSegments.length][];
				pathY = new short[pathSegments.length][];
				paths = new Path[pathSegments.length];

				for (int i = 0; i < pathSegments.length; i++) {
					Path path = new Path();
					paths[i] = path;

					for (int j = 0; j < pathSegments[i].length; j++) {
						// The first segment always moves to its point. Kind 0 draws a line. Kind 1
						// treats its point as a quadratic control and the next segment's point as
						// the end, so j++ consumes that next segment. Other kinds add nothing.
						if (j == 0) {
							path.moveTo(pathSegments[i][j][1], pathSegments[i][j][2]);
						} else if (pathSegments[i][j][0] == 0) {
							path.lineTo(pathSegments[i][j][1], pathSegments[i][j][2]);
						} else if (pathSegments[i][j][0] == 1) {
							path.setLastPoint(pathSegments[i][j - 1][1], pathSegments[i][j - 1][2]);
							path.quadTo(
									pathSegments[i][j][1],
									pathSegments[i][j][2],
									pathSegments[i][j + 1][1],
									pathSegments[i][j + 1][2]);
							j++;
						}
					}

					// sample the path at every unit of length
					PathMeasure pm = new PathMeasure();
					pm.setPath(path, false);

					// One sample per whole unit of length: a length of 12.7 gives 12 points, at
					// distances 0 to 11, with coordinates truncated to short.
					int length = (int) pm.getLength();
					pathX[i] = new short[length];
					pathY[i] = new short[length];

					for (int j = 0; j < length; j++) {
						pm.getPosTan(j, point, tangent);
						pathX[i][j] = (short) point[0];
						pathY[i][j] = (short) point[1];
					}
				}

				// tiles
				{
					this.tileCountX = dis.readShort();
					this.tileCountY = dis.readShort();
					int[] dims = new int[] { this.tileCountX, this.tileCountY };
					// Builds a tileCountX by tileCountY array, indexed [x][y] and read column by
					// column.
					this.tiles = (Tile[][]) Array.newInstance(Tile.class, dims);

					for (int i = 0; i < this.tileCountX; i++) {
						for (int j = 0; j < this.tileCountY; j++) {
							this.tiles[i][j] = new Tile(this);
							// Cells are 10 px squares at grid position (i, j).
							this.tiles[i][j].offsetX = (short) i;
							this.tiles[i][j].offsetY = (short) j;
							this.tiles[i][j].sizeX = 10;
							this.tiles[i][j].sizeY = 10;
							this.tiles[i][j].rawType = dis.readByte();
							this.tiles[i][j].type = this.tiles[i][j].rawType;
						}
					}
				}
			}

			remapTileTypes();
			updateSize();
			// Moves past the remaining levels to the end of the level section, as worked above.
			dis.skip(tails[entriesCount] - tails[levelIndex + 1]);

			// phases
			int phaseCount = dis.readByte() & 0xFF;
			int[] phaseTails = new int[phaseCount + 1];
			for (int i = 0; i < phaseTails.length; i++) {
				phaseTails[i] = dis.readInt();
			}

			dis.skip(phaseTails[refIndex]);

			layerCount = dis.readByte();
			layerIndices = new short[layerCount];
			layerLists = new short[layerCount][];

			for (int i = 0; i < layerCount; i++) {
				this.layerIndices[i] = dis.readShort();
				// mark the chunk as needed
				newMask[this.layerIndices[i] / 64] |= (1L << (this.layerIndices[i] % 64));
			}

			for (int i = 0; i < layerCount; i++) {
				int l = dis.readShort();
				layerLists[i] = new short[l];
				for (int j = 0; j < layerLists[i].length; j++) {
					layerLists[i][j] = dis.readShort();
				}
			}

			// The count is in pairs, so a count of 3 reads 6 shorts.
			spriteIds = new short[dis.readShort() << 1];
			for (int i = 0; i < spriteIds.length; i++) {
				spriteIds[i] = dis.readShort();
			}

			auxIds = new short[dis.readShort() << 1];
			for (int i = 0; i < auxIds.length; i++) {
				auxIds[i] = dis.readShort();
			}

			// entries
			dis.skip(phaseTails[phaseCount] - phaseTails[refIndex + 1]);
			int[] entryTails = new int[dis.readUnsignedByte() + 1];
			for (int i = 0; i < entryTails.length; i++) {
				entryTails[i] = dis.readInt();
			}

			dis.skip(entryTails[metaIndex]);
			dis.readInt();

			// Markers up to 202 store the entry count as a byte, and larger ones as a short.
			int version3Marker = dis.readInt();
			if (version3Marker <= 202) {
				entryCount = dis.readByte();
			} else {
				entryCount = dis.readShort();
			}

			entryIds = new short[entryCount];
			entryLists = new short[entryCount][];

			for (int i = 0; i < entryCount; i++) {
				this.entryIds[i] = dis.readShort();
				newMask[this.entryIds[i] / 64] |= (1L << (this.entryIds[i] % 64));
			}

			for (int i = 0; i < entryCount; i++) {
				int l = dis.readShort();
				entryLists[i] = new short[l];
				for (int j = 0; j < entryLists[i].length; j++) {
					entryLists[i][j] = dis.readShort();
				}
			}

			// blobData
			{
				blobData = new byte[dis.readByte() << 1];
				dis.read(blobData);
			}

			// extraLists
			{
				byte elen = dis.readByte();
				extraLists = new short[elen][];
				for (int i = 0; i < extraLists.length; i++) {
					int len = dis.readByte();
					// Each extra list holds its count byte times four shorts.
					extraLists[i] = new short[len << 2];
					for (int j = 0; j < extraLists[i].length; j++) {
						extraLists[i][j] = dis.readShort();
					}
				}
			}

			AssetLoader.release();
			dis.close();

			// Only chunks marked in newMask are read.
			for (int i = 0; i < Assets.mapChunkCount; i++) {
				if ((newMask[i / 64] & (1L << (i % 64))) != 0) {
					DataInputStream entryStream = AssetLoader.openStream("map/" + i + ".mm");
					chunks[i] = MapChunk.read(entryStream);
					AssetLoader.release();
				}
			}
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Clears the grid, id arrays and counts, and releases and nulls each loaded chunk. It leaves
	 * tiles, paths, pathSegments, stride and version as they are.
	 */
	public final void reset() {
		this.pathX = null;
		this.pathY = null;
		this.width = 0;
		this.height = 0;
		this.cellIds = null;
		this.cellFlags = null;
		this.tileTypes = null;
		this.layerIndices = null;
		this.spriteIds = null;
		this.auxIds = null;
		this.layerCount = 0;
		this.entryIds = null;
		this.blobData = null;
		this.extraLists = null;
		this.entryCount = 0;

		for (int i = 0; i < chunks.length; i++) {
			if (chunks[i] != null) {
				chunks[i].release();
				chunks[i] = null;
			}
		}
	}

	private TileMap() {
	}
}
