/*
 * Runs a pet arrangement screen over GameSession.instance.entries: slots 0 and 1 appear in two
 * large views at the top. Later slots appear three at a time in a scrolling row whose first view
 * is slot 2 + scrollOffset. Key events move focus through four states (side views, row,
 * backButton, confirmButton). An action press first picks a pet, then swaps it with another slot,
 * opens its details, renames it through a Form, or removes it after a yes/no prompt. Renames and
 * removals go to the server at once, and slot order is sent by syncSlotsToServer when the screen
 * is left while Counter.instance.mode is 4.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import vellavik.GameMidlet;

/**
 * Implements CommandListener only to receive the rename Form's commands in commandAction.
 */
public final class ItemSwapScreen implements CommandListener
{
    /**
     * Offset into GameTexts.homeTexts for this screen; every text lookup here adds 0 to 10 to it.
     */
    private short stringBase;
    /**
     * When true, paint draws only detailPanel and skips the normal key handling until event 2048
     * closes it.
     */
    private boolean panelVisible;
    private PetInfoScreen detailPanel;

    /**
     * True after the first action press has picked pendingSlot; the next action press in state 0
     * or 1 completes the swap or opens the details.
     */
    private boolean selectMode;
    /**
     * True while the yes/no prompt is shown; events then go to the prompt instead of handleKeys.
     */
    private boolean dialogActive;
    /**
     * Focus state: 0 side views, 1 scrolling row, 2 backButton, 3 confirmButton.
     */
    private byte state;
    /**
     * 0 for the left view (slot 0), 1 for the right view (slot 1); used again when focus returns
     * to state 0.
     */
    private byte sideIndex;
    /**
     * Column 0 to 2 within the scrolling row.
     */
    private byte slotIndex;
    /**
     * The slot in the first row column is 2 + scrollOffset; the navigation keeps it between 0 and
     * entries.length - 5.
     */
    private byte scrollOffset;
    /**
     * Slot index under focus: sideIndex in state 0, 2 + slotIndex + scrollOffset in state 1, left
     * unchanged in states 2 and 3.
     */
    private byte cursor;
    /**
     * Slot picked by the first action press; swap, rename and removal all act on it.
     */
    private byte pendingSlot;
    /**
     * Slot that gets the pulsing outline while selectMode is on.
     */
    private byte highlight;

    /**
     * Drives the outline pulse; only incremented while selectMode is on.
     */
    private int frameCounter;
    private String editedText;

    private Form nameForm;
    private TextField nameField;

    private LabelPanel menu;

    private ItemSlot leftItemView;
    private ItemSlot rightItemView;
    private ItemSlot[] itemViews;
    private SliderBar scrollBar;
    private Button confirmButton;
    private Button backButton;
    private ScrollText infoLabel;
    private TextLabel leftTag;
    private TextLabel rightTag;
    /**
     * Its label switches between GameTexts.backLabel and GameTexts.cancelLabel to show whether
     * event 2048 will cancel the selection or leave the screen.
     */
    private Button marker;

    public ItemSwapScreen()
    {
        stringBase = GameTexts.getCountOffset((byte) 4);
        buildUi();
    }

