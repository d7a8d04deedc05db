/*
 * Opens the status screen on level 0 with real key presses and checks hero switching and the
 * results of using, refusing and equipping items.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StatusJobTest {
    // The right soft key opens the status screen: left and right switch the hero; its item list
    // uses and equips items, and refuses hero 0 the title item 5.
    @Test
    public void switchesHeroesUsesEquipsAndRefuses() throws Exception {
        BattleCanvas game = GameDriver.startAndSkipOpening();
        // Two party members give left and right a second hero to switch to.
        BattleCanvas.partySize = 2;
        game.inventory[0] = 1;
        game.inventory[5] = 1;
        // HP of 5 lets the healing of item 0 show as a rise.
        game.currentHp[0] = 5;
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(11, GameDriver.top()[4]);
        assertEquals(0, BattleCanvas.activeHero);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, BattleCanvas.activeHero);
        GameDriver.press(GameDriver.LEFT);
        assertEquals(0, BattleCanvas.activeHero);
        GameDriver.press(53);
        ForgeJobTest.pick(0);
        assertTrue(game.currentHp[0] > 5);
        assertEquals(0, game.inventory[0]);
        ForgeJobTest.pick(5);
        assertEquals("\u73b0\u5728\u8fd8\u4e0d\u80fd\u7528\uff01", BattleCanvas.messages[7]);
        assertEquals(1, game.inventory[5]);
        ForgeJobTest.pick(15);
        // Equipping moves item 15 out of stock and into hero 0's first slot.
        assertEquals(15, game.equipSlots[0][0]);
        assertEquals(0, game.inventory[15]);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        // After the two presses the queue is empty.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertNull(GameDriver.top());
    }
}
