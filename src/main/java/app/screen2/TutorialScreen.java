/*
 * Overlay scene that owns a HeroScreen and paints it first, then draws its own background, two
 * side panels, six value panels and two buttons. init builds each value panel from an Atlas value
 * and a text label, starts an animation on every widget, and leaves only the first panel visible.
 * update reveals the next panel each time the previous one's remaining count equals 1, and plays a
 * move sound. A back key or start-button press sets startPending; update turns that into a second
 * animation pass over all widgets and, once hintTwo is done, selects scene 111. The close button
 * only sends request 2 through GameScreen.payRequest.
 */
package app.screen2;

import app.game.GameScreen;
import app.sound.SoundManager;
import com.valvotia.ui.AnimatedSprite;
import com.valvotia.ui.Atlas;
import com.valvotia.ui.Button2;
import com.valvotia.ui.PagedPanel;
import com.valvotia.ui.Rect2;
import com.valvotia.ui.TextLabel;
import wp.display.PaintCanvas;

/**
 * Overlay scene drawn over the hero screen. Slides in six value panels one
 * after another and switches to screen 111 once started.
 */
public final class TutorialScreen implements Scene {
    /** Background sprite. */
    public AnimatedSprite bgSprite;

    /** Panel sprite sliding in from the top. */
    public AnimatedSprite leftPanel;
    /** Panel sprite sliding in from the top. */
    public AnimatedSprite rightPanel;

    /** First slot panel background sprite. */
    public AnimatedSprite slotPanel;
    /** Second slot panel background sprite. */
    public AnimatedSprite slotPanelTwo;
    /** Third slot panel background sprite. */
    public AnimatedSprite slotPanelThree;
    /** Fourth slot panel background sprite. */
    public AnimatedSprite slotPanelFour;
    /** Fifth slot panel background sprite. */
    public AnimatedSprite slotPanelFive;
    /** Sixth slot panel background sprite. */
    public AnimatedSprite slotPanelSix;

    /** Start button. */
    public Button2 startButton;
    /** Close button. */
    public Button2 closeButton;

    /** Value label for the first slot. */
    public TextLabel labelOne;
    /** Value label for the second slot. */
    public TextLabel labelTwo;
    /** Value label for the third slot. */
    public TextLabel labelThree;
    /** Value label for the fourth slot. */
    public TextLabel labelFour;
    /** Value label for the fifth slot. */
    public TextLabel labelFive;
    /** Value label for the sixth slot. */
    public TextLabel labelSix;

    /** Container for slot 1. */
    public PagedPanel hintOne;
    /** Container for slot 2. */
    public PagedPanel hintTwo;
    /** Container for slot 3. */
    public PagedPanel hintThree;
    /** Container for slot 4. */
    public PagedPanel hintFour;
    /** Container for slot 5. */
    public PagedPanel hintFive;
    /** Container for slot 6. */
    public PagedPanel hintSix;

    /**
     * Holds the new HeroScreen only while init runs; it is null afterwards.
     */
    Scene pendingScreen;
    /**
     * The hero screen under this overlay, painted first each frame and released with this scene.
     */
    HeroScreen screen;
    /**
     * Raised by input and consumed by the next update.
     */
    boolean startPending = false;
    /**
     * True from the start of the closing animations until scene 111 is selected.
     */
    boolean finishing = false;

    @Override
    public final void onKey(int itemId, byte action) {
        // No finishing check is made, so a repeated key event sets startPending again and update
        // restarts every closing animation.
        if (itemId == 32768 && action == 6) {
            startPending = true;
        }
    }

    @Override
    public final void onTouch(int x, int y, byte event) {
        // Both buttons are tested on every touch event, and each test calls contains before
        // checking event == 1.
        if (startButton.contains(x, y, event) && event == 1) {
            startPending = true;
        }
        if (closeButton.contains(x, y, event) && event == 1) {
            // The close button does not end the scene itself; it only hands request code 2 to
            // GameScreen.payRequest.
            GameScreen.payRequest.request((byte) 2);
        }
    }