    /**
     * Builds every widget once; later changes only update icons, hints and focus. Pet 0 uses
     * getSpriteId(true) and pet 1 getSpriteId(false), each passing the pet's speed as the view's
     * level; an empty slot gets sprite -1 and level -1.
     */
    private void buildUi()
    {
        menu = new LabelPanel(0, 0, GameScreen.screenWidth, GameScreen.screenHeight, GameTexts.homeTexts[stringBase + 0]);

        menu.addChild(new PanelBox(16, 35, 60, 33, 0xffffff, null, true));
        menu.addChild(new PanelBox(101, 35, 60, 33, 0xffffff, null, true));

        if (GameSession.instance.entries.getPet(0) != null)
        {
            leftItemView = new ItemSlot(((Pet) GameSession.instance.entries.getPet(0)).getSpriteId(true), 16, 15, 60, 55, ((Pet) GameSession.instance.entries.getPet(0)).speed);
            leftItemView.setHint(((Pet) GameSession.instance.entries.getPet(0)).name);
        }
        else
        {
            leftItemView = new ItemSlot(-1, 16, 15, 60, 55, (byte) -1);
        }

        leftItemView.borderStyle = 2;
        leftItemView.fillStyle = 1;

        if (GameSession.instance.entries.getPet(1) != null)
        {
            rightItemView = new ItemSlot(((Pet) GameSession.instance.entries.getPet(1)).getSpriteId(false), 101, 15, 60, 55, ((Pet) GameSession.instance.entries.getPet(1)).speed);
            rightItemView.setHint(((Pet) GameSession.instance.entries.getPet(1)).name);
        }
        else
        {
            rightItemView = new ItemSlot(-1, 101, 16, 60, 55, (byte) -1);
        }

        rightItemView.borderStyle = 2;
        rightItemView.fillStyle = 1;

        menu.addChild(new PanelBox(5, 74, 166, 60, 0xffffff, GameTexts.homeTexts[stringBase + 1], true));

        itemViews = new ItemSlot[3];

        for (int itemIndex = 0; itemIndex < itemViews.length; itemIndex++)
        {
            // Each column's box starts 6 px left of its 32 px view, so column 2 has its box at x
            // 118 and its view at x 124.
            menu.addChild(new PanelBox((20 + 52 * itemIndex) - 6, 92, 44, 40, 0x585858, null, false));

            if (GameSession.instance.entries.getPet(2 + itemIndex) != null)
            {
                itemViews[itemIndex] = new ItemSlot(((Pet) GameSession.instance.entries.getPet(2 + itemIndex)).getImageId(), 20 + 52 * itemIndex, 96, 32, 32);
            }
            else
            {
                itemViews[itemIndex] = new ItemSlot(-1, 20 + 52 * itemIndex, 96, 32, 32);
            }

            itemViews[itemIndex].background = 0x585858;
        }

        // Maximum is entries.length - 2, the number of slots that belong to the row;
        // refreshItemViews sets its value to scrollOffset.
        scrollBar = new SliderBar(10, 137, 156, 3, GameSession.instance.entries.length - 2, (byte) 0);

        menu.addChild(new PanelBox(10, 144, 125, 40, 0xffffff, null, false));

        infoLabel = new ScrollText(13, 147, 120, 40, 1, "");

        menu.addChild(infoLabel);

        backButton = new Button((byte) 6, (int) 140, (int) 144, 28, 20);
        backButton.setLabel(GameTexts.buttonTexts[27]);

        confirmButton = new Button((byte) 9, 140, 166, 28, 20);
        confirmButton.setLabel(GameTexts.buttonTexts[29]);

        menu.addChild(leftItemView);
        menu.addChild(rightItemView);
        menu.addChild(itemViews[0]);
        menu.addChild(itemViews[1]);
        menu.addChild(itemViews[2]);
        menu.addChild(scrollBar);
        menu.addChild(backButton);
        menu.addChild(confirmButton);

        menu.addChild(GameTexts.confirmButton);

        marker = new Button(GameTexts.backLabel, (GameScreen.screenWidth - 30) - 1, (GameScreen.screenHeight - 18) - 1, 30, 18);

        menu.addChild(marker);
        menu.addChild(marker);

        // The tags are not added to the menu here; updateFrame adds or removes them each frame
        // depending on whether slot 0 or 1 holds a pet.
        leftTag = new TextLabel(GameTexts.homeTexts[stringBase + 2], 64, 35);
        rightTag = new TextLabel(GameTexts.homeTexts[stringBase + 3], 102, 35);

        // Focus starts on the left view in state 0, which matches sideIndex and cursor at their
        // default of 0.
        leftItemView.setActive(true);

        state = 0;
        panelVisible = false;

        refreshInfoText();
    }

