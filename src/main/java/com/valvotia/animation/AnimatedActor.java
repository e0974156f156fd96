/*
 * Plays one action of a shared Animation for a single actor, then draws it. updateFrame adds
 * frameStep to frameCount each tick and leaves the frame once checkFrameEnd reports its hold time
 * has run out. It moves cellStreamIndex forward, or backward under flag 2, and on running out it
 * either wraps or, under flag 8, stays on the end frame, setting flag 4. Each index or action
 * change calls initAction, which copies the frame's two boxes into cells. raster swaps part
 * resources, plays the frame sound when frameCount is 0, then draws the frame's modules with
 * mirroring and an optional shake scatter.
 */
package com.valvotia.animation;

import app.game.Assets;
import app.game.GameScreen;
import app.game.MathUtil;
import app.sound.SoundManager;
import com.valvotia.graphics.MapChunk;

import android.graphics.Matrix;

import wp.display.PaintCanvas;

/**
 * 动画演员。持有一份Animation数据, 负责某个动作的帧推进与渲染。
 */
public abstract class AnimatedActor {

    /**
     * Shared by every actor: fetchShorts returns these buffers themselves, so a result is only
     * good until the next call of the same type, and initAction copies both into cells at once.
     */
    private static short[] scratchB = new short[4];
    private static short[] scratchA = new short[4];
    /**
     * When set, raster releases and nulls the Assets.partResources entries of a part's base and
     * other variants after a new variant is loaded.
     */
    public static boolean releaseCache = false;
    /**
     * When set, frameStep gives 1 instead of 3 for all actors, so frames last three times as many
     * updateFrame calls.
     */
    public static boolean halfSpeed = false;
    public static Animation2[] sequences = new Animation2[15];
    public static int counter = 0;

    /**
     * Ticks spent on the current frame, compared against (duration + waitFrames) * 3; -1 under
     * flag 1 holds the frame, since -1 is below any threshold that is not negative.
     */
    protected int frameCount;                 // 帧计数
    /**
     * Only -1 matters: initAction then negates and swaps the x values it writes into cells.
     */
    protected int flip;                       // -1=反向
    public int cellStreamIndex;               // 动作内帧序列索引
    /**
     * Extra duration units added to the current frame's hold time; updateFrame zeroes it as soon
     * as that frame ends.
     */
    protected int waitFrames;                 // 附加停顿帧数
    public int actionId;
    public int upActionId;                    // 上一个动作ID
    public int subIndex;
    /**
     * Box layout: 0-3 first box, 4-7 second box, 8 and 9 the first box's x values swapped, 10 and
     * 11 the first box's centre x and y.
     */
    public short[] cells = new short[12];
    /**
     * Low bits used here: 1 holds frameCount, 2 plays backward, 4 marks the end of the sequence, 8
     * stays on the end frame instead of wrapping.
     */
    public int flags;
    /**
     * Per-module shake offsets, allocated on the first shake pass in raster and doubled on each
     * later draw.
     */
    public int[] offsetX;
    public int[] offsetY;
    public boolean mirrored;
    /**
     * Rebuilt on every raster call from rotation and the draw position.
     */
    public Matrix transform = new Matrix();
    public int rotation = 0;
    /**
     * When not -1, replaces the module transform flag in the normal draw path of raster.
     */
    public int overrideIndex = -1;
    public boolean shaking = false;
    public boolean shakeStarted = false;
    public boolean shakeDone = false;
    /**
     * Incremented on every raster call; its value mod 4 is the transform flag of scattered shake
     * draws.
     */
    public int effectCounter = 0;
    /**
     * Set by checkFrameEnd: true while the current frame is still within its hold time.
     */
    public boolean inFrameWindow = false;
    public Animation data;

    public AnimatedActor(Animation data) {
        this.data = data;
    }

    /**
     * Leaves data null; setData must come before any call that reaches initAction or raster.
     */
    public AnimatedActor() {

    }

    /**
     * Changes only the action; cellStreamIndex, frameCount and flags stay as they are, and cells
     * are recomputed.
     */
    public final void setAction(int actionID) {
        this.actionId = actionID;
        initAction();
    }

    public final void setData(Animation data) {
        this.data = data;
    }

    /**
     * Jumps to another frame of the current action without resetting frameCount.
     */
    public final void setSequence(int sequenceIndex) {
        this.cellStreamIndex = sequenceIndex;
        initAction();
    }

