/*
 * Drives the client through the city's places with simulated phone keys and checks the outcome by
 * reading private client fields through reflection, along with the list of messages recorded by
 * `LoginSequenceTest.standIn.game`. All tests share one phone and one character started once per
 * class. Each test therefore begins with `enterFromCity`, `adoptPet` or `startTraining`, which use
 * `toCity` to return from wherever the previous test left the client. Walking goes through
 * `walkTo`, which recomputes a breadth-first path on every step and holds each arrow key until the
 * hero's tile changes. Battle and notice helpers wait on `pendingState`, `lastKind` and
 * `GameScreen.transitioning` between key presses.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.LoginSequenceTest.FIRE;
import static unnamed.LoginSequenceTest.RIGHT_SOFT;
import static unnamed.LoginSequenceTest.fireCommand;
import static unnamed.LoginSequenceTest.pressKey;
import static unnamed.LoginSequenceTest.waitForForm;
import static unnamed.LoginSequenceTest.waitForScreen;
import static unnamed.LoginSequenceTest.waitUntil;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.List;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import vellavik.GameMidlet;

/**
 * The places of the city, each entered and left as a person does with the phone's keys: the
 * shopping centre, the entertainment centre and its task giver, the training centre and its pet
 * battles, the PK/contest centre, and the recharge offer.
 */
public class PlaceJobsTest {

    /**
     * Arrow key codes, used both by `pressKey` and directly by `MainCanvas.keyPressed`. Because of
     * the order in `DIRECTION_KEYS`, direction `d ^ 1` is always the opposite direction: 0 pairs
     * with 1 and 2 pairs with 3.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    /** Key of each hero direction: 0 column - 1, 1 column + 1, 2 row - 1, 3 row + 1. */
    static final int[] DIRECTION_KEYS = {LEFT, RIGHT, UP, DOWN};

    /**
     * Runs once for the whole class, so money, bag items and pets carry over from one test to the
     * next.
     */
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
    public void shoppingCentreSellsAnItemIntoTheBag() throws Exception {
        enterFromCity(41, 41);
        // The balance before the purchase; the later checks require it to drop by exactly 300.
        long money = GameSession.instance.money;
        pressKey(FIRE);                                   // "buy"
        waitUntil("the goods list", 10, () -> shop().getState() == 1);
        pressKey(FIRE);                                   // the first goods: an egg
        waitUntil("the buy prompt", 5, () -> shop().getState() == 2);
        answerPromptYes();
        waitUntil("the bought item", 10, () -> GameSession.instance.money < money);
        assertEquals(money - 300, GameSession.instance.money);
        // Passes only when at least two bag slots hold item 1001.
        assertTrue("the egg is in the bag", bagHolds(1001, 2));
        closeNotice();
        leaveShop();
    }

    @Test
    public void entertainmentCentreOpensAndLeadsBackToTheCity() {
        enterFromCity(46, 46);
        assertNotNull("the centre's scene", ItemHandler.getCurrent().scene);
        // From this centre, RIGHT_SOFT leads straight back to the city, which is the same move
        // `toCity` makes for screen 46.
        pressKey(RIGHT_SOFT);
        waitForScreen(24, 20);
        assertTrue(received().contains("10/2"));
    }

    @Test
    public void taskGiverInTheEntertainmentCentreGivesATask() {
        // Returns at once if a pet already exists; otherwise it goes home through the city and
        // adopts one.
        adoptPet();
        enterFromCity(46, 46);
        // -1 matches none of the hero's directions 0-3, so any side of arrival and any final
        // facing are accepted.
        walkTo(8, 12, -1);                                 // below the task giver (row 7, col 12): in reach
        pressKey(FIRE);
        waitUntil("the task list", 10, () -> GameScreen.menuOpen);
        pressKey(FIRE);                                   // the first task
        waitUntil("the task's summary", 10, () -> GameScreen.listOpen);
        pressKey(FIRE);                                   // accept it
        waitUntil("the task accepted", 10, () -> received().contains("17/3"));
        closeNotice();
        // The task counts as given only once `TaskManager` reports it as active with id 1; the
        // packet alone is not enough.
        waitUntil("the client's task list", 10, () -> TaskManager.findActiveIdByName("拜访阿笠博士") == 1);
        pressKey(RIGHT_SOFT);
        waitForScreen(24, 20);
    }

