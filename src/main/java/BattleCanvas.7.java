import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * Per-hero state sits in parallel arrays of length 2, indexed by hero 0 or 1. heroNames uses the
 * same index.
 */
public class BattleCanvas extends GameCanvas implements Runnable {

	public static Display display;
	public static String[] messages = new String[0x168];
	public static Image[] glyphImages;
	public byte[][] mapData;
	public short[] itemList = new short[540];
	public static short itemCount;
	public int[] attackBase = new int[2];
	public int[] defenseBase = new int[2];
	public int[] agilityStats = new int[2];
	public int[] accumulatedGold = new int[2];
	public static boolean hasSave;
	public static byte cursorFrame;
	public static String[] heroNames = {"\u7ea2\u9b54", "\u732b\u5996"};
	public static short columnCount = 1;
	public int[] maxHp = new int[2];
	public int[] currentHp = new int[2];
	public int[] maxMp = new int[2];
	public int[] currentMp = new int[2];
	public int[] levels = new int[2];
	public int[] cooldown = new int[2];
	public int[] actions = new int[2];
	public static int gold;
	public short[] itemCounts2 = new short[50];
	public short[][] equipSlots = new short[2][4];
	public short[] learnedCount = new short[2];
	public int[] atkBonus = new int[2];
	public int[] bonusDef = new int[2];
	public int[] bonusMagic = new int[2];
	public static short cameraX;
	public static short cameraY;
	public short facing2;
	public short lastFacing;
	public static int attackTitleBonus;
	public static int deathCount;
	public static int frameIndex;
	public byte[] counters = new byte[16];
	public static final short[] iconIds = {
			0x150, 0x151, 0x152, 0x153, 0x154, 0x155, 0x156, 0x157, 0x158, 0x159, 0x15a, 0x15b, 0x15c, 0x15d, 0x15e, 0x15f, 0x160
	};
	public short[][] learnedSkills = new short[2][30];
	public static final byte[] shakeOffsets = {
			0, 0, 0, 0, 0, 0, 0, 4, -4, 5,
			10, 10, -10, 16, -16, 25, 30
	};
	public byte[] effectData;
	public static int cursorX;
	public static int cursorY;
	public static short facing;
	public static int score;
	public static long playTime;
	public static int damageTotal;
	public static int hitCount;
	public int expNeeded;

	// 根据新等级和人物ID提升属性
	public final void applyLevelStats(int newLevel, int hero) {
		// This must run before levels[hero] is raised, because the HP and MP gains are the
		// per-level rate times the level difference. With counters[0] == 1 and hero 1, going from
		// level 3 to 4 adds 12 HP and 8 MP. The other stats are recomputed outright from newLevel.
		if (counters[0] == 1) {
			int hpGain = (8 + 4 * hero) * newLevel - (8 + 4 * hero) * levels[hero];
			int mpGain = (6 + 2 * hero) * newLevel - (6 + 2 * hero) * levels[hero];
			maxHp[hero] += hpGain;
			maxMp[hero] += mpGain;
			attackBase[hero] = (5 + 3 * hero) * newLevel + 2 * hero + 5;
			defenseBase[hero] = 5 * newLevel + 5 * hero;
			agilityStats[hero] = (5 + hero) * newLevel + 4 * hero;
			accumulatedGold[hero] = (5 + 5 * hero) * newLevel;
		} else {
			int hpGain = (8 - 2 * hero) * newLevel - (8 - 2 * hero) * levels[hero];
			int mpGain = (6 - 2 * hero) * newLevel - (6 - 2 * hero) * levels[hero];
			maxHp[hero] += hpGain;
			maxMp[hero] += mpGain;
			attackBase[hero] = (5 - hero) * newLevel + hero + 5;
			defenseBase[hero] = (5 - 3 * hero) * newLevel + 2 * hero;
			agilityStats[hero] = (5 - 2 * hero) * newLevel + 3 * hero;
			accumulatedGold[hero] = (5 - 2 * hero) * newLevel + 3 * hero;
		}

		// Every stat is capped at 999 after the change.
		if (maxHp[hero] >= 999) {
			maxHp[hero] = 999;
		}
		if (maxMp[hero] >= 999) {
			maxMp[hero] = 999;
		}
		if (attackBase[hero] >= 999) {
			attackBase[hero] = 999;
		}
		if (defenseBase[hero] >= 999) {
			defenseBase[hero] = 999;
		}
		if (agilityStats[hero] >= 999) {
			agilityStats[hero] = 999;
		}
		if (accumulatedGold[hero] >= 999) {
			accumulatedGold[hero] = 999;
		}
	}

