package unnamed;

import java.io.DataInputStream;

/**
 * Receives the chat-state commands 13/8 and 13/10, which the chat screen does not handle. Nothing
 * in the client asks for them and no reader gives their layout, so they are dropped unread.
 */
public final class CommandHandler {
    public static void handlePacket(int cmd, DataInputStream dis) {
    }
}
