package com.valvotia.animation;

import wp.display.PaintCanvas;

/**
 * An AnimatedActor that keeps its draw position: callers set the position, advance it with
 * updateFrame and draw it there. Direction -1 (setDirection) draws it mirrored.
 */
public final class Animation2 extends AnimatedActor {

    private int x;
    private int y;
    /** Opacity of later draws: 0 hides the animation, 255 (the default) draws it normally. */
    private int alpha = 255;

    public Animation2() {
    }

    public Animation2(Animation data) {
        super(data);
    }

    public Animation2(Animation data, int x, int y) {
        super(data);
        setPosition(x, y);
    }

    /** Starts on the given action, e.g. the style of a number pop-up. */
    public Animation2(Animation data, int x, int y, int action) {
        this(data, x, y);
        setAction(action);
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    /** Draws the current entry of the current action at the position. */
    public void draw(PaintCanvas g) {
        if (alpha == 0) {
            return;
        }
        raster(g, actionId, cellStreamIndex, x, y, flip == -1, null);
    }

    /** Draws frame frameId at the position, without sound or parts. */
    public void drawFrame(PaintCanvas g, int frameId) {
        drawSequence(g, frameId, x, y, flip == -1);
    }

    /** The frame id that the current entry shows. */
    public int getFrame() {
        return data.frameData[data.actionOffsets[actionId] + (cellStreamIndex << 1)] & 0x3FF;
    }

    /** Copies box 1 (body) or box 2 (attack) of the current entry into dst[0..3]. */
    public void copyBox(int which, short[] dst) {
        System.arraycopy(cells, which == 1 ? 0 : 4, dst, 0, 4);
    }

    /** True on the first tick of a key entry, when raster plays its sound. */
    public boolean isHitFrame() {
        return isVisible(actionId, cellStreamIndex) && getFrameTimer() == 0;
    }
}
