/*
 * Runs the main menu scene: init builds shared background layers and button panels, update drives
 * an intro and a closing sequence, paint draws them and release frees them. During the intro, each
 * slider that finishes its animation reveals the next, and input turns on when the last one lands.
 * A button press, or confirming the exit dialog, stores pendingAction and sets transitioning.
 * Update then moves the sliders out in reverse and, once the top band finishes, carries out the
 * action. init must run before the other methods, as most of them use its objects without null
 * checks.
 */
package app.screen2;

import android.content.DialogInterface;
import app.game.GameScreen;
import app.sound.SoundManager;
import com.valvotia.particle.ParticleSystem;
import com.valvotia.ui.AnimatedSprite;
import com.valvotia.ui.Atlas;
import com.valvotia.ui.Button2;
import com.valvotia.ui.CheckBox;
import com.valvotia.ui.DialogHelper;
import com.valvotia.ui.PagedPanel;
import com.valvotia.ui.Rect2;
import com.valvotia.ui.RoundedSprite;
import wp.display.PaintCanvas;

/**
 * Main menu screen.
 */

public final class GameMenu implements Scene {

    /**
     * Background layers are static, so paintBackground and updateBackground can use them without
     * an instance; each init replaces them.
     */
    public static ParticleSystem overlay;
    public static ParticleSystem footerPanel;
    public static ParticleSystem headerPanel;
    public static AnimatedSprite backdrop;
    public static AnimatedSprite frameBack;
    public static AnimatedSprite frameFront;
    public static Rect2 sourceRectA;
    public static Rect2 sourceRectB;
    public static RoundedSprite glowBack;
    public static RoundedSprite glowFront;
    public static AnimatedSprite gridBack;
    public static AnimatedSprite gridFront;
    /**
     * Scratch buffer of four values, refilled by copyBox on every updateBackground call that finds
     * a backdrop.
     */
    public static short[] clipBounds = new short[4];
    /**
     * Each PagedPanel wraps one button, band or checkbox pair and moves it as a unit; the buttons'
     * own bounds are the targets that closing animations slide toward.
     */
    public PagedPanel quitSlider;
    public CheckBox soundOnButton;
    public CheckBox soundOffButton;
    public AnimatedSprite topBand;
    public AnimatedSprite bottomBand;
    public Button2 quitButton;
    public Button2 playButton;
    public Button2 storeButton;
    public Button2 helpButton;
    public Button2 optionsButton;
    public PagedPanel topSlider;
    public PagedPanel bottomSlider;
    public PagedPanel playSlider;
    public PagedPanel storeSlider;
    public PagedPanel helpSlider;
    public PagedPanel optionsSlider;
    public PagedPanel soundToggleSlider;
    /**
     * Values for pendingAction. The switch at the end of update acts on 1 to 4 and ignores any
     * other value, including stateNone.
     */
    public final int stateNone = -1;
    public final int stateLevel1 = 1;
    public final int stateLevel2 = 2;
    public final int stateLevel3 = 3;
    public final int stateLevel4 = 4;
    public final int stateLevel5 = 5;
    // Action to run once the closing transition has finished.
    public int pendingAction = stateNone;
    /**
     * Starts at -1 and counts ticks only after the bottom band settles, so the first counted tick
     * makes it 0 and fires the period-60 band step at once.
     */
    public int frameCounter = -1;
    /**
     * pendingExit is a one-shot request consumed by the first closing tick; transitioning stays
     * set for the whole closing sequence; switchPending is set when that sequence ends.
     */
    public boolean pendingExit = false;
    public boolean transitioning = false;
    public boolean switchPending = false;
    /**
     * Gates the menu buttons and the back key; the two sound checkboxes in onTouch do not check
     * it.
     */
    public boolean inputEnabled = false;

    /**
     * Drives the button flash schedule in update; the band animation resets it to 0, so the
     * flashes can repeat.
     */
    int tickCount;

