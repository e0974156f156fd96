package wp.display;

import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * Text font and metrics of the display layer (the J2ME Font of the port): a text size that is
 * applied to a Paint, and the measures PaintCanvas and the font classes lay text out with.
 */
public final class TextStyle {
    /** J2ME size codes for getFont. */
    public static final int SIZE_SMALL = 8;
    public static final int SIZE_LARGE = 16;

    private static TextStyle defaultStyle;

    private final Paint paint = new Paint();
    private final int ascent;
    private final int lineHeight;

    private TextStyle(float textSize) {
        applyTo(paint, textSize);
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        ascent = -fm.ascent;
        lineHeight = fm.descent - fm.ascent;
    }

    /** The medium style, 20 px text. */
    public static TextStyle getDefault() {
        if (defaultStyle == null) {
            defaultStyle = new TextStyle(20f);
        }
        return defaultStyle;
    }

    /** J2ME Font.getFont(size): SIZE_SMALL 16 px, SIZE_LARGE 24 px, any other code the default. */
    public static TextStyle getFont(int size) {
        if (size == SIZE_SMALL) {
            return new TextStyle(16f);
        }
        if (size == SIZE_LARGE) {
            return new TextStyle(24f);
        }
        return getDefault();
    }

    private static void applyTo(Paint p, float textSize) {
        p.setTypeface(Typeface.DEFAULT);
        p.setTextSize(textSize);
    }

    /** Puts this style's typeface and size on p. */
    public void applyTo(Paint p) {
        applyTo(p, paint.getTextSize());
    }

    /** Distance from the top of a line to the baseline, as a positive number. */
    public int getAscent() {
        return ascent;
    }

    public int getLineHeight() {
        return lineHeight;
    }

    public int measureText(String s) {
        return (int) Math.ceil(paint.measureText(s));
    }

    public int getCharWidth(char c) {
        return measureText(String.valueOf(c));
    }
}
