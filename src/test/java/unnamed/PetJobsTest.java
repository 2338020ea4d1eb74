package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.LoginSequenceTest.fireCommand;
import static unnamed.LoginSequenceTest.pressKey;
import static unnamed.LoginSequenceTest.textFields;
import static unnamed.LoginSequenceTest.waitForForm;
import static unnamed.LoginSequenceTest.waitForScreen;
import static unnamed.LoginSequenceTest.waitUntil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Vector;
import java.util.function.IntSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The pet and item jobs at home (screen 18), each driven with the phone's keys from home: the
 * doctor's first pet, the treasure box, the pet house, eggs, combining, the mailbox, points and
 * items used on the main pet. Home map (homeMap.txt): treasure box row 5 cols 1-3, pet house row 8
 * cols 10-12, mailbox row 11 cols 2-4, Dr. Agasa (a task NPC of the stand-in) at row 4 col 6;
 * column 7 is free from the door to the top.
 */
public class PetJobsTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    @BeforeClass
    public static void reachHome() throws Exception {
        LoginSequenceTest.startPhone();
        new LoginSequenceTest().registerLogInCreateCharacterAndReachHome();
    }

    @AfterClass
    public static void stopPhone() {
        LoginSequenceTest.stopPhone();
    }

    @Test
    public void theDoctorGivesTheFirstPet() throws Exception {
        havePet();
        assertTrue(received().contains("15/4"));
        openDoctorMenu();
        assertEquals("with a pet the adopt entry is gone", 3, doctorMenu().getOptionCount());
    }

    @Test
    public void treasureBoxKeepsAnItemFromTheBag() throws Exception {
        atHome();
        int from = -1;
        for (int i = 19; i >= 0; i--) {
            from = slot(i) != null ? i : from;
        }
        Item2 item = slot(from);
        openTreasureBox();
        cursorTo(from);
        pressKey(FIRE);      // marks the bag item
        pressKey(UP);        // to the box's lower row
        int to = (Byte) call(equipScreen(), "currentIndex");
        assertTrue(to >= 20);
        pressKey(FIRE);      // swaps the two
        assertSame(item, slot(to));
        pressKey(RIGHT_SOFT); // leaves; the new order goes to the server
        waitUntil("the new order sent", 10, () -> received().contains("3/5"));
        assertSame(item, slot(to));
    }

    @Test
    public void petHouseRenamesThePet() throws Exception {
        havePet();
        openPetHouse();
        pressKey(FIRE);      // marks the main pet
        pressKey(DOWN);      // the house list
        pressKey(DOWN);      // the rename button
        pressKey(FIRE);
        Form form = waitForForm(10);
        textFields(form)[0].setString("阿宝");
        fireCommand(form, Command.OK);
        waitUntil("the new name sent", 10, () -> received().contains("4/2"));
        assertEquals("阿宝", pet(0).name);
    }

    @Test
    public void anEggHatchesIntoANewPet() throws Exception {
        havePet();
        int before = GameSession.instance.entries.count();
        hatchAnEgg();
        assertEquals(before + 1, GameSession.instance.entries.count());
        assertTrue(received().contains("4/5"));
    }

    @Test
    public void twoPetsCombineIntoANewMainPet() throws Exception {
        havePet();
        if (pet(1) == null) {
            hatchAnEgg();
        }
        atHome();
        long a = pet(0).id, b = pet(1).id;
        openDoctorMenu();
        chooseDoctorItem(2); // combine
        waitUntil("the combine screen", 10, () -> Counter.instance.mode == 4 && Counter.instance.subMode == 2);
        pressKey(UP);        // from the card slots to "no"
        pressKey(UP);        // "yes"
        pressKey(FIRE);
        pressKey(LEFT);      // the prompt's yes
        pressKey(FIRE);
        waitUntil("the new pet shown", 20, () -> Counter.instance.mode == 6 && !GameScreen.loading);
        assertNull(pet(1));
        assertNotEquals(a, pet(0).id);
        assertNotEquals(b, pet(0).id);
        assertEquals(-1, GameSession.instance.slots.findCardIndex());
    }

    @Test
    public void welcomeMailIsReadAndItsEggTaken() throws Exception {
        readWelcomeMailAndTakeItsEgg();
        Mail mail = welcomeMail();
        assertEquals(1, mail.readFlag);
        assertEquals(0, mail.adjunctType);
        assertTrue(received().contains("5/2"));
        assertTrue(received().contains("5/9"));
    }

    @Test
    public void freePointsAreAllottedToThePet() throws Exception {
        havePet();
        if (pet(0).exp == 0) {
            useItemOnMainPet(5, "3/4"); // an exp item: a level up gives free points
        }
        int free = pet(0).exp;
        assertTrue(free > 0);
        openPetHouse();
        pressKey(FIRE);      // marks the main pet
        pressKey(FIRE);      // again: its view
        pressKey(LEFT);      // from the ok button to the rows
        pressKey(FIRE);      // one point on the first row
        pressKey(LEFT_SOFT); // submit
        pressKey(LEFT);      // the prompt's yes
        pressKey(FIRE);
        waitUntil("the server's answer", 20, () -> pet(0).exp == free - 1);
        assertTrue(received().contains("4/7"));
    }

    @Test
    public void foodRaisesAnAttributeOfTheMainPet() throws Exception {
        havePet();
        Pet before = pet(0);
        int sum = before.hunger + before.thirst + before.happiness + before.health + before.energy;
        useItemOnMainPet(3, "3/3");
        Pet after = pet(0);
        assertTrue(after != before);
        assertTrue(sum < after.hunger + after.thirst + after.happiness + after.health + after.energy);
    }

    // ---- steps --------------------------------------------------------------------------------

    /** Home, walking: the notices, the tutorial and any open screen or menu closed. */
    private static void atHome() throws Exception {
        waitForScreen(18, 30);
        for (int i = 0; i < 60; i++) {
            Counter c = Counter.instance;
            if (GameScreen.loading) {
                waitUntil("the server's answer", 20, () -> !GameScreen.loading);
            } else if (GameScreen.transitioning || (Boolean) get(Counter.class, "messageOpen")) {
                pressKey(FIRE);
            } else if (c.mode != 0 || (Boolean) get(Counter.class, "doctorMenuOpen") || (Boolean) get(c, "petMenuOpen")) {
                pressKey(RIGHT_SOFT);
            } else if (GameSession.instance.newPlayer || (Boolean) get(c, "bubbleOpen")) {
                byte phase = (Byte) get(c, "phase");
                if ((phase == 2 || phase == 3) && !(Boolean) get(c, "bubbleOpen")) {
                    waitUntil("the tutorial's bubble", 10, () -> (Boolean) get(c, "bubbleOpen"));
                }
                pressKey(FIRE);
            } else if (!((Vector<?>) get(MainCanvas.class, "pendingMessages")).isEmpty()) {
                // a queued notice (e.g. a level-up) opens on one of the next frames
                waitUntil("the queued notice", 10, () -> GameScreen.transitioning
                        || ((Vector<?>) get(MainCanvas.class, "pendingMessages")).isEmpty());
            } else {
                return;
            }
        }
        throw new AssertionError("home stays busy");
    }

    /** Adopts the doctor's pet when the player has none. */
    private static void havePet() throws Exception {
        atHome();
        if (GameSession.instance.entries.count() == 0) {
            openDoctorMenu();
            chooseDoctorItem(0); // adopt
            waitUntil("the pet", 20, () -> GameSession.instance.entries.count() == 1);
            atHome();
        }
    }

    /** Walks along column 7 to the row, then along the row to the column. */
    private static void walkTo(int row, int col) {
        GameSession hero = GameSession.instance;
        step(() -> hero.tileCol, 7, LEFT, RIGHT);
        step(() -> hero.tileRow, row, UP, DOWN);
        step(() -> hero.tileCol, col, LEFT, RIGHT);
    }

    private static void step(IntSupplier position, int target, int lessKey, int moreKey) {
        for (int i = 0; i < 100 && position.getAsInt() != target; i++) {
            pressKey(position.getAsInt() < target ? moreKey : lessKey);
        }
        assertEquals(target, position.getAsInt());
    }

    /** Walks to the object, faces it and presses FIRE. */
    private static void useObject(int row, int col, int faceKey, int tileType) throws Exception {
        atHome();
        walkTo(row, col);
        pressKey(faceKey);
        assertEquals(tileType, Counter.instance.heroFacingTile());
        pressKey(FIRE);
    }

    private static void openTreasureBox() throws Exception {
        useObject(6, 2, UP, 1);
        waitUntil("the treasure box", 10, () -> Counter.instance.mode == 1);
    }

    private static void openPetHouse() throws Exception {
        useObject(9, 11, UP, 4);
        waitUntil("the pet house", 10, () -> Counter.instance.mode == 4 && Counter.instance.subMode == 3);
    }

    private static void openDoctorMenu() throws Exception {
        atHome();
        walkTo(5, 6);        // just below the doctor, well within his reach
        pressKey(FIRE);
        waitUntil("the doctor's menu", 10, () -> (Boolean) get(Counter.class, "doctorMenuOpen"));
    }

    /** Item of the full menu: 0 adopt, 1 generate, 2 combine, 3 talk (no adopt entry with a pet). */
    private static void chooseDoctorItem(int item) throws Exception {
        int index = doctorMenu().getOptionCount() == 3 ? item - 1 : item;
        for (int i = 0; i < index; i++) {
            pressKey(DOWN);
        }
        assertEquals(index, doctorMenu().getSelected());
        pressKey(FIRE);
    }

    private static MessageBox doctorMenu() {
        return (MessageBox) get(Counter.instance, "doctorMenu");
    }

    private static EquipScreen equipScreen() {
        return (EquipScreen) get(Counter.class, "subScreen");
    }

    /** Moves a fresh EquipScreen's cursor (on slot 20) to the slot: 0-19 the bag strip, 20+ the box. */
    private static void cursorTo(int slot) throws Exception {
        if (slot < 20) {
            pressKey(DOWN);
            pressKey(DOWN);
            for (int i = 0; i < slot; i++) {
                pressKey(RIGHT);
            }
        } else {
            if ((slot - 20) % 2 == 1) {
                pressKey(DOWN);
            }
            for (int i = 0; i < (slot - 20) / 2; i++) {
                pressKey(RIGHT);
            }
        }
        assertEquals(slot, ((Byte) call(equipScreen(), "currentIndex")).intValue());
    }

    /** Doctor menu "generate pet", picks the first egg, confirms; ends on the new pet's view. */
    private static void hatchAnEgg() throws Exception {
        if (findItem(1) < 0) {
            readWelcomeMailAndTakeItsEgg();
        }
        int egg = findItem(1);
        int before = GameSession.instance.entries.count();
        openDoctorMenu();
        chooseDoctorItem(1); // generate
        waitUntil("the eggs", 10, () -> Counter.instance.mode == 4 && Counter.instance.subMode == 1);
        cursorTo(egg);
        pressKey(FIRE);      // the egg's panel
        pressKey(FIRE);      // generate
        pressKey(LEFT);      // the prompt's yes
        pressKey(FIRE);
        waitUntil("the new pet shown", 20, () -> Counter.instance.mode == 6
                && GameSession.instance.entries.count() == before + 1);
    }

    /** Treasure box: the first item of the kind (id / 1000), opened and used on the main pet. */
    private static void useItemOnMainPet(int kind, String packet) throws Exception {
        int slot = findItem(kind);
        assertTrue("no item of kind " + kind, slot >= 0);
        Pet before = pet(0);
        openTreasureBox();
        cursorTo(slot);
        pressKey(FIRE);      // marks it
        pressKey(FIRE);      // again: its panel
        pressKey(FIRE);      // use
        pressKey(LEFT);      // the prompt's yes
        pressKey(FIRE);
        waitUntil("the pet from the server", 20, () -> pet(0) != before && !GameScreen.loading);
        assertTrue(received().contains(packet));
        assertNull(slot(slot));
        atHome();
    }

    /** Mailbox, inbox, the welcome mail (the only one) opened, its attachment taken if still there. */
    private static void readWelcomeMailAndTakeItsEgg() throws Exception {
        useObject(10, 3, DOWN, 3);
        waitUntil("the mailbox menu", 10, () -> (Boolean) get(Counter.instance, "petMenuOpen"));
        pressKey(FIRE);      // inbox
        if (Counter.instance.mode != 3) {
            waitUntil("the mail list", 10, () -> GameSession.instance.mailBox != null);
            pressKey(FIRE);
        }
        waitUntil("the inbox", 10, () -> Counter.instance.mode == 3);
        pressKey(FIRE);      // opens the mail
        waitUntil("the mail", 10, () -> MailListPanel.viewingDetail);
        if (welcomeMail().adjunctType != 0) {
            MailScreen view = Counter.instance.mailScreen.detailView;
            pressKey(DOWN);  // the buttons
            pressKey(RIGHT); // "attachment"
            pressKey(FIRE);
            waitUntil("the attachment panel", 10, () -> (Boolean) get(view, "ready"));
            for (int i = 0; i < 8 && !((Widget) get(view, "acceptBtn")).active; i++) {
                pressKey(DOWN);
            }
            pressKey(FIRE);  // take
            pressKey(LEFT);  // the prompt's yes
            pressKey(FIRE);
            waitUntil("the egg in the bag", 10, () -> findItemId(1002) >= 0);
        }
        atHome();
    }

    // ---- the client's state and the packets it sent ------------------------------------------

    private static Pet pet(int rank) {
        return (Pet) GameSession.instance.entries.getPet(rank);
    }

    private static Item2 slot(int i) {
        return (Item2) GameSession.instance.slots.getSlot(i);
    }

    private static int findItem(int kind) {
        for (int i = 0; i < GameSession.instance.slots.size; i++) {
            if (slot(i) != null && slot(i).getId() / 1000 == kind) {
                return i;
            }
        }
        return -1;
    }

    private static int findItemId(int id) {
        for (int i = 0; i < GameSession.instance.slots.size; i++) {
            if (slot(i) != null && slot(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    private static Mail welcomeMail() {
        return (Mail) GameSession.instance.mailBox.get(0);
    }

    @SuppressWarnings("unchecked")
    private static List<String> received() {
        return (List<String>) get(LoginSequenceTest.standIn.game, "received");
    }

    /** A field of the object (or a static one of the class), whatever its access. */
    static Object get(Object target, String name) {
        try {
            Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
            for (; c != null; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(target instanceof Class ? null : target);
                } catch (NoSuchFieldException e) {
                    // the superclass may have it
                }
            }
            throw new AssertionError("no field " + name);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Object call(Object target, String name) {
        try {
            Method m = target.getClass().getDeclaredMethod(name);
            m.setAccessible(true);
            return m.invoke(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
