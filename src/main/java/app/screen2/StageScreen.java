/*
 * Runs a reveal for the hero stored in SettingsStore.values[32]. A panel of atlas 30 sprites
 * animates in and, once its animation is done, swings with a shrinking amplitude. When the swing
 * settles, it plays a sound, turns on a particle effect and scatters five slot sprites outward.
 * paint drives the swing and update drives the scatter, linked by swingAngle reaching 0. A tap on
 * tapArea runs layoutStage, and update leaves once that animation ends. confirmArea, shown after
 * settling for any hero but 0, buys the hero with gold.
 */
package app.screen2;

import app.battle.HeroStats;
import app.game.GameScreen;
import app.game.MathUtil;
import app.sound.SoundManager;
import com.valvotia.dialog.SettingsStore;
import com.valvotia.particle.ParticleSystem;
import com.valvotia.ui.AnimatedSprite;
import com.valvotia.ui.Atlas;
import com.valvotia.ui.Button2;
import com.valvotia.ui.PagedPanel;
import com.valvotia.ui.Rect2;
import wp.display.PaintCanvas;

public final class StageScreen implements Scene {

    public PagedPanel stage;
    public AnimatedSprite infoPanel;
    public AnimatedSprite resetButton;
    public AnimatedSprite levelBadge;
    public AnimatedSprite frame;
    public AnimatedSprite[] slots;
    public Button2 confirmArea;
    public Button2 tapArea;
    public AnimatedSprite toggleButton;
    public int heroIndex = 0;
    /**
     * The swing runs while this is nonzero. Reaching 0 stops the swing and enables the slot
     * scatter in update.
     */
    int swingAngle = 40;
    /**
     * Set when the effect should turn on; update consumes it and makes the effect visible.
     */
    boolean relayoutPending = false;
    /**
     * Set by a tap; update calls layoutStage once more on the next frame and then clears it.
     */
    boolean redrawPending = false;
    /**
     * Set by layoutStage; update switches scene once the stage reports its animation done.
     */
    boolean exitPending = false;
    /**
     * Per-slot scatter state for the five slots: offset from the base position, the next step
     * size, and the base anchor recorded when the swing settles.
     */
    int[] offsetY = new int[5];
    int[] offsetX = new int[5];
    int[] decayY = new int[5];
    int[] decayX = new int[5];
    int[] baseY = new int[5];
    int[] baseX = new int[5];
    ParticleSystem effect;

    /**
     * Re-centres the stage on anchor 3 of atlas frame (1, 2), keeping its current size, and
     * animates it back to its old bounds. rect only supplies that centre point before being
     * overwritten with the stage bounds. With exitPending raised, update leaves the screen when
     * this animation is done.
     */
    private void layoutStage() {
        Rect2 rect = new Rect2(Atlas.getFrameRect(1, 2));
        int x = rect.getAnchorPosition(3)[0];
        int y = rect.getAnchorPosition(3)[1];
        rect.set(this.stage.bounds);
        this.stage.bounds.setBounds(
            x - (this.stage.bounds.getWidth() >> 1),
            y - (this.stage.bounds.getHeight() >> 1),
            this.stage.bounds.getWidth(),
            this.stage.bounds.getHeight());
        this.stage.animateTo(rect, 6);
        this.stage.setScale(0.1F, 1.0F);
        this.exitPending = true;
    }

    @Override
    public final void onKey(int key, byte action) {
    }

    @Override
    public final void onTouch(int x, int y, byte action) {
        if (this.tapArea.contains(x, y, action) && action == 1) {
            this.redrawPending = true;
            this.layoutStage();
        }

        // Marks stats[28] as 1 (owned) and subtracts the hero's stats[35] from gold. It then hides
        // the slots, the toggle and the confirm area, and queues the effect.
        if (this.confirmArea.contains(x, y, action) && action == 1) {
            ((HeroStats)GameScreen.heroTable.get(this.heroIndex)).stats[28] = 1;
            GameScreen.instance.setGold(GameScreen.instance.getGold() - ((HeroStats)GameScreen.heroTable.get(this.heroIndex)).stats[35]);
            this.slots[0].setVisible(false);
            this.slots[1].setVisible(false);
            this.slots[2].setVisible(false);
            this.slots[3].setVisible(false);
            this.slots[4].setVisible(false);
            this.toggleButton.setVisible(false);
            this.confirmArea.setVisible(false);
            this.relayoutPending = true;
        }
    }