    /**
     * While the detail panel is open it replaces the whole screen, and event 2048 closes it and
     * refreshAll resyncs every view with the entries. Otherwise the tiles at y 11 and y 158 show
     * whether the row can scroll back or forward.
     */
    public final void paint(Graphics screenGraphics)
    {
        if (panelVisible)
        {
            if (detailPanel != null)
            {
                detailPanel.render(screenGraphics);
            }

            if (GameScreen.checkEvent(2048))
            {
                panelVisible = false;
                refreshAll();

                GameScreen.clearFlags();
            }
        }
        else
        {
            updateFrame(screenGraphics);

            if (scrollOffset > 0)
            {
                Util.drawTile(screenGraphics, 35, 11, 107, 0, Util.TRANS_MIRROR);
            }

            // The row shows three of the entries.length - 2 row slots, so the last valid offset is
            // length - 5; with 8 entries the forward tile disappears at offset 3.
            if (scrollOffset < GameSession.instance.entries.length - 2 - 3)
            {
                Util.drawTile(screenGraphics, 35, 158, 107, 0, Util.TRANS_NONE);
            }
        }
    }

    /**
     * Handles input and draws the main view for one frame. Without the prompt, events go to
     * handleKeys; with it, events 32768 and 4194304 switch the yes/no choice and 4096 or 1024
     * answer it.
     */
    private void updateFrame(Graphics screenGraphics)
    {
        if (!dialogActive)
        {
            handleKeys();
        }
        else if (GameScreen.checkEvent(4096) || GameScreen.checkEvent(1024))
        {
            if (MainCanvas.instance.yesSelected)
            {
                // A yes takes effect only for a removal: it sends the pet's id, empties the slot
                // locally and ends the selection.
                if (selectMode && state == 3)
                {
                    NetworkThread.session.begin(0, 4, 3);
                    NetworkThread.session.writeInt((int) GameSession.instance.entries.getPet(pendingSlot).getId());
                    NetworkThread.session.end();

                    // The slot is cleared only after the message is written, because
                    // getPet(pendingSlot) supplies the id.
                    GameSession.instance.entries.setPet(pendingSlot, null);
                    refreshAll();

                    dialogActive = false;
                    confirmButton.setActive(true);
                    selectMode = false;
                    marker.label = GameTexts.backLabel;
                }
            }
            else
            {
                // Answering no closes the prompt without changing any slot.
                dialogActive = false;
                confirmButton.setActive(true);
            }
        }
        else if (GameScreen.checkEvent(32768) || GameScreen.checkEvent(4194304))
        {
            MainCanvas.instance.toggleYesNo();
        }

        menu.paint(screenGraphics);

        if (selectMode)
        {
            screenGraphics.setColor(16776960);
            frameCounter++;
            // Pulsing outline around the selected slot
            byte pulse = (byte) (frameCounter / 2 % 3);

            if (highlight == 0)
            {
                screenGraphics.drawRect(16 - pulse, 15 - pulse, 59 + 2 * pulse, 53 + 2 * pulse);
            }
            else if (highlight == 1)
            {
                screenGraphics.drawRect(101 - pulse, 15 - pulse, 59 + 2 * pulse, 53 + 2 * pulse);
            }
            else if (highlight > 1 && highlight - 2 >= scrollOffset && highlight - 2 <= scrollOffset + 2)
            {
                screenGraphics.drawRect((20 + 52 * (highlight - 2 - scrollOffset)) - pulse, 96 - pulse, 32 + 2 * pulse, 32 + 2 * pulse);
            }
        }

        // The prompt is drawn over the menu; event 2048 dismisses it and gives focus back to the
        // confirmButton.
        if (dialogActive)
        {
            MainCanvas.instance.paintPrompt(screenGraphics);

            if (GameScreen.checkEvent(2048))
            {
                dialogActive = false;
                confirmButton.setActive(true);
            }
        }

        // Keeps each tag in the menu only while its top slot holds a pet; the indexOf check stops
        // the same tag from being added twice.
        if (GameSession.instance.entries.getPet(0) != null)
        {
            if (menu.indexOf(leftTag) < 0)
            {
                menu.addChild(leftTag);
            }
        }
        else if (menu.indexOf(leftTag) > 0)
        {
            menu.removeChild(leftTag);
        }

        if (GameSession.instance.entries.getPet(1) != null)
        {
            if (menu.indexOf(rightTag) < 0)
            {
                menu.addChild(rightTag);
            }
        }
        else if (menu.indexOf(rightTag) > 0)
        {
            menu.removeChild(rightTag);
        }
    }

