/*
 * Boots the activity and loads the core assets, the effects and the map renderer. It then checks
 * the effect sheets from animation.bin in three ways: Animation2 stepping through an action's
 * entries, Animation.load requesting the sounds of a stage's sheets, and an icon drawn centred and
 * then released.
 */
package com.valvotia.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import app.game.Assets;
import app.sound.SoundManager;
import com.valvotia.map2.MapRenderer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import wp.display.PaintCanvas;
import wp.display.RenderTarget;
import wp.midlet.MR_HLLTower.ui.MR_GL_Activity;

/** The boot's effect sheets from animation.bin, played and drawn as the battle and the widgets do. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class AnimationLoadTest {

    @Before
    public void boot() {
        // The activity comes first; the three loads follow in the game's own loading order.
        Robolectric.buildActivity(MR_GL_Activity.class).setup();
        // LoadingThread steps 2, 12 and 13.
        Assets.loadCore();
        Assets.loadEffects();
        MapRenderer.setup();
    }

    @Test
    public void effectSheetPlaysItsEntriesInTurnAndHoldsTheLastWithFlag8() {
        Animation2 fx = new Animation2(Assets.animations[53]);
        fx.setAction(24);
        int length = fx.getSequenceLength(24);
        assertTrue(length > 1);
        assertTrue(fx.isHitFrame());
        int first = fx.getFrame();
        int updates = 0;
        // Updates until the sequence index leaves 0, capped at 100 updates. The count gives the
        // updates one entry lasts and is reused below.
        while (fx.getSequenceIndex() == 0 && updates < 100) {
            fx.updateFrame();
            updates++;
        }
        assertEquals(1, fx.getSequenceIndex());
        assertNotEquals(first, fx.getFrame());
        assertFalse(fx.hasFlag(4));
        // With flag 8 set, twice the updates of the whole sequence are run. The sheet must then
        // have raised flag 4 and be held on its last entry, length - 1, instead of wrapping.
        fx.setFlag(8);
        for (int i = 0; i < updates * length * 2; i++) {
            fx.updateFrame();
        }
        assertTrue(fx.hasFlag(4));
        assertEquals(length - 1, fx.getSequenceIndex());
    }

    @Test
    public void loadingAStagesSheetsRequestsTheirFrameSounds() {
        // Pending sounds are cleared so only this load's requests are counted.
        SoundManager.clearPendingSounds();
        Animation.load("animation.bin", Animation.collectIds(1), Assets.animations, Assets.animationSlots);
        // The arrow tower's and the cannon's shots, a soldier's death, the hero's attack.
        for (short sound : new short[]{24, 35, 47, 10}) {
            assertTrue(SoundManager.pendingFeIds.contains(sound));
        }
        // An id outside this stage's frame sounds must not be queued.
        assertFalse(SoundManager.pendingFeIds.contains((short) 254));
    }

    @Test
    public void iconIsDrawnCentredOnThePositionAndReleaseKeepsOtherSheetsChunks() {
        RenderTarget target = RenderTarget.create(200, 200);
        PaintCanvas g = target.getCanvas();
        Animation.setChunks(Assets.chunks);
        // The icon is placed at the centre of a 200 by 200 target, so its box can be checked on
        // all four sides.
        Animation2 icon = new Animation2(Assets.animations[2], 100, 100, 5);
        icon.draw(g);
        Bitmap b = target.getBitmap();
        short[] box = new short[4];
        // The box is filled as left, top, right and bottom offsets from the position. Negative
        // left and top with positive right and bottom mean it surrounds the point.
        icon.copyBox(1, box);
        assertTrue(box[0] < 0 && box[2] > 0 && box[1] < 0 && box[3] > 0);
        // Alpha is the top byte of the pixel. It is opaque at the centre and 3 px inside the left
        // edge, and transparent 3 px outside the left edge and 3 px below the bottom.
        assertEquals(255, b.getPixel(100, 100) >>> 24);
        assertEquals(255, b.getPixel(100 + box[0] + 3, 100) >>> 24);
        assertEquals(0, b.getPixel(100 + box[0] - 3, 100) >>> 24);
        assertEquals(0, b.getPixel(100, 100 + box[3] + 3) >>> 24);

        // The high 16 bits of a sheet's first module reference give its chunk index, read before
        // the release clears the sheet.
        int chunk53 = Assets.animations[53].moduleRefs[0] >>> 16;
        int chunk2 = Assets.animations[2].moduleRefs[0] >>> 16;
        // Releasing sheet 53 empties its slot and its chunk, while sheet 2's chunk keeps its
        // image.
        Animation.release(new int[]{53}, Assets.animations, Assets.animationSlots);
        assertNull(Assets.animations[53]);
        assertNull(Assets.chunks[chunk53]);
        assertNotNull(Assets.chunks[chunk2].image);
    }
}
