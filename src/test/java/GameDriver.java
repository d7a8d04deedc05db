/*
 * Runs the game's MIDlet inside a headless MicroEmulator and gives tests the controls a player
 * has: key presses, frame waits, screen pixels and a view of the event queue. start and startStill
 * launch it and keep the MIDlet and canvas in static fields. press, walk and settle feed keys and
 * then wait on the emulator's event thread through sync. top, waitForEvents and settle use the
 * rule that the newest event not flagged hidden is the active one. One MIDlet runs at a time, and
 * each start replaces the statics.
 */
import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the real MIDlet in MicroEmulator headless at 240x320 and presses keys as a player does.
 */
public class GameDriver {
    /**
     * Key codes for the arrows, fire and the two soft keys; digit keys use their character codes,
     * so 53 is key 5.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    public static MIDlet midlet;
    public static BattleCanvas game;
    /**
     * Remembered by key() so that press can space out repeats of the same key.
     */
    private static int lastKey;
    private static long lastKeyTime;

    /** Starts the MIDlet and waits until its canvas is shown. */
    public static BattleCanvas start() throws Exception {
        // --usesystemclassloader loads the MIDlet's classes in the test's own loader, so
        // BattleCanvas statics can be read directly. SaveRestartJobTest leaves the flag out and
        // has to use reflection instead.
        Headless.main(new String[] {"--usesystemclassloader", "--quiet", "--resizableDevice", "240", "320", "GameMIDlet"});
        midlet = MIDletBridge.getCurrentMIDlet();
        // A Launcher as the current MIDlet means the emulator fell back to its menu instead of
        // starting the game.
        if (midlet instanceof Launcher) {
            throw new AssertionError("the MIDlet did not start");
        }
        game = BattleCanvas.instance;
        waitFor(5000, new Condition() {
            public boolean holds() {
                return Display.getDisplay(midlet).getCurrent() == game;
            }
        });
        return game;
    }

    /** Starts the MIDlet, then stops its frames, so that only the test thread moves the game. */
    public static BattleCanvas startStill() throws Exception {
        start();
        // Stopping frames first, then waiting two frame periods, lets a frame already under way
        // finish before the test changes state.
        BattleCanvas.running = false;
        frames(2);
        return game;
    }

    public interface Condition {
        boolean holds();
    }

    /** Waits, frame by frame, until the condition holds; fails after the given milliseconds. */
    public static void waitFor(long millis, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before the clock, so it may still hold on the last poll. Polls
        // are 20 ms apart.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** Waits until the emulator's event thread has handled every key and paint queued so far. */
    public static void sync() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the events already queued on the display thread, so the latch
        // opens only once those keys and paints are done.
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        if (!done.await(5, TimeUnit.SECONDS)) {
            throw new AssertionError("the event thread is stuck");
        }
    }

    /** Presses and releases a key, then lets the game draw the frames that follow. */
    public static void press(int key) throws Exception {
        // The game acts on a repeated key only after 300 ms.
        long wait = lastKeyTime + 320 - System.currentTimeMillis();
        if (key == lastKey && wait > 0) {
            Thread.sleep(wait);
        }
        key(key);
        // sync waits until the key has been handled, and the frame after that lets the game act on
        // it.
        sync();
        frames(1);
    }

    /** Presses and releases a key without waiting for the game to handle it. */
    public static void key(int key) {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(key);
        display.keyReleased(key);
        // Recorded even when key() is called directly, so a later press of the same key still
        // waits.
        lastKey = key;
        lastKeyTime = System.currentTimeMillis();
    }

    public static void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** Lets the game run the given number of its 150 ms frames. */
    public static void frames(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            // 160 ms is a little longer than one 150 ms frame; sync then waits for that frame's
            // paint.
            Thread.sleep(160);
            sync();
        }
    }

    /** Writes what the emulator's screen shows now to a PNG file. */
    public static void screenshot(String file) throws Exception {
        sync();
        // Reads the emulator's current display image and writes it with ImageIO.
        J2SEMutableImage screen = (J2SEMutableImage) DeviceImpl.getEmulatorContext().getDisplayComponent().getDisplayImage();
        ImageIO.write((java.awt.image.BufferedImage) screen.getImage(), "png", new File(file));
    }

    /** The newest queued event that is not hidden: the one that takes the keys and draws. */
    public static byte[] top() {
        // Searches from the newest packet back, skipping packets with bit 3 of byte 5 set. Returns
        // null when the queue is empty or every packet is hidden.
        for (int i = game.actionQueue.size() - 1; i >= 0; i--) {
            byte[] e = (byte[]) game.actionQueue.elementAt(i);
            if ((e[5] & 8) == 0) {
                return e;
            }
        }
        return null;
    }

    /** Starts a new game and lets the opening events play out. */
    public static BattleCanvas startAndSkipOpening() throws Exception {
        start();
        waitForEvents();
        return game;
    }

    /** Waits, with no key pressed, until every queued event has run. */
    public static void waitForEvents() throws Exception {
        // Opening events get up to 20 s; any key pressed meanwhile would change them.
        waitFor(20000, new Condition() {
            public boolean holds() {
                return top() == null;
            }
        });
    }

    /** Walks the given number of steps; a random battle on the way is fought to its end. */
    public static void walk(int key, int steps) throws Exception {
        for (int i = 0; i < steps; i++) {
            press(key);
            byte[] e = top();
            // A type 3 packet with byte 2 = -5 counts as a battle here. settle fights it before
            // the next step is taken.
            if (e != null && e[4] == 3 && e[2] == -5) {
                settle();
            }
        }
    }

    /** Presses 5 until every queued event has run: pages turn, battles are fought with attacks. */
    public static void settle() throws Exception {
        // At most 400 rounds of key 5 plus one frame, then the type of the event still on top is
        // reported.
        for (int i = 0; i < 400 && top() != null; i++) {
            press(53);
            frames(1);
        }
        if (top() != null) {
            throw new AssertionError("events still running, type " + top()[4]);
        }
    }

    /** The colour of the emulator's screen at a point. */
    public static int screenPixel(int x, int y) throws Exception {
        sync();
        J2SEMutableImage screen = (J2SEMutableImage) DeviceImpl.getEmulatorContext().getDisplayComponent().getDisplayImage();
        // The mask drops the alpha byte so results compare with plain 0xRRGGBB colours.
        return ((java.awt.image.BufferedImage) screen.getImage()).getRGB(x, y) & 0xffffff;
    }

    /** The colour of the hero's sprite art. */
    public static int heroColor() throws Exception {
        // Takes pixel (13, 40) of hero.png from the classpath, with alpha dropped as in
        // screenPixel.
        return ImageIO.read(GameDriver.class.getResource("/hero.png")).getRGB(13, 40) & 0xffffff;
    }
}
