package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A ticker bar at the top of the battle screen that scrolls chat messages across it.
 */
public final class HudRenderer {
    private static ScrollMessage ticker;

    private HudRenderer() {
    }

    /**
     * Queues text to scroll by repeat times in color. clearQueue drops the messages still
     * waiting first; keep is not used by this bar.
     */
    public static void showMessage(String text, byte repeat, int color, boolean clearQueue, boolean keep) {
        if (ticker == null) {
            ticker = new ScrollMessage(0, 0, GameScreen.screenWidth, 20);
        }
        if (clearQueue) {
            ticker.clearMessages();
        }
        ticker.addMessage(text, repeat, color);
    }

    /**
     * Paints the bar while it has messages.
     */
    public static void paint(Graphics g) {
        if (ticker != null && ticker.count() > 0) {
            ticker.paint(g);
        }
    }
}
