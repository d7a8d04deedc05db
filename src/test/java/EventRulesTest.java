/*
 * Drives level 0 of a stopped game directly through BattleCanvas methods, with no key presses, to
 * check which event packets get queued and what counter, give and hide/show events change. Every
 * test shares one game, and @Before reloads level 0 with empty counters, stats, hidden list and
 * queue. The helpers build conditional packets, find trigger entries by tile and read queued ids.
 * Tests then call tryEnqueue, hitTrigger, renderScene or startEvent and inspect actionQueue,
 * counters, inventory and the flags in byte 5 of each entry.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Event conditions (tryEnqueue), trigger boxes and the counter, give and hide/show events of level 0. */
public class EventRulesTest {
    static BattleCanvas game;
    static Graphics g;
    // Level-0 event ids (make_data.py order) and trigger entries.
    static final byte VILLAGER = 5, CHEST = 8, COUNT = 9, BEFORE = 11, AFTER = 12, GIFT = 13, STATUE = 14, HIDE = 15, SHOW = 16;

    @BeforeClass
    public static void startGame() throws Exception {
        // startStill stops the game's own frames, so only calls made here change the state the
        // tests read.
        game = GameDriver.startStill();
        // An off-screen 240x320 target for renderScene; nothing drawn on it is checked.
        g = Image.createImage(240, 320).getGraphics();
    }

    @Before
    public void freshLevelZero() {
        // hiddenCount is static and counters is replaced whole, so hide and counter events from
        // one test cannot leak into the next.
        BattleCanvas.hiddenCount = 0;
        game.counters = new byte[16];
        game.resetStats();
        game.selectLevel(0, 0);
        // Cleared after selectLevel, so each test starts with an empty queue whatever loading the
        // level queued.
        game.actionQueue.removeAllElements();
    }

    /**
     * Builds a packet whose byte 5 has only bit 7 set, which makes tryEnqueue check the condition.
     * Byte 9 holds the counter or item number in its high nibble and the test in its low nibble,
     * and byte 10 holds the value. For example, conditional(2, 1, 4) gives byte 9 = 0x21 and byte
     * 10 = 4, which passes when counters[2] > 4.
     */
    private byte[] conditional(int nibble, int test, int value) {
        byte[] p = new byte[27];
        game.initPacket(p, (byte) -5, (byte) 2);
        p[5] = (byte) 0x80;
        p[9] = (byte) (nibble << 4 | test);
        p[10] = (byte) value;
        return p;
    }

    /**
     * A passing packet is also appended to actionQueue, which is what counterTests counts at its
     * end.
     */
    private boolean passes(int nibble, int test, int value) {
        return game.tryEnqueue(conditional(nibble, test, value));
    }

    /**
     * Returns the live entry array, not a copy, so changes the tests make to its flags reach the
     * game. The AssertionError names the tile when level 0 has no trigger there.
     */
    private byte[] trigger(int x, int y) {
        for (int i = 0; i < BattleCanvas.entryCount; i++) {
            if (game.entries[i][2] == x && game.entries[i][3] == y) {
                return game.entries[i];
            }
        }
        throw new AssertionError("no trigger at " + x + "," + y);
    }

    /**
     * Byte 2 of a queued packet holds the event id compared with the constants above.
     */
    private byte queued(int i) {
        return ((byte[]) game.actionQueue.elementAt(i))[2];
    }

    // A packet without bit 7 is always queued, and queuing clears its bit 0.
    @Test
    public void unconditionalIsQueued() {
        // Test 8 never passes, so if the packet is queued here, that can only come from bit 7
        // being clear.
        byte[] p = conditional(0, 8, 0);
        p[5] = 1;
        assertTrue(game.tryEnqueue(p));
        assertEquals(0, p[5]);
        assertEquals(1, game.actionQueue.size());
    }

