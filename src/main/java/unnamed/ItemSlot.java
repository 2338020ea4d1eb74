/*
 * Slot widget that draws a border, a background and either a bitmap or content chosen by a numeric
 * icon id, plus an optional level caption. The public constructors feed one private constructor
 * that sets the defaults. setIcon and setIconId switch between the two content sources, and each
 * clears the other. paint draws the border, the fill, the content, the active highlight and then
 * the level. drawContent decodes the icon id into a tile, a pet-add sprite, a slot, an egg or a
 * pet image.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemSlot extends Widget {
   /**
    * Only one content source is used: iconId -1 means this image is drawn, and any id of 0 or more
    * goes through drawContent.
    */
   private Image icon;
   private int iconId;
   public byte borderStyle;
   public byte fillStyle;
   public boolean showIcon;
   /**
    * Level shown under the content; -1 hides the caption.
    */
   public byte level;
   /**
    * Caption box drawn behind pet images (id kinds 3 and 4); paint moves it under the slot each
    * time.
    */
   public PanelBox levelBox;

   public ItemSlot(Image icon, int x, int y, int width, int height) {
      this(icon, -1, x, y, width, height);
   }

   public ItemSlot(int iconId, int x, int y, int width, int height) {
      this(null, iconId, x, y, width, height);
   }

   private ItemSlot(Image icon, int iconId, int x, int y, int width, int height) {
      this.level = -1;
      this.levelBox = new PanelBox(0, 20, 60, 33, 16777215, "", true);
      this.icon = icon;
      this.iconId = iconId;
      this.posX = x;
      this.posY = y;
      this.width = width;
      this.height = height;
      this.borderStyle = 1;
      this.fillStyle = 0;
      this.showIcon = true;
      this.background = 1613525;
      this.color = 16777215;
      this.enabledDirections[0] = false;
      this.enabledDirections[1] = false;
   }

   public ItemSlot(int iconId, int x, int y, int width, int height, byte level) {
      this(iconId, x, y, width, height);
      this.level = level;
   }

   public final void setIcon(Image icon) {
      this.icon = icon;
      this.iconId = -1;
      // Removing the image also hides the level.
      if(icon == null) {
         this.level = -1;
      }

   }

   public final void setIconId(int iconId) {
      this.iconId = iconId;
      this.icon = null;
      // A negative id leaves nothing to draw through drawContent, so the level is hidden as well.
      if(this.iconId < 0) {
         this.level = -1;
      }

   }

   public final void paint(Graphics graphics) {
      int centerX;
      // Style 0 draws the bevel frame with its flag set and style 1 with it cleared, style 3 draws
      // an outline in the slot colour, and style 2 or any other value draws no border.
      switch(this.borderStyle) {
      case 0:
         UiPainter.drawBevelFrame(graphics, this.posX, this.posY, this.width, this.height, true);
         break;
      case 1:
         UiPainter.drawBevelFrame(graphics, this.posX, this.posY, this.width, this.height, false);
         break;
      case 2:
      default:
         break;
      case 3:
         graphics.setColor(this.color);
         graphics.drawRect(this.posX, this.posY, this.width, this.height);
      }

      switch(this.fillStyle) {
      case 0:
         UiPainter.fillRoundedBox(graphics, this.posX, this.posY, this.width, this.height, this.background);
         break;
      default:
         break;
      }

      // Anchor 3 is HCENTER|VCENTER, so the image is centered in the slot. With no image and a
      // negative id, painting stops here, and the highlight and level caption are not drawn.
      if(this.showIcon) {
         if(this.iconId < 0) {
            centerX = this.posX + this.width / 2;
            int centerY = this.posY + this.height / 2;
            if(this.icon == null) {
               return;
            }

            graphics.drawImage(this.icon, centerX, centerY, 3);
         } else {
            this.drawContent(graphics);
         }
      }

      // The highlight is inset by one pixel so that it sits inside the border.
      if(this.active) {
         graphics.setColor(16776960);
         graphics.drawRect(this.posX + 1, this.posY + 1, this.width - 3, this.height - 3);
      }

      // The caption is centered 30 px across and starts 40 px down from the slot origin (anchor 17
      // is HCENTER|TOP), in the small system font.
      if(this.level >= 0) {
         graphics.setFont(Font.getFont(0, 0, 8));
         centerX = 30 + this.posX;
         int textY = 40 + this.posY;
         String label = (new StringBuffer("等级:")).append(this.level).toString();
         UiPainter.drawText(graphics, label, centerX, textY, 0, 16777215, 17);
      }
   }

   // the icon id's ten-thousands digit selects the kind of content
   private void drawContent(Graphics graphics) {
      // The remainder after dividing by 10000 is passed on, e.g. 30012 gives kind 3 and pet 12.
      // Kind-0 ids from 1400 to 9999 match no band and draw nothing.
      switch(this.iconId / 10000) {
      case 0:
         // petAddImage is read as a strip of 11 px frames, and each id band adds its own frame
         // offset, e.g. 1002 selects frame 13 at x 143, 1102 frame 2, 1202 frame 8 and 1302 frame
         // 16; the -5 centers the 11 px frame.
         if(this.iconId < 1000) {
            Util.drawTile(graphics, this.iconId, this.posX + this.width / 2, this.posY + this.height / 2, 3);
         } else if(this.iconId < 1100) {
            Util.drawRegion(graphics, GameTexts.petAddImage, (this.iconId % 1000 + 11) * 11, 0, 11, 11, this.posX + this.width / 2 - 5, this.posY + this.height / 2 - 5, 0);
         } else if(this.iconId < 1200) {
            Util.drawRegion(graphics, GameTexts.petAddImage, this.iconId % 1100 * 11, 0, 11, 11, this.posX + this.width / 2 - 5, this.posY + this.height / 2 - 5, 0);
         } else if(this.iconId < 1300) {
            Util.drawRegion(graphics, GameTexts.petAddImage, (this.iconId % 1200 + 6) * 11, 0, 11, 11, this.posX + this.width / 2 - 5, this.posY + this.height / 2 - 5, 0);
         } else if(this.iconId < 1400) {
            Util.drawRegion(graphics, GameTexts.petAddImage, (this.iconId % 1300 + 14) * 11, 0, 11, 11, this.posX + this.width / 2 - 5, this.posY + this.height / 2 - 5, 0);
         }
         break;
      case 1:
         // Slot and egg drawers get the top-left corner of a 20 px square centered in the slot.
         GameSession.instance.slots.drawSlot(graphics, this.posX + (this.width - 20) / 2, this.posY + (this.height - 20) / 2, this.iconId % 10000);
         break;
      case 2:
         GameSession.instance.entries.drawEgg(graphics, this.posX + (this.width - 20) / 2, this.posY + (this.height - 20) / 2, (byte)(this.iconId % 10000));
         break;
      case 3:
         this.levelBox.posX = this.posX;
         this.levelBox.posY = 20 + this.posY;
         this.levelBox.paint(graphics);
         PetBag.drawPetImage(graphics, this.posX, this.posY, this.iconId % 10000, true);
         break;
      case 4:
         this.levelBox.posX = this.posX;
         this.levelBox.posY = 20 + this.posY;
         this.levelBox.paint(graphics);
         PetBag.drawPetImage(graphics, this.posX, this.posY, this.iconId % 10000, false);
         break;
      default:
      }
   }
}
