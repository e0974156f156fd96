/*
 * Checks, on an 800x480 landscape screen under Robolectric, that menu pictures from the atlas are
 * placed, drawn and unloaded as the menus need. Before each test, boot sets up the GL activity and
 * loads the core assets, the map renderer, the atlas and its pages, then groups 6 and 12. The
 * tests then build Button2 and CheckBox sprites with first argument 6 and read Atlas's static
 * animations and chunks arrays directly.
 */
package com.valvotia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import app.game.Assets;
import com.valvotia.map2.MapRenderer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import wp.display.RenderTarget;
import wp.midlet.MR_HLLTower.ui.MR_GL_Activity;

/** atlas.bin and ui_animation.bin as the main menu (GameMenu) and the in-game menu (MenuScene) use them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class AtlasLayoutTest {

    @Before
    public void boot() {
        Robolectric.buildActivity(MR_GL_Activity.class).setup();
        // LoadingThread steps 2 and 13, then GameMenu.init's loads.
        Assets.loadCore();
        MapRenderer.setup();
        Atlas.load();
        Atlas.loadPages();
        // Groups load only after Atlas.load and loadPages; the last test unloads group 12 and
        // loads it again.
        Atlas.loadGroup(6);
        Atlas.loadGroup(12);
    }

    @Test
    public void mainMenuControlsLieOnScreenApartAndTheSoundTogglesStack() {
        Sprite[] controls = {new Button2(6, 10), new Button2(6, 9), new Button2(6, 8), new Button2(6, 7),
                new Button2(6, 11), new CheckBox(6, 12), new CheckBox(6, 13)};
        // Each control is checked against the 800x480 screen, then against every control before
        // it, so each pair is compared once.
        for (int i = 0; i < controls.length; i++) {
            Rect2 r = controls[i].bounds;
            assertTrue(r.getX() >= 0 && r.getY() >= 0 && r.getX() + r.getWidth() <= 800 && r.getY() + r.getHeight() <= 480);
            for (int j = 0; j < i; j++) {
                Rect2 o = controls[j].bounds;
                // Both axes use open intervals, so rectangles that only share an edge do not count
                // as overlapping: for x 0..100 and 100..200, the test 100 < 100 fails.
                assertFalse(i + " overlaps " + j, r.getX() < o.getX() + o.getWidth() && o.getX() < r.getX() + r.getWidth()
                        && r.getY() < o.getY() + o.getHeight() && o.getY() < r.getY() + r.getHeight());
            }
        }
        // GameMenu slides both toggles as one panel of the first one's width and both heights.
        Rect2 music = controls[5].bounds, effects = controls[6].bounds;
        assertEquals(music.getX(), effects.getX());
        assertEquals(music.getWidth(), effects.getWidth());
        // The effects toggle must start exactly at the music toggle's bottom edge, with no gap.
        assertEquals(music.getY() + music.getHeight(), effects.getY());
    }

    @Test
    public void buttonDrawsItsPictureInItsBoundsAndPressedShowsAnotherFrame() {
        Button2 play = new Button2(6, 10);
        RenderTarget target = RenderTarget.create(800, 480);
        play.draw(target.getCanvas());
        Bitmap b = target.getBitmap();
        Rect2 r = play.bounds;
        // Shifting the ARGB pixel right by 24 leaves its alpha: 255 is fully opaque just inside
        // the left edge at mid height, and 0 three pixels left of the bounds, where nothing is
        // drawn.
        assertEquals(255, b.getPixel(r.getX() + 4, r.getY() + r.getHeight() / 2) >>> 24);
        assertEquals(0, b.getPixel(r.getX() - 3, r.getY() + r.getHeight() / 2) >>> 24);
        int normal = play.texture.getFrame();
        // A point inside the bounds with a 0 byte argument must hit, and the draw after it is
        // expected to pick a frame other than the normal one.
        assertTrue(play.contains(r.getX() + 5, r.getY() + 5, (byte) 0));
        play.draw(target.getCanvas());
        assertNotEquals(normal, play.texture.getFrame());

        CheckBox music = new CheckBox(6, 12);
        music.setChecked(true);
        music.draw(target.getCanvas());
        int on = music.texture.getFrame();
        music.setChecked(false);
        music.draw(target.getCanvas());
        // The checked and unchecked states must draw different frames.
        assertNotEquals(on, music.texture.getFrame());
    }

    @Test
    public void leavingTheMenuDropsItsButtonsButKeepsTheResidentPictures() {
        // The upper 16 bits of an animation's first module reference index Atlas.chunks: buttons
        // comes from group 12's animation, close from the one getAnimationIndex(15, 15) returns.
        int buttons = Atlas.animations[12].moduleRefs[0] >>> 16;
        int close = Atlas.animations[Atlas.getAnimationIndex(15, 15)].moduleRefs[0] >>> 16;
        // Deactivating group 12 must clear its animation and its chunk while close's chunk image
        // and animation 6 stay loaded.
        Atlas.deactivate(12);
        assertNull(Atlas.animations[12]);
        assertNull(Atlas.chunks[buttons]);
        assertNotNull(Atlas.chunks[close].image);
        assertNotNull(Atlas.animations[6]);
        // Reloading the group brings the chunk image back, and a new Button2 finds its texture
        // data again.
        Atlas.loadGroup(12);
        assertNotNull(new Button2(6, 10).texture.data);
        assertNotNull(Atlas.chunks[buttons].image);
    }
}
