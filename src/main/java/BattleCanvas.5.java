import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.game.GameCanvas;

public class BattleCanvas extends GameCanvas implements Runnable
{
	
	public static Display display  = null;
	

	public static short facing;
	

	public boolean active = true;	
	
	
	public static String[] messages = new String[360];

	public static String[] itemNames = new String[50];

	public static short cameraX, cameraY;
	
	public static short mapHeight;
	
	public static short mapWidth;

	public byte[] map;
	
	public static int layerCount;
	
	public static int anchorX;
	public static int anchorY;
	
	public static int boundLeft;
	public static int boundRight;
	public static int boundTop;
	public static int boundBottom;

	public short selectedIndex;
	
	public static int gold;
	
	public byte[][] mapData;

	
	public static short eventCount;
	
	public byte[][] events = new byte[100][];
	
	public Vector actionQueue = new Vector();

	
	public static short itemCount;
	
	public short itemList[] = new short[540];
	
	public byte[][] entries = new byte[100][];

	
	public static short gravity;
	
	public static short[] itemIndexTable;
	
	public static short[] sequenceFlags;
	
	public static short[] nameIndexes;
	
	public static short[] frameWidths;
	
	public static short[] frameOffsetY;

	
	public static short ammo;

	public static short lastValue;
	
	public static int cursorIndex, scrollOffset;
	public static short actionType;
	
	public static String dialogTitle;
	public static int activeHero;
	public static int bossHp;
	public int[] damageRolls = new int[3];

	public static short attackerSlot;

	
	public int[] nextIndex =
	{ 1, 2, 0 };
	
	public int[] prevIndex =
	{ 2, 0, 1 };
	public static int battleTick;
	public static int lastCursor;
	public static int buyStartPage;
	public static int comboCount;
	public static short[] itemIds;
	
	public static int[] itemPrices;

	public byte[] buffer;
	public static int bonus;
	public static byte cursorFrame;

	public static int activeSlot;
	
	public static int activeIndex;
	
	public int[] currentMp = new int[2];

	
	public short[] itemCounts2 = new short[50];
	public short[] itemCounts = new short[3];
	public static short recentIndex;

	public byte[] counters = new byte[16];
	
	public static short KIND_STRIKE = 0, KIND_ARROW = 2;
	

	public static short KIND_NOVA = 5;
	public static short KIND_SLASH = 9;
	
	public static short KIND_STING = 15;
	
	public byte[] effectData;
	
	public static short hitRadius = 8;
	
	public static short cursorWidth;
	
	public static short cursorHeight;
	
	public static short bodyX;
	
	public static short bodyY;
	
	public static short bodyWidth;
	
	public static short bodyHeight;
	
