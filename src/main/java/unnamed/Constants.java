/*
 * Drives the game's front-end screens: logo, main menu with animated characters, login,
 * registration, settings, info pages, server list, character creation and profile forms, plus the
 * account and server handshake behind them. changeState builds a screen's widgets when a numbered
 * state is entered. handleInput reads events for the current screen and picks the next state.
 * renderState paints the current state, often drawing the main-menu scene first and the screen's
 * panel on top. Account requests go out as two JudgeTask threads that race over HTTP, and update
 * cancels both after a minute. handlePacket writes outgoing packets to NetworkThread.session and
 * handleServerPacket parses the replies, while the PNG palette helpers recolour the UI skin using
 * the CRC-32 table that buildSetupScreen builds first.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import vellavik.GameMidlet;

/**
 * Acts as the LCDUI command listener only for the nickname Form that buildSubmitScreen puts on the
 * display; commandAction ignores commands on any other screen.
 */
public final class Constants implements CommandListener {

    /**
     * The request started with useProxy true. It is null when no request is pending or after an
     * answer cleared it. update reads it for the one-minute timeout, and JudgeTask.run compares
     * against it to decide whether its answer still counts.
     */
    public JudgeTask primaryJudgeTask = null;
    public JudgeTask secondaryJudgeTask = null;
    /**
     * Set once a data table has been applied, either from the cached record or from the server;
     * while it is true, both handlePacket and handleServerPacket skip loading another one.
     */
    public boolean dataLoaded = false;

    public TabMenu infoPanel;
    /**
     * Text of the message box shown on screens 20 and 21. Many paths append a message here and
     * then switch to screen 20. showEditScreen creates it, so that state must have been built
     * before any of those paths run.
     */
    public static ScrollText infoTextArea;
    public Button okButton;

    public TabMenu tipPanel;
    public ProgressBar volumeBar;

    private Image logoImage;
    /**
     * Logo progress: 0 before the first logo is loaded, 1 after logo_0, 2 after logo_1;
     * renderState case 1 moves to the loading screen from stage 2 and resets it to 0. It is also
     * the column index into slotOffsetX and slotOffsetY.
     */
    private int logoStage = 0;
    /**
     * Grows by 135 on every update call while the logo screen is current, and is passed to the
     * Util timer helpers that pace the logo stages.
     */
    private long logoStartTime;

    public TabMenu loginPanel;
    public TextInputField nameField;
    public TextInputField pwdField;
    public TextInputField yearField;
    public TextInputField monthField;
    public TextInputField dayField;
    public TextInputField nickField;
    public TextInputField genderField;
    public TextInputField birthdayField;

    public String userName;
    public String password;
    public String newPassword;
    /**
     * Starts as "l". After a successful login it holds the judge result code as a string, and
     * handlePacket sends it inside the login packet.
     */
    public String lastResult = "l";
    /**
     * One of "l" (login), "r" (register) or "c" (change password). It is sent in the judge URL,
     * mapped to a resultTable column, and forwarded in the login packet.
     */
    public String judgeCmd;
    /**
     * Filled by JudgeTask.run with the 32 characters that follow the result byte in the judge
     * answer, then forwarded to the game server in the login packet.
     */
    public String resultText = "";

    public TabMenu registerPanel;
    public TabMenu listPanel;
    public OptionList listWidget;

    /**
     * One row per server: {display name, "host:port"}. It is filled from the server-list reply and
     * read by the server list screen and its selection handler.
     */
    public static String[][] serverEntries;
    public ProgressBar loadingBar;

    /**
     * Persistent options saved under the "setup" record: [0] volume from 30 to 100 in steps of 7,
     * [1] palette index into LabelPanel.palettes, and [2], [4], [5] toggles holding 0 or 1. It
     * must be filled before buildSetupScreen or isSoundOn read it.
     */
    public static byte[] settings = null;

    public LabelPanel setupScreen;
    public LabelPanel mainScreen;
    public Checkbox saveCheck;
    public Checkbox femaleCheck;
    public Image[] avatarImages;
    /**
     * Chosen avatar, 0 to 9. Indexes 0-4 belong to male characters and 5-9 to female ones; it is
     * mirrored into GameSession.instance.avatar whenever it changes.
     */
    public int avatarIndex;
    public TextLabel avatarLabel;
    public ItemSlot avatarView;

    public Form form;
    public TextField nickInput;
    public TextField signInput;

    public LabelPanel profileScreen;
    public LabelPanel roomScreen;
    public LabelPanel cityScreen;
    public TabMenu menuPanel;
    public TabMenu cityPanel;
    public ScrollText infoBox;
    public ScrollText provinceBox;
    public ScrollText cityBox;
    public TabMenu confirmPanel;

    /**
     * Fill colour behind the animated main-menu scene.
     */
    public int bgColor = 0xFFEF56;
    public int slotCount = 5;
    /**
     * Per-slot sequence index into resource set 18's mdat, or -1 while the slot is idle and not
     * drawn. Slot 4 becoming non -1 is what unlocks menu input and drawing of the menu panel.
     */
    public int[] slotState = new int[slotCount];
    /**
     * Per-slot position inside that slot's frame sequence; it advances by one per paint until the
     * sequence's last frame.
     */
    public int[] slotFrame = new int[slotCount];
    /**
     * Drawing positions for the scene, indexed [slot][logoStage]. There are eleven rows of four,
     * but only rows 0 to slotCount-1 are read.
     */
    public byte[][] slotOffsetX = {
            new byte[4], new byte[4],
            new byte[4], new byte[4],
            new byte[4], new byte[4],
            new byte[4], new byte[4],
            new byte[4], new byte[4],
            new byte[4]};
    public byte[][] slotOffsetY = {
            new byte[4], new byte[4],
            new byte[4], new byte[4],
            new byte[4], new byte[4],
            new byte[4], new byte[4],
            new byte[4], new byte[4],
            new byte[4]};
    /**
     * Counts main-menu paints. Only the values 0 and 4 matter: at 0 slot 0 starts, and at 4 slots
     * 1 and 2 start.
     */
    public long frameCounter = 0L;
    /**
     * Sequence that each slot switches to when it starts; slot i uses defaultSlots[i].
     */
    public byte[] defaultSlots = {0, 1, 2, 3, 4};

    public LabelPanel tipDialog;
    public ScrollText dialogText;
    public Button yesButton;
    public Button noButton;

    /**
     * CRC-32 lookup table, null until buildCrcTable runs. updateCrc reads it without a check, so
     * palette recolouring needs the settings screen to have been built first.
     */
    public static int[] crcTable = null;

    /**
     * Builds the widgets for a state as it is entered; states without a case here, such as 9 or
     * 20, build nothing. Several builders reuse shared fields such as nameField, pwdField,
     * yearField and registerPanel, so building one screen replaces the widgets that another screen
     * left in them.
     */
    public final void changeState(int newState) {
        switch (newState) {
            case 1: {
                return;
            }
            case 2: {
                logoImage = null;
                logoStage = 0;
                return;
            }
            case 3: {
                SoundManager.getInstance().play((byte) 7, -1);
                buildMainMenu();
                return;
            }
            case 4: {
                showInfoDialog();
                buildLoginScreen();
                return;
            }
            case 5: {
                buildRegisterScreen();
                return;
            }
            case 6: {
                buildSetupScreen();
                return;
            }
            case 7: {
                buildRoomScreen();
                return;
            }
            case 8: {
                buildCityScreen();
                return;
            }
            case 11: {
                buildConfirmScreen();
                return;
            }
            case 13: {
                buildCharacterScreen();
                return;
            }
            case 14: {
                buildServerListScreen();
                return;
            }
            case 15: {
                buildNicknameForm();
                return;
            }
            case 16: {
                buildSubmitScreen();
                return;
            }
            case 17: {
                buildProfileScreenLegacy();
                break;
            }
            case 19: {
                buildTipScreen();
                return;
            }
            case 21: {
                buildProfileInfoScreen();
                return;
            }
            case 90: {
                // Spans the width minus 10 px each side at four fifths of the height; on a 176x208
                // screen that is 156 px wide at y 166.
                loadingBar = new ProgressBar(0xFFFF00, 10, (GameScreen.screenHeight * 4) / 5, GameScreen.screenWidth - 20, 14, 1);
                loadingBar.showFraction = true;
                return;
            }
            case 100: {
                showInfoDialog();
                return;
            }
            default:
                break;
        }
    }

