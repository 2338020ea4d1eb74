/*
 * Drives the game's social features on the emulated phone with key presses: signature, friends,
 * blacklist, friend requests, chat, trade, PK challenges and the friends channel's cost. All tests
 * share one phone session, started and brought home once in reachHome, so each test begins with
 * settleAtHome or openProfile and ends back at home for the next one. Private game state is read
 * through the reflective get, and packets the phone sent are checked by noting the size of the
 * server's received log before acting and then calling sentSince. A Peer plays the other side: it
 * registers its own account over HTTP, sends packets in the client's framing and polls to pick up
 * packets addressed to it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.LoginSequenceTest.FIRE;
import static unnamed.LoginSequenceTest.RIGHT_SOFT;
import static unnamed.LoginSequenceTest.fillTextBox;
import static unnamed.LoginSequenceTest.fireCommand;
import static unnamed.LoginSequenceTest.pressKey;
import static unnamed.LoginSequenceTest.textFields;
import static unnamed.LoginSequenceTest.waitForForm;
import static unnamed.LoginSequenceTest.waitForScreen;
import static unnamed.LoginSequenceTest.waitUntil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import vellavik.GameMidlet;

/**
 * The social jobs driven with the phone's keys from home, against the stand-in game
 * server. A second player, when a job needs one, is a fresh account that talks to the stand-in
 * over HTTP the way the client does; what it pushes reaches the phone with the phone's next poll.
 */
public class SocialJobsTest {

    /**
     * LEFT and RIGHT are negative key codes, while STAR and HASH pass their characters to pressKey
     * as key codes.
     */
    static final int LEFT = -3, RIGHT = -4, STAR = '*', HASH = '#';

    /**
     * Starts the phone and runs the full registration and login once for the whole class, then
     * presses through the new player's tutorial until home is free of prompts.
     */
    @BeforeClass
    public static void reachHome() throws Exception {
        LoginSequenceTest.startPhone();
        new LoginSequenceTest().registerLogInCreateCharacterAndReachHome();
        // the new player's tutorial: intro, controls help, two greeting bubbles
        waitUntil("the tutorial to end", 90, () -> {
            Counter home = Counter.instance;
            int phase = (Byte) get(home, "phase");
            // FIRE is pressed only while something blocks the screen (a transition, a phase of 1
            // or below, an open bubble or an open announcement), so home itself gets no stray
            // presses.
            if (GameScreen.transitioning || phase <= 1 || (Boolean) get(home, "bubbleOpen")
                    || (Boolean) get(Counter.class, "messageOpen")) {
                pressKey(FIRE);
            }
            // Done once the session no longer flags a new player and no announcement is open.
            return !GameSession.instance.newPlayer && !(Boolean) get(Counter.class, "messageOpen");
        });
        settleAtHome();
    }

    @AfterClass
    public static void stopPhone() {
        LoginSequenceTest.stopPhone();
    }

    @Test
    public void ownProfileShowsAndSavesTheNewSignature() throws Exception {
        openProfile();
        // The log size taken before acting lets sentSince look only at packets that came after it.
        int sent = received().size();
        pressUntilButton(2);                  // "signature"
        pressKey(FIRE);
        // The suffix is 0 to 999, so a run gives something like "Pets417" and the saved value
        // differs from the start value on most runs.
        String signature = "Pets" + System.nanoTime() % 1000;
        fillTextBox(signature);
        waitUntil("the signature to be saved", 30, () -> signature.equals(GameSession.instance.signature));
        dismissNotice();
        assertTrue(sentSince(sent, "4/9"));
        // Reads the HUD's infoText object reflectively, then its texts field, and searches that
        // field's string form.
        assertTrue("the profile shows it", String.valueOf(get(get(hud(), "infoText"), "texts")).contains(signature));
        leaveProfile();
    }

