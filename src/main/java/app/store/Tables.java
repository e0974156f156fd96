/*
 * Static shared tables. The static block allocates byteGrid as 2x44 bytes, two flags and four
 * counters; shortsA, shortsB and intGrid stay null until they are assigned.
 */
package app.store;

/**
 * Global data tables.
 */
public final class Tables {
    public static short[] shortsA;
    public static short[] shortsB;
    public static int[][] intGrid;
    public static final byte[][] pairTable = {{2, 3}, {4, 5}};
    public static byte[][] byteGrid;
    /** Flag table. */
    public static boolean[] flags;
    /** Counter table. */
    public static int[] counters;

    static {
        byteGrid = new byte[2][44];
        flags = new boolean[2];
        counters = new int[4];
    }
}
