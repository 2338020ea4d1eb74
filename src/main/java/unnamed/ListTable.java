/*
 * A scrollable table widget that keeps its cells in a Vector of row Vectors, each padded to the
 * column count, and draws a window of visibleRows rows that starts at topRow. Column pixel widths
 * come from relative weights scaled to the current width. The width shrinks by 8 pixels while a
 * scroll bar is needed, and the column widths are then recomputed from the saved weights. Data
 * arrives one column at a time through setRowData or its int, long and String wrappers, which
 * resize the rows, fill the column and re-check the scroll bar. moveUp and moveDown, driven by
 * handleKeys, keep the selection inside the visible window, and paint reads all of this state each
 * frame.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListTable extends Widget {
    /**
     * For the selected row while hovered, this column's STRING cell is drawn with
     * drawScrollingText instead of a plain clipped string; the constructor sets it to 2.
     */
    public int selectedColumn;
    public int selectedRow;
    /**
     * Pixel width of each column, produced by setColumnWeights; the raw weights they came from are
     * kept in weights.
     */
    private int[] columnWeights;
    /**
     * Each element is a Vector holding one row's cells; its size is what getRowCount reports.
     */
    private Vector rows;
    private String[] headers;
    private String[] columnTypes;
    /**
     * Row count used for selection bounds, painting and clearCells. setRowData and reset assign it
     * directly, so it can differ from rows.size(), for example after reset sets it to 1 without
     * shrinking rows.
     */
    private int rowCount;
    private PanelBox backgroundBox;
    /**
     * Each row takes rowHeight + 2 pixels vertically: its text height plus padding, plus a 2-pixel
     * gap.
     */
    private static final int rowHeight;
    private SliderBar scrollBar;
    private int topRow;
    private int visibleRows;
    /**
     * Full width given to the constructor; the widget width is either this or this minus 8 when
     * the scroll bar is shown.
     */
    private int tableWidth;
    /**
     * The caller's weight array is stored by reference, so later width changes rescale from
     * whatever it then holds.
     */
    private int[] weights;
    private boolean scrollBarShown;
    /**
     * X position of the hint text; paint moves it left 3 pixels per frame, and the move methods
     * reset it.
     */
    private int hintX;
    /**
     * Optional color for each row by index; rows past its end, or any row when it is null, use
     * color.
     */
    public int[] rowColors;
    
    public ListTable(int x, int y, int w, int h, final int initialRows, final String[] colFmt, final String[] columnHeaders) {
        this.rows = null;
        this.headers = null;
        this.columnTypes = null;
        this.rowCount = 0;
        this.backgroundBox = null;
        this.topRow = 0;
        this.visibleRows = 1;
        this.scrollBarShown = false;
        this.selectedColumn = 2;
        this.hintX = -1;
        this.tableWidth = w;
        String[] columnFormat;
        // A null format gives a single STRING column.
        if ((columnFormat = colFmt) == null) {
            columnFormat = new String[] { "STRING" };
        }
        this.headers = columnHeaders;
        this.columnTypes = columnFormat;
        if (columnHeaders == null) {
            // With headers, the widget bounds start 16 pixels lower, and the header text is
            // painted into that strip above posY.
            this.setBounds(x, y, w, h);
        } else {
            this.setBounds(x, y + 16, w, h - 16);
        }
        // Example: h 100 with headers and a font height of 12 gives a rowHeight of 14, so (100 -
        // 16) / 16 = 5 visible rows.
        this.visibleRows = ((columnHeaders == null) ? h : (h - 16)) / (ListTable.rowHeight + 2);
        this.visibleRows = ((this.visibleRows <= 1) ? 1 : this.visibleRows);
        // setColumnWeights scales by this.width, so the bounds must be set before this call.
        this.initWeights(columnFormat.length);
        // A count of 0 or less is ignored here, so rows stays null.
        this.setRowCount(initialRows);
        this.color = 0;
        this.highlightColor = 16306176;
        if (this.headers != null) {
            // The background box covers the full area, header strip included, while the widget
            // bounds exclude the strip.
            this.backgroundBox = new PanelBox(x, y, w, h, 16777215, null, true);
            this.setBounds(x, y + 16, w, h - 16);
        }
        else {
            this.backgroundBox = new PanelBox(x, y, w, h, 16777215, null, false);
        }
        this.hintX = x + w / 2;
        final int hOffset = (this.headers != null) ? 16 : 2;
        // The scroll bar sits in the rightmost pixels, starting below the header strip when there
        // is one.
        this.scrollBar = new SliderBar(x + w - 6, y + hOffset, h - hOffset - 3, 1 + this.visibleRows, 10 + this.visibleRows, (byte)1);
        this.setHovered(true);
    }
    
    private void updateScrollBar() {
        // Only a change between fitting and overflowing alters the width. Example: 5 visible rows
        // and 6 rows shows the bar, narrows the table by 8 and rescales the columns.
        if (this.getRowCount() <= this.visibleRows && this.scrollBarShown) {
            this.scrollBarShown = false;
            this.setWidth(this.tableWidth);
            this.backgroundBox.setWidth(this.width);
            this.setColumnWeights(this.weights);
        }
        else if (this.getRowCount() > this.visibleRows && !this.scrollBarShown) {
            this.scrollBarShown = true;
            this.setWidth(this.tableWidth - 8);
            this.backgroundBox.setWidth(this.width);
            this.setColumnWeights(this.weights);
        }
        // After a shrink, moveDown clamps selectedRow back to rowCount - 1.
        if (this.selectedRow >= this.getRowCount()) {
            this.moveDown();
        }
    }
    
    /**
     * Shows or hides the scroll bar, with the same width change as updateScrollBar.
     */
    public final void setScrollBarShown(final boolean shown) {
        this.scrollBarShown = shown;
        this.setWidth(shown ? (this.tableWidth - 8) : this.tableWidth);
        this.backgroundBox.setWidth(this.width);
        this.setColumnWeights(this.weights);
    }
    
    private void setColumnType(final int index, final String columnType) {
        // Out-of-range indexes are ignored.
        if (index >= 0 && index < this.columnTypes.length) {
            this.columnTypes[index] = columnType;
        }
    }
    
    public final void setHeader(final int index, final String s) {
        if (this.headers != null && index > -1 && index < this.headers.length) {
            this.headers[index] = s;
        }
    }
    
    private static Vector createRowVector(final int setSize) {
        // setSize fills the Vector with nulls so setElementAt can address every index below
        // setSize.
        final Vector vector = new Vector(setSize);
        vector.setSize(setSize);
        return vector;
    }
    
    public final Object getCell(final int row, final int column) {
        // Vector.elementAt throws ArrayIndexOutOfBoundsException for a row or column outside the
        // current sizes.
        return ((Vector)this.rows.elementAt(row)).elementAt(column);
    }
    
    /**
     * Grows the table to row + 1 rows when row is getRowCount() or beyond; otherwise the row and
     * column must already exist.
     */
    public final void setCell(final Object element, final int row, final int column) {
        // The rows below are created with nulls in every column.
        if (row >= this.getRowCount()) {
            this.setRowCount(row + 1);
        }
        ((Vector)this.rows.elementAt(row)).setElementAt(element, column);
    }
    
    public final void setSelectedRow(final int row) {
        // Rows outside 0 to rowCount - 1 are ignored. Example: 8 rows, 5 visible, topRow 0 and row
        // 7: the window jumps to topRow 7, then the check below pulls it back to 3, showing rows 3
        // to 7.
        if (row >= 0 && row < this.rowCount) {
            this.selectedRow = row;
            if (row < this.topRow || row > this.topRow + this.visibleRows - 1) {
                this.topRow = row;
            }
            if (this.rowCount > this.visibleRows && this.topRow + this.visibleRows > this.rowCount) {
                this.topRow = this.rowCount - this.visibleRows;
            }
        }
    }
    
    /**
     * Scrolls up one row when the selection is already at the top of the window. hintX and
     * scrollOffset are reset so the hint and the scrolling text restart for the new row.
     */
    public final void moveUp() {
        // scrollOffset is reset so the scrolling text restarts for the new row.
        if (this.selectedRow == this.topRow) {
            --this.topRow;
        }
        if (this.topRow < 0) {
            this.topRow = 0;
        }
        --this.selectedRow;
        if (this.selectedRow < 0) {
            this.selectedRow = 0;
        }
        this.hintX = this.width / 2;
        this.scrollOffset = 0;
    }
    
    public final void moveDown() {
        // The window scrolls only when the selection is on its last visible line.
        if (this.selectedRow == this.topRow + this.visibleRows - 1) {
            ++this.topRow;
        }
        int maxTop;
        // Example: 3 rows and 5 visible rows give maxTop -2, clamped to 0, so the window never
        // scrolls.
        if ((maxTop = this.rowCount - this.visibleRows) < 0) {
            maxTop = 0;
        }
        if (this.topRow > maxTop) {
            this.topRow = maxTop;
        }
        ++this.selectedRow;
        if (this.selectedRow > this.rowCount - 1) {
            this.selectedRow = this.rowCount - 1;
        }
        // With rowCount 0 the clamp above gives -1, and this step lifts it back to 0.
        if (this.selectedRow < 0) {
            this.selectedRow = 0;
        }
        this.hintX = this.width / 2;
        this.scrollOffset = 0;
    }
    
    private void setRowCount(final int setSize) {
        // Sizes of 0 or less are ignored, so an empty data set never shrinks rows.
        if (setSize <= 0) {
            return;
        }
        if (this.rows == null) {
            this.rows = createRowVector(setSize);
        }
        // A smaller size drops the trailing rows; a larger one adds null slots that ensureRowSize
        // fills.
        this.rows.setSize(setSize);
        // Starts from 0 so existing rows are also resized to the current column count.
        this.ensureRowSize(0, setSize);
        this.rowCount = setSize;
    }
    
    private void ensureRowSize(int from, final int to) {
        while (from < to) {
            if (this.rows.elementAt(from) == null) {
                this.rows.setElementAt(new Vector(), from);
            }
            ((Vector)this.rows.elementAt(from)).setSize(this.getColumnCount());
            ++from;
        }
    }
    
    private void initWeights(final int count) {
        if (count > 0) {
            // Equal weights of 100 give every column the same share of the width.
            final int[] initial = new int[count];
            for (int i = 0; i < initial.length; ++i) {
                initial[i] = 100;
            }
            this.setColumnWeights(initial);
        }
    }
    
    public final int getRowCount() {
        return this.rows.size();
    }
    
    private int getColumnCount() {
        return this.columnTypes.length;
    }
    
    public final void setColumnWeights(final int[] weights) {
        // A null array leaves the current widths and the saved weights unchanged.
        if (weights == null) {
            return;
        }
        this.weights = weights;
        final int[] columnWeights;
        // The weights are scaled in a copy so the saved raw weights stay intact for later
        // rescaling.
        System.arraycopy(this.weights, 0, columnWeights = (this.columnWeights = new int[weights.length]), 0, columnWeights.length);
        final int sumWeights = sumWeights(columnWeights, Integer.MAX_VALUE);
        // A total of at least 1 avoids division by zero when all weights are 0.
        final int total = (sumWeights <= 0) ? 1 : sumWeights;
        // space left for the columns after the margins and the 10px column gaps
        final int available = this.width - 8 - columnWeights.length * 10 + 10;
        for (int i = 0; i < columnWeights.length; ++i) {
            // Example: width 200 and weights {100, 100}: available is 200 - 8 - 20 + 10 = 182, so
            // each column gets 91 pixels, and 91 + 10 + 91 fills the 192 pixels inside the
            // margins.
            columnWeights[i] = columnWeights[i] * available / total;
        }
    }
    
    private static int sumWeights(final int[] array, int limit) {
        if (array == null) {
            return 0;
        }
        int sum = 0;
        // Adds at most limit leading elements; a null array sums to 0.
        for (int i = 0; i < array.length && limit > 0; --limit, ++i) {
            sum += array[i];
        }
        return sum;
    }
    
    public final void paint(final Graphics graphics) {
        if (this.backgroundBox != null) {
            this.backgroundBox.paint(graphics);
        }
        int cellX = this.posX + 4;
        int cellY = this.posY + 4;
        Vector vector = null;
        String type = null;
        String text = null;
        Image image = null;
        if (this.headers != null) {
            int headerX = cellX;
            for (int j = 0; j < this.headers.length; ++j) {
                // Anchor 17 (HCENTER | TOP) centers each header over its column in the strip above
                // posY.
                final int centerX = headerX + this.columnWeights[j] / 2;
                graphics.setColor(0);
                UiPainter.drawText(graphics, this.headers[j], centerX, this.posY - 8 - Widget.fontHeight / 2, 16777215, 0, 17);
                // Moves to the start of the next column: the right edge of this one plus the
                // 10-pixel gap.
                headerX = centerX + (this.columnWeights[j] / 2 + 10);
            }
        }
        int row;
        // Stops early when the window runs past rowCount, so a short table leaves blank space.
        for (int i = 0; i < this.visibleRows && (row = i + this.topRow) < this.rowCount; ++i) {
            if (this.hovered && this.selectedRow == row) {
                if (this.hint != null) {
                    final int hintWidth = this.font.stringWidth(this.hint) + 4;
                    // The hint scrolls left 3 pixels per frame; once it is more than twice its
                    // width past the left, it restarts at the widget's right edge.
                    this.hintX = ((this.hintX < -hintWidth * 2) ? (this.posX + this.width) : (this.hintX - 3));
                    final int boxX = this.posX;
                    final int boxY = this.posY + this.height;
                    // The hint box is drawn just below the widget, not inside it.
                    Util.fillRectAlpha(graphics, boxX, boxY, this.width, Widget.fontHeight + 4, -256);
                    graphics.setColor(0);
                    graphics.drawRoundRect(boxX, boxY, this.width, Widget.fontHeight + 4, 4, 4);
                    // Only a hint wider than the box is clipped and scrolled; a narrower one is
                    // drawn still at the left.
                    if (hintWidth > this.width) {
                        graphics.setClip(boxX + 1, boxY + 1, this.width - 2, Widget.fontHeight + 2);
                        graphics.drawString(this.hint, this.hintX, boxY + 2, 20);
                        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    }
                    else {
                        graphics.drawString(this.hint, boxX + 2, boxY + 2, 20);
                    }
                }
                graphics.setColor(this.highlightColor);
                // The highlight is filled before the cells so their content draws on top of it.
                graphics.fillRect(this.posX + 4, cellY + (ListTable.rowHeight - Widget.fontHeight) / 2 - 1, this.width - 8, ListTable.rowHeight + 2);
            }
            for (int col = 0; col < this.columnWeights.length; ++col) {
                graphics.setColor(this.color);
                graphics.setStrokeStyle(1);
                // Each cell gets an underline across its column width just below the text.
                graphics.drawLine(cellX, cellY + ListTable.rowHeight / 2 + Widget.fontHeight / 2 + 1, cellX + this.columnWeights[col], cellY + ListTable.rowHeight / 2 + Widget.fontHeight / 2 + 1);
                graphics.setStrokeStyle(0);
                final int centerX = cellX + this.columnWeights[col] / 2;
                vector = (Vector)this.rows.elementAt(row);
                type = this.columnTypes[col];
                graphics.setColor(this.getRowColor(row));
                if ("STRING".equals(type)) {
                    if ((text = (String)vector.elementAt(col)) != null) {
                        final int textY = cellY + (ListTable.rowHeight - Widget.fontHeight) / 2;
                        // Only the selected column of the selected row scrolls its text; other
                        // cells are clipped to the column width.
                        if (this.hovered && this.selectedRow == row && col == this.selectedColumn) {
                            graphics.setClip(centerX - this.columnWeights[col] / 2, textY, this.columnWeights[col], ListTable.rowHeight);
                            this.drawScrollingText(graphics, text, centerX - this.columnWeights[col] / 2, textY, this.columnWeights[col], this.getRowColor(row));
                        }
                        else {
                            graphics.setClip(centerX - this.columnWeights[col] / 2, textY, this.columnWeights[col], ListTable.rowHeight);
                            graphics.drawString(text, centerX - this.columnWeights[col] / 2 + 2, textY, 20);
                        }
                        // The clip is reset to the full screen after every cell so later drawing
                        // is not cut.
                        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    }
                }
                else if ("IMAGE".equals(type)) {
                    if ((image = (Image)vector.elementAt(col)) != null) {
                        // Anchor 3 (HCENTER | VCENTER) centers the image in the cell.
                        graphics.drawImage(image, centerX, cellY + ListTable.rowHeight / 2, 3);
                    }
                }
                else if ("IMAGEINDEX".equals(type) && (text = (String)vector.elementAt(col)) != null) {
                    // IMAGEINDEX cells hold a decimal string; any other text makes
                    // Integer.parseInt throw NumberFormatException.
                    Util.drawTile(graphics, Integer.parseInt(text), centerX, cellY + ListTable.rowHeight / 2, 3);
                }
                // The columns then advance across the row the same way as the headers.
                cellX = centerX + (this.columnWeights[col] / 2 + 10);
            }
            cellX = this.posX + 4;
            cellY += ListTable.rowHeight + 2;
        }
        if (this.scrollBarShown) {
            // The scroll bar position follows selectedRow on every paint.
            this.scrollBar.setValue(this.selectedRow);
            this.scrollBar.paint(graphics);
        }
    }
    
    public final void clearCells() {
        // Iterates rowCount rows, not rows.size(); setCell grows the table if rowCount is larger.
        for (int rowTotal = this.rowCount, columnTotal = this.columnWeights.length, i = 0; i < rowTotal; ++i) {
            for (int j = 0; j < columnTotal; ++j) {
                this.setCell(null, i, j);
            }
        }
    }
    
    private int getRowColor(final int row) {
        if (this.rowColors != null && row >= 0 && row < this.rowColors.length) {
            return this.rowColors[row];
        }
        return this.color;
    }
    
    public final void handleKeys() {
        // Only one move happens per call: when the first event is found, the second is not
        // checked.
        if (GameScreen.checkEvent(8192)) {
            this.moveUp();
            return;
        }
        if (GameScreen.checkEvent(16384)) {
            this.moveDown();
        }
    }
    
    public final void setHeaderAt(final int index, final String s) {
        this.setHeader(index, s);
    }
    
    public final void setRowInts(final int column, final int[] values) {
        if (values == null) {
            return;
        }
        final String[] texts = new String[values.length];
        for (int i = 0; i < values.length; ++i) {
            // Each value becomes its decimal text before being stored as a STRING column.
            texts[i] = "" + values[i];
        }
        this.setRowStrings(column, texts);
    }
    
    public final void setRowLongs(final int column, final long[] values) {
        if (values == null) {
            return;
        }
        final String[] texts = new String[values.length];
        for (int i = 0; i < values.length; ++i) {
            texts[i] = "" + values[i];
        }
        this.setRowStrings(column, texts);
    }
    
    public final void setRowData(final int column, final String[] values, final String columnType) {
        // Null values are ignored. Because setRowCount ignores 0, an empty array sets rowCount to
        // 0 but keeps the old rows, so nothing is painted.
        if (values == null || values.length < 0) {
            return;
        }
        // Columns past the format's column count are ignored.
        if (column >= this.getColumnCount()) {
            return;
        }
        this.setColumnType(column, columnType);
        // The new length sets the row count for the whole table: other columns keep their cells in
        // surviving rows, and new rows start with nulls.
        this.rowCount = values.length;
        this.scrollBar.setMax(this.rowCount + this.visibleRows);
        this.setRowCount(values.length);
        for (int i = 0; i < values.length; ++i) {
            this.setCell(values[i], i, column);
        }
        // Runs after the rows are resized so the bar visibility and selection clamp see the new
        // count.
        this.updateScrollBar();
    }
    
    public final void setRowStrings(final int column, final String[] values) {
        this.setRowData(column, values, "STRING");
    }
    
    public final void reset() {
        this.topRow = 0;
        this.setSelectedRow(0);
        // Limits painting and selection to the first row without resizing rows.
        this.rowCount = 1;
        this.scrollBar.setMax(this.rowCount + this.visibleRows);
    }
    
    static {
        // Each row's height is set from the shared font height when the class loads.
        rowHeight = Widget.fontHeight + 2;
    }
}