    /**
     * Maps one frame's events to focus moves. The direction branches and the action branch exclude
     * each other, but event 2048 is checked separately afterwards. Event 8192 steps focus back
     * from state 3 toward 0, 16384 steps it forward, and 32768 and 4194304 pick a side view or
     * move along the row.
     */
    private void handleKeys()
    {
        if (GameScreen.checkEvent(8192))
        {
            if (state == 1)
            {
                itemViews[slotIndex].setActive(false);
                state = 0;
                (sideIndex == 0 ? leftItemView : rightItemView).setActive(true);
                cursor = sideIndex;
            }
            else if (state == 2)
            {
                backButton.setActive(false);
                state = 1;
                itemViews[slotIndex].setActive(true);
                // cursor is rebuilt from the unchanged row position, so focus lands back on the
                // same slot.
                cursor = (byte) (2 + slotIndex + scrollOffset);
            }
            else if (state == 3)
            {
                confirmButton.setActive(false);
                backButton.setActive(true);
                state = 2;
            }

            refreshNames();
        }
        else if (GameScreen.checkEvent(16384))
        {
            if (state == 0)
            {
                leftItemView.setActive(false);
                rightItemView.setActive(false);
                state = 1;
                itemViews[slotIndex].setActive(true);
                cursor = (byte) (2 + slotIndex + scrollOffset);
            }
            else if (state == 1 && menu.indexOf(backButton) > 0)
            {
                itemViews[slotIndex].setActive(false);
                state = 2;
                backButton.setActive(true);
            }
            else if (state == 2)
            {
                backButton.setActive(false);
                confirmButton.setActive(true);
                state = 3;
            }

            refreshNames();
        }
        else if (GameScreen.checkEvent(32768))
        {
            if (state == 0)
            {
                sideIndex = 0;
                leftItemView.setActive(true);
                rightItemView.setActive(false);
                cursor = sideIndex;
            }
            else if (state == 1)
            {
                if (slotIndex > 0)
                {
                    itemViews[slotIndex].setActive(false);
                    --slotIndex;
                    itemViews[slotIndex].setActive(true);
                }
                else if (scrollOffset > 0)
                {
                    --scrollOffset;
                    itemViews[0].setActive(false);
                    itemViews[0].setActive(true);
                    refreshItemViews();
                }
                else
                {
                    // Wrap around to the end of the list
                    scrollOffset = (byte) (GameSession.instance.entries.length - 2 - 3);
                    itemViews[slotIndex].setActive(false);
                    slotIndex = 2;
                    itemViews[slotIndex].setActive(true);
                    refreshItemViews();
                }

                cursor = (byte) (2 + slotIndex + scrollOffset);
            }

            refreshNames();
        }
        else if (GameScreen.checkEvent(4194304))
        {
            if (state == 0)
            {
                sideIndex = 1;
                leftItemView.setActive(false);
                rightItemView.setActive(true);
                cursor = sideIndex;
            }
            else if (state == 1)
            {
                // Moves the column first and scrolls only from column 2; past the last offset it
                // wraps back to slot 2.
                if (slotIndex < 2)
                {
                    itemViews[slotIndex].setActive(false);
                    ++slotIndex;
                    itemViews[slotIndex].setActive(true);
                }
                else if (scrollOffset < GameSession.instance.entries.length - 2 - 3)
                {
                    ++scrollOffset;
                    itemViews[2].setActive(false);
                    itemViews[2].setActive(true);
                    refreshItemViews();
                }
                else
                {
                    // Wrap around to the start of the list
                    scrollOffset = 0;
                    itemViews[2].setActive(false);
                    slotIndex = 0;
                    itemViews[slotIndex].setActive(true);
                    refreshItemViews();
                }

                cursor = (byte) (2 + slotIndex + scrollOffset);
            }

            refreshNames();
        }
        else if (GameScreen.checkEvent(4096) || MainCanvas.consumeBack())
        {
            handleAction();
        }

        // Event 2048 first cancels a pending selection. Only when there is none does it leave the
        // screen by setting Counter's pending state to 0, after sending any slot order changes
        // when Counter.instance.mode is 4.
        if (GameScreen.checkEvent(2048))
        {
            if (selectMode)
            {
                selectMode = false;
                marker.label = GameTexts.backLabel;
            }
            else
            {
                if (Counter.instance.mode == 4)
                {
                    syncSlotsToServer();
                }

                Counter.instance.setPendingState((byte) 0);
            }
        }
    }

