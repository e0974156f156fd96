/*
 * Credits scene that puts background, logo and title sprites, a close button and coloured rich
 * text into one 800x480 root panel, and returns to the menu scene after an animation. init builds
 * the widgets and starts a root animation toward (0, -800, 800, 480). onKey and onTouch only raise
 * startFade. update turns that into a second root animation and sets finished, then selects the
 * menu scene once root.isDone() reports true. paint draws the shared menu background under the
 * panel.
 */
package app.screen2;

import app.game.GameScreen;
import app.sound.SoundManager;
import com.valvotia.ui.AnimatedSprite;
import com.valvotia.ui.Button2;
import com.valvotia.ui.PagedPanel;
import com.valvotia.ui.Rect2;
import com.valvotia.ui.RichText;
import com.valvotia.ui.RoundedSprite;
import wp.display.PaintCanvas;

/**
 * Scene showing the game information and contact details.
 */
public final class CreditsScreen implements Scene {
    /** Background sprite. */
    public AnimatedSprite bgPanel;
    /** Second sprite layer. */
    public AnimatedSprite logoPanel;
    /** Information text. */
    public RichText creditsPanel;
    /** Close button. */
    public Button2 closeButton;
    /** Rounded panel. */
    public RoundedSprite titleBar;
    /** Root widget panel containing all screen elements. */
    public PagedPanel root;

    /**
     * Raised by input and consumed by the next update call, which starts the closing animation.
     */
    public boolean startFade = false;
    /**
     * Stays true after the closing animation starts, so every later update checks root.isDone()
     * until the menu scene is selected.
     */
    public boolean finished = false;

    /** Starts the closing animation on key code 32768 with action 6. */
    @Override
    public final void onKey(int itemId, byte action) {
        // The !startFade test drops repeated key events until update has consumed the pending one.
        if (itemId == 32768 && action == 6 && !startFade) {
            startFade = true;
        }
    }

    @Override
    public final void onTouch(int x, int y, byte event) {
        // Because && evaluates left to right, contains is called for every touch event, not only
        // event 1.
        if (closeButton.contains(x, y, event) && event == 1) {
            startFade = true;
        }
    }

    @Override
    public final void paint(PaintCanvas canvas) {
        // The menu background is updated and painted through GameMenu, so this scene shares it
        // with the menu.
        GameMenu.paintBackground(canvas);
        root.draw(canvas);
        // When GameScreen's showCountdown flag is set, its activeMenu image is drawn over the
        // whole scene at the origin.
        if (GameScreen.instance.showCountdown) {
            canvas.drawImage(GameScreen.instance.activeMenu, 0, 0, 20);
        }
    }

    @Override
    public final void update() {
        GameMenu.updateBackground();
        if (startFade) {
            // w1 holds a copy of root's current bounds, taken before root is moved, so the
            // animation can aim back at them.
            Rect2 w1 = new Rect2(0, 0, 0, 0);
            w1.set(root.bounds);
            root.bounds.setBounds(0, -480, 800, 480);
            root.animateTo(w1, 6);
            // Clearing startFade while raising finished makes this block run once per request and
            // hands control to the isDone check below.
            startFade = false;
            finished = true;
        }
        if (finished && root.isDone()) {
            GameScreen.selectIndex(GameScreen.SCENE_MENU);
        }
    }

    @Override
    public final void release() {
        root.release();
    }

    @Override
    public final void init() {
        bgPanel = new AnimatedSprite(20, 1);
        logoPanel = new AnimatedSprite(20, 2);

        titleBar = new RoundedSprite(20, 4, -1726480128);
        titleBar.shape = 0;

        closeButton = new Button2(15, 15);
        closeButton.pressSoundId = SoundManager.buttonSoundId;
        // The null check keeps a RichText built by an earlier init; every other widget is rebuilt
        // on each init.
        if (creditsPanel == null) {
            creditsPanel = new RichText(20, 4);
            creditsPanel.dividerColor = -1711293184;
            creditsPanel.setText("#color16=ffbd00#游戏名称：全民英雄大乱斗  "
                + "|#color16=ffbd00#游戏类型：塔防 "
                + "|#color16=ffbd00#开发商：示例游戏工作室 "
                + "|#color16=ffbd00#游戏版本:#color16=00ff00#1.0.0 "
                + "|#color16=ffbd00#免责声明： "
                + "|#color16=ffbd00#本游戏的版权归示例游戏工作室所有"
                + "|#color16=ffbd00#,游戏中的文字.图片等内容均为游戏版权所有者的个人态度或立场. "
                + "|#color16=ffbd00#客服电话： "
                + "|#color16=f0a458#000-00000000 "
                + "|#color16=ffbd00#客服邮箱： "
                + "|#color16=f0a458#service@studio.example");
        }

        root = new PagedPanel(0, 0, 800, 480, 1);
        root.addChild(bgPanel);
        root.addChild(titleBar);
        root.addChild(logoPanel);
        root.addChild(closeButton);
        root.addChild(creditsPanel);
        // This runs right after the children are added, so the root animation starts as soon as
        // the scene is set up.
        root.animateTo(0, -800, 800, 480, 6);
    }
}