    @Override
    public final void paint(PaintCanvas canvas) {
        // The hero screen is painted before any overlay widget, so the overlay covers it.
        screen.paint(canvas);

        bgSprite.draw(canvas);
        leftPanel.draw(canvas);
        rightPanel.draw(canvas);

        // The six panels are drawn in slot order, after the side panels and before the buttons.
        hintOne.draw(canvas);
        hintTwo.draw(canvas);
        hintThree.draw(canvas);
        hintFour.draw(canvas);
        hintFive.draw(canvas);
        hintSix.draw(canvas);

        startButton.draw(canvas);
        closeButton.draw(canvas);
    }

    @Override
    public final void update() {
        // Each of these checks fires on every update where a panel's remaining equals 1. Together
        // they form a chain in which panel N reaching 1 shows panel N+1.
        if (hintOne.remaining == 1) {
            SoundManager.getInstance().play(SoundManager.uiMoveSoundId);
            hintTwo.setVisible(true);
        }

        if (hintTwo.remaining == 1) {
            SoundManager.getInstance().play(SoundManager.uiMoveSoundId);
            hintThree.setVisible(true);
        }

        if (hintThree.remaining == 1) {
            SoundManager.getInstance().play(SoundManager.uiMoveSoundId);
            hintFour.setVisible(true);
        }

        if (hintFour.remaining == 1) {
            SoundManager.getInstance().play(SoundManager.uiMoveSoundId);
            hintFive.setVisible(true);
        }

        if (hintFive.remaining == 1) {
            SoundManager.getInstance().play(SoundManager.uiMoveSoundId);
            hintSix.setVisible(true);
        }

        // The last panel has no successor, so it only plays the sound.
        if (hintSix.remaining == 1) {
            SoundManager.getInstance().play(SoundManager.uiMoveSoundId);
        }

        // For each widget, w1 first takes a copy of the current bounds, the widget then jumps to
        // an offset position, and animateTo aims it back at the copy. The same Rect2 is
        // overwritten before each widget.
        if (startPending) {
            Rect2 w1 = new Rect2(0, 0, 0, 0);
            w1.set(leftPanel.bounds);
            // Side panels jump to y = -height. For example, a panel 200 high at y 40 starts at y
            // -200, and animateTo aims it at y 40 with 6 as the second argument.
            leftPanel.bounds.setBounds(leftPanel.bounds.getX(), -leftPanel.bounds.getHeight(), leftPanel.bounds.getWidth(), leftPanel.bounds.getHeight());
            leftPanel.animateTo(w1, 6);

            w1.set(rightPanel.bounds);
            rightPanel.bounds.setBounds(rightPanel.bounds.getX(), -rightPanel.bounds.getHeight(), rightPanel.bounds.getWidth(), rightPanel.bounds.getHeight());
            rightPanel.animateTo(w1, 6);

            w1.set(hintOne.bounds);
            // Slot panels mirror their x. For example, a panel at x 120 jumps to x -120 and is
            // aimed back at 120 with 3 as the second argument.
            hintOne.bounds.setBounds(-hintOne.bounds.getX(), hintOne.bounds.getY(), hintOne.bounds.getWidth(), hintOne.bounds.getHeight());
            hintOne.animateTo(w1, 3);

            w1.set(hintTwo.bounds);
            hintTwo.bounds.setBounds(-hintTwo.bounds.getX(), hintTwo.bounds.getY(), hintTwo.bounds.getWidth(), hintTwo.bounds.getHeight());
            hintTwo.animateTo(w1, 3);

            w1.set(hintThree.bounds);
            hintThree.bounds.setBounds(-hintThree.bounds.getX(), hintThree.bounds.getY(), hintThree.bounds.getWidth(), hintThree.bounds.getHeight());
            hintThree.animateTo(w1, 3);

            w1.set(hintFour.bounds);
            hintFour.bounds.setBounds(-hintFour.bounds.getX(), hintFour.bounds.getY(), hintFour.bounds.getWidth(), hintFour.bounds.getHeight());
            hintFour.animateTo(w1, 3);

            w1.set(hintFive.bounds);
            hintFive.bounds.setBounds(-hintFive.bounds.getX(), hintFive.bounds.getY(), hintFive.bounds.getWidth(), hintFive.bounds.getHeight());
            hintFive.animateTo(w1, 3);

            w1.set(hintSix.bounds);
            hintSix.bounds.setBounds(-hintSix.bounds.getX(), hintSix.bounds.getY(), hintSix.bounds.getWidth(), hintSix.bounds.getHeight());
            hintSix.animateTo(w1, 3);

            w1.set(startButton.bounds);
            // Unlike the side panels, the start button negates its own y; y 50 becomes -50.
            startButton.bounds.setBounds(startButton.bounds.getX(), -startButton.bounds.getY(), startButton.bounds.getWidth(), startButton.bounds.getHeight());
            startButton.animateTo(w1, 6);

            w1.set(closeButton.bounds);
            // The close button jumps to the fixed y 480 rather than an offset derived from its
            // bounds.
            closeButton.bounds.setBounds(closeButton.bounds.getX(), 480, closeButton.bounds.getWidth(), closeButton.bounds.getHeight());
            closeButton.animateTo(w1, 6);

            finishing = true;
            startPending = false;
        }

        // Only hintTwo's animation is checked before the switch. Clearing finishing makes
        // selectIndex(111) run once.
        if (finishing && hintTwo.isDone()) {
            GameScreen.selectIndex(111);
            finishing = false;
        }
    }