    /**
     * Sends the new slot of each pet whose rank differs from its slot index. The first pass only
     * counts, because the count byte is written before the entries. The second pass writes id and
     * slot and then sets rank, so a repeated call sends nothing. With pet A (rank 0) in slot 1 and
     * pet B (rank 1) in slot 0, it writes 2, then B's id with 0, then A's id with 1.
     */
    public static void syncSlotsToServer()
    {
        byte changedCount = 0;
        int slotIndex;

        for (slotIndex = 0; slotIndex < GameSession.instance.entries.length; slotIndex++)
        {
            Pet currentPet;

            if ((currentPet = (Pet) GameSession.instance.entries.getPet(slotIndex)) != null && currentPet.rank != slotIndex)
            {
                changedCount++;
            }
        }

        // Nothing is sent and no busy indicator is shown when no rank changed.
        if (changedCount > 0)
        {
            NetworkThread.session.begin(0, 4, 4);
            NetworkThread.session.writeByte(changedCount);

            for (slotIndex = 0; slotIndex < GameSession.instance.entries.length; slotIndex++)
            {
                Pet changedPet;

                if ((changedPet = (Pet) GameSession.instance.entries.getPet(slotIndex)) != null && changedPet.rank != slotIndex)
                {
                    NetworkThread.session.writeInt((int) changedPet.id);
                    NetworkThread.session.writeByte((byte) slotIndex);
                    changedPet.rank = (byte) slotIndex;
                }
            }

            NetworkThread.session.end();
            MainCanvas.showBusy();
        }
    }

