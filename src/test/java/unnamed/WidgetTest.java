/*
 * Unit tests that build widgets directly on one device started for the class and drive them one
 * simulated frame at a time: press puts a single key bit into the static GameScreen.eventFlags,
 * and the widget's handleKeys, updateCurrent or paint call reads it. The asserts then check focus
 * links, ScrollText paging, the radio behaviour of checkboxes in one WidgetGroup, ListTable row
 * selection and growth, the StatusOverlay banner fade, TextInputField entry, tiled bar painting
 * and the help focus. Static state is shared between tests, so key flags are cleared after each
 * test and UiPainter.images is put back in a finally block.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Focus links, ScrollText paging, the Checkbox radio pair, ListTable selection and the place banner. */
public class WidgetTest {
    /**
     * Direction indices: linkTo and navigate take them, and they index enabledDirections.
     */
    private static final byte UP = 2, DOWN = 3;

    /**
     * Runs once before all tests, so every test shares the one device that UtilTest.startDevice
     * sets up.
     */
    @BeforeClass
    public static void setUp() throws Exception {
        UtilTest.startDevice();
    }

    /**
     * Runs after every test, so a bit left by press cannot act on the next test.
     */
    @After
    public void noKeys() {
        GameScreen.clearFlags();
    }

    /** One frame in which the given key bit was pressed. */
    private static void press(int bit) {
        // Clears the flags before assigning, so only the given bit counts for this frame.
        GameScreen.clearFlags();
        GameScreen.eventFlags = bit;
    }

    @Test
    public void navigateFollowsLinksAndMovesTheFocus() {
        Checkbox name = new Checkbox("a", 0, 0), password = new Checkbox("b", 0, 20), login = new Checkbox("c", 0, 40);
        // The true flag makes the link work both ways, so password.navigate(UP) returns name
        // further down; after the false link, login.navigate(UP) returns login itself.
        name.linkTo(password, DOWN, true);
        password.linkTo(login, DOWN, false);
        name.setActive(true);

        // A successful move passes the active flag from the old widget to the new one.
        assertSame(password, name.navigate(DOWN));
        assertFalse(name.active);
        assertTrue(password.active);
        assertSame(name, password.navigate(UP));
        // With no link in that direction, navigate returns the same widget and leaves it active.
        assertSame(name, name.navigate(UP));
        assertTrue(name.active);
        assertSame(login, password.navigate(DOWN));
        assertSame(login, login.navigate(UP));
    }

    @Test
    public void arrowKeysMoveTheGroupFocusOnlyWhereTheWidgetAllows() {
        Checkbox top = new Checkbox("a", 0, 0), bottom = new Checkbox("b", 0, 20);
        top.linkTo(bottom, DOWN, true);
        // Sets the group's static focus directly; updateCurrent then moves it by the frame's key
        // bit.
        WidgetGroup.current = top;
        press(16384);
        WidgetGroup.updateCurrent();
        assertSame(bottom, WidgetGroup.current);

        // UP is switched off on bottom only, so the back link from linkTo exists but the up key is
        // ignored and the focus stays.
        bottom.enabledDirections[UP] = false;
        press(8192);
        WidgetGroup.updateCurrent();
        assertSame(bottom, WidgetGroup.current);
    }

    @Test
    public void scrollTextPagesLineByLineAndStopsAtTheEnds() {
        // Two lines fit: a line takes the font height plus the 5 px gap, the box 4 px of margin.
        int twoLines = 2 * (Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() + 5) - 1;
        // Four lines with two visible: the first shown line runs from 0 to 4 − 2 = 2, so exactly
        // two scrollDown calls succeed and currentLine ends at 2.
        ScrollText text = new ScrollText(0, 0, 100, twoLines, 4, false, (byte) 5, "1\n2\n3\n4");
        assertFalse(text.scrollUp());
        assertTrue(text.scrollDown());
        assertTrue(text.scrollDown());
        assertFalse(text.scrollDown());
        assertEquals(2, text.currentLine);
        assertTrue(text.scrollUp());

        ScrollText single = new ScrollText(0, 0, 100, twoLines, 1, "1\n2\n3\n4");
        single.scrollDown();
        single.scrollDown();
        single.addText("5\n6\n7");
        assertEquals(0, single.currentLine);
        assertTrue(single.scrollDown());
        assertFalse("only the last text's three lines are kept", single.scrollDown());
    }

    @Test
    public void selectingOneCheckboxUnchecksTheOtherOfItsGroup() {
        WidgetGroup gender = new WidgetGroup();
        Checkbox male = new Checkbox("男", 0, 0), female = new Checkbox("女", 40, 0);
        // Both boxes in one group act as a radio pair: selecting either one unchecks the other, in
        // both orders.
        gender.addChild(male);
        gender.addChild(female);
        male.select();
        female.select();
        assertTrue(female.checked);
        assertFalse(male.checked);
        male.select();
        assertTrue(male.checked);
        assertFalse(female.checked);
    }

