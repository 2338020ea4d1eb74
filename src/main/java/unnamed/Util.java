package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Shared helpers: resource and pack loading, sprite tables, record stores, drawing of sheet cells,
 * skin tiles and sprite frames, text wrapping, random numbers, timers and the server data table.
 * Every draw method skips a null image.
 */
public class Util {

    /** Transform values, the same as javax.microedition.lcdui.game.Sprite. */
    public static final int TRANS_NONE = 0;
    public static final int TRANS_MIRROR_ROT180 = 1;
    public static final int TRANS_MIRROR = 2;
    public static final int TRANS_ROT180 = 3;
    public static final int TRANS_ROT90 = 5;
    public static final int TRANS_ROT270 = 6;

    /** UI skin sheet (1.pg from /1.pkg); the tiles of drawTile are cut from it. */
    public static Image skinImage;

    /** The data table received from the server (1,4); it must hold 146 rows. */
    public static String[] tableData;

    /** Tile table of the skin: tile idx -> x, y, w, h at idx*4 .. idx*4+3. Loaded on first use. */
    private static short[] tileRects;

    private static final Random rand = new Random();

    private static final long[] timers = new long[8];

    // ---------------------------------------------------------------- loading

    public static Image loadImage(String path) {
        return GameTexts.loadImage(path);
    }

    /**
     * Decodes a PNG entry of a pack (or a plain resource when container is ""); null on failure.
     */
    public static Image loadImage(String container, String entry) {
        byte[] data = readBytes(container, entry);
        if (data == null) {
            return null;
        }
        try {
            return Image.createImage(data, 0, data.length);
        } catch (Exception ex) {
            log(new StringBuffer().append("Error: ").append(ex.getMessage()).append(" - ").append(container).append(":").append(entry).toString());
            return null;
        }
    }