    /**
     * Without a selection in state 0 or 1, picks the focused pet. With a selection, a press on the
     * same slot opens the pet's details and a press on another slot swaps the two. In states 2 and
     * 3 it starts a rename or a removal prompt for the picked pet.
     */
    private void handleAction()
    {
        if (selectMode)
        {
            if (state == 0 || state == 1)
            {
                if (pendingSlot == cursor)
                {
                    if (GameSession.instance.entries.getPet(cursor) != null)
                    {
                        // Slot 0's detail panel receives both top pets, and the slot 1 pet may be
                        // null here.
                        if (cursor == 0)
                        {
                            detailPanel = new PetInfoScreen((Pet) GameSession.instance.entries.getPet(0), (Pet) GameSession.instance.entries.getPet(1));
                        }
                        else
                        {
                            detailPanel = new PetInfoScreen((Pet) GameSession.instance.entries.getPet(cursor));
                        }

                        panelVisible = true;
                    }
                }
                else
                {
                    // Only pendingSlot was checked for a pet; cursor may point at an empty slot.
                    GameSession.instance.entries.exchangeSlots(pendingSlot, cursor);
                    refreshAll();
                }

                // Either outcome ends the selection.
                selectMode = false;
                marker.label = GameTexts.backLabel;
            }
            else if (state == 2)
            {
                nameForm = null;
                nameField = null;
                nameForm = new Form(GameTexts.homeTexts[stringBase + 4]);
                // The field starts with the current name and accepts at most 6 characters;
                // constraint 0 allows any text.
                nameField = new TextField(GameTexts.homeTexts[stringBase + 4], ((Pet) GameSession.instance.entries.getPet(pendingSlot)).name, 6, 0);

                nameForm.append(nameField);
                nameForm.addCommand(new Command(GameTexts.getMenuText(38), 4, 1));
                nameForm.addCommand(new Command(GameTexts.getMenuText(39), 2, 1));
                // The Form replaces the canvas until commandAction switches back.
                nameForm.setCommandListener(this);
                GameMidlet.instance.display.setCurrent(nameForm);
            }
            else if (state == 3)
            {
                // The removal prompt appears only when hasMultiplePets is true; otherwise the
                // press does nothing.
                if (GameSession.instance.entries.hasMultiplePets())
                {
                    dialogActive = true;
                    MainCanvas.instance.setPrompt(GameTexts.homeTexts[stringBase + 5], GameTexts.homeTexts[stringBase + 6]);
                    confirmButton.setActive(false);
                }
            }
        }
        else if (!selectMode)
        {
            if (state < 2)
            {
                if ((Pet) GameSession.instance.entries.getPet(cursor) != null)
                {
                    selectMode = true;
                    marker.label = GameTexts.cancelLabel;
                    pendingSlot = cursor;

                    if (pendingSlot > 1)
                    {
                        // In state 1 this equals cursor; highlight stores the slot number, so the
                        // outline shows only while that slot is in view.
                        highlight = (byte) (scrollOffset + slotIndex + 2);
                    }
                    else
                    {
                        highlight = pendingSlot;
                    }
                }
            }
            else if ((state == 2 || state == 3) && !dialogActive)
            {
                // The buttons act only on a picked pet, so pressing one without a selection shows
                // a notice.
                MainCanvas.showNotice(GameTexts.homeTexts[stringBase + 7]);
            }
        }
    }

    /**
     * Returns the focused slot when it holds a pet in state 0 or 1, otherwise -1; in state 1 with
     * scrollOffset 1 and slotIndex 2 it returns 5.
     */
    public final byte getSelectedSlot()
    {
        return (state == 0 || state == 1) && GameSession.instance.entries.getPet(state == 0 ? (int) sideIndex : (2 + scrollOffset + slotIndex)) != null ? (state == 0 ? sideIndex : (byte) (2 + scrollOffset + slotIndex)) : -1;
    }

    /**
     * Removing backButton also stops handleKeys from moving focus past the row, since that step
     * checks indexOf.
     */
    public final void hideButtons()
    {
        menu.removeChild(backButton);
        menu.removeChild(confirmButton);
    }

    /**
     * Only a command whose label equals GameTexts.confirmLabel applies the name; any command
     * returns the display to the canvas.
     */
    public final void commandAction(Command cmd, Displayable disp)
    {
        if (cmd.getLabel().equals(GameTexts.confirmLabel))
        {
            editedText = nameField.getString().trim();

            // A name that is empty after trimming is rejected with a notice and nothing is sent.
            if (editedText.length() > 0)
            {
                ((Pet) GameSession.instance.entries.getPet(pendingSlot)).name = editedText;
                Widget slotView;

                if (pendingSlot == 0)
                {
                    slotView = leftItemView;
                    slotView.setHint(editedText);
                }
                else if (pendingSlot == 1)
                {
                    slotView = rightItemView;
                    slotView.setHint(editedText);
                }
                else if (pendingSlot - 2 >= scrollOffset && pendingSlot - 2 <= scrollOffset + 2)
                {
                    slotView = itemViews[pendingSlot - scrollOffset - 2];
                    slotView.setHint(editedText);
                }

                // The new name is sent with the pet's id before refreshAll updates every view.
                NetworkThread.session.begin(0, 4, 2);
                NetworkThread.session.writeInt((int) GameSession.instance.entries.getPet(pendingSlot).getId());
                NetworkThread.session.writeUTF(editedText);
                NetworkThread.session.end();
                refreshAll();
            }
            else
            {
                MainCanvas.showNotice(GameTexts.homeTexts[stringBase + 8]);
            }
        }

        GameMidlet.instance.display.setCurrent(GameMidlet.instance.canvas);
    }