    public GameMenu() {
        super();
        this.tickCount = 0;
    }

    /**
     * Advances the shared background each tick. The overlay is shown and clipped to a box read
     * from the backdrop only when backdrop exists, but the header and footer layers are updated
     * regardless and must already exist.
     */
    public static void updateBackground() {
        if (backdrop != null) {
            backdrop.texture.copyBox(1, clipBounds);
            overlay.setVisible(true);
            Rect2 clipRect = overlay.createRect;
            // copyBox fills left, top, right, bottom, turned into x, y, width, height: {10, 20,
            // 110, 70} gives (10, 20, 100, 50).
            int left = clipBounds[0];
            int top = clipBounds[1];
            int right = clipBounds[2];
            int bottom = clipBounds[3];
            clipRect.setBounds(left, top, right - left, bottom - top);
            overlay.update();
        }
        headerPanel.update();
        footerPanel.update();
    }

    /**
     * Draws the shared layers in the same order paint uses; keep the two in step when adding or
     * reordering layers.
     */
    public static void paintBackground(final PaintCanvas c) {
        backdrop.draw(c);
        headerPanel.renderWithTouch(c);
        footerPanel.renderWithTouch(c);
        gridFront.draw(c);
        gridBack.draw(c);
        frameBack.draw(c);
        frameFront.draw(c);
        overlay.renderWithTouch(c);
    }

    /**
     * Shows a two-button dialog: the first button hands off to ConfirmClickListener, which starts
     * the closing sequence with action 1, and the second to ClickDismissListener.
     */
    private void showExitDialog() {
        DialogHelper dialog = new DialogHelper();

        dialog.setTitle("\u662f\u5426\u786e\u5b9a\u9000\u51fa\u6e38\u620f?");

        DialogInterface.OnClickListener confirmListener;

        confirmListener = new ConfirmClickListener(this);

        dialog.addButton("\u786e\u5b9a", 0, confirmListener);

        DialogInterface.OnClickListener cancelListener;

        cancelListener = new ClickDismissListener(this);

        dialog.addButton("\u53d6\u6d88", 2, cancelListener);
        dialog.show();
    }

    @Override
    public final void onKey(int keyCode, byte action) {
        // Opens the exit dialog for key code 32768 with action 6, but only while input is enabled
        // and the game screen is not frozen.
        if (keyCode == 32768 && action == 6 && !GameScreen.frozen && this.inputEnabled) {
            this.showExitDialog();
        }
    }

    /**
     * Hit tests run in a fixed order, and only the first widget whose contains returns true
     * handles the event; contains receives the event kind too, and actions fire only when what is
     * 1.
     */
    @Override
    public final void onTouch(int touch_x, int touch_y, byte what) {
        // quitButton is the only widget null-checked here; the others must already exist from
        // init.
        if (this.quitButton != null && this.inputEnabled
                && this.quitButton.contains(touch_x, touch_y, what)) {
            if (1 == what) {
                this.showExitDialog();
            }
        } else if (this.inputEnabled && this.playButton.contains(touch_x, touch_y, what)) {
            // Starts the close: pendingExit lets the next update begin moving sliders, and
            // clearing inputEnabled stops a second press or the back key from replacing
            // pendingAction. Action 2 starts a new game once the sequence ends.
            if (1 == what) {
                this.pendingExit = true;
                this.transitioning = true;
                this.inputEnabled = false;
                this.pendingAction = stateLevel2;
            }
        } else if (this.inputEnabled && this.helpButton.contains(touch_x, touch_y, what)) {
            // Same hand-off as play, with action 4, which selects scene index 10 at the end of the
            // close.
            if (1 == what) {
                this.pendingExit = true;
                this.transitioning = true;
                this.inputEnabled = false;
                this.pendingAction = stateLevel4;
            }
        } else if (this.inputEnabled && this.storeButton.contains(touch_x, touch_y, what)) {
            // Action 3 selects scene index 9 at the end of the close.
            if (1 == what) {
                this.pendingExit = true;
                this.transitioning = true;
                this.inputEnabled = false;
                this.pendingAction = stateLevel3;
            }
        } else if (this.soundOffButton.contains(touch_x, touch_y, what)) {
            if (1 == what) {
                if (this.soundOffButton.isChecked()) {
                    SoundManager.getInstance().enableEffects();
                } else {
                    SoundManager.getInstance().disableEffects();
                }
            }
        } else if (this.soundOnButton.contains(touch_x, touch_y, what)) {
            // Same rule for music on the other checkbox.
            if (1 == what) {
                if (this.soundOnButton.isChecked()) {
                    SoundManager.getInstance().enableMusic();
                } else {
                    SoundManager.getInstance().disableMusic();
                }
            }
        } else {
            this.optionsButton.contains(touch_x, touch_y, what);
        }
    }