    @Override
    public final void release() {
        // None of these fields is null-checked, so init must have run before release.
        bgSprite.release();

        leftPanel.release();
        rightPanel.release();

        hintOne.release();
        hintTwo.release();
        hintThree.release();
        hintFour.release();
        hintFive.release();
        hintSix.release();

        startButton.release();
        closeButton.release();

        // This also tears down the hero screen underneath; a paint after release finds screen
        // null.
        screen.release();
        screen = null;
    }

    @Override
    public final void init() {
        // Every widget and Atlas lookup in init takes 34 as its first argument; the second
        // argument picks the item.
        bgSprite = new AnimatedSprite(34, 1);

        leftPanel = new AnimatedSprite(34, 6);
        // Each animateTo in init aims at the same offset that update later jumps the widget to;
        // here that is y = -height.
        leftPanel.animateTo(leftPanel.bounds.getX(), -leftPanel.bounds.getHeight(), leftPanel.bounds.getWidth(), leftPanel.bounds.getHeight(), 6);

        rightPanel = new AnimatedSprite(34, 8);
        rightPanel.animateTo(rightPanel.bounds.getX(), -rightPanel.bounds.getHeight(), rightPanel.bounds.getWidth(), rightPanel.bounds.getHeight(), 6);

        // The short from Atlas.lookup is shown as plain decimal text, so 25 becomes "25".
        short valueOne = Atlas.lookup(34, 15);
        slotPanel = new AnimatedSprite(34, 2);
        labelOne = new TextLabel(34, 15, GameScreen.instance.font, 0);
        labelOne.text = "" + (int) valueOne;

        // Each container takes its slot sprite's bounds and holds that sprite plus its value
        // label.
        hintOne = new PagedPanel(slotPanel.bounds);
        hintOne.addChild(slotPanel);
        hintOne.addChild(labelOne);
        hintOne.animateTo(-hintOne.bounds.getX(), hintOne.bounds.getY(), hintOne.bounds.getWidth(), hintOne.bounds.getHeight(), 3);
        // Only hintOne starts visible; it begins the reveal chain that update drives.
        hintOne.setVisible(true);

        short valueTwo = Atlas.lookup(34, 14);
        slotPanelTwo = new AnimatedSprite(34, 3);
        labelTwo = new TextLabel(34, 14, GameScreen.instance.font, 0);
        labelTwo.text = "" + (int) valueTwo;

        hintTwo = new PagedPanel(slotPanelTwo.bounds);
        hintTwo.addChild(slotPanelTwo);
        hintTwo.addChild(labelTwo);
        hintTwo.animateTo(-hintTwo.bounds.getX(), hintTwo.bounds.getY(), hintTwo.bounds.getWidth(), hintTwo.bounds.getHeight(), 3);
        // Panels two to six start hidden and are shown one at a time from update.
        hintTwo.setVisible(false);

        short valueThree = Atlas.lookup(34, 13);
        slotPanelThree = new AnimatedSprite(34, 9);
        labelThree = new TextLabel(34, 13, GameScreen.instance.font, 0);
        labelThree.text = "" + (int) valueThree;

        hintThree = new PagedPanel(slotPanelThree.bounds);
        hintThree.addChild(slotPanelThree);
        hintThree.addChild(labelThree);
        hintThree.animateTo(-hintThree.bounds.getX(), hintThree.bounds.getY(), hintThree.bounds.getWidth(), hintThree.bounds.getHeight(), 3);
        hintThree.setVisible(false);

        short valueFour = Atlas.lookup(34, 16);
        slotPanelFour = new AnimatedSprite(34, 10);
        labelFour = new TextLabel(34, 16, GameScreen.instance.font, 0);
        labelFour.text = "" + (int) valueFour;

        hintFour = new PagedPanel(slotPanelFour.bounds);
        hintFour.addChild(slotPanelFour);
        hintFour.addChild(labelFour);
        hintFour.animateTo(-hintFour.bounds.getX(), hintFour.bounds.getY(), hintFour.bounds.getWidth(), hintFour.bounds.getHeight(), 3);
        hintFour.setVisible(false);

        short valueFive = Atlas.lookup(34, 17);
        slotPanelFive = new AnimatedSprite(34, 11);
        labelFive = new TextLabel(34, 17, GameScreen.instance.font, 0);
        labelFive.text = "" + (int) valueFive;

        hintFive = new PagedPanel(slotPanelFive.bounds);
        hintFive.addChild(slotPanelFive);
        hintFive.addChild(labelFive);
        hintFive.animateTo(-hintFive.bounds.getX(), hintFive.bounds.getY(), hintFive.bounds.getWidth(), hintFive.bounds.getHeight(), 3);
        hintFive.setVisible(false);

        short valueSix = Atlas.lookup(34, 18);
        slotPanelSix = new AnimatedSprite(34, 12);
        labelSix = new TextLabel(34, 18, GameScreen.instance.font, 0);
        labelSix.text = "" + (int) valueSix;

        hintSix = new PagedPanel(slotPanelSix.bounds);
        hintSix.addChild(slotPanelSix);
        hintSix.addChild(labelSix);
        hintSix.animateTo(-hintSix.bounds.getX(), hintSix.bounds.getY(), hintSix.bounds.getWidth(), hintSix.bounds.getHeight(), 3);
        hintSix.setVisible(false);

        startButton = new Button2(34, 5);
        startButton.pressSoundId = SoundManager.buttonSoundId;
        // As in update, the start button is aimed at its y negated and the close button at y 480.
        startButton.animateTo(startButton.bounds.getX(), -startButton.bounds.getY(), startButton.bounds.getWidth(), startButton.bounds.getHeight(), 6);

        closeButton = new Button2(34, 7);
        closeButton.pressSoundId = SoundManager.buttonSoundId;
        closeButton.animateTo(closeButton.bounds.getX(), 480, closeButton.bounds.getWidth(), closeButton.bounds.getHeight(), 6);

        // The HeroScreen is created and initialised last, after every overlay widget, and then
        // kept only in screen.
        pendingScreen = new HeroScreen();
        screen = (HeroScreen) pendingScreen;
        screen.init();
        pendingScreen = null;
    }
}
