/*
 * Full-screen Nokia canvas that turns key presses and releases into bit masks and keeps a
 * three-deep history of screen ids. keyPressed and keyReleased gather bits in newEvents and
 * releasedEvents between frames. paint latches them into eventFlags, lastKeys and pressedEvents
 * and zeroes the gatherers, so screen code reads one frame's input through checkEvent, tryEvent,
 * isKeyHeld and isKeyReleased. Those readers return false while loading, a transition, an alert,
 * locked input, an open menu or list, an open trade dialog, or (except for releases) an active
 * PetPkController state. A screen change through setScreen or pushScreen clears the latched masks.
 */
package unnamed;

import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GameScreen extends FullCanvas {

   public static boolean messageShown = false;
   public static boolean messageSticky = false;
   /**
    * Screen ids, newest first: index 0 is the current screen, and indexes 1 and 2 are the two
    * screens before it.
    */
   public static byte[] screenHistory = new byte[3];
   /**
    * Written by setScreenWithExtra after the screen change; pushScreen itself never resets it.
    */
   public static byte pendingExtra = 0;
   public static int screenWidth = 176;
   public static int screenHeight = 208;
   /**
    * Pixel width of one full-width CJK glyph in the small font, measured in initFonts.
    */
   public static int charWidth = 0;
   public static int lineHeight = 0;
   public static Font[] fonts;
   public static boolean initialized = false;
   public long startTime;
   /**
    * Latched per-frame masks filled by paint: eventFlags holds keys newly pressed, lastKeys the
    * keys down, and pressedEvents the keys released during the last frame.
    */
   public static int eventFlags;
   public static int lastKeys;
   public static int pressedEvents;
   public static int newEvents;
   public static int keyState;
   public static int releasedEvents;
   /**
    * Copies taken by saveFlags and handed back once by restoreFlags.
    */
   public static int savedEvents = 0;
   public static int savedPressed = 0;
   public static int savedKeys = 0;
   public static boolean menuOpen;
   public static boolean listOpen;
   public static boolean loading;
   public static boolean transitioning;
   public static boolean dialogVisible;
   public static boolean alertShown;
   public static boolean inputLocked;
   /** Set when the server connection timed out (Constants shows the notice once). */
   public static boolean connectionTimedOut;
   /** Set once the pointer has been used. */
   public static boolean pointerUsed;


   /**
    * The MIDlet argument is not kept; the constructor only builds the font table.
    */
   public GameScreen(MIDlet midlet) {
      initFonts();
   }

   public static void initFonts() {
      // Index 0 is the default font; 1, 2 and 3 are plain system fonts in small (8), medium (0)
      // and large (16) sizes, and paint selects index 1.
      fonts = new Font[4];
      fonts[0] = Font.getDefaultFont();
      fonts[1] = Font.getFont(0, 0, 8);
      fonts[2] = Font.getFont(0, 0, 0);
      fonts[3] = Font.getFont(0, 0, 16);
      charWidth = fonts[1].stringWidth("正");
      // The line height is a fixed value, not taken from the font.
      lineHeight = 12;
   }

   public final void keyPressed(int keyCode) {
      // only the most recently pressed key is tracked
      keyState = 0;
      // keyState was just zeroed, so previous is 0 and every bit set below counts as new.
      long previous = (long)keyState;
      // Digits '0' to '9' (48 to 57) map to bits 0 to 9, and '0' shares bit 0 with key -10; '*',
      // '#' and the negative device keys get high bits.
      switch(keyCode) {
      case -10:
         keyState |= 1;
         break;
      case -7:
         keyState |= 2048;
         break;
      case -6:
         keyState |= 1024;
         break;
      case 35:
         keyState |= 16777216;
         break;
      case 42:
         keyState |= 8388608;
         break;
      case 48:
         keyState |= 1;
         break;
      case 49:
         keyState |= 2;
         break;
      case 50:
         keyState |= 4;
         break;
      case 51:
         keyState |= 8;
         break;
      case 52:
         keyState |= 16;
         break;
      case 53:
         keyState |= 32;
         break;
      case 54:
         keyState |= 64;
         break;
      case 55:
         keyState |= 128;
         break;
      case 56:
         keyState |= 256;
         break;
      case 57:
         keyState |= 512;
      }

      // keyCodes 8388608 and 16777216 set the same bits as '*' and '#'.
      if(keyCode == -8) {
         keyState |= 33554432;
      } else if(keyCode == 8388608) {
         keyState |= 8388608;
      } else if(keyCode == 16777216) {
         keyState |= 16777216;
      }

      // Soft keys -6 and -7 skip getGameAction, so they never also raise a direction or fire bit;
      // the actions UP, LEFT, RIGHT, DOWN and FIRE (1, 2, 5, 6, 8) set bits 8192, 32768, 4194304,
      // 16384 and 4096.
      if(keyCode != -6 && keyCode != -7) {
         int action = this.getGameAction(keyCode);
         switch(action) {
         case 1:
            keyState |= 8192;
            break;
         case 2:
            keyState |= 32768;
            break;
         case 5:
            keyState |= 4194304;
            break;
         case 6:
            keyState |= 16384;
            break;
         case 8:
            keyState |= 4096;
         }
      }

      // bits newly set by this press
      newEvents = (int)(newEvents | (keyState ^ previous) & ~previous);
   }

   public final void keyReleased(int keyCode) {
      // Each case clears the bit that its keyPressed case sets; each negative constant is the
      // complement of that bit, e.g. -2049 is ~2048.
      long previous = (long)keyState;
      switch(keyCode) {
      case -10:
         keyState &= -2;
         break;
      case -7:
         keyState &= -2049;
         break;
      case -6:
         keyState &= -1025;
         break;
      case 35:
         keyState &= -16777217;
         break;
      case 42:
         keyState &= -8388609;
         break;
      case 48:
         keyState &= -2;
         break;
      case 49:
         keyState &= -3;
         break;
      case 50:
         keyState &= -5;
         break;
      case 51:
         keyState &= -9;
         break;
      case 52:
         keyState &= -17;
         break;
      case 53:
         keyState &= -33;
         break;
      case 54:
         keyState &= -65;
         break;
      case 55:
         keyState &= -129;
         break;
      case 56:
         keyState &= -257;
         break;
      case 57:
         keyState &= -513;
      }

      if(keyCode == -8) {
         keyState &= -33554433;
      } else if(keyCode == 8388608) {
         keyState &= -8388609;
      } else if(keyCode == 16777216) {
         keyState &= -16777217;
      }

      if(keyCode != -6 && keyCode != -7) {
         int action = this.getGameAction(keyCode);
         switch(action) {
         case 1:
            keyState &= -8193;
            break;
         case 2:
            keyState &= -32769;
            break;
         case 5:
            keyState &= -4194305;
            break;
         case 6:
            keyState &= -16385;
            break;
         case 8:
            keyState &= -4097;
         }
      }

      // bits cleared by this release
      releasedEvents = (int)(releasedEvents | (keyState ^ previous) & previous);
   }

   public void paint(Graphics graphics) {
      // Latches the input gathered since the last frame and resets the gatherers, so a press or
      // release stays visible for one frame unless it is consumed or cleared first.
      eventFlags = newEvents;
      lastKeys = keyState;
      pressedEvents = releasedEvents;
      newEvents = 0;
      releasedEvents = 0;
      DirectUtils.getDirectGraphics(graphics);
      graphics.setFont(fonts[1]);
   }

   public static void pushScreen(int screen, boolean sticky) {
      messageShown = true;
      messageSticky = sticky;

      // Shifts the history one place: slot 1 moves to slot 2, then slot 0 to slot 1, and the
      // oldest id is dropped.
      for(int i = 1; i > -1; --i) {
         screenHistory[i + 1] = screenHistory[i];
      }

      screenHistory[0] = (byte)screen;
      // Clearing the latched input stops the key that caused the change from also acting on the
      // new screen.
      clearFlags();
      StatusOverlay.messagePixels = null;
      HelpNode.setEnabled(true);
   }

   public static void setScreenWithExtra(byte screen, byte extra) {
      setScreen(screen);
      pendingExtra = extra;
   }

   public static void setScreen(int screen) {
      // Pushing only on a real change keeps repeated calls from filling the history with the same
      // id.
      if(screen != screenHistory[0]) {
         pushScreen(screen, false);
      }
   }

   public static byte getRecentScreen(int index) {
      // An index outside 0 to 2 falls back to the current screen.
      if(index < 0 || index >= screenHistory.length) {
         index = 0;
      }

      return screenHistory[index];
   }

   public static void saveFlags() {
      savedEvents = eventFlags;
      savedPressed = pressedEvents;
      savedKeys = lastKeys;
   }

   public static void restoreFlags() {
      eventFlags = savedEvents;
      pressedEvents = savedPressed;
      lastKeys = savedKeys;
      // The saved copies are zeroed, so a second restore with no new save leaves all three masks
      // empty.
      savedEvents = 0;
      savedPressed = 0;
      savedKeys = 0;
   }

   public static void clearFlags() {
      eventFlags = 0;
      pressedEvents = 0;
      lastKeys = 0;
   }

   public static void clearBits(int mask) {
      // Removes the given bits from all three latched masks at once.
      eventFlags &= ~mask;
      pressedEvents &= ~mask;
      lastKeys &= ~mask;
   }

   public static byte currentScreen() {
      return screenHistory[0];
   }

   public static boolean checkEvent(int mask) {
      return tryEvent(mask, false);
   }

   public static boolean tryEvent(int mask, boolean consume) {
      // Any blocking UI state hides input from screen code. Otherwise the mask is tested, and when
      // consume is true its bits are removed from eventFlags, so later checks in the same frame
      // see false.
      if(loading || transitioning || alertShown || inputLocked || menuOpen || listOpen || menuOpen || listOpen || TradeController.instance != null && TradeController.instance.dialogOpen || PetPkController.initCaches().isActive()) {
         return false;
      } else {
         return (boolean)(takeEvent(mask, consume)?true:false);
      }
   }

   public static boolean isEventSet(int mask) {
      return (eventFlags & mask) != 0;
   }

   private static boolean takeEvent(int mask, boolean consume) {
      if((eventFlags & mask) != 0) {
         if(consume) {
            eventFlags &= ~mask;
         }

         return true;
      } else {
         return false;
      }
   }

   public static boolean isKeyHeld(int mask) {
      // Same blocking states as tryEvent, but tests the keys held down this frame rather than new
      // presses.
      if(loading || transitioning || alertShown || inputLocked || menuOpen || listOpen || TradeController.instance != null && TradeController.instance.dialogOpen || PetPkController.initCaches().isActive()) {
         return false;
      } else {
         return (lastKeys & mask) != 0;
      }
   }

   /**
    * Like checkEvent, but for keys released in the last frame (pressedEvents holds the release bits).
    * Only the PK challenge prompt reads releases, and it is up while PetPkController is active, so
    * that state does not block them.
    */
   public static boolean isKeyReleased(int mask) {
      if(loading || transitioning || alertShown || inputLocked || menuOpen || listOpen || TradeController.instance != null && TradeController.instance.dialogOpen) {
         return false;
      } else {
         return (pressedEvents & mask) != 0;
      }
   }

   /** Alternates every 300 ms, for flashing marks. */
   public static boolean isBlinkOn() {
      // Example: times 0 to 299 ms give true, 300 to 599 give false, and 600 to 899 give true
      // again.
      return (System.currentTimeMillis() / 300L & 1L) == 0L;
   }

   protected void pointerPressed(int x, int y) {
      // Records that the pointer has been used before passing the press to Pointer.
      pointerUsed = true;
      Pointer.press();
   }


}
