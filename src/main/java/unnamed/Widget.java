package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Base of every UI control: bounds, colours, focus state, a hint text and links to the neighbour
 * widgets that the arrow keys move the focus to (0 left, 1 right, 2 up, 3 down).
 */
public abstract class Widget {
    /**
     * Height of one text line and of the small font. The font is the one GameScreen.fonts[1]
     * holds, read here directly so the values exist before the canvas is built.
     */
    public static int fontHeight;
    public static int defaultSize;
    /**
     * Width of one wide (CJK) character.
     */
    public static int charWidth;

    public int posX;
    public int posY;
    public int width;
    public int height;
    /**
     * The widget has the focus.
     */
    public boolean active;
    /**
     * The widget has taken the keys (editing); no cursor or hint is drawn then.
     */
    public boolean hovered;
    /**
     * The widget's tag, matched by WidgetGroup.findByTag.
     */
    public int style;
    public int color;
    public int background;
    public int borderColor;
    public int highlightColor;
    public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public boolean focusable = true;
    public String hint;
    public boolean hasHint;
    public WidgetGroup listener;
    /**
     * Directions the focus may leave this widget in, indexed like the links.
     */
    public boolean[] enabledDirections = { true, true, true, true };
    /**
     * Offset of the marquee drawn by drawScrollingText.
     */
    public int scrollOffset;
    public boolean disabled;

    private Widget[] links = new Widget[4];

    /**
     * Counts paints of the focus cursor, which pulses with it.
     */
    private static int cursorTick;

    static {
        Font small = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = small.getHeight();
        defaultSize = fontHeight;
        charWidth = small.stringWidth("正");
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setHovered(boolean hovered) {
        this.hovered = hovered;
    }

    /**
     * A null hint switches the hint off.
     */
    public void setHint(String hint) {
        this.hint = hint;
        this.hasHint = hint != null;
    }

    public void setBounds(int x, int y, int w, int h) {
        this.posX = x;
        this.posY = y;
        this.width = w;
        this.height = h;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public abstract void paint(Graphics g);

    /**
     * Yellow focus frame one pixel outside the bounds; it grows and shrinks by a pixel as it is
     * repainted.
     */
    public void drawCursor(Graphics g) {
        cursorTick++;
        int grow = cursorTick / 2 % 2;
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        g.setColor(0xFFFF00);
        g.drawRect(this.posX - 1 - grow, this.posY - 1 - grow, this.width + 1 + 2 * grow, this.height + 1 + 2 * grow);
    }

    /**
     * Draws the hint in a yellow box below the widget, or above it when there is no room below.
     */
    public void drawHint(Graphics g) {
        if (!this.hasHint || this.hint == null) {
            return;
        }
        int w = this.font.stringWidth(this.hint) + 4;
        int h = fontHeight + 4;
        int x = this.posX;
        if (x + w > GameScreen.screenWidth) {
            x = GameScreen.screenWidth - w;
        }
        if (x < 0) {
            x = 0;
        }
        int y = this.posY + this.height + 2;
        if (y + h > GameScreen.screenHeight) {
            y = this.posY - h - 2;
        }
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        g.setColor(0xFFFF00);
        g.fillRect(x, y, w, h);
        g.setColor(0);
        g.drawRect(x, y, w - 1, h - 1);
        g.setFont(this.font);
        g.drawString(this.hint, x + 2, y + 2, 20);
    }

    /**
     * Returns the widget linked in direction dir and moves the focus to it, or this widget when
     * there is no link that way.
     */
    public Widget navigate(byte dir) {
        Widget next = this.links[dir];
        if (next == null) {
            return this;
        }
        this.setActive(false);
        next.setActive(true);
        return next;
    }

    /**
     * Links target as the neighbour in direction dir; with both, target also links back the
     * opposite way (0 and 1, 2 and 3).
     */
    public void linkTo(Widget target, byte dir, boolean both) {
        this.links[dir] = target;
        if (both && target != null) {
            target.links[dir ^ 1] = this;
        }
    }

    /**
     * One line of text in a box of width w. Text that does not fit slides left a pixel per paint
     * until its end shows, rests, and starts again.
     */
    public void drawScrollingText(Graphics g, String s, int x, int y, int w, int color) {
        if (s == null) {
            return;
        }
        g.setFont(this.font);
        g.setColor(color);
        int overflow = this.font.stringWidth(s) - (w - 4);
        if (overflow <= 0) {
            g.drawString(s, x + 2, y + 1, 20);
            return;
        }
        this.scrollOffset++;
        // 20 paints of rest at each end.
        if (this.scrollOffset > overflow + 20) {
            this.scrollOffset = -20;
        }
        int offset = this.scrollOffset < 0 ? 0 : (this.scrollOffset > overflow ? overflow : this.scrollOffset);
        g.drawString(s, x + 2 - offset, y + 1, 20);
    }
}
