/*
 * Walks the hero from the start of level 0 to the trader and works both of its lists with real key
 * presses, checking gold, stock and the refusal messages.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ShopJobTest {
    // The trader's buy list and sell list (right and left switch them): buying at the trader's
    // price, "not enough G", selling for half, and the item that cannot be sold.
    @Test
    public void buysSellsAndRefuses() throws Exception {
        BattleCanvas game = GameDriver.startAndSkipOpening();
        // The random battle on the way must not end the walk.
        game.maxHp[0] = 200;
        game.currentHp[0] = 200;
        // 25 gold buys item 0 at 20 and leaves 5, which is too little to buy a second one.
        BattleCanvas.gold = 25;
        GameDriver.walk(GameDriver.UP, 8);
        GameDriver.walk(GameDriver.RIGHT, 2);
        GameDriver.walk(GameDriver.UP, 6);
        GameDriver.walk(GameDriver.RIGHT, 12);
        GameDriver.walk(GameDriver.UP, 4);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(8, GameDriver.top()[4]);
        assertEquals(0, BattleCanvas.activePane);
        GameDriver.press(53);
        assertEquals(5, BattleCanvas.gold);
        assertEquals(1, game.inventory[0]);
        GameDriver.press(53);
        GameDriver.press(53);
        assertEquals("\u4f60\u7684G\u4e0d\u591f\uff01", BattleCanvas.messages[7]);
        assertEquals(1, game.inventory[0]);
        GameDriver.press(53);
        // Three steps down reach item 5, which is priced 0, so it is taken without touching the 5
        // gold.
        GameDriver.press(GameDriver.DOWN, 3);
        GameDriver.press(53);
        GameDriver.press(53);
        assertEquals(1, game.inventory[5]);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, BattleCanvas.activePane);
        GameDriver.press(53);
        // Selling item 0 pays half of 20: 5 + 10 = 15.
        assertEquals(15, BattleCanvas.gold);
        assertEquals(0, game.inventory[0]);
        GameDriver.press(53);
        GameDriver.press(53);
        assertEquals("\u6b64\u7269\u54c1\u4e0d\u80fd\u4e70\u5356\uff01", BattleCanvas.messages[7]);
        assertEquals(1, game.inventory[5]);
        GameDriver.press(53);
        GameDriver.press(GameDriver.LEFT);
        assertEquals(0, BattleCanvas.activePane);
        // The right soft key closes the list and leaves the queue empty.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertNull(GameDriver.top());
    }
}