    @Test
    public void upAndDownMoveTheSelectedRowWithinTheRows() {
        ListTable table = new ListTable(0, 0, 100, 60, 1, null, null);
        table.setRowStrings(0, new String[] {"a", "b", "c"});
        press(16384);
        // The flags stay set between calls, so each handleKeys call moves one row: 0→1→2, and
        // further calls hold at the last row, 2.
        table.handleKeys();
        assertEquals(1, table.selectedRow);
        table.handleKeys();
        table.handleKeys();
        assertEquals(2, table.selectedRow);
        press(8192);
        // Up steps back the same way and holds at row 0.
        table.handleKeys();
        assertEquals(1, table.selectedRow);
        table.handleKeys();
        table.handleKeys();
        assertEquals(0, table.selectedRow);

        table.setRowStrings(0, new String[0]); // an empty refresh: DOWN stays on row 0
        press(16384);
        table.handleKeys();
        assertEquals(0, table.selectedRow);
    }

    @Test
    public void placeBannerAndMailMarkEndByThemselves() {
        GameScreen.fonts = new Font[] {Font.getDefaultFont(), Font.getDefaultFont()};
        StatusOverlay.renderMessageImage("家");
        StatusOverlay.fadeActive = true;
        Graphics g = Image.createImage(176, 208).getGraphics();
        // Paints at most 200 frames and stops early once the message image is dropped and the fade
        // has ended, so the asserts show both end without any call that clears them.
        for (int frame = 0; frame < 200 && (StatusOverlay.messagePixels != null || StatusOverlay.fadeActive); frame++) {
            StatusOverlay.paint(g);
        }
        assertNull(StatusOverlay.messagePixels);
        assertFalse(StatusOverlay.fadeActive);
    }

    @Test
    public void setCellGrowsTheTableToTakeTheRow() {
        ListTable table = new ListTable(0, 0, 100, 60, 1, null, null);
        // Setting rows 1 and 3 of an empty table gives 4 rows, which is the highest index plus
        // one.
        table.setCell("b", 1, 0);
        table.setCell("d", 3, 0);
        assertEquals(4, table.getRowCount());
        assertEquals("b", table.getCell(1, 0));
        assertEquals("d", table.getCell(3, 0));
    }

    @Test
    public void textFieldsKeepTheirMaxLengthAndCommitAPendingLetterBeforeTheCursorMoves() {
        Graphics g = Image.createImage(176, 208).getGraphics();
        TextInputField title = new TextInputField(0, 0, 12, 15, "");
        title.setText("abcdefghij");
        // Ten letters are set first, so one key-2 press read by the paint below makes an eleventh,
        // within the limit of 15.
        title.setActive(true);
        press(4); // key 2
        title.paint(g);
        assertEquals("a title of 15 takes an eleventh letter", "abcdefghija", title.text);

        TextInputField field = new TextInputField(0, 0, 10, 16, false, (byte) 0);
        field.setActive(true);
        press(4); // key 2: "a"
        field.paint(g);
        press(8); // key 3: "d", still pending
        field.paint(g);
        press(32768); // left, to between "a" and "d"
        field.paint(g);
        // Moves the recorded key time 200 ms back; the expected "add" shows that the press inserts
        // a new "d" at the cursor after the left move and does not cycle the committed one.
        field.lastKeyTime -= 200; // key 3 again 200 ms later
        press(8);
        field.paint(g);
        assertEquals("add", field.text);
    }

    @Test
    public void fillTilesNarrowerThanTheHeaderCoverTheWholeBox() {
        // The static skin is saved here and put back in finally, so later tests still paint with
        // the real images.
        Image[] skin = UiPainter.images;
        Image header = Image.createImage(16, 16), fill = Image.createImage(8, 8);
        Graphics fillGraphics = fill.getGraphics();
        fillGraphics.setColor(0xFF0000);
        fillGraphics.fillRect(0, 0, 8, 8);
        // The 8 px red fill at index 3 is half the width of the 16 px header images.
        UiPainter.images = new Image[] {header, header, header, fill};
        try {
            Image box = Image.createImage(176, 208);
            UiPainter.drawTiledBar(box.getGraphics(), 10, 10, 50, 40, false, false);
            int[] pixel = new int[1];
            // Samples x 10+45 = 55, near the right edge of the 50 px box, and y 30, 4 px under the
            // 16 px header; red there means the fill tile was repeated across the box and not
            // drawn once.
            box.getRGB(pixel, 0, 1, 10 + 45, 10 + 16 + 4, 1, 1);
            // The mask drops the alpha byte that getRGB returns.
            assertEquals(0xFF0000, pixel[0] & 0xFFFFFF);
        } finally {
            UiPainter.images = skin;
        }
    }

    @Test
    public void quickHelpShownAtANestedTopicFocusesThatTopic() {
        // Reads the private static focused field with the reflection helper of WorldJobsTest.
        Object topic = HelpNode.show("5.2");
        assertSame(topic, WorldJobsTest.staticField(HelpNode.class, "focused"));
    }
}
