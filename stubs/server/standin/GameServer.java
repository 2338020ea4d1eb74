/*
 * Stand-in for the game server, which these machines do not have.
 * POST /petbaby with data=<hex packets>&ct=&ua=; answers with raw binary packets back to back
 * (the client's Packet layout), a Uid header and a Content-Length. Per player it keeps its state in
 * memory and queues what it pushes for the player's next reply (the client polls).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class GameServer implements HttpHandler {

    static final String[] CITIES = {"城市一", "城市二", "城市三", "城市四"};
    static final int TABLE_SIZE = 146;

    final JudgeServer judge;
    final Map<String, Session> sessions = new ConcurrentHashMap<>();
    final Map<String, Player> players = new ConcurrentHashMap<>();
    final AtomicLong ids = new AtomicLong(10000);
    /** The (s,c) of every packet received, in order: what the client sent, for tests and logs. */
    final List<String> received = java.util.Collections.synchronizedList(new ArrayList<>());
    final Game game = new Game(this);

    public GameServer(JudgeServer judge) {
        this.judge = judge;
    }

    /** One client connection, known by its Uid. */
    static final class Session {
        final String uid;
        Player player;
        int lastCt = -1;
        byte[] lastReply = new byte[0];
        final ByteArrayOutputStream outbox = new ByteArrayOutputStream();

        Session(String uid) {
            this.uid = uid;
        }
    }

    public void handle(HttpExchange ex) throws IOException {
        byte[] request = ex.getRequestBody().readAllBytes();
        Map<String, String> form = JudgeServer.query(new String(request, "ISO-8859-1"));
        String uid = ex.getRequestHeaders().getFirst("Uid");
        Session s = uid == null ? null : sessions.get(uid);
        if (s == null) {
            s = new Session(Long.toString(ids.incrementAndGet()));
            sessions.put(s.uid, s);
        }
        byte[] reply;
        synchronized (s) {
            if (s.player != null) {
                s.player.lastSeen = System.currentTimeMillis();
            }
            int ct = parseInt(form.get("ct"));
            if (ct == s.lastCt && ct >= 0) {
                reply = s.lastReply;
            } else {
                String host = ex.getRequestHeaders().getFirst("Host");
                for (byte[] packet : split(hex(form.getOrDefault("data", "")))) {
                    if (packet.length >= 8) {
                        int state = packet[4] & 0x7F;
                        int cmd = ((packet[5] & 0xFF) << 8) | (packet[6] & 0xFF);
                        received.add(state + "/" + cmd);
                        DataInputStream in = new DataInputStream(
                                new ByteArrayInputStream(packet, 8, packet.length - 8));
                        try {
                            game.dispatch(s, state, cmd, in, host);
                        } catch (IOException | RuntimeException e) {
                            System.err.println("stand-in: packet " + state + "/" + cmd + ": " + e);
                        }
                    }
                }
                reply = drain(s);
                s.lastCt = ct;
                s.lastReply = reply;
            }
        }
        ex.getResponseHeaders().set("Uid", s.uid);
        ex.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
        ex.getResponseBody().write(reply);
        ex.close();
    }

    /** Takes what others queued for the session's player (older), then what is queued for the session. */
    byte[] drain(Session s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if (s.player != null) {
            synchronized (s.player) {
                b.write(s.player.pushed.toByteArray(), 0, s.player.pushed.size());
                s.player.pushed.reset();
            }
        }
        synchronized (s.outbox) {
            b.write(s.outbox.toByteArray(), 0, s.outbox.size());
            s.outbox.reset();
        }
        return b.toByteArray();
    }

    /** Queues one packet (state, cmd) with the payload for the session's next reply. */
    static void send(Session s, int state, int cmd, byte[] payload) {
        synchronized (s.outbox) {
            write(s.outbox, state, cmd, payload);
        }
    }

    /** Queues a packet for a player who may be on another connection. */
    static void push(Player p, int state, int cmd, byte[] payload) {
        synchronized (p) {
            write(p.pushed, state, cmd, payload);
        }
    }

    static void write(ByteArrayOutputStream out, int state, int cmd, byte[] payload) {
        int len = 8 + payload.length;
        out.write(len >> 8);
        out.write(len);
        out.write(0x41);
        out.write(0);
        out.write(state);
        out.write(cmd >> 8);
        out.write(cmd);
        out.write(0);
        out.write(payload, 0, payload.length);
    }

    /** Cuts the request's packets apart by their length fields. */
    static List<byte[]> split(byte[] data) {
        List<byte[]> list = new ArrayList<>();
        int pos = 0;
        while (pos + 2 <= data.length) {
            int len = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
            if (len < 4 || pos + len > data.length) {
                break;
            }
            list.add(java.util.Arrays.copyOfRange(data, pos, pos + len));
            pos += len;
        }
        return list;
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** A payload being written. */
    static final class Out extends DataOutputStream {
        Out() {
            super(new ByteArrayOutputStream());
        }

        byte[] bytes() {
            return ((ByteArrayOutputStream) out).toByteArray();
        }

        Out utf(String s) throws IOException {
            writeUTF(s);
            return this;
        }

        Out i(int v) throws IOException {
            writeInt(v);
            return this;
        }

        Out b(int v) throws IOException {
            writeByte(v);
            return this;
        }

        Out l(long v) throws IOException {
            writeLong(v);
            return this;
        }

        Out z(boolean v) throws IOException {
            writeBoolean(v);
            return this;
        }
    }
}
