/*
 * Checks that each .lng text table named here loads through GameTexts.readStrings and holds at
 * least a set number of strings; the device is started once before the test.
 */
package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The generated text tables load and hold every entry the code indexes. */
public class DataTablesTest {

    @BeforeClass
    public static void setUp() throws Exception {
        UtilTest.startDevice();
    }

    @Test
    public void everyTextTableLoadsWithTheEntriesTheCodeIndexes() {
        // Each pair is a table name, read from the resource "/name.lng", and the smallest string
        // count accepted, so a longer table still passes.
        Object[][] tables = {
            {"menu", 103}, {"friend", 73}, {"playcenter", 50}, {"mission", 25}, {"room", 15},
            {"trainCenter", 22}, {"pkCenter", 102}, {"combatRoom", 22}, {"home", 140}, {"shop", 62},
            {"chat_playerlist", 34}, {"button", 30}, {"hint", 1}, {"quickhelp", 1},
        };
        for (Object[] table : tables) {
            String[] texts = GameTexts.readStrings("/" + table[0] + ".lng");
            assertNotNull((String) table[0], texts);
            assertTrue(table[0] + " has " + texts.length, texts.length >= (Integer) table[1]);
        }
    }
}
