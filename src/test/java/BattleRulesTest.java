/*
 * Checks the monster, damage, cost and experience formulas against hand-worked values. The static
 * game is shared by all tests, so @Before puts back the shipped monster table, clears the story
 * counter and rebuilds both heroes at level 1. The fight tests clone level 0's fixed battle event.
 * They advance it by calling renderScene on an off-screen 240 x 320 Graphics until the phase byte
 * fight[7] reaches the wanted value, pressing key 5 in between to order a plain attack.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The battle formulas and the experience rules, computed by hand from the shipped data. */
public class BattleRulesTest {
    static BattleCanvas game;
    static short[] shipped;
    static Graphics g;
    /**
     * Indexes into enemyKindLevels. The shipped table is {1, 1, 1, 130}, so SLIME and SPARE start
     * as kind 0 level 1 and BOSS as kind 1 level 30 (sequence = kind * 100 + level).
     */
    static final short SLIME = 0, BOSS = 3, SPARE = 1;

    @BeforeClass
    public static void startGame() throws Exception {
        game = GameDriver.startStill();
        // Cloned so tests may overwrite entries and @Before can restore them.
        shipped = BattleCanvas.enemyKindLevels.clone();
        g = Image.createImage(240, 320).getGraphics();
    }

    private void runUntil(byte[] fight, int phase) {
        // At most 100 frames, so a fight that never reaches the phase fails the assert instead of
        // hanging.
        for (int i = 0; i < 100 && fight[7] != phase; i++) {
            game.renderScene(g, fight);
        }
        assertEquals(phase, fight[7]);
    }

    // Hero 0 (999 HP) makes a plain attack on the one enemy of level 0's fixed battle, drawn frame by frame.
    private byte[] heroAttacks(short enemy, int agility) {
        // A clone, so setting the enemy byte fight[11] leaves level 0's loaded event unchanged.
        byte[] fight = game.findEntry((byte) 19).clone();
        fight[11] = (byte) enemy;
        BattleCanvas.lastTrigger = new byte[7];
        game.actionQueue.removeAllElements();
        game.agilityStats[0] = agility;
        game.maxHp[0] = 999;
        game.currentHp[0] = 999;
        // Cleared so that the values read after the fight come from this attack alone.
        BattleCanvas.evadeChance = 0;
        BattleCanvas.missed = false;
        runUntil(fight, 1);
        // Row 0 followed by key 5 (53) orders the plain attack.
        game.menuRows[0] = 0;
        game.handleKey(fight, 53);
        runUntil(fight, 8);
        return fight;
    }

    // One boss round (evasion 240): the hero attacks, the boss hits back.
    private void bossRound(int agility) {
        byte[] fight = heroAttacks(BOSS, agility);
        runUntil(fight, 9);
        runUntil(fight, 1);
    }

    @Before
    public void newHeroes() {
        BattleCanvas.enemyKindLevels = shipped.clone();
        game.counters[0] = 0;
        game.levels[0] = 1;
        game.levels[1] = 1;
        game.resetStats();
        BattleCanvas.activeSlot = 0;
    }

    // Kind 0 (slime, sequence 1): HP 5L+10, attack 6L+4, defence 4L-3, evasion 4L, crit 2L+3, exp L*L/3+L/3+2.
    @Test
    public void kindZeroMonsterFromData() {
        // Level 1: HP 5 + 10 = 15, attack 6 + 4 = 10, defence 4 - 3 = 1, evasion 4, crit 2 + 3 =
        // 5. Exp is 1/3 + 1/3 + 2 = 0 + 0 + 2 = 2 in integer division.
        assertEquals(15, game.getEnemyHp(SLIME));
        assertEquals(10, game.getEnemyAttack(SLIME));
        assertEquals(1, game.getEnemyDefense(SLIME));
        assertEquals(4, game.getEnemyAgility(SLIME));
        assertEquals(5, game.getEnemyMagic(SLIME));
        assertEquals(2, game.getEnemyExp(SLIME));
    }

