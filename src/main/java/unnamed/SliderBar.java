/*
 * Draws a scroll bar that shows a window of span items out of max items along a track that is
 * length pixels long, either horizontal or vertical. value is the first item shown. setValue
 * clamps it, while increment and decrement move it by one within 0 to max - span. paint draws the
 * track first, then the thumb, sized and placed from these numbers, and the thumb blinks between
 * two colors while the widget is hovered.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SliderBar extends Widget {
    
    /**
     * First visible item; the setters keep it at most max - span.
     */
    private short value;
    
    public short max;
    
    /**
     * Number of items visible at once; compared with max, it sets the thumb size.
     */
    private short span;
    
    private short length;
    
    /**
     * Frame counter that drives the hover blink.
     */
    private short tick;
    
    private byte orientation;   // 0 = horizontal, otherwise vertical
    
    public SliderBar(final int x, final int y, final int length, final int span, final int max, final byte orientation) {
        this.posX = x;
        this.posY = y;
        this.length = (short)length;
        this.span = (short)span;
        this.max = (short)max;
        this.orientation = orientation;
        this.value = 0;
    }
    
    public final void setMax(final int n) {
        this.max = (short)n;
    }
    
    public final void setValue(final int value) {
        this.value = (short)value;
        // The lower clamp runs first, then the upper one. With max 10 and span 4, setValue(8)
        // gives 6 and setValue(-3) gives 0.
        if (this.value < 0) {
            this.value = 0;
        }
        if (this.value + this.span > this.max) {
            this.value = (short)(this.max - this.span);
        }
    }
    
    public final void decrement() {
        if (this.value > 0) {
            --this.value;
        }
    }
    
    public final void increment() {
        if (this.value < this.max - this.span) {
            ++this.value;
        }
    }
    
    public final void paint(final Graphics g) {
        this.paintTrack(g);
        this.paintThumb(g);
    }
    
    private void paintTrack(final Graphics g) {
        // Resets the clip to a 176 by 208 area so that an earlier clip cannot cut the bar.
        g.setClip(0, 0, 176, 208);
        // Draws a 2-pixel dark strip with light lines along both sides and short end caps one
        // pixel beyond each end.
        if (this.orientation == 0) {
            g.setColor(7895160);
            g.fillRect(this.posX, this.posY, this.length, 2);
            g.setColor(14737632);
            g.drawLine(this.posX, this.posY, this.posX + this.length, this.posY);
            g.drawLine(this.posX, this.posY + 3, this.posX + this.length, this.posY + 3);
            g.drawLine(this.posX - 1, this.posY + 1, this.posX - 1, this.posY + 2);
            g.drawLine(this.posX + this.length + 1, this.posY + 1, this.posX + this.length + 1, this.posY + 2);
        }
        else {
            g.setColor(7895160);
            g.fillRect(this.posX, this.posY, 2, this.length);
            g.setColor(14737632);
            g.drawLine(this.posX, this.posY, this.posX, this.posY + this.length);
            g.drawLine(this.posX + 3, this.posY, this.posX + 3, this.posY + this.length);
            g.drawLine(this.posX + 1, this.posY - 1, this.posX + 2, this.posY - 1);
            g.drawLine(this.posX + 1, this.posY + this.length + 1, this.posX + 2, this.posY + this.length + 1);
        }
    }
    
    private void paintThumb(final Graphics g) {
        // Guards the divisions by max below; the thumb position divides by max even when the size
        // does not.
        if (this.max <= 0) {
            return;
        }
        int thumbSize;
        // Thumb length scales with span/max, so length 100, span 20 and max 80 give 25 pixels.
        // When everything fits, the thumb fills the track.
        if (this.max > this.span) {
            thumbSize = this.length * this.span / this.max;
        }
        else {
            thumbSize = this.length + 1;
        }
        int thumbColor;
        if (this.hovered) {
            // blink the thumb while hovered
            if (this.tick > 32757) {
                // Wraps before the short counter can pass its limit of 32767.
                this.tick = 0;
            }
            ++this.tick;
            // For ticks 1 to 6, tick/2 % 3 runs 0,1,1,2,2,0, so two of every six paints use the
            // second color.
            if (this.tick / 2 % 3 < 2) {
                thumbColor = 16314128;
            }
            else {
                thumbColor = 16760832;
            }
        }
        else {
            thumbColor = 16314128;
        }
        g.setColor(thumbColor);
        if (this.orientation == 0) {
            // At the end position the thumb is drawn flush with the track end, because rounding
            // down can leave a gap. With length 100, span 3 and max 7, the thumb is 42 pixels and
            // value 4 would start at 57 and cover 57 to 98, while the end branch covers 58 to 100.
            if (this.value != this.max - this.span) {
                g.fillRect(this.posX + this.value * this.length / this.max, this.posY + 1, thumbSize, 2);
            }
            else {
                g.fillRect(this.posX + this.length - thumbSize, this.posY + 1, thumbSize + 1, 2);
            }
        }
        else if (this.value != this.max - this.span) {
            g.fillRect(this.posX + 1, this.posY + this.value * this.length / this.max, 2, thumbSize);
        }
        else {
            g.fillRect(this.posX + 1, this.posY + this.length - thumbSize, 2, thumbSize + 1);
        }
    }
}
