/*
 * Tests Util's record-store access, its lookup of named entries in resource packs and its loading
 * of the server data table. The tests run under MicroEmulator with a headless J2SE device and an
 * in-memory RMS, set up by startDevice, which other test classes can also call. Pack files are
 * built in memory with DataOutputStream and written into the test class-path directory so Util can
 * load them as resources.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/** Record stores, packs and the server data table (Util). */
public class UtilTest {

    /**
     * MicroEmulator's J2SE device (fonts, images, key codes) and an in-memory RMS, set up once per
     * JVM unless another test already did it; then the game texts, which the scenes need.
     */
    static synchronized void startDevice() throws IOException {
        // Each part is installed only if missing, so the first caller in the JVM sets it up and
        // later callers reuse it; synchronized keeps two callers from both installing it.
        if (DeviceFactory.getDevice() == null) {
            // The context gives a display with no UI, with J2SE input, display and fonts, and
            // loads resources from the test class path; platform requests always return false.
            EmulatorContext context = new EmulatorContext() {
                final DisplayComponent display = new NoUiDisplayComponent();
                final InputMethod input = new J2SEInputMethod();
                final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                final FontManager fonts = new J2SEFontManager();
                public DisplayComponent getDisplayComponent() { return display; }
                public InputMethod getDeviceInputMethod() { return input; }
                public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
                public FontManager getDeviceFontManager() { return fonts; }
                public InputStream getResourceAsStream(String name) { return UtilTest.class.getResourceAsStream(name); }
                public boolean platformRequest(String url) { return false; }
            };
            DeviceFactory.setDevice(DeviceImpl.create(context, UtilTest.class.getClassLoader(),
                    DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        }
        if (MIDletBridge.getMicroEmulator() == null) {
            // The record stores live in memory, so the stores these tests write exist only for
            // this JVM. checkPermission returns 1 for every permission, and getAppProperty returns
            // null for every key.
            final RecordStoreManager rms = new MemoryRecordStoreManager();
            MIDletBridge.setMicroEmulator(new MicroEmulator() {
                public RecordStoreManager getRecordStoreManager() { return rms; }
                public Launcher getLauncher() { return null; }
                public String getAppProperty(String key) { return null; }
                public InputStream getResourceAsStream(String name) { return UtilTest.class.getResourceAsStream(name); }
                public void notifyDestroyed(MIDletContext c) { }
                public void destroyMIDletContext(MIDletContext c) { }
                public int checkPermission(String permission) { return 1; }
                public boolean platformRequest(String url) { return false; }
            });
        }
        // The game texts and fonts are loaded once, each guarded by its own null check.
        if (GameTexts.menuTexts == null) {
            GameTexts.loadAllTexts();
        }
        if (GameScreen.fonts == null) {
            GameScreen.initFonts();
        }
    }

    /** Puts a resource file on the test class path, where Util finds "/" + name. */
    static void writeResource(String name, byte[] data) throws Exception {
        // Writes into the directory the test classes load from, so "/" + name resolves as a
        // resource; this expects the code source to be a directory and not a jar.
        File file = new File(new File(UtilTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()), name);
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    @BeforeClass
    public static void setUp() throws Exception {
        startDevice();
    }

    @Test
    public void recordReplacesTheSingleRecordAndMissingStoreIsNull() throws Exception {
        // record with true reads the store and with false writes it; reading a store that does not
        // exist returns null.
        assertNull(Util.record(true, null, "utiltest-missing"));
        Util.record(false, new byte[] {1, 2, 3}, "utiltest-store");
        assertArrayEquals(new byte[] {1, 2, 3}, Util.record(true, null, "utiltest-store"));
        // A second write replaces the contents, and the record count below shows the store still
        // holds exactly one record.
        Util.record(false, new byte[] {9}, "utiltest-store");
        assertArrayEquals(new byte[] {9}, Util.record(true, null, "utiltest-store"));
        RecordStore store = RecordStore.openRecordStore("utiltest-store", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
    }

    @Test
    public void packEntriesAreFoundByNameAndMissingOnesAreNull() throws Exception {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        DataOutputStream f = new DataOutputStream(frames);
        // The frames data is a short row count, then each row's length and its shorts: row 0 is
        // {7, -3} and row 1 is {5}.
        f.writeShort(2);
        f.writeShort(2); f.writeShort(7); f.writeShort(-3);
        f.writeShort(1); f.writeShort(5);
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(pack);
        // The pack is a short entry count, then for each entry its UTF name, an int length and
        // that many bytes.
        out.writeShort(3);
        out.writeUTF("a.bin"); out.writeInt(3); out.write(new byte[] {1, 2, 3});
        out.writeUTF("b.bin"); out.writeInt(2); out.write(new byte[] {4, 5});
        out.writeUTF("s.fdat"); out.writeInt(frames.size()); out.write(frames.toByteArray());
        writeResource("utiltest.pkg", pack.toByteArray());

        assertArrayEquals(new byte[] {4, 5}, Util.readBytes("utiltest.pkg", "b.bin"));
        short[][] rows = Util.loadFrames("/utiltest.pkg", "s.fdat");
        assertArrayEquals(new short[] {7, -3}, rows[0]);
        assertArrayEquals(new short[] {5}, rows[1]);
        // An unknown entry in an existing pack and any entry in a missing pack both give null.
        assertNull(Util.readBytes("utiltest.pkg", "c.bin"));
        assertNull(Util.readBytes("utiltest-none.pkg", "a.bin"));
        // Container "" is the plain resource itself.
        assertArrayEquals(pack.toByteArray(), Util.readBytes("", "utiltest.pkg"));
    }

    @Test
    public void dataTableNeeds146RowsAndATruncatedOneIsEmpty() throws IOException {
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(blob);
        // The table is an int count followed by that many UTF strings.
        out.writeInt(146);
        for (int i = 0; i < 146; i++) {
            out.writeUTF("row" + i);
        }
        byte[] bytes = blob.toByteArray();
        Util.applyTable(Util.readTable(new DataInputStream(new ByteArrayInputStream(bytes))));
        assertEquals(146, Util.getTableRowCount());
        assertEquals("row145", Util.tableData[145]);

        // Constants compares tableData.length with 146, so a bad table must still be an array.
        Util.applyTable(Util.readTable(new DataInputStream(new ByteArrayInputStream(bytes, 0, bytes.length - 3))));
        assertEquals(0, Util.tableData.length);
    }
}
