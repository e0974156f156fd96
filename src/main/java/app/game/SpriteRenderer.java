/*
 * Draws a region of an image with one of eight transforms: it converts the transform index through
 * TRANSFORM_MAP, clamps the region into the image and clips to the map buffer size.
 */
package app.game;

import com.valvotia.map2.MapRenderer;

import wp.display.PaintCanvas;
import wp.display.RenderTarget;

public final class SpriteRenderer {

	public static void drawTransformed(PaintCanvas g, RenderTarget img, int dst_x, int dst_y, int dst_w, int dst_h, int dst_ref_x, int dst_ref_y, int dst_anchor, int transform) {
    	// transform must be 0 to 7; index 0 maps to 0 because that entry keeps its default.
    	int dst_angle = TRANSFORM_MAP[transform];
    	// A negative origin moves to 0 without shrinking the size.
    	if (dst_x < 0) {
    		dst_x = 0;
    	}
    	if (dst_y < 0) {
    		dst_y = 0;
    	}
    	// crop the source region to the image bounds
    	if (dst_x + dst_w > img.getWidth()) {
    		// For example, image width 100, dst_x 80 and dst_w 40 overrun by 20, leaving a width
    		// of 20.
    		dst_w -= (dst_x + dst_w) - img.getWidth();
    	}
    	if (dst_y + dst_h > img.getHeight()) {
    		dst_h -= (dst_y + dst_h) - img.getHeight();
    	}
    	g.clipToRect(0, 0, MapRenderer.bufferWidth, MapRenderer.bufferHeight);
    	g.drawImageTransformed(img, dst_x, dst_y, dst_w, dst_h, dst_angle, dst_ref_x, dst_ref_y, dst_anchor);
    }
	
	public final static int[] TRANSFORM_MAP;
	public final static int[] ANGLE_TABLE;

    static 
    {
    	TRANSFORM_MAP = new int[8];
        TRANSFORM_MAP[1] = 6;
        TRANSFORM_MAP[2] = 3;
        TRANSFORM_MAP[3] = 5;
        TRANSFORM_MAP[4] = 2;
        TRANSFORM_MAP[5] = 1;
        TRANSFORM_MAP[6] = 7;
        TRANSFORM_MAP[7] = 4;

        ANGLE_TABLE = new int[8];
        ANGLE_TABLE[1] = 90;
        ANGLE_TABLE[2] = 180;
        ANGLE_TABLE[3] = 270;
        ANGLE_TABLE[4] = 8192;
        ANGLE_TABLE[5] = 16384;
        ANGLE_TABLE[6] = 8282;
        ANGLE_TABLE[7] = 8462;
    }
}
