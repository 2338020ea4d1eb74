package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Inventory screen with two scrolling views over one inventory: slots 0-19 as a strip of five, and
 * slots from 20 on as a grid of two rows by five columns. It also opens the item view and item
 * dialog as modal overlays.
 */
public final class EquipScreen {

    /**
     * Static so other screens can open or close the overlays. paint gives them priority, dialog
     * first, then fight.
     */
    public static boolean inFight;
    public static boolean inDialog;
    /**
     * Set from outside when the inventory changed. The next paint rebuilds icons and the name line
     * once, then clears it.
     */
    public static boolean refreshPending;
    private short langOffset;
    private int blinkTick;
    private ItemView fight;
    private Popup dialog;
    private Panel panel;
    private IconSlot[] equipSlots;
    private IconSlot[] gridSlots;
    private ScrollBar equipScrollbar;
    private ScrollBar gridScrollbar;
    private TextBox nameLabel;
    private Button confirmButton;
    private byte selectedIndex;
    private boolean inEquipRow;
    private boolean picking;
    private byte equipIndex;
    private byte gridIndex;
    private byte equipScroll;
    private byte gridScroll;
    /**
     * Passed to ItemView.open unchanged; -1 until someone assigns it.
     */
    public byte target = -1;

    public EquipScreen() {
        langOffset = Resources.textBase((byte) 1);
        initUi();
    }

