// usage (from the project root): java tools/mapgen/MapGen.java [specDir] [out]
//   defaults tools/mapgen and src/main/assets/map/map.m; reads every *.txt of specDir (name order).
//
// Writes map/map.m, the stage maps TileMap.load reads (format: com.valvotia.map2.TileMap), one
// level record per stage 0..N (a stage with no spec gets 25 x 15 cells of element 0).
// Spec lines (a line starting with '#' and the rest of a line after " # " are comments):
//   stage N                  starts stage N's map
//   tiles C                  the ground tiles are the elements of chunk C (map/C.mm, made by
//                            tools/assetgen: `chunk C IMAGE` and its `tile` lines); C < 64
//   key X E W                map character X draws ground element E; W = 1 when the hero may walk
//                            on it (the 10-px grid of Unit.pathfindTo), 0 when not
//   map                      the next lines, up to "end", are the rows of 32-px cells, one
//   ...                      character a cell (every row as long as the first)
//   end
//   path X,Y X,Y ...         one path (lane) in pixels, straight segments from point to point:
//                            lane 0 is the first path of the stage (enemies walk lanes start to end)

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

public class MapGen {
    static class Stage {
        int chunk = 1;
        Map<Character, int[]> keys = new HashMap<>();
        List<String> rows = new ArrayList<>();
        List<int[]> paths = new ArrayList<>();
    }

    public static void main(String[] args) throws IOException {
        Path dir = Paths.get(args.length > 0 ? args[0] : "tools/mapgen");
        Path out = Paths.get(args.length > 1 ? args[1] : "src/main/assets/map/map.m");
        TreeMap<Integer, Stage> stages = new TreeMap<>();
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, "*.txt")) { ds.forEach(files::add); }
        Collections.sort(files);
        for (Path f : files) {
            Stage s = null;
            boolean inMap = false;
            for (String line : Files.readAllLines(f, StandardCharsets.UTF_8)) {
                if (inMap) {
                    if (line.trim().equals("end")) inMap = false; else s.rows.add(line.trim());
                    continue;
                }
                int hash = line.indexOf(" # ");
                String[] t = (hash >= 0 ? line.substring(0, hash) : line).trim().split("\\s+");
                if (t[0].isEmpty() || t[0].startsWith("#")) continue;
                switch (t[0]) {
                    case "stage" -> {
                        int n = Integer.parseInt(t[1]);
                        if (stages.containsKey(n)) throw new IllegalArgumentException(f + ": stage " + n + " twice");
                        stages.put(n, s = new Stage());
                    }
                    case "tiles" -> s.chunk = Integer.parseInt(t[1]);
                    case "key" -> s.keys.put(t[1].charAt(0), new int[]{Integer.parseInt(t[2]), Integer.parseInt(t[3])});
                    case "map" -> inMap = true;
                    case "path" -> {
                        int[] p = new int[(t.length - 1) * 2];
                        for (int i = 1; i < t.length; i++) {
                            String[] xy = t[i].split(",");
                            p[(i - 1) * 2] = Integer.parseInt(xy[0]);
                            p[(i - 1) * 2 + 1] = Integer.parseInt(xy[1]);
                        }
                        s.paths.add(p);
                    }
                    default -> throw new IllegalArgumentException(f + ": unknown line " + line);
                }
            }
        }
        int count = stages.isEmpty() ? 1 : stages.lastKey() + 1;
        List<byte[]> levels = new ArrayList<>(), phases = new ArrayList<>(), entries = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Stage s = stages.getOrDefault(i, null);
            if (s == null) {
                s = new Stage();
                for (int y = 0; y < 15; y++) s.rows.add(".".repeat(25));
                s.keys.put('.', new int[]{0, 1});
            }
            levels.add(level(s, i));
            phases.add(phase(s));
            entries.add(entry());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.writeByte(0);          // one head table entry pair: L = 0
        o.writeInt(0);
        o.writeByte(count);
        table(o, levels);
        for (byte[] b : levels) o.write(b);
        o.writeByte(count);
        table(o, phases);
        for (byte[] b : phases) o.write(b);
        o.writeByte(count);
        table(o, entries);
        for (byte[] b : entries) o.write(b);
        Files.write(out, bytes.toByteArray());
        System.out.println("map.m: " + count + " stages, " + bytes.size() + " bytes");
    }

    /** (n+1) offsets: record i starts at table[i] bytes after the table. */
    static void table(DataOutputStream o, List<byte[]> records) throws IOException {
        int at = 0;
        o.writeInt(0);
        for (byte[] b : records) o.writeInt(at += b.length);
    }

    static byte[] level(Stage s, int index) throws IOException {
        int h = s.rows.size(), w = s.rows.get(0).length();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.writeShort(9999);
        o.writeShort(201);
        o.writeShort(w);
        o.writeShort(h);
        o.writeByte(32);
        o.writeByte(32);
        o.writeByte(index);      // phase record
        o.writeByte(index);      // entry record
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) o.writeShort(cell(s, x, y)[0]);
        for (int i = 0; i < w * h; i++) o.writeByte(-1);   // no map objects
        for (int i = 0; i < w * h; i++) o.writeByte(0);    // tile types: open ground
        o.writeShort(s.paths.size());
        for (int[] p : s.paths) {
            o.writeShort(p.length / 2);
            for (int i = 0; i < p.length; i += 2) {
                o.writeShort(0);
                o.writeShort(p[i]);
                o.writeShort(p[i + 1]);
                o.writeShort(0);
                o.writeShort(0);
                o.writeShort(0);
            }
        }
        int tx = (w * 32 + 9) / 10, ty = (h * 32 + 9) / 10;
        o.writeShort(tx);
        o.writeShort(ty);
        for (int x = 0; x < tx; x++) {
            for (int y = 0; y < ty; y++) {
                int cx = Math.min((x * 10 + 5) / 32, w - 1), cy = Math.min((y * 10 + 5) / 32, h - 1);
                o.writeByte(cell(s, cx, cy)[1]);
            }
        }
        return bytes.toByteArray();
    }

    static int[] cell(Stage s, int x, int y) {
        String row = s.rows.get(y);
        int[] k = s.keys.get(x < row.length() ? row.charAt(x) : ' ');
        if (k == null) throw new IllegalArgumentException("no key for cell " + x + "," + y);
        return k;
    }

    /** One layer (the tile chunk) and one sprite per ground element: cell id e draws element e. */
    static byte[] phase(Stage s) throws IOException {
        int n = 1;
        for (int[] k : s.keys.values()) n = Math.max(n, k[0] + 1);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.writeByte(1);
        o.writeShort(s.chunk);
        o.writeShort(0);
        o.writeShort(n);
        for (int e = 0; e < n; e++) {
            o.writeShort(s.chunk);
            o.writeShort(e);
        }
        o.writeShort(n);
        for (int e = 0; e < n; e++) {
            o.writeShort(e);
            o.writeShort(0);
        }
        return bytes.toByteArray();
    }

    static byte[] entry() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.writeInt(0);
        o.writeInt(0);
        o.writeByte(0);   // entries
        o.writeByte(0);   // blob
        o.writeByte(0);   // extra lists
        return bytes.toByteArray();
    }
}