    /**
     * Returns true when the frame's attribute short is nonzero or, if it is zero, when any of the
     * six attribute arrays has a nonzero entry for that frame; missing data gives false.
     */
    public final boolean isVisible(int action, int subSequence) {
        if (data == null) return false;
        if (data.frameData == null) return false;
        if (data.actionOffsets == null) return false;
        // frameData holds two shorts per frame starting at actionOffsets[action]; the second, at
        // +1, is the attribute short, while the attribute arrays use one entry per frame, hence
        // the >> 1 below.
        int stop = data.frameData[data.actionOffsets[action] + (subSequence << 1) + 1];

        if (stop == 0) {
            if (data.attrLow[(data.actionOffsets[action] >> 1) + subSequence] != 0) {
                return true;
            }
            if (data.attrThird[(data.actionOffsets[action] >> 1) + subSequence] != 0) {
                return true;
            }
            if (data.attrHigh[(data.actionOffsets[action] >> 1) + subSequence] != 0) {
                return true;
            }
            if (data.attrFourth[(data.actionOffsets[action] >> 1) + subSequence] != 0) {
                return true;
            }
            if (data.attrFifth[(data.actionOffsets[action] >> 1) + subSequence] != 0) {
                return true;
            }
            if (data.attrSixth[(data.actionOffsets[action] >> 1) + subSequence] != 0) {
                stop = 1;
            }
        }

        return stop != 0;
    }

    /**
     * Draws each module of frame frameId at (x, y) with the frame's own offsets; unlike raster it
     * does not skip a null chunk.
     */
    public final void drawSequence(PaintCanvas canvas, int frameId, int x, int y, boolean mirrored) {
        for (int moduleNo = 0; moduleNo < data.moduleCounts[frameId]; moduleNo++) {
            int moduleIndex = data.moduleStarts[frameId] + moduleNo;

            // moduleInfo packs a reference index in bits 18-27 and a transform flag in bits 28-30;
            // moduleOffsets holds an x,y pair per module, and moduleRefs packs the chunk in the
            // high 16 bits and the element in the low 16.
            int refIndex = data.moduleInfo[moduleIndex] >> 18 & 0x3FF;
            int transformFlags = data.moduleInfo[moduleIndex] >> 28 & 0x7;
            int property = data.moduleOffsets[moduleIndex << 1];
            short property2 = data.moduleOffsets[(moduleIndex << 1) + 1];

            int sequenceNo = data.moduleRefs[refIndex] >> 16 & 0xFFFF;
            int elementNo = data.moduleRefs[refIndex] & 0xFFFF;
            MapChunk mapChunk = data.getChunk(sequenceNo);
            // 镜像修改
            if (mirrored) {

                // Mirroring maps flags 0↔4 and 2↔5, and 1 and 3 to 6 and 7; 6 and 7 fall through
                // unchanged.
                switch (transformFlags) {
                    case 0:
                        transformFlags = 4;
                        break;
                    case 4:
                        transformFlags = 0;
                        break;
                    case 2:
                        transformFlags = 5;
                        break;
                    case 5:
                        transformFlags = 2;
                        break;
                    case 1:
                        transformFlags = 6;
                        break;
                    case 3:
                        transformFlags = 7;
                        break;
                }

                // 6/7为旋转后的图块, 宽高互换
                switch (transformFlags) {
                    // Reflects the module's x about the anchor: offset 10, width 16 gives -26, so
                    // the tile covers -26..-10 instead of 10..26.
                    case 6:
                    case 7:
                        property = -property - mapChunk.getHeight(elementNo);
                        break;
                    default:
                        property = -property - mapChunk.getWidth(elementNo);
                        break;
                }
            }
            mapChunk.draw(canvas, elementNo, property + x, property2 + y, transformFlags);
        }
    }

    /**
     * Flag 1 is set first, so restartAction sets frameCount to -1 and the frame holds; cells are
     * computed for the restart frame before the index is overwritten, and stay so until the next
     * initAction.
     */
    public final void resetTo(int actionID, int actionSequenceID) {
        this.setFlag(1);
        restartAction(actionID);
        this.cellStreamIndex = actionSequenceID;
    }

    public final void setWaitFrames(int waitFrames) {
        this.waitFrames = waitFrames;
    }