    @Test
    public void friendAddedByIdIsInTheFriendList() throws Exception {
        Peer friend = new Peer();
        openProfile();
        pressUntilButton(0);                  // "friends"
        pressKey(FIRE);
        pressKey(LoginSequenceTest.DOWN);     // "add by ID"
        pressKey(FIRE);
        // The "add by ID" entry of the friends menu opens state 52; the blacklist path below opens
        // state 56 instead.
        waitUntil("the ID box", 10, () -> state() == 52);
        // Types the digits with keypad taps, the same way a user would, rather than setting the
        // field's text.
        typeInto((TextInputField) get(hud(), "popupField"), Long.toString(friend.id));
        pressKey(FIRE);
        dismissNotice();                      // "request sent"
        // The peer's 8/8 packet carries the phone player's id, and the phone learns of it only on
        // its next poll, hence the long wait.
        friend.send(8, 8, myId());            // the other player accepts
        waitUntil("the new friend", 40, () -> FriendScreen.isFriend(friend.id));
        pressKey(FIRE);                       // "friends" again
        pressKey(FIRE);                       // "list"
        waitUntil("the friend list", 10, () -> state() == 2);
        assertTrue(Arrays.asList(GameSession.instance.labels).contains(friend.nick));
        // From the friend list (state 2), RIGHT_SOFT goes back to the profile page, state 122,
        // which leaveProfile expects.
        pressKey(RIGHT_SOFT);
        waitUntil("the profile page", 10, () -> state() == 122);
        leaveProfile();
    }

    @Test
    public void playerAddedByIdIsOnTheBlacklist() throws Exception {
        Peer pest = new Peer();
        openProfile();
        pressUntilButton(1);                  // "blacklist"
        pressKey(FIRE);
        pressKey(LoginSequenceTest.DOWN);     // "add by ID"
        pressKey(FIRE);
        waitUntil("the ID box", 10, () -> state() == 56);
        typeInto((TextInputField) get(hud(), "popupField"), Long.toString(pest.id));
        pressKey(FIRE);
        waitUntil("the blacklist entry", 30, () -> FriendScreen.isRequested(pest.id));
        dismissNotice();
        leaveProfile();
    }

    @Test
    public void acceptedFriendRequestMakesAFriend() throws Exception {
        settleAtHome();
        Peer asker = new Peer();
        int sent = received().size();
        asker.send(8, 1, myId());             // the other player asks to be friends
        waitUntil("the friend request prompt", 40, () -> GameScreen.alertShown);
        // LEFT moves the focus to "yes" before FIRE confirms it.
        pressKey(LEFT);                       // "yes"
        pressKey(FIRE);
        // The add-back question is detected through GameScreen.inputLocked, because no other flag
        // marks it here.
        waitUntil("the add-back prompt", 10, () -> GameScreen.inputLocked);
        pressKey(LEFT);                       // "yes"
        pressKey(FIRE);
        waitUntil("the new friend", 30, () -> FriendScreen.isFriend(asker.id));
        assertTrue(sentSince(sent, "8/8"));
        // The peer's 8/10 packet starts with the id of the phone's player, which confirms the
        // acceptance reached the asker.
        assertEquals("the asker hears it", myId(), asker.waitFor(8, 10, 30).readLong());
        settleAtHome();
    }

    @Test
    public void chatMessageReachesOthersAndPrivateMessageShows() throws Exception {
        settleAtHome();
        Peer pal = new Peer();
        pressKey(HASH);
        waitForScreen(42, 10);
        pressKey(FIRE);                       // "send" on the city channel
        Form form = waitForForm(10);
        String text = "hello" + System.nanoTime() % 1000;
        // Unlike typeInto, this sets the LCDUI text field directly, since the form is a standard
        // Form.
        textFields(form)[0].setString(text);
        fireCommand(form, Command.OK);
        // The city broadcast 13/4 reaches the peer with the sender's id, a string, and then the
        // message text.
        DataInputStream heard = pal.waitFor(13, 4, 30);
        assertEquals(myId(), heard.readLong());
        // The string before the text is not checked; it is read only to reach the text.
        heard.readUTF();
        assertEquals(text, heard.readUTF());

        pal.send(13, 5, myId(), "hi there");  // a private message from the other player
        // The chat screen records the sender of a waiting private message in pendingId, and the
        // test then checks its type.
        waitUntil("the private message", 40, () -> ChatScreen.instance.pendingId == pal.id);
        assertEquals(4, ChatScreen.instance.pendingType);
        assertTrue(String.valueOf(get(get(ChatScreen.instance, "chatTarget"), "texts")).contains("hi there"));
        pressKey(RIGHT_SOFT);
        settleAtHome();
    }

