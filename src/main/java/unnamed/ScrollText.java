package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Multi-line text box. It keeps the last capacity texts, wraps them to its width and shows the
 * lines that fit, scrolled a line at a time. Each text may carry its own colour (chat logs).
 */
public final class ScrollText extends Widget {
    /**
     * First line shown.
     */
    public int currentLine;
    /**
     * How many texts are kept; adding one more drops the oldest. With 1 each text replaces the
     * last.
     */
    private int capacity;
    private boolean scrollBarShown;
    /**
     * Extra pixels between two lines.
     */
    private int lineGap;
    private Vector texts = new Vector();
    private Vector textColors = new Vector();
    private Vector lines = new Vector();
    private Vector lineColors = new Vector();
    private int visibleLines;
    private SliderBar scrollBar;

    /**
     * scrollBar shows a bar on the right while the lines do not all fit; lineGap is added to the
     * font height for the line pitch. A null text adds nothing.
     */
    public ScrollText(int x, int y, int w, int h, int capacity, boolean scrollBar, byte lineGap, String text) {
        this.posX = x;
        this.posY = y;
        this.width = w;
        this.height = h;
        this.capacity = capacity < 1 ? 1 : capacity;
        this.scrollBarShown = scrollBar;
        this.lineGap = lineGap;
        this.color = 0;
        this.layout();
        if (text != null) {
            this.addText(text);
        }
    }

    public ScrollText(int x, int y, int w, int h, int capacity, String text) {
        this(x, y, w, h, capacity, false, (byte) 5, text);
    }

    public ScrollText(int x, int y, int w, int h, int capacity, boolean scrollBar) {
        this(x, y, w, h, capacity, scrollBar, (byte) 5, null);
    }

    public final void setWidth(int width) {
        super.setWidth(width);
        this.layout();
    }

    public final void setHeight(int height) {
        super.setHeight(height);
        this.layout();
    }

    /**
     * Adds a text in the widget's own colour.
     */
    public final void addText(String s) {
        this.addEntry(s, null);
    }

    /**
     * Adds a text in the given colour and, with autoScroll, shows its end.
     */
    public final void addTextAndScroll(String s, int color, boolean autoScroll) {
        this.addEntry(s, new Integer(color));
        if (autoScroll) {
            this.scrollToEnd();
        }
    }

    /**
     * Adds a text in the given colour without moving the view.
     */
    public final void addLines(String s, int color) {
        this.addEntry(s, new Integer(color));
    }

    public final void setText(String s) {
        this.clear();
        this.addText(s);
    }

    /**
     * Empties the box so that new text starts on a clean page.
     */
    public final void padLines() {
        this.clear();
    }

    public final void clear() {
        this.texts.removeAllElements();
        this.textColors.removeAllElements();
        this.lines.removeAllElements();
        this.lineColors.removeAllElements();
        this.currentLine = 0;
    }

    public final void setEditing(boolean editing) {
        this.setHovered(editing);
    }

    /**
     * Returns false when already at the first line.
     */
    public final boolean scrollUp() {
        if (this.currentLine <= 0) {
            this.currentLine = 0;
            return false;
        }
        this.currentLine--;
        return true;
    }

    /**
     * Returns false when the last line is already shown.
     */
    public final boolean scrollDown() {
        if (this.currentLine >= this.lastStart()) {
            return false;
        }
        this.currentLine++;
        return true;
    }

    public final void scrollTo(int line) {
        this.currentLine = line;
        if (this.currentLine > this.lastStart()) {
            this.currentLine = this.lastStart();
        }
        if (this.currentLine < 0) {
            this.currentLine = 0;
        }
    }

    public final void scrollToTop() {
        this.currentLine = 0;
    }

    public final void scrollToEnd() {
        this.currentLine = this.lastStart();
    }

    public final void paint(Graphics g) {
        if (this.width <= 0 || this.height <= 0) {
            return;
        }
        int pitch = this.font.getHeight() + this.lineGap;
        int count = this.lines.size();
        g.setFont(this.font);
        g.setClip(this.posX, this.posY, this.width, this.height);
        for (int i = 0; i < this.visibleLines + 1 && this.currentLine + i < count; i++) {
            Integer lineColor = (Integer) this.lineColors.elementAt(this.currentLine + i);
            g.setColor(lineColor != null ? lineColor.intValue() : this.color);
            g.drawString((String) this.lines.elementAt(this.currentLine + i), this.posX + 2, this.posY + 2 + i * pitch, 20);
        }
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        if (this.scrollBarShown && count > this.visibleLines) {
            this.scrollBar.setMax(count);
            this.scrollBar.setValue(this.currentLine);
            this.scrollBar.paint(g);
        }
    }

    private void addEntry(String s, Integer color) {
        if (s == null) {
            return;
        }
        this.texts.addElement(s);
        this.textColors.addElement(color);
        boolean dropped = false;
        while (this.texts.size() > this.capacity) {
            this.texts.removeElementAt(0);
            this.textColors.removeElementAt(0);
            dropped = true;
        }
        if (dropped) {
            this.rewrap();
            // A replaced single text is shown from its start.
            if (this.capacity == 1) {
                this.currentLine = 0;
            }
            this.scrollTo(this.currentLine);
        } else {
            this.wrapInto(s, color);
        }
    }

    /**
     * Last value of currentLine that still fills the box.
     */
    private int lastStart() {
        int last = this.lines.size() - this.visibleLines;
        return last < 0 ? 0 : last;
    }

    private int wrapWidth() {
        return this.width - 4 - (this.scrollBarShown ? 6 : 0);
    }

    private void wrapInto(String s, Integer color) {
        String[] wrapped = Util.wrapText(s, this.wrapWidth(), this.font);
        for (int i = 0; i < wrapped.length; i++) {
            this.lines.addElement(wrapped[i]);
            this.lineColors.addElement(color);
        }
    }

    private void rewrap() {
        this.lines.removeAllElements();
        this.lineColors.removeAllElements();
        for (int i = 0; i < this.texts.size(); i++) {
            this.wrapInto((String) this.texts.elementAt(i), (Integer) this.textColors.elementAt(i));
        }
    }

    /**
     * Recomputes the lines that fit and re-wraps the texts for the current size.
     */
    private void layout() {
        int pitch = this.font.getHeight() + this.lineGap;
        this.visibleLines = (this.height - 4 + this.lineGap) / pitch;
        if (this.visibleLines < 1) {
            this.visibleLines = 1;
        }
        if (this.scrollBarShown) {
            this.scrollBar = new SliderBar(this.posX + this.width - 6, this.posY + 2, this.height - 5, this.visibleLines, this.visibleLines, (byte) 1);
        }
        if (this.texts != null) {
            this.rewrap();
            this.scrollTo(this.currentLine);
        }
    }
}