    public final void setTransform(int index, int transform) {
        this.cells[index] = (short) transform;
    }

    /**
     * Value 16 means clearing bits 1, 2, 4 and 8, which through clearFlag also returns to frame 0.
     */
    public final void setFlag(int flag) {
        // 16表示清除全部状态位
        if (flag == 16) {
            this.clearFlag(15);
        } else {
            this.flags |= flag;
        }
    }

    /**
     * From version 202 on the value comes from attrLow; older data keeps four 4-bit fields in the
     * attribute short. For 0x4321, Low is 1, High 2, Third 3 and Fourth 4.
     */
    public final int getAttrLow(int action, int subSequence) {
        if (Animation.version >= 202) {
            return data.attrLow[(data.actionOffsets[action] >> 1) + subSequence] & 0x0f;
        } else {
            return data.frameData[(data.actionOffsets[action]) + ((subSequence << 1) + 1)] >> 0 & 0x0f;
        }
    }

    /**
     * Every bit of flag must be set, so hasFlag(3) needs both 1 and 2.
     */
    public final boolean hasFlag(int flag) {
        return (this.flags & flag) == flag;
    }

    /**
     * Old data: bits 4-7 of the attribute short.
     */
    public final int getAttrHigh(int action, int subSequence) {
        if (Animation.version >= 202) {
            return (int) data.attrHigh[(data.actionOffsets[action] >> 1) + subSequence];
        } else {
            return (data.frameData[(data.actionOffsets[action]) + ((subSequence << 1) + 1)] & 0xf0) >> 4;
        }
    }

    public final Animation getData() {
        return data;
    }

    /**
     * Only a mask of exactly 15 also resets to frame 0; other masks just clear bits.
     */
    public final void clearFlag(int addFlags) {
        this.flags &= ~addFlags;
        // 清除全部状态位时回到第一帧
        if (addFlags == 15) {
            setSequence(0);
        }
    }

    public final int getSequenceIndex() {
        return this.cellStreamIndex;
    }

    public final int getAttrThird(int action, int subSequence) {
        if (Animation.version >= 202) {
            return (int) data.attrThird[(data.actionOffsets[action] >> 1) + subSequence];
        } else {
            return (data.frameData[(data.actionOffsets[action]) + ((subSequence << 1) + 1)] & 0xf00) >> 8;
        }
    }

    /**
     * Negative ids are refused without changing state. Unlike restartAction, the current frame
     * index and frameCount carry over.
     */
    public final boolean startAction(int actionID) {
        // 保存当前动作ID
        if (actionID < 0) {
            return false;
        }
        this.subIndex = 0;
        this.upActionId = this.actionId;
        this.actionId = actionID;

        // The old index is kept only if the new action has that many frames; otherwise play
        // restarts at frame 0.
        if (this.cellStreamIndex >= this.data.frameCounts[this.actionId]) {
            this.cellStreamIndex = 0;
        }
        // 如果已在等待状态，重置内部帧计数器
        if (this.hasFlag(1)) {
            // Without flag 1 frameCount is left as is, so the carried-over frame keeps its elapsed
            // time.
            this.frameCount = -1;
        }
        this.clearFlag(4);
        this.initAction();
        return true;
    }

    public final int getFrameTimer() {
        return this.frameCount;
    }

    public final int getAttrFourth(int action, int subSequence) {
        if (Animation.version >= 202) {
            return (int) data.attrFourth[(data.actionOffsets[action] >> 1) + subSequence];
        } else {
            return (data.frameData[(data.actionOffsets[action]) + ((subSequence << 1) + 1)] & 0xf000) >> 12;
        }
    }

    /**
     * Restarts the action from its first frame, or from its last when flag 2 plays backward, and
     * clears the end flag 4.
     */
    public final boolean restartAction(int actionID) {
        // 保存当前动作ID
        if (actionID < 0) {
            return false;
        }
        this.subIndex = 0;
        this.upActionId = this.actionId;
        this.actionId = actionID;

        if (this.hasFlag(2)) {
            // 支持倒序模式，index从最后一帧开始
            this.cellStreamIndex = (this.data.frameCounts[this.actionId] - 1);
        } else {
            this.cellStreamIndex = 0;
        }
        // 如果已在等待状态，重置内部帧计数器
        if (this.hasFlag(1)) {
            // -1 keeps the frame held while flag 1 is set; 0 starts a fresh hold time.
            this.frameCount = -1;
        } else {
            this.frameCount = 0;
        }
        this.clearFlag(4);
        this.initAction();
        return true;
    }

