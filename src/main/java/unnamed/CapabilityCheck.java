package unnamed;

import javax.microedition.lcdui.Display;

/**
 * Tells whether the device can draw the translucent speech boxes (alpha blending).
 */
public class CapabilityCheck {

    public static boolean isAvailable() {
        return Display.getDisplay(vellavik.GameMidlet.instance).numAlphaLevels() > 2;
    }
}