    // Kind 1 (boss, sequence 130 = level 30): HP 10L+10, attack 12L+8, defence 8L-6, evasion 8L, crit 5L+5.
    @Test
    public void kindOneMonsterFromData() {
        // Level 30: HP 300 + 10 = 310, attack 360 + 8 = 368, defence 240 - 6 = 234, evasion 240,
        // crit 150 + 5 = 155. Exp follows the kind-0 rule: 900/3 + 30/3 + 2 = 312.
        assertEquals(310, game.getEnemyHp(BOSS));
        assertEquals(368, game.getEnemyAttack(BOSS));
        assertEquals(234, game.getEnemyDefense(BOSS));
        assertEquals(240, game.getEnemyAgility(BOSS));
        assertEquals(155, game.getEnemyMagic(BOSS));
        assertEquals(312, game.getEnemyExp(BOSS));
    }

    // Kind 2 (sequence 213 = level 13): HP L+4, attack L+3, defence 5L+15, evasion 15L+5, crit 10L+10.
    @Test
    public void kindTwoMonster() {
        BattleCanvas.enemyKindLevels[SPARE] = 213;
        // Level 13: 13 + 4 = 17, 13 + 3 = 16, 65 + 15 = 80, 195 + 5 = 200, 130 + 10 = 140. Exp is
        // 169/3 + 13/3 + 2 = 56 + 4 + 2 = 62.
        assertEquals(17, game.getEnemyHp(SPARE));
        assertEquals(16, game.getEnemyAttack(SPARE));
        assertEquals(80, game.getEnemyDefense(SPARE));
        assertEquals(200, game.getEnemyAgility(SPARE));
        assertEquals(140, game.getEnemyMagic(SPARE));
        assertEquals(62, game.getEnemyExp(SPARE));
    }

    // Monster stats stop at 999 (level 99 of kind 1 and kind 2); experience is not capped.
    @Test
    public void monsterStatsCapAt999() {
        BattleCanvas.enemyKindLevels[SPARE] = 199;
        // Kind 1 level 99: HP 1000 and attack 1196 are cut to 999. Defence 786 stays under the
        // cap, and exp 3267 + 33 + 2 = 3302 is not cut.
        assertEquals(999, game.getEnemyHp(SPARE));
        assertEquals(999, game.getEnemyAttack(SPARE));
        assertEquals(786, game.getEnemyDefense(SPARE));
        assertEquals(3302, game.getEnemyExp(SPARE));
        BattleCanvas.enemyKindLevels[SPARE] = 299;
        // Kind 2 level 99: evasion 1490 and crit 1000 are cut to 999.
        assertEquals(999, game.getEnemyAgility(SPARE));
        assertEquals(999, game.getEnemyMagic(SPARE));
    }

    // Plain attack (99): (attack + weapon + title) / 2 - enemy defence / 4 + 1.
    @Test
    public void plainAttackDamage() {
        game.atkBonus[0] = 3;
        BattleCanvas.attackTitleBonus = 1;
        // The level-1 hero's attack is 10 (see kindTwoHitsWithHeroAttack). (10 + 3 + 1) / 2 = 7,
        // slime defence 1 / 4 = 0, and the +1 gives 8.
        assertEquals(8, game.calcHeroDamage(SLIME, (short) 99));
    }

    // Physical skills scale the attack by 6/10, 1/2, 1 and 15/20 before the enemy's defence / 4.
    @Test
    public void physicalSkillDamage() {
        game.attackBase[0] = 190;
        game.atkBonus[0] = 8;
        BattleCanvas.attackTitleBonus = 2;
        // Total attack is 190 + 8 + 2 = 200 and boss defence 234 / 4 = 58, giving 120 - 58 + 1 =
        // 63, 100 - 58 + 1 = 43, 200 - 58 + 1 = 143 and 150 - 58 + 1 = 93.
        assertEquals(63, game.calcHeroDamage(BOSS, BattleCanvas.KIND_STRIKE_LIGHT));
        assertEquals(43, game.calcHeroDamage(BOSS, BattleCanvas.KIND_STRIKE_NORMAL));
        assertEquals(143, game.calcHeroDamage(BOSS, BattleCanvas.KIND_STRIKE_FULL));
        assertEquals(93, game.calcHeroDamage(BOSS, BattleCanvas.KIND_STRIKE_HEAVY));
    }