    public final int getAttrFifth(int action, int subSequence) {
        if (Animation.version >= 202) {
            return (int) data.attrFifth[(data.actionOffsets[action] >> 1) + subSequence];
        } else {
            return 0;
        }
    }

    public final void reset() {
        // clearFlag(15) already sets index 0 and rebuilds cells; the lines below then zero the
        // counters and the direction.
        this.clearFlag(15);
        this.frameCount = 0;
        this.cellStreamIndex = 0;
        this.waitFrames = 0;
        this.flip = 0;
    }

    public final void setDirection(int direction) {
        this.flip = direction;
    }

    public final int getDirection() {
        return this.flip;
    }

    public final int getSequenceLength(int actionID) {
        return data.frameCounts[actionID];
    }

    public final int getAttrSixth(int action, int subSequence) {
        if (Animation.version >= 202) {
            return (int) data.attrSixth[(data.actionOffsets[action] >> 1) + subSequence];
        } else {
            return 0;
        }
    }

    public final byte[] getColors() {
        byte[] src = data.colors;
        byte[] dest = new byte[4];
        // colorIndices picks a 5-byte record; only its first 4 bytes are returned, in a new array.
        System.arraycopy(src, data.colorIndices[this.actionId] * 5, dest, 0, dest.length);
        return dest;
    }


    /**
     * Call once per tick. The two branches are the same except for direction and the wrap target.
     */
    public final void updateFrame() {
        if (this.actionId < 0) {
            return;
        }
        // 防止下标越界
        if (this.data == null || this.data.frameCounts == null) {
            return;
        }

        if (!this.hasFlag(2)) {
            if (!this.hasFlag(1)) {
                // With step 3 and duration 2 the threshold is 6: the first call brings frameCount
                // to 3 and holds, the second brings it to 6 and advances, so two calls per frame.
                this.frameCount += frameStep();
            } else {
                // While held, frameCount does not change, but flag 4 is raised on every call.
                this.setFlag(4);
            }
            if (data == null || data.actionOffsets == null || data.actionOffsets.length <= actionId) {
                return;
            }
            int offset = data.actionOffsets[this.actionId];
            try {
                // true means the frame's hold time is not yet over; an exception here falls
                // through and advances the frame.
                if (checkFrameEnd()) return;
                // The wait applies to one frame only.
                waitFrames = 0;
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("***m_actionID=" + actionId);
                System.out.println("m_actionSequenceID =" + this.cellStreamIndex);
                System.out.println("offset =" + offset);
                System.out.println("count=" + data.frameCounts[actionId]);
            }

            // Moving on: frameCount restarts at 0, which also lets raster play the new frame's
            // sound.
            this.frameCount = 0;
            this.cellStreamIndex++;
            if (data != null && data.frameCounts != null && this.cellStreamIndex < data.frameCounts[this.actionId]) {
                initAction();
            } else {
                this.setFlag(4);
                // Flag 8 steps back onto the last frame without calling initAction, since cells
                // already belong to that frame.
                if (this.hasFlag(8)) {
                    this.cellStreamIndex--;
                } else {
                    this.cellStreamIndex = 0;
                    initAction();
                }
            }
        } else { // 倒序播放
            // Backward play: the same timing as above, but the index counts down, and on passing 0
            // it holds at 0 or wraps to the last frame.
            if (!this.hasFlag(1)) {
                this.frameCount += frameStep();
            } else {
                this.setFlag(4);
            }

            int offset = data.actionOffsets[this.actionId];
            try {
                if (checkFrameEnd()) return;
                waitFrames = 0;
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("***m_actionID=" + actionId + "$m_actorID==");
                System.out.println("m_actionSequenceID =" + cellStreamIndex);
                System.out.println("offset =" + offset);
                System.out.println("count=" + data.frameCounts[actionId]);
            }

            this.frameCount = 0;
            this.cellStreamIndex--;
            if (this.cellStreamIndex >= 0) {
                initAction();
            } else {
                this.setFlag(4);
                if (this.hasFlag(8)) {
                    this.cellStreamIndex++;
                } else {
                    // Wrapping backward goes to the last frame, frameCounts - 1.
                    this.cellStreamIndex = data.frameCounts[this.actionId] - 1;
                    initAction();
                }
            }
        }
    }

