/*
 * Main menu: init builds six controls inside one PagedPanel sized from atlas frame 3,3 and starts
 * its animateTo call, paint draws the game screen beneath that panel, and onTouch checks the
 * controls in a fixed order so at most one acts per touch. The start button goes to the hub scene,
 * the continue button resets the game first, and the hero button sets stage 0 and starts it; the
 * options and exit checkboxes take the touch without any further action here.
 */
package app.screen2;

import app.game.GameScreen;
import com.valvotia.ui.Atlas;
import com.valvotia.ui.Button2;
import com.valvotia.ui.CheckBox;
import com.valvotia.ui.PagedPanel;
import com.valvotia.ui.Rect2;
import wp.display.PaintCanvas;

public final class MenuScene implements Scene {
    public CheckBox optionsButton;
    public CheckBox exitButton;
    public Button2 startButton;
    public Button2 continueButton;
    public Button2 heroButton;
    public Button2 backLayer;
    public PagedPanel rootGroup;
    public Rect2 bounds;

    @Override
    public final void onKey(int code, byte kind) {
    }

    @Override
    public final void onTouch(int x, int y, byte kind) {
        // Touch kind is not checked here, so a touch of any kind inside a control triggers it.
        if (this.startButton.contains(x, y, kind)) {
            GameScreen.selectIndex(GameScreen.SCENE_HUB);
        } else if (this.continueButton.contains(x, y, kind)) {
            // The reset runs before the scene switch, so the hub opens on the reset state.
            GameScreen.instance.reset();
            GameScreen.selectIndex(GameScreen.SCENE_HUB);
        } else if (this.optionsButton.contains(x, y, kind)) {
        } else if (this.exitButton.contains(x, y, kind)) {
        } else if (this.heroButton.contains(x, y, kind)) {
            GameScreen.currentStage = 0;
            GameScreen.startStage(0);
        }
    }

    @Override
    public final void paint(PaintCanvas canvas) {
        GameScreen.instance.draw(canvas);
        this.rootGroup.draw(canvas);
    }

    @Override
    public final void update() {
    }

    @Override
    public final void release() {
        // Each control is released once and nulled, so a second release or one before init does
        // nothing.
        if (this.optionsButton != null) {
            this.optionsButton.release();
            this.optionsButton = null;
        }
        if (this.exitButton != null) {
            this.exitButton.release();
            this.exitButton = null;
        }
        if (this.continueButton != null) {
            this.continueButton.release();
            this.continueButton = null;
        }
        if (this.startButton != null) {
            this.startButton.release();
            this.startButton = null;
        }
        if (this.heroButton != null) {
            this.heroButton.release();
            this.heroButton = null;
        }
        if (this.backLayer != null) {
            this.backLayer.release();
            this.backLayer = null;
        }
    }

    @Override
    public final void init() {
        this.optionsButton = new CheckBox(3, 35);
        this.exitButton = new CheckBox(3, 34);
        this.startButton = new Button2(3, 5);
        this.continueButton = new Button2(3, 6);
        this.heroButton = new Button2(3, 7);
        this.backLayer = new Button2(3, 3);
        this.bounds = new Rect2(Atlas.getFrameRect(3, 3));
        this.rootGroup = new PagedPanel(this.bounds);
        this.rootGroup.addChild(this.backLayer);
        this.rootGroup.addChild(this.exitButton);
        this.rootGroup.addChild(this.optionsButton);
        this.rootGroup.addChild(this.startButton);
        this.rootGroup.addChild(this.continueButton);
        this.rootGroup.addChild(this.heroButton);
        // The animateTo target moves the panel 800 to the right and widens it by 800.
        this.rootGroup.animateTo(this.bounds.getX() + 800, this.bounds.getY(), this.bounds.getWidth() + 800, this.bounds.getHeight(), 5);
    }
}
