/*
 * Drives one GameScreen through keyPressed, keyReleased and paint, reading the static key flags
 * after each step. A paint latches pending key changes, so every press or release is followed by
 * frame before the flags are checked. The screen and its Graphics are shared by all tests, so the
 * key and menu state is reset before each one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** GameScreen: key codes to bits, latched once per paint, and the reads the game makes of them. */
public class KeyInputTest {
    private static GameScreen screen;
    private static Graphics graphics;

    @BeforeClass
    public static void setUp() throws Exception {
        UtilTest.startDevice();
        // A phone that maps 2 to UP and 5 to FIRE, and (wrongly) reports FIRE for the left soft key.
        screen = new GameScreen(null) {
            public int getGameAction(int keyCode) {
                return keyCode == 50 ? UP : keyCode == 53 || keyCode == -6 ? FIRE : super.getGameAction(keyCode);
            }
        };
        graphics = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight).getGraphics();
    }

    @Before
    public void idle() {
        GameScreen.loading = false;
        GameScreen.menuOpen = false;
        GameScreen.listOpen = false;
        GameScreen.keyState = 0;
        GameScreen.newEvents = 0;
        GameScreen.releasedEvents = 0;
        frame();
    }

    private static void frame() {
        screen.paint(graphics);
    }

    @Test
    public void eachKeyCodeSetsItsOwnBit() {
        // key code -> bits (jobs.md "Key bits"): a digit with a game action sets both, soft keys
        // skip the game action; -1..-5 are the emulator's UP, DOWN, LEFT, RIGHT, FIRE.
        int[][] table = {{48, 1}, {-10, 1}, {49, 2}, {50, 4 | 8192}, {53, 32 | 4096}, {57, 512}, {-6, 1024}, {-7, 2048},
                {-5, 4096}, {-1, 8192}, {-2, 16384}, {-3, 32768}, {-4, 4194304}, {42, 8388608},
                {35, 16777216}, {-8, 33554432}};
        // Code 50 expects 4 | 8192: its own digit bit plus 8192, the bit of -1, because the
        // override maps it to UP. After release, the same bits must show in pressedEvents.
        for (int[] key : table) {
            screen.keyPressed(key[0]);
            frame();
            assertEquals("key " + key[0], key[1], GameScreen.eventFlags);
            screen.keyReleased(key[0]);
            frame();
            assertEquals("release " + key[0], key[1], GameScreen.pressedEvents);
        }
    }

    @Test
    public void pressIsAnEventForOneFrameAndHeldUntilReleased() {
        screen.keyPressed(-5);
        // The press is not visible until a paint latches it.
        assertFalse(GameScreen.checkEvent(4096));
        frame();
        assertTrue(GameScreen.checkEvent(4096));
        // 5120 is 4096 | 1024, so checkEvent is true when any bit of the mask is set.
        assertTrue(GameScreen.checkEvent(5120));
        // The event lasts one paint, and the key stays held until released. The release also shows
        // for one paint only.
        frame();
        assertFalse(GameScreen.checkEvent(4096));
        assertTrue(GameScreen.isKeyHeld(4096));
        assertFalse(GameScreen.isKeyReleased(4096));
        screen.keyReleased(-5);
        frame();
        assertFalse(GameScreen.isKeyHeld(4096));
        assertTrue(GameScreen.isKeyReleased(4096));
        frame();
        assertFalse(GameScreen.isKeyReleased(4096));
    }

    @Test
    public void onlyTheLastPressedKeyIsHeld() {
        screen.keyPressed(49);
        // Both presses before one paint register as events, but only 51 (bit 8) counts as held.
        screen.keyPressed(51);
        frame();
        assertTrue(GameScreen.checkEvent(2) && GameScreen.checkEvent(8));
        assertFalse(GameScreen.isKeyHeld(2));
        assertTrue(GameScreen.isKeyHeld(8));
    }

    @Test
    public void screenChangeAndClearingDropTheLatchedKeys() {
        screen.keyPressed(-5);
        frame();
        // Clearing bit 1024, which is not set, leaves 4096. Clearing 4096 drops both its event and
        // its held state.
        GameScreen.clearBits(1024);
        assertTrue(GameScreen.checkEvent(4096));
        GameScreen.clearBits(4096);
        assertFalse(GameScreen.checkEvent(4096) || GameScreen.isKeyHeld(4096));

        frame();
        screen.keyPressed(-7);
        frame();
        // Changing the screen drops the latched bit 2048 of key -7.
        GameScreen.setScreen(GameScreen.currentScreen() + 1);
        assertFalse(GameScreen.checkEvent(2048) || GameScreen.isKeyHeld(2048));
    }

    @Test
    public void keysAreIgnoredWhileLoadingOrAMenuIsOpen() {
        screen.keyPressed(-1);
        frame();
        // No paint runs between these checks, so loading and listOpen block the reads themselves,
        // and the event shows again once both are false.
        GameScreen.loading = true;
        assertFalse(GameScreen.checkEvent(8192) || GameScreen.isKeyHeld(8192));
        GameScreen.loading = false;
        GameScreen.listOpen = true;
        assertFalse(GameScreen.checkEvent(8192));
        GameScreen.listOpen = false;
        assertTrue(GameScreen.checkEvent(8192));
    }
}
