/*
 * Runs the in-game chat: a three-page tabbed screen for channel messages, private messages and
 * settings, a compact scrolling chat bar drawn over play while the screen is closed, and MIDP
 * forms for typing and sending text. The singleton is driven by paint and tick each frame. paint
 * reads key events through GameScreen.checkEvent and routes them by subState (0 channel page, 1
 * private page, 2 settings page) and by each page's focus state; when pickerOpen is set, the
 * friend picker overlay takes over paint instead. Incoming packets reach handleMessage, which
 * writes each line to the matching log, the bar and the HUD, records the last sender in
 * pendingType and pendingId, and keeps a recent-partner list for the picker. Outgoing text goes
 * through a Form whose commands reach commandAction, which uses the active flag to choose between
 * the in-screen dialog and the standalone send form before writing a kind 13 packet through
 * NetworkThread.session.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import vellavik.GameMidlet;

public final class ChatScreen implements CommandListener, ItemStateListener {
	/**
	 * Text table read by index: 1 separates sender tag from text, 2, 8 and 9 are notices, 3
	 * follows the bar line count, 4 to 7 and 14 are form labels, 10 is the image path loaded in
	 * paintPage.
	 */
	private String[] strings;
	/**
	 * Loaded lazily in paintPage; a failed load leaves it null, and the next paint tries again.
	 */
	private Image numImage;
	/**
	 * When set, paint handles the friend picker's keys and draws it instead of the chat pages.
	 */
	private boolean pickerOpen;
	/**
	 * Price of one message on channels 0 and 2; sends on channel 1 are not charged.
	 */
	public static long messageCost;
	/**
	 * Text color per channel index 0 to 2, used for that channel's lines and its color button.
	 */
	private int[] colors;
	/**
	 * Counts paints since the last confirmed dialog; sending is refused until it exceeds 50.
	 * Starting at 50 lets the first send through after one paint.
	 */
	private int idleTicks = 50;
	/**
	 * Held at 60 while the screen is open and counted up while it is closed; an incoming private
	 * message resets it to 0, so wasRecentlyShown stays true for the next 60 closed paints.
	 */
	private int panelTimer = 60;
	private int scrollTicks;
	/**
	 * Chat bar height in text lines, 0 to 5, at 17 pixels per line; 0 hides the bar.
	 */
	private byte barLines = 3;
	private short boxHeight;
	/**
	 * Kind of the last message from someone else: 1, 2 and 3 for channels 0, 1 and 2, 4 for a
	 * private message; pendingId holds its sender and starts at -1.
	 */
	public byte pendingType;
	public long pendingId = -1L;
	/**
	 * Screen id restored by GameScreen.setScreen on leaving; set by enter, or to 33 by open.
	 */
	private byte returnScreen;
	/**
	 * Indexes 0 to 2 are on/off switches (1 or 0) for channels 0 to 2; index 3 holds the bar line
	 * count. sendSettings sends all four.
	 */
	private byte[] flags;
	/**
	 * Page of mainPanel in use: 0 channel, 1 private, 2 settings. nextStep and prevStep keep it in
	 * step with the shown tab.
	 */
	private byte subState;
	/**
	 * Focus on the channel page: 1 the channel switch button, 2 the send button.
	 */
	private byte tabState;
	/**
	 * Focus on the private page: 1 the player list button, 2 the ID field being edited, 3 the send
	 * button.
	 */
	private byte inputState;
	/**
	 * Settings row in focus: 0 to 3 are the pickers, 4 is the reset button lastPicker.
	 */
	private byte cursor;
	/**
	 * Channel shown on page 0, 0 to 2, advanced by cycleTab.
	 */
	private byte tabIndex;
	/**
	 * True while the full screen is open. commandAction also reads it: true routes to the
	 * in-screen dialog, false to sendForm.
	 */
	private boolean active;
	/**
	 * True while the ID field is being edited; page switching and leaving through paintPage are
	 * blocked then.
	 */
	private boolean editing;
	/**
	 * While set, paintPage draws MainCanvas's prompt on top and blocks page switching until event
	 * 2048 clears it.
	 */
	private boolean overlayOpen;
	private boolean showHint;
	private boolean autoScroll;
	private Form dialogForm;
	private TextField dialogField;
	/**
	 * Gets updateAnchor when the screen closes or the bar changes size; may be null.
	 */
	private MapScene listener;
	private LabelPanel mainBox;
	/**
	 * Three tab pages; the page index given to addItem matches a subState value.
	 */
	private TabMenu mainPanel;
	private Button sendButton;
	/**
	 * One log per channel. Only tabTarget, the entry for tabIndex, sits on page 0, but
	 * handleMessage writes to all three.
	 */
	private ScrollText[] tabTargets;
	private ScrollText tabTarget;
	private TextLabel tabLabel;
	private Button tabInput;
	private ScrollText chatTarget;
	/**
	 * Target player ID on page 1, parsed as a long when sending.
	 */
	private TextInputField inputField;
	private Button inputRow;
	/**
	 * Value labels of the four settings rows: three channel switches and the bar line count.
	 */
	private TextLabel[] pickers;
	private Button[] colorButtons;
	private Button lastPicker;
	/**
	 * Compact log drawn over play while the screen is closed and flags[3] is not 0.
	 */
	private ScrollText barText;
	private LabelPanel barPanel;
	private PanelBox barFrame;
	/**
	 * Standalone send form, built by buildSendForm and reset by showSendForm.
	 */
	private Form sendForm;
	private TextField targetIdField;
	private TextField textField;
	private ChoiceGroup channelGroup;
	public StringItem costItem;
	private LabelPanel friendBox;
	private ListTable friendList;
	private TabMenu friendTabs;
	/**
	 * Up to 10 distinct conversation partners, oldest first; null until the first private message.
	 */
	private Vector recentMessages;
	public static ChatScreen instance;
	/**
	 * instance is also a public field, so it reads null until the first call here or a direct
	 * construction.
	 */
	public static ChatScreen getInstance() { if (instance == null) instance = new ChatScreen(); return instance; }

	public ChatScreen() {
		strings = new String[]{"我对", ")说:", "不能给自己发信息", "行", "注:在该频道每发送一条信息要支付100金币,当前声望为", "频道选择", "回复给以下ID的玩家:", "快捷聊天框", "当前要发送的频道没有打开", "该玩家不在线！", "/num.png", "回复公共频道信息", "回复ID为", "的玩家信息", "快捷玩家列表"};
		// Passed to every addTextAndScroll call.
		autoScroll = true;
		this.init();
	}

	private void init() {
		active = true;
		mainBox = new LabelPanel(0, 0, GameScreen.screenWidth, GameScreen.screenWidth);
		mainPanel = new TabMenu(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		mainPanel.addTab(GameTexts.chatPlayerListTexts[0]);
		mainPanel.addTab(GameTexts.chatPlayerListTexts[1]);
		mainPanel.addTab(GameTexts.chatPlayerListTexts[2]);
		mainPanel.setAlignment((byte)1);
		mainBox.addChild(mainPanel);
		// The same button object is added to pages 0 and 1; which page shows it focused follows
		// tabState and inputState.
		sendButton = new Button((byte)13, 142, 167, 28, 20);
		sendButton.setLabel(GameTexts.buttonTexts[0]);
		colors = new int[3];
		colors[0] = 255;
		colors[1] = 0;
		colors[2] = 16711935;
		// flags are all 0 here, so the picker page built next shows the off text until onEnter
		// loads the account values.
		flags = new byte[4];
		// The builders need mainPanel, sendButton, colors and flags from above; buildPickerPage
		// also reads barLines, still 3 at this point.
		this.buildSendPage();
		this.buildTargetPage();
		this.buildPickerPage();
		// With barLines 3 this is 51.
		boxHeight = (short)(barLines * 17);
		barPanel = new LabelPanel(0, 188 - boxHeight - 5, 176, boxHeight + 25);
		barFrame = new PanelBox(5, 190 - boxHeight - 2, 166, boxHeight, 16777215, (String)null, false);
		barText = new ScrollText(5, 190 - boxHeight - 2, 166, boxHeight, 60, false);
		// Built now, so showSendForm normally takes its reset path rather than building.
		this.buildSendForm();
	}

	/**
	 * Pulls the channel switches and level from the account. The layout must be updated before the
	 * labels, which read flags and barLines.
	 */
	public final void onEnter() {
		flags[0] = (byte)(GameSession.instance.enabled ? 1 : 0);
		flags[1] = (byte)(GameSession.instance.ready ? 1 : 0);
		flags[2] = (byte)(GameSession.instance.active ? 1 : 0);
		// flags[3] and barLines both take the account's line count.
		flags[3] = GameSession.instance.flags;
		refreshCost();
		barLines = GameSession.instance.flags;
		this.updateBarLayout();
		pickers[0].setText(GameTexts.chatPlayerListTexts[25 + flags[0]]);
		pickers[1].setText(GameTexts.chatPlayerListTexts[25 + flags[1]]);
		pickers[2].setText(GameTexts.chatPlayerListTexts[25 + flags[2]]);
		pickers[3].setText(barLines == 0 ? GameTexts.chatPlayerListTexts[25] : new StringBuffer(" ").append(barLines).append(strings[3]).toString());
		// Clears active, so commandAction goes to the send form until enter or open sets it again.
		active = false;
	}

	/**
	 * messageCost is static and only mirrors GameSession.instance.chatCost. It must be refreshed whenever
	 * limit changes.
	 */
	private static void refreshCost() {
		messageCost = GameSession.instance.chatCost;
	}

	private final void buildSendPage() {
		mainPanel.addItem(0, new PanelBox(5, 23, 166, 140, 16777215, GameTexts.chatPlayerListTexts[5], true));
		tabTargets = new ScrollText[3];
		// All three logs share one rectangle; only the one for tabIndex is added to the page.
		tabTargets[0] = new ScrollText(10, 42, 152, 120, 20, true);
		tabTargets[1] = new ScrollText(10, 42, 152, 120, 20, true);
		tabTargets[2] = new ScrollText(10, 42, 152, 120, 20, true);
		tabTarget = tabTargets[0];
		tabInput = new Button("", 6, 167, 62, 20);
		tabInput.setLabel(GameTexts.buttonTexts[1]);
		mainPanel.addItem(0, tabInput);
		// Page 0 starts on channel 1, replacing the tabTarget assigned a few lines above.
		tabIndex = 1;
		tabLabel = new TextLabel(GameTexts.chatPlayerListTexts[21 + tabIndex], 12, 169);
		tabLabel.shadow = true;
		tabTarget = tabTargets[tabIndex];
		// Starts with the send button focused, matching tabState 2.
		sendButton.setActive(true);
		tabTarget.setHovered(true);
		showHint = true;
		tabState = 2;
		mainPanel.addItem(0, tabLabel);
		mainPanel.addItem(0, tabTarget);
		mainPanel.addItem(0, sendButton);
		mainPanel.addItem(0, GameTexts.confirmButton);
		mainPanel.addItem(0, GameTexts.backButton);
	}

	private final void buildTargetPage() {
		mainPanel.addItem(1, new PanelBox(5, 23, 166, 140, 16777215, GameTexts.chatPlayerListTexts[5], true));
		chatTarget = new ScrollText(10, 42, 152, 120, 20, true);
		mainPanel.addItem(1, chatTarget);
		// Focused at inputState 1, where a confirm opens the friend picker.
		inputRow = new Button((byte)21, 6, 167, 28, 20);
		inputRow.setLabel(strings[14]);
		mainPanel.addItem(1, inputRow);
		mainPanel.addItem(1, new PanelBox(40, 167, 96, 20, 16777215, (String)null, false));
		TextLabel label1;
		(label1 = new TextLabel(GameTexts.chatPlayerListTexts[6], 45, 169)).shadow = true;
		mainPanel.addItem(1, label1);
		inputField = new TextInputField(63, 167, 8, 7, false, (byte)1);
		mainPanel.addItem(1, inputField);
		// The shared sendButton, also on page 0.
		mainPanel.addItem(1, sendButton);
		mainPanel.addItem(1, GameTexts.confirmButton);
		mainPanel.addItem(1, GameTexts.backButton);
		chatTarget.setHovered(true);
	}

	private final void buildPickerPage() {
		mainPanel.addItem(2, new PanelBox(5, 23, 166, 140, 16777215, GameTexts.chatPlayerListTexts[7], true));
		lastPicker = new Button((byte)3, 142, 167, 28, 20);
		lastPicker.setLabel(GameTexts.buttonTexts[3]);
		TextLabel[] rowLabels;
		(rowLabels = new TextLabel[4])[0] = new TextLabel(GameTexts.chatPlayerListTexts[21 + 0], 18, 64 + 30 * 0 - 15);
		rowLabels[0].shadow = true;
		mainPanel.addItem(2, rowLabels[0]);
		rowLabels[1] = new TextLabel(GameTexts.chatPlayerListTexts[21 + 1], 18, 64 + 30 * 1 - 15);
		rowLabels[1].shadow = true;
		mainPanel.addItem(2, rowLabels[1]);
		rowLabels[2] = new TextLabel(GameTexts.chatPlayerListTexts[21 + 2], 18, 64 + 30 * 2 - 15);
		rowLabels[2].shadow = true;
		mainPanel.addItem(2, rowLabels[2]);
		rowLabels[3] = new TextLabel(GameTexts.chatPlayerListTexts[21 + 3], 18, 64 + 30 * 3 - 15);
		rowLabels[3].shadow = true;
		mainPanel.addItem(2, rowLabels[3]);
		// Built while flags are still 0, so the switch labels show text 25 until onEnter.
		pickers = new TextLabel[4];
		pickers[0] = new TextLabel(GameTexts.chatPlayerListTexts[25 + flags[0]], 90, 64 + 30 * 0 - 15);
		pickers[0].shadow = true;
		mainPanel.addItem(2, pickers[0]);
		pickers[1] = new TextLabel(GameTexts.chatPlayerListTexts[25 + flags[1]], 90, 64 + 30 * 1 - 15);
		pickers[1].shadow = true;
		mainPanel.addItem(2, pickers[1]);
		pickers[2] = new TextLabel(GameTexts.chatPlayerListTexts[25 + flags[2]], 90, 64 + 30 * 2 - 15);
		pickers[2].shadow = true;
		mainPanel.addItem(2, pickers[2]);
		// Shows the initial 3 lines.
		pickers[3] = new TextLabel(new StringBuffer(" ").append(barLines).append(strings[3]).toString(), 90, 64 + 30 * 3 - 15);
		pickers[3].shadow = true;
		mainPanel.addItem(2, pickers[3]);
		// One color swatch per channel at y 45, 75 and 105, beside the three switch rows.
		colorButtons = new Button[3];
		colorButtons[0] = new Button("", 136, 45, 20, 20);
		colorButtons[0].setState(true, colors[0]);
		colorButtons[0].setLabel(GameTexts.buttonTexts[8]);
		colorButtons[1] = new Button("", 136, 75, 20, 20);
		colorButtons[1].setState(true, colors[1]);
		colorButtons[1].setLabel(GameTexts.buttonTexts[9]);
		colorButtons[2] = new Button("", 136, 105, 20, 20);
		colorButtons[2].setState(true, colors[2]);
		colorButtons[2].setLabel(GameTexts.buttonTexts[10]);
		mainPanel.addItem(2, colorButtons[0]);
		mainPanel.addItem(2, colorButtons[1]);
		mainPanel.addItem(2, colorButtons[2]);
		mainPanel.addItem(2, lastPicker);
		mainPanel.addItem(2, GameTexts.confirmButton);
		mainPanel.addItem(2, GameTexts.backButton);
	}

	/**
	 * Moves one page right and hands focus over: 0 to 1 focuses the private log and send button, 1
	 * to 2 focuses the first settings row, 2 to 0 restores the channel page with the send button
	 * focused. Each branch returns, so one call makes one transition.
	 */
	private final void nextStep() {
		mainPanel.nextTab();
		if (subState == 0) {
			tabTarget.setHovered(false);
			tabLabel.setActive(false);
			tabInput.setActive(false);
			chatTarget.setHovered(true);
			sendButton.setActive(true);
			inputField.setActive(false);
			inputRow.setActive(false);
			subState = 1;
			inputState = 3;
			showHint = true;
			return;
		}

		if (subState == 1) {
			chatTarget.setHovered(false);
			sendButton.setActive(false);
			inputField.setActive(false);
			inputRow.setActive(false);
			subState = 2;
			pickers[0].setActive(true);
			cursor = 0;
			editing = false;
			return;
		}

		if (subState == 2) {
			pickers[0].setActive(false);
			pickers[1].setActive(false);
			pickers[2].setActive(false);
			pickers[3].setActive(false);
			lastPicker.setActive(false);
			editing = false;
			showHint = true;
			sendButton.setActive(true);
			tabTarget.setHovered(true);
			subState = 0;
			tabState = 2;
		}

	}

	/**
	 * Mirror of nextStep, always calling mainPanel.prevTab first: 0 goes to 2, 1 to 0, and 2 to 1,
	 * each with the matching focus reset.
	 */
	private final void prevStep() {
		mainPanel.prevTab();
		if (subState == 0) {
			tabTarget.setHovered(false);
			tabLabel.setActive(false);
			tabInput.setActive(false);
			subState = 2;
			pickers[0].setActive(true);
			cursor = 0;
			editing = false;
			return;
		}

		if (subState == 1) {
			chatTarget.setHovered(false);
			inputRow.setActive(false);
			inputField.setActive(false);
			sendButton.setActive(true);
			tabTarget.setHovered(true);
			subState = 0;
			tabState = 2;
			return;
		}

		if (subState == 2) {
			pickers[0].setActive(false);
			pickers[1].setActive(false);
			pickers[2].setActive(false);
			pickers[3].setActive(false);
			lastPicker.setActive(false);
			chatTarget.setHovered(true);
			sendButton.setActive(true);
			subState = 1;
			inputState = 3;
			editing = false;
			showHint = true;
		}

	}

	/**
	 * Opens the full screen; returnTo is restored on leaving and listener receives updateAnchor
	 * calls. Page and focus stay as they were on the last visit.
	 */
	public final void enter(byte returnTo, MapScene listener) {
		this.returnScreen = returnTo;
		this.listener = listener;
		active = true;
		GameScreen.setScreen((byte)42);
	}

	/**
	 * Per-frame entry. With the picker open it handles picker keys and draws friendBox; otherwise
	 * paintPage does both input and drawing for the pages or the bar.
	 */
	public final void paint(Graphics graphics) {
		if (pickerOpen) {
			// Events 2048, 1024 and 4096 close the picker; the checks below still run in the same
			// frame, so 4096 and 1024 also pick a row.
			if (GameScreen.checkEvent(2048) || GameScreen.checkEvent(1024) || GameScreen.checkEvent(4096)) {
				pickerOpen = false;
			}

			// Events 8 and 2 flip between the friends tab and the recent tab.
			if (GameScreen.checkEvent(8) || GameScreen.checkEvent(2)) {
				toggleTab();
			}

			friendList.handleKeys();

			int selected = friendList.selectedRow;
			long targetId = 0L;
			// Tab 0 indexes the friend id array by row. On the recent tab with an empty list,
			// targetId stays 0 and setTarget writes "0" into the field.
			if (GameScreen.checkEvent(4096) || GameScreen.checkEvent(1024)) {
				if (friendTabs.selectedIndex == 0) {
					targetId = GameSession.instance.ids[selected];
				} else if (recentMessages != null && recentMessages.size() > 0) {
					// the recent list is shown newest first
					selected = recentMessages.size() - selected - 1;
					targetId = ((ChatMessage)recentMessages.elementAt(selected)).senderId;
				}

				// Also sets the private page's focus to the send button.
				this.setTarget(targetId);
				pickerOpen = false;
			}

			friendBox.paint(graphics);
		} else {
			this.paintPage(graphics);
		}

	}

	private final void paintPage(Graphics graphics) {
		// Counted on every paint, open or closed; see idleTicks.
		++idleTicks;
		if (active) {
			// Events 2 and 8 switch pages, 2048 or 16777216 leave; all are ignored while editing
			// or while the prompt shows.
			if (!editing && !overlayOpen) {
				if (GameScreen.checkEvent(2)) {
					prevStep();
				} else if (GameScreen.checkEvent(8)) {
					nextStep();
				} else if (GameScreen.checkEvent(2048) || GameScreen.checkEvent(16777216)) {
					if (listener != null) {
						listener.updateAnchor();
					}

					GameScreen.setScreen(returnScreen);
					active = false;
				}
			}

			if (subState == 0) {
				handleFriendPage();
			} else if (subState == 1) {
				handleInputPage();
			} else if (subState == 2) {
				handleSendPage();
			}

			mainBox.paint(graphics);
			// Keeps wasRecentlyShown false while the screen is open.
			panelTimer = 60;
			if (!editing && !overlayOpen) {
				graphics.setColor(16777215);
				// Anchor 17 is Graphics.HCENTER | Graphics.TOP, centering the hint 16 pixels above
				// the screen bottom.
				graphics.drawString(GameTexts.getMenuText(97), GameScreen.screenWidth / 2, GameScreen.screenHeight - 16, 17);
			}

			if (numImage == null) {
				try {
					numImage = Util.loadImage(strings[10]);
				} catch (Exception e) {

				}
			}

			// The settings page draws tile 35 on both sides of each of the four rows, mirrored on
			// the left; other pages draw two 13 by 8 regions of numImage at y 28 while showHint is
			// set.
			if (subState == 2) {
				autoScroll = true;

				for(int i = 0; i < 3; ++i) {
					Util.drawTile(graphics, 35, 120, 52 + i * 30, 0, Util.TRANS_NONE);
					Util.drawTile(graphics, 35, 75, 52 + i * 30, 0, Util.TRANS_MIRROR);
				}

				Util.drawTile(graphics, 35, 120, 142, 0, Util.TRANS_NONE);
				Util.drawTile(graphics, 35, 75, 142, 0, Util.TRANS_MIRROR);
			} else if (showHint) {
				Util.drawRegion(graphics, numImage, 0, 0, 13, 8, 132, 28, 0);
				Util.drawRegion(graphics, numImage, 0, 8, 13, 8, 148, 28, 0);
			} else {
				autoScroll = true;
			}
		} else {
			// Closed screen: draws the chat bar, or, when flags[3] is 0, six 32-pixel tiles along
			// the bottom edge.
			++panelTimer;
			boxHeight = (short)(barLines * 17);
			if (!this.isBarShown()) {
				for(int i = 0; i < 6; ++i) {
					Util.drawTile(graphics, 38, 32 * i, GameScreen.screenHeight - 20, 0, 0);
				}
			} else {
				barPanel.paint(graphics);
				barFrame.paint(graphics);
				barText.paint(graphics);
			}
		}

		if (overlayOpen) {
			MainCanvas.instance.paintPrompt(graphics);
			if (GameScreen.checkEvent(2048)) {
				overlayOpen = false;
				sendButton.setActive(true);
			}
		}

	}

	/**
	 * Called apart from paint; while the bar is shown it scrolls barText one step every 10 ticks,
	 * e.g. on ticks 10, 20 and 30.
	 */
	public final void tick() {
		if (this.isBarShown()) {
			++scrollTicks;
			if (scrollTicks % 10 == 0) {
				barText.scrollDown();
			}
		}

	}

	/**
	 * Opens straight onto the private page with targetId filled in: one nextStep from page 0 or
	 * one prevStep from page 2 lands on page 1, and page 1 stays put. Leaving returns to screen
	 * 33.
	 */
	public final void open(long targetId) {
		if (subState == 0) {
			nextStep();
		} else if (subState == 2) {
			prevStep();
		}

		inputField.setText(String.valueOf(targetId));
		returnScreen = 33;
		active = true;
		GameScreen.setScreen((byte)42);
	}

	/**
	 * Fills the ID field from the picker, leaving it empty for a negative id, and sets page 1
	 * focus to the send button. The picker opens only from page 1, so setting subState without
	 * moving the tab keeps them matched.
	 */
	private final void setTarget(long targetId) {
		TextInputField field;
        String s;
        if (targetId < 0L) {
			field = inputField;
			s = "";
		} else {
			field = inputField;
			s = String.valueOf(targetId);
		}

		field.setText(s);
		subState = 1;
		inputState = 3;
		editing = false;
		showHint = true;
		inputRow.setActive(false);
		chatTarget.setHovered(true);
		sendButton.setActive(true);
	}

	// Handles incoming chat packets (kind 13)
	public final void handleMessage(int kind, int subKind, DataInputStream stream) throws IOException {
		long readLong = 0L;
        String s = null;
        String s1 = null;
		String s2 = null;
		// Only kind 13 is handled; any other kind leaves the stream unread.
		if (kind == 13) {
			switch (subKind) {
			// Channel 0 text, shown only when the switch is on and the sender passes
			// isOtherPlayer.
			case 2:
				if (flags[0] == 1 && (readLong = stream.readLong()) != GameSession.instance.playerId && isOtherPlayer(readLong)) {
					s = stream.readUTF();
					s1 = stream.readUTF();
					// Builds "[name](id" plus strings[1] plus text; e.g. name A, id 42, text hi
					// gives [A](42)说:hi.
					s2 = new StringBuffer("[").append(s).append("]").append("(").append(readLong).append(strings[1]).append(s1).toString();
					tabTargets[0].addTextAndScroll(s2, colors[0], autoScroll);
					this.showMessageText(s2, colors[0]);
					setPending((byte)1, readLong);
					return;
				}
				break;
            case 3:
				// subKind 3 carries channel 2 and subKind 4 channel 1, matching the packet kinds
				// sendPaid writes.
				if (flags[2] == 1 && isOtherPlayer(readLong = stream.readLong())) {
					s = stream.readUTF();
					s1 = stream.readUTF();
					s2 = new StringBuffer("[").append(s).append("]").append("(").append(readLong).append(strings[1]).append(s1).toString();
					tabTargets[2].addTextAndScroll(s2, colors[2], autoScroll);
					this.showMessageText(s2, colors[2]);
					this.setPending((byte)3, readLong);
					return;
				}
				break;
            case 4:
				if (flags[1] == 1 && isOtherPlayer(readLong = stream.readLong())) {
					s = stream.readUTF();
					s1 = stream.readUTF();
					s2 = new StringBuffer("[").append(s).append("]").append("(").append(readLong).append(strings[1]).append(s1).toString();
					tabTargets[1].addTextAndScroll(s2, colors[1], autoScroll);
					this.showMessageText(s2, colors[1]);
					setPending((byte)2, readLong);
					return;
				}
				break;
            // Private message: sender id, name and gender char, then receiver id, name and gender
            // char, then the text, read in that order.
            case 5:
                long senderId = stream.readLong();
				String senderName = stream.readUTF();
                char senderGender = stream.readChar();
				// Any char other than 'm' gives the second marker.
				s = senderGender == 'm' ? "(男)" : "(女)";
				long receiverId = stream.readLong();
				s1 = stream.readUTF();
                char receiverGender = stream.readChar();
				s2 = receiverGender == 'm' ? "(男)" : "(女)";
				String text = stream.readUTF();
                ChatMessage recent = new ChatMessage();
				// An echo of the player's own message names the receiver, and the recent entry
				// records the receiver, so the list holds the other party.
				if (senderId == GameSession.instance.playerId) {
					s = new StringBuffer("我对 [").append(s1).append("]").append("(").append(receiverId).append(")").append(s2).append("说:").append(text).toString();
					recent.senderId = receiverId;
					recent.senderName = s1;
					recent.gender = receiverGender;
				} else {
					s = new StringBuffer("[").append(senderName).append("]").append("(").append(senderId).append(")").append(s).append("对我说:").append(text).toString();
					recent.senderId = senderId;
					recent.senderName = senderName;
					recent.gender = senderGender;
				}

				// Private lines use color 32768 in the log and in the bar or HUD copy, which gets
				// text 8 as a prefix.
				chatTarget.addTextAndScroll(s, 32768, autoScroll);
				this.showMessageText(new StringBuffer(String.valueOf(GameTexts.chatPlayerListTexts[8])).append(s).toString(), 32768);
				addRecent(recent);
				// Starts the 60-paint window read by wasRecentlyShown.
				panelTimer = 0;
				// setPending ignores the call when senderId is the player's own id.
				this.setPending((byte)4, senderId);
				return;
			case 7:
				// Offline notice; the id that follows is removed from PlayerList.
				chatTarget.addTextAndScroll(strings[9], 16711680, autoScroll);
				PlayerList.instance.removePlayerOnce(stream.readLong());
				return;
			case 8:
				return;
            case 9:
				// The server sets a new price; messageCost follows at once.
				GameSession.instance.chatCost = stream.readLong();
				refreshCost();
				break;
			default:
				break;
			}
       	}

	}

	/**
	 * Adds a line in color 16711680 to the channel 0 log and to the bar when shown, but not to the
	 * HUD.
	 */
	public final void appendMessage(String text) {
		tabTargets[0].addTextAndScroll(text, 16711680, this.autoScroll);
		if (this.isBarShown()) {
			barText.addLines(text, 16711680);
		}

	}

	/**
	 * An ID counts as another player only if it differs from GameSession.instance.playerId and is not
	 * marked in DialogManager.
	 */
	private static boolean isOtherPlayer(long id) {
		if (id != GameSession.instance.playerId && !DialogManager.isMarked(id)) {
			return true;
		}

		return false;
	}

	/**
	 * The bar exists only while flags[3], the line count, is not 0.
	 */
	private final boolean isBarShown() {
		return this.flags[3] != 0;
	}

	/**
	 * Settings keys: events 8192 and 16384 move the cursor over rows 0 to 4, events 32768 and
	 * 4194304 change the row in focus, and 4096 or back on row 4 resets everything. Every change
	 * ends in sendSettings; pure cursor moves return before it.
	 */
	private final void handleSendPage() {
		if (GameScreen.checkEvent(8192)) {
			// Up from row 4 lands on row 3; row 0 is the top and a further up does nothing.
			if (cursor > 3) {
				lastPicker.setActive(false);
				--cursor;
				pickers[3].setActive(true);
				return;
			}

			if (cursor > 0) {
				pickers[cursor].setActive(false);
				--cursor;
				pickers[cursor].setActive(true);
				return;
			}
		} else if (GameScreen.checkEvent(16384)) {
			if (cursor < 3) {
				pickers[cursor].setActive(false);
				++cursor;
				pickers[cursor].setActive(true);
				return;
			}

			if (cursor == 3) {
				pickers[3].setActive(false);
				++cursor;
				lastPicker.setActive(true);
				return;
			}
		} else {
			ChatScreen screen;
            TextLabel w1;
            int i;
            StringBuffer buffer;
			String s;
			// With neither change event, only a confirm on the reset row goes on.
			if (!GameScreen.checkEvent(32768) && !GameScreen.checkEvent(4194304)) {
				if (!GameScreen.checkEvent(4096) && !MainCanvas.consumeBack() || cursor != 4) {
					return;
				}

				// reset to the default settings
				flags[0] = 1;
				flags[1] = 1;
				flags[2] = 1;
				flags[3] = 3;
				// Steps barLines to 3 one line at a time, so each step relayouts and notifies the
				// listener; e.g. 5 removes twice and 0 adds three times.
				if (barLines > 3) {
					i = barLines - 3;

					for(int i1 = 0; i1 < i; ++i1) {
						this.removeBarLine();
					}
				} else if (barLines < 3) {
					i = 3 - barLines;

					for(int i1 = 0; i1 < i; ++i1) {
						this.addBarLine();
					}
				}

				barLines = 3;
				pickers[0].setText(GameTexts.chatPlayerListTexts[25 + flags[0]]);
				pickers[1].setText(GameTexts.chatPlayerListTexts[25 + flags[1]]);
				pickers[2].setText(GameTexts.chatPlayerListTexts[25 + flags[2]]);
				w1 = pickers[3];
				buffer = new StringBuffer(" ");
				s = buffer.append(barLines).append(strings[3]).toString();
				screen = this;
				w1.setText(s);
			} else {
				// Row 4 has no value to change.
				if (cursor >= 4) {
					return;
				}

				if (cursor != 3) {
					// Switch rows flip between 0 and 1 on either event.
					flags[cursor] = (byte)(1 - flags[cursor]);
					w1 = pickers[cursor];
					s = GameTexts.chatPlayerListTexts[25 + flags[cursor]];
					screen = this;
					w1.setText(s);
				} else if (GameScreen.checkEvent(32768)) {
					if (barLines != 0) {
						this.removeBarLine();
						if (barLines != 0) {
							pickers[cursor].setText(new StringBuffer(" ").append(barLines).append(strings[3]).toString());
						} else {
							pickers[cursor].setText(GameTexts.chatPlayerListTexts[25]);
							barText.padLines();
						}

						screen = this;
					} else {
						pickers[cursor].setText(new StringBuffer(" 5").append(strings[3]).toString());

						for(i = 0; i < 5; ++i) {
							this.addBarLine();
						}

						screen = this;
					}
				} else {
					// Event 4194304 raises the count and wraps the other way: 5 falls to 0 through
					// five removals; otherwise one line is added, e.g. 0 to 1 or 4 to 5.
					if (!GameScreen.checkEvent(4194304)) {
						return;
					}

					if (barLines >= 5) {
						for(i = 0; i < 5; ++i) {
							this.removeBarLine();
						}

						pickers[cursor].setText(GameTexts.chatPlayerListTexts[25]);
						barText.padLines();
					} else {
						this.addBarLine();
						w1 = pickers[cursor];
						buffer = new StringBuffer(" ");
						s = buffer.append(barLines).append(strings[3]).toString();
						w1.setText(s);
					}

					screen = this;
				}
			}

			// Every path that reaches here has set screen to this.
			screen.sendSettings();
		}
	}

	/**
	 * Packet 13/6 carries the three channel switches and the line count as four bytes in flags
	 * order.
	 */
	private final void sendSettings() {
		NetworkThread.session.begin(0, 13, 6);
		NetworkThread.session.writeByte(flags[0]);
		NetworkThread.session.writeByte(flags[1]);
		NetworkThread.session.writeByte(flags[2]);
		NetworkThread.session.writeByte(flags[3]);
		NetworkThread.session.end();
	}

	/**
	 * When not editing, handleChatInput runs the page; while editing, only events 32768, 4194304
	 * and 2048 are acted on here.
	 */
	private final void handleInputPage() {
		if (!editing) {
			this.handleChatInput();
		} else {
			if (!GameScreen.checkEvent(32768) && !GameScreen.checkEvent(4194304)) {
				// Leaving while editing: the field is replaced by a new one holding the typed
				// text, re-added to page 1 and left active, then the screen closes.
				if (GameScreen.checkEvent(2048)) {
					editing = false;
					inputField.setHovered(false);
					mainPanel.removeChild(inputField);
					String typed = inputField.getText();
					inputField = null;
					inputField = new TextInputField(63, 167, 8, 7, false, (byte)1);
					inputField.setText(typed);
					inputField.setActive(true);
					mainPanel.addItem(1, inputField);
					if (listener != null) {
						listener.updateAnchor();
					}

					GameScreen.setScreen(returnScreen);
					active = false;
				}

			} else {
				inputField.setHovered(false);
				// 32768 without 16 returns focus to the list button; 4194304 without 64 moves it
				// to the send button.
				if (GameScreen.checkEvent(32768) && !GameScreen.checkEvent(16)) {
					inputField.setActive(false);
					inputRow.setActive(true);
					inputState = 1;
					editing = false;
				} else if (GameScreen.checkEvent(4194304) && !GameScreen.checkEvent(64)) {
					inputField.setActive(false);
					sendButton.setActive(true);
					inputState = 3;
					editing = false;
				}

			}
		}
	}

	/**
	 * Scroll keys act on the private log in every focus state; inputState then decides what other
	 * keys do.
	 */
	private final void handleChatInput() {
        String[] f1;
        int i;
		if (GameScreen.checkEvent(8192)) {
			chatTarget.scrollUp();
		} else if (GameScreen.checkEvent(16384)) {
			chatTarget.scrollDown();
		} else if (GameScreen.checkEvent(4)) {
			chatTarget.scrollToTop();
		} else if (GameScreen.checkEvent(256)) {
			chatTarget.scrollToEnd();
		}

		if (inputState == 1) {
			if (GameScreen.checkEvent(4194304)) {
				inputRow.setActive(false);
				inputField.setActive(true);
				inputState = 2;
				editing = true;
			} else if (GameScreen.checkEvent(4096) || MainCanvas.consumeBack()) {
				pickerOpen = true;
				if (friendBox == null) {
					this.buildPicker();
				}

				friendTabs.selectTab(0);
				refreshPicker();
			}
		} else if (inputState == 2) {
			if (GameScreen.checkEvent(32768)) {
				inputField.setActive(false);
				inputRow.setActive(true);
				inputState = 1;
				editing = false;
			} else if (GameScreen.checkEvent(4194304)) {
				inputField.setActive(false);
				sendButton.setActive(true);
				inputState = 3;
				editing = false;
			}
		} else if (inputState == 3) {
			if (GameScreen.checkEvent(32768)) {
				sendButton.setActive(false);
				inputField.setText(inputField.getText());
				GameScreen.clearFlags();
				inputField.setActive(true);
				inputState = 2;
				editing = true;
			}

			// Sending needs idleTicks above 50, a non-empty ID and an ID other than the player's
			// own; the failures show text 14, text 13 and strings[2] respectively.
			if (GameScreen.checkEvent(4096) || MainCanvas.consumeBack()) {
				if (idleTicks > 50) {
					if (inputField.getText().length() > 0) {
						if (Long.parseLong(inputField.getText()) != GameSession.instance.playerId) {
							this.openTextDialog(false);
							return;
						}

						f1 = strings;
						i = 2;
					} else {
						f1 = GameTexts.chatPlayerListTexts;
						i = 13;
					}
				} else {
					f1 = GameTexts.chatPlayerListTexts;
					i = 14;
				}

				MainCanvas.showNotice(f1[i]);
			}
		}

	}

	/**
	 * Opens the dialog with title text 4; showCost decides whether the price line is shown.
	 */
	private final void openTextDialog(boolean showCost) {
		this.createTextDialog(showCost, GameTexts.chatPlayerListTexts[4]);
	}

	/**
	 * Builds a new Form each time with one 50-character field and OK and BACK commands (MIDP types
	 * 4 and 2), then shows it; the result reaches commandAction.
	 */
	private final void createTextDialog(boolean showCost, String title) {
		dialogForm = null;
		dialogField = null;
		dialogForm = new Form(title);
		dialogField = new TextField("", "", 50, 0);
		if (showCost) {
			// Price line: strings[4], then GameSession.instance.count, then messageCost and text
			// 17.
			dialogForm.append(new StringItem("", (new StringBuffer(String.valueOf(strings[4]))).append(GameSession.instance.count).append(",实际要支付").append(messageCost).append(GameTexts.chatPlayerListTexts[17]).toString()));
		}

		dialogForm.append(dialogField);
		((Displayable)dialogForm).addCommand(new Command(GameTexts.getMenuText(38), 4, 1));
		((Displayable)dialogForm).addCommand(new Command(GameTexts.getMenuText(39), 2, 1));
		((Displayable)dialogForm).setCommandListener(this);
		GameMidlet.instance.display.setCurrent(dialogForm);
	}

	/**
	 * Scroll keys act on the shown channel log; focus state 1 cycles channels and state 2 sends.
	 */
	private final void handleFriendPage() {
		if (GameScreen.checkEvent(8192)) {
			tabTarget.scrollUp();
		} else if (GameScreen.checkEvent(16384)) {
			tabTarget.scrollDown();
		} else if (GameScreen.checkEvent(4)) {
			tabTarget.scrollToTop();
		} else if (GameScreen.checkEvent(256)) {
			tabTarget.scrollToEnd();
		}

		if (tabState == 1) {
			if (GameScreen.checkEvent(4194304)) {
				tabLabel.setActive(false);
				tabInput.setActive(false);
				sendButton.setActive(true);
				tabState = 2;
			} else if (GameScreen.checkEvent(4096) || MainCanvas.consumeBack()) {
				this.cycleTab();
			}
		} else if (tabState == 2) {
			if (GameScreen.checkEvent(32768)) {
				sendButton.setActive(false);
				tabInput.setActive(true);
				tabState = 1;
				return;
			}

			if (GameScreen.checkEvent(4096) || MainCanvas.consumeBack()) {
                String s;
				// Checks in order: idleTicks above 50, channel switched on, then money for
				// channels 0 and 2. Channel 1 opens the dialog with no price line; 0 and 2 need
				// money at least messageCost and show the price only when it is above 0. E.g. cost
				// 100 and money 80 gives the shortage notice.
				if (idleTicks > 50) {
					if (flags[tabIndex] == 1) {
						if (tabIndex == 1) {
							this.openTextDialog(false);
							return;
						}

						if (tabIndex != 1 && GameSession.instance.money >= messageCost) {
							this.openTextDialog(messageCost > 0L);
							return;
						}

						s = new StringBuffer(String.valueOf(GameTexts.chatPlayerListTexts[18])).append(messageCost).append(GameTexts.chatPlayerListTexts[19]).toString();
					} else {
						// Closed channel: its name followed by text 20.
						s = new StringBuffer(String.valueOf(GameTexts.chatPlayerListTexts[21 + tabIndex])).append(GameTexts.chatPlayerListTexts[20]).toString();
					}
				} else {
					s = GameTexts.chatPlayerListTexts[14];
				}

				MainCanvas.showNotice(s);
			}
		}

	}

	/**
	 * Advances 0, 1, 2, then back to 0.
	 */
	private final void cycleTab() {
		tabIndex ++;
		tabIndex %= 3;
		this.switchTab();
	}

	/**
	 * Swaps which log sits on page 0; a log off the page keeps its lines and still receives
	 * messages.
	 */
	private final void switchTab() {
		tabLabel.setText(GameTexts.chatPlayerListTexts[21 + tabIndex]);
		mainPanel.removeItem(0, tabTarget);
		tabTarget = tabTargets[tabIndex];
		mainPanel.addItem(0, tabTarget);
	}

	/**
	 * Packet 13/5: target player id, then the text; no local echo here.
	 */
	private static void sendChat(long targetId, String text) {
		NetworkThread.session.begin(0, 13, 5);
		NetworkThread.session.writeLong(targetId);
		NetworkThread.session.writeUTF(text);
		NetworkThread.session.end();
	}

	/**
	 * Sends channel text from the standalone form. index is channel 0 to 2; the line is echoed to
	 * that channel's log before the money check, and a closed channel only shows strings[8].
	 */
	private final void sendPaid(byte index, String text) {
		String s = new StringBuffer(String.valueOf(GameTexts.chatPlayerListTexts[12])).append(text).toString();
        String s1;
        if (flags[index] == 1) {
			tabTargets[index].addTextAndScroll(s, colors[index], autoScroll);
			// Channels 0 and 2 are refused when the balance is below messageCost. Channel 1 never
			// deducts anything.
			if (index != 1 && GameSession.instance.money < messageCost) {
				s1 = new StringBuffer(String.valueOf(GameTexts.chatPlayerListTexts[18])).append(messageCost).append(GameTexts.chatPlayerListTexts[19]).toString();
				MainCanvas.showNotice(s1);
				return;
			}

			// Channels 0 and 2 deduct messageCost locally before the packet; each of the three
			// packets writes the long 1 before the text.
			if (index == 0) {
				GameSession.instance.money -= messageCost;
				NetworkThread.session.begin(0, 13, 2);
				showMessageText(s, colors[index]);
				NetworkThread.session.writeLong(1L);
				NetworkThread.session.writeUTF(text);
				NetworkThread.session.end();
				return;
			}

			if (index == 1) {
				NetworkThread.session.begin(0, 13, 4);
				showMessageText(s, colors[index]);
				NetworkThread.session.writeLong(1L);
				NetworkThread.session.writeUTF(text);
				NetworkThread.session.end();
				return;
			}

			if (index == 2) {
				GameSession.instance.money -= messageCost;
				NetworkThread.session.begin(0, 13, 3);
				showMessageText(s, colors[index]);
				NetworkThread.session.writeLong(1L);
				NetworkThread.session.writeUTF(text);
				NetworkThread.session.end();
			}

			return;
		}

		s1 = strings[8];
		MainCanvas.showNotice(s1);
	}

	/**
	 * Opens the standalone form. A non-negative targetId prefills the ID with choice 0 (private)
	 * left selected; a negative one selects choice 1, channel 1.
	 */
	public final void showSendForm(long targetId) {
		if (sendForm == null) {
			buildSendForm();
		} else {
			// The price line is only retexted here; whether it is on the form was fixed when
			// buildSendForm ran.
			costItem.setText(new StringBuffer(String.valueOf(strings[4])).append(GameSession.instance != null ? GameSession.instance.count : 0).append(",实际要支付").append(messageCost).append(GameTexts.chatPlayerListTexts[17]).toString());
			targetIdField.setString("");
			textField.setString("");
			channelGroup.setSelectedIndex(0, true);
		}

		if (targetId >= 0L) {
			targetIdField.setString(String.valueOf(targetId));
		}

		if (targetId < 0L) {
			channelGroup.setSelectedIndex(1, true);
		}

		GameMidlet.instance.display.setCurrent(sendForm);
	}

	private final void buildSendForm() {
		sendForm = null;
		sendForm = new Form(strings[7]);
		// Constraint 2 is TextField.NUMERIC, up to 12 characters; the text field below allows 50
		// with constraint 0, TextField.ANY.
		targetIdField = new TextField(strings[6], "", 12, 2);
		textField = new TextField(GameTexts.chatPlayerListTexts[4], "", 50, 0);
		// Type 1 is ChoiceGroup.EXCLUSIVE. Option order sets the mapping used in
		// handleSendFormCommand, so reorder both together.
		channelGroup = new ChoiceGroup(strings[5], 1, new String[]{GameTexts.chatPlayerListTexts[1], GameTexts.chatPlayerListTexts[22], GameTexts.chatPlayerListTexts[21], GameTexts.chatPlayerListTexts[23]}, (Image[])null);
		costItem = new StringItem("", (new StringBuffer(String.valueOf(strings[4]))).append(GameSession.instance != null ? GameSession.instance.count : 0).append(",实际要支付").append(messageCost).append(GameTexts.chatPlayerListTexts[17]).toString());
		// Appended only if a price was set when the form was built.
		if (messageCost > 0L) {
			sendForm.append(costItem);
		}

		sendForm.append(channelGroup);
		sendForm.append(targetIdField);
		sendForm.append(textField);
		((Displayable)sendForm).addCommand(new Command(GameTexts.getMenuText(38), 4, 1));
		((Displayable)sendForm).addCommand(new Command(GameTexts.getMenuText(39), 2, 1));
		((Displayable)sendForm).setCommandListener(this);
		// itemStateChanged clears the ID when a channel choice is picked.
		sendForm.setItemStateListener(this);
	}

	/**
	 * The dialog and sendForm share this listener; active tells them apart, so it must keep its
	 * value from when the form was shown.
	 */
	public final void commandAction(Command command, Displayable display) {
		if (this.active) {
			handleDialogCommand(command);
		} else {
			handleSendFormCommand(command);
		}
	}

	/**
	 * Confirm with non-blank text sends according to the choice; blank text shows notice 27.
	 * Confirm and back both return to the canvas, even after a notice; other commands leave the
	 * form showing.
	 */
	private void handleSendFormCommand(Command command) throws NumberFormatException {
		if (command.getLabel().equals(GameTexts.confirmLabel)) {
			if (textField.getString().length() > 0 && textField.getString().trim().length() != 0) {
				// Choice index to channel: 1 to channel 1, 2 to channel 0, 3 to channel 2. This
				// matches the labels built in buildSendForm, where tab label 21+n names channel n.
				// Choice 0 is a private message to the ID typed in targetIdField.
				if (channelGroup.getSelectedIndex() != 0) {
					if (channelGroup.getSelectedIndex() == 2) {
						instance.sendPaid((byte)0, textField.getString());
					} else if (channelGroup.getSelectedIndex() == 1) {
						instance.sendPaid((byte)1, textField.getString());
					} else if (channelGroup.getSelectedIndex() == 3) {
						instance.sendPaid((byte)2, textField.getString());
					}
				} else if (targetIdField.getString().length() > 0) {
					// The player's own id is refused with strings[2].
					if (Long.parseLong(targetIdField.getString()) != GameSession.instance.playerId) {
						sendChat(Long.parseLong(targetIdField.getString()), textField.getString());
					} else {
						MainCanvas.showNotice(strings[2]);
					}
				} else {
					MainCanvas.showNotice(GameTexts.chatPlayerListTexts[13]);
				}
			} else {
				MainCanvas.showNotice(GameTexts.chatPlayerListTexts[27]);
			}

		} else {
			if (!command.getLabel().equals(GameTexts.backLabel)) {
				return;
			}
		}

		GameMidlet.instance.display.setCurrent(GameMidlet.instance.canvas);
	}

	/**
	 * In-screen dialog result. Confirm with non-blank text sends to tabIndex's channel on page 0
	 * or to the typed ID on page 1; every command ends by returning to the canvas.
	 */
	private void handleDialogCommand(Command command) throws NumberFormatException {
		if (command.getLabel().equals(GameTexts.confirmLabel)) {
			if (dialogField.getString().length() > 0 && dialogField.getString().trim().length() != 0) {
				if (subState == 0) {
					String s = new StringBuffer(String.valueOf(GameTexts.chatPlayerListTexts[12])).append(dialogField.getString()).toString();
                    // A closed channel sends and echoes nothing.
                    if (flags[tabIndex] == 1) {
						tabTarget.addTextAndScroll(s, colors[tabIndex], autoScroll);
						PacketWriter writer = null;
                        // Channels 0 and 2 are refused below messageCost, like sendPaid does.
                        if (tabIndex != 1 && GameSession.instance.money < messageCost) {
							MainCanvas.showNotice(new StringBuffer(String.valueOf(GameTexts.chatPlayerListTexts[18])).append(messageCost).append(GameTexts.chatPlayerListTexts[19]).toString());
						} else if (tabIndex == 0) {
							GameSession.instance.money -= messageCost;
							writer = NetworkThread.session;
							writer.begin(0, 13, 2);
							showMessageText(s, colors[tabIndex]);
						} else if (tabIndex == 1) {
							writer = NetworkThread.session;
							writer.begin(0, 13, 4);
							showMessageText(s, colors[tabIndex]);
						} else if (tabIndex == 2) {
							GameSession.instance.money -= messageCost;
							writer = NetworkThread.session;
							writer.begin(0, 13, 3);
							showMessageText(s, colors[tabIndex]);
						}
						
						// A refused message began no packet, so nothing is written.
						if (writer != null) {
							NetworkThread.session.writeLong(1L);
							NetworkThread.session.writeUTF(dialogField.getString());
							NetworkThread.session.end();
						}
					}
				} else if (subState == 1) {
					sendChat(Long.parseLong(inputField.getText()), dialogField.getString());
				}

				// Restarts the send delay after any non-blank confirm, even one refused for money.
				idleTicks = 0;
			} else {
				MainCanvas.showNotice(GameTexts.chatPlayerListTexts[27]);
			}
		}

		GameMidlet.instance.display.setCurrent(GameMidlet.instance.canvas);
	}

	public final boolean wasRecentlyShown() {
		// True within 60 closed paints of an incoming private message.
		if (panelTimer < 60) {
			return true;
		}

		return false;
	}

	private final void setPending(byte type, long targetId) {
		// The player's own id never replaces the pending sender.
		if (targetId != GameSession.instance.playerId) {
			pendingType = type;
			pendingId = targetId;
		}

	}

	/**
	 * Bar panel height minus 20 when shown, else 0; at 3 lines the panel is 76 high, giving 56.
	 */
	public final int getBoxOffset() {
		if (this.isBarShown()) {
			return barPanel.height - 20;
		}

		return 0;
	}

	/**
	 * Caps at 5: at 5 nothing changes and no relayout runs.
	 */
	private final void addBarLine() {
		if (this.barLines == 0 || barLines < 5) {
			++barLines;
			this.updateBarLayout();
		}

	}

	/**
	 * Below 2 the count drops to 0 and flags[3] is cleared, hiding the bar; relayout runs every
	 * time.
	 */
	private final void removeBarLine() {
		if (barLines > 1) {
			--barLines;
		} else {
			this.barLines = 0;
			flags[3] = 0;
		}

		this.updateBarLayout();
	}

	private final void updateBarLayout() {
		// Layout grows upward from a fixed bottom edge. At level 3 the height is 51, the bar and
		// frame sit at y 137, and the panel sits at y 132 with height 76. flags[3] always ends up
		// equal to barLines. The listener is told because getBoxOffset changes with the height.
		boxHeight = (short)(barLines * 17);
		barText.setHeight(boxHeight);
		barText.posY = 190 - boxHeight - 2;
		barPanel.setHeight(boxHeight + 25);
		barPanel.posY = 188 - boxHeight - 5;
		barFrame.setHeight(boxHeight);
		barFrame.posY = 190 - boxHeight - 2;
		flags[3] = barLines;
		if (listener != null) {
			listener.updateAnchor();
		}

	}

	public final void itemStateChanged(Item item) {
		// Choosing any channel option clears the ID, which only the private option uses.
		if (item instanceof ChoiceGroup && ((ChoiceGroup)item).getSelectedIndex() != 0) {
			targetIdField.setString("");
		}

	}

	public static short getMenuHeight() {
		// Fixed height of 20.
		return 20;
	}

	/**
	 * Both picker tabs hold the same friendList, so switching tabs reloads it through
	 * refreshPicker or refreshRecent. Columns are image index, name and id, weighted 10, 90 and
	 * 50.
	 */
	private final void buildPicker() {
		friendBox = new LabelPanel(0, 0, GameScreen.screenWidth, GameScreen.screenHeight, "选择玩家");
		friendList = new ListTable(10, 40, 156, 140, 5, new String[]{"IMAGEINDEX", "STRING", "STRING"}, new String[]{" ", "昵称", "ID"});
		friendList.setColumnWeights(new int[]{10, 90, 50});
		friendTabs = new TabMenu(5, 20, GameScreen.screenWidth - 10, GameScreen.screenHeight - 40);
		friendTabs.addTab("好友列表");
		friendTabs.addItem(0, friendList);
		friendTabs.addItem(0, GameTexts.confirmButton);
		friendTabs.addItem(0, GameTexts.backButton);
		friendTabs.addTab("最近发言");
		friendTabs.addItem(1, friendList);
		friendTabs.addItem(1, GameTexts.confirmButton);
		friendTabs.addItem(1, GameTexts.backButton);
		friendBox.addChild(friendTabs);
		this.refreshPicker();
	}

	/**
	 * Flips between tab 0 (friends) and tab 1 (recent) and reloads the shared list for the tab now
	 * shown.
	 */
	private final void toggleTab() {
		int shown = friendTabs.selectedIndex;
		friendTabs.selectTab(1 - shown);
		if (1 - shown == 0) {
			this.refreshPicker();
		} else {
			this.refreshRecent();
		}

	}

	/**
	 * Loads the list from GameSession's friend arrays; rows must stay in ids order, since paint
	 * picks ids[selected].
	 */
	private final void refreshPicker() {
		friendList.setRowLongs(2, GameSession.instance.ids);
		friendList.setRowStrings(1, GameSession.instance.labels);
		friendList.setRowData(0, GameSession.instance.codeNames, "IMAGEINDEX");
	}

	/**
	 * Reverses recentMessages so the newest is row 0, which paint undoes with size minus row minus
	 * 1; e.g. with 3 entries row 0 is element 2. A null list loads empty columns.
	 */
	private final void refreshRecent() {
		ListTable ah1;
        int i;
		long[] ls;
        if (recentMessages != null) {
			int j;
			long[] ls1 = new long[j = recentMessages.size()];
			String[] ss = new String[j];
			String[] ss1 = new String[j];

            for(int i1 = 0; i1 < j; ++i1) {
				ChatMessage k1 = (ChatMessage)recentMessages.elementAt(j - 1 - i1);
				ls1[i1] = k1.senderId;
				ss[i1] = k1.senderName;
				// Image index string chosen by the gender char: 'm' gives 41, any other char 44.
				ss1[i1] = k1.gender == 'm' ? "41" : "44";
			}

			friendList.setRowData(0, ss1, "IMAGEINDEX");
			friendList.setRowStrings(1, ss);
			ah1 = friendList;
			i = 2;
			ls = ls1;
		} else {
			friendList.setRowData(0, new String[0], "IMAGEINDEX");
			friendList.setRowStrings(1, new String[0]);
			ah1 = friendList;
			i = 2;
			ls = new long[0];
		}

		ah1.setRowLongs(i, ls);
	}

	/**
	 * The player's own id is skipped. A partner already listed moves to the end with its stored
	 * entry kept, not the new one. Otherwise the oldest is dropped once 10 are held, so at most 10
	 * remain; e.g. an eleventh partner removes element 0.
	 */
	private final void addRecent(ChatMessage message) {
		if (message.senderId == GameSession.instance.playerId) {
			return;
		}
		if (recentMessages == null) {
			recentMessages = new Vector();
		}

		for(int i = 0; i < recentMessages.size(); ++i) {
			ChatMessage stored;
			if ((stored = (ChatMessage)recentMessages.elementAt(i)).senderId == message.senderId) {
				recentMessages.removeElement(stored);
				recentMessages.addElement(stored);
				return;
			}
		}

		if (recentMessages.size() > 9) {
			recentMessages.removeElementAt(0);
		}

		recentMessages.addElement(message);
	}

	/**
	 * Copies a line to the bar when it is shown and, only while the current screen is 61, to the
	 * HUD with newlines turned into spaces.
	 */
	private final void showMessageText(String text, int color) {
		if (this.isBarShown()) {
			barText.addLines(text, color);
		}

		if (GameScreen.currentScreen() == 61) {
			HudRenderer.showMessage(text.replace('\n', ' '), (byte)1, color, false, false);
		}

	}
}
