package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Location banner of the map screens: renderMessageImage renders a place name into a translucent
 * strip that paint shows at the top of the screen for a while and then fades out. fadeActive makes
 * paint blink a letter mark for new mail, which also fades out.
 */
public class StatusOverlay {

    /** Created by the first renderMessageImage; MainCanvas paints the overlay only while it is set. */
    public static StatusOverlay instance;

    /** ARGB pixels of the rendered banner, or null when there is none (cleared on screen changes). */
    public static int[] messagePixels;

    /** True while the new-mail mark is shown. */
    public static boolean fadeActive;

    private static final int SHOW_FRAMES = 50;
    private static final int FADE_FRAMES = 16;

    private int messageWidth;
    private int messageHeight;
    private int messageFrame;
    private int markFrame;

    /** Renders text into messagePixels and starts showing it. */
    public static void renderMessageImage(String text) {
        if (instance == null) {
            instance = new StatusOverlay();
        }
        if (text == null) {
            text = "";
        }
        int width = GameScreen.fonts[1].stringWidth(text) + 16;
        int height = GameScreen.fonts[1].getHeight() + 4;
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setFont(GameScreen.fonts[1]);
        g.setColor(0xffffff);
        g.drawString(text, width / 2, 2, Graphics.HCENTER | Graphics.TOP);
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            // black background becomes translucent, the text stays opaque
            pixels[i] = (pixels[i] & 0xffffff) == 0 ? 0xa0000000 : 0xff000000 | pixels[i];
        }
        instance.messageWidth = width;
        instance.messageHeight = height;
        instance.messageFrame = 0;
        messagePixels = pixels;
    }

    public static void paint(Graphics g) {
        if (instance == null) {
            return;
        }
        instance.paintBanner(g);
        instance.paintMark(g);
    }

    private void paintBanner(Graphics g) {
        int[] pixels = messagePixels;
        if (pixels == null) {
            return;
        }
        this.messageFrame++;
        if (this.messageFrame > SHOW_FRAMES + FADE_FRAMES) {
            messagePixels = null;
            return;
        }
        if (this.messageFrame > SHOW_FRAMES) {
            int left = SHOW_FRAMES + FADE_FRAMES - this.messageFrame;
            int[] faded = new int[pixels.length];
            for (int i = 0; i < pixels.length; i++) {
                int alpha = (pixels[i] >>> 24) * left / FADE_FRAMES;
                faded[i] = alpha << 24 | pixels[i] & 0xffffff;
            }
            pixels = faded;
        }
        g.drawRGB(pixels, 0, this.messageWidth, (GameScreen.screenWidth - this.messageWidth) / 2, 20, this.messageWidth, this.messageHeight, true);
    }

    private void paintMark(Graphics g) {
        if (!fadeActive) {
            this.markFrame = 0;
            return;
        }
        this.markFrame++;
        if (this.markFrame > SHOW_FRAMES + FADE_FRAMES) {
            fadeActive = false;
            return;
        }
        if ((this.markFrame / 4 & 1) == 1) {
            return;
        }
        // a small letter: white envelope with a dark flap, top right
        int x = GameScreen.screenWidth - 18;
        int y = 20;
        g.setColor(0xffffff);
        g.fillRect(x, y, 12, 8);
        g.setColor(0x404040);
        g.drawRect(x, y, 12, 8);
        g.drawLine(x, y, x + 6, y + 4);
        g.drawLine(x + 6, y + 4, x + 12, y);
    }

    /** Drops the banner and the mark (logout). */
    public static void reset() {
        messagePixels = null;
        fadeActive = false;
        instance = null;
    }
}