    /**
     * 当前帧仍在停留时间内时返回true
     */
    private boolean checkFrameEnd() {
        boolean isEnd;
        int offset = data.actionOffsets[this.actionId];
        try {
            // Duration is bits 10-14 (0-31) of the frame's first short; with duration 0 and
            // waitFrames 0 the threshold is 0, so the frame ends on the first check.
            isEnd = (this.frameCount) < (((data.frameData[offset + (this.cellStreamIndex << 1)] >> 10 & 0x1f)) + this.waitFrames) * 3;

            if (isEnd) {  // 帧未结束
                this.inFrameWindow = true;
            } else {
                this.inFrameWindow = false;  // 帧已结束
            }
        } catch (Exception e) {
            // A failed read reports the frame as ended, so updateFrame moves on.
            return false;
        }
        return isEnd;
    }

    /**
     * Draws frame subActionID of actionID at (x, y). animationFrame, when given, selects a part
     * variant per part slot before drawing.
     */
    public final void raster(PaintCanvas canvas, int actionID, int subActionID, int x, int y, boolean mirrored, short[] animationFrame) {
        short[] displayFrame = (animationFrame == null ? data.defaultParts : animationFrame);

        for (int i = 0; i < data.partCount; ++i) {

            // The part swap runs only when animationFrame is given; defaultParts are never used
            // for it.
            if (animationFrame != null && i < displayFrame.length) {
                // 0 keeps baseParts[i]; n selects partVariants[i][n - 1].
                int modifyAct = (displayFrame[i] >> 8) & 0x0FF;  // 高字节为部件变体序号, 0为默认部件

                if (modifyAct != 0 && modifyAct - 1 < 0) continue;
                if (modifyAct - 1 >= 0) {
                    // Slots without variants keep their current part.
                    if (data.partVariants[i].length <= 0) continue; // 没有可用变体
                }

                data.currentParts[i] = (short) ((modifyAct == 0 ? data.baseParts[i] : data.partVariants[i][modifyAct - 1]) & 0x0FFFF);


                // Loading happens only once per part id; the new part is then attached to the
                // slot's base part when that id is within loadedParts.
                if (Animation.loadedParts[data.currentParts[i]] == null) {
                    Animation.loadPart(data.currentParts[i]);
                    Animation.loadedParts[data.currentParts[i]] = Assets.partResources[data.currentParts[i]];
                    if (data.baseParts[i] < Animation.loadedParts.length) {
                        Animation.loadedParts[data.currentParts[i]].attach(Animation.loadedParts[data.baseParts[i]], i, data, data.currentParts[i]);
                    }
                    // 释放当前未使用的部件资源
                    if (releaseCache) {
                        // Frees every part of this slot except the one just loaded, both the base
                        // and the other variants.
                        short binary = data.currentParts[i];
                        if (!(data.baseParts[i] == binary)) {
                            if (Assets.partResources[data.baseParts[i]] != null) {
                                Assets.partResources[data.baseParts[i]].release();
                                Assets.partResources[data.baseParts[i]] = null;
                            }
                        }

                        for (int j = 0; j < data.partVariants[i].length; ++j) {
                            if (!(data.partVariants[i][j] == binary)) {
                                if (Assets.partResources[data.partVariants[i][j]] != null) {
                                    Assets.partResources[data.partVariants[i][j]].release();
                                    Assets.partResources[data.partVariants[i][j]] = null;
                                }
                            }
                        }
                    }
                }

            }
        }

        // 仅在帧计数为0时播放该帧音效
        if (isVisible(actionID, subActionID) && this.frameCount == 0) {
            // The sound plays only on the tick where frameCount is 0, and not while
            // GameScreen.busy; 254 means no sound.
            int noSound = 254;
            int soundID = noSound;
            if (Animation.version >= 203) {
                // From version 203 on, frameSounds holds an offset from feSoundBaseId; a stored
                // 254 stays the no-sound value.
                soundID = SoundManager.feSoundBaseId + data.frameSounds[(data.actionOffsets[actionID] >> 1) + subActionID];
                if (soundID == SoundManager.feSoundBaseId + noSound) {
                    soundID = noSound;
                }
            }
            if (soundID != noSound && !GameScreen.busy) {
                SoundManager.getInstance().play(soundID);
            }
        }

        // The matrix is not passed to the draw calls below; it only records rotation and position.
        transform.reset();

        transform.preRotate(this.rotation);
        transform.postTranslate(x, y);

        effectCounter++;

        if (data == null || data.frameData == null || data.actionOffsets == null) {
            return;
        }
        // The frame id is the low 10 bits of the frame's first short and indexes the module
        // tables.
        int frameId = (data.frameData[data.actionOffsets[actionID] + ((subActionID << 1) + 0)] >> 0 & 0x3FF);
        // First shake pass: offset arrays sized to this frame's module count are allocated, and
        // flag 1 freezes frame advance.
        if (shaking && shakeStarted && !shakeDone) {
            offsetX = new int[data.moduleCounts[frameId]];
            offsetY = new int[data.moduleCounts[frameId]];
            setFlag(1);
        }

        for (int frameNo = 0; frameNo < data.moduleCounts[frameId]; ++frameNo) {

            // 当前帧中的图块索引
            int actionIdx = data.moduleStarts[frameId] + frameNo;
            int refIndex = data.moduleInfo[actionIdx] >> 18 & 0x3FF;
            int attr0 = data.moduleInfo[actionIdx] >> 28 & 0x7;
            int property = data.moduleOffsets[actionIdx << 1];
            short property2 = data.moduleOffsets[(actionIdx << 1) + 1];

            int chunkId = data.moduleRefs[refIndex] >> 16 & 0xFFFF;
            int elementNo = data.moduleRefs[refIndex] & 0xFFFF;
            MapChunk mapChunk = data.getChunk(chunkId);
            if (mapChunk == null || mapChunk.image == null) {
                continue;
            }
            // 镜像修改
            if (mirrored) {

                switch (attr0) {
                    case 0:
                        attr0 = 4;
                        break;
                    case 4:
                        attr0 = 0;
                        break;
                    case 2:
                        attr0 = 5;
                        break;
                    case 5:
                        attr0 = 2;
                        break;
                    case 1:
                        attr0 = 6;
                        break;
                    case 3:
                        attr0 = 7;
                        break;
                }

                // 6/7为旋转后的图块, 宽高互换
                switch (attr0) {
                    case 6:
                    case 7:
                        property = -property - mapChunk.getHeight(elementNo);
                        break;
                    default:
                        property = -property - mapChunk.getWidth(elementNo);
                        break;
                }

            }

            // Normal path: not shaking, or the first shake pass, which draws in place and rolls
            // the starting offsets.
            if (!shaking || (shaking && shakeStarted && !shakeDone)) {
                mapChunk.draw(canvas, elementNo, x + property, y + property2, overrideIndex != -1 ? overrideIndex : attr0);
                // Each offset is a nonzero result of randomInt(0, 4) - 2; the loops roll again on
                // 0.
                if (offsetX != null) {
                    do {
                        offsetX[frameNo] = MathUtil.randomInt(0, 4) - 2;
                    } while (offsetX[frameNo] == 0);
                    do {
                        offsetY[frameNo] = MathUtil.randomInt(0, 4) - 2;
                    } while (offsetY[frameNo] == 0);
                }
            } else {
                // Later frames may have more modules than the arrays allocated at shake start;
                // those extra modules are not drawn.
                if (frameNo >= offsetX.length) {
                    continue;
                }
                if (frameNo <= offsetX.length - 1) {
                    if (offsetX[frameNo] == 0) {
                        do {
                            offsetX[frameNo] = MathUtil.randomInt(0, 4) - 2;
                        } while (offsetX[frameNo] == 0);
                    }
                }
                if (offsetY[frameNo] == 0) {
                    do {
                        offsetY[frameNo] = MathUtil.randomInt(0, 4) - 2;
                    } while (offsetY[frameNo] == 0);
                }
                // Returns from raster when the scattered module lies outside both the 800 and the
                // 480 range, skipping the rest of the modules.
                if (x + property + offsetX[frameNo] > 800 || x + property + offsetX[frameNo] < 0) {
                    if (y + property2 + offsetY[frameNo] > 480 || y + property2 + offsetY[frameNo] < 0) {
                        return;
                    }
                }

                {
                    int x2 = property;
                    x2 += x;
                    // Scattered draws ignore mirroring and cycle the transform flag through 0-3.
                    mapChunk.draw(canvas, elementNo, x2 + offsetX[frameNo], y + property2 + offsetY[frameNo], effectCounter % 4);
                    // Doubling scatters modules ever faster: 1, 2, 4, 8. After 32 doublings the
                    // int wraps to 0, and the zero check rolls a new offset.
                    offsetX[frameNo] += offsetX[frameNo];
                    offsetY[frameNo] += offsetY[frameNo];
                }
            }
            // Clip is reset to the 800x480 area after each module.
            canvas.clipToRect(0, 0, 800, 480);
        }

        // 抖动的首帧绘制完成
        if (shaking && shakeStarted && !shakeDone) {
            // From the next call on, drawing takes the scatter path.
            shakeStarted = false;
            shakeDone = true;
        }

        return;
    }

