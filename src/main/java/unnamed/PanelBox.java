/*
 * Draws a rounded background box, optionally topped by a header band in the current palette colour
 * with an optional caption.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PanelBox extends Widget
{
    private byte boxStyle;
    private boolean withHeader;
    public String caption;

    public PanelBox(int x, int y, int w, int h, int color, String header, boolean hasHeader)
    {
        posX = x;
        posY = y;
        width = w;
        height = h;
        withHeader = hasHeader;
        this.color = color;
        caption = header;
    }

    public final void paint(Graphics g)
    {
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

        // boxStyle is never assigned in this class, so it stays 0 and this branch always runs.
        if (boxStyle == 0)
        {
            if (withHeader)
            {
                g.setColor(LabelPanel.palettes[Constants.settings[1]][3]);
                // The header band is 20 px tall and the body starts at y + 16, so the band's lower
                // corners are covered; fillRect squares off the body's top corners.
                g.fillRoundRect(posX, posY, width, 9 + 11, 8, 8);
                g.setColor(color);
                g.fillRoundRect(posX, posY + 6 + 10, width, height - (6 + 10), 8, 8);
                g.fillRect(posX, posY + 6 + 10, width, 4);

                if (caption != null)
                {
                    UiPainter.drawOutlinedText(g, caption, posX, posY, width, height, 16777215, 0, 1 | 16);
                }
            }
            else
            {
                g.setColor(color);
                g.fillRoundRect(posX, posY, width, height, 8, 8);
            }
        }
    }
}