    // A weak hit is clamped to 0 before the +1, so an attack always deals at least 1.
    @Test
    public void weakAttackStillDealsOne() {
        // Attack 10 against the boss defence term of 58 goes negative, is clamped to 0, and the +1
        // gives 1.
        assertEquals(1, game.calcHeroDamage(BOSS, (short) 99));
        assertEquals(1, game.calcHeroDamage(BOSS, BattleCanvas.KIND_STRIKE_LIGHT));
    }

    // Spells: magic (base + treasure + title) times 10, 10, 80, 80, 300, 500 over the enemy's crit rate.
    @Test
    public void spellDamage() {
        game.intellectBase[0] = 20;
        game.bonusMagic[0] = 6;
        BattleCanvas.intellectTitleBonus = 5;
        // Magic 20 + 6 + 5 = 31 against boss crit 155 gives 310 / 155 = 2, 2480 / 155 = 16, 9300 /
        // 155 = 60 and 15500 / 155 = 100.
        assertEquals(2, game.calcHeroDamage(BOSS, BattleCanvas.KIND_SPELL_MINOR));
        assertEquals(2, game.calcHeroDamage(BOSS, BattleCanvas.KIND_SPELL_LIGHT));
        assertEquals(16, game.calcHeroDamage(BOSS, BattleCanvas.KIND_SPELL_STRONG));
        assertEquals(16, game.calcHeroDamage(BOSS, BattleCanvas.KIND_SPELL_HEAVY));
        assertEquals(60, game.calcHeroDamage(BOSS, BattleCanvas.KIND_SPELL_GRAND));
        assertEquals(100, game.calcHeroDamage(BOSS, BattleCanvas.KIND_SPELL_ULTIMATE));
    }

    // The attack set (weapon 17, armour 20, treasure 23) adds 50 to a plain attack and to a skill.
    @Test
    public void attackSetAddsFifty() {
        game.equipSlots[0][0] = 17;
        game.equipSlots[0][1] = 20;
        game.equipSlots[0][2] = 23;
        assertEquals(56, game.calcHeroDamage(SLIME, (short) 99));
        assertEquals(57, game.calcHeroDamage(SLIME, BattleCanvas.KIND_STRIKE_LIGHT));
    }

    // The magic set (18, 21, 24) counts 100 more magic in each spell and kind-2 hit, and leaves the stat as it was.
    @Test
    public void magicSetLeavesMagicAsItWas() {
        game.equipSlots[0][0] = 18;
        game.equipSlots[0][1] = 21;
        game.equipSlots[0][2] = 24;
        BattleCanvas.enemyKindLevels[SPARE] = 213;
        // With no treasure or title magic, (5 + 100) * 10 / 155 = 6, and kind 2 hits for 10 * 140
        // / 105 = 13. Each call is made twice, so a set bonus added into the stat itself would
        // change the second result.
        assertEquals(6, game.calcHeroDamage(BOSS, BattleCanvas.KIND_SPELL_LIGHT));
        assertEquals(6, game.calcHeroDamage(BOSS, BattleCanvas.KIND_SPELL_LIGHT));
        assertEquals(13, game.calcEnemyDamage(SPARE, (short) 99, 0));
        assertEquals(13, game.calcEnemyDamage(SPARE, (short) 99, 0));
        assertEquals(5, game.intellectBase[0]);
    }

    // Skill MP costs by kind; an unknown kind costs nothing.
    @Test
    public void skillCosts() {
        int[] costs = {5, 10, 10, 20, 50, 500, 800, 5, 5, 5, 10, 30, 30, 30, 30, 10, 20};
        for (short kind = 0; kind < costs.length; kind++) {
            // Costs are looked up for hero 0 by kind index; kind 99 lies outside the table and
            // costs 0.
            assertEquals("kind " + kind, costs[kind], game.getSkillCost(0, kind));
        }
        assertEquals(0, game.getSkillCost(0, (short) 99));
    }

