/*
 * Credits scene run as a phase machine in baseY: a blurred bar widens to maxBarWidth, the lines of
 * gameinfo.txt scroll up inside a 400-wide panel, the bar narrows to nothing, then the screen
 * fades while a spinning cross grows, and the battle scene is selected with
 * SettingsStore.nextScreen set to 4. update() drives the bar and the scrolling, while paint()
 * draws and also advances the fade and the cross each frame. A touch of type 2 sets the scroll
 * step to 4 and type 1 puts it back to 2; a type-1 tap on closeButton returns to the hub.
 */
package app.screen2;

import app.screen.ScreenEffects;
import app.game.GameScreen;
import app.game.MathUtil;
import app.sound.SoundManager;
import com.valvotia.dialog.SettingsStore;
import com.valvotia.ui.Atlas;
import com.valvotia.ui.Button2;
import com.valvotia.ui.TextResource;
import wp.display.PaintCanvas;

/**
 * 感谢名单画面
 */
public final class CreditsScreen2 implements Scene {

    /**
     * Phase values for baseY: 0 widens the bar, 1 scrolls, 2 narrows the bar, 3 fades out; only 0
     * and 2 have names.
     */
    static private final byte BASE_Y_INIT = 0;
    static private final byte BASE_Y_BOTTOP = 2;

    public String[] lines;

    public Button2 closeButton;
    public byte baseY = 0;
    public String placeholder = "fdsklf*fdslfdslfdslfjksdl*flfj*fdslfjsl*jsaljsa(*fdslfjsl*fjldskjf";

    public float barWidth = 0;
    public int maxBarWidth = 400;
    public int panelHeight = 360;
    public float speed = 2;
    public float acceleration = .7f;
    public int centerX = 400;

    public int bobOffset = 5;
    public int bobDirection = 1;
    public int scrollY = 0;
    public int scrollStep = 2;
    public int lineSpacing = 20;
    /**
     * Alpha for the fade in phase 3; paint() lowers it by 10 per frame, so from 223 it reaches -7
     * on the 23rd frame and is clamped to 1.
     */
    public int countdown = 223;
    public int waveOffset = 0;
    public int waveStep = 10;
    public int waveAccel = 3;
    public int waveX = 0;
    public int waveSpeed = 1;
    public int waveJerk = 2;
    public int textColor = -536870913;

    // 按键事件
    @Override
    public final void onKey(int keyCode, byte type) {
    }

    // 触屏事件
    @Override
    public final void onTouch(int x, int y, byte type) {
        if (type == 2) {
            scrollStep = 4;
        }
        if (type == 1) {
            scrollStep = 2;
        }
        if (closeButton.contains(x, y, type) && type == 1) {
            GameScreen.selectIndex(GameScreen.SCENE_HUB);
        }
    }

