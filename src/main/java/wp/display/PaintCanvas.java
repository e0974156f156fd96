/*
 * Wraps one Android Canvas and one Paint with drawing calls that take integer coordinates, shift
 * them by a per-instance offset, and put the paint back to STROKE after each fill. A software clip
 * held in static fields is shared by every instance. setClipBounds switches it on and reset
 * switches it off. Several shape, line and image calls intersect their own bounding box with that
 * clip, draw nothing when the two don't overlap, and otherwise clip the canvas inside a
 * save/restore pair, so the clip ends with the call. clipToRect instead leaves one canvas save
 * open between calls. translateCanvas, scaleCanvas and rotateCanvas record the resulting matrix in
 * a static transform so clipToRect can put it back after popping that save. Colour, alpha
 * override, shaders, filters and path effects live on the paint and persist until replaced or
 * cleared.
 */
package wp.display;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DiscretePathEffect;
import android.graphics.EmbossMaskFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * Rendering helper around an Android Canvas and Paint.
 */
public final class PaintCanvas {
    /**
     * Alpha override for setColor: -1 means none; otherwise its low 8 bits replace the top byte of
     * each colour set, since higher bits are shifted out of the int by alpha << 24 (256 becomes
     * 0).
     */
    public int alpha = -1;
    /**
     * The single paint every draw call uses; its style rests at STROKE between calls, so fill
     * methods switch to FILL and back.
     */
    private Paint paint;
    private TextStyle textStyle;
    public static Path tempPath;
    /**
     * Reused output of fillRectShorts: every call overwrites the same four entries, so a caller
     * holding the array sees it change.
     */
    public static short[] rectShorts;
    /**
     * Target of every draw call; clipToRect leaves one save open on it between calls.
     */
    Canvas canvas = null;
    /** The bitmap the canvas draws into, when the canvas was made over one. */
    private Bitmap bitmap;

    static {
        // Scratch objects are allocated once here and shared by every instance, so draw calls
        // reuse them instead of allocating.
        PaintCanvas.rectShorts = new short[4];
        PaintCanvas.clipRect = new Rect();
        PaintCanvas.tempRectF = new RectF();
        PaintCanvas.clipRectF = new RectF();
        PaintCanvas.scratchRectA = new Rect();
        PaintCanvas.scratchRectB = new Rect();
        PaintCanvas.scratchMatrixA = new Matrix();
        PaintCanvas.scratchMatrixB = new Matrix();
        PaintCanvas.scratchMatrixC = new Matrix();
        PaintCanvas.scratchMatrix = new Matrix();
        PaintCanvas.transform = new Matrix();
        PaintCanvas.clipBounds = new Rect(0, 0, 0, 0);
        PaintCanvas.clipEnabled = false;
        PaintCanvas.tempClip = new Rect(0, 0, 0, 0);
        PaintCanvas.arcRect = new RectF();
        PaintCanvas.scratchPath = new Path();
        PaintCanvas.spareA = 0;
        PaintCanvas.spareB = 0;
        PaintCanvas.scale = 1f;
        tempPath = new Path();
    }

    /**
     * The setters below keep the latest effect object here and install it on the paint; a later
     * setter replaces it, while the clear methods remove it from the paint only.
     */
    BlurMaskFilter blurFilter;
    EmbossMaskFilter embossFilter;
    LinearGradient linearGradient;
    /**
     * Last rectangle passed to clipToRect, after the offset is added; fillRectShorts reads it.
     */
    public static Rect clipRect;
    /**
     * Float scratch rectangles for the clip intersection in drawLine and the round-rect methods;
     * intersect overwrites tempRectF with the overlap.
     */
    static RectF tempRectF;
    static RectF clipRectF;
    private static Rect scratchRectA;
    private static Rect scratchRectB;
    private static Matrix scratchMatrixA;
    private static Matrix scratchMatrixB;
    private static Matrix scratchMatrixC;
    static Matrix scratchMatrix;
    public static Matrix tempMatrix;
    /**
     * Matrix recorded after each translate, scale or rotate; being static, it is shared by all
     * instances. clipToRect re-applies it and resetMatrix clears it.
     */
    private static Matrix transform;
    RadialGradient radialGradient;
    DiscretePathEffect pathEffect;
    ColorMatrixColorFilter colorFilter;
    /**
     * Added to incoming coordinates before drawing; both start at 0.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Software clip in canvas coordinates, set by setClipBounds and read by drawing calls only
     * while clipEnabled is true.
     */
    public static Rect clipBounds;
    public static boolean clipEnabled;
    /**
     * Integer scratch rectangle for the clip results of text, image and pixel drawing.
     */
    public static Rect tempClip;
    /**
     * Bounds scratch for fillArc, fillCircle and drawArcStroke.
     */
    static RectF arcRect;
    /**
     * Reused by fillTriangle, which resets it on each call.
     */
    static Path scratchPath;

    public static int spareA;
    public static int spareB;
    public static float scale;
    public static int spareC;

    /**
     * A canvas with no bitmap behind it; getBitmap returns null for it.
     */
    public PaintCanvas() {
        this(new Canvas());
    }

    /** A canvas drawing into bitmap, which getBitmap returns. */
    public PaintCanvas(final Bitmap bitmap) {
        this(new Canvas(bitmap));
        this.bitmap = bitmap;
    }

