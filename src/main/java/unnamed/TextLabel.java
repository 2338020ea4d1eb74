/*
 * Draws a text label in one of two layouts. The three-argument constructor sizes the label to its
 * text and wraps at a width taken from the character count. The five-argument constructor uses a
 * fixed box with a filled background and a frame. paint draws the background, then the text, then
 * the border, so the frame sits on top.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextLabel extends Widget
{
    public String text;
    public byte borderStyle;
    public byte fillStyle;

    private boolean fixedSize;
    private byte textLength;
    private byte mode;
    public int align;
    public boolean shadow;

    public TextLabel(String text, int x, int y)
    {
        background = 5789784;
        color = 16777215;
        // Styles 2 and 1 match no case in drawBorder or drawBackground, so an auto-sized label
        // draws only its text.
        borderStyle = 2;
        fillStyle = 1;
        this.text = text;
        posX = x;
        posY = y;

        if (text != null)
        {
            width = font.stringWidth(this.text);
            height = Widget.defaultSize;
            // The wrap width becomes textLength * Widget.charWidth, which leaves room for two
            // characters beyond the text.
            textLength = (byte) (this.text.length() + 2);
        }

        mode = 1;
        fixedSize = false;
        align = 20;
    }

    public TextLabel(String text, int x, int y, int w, int h)
    {
        background = 5789784;
        color = 16777215;
        borderStyle = 2;
        fillStyle = 1;

        this.text = text;
        posX = x;
        posY = y;
        width = w;
        height = h;

        // fixedSize selects the box layout in drawText; the style values below override those set
        // above, giving a filled background and border style 1.
        fixedSize = true;
        mode = 3;
        borderStyle = 1;
        fillStyle = 0;
        align = 64 + 1;
    }

    public final void setText(String text)
    {
        this.text = text;

        // Only the auto-sized layout tracks the text length, and width is not recomputed.
        if (mode == 1 && text != null)
        {
            textLength = (byte) (this.text.length() + 2);
        }
    }

    public final void paint(Graphics g)
    {
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        drawBackground(g);
        drawText(g);
        drawBorder(g);
    }

    private void drawText(Graphics g)
    {
        if (!fixedSize)
        {
            // The shadow draws the text four times in colour 0, each shifted one pixel in a
            // different direction, before the real text goes on top.
            if (shadow)
            {
                UiPainter.drawWrappedText(g, text, posX - 1, posY, 0, align, textLength * Widget.charWidth, font.getHeight() + 2, font, true);
                UiPainter.drawWrappedText(g, text, posX + 1, posY, 0, align, textLength * Widget.charWidth, font.getHeight() + 2, font, true);
                UiPainter.drawWrappedText(g, text, posX, posY - 1, 0, align, textLength * Widget.charWidth, font.getHeight() + 2, font, true);
                UiPainter.drawWrappedText(g, text, posX, posY + 1, 0, align, textLength * Widget.charWidth, font.getHeight() + 2, font, true);
            }

            UiPainter.drawWrappedText(g, text, posX, posY, color, align, textLength * Widget.charWidth, font.getHeight() + 2, font, true);
        }
        else if (text != null)
        {
            // Text with 2 px to spare stays on one line; otherwise it wraps inside a 2 px inset,
            // so a 60 px box holding text 59 px wide wraps at 56 px.
            if (width >= font.stringWidth(text) + 2)
            {
                if (shadow)
                {
                    UiPainter.drawOutlinedText(g, text, posX, posY, width, height, color, 0, align);
                }
                else
                {
                    UiPainter.drawAlignedText(g, text, posX, posY, width, height, color, align);
                }
            }
            else
            {
                if (shadow)
                {
                    UiPainter.drawWrappedText(g, text, posX + 2 - 1, posY + 2, 0, align, width - 2 * 2, font.getHeight() + 2, font, true);
                    UiPainter.drawWrappedText(g, text, posX + 2 + 1, posY + 2, 0, align, width - 2 * 2, font.getHeight() + 2, font, true);
                    UiPainter.drawWrappedText(g, text, posX + 2, posY + 2 - 1, 0, align, width - 2 * 2, font.getHeight() + 2, font, true);
                    UiPainter.drawWrappedText(g, text, posX + 2, posY + 2 + 1, 0, align, width - 2 * 2, font.getHeight() + 2, font, true);
                }

                UiPainter.drawWrappedText(g, text, posX + 2, posY + 2, color, align, width - 2 * 2, font.getHeight() + 2, font, true);
            }
        }
    }

    private void drawBorder(Graphics g)
    {
        // Border style 0 passes true to drawBevelFrame and style 1 passes false; any other style
        // draws no border.
        if (borderStyle == 0)
        {
            UiPainter.drawBevelFrame(g, posX, posY, width, height, true);
        }
        else if (borderStyle == 1)
        {
            UiPainter.drawBevelFrame(g, posX, posY, width, height, false);
        }
    }

    private void drawBackground(Graphics g)
    {
        if (fillStyle == 0)
        {
            UiPainter.fillRoundedBox(g, posX, posY, width, height, background);
        }
    }
}
