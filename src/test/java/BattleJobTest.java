/*
 * Drives the slime battle on level 0 by key presses through GameDriver and checks the shown box's
 * bytes and the game's fields between presses. menu is the wait used after each action, until the
 * hero can act again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleJobTest {
    // Waits until the battle shows its menu for the hero's next action.
    static void menu() throws Exception {
        GameDriver.waitFor(20000, new GameDriver.Condition() {
            public boolean holds() {
                return GameDriver.top()[4] == 3 && GameDriver.top()[7] == 1;
            }
        });
    }

    // The slime battle: the opening flash, quick item key 1, the skill list, the item list,
    // fleeing; then attacks until the victory brings experience.
    @Test
    public void quickItemListsFleeAndVictory() throws Exception {
        BattleCanvas game = GameDriver.startAndSkipOpening();
        // Unlucky rolls must not lose the slime battle.
        game.maxHp[0] = 200;
        game.inventory[0] = 1;
        game.inventory[2] = 1;
        GameDriver.walk(GameDriver.RIGHT, 14);
        GameDriver.walk(GameDriver.UP, 2);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(3, GameDriver.top()[4]);
        assertEquals(0, GameDriver.top()[7]);
        menu();
        // HP is lowered to 5 after the menu opens, so the item's heal shows as HP above 5.
        game.currentHp[0] = 5;
        GameDriver.press(49);
        menu();
        assertEquals(0, game.inventory[0]);
        assertTrue(game.currentHp[0] > 5);
        GameDriver.press(GameDriver.DOWN);
        // 53 is key 5 and confirms the row. top()[4] becomes 8 for the skill list and returns to 3
        // after the right soft key.
        GameDriver.press(53);
        assertEquals(8, GameDriver.top()[4]);
        assertEquals(0, GameDriver.top()[11]);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(3, GameDriver.top()[4]);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(53);
        assertEquals(2, GameDriver.top()[13]);
        GameDriver.press(53);
        menu();
        assertEquals(0, game.inventory[2]);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(53);
        GameDriver.settle();
        // Fleeing ends the battle with no win and no experience.
        assertEquals(0, BattleCanvas.battlesWon);
        assertEquals(0, game.totalExp[0]);
        GameDriver.press(GameDriver.FIRE);
        menu();
        GameDriver.press(GameDriver.DOWN);
        assertEquals(0, game.menuRows[0]);
        GameDriver.settle();
        assertEquals(1, BattleCanvas.battlesWon);
        assertTrue(game.totalExp[0] > 0);
        assertTrue(BattleCanvas.gold == 0 || BattleCanvas.gold == 50);
    }
}