	// 增加经验，获得升级和学习技能
	public final String gainExperience(int amount, int hero) {
		// At most one level is gained per call, however large amount is.
		cooldown[hero] += amount;
		actions[hero] += amount;
		String message = heroNames[hero] + "\u83b7\u5f97" + amount + "\u70b9\u7ecf\u9a8c";
		hasSave = false;

		int level = levels[hero];
		// This is the experience needed for the next level, and 36 / level is integer division.
		// Level 2 needs 24 + 30 - 18 = 36, and level 3 needs 54 + 30 - 12 = 72.
		if (level == 1) {
			expNeeded = 6;
		}
		if (level >= 2) {
			expNeeded = 6 * level * level + 30 - 36 / level;
		}

		int newLevel = levels[hero] + 1;
		if (levels[hero] >= 99) {
			levels[hero] = 99;
		}

		if (actions[hero] >= expNeeded) {
			actions[hero] -= expNeeded;
			if (actions[hero] >= expNeeded) {
				actions[hero] = 1;
			}
			applyLevelStats(newLevel, hero);
			currentHp[hero] = maxHp[hero];
			currentMp[hero] = maxMp[hero];
			message = message + "\u3002" + heroNames[hero] + "\u5347\u4e3a" + newLevel + "\u7ea7";
			hasSave = true;

			// shakeOffsets doubles as the learn level of skill i. Hero 0 uses the value as is and
			// hero 1 its negation, so each nonzero entry can teach only one of the two. A skill is
			// learned when that level lies in (old level, newLevel].
			for (int i = 0; i < shakeOffsets.length; i++) {
				int bonus = shakeOffsets[i];
				if (hero == 1) {
					bonus = -bonus;
				}
				if (bonus > levels[hero] && bonus <= newLevel) {
					int slot;
					// The linear search keeps a skill from being listed twice. The 17 entries fit
					// within the 30 slots.
					for (slot = 0; slot < learnedCount[hero] && learnedSkills[hero][slot] != i; slot++) {
					}

					if (slot == learnedCount[hero]) {
						learnedSkills[hero][learnedCount[hero]] = (short) i;
						learnedCount[hero]++;
						message = message + "\uff0c\u5b66\u4f1a" + selectLinePart(messages[iconIds[i]], 1);
					}
				}
			}

			// The level is raised only after the skill scan, which compares against the old level.
			levels[hero] = newLevel;
			if (levels[hero] >= 99) {
				levels[hero] = 99;
			}
		}
		return message;
	}

