/*
 * Paints a panel: a frame when frameStyle is 0, then, when a caption is set, a separator and the
 * caption text, and last the child widgets painted by WidgetGroup. Whether the caption shows
 * depends only on the hasCaption flag, which setCaption raises and clearCaption lowers.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LabelPanel extends WidgetGroup {
  private boolean hasCaption;
  private String caption;
  private byte frameStyle;

  /**
   * Eight rows of five int values each; nothing in this class reads them.
   */
  public static int[][] palettes = new int[][] {
    {2322647, 4360420, 475017, 7581951, 11324404},
    {7886304, 9203178, 4665757, 11771127, 13484023},
    {4767361, 5950352, 153396, 11006923, 13365212},
    {5882312, 6934484, 2711910, 9826549, 11074303},
    {16751805, 16690633, 12014966, 16762842, 16696792},
    {16756529, 16761405, 8409636, 16765490, 16700480},
    {15752027, 15823988, 9579307, 16756912, 16366009},
    {14099324, 14959250, 8980295, 15897794, 16035024}
  };

  /**
   * frameStyle is always 0 from this constructor and nothing here changes it, so paint always draws
   * the frame.
   */
  public LabelPanel(int x, int y, int w, int h) {
    this.posX = x;
    this.posY = y;
    this.width = w;
    this.height = h;
    this.background = 0x50d5ff;
    this.color = 0xffffff;
    this.frameStyle = 0;
  }

  public LabelPanel(int x, int y, int w, int h, String caption) {
    this(x, y, w, h);
    this.setCaption(caption);
  }

  public LabelPanel(String caption) {
    // Covers the whole screen, from the origin to GameScreen's width and height.
    this(0, 0, GameScreen.screenWidth, GameScreen.screenHeight, caption);
  }

  public final void setCaption(String caption) {
    this.caption = caption;
    this.hasCaption = true;
  }

  public final void paint(Graphics g) {
    if (this.frameStyle == 0) {
      UiPainter.drawFrame(g, this.posX, this.posY, this.width, this.height, false);
    }

    if (this.hasCaption) {
      UiPainter.drawSeparator(g, this.posX, this.posY, this.width);
      UiPainter.drawOutlinedText(g, this.caption, this.posX, this.posY, this.width, this.height, 0xffffff, 0, 17);
    }

    // Children are painted last, so they appear over the frame and the caption.
    super.paint(g);
  }

  public final void clearCaption() {
    // Only the flag is cleared; the caption string stays set until the next setCaption.
    this.hasCaption = false;
  }
}
