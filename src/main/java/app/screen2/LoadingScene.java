/*
 * Shows the loading screen while LoadingThread2 raises loadStep from 0 to 100 on its own thread;
 * loadStep is volatile because that thread writes it and paint and update read it. paint draws
 * frontLayer, then sceneGroup while its animation runs and afterwards the backdrop, a
 * gradient-shaded progress bar fed from loadStep and topLayer, with a tip panel faded on top.
 * update starts the closing animation once both the step count and the bar's displayed value reach
 * 100, and switches topLayer between variants 3 and 4. The sprites and sceneGroup are static, so
 * init reuses them on later visits and renderLayers can draw them from another scene.
 */
package app.screen2;

import app.game.Assets;
import app.game.GameScreen;
import app.game.MathUtil;
import app.sound.SoundManager;
import com.valvotia.ui.AnimatedSprite;
import com.valvotia.ui.Atlas;
import com.valvotia.ui.PagedPanel;
import com.valvotia.ui.ProgressBar;
import com.valvotia.ui.Rect2;
import com.valvotia.ui.TextPanel;
import wp.display.PaintCanvas;

public final class LoadingScene implements Scene {
    public static AnimatedSprite backdrop;
    public static AnimatedSprite frontLayer;
    public static AnimatedSprite topLayer;
    public static PagedPanel sceneGroup;
    public TextPanel panel;
    int tipIndex;
    Rect2 clipRect;
    ProgressBar progressBar;
    volatile int loadStep;
    private int frameCount;
    private String[] tips;
    int[] gradientColors = {-16777216, -17152};
    float[] gradientStops = {0.0F, 1.0F};
    int renderCount = 0;
    int[] alphaSteps = {20, 30, 40, 50, 40, 30, 20};
    /**
     * Tip panel alpha, kept between 1 and 255 once fading has started.
     */
    public int alpha = 0;

    public static void renderLayers(PaintCanvas canvas) {
        // Draws only while frontLayer's animation is still running; the null check lets it be
        // called before any LoadingScene init.
        if (frontLayer != null && !frontLayer.isDone()) {
            frontLayer.draw(canvas);
            sceneGroup.draw(canvas);
        }
    }

    @Override
    public final void onKey(int code, byte kind) {
    }

    @Override
    public final void onTouch(int x, int y, byte kind) {
    }

    @Override
    public final void paint(PaintCanvas canvas) {
        this.renderCount++;
        frontLayer.draw(canvas);
        if (!sceneGroup.isDone()) {
            sceneGroup.draw(canvas);
            // The sound, vibration, shake and tip reveal are tied to sceneGroup.remaining being
            // exactly 1 while its animation runs.
            if (sceneGroup.remaining == 1) {
                GameScreen.audio.play(SoundManager.pongSoundId);
                GameScreen.vibrate(200);
                GameScreen.instance.shake(6, 0, 10);
                this.panel.setVisible(true);
            }
        } else {
            backdrop.draw(canvas);
            // Start and end share the same x, so the gradient runs vertically from the top of the
            // bar's frame to its bottom.
            int x1 = this.clipRect.getX();
            int y1 = this.clipRect.getY();
            int x2 = this.clipRect.getX();
            int y2 = this.clipRect.getY();
            canvas.setLinearGradientStops(x1, y1, x2, y2 + this.clipRect.getHeight(), this.gradientColors, this.gradientStops);
            canvas.setBlurMask(10.0F);
            this.progressBar.setValue(this.loadStep);
            this.progressBar.draw(canvas);
            // The blur mask and shader are cleared right after the bar so topLayer and the tip
            // panel draw without them.
            canvas.clearMaskFilter();
            canvas.clearShader();
            topLayer.draw(canvas);
        }

        // Fade the tip panel in while loading and out near the end
        int savedColor = canvas.getColor();
        if (this.panel != null && this.panel.visible) {
            // Alpha climbs 40 per paint until loadStep reaches 95, then falls 40 per paint: from 0
            // it reaches 240 after six paints and 280, clamped to 255, on the seventh; falling, it
            // bottoms out at 1.
            if (this.loadStep < 95) {
                this.alpha += 40;
                if (this.alpha > 255) {
                    this.alpha = 255;
                }
            } else {
                this.alpha -= 40;
                if (this.alpha <= 1) {
                    this.alpha = 1;
                }
            }
            // The alpha goes into the top byte of the colour, e.g. 128 becomes 128 << 24.
            canvas.setColor(this.alpha << 24);
        }

        this.panel.draw(canvas);
        // The saved colour is restored so the fade does not affect later drawing.
        canvas.setColor(savedColor);
        if (this.panel != null) {
            boolean visible = this.panel.visible;
        }
    }

