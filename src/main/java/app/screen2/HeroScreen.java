/*
 * Hero upgrade scene built from atlas group 32 elements. init() creates every element and, for
 * most of them, calls animateTo with an off-screen rectangle (negative height or width, x 800 or y
 * 480) and the element's own size; the shadow group instead gets a rectangle 50 higher and a
 * vertical scale of 2. A reset, requested by btnReset or the key handler, moves each element to
 * that same off-screen spot, animates it against its saved layout rectangle, and selects the hub
 * once btnUpgrade's animation is done. update() also spins the footer and keeps goldLabel in step
 * with the gold count.
 */
package app.screen2;

import app.game.GameScreen;
import app.game.MathUtil;
import app.sound.SoundManager;
import com.valvotia.font.SpriteFont;
import com.valvotia.ui.AnimatedSprite;
import com.valvotia.ui.Button2;
import com.valvotia.ui.PagedPanel;
import com.valvotia.ui.Rect2;
import com.valvotia.ui.TextLabel;
import wp.display.PaintCanvas;
import wp.display.RenderTarget;

/**
 * 主角升级画面
 */
public final class HeroScreen implements Scene {

    /**
     * init() rebuilds these elements and release() releases them. Apart from update() checking
     * footer and shadow, no method here checks them for null.
     */
    public AnimatedSprite background;// 背景
    public AnimatedSprite wheelLeft;// 左轨道
    public AnimatedSprite wheelRight;// 右轨道
    public AnimatedSprite spinner;// 悬浮
    public AnimatedSprite platform;// 踏板
    /**
     * Rotated about (offsetX, offsetY) by update() once its animation is done.
     */
    public AnimatedSprite footer;
    /**
     * An AnimatedSprite, not a Button2, but hit-tested the same way in onTouch to open scene 112.
     */
    public AnimatedSprite btnInfo;
    public AnimatedSprite sideBar;// 左侧工具栏
    // 返回
    public Button2 btnReset;
    // 升级
    public Button2 btnUpgrade;
    /**
     * btnSkill1 and btnSkill3 open scenes 110 and 113; btnSkill2 sends pay request 4.
     */
    public Button2 btnSkill1;
    public Button2 btnSkill2;
    public Button2 btnSkill3;
    // 踏板影子+踏板
    public PagedPanel shadow;

    /**
     * Pivot for footer's rotation, taken from anchor 3 of its bounds in init().
     */
    int offsetX = 0;
    int offsetY = 0;
    /**
     * Counter for the footer spin; only its value mod 360 is passed to setRotation.
     */
    int angle = 0;
    /**
     * Set by input and consumed by the next update(), which starts the exit animation.
     */
    boolean pendingReset = false;
    /**
     * True from the start of the exit animation until the hub is selected; it also mutes the seal
     * sound.
     */
    boolean transitioning = false;

    /**
     * Image behind numberFont, loaded by name; release() drops the reference.
     */
    RenderTarget numberSource;
    SpriteFont numberFont;
    public TextLabel goldLabel;

    // 创建图形
    public final void createSprites() {// 初始化
        // Builds the same elements as init(), but only the wheels get an animateTo. The shadow is
        // not moved or scaled, and the footer pivot is not recorded.
        background = new AnimatedSprite(32, 1);
        // 左轨道
        wheelLeft = new AnimatedSprite(32, 3);
        wheelLeft.animateTo(
                wheelLeft.bounds.getX(),
                -wheelLeft.bounds.getHeight(),
                wheelLeft.bounds.getWidth(),
                wheelLeft.bounds.getHeight(),
                6);
        // 右轨道
        wheelRight = new AnimatedSprite(32, 4);
        wheelRight.animateTo(
                wheelRight.bounds.getX(),
                -wheelRight.bounds.getHeight(),
                wheelRight.bounds.getWidth(),
                wheelRight.bounds.getHeight(),
                6);
        // 返回
        btnReset = new Button2(32, 6);
        btnReset.pressSoundId = SoundManager.buttonSoundId;
        // 升级
        btnUpgrade = new Button2(32, 8);
        btnUpgrade.pressSoundId = SoundManager.buttonSoundId;
        btnSkill1 = new Button2(32, 10);
        btnSkill1.pressSoundId = SoundManager.buttonSoundId;
        btnSkill2 = new Button2(32, 9);
        btnSkill2.pressSoundId = SoundManager.buttonSoundId;
        btnSkill3 = new Button2(32, 11);
        btnSkill3.pressSoundId = SoundManager.buttonSoundId;
        // 左侧工具栏
        sideBar = new AnimatedSprite(32, 7);
        sideBar.pressSoundId = SoundManager.buttonSoundId;

        btnInfo = new AnimatedSprite(32, 5);
        // 踏板
        platform = new AnimatedSprite(32, 12);
        // 踏板影子+踏板
        shadow = new PagedPanel(platform.bounds);
        shadow.addChild(platform);
        footer = new AnimatedSprite(32, 2);
        // 悬浮
        spinner = new AnimatedSprite(32, 13);

        numberSource = MathUtil.loadImage("hero_p_get_num");
        numberFont = new SpriteFont(numberSource, 1);
        goldLabel = new TextLabel(32, 14, numberFont, 0);
        goldLabel.text = "" + GameScreen.instance.getGold();
    }

