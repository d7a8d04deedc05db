/*
 * Plays one route through level 0 by pressing keys and walking through GameDriver, then checks the
 * BattleCanvas fields that each scripted event changes. Every walk starts where the previous one
 * left the hero, so the step counts form a single path and must change together if the map does.
 * Assertions read arrays on the canvas and static fields of BattleCanvas such as gold and the hero
 * and camera positions.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

public class ScriptedEventsJobTest {
    // The chest gives gold and items and raises counter 1; the levers hide and show the statue;
    // the spring heals; the exit changes the map with a wipe; the goal's type-20 event ends the game.
    @Test
    public void chestLeversSpringMapChangeAndTheEnd() throws Exception {
        final BattleCanvas game = GameDriver.startAndSkipOpening();
        // HP of 999 keeps random battles on the route from ending the run, and is the value the
        // spring must restore.
        game.maxHp[0] = 999;
        game.currentHp[0] = 999;
        GameDriver.walk(GameDriver.LEFT, 2);
        GameDriver.walk(GameDriver.UP, 13);
        GameDriver.walk(GameDriver.LEFT, 2);
        GameDriver.walk(GameDriver.UP, 1);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.settle();
        assertEquals(500, BattleCanvas.gold);
        assertEquals(2, game.inventory[0]);
        assertEquals(1, game.inventory[12]);
        assertEquals(1, game.counters[1]);
        // Saved so that the first lever can be checked as hiding one sprite and the second as
        // bringing the count back.
        int sprites = game.spriteCount;
        GameDriver.walk(GameDriver.DOWN, 1);
        GameDriver.walk(GameDriver.RIGHT, 6);
        GameDriver.walk(GameDriver.UP, 1);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.frames(2);
        assertEquals(sprites - 1, game.spriteCount);
        GameDriver.walk(GameDriver.DOWN, 1);
        GameDriver.walk(GameDriver.RIGHT, 8);
        GameDriver.walk(GameDriver.UP, 1);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.frames(2);
        assertEquals(sprites, game.spriteCount);
        GameDriver.walk(GameDriver.DOWN, 1);
        GameDriver.walk(GameDriver.LEFT, 12);
        GameDriver.walk(GameDriver.DOWN, 8);
        GameDriver.walk(GameDriver.LEFT, 2);
        GameDriver.walk(GameDriver.UP, 1);
        // Dropping HP to 1 makes the spring's heal visible: it must bring HP back to the 999
        // maximum.
        game.currentHp[0] = 1;
        GameDriver.press(GameDriver.FIRE);
        GameDriver.settle();
        assertEquals(999, game.currentHp[0]);
        GameDriver.walk(GameDriver.DOWN, 6);
        // Steps right one tile at a time, at most 30 times, and stops once levelId leaves 0, so
        // the walk ends at the exit and not at a fixed distance.
        for (int i = 0; i < 30 && game.levelId == 0; i++) {
            GameDriver.walk(GameDriver.RIGHT, 1);
        }
        assertEquals(4, GameDriver.top()[4]);
        GameDriver.waitForEvents();
        GameDriver.frames(1);
        assertEquals(1, game.levelId);
        assertEquals(120, BattleCanvas.heroX);
        // With no key pressed after level 1's arrival events, the map is on screen: floor two tiles left of the hero.
        int floor = ImageIO.read(GameDriver.class.getResource("/6_1.png")).getRGB(12, 12) & 0xffffff;
        // 84 is 120 minus two 24-pixel columns plus the same 12-pixel offset that was read from
        // the tile image; subtracting the camera turns map coordinates into screen coordinates.
        assertEquals(floor, GameDriver.screenPixel(84 - BattleCanvas.cameraX, 156 - BattleCanvas.cameraY));
        GameDriver.walk(GameDriver.RIGHT, 6);
        GameDriver.walk(GameDriver.UP, 6);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(2, GameDriver.top()[4]);
        GameDriver.key(53);
        GameDriver.waitFor(5000, new GameDriver.Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() instanceof Launcher;
            }
        });
    }
}
