// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves.
// It holds only the members the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    /** Draws the image mirrored left to right. */
    int FLIP_HORIZONTAL = 0x2000;

    /**
     * Draws an image like Graphics.drawImage, transformed by manipulation
     * (0 or FLIP_HORIZONTAL).
     */
    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
