/*
 * Keeps the camera's top-left corner in camX/camY for an 800x480 screen, treating
 * viewWidth/viewHeight as the point the screen should be centred on. moveCamera clamps that target
 * to the optional limits and to the map size. It then either jumps there or eases partway, and
 * refreshes the bounds box other code reads.
 */
package app.screen;

import app.game.GameScreen;
import app.battle.Sprite;

public final class Camera2 {
    private static Sprite cameraFollow;
    public static int viewWidth = 400;
    public static int viewHeight = 240;
    public static boolean boundsEnabled;
    public static int camX;
    public static int camY;
    public static short[] bounds = new short[4];
    public static short[] limits = new short[4];

    public static Sprite getCameraFollow() {
        return cameraFollow;
    }

    public static void moveCamera(boolean smooth) {
        int stepY = 30;
        // The target corner is the centre minus half the screen, for example centre (600, 300)
        // gives corner (200, 60).
        int targetX = viewWidth - 400;
        int targetY = viewHeight - 240;
        if (boundsEnabled) {
            if (boundsEnabled) {
                if (targetX < limits[0]) {
                    targetX = limits[0];
                }

                if (targetX >= limits[2] - 800) {
                    targetX = limits[2] - 800 - 1;
                }

                if (targetY < limits[1]) {
                    targetY = limits[1];
                }

                if (targetY >= limits[3] - 480) {
                    targetY = limits[3] - 480 - 1;
                }
            }

            if (targetX < 0) {
                targetX = 0;
            }

            // The map clamp runs last, so the map size wins over limits; with a map 1000 pixels
            // wide, targetX can be at most 1000 - 800 - 1 = 199.
            if (targetX >= GameScreen.hud2.map.pixelWidth - 800) {
                targetX = GameScreen.hud2.map.pixelWidth - 800 - 1;
            }

            if (targetY < 0) {
                targetY = 0;
            }

            if (targetY >= GameScreen.hud2.map.pixelHeight - 480) {
                targetY = GameScreen.hud2.map.pixelHeight - 480 - 1;
            }
        } else {
            if (targetX < 0) {
                targetX = 0;
            }

            if (targetX >= GameScreen.hud2.map.pixelWidth - 800) {
                targetX = GameScreen.hud2.map.pixelWidth - 800 - 1;
            }

            if (targetY < 0) {
                targetY = 0;
            }

            if (targetY >= GameScreen.hud2.map.pixelHeight - 480) {
                targetY = GameScreen.hud2.map.pixelHeight - 480 - 1;
            }
        }

        if (smooth) {
            // Move halfway toward the target, limiting the longer axis to 30 pixels.
            int dx = targetX - camX;
            int dy = targetY - camY;
            int absX = dx >= 0 ? dx : -dx;
            int absY = dy >= 0 ? dy : -dy;
            if (absX > absY) {
                if (absX > 30) {
                    int slope = (dy << 8) / dx;
                    if (dx > 0) {
                        dx = 30;
                    } else {
                        dx = -30;
                    }

                    stepY = dx * slope >> 8;
                } else {
                    stepY = dy;
                }
            } else if (absX < absY && absY > 30) {
                int slope = (dx << 8) / dy;
                if (dy <= 0) {
                    stepY = -30;
                }

                dx = stepY * slope >> 8;
            } else {
                stepY = dy;
            }

            int startX = camX;
            camX = dx / 2 + startX;
            camY += stepY / 2;
        } else {
            // An instant move also rewrites the centre from the clamped corner, so a clamped
            // target becomes the stored centre.
            camX = targetX;
            camY = targetY;
            viewWidth = targetX + 400;
            viewHeight = targetY + 240;
        }

        bounds[0] = (short)camX;
        bounds[1] = (short)camY;
        bounds[2] = (short)(camX + 800);
        bounds[3] = (short)(camY + 480);
    }

    public static int getViewWidth() {
        return viewWidth;
    }

    public static int getViewHeight() {
        return viewHeight;
    }

    public static void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    public static void setFollowTarget(Sprite follow) {
        cameraFollow = follow;
    }
}
