/*
 * Runs the game's main canvas: a worker thread ticks about every 135 ms, updating the active
 * screen and repainting, and paint dispatches on the current screen ID from GameScreen to
 * per-screen update, one-time setup and drawing code. During screen 90 it builds the game's
 * singletons and screens one group per frame while a progress bar advances. Over whichever screen
 * is drawn it layers a main menu and a set of modal dialogs (notice, countdown, friend request,
 * confirmation, list, selector), chosen by static GameScreen flags, and it keeps
 * GameSession.suspended set while one is up. A disconnect dialog and logout tear down the session
 * state and rebuild fresh screen objects so play can restart from screen 3.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import vellavik.GameMidlet;

/**
 * The constructor publishes itself in the static instance field, which isTouchScreen and the text
 * box command listener read to reach this canvas.
 */
public final class MainCanvas extends GameScreen implements Runnable {
	/**
	 * run loops only while this field refers to the running thread, so assigning any other value
	 * ends the loop at the next frame check; volatile makes that write visible to the loop thread.
	 */
	private volatile Thread worker;

	public static MainCanvas instance;

	/**
	 * Shared by every screen in the long case lists of updateState, initScreen and paintState; it
	 * is created lazily there, and loadStep and screen 90 use its loadingBar.
	 */
	public Constants scene;

	public CityScreen city;

	/**
	 * Filled from FriendScreen.getInstance() at load step 78 and again in logout; screen 33 paints
	 * through it.
	 */
	public FriendScreen hud;

	/**
	 * Painted on screen 46 when set; hideOverlay and logout null it, logout also resetting it
	 * first.
	 */
	public ItemHandler overlay;

	/**
	 * Set only by menu option 5, together with a move to screen 19 or 9.
	 */
	public static boolean pendingExit;

	public boolean loaded;

	public boolean updateRequired;

	public String latestVersion;

	public String updateUrl;

	/**
	 * Set by the yes button of the update dialog (screen 100): exitApp then opens the download URL
	 * held in updateUrl.
	 */
	public boolean updateAccepted;

	public PetContestScreen contestScreen;

	public TrainingCanvas trainingScene;

	public PetBattleScene battleScene;

	private Object[] inputWidgets;

	public boolean yesSelected;

	public OptionList menu;

	public LabelPanel dialogBox;

	/**
	 * The menu is drawn and takes input only while menuShown is true and menuClosing is false.
	 */
	public static boolean menuShown;

	/**
	 * Menu options 2 to 4 set this while clearing menuShown as they jump to another screen;
	 * isMenuActive still counts that as active.
	 */
	public static boolean menuClosing;

	public Button backButton;

	public Button okButton;

	/**
	 * Frames left on the wait dialog. paintCountdown takes one off per paint and shows countdown /
	 * 10.
	 */
	private static int countdown;

	/**
	 * Panel of the notice dialog from showNotice; paintMessage draws it and scrolls editField
	 * inside it.
	 */
	private static LabelPanel sendDialog;

	private static LabelPanel waitDialog;

	private static ScrollText editField;

	/**
	 * Texts queued by showNotice(s, true). paintNotices shows one per frame, ahead of friend
	 * requests and queued notices.
	 */
	private static Vector pendingMessages = new Vector(10);

	private static Vector pendingNotices = new Vector(10);

	private static Vector pendingDelays = new Vector(10);

	public LabelPanel sysInfoBox;

	public TabMenu sysInfoTabs;

	/**
	 * Text of the friend request dialog, set by showTitledConfirm and cleared by closeInvite;
	 * paintInvite builds inviteBox from it when inviteBox is null.
	 */
	private static String pendingTitle;

	private static LabelPanel inviteBox;

	/**
	 * Shared by the invite and confirm dialogs: whichever of paintInvite or paintConfirm last
	 * built its panel owns these two buttons. Only one of them is painted per frame.
	 */
	private static Button confirmYes;

	private static Button confirmNo;

	private static LabelPanel confirmBox;

	/**
	 * friendMenu, menuList, menuOk and menuCancel are built once by showList and reused by every
	 * later call.
	 */
	private static LabelPanel friendMenu;

	private static ListTable menuList;

	private static Button menuOk;

	private static Button menuCancel;

	/**
	 * listBox and its widgets are rebuilt on every showSelector call.
	 */
	private static LabelPanel listBox;

	private static Button listOk;

	private static Button listCancel;

	private static ScrollText listField;

	/**
	 * Reads the saved settings from the record named setup. A missing or too-short record (under 6
	 * bytes) is replaced by a 6-byte default whose first byte is 65 and whose other bytes are 0,
	 * since a new byte array starts zeroed. Texts must load before setScreen(1), because the first
	 * screen draws them.
	 */
	public MainCanvas(final GameMidlet midlet) {
		super(midlet);
		instance = this;
		Constants.settings = Util.record(true, null, "setup");
		if (Constants.settings == null || Constants.settings.length < 6) {
			Constants.settings = new byte[6];
			Constants.settings[0] = 65;
			Constants.settings[2] = 0;
			Constants.settings[4] = 0;
			Constants.settings[5] = 0;
		}
		GameTexts.loadAllTexts();
		this.setScreen(1);
	}

	/**
	 * Linear search of a fixed set of seven IDs. For example 47 matches at index 1 and returns
	 * true, while 0 matches nothing and returns false.
	 */
	private static boolean isSpecialScreen(final int screen) {
		boolean b = false;
		final byte[] array = {42, 47, 33, 7, 8, 6, 48};
		for (int i = 0; i < array.length; ++i) {
			if (screen == array[i]) {
				b = true;
				break;
			}
		}
		return b;
	}

