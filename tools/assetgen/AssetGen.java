// usage (from the project root): java tools/assetgen/AssetGen.java [specDir] [assetsDir]
//   defaults tools/assetgen/spec and src/main/assets; writes img/*.png, map/N.mm, animation.bin,
//   ui_animation.bin and atlas.bin from every *.txt under specDir (read in name order).
//
// Placeholder art and layout data. Each spec file is plain UTF-8 text, one directive a line. A line
// whose first token is '#' is a comment, and so is the rest of a line after a lone " # ". Tokens are
// split on blanks; "double quotes" keep blanks in a token; options are key=value (value may be
// quoted). Sizes and positions are pixels of the 800x480 screen. Several files may add to the same
// animation or atlas page (the generator stops on a clash).
//
// Picture options (image, tile, pic, act ... pic, item): shape=rect|round|oval|ring|frame|diamond|tri
//   (default rect), fill=#RRGGBB[AA] (default #808080; fill=auto takes a hue from {i}), a lone
//   "word" or text="word" (drawn centred with WenQuanYi Zen Hei; {i} is the index of a range),
//   ink=#RRGGBB (text colour, default black or white by the fill), size=N (font px, default fits),
//   border=#RRGGBB (default a darker fill; border=none).
//
// Top-level directives:
//   image NAME W H [picture options]            img/NAME.png
//   digits NAME CW CH COLS "CHARS" [ink=#C1,#C2..] [fill=..] [size=N]
//       img/NAME.png, cells CW x CH, char i of CHARS in cell (i % COLS, i / COLS) drawn with the
//       font; with several inks the whole block repeats below itself once per ink. A blank in
//       CHARS leaves its cell empty.
//   chunk ID IMAGE                              map/ID.mm over img/IMAGE.png (map tiles; ID < 64)
//     tile KEY W H [picture options]            its elements, in order (element index = order)
//   stage N ID ...                              animation.bin's stage table: the animation ids
//                                               that stage N loads (Animation.collectIds)
//   anim game|ui ID [ondemand]                  animation ID of animation.bin (game) or
//                                               ui_animation.bin (ui); ui animations are loaded
//                                               by Atlas.loadPages unless some line says ondemand
//     pic KEY W H [picture options]             a picture of this animation (its own chunk)
//     frame KEY MOD ... [body=L,T,R,B] [attack=L,T,R,B|body]
//         MOD = PIC[@DX,DY][/T] or CHUNK:TILE[@DX,DY][/T]: the picture with its top left corner at
//         DX,DY from the animation's anchor (default: centred on it), transform T 0..7. The body
//         box defaults to the union of the modules, the attack box to 0,0,0,0.
//     act N ENTRY ... [motion=VX,VY,AX,AY]
//         ENTRY = FRAME[:DUR][!][~SOUND][+A1,A2,A3,A4,A5,A6]: DUR ticks of 3 counts (default 2),
//         ! = key entry (frame sound, isHitFrame), SOUND = front-end sound index (default none),
//         A1..A6 the six entry attributes (event, dx, wait, hit reaction, knock-back x, y).
//     act N|A..B pic W H [picture options] [frames=K] [dur=D] [anchor=c|bc|tl] [body=..]
//         [attack=..] [key=1] [sound=S] [motion=..]
//         shorthand: one picture as an action of K entries (K > 1: the picture pulses, 100% down
//         to 70% size); anchor c centres it, bc puts its bottom centre, tl its top left on the
//         anchor. A..B makes one action per number.
//   page P [anim=A]                             atlas page P; its pictures go into ui animation A
//                                               (default P)
//     item E X Y W H KIND [options] [param=N] [group=N]
//         element E's rectangle. KIND rect = no picture; sprite = one picture, button = two
//         entries (0 normal, 1 pressed: darker), check = two entries (0 checked, 1 unchecked:
//         grey, word off="..", default the word + 关); the picture is W x H (or pic=WxH) centred in
//         the rectangle, with options frames=K dur=D body=.. attack=.. action=N (a fixed action
//         number; default the first free one); use = a picture that exists: action=N or frame=N,
//         with anim=A.
//     act ... / frame / pic lines after a page line belong to the page's animation.
// Auto chunks: each animation with pictures gets one chunk, ids from 64 up (game animations by id,
// then ui), image img/anim_ID.png or img/ui_ID.png. Every action number below the highest gets an
// action (an empty frame where none is given).

import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import java.util.regex.*;
import javax.imageio.ImageIO;

/**
 * Everything parsed is kept in the static maps and lists below, and nothing but image and digits
 * lines is written until every spec file has been read, so a later file can add pictures, actions
 * or items to an animation begun in an earlier one. main then numbers actions, gives animation
 * chunks their ids, and writes chunks, both archives and the atlas; the chunk ids must be set
 * before record runs, since modules store them.
 */
public class AssetGen {
    /**
     * Used by both digits and draw for every piece of text.
     */
    static final String FONT = "WenQuanYi Zen Hei";
    /**
     * Hand-written chunk lines are expected to use ids below this; main skips any id already
     * taken, so a clash only moves an animation chunk up.
     */
    static final int AUTO_CHUNK_BASE = 64;
    /**
     * Output root, set once in main before anything is written.
     */
    static Path assets;
    /**
     * Prefix of every fail message: parse sets it to "file:line", number and record to the
     * animation, writeAtlas to the page item; an Action copies it when built, so a
     * duplicate-number message can name the spec line.
     */
    static String where = "";