    @Override
    public final void paint(PaintCanvas canvas) {
        GameScreen.drawOverlay(canvas);
        int oldColor = canvas.getColor();
        // Clips to the full screen and lays a fixed ARGB fill over the overlay, then restores the
        // previous colour so later drawing keeps it.
        canvas.clipToRect(0, 0, 800, 480);
        canvas.setColor(-1441267456);
        canvas.fillRect(0, 0, 800, 480);
        canvas.setColor(oldColor);
        this.stage.draw(canvas);
        // Each paint after the stage animation moves one step: the sign flips and the magnitude
        // shrinks by 3 above 22, and by 2 at or below 22. From 40 the angle goes -37, 34, -31, 28,
        // -25, 22, -20, 18, ..., -4, 2, and that 2 is snapped to 0 in the same paint, at the
        // sixteenth step.
        if (this.stage.isDone() && swingAngle != 0) {
            // Swing back and forth with a shrinking amplitude until the panel settles.
            if (swingAngle != 0) {
                if (MathUtil.abs(swingAngle) > 22) {
                    if (swingAngle > 0) {
                        this.swingAngle = -(this.swingAngle - 3);
                    } else if (swingAngle < 0) {
                        this.swingAngle = -(this.swingAngle + 3);
                    }
                } else if (MathUtil.abs(swingAngle) <= 22) {
                    if (swingAngle > 0) {
                        this.swingAngle = -(this.swingAngle - 2);
                    } else if (swingAngle < 0) {
                        this.swingAngle = -(this.swingAngle + 2);
                    }
                }

                if (MathUtil.abs(swingAngle) <= 2) {
                    this.swingAngle = 0;
                    // Hero 0 becomes owned here without any gold being taken.
                    if (this.heroIndex == 0) {
                        ((HeroStats)GameScreen.heroTable.get(this.heroIndex)).stats[28] = 1;
                    } else {
                        // Any other hero is bought: the confirm area, hidden until now, shows.
                        this.confirmArea.setVisible(true);
                    }

                    GameScreen.audio.play(SoundManager.breakSoundId);
                    this.relayoutPending = true;
                    this.toggleButton.setVisible(false);
                    this.resetButton.setVisible(true);
                    // Records each slot's anchor 20 as its base, and gives it a start offset from
                    // MathUtil.randomInt(-20, 20) and a step of 10 on both axes.
                    for (int i = 0; i < 5; i++) {
                        this.baseX[i] = this.slots[i].bounds.getAnchorPosition(20)[0];
                        this.baseY[i] = this.slots[i].bounds.getAnchorPosition(20)[1];
                        this.offsetX[i] = MathUtil.randomInt(-20, 20);
                        this.offsetY[i] = MathUtil.randomInt(-20, 20);
                        this.decayX[i] = 10;
                        this.decayY[i] = 10;
                    }
                }
            }

            // The pivot is the info panel's texture position. The stage was already drawn above,
            // so the new angle shows on the next paint.
            this.stage
                .setRotation(this.swingAngle, this.infoPanel.texture.getX(), this.infoPanel.texture.getY());
            canvas.resetMatrix();
        }

        if (this.effect != null && this.effect.isVisible()) {
            this.effect.renderWithTouch(canvas);
        }
    }

