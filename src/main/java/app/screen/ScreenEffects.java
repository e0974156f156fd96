/*
 * Draws full-screen overlays over the 800x480 screen from renderEffects, each switched on by a
 * value in the 19-entry slots array, and drives camera shake and lift through Camera2. The curtain
 * bars step through modes set by setMode, which chain into one another when a count ends. Fades
 * step an alpha value once per drawn frame. Motes are stored as rows of nine ints paired with one
 * Animation2 each, and the whole set is rebuilt once every mote has gone. All state is static and
 * shared, so only one instance of each effect runs at a time.
 */
package app.screen;

import app.game.GameScreen;
import app.game.MathUtil;

import com.valvotia.graphics.MapChunk;
import com.valvotia.animation.Animation;
import com.valvotia.animation.Animation2;
import com.valvotia.ui.Atlas;

import java.lang.reflect.Array;
import java.util.Random;

import wp.display.PaintCanvas;

/**
 * Static screen overlays: slot 5 (setSlot) draws flakes, 8 curtains, 10 a fade and 15 drifting
 * motes.
 */
public final class ScreenEffects {
    public static byte fadeDirection;
    public static int curtainStep;
    public static int curtainMode;
    public static int fadeTicks;
    public static int fadeSpeed;
    public static int fadeX;
    public static int fadeY;
    public static int fadeWidth = 800;
    public static int fadeHeight = 480;
    public static int[] effects;
    public static boolean visible;
    public static int tick;
    public static int blinkTimer;
    public static int spawnDelay;
    public static int spawnInterval;
    public static int verticalJitter;
    public static int horizontalJitter;
    public static int waveSize;
    public static int waveCount;
    // Each mote row: x, y, x speed, y speed, frame, frame delay, frame counter, action, state (0 waiting, 1 flying, 2 gone).
    public static int[][] motes;
    public static Animation2[] moteAnims;
    static int curtainTopBase;
    static int curtainBottomBase;
    static int maxParticles = 120;
    private static int[] flakeX = new int[120];
    private static int[] flakeY = new int[maxParticles];
    private static int[] flakeExtra = new int[maxParticles];
    private static int[] flakeDrift = new int[maxParticles];
    private static byte[] flakeShape = new byte[maxParticles];
    private static int windDrift;
    private static int windTimer;
    private static boolean flakesReady = false;
    private static boolean cleared = false;
    static boolean windEnabled = true;
    static int flakeStep = 1;
    static int flakeOffset = 0;
    static int flakeRange = 10;
    static int flakeLayers = 3;
    static int windBaseTime = 20;
    private static int shakeAmount;
    private static int shakeFrames;
    private static int liftFrames;
    public static int pendingMode = -1;
    private static int fadeAlpha;
    private static int fadeColor;
    private static int[] fadeCornersX = new int[]{0, 800, 800, 0};
    private static int[] fadeCornersY = new int[]{0, 0, 480, 480};
    private static boolean fading;
    /**
     * Indexed by slot number; setSlot ignores indices outside 0 to 18, and renderEffects reads
     * entries 5, 8, 10 and 15.
     */
    private static int[] slots = new int[19];

    /**
     * Shake alternates direction by frame parity, so an even number of frames returns the camera
     * to where it started.
     */
    public static void updateShake() {
        if (shakeFrames > 0) {
            if ((shakeFrames & 1) == 0) {
                Camera2.camX += shakeAmount;
                Camera2.camY += shakeAmount;
            } else {
                Camera2.camX -= shakeAmount;
                Camera2.camY -= shakeAmount;
            }

            --shakeFrames;
        }

        // Lift moves the camera up by 4, 2 and 1 pixels on counts 2, 1 and 0; larger counts only
        // count down.
        if (liftFrames >= 0) {
            switch(liftFrames) {
            case 0:
                --Camera2.camY;
                break;
            case 1:
                Camera2.camY -= 2;
                break;
            case 2:
                Camera2.camY -= 4;
            }

            --liftFrames;
        }

    }

    /**
     * Direction 1 raises alpha from 0, and any other value lowers it from 255; at 35 per frame a
     * fade-in reaches 255 after 8 frames. This method does not turn on slot 10.
     */
    public static void startFade(byte direction) {
        if (direction == 1) {
            fadeAlpha = 0;
        } else {
            fadeAlpha = 255;
        }

        fadeDirection = direction;
        fadeTicks = 0;
        fadeSpeed = 35;
        fading = true;
    }

    public static void startTimedFade(byte direction, int duration) {
        if (direction == 1) {
            fadeAlpha = 0;
        } else {
            fadeAlpha = 255;
        }

        fadeDirection = direction;
        fadeTicks = 0;
        // 17850 is 255 * 70, so duration is in the same units that setShake divides by 70; 700
        // gives a step of 25, which reaches 255 in 11 frames. Duration must be non-zero.
        fadeSpeed = 17850 / duration;
        setSlot(1, 10);
    }

