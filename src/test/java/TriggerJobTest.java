/*
 * Walks level 0 to a floor plate and to the guard, and checks which of their events a press of
 * fire queues.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TriggerJobTest {
    // Fire on a plate (flag 8) or facing a person (flag 4) queues the trigger's events; the
    // guard's events that test counter 1 run only when their test holds.
    @Test
    public void fireQueuesTheTriggersEventsWhoseTestHolds() throws Exception {
        BattleCanvas game = GameDriver.startAndSkipOpening();
        GameDriver.walk(GameDriver.RIGHT, 6);
        // Standing on the plate queues nothing; only fire does.
        assertNull(GameDriver.top());
        GameDriver.press(GameDriver.FIRE);
        assertEquals(2, GameDriver.top()[4]);
        // Byte 16 of the text event indexes BattleCanvas.messages.
        assertTrue(BattleCanvas.messages[GameDriver.top()[16] & 0xff].indexOf("\u77f3\u677f") >= 0);
        GameDriver.settle();
        GameDriver.walk(GameDriver.LEFT, 6);
        GameDriver.walk(GameDriver.UP, 8);
        GameDriver.press(GameDriver.FIRE);
        // Counter 1 is 0: the "before" dialogue runs, the "after" dialogue and the gift do not.
        assertEquals(1, game.actionQueue.size());
        assertEquals(2, GameDriver.top()[4]);
        GameDriver.settle();
        // There is no gift: item 6 stays at 0 after the queue has settled.
        assertEquals(0, game.inventory[6]);
    }
}