    // 按键事件
    @Override
    public final void onKey(int keyCode, byte type) {
        // Same effect as tapping btnReset, but ignored while GameScreen.frozen is set, which
        // onTouch does not check.
        if (keyCode == 32768) {// 返回
            if (type == 6 && !GameScreen.frozen) {// 点击按键
                // 按下按键后动画设置
                pendingReset = true;
            }
        }
    }

    // 触屏事件
    @Override
    public final void onTouch(int x, int y, byte type) {
        // 重置
        if (btnReset.contains(x, y, type) && type == 1) {
            // 按下按键后动画设置
            pendingReset = true;
        }
        // 升级
        if (btnUpgrade.contains(x, y, type) && type == 1) {
            // Upgrade and btnSkill2 are tested first in an else-if chain, so a tap either accepts
            // skips the scene buttons below; the reset check above runs regardless.
            GameScreen.payRequest.request((byte) 1);
        } else if (btnSkill2.contains(x, y, type) && type == 1) {
            GameScreen.payRequest.request((byte) 4);
        } else {
            if (btnSkill1.contains(x, y, type) && type == 1) {
                GameScreen.selectIndex(110);
            }

            if (btnInfo.contains(x, y, type) && type == 1) {
                GameScreen.selectIndex(112);
            }

            if (btnSkill3.contains(x, y, type) && type == 1) {
                GameScreen.selectIndex(113);
            }
        }
    }

    // 绘制
    @Override
    public final void paint(PaintCanvas g) {
        background.draw(g);
        footer.draw(g);
        wheelLeft.draw(g);
        wheelRight.draw(g);
        btnUpgrade.draw(g);
        btnSkill1.draw(g);
        btnSkill2.draw(g);
        btnSkill3.draw(g);
        btnInfo.draw(g);
        shadow.draw(g);
        btnReset.draw(g);
        sideBar.draw(g);
        spinner.draw(g);
        goldLabel.draw(g);
    }

