package app.game;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.valvotia.font.BitmapFont;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import wp.display.PaintCanvas;
import wp.display.RenderTarget;
import wp.display.view.GameView;

/**
 * Static helpers of the game: integer math and random numbers, angles (degrees, screen y grows
 * downward), boxes as short[4] {x0, y0, x1, y1}, text drawing, string splitting and asset access.
 * Images are read from the asset "img/NAME.png".
 */
public final class MathUtil {
    /**
     * Colours of the floating damage digits (drawCharAt): the last frame, the bounce, the body and
     * the shadow.
     */
    public static int fontHighlight = 0xFFFFF080;
    public static int fontBold = 0xFFFF4020;
    public static int fontPlain = 0xFFFFC040;
    public static int fontSmall = 0xFF402010;
    /** Advance and height of one floating digit in pixels. */
    public static int charWidth = 8;
    public static int lineHeight = 12;
    /** Width in pixels that wrapText fits a line into (the message window of StageScreen2). */
    public static final int WRAP_WIDTH = 266;

    private static final Random rand = new Random();
    /** squares[i] = i * i, filled by initDistance for distance(). */
    private static int[] squares;

    private MathUtil() {
    }

    public static int abs(int value) {
        return value < 0 ? -value : value;
    }

    /** Two digits for a value from 0 to 99, so 5 gives "05": the hundredths after a decimal point. */
    public static String twoDigits(int value) {
        return (value < 10 ? "0" : "") + value;
    }

    public static int power(int base, int exp) {
        int result = 1;
        for (int i = 0; i < exp; i++) {
            result *= base;
        }
        return result;
    }

    /** A random number from lo to hi, both included; the bounds may come in either order. */
    public static int randomInt(int lo, int hi) {
        if (lo > hi) {
            int t = lo;
            lo = hi;
            hi = t;
        }
        return lo + rand.nextInt(hi - lo + 1);
    }

    public static void initDistance() {
        if (squares == null) {
            squares = new int[1024];
            for (int i = 0; i < squares.length; i++) {
                squares[i] = i * i;
            }
        }
    }