    /**
     * Draws the background layers, then the sliders with their widgets. It then resets the
     * transform, so the countdown image lands at the screen origin, free of any transform left by
     * earlier draws.
     */
    @Override
    public final void paint(final PaintCanvas c) {
        backdrop.draw(c);
        headerPanel.renderWithTouch(c);
        footerPanel.renderWithTouch(c);
        gridFront.draw(c);
        gridBack.draw(c);
        frameBack.draw(c);
        frameFront.draw(c);
        overlay.renderWithTouch(c);
        optionsSlider.draw(c);
        helpSlider.draw(c);
        storeSlider.draw(c);
        playSlider.draw(c);
        topSlider.draw(c);
        bottomSlider.draw(c);
        soundToggleSlider.draw(c);
        quitSlider.draw(c);
        c.resetMatrix();
        if (GameScreen.instance.showCountdown) {
            c.drawImage(GameScreen.instance.activeMenu, 0, 0, 20);
        }
    }

    /**
     * Runs once per tick: the flash schedule, the background, the intro or closing steps, and then
     * the band animation, in that order.
     */
    @Override
    public final void update() {
        this.tickCount++;
        // Buttons flash one after another.
        if (2 == this.tickCount) {
            this.playButton.flash(2);
        }
        if (4 == this.tickCount) {
            this.storeButton.flash(2);
        }
        if (6 == this.tickCount) {
            this.helpButton.flash(2);
        }
        if (8 == this.tickCount) {
            this.optionsButton.flash(2);
        }
        // The sound panel and quit button share the last step, tick 10. Past that, nothing flashes
        // until the band block below resets tickCount.
        if (10 == this.tickCount) {
            this.soundToggleSlider.flash(2);
            this.quitButton.flash(2);
        }
        GameMenu.updateBackground();
        // Shakes the screen with the pong sound on the tick each band's slider reaches remaining
        // 1, during the intro only; the close reuses these sliders without this effect.
        if (!this.transitioning && 1 == this.topSlider.remaining) {
            GameScreen.instance.shake(2, 0, 6);
            GameScreen.audio.play(SoundManager.pongSoundId);
        }
        if (!this.transitioning && 1 == this.bottomSlider.remaining) {
            GameScreen.instance.shake(5, 0, 8);
            GameScreen.audio.play(SoundManager.pongSoundId);
        }
        // frameCounter advances only once the bottom band has finished its slide.
        if (this.bottomSlider.isDone()) {
            this.frameCounter++;
        }
        if (!this.transitioning) {
            // Opening: each finished slider reveals the next one.
            if (1 == this.helpSlider.remaining) {
                this.optionsSlider.setVisible(true);
                // Options is the last slider to land, so taps made during the intro are ignored.
                this.inputEnabled = true;
            }
            if (1 == this.storeSlider.remaining) {
                this.helpSlider.setVisible(true);
            }
            if (1 == this.playSlider.remaining) {
                this.storeSlider.setVisible(true);
            }
            if (1 == this.bottomSlider.remaining) {
                this.playSlider.setVisible(true);

                SoundManager.getInstance().play(SoundManager.loadingDownSoundId);
            }
            // The chain starts here: the top band finishing reveals the bottom band, which then
            // reveals play, store, help and options in turn.
            if (1 == this.topSlider.remaining) {
                this.bottomSlider.setVisible(true);
            }
        }
        else if (this.transitioning) {
            // Closing: sliders move out in reverse order.
            if (this.pendingExit) {
                // Runs once per close because pendingExit is cleared below: options jumps to the
                // help slider's position and slides toward the options button's bounds.
                this.optionsSlider.bounds.set(this.helpSlider.bounds);
                this.optionsSlider.animateTo(this.optionsButton.bounds,
                        4);
                SoundManager.getInstance().play(
                        SoundManager.loadingDownSoundId);
                this.pendingExit = false;
            }
            // When options finishes, it is hidden and help starts from store's position. Checking
            // visible keeps this step from repeating once options is hidden.
            if (this.optionsSlider.visible && this.optionsSlider.isDone()) {
                this.optionsSlider.setVisible(false);
                this.helpSlider.bounds.set(this.storeSlider.bounds);
                this.helpSlider.animateTo(this.helpButton.bounds, 4);
                SoundManager.getInstance().play(
                        SoundManager.loadingDownSoundId);
            }
            if (1 == this.helpSlider.remaining) {
                // remaining is set to -1 so this step does not rerun. Store is lifted one full
                // height and slides to the store button's bounds; for example, y 300 with height
                // 80 starts at 220.
                this.helpSlider.remaining = -1;
                this.helpSlider.setVisible(false);
                this.storeSlider.bounds
                        .setBounds(
                                this.storeSlider.bounds.getX(),
                                this.storeSlider.bounds.getY()
                                        - this.storeSlider.bounds.getHeight(),
                                this.storeSlider.bounds.getWidth(),
                                this.storeSlider.bounds.getHeight());
                this.storeSlider.animateTo(this.storeButton.bounds, 4);
            }
            if (1 == this.storeSlider.remaining) {
                this.storeSlider.remaining = -1;
                this.storeSlider.setVisible(false);
                // Play is lifted half its height (>> 1 halves it), so a height of 90 starts 45
                // above, and it slides to the play button's bounds.
                this.playSlider.bounds
                        .setBounds(
                                this.playSlider.bounds.getX(),
                                this.playSlider.bounds.getY()
                                        - (this.playSlider.bounds.getHeight() >> 1),
                                this.playSlider.bounds.getWidth(),
                                this.playSlider.bounds.getHeight());
                this.playSlider.animateTo(this.playButton.bounds, 5);
            }
            if (1 == this.playSlider.remaining) {
                this.playSlider.remaining = -1;
                this.playSlider.setVisible(false);
                // Each of the four panels has its current bounds copied into targetRect and is
                // moved just off-screen: above y 0 for the bands and quit, left of x 0 for the
                // sound panel. Each then animates back to the copied bounds. The bands also drop
                // the 1 by 2 scale set in init.
                Rect2 targetRect = new Rect2(0, 0, 0, 0);
                targetRect.set(this.topSlider.bounds);
                this.topSlider.bounds.setBounds(this.topSlider.bounds.getX(),
                        -this.topSlider.bounds.getHeight(),
                        this.topSlider.bounds.getWidth(),
                        this.topSlider.bounds.getHeight());
                this.topSlider.animateTo(targetRect, 6);
                this.topSlider.setScale(1.0f, 1.0f);
                targetRect.set(this.bottomSlider.bounds);
                this.bottomSlider.bounds.setBounds(
                        this.bottomSlider.bounds.getX(),
                        -this.bottomSlider.bounds.getHeight(),
                        this.bottomSlider.bounds.getWidth(),
                        this.bottomSlider.bounds.getHeight());
                this.bottomSlider.animateTo(targetRect, 4);
                this.bottomSlider.setScale(1.0f, 1.0f);
                targetRect.set(this.soundToggleSlider.bounds);
                this.soundToggleSlider.bounds
                        .setBounds(
                                -this.soundToggleSlider.bounds.getWidth(),
                                this.soundToggleSlider.bounds.getY(),
                                this.soundToggleSlider.bounds.getWidth(),
                                this.soundToggleSlider.bounds.getHeight());
                this.soundToggleSlider.animateTo(targetRect, 6);
                targetRect.set(this.quitSlider.bounds);
                this.quitSlider.bounds.setBounds(this.quitSlider.bounds.getX(),
                        -this.quitSlider.bounds.getHeight(),
                        this.quitSlider.bounds.getWidth(),
                        this.quitSlider.bounds.getHeight());
                this.quitSlider.animateTo(targetRect, 6);
            }
            // When the top band finishes its return, the close ends: both bands hide, input comes
            // back, and switchPending lets the switch below run in this same tick.
            if (1 == this.topSlider.remaining) {
                this.topSlider.setVisible(false);
                this.bottomSlider.setVisible(false);
                this.transitioning = false;
                this.inputEnabled = true;
                this.switchPending = true;
            }
            // This block sits inside the transitioning branch, so once transitioning is cleared it
            // runs only on this tick. Action 1 exits; action 2 resets stage, missions, battle
            // state and level type before loading the stage; actions 3 and 4 pick scenes 9 and 10.
            if (this.switchPending) {
                switch (this.pendingAction) {
                case 1:
                    GameScreen.exit(true);
                    break;
                case 2:
                    GameScreen.currentStage = 0;
                    GameScreen.clearMissions();
                    GameScreen.battleState = 0;
                    GameScreen.levelType = 0;
                    GameScreen.selectIndex(GameScreen.SCENE_STAGE_LOADING);
                    break;
                case 3:
                    GameScreen.selectIndex(9);
                    break;
                case 4:
                    GameScreen.selectIndex(10);
                    break;
                default:
                    break;
                }
            }
        }
        // With frameCounter at 72, 72 % 60 is 12. If the band's texture is then on action 2 with
        // flag 4, it switches to variant 1, sets flag 8 and restarts the flash schedule through
        // tickCount.
        if (2 == this.bottomBand.texture.actionId) {
            if (this.bottomBand.texture.hasFlag(4)) {
                if (12 == this.frameCounter % 60) {
                    this.bottomBand.setVariant(1);
                    this.bottomBand.texture.setFlag(8);
                    this.tickCount = 0;
                }
            }
        }
        // Fires at frameCounter 0, 60, 120 and so on, setting the band to slot 2, frame 8. While
        // frameCounter is -1, -1 % 60 is -1 in Java, so nothing fires before the bottom band
        // settles.
        if (0 == this.frameCounter % 60) {
            this.bottomBand.setSlot(2);
            this.bottomBand.setFrame2(8);
        }
    }