    //绘制
    @Override
    public final void paint(PaintCanvas g) {
        GameScreen.drawOverlay(g);
        if (baseY == 3) {
            g.setAlpha(countdown);
        }
        GameScreen.runInClip(g, -553648128);

        if (baseY != 0) {
            // (800 - 400) >> 1 gives x 200, so with width 400 the clip spans x 200 to 600 around
            // the x 400 that the lines are drawn at.
            PaintCanvas.setClipBounds(800 - maxBarWidth >> 1, 0, maxBarWidth, panelHeight);
            int skey = g.getColor();
            g.setColor(textColor);
            int skey3 = GameScreen.textSource.getColor();
            GameScreen.textSource.setColor(textColor);
            for (int nIndex = 0; nIndex < lines.length; nIndex++) {
                GameScreen.textSource.drawText(g, lines[nIndex], 400, scrollY
                        + (GameScreen.textSource.getRowHeight() + lineSpacing) * nIndex, 3);
            }
            GameScreen.textSource.setColor(skey3);
            g.reset();
            g.setColor(skey);
        }
        if (baseY == 3) {
            int skey4 = g.getColor();
            g.setColor(textColor);
            g.rotateCanvas(waveX, 400, panelHeight);
            g.drawLine(400, panelHeight, 400 - waveOffset, panelHeight, 3);
            g.drawLine(400, panelHeight, 400, panelHeight - waveOffset, 3);
            g.drawLine(400, panelHeight, 400 + waveOffset, panelHeight, 3);
            g.drawLine(400, panelHeight, 400, panelHeight + waveOffset, 3);
            // These grow quadratically: waveOffset runs 0, 10, 23, 39 and the rotation waveX 0, 1,
            // 4, 9, since each step itself grows by waveAccel or waveJerk.
            waveOffset += waveStep;
            waveStep += waveAccel;
            waveX += waveSpeed;
            waveSpeed += waveJerk;
            g.resetMatrix();
            g.setColor(skey4);
        }
        int key2 = g.getColor();
        g.setColor(textColor);
        g.setBlurMask((float) bobOffset);
        // Bar ends are centerX minus and plus half of barWidth, e.g. 200 and 600 at full width
        // 400, each capped with a circle and blurred by bobOffset.
        g.drawLine(centerX - ((int) barWidth >> 1), panelHeight, centerX + ((int) barWidth >> 1), panelHeight, 5);
        g.fillCircle(centerX - ((int) barWidth >> 1), panelHeight);
        g.fillCircle(centerX + ((int) barWidth >> 1), panelHeight);
        g.clearMaskFilter();
        g.setColor(key2);
        ScreenEffects.renderEffects(g);
        if (baseY == 3) {
            g.resetAlpha();
            countdown -= 10;
            if (countdown <= 1) {
                countdown = 1;
                SettingsStore.nextScreen = 4;
                GameScreen.selectIndex(GameScreen.SCENE_BATTLE);
            }
        }
        if (closeButton != null) {
            closeButton.draw(g);
        }
        if (GameScreen.instance.showCountdown) {
            g.drawImage(GameScreen.instance.activeMenu, 0, 0, 20);
        }
    }

    @Override
    public final void update() {
        bobOffset += bobDirection;
        // Bounces bobOffset between 5 and 10, flipping direction at either end.
        if (bobOffset >= 10 || bobOffset <= 5) {
            bobDirection = -bobDirection;
        }
        if (baseY == BASE_Y_INIT) {
            speed += acceleration;
            // The bar speeds up each tick: speed 2 becomes 2.7, 3.4, 4.1, so widths run 2.7, 6.1,
            // 10.2 until they pass maxBarWidth.
            barWidth += speed;
            if (barWidth > maxBarWidth) {
                barWidth = maxBarWidth;
                baseY = 1;
                // Starts the text 10 px below the panel bottom so it scrolls into view.
                scrollY = panelHeight + 10;
            }
        } else if (baseY == BASE_Y_BOTTOP) {
            speed += acceleration;
            barWidth -= speed;
            if (barWidth <= 0) {
                SoundManager.getInstance().play(SoundManager.jewelSoundId);
                baseY = 3;
            }
        }
        if (baseY != 0) {
            scrollY -= scrollStep;
            int textHeight = lines.length
                    * (GameScreen.textSource.getRowHeight() + lineSpacing);
            // Starts the narrowing once scrollY is at or below panelHeight minus the text height
            // minus 40; e.g. 10 lines with row height 20 and spacing 20 give textHeight 400 and a
            // threshold of -80. Scrolling carries on through phases 2 and 3.
            if (scrollY <= panelHeight - textHeight - 40
                    && baseY != BASE_Y_BOTTOP
                    && baseY != 3) {
                baseY = BASE_Y_BOTTOP;
                speed = 2;
            }
        }
    }

    //场景改变释放动画
    @Override
    public final void release() {
        if (closeButton != null) {
            closeButton.release();
        }
    }

    //场景改变加载动画
    @Override
    public final void init() {
        Atlas.loadGroup(16);
        baseY = BASE_Y_INIT;
        TextResource res = new TextResource("gameinfo.txt", "GBK");
        this.lines = MathUtil.split(res.content, "*");
        res.content = null;
        closeButton = new Button2(27, 1);
        closeButton.pressSoundId = SoundManager.buttonSoundId;
    }
}