    /** The bitmap this canvas draws into; null when it was made over a bare Canvas. */
    public final Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * STROKE is the resting style that every fill method returns to, and anti-aliasing starts off.
     */
    public PaintCanvas(final Canvas canvas) {
        this.canvas = null;
        this.canvas = canvas;
        this.paint = new Paint();
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setPathEffect(null);
        this.paint.setAntiAlias(false);
        this.paint.setSubpixelText(true);
        this.textStyle = TextStyle.getDefault();
    }

    /**
     * Packs clipRect as x, y, width, height; each cast keeps only the low 16 bits, so values
     * outside -32768..32767 wrap. Example: clipRect (10, 20, 110, 70) gives {10, 20, 100, 50}.
     */
    public static short[] fillRectShorts() {
        PaintCanvas.rectShorts[0] = (short)PaintCanvas.clipRect.left;
        PaintCanvas.rectShorts[1] = (short)PaintCanvas.clipRect.top;
        PaintCanvas.rectShorts[2] = (short)(PaintCanvas.clipRect.right - PaintCanvas.clipRect.left);
        PaintCanvas.rectShorts[3] = (short)(PaintCanvas.clipRect.bottom - PaintCanvas.clipRect.top);
        return PaintCanvas.rectShorts;
    }

    public final void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    /**
     * Turns the software clip on for all instances, turning width and height into right and
     * bottom: (5, 5, 10, 20) becomes the rectangle 5,5 to 15,25. Only reset turns it off again.
     */
    public static void setClipBounds(int x, int y, int w, int h) {
        clipEnabled = true;
        clipBounds.set(x, y, x + w, y + h);
    }

    /**
     * With an override, the colour's top byte is replaced: alpha 128 and 0x00FF0000 give
     * 0x80FF0000. Without one, a top byte of zero counts as opaque, so 0x00123456 becomes
     * 0xFF123456, while a colour whose top byte is nonzero is kept as given.
     */
    public final void setColor(int a) {
        if(alpha != -1) {
            a = a & 0xFFFFFF | (alpha << 24);
        }  // if

        else {
            // Colors without an alpha byte are made opaque
            if(a >> 24 == 0) {
                a |= 0xFF000000;
            }  // if
        }  // else

        paint.setColor(a);
    }

    /**
     * Returns the paint's colour, which includes any alpha applied by setColor.
     */
    public final int getColor() {
        return paint.getColor();
    }

    /**
     * Anchor 20 reaches drawText as 20 & 0xD = 4, which matches no alignment case and keeps left
     * alignment, and as 20 & 0x72 = 16, which moves y down by the ascent so y names the top of the
     * glyph.
     */
    public final void drawChar(char c, int x, int y) {
        char[] chars = new char[1];
        chars[0] = c;
        String str = new String(chars);
        drawText(str, x, y, 20);
    }

    /**
     * SOLID blur keeps the shape's interior solid and blurs only outside its edge; the filter
     * stays on the paint until clearMaskFilter or resetAll.
     */
    public final void setBlurMask(float radius) {
        if(blurFilter != null) {
            blurFilter = null;
        }  // if

        blurFilter = new BlurMaskFilter(radius, BlurMaskFilter.Blur.SOLID);
        paint.setMaskFilter(blurFilter);
    }

    /**
     * Breaks later strokes into segments about segmentLength long, each displaced by up to
     * deviation, until clearPathEffect or resetAll.
     */
    public final void setDiscretePath(float segmentLength, float deviation) {
        if(pathEffect != null) {
            pathEffect = null;
        }  // if

        pathEffect = new DiscretePathEffect(segmentLength, deviation);
        paint.setPathEffect(pathEffect);
    }

    /** Moves the origin by (dx, dy); recorded like scaleCanvas, and undone by the opposite move. */
    public final void translateCanvas(int dx, int dy) {
        canvas.translate(dx, dy);
        // Recording the full matrix lets clipToRect put it back after its restore, which would
        // otherwise drop a move made since the previous save.
        transform.set(canvas.getMatrix());
    }

    /**
     * Scales about the pivot (px, py); the matrix is recorded for clipToRect as translateCanvas
     * does.
     */
    public final void scaleCanvas(float sx, float sy, int px, int py) {
        canvas.scale(sx, sy, px, py);
        transform.set(canvas.getMatrix());
    }

    /**
     * Fills a fixed disc of radius 4 in an 8 by 8 box centred on the point: (10, 10) covers 6..14
     * on both axes. The software clip is not consulted.
     */
    public final void fillCircle(int x, int y) {
        x += offsetX;
        y += offsetY;
        paint.setStyle(Paint.Style.FILL);
        arcRect.set(x - 4, y - 4, x + 4, y + 4);
        canvas.drawArc(arcRect, 0f, 360f, true, paint);
        paint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Fills a circle of radius r around (cx, cy) in argb (through setColor, so an alpha override
     * applies); the paint's colour is put back afterwards.
     */
    public final void fillCircle(int cx, int cy, int r, int argb) {
        final int c = paint.getColor();
        setColor(argb);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx + offsetX, cy + offsetY, r, paint);
        paint.setStyle(Paint.Style.STROKE);
        // The colour is set back directly on the paint, not through setColor, so it returns
        // exactly as saved.
        paint.setColor(c);
    }

    /**
     * Ends the alpha override; later setColor calls use the colour's own alpha again (opaque when
     * its top byte is zero).
     */
    public final void resetAlpha() {
        alpha = -1;
    }

    /**
     * Rotates by whole degrees about (px, py), recorded for clipToRect like the other transforms.
     */
    public final void rotateCanvas(int angle, int px, int py) {
        canvas.rotate(angle, px, py);
        transform.set(canvas.getMatrix());
    }

