package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import standin.StandIn;
import vellavik.GameMidlet;

/**
 * Runs the client in MicroEmulator (headless, in this JVM) against the stand-in servers and walks
 * the way into the game as a person does, with the phone's keys: register an account, log in,
 * choose the server, create a character and arrive at home (screen 18); then change the password.
 * The tests share the phone: the way in runs first (by name), a later test goes on from home.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginSequenceTest {

    // Key codes of MicroEmulator's default phone.
    static final int DOWN = -2, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8;

    static final String USER = "tester01";
    static final String PASSWORD = "secret99";
    static final String NICKNAME = "Hero";

    static StandIn standIn;

    @BeforeClass
    public static void startPhone() throws IOException {
        System.setProperty("java.awt.headless", "true");
        standIn = new StandIn(0);
        // All HTTP of the client, to whatever address the code names, goes to the stand-ins.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(standIn.http.getAddress().getPort()));
        System.setProperty("http.nonProxyHosts", "");
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", writeJad().getPath(),
                "vellavik.GameMidlet"});
    }

    @AfterClass
    public static void stopPhone() {
        if (GameMidlet.instance != null) {
            GameMidlet.instance.destroyApp(true);
        }
        standIn.http.stop(0);
    }

    @Test
    public void registerLogInCreateCharacterAndReachHome() throws Exception {
        waitForScreen(1, 20);  // logo
        waitForScreen(90, 20); // loading bar
        waitForScreen(2, 120); // "sound?"
        pressKey(RIGHT_SOFT);  // no sound
        waitForMainMenu();

        pressKey(DOWN);        // "register"
        pressKey(FIRE);
        waitForScreen(5, 10);
        typeText(USER);
        pressKey(DOWN);
        typeText(PASSWORD);
        pressKey(DOWN);
        typeText(PASSWORD);
        pressKey(DOWN);        // the OK button
        pressKey(FIRE);
        waitForScreen(20, 30); // "registered"
        pressKey(FIRE);
        waitForMainMenu();

        pressKey(FIRE);        // "log in"
        waitForScreen(4, 10);
        assertEquals("the phone remembers the new account", USER, scene().nameField.text);
        pressKey(DOWN);        // password
        pressKey(DOWN);        // "remember"
        pressKey(DOWN);        // the OK button
        pressKey(FIRE);
        waitForScreen(11, 30); // "enter the game?"
        pressKey(FIRE);        // yes
        waitForScreen(14, 30); // server list
        pressKey(FIRE);        // the first server
        waitForScreen(15, 30); // a new player: gender, face, birthday

        pressKey(FIRE);        // male
        pressKey(RIGHT);       // the second face
        pressKey(DOWN);        // birth year
        for (int i = 0; i < 4; i++) {
            pressKey(CLEAR);
        }
        typeText("1990");
        pressKey(DOWN);        // "next"
        pressKey(FIRE);
        Form form = waitForForm(10); // screen 16: nickname and signature on the phone's own form
        textFields(form)[0].setString(NICKNAME);
        textFields(form)[1].setString("Hello");
        fireCommand(form, Command.OK);
        waitForScreen(17, 10); // review
        pressKey(FIRE);        // submit
        waitForScreen(18, 60); // home

        assertEquals(NICKNAME, GameSession.instance.nickname);
    }

    @Test
    public void theChangedPasswordLogsInAndTheOldIsRefused() throws Exception {
        if (GameScreen.screenHistory[0] != 18) {
            registerLogInCreateCharacterAndReachHome(); // run alone: the way in first
        }
        WorldJobsTest.closeHomeDialogs();
        WorldJobsTest.openMenuItem(1); // "log in again"
        waitForMainMenu();
        pressKey(FIRE);
        pressLogIn();                  // the remembered account
        waitForScreen(11, 30);
        pressKey(RIGHT);               // "change password"
        pressKey(FIRE);
        waitForScreen(13, 10);
        typeText(PASSWORD);
        pressKey(DOWN);
        typeText("newpass42");
        pressKey(DOWN);
        typeText("newpass42");
        pressKey(DOWN);                // the OK button
        pressKey(FIRE);
        waitForScreen(20, 30);         // "password changed"
        pressKey(FIRE);
        waitForScreen(11, 10);

        pressKey(RIGHT_SOFT);          // the log-in, with the old password remembered
        pressLogIn();
        waitForScreen(20, 30);         // "wrong password"
        pressKey(FIRE);
        waitForScreen(4, 10);
        pressKey(DOWN);                // password
        for (int i = 0; i < PASSWORD.length(); i++) {
            pressKey(CLEAR);
        }
        typeText("newpass42");
        pressKey(DOWN);
        pressKey(DOWN);
        pressKey(FIRE);
        waitForScreen(11, 30);
    }

    @Test
    public void unansweredSignInTimesOutAndGoesBackEachTime() throws Exception {
        if (GameScreen.screenHistory[0] != 11) {
            theChangedPasswordLogsInAndTheOldIsRefused(); // run alone: the way in first
        }
        pressKey(RIGHT_SOFT);
        // A sign-in server that takes the request and never answers
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
            for (int attempt = 0; attempt < 2; attempt++) {
                pressLogIn();
                waitForScreen(19, 10); // "connecting"
                Constants.JudgeTask request = scene().primaryJudgeTask;
                waitUntil("the request to be sent", 10, () -> request.startTime != 0L);
                request.startTime -= 60000L; // a minute has passed
                waitForScreen(20, 10); // "connection failed"
                assertEquals(4, GameScreen.pendingExtra);
                pressKey(FIRE);
            }
            // The requests given up on were closed: the server reads each to its end
            silent.setSoTimeout(5000);
            for (int i = 0; i < 4; i++) {
                try (Socket request = silent.accept()) {
                    request.setSoTimeout(5000);
                    request.getInputStream().readAllBytes();
                }
            }
            waitForScreen(4, 10);
        } finally {
            System.setProperty("http.proxyPort", String.valueOf(standIn.http.getAddress().getPort()));
        }
    }

    @Test
    public void withAnAmpersandTheNewPasswordIsJudgedWhole() throws Exception {
        if (GameScreen.screenHistory[0] != 4) {
            unansweredSignInTimesOutAndGoesBackEachTime(); // run alone: the way in first
        }
        pressLogIn();
        waitForScreen(11, 30);
        pressKey(RIGHT);               // "change password"
        pressKey(FIRE);
        waitForScreen(13, 10);
        typeText("newpass42");
        pressKey(DOWN);
        typeInTextBox("abcdef12&34");  // the phone's own text box takes any character
        pressKey(DOWN);
        typeInTextBox("abcdef12&34");
        pressKey(DOWN);                // the OK button
        pressKey(FIRE);
        waitForScreen(20, 30);
        Vector<?> texts = (Vector<?>) WorldJobsTest.field(Constants.infoTextArea, "texts");
        assertEquals("letters and digits only", GameTexts.messages[10], texts.lastElement());
    }

    // ---- the phone ---------------------------------------------------------------------------

    static Constants scene() {
        return MainCanvas.instance.scene;
    }

    /** Presses and releases a key on the game canvas, each seen by one frame. */
    static void pressKey(int keyCode) {
        MainCanvas.instance.keyPressed(keyCode);
        waitUntil("the canvas to take key " + keyCode, 5, () -> GameScreen.newEvents == 0);
        MainCanvas.instance.keyReleased(keyCode);
        waitUntil("the canvas to take the release of " + keyCode, 5, () -> GameScreen.releasedEvents == 0);
    }

    /** Types into the focused text field with the digit keys, tapping a key again to reach a letter. */
    static void typeText(String text) {
        int lastKey = -1;
        for (char c : text.toCharArray()) {
            TextInputField field = (TextInputField) WidgetGroup.current;
            int key = -1;
            int taps = 0;
            for (int j = 0; j < field.activeChars.length && key < 0; j++) {
                taps = field.activeChars[j].indexOf(c) + 1;
                if (taps > 0) {
                    key = j < 9 ? '1' + j : '0'; // the keypad's labels run 1..9, 0
                }
            }
            assertTrue("no key types '" + c + "'", key >= 0);
            if (key == lastKey) {
                waitUntil("the letter to be taken", 5, () -> field.keyIndex < 0);
            }
            for (int i = 0; i < taps; i++) {
                pressKey(key);
            }
            lastKey = key;
        }
        TextInputField field = (TextInputField) WidgetGroup.current;
        waitUntil("the last letter to be taken", 5, () -> field.keyIndex < 0);
        assertTrue("typed " + text + ", the field shows " + field.text, field.text.endsWith(text));
    }

    /** Fills the focused text field through the phone's own text box (left soft key). */
    static void typeInTextBox(String text) throws Exception {
        pressKey(LEFT_SOFT);
        fillTextBox(text);
        waitUntil("the canvas", 10, () -> GameMidlet.instance.display.getCurrent() == MainCanvas.instance);
    }

    /** Waits for the phone's own text box, fills it and confirms it. */
    static void fillTextBox(String text) throws Exception {
        waitUntil("the text box", 10, () -> GameMidlet.instance.display.getCurrent() instanceof TextBox);
        TextBox box = (TextBox) GameMidlet.instance.display.getCurrent();
        box.setString(text);
        fireCommand(box, Command.OK);
    }

    /** On the log-in screen, down to its OK button and press it. */
    static void pressLogIn() {
        waitForScreen(4, 10);
        pressKey(DOWN);
        pressKey(DOWN);
        pressKey(DOWN);
        pressKey(FIRE);
    }

    /** Waits until the screen is shown and built (its first frame has run). */
    static void waitForScreen(int screen, int seconds) {
        waitUntil("screen " + screen, seconds,
                () -> GameScreen.screenHistory[0] == screen && !GameScreen.messageShown);
    }

    /** The menu takes keys once its opening animation has finished. */
    static void waitForMainMenu() {
        waitForScreen(3, 30);
        waitUntil("the main menu's animation", 30, () -> scene().slotState[4] != -1);
    }

    static Form waitForForm(int seconds) {
        waitUntil("a form", seconds, () -> GameMidlet.instance.display.getCurrent() instanceof Form);
        return (Form) GameMidlet.instance.display.getCurrent();
    }

    static TextField[] textFields(Form form) {
        Vector<TextField> fields = new Vector<>();
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof TextField) {
                fields.add((TextField) form.get(i));
            }
        }
        return fields.toArray(new TextField[0]);
    }

    /** Fires the displayable's command of the given type, as its soft key does. */
    static void fireCommand(Displayable d, int commandType) throws Exception {
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        for (Object o : (Vector<?>) getCommands.invoke(d)) {
            Command c = (Command) o;
            if (c.getCommandType() == commandType) {
                MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(c, d);
                return;
            }
        }
        throw new AssertionError("no command of type " + commandType);
    }

    static void waitUntil(String what, int seconds, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited " + seconds + " s for " + what + "; screens "
                        + GameScreen.screenHistory[0] + " " + GameScreen.screenHistory[1] + " "
                        + GameScreen.screenHistory[2]);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The descriptor the build writes beside the jar (the stand-ins answer for any host). */
    static File writeJad() throws IOException {
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        Files.write(jad.toPath(), String.join("\n",
                "MIDlet-1: GameMidlet,,vellavik.GameMidlet",
                "MIDlet-Name: GameMidlet",
                "MIDlet-Vendor: vellavik",
                "MIDlet-Version: 1.1.1",
                "MicroEdition-Profile: MIDP-2.0",
                "MicroEdition-Configuration: CLDC-1.1",
                "Net: true",
                "URL: localhost:39700",
                "JarSrc: 0",
                "jmn: 0",
                "").getBytes(StandardCharsets.UTF_8));
        return jad;
    }
}