    /**
     * Modes 1 and 5 count curtainStep down from 18 and modes 2 and 4 count it up from 0, with
     * transitions handled in renderEffects; mode 3 turns slot 8 off.
     */
    public static void setMode(int mode) {
        if (mode == 1) {
            curtainStep = 18;
            curtainMode = 1;
            setSlot(1, 8);
        } else if (mode == 2) {
            curtainMode = 2;
            curtainStep = 0;
            setSlot(1, 8);
        } else if (mode == 4) {
            curtainTopBase = 0;
            curtainBottomBase = 0;
            curtainMode = 4;
            curtainStep = 0;
            setSlot(1, 8);
        } else if (mode == 5) {
            curtainTopBase = 60;
            curtainBottomBase = 60;
            curtainMode = 5;
            curtainStep = 18;
            setSlot(1, 8);
        } else if (mode == 0) {
            curtainStep = 0;
            curtainTopBase = 60;
            curtainBottomBase = 60;
            curtainMode = 0;
            setSlot(1, 8);
        } else if (mode == 3) {
            curtainMode = 3;
            curtainTopBase = 0;
            curtainBottomBase = 0;
            curtainStep = 0;
            setSlot(0, 8);
        } else if (mode == 6) {
            // Mode 6 snapshots graphics2 and leaves slot 8 on, but draws no bars.
            MathUtil.snapshot(GameScreen.graphics2);
            curtainMode = 6;
        }

    }

    public static void setShake(int amount, int duration) {
        if (amount != 0) {
            shakeAmount = amount;
        }

        if (duration != 0) {
            // Duration is divided by 70, so 700 gives 10 shake frames and values under 70 give
            // none; a zero amount or duration keeps the previous value.
            shakeFrames = duration / 70;
        }

    }

    /**
     * Rebuilds every mote row and animation, dropping any motes still in flight.
     */
    private static void initMotes(int count, int interval, int drift, int jitter) {
        int[] dimensions = new int[]{count, 9};
        motes = (int[][])Array.newInstance(Integer.TYPE, dimensions);
        moteAnims = new Animation2[count];

        for(int index = 0; index < count; ++index) {
            moteAnims[index] = new Animation2(Atlas.animations[15]);
        }

        verticalJitter = drift;
        spawnInterval = interval;
        horizontalJitter = jitter;
        waveSize = 5;
        waveCount = 0;

        // Each mote starts on the top edge at x of 800 minus a random offset, or just off the
        // right edge at x 810, and moves left and down; only row 0 starts flying, and the rest
        // wait for updateSprites.
        for(int index = 0; index < motes.length; ++index) {
            if (MathUtil.randomInt(0, 2) == 1) {
                motes[index][0] = 800 - MathUtil.randomInt(0, 400);
                motes[index][1] = 0;
            } else {
                motes[index][0] = 810;
                motes[index][1] = MathUtil.randomInt(0, 480);
            }

            motes[index][2] = -(MathUtil.randomInt(0, 5) + 10);
            motes[index][3] = 5;
            motes[index][8] = index != 0 ? 0 : 1;
            motes[index][4] = 0;
            motes[index][6] = 0;
            motes[index][5] = MathUtil.randomInt(0, 3) + 1;
            if (MathUtil.randomInt(0, 4) == 0) {
                motes[index][7] = 1;
            } else {
                motes[index][7] = 0;
            }
        }

    }