    /**
     * Replaces rather than narrows the clip: the restore pops the save made by the previous call,
     * and the new save is left open for the next one. The drawing methods here pair each of their
     * saves with a restore, so the save popped is clipToRect's own when there is one. On a canvas
     * with nothing saved, restore throws IllegalStateException, which is swallowed.
     */
    public final void clipToRect(int x, int y, int w, int h) {
        try {
            this.canvas.restore();
        }

        catch(IllegalStateException ise) {
            // Nothing was saved yet; ignored
        }

        x += offsetX;
        y += offsetY;
        PaintCanvas.clipRect.set(x, y, x + w, y + h);
        this.canvas.save();
        this.canvas.clipRect(PaintCanvas.clipRect);
        // The restore above may have dropped transforms made since the previous save, so the
        // recorded matrix is set again; the clip just added keeps the coordinates it was made in.
        if(!transform.isIdentity()) {
            canvas.setMatrix(transform);
        }
    }

    /**
     * The bounding box is widened by width on the low side and by twice width on the high side:
     * from (10, 10) to (30, 10) at width 2 it is 8,8 to 34,14. With the software clip on, that box
     * is intersected with clipBounds and nothing is drawn when they don't overlap; otherwise the
     * canvas is clipped to the overlap. Stroke width and clip are both restored before returning.
     */
    public final void drawLine(int x1, int y1, int x2, int y2, int width) {
        final int width2 = width << 1;
        x1 += offsetX;
        y1 += offsetY;
        x2 += offsetX;
        y2 += offsetY;
        final float w = paint.getStrokeWidth();
        canvas.save();
        paint.setStrokeWidth(width);
        PaintCanvas.tempRectF.set(Math.min(x1, x2) - width, Math.min(y1, y2) - width, Math.max(x1, x2) + width2, Math.max(y1, y2) + width2);
        if(PaintCanvas.clipEnabled) {
            PaintCanvas.clipRectF.set(PaintCanvas.clipBounds.left, PaintCanvas.clipBounds.top, PaintCanvas.clipBounds.right, PaintCanvas.clipBounds.bottom);
            if(PaintCanvas.tempRectF.intersect(PaintCanvas.clipRectF)) {
                // intersect has already replaced tempRectF with the overlap; its float edges are
                // truncated to ints for the canvas clip.
                int cL = (int)((PaintCanvas.tempRectF.left > PaintCanvas.clipBounds.left) ? PaintCanvas.tempRectF.left : ((float)PaintCanvas.clipBounds.left));
                int cT = (int)((PaintCanvas.tempRectF.top > PaintCanvas.clipBounds.top) ? PaintCanvas.tempRectF.top : ((float)PaintCanvas.clipBounds.top));
                int cR = (int)((PaintCanvas.tempRectF.right < PaintCanvas.clipBounds.right) ? PaintCanvas.tempRectF.right : ((float)PaintCanvas.clipBounds.right));
                int cB = (int)((PaintCanvas.tempRectF.bottom < PaintCanvas.clipBounds.bottom) ? PaintCanvas.tempRectF.bottom : ((float)PaintCanvas.clipBounds.bottom));
                PaintCanvas.tempClip.set(cL, cT, cR, cB);
                canvas.clipRect(PaintCanvas.tempClip);
                canvas.drawLine((float)x1, (float)y1, (float)x2, (float)y2, paint);
            }
        }

        else {
            canvas.drawLine((float)x1, (float)y1, (float)x2, (float)y2, paint);
        }  // else

        paint.setStrokeWidth(w);
        canvas.restore();
    }

    /**
     * Outline with a 1-pixel stroke, through drawRoundRectWithWidth's clipping.
     */
    public final void drawRoundRect(int x, int y, int w, int h, int rx, int ry) {
        drawRoundRectWithWidth(x, y, w, h, rx, ry, 1);
    }

    /**
     * Draws with whatever style the paint holds, normally STROKE; the clip branch leaves the style
     * at STROKE afterwards.
     */
    public final void drawRoundRectWithWidth(int x, int y, int w, int h, int rx, int ry, int lineWidth) {
        canvas.save();
        x += offsetX;
        y += offsetY;
        tempRectF.set(x, y, x + w, y + h);
        final float previousWidth = paint.getStrokeWidth();
        paint.setStrokeWidth(lineWidth);
        if(PaintCanvas.clipEnabled) {
            PaintCanvas.clipRectF.set(PaintCanvas.clipBounds.left, PaintCanvas.clipBounds.top, PaintCanvas.clipBounds.right, PaintCanvas.clipBounds.bottom);
            if(PaintCanvas.tempRectF.intersect(PaintCanvas.clipRectF)) {
                int cL = (int)((PaintCanvas.tempRectF.left > PaintCanvas.clipBounds.left) ? PaintCanvas.tempRectF.left : ((float)PaintCanvas.clipBounds.left));
                int cT = (int)((PaintCanvas.tempRectF.top > PaintCanvas.clipBounds.top) ? PaintCanvas.tempRectF.top : ((float)PaintCanvas.clipBounds.top));
                int cR = (int)((PaintCanvas.tempRectF.right < PaintCanvas.clipBounds.right) ? PaintCanvas.tempRectF.right : ((float)PaintCanvas.clipBounds.right));
                int cB = (int)((PaintCanvas.tempRectF.bottom < PaintCanvas.clipBounds.bottom) ? PaintCanvas.tempRectF.bottom : ((float)PaintCanvas.clipBounds.bottom));
                PaintCanvas.tempClip.set(cL, cT, cR, cB);
                canvas.clipRect(PaintCanvas.tempClip);
                // intersect shrank tempRectF to the overlap, so the full rectangle is rebuilt
                // here. The shape is drawn at full size and the canvas clip trims it, rather than
                // a smaller rectangle being rounded at the clip edge.
                tempRectF.set(x, y, x + w, y + h);
                canvas.drawRoundRect(tempRectF, rx, ry, paint);
                paint.setStyle(Paint.Style.STROKE);
            }
        }

        else {
            canvas.drawRoundRect(tempRectF, rx, ry, paint);
        }  // else

        paint.setStrokeWidth(previousWidth);
        canvas.restore();
    }

