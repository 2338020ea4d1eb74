/*
 * Checks the client's packet layer from both ends. PacketWriter queues framed packets and stamps
 * their sequence numbers when buildHex renders the queue, and Packet.decode reads them back.
 * PacketReceiver splits a received body into packets but applies them only on update.
 * NetworkThread's worker runs against a local HttpServer or a bare ServerSocket to check its
 * retry, stop and connection-closing rules. The worker tests replace NetworkThread.instance and
 * set static fields such as useProxy and serverHostCopy afresh before each start.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Packet framing both ways, the receiver's splitting and dispatch, and the worker's retry rules. */
public class NetworkTest {

    @BeforeClass
    public static void setUp() throws Exception {
        UtilTest.startDevice();
    }

    /**
     * Two hex digits make each byte, e.g. "ab" → 0xAB, stored as the signed byte −85.
     */
    static byte[] unhex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** Splits what the writer queued (buildHex) into decoded packets, as the server reads them. */
    static List<Packet> sent(PacketWriter writer) {
        byte[] body = unhex(writer.buildHex());
        List<Packet> packets = new Vector<>();
        for (int pos = 0; pos < body.length;) {
            // Each packet opens with a big-endian u16 length that counts the whole packet, header
            // included. So the copy starts at pos, and the next packet starts length bytes further
            // on.
            int length = ((body[pos] & 0xFF) << 8) | (body[pos + 1] & 0xFF);
            byte[] data = new byte[length];
            System.arraycopy(body, pos, data, 0, length);
            Packet packet = new Packet();
            packet.setBuffer(data);
            packet.decode();
            packets.add(packet);
            pos += length;
        }
        return packets;
    }