    // Tests 0-3 compare counters[high nibble] with the value: ==, >, <, != (as unsigned bytes).
    @Test
    public void counterTests() {
        game.counters[2] = 5;
        assertTrue(passes(2, 0, 5));
        assertFalse(passes(2, 0, 4));
        assertTrue(passes(2, 1, 4));
        assertFalse(passes(2, 1, 5));
        assertTrue(passes(2, 2, 6));
        assertFalse(passes(2, 2, 5));
        assertTrue(passes(2, 3, 4));
        assertFalse(passes(2, 3, 5));
        // 200 is -56 as a signed byte, so this passes against 100 only if the comparison is
        // unsigned.
        game.counters[2] = (byte) 200;
        assertTrue(passes(2, 1, 100));
        // Five of the calls passed (==5, >4, <6, !=4 and 200>100), and each passing packet stayed
        // in the queue.
        assertEquals(5, game.actionQueue.size());
    }

    // Tests 4-7 compare inventory[value] with the high nibble: ==, >, <, !=.
    @Test
    public void itemTests() {
        game.inventory[9] = 2;
        // inventory[9] is 2, and the high nibble 2 is the amount compared; the value 9 picks the
        // item.
        assertTrue(passes(2, 4, 9));
        assertFalse(passes(1, 4, 9));
        assertTrue(passes(1, 5, 9));
        assertFalse(passes(2, 5, 9));
        assertTrue(passes(3, 6, 9));
        assertFalse(passes(2, 6, 9));
        assertTrue(passes(1, 7, 9));
        assertFalse(passes(2, 7, 9));
    }

    // Tests 8-15 never pass, even where the counter equals the value.
    @Test
    public void testsEightToFifteenNeverPass() {
        for (int test = 8; test < 16; test++) {
            assertFalse("test " + test, passes(0, test, 0));
        }
        // The queue stays empty, which shows that no failing packet was appended.
        assertEquals(0, game.actionQueue.size());
    }

    // The guard's trigger queues "before" while counter 1 == 0, and "after" and the gift once it is > 0.
    @Test
    public void guardFollowsCounterOne() {
        byte[] guard = trigger(4, 8);
        assertTrue(game.hitTrigger(guard, 108, 200, 4));
        assertEquals(1, game.actionQueue.size());
        assertEquals(BEFORE, queued(0));
        // The queue is emptied so the second hit's two events can be read from index 0.
        game.actionQueue.removeAllElements();
        game.counters[1] = 1;
        assertTrue(game.hitTrigger(guard, 108, 200, 4));
        assertEquals(2, game.actionQueue.size());
        assertEquals(AFTER, queued(0));
        // The gift is queued after "after", in trigger-entry order.
        assertEquals(GIFT, queued(1));
    }

    // A trigger box reaches one pixel past its tiles, needs a shared flag bit, and skips when disabled or its event is hidden.
    @Test
    public void triggerBox() {
        byte[] villager = trigger(2, 2);
        // x = 46 is just outside the box on the left, and y = 98 at 132 is just outside on the
        // bottom.
        assertFalse(game.hitTrigger(villager, 46, 60, 4));
        assertFalse(game.hitTrigger(villager, 60, 98, 4));
        // The last argument must share a bit with the trigger's flags: 4 does and 16 does not.
        assertFalse(game.hitTrigger(villager, 60, 60, 16));
        villager[1] |= 1;
        assertFalse(game.hitTrigger(villager, 60, 60, 4));
        villager[1] &= ~1;
        // Bit 3 of byte 5 marks an event hidden, the same bit GameDriver.top skips.
        game.findEntry(VILLAGER)[5] |= 8;
        assertFalse(game.hitTrigger(villager, 60, 60, 4));
        assertEquals(0, game.actionQueue.size());
        game.findEntry(VILLAGER)[5] &= ~8;
        // The opposite corner: 47 is the smallest x and 97 the largest y that still hit.
        assertTrue(game.hitTrigger(villager, 47, 97, 4));
        assertEquals(VILLAGER, queued(0));
    }

