// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves.
// It holds only the members the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
    private DirectUtils() {
    }

    /** Returns a DirectGraphics that draws through the given Graphics. */
    public static DirectGraphics getDirectGraphics(Graphics graphics) {
        return new GraphicsWrapper(graphics);
    }

    private static class GraphicsWrapper implements DirectGraphics {
        private final Graphics graphics;

        GraphicsWrapper(Graphics graphics) {
            this.graphics = graphics;
        }

        public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
            // Any manipulation other than exactly FLIP_HORIZONTAL draws the image untransformed
            // here, whereas Nokia's DirectGraphics also applies its other flip and rotate flags
            // and their combinations.
            if (manipulation == FLIP_HORIZONTAL) {
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
                        Sprite.TRANS_MIRROR, x, y, anchor);
            } else {
                graphics.drawImage(image, x, y, anchor);
            }
        }
    }
}