	public final boolean handleKey(short key, byte[] packet)
	{
		
		if (packet[4] == 3)
		{
			if (packet[7] == 7)
			{
				// 255 means nothing was selected
				if (key != 255)
				{
					actionType = key;
					// Kind 99 deducts nothing.
					if (actionType != 99)
						currentMp[activeSlot] -= getSkillCost(activeSlot, actionType);
					ammo = 0;
					short count = 0;
					short index = 0;
					// Slot count is (packet[14] >> 3) + 1, so 0x10 gives 3. nextIndex and
					// prevIndex are the cyclic successor and predecessor over slots 0-2.
					for (short i = 0; i < (packet[14] >> 3) + 1; ++i)
					{
						if (damageRolls[i] > 0)
						{
							++count;
							index = (short) nextIndex[i];
						}
					}
					// With exactly one positive roll, attackerSlot becomes the slot after it and
					// state 6 is entered directly.
					if (count == 1)
					{
						attackerSlot = index;
						packet[7] = 6;
						return true;
					}
					// Kind 99 and the listed kinds enter state 3. Every other kind enters state 6
					// with the 0xf0 marker set.
					if (actionType == 99
							|| actionType == KIND_SLASH
							|| actionType == KIND_STRIKE
							|| actionType == KIND_ARROW
							|| actionType == KIND_STING
							|| actionType == KIND_NOVA)
					{
						// Drops the 0xf0 marker set by the other branch, leaving slot 0-2.
						attackerSlot &= 0xf;
						packet[7] = 3;
						// 调整预指向
						while (damageRolls[prevIndex[attackerSlot]] <= 0
								|| attackerSlot < 0)
						{
							// Steps back one slot, wrapping from 0 to 2, until the slot before it
							// has a positive roll.
							attackerSlot--;
							if (attackerSlot < 0)
								attackerSlot = 2;
						}
						return true;
					}
					else
					{
						attackerSlot |= 0xf0;
						packet[7] = 6;
						return true;
					}
				}
				packet[7] = 1;
			}
			else if (packet[7] == 12)
			{
				if (key == 255) packet[7] = 1;
				else
				{
					lastValue = applyEffect(key, activeSlot);
					if (lastValue == -1 || lastValue == -2) packet[7] = 1;
					else
					{
						ammo = 0;
						activeIndex = activeSlot;
						packet[7] = 11;
					}
				}
			}
			else if (packet[7] == 0)
			{
				return false;
			}
			return true;
		}// 使用物品道具选择
		else if (packet[4] == 24)
		{
			if (key == 255) { return true; }
			String str = selectLinePart(messages[itemIds[key]], 1);
			if (key == 15)
			{
				messages[7] = new StringBuffer().append("使用").append(str)
						.toString();
			}
			if (key >= 3 && key <= 14)
			{
				messages[7] = new StringBuffer().append("炼化").append(str)
						.toString();
				// Only keys 3-14 take a unit from stock. Key 15 only changes the message.
				--itemCounts2[key];
			}
			// itemCounts is a three-slot ring of recent picks, with recentIndex cycling 0, 1, 2.
			// The pushed-out item returns to itemCounts2 if it is 1-14; 0 marks an empty slot.
			short previous = itemCounts[recentIndex];
			itemCounts[recentIndex] = key;

			if (previous != 0 && previous < 15)
			{
				itemCounts2[previous]++;
			}
			++recentIndex;
			if (recentIndex >= 3)
			{
				recentIndex = 0;
			}
			handlePacket(packet, 0x35);
			byte[] newPacket;
			// Builds a type-2 packet laid out like the type-2 events loadLevel reads. initPacket
			// leaves bit 7 of [5] clear, so tryEnqueue always queues it.
			newPacket = new byte[27];
			initPacket(newPacket, (byte) -5, (byte) 2);
			newPacket[1] = -3;
			newPacket[13] = -1;
			newPacket[14] = -1;
			newPacket[15] = 1;
			newPacket[16] = 7;
			tryEnqueue(newPacket);
			return true;
		}// 装备选择
		else if (packet[4] == 11)
		{
			if (key == 255) { return true; }

			short result = applyEffect(key, activeHero);
			if (result == -2)
			{
				messages[7] = "现在还不能用！";
			}
			else
			{

				String str = selectLinePart(messages[itemIds[key]], 1);
				messages[7] = new StringBuffer().append("使用了一个").append(str)
						.toString();

				if (key >= 15 && key <= 23)
				{
					messages[7] = new StringBuffer().append("装备").append(str)
							.toString();
				}
			}
			handlePacket(packet, 0x35);

			byte[] newPacket;
			newPacket = new byte[27];
			initPacket(newPacket, (byte) -5, (byte) 2);
			newPacket[1] = -3;
			newPacket[13] = -1;
			newPacket[14] = -1;
			newPacket[15] = 1;
			newPacket[16] = 7;
			tryEnqueue(newPacket);
			return true;
		}
		else if (packet[4] == 15)
		{
			if (key != 255)
			{
				if (bossHp == 0)
				{
					// Precedence makes the factor (((high nibble of packet[11]) + 5) & 0xf) + 5
					// tenths, ranging 5 to 20. High nibble 0 gives 10/10, full price; 5 gives
					// 15/10; 11 wraps to 0 and gives 5/10.
					if (itemPrices[key] * (((packet[11] >> 4) + 5 & 0xf) + 5) / 10 > gold)
					{
						messages[7] = "你的G不够！";
					}
					else
					{
						messages[7] = new StringBuffer().append("购买了一个")
								.append(selectLinePart(messages[itemIds[key]], 1))
								.toString();

						++itemCounts2[key];
						gold -= itemPrices[key] * (((packet[11] >> 4) + 5 & 0xf) + 5) / 10;
					}
				}
				else
				{
					if (itemPrices[key] == 0)
					{
						messages[7] = "此物品不能买卖！";
					}
					else
					{

						messages[7] = new StringBuffer().append("卖出了一个")
								.append(selectLinePart(messages[itemIds[key]], 1))
								.toString();
						--itemCounts2[key];
						// Selling pays half the scaled price, integer-divided: price 100 at factor
						// 15 gives 150 / 2 = 75. Only a sale caps gold at 99999.
						gold += itemPrices[key] * (((packet[11] >> 4) + 5 & 0xf) + 5) / 10
								/ 2;
						if (gold > 99999)
							gold = 99999;
					}
				}
				{
					byte[] newPacket;
					newPacket = new byte[27];
					initPacket(newPacket, (byte) -5, (byte) 2);
					newPacket[1] = -3;

					newPacket[13] = -1;
					newPacket[14] = -1;
					newPacket[15] = 1;
					newPacket[16] = 7;
					tryEnqueue(newPacket);
				}

				// A completed trade returns false. Key 255 leaves the shop and returns true.
				return false;
			}
			else
			{
				// Closing sets bit 0 and clears bit 4 of packet[5]; bit 5 then triggers addUnit.
				packet[5] |= 1;
				packet[5] &= ~0x10;
				if ((packet[5] & 0x20) != 0) addUnit(packet);
			}
			return true;
		}
		else
		{
			packet[5] |= 1;
			packet[5] &= ~0x10;
			handleBattleAction(packet);
			return false;
		}
	}

