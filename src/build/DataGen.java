import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Build step: turns the readable sources in src/main/data into the data files the game loads.
 * Usage: java DataGen.java SRC_DIR OUT_DIR
 *
 * <ul>
 * <li>text/NAME.txt: one entry per line ("\n" inside an entry is written as the two characters
 * backslash n) -> NAME.lng: short count, then count x writeUTF.</li>
 * <li>images.txt: placeholder PNGs made of equal cells, each a plain fill with an optional
 * outline. A target "PACK.pkg:ENTRY" puts the image into a pack.</li>
 * <li>skin.txt: the UI skin tiles -> 1.pkg holding 1.pg (an indexed-colour PNG) and 1.pdat (the
 * tile table: x, y, w, h per tile index).</li>
 * <li>sprites.txt: sprite packs -> NAME.pkg holding NAME.png, NAME.pdat (clips), NAME.fdat
 * (frames: clip, dx, dy, transform) and NAME.mdat (motions: rows of frame indices).</li>
 * <li>maps/NAME.txt: a character grid -> NAME.dat: int rows, int cols, int 0, rows*cols shorts.
 * A tile short is (sheet tile number, 1-based) << 8 | type nibble, the nibble being type + 7
 * for a non-zero type. Characters: '.' floor (type 0), '#' wall (type 2), 'X' exit (type -6,
 * walkable), 'a'..'e' desks (types -1..-5), '1'..'7' objects (types 1..7).</li>
 * </ul>
 * Spec files (all but text/*.txt) may hold blank lines and lines starting with '#'.
 */
public class DataGen {
    private static File src;
    private static File out;
    /** Pack name -> (entry name -> bytes), written once everything is generated. */
    private static final Map<String, Map<String, byte[]>> packs = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        src = new File(args[0]);
        out = new File(args[1]);
        out.mkdirs();
        texts();
        images();
        skin();
        sprites();
        maps();
        for (Map.Entry<String, Map<String, byte[]>> pack : packs.entrySet()) {
            writePack(pack.getKey(), pack.getValue());
        }
    }

    // ------------------------------------------------------------------ texts

    private static void texts() throws IOException {
        File[] files = new File(src, "text").listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            String name = f.getName();
            if (!name.endsWith(".txt")) {
                continue;
            }
            String content = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            if (content.endsWith("\n")) {
                content = content.substring(0, content.length() - 1);
            }
            String[] lines = content.split("\n", -1);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bytes);
            dos.writeShort(lines.length);
            for (String line : lines) {
                dos.writeUTF(line.replace("\r", "").replace("\\n", "\n"));
            }
            write(name.substring(0, name.length() - 4) + ".lng", bytes.toByteArray());
        }
    }

    // ------------------------------------------------------------------ images

    /** Line: TARGET CELLWxCELLH COLSxROWS FILL[,FILL...] [OUTLINE]; cell i uses fill i % n. */
    private static void images() throws IOException {
        for (String[] w : spec("images.txt")) {
            int[] cell = pair(w[1]);
            int[] grid = pair(w[2]);
            String[] fills = w[3].split(",");
            int outline = w.length > 4 ? rgb(w[4]) : -1;
            BufferedImage img = new BufferedImage(cell[0] * grid[0], cell[1] * grid[1], BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            for (int i = 0; i < grid[0] * grid[1]; i++) {
                int x = (i % grid[0]) * cell[0];
                int y = (i / grid[0]) * cell[1];
                box(g, x, y, cell[0], cell[1], rgb(fills[i % fills.length]), outline);
            }
            g.dispose();
            put(w[0], png(img));
        }
    }

    // ------------------------------------------------------------------ UI skin

    /** Line: INDEX W H SHAPE COLOUR [OUTLINE]; shapes fill, box (outline only), arrow (right). */
    private static void skin() throws IOException {
        List<String[]> tiles = spec("skin.txt");
        int[][] rects = new int[tiles.size()][];
        for (int i = 0; i < tiles.size(); i++) {
            if (Integer.parseInt(tiles.get(i)[0]) != i) {
                throw new IOException("skin.txt: tile " + i + " missing or out of order");
            }
            rects[i] = new int[] {0, 0, Integer.parseInt(tiles.get(i)[1]), Integer.parseInt(tiles.get(i)[2])};
        }
        int[] size = shelfPack(rects, 128);
        // Palette: 0 transparent, then every colour in order of first use.
        List<Integer> colours = new ArrayList<>();
        colours.add(0xff00ff);
        for (String[] t : tiles) {
            for (int k = 4; k < t.length; k++) {
                if (!colours.contains(rgb(t[k]))) {
                    colours.add(rgb(t[k]));
                }
            }
        }
        int n = colours.size();
        byte[] r = new byte[n], gr = new byte[n], b = new byte[n], a = new byte[n];
        for (int i = 0; i < n; i++) {
            r[i] = (byte) (colours.get(i) >> 16);
            gr[i] = (byte) (colours.get(i) >> 8);
            b[i] = (byte) (int) colours.get(i);
            a[i] = (byte) (i == 0 ? 0 : 255);
        }
        BufferedImage img = new BufferedImage(size[0], size[1], BufferedImage.TYPE_BYTE_INDEXED,
                new IndexColorModel(8, n, r, gr, b, a));
        Graphics2D g = img.createGraphics();
        for (int i = 0; i < tiles.size(); i++) {
            String[] t = tiles.get(i);
            int x = rects[i][0], y = rects[i][1], w = rects[i][2], h = rects[i][3];
            int colour = rgb(t[4]);
            int outline = t.length > 5 ? rgb(t[5]) : -1;
            if (t[3].equals("fill")) {
                box(g, x, y, w, h, colour, outline);
            } else if (t[3].equals("box")) {
                box(g, x, y, w, h, -1, colour);
            } else {
                g.setColor(new Color(colour));
                g.fillPolygon(new int[] {x, x + w, x}, new int[] {y, y + h / 2, y + h}, 3);
            }
        }
        g.dispose();
        put("1.pkg:1.pg", png(img));
        put("1.pkg:1.pdat", clipTable(rects));
    }

    // ------------------------------------------------------------------ sprite packs

    /**
     * Lines: "pack NAME" starts a pack; "frame W H RGB ROWS LEN [DX DY]" adds a clip and a frame
     * showing it (default anchor: bottom centre) and ROWS motion rows of LEN entries of that
     * frame; "frames COUNT W H ROWS LEN" adds COUNT such frames with colours of their own.
     */
    private static void sprites() throws IOException {
        String pack = null;
        List<int[]> frames = new ArrayList<>();  // w, h, rgb, dx, dy
        List<short[]> motions = new ArrayList<>();
        for (String[] w : spec("sprites.txt")) {
            if (w[0].equals("pack")) {
                writeSprites(pack, frames, motions);
                pack = w[1];
                frames.clear();
                motions.clear();
            } else if (w[0].equals("frame")) {
                int fw = Integer.parseInt(w[1]), fh = Integer.parseInt(w[2]);
                int dx = w.length > 7 ? Integer.parseInt(w[6]) : -fw / 2;
                int dy = w.length > 7 ? Integer.parseInt(w[7]) : -fh;
                addFrame(frames, motions, new int[] {fw, fh, rgb(w[3]), dx, dy}, Integer.parseInt(w[4]), Integer.parseInt(w[5]));
            } else {
                int count = Integer.parseInt(w[1]), fw = Integer.parseInt(w[2]), fh = Integer.parseInt(w[3]);
                for (int i = 0; i < count; i++) {
                    int colour = Color.HSBtoRGB(i / (float) count, 0.55f, 0.9f) & 0xffffff;
                    addFrame(frames, motions, new int[] {fw, fh, colour, -fw / 2, -fh}, Integer.parseInt(w[4]), Integer.parseInt(w[5]));
                }
            }
        }
        writeSprites(pack, frames, motions);
    }

    private static void addFrame(List<int[]> frames, List<short[]> motions, int[] frame, int rows, int len) {
        short[] motion = new short[len];
        java.util.Arrays.fill(motion, (short) frames.size());
        frames.add(frame);
        for (int i = 0; i < rows; i++) {
            motions.add(motion);
        }
    }

    private static void writeSprites(String pack, List<int[]> frames, List<short[]> motions) throws IOException {
        if (pack == null) {
            return;
        }
        int[][] rects = new int[frames.size()][];
        for (int i = 0; i < rects.length; i++) {
            rects[i] = new int[] {0, 0, frames.get(i)[0], frames.get(i)[1]};
        }
        int[] size = shelfPack(rects, 256);
        BufferedImage img = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        short[][] fdat = new short[frames.size()][];
        for (int i = 0; i < rects.length; i++) {
            int[] f = frames.get(i);
            box(g, rects[i][0], rects[i][1], f[0], f[1], f[2], new Color(f[2]).darker().darker().getRGB() & 0xffffff);
            fdat[i] = new short[] {(short) i, (short) f[3], (short) f[4], 0};
        }
        g.dispose();
        put(pack + ".pkg:" + pack + ".png", png(img));
        put(pack + ".pkg:" + pack + ".pdat", clipTable(rects));
        put(pack + ".pkg:" + pack + ".fdat", rows(fdat));
        put(pack + ".pkg:" + pack + ".mdat", rows(motions.toArray(new short[0][])));
    }

    // ------------------------------------------------------------------ maps

    private static void maps() throws IOException {
        File[] files = new File(src, "maps").listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            String name = f.getName();
            if (!name.endsWith(".txt")) {
                continue;
            }
            List<String> grid = new ArrayList<>();
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                if (line.length() > 0) {
                    grid.add(line);
                }
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bytes);
            dos.writeInt(grid.size());
            dos.writeInt(grid.get(0).length());
            dos.writeInt(0);
            for (String line : grid) {
                if (line.length() != grid.get(0).length()) {
                    throw new IOException(name + ": rows differ in length");
                }
                for (char c : line.toCharArray()) {
                    dos.writeShort(tile(c, name));
                }
            }
            write(name.substring(0, name.length() - 4) + ".dat", bytes.toByteArray());
        }
    }

    private static int tile(char c, String map) throws IOException {
        int sheetTile;
        int type;
        if (c == '.') {
            sheetTile = 1;
            type = 0;
        } else if (c == '#') {
            sheetTile = 2;
            type = 2;
        } else if (c == 'X') {
            sheetTile = 3;
            type = -6;
        } else if (c >= 'a' && c <= 'e') {
            sheetTile = 4;
            type = 'a' - c - 1;
        } else if (c >= '1' && c <= '7') {
            sheetTile = 4;
            type = c - '0';
        } else {
            throw new IOException(map + ": unknown tile '" + c + "'");
        }
        return sheetTile << 8 | (type == 0 ? 0 : type + 7);
    }

    // ------------------------------------------------------------------ helpers

    /** Reads a spec file as lists of words, skipping blank lines and '#' comments. */
    private static List<String[]> spec(String name) throws IOException {
        List<String[]> lines = new ArrayList<>();
        for (String line : Files.readAllLines(new File(src, name).toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.length() > 0 && !line.startsWith("#")) {
                lines.add(line.split("\\s+"));
            }
        }
        return lines;
    }

    private static int[] pair(String s) {
        String[] p = s.split("x");
        return new int[] {Integer.parseInt(p[0]), Integer.parseInt(p[1])};
    }

    private static int rgb(String hex) {
        return Integer.parseInt(hex, 16);
    }

    /** Fills a rectangle (fill -1: none) and draws a 1-pixel outline inside it (outline -1: none). */
    private static void box(Graphics2D g, int x, int y, int w, int h, int fill, int outline) {
        if (fill >= 0) {
            g.setColor(new Color(fill));
            g.fillRect(x, y, w, h);
        }
        if (outline >= 0) {
            g.setColor(new Color(outline));
            g.drawRect(x, y, w - 1, h - 1);
        }
    }

    /** Places the rects (w, h in [2], [3]) in rows of the given width; returns the sheet size. */
    private static int[] shelfPack(int[][] rects, int width) {
        int x = 0, y = 0, rowHeight = 0, maxWidth = 1;
        for (int[] r : rects) {
            if (x > 0 && x + r[2] > width) {
                x = 0;
                y += rowHeight;
                rowHeight = 0;
            }
            r[0] = x;
            r[1] = y;
            x += r[2];
            rowHeight = Math.max(rowHeight, r[3]);
            maxWidth = Math.max(maxWidth, x);
        }
        return new int[] {maxWidth, Math.max(1, y + rowHeight)};
    }

    /** short n, then n shorts: x, y, w, h of every rect. */
    private static byte[] clipTable(int[][] rects) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bytes);
        dos.writeShort(rects.length * 4);
        for (int[] r : rects) {
            for (int v : r) {
                dos.writeShort(v);
            }
        }
        return bytes.toByteArray();
    }

    /** short rows, then per row short len + len shorts. */
    private static byte[] rows(short[][] table) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bytes);
        dos.writeShort(table.length);
        for (short[] row : table) {
            dos.writeShort(row.length);
            for (short v : row) {
                dos.writeShort(v);
            }
        }
        return bytes.toByteArray();
    }

    private static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        return bytes.toByteArray();
    }

    /** "PACK.pkg:ENTRY" goes into a pack, anything else is written as a file. */
    private static void put(String target, byte[] data) throws IOException {
        int colon = target.indexOf(':');
        if (colon < 0) {
            write(target, data);
        } else {
            packs.computeIfAbsent(target.substring(0, colon), k -> new LinkedHashMap<>()).put(target.substring(colon + 1), data);
        }
    }

    /** short n, then n x (UTF name, int len, len bytes). */
    private static void writePack(String name, Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bytes);
        dos.writeShort(entries.size());
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            dos.writeUTF(e.getKey());
            dos.writeInt(e.getValue().length);
            dos.write(e.getValue());
        }
        write(name, bytes.toByteArray());
    }

    private static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(new File(out, name))) {
            fos.write(data);
        }
    }
}
