package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.LoginSequenceTest.DOWN;
import static unnamed.LoginSequenceTest.FIRE;
import static unnamed.LoginSequenceTest.RIGHT;
import static unnamed.LoginSequenceTest.RIGHT_SOFT;
import static unnamed.LoginSequenceTest.pressKey;
import static unnamed.LoginSequenceTest.scene;
import static unnamed.LoginSequenceTest.waitForForm;
import static unnamed.LoginSequenceTest.waitForMainMenu;
import static unnamed.LoginSequenceTest.waitForScreen;
import static unnamed.LoginSequenceTest.waitUntil;
import static unnamed.PlaceJobsTest.eventRow;
import static unnamed.PlaceJobsTest.walkTo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import vellavik.GameMidlet;

/**
 * Jobs of the world around home, driven with the phone's keys: settings, help, the in-game menu,
 * being logged out by a second log-in, the announcement at each log-in, the home door, the city's
 * buildings, the player list, travel, customer service and quick help. Every test starts at home.
 */
public class WorldJobsTest {

    /**
     * Runs once for the class; the later tests depend on the session and character it creates.
     */
    @BeforeClass
    public static void reachHome() throws Exception {
        LoginSequenceTest.startPhone();
        new LoginSequenceTest().registerLogInCreateCharacterAndReachHome();
        closeHomeDialogs();
    }

    @AfterClass
    public static void stopPhone() {
        LoginSequenceTest.stopPhone();
    }

    /**
     * A test that leaves the menu, a dialog or the announcement open makes the next test fail here
     * and not in its own steps.
     */
    @Before
    public void atHome() {
        waitForScreen(18, 30);
        waitUntil("home without dialogs", 20, () -> !MainCanvas.menuShown && !MainCanvas.isDialogShowing()
                && !announcementOpen());
    }

    @Test
    public void settingsChangeIsSaved() throws Exception {
        // Index 5 is the refuse-trades byte; 1 − before flips 0 to 1 and 1 to 0, so the check
        // holds only for those two values.
        byte before = Constants.settings[5];
        toggleRefuseTrades();
        assertEquals("refuse trades toggled", 1 - before, Constants.settings[5]);
        // Reads the saved "setup" record back, so this checks what was stored and not just the
        // value in memory.
        assertEquals("saved in RMS \"setup\"", 1 - before, Util.record(true, null, "setup")[5]);
        toggleRefuseTrades(); // put it back (the menu is open again after the settings)
        assertEquals(before, Util.record(true, null, "setup")[5]);
        // Closes the menu that is still open after the second toggle.
        pressKey(RIGHT_SOFT);
        waitUntil("the menu to close", 5, () -> !MainCanvas.menuShown);
    }

    @Test
    public void helpPageOpensFromTheInGameMenu() {
        openMenuItem(3);
        waitForScreen(7, 10);
        // The tab is read before '3' is pressed, so the wait only needs the index to go up by one
        // from wherever help opened.
        int tab = scene().menuPanel.selectedIndex;
        pressKey('3');
        waitUntil("the next help tab", 5, () -> scene().menuPanel.selectedIndex == tab + 1);
        // Leaving help goes back home with the menu still shown, so a second RIGHT_SOFT is needed
        // to close it.
        pressKey(RIGHT_SOFT);
        waitForScreen(18, 10);
        waitUntil("the menu to be back", 5, () -> MainCanvas.menuShown);
        pressKey(RIGHT_SOFT);
        waitUntil("the menu to close", 5, () -> !MainCanvas.menuShown);
    }

    @Test
    public void logInAgainReturnsToTheMainMenu() {
        // Counts log-outs already received, so the check needs only one more, whatever earlier
        // tests sent.
        int logouts = count("0/1");
        openMenuItem(1);
        waitForMainMenu();
        assertTrue("the server heard the log-out", count("0/1") > logouts);
        // Returns home so the next test's atHome condition holds.
        logInAgain();
    }