    /**
     * REPEAT tiling restarts the colour run beyond the end point, and null positions spread the
     * colours evenly between the two points; the shader stays until clearShader or resetAll.
     */
    public final void setLinearGradient(int x1, int y1, int x2, int y2, int[] colors) {
        if(linearGradient != null) {
            linearGradient = null;
        }  // if

        linearGradient = new LinearGradient((float)x1, (float)y1, (float)x2, (float)y2, colors, null, Shader.TileMode.REPEAT);
        paint.setShader(this.linearGradient);
    }

    /**
     * pos gives each colour's place along the line from 0 to 1; LinearGradient throws
     * IllegalArgumentException when its length differs from colors.
     */
    public final void setLinearGradientStops(int x1, int y1, int x2, int y2, int[] colors, float[] pos) {
        if(linearGradient != null) {
            linearGradient = null;
        }  // if

        linearGradient = new LinearGradient((float)x1, (float)y1, (float)x2, (float)y2, colors, pos, Shader.TileMode.REPEAT);
        paint.setShader(this.linearGradient);
    }

    /**
     * The offset is added before any anchor shift, and the text is drawn with the paint's current
     * colour, shader and effects.
     */
    public final void drawText(String str, int x, int y, int anchor) {
        x += offsetX;
        y += offsetY;

        // anchor & 0xD picks the alignment: exactly 1 centres, exactly 8 right-aligns, and any
        // other value keeps the current alignment, which the end of this method resets to left.
        switch (anchor & 0xD) {
            case 1: {
                paint.setTextAlign(Paint.Align.CENTER);
                break;
            }

            case 8: {
                paint.setTextAlign(Paint.Align.RIGHT);
                break;
            }
        }

        if (textStyle == null) {
            textStyle = TextStyle.getDefault();
        }

        // anchor & 0x72 picks a vertical shift from the style's line height and ascent: 2 moves y
        // up by half their difference, 16 moves it down by the ascent, and 32 moves it up by the
        // whole difference. With line height 20 and ascent 14, those are 3 up, 14 down and 6 up;
        // other values give no shift.
        switch (anchor & 0x72) {
            case 2: {
                y -= (textStyle.getLineHeight() - textStyle.getAscent()) >> 1;
                break;
            }

            case 16: {
                y += textStyle.getAscent();
                break;
            }

            case 32: {
                y -= textStyle.getLineHeight() - textStyle.getAscent();
                break;
            }
        }

        // The restore below ends this save, so the text's clip stays with this one call.
        canvas.save();
        // With the software clip on, the text is clipped to clipBounds as a whole and is drawn
        // even when it lies outside, leaving the clip to hide it.
        if(clipEnabled) {
            tempClip.set(x, y, x + textStyle.measureText(str), y + textStyle.getLineHeight());
            canvas.clipRect(clipBounds);
        }  // if

        canvas.drawText(str, (float)x, (float)y, paint);
        // Alignment goes back to left so the next call starts from it, as the alignment switch
        // above relies on.
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.restore();
    }

    public final TextStyle getTextStyle() {
        return textStyle;
    }

    /**
     * textStyle is what drawText reads for line height and ascent, so it is stored together with
     * the style handed to the paint; null selects the default.
     */
    public final void setTextStyle(TextStyle style) {
        if(style == null) {
            style = TextStyle.getDefault();
        }  // if

        style.applyTo(paint);
        textStyle = style;
    }

    /**
     * Anchor bit 8 puts the right edge at x and bit 1 centres horizontally, with 8 winding when
     * both are set. Bit 0x20 puts the bottom at y and bit 2 centres vertically. Example: a 40 by
     * 30 bitmap at (100, 100) with anchor 1|2 starts at (80, 85).
     */
    public final void drawImage(RenderTarget rt, int x, int y, int anchor) {
        Bitmap bmp = rt.getBitmap();

        if((anchor & 8) == 8) {
            x -= bmp.getWidth();
        }  // if

        else if((anchor & 1) == 1) {
            x -= bmp.getWidth() / 2;
        }

        if((anchor & 0x20) == 32) {
            y -= bmp.getHeight();
        }  // if

        else if((anchor & 2) == 2) {
            y -= bmp.getHeight() / 2;
        }

        // The clip box uses the anchored x and y with the render target's width and height,
        // without offsetX/offsetY, which are added only to the draw position; no overlap means
        // nothing is drawn.
        if(clipEnabled) {
            tempClip.set(x, y, x + rt.getWidth(), y + rt.getHeight());

            if(tempClip.intersect(clipBounds)) {
                int cL = (tempClip.left > clipBounds.left) ? tempClip.left : clipBounds.left;
                int cT = (tempClip.top > clipBounds.top) ? tempClip.top : clipBounds.top;
                int cR = (tempClip.right < clipBounds.right) ? tempClip.right : clipBounds.right;
                int cB = (tempClip.bottom < clipBounds.bottom) ? tempClip.bottom : clipBounds.bottom;
                tempClip.set(cL, cT, cR, cB);
                canvas.save();
                canvas.clipRect(tempClip);
                canvas.drawBitmap(bmp, (float)(x + offsetX), (float)(y + offsetY), paint);
                canvas.restore();
            }  // if
        }  // if

        else {
            // Without the software clip, images lying wholly outside x 0..800 and y 0..480
            // (touching an edge counts as inside, tested before the offset) are skipped, as are
            // zero-width ones, since x != x + w fails only when w is 0.
            int w = bmp.getWidth();
            int h = bmp.getHeight();

            if(x != (x + w) && x <= 800 && ((w + x) >= 0) &&
               (y <= 480) && ((h + y) >= 0)) {
                canvas.drawBitmap(bmp, (float)(x + offsetX), (float)(y + offsetY), paint);
            }  // if
        }  // else
    }

