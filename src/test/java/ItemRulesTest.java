/*
 * Calls applyEffect, and in one test handleChoice, on a stopped game to check what each shipped
 * item does to a level-1 hero. @Before rebuilds both heroes from level 1, so every test starts
 * from known maxima. use grants one unit before applying, so a consumed item leaves its count
 * where it was. Results are compared as shorts: HP gains carry bit 15, MP gains are plain, -1
 * means applied with nothing to report or not held, and -2 means refused.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** applyEffect on the shipped items: flat and percent gains, maxima, equipment and who may use what. */
public class ItemRulesTest {
    /**
     * Shared by every test; any change to static data such as effectData must be undone, as
     * fourthSlotEquipmentIsRefused does in its finally block.
     */
    static BattleCanvas game;

    @BeforeClass
    public static void startGame() throws Exception {
        game = GameDriver.startStill();
    }

    // Level-1 heroes: hero 0 has 20 HP / 10 MP, hero 1 15 HP / 8 MP; no items but the sword (15).
    @Before
    public void newHeroes() {
        // Levels are set before resetStats, which every test relies on for the level-1 values
        // above.
        game.counters[0] = 0;
        game.levels[0] = 1;
        game.levels[1] = 1;
        game.resetStats();
    }

    private short use(int item, int hero) {
        // One unit is added first, so applyEffect sees the item held, and a use that consumes it
        // returns the count to its old value.
        game.inventory[item]++;
        return game.applyEffect((short) item, hero);
    }

    // Flat HP: item 0 adds 30, item 12 (flags 0x81, value 0x2C) the 13-bit 256 + 44 = 300; never past the maximum; bit 15 marks HP.
    @Test
    public void flatHp() {
        game.maxHp[0] = 999;
        game.currentHp[0] = 10;
        // 10 + 30 = 40, under the maximum of 999.
        assertEquals((short) (30 | 0x8000), use(0, 0));
        assertEquals(40, game.currentHp[0]);
        // 40 + 300 = 340.
        assertEquals((short) (300 | 0x8000), use(12, 0));
        assertEquals(340, game.currentHp[0]);
        game.maxHp[0] = 350;
        // 340 + 30 would be 370, so HP stops at the maximum of 350.
        use(0, 0);
        assertEquals(350, game.currentHp[0]);
        // Each of the two uses of item 0 added one unit and consumed one.
        assertEquals(0, game.inventory[0]);
    }

    // Item 1 adds a flat 20 MP and returns the plain amount.
    @Test
    public void flatMp() {
        game.maxMp[1] = 50;
        game.currentMp[1] = 10;
        // MP results have no bit 15: 10 + 20 = 30, under 50.
        assertEquals(20, use(1, 1));
        assertEquals(30, game.currentMp[1]);
    }

    // Items 2 and 3 add 50% of the maximum HP / MP.
    @Test
    public void percentOfTheMaximum() {
        game.currentHp[0] = 1;
        // Hero 0 has 20 maximum HP, so 50% is 10, and 1 + 10 = 11.
        assertEquals((short) (10 | 0x8000), use(2, 0));
        assertEquals(11, game.currentHp[0]);
        game.currentMp[1] = 0;
        // Hero 1 has 8 maximum MP, so 50% is 4.
        assertEquals(4, use(3, 1));
        assertEquals(4, game.currentMp[1]);
    }

    // Item 11 raises max HP by a flat 5, item 10 max MP by 5%; current values stay, result -1.
    @Test
    public void raisesMaxima() {
        assertEquals(-1, use(11, 0));
        assertEquals(25, game.maxHp[0]);
        assertEquals(20, game.currentHp[0]);
        game.maxMp[0] = 200;
        // 200 + 5% = 210, while current MP stays 10.
        assertEquals(-1, use(10, 0));
        assertEquals(210, game.maxMp[0]);
        assertEquals(10, game.currentMp[0]);
    }

    // Weapon 15, armour 19 and treasure 22 go into slots 0, 1, 2 and set attack, defence and magic bonuses.
    @Test
    public void equipmentIntoItsSlot() {
        // The sword is already held after resetStats, so applyEffect is called directly instead of
        // through use.
        assertEquals(-1, game.applyEffect((short) 15, 0));
        assertEquals(-1, use(19, 0));
        assertEquals(-1, use(22, 0));
        assertEquals(15, game.equipSlots[0][0]);
        assertEquals(19, game.equipSlots[0][1]);
        assertEquals(22, game.equipSlots[0][2]);
        assertEquals(3, game.atkBonus[0]);
        assertEquals(6, game.bonusDef[0]);
        assertEquals(4, game.bonusMagic[0]);
        // The sword leaves the inventory once it is worn.
        assertEquals(0, game.inventory[15]);
    }

