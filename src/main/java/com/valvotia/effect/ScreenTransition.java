/*
 * Draws a screen transition on an 800 by 480 canvas as a 20 by 15 grid of 40 by 32 cells. start
 * sets the flags and the type, and each render call then draws one step while bit value 2 of
 * effectFlags is set.
 */
package com.valvotia.effect;

import wp.display.PaintCanvas;

/**
 * 场景过渡类
 */
public final class ScreenTransition {
    public static int effectFlags;
    private static int effectStep = 0;
    public static byte effectType;

    public static void render(PaintCanvas canvas) {
        canvas.clipToRect(0, 0, 800, 480);
        if (!isActive()) {
            return;
        }
        switch (effectType) {
            default:
                break;
            case 0:
                if (renderTransition(canvas, false)) {
                    // -3 clears bit value 2, so the shrinking transition turns itself off once it
                    // is done.
                    effectFlags &= -3;
                }
                break;
            case 1:
                renderTransition(canvas, true);
                break;
        }
    }

    /**
     * 开始播放场景过渡动画
     */
    public static void start(short flags, byte type) {
        effectFlags |= flags;
        effectType = type;
        if (isActive()) {
            // The step restarts only when the active bit is set after the flags are merged.
            effectStep = 0;
        }
    }

    /**
     * 是否正在播放场景过渡动画
     */
    private static boolean isActive() {
        return (effectFlags & 2) != 0;
    }

    private final static boolean renderTransition(PaintCanvas canvas, boolean growing) {
        int offsetX;
        int offsetY;
        int width;
        int height;
        canvas.setColor(0);
        if (growing) {
            offsetX = 20 - effectStep * 1;
            offsetY = 16 - effectStep * 1;
            width = effectStep * 2 * 1;
            height = effectStep * 2 * 1;
            // Cells grow by 2 pixels a step around the cell centre; at step 20 both offsets are at
            // most 0 and the whole screen is filled. render ignores this result, so the full fill
            // repeats for as long as the transition is active.
            if (offsetX <= 0 && offsetY <= 0) {
                canvas.fillRect(0, 0, 800, 480);
                return true;
            }
        } else {
            offsetX = effectStep * 1;
            offsetY = effectStep * 1;
            // Cells shrink by 2 pixels a step; height reaches 0 at step 16 but width is still 8,
            // and the transition ends at step 20, when width also reaches 0.
            width = 40 - effectStep * 2 * 1;
            height = 32 - effectStep * 2 * 1;
            if (width <= 0 && height <= 0) {
                return true;
            }
        }
        for (int row = 0; row < 15; row++) {
            for (int col = 0; col < 20; col++) {
                canvas.fillRect(col * 40 + offsetX, row * 32 + offsetY, width, height);
            }
        }
        effectStep += 1;
        canvas.clipToRect(0, 0, 800, 480);
        return false;
    }
}