    // Damage to a hero: monster attack / 2 - (defence + title + armour) / 4 + 1.
    @Test
    public void monsterHitsHero() {
        game.bonusDef[0] = 6;
        BattleCanvas.defenseTitleBonus = 1;
        // Slime attack 10 / 2 = 5, so a result of 3 means the defence term (defence + 1 + 6) / 4
        // is 3. The third argument picks hero 1 for the boss hit: 368 / 2 = 184, minus his defence
        // term of 1, plus 1 gives 184.
        assertEquals(3, game.calcEnemyDamage(SLIME, (short) 99, 0));
        assertEquals(184, game.calcEnemyDamage(BOSS, (short) 99, 1));
    }

    // The defence set (16, 19, 22) takes 50 off before the clamp, leaving 1.
    @Test
    public void defenceSetLeavesOne() {
        game.equipSlots[0][0] = 16;
        game.equipSlots[0][1] = 19;
        game.equipSlots[0][2] = 22;
        // 5 minus the defence term minus 50 is negative and is clamped to 0, so the +1 leaves 1.
        assertEquals(1, game.calcEnemyDamage(SLIME, (short) 99, 0));
    }

    // Kind 2 hits a hero for his own attack times its crit rate over his magic.
    @Test
    public void kindTwoHitsWithHeroAttack() {
        BattleCanvas.enemyKindLevels[SPARE] = 213;
        game.bonusMagic[0] = 2;
        BattleCanvas.intellectTitleBonus = 3;
        // Magic is 5 + 2 + 3 = 10, so 10 * 140 / 10 = 140 fixes the level-1 hero's attack at 10.
        assertEquals(140, game.calcEnemyDamage(SPARE, (short) 99, 0));
    }

    // Experience below the level-1 need of 6 is only added up; no level, no stat change.
    @Test
    public void experienceBelowTheNeed() {
        // The need at level 1 is 6. The 5 is added to both levelExp and totalExp, and max HP stays
        // at its level-1 value of 20.
        assertEquals("\u7ea2\u9b54\u83b7\u5f975\u70b9\u7ecf\u9a8c", game.gainExperience(5, 0));
        assertEquals(1, game.levels[0]);
        assertEquals(5, game.levelExp[0]);
        assertEquals(5, game.totalExp[0]);
        assertEquals(20, game.maxHp[0]);
    }

    // Reaching the need raises the level, adds the per-level stats and refills HP and MP.
    @Test
    public void levelUpRaisesStatsAndRefills() {
        game.currentHp[0] = 3;
        game.currentMp[0] = 0;
        // 6 meets the need exactly, leaving levelExp at 0. Level 2 adds 8 HP, raises attack from
        // 10 to 15 and magic from 5 to 10, and refills HP and MP to the new maxima.
        String s = game.gainExperience(6, 0);
        assertTrue(s, s.endsWith("\u3002\u7ea2\u9b54\u5347\u4e3a2\u7ea7"));
        assertEquals(2, game.levels[0]);
        assertEquals(0, game.levelExp[0]);
        assertEquals(28, game.maxHp[0]);
        assertEquals(28, game.currentHp[0]);
        assertEquals(16, game.maxMp[0]);
        assertEquals(16, game.currentMp[0]);
        assertEquals(15, game.attackBase[0]);
        assertEquals(10, game.defenseBase[0]);
        assertEquals(10, game.agilityStats[0]);
        assertEquals(10, game.intellectBase[0]);
    }

    // One call gains at most one level: level 2 needs 36; 100 leaves 64, which is cut to 1.
    @Test
    public void oneLevelPerCall() {
        game.levels[0] = 2;
        game.resetStats();
        // 100 meets level 2's need of 36. The 64 left over is cut to 1 instead of counting toward
        // level 3, and expNeeded still holds the need that was met.
        game.gainExperience(100, 0);
        assertEquals(3, game.levels[0]);
        assertEquals(36, game.expNeeded);
        assertEquals(1, game.levelExp[0]);
    }

