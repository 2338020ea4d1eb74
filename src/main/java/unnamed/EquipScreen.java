/*
 * Shows stored items as a five-slot row over storage cells 0 to 19 and a two-row, five-column grid
 * over cells 20 and up, and lets the cursor move, scroll and select in them. Each paint call first
 * gives the frame to an open dialog or PetSkillPanel. Otherwise it applies a pending refresh, lets
 * processInput handle one event, then draws the panel, money, scroll arrows and pick cursor.
 * handleSelection acts on the cell under the cursor according to Counter.instance.mode: it swaps
 * two cells, opens a PetSkillPanel, or clears a mail attachment or info-screen pair. refreshSlots
 * and updateLabel follow scroll or index changes so that the icons, scrollbar and name match the
 * cursor.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class EquipScreen {

    /**
     * Static so other screens can open or close the overlays. paint gives them priority, dialog
     * first, then usePanel.
     */
    public static boolean inUsePanel;
    public static boolean inDialog;
    /**
     * Set true to make the next paint drop the use panel and reload the icons and name; initUi
     * clears it.
     */
    public static boolean refreshPending;
    /**
     * Base index into GameTexts.homeTexts for this screen's captions.
     */
    private short langOffset;
    /**
     * Frame counter from which drawCursor derives the pulsing frame offset.
     */
    private int blinkTick;
    private PetSkillPanel usePanel;
    private PetInfoScreen dialog;
    private LabelPanel panel;
    private ItemSlot[] equipSlots;
    private ItemSlot[] gridSlots;
    private SliderBar equipScrollbar;
    private SliderBar gridScrollbar;
    private ScrollText nameLabel;
    private Button backButton;
    /**
     * Storage index of the first cell picked for a swap, or of the cell whose item the use panel
     * shows.
     */
    private byte selectedIndex;
    /**
     * True when the cursor is in the five-slot row and false when it is in the grid; this decides
     * which index and scroll apply.
     */
    private boolean inEquipRow;
    /**
     * True after a first cell is chosen in mode 1 and until the second choice or a cancel; the
     * back button reads the cancel label meanwhile.
     */
    private boolean picking;
    /**
     * Cursor column in the row, 0 to 4.
     */
    private byte equipIndex;
    /**
     * Cursor cell in the grid: 0 to 4 is the top row and 5 to 9 the bottom row, so gridIndex % 5
     * is the column.
     */
    private byte gridIndex;
    /**
     * First row cell shown, 0 to 15, so the five visible slots never pass cell 19.
     */
    private byte equipScroll;
    /**
     * Grid scroll counted in columns; each column holds two storage cells, so one step moves the
     * view by two cells.
     */
    private byte gridScroll;
    /**
     * Passed to PetSkillPanel.setTarget unchanged; -1 until someone assigns it.
     */
    public byte target = -1;

    /**
     * Reads the text offset before initUi, because initUi uses it for the captions.
     */
    public EquipScreen() {
        langOffset = GameTexts.getCountOffset((byte) 1);
        initUi();
    }

    /**
     * Builds the panel from top to bottom: the grid box, caption and slots, and the row box,
     * caption and slots, each with its scrollbar, then the name box and the confirm and back
     * buttons. Afterwards it puts the cursor on grid cell 0 and closes both overlays.
     */
    private void initUi() {
        panel = new LabelPanel(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        panel.addChild(new PanelBox(5, 89, 166, 52, 0xFFFFFF, null, true));
        panel.addChild(new PanelBox(10, 108, 156, 30, 0x585858, null, false));
        TextLabel label = new TextLabel(" " + GameTexts.homeTexts[langOffset + 0] + "", 10, 91);
        label.shadow = true;
        panel.addChild(label);
        panel.addChild(new TextLabel(null, 80, 90, 86, 14));
        equipSlots = new ItemSlot[5];
        for (int i = 0; i < equipSlots.length; i++) {
            if (GameSession.instance.slots.getSlot(equipScroll + i) != null) {
                // Slot x is 19 + 29 * i, so the five slots sit at x 19, 48, 77, 106 and 135; an
                // empty cell gets icon -1.
                equipSlots[i] = new ItemSlot(((Item2) GameSession.instance.slots.getSlot(equipScroll + i)).getDisplayId(), 0 + 19 + 29 * i, 112, 22, 22);
            } else {
                equipSlots[i] = new ItemSlot(-1, 0 + 19 + 29 * i, 112, 22, 22);
            }
            equipSlots[i].background = 0x585858;
            panel.addChild(equipSlots[i]);
        }
        equipScrollbar = new SliderBar(10, 144, 156, 5, 20, (byte) 0);
        panel.addChild(equipScrollbar);
        panel.addChild(new PanelBox(5, 5, 166, 75, 0xFFFFFF,
                GameTexts.homeTexts[langOffset + 1], true));
        panel.addChild(new PanelBox(10, 24, 156, 53, 0x585858, null, false));
        gridSlots = new ItemSlot[10];
        for (int i = 0; i < gridSlots.length; i++) {
            // the grid is filled column by column: top row takes even cells, bottom row odd ones
            int cell = i < 5 ? 2 * i : 2 * (i - 5) + 1;
            if (GameSession.instance.slots
                    .getSlot(gridScroll + 20 + cell) != null) {
                // y is 92 + 25 * (i / 5) - 65, which gives 27 for the top row (i < 5) and 52 for
                // the bottom row.
                gridSlots[i] = new ItemSlot(((Item2) GameSession.instance.slots
                        .getSlot(gridScroll + 20 + cell)).getDisplayId(),
                        0 + 19 + 29 * (i % 5), 92 + 25 * (i / 5) - 65, 22, 22);
            } else {
                gridSlots[i] = new ItemSlot(-1, 0 + 19 + 29 * (i % 5), 92 + 25
                        * (i / 5) - 65, 22, 22);
            }
            gridSlots[i].background = 0x585858;
            panel.addChild(gridSlots[i]);
        }
        // Its range is the number of grid columns, (slots.size - 20) / 2; for example, 60 cells
        // give 20.
        gridScrollbar = new SliderBar(
                10,
                82,
                156,
                5,
                (GameSession.instance.slots.size - 20) / 2,
                (byte) 0);
        panel.addChild(gridScrollbar);
        panel.addChild(new PanelBox(5, 150, 166, 35, 0xFFFFFF, null, false));
        // Starts with the name in storage cell 20, the cell under the starting cursor.
        nameLabel = new ScrollText(
                8,
                151,
                160,
                40,
                1,
                (GameSession.instance.slots.getSlot(gridScroll + 20) != null ? ((Item2) GameSession.instance.slots
                        .getSlot(gridScroll + 20)).name : ""));
        panel.addChild(nameLabel);
        panel.addChild(GameTexts.confirmButton);
        backButton = new Button(
                GameTexts.backLabel,
                GameScreen.screenWidth - 30 - 1,
                GameScreen.screenHeight - 18 - 1,
                30,
                18);
        panel.addChild(backButton);
        // The cursor starts on the top-left grid cell, which is storage cell 20.
        inEquipRow = false;
        gridSlots[0].setActive(true);
        selectedIndex = 0;
        inDialog = false;
        inUsePanel = false;
        refreshPending = false;
    }

    public final void paint(Graphics graphics) {
        if (inDialog) {
            if (dialog != null) {
                dialog.render(graphics);
                // The dialog can only be closed while its skills are not shown. Clearing the keys stops
                // the same press from reaching the screen below on the next frame.
                if (GameScreen.checkEvent(2048) && !dialog.skillsShown) {
                    inDialog = false;
                    dialog = null;
                    GameScreen.clearFlags();
                }
            }
            return;
        }
        // While the use panel is open, refreshSlots runs on every frame, so the icons follow any
        // slot changes made in the meantime.
        if (inUsePanel) {
            if (GameScreen.checkEvent(2048) && !usePanel.dialogOpen) {
                inUsePanel = false;
                GameScreen.clearFlags();
            }
            usePanel.draw(graphics);
            refreshSlots();
            return;
        }
        // The pending refresh is applied before input, so the first event handled already sees the
        // current icons and name.
        if (refreshPending) {
            usePanel = null;
            refreshSlots();
            updateLabel();
            refreshPending = false;
        }
        processInput(graphics);
    }

    private void processInput(Graphics graphics) {
        // A selection event or a pointer tap goes to handleSelection; otherwise only the first
        // matching event in the chain below is handled in this frame.
        if (GameScreen.checkEvent(4096) || Pointer.isTapped()) {
            handleSelection();
        } else {
            // Moves back one slot. At the first visible slot the view scrolls back one step
            // instead, and at scroll 0 the cursor wraps to the last slot at the largest scroll.
            if (GameScreen.checkEvent(32768)) {
                if (inEquipRow) {
                    if (equipIndex > 0) {
                        equipSlots[equipIndex].setActive(false);
                        equipIndex--;
                        equipSlots[equipIndex].setActive(true);
                    } else {
                        if (equipScroll > 0) {
                            equipScroll--;
                        } else {
                            equipSlots[equipIndex].setActive(false);
                            // The wrap sets equipScroll to 15, which shows cells 15 to 19, and
                            // puts the cursor on column 4, which selects cell 19.
                            equipIndex = 4;
                            equipScroll = (byte) (20 - equipSlots.length);
                            equipSlots[equipIndex].setActive(true);
                        }
                        refreshSlots();
                    }
                } else {
                    if (gridIndex % 5 > 0) {
                        gridSlots[gridIndex].setActive(false);
                        gridIndex--;
                        gridSlots[gridIndex].setActive(true);
                    } else {
                        if (gridScroll > 0) {
                            gridScroll--;
                        } else {
                            gridSlots[gridIndex].setActive(false);
                            // The row is kept: a cursor at 0 goes to 4, and one at 5 goes to 9.
                            gridIndex = (byte) ((gridIndex % 2 == 0) ? 4 : 9);
                            gridScroll = (byte) ((GameSession.instance.width - 10) / 2);
                            gridSlots[gridIndex].setActive(true);
                        }
                        refreshSlots();
                    }
                }
                updateLabel();
            } else {
                // Moves forward one slot, mirroring the branch above: past the last visible slot
                // the view scrolls, and at the largest scroll it wraps to scroll 0 and the first
                // slot.
                if (GameScreen.checkEvent(4194304)) {
                    if (inEquipRow) {
                        if (equipIndex < equipSlots.length - 1) {
                            equipSlots[equipIndex].setActive(false);
                            equipIndex++;
                            equipSlots[equipIndex].setActive(true);
                        } else {
                            if (equipScroll < 20 - equipSlots.length) {
                                equipScroll++;
                            } else {
                                equipSlots[equipIndex].setActive(false);
                                equipIndex = (byte) (0);
                                equipScroll = (byte) (0);
                                equipSlots[equipIndex].setActive(true);
                            }
                            refreshSlots();
                        }
                    } else {
                        if (gridIndex % 5 < 4) {
                            gridSlots[gridIndex].setActive(false);
                            gridIndex++;
                            gridSlots[gridIndex].setActive(true);
                        } else {
                            // The largest grid scroll is (size - 20 - 10) / 2 columns; with 60
                            // cells that is 15, which shows columns 15 to 19.
                            if (gridScroll < (GameSession.instance.slots.size - 20 - gridSlots.length) / 2) {
                                gridScroll++;
                            } else {
                                gridSlots[gridIndex].setActive(false);
                                // 4 goes to 0 and 9 goes to 5, so the row is kept.
                                gridIndex = (byte) ((gridIndex % 2 == 0) ? 0 : 5);
                                gridScroll = (byte) 0;
                                gridSlots[gridIndex].setActive(true);
                            }
                            refreshSlots();
                        }
                    }
                    updateLabel();
                } else {
                    // Moves up: from the row to the grid's bottom cell in the same column, or from
                    // the grid's bottom row to its top row; a cursor in the top row stays put.
                    if (GameScreen.checkEvent(8192)) {
                        if (inEquipRow) {
                            equipSlots[equipIndex].setActive(false);
                            // Only the column carries over; equipScroll and gridScroll are
                            // independent, so the storage cell under the cursor can jump far.
                            gridIndex = (byte) (equipIndex + 5);
                            gridSlots[gridIndex].setActive(true);
                            inEquipRow = false;
                        } else {
                            if (gridIndex > 4) {
                                gridSlots[gridIndex].setActive(false);
                                gridIndex -= 5;
                                gridSlots[gridIndex].setActive(true);
                            }
                        }
                        updateLabel();
                    } else {
                        // Moves down: from the top grid row to the bottom row, or from the bottom
                        // row into the five-slot row at the same column; inside the row nothing
                        // happens.
                        if (GameScreen.checkEvent(16384)) {
                            if (!inEquipRow) {
                                if (gridIndex > 4) {
                                    gridSlots[gridIndex].setActive(false);
                                    inEquipRow = true;
                                    equipIndex = (byte) (gridIndex % 5);
                                    equipSlots[equipIndex].setActive(true);
                                } else {
                                    gridSlots[gridIndex].setActive(false);
                                    gridIndex += 5;
                                    gridSlots[gridIndex].setActive(true);
                                }
                            }
                            updateLabel();
                        } else {
                            // Pages back five steps. The row pages only when equipScroll is at
                            // least 5, so from 3 it stays at 3, while the grid clamps to 0.
                            if (GameScreen.checkEvent(2)) {
                                if (inEquipRow) {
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
                                // Pages forward five steps and clamps at the largest scroll: the
                                // row goes from 10 to 15, and from 12 it also goes to 15.
                                if (GameScreen.checkEvent(8)) {
                                    if (inEquipRow) {
                                        if (equipScroll <= 10) {
                                            equipScroll += 5;
                                        } else {
                                            equipScroll = (byte) (20 - equipSlots.length);
                                        }
                                    } else {
                                        if (gridScroll <= (GameSession.instance.width - 10) / 2 - 5) {
                                            gridScroll += 5;
                                        } else {
                                            gridScroll = (byte) ((GameSession.instance.width - 10) / 2);
                                        }
                                    }
                                    refreshSlots();
                                    updateLabel();
                                } else {
                                    // The first back press cancels a pending pick and restores the
                                    // back label. Otherwise, outside modes 4 and 6, it calls
                                    // setPendingState(0) on Counter, first sending the order
                                    // changes in mode 1 so that swaps are kept.
                                    if (GameScreen.checkEvent(2048)) {
                                        if (picking) {
                                            picking = false;
                                            backButton.label = GameTexts.backLabel;
                                        } else if (Counter.instance != null
                                                && (Counter.instance.mode != 4)
                                                && (Counter.instance.mode != 6)) {
                                            if (Counter.instance.mode == 1) {
                                                GameSession.instance.slots.sendOrderChanges();
                                            }
                                            Counter.instance.setPendingState((byte) 0);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The panel is drawn after input, so this frame already shows the state just changed.
        panel.paint(graphics);
        // The current money value is printed centred at x = 130.
        Util.drawTile(graphics, 33, 85, 92, 20);
        Util.drawText(130, 92, graphics, "" + GameSession.instance.money, Graphics.HCENTER
                | Graphics.TOP);
        drawScrollArrows(graphics);
        drawCursor(graphics);
    }

    /**
     * Each strip shows a left arrow while its scroll is above 0 and a right arrow while it is
     * below its largest value; grid arrows are at y 46 and row arrows at y 120.
     */
    private void drawScrollArrows(Graphics graphics) {
        if (gridScroll != 0) {
            Util.drawTile(graphics, 35, 11, 46, 0, Util.TRANS_MIRROR);
        }
        if (gridScroll != (GameSession.instance.slots.size - 20 - gridSlots.length) / 2) {
            Util.drawTile(graphics, 35, 158, 46, 0, Util.TRANS_NONE);
        }
        if (equipScroll != 0) {
            Util.drawTile(graphics, 35, 11, 120, 0, Util.TRANS_MIRROR);
        }
        if (equipScroll != 20 - equipSlots.length) {
            Util.drawTile(graphics, 35, 158, 120, 0, Util.TRANS_NONE);
        }
    }

    /**
     * Acts on the cell under the cursor according to Counter.instance.mode; with no Counter only
     * the name label is reloaded.
     */
    private void handleSelection() {
        // Mode 1 swaps in two steps. The first choice must be a non-empty cell and becomes
        // selectedIndex; the second swaps the two cells, or, on the same cell, opens a
        // PetSkillPanel for its item.
        if (Counter.instance != null && (Counter.instance.mode == 1)) {
            byte index = currentIndex();
            if (picking) {
                if (picking) {
                    if (index == selectedIndex) {
                        inUsePanel = true;
                        usePanel = new PetSkillPanel((int) ((Item2) GameSession.instance.slots
                                .getSlot((int) selectedIndex)).getId());
                        usePanel.setTarget((byte) 1, target, selectedIndex);
                    } else {
                        GameSession.instance.slots.swapSlots(selectedIndex, index);
                    }
                    // Icons are reloaded after either outcome and picking ends, so the next
                    // selection starts a new pick.
                    refreshSlots();
                    picking = false;
                    backButton.label = GameTexts.backLabel;
                }
            } else if (GameSession.instance.slots.getSlot((int) index) != null) {
                picking = true;
                backButton.label = GameTexts.cancelLabel;
                selectedIndex = index;
            }
        } else {
            // In mode 3 a non-empty cell opens the use panel, and an empty cell clears the mail's
            // attachment and redraws its preview.
            if (Counter.instance != null
                    && Counter.instance.mode == 3) {
                selectedIndex = currentIndex();
                if (GameSession.instance.slots.getSlot((int) selectedIndex) != null) {
                    inUsePanel = true;
                    usePanel = null;
                    usePanel = new PetSkillPanel((int) ((Item2) GameSession.instance.slots
                            .getSlot((int) selectedIndex)).getId());
                    usePanel.setTarget((byte) 1, target, selectedIndex);
                } else {
                    Counter.instance.mailScreen.listView.mail.adjunctType = 0;
                    Counter.instance.mailScreen.listView.mail.attachment = null;
                    Counter.instance.mailScreen.listView.refreshPreview();
                }
            } else {
                // Modes 0, 4 and 6 also open the use panel on a non-empty cell. On an empty cell
                // in subMode 2, the info screen's pair is applied: getSlot()[1] is the target cell
                // and getSlot()[0] the ResourceTable key, and the pair is then reset to -1, -1.
                if (Counter.instance != null
                        && (Counter.instance.mode == 4 || Counter.instance.mode == 0
                        || Counter.instance.mode == 6)) {
                    selectedIndex = currentIndex();
                    if (GameSession.instance.slots.getSlot((int) selectedIndex) != null) {
                        inUsePanel = true;
                        usePanel = null;
                        usePanel = new PetSkillPanel((int) ((Item2) GameSession.instance.slots
                                .getSlot((int) selectedIndex)).getId());
                        usePanel.setTarget((byte) 1, target, selectedIndex);
                    } else if (Counter.instance.subMode == 2) {
                        // A negative target cell skips the write, but the pair is still reset and
                        // the info screen deactivated.
                        if (Counter.infoScreen.getSlot()[1] >= 0) {
                            GameSession.instance.slots.setSlot(
                                    Counter.infoScreen.getSlot()[1],
                                    ResourceTable.instance.getEntry(Counter.infoScreen.getSlot()[0]));
                        }
                        Counter.infoScreen.setSlot(-1, -1);
                        Counter.infoScreen.active = false;
                        inUsePanel = false;
                    }
                }
            }
        }
        // The cursor may now rest on a changed cell, so its name is reloaded.
        updateLabel();
    }

    /**
     * Row cells are equipScroll + equipIndex. For the grid, gridScroll 3 and gridIndex 7 give 3 *
     * 2 + (7 - 5) * 2 + 1 = 11, which is storage cell 31.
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

    /**
     * While picking, draws a pulsing yellow frame around the picked cell, but only if that cell is
     * on screen.
     */
    private void drawCursor(Graphics graphics) {
        graphics.setColor(0xFFFF00);
        blinkTick++;
        // The offset changes every two frames and cycles through 0, 1 and 2, growing the frame by
        // that many pixels on each side.
        byte offset = (byte) (blinkTick / 2 % 3);
        if (picking) {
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
                    // pos / 2 is the visible column and pos % 2 the row; for example, cell 31 with
                    // gridScroll 3 gives pos 5, which means x 77 and y 52.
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

    /**
     * Reloads every icon from storage, using -1 for empty cells, and moves only the scrollbar of
     * the strip the cursor is in.
     */
    private void refreshSlots() {
        for (int i = 0; i < equipSlots.length; i++) {
            equipSlots[i].setIconId(GameSession.instance.slots
                    .getSlot(equipScroll + i) != null ? ((Item2) GameSession.instance.slots
                    .getSlot(equipScroll + i)).getDisplayId() : -1);
        }
        for (int i = 0; i < gridSlots.length; i++) {
            // Uses the same column-pair layout as initUi, shifted by two cells for each scroll
            // step.
            int cell = i < 5 ? 2 * i : 2 * (i - 5) + 1;
            gridSlots[i].setIconId(GameSession.instance.slots
                    .getSlot(gridScroll * 2 + 20 + cell) != null ? ((Item2) GameSession.instance.slots
                    .getSlot(gridScroll * 2 + 20 + cell)).getDisplayId() : -1);
        }
        SliderBar sb = (inEquipRow) ? equipScrollbar : gridScrollbar;
        sb.setValue((int) (byte) (inEquipRow ? equipScroll : gridScroll));
    }

    /**
     * Applies the same index rule as currentIndex and shows an empty name for an empty cell.
     */
    private void updateLabel() {
        byte pos = (inEquipRow) ? (byte) (equipScroll + equipIndex)
                : (byte) (gridScroll * 2 + (gridIndex < 5 ? gridIndex * 2
                : (gridIndex - 5) * 2 + 1) + 20);
        nameLabel
                .setText(GameSession.instance.slots.getSlot((int) pos) != null ? ((Item2) GameSession.instance.slots
                        .getSlot((int) pos)).name : "");
    }
}
