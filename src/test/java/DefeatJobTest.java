/*
 * Walks from level 0 into level 1's boss battle and loses it. The walk right stops as soon as
 * levelId changes, after at most 40 steps, and frames plus settle let the warp finish before the
 * level is checked.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DefeatJobTest {
    // The boss battle on level 1 (three enemies): left and right choose the target; the lost
    // battle sends the party to level 2 with half the gold.
    @Test
    public void targetChoiceAndDefeatToLevelTwo() throws Exception {
        BattleCanvas game = GameDriver.startAndSkipOpening();
        // The random battle on the way must not end the walk.
        game.maxHp[0] = 200;
        game.currentHp[0] = 200;
        BattleCanvas.gold = 100;
        for (int i = 0; i < 40 && game.levelId == 0; i++) {
            GameDriver.walk(GameDriver.RIGHT, 1);
        }
        GameDriver.frames(30);
        GameDriver.settle();
        assertEquals(1, game.levelId);
        GameDriver.walk(GameDriver.UP, 9);
        GameDriver.walk(GameDriver.LEFT, 5);
        BattleJobTest.menu();
        assertEquals(2, GameDriver.top()[14] >> 3);
        int target = BattleCanvas.targetSlot;
        GameDriver.press(53);
        assertEquals(3, GameDriver.top()[7]);
        GameDriver.press(GameDriver.RIGHT);
        // Right moves the target back one over the three enemies with wrap, so 0 becomes 2; left
        // moves it forward again.
        assertEquals((target + 2) % 3, BattleCanvas.targetSlot);
        GameDriver.press(GameDriver.LEFT);
        assertEquals(target, BattleCanvas.targetSlot);
        GameDriver.settle();
        assertEquals(2, game.levelId);
        assertEquals(96, BattleCanvas.heroX);
        assertEquals(432, BattleCanvas.heroY);
        // The lost battle halves the 100 gold to 50 and places the hero at level 2's entry, (96,
        // 432).
        assertEquals(50, BattleCanvas.gold);
    }
}
