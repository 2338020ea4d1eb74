package unnamed;

import java.util.Vector;

/**
 * Splits each response body into packets on the network thread and queues them; update() hands
 * them to NetworkThread.handlePacket on the game thread, in arrival order.
 */
public final class PacketReceiver {
    private NetworkThread owner;
    private Vector queue = new Vector();

    public PacketReceiver(NetworkThread owner) {
        this.owner = owner;
    }

    /**
     * The body holds whole packets back to back, each starting with its own u16 length that counts
     * the whole packet. A null body (no content) is ignored.
     */
    public final void onReceive(byte[] body) {
        if (body == null) {
            return;
        }
        int pos = 0;
        while (pos + 2 <= body.length) {
            int length = ((body[pos] & 0xFF) << 8) | (body[pos + 1] & 0xFF);
            if (length < 4 || pos + length > body.length) {
                break;
            }
            byte[] data = new byte[length];
            System.arraycopy(body, pos, data, 0, length);
            Packet packet = new Packet();
            packet.setBuffer(data);
            packet.decode();
            if (packet.payload != null) {
                synchronized (this.queue) {
                    this.queue.addElement(packet);
                }
            }
            pos += length;
        }
    }

    /**
     * Called every frame by the game loop.
     */
    public final void update() {
        while (true) {
            Packet packet;
            synchronized (this.queue) {
                if (this.queue.isEmpty()) {
                    return;
                }
                packet = (Packet) this.queue.elementAt(0);
                this.queue.removeElementAt(0);
            }
            NetworkThread.handlePacket(packet);
        }
    }
}