    @Test
    public void acceptedTradeOpensTheTradeScreenAndCancels() throws Exception {
        settleAtHome();
        Peer trader = new Peer();
        int sent = received().size();
        trader.send(12, 6, myId());           // the other player asks to trade
        waitUntil("the trade request", 40,
                () -> TradeController.instance != null && TradeController.instance.dialogOpen);
        pressKey(FIRE);                       // accept
        waitForScreen(48, 10);
        // The 12/7 answer carries the phone player's id and then a status byte, 2 when the trade
        // was accepted.
        DataInputStream answer = trader.waitFor(12, 7, 30);
        assertEquals(myId(), answer.readLong());
        assertEquals("accepted", 2, answer.readByte());
        pressKey(RIGHT_SOFT);                 // cancel the trade
        waitForScreen(18, 10);
        // Cancelling sends 12/10, which the peer must receive and the server log must show.
        trader.waitFor(12, 10, 30);
        assertTrue(sentSince(sent, "12/10"));
        settleAtHome();
    }

    @Test
    public void refusedPkChallengeTellsTheChallenger() throws Exception {
        settleAtHome();
        Peer rival = new Peer();
        int sent = received().size();
        rival.send(9, 14, myId());            // the other player challenges
        // The server answers the challenger at once with 9/44 and status 2; the refusal comes
        // later as a second 9/44.
        assertEquals("delivered", 2, rival.waitFor(9, 44, 5).readByte());
        // The PK controller from initCaches is polled until its prompt is active.
        waitUntil("the PK prompt", 40, () -> PetPkController.initCaches().isActive());
        pressKey(FIRE);                       // "no" has the focus
        waitUntil("the prompt to close", 10, () -> !PetPkController.initCaches().isActive());
        // waitFor removed the first 9/44 from the inbox, so this call gets the later one, whose
        // status is 0 for a refusal.
        DataInputStream answer = rival.waitFor(9, 44, 30);
        assertEquals("refused", 0, answer.readByte());
        assertTrue(sentSince(sent, "9/16"));
        settleAtHome();
    }

    // ---- steps -------------------------------------------------------------------------------

    static FriendScreen hud() {
        return MainCanvas.instance.hud;
    }

    static int state() {
        return (Integer) get(hud(), "state");
    }

    static long myId() {
        return GameSession.instance.playerId;
    }

    /** Key * at home opens the own profile on its profile tab. */
    static void openProfile() {
        // Settling first makes sure STAR reaches the home screen and not a notice.
        settleAtHome();
        pressKey(STAR);
        waitForScreen(33, 10);
        // Screen 33 opens before its profile tab reaches state 122, so both are waited for.
        waitUntil("the profile page", 10, () -> state() == 122);
    }

    static void leaveProfile() {
        pressKey(STAR);
        settleAtHome();
    }

    /** LEFT/RIGHT step through the profile buttons: friends, blacklist, signature, bag. */
    static void pressUntilButton(int index) {
        // At most four RIGHT presses, one per button, with a stop once menuIndex matches. From
        // button 0 to button 2 takes two presses; the assert fails if the cycle never lands on the
        // index.
        for (int i = 0; i < 4 && (Integer) get(hud(), "menuIndex") != index; i++) {
            pressKey(RIGHT);
        }
        assertEquals(index, (int) (Integer) get(hud(), "menuIndex"));
    }