	// loads one group of resources per frame and reports the progress
	private void loadStep() {
		// Each case's n is the label of the following case (0, 2, 4, 5, 8, 12, 18, 28, 40, 58, 68,
		// 78, 88, 94, 100), so the steps chain through the progress value. Any other value, 100
		// included, hits default and returns without touching the bar.
		int n = 0;
		switch (this.scene.loadingBar.current) {
			case 0: {
				n = 2;
				break;
			}
			case 2: {
				GameSession.getInstance();
				n = 4;
				break;
			}
			case 4: {
				// The four screen objects are built together here; logout later replaces them with
				// fresh instances the same way.
				this.city = new CityScreen();
				this.contestScreen = new PetContestScreen();
				this.trainingScene = new TrainingCanvas();
				this.battleScene = new PetBattleScene();
				n = 5;
				break;
			}
			case 5: {
				SoundManager.getInstance();
				n = 8;
				break;
			}
			case 8: {
				this.scene.changeState(21);
				this.scene.changeState(7);
				n = 12;
				break;
			}
			case 12: {
				this.scene.changeState(8);
				n = 18;
				break;
			}
			case 18: {
				this.scene.changeState(6);
				n = 28;
				break;
			}
			case 28: {
				TradeController.getInstance();
				n = 40;
				break;
			}
			case 40: {
				PetPkController.initCaches();
				n = 58;
				break;
			}
			case 58: {
				ChatScreen.getInstance();
				n = 68;
				break;
			}
			case 68: {
				ResourceTable.getInstance();
				n = 78;
				break;
			}
			case 78: {
				this.hud = FriendScreen.getInstance();
				n = 88;
				break;
			}
			case 88: {
				PlayerList.getInstance();
				n = 94;
				break;
			}
			case 94: {
				HelpNode.init();
				FriendScreen.getInstance();
				FriendScreen.collectGarbage();
				n = 100;
				break;
			}
			default: {
				return;
			}
		}
		this.scene.loadingBar.setProgress(n, 100);
	}

	/**
	 * Starts the loop thread only once; later calls do nothing while worker is set.
	 */
	public final void startLoop() {
		if (this.worker == null) {
			(this.worker = new Thread(this)).start();
		}
	}

	/**
	 * Called once per frame from run, before the repaint. The shared scene is advanced here when
	 * the most recent screen is 1 or 19.
	 */
	private void updateScreens() {
		switch (GameScreen.screenHistory[0]) {
			case 1:
			case 19: {
				if (this.scene != null) {
					this.scene.update();
					break;
				}
				break;
			}
		}
		// Screens 60, 61 and 44 are normally advanced by updateState inside paint. Paint is not
		// called while the canvas is hidden, so they are advanced here instead and keep running in
		// the background.
		if (!this.isShown()) {
			switch (GameScreen.screenHistory[0]) {
				case 60: {
					this.trainingScene.isPaused();
					break;
				}
				case 61: {
					this.battleScene.update();
					break;
				}
				case 44: {
					this.contestScreen.update();
					break;
				}
			}
		}
		// The network receiver is polled every frame, shown or not.
		if (NetworkThread.instance != null) {
			NetworkThread.receiver.update();
		}
	}

