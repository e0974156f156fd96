package com.valvotia.graphics;

import app.game.MathUtil;
import app.game.SpriteRenderer;
import com.valvotia.animation.Animation;

import java.io.DataInputStream;
import java.io.IOException;

import wp.display.PaintCanvas;
import wp.display.RenderTarget;

/**
 * An image and a table of rectangular elements in it, drawn by element index with a transform
 * 0..7 (SpriteRenderer.TRANSFORM_MAP). Map tiles, animation modules and part images are chunks;
 * chunk N is the asset map/N.mm (big-endian, as DataInputStream reads it):
 * <pre>
 *   UTF    image name: the image is the asset img/&lt;name&gt;.png
 *   short  n, the number of elements
 *   n x { short x; short y; short w; short h }   each element's rectangle in the image
 * </pre>
 */
public final class MapChunk {

    /** True while map tiles are drawn into the map buffer; any other draw restores the screen clip. */
    public static boolean drawing;

    public RenderTarget image;
    private short[] rects;

    public static MapChunk read(DataInputStream in) throws IOException {
        MapChunk chunk = new MapChunk();
        chunk.image = MathUtil.loadImage(in.readUTF());
        chunk.rects = new short[in.readShort() << 2];
        for (int i = 0; i < chunk.rects.length; i++) {
            chunk.rects[i] = in.readShort();
        }
        return chunk;
    }

    /** Draws element with its top left corner at (x, y) after the transform. */
    public void draw(PaintCanvas g, int element, int x, int y, int transform) {
        int i = element << 2;
        SpriteRenderer.drawTransformed(g, image, rects[i], rects[i + 1], rects[i + 2], rects[i + 3], x, y, 20, transform);
        if (!drawing) {
            g.clipToRect(0, 0, 800, 480);
        }
    }

    public int getWidth(int element) {
        return rects[(element << 2) + 2];
    }

    public int getHeight(int element) {
        return rects[(element << 2) + 3];
    }

    /**
     * Puts this part image in place of part partIndex of owner, as variant partId; a part image
     * with no elements of its own takes the element table of base.
     */
    public void attach(MapChunk base, int partIndex, Animation owner, short partId) {
        if (rects.length == 0 && base != null) {
            rects = base.rects;
        }
        owner.currentParts[partIndex] = partId;
    }

    public void release() {
        if (image != null) {
            image.dispose();
            image = null;
        }
    }
}