    /** Length of the vector (dx, dy), rounded down. */
    public static int distance(int dx, int dy) {
        initDistance();
        long sq = (long) dx * dx + (long) dy * dy;
        if (sq > squares[squares.length - 1]) {
            return (int) Math.sqrt((double) sq);
        }
        int lo = 0;
        int hi = squares.length - 1;
        while (lo < hi) {
            int mid = (lo + hi + 1) >> 1;
            if (squares[mid] <= sq) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        return lo;
    }

    public static int distance(int x1, int y1, int x2, int y2) {
        return distance(x2 - x1, y2 - y1);
    }

    /** Direction of (dx, dy) in whole degrees, 0..359. */
    public static int angleOf(int dx, int dy) {
        return wrapAngle((int) Math.round(Math.toDegrees(Math.atan2(dy, dx))));
    }

    public static int projectX(int speed, int angle) {
        return (int) (speed * Math.cos(Math.toRadians(angle)));
    }

    public static int projectY(int speed, int angle) {
        return (int) (speed * Math.sin(Math.toRadians(angle)));
    }

    /** Direction from (x1, y1) to (x2, y2) in degrees, -180..180. */
    public static float angleBetween(int x1, int y1, int x2, int y2) {
        return (float) Math.toDegrees(Math.atan2(y2 - y1, x2 - x1));
    }

    /** The heading in whole degrees from (fromX, fromY) towards (x, y). */
    public static int moveToward(int x, int y, int fromX, int fromY) {
        return angleOf(x - fromX, y - fromY);
    }

    public static int wrapAngle(int angle) {
        angle %= 360;
        return angle < 0 ? angle + 360 : angle;
    }

    public static int signOf(int value) {
        return value > 0 ? 1 : (value < 0 ? -1 : 0);
    }

    public static int midpointY(int y1, int y2) {
        return y1 + ((y2 - y1) >> 1);
    }

    /**
     * True when (px, py) is within 160 px of (x, y) and inside the 90-degree cone around dir, an
     * angle in 256 steps (0 right, 64 down, 128 left, 192 up).
     */
    public static boolean isNearby(int dir, int x, int y, int px, int py) {
        if (distance(px - x, py - y) > 160) {
            return false;
        }
        int angle = angleOf(px - x, py - y) * 256 / 360;
        int diff = (angle - dir) & 0xFF;
        return diff <= 32 || diff >= 224;
    }

    public static boolean boxesOverlap(short[] a, short[] b) {
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    public static boolean boxContains(short[] box, int x, int y) {
        return x >= box[0] && x <= box[2] && y >= box[1] && y <= box[3];
    }

    /** True when the segment from (x1, y1) to (x2, y2) touches the box. */
    public static boolean inArea(int x1, int y1, int x2, int y2, short[] box) {
        double t0 = 0.0;
        double t1 = 1.0;
        double dx = x2 - x1;
        double dy = y2 - y1;
        double[] p = {-dx, dx, -dy, dy};
        double[] q = {x1 - box[0], box[2] - x1, y1 - box[1], box[3] - y1};
        for (int i = 0; i < 4; i++) {
            if (p[i] == 0) {
                if (q[i] < 0) {
                    return false;
                }
            } else {
                double t = q[i] / p[i];
                if (p[i] < 0) {
                    if (t > t1) {
                        return false;
                    }
                    if (t > t0) {
                        t0 = t;
                    }
                } else {
                    if (t < t0) {
                        return false;
                    }
                    if (t < t1) {
                        t1 = t;
                    }
                }
            }
        }
        return true;
    }

    public static void offsetBox(short[] box, int dx, int dy) {
        box[0] += dx;
        box[1] += dy;
        box[2] += dx;
        box[3] += dy;
    }

    /** The big-endian short made of two bytes. */
    public static short readShort(byte hi, byte lo) {
        return (short) ((hi << 8) | (lo & 0xFF));
    }

    /** Draws text in color with a one-pixel outline in outline, through the game font if loaded. */
    public static void drawOutlinedString(PaintCanvas g, String text, int x, int y, int anchor, int color, int outline) {
        if (GameScreen.textSource != null) {
            GameScreen.textSource.drawStyledText(g, 1, text, x, y, anchor, color, outline);
            return;
        }
        int saved = g.getColor();
        g.setColor(outline);
        g.drawText(text, x - 1, y, anchor);
        g.drawText(text, x + 1, y, anchor);
        g.drawText(text, x, y - 1, anchor);
        g.drawText(text, x, y + 1, anchor);
        g.setColor(color);
        g.drawText(text, x, y, anchor);
        g.setColor(saved);
    }

    public static void drawString(PaintCanvas g, BitmapFont font, int style, String text, int x, int y, int anchor, int color, int outline) {
        if (font == null) {
            drawOutlinedString(g, text, x, y, anchor, color, outline);
        } else {
            font.drawStyledText(g, style, text, x, y, anchor, color, outline);
        }
    }

    /** Draws one character with its top-left corner at (x, y) in the colour font. */
    public static void drawCharAt(PaintCanvas g, int font, char c, int x, int y) {
        drawOutlinedString(g, String.valueOf(c), x, y, 20, font, 0);
    }

    public static void fillAlphaRect(PaintCanvas g, int x, int y, int w, int h, int argb) {
        g.fillRectWithColor(x, y, w, h, argb);
    }

    /** Breaks text at '|' and wherever a line would grow wider than WRAP_WIDTH. */
    public static String[] wrapText(String text, BitmapFont font) {
        Vector lines = new Vector();
        String[] parts = split(text == null ? "" : text, "|");
        for (int i = 0; i < parts.length; i++) {
            String rest = parts[i];
            while (textWidth(rest, font) > WRAP_WIDTH && rest.length() > 1) {
                int n = rest.length() - 1;
                while (n > 1 && textWidth(rest.substring(0, n), font) > WRAP_WIDTH) {
                    n--;
                }
                lines.addElement(rest.substring(0, n));
                rest = rest.substring(n);
            }
            lines.addElement(rest);
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private static int textWidth(String s, BitmapFont font) {
        return font != null ? font.getTextWidth(s) : s.length() * 12;
    }

    /**
     * Draws the lines centred on x, one row each from top down, on the canvas of the frame being
     * painted (GameScreen.graphics2).
     */
    public static void layoutLabels(String[] labels, int x, int top) {
        PaintCanvas g = GameScreen.graphics2;
        if (labels == null || g == null) {
            return;
        }
        int row = GameScreen.textSource != null ? GameScreen.textSource.getRowHeight() : lineHeight;
        for (int i = 0; i < labels.length; i++) {
            drawOutlinedString(g, labels[i], x, top + i * row, 17, 0xFFFFFF, 0x202020);
        }
    }

    /**
     * Saves the frame painted on g as a PNG in the app's files and records its path in
     * GameView.lastScreenshotPath, the picture the share attaches.
     */
    public static void snapshot(PaintCanvas g) {
        Bitmap frame = g == null ? null : g.getBitmap();
        if (frame == null || GameView.context == null) {
            return;
        }
        File file = new File(GameView.context.getFilesDir(), "snapshot.png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                frame.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
            GameView.lastScreenshotPath = file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Splits text at every sep; empty parts are kept. */
    public static String[] split(String text, String sep) {
        Vector parts = new Vector();
        int start = 0;
        int at;
        while ((at = text.indexOf(sep, start)) >= 0) {
            parts.addElement(text.substring(start, at));
            start = at + sep.length();
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /** Opens an asset of the APK; the caller closes the stream. */
    public static InputStream openStream(String name) throws IOException {
        GameView.ensureInitialized();
        if (GameView.context == null) {
            throw new IOException("no activity to open " + name);
        }
        return GameView.context.getAssets().open(name);
    }

    /** Reads the image asset "img/NAME.png"; null when it is missing or cannot be decoded. */
    public static RenderTarget loadImage(String name) {
        InputStream in = null;
        try {
            in = openStream("img/" + name + ".png");
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            return bitmap == null ? null : RenderTarget.fromBitmap(bitmap);
        } catch (IOException e) {
            System.out.println("MathUtil.loadImage: no image " + name);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * The account id of this device: the hex digits of the Wi-Fi MAC address, upper case, in
     * reverse byte order ("000000000000" without an address).
     */
    public static String encode(String mac) {
        StringBuilder hex = new StringBuilder();
        if (mac != null) {
            for (int i = 0; i < mac.length(); i++) {
                char c = Character.toUpperCase(mac.charAt(i));
                if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F')) {
                    hex.append(c);
                }
            }
        }
        while (hex.length() < 12 || (hex.length() & 1) != 0) {
            hex.insert(0, '0');
        }
        StringBuilder id = new StringBuilder();
        for (int i = hex.length() - 2; i >= 0; i -= 2) {
            id.append(hex.charAt(i)).append(hex.charAt(i + 1));
        }
        return id.toString();
    }
}