    /** A server packet: u16 len, type, seq, state, u16 cmd, 0, payload. */
    private static byte[] packet(int state, int cmd, byte[] payload) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The header is 8 bytes (u16 length, type, sequence, state, u16 command and a 0), so a
        // 3-byte payload gives a length of 11.
        out.writeShort(8 + payload.length);
        out.writeByte(0x41);
        out.writeByte(7);
        out.writeByte(state);
        out.writeShort(cmd);
        out.writeByte(0);
        out.write(payload);
        return bytes.toByteArray();
    }

    /** A received mail without money or attachment (Mail(DataInputStream) layout). */
    private static void mail(DataOutputStream out, long id, String title) throws Exception {
        out.writeLong(id);
        out.writeLong(1000L + id);
        out.writeUTF("sender");
        out.writeUTF(title);
        out.writeUTF("");
        out.writeByte(1);
        out.writeByte(0);
        out.writeLong(0L);
        out.writeByte(0);
        out.writeInt(0);
    }

    @Test
    public void writerFramesPacketsStampsSequencesAndDecodeReadsThemBack() {
        PacketWriter writer = new PacketWriter(null);
        writer.begin(0, 5, 0x0102);
        writer.writeInt(7);
        writer.writeUTF("ab");
        writer.end();
        writer.sendEmpty();
        // The sequence is changed after both packets were queued and still shows in them, so it is
        // stamped when buildHex renders, each packet taking the next value.
        writer.sequence = 0xFE;

        String hex = writer.buildHex();
        // len 16 = 8 header bytes + 8 payload bytes, type 0x41, seq FF, state, cmd, 0; then the
        // keep-alive: len 4, type 0x81, seq wrapped to 00.
        assertEquals("0010" + "41" + "FF" + "05" + "0102" + "00" + "00000007" + "00026162" + "0004" + "81" + "00", hex);
        // Rendering empties the queue, so a second buildHex gives an empty string.
        assertEquals(0, writer.packetCount());
        assertEquals("", writer.buildHex());

        Packet packet = new Packet();
        // Only the first 16 bytes, the data packet, are decoded here.
        packet.setBuffer(Arrays.copyOf(unhex(hex), 16));
        packet.decode();
        assertEquals(5, packet.state);
        assertEquals(0x0102, packet.logicCmd);
        assertArrayEquals(new byte[] {0, 0, 0, 7, 0, 2, 'a', 'b'}, packet.payload);

        Packet keepAlive = new Packet();
        keepAlive.setBuffer(unhex("00048100"));
        keepAlive.decode();
        // Type 0x81 read as a signed byte is −127; a 4-byte packet has no payload, so the field
        // stays null.
        assertEquals(-127, keepAlive.type);
        assertNull(keepAlive.payload);
    }

    @Test
    public void receiverSplitsTheBodyAndHandsThePacketsInOrderOnUpdate() throws Exception {
        GameSession.getInstance();
        MailBox stale = new MailBox();
        GameSession.instance.mailBox = stale;

        ByteArrayOutputStream list = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(list);
        out.writeByte(1);
        mail(out, 1, "first");
        ByteArrayOutputStream single = new ByteArrayOutputStream();
        mail(new DataOutputStream(single), 2, "second");

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(packet(5, 4, list.toByteArray()));     // mailbox: replaces the box
        body.write(unhex("00044100"));                     // keep-alive: skipped
        body.write(packet(0x85, 8, single.toByteArray())); // new mail, state with the high bit set
        body.write(unhex("0020410005000800AB"));           // truncated tail: dropped

        PacketReceiver receiver = new PacketReceiver(null);
        receiver.onReceive(body.toByteArray());
        // onReceive only splits and stores the packets; the old box stays until update applies
        // them.
        assertSame(stale, GameSession.instance.mailBox);

        receiver.update();
        MailBox box = GameSession.instance.mailBox;
        // The mailbox packet replaces the box with its one mail. Then the new-mail packet,
        // dispatched even though its state has the high bit set, puts "second" in front of
        // "first".
        assertEquals(2, box.count());
        assertEquals("second", ((Mail) box.get(0)).title);
        assertEquals("first", ((Mail) box.get(1)).title);
    }

    /**
     * Runs a fresh worker with one queued packet against a local server answering with the given
     * codes (the last one repeats), until the worker stops or the given number of requests came.
     * Returns the request bodies.
     */
    private static boolean stoppedItself;

    /**
     * Request n is answered with codes[min(n, codes.length) − 1], so with (500, 200) the first
     * request gets 500 and every later one 200. The loop polls every 20 ms for up to 10 s and ends
     * early when the worker thread dies or enough requests have come. stoppedItself records
     * whether the thread had died, before stopWorker ends it either way.
     */
    private static List<String> exchange(int requests, int... codes) throws Exception {
        List<String> bodies = new Vector<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/petbaby", ex -> {
            bodies.add(new String(ex.getRequestBody().readAllBytes()));
            ex.sendResponseHeaders(codes[Math.min(bodies.size(), codes.length) - 1], -1);
            ex.close();
        });
        server.start();
        try {
            NetworkThread.instance = null;
            NetworkThread.getInstance();
            NetworkThread worker = NetworkThread.instance;
            NetworkThread.useProxy = false;
            NetworkThread.serverHostCopy = "127.0.0.1:" + server.getAddress().getPort();
            // Cleared first, so that finding it true afterwards shows it was set while the worker
            // ran.
            GameScreen.initialized = false;
            // The queued packet is 9 bytes: the header with state 3 and command 2, then the
            // payload byte 9, seen as "0009410103000200" "09" in the first request.
            NetworkThread.session.begin(0, 3, 2);
            NetworkThread.session.writeByte((byte) 9);
            NetworkThread.session.end();
            worker.start();
            Thread thread = worker.thread;
            for (long end = System.currentTimeMillis() + 10000; thread.isAlive() && bodies.size() < requests
                    && System.currentTimeMillis() < end;) {
                Thread.sleep(20);
            }
            stoppedItself = !thread.isAlive();
            worker.stopWorker();
            thread.join(5000);
        } finally {
            server.stop(0);
        }
        return bodies;
    }

    @Test
    public void aFailureRetriesTheSameRequestAndTheQueuedKeepAliveFollowsTheRecovery() throws Exception {
        List<String> bodies = exchange(3, 500, 200);
        assertEquals(3, bodies.size());
        // The first request carries that packet with sequence 01 and ct=1; the retry after the 500
        // sends the identical body, sequence and ct included.
        assertTrue(bodies.get(0), bodies.get(0).startsWith("data=0009410103000200" + "09&ct=1&"));
        assertEquals(bodies.get(0), bodies.get(1));
        // After the 200, the next request holds only a keep-alive (type 0x81, sequence 02) with
        // ct=2, and the worker runs on without setting initialized.
        assertTrue(bodies.get(2), bodies.get(2).startsWith("data=00048102&ct=2&"));
        assertTrue(!stoppedItself && !GameScreen.initialized);
    }

    @Test
    public void theFourthFailureInARowOr403StopsTheWorker() throws Exception {
        // With 500 on every request the worker makes four requests, then stops on its own and
        // initialized is set; a 403 stops it after the first.
        List<String> bodies = exchange(99, 500);
        assertEquals(4, bodies.size());
        assertTrue(stoppedItself);
        assertTrue(GameScreen.initialized);

        bodies = exchange(99, 403);
        assertEquals(1, bodies.size());
        assertTrue(stoppedItself);
        assertTrue(GameScreen.initialized);
    }

    @Test
    public void aFailedRequestClosesItsConnection() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(10000);
            NetworkThread.instance = null;
            NetworkThread.getInstance();
            NetworkThread worker = NetworkThread.instance;
            NetworkThread.useProxy = false;
            NetworkThread.serverHostCopy = "127.0.0.1:" + server.getLocalPort();
            NetworkThread.session.sendEmpty();
            worker.start();
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(5000);
                InputStream in = socket.getInputStream();
                byte[] request = new byte[4096];
                int length = 0;
                // Reads until the body's last field, the user agent, has arrived, so the whole
                // request is in before the reply goes out.
                while (!new String(request, 0, length).endsWith("&ua=" + NetworkThread.userAgent)) {
                    length += in.read(request, length, request.length - length);
                }
                socket.getOutputStream().write("HTTP/1.1 500 Server Error\r\nContent-Length: 5\r\n\r\nerror".getBytes());
                // The client closes the connection before it retries
                assertEquals(-1, in.read());
            } finally {
                worker.stopWorker();
            }
        }
    }
}
