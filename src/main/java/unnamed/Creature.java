/*
 * Creature is a map actor whose behaviour depends on the layer value given to init. The layer sets
 * the interaction radius, kind, clip box and start state, and it decides what act does: start a
 * dialog, hand delay to TaskManager, or show the caption. Layer 8 creatures wander. On each tick,
 * think draws a next state from a choice table, setState turns state and direction into a motion
 * id derived from typeLo, and pickDirection chooses an open neighbouring tile. Layer 2 creatures
 * can show a scrolling text box that setCaption fills and setHighlight toggles. init must run
 * first, because it fills typeHi, typeLo and pattern.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Creature extends MapActor {
   /**
    * Choice table for wandering creatures that are not lowered. think picks one entry uniformly,
    * so the static block's {0,0,1,1,4} gives state 1 two times in five and states 2, 4 and 3 one
    * time each.
    */
   public static byte[] phaseWeights;
   /**
    * Choice table for lowered wandering creatures: {3,3,3,2,2} gives state 5 three times in five
    * and state 4 twice.
    */
   public static byte[] phaseWeightsAlt;
   /**
    * High byte of the type passed to init. It goes to loadResources, and layer 8 animations run
    * only when it is 7.
    */
   private byte typeHi;
   /**
    * Low byte of the type. It is the motion id itself for layers other than 8; for layer 8, ten
    * times it is the first of ten motion ids.
    */
   private byte typeLo;
   public byte kind;
   /**
    * Passed to DialogManager.startDialog on layer 8 and, cast to int, to TaskManager.handleAction
    * on layers 4 and 32.
    */
   public long delay;
   /**
    * Interaction radius in position units, set per layer by init. On layers 1 and 64 it is 0, so
    * inRange holds only at the exact same position.
    */
   private byte radius;
   private String[] lines;
   private boolean showLines;
   /**
    * act shows this through MainCanvas.showNotice on layer 4 when TaskManager does not handle the
    * action; setCaption does not change it.
    */
   public String caption;
   private short boxWidth;
   private short boxHeight;
   /**
    * Pixels the text has risen inside the box. drawBox adds 2 per drawn frame and puts it back to
    * 0 when the text has left the box.
    */
   private int scrollPos;
   /**
    * Set when the current state has run its course. The next think call draws a new state from
    * pattern and clears it.
    */
   private boolean needTurn;
   /**
    * Idle loops left before a new state is drawn. setState puts 8 here for states 1, 5 and 6, and
    * think requests a new state once it drops below 0, which is after nine decrements.
    */
   private byte stepsLeft;
   private byte[] pattern;

   /**
    * Compares squared distances, so no square root is needed. For example, radius 30 with dx 18
    * and dy 24 gives 324 + 576 = 900, which is still in range.
    */
   public final boolean inRange(MapActor other) {
      int dist;
      return (dist = this.distanceSq(other)) <= this.radius * this.radius;
   }

   public final int distanceSq(MapActor other) {
      int dx = this.posX - other.posX;
      int dy = this.posY - other.posY;
      return dx * dx + dy * dy;
   }

   /**
    * Runs the interaction for this layer. Layers 1, 2 and 64 do nothing and layer 8 starts a
    * dialog. Layers 32 and 4 first offer delay to TaskManager, and only if it declines do they
    * fall back to the scene's handler or the caption notice.
    */
   public final void act() {
      switch(this.layer) {
      case 1:
      case 64:
         return;
      case 2:
         return;
      case 8:
         DialogManager.getInstance().startDialog(this.delay);
         return;
      case 32:
         if (!TaskManager.handleAction((int)this.delay)) {
            this.scene.handleInteraction();
            return;
         }

         return;
      case 4:
         if (!TaskManager.handleAction((int)this.delay)) {
            MainCanvas.showNotice(this.caption);
            return;
         }
      default:
         return;
      }
   }

   /**
    * Only layer 2 creatures have a text box, so other layers ignore the call.
    */
   public final void setHighlight(boolean value) {
      switch(this.layer) {
      case 2:
         this.showLines = value;
      default:
      }
   }

   /**
    * The box is as wide as a fixed sample string in font 1 plus 6, and tall enough for three
    * lines. Text wraps at that width minus 4, which matches the 2-pixel margin drawBox leaves on
    * each side. scrollPos resets so new text starts from the box bottom.
    */
   public final void setCaption(String text) {
      this.boxWidth = (short)(GameScreen.fonts[1].stringWidth("星河在线星河巨象") + 6);
      this.boxHeight = (short)((GameScreen.fonts[1].getHeight() + 2) * 3);
      this.lines = Util.wrapText(text, this.boxWidth - 4, GameScreen.fonts[1]);
      this.scrollPos = 0;
   }

   /**
    * init sets hasIcon only for layers 4 and 32, and only they react here. Value 0 hides the icon
    * with iconIndex -1, 1 selects icon 0, and any other value leaves the icon as it is.
    */
   public final void setTaskIcon(byte value) {
      if (this.layer == 4 || this.layer == 32) {
         if (value == 0) {
            this.iconIndex = -1;
         } else {
            if (value != 1) {
               return;
            }

            this.iconIndex = 0;
         }
      }

   }

   public final void paint(Graphics graphics) {
      // Nothing, not even the sprite, is drawn unless isHit() is true.
      if (this.isHit()) {
         super.paint(graphics);
         this.drawLines(graphics, this.getScreenX(), this.getScreenY());
      }

   }

   private void drawLines(Graphics graphics, int x, int y) {
      if (this.showLines && CapabilityCheck.isAvailable()) {
         // Centres the box horizontally on the creature's screen x; its bottom edge sits at the
         // screen y shifted by textDy.
         int boxX = x - this.boxWidth / 2;
         int boxY = y - this.boxHeight + this.textDy;
         this.drawBox(graphics, this.lines, boxX, boxY, this.boxWidth, this.boxHeight);
      }

   }

   private void drawBox(Graphics graphics, String[] text, int x, int y, int width, int height) {
      // Fills the box with a fixed colour through Util.fillRectAlpha, then draws an outline around
      // it.
      Util.fillRectAlpha(graphics, x, y, width, height, -855638047);
      graphics.setColor(0);
      graphics.drawRect(x, y, width, height);
      if (text != null) {
         int count = text.length;
         // The first line starts 2 pixels above the box bottom and rises with scrollPos. For
         // example, with a 14-pixel line height, a 42-pixel box and two lines, textY + 28 drops
         // below y + 2 once scrollPos passes 66, so the scroll starts over at 68.
         int lineHeight = GameScreen.fonts[1].getHeight() + 2;
         int textX = x + 2;
         int textY;
         // Restart the scroll once every line has moved above the box
         if ((textY = y + height - 2 - this.scrollPos) + count * lineHeight < y + 2) {
            this.scrollPos = 0;
         }

         // Clipping to the box cuts off lines that are partly scrolled out. The full-screen clip
         // is restored afterwards so later drawing is not cut.
         graphics.setClip(x, y, width, height);
         graphics.setColor(0);

         for(int index = 0; index < count; ++index) {
            // Anchor 20 is TOP | LEFT in MIDP Graphics, so textY is the top edge of each line.
            graphics.drawString(text[index], textX, textY + lineHeight * index, 20);
         }

         graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
         // The scroll advances even when every line already fits, so short text also rises and
         // then restarts.
         this.scrollPos += 2;
      }
   }

   /**
    * Splits type into bytes: for example, 0x0703 gives typeHi 7 and typeLo 3. It then loads
    * resources for typeHi and sets radius, kind, clip and start state for the layer. An unknown
    * layer returns before setState, so no motion is set.
    */
   public final void init(short type, short layer, boolean lowered) {
      this.layer = layer;
      this.lowered = lowered;
      this.typeHi = (byte)(type >>> 8 & 255);
      this.typeLo = (byte)(type & 255);
      this.loadResources(this.typeHi);
      int state;
      byte initialDirection;
      Creature target;
      switch(this.layer) {
      case 1:
         this.radius = 0;
         this.kind = 5;
         this.setClip(-35, -85, 70, 95);
         target = this;
         state = 1;
         initialDirection = 0;
         break;
      case 2:
         this.radius = 32;
         this.kind = 1;
         this.setClip(-10, -20, 20, 35);
         this.setTextOffset(0, -28);
         target = this;
         state = 1;
         initialDirection = 0;
         break;
      case 4:
      case 32:
         this.radius = 30;
         this.kind = 4;
         this.hasIcon = true;
         this.setClip(-10, -20, 20, 25);
         // Layer 4 text sits 26 pixels up, layer 32 text 21 pixels up.
         this.setTextOffset(0, this.layer == 4 ? -26 : -21);
         target = this;
         state = 1;
         initialDirection = 0;
         break;
      case 8:
         this.radius = 12;
         this.kind = 3;
         this.setClip(-10, -20, 20, 35);
         // Wandering creatures move 4 pixels per step and start facing a random direction. Lowered
         // ones start in state 5 and use the alternate choice table.
         this.needTurn = true;
         this.stepSize = 4;
         this.pattern = this.lowered ? phaseWeightsAlt : phaseWeights;
         byte randomDirection = (byte)(Util.random() % 4);
         target = this;
         state = this.lowered ? 5 : 1;
         initialDirection = randomDirection;
         break;
      case 64:
         this.radius = 0;
         this.kind = 0;
         this.setClip(-10, -30, 20, 40);
         target = this;
         state = 1;
         initialDirection = 0;
         break;
      default:
         return;
      }

      target.setState((byte)state, initialDirection);
   }

   /**
    * Stores state and direction, then picks the motion. For layers 1, 2, 4, 32 and 64 the motion
    * is always typeLo. Layer 8 uses typeLo * 10 plus an offset: +0..+2 for still states 1 and 6,
    * +3..+5 for state 2, +6 for state 3, and +7..+9 for states 4, 5 and 7. Within a group,
    * direction 3 takes the first offset, 2 the second, and 0 or 1 the third. For example, typeLo 2
    * in state 2 facing 2 gives 24.
    */
   public final void setState(byte state, byte dir) {
      this.actionState = state;
      this.setDirection(dir);
      Role target;
      short motion;
      switch(this.layer) {
      case 1:
      case 2:
      case 4:
      case 32:
      case 64:
         target = this;
         motion = this.typeLo;
         break;
      case 8:
         // Layer 8 types other than 7 keep their state and direction but get no motion.
         if (this.typeHi != 7) {
            return;
         }

         int base = this.typeLo * 10;
         if (this.actionState != 1 && this.actionState != 6) {
            if (this.actionState == 2) {
               byte newDirection;
               // With no open neighbour the creature cannot walk, so it falls back to state 1 in
               // its current direction.
               if ((newDirection = this.pickDirection()) == -1) {
                  this.setState((byte)1, this.direction);
                  return;
               }

               this.setDirection(newDirection);
               if (this.direction == 3) {
                  target = this;
                  motion = (short)(base + 3);
               } else if (this.direction == 2) {
                  target = this;
                  motion = (short)(base + 4);
               } else {
                  target = this;
                  motion = (short)(base + 5);
               }
            } else if (this.actionState != 4 && this.actionState != 5 && this.actionState != 7) {
               if (this.actionState != 3) {
                  return;
               }

               target = this;
               motion = (short)(base + 6);
            } else {
               if (this.actionState == 4) {
                  byte newDirection;
                  // State 4 also looks for an open neighbour; if none exists, the method returns
                  // and the earlier motion stays.
                  if ((newDirection = this.pickDirection()) == -1) {
                     return;
                  }

                  this.setDirection(newDirection);
               }

               if (this.actionState == 5) {
                  // State 5 restarts the loop counter that think uses for states 1 and 5.
                  this.stepsLeft = 8;
               }

               if (this.direction == 3) {
                  target = this;
                  motion = (short)(base + 7);
               } else if (this.direction == 2) {
                  target = this;
                  motion = (short)(base + 8);
               } else {
                  target = this;
                  motion = (short)(base + 9);
               }
            }

            break;
         }

         // States 1 and 6 also reset the step counter
         Role stillTarget;
         // Directions 0 and 1 share the third still motion.
         if (this.direction == 3) {
            stillTarget = this;
         } else {
            if (this.direction == 2) {
               stillTarget = this;
               base += 1;
            } else {
               stillTarget = this;
               base += 2;
            }
         }

         stillTarget.setMotion((short)base);
         this.stepsLeft = 8;
         return;
      default:
         return;
      }

      target.setMotion(motion);
   }

   /**
    * Layer 8 runs think and then falls through to the shared frame advance; every layer advances
    * its animation each tick.
    */
   public final void tick() {
      switch(this.layer) {
      case 8:
         this.think();
      default:
         this.nextFrame();
      }
   }

   /**
    * States 6 and 7 are left alone: no new state is drawn and nothing moves. Otherwise, when
    * needTurn is set, a choice from pattern maps to a state (0 to 1, 1 to 2, 2 to 4, 3 to 5,
    * anything else to 3). The current state then decides whether to count loops, move, or wait for
    * the animation to end.
    */
   private void think() {
      if (this.actionState != 6 && this.actionState != 7) {
         byte choice;
         if (this.needTurn) {
            choice = this.pattern[Util.random() % this.pattern.length];
            Creature target;
            byte nextState;
            if (choice == 0) {
               target = this;
               nextState = 1;
            } else if (choice == 1) {
               target = this;
               nextState = 2;
            } else if (choice == 2) {
               target = this;
               nextState = 4;
            } else if (choice == 3) {
               target = this;
               nextState = 5;
            } else {
               target = this;
               nextState = 3;
            }

            target.setState(nextState, this.direction);
            this.needTurn = false;
         }

         switch(this.actionState) {
         case 1:
         case 5:
            // Standing states 1 and 5 count down stepsLeft each time isAtFrame reports
            // motionFrames.length, and ask for a new state once the counter goes negative.
            if (this.isAtFrame(this.motionFrames.length)) {
               --this.stepsLeft;
               if (this.stepsLeft < 0) {
                  this.needTurn = true;
               }
            }
            break;
         case 2:
         case 4:
            // Moving states ask for a new state at the last frame but still move on this tick.
            if (this.isAtFrame(this.motionFrames.length - 1)) {
               this.needTurn = true;
            }

            // Moves stepSize pixels, which is 4 for layer 8. Direction 0 moves -x, 1 moves
            // +x, 2 moves -y and any other direction moves +y, matching the neighbour order in
            // pickDirection.
            if (this.direction == 0) {
               this.movePosition(-this.stepSize, 0);
               return;
            }

            if (this.direction == 1) {
               this.movePosition(this.stepSize, 0);
               return;
            }

            if (this.direction == 2) {
               this.movePosition(0, -this.stepSize);
               return;
            }

            this.movePosition(0, this.stepSize);
            return;
         case 3:
            // State 3 only waits for its last frame before a new state is drawn.
            if (this.isAtFrame(this.motionFrames.length - 1)) {
               this.needTurn = true;
            }
         default:
         }
      }
   }

   /**
    * Returns a random open neighbour direction, or -1 when there is no scene or all four tiles
    * fail isPassable. Index 0 checks column - 1, 1 checks column + 1, 2 checks row - 1 and 3
    * checks row + 1. For example, with left and up blocked the open list is {1, 3}, and
    * Util.random() % 2 picks one of them.
    */
   private byte pickDirection() {
      int result = -1;
      if (this.scene != null) {
         byte[] blocked = new byte[4];
         if (!this.scene.isPassable(this.tileRow, this.tileCol - 1)) {
            blocked[0] = 1;
         }

         if (!this.scene.isPassable(this.tileRow, this.tileCol + 1)) {
            blocked[1] = 1;
         }

         if (!this.scene.isPassable(this.tileRow - 1, this.tileCol)) {
            blocked[2] = 1;
         }

         if (!this.scene.isPassable(this.tileRow + 1, this.tileCol)) {
            blocked[3] = 1;
         }

         int openCount = 0;
         byte[] openDirections = new byte[4];

         for(int index = 0; index < blocked.length; ++index) {
            if (blocked[index] == 0) {
               openDirections[openCount] = (byte)index;
               ++openCount;
            }
         }

         if (openCount != 0) {
            int pick = Util.random() % openCount;
            result = openDirections[pick] == 0 ? 0 : (openDirections[pick] == 1 ? 1 : (openDirections[pick] == 2 ? 2 : 3));
         }
      }

      return (byte)result;
   }

   static {
      // A new byte array is all zeros, so this yields {0, 0, 1, 1, 4}.
      byte[] weights = new byte[5];
      weights[2] = 1;
      weights[3] = 1;
      weights[4] = 4;
      phaseWeights = weights;
      phaseWeightsAlt = new byte[]{3, 3, 3, 2, 2};
   }
}