	// 应用技能或物品效果
	public final short applyEffect(short skillId, int heroIndex) {
		// Nothing is consumed on the early returns: -1 when none are held, -2 when the hero may
		// not use it.
		if (itemCounts2[skillId] <= 0) {
			return -1;
		}

		// effectData holds two bytes per id: flags, then value. Bits 5-6 of flags pick stat row
		// 0-3 (current HP, current MP, max HP, max MP).
		int flags = effectData[skillId * 2] & 0xFF;
		int value = effectData[skillId * 2 + 1] & 0xFF;
		int[][] stats = {currentHp, currentMp, maxHp, maxMp, atkBonus, bonusDef, bonusMagic};
		int category = (flags & 0x60) >> 5;
		if ((skillId == 5 || skillId == 6 || skillId == 7) && heroIndex == 1) {
			int amount = 0;
		}

		if ((skillId == 5 || skillId == 6 || skillId == 7) && heroIndex == 0) {
			return -2;
		}

		int amount;
		if ((flags & 0x80) != 0) {
			// This is a flat amount of up to 13 bits. Flags 0x81 with value 0x2C give 256 + 44 =
			// 300.
			amount = (flags & 0x1F) * 256 + value;
			stats[category][heroIndex] += amount;
		} else {
			// Bits 2-3 name the hero allowed, and 3 means either hero.
			int kind = (flags & 0xC) >> 2;
			if (kind != 3 && kind != heroIndex) {
				return -2;
			}

			if ((flags & 0x10) != 0) {
				// This adds a percentage of the matching maximum. Value 30 on a max HP of 200 adds
				// 60.
				amount = stats[category % 2 + 2][heroIndex] * value / 100;
				stats[category][heroIndex] += amount;
			} else {
				// Equipping hands the previously worn item back to the inventory. A negative slot
				// means nothing is worn.
				if (equipSlots[heroIndex][category] >= 0) {
					itemCounts2[equipSlots[heroIndex][category]]++;
				}
				equipSlots[heroIndex][category] = skillId;
				category += 4;
				amount = value;
				stats[category][heroIndex] = value;
			}
		}

		if (skillId == 5) {
			attackTitleBonus++;
		}
		if (skillId == 6) {
			deathCount++;
		}
		if (skillId == 7) {
			frameIndex++;
		}

		itemCounts2[skillId]--;
		// Current HP and MP never exceed their maximums after any effect.
		if (stats[0][heroIndex] > stats[2][heroIndex]) {
			stats[0][heroIndex] = stats[2][heroIndex];
		}
		if (stats[1][heroIndex] > stats[3][heroIndex]) {
			stats[1][heroIndex] = stats[3][heroIndex];
		}

		// HP gains come back with bit 15 set and MP gains plain. Anything touching maximums or
		// equipment returns -1.
		if (category == 0) {
			amount |= 0x8000;
		}
		if (category > 1) {
			return -1;
		}
		return (short) amount;
	}

