/*
 * Drives the hero around level 0 with real key presses and checks movement, blocking, the camera,
 * HP regrowth and the start of a random battle.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WalkJobTest {
    // Direction keys move the hero 12 px; walls and people block; the camera follows; every 10
    // steps HP and MP regrow; after 32 steps a random battle starts.
    @Test
    public void walksBlocksRegrowsAndMeetsMonsters() throws Exception {
        BattleCanvas game = GameDriver.startAndSkipOpening();
        game.maxHp[0] = 300;
        // HP of 100 out of 300 leaves room to regrow: 300 / 100 = 3 per 10 steps.
        game.currentHp[0] = 100;
        int cameraY = BattleCanvas.cameraY;
        GameDriver.press(GameDriver.UP);
        // One step up: 288 - 12 = 276, and facing becomes 3.
        assertEquals(276, BattleCanvas.heroY);
        assertEquals(3, BattleCanvas.facing);
        // With the first press, these walks make 1 + 7 + 2 + 10 = 20 steps.
        GameDriver.walk(GameDriver.UP, 7);
        GameDriver.walk(GameDriver.LEFT, 2);
        GameDriver.walk(GameDriver.UP, 10);
        // 20 steps: HP grew by maxHp / 100 twice.
        assertEquals(106, game.currentHp[0]);
        assertTrue(BattleCanvas.cameraY < cameraY);
        assertTrue(BattleCanvas.heroY - BattleCanvas.cameraY >= 0);
        GameDriver.walk(GameDriver.UP, 1);
        GameDriver.walk(GameDriver.LEFT, 2);
        // The villager above (48, 48) and the wall of column 0 stop the hero.
        GameDriver.walk(GameDriver.UP, 1);
        assertEquals(48, BattleCanvas.heroX);
        assertEquals(48, BattleCanvas.heroY);
        GameDriver.press(GameDriver.UP);
        assertEquals(48, BattleCanvas.heroY);
        // From (48, 48), one step left and one step up reach (36, 36); the next press left reaches
        // 24.
        GameDriver.walk(GameDriver.LEFT, 1);
        GameDriver.walk(GameDriver.UP, 1);
        GameDriver.press(GameDriver.LEFT);
        assertEquals(24, BattleCanvas.heroX);
        assertNull(GameDriver.top());
        // Alternates down and up, at most 20 presses, until stepCount is back at 0 as the battle
        // starts.
        for (int i = 0; i < 20 && BattleCanvas.stepCount != 0; i++) {
            GameDriver.press(i % 2 == 0 ? GameDriver.DOWN : GameDriver.UP);
        }
        // The battle takes one of the monsters named by the map's encounter bytes.
        assertEquals(3, GameDriver.top()[4]);
        int monster = GameDriver.top()[11];
        // encounters packs three monster numbers: bits 16 and up, bits 8 to 15, and bits 0 to 7.
        assertTrue(monster == (BattleCanvas.encounters >> 16) || monster == (BattleCanvas.encounters >> 8 & 0xff) || monster == (BattleCanvas.encounters & 0xff));
    }
}