    /**
     * x and y are set only by writeChunk's packing; size 0 means fit the text, a null ink means
     * pick by fill brightness, a null border means a darker fill.
     */
    static class Pic {
        String key, shape = "rect", text, border;
        int w, h, size, x, y;
        Color fill = new Color(0x80, 0x80, 0x80), ink;
    }
    /**
     * A picture's element index is its position in pics, which is the order of add calls and the
     * order written to the .mm file.
     */
    static class Chunk {
        int id;
        String image;
        List<Pic> pics = new ArrayList<>();
        Map<String, Integer> index = new HashMap<>();
        void add(Pic p) {
            // Frames name pictures by key, so a second picture with the same key in one chunk
            // would be ambiguous.
            if (index.containsKey(p.key)) fail("picture " + p.key + " twice in chunk " + image);
            index.put(p.key, pics.size());
            pics.add(p);
        }
    }
    /**
     * chunk -1 means the animation's own chunk; pic is a picture key or, when no key matches, an
     * element number; placed false means record centres the picture on the anchor.
     */
    static class Mod { int chunk = -1, el, dx, dy, t; String pic; boolean placed; }
    /**
     * A null body or attack means the default box; an attack array of length one marks "same as
     * body" and is resolved in record.
     */
    static class Frame { String key; List<Mod> mods = new ArrayList<>(); short[] body, attack; }
    /**
     * sound 254 is what is written when no ~SOUND is given; dur counts ticks.
     */
    static class Entry { String frame; int dur = 2, sound = 254; boolean key; byte[] attrs = new byte[6]; }
    /**
     * number -1 marks an action that number will place; motion is five bytes written per action,
     * filled from motion= up to five values, the rest zero.
     */
    static class Action { int number = -1; List<Entry> entries = new ArrayList<>(); byte[] motion = new byte[5]; String from = where; }
    /**
     * frames keeps insertion order because a frame's index in the archive is its position there;
     * table is filled by number, one slot per action number.
     */
    static class Anim {
        String file; int id; boolean ondemand;
        Chunk chunk = new Chunk();
        Map<String, Frame> frames = new LinkedHashMap<>();
        List<Action> actions = new ArrayList<>();
        Action[] table;
    }
    /**
     * anim, frame and actionNo stay -1 unless set, and -1 goes into atlas.bin as is; action is set
     * only for the kinds that make pictures.
     */
    static class Item { int page, el, x, y, w, h, anim = -1, frame = -1, param, group; Action action; int actionNo = -1; }

    /**
     * Keyed "game:00012" or "ui:00003": the zero padding makes string order follow the id, and
     * "game" sorts before "ui", so iteration is game animations by id then ui ones, which main's
     * chunk numbering and writeArchive's count rely on.
     */
    static Map<String, Anim> anims = new TreeMap<>();
    /**
     * Sorted by id, so chunks are written and the largest id is found in id order.
     */
    static Map<Integer, Chunk> chunks = new TreeMap<>();
    /**
     * Stage number to animation ids; several stage lines with the same number append.
     */
    static Map<Integer, List<Integer>> stages = new TreeMap<>();
    static List<Item> items = new ArrayList<>();
    /**
     * Global counter that keeps picture keys from act ... pic lines unique, e.g. "a3_0", "a3_1"
     * for two lines both making action 3.
     */
    static int autoKey;