    @Override
    public final void update() {
        this.frameCount++;
        // Both conditions must hold, so the smoothed bar visibly fills before closing;
        // displayValue 99.2 passes (100.2), 98.9 does not (99.9).
        if (this.loadStep >= 100 && this.progressBar.displayValue + 1.0F >= 100.0F) {
            GameScreen.instance.buildPhase();
            SoundManager.getInstance().play(SoundManager.loadingDownSoundId);
            int bx = frontLayer.bounds.getX();
            int by = frontLayer.bounds.getY();
            int bw = frontLayer.bounds.getWidth();
            int bh = frontLayer.bounds.getHeight();
            // frontLayer is placed at y 480 and sceneGroup above y 0 by topLayer's bottom edge,
            // then each is animated back to the bounds saved just before.
            frontLayer.bounds.setBounds(frontLayer.bounds.getX(), 480, frontLayer.bounds.getWidth(), frontLayer.bounds.getHeight());
            frontLayer.animateTo(bx, by, bw, bh, 16);
            int ex = sceneGroup.bounds.getX();
            int ey = sceneGroup.bounds.getY();
            int ew = sceneGroup.bounds.getWidth();
            int eh = sceneGroup.bounds.getHeight();
            sceneGroup.bounds.setBounds(sceneGroup.bounds.getX(), -(topLayer.bounds.getY() + topLayer.bounds.getHeight()), sceneGroup.bounds.getWidth(), sceneGroup.bounds.getHeight());
            sceneGroup.animateTo(ex, ey, ew, eh, 16);
        }
        // Every 25th update while topLayer is on slot 3 it switches to variant 4 and frame 8; once
        // slot 4's texture reports flag 4 it goes back to variant 3.
        if (this.frameCount % 25 == 0 && topLayer.slot == 3) {
            topLayer.setVariant(4);
            topLayer.texture.clearFlag(15);
            topLayer.setFrame2(8);
        }
        if (topLayer.slot == 4 && topLayer.texture.hasFlag(4)) {
            topLayer.setVariant(3);
            topLayer.texture.clearFlag(15);
        }
    }

    @Override
    public final void release() {
        this.tips = null;
    }

    @Override
    public final void init() {
        SoundManager.getInstance().play(SoundManager.loadingDownSoundId);
        Atlas.loadGroup(12);
        // Objects kept from an earlier visit are reused; frontLayer's bounds are reset from its
        // atlas frame because update moved them.
        if (this.progressBar == null) {
            this.progressBar = new ProgressBar(16, 3, 0, 16760064);
        }
        this.progressBar.smoothing = 0.2F;
        this.progressBar.setValue(0);
        if (this.clipRect == null) {
            this.clipRect = new Rect2(Atlas.getFrameRect(16, 3));
        }
        if (backdrop == null) {
            backdrop = new AnimatedSprite(16, 1);
        }
        if (frontLayer == null) {
            frontLayer = new AnimatedSprite(16, 2);
        } else {
            frontLayer.bounds.setFromArray(Atlas.getFrameRect(16, 2));
        }
        // frontLayer and sceneGroup get animateTo calls toward the same positions update later
        // places them at before animating them back.
        frontLayer.animateTo(backdrop.bounds.getX(), 480, frontLayer.bounds.getWidth(), frontLayer.bounds.getHeight(), 16);
        if (topLayer == null) {
            topLayer = new AnimatedSprite(16, 4);
        }
        if (sceneGroup == null) {
            sceneGroup = new PagedPanel(0, 0, 800, 480, 1);
            sceneGroup.addChild(backdrop);
            sceneGroup.addChild(topLayer);
        } else {
            sceneGroup.bounds.setBounds(0, 0, 800, 480);
        }
        backdrop.setMaskMode((byte) 1);
        frontLayer.setMaskMode((byte) 2);
        sceneGroup.animateTo(sceneGroup.bounds.getX(), -(topLayer.bounds.getY() + topLayer.bounds.getHeight()), sceneGroup.bounds.getWidth(), sceneGroup.bounds.getHeight(), 16);
        this.panel = new TextPanel(16, 5);
        this.panel.highlight();
        this.panel.dim();
        // A random tip is shown, but the panel stays hidden until the sceneGroup effect in paint
        // reveals it.
        if (Assets.loadingTips != null) {
            int tip = MathUtil.randomInt(0, Assets.loadingTips.length - 1);
            this.panel.setText(Assets.loadingTips[tip]);
            this.panel.setPalette(16760064);
            this.panel.setVisible(false);
        }
        this.tipIndex = (byte) MathUtil.randomInt(0, 3);
        // The loader thread starts last, so every field paint and update use exists before
        // loadStep begins to change.
        new LoadingThread2(this).start();
    }
}
