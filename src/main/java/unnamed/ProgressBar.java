/*
 * Bar widget with four drawing modes chosen at construction: 1 is a bar with a percentage label, 2
 * an animated bar with a current/max label, 3 a bar with a tile icon, and 4 a row of segments.
 * setPercent and setProgress turn a value into targetValue, the filled width in pixels. Only mode
 * 2 eases displayValue toward that target frame by frame, and isAtTarget tells when the easing has
 * finished.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ProgressBar extends Widget {
   public int percent;
   public int stepSize = 0;
   public int frameCounter = 0;
   public int displayValue = 0;
   public int targetValue;
   public int current;
   public int max;
   public int iconIndex = 0;
   public int mode;
   public boolean showFraction = true;
   public boolean flashing = false;


   public ProgressBar(int color, int x, int y, int width, int height, int mode) {
      this.mode = mode;
      this.color = color;
      this.setBounds(x, y, width, height);
      this.background = 5789784;
   }

   /**
    * The pixel target spans width-1, e.g. a width of 101 at 50 percent gives 50; current and max
    * are left unchanged.
    */
   public final void setPercent(int percent) {
      this.percent = percent;
      this.targetValue = this.percent * (this.width - 1) / 100;
   }

   private void applyProgress(int current, int max, boolean animate) {
      this.current = current;
      this.max = max;
      // max must be non-zero or the division throws ArithmeticException. Example: 30 of 120 on a
      // 101 px bar gives 25 percent and a target of 25.
      this.percent = this.current * 100 / max;
      this.targetValue = this.current * (this.width - 1) / max;
      // Without animation the bar jumps to the target; setProgress always asks for animation.
      if(!animate) {
         this.displayValue = this.targetValue;
      }

   }

   public final void setProgress(int current, int max) {
      this.applyProgress(current, max, true);
   }

   public final void paint(Graphics graphics) {
      StringBuffer buffer;
      if(this.mode == 1) {
         UiPainter.drawPanel(graphics, this.posX, this.posY, this.width, this.height, this.targetValue, this.color, this.background);
         String label = (buffer = new StringBuffer(String.valueOf(this.percent))).append("%").toString();
         Util.drawText(this.posX + this.width / 2, this.posY + (this.height - 9) / 2, graphics, label);
      } else if(this.mode == 2) {
         // The frame counter wraps from 1000 back to 1 and drives the every-third-frame flash.
         if(this.frameCounter == 1000) {
            this.frameCounter = 1;
         }
         else {
            this.frameCounter++;
         }

         // animate the bar towards the target with increasing speed
         ++this.stepSize;
         if(this.displayValue >= this.targetValue) {
            this.displayValue -= this.stepSize;
            if(this.displayValue <= this.targetValue) {
               this.displayValue = this.targetValue;
               this.stepSize = 0;
            }
         } else if(this.displayValue < this.targetValue) {
            this.displayValue += this.stepSize;
            if(this.displayValue >= this.targetValue) {
               this.displayValue = this.targetValue;
               this.stepSize = 0;
            }
         }

         // While flashing, every third frame uses a fixed highlight colour instead of the bar
         // colour.
         if(this.flashing && this.frameCounter % 3 == 0) {
            UiPainter.drawPanel(graphics, this.posX, this.posY + 10, this.width, this.height - 10, this.displayValue, 16776960, this.background);
         } else {
            UiPainter.drawPanel(graphics, this.posX, this.posY + 10, this.width, this.height - 10, this.displayValue, this.color, this.background);
         }

         if(this.showFraction) {
            String label = (buffer = new StringBuffer(String.valueOf(this.current))).append("/").append(this.max).toString();
            Util.drawText(this.posX + this.width / 2, this.posY, graphics, label);
         }
      } else if(this.mode == 3) {
         int icon = -1;
         UiPainter.drawPanel(graphics, this.posX, this.posY, this.width, this.height, this.targetValue, this.color, this.background);
         // Icon indexes 0 to 4 pick tiles 30, 29, 28, 27 and 31; any other index shows no icon.
         if(this.iconIndex == 0) {
            icon = 30;
         }
         else if(this.iconIndex == 1) {
            icon = 29;
         }
         else if(this.iconIndex == 2) {
            icon = 28;
         }
         else if(this.iconIndex == 3) {
            icon = 27;
         }
         else if(this.iconIndex == 4) {
            icon = 31;
         }

         if(icon > -1) {
            Util.drawTile(graphics, icon, this.posX + this.width / 2, this.posY + (this.height - 11) / 2, 17);
         }
      } else if(this.mode == 4) {
         graphics.setColor(0);
         // The 51×8 backing fits ten 4 px segments with 1 px gaps (10×5+1 = 51).
         graphics.fillRect(this.posX, this.posY, 51, 8);

         for(int i = 0; i < this.max; ++i) {
            graphics.setColor(13684686);
            graphics.fillRect(this.posX + i * 4 + i + 1, this.posY + 1, 4, 6);
            if(this.current > i) {
               // Green drops by 24 per segment, e.g. 240 at the first, 120 at the sixth and 0 at
               // the eleventh position, so later filled segments turn redder.
               int shade = i * 24;
               int green = 240 - shade;
               graphics.setColor(248, green, 0);
               graphics.fillRect(this.posX + i * 4 + i + 1, this.posY + 1, 4, 6);
            }
         }
      }

   }

   public final boolean isAtTarget() {
      return this.displayValue == this.targetValue;
   }

   /**
    * True when the last setProgress values match; setPercent does not change current or max.
    */
   public final boolean isComplete() {
      return this.current == this.max;
   }
}
