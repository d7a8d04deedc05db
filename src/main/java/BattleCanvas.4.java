import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Battle and map canvas. It draws the tile map and sprite entries and runs battle actions, rewards
 * and level-ups. Most of its state is static and shared.
 */
public class BattleCanvas extends GameCanvas
    implements Runnable {

    public static Display display;

    public static BattleCanvas instance;

    public short facing2;

    public static String[] messages = new String[360];

    public static String[] itemNames = new String[50];

    public static Image[] glyphImages;

    public static short cameraX;

    public static short cameraY;

    public static short mapHeight;

    public static short mapWidth;

    public byte[] map;

    public static int boundLeft;

    public static int boundTop;

    public boolean needRedraw;

    /**
     * Count of live entries in spriteData, at most 60.
     */
    public short selectedIndex;

    // Five shorts per entry: type, id, x, y, depth
    public short[] spriteData = new short[300];

    public byte[][] events = new byte[100][];

    public Vector actionQueue = new Vector<>();

    public static short[] frameWidths;

    public static short[] frameOffsetY;

    public static Image[] icons = new Image[2];

    public static short lastValue;

    public static int cursorIndex;

    public static int scrollOffset;

    public static short battleExp;

    public static int cursor;

    public int[] attackBase = new int[2];

    public int[] defenseBase = new int[2];

    public int[] agilityStats = new int[2];

    public int[] accumulatedGold = new int[2];

    public static boolean hasSave;

    public static boolean bonusOneGranted;

    public static boolean bonusTwoGranted;

    public static int activeSlot2 = 0;

    public static byte[] flags;

    public static int battleTick;

    public static int lastCursor;

    public static int buyStartPage;

    public static int comboCount;

    public static short[] itemIds;

    public static byte cursorFrame;

    /**
     * Slots in use. The per-slot arrays hold 2, so it stays 1 or 2.
     */
    public static short columnCount = 1;

    /**
     * -1 marks a slot the turn code skips.
     */
    public int[] alive = new int[2];

    public int[] actedFlags = new int[2];

    public static int activeSlot;

    public static int activeIndex;

    public int[] maxHp = new int[2];

    public int[] currentHp = new int[2];

    public int[] maxMp = new int[2];

    public int[] currentMp = new int[2];

    public int[] levels = new int[2];

    public static int gold;

    public short[] itemCounts2 = new short[50];

    public short[] learnedCount = new short[2];

    public static int frameIndex;

    public byte[] counters = new byte[16];

    public static short KIND_STRIKE = 0;

    public static short KIND_SPELL = 1;

    public static short KIND_ARROW = 2;

    public static short KIND_BOLT = 3;

    public static short KIND_HEAL = 4;

    public static short KIND_NOVA = 5;

    public static short KIND_METEOR = 6;

    /**
     * Indices into messages for the skill names, indexed by the KIND_ values.
     */
    public static final short iconIds[] = {
        336, 337, 338, 339, 340, 341, 342, 343, 344, 345, 346, 347, 348, 349, 350, 351, 
        352
    };

    public short learnedSkills[][] = new short[2][30];

    public static int cursorX;

    public static int cursorY;

    public static boolean sleeping = false;

    public static int damageTotal;

    public final void drawImageClipped(Graphics graphics, Image image, int i, int j, 
            boolean keymap, int direction)
    {
        // direction holds a frameWidths/frameOffsetY index from bit 10 up and a two-bit mode in
        // bits 8-9. For example, 0x500 gives index 1 and mode 1.
        int index = direction >> 10;
        int mode = direction >> 8 & 3;
        if(image == null)
            return;
        int k = image.getWidth();
        int drawW;
        // Either uses the leading frameWidths columns, or, when the image is at least two pixels
        // wider, takes the rest of it shifted left so that part lands at i.
        if(keymap || k - frameWidths[index] < 2)
        {
            drawW = frameWidths[index];
            k = i;
        } else
        {
            drawW = k - frameWidths[index];
            k = i - frameWidths[index];
        }
        // Below the frameOffsetY band the image is drawn raised by that offset. Mode bit 1 fills
        // the top band with the same raised copy, and mode bit 2 fills it with an unshifted one.
        // Anchor 20 is TOP | LEFT.
        graphics.setClip(i, j + frameOffsetY[index], drawW, getHeight());
        graphics.drawImage(image, k, j - frameOffsetY[index], 20);
        if((mode & 1) > 0)
        {
            graphics.setClip(i, j, drawW, frameOffsetY[index]);
            graphics.drawImage(image, k, j - frameOffsetY[index], 20);
        }
        if((mode & 2) > 0)
        {
            graphics.setClip(i, j, drawW, frameOffsetY[index]);
            graphics.drawImage(image, k, j, 20);
        }
        // Restore the full-screen clip so later drawing is not cut.
        graphics.setClip(0, 0, getWidth(), getHeight());
    }

    public final void drawSpriteEntries(Graphics graphics, int layer, boolean inverse)
    {
        for(int i = 0; i < selectedIndex; i++)
        {
            int offset = i * 5;
            // Since > binds tighter than ^, this is inverse ^ (depth > layer). A normal pass draws
            // entries with depth at or below layer, and an inverse pass draws only those above it.
            if(inverse ^ spriteData[offset + 4] > layer)
                continue;
            String label = "";
            int labelW = 24;
            int labelH = 24;
            // Cull box sizes are 24x24 by default, 26x53 for type -4, and 48x48 for type -11 ids
            // below 10. Other type -11 ids index messages and use the text's size.
            int entryType = spriteData[offset + 0];
            if(entryType == -4)
            {
                labelW = 26;
                labelH = 53;
            }
            if(entryType == -11)
                if(spriteData[offset + 1] < 10)
                {
                    labelW = 48;
                    labelH = 48;
                } else
                {
                    label = messages[spriteData[offset + 1]];
                    labelW = Fonts.font.stringWidth(label);
                    labelH = Fonts.font.getHeight();
                }
            // Skip entries outside the visible area
            if(spriteData[offset + 2] <= cameraX - labelW || spriteData[offset + 2] >= cameraX + getWidth() || spriteData[offset + 3] <= cameraY - labelH || spriteData[offset + 3] >= cameraY + getHeight())
                continue;
            if(entryType == -11)
            {
                if(spriteData[offset + 1] >= 10)
                {
                    graphics.setFont(Fonts.font);
                    drawOutlinedText(graphics, label, spriteData[offset + 2] - cameraX, spriteData[offset + 3] - cameraY, 20);
                }
                // Type -11 entries never draw an image, and ids below 10 draw nothing at all.
                continue;
            }
            if(spriteData[offset + 1] > 31 && entryType == -4)
            {
                getImage(entryType, spriteData[offset + 1] - 32);
                graphics.setClip(0, 0, getWidth(), getHeight());
                continue;
            }
            Image image = getImage(entryType, spriteData[offset + 1]);
            int entryX = 0;
            short entryY = (short)getKeyOffset(entryType, spriteData[offset + 1]);
            // Clipping to the cull box shows only the image's top-left labelW by labelH area. Type
            // -8 is drawn mirrored (transform 2).
            graphics.setClip(spriteData[offset + 2] - cameraX, spriteData[offset + 3] - cameraY, labelW, labelH);
            if(null != image)
                if(entryType == -8)
                    graphics.drawRegion(image, 0, 0, labelW, labelH, 2, spriteData[offset + 2] - cameraX - entryX, spriteData[offset + 3] - cameraY + entryY, 20);
                else
                    graphics.drawImage(image, spriteData[offset + 2] - cameraX - entryX, spriteData[offset + 3] - cameraY + entryY, 20);
            graphics.setClip(0, 0, getWidth(), getHeight());
        }

    }

    public final void drawTileMap(Graphics graphics, int blockW, int blockH, int viewX, 
            int viewY, int viewW, int viewH)
    {
        DirectGraphics directgraphics = DirectUtils.getDirectGraphics(graphics);
        int firstCol = viewX / blockW;
        // The extra 23 pixels add one spare column or row. For example, viewX 0, viewW 176 and
        // blockW 24 give columns 0 through 8.
        int lastCol = (viewX + (viewW - 1) + 23) / blockW;
        int firstRow = viewY / blockH;
        int lastRow = (viewY + (viewH - 1) + 23) / blockH;
        // Starts one block to the left because destX is advanced before each cell is drawn.
        int destX = (firstCol * blockW - (cameraX - boundLeft)) - blockW;
        int destY = firstRow * blockH - (cameraY - boundTop);
        // Tile values that get the cursor-frame tile drawn beneath them
        byte segment[] = {
            127, 50, 51, 52, 53, 54, 55, 56, 57, 58
        };
        for(int row = firstRow; row <= lastRow; row++)
        {
            for(int col = firstCol; col <= lastCol; col++)
            {
                byte mapValue;
                // Cells outside the map use the fixed value 43 instead of reading map.
                if(col >= mapWidth || row >= mapHeight || col < 0 || row < 0)
                {
                    mapValue = 43;
                } else
                {
                    int j1 = row * mapWidth + col;
                    mapValue = map[j1];
                }
                Image image = null;
                destX += blockW;
                // For tile values listed in segment, the cursorFrame tile is drawn first so the
                // cell's tile lands on top. Bit 7 of either value flips its tile horizontally.
                for(int i2 = 0; i2 < segment.length; i2++)
                {
                    if(segment[i2] != (mapValue & 0x7f) || (cursorFrame & 0x7f) >= glyphImages.length)
                        continue;
                    image = glyphImages[cursorFrame & 0x7f];
                    if((cursorFrame & 0x80) != 0)
                        directgraphics.drawImage(image, destX, destY, 20, com.nokia.mid.ui.DirectGraphics.FLIP_HORIZONTAL);
                    else
                        graphics.drawImage(image, destX, destY, 20);
                    break;
                }

                if((mapValue & 0x7f) < glyphImages.length)
                    image = glyphImages[mapValue & 0x7f];
                else
                    image = null;
                if(null != image)
                    if((mapValue & 0x80) != 0)
                        directgraphics.drawImage(image, destX, destY, 20, com.nokia.mid.ui.DirectGraphics.FLIP_HORIZONTAL);
                    else
                        graphics.drawImage(image, destX, destY, 20);
            }

            destY += blockH;
            destX = (firstCol * blockW - (cameraX - boundLeft)) - blockW;
        }

    }

    /**
     * Builds a sprite entry from buf. The 2 bit of buf[5] must be set, and a high nibble of 0xF in
     * buf[3] skips the entry. The top two bits of buf[6] pick the type (01 gives -4, 10 gives -8,
     * 00 gives 127, 11 keeps -11), and its low six bits give the id. With remove false, the first
     * entry matching type, id, x and y is deleted. With remove true, an entry is appended with no
     * bounds check, so at most 60 entries (300 / 5) may exist.
     */
    public final void updateSpriteEntry(byte buf[], boolean remove)
    {
        if((buf[5] & 2) == 0)
            return;
        if((buf[3] & 0xf0) == 240)
            return;
        int type = -11;
        int baseShift = 0;
        int textOffset = -128;
        int yOffset = 0;
        if((buf[6] & 0xc0) == 64)
        {
            type = -4;
            yOffset = 24;
            textOffset = 24;
        } else
        if((buf[6] & 0xc0) == 128)
        {
            type = -8;
            yOffset = 0;
            textOffset = 24;
        } else
        if((buf[6] & 0xc0) == 0)
        {
            type = 127;
            yOffset = 0;
            textOffset = 24;
        }
        byte param = (byte)(buf[6] & 0xffffff3f);
        if(param > 31 && type == -4)
            textOffset = -24;
        if(!remove)
        {
            int i = 0;
            do
            {
                if(i >= selectedIndex)
                    break;
                int j = i * 5;
                if(spriteData[j + 0] != -1 && spriteData[j + 0] == type && spriteData[j + 1] == param && spriteData[j + 2] == buf[10] * 24 && spriteData[j + 3] == buf[9] * 24 - yOffset)
                {
                    selectedIndex--;
                    break;
                }
                i++;
            } while(true);
            // Shift the following entries down over the removed one
            while(i < selectedIndex) 
            {
                int dst = i * 5;
                int src = (i + 1) * 5;
                spriteData[dst + 0] = spriteData[src + 0];
                spriteData[dst + 1] = spriteData[src + 1];
                spriteData[dst + 2] = spriteData[src + 2];
                spriteData[dst + 3] = spriteData[src + 3];
                spriteData[dst + 4] = spriteData[src + 4];
                i++;
            }
        } else
        {
            int j = selectedIndex * 5;
            spriteData[j + 0] = (short)type;
            spriteData[j + 1] = (short)param;
            spriteData[j + 2] = (short)(buf[10] * 24);
            spriteData[j + 3] = (short)(buf[9] * 24 - yOffset);
            // Depth is the row times 24 plus textOffset. For example, buf[9] = 3 on a type -4
            // entry gives y 72 - 24 = 48 and depth 72 + 24 = 96. An id above 31 lowers the depth
            // to 48.
            spriteData[j + 4] = (short)(buf[9] * 24 + textOffset);
            selectedIndex++;
        }
        needRedraw = true;
    }

    public final void advanceTurn(byte buf[])
    {
        int i;
        // Finds the first slot that is not -1 and has bit 0 of actedFlags clear. If there is none,
        // every living slot has acted.
        for(i = 0; i < columnCount && (alive[i] == -1 || (actedFlags[i] & 1) != 0); i++);
        if(i == columnCount)
        {
            activeSlot2 = 0;
            buf[7] = 2;
        } else
        {
            buf[7] = 1;
            nextActivePlayer();
        }
    }

    /**
     * Advances at least once before testing, so the current slot comes back only after a full
     * wrap. Loops forever if every slot in use holds -1, so callers need one living slot.
     */
    public final void nextActivePlayer()
    {
        do
            if(++activeSlot >= columnCount)
                activeSlot = 0;
        while(alive[activeSlot] == -1);
    }

    public final int countAlivePlayers()
    {
        int c = 0;
        for(int i = 0; i < columnCount; i++)
            if(alive[i] != -1)
                c++;

        return c;
    }

    /**
     * Adds the amount to the active unit's HP, clamped to the missing HP, and returns it with bit
     * 15 set. For example, max 100, current 90 and amount 25 adds 10 and returns 10 | 0x8000,
     * which reads -32758 as a short. Negative amounts are not clamped.
     */
    public final short drainHp(int amount)
    {
        lastValue = (short)amount;
        if(lastValue > maxHp[activeIndex] - currentHp[activeIndex])
            lastValue = (short)(maxHp[activeIndex] - currentHp[activeIndex]);
        currentHp[activeIndex] += lastValue;
        lastValue |= 0x8000;
        return lastValue;
    }

    public final boolean handleBattleAction(byte action[])
    {
        if(action[4] == 2)
        {
            if((action[5] & 1) != 0)
            {
                if(action[0] != -1)
                {
                    byte linked[] = findEntry(action[0]);
                    if(null != linked)
                        addUnit(linked);
                }
                if((action[5] & 0x20) != 0)
                    addUnit(action);
                // Only when facing2 is 2 and the cursor sits at (96, 432), consumes two each of
                // items 5, 8, 10, 11, 13 and 14, sets counters[0] and puts slot 1 at level 2.
                if(itemCounts2[5] >= 2 && itemCounts2[8] >= 2 && itemCounts2[10] >= 2 && itemCounts2[11] >= 2 && itemCounts2[13] >= 2 && itemCounts2[14] >= 2 && facing2 == 2 && cursorX == 96 && cursorY == 432)
                {
                    itemCounts2[5] -= 2;
                    itemCounts2[8] -= 2;
                    itemCounts2[10] -= 2;
                    itemCounts2[11] -= 2;
                    itemCounts2[13] -= 2;
                    itemCounts2[14] -= 2;
                    counters[0] = 1;
                    levels[1] = 2;
                }
                // sleeping makes this stat rebuild run once. For example, slot 1 at level 2 gets
                // 62 HP, 28 MP, attack 23, defense 15, agility 16 and accumulatedGold 20, with HP
                // and MP refilled.
                if(counters[0] == 1 && !sleeping)
                {
                    for(int i = 0; i < 2; i++)
                    {
                        maxHp[i] = currentHp[i] = (8 + i * 4) * levels[i] + 12 + i * 26;
                        maxMp[i] = currentMp[i] = (6 + i * 2) * levels[i] + 4 + i * 8;
                        attackBase[i] = (5 + i * 3) * levels[i] + i * 2 + 5;
                        defenseBase[i] = 5 * levels[i] + i * 5;
                        agilityStats[i] = (5 + i) * levels[i] + i * 4;
                        accumulatedGold[i] = (5 + i * 5) * levels[i];
                    }

                    sleeping = true;
                }
                action[5] &= 0xffffffef;
                return true;
            }
            // Without bit 0, the call is only counted in action[12], a byte that wraps after 127.
            action[12]++;
            return false;
        }
        if(action[4] == 8)
        {
            if((action[5] & 1) != 0)
            {
                short soundType;
                if(cursorIndex == 255)
                    soundType = 255;
                else
                    soundType = action[11 + cursorIndex * 2 + 2];
                if(action[1] != -1)
                {
                    byte linked[] = findEntry(action[1]);
                    if(checkTrigger(soundType, linked))
                    {
                        // Clearing action[1] keeps the linked entry from triggering again.
                        action[1] = -1;
                        needRedraw = true;
                        return true;
                    }
                    action[5] &= 0xfffffffe;
                    if(linked != null && linked[4] == 15)
                        if(cursor == 1)
                        {
                            lastCursor = cursorIndex;
                            comboCount = scrollOffset;
                            buildSellMenu(action, linked);
                        } else
                        {
                            battleTick = cursorIndex;
                            buyStartPage = scrollOffset;
                            buildMenu(action, linked);
                        }
                    return false;
                }
                return true;
            }
            return false;
        }
        if(action[4] == 3)
            if((action[5] & 1) != 0)
            {
                action[5] &= 0xffffffef;
                // Drops the icon and collects garbage before the result strings and packets are
                // built.
                icons[0] = null;
                System.gc();
                Object var = null;
                if(0 == cursorIndex)
                {
                    String s = "\u6218\u6597\u80DC\u5229\u3002";
                    damageTotal++;
                    // Rewards are only handed out on a 40% roll
                    if(System.currentTimeMillis() % 100L < 40L)
                    {
                        if(action[13] != 0 || (action[14] & 7) != 0)
                            s = s + "\u5F97\u5230 ";
                        if(action[13] != 0)
                        {
                            // action[13] is read unsigned and scaled by 10, so -56 gives 2000 G.
                            // Gold is capped at 99999 (0x1869f).
                            s = s + (action[13] & 0xff) * 10 + " G";
                            gold += (action[13] & 0xff) * 10;
                            if(gold > 0x1869f)
                                gold = 0x1869f;
                            s = s + "\uFF0C";
                        }
                        // The low three bits of action[14] give up to 7 rewards. Each is an item
                        // index followed by a count.
                        for(int ii = 0; ii < (action[14] & 7); ii++)
                        {
                            s = s + action[14 + ii * 2 + 2] + " \u4E2A" + selectLinePart(messages[itemIds[action[14 + ii * 2 + 1]]], 1);
                            s = s + "\uFF0C";
                            itemCounts2[action[14 + ii * 2 + 1]] += action[14 + ii * 2 + 2];
                        }

                    }
                    // Both slots receive battleExp whichever slot is active. Slot 1 is only
                    // credited when two slots are in use.
                    int increments[] = new int[2];
                    increments[activeSlot] = battleExp;
                    increments[1 - activeSlot] = battleExp;
                    s = s + gainExperience(increments[0], 0);
                    if(columnCount > 1)
                    {
                        s = s + "\uFF0C";
                        s = s + gainExperience(increments[1], 1);
                    }
                    // Each unlock clears hasSave, so at most one runs per call, and level 30 adds
                    // two skills at once. learnedSkills holds 30 per slot.
                    if(counters[0] == 1 && levels[1] == 6 && hasSave)
                    {
                        learnedSkills[1][learnedCount[1]++] = KIND_STRIKE;
                        s = s + ",\u5B66\u4F1A" + selectLinePart(messages[iconIds[KIND_STRIKE]], 1);
                        hasSave = false;
                    }
                    if(counters[0] == 1 && levels[1] == 12 && hasSave)
                    {
                        learnedSkills[1][learnedCount[1]++] = KIND_SPELL;
                        s = s + ",\u5B66\u4F1A" + selectLinePart(messages[iconIds[KIND_SPELL]], 1);
                        hasSave = false;
                    }
                    if(counters[0] == 1 && levels[1] == 20 && hasSave)
                    {
                        learnedSkills[1][learnedCount[1]++] = KIND_ARROW;
                        s = s + ",\u5B66\u4F1A" + selectLinePart(messages[iconIds[KIND_ARROW]], 1);
                        hasSave = false;
                    }
                    if(counters[0] == 1 && levels[1] == 30 && hasSave)
                    {
                        learnedSkills[1][learnedCount[1]++] = KIND_HEAL;
                        learnedSkills[1][learnedCount[1]++] = KIND_BOLT;
                        s = s + ",\u5B66\u4F1A" + selectLinePart(messages[iconIds[KIND_HEAL]], 1);
                        s = s + "\u548C" + selectLinePart(messages[iconIds[KIND_BOLT]], 1);
                        hasSave = false;
                    }
                    if(accumulatedGold[1] + frameIndex >= 500 && counters[0] == 1 && hasSave && !bonusOneGranted)
                    {
                        learnedSkills[1][learnedCount[1]++] = KIND_NOVA;
                        s = s + ",\u5B66\u4F1A" + selectLinePart(messages[iconIds[KIND_NOVA]], 1);
                        hasSave = false;
                        bonusOneGranted = true;
                    }
                    if(maxMp[1] >= 800 && counters[0] == 1 && hasSave && !bonusTwoGranted)
                    {
                        learnedSkills[1][learnedCount[1]++] = KIND_METEOR;
                        s = s + ",\u5B66\u4F1A" + selectLinePart(messages[iconIds[KIND_METEOR]], 1);
                        hasSave = false;
                        bonusTwoGranted = true;
                    }
                    flags[1] |= 1;
                    if((action[5] & 0x20) != 0)
                        addUnit(action);
                    byte newEntry[] = new byte[27];
                    initPacket(newEntry, (byte)-5, (byte)2);
                    newEntry[13] = -5;
                    newEntry[14] = 0;
                    // The result text replaces messages[7] before the entry is queued.
                    messages[7] = s;
                    newEntry[15] = 1;
                    newEntry[16] = 7;
                    tryEnqueue(newEntry);
                } else
                {
                    // Any outcome other than 0 discards the pending actions.
                    actionQueue.removeAllElements();
                }
                if(1 == cursorIndex)
                {
                    ImageCache.entries[0] = null;
                    ImageCache.entries[1] = null;
                    ImageCache.entries[6] = null;
                    ImageCache.entries[7] = null;
                    ImageCache.entries[8] = null;
                    ImageCache.entries[10] = null;
                    ImageCache.entries[11] = null;
                    System.gc();
                    String s = "\u8981\u5C0F\u5FC3\uFF01\u518D\u53BB\uFF01";
                    selectLevel(0, 2);
                    // Integer halving, so 99999 becomes 49999.
                    gold /= 2;
                    for(int i = 0; i < 2; i++)
                    {
                        currentHp[i] = maxHp[i];
                        currentMp[i] = maxMp[i];
                    }

                    byte newEntry[] = new byte[27];
                    initPacket(newEntry, (byte)-5, (byte)2);
                    newEntry[13] = -4;
                    newEntry[14] = 0;
                    messages[7] = s;
                    newEntry[15] = 1;
                    newEntry[16] = 7;
                    tryEnqueue(newEntry);
                    // Returns here, skipping the shared cache release below, which this branch has
                    // already done.
                    return true;
                }
                if(2 == cursorIndex)
                {
                    String s = "\u6211\u5148\u9003\u5566\uFF0C\u732B\u5996\u4F60\u65AD\u540E\uFF01";
                    byte newEntry[] = new byte[27];
                    initPacket(newEntry, (byte)-5, (byte)2);
                    newEntry[13] = -5;
                    newEntry[14] = 0;
                    messages[7] = s;
                    newEntry[15] = 1;
                    newEntry[16] = 7;
                    tryEnqueue(newEntry);
                }
                if(0 == cursorIndex)
                {
                }
                ImageCache.entries[0] = null;
                ImageCache.entries[1] = null;
                ImageCache.entries[6] = null;
                ImageCache.entries[7] = null;
                ImageCache.entries[8] = null;
                ImageCache.entries[10] = null;
                ImageCache.entries[11] = null;
                System.gc();
                return true;
            } else
            {
                return false;
            }
        return false;
    }

}