    // Type 22 adds high nibble - 3 to counters[low nibble]; a high nibble of 3 clears it.
    @Test
    public void counterEvent() {
        // The level data holds 0x41: high nibble 4 minus 3 gives +1 to counters[1].
        assertEquals(0x41, game.findEntry(COUNT)[11]);
        // Each run uses a clone, so byte 11 can be changed without touching the level's own entry.
        game.renderScene(g, game.findEntry(COUNT).clone());
        assertEquals(1, game.counters[1]);
        byte[] e = game.findEntry(COUNT).clone();
        // 0x12 means 1 - 3 = -2 added to counters[2], which starts at 0.
        e[11] = 0x12;
        game.renderScene(g, e);
        assertEquals(-2, game.counters[2]);
        e = game.findEntry(COUNT).clone();
        e[11] = 0x31;
        game.renderScene(g, e);
        assertEquals(0, game.counters[1]);
    }

    // Type 5 (the chest) adds 500 G (capped at 99999) and its items, queues its result text and, being once, hides itself.
    @Test
    public void giveEvent() {
        // 99600 + 500 = 100100, so the result shows the cap at 99999.
        BattleCanvas.gold = 99600;
        byte[] chest = game.findEntry(CHEST);
        game.startEvent(chest);
        assertEquals(99999, BattleCanvas.gold);
        int[] items = {0, 1, 7, 9, 12, 15};
        int[] counts = {2, 1, 1, 1, 1, 2};
        for (int k = 0; k < items.length; k++) {
            assertEquals("item " + items[k], counts[k], game.inventory[items[k]]);
        }
        // The message is also the assertion's failure text, so a mismatch shows the whole line.
        assertTrue(BattleCanvas.messages[8], BattleCanvas.messages[8].startsWith("\u5f97\u5230 500 G\u548c 2 \u4e2a\u7ea2\u836f"));
        byte[] result = (byte[]) game.actionQueue.lastElement();
        assertEquals(2, result[4]);
        assertEquals(8, result[16]);
        // Both bit 0 and bit 3, the hidden flag, must be set in the chest's byte 5.
        assertEquals(9, chest[5] & 9);
        assertEquals(1, BattleCanvas.hiddenCount);
        // hiddenCount was 0 from @Before, so the chest takes the first slot.
        assertEquals(CHEST, game.hiddenIds[0]);
    }

    // Type 19: the hide lever hides the statue (into hiddenIds), the show lever brings it back.
    @Test
    public void leversHideAndShowTheStatue() {
        byte[] statue = game.findEntry(STATUE);
        // The HIDE entry is run itself, not a clone, and the statue's own entry array is the one
        // checked.
        game.renderScene(g, game.findEntry(HIDE));
        assertEquals(8, statue[5] & 8);
        assertEquals(1, BattleCanvas.hiddenCount);
        assertEquals(STATUE, game.hiddenIds[0]);
        game.renderScene(g, game.findEntry(SHOW));
        assertEquals(0, statue[5] & 8);
        // Showing removes the id again, so the count drops back to 0.
        assertEquals(0, BattleCanvas.hiddenCount);
    }

    // A people sprite on tile (2, 3), drawn alone; returns its 26x53 box.
    private int[] peopleSprite(int id) {
        // A fresh image for each call, so the two pictures compared hold only their own sprite.
        Image screen = Image.createImage(240, 320);
        byte[] p = new byte[27];
        p[5] = 2;
        // Bit 6 of byte 6 is set together with the sprite id, e.g. 0x40 | 3 = 0x43 and 0x40 | 35 =
        // 0x63.
        p[6] = (byte) (0x40 | id);
        p[9] = 3;
        p[10] = 2;
        // Resetting spriteCount leaves this packet as the only sprite drawn, and the camera at 0,0
        // makes its screen position fixed.
        game.spriteCount = 0;
        BattleCanvas.cameraX = 0;
        BattleCanvas.cameraY = 0;
        game.updateSpriteEntry(p, true);
        game.drawSpriteEntries(screen.getGraphics(), 1000, false);
        int[] box = new int[26 * 53];
        // Reads the 26x53 area starting at (48, 48) into box, with rows 26 pixels apart.
        screen.getRGB(box, 0, 26, 48, 48, 26, 53);
        return box;
    }

    // A people sprite with id 32 + f shows people.png frame f, as id f does.
    @Test
    public void peopleSpriteAboveThirtyOneIsDrawn() {
        // 35 differs from 3 only in bit 5, so the pixels must match exactly.
        assertArrayEquals(peopleSprite(3), peopleSprite(32 + 3));
    }
}
