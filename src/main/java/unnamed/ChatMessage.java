package unnamed;

/**
 * One entry of the chat screen's recent private-chat partners: who, under which name and gender.
 */
public final class ChatMessage {
    public long senderId;
    public String senderName;
    public char gender;

    public ChatMessage() {
    }
}
