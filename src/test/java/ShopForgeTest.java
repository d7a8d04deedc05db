/*
 * Exercises the trader and the forge by calling BattleCanvas's event methods directly instead of
 * walking the map. All tests share one started canvas. Each test first resets stats, reloads level
 * 0 and empties the action queue, so no test depends on another's gold, inventory or queued
 * events. Shop tests start the trader event and act on the list it queues. Forge tests build a
 * bare panel and pass picks to handleChoice and crafting to handleKey.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The trader of level 0 (buy and sell through its list) and the forge's picks and recipes. */
public class ShopForgeTest {
    static BattleCanvas game;
    static final byte TRADER = 7; // level-0 event: type 15, goods 0, 3, 4, 5, 6, 8, 11, scale 0
    /**
     * Key codes passed to handleKey: -4 moves to the right pane, and -7 leaves the list or, on the
     * forge panel, crafts from the picks.
     */
    static final int RIGHT = -4, CANCEL = -7;

    @BeforeClass
    public static void startGame() throws Exception {
        game = GameDriver.startStill();
    }

    @Before
    public void freshLevelZero() {
        BattleCanvas.hiddenCount = 0;
        game.resetStats(); // no gold, only item 15
        game.selectLevel(0, 0);
        // Emptied so that the trader's list is the last queued element, which openShop returns.
        game.actionQueue.removeAllElements();
    }

    // Opens the trader (type 15), which queues its list (type 8) on the buy side.
    private byte[] openShop() {
        game.startEvent(game.findEntry(TRADER));
        return (byte[]) game.actionQueue.lastElement();
    }

    // Confirms the list entry at the given position, as key 5 does.
    private void choose(byte[] list, int position) {
        BattleCanvas.cursorIndex = position;
        // Sets bit 0 of byte 5, as key 5 would, then lets advanceEvent act on the entry under
        // cursorIndex.
        list[5] |= 1;
        game.advanceEvent(list);
    }

    private byte[] forge() {
        byte[] panel = new byte[27];
        // Only the packet header is filled; the forge tests hand this panel to handleChoice and
        // handleKey.
        game.initPacket(panel, (byte) -5, (byte) 24);
        return panel;
    }

    // Buying charges price x (((scale + 5) & 15) + 5) / 10: scale 0 -> 10/10, 5 -> 15/10, 11 wraps to 5/10.
    @Test
    public void buyAtTheTradersFactor() {
        BattleCanvas.gold = 300;
        byte[] list = openShop();
        // The list holds type 8 in byte 4, the count of seven goods in byte 11 and the goods from
        // byte 15 on, so position 2 is item 4.
        assertEquals(8, list[4]);
        assertEquals(7, list[11]);
        assertEquals(4, list[17]);
        // At scale 0 item 4 costs 100: 300 - 100 = 200.
        choose(list, 2);
        assertEquals(200, BattleCanvas.gold);
        assertEquals(1, game.inventory[4]);
        assertEquals("\u8d2d\u4e70\u4e86\u4e00\u4e2a\u4ed9\u8349", BattleCanvas.messages[7]);
        // The trader's byte 11 keeps the goods count 7 in its low nibble and the scale in its high
        // nibble; scale 5 gives 100 x 15 / 10 = 150, so 200 - 150 = 50.
        game.findEntry(TRADER)[11] = 5 << 4 | 7;
        choose(list, 2);
        assertEquals(50, BattleCanvas.gold);
        // Scale 11 gives ((11 + 5) & 15) + 5 = 5, so the half price of 50 takes gold to 0; the
        // cast is needed because 183 is outside the byte range.
        game.findEntry(TRADER)[11] = (byte) (11 << 4 | 7);
        choose(list, 2);
        assertEquals(0, BattleCanvas.gold);
        assertEquals(3, game.inventory[4]);
    }

    // A price above the gold buys nothing.
    @Test
    public void notEnoughGold() {
        BattleCanvas.gold = 59;
        // Position 1 is item 3, whose full price is above the 59 gold.
        choose(openShop(), 1);
        assertEquals("\u4f60\u7684G\u4e0d\u591f\uff01", BattleCanvas.messages[7]);
        assertEquals(59, BattleCanvas.gold);
        assertEquals(0, game.inventory[3]);
    }

    // Selling (right pane) pays half the price and stops gold at 99999.
    @Test
    public void sellPaysHalfUpToTheCap() {
        game.inventory[4] = 2;
        // Selling item 4 pays 100 / 2 = 50, and 99980 + 50 is capped at 99999.
        BattleCanvas.gold = 99980;
        byte[] list = openShop();
        game.handleKey(list, RIGHT);
        assertEquals(1, BattleCanvas.activePane);
        // In the sell pane, byte 13 holds the good at position 0.
        assertEquals(4, list[13]);
        choose(list, 0);
        assertEquals(99999, BattleCanvas.gold);
        assertEquals(1, game.inventory[4]);
        // From 0 gold, the same sale shows the uncapped half price, 50.
        BattleCanvas.gold = 0;
        choose(list, 0);
        assertEquals(50, BattleCanvas.gold);
    }

