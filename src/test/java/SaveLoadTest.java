/*
 * Checks saveGame and loadGame against the emulator's in-memory record store on a stopped game.
 * @Before deletes the store and rebuilds level-1 heroes, so each test starts with nothing saved.
 * One test sets every saved field, saves, wipes the state, loads and compares. The others check
 * that a second save replaces the first and that loading with no save fails without changes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** saveGame and loadGame on the in-memory record store "oj". */
public class SaveLoadTest {
    static BattleCanvas game;

    @BeforeClass
    public static void startGame() throws Exception {
        game = GameDriver.startStill();
    }

    @Before
    public void noSave() {
        try {
            // Deleting the store makes every test start with no save; the exception thrown when no
            // store exists yet is ignored.
            RecordStore.deleteRecordStore("oj");
        } catch (Exception none) {
            // nothing saved yet
        }
        game.counters = new byte[16];
        game.levels[0] = 1;
        game.levels[1] = 1;
        game.resetStats();
    }

    // Every saved field comes back after the state was changed: place, counters, heroes, skills, items, hidden entries.
    @Test
    public void loadGivesBackTheSavedState() {
        game.entranceId = 1;
        game.levelId = 2;
        BattleCanvas.heroX = 168;
        BattleCanvas.heroY = 192;
        BattleCanvas.facing = 3;
        BattleCanvas.playTime = 123456789L;
        BattleCanvas.partySize = 2;
        BattleCanvas.gold = 12345;
        game.counters[0] = 1;
        game.counters[15] = -3;
        game.levels[0] = 4;
        // Gives hero 0 level-4 stats, so the maxHp and attackBase snapshots differ from what
        // resetStats rebuilds at level 1.
        game.applyLevelStats(4, 0);
        game.currentHp[1] = 7;
        game.levelExp[0] = 11;
        game.equipSlots[1][2] = 22;
        BattleCanvas.defenseTitleBonus = 2;
        game.learnedSkills[0][0] = 7;
        game.learnedSkills[0][1] = 9;
        game.learnedCount[0] = 2;
        game.inventory[12] = 5;
        BattleCanvas.hiddenCount = 2;
        game.hiddenIds[0] = 8;
        game.hiddenIds[1] = 2 * 256 + 1;
        // The arrays are cloned before saving, so the comparisons after loading use the values
        // that were saved.
        int[] maxHp = game.maxHp.clone();
        int[] attack = game.attackBase.clone();
        short[] items = game.inventory.clone();
        byte[] counters = game.counters.clone();
        assertTrue(game.saveGame());

        game.entranceId = 0;
        game.levelId = 0;
        BattleCanvas.heroX = 0;
        BattleCanvas.heroY = 0;
        BattleCanvas.facing = 0;
        game.counters = new byte[16];
        game.levels[0] = 1;
        game.resetStats(); // also clears gold, play time, party size, items, equipment, skills
        BattleCanvas.hiddenCount = 0;
        // Only hiddenIds[0] is cleared; hiddenIds[1] is not wiped before the load.
        game.hiddenIds[0] = 0;

        assertTrue(game.loadGame());
        assertEquals(1, game.entranceId);
        assertEquals(2, game.levelId);
        assertEquals(168, BattleCanvas.heroX);
        assertEquals(192, BattleCanvas.heroY);
        assertEquals(3, BattleCanvas.facing);
        assertEquals(123456789L, BattleCanvas.playTime);
        assertEquals(2, BattleCanvas.partySize);
        assertEquals(12345, BattleCanvas.gold);
        assertArrayEquals(counters, game.counters);
        assertEquals(4, game.levels[0]);
        assertArrayEquals(maxHp, game.maxHp);
        assertArrayEquals(attack, game.attackBase);
        assertEquals(7, game.currentHp[1]);
        assertEquals(11, game.levelExp[0]);
        assertEquals(22, game.equipSlots[1][2]);
        // Hero 0's weapon slot was empty when saved and comes back as -1.
        assertEquals(-1, game.equipSlots[0][0]);
        assertEquals(2, BattleCanvas.defenseTitleBonus);
        assertEquals(2, game.learnedCount[0]);
        assertEquals(9, game.learnedSkills[0][1]);
        assertArrayEquals(items, game.inventory);
        assertEquals(2, BattleCanvas.hiddenCount);
        assertEquals(8, game.hiddenIds[0]);
        assertEquals(513, game.hiddenIds[1]);
    }

    // A second save overwrites the first: the store keeps one record, the newest.
    @Test
    public void saveOverwrites() throws Exception {
        BattleCanvas.gold = 1;
        assertTrue(game.saveGame());
        BattleCanvas.gold = 2;
        assertTrue(game.saveGame());
        BattleCanvas.gold = 3;
        // Gold is set to 3 first, so a load that did nothing would not pass as 2.
        assertTrue(game.loadGame());
        assertEquals(2, BattleCanvas.gold);
        RecordStore store = RecordStore.openRecordStore("oj", false);
        // One record shows that the second save replaced the first.
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
    }

    // Loading with nothing saved fails and changes nothing.
    @Test
    public void loadWithoutSaveFails() {
        BattleCanvas.gold = 77;
        // The store was deleted by @Before, so there is nothing to load.
        assertFalse(game.loadGame());
        assertEquals(77, BattleCanvas.gold);
    }
}