    /**
     * Copies a w by h window of the bitmap, starting at source (x, y), to the destination (rx,
     * ry), under a canvas transform about (rx, ry) chosen by rot. The codes are: 0 none, 5 a 90
     * degree turn, 3 a 180 degree turn, 6 a 270 degree turn, 2 a horizontal mirror, and 4, 1 and 7
     * the mirror combined with a 90, 180 or 270 degree turn. sizeFixX and sizeFixY shift the
     * window back by w or h for the codes that set them.
     */
    public final void drawImageTransformed(RenderTarget rt, int x, int y, int w, int h, int rot, int rx, int ry, int align) {
        int dx = 0;
        int dy = 0;
        int sizeFixX = 0;
        int sizeFixY = 0;
        canvas.save();

        switch (rot) {
            default: {
                break;
            }

            case 0: {
                break;
            }

            case 5: {
                canvas.rotate(90, rx, ry);
                sizeFixY = h;
                break;
            }

            case 1: {
                canvas.scale(-1.0f, 1.0f, (float)rx, (float)ry);
                canvas.rotate(180, rx, ry);
                sizeFixY = h;
                break;
            }

            case 6: {
                canvas.rotate(270, rx, ry);
                sizeFixX = w;
                break;
            }

            case 3: {
                canvas.rotate(180, rx, ry);
                sizeFixY = h;
                sizeFixX = w;
                break;
            }

            case 7: {
                canvas.scale(-1.0f, 1.0f, (float)rx, (float)ry);
                canvas.rotate(270, rx, ry);
                sizeFixY = h;
                sizeFixX = w;
                break;
            }

            case 2: {
                canvas.scale(-1.0f, 1.0f, (float)rx, (float)ry);
                sizeFixX = w;
                break;
            }

            case 4: {
                canvas.scale(-1.0f, 1.0f, (float)rx, (float)ry);
                canvas.rotate(90, rx, ry);
                break;
            }
        }

        // align picks dx by rotation. The shift is applied in the rotated or mirrored coordinates,
        // so the same anchor needs the opposite sign under a half turn or mirror (align 24: -w at
        // rot 0, +w at rot 3). Codes and rotations with no matching branch leave dx at 0.
        switch (align) {
            case 0:
            case 20: {
                dx = 0;
                break;
            }

            case 2: {
                // (-w) >> 1 rounds toward negative infinity, unlike -(w >> 1) elsewhere: for w = 5
                // this gives -3, where the other form gives -2.
                dx = -w >> 1;
                break;
            }

            case 3: {
                if(rot == 0 || rot == 5 || rot == 1 || rot == 4) {
                    dx = -(w >> 1);
                }  // if

                else if(rot == 3 || rot == 6 || rot == 2 || rot == 7) {
                    dx = w >> 1;
                }

                break;
            }

            case 6: {
                if(rot == 5 || rot == 4) {
                    dx = -(w >> 1);
                }  // if

                else if(rot == 6 || rot == 7) {
                    dx = w >> 1;
                }

                // Unknown rotations are shifted by half the width
                else if(rot != 0 && rot != 3 && rot != 2 && rot != 1) {
                    dx = -w >> 1;
                }

                break;
            }

            case 10: {
                if(rot == 0 || rot == 1) {
                    dx = -w;
                }  // if

                else if(rot == 3 || rot == 2) {
                    dx = w;
                }

                else if(rot == 5 || rot == 4) {
                    dx = -(w >> 1);
                }

                else if(rot == 6 || rot == 7) {
                    dx = w >> 1;
                }

                break;
            }

            case 17: {
                if(rot == 0 || rot == 1) {
                    dx = -(w >> 1);
                }  // if

                else if(rot == 3 || rot == 2) {
                    dx = w >> 1;
                }

                break;
            }

            case 24: {
                if(rot == 0 || rot == 1) {
                    dx = -w;
                }  // if

                else if(rot == 3 || rot == 2) {
                    dx = w;
                }

                break;
            }

            case 33: {
                if(rot == 0 || rot == 1) {
                    dx = -(w >> 1);
                }  // if

                else if(rot == 3 || rot == 2) {
                    dx = w >> 1;
                }

                else if(rot == 5 || rot == 4) {
                    dx = -w;
                }

                else if(rot == 6 || rot == 7) {
                    dx = w;
                }

                break;
            }

            case 36: {
                if(rot == 5 || rot == 4) {
                    dx = -w;
                }  // if

                else if(rot == 6 || rot == 7) {
                    dx = w;
                }

                // Unknown rotations are shifted by half the width
                else if(rot != 0 && rot != 3 && rot != 2 && rot != 1) {
                    dx = -w >> 1;
                }

                break;
            }

            case 40: {
                if(rot == 0 || rot == 5 || rot == 1 || rot == 4) {
                    dx = -w;
                }  // if

                else if(rot == 3 || rot == 6 || rot == 2 || rot == 7) {
                    dx = w;
                }

                break;
            }
        }

        // dy is chosen the same way from h; align 2 has no case here, so only dx moves for it.
        switch (align) {
            case 0:
            case 20: {
                dy = 0;
                break;
            }

            case 3: {
                if(rot == 0 || rot == 6 || rot == 2 || rot == 4) {
                    dy = -(h >> 1);
                }  // if

                else if(rot == 5 || rot == 3 || rot == 7 || rot == 1) {
                    dy = h >> 1;
                }

                break;
            }

            case 6: {
                if(rot == 0 || rot == 2) {
                    dy = -(h >> 1);
                }  // if

                else if(rot == 3 || rot == 1) {
                    dy = h >> 1;
                }

                break;
            }

            case 10: {
                if(rot == 0) {
                    dy = -(h >> 1);
                }  // if

                else if(rot == 5 || rot == 7) {
                    dy = h;
                }

                else if(rot == 3 || rot == 1) {
                    dy = h >> 1;
                }

                else if(rot == 6 || rot == 4) {
                    dy = -h;
                }

                else if(rot == 2) {
                    dy = -h >> 1;
                }

                break;
            }

            case 17: {
                if(rot == 5 || rot == 7) {
                    dy = h >> 1;
                }  // if

                else if(rot == 6 || rot == 4) {
                    dy = -(h >> 1);
                }

                break;
            }

            case 24: {
                if(rot == 5 || rot == 7) {
                    dy = h;
                }  // if

                else if(rot == 6 || rot == 4) {
                    dy = -h;
                }

                break;
            }

            case 33: {
                if(rot == 0 || rot == 2) {
                    dy = -h;
                }  // if

                else if(rot == 3 || rot == 1) {
                    dy = h;
                }

                else if(rot == 5 || rot == 7) {
                    dy = h >> 1;
                }

                else if(rot == 6 || rot == 4) {
                    dy = -(h >> 1);
                }

                break;
            }

            case 36: {
                if(rot == 0 || rot == 2) {
                    dy = -h;
                }  // if

                else if(rot == 3 || rot == 1) {
                    dy = h;
                }

                break;
            }

            case 40: {
                if(rot == 0 || rot == 6 || rot == 2 || rot == 4) {
                    dy = -h;
                }  // if

                else if(rot == 5 || rot == 3 || rot == 7 || rot == 1) {
                    dy = h;
                }

                break;
            }
        }

        // The transforms above have already used the original pivot, so shifting rx and ry moves
        // only the window and draw position, not the rotation centre; offsetX/offsetY play no part
        // in this method. Example with rot 0 and align 0: rx 50, ry 60, source x 16, y 0, w and h
        // 16 give the window 50,60 to 66,76, with the bitmap drawn at (34, 60), so bitmap columns
        // 16 to 31 fill it.
        rx += dx;
        ry += dy;
        final Bitmap bmp = rt.getBitmap();
        tempClip.set(rx - sizeFixX, ry - sizeFixY, rx - sizeFixX + w, ry - sizeFixY + h);
        // The window always becomes a canvas clip, taken in the transformed coordinates. With the
        // software clip on, the window is first narrowed to clipBounds, and nothing is drawn when
        // they don't overlap. Both clips end with the restore below.
        if(clipEnabled) {
            if(tempClip.intersect(clipBounds)) {
                int cL = (tempClip.left > clipBounds.left) ? tempClip.left : clipBounds.left;
                int cT = (tempClip.top > clipBounds.top) ? tempClip.top : clipBounds.top;
                int cR = (tempClip.right < clipBounds.right) ? tempClip.right : clipBounds.right;
                int cB = (tempClip.bottom < clipBounds.bottom) ? tempClip.bottom : clipBounds.bottom;
                tempClip.set(cL, cT, cR, cB);
                canvas.clipRect(tempClip);
                canvas.drawBitmap(bmp, (float)(rx - sizeFixX - x), (float)(ry - sizeFixY - y), paint);
            }  // if
        }  // if

        else {
            canvas.clipRect(tempClip);
            canvas.drawBitmap(bmp, (float)(rx - sizeFixX - x), (float)(ry - sizeFixY - y), paint);
        }  // else

        canvas.restore();
    }

