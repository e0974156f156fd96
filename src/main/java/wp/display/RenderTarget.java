package wp.display;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * An image of the display layer: a loaded or off-screen Bitmap that can also be drawn into.
 */
public final class RenderTarget {
    /** Rotation in degrees for each transform code; codes 1, 2, 4 and 7 mirror first. */
    private static final int[] ROTATIONS = {0, 180, 0, 180, 270, 90, 270, 90};

    private Bitmap bitmap;

    private RenderTarget(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** An empty (transparent) mutable image of w by h pixels. */
    public static RenderTarget create(int w, int h) {
        return new RenderTarget(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
    }

    /** Wraps a decoded bitmap, e.g. one read by BitmapFactory. */
    public static RenderTarget fromBitmap(Bitmap bitmap) {
        return new RenderTarget(bitmap);
    }

    /**
     * Copies the w by h region at (x, y) of src. transform is a J2ME sprite transform code:
     * 0 none, 2 mirror, 3 rotate 180, 5 rotate 90, 6 rotate 270, 1/4/7 mirror then rotate
     * 180/270/90.
     */
    public static RenderTarget createSubImage(RenderTarget src, int x, int y, int w, int h, int transform) {
        Matrix m = new Matrix();
        if (transform == 1 || transform == 2 || transform == 4 || transform == 7) {
            m.postScale(-1f, 1f);
        }
        m.postRotate(ROTATIONS[transform]);
        Bitmap region = Bitmap.createBitmap(src.bitmap, x, y, w, h, m, false);
        // createBitmap hands back the source itself for a whole untransformed copy; the copy
        // keeps dispose() of one image from recycling the other.
        if (region == src.bitmap) {
            region = src.bitmap.copy(Bitmap.Config.ARGB_8888, false);
        }
        return new RenderTarget(region);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    /** A new drawing context over this image; the image must be mutable (see create). */
    public PaintCanvas getCanvas() {
        return new PaintCanvas(bitmap);
    }

    public void dispose() {
        bitmap.recycle();
    }
}
