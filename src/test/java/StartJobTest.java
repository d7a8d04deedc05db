/*
 * Starts the MIDlet without skipping the opening, waits for the opening's events to run out, then
 * checks the canvas, the level and the hero drawn on screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartJobTest {
    // The MIDlet shows level 0 after the opening: a picture, a flash text, a wait and a walk.
    @Test
    public void opensOnLevelZeroAfterTheOpeningEvents() throws Exception {
        BattleCanvas game = GameDriver.start();
        assertEquals(16, GameDriver.top()[4]);
        // Waits up to 20000 ms for the action queue to empty, which ends the opening.
        GameDriver.waitFor(20000, new GameDriver.Condition() {
            public boolean holds() {
                return GameDriver.top() == null;
            }
        });
        GameDriver.frames(2);
        assertSame(game, Display.getDisplay(GameDriver.midlet).getCurrent());
        assertEquals(0, game.levelId);
        // The opening walk took the hero from the entry (24, 288) to column 4.
        assertEquals(96, BattleCanvas.heroX);
        assertEquals(288, BattleCanvas.heroY);
        // The pixel 13 across and 40 down from the hero's corner must have the hero's colour.
        assertEquals(GameDriver.heroColor(), GameDriver.screenPixel(BattleCanvas.heroX - BattleCanvas.cameraX + 13,
                BattleCanvas.heroY - BattleCanvas.cameraY + 40));
    }
}
