/*
 * Draws a widget as a filled rounded box, then an optional icon cell from a shared sheet, an
 * optional label and a bevel frame. The text and icon constructors both go through one private
 * constructor that sets geometry and default colors. setState later changes the highlight flag and
 * the fill color that paint reads.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Button
        extends Widget {
    /**
     * Loaded once when the class initializes and shared by every button.
     */
    private static Image buttonImage = Util.loadImage("/btn.png");
    public String label;
    /**
     * A negative index means no icon, and paint then skips the sheet.
     */
    private byte iconIndex = -1;
    private boolean highlighted;

    public Button(String text, int x, int y, int width, int height) {
        this(text, (byte) -1, x, y, width, height);
    }

    public Button(byte iconIndex, int x, int y, int width, int height) {
        this(null, iconIndex, x, y, width, height);
    }

    private Button(String text, byte iconIndex, int x, int y, int width, int height) {
        this.label = text;
        this.iconIndex = iconIndex;
        this.posX = x;
        this.posY = y;
        this.width = width;
        this.height = height;
        this.background = 5281007;
        this.color = 16777215;
    }

    /**
     * Passes the text to setHint; the label field that paint draws stays as it was.
     */
    public final void setLabel(String label) {
        this.setHint(label);
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, 176, 208);
        if (this.width <= 0 || this.height <= 0) {
            return;
        }
        int color;
        if (this.focusable) {
            // A focusable button fills with background when highlighted, otherwise with palette
            // entry 0 of the palette chosen by Constants.settings[1].
            color = this.highlighted ? this.background : LabelPanel.palettes[Constants.settings[1]][0];
        } else {
            color = this.borderColor;
        }
        UiPainter.fillRoundedBox(g, this.posX, this.posY, this.width, this.height, color);
        // Example: iconIndex 7 reads column 2, row 1 of the sheet, so source x 44 and y 17.
        if (this.iconIndex >= 0) {
            // icons are 22x17 cells, five per row in the sheet
            Util.drawImageRegion(g, buttonImage, this.posX + 3, this.posY + 2, this.iconIndex % 5 * 22, this.iconIndex / 5 * 17, 22, 17, 20);
        }
        if (this.label != null) {
            UiPainter.drawOutlinedText(g, this.label, this.posX, this.posY, this.width, this.height, this.color, 0, 65);
        }
        UiPainter.drawBevelFrame(g, this.posX, this.posY, this.width, this.height, !this.disabled);
    }

    public final void setState(boolean selected, int color) {
        this.highlighted = selected;
        this.background = color;
    }
}
