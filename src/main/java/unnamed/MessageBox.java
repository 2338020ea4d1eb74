package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A centred menu box: an optional title over a vertical list of options. Its owner paints it and
 * calls handleInput each frame, then reads getSelected when the player confirms.
 */
public final class MessageBox {
    private String title;
    private String[] options;
    private OptionList list;
    private int posX;
    private int posY;
    private int width;
    private int height;

    /**
     * A null title gives a box with the options only.
     */
    public MessageBox(String title, String[] options) {
        this.options = options;
        this.title = title;
        this.layout(0);
    }

    /**
     * Sets the title; the box is laid out again for it, keeping the selection.
     */
    public final void setText(String title) {
        this.title = title;
        this.layout(this.list.selectedIndex);
    }

    public final void setSelected(int index) {
        if (index >= 0 && index < this.getOptionCount()) {
            this.list.selectedIndex = index;
        }
    }

    public final int getSelected() {
        return this.list.selectedIndex;
    }

    public final int getOptionCount() {
        return this.options == null ? 0 : this.options.length;
    }

    /**
     * Up and down move the highlight, wrapping at both ends.
     */
    public final void handleInput() {
        if (GameScreen.checkEvent(8192)) {
            this.list.moveUp();
        } else if (GameScreen.checkEvent(16384)) {
            this.list.moveDown();
        }
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        UiPainter.drawFrame(g, this.posX, this.posY, this.width, this.height, true);
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        if (this.title != null) {
            UiPainter.drawSeparator(g, this.posX, this.posY, this.width);
            UiPainter.drawOutlinedText(g, this.title, this.posX, this.posY, this.width, this.height, 0xffffff, 0, 17);
        }
        this.list.paint(g);
    }

    /**
     * The box is as wide as the longest text plus padding, at least 70 px, and shows every
     * option; the list sits 4 px inside, below a 20 px title strip when there is a title.
     */
    private void layout(int selected) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int textWidth = this.title != null ? font.stringWidth(this.title) : 0;
        for (int i = 0; i < this.getOptionCount(); i++) {
            int w = font.stringWidth(this.options[i]);
            if (w > textWidth) {
                textWidth = w;
            }
        }
        this.width = textWidth + 20;
        if (this.width < 70) {
            this.width = 70;
        }
        if (this.width > GameScreen.screenWidth) {
            this.width = GameScreen.screenWidth;
        }
        int rows = this.getOptionCount() < 1 ? 1 : this.getOptionCount();
        int top = this.title != null ? 20 : 4;
        // The first list only measures its height.
        OptionList measure = new OptionList(this.options, rows, 0, 0, this.width - 8, (byte) 0);
        this.height = top + measure.height + 4;
        this.posX = (GameScreen.screenWidth - this.width) / 2;
        this.posY = (GameScreen.screenHeight - this.height) / 2;
        this.list = new OptionList(this.options, rows, this.posX + 4, this.posY + top, this.width - 8, (byte) 0);
        this.setSelected(selected);
    }
}
