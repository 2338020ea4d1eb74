package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Skill page of one pet: a row per skill slot (Pet.skillSlots resolved through
 * ResourceTable.effects), and the description of the selected skill below. Up and down pick a
 * slot (selectedSlot). openDetail opens the bag to choose a skill card for that slot: while it is
 * open (open), the bag paints instead of the page, with targetId set to the pet's rank. Counter
 * closes it when the server sends the new skills (S->C 3/2) and sets dirty, which rebuilds the
 * rows. A panel set read-only by onKey never opens the bag.
 */
public final class SkillPanel {
    /**
     * The bag opened by openDetail is showing. Counter clears it when the new skills arrive.
     */
    public static boolean open;
    /**
     * The skills of the shown pet changed; the rows are rebuilt on the next frame.
     */
    public static boolean dirty;
    /**
     * Skill slot under the cursor, 0-based. Sent as the slot to fill or replace (C->S 0/3/2).
     */
    public static byte selectedSlot;
    /**
     * Rank of the pet whose skills are shown. Counter loads the new skills into that pet.
     */
    public static byte selectedRow;
    private static final int ROW_HEIGHT = 18;
    private Pet pet;
    private boolean readOnly;
    private LabelPanel panel;
    private ScrollText infoText;
    private PetMenuScreen bag;

    public SkillPanel(Pet pet) {
        this.pet = pet;
        open = false;
        dirty = false;
        selectedSlot = 0;
        selectedRow = pet.rank;
        this.panel = new LabelPanel(0, 0, GameScreen.screenWidth, GameScreen.screenHeight, new StringBuffer(String.valueOf(pet.name)).append("技能").toString());
        this.panel.addChild(new PanelBox(5, 20, 166, 6 * ROW_HEIGHT + 6, 16777215, null, false));
        this.panel.addChild(new PanelBox(5, 138, 166, 48, 16777215, null, false));
        this.infoText = new ScrollText(8, 140, 160, 44, 1, " ");
        this.panel.addChild(this.infoText);
        this.panel.addChild(GameTexts.confirmButton);
        this.panel.addChild(GameTexts.backButton);
        this.updateInfo();
    }

    /**
     * Makes the page view-only (another player's pet, a mail or trade item): the bag is never
     * opened from it.
     */
    public final void onKey() {
        this.readOnly = true;
        this.panel.removeChild(GameTexts.confirmButton);
    }

    /**
     * Opens the bag to pick a skill card for the selected slot of this pet.
     */
    public final void openDetail() {
        if (this.readOnly || this.pet.slotCount <= 0) {
            return;
        }
        selectedRow = this.pet.rank;
        this.bag = new PetMenuScreen();
        this.bag.targetId = this.pet.rank;
        open = true;
        GameScreen.clearFlags();
    }

    /**
     * The page, or the bag while it is open. Back in the bag (when it is not showing an item)
     * closes it.
     */
    public final void paint(Graphics g) {
        if (this.bag != null) {
            if (open) {
                boolean busy = this.bag.isBusy();
                this.bag.paint(g);
                if (!busy && GameScreen.checkEvent(2048)) {
                    open = false;
                    GameScreen.clearFlags();
                } else {
                    return;
                }
            }
            // With open set the bag never swaps, so there is no order to send.
            this.bag = null;
        }
        this.draw(g);
    }

    /**
     * Up and down move the slot cursor, then the rows are drawn: the skill name, or "空" for an
     * empty slot.
     */
    public final void draw(Graphics g) {
        if (dirty) {
            // Counter loaded the new skills into the pet at this rank.
            dirty = false;
            Pet fresh = (Pet) GameSession.instance.entries.findByRank(this.pet.rank);
            if (fresh != null && fresh.id == this.pet.id) {
                this.pet = fresh;
            }
            this.updateInfo();
        }
        if (GameScreen.checkEvent(8192)) {
            if (selectedSlot > 0) {
                --selectedSlot;
                this.updateInfo();
            }
        } else if (GameScreen.checkEvent(16384)) {
            if (selectedSlot < this.pet.slotCount - 1) {
                ++selectedSlot;
                this.updateInfo();
            }
        }
        this.panel.paint(g);
        // Widgets may leave a smaller clip behind.
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        int count = this.pet.slotCount;
        int rowHeight = count > 6 ? 6 * ROW_HEIGHT / count : ROW_HEIGHT;
        for (int i = 0; i < count; ++i) {
            int y = 23 + i * rowHeight;
            RecordEntry skill = this.pet.getEffect((byte) i);
            if (i == selectedSlot) {
                g.setColor(16776960);
                g.fillRect(9, y, 158, rowHeight);
            }
            String text = new StringBuffer(String.valueOf(i + 1)).append(". ").append(skill != null ? skill.name : "空").toString();
            g.setColor(skill != null ? 0 : 8421504);
            g.drawString(text, 14, y + 1, 20);
        }
    }

    private void updateInfo() {
        RecordEntry skill = this.pet.getEffect(selectedSlot);
        this.infoText.addText(skill != null ? skill.description : " ");
    }
}