	public short facing2;
	public short lastFacing;
	
	public final void initPacket(byte[] packet, byte cmd, byte pos)
	{
		packet[2] = cmd;
		// [3] is the owner byte that loadLevel compares with facing2.
		packet[3] = (byte) facing2;
		packet[4] = pos;
		packet[5] = 0;
		packet[1] = -1;
		packet[0] = -1;
	}
	
	public final void buildMenu(byte[] packet, byte[] src)
	{
		// The low nibble of src[11] is the entry count, and the keys follow from src[12]. Each
		// pair goes to [12+2i] as the position and [13+2i] as the key, so a 27-byte packet holds
		// at most 7 pairs.
		for (byte i = 0; i < (src[11] & 0xf); i++)
		{
			itemNames[i] = messages[itemIds[src[11 + i + 1]]];
			packet[11 + i * 2 + 1] = i;
			packet[11 + i * 2 + 2] = src[11 + i + 1];
		}
		packet[11] = (byte) (src[11] & 0xf);
		packet[1] = src[2];
		cursorIndex = battleTick;
		scrollOffset = buyStartPage;
		// A saved cursor past the end moves to the last entry and scrolls up one, not below 0. An
		// empty list leaves cursorIndex at -1.
		if (cursorIndex >= packet[11])
		{
			cursorIndex = packet[11] - 1;
			scrollOffset--;
			if (scrollOffset < 0) scrollOffset = 0;
		}
	}
	
	public final void buildSellMenu(byte[] packet, byte[] src)
	{
		dialogTitle = "没有可卖物品";
		byte index = 0;
		for (byte i = 0; i < itemCounts2.length; i++)
		{
			if (itemCounts2[i] > 0)
			{
				itemNames[index] = new StringBuffer().append(messages[itemIds[i]])
						.append(itemCounts2[i]).toString();
				packet[11 + index * 2 + 1] = index;
				packet[11 + index * 2 + 2] = i;
				index++;
			}
		}
		packet[11] = index;
		packet[1] = src[2];
		cursorIndex = lastCursor;
		scrollOffset = comboCount;
		if (cursorIndex >= packet[11])
		{
			cursorIndex = packet[11] - 1;
			scrollOffset--;
			if (scrollOffset < 0) scrollOffset = 0;
		}
	}
	
