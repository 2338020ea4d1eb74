/*
 * Shows the player's mailbox as a two-tab table and handles opening and deleting mail. The static
 * flags showingList and viewingDetail decide what paint draws: the table, the detail view of one
 * mail, or listView. Input is read inside paint. When no menu is open, handleKeys moves through
 * the table; otherwise a delete menu and then a yes/no prompt from MainCanvas take the input.
 * Opening or deleting a mail sends a request through NetworkThread.session (begin, write, end),
 * then changes GameSession's mailBox, and refreshList rebuilds the table columns from that
 * mailBox.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MailListPanel {

	/**
	 * Offset into GameTexts.homeTexts for this panel's strings; entries +0, +1, +28, +29 and +45
	 * are read.
	 */
	private short textBase;
	private String[] attachmentLabels = new String[] { "附件", "邮件主题" };
	public static boolean showingList;
	public static boolean viewingDetail;
	public static byte selectedIndex;
	/**
	 * True while the yes/no delete prompt is shown; paintList then routes input to the prompt
	 * instead of the table.
	 */
	private boolean deletePending;
	/**
	 * True while popupMenu is open; it is set only when the mailbox has at least one mail.
	 */
	public boolean menuRequested;
	public MailScreen listView;
	public MailScreen detailView;
	private TabMenu listFrame;
	private LabelPanel rootFrame;
	private ListTable mailList;
	private MessageBox popupMenu;

	/**
	 * Only the false branch clears viewingDetail; with hideList true, paint draws listView, a
	 * MailScreen built with no mail.
	 */
	public MailListPanel(boolean hideList) {
		this.textBase = GameTexts.getCountOffset((byte) 6);
		selectedIndex = 0;
		this.listView = null;
		this.listView = new MailScreen((Mail) null);
		this.buildUi();
		if (hideList) {
			showingList = false;
		} else {
			showingList = true;
			viewingDetail = false;
		}

	}

	private void buildUi() {
		// The 176x30 root frame wraps a full-screen TabMenu. The table's column weights 25+25+116
		// add up to its width of 166.
		this.rootFrame = new LabelPanel(0, 0, 176, 30);
		this.listFrame = new TabMenu(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		this.listFrame.addTab(GameTexts.homeTexts[this.textBase + 0]);
		this.listFrame.addTab(GameTexts.homeTexts[this.textBase + 1]);
		this.mailList = new ListTable(5, 20, 166, 167, 9, new String[] { "IMAGEINDEX", "IMAGEINDEX", "STRING" },
				new String[] { "", this.attachmentLabels[0], this.attachmentLabels[1] });
		this.mailList.setColumnWeights(new int[] { 25, 25, 116 });
		this.listFrame.addChild(this.mailList);
		this.listFrame.addChild(GameTexts.confirmButton);
		this.listFrame.addChild(GameTexts.backButton);
		this.rootFrame.addChild(this.listFrame);
		this.refreshList();
	}

	/**
	 * When showingList is true and viewingDetail is true, the detailView built by handleKeys is
	 * drawn instead of the table.
	 */
	public final void paint(Graphics g) {
		MailScreen view;
		if (showingList) {
			if (!viewingDetail) {
				this.paintList(g);
				return;
			}

			view = this.detailView;
		} else {
			view = this.listView;
		}

		view.paint(g);
	}

	private void paintList(Graphics g) {
		this.rootFrame.paint(g);
		if (!this.deletePending) {
			if (this.menuRequested) {
				this.popupMenu.handleInput();
				if (GameScreen.checkEvent(4096) || MainCanvas.consumeBack()) {
					// Option 0 of the popup is single delete; any other option deletes all mail.
					if (this.popupMenu.getSelected() == 0) {
						if (GameSession.instance.mailBox.count() > 0) {
							Mail mail;
							// Uses the same test as refreshList's attachment column, so only rows
							// without an attachment icon can be deleted one at a time; other rows
							// get notice +45.
							if ((mail = (Mail) GameSession.instance.mailBox.get(selectedIndex))
									.adjunctType == 0 && mail.moneyFlag != -1 && mail.moneyFlag != 1) {
								this.deletePending = true;
								MainCanvas.instance.setPrompt(GameTexts.homeTexts[this.textBase + 28],
										GameTexts.homeTexts[this.textBase + 29]);
							} else {
								MainCanvas.showNotice(GameTexts.homeTexts[this.textBase + 45]);
							}
						}
					} else {
						this.deletePending = true;
						MainCanvas.instance.setPrompt(GameTexts.homeTexts[this.textBase + 28], "确认删除所有不带附件的邮件?");
					}
				} else if (GameScreen.checkEvent(2048)) {
					this.menuRequested = false;
				}

				this.popupMenu.paint(g);
			} else {
				this.handleKeys();
			}

			g.setColor(16777215);
			g.drawString("1,3键切换,C键删除", GameScreen.screenWidth / 2, GameScreen.screenHeight - 16, 17);
		} else {
			// While the confirm prompt is up, 4096 or 1024 closes it. Mail is deleted only if
			// yesSelected is set at that moment.
			if (!GameScreen.checkEvent(4096) && !GameScreen.checkEvent(1024)) {
				// Events 32768 and 4194304 move the yes/no selection, and 2048 closes the prompt
				// without deleting.
				if (GameScreen.checkEvent(32768) || GameScreen.checkEvent(4194304)) {
					MainCanvas.instance.toggleYesNo();
				} else if (GameScreen.checkEvent(2048)) {
					this.deletePending = false;
				}
			} else {
				if (MainCanvas.instance.yesSelected) {
					Mail mail;
					int index;
					if (this.popupMenu.getSelected() != 0) {
						// delete every mail that carries no attachment
						for (index = GameSession.instance.mailBox.items.size() - 1; index >= 0; --index) {
							if ((mail = (Mail) GameSession.instance.mailBox.items.elementAt(index))
									.isEmpty()) {
								// Each deleted mail gets its own request carrying its mailId, sent
								// before the local removal.
								NetworkThread.session.begin(0, 5, 3);
								NetworkThread.session.writeLong(mail.mailId);
								NetworkThread.session.end();
								GameSession.instance.mailBox.remove(index);
							}
						}
					} else {
						NetworkThread.session.begin(0, 5, 3);
						NetworkThread.session
								.writeLong(((Mail) GameSession.instance.mailBox.get(selectedIndex)).mailId);
						NetworkThread.session.end();
						GameSession.instance.mailBox.remove(selectedIndex);
					}

					this.menuRequested = false;
					this.refreshList();
				}

				// Cleared on both yes and no, so the prompt closes either way.
				this.deletePending = false;
			}
		}

		// Drawn after the table so the prompt overlays it, using the state left by this frame's
		// input.
		if (this.deletePending) {
			MainCanvas.instance.paintPrompt(g);
		}

	}

	private void handleKeys() {
		// Wrap-around: with 5 rows, event 8192 on row 0 selects row 4, and event 16384 on row 4
		// selects row 0.
		if (this.mailList.getRowCount() > 0) {
			if (this.mailList.selectedRow == 0 && GameScreen.checkEvent(8192)) {
				this.mailList.setSelectedRow(this.mailList.getRowCount() - 1);
			} else if (this.mailList.selectedRow == this.mailList.getRowCount() - 1 && GameScreen.checkEvent(16384)) {
				this.mailList.setSelectedRow(0);
			} else {
				this.mailList.handleKeys();
			}
		}

		selectedIndex = (byte) this.mailList.selectedRow;
		// Events 2 and 8 flip showingList and give listView a fresh MailScreen with no mail.
		if (!GameScreen.checkEvent(2) && !GameScreen.checkEvent(8)) {
			if (!GameScreen.checkEvent(4096) && !MainCanvas.consumeBack()) {
				if (GameScreen.checkEvent(2048)) {
					if (viewingDetail) {
						viewingDetail = false;
					}

					// Event 2048 drops the detail flag and asks Counter to go to pending state 0.
					Counter.instance.setPendingState((byte) 0);
				} else if (GameScreen.checkEvent(33554432)) {
					if (GameSession.instance.mailBox.count() > 0) {
						this.popupMenu = new MessageBox("删除菜单", new String[] { "单个删除", "全部删除" });
						this.menuRequested = true;
					}
				}
			} else if (selectedIndex < GameSession.instance.mailBox.count()
					&& GameSession.instance.mailBox.get(selectedIndex) != null) {
				// Opening sends request (0,5,2) with the mailId and sets readFlag to 1 locally, so
				// the refresh below turns the read icon from 5 to 2.
				NetworkThread.session.begin(0, 5, 2);
				NetworkThread.session.writeLong(((Mail) GameSession.instance.mailBox.get(selectedIndex)).mailId);
				NetworkThread.session.end();
				this.detailView = new MailScreen((Mail) GameSession.instance.mailBox.get(selectedIndex));
				((Mail) GameSession.instance.mailBox.get(selectedIndex)).readFlag = 1;
				viewingDetail = true;
				this.refreshList();
			}
		} else {
			showingList = !showingList;
			this.listView = null;
			this.listView = new MailScreen((Mail) null);
		}

	}

	public final void refreshList() {
		// Builds four parallel arrays, one entry per mail. A mail with a senderId under 1000 gets
		// row color 16711680, all others 0. An empty mailbox yields zero-length arrays, which
		// empty the table.
		int size = GameSession.instance.mailBox.items.size();
		String[] readIcons = new String[size];
		String[] attachmentIcons = new String[size];
		String[] titles = new String[size];
		int[] colors = new int[size];
		if (size > 0) {
			for (int index = 0; index < size; ++index) {
				Mail mail = (Mail) GameSession.instance.mailBox.get(index);
				readIcons[index] = String.valueOf(mail.readFlag == 1 ? 2 : 5);
				attachmentIcons[index] = mail.adjunctType == 0 && mail.moneyFlag != -1 && mail.moneyFlag != 1 ? null
						: String.valueOf(36);
				titles[index] = mail.title;
				colors[index] = mail.senderId < 1000L ? 16711680 : 0;
			}
		}

		this.mailList.setRowData(0, readIcons, "IMAGEINDEX");
		this.mailList.setRowData(1, attachmentIcons, "IMAGEINDEX");
		this.mailList.setRowStrings(2, titles);
		this.mailList.rowColors = colors;
	}
}
