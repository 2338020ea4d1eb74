/*
 * Ticker bar that scrolls queued text messages to the left, one at a time in turn. addMessage
 * appends an Entry laid out at the bar's right edge. After a 200 ms start delay, each paint moves
 * the current entry 3 px left inside a clip. Once the entry has fully left the visible area its
 * repeat count drops: at zero the entry is removed, and otherwise it restarts at the right edge
 * and the turn passes to the next entry.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScrollMessage extends Widget {

   private Vector messages;
   private int scrollSpeed = 3;
   private long startTime = 0L;
   private int currentIndex = -1;
   public PanelBox frame = null;
   public ScrollMessage.Entry currentMessage;


   public ScrollMessage(int x, int y, int width, int height) {
      this.posX = x;
      this.posY = y;
      this.width = width;
      this.height = height;
      this.messages = new Vector(10);
      this.frame = new PanelBox(x + 4, y + 4, width - 8, height - 8, 16777215, null, false);
      this.startTime = System.currentTimeMillis();
      this.color = 0;
   }

   public final int count() {
      return this.messages != null?this.messages.size():0;
   }

   public final void addMessage(String text, int repeatCount, int color) {
      this.currentMessage = new ScrollMessage.Entry(text, repeatCount, color);
      this.messages.addElement(this.currentMessage);
      // The first message added to an empty queue becomes the current one.
      if(this.messages.size() == 1) {
         this.currentIndex = 0;
      }

   }

   public final void paint(Graphics graphics) {
      UiPainter.drawTiledBar(graphics, this.posX, this.posY, this.width, this.height, true, false);
      this.frame.paint(graphics);
      if(this.messages.size() != 0) {
         // Nothing scrolls until 200 ms after construction, though the bar and frame are still
         // drawn.
         if(System.currentTimeMillis() - this.startTime <= 200L) {
            return;
         }

         // The clip keeps text inside the frame's inner edges and is reset to the full screen
         // afterwards.
         graphics.setClip(this.posX + 4 + 1, this.posY, this.width - 8 - 1, this.height);
         ScrollMessage.Entry entry = (ScrollMessage.Entry)this.messages.elementAt(this.currentIndex);
         entry.x -= this.scrollSpeed;
         // A pass ends once the entry's right end reaches the inner left edge, and nothing is
         // drawn in that frame.
         if(entry.x + entry.width <= this.posX + 4) {
            --entry.count;
            if(entry.count == 0) {
               this.messages.removeElementAt(this.currentIndex);
               // Removing the last entry in the list wraps the index back to 0.
               if(this.currentIndex >= this.messages.size()) {
                  this.currentIndex = 0;
               }
            } else {
               entry.layout();
               this.currentIndex = ++this.currentIndex >= this.messages.size()?0:this.currentIndex;
            }
         } else {
            graphics.setColor(entry.color);
            graphics.drawString(entry.text, entry.x, entry.y, 20);
         }

         graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      }
   }

   public final void clearMessages() {
      // currentIndex is left as it is; the next addMessage into the empty queue sets it back to 0.
      this.messages.removeAllElements();
   }

   /**
    * One queued message with its pixel position, text width, remaining passes and colour; layout
    * reads the owner's font and bounds.
    */
   private final class Entry {

      public int x;
      public int y;
      public String text;
      public int width;
      public int count;
      public int color;


      private final ScrollMessage owner;


      Entry(String text, int count, int color) {
         this.owner = ScrollMessage.this;
         this.count = 2;
         this.color = 0;
         this.text = text;
         this.count = count;
         this.color = color;
         this.layout();
      }

      // restarts the entry at the right edge of the bar
      final void layout() {
         // Starts at the right inner edge, vertically centered for a 12 px line plus 1.
         this.width = this.owner.font.stringWidth(this.text);
         this.x = this.owner.posX + this.owner.width - 4;
         this.y = this.owner.posY + (this.owner.height - 12) / 2 + 1;
      }
   }
}
