/*
 * Plays a fresh game in the emulator the way a player does: grants three items, walks to the forge
 * and presses key 5 to open it. It then forges twice, once with a triple that forms a recipe and
 * once with a triple that does not, checking message 7 and the inventory after each. pick reads
 * the open list packet to find the row of an item, then moves the cursor and confirms.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ForgeJobTest {
    // Picks an item from the open list: the cursor moves down to it, 5 picks it, 5 closes the message.
    static void pick(int item) throws Exception {
        // The list packet (type 8) stores row k's item id at byte 13 + 2k, e.g. row 2 at byte 17.
        byte[] list = GameDriver.top();
        assertEquals(8, list[4]);
        int row = 0;
        while (list[13 + 2 * row] != item) {
            row++;
        }
        // Each DOWN press moves cursorIndex one row, and the loop stops once it matches the item's
        // row.
        while (BattleCanvas.cursorIndex != row) {
            GameDriver.press(GameDriver.DOWN);
        }
        // 53 is the key code for key 5, the first press picks the item and the second closes the
        // message.
        GameDriver.press(53);
        GameDriver.press(53);
    }

    // Key 5 on the forge spot opens the forge; three picks that make a recipe give its item, and
    // any other triple fails.
    @Test
    public void recipeGivesItsItemAndOtherTriplesFail() throws Exception {
        BattleCanvas game = GameDriver.startAndSkipOpening();
        game.inventory[3] = 1;
        game.inventory[4] = 3;
        game.inventory[8] = 1;
        GameDriver.walk(GameDriver.RIGHT, 6);
        GameDriver.walk(GameDriver.UP, 8);
        GameDriver.press(53);
        // After the first 5, the forge (type 24) is the event on top.
        assertEquals(24, GameDriver.top()[4]);
        GameDriver.press(53);
        pick(8);
        pick(3);
        pick(4);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        // On success, message 7 ends with the made item's name, taken as part 1 of that item's
        // message line.
        assertEquals("\u70bc\u5316\u6210\u529f,\u589e\u52a0\u4e00\u4e2a" + BattleCanvas.selectLinePart(BattleCanvas.messages[BattleCanvas.itemIds[1]], 1),
                BattleCanvas.messages[7]);
        assertEquals(1, game.inventory[1]);
        // Items 8, 3 and 4 made item 1 and used up the single item 3.
        assertEquals(0, game.inventory[3]);
        GameDriver.press(53);
        GameDriver.press(53);
        GameDriver.press(53);
        // Item 4 had 3 units, so after the recipe it still has two for this triple, along with the
        // sword (15).
        pick(4);
        pick(4);
        pick(15);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals("\u70bc\u5316\u5931\u8d25", BattleCanvas.messages[7]);
        // The failed triple leaves the count of item 1 as it was.
        assertEquals(1, game.inventory[1]);
        // Runs every remaining event, so the game ends with an empty queue.
        GameDriver.settle();
    }
}