    /**
     * Builds the whole widget tree. The slot coordinates here must match those used by drawCursor
     * and drawScrollArrows.
     */
    private void initUi() {
        panel = new Panel(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        panel.add(new Box(5, 89, 166, 52, 0xFFFFFF, null, true));
        panel.add(new Box(10, 108, 156, 30, 0x585858, null, false));
        Label label = new Label(" " + Resources.texts[langOffset + 0] + "", 10, 91);
        label.emphasized = true;
        panel.add(label);
        panel.add(new Label(null, 80, 90, 86, 14));
        // Strip slot i shows inventory item equipScroll + i, e.g. slot 2 at scroll 3 shows item 5.
        // Its x is 19 + 29 * i, so slot 2 sits at x = 77.
        equipSlots = new IconSlot[5];
        for (int i = 0; i < equipSlots.length; i++) {
            if (Player.current.inventory.getItem(equipScroll + i) != null) {
                equipSlots[i] = new IconSlot(((Item) Player.current.inventory.getItem(equipScroll + i)).iconId(), 0 + 19 + 29 * i, 112, 22, 22);
            } else {
                equipSlots[i] = new IconSlot(-1, 0 + 19 + 29 * i, 112, 22, 22);
            }
            equipSlots[i].backgroundColor = 0x585858;
            panel.add(equipSlots[i]);
        }
        // Five visible out of the strip's twenty slots.
        equipScrollbar = new ScrollBar(10, 144, 156, 5, 20, (byte) 0);
        panel.add(equipScrollbar);
        panel.add(new Box(5, 5, 166, 75, 0xFFFFFF,
                Resources.texts[langOffset + 1], true));
        panel.add(new Box(10, 24, 156, 53, 0x585858, null, false));
        gridSlots = new IconSlot[10];
        for (int i = 0; i < gridSlots.length; i++) {
            // the grid is filled column by column: top row takes even cells, bottom row odd ones
            int cell = i < 5 ? 2 * i : 2 * (i - 5) + 1;
            if (Player.current.inventory
                    .getItem(gridScroll + 20 + cell) != null) {
                gridSlots[i] = new IconSlot(((Item) Player.current.inventory
                        .getItem(gridScroll + 20 + cell)).iconId(),
                        0 + 19 + 29 * (i % 5), 92 + 25 * (i / 5) - 65, 22, 22);
            } else {
                // Grid rows sit at y = 92 - 65 = 27 and 27 + 25 = 52; drawCursor hardcodes 27 for
                // the same positions.
                gridSlots[i] = new IconSlot(-1, 0 + 19 + 29 * (i % 5), 92 + 25
                        * (i / 5) - 65, 22, 22);
            }
            gridSlots[i].backgroundColor = 0x585858;
            panel.add(gridSlots[i]);
        }
        // One scroll step is one grid column of two items. A capacity of 60 gives (60 - 20) / 2 =
        // 20 columns.
        gridScrollbar = new ScrollBar(
                10,
                82,
                156,
                5,
                (Player.current.inventory.capacity - 20) / 2,
                (byte) 0);
        panel.add(gridScrollbar);
        panel.add(new Box(5, 150, 166, 35, 0xFFFFFF, null, false));
        nameLabel = new TextBox(
                8,
                151,
                160,
                40,
                1,
                (Player.current.inventory.getItem(gridScroll + 20) != null ? ((Item) Player.current.inventory
                        .getItem(gridScroll + 20)).name : ""));
        panel.add(nameLabel);
        panel.add(Resources.sharedComponent);
        confirmButton = new Button(
                Resources.exitLabel,
                MainCanvas.screenWidth - 30 - 1,
                MainCanvas.screenHeight - 18 - 1,
                30,
                18);
        panel.add(confirmButton);
        // The static flags are reset as well, so a new screen never starts inside an overlay left
        // from a previous one.
        inEquipRow = false;
        gridSlots[0].setSelected(true);
        selectedIndex = 0;
        inDialog = false;
        inFight = false;
        refreshPending = false;
    }

    public final void paint(Graphics graphics) {
        if (inDialog) {
            if (dialog != null) {
                dialog.paint(graphics);
                // The dialog can only be closed while it is not in battle. Clearing the keys stops
                // the same press from reaching the screen below on the next frame.
                if (MainCanvas.isKeyPressed(2048) && !dialog.inBattle) {
                    inDialog = false;
                    dialog = null;
                    MainCanvas.clearKeys();
                }
            }
            return;
        }
        if (inFight) {
            if (MainCanvas.isKeyPressed(2048) && !fight.busy) {
                inFight = false;
                MainCanvas.clearKeys();
            }
            fight.paint(graphics);
            // Icons are refreshed every frame while the item view is open, since it may change the
            // inventory.
            refreshSlots();
            return;
        }
        if (refreshPending) {
            fight = null;
            refreshSlots();
            updateLabel();
            refreshPending = false;
        }
        processInput(graphics);
    }

    private void processInput(Graphics graphics) {
        // A tap is handled the same as the select key.
        if (MainCanvas.isKeyPressed(4096) || Pointer.isTapped()) {
            handleSelection();
        } else {
            if (MainCanvas.isKeyPressed(32768)) {
                if (inEquipRow) {
                    if (equipIndex > 0) {
                        equipSlots[equipIndex].setSelected(false);
                        equipIndex--;
                        equipSlots[equipIndex].setSelected(true);
                    } else {
                        // At the left edge this key first scrolls, then wraps to the last page
                        // with the cursor on the last column.
                        if (equipScroll > 0) {
                            equipScroll--;
                        } else {
                            equipSlots[equipIndex].setSelected(false);
                            equipIndex = 4;
                            // The strip has 20 slots with 5 visible, so its scroll runs 0 to 15.
                            equipScroll = (byte) (20 - equipSlots.length);
                            equipSlots[equipIndex].setSelected(true);
                        }
                        refreshSlots();
                    }
                } else {
                    if (gridIndex % 5 > 0) {
                        gridSlots[gridIndex].setSelected(false);
                        gridIndex--;
                        gridSlots[gridIndex].setSelected(true);
                    } else {
                        if (gridScroll > 0) {
                            gridScroll--;
                        } else {
                            gridSlots[gridIndex].setSelected(false);
                            // Wrapping keeps the cursor in its row: index 4 for the top row, 9 for
                            // the bottom.
                            gridIndex = (byte) ((gridIndex % 2 == 0) ? 4 : 9);
                            // This wrap limit comes from backpackSize, not inventory.capacity.
                            gridScroll = (byte) ((Player.current.backpackSize - 10) / 2);
                            gridSlots[gridIndex].setSelected(true);
                        }
                        refreshSlots();
                    }
                }
                updateLabel();
            } else {
                if (MainCanvas.isKeyPressed(4194304)) {
                    if (inEquipRow) {
                        if (equipIndex < equipSlots.length - 1) {
                            equipSlots[equipIndex].setSelected(false);
                            equipIndex++;
                            equipSlots[equipIndex].setSelected(true);
                        } else {
                            if (equipScroll < 20 - equipSlots.length) {
                                equipScroll++;
                            } else {
                                equipSlots[equipIndex].setSelected(false);
                                equipIndex = (byte) (0);
                                equipScroll = (byte) (0);
                                equipSlots[equipIndex].setSelected(true);
                            }
                            refreshSlots();
                        }
                    } else {
                        if (gridIndex % 5 < 4) {
                            gridSlots[gridIndex].setSelected(false);
                            gridIndex++;
                            gridSlots[gridIndex].setSelected(true);
                        } else {
                            // Last column page is (capacity - 20 - 10) / 2. For a capacity of 60
                            // that is 15, where columns 15-19 are visible.
                            if (gridScroll < (Player.current.inventory.capacity - 20 - gridSlots.length) / 2) {
                                gridScroll++;
                            } else {
                                gridSlots[gridIndex].setSelected(false);
                                gridIndex = (byte) ((gridIndex % 2 == 0) ? 0 : 5);
                                gridScroll = (byte) 0;
                                gridSlots[gridIndex].setSelected(true);
                            }
                            refreshSlots();
                        }
                    }
                    updateLabel();
                } else {
                    if (MainCanvas.isKeyPressed(8192)) {
                        if (inEquipRow) {
                            equipSlots[equipIndex].setSelected(false);
                            // Up from the strip lands in the grid's bottom row, same screen
                            // column. The two scrolls are independent, so the item column can
                            // differ.
                            gridIndex = (byte) (equipIndex + 5);
                            gridSlots[gridIndex].setSelected(true);
                            inEquipRow = false;
                        } else {
                            if (gridIndex > 4) {
                                gridSlots[gridIndex].setSelected(false);
                                gridIndex -= 5;
                                gridSlots[gridIndex].setSelected(true);
                            }
                        }
                        updateLabel();
                    } else {
                        if (MainCanvas.isKeyPressed(16384)) {
                            if (!inEquipRow) {
                                if (gridIndex > 4) {
                                    gridSlots[gridIndex].setSelected(false);
                                    inEquipRow = true;
                                    // Down from the grid's bottom row enters the strip at the same
                                    // screen column. From the top row it only moves to the bottom
                                    // row.
                                    equipIndex = (byte) (gridIndex % 5);
                                    equipSlots[equipIndex].setSelected(true);
                                } else {
                                    gridSlots[gridIndex].setSelected(false);
                                    gridIndex += 5;
                                    gridSlots[gridIndex].setSelected(true);
                                }
                            }
                            updateLabel();
                        } else {
                            if (MainCanvas.isKeyPressed(2)) {
                                if (inEquipRow) {
                                    // Paging back on the strip moves only when a full page exists.
                                    // The grid clamps to 0 instead.
                                    if (equipScroll >= 5) {
                                        equipScroll -= 5;
                                    }
                                } else {
                                    if (gridScroll >= 5) {
                                        gridScroll -= 5;
                                    } else {
                                        gridScroll = (byte) (0);
                                    }
                                }
                                refreshSlots();
                                updateLabel();
                            } else {
                                if (MainCanvas.isKeyPressed(8)) {
                                    if (inEquipRow) {
                                        // Paging forward on the strip clamps to the last scroll of
                                        // 15. For example, 12 becomes 15, not 17.
                                        if (equipScroll <= 10) {
                                            equipScroll += 5;
                                        } else {
                                            equipScroll = (byte) (20 - equipSlots.length);
                                        }
                                    } else {
                                        if (gridScroll <= (Player.current.backpackSize - 10) / 2 - 5) {
                                            gridScroll += 5;
                                        } else {
                                            gridScroll = (byte) ((Player.current.backpackSize - 10) / 2);
                                        }
                                    }
                                    refreshSlots();
                                    updateLabel();
                                } else {
                                    if (MainCanvas.isKeyPressed(2048)) {
                                        // The back key first cancels a pending pick. Otherwise it
                                        // returns the counter to mode 0, except in modes 4 and 6.
                                        // Mode 1 applies inventory changes before leaving.
                                        if (picking) {
                                            picking = false;
                                            confirmButton.label = Resources.exitLabel;
                                        } else if (Counter.instance != null
                                                && (Counter.instance.mode != 4)
                                                && (Counter.instance.mode != 6)) {
                                            if (Counter.instance.mode == 1) {
                                                Player.current.inventory.applyChanges();
                                            }
                                            Counter.instance.setMode((byte) 0);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        panel.paint(graphics);
        // The current seed value is printed centred at x = 130.
        Draw.drawIcon(graphics, 33, 85, 92, 20);
        Draw.drawText(130, 92, graphics, "" + Player.current.seed, Graphics.HCENTER
                | Graphics.TOP);
        drawScrollArrows(graphics);
        drawCursor(graphics);
    }

    private void drawScrollArrows(Graphics graphics) {
        // Arrows appear only where the view can scroll further. The limits must match the ones
        // used by the navigation keys.
        if (gridScroll != 0) {
            Draw.drawSprite(graphics, 35, 11, 46, 0, Draw.leftArrow);
        }
        if (gridScroll != (Player.current.inventory.capacity - 20 - gridSlots.length) / 2) {
            Draw.drawSprite(graphics, 35, 158, 46, 0, Draw.rightArrow);
        }
        if (equipScroll != 0) {
            Draw.drawSprite(graphics, 35, 11, 120, 0, Draw.leftArrow);
        }
        if (equipScroll != 20 - equipSlots.length) {
            Draw.drawSprite(graphics, 35, 158, 120, 0, Draw.rightArrow);
        }
    }

    /**
     * Mode 1 picks in two presses. The first press marks a non-empty slot. A second press on the
     * same slot opens the item view; on another slot it swaps the two.
     */
    private void handleSelection() {
        if (Counter.instance != null && (Counter.instance.mode == 1)) {
            byte index = currentIndex();
            if (picking) {
                if (picking) {
                    if (index == selectedIndex) {
                        inFight = true;
                        fight = new ItemView((int) ((Item) Player.current.inventory
                                .getItem((int) selectedIndex)).itemId());
                        fight.open((byte) 1, target, selectedIndex);
                    } else {
                        Player.current.inventory.swap(selectedIndex, index);
                    }
                    refreshSlots();
                    picking = false;
                    confirmButton.label = Resources.exitLabel;
                }
            } else if (Player.current.inventory.getItem((int) index) != null) {
                picking = true;
                confirmButton.label = Resources.cancelLabel;
                selectedIndex = index;
            }
        } else {
            if (Counter.instance != null
                    && Counter.instance.mode == 3) {
                selectedIndex = currentIndex();
                if (Player.current.inventory.getItem((int) selectedIndex) != null) {
                    inFight = true;
                    fight = null;
                    fight = new ItemView((int) ((Item) Player.current.inventory
                            .getItem((int) selectedIndex)).itemId());
                    fight.open((byte) 1, target, selectedIndex);
                } else {
                    // In mode 3, choosing an empty slot empties the counter's pending item slot.
                    Counter.instance.mainPanel.itemSlot.pending.count = 0;
                    Counter.instance.mainPanel.itemSlot.pending.item = null;
                    Counter.instance.mainPanel.itemSlot.refresh();
                }
            } else {
                if (Counter.instance != null
                        && (Counter.instance.mode == 4 || Counter.instance.mode == 0
                        || Counter.instance.mode == 6)) {
                    selectedIndex = currentIndex();
                    if (Player.current.inventory.getItem((int) selectedIndex) != null) {
                        inFight = true;
                        fight = null;
                        fight = new ItemView((int) ((Item) Player.current.inventory
                                .getItem((int) selectedIndex)).itemId());
                        fight.open((byte) 1, target, selectedIndex);
                    } else if (Counter.instance.subMode == 2) {
                        if (Counter.infoScreen.selection()[1] >= 0) {
                            Player.current.inventory.setItem(
                                    Counter.infoScreen.selection()[1],
                                    ItemFactory.instance.create(Counter.infoScreen.selection()[0]));
                        }
                        Counter.infoScreen.setSelection(-1, -1);
                        Counter.infoScreen.active = false;
                        inFight = false;
                    }
                }
            }
        }
        updateLabel();
    }

    /**
     * Maps the cursor to an inventory index. The result is a byte, so indices must stay below 128.
     */
    private byte currentIndex() {
        if (inEquipRow) {
            return (byte) (equipScroll + equipIndex);
        }
        // grid cells are stored after the 20 slots of the lower row
        byte pos = (byte) (gridScroll * 2 + (gridIndex < 5 ? gridIndex * 2
                : (gridIndex - 5) * 2 + 1));
        return (byte) (20 + pos);
    }

    private void drawCursor(Graphics graphics) {
        graphics.setColor(0xFFFF00);
        blinkTick++;
        // offset cycles 0,0,1,1,2,2 over six frames. The rectangle grows by offset on each side to
        // pulse.
        byte offset = (byte) (blinkTick / 2 % 3);
        if (picking) {
            // Only the picked slot is outlined, and only while its index lies inside the visible
            // strip or grid page.
            if (selectedIndex < 20) {
                if (selectedIndex >= equipScroll
                        && selectedIndex < equipScroll + 5) {
                    graphics.drawRect(
                            19 + 29 * (selectedIndex - equipScroll) - offset,
                            112 - offset,
                            22 + 2 * offset,
                            22 + 2 * offset);
                }
            } else {
                if (selectedIndex - 20 >= gridScroll * 2
                        && selectedIndex - 20 < gridScroll * 2 + 10) {
                    // pos / 2 is the visible column and pos % 2 the row, the inverse of the grid's
                    // column-major fill.
                    byte pos = (byte) (selectedIndex - 20 - gridScroll * 2);
                    graphics.drawRect(
                            19 + 29 * (pos / 2) - offset,
                            27 + (pos % 2) * 25 - offset,
                            22 + 2 * offset,
                            22 + 2 * offset);
                }
            }
        }
    }

    private void refreshSlots() {
        for (int i = 0; i < equipSlots.length; i++) {
            equipSlots[i].setIcon(Player.current.inventory
                    .getItem(equipScroll + i) != null ? ((Item) Player.current.inventory
                    .getItem(equipScroll + i)).iconId() : -1);
        }
        for (int i = 0; i < gridSlots.length; i++) {
            int cell = i < 5 ? 2 * i : 2 * (i - 5) + 1;
            // Unlike initUi, this uses gridScroll * 2, since each scroll step is one column of two
            // items.
            gridSlots[i].setIcon(Player.current.inventory
                    .getItem(gridScroll * 2 + 20 + cell) != null ? ((Item) Player.current.inventory
                    .getItem(gridScroll * 2 + 20 + cell)).iconId() : -1);
        }
        // Only the bar of the row holding the cursor is moved. The other keeps its last position.
        ScrollBar sb = (inEquipRow) ? equipScrollbar : gridScrollbar;
        sb.setPosition((int) (byte) (inEquipRow ? equipScroll : gridScroll));
    }

    /**
     * Shows the name of the item under the cursor, or an empty line for an empty slot. The index
     * is computed as in currentIndex.
     */
    private void updateLabel() {
        byte pos = (inEquipRow) ? (byte) (equipScroll + equipIndex)
                : (byte) (gridScroll * 2 + (gridIndex < 5 ? gridIndex * 2
                : (gridIndex - 5) * 2 + 1) + 20);
        nameLabel
                .setText(Player.current.inventory.getItem((int) pos) != null ? ((Item) Player.current.inventory
                        .getItem((int) pos)).name : "");
    }
}