    /**
     * Resyncs all views with the entries after a swap, removal, rename or closing the detail
     * panel.
     */
    private void refreshAll()
    {
        refreshInfoText();
        refreshSideIcons();
        refreshNames();
        refreshItemViews();
    }

    /**
     * Row views show slots 2 + scrollOffset through 4 + scrollOffset; empty ones get icon -1 and
     * no hint.
     */
    private void refreshItemViews()
    {
        for (int viewIndex = 0; viewIndex < 3; viewIndex++)
        {
            if (GameSession.instance.entries.getPet(2 + scrollOffset + viewIndex) != null)
            {
                itemViews[viewIndex].setIconId(((Pet) GameSession.instance.entries.getPet(2 + scrollOffset + viewIndex)).getImageId());
                itemViews[viewIndex].setHint(((Pet) GameSession.instance.entries.getPet(2 + scrollOffset + viewIndex)).name);
            }
            else
            {
                itemViews[viewIndex].setIconId(-1);
                itemViews[viewIndex].hasHint = false;
            }
        }

        scrollBar.setValue(scrollOffset);
    }

    /**
     * Updates hints only; icons are left to refreshSideIcons and refreshItemViews.
     */
    private void refreshNames()
    {
        if (GameSession.instance.entries.getPet(0) != null)
        {
            leftItemView.setHint(((Pet) GameSession.instance.entries.getPet(0)).name);
        }
        else
        {
            leftItemView.hasHint = false;
        }

        if (GameSession.instance.entries.getPet(1) != null)
        {
            rightItemView.setHint(((Pet) GameSession.instance.entries.getPet(1)).name);
        }
        else
        {
            rightItemView.hasHint = false;
        }

        for (int iconIndex = 0; iconIndex < 3; iconIndex++)
        {
            if (GameSession.instance.entries.getPet(2 + scrollOffset + iconIndex) != null)
            {
                itemViews[iconIndex].setHint(((Pet) GameSession.instance.entries.getPet(2 + scrollOffset + iconIndex)).name);
            }
            else
            {
                itemViews[iconIndex].hasHint = false;
            }
        }
    }

    /**
     * The left and right views use getSpriteId(true) and getSpriteId(false), with level taken from
     * the pet's speed; an empty right slot is cleared with setIcon(null) instead of icon -1.
     */
    private void refreshSideIcons()
    {
        if (GameSession.instance.entries.getPet(0) != null)
        {
            leftItemView.setIconId(((Pet) GameSession.instance.entries.getPet(0)).getSpriteId(true));
            leftItemView.level = ((Pet) GameSession.instance.entries.getPet(0)).speed;
        }
        else
        {
            leftItemView.setIconId(-1);
        }

        if (GameSession.instance.entries.getPet(1) != null)
        {
            rightItemView.setIconId(((Pet) GameSession.instance.entries.getPet(1)).getSpriteId(false));
            rightItemView.level = ((Pet) GameSession.instance.entries.getPet(1)).speed;
        }
        else
        {
            rightItemView.setIcon((Image) null);
        }
    }

    /**
     * With both top pets present, shows homeTexts[stringBase + 9] followed by describeBonus for
     * the pair; otherwise shows homeTexts[stringBase + 10].
     */
    public final void refreshInfoText()
    {
        if (GameSession.instance.entries.getPet(0) != null && GameSession.instance.entries.getPet(1) != null)
        {
            infoLabel.addText((new StringBuffer(String.valueOf(GameTexts.homeTexts[stringBase + 9]))).append(GameSession.instance.entries.describeBonus((Pet) GameSession.instance.entries.getPet(0), (Pet) GameSession.instance.entries.getPet(1))).toString());
        }
        else
        {
            infoLabel.addText(GameTexts.homeTexts[stringBase + 10]);
        }
    }
}