    @Test
    public void petBattleFightsRoundsToAResult() {
        startTraining();
        PetBattleScene battle = MainCanvas.instance.battleScene;
        assertEquals(1, (byte) field(battle, "state"));   // training: back to 60
        assertTrue(received().contains("9/1"));
        // Runs at most 10 turns. Each turn waits either for the skill choice (state 1, kind 0) or
        // for the result (state 4).
        for (int turn = 0; turn < 10 && state(battle) != 4; turn++) {
            waitUntil("the skill choice or the result", 60,
                    () -> state(battle) == 1 && kind(battle) == 0 || state(battle) == 4);
            if (state(battle) == 1) {
                // Two FIRE presses per slot: the first opens the slot's list and the second puts
                // the first skill into it, repeated for all three slots.
                for (int slot = 0; slot < 3; slot++) {
                    pressKey(FIRE);                       // the slot: its skill list
                    pressKey(FIRE);                       // the first skill into the slot
                }
                pressKey(FIRE);                           // fight
                // The fight has started as soon as the state or kind moves away from the skill
                // choice.
                waitUntil("the rounds", 30, () -> state(battle) != 1 || kind(battle) != 0);
            }
        }
        waitUntil("the result", 60, () -> state(battle) == 4 && kind(battle) >= 31);
        assertTrue(received().contains("9/2"));
        // `leaveBattle` ends on the training centre (screen 60), whose exit is at row 13, col 7.
        leaveBattle();
        leaveByExit(13, 7);
    }

    @Test
    public void contestCentreShowsThePetRanking() {
        adoptPet();
        enterFromCity(44, 44);
        // Direction 3 is "row + 1", so after `face(3)` the hero faces the desk one row below.
        walkTo(10, 12, -1);                                // above the ranking desk (row 11, col 12)
        face(3);
        pressKey(FIRE);
        PetContestScreen centre = MainCanvas.instance.contestScreen;
        waitUntil("the ranking list", 10, () -> (byte) field(centre, "lastKind") == 34);
        assertTrue(received().contains("9/10"));
        assertTrue(((String[]) field(centre, "petNames")).length >= 4);
        pressKey(RIGHT_SOFT);
        // RIGHT_SOFT closes the ranking list; `pendingState` returning to 0 means the centre's map
        // is back.
        waitUntil("the centre again", 10, () -> centre.pendingState == 0);
        leaveByExit(15, 4);
    }

    @Test
    public void enlargingThePetHouseWithoutMoneyOffersARecharge() throws Exception {
        enterFromCity(41, 41);
        long money = GameSession.instance.money;
        // enlarge the pet house: the stand-in asks 1200 of the 1000 a new player has (less after buying in the shop)
        assertTrue(money < 1200);
        // Item 2 of the shop menu; `leaveShop` uses item 3 to leave.
        selectMenu(field(shop(), "menu"), 2);
        pressKey(FIRE);
        waitUntil("the prompt", 5, () -> shop().getState() == 2);
        answerPromptYes();
        Form form = waitForForm(10);                      // the recharge form, over "not enough money"
        assertEquals("充值", form.getTitle());
        // Taken before OK so the later wait can tell a new notice apart from the dialog already
        // showing.
        Object lowMoneyNotice = staticField(MainCanvas.class, "sendDialog");
        fireCommand(form, Command.OK);
        waitUntil("the answer", 10, () -> received().contains("9/50"));
        // Waits until the display has switched from the form back to the game canvas.
        waitUntil("the canvas", 10, () -> GameMidlet.instance.display.getCurrent() == GameMidlet.instance.canvas);
        waitUntil("the unpaid notice", 10,
                () -> GameScreen.transitioning && staticField(MainCanvas.class, "sendDialog") != lowMoneyNotice);
        // The refused purchase must leave the balance unchanged.
        assertEquals(money, GameSession.instance.money);
        closeNotice();
        leaveShop();
    }

    // ---- steps ----------------------------------------------------------------------------

    /** Adopts the first pet from the doctor at home, unless the player has one. */
    private static void adoptPet() {
        // Does nothing when a pet exists, so tests can call it freely.
        if (GameSession.instance.entries.count() > 0) {
            return;
        }
        toCity();
        // The city's event row for type 18. Index 1 is the row, index 0 the column, and index 6 is
        // passed as the direction the hero must not end facing.
        byte[] home = eventRow(18);
        walkTo(home[1], home[0], home[6]);
        pressKey(FIRE);
        waitForScreen(18, 20);
        finishHomeDialogs();
        walkTo(5, 6, -1);                                  // below the doctor (row 4, col 6): in his reach
        pressKey(FIRE);
        waitUntil("the doctor's menu", 5, () -> (boolean) staticField(Counter.class, "doctorMenuOpen"));
        // With no pet, the adopt entry is listed first and is already selected.
        pressKey(FIRE);                                   // adopt
        waitUntil("the pet", 10, () -> GameSession.instance.entries.count() > 0);
        closeNotice();
    }

