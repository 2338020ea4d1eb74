package unnamed;

/**
 * Per-account values kept in statics outside GameSession. reset() runs at logout so the next
 * login does not see the previous account's mail view or recharge offer.
 */
public final class SessionCache {
    public static void reset() {
        MailScreen.postage = 0;
        MailListPanel.showingList = false;
        MailListPanel.viewingDetail = false;
        MailListPanel.selectedIndex = 0;
        Charge.offer = null;
    }
}