    /**
     * The given matrix is combined with the canvas's current one; no offset, anchor or software
     * clip applies.
     */
    public final void drawImageMatrix(RenderTarget rt, Matrix m) {
        Bitmap bmp = rt.getBitmap();
        canvas.drawBitmap(bmp, m, paint);
    }

    /**
     * mat is a 4x5 colour matrix of 20 floats, applied to every later draw until clearColorFilter
     * or resetAll.
     */
    public final void setColorMatrix(float[] mat) {
        if(colorFilter != null) {
            colorFilter = null;
        }  // if

        colorFilter = new ColorMatrixColorFilter(mat);
        paint.setColorFilter(colorFilter);
    }

    /**
     * off is passed to Canvas.drawBitmap as the row stride, with the array offset fixed at 0, and
     * 0 means rows packed at width ints each. Example: a 10 by 4 block from a 64-wide buffer
     * passes 64. Pixels are drawn with their alpha.
     */
    public final void drawPixels(int[] rgbData, int off, int x, int y, int width, int height) {
        canvas.save();
        x += offsetX;
        y += offsetY;
        if(off == 0) {
            off = width;
        }  // if

        if(clipEnabled) {
            tempClip.set(x, y, x + width, y + height);
            if(tempClip.intersect(clipBounds)) {
                int cL = (tempClip.left > clipBounds.left) ? tempClip.left : clipBounds.left;
                int cT = (tempClip.top > clipBounds.top) ? tempClip.top : clipBounds.top;
                int cR = (tempClip.right < clipBounds.right) ? tempClip.right : clipBounds.right;
                int cB = (tempClip.bottom < clipBounds.bottom) ? tempClip.bottom : clipBounds.bottom;
                tempClip.set(cL, cT, cR, cB);
                canvas.clipRect(tempClip);
                canvas.drawBitmap(rgbData, 0, off, (float)x, (float)y, width, height, true, paint);
            }  // if
        }  // if

        else {
            // Without the software clip, blocks of zero width or wholly outside x 0..800 and y
            // 0..480 are skipped; unlike drawImage, touching an edge counts as outside, and the
            // test uses the offset position.
            if(x != (x + width) && x < 800 && ((x + width) > 0) &&
               (y < 480) && ((y + height) > 0)) {
                canvas.drawBitmap(rgbData, 0, off, (float)x, (float)y, width, height, true, paint);
            }  // if
        }  // else

        canvas.restore();
    }

