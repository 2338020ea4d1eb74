/*
 * Runs a two-sided trade screen made of three parts: a main panel with two five-slot rows and an
 * amount field, an offer screen for picking one of two pets or a bag item, and a timed request
 * dialog. Items picked on the offer screen are taken out of GameSession and recorded in slotStates
 * and pendingItems, and returnPendingItem or returnAllItems put them back; entries read from
 * case-8 packets go to myItems. paint handles input and drawing for the screens, while paintDialog
 * and handleDialogKeys do the same for the dialog. Outgoing messages are written through
 * NetworkThread.session between begin and end, and handlePacket reacts to incoming ids 6 to 10.
 * One instance is reached through getInstance, and resetAfterTrade replaces it with a fresh one.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TradeController
{

	/**
	 * Notices and button labels picked by index: [2] labels rejectButton and stopButton at build
	 * time, [7] and [8] label the two buttons of a type-3 dialog, [6] and [9] relabel rejectButton
	 * for types 2, 5 and 6, and [0], [1], [3], [4], [5], [10] and [11] are shown through
	 * MainCanvas.showNotice.
	 */
	private String[] messages;

	/**
	 * Filled only by readOfferState from case-8 packets and drawn in selfSlots; in confirmAction
	 * an Item2 entry opens PetSkillPanel and any other entry is cast to Pet for PetInfoScreen.
	 */
	private Attachment[] myItems;

	/**
	 * Items removed from the bag or pet list by handleBagInput, one per slot, drawn in
	 * partnerSlots; slotStates at the same index records where each came from so it can be put
	 * back.
	 */
	private Attachment[] pendingItems;

	private PetSkillPanel skillPanel;

	private PetInfoScreen itemDetail;

	// per offer slot: [0] source (0 none, 1 bag item, 2 pet), [1] index in that source
	private byte[][] slotStates;

	/**
	 * Row with focus on the main panel: 0 the selfSlots row, 1 the partnerSlots row, 2 the amount
	 * field and amountOkButton; it starts at 1.
	 */
	private byte focusArea;

	/**
	 * Both cursors stay in 0..4 and wrap at either end; moving between rows copies one cursor into
	 * the other, so the column is kept.
	 */
	private byte selfCursor;

	/**
	 * Also selects the staged slot that handleBagInput writes to and that returnPendingItem
	 * empties.
	 */
	private byte partnerCursor;

	/**
	 * Pet column on the offer screen, 0 or 1, used directly as the pet index for getPet and
	 * removePet.
	 */
	private byte offerIndex;

	private byte bagIndex;

	/**
	 * First bag position in the five-slot window, 0..15, so bagPage + bagIndex covers bag
	 * positions 0..19; the window moves one position per step, not five.
	 */
	private byte bagPage;

	/**
	 * While set, paint draws only skillPanel and waits for event 2048 to close it.
	 */
	private boolean progressShown;

	/**
	 * While set, paint draws only itemDetail; case 10 and resetSession clear it.
	 */
	public boolean detailShown;

	/**
	 * Set while amountInput takes text; confirm and back events do nothing on the main panel while
	 * it is set.
	 */
	private boolean editingAmount;

	/**
	 * Chooses between the main panel and the static tradeScreen in paint.
	 */
	private boolean inOfferScreen;

	/**
	 * True when the offer-screen cursor is on the two pet slots, false when it is on the bag row.
	 */
	private boolean offerSide;

	/**
	 * Set only by sendLockTrade; once set, the offer screen and amount editing stay closed and a
	 * confirm in the amount area can send the final confirmation.
	 */
	private boolean selfLocked;

	/**
	 * Set by readOfferState when a case-8 packet arrives; confirmAction sends the confirmation
	 * only when this and selfLocked are both set.
	 */
	private boolean partnerLocked;

	/**
	 * Set when a request is refused or cancelled; a later case-10 result of 0 then shows no
	 * notice.
	 */
	private boolean failed;

	/**
	 * Screen id saved before switching to screen 48 and restored by resetSession; being static, it
	 * is set back to 0 whenever a new instance is built.
	 */
	private static byte savedKeyState;

	/**
	 * Set by case 6 or setTransactionId; case-7 packets carrying another id are ignored.
	 */
	private static long transactionId;

	/**
	 * Advanced only by paintDialog; comparing it with frameMark tells whether any dialog frame has
	 * run since the last case-6 request.
	 */
	private static int frameCounter;

	private int frameMark;

	private int heartbeatCounter;

	/**
	 * Built on the first openRequestDialog and reused after that; the buttons it holds are swapped
	 * for each dialog type.
	 */
	private LabelPanel offerDialog;

	private ScrollText messageLabel;

	public boolean dialogOpen;

	/**
	 * Counts paintDialog calls against dialogTimeout; reaching the limit cancels the trade.
	 */
	private int dialogTicks;

	private int dialogTimeout;

	/**
	 * The id given to openRequestDialog: it picks the buttons, and on cancel type 5 returns staged
	 * items and type 6 calls showBusy, while types 2 and 3 answer with a refusal instead.
	 */
	private byte dialogType;

	private LabelPanel mainPanel;

	private ItemSlot[] selfSlots;

	private ItemSlot[] partnerSlots;

	private TextInputField partnerMoneyText;

	private TextLabel moneyHint;

	private TextInputField amountInput;

	private Button amountOkButton;

	/**
	 * Offer-screen widgets are static and replaced every time buildTradeScreen runs.
	 */
	private static LabelPanel tradeScreen;

	private static ItemSlot[] offerSlots;

	private static ItemSlot[] bagSlots;

	private static SliderBar pageIndicator;

	private static ScrollText itemNameText;

	private PanelBox selfStatusBar;

	private PanelBox partnerStatusBar;

	private Button acceptButton;

	private Button rejectButton;

	private Button stopButton;

	private Button closeButton;

	private Button actionButton;

	/**
	 * Line scrolled under the bag row; statusScroll is the pixel offset subtracted from its x
	 * position.
	 */
	private String statusText;

	private int statusScroll;

	public static TradeController instance;

	/**
	 * Creates the instance on first use; resetAfterTrade clears instance and calls this to get a
	 * fresh one with empty offers.
	 */
	public static TradeController getInstance()
	{
		if(instance == null)
		{
			instance = new TradeController();
		}
		return instance;
	}

	/**
	 * Builds the main panel at once; because savedKeyState is static, constructing any instance
	 * resets it to 0.
	 */
	public TradeController()
	{
		this.messages = new String[] { "交易成功！", "输入金额有误！", "中止", "交易失败，对方身上空间不足", "本场景中无此玩家，不能与之交易", "对方正忙，无法与之交易",
				"中止", "接受", "拒绝", "关闭", "交易超时", "交易失败，身上空间不足", "操作" };
		this.statusText = "";
		this.progressShown = false;
		this.detailShown = false;
		buildPanel();
		savedKeyState = 0;
	}

	/**
	 * Lays out the main panel: selfSlots at x = 17, 47, 77, 107, 137 and y 42, partnerSlots in the
	 * same columns at y 117, and the amount area below them. acceptButton, rejectButton,
	 * closeButton and actionButton are built here but are added to offerDialog only later; the
	 * panel itself gets the shared GameTexts.confirmButton, stopButton and amountOkButton.
	 */
	private LabelPanel buildPanel()
	{
		this.mainPanel = new LabelPanel(0, 0, GameScreen.screenWidth, GameScreen.screenHeight, GameTexts.shopTexts[45]);
		this.mainPanel.addChild(new PanelBox(5, 20, 166, 68, 16777215, GameTexts.shopTexts[46], true));
		this.selfStatusBar = new PanelBox(10, 38, 156, 30, 5789784, null, false);
		this.mainPanel.addChild(this.selfStatusBar);
		this.selfSlots = new ItemSlot[5];
		for(int i = 0; i < this.selfSlots.length; ++i)
		{
			this.selfSlots[i] = new ItemSlot(null, 10 + 30 * i + 7, 42, 22, 22);
			this.selfSlots[i].background = 5789784;
			this.mainPanel.addChild(this.selfSlots[i]);
		}
		TextLabel moneyLabel = new TextLabel(GameTexts.shopTexts[47], 10, 72);
		moneyLabel.color = 0;
		this.mainPanel.addChild(moneyLabel);
		this.partnerMoneyText = new TextInputField(80, 67, 10, 16, "");
		this.mainPanel.addChild(this.partnerMoneyText);
		this.mainPanel.addChild(new PanelBox(5, 93, 166, 53, 16777215, GameTexts.shopTexts[48], true));
		this.partnerStatusBar = new PanelBox(10, 113, 156, 30, 5789784, null, false);
		this.mainPanel.addChild(this.partnerStatusBar);
		this.partnerSlots = new ItemSlot[5];
		for(int i = 0; i < this.partnerSlots.length; ++i)
		{
			this.partnerSlots[i] = new ItemSlot(null, 10 + 30 * i + 7, 117, 22, 22);
			this.partnerSlots[i].background = 5789784;
			this.mainPanel.addChild(this.partnerSlots[i]);
		}
		this.mainPanel.addChild(new PanelBox(5, 150, 88, 35, 16777215, GameTexts.shopTexts[49], true));
		this.amountInput = new TextInputField(10, 165, 8, 8, false, (byte) 1);
		this.mainPanel.addChild(this.amountInput);
		this.moneyHint = new TextLabel("", 100, 150, 65, 16);
		this.mainPanel.addChild(this.moneyHint);
		this.acceptButton = new Button(GameTexts.confirmLabel, 0, GameScreen.screenHeight - 18 - 1, 30, 18);
		this.rejectButton = new Button(this.messages[2], GameScreen.screenWidth - 30 - 1, GameScreen.screenHeight - 18 - 1, 30, 18);
		this.stopButton = new Button(this.messages[2], GameScreen.screenWidth - 30 - 1, GameScreen.screenHeight - 18 - 1, 30, 18);
		this.closeButton = new Button(GameTexts.menuLabel, 0, GameScreen.screenHeight - 18 - 1, 30, 18);
		this.actionButton = new Button("操作", 0, GameScreen.screenHeight - 18 - 1, 30, 18);
		this.mainPanel.addChild(GameTexts.confirmButton);
		this.mainPanel.addChild(this.stopButton);
		this.amountOkButton = new Button((byte) 0, 120, 168, 28, 20);
		this.mainPanel.addChild(this.amountOkButton);
		// Fresh offer state: all five slots empty, with partnerSlots[0] highlighted under focus 1.
		this.slotStates = new byte[5][2];
		this.myItems = new Attachment[5];
		this.pendingItems = new Attachment[5];
		this.focusArea = 1;
		this.partnerCursor = 0;
		this.partnerSlots[this.partnerCursor].setActive(true);
		return this.mainPanel;
	}

	/**
	 * Rebuilds the offer screen so that its icons match the current pets and bag, then puts the
	 * cursor on the first pet slot and the bag window at page 0.
	 */
	private void resetSelection()
	{
		buildTradeScreen();
		offerSlots[0].setActive(true);
		offerIndex = 0;
		bagIndex = 0;
		offerSide = true;
		bagPage = 0;
		pageIndicator.setValue((int) bagPage);
	}

	/**
	 * Creates a new offer screen from GameSession: two large pet slots from getPet(0) and
	 * getPet(1), with icon and speed -1 where a pet is missing, five bag slots, the page slider
	 * and the name of pet 0. The returned array holds the panel at [0], itemNameText at [1],
	 * pageIndicator at [2], the pet slots at [3] and [4] and the bag slots at [5] to [9].
	 */
	public static Object[] buildTradeScreen()
	{
		TradeController.tradeScreen = new LabelPanel(0, 0, GameScreen.screenWidth, GameScreen.screenHeight, GameTexts.shopTexts[50]);
		TradeController.tradeScreen.addChild(new PanelBox(16, 44, 60, 33, 16777215, null, true));
		TradeController.tradeScreen.addChild(new PanelBox(101, 44, 60, 33, 16777215, null, true));
		TradeController.offerSlots = new ItemSlot[2];
		Attachment firstPet = GameSession.instance.entries.getPet(0);
		TradeController.offerSlots[0] = new ItemSlot((firstPet != null) ? ((Pet) firstPet).getSpriteId(true) : -1, 16, 24, 60, 53,
				(firstPet != null) ? ((Pet) firstPet).speed : (byte) -1);
		offerSlots[0].borderStyle = 2;
		offerSlots[0].fillStyle = 1;
		Attachment secondPet = GameSession.instance.entries.getPet(1);
		TradeController.offerSlots[1] = new ItemSlot((secondPet != null) ? ((Pet) secondPet).getSpriteId(false) : -1, 101, 24, 60, 53,
				(secondPet != null) ? ((Pet) secondPet).speed : (byte) -1);
		offerSlots[1].borderStyle = 2;
		offerSlots[1].fillStyle = 1;
		TradeController.tradeScreen.addChild(TradeController.offerSlots[0]);
		TradeController.tradeScreen.addChild(TradeController.offerSlots[1]);
		TradeController.tradeScreen.addChild(new PanelBox(5, 90, 166, 53, 16777215, GameTexts.shopTexts[51], true));
		TradeController.tradeScreen.addChild(new TextLabel("", 80, 91, 85, 14));
		TradeController.tradeScreen.addChild(new PanelBox(10, 110, 156, 30, 5789784, null, false));
		TradeController.bagSlots = new ItemSlot[5];
		for(int i = 0; i < TradeController.bagSlots.length; ++i)
		{
			// Bag slots sit in the main panel's columns at x = 17 + 30 * i and start with bag
			// positions 0 to 4, matching page 0.
			TradeController.bagSlots[i] = (GameSession.instance.slots.getSlot(i) != null) ? new ItemSlot(
					((Item2) GameSession.instance.slots.getSlot(i)).getDisplayId(), 9 + i * 30 + 8, 115, 22, 22)
					: new ItemSlot(-1, 9 + i * 30 + 8, 115, 22, 22);
			TradeController.bagSlots[i].background = 5789784;
			TradeController.tradeScreen.addChild(TradeController.bagSlots[i]);
		}
		TradeController.pageIndicator = new SliderBar(10, 146, 156, 5, 20, (byte) 0);
		TradeController.tradeScreen.addChild(TradeController.pageIndicator);
		TradeController.tradeScreen.addChild(new PanelBox(5, 153, 166, 35, 16777215, null, false));
		TradeController.itemNameText = new ScrollText(5, 153, 166, 35, 1, (GameSession.instance.entries.getPet(0) != null)
				? ((Pet) GameSession.instance.entries.getPet(0)).name
				: " ");
		TradeController.tradeScreen.addChild(TradeController.itemNameText);
		TradeController.tradeScreen.addChild(GameTexts.confirmButton);
		TradeController.tradeScreen.addChild(GameTexts.backButton);
		final Object[] array = new Object[10];
		array[0] = TradeController.tradeScreen;
		array[1] = TradeController.itemNameText;
		array[2] = TradeController.pageIndicator;
		array[3] = TradeController.offerSlots[0];
		array[4] = TradeController.offerSlots[1];
		for(int j = 0; j < TradeController.bagSlots.length; ++j)
		{
			array[5 + j] = TradeController.bagSlots[j];
		}
		return array;
	}

	/**
	 * Each call handles one screen's input and then draws it; the skill panel and detail branches
	 * return before tickHeartbeat, so no keep-alive is counted while they show.
	 */
	public final void paint(final Graphics g)
	{
		if(this.progressShown)
		{
			this.skillPanel.draw(g);
			if(GameScreen.checkEvent(2048))
			{
				this.progressShown = false;
			}
			return;
		}
		if(this.detailShown)
		{
			this.itemDetail.render(g);
			// While the detail screen shows its skills it takes no keys here.
			if(!this.itemDetail.skillsShown)
			{
				if(GameScreen.checkEvent(4096))
				{
					this.itemDetail.showSkills();
					return;
				}
				if(GameScreen.checkEvent(2048))
				{
					this.detailShown = false;
					return;
				}
				if(GameScreen.checkEvent(1024))
				{
					GameScreen.clearFlags();
				}
			}
			return;
		}
		if(!this.inOfferScreen)
		{
			// Input is handled before painting, so a moved cursor shows in the same frame.
			handleMainInput();
			this.mainPanel.paint(g);
			Util.drawText(133, 153, g, new StringBuffer().append(GameSession.instance.money).toString(), 17);
		}
		else
		{
			handleBagInput();
			TradeController.tradeScreen.paint(g);
			Util.drawTile(g, 33, 84, 93, 0);
			Util.drawText(130, 93, g, new StringBuffer().append(GameSession.instance.money).toString(), 17);
			this.drawScrollingText(g, 10, 170, 156, 16);
			// An arrow appears only where the window can still move: none on the left at page 0,
			// none on the right at page 15.
			if(this.bagPage != 0)
			{
				Util.drawTile(g, 35, 11, 121, 0, Util.TRANS_MIRROR);
			}
			if(this.bagPage != 15)
			{
				Util.drawTile(g, 35, 159, 121, 0, Util.TRANS_NONE);
			}
		}
		this.tickHeartbeat();
	}

	/**
	 * Events 8192 and 16384 switch between the pet pair and the bag row, and 32768 and 4194304
	 * move within a row, sliding the window at its edges. Example: at bagIndex 4 and bagPage 15
	 * (bag position 19), event 4194304 wraps to bagIndex 0 and page 0; at bagIndex 0 and page 0,
	 * event 32768 jumps to position 19.
	 */
	private void handleBagInput()
	{
		if(GameScreen.checkEvent(8192))
		{
			if(!this.offerSide)
			{
				TradeController.bagSlots[this.bagIndex].setActive(false);
				TradeController.offerSlots[this.offerIndex].setActive(true);
				this.offerSide = true;
				this.refreshItemLabel();
			}
		}
		else if(GameScreen.checkEvent(32768))
		{
			if(this.offerSide)
			{
				// On the pet side these events select a pet directly instead of stepping, so
				// repeated presses stay on 0 or 1.
				TradeController.offerSlots[0].setActive(true);
				TradeController.offerSlots[1].setActive(false);
				this.offerIndex = 0;
			}
			else if(this.bagIndex > 0)
			{
				TradeController.bagSlots[this.bagIndex].setActive(false);
				--this.bagIndex;
				TradeController.bagSlots[this.bagIndex].setActive(true);
			}
			else
			{
				// At the edge the window slides by one position while the highlight stays on the
				// end slot; the icons are reloaded only on this path.
				if(this.bagPage > 0)
				{
					this.bagPage = (byte) (this.bagPage - 1);
				}
				else
				{
					TradeController.bagSlots[this.bagIndex].setActive(false);
					this.bagIndex = 4;
					TradeController.bagSlots[this.bagIndex].setActive(true);
					this.bagPage = 15;
				}
				this.refreshBagSlots();
			}
			this.refreshItemLabel();
		}
		else if(GameScreen.checkEvent(4194304))
		{
			if(this.offerSide)
			{
				TradeController.offerSlots[0].setActive(false);
				TradeController.offerSlots[1].setActive(true);
				this.offerIndex = 1;
			}
			else if(this.bagIndex < 4)
			{
				TradeController.bagSlots[this.bagIndex].setActive(false);
				++this.bagIndex;
				TradeController.bagSlots[this.bagIndex].setActive(true);
			}
			else
			{
				if(this.bagPage < 15)
				{
					this.bagPage = (byte) (this.bagPage + 1);
				}
				else
				{
					TradeController.bagSlots[this.bagIndex].setActive(false);
					this.bagIndex = 0;
					TradeController.bagSlots[this.bagIndex].setActive(true);
					this.bagPage = 0;
				}
				this.refreshBagSlots();
			}
			this.refreshItemLabel();
		}
		else if(GameScreen.checkEvent(16384))
		{
			if(this.offerSide)
			{
				TradeController.offerSlots[this.offerIndex].setActive(false);
				this.offerSide = false;
				TradeController.bagSlots[this.bagIndex].setActive(true);
				this.refreshItemLabel();
			}
		}
		else if(GameScreen.checkEvent(4096) || MainCanvas.consumeBack())
		{
			// Confirming stages whatever is under the cursor into the slot at partnerCursor, or
			// empties that slot when the cursor is on nothing; in every case the offer screen then
			// closes.
			if(this.offerSide)
			{
				if(GameSession.instance.entries.getPet(this.offerIndex) != null)
				{
					// A pet can be offered only when the player has more than one, or when this
					// slot already holds a pet that returnPendingItem will put back.
					if(this.slotStates[this.partnerCursor][0] != 2 && !GameSession.instance.entries.hasMultiplePets())
					{
						return;
					}
					// Returning first keeps the slot's previous item from being lost when
					// pendingItems is overwritten.
					this.returnPendingItem();
					this.stagePendingItem(GameSession.instance.entries.getPet(this.offerIndex), (byte) 2, this.offerIndex);
					GameSession.instance.entries.removePet(this.offerIndex);
				}
				else
				{
					this.returnPendingItem();
				}
			}
			else if(GameSession.instance.slots.getSlot(this.bagPage + this.bagIndex) != null)
			{
				this.returnPendingItem();
				// The bag position is the window start plus the cursor; for example, page 3 and
				// index 2 stage bag position 5.
				this.stagePendingItem(GameSession.instance.slots.getSlot(this.bagPage + this.bagIndex), (byte) 1, (byte) (this.bagPage + this.bagIndex));
				GameSession.instance.slots.clearSlot(this.bagPage + this.bagIndex);
			}
			else
			{
				this.returnPendingItem();
			}
			this.inOfferScreen = false;
			this.refreshSlots();
			// Clearing the events ends this key press here, after the slots have been redrawn.
			GameScreen.clearFlags();
		}
		else if(GameScreen.checkEvent(2048))
		{
			// Event 2048 leaves the offer screen without changing any slot.
			this.inOfferScreen = false;
		}
	}

	/**
	 * Records an item and its source (1 bag, 2 pet) and index for the slot at partnerCursor; the
	 * caller removes the item from GameSession afterwards.
	 */
	private void stagePendingItem(final Attachment item, final byte id, final byte pos)
	{
		this.pendingItems[this.partnerCursor] = item;
		this.slotStates[this.partnerCursor][0] = id;
		this.slotStates[this.partnerCursor][1] = pos;
	}

	/**
	 * Handles at most one event per call, tried in the order 8192, 32768, 4194304, 16384, 4096,
	 * back, 2048. Events 8192 and 16384 move focus between the two rows and the amount area and
	 * carry the column across; 32768 and 4194304 move along a row with wrap-around between 0 and
	 * 4, and in the amount area they start or end editing.
	 */
	private void handleMainInput()
	{
		if(GameScreen.checkEvent(8192))
		{
			if(this.focusArea == 1)
			{
				this.focusArea = 0;
				this.partnerSlots[this.partnerCursor].setActive(false);
				this.selfCursor = this.partnerCursor;
				this.selfSlots[this.selfCursor].setActive(true);
				return;
			}
			if(this.focusArea == 2)
			{
				if(!this.amountInput.active)
				{
					this.focusArea = 1;
					this.amountOkButton.setActive(false);
					this.partnerSlots[this.partnerCursor].setActive(true);
					this.editingAmount = false;
					return;
				}
				if(!GameScreen.checkEvent(4))
				{
					// Leaving the amount field checks it against the money. An empty field passes;
					// a larger value keeps focus here and shows a notice. With event 4 also set,
					// nothing happens.
					if(this.amountInput.getText().length() != 0 && Long.parseLong(this.amountInput.getText()) > GameSession.instance.money)
					{
						MainCanvas.showNotice(this.messages[1]);
						return;
					}
					this.focusArea = 1;
					this.amountInput.setActive(false);
					this.partnerSlots[this.partnerCursor].setActive(true);
					this.editingAmount = false;
					return;
				}
			}
		}
		else if(GameScreen.checkEvent(32768))
		{
			if(this.focusArea == 0)
			{
				if(this.selfCursor > 0)
				{
					this.selfSlots[this.selfCursor].setActive(false);
					--this.selfCursor;
					this.selfSlots[this.selfCursor].setActive(true);
					return;
				}
				this.selfSlots[this.selfCursor].setActive(false);
				this.selfCursor = 4;
				this.selfSlots[this.selfCursor].setActive(true);
				return;
			}
			if(this.focusArea == 1)
			{
				if(this.partnerCursor > 0)
				{
					this.partnerSlots[this.partnerCursor].setActive(false);
					--this.partnerCursor;
					this.partnerSlots[this.partnerCursor].setActive(true);
					return;
				}
				this.partnerSlots[this.partnerCursor].setActive(false);
				this.partnerCursor = 4;
				this.partnerSlots[this.partnerCursor].setActive(true);
				return;
			}
			// Reopening the field is refused once selfLocked is set.
			if(this.focusArea == 2 && !this.amountInput.active && !this.selfLocked)
			{
				this.amountInput.setActive(true);
				this.amountOkButton.setActive(false);
				this.amountInput.setText(this.amountInput.getText());
				GameScreen.clearFlags();
				this.editingAmount = true;
				return;
			}
		}
		else if(GameScreen.checkEvent(4194304))
		{
			if(this.focusArea == 0)
			{
				if(this.selfCursor < 4)
				{
					this.selfSlots[this.selfCursor].setActive(false);
					++this.selfCursor;
					this.selfSlots[this.selfCursor].setActive(true);
					return;
				}
				this.selfSlots[this.selfCursor].setActive(false);
				this.selfCursor = 0;
				this.selfSlots[this.selfCursor].setActive(true);
				return;
			}
			else if(this.focusArea == 1)
			{
				if(this.partnerCursor < 4)
				{
					this.partnerSlots[this.partnerCursor].setActive(false);
					++this.partnerCursor;
					this.partnerSlots[this.partnerCursor].setActive(true);
					return;
				}
				this.partnerSlots[this.partnerCursor].setActive(false);
				this.partnerCursor = 0;
				this.partnerSlots[this.partnerCursor].setActive(true);
				return;
			}
			else if(this.focusArea == 2)
			{
				// Ending the edit re-enables amountOkButton only when the amount is within the
				// money. With event 64 also set, the field stays in editing.
				if(this.amountInput.active && !GameScreen.checkEvent(64))
				{
					// Example: with money 1000, text "1200" shows messages[1] and leaves the field
					// active, while "800" or an empty field closes it and activates
					// amountOkButton.
					if(this.amountInput.getText().length() != 0 && Long.parseLong(this.amountInput.getText()) > GameSession.instance.money)
					{
						MainCanvas.showNotice(this.messages[1]);
						return;
					}
					this.amountInput.setActive(false);
					this.amountOkButton.setActive(true);
					this.editingAmount = false;
					return;
				}
			}
		}
		else if(GameScreen.checkEvent(16384))
		{
			if(this.focusArea == 0)
			{
				this.focusArea = 1;
				this.selfSlots[this.selfCursor].setActive(false);
				this.partnerCursor = this.selfCursor;
				this.partnerSlots[this.partnerCursor].setActive(true);
				return;
			}
			else if(this.focusArea == 1)
			{
				this.focusArea = 2;
				this.partnerSlots[this.partnerCursor].setActive(false);
				// After locking, moving into the amount area skips editing and goes straight to
				// amountOkButton.
				if(!this.selfLocked)
				{
					this.amountInput.setActive(true);
					this.amountInput.setText(this.amountInput.getText());
					this.amountOkButton.setActive(false);
					this.editingAmount = true;
					return;
				}
				this.amountInput.setActive(false);
				this.amountOkButton.setActive(true);
				this.editingAmount = false;
				return;
			}
		}
		else if(GameScreen.checkEvent(4096))
		{
			if(!this.editingAmount)
			{
				this.confirmAction();
				return;
			}
			return;
		}
		else if(MainCanvas.consumeBack())
		{
			if(!this.editingAmount)
			{
				this.confirmAction();
				return;
			}
			return;
		}
		else if(GameScreen.checkEvent(2048))
		{
			// Backing out of the main panel cancels the whole trade: staged items go back, the
			// cancel message is sent and the saved screen is restored.
			if(this.dialogOpen && this.dialogType == 6)
			{
				MainCanvas.showBusy();
			}
			this.returnAllItems();
			this.sendCancel();
			this.resetSession();
		}
	}

	/**
	 * Clears the lock and view flags and the dialog flag, and if screen 48 is current returns to
	 * the screen saved in savedKeyState; staged items and myItems are not touched.
	 */
	private void resetSession()
	{
		this.selfLocked = false;
		this.partnerLocked = false;
		this.progressShown = false;
		this.detailShown = false;
		this.inOfferScreen = false;
		this.clearDialogFlag();
		if(GameScreen.currentScreen() == 48)
		{
			GameScreen.setScreen(TradeController.savedKeyState);
		}
		HelpNode.setEnabled(true);
	}

	/**
	 * What confirm does depends on focusArea: on the top row it opens details for a received entry
	 * (nothing for an empty one), on the lower row it opens the offer screen, and in the amount
	 * area it locks the offer on the first press and confirms on a later press once partnerLocked
	 * is set.
	 */
	private void confirmAction()
	{
		if(this.focusArea == 0)
		{
			if(this.myItems[this.selfCursor] != null)
			{
				if(this.myItems[this.selfCursor] instanceof Item2)
				{
					(this.skillPanel = new PetSkillPanel((int) this.myItems[this.selfCursor].getId())).hideButtons();
					this.progressShown = true;
					return;
				}
				(this.itemDetail = new PetInfoScreen((Pet) this.myItems[this.selfCursor])).cancelEdit();
				this.detailShown = true;
				return;
			}
		}
		else
		{
			if(this.focusArea == 1)
			{
				if(!this.selfLocked)
				{
					// The offer screen is rebuilt from scratch and filled for the current page
					// before it is shown.
					this.resetSelection();
					this.refreshBagSlots();
					this.refreshItemLabel();
					this.inOfferScreen = true;
					this.refreshSlots();
					return;
				}
				MainCanvas.showNotice(GameTexts.shopTexts[54]);
				return;
			}
			else if(this.focusArea == 2)
			{
				if(!this.selfLocked)
				{
					this.sendLockTrade();
					return;
				}
				// When selfLocked is set but partnerLocked is not, a press does nothing.
				if(this.partnerLocked)
				{
					this.sendConfirmTrade();
					// The amount is taken off the local money as soon as the confirmation is sent;
					// an empty field counts as 0.
					GameSession.instance.money -= this.amountInput.getText().length() > 0 ? Long.parseLong(this.amountInput.getText()) : 0L;
					this.partnerStatusBar.color = 65280;
				}
			}
		}
	}

	/**
	 * Puts the item staged at partnerCursor back at its recorded bag position or pet index and
	 * marks the slot empty; an already empty slot is only reset.
	 */
	private void returnPendingItem()
	{
		if(this.slotStates[this.partnerCursor][0] == 1)
		{
			GameSession.instance.slots.setSlot(this.slotStates[this.partnerCursor][1], this.pendingItems[this.partnerCursor]);
		}
		else if(this.slotStates[this.partnerCursor][0] == 2)
		{
			GameSession.instance.entries.setPet(this.slotStates[this.partnerCursor][1], this.pendingItems[this.partnerCursor]);
		}
		this.slotStates[this.partnerCursor][0] = 0;
		this.pendingItems[this.partnerCursor] = null;
	}

	/**
	 * Writes byte 2 in a begin(0, 12, 10) message, then opens dialog type 6 to wait, with its
	 * timeout.
	 */
	private void sendConfirmTrade()
	{
		NetworkThread.session.begin(0, 12, 10);
		NetworkThread.session.writeByte((byte) 2);
		NetworkThread.session.end();
		this.openRequestDialog((byte) 6, GameTexts.shopTexts[55]);
	}

	/**
	 * Sends the whole offer in one message: the amount as a long, with an empty field sent as 0,
	 * then one entry per slot. Example: with a bag item from position 7 in slot 0 and the other
	 * slots empty, the bytes after the long are 1, 7, 0, 0, 0, 0.
	 */
	private void sendLockTrade() throws NumberFormatException
	{
		NetworkThread.session.begin(0, 12, 8);
		NetworkThread.session
				.writeLong(this.amountInput.getText().length() > 0 ? Long.parseLong(this.amountInput.getText()) : 0L);
		// empty slots send only the source byte, filled ones also the source index
		for(int i = 0; i < this.slotStates.length; ++i)
		{
			if(this.slotStates[i][0] == 0)
			{
				NetworkThread.session.writeByte(this.slotStates[i][0]);
			}
			else
			{
				NetworkThread.session.writeByte(this.slotStates[i][0]);
				NetworkThread.session.writeByte(this.slotStates[i][1]);
			}
		}
		NetworkThread.session.end();
		this.selfLocked = true;
		this.partnerStatusBar.color = 16711680;
		// If partnerLocked was already set, no waiting dialog opens and the next confirm can go
		// ahead.
		if(!this.partnerLocked)
		{
			this.openRequestDialog((byte) 5, GameTexts.shopTexts[56]);
		}
	}

	/**
	 * Puts every staged item back at the bag position or pet index recorded in slotStates.
	 */
	private void returnAllItems()
	{
		for(int i = 0; i < this.slotStates.length; ++i)
		{
			if(this.slotStates[i][0] == 1)
			{
				GameSession.instance.slots.setSlot(this.slotStates[i][1], this.pendingItems[i]);
			}
			else if(this.slotStates[i][0] == 2)
			{
				GameSession.instance.entries.setPet(this.slotStates[i][1], this.pendingItems[i]);
			}
		}
	}

	/**
	 * Reads one incoming trade message by id. Any exception, including a stream that ends early,
	 * is swallowed, so the rest of that case is skipped silently; for id 10 this also skips
	 * loadSession and the unsuspend.
	 */
	public final void handlePacket(final int id, final DataInputStream data)
	{
		try
		{
			switch(id)
			{
				case 6:
				{
					// Both values arrive as ints and are cut to bytes before matchesState compares
					// them.
					final byte first = (byte) data.readInt();
					final byte second = (byte) data.readInt();
					TradeController.transactionId = data.readLong();
					final String name = data.readUTF();
					final int number = data.readInt();
					// A refusal answers with a begin(0, 12, 7) message: byte 1 when settings[5] is
					// non-zero or canContinue returns true, byte 3 when matchesState fails; failed
					// is set so that later results stay quiet.
					if(Constants.settings[5] != 0 || GameSession.instance.canContinue())
					{
						NetworkThread.session.begin(0, 12, 7);
						NetworkThread.session.writeByte((byte) 1);
						NetworkThread.session.end();
						this.failed = true;
						break;
					}
					if(!GameSession.getInstance().matchesState(first, second))
					{
						NetworkThread.session.begin(0, 12, 7);
						NetworkThread.session.writeByte((byte) 3);
						NetworkThread.session.end();
						this.failed = true;
						break;
					}
					GameSession.instance.suspended = true;
					this.failed = false;
					final String s = new StringBuffer().append(name).append("(")
							.append(TradeController.transactionId).append(")").append(GameTexts.shopTexts[60])
							.append(number).append(GameTexts.shopTexts[61]).toString();
					this.openRequestDialog((byte) 3, s);
					// Stamping frameMark lets later results tell whether the dialog has drawn any
					// frame since this request.
					this.frameMark = TradeController.frameCounter;
					break;
				}
				case 7:
				{
					final long playerId = data.readLong();
					// Replies for any other transaction are dropped before the result byte is
					// read.
					if(TradeController.transactionId != playerId)
					{
						break;
					}
					final byte result = data.readByte();
					if(result == 0 || result == 1 || result == 3 || result == 4 || result == 6)
					{
						this.clearDialogFlag();
						GameSession.instance.suspended = false;
						if(result == 0)
						{
							MainCanvas.showNotice(GameTexts.shopTexts[58]);
						}
						else if(result == 4)
						{
							// A result of 4 that arrives before the request dialog has drawn a
							// single frame is dropped with no notice or reset, although the dialog
							// flag and suspension were already cleared above.
							if(this.frameMark == TradeController.frameCounter)
							{
								return;
							}
							MainCanvas.showNotice("\u4ea4\u6613\u88ab\u53d6\u6d88\uff01");
							this.resetSession();
						}
						else if(result == 3)
						{
							MainCanvas.showNotice(this.messages[4]);
							PlayerList.instance.removePlayerOnce(playerId);
						}
						else if(result == 1)
						{
							MainCanvas.showNotice(this.messages[5]);
						}
						else if(result == 6)
						{
							MainCanvas.showNotice("\u5bf9\u65b9\u4e0d\u5728\u7ebf");
						}
					}
					else if(result == 2 && this.dialogOpen)
					{
						// Result 2 while a dialog is open switches to screen 48 through
						// resetAfterTrade, the same path cancelTrade takes locally.
						this.resetAfterTrade();
					}
					break;
				}
				case 8:
				{
					// The message carries money and five entries; it also closes the type-5 wait
					// opened by sendLockTrade.
					this.readOfferState(data);
					if(this.dialogOpen && this.selfLocked && this.dialogType == 5)
					{
						this.clearDialogFlag();
					}
					this.refreshSlots();
					break;
				}
				case 9:
				{
					this.selfStatusBar.color = 65280;
					break;
				}
				case 10:
				{
					this.progressShown = false;
					this.detailShown = false;
					final byte result = data.readByte();
					if(result == 0)
					{
						if(!this.failed && !MainCanvas.isDialogShowing() && this.frameMark != TradeController.frameCounter)
						{
							MainCanvas.showNotice(GameTexts.shopTexts[57]);
						}
						this.resetSession();
					}
					else if(result == 5)
					{
						this.resetSession();
						// Worked check for result 5: with both pets held and one Pet among
						// myItems, 2 + 1 = 3 exceeds 2, so messages[11] is shown; with one pet
						// held, 12 filled positions among the first twenty and three received
						// Item2 entries, 12 + 3 = 15 stays within 20 and messages[3] is shown.
						final int petCount = ((GameSession.instance.entries.getPet(0) != null) ? 1 : 0)
								+ ((GameSession.instance.entries.getPet(1) != null) ? 1 : 0);
						byte petOffers = 0;
						byte itemOffers = 0;
						for(int i = 0; i < this.myItems.length; ++i)
						{
							if(this.myItems[i] != null)
							{
								if(this.myItems[i] instanceof Item2)
								{
									++itemOffers;
								}
								else if(this.myItems[i] instanceof Pet)
								{
									++petOffers;
								}
							}
						}
						if(petOffers + petCount <= 2 && itemOffers + Inventory.countFirstTwenty() <= 20)
						{
							MainCanvas.showNotice(this.messages[3]);
						}
						else
						{
							MainCanvas.showNotice(this.messages[11]);
						}
					}
					else if(result == 2)
					{
						this.selfStatusBar.color = 65280;
						MainCanvas.showNotice(this.messages[0]);
						this.resetSession();
					}
					// These steps run for every result, including ones not matched above, and
					// loadSession reads the rest of the stream.
					GameSession.instance.suspended = false;
					GameSession.instance.loadSession(data);
					MainCanvas.clearPendingTitle();
					break;
				}
			}
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Reads the money as a long into partnerMoneyText, then one source byte per slot: 0 clears the
	 * entry, 1 is followed by an int id for an Item2, and 2 is followed by a Pet read from the
	 * stream itself; any other byte reads nothing more and leaves the entry as it was. Afterwards
	 * partnerLocked is set.
	 */
	private void readOfferState(final DataInputStream dataStream) throws IOException
	{
		this.partnerMoneyText.setText(String.valueOf(dataStream.readLong()));
		for(int i = 0; i < this.slotStates.length; ++i)
		{
			final byte source = dataStream.readByte();
			if(source == 0)
			{
				this.myItems[i] = null;
			}
			else if(source == 1)
			{
				this.myItems[i] = new Item2(dataStream.readInt());
				this.selfSlots[i].setIconId(((Item2) this.myItems[i]).getDisplayId());
			}
			else
			{
				if(source != 2)
				{
					continue;
				}
				this.myItems[i] = new Pet(dataStream);
			}
		}
		this.partnerLocked = true;
		this.selfStatusBar.color = 16711680;
	}

	/**
	 * Updates the icons of both rows. The top row is set only for non-null entries. The lower row
	 * follows slotStates: a null icon for empty slots, the item id plus 10000 for bag items, and
	 * the pet image for pets.
	 */
	private void refreshSlots()
	{
		for(int i = 0; i < this.selfSlots.length; ++i)
		{
			if(this.myItems[i] != null)
			{
				ItemSlot s;
				int iconId;
				if(this.myItems[i] instanceof Pet)
				{
					s = this.selfSlots[i];
					iconId = ((Pet) this.myItems[i]).getImageId();
				}
				else
				{
					if(!(this.myItems[i] instanceof Item2))
					{
						continue;
					}
					s = this.selfSlots[i];
					iconId = ((Item2) this.myItems[i]).getDisplayId();
				}
				s.setIconId(iconId);
			}
		}
		for(int i = 0; i < this.partnerSlots.length; ++i)
		{
			if(this.slotStates[i][0] == 0)
			{
				this.partnerSlots[i].setIcon((Image) null);
			}
			else
			{
				ItemSlot s2;
				int iconId;
				if(this.slotStates[i][0] == 1)
				{
					s2 = this.partnerSlots[i];
					iconId = (int) this.pendingItems[i].getId() + 10000;
				}
				else
				{
					if(this.slotStates[i][0] != 2)
					{
						continue;
					}
					s2 = this.partnerSlots[i];
					iconId = ((Pet) this.pendingItems[i]).getImageId();
				}
				s2.setIconId(iconId);
			}
		}
	}

	/**
	 * Loads the icons for bag positions bagPage to bagPage + 4, using -1 for empty ones, and moves
	 * the slider to bagPage.
	 */
	private void refreshBagSlots()
	{
		for(int i = 0; i < 5; ++i)
		{
			ItemSlot s;
			int iconId;
			if(GameSession.instance.slots.getSlot(this.bagPage + i) != null)
			{
				s = TradeController.bagSlots[i];
				iconId = ((Item2) GameSession.instance.slots.getSlot(this.bagPage + i)).getDisplayId();
			}
			else
			{
				s = TradeController.bagSlots[i];
				iconId = -1;
			}
			s.setIconId(iconId);
		}
		TradeController.pageIndicator.setValue((int) this.bagPage);
	}

	/**
	 * Shows the name of what is under the cursor and sets the scrolling line: a bag item's
	 * description, a single space for an empty bag slot, and an empty string on the pet side,
	 * which drawScrollingText does not draw.
	 */
	private void refreshItemLabel()
	{
		String s;
		if(this.offerSide)
		{
			if(GameSession.instance.entries.getPet(this.offerIndex) != null)
			{
				TradeController.itemNameText.addText(((Pet) GameSession.instance.entries.getPet(this.offerIndex)).name);
			}
			else
			{
				TradeController.itemNameText.addText(" ");
			}
			s = "";
		}
		else if(GameSession.instance.slots.getSlot(this.bagPage + this.bagIndex) != null)
		{
			TradeController.itemNameText.addText(((Item2) GameSession.instance.slots.getSlot(this.bagPage + this.bagIndex)).name);
			s = ((Item2) GameSession.instance.slots.getSlot(this.bagPage + this.bagIndex)).description;
		}
		else
		{
			TradeController.itemNameText.addText(" ");
			s = " ";
		}
		this.setStatusText(s);
	}

	/**
	 * Answers an incoming request with byte 2 in a begin(0, 12, 7) message and moves to screen 48
	 * through resetAfterTrade; handleDialogKeys calls it when confirm is pressed on a type-3
	 * dialog.
	 */
	private void cancelTrade()
	{
		NetworkThread.session.begin(0, 12, 7);
		NetworkThread.session.writeByte((byte) 2);
		NetworkThread.session.end();
		this.resetAfterTrade();
	}

	/**
	 * Swaps in a fresh instance and switches to screen 48. The current screen id has to be saved
	 * after getInstance, because the new instance's constructor sets savedKeyState back to 0; the
	 * dialog flag is cleared on this old object, and the new one starts with it false.
	 */
	private void resetAfterTrade()
	{
		GameSession.getInstance();
		TradeController.instance = null;
		getInstance();
		this.clearDialogFlag();
		TradeController.savedKeyState = GameScreen.currentScreen();
		GameScreen.setScreen(48);
	}

	/**
	 * Marks the trade failed, lifts the session suspension, sends byte 0 in a begin(0, 12, 10)
	 * message and closes the dialog.
	 */
	private void sendCancel()
	{
		this.failed = true;
		GameSession.instance.suspended = false;
		NetworkThread.session.begin(0, 12, 10);
		NetworkThread.session.writeByte((byte) 0);
		NetworkThread.session.end();
		this.clearDialogFlag();
	}

	/**
	 * Shows text in the shared dialog with the button pair chosen by id; ids 2, 3, 5 and 6 set a
	 * 600-tick timeout, while any other id adds no buttons and keeps the previous timeout.
	 */
	public final void openRequestDialog(final byte id, final String text)
	{
		this.dialogTicks = 0;
		this.dialogOpen = true;
		if(this.offerDialog == null)
		{
			// The dialog comes from FriendScreen.createDialog: [0] is the panel and [3] its text
			// area, and [1] and [2] are removed so that this class's own buttons can be used.
			final Object[] createDialog = FriendScreen.createDialog("交易请求", "");
			this.offerDialog = (LabelPanel) createDialog[0];
			this.offerDialog.setHeight(this.offerDialog.height - 20);
			this.messageLabel = (ScrollText) createDialog[3];
			this.offerDialog.removeChild((Widget) createDialog[1]);
			this.offerDialog.removeChild((Widget) createDialog[2]);
			this.closeButton.background = 125269879;
			this.actionButton.background = 125269879;
		}
		// All four buttons are removed first, so none left from an earlier dialog type stays.
		if(this.offerDialog.indexOf(this.acceptButton) >= 0)
		{
			this.offerDialog.removeChild(this.acceptButton);
		}
		if(this.offerDialog.indexOf(this.rejectButton) >= 0)
		{
			this.offerDialog.removeChild(this.rejectButton);
		}
		if(this.offerDialog.indexOf(this.actionButton) >= 0)
		{
			this.offerDialog.removeChild(this.actionButton);
		}
		if(this.offerDialog.indexOf(this.closeButton) >= 0)
		{
			this.offerDialog.removeChild(this.closeButton);
		}
		this.messageLabel.addText(text);
		this.dialogType = id;
		switch(this.dialogType)
		{
			case 3:
			{
				this.dialogTimeout = 600;
				this.acceptButton.label = this.messages[7];
				this.rejectButton.label = this.messages[8];
				this.offerDialog.addChild(this.acceptButton);
				this.offerDialog.addChild(this.rejectButton);
				break;
			}
			case 2:
			{
				this.dialogTimeout = 600;
				this.rejectButton.label = this.messages[6];
				this.offerDialog.addChild(this.actionButton);
				this.offerDialog.addChild(this.rejectButton);
				// Type 2 also suspends the session, and backing out of it in handleDialogKeys
				// lifts the suspension again.
				GameSession.instance.suspended = true;
				break;
			}
			case 5:
			{
				this.dialogTimeout = 600;
				this.rejectButton.label = this.messages[6];
				this.offerDialog.addChild(this.closeButton);
				this.offerDialog.addChild(this.rejectButton);
				break;
			}
			case 6:
			{
				this.dialogTimeout = 600;
				this.rejectButton.label = this.messages[9];
				this.offerDialog.addChild(this.closeButton);
				this.offerDialog.addChild(this.rejectButton);
				break;
			}
		}
	}

	public static void setTransactionId(final long id)
	{
		TradeController.transactionId = id;
	}

	private void clearDialogFlag()
	{
		this.dialogOpen = false;
	}

	/**
	 * Draws the dialog, advances frameCounter and the heartbeat, and counts ticks; after
	 * dialogTimeout calls, such as 600, it cancels the trade as a back press would, returning
	 * staged items for type 5, and shows messages[10].
	 */
	public final void paintDialog(final Graphics graphics)
	{
		this.offerDialog.paint(graphics);
		graphics.setColor(16711680);
		++TradeController.frameCounter;
		this.tickHeartbeat();
		if(this.dialogTicks < this.dialogTimeout)
		{
			++this.dialogTicks;
			return;
		}
		if(this.dialogType == 5)
		{
			this.returnAllItems();
		}
		this.sendCancel();
		this.resetSession();
		MainCanvas.showNotice(this.messages[10]);
	}

	/**
	 * Event 2048 answers types 3 and 2 with a begin(0, 12, 7) refusal (byte 0 for type 3, byte 4
	 * for type 2) and cancels the trade for every other type; events 4096 and 1024 act only on a
	 * type-3 request, which they accept. Flags are cleared after either branch.
	 */
	public final void handleDialogKeys()
	{
		if(GameScreen.isEventSet(2048))
		{
			if(this.dialogType != 3 && this.dialogType != 2)
			{
				if(this.dialogType == 5)
				{
					this.returnAllItems();
				}
				if(this.dialogType == 6)
				{
					MainCanvas.showBusy();
				}
				this.sendCancel();
				this.resetSession();
			}
			else
			{
				NetworkThread.session.begin(0, 12, 7);
				NetworkThread.session.writeByte((this.dialogType == 2) ? (byte) 4 : (byte) 0);
				NetworkThread.session.end();
				GameSession.instance.suspended = false;
				this.failed = true;
				this.clearDialogFlag();
			}
			GameScreen.clearFlags();
		}
		else if(GameScreen.isEventSet(4096) || GameScreen.isEventSet(1024))
		{
			if(this.dialogType == 3)
			{
				this.cancelTrade();
			}
			GameScreen.clearFlags();
		}
	}

	/**
	 * Starting at -78 draws the text 78 pixels to the right of the box's left edge, so it scrolls
	 * in from the middle of the line.
	 */
	private void setStatusText(final String text)
	{
		this.statusScroll = -78;
		this.statusText = text;
	}

	private void drawScrollingText(final Graphics g, final int x, final int y, final int width, final int height)
	{
		if(this.statusText != null && this.statusText.length() > 0)
		{
			if(!MainCanvas.isDialogShowing() && !GameScreen.initialized)
			{
				this.statusScroll += 2;
			}
			g.setClip(x, y, width, height);
			g.setColor(0);
			g.drawString(this.statusText, x - this.statusScroll, y, 20);
			if(this.statusScroll > this.statusText.length() * GameScreen.charWidth)
			{
				this.statusScroll = -width;
			}
			g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		}
	}

	// sends a keep-alive packet every 50 frames
	private void tickHeartbeat()
	{
		// Both paint and paintDialog advance this counter, so the 50 counts calls of either one.
		if(++this.heartbeatCounter % 50 == 0)
		{
			NetworkThread.session.begin(0, 0, 3);
			NetworkThread.session.end();
		}
	}
}
