/*
 * Runs the friend and player-profile screens as a state machine that paintScreen drives once per
 * frame. paintScreen dispatches on the state field, each state builds or paints its widgets and
 * polls key events, and setState moves on while clearing pending keys. Requests go out as
 * NetworkThread.session packets, and replies come back through handlePacket, which updates the
 * shared GameSession arrays and often changes the state. GameSession holds two sets of parallel
 * arrays, the friend set (ids, labels, counters, codeNames) and a second set (weights, tags,
 * offsets, extras). The append, remove and sort helpers keep each set aligned by index. One
 * instance is stored in MainCanvas.instance.hud.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

/**
 * Widget trees, menus and the current target survive between states because the one shared
 * instance is reused, so a state may rely on widgets an earlier state built.
 */
public final class FriendScreen implements CommandListener {
    private PetMenuScreen petMenu;
    /**
     * State code dispatched by paintScreen. Many states come in pairs: the first builds widgets
     * once and moves to the second, which paints every frame. For example, 0 loads the list and
     * moves to 2, and 120 builds the main page and moves to 122. Change it only through setState
     * so pending keys are cleared.
     */
    private int state;
    /**
     * Text taken from the TextBox on OK. onSignatureResult copies it into GameSession.signature
     * only when the reply reports success, so it must stay unchanged until that reply arrives.
     */
    private String inputText;
    private LabelPanel mainPanel;
    private ListTable friendList;
    private TabMenu listForm;
    /**
     * Initial friend arrays that syncLists replaces with references to GameSession's arrays. After
     * that, sorting these fields reorders the session's own data.
     */
    private String[] labels = {"A", "B"};
    private long[] ids = {1L, 2L};
    private int[] counts = new int[this.ids.length];
    private String[] codes = {"41", "44"};
    private String genderCode = "41";
    private String playerName = "name";
    /**
     * Player id for the next request or menu action. List selection, the request senders and most
     * reply handlers set it. onDeleteResult and onCancelResult read it later to decide which entry
     * to remove.
     */
    private long targetId;
    private int targetRank;
    /**
     * Second-set arrays, handled the same way as the friend arrays: syncLists aliases them to
     * GameSession and the sorts reorder them in place.
     */
    private String[] tags = {"C", "D"};
    private long[] weights = {3L, 4L};
    private int[] offsets = new int[this.weights.length];
    private String[] extras = {"41", "44"};
    /**
     * Marks from a command 6 reply, aligned by index with selectedIds. setIds resets it to null
     * whenever it sends a new id list, so old marks never apply to the new order.
     */
    private boolean[] flags;
    /**
     * Private copy of the id list last sent by setIds. Its order defines what each index in flags
     * refers to.
     */
    private long[] selectedIds;
    private MessageBox menuB;
    private MessageBox menuA;
    private TextBox textBox;
    private Command okCommand;
    private Command cancelCommand;
    private MIDlet midlet;
    private Displayable previousScreen;
    private LabelPanel headerPanel;
    private TabMenu mainTabs;
    private TextInputField countField;
    private ScrollText infoText;
    /**
     * The four home-tab buttons created by buildDetailPage. menuIndex chooses which one is
     * highlighted.
     */
    private Button[] tabButtons = new Button[4];
    /**
     * Highlighted option button on the other-player page, from 0 to 3, matching menuButtons and
     * the slot masks.
     */
    private int tabIndex;
    /**
     * Focused pet slot on a pet tab: 0 is the left pet and 1 the right pet.
     */
    private int subIndex;
    /**
     * Centre points beside the two value labels. drawHeader draws a tile and a number at each of
     * them on the home tab.
     */
    private int coinX;
    private int coinY;
    private int balanceX;
    private int balanceY;
    private TextInputField authorField;
    private ScrollText listText;
    private String tabTitle;
    private String selectedLabel;
    /**
     * Tab label to reselect the next time buildMainPage runs. Most painting states set it every
     * frame, so returning through state 120 lands on the tab the user left from.
     */
    private String infoTab;
    private ListTable emptyList;
    private String pendingTab;
    /**
     * Same as pendingTab, but buildOptionScreen reads it for the other-player tabs.
     */
    private String pendingSelect;
    private LabelPanel optionPanel;
    private TabMenu optionTabs;
    private LabelPanel popupPanel;
    private TextInputField popupField;
    private Button leftSlot;
    private Button rightSlot;
    /**
     * Slots filled by onInfo from a player-info reply. Index 0 is the player id and 7 the pet
     * count; buildOptionPage shows 2, 5 and strings 1, 3 and 6. Writes go through bounds-checked
     * setters.
     */
    private long[] values = new long[30];
    private String[] strings = new String[30];
    /**
     * Painting state of the current option screen (92, 102 or 112). The other-pet detail returns
     * to it, and onInfo falls back to it on an error reply.
     */
    private int returnScreen;
    /**
     * State that onInfo enters after a successful info reply. Callers set it when they send
     * request type 5.
     */
    private int nextScreen;
    private String pairText;
    private Pet petA;
    private Pet petB;
    private int menuIndex;
    /**
     * Pet slot marked for a swap. Integer.MIN_VALUE means no mark, which is why every test for "no
     * mark" uses a negative check.
     */
    private int pendingIndex = Integer.MIN_VALUE;
    private LabelPanel inputPanel;
    private String inputKey;
    private Button okButton;
    private Button cancelButton;
    private Button[] menuButtons = new Button[4];
    private ScrollText detailText;
    /**
     * Slot masks for the option buttons. Index i matches menuButtons[i] and the tabIndex == i
     * branch in handleOptionKeys. allSlots enables all four, enabledSlots (set in the constructor)
     * hides slot 2, and blockedSlots enables only slot 2.
     */
    private boolean[] allSlots = {true, true, true, true};
    private boolean[] enabledSlots;
    private boolean[] blockedSlots;
    private PetInfoScreen detailScreen;
    /**
     * Screen id to restore when this screen is left. open and showPlayerInfo record it;
     * Integer.MIN_VALUE until then.
     */
    private int returnState;
    private LabelPanel scrollPanel;
    private ScrollText scrollText;
    private MessageBox roleMenu;
    private MessageBox sexMenu;

    /**
     * Starting in state 120 makes the first paintScreen build the main page. zArr gives slots 0, 1
     * and 3 and zArr2 only slot 2, which fixes which option buttons states 90 and 100 show.
     */
    private FriendScreen() {
        boolean[] zArr = new boolean[4];
        zArr[0] = true;
        zArr[1] = true;
        zArr[3] = true;
        this.enabledSlots = zArr;
        boolean[] zArr2 = new boolean[4];
        zArr2[2] = true;
        this.blockedSlots = zArr2;
        this.returnState = Integer.MIN_VALUE;
        setState(120);
    }

    /**
     * Creates the instance lazily on first use and keeps it in MainCanvas.instance.hud. Reply
     * handlers such as onSignatureResult go through this method to reach the live widgets.
     */
    public static FriendScreen getInstance() {
        if (MainCanvas.instance.hud == null) {
            MainCanvas.instance.hud = new FriendScreen();
        }
        return MainCanvas.instance.hud;
    }

    /**
     * Clears pending keys on every transition, so the key that caused a change is not seen again
     * by the new state. It then requests garbage collection, so every transition pays that cost.
     */
    private void setState(int newState) {
        this.state = newState;
        ItemHandler.clearKeys();
        System.gc();
    }

    /**
     * Acts only while the TextBox is up (state 42). Both commands go to state 122 and restore the
     * screen saved by showInputBox. Only OK with text that differs from the current signature
     * sends it; the stored signature changes later, in onSignatureResult.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (this.state == 42) {
            if (command == this.okCommand) {
                setState(122);
                if (this.midlet != null && this.previousScreen != null) {
                    Display.getDisplay(this.midlet).setCurrent(this.previousScreen);
                }
                this.inputText = new StringBuffer(String.valueOf(this.textBox.getString())).toString();
                if (!this.inputText.equals(GameSession.getInstance().signature)) {
                    sendMessage(this.inputText);
                    return;
                }
            } else if (command == this.cancelCommand) {
                setState(122);
                if (this.midlet != null && this.previousScreen != null) {
                    Display.getDisplay(this.midlet).setCurrent(this.previousScreen);
                }
            }
        }
    }

    private void loadFriendList() {
        // syncLists must run first so that sortById reorders GameSession's arrays themselves, not
        // the initial field values.
        syncLists();
        sortById(this.ids, this.counts, this.labels, this.codes);
        showList(GameTexts.getFriendText(0), this.codes, this.labels, this.ids);
        // Sent after sorting, so selectedIds and the later flags follow the same order as the
        // table rows.
        setIds(GameSession.getInstance().ids);
    }

    /**
     * Unlike loadFriendList, no sort happens here. The second set is first sorted when a tab key
     * is pressed in paintBlackList.
     */
    private void loadBlackList() {
        syncLists();
        showList(GameTexts.getFriendText(20), this.extras, this.tags, this.weights);
        setIds(GameSession.getInstance().weights);
    }

    /**
     * Builds the panel once. Both tabs hold the same ListTable, so switching tabs only refills its
     * columns. Every call retitles the panel, loads icons, names and ids into columns 0 to 2, and
     * ends on tab 0, which matches the id column it just loaded.
     */
    private void showList(String title, String[] icons, String[] names, long[] ids) {
        if (this.mainPanel == null) {
            this.mainPanel = new LabelPanel(0, 0, GameScreen.screenWidth, GameScreen.screenHeight, title);
            // Columns are icon index, name and id. setColumnWeights gives them relative widths of
            // 10, 90 and 50.
            this.friendList = new ListTable(10, 40, 156, 140, 10, new String[]{"IMAGEINDEX", "STRING", "STRING"}, new String[]{" ", GameTexts.getFriendText(1), "ID"});
            this.friendList.setColumnWeights(new int[]{10, 90, 50});
            TabMenu tabMenu = new TabMenu(5, 20, GameScreen.screenWidth - 10, GameScreen.screenHeight - 40);
            tabMenu.addTab("  ID  ");
            tabMenu.addItem(0, this.friendList);
            tabMenu.selectTab(0);
            ItemHandler.setSoftKeys(tabMenu, GameTexts.getFriendText(2), GameTexts.getPlayCenterText(3));
            tabMenu.addTab(new StringBuffer(" ").append(GameTexts.getFriendText(33)).append(" ").toString());
            tabMenu.addItem(1, this.friendList);
            tabMenu.selectTab(1);
            ItemHandler.setSoftKeys(tabMenu, GameTexts.getFriendText(2), GameTexts.getPlayCenterText(3));
            this.mainPanel.addChild(tabMenu);
            this.listForm = tabMenu;
        }
        this.mainPanel.setCaption(title);
        this.friendList.setRowData(0, icons, "IMAGEINDEX");
        this.friendList.setRowStrings(1, names);
        this.friendList.setRowLongs(2, ids);
        this.friendList.setHeaderAt(2, "ID");
        this.listForm.selectTab(0);
    }

    /**
     * Same packet as sendRequest, (0, 8, type) followed by the id as a long, but the busy
     * indicator is shown first. A negative type sends nothing and leaves targetId unchanged.
     */
    private void sendBusyRequest(int type, long id) {
        if (type >= 0) {
            MainCanvas.showBusy();
            NetworkThread.getInstance();
            PacketWriter packetWriter = NetworkThread.session;
            this.targetId = id;
            packetWriter.begin(0, 8, type);
            packetWriter.writeLong(id);
            packetWriter.end();
        }
    }

    /**
     * Variant without the busy indicator. Callers such as paintBlackMenu and drawInputPage call
     * MainCanvas.showBusy themselves.
     */
    public final void sendRequest(int type, long id) {
        if (type >= 0) {
            NetworkThread.getInstance();
            PacketWriter packetWriter = NetworkThread.session;
            this.targetId = id;
            packetWriter.begin(0, 8, type);
            packetWriter.writeLong(id);
            packetWriter.end();
        }
    }

    /**
     * Shows the busy indicator and sends packet (0, 4, 9) holding the new signature text.
     */
    private static void sendMessage(String signature) {
        MainCanvas.showBusy();
        NetworkThread.getInstance();
        PacketWriter packetWriter = NetworkThread.session;
        packetWriter.begin(0, 4, 9);
        packetWriter.writeUTF(signature);
        packetWriter.end();
    }

    /**
     * Keeps a copy of the list so that flags returned later by index still line up after the
     * session arrays are re-sorted or shrink. Packet (0, 8, 6) carries the count and then each id.
     * Null input sends nothing and keeps the old marks.
     */
    private void setIds(long[] jArr) {
        if (jArr == null) {
            return;
        }
        long[] jArr2 = new long[jArr.length];
        System.arraycopy(jArr, 0, jArr2, 0, jArr2.length);
        this.selectedIds = jArr2;
        this.flags = null;
        NetworkThread.getInstance();
        PacketWriter packetWriter = NetworkThread.session;
        if (packetWriter != null && jArr != null) {
            packetWriter.begin(0, 8, 6);
            packetWriter.writeInt(jArr.length);
            for (int i = 0; i < jArr.length; i++) {
                packetWriter.writeLong(jArr[i]);
            }
            packetWriter.end();
        }
    }