    /** Types digits into the field with the keypad, waiting for a key's letter when it repeats. */
    static void typeInto(TextInputField field, String digits) {
        // lastKey lets a repeated key wait until the field has committed the previous character,
        // since quick taps on the same key would cycle the earlier character instead.
        int lastKey = -1;
        for (char c : digits.toCharArray()) {
            int key = -1;
            int taps = 0;
            // Finds the character group that holds c: group j is key '1'+j for j below 9 and '0'
            // otherwise, and the tap count is the position in the group plus one. A character at
            // index 2 of group 3 gives key '4' and three taps. If c is in no group, taps ends at
            // 0, nothing is pressed and the final assert fails.
            for (int j = 0; j < field.activeChars.length && key < 0; j++) {
                taps = field.activeChars[j].indexOf(c) + 1;
                if (taps > 0) {
                    key = j < 9 ? '1' + j : '0';
                }
            }
            if (key == lastKey) {
                waitUntil("the digit to be taken", 5, () -> field.keyIndex < 0);
            }
            for (int i = 0; i < taps; i++) {
                pressKey(key);
            }
            lastKey = key;
        }
        // keyIndex below 0 means no character is still pending, so getText includes the last
        // digit.
        waitUntil("the last digit to be taken", 5, () -> field.keyIndex < 0);
        assertEquals(digits, field.getText());
    }

    static void dismissNotice() {
        // A notice is taken to be up once GameScreen.transitioning turns true; one FIRE then
        // closes it.
        waitUntil("a notice", 30, () -> GameScreen.transitioning);
        pressKey(FIRE);
    }

    /** Waits for home and closes what notices come up there. */
    static void settleAtHome() {
        // Waits for screen 18, the screen every test returns to, before clearing what is left.
        waitForScreen(18, 30);
        waitUntil("home without notices", 40, () -> {
            // The announcement flag is read before FIRE is pressed, so this poll's result
            // describes the screen as it was before the press; a later poll must confirm the
            // screen is clear.
            boolean announcement = (Boolean) get(Counter.class, "messageOpen");
            if (GameScreen.transitioning || announcement) {
                pressKey(FIRE);
            }
            // Home counts as settled only when there is no transition, loading, alert, input lock,
            // queued notice in MainCanvas.pendingNotices or suspended session.
            return !announcement && !GameScreen.transitioning && !GameScreen.loading && !GameScreen.alertShown
                    && !GameScreen.inputLocked && ((Vector<?>) get(MainCanvas.class, "pendingNotices")).isEmpty()
                    && !GameSession.instance.suspended;
        });
    }