    /**
     * After this, anything reaching initAction or setTransform throws NullPointerException, so the
     * actor can no longer play.
     */
    public void release() {
        if (cells != null) {
            cells = null;
        }
    }

    // 按当前动作与帧序列刷新cells中的框参数, flip为-1时横坐标取反
    private void initAction() {
        // Both boxes are read before cells is written; scratchA and scratchB are separate buffers,
        // so neither read overwrites the other.
        short[] leftParams = fetchShorts((byte) 1, this.actionId, this.cellStreamIndex);
        short[] rightParams = fetchShorts((byte) 2, this.actionId, this.cellStreamIndex);

        this.setTransform(1, leftParams[1]);
        this.setTransform(3, leftParams[3]);
        this.setTransform(5, rightParams[1]);
        this.setTransform(7, rightParams[3]);
        // The centre uses >> 1, which rounds toward negative infinity: a box with y values 20 and
        // 41 gives 30, and -41 gives -21.
        this.setTransform(11, (leftParams[1] + leftParams[3]) >> 1);
        // With box {10, 20, 30, 40}: facing forward cells 0, 2 and 10 are 10, 30 and 20; flipped
        // they are -30, -10 and -20, mirroring the box about x = 0.
        if (this.flip == -1) {  // 反转
            this.setTransform(0, -leftParams[2]);
            this.setTransform(2, -leftParams[0]);
            this.setTransform(4, -rightParams[2]);
            this.setTransform(6, -rightParams[0]);
            this.setTransform(8, -leftParams[2]);
            this.setTransform(9, -leftParams[0]);
            this.setTransform(10, -((leftParams[0] + leftParams[2]) >> 1));
        } else {  // 正向
            this.setTransform(0, leftParams[0]);
            this.setTransform(2, leftParams[2]);
            this.setTransform(4, rightParams[0]);
            this.setTransform(6, rightParams[2]);
            this.setTransform(8, leftParams[2]);
            this.setTransform(9, leftParams[0]);
            this.setTransform(10, (leftParams[0] + leftParams[2]) >> 1);
        }
    }