    // 逻辑更新
    @Override
    public final void update() {

        // 旋转动画
        if (footer != null && footer.isDone()) {
            // Starts only after the footer's own animation reports done, then steps once per tick,
            // wrapping at 360.
            angle++;
            footer.setRotation(angle % 360, offsetX, offsetY);
        }

        // Plays on every update where shadow.remaining equals 1, except during the exit
        // transition.
        if (shadow != null && shadow.remaining == 1 && !transitioning) {
            SoundManager sm = GameScreen.audio;
            sm.play(SoundManager.sealSoundId);
        }

        // 重置界面效果
        if (pendingReset) {
            // One scratch rectangle serves every element: each set() runs before setBounds moves
            // the element off-screen, so savedBounds holds the layout rectangle; doing the two
            // steps the other way round would hand animateTo the off-screen rectangle for both
            // ends.
            Rect2 savedBounds = new Rect2(0, 0, 0, 0);

            // 左轨道
            savedBounds.set(wheelLeft.bounds);
            wheelLeft.bounds.setBounds(
                    wheelLeft.bounds.getX(),
                    -wheelLeft.bounds.getHeight(),
                    wheelLeft.bounds.getWidth(),
                    wheelLeft.bounds.getHeight());
            wheelLeft.animateTo(savedBounds, 6);

            // 右轨道
            savedBounds.set(wheelRight.bounds);
            wheelRight.bounds.setBounds(
                    wheelRight.bounds.getX(),
                    -wheelRight.bounds.getHeight(),
                    wheelRight.bounds.getWidth(),
                    wheelRight.bounds.getHeight());
            wheelRight.animateTo(savedBounds, 6);

            // 重置
            savedBounds.set(btnReset.bounds);
            btnReset.bounds.setBounds(
                    btnReset.bounds.getX(),
                    -btnReset.bounds.getHeight(),
                    btnReset.bounds.getWidth(),
                    btnReset.bounds.getHeight());
            btnReset.animateTo(savedBounds, 6);

            // 升级
            savedBounds.set(btnUpgrade.bounds);
            // Moved left of x 0 by its own width at the same y, the spot init() used.
            btnUpgrade.bounds.setBounds(
                    -btnUpgrade.bounds.getWidth(),
                    btnUpgrade.bounds.getY(),
                    btnUpgrade.bounds.getWidth(),
                    btnUpgrade.bounds.getHeight());
            btnUpgrade.animateTo(savedBounds, 6);

            savedBounds.set(btnSkill1.bounds);
            // x 800 at the same y, matching init().
            btnSkill1.bounds.setBounds(
                    800,
                    btnSkill1.bounds.getY(),
                    btnSkill1.bounds.getWidth(),
                    btnSkill1.bounds.getHeight());
            btnSkill1.animateTo(savedBounds, 6);

            savedBounds.set(btnSkill2.bounds);
            btnSkill2.bounds.setBounds(
                    -btnSkill2.bounds.getWidth(),
                    btnSkill2.bounds.getY(),
                    btnSkill2.bounds.getWidth(),
                    btnSkill2.bounds.getHeight());
            btnSkill2.animateTo(savedBounds, 6);

            savedBounds.set(btnSkill3.bounds);
            btnSkill3.bounds.setBounds(
                    800,
                    btnSkill3.bounds.getY(),
                    btnSkill3.bounds.getWidth(),
                    btnSkill3.bounds.getHeight());
            btnSkill3.animateTo(savedBounds, 6);

            savedBounds.set(btnInfo.bounds);
            // Dropped to y 480, matching init().
            btnInfo.bounds.setBounds(
                    btnInfo.bounds.getX(),
                    480,
                    btnInfo.bounds.getWidth(),
                    btnInfo.bounds.getHeight());
            btnInfo.animateTo(savedBounds, 6);

            // 踏板
            shadow.setVisible((boolean) false);

            savedBounds.set(footer.bounds);
            footer.bounds.setBounds(
                    footer.bounds.getX(),
                    -footer.bounds.getHeight(),
                    footer.bounds.getWidth(),
                    footer.bounds.getHeight());
            footer.animateTo(savedBounds, 6);

            // 旋转
            footer.setRotation(0, offsetX, offsetY);

            // 悬浮
            savedBounds.set(spinner.bounds);
            spinner.bounds.setBounds(
                    spinner.bounds.getX(),
                    480,
                    spinner.bounds.getWidth(),
                    spinner.bounds.getHeight());
            spinner.animateTo(savedBounds, 6);

            // 左侧工具栏
            savedBounds.set(sideBar.bounds);
            sideBar.bounds.setBounds(
                    sideBar.bounds.getX(),
                    480,
                    sideBar.bounds.getWidth(),
                    sideBar.bounds.getHeight());
            sideBar.animateTo(savedBounds, 6);

            savedBounds.set(goldLabel.bounds);
            goldLabel.bounds.setBounds(
                    goldLabel.bounds.getX(),
                    480,
                    goldLabel.bounds.getWidth(),
                    goldLabel.bounds.getHeight());
            goldLabel.animateTo(savedBounds, 6);

            // Both flags flip after the whole block, so one request runs the reset once.
            transitioning = true;
            pendingReset = false;
        }

        // Only btnUpgrade's animation is polled for the end of the exit; the other elements got
        // the same argument 6.
        if (transitioning && btnUpgrade.isDone()) {
            GameScreen.selectIndex(GameScreen.SCENE_HUB);
            transitioning = false;
        }

        // Refreshed every tick, so any change to the gold count shows within one update.
        int gold = GameScreen.instance.getGold();
        goldLabel.text = "" + gold;
    }

    //场景改变释放动画
    @Override
    public final void release() {

        background.release();
        footer.release();
        wheelLeft.release();
        wheelRight.release();
        btnUpgrade.release();
        btnSkill1.release();
        btnSkill2.release();
        btnSkill3.release();
        shadow.release();
        btnInfo.release();
        btnReset.release();
        sideBar.release();
        spinner.release();
        goldLabel.release();
        if (numberSource != null) {
            numberSource = null;
        }
    }