    // An item priced 0 (title 5) cannot be sold.
    @Test
    public void priceZeroCannotBeSold() {
        game.inventory[5] = 1;
        byte[] list = openShop();
        game.handleKey(list, RIGHT);
        assertEquals(5, list[13]);
        choose(list, 0);
        assertEquals("\u6b64\u7269\u54c1\u4e0d\u80fd\u4e70\u5356\uff01", BattleCanvas.messages[7]);
        assertEquals(1, game.inventory[5]);
        assertEquals(0, BattleCanvas.gold);
    }

    // Leaving the list (-7) finishes the trader.
    @Test
    public void leavingFinishesTheTrader() {
        byte[] list = openShop();
        game.handleKey(list, CANCEL);
        // Bit 0 of the trader's byte 5 marks it finished, and the list's byte 1 becomes -1.
        assertEquals(1, game.findEntry(TRADER)[5] & 1);
        assertEquals(-1, list[1]);
    }

    // Picks 3..14 take a unit from stock; the fourth pick pushes out the first, which goes back; 15 is never taken.
    @Test
    public void picksAreARingOfThree() {
        byte[] panel = forge();
        // Each pick gets one unit first, so the checks show whether the pick was taken from stock
        // or returned to it.
        for (int item : new int[] {11, 4, 6, 3}) {
            game.inventory[item] = 1;
            game.handleChoice((short) item, panel);
        }
        // The fourth pick fills slot 0 again and replaces 11, which goes back to stock; item 3 is
        // used up.
        assertEquals(3, game.recentPicks[0]);
        assertEquals(1, game.inventory[11]);
        assertEquals(0, game.inventory[3]);
        // 15 replaces the pick in slot 1, item 4, which goes back to stock, while the single item
        // 15 left by resetStats stays.
        game.handleChoice((short) 15, panel);
        assertEquals(15, game.recentPicks[1]);
        assertEquals(1, game.inventory[4]);
        assertEquals(1, game.inventory[15]);
    }

    // All eleven recipes match whatever the order of the picks (given highest first here).
    @Test
    public void everyRecipe() {
        int[][] recipes = {{4, 6, 11, 16}, {4, 8, 13, 19}, {6, 8, 14, 22}, {4, 5, 10, 17}, {5, 8, 11, 20},
            {11, 12, 13, 23}, {4, 7, 12, 18}, {4, 9, 14, 21}, {8, 9, 10, 24}, {3, 4, 8, 1}, {3, 4, 9, 2}};
        byte[] panel = forge();
        for (int[] r : recipes) {
            // Slots are filled highest first, so crafting must order them before it matches; the
            // fourth number of each row is the product.
            game.recentPicks[0] = (short) r[2];
            game.recentPicks[1] = (short) r[1];
            game.recentPicks[2] = (short) r[0];
            game.handleKey(panel, CANCEL);
            assertEquals("product " + r[3], 1, game.inventory[r[3]]);
            assertEquals(0, game.recentPicks[0] + game.recentPicks[1] + game.recentPicks[2]);
        }
        // Slot 7 holds the message of the last recipe, 3, 4 and 9 into item 2.
        assertEquals("\u70bc\u5316\u6210\u529f,\u589e\u52a0\u4e00\u4e2a\u5927\u7ea2\u836f", BattleCanvas.messages[7]);
    }

    // The three-step sort puts every order of 4, 8, 13 into 4, 8, 13: armour 19 six times.
    @Test
    public void sortHandlesEveryOrder() {
        int[][] orders = {{4, 8, 13}, {4, 13, 8}, {8, 4, 13}, {8, 13, 4}, {13, 4, 8}, {13, 8, 4}};
        byte[] panel = forge();
        for (int[] o : orders) {
            for (int k = 0; k < 3; k++) {
                game.recentPicks[k] = (short) o[k];
            }
            // Each permutation is written straight into the slots and crafted with -7; six
            // successes leave six of item 19.
            game.handleKey(panel, CANCEL);
        }
        assertEquals(6, game.inventory[19]);
    }

    // A triple that is no recipe fails, makes nothing, and the picks are used up.
    @Test
    public void unknownTripleFails() {
        byte[] panel = forge();
        for (int item : new int[] {3, 4, 5}) {
            game.inventory[item] = 1;
            game.handleChoice((short) item, panel);
        }
        // Crafting an unmatched triple still clears the slots and uses up the three items.
        game.handleKey(panel, CANCEL);
        assertEquals("\u70bc\u5316\u5931\u8d25", BattleCanvas.messages[7]);
        int made = 0;
        for (int item : new int[] {1, 2, 16, 17, 18, 19, 20, 21, 22, 23, 24}) {
            made += game.inventory[item];
        }
        assertEquals(0, made);
        assertEquals(0, game.inventory[3] + game.inventory[4] + game.inventory[5]);
        assertEquals(0, game.recentPicks[0] + game.recentPicks[1] + game.recentPicks[2]);
    }
}
