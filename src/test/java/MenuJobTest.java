/*
 * Plays a fresh game in the emulator through the menu on the left soft key. It saves, goes back,
 * walks away, loads the game, checks the hero's position and level, changes the font size and
 * returns to the map. current syncs before reading the display, so a menu opened by the last key
 * is already shown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;

import org.junit.Test;

public class MenuJobTest {
    static Object current() throws Exception {
        GameDriver.sync();
        return Display.getDisplay(GameDriver.midlet).getCurrent();
    }

    // The left soft key opens the menu: save says it worked, back returns to the map, load puts
    // the hero back where he was saved, and the font size changes the fonts.
    @Test
    public void savesLoadsChangesTheFontAndGoesBack() throws Exception {
        BattleCanvas game = GameDriver.startAndSkipOpening();
        GameDriver.walk(GameDriver.RIGHT, 3);
        GameDriver.press(GameDriver.LEFT_SOFT);
        // The menu is a Fonts screen, and its status field holds the last action's text.
        Fonts menu = (Fonts) current();
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("\u4fdd\u5b58\u6210\u529f", menu.status);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertSame(game, current());
        GameDriver.walk(GameDriver.UP, 4);
        // The hero was saved at y = 288 and took four steps up, 12 pixels each: 288 - 48 = 240.
        assertEquals(240, BattleCanvas.heroY);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertSame(game, current());
        // 96 + 3 steps × 12 = 132, the x where the game was saved.
        assertEquals(132, BattleCanvas.heroX);
        assertEquals(288, BattleCanvas.heroY);
        assertEquals(0, game.levelId);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        // UP then FIRE from the menu's first item sets font index 1, which gives the medium size.
        assertEquals(1, GameSettings.fontIndex);
        assertEquals(Font.SIZE_MEDIUM, Fonts.font.getSize());
        GameDriver.press(GameDriver.UP, 3);
        // After three more UP presses, FIRE returns to the map.
        GameDriver.press(GameDriver.FIRE);
        assertSame(game, current());
        // After the font change, the hero is not above the top of the view.
        assertTrue(BattleCanvas.heroY - BattleCanvas.cameraY >= 0);
    }
}