    //场景改变加载动画
    @Override
    public final void init() {

        // background gets no animateTo.
        background = new AnimatedSprite(32, 1);

        // 左轨道
        wheelLeft = new AnimatedSprite(32, 3);
        wheelLeft.animateTo(
                wheelLeft.bounds.getX(),
                -wheelLeft.bounds.getHeight(),
                wheelLeft.bounds.getWidth(),
                wheelLeft.bounds.getHeight(),
                6);

        // 右轨道
        wheelRight = new AnimatedSprite(32, 4);
        wheelRight.animateTo(
                wheelRight.bounds.getX(),
                -wheelRight.bounds.getHeight(),
                wheelRight.bounds.getWidth(),
                wheelRight.bounds.getHeight(),
                6);

        // 重置
        btnReset = new Button2(32, 6);
        btnReset.pressSoundId = SoundManager.buttonSoundId;
        btnReset.animateTo(
                btnReset.bounds.getX(),
                -btnReset.bounds.getHeight(),
                btnReset.bounds.getWidth(),
                btnReset.bounds.getHeight(),
                6);

        // 升级
        btnUpgrade = new Button2(32, 8);
        btnUpgrade.pressSoundId = SoundManager.buttonSoundId;
        btnUpgrade.animateTo(
                -btnUpgrade.bounds.getWidth(),
                btnUpgrade.bounds.getY(),
                btnUpgrade.bounds.getWidth(),
                btnUpgrade.bounds.getHeight(),
                6);

        btnSkill1 = new Button2(32, 10);
        btnSkill1.pressSoundId = SoundManager.buttonSoundId;
        btnSkill1.animateTo(
                800,
                btnSkill1.bounds.getY(),
                btnSkill1.bounds.getWidth(),
                btnSkill1.bounds.getHeight(),
                6);

        btnSkill2 = new Button2(32, 9);
        btnSkill2.pressSoundId = SoundManager.buttonSoundId;
        btnSkill2.animateTo(
                -btnSkill2.bounds.getWidth(),
                btnSkill2.bounds.getY(),
                btnSkill2.bounds.getWidth(),
                btnSkill2.bounds.getHeight(),
                6);

        btnSkill3 = new Button2(32, 11);
        btnSkill3.pressSoundId = SoundManager.buttonSoundId;
        btnSkill3.animateTo(
                800,
                btnSkill3.bounds.getY(),
                btnSkill3.bounds.getWidth(),
                btnSkill3.bounds.getHeight(),
                6);

        // 左侧工具栏
        sideBar = new AnimatedSprite(32, 7);
        sideBar.pressSoundId = SoundManager.buttonSoundId;
        sideBar.animateTo(
                sideBar.bounds.getX(),
                480,
                sideBar.bounds.getWidth(),
                sideBar.bounds.getHeight(),
                6);

        btnInfo = new AnimatedSprite(32, 5);
        btnInfo.animateTo(
                btnInfo.bounds.getX(),
                480,
                btnInfo.bounds.getWidth(),
                btnInfo.bounds.getHeight(),
                6);

        // 踏板
        platform = new AnimatedSprite(32, 12);

        // 踏板影子+踏板
        shadow = new PagedPanel(platform.bounds);
        shadow.addChild(platform);
        // The shadow group, holding the platform, gets a rectangle 50 above its bounds with
        // argument 3 and a 1 by 2 scale, unlike the off-screen pairs of the other elements.
        shadow.animateTo(
                shadow.bounds.getX(),
                shadow.bounds.getY() - 50,
                shadow.bounds.getWidth(),
                shadow.bounds.getHeight(),
                3);
        shadow.setScale(1.0F, 2.0F);

        footer = new AnimatedSprite(32, 2);
        footer.animateTo(
                footer.bounds.getX(),
                -footer.bounds.getHeight(),
                footer.bounds.getWidth(),
                footer.bounds.getHeight(),
                6);
        // Pivot is anchor 3 of the footer bounds, read after animateTo is set up; update() and the
        // reset both rotate about it.
        offsetX = footer.bounds.getAnchorPosition(3)[0];
        offsetY = footer.bounds.getAnchorPosition(3)[1];

        // 悬浮
        spinner = new AnimatedSprite(32, 13);
        spinner.animateTo(
                spinner.bounds.getX(),
                480,
                spinner.bounds.getWidth(),
                spinner.bounds.getHeight(),
                6);

        numberSource = MathUtil.loadImage("hero_p_get_num");
        // Gold digits are drawn with a sprite font cut from the hero_p_get_num image.
        numberFont = new SpriteFont(numberSource, 1);
        goldLabel = new TextLabel(32, 14, numberFont, 0);
        // Seeds the label text before the first update() refreshes it.
        goldLabel.text = "" + GameScreen.instance.getGold();
        goldLabel.animateTo(
                goldLabel.bounds.getX(),
                480,
                goldLabel.bounds.getWidth(),
                goldLabel.bounds.getHeight(),
                6);
    }
}