    /** Asks 巨石王 of the training centre for the first course: the first battle's skill choice. */
    private static void startTraining() {
        adoptPet();
        enterFromCity(60, 60);
        walkTo(3, 7, -1);                                  // before 巨石王 (row 2, col 7)
        face(2);
        pressKey(FIRE);
        // `pendingState` 1 on the training scene marks the course dialog as open.
        waitUntil("the course dialog", 5, () -> MainCanvas.instance.trainingScene.pendingState == 1);
        pressKey(FIRE);                                   // the first course
        waitForScreen(61, 20);
        PetBattleScene battle = MainCanvas.instance.battleScene;
        waitUntil("the trainer's pet", 30, () -> state(battle) == 1 && kind(battle) == 0);
    }

    /** Walks from the city onto the building's event tile and presses FIRE; waits for the screen. */
    private static void enterFromCity(int type, int screen) {
        toCity();
        // Walks onto the city tile of that event type and enters it; the building's screen number
        // is the same as its type.
        WorldJobsTest.useCityTile(type);
        waitForScreen(screen, 20);
    }

    /** Goes back to the city from the place the client shows. */
    private static void toCity() {
        // Waits until the client has left screen 19, because the switch below has no way out of
        // it.
        waitUntil("a place", 20, () -> GameScreen.screenHistory[0] != 19);
        // Each case leaves one known place; screen 24 and any other screen fall through to the
        // default, which does nothing. Battle (61) first ends on the training centre (60) and then
        // leaves by its exit.
        switch (GameScreen.screenHistory[0]) {
            case 18:
                finishHomeDialogs();
                leaveByExit(15, 7);
                break;
            case 41:
                leaveShop();
                break;
            case 46:
                pressKey(RIGHT_SOFT);
                break;
            case 44:
                leaveByExit(15, 4);
                break;
            case 61:
                leaveBattle();
                leaveByExit(13, 7);
                break;
            case 60:
                leaveByExit(13, 7);
                break;
            default:
        }
        waitForScreen(24, 20);
    }

    /** The new player's tutorial and the announcement at home: FIRE goes on through them. */
    private static void finishHomeDialogs() {
        // Presses FIRE at most 80 times while the tutorial, a message or a bubble is open; the
        // assert afterwards only checks that the tutorial has ended.
        for (int i = 0; i < 80 && (GameSession.instance.newPlayer || (boolean) staticField(Counter.class, "messageOpen")
                || (boolean) field(Counter.instance, "bubbleOpen")); i++) {
            pressKey(FIRE);
        }
        assertTrue("the home dialogs are over", !GameSession.instance.newPlayer);
    }

    /** Back from the goods list to the shop's menu, then its "leave". */
    private static void leaveShop() {
        // State 1 is the goods list; RIGHT_SOFT goes back to the shop menu, where "leave" can be
        // chosen.
        if (shop().getState() == 1) {
            pressKey(RIGHT_SOFT);
        }
        selectMenu(field(shop(), "menu"), 3);
        pressKey(FIRE);
        waitForScreen(24, 20);
    }

    /** Walks onto the place's exit tile, faces out and presses FIRE; waits for the city. */
    static void leaveByExit(int row, int col) {
        walkTo(row, col, -1);
        // Direction 3 is "row + 1"; FIRE on the exit tile while facing that way leaves for the
        // city.
        face(3);
        pressKey(FIRE);
        waitForScreen(24, 20);
    }