    /**
     * Four tabs share one infoBox and one back button. handleInput case 7 clears and refills
     * infoBox whenever the tab changes, so only the text differs between tabs.
     */
    private void buildRoomScreen() {
        roomScreen = new LabelPanel(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        menuPanel = new TabMenu(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

        menuPanel.addTab(GameTexts.getMenuText(50));
        menuPanel.addTab(GameTexts.getMenuText(52));
        menuPanel.addTab(GameTexts.getMenuText(54));
        menuPanel.addTab(GameTexts.getMenuText(56));

        // InfoBox
        infoBox = new ScrollText(10, 24, GameScreen.screenWidth - 20, GameScreen.screenHeight - 20 - 24, 30, true, (byte) 5, null);

        // BackButton
        Button backBtn = new Button(GameTexts.getMenuText(39), GameScreen.screenWidth - 30 - 1, GameScreen.screenHeight - 18 - 1, 30, 18);

        // Add Children
        menuPanel.addItem(0, infoBox);
        // The same ScrollText instance is added to every tab rather than one per tab.
        menuPanel.addItem(1, infoBox);
        menuPanel.addItem(2, infoBox);
        menuPanel.addItem(3, infoBox);

        menuPanel.addItem(0, backBtn);
        menuPanel.addItem(1, backBtn);
        menuPanel.addItem(2, backBtn);
        menuPanel.addItem(3, backBtn);

        infoBox.addText(GameTexts.getMenuText(51));

        roomScreen.addChild(menuPanel);
    }

    /**
     * Runs only when the previous screen was 2. It sets all five slots idle at frame 0 so the
     * intro animation replays, and loads resource set 18, which renderState case 3 draws from.
     */
    private void resetSlots() {
        if (GameScreen.getRecentScreen(1) == 2) {
            for (int i = 0; i < slotCount; i++) {
                slotState[i] = -1;
                slotFrame[i] = 0;
            }

            GameTexts.loadResources((byte) 18);
            return;
        }
    }

    /**
     * The dialog is built on the first call only and reused afterwards; every call resets focus so
     * it opens on the yes button.
     */
    private void showInfoDialog() {

        if (tipDialog == null) {

            // Basic Settings
            int x = (GameScreen.screenWidth - 160) / 2;
            // Centres the 160x130 dialog; on a 176x208 screen x is 8 and y is 39.
            int y = (GameScreen.screenHeight - 130) / 2;

            // Base
            tipDialog = new LabelPanel(x, y, 160, 130);
            tipDialog.setCaption("\u4fe1\u606f");

            // InfoBox
            dialogText = new ScrollText(
                    (GameScreen.screenWidth - 150) / 2, y + 24, 150, 80,
                    2, true, (byte) 5, null);

            // Buttons
            yesButton = new Button(GameTexts.getMenuText(1),
                    GameScreen.screenWidth / 2 - 20 - 28, y + 24 + 80, 28, 20);
            noButton = new Button(GameTexts.getMenuText(2),
                    GameScreen.screenWidth / 2 + 20, y + 24 + 80, 28, 20);

            // Add Children
            tipDialog.addChild(dialogText);
            tipDialog.addChild(yesButton);
            tipDialog.addChild(noButton);

            // Arrange
            yesButton.style = 0;
            noButton.style = 1;

            // Connect Buttons
            yesButton.linkTo(noButton, (byte) 1, true);
        }

        // Set
        noButton.setActive(false);
        // Focus is reset on every call, so the dialog always starts with the style 0 button
        // active, and that style is what handleInput case 100 tests.
        yesButton.setActive(true);
        WidgetGroup.current = yesButton;
    }

    /**
     * Two tabs, each with its own ScrollText. handleInput case 8 scrolls whichever box belongs to
     * the selected tab and uses prevTab and nextTab to switch between them.
     */
    private void buildCityScreen() {
        cityScreen = new LabelPanel(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        cityPanel = new TabMenu(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        cityScreen.addChild(cityPanel);

        cityPanel.addTab(GameTexts.getMenuText(94));
        cityPanel.addTab(GameTexts.getMenuText(95));

        provinceBox = new ScrollText(
                (GameScreen.screenWidth - 160) / 2, 24, 160, GameScreen.screenHeight - 24 - 20,
                2, true, (byte) 5, null);
        cityBox = new ScrollText(
                (GameScreen.screenWidth - 160) / 2, 24, 160, GameScreen.screenHeight - 24 - 20,
                2, true, (byte) 5, null);

        provinceBox.addText(GameTexts.getMenuText(37));
        provinceBox.addText(GameTexts.getMenuText(48));
        cityBox.addText(GameTexts.getMenuText(96));

        // BackButton
        Button backBtn = new Button(GameTexts.getMenuText(39), GameScreen.screenWidth - 30 - 1, GameScreen.screenHeight - 18 - 1, 30, 18);

        // Add Children
        cityPanel.addItem(0, provinceBox);
        cityPanel.addItem(0, backBtn);

        cityPanel.addItem(1, cityBox);
        cityPanel.addItem(1, backBtn);
    }

    private void buildSetupScreen() {
        // Must come first: palette changes on this screen call loadRecoloredImage, whose CRC step
        // reads crcTable.
        buildCrcTable();

        setupScreen = new LabelPanel(0, 0, GameScreen.screenWidth, GameScreen.screenHeight,
                GameTexts.getMenuText(5));

        int x = (GameScreen.screenWidth - 160) / 2;
        int y = (GameScreen.screenHeight - 136) / 2;

        // Panel
        PanelBox panel = new PanelBox(
                x, y, 160, 136,
                0xFFFFFF, null, false);

        // Volume Bar
        volumeBar = new ProgressBar(0xFF0000, x + 110 - 25, y + 12 + 2, 51, 8, 4);
        // Maps volume 30..100 to 0..10 steps of 7; for example 65 gives (65-30)/7 = 5 of 10.
        volumeBar.setProgress((settings[0] - 30) / 7, 10);

        // Add Panel
        setupScreen.addChild(panel);

        // Labels
        TextLabel[] labels = new TextLabel[8];

        labels[0] = new TextLabel(GameTexts.getMenuText(47), x + 10, y + 12);
        labels[1] = new TextLabel(GameTexts.getMenuText(98), x + 10, y + 12 + 24);
        labels[2] = new TextLabel(GameTexts.getMenuText(57), x + 10, y + 12 + 24 + 24);

        // Each toggle label shows menu text 58 when its settings byte is 0 and 59 otherwise; the
        // same rule is used for settings[5] and settings[4] below.
        labels[3] = new TextLabel(GameTexts.getMenuText((settings[2] == 0) ? 58 : 59),
                x + 110 - 28, y + 12 + 24 + 24, 56, 12);
        labels[3].align = 65;

        labels[4] = new TextLabel(GameTexts.getMenuText(99), x + 10, y + 12 + 24 + 24 + 24);
        labels[5] = new TextLabel(GameTexts.getMenuText(100), x + 10, y + 12 + 24 + 24 + 24 + 24);

        labels[6] = new TextLabel(GameTexts.getMenuText((settings[5] == 0) ? 58 : 59),
                x + 110 - 28, y + 12 + 24 + 24 + 24, 56, 12);
        labels[6].align = 65;

        labels[7] = new TextLabel(GameTexts.getMenuText((settings[4] == 0) ? 58 : 59),
                x + 110 - 28, y + 12 + 24 + 24 + 24 + 24, 56, 12);
        labels[7].align = 65;

        // Styling
        for (int i = 0; i < 8; i++) {
            labels[i].shadow = true;
            labels[i].borderStyle = 2;
            labels[i].fillStyle = 1;

            setupScreen.addChild(labels[i]);
        }

        // Add VolBar
        setupScreen.addChild(volumeBar);

        // Colour selector
        ItemSlot battleBtn;

        // An ItemSlot with no icon serves as a colour swatch: showIcon is turned off and its
        // background is the first colour of the current palette.
        battleBtn = new ItemSlot(null, x + 110 - 15, y + 12 + 12 + 12 + 1, 30, 12);
        battleBtn.borderStyle = 2;

        // Add To Widget
        setupScreen.addChild(battleBtn);

        // Arrange & Connect
        volumeBar.style = 0;
        // The style numbers identify the rows for handleInput case 6: 0 volume, 1 palette swatch,
        // 2 settings[2], 3 settings[5], 4 settings[4]. The five rows sit 24 px apart, matching the
        // five arrow pairs that renderState case 6 draws.
        battleBtn.style = 1;
        labels[3].style = 2;
        labels[6].style = 3;
        labels[7].style = 4;

        volumeBar.linkTo(battleBtn, (byte) 3, true);
        battleBtn.linkTo(labels[3], (byte) 3, true);

        battleBtn.showIcon = false;
        battleBtn.background = LabelPanel.palettes[settings[1]][0];

        labels[3].linkTo(labels[6], (byte) 3, true);
        labels[6].linkTo(labels[7], (byte) 3, true);

        // BackButton
        Button backBtn;

        backBtn = new Button(GameTexts.getMenuText(39),
                GameScreen.screenWidth - 30 - 1, GameScreen.screenHeight - 18 - 1, 30, 18);

        // Add Children
        setupScreen.addChild(backBtn);

        // Set
        volumeBar.setActive(true);

        // The volume row starts focused, so left and right adjust volume until focus moves.
        WidgetGroup.current = volumeBar;
    }

    /**
     * Returns true only when settings[2] is 0; that byte is flipped by the style 2 row of the
     * settings screen.
     */
    public static boolean isSoundOn() {
        if (settings[2] == 0) {
            return true;
        }

        return false;
    }

    private void buildMainMenu() {
        // Not rebuilt when coming back from register, settings, room or city screens
        if ((GameScreen.getRecentScreen(1) != 5) && (GameScreen.getRecentScreen(1) != 6)
                && (GameScreen.getRecentScreen(1) != 7) && (GameScreen.getRecentScreen(1) != 8)) {
            // Resets the intro slots only when coming from screen 2, then clears the pending title
            // and logs out, so entering the menu from any other screen drops the connection.
            resetSlots();

            MainCanvas.clearPendingTitle();

            // Reset Connection
            MainCanvas.instance.logout();

            // Items
            String[] items = new String[6];

            for (int i = 0; i < 6; i++)
                items[i] = GameTexts.getMenuText(3 + i);

            // OptionList
            listWidget = new OptionList(items, items.length, 4, 4, 62, (byte) 0);

            // Panel
            int x = (GameScreen.screenWidth - 70) / 2;
            int y = GameScreen.screenHeight - listWidget.height - 8 - 15;

            // The first OptionList only measures its height. It is rebuilt at the real position:
            // with a list 100 px high on a 208 px screen, y = 208 - 100 - 8 - 15 = 85.
            listWidget = new OptionList(items, items.length, x + 4, y + 4, 62, (byte) 0);
            mainScreen = new LabelPanel(x, y, 70, listWidget.height + 8);

            // Add
            mainScreen.addChild(listWidget);
            return;
        }
    }

    private void buildLoginScreen() {
        // Basic Settings
        int x = (GameScreen.screenWidth - 138) / 2;
        int y = GameScreen.screenHeight - 118 - 20;

        // Base
        loginPanel = new TabMenu(
                (GameScreen.screenWidth - 138) / 2, y, 138, 118);
        loginPanel.addTab(GameTexts.getMenuText(3));
        loginPanel.setAlignment((byte) 1);

        // TextFields
        nameField = new TextInputField(x + 52, y + 30,
                7, 16, false, (byte) 0);
        pwdField = new TextInputField(x + 52, y + 30 + 16 + 4,
                7, 16, true, (byte) 0);

        // Remember Checkbox
        saveCheck = new Checkbox(GameTexts.getMenuText(60),
                32, y + 30 + 16 + 4 + 16 + 6);

        // Load Record
        byte[] b = null;
        // Util.record with true reads a stored record (results are checked for null here), while
        // handleInput writes the same keys with false.
        b = Util.record(true, null, "name");

        byte[] c = null;
        c = Util.record(true, null, "pwd");

        byte[] d = null;
        d = Util.record(true, null, "saveAccount");

        // A stored name or password ticks the box, but a stored saveAccount flag then overrides
        // it, and with no flag the box defaults to ticked. For example, a stored name with flag 0
        // leaves the name filled and the box unticked.
        if (b != null) {
            nameField.setText(new String(b));
            saveCheck.checked = true;
        }

        if (c != null) {
            pwdField.setText(new String(c));
            saveCheck.checked = true;
        }

        if (d != null) {
            saveCheck.checked = (d[0] == 1) ? true : false;
        } else {
            saveCheck.checked = true;
        }

        // TextLabels
        TextLabel u = new TextLabel(GameTexts.getMenuText(9),
                30, y + 30 + 16 - 12);
        TextLabel p = new TextLabel(GameTexts.getMenuText(10),
                30, y + 30 + 16 + 16 + 4 - 12);

        u.shadow = true;
        p.shadow = true;

        // Create Panel
        PanelBox panelBox = new PanelBox(x + 6, y + 26,
                126, 64, 0xFFFFFF, null, false);

        // Add Children
        loginPanel.addChild(panelBox);
        loginPanel.addChild(saveCheck);

        loginPanel.addChild(u);
        loginPanel.addChild(p);

        loginPanel.addChild(nameField);
        loginPanel.addChild(pwdField);

        // Create Buttons
        Button loginBtn;

        loginBtn = new Button((byte) 1, x + 55, y + 16 + 5 + 73, 28, 20);
        loginBtn.setLabel(GameTexts.getMenuText(38));

        loginPanel.addChild(loginBtn);

        nameField.setActive(true);

        // Arrange & Connect
        nameField.linkTo(pwdField, (byte) 3, true);
        // The style numbers set below are what handleInput case 4 compares against
        // WidgetGroup.current.style: 2 toggles the checkbox and 3 submits the login.
        pwdField.linkTo(saveCheck, (byte) 3, true);
        saveCheck.linkTo(loginBtn, (byte) 3, true);

        // Styling
        nameField.style = 0;
        pwdField.style = 1;
        saveCheck.style = 2;
        loginBtn.style = 3;

        // Set
        WidgetGroup.current = nameField;
    }

    /**
     * yearField is used here as the password confirmation field; handleInput case 5 compares
     * pwdField with yearField. The fields use fixed coordinates while the panel is centred on x
     * and y.
     */
    private void buildRegisterScreen() {
        // Basic Settings
        int x = (GameScreen.screenWidth - 150) / 2;
        int y = GameScreen.screenHeight - 122 - 15;

        // Base
        registerPanel = new TabMenu(
                x, y, 150, 122);

        // Base
        registerPanel.addTab(GameTexts.getMenuText(4));

        // Text Boxes
        nameField = new TextInputField(85, 102, 6, 16, false, (byte) 0);
        // The password and confirmation fields are created with the flag that the name field
        // leaves false.
        pwdField = new TextInputField(85, 122, 6, 16, true, (byte) 0);
        yearField = new TextInputField(85, 142, 6, 16, true, (byte) 0);

        // Create Panel
        PanelBox panelBox = new PanelBox(x + 5, y + 27,
                140, 64 + 3, 0xFFFFFF, null, false);

        // Create Buttons
        Button regBtn;

        regBtn = new Button((byte) 0, (GameScreen.screenWidth - 28) / 2, 168, 28, 20);
        regBtn.setLabel(GameTexts.getMenuText(38));

        // TextLabels
        TextLabel u = new TextLabel(GameTexts.getMenuText(9), 32, 102 + 4);
        TextLabel p = new TextLabel(GameTexts.getMenuText(10), 32, 102 + 20 + 4);
        TextLabel rp = new TextLabel(GameTexts.getMenuText(11), 32, 102 + 20 + 20 + 4);

        u.shadow = true;
        p.shadow = true;
        rp.shadow = true;

        // Add Children
        registerPanel.addChild(panelBox);

        registerPanel.addChild(u);
        registerPanel.addChild(p);
        registerPanel.addChild(rp);

        nameField.setText("");
        pwdField.setText("");
        yearField.setText("");

        registerPanel.addChild(nameField);
        registerPanel.addChild(pwdField);
        registerPanel.addChild(yearField);

        registerPanel.addChild(regBtn);

        // Styling
        nameField.style = 0;
        pwdField.style = 1;
        yearField.style = 2;
        regBtn.style = 3;

        // Arrange & Connect
        nameField.linkTo(pwdField, (byte) 3, true);
        pwdField.linkTo(yearField, (byte) 3, true);
        yearField.linkTo(regBtn, (byte) 3, true);

        // Set
        nameField.setActive(true);

        WidgetGroup.current = nameField;
    }

    private void buildServerListScreen() {
        // Built first only to learn the list height for five rows; the real list is created below
        // with the names and position.
        listWidget = new OptionList(null, 5, 0, 27, 148, (byte) 0);

        // Panel
        int x = (GameScreen.screenWidth - 160) / 2;
        int y = GameScreen.screenHeight - listWidget.height - 27 - 5 - 15;

        listPanel = new TabMenu(x, y, 160, listWidget.height + 27 + 5);
        listPanel.addTab(GameTexts.getMenuText(61));
        listPanel.setAlignment((byte) 1);

        // The first server is preselected
        if (serverEntries != null) {
            // Preselects the first server's "host:port" so a host is set before the player picks
            // one; serverEntries is filled by the server-list reply in handleServerPacket.
            NetworkThread.serverHostCopy = serverEntries[0][1];
        }

        // Names
        String[] names = null;

        // With no entries, names stays null and the list gets no names.
        if (serverEntries != null) {
            names = new String[serverEntries.length];
            for (int i = 0; i < serverEntries.length; i++) {
                names[i] = serverEntries[i][0];
            }
        }

        // List
        listWidget = new OptionList(names, 5, x + 6, y + 25 + 2, 148, (byte) 1);
        listWidget.checked[0] = false;

        // Add
        listPanel.addChild(listWidget);

        // Arrange
        listWidget.style = 0;

        // Set
        WidgetGroup.current = listWidget;
    }

    private void buildConfirmScreen() {
        // Create Form
        confirmPanel = new TabMenu(0, 0,
                GameScreen.screenWidth, GameScreen.screenHeight);

        // Basic Settings
        int x = (GameScreen.screenWidth - 170) / 2;
        // The full-screen TabMenu made just above is replaced here by a 170x100 panel 15 px above
        // the bottom.
        int y = GameScreen.screenHeight - 100 - 15;

        // Base
        confirmPanel = new TabMenu(x, y, 170, 100);

        confirmPanel.addTab(GameTexts.getMenuText(45));

        // Text Area
        ScrollText info;

        info = new ScrollText(x + 5, y + 27, 160, 50, 1, false, (byte) 5, null);

        info.addText(GameTexts.getMenuText(46));

        confirmPanel.addChild(info);

        // Create Buttons
        Button yesBtn, noBtn;

        // In handleInput case 11, style 0 sends the EventScript.pairTable[1] packet and waits on
        // screen 19, and style 1 opens the password change screen 13.
        yesBtn = new Button((byte) 25, x + 5 + 25, info.posY + info.height + 8, 28, 20);
        noBtn = new Button((byte) 5, x + 170 - 5 - 28 - 25, info.posY + info.height + 8, 28, 20);

        yesBtn.setLabel(GameTexts.getMenuText(61));
        noBtn.setLabel(GameTexts.getMenuText(62));

        // Add Buttons
        confirmPanel.addChild(yesBtn);
        confirmPanel.addChild(noBtn);

        // Arrange Buttons
        yesBtn.style = 0;
        noBtn.style = 1;

        // Connect
        yesBtn.linkTo(noBtn, (byte) 1, true);

        // Set
        yesBtn.setActive(true);
        WidgetGroup.current = yesBtn;
    }

    /**
     * Uses fixed coordinates; renderState case 19 draws this panel over the menu scene while a
     * request is pending.
     */
    private void buildTipScreen() {
        // Tip Dialog
        tipPanel = new TabMenu(18, 120, 140, 58);
        tipPanel.addTab(GameTexts.getMenuText(42));

        // Info
        ScrollText info;

        info = new ScrollText(23, 145, 130, 28, 1, false, (byte) 5, null);
        info.addText(GameTexts.getMenuText(43));

        tipPanel.addChild(info);
    }

    /**
     * State 21 builds the same message box that screen 20 uses.
     */
    private void buildProfileInfoScreen() {
        showEditScreen();
    }

    private void showEditScreen() {
        int x = (GameScreen.screenWidth - 160) / 2;
        int y = GameScreen.screenHeight - 20 - 102;

        // Sits 20 px above the bottom edge; it also creates the static infoTextArea that other
        // paths fill before switching to screen 20.
        infoPanel = new TabMenu(x, y, 160, 102);
        infoPanel.addTab(GameTexts.getMenuText(44));

        // Text Area
        infoTextArea = new ScrollText(x + 8, y + 25, 144, 50, 1, true, (byte) 5, null);

        // Button
        okButton = new Button((byte) 0, x + 66, y + 25 + 50 + 5, 28, 20);

        // Add
        infoPanel.addChild(infoTextArea);
        infoPanel.addChild(okButton);

        // Arrange
        okButton.style = 0;

        // Set
        okButton.setActive(true);
        // The only focusable widget is okButton, so the message box opens focused on it.
        WidgetGroup.current = okButton;
    }

    /**
     * Builds the password change screen 13 into the shared registerPanel and field slots:
     * nameField holds the old password, pwdField the new one and yearField its confirmation.
     */
    private void buildCharacterScreen() {
        // Basic Settings
        int x = (GameScreen.screenWidth - 150) / 2;
        int y = GameScreen.screenHeight - 122 - 15;

        // Create Panel
        PanelBox panelBox = new PanelBox(x + 5, y + 27,
                140, 64 + 3, 0xFFFFFF, null, false);

        // Base
        registerPanel = new TabMenu(
                x, y,
                150, 122);

        // Base
        registerPanel.addTab(GameTexts.getMenuText(41));

        // TextLabels
        TextLabel u = new TextLabel(GameTexts.getMenuText(14), x + 56 - 22 - 18, 102 + 4);
        TextLabel p = new TextLabel(GameTexts.getMenuText(15), x + 56 - 22 - 18, 102 + 21 + 4);
        TextLabel rp = new TextLabel(GameTexts.getMenuText(11), x + 56 - 22 - 18, 102 + 21 + 21 + 4);

        u.shadow = true;
        p.shadow = true;
        rp.shadow = true;

        // Textfields
        nameField = new TextInputField(85, 102, 6, 16, true, (byte) 0);
        // All three fields are created with the masked flag, unlike the registration screen's name
        // field.
        pwdField = new TextInputField(85, 102 + 21, 6, 16, true, (byte) 0);
        yearField = new TextInputField(85, 102 + 21 + 21, 6, 16, true, (byte) 0);

        // Create Buttons
        Button regBtn;

        regBtn = new Button((byte) 0, 74, 168, 28, 20);
        regBtn.setLabel(GameTexts.getMenuText(38));

        nameField.setText("");
        pwdField.setText("");
        yearField.setText("");

        // Add Children
        registerPanel.addChild(panelBox);

        registerPanel.addChild(u);
        registerPanel.addChild(p);
        registerPanel.addChild(rp);

        registerPanel.addChild(nameField);
        registerPanel.addChild(pwdField);
        registerPanel.addChild(yearField);

        registerPanel.addChild(regBtn);

        // Styling
        nameField.style = 0;
        pwdField.style = 1;
        yearField.style = 2;
        regBtn.style = 3;

        // Arrange & Connect
        nameField.linkTo(pwdField, (byte) 3, true);
        pwdField.linkTo(yearField, (byte) 3, true);
        yearField.linkTo(regBtn, (byte) 3, true);

        // Set
        nameField.setActive(true);
        WidgetGroup.current = nameField;
    }

    private void buildNicknameForm() {
        // Initialize Base
        mainScreen = new LabelPanel(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        mainScreen.setCaption(GameTexts.getMenuText(63));

        // Gender
        mainScreen.addChild(new TextLabel(GameTexts.getMenuText(23), 5, 24));

        // saveCheck is reused as the male checkbox and femaleCheck as the female one; handleInput
        // case 15 reads only saveCheck.checked to decide the gender.
        saveCheck = new Checkbox(GameTexts.getMenuText(21), 10, 38);
        femaleCheck = new Checkbox(GameTexts.getMenuText(22), 10 + 40, 38);

        // Any gender other than 'm' ticks the female box.
        if (String.valueOf(GameSession.instance.gender).equals("m")) {
            saveCheck.checked = true;
        } else {
            femaleCheck.checked = true;
        }

        mainScreen.addChild(saveCheck);
        mainScreen.addChild(femaleCheck);

        mainScreen.addChild(new TextLabel(GameTexts.getMenuText(24), 5, 38 + 16));

        // Character
        PanelBox face;
        PanelBox panel;

        panel = new PanelBox(51, 71, 74, 56, 0xFFFFFF, null, false);
        face = new PanelBox(56, 89, 64, 34, 7895160, null, false);

        avatarIndex = GameSession.instance.avatar;

        // Shows the number within the gender group: index 7 gives 7 % 5 + 1 = 3.
        avatarLabel = new TextLabel(GameTexts.getMenuText(27) + (avatarIndex % 5 + 1),
                51, 71, 74, 16);
        avatarLabel.fillStyle = 1;
        avatarLabel.borderStyle = 2;
        avatarLabel.shadow = true;

        // Renders all ten avatars each time this screen is built, so the left and right keys only
        // swap icons.
        avatarImages = new Image[10];

        for (int i = 0; i < avatarImages.length; i++) {
            avatarImages[i] = createAvatar(i, 44, 28);
        }

        avatarView = new ItemSlot(avatarImages[avatarIndex], 68, 92, 44, 28);

        // Character
        mainScreen.addChild(panel);
        mainScreen.addChild(avatarLabel);

        mainScreen.addChild(face);
        mainScreen.addChild(avatarView);

        // Texts
        mainScreen.addChild(new TextLabel(GameTexts.getMenuText(28),
                5, 130));
        mainScreen.addChild(new TextLabel(GameTexts.getMenuText(29),
                61, 130 + 20));
        mainScreen.addChild(new TextLabel(GameTexts.getMenuText(30),
                108, 130 + 20));
        mainScreen.addChild(new TextLabel(GameTexts.getMenuText(31),
                150, 130 + 20));

        // Year takes four characters and month and day take two each; their text comes from the
        // session so earlier input reappears.
        yearField = new TextInputField(14, 130 + 16, 4, 4, false, (byte) 1);
        monthField = new TextInputField(80, 130 + 16, 2, 2, false, (byte) 1);
        dayField = new TextInputField(80 + 44, 130 + 16, 2, 2, false, (byte) 1);

        yearField.setText(GameSession.instance.birthYear);
        monthField.setText(GameSession.instance.birthMonth);
        dayField.setText(GameSession.instance.birthDay);

        yearField.setStyle((byte) 0);
        monthField.setStyle((byte) 0);
        dayField.setStyle((byte) 0);

        mainScreen.addChild(yearField);
        mainScreen.addChild(monthField);
        mainScreen.addChild(dayField);

        // Create Buttons
        Button confirmBtn;
        Button ok, reset;

        confirmBtn = new Button((byte) 2, 138, 166, 28, 20);

        confirmBtn.setLabel(GameTexts.getMenuText(70));

        ok = new Button(GameTexts.getMenuText(39),
                GameScreen.screenWidth - 30 - 1, GameScreen.screenHeight - 18 - 1, 30, 18);
        reset = new Button(GameTexts.getMenuText(38), 0, GameScreen.screenHeight - 18 - 1, 30, 18);

        mainScreen.addChild(confirmBtn);
        mainScreen.addChild(ok);
        mainScreen.addChild(reset);

        // Styling
        saveCheck.style = 0;
        // Style numbers used by handleInput case 15: 0 and 1 are the gender boxes, 4 the avatar
        // picker, 5-7 the date fields and 8 the confirm button.
        femaleCheck.style = 1;

        avatarView.style = 4;
        yearField.style = 5;
        monthField.style = 6;
        dayField.style = 7;
        confirmBtn.style = 8;

        // Arrange & Connect
        saveCheck.linkTo(femaleCheck, (byte) 1, true);
        saveCheck.linkTo(avatarView, (byte) 3, true);
        femaleCheck.linkTo(avatarView, (byte) 3, true);

        avatarView.linkTo(yearField, (byte) 3, true);
        yearField.linkTo(monthField, (byte) 1, true);
        monthField.linkTo(dayField, (byte) 1, true);

        yearField.linkTo(confirmBtn, (byte) 3, true);
        monthField.linkTo(confirmBtn, (byte) 3, true);
        dayField.linkTo(confirmBtn, (byte) 3, true);

        monthField.linkTo(avatarView, (byte) 2, false);
        dayField.linkTo(avatarView, (byte) 2, false);

        // Set
        saveCheck.setActive(true);
        WidgetGroup.current = saveCheck;
    }

    /**
     * Switches the display from the game canvas to an LCDUI Form; commandAction handles its
     * commands and puts the canvas back.
     */
    private void buildSubmitScreen() {
        // Create Form
        form = new Form(GameTexts.getMenuText(34));

        // Items
        StringItem note;

        // NICK
        note = new StringItem("\u5907\u6ce8\uff1a",
                "\u6635\u79f0\u6700\u591a\u753110\u4e2a\u5b57\u6bcd\u6216\u6570\u5b57\u7ec4\u6210\uff0c\u4e5f\u53ef\u4ee5\u6700\u591a5\u4e2a\u6c49\u5b57\u7ec4\u6210\uff0c\u4f46\u4e0d\u80fd\u4e3a\u7a7a\uff01");

        form.append(note);

        // The nickname field allows at most 10 characters and the signature field at most 50.
        // commandAction then checks the nickname's weighted length separately.
        nickInput = new TextField(GameTexts.getMenuText(32), GameSession.instance.nickname,
                10, /* ANY */ 0);
        form.append(nickInput);

        // INTRO
        note = new StringItem("\u5907\u6ce8\uff1a",
                "\u4e2a\u6027\u7b7e\u540d\u6700\u591a\u80fd\u8f93\u516550\u4e2a\u5b57\u7b26\uff01");

        form.append(note);

        signInput = new TextField(GameTexts.getMenuText(40), GameSession.instance.signature,
                50, /* ANY */ 0);
        form.append(signInput);

        // Commands
        form.addCommand(new Command(GameTexts.getMenuText(38), /* OK */ 4, 1));
        form.addCommand(new Command(GameTexts.getMenuText(39), /* BACK */ 2, 1));

        // Registers this object so commandAction receives OK and BACK from the form.
        form.setCommandListener(this);

        GameMidlet.instance.display.setCurrent(form);
    }

    private void buildProfileScreenLegacy() {
        profileScreen = new LabelPanel(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        profileScreen.setCaption(
                GameTexts.getMenuText(63));

        String temp;

        // TextLabels
        TextLabel u = new TextLabel(GameTexts.getMenuText(34),
                11, 28);
        TextLabel p = new TextLabel(GameTexts.getMenuText(35),
                11, 48);
        TextLabel rp = new TextLabel(GameTexts.getMenuText(36),
                11, 68);
        TextLabel rr = new TextLabel(GameTexts.getMenuText(33),
                11, 90);

        u.shadow = true;
        p.shadow = true;
        rp.shadow = true;
        rr.shadow = true;

        // Text Boxes
        nickField = new TextInputField(40, 26, 6, 16, GameSession.instance.nickname);
        // Gender shows as menu text 21 for 'm' and 22 otherwise.
        temp = GameTexts.getMenuText((String.valueOf(GameSession.instance.gender).equals("m")) ? 21 : 22);

        genderField = new TextInputField(40, 46, 6, 16, temp);

        temp = "";

        // Empty parts are shown as zero placeholders; for example year "1990", month "" and day
        // "5" give "1990/00/5".
        temp += (!GameSession.instance.birthYear.equals("")) ? GameSession.instance.birthYear + "/" : "0000/";
        temp += (!GameSession.instance.birthMonth.equals("")) ? GameSession.instance.birthMonth + "/" : "00/";
        temp += (!GameSession.instance.birthDay.equals("")) ? GameSession.instance.birthDay : "00";

        birthdayField = new TextInputField(40, 66, 6, 16, temp);

        nickField.setReadOnly(true);
        genderField.setReadOnly(true);
        birthdayField.setReadOnly(true);

        ScrollText info = new ScrollText(
                (GameScreen.screenWidth - 160) / 2, 110, 160, 50, 1, true, (byte) 3, null);
        info.addText(GameSession.instance.signature);

        // Character
        PanelBox bg, panel;

        bg = new PanelBox(116, 24, 50 + 4, 64, 0xFFFFFF, null, false);
        panel = new PanelBox(120, 42, 46, 44, 7895160, null, false);

        TextLabel avatarLabel;
        avatarLabel = new TextLabel(GameTexts.getMenuText(68),
                116, 24, 50 + 4, 20 - 4);

        avatarLabel.borderStyle = 2;
        avatarLabel.fillStyle = 1;
        avatarLabel.shadow = true;

        Image faceImage;
        Widget avatarView;

        // Uses avatarIndex as chosen on screen 15, drawn smaller at 32x28.
        faceImage = createAvatar(avatarIndex, 32, 28);
        avatarView = new ItemSlot(faceImage, 127, bg.posY + 16 + 2 + 8, 32, 28);

        // Buttons
        Button left, right;

        // In handleInput case 17, left (style 6) restarts character creation with default values
        // and right (style 5) submits the profile through EventScript.pairTable[4].
        left = new Button((byte) 3, 45, 166, 28, 20);
        right = new Button((byte) 1, 103, 166, 28, 20);

        left.setLabel(GameTexts.getMenuText(67));
        right.setLabel(GameTexts.getMenuText(66));

        PanelBox moreInfo = new PanelBox(6, 24, 104, 64, 0xFFFFFF, null, false);

        Button tasks, bag;

        bag = new Button(GameTexts.getMenuText(39),
                GameScreen.screenWidth - 30 - 1, GameScreen.screenHeight - 18 - 1, 30, 18);
        tasks = new Button(GameTexts.getMenuText(38),
                0, GameScreen.screenHeight - 18 - 1, 30, 18);

        // Add
        profileScreen.addChild(bag);
        profileScreen.addChild(tasks);

        profileScreen.addChild(moreInfo);

        profileScreen.addChild(u);
        profileScreen.addChild(p);
        profileScreen.addChild(rp);
        profileScreen.addChild(rr);

        profileScreen.addChild(nickField);
        profileScreen.addChild(genderField);
        profileScreen.addChild(birthdayField);

        profileScreen.addChild(bg);
        profileScreen.addChild(panel);

        profileScreen.addChild(avatarLabel);
        profileScreen.addChild(avatarView);
        profileScreen.addChild(info);

        profileScreen.addChild(left);
        profileScreen.addChild(right);

        // Styling
        nickField.style = 0;
        genderField.style = 1;
        birthdayField.style = 2;

        avatarView.style = 3;
        info.style = 4;

        left.style = 6;
        right.style = 5;

        // Arrange & Connect
        left.linkTo(right, (byte) 1, true);

        // Set
        right.setActive(true);
        // Focus starts on the submit button.
        WidgetGroup.current = right;
    }

    /**
     * Only the logo screen frees anything: the logo image is dropped and the stage reset.
     */
    public final void releaseScreen() {
        switch (GameScreen.currentScreen()) {
            case 1:
                logoImage = null;
                logoStage = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Called once per tick. It advances the logo timer and enforces the one-minute limit on judge
     * requests.
     */
    public final void update() {
        if (GameScreen.screenHistory[0] == 1) {
            logoStartTime += 135L;
        }

        long now = System.currentTimeMillis();

        // Cancel the judge requests after a minute without an answer
        if (!GameScreen.connectionTimedOut
                && (primaryJudgeTask != null && now - primaryJudgeTask.startTime > 60000L && primaryJudgeTask.startTime != 0L
                || secondaryJudgeTask != null && now - secondaryJudgeTask.startTime > 60000L && secondaryJudgeTask.startTime != 0L)) {
            // A startTime of 0 means the task has not yet opened its connection, so the timeout
            // only counts from the real request. When either task is overdue, both are cancelled
            // and the flag is left for handleInput case 19 to report.
            if (primaryJudgeTask != null) {
                primaryJudgeTask.cancel();
            }
            if (secondaryJudgeTask != null) {
                secondaryJudgeTask.cancel();
            }
            GameScreen.connectionTimedOut = true;
        }
    }

    /**
     * Each case reads events for one screen. Cases that change screen directly call setScreen and
     * return, while those that set next and break share the final setScreen(next).
     */
    public final void handleInput() {
        int next;

        switch (GameScreen.currentScreen()) {
            case 1:
                return;
            case 2:
                if (GameScreen.checkEvent(5120)) {
                    // Keeps the current volume unless it is at the floor of 30, which is raised to
                    // 65; a stored 72 stays 72.
                    settings[0] = settings[0] <= 30 ? (byte) 65 : settings[0];
                    GameScreen.setScreen(3);
                }
                if (GameScreen.checkEvent(2048)) {
                    settings[0] = 30;
                    GameScreen.setScreen(3);
                    return;
                }
                return;
            case 3:
                // Input is ignored until slot 4 has started, which only happens after slot 3's
                // sequence ends.
                if (slotState[4] != -1) {
                    if (GameScreen.checkEvent(5120)) {
                        listWidget.selectOnly();
                        if (listWidget.selectedIndex == 2) {
                            WidgetGroup.current = volumeBar;
                            WidgetGroup.current.setActive(true);
                        }
                        SoundManager.getInstance().stop();
                        // The list index maps to a screen by adding 4: 0 login, 1 register, 2
                        // settings, 3 room, 4 city, 5 exit.
                        GameScreen.setScreen(4 + listWidget.selectedIndex);
                    }
                    if (GameScreen.checkEvent(8192)) {
                        listWidget.moveUp();
                    }
                    if (GameScreen.checkEvent(16384)) {
                        listWidget.moveDown();
                        return;
                    }
                }
                return;
            case 4:
                if (GameScreen.checkEvent(5120)) {
                    // Remember checkbox
                    if (WidgetGroup.current.style == 2 && !WidgetGroup.current.disabled) {
                        // Toggles the remember checkbox when it holds focus and is enabled.
                        boolean checked = ((Checkbox) WidgetGroup.current).checked;
                        ((Checkbox) WidgetGroup.current).checked = !checked;
                    }

                    // Login button
                    if (WidgetGroup.current.style == 3 && !WidgetGroup.current.disabled) {
                        userName = nameField.text;
                        password = pwdField.text;
                        GameSession.getInstance().userName = userName;
                        GameSession.instance.password = password;
                        judgeCmd = "l";

                        // When unticked, the stored name and password are overwritten with empty
                        // bytes rather than removed; the flag record written below is what
                        // buildLoginScreen reads back.
                        boolean remember = saveCheck.checked;
                        String storedPassword;

                        if (remember) {
                            Util.record(false, userName.getBytes(), "name");
                            storedPassword = password;
                        } else {
                            Util.record(false, "".getBytes(), "name");
                            storedPassword = "";
                        }
                        Util.record(false, storedPassword.getBytes(), "pwd");

                        byte[] flag = new byte[1];
                        flag[0] = remember ? (byte) 1 : (byte) 0;
                        Util.record(false, flag, "saveAccount");

                        // Without networking the judge check is skipped and the confirm screen 11
                        // opens directly.
                        if (GameMidlet.netEnabled) {
                            GameScreen.setScreen(19);
                            // Two requests race: the proxied one first and the direct one about
                            // 100 ms later. JudgeTask.run keeps whichever answers first and
                            // cancels the other.
                            primaryJudgeTask = new JudgeTask(true);
                            try {
                                Thread.sleep(100L);
                            } catch (Exception e) {
                            }
                            secondaryJudgeTask = new JudgeTask(false);
                        } else {
                            GameScreen.setScreen(11);
                        }
                    }
                }
                if (GameScreen.checkEvent(2048)) {
                    GameScreen.setScreen(3);
                    return;
                }
                return;
            case 5:
                // Registration uses nameField, pwdField and yearField as name, password and
                // confirmation.
                if (GameScreen.checkEvent(5120) && WidgetGroup.current.style == 3 && !WidgetGroup.current.disabled) {
                    String name = nameField.text;
                    String pwd = pwdField.text;
                    String confirm = yearField.text;

                    // A mismatch shows message 21 and the message box then leads back to screen 5.
                    if (!pwd.equals(confirm)) {
                        infoTextArea.addText(GameTexts.messages[21]);
                        GameScreen.setScreenWithExtra((byte) 20, (byte) 5);
                        return;
                    }

                    judgeCmd = "r";
                    userName = name;
                    // confirm equals pwd at this point, so either could be sent.
                    password = confirm;
                    GameScreen.setScreen(19);
                    primaryJudgeTask = new JudgeTask(true);
                    try {
                        Thread.sleep(100L);
                    } catch (Exception e) {
                    }
                    secondaryJudgeTask = new JudgeTask(false);
                }
                if (GameScreen.checkEvent(2048)) {
                    GameScreen.setScreen(3);
                    return;
                }
                return;
            case 6:
                // Back deactivates the focused row, returns to the previous screen and saves every
                // settings byte to the "setup" record.
                if (GameScreen.checkEvent(2048)) {
                    WidgetGroup.current.setActive(false);
                    refreshState();
                    Util.record(false, settings, "setup");
                }

                // Volume down
                if (GameScreen.isKeyHeld(32768) && WidgetGroup.current.style == 0) {
                    // Volume steps down by 7 and clamps at 30; for example 37 gives 30, and 30
                    // gives 23, which is clamped back to 30.
                    settings[0] -= 7;
                    settings[0] = settings[0] <= 30 ? (byte) 30 : settings[0];
                    volumeBar.setProgress((settings[0] - 30) / 7, 10);
                    SoundManager.getInstance().refreshVolume();
                    SoundManager.getInstance().play((byte) 11, 1);
                }

                // Left on the other rows. The palette wraps around (index 0 goes to the last
                // palette) and the toggles flip between 0 and 1.
                if (GameScreen.checkEvent(32768)) {
                    if (WidgetGroup.current.style == 1) {
                        if (settings[1] == 0) {
                            settings[1] = (byte) (LabelPanel.palettes.length - 1);
                        } else {
                            settings[1] = (byte) (settings[1] - 1);
                        }
                        ((ItemSlot) WidgetGroup.current).background = LabelPanel.palettes[settings[1]][0];
                        // Rebuilds the skin by replacing every palette 0 colour found in the PNG's
                        // palette with the same entry of the chosen palette, then re-cuts the four
                        // UI tiles from the new skin.
                        Util.skinImage = loadRecoloredImage("/1.pkg", "1.pg", LabelPanel.palettes[0], LabelPanel.palettes[settings[1]], 5);
                        UiPainter.images[0] = Util.cutTile(19, Util.skinImage);
                        UiPainter.images[1] = Util.cutTile(20, Util.skinImage);
                        UiPainter.images[2] = Util.cutTile(21, Util.skinImage);
                        UiPainter.images[3] = Util.cutTile(38, Util.skinImage);
                    } else if (WidgetGroup.current.style == 2) {
                        settings[2] = (byte) (1 - settings[2]);
                        ((TextLabel) WidgetGroup.current).setText(GameTexts.getMenuText(settings[2] == 0 ? 58 : 59));
                    } else if (WidgetGroup.current.style == 3) {
                        settings[5] = (byte) (1 - settings[5]);
                        ((TextLabel) WidgetGroup.current).setText(settings[5] == 0 ? "\u5f00\u542f" : "\u5173\u95ed");
                    } else if (WidgetGroup.current.style == 4) {
                        settings[4] = (byte) (1 - settings[4]);
                        ((TextLabel) WidgetGroup.current).setText(settings[4] == 0 ? "\u5f00\u542f" : "\u5173\u95ed");
                    }
                }

                // Volume up
                if (GameScreen.isKeyHeld(4194304) && WidgetGroup.current.style == 0) {
                    // Steps up by 7 and caps at 100: 65, 72, 79, 86, 93, 100. At 100 the bar shows
                    // (100-30)/7 = 10 of 10.
                    settings[0] = (byte) (settings[0] >= 100 ? 100 : settings[0] + 7);
                    volumeBar.setProgress((settings[0] - 30) / 7, 10);
                    SoundManager.getInstance().refreshVolume();
                    SoundManager.getInstance().play((byte) 11, 1);
                }

                // Right on the other rows mirrors the left branch: the palette wraps from the last
                // index back to 0, and each row returns after its change.
                if (GameScreen.checkEvent(4194304)) {
                    if (WidgetGroup.current.style == 1) {
                        if (settings[1] == LabelPanel.palettes.length - 1) {
                            settings[1] = 0;
                        } else {
                            settings[1] = (byte) (settings[1] + 1);
                        }
                        ((ItemSlot) WidgetGroup.current).background = LabelPanel.palettes[settings[1]][0];
                        Util.skinImage = loadRecoloredImage("/1.pkg", "1.pg", LabelPanel.palettes[0], LabelPanel.palettes[settings[1]], 5);
                        UiPainter.images[0] = Util.cutTile(19, Util.skinImage);
                        UiPainter.images[1] = Util.cutTile(20, Util.skinImage);
                        UiPainter.images[2] = Util.cutTile(21, Util.skinImage);
                        UiPainter.images[3] = Util.cutTile(38, Util.skinImage);
                        return;
                    }
                    if (WidgetGroup.current.style == 2) {
                        settings[2] = (byte) (1 - settings[2]);
                        ((TextLabel) WidgetGroup.current).setText(GameTexts.getMenuText(settings[2] == 0 ? 58 : 59));
                        return;
                    }
                    if (WidgetGroup.current.style == 3) {
                        settings[5] = (byte) (1 - settings[5]);
                        ((TextLabel) WidgetGroup.current).setText(settings[5] == 0 ? "\u5f00\u542f" : "\u5173\u95ed");
                        return;
                    }
                    if (WidgetGroup.current.style == 4) {
                        settings[4] = (byte) (1 - settings[4]);
                        ((TextLabel) WidgetGroup.current).setText(settings[4] == 0 ? "\u5f00\u542f" : "\u5173\u95ed");
                        return;
                    }
                }
                return;
            case 7:
                if (GameScreen.checkEvent(2048)) {
                    refreshState();
                    return;
                }
                if (GameScreen.checkEvent(8192)) {
                    infoBox.scrollUp();
                    return;
                }
                if (GameScreen.checkEvent(16384)) {
                    infoBox.scrollDown();
                    return;
                }
                // On a tab change the box is padded and refilled with the selected tab's text; tab
                // 3 lists every entry of GameTexts.helpTexts.
                if (GameScreen.checkEvent(10)) {
                    if (GameScreen.checkEvent(2)) {
                        menuPanel.prevTab();
                    }
                    if (GameScreen.checkEvent(8)) {
                        menuPanel.nextTab();
                    }
                    infoBox.padLines();
                    if (menuPanel.selectedIndex == 0) {
                        infoBox.addText(GameTexts.getMenuText(51));
                        return;
                    }
                    if (menuPanel.selectedIndex == 1) {
                        infoBox.addText(GameTexts.getMenuText(53));
                        return;
                    }
                    if (menuPanel.selectedIndex == 2) {
                        infoBox.addText(GameTexts.getMenuText(55));
                        return;
                    }
                    if (menuPanel.selectedIndex == 3) {
                        for (int i = 0; i < GameTexts.helpTexts.length; i++) {
                            infoBox.addText(GameTexts.helpTexts[i]);
                        }
                        return;
                    }
                }
                return;
            case 8:
                if (GameScreen.checkEvent(2048)) {
                    refreshState();
                    return;
                }
                if (GameScreen.checkEvent(8192)) {
                    // Up and down scroll only the box of the selected tab.
                    if (cityPanel.selectedIndex == 0) {
                        provinceBox.scrollUp();
                        return;
                    }
                    cityBox.scrollUp();
                    return;
                }
                if (GameScreen.checkEvent(16384)) {
                    if (cityPanel.selectedIndex == 0) {
                        provinceBox.scrollDown();
                        return;
                    }
                    cityBox.scrollDown();
                    return;
                }
                if (GameScreen.checkEvent(2)) {
                    cityPanel.prevTab();
                    return;
                }
                if (GameScreen.checkEvent(8)) {
                    cityPanel.nextTab();
                    return;
                }
                return;
            case 9:
                if (GameScreen.checkEvent(5120)) {
                    // Sets the exit flag and lets the shared setScreen(9) run; renderState case 9
                    // then exits the application.
                    MainCanvas.pendingExit = true;
                    next = 9;
                    break;
                }
                return;
            case 11:
                if (GameScreen.checkEvent(2048)) {
                    GameScreen.setScreen(4);
                    return;
                }
                // Confirm choice: style 1 opens the password change screen, and style 0 shows the
                // waiting screen and sends the EventScript.pairTable[1] packet.
                if (GameScreen.checkEvent(5120)) {
                    if (WidgetGroup.current.style == 1 && !WidgetGroup.current.disabled) {
                        GameScreen.setScreen(13);
                    }
                    if (WidgetGroup.current.style == 0 && !WidgetGroup.current.disabled) {
                        GameScreen.setScreen(19);
                        handlePacket(EventScript.pairTable[1]);
                        return;
                    }
                }
                return;
            case 13:
                // This screen uses event 4096 to submit, while event 1024 opens text editing on
                // the focused field.
                if (GameScreen.checkEvent(4096)) {
                    if (WidgetGroup.current.style == 3 && !WidgetGroup.current.disabled) {
                        String oldPassword = nameField.text;
                        String newPassword = pwdField.text;

                        // The new password must equal the confirmation field; for example "abc"
                        // against "abd" shows message 21 and returns to screen 13.
                        if (!newPassword.equals(yearField.text)) {
                            infoTextArea.addText(GameTexts.messages[21]);
                            GameScreen.setScreenWithExtra((byte) 20, (byte) 13);
                            return;
                        }

                        judgeCmd = "c";
                        password = oldPassword;
                        // The local newPassword shadows the field, so this. is needed to store it
                        // for JudgeTask, which sends it as the extra URL parameter when the
                        // command is "c".
                        this.newPassword = newPassword;
                        GameScreen.setScreen(19);
                        primaryJudgeTask = new JudgeTask(true);
                        try {
                            Thread.sleep(100L);
                        } catch (Exception e) {
                        }
                        secondaryJudgeTask = new JudgeTask(false);
                        return;
                    }
                    return;
                }
                if (GameScreen.checkEvent(1024)) {
                    MainCanvas.instance.editFocusedField();
                    return;
                }
                if (GameScreen.checkEvent(2048)) {
                    next = 11;
                    break;
                }
                return;
            case 14:
                if (GameScreen.checkEvent(5120)) {
                    int index = ((OptionList) WidgetGroup.current).selectedIndex;
                    // Uses the "host:port" string built from the server-list reply for the
                    // highlighted entry.
                    NetworkThread.serverHostCopy = serverEntries[index][1];
                    GameScreen.setScreen(19);
                    handlePacket(EventScript.pairTable[0]);
                    return;
                }
                if (GameScreen.checkEvent(8192)) {
                    ((OptionList) WidgetGroup.current).moveUp();
                    return;
                }
                if (GameScreen.checkEvent(16384)) {
                    ((OptionList) WidgetGroup.current).moveDown();
                    return;
                }
                if (GameScreen.checkEvent(2048)) {
                    GameScreen.setScreen(11);
                    return;
                }
                return;
            case 15:
                if (GameScreen.checkEvent(5120)) {
                    // Gender choice: avatars 0-4 are male, 5-9 female
                    if (WidgetGroup.current.style == 0 || WidgetGroup.current.style == 1) {
                        ((Checkbox) WidgetGroup.current).select();
                        // After toggling, the male box decides the avatar group: male with avatar
                        // 7 moves to 0, and female with avatar 2 moves to 5. Focus then jumps to
                        // the avatar picker.
                        boolean male = saveCheck.checked;
                        if (male) {
                            if (avatarIndex > 4) {
                                avatarIndex = 0;
                            }
                        } else if (avatarIndex < 5) {
                            avatarIndex = 5;
                        }
                        GameSession.instance.avatar = avatarIndex;
                        avatarView.setIcon(avatarImages[avatarIndex]);
                        // Label number within the group: male index 3 shows 4, female index 7
                        // shows 3.
                        avatarLabel.setText(GameTexts.getMenuText(27) + (male ? avatarIndex + 1 : avatarIndex + 1 - 5));
                        WidgetGroup.current.setActive(false);
                        WidgetGroup.current = avatarView;
                        WidgetGroup.current.setActive(true);
                    }
                    // Confirm copies the fields into the session; checkBirthday(1) shows a notice
                    // and keeps the screen when the date is invalid, otherwise the nickname form
                    // 16 opens.
                    if (WidgetGroup.current.style == 8 && !WidgetGroup.current.disabled) {
                        GameSession.instance.birthYear = yearField.getText();
                        GameSession.instance.birthMonth = monthField.getText();
                        GameSession.instance.birthDay = dayField.getText();
                        if (saveCheck.checked) {
                            GameSession.instance.gender = 'm';
                        } else {
                            GameSession.instance.gender = 'f';
                        }
                        if (!checkBirthday(1)) {
                            return;
                        }
                        next = 16;
                        break;
                    }
                    return;
                }
                if (GameScreen.checkEvent(32768)) {
                    if (WidgetGroup.current.style == 4) {
                        boolean male = saveCheck.checked;
                        // Left wraps within the group: male 0 goes to 4, and female 5 goes to 9
                        // (the last image).
                        if (avatarIndex == 0 + (male ? 0 : 5)) {
                            avatarIndex = male ? 4 : avatarImages.length - 1;
                        } else {
                            avatarIndex = avatarIndex - 1;
                        }
                        ((ItemSlot) WidgetGroup.current).setIcon(avatarImages[avatarIndex]);
                        avatarLabel.setText(GameTexts.getMenuText(27) + (male ? avatarIndex + 1 : avatarIndex + 1 - 5));
                        GameSession.instance.avatar = avatarIndex;
                        return;
                    }
                    return;
                }
                if (GameScreen.checkEvent(4194304)) {
                    if (WidgetGroup.current.style == 4) {
                        boolean male = saveCheck.checked;
                        // Right wraps the other way: male 4 goes to 0, and female 9 goes to 5.
                        if (avatarIndex == (male ? 4 : avatarImages.length - 1)) {
                            avatarIndex = male ? 0 : 5;
                        } else {
                            avatarIndex = avatarIndex + 1;
                        }
                        ((ItemSlot) WidgetGroup.current).setIcon(avatarImages[avatarIndex]);
                        avatarLabel.setText(GameTexts.getMenuText(27) + (male ? avatarIndex + 1 : avatarIndex + 1 - 5));
                        GameSession.instance.avatar = avatarIndex;
                        return;
                    }
                    return;
                }
                if (GameScreen.checkEvent(2048)) {
                    // Back goes offline, resets the session profile to its defaults and returns to
                    // the server list.
                    NetworkThread.instance.setOnline(false);
                    GameSession.instance.gender = 'm';
                    GameSession.instance.avatar = 0;
                    GameSession.instance.birthYear = "1900";
                    GameSession.instance.birthMonth = "1";
                    GameSession.instance.birthDay = "1";
                    GameSession.instance.nickname = "";
                    GameSession.instance.signature = "";
                    next = 14;
                    break;
                }
                return;
            case 17:
                if (GameScreen.checkEvent(5120)) {
                    // Style 5 submits the profile and waits on screen 19; style 6 resets the
                    // profile to defaults and restarts creation on screen 15.
                    if (WidgetGroup.current.style == 5 && !WidgetGroup.current.disabled) {
                        GameScreen.setScreen(19);
                        handlePacket(EventScript.pairTable[4]);
                        return;
                    }
                    if (WidgetGroup.current.style == 6 && !WidgetGroup.current.disabled) {
                        GameSession.instance.gender = 'm';
                        GameSession.instance.avatar = 0;
                        GameSession.instance.birthYear = "1900";
                        GameSession.instance.birthMonth = "1";
                        GameSession.instance.birthDay = "1";
                        GameSession.instance.nickname = "";
                        GameSession.instance.signature = "";
                        next = 15;
                        break;
                    }
                    return;
                }
                if (GameScreen.checkEvent(2048)) {
                    // Back returns to the nickname form.
                    next = 16;
                    break;
                }
                return;
            case 19:
                // The judge requests timed out: say so and go back
                if (GameScreen.connectionTimedOut) {
                    // The flag is cleared so the timeout is reported only once; the message box
                    // then leads back to screenHistory[1], the screen before the wait.
                    GameScreen.connectionTimedOut = false;
                    infoTextArea.addText(GameTexts.messages[13]);
                    GameScreen.setScreenWithExtra((byte) 20, GameScreen.screenHistory[1]);
                }
                return;
            case 20:
                // Event 4096 closes the message box and goes to GameScreen.pendingExtra.
                if (GameScreen.checkEvent(4096)) {
                    GameScreen.setScreen(GameScreen.pendingExtra);
                }
                if (GameScreen.checkEvent(8192)) {
                    infoTextArea.scrollUp();
                }
                if (GameScreen.checkEvent(16384)) {
                    infoTextArea.scrollDown();
                    return;
                }
                return;
            case 21:
                // State 21 takes no input and goes straight back to the previous screen.
                GameScreen.setScreen(GameScreen.screenHistory[1]);
                return;
            case 100:
                if (GameScreen.checkEvent(5120)) {
                    if (WidgetGroup.current.style == 0 && !WidgetGroup.current.disabled) {
                        if (NetworkThread.instance != null) {
                            // Accepting sends a packet with action 0, subquery 1 and no body, but
                            // only when a network thread exists; updateAccepted is set in either
                            // case.
                            NetworkThread.session.begin(0, 0, 1);
                            NetworkThread.session.end();
                            GameScreen.setScreen(19);
                        }
                        MainCanvas.instance.updateAccepted = true;
                    }
                    if (WidgetGroup.current.style == 1 && !WidgetGroup.current.disabled) {
                        // Declining sends the same bare packet when the update is required;
                        // otherwise it continues with the EventScript.pairTable[2] packet. Both
                        // paths wait on screen 19.
                        if (MainCanvas.instance.updateRequired) {
                            if (NetworkThread.instance != null) {
                                NetworkThread.session.begin(0, 0, 1);
                                NetworkThread.session.end();
                            }
                        } else {
                            handlePacket(EventScript.pairTable[2]);
                        }
                        GameScreen.setScreen(19);
                    }
                }
                if (GameScreen.checkEvent(8192)) {
                    dialogText.scrollUp();
                    return;
                }
                if (GameScreen.checkEvent(16384)) {
                    dialogText.scrollDown();
                    return;
                }
                return;
            default:
                return;
        }
        GameScreen.setScreen(next);
    }

    /**
     * Draws one avatar onto a new mutable image of the given size: a panel background, then the
     * first frame of the character's sequence.
     */
    public static Image createAvatar(int index, int width, int height) {
        Image avatar = Image.createImage(width, height);

        // Background
        Graphics g = avatar.getGraphics();

        UiPainter.drawPanel(g,
                0, 0, width, height,
                width, 0,
                0x585858);

        // Draw Character
        Image character;
        short[][] characterFrames;
        short[][] mdat;
        short[] pdat;

        // The player pack is read again on every call, so building the ten avatars reads it ten
        // times.
        character = Util.loadImage("/player.pkg", "player.png");
        characterFrames = Util.loadFrames("/player.pkg", "player.fdat");
        mdat = Util.loadSequences("/player.pkg", "player.mdat");
        pdat = Util.loadShortArray("/player.pkg", "player.pdat");

        // Avatar index i uses sequence i * 10 and its first frame; for example index 5 uses
        // sequence 50.
        short[] charSet = characterFrames[mdat[index * 10][0]];

        // Anchored at the horizontal centre, 4 px above the bottom edge.
        Util.drawSprite(g, character,
                charSet, pdat, width / 2, height - 4, 0, false);

        return avatar;
    }

    public final void paint(Graphics g, byte state) {
        renderState(g, state);
    }

    /**
     * Paints one state. Overlay states first call itself with state 3, which draws the animated
     * scene and also advances its frames.
     */
    public final void renderState(Graphics g, byte state) {
        switch (state) {

            // Logo
            case 1: {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

                if (logoImage != null) {
                    g.drawImage(logoImage, GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1, 3);
                }

                if ((logoStage == 0) && (Util.isTimerReady(0, logoStartTime, 0L))) {
                    // The post-increment loads logo_0 and moves to stage 1; stage 1 loads logo_1
                    // after 1000 ms, and stage 2 moves to the loading screen 90 after 3000 ms.
                    logoImage = GameTexts.loadImage("/logo_" + (logoStage++) + ".png");
                    Util.resetTimer(0, logoStartTime);
                } else if ((logoStage == 1) && (Util.isTimerReady(0, logoStartTime, 1000L))) {
                    logoImage = GameTexts.loadImage("/logo_" + (logoStage++) + ".png");
                    Util.resetTimer(0, logoStartTime);
                } else if ((logoStage == 2) && (Util.isTimerReady(0, logoStartTime, 3000L))) {
                    logoStage = 0;

                    GameScreen.setScreen(90);
                    return;
                }

                return;
            }

            case 2: {
                g.setColor(0x000000);
                g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

                g.setColor(0xFFFF00);
                g.drawString(GameTexts.getMenuText(0),
                        GameScreen.screenWidth >> 1, (GameScreen.screenHeight - GameScreen.lineHeight) >> 1,
                        17 /* HCENTER | TOP */);

                // Draw Bar
                UiPainter.drawEdgeBar(g, 43, false);
                UiPainter.drawEdgeBar(g, 39, true);

                return;
            }

            // Main menu with animated characters
            case 3:
            case 64: {
                MainCanvas.clearPendingTitle();

                // The intro starts slot 0 on the first paint and slots 1 and 2 on the fifth.
                if (frameCounter == 0) {
                    slotState[0] = defaultSlots[0];
                }

                if (frameCounter == 4) {
                    slotState[1] = defaultSlots[1];
                    slotState[2] = defaultSlots[2];
                }

                frameCounter++;

                // Reset Background
                g.setColor(bgColor);
                g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

                short charSet[],
                        frame[],
                        pdat[];

                // Loads resource set 18 lazily if nothing has loaded it yet.
                if (GameTexts.mdatData[18] == null) {
                    GameTexts.loadResources((byte) 18);
                }

                for (int i = 0; i < slotCount; i++) {
                    if (slotState[i] == -1) {
                        continue;
                    }

                    // Retrieve Data
                    frame = GameTexts.mdatData[18][slotState[i]];
                    // The sequence entry at slotFrame[i] is an index into the frame table fdat.
                    charSet = GameTexts.fdatData[18][frame[slotFrame[i]]];
                    pdat = GameTexts.pdatData[18];

                    // Paint Character
                    Util.drawSprite(g,
                            GameTexts.pngImages[18], charSet, pdat,
                            slotOffsetX[i][logoStage], slotOffsetY[i][logoStage],
                            0, false);

                    // Last frame: start the next slots; slots 0 and 4 loop
                    if (slotFrame[i] >= (frame.length - 1)) {
                        // Slot 2 ending starts slot 3; slot 3 ending clears itself and starts slot
                        // 4. Slots 1 and 2 then stay on their last frame, since their frame number
                        // stops advancing.
                        if (i == 2) {
                            slotState[3] = defaultSlots[3];
                        }

                        if (i == 3) {
                            slotState[3] = -1;
                            slotState[4] = defaultSlots[4];
                        }

                        if ((i == 0) || (i == 4)) {
                            slotFrame[i] = 0;
                        }
                    } else {
                        slotFrame[i]++;
                    }
                }

                // The menu panel and version text are drawn only once slot 4 has started and the
                // current screen is 3 itself, so overlay screens show the scene without the menu
                // list.
                if (slotState[4] != -1 && GameScreen.getRecentScreen(0) == 3) {
                    mainScreen.paint(g);

                    UiPainter.drawText(g,
                            GameMidlet.version + GameMidlet.buildSuffix,
                            4, 4,
                            0xFF0000, 0xFFFF00, 20);

                    // Draw Bar
                    UiPainter.drawEdgeBar(g, 39, true);

                    return;
                }
                break;
            }

            // Login
            case 4: {
                // Draws the scene behind the login panel; the menu list is hidden here because the
                // current screen is not 3.
                renderState(g, (byte) 3);

                loginPanel.paint(g);

                UiPainter.drawEdgeBar(g, 40, false);
                UiPainter.drawEdgeBar(g, 39, true);

                return;
            }

            // Register
            case 5: {
                renderState(g, (byte) 3);

                registerPanel.paint(g);

                UiPainter.drawEdgeBar(g, 40, false);
                UiPainter.drawEdgeBar(g, 39, true);

                return;
            }

            // Settings
            case 6: {
                setupScreen.paint(g);

                int x = (GameScreen.screenWidth - 160) / 2;
                int y = (GameScreen.screenHeight - 136) / 2;

                // Draws a mirrored arrow left and a plain arrow right of each of the five option
                // rows, 24 px apart, matching the row positions used in buildSetupScreen.
                for (int i = 0; i < 5; i++) {
                    Util.drawTile(g,
                            35, x + 110 - 30 - 6, y + 12 + 24 * i + 2,
                            20, Util.TRANS_MIRROR);
                    Util.drawTile(g,
                            35, x + 110 + 30, y + 12 + 24 * i + 2,
                            20, Util.TRANS_NONE);
                }

                return;
            }

            case 7: {
                roomScreen.paint(g);

                g.setColor(0xFFFFFF);
                g.drawString(
                        GameTexts.getMenuText(97),
                        GameScreen.screenWidth / 2, GameScreen.screenHeight - 16, 17 /* HCENTER | TOP */);

                return;
            }

            case 8: {
                cityScreen.paint(g);

                g.setColor(0xFFFFFF);
                g.drawString(
                        GameTexts.getMenuText(97),
                        GameScreen.screenWidth / 2, GameScreen.screenHeight - 16, 17 /* HCENTER | TOP */);

                return;
            }

            // Exit
            case 9: {
                // Clears the timeout flag before leaving the application.
                GameScreen.connectionTimedOut = false;

                GameMidlet.instance.exitApp();
                break;
            }

            case 11: {
                renderState(g, (byte) 3);

                confirmPanel.paint(g);

                // The edge bars are drawn only while MainCanvas.menuShown is false.
                if (!MainCanvas.menuShown) {
                    UiPainter.drawEdgeBar(g, 39, true);
                    UiPainter.drawEdgeBar(g, 40, false);
                    return;
                }

                break;
            }

            // Change password
            case 13: {
                renderState(g, (byte) 3);

                registerPanel.paint(g);

                if (!MainCanvas.menuShown) {
                    UiPainter.drawEdgeBar(g, 42, true);
                    UiPainter.drawEdgeBar(g, 40, false);
                    return;
                }

                break;
            }

            // Server list
            case 14: {
                renderState(g, (byte) 3);

                listPanel.paint(g);

                if (!MainCanvas.menuShown) {
                    UiPainter.drawEdgeBar(g, 39, true);
                    UiPainter.drawEdgeBar(g, 40, false);
                    return;
                }

                break;
            }

            // Character creation
            case 15: {
                mainScreen.paint(g);

                Util.drawTile(g,
                        35, 52, 102,
                        20, Util.TRANS_MIRROR);
                Util.drawTile(g,
                        35, 116, 102,
                        20, Util.TRANS_NONE);

                return;
            }

            case 16: {
                return;
            }

            case 17: {
                profileScreen.paint(g);

                return;
            }

            case 19: {
                // Before resource set 18 exists, the wait screen is plain black with menu text 43
                // instead of the scene and tip panel.
                if (GameTexts.mdatData[18] == null) {
                    g.setColor(0x000000);
                    g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

                    g.setColor(0xFFFFFF);
                    g.drawString(GameTexts.getMenuText(43),
                            GameScreen.screenWidth / 2, (GameScreen.screenHeight - 16) / 2,
                            17 /* HCENTER | TOP */);

                    return;
                }

                renderState(g, (byte) 3);

                tipPanel.paint(g);

                return;
            }

            // Message box
            case 20:
            case 21: {
                // Each paint of the message box clears the pending title, all notices and the
                // canvas flags.
                MainCanvas.clearPendingTitle();
                MainCanvas.clearAllNotices();
                MainCanvas.resetFlags();

                if (GameTexts.mdatData[18] == null) {
                    g.setColor(0x000000);
                    g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                } else {
                    renderState(g, (byte) 3);
                }

                infoPanel.paint(g);

                return;
            }

            case 90: {
                g.setColor(0x000000);
                g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

                loadingBar.paint(g);
                return;
            }

            case 100: {
                renderState(g, (byte) 3);

                tipDialog.paint(g);
                return;
            }

            default:
                break;
        }
    }

    public final void commandAction(Command c, Displayable s) {
        // Nickname form
        if (GameScreen.currentScreen() == 16) {
            String check;
            String name, intro;

            Display disp;
            Displayable back;

            // Runs only while the nickname form (screen 16) is current. OK validates the nickname
            // and BACK returns to character creation; any other command does nothing.
            if (c.getCommandType() == /* OK */ 4) {
                name = nickInput.getString();
                check = trimSpaces(name);

                // The checks run in order: empty input, then input made only of spaces or
                // newlines, then the weighted length limit of 10.
                if (name.length() == 0) {
                    disp = GameMidlet.instance.display;
                    back = new Alert("\u6ce8\u610f",
                            "\u60a8\u8f93\u5165\u7684\u59d3\u540d\u4e0d\u80fd\u4e3a\u7a7a\uff01",
                            null,
                            AlertType.WARNING);

                } else if (check.length() == 0) {
                    disp = GameMidlet.instance.display;
                    back = new Alert("\u6ce8\u610f",
                            "\u60a8\u8f93\u5165\u7684\u59d3\u540d\u4e0d\u80fd\u5305\u542b\u7a7a\u683c\u6216\u56de\u8f66\u7b26\uff01",
                            null,
                            AlertType.WARNING);
                } else if (!isWithinLength(name, 10)) {
                    // Each failed check shows a warning Alert; Display.setCurrent with an Alert
                    // shows it and then returns to the current displayable, so the form stays for
                    // correction.
                    disp = GameMidlet.instance.display;
                    back = new Alert("\u6ce8\u610f",
                            "\u60a8\u8f93\u5165\u7684\u59d3\u540d\u5e94\u6700\u591a\u753110\u4e2a\u5b57\u6bcd\u6216\u6570\u5b57\u7ec4\u6210\uff0c\u6216\u75315\u4e2a\u6c49\u5b57\u7ec4\u6210\uff0c\u4f46\u4e0d\u80fd\u4e3a\u7a7a\uff01",
                            null,
                            AlertType.WARNING);
                } else {
                    // Backup Details
                    GameSession.instance.nickname = name;
                    // Only a valid nickname stores both the nickname and the signature into the
                    // session.
                    intro = signInput.getString();

                    GameSession.instance.signature = intro;

                    // Switches to the profile screen and forces a repaint before the canvas is put
                    // back on the display.
                    GameScreen.setScreen(17);
                    ((Canvas) MainCanvas.instance).repaint();
                    ((Canvas) MainCanvas.instance).serviceRepaints();

                    disp = GameMidlet.instance.display;
                    back = MainCanvas.instance;
                }
            } else if (c.getCommandType() == /* BACK */ 2) {
                // Back returns to character creation without saving either field.
                GameScreen.setScreen(15);
                ((Canvas) MainCanvas.instance).repaint();

                disp = GameMidlet.instance.display;
                back = MainCanvas.instance;
            } else {
                return;
            }

            // Shared by all three OK outcomes and the BACK branch: either an Alert or the game
            // canvas.
            disp.setCurrent(back);
        }
    }

    // ============================================================================================
    //                                      	Name Utility
    // ============================================================================================
    private static String trimSpaces(String text) {
        // Removes every space and newline, then trims any other whitespace left at the ends; null
        // gives "". For example " a b\n" gives "ab", so a blank nickname yields "".
        String temp = "";

        if (text == null) {
            return "";
        }

        // Trim
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == ' ') {
                continue;
            }

            if (text.charAt(i) == '\n') {
                continue;
            }

            temp += text.charAt(i);
        }

        temp = temp.trim();

        return temp;
    }

    /**
     * Validates the session's birth year, month and day, showing a notice for the first failure.
     * Only opt 1 checks anything; any other value returns true.
     */
    private boolean checkBirthday(int opt) {
        String m_stryear, m_strmonth, m_strday;

        // Backup From User Input
        m_stryear = GameSession.instance.birthYear;
        m_strmonth = GameSession.instance.birthMonth;
        m_strday = GameSession.instance.birthDay;

        if (opt == 1) {
            // Main Logic
            int year, month, day;

            // Declaration
            Date date;
            Calendar cal;

            int curyear;

            // Year
            date = new Date();
            cal = Calendar.getInstance();

            cal.setTime(date);
            curyear = cal.get(Calendar.YEAR);

            // An empty field counts as 0, which always fails the range checks below.
            year = m_stryear.equals("") ? 0 : Integer.parseInt(m_stryear);

            StringBuffer temp;

            temp = new StringBuffer();

            // The year must lie between 1900 and the current calendar year; for example 1899 or
            // next year fails.
            if ((year < 1900) || (year > curyear)) {
                temp.append(GameTexts.messages[14]);
                // Message 14 must be at least 15 characters long, since the current year is
                // inserted at that position.
                temp.insert(15, curyear);

                MainCanvas.showNotice(temp.toString());
                return false;
            }

            // Month
            month = m_strmonth.equals("") ? 0 : Integer.parseInt(m_strmonth);

            // The month must be 1 to 12.
            if ((month < 1) || (month > 12)) {
                MainCanvas.showNotice(GameTexts.messages[15]);
                return false;
            }

            // Day
            day = m_strday.equals("") ? 0 : Integer.parseInt(m_strday);
            int maxdatenum;

            maxdatenum = daysInMonth(year, month);

            // The day must fit the month; for example 2000/2/30 fails because February 2000 has 29
            // days. Message 16 then gets that maximum inserted at position 12.
            if ((day < 1) || (day > maxdatenum)) {
                temp.append(GameTexts.messages[16]);
                temp.insert(12, maxdatenum);

                MainCanvas.showNotice(temp.toString());
                return false;
            }
        }

        return true;
    }

    /**
     * Months 7 and 8 both have 31 days: 7 is tested on its own because 7 % 7 is 0. Other months
     * use month % 7: an odd result gives 31 (1, 3, 5, 8, 10, 12) and an even result gives 30 (4,
     * 6, 9, 11).
     */
    private static int daysInMonth(int year, int month) {
        int day;

        if ((month == 7) || ((month % 7) % 2 == 1)) {
            day = 31;
        } else if ((month != 2) && ((month % 7) % 2 == 0)) {
            day = 30;
        } else if (((year % 400) == 0) || (((year % 4) == 0) && ((year % 100) != 0))) {
            // February follows the Gregorian rule: 2000 gives 29, 1900 gives 28 because it is
            // divisible by 100 but not 400, and 2024 gives 29.
            day = 29;
        } else {
            day = 28;
        }

        return day;
    }

    // Chinese characters count twice
    private static boolean isWithinLength(String text, int limit) {
        // Each character from U+4E00 upward costs 2 and any other costs 1. With limit 10, "ab"
        // plus four such characters costs exactly 10 and passes, while five plus one letter costs
        // 11 and fails.
        for (int i = 0, l = text.length(); i < l; i++) {
            if (text.charAt(i) >= 0x4E00) {
                limit -= 2;
            } else {
                limit -= 1;
            }
        }

        if (limit >= 0) {
            return true;
        }

        return false;
    }

    /**
     * Sends the outgoing packet described by a pair-table row, where data[1] is the action and
     * data[2] the subquery. A null row sends nothing.
     */
    private void handlePacket(byte[] data) {
        if (data == null) {
            return;
        }

        switch (data[1]) {
            case 1: {
                // Subqueries 1 and 3 fall through to the login packet below; 2, 4 and 6 are
                // handled inside.
                if (data[2] != 1 && data[2] != 3) {
                    if (data[2] == 2) {
                        // Switch back to the main server
                        NetworkThread.serverHostCopy = NetworkThread.serverHost;

                        // The return value is ignored; the following lines use
                        // NetworkThread.instance directly.
                        NetworkThread.getInstance();
                        NetworkThread.instance.setOnline(false);

                        NetworkThread.session.begin(0, data[1], data[2]);
                        NetworkThread.session.end();

                        // The thread starts only after the packet has been written to the session.
                        NetworkThread.instance.start();
                        return;
                    }
                    if (data[2] == 4) {
                        if (!dataLoaded) {
                            byte[] arrayData;

                            // Use the cached table if there is one, otherwise ask the server
                            arrayData = Util.record(true, null,
                                    NetworkThread.recordPrefix + GameMidlet.version);
                            // The cache key is NetworkThread.recordPrefix followed by the game
                            // version, the same key handleServerPacket writes after receiving a
                            // table.
                            if (arrayData == null) {
                                NetworkThread.session.begin(0, data[1], data[2]);
                                NetworkThread.session.writeUTF(GameTexts.defaultTag);
                                NetworkThread.session.end();
                                return;
                            }

                            ByteArrayInputStream mem;
                            DataInputStream data2;

                            mem = new ByteArrayInputStream(arrayData);
                            data2 = new DataInputStream(mem);

                            // A cached table is applied directly and no request is sent.
                            Util.applyTable(Util.readTable(data2));

                            dataLoaded = true;
                            return;
                        }
                        break;
                    }
                    // Subquery 6 sends the platform string.
                    if (data[2] == 6) {
                        NetworkThread.session.begin(0, data[1], data[2]);
                        NetworkThread.session.writeUTF(GameMidlet.platform);
                        NetworkThread.session.end();

                        return;
                    }
                    break;
                }

                NetworkThread.getInstance();
                NetworkThread.instance.setOnline(true);

                // Goes online, sends the pairTable[3] packet, then the login packet, then the
                // pairTable[9] packet, and only then starts the thread. Fields are written in the
                // order the server reads them.
                this.handlePacket(EventScript.pairTable[3]);

                NetworkThread.session.begin(0, data[1], data[2]);

                NetworkThread.session.writeUTF(GameMidlet.version);
                NetworkThread.session.writeUTF(userName);
                NetworkThread.session.writeUTF(password);
                NetworkThread.session.writeUTF(judgeCmd);
                NetworkThread.session.writeUTF(lastResult);
                NetworkThread.session.writeUTF(resultText);
                NetworkThread.session.writeUTF(GameMidlet.jmnValue);

                NetworkThread.session.end();

                this.handlePacket(EventScript.pairTable[9]);

                NetworkThread.instance.start();
                return;
            }
            // Submits the character profile with the fields in a fixed order, then follows with
            // the pairTable[9] packet.
            case 2: {
                NetworkThread.session.begin(0, data[1], data[2]);

                NetworkThread.session.writeUTF(GameSession.instance.userName);
                NetworkThread.session.writeUTF(GameSession.instance.password);
                NetworkThread.session.writeUTF(GameSession.instance.nickname);
                NetworkThread.session.writeChar(GameSession.instance.gender);
                NetworkThread.session.writeInt(GameSession.instance.avatar);
                // The birth fields are strings parsed here; the defaults "1900", "1" and "1" set
                // on the back paths parse cleanly.
                NetworkThread.session.writeInt(Integer.parseInt(GameSession.instance.birthYear));
                NetworkThread.session.writeInt(Integer.parseInt(GameSession.instance.birthMonth));
                NetworkThread.session.writeInt(Integer.parseInt(GameSession.instance.birthDay));
                NetworkThread.session.writeUTF(GameSession.instance.signature);
                NetworkThread.session.writeInt(GameMidlet.jarSource);
                NetworkThread.session.writeUTF(GameMidlet.jmnValue);
                NetworkThread.session.end();

                this.handlePacket(EventScript.pairTable[9]);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Parses a server reply by action and subquery. Any exception, including a stream that ends
     * early, is caught and ignored, which leaves the screen unchanged.
     */
    public final void handleServerPacket(byte action, byte subquery, DataInputStream data) {
        try {
            byte screen;
            byte extra;

            switch (action) {
                case 1: {
                    // Only the subqueries of pairTable rows 0 and 2 carry a login result code; the
                    // others are the server list, the data table and a forced logout.
                    if ((subquery != EventScript.pairTable[0][2]) && (subquery != EventScript.pairTable[2][2])) {
                        // Server list
                        if (subquery == EventScript.pairTable[1][2]) {
                            serverEntries = new String[data.readInt()][2];
                            for (int i = 0; i < serverEntries.length; i++) {
                                serverEntries[i][0] = data.readUTF();
                                serverEntries[i][1] = data.readUTF();
                                // Joins host and port: the strings "Main", "example", "8080" give
                                // the row {"Main", "example:8080"}.
                                serverEntries[i][1] = serverEntries[i][1] + ":" + data.readUTF();
                            }
                            NetworkThread.instance.uid = null;
                            SoundManager.getInstance();
                            GameScreen.setScreen(14);
                            return;
                        }

                        // Data table
                        if (subquery == EventScript.pairTable[3][2]) {
                            // A second table arriving after one is loaded is ignored.
                            if (!dataLoaded) {
                                String name = data.readUTF();
                                System.out.println("name:" + name);
                                int length = data.readInt();
                                System.out.println("len: " + length);

                                // A length of 0 throws at table[0], and the catch then drops the
                                // packet.
                                byte[] table = new byte[length];
                                table[0] = data.readByte();
                                for (int i = 1; i < table.length; i++) {
                                    table[i] = data.readByte();
                                }

                                Util.applyTable(Util.readTable(new DataInputStream(new ByteArrayInputStream(table))));
                                dataLoaded = true;
                                // Caches the raw table so handlePacket can apply it next time
                                // without asking the server.
                                Util.record(false, table,
                                        NetworkThread.recordPrefix + GameMidlet.version);
                                return;
                            }
                            return;
                        }

                        // Forced logout: go offline, show message 27, return to the main menu and
                        // hide any open popup.
                        if (subquery == EventScript.pairTable[8][2]) {
                            NetworkThread.instance.setOnline(false);
                            infoTextArea.addText(GameTexts.messages[27]);
                            MainCanvas.instance.logout();
                            GameScreen.setScreenWithExtra((byte) 20, (byte) 3);
                            if (PopupWindow.current != null) {
                                PopupWindow.current.visible = false;
                                return;
                            }
                        }
                        return;
                    }

                    int logResult = data.readInt();

                    System.out.println("value: " + logResult);

                    // Result -1 shows message 13 and returns through the message box to the screen
                    // before the wait.
                    if (logResult == -1) {
                        NetworkThread.instance.setOnline(false);

                        infoTextArea.addText(GameTexts.messages[13]);
                        screen = 20;
                        extra = GameScreen.getRecentScreen(1);
                        break;
                    }
                    // Result 1 marks a new player and opens character creation.
                    if (logResult == 1) {
                        GameSession.instance.newPlayer = true;

                        GameScreen.setScreen(15);
                        return;
                    }
                    if (logResult == 2) {

                        // Any length of Util.tableData other than 146 shows message 30 and returns
                        // to the main menu instead of reading the player data.
                        if (Util.tableData.length != 146) {
                            NetworkThread.instance.setOnline(false);

                            infoTextArea.addText(GameTexts.messages[30]);
                            GameScreen.setScreenWithExtra((byte) 20, (byte) 3);
                            return;
                        }

                        GameSession.instance.newPlayer = false;

                        // These reads consume the rest of the stream in a fixed order that must
                        // match the server's layout. Counter is rebuilt between the sync reads and
                        // the mail read.
                        Counter.handleServerSync(3, 8, data);
                        Counter.handleServerSync(3, 7, data);
                        Counter.handleServerSync(3, 11, data);
                        MainCanvas.instance.hud.handlePacket(100, data);

                        Counter.handleServerSync(3, 9, data);
                        Counter.handleServerSync(3, 10, data);

                        Counter.instance = null;
                        Counter.getInstance();

                        Counter.handleServerMail(5, 4, data);
                        Counter.pendingMessage = data.readUTF();

                        // The city list follows: a count, then that many names.
                        int length = data.readInt();

                        CityScreen.cityNames = new String[length];
                        for (int i = 0; i < length; i++) {
                            CityScreen.cityNames[i] = data.readUTF();

                            System.out.println("cityName:" + CityScreen.cityNames[i]);
                        }
                        return;
                    }
                    // Result 3 fills the update dialog with the version and link, using a
                    // different middle message for required and optional updates, then shows
                    // screen 100.
                    if (logResult == 3) {
                        dialogText.padLines();

                        MainCanvas.instance.latestVersion = null;
                        MainCanvas.instance.updateRequired = false;
                        MainCanvas.instance.updateUrl = null;

                        MainCanvas.instance.latestVersion = data.readUTF();
                        MainCanvas.instance.updateRequired = data.readBoolean();
                        MainCanvas.instance.updateUrl = data.readUTF();

                        if (MainCanvas.instance.updateRequired) {
                            dialogText.addText(GameTexts.messages[18] + MainCanvas.instance.latestVersion
                                    + GameTexts.messages[22] + MainCanvas.instance.updateUrl
                                    + GameTexts.messages[26]);
                        } else {
                            dialogText.addText(GameTexts.messages[18] + MainCanvas.instance.latestVersion
                                    + GameTexts.messages[25] + MainCanvas.instance.updateUrl
                                    + GameTexts.messages[26]);
                        }

                        GameScreen.setScreen(100);
                        return;
                    }
                    // Results 4 and 5 go offline with their own messages; 4 returns to the screen
                    // before the wait and 5 to the main menu.
                    if (logResult == 4) {
                        NetworkThread.instance.setOnline(false);

                        infoTextArea.addText(GameTexts.messages[19]);
                        screen = 20;
                        extra = GameScreen.getRecentScreen(1);
                        break;
                    }
                    if (logResult == 5) {
                        NetworkThread.instance.setOnline(false);

                        infoTextArea.addText(GameTexts.messages[28]);
                        screen = 20;
                        extra = 3;
                        break;
                    }
                    return;
                }
                case 2: {
                    // Reply to the profile submission: 1 carries the same player data as a
                    // successful login, 2 and 10 return to the nickname form, and 3 to 6 return to
                    // the profile screen.
                    if (subquery == EventScript.pairTable[4][2]) {
                        int tmpTip;

                        tmpTip = data.readInt();

                        switch (tmpTip) {
                            case 1: {
                                Counter.handleServerSync(3, 8, data);
                                Counter.handleServerSync(3, 7, data);
                                Counter.handleServerSync(3, 11, data);
                                MainCanvas.instance.hud.handlePacket(100, data);

                                Counter.handleServerSync(3, 9, data);
                                Counter.handleServerSync(3, 10, data);

                                Counter.instance = null;
                                Counter.getInstance();

                                Counter.handleServerMail(5, 4, data);
                                Counter.pendingMessage = data.readUTF();

                                int length = data.readInt();

                                CityScreen.cityNames = new String[length];
                                for (int i = 0; i < length; i++) {
                                    CityScreen.cityNames[i] = data.readUTF();

                                    System.out.println("cityName:" + CityScreen.cityNames[i]);
                                }

                                return;
                            }
                            case 2: {
                                infoTextArea.addText(GameTexts.messages[20]);

                                GameScreen.setScreenWithExtra((byte) 20, (byte) 16);
                                return;
                            }
                            case 3:
                            case 4:
                            case 5:
                            case 6: {
                                infoTextArea.addText(GameSession.instance.nickname + GameTexts.messages[13]);

                                GameScreen.setScreenWithExtra((byte) 20, (byte) 17);
                                return;
                            }
                            case 10: {
                                infoTextArea.addText(GameSession.instance.nickname + GameTexts.messages[29]);
                                GameScreen.setScreenWithExtra((byte) 20, (byte) 16);
                                return;
                            }
                            default:
                                return;
                        }
                    }
                    return;
                }
                default:
                    return;
            }
            // Shared exit for results -1, 4 and 5, which set screen and extra before breaking.
            GameScreen.setScreenWithExtra(screen, extra);
            return;
        } catch (Exception ex) {
        }
    }

    private static void refreshState() {
        // If the menu is shown, a pending close is dropped; otherwise a pending close reopens it.
        // Either way the previous screen is restored.
        if (MainCanvas.menuShown) {
            MainCanvas.menuClosing = false;
        }

        if (MainCanvas.menuClosing) {
            MainCanvas.menuClosing = false;
            MainCanvas.menuShown = true;
        }

        GameScreen.setScreen(GameScreen.getRecentScreen(1));
    }

    // CRC-32 table used to fix PNG chunk checksums
    private static void buildCrcTable() {
        // Builds the standard CRC-32 table with the reflected polynomial 0xEDB88320, the checksum
        // PNG chunks use; entry 0 is 0 and entry 1 is 0x77073096.
        crcTable = new int[256];

        for (int n = 0; n < 256; n++) {
            int c = n;

            for (int k = 0; k < 8; k++) {
                // Eight shift steps per byte value; the polynomial is XORed in whenever the low
                // bit is set.
                c = ((c & 1) == 1) ? 0xedb88320 ^ (c >>> 1) : (c >>> 1);
            }

            crcTable[n] = c;
        }
    }

    // Loads a PNG from a pack and replaces palette colours before decoding
    public static Image loadRecoloredImage(String packFile,
                                           String dataFile,
                                           int[] lookup1, int[] lookup2, int mode) {
        byte[] originalData = null;
        byte[] protectedData = null;

        originalData = Util.readBytes(packFile, dataFile);
        // Patches a copy of the bytes read from the pack.
        protectedData = new byte[originalData.length];
        System.arraycopy(originalData, 0, protectedData, 0, originalData.length);

        // The palette and its CRC are rewritten before decoding so Image.createImage accepts the
        // changed bytes.
        recolorPalette(protectedData, lookup1, lookup2);

        Image thisImage = null;

        thisImage = Image.createImage(protectedData, 0, protectedData.length);

        return thisImage;
    }

    private static int indexOf(byte[] haystack, byte[] needle) {
        // Returns the first position where needle starts in haystack, or -1; here it finds the
        // "PLTE" chunk type.
        for (int i = 0; ; i++) {
            if (i >= haystack.length) {
                return -1;
            }

            int j = 0;
            while (haystack[i + j] == needle[j]) {
                j++;

                if (j == needle.length) {
                    return i;
                }
            }
        }
    }

    private static void recolorPalette(byte[] data, int[] original, int[] changed) {
        // A PNG without a palette chunk is decoded unchanged.
        int index = indexOf(data, "PLTE".getBytes());
        if (index == -1) {
            return;
        }

        // The chunk length sits in the four bytes before the type, and each entry is 3 bytes; for
        // example length 48 gives 16 colours starting right after "PLTE".
        int length = readInt(data, index - 4) / 3;
        int pos = index + 4;

        for (int i = 0; i < length; i++, pos += 3) {
            // Reads four bytes and drops the lowest, leaving the entry as 0xRRGGBB; bytes FF 80 00
            // xx give 0xFF8000.
            int color = readInt(data, pos) >>> 8;

            for (int j = 0; j < original.length; j++) {
                // The first match in original wins, and the colour at the same index in changed
                // replaces it, so the two arrays are used as parallel lists.
                if (color == original[j]) {
                    data[pos] = (byte) ((changed[j] >>> 16) & 0xFF);
                    data[pos + 1] = (byte) ((changed[j] >>> 8) & 0xFF);
                    data[pos + 2] = (byte) (changed[j] & 0xFF);

                    break;
                }
            }
        }

        // The PNG chunk CRC covers the 4 type bytes plus the data; for 48 data bytes that is 52
        // bytes from index, and it is stored right after them.
        int newCrc = computeCrc(data, index, length * 3 + 4);

        writeInt(data, index + length * 3 + 4, newCrc);
    }

    /**
     * Writes big-endian: 0x12345678 becomes the bytes 12 34 56 78 from startIndex.
     */
    private static void writeInt(byte[] data, int startIndex, int value) {
        data[startIndex + 3] = (byte) (value & 0xFF);
        data[startIndex + 2] = (byte) ((value >> 8) & 0xFF);
        data[startIndex + 1] = (byte) ((value >> 16) & 0xFF);
        data[startIndex + 0] = (byte) ((value >> 24) & 0xFF);
    }

    /**
     * Reads four bytes big-endian into an int, the byte order PNG uses for lengths and colours.
     */
    private static int readInt(byte[] data, int startIndex) {
        return ((data[startIndex] & 0xFF) << 24) + ((data[startIndex + 1] & 0xFF) << 16) + ((data[startIndex + 2] & 0xFF) << 8)
                + (data[startIndex + 3] & 0xFF);
    }

    private static int computeCrc(byte[] buf, int start, int size) {
        // Standard CRC-32 framing: start from all ones and invert the result.
        return ~updateCrc(-1, buf, start, size);
    }

    private static int updateCrc(int start, byte[] buf, int startIndex, int size) {
        int c = start;

        for (int n = 0; n < size; n++) {
            // Table-driven step: the low byte of the running value XOR the next data byte selects
            // the table entry, which is combined with the value shifted right by 8.
            c = crcTable[(c ^ buf[n + startIndex]) & 0xFF] ^ (c >>> 8);
        }

        return c;
    }

    /** Escapes a query value: letters, digits and "-_.~" stay, each other byte of its UTF-8 form becomes %XX. */
    private static String encodeQueryValue(String value) throws java.io.UnsupportedEncodingException {
        // For example "a b" gives "a%20b", and the two UTF-8 bytes of "é" give "%C3%A9".
        byte[] bytes = value.getBytes("UTF-8");
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            // Called with an int, indexOf looks for that character code in "-_.~".
            if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9' || "-_.~".indexOf(b) >= 0) {
                out.append((char) b);
            } else {
                out.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 0xF));
            }
        }
        return out.toString();
    }

    /** Sends one account request (login, register or password change) to the judge server on its own thread. */
    public final class JudgeTask implements Runnable {
        /**
         * Stays 0 until just before the connection is opened; update cancels the task 60 seconds
         * after it is set.
         */
        public long startTime;
        public HttpConnection connection;
        public DataInputStream input;
        public Thread thread;
        /**
         * True for the primary task, which connects through a gateway; false for the secondary
         * task, which connects directly.
         */
        public boolean useProxy;
        /** Rows of {result code, command type, message index}. */
        public byte[][] resultTable;
        /**
         * The enclosing Constants, whose judgeCmd, userName, password and newPassword are read
         * when the thread runs.
         */
        public final Constants owner;

        /**
         * Starts its thread immediately, so the owner's command and credentials must be set before
         * construction, as handleInput does.
         */
        public JudgeTask(boolean useProxy) {
            owner = Constants.this;
            startTime = 0L;
            thread = null;
            resultTable = new byte[][] {
                    {0, 0, 0},
                    {0, 1, 0},
                    {0, 2, 0},
                    {1, 0, 2},
                    {1, 2, 3},
                    {2, 1, 4},
                    {3, 1, 5},
                    {3, 2, 5},
                    {4, 0, 6},
                    {5, 0, 7},
                    {5, 1, 7},
                    {5, 2, 8},
                    {6, 0, 9},
                    {6, 1, 9},
                    {6, 2, 10},
                    {7, 2, 11}};
            this.useProxy = useProxy;
            startTime = 0L;
            // The thread begins at the end of the constructor, once resultTable and useProxy are
            // in place.
            thread = new Thread(this);
            thread.start();
        }

        public final void cancel() {
            // Acts only once a connection exists; a task cancelled before opening keeps running.
            // Close errors are ignored and both references are cleared.
            if (connection != null) {
                try {
                    if (input != null) {
                        input.close();
                    }
                    connection.close();
                } catch (Exception e) {
                }
                input = null;
                connection = null;
            }
        }

        public final void run() {
            String result = null;
            try {
                // The gateway path names the real server in the X-Online-Host header below, while
                // the direct path connects to it by address.
                String host = this.useProxy ? "10.0.0.172:80" : "203.0.113.34";
                StringBuffer url = new StringBuffer("http://");
                url.append(host);
                url.append("/judgeserver/judge?cmd=");
                url.append(owner.judgeCmd);
                url.append("&usr=");
                url.append(encodeQueryValue(owner.userName));
                url.append("&pwd=");
                int secretStart = url.length();
                url.append(encodeQueryValue(owner.password));
                if (owner.judgeCmd.equals("c")) {
                    url.append("&topd=");
                    url.append(encodeQueryValue(owner.newPassword));
                }
                // The timeout clock starts here, after the URL is built and just before the
                // connection opens.
                startTime = System.currentTimeMillis();
                // Passwords are kept out of the log
                System.out.println("url:" + url.toString().substring(0, secretStart) + "***");
                connection = (HttpConnection) Connector.open(url.toString());
                if (this.useProxy) {
                    connection.setRequestProperty("X-Online-Host", "203.0.113.34");
                }
                connection.setRequestProperty("Content-Type", "application/octstream");

                byte[] body = null;
                int length;
                // Reads the body only when the server reports a positive length. Otherwise body
                // stays null, the reads below fail, and the catch drops the answer.
                if ((length = (int) connection.getLength()) > 0) {
                    InputStream stream = connection.openInputStream();
                    body = new byte[length];
                    for (int i = 0; i < length; i++) {
                        body[i] = (byte) stream.read();
                    }
                    stream.close();
                }

                // Answer layout: a 2-byte value that is skipped, a 1-byte result code, then 32
                // chars.
                input = new DataInputStream(new ByteArrayInputStream(body));
                input.readShort();
                result = String.valueOf(input.readByte());
                System.out.println("ret: " + owner.lastResult);
                // resultText is written before the winner check below.
                owner.resultText = "";
                for (int i = 0; i < 32; i++) {
                    owner.resultText = owner.resultText + input.readChar();
                }
                input.close();
                connection.close();
                input = null;
                connection = null;
            } catch (Exception e) {
                cancel();
            }

            // One answer at a time: the first wins, and a task that it cancelled, or that a later
            // request replaced, drops its answer
            if (result != null) synchronized (owner) {
                // Drops the answer when this task is no longer the owner's current task of its
                // kind, for example after the other task won and cleared it.
                if ((this.useProxy ? owner.primaryJudgeTask : owner.secondaryJudgeTask) != this) {
                    return;
                }
                // Command column for resultTable: "r" is 0, "l" is 1 and "c" is 2.
                int code = Integer.parseInt(result);
                int cmdType = 0;
                if (owner.judgeCmd.equals("r")) {
                    cmdType = 0;
                } else if (owner.judgeCmd.equals("l")) {
                    cmdType = 1;
                } else if (owner.judgeCmd.equals("c")) {
                    cmdType = 2;
                }
                System.out.println("retValue:" + code);

                boolean unhandled = true;
                // Code 1 for a login is the success path in the else branch; every other
                // combination is looked up in resultTable.
                if (code != 1 || cmdType != 1) {
                    for (int i = 0; i < resultTable.length; i++) {
                        // For example code 3 with a login matches {3, 1, 5}, so message 5 is shown
                        // and the box returns to the screen before the wait.
                        if (resultTable[i][0] == code && resultTable[i][1] == cmdType) {
                            infoTextArea.addText(GameTexts.messages[resultTable[i][2]]);
                            unhandled = false;
                            // A successful registration stores the name and password for the login
                            // screen and returns to the main menu.
                            if (owner.judgeCmd.equals("r") && code == 1) {
                                Util.record(false, owner.userName.getBytes(), "name");
                                Util.record(false, owner.password.getBytes(), "pwd");
                                GameScreen.setScreenWithExtra((byte) 20, (byte) 3);
                                break;
                            }
                            // A successful password change returns to the confirm screen 11.
                            if (owner.judgeCmd.equals("c") && code == 1) {
                                GameScreen.setScreenWithExtra((byte) 20, (byte) 11);
                                break;
                            }
                            GameScreen.setScreenWithExtra((byte) 20, GameScreen.screenHistory[1]);
                            break;
                        }
                    }
                } else {
                    // Successful login
                    GameSession.instance.userName = owner.userName;
                    GameSession.instance.password = owner.password;
                    // Records which path answered first on NetworkThread.
                    NetworkThread.useProxy = this.useProxy;
                    unhandled = false;
                    // Stores the result code as text so handlePacket sends it with the login
                    // packet.
                    owner.lastResult = result;
                    GameScreen.setScreen(11);
                }

                // No matching row shows message 12 and returns before the cleanup below.
                if (unhandled) {
                    infoTextArea.addText(GameTexts.messages[12]);
                    GameScreen.setScreenWithExtra((byte) 20, GameScreen.screenHistory[1]);
                    return;
                }

                // The first answer wins; the other request is cancelled
                if (this.useProxy) {
                    owner.primaryJudgeTask = null;
                    if (owner.secondaryJudgeTask != null) {
                        owner.secondaryJudgeTask.cancel();
                        owner.secondaryJudgeTask = null;
                        return;
                    }
                } else {
                    owner.secondaryJudgeTask = null;
                    if (owner.primaryJudgeTask != null) {
                        owner.primaryJudgeTask.cancel();
                        owner.primaryJudgeTask = null;
                    }
                }
            }
        }
    }
}