    // ---- the stand-in ------------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    static List<String> received() {
        // The test server's log of packets it got from the phone, each entry written as
        // "state/cmd".
        return (List<String>) get(LoginSequenceTest.standIn.game, "received");
    }

    /** Whether the stand-in got a packet (state/cmd) after the first {@code mark} ones. */
    static boolean sentSince(int mark, String packet) {
        List<String> all = received();
        // The list's lock is held while the sublist view is scanned, so an entry added at the same
        // moment cannot upset the view.
        synchronized (all) {
            return all.subList(mark, all.size()).contains(packet);
        }
    }

    /**
     * Takes an instance, or a Class for a static field. It walks up the superclasses because
     * getDeclaredField sees only a class's own fields, and it reads a static field with a null
     * receiver. A missing field fails the test with an AssertionError.
     */
    static Object get(Object target, String name) {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target instanceof Class ? null : target);
            } catch (NoSuchFieldException e) {
                // the superclass may declare it
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** A second player: a fresh account on the stand-in, with a character, talking over HTTP. */
    static final class Peer {
        /**
         * Shared across peers so each one gets its own user name and nick, such as "Pal1" and
         * "Pal2".
         */
        static int count;
        final String nick;
        final long id;
        /**
         * The session header returned by the server; it is null until the first response and is
         * replaced after every post.
         */
        private String uid;
        /**
         * Request counter, incremented before each post and sent as ct.
         */
        private int ct;
        /**
         * Packets received but not yet consumed, each held as {state, cmd, payload bytes}.
         */
        private final List<Object[]> inbox = new ArrayList<>();

        Peer() throws IOException {
            count++;
            String user = "peer" + count + "x" + System.nanoTime() % 1000;
            nick = "Pal" + count;
            // Registers the account through the judge server's HTTP endpoint, and the body is
            // drained before game packets are sent.
            URL judge = new URL(base() + "/judgeserver/judge?cmd=r&usr=" + user + "&pwd=secret99");
            HttpURLConnection c = (HttpURLConnection) judge.openConnection(Proxy.NO_PROXY);
            assertEquals(200, c.getResponseCode());
            c.getInputStream().readAllBytes();
            send(1, 1, "1.1.1", user, "secret99", "l", "1", "", "0");
            send(2, 1, user, "secret99", nick, 'f', 1, 1990, 1, 1, "hi", 0, "0");
            // the answer's profile (after the item and skill tables): the id, then the nick
            byte[] answer = waitFor(2, 1, 10).readAllBytes();
            // writeUTF puts a two-byte length before the nick, and its high byte is 0 for nicks
            // shorter than 256 bytes, so the nick is found as a zero char, a length char and the
            // nick. ISO-8859-1 maps each byte to one char, so the string index equals the byte
            // offset.
            int at = new String(answer, StandardCharsets.ISO_8859_1).indexOf("\0" + (char) nick.length() + nick);
            // The id is the long in the eight bytes just before that pattern: a match at 120 reads
            // bytes 112 to 119. A miss gives at = -1, and getLong then throws.
            id = ByteBuffer.wrap(answer).getLong(at - 8);
            assertTrue("the second player has an id", id > 0);
        }

        static String base() {
            // The server's HTTP listener on the loopback address, on whatever port it bound.
            return "http://127.0.0.1:" + LoginSequenceTest.standIn.http.getAddress().getPort();
        }

        /** Sends one packet (state, cmd) with the fields written as the client writes them. */
        void send(int state, int cmd, Object... fields) throws IOException {
            // Each field is encoded by its boxed type: a String as UTF, a Long as 8 bytes, an
            // Integer as 4 bytes and a Character as 2 bytes. Any other type is cast to Byte, so a
            // wrong type throws ClassCastException.
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(payload);
            for (Object f : fields) {
                if (f instanceof String) {
                    out.writeUTF((String) f);
                } else if (f instanceof Long) {
                    out.writeLong((Long) f);
                } else if (f instanceof Integer) {
                    out.writeInt((Integer) f);
                } else if (f instanceof Character) {
                    out.writeChar((Character) f);
                } else {
                    out.writeByte((Byte) f);
                }
            }
            // The eight-byte header holds the total length big-endian, 0x41, 0, the state, the cmd
            // big-endian and 0. One long as payload gives len 16, so the header starts 00 10.
            // Lengths above 65535 would lose their high bits.
            int len = 8 + payload.size();
            byte[] head = {(byte) (len >> 8), (byte) len, 0x41, 0, (byte) state, (byte) (cmd >> 8), (byte) cmd, 0};
            post(hex(head) + hex(payload.toByteArray()));
        }

        /** Polls until a packet (state, cmd) has come for this player; returns its payload. */
        DataInputStream waitFor(int state, int cmd, int seconds) throws IOException {
            // Takes the first matching packet and removes it, so a second wait for the same pair
            // gets the next such packet. Returning right after remove keeps the loop from going on
            // over the changed list.
            long end = System.currentTimeMillis() + seconds * 1000L;
            while (true) {
                for (Object[] p : inbox) {
                    if ((Integer) p[0] == state && (Integer) p[1] == cmd) {
                        inbox.remove(p);
                        return new DataInputStream(new ByteArrayInputStream((byte[]) p[2]));
                    }
                }
                // Fails once the deadline has passed without a match.
                assertTrue("the second player waited for " + state + "/" + cmd,
                        System.currentTimeMillis() < end);
                long next = System.currentTimeMillis() + 300;
                // waitUntil serves here as a sleep of about 300 ms between polls.
                waitUntil("the next poll", 1, () -> System.currentTimeMillis() >= next);
                // An empty post carries no packet, but its response brings whatever the server has
                // queued for this player.
                post("");
            }
        }

        private void post(String hexData) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(base() + "/petbaby").openConnection(Proxy.NO_PROXY);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            if (uid != null) {
                c.setRequestProperty("Uid", uid);
            }
            try (OutputStream o = c.getOutputStream()) {
                // The form body carries the packet as hex, the incremented counter and a fixed ua
                // value.
                o.write(("data=" + hexData + "&ct=" + (++ct) + "&ua=x").getBytes(StandardCharsets.ISO_8859_1));
            }
            assertEquals(200, c.getResponseCode());
            uid = c.getHeaderField("Uid");
            byte[] body = c.getInputStream().readAllBytes();
            int pos = 0;
            // The response is a run of packets with the same eight-byte header; parsing stops when
            // fewer than eight bytes remain. The state byte is masked with 0x7F, which drops its
            // top bit.
            while (pos + 8 <= body.length) {
                int len = ((body[pos] & 0xFF) << 8) | (body[pos + 1] & 0xFF);
                int cmd = ((body[pos + 5] & 0xFF) << 8) | (body[pos + 6] & 0xFF);
                inbox.add(new Object[] {body[pos + 4] & 0x7F, cmd,
                        Arrays.copyOfRange(body, pos + 8, pos + len)});
                pos += len;
            }
        }

        private static String hex(byte[] b) {
            StringBuilder s = new StringBuilder();
            for (byte x : b) {
                // Masking gives 0 to 255, so each byte becomes two uppercase hex digits: -1
                // becomes "FF".
                s.append(String.format("%02X", x & 0xFF));
            }
            return s.toString();
        }
    }

    @Test
    public void friendsChannelMessageIsRefusedBelowItsCostFromTheQuickFormAndTheChatScreen() throws Exception {
        settleAtHome();
        pressKey('7');                        // the quick send form
        Form form = waitForForm(10);
        ((ChoiceGroup) get(ChatScreen.instance, "channelGroup")).setSelectedIndex(3, true); // friends
        textFields(form)[1].setString("hi friends");
        assertRefusedBelowTheCost(form);

        settleAtHome();
        pressKey(HASH);
        waitForScreen(42, 10);
        toChannel(2);                         // friends
        // The chat screen counts idleTicks since the last message, and the test waits until more
        // than 50 have passed before FIRE opens the send form.
        waitUntil("the wait after the last message", 20, () -> (Integer) get(ChatScreen.instance, "idleTicks") > 50);
        pressKey(FIRE);                       // "send", with the balance for it
        form = waitForForm(10);
        textFields(form)[0].setString("hi friends");
        assertRefusedBelowTheCost(form);      // spent while the form was open
        toChannel(1);                         // back to the city, where the chat opens
        pressKey(RIGHT_SOFT);
        settleAtHome();
    }

    /** OK on the form with the balance one below the message cost: nothing is paid, a notice shows. */
    static void assertRefusedBelowTheCost(Form form) throws Exception {
        // The balance is restored before the assert, so a failing check still leaves the session's
        // money as it was. If the cost were 100, the balance is set to 99 and must still be 99
        // after OK.
        long balance = GameSession.instance.money;
        GameSession.instance.money = ChatScreen.messageCost - 1;
        fireCommand(form, Command.OK);
        long after = GameSession.instance.money;
        GameSession.instance.money = balance;
        assertEquals("nothing paid", ChatScreen.messageCost - 1, after);
        // OK leaves the LCDUI form, and the notice can appear only once the game canvas is shown
        // again.
        waitUntil("the game's screen again", 10, () -> MainCanvas.instance.isShown());
        dismissNotice();                      // "not enough money"
    }

    /** On the chat screen: the channel field, FIRE until it shows the channel, then "send". */
    static void toChannel(int channel) {
        // LEFT moves the focus to the channel field, each FIRE changes tabIndex, and RIGHT moves
        // back to "send". After three presses without a match, the assert fails.
        pressKey(LEFT);
        for (int i = 0; i < 3 && (Byte) get(ChatScreen.instance, "tabIndex") != channel; i++) {
            pressKey(FIRE);
        }
        assertEquals(channel, (int) (Byte) get(ChatScreen.instance, "tabIndex"));
        pressKey(RIGHT);
    }
}