    public static void renderEffects(PaintCanvas canvas) {
        if (slots[5] > 0) {
            int originX = Camera2.camX;
            int originY = Camera2.camY;
            canvas.clipToRect(0, 0, 800, 480);
            Random random = new Random();
            // The first active frame only places flakes and draws nothing. Java's % keeps the
            // sign, so positions spread to either side of the camera and drifts are -1, 0 or 1.
            if (!flakesReady) {
                for(int index = 0; index < maxParticles; ++index) {
                    flakeX[index] = random.nextInt() % 100 * 800 / 100 + originX;
                    flakeY[index] = random.nextInt() % 100 * 480 / 100 + originY;
                    flakeDrift[index] = random.nextInt() % 2;
                    flakeShape[index] = (byte)(random.nextInt() % 2);
                }

                flakesReady = true;
            } else {
                canvas.resetColor();
                if (windEnabled) {
                    if (windTimer > 1) {
                        --windTimer;
                    } else {
                        // The timer resets to windBaseTime plus a value from -7 to 7; the loop
                        // retries until the shared wind is -1 or 1.
                        windTimer = windBaseTime + random.nextInt() % 8;
                        // Pick a non-zero wind direction.
                        while((windDrift = random.nextInt() % 2) == 0) {
                        }
                    }
                }

                for(int index = 0; index < maxParticles; ++index) {
                    if (windEnabled) {
                        flakeX[index] += flakeDrift[index];
                        ++flakeY[index];
                        // Wrap flakes around the visible screen.
                        flakeX[index] = (flakeX[index] - originX + 800) % 800 + originX;
                        flakeY[index] = (flakeY[index] - originY + 480) % 480 + originY;
                        if (windTimer <= 1) {
                            // Remainders of -9, -8 or -7, about 15% of draws, give a flake its own
                            // non-zero drift, and the rest follow the shared wind.
                            if (random.nextInt() % 10 < -6) {
                                do {
                                    flakeDrift[index] = random.nextInt() % 2;
                                } while(flakeDrift[index] == 0);
                            } else {
                                flakeDrift[index] = windDrift;
                            }
                        }
                    }

                    // A non-zero shape draws an outline whose corners coincide, and zero draws a
                    // 1x1 rectangle.
                    if (flakeShape[index] != 0) {
                        canvas.drawRectOutline(flakeX[index] - originX, flakeY[index] - originY, flakeX[index] - originX, flakeY[index] - originY);
                    } else {
                        canvas.drawRectKeepStyle(flakeX[index] - originX, flakeY[index] - originY, 1, 1);
                    }
                }
            }
        }

        if (slots[8] > 0) {
            if (curtainMode == 1) {
                // Modes 1 and 5 close by switching to mode 3, which turns the curtains off; mode 2
                // ends in mode 6, and mode 4 settles into mode 0.
                --curtainStep;
                if (curtainStep < 0) {
                    curtainStep = 0;
                    setMode(3);
                }
            } else if (curtainMode == 2) {
                ++curtainStep;
                if (curtainStep > 18) {
                    curtainStep = 18;
                    setMode(6);
                }
            } else if (curtainMode == 4) {
                ++curtainStep;
                if (curtainStep > 18) {
                    curtainStep = 18;
                    setMode(0);
                }
            } else if (curtainMode == 5) {
                --curtainStep;
                if (curtainStep < 0) {
                    curtainStep = 0;
                    setMode(3);
                }
            } else if (curtainMode == 0) {
                curtainStep = 0;
            }

            if (curtainMode != 3) {
                int topHeight;
                int bottomHeight;
                if (curtainMode != 2 && curtainMode != 1 && curtainMode != 0) {
                    if (curtainMode == 4 || curtainMode == 5) {
                        // Modes 4 and 5 scale the bars from 0 to 60 pixels, so step 9 gives 30.
                        bottomHeight = curtainStep * 60 / 18;
                        topHeight = bottomHeight;
                    } else {
                        bottomHeight = 0;
                        topHeight = 0;
                    }
                } else {
                    int step;
                    if (curtainStep > 18) {
                        step = 18;
                    } else {
                        step = curtainStep;
                    }

                    // Bars grow from the base to 241 pixels each, so at step 18 the two meet and
                    // cover the screen; with base 60 and step 9 each bar is 60 + 181 * 9 / 18 =
                    // 150 pixels.
                    topHeight = curtainTopBase + (240 - curtainTopBase + 1) * step / 18;
                    int bottomBase = curtainBottomBase;
                    bottomHeight = step * (240 - curtainBottomBase + 1) / 18 + bottomBase;
                }

                canvas.clipToRect(0, 0, 800, 480);
                canvas.setColor(0);
                canvas.fillRect(0, 0, 800, topHeight);
                canvas.fillRect(0, 480 - bottomHeight, 800, bottomHeight);
            }
        }

        if (slots[10] > 0) {
            drawFade(canvas, fadeX, fadeY, fadeWidth, fadeHeight);
        }

        if (slots[15] > 0) {
            MapChunk[] savedChunks = Animation.getChunks();
            Animation.setChunks(Atlas.chunks);
            // Motes are drawn before they move, so each frame shows the previous positions. Once
            // every mote is gone, a new set starts with random count, interval and jitter.
            drawSprites(canvas);
            updateSprites();
            if (allDone()) {
                initMotes(MathUtil.randomInt(5, 8), MathUtil.randomInt(2, 3), MathUtil.randomInt(1, 3), MathUtil.randomInt(3, 6));
            }

            Animation.setChunks(savedChunks);
        }

    }

