/*
 * Runs the shop as a singleton with three views (menu, goods list, yes/no prompt) chosen by state.
 * Server replies read by handlePacket set the prices, fill the cached goods list and update money
 * and bags. paint draws the background panel, reads the keys for the current view, then draws that
 * view. Key handlers send the 12/x requests, and the replies change the view or show a result
 * notice. The goods list is fetched once and kept until close drops it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The shopping centre (GameSession mode 3, screen 41): 贾金山 sells items, 赛鲁班 enlarges the
 * treasure box and the pet house. It receives every 12/x packet except the trades (6-10), and
 * paint() also handles the keys, once per frame. Texts are GameTexts.shopTexts 0-19.
 */
public final class MailHandler {
    /**
     * Created lazily by getInstance and then reused, so prices and cached goods outlive each visit
     * until close or a new entry packet.
     */
    public static MailHandler instance;
    // 0 main menu, 1 goods list, 2 confirm prompt
    private byte state;
    // state to return to when the prompt closes
    private byte returnState;
    // 0 buy the selected item, 1 enlarge the box, 2 enlarge the pet house
    private byte pendingKind;
    // price of the next enlargement, 0 or less when the limit is reached
    private int boxPrice;
    private int housePrice;
    private int[] goodsIds;
    private int[] goodsPrices;
    private LabelPanel panel;
    private MessageBox menu;
    private ListTable goodsList;

    public static MailHandler getInstance() {
        if (instance == null) {
            instance = new MailHandler();
        }
        return instance;
    }

    /**
     * The three widgets are built once here and refilled later; the goods table has a name column
     * and a price column weighted 100 to 56.
     */
    public MailHandler() {
        this.panel = new LabelPanel(0, 0, GameScreen.screenWidth, GameScreen.screenHeight, GameTexts.shopTexts[0]);
        this.menu = new MessageBox(GameTexts.shopTexts[0], new String[] { GameTexts.shopTexts[1], GameTexts.shopTexts[2], GameTexts.shopTexts[3], GameTexts.shopTexts[4] });
        this.goodsList = new ListTable(10, 25, 156, 150, 8, new String[] { "STRING", "STRING" },
                new String[] { GameTexts.shopTexts[5], GameTexts.shopTexts[6] });
        this.goodsList.setColumnWeights(new int[] { 100, 56 });
    }

    public final byte getState() {
        return this.state;
    }

    /**
     * True while a list or a prompt is open.
     */
    public final boolean isInputBlocked() {
        return this.state != 0;
    }

    /**
     * Dropping goodsIds makes the next buy choice ask the server again instead of reopening the
     * old list.
     */
    public final void close() {
        this.state = 0;
        this.goodsIds = null;
        this.goodsPrices = null;
    }

    /**
     * 0 entered (int boxPrice, int housePrice); 1 goods (int n, n x (int itemId, int price));
     * 2 left for the city; 3 player list; 4 bought (byte r; r 1: long money, int itemId, byte
     * slot); 5 enlarged (byte kind, byte r; r 1: long money, byte newExtra, int nextPrice).
     * r: 1 done, 0 not enough money, 2 bag full / limit reached, other failed.
     */
    public final void handlePacket(byte group, int cmd, DataInputStream dis) throws IOException {
        byte result;
        switch (cmd) {
        case 0:
            this.boxPrice = dis.readInt();
            this.housePrice = dis.readInt();
            // Every entry starts on the main menu, whatever view was open before.
            this.state = 0;
            GameScreen.setScreen(41);
            break;
        case 1:
            MainCanvas.clearPendingTitle();
            // Both arrays have n entries, and index i pairs an item id with its price; a row's
            // name comes from the resource table by that id.
            int n = dis.readInt();
            this.goodsIds = new int[n];
            this.goodsPrices = new int[n];
            String[] names = new String[n];
            for (int i = 0; i < n; ++i) {
                this.goodsIds[i] = dis.readInt();
                this.goodsPrices[i] = dis.readInt();
                names[i] = ResourceTable.instance.getEntry(this.goodsIds[i]).name;
            }
            this.goodsList.setRowStrings(0, names);
            this.goodsList.setRowInts(1, this.goodsPrices);
            // The first row is highlighted, and state 1 switches paint to the list.
            this.goodsList.setSelectedRow(0);
            this.state = 1;
            break;
        case 2:
            GameSession.getInstance().setMode((byte) 1);
            GameScreen.setScreen(24);
            break;
        case 3:
            PlayerList.getInstance().enter(12, 3, dis);
            break;
        case 4:
            MainCanvas.clearPendingTitle();
            // The result byte comes first, and money, id and slot follow only when it is 1, so
            // nothing more is read on failure.
            if ((result = dis.readByte()) == 1) {
                GameSession.instance.money = dis.readLong();
                int itemId = dis.readInt();
                // itemId is read before the slot byte, matching the stream order; the slot is read
                // as the call's second argument.
                GameSession.instance.slots.setSlotFromTable(itemId, dis.readByte());
            }
            this.showResult(result, 14, 17);
            break;
        case 5:
            MainCanvas.clearPendingTitle();
            byte kind = dis.readByte();
            if ((result = dis.readByte()) == 1) {
                GameSession.instance.money = dis.readLong();
                byte extra = dis.readByte();
                // Kind 1 resizes the treasure box; any other kind resizes the pet house and
                // updates its price.
                if (kind == 1) {
                    GameSession.instance.slots.resize(extra);
                    // A next price of 0 or less makes the menu refuse that choice with text 18.
                    this.boxPrice = dis.readInt();
                } else {
                    GameSession.instance.entries.resize(extra);
                    this.housePrice = dis.readInt();
                }
            }
            this.showResult(result, 15, 18);
            break;
        default:
            break;
        }
    }

