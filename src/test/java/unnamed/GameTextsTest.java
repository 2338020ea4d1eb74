/*
 * Writes small .lng resources and checks that GameTexts.readStrings returns their strings in
 * order, and null for a missing path or a corrupt file.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The .lng text files: short count, then count UTF strings. */
public class GameTextsTest {

    @BeforeClass
    public static void setUp() throws Exception {
        UtilTest.startDevice();
    }

    /**
     * Builds the file in memory with writeShort for the count and writeUTF for each text, the
     * layout readStrings parses.
     */
    private static byte[] lng(String... texts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(texts.length);
        for (String text : texts) {
            out.writeUTF(text);
        }
        return bytes.toByteArray();
    }

    @Test
    public void readStringsReadsTheFileAndGivesNullWhenMissingOrCorrupt() throws Exception {
        UtilTest.writeResource("textstest.lng", lng("返回", "确定"));
        assertArrayEquals(new String[] {"返回", "确定"}, GameTexts.readStrings("/textstest.lng"));

        assertNull(GameTexts.readStrings("/textstest-none.lng"));
        // One byte cannot hold the two-byte count, so the read fails and null is expected, not a
        // partial array.
        UtilTest.writeResource("textstest-bad.lng", new byte[] {0});
        assertNull(GameTexts.readStrings("/textstest-bad.lng"));
    }
}