    @Override
    public final void update() {
        if (this.redrawPending) {
            this.layoutStage();
            this.redrawPending = false;
        }

        // A hero other than 0 is passed to HeroSelectScreen.setForcedHero before scene 120 is
        // selected; hero 0 goes to battle.
        if (this.exitPending && this.stage.isDone()) {
            if (this.heroIndex != 0) {
                HeroSelectScreen.setForcedHero(this.heroIndex);
                GameScreen.selectIndex(120);
            } else {
                GameScreen.selectIndex(GameScreen.SCENE_BATTLE);
            }

            this.exitPending = false;
        }

        if (this.relayoutPending) {
            this.effect.setVisible(true);
            this.relayoutPending = false;
        }

        if (this.effect.isVisible()) {
            this.effect.update();
        }

        // Each slot moves along the sign of its offset, with zero counting as negative. The step
        // added shrinks by one per update until it reaches 0, so the slot travels 10 + 9 + ... + 1
        // = 55 more pixels per axis; an offset of 5 becomes 15, 24, ..., 60. Hero 6, whose slots
        // are hidden, skips this.
        if (this.swingAngle == 0 && this.heroIndex != 6) {
            // Scatter the slot icons outward, slowing down each step.
            for (int i = 0; i < 5; i++) {
                if (this.offsetX[i] > 0) {
                    this.offsetX[i] += this.decayX[i];
                    this.decayX[i] -= 1;
                    if (this.decayX[i] <= 0) {
                        this.decayX[i] = 0;
                    }
                } else {
                    this.offsetX[i] -= this.decayX[i];
                    this.decayX[i] -= 1;
                    if (this.decayX[i] <= 0) {
                        this.decayX[i] = 0;
                    }
                }

                if (this.offsetY[i] > 0) {
                    this.offsetY[i] += this.decayY[i];
                    this.decayY[i] -= 1;
                    if (this.decayY[i] <= 0) {
                        this.decayY[i] = 0;
                    }
                } else {
                    this.offsetY[i] -= this.decayY[i];
                    this.decayY[i] -= 1;
                    if (this.decayY[i] <= 0) {
                        this.decayY[i] = 0;
                    }
                }
            }

            // Positions are rewritten every update, even after the steps reach 0, which holds each
            // slot at base plus offset.
            for(int i=0;i<5;i++){
            	int x = this.baseX[i];
            	int y = this.baseY[i];
            	this.slots[i].bounds.setPosition(x +this.offsetX[i], y + this.offsetY[i]);
            }
        }
    }

    @Override
    public final void release() {
        this.stage.release();
        if (this.effect != null) {
            this.effect.release();
        }

        if (this.slots != null) {
            this.slots = null;
        }
    }

    @Override
    public final void init() {
        // The hero index also picks the sequence of the reset button and the level badge.
        this.heroIndex = SettingsStore.values[32];
        this.frame = new AnimatedSprite(30, 11);
        this.infoPanel = new AnimatedSprite(30, 7);
        this.infoPanel.setFrame2(1);
        this.infoPanel.texture.setSequence(1);
        this.resetButton = new AnimatedSprite(30, 4);
        this.resetButton.setFrame2(1);
        this.resetButton.texture.setSequence(this.heroIndex);
        this.levelBadge = new AnimatedSprite(30, 12);
        this.levelBadge.setFrame2(1);
        this.levelBadge.texture.setSequence(this.heroIndex);
        this.slots = new AnimatedSprite[5];
        this.slots[0] = new AnimatedSprite(30, 2);
        this.slots[1] = new AnimatedSprite(30, 1);
        this.slots[2] = new AnimatedSprite(30, 5);
        this.slots[3] = new AnimatedSprite(30, 3);
        this.slots[4] = new AnimatedSprite(30, 6);
        this.confirmArea = new Button2(30, 9);
        this.confirmArea.setVisible(false);
        this.confirmArea.pressSoundId = SoundManager.buttonSoundId;
        this.tapArea = new Button2(30, 10);
        this.tapArea.pressSoundId = SoundManager.buttonSoundId;
        this.toggleButton = new AnimatedSprite(30, 8);
        this.toggleButton.setFrame2(1);
        this.toggleButton.setLoopMode(1);
        // Hero 6 starts with the toggle shown and the slots and reset button hidden. Other heroes
        // start with the toggle hidden.
        if (this.heroIndex == 6) {
            this.toggleButton.setVisible(true);
            for (int i = 0; i < this.slots.length; i++) {
                this.slots[i].setVisible(false);
            }

            this.resetButton.setVisible(false);
        } else {
            this.toggleButton.setVisible(false);
        }

        this.stage = new PagedPanel(0, 0, 800, 480, 1);
        this.stage.addChild(this.frame);
        this.stage.addChild(this.infoPanel);
        this.stage.addChild(this.resetButton);
        this.stage.addChild(this.levelBadge);
        this.stage.addChild(this.slots[0]);
        this.stage.addChild(this.slots[1]);
        this.stage.addChild(this.slots[2]);
        this.stage.addChild(this.slots[3]);
        this.stage.addChild(this.slots[4]);
        this.stage.addChild(this.toggleButton);
        this.stage.addChild(this.confirmArea);
        this.stage.addChild(this.tapArea);
        this.stage.animateTo(0, -480, 800, 480, 6);
        // The particle emitter covers the info panel's bounds. It stays hidden until the swing
        // settles or a purchase queues it through relayoutPending.
        this.effect = new ParticleSystem("30");
        this.effect.createRect.set(this.infoPanel.bounds);
        this.effect.setVisible(false);
    }
}
