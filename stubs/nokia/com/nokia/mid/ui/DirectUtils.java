/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no package registry serves.
 * Only what the game calls: the game asks for the direct graphics and does not use the result.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils {

    private DirectUtils() {
    }

    public static Object getDirectGraphics(Graphics g) {
        return g;
    }
}