    @Override
    public final void release() {
        // Shared resources stay loaded when moving to the help or store screen.
        if (this.pendingAction != this.stateLevel4) {
            if (this.pendingAction != this.stateLevel3) {
                Atlas.deactivate(12);
                // Each field is nulled after release, so a second release skips it.
                if (headerPanel != null) {
                    headerPanel.release();
                    headerPanel = null;
                }
                if (footerPanel != null) {
                    footerPanel.release();
                    footerPanel = null;
                }
                if (overlay != null) {
                    overlay.release();
                    overlay = null;
                }
                if (backdrop != null) {
                    backdrop.release();
                    backdrop = null;
                }
                if (gridBack != null) {
                    gridBack.release();
                    gridBack = null;
                }
                if (gridFront != null) {
                    gridFront.release();
                    gridFront = null;
                }
                if (frameBack != null) {
                    frameBack.release();
                    frameBack = null;
                }
                if (frameFront != null) {
                    frameFront.release();
                    frameFront = null;
                }
                if (glowBack != null) {
                    glowBack.release();
                    glowBack = null;
                }
                if (glowFront != null) {
                    glowFront.release();
                    glowFront = null;
                }
            }
        }
        // These instance widgets are released whatever the action, with no null checks, so release
        // must follow a completed init.
        this.optionsSlider.release();
        this.helpSlider.release();
        this.storeSlider.release();
        this.playSlider.release();
        this.topSlider.release();
        this.bottomSlider.release();
        this.soundOnButton.release();
        this.soundOffButton.release();
        this.soundToggleSlider.release();
        this.quitSlider.release();
    }