    // Hero 0 learns skill 7 on reaching level 4 (level 3 needs 72); hero 1 learns skill 8 there.
    @Test
    public void levelFourTeachesSkills() {
        game.levels[0] = 3;
        game.levels[1] = 3;
        game.resetStats();
        // 72 meets level 3's need, so the hero reaches level 4. The first learned slot gets skill
        // 7 for hero 0 and skill 8 for hero 1, each count becoming 1.
        String s = game.gainExperience(72, 0);
        assertTrue(s, s.endsWith("\uff0c\u5b66\u4f1a\u5b88\u62a4"));
        assertEquals(1, game.learnedCount[0]);
        assertEquals(7, game.learnedSkills[0][0]);
        game.gainExperience(72, 1);
        assertEquals(1, game.learnedCount[1]);
        assertEquals(8, game.learnedSkills[1][0]);
    }

    // The level never passes 99.
    @Test
    public void levelStopsAt99() {
        game.levels[0] = 99;
        game.resetStats();
        // Even a gain this large leaves the level at 99.
        game.gainExperience(58836, 0);
        assertEquals(99, game.levels[0]);
    }

    // After the story rule (counters[0] = 1) hero 1 gains 12 HP and 8 MP a level and new stat rates.
    @Test
    public void storyRatesForHeroOne() {
        game.counters[0] = 1;
        game.levels[1] = 3;
        game.resetStats();
        // Level 3 gives 74 HP at the story rates, and level 4 adds 12 for 86.
        assertEquals(74, game.maxHp[1]);
        game.applyLevelStats(4, 1);
        assertEquals(86, game.maxHp[1]);
        assertEquals(44, game.maxMp[1]);
        assertEquals(39, game.attackBase[1]);
        assertEquals(25, game.defenseBase[1]);
        assertEquals(28, game.agilityStats[1]);
        assertEquals(40, game.intellectBase[1]);
    }

    // Every hero stat stops at 999 after a level change.
    @Test
    public void heroStatsCapAt999() {
        // Level 200 would push every stat past 999, so each one is cut to 999.
        game.applyLevelStats(200, 0);
        assertEquals(999, game.maxHp[0]);
        assertEquals(999, game.maxMp[0]);
        assertEquals(999, game.attackBase[0]);
        assertEquals(999, game.defenseBase[0]);
        assertEquals(999, game.agilityStats[0]);
        assertEquals(999, game.intellectBase[0]);
    }

    // The hero's attack rolls its own chance missChance (agility / slime evasion = 999 / 4, above 200: 100), not the enemy's evadeChance.
    @Test
    public void heroAttackRollsItsOwnChance() {
        // Agility 999 over slime evasion 4 is 249, which is above 200, so missChance is 100 and
        // the attack misses while evadeChance is held at 0.
        heroAttacks(SLIME, 999);
        assertEquals(100, BattleCanvas.missChance);
        assertTrue(BattleCanvas.missed);
    }

    // The hero's evasion chance evadeChance from boss evasion / hero agility: <33 -> 30, 34..99 -> 90%, 100..200 -> 90 + (v-100)/10.
    @Test
    public void evasionChanceCurve() {
        // Boss evasion 240 divided by agility: 240/8 = 30 gives 30; 240/5 = 48 gives 90% of 48 =
        // 43; 240/2 = 120 gives 90 + 20/10 = 92.
        bossRound(8);
        assertEquals(30, BattleCanvas.evadeChance);
        bossRound(5);
        assertEquals(43, BattleCanvas.evadeChance);
        bossRound(2);
        assertEquals(92, BattleCanvas.evadeChance);
    }

    // Above 200 the chance is 100: the hero always evades and the boss's hit takes no HP.
    @Test
    public void sureEvasionTakesNoHit() {
        // 240/1 = 240, which is above 200, so evadeChance is 100 and HP stays at 999.
        bossRound(1);
        assertEquals(100, BattleCanvas.evadeChance);
        assertEquals(999, game.currentHp[0]);
    }
}
