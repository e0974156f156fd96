package com.valvotia.ui;

import app.game.Assets;
import app.game.MathUtil;
import com.valvotia.animation.Animation;
import com.valvotia.graphics.MapChunk;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The UI layout: rectangles and animation references by page (a screen or panel) and element,
 * and the UI animations with their chunk table. The layout is the asset atlas.bin (big-endian,
 * as DataInputStream reads it):
 * <pre>
 *   short animationCount           size of animations: the ids of ui_animation.bin
 *   short pageCount
 *   pageCount x { short n; n x element }
 *   element: short x, y, w, h      the rectangle
 *            short animation       index into animations, -1 = none
 *            short action          action to play, -1 = show the fixed frame
 *            short frame           the fixed frame, -1 = none
 *            short param           a number the screen uses (an item id, a value to show)
 *            short group           the tab of an element of the talent page
 *   short residentCount; residentCount x short animation   loaded by loadPages
 * </pre>
 * The UI animations are read from ui_animation.bin, in the format of animation.bin (Animation).
 */
public final class Atlas {

    private static final String ANIMATIONS = "ui_animation.bin";
    private static final int TALENT_PAGE = 8;

    /** Element records by page: layout[page][element] = {x, y, w, h, animation, action, frame, param, group}. */
    public static short[][][] layout;
    public static Animation[] animations;
    public static MapChunk[] chunks;
    private static int[] resident;

    public static void load() {
        try {
            DataInputStream in = new DataInputStream(MathUtil.openStream("atlas.bin"));
            try {
                animations = new Animation[in.readShort()];
                chunks = new MapChunk[Assets.chunkCount];
                layout = new short[in.readShort()][][];
                for (int p = 0; p < layout.length; p++) {
                    layout[p] = new short[in.readShort()][9];
                    for (int e = 0; e < layout[p].length; e++) {
                        for (int f = 0; f < 9; f++) {
                            layout[p][e][f] = in.readShort();
                        }
                    }
                }
                resident = new int[in.readShort()];
                for (int i = 0; i < resident.length; i++) {
                    resident[i] = in.readShort();
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Loads the UI animations that stay loaded. */
    public static void loadPages() {
        Animation.load(ANIMATIONS, resident, animations, chunks);
    }

    /** Loads UI animation index (on top of the resident ones). */
    public static void loadGroup(int index) {
        Animation.load(ANIMATIONS, new int[]{index}, animations, chunks);
    }

    /** Drops UI animation index and the chunks that only it used. */
    public static void deactivate(int index) {
        Animation.release(new int[]{index}, animations, chunks);
    }

    /** {x, y, w, h} of the element. */
    public static short[] getFrameRect(int page, int element) {
        short[] e = layout[page][element];
        return new short[]{e[0], e[1], e[2], e[3]};
    }

    public static int getAnimationIndex(int page, int element) {
        return layout[page][element][4];
    }

    public static int getActionIndex(int page, int element) {
        return layout[page][element][5];
    }

    public static int getFrameIndex(int page, int element) {
        return layout[page][element][6];
    }

    public static short lookup(int page, int element) {
        return layout[page][element][7];
    }

    /** The tab (1 to 4) of an element of the talent page. */
    public static int categoryOf(int element) {
        return layout[TALENT_PAGE][element][8];
    }
}
