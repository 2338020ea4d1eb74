/*
 * Off-screen image of a map area that scrolls by reusing pixels. create allocates the image and
 * its Graphics. blit moves the view to a new map origin: it copies the previous buffer's image at
 * the shifted position and asks the MapScene to draw only the strips that the copy leaves
 * uncovered.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OffscreenBuffer {

   public MapScene renderer;
   public Image image = null;
   public int originX = 0;
   public int originY = 0;
   public int width;
   public int height;
   private Graphics graphics;


   private OffscreenBuffer() {
   }

   public static OffscreenBuffer create(MapScene renderer, int width, int height) {
      OffscreenBuffer buffer = new OffscreenBuffer();
      buffer.image = Image.createImage(width, height);
      buffer.renderer = renderer;
      buffer.width = width;
      buffer.height = height;
      buffer.graphics = buffer.image.getGraphics();
      return buffer;
   }

   // Reuses the overlapping part of the previous buffer and redraws only the exposed strips.
   public final void blit(OffscreenBuffer previous, int x, int y) {
      int offsetX = 0;
      int offsetY = 0;
      // Clearing to black first leaves no stale pixels where neither the copy nor the redraw
      // reaches.
      this.graphics.setColor(0);
      this.graphics.fillRect(0, 0, this.width, this.height);
      if(previous == null) {
         this.renderer.drawMapRegion(this.graphics, x, y, this.width, this.height);
      } else {
         // Anchor 20 is TOP|LEFT. Example: a previous origin of 0 and width 176 with a new x of 10
         // gives an offset of -10, so a strip 10 px wide starting at map x 176 is redrawn on the
         // right.
         this.graphics.drawImage(previous.image, previous.originX - x, previous.originY - y, 20);
         offsetX = previous.originX - x;
         offsetY = previous.originY - y;
         if(offsetX < 0) {
            this.renderer.drawMapRegion(this.graphics, x + (previous.width + offsetX), y, this.width - (previous.width + offsetX), this.height);
         }
         else if(offsetX > 0) {
            this.renderer.drawMapRegion(this.graphics, x, y, offsetX, this.height);
         }

         if(offsetY < 0) {
            this.renderer.drawMapRegion(this.graphics, x, y + (previous.height + offsetY), this.width, this.height - (previous.height + offsetY));
         }
         else if(offsetY > 0) {
            this.renderer.drawMapRegion(this.graphics, x, y, this.width, offsetY);
         }
      }

      // The next blit compares its origin against this one.
      this.originX = x;
      this.originY = y;
   }
}