    /**
     * A fade-in holds at 255 and stays active; a fade-out that reaches 0 restores the full-screen
     * region, clears slot 10 and ends fading.
     */
    public static void drawFade(PaintCanvas canvas, int x, int y, int width, int height) {
        if (fadeDirection == 1) {
            fadeAlpha += fadeSpeed;
            if (fadeAlpha >= 255) {
                fadeAlpha = 255;
            }
        } else {
            fadeAlpha -= fadeSpeed;
            if (fadeAlpha <= 0) {
                fadeAlpha = 0;
                resetScreen();
                setSlot(0, 10);
                fading = false;
            }
        }

        if (fadeAlpha != 0) {
            // Alpha goes in the top byte, and fadeColor supplies the lower 24 bits.
            int color = fadeAlpha << 24 | fadeColor;
            canvas.clipToRect(x, y, width, height);
            MathUtil.fillAlphaRect(canvas, x, y, width, height, color);
        }

    }

    public static void setSlot(int value, int slot) {
        if (slot >= 0 && slot < 19) {
            slots[slot] = value;
            // Setting slot 15 to exactly 1 restarts the motes with 5 rows, spawn interval 4,
            // vertical jitter 3 and horizontal jitter 6.
            if (value > 0 && slot == 15 && value == 1) {
                initMotes(5, 4, 3, 6);
            }
        }

    }

    private static void drawSprites(PaintCanvas canvas) {
        if (motes != null) {
            for(int index = 0; index < motes.length; ++index) {
                if (motes[index][8] == 1) {
                    // Only flying motes are drawn; the frame advances once its counter reaches the
                    // row's delay and cycles through frames 0 to 3.
                    moteAnims[index].raster(canvas, motes[index][7], motes[index][4], motes[index][0], motes[index][1], false, null);
                    motes[index][6]++;
                    if (motes[index][6] >= motes[index][5]) {
                        motes[index][6] = 0;
                        motes[index][4]++;
                        if (motes[index][4] >= 4) {
                            motes[index][4] = 0;
                        }
                    }
                }
            }
        }

    }

    public static boolean isFading() {
        return fading;
    }

    public static void resetScreen() {
        fadeX = 0;
        fadeY = 0;
        fadeWidth = 800;
        fadeHeight = 480;
        fadeCornersX = new int[]{0, 800, 800, 0};
        fadeCornersY = new int[]{0, 0, 480, 480};
    }

    /**
     * Returns the live array, so writes by the caller change which effects draw.
     */
    public static final int[] getSlots() {
        return slots;
    }

    public static void clearSlots() {
        for(int index = 0; index < slots.length; ++index) {
            slots[index] = 0;
        }

    }

    /**
     * The timer drops toward 0 and the result is true when the remaining count is odd; from 6 the
     * calls return true, false, true, false, true, and then false from then on.
     */
    public static boolean isBlinkOn() {
        boolean on = true;
        if (blinkTimer > 0) {
            --blinkTimer;
        }

        return blinkTimer % 2 != 1 ? false : on;
    }

    private static void updateSprites() {
        --spawnDelay;
        if (spawnDelay < 0) {
            spawnDelay = 0;
        }

        if (motes != null) {
            for(int index = 0; index < motes.length; ++index) {
                // Waiting motes launch while spawnDelay is at 0; after waveSize launches,
                // spawnDelay pauses further launches for spawnInterval frames.
                if (motes[index][8] == 0 && spawnDelay <= 0) {
                    motes[index][8] = 1;
                    ++waveCount;
                    if (waveCount >= waveSize) {
                        spawnDelay = spawnInterval;
                        waveCount = 0;
                    }
                } else if (motes[index][8] == 1) {
                    switch(MathUtil.randomInt(0, 3)) {
                    case 1:
                        motes[index][2] += MathUtil.randomInt(0, horizontalJitter);
                        break;
                    case 2:
                        motes[index][2] += -MathUtil.randomInt(0, horizontalJitter);
                    }

                    // Horizontal speed is kept leftward within 0 to -15, falling back to -10;
                    // vertical speed gains 1 and loses up to verticalJitter, resetting to 1 below
                    // -2.
                    if (motes[index][2] > 0 || motes[index][2] < -15) {
                        motes[index][2] = -10;
                    }

                    motes[index][3]++;
                    motes[index][3] -= MathUtil.randomInt(0, verticalJitter);
                    if (motes[index][3] < -2) {
                        motes[index][3] = 1;
                    }

                    motes[index][0] += motes[index][2];
                    motes[index][1] += motes[index][3];
                    // A mote is gone once it passes the left edge or the bottom, and it is never
                    // reused until allDone triggers a rebuild.
                    if (motes[index][0] < 0 || motes[index][1] > 480) {
                        motes[index][8] = 2;
                    }
                }
            }
        }

    }

    /**
     * True only when every row is in state 2; motes must be non-null.
     */
    private static boolean allDone() {
        boolean done = false;

        for(int index = 0; index < motes.length; ++index) {
            if (motes[index][8] != 2) {
                return done;
            }
        }

        done = true;
        return done;
    }
}
