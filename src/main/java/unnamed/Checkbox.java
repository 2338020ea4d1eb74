package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A small check box followed by its label. select() makes it work as one button of a radio group
 * formed by the Checkbox children of the same group.
 */
public final class Checkbox extends Widget {
    private static final int BOX_SIZE = 10;

    public boolean checked;
    public String label;

    /**
     * Sized to the box, a 3 px gap and the label, one line high.
     */
    public Checkbox(String label, int x, int y) {
        this.label = label;
        this.posX = x;
        this.posY = y;
        this.width = BOX_SIZE + 3 + (label != null ? this.font.stringWidth(label) : 0);
        this.height = Widget.defaultSize;
        this.color = 16777215;
        this.background = 16777215;
    }

    /**
     * Checks this box and unchecks the other check boxes of the same group.
     */
    public final void select() {
        if (this.listener != null) {
            for (int i = 0; i < this.listener.children.size(); i++) {
                Object child = this.listener.children.elementAt(i);
                if (child instanceof Checkbox && child != this) {
                    ((Checkbox) child).checked = false;
                }
            }
        }
        this.checked = true;
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        int boxY = this.posY + (this.height - BOX_SIZE) / 2;
        g.setColor(this.background);
        g.fillRect(this.posX, boxY, BOX_SIZE, BOX_SIZE);
        g.setColor(0);
        g.drawRect(this.posX, boxY, BOX_SIZE - 1, BOX_SIZE - 1);
        if (this.checked) {
            // A tick: a short stroke down to the bottom third, then a long one up to the right.
            g.drawLine(this.posX + 2, boxY + 4, this.posX + 4, boxY + 7);
            g.drawLine(this.posX + 2, boxY + 5, this.posX + 4, boxY + 8);
            g.drawLine(this.posX + 4, boxY + 7, this.posX + 8, boxY + 1);
            g.drawLine(this.posX + 4, boxY + 8, this.posX + 8, boxY + 2);
        }
        if (this.label != null) {
            UiPainter.drawText(g, this.label, this.posX + BOX_SIZE + 3, this.posY, this.color, 0, 20);
        }
    }
}
