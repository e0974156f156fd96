/*
 * Stage intro scene that reveals wrapped text through a clip rectangle and then hands over to the
 * battle scene. init() wraps SettingsStore.texts[DialogView.messageIndex], sizes the clip from the
 * text height, loads atlas group 15 and builds GameScreen.currentAnim for levelIndex. paint()
 * steps a three-state machine each frame: the clip height grows, then its top slides down, then
 * the scene ends. Only DialogView.soundIndex 0 has a layout; for any other value paint() draws
 * nothing and never advances.
 */
package app.screen2;

import app.game.Assets;
import app.game.Config;
import app.game.GameScreen;
import app.game.MathUtil;
import app.screen.ScreenEffects;
import com.valvotia.animation.Animation;
import com.valvotia.animation.Animation2;
import com.valvotia.dialog.DialogView;
import com.valvotia.dialog.SettingsStore;
import com.valvotia.ui.Atlas;
import wp.display.PaintCanvas;

/**
 * 关卡画面
 */
public final class StageScreen2 implements Scene {

    // 额外帧数
    static private final int END_QUEUE_SIZE = 40;
    // 每帧移动距离
    static private final int LOOP_SCALE = 1;

    /**
     * All state is static and shared. init() must run before paint(), because paint reads labels,
     * durationBase and the clip rectangle that init() sets.
     */
    static public short levelIndex;
    static public short initialFrame;
    static private int originX;
    static private int originY;
    static private int targetX;
    static private int progress;
    static private int viewWidth;
    static private int viewHeight;
    static private int frameCounter;
    static private int durationBase;
    static private int state;
    static private String[] labels;

    /**
     * Entering state 0 zeroes progress so the clip starts at height 0; entering 1 sets originY to
     * viewHeight, the top init() chose.
     */
    static private void setState(int pState) {
        StageScreen2.state = pState;
        switch (StageScreen2.state) {
            case 0:
                progress = 0;
                break;

            case 1:
                originY = viewHeight;
                break;

            default:
                break;
        }
    }

    // 按键事件
    @Override
    public final void onKey(int keyCode, byte type) {
    }
    // 触屏事件
    @Override
    public final void onTouch(int x, int y, byte type) {
    }

    // 绘制
    @Override
    public final void paint(PaintCanvas g) {

        boolean isEnd;

        isEnd = false;

        switch (DialogView.soundIndex) {
            case 0:
                if (state == 0) {
                    // progress is the fourth clipToRect argument and follows frameCounter. With 3
                    // labels of row height 20, durationBase is 60, so this state lasts 100 frames
                    // and leaves progress at 100.
                    g.clipToRect(originX, originY, targetX, progress);
                    //放大图片
                    progress = ++frameCounter;
                    //如果超过一定效果就切换进度
                    if (frameCounter >= durationBase + END_QUEUE_SIZE) {
                        frameCounter = 0;
                        progress = durationBase + END_QUEUE_SIZE;
                        setState(1);
                    }
                } else if (state == 1) {
                    g.clipToRect(originX, originY, targetX, progress);
                    // The clip keeps its height while its top moves down by LOOP_SCALE per frame
                    // for another durationBase + 40 frames, e.g. from 200 to 300.
                    originY += LOOP_SCALE;

                    if (++frameCounter >= durationBase + END_QUEUE_SIZE) {
                        frameCounter = 0;
                        setState(2);
                    }
                } else if (state == 2) {
                    g.clipToRect(originX, originY, targetX, progress);
                    isEnd = true;
                }
                // isEnd is only set in state 2, so the frame that leaves state 1 still lays out
                // the labels and the hand-over comes one frame later.
                if (isEnd) {
                    labels = null;
                    GameScreen.selectIndex(GameScreen.SCENE_BATTLE);
                    ScreenEffects.setSlot(0, 15);
                } else {
                    MathUtil.layoutLabels(labels, viewWidth, viewHeight);
                }

                break;

            default:
                break;
        }
    }

    @Override
    public final void update() {
    }

    /**
     * This undoes init(). If init() has not run, currentAnim is null and release() throws.
     */
    @Override
    public final void release() {
        Atlas.deactivate(15);
        Animation.release(new int[]{levelIndex}, Assets.animations, Assets.animationSlots);
        GameScreen.currentAnim.release();
        GameScreen.currentAnim = null;
    }

    @Override
    public final void init() {
        labels = MathUtil.wrapText(DialogView.text = SettingsStore.texts[DialogView.messageIndex], Config.font);
        // Text height in pixels: the label count times the row height of the text source, or of
        // Config.font when there is none.
        int animBottom = GameScreen.textSource != null
                ? GameScreen.textSource.getRowHeight() * labels.length
                : Config.font.getHeight() * labels.length;

        switch (DialogView.soundIndex) {
            case 0:
                // originX 267, originY 200 and targetX 266 feed clipToRect; viewHeight copies the
                // 200 so setState(1) restores this top.
                int[] dim = new int[]{267, 200, 266, animBottom};
                originX = dim[0];
                originY = dim[1];
                targetX = dim[2];
                progress = dim[3];
                viewWidth = 400;
                viewHeight = originY;
                durationBase = dim[3];
                setState(0);
                break;

            default:
                break;
        }
        Atlas.loadGroup(15);
        GameScreen.currentAnim = new Animation2(Assets.animations[levelIndex]);
        GameScreen.currentAnim.setAction(initialFrame);
        GameScreen.currentAnim.setPosition(400, 80);
        ScreenEffects.setSlot(1, 15);
    }
}