    /**
     * Both arguments are optional; missing output folders are created first.
     */
    public static void main(String[] args) throws Exception {
        Path spec = Paths.get(args.length > 0 ? args[0] : "tools/assetgen/spec");
        assets = Paths.get(args.length > 1 ? args[1] : "src/main/assets");
        Files.createDirectories(assets.resolve("img"));
        Files.createDirectories(assets.resolve("map"));
        List<Path> files = new ArrayList<>();
        // Only files directly in specDir match; the stream does not go into sub-folders.
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(spec, "*.txt")) { ds.forEach(files::add); }
        // Sorting by path fixes the read order, so chunk element order and auto action numbers
        // come out the same on every run.
        Collections.sort(files);
        for (Path f : files) parse(f);
        where = "";
        // Numbering comes first because it settles each table and adds the empty "" frame that
        // record looks up.
        for (Anim a : anims.values()) number(a);
        // Example: with hand chunks 0 and 64, the first animation with pictures gets 65, the next
        // 66.
        int next = AUTO_CHUNK_BASE;
        for (Anim a : anims.values()) {
            // An animation with no pictures of its own gets no chunk; its modules must name other
            // chunks.
            if (a.chunk.pics.isEmpty()) continue;
            while (chunks.containsKey(next)) next++;
            a.chunk.id = next;
            // The image name is derived here and not in the spec, e.g. "anim_12" or "ui_3".
            a.chunk.image = (a.file.equals("ui") ? "ui_" : "anim_") + a.id;
            chunks.put(next, a.chunk);
        }
        for (Chunk c : chunks.values()) writeChunk(c);
        writeArchive("game", "animation.bin");
        writeArchive("ui", "ui_animation.bin");
        writeAtlas();
        // checkChunkCount returns an empty string unless a warning is due.
        System.out.println("chunks " + chunks.keySet() + checkChunkCount());
    }

    // ---------------------------------------------------------------- parsing

    static void parse(Path file) throws IOException {
        // The current anim, chunk and page live only within one file; a chunk line clears anim and
        // page, an anim line clears chunk and page, a page line sets anim and clears chunk, so a
        // tile after an anim line fails.
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        Anim anim = null; Chunk chunk = null; int page = -1;
        for (int n = 0; n < lines.size(); n++) {
            where = file.getFileName() + ":" + (n + 1);
            // A blank or comment line gives no tokens and is skipped.
            List<String> t = tokens(lines.get(n));
            if (t.isEmpty()) continue;
            // Options are collected from every line, so positional tokens never contain '=' and a
            // quoted word anywhere becomes the text.
            Map<String, String> o = options(t);
            String d = t.get(0);
            switch (d) {
                // Index 0 means {i} becomes "0" and fill=auto takes hue 0.
                case "image" -> drawTo(pic(t.get(1), num(t.get(2)), num(t.get(3)), t, o, 0), "img/" + t.get(1) + ".png");
                case "digits" -> digits(t, o);
                case "chunk" -> {
                    chunk = new Chunk(); chunk.id = num(t.get(1)); chunk.image = t.get(2); anim = null; page = -1;
                    // Map.put returns the earlier chunk, so a repeated id in any file fails.
                    if (chunks.put(chunk.id, chunk) != null) fail("chunk " + chunk.id + " twice");
                }
                case "tile" -> need(chunk, "tile outside chunk").add(pic(t.get(1), num(t.get(2)), num(t.get(3)), t, o, 0));
                case "stage" -> {
                    List<Integer> ids = new ArrayList<>();
                    for (int i = 2; i < t.size(); i++) ids.add(num(t.get(i)));
                    // Stage ids start at the third token; a stage line with no ids still creates
                    // the stage.
                    stages.computeIfAbsent(num(t.get(1)), k -> new ArrayList<>()).addAll(ids);
                }
                // ondemand only ever turns on: once any line for this animation says it, it stays.
                case "anim" -> { anim = anim(t.get(1), num(t.get(2))); anim.ondemand |= t.contains("ondemand"); chunk = null; page = -1; }
                // Without anim= a page's pictures go into the ui animation with the page's own
                // number; page stays set for the item lines that follow.
                case "page" -> { page = num(t.get(1)); anim = anim("ui", o.containsKey("anim") ? num(o.get("anim")) : page); chunk = null; }
                case "pic" -> need(anim, "pic outside anim").chunk.add(pic(t.get(1), num(t.get(2)), num(t.get(3)), t, o, 0));
                case "frame" -> frame(need(anim, "frame outside anim"), t, o);
                case "act" -> act(need(anim, "act outside anim"), t, o);
                // Items go into the animation chosen by the page line, which no later line can
                // change without also clearing page.
                case "item" -> { if (page < 0) fail("item outside page"); item(anim, page, t, o); }
                default -> fail("unknown directive " + d);
            }
        }
    }

    /**
     * The first alternative keeps a quoted part with anything stuck to it as one token, e.g.
     * text="two words"; the second takes a plain blank-free run.
     */
    static List<String> tokens(String line) {
        List<String> out = new ArrayList<>();
        Matcher m = Pattern.compile("(\\S*?\"[^\"]*\"\\S*|\\S+)").matcher(line);
        while (m.find()) {
            String s = m.group(1);
            // A lone "#" ends the line, e.g. image a 10 10 "Go now" # note gives five tokens.
            if (s.equals("#")) break;
            // Only a first token starting with '#' makes the whole line a comment; a later token
            // such as a colour keeps its '#'.
            if (out.isEmpty() && s.startsWith("#")) return out;
            out.add(s);
        }
        return out;
    }

    /**
     * A token counts as an option only if '=' is past its first character; directive names,
     * numbers, modules and entries have none and are skipped.
     */
    static Map<String, String> options(List<String> t) {
        Map<String, String> o = new HashMap<>();
        for (String s : t) {
            // putIfAbsent for the quoted word but put for text=, so an explicit text= wins
            // whichever comes first.
            if (s.startsWith("\"")) { o.putIfAbsent("text", unquote(s)); continue; }
            int eq = s.indexOf('=');
            if (eq > 0) o.put(s.substring(0, eq), unquote(s.substring(eq + 1)));
        }
        return o;
    }

    static String unquote(String s) { return s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s; }

    /**
     * Every line naming the same file and id gets the same object, which is how several files add
     * to one animation.
     */
    static Anim anim(String file, int id) {
        if (!file.equals("game") && !file.equals("ui")) fail("anim file must be game or ui: " + file);
        return anims.computeIfAbsent(file + ":" + String.format("%05d", id), k -> { Anim a = new Anim(); a.file = file; a.id = id; return a; });
    }

    /**
     * index feeds {i} and the auto hue, which is index times 0.13 wrapped to 0..1: index 3 gives
     * 0.39, index 8 gives 0.04; without fill= the grey default from Pic stays.
     */
    static Pic pic(String key, int w, int h, List<String> t, Map<String, String> o, int index) {
        Pic p = new Pic();
        p.key = key; p.w = w; p.h = h;
        p.shape = o.getOrDefault("shape", "rect");
        if (o.containsKey("fill")) p.fill = o.get("fill").equals("auto") ? Color.getHSBColor((index * 0.13f) % 1f, 0.6f, 0.85f) : color(o.get("fill"));
        if (o.containsKey("ink")) p.ink = color(o.get("ink"));
        if (o.containsKey("text")) p.text = o.get("text").replace("{i}", Integer.toString(index));
        p.border = o.get("border");
        p.size = o.containsKey("size") ? num(o.get("size")) : 0;
        return p;
    }

    /**
     * x and y are left at zero because packing sets them later.
     */
    static Pic copy(Pic p, String key) {
        Pic c = new Pic();
        c.key = key; c.shape = p.shape; c.text = p.text; c.border = p.border; c.w = p.w; c.h = p.h;
        c.size = p.size; c.fill = p.fill; c.ink = p.ink;
        return c;
    }

    static void frame(Anim a, List<String> t, Map<String, String> o) {
        Frame f = new Frame();
        f.key = t.get(1);
        // Tokens with '=' are the box options; every other token after the key is a module in the
        // order drawn.
        for (int i = 2; i < t.size(); i++) if (t.get(i).indexOf('=') < 0) f.mods.add(mod(t.get(i)));
        boxes(f, o);
        if (a.frames.put(f.key, f) != null) fail("frame " + f.key + " twice");
    }

    static Mod mod(String s) {
        // Example: "12:door@-8,0/1" gives chunk 12, picture "door", placed at -8,0, transform 1;
        // "sword" gives the own chunk, centred, transform 0.
        Matcher m = Pattern.compile("([^@/:]+)(?::(\\w+))?(?:@(-?\\d+),(-?\\d+))?(?:/(\\d))?").matcher(s);
        if (!m.matches()) fail("bad module " + s);
        Mod md = new Mod();
        if (m.group(2) != null) { md.chunk = num(m.group(1)); md.pic = m.group(2); } else md.pic = m.group(1);
        if (m.group(3) != null) { md.dx = num(m.group(3)); md.dy = num(m.group(4)); md.placed = true; }
        if (m.group(5) != null) md.t = num(m.group(5));
        return md;
    }

    static void boxes(Frame f, Map<String, String> o) {
        if (o.containsKey("body")) f.body = box(o.get("body"));
        // attack=body stores a one-element marker so record can copy the body box once it is
        // known.
        if (o.containsKey("attack")) f.attack = o.get("attack").equals("body") ? new short[]{1} : box(o.get("attack"));
    }

    static short[] box(String s) {
        String[] p = s.split(",");
        if (p.length != 4) fail("a box is L,T,R,B: " + s);
        short[] b = new short[4];
        for (int i = 0; i < 4; i++) b[i] = (short) num(p[i]);
        return b;
    }

    static void act(Anim a, List<String> t, Map<String, String> o) {
        String n = t.get(1);
        int lo, hi;
        // "auto" runs the loop once with number -1, left for number to place.
        if (n.equals("auto")) { lo = hi = -1; }
        else if (n.contains("..")) { lo = num(n.substring(0, n.indexOf(".."))); hi = num(n.substring(n.indexOf("..") + 2)); }
        else lo = hi = num(n);
        // The range is inclusive, so 2..4 makes three actions; a range whose start passes its end
        // makes none.
        for (int i = lo; i <= hi; i++) {
            Action ac;
            // In the pic form, tokens 3 and 4 are W and H and each number gets its own picture
            // built with index i, so {i} and fill=auto change per action.
            if (t.size() > 2 && t.get(2).equals("pic")) {
                Pic p = pic("a" + i + "_" + (autoKey++), num(t.get(3)), num(t.get(4)), t, o, i);
                ac = picAction(a, p, o, o.getOrDefault("anchor", "c"));
            } else {
                ac = new Action();
                for (int k = 2; k < t.size(); k++) if (t.get(k).indexOf('=') < 0) ac.entries.add(entry(t.get(k)));
            }
            if (o.containsKey("motion")) {
                String[] m = o.get("motion").split(",");
                // Values are cast to byte, so anything outside -128..127 wraps, e.g. 200 becomes
                // -56.
                for (int k = 0; k < m.length && k < 5; k++) ac.motion[k] = (byte) num(m[k]);
            }
            // Set after building, so the auto case keeps -1.
            ac.number = i;
            a.actions.add(ac);
        }
    }

    static Entry entry(String s) {
        // Example: "run2:4!~7+1,0,3" gives frame run2, 4 ticks, key entry, sound 7, attributes
        // 1,0,3,0,0,0; a frame name cannot hold ':', '!', '~' or '+'.
        Matcher m = Pattern.compile("([^:!~+]+)(?::(\\d+))?(!)?(?:~(\\d+))?(?:\\+([-\\d,]+))?").matcher(s);
        if (!m.matches()) fail("bad entry " + s);
        Entry e = new Entry();
        e.frame = m.group(1);
        if (m.group(2) != null) e.dur = num(m.group(2));
        e.key = m.group(3) != null;
        if (m.group(4) != null) e.sound = num(m.group(4));
        if (m.group(5) != null) {
            String[] v = m.group(5).split(",");
            for (int k = 0; k < v.length && k < 6; k++) e.attrs[k] = (byte) num(v[k]);
        }
        return e;
    }

    /** One picture as an action: K entries, pulsing when K > 1. */
    static Action picAction(Anim a, Pic p, Map<String, String> o, String anchor) {
        // Without options one entry of 2 ticks.
        int k = o.containsKey("frames") ? num(o.get("frames")) : 1;
        int dur = o.containsKey("dur") ? num(o.get("dur")) : 2;
        Action ac = new Action();
        for (int f = 0; f < k; f++) {
            Pic q = f == 0 ? p : copy(p, p.key + "_" + f);
            // Sizes step down evenly to 70%: with frames=4, entries 1, 2 and 3 are 90%, 80% and
            // 70% of the first; with one frame this line never runs, so k - 1 is never zero.
            if (f > 0) { q.w = Math.max(1, p.w * (100 - 30 * f / (k - 1)) / 100); q.h = Math.max(1, p.h * (100 - 30 * f / (k - 1)) / 100); }
            a.chunk.add(q);
            Frame fr = new Frame();
            fr.key = q.key;
            Mod m = new Mod();
            m.pic = q.key;
            // Any anchor other than c or tl is treated as bottom centre: dx -w/2 and dy -h put the
            // bottom middle on the anchor.
            if (!anchor.equals("c")) {
                m.placed = true;
                m.dx = anchor.equals("tl") ? 0 : -(q.w / 2);
                m.dy = anchor.equals("tl") ? 0 : -q.h;
            }
            fr.mods.add(m);
            boxes(fr, o);
            // Unlike a frame line this put does not check for a clash, but the chunk's add above
            // already failed on a repeated key.
            a.frames.put(fr.key, fr);
            Entry e = new Entry();
            e.frame = fr.key; e.dur = dur;
            // Only the presence of key= matters, not its value.
            e.key = o.containsKey("key");
            if (o.containsKey("sound")) e.sound = num(o.get("sound"));
            ac.entries.add(e);
        }
        return ac;
    }

    static void item(Anim a, int page, List<String> t, Map<String, String> o) {
        Item it = new Item();
        // Tokens 1 to 5 are E X Y W H and token 6 the kind.
        it.page = page; it.el = num(t.get(1));
        it.x = num(t.get(2)); it.y = num(t.get(3)); it.w = num(t.get(4)); it.h = num(t.get(5));
        it.param = o.containsKey("param") ? num(o.get("param")) : 0;
        it.group = o.containsKey("group") ? num(o.get("group")) : 0;
        String kind = t.get(6);
        int pw = it.w, ph = it.h;
        // e.g. pic=40x30 makes a 40 by 30 picture centred in a larger rectangle.
        if (o.containsKey("pic")) { String[] s = o.get("pic").split("x"); pw = num(s[0]); ph = num(s[1]); }
        // One key per page element, so two picture items with the same page and element fail in
        // the chunk's add.
        String key = "p" + page + "_" + it.el;
        switch (kind) {
            case "rect" -> { }
            case "sprite" -> it.action = picAction(a, pic(key, pw, ph, t, o, it.el), o, "c");
            case "button" -> {
                Pic p = pic(key, pw, ph, t, o, it.el);
                // The pressed copy only differs in fill and ink, so a button without a word would
                // show two plain boxes.
                if (p.text == null) fail("a button needs its word");
                Pic q = copy(p, key + "_down");
                q.fill = p.fill.darker();
                q.ink = new Color(0xFFE060);
                it.action = new Action();
                for (Pic x : new Pic[]{p, q}) it.action.entries.add(picEntry(a, x, o));
            }
            case "check" -> {
                Pic p = pic(key, pw, ph, t, o, it.el);
                Pic q = copy(p, key + "_off");
                q.fill = new Color(0x70, 0x70, 0x70);
                q.ink = new Color(0xD0, 0xD0, 0xD0);
                // Without off= an empty word still gets the suffix.
                q.text = o.getOrDefault("off", (p.text == null ? "" : p.text) + "关");
                it.action = new Action();
                for (Pic x : new Pic[]{p, q}) it.action.entries.add(picEntry(a, x, o));
            }
            case "use" -> {
                // Nothing is drawn or added here: the item only points at an existing action or
                // frame of animation A, by default the page's own.
                it.anim = o.containsKey("anim") ? num(o.get("anim")) : a.id;
                if (o.containsKey("action")) it.actionNo = num(o.get("action"));
                if (o.containsKey("frame")) it.frame = num(o.get("frame"));
            }
            default -> fail("unknown item kind " + kind);
        }
        // Generated actions join the page animation; action= fixes the number, otherwise it stays
        // -1 and number gives the first free one.
        if (it.action != null) {
            it.anim = a.id;
            if (o.containsKey("action")) it.action.number = num(o.get("action"));
            a.actions.add(it.action);
        }
        items.add(it);
    }

    /**
     * The picture is centred on the anchor and the entry keeps the defaults: 2 ticks, no key, no
     * sound.
     */
    static Entry picEntry(Anim a, Pic p, Map<String, String> o) {
        a.chunk.add(p);
        Frame fr = new Frame();
        fr.key = p.key;
        Mod m = new Mod();
        m.pic = p.key;
        fr.mods.add(m);
        boxes(fr, o);
        a.frames.put(fr.key, fr);
        Entry e = new Entry();
        e.frame = p.key;
        return e;
    }

    static void digits(List<String> t, Map<String, String> o) throws IOException {
        String name = t.get(1);
        int cw = num(t.get(2)), ch = num(t.get(3)), cols = num(t.get(4));
        String chars = unquote(t.get(5));
        String[] inks = o.getOrDefault("ink", "#FFFFFF").split(",");
        // Rows round up: 11 characters in 4 columns need 3 rows, and with two inks the image is 6
        // cells high.
        int rows = (chars.length() + cols - 1) / cols;
        BufferedImage img = new BufferedImage(cw * cols, ch * rows * inks.length, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(img);
        // Default font size is nine tenths of the cell height.
        Font font = new Font(FONT, Font.BOLD, o.containsKey("size") ? num(o.get("size")) : ch * 9 / 10);
        g.setFont(font);
        FontMetrics fm = g.getFontMetrics();
        for (int k = 0; k < inks.length; k++) {
            for (int i = 0; i < chars.length(); i++) {
                int x = (i % cols) * cw, y = (k * rows + i / cols) * ch;
                // The background fill is painted before the blank check, so it covers blank cells
                // too.
                if (o.containsKey("fill")) { g.setColor(color(o.get("fill"))); g.fillRect(x, y, cw, ch); }
                String c = chars.substring(i, i + 1);
                if (c.equals(" ")) continue;
                // A copy twice darker, one pixel down and right, is drawn first as a shadow.
                g.setColor(color(inks[k]).darker().darker());
                // Centred by measured string width and line height within the cell.
                int tx = x + (cw - fm.stringWidth(c)) / 2, ty = y + (ch - fm.getHeight()) / 2 + fm.getAscent();
                g.drawString(c, tx + 1, ty + 1);
                g.setColor(color(inks[k]));
                g.drawString(c, tx, ty);
            }
        }
        g.dispose();
        write(img, "img/" + name + ".png");
    }

    // ---------------------------------------------------------------- numbering

    /** Gives each auto action the first free number and fills the holes. */
    static void number(Anim a) {
        where = a.file + " animation " + a.id;
        TreeMap<Integer, Action> table = new TreeMap<>();
        // Fixed numbers are placed first, so auto actions can only take numbers no fixed action
        // uses; a clash names the spec line kept in from.
        for (Action ac : a.actions) if (ac.number >= 0 && table.put(ac.number, ac) != null) fail("action " + ac.number + " twice (" + ac.from + ")");
        int free = 0;
        for (Action ac : a.actions) {
            if (ac.number >= 0) continue;
            while (table.containsKey(free)) free++;
            ac.number = free;
            table.put(free, ac);
        }
        // One slot per number up to the highest; an animation with no actions still gets a single
        // slot.
        int n = table.isEmpty() ? 1 : table.lastKey() + 1;
        a.table = new Action[n];
        for (int i = 0; i < n; i++) {
            Action ac = table.get(i);
            // A hole gets an action of one entry on the shared "" frame, which has no modules, so
            // every number below the highest can be looked up.
            if (ac == null) {
                if (!a.frames.containsKey("")) { Frame f = new Frame(); f.key = ""; a.frames.put("", f); }
                ac = new Action();
                Entry e = new Entry();
                e.frame = "";
                ac.entries.add(e);
            }
            a.table[i] = ac;
        }
    }

    // ---------------------------------------------------------------- writing

    static void writeChunk(Chunk c) throws IOException {
        // Shelf packing, one pixel apart, rows up to 1024 wide.
        int x = 0, y = 0, rowH = 0, w = 1;
        for (Pic p : c.pics) {
            // A picture starts a new row only if the row is not empty, so one wider than 1024 sits
            // alone at x 0; e.g. widths 600 then 500 put the second at x 0, y = first height + 1.
            if (x > 0 && x + p.w > 1024) { x = 0; y += rowH + 1; rowH = 0; }
            p.x = x; p.y = y;
            // x already includes the one-pixel gap, so the image is one column wider than the last
            // picture needs.
            x += p.w + 1; rowH = Math.max(rowH, p.h); w = Math.max(w, x);
        }
        // A chunk without pictures writes no image but still gets its .mm file.
        if (!c.pics.isEmpty()) {
            BufferedImage img = new BufferedImage(w, Math.max(1, y + rowH), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = graphics(img);
            for (Pic p : c.pics) draw(g, p, p.x, p.y);
            g.dispose();
            write(img, "img/" + c.image + ".png");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Layout: image name in modified UTF-8, element count, then x, y, w, h as shorts per
        // element in add order.
        out.writeUTF(c.image);
        out.writeShort(c.pics.size());
        for (Pic p : c.pics) { out.writeShort(p.x); out.writeShort(p.y); out.writeShort(p.w); out.writeShort(p.h); }
        Files.write(assets.resolve("map/" + c.id + ".mm"), bytes.toByteArray());
    }

    static void writeArchive(String file, String name) throws IOException {
        List<Anim> list = new ArrayList<>();
        for (Anim a : anims.values()) if (a.file.equals(file)) list.add(a);
        // The count is the highest id plus one, taken from the last of the sorted list; ids with
        // no animation keep offset 0.
        int count = list.isEmpty() ? 0 : list.get(list.size() - 1).id + 1;
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(head);
        List<byte[]> records = new ArrayList<>();
        int[] offsets = new int[count];
        int stageBytes = 2;
        // The stage table's size must be known before the records to compute their offsets: two
        // bytes for the count, and per stage two plus two per id.
        if (file.equals("game")) for (List<Integer> ids : stages.values()) stageBytes += 2 + 2 * ids.size();
        int stageCount = file.equals("game") && !stages.isEmpty() ? stages.keySet().stream().max(Integer::compare).get() + 1 : 0;
        // Stage numbers up to the highest that have no line are written empty, two bytes each;
        // e.g. stages 0 (three ids) and 2 (one id) give 2 + 8 + 4 + 2 = 16 bytes.
        if (file.equals("game")) stageBytes += 2 * (stageCount - stages.size());
        // Four header bytes, four per offset, then the stage table; for the ui file the stage
        // table is just a zero count.
        int pos = 4 + 4 * count + stageBytes;
        for (Anim a : list) {
            byte[] r = record(a);
            offsets[a.id] = pos;
            pos += r.length;
            records.add(r);
        }
        h.writeShort(203);
        h.writeShort(count);
        for (int o : offsets) h.writeInt(o);
        h.writeShort(stageCount);
        for (int s = 0; s < stageCount; s++) {
            List<Integer> ids = stages.getOrDefault(s, List.of());
            h.writeShort(ids.size());
            for (int id : ids) h.writeShort(id);
        }
        for (byte[] r : records) head.write(r);
        Files.write(assets.resolve(name), head.toByteArray());
    }

    static byte[] record(Anim a) throws IOException {
        where = a.file + " animation " + a.id;
        List<String> frameKeys = new ArrayList<>(a.frames.keySet());
        List<short[]> body = new ArrayList<>(), attack = new ArrayList<>();
        List<Integer> refs = new ArrayList<>();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(a.table.length);
        // For each action slot its entry count and its number.
        for (int i = 0; i < a.table.length; i++) { out.writeShort(a.table[i].entries.size()); out.writeShort(i); }
        // Entries of all actions go into one flat list in action order, which the per-action
        // counts above split again.
        List<Entry> entries = new ArrayList<>();
        for (Action ac : a.table) entries.addAll(ac.entries);
        out.writeShort(entries.size());
        for (Entry e : entries) {
            int f = frameKeys.indexOf(e.frame);
            if (f < 0) fail("no frame " + e.frame);
            if (f >= 1024 || e.dur >= 32) fail("frame id or duration too big");
            // Frame index in the low 10 bits, duration from bit 10 up: frame 5 for 2 ticks gives 5
            // | 2048 = 2053.
            out.writeShort(f | e.dur << 10);
            out.writeShort(e.key ? 1 : 0);
        }
        // Attributes are written column by column: the first attribute of every entry, then the
        // second, and so on.
        for (int k = 0; k < 6; k++) for (Entry e : entries) out.writeByte(e.attrs[k]);
        for (Entry e : entries) out.writeShort(e.sound);
        ByteArrayOutputStream modBytes = new ByteArrayOutputStream();
        DataOutputStream mo = new DataOutputStream(modBytes);
        int modCount = 0;
        out.writeShort(frameKeys.size());
        for (String k : frameKeys) {
            Frame f = a.frames.get(k);
            int l = 0, t = 0, r = 0, b = 0;
            boolean first = true;
            for (Mod m : f.mods) {
                // The auto chunk's id is already set by main, so own-chunk modules can be keyed
                // here.
                Chunk c = m.chunk < 0 ? a.chunk : chunks.get(m.chunk);
                if (c == null) fail("no chunk " + m.chunk);
                Integer el = c.index.get(m.pic);
                // A key that names no picture is read as an element number.
                if (el == null) { try { el = Integer.parseInt(m.pic); } catch (NumberFormatException x) { fail("no picture " + m.pic); } }
                Pic p = c.pics.get(el);
                // Transforms 1, 3, 6 and 7 swap width and height, so centring and the default box
                // use the turned size.
                boolean turned = m.t == 1 || m.t == 3 || m.t == 6 || m.t == 7;
                int w = turned ? p.h : p.w, h = turned ? p.w : p.h;
                // Example: an unplaced 40 by 20 picture with transform 1 counts as 20 by 40, so dx
                // -10, dy -20.
                int dx = m.placed ? m.dx : -(w / 2), dy = m.placed ? m.dy : -(h / 2);
                // Chunk id in the high 16 bits and element in the low 16; refs lists each chunk
                // and element pair once and modules point into it.
                int key = (m.chunk < 0 ? a.chunk.id : m.chunk) << 16 | el;
                int ref = refs.indexOf(key);
                if (ref < 0) { ref = refs.size(); refs.add(key); }
                mo.writeShort(ref); mo.writeByte(m.t); mo.writeShort(dx); mo.writeShort(dy);
                modCount++;
                // The running union of all module rectangles, relative to the anchor; a frame with
                // no modules keeps 0,0,0,0.
                if (first) { l = dx; t = dy; r = dx + w; b = dy + h; first = false; }
                else { l = Math.min(l, dx); t = Math.min(t, dy); r = Math.max(r, dx + w); b = Math.max(b, dy + h); }
            }
            short[] bb = f.body != null ? f.body : new short[]{(short) l, (short) t, (short) r, (short) b};
            // No attack option gives four zeros; attack=body reuses the final body box.
            short[] ab = f.attack == null ? new short[4] : f.attack.length == 1 ? bb : f.attack;
            out.writeShort(f.mods.size());
            // Boxes are shared between frames that use identical values and written once.
            out.writeByte(boxIndex(body, bb));
            out.writeByte(boxIndex(attack, ab));
        }
        out.writeShort(modCount);
        out.write(modBytes.toByteArray());
        // Checked only after the modules are written, but before anything is saved.
        if (refs.size() >= 1024) fail("too many references");
        out.writeShort(refs.size());
        for (int key : refs) { out.writeShort(key >>> 16); out.writeShort(key & 0xFFFF); }
        out.writeShort(body.size());
        for (short[] bx : body) for (short v : bx) out.writeShort(v);
        out.writeShort(attack.size());
        for (short[] bx : attack) for (short v : bx) out.writeShort(v);
        out.writeShort(a.table.length);
        // Five motion bytes per action slot, holes included, then a trailing zero byte.
        for (Action ac : a.table) out.write(ac.motion);
        out.writeByte(0);
        return bytes.toByteArray();
    }

    static int boxIndex(List<short[]> boxes, short[] b) {
        // Linear search keeps the first match, so equal boxes get one index.
        for (int i = 0; i < boxes.size(); i++) if (Arrays.equals(boxes.get(i), b)) return i;
        // Stops at 255 boxes, so every index fits the single byte record writes.
        if (boxes.size() >= 255) fail("more than 255 boxes");
        boxes.add(b);
        return boxes.size() - 1;
    }

    static void writeAtlas() throws IOException {
        // animCount is at least 64, or the highest ui id plus one; pages runs to the highest page
        // that has an item, and pages with none get zero elements.
        int pages = 0, animCount = 64;
        for (Item it : items) pages = Math.max(pages, it.page + 1);
        for (Anim a : anims.values()) if (a.file.equals("ui")) animCount = Math.max(animCount, a.id + 1);
        short[][][] layout = new short[pages][][];
        Map<Integer, Integer> size = new HashMap<>();
        // Each page holds elements up to its highest element number.
        for (Item it : items) size.merge(it.page, it.el + 1, Math::max);
        for (int p = 0; p < pages; p++) {
            layout[p] = new short[size.getOrDefault(p, 0)][];
        }
        for (Item it : items) {
            where = "page " + it.page + " item " + it.el;
            // Two items on the same page and element fail here even for kinds that make no
            // picture.
            if (layout[it.page][it.el] != null) fail("item twice");
            // Generated actions carry the number given by number; use items carry action= or -1.
            int action = it.action != null ? it.action.number : it.actionNo;
            // Nine shorts per element in this order; the numbers are cast, so values outside the
            // short range wrap.
            layout[it.page][it.el] = new short[]{(short) it.x, (short) it.y, (short) it.w, (short) it.h, (short) it.anim,
                    (short) action, (short) it.frame, (short) it.param, (short) it.group};
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(animCount);
        out.writeShort(pages);
        for (short[][] page : layout) {
            out.writeShort(page.length);
            // An element no item filled is written as an empty rectangle with anim, action and
            // frame -1.
            for (short[] e : page) for (short v : e != null ? e : new short[]{0, 0, 0, 0, -1, -1, -1, 0, 0}) out.writeShort(v);
        }
        List<Integer> resident = new ArrayList<>();
        // ui animations not marked ondemand, in id order.
        for (Anim a : anims.values()) if (a.file.equals("ui") && !a.ondemand) resident.add(a.id);
        out.writeShort(resident.size());
        for (int id : resident) out.writeShort(id);
        Files.write(assets.resolve("atlas.bin"), bytes.toByteArray());
    }

    // ---------------------------------------------------------------- drawing

    static Graphics2D graphics(BufferedImage img) {
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        return g;
    }

    static void drawTo(Pic p, String file) throws IOException {
        BufferedImage img = new BufferedImage(p.w, p.h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(img);
        draw(g, p, 0, 0);
        g.dispose();
        write(img, file);
    }

    static void draw(Graphics2D g, Pic p, int x, int y) {
        Shape old = g.getClip();
        // Clipping to the picture's own rectangle keeps strokes and text off packed neighbours.
        g.setClip(x, y, p.w, p.h);
        int w = p.w, h = p.h, r = Math.min(w, h);
        Shape s = switch (p.shape) {
            // Corner radius is half the shorter side, capped at 40.
            case "round" -> new java.awt.geom.RoundRectangle2D.Float(x, y, w, h, Math.min(r / 2f, 40), Math.min(r / 2f, 40));
            case "oval", "ring" -> new java.awt.geom.Ellipse2D.Float(x, y, w, h);
            case "diamond" -> new Polygon(new int[]{x + w / 2, x + w, x + w / 2, x}, new int[]{y, y + h / 2, y + h, y + h / 2}, 4);
            case "tri" -> new Polygon(new int[]{x + w / 2, x + w, x}, new int[]{y, y + h, y + h}, 3);
            case "rect", "frame" -> new Rectangle(x, y, w, h);
            default -> { fail("unknown shape " + p.shape); yield null; }
        };
        // ring and frame draw only a stroke inset by half its width, so the whole line stays
        // inside the rectangle.
        boolean outline = p.shape.equals("ring") || p.shape.equals("frame");
        Color border = p.border == null ? p.fill.darker() : p.border.equals("none") ? null : color(p.border);
        // Border width is a twelfth of the shorter side kept within 1..4: 30 gives 2, 60 gives 4.
        int bw = Math.max(1, Math.min(4, r / 12));
        if (outline) {
            float sw = Math.max(2, Math.min(6, r / 10f));
            Shape in = p.shape.equals("ring") ? new java.awt.geom.Ellipse2D.Float(x + sw / 2, y + sw / 2, w - sw, h - sw)
                    : new java.awt.geom.Rectangle2D.Float(x + sw / 2, y + sw / 2, w - sw, h - sw);
            g.setColor(p.fill);
            g.setStroke(new BasicStroke(sw));
            g.draw(in);
        } else {
            g.setColor(p.fill);
            g.fill(s);
            // No border on pictures under 12 pixels; the doubled stroke is clipped to the shape,
            // so only its inner half, bw wide, shows.
            if (border != null && r >= 12) {
                g.setColor(border);
                g.setStroke(new BasicStroke(bw * 2));
                Shape c = g.getClip();
                g.clip(s);
                g.draw(s);
                g.setClip(c);
            }
        }
        if (p.text != null && !p.text.isEmpty()) {
            // "|" splits lines, and -1 keeps empty trailing lines so they still take space.
            String[] lines = p.text.split("\\|", -1);
            int size = p.size;
            if (size == 0) {
                // Fit size: 60% of the height per line, at most 48, then narrow enough for each
                // line within w - 8; e.g. 200 by 60 with "开始" gives min(36, 48, 96) = 36.
                size = Math.min(h * 6 / 10 / lines.length, 48);
                for (String l : lines) size = Math.min(size, (w - 8) * 10 / Math.max(1, width(l) * 10));
                // Never below 10, even if the text then overflows.
                size = Math.max(size, 10);
            }
            g.setFont(new Font(FONT, Font.BOLD, size));
            FontMetrics fm = g.getFontMetrics();
            // Without ink=, dark text on a light, mostly opaque fill and white otherwise.
            Color ink = p.ink != null ? p.ink : lum(p.fill) > 140 && p.fill.getAlpha() > 100 ? Color.BLACK : Color.WHITE;
            int lh = fm.getHeight(), top = y + (h - lh * lines.length) / 2;
            for (int i = 0; i < lines.length; i++) {
                int tx = x + (w - fm.stringWidth(lines[i])) / 2, ty = top + i * lh + fm.getAscent();
                // The shadow takes the opposite tone to the ink so the text stands out on either
                // fill.
                g.setColor(lum(ink) > 128 ? new Color(0, 0, 0, 160) : new Color(255, 255, 255, 120));
                g.drawString(lines[i], tx + 1, ty + 1);
                g.setColor(ink);
                g.drawString(lines[i], tx, ty);
            }
        }
        g.setClip(old);
    }

    /** Width of a line in font sizes: a Chinese character counts 1, others 0.6. */
    static int width(String s) {
        float w = 0;
        // Every char above 0x2E80 counts a full size: "OK开" is 0.6 + 0.6 + 1 = 2.2, rounded to 2.
        for (char c : s.toCharArray()) w += c > 0x2E80 ? 1f : 0.6f;
        return Math.max(1, Math.round(w));
    }

    /**
     * Weighted brightness on the 0..255 scale; 140 and 128 above are the cut-offs.
     */
    static int lum(Color c) { return (c.getRed() * 299 + c.getGreen() * 587 + c.getBlue() * 114) / 1000; }

    static Color color(String s) {
        String h = s.startsWith("#") ? s.substring(1) : s;
        if (h.length() == 6) return new Color(Integer.parseInt(h, 16));
        // Eight digits are RRGGBBAA: the alpha pair moves to the top byte, so #FF000080 is red at
        // alpha 128.
        if (h.length() == 8) return new Color(Integer.parseInt(h.substring(0, 6), 16) << 8 >>> 8 | Integer.parseInt(h.substring(6), 16) << 24, true);
        // fail throws, so the return below is never reached.
        fail("bad colour " + s);
        return null;
    }

    static void write(BufferedImage img, String file) throws IOException {
        ImageIO.write(img, "png", assets.resolve(file).toFile());
    }

    // ---------------------------------------------------------------- helpers

    static String checkChunkCount() {
        try {
            // Reads the line after "@chunkCount" in data/assets.txt under the assets folder.
            List<String> l = Files.readAllLines(assets.resolve("data/assets.txt"), StandardCharsets.UTF_8);
            int i = l.indexOf("@chunkCount");
            int limit = Integer.parseInt(l.get(i + 1).trim());
            int max = chunks.isEmpty() ? 0 : Collections.max(chunks.keySet());
            return max < limit ? "" : "  WARNING: chunk " + max + " is not below @chunkCount " + limit + " of data/assets.txt";
        } catch (Exception e) {
            // Any failure to read or parse gives no warning, so the check never stops a run.
            return "";
        }
    }

    static int num(String s) {
        // Blanks around the number are allowed; anything else fails with the current position.
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { fail("not a number: " + s); return 0; }
    }

    /**
     * Returns the value so callers can chain on it, as tile and pic lines do.
     */
    static <T> T need(T t, String msg) { if (t == null) fail(msg); return t; }

    /**
     * Nothing in main catches this, so the first error ends the run, with files written so far
     * left in place.
     */
    static void fail(String msg) { throw new IllegalArgumentException(where + ": " + msg); }
}