    /**
     * Loads atlas groups 6 and 12, rebuilds the static background layers, starts the menu music,
     * then builds each slider around its widget and queues its entry animation. Top, sound and
     * quit panels start visible; the rest start hidden and are revealed by the chain in update.
     */
    @Override
    public final void init() {
        Atlas.loadGroup(6);
        Atlas.loadGroup(12);
        backdrop = new AnimatedSprite(6, 2);
        frameBack = new AnimatedSprite(6, 5);
        frameFront = new AnimatedSprite(6, 6);
        short[] boundsA = Atlas.getFrameRect(6, 10);
        short[] boundsB = Atlas.getFrameRect(6, 11);
        sourceRectA = new Rect2(boundsA);
        sourceRectB = new Rect2(boundsB);
        glowBack = new RoundedSprite(6, 10, -1728053248);
        glowFront = new RoundedSprite(6, 11, -1728053248);
        this.playButton = new Button2(6, 10);
        gridBack = new AnimatedSprite(6, 3);
        gridFront = new AnimatedSprite(6, 4);
        GameScreen.audio.play((int) SoundManager.mainMenuMusicId);
        overlay = new ParticleSystem("19");
        // The overlay starts hidden; the first updateBackground shows it, since backdrop already
        // exists by then.
        overlay.setVisible(false);
        footerPanel = new ParticleSystem("17");
        headerPanel = new ParticleSystem("18");
        headerPanel.setEffectDefaults();
        this.soundOnButton = new CheckBox(6, 12);
        this.soundOnButton.pressSoundId = SoundManager.buttonSoundId;
        this.soundOffButton = new CheckBox(6, 13);
        this.soundOffButton.pressSoundId = SoundManager.buttonSoundId;
        // The sound panel stacks both checkboxes: the width of the first and the height of both,
        // so 40 + 40 gives 80. It then animates toward its x mirrored to -x, so x 20 goes to -20.
        this.soundToggleSlider = new PagedPanel(this.soundOnButton.bounds.getX(),
                this.soundOnButton.bounds.getY(),
                this.soundOnButton.bounds.getWidth(),
                this.soundOnButton.bounds.getHeight() + this.soundOffButton.bounds.getHeight(), 1);
        this.soundToggleSlider.addChild(this.soundOnButton);
        this.soundToggleSlider.addChild(this.soundOffButton);
        this.soundToggleSlider.animateTo(-this.soundToggleSlider.bounds.getX(),
                this.soundToggleSlider.bounds.getY(),
                this.soundToggleSlider.bounds.getWidth(),
                this.soundToggleSlider.bounds.getHeight(), 4);

        // The checkboxes mirror the stored music and effect settings; the button sound plays only
        // when effects are on.
        if (SoundManager.getInstance().musicEnabled) {
            this.soundOnButton.setChecked(true);
        } else {
            this.soundOnButton.setChecked(false);
        }
        if (SoundManager.getInstance().effectEnabled) {
            this.soundOffButton.setChecked(true);
            SoundManager.getInstance().play(SoundManager.buttonSoundId);
        } else {
            this.soundOffButton.setChecked(false);
        }

        this.topBand = new AnimatedSprite(6, 14);
        this.topSlider = new PagedPanel(this.topBand.bounds);
        this.topSlider.addChild(this.topBand);
        // The top band slides 50 left and 50 up from its start, under setScale(1, 2) until the
        // close resets the scale.
        this.topSlider.animateTo(this.topSlider.bounds.getX() - 50,
                this.topSlider.bounds.getY() - 50, this.topSlider.bounds.getWidth(),
                this.topSlider.bounds.getHeight(), 7);
        this.topSlider.setScale(1.0f, 2.0f);
        this.bottomBand = new AnimatedSprite(6, 15);
        this.bottomSlider = new PagedPanel(this.bottomBand.bounds);
        this.bottomSlider.addChild(this.bottomBand);
        // The bottom band copies that setup but stays hidden until the top band's slider reaches
        // remaining 1.
        this.bottomSlider.setVisible(false);
        this.bottomSlider.animateTo(this.bottomSlider.bounds.getX() - 50,
                this.bottomSlider.bounds.getY() - 50, this.bottomSlider.bounds.getWidth(),
                this.bottomSlider.bounds.getHeight(), 7);
        this.bottomSlider.setScale(1.0f, 2.0f);
        this.playButton.release();
        this.playButton = new Button2(6, 10);
        this.playButton.pressSoundId = SoundManager.buttonSoundId;
        this.playSlider = new PagedPanel(this.playButton.bounds);
        this.playSlider.setVisible(false);
        this.playSlider.addChild(this.playButton);
        // Play and store animate to one height above their start; help and options animate toward
        // the store and help sliders' bounds, each moving to its neighbour's position.
        this.playSlider.animateTo(this.playSlider.bounds.getX(),
                this.playSlider.bounds.getY() - this.playSlider.bounds.getHeight(),
                this.playSlider.bounds.getWidth(), this.playSlider.bounds.getHeight(), 8);
        this.storeButton = new Button2(6, 9);
        this.storeButton.pressSoundId = SoundManager.buttonSoundId;
        this.storeSlider = new PagedPanel(this.storeButton.bounds);
        this.storeSlider.setVisible(false);
        this.storeSlider.addChild(this.storeButton);
        this.storeSlider.animateTo(this.storeSlider.bounds.getX(),
                this.storeSlider.bounds.getY() - this.storeSlider.bounds.getHeight(),
                this.storeSlider.bounds.getWidth(), this.storeSlider.bounds.getHeight(), 5);
        this.helpButton = new Button2(6, 8);
        this.helpButton.pressSoundId = SoundManager.buttonSoundId;
        this.helpSlider = new PagedPanel(this.helpButton.bounds);
        this.helpSlider.setVisible(false);
        this.helpSlider.addChild(this.helpButton);
        this.helpSlider.animateTo(this.storeSlider.bounds, 4);
        this.optionsButton = new Button2(6, 7);
        this.optionsButton.pressSoundId = SoundManager.buttonSoundId;
        this.optionsButton.setVisible(false);
        optionsSlider = new PagedPanel(this.optionsButton.bounds);
        this.optionsSlider.setVisible(false);
        this.optionsSlider.addChild(this.optionsButton);
        this.optionsSlider.animateTo(this.helpSlider.bounds, 3);
        this.quitButton = new Button2(6, 11);
        this.quitButton.pressSoundId = SoundManager.buttonSoundId;
        this.quitSlider = new PagedPanel(this.quitButton.bounds);
        this.quitSlider.addChild(this.quitButton);
        // Quit slides to y equal to minus its height, which puts it fully above y 0.
        this.quitSlider.animateTo(this.quitSlider.bounds.getX(),
                -this.quitSlider.bounds.getHeight(), this.quitSlider.bounds.getWidth(),
                this.quitSlider.bounds.getHeight(), 6);
    }
}
