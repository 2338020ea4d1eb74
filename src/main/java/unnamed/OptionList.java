/*
 * Shows a vertical list of strings inside a PanelBox, with a fixed height derived from the number
 * of visible rows. paint draws only the rows in the window from firstVisible up to endVisible and
 * fills the selected row with palette entry 3. moveUp and moveDown wrap selectedIndex around the
 * ends and then recompute that window. checked keeps one flag per item, and selectOnly sets those
 * flags to match the selection.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class OptionList
        extends Widget {
    public int visibleRows = 0;
    public int rowHeight;
    public int innerWidth;
    public int rowGap;
    public String[] items;
    public boolean[] checked;
    public PanelBox backgroundBox = null;
    public int selectedIndex = 0;
    private int firstVisible = 0;
    /**
     * Exclusive end of the painted window; setItems starts it at the smaller of the item count and
     * visibleRows.
     */
    private int endVisible = 0;

    /**
     * The width and rows must be set before backgroundBox, which is sized from the height
     * setVisibleRows computes.
     */
    public OptionList(String[] items, int visibleRows, int x, int y, int width, byte mode) {
        this.rowGap = 1;
        this.rowHeight = font.getHeight() + 2;
        this.posX = x;
        this.posY = y;
        this.width = width;
        this.background = 0;
        this.color = 16777215;
        this.highlightColor = 7581951;
        this.setWidth(width);
        this.setVisibleRows(visibleRows);
        this.backgroundBox = new PanelBox(x, y, width, this.height, 16777215, null, false);
        if (items != null) {
            this.items = items;
            this.setItems(items);
        }
    }

    /**
     * items needs at least one entry, or the write to checked[0] throws
     * ArrayIndexOutOfBoundsException.
     */
    private void setItems(String[] items) {
        this.items = items;
        this.checked = new boolean[items.length];
        this.checked[0] = true;
        int endVisible = this.items.length >= this.visibleRows ? this.visibleRows : this.items.length;
        this.endVisible = endVisible;
    }

    private void setVisibleRows(int n) {
        this.visibleRows = n;
        // Each row takes rowHeight plus one gap pixel, plus 2 pixels at top and bottom; rowHeight
        // 14 and 5 rows give 70 + 5 + 4 = 79.
        this.height = this.rowHeight * n + n + 2 + 2;
    }

    public final void setWidth(int width) {
        super.setWidth(width);
        this.innerWidth = width - 2;
    }

    public final void setHeight(int height) {
        super.setHeight(height);
        // Inverse of setVisibleRows: height 79 with rowHeight 14 gives (79 - 4) / 15 = 5 rows.
        this.visibleRows = (height - 2 - 2) / (this.rowHeight + 1);
    }

    public final int getItemCount() {
        return this.items == null ? 0 : this.items.length;
    }

    public final void paint(Graphics g) {
        this.backgroundBox.paint(g);
        int x = this.posX + 1 + 1;
        int y = this.posY + 1 + 1;
        for (int i = this.firstVisible; i < this.endVisible; ++i) {
            if (this.selectedIndex == i) {
                g.setColor(LabelPanel.palettes[Constants.settings[1]][3]);
                // The highlight starts 2 pixels inside the left edge and is innerWidth - 2 wide.
                g.fillRect(x, y + (i - this.firstVisible) * (this.rowHeight + this.rowGap), this.innerWidth - 2, this.rowHeight);
            }
            g.setColor(this.color);
            // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the text centers on the list's
            // middle; the vertical offset centers defaultSize text within its row.
            UiPainter.drawText(g, this.items[i], this.posX + this.width / 2, y + (this.rowHeight - Widget.defaultSize) / 2 + (i - this.firstVisible) * (this.rowHeight + this.rowGap), this.color, this.background, 17);
        }
    }

    public final void selectOnly() {
        if (this.items == null) {
            return;
        }
        for (int i = 0; i < this.checked.length; ++i) {
            this.checked[i] = i == this.selectedIndex;
        }
    }

    public final void moveUp() {
        if (this.items == null) {
            return;
        }
        --this.selectedIndex;
        // Stepping above row 0 wraps to the last item.
        this.selectedIndex = this.selectedIndex < 0 ? this.items.length - 1 : this.selectedIndex;
        this.updateWindow();
    }

    public final void moveDown() {
        if (this.items == null) {
            return;
        }
        ++this.selectedIndex;
        this.selectedIndex = this.selectedIndex > this.items.length - 1 ? 0 : this.selectedIndex;
        this.updateWindow();
    }

    // scrolls page-wise so the selected row stays visible
    private void updateWindow() {
        int n = this.items.length - 1;
        // The window starts at the page that holds the selection. Example: 12 items, 5 visible
        // rows and selectedIndex 7 give firstVisible 5 and endVisible 10; selectedIndex 11 gives
        // 10 and 12.
        this.firstVisible = n + 1 <= this.visibleRows ? 0 : (this.selectedIndex < this.visibleRows ? 0 : this.selectedIndex / this.visibleRows * this.visibleRows);
        this.endVisible = this.firstVisible + this.visibleRows > n ? n + 1 : this.firstVisible + this.visibleRows;
    }
}
