/*
 * Runs a screen that shows the two pets held in the session entries, three item slots and a yes/no
 * button pair, all driven from paint, which is called each frame. paint reads the pending input
 * events and passes them to the open popup, the confirm prompt or handleInput. It then rebuilds
 * the slot icons and info text from the slots array and draws the widget tree that buildUi made
 * once. The step field picks the focused row and cursor picks the focused slot in that row.
 * Confirming yes sends both pets and the chosen slots through the network session via saveSlots,
 * while event 2048 leaves the screen and gives any chosen items back to the session slots.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class DeckScreen {

    // Start of this screen's entries in homeTexts
    private short textOffset;

    /**
     * One row per slot: index 0 holds the entry id and index 1 the bag index, with -1 in both
     * meaning empty. An entry id above zero is what marks a filled slot throughout the class.
     */
    private int[][] slots;

    /**
     * Picker opened from the slot row; while active is true it is the only thing painted.
     */
    private EquipScreen popup;

    /**
     * Focused row: 0 is the yes button, 1 the no button and 2 the slot row. It starts at 2 and
     * moves by one on event 8192 or 16384.
     */
    private byte step;

    private byte cursor;            // which slot is currently selected

    private PetInfoScreen dialog;

    private ItemSlot[] slotButtons; // item slot widgets

    /**
     * True while the MainCanvas yes/no prompt is shown; input then goes to the prompt instead of
     * handleInput.
     */
    private boolean confirming;

    /**
     * True while the popup is open; event 2048 clears it and drops the popup.
     */
    public boolean active;

    private boolean inDialog;

    private LabelPanel root;

    private ItemSlot leftButton;    // icon of pet 0

    private ItemSlot rightButton;   // icon of pet 1

    private Button yesButton;

    private Button noButton;

    private ScrollText infoBox;

    public DeckScreen() {
        // The offset must be set before buildUi reads homeTexts at offsets 0 and 1; handleInput
        // later reads offsets 2 to 5.
        this.textOffset = GameTexts.getCountOffset((byte)3);
        this.buildUi();
    }

    private void buildUi() {
        this.root = new LabelPanel(0, 0, GameScreen.screenWidth, GameScreen.screenHeight, GameTexts.homeTexts[this.textOffset + 0]);
        // Both buttons are dereferenced right after these checks, so both pet entries must be
        // present when the screen is built.
        if (GameSession.instance.entries.getPet(0) != null) {
            this.leftButton = new ItemSlot(((Pet)GameSession.instance.entries.getPet(0)).getSpriteId(true), 8, 15, 60, 55, ((Pet)GameSession.instance.entries.getPet(0)).speed);
        }
        if (GameSession.instance.entries.getPet(1) != null) {
            this.rightButton = new ItemSlot(((Pet)GameSession.instance.entries.getPet(1)).getSpriteId(false), 108, 15, 60, 55, ((Pet)GameSession.instance.entries.getPet(1)).speed);
        }
        this.leftButton.borderStyle = 2;
        this.leftButton.fillStyle = 1;
        this.rightButton.borderStyle = 2;
        this.rightButton.fillStyle = 1;
        (this.yesButton = new Button((byte)4, 74, 25, 28, 20)).setLabel(GameTexts.buttonTexts[11]);
        (this.noButton = new Button((byte)3, 74, 50, 28, 20)).setLabel(GameTexts.buttonTexts[12]);
        this.root.addChild(new PanelBox(5, 75, 166, 65, 16777215, GameTexts.homeTexts[this.textOffset + 1], true));
        this.slotButtons = new ItemSlot[3];
        // Dark frames behind the three slot widgets: each frame is 40 pixels wide and its slot
        // sits 5 pixels inside it at 30 pixels.
        this.root.addChild(new PanelBox(15, 95, 40, 40, 5789784, null, false));
        this.root.addChild(new PanelBox(68, 95, 40, 40, 5789784, null, false));
        this.root.addChild(new PanelBox(122, 95, 40, 40, 5789784, null, false));
        this.slotButtons[0] = new ItemSlot(-1, 20, 100, 30, 30);
        this.slotButtons[1] = new ItemSlot(-1, 73, 100, 30, 30);
        this.slotButtons[2] = new ItemSlot(-1, 126, 100, 30, 30);
        this.slotButtons[0].background = 5789784;
        this.slotButtons[1].background = 5789784;
        this.slotButtons[2].background = 5789784;
        this.root.addChild(new PanelBox(5, 145, 166, 40, 16777215, null, false));
        this.infoBox = new ScrollText(10, 148, 156, 40, 1, "");
        this.root.addChild(this.leftButton);
        this.root.addChild(this.rightButton);
        this.root.addChild(this.yesButton);
        this.root.addChild(this.noButton);
        this.root.addChild(this.slotButtons[0]);
        this.root.addChild(this.slotButtons[1]);
        this.root.addChild(this.slotButtons[2]);
        this.root.addChild(this.infoBox);
        this.root.addChild(GameTexts.confirmButton);
        this.root.addChild(GameTexts.backButton);
        // Focus starts on the first slot, which matches cursor 0 and step 2 set below.
        this.slotButtons[0].setActive(true);
        this.cursor = 0;
        (this.slots = new int[3][2])[0][0] = -1;
        // All six values start at -1, so every slot begins empty and shows no icon.
        this.slots[1][0] = -1;
        this.slots[2][0] = -1;
        this.slots[0][1] = -1;
        this.slots[1][1] = -1;
        this.slots[2][1] = -1;
        this.step = 2;
        this.active = false;
    }

    /**
     * Overwrites any earlier choice in the slot under the cursor. paint rebuilds the icons from
     * slots on every call, so the new icon appears on the next frame.
     */
    public final void setSlot(final int entryId, final int bagIndex) {
        this.slots[this.cursor][0] = entryId;
        this.slots[this.cursor][1] = bagIndex;
    }

    /**
     * Returns the live row rather than a copy, so writes through it change the slot directly.
     */
    public final int[] getSlot() {
        return this.slots[this.cursor];
    }

    public final void paint(final Graphics graphics) {
        if (this.active) {
            if (this.popup != null) {
                this.popup.paint(graphics);
            }
            // Closing the popup clears the event flags and stops painting for this frame.
            if (GameScreen.checkEvent(2048)) {
                this.active = false;
                this.popup = null;
                GameScreen.clearFlags();
                return;
            }
        }
        else if (this.inDialog) {
            if (this.dialog != null) {
                this.dialog.render(graphics);
            }
            // The dialog is not closed while its skillsShown is set.
            if (GameScreen.checkEvent(2048) && !this.dialog.skillsShown) {
                Counter.instance.setPendingState((byte)0);
                GameScreen.clearFlags();
                return;
            }
        }
        else {
            if (this.confirming) {
                // Events 4096 and 1024 both answer the prompt; 32768 and 4194304 only flip the
                // yes/no choice.
                if (GameScreen.checkEvent(4096) || GameScreen.checkEvent(1024)) {
                    // When yesSelected is set, the slots are sent and the prompt closes. Otherwise
                    // the prompt is dropped and the yes button becomes selectable again.
                    if (MainCanvas.instance.yesSelected) {
                        this.saveSlots();
                        this.confirming = false;
                        MainCanvas.showBusy();
                    }
                    else {
                        this.confirming = false;
                        this.yesButton.setActive(true);
                    }
                }
                else if (GameScreen.checkEvent(32768) || GameScreen.checkEvent(4194304)) {
                    MainCanvas.instance.toggleYesNo();
                }
            }
            else {
                this.handleInput();
            }
            // Input is handled before the icons and text are refreshed, so a change made this
            // frame is drawn in the same frame.
            for (int i = 0; i < this.slots.length; ++i) {
                ItemSlot itemSlot;
                int iconId;
                // A filled slot shows icon entryId + 10000, so entry 25 gives icon 10025; an empty
                // slot gets -1.
                if (this.slots[i][0] > 0) {
                    itemSlot = this.slotButtons[i];
                    iconId = this.slots[i][0] + 10000;
                }
                else {
                    itemSlot = this.slotButtons[i];
                    iconId = -1;
                }
                itemSlot.setIconId(iconId);
            }
            // The info box follows the cursor only while the slot row has focus, showing the
            // entry's name or nothing. On the button rows it keeps the text that handleInput set.
            if (this.step == 2) {
                ScrollText scrollText;
                String text;
                if (this.slots[this.cursor][0] > 0) {
                    scrollText = this.infoBox;
                    text = ResourceTable.instance.getEntry(this.slots[this.cursor][0]).name;
                }
                else {
                    scrollText = this.infoBox;
                    text = "";
                }
                scrollText.addText(text);
            }
            this.root.paint(graphics);
            // Event 2048 either cancels an open prompt or leaves the screen. Before leaving, every
            // filled slot is given back to the session slots by its entry id and bag index.
            if (GameScreen.checkEvent(2048)) {
                if (!this.confirming) {
                    for (int j = 0; j < this.slots.length; ++j) {
                        if (this.slots[j][0] > 0) {
                            GameSession.instance.slots.setSlotFromTable(this.slots[j][0], this.slots[j][1]);
                        }
                    }
                    Counter.instance.setPendingState((byte)0);
                }
                else {
                    this.confirming = false;
                    this.yesButton.setActive(true);
                }
            }
            if (this.confirming) {
                MainCanvas.instance.paintPrompt(graphics);
            }
        }
    }

    /**
     * Handles at most one event per call, because the else-if chain stops at the first event found
     * and most branches return at once.
     */
    private void handleInput() {
        // Event 4096 or consumeBack acts on the focused row. Yes opens the prompt, no gives the
        // chosen items back and empties the slots, and the slot row opens the picker.
        if (GameScreen.checkEvent(4096) || MainCanvas.consumeBack()) {
            if (this.step == 0) {
                this.confirming = true;
                MainCanvas.instance.setPrompt(GameTexts.homeTexts[this.textOffset + 2], GameTexts.homeTexts[this.textOffset + 3]);
                // Yes stays inactive while the prompt is up; answering no or cancelling makes it
                // active again.
                this.yesButton.setActive(false);
                return;
            }
            if (this.step == 1) {
                for (int i = 0; i < this.slots.length; ++i) {
                    if (this.slots[i][0] > 0) {
                        GameSession.instance.slots.setSlotFromTable(this.slots[i][0], this.slots[i][1]);
                        this.slots[i][0] = -1;
                        this.slots[i][1] = -1;
                    }
                }
                return;
            }
            if (this.step == 2) {
                this.popup = null;
                this.popup = new EquipScreen();
                this.active = true;
                return;
            }
        }
        else if (GameScreen.checkEvent(8192)) {
            // Going from 2 to 1 drops the slot focus and highlights no, and going from 1 to 0
            // moves the highlight to yes. At 0 nothing changes.
            if (this.step > 0) {
                if (this.noButton.active) {
                    this.yesButton.setActive(true);
                    this.noButton.setActive(false);
                    this.infoBox.addText(GameTexts.homeTexts[this.textOffset + 4]);
                }
                else {
                    this.slotButtons[this.cursor].setActive(false);
                    this.noButton.setActive(true);
                    this.infoBox.addText(GameTexts.homeTexts[this.textOffset + 5]);
                }
                --this.step;
                return;
            }
        }
        else if (GameScreen.checkEvent(16384)) {
            // The reverse of the step-down branch: 0 to 1 moves the highlight to no, and 1 to 2
            // hands focus back to the slot under the cursor.
            if (this.step < 2) {
                if (this.yesButton.active) {
                    this.yesButton.setActive(false);
                    this.noButton.setActive(true);
                    this.infoBox.addText(GameTexts.homeTexts[this.textOffset + 5]);
                }
                else {
                    this.noButton.setActive(false);
                    this.slotButtons[this.cursor].setActive(true);
                }
                ++this.step;
                return;
            }
        }
        else if (GameScreen.checkEvent(4194304)) {
            // The cursor moves only while the slot row has focus, and it stays within 0 to 2.
            if (this.step == 2 && this.cursor < 2) {
                this.slotButtons[this.cursor].setActive(false);
                ++this.cursor;
                this.slotButtons[this.cursor].setActive(true);
            }
        }
        else if (GameScreen.checkEvent(32768) && this.step == 2 && this.cursor > 0) {
            this.slotButtons[this.cursor].setActive(false);
            --this.cursor;
            this.slotButtons[this.cursor].setActive(true);
        }
    }

    /**
     * Sends both pet ids, the bag slot of the compound card 4012 and the three second values, in
     * that order, then clears both pet entries and uses up the card.
     */
    private void saveSlots() {
        // Six ints are written between begin and end. After the pets are cleared, the card index
        // is looked up again for the clearSlot call.
        NetworkThread.session.begin(0, 4, 6);
        NetworkThread.session.writeInt((int)GameSession.instance.entries.getPet(0).getId());
        NetworkThread.session.writeInt((int)GameSession.instance.entries.getPet(1).getId());
        NetworkThread.session.writeInt((int)GameSession.instance.slots.findCardIndex());
        NetworkThread.session.writeInt(this.slots[0][1]);
        NetworkThread.session.writeInt(this.slots[1][1]);
        NetworkThread.session.writeInt(this.slots[2][1]);
        NetworkThread.session.end();
        GameSession.instance.entries.setPet(0, null);
        GameSession.instance.entries.setPet(1, null);
        GameSession.instance.slots.clearSlot(GameSession.instance.slots.findCardIndex());
    }
}
