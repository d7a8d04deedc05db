/*
 * Reads numbered images from the jar and holds the 13 shared image slots and the event handler. A
 * missing or unreadable image comes back as null rather than an exception, so callers must check
 * for null.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * The images the screens load by number, the slots 0 to 12 they keep them in, and the handler
 * that event type 20 calls. loadImage(n) reads /i&lt;n&gt;.png and loadImagePart(set, n) reads
 * /&lt;set&gt;_&lt;n&gt;.png.
 */
public class Resources {
    public static Image[] images = new Image[13];
    public static EventHandler handler;

    public static Image loadImage(int n) {
        return read("/i" + n + ".png");
    }

    public static Image loadImagePart(int set, int n) {
        return read("/" + set + "_" + n + ".png");
    }

    private static Image read(String name) {
        try {
            return Image.createImage(name);
        } catch (IOException e) {
            return null;
        }
    }
}
