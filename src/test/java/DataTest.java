/*
 * Loads levels with selectLevel and reads back what it leaves in the game's tables, map and text
 * array, checking them against values worked out from the shipped data files. The static game is
 * shared, so @Before empties the hidden list and the action queue so that each load starts alike.
 * Every test selects its own level first, so the tests do not rely on their order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** loadLevel and loadStrings on the shipped /oje, /ojm and /ojd (values from make_data.py). */
public class DataTest {
    static BattleCanvas game;

    @BeforeClass
    public static void startGame() throws Exception {
        game = GameDriver.startStill();
    }

    @Before
    public void nothingHidden() {
        BattleCanvas.hiddenCount = 0;
        game.actionQueue.removeAllElements();
    }

    private byte[] event(int id) {
        return game.findEntry((byte) id);
    }

    private int tile(int x, int y) {
        // The map is stored row by row, so tile (x, y) is at index x + y * mapWidth.
        return game.map[x + y * BattleCanvas.mapWidth];
    }

    // Level 0 keeps its 11 triggers and 23 events; the global tables hold 25 items, 4 monsters, 2 frames, 2 arrival rows.
    @Test
    public void levelZeroCounts() {
        game.selectLevel(0, 0);
        assertEquals(11, BattleCanvas.entryCount);
        assertEquals(23, BattleCanvas.eventCount);
        assertEquals(25, BattleCanvas.itemIds.length);
        // 50 is two effect bytes for each of the 25 items.
        assertEquals(50, game.effectData.length);
        assertEquals(4, BattleCanvas.enemyKindLevels.length);
        assertEquals(2, BattleCanvas.frameWidths.length);
        assertEquals(2, game.arrivals.length);
        // Arrival rows differ in length: the first has six bytes, the second four.
        assertArrayEquals(new byte[] {0, 0, 4, 3, 2, 1}, game.arrivals[0]);
        assertArrayEquals(new byte[] {0, 1, 1, 2}, game.arrivals[1]);
    }

    // Levels 1 and 2 keep only their own triggers and events, with their own size and no encounters.
    @Test
    public void otherLevelsCounts() {
        game.selectLevel(0, 1);
        assertEquals(3, BattleCanvas.entryCount);
        assertEquals(7, BattleCanvas.eventCount);
        assertEquals(12, BattleCanvas.mapWidth);
        assertEquals(14, BattleCanvas.mapHeight);
        // 0 means level 1 has no random encounters, where level 0 has the packed value 0x010201.
        assertEquals(0, BattleCanvas.encounters);
        game.selectLevel(0, 2);
        assertEquals(2, BattleCanvas.entryCount);
        assertEquals(2, BattleCanvas.eventCount);
        assertEquals(10, BattleCanvas.mapWidth);
        assertEquals(22, BattleCanvas.mapHeight);
    }

    // Level 0's block: 16 x 16 tiles, bounds in pixels, tiles where the map shows them, encounters 1, 2, 1.
    @Test
    public void levelZeroMap() {
        game.selectLevel(0, 0);
        assertEquals(16, BattleCanvas.mapWidth);
        assertEquals(16, BattleCanvas.mapHeight);
        // 360 is 15 * 24, one 24-pixel tile short of the 16-tile edge.
        assertEquals(360, BattleCanvas.boundRight);
        assertEquals(360, BattleCanvas.boundBottom);
        assertEquals(1, tile(0, 0));
        assertEquals(4, tile(2, 8));
        assertEquals(3, tile(7, 8));
        assertEquals(6, tile(14, 13));
        // Three encounter bytes packed from high to low: 1, 2, 1.
        assertEquals(0x010201, BattleCanvas.encounters);
        assertArrayEquals(new byte[] {0, 6}, game.walkableTiles);
        assertEquals(0, BattleCanvas.baseTile);
    }

    // Entry points: (entry, level) -> hero position (anchor * 24) and facing.
    @Test
    public void entryPoints() {
        // Each row holds entry, level, hero x, hero y and facing. x and y are tile anchors times
        // 24: (1, 12), (12, 12), (4, 12), (5, 6) and (4, 18).
        int[][] cases = {{0, 0, 24, 288, 0}, {1, 0, 288, 288, 1}, {2, 0, 96, 288, 0}, {0, 1, 120, 144, 2}, {0, 2, 96, 432, 3}};
        for (int[] c : cases) {
            game.selectLevel(c[0], c[1]);
            String at = "entry " + c[0] + " level " + c[1];
            assertEquals(at, c[2], BattleCanvas.heroX);
            assertEquals(at, c[3], BattleCanvas.heroY);
            assertEquals(at, c[4], BattleCanvas.facing);
        }
    }

    // Trigger entries: owner, flag from the mode bits, box x1 y1 x2 y2 (high nibble widens x, low nibble y), event ids.
    @Test
    public void triggerEntries() {
        game.selectLevel(0, 0);
        // Byte 6 counts the event ids after it: entries[0] has 1 then id 5, and entries[3] has 2
        // then ids 9 and 8.
        assertArrayEquals(new byte[] {0, 4, 2, 2, 2, 3, 1, 5}, game.entries[0]);
        assertArrayEquals(new byte[] {0, 4, 2, 5, 2, 6, 2, 9, 8}, game.entries[3]);
        assertArrayEquals(new byte[] {0, 16, 14, 12, 14, 13, 1, 23}, game.entries[9]);
        assertArrayEquals(new byte[] {0, 8, 7, 13, 7, 13, 1, 22}, game.entries[10]);
        game.selectLevel(0, 1);
        assertArrayEquals(new byte[] {1, 2, 2, 2, 2, 2, 1, 3}, game.entries[0]);
    }