    /**
     * Returns the bytes of an entry. Container "" means the plain resource "/"+entry; otherwise the
     * container is a pack: short n, then n x (UTF name, int len, len bytes). Null when missing.
     */
    public static byte[] readBytes(String container, String entry) {
        InputStream in = null;
        try {
            if (container == null || container.length() == 0) {
                in = Util.class.getResourceAsStream("/" + entry);
                if (in == null) {
                    return null;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            }
            in = Util.class.getResourceAsStream(container.startsWith("/") ? container : "/" + container);
            if (in == null) {
                return null;
            }
            DataInputStream dis = new DataInputStream(in);
            int count = dis.readShort();
            for (int i = 0; i < count; i++) {
                String name = dis.readUTF();
                int len = dis.readInt();
                if (name.equals(entry)) {
                    byte[] data = new byte[len];
                    dis.readFully(data);
                    return data;
                }
                skipFully(dis, len);
            }
        } catch (Exception ex) {
            log(new StringBuffer().append("Error: ").append(ex.getMessage()).append(" - ").append(container).append(":").append(entry).toString());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                }
            }
        }
        return null;
    }

    private static void skipFully(DataInputStream dis, int len) throws IOException {
        while (len > 0) {
            int n = (int) dis.skip(len);
            if (n <= 0) {
                dis.readByte();
                n = 1;
            }
            len -= n;
        }
    }

    /** Frame table (fdat): short rows, then per row short len + len shorts. */
    public static short[][] loadFrames(String container, String entry) {
        return readRows(readBytes(container, entry));
    }

    /** Motion table (mdat): same layout as the frame table; a row lists frame indices. */
    public static short[][] loadSequences(String container, String entry) {
        return readRows(readBytes(container, entry));
    }

    /** Clip table (pdat): short n, then n shorts. */
    public static short[] loadShortArray(String container, String entry) {
        byte[] data = readBytes(container, entry);
        if (data == null) {
            return null;
        }
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            short[] values = new short[dis.readShort()];
            for (int i = 0; i < values.length; i++) {
                values[i] = dis.readShort();
            }
            return values;
        } catch (IOException ex) {
            log("Error: " + entry);
            return null;
        }
    }

    private static short[][] readRows(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            short[][] rows = new short[dis.readShort()][];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = new short[dis.readShort()];
                for (int j = 0; j < rows[i].length; j++) {
                    rows[i][j] = dis.readShort();
                }
            }
            return rows;
        } catch (IOException ex) {
            log("Error: bad table");
            return null;
        }
    }

    // ---------------------------------------------------------------- record stores

    /**
     * Reads (read == true: returns the record or null) or replaces (returns data) the single record
     * of the record store with the given name.
     */
    public static byte[] record(boolean read, byte[] data, String name) {
        RecordStore store = null;
        try {
            if (read) {
                String[] names = RecordStore.listRecordStores();
                boolean found = false;
                for (int i = 0; names != null && i < names.length; i++) {
                    if (names[i].equals(name)) {
                        found = true;
                    }
                }
                if (!found) {
                    return null;
                }
                store = RecordStore.openRecordStore(name, false);
                if (store.getNumRecords() == 0) {
                    return null;
                }
                RecordEnumeration records = store.enumerateRecords(null, null, false);
                int id = records.nextRecordId();
                records.destroy();
                return store.getRecord(id);
            }
            store = RecordStore.openRecordStore(name, true);
            if (data == null) {
                data = new byte[0];
            }
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                RecordEnumeration records = store.enumerateRecords(null, null, false);
                int id = records.nextRecordId();
                records.destroy();
                store.setRecord(id, data, 0, data.length);
            }
            return data;
        } catch (Exception ex) {
            log(new StringBuffer().append("Error: record ").append(name).append(" ").append(ex.toString()).toString());
            return null;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ex) {
                }
            }
        }
    }

    // ---------------------------------------------------------------- drawing

    /**
     * Draws one sprite frame: groups of 4 (clipIndex, dx, dy, transform) relative to (x, y); clips
     * come from parts as groups of 4 (x, y, w, h) on the sheet. flip mirrors the frame around x.
     */
    public static void drawSprite(Graphics g, Image sheet, short[] frame, short[] parts, int x, int y, int anchor, boolean flip) {
        if (sheet == null || frame == null || parts == null) {
            return;
        }
        for (int i = 0; i + 3 < frame.length; i += 4) {
            int clip = frame[i] * 4;
            int w = parts[clip + 2];
            int h = parts[clip + 3];
            int transform = frame[i + 3];
            int px = x + frame[i + 1];
            if (flip) {
                int shownWidth = transform >= 4 ? h : w;
                px = x - frame[i + 1] - shownWidth;
                // mirroring the output toggles the horizontal flip of the transform
                transform = transform >= 4 ? transform ^ 1 : transform ^ 2;
            }
            g.drawRegion(sheet, parts[clip], parts[clip + 1], w, h, transform, px, y + frame[i + 2], anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
        }
    }

    /** Draws cell index of the given row of a sheet of equal cells, top-left at (x, y). */
    public static void drawCell(Graphics g, Image sheet, int cellW, int cellH, int row, int index, int x, int y, int transform) {
        drawRegion(g, sheet, index * cellW, row * cellH, cellW, cellH, x, y, transform);
    }

    /** MIDP drawRegion order; the region is placed with its top-left corner at (x, y). */
    public static void drawRegion(Graphics g, Image image, int sx, int sy, int w, int h, int x, int y, int transform) {
        if (image == null) {
            return;
        }
        g.drawRegion(image, sx, sy, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws a region of an image at (x, y) with the given anchor. */
    public static void drawImageRegion(Graphics g, Image image, int x, int y, int sx, int sy, int w, int h, int anchor) {
        if (image == null) {
            return;
        }
        g.drawRegion(image, sx, sy, w, h, TRANS_NONE, x, y, anchor);
    }

    /** Draws tile idx of the UI skin. */
    public static void drawTile(Graphics g, int idx, int x, int y, int anchor) {
        drawTile(g, idx, x, y, anchor, TRANS_NONE);
    }

    /** Draws tile idx of the UI skin with a transform. */
    public static void drawTile(Graphics g, int idx, int x, int y, int anchor, int transform) {
        short[] rects = getTileRects();
        Image sheet = getSkin();
        if (sheet == null || rects == null || idx * 4 + 3 >= rects.length) {
            return;
        }
        int i = idx * 4;
        g.drawRegion(sheet, rects[i], rects[i + 1], rects[i + 2], rects[i + 3], transform, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    /** Cuts tile idx out of a skin sheet (null: the skin, loaded if needed) as an image of its own. */
    public static Image cutTile(int idx, Image sheet) {
        short[] rects = getTileRects();
        if (sheet == null) {
            sheet = getSkin();
        }
        if (sheet == null || rects == null || idx * 4 + 3 >= rects.length) {
            return null;
        }
        int i = idx * 4;
        return Image.createImage(sheet, rects[i], rects[i + 1], rects[i + 2], rects[i + 3], TRANS_NONE);
    }

    /** The skin in the current palette; loaded on first use (the settings screen reloads it). */
    private static Image getSkin() {
        if (skinImage == null && Constants.settings != null) {
            try {
                skinImage = Constants.loadRecoloredImage("/1.pkg", "1.pg", LabelPanel.palettes[0], LabelPanel.palettes[Constants.settings[1]], 5);
            } catch (Exception ex) {
                log("Error: /1.pkg");
            }
        }
        return skinImage;
    }

    private static short[] getTileRects() {
        if (tileRects == null) {
            tileRects = loadShortArray("/1.pkg", "1.pdat");
        }
        return tileRects;
    }

    /** White text with a black outline, centred on x at top y. */
    public static void drawText(int x, int y, Graphics g, String s) {
        drawText(x, y, g, s, Graphics.HCENTER | Graphics.TOP);
    }

    /** White text with a black outline; an anchor without a vertical part is taken as TOP. */
    public static void drawText(int x, int y, Graphics g, String s, int anchor) {
        if (anchor != 0 && (anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
        }
        UiPainter.drawText(g, s, x, y, 0xffffff, 0, anchor);
    }

    /** Splits text into lines no wider than width; '\n' also breaks a line. */
    public static String[] wrapText(String text, int width, Font font) {
        Vector lines = new Vector();
        if (text != null) {
            int start = 0;
            int len = text.length();
            while (start < len) {
                int end = start;
                int lineWidth = 0;
                while (end < len && text.charAt(end) != '\n') {
                    int w = font.charWidth(text.charAt(end));
                    if (lineWidth + w > width && end > start) {
                        break;
                    }
                    lineWidth += w;
                    end++;
                }
                lines.addElement(text.substring(start, end));
                start = end;
                if (start < len && text.charAt(start) == '\n') {
                    start++;
                }
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Fills a rectangle with an ARGB colour, blending by its alpha. */
    public static void fillRectAlpha(Graphics g, int x, int y, int w, int h, int argb) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] row = new int[w];
        for (int i = 0; i < w; i++) {
            row[i] = argb;
        }
        for (int j = 0; j < h; j++) {
            g.drawRGB(row, 0, w, x, y + j, w, 1, true);
        }
    }

    // ---------------------------------------------------------------- misc

    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /** A non-negative random int. */
    public static int random() {
        return rand.nextInt() >>> 1;
    }

    /** Sorts rows ascending by the value in column col. */
    public static void sortByColumn(int[][] rows, int col) {
        for (int i = 1; i < rows.length; i++) {
            int[] row = rows[i];
            int j = i - 1;
            while (j >= 0 && rows[j][col] > row[col]) {
                rows[j + 1] = rows[j];
                j--;
            }
            rows[j + 1] = row;
        }
    }

    /** True when at least delay has passed on the caller's clock since resetTimer(slot, ...). */
    public static boolean isTimerReady(int slot, long now, long delay) {
        return now - timers[slot] >= delay;
    }

    public static void resetTimer(int slot, long now) {
        timers[slot] = now;
    }

    public static void log(String message) {
        System.out.println(message);
    }

    /** Stops the sound that is playing, before a new one starts. */
    public static void stopSound() {
        SoundManager.getInstance().stop();
    }

    // ---------------------------------------------------------------- server data table

    /** Reads the data table blob: int n, then n UTF strings. */
    public static String[] readTable(DataInputStream dis) {
        try {
            String[] rows = new String[dis.readInt()];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = dis.readUTF();
            }
            return rows;
        } catch (IOException ex) {
            log("Error: data table");
            return new String[0];
        }
    }

    public static void applyTable(String[] table) {
        tableData = table;
    }

    /** Number of rows of the data table (146 when it is complete). */
    public static int getTableRowCount() {
        return tableData == null ? 0 : tableData.length;
    }
}