    /** Ends the battle series: flees at the skill choice (the prompt's "yes"), confirms results. */
    private static void leaveBattle() {
        PetBattleScene battle = MainCanvas.instance.battleScene;
        // Runs at most 12 rounds, as long as the battle screen is shown.
        for (int i = 0; i < 12 && GameScreen.screenHistory[0] == 61; i++) {
            waitUntil("the battle to take a key", 60, () -> GameScreen.screenHistory[0] != 61 || takesKey(battle));
            if (GameScreen.screenHistory[0] != 61) {
                break;
            }
            byte state = state(battle);
            byte kind = kind(battle);
            // At the skill choice, RIGHT_SOFT opens the flee popup, LEFT picks "yes", and the
            // shared FIRE below confirms. In every other state that FIRE only confirms a result.
            if (state == 1) {
                pressKey(RIGHT_SOFT);
                waitUntil("the flee prompt", 5, () -> (boolean) field(battle, "hasPopup"));
                pressKey(LEFT);                           // "yes"
            }
            pressKey(FIRE);
            // Waiting for any change of state or kind keeps the next round from pressing FIRE
            // again on the same battle frame.
            waitUntil("the battle to go on", 20, () -> GameScreen.screenHistory[0] != 61
                    || state(battle) != state || kind(battle) != kind);
        }
        waitForScreen(60, 30);
    }

    /**
     * True only in the states where a key press is acted on: the skill choice with no popup open,
     * a result (state 4, kind 31 or above), or states 5 and 6.
     */
    private static boolean takesKey(PetBattleScene b) {
        byte state = state(b);
        byte kind = kind(b);
        return state == 1 && kind == 0 && !(boolean) field(b, "hasPopup") || state == 4 && kind >= 31
                || state == 5 || state == 6;
    }

    static byte state(PetBattleScene b) {
        return (byte) field(b, "pendingState");
    }

    static byte kind(PetBattleScene b) {
        return (byte) field(b, "lastKind");
    }

    /**
     * `GameScreen.transitioning` serves as the notice-open flag: the method waits for it to become
     * true, presses FIRE, then waits for it to become false.
     */
    private static void closeNotice() {
        waitUntil("a notice", 10, () -> GameScreen.transitioning);
        pressKey(FIRE);
        waitUntil("the notice to close", 5, () -> !GameScreen.transitioning);
    }

    private static void answerPromptYes() {
        // LEFT is pressed only when "no" is selected, so calling this again does not move the
        // choice away from "yes".
        if (!MainCanvas.instance.yesSelected) {
            pressKey(LEFT);
        }
        assertTrue("yes is picked", MainCanvas.instance.yesSelected);
        pressKey(FIRE);
    }

    private static void selectMenu(Object menu, int item) {
        MessageBox box = (MessageBox) menu;
        // Moves one step at a time toward the item, with at most 8 presses; for example, from 0 to
        // item 2 it presses DOWN twice.
        for (int i = 0; i < 8 && box.getSelected() != item; i++) {
            pressKey(box.getSelected() < item ? DOWN : UP);
        }
        assertEquals(item, box.getSelected());
    }

    // ---- walking ----------------------------------------------------------------------------

    static MapScene place() {
        // Maps the current screen to the scene that owns the hero and the tile map. Screens
        // without a map, such as battle (61), throw instead.
        switch (GameScreen.screenHistory[0]) {
            case 18:
                return Counter.instance;
            case 24:
                return MainCanvas.instance.city;
            case 44:
                return MainCanvas.instance.contestScreen;
            case 46:
                return ItemHandler.getCurrent().scene;
            case 60:
                return MainCanvas.instance.trainingScene;
            default:
                throw new AssertionError("no map on screen " + GameScreen.screenHistory[0]);
        }
    }

    static byte[] eventRow(int type) {
        // Scans only the current city's event table and matches on index 2, the event type.
        for (byte[] row : MainCanvas.instance.city.cityEventTables[CityScreen.cityIndex]) {
            if (row[2] == type) {
                return row;
            }
        }
        throw new AssertionError("no event " + type + " in city " + CityScreen.cityIndex);
    }

    /** Walks tile by tile with the arrow keys, ending in a direction other than {@code notFacing}. */
    static void walkTo(int row, int col, int notFacing) {
        // Each of the at most 200 passes computes the path again from the hero's current tile, so
        // a step that fails is simply planned again.
        for (int steps = 0; steps < 200; steps++) {
            MapScene scene = place();
            GameSession hero = scene.hero;
            if (hero.tileRow == row && hero.tileCol == col) {
                // On the goal tile with an allowed facing, the walk is done.
                if (hero.direction != notFacing) {
                    return;
                }
                pressKey(DIRECTION_KEYS[notFacing ^ 1]); // already there: turns round (or steps off and back)
                continue;
            }
            int dir = nextStep(scene, hero.tileRow, hero.tileCol, row, col, notFacing);
            int fromRow = hero.tileRow;
            int fromCol = hero.tileCol;
            // The key is pressed directly on the canvas so it can be held until the tile changes;
            // the finally block releases it even when the wait times out.
            MainCanvas.instance.keyPressed(DIRECTION_KEYS[dir]);
            try {
                waitUntil("a step " + dir + " from " + fromRow + "," + fromCol + " to " + row + "," + col, 5,
                        () -> hero.tileRow != fromRow || hero.tileCol != fromCol);
            } finally {
                MainCanvas.instance.keyReleased(DIRECTION_KEYS[dir]);
                // Waits until the canvas has handled the release before the next press.
                waitUntil("the release", 5, () -> GameScreen.releasedEvents == 0);
            }
        }
        throw new AssertionError("did not reach " + row + "," + col);
    }