    // Equipping over a worn item puts the old one back and replaces the bonus.
    @Test
    public void equipmentSwapReturnsTheOldItem() {
        game.applyEffect((short) 15, 0);
        use(16, 0);
        assertEquals(16, game.equipSlots[0][0]);
        // The bonus is 8 from item 16 alone, not 3 + 8.
        assertEquals(8, game.atkBonus[0]);
        assertEquals(1, game.inventory[15]);
        assertEquals(0, game.inventory[16]);
    }

    // Equipment whose flags name the fourth slot (0x6C), which has no bonus, is refused: -2, nothing used.
    @Test
    public void fourthSlotEquipmentIsRefused() {
        // Flags for item n sit at effectData[2n], with the value at 2n + 1.
        byte flags = game.effectData[15 * 2];
        game.effectData[15 * 2] = 0x6C;
        try {
            assertEquals(-2, game.applyEffect((short) 15, 0));
        } finally {
            // Restored even if the assertion fails, because the game is shared with later tests.
            game.effectData[15 * 2] = flags;
        }
        assertEquals(1, game.inventory[15]);
    }

    // Titles 5, 6, 7 are refused to hero 0 (-2, nothing used or changed).
    @Test
    public void titlesRefuseHeroZero() {
        for (int item = 5; item <= 7; item++) {
            assertEquals(-2, use(item, 0));
            assertEquals(1, game.inventory[item]);
        }
        // Hero 0's level-1 maxima, 20 HP and 10 MP, are unchanged.
        assertEquals(20, game.maxHp[0]);
        assertEquals(10, game.maxMp[0]);
        assertEquals(0, BattleCanvas.attackTitleBonus + BattleCanvas.defenseTitleBonus + BattleCanvas.intellectTitleBonus);
    }

    // Hero 1 takes the titles: max HP +20 and attack title, max MP +10 and defence title, max HP +10% and magic title.
    @Test
    public void titlesForHeroOne() {
        assertEquals(-1, use(5, 1));
        // 15 + 20 = 35.
        assertEquals(35, game.maxHp[1]);
        assertEquals(1, BattleCanvas.attackTitleBonus);
        assertEquals(-1, use(6, 1));
        // 8 + 10 = 18.
        assertEquals(18, game.maxMp[1]);
        assertEquals(1, BattleCanvas.defenseTitleBonus);
        assertEquals(-1, use(7, 1));
        // 10% of 35 is 3.5, added as 3: 35 + 3 = 38.
        assertEquals(38, game.maxHp[1]);
        assertEquals(1, BattleCanvas.intellectTitleBonus);
    }

    // Hero bits 2-3: item 8 is hero 0's only, item 9 hero 1's only; the other hero gets -2.
    @Test
    public void heroBitsPickTheUser() {
        game.currentHp[0] = 1;
        assertEquals(-2, use(9, 0));
        // Hero 0's HP: 1 + 2 = 3.
        assertEquals((short) (2 | 0x8000), use(8, 0));
        assertEquals(3, game.currentHp[0]);
        game.maxMp[1] = 50;
        game.currentMp[1] = 0;
        assertEquals(-2, use(8, 1));
        // Hero 1's MP: 0 + 5 = 5, under 50.
        assertEquals(5, use(9, 1));
        assertEquals(5, game.currentMp[1]);
        assertEquals(1, game.inventory[8]); // the refused use left its unit
        // Item 9 was granted twice, refused once and used once, so one unit remains.
        assertEquals(1, game.inventory[9]);
    }

    // An item not held does nothing and returns -1.
    @Test
    public void itemNotHeld() {
        game.currentHp[0] = 1;
        // Called without use, so the count stays 0 from resetStats and the call returns -1.
        assertEquals(-1, game.applyEffect((short) 0, 0));
        assertEquals(1, game.currentHp[0]);
        assertEquals(0, game.inventory[0]);
    }

    // The status screen says why an item is refused, what was used, and what was equipped; treasure 24 (of the set 18/21/24) is equipment.
    @Test
    public void statusScreenMessages() {
        byte[] status = new byte[27];
        // A type 11 packet; handleChoice writes its reply text into messages[7].
        game.initPacket(status, (byte) -5, (byte) 11);
        // Hero 0 is the user, so item 5, a title, is refused.
        BattleCanvas.activeHero = 0;
        game.inventory[5] = 1;
        game.handleChoice((short) 5, status);
        assertEquals("\u73b0\u5728\u8fd8\u4e0d\u80fd\u7528\uff01", BattleCanvas.messages[7]);
        game.inventory[0] = 1;
        game.handleChoice((short) 0, status);
        assertEquals("\u4f7f\u7528\u4e86\u4e00\u4e2a\u7ea2\u836f", BattleCanvas.messages[7]);
        game.inventory[24] = 1;
        game.handleChoice((short) 24, status);
        // Item 24 goes into slot 2 like treasure 22.
        assertEquals(24, game.equipSlots[0][2]);
        assertEquals("\u88c5\u5907\u5b9d\u73e0", BattleCanvas.messages[7]);
    }
}
