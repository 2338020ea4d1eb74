package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Controller of the entertainment centre (scene mode 4, screen 46, server state 10), kept on
 * MainCanvas.overlay while the player is inside, plus the static helpers that build, label and
 * paint the shared dialog panels.
 */
public final class ItemHandler {
    private static ItemHandler instance;

    /**
     * Colour given to the dialog texts by paintFrame; setTextColor changes it.
     */
    private static int textColor = 0xffffff;

    /**
     * The walkable centre with its NPCs; null while the player is not inside.
     */
    public PlayCenterScene scene;

    public boolean finished;

    public boolean active;

    /**
     * The handler also receives the state 10 packets before the centre is entered.
     */
    public static ItemHandler getInstance() {
        if (instance == null) {
            instance = new ItemHandler();
        }
        return instance;
    }

    /**
     * Mode 4 opens the centre: the scene is built and shown as the overlay of screen 46.
     */
    public static void create() {
        ItemHandler handler = getInstance();
        handler.scene = new PlayCenterScene();
        MainCanvas.instance.overlay = handler;
    }

    /**
     * Null while the player is not in the entertainment centre.
     */
    public static ItemHandler getCurrent() {
        return MainCanvas.instance.overlay;
    }

    /**
     * Redraws the whole scene, so changed task NPCs show on the next frame.
     */
    public static void refresh() {
        ItemHandler handler = getCurrent();
        if (handler != null && handler.scene != null) {
            handler.scene.refresh(false);
        }
    }

    /**
     * Leaving the centre: the scene is dropped and, while a session is live, the server is asked
     * to let the player out (reply 10/2). At logout the session is already gone and nothing is
     * sent.
     */
    public static void reset() {
        if (instance != null) {
            instance.dispose();
            instance = null;
        }
        if (GameSession.instance != null) {
            // Waits on screen 19 like the other exits, so the city puts the hero back at the
            // entrance of screen 46 (CityScreen.release reads the screen before 19).
            GameScreen.setScreen(19);
            NetworkThread.session.begin(0, 10, 2);
            NetworkThread.session.end();
        }
    }

    /**
     * Key 0 in the centre: asks for the players in the same place (reply 10/3).
     */
    public static void requestPlayerList() {
        NetworkThread.session.begin(0, 10, 3);
        NetworkThread.session.end();
        PlayerList.getInstance().requestRefresh();
    }

    /**
     * 1: entered (the hero starts at the door), 2: left for the city, 3: player list.
     */
    public final void handlePacket(byte cmd, DataInputStream dis) {
        switch (cmd) {
            case 1:
                PlayCenterScene.initCaches();
                GameSession.getInstance().setMode((byte) 4);
                GameScreen.setScreen(46);
                break;
            case 2:
                GameSession.getInstance().setMode((byte) 1);
                GameScreen.setScreen(24);
                break;
            case 3:
                PlayerList.getInstance().enter(10, 3, dis);
                break;
            default:
                break;
        }
    }

    /**
     * Runs the centre once per frame: keys first (chat, profile, player list, leave), then the
     * hero and the sprites move and the scene is drawn.
     */
    public final void paint(Graphics g) {
        if (this.scene == null) {
            return;
        }
        this.scene.handleKeys();
        MapScene.handleSpecialKey();
        this.scene.pollKeys();
        PlayCenterScene.isPaused();
        if (this.scene == null) {
            return;
        }
        if (!MainCanvas.menuShown) {
            this.scene.updateHero();
        }
        this.scene.updateSprites();
        this.scene.paintScene(g);
    }

    public final void dispose() {
        if (this.scene != null) {
            this.scene.dispose();
            this.scene = null;
        }
    }

    public static void clearKeys() {
        GameScreen.clearFlags();
    }

    /**
     * Clears the pending keys, so the press that opened or closed a dialog is not read again.
     */
    public static void clearDialog() {
        GameScreen.clearFlags();
    }

    public static void setScreen(int screen) {
        GameScreen.setScreen(screen);
    }

    public static void setTextColor(int color) {
        textColor = color;
    }

    /**
     * Adds the two soft-key buttons at the bottom corners to the panel (to the current tab of a
     * TabMenu). A null label leaves that key out.
     */
    public static void setSoftKeys(WidgetGroup panel, String left, String right) {
        if (left != null) {
            panel.addChild(MapScene.createLeftButton(left));
        }
        if (right != null) {
            panel.addChild(MapScene.createRightButton(right));
        }
    }

    /**
     * The owner of a dialog moves its focus itself, so the arrow navigation is parked on the
     * panel while it paints.
     */
    public static void paintPanel(Graphics g, WidgetGroup panel) {
        Widget focus = WidgetGroup.current;
        WidgetGroup.current = panel;
        panel.paint(g);
        WidgetGroup.current = focus;
    }

    public static void paintMenu(Graphics g, MessageBox menu) {
        menu.paint(g);
    }

    /**
     * Paints a dialog with its texts in the colour set by setTextColor. A dialog not built yet
     * is skipped.
     */
    public static void paintFrame(Graphics g, LabelPanel panel) {
        if (panel == null) {
            return;
        }
        for (int i = 0; i < panel.childCount(); i++) {
            Widget child = panel.getChild(i);
            if (child instanceof ScrollText) {
                child.color = textColor;
            }
        }
        paintPanel(g, panel);
    }

    /**
     * Returns [panel, text]. The text box is widthPercent of the screen wide and heightPercent of
     * it high; the panel adds 24 for the title and 38 for the button row and padding, and is
     * centred.
     */
    public static Object[] createDialog(String title, String text, int widthPercent, int heightPercent) {
        return buildDialog(title, text, widthPercent, heightPercent, false);
    }

    /**
     * Notice dialog: [panel, text]; up and down scroll the text.
     */
    public static Object[] createNoticeDialog(String title, String text, boolean framed) {
        return buildDialog(title, text, 85, 40, framed);
    }

    /**
     * Waiting dialog: [panel, text].
     */
    public static Object[] createWaitDialog(String title, String text, int widthPercent, int heightPercent) {
        return buildDialog(title, text, widthPercent, heightPercent, false);
    }

    private static Object[] buildDialog(String title, String text, int widthPercent, int heightPercent, boolean framed) {
        int textHeight = GameScreen.screenHeight * heightPercent / 100;
        int panelHeight = textHeight + 24 + 10 + 21 + 5 + 2;
        int x = GameScreen.screenWidth * (100 - widthPercent) / 2 / 100;
        int y = (GameScreen.screenHeight - panelHeight) / 2;
        int width = GameScreen.screenWidth - x * 2;
        LabelPanel panel = new LabelPanel(x, y, width, panelHeight, title);
        ScrollText scrollText = new ScrollText(x + 5, y + 24, width - 10, textHeight, 1, framed, (byte) 5, text);
        scrollText.color = textColor;
        panel.addChild(scrollText);
        return new Object[]{panel, scrollText};
    }
}