	/**
	 * Frame pacing targets 135 ms. If an update plus repaint takes 40 ms, startTime is 40 and the
	 * thread waits 95 ms; at 150 ms it only yields. An exception is printed and the loop goes on
	 * with the next frame.
	 */
	public final void run() {
		final Thread currentThread = Thread.currentThread();
		while (currentThread == this.worker) {
			try {
				final long currentTimeMillis = System.currentTimeMillis();
				this.updateScreens();
				this.repaint();
				this.serviceRepaints();
				super.startTime = System.currentTimeMillis() - currentTimeMillis;
				if (super.startTime < 135L) {
					synchronized (this) {
						this.wait(135L - super.startTime);
					}
				} else {
					Thread.yield();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * All per-frame screen logic runs from here, so it runs only while the canvas is shown. Later
	 * layers are drawn over earlier ones: screen, then notices and dialogs, PK layer, menu,
	 * disconnect dialog, status overlay, and last the trade dialog.
	 */
	public final void paint(final Graphics graphics) {
		try {
			super.paint(graphics);
			// Trade dialog keys are read before anything is drawn, so the dialog sees this frame's
			// keys ahead of the screen below.
			if (TradeController.instance != null && TradeController.instance.dialogOpen) {
				TradeController.instance.handleDialogKeys();
			}
			if (ChatScreen.instance != null) {
				ChatScreen.instance.tick();
			}
			// While the help layer is active it takes the whole frame, and nothing else is updated
			// or drawn.
			if (HelpNode.update()) {
				HelpNode.render(graphics);
				return;
			}
			// Constants.settings[1] indexes LabelPanel.palettes. The default config from the
			// constructor leaves it at 0.
			graphics.setColor(LabelPanel.palettes[Constants.settings[1]][0]);
			graphics.drawRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			// While initialized is set or the menu is open, the key flags are stashed and cleared,
			// so the screen drawn underneath gets no input. They are restored just before the menu
			// or the disconnect dialog reads them.
			if (GameScreen.initialized || (MainCanvas.menuShown && !MainCanvas.menuClosing)) {
				GameScreen.saveFlags();
				GameScreen.clearFlags();
			}
			if (PetPkController.instance != null) {
				PetPkController.initCaches().update();
			}

			if (!GameScreen.initialized) {
				this.updateState();
				// Only the first of these two calls can act. initScreen(byte) clears messageShown
				// on every path, so the second call sees messageShown false and does nothing.
				this.initScreen(GameScreen.currentScreen());
				this.initScreen(GameScreen.currentScreen());
				this.paintState(graphics, GameScreen.currentScreen());
			}
			// Notices and dialogs are drawn after the screen so they cover it. The PK layer is
			// drawn over them.
			if (PetPkController.instance != null) {
				this.paintNotices(graphics);
				PetPkController.initCaches().paint(graphics);
			}
			// Clears whatever input the screen and dialogs left, so later layers see keys only if
			// they restore the saved flags.
			GameScreen.clearFlags();
			if (MainCanvas.menuShown && !MainCanvas.menuClosing) {
				GameScreen.restoreFlags();
				this.handleMenuInput();
				this.paintMenu(graphics);
				// When the most recent screen is 11, 13 or 14, edge bars are drawn instead of the
				// back and OK buttons.
				if (GameScreen.getRecentScreen(0) == 11 || GameScreen.getRecentScreen(0) == 13 || GameScreen.getRecentScreen(0) == 14) {
					UiPainter.drawEdgeBar(graphics, 39, true);
					UiPainter.drawEdgeBar(graphics, 40, false);
				} else {
					this.backButton.paint(graphics);
					this.okButton.paint(graphics);
				}
			}
			// Screen 9 is excluded. Every pending notice, dialog flag and the trade dialog are
			// dropped, so only the disconnect message stays. Screens 18 and up use the panel style
			// (0) and lower IDs the tab style (1); for example screen 24 gives 0 and screen 5
			// gives 1.
			if (GameScreen.initialized && GameScreen.currentScreen() != 9) {
				GameScreen.restoreFlags();
				this.scene.renderState(graphics, (byte) 3);
				clearPendingTitle();
				clearAllNotices();
				resetFlags();
				if (TradeController.instance != null) {
					TradeController.instance.dialogOpen = false;
				}
				this.paintDisconnected(graphics, GameScreen.currentScreen() >= 18 ? 0 : 1);
			}
			// The status overlay is drawn only when the most recent screen is one of 46, 18, 41,
			// 44, 60 or 24.
			if (GameMidlet.instance.canvas != null && StatusOverlay.instance != null) {
				switch (GameScreen.getRecentScreen(0)) {
					case 46:
					case 18:
					case 41:
					case 44: {
						StatusOverlay.paint(graphics);
						break;
					}
					case 60: {
						StatusOverlay.paint(graphics);
						break;
					}
					case 24: {
						StatusOverlay.paint(graphics);
						break;
					}
				}
			}
			if (TradeController.instance != null && TradeController.instance.dialogOpen) {
				TradeController.instance.paintDialog(graphics);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Key state is wiped on both show and hide, so a key held across the change does not fire
	 * afterwards.
	 */
	public final void showNotify() {
		GameMidlet.running = true;
		GameScreen.clearFlags();
		GameScreen.newEvents = 0;
		GameScreen.releasedEvents = 0;
		GameScreen.keyState = 0;
	}

	public final void hideNotify() {
		GameMidlet.running = false;
		GameScreen.clearFlags();
		GameScreen.newEvents = 0;
		GameScreen.releasedEvents = 0;
		GameScreen.keyState = 0;
	}

	/**
	 * Screens in the long list are drawn by the shared scene, which gets the ID as a byte. Screen
	 * 30 and any ID not listed draw nothing.
	 */
	private void paintState(final Graphics graphics, final int screen) {
		switch (screen) {
			case 8:
			case 9:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 19:
			case 20:
			case 21:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 64:
			case 100:
			case 90: {
				this.scene.paint(graphics, (byte) screen);
				break;
			}
			case 10: {
				EggDialog.instance.paint(graphics);
				break;
			}
			case 24: {
				// The city is stepped and its caches refreshed in the paint pass itself, before it
				// is drawn.
				if (this.city != null) {
					this.city.updateScene();
					this.city.initCaches();
					this.city.paintScene(graphics);
					break;
				}
				break;
			}
			case 33: {
				this.hud.paintScreen(graphics, GameMidlet.instance);
				break;
			}
			case 60: {
				this.trainingScene.paintScene(graphics);
				break;
			}
			case 61: {
				this.battleScene.paintScene(graphics);
				break;
			}
			case 44: {
				this.contestScreen.paintScene(graphics);
				break;
			}
			case 41: {
				MailHandler.instance.paint(graphics);
				break;
			}
			case 42: {
				ChatScreen.instance.paint(graphics);
				break;
			}
			case 48: {
				TradeController.instance.paint(graphics);
				break;
			}
			case 47: {
				PlayerList.instance.render(graphics);
				break;
			}
			case 46: {
				if (this.overlay != null) {
					this.overlay.paint(graphics);
					break;
				}
				break;
			}
			case 18: {
				Counter.instance.paintScene(graphics);
				break;
			}
			case 30: {
				break;
			}
		}
	}

	/**
	 * Per-frame input and logic for the current screen, called from paint before initScreen and
	 * paintState.
	 */
	private void updateState() {
		switch (GameScreen.currentScreen()) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 19:
			case 20:
			case 21:
			case 100: {
				if (this.scene == null) {
					this.scene = new Constants();
				}
				this.scene.handleInput();
				break;
			}
			case 10: {
				EggDialog.getInstance().update();
				break;
			}
			case 24: {
				if (this.city != null) {
					this.city.handleInput();
					break;
				}
				break;
			}
			case 33: {
				if (this.hud != null) {
					break;
				}
				break;
			}
			case 60: {
				this.trainingScene.isPaused();
				break;
			}
			case 61: {
				this.battleScene.update();
				break;
			}
			case 44: {
				this.contestScreen.update();
				break;
			}

			// The loading screen creates its bar on first entry, runs one load step per frame, and
			// moves to screen 2 once the bar reports completion.
			case 90: {
				if (this.scene.loadingBar == null) {
					this.scene.changeState(90);
				}
				this.loadStep();
				if (this.scene.loadingBar.isComplete()) {
					GameScreen.setScreen(2);
					break;
				}
				break;
			}
			case 9:
			case 30: {
				break;
			}
			case 46: {
				if (this.overlay != null) {
					break;
				}
				break;
			}
		}
	}

	/**
	 * Runs once after a screen change, while messageShown is set, to initialise the new screen. Screens
	 * in the long list reuse the shared scene and create it if needed.
	 */
	private void initScreen(final byte screen) {
		if (GameScreen.messageShown) {
			if (isSpecialScreen(0)) {
				GameScreen.messageShown = false;
				switch (screen) {
					case 6: {
						this.scene.changeState(GameScreen.currentScreen());
					}
				}
				return;
			}
			switch (screen) {
				case 8:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 16:
				case 17:
				case 19:
				case 20:
				case 21:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 64:
				case 100:
				case 90: {
					if (this.scene == null) {
						this.scene = new Constants();
					}
					this.scene.changeState(GameScreen.currentScreen());
					break;
				}
				case 10: {
					if (EggDialog.instance == null) {
						EggDialog.getInstance();
					}
					EggDialog.getInstance().init();
					break;
				}
				case 24: {
					// The city is rebuilt only when the screen before this one was 10.
					if (GameScreen.getRecentScreen(1) == 10) {
						this.city = new CityScreen();
						this.city.isPaused();
					}
					System.out.println("***************************petCity init");
					break;
				}
				case 9:
				case 30: {
					break;
				}
				case 46: {
					break;
				}
			}
			// The flag is cleared before the scene of the screen just left is released, so this
			// setup runs once per screen change.
			GameScreen.messageShown = false;
			releasePreviousScene(true);
		}
	}

	/**
	 * When release is true, the scene is restored if screenHistory[1] is one of 1 to 8 or 11.
	 */
	private void releasePreviousScene(final boolean release) {
		if (isSpecialScreen(1))
			return;
		if (release) {
			switch (GameScreen.screenHistory[1]) {
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 11:
					this.scene.releaseScreen();
					break;
			}
		}
	}

	/**
	 * inputWidgets holds the panel at [0], two buttons at [1] and [2], and the text at [3]. It is
	 * created here only, so toggleYesNo, scrollPromptUp, scrollPromptDown and paintPrompt need
	 * setPrompt to have run first.
	 */
	public final void setPrompt(final String s, final String text) {
		if (this.inputWidgets == null) {
			this.inputWidgets = FriendScreen.createDialog("", "");
		}
		((LabelPanel) this.inputWidgets[0]).setCaption(s);
		((ScrollText) this.inputWidgets[3]).addText(text);
		((Button) this.inputWidgets[1]).setActive(false);
		((Button) this.inputWidgets[2]).setActive(true);
		this.yesSelected = false;
	}

	/**
	 * Exactly one of the two buttons stays pressed. yesSelected true means button [1] is the
	 * pressed one.
	 */
	public final void toggleYesNo() {
		this.yesSelected = !this.yesSelected;
		if (this.yesSelected) {
			((Button) this.inputWidgets[1]).setActive(true);
			((Button) this.inputWidgets[2]).setActive(false);
		} else {
			((Button) this.inputWidgets[1]).setActive(false);
			((Button) this.inputWidgets[2]).setActive(true);
		}
	}

	public final void scrollPromptUp() {
		((ScrollText) this.inputWidgets[3]).scrollUp();
	}

	public final void scrollPromptDown() {
		((ScrollText) this.inputWidgets[3]).scrollDown();
	}

	public final void paintPrompt(final Graphics graphics) {
		((LabelPanel) this.inputWidgets[0]).paint(graphics);
	}

	/**
	 * The first OptionList is built only to learn its height, then rebuilt centred. On a 176-wide
	 * screen x = (176 - 70) / 2 = 53. The list sits 4 px inside a 70-px panel and is 62 wide,
	 * leaving 4 px on each side. Options 2 to 5 take menu texts 5 to 8.
	 */
	private void buildMenus() {
		final String[] options = new String[6];
		options[0] = GameTexts.getMenuText(49);
		options[1] = "\u91cd\u65b0\u767b\u5f55";
		for (int i = 2; i < options.length; ++i) {
			options[i] = GameTexts.getMenuText(5 + (i - 2));
		}
		this.menu = new OptionList(options, options.length, 4, 4, 62, (byte) 0);
		final int x = (GameScreen.screenWidth - 70) / 2;
		final int y = (GameScreen.screenHeight - this.menu.height - 8) / 2;
		this.menu = new OptionList(options, options.length, 4 + x, 4 + y, 62, (byte) 0);
		(this.dialogBox = new LabelPanel(x, y, 70, this.menu.height + 8)).addChild(this.menu);
		MainCanvas.menuShown = false;
		MainCanvas.menuClosing = false;
		// Back goes at the bottom right and OK at the bottom left, each 30 by 18 with a 1-px
		// margin.
		this.backButton = new Button("\u8fd4\u56de", GameScreen.screenWidth - 30 - 1, GameScreen.screenHeight - 18 - 1, 30, 18);
		this.okButton = new Button("\u786e\u5b9a", 0, GameScreen.screenHeight - 18 - 1, 30, 18);
		String[] options2 = {"\u804a\u5929", "\u73a9\u5bb6\u5217\u8868", "\u4e2a\u4eba\u4fe1\u606f", "\u5e2e\u52a9"};
		new MessageBox("\u529f\u80fd\u83dc\u5355", options2);
	}

	/**
	 * Opening resets the selection to the first option and empties the saved input, so the
	 * restoreFlags call in paint gives no stale key to the menu on its first frame.
	 */
	public final void openMainMenu() {
		if (this.dialogBox == null) {
			this.buildMenus();
		}
		if (!MainCanvas.menuShown) {
			MainCanvas.menuShown = true;
			MainCanvas.menuClosing = false;
			this.menu.selectedIndex = 0;
			GameScreen.clearFlags();
			GameScreen.savedEvents = 0;
			GameScreen.savedPressed = 0;
			GameScreen.savedKeys = 0;
		}
	}

	/**
	 * Returns false while the menu is not active, so no key is taken. Otherwise it returns true
	 * whether or not a key acted. 5120 is 4096 + 1024, the two bits the dialogs below treat as
	 * confirm.
	 */
	private boolean handleMenuInput() {
		if (!MainCanvas.menuShown || MainCanvas.menuClosing) {
			return false;
		}
		if (GameScreen.checkEvent(2048)) {
			MainCanvas.menuShown = false;
			MainCanvas.menuClosing = false;
		} else if (GameScreen.checkEvent(8192)) {
			this.menu.moveUp();
		} else if (GameScreen.checkEvent(16384)) {
			this.menu.moveDown();
		} else if (GameScreen.checkEvent(5120)) {
			int screen;
			switch (this.menu.selectedIndex) {
				case 0: {
					MainCanvas.menuShown = false;
					MainCanvas.menuClosing = false;
					return true;
				}
				case 2: {
					MainCanvas.menuClosing = true;
					MainCanvas.menuShown = false;
					screen = 6;
					break;
				}
				case 3: {
					MainCanvas.menuClosing = true;
					MainCanvas.menuShown = false;
					screen = 7;
					break;
				}
				case 4: {
					MainCanvas.menuClosing = true;
					MainCanvas.menuShown = false;
					screen = 8;
					break;
				}
				// Option 5 ends the session. With a network thread it sends a session message and
				// goes to screen 19; without one it goes to screen 9.
				case 5: {
					MainCanvas.menuShown = false;
					MainCanvas.menuClosing = false;
					MainCanvas.pendingExit = true;
					if (GameSession.instance != null) {
						GameSession.shutdown();
					}
					if (NetworkThread.instance != null) {
						NetworkThread.session.begin(0, 0, 1);
						NetworkThread.session.end();
						screen = 19;
						break;
					}
					screen = 9;
					break;
				}
				// Option 1 also ends the session, but without a network thread it logs out locally
				// and returns to screen 3. It sets Counter.firstVisit and returns early, skipping
				// the common setScreen below.
				case 1: {
					MainCanvas.menuShown = false;
					MainCanvas.menuClosing = false;
					if (GameSession.instance != null) {
						GameSession.shutdown();
					}
					if (NetworkThread.instance != null) {
						NetworkThread.session.begin(0, 0, 1);
						NetworkThread.session.end();
						screen = 19;
					} else {
						this.logout();
						screen = 3;
					}
					GameScreen.setScreen(screen);
					Counter.firstVisit = true;
					return true;
				}
				default: {
					return true;
				}
			}
			GameScreen.setScreen(screen);
		}
		return true;
	}

	public static boolean isMenuActive() {
		return MainCanvas.menuShown || MainCanvas.menuClosing;
	}

	private void paintMenu(final Graphics graphics) {
		if (!MainCanvas.menuShown || MainCanvas.menuClosing) {
			return;
		}
		if (this.dialogBox != null) {
			this.dialogBox.paint(graphics);
		}
	}

	/**
	 * Queued notices and friend requests wait for screens 18 and up, other than 19, and for no
	 * dialog, overlay or session activity.
	 */
	private boolean canShowNotice() {
		return !this.hasPendingInteraction() && GameScreen.currentScreen() >= 18 && GameScreen.currentScreen() != 19 && !this.isBusy();
	}

	/**
	 * Priority order is immediate messages first, then the next queued friend request, then queued
	 * notices. pendingNotices and pendingDelays are parallel vectors and are always added and
	 * removed together.
	 */
	private void paintNotices(final Graphics graphics) {
		if (!this.isBusy()) {
			if (!MainCanvas.pendingMessages.isEmpty()) {
				final String s = (String) MainCanvas.pendingMessages.elementAt(0);
				pendingMessages.removeElementAt(0);
				showNotice(s);
			} else if (this.canShowNotice()) {
				final GameSession session = GameSession.getInstance();
				if (session.dequeue()) {
					session.suspended = true;
					// The request text is the sender's name with its ID in parentheses, followed
					// by a fixed friend text.
					showTitledConfirm(String.valueOf(session.currentName) + "(ID:" + session.nextTime + ")" + GameTexts.getFriendText(56));
				} else {
					if (!pendingNotices.isEmpty()) {
						session.suspended = true;
						showNotice((String) pendingNotices.elementAt(0));
						final long longValue;
						// A positive value stored with the notice is passed to
						// FriendScreen.sendDelete when the notice is shown; zero or less sends
						// nothing.
						if ((longValue = ((Long) pendingDelays.elementAt(0)).longValue()) > 0L) {
							FriendScreen.sendDelete(longValue);
						}
						pendingNotices.removeElementAt(0);
						pendingDelays.removeElementAt(0);
					}
				}
			}
		}
		final GameSession session = GameSession.getInstance();
		// The flags are checked in a fixed order: countdown, message, confirm, invite, selector,
		// list. Only the first one set is drawn each frame, and dialogVisible ends true only when
		// one was drawn.
		GameScreen.dialogVisible = false;
		if (GameScreen.loading) {
			session.suspended = true;
			paintCountdown(graphics);
		} else if (GameScreen.transitioning) {
			session.suspended = true;
			paintMessage(graphics);
		} else if (GameScreen.inputLocked) {
			session.suspended = true;
			paintConfirm(graphics);
		} else if (GameScreen.alertShown) {
			session.suspended = true;
			paintInvite(graphics);
		} else if (GameScreen.listOpen) {
			session.suspended = true;
			paintSelector(graphics);
		} else {
			if (!GameScreen.menuOpen) {
				return;
			}
			session.suspended = true;
			paintList(graphics);
		}
		GameScreen.dialogVisible = true;
	}

	/**
	 * Closes both the list and the selector and resumes the session.
	 */
	public static void closeListDialogs() {
		GameScreen.listOpen = false;
		GameScreen.menuOpen = false;
		GameSession.getInstance().suspended = false;
	}

	public static void showNotice(final String s) {
		showNotice(s, false);
	}

	/**
	 * With queued true the text is only queued for paintNotices. Otherwise it replaces the current
	 * dialog, and it clears loading so it wins over a running countdown.
	 */
	public static void showNotice(final String s, final boolean queued) {
		if (queued) {
			MainCanvas.pendingMessages.addElement(s);
			return;
		}
		ItemHandler.clearDialog();
		final Object[] showInputBox = ItemHandler.createNoticeDialog(GameTexts.getPlayCenterText(16), new StringBuffer(String.valueOf(s)).toString(), true);
		sendDialog = (LabelPanel) showInputBox[0];
		editField = (ScrollText) showInputBox[1];
		GameScreen.transitioning = true;
		GameScreen.loading = false;
		ItemHandler.setSoftKeys(sendDialog, GameTexts.getPlayCenterText(24), " ");
		System.gc();
	}

	/**
	 * Queues a notice with its value for paintNotices. Both vectors grow together so their indices
	 * stay paired.
	 */
	public static void queueNotice(final String s, final long n) {
		pendingNotices.addElement(s);
		pendingDelays.addElement(new Long(n));
	}

	/**
	 * Drops every queued text, the session's own queue and the friend request dialog, and clears
	 * the confirm flag. The loading, transitioning, list and menu flags are left as they are.
	 */
	public static void clearAllNotices() {
		if (GameSession.getInstance() != null) {
			GameSession.getInstance().clearQueue();
			GameSession.getInstance().suspended = false;
		}
		pendingMessages.removeAllElements();
		pendingNotices.removeAllElements();
		pendingDelays.removeAllElements();
		closeInvite();
		GameScreen.inputLocked = false;
	}

	/**
	 * Suspends the session and shows the 600-frame wait dialog with the busy text.
	 */
	public static void showBusy() {
		GameSession.getInstance().suspended = true;
		showTimedNotice(GameTexts.getPlayCenterText(47));
	}

	public static void showTimedNotice(final String s) {
		showTimedDialog(s, 600);
	}

	/**
	 * Ignored while a countdown is already up, so the running one keeps its count. A null text
	 * shows as an empty body. It sets loading and clears transitioning, so paintNotices draws the
	 * countdown and not a message.
	 */
	private static void showTimedDialog(final String s, final int ticks) {
		if (!GameScreen.loading) {
			System.gc();
			ItemHandler.clearDialog();
			countdown = ticks;
			String s2 = s;
			if (s == null) {
				s2 = "";
			}
			final Object[] showList = ItemHandler.createWaitDialog(GameTexts.getPlayCenterText(16), s2, 85, 50);
			waitDialog = (LabelPanel) showList[0];
			ItemHandler.setSoftKeys(waitDialog, GameTexts.getPlayCenterText(24), GameTexts.getPlayCenterText(3));
			GameScreen.loading = true;
			GameScreen.transitioning = false;
		}
		System.gc();
	}

	private static void paintMessage(final Graphics graphics) {
		ItemHandler.paintFrame(graphics, sendDialog);
		if (editField != null) {
			// Up and down keys scroll the message text while the notice is open.
			if (GameScreen.isEventSet(8192)) {
				editField.scrollUp();
			} else if (GameScreen.isEventSet(16384)) {
				editField.scrollDown();
			}
		}
		// Either confirm bit closes the notice. All flags are cleared so the same key does not
		// also act on the screen below.
		if (GameScreen.isEventSet(4096) || GameScreen.isEventSet(1024)) {
			GameSession.getInstance().suspended = false;
			GameScreen.transitioning = false;
			GameScreen.clearFlags();
		}
	}

	private static void paintCountdown(final Graphics graphics) {
		// The frame is drawn with text colour 0x777777, then the colour is set back to white,
		// 0xFFFFFF.
		ItemHandler.setTextColor(7829367);
		ItemHandler.paintFrame(graphics, waitDialog);
		ItemHandler.setTextColor(16777215);
		// When the count runs out, the timeout notice replaces the countdown, because showNotice
		// clears loading.
		if (countdown <= 0) {
			GameSession.getInstance().suspended = false;
			showNotice(GameTexts.getPlayCenterText(49));
			return;
		}
		// Starting from 600, the first frame decrements to 599 and shows 59; counts 9 to 0 show 0.
		// Anchor 17 is HCENTER | TOP, so the text is centred 62 px below the panel top, or below
		// 47 when there is no panel.
		final int top = waitDialog != null ? waitDialog.posY : 47;
		countdown--;
		UiPainter.drawText(graphics, String.valueOf(GameTexts.getPlayCenterText(48)) + countdown / 10, GameScreen.screenWidth / 2, top + 62, 16777215, 0, 17);
	}

	/**
	 * The dialog is built on its first call and only reacts to OK on later frames. OK clears
	 * initialized, logs out and returns to screen 3.
	 */
	private void paintDisconnected(final Graphics graphics, final int n) {
		if (n == 0) {
			if (this.sysInfoBox == null) {
				final int x = (GameScreen.screenWidth - 150) / 2;
				// On a 176 by 208 screen the panel lands at x = 13, y = (208 - 120) / 2 - 10 = 34.
				// The 28-wide button at x + 61 is centred, since 61 + 28 + 61 = 150, and it sits 5
				// px above the bottom edge.
				final int y = (GameScreen.screenHeight - 120) / 2 - 10;
				this.sysInfoBox = new LabelPanel(x, y, 150, 120, "\u7cfb\u7edf\u4fe1\u606f");
				final ScrollText messageText = new ScrollText(x + 5, y + 24, 140, 67, 1, false, (byte) 5, "");
				final Button dismissButton = new Button((byte) 0, x + 61, y + 120 - 5 - 20, 28, 20);
				this.sysInfoBox.addChild(messageText);
				this.sysInfoBox.addChild(dismissButton);
				messageText.addText("\u8fde\u63a5\u5931\u8d25\uff0c\u60a8\u5df2\u7ecf\u4e0e\u670d\u52a1\u5668\u65ad\u5f00\u8fde\u63a5\uff01");
				dismissButton.setActive(true);
				WidgetGroup.current = dismissButton;
			} else if (GameScreen.isEventSet(4096)) {
				GameScreen.initialized = false;
				this.logout();
				GameScreen.setScreen(3);
				// logout() drops sysInfoBox, so there is nothing left to paint
				return;
			}
			this.sysInfoBox.paint(graphics);
		} else {
			// The tab style uses fixed coordinates. logout does not null sysInfoTabs, so the same
			// instance is reused on the next disconnect, and it is still painted on the frame OK
			// is pressed.
			if (this.sysInfoTabs == null) {
				(this.sysInfoTabs = new TabMenu(13, 32, 150, 96)).addTab("\u7cfb\u7edf\u4fe1\u606f");
				final ScrollText scrollText = new ScrollText(21, 57, 134, 50, 1, false, (byte) 5, "");
				scrollText.addText("\u8fde\u63a5\u5931\u8d25\uff0c\u60a8\u5df2\u7ecf\u4e0e\u670d\u52a1\u5668\u65ad\u5f00\u8fde\u63a5\uff01");
				final Button button = new Button((byte) 0, 74, 104, 28, 20);
				this.sysInfoTabs.addChild(scrollText);
				this.sysInfoTabs.addChild(button);
				button.style = 0;
				button.setActive(true);
				WidgetGroup.current = button;
			} else if (GameScreen.isEventSet(4096)) {
				GameScreen.initialized = false;
				this.logout();
				GameScreen.setScreen(3);
			}
			this.sysInfoTabs.paint(graphics);
		}
	}

	/**
	 * Ends the countdown dialog and resumes the session; the pending title itself is not touched.
	 */
	public static void clearPendingTitle() {
		GameScreen.loading = false;
		GameSession.getInstance().suspended = false;
	}

	/**
	 * The selector and list flags are not counted here.
	 */
	public static boolean isDialogShowing() {
		return GameScreen.loading || GameScreen.transitioning || GameScreen.alertShown || GameScreen.inputLocked;
	}

	/**
	 * True when the menu, any modal dialog, session suspension, the trade dialog, an active PK
	 * layer or a Counter dialog is in progress.
	 */
	public static boolean isBusy() {
		return MainCanvas.menuShown || GameScreen.transitioning || GameScreen.alertShown || GameScreen.inputLocked || GameSession.getInstance().suspended || (TradeController.instance != null && TradeController.instance.dialogOpen) || PetPkController.initCaches().isActive() || (Counter.instance != null && Counter.instance.isDialogActive());
	}

	/**
	 * Clears all dialogs first, then stops the network worker and drops the session, mail, chat,
	 * player list and overlay singletons. It then recreates fresh screen objects and singletons so
	 * the next login starts from a clean state.
	 */
	public final void logout() {
		clearAllNotices();
		resetFlags();
		System.out.println("logout");
		StatusOverlay.reset();
		if (NetworkThread.instance != null) {
			NetworkThread.instance.stopWorker();
		}
		GameSession.instance = null;
		Counter.instance = null;
		if (this.overlay != null) {
			this.overlay.reset();
			this.overlay = null;
		}
		SessionCache.reset();
		this.hud = null;
		this.sysInfoBox = null;
		MailHandler.instance = null;
		ChatScreen.instance = null;
		PlayerList.instance = null;
		this.city = new CityScreen();
		this.contestScreen = new PetContestScreen();
		this.trainingScene = new TrainingCanvas();
		this.battleScene = new PetBattleScene();
		GameSession.getInstance();
		ResourceTable.getInstance();
		ChatScreen.getInstance();
		PlayerList.getInstance();
		this.hud = FriendScreen.getInstance();
	}

	private static void paintInvite(final Graphics graphics) {
		final GameSession s = GameSession.getInstance();
		s.suspended = true;
		// A request whose ID is not positive is closed without showing anything.
		if (s.nextTime <= 0L) {
			closeInvite();
			GameSession.getInstance().suspended = false;
			return;
		}
		if (MainCanvas.inviteBox == null) {
			final Object[] showDialog = FriendScreen.createDialog(GameTexts.getPlayCenterText(16), MainCanvas.pendingTitle);
			MainCanvas.inviteBox = (LabelPanel) showDialog[0];
			MainCanvas.confirmYes = (Button) showDialog[1];
			MainCanvas.confirmNo = (Button) showDialog[2];
		}
		ItemHandler.paintFrame(graphics, MainCanvas.inviteBox);
		// Left or right swaps which button is active; the two always hold opposite states.
		if (GameScreen.isEventSet(32768) || GameScreen.isEventSet(4194304)) {
			MainCanvas.confirmYes.setActive(!MainCanvas.confirmYes.active);
			MainCanvas.confirmNo.setActive(!MainCanvas.confirmNo.active);
			return;
		}
		if (GameScreen.isEventSet(4096) || GameScreen.isEventSet(1024)) {
			// Yes sends request code 8 for the sender's ID. If that player is not already a
			// friend, inputLocked is set so paintConfirm shows on a later frame. No sends code 9.
			if (MainCanvas.confirmYes.active) {
				FriendScreen.getInstance().sendRequest(8, s.nextTime);
				if (!FriendScreen.isFriend(s.nextTime)) {
					GameScreen.inputLocked = true;
				}
			} else {
				FriendScreen.getInstance().sendRequest(9, s.nextTime);
				s.suspended = false;
			}
			closeInvite();
			ItemHandler.clearDialog();
			return;
		}
		// Back also answers with code 9.
		if (GameScreen.isEventSet(2048)) {
			FriendScreen.getInstance().sendRequest(9, s.nextTime);
			closeInvite();
			GameSession.getInstance().suspended = false;
			return;
		}
	}

	private static void paintConfirm(final Graphics graphics) {
		final GameSession s = GameSession.getInstance();
		s.suspended = true;
		if (MainCanvas.confirmBox == null) {
			// Built once from the current name and ID. It is nulled after a confirm, so the next
			// confirm dialog is rebuilt with fresh values.
			final Object[] showDialog = FriendScreen.createDialog(GameTexts.getPlayCenterText(16), String.valueOf(GameTexts.getMissionText(23)) + "\n" + s.currentName + "(" + s.nextTime + ")\n" + GameTexts.getMissionText(24));
			MainCanvas.confirmBox = (LabelPanel) showDialog[0];
			MainCanvas.confirmYes = (Button) showDialog[1];
			MainCanvas.confirmNo = (Button) showDialog[2];
		}
		ItemHandler.paintFrame(graphics, MainCanvas.confirmBox);
		if (GameScreen.isEventSet(32768) || GameScreen.isEventSet(4194304)) {
			MainCanvas.confirmYes.setActive(!MainCanvas.confirmYes.active);
			MainCanvas.confirmNo.setActive(!MainCanvas.confirmNo.active);
			return;
		}
		if (GameScreen.isEventSet(4096) || GameScreen.isEventSet(1024)) {
			if (MainCanvas.confirmYes.active) {
				// Yes starts the busy countdown and sends request code 1 for the ID.
				showBusy();
				FriendScreen.getInstance().sendRequest(1, s.nextTime);
			}
			s.suspended = false;
			GameScreen.inputLocked = false;
			MainCanvas.confirmBox = null;
			ItemHandler.clearDialog();
			return;
		}
		if (GameScreen.isEventSet(2048)) {
			GameScreen.inputLocked = false;
			GameSession.getInstance().suspended = false;
			ItemHandler.clearDialog();
		}
	}

	/**
	 * A null text is ignored. inviteBox is nulled so paintInvite rebuilds the dialog around the
	 * new title.
	 */
	private static void showTitledConfirm(final String s) {
		if (s == null) {
			return;
		}
		MainCanvas.inviteBox = null;
		MainCanvas.pendingTitle = s;
		ItemHandler.clearDialog();
		GameScreen.alertShown = true;
	}

	/**
	 * True while the session is suspended, an overlay is active, or the session reports it can
	 * continue.
	 */
	private boolean hasPendingInteraction() {
		return GameSession.getInstance().suspended || (this.overlay != null && this.overlay.active) || GameSession.getInstance().canContinue();
	}

	private static void closeInvite() {
		MainCanvas.inviteBox = null;
		MainCanvas.pendingTitle = null;
		GameScreen.alertShown = false;
		if (GameSession.getInstance() != null) {
			GameSession.getInstance().suspended = false;
		}
	}

	/**
	 * Each call clears the old rows, fills column 0 with the given strings, and starts with OK
	 * active.
	 */
	public static void showList(final String[] array) {
		if (MainCanvas.friendMenu == null) {
			final Object[] showList = FriendScreen.createYesNoDialog();
			MainCanvas.friendMenu = (LabelPanel) showList[0];
			MainCanvas.menuList = (ListTable) showList[1];
			MainCanvas.menuOk = (Button) showList[2];
			MainCanvas.menuCancel = (Button) showList[3];
			MainCanvas.friendMenu.setCaption(GameTexts.getMissionText(17));
			MainCanvas.menuOk.setLabel(GameTexts.getMissionText(18));
			MainCanvas.menuCancel.setLabel(GameTexts.getPlayCenterText(3));
		}
		MainCanvas.menuOk.setActive(true);
		MainCanvas.menuCancel.setActive(false);
		MainCanvas.menuList.reset();
		MainCanvas.menuList.setRowStrings(0, array);
		MainCanvas.menuList.selectedColumn = 0;
		GameScreen.menuOpen = true;
	}

	/**
	 * The column is forced to 0 on every frame. Confirm with OK active requests the task whose
	 * name is at the selected row, only when the row indexes into TaskManager.allNames; an
	 * out-of-range row does nothing.
	 */
	private static void paintList(final Graphics graphics) {
		MainCanvas.menuList.selectedColumn = 0;
		final GameSession s = GameSession.getInstance();
		s.suspended = true;
		ItemHandler.paintFrame(graphics, MainCanvas.friendMenu);
		if (GameScreen.isEventSet(2048)) {
			s.suspended = false;
			GameScreen.menuOpen = false;
			return;
		}
		if (GameScreen.isEventSet(4096) || GameScreen.isEventSet(1024)) {
			if (!MainCanvas.menuOk.active) {
				s.suspended = false;
				GameScreen.menuOpen = false;
				return;
			}
			final int selectedRow = MainCanvas.menuList.selectedRow;
			if (TaskManager.allNames != null && selectedRow >= 0 && selectedRow < TaskManager.allNames.length) {
				s.suspended = false;
				final String s2 = TaskManager.allNames[selectedRow];
				TaskManager.requestByName(s2);
			}
			return;
		} else {
			if (GameScreen.isEventSet(8192)) {
				MainCanvas.menuList.moveUp();
				return;
			}
			if (GameScreen.isEventSet(16384)) {
				MainCanvas.menuList.moveDown();
				return;
			}
			if (GameScreen.isEventSet(32768) || GameScreen.isEventSet(4194304)) {
				MainCanvas.menuOk.setActive(!MainCanvas.menuOk.active);
				MainCanvas.menuCancel.setActive(!MainCanvas.menuCancel.active);
				return;
			}
		}
	}

	/**
	 * The prompt text s is laid out in listField, and OK starts active.
	 */
	public static void showSelector(final String s) {
		final Object[] showInputList = FriendScreen.createPromptDialog(s);
		MainCanvas.listBox = (LabelPanel) showInputList[0];
		MainCanvas.listOk = (Button) showInputList[1];
		MainCanvas.listCancel = (Button) showInputList[2];
		MainCanvas.listField = (ScrollText) showInputList[3];
		MainCanvas.listBox.setCaption(GameTexts.getMissionText(19));
		GameScreen.listOpen = true;
		MainCanvas.listOk.setLabel(GameTexts.getMissionText(20));
		MainCanvas.listCancel.setLabel(GameTexts.getPlayCenterText(3));
		MainCanvas.listOk.setActive(true);
		MainCanvas.listCancel.setActive(false);
	}

	private static void paintSelector(final Graphics graphics) {
		final GameSession s = GameSession.getInstance();
		s.suspended = true;
		ItemHandler.paintFrame(graphics, MainCanvas.listBox);
		if (GameScreen.isEventSet(2048)) {
			GameScreen.listOpen = false;
			return;
		}
		if (GameScreen.isEventSet(1024) || GameScreen.isEventSet(4096)) {
			if (!MainCanvas.listOk.active) {
				GameScreen.listOpen = false;
				return;
			}
			// The claimed task is looked up by the name in the selected row of menuList. A
			// negative ID from findIdByName sends nothing and leaves the session suspended.
			final int selectedRow = MainCanvas.menuList.selectedRow;
			final String text = (String) MainCanvas.menuList.getCell(selectedRow, 0);
			final int idByName;
			if ((idByName = TaskManager.findIdByName(text)) >= 0) {
				showBusy();
				TaskManager.sendClaim(idByName);
				s.suspended = false;
			}
			return;
		} else {
			if (GameScreen.isEventSet(8192)) {
				MainCanvas.listField.scrollUp();
				return;
			}
			if (GameScreen.isEventSet(16384)) {
				MainCanvas.listField.scrollDown();
				return;
			}
			if (GameScreen.isEventSet(32768) || GameScreen.isEventSet(4194304)) {
				MainCanvas.listOk.setActive(!MainCanvas.listOk.active);
				MainCanvas.listCancel.setActive(!MainCanvas.listCancel.active);
				return;
			}
		}
	}

	/**
	 * Returns true and clears all flags when event 1024 is set, so the key is used once.
	 */
	public static boolean consumeBack() {
		if (GameScreen.checkEvent(1024)) {
			GameScreen.clearFlags();
			return true;
		}
		return false;
	}

	/**
	 * Needs a constructed canvas, because it reads the static instance.
	 */
	public static boolean isTouchScreen() {
		return instance.hasPointerEvents();
	}

	/**
	 * Drops the overlay of the current place. The screen changes when the server confirms that
	 * the player left (ItemHandler.reset sends the request).
	 */
	public final void hideOverlay() {
		this.overlay = null;
	}

	/**
	 * Opens a native text box on the focused text field. OK copies the text back into the field;
	 * both commands return to the canvas.
	 */
	public final void editFocusedField() {
		if (!(WidgetGroup.current instanceof TextInputField)) {
			return;
		}
		final TextInputField field = (TextInputField) WidgetGroup.current;
		// The native text box starts with the field's text and accepts at most 16 characters of
		// any kind.
		final TextBox box = new TextBox("", field.text, 16, TextField.ANY);
		box.addCommand(new Command(GameTexts.getMenuText(38), Command.OK, 1));
		box.addCommand(new Command(GameTexts.getMenuText(39), Command.BACK, 1));
		box.setCommandListener(new CommandListener() {
			public void commandAction(final Command c, final Displayable d) {
				// Only OK writes the text back and reactivates the field; Back leaves the field
				// unchanged.
				if (c.getCommandType() == Command.OK) {
					field.text = box.getString();
					field.setActive(true);
				}
				GameMidlet.instance.display.setCurrent(MainCanvas.instance);
			}
		});
		GameMidlet.instance.display.setCurrent(box);
	}

	/**
	 * Clears every dialog flag at once but, unlike clearAllNotices, leaves the queues and session
	 * suspension untouched.
	 */
	public static void resetFlags() {
		GameScreen.dialogVisible = false;
		GameScreen.loading = false;
		GameScreen.transitioning = false;
		GameScreen.alertShown = false;
		GameScreen.inputLocked = false;
		GameScreen.menuOpen = false;
		GameScreen.listOpen = false;
		GameScreen.menuOpen = false;
		GameScreen.listOpen = false;
	}
}
