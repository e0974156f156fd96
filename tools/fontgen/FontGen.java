// Usage (from the project root, needs fonts-wqy-zenhei): java tools/fontgen/FontGen.java [src/main/assets/font.bin]

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Writes font.bin for com.valvotia.font.BitmapFont in its proportional layout (byte 0, byte
 * height, short n, n char codes, n x {short width, height x rowBytes bitmap bytes, MSB leftmost})
 * with 12-pixel glyphs of WenQuanYi Zen Hei Sharp (the face of wqy-zenhei.ttc that carries hand-made
 * bitmaps at that size) for every character that the program can draw: the
 * printable ASCII range, the characters of all string literals under src/main/java (escapes
 * decoded), the UTF-8 tables under src/main/assets/data and the other text assets, which
 * TextResource reads as GBK, and every character of GB2312, which a player may type in a nickname.
 */
public class FontGen {
    static final int HEIGHT = 12;
    static final int ROW_BYTES = (HEIGHT - 1 >> 3) + 1;
    static final String FONT_FILE = "/usr/share/fonts/truetype/wqy/wqy-zenhei.ttc";

    public static void main(String[] args) throws Exception {
        String out = args.length > 0 ? args[0] : "src/main/assets/font.bin";
        TreeSet<Character> chars = new TreeSet<>();
        for (char c = 0x20; c < 0x7F; c++) {
            chars.add(c);
        }
        for (Path p : files("src/main/java", ".java")) {
            addAll(chars, literals(new String(Files.readAllBytes(p), StandardCharsets.UTF_8)));
        }
        for (Path p : files("src/main/assets", ".txt")) {
            boolean table = p.startsWith(Paths.get("src/main/assets/data"));
            Charset cs = table ? StandardCharsets.UTF_8 : Charset.forName("GBK");
            addAll(chars, new String(Files.readAllBytes(p), cs));
        }
        CharsetEncoder gb2312 = Charset.forName("GB2312").newEncoder();
        for (char c = 0; c < 0xFFFF; c++) {
            if (gb2312.canEncode(c)) {
                chars.add(c);
            }
        }
        chars.removeIf(c -> c < 0x20 || Character.isSurrogate(c) || c == 0xFEFF);

        Font font = null;
        for (Font f : Font.createFonts(new File(FONT_FILE))) {
            if (f.getFamily().equals("WenQuanYi Zen Hei Sharp")) {
                font = f.deriveFont(Font.PLAIN, (float) HEIGHT);
            }
        }
        if (font == null) {
            throw new IOException("no WenQuanYi Zen Hei Sharp in " + FONT_FILE);
        }
        BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        g.setFont(font);
        FontMetrics fm = g.getFontMetrics();
        // The ideographs fill rows 0..10; the Latin descenders take the last rows.
        int baseline = HEIGHT - 2;

        StringBuilder missing = new StringBuilder();
        try (DataOutputStream os = new DataOutputStream(new FileOutputStream(out))) {
            os.writeByte(0);
            os.writeByte(HEIGHT);
            os.writeShort(chars.size());
            for (char c : chars) {
                os.writeShort(c);
            }
            for (char c : chars) {
                if (!font.canDisplay(c)) {
                    missing.append(c);
                }
                int width = Math.max(1, Math.min(ROW_BYTES * 8, fm.charWidth(c)));
                g.setColor(java.awt.Color.BLACK);
                g.fillRect(0, 0, 32, 32);
                g.setColor(java.awt.Color.WHITE);
                g.drawString(String.valueOf(c), 0, baseline);
                os.writeShort(width);
                for (int y = 0; y < HEIGHT; y++) {
                    int[] row = new int[ROW_BYTES];
                    for (int x = 0; x < width; x++) {
                        if ((img.getRGB(x, y) & 0xFF) > 127) {
                            row[x >> 3] |= 0x80 >> (x & 7);
                        }
                    }
                    for (int b : row) {
                        os.writeByte(b);
                    }
                }
            }
        }
        System.out.println(out + ": " + chars.size() + " glyphs, height " + HEIGHT);
        if (missing.length() > 0) {
            System.out.println("not in the font: " + missing);
        }
    }

    static List<Path> files(String root, String ext) throws IOException {
        if (!Files.isDirectory(Paths.get(root))) {
            return List.of();
        }
        try (Stream<Path> s = Files.walk(Paths.get(root))) {
            return s.filter(p -> p.toString().endsWith(ext)).sorted().collect(Collectors.toList());
        }
    }

    static void addAll(TreeSet<Character> set, String s) {
        for (int i = 0; i < s.length(); i++) {
            set.add(s.charAt(i));
        }
    }

    /** The text of the string literals and text blocks of a Java source, escapes decoded. */
    static String literals(String src) {
        src = unicodeEscapes(src);
        StringBuilder all = new StringBuilder();
        int i = 0, n = src.length();
        while (i < n) {
            char c = src.charAt(i);
            if (c == '/' && i + 1 < n && src.charAt(i + 1) == '/') {
                while (i < n && src.charAt(i) != '\n') {
                    i++;
                }
            } else if (c == '/' && i + 1 < n && src.charAt(i + 1) == '*') {
                int end = src.indexOf("*/", i + 2);
                i = end < 0 ? n : end + 2;
            } else if (c == '\'') {
                i++;
                while (i < n && src.charAt(i) != '\'') {
                    i += src.charAt(i) == '\\' ? 2 : 1;
                }
                i++;
            } else if (src.startsWith("\"\"\"", i)) {
                int end = src.indexOf("\"\"\"", i + 3);
                end = end < 0 ? n : end;
                all.append(escapes(src.substring(i + 3, end)));
                i = end + 3;
            } else if (c == '"') {
                int start = ++i;
                while (i < n && src.charAt(i) != '"' && src.charAt(i) != '\n') {
                    i += src.charAt(i) == '\\' ? 2 : 1;
                }
                all.append(escapes(src.substring(start, Math.min(i, n))));
                i++;
            } else {
                i++;
            }
        }
        return all.toString();
    }

    /** Java's \\uXXXX translation, done before the source is read (an escaped backslash stays). */
    static String unicodeEscapes(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length() && s.charAt(i + 1) == 'u') {
                int backslashes = 0;
                for (int j = i - 1; j >= 0 && s.charAt(j) == '\\'; j--) {
                    backslashes++;
                }
                if (backslashes % 2 == 0) {
                    int j = i + 1;
                    while (j < s.length() && s.charAt(j) == 'u') {
                        j++;
                    }
                    if (j + 4 <= s.length()) {
                        try {
                            b.append((char) Integer.parseInt(s.substring(j, j + 4), 16));
                            i = j + 3;
                            continue;
                        } catch (NumberFormatException e) {
                            // not an escape: keep the text
                        }
                    }
                }
            }
            b.append(c);
        }
        return b.toString();
    }

    /** The escape sequences of a literal's body: \n \t \b \r \f \s \" \' \\ and octal. */
    static String escapes(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 >= s.length()) {
                b.append(c);
                continue;
            }
            char e = s.charAt(++i);
            if (e >= '0' && e <= '7') {
                int v = 0, k = 0;
                while (k < 3 && i < s.length() && s.charAt(i) >= '0' && s.charAt(i) <= '7') {
                    v = v * 8 + s.charAt(i++) - '0';
                    k++;
                }
                i--;
                b.append((char) v);
            } else {
                b.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'b' ? '\b' : e == 'r' ? '\r'
                        : e == 'f' ? '\f' : e == 's' ? ' ' : e);
            }
        }
        return b.toString();
    }
}