    @Test
    public void secondLogInElsewhereDisconnectsToTheMainMenu() throws Exception {
        logInFromAnotherPhone();
        waitForScreen(20, 45); // "logged in elsewhere" (the client hears it at its next poll)
        // Confirms the disconnect notice, which leads to the main menu.
        pressKey(FIRE);
        waitForMainMenu();
        logInAgain();
    }

    @Test
    public void homeDoorLeadsToTheCityAndBack() {
        goToCity();
        assertEquals("the city's scene is on", 1, GameSession.instance.stage);
        goHome();
    }

    @Test
    public void playerListOpensWithKey0AndCloses() {
        // Counting before key 0 lets the wait below ask only for one new list request.
        int asked = count("15/3");
        pressKey('0');
        waitForScreen(47, 20); // shown at once; the request goes out after
        waitUntil("the list asked of the server", 10, () -> count("15/3") > asked);
        assertEquals("no other player at home", 0, ((Vector<?>) field(PlayerList.instance, "players")).size());
        // the game prints what breaks a frame and goes on
        PrintStream err = System.err;
        // The game's error output is captured while FIRE acts on an empty list and is restored in
        // finally even if the press fails; any "Exception" text fails the test and is shown in the
        // message.
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        try {
            pressKey(FIRE);    // no row to open
        } finally {
            System.setErr(err);
        }
        assertFalse("the frame's fault: " + printed, printed.toString().contains("Exception"));
        pressKey(RIGHT_SOFT);
        waitForScreen(18, 10);
    }

    @Test
    public void travelTakesThePlayerToAnotherCity() {
        goToCity();
        // The trip is made twice; the first destination offered in the second city must lead back
        // to the starting city.
        int from = CityScreen.cityIndex;
        travelToFirstDestination();
        arriveFrom(from);
        int there = CityScreen.cityIndex;
        assertNotEquals("arrived in another city", from, there);
        travelToFirstDestination(); // back
        arriveFrom(there);
        assertEquals("back in the first city", from, CityScreen.cityIndex);
        goHome();
    }

    /** Waits for the trip and confirms what happened on the way (a wild battle needs a main pet). */
    static void arriveFrom(int city) {
        // The trip ends either on screen 24 at the top of the history or with the egg dialog
        // showing; FIRE closes the dialog before the wait for screen 24.
        waitUntil("the trip", 30, () -> CityScreen.cityIndex != city && !GameScreen.messageShown
                && (GameScreen.screenHistory[0] == 24 || EggDialog.getInstance().showing));
        if (EggDialog.getInstance().showing) {
            pressKey(FIRE);
        }
        waitForScreen(24, 30);
    }

    @Test
    public void feedbackReachesCustomerService() throws Exception {
        goToCity();
        useCityTile(34);
        // Confirms the feedback kind, then waits until a Form other than the kind form is on the
        // display.
        Form kind = waitForForm(10);
        LoginSequenceTest.fireCommand(kind, Command.OK);
        waitUntil("the text form", 10, () -> GameMidlet.instance.display.getCurrent() != kind
                && GameMidlet.instance.display.getCurrent() instanceof Form);
        Form text = (Form) GameMidlet.instance.display.getCurrent();
        LoginSequenceTest.textFields(text)[0].setString("Great game");
        LoginSequenceTest.fireCommand(text, Command.OK);
        waitUntil("the feedback to be sent", 20, () -> feedback().contains("Hero [1] Great game"));
        waitUntil("the canvas and the thank-you notice", 10, MainCanvas::isDialogShowing);
        pressKey(FIRE);
        waitUntil("the notice to close", 10, () -> !MainCanvas.isDialogShowing());
        goHome();
    }

    @Test
    public void quickHelpOpensWith9AndClosesWith9() throws Exception {
        pressKey('9');
        waitUntil("quick help", 5, WorldJobsTest::quickHelpOpen);
        pressKey('9');
        waitUntil("quick help to close", 5, () -> !quickHelpOpen());
    }

