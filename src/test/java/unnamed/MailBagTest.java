/*
 * Builds by hand the byte layouts the game reads (an item table and a received mail) and checks
 * what the game decodes from them. It also checks what taking, revoking and reordering do to
 * GameSession's bag and money, and which packets end up queued on NetworkThread.session. The
 * session and the bag are static and shared between tests. So freshBag reloads the table, makes a
 * new 20-slot bag with 1000 money and drains the queue before every test; onlySent then reads
 * back, through NetworkTest.sent, only what that test queued.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Mail layouts and attachments, and the bag's slot order sync. */
public class MailBagTest {

    @BeforeClass
    public static void setUp() throws Exception {
        UtilTest.startDevice();
    }

    /** An item table with items 1001..1003 in table 1 and the other four tables empty. */
    @Before
    public void freshBag() throws Exception {
        // The stream starts with one int, then five tables, each led by its record count. Only the
        // first table gets three records, ids 1001..1003. Each record's fields are written in the
        // order loadTables reads them, so one write more or less shifts every field after it.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0);
        for (int table = 0; table < 5; table++) {
            out.writeInt(table == 0 ? 3 : 0);
            for (int i = 1; table == 0 && i <= 3; i++) {
                out.writeInt(1000 + i);
                out.writeUTF("item" + i);
                out.writeInt(1000 + i);
                out.writeInt(0);
                out.writeInt(0);
                out.writeUTF("");
                out.writeByte(0);
                out.writeByte(0);
                out.writeInt(0);
            }
        }
        ResourceTable.getInstance().loadTables(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        GameSession.getInstance().slots = new Inventory(20);
        GameSession.instance.money = 1000L;
        NetworkThread.getInstance();
        // buildHex hands out and empties the queue (see NetworkTest), which drops any packets an
        // earlier test left behind.
        NetworkThread.session.buildHex();
    }

    private static Packet onlySent() {
        List<Packet> packets = NetworkTest.sent(NetworkThread.session);
        // Exactly one packet must have been queued since the last drain, and the call to sent
        // drains the queue again.
        assertEquals(1, packets.size());
        return packets.get(0);
    }

    @Test
    public void receivedMailReadsItsLayoutAndTakingPaysCashOnDeliveryForTheItem() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeLong(77L);
        out.writeLong(12345L);
        out.writeUTF("bob");
        out.writeUTF("hi");
        out.writeUTF("a$b");
        out.writeByte(0);
        out.writeByte(-1);
        // Taking the attachment costs this 50, so the money goes from 1000 to 950 below.
        out.writeLong(50L);
        out.writeByte(1);
        out.writeInt(1002);
        out.writeInt(9);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        Mail mail = new Mail(in);
        // Nothing may be left over, because the constructor reads every field written above; the
        // "$" in the content comes back as a line break.
        assertEquals(0, in.available());
        assertEquals(77L, mail.mailId);
        assertEquals(12345L, mail.senderId);
        assertEquals("bob", mail.sender);
        assertEquals("hi", mail.title);
        assertEquals("a\nb", mail.content);
        assertEquals(9, mail.questId);
        Item2 item = ResourceTable.instance.getEntry(1002);
        assertSame(item, mail.attachment);

        // Slot 0 is filled so that the taken item must land in slot 1, the first free one.
        GameSession.instance.slots.setSlotFromTable(1001, 0);
        mail.takeAdjunct();
        assertSame(item, GameSession.instance.slots.getSlot(1));
        assertEquals(950L, GameSession.instance.money);
        assertEquals(0, mail.adjunctType);
        assertEquals(0, mail.moneyFlag);
    }

    @Test
    public void sentMailWritesItsLayoutAndRevokingTakesTheItemMoneyAndPostage() throws Exception {
        GameSession.instance.slots.setSlotFromTable(1003, 2);
        MailScreen.postage = 5;
        Mail mail = new Mail();
        mail.setReceiverId("10001");
        mail.title = "t";
        mail.content = "c";
        mail.moneyFlag = 1;
        mail.moneyAmount = 30L;
        mail.adjunctType = 1;
        mail.adjunctPos = 2;
        mail.attachment = GameSession.instance.slots.getSlot(2);
        // As MailScreen.resetForm sends it.
        NetworkThread.session.begin(0, 5, 1);
        mail.write(NetworkThread.session);
        NetworkThread.session.end();
        // Revoking after sending empties slot 2 and charges the 30 sent plus the postage of 5:
        // 1000 − 5 − 30 = 965.
        mail.revokeAdjunct();

        Packet packet = onlySent();
        assertEquals(1, packet.logicCmd);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet.payload));
        assertEquals("10001", in.readUTF());
        assertEquals("t", in.readUTF());
        assertEquals("c", in.readUTF());
        assertEquals(1, in.readByte());
        assertEquals(30L, in.readLong());
        assertEquals(1, in.readByte());
        assertEquals(2, in.readByte());
        // The attached item goes out as its id, 1003, followed by an int 0 that closes the
        // payload.
        assertEquals(1003, in.readInt());
        assertEquals(0, in.readInt());
        assertEquals(0, in.available());

        assertNull(GameSession.instance.slots.getSlot(2));
        assertEquals(1000L - 5 - 30, GameSession.instance.money);
        assertEquals(0, mail.adjunctType);
    }

    @Test
    public void movedSlotsAreSentAsOriginalAndNewIndexPairsOnlyWhenSomethingMoved() {
        Inventory bag = GameSession.instance.slots;
        bag.setSlotFromTable(1001, 0);
        bag.setSlotFromTable(1002, 1);
        bag.setSlotFromTable(1003, 2);
        bag.buildOrder();
        // Just after buildOrder nothing differs from the recorded order, so nothing is sent.
        bag.sendOrderChanges();
        assertEquals(0, NetworkThread.session.packetCount());

        bag.swapSlots(0, 3);
        bag.swapSlots(1, 2);
        bag.sendOrderChanges();
        Packet packet = onlySent();
        assertEquals(3, packet.state);
        assertEquals(5, packet.logicCmd);
        // After the swaps, 1001 sits in slot 3, 1003 in slot 1 and 1002 in slot 2. The payload is
        // the pair count, then one (original, new) pair per moved item: 2→1, 1→2, 0→3.
        assertArrayEquals(new byte[] {3, 2, 1, 1, 2, 0, 3}, packet.payload);

        // The item first in slot 0, moved and then taken away (mailed): no pair is sent for it.
        bag.setSlotFromTable(1001, 0);
        // The new baseline is 1001, 1003, 1002, 1001 in slots 0..3. The item moved from 0 to 5 is
        // then cleared, so only 1003's move from 1 to 6 is sent.
        bag.buildOrder();
        bag.swapSlots(0, 5);
        bag.clearSlot(5);
        bag.swapSlots(1, 6);
        bag.sendOrderChanges();
        assertArrayEquals(new byte[] {1, 1, 6}, onlySent().payload);
    }

    @Test
    public void countAllItemsCountsTheExtendedBag() {
        Inventory bag = GameSession.instance.slots;
        bag.resize(5);
        bag.setSlotFromTable(1001, 3);
        // Slot 22 lies past the 20 slots freshBag made and is used only after resize(5); the count
        // of 2 includes it.
        bag.setSlotFromTable(1002, 22);
        assertEquals(2, Inventory.countAllItems());
    }
}
