package app.input;

/**
 * Key state of the game keys, as bits: 0x8000 back, 0x4000 fire, 0x2000 right soft key, 0x1000
 * left soft key. The view records presses and releases; a press stays visible to isPressed until
 * clear(), so a key that goes down and up between two frames is still seen.
 */
public final class Input {
    private static int held;
    private static int latched;

    public static void init() {
        clear();
    }

    public static synchronized void keyDown(int code) {
        held |= code;
        latched |= code;
    }

    public static synchronized void keyUp(int code) {
        held &= ~code;
    }

    /** True when any key of mask is held or was pressed since the last clear(). */
    public static synchronized boolean isPressed(int mask) {
        return ((held | latched) & mask) != 0;
    }

    /** Forgets the presses seen so far; keys still held stay held. */
    public static synchronized void clear() {
        latched = 0;
    }
}