	public final boolean tryEnqueue(byte[] data)
	{
		// a conditional packet is only queued when its counter or item check holds
		if ((data[5] & 0xffffff80) != 0)
		{

			int counterIndex = (data[9] >> 4) & 0xf;
			int condition = data[9] & 0xf;
			// Bit 7 of data[5] makes the packet conditional. The high nibble of data[9] picks a
			// counter, the low nibble the test, data[10] the value. Tests 0-3 pass when the
			// counter is ==, >, <, != the value. Tests 4-7 pass when itemCounts2[data[10]] is ==,
			// >, <, != the high nibble. Tests 8-15 never pass.
			if ((condition != 0 || (counters[counterIndex] & 0xff) != (data[10] & 0xff))
					&& (condition != 1 || (counters[counterIndex] & 0xff) <= (data[10] & 0xff))
					&& (condition != 2 || (counters[counterIndex] & 0xff) >= (data[10] & 0xff))
					&& (condition != 3 || (counters[counterIndex] & 0xff) == (data[10] & 0xff))
					&& (condition != 4 || itemCounts2[data[10]] != counterIndex)
					&& (condition != 5 || itemCounts2[data[10]] <= counterIndex)
					&& (condition != 6 || itemCounts2[data[10]] >= counterIndex)
					&& (condition != 7 || itemCounts2[data[10]] == counterIndex))
			{
				return false;
			}
		}

		actionQueue.addElement(data);
		// Bit 0 of data[5] is cleared once the packet is queued.
		data[5] &= ~1;
		return true;
	}
	
	public final void resetObjectFlags()
	{
		for (short i = 0; i < gravity; ++i)
		{
			entries[i][1] &= ~1;
		}
	}
	