    /**
     * 读取当前帧的框参数
     *
     * @param type  1=第一类框, 2=第二类框
     * @param posID 动作索引
     * @param index 当前帧序列索引
     * @return 共享的short[4]缓冲, 类型未知时为null
     */
    private short[] fetchShorts(byte type, int posID, int index) {
        // boxIndices has two unsigned bytes per frame id, the even one for the first box and the
        // odd one for the second; each box is 4 shorts, hence << 2 (index 3 reads shorts 12-15).
        int id = data.frameData[data.actionOffsets[posID] + (index << 1) + 0] >> 0 & 0x3ff;
        short[] buf;

        switch (type) {
            case 0x01:
                int offsetA = (data.boxIndices[id << 1] & 0xff) << 2;
                System.arraycopy(data.primaryBoxes, offsetA, scratchA, 0, 4);
                buf = scratchA;
                break;
            case 0x02:
                int offsetB = (data.boxIndices[(id << 1) + 1] & 0xff) << 2;
                System.arraycopy(data.secondaryBoxes, offsetB, scratchB, 0, 4);
                buf = scratchB;
                break;

            default:
                buf = null;
                break;
        }
        return buf;
    }

    /**
     * 获取帧步进值
     *
     * @return 非mirrored且非半速时返回3, 否则返回1
     */
    private int frameStep() {
        // Any mirrored actor, or every actor while halfSpeed is set, advances one third as fast.
        return !this.mirrored && !halfSpeed ? 3 : 1;
    }


}