    // ---- steps ---------------------------------------------------------------------------------

    /** New player's tutorial and the announcement: confirmed until home is free. */
    static void closeHomeDialogs() {
        // The condition presses FIRE on each check that is still false, so waitUntil's polling
        // also confirms one dialog per check. It ends once the player is no longer new and the
        // announcement is closed.
        waitUntil("the tutorial and announcement to be confirmed", 90, () -> {
            if (!GameSession.instance.newPlayer && !announcementOpen()) {
                return true;
            }
            pressKey(FIRE);
            return false;
        });
    }

    static void openMenuItem(int index) {
        pressKey(RIGHT_SOFT);
        waitUntil("the in-game menu", 5, () -> MainCanvas.menuShown);
        // Index counts DOWN presses from the item the menu opens on.
        for (int i = 0; i < index; i++) {
            pressKey(DOWN);
        }
        pressKey(FIRE);
    }

    static void toggleRefuseTrades() {
        if (!MainCanvas.menuShown) {
            openMenuItem(2);
        } else {
            // After a toggle the menu stays open on "settings", so FIRE alone opens it again.
            pressKey(FIRE); // the menu stays on "settings"
        }
        waitForScreen(6, 10);
        // Moves down at most 8 rows until the focused widget has style 3; RIGHT flips it, and
        // RIGHT_SOFT saves and goes back home with the menu shown.
        for (int i = 0; i < 8 && WidgetGroup.current.style != 3; i++) {
            pressKey(DOWN);
        }
        assertEquals("the \"refuse trades\" row", 3, WidgetGroup.current.style);
        pressKey(RIGHT);
        pressKey(RIGHT_SOFT);
        waitForScreen(18, 10);
        waitUntil("the menu to be back", 5, () -> MainCanvas.menuShown);
    }

    /** From the main menu with the remembered account, back home, where the announcement shows. */
    static void logInAgain() {
        waitForMainMenu();
        // Main menu, log-in, then screens 11 and 14, each confirmed with FIRE, until home.
        pressKey(FIRE);
        LoginSequenceTest.pressLogIn();
        waitForScreen(11, 30);
        pressKey(FIRE);
        waitForScreen(14, 30);
        pressKey(FIRE);
        waitForScreen(18, 60);
        waitUntil("the announcement", 10, WorldJobsTest::announcementOpen);
        // The announcement text is held in pendingMessage while it is open and is empty once
        // closeHomeDialogs has confirmed it.
        assertEquals("欢迎来到游戏！", Counter.pendingMessage);
        closeHomeDialogs();
        assertEquals("", Counter.pendingMessage);
    }

    /** Through the home's door (the exit tile at the bottom), facing out. */
    static void goToCity() {
        PlaceJobsTest.leaveByExit(15, 7);
    }

    static void goHome() {
        useCityTile(18);
        waitForScreen(18, 20);
    }

    /** Walks onto the city's event tile of the type, arriving facing a way that triggers it; presses FIRE. */
    static void useCityTile(int type) {
        byte[] row = eventRow(type);
        walkTo(row[1], row[0], row[6]);
        pressKey(FIRE);
    }

    static void travelToFirstDestination() {
        useCityTile(10);
        // Waits for pendingState 1, the fare list; FIRE then takes its first entry.
        waitUntil("the fare list", 5, () -> MainCanvas.instance.city.pendingState == 1);
        pressKey(FIRE);
    }