    // Each event type's bytes land in their slots.
    @Test
    public void eventLayouts() {
        game.selectLevel(0, 0);
        byte[] e = event(5); // villager dialog: people sprite frame 0 at (2,2), portrait -4 / 0, text 201
        assertEquals(2, e[4]);
        assertEquals(0x40, e[6]);
        assertEquals(2, e[9]);
        assertEquals(2, e[10]);
        assertEquals(-4, e[13]);
        // & 0xff reads the byte as unsigned, since 201 is above the signed byte range.
        assertEquals(201, e[16] & 0xff);
        assertEquals(-5, event(18)[13]); // healed: hero portrait
        e = event(11); // "before": conditional counter 1 == 0
        // 0x80 is 128, which is out of byte range, so it needs the cast and is stored as -128.
        assertEquals((byte) 0x80, e[5]);
        assertEquals(0x10, e[9]);
        assertEquals(0, e[10]);
        assertArrayEquals(new byte[] {7, 0, 3, 4, 5, 6, 8, 11}, Arrays.copyOfRange(event(7), 11, 19));
        e = event(8); // chest: once, pairs (99, 5), (0, 2), (1, 1), ...
        assertEquals(0x22, e[5]);
        // After the count 7 come seven pairs of id and amount.
        assertArrayEquals(new byte[] {7, 99, 5, 0, 2, 1, 1, 7, 1, 9, 1, 12, 1, 15, 1}, Arrays.copyOfRange(e, 11, 26));
        e = event(19); // fight: slime, 50 G, 1 enemy, rewards item 2 x1, item 8 x1
        assertArrayEquals(new byte[] {0, 0, 5, 2, 2, 1, 8, 1}, Arrays.copyOfRange(e, 11, 19));
        assertArrayEquals(new byte[] {1, 14, 0}, Arrays.copyOfRange(event(15), 11, 14));
        assertEquals(9, event(16)[11]);
        e = event(23); // warp to level 1 entry 0, mode 0x11
        assertEquals(0, e[11]);
        assertEquals(1, e[12]);
        assertEquals(0x11, e[13]);
    }

    // Items (text 10 + k, price hi*1024 + lo*4, effect bytes) and monsters (name, sequence, image code) and frames.
    @Test
    public void itemAndMonsterTables() {
        game.selectLevel(0, 0);
        // Item text ids run 10 + k, so item 24's is 34. Prices are hi * 1024 + lo * 4, and 400 is
        // below 1024, so item 24 has hi 0 and lo 100.
        assertEquals(34, BattleCanvas.itemIds[24]);
        assertEquals(20, BattleCanvas.itemPrices[0]);
        assertEquals(0, BattleCanvas.itemPrices[5]);
        assertEquals(400, BattleCanvas.itemPrices[24]);
        assertEquals((byte) 0x81, game.effectData[24]);
        assertEquals(0x2C, game.effectData[25]);
        assertArrayEquals(new short[] {40, 41, 42, 43}, BattleCanvas.nameIndexes);
        assertArrayEquals(new short[] {1, 1, 1, 130}, BattleCanvas.enemyKindLevels);
        assertArrayEquals(new short[] {0, 1, 2, 1024}, BattleCanvas.enemyImageCodes);
        assertArrayEquals(new short[] {48, 64}, BattleCanvas.frameWidths);
        assertArrayEquals(new short[] {0, 8}, BattleCanvas.frameOffsetY);
    }

    // A level's texts are set on its load, earlier levels' texts are cleared, global (0xF0) texts stay.
    @Test
    public void levelTexts() {
        // m is fetched once and read after each load, so these checks hold only if selectLevel
        // fills the same array in place.
        String[] m = BattleCanvas.messages;
        game.selectLevel(0, 1);
        assertEquals("\u7b2c\u4e8c\u5c42", m[210]);
        assertEquals("\u8fd9\u91cc\u662f\u7ec8\u70b9\u3002\n\u6e38\u620f\u7ed3\u675f\u3002", m[211]);
        // Level 1's texts sit at 210 and 211. Level 0's texts at 200 and 205 are cleared on the
        // switch and come back only when level 0 is loaded again.
        assertNull(m[200]);
        assertNull(m[205]);
        game.selectLevel(0, 2);
        assertNull(m[210]);
        game.selectLevel(0, 0);
        assertEquals("\u6d4b\u8bd5\u6751\u7684\u65e9\u6668", m[200]);
        assertEquals("\u6cc9\u6c34\u6062\u590d\u4e86\n\u5168\u90e8HP\u548cMP\u3002", m[205]);
        assertNull(m[210]);
        // Texts 10, 43 and 352 stay set across all three loads.
        assertEquals("\u56de\u590d30HP/n\u7ea2\u836f", m[10]);
        assertEquals("\u9b54\u738b", m[43]);
        assertEquals("\u6280\u80fd16/n\u91cd\u51fb", m[352]);
    }

    // Entries in hiddenIds (id + owner * 256) load hidden, only on their own level.
    @Test
    public void hiddenEntriesFollowTheirOwner() {
        BattleCanvas.hiddenCount = 2;
        game.hiddenIds[0] = 8;
        // 2 * 256 + 1 is id 1 owned by level 2, so level 0's event 1 stays visible and only level
        // 2's is hidden; bit 8 of byte 5 marks a hidden event.
        game.hiddenIds[1] = 2 * 256 + 1;
        game.selectLevel(0, 0);
        assertEquals(8, event(8)[5] & 8);
        assertEquals(0, event(9)[5] & 8);
        assertEquals(0, event(1)[5] & 8);
        game.selectLevel(0, 2);
        assertEquals(8, event(1)[5] & 8);
    }
}