    /**
     * Opaque white, set directly on the paint, so no alpha override is applied.
     */
    public final void resetColor() {
        paint.setARGB(255, 255, 255, 255);
    }

    /**
     * Draws one 2-pixel-wide line between the two points, with drawLine's clipping.
     */
    public final void drawRectOutline(int x1, int y1, int x2, int y2) {
        drawLine(x1, y1, x2, y2, 2);
    }

    /**
     * The saved colour goes back through setColor, so an active alpha override is applied to it
     * too.
     */
    public final void fillRectWithColor(int x, int y, int w, int h, int color) {
        final int c = paint.getColor();
        setColor(color);
        fillRect(x, y, w, h);
        setColor(c);
    }

    /**
     * Works like drawRoundRectWithWidth but filled, with corner radii rx and ry; the style returns
     * to STROKE on every path, including when the rectangle misses the clip.
     */
    public final void fillRoundRect(int x, int y, int w, int h, int rx, int ry) {
        canvas.save();
        x += offsetX;
        y += offsetY;
        paint.setStyle(Paint.Style.FILL);
        tempRectF.set(x, y, x + w, y + h);
        if(PaintCanvas.clipEnabled) {
            PaintCanvas.clipRectF.set(PaintCanvas.clipBounds.left, PaintCanvas.clipBounds.top, PaintCanvas.clipBounds.right, PaintCanvas.clipBounds.bottom);
            if(PaintCanvas.tempRectF.intersect(PaintCanvas.clipRectF)) {
                int cL = (int)((PaintCanvas.tempRectF.left > PaintCanvas.clipBounds.left) ? PaintCanvas.tempRectF.left : ((float)PaintCanvas.clipBounds.left));
                int cT = (int)((PaintCanvas.tempRectF.top > PaintCanvas.clipBounds.top) ? PaintCanvas.tempRectF.top : ((float)PaintCanvas.clipBounds.top));
                int cR = (int)((PaintCanvas.tempRectF.right < PaintCanvas.clipBounds.right) ? PaintCanvas.tempRectF.right : ((float)PaintCanvas.clipBounds.right));
                int cB = (int)((PaintCanvas.tempRectF.bottom < PaintCanvas.clipBounds.bottom) ? PaintCanvas.tempRectF.bottom : ((float)PaintCanvas.clipBounds.bottom));
                PaintCanvas.tempClip.set(cL, cT, cR, cB);
                canvas.clipRect(PaintCanvas.tempClip);
                tempRectF.set(x, y, x + w, y + h);
                canvas.drawRoundRect(PaintCanvas.tempRectF, (float)rx, (float)ry, paint);
                paint.setStyle(Paint.Style.STROKE);
            }
        }

        else {
            canvas.drawRoundRect(PaintCanvas.tempRectF, (float)rx, (float)ry, paint);
            paint.setStyle(Paint.Style.STROKE);
        }
        paint.setStyle(Paint.Style.STROKE);
        canvas.restore();
    }

    /**
     * Fills without consulting the software clip; only a clip set by clipToRect limits it.
     */
    public final void fillRect(int x, int y, int w, int h) {
        x += offsetX;
        y += offsetY;
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect((float)x, (float)y, (float)(x + w), (float)(y + h), paint);
        paint.setStyle(Paint.Style.STROKE);
    }