    /** A second phone logs in with the same account (the stand-in then drops the first). */
    static void logInFromAnotherPhone() throws Exception {
        // The body is seven UTF strings; the packet puts an 8-byte header in front of them.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(body);
        for (String s : new String[] {"1.1.1", LoginSequenceTest.USER, LoginSequenceTest.PASSWORD, "l", "1", "", "0"}) {
            d.writeUTF(s);
        }
        byte[] payload = body.toByteArray();
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        // The length counts the 8 header bytes and is written high byte first, so a 50-byte
        // payload gives 58, sent as 0x00 0x3A; only the low 16 bits fit.
        int len = 8 + payload.length;
        packet.write(new byte[] {(byte) (len >> 8), (byte) len, 0x41, 0, 1, 0, 1, 0});
        packet.write(payload);
        StringBuilder hex = new StringBuilder();
        // Each byte becomes two lowercase hex digits (0x41 → "41") and is sent as the form field
        // data.
        for (byte b : packet.toByteArray()) {
            hex.append(String.format("%02x", b & 0xFF));
        }
        URL url = new URL("http://127.0.0.1:" + LoginSequenceTest.standIn.http.getAddress().getPort() + "/petbaby");
        HttpURLConnection c = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("data=" + hex + "&ct=1&ua=n7610").getBytes(StandardCharsets.ISO_8859_1));
        }
        // Requires status 200 and reads the whole body, so the exchange is complete before the
        // test waits for the disconnect.
        assertEquals(200, c.getResponseCode());
        c.getInputStream().readAllBytes();
    }

    // ---- what the client and the stand-in hold -------------------------------------------------

    static boolean announcementOpen() {
        return (Boolean) staticField(Counter.class, "messageOpen");
    }

    static boolean quickHelpOpen() {
        return (Boolean) staticField(HelpNode.class, "active");
    }

    /**
     * Any reflection failure becomes an AssertionError, so the test fails without having to
     * declare checked exceptions.
     */
    static Object staticField(Class<?> c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object field(Object o, String name) {
        try {
            // getDeclaredField on the runtime class finds only fields declared on that class
            // itself, not inherited ones.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int count(String packet) {
        int n = 0;
        // Counts exact matches in a snapshot of the received list.
        for (String s : received()) {
            n += s.equals(packet) ? 1 : 0;
        }
        return n;
    }

    @SuppressWarnings("unchecked")
    static List<String> received() {
        List<String> list = (List<String>) field(LoginSequenceTest.standIn.game, "received");
        // Copies while holding the list's monitor, so callers iterate a snapshot and not the live
        // list.
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    @SuppressWarnings("unchecked")
    static List<String> feedback() {
        Object game = field(LoginSequenceTest.standIn.game, "game");
        List<String> list = (List<String>) field(game, "feedback");
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    @Test
    public void eachActiveTaskShowsOnlyItsOwnGoalAndProgress() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Two tasks; task 1 has progress 0 and task 2 has progress 1, each with its own goal
        // string and a maximum of 5.
        out.writeInt(2);
        for (int id = 1; id <= 2; id++) {
            out.writeInt(id - 1);             // progress
            out.writeInt(id);
            out.writeByte(2);                 // a fetch task
            out.writeUTF("task" + id);
            out.writeUTF("bring it");
            out.writeUTF("goal" + id);
            out.writeInt(0);                  // the giver
            out.writeUTF("giver");
            out.writeInt(5);                  // max progress
            out.writeLong(10L);
            out.writeInt(0);
            out.writeInt(0);
            out.writeByte(0);
        }
        // Each status line must show only its own goal with its own progress, "goal1 0/5" and
        // "goal2 1/5"; the finally block sends four zero bytes, a task count of 0, even when an
        // assert fails.
        TaskManager.handlePacket(8, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        try {
            assertTrue(TaskManager.statusLines[0].contains("goal1 0/5"));
            assertTrue(TaskManager.statusLines[1].contains("goal2 1/5"));
            assertFalse(TaskManager.statusLines[1].contains("goal1"));
        } finally {
            // no tasks again, as the server has them
            TaskManager.handlePacket(8, new DataInputStream(new ByteArrayInputStream(new byte[4])));
        }
    }
}
