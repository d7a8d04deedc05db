/*
 * Starts the game twice, each time in a new headless emulator with records stored as files, and
 * checks that a game saved from the menu in the first run loads in the second. The MIDlet's
 * classes are not shared with the test, so every field read goes through reflection on the class
 * loaded by the MIDlet's own loader. keys sends presses with a fixed pause instead of syncing.
 */
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class SaveRestartJobTest {
    // Starts the program with its save games in files; each start loads the game's classes
    // afresh, so nothing but the save game carries over from the run before.
    static MIDlet startProgram() throws Exception {
        // --usesystemclassloader is left out, so each start loads the game's classes again. --rms
        // file keeps records in files, under the temporary user.home the test sets.
        Headless.main(new String[] {"--rms", "file", "--quiet", "--resizableDevice", "240", "320", "GameMIDlet"});
        final MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        GameDriver.waitFor(20000, new GameDriver.Condition() {
            public boolean holds() {
                try {
                    Object game = field(midlet, "instance");
                    // Exceptions while the game's classes or instance are not ready yet count as
                    // "not yet"; the wait ends when the canvas is shown and its queue is empty.
                    return Display.getDisplay(midlet).getCurrent() == game && ((Vector) field(midlet, "actionQueue")).isEmpty();
                } catch (Exception e) {
                    return false;
                }
            }
        });
        return midlet;
    }

    static Object field(MIDlet midlet, String name) throws Exception {
        // The class must come from the MIDlet's own loader; the BattleCanvas the test compiles
        // against would be a different class.
        Class<?> game = Class.forName("BattleCanvas", true, midlet.getClass().getClassLoader());
        // Every field is read from the current instance; for a static field, Field.get ignores
        // that object.
        return game.getField(name).get(game.getField("instance").get(null));
    }

    static void keys(MIDlet midlet, int... keys) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        for (int key : keys) {
            display.keyPressed(key);
            display.keyReleased(key);
            // 400 ms is longer than the game's 300 ms wait before it acts on a repeated key.
            Thread.sleep(400);
        }
    }

    // A game saved from the menu loads after the program is started again: the hero stands
    // where he was saved.
    @Test
    public void savedGameLoadsAfterARestart() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("save").toString());
        MIDlet first = startProgram();
        keys(first, GameDriver.RIGHT, GameDriver.UP, GameDriver.RIGHT, GameDriver.UP);
        // From the start at x = 96, two steps right at 12 pixels each give 120.
        assertEquals(120, field(first, "heroX"));
        assertEquals(264, field(first, "heroY"));
        // Opens the menu, picks save with DOWN and FIRE, and goes back with the right soft key.
        keys(first, GameDriver.LEFT_SOFT, GameDriver.DOWN, GameDriver.FIRE, GameDriver.RIGHT_SOFT);
        MIDlet second = startProgram();
        // The new run starts the hero at x = 96 again, so the position below can only come from
        // the save.
        assertEquals(96, field(second, "heroX"));
        // Two DOWN presses pick load in the menu.
        keys(second, GameDriver.LEFT_SOFT, GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
        assertEquals(120, field(second, "heroX"));
        assertEquals(264, field(second, "heroY"));
    }
}