    /**
     * Reply layout is an int count followed by one byte per entry; only a byte of 1 counts as
     * marked. If the stream ends early, the exception is swallowed and flags is left as it was.
     */
    private void readFlags(DataInputStream dataInputStream) {
        try {
            int count = dataInputStream.readInt();
            Vector read = new Vector();
            for (int i = 0; i < count; i++) {
                read.addElement(dataInputStream.readByte() == 1 ? Boolean.TRUE : Boolean.FALSE);
            }
            boolean[] zArr = new boolean[count];
            for (int i = 0; i < zArr.length; i++) {
                zArr[i] = ((Boolean) read.elementAt(i)).booleanValue();
            }
            this.flags = zArr;
        } catch (Exception e) {
        }
    }

    /**
     * Maps an id to its position in the list last sent by setIds. No marks, an unknown id, or a
     * flags array shorter than that list all count as not marked.
     */
    private boolean isMarked(long id) {
        int indexOf = indexOf(this.selectedIds, id);
        if (this.flags != null && indexOf >= 0 && indexOf < this.flags.length) {
            return this.flags[indexOf];
        }
        return false;
    }

    /**
     * Names pet slot 0 if it exists, otherwise slot 1, in packet (0, 4, 10). The id is cast to
     * int, so only its low 32 bits are sent. The two bytes that follow are 0 then 1 for slot 0,
     * and 1 then 0 for slot 1. With neither pet, nothing is sent.
     */
    private static void sendChoice() {
        NetworkThread.getInstance();
        PacketWriter packetWriter = NetworkThread.session;
        Pet pet = (Pet) GameSession.getInstance().entries.getPet(0);
        Pet pet2 = (Pet) GameSession.getInstance().entries.getPet(1);
        if (pet != null) {
            packetWriter.begin(0, 4, 10);
            packetWriter.writeInt((int) pet.id);
            packetWriter.writeByte((byte) 0);
            packetWriter.writeByte((byte) 1);
        } else if (pet2 != null) {
            packetWriter.begin(0, 4, 10);
            packetWriter.writeInt((int) pet2.id);
            packetWriter.writeByte((byte) 1);
            packetWriter.writeByte((byte) 0);
        } else {
            return;
        }
        packetWriter.end();
    }

    /**
     * Status 0 shows a failure notice. Status 1 commits inputText as the signature and redraws the
     * home-tab text. Any other value does nothing.
     */
    public final void onSignatureResult(DataInputStream dataInputStream) {
        try {
            byte readByte = dataInputStream.readByte();
            if (readByte == 0) {
                MainCanvas.showNotice(GameTexts.getFriendText(4));
                return;
            }
            if (readByte == 1) {
                GameSession.getInstance().signature = this.inputText;
                getInstance().infoText.clear();
                getInstance().infoText.addText(new StringBuffer().append(this.inputText).toString());
                MainCanvas.showNotice(GameTexts.getFriendText(5));
            }
        } catch (Exception e) {
        }
    }

    /**
     * The status byte is read but any value leads to the swap. The page is rebuilt from scratch so
     * both slots show the swapped pets. The pet tab is then reselected, the swap mark cleared, and
     * state 122 leaves the confirm state 125.
     */
    public final void onSwapResult(DataInputStream dataInputStream) {
        try {
            dataInputStream.readByte();
            GameSession.getInstance().entries.swapPets(0, 1);
            getInstance().buildMainPage();
            getInstance().mainTabs.selectTabByLabel(this.selectedLabel);
            getInstance().subIndex = 0;
            getInstance().pendingIndex = Integer.MIN_VALUE;
            setState(122);
            MainCanvas.showNotice(GameTexts.getFriendText(57));
        } catch (Exception e) {
        }
    }

    /**
     * authorField exists only after the home page has been built, so the value is always kept in
     * GameSession for the next build. The queued notice uses id -1.
     */
    public final void onMessage(DataInputStream dataInputStream) {
        try {
            String stringBuffer = new StringBuffer(String.valueOf(dataInputStream.readUTF())).toString();
            if (this.authorField != null) {
                this.authorField.setText(stringBuffer);
            }
            GameSession.getInstance().author = stringBuffer;
            MainCanvas.queueNotice(new StringBuffer(String.valueOf(GameTexts.getFriendText(58))).append(stringBuffer).toString(), -1L);
        } catch (Exception e) {
        }
    }

    /**
     * Built once with four options that paintFriendMenu handles as cases 0 to 3. Later calls only
     * retitle it with the chosen player's name. The selection is reset to 0 so the menu always
     * opens on the first option.
     */
    private void initMenuA() {
        if (this.menuA == null) {
            this.menuA = new MessageBox(this.playerName, new String[]{GameTexts.getFriendText(7), GameTexts.getFriendText(8), GameTexts.getFriendText(9), GameTexts.getFriendText(10)});
        } else {
            this.menuA.setText(this.playerName);
        }
        this.menuA.setSelected(0);
    }

    /**
     * Three-option menu for the second list, handled as cases 0 to 2 in paintBlackMenu. It is
     * reused and reset to the first option in the same way as menuA.
     */
    private void initMenuB() {
        if (this.menuB == null) {
            this.menuB = new MessageBox(this.playerName, new String[]{GameTexts.getFriendText(11), GameTexts.getFriendText(12), GameTexts.getFriendText(10)});
        } else {
            this.menuB.setText(this.playerName);
        }
        this.menuB.setSelected(0);
    }

    /**
     * Created only once, so the prefilled text is the signature at first use. It allows up to 50
     * characters with constraint 0 (TextField.ANY). Command types 4 and 2 are Command.OK and
     * Command.BACK, and commandAction handles both.
     */
    private void initInputBox() {
        if (this.textBox == null) {
            this.okCommand = new Command(GameTexts.getPlayCenterText(24), 4, 1);
            this.cancelCommand = new Command(GameTexts.getPlayCenterText(19), 2, 1);
            this.textBox = new TextBox(GameTexts.getFriendText(13), new StringBuffer(String.valueOf(GameSession.getInstance().signature)).toString(), 50, 0);
            this.textBox.addCommand(this.okCommand);
            this.textBox.addCommand(this.cancelCommand);
            this.textBox.setCommandListener(this);
        }
    }

    /**
     * Runs every frame in state 42. The guard stops previousScreen from being overwritten with the
     * TextBox itself once the box is showing, so the earlier screen can be restored.
     */
    private void showInputBox(MIDlet mIDlet) {
        Displayable current = Display.getDisplay(mIDlet).getCurrent();
        if (current != this.textBox && this.textBox != null) {
            this.midlet = mIDlet;
            this.previousScreen = current;
            Display.getDisplay(mIDlet).setCurrent(this.textBox);
        }
    }

    /**
     * Used in pointer mode and on popup pages, where no home or option button should appear
     * highlighted.
     */
    private void deactivateButtons(boolean deactivate) {
        if (deactivate) {
            for (int i = 0; i < this.tabButtons.length; i++) {
                if (this.tabButtons[i] != null) {
                    this.tabButtons[i].setActive(false);
                }
            }
            for (int i2 = 0; i2 < this.menuButtons.length; i2++) {
                if (this.menuButtons[i2] != null) {
                    this.menuButtons[i2].setActive(false);
                }
            }
        }
    }

    /**
     * Does nothing until buildMainPage has created the pet tab and stored its ScrollText in
     * listText.
     */
    public final void refreshPairText() {
        if (this.listText != null) {
            GameSession instance = GameSession.getInstance();
            Pet pet = (Pet) instance.entries.getPet(0);
            Pet pet2 = (Pet) instance.entries.getPet(1);
            String text = GameSession.getInstance().entries.describeBonus(pet, pet2);
            this.listText.clear();
            this.listText.addText(text);
        }
    }

    /**
     * Lays out the home tab: an ID label, an avatar frame, two value labels, the signature text,
     * three fields and four buttons. infoText, countField, authorField and the coin and balance
     * points are kept so later replies and drawHeader can update them.
     */
    private void buildDetailPage(TabMenu tabMenu) {
        GameSession instance = GameSession.getInstance();
        tabMenu.addTab(this.tabTitle);
        tabMenu.selectTabByLabel(this.tabTitle);
        tabMenu.addChild(new PanelBox(5, 25, 54, 54, 16777215, null, false));
        Widget frame = new PanelBox(8, 45, 48, 31, 7829367, null, false);
        tabMenu.addChild(frame);
        String stringBuffer = new StringBuffer("ID:").append(instance.playerId).toString();
        // The width holds the label text plus two characters at half a character each. For
        // example, "ID:12345" has 8 characters, giving charWidth * 10 / 2, or five character
        // widths.
        int labelWidth = GameScreen.charWidth * (stringBuffer.length() + 2) / 2;
        TextLabel textLabel = new TextLabel(stringBuffer, 5, 25, labelWidth, 18);
        styleLabel(textLabel);
        tabMenu.addChild(textLabel);
        int i = (GameScreen.charWidth * 2) + 4;
        int imageX = frame.posX + 4;
        int imageY = frame.posY + 2;
        int imageWidth = frame.width - 8;
        int imageHeight = frame.height - 4;
        Image image = null;
        try {
            // If the avatar cannot be built, a notice shows the avatar value and image stays null,
            // so the ItemSlot is created without an image.
            image = Constants.createAvatar(instance.avatar, 42, 25);
        } catch (Exception e) {
            MainCanvas.showNotice(new StringBuffer("E:Friend.createPlayerImg,").append(instance.avatar).toString());
        }
        tabMenu.addChild(new ItemSlot(image, imageX, imageY, imageWidth, imageHeight));
        // Each value label is 45 percent of the screen width; for a 176-pixel screen that is 176 *
        // 45 / 100 = 79.
        int i3 = (GameScreen.screenWidth * 45) / 100;
        Widget textLabel2 = new TextLabel(null, 5, 83, i3, 14);
        tabMenu.addChild(textLabel2);
        // Offsetting by half the label height puts the icon in the square at the label's left end,
        // and drawHeader draws the number 10 pixels to its right.
        this.coinX = textLabel2.posX + textLabel2.height / 2;
        this.coinY = textLabel2.posY + textLabel2.height / 2;
        Widget textLabel3 = new TextLabel(null, (GameScreen.screenWidth - 5) - i3, 83, i3, 14);
        tabMenu.addChild(textLabel3);
        this.balanceX = textLabel3.posX + textLabel3.height / 2;
        this.balanceY = textLabel3.posY + textLabel3.height / 2;
        // The text area starts at y 103 and stops 35 pixels above the bottom of the screen, which
        // leaves room for the button row.
        ScrollText scrollText2 = new ScrollText(8, 103, GameScreen.screenWidth - 16, (GameScreen.screenHeight - 103) - 35, 1, true, (byte) 5, GameTexts.getFriendText(15));
        tabMenu.addChild(scrollText2);
        this.infoText = scrollText2;
        tabMenu.addChild(new PanelBox(61, 25, (GameScreen.screenWidth - 61) - 4, 54, 16777215, null, false));
        TextLabel textLabel4 = new TextLabel(GameTexts.getFriendText(33), 61, 25, i, 18);
        styleLabel(textLabel4);
        tabMenu.addChild(textLabel4);
        TextLabel textLabel5 = new TextLabel(GameTexts.getFriendText(18), 61, 43, i, 18);
        styleLabel(textLabel5);
        tabMenu.addChild(textLabel5);
        TextLabel textLabel6 = new TextLabel(GameTexts.getFriendText(19), 61, 61, i, 18);
        styleLabel(textLabel6);
        tabMenu.addChild(textLabel6);
        int fieldX = 61 + i;
        TextInputField textInputField = new TextInputField(fieldX, 25, 9, 18, new StringBuffer().append(instance.avatar).toString());
        tabMenu.addChild(textInputField);
        this.countField = textInputField;
        TextInputField textInputField2 = new TextInputField(fieldX, 43, 9, 18, new StringBuffer().append(instance.nickname).toString());
        tabMenu.addChild(textInputField2);
        textInputField2.setReadOnly(true);
        TextInputField textInputField3 = new TextInputField(fieldX, 61, 9, 18, new StringBuffer().append(GameSession.getInstance().author).toString());
        this.authorField = textInputField3;
        tabMenu.addChild(textInputField3);
        int i4 = GameScreen.lineHeight + 4;
        ItemHandler.setSoftKeys(tabMenu, GameTexts.getFriendText(2), GameTexts.getPlayCenterText(3));
        int buttonWidth = (GameScreen.charWidth * 2) + 4;
        // Places the button row one line height plus 25 pixels above the screen bottom.
        int i6 = GameScreen.screenHeight - i4 - 21 - 4;
        int i7 = (GameScreen.screenWidth - 14) / 4;
        // Spreads four buttons over the width minus 14. For example, with a 176-pixel screen and a
        // 28-pixel button, the spacing is 162 / 4 = 40. The first x is (176 - 120) / 2 - 14 = 14,
        // so the buttons sit at 14, 54, 94 and 134.
        int i8 = ((GameScreen.screenWidth - (i7 * 3)) / 2) - (buttonWidth / 2);
        Button button = new Button((byte) 21, i8, i6, buttonWidth, 21);
        button.setLabel(GameTexts.getFriendText(0));
        tabMenu.addChild(button);
        this.tabButtons[0] = button;
        int i9 = i8 + i7;
        Button button2 = new Button((byte) 22, i9, i6, buttonWidth, 21);
        button2.setLabel(GameTexts.getFriendText(20));
        tabMenu.addChild(button2);
        this.tabButtons[1] = button2;
        int i10 = i9 + i7;
        Button button3 = new Button((byte) 23, i10, i6, buttonWidth, 21);
        button3.setLabel(GameTexts.getFriendText(21));
        tabMenu.addChild(button3);
        this.tabButtons[2] = button3;
        Button button4 = new Button((byte) 24, i10 + i7, i6, buttonWidth, 21);
        tabMenu.addChild(button4);
        button4.setLabel(GameTexts.getFriendText(23));
        this.tabButtons[3] = button4;
    }

