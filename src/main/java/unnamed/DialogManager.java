package unnamed;

/**
 * Starts the dialog with another player whose sprite was chosen on the map (layer 8 sprites carry
 * the player id), and tells which players the chat must ignore: those on the blacklist.
 */
public final class DialogManager {
    private static DialogManager instance;

    private DialogManager() {
    }

    public static DialogManager getInstance() {
        if (instance == null) {
            instance = new DialogManager();
        }
        return instance;
    }

    /**
     * Opens the player's profile, whose page offers chat, trade, friendship and PK.
     */
    public final void startDialog(long playerId) {
        FriendScreen.getInstance().showPlayerInfo(playerId);
    }

    /**
     * True when the player is on the blacklist.
     */
    public static boolean isMarked(long playerId) {
        return FriendScreen.isRequested(playerId);
    }
}
