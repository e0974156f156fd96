package com.valvotia.animation;

import app.game.Assets;
import app.game.MathUtil;
import app.sound.SoundManager;
import com.valvotia.graphics.MapChunk;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One animation sheet: actions made of timed entries, each entry showing a frame, each frame
 * made of modules that are elements of image chunks (MapChunk). AnimatedActor plays it.
 *
 * Animations are read by id from an archive (animation.bin for the game, the atlas's archive for
 * the UI). All numbers are big-endian, as DataInputStream reads them.
 * <pre>
 * archive:
 *   short version                  Animation.version: from 202 six attribute bytes per entry,
 *                                  from 203 a sound per entry (before 202 the attributes are
 *                                  the nibbles of the entry's second short)
 *   short count                    ids 0..count-1
 *   count x int offset             of the id's record from the start of the file; 0 = none
 *   short stageCount               stages 0..stageCount-1
 *   stageCount x { short n; n x short id }   the ids a stage loads (collectIds)
 *   records
 * record:
 *   short A                        actions
 *   A x { short entries; short motion }      entries of the action (they follow one another),
 *                                  index of its motion record
 *   short E                        entries of all actions
 *   E x { short frame | duration << 10; short key }   frame below 1024, duration (ticks of
 *                                  3 counts) below 32; key: nonzero = key entry (sound, hit)
 *   version >= 202: six times E bytes        attributes 1 to 6 of each entry
 *   version >= 203: E x short sound          254 = none
 *   short F                        frames
 *   F x { short modules; ubyte body box; ubyte attack box }   modules follow one another
 *   short M                        modules
 *   M x { short ref; byte transform 0..7; short dx; short dy }   ref below 1024
 *   short R                        references
 *   R x { short chunk id; short element }    the chunk is the file map/&lt;chunk id&gt;.mm
 *   short B1; B1 x 4 short         body boxes (left, top, right, bottom)
 *   short B2; B2 x 4 short         attack boxes
 *   short C; C x 5 byte            motion records (velocity x, y, acceleration x, y, spare)
 *   byte P                         parts
 *   P x { short base chunk; byte n; n x short variant chunk; short default selector }
 * </pre>
 */
public final class Animation {

    public static int version;
    /** Part images by chunk id, shared by all animations (AnimatedActor.raster fills it). */
    public static MapChunk[] loadedParts;

    private static MapChunk[] chunks;
    private static boolean keepOpen;
    private static String archiveName;
    private static byte[] archive;

    public short[] actionOffsets;
    public short[] frameCounts;
    public short[] colorIndices;
    public short[] frameData;
    public byte[] attrLow;
    public byte[] attrHigh;
    public byte[] attrThird;
    public byte[] attrFourth;
    public byte[] attrFifth;
    public byte[] attrSixth;
    public short[] frameSounds;
    public short[] moduleCounts;
    public short[] moduleStarts;
    public byte[] boxIndices;
    public int[] moduleInfo;
    public short[] moduleOffsets;
    public int[] moduleRefs;
    public short[] primaryBoxes;
    public short[] secondaryBoxes;
    public byte[] colors;
    public int partCount;
    public short[] baseParts;
    public short[][] partVariants;
    public short[] defaultParts;
    public short[] currentParts;

    /** The chunk table that getChunk reads; callers swap it around their draws. */
    public static MapChunk[] getChunks() {
        return chunks;
    }

    public static void setChunks(MapChunk[] table) {
        chunks = table;
    }

    /** Keeps the archive in memory until endLoad, for several loads in a row. */
    public static void beginLoad() {
        keepOpen = true;
    }

    public static void endLoad() {
        keepOpen = false;
        archive = null;
        archiveName = null;
    }

    /**
     * Reads the animations ids from the archive file into dest[id], loads into chunks[id] each
     * image chunk they use that is not there yet, and requests their frame sounds (SoundManager).
     */
    public static void load(String file, int[] ids, Animation[] dest, MapChunk[] chunks) {
        try {
            byte[] data = openArchive(file);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            version = in.readShort();
            int count = in.readShort();
            int[] offsets = new int[count];
            for (int i = 0; i < count; i++) {
                offsets[i] = in.readInt();
            }
            for (int i = 0; i < ids.length; i++) {
                int id = ids[i];
                if (id < 0 || id >= count || offsets[id] <= 0) {
                    System.out.println("Animation.load: no animation " + id + " in " + file);
                    continue;
                }
                Animation anim = read(new DataInputStream(new ByteArrayInputStream(data, offsets[id], data.length - offsets[id])));
                dest[id] = anim;
                for (int s = 0; anim.frameSounds != null && s < anim.frameSounds.length; s++) {
                    if (anim.frameSounds[s] != 254) {
                        SoundManager.requestSound(anim.frameSounds[s]);
                    }
                }
                for (int r = 0; r < anim.moduleRefs.length; r++) {
                    int chunkId = anim.moduleRefs[r] >> 16 & 0xFFFF;
                    if (chunks[chunkId] == null) {
                        chunks[chunkId] = readChunk(chunkId);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (!keepOpen) {
                endLoad();
            }
        }
    }

    /**
     * Drops the animations ids from anims, and releases the chunks that no animation left in anims
     * uses.
     */
    public static void release(int[] ids, Animation[] anims, MapChunk[] chunks) {
        for (int i = 0; i < ids.length; i++) {
            anims[ids[i]] = null;
        }
        boolean[] used = new boolean[chunks.length];
        for (int i = 0; i < anims.length; i++) {
            if (anims[i] != null) {
                for (int r = 0; r < anims[i].moduleRefs.length; r++) {
                    used[anims[i].moduleRefs[r] >> 16 & 0xFFFF] = true;
                }
            }
        }
        for (int i = 0; i < chunks.length; i++) {
            if (chunks[i] != null && !used[i]) {
                chunks[i].release();
                chunks[i] = null;
            }
        }
    }

    /** The animation ids that stage needs, from the stage table of animation.bin. */
    public static int[] collectIds(int stage) {
        int[] ids = new int[0];
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(openArchive("animation.bin")));
            version = in.readShort();
            int count = in.readShort();
            in.skipBytes(count * 4);
            int stageCount = in.readShort();
            for (int s = 0; s < stageCount && s <= stage; s++) {
                int n = in.readShort();
                if (s == stage) {
                    ids = new int[n];
                    for (int i = 0; i < n; i++) {
                        ids[i] = in.readShort();
                    }
                } else {
                    in.skipBytes(n * 2);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (!keepOpen) {
                endLoad();
            }
        }
        return ids;
    }

    /** Reads the part image id into Assets.partResources[id]. */
    public static void loadPart(short id) {
        Assets.partResources[id] = readChunk(id);
    }

    /**
     * The chunk chunkId of the current table; when a part shows a variant in place of that chunk,
     * the variant's image.
     */
    public MapChunk getChunk(int chunkId) {
        for (int i = 0; i < partCount; i++) {
            if (baseParts[i] == chunkId && currentParts[i] != chunkId && loadedParts[currentParts[i]] != null) {
                return loadedParts[currentParts[i]];
            }
        }
        return chunks[chunkId];
    }

    private static byte[] openArchive(String file) throws IOException {
        if (archive == null || !file.equals(archiveName)) {
            InputStream in = MathUtil.openStream(file);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n = in.read(buf); n > 0; n = in.read(buf)) {
                    out.write(buf, 0, n);
                }
                archive = out.toByteArray();
                archiveName = file;
            } finally {
                in.close();
            }
        }
        return archive;
    }

    /** Reads map/id.mm; null when it cannot be read. */
    private static MapChunk readChunk(int id) {
        try {
            DataInputStream in = new DataInputStream(MathUtil.openStream("map/" + id + ".mm"));
            try {
                return MapChunk.read(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static Animation read(DataInputStream in) throws IOException {
        Animation a = new Animation();
        int actions = in.readShort();
        a.actionOffsets = new short[actions];
        a.frameCounts = new short[actions];
        a.colorIndices = new short[actions];
        int entries = 0;
        for (int i = 0; i < actions; i++) {
            a.actionOffsets[i] = (short) (entries << 1);
            a.frameCounts[i] = in.readShort();
            a.colorIndices[i] = in.readShort();
            entries += a.frameCounts[i];
        }

        int e = in.readShort();
        a.frameData = new short[e << 1];
        for (int i = 0; i < a.frameData.length; i++) {
            a.frameData[i] = in.readShort();
        }
        // Older data has no attribute bytes; zeros keep isVisible's test on the key short alone.
        a.attrLow = new byte[e];
        a.attrHigh = new byte[e];
        a.attrThird = new byte[e];
        a.attrFourth = new byte[e];
        a.attrFifth = new byte[e];
        a.attrSixth = new byte[e];
        if (version >= 202) {
            in.readFully(a.attrLow);
            in.readFully(a.attrHigh);
            in.readFully(a.attrThird);
            in.readFully(a.attrFourth);
            in.readFully(a.attrFifth);
            in.readFully(a.attrSixth);
        }
        if (version >= 203) {
            a.frameSounds = new short[e];
            for (int i = 0; i < e; i++) {
                a.frameSounds[i] = in.readShort();
            }
        }

        int frames = in.readShort();
        a.moduleCounts = new short[frames];
        a.moduleStarts = new short[frames];
        a.boxIndices = new byte[frames << 1];
        int modules = 0;
        for (int i = 0; i < frames; i++) {
            a.moduleStarts[i] = (short) modules;
            a.moduleCounts[i] = in.readShort();
            a.boxIndices[i << 1] = in.readByte();
            a.boxIndices[(i << 1) + 1] = in.readByte();
            modules += a.moduleCounts[i];
        }

        int m = in.readShort();
        a.moduleInfo = new int[m];
        a.moduleOffsets = new short[m << 1];
        for (int i = 0; i < m; i++) {
            int ref = in.readShort();
            int transform = in.readByte();
            a.moduleInfo[i] = (transform & 0x7) << 28 | (ref & 0x3FF) << 18;
            a.moduleOffsets[i << 1] = in.readShort();
            a.moduleOffsets[(i << 1) + 1] = in.readShort();
        }

        int r = in.readShort();
        a.moduleRefs = new int[r];
        for (int i = 0; i < r; i++) {
            int chunk = in.readUnsignedShort();
            a.moduleRefs[i] = chunk << 16 | in.readUnsignedShort();
        }

        a.primaryBoxes = readShorts(in, in.readShort() << 2);
        a.secondaryBoxes = readShorts(in, in.readShort() << 2);
        a.colors = new byte[in.readShort() * 5];
        in.readFully(a.colors);

        a.partCount = in.readByte();
        a.baseParts = new short[a.partCount];
        a.partVariants = new short[a.partCount][];
        a.defaultParts = new short[a.partCount];
        for (int i = 0; i < a.partCount; i++) {
            a.baseParts[i] = in.readShort();
            a.partVariants[i] = readShorts(in, in.readByte());
            a.defaultParts[i] = in.readShort();
        }
        a.currentParts = a.baseParts.clone();
        if (loadedParts == null) {
            loadedParts = new MapChunk[Assets.partResources.length];
        }
        return a;
    }

    private static short[] readShorts(DataInputStream in, int n) throws IOException {
        short[] values = new short[n];
        for (int i = 0; i < n; i++) {
            values[i] = in.readShort();
        }
        return values;
    }
}
