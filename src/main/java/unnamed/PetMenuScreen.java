/*
 * Shows a 5 by 4 grid of 20 item slots from GameSession's slots, with a description box, the money
 * total and a back button. paint runs handleInput each frame while no detail panel is open.
 * handleInput moves the cursor and either swaps two slots or opens a PetSkillPanel for the
 * selected item. While that panel is open, paint draws it instead, refreshes the icons after its
 * events and closes it on event 2048. The static detailOpen flag is shared by all instances.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PetMenuScreen
{
	private short textBase;
	public static boolean detailOpen;
	private boolean swapping;
	private byte swapFrom;
	private byte cursor;
	public byte targetId = -1;
	private int blinkTick;
	private PetSkillPanel detailPanel;
	private LabelPanel panel;
	private ItemSlot[] slots;
	private ScrollText description;
	private Button backButton;
	
	public PetMenuScreen()
	{
		// init reads the slots to build icons and the first description, and only afterwards is
		// buildOrder called on the same slots.
		this.textBase = GameTexts.getCountOffset((byte) 2);
		this.init();
		GameSession.instance.slots.buildOrder();
	}
	
	private void init()
	{
		final int slotCount = 20;
		final int panelHeight = 130;
		this.panel = new LabelPanel(0, 0, GameScreen.screenWidth, GameScreen.screenHeight, GameTexts.homeTexts[this.textBase + 0]);
		this.panel.addChild(new PanelBox(10, 20, 156, panelHeight, 16777215, null, false));
		final TextLabel headerLabel = new TextLabel(GameTexts.homeTexts[this.textBase + 1], 22, 23);
		headerLabel.shadow = true;
		this.panel.addChild(headerLabel);
		this.panel.addChild(new TextLabel(null, 83, 23, 80, 14));
		this.panel.addChild(new PanelBox(15, 40, 146, 108, 5789784, "", false));// 格子背景
		this.slots = new ItemSlot[slotCount];
		for (int i = 0; i < slotCount; ++i) {
			// Slot i is at column i%5 and row i/5, 25 pixels apart. Slot 7 sits at x=77, y=70. An
			// empty slot gets icon -1.
			this.slots[i] = ((GameSession.instance.slots.getSlot(i) != null) ?
					new ItemSlot(((Item2) GameSession.instance.slots.getSlot(i)).getDisplayId(), 27 + i % 5 * 25, i / 5 * 25 + 45, 22, 22) :
					new ItemSlot(-1, 27 + i % 5 * 25, i / 5 * 25 + 45, 22, 22));
			this.slots[i].background = 5789784;
			this.panel.addChild(this.slots[i]);
		}
		this.panel.addChild(new PanelBox(10, 154, 156, 34, 16777215, null, false));// 说明背景板
		this.description = ((GameSession.instance.slots.getSlot(0) != null) ?
				new ScrollText(10, 155, 156, 40, 1, ((Item2) GameSession.instance.slots.getSlot(0)).description) :
				new ScrollText(10, 155, 156, 40, 1, " "));
		this.panel.addChild(this.description);
		this.panel.addChild(GameTexts.confirmButton);
		this.backButton = new Button(GameTexts.backLabel, GameScreen.screenWidth - 30 - 1, GameScreen.screenHeight - 18 - 1, 30, 18);
		this.panel.addChild(this.backButton);
		this.slots[0].setActive(true);
		this.cursor = 0;
		detailOpen = false;
	}
	
	public final void paint(Graphics g)
	{
		if (!detailOpen)
		{
			this.handleInput();
			this.panel.paint(g);
			Util.drawTile(g, 33, 88, 25, 20);
			Util.drawText(130, 25, g, new StringBuffer().append(GameSession.instance.money).toString(), 17);
			if (this.swapping)
			{
				++this.blinkTick;
				// pulse goes 0, 0, 1, 1, 2, 2 and repeats as blinkTick rises. The highlight around
				// swapFrom grows by pulse pixels on each side, for example 26 by 26 when pulse is
				// 2.
				final byte pulse = (byte) (this.blinkTick / 2 % 3);
				g.setColor(16776960);
				g.drawRect(27 + this.swapFrom % 5 * 25 - pulse, this.swapFrom / 5 * 25 + 45 - pulse, 22 + 2 * pulse, 22 + 2 * pulse);
			}
		} else
		{
			this.detailPanel.draw(g);
			// Event 2048 closes the panel and clears the event flags. Events 4096 and 1024 only
			// refresh the icons, because the panel may have changed the slots.
			if (GameScreen.checkEvent(2048))
			{
				detailOpen = false;
				GameScreen.clearFlags();
				this.refreshSlots();
			} else if (GameScreen.checkEvent(4096)|| GameScreen.checkEvent(1024))
			{
				this.refreshSlots();
			}
			for (int i = 0; i < this.slots.length; ++i)
			{
				if (GameSession.instance.slots.getSlot(i) == null)
				{
					this.slots[i].setIconId(-1);
				}
			}
			this.updateDescription();
		}
	}
	
	private void handleInput()
	{
		if (GameScreen.checkEvent(8192))
		{
			if (this.cursor > 4)
			{
				this.slots[this.cursor].setActive(false);
				// Each step of 5 moves one grid row. Moves that would leave the 20 slots are
				// ignored, but the description is still refreshed.
				this.cursor = (byte) (this.cursor - 5);
				this.slots[this.cursor].setActive(true);
			}
			this.updateDescription();
			return;
		}
		if (GameScreen.checkEvent(16384))
		{
			if (this.cursor < 15)
			{
				this.slots[this.cursor].setActive(false);
				this.cursor = (byte) (this.cursor + 5);
				this.slots[this.cursor].setActive(true);
			}
			this.updateDescription();
			return;
		}
		if (GameScreen.checkEvent(32768))
		{
			if (this.cursor % 5 > 0)
			{
				this.slots[this.cursor].setActive(false);
				this.cursor = (byte) (this.cursor - 1);
				this.slots[this.cursor].setActive(true);
			}
			this.updateDescription();
			return;
		}
		if (GameScreen.checkEvent(4194304))
		{
			if (this.cursor % 5 < 4)
			{
				this.slots[this.cursor].setActive(false);
				this.cursor = (byte) (this.cursor + 1);
				this.slots[this.cursor].setActive(true);
			}
			this.updateDescription();
			return;
		}
		if (GameScreen.checkEvent(4096)|| MainCanvas.consumeBack())
		{
			// While SkillPanel.open is set, confirming opens the detail panel at once and skips
			// swapping.
			if (SkillPanel.open)
			{
				if (GameSession.instance.slots.getSlot((int) this.cursor) == null) { return; }
				this.detailPanel = new PetSkillPanel((int) ((Item2) GameSession.instance.slots.getSlot((int) this.cursor)).getId());
				this.detailPanel.setTarget((byte) 2, this.targetId, this.cursor);
				detailOpen = true;
			} else if (!this.swapping)
			{
				
				if (GameSession.instance.slots.getSlot((int) this.cursor) != null)
				{
					// The first confirm on a filled slot starts a swap. The back button then reads
					// cancel until the swap ends.
					this.swapping = true;
					this.backButton.label = GameTexts.cancelLabel;
					this.swapFrom = this.cursor;
					return;
				}
				return;
				
			}
			else if (this.swapFrom != this.cursor)
			{
				this.swapping = false;
				this.backButton.label = GameTexts.backLabel;
				// A second confirm on a different slot exchanges the two slots. Confirming the
				// same slot again opens its detail panel instead.
				GameSession.instance.slots.swapSlots(this.cursor, this.swapFrom);
				this.refreshSlots();
				this.updateDescription();
				return;
			}
			else
			{
				if (GameSession.instance.slots.getSlot((int) this.cursor) == null) { return; }
				this.detailPanel = new PetSkillPanel((int) ((Item2) GameSession.instance.slots.getSlot((int) this.cursor)).getId());
				this.detailPanel.setTarget((byte) 2, this.targetId, this.cursor);
				detailOpen = true;
			}
		} else if (!GameScreen.checkEvent(2048) || !this.swapping)
		{
			// The branches that open the detail panel do not return, so they also reach the reset
			// below. This ends any pending swap, just as event 2048 during a swap does.
			return;
		}
		this.swapping = false;
		this.backButton.label = GameTexts.backLabel;
	}
	
	public final boolean isBusy()
	{
		// True while a swap is pending or the detail panel is open.
		if (this.swapping || detailOpen) { return true; }
		return false;
	}
	
	private void updateDescription()
	{
		ScrollText r = null;
		String text;
		if (GameSession.instance.slots.getSlot((int) this.cursor) != null)
		{
			r = this.description;
			text = ((Item2) GameSession.instance.slots.getSlot((int) this.cursor)).description;
		}
		else
		{
			r = this.description;
			text = "";
		}
		// An empty slot passes "" so the box no longer shows the previous item's text.
		r.addText(text);
	}

	private void refreshSlots()
	{
		// 20 here must match slotCount in init.
		for (int i = 0; i < 20; i++)
		{
			ItemSlot slot;
			int icon;
			if (GameSession.instance.slots.getSlot(i) != null)
			{
				slot = this.slots[i];
				icon = ((Item2) GameSession.instance.slots.getSlot(i)).getDisplayId();
			}
			else
			{
				slot = this.slots[i];
				icon = -1;
			}
			slot.setIconId(icon);
		}
	}
}