    /**
     * Result 0 uses text 16 for both actions, 1 and 2 use the caller's texts, and any other value
     * uses 19; for example, a full bag on buying (r 2) shows text 17.
     */
    private void showResult(byte result, int doneText, int fullText) {
        if (result == 1) {
            MainCanvas.showNotice(GameTexts.shopTexts[doneText]);
        } else if (result == 0) {
            MainCanvas.showNotice(GameTexts.shopTexts[16]);
        } else if (result == 2) {
            MainCanvas.showNotice(GameTexts.shopTexts[fullText]);
        } else {
            MainCanvas.showNotice(GameTexts.shopTexts[19]);
        }
    }

    public final void paint(Graphics g) {
        this.panel.paint(g);
        // While the session is suspended the keys are ignored, but the current view still paints.
        boolean keys = !GameSession.getInstance().suspended;
        if (this.state == 1) {
            if (keys) {
                this.handleGoodsKeys();
            }
            this.goodsList.paint(g);
        } else if (this.state == 2) {
            if (keys) {
                this.handlePromptKeys();
            }
            // The prompt itself belongs to MainCanvas; this class only stores what a yes answer
            // sends.
            MainCanvas.instance.paintPrompt(g);
        } else {
            if (keys) {
                this.handleMenuKeys();
            }
            this.menu.paint(g);
        }
    }

    private void handleMenuKeys() {
        this.menu.handleInput();
        if (GameScreen.checkEvent(4096) || MainCanvas.consumeBack()) {
            int choice = this.menu.getSelected();
            if (choice == 0) {
                // With no cached goods, 12/1 is sent and a busy mark shows; reply case 1 then
                // opens the list.
                if (this.goodsIds == null) {
                    NetworkThread.session.begin(0, 12, 1);
                    NetworkThread.session.end();
                    MainCanvas.showBusy();
                } else {
                    this.state = 1;
                }
            } else if (choice == 1 || choice == 2) {
                // The choice number doubles as pendingKind, so 1 or 2 is the kind byte later sent
                // with 12/5.
                int price = choice == 1 ? this.boxPrice : this.housePrice;
                if (price <= 0) {
                    MainCanvas.showNotice(GameTexts.shopTexts[18]);
                } else {
                    this.openPrompt((byte) choice, GameTexts.shopTexts[10], GameTexts.shopTexts[choice == 1 ? 11 : 12] + price + GameTexts.shopTexts[13]);
                }
            } else {
                GameScreen.setScreen(19);
                NetworkThread.session.begin(0, 12, 2);
                NetworkThread.session.end();
            }
            // Clearing the flags keeps the same press from being read again next frame.
            GameScreen.clearFlags();
        } else if (GameScreen.checkEvent(2048)) {
            MainCanvas.instance.openMainMenu();
            GameScreen.clearFlags();
        } else if (GameScreen.checkEvent(1)) {
            // The reply, case 3, hands the list to PlayerList.
            NetworkThread.session.begin(0, 12, 3);
            NetworkThread.session.end();
            PlayerList.getInstance().requestRefresh();
        } else {
            MapScene.handleSpecialKey();
        }
    }

    private void handleGoodsKeys() {
        if (GameScreen.checkEvent(4096) || MainCanvas.consumeBack()) {
            int row = this.goodsList.selectedRow;
            // An out-of-range row opens no prompt; the flags are still cleared.
            if (row >= 0 && row < this.goodsIds.length) {
                this.openPrompt((byte) 0, GameTexts.shopTexts[7], ResourceTable.instance.getEntry(this.goodsIds[row]).name + GameTexts.shopTexts[8] + this.goodsPrices[row] + GameTexts.shopTexts[9]);
            }
            GameScreen.clearFlags();
        } else if (GameScreen.checkEvent(2048)) {
            // Going back keeps the cached goods, so the list reopens without a request.
            this.state = 0;
            GameScreen.clearFlags();
        } else {
            this.goodsList.handleKeys();
        }
    }

    /**
     * returnState records the opener, so closing goes back to the menu for an enlargement and to
     * the list for a purchase.
     */
    private void openPrompt(byte kind, String title, String text) {
        this.pendingKind = kind;
        this.returnState = this.state;
        MainCanvas.instance.setPrompt(title, text);
        this.state = 2;
    }

    /**
     * Left and right pick yes or no; confirm sends the request when yes is picked.
     */
    private void handlePromptKeys() {
        if (GameScreen.checkEvent(32768) || GameScreen.checkEvent(4194304)) {
            MainCanvas.instance.toggleYesNo();
        } else if (GameScreen.checkEvent(4096) || GameScreen.checkEvent(1024)) {
            // Answering no sends nothing and only closes the prompt.
            if (MainCanvas.instance.yesSelected) {
                if (this.pendingKind == 0) {
                    NetworkThread.session.begin(0, 12, 4);
                    // The id comes from the row still selected, since the list ignores keys while
                    // the prompt is open.
                    NetworkThread.session.writeInt(this.goodsIds[this.goodsList.selectedRow]);
                } else {
                    NetworkThread.session.begin(0, 12, 5);
                    NetworkThread.session.writeByte(this.pendingKind);
                }
                NetworkThread.session.end();
                // The busy mark stays until reply 4 or 5 clears it and shows the result.
                MainCanvas.showBusy();
            }
            this.state = this.returnState;
            GameScreen.clearFlags();
        } else if (GameScreen.checkEvent(2048)) {
            this.state = this.returnState;
            GameScreen.clearFlags();
        }
    }
}