	// 保存游戏数据
	public final boolean saveGame() {
		// Field order and widths must match loadGame exactly. Only learnedCount[j] skills and
		// itemCount items are written, so the record length varies.
		try {
			RecordStore store = RecordStore.openRecordStore("oj", true);
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream dataStream = new DataOutputStream(byteStream);
			dataStream.writeShort(lastFacing);
			dataStream.writeShort(facing2);
			dataStream.writeShort(cameraX);
			dataStream.writeShort(cameraY);
			dataStream.writeLong(playTime);
			dataStream.writeInt(damageTotal);
			dataStream.writeInt(hitCount);
			dataStream.writeByte(GameSettings.fontIndex);
			// fontIndex and columnCount are stored in one byte each and read back sign-extended,
			// so they must stay within -128..127.
			dataStream.writeByte(columnCount);
			dataStream.writeShort(cursorX);
			dataStream.writeShort(cursorY);
			dataStream.writeShort(facing);
			dataStream.writeInt(gold);
			dataStream.writeInt(score);

			for (int i = 0; i < counters.length; i++) {
				dataStream.writeByte(counters[i]);
			}

			for (int j = 0; j < 2; j++) {
				dataStream.writeInt(maxHp[j]);
				dataStream.writeInt(currentHp[j]);
				dataStream.writeInt(maxMp[j]);
				dataStream.writeInt(currentMp[j]);
				dataStream.writeInt(levels[j]);
				dataStream.writeInt(cooldown[j]);
				dataStream.writeInt(actions[j]);
				dataStream.writeInt(attackBase[j]);
				dataStream.writeInt(defenseBase[j]);
				dataStream.writeInt(agilityStats[j]);
				dataStream.writeInt(accumulatedGold[j]);

				for (int k = 0; k < 4; k++) {
					dataStream.writeShort(equipSlots[j][k]);
				}

				dataStream.writeShort(atkBonus[j]);
				dataStream.writeShort(bonusDef[j]);
				dataStream.writeShort(bonusMagic[j]);
				// These shared counters sit inside the per-hero loop and are written twice.
				// Loading keeps the last copy.
				dataStream.writeShort(attackTitleBonus);
				dataStream.writeShort(deathCount);
				dataStream.writeShort(frameIndex);
				dataStream.writeShort(learnedCount[j]);

				for (short s = 0; s < learnedCount[j]; s++) {
					dataStream.writeShort(learnedSkills[j][s]);
				}
			}

			for (int i = 0; i < itemCounts2.length; i++) {
				dataStream.writeShort(itemCounts2[i]);
			}

			dataStream.writeShort(itemCount);

			for (short s = 0; s < itemCount; s++) {
				dataStream.writeShort(itemList[s]);
			}

			byteStream.flush();
			byte[] data = byteStream.toByteArray();
			// The store holds a single record. The first save adds it as id 1, and later saves
			// overwrite it.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}

			byteStream.close();
			dataStream.close();
			store.closeRecordStore();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	// 读取游戏数据
	public final boolean loadGame() {
		try {
			RecordStore store = RecordStore.openRecordStore("oj", true);
			// With no record yet, getRecord throws and false is returned. Fields already read stay
			// overwritten if the record ends early.
			byte[] record = store.getRecord(1);
			ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
			DataInputStream dataStream = new DataInputStream(byteStream);
			lastFacing = dataStream.readShort();
			facing2 = dataStream.readShort();
			cameraX = dataStream.readShort();
			cameraY = dataStream.readShort();
			playTime = dataStream.readLong();
			damageTotal = dataStream.readInt();
			hitCount = dataStream.readInt();
			GameSettings.fontIndex = dataStream.readByte();
			columnCount = (short) dataStream.readByte();
			cursorX = dataStream.readShort();
			cursorY = dataStream.readShort();
			facing = dataStream.readShort();
			gold = dataStream.readInt();
			score = dataStream.readInt();

			for (int i = 0; i < counters.length; i++) {
				counters[i] = dataStream.readByte();
			}

			for (int j = 0; j < 2; j++) {
				maxHp[j] = dataStream.readInt();
				currentHp[j] = dataStream.readInt();
				maxMp[j] = dataStream.readInt();
				currentMp[j] = dataStream.readInt();
				levels[j] = dataStream.readInt();
				cooldown[j] = dataStream.readInt();
				actions[j] = dataStream.readInt();
				attackBase[j] = dataStream.readInt();
				defenseBase[j] = dataStream.readInt();
				agilityStats[j] = dataStream.readInt();
				accumulatedGold[j] = dataStream.readInt();

				for (int k = 0; k < 4; k++) {
					equipSlots[j][k] = dataStream.readShort();
				}

				atkBonus[j] = dataStream.readShort();
				bonusDef[j] = dataStream.readShort();
				bonusMagic[j] = dataStream.readShort();
				attackTitleBonus = dataStream.readShort();
				deathCount = dataStream.readShort();
				frameIndex = dataStream.readShort();
				learnedCount[j] = dataStream.readShort();

				for (int k = 0; k < learnedCount[j]; k++) {
					learnedSkills[j][k] = dataStream.readShort();
				}
			}

			for (int i = 0; i < itemCounts2.length; i++) {
				itemCounts2[i] = dataStream.readShort();
			}

			itemCount = dataStream.readShort();

			for (int i = 0; i < itemCount; i++) {
				itemList[i] = dataStream.readShort();
			}

			byteStream.close();
			dataStream.close();
			store.closeRecordStore();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