	public final void loadLevel(short level)
	{
		try
		{
			

			map = null;
			System.gc();
			InputStream is = this.getClass().getResourceAsStream("/oje");
			is.read();
			is.read();
			is.read();
			int TriNumber = (int)is.read() * 256 + (int)is.read();
			gravity = 0;
			int groupLeft = 0;
			byte cbValue = 0;
			for (int i = 0; i < TriNumber; ++i)
			{
				if (groupLeft == 0)
				{
					cbValue = (byte)is.read();
					groupLeft = (int)is.read();
				}
				--groupLeft;
				int trigX = (int)is.read();
				int trigY = (int)is.read();
				int trigFlag = (int)is.read();
				int diffX = trigFlag & 0xf;
				int diffY = trigFlag >> 4;
				int trigMode = (int)is.read();
				byte[] entry = new byte[(trigMode & 0x3f) + 7];
				entry[0] = cbValue;
				// The top two mode bits select flag 2, 4, 8 or 16, so bit 0 starts clear.
				entry[1] = (byte)(2 << (trigMode >> 6));
				entry[2] = (byte)trigX;
				entry[3] = (byte)trigY;
				// The flag byte's high nibble extends x and its low nibble extends y. Flag 0x23 at
				// (10, 5) gives [4] = 12 and [5] = 8.
				entry[4] = (byte)(diffY + trigX);
				entry[5] = (byte)(diffX + trigY);
				entry[6] = (byte)(trigMode & 0x3f);
				for (int j = 0; j < entry[6]; ++j)
					entry[6 + j + 1] = (byte)is.read();
				// Entries not owned by facing2 or an owner 0xF0-0xFF are still read, which keeps
				// the stream aligned.
				if (entry[0] == facing2 || (entry[0] & 0xf0) == 0xf0)
				{
					entries[gravity] = entry;
					gravity++;
				}
			}
			int levelCount = (int)is.read();
			// Each level record is 6 bytes: layer count, then left, top, right and bottom in
			// 24-pixel tiles, then cursorFrame.
			is.skip(level * 6);
			layerCount = (int)is.read();
			/** 左 */
			boundLeft = ((int)is.read()) * 24;
			/** 顶 */
			boundTop = ((int)is.read()) * 24;
			/** 右 */
			boundRight = ((int)is.read()) * 24;
			/** 底 */
			boundBottom = ((int)is.read()) * 24;
			cursorFrame = (byte)(is.read());
			is.skip((levelCount - 1 - level) * 6);
			int branchCount = (int)is.read();
			int label;
			for (label = 0; label < branchCount; ++label)
			{
				int entryInfo = (int)is.read();
				facing = (short)(entryInfo >> 5);
				entryInfo &= 0x1f;
				int mapId = (int)is.read();
				anchorX = ((int)is.read()) * 24;
				anchorY = ((int)is.read()) * 24;
				// Branch records are 4 bytes each. If none matches, the last record read stays in
				// effect.
				if (entryInfo == lastFacing && mapId == facing2) { break; }
			}
			// Half the screen is rounded down to a multiple of 16: width 176 gives 88 & 0xff0 =
			// 80. On a level narrower than the screen, the right clamp wins.
			cameraX = (short)(anchorX - (getWidth() / 2 & 0xff0));
			if (cameraX < boundLeft)
			{
				cameraX = (short)boundLeft;
			}
			// boundRight is the left edge of the last tile, hence the + 24. With boundRight 480
			// and width 176, cameraX can reach 328.
			if (cameraX > boundRight - getWidth() + 24)
			{
				cameraX = (short)(boundRight - getWidth() + 24);
			}
			cameraY = (short)(anchorY - (getHeight() / 2 & 0xff0));
			if (cameraY < boundTop)
			{
				cameraY = (short)boundTop;
			}
			if (cameraY > boundBottom - getHeight() + 24)
			{
				cameraY = (short)(boundBottom - getHeight() + 24);
			}
			is.skip((branchCount - 1 - label) * 4);
			int mapDataCount = (int)is.read();
			mapData = new byte[mapDataCount][];
			for (int k = 0; k < mapDataCount; ++k)
			{
				int length = (int)is.read();
				mapData[k] = new byte[length];
				is.read(mapData[k], 0, length);
			}
			int itemTotal = (int)is.read();
			itemIds = new short[itemTotal];
			itemPrices = new int[itemTotal];
			effectData = new byte[itemTotal * 2];
			for (int k = 0; k < itemTotal; ++k)
			{

				itemIds[k] = (short)((int)is.read() * 256 + (int)is.read());
				// The price is always a multiple of 4: bytes 1 and 25 give 1024 + 100 = 1124.
				itemPrices[k] = (int)is.read() * 1024 + (int)is.read() * 4;
				effectData[k * 2] = (byte)is.read();
				effectData[k * 2 + 1] = (byte)is.read();
			}
			
			int frameCount = (int)is.read();
			frameWidths = new short[frameCount];
			frameOffsetY = new short[frameCount];
			for (int k = 0; k < frameCount; ++k)
			{
				frameWidths[k] = (short)is.read();
				frameOffsetY[k] = (short)is.read();
			}
			
			int nameCount = (int)is.read();
			nameIndexes = new short[nameCount];
			sequenceFlags = new short[nameCount];
			itemIndexTable = new short[nameCount];
			for (int k = 0; k < nameCount; ++k)
			{
				nameIndexes[k] = (short)((int)is.read() * 256 + (int)is.read());
				sequenceFlags[k] = (short)is.read();
				itemIndexTable[k] = (short)((int)is.read() * 256 + (int)is.read());
			}
			
			this.selectedIndex = 0;
			byte onlyFE[] =
			{ -4, -5, 127, -1 };
			byte[] tmpData = null;
			try
			{

				// If reading throws, the events already stored are kept and loading continues.
				int trigCount = (int)is.read() * 256 + (int)is.read();
				eventCount = 0;
				int groupCount = 0;
				byte cFlag = 0;
				int runLeft = 0;
				int eventId = 0;
				// Events are grouped by owner like triggers. Within a group, runs give a starting
				// id and a length.
				for (int j = 0; j < trigCount; ++j)
				{
					if (groupCount == 0)
					{
						cFlag = (byte)(is.read());
						groupCount = (int)is.read();
						eventId = 0;
					}
					
					--groupCount;
					if (runLeft == 0)
					{
						eventId = (int)is.read();
						runLeft = (int)is.read();
					}
					
					--runLeft;
					tmpData = new byte[27];
					tmpData[2] = (byte)eventId++;
					
					tmpData[3] = cFlag;
					
					tmpData[4] = (byte)((int)is.read());
					
					tmpData[5] = (byte)((int)is.read());
					// If both bit 1 and bit 7 are set, the second read overwrites [9] and [10].
					if ((tmpData[5] & 2) != 0)
					{
						tmpData[6] = (byte)((int)is.read());
						tmpData[9] = (byte)((int)is.read());
						tmpData[10] = (byte)((int)is.read());
					}
					if ((tmpData[5] & 0xffffff80) != 0)
					{
						tmpData[9] = (byte)((int)is.read());
						
						tmpData[10] = (byte)((int)is.read());
					}
					tmpData[0] = -1;
					tmpData[1] = -1;
					if (tmpData[4] == 12)
					{}
					
					if (tmpData[4] == 20)
					{
						tmpData[11] = (byte)((int)is.read());
					}
					if (tmpData[4] == 13)
					{
						tmpData[11] = (byte)((int)is.read());
					}
					if (tmpData[4] == 17)
					{
						tmpData[11] = (byte)((int)is.read());
					}
					if (tmpData[4] == 16)
					{
						tmpData[11] = (byte)((int)is.read());
					}
					if (tmpData[4] == 22)
					{
						tmpData[11] = (byte)((int)is.read());
					}
					if (tmpData[4] == 23)
					{
						tmpData[11] = (byte)((int)is.read());
					}
					if (tmpData[4] == 4)
					{
						tmpData[13] = (byte)((int)is.read());
						tmpData[11] = (byte)((int)is.read());
						tmpData[12] = (byte)((int)is.read());
					}
					if (tmpData[4] == 15)
					{
						tmpData[11] = (byte)((int)is.read());
						for (int k = 0; k < (tmpData[11] & 0xf); ++k)
							tmpData[11 + k + 1] = (byte)((int)is.read());
					}
					if (tmpData[4] == 19)
					{
						tmpData[11] = (byte)((int)is.read());
						for (int k = 0; k < (tmpData[11] & 7); ++k)
							tmpData[12 + k * 2 + 1] = (byte)((int)is.read());
						for (int k = 0; k < (tmpData[11] & 7); ++k)
							tmpData[12 + k * 2] = (byte)((int)is.read());
					}
					// The stream holds all the [13], [15], ... bytes before the [12], [14], ...
					// bytes.
					if (tmpData[4] == 5)
					{
						tmpData[11] = (byte)((int)is.read());
						for (int k = 0; k < tmpData[11]; ++k)
							tmpData[11 + k * 2 + 2] = (byte)((int)is.read());
						for (int k = 0; k < tmpData[11]; ++k)
							tmpData[11 + k * 2 + 1] = (byte)((int)is.read());
					}
					if (tmpData[4] == 3)
					{
						tmpData[11] = (byte)((int)is.read());
						
						tmpData[13] = (byte)((int)is.read());
						tmpData[14] = (byte)((int)is.read());
						tmpData[12] = (byte)((int)is.read());
						for (int k = 0; k < (tmpData[14] & 7); ++k)
							tmpData[14 + k * 2 + 2] = (byte)((int)is.read());
						for (int k = 0; k < (tmpData[14] & 7); ++k)
							tmpData[14 + k * 2 + 1] = (byte)((int)is.read());
					}
					if (tmpData[4] == 2)
					{
						tmpData[15] = 1;
						int packed = (int)is.read();
						tmpData[16] = (byte)((int)is.read());
						tmpData[13] = (byte)onlyFE[packed >> 6];
						tmpData[14] = (byte)(packed & 0x3f);
					}
					if (tmpData[3] == this.facing2 || (tmpData[3] & 0xf0) == 0xf0)
					{
						events[eventCount] = tmpData;
						eventCount++;
					}
				}
				is.close();
			}
			catch (Exception ex)
			{
				
			}
			// mark events whose key is already in the item list
			for (int j = 0; j < eventCount; ++j)
			{
				for (int k = 0; k < itemCount; ++k)
				{
					// The key is id + owner * 256, so id 5 with owner 2 gives 517.
					short eventKey = (short)((events[j][2] & 0xff) + (events[j][3] & 0xff) * 256);
					if (itemList[k] == eventKey)
					{
						events[j][5] |= 8;
						break;
					}
				}
			}
			System.gc();
			is = this.getClass().getResourceAsStream("/ojm");
			is.read();
			is.read();
			is.read();
			int tableSize = (int)is.read();
			is.read();
			int offset = 0;
			offset += tableSize * 2;
			for (int k = 0; k < layerCount; ++k)
			{
				// The skip counts from after the length reads. With tableSize 3 and lengths 10 and
				// 20 it is 6 + 9 + 19 + 1 = 35 bytes.
				offset += (int)is.read() * 256 + (int)is.read() - 1;
			}
			offset++;
			is.skip(offset);
			// 地图横向块数
			int mapWidthUnits = (int)is.read();
			// 地图纵向块数
			int mapHeightUnits = (int)is.read();
			bonus = (int)is.read() * 65536 + (int)is.read() * 256 + (int)is.read();
			byte lastBlock = (byte)is.read();
			buffer = new byte[(int)is.read()];
			is.read(buffer);
			for (int k = 0; k < buffer.length; ++k)
			{
				// A level byte of 255 reads as -1. In that case no tile is replaced and
				// cursorFrame takes lastBlock.
				if (buffer[k] == (lastBlock & 0x7f) && cursorFrame != -1)
				{
					buffer[k] = (byte)(cursorFrame & 0x7f);
					
				}
			}
			
			if (cursorFrame == -1)
			{
				cursorFrame = lastBlock;
			}
			is.read();
			is.read();
			// low two bits: row orientation, bit 2: mirror the row halves
			int orientation = (int)is.read();
			int topTile = boundTop / 24;
			int leftTile = boundLeft / 24;
			int bottomTile = boundBottom / 24;
			int rightTile = boundRight / 24;
			// Bounds are inclusive: left tile 2 and right tile 11 give a width of 10.
			mapWidth = (short)(rightTile - leftTile + 1);
			mapHeight = (short)(bottomTile - topTile + 1);
			this.map = new byte[mapWidth * mapHeight];
			int rowLength = 0;
			int rowCount = 0;
			if ((orientation & 0x3) == 1 || (orientation & 0x3) == 2)
			{
				rowCount = mapWidthUnits;
				rowLength = mapHeightUnits;
			}
			else
			{
				rowLength = mapWidthUnits;
				rowCount = mapHeightUnits;
			}
			byte[] array = new byte[rowLength];
			
			// Every stored line is read so the stream stays in step, but only lines inside the
			// bounds are copied. Orientation 3 mirrors rows. Orientation 1 treats lines as columns
			// with cells reversed. Orientation 2 takes lines as columns in reverse order.
			for (int row = 0; row < rowCount; ++row)
			{
				is.read(array);
				// In the right half, a cell holding 127 copies its mirror cell from the left half.
				if ((orientation & 0x4) > 0)
				{
					for (int cell = 0; cell < rowLength / 2; ++cell)
					{
						if ((array[rowLength - 1 - cell] & 0xff) == 127)
						{
							
							array[rowLength - 1 - cell] = array[cell];
						}
					}
				}
				if ((orientation & 0x3) == 0 && row >= topTile && row <= bottomTile)
				{
					for (int cell = leftTile; cell <= rightTile; ++cell)
					{
						
						this.map[cell - leftTile + (row - topTile) * mapWidth] = array[cell];
					}
				}
				if ((orientation & 0x3) == 3 && row >= topTile && row <= bottomTile)
				{
					for (int cell = leftTile; cell <= rightTile; ++cell)
					{
						this.map[cell - leftTile + (row - topTile) * mapWidth] = array[rowLength - 1 - cell];
					}
				}
				if ((orientation & 0x3) == 1 && row >= leftTile && row <= rightTile)
				{
					for (int cell = topTile; cell <= bottomTile; ++cell)
					{
						
						this.map[row - leftTile + (cell - topTile) * mapWidth] = array[rowLength - 1 - cell];
					}
				}
				if ((orientation & 0x3) == 2 && rowCount - 1 - row >= leftTile && rowCount - 1 - row <= rightTile)
				{
					for (int cell = topTile; cell <= bottomTile; ++cell)
					{
						
						this.map[rowCount - 1 - row - leftTile + (cell - topTile) * mapWidth] = array[cell];
					}
				}
			}
			is.close();
			System.gc();

			loadTexts();
		}
		catch (Exception ex)
		{
		}
		
		// These are set even when loading throws.
		cursorWidth = 26;
		cursorHeight = 52;
		bodyX = 2;
		bodyY = 26;
		bodyWidth = 22;
		bodyHeight = 22;
		hitRadius = 12;

	}
	
}