    /**
     * angle1 is the start and angle2 the sweep, both in degrees; useCenter true fills a pie wedge,
     * so 0 with 360 fills the whole oval. The software clip is not consulted.
     */
    public final void fillArc(int x, int y, int w, int h, int angle1, int angle2) {
        x += offsetX;
        y += offsetY;
        paint.setStyle(Paint.Style.FILL);
        arcRect.set(x, y, x + w, y + h);
        canvas.drawArc(arcRect, angle1, angle2, true, paint);
        paint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Works like fillRoundRect with both corner radii fixed at 5.
     */
    public final void fillRoundRectDefault(int x, int y, int w, int h) {
        canvas.save();
        x += offsetX;
        y += offsetY;
        paint.setStyle(Paint.Style.FILL);
        tempRectF.set(x, y, x + w, y + h);
        if(PaintCanvas.clipEnabled) {
            PaintCanvas.clipRectF.set(PaintCanvas.clipBounds.left, PaintCanvas.clipBounds.top, PaintCanvas.clipBounds.right, PaintCanvas.clipBounds.bottom);
            if(PaintCanvas.tempRectF.intersect(PaintCanvas.clipRectF)) {
                int cL = (int)((PaintCanvas.tempRectF.left > PaintCanvas.clipBounds.left) ? PaintCanvas.tempRectF.left : ((float)PaintCanvas.clipBounds.left));
                int cT = (int)((PaintCanvas.tempRectF.top > PaintCanvas.clipBounds.top) ? PaintCanvas.tempRectF.top : ((float)PaintCanvas.clipBounds.top));
                int cR = (int)((PaintCanvas.tempRectF.right < PaintCanvas.clipBounds.right) ? PaintCanvas.tempRectF.right : ((float)PaintCanvas.clipBounds.right));
                int cB = (int)((PaintCanvas.tempRectF.bottom < PaintCanvas.clipBounds.bottom) ? PaintCanvas.tempRectF.bottom : ((float)PaintCanvas.clipBounds.bottom));
                PaintCanvas.tempClip.set(cL, cT, cR, cB);
                canvas.clipRect(PaintCanvas.tempClip);
                tempRectF.set(x, y, x + w, y + h);
                canvas.drawRoundRect(PaintCanvas.tempRectF, 5f, 5f, paint);
                paint.setStyle(Paint.Style.STROKE);
            }
        }

        else {
            canvas.drawRoundRect(PaintCanvas.tempRectF, 5f, 5f, paint);
            paint.setStyle(Paint.Style.STROKE);
        }
        paint.setStyle(Paint.Style.STROKE);
        canvas.restore();
    }

    /**
     * Strokes an open arc from 0 degrees sweeping angle, with no lines to the centre, at arcWidth;
     * the previous stroke width is restored afterwards.
     */
    public final void drawArcStroke(int x, int y, int w, int h, int angle, int arcWidth) {
        final float previousWidth = paint.getStrokeWidth();
        paint.setStrokeWidth(arcWidth);
        x += offsetX;
        y += offsetY;
        arcRect.set(x, y, x + w, y + h);
        canvas.drawArc(arcRect, 0f, angle, false, paint);
        paint.setStrokeWidth(previousWidth);
    }

    /**
     * Uses whatever style the paint currently has; the style is saved and set back around the
     * draw.
     */
    public final void drawRectKeepStyle(int x, int y, int w, int h) {
        x += offsetX;
        y += offsetY;
        final Paint.Style s = paint.getStyle();
        canvas.drawRect((float)x, (float)y, (float)(x + w), (float)(y + h), paint);
        paint.setStyle(s);
    }

    /**
     * The last lineTo back to the first point closes the outline. The shared scratchPath is reset
     * first so earlier triangles don't remain in it. The software clip is not consulted.
     */
    public final void fillTriangle(int aX, int aY, int bX, int bY, int cX, int cY) {
        aX += offsetX;
        aY += offsetY;
        bX += offsetX;
        bY += offsetY;
        cX += offsetX;
        cY += offsetY;
        paint.setStyle(Paint.Style.FILL);
        PaintCanvas.scratchPath.reset();
        PaintCanvas.scratchPath.moveTo((float)aX, (float)aY);
        PaintCanvas.scratchPath.lineTo((float)bX, (float)bY);
        PaintCanvas.scratchPath.lineTo((float)cX, (float)cY);
        PaintCanvas.scratchPath.lineTo((float)aX, (float)aY);
        canvas.drawPath(PaintCanvas.scratchPath, paint);
        paint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Sets the canvas to identity, dropping every translate, scale and rotate, and clears the
     * recorded transform so clipToRect no longer re-applies one.
     */
    public final void resetMatrix() {
        transform.reset();
        canvas.setMatrix(transform);
    }

    /**
     * Clears effects, shader, transfer mode and matrix, but keeps the colour, alpha override,
     * stroke width, text settings and the software clip.
     */
    public final void resetAll() {
        clearColorFilter();
        paint.setMaskFilter(null);
        embossFilter = null;
        clearMaskFilter();
        clearPathEffect();
        resetMatrix();
        clearShader();
        paint.setXfermode(null);
    }

    /**
     * Turns the shared software clip off for every instance and returns the paint to Android
     * defaults. This also drops the constructor's STROKE style and subpixel text, along with
     * colour and effects. The alpha override and the textStyle field are kept, but the style is
     * not applied to the paint again.
     */
    public final void reset() {
        PaintCanvas.clipEnabled = false;
        this.paint.reset();
    }

    /**
     * Blends from a fixed centre colour to color at radius and repeats outward; until clearShader
     * it colours every later fill and stroke.
     */
    public final void setRadialGradient(int x, int y, int radius, int color) {
        if(radialGradient != null) {
            radialGradient = null;
        }  // if

        radialGradient = new RadialGradient((float)x, (float)y, (float)radius, -16777216, color, Shader.TileMode.REPEAT);
        paint.setShader(this.radialGradient);
    }

    public final void clearShader() {
        this.paint.setShader((Shader)null);
    }

    public final void clearColorFilter() {
        this.paint.setColorFilter(null);
    }

    public final void clearMaskFilter() {
        this.paint.setMaskFilter(null);
    }

    public final void clearPathEffect() {
        this.paint.setPathEffect(null);
    }

    /**
     * Current stroke width; the methods that set their own width put this value back afterwards.
     */
    public final float getStrokeWidth() {
        return this.paint.getStrokeWidth();
    }
}