    /** First direction of a shortest path (breadth first over the passable tiles). */
    static int nextStep(MapScene scene, int fromRow, int fromCol, int row, int col, int notFacing) {
        // `first[r][c]` holds the direction of the first step on a shortest path to that tile; -1
        // means not yet visited.
        int rows = scene.mapRows;
        int cols = scene.mapCols;
        int[][] first = new int[rows][cols];
        for (int[] r : first) {
            java.util.Arrays.fill(r, -1);
        }
        int[] dr = {0, 0, -1, 1};
        int[] dc = {-1, 1, 0, 0};
        ArrayDeque<int[]> queue = new ArrayDeque<>();
        // 9 lies outside 0-3, which marks the start tile so that its neighbours record their own
        // direction.
        first[fromRow][fromCol] = 9;
        queue.add(new int[] {fromRow, fromCol});
        while (!queue.isEmpty()) {
            int[] t = queue.poll();
            for (int d = 0; d < 4; d++) {
                int r = t[0] + dr[d];
                int c = t[1] + dc[d];
                if (r < 0 || c < 0 || r >= rows || c >= cols || first[r][c] != -1 || !scene.isPassable(r, c)) {
                    continue;
                }
                // The goal stays at -1 when reached this way, so it can still be reached later
                // from another neighbour.
                if (r == row && c == col && d == notFacing) {
                    continue; // the goal must be entered from another side
                }
                // A neighbour of the start takes d, and every tile beyond inherits its parent's
                // value. For example, going from (5,5) to (5,7), (5,6) gets 1 and (5,7) inherits
                // 1, so RIGHT is pressed.
                first[r][c] = first[t[0]][t[1]] == 9 ? d : first[t[0]][t[1]];
                if (r == row && c == col) {
                    return first[r][c];
                }
                queue.add(new int[] {r, c});
            }
        }
        throw new AssertionError("no way from " + fromRow + "," + fromCol + " to " + row + "," + col);
    }

    /** Turns the hero with one press of the arrow key (toward a blocked tile it does not move). */
    static void face(int direction) {
        // A single press turns the hero; the assert fails if it did not end facing that way.
        if (place().hero.direction != direction) {
            pressKey(DIRECTION_KEYS[direction]);
        }
        assertEquals(direction, place().hero.direction);
    }

    // ---- what the client holds and sent ---------------------------------------------------

    static MailHandler shop() {
        // The shop's state and menu are read from the `MailHandler` singleton.
        return MailHandler.getInstance();
    }

    static boolean bagHolds(int itemId, int count) {
        int n = 0;
        // Counts at most 60 slots and stops at the first index that `getSlot` rejects with a
        // RuntimeException, so a smaller bag ends the count there.
        for (int i = 0; i < 60; i++) {
            try {
                Attachment a = GameSession.instance.slots.getSlot(i);
                n += a instanceof Item2 && ((Item2) a).getId() == itemId ? 1 : 0;
            } catch (RuntimeException e) {
                break;
            }
        }
        return n >= count;
    }

    @SuppressWarnings("unchecked")
    static List<String> received() {
        // The tests look in this list for entries such as "9/1" that the client has sent.
        return (List<String>) field(LoginSequenceTest.standIn.game, "received");
    }

    /**
     * Looks for the field in the object's class and then in each superclass. If none declares it,
     * the NoSuchFieldException is rethrown and wrapped as an AssertionError.
     */
    static Object field(Object o, String name) {
        try {
            Class<?> c = o.getClass();
            while (true) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(o);
                } catch (NoSuchFieldException e) {
                    c = c.getSuperclass();
                    if (c == null) {
                        throw e;
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Looks only in the given class, not its superclasses, and reads the field with a null
     * receiver, so it must be static.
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
}