    /**
     * Rebuilds the whole tab set from scratch on every call. The tab order is the pet tab (only
     * when at least one of pet slots 0 and 1 exists), then the home tab, then the task tab. After
     * building, it selects tab 0 unless pendingTab names another tab.
     */
    private void buildMainPage() {
        this.subIndex = 0;
        this.pendingIndex = Integer.MIN_VALUE;
        GameSession instance = GameSession.getInstance();
        this.headerPanel = new LabelPanel(0, 0, GameScreen.screenWidth, 20);
        TabMenu tabMenu = new TabMenu(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        this.mainTabs = tabMenu;
        this.mainTabs.setAlignment((byte) 1);
        this.headerPanel.addChild(tabMenu);
        if (instance.entries != null) {
            Pet pet = (Pet) instance.entries.getPet(0);
            Pet pet2 = (Pet) instance.entries.getPet(1);
            if (pet != null || pet2 != null) {
                this.mainTabs.addTab(this.selectedLabel);
                String text = GameSession.getInstance().entries.describeBonus(pet, pet2);
                this.mainTabs.selectTabByLabel(this.selectedLabel);
                // listText is kept so refreshPairText can replace the comparison text later.
                this.listText = buildPlayerCompare(this.mainTabs, pet, pet2, text, GameTexts.getFriendText(59));
            }
        }
        buildDetailPage(this.mainTabs);
        addEmptyHint(this.mainTabs);
        // The home page widgets were just created, so their text is refreshed here from the
        // current session values.
        this.infoText.clear();
        this.infoText.addText(new StringBuffer().append(instance.signature).toString());
        this.countField.setText(new StringBuffer().append(instance.avatar).toString());
        this.mainTabs.selectTab(0);
        if (this.pendingTab != null) {
            this.mainTabs.selectTabByLabel(this.pendingTab);
        }
        this.pendingTab = null;
        // Aliases the list fields to the current session arrays, which the append and remove
        // helpers may have replaced since the last sync.
        syncLists();
        // All buttons start inactive. handleHomeKeys highlights the one at menuIndex on the next
        // frame.
        for (int i = 0; i < this.tabButtons.length; i++) {
            this.tabButtons[i].setActive(false);
        }
    }

    /**
     * Adds the task tab only if no tab with that label exists. drawScreen refills emptyList every
     * frame from TaskManager.shortNames while this tab is selected.
     */
    private void addEmptyHint(TabMenu tabMenu) {
        if (tabMenu.indexOfTab(this.infoTab) < 0) {
            tabMenu.addTab(this.infoTab);
            tabMenu.selectTabByLabel(this.infoTab);
            this.emptyList = new ListTable(10, 30, 156, 150, 10, new String[]{"STRING"}, null);
            this.emptyList.style = 0;
            tabMenu.addChild(this.emptyList);
            ItemHandler.setSoftKeys(tabMenu, GameTexts.getFriendText(10), GameTexts.getPlayCenterText(3));
        }
    }

    /**
     * Throws if GameSession.entries is null; buildMainPage checks entries before any pet tab
     * exists.
     */
    private static boolean hasPet(int i) {
        GameSession instance = GameSession.getInstance();
        Pet pet = (Pet) instance.entries.getPet(i);
        return pet != null;
    }

    /**
     * Copies references, not contents. Sorting the fields therefore sorts the session arrays,
     * while the append and remove helpers install new arrays that these fields see only after the
     * next sync.
     */
    private void syncLists() {
        GameSession instance = GameSession.getInstance();
        this.labels = instance.labels;
        this.ids = instance.ids;
        this.counts = instance.counters;
        this.codes = instance.codeNames;
        this.tags = instance.tags;
        this.weights = instance.weights;
        this.offsets = instance.offsets;
        this.extras = instance.extras;
    }

    private static void styleLabel(TextLabel textLabel) {
        if (textLabel != null) {
            textLabel.fillStyle = 1;
            textLabel.borderStyle = 2;
            textLabel.color = 0;
        }
    }

    /**
     * A null mask counts as four, one per option button. Each true entry is also printed.
     */
    private static int countTrue(boolean[] zArr) {
        if (zArr == null) {
            return 4;
        }
        int i = 0;
        for (int i2 = 0; i2 < zArr.length; i2++) {
            if (zArr[i2]) {
                System.out.println(new StringBuffer("button:").append(zArr[i2]).toString());
                i++;
            }
        }
        return i;
    }

    /**
     * Same layout as the home tab, but filled from values and strings from the last info reply,
     * and targetId is set to the shown player's id. All four buttons are always stored in
     * menuButtons so handleOptionKeys can toggle them, but only enabled ones are added. x advances
     * only after an added button, so the enabled buttons sit side by side.
     */
    private void buildOptionPage(TabMenu tabMenu, boolean[] zArr) {
        tabMenu.addTab(this.tabTitle);
        tabMenu.selectTabByLabel(this.tabTitle);
        tabMenu.addChild(new PanelBox(5, 25, 54, 54, 16777215, null, false));
        Widget frame = new PanelBox(8, 45, 48, 31, 7829367, null, false);
        tabMenu.addChild(frame);
        this.targetId = this.values[0];
        String stringBuffer = new StringBuffer("ID:").append(this.values[0]).toString();
        int labelWidth = GameScreen.charWidth * (stringBuffer.length() + 2) / 2;
        TextLabel textLabel = new TextLabel(stringBuffer, 5, 25, labelWidth, 18);
        styleLabel(textLabel);
        tabMenu.addChild(textLabel);
        int i = (GameScreen.charWidth * 2) + 4;
        int imageX = frame.posX + 4;
        int imageY = frame.posY + 2;
        int imageWidth = frame.width - 8;
        int imageHeight = frame.height - 4;
        Image image = null;
        try {
            image = Constants.createAvatar((int) this.values[2], 42, 25);
        } catch (Exception e) {
            MainCanvas.showNotice("E:Friend.initOtherInfo-createPlayerImg");
        }
        tabMenu.addChild(new ItemSlot(image, imageX, imageY, imageWidth, imageHeight));
        int i3 = (GameScreen.screenWidth * 45) / 100;
        Widget textLabel2 = new TextLabel(null, 5, 83, i3, 14);
        // These points are computed from labels that are never added to the tab. drawHeader reads
        // coinX and balanceX, which this overwrites.
        this.coinX = textLabel2.posX + textLabel2.height / 2;
        this.coinY = textLabel2.posY + textLabel2.height / 2;
        Widget textLabel3 = new TextLabel(null, (GameScreen.screenWidth - 5) - i3, 83, i3, 14);
        this.balanceX = textLabel3.posX + textLabel3.height / 2;
        this.balanceY = textLabel3.posY + textLabel3.height / 2;
        TextLabel textLabel4 = new TextLabel(GameTexts.getFriendText(15), 5, 83, i3, 18);
        textLabel4.borderStyle = 2;
        textLabel4.fillStyle = 1;
        tabMenu.addChild(textLabel4);
        ScrollText scrollText2 = new ScrollText(8, 103, GameScreen.screenWidth - 16, (GameScreen.screenHeight - 103) - 35, 1, true, (byte) 5, null);
        scrollText2.addText(new StringBuffer().append(this.strings[3]).toString());
        tabMenu.addChild(scrollText2);
        this.detailText = scrollText2;
        tabMenu.addChild(new PanelBox(61, 25, (GameScreen.screenWidth - 61) - 4, 54, 16777215, null, false));
        TextLabel textLabel5 = new TextLabel(GameTexts.getFriendText(33), 61, 25, i, 18);
        styleLabel(textLabel5);
        tabMenu.addChild(textLabel5);
        TextLabel textLabel6 = new TextLabel(GameTexts.getFriendText(18), 61, 43, i, 18);
        styleLabel(textLabel6);
        tabMenu.addChild(textLabel6);
        TextLabel textLabel7 = new TextLabel(GameTexts.getFriendText(19), 61, 61, i, 18);
        styleLabel(textLabel7);
        tabMenu.addChild(textLabel7);
        int fieldX = 61 + i;
        tabMenu.addChild(new TextInputField(fieldX, 25, 9, 18, new StringBuffer().append(this.values[5]).toString()));
        TextInputField textInputField = new TextInputField(fieldX, 43, 9, 18, new StringBuffer().append(this.strings[1]).toString());
        tabMenu.addChild(textInputField);
        textInputField.setReadOnly(true);
        tabMenu.addChild(new TextInputField(fieldX, 61, 9, 18, new StringBuffer().append(this.strings[6]).toString()));
        int i4 = GameScreen.lineHeight + 4;
        ItemHandler.setSoftKeys(tabMenu, GameTexts.getFriendText(2), GameTexts.getPlayCenterText(3));
        int countTrue = countTrue(zArr);
        int buttonWidth = (GameScreen.charWidth * 2) + 4;
        int i6 = GameScreen.screenHeight - i4 - 21 - 4;
        // The spacing is shared among the enabled slots. For example, with a 176-pixel screen,
        // three enabled slots and a 28-pixel button, i7 = 162 / 3 = 54. The first x is (176 - 108)
        // / 2 - 14 = 20, so the buttons land at 20, 74 and 128.
        int i7 = (GameScreen.screenWidth - 14) / countTrue;
        int i8 = ((GameScreen.screenWidth - (i7 * (countTrue - 1))) / 2) - (buttonWidth / 2);
        // only the enabled slots are laid out; disabled buttons are kept but not added
        Button button = new Button((byte) 19, i8, i6, buttonWidth, 21);
        button.setLabel(GameTexts.getFriendText(7));
        this.menuButtons[0] = button;
        if (zArr[0]) {
            tabMenu.addChild(button);
            i8 += i7;
        }
        Button button2 = new Button((byte) 17, i8, i6, buttonWidth, 21);
        button2.setLabel(GameTexts.getFriendText(25));
        this.menuButtons[1] = button2;
        if (zArr[1]) {
            tabMenu.addChild(button2);
            i8 += i7;
        }
        Button button3 = new Button((byte) 18, i8, i6, buttonWidth, 21);
        button3.setLabel(GameTexts.getFriendText(11));
        this.menuButtons[2] = button3;
        if (zArr[2]) {
            tabMenu.addChild(button3);
            i8 += i7;
        }
        Button button4 = new Button((byte) 20, i8, i6, buttonWidth, 21);
        button4.setLabel(GameTexts.getFriendText(26));
        this.menuButtons[3] = button4;
        if (zArr[3]) {
            tabMenu.addChild(button4);
        }
    }

    /**
     * Builds a fresh option screen. The pet tab is added only when the info reply reported pets
     * (values[7] > 0) and kept at least one of petA and petB. It then selects tab 0, or the tab
     * named by pendingSelect, which is then cleared.
     */
    private void buildOptionScreen(boolean[] zArr) {
        this.optionPanel = new LabelPanel(0, 0, GameScreen.screenWidth, 20);
        TabMenu tabMenu = new TabMenu(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        this.optionTabs = tabMenu;
        this.optionTabs.setAlignment((byte) 1);
        this.optionPanel.addChild(tabMenu);
        buildOptionPage(tabMenu, zArr);
        if (this.values[7] > 0L && (this.petA != null || this.petB != null)) {
            tabMenu.addTab(this.selectedLabel);
            tabMenu.selectTabByLabel(this.selectedLabel);
            buildPlayerCompare(tabMenu, this.petA, this.petB, this.pairText, null);
        }
        this.optionTabs.selectTab(0);
        if (this.pendingSelect != null) {
            this.optionTabs.selectTabByLabel(this.pendingSelect);
        }
        this.pendingSelect = null;
        for (int i = 0; i < this.menuButtons.length; i++) {
            this.menuButtons[i].setActive(false);
        }
    }

    /**
     * Built once, then reused for both id-entry states. The panel height is 24 for the title, plus
     * a line height plus 6 for the field, plus 6. For example, a 14-pixel line height gives 50.
     * The text is cleared on every call so each entry starts empty.
     */
    private void initPopup() {
        if (this.popupPanel == null) {
            int panelHeight = 24 + (GameScreen.lineHeight + 6) + 6;
            int panelY = (GameScreen.screenHeight - panelHeight) / 2;
            // a first field is created only to measure its width
            this.popupField = new TextInputField(0, 0, 13, 10, false, (byte) 1);
            int fieldWidth = this.popupField.width;
            int fieldX = (GameScreen.screenWidth - fieldWidth) / 2;
            int fieldY = panelY + 24;
            int panelWidth = fieldWidth + 12;
            int panelX = (GameScreen.screenWidth - panelWidth) / 2;
            // The real field is placed where the measured width centres it, and the panel is 12
            // pixels wider.
            this.popupField = new TextInputField(fieldX, fieldY, 13, 10, false, (byte) 1);
            this.popupPanel = new LabelPanel(panelX, panelY, panelWidth, panelHeight, GameTexts.getFriendText(27));
            this.popupField.setStyle((byte) 0);
            this.popupPanel.addChild(this.popupField);
            this.popupField.setActive(true);
            this.popupField.setHovered(true);
        }
        this.popupField.setText("");
    }

    /**
     * Lays out two pet slots with a text box below and returns that ScrollText to the caller.
     * leftSlot and rightSlot are zero-size buttons used only as focus markers for selectTab. They
     * are labelled with the pet names unless str2 is given, in which case both use str2. A missing
     * pet is shown as an empty box. Left starts focused.
     */
    private ScrollText buildPlayerCompare(TabMenu tabMenu, Pet pet, Pet pet2, String str, String str2) {
        this.leftSlot = new Button("", 60, 69, 0, 0);
        tabMenu.addChild(this.leftSlot);
        if (pet != null) {
            ItemSlot itemSlot = new ItemSlot(pet.getSpriteId(true), 11, 21, 60, 38, pet.speed);
            itemSlot.borderStyle = 2;
            itemSlot.fillStyle = 1;
            tabMenu.addChild(itemSlot);
            if (str2 == null) {
                this.leftSlot.setLabel(pet.name);
            } else {
                this.leftSlot.setLabel(str2);
            }
        } else {
            tabMenu.addChild(new PanelBox(11, 41, 60, 33, 16777215, "", true));
        }
        this.leftSlot.setActive(true);
        this.rightSlot = new Button("", (GameScreen.screenWidth - 40) + 20, 69, 0, 0);
        if (pet2 != null) {
            ItemSlot itemSlot2 = new ItemSlot(pet2.getSpriteId(false), (GameScreen.screenWidth - 11) - 60, 21, 60, 38, pet2.speed);
            itemSlot2.borderStyle = 2;
            itemSlot2.fillStyle = 1;
            tabMenu.addChild(itemSlot2);
            if (str2 == null) {
                this.rightSlot.setLabel(pet2.name);
            } else {
                this.rightSlot.setLabel(str2);
            }
        } else {
            tabMenu.addChild(new PanelBox((0 + GameScreen.screenWidth - 11) - 60, 41, 60, 33, 16777215, "", true));
        }
        tabMenu.addChild(this.rightSlot);
        this.rightSlot.setActive(false);
        int i2 = GameScreen.lineHeight + 4;
        TextLabel textLabel = new TextLabel(GameTexts.getFriendText(28), 11, 75, 60, i2);
        tabMenu.addChild(textLabel);
        textLabel.borderStyle = 2;
        textLabel.fillStyle = 1;
        TextLabel textLabel2 = new TextLabel(GameTexts.getFriendText(29), (GameScreen.screenWidth - 11) - 60, 75, 60, i2);
        textLabel2.borderStyle = 2;
        textLabel2.fillStyle = 1;
        tabMenu.addChild(textLabel2);
        // The box starts 6 pixels below the captions, and its height fills the screen down to one
        // caption height plus 4 from the bottom.
        int i3 = 75 + i2 + 4 + 2;
        int i4 = GameScreen.screenWidth - 22;
        int i5 = GameScreen.screenHeight - i3 - i2 - 4;
        PanelBox panelBox = new PanelBox(11, i3, i4, i5, 16777215, GameTexts.getFriendText(30), true);
        int i6 = i3 + 20;
        tabMenu.addChild(panelBox);
        String text = new StringBuffer(String.valueOf("")).append(str).toString();
        ScrollText scrollText2 = new ScrollText(19, i6 + 0, GameScreen.screenWidth - 38, 80, 4, text);
        tabMenu.addChild(scrollText2);
        ItemHandler.setSoftKeys(tabMenu, GameTexts.getFriendText(10), GameTexts.getPlayCenterText(3));
        return scrollText2;
    }

    /**
     * Index out of range of strings is ignored silently.
     */
    private void setName(int index, String text) {
        if (index >= 0 && index < this.strings.length) {
            this.strings[index] = text;
        }
    }

    /**
     * Index out of range of values is ignored silently.
     */
    private void setLong(int index, long value) {
        if (index >= 0 && index < this.values.length) {
            this.values[index] = value;
        }
    }

    /**
     * Stores the int widened to long in values; an out-of-range index is ignored.
     */
    private void setInt(int index, int value) {
        if (index >= 0 && index < this.values.length) {
            this.values[index] = value;
        }
    }

    /**
     * Reply layout: long id, UTF, int, UTF, long, int, UTF, int pet count, then that many Pet
     * records. A negative id returns to returnScreen with an error notice. Pets of rank 0 and 1
     * become petA and petB; a later pet of the same rank replaces the earlier one, and other ranks
     * are dropped. On success it enters nextScreen; any read failure falls back to returnScreen.
     */
    private void onInfo(DataInputStream dataInputStream) {
        try {
            long readLong = dataInputStream.readLong();
            if (readLong < 0L) {
                setState(this.returnScreen);
                MainCanvas.showNotice(new StringBuffer("Error ID:").append(readLong).toString());
                return;
            }
            setLong(0, readLong);
            setName(1, dataInputStream.readUTF());
            setInt(2, dataInputStream.readInt());
            setName(3, dataInputStream.readUTF());
            setLong(4, dataInputStream.readLong());
            setInt(5, dataInputStream.readInt());
            setName(6, dataInputStream.readUTF());
            int readInt = dataInputStream.readInt();
            setInt(7, readInt);
            this.petB = null;
            this.petA = null;
            for (int i = 0; i < readInt; i++) {
                Pet pet = new Pet(dataInputStream);
                byte rank = pet.rank;
                if (rank == 0) {
                    this.petA = pet;
                } else if (rank == 1) {
                    this.petB = pet;
                }
            }
            // The comparison text is built only when both pets exist; otherwise text 31 is shown.
            this.pairText = GameTexts.getFriendText(31);
            if (this.petA != null && this.petB != null) {
                this.pairText = GameSession.getInstance().entries.describeBonus(this.petA, this.petB);
            }
            ItemHandler.setScreen(33);
            setState(this.nextScreen);
            MainCanvas.clearPendingTitle();
        } catch (Exception e) {
            setState(this.returnScreen);
        }
    }

    /**
     * Returns Integer.MIN_VALUE for null or non-numeric input, so callers reject it with their
     * negative-id checks. Integer.parseInt also accepts a leading minus, which these checks reject
     * in the same way.
     */
    private static int parseId(String str) {
        if (str == null) {
            return Integer.MIN_VALUE;
        }
        try {
            return Integer.parseInt(str);
        } catch (Exception e) {
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Back is honoured only while the detail view is not showing skills. It returns to state 120
     * with the pet tab as pendingTab. The swap mark and focus are cleared every frame, so the main
     * page comes back unmarked.
     */
    private void paintPetDetail(Graphics graphics) {
        if (this.detailScreen != null) {
            this.detailScreen.render(graphics);
        }
        if (!this.detailScreen.skillsShown && isBackPressed()) {
            setState(120);
            this.pendingTab = this.selectedLabel;
        }
        this.subIndex = 0;
        this.pendingIndex = Integer.MIN_VALUE;
    }

    /**
     * Returns to the painting state in returnScreen, so the existing option widgets are reused
     * rather than rebuilt. pendingSelect takes effect only at the next buildOptionScreen.
     */
    private void paintOtherPetDetail(Graphics graphics) {
        if (!this.detailScreen.skillsShown && isBackPressed()) {
            setState(this.returnScreen);
            this.pendingSelect = this.selectedLabel;
        }
        if (this.detailScreen != null) {
            this.detailScreen.render(graphics);
        }
        this.subIndex = 0;
        this.pendingIndex = Integer.MIN_VALUE;
    }

    /**
     * Event 2048 is the key that isBackPressed tests. It is honoured only when the pet menu is not
     * busy, and then pending slot order changes are sent before returning to state 120.
     */
    private void paintPetMenu(Graphics graphics) {
        if (GameScreen.checkEvent(2048) && !this.petMenu.isBusy()) {
            GameScreen.clearFlags();
            GameSession.instance.slots.sendOrderChanges();
            setState(120);
        }
        if (this.petMenu != null) {
            this.petMenu.paint(graphics);
        }
    }

    /**
     * Only for ids not in the second set; for others a notice is shown instead. Sends packet (0,
     * 12, 6) with the id, opens a waiting dialog whose message contains the id, and records the id
     * as the current transaction.
     */
    private static void sendTrade(long j) {
        if (!isRequested(j)) {
            NetworkThread.getInstance();
            NetworkThread.session.begin(0, 12, 6);
            NetworkThread.session.writeLong(j);
            NetworkThread.session.end();
            TradeController controller = TradeController.instance;
            controller.openRequestDialog((byte) 2, new StringBuffer("向ID为").append(j).append("玩家发出交易请求,等候响应").toString());
            TradeController.setTransactionId(j);
            return;
        }
        MainCanvas.showNotice(GameTexts.getFriendText(60));
    }

    /**
     * Recomputed every frame. Row i is coloured by the id at index i in jArr, so jArr must be in
     * the same order as the table rows. Marked ids get colour 0 and the rest 7829367.
     */
    private void colorList(ListTable listTable, long[] jArr) {
        if (jArr != null && listTable != null) {
            int[] iArr = new int[jArr.length];
            for (int i = 0; i < iArr.length; i++) {
                iArr[i] = isMarked(jArr[i]) ? 0 : 7829367;
            }
            listTable.rowColors = iArr;
        }
    }

    /**
     * The table handles its keys before painting. Confirm on a row in range records the name, id
     * and count from the aliased arrays and opens menu A through state 10; an empty or
     * out-of-range selection shows a notice. Back returns to the main page.
     */
    private void paintFriendList(Graphics graphics) {
        colorList(this.friendList, GameSession.getInstance().ids);
        if (this.mainPanel != null) {
            this.friendList.handleKeys();
            this.mainPanel.paint(graphics);
            graphics.setColor(16777215);
            graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            // Anchor 17 is Graphics.TOP | Graphics.HCENTER, so the hint text is centred at x 88.
            graphics.drawString(GameTexts.getFriendText(61), 88, 192, 17);
        }
        if (!keyPressed(2) && !keyPressed(8)) {
            if (isConfirmPressed()) {
                int i = this.friendList.selectedRow;
                if (i >= 0 && i < this.labels.length) {
                    this.playerName = this.labels[i];
                    this.targetId = this.ids[i];
                    this.targetRank = this.counts[i];
                    setState(10);
                    return;
                }
                MainCanvas.showNotice(GameTexts.getFriendText(62));
                return;
            }
            if (isBackPressed()) {
                setState(120);
                this.friendList.reset();
            }
            return;
        }
        if (keyPressed(2)) {
            this.listForm.prevTab();
        } else if (keyPressed(8)) {
            this.listForm.nextTab();
        }
        // Tab 0 shows rows by ascending id. The other tab sorts by descending count, with ties
        // keeping their order because the swaps use strict comparisons. Both sorts move the four
        // arrays together.
        if (this.listForm.selectedIndex == 0) {
            this.friendList.setHeaderAt(2, "ID");
            sortById(this.ids, this.counts, this.labels, this.codes);
            this.friendList.setRowData(0, this.codes, "IMAGEINDEX");
            this.friendList.setRowStrings(1, this.labels);
            this.friendList.setRowLongs(2, this.ids);
        } else {
            String header = GameTexts.getFriendText(33);
            this.friendList.setHeaderAt(2, header);
            sortByCount(this.counts, this.ids, this.labels, this.codes);
            this.friendList.setRowData(0, this.codes, "IMAGEINDEX");
            this.friendList.setRowStrings(1, this.labels);
            this.friendList.setRowInts(2, this.counts);
        }
        // Rows were reordered, so the selection returns to the first row.
        this.friendList.setSelectedRow(0);
        ItemHandler.clearKeys();
    }

    /**
     * Mirrors paintFriendList over the second set. Confirm records only the name and id and opens
     * menu B through state 30.
     */
    private void paintBlackList(Graphics graphics) {
        colorList(this.friendList, GameSession.getInstance().weights);
        if (this.mainPanel != null) {
            this.friendList.handleKeys();
            this.mainPanel.paint(graphics);
            graphics.setColor(16777215);
            graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            graphics.drawString(GameTexts.getFriendText(61), 88, 192, 17);
        }
        if (!keyPressed(2) && !keyPressed(8)) {
            if (isConfirmPressed()) {
                int i = this.friendList.selectedRow;
                if (i >= 0 && i < this.tags.length) {
                    this.playerName = this.tags[i];
                    this.targetId = this.weights[i];
                    setState(30);
                    return;
                }
                MainCanvas.showNotice(GameTexts.getFriendText(62));
                return;
            }
            if (isBackPressed()) {
                setState(120);
                this.friendList.reset();
            }
            return;
        }
        if (keyPressed(2)) {
            this.listForm.prevTab();
        } else if (keyPressed(8)) {
            this.listForm.nextTab();
        }
        if (this.listForm.selectedIndex == 0) {
            this.friendList.setHeaderAt(2, "ID");
            sortById(this.weights, this.offsets, this.tags, this.extras);
            this.friendList.setRowData(0, this.extras, "IMAGEINDEX");
            this.friendList.setRowStrings(1, this.tags);
            this.friendList.setRowLongs(2, this.weights);
        } else {
            String header = GameTexts.getFriendText(33);
            this.friendList.setHeaderAt(2, header);
            sortByCount(this.offsets, this.weights, this.tags, this.extras);
            this.friendList.setRowData(0, this.extras, "IMAGEINDEX");
            this.friendList.setRowStrings(1, this.tags);
            this.friendList.setRowInts(2, this.offsets);
        }
        this.friendList.setSelectedRow(0);
        ItemHandler.clearKeys();
    }

    /**
     * Leaves for the list (state 0) as soon as the target is no longer in the friend arrays, for
     * example after onDeleteResult removes it. So a successful removal closes the menu on the next
     * frame.
     */
    private void paintFriendMenu(Graphics graphics) {
        if (this.mainPanel != null) {
            this.mainPanel.paint(graphics);
        }
        if (!isFriend(this.targetId)) {
            setState(0);
            return;
        }
        if (this.menuA != null) {
            this.menuA.paint(graphics);
            this.menuA.handleInput();
        }
        if (isBackPressed()) {
            setState(0);
            return;
        }
        if (isConfirmPressed()) {
            switch (this.menuA.getSelected()) {
                case 0:
                    ChatScreen.getInstance().open(this.targetId);
                    return;
                case 1:
                    sendBusyRequest(2, this.targetId);
                    return;
                case 2:
                    sendBusyRequest(3, this.targetId);
                    return;
                case 3:
                    // Asks for the player info. When onInfo succeeds it enters state 90, and
                    // tabIndex 0 makes the option page start on the first button.
                    sendBusyRequest(5, this.targetId);
                    this.nextScreen = 90;
                    this.tabIndex = 0;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns to the list (state 20) as soon as the target leaves the second set, for example
     * after onCancelResult removes it.
     */
    private void paintBlackMenu(Graphics graphics) {
        if (this.mainPanel != null) {
            this.mainPanel.paint(graphics);
        }
        if (!isRequested(this.targetId)) {
            setState(20);
            return;
        }
        if (this.menuB != null) {
            this.menuB.paint(graphics);
            this.menuB.handleInput();
        }
        if (isBackPressed()) {
            setState(20);
            return;
        }
        if (isConfirmPressed()) {
            switch (this.menuB.getSelected()) {
                case 0:
                    // Sends a request of type 1 for the target and shows the busy indicator.
                    sendRequest(1, this.targetId);
                    MainCanvas.showBusy();
                    return;
                case 1:
                    sendBusyRequest(4, this.targetId);
                    return;
                case 2:
                    sendBusyRequest(5, this.targetId);
                    this.nextScreen = 100;
                    this.tabIndex = 2;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Events 8192 and 16384 scroll the signature text, and up and down move menuIndex. Adding the
     * button count and taking the remainder wraps it: -1 becomes (−1 + 4) % 4 = 3, and 4 becomes 8
     * % 4 = 0.
     */
    private void handleHomeKeys() {
        if (GameScreen.checkEvent(8192)) {
            this.infoText.scrollUp();
        } else if (GameScreen.checkEvent(16384)) {
            this.infoText.scrollDown();
        } else if (isUpPressed()) {
            this.menuIndex--;
        } else if (isDownPressed()) {
            this.menuIndex++;
        }
        this.menuIndex += this.tabButtons.length;
        this.menuIndex %= this.tabButtons.length;
        // Button 0 opens the role menu (130) and button 1 the sex menu (140). The stored menu is
        // cleared so it is rebuilt with its first option. Button 2 edits the signature (40) and
        // button 3 opens the pet menu (60).
        if (isConfirmPressed()) {
            if (this.menuIndex == 0) {
                setState(130);
                this.roleMenu = null;
            } else if (this.menuIndex == 1) {
                setState(140);
                this.sexMenu = null;
            } else if (this.menuIndex == 2) {
                setState(40);
            } else if (this.menuIndex == 3) {
                setState(60);
            }
        }
        // setActive is called only when a button's state must change.
        for (int i = 0; i < this.tabButtons.length; i++) {
            if (i != this.menuIndex) {
                this.tabButtons[i].setActive(false);
            } else if (!this.tabButtons[i].active) {
                this.tabButtons[i].setActive(true);
            }
        }
    }

    /**
     * subIndex wraps between the two pet slots. Event 1024 always opens the focused pet. Event
     * 4096 marks an unmarked slot, opens an already marked one, or asks to swap when the other
     * slot is marked. For example, with no mark, 4096 on slot 0 with a pet sets pendingIndex 0;
     * moving down and pressing 4096 on slot 1 enters the confirm state 125.
     */
    private void handlePetKeys() {
        if (isUpPressed()) {
            this.subIndex--;
        } else if (isDownPressed()) {
            this.subIndex++;
        }
        this.subIndex += 2;
        this.subIndex %= 2;
        if (keyPressed(1024) || keyPressed(4096)) {
            // the first key opens a pet, the second marks one and then asks to swap
            if (this.subIndex == 0) {
                if (this.pendingIndex == 0 || keyPressed(1024)) {
                    openDetail(0);
                } else if (this.pendingIndex < 0 && hasPet(0)) {
                    this.pendingIndex = 0;
                } else if (this.pendingIndex == 1) {
                    setState(125);
                }
            } else if (this.subIndex == 1) {
                if (this.pendingIndex == 1 || keyPressed(1024)) {
                    openDetail(1);
                } else if (this.pendingIndex < 0 && hasPet(1)) {
                    this.pendingIndex = 1;
                } else if (this.pendingIndex == 0) {
                    setState(125);
                }
            }
        }
        // Moves the focus marker to the slot just chosen.
        selectTab(this.subIndex);
    }

    /**
     * Keys for the task tab: events 8192 and 16384 move the row. Confirm on a row with a status
     * line opens it in the text dialog (state 126); otherwise a notice is shown.
     */
    private void openMenu() {
        if (GameScreen.checkEvent(8192)) {
            this.emptyList.moveUp();
            return;
        }
        if (GameScreen.checkEvent(16384)) {
            this.emptyList.moveDown();
            return;
        }
        if (isConfirmPressed()) {
            int i = this.emptyList.selectedRow;
            if (TaskManager.statusLines != null && i >= 0 && i < TaskManager.statusLines.length) {
                showTextDialog(GameTexts.getMissionText(19), TaskManager.statusLines[i]);
                setState(126);
                return;
            }
            MainCanvas.showNotice(GameTexts.getFriendText(62));
        }
    }

    /**
     * Keeps exactly one of the two slot markers active, touching each only if its state differs.
     */
    private void selectTab(int i) {
        if (i == 0) {
            if (this.leftSlot != null && !this.leftSlot.active) {
                this.leftSlot.setActive(true);
            }
            if (this.rightSlot != null && this.rightSlot.active) {
                this.rightSlot.setActive(false);
            }
        } else {
            if (this.rightSlot != null && !this.rightSlot.active) {
                this.rightSlot.setActive(true);
            }
            if (this.leftSlot != null && this.leftSlot.active) {
                this.leftSlot.setActive(false);
            }
        }
    }

    /**
     * Slot 0 is shown together with the slot 1 pet, while slot 1 is shown alone. An empty slot
     * leaves the state unchanged.
     */
    private void openDetail(int i) {
        GameSession instance = GameSession.getInstance();
        Pet pet = (Pet) instance.entries.getPet(i);
        Pet pet2 = (Pet) instance.entries.getPet(1);
        if (pet != null) {
            if (i == 0) {
                this.detailScreen = new PetInfoScreen(pet, pet2);
            } else {
                this.detailScreen = new PetInfoScreen(pet);
            }
            setState(70);
        }
    }

    /**
     * The pet tab draws the frame of the marked slot. The home tab draws the money and count
     * beside their icons. Errors while drawing these are ignored so the hint text is still drawn.
     */
    private void drawHeader(Graphics graphics) {
        deactivateButtons(isPointerMode());
        ItemHandler.paintPanel(graphics, this.headerPanel);
        try {
            GameSession instance = GameSession.getInstance();
            int i = this.mainTabs.selectedIndex;
            if (i == this.mainTabs.indexOfTab(this.selectedLabel)) {
                drawPetFrame(graphics, this.pendingIndex);
            } else if (i == this.mainTabs.indexOfTab(this.tabTitle)) {
                Util.drawTile(graphics, 34, this.coinX, this.coinY, 3);
                Util.drawText(this.coinX + 10, this.coinY - 5, graphics, new StringBuffer().append(instance.money).toString(), 4);
                Util.drawTile(graphics, 33, this.balanceX, this.balanceY, 3);
                Util.drawText(this.balanceX + 10, this.balanceY - 5, graphics, new StringBuffer().append(instance.count).toString(), 4);
            }
        } catch (Exception e) {
        }
        graphics.setColor(16777215);
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        graphics.drawString(GameTexts.getFriendText(61), 88, 192, 17);
    }

    /**
     * Draws a frame only for slot 0 or 1, so the Integer.MIN_VALUE "no mark" draws nothing.
     */
    private void drawPetFrame(Graphics graphics, int i) {
        if (i == 0) {
            drawRect(graphics, 8, 21, 65, 71, 16776960);
        } else if (i == 1) {
            // The right frame starts 74 pixels from the right edge, matching the right pet slot.
            drawRect(graphics, GameScreen.screenWidth - 40 - 32 - 2, 21, 65, 71, 16776960);
        }
    }

    /**
     * The clip is reset to the full screen before and after drawing, so clipping from earlier
     * widgets does not hide the frame and later drawing starts unclipped.
     */
    private static void drawRect(Graphics graphics, int i, int i2, int i3, int i4, int i5) {
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        graphics.setColor(i5);
        graphics.drawRect(i, i2, i3, i4);
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * The header is painted before keys are read, so each frame shows the state before that
     * frame's input. Event 2 or 8 changes tabs and returns. Otherwise, back or event 8388608
     * leaves to returnState, and any other input goes to the selected tab's handler.
     */
    private void drawScreen(Graphics graphics) {
        int i = this.mainTabs.selectedIndex;
        if (i == this.mainTabs.indexOfTab(this.infoTab)) {
            this.emptyList.setRowStrings(0, TaskManager.shortNames);
        }
        drawHeader(graphics);
        if (keyPressed(2)) {
            this.mainTabs.prevTab();
            return;
        }
        if (keyPressed(8)) {
            this.mainTabs.nextTab();
            return;
        }
        if (!isBackPressed() && !keyPressed(8388608)) {
            if (i == this.mainTabs.indexOfTab(this.tabTitle)) {
                handleHomeKeys();
                return;
            }
            if (i == this.mainTabs.indexOfTab(this.selectedLabel)) {
                handlePetKeys();
                return;
            }
            if (i == this.mainTabs.indexOfTab(this.infoTab)) {
                openMenu();
            }
            return;
        }
        ItemHandler.setScreen(this.returnState);
    }

    /**
     * Rebuilds the dialog only when the prompt text changes, starting with cancel active. Up or
     * down toggles both buttons, so exactly one stays active. Returns whether OK is highlighted;
     * null returns false without drawing.
     */
    public final boolean drawTextPrompt(Graphics graphics, String str) {
        if (str == null) {
            return false;
        }
        if (this.inputPanel == null || !str.equals(this.inputKey)) {
            this.inputKey = str;
            Object[] createDialog = createDialog(GameTexts.getPlayCenterText(16), str);
            this.inputPanel = (LabelPanel) createDialog[0];
            this.okButton = (Button) createDialog[1];
            this.cancelButton = (Button) createDialog[2];
            clearSelection();
        }
        if (isUpPressed() || isDownPressed()) {
            this.okButton.setActive(!this.okButton.active);
            this.cancelButton.setActive(!this.cancelButton.active);
        }
        ItemHandler.paintPanel(graphics, this.inputPanel);
        return this.okButton.active;
    }

    /**
     * Puts the default back on cancel, so the next use of the prompt cannot confirm by accident.
     */
    public final void clearSelection() {
        if (this.okButton != null && this.cancelButton != null) {
            this.okButton.setActive(false);
            this.cancelButton.setActive(true);
        }
    }

    /**
     * Highlights both pets and asks for confirmation. OK sends the swap choice and stays in state
     * 125 until onSwapResult moves to 122. Cancel or back clears the mark and returns to 122 at
     * once.
     */
    private void drawConfirm(Graphics graphics) {
        drawHeader(graphics);
        drawPetFrame(graphics, 0);
        drawPetFrame(graphics, 1);
        drawTextPrompt(graphics, GameTexts.getFriendText(34));
        if (isConfirmPressed()) {
            if (this.okButton.active) {
                sendChoice();
                MainCanvas.showBusy();
            } else {
                this.subIndex = 0;
                this.pendingIndex = Integer.MIN_VALUE;
                setState(122);
            }
        } else {
            if (!isBackPressed()) {
                return;
            }
            this.subIndex = 0;
            this.pendingIndex = Integer.MIN_VALUE;
            setState(122);
        }
        // Reached after either confirm or back, so the next prompt starts on cancel.
        clearSelection();
    }

    public static Object[] createDialog(String str, String str2) {
        return createDialogPanel(str, str2, 85, 40);
    }

    /**
     * Wraps ItemHandler.createDialog and adds two buttons 6 pixels above the panel's bottom edge,
     * at one third and two thirds of the screen width. It returns the panel, the first button
     * (inactive), the second (active) and ItemHandler's second element.
     */
    private static Object[] createDialogPanel(String str, String str2, int i, int i2) {
        Object[] base = ItemHandler.createDialog(str, str2, i, i2);
        LabelPanel labelPanel = (LabelPanel) base[0];
        int i3 = labelPanel.posY + labelPanel.height - 6 - 21;
        Widget button = new Button((byte) 0, (GameScreen.screenWidth / 3) - 14, i3, 29, 21);
        labelPanel.addChild(button);
        button.setActive(false);
        Widget button2 = new Button((byte) 26, ((GameScreen.screenWidth * 2) / 3) - 14, i3, 29, 21);
        labelPanel.addChild(button2);
        button2.setActive(true);
        ItemHandler.setSoftKeys(labelPanel, GameTexts.getPlayCenterText(24), GameTexts.getPlayCenterText(3));
        return new Object[]{labelPanel, button, button2, base[1]};
    }

    /**
     * Events 8192 and 16384 scroll the detail text, while up and down step tabIndex. The step
     * repeats past disabled slots, at most four times. For example, with enabledSlots and tabIndex
     * 1, stepping down reaches disabled slot 2 and goes on to 3. Confirm on a disabled slot or on
     * one's own id shows notice 35 instead of acting.
     */
    private void handleOptionKeys(boolean[] zArr) {
        int step = 0;
        if (GameScreen.checkEvent(8192)) {
            this.detailText.scrollUp();
        } else if (GameScreen.checkEvent(16384)) {
            this.detailText.scrollDown();
        } else if (isUpPressed()) {
            step = -1;
        } else if (isDownPressed()) {
            step = 1;
        }
        if (step != 0) {
            // skip over disabled buttons
            for (int i = 0; i < this.menuButtons.length; i++) {
                this.tabIndex += step;
                this.tabIndex += this.menuButtons.length;
                this.tabIndex %= this.menuButtons.length;
                if (zArr[this.tabIndex]) {
                    this.menuButtons[this.tabIndex].setActive(true);
                    break;
                }
            }
        }
        if (isConfirmPressed()) {
            // Slot 0 opens chat, slot 1 sends a trade request, slot 2 asks to add a non-friend,
            // and slot 3 starts a challenge.
            if (!zArr[this.tabIndex] || this.targetId == GameSession.getInstance().playerId) {
                MainCanvas.showNotice(GameTexts.getFriendText(35));
                return;
            }
            if (this.tabIndex == 0) {
                ChatScreen.getInstance().open(this.targetId);
            } else if (this.tabIndex == 1) {
                sendTrade(this.targetId);
            } else if (this.tabIndex == 2) {
                if (!isFriend(this.targetId)) {
                    sendRequest(1, this.targetId);
                    MainCanvas.showBusy();
                } else {
                    MainCanvas.showNotice(GameTexts.getFriendText(39));
                }
            } else if (this.tabIndex == 3) {
                PetPkController.initCaches().startChallenge(this.targetId);
            }
        }
        for (int i2 = 0; i2 < this.menuButtons.length; i2++) {
            if (i2 != this.tabIndex) {
                this.menuButtons[i2].setActive(false);
            } else if (!this.menuButtons[i2].active) {
                this.menuButtons[i2].setActive(true);
            }
        }
    }

    /**
     * Opens the focused pet of the other player with its tabs focused, moving to state 80. An
     * empty slot does nothing.
     */
    private void handleOtherPetKeys() {
        if (isUpPressed()) {
            this.subIndex--;
        } else if (isDownPressed()) {
            this.subIndex++;
        }
        this.subIndex += 2;
        this.subIndex %= 2;
        if (isConfirmPressed()) {
            if (this.subIndex == 0) {
                if (this.petA != null) {
                    this.detailScreen = new PetInfoScreen(this.petA, this.petB);
                    this.detailScreen.focusTabs();
                    setState(80);
                }
            } else if (this.subIndex == 1 && this.petB != null) {
                this.detailScreen = new PetInfoScreen(this.petB);
                this.detailScreen.focusTabs();
                setState(80);
            }
        }
        selectTab(this.subIndex);
    }

    /**
     * The hint text is drawn only when there is more than one tab.
     */
    private void drawTradeBar(Graphics graphics) {
        deactivateButtons(isPointerMode());
        ItemHandler.paintPanel(graphics, this.optionPanel);
        if (this.optionTabs.getTabCount() > 1) {
            graphics.setColor(16777215);
            graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            graphics.drawString(GameTexts.getFriendText(61), 88, 192, 17);
        }
    }

    /**
     * Slot keys are handled before the panel is painted, so a changed highlight shows in the same
     * frame.
     */
    private void drawOptions(Graphics graphics, boolean[] zArr) {
        int i = this.optionTabs.selectedIndex;
        if (!keyPressed(2) && !keyPressed(8)) {
            if (i == this.optionTabs.indexOfTab(this.tabTitle)) {
                handleOptionKeys(zArr);
            } else if (i == this.optionTabs.indexOfTab(this.selectedLabel)) {
                handleOtherPetKeys();
            }
        } else {
            this.optionTabs.prevTab();
        }
        drawTradeBar(graphics);
    }

    /**
     * Keeps home buttons and tabs inactive so only the popup field looks focused. Back returns to
     * the role menu (130). Confirm in frames without event 32 parses the id: one's own id shows
     * text 63, an id already a friend shows text 39, a negative or unparsable id is ignored, and
     * any other id is sent as request type 1.
     */
    private void drawInputPage(Graphics graphics) {
        deactivateButtons(true);
        this.mainTabs.setActive(false);
        drawHeader(graphics);
        this.mainTabs.setActive(false);
        this.popupPanel.paint(graphics);
        if (!this.popupField.active) {
            this.popupField.setActive(true);
        }
        if (!this.popupField.hovered) {
            this.popupField.setHovered(true);
        }
        if (isBackPressed()) {
            setState(130);
            return;
        }
        if (!GameScreen.checkEvent(32) && isConfirmPressed()) {
            int textIndex;
            int id = parseId(this.popupField.getText());
            if (id == GameSession.getInstance().playerId) {
                textIndex = 63;
            } else {
                if (id < 0) {
                    return;
                }
                if (!isFriend((long) id)) {
                    this.targetId = id;
                    sendRequest(1, (long) id);
                    MainCanvas.showBusy();
                    return;
                }
                textIndex = 39;
            }
            MainCanvas.showNotice(GameTexts.getFriendText(textIndex));
        }
    }

    /**
     * Same popup as drawInputPage, but back returns to the sex menu (140). An accepted id is sent
     * as request type 3, and one's own id shows text 64.
     */
    private void drawInputPage2(Graphics graphics) {
        deactivateButtons(true);
        this.mainTabs.setActive(false);
        drawHeader(graphics);
        this.mainTabs.setActive(false);
        this.popupPanel.paint(graphics);
        if (!this.popupField.active) {
            this.popupField.setActive(true);
        }
        if (!this.popupField.hovered) {
            this.popupField.setHovered(true);
        }
        if (isBackPressed()) {
            setState(140);
            return;
        }
        if (!GameScreen.checkEvent(32) && isConfirmPressed()) {
            int id = parseId(this.popupField.getText());
            if (id == GameSession.getInstance().playerId) {
                MainCanvas.showNotice(GameTexts.getFriendText(64));
                return;
            }
            if (id >= 0) {
                sendBusyRequest(3, (long) id);
                MainCanvas.showBusy();
            }
        }
    }

    // state machine driven once per frame
    public final void paintScreen(Graphics graphics, MIDlet mIDlet) {
        // Build states create widgets and move straight to their painting state. Most painting
        // states also set pendingTab, so a later rebuild in state 120 reselects the home tab or,
        // for pet states, the pet tab.
        switch (this.state) {
            case 0:
                loadFriendList();
                setState(2);
                return;
            case 2:
                paintFriendList(graphics);
                this.pendingTab = this.tabTitle;
                return;
            case 10:
                initMenuA();
                setState(12);
                return;
            case 12:
                paintFriendMenu(graphics);
                return;
            case 20:
                loadBlackList();
                setState(22);
                return;
            case 22:
                paintBlackList(graphics);
                this.pendingTab = this.tabTitle;
                return;
            case 30:
                initMenuB();
                setState(32);
                return;
            case 32:
                paintBlackMenu(graphics);
                return;
            case 40:
                initInputBox();
                setState(42);
                this.pendingTab = this.tabTitle;
                return;
            case 42:
                showInputBox(mIDlet);
                this.pendingTab = this.tabTitle;
                return;
            case 50:
                initPopup();
                setState(52);
                this.pendingTab = this.tabTitle;
                return;
            case 52:
                drawInputPage(graphics);
                this.pendingTab = this.tabTitle;
                return;
            case 55:
                initPopup();
                setState(56);
                this.pendingTab = this.tabTitle;
                return;
            case 56:
                drawInputPage2(graphics);
                this.pendingTab = this.tabTitle;
                return;
            case 60:
                this.petMenu = new PetMenuScreen();
                setState(62);
                this.pendingTab = this.tabTitle;
                return;
            case 62:
                paintPetMenu(graphics);
                this.pendingTab = this.tabTitle;
                return;
            case 70:
                paintPetDetail(graphics);
                this.pendingTab = this.selectedLabel;
                return;
            case 80:
                paintOtherPetDetail(graphics);
                this.pendingTab = this.selectedLabel;
                return;
            // States 90, 100 and 110 build the option screen with enabledSlots, blockedSlots or
            // allSlots; onInfo enters one of them.
            case 90:
                initTitles();
                buildOptionScreen(this.enabledSlots);
                setState(92);
                return;
            case 92:
                // Back returns to menu A through state 10. returnScreen is recorded every frame so
                // a pet detail opened from here can return.
                drawOptions(graphics, this.enabledSlots);
                if (isBackPressed()) {
                    setState(10);
                    this.pendingSelect = this.tabTitle;
                }
                this.returnScreen = 92;
                return;
            case 100:
                initTitles();
                buildOptionScreen(this.blockedSlots);
                setState(102);
                return;
            case 102:
                drawOptions(graphics, this.blockedSlots);
                if (isBackPressed()) {
                    setState(30);
                    this.pendingSelect = this.tabTitle;
                }
                this.returnScreen = 102;
                return;
            case 110:
                initTitles();
                buildOptionScreen(this.allSlots);
                setState(112);
                return;
            case 112:
                // This option screen was opened from outside through showPlayerInfo, so back
                // refreshes PlayerList marks and leaves to the recorded screen.
                drawOptions(graphics, this.allSlots);
                if (isBackPressed()) {
                    this.pendingSelect = this.tabTitle;
                    PlayerList.getInstance().updateMarks();
                    ItemHandler.setScreen(this.returnState);
                }
                this.returnScreen = 112;
                return;
            case 120:
                // Titles are set before the build because the tabs are added and later found by
                // these exact label strings.
                initTitles();
                buildMainPage();
                setState(122);
                return;
            case 122:
                drawScreen(graphics);
                return;
            case 125:
                drawConfirm(graphics);
                this.pendingTab = this.selectedLabel;
                return;
            case 126:
                drawDialogPage(graphics);
                return;
            case 127:
                drawSelectPage(graphics);
                return;
            case 130:
                drawRolePage(graphics);
                this.pendingTab = this.tabTitle;
                return;
            case 140:
                drawSexPage(graphics);
                this.pendingTab = this.tabTitle;
                return;
            default:
                return;
        }
    }

    /**
     * The pet tab label is padded with a space on each side, as the list's count tab is.
     * drawScreen and drawHeader compare tab indexes found through these strings.
     */
    private void initTitles() {
        this.tabTitle = GameTexts.getFriendText(14);
        this.selectedLabel = new StringBuffer(" ").append(GameTexts.getFriendText(24)).append(" ").toString();
        this.infoTab = GameTexts.getMissionText(17);
    }

    /**
     * Reply codes: 1 request result, 2 delete result, 3 second-list result, 4 cancel result, 5
     * player info, 6 marks, 7 queued entry, 10 friend added, 11 notice, and 100 full list load.
     * Other codes are ignored.
     */
    public final void handlePacket(int command, DataInputStream dataInputStream) {
        switch (command) {
            case 1:
                onRequestResult(dataInputStream);
                return;
            case 2:
                onDeleteResult(dataInputStream);
                return;
            case 3:
                onTradeResult(dataInputStream);
                return;
            case 4:
                onCancelResult(dataInputStream);
                return;
            case 5:
                onInfo(dataInputStream);
                return;
            case 6:
                readFlags(dataInputStream);
                return;
            case 7:
                onFriendEntry(dataInputStream);
                return;
            case 10:
                onFriendAdded(dataInputStream);
                return;
            case 11:
                onFriendNotice(dataInputStream);
                break;
            case 100:
                loadFriendsData(dataInputStream);
                return;
            default:
                break;
        }
    }

    /**
     * Leaves the id popup (state 52) when its reply arrives. Result 1 reads the player entry and
     * shows text 52 without changing the lists, 3 shows text 39, and any other value shows text
     * 38.
     */
    private void onRequestResult(DataInputStream dataInputStream) {
        try {
            if (this.state == 52) {
                setState(122);
            }
            int readInt = dataInputStream.readInt();
            if (readInt == 1) {
                this.targetId = dataInputStream.readLong();
                this.playerName = dataInputStream.readUTF();
                this.targetRank = dataInputStream.readInt();
                // A gender char of 'm' maps to "41" and any other char to "44", as in every entry
                // reader here.
                this.genderCode = dataInputStream.readChar() == 'm' ? "41" : "44";
                MainCanvas.showNotice(GameTexts.getFriendText(52));
                return;
            }
            if (readInt == 3) {
                MainCanvas.showNotice(GameTexts.getFriendText(39));
                return;
            }
            MainCanvas.showNotice(GameTexts.getFriendText(38));
        } catch (Exception e) {
        }
    }

    /**
     * The entry moves into the friend set and out of the second set. A notice naming the player is
     * queued. Failures while updating PlayerList are printed but do not undo the added entry.
     */
    private void onFriendAdded(DataInputStream dataInputStream) {
        try {
            this.targetId = dataInputStream.readLong();
            this.playerName = dataInputStream.readUTF();
            this.targetRank = dataInputStream.readInt();
            this.genderCode = dataInputStream.readChar() == 'm' ? "41" : "44";
            addFriendEntry(this.targetId, this.playerName, this.targetRank, this.genderCode);
            MainCanvas.queueNotice(new StringBuffer(String.valueOf(GameTexts.getFriendText(53))).append("\n").append(this.playerName).append("(ID:").append(this.targetId).append(")\n").append(GameTexts.getFriendText(54)).toString(), this.targetId);
            try {
                PlayerList.getInstance().updateMarks();
                PlayerList.getInstance().releasePlayer(this.targetId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e2) {
        }
    }

    /**
     * Only queues the entry in GameSession; neither list changes.
     */
    private void onFriendEntry(DataInputStream dataInputStream) {
        try {
            this.targetId = dataInputStream.readLong();
            this.playerName = dataInputStream.readUTF();
            this.targetRank = dataInputStream.readInt();
            this.genderCode = dataInputStream.readChar() == 'm' ? "41" : "44";
            GameSession.getInstance().enqueue(this.targetId, this.playerName, this.targetRank, this.genderCode);
        } catch (Exception e) {
        }
    }

    /**
     * Only queues a notice with the player's name and id.
     */
    private void onFriendNotice(DataInputStream dataInputStream) {
        try {
            this.targetId = dataInputStream.readLong();
            this.playerName = dataInputStream.readUTF();
            this.targetRank = dataInputStream.readInt();
            this.genderCode = dataInputStream.readChar() == 'm' ? "41" : "44";
            MainCanvas.queueNotice(new StringBuffer(String.valueOf(this.playerName)).append("(ID:").append(this.targetId).append(")").append(GameTexts.getFriendText(55)).toString(), this.targetId);
        } catch (Exception e) {
        }
    }

    /**
     * Relies on targetId still holding the id from the delete request. On status 1 that entry is
     * removed from the friends and unmarked in PlayerList.
     */
    private void onDeleteResult(DataInputStream dataInputStream) {
        try {
            if (dataInputStream.readInt() == 1) {
                removeFriend(this.targetId);
                MainCanvas.showNotice(GameTexts.getFriendText(40));
                PlayerList.instance.unmarkPlayer(this.targetId);
                return;
            }
            MainCanvas.showNotice(GameTexts.getFriendText(41));
        } catch (Exception e) {
        }
    }

    /**
     * Leaves the second popup (state 56) when its reply arrives. On status 1 the entry joins the
     * second set and leaves the friend set.
     */
    private void onTradeResult(DataInputStream dataInputStream) {
        try {
            if (this.state == 56) {
                setState(122);
            }
            int readInt = dataInputStream.readInt();
            if (readInt == 1) {
                this.targetId = dataInputStream.readLong();
                this.playerName = dataInputStream.readUTF();
                this.targetRank = dataInputStream.readInt();
                this.genderCode = dataInputStream.readChar() == 'm' ? "41" : "44";
                addRequestEntry(this.targetId, this.playerName, this.targetRank, this.genderCode);
                MainCanvas.showNotice(GameTexts.getFriendText(43));
                return;
            }
            if (readInt == 3) {
                MainCanvas.showNotice(GameTexts.getFriendText(44));
                return;
            }
            MainCanvas.showNotice(GameTexts.getFriendText(38));
        } catch (Exception e) {
        }
    }

    /**
     * Relies on targetId still holding the id from the request. On status 1 that id is removed
     * from the second set.
     */
    private void onCancelResult(DataInputStream dataInputStream) {
        try {
            if (dataInputStream.readInt() == 1) {
                removeRequest(this.targetId);
                MainCanvas.showNotice(GameTexts.getFriendText(45));
                return;
            }
            MainCanvas.showNotice(GameTexts.getFriendText(46));
        } catch (Exception e) {
        }
    }

    /**
     * Stream order: a friend count and entries, then a count of entries queued one by one, then a
     * count and entries for the second set. A read failure part way through keeps whatever was
     * already stored.
     */
    private static void loadFriendsData(DataInputStream dataInputStream) {
        try {
            Object[] friends = readEntries(dataInputStream, dataInputStream.readInt());
            long[] jArr = (long[]) friends[0];
            String[] strArr = (String[]) friends[1];
            int[] iArr = (int[]) friends[2];
            String[] strArr2 = (String[]) friends[3];
            GameSession.getInstance().counters = iArr;
            GameSession.getInstance().ids = jArr;
            GameSession.getInstance().labels = strArr;
            GameSession.getInstance().codeNames = strArr2;
            int readInt2 = dataInputStream.readInt();
            for (int i2 = 0; i2 < readInt2; i2++) {
                long readLong = dataInputStream.readLong();
                String readUTF = dataInputStream.readUTF();
                int readInt3 = dataInputStream.readInt();
                String str = dataInputStream.readChar() == 'm' ? "41" : "44";
                GameSession.getInstance().enqueue(readLong, readUTF, readInt3, str);
            }
            Object[] requests = readEntries(dataInputStream, dataInputStream.readInt());
            long[] jArr2 = (long[]) requests[0];
            String[] strArr3 = (String[]) requests[1];
            int[] iArr2 = (int[]) requests[2];
            String[] strArr4 = (String[]) requests[3];
            GameSession.getInstance().offsets = iArr2;
            GameSession.getInstance().weights = jArr2;
            GameSession.getInstance().tags = strArr3;
            GameSession.getInstance().extras = strArr4;
        } catch (Exception e) {
        }
    }

    /**
     * Calls System.gc twice.
     */
    public static void collectGarbage() {
        System.gc();
        System.gc();
    }

    /**
     * Each entry is a long id, a UTF name, an int and a char. Entries are collected in a Vector
     * and then copied into four arrays of the same length. A count of 0 gives empty arrays, and a
     * negative count throws NegativeArraySizeException at the array allocation.
     */
    private static Object[] readEntries(DataInputStream dataInputStream, int count) throws IOException {
        Vector read = new Vector();
        for (int i = 0; i < count; i++) {
            long id = dataInputStream.readLong();
            String name = dataInputStream.readUTF();
            int value = dataInputStream.readInt();
            String code = dataInputStream.readChar() == 'm' ? "41" : "44";
            read.addElement(new Object[]{new Long(id), name, new Integer(value), code});
        }
        long[] ids = new long[count];
        String[] names = new String[count];
        int[] values = new int[count];
        String[] codes = new String[count];
        for (int i = 0; i < count; i++) {
            Object[] entry = (Object[]) read.elementAt(i);
            ids[i] = ((Long) entry[0]).longValue();
            names[i] = (String) entry[1];
            values[i] = ((Integer) entry[2]).intValue();
            codes[i] = (String) entry[3];
        }
        return new Object[]{ids, names, values, codes};
    }

    /**
     * A duplicate id is not appended again, but the id is always removed from the second set, so
     * an id sits in at most one of the two sets. The session gets new arrays, which the fields see
     * after syncLists.
     */
    private void addFriendEntry(long j, String str, int i, String str2) {
        GameSession instance = GameSession.getInstance();
        long[] jArr = instance.ids;
        String[] strArr = instance.labels;
        int[] iArr = instance.counters;
        String[] strArr2 = instance.codeNames;
        if (indexOf(jArr, j) < 0) {
            instance.ids = appendLong(jArr, j);
            instance.labels = appendString(strArr, str);
            instance.counters = appendInt(iArr, i);
            instance.codeNames = appendString(strArr2, str2);
        }
        removeRequest(j);
    }

    /**
     * Removes the same index from all four friend arrays; an unknown id does nothing.
     */
    private static void removeFriend(long j) {
        GameSession instance = GameSession.getInstance();
        long[] jArr = instance.ids;
        String[] strArr = instance.labels;
        int[] iArr = instance.counters;
        String[] strArr2 = instance.codeNames;
        int indexOf = indexOf(jArr, j);
        if (indexOf >= 0) {
            instance.ids = removeLong(jArr, indexOf);
            instance.labels = removeString(strArr, indexOf);
            instance.counters = removeInt(iArr, indexOf);
            instance.codeNames = removeString(strArr2, indexOf);
        }
    }

    /**
     * Mirror of addFriendEntry: appends to the second set unless present, and always removes the
     * id from the friend set.
     */
    private void addRequestEntry(long j, String str, int i, String str2) {
        GameSession instance = GameSession.getInstance();
        long[] jArr = instance.weights;
        String[] strArr = instance.tags;
        int[] iArr = instance.offsets;
        String[] strArr2 = instance.extras;
        if (indexOf(jArr, j) < 0) {
            instance.weights = appendLong(jArr, j);
            instance.tags = appendString(strArr, str);
            instance.offsets = appendInt(iArr, i);
            instance.extras = appendString(strArr2, str2);
        }
        removeFriend(j);
    }

    /**
     * True when the id is in the second set.
     */
    public static boolean isRequested(long id) {
        GameSession instance = GameSession.getInstance();
        int indexOf = indexOf(instance.weights, id);
        return indexOf >= 0;
    }

    /**
     * True when the id is in the friend set.
     */
    public static boolean isFriend(long id) {
        GameSession instance = GameSession.getInstance();
        int indexOf = indexOf(instance.ids, id);
        return indexOf >= 0;
    }

    /**
     * Removes the same index from all four second-set arrays; an unknown id does nothing.
     */
    private static void removeRequest(long j) {
        GameSession instance = GameSession.getInstance();
        long[] jArr = instance.weights;
        String[] strArr = instance.tags;
        int[] iArr = instance.offsets;
        String[] strArr2 = instance.extras;
        int indexOf = indexOf(jArr, j);
        if (indexOf >= 0) {
            instance.weights = removeLong(jArr, indexOf);
            instance.tags = removeString(strArr, indexOf);
            instance.offsets = removeInt(iArr, indexOf);
            instance.extras = removeString(strArr2, indexOf);
        }
    }

    /**
     * Linear search returning the first match. Null or no match gives Integer.MIN_VALUE, so
     * callers test for a negative result.
     */
    private static int indexOf(long[] jArr, long j) {
        if (jArr == null) {
            return Integer.MIN_VALUE;
        }
        for (int i = 0; i < jArr.length; i++) {
            if (j == jArr[i]) {
                return i;
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Returns a new array one longer with the value at the end; null gives a one-element array.
     * The input is left unchanged.
     */
    private static long[] appendLong(long[] jArr, long j) {
        if (jArr == null) {
            return new long[]{j};
        }
        long[] jArr2 = new long[(jArr.length + 1)];
        for (int i = 0; i < jArr.length; i++) {
            jArr2[i] = jArr[i];
        }
        jArr2[jArr2.length - 1] = j;
        return jArr2;
    }

    /**
     * Same as appendLong for strings: a new array with the value last, or a one-element array for
     * null.
     */
    private static String[] appendString(String[] strArr, String str) {
        if (strArr == null) {
            return new String[]{str};
        }
        String[] strArr2 = new String[(strArr.length + 1)];
        for (int i = 0; i < strArr.length; i++) {
            strArr2[i] = strArr[i];
        }
        strArr2[strArr2.length - 1] = str;
        return strArr2;
    }

    /**
     * Same as appendLong for ints.
     */
    private static int[] appendInt(int[] iArr, int i) {
        if (iArr == null) {
            return new int[]{i};
        }
        int[] iArr2 = new int[(iArr.length + 1)];
        for (int i2 = 0; i2 < iArr.length; i2++) {
            iArr2[i2] = iArr[i2];
        }
        iArr2[iArr2.length - 1] = i;
        return iArr2;
    }

    /**
     * Shifts the tail left in the input array itself, then copies all but the last slot. For
     * example, removing index 1 from [5, 7, 9] leaves the input as [5, 9, 9] and returns [5, 9].
     * An out-of-range index returns the input unchanged, and null gives an empty array.
     */
    private static long[] removeLong(long[] jArr, int i) {
        if (jArr == null) {
            return new long[0];
        }
        if (i < 0 || i >= jArr.length) {
            return jArr;
        }
        for (int i2 = i; i2 < jArr.length - 1; i2++) {
            jArr[i2] = jArr[i2 + 1];
        }
        long[] jArr2 = new long[(jArr.length - 1)];
        for (int i3 = 0; i3 < jArr2.length; i3++) {
            jArr2[i3] = jArr[i3];
        }
        return jArr2;
    }

    /**
     * Same as removeLong for strings, including the in-place shift of the input.
     */
    private static String[] removeString(String[] strArr, int i) {
        if (strArr == null) {
            return new String[0];
        }
        if (i < 0 || i >= strArr.length) {
            return strArr;
        }
        for (int i2 = i; i2 < strArr.length - 1; i2++) {
            strArr[i2] = strArr[i2 + 1];
        }
        String[] strArr2 = new String[(strArr.length - 1)];
        for (int i3 = 0; i3 < strArr2.length; i3++) {
            strArr2[i3] = strArr[i3];
        }
        return strArr2;
    }

    /**
     * Same as removeLong for ints, including the in-place shift of the input.
     */
    public static int[] removeInt(int[] iArr, int i) {
        if (iArr == null) {
            return new int[0];
        }
        if (i < 0 || i >= iArr.length) {
            return iArr;
        }
        for (int i2 = i; i2 < iArr.length - 1; i2++) {
            iArr[i2] = iArr[i2 + 1];
        }
        int[] iArr2 = new int[(iArr.length - 1)];
        for (int i3 = 0; i3 < iArr2.length; i3++) {
            iArr2[i3] = iArr[i3];
        }
        return iArr2;
    }

    /**
     * Entry point for viewing another player from elsewhere. It records the caller's screen and
     * asks for the player's info. onInfo then enters state 110, whose back key returns to that
     * screen.
     */
    public final void showPlayerInfo(long playerId) {
        MainCanvas.instance.hud = getInstance();
        this.returnState = GameScreen.currentScreen();
        this.targetId = playerId;
        sendBusyRequest(5, this.targetId);
        this.nextScreen = 110;
        this.tabIndex = 0;
        this.pendingSelect = this.tabTitle;
    }

    /**
     * Records the calling screen for back to return to, switches to screen 33, and rebuilds the
     * main page through state 120.
     */
    public final void open() {
        MainCanvas.instance.hud = getInstance();
        this.returnState = GameScreen.currentScreen();
        ItemHandler.setScreen(33);
        setState(120);
        this.tabIndex = 0;
    }

    /**
     * Either event 1024 or 4096 confirms. A match clears all keys, so only the first check in a
     * frame sees the press and the order of checks inside a handler matters.
     */
    private boolean isConfirmPressed() {
        if (!keyPressed(1024) && !keyPressed(4096)) {
            return false;
        }
        ItemHandler.clearKeys();
        return true;
    }

    /**
     * Event 2048; clears all keys when matched.
     */
    private boolean isBackPressed() {
        if (keyPressed(2048)) {
            ItemHandler.clearKeys();
            return true;
        }
        return false;
    }

    /**
     * Event 32768; clears all keys when matched.
     */
    private boolean isUpPressed() {
        if (keyPressed(32768)) {
            ItemHandler.clearKeys();
            return true;
        }
        return false;
    }

    /**
     * Event 4194304; clears all keys when matched.
     */
    private boolean isDownPressed() {
        if (keyPressed(4194304)) {
            ItemHandler.clearKeys();
            return true;
        }
        return false;
    }

    private static boolean keyPressed(int event) {
        return GameScreen.checkEvent(event);
    }

    /**
     * Either a touch screen or a pointer that has been used counts as pointer mode.
     */
    private static boolean isPointerMode() {
        if (!MainCanvas.isTouchScreen() && !GameScreen.pointerUsed) {
            return false;
        }
        return true;
    }

    /**
     * Bubble sort by ascending id with n full passes, moving the same index in all four arrays so
     * rows stay aligned. The other arrays must be at least as long as jArr.
     */
    private static void sortById(long[] jArr, int[] iArr, String[] strArr, String[] strArr2) {
        for (int i = 0; i < jArr.length; i++) {
            for (int i2 = 0; i2 < jArr.length - 1; i2++) {
                if (jArr[i2] > jArr[i2 + 1]) {
                    long j = jArr[i2];
                    int i3 = iArr[i2];
                    String str = strArr[i2];
                    String str2 = strArr2[i2];
                    jArr[i2] = jArr[i2 + 1];
                    iArr[i2] = iArr[i2 + 1];
                    strArr[i2] = strArr[i2 + 1];
                    strArr2[i2] = strArr2[i2 + 1];
                    jArr[i2 + 1] = j;
                    iArr[i2 + 1] = i3;
                    strArr[i2 + 1] = str;
                    strArr2[i2 + 1] = str2;
                }
            }
        }
    }

    /**
     * Bubble sort by descending count, moving the rows of the id, name and code arrays with it.
     * The strict comparison keeps ties in their previous order.
     */
    private static void sortByCount(int[] iArr, long[] jArr, String[] strArr, String[] strArr2) {
        for (int i = 0; i < iArr.length; i++) {
            for (int i2 = 0; i2 < iArr.length - 1; i2++) {
                if (iArr[i2] < iArr[i2 + 1]) {
                    int i3 = iArr[i2];
                    long j = jArr[i2];
                    String str = strArr[i2];
                    String str2 = strArr2[i2];
                    iArr[i2] = iArr[i2 + 1];
                    jArr[i2] = jArr[i2 + 1];
                    strArr[i2] = strArr[i2 + 1];
                    strArr2[i2] = strArr2[i2 + 1];
                    iArr[i2 + 1] = i3;
                    jArr[i2 + 1] = j;
                    strArr[i2 + 1] = str;
                    strArr2[i2 + 1] = str2;
                }
            }
        }
    }

    /**
     * Full-screen panel with a 160-pixel-wide ScrollText centred horizontally, starting below the
     * 24-pixel title and ending 20 pixels above the bottom.
     */
    private static Object[] createTextDialog() {
        WidgetGroup container = new LabelPanel(0, 0, GameScreen.screenWidth, GameScreen.screenHeight, "");
        ScrollText scrollText2 = new ScrollText((GameScreen.screenWidth - 160) / 2, 24, 160, GameScreen.screenHeight - 24 - 20, 2, true, (byte) 3, null);
        container.addChild(scrollText2);
        return new Object[]{container, scrollText2};
    }

    /**
     * Built once and reused. Each call retitles the panel, replaces the text and scrolls back to
     * the top.
     */
    private void showTextDialog(String str, String str2) {
        if (this.scrollPanel == null) {
            Object[] createTextDialog = createTextDialog();
            this.scrollPanel = (LabelPanel) createTextDialog[0];
            this.scrollText = (ScrollText) createTextDialog[1];
            ItemHandler.setSoftKeys(this.scrollPanel, GameTexts.getFriendText(65), GameTexts.getPlayCenterText(3));
        }
        this.scrollPanel.setCaption(str);
        this.scrollText.clear();
        this.scrollText.addText(str2);
        this.scrollText.scrollTo(0);
    }

    /**
     * Events 8192 and 16384 scroll. Back returns to the main page. Event 1024 alone, without
     * consuming keys, moves to the confirmation state 127.
     */
    private void drawDialogPage(Graphics graphics) {
        ItemHandler.paintPanel(graphics, this.scrollPanel);
        if (GameScreen.checkEvent(8192)) {
            this.scrollText.scrollUp();
            return;
        }
        if (GameScreen.checkEvent(16384)) {
            this.scrollText.scrollDown();
            return;
        }
        if (isBackPressed()) {
            setState(122);
        } else if (GameScreen.checkEvent(1024)) {
            setState(127);
        }
    }

    /**
     * Back returns to the text dialog. OK looks up the active task by the owner name at the
     * selected task row and, if one is found, sends a refresh and returns to the main page. Cancel
     * goes back to the text dialog.
     */
    private void drawSelectPage(Graphics graphics) {
        ItemHandler.paintPanel(graphics, this.scrollPanel);
        drawTextPrompt(graphics, GameTexts.getFriendText(66));
        if (isBackPressed()) {
            setState(126);
            return;
        }
        if (isConfirmPressed()) {
            if (this.okButton.active) {
                int i = this.emptyList.selectedRow;
                String str = null;
                if (TaskManager.ownerNames != null && i >= 0 && i < TaskManager.ownerNames.length) {
                    str = TaskManager.ownerNames[i];
                }
                int taskId = TaskManager.findActiveIdByName(str);
                if (taskId >= 0) {
                    MainCanvas.showBusy();
                    TaskManager.sendRefresh(taskId);
                }
                setState(122);
            } else {
                setState(126);
            }
            clearSelection();
        }
    }

    /**
     * The table is sized to i2 percent of the screen height, and the panel to i percent of its
     * width. For example, with i 85 on a 176-pixel screen, the margin is 176 * 15 / 2 / 100 = 13.
     * The panel height is the table height plus 62, centred vertically.
     */
    private static Object[] createSizedDialog(int i, int i2) {
        int tableHeight = (GameScreen.screenHeight * i2) / 100;
        // a first table is created only to measure its height
        ListTable listTable = new ListTable(0, 0, GameScreen.screenWidth, tableHeight, 2, new String[]{"IMAGEINDEX"}, null);
        int i3 = listTable.height + 10 + 24 + 21 + 5 + 2;
        int i4 = GameScreen.screenWidth * (100 - i) / 2 / 100;
        int i5 = (GameScreen.screenHeight - i3) / 2;
        int i6 = i4 + 5;
        int i7 = i5 + 24;
        WidgetGroup container = new LabelPanel(i4, i5, GameScreen.screenWidth - (i4 * 2), i3, "");
        ListTable listTable2 = new ListTable(i6, i7, GameScreen.screenWidth - (i6 * 2), tableHeight, 2, new String[]{"IMAGEINDEX"}, null);
        container.addChild(listTable2);
        return new Object[]{container, listTable2};
    }

    /**
     * Returns the sized panel, its table and two buttons placed 38 pixels either side of the
     * centre near the panel's bottom.
     */
    public static Object[] createYesNoDialog() {
        Object[] createSizedDialog = createSizedDialog(85, 30);
        LabelPanel labelPanel = (LabelPanel) createSizedDialog[0];
        int i = labelPanel.posY + labelPanel.height - 6 - 21;
        Widget button = new Button((byte) 0, ((GameScreen.screenWidth - 29) / 2) - 38, i, 29, 21);
        labelPanel.addChild(button);
        button.setActive(true);
        Button button2 = new Button((byte) 3, ((GameScreen.screenWidth - 29) / 2) + 38, i, 29, 21);
        labelPanel.addChild(button2);
        button.setActive(false);
        ItemHandler.setSoftKeys(labelPanel, GameTexts.getPlayCenterText(24), GameTexts.getPlayCenterText(3));
        return new Object[]{createSizedDialog[0], createSizedDialog[1], button, button2};
    }

    /**
     * A full-width prompt built with sizes 100 and 45.
     */
    public static Object[] createPromptDialog(String str) {
        return createFixedDialog("", str, 100, 45);
    }

    /**
     * Adds two buttons 38 pixels either side of the centre, 6 pixels above the panel's bottom. It
     * returns the panel, both buttons and ItemHandler's second element.
     */
    private static Object[] createFixedDialog(String str, String str2, int i, int i2) {
        Object[] base = ItemHandler.createDialog(str, str2, i, i2);
        LabelPanel labelPanel = (LabelPanel) base[0];
        int i3 = labelPanel.posY + labelPanel.height - 6 - 21;
        Widget button = new Button((byte) 0, ((GameScreen.screenWidth - 29) / 2) - 38, i3, 29, 21);
        labelPanel.addChild(button);
        button.setActive(true);
        Button button2 = new Button((byte) 3, ((GameScreen.screenWidth - 29) / 2) + 38, i3, 29, 21);
        labelPanel.addChild(button2);
        button.setActive(false);
        ItemHandler.setSoftKeys(labelPanel, GameTexts.getPlayCenterText(24), GameTexts.getPlayCenterText(3));
        return new Object[]{labelPanel, button, button2, base[1]};
    }

    /**
     * True only in states 60 and 62, the pet menu states.
     */
    public final boolean isInputScreen() {
        int i = this.state;
        return i == 62 || i == 60;
    }

    /**
     * Adds a centred inactive button 5 pixels above the panel's bottom and returns ItemHandler's
     * array unchanged, so callers do not get the button back.
     */
    public static Object[] createNoticeDialog(String str, String str2) {
        Object[] base = ItemHandler.createDialog(str, str2, 85, 25);
        LabelPanel labelPanel = (LabelPanel) base[0];
        int i = labelPanel.posY + labelPanel.height - 5 - 21;
        Widget button = new Button((byte) 0, (GameScreen.screenWidth / 2) - 14, i, 29, 21);
        labelPanel.addChild(button);
        button.setActive(false);
        return base;
    }

    /**
     * The menu is rebuilt only after handleHomeKeys clears it, so it opens on its first option.
     * Option 0 opens the friend list (state 0), the other opens the id popup (state 50), and back
     * returns to the main page.
     */
    private void drawRolePage(Graphics graphics) {
        deactivateButtons(true);
        this.mainTabs.setActive(false);
        drawHeader(graphics);
        this.mainTabs.setActive(false);
        if (this.roleMenu == null) {
            this.roleMenu = new MessageBox(null, new String[]{GameTexts.getFriendText(67), GameTexts.getFriendText(68)});
        }
        ItemHandler.paintMenu(graphics, this.roleMenu);
        this.roleMenu.handleInput();
        if (isConfirmPressed()) {
            if (this.roleMenu.getSelected() == 0) {
                setState(0);
            } else {
                setState(50);
            }
        } else if (isBackPressed()) {
            setState(122);
        }
    }

    /**
     * Option 0 opens the second list (state 20), the other opens the second id popup (state 55),
     * and back returns to the main page.
     */
    private void drawSexPage(Graphics graphics) {
        deactivateButtons(true);
        this.mainTabs.setActive(false);
        drawHeader(graphics);
        this.mainTabs.setActive(false);
        if (this.sexMenu == null) {
            this.sexMenu = new MessageBox(null, new String[]{GameTexts.getFriendText(69), GameTexts.getFriendText(70)});
        }
        ItemHandler.paintMenu(graphics, this.sexMenu);
        this.sexMenu.handleInput();
        if (isConfirmPressed()) {
            if (this.sexMenu.getSelected() == 0) {
                setState(20);
            } else {
                setState(55);
            }
        } else if (isBackPressed()) {
            setState(122);
        }
    }

    /**
     * Sends packet (0, 8, 12) with the id. This does not change the local lists.
     */
    public static void sendDelete(long j) {
        NetworkThread.getInstance();
        PacketWriter packetWriter = NetworkThread.session;
        packetWriter.begin(0, 8, 12);
        packetWriter.writeLong(j);
        packetWriter.end();
    }
}
