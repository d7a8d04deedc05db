import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public class BattleCanvas
    extends GameCanvas
    implements Runnable {

    public static Display display;
    public static BattleCanvas instance;
    public short facing2; // 当前语言索引
    public short lastFacing;
    public int checksum;

    public static int CELL_SIZE = 48;
    public boolean running = true;
    public static String[] messages = new String[360]; // 文本表
    public static int dataLength;
    public static int loadSpeed; // 当前语言加载速度
    public static Image sheetImage; // 图块原图
    public static Image[] glyphImages; // 切割后的图块

    public static short cameraX;
    public static short cameraY; //视窗(屏幕)坐标
    public static short mapHeight;
    public static short mapWidth; //地图宽高

    public byte[] map;
    public static int anchorX;
    public static int anchorY;
    public static int boundLeft;
    public static int boundRight;
    public static int boundTop;
    public static int boundBottom;
    public boolean needRedraw;

    public byte[][] entries = new byte[100][];
    public static short entryCount;
    public static short[] sequenceFlags;
    public static Image[] extraImages = new Image[2];
    public static String statusText;

    public int[] attackBase = new int[2];
    public int[] defenseBase = new int[2];
    public int[] agilityStats = new int[2];
    public int[] accumulatedGold = new int[2];
    public static boolean bonusActive;
    public static boolean bonusPending;
    public static int savedIndex;
    public static Image bufferImage;
    public byte[] buffer; // 可通行的图块编号
    public static byte cursorFrame;
    public static short phase = 1;
    public static int currentPlayer;

    public int[] maxHp = new int[2];
    public int[] hp = new int[2];
    public int[] maxMp = new int[2];
    public int[] mp = new int[2];
    public int[] levels = new int[2];
    public int[] exp = new int[2];
    public int[] expBonus = new int[2];
    public static int gold;
    public short[] storyFlags = new short[50];
    public short[][] equipSlots = new short[2][4];
    public short[] statusEffects = new short[2];
    public short[] itemCounts = new short[3];
    public static short cursorIndex;
    public int[] equipAttack = new int[2];
    public int[] equipDefense = new int[2];
    public int[] equipMagic = new int[2];
    public static int attackTitleBonus;
    public static int bonusDef;
    public static int frameIndex;
    public byte[] settings = new byte[16];

    public static short spellMinor = 0;
    public static short spellLight = 1;
    public static short spellStrong = 2;
    public static short spellHeavy = 3;
    public static short supportTop = 4;
    public static short spellGrand = 5;
    public static short spellUltimate = 6;
    public static short supportLow = 7;
    public static short supportLowAlt = 8;
    public static short strikeLight = 9;
    public static short strikeNormal = 10;
    public static short supportMid = 11;
    public static short supportMidAlt = 12;
    public static short supportHigh = 13;
    public static short supportHighAlt = 14;
    public static short strikeFull = 15;
    public static short strikeHeavy = 16;

    public static int posX;
    public static int posY;
    public static short facing;
    public static short stepSize = 8;
    public static short animFrame;
    public static short SprWidth;
    public static short SprHeight;
    public static short bodyX;
    public static short bodyY;
    public static short bodyWidth;
    public static short bodyHeight;
    public static boolean altTurn;
    public static short stepCount;
    public static long elapsedTime;
    public static int roundScore;
    public static int roundTotal;

    public final void loadStrings() {
        byte[] chars = new byte[2 * 257];
        byte[] olines = new byte[1000];
        int totalChars = 0;
        int currentWidth = 0;
        boolean found = false;
        long time = System.currentTimeMillis();

        try {
            InputStream is = this.getClass().getResourceAsStream("/ojd");

            // 读取文件头
            is.read();
            is.read();
            is.read();

            // Header counts are big-endian. dataLength is a 32-bit value built from two 16-bit
            // halves.
            int nLanguageCnt = (int) is.read() * 256 + (int) is.read();
            dataLength = (int) is.read() * 256 + (int) is.read();
            dataLength *= 65536;
            dataLength += (int) is.read() * 256 + (int) is.read();

            byte[] nLanguages = new byte[nLanguageCnt];
            byte[] nEntries = new byte[nLanguageCnt];
            is.read(nLanguages);
            // The per-entry language bytes are stored as deltas and summed in place, so 3, 0, 2
            // becomes 3, 3, 5. Sums wrap at 256 because the table is bytes.
            for (int i = 1; i < nLanguageCnt; i++) {
                nLanguages[i] += nLanguages[i - 1];
            }
            is.read(nEntries);

            for (int i = 0; i < nLanguageCnt;) {
                int nTextIdx = is.read() * 256 + (int) is.read();
                totalChars += nTextIdx;
                int nLen = is.read();
                for (int j = 0; j < nLen; j++) {
                    // The chars buffer holds 257 two-byte units and an entry length is one byte,
                    // so at most 255 units (510 bytes) are read. olines needs at most 255 * 3
                    // bytes plus the terminator, i.e. 766 of its 1000.
                    is.read(chars, 0, ((int) nEntries[i + j] & 0xff) * 2);
                    int nOLineLen = 0;
                    for (int l = 0; l < ((int) nEntries[i + j] & 0xff); l++) {
                        // checksum sums the raw bytes before the XOR below, over every entry read,
                        // not only the selected language.
                        currentWidth += ((int) chars[2 * l] & 0xff)
                            + ((int) chars[2 * l + 1] & 0xff);
                        chars[2 * l] ^= 12;
                        chars[2 * l + 1] ^= 133;
                        // Each unit is low byte then high byte. A zero high byte gives one output
                        // byte; otherwise the unit is written as a three-byte UTF-8 sequence.
                        if (chars[2 * l + 1] == 0) {
                            olines[nOLineLen++] = chars[2 * l];
                        } else {
                            olines[nOLineLen++] = (byte) (0xe0
                                                          | (int) chars[2 * l + 1] >> 4 & 0xf);
                            olines[nOLineLen++] = (byte) (0x80
                                                          | (int) chars[2 * l + 1] << 2 & 0x3c
                                                          | (int) chars[2 * l] >> 6 & 0x3);
                            olines[nOLineLen++] = (byte) (0x80
                                                          | (int) chars[2 * l] & 0x3f);
                        }
                    }
                    olines[nOLineLen] = 0;

                    // Entries of the selected language are taken to be contiguous. After the first
                    // match, the next non-matching entry ends the read.
                    if (((int) nLanguages[i + j] & 0xff) == facing2) {
                        // nTextIdx + j must stay below 360. A larger index throws, the catch
                        // swallows it, and loading stops with the remaining slots untouched.
                        messages[nTextIdx + j] = new String(olines, 0,
                            nOLineLen, "UTF-8");
                        found = true;
                    } else if (found) {
                        // This early return also skips the loadSpeed and checksum updates at the
                        // end of the method.
                        is.close();
                        return;
                    } else if (((int) nLanguages[i + j] & 0xf0) == 0xf0) {
                        continue;
                    } else {
                        messages[nTextIdx + j] = null;
                        continue;
                    }
                }

                i += nLen;
            }

            is.close();
        } catch (Exception e) {
        }

        if (facing2 == 240) {
            // totalChars is the sum of the block start indices read above.
            loadSpeed = (int) (System.currentTimeMillis() - time) * 1000
                / totalChars;
        }

        checksum = currentWidth;
    }

    public static final void loadTileImages() {
        sheetImage = ImageLoader.loadImage(6, 1);

        // The tile count is columns times rows of 24-pixel cells, rounded up. A 100 x 50 sheet
        // gives 5 * 3 = 15 tiles.
        int nAllCnt = ( (sheetImage.getWidth() + 23)
                       / 24)
            * (
                (sheetImage.getHeight() + 23)
                / 24);
        glyphImages = new Image[nAllCnt];
        for (int i = 0; i < nAllCnt; i++) {
            glyphImages[i] = Image.createImage(sheetImage, i % (
                (sheetImage
                 .getWidth() + 23) / 24)
                                               * 24,
                                               i / (
                                                   (sheetImage
                                                    .getWidth() + 23) / 24)
                                               * 24,
                                               24, 24,
                                               Sprite.TRANS_NONE);
            try {
                // Tiles 50 to 58 are replaced by separate images. If loading one fails, the tile
                // cut from the sheet is kept.
                if (i == 50) {
                    glyphImages[i] = Image.createImage("/0.png");
                }
                if (i == 50 + 1) {
                    glyphImages[i] = Image.createImage("/1.png");
                }
                if (i == 50 + 2) {
                    glyphImages[i] = Image.createImage("/2.png");
                }
                if (i == 50 + 3) {
                    glyphImages[i] = Image.createImage("/3.png");
                }
                if (i == 50 + 4) {
                    glyphImages[i] = Image.createImage("/4.png");
                }
                if (i == 50 + 5) {
                    glyphImages[i] = Image.createImage("/5.png");
                }
                if (i == 50 + 6) {
                    glyphImages[i] = Image.createImage("/6.png");
                }
                if (i == 50 + 7) {
                    glyphImages[i] = Image.createImage("/7.png");
                }
                if (i == 50 + 8) {
                    glyphImages[i] = Image.createImage("/8.png");
                }

            } catch (Exception ex) {
            }

        } //for nAllCnt
        // Only the cut tiles are kept after this.
        sheetImage = null;
    }

    public final void selectLevel(int menuInit, int nLevel) {
        facing2 = (short) nLevel;
        lastFacing = (short) menuInit;

        loadLevel( (short) nLevel);
        flushAll();
        // The position is taken from the anchor only after loadLevel and flushAll have run.
        posX = (short) anchorX; //设置坐标
        posY = (short) anchorY;
    }

    // 可移动判定
    public final boolean isWalkable(int x, int y) {
        // boundRight and boundBottom are the origins of the last tile, so the walkable area
        // extends 24 pixels past them.
        if (x < boundLeft || x >= boundRight + 24
            || y < boundTop ||
            y >= boundBottom + 24) {
            return false;
        }

        // The map is row-major in 24-pixel tiles. For example, x = boundLeft + 50 falls in column
        // 2.
        byte nTile = map[mapWidth * ( (y - boundTop) / 24) +
                         ( (x - boundLeft) / 24)];
        // Only the low 7 bits identify a tile. The value 127 is replaced by cursorFrame before the
        // passable list in buffer is checked.
        if ( (nTile & 127) == 127) {
            nTile = cursorFrame;
        }

        for (short j = 0; j < buffer.length; j++) {
            if ( (nTile & 127) == (buffer[j] & 127)) {
                return true;
            }
        }

        return false;
    }

    // 移动镜头使矩形留在屏幕内
    public final boolean scrollToFit(int dirtyRectX, int dirtyRectY, int dirtyRectW,
            int dirtyRectH) {
        boolean bDrawMap = false;

        short newPosX = cameraX;
        short newPosY = cameraY;

        // The camera moves one pixel per iteration until the rectangle sits at least 48 pixels
        // from each screen edge or the camera reaches the map limits. It returns whether the
        // camera moved.
        while (dirtyRectX - newPosX < 48
               && newPosX > boundLeft) {
            newPosX--;
            bDrawMap = true;
        }

        while (dirtyRectX - newPosX >
               getWidth() - 48 -
               dirtyRectW
               && newPosX < boundRight
               - getWidth() + 24) {
            newPosX++;
            bDrawMap = true;
        }

        while (dirtyRectY - newPosY < 48
               && newPosY > boundTop) {
            newPosY--;
            bDrawMap = true;
        }

        while (dirtyRectY - newPosY >
               getHeight() - 48 -
               dirtyRectH
               && newPosY < boundBottom -
               getHeight() + 24) {
            newPosY++;
            bDrawMap = true;
        }

        cameraX = newPosX;
        cameraY = newPosY;

        return bDrawMap;
    }

    // 按等级重置两名角色的属性
    public final void resetStats() {
        for (int i = 0; i < 2; i++) {
            // settings[0] == 1 selects the second formula set. At level 10, player 1 gets 12 * 10
            // + 12 + 26 = 158 maxHp, versus 6 * 10 + 9 = 69 otherwise.
            if (settings[0] == 1) {
                maxHp[i] = hp[i] = (8 + 4 * i) * levels[i] + 12 + 26 * i;
                maxMp[i] = mp[i] = (6 + 2 * i) * levels[i] + 4 + 8 * i;
            } else {
                maxHp[i] = hp[i] = (8 - 2 * i) * levels[i] + 12 - 3 * i;
                maxMp[i] = mp[i] = (6 - 2 * i) * levels[i] + 4;
            }
            expBonus[i] = 0;
            exp[i] = 0;
            // Only slots 0 to 2 are cleared. Slot 3 keeps its value.
            equipSlots[i][0] = -1;
            equipSlots[i][1] = -1;
            equipSlots[i][2] = -1;
            equipDefense[i] = 0;
            equipAttack[i] = 0;
            equipMagic[i] = 0;
            statusEffects[i] = 0;
            attackTitleBonus = 0;
            bonusDef = 0;
            frameIndex = 0;
            bonusActive = false;
            bonusPending = false;
        }
        for (int i = 0; i < 3; i++) {
            itemCounts[i] = 0;
        }
        cursorIndex = 0;
        for (int i = 0; i < storyFlags.length; i++) {
            storyFlags[i] = 0;
        }
        gold = 0;
        phase = 1;
        // This flag is set after the clear loop above; reversing the order would wipe it.
        storyFlags[15] = 1;
        roundScore = 0;
        elapsedTime = 0L;
        roundTotal = 0;
        // levels is not reset here, so all derived stats come from the current levels.
        for (int i = 0; i < 2; i++) {
            if (settings[0] == 1) {
                attackBase[i] = (5 + 3 * i) * levels[i] + 2 * i + 5;
                defenseBase[i] = 5 * levels[i] + 5 * i;
                agilityStats[i] = (5 + i) * levels[i] + 4 * i;
                accumulatedGold[i] = (5 + 5 * i) * levels[i];
            } else {
                attackBase[i] = (5 - i) * levels[i] + i + 5;
                defenseBase[i] = (5 - 3 * i) * levels[i] + 2 * i;
                agilityStats[i] = (5 - 2 * i) * levels[i] + 3 * i;
                accumulatedGold[i] = (5 - 2 * i) * levels[i] + 3 * i;
            }
        }
    }

    // 方向键移动: facing 0下 1左 2右 3上
    public final byte handleMoveKey(int keyCode) {
        if (keyCode != -5 && keyCode != -6 && keyCode != -7) {
            int gameAction = getGameAction(keyCode);
            if (Canvas.UP == gameAction) {
                facing = 3;
            } else if (Canvas.DOWN == gameAction) {
                facing = 0;
            } else if (Canvas.LEFT == gameAction) {
                facing = 1;
            } else {
                if (Canvas.RIGHT != gameAction) {
                    return 2;
                }
                facing = 2;
            }
            // The frame toggles on every direction key, even when the step is blocked.
            animFrame = (short) (1 - animFrame);
            byte result = 0;
            // Result is 2 for a move attempt that no entry blocks, and 0 when an entry blocks the
            // step. Non-movement keys also return 2.
            if (!hitsEntry(facing, posX, posY, 18)) {
                result |= 2;
                if (tryMove(facing)) {
                    stepCount++;
                    // The encounter check runs before the regeneration check. After the reset to
                    // 0, 0 % 10 == 0 also triggers regeneration on that step.
                    if (stepCount >= 32) {
                        startEncounter();
                        stepCount = 0;
                    }
                    // 每10步恢复少量HP/MP
                    if (stepCount % 10 == 0) {
                        for (int i = 0; i < 2; i++) {
                            // The gain is integer division, so a maxHp below 100 or a maxMp below
                            // 200 regains nothing. For example, maxHp 158 gives +1.
                            hp[i] += maxHp[i] / 100;
                            if (hp[i] > maxHp[i]) {
                                hp[i] = maxHp[i];
                            }
                            mp[i] += maxMp[i] / 200;
                            if (mp[i] > maxMp[i]) {
                                mp[i] = maxMp[i];
                            }
                        }
                    }
                } else {
                    // When the facing direction is blocked by terrain, a side direction is tried.
                    // (facing + 2) % 4 maps down to right and left to up, and XOR 3 swaps to the
                    // opposite side.
                    int otherDir = (short) ((facing + 2) % 4);
                    if (altTurn) {
                        otherDir ^= 3;
                    }
                    if (!hitsEntry(otherDir, posX, posY, 18)) {
                        if (tryMove(otherDir)) {
                            facing = (short) otherDir;
                            stepCount++;
                            if (stepCount >= 32) {
                                startEncounter();
                                stepCount = 0;
                            }
                            if (stepCount % 10 == 0) {
                                for (int i = 0; i < 2; i++) {
                                    hp[i] += maxHp[i] / 100;
                                    if (hp[i] > maxHp[i]) {
                                        hp[i] = maxHp[i];
                                    }
                                    mp[i] += maxMp[i] / 200;
                                    if (mp[i] > maxMp[i]) {
                                        mp[i] = maxMp[i];
                                    }
                                }
                            }
                        } else {
                            // Flipping altTurn makes the next blocked press try the other side, so
                            // the sprite can work around an obstacle.
                            altTurn = !altTurn;
                        }
                    } else {
                        result = 0;
                    }
                }
                scrollToFit(posX, posY, SprWidth, SprHeight);
            }
            needRedraw = true;
            return result;
        }
        return 2;
    }

    // 检查角色中心(移动后)是否碰到某个对象
    public final boolean hitsEntry(int dir, int x, int y, int flags) {
        int[] offX = {0, -stepSize, stepSize, 0};
        int[] offY = {stepSize, 0, 0, -stepSize};
        int centerX = x + bodyX + bodyWidth / 2;
        int centerY = y + bodyY + bodyHeight / 2;
        // Flag bit 8 tests the current centre; otherwise the centre is moved one step in dir,
        // using the same offsets as tryMove.
        if ((flags & 8) == 0) {
            centerX += offX[dir];
            centerY += offY[dir];
        }
        for (short i = 0; i < entryCount; i++) {
            // The scan stops at the first entry for which updateWidget returns true, so later
            // entries are not visited.
            if (updateWidget(entries[i], centerX, centerY, flags)) {
                return true;
            }
        }
        return false;
    }

    public final void paintCursor(Graphics g) {
        Image img = getImage(-5, facing * 2 + animFrame);
        int offsetX = 0;
        // Each facing has two frames, and animFrame (0 or 1) picks between them.
        int offsetY = getKeyOffset(-5, facing * 2 + animFrame);
        int imgX = posX - cameraX;
        int imgY = posY - cameraY - 4;
        // The clip limits drawing to the sprite box and is restored to the full screen afterwards
        // so later drawing is not cut off. 0x14 is TOP | LEFT.
        g.setClip(imgX, imgY, SprWidth, SprHeight);
        g.drawImage(img, imgX + offsetX, imgY + offsetY, 0x14);
        g.setClip(0, 0, getWidth(), getHeight());
    }

    // 可移动步骤
    public final boolean tryMove(int dir) {
        int[] SOX = {0, -stepSize, stepSize, 0};
        int[] SOY = {stepSize, 0, 0, -stepSize};

        int newX = posX + SOX[dir];
        int newY = posY + SOY[dir];

        // 前进方向上需检查的两个角点
        int[] SOXX = {bodyX + 1, bodyX + 1, bodyX + bodyWidth - 1, bodyX + 1};
        int[] SOYY = {bodyY + bodyHeight - 1, bodyY + 1, bodyY + 1, bodyY + 1};
        int[] SOXX2 = {bodyX + bodyWidth - 1, bodyX + 1, bodyX + bodyWidth - 1,
            bodyX + bodyWidth - 1};
        int[] SOYY2 = {bodyY + bodyHeight - 1, bodyY + bodyHeight - 1,
            bodyY + bodyHeight - 1, bodyY + 1};

        // Two leading-edge corners, each inset by 1 pixel, are tested. Down checks the bottom-left
        // and bottom-right corners, left the left edge, right the right edge, and up the top edge.
        if (isWalkable(newX + SOXX[dir], newY + SOYY[dir])
            && isWalkable(newX + SOXX2[dir], newY + SOYY2[dir])) {
            boolean bDrawMap = false;

            // Each axis is applied separately and only while the whole sprite stays inside the
            // map. A walkable step can therefore still return false when it is clamped at the map
            // edge.
            if ( (newX >= boundLeft)
                && (newX + SprWidth
                    <= boundLeft + mapWidth * 24)) {
                if (newX != posX) {
                    posX = newX;
                    bDrawMap = true;
                }
            }

            if ( (newY >= boundTop)
                && (newY + SprHeight
                    <= boundTop + mapHeight * 24)) {
                if (newY != posY) {
                    posY = newY;
                    bDrawMap = true;
                }
            }

            return bDrawMap;
        } else {
            return false;
        }

    }

    public final int getDamage(short index) {
        int nDamege = 0;
        // sequenceFlags packs kind * 100 + level. For example, 213 is kind 2 at level 13, giving
        // getDamage 13 + 4 = 17. Kinds other than 0, 1 and 2 give 0, and results are capped at
        // 999.
        int nLevel = sequenceFlags[index] % 100;

        if (sequenceFlags[index] / 100 == 0) {
            nDamege = 5 * nLevel + 10;
        }

        if (sequenceFlags[index] / 100 == 1) {
            nDamege = 10 * nLevel + 10;
        }

        if (sequenceFlags[index] / 100 == 2) {
            nDamege = nLevel + 4;
        }
        if (nDamege >= 999) {
            nDamege = 999;
        }

        return nDamege;
    }

    public final int getCost(short index) {
        int nDamege = 0;
        int nLevel = sequenceFlags[index] % 100;

        if (sequenceFlags[index] / 100 == 0) {
            nDamege = 6 * nLevel + 4;
        }

        if (sequenceFlags[index] / 100 == 1) {
            nDamege = 12 * nLevel + 8;
        }

        if (sequenceFlags[index] / 100 == 2) {
            nDamege = nLevel + 3;
        }
        if (nDamege >= 999) {
            nDamege = 999;
        }

        return nDamege;
    }

    public final int getHitRate(short index) {
        int nDamege = 0;
        int nLevel = sequenceFlags[index] % 100;

        if (sequenceFlags[index] / 100 == 0) {
            // At level 0 this is -3, so the hit rate can be negative.
            nDamege = 4 * nLevel - 3;
        }

        if (sequenceFlags[index] / 100 == 1) {
            nDamege = 8 * nLevel - 6;
        }

        if (sequenceFlags[index] / 100 == 2) {
            nDamege = 5 * nLevel + 15;
        }
        if (nDamege >= 999) {
            nDamege = 999;
        }

        return nDamege;
    }

    public final int getEvasion(short index) {
        int nDamege = 0;
        int nLevel = sequenceFlags[index] % 100;

        if (sequenceFlags[index] / 100 == 0) {
            nDamege = 4 * nLevel;
        }

        if (sequenceFlags[index] / 100 == 1) {
            nDamege = 8 * nLevel;
        }

        if (sequenceFlags[index] / 100 == 2) {
            nDamege = 15 * nLevel + 5;
        }
        if (nDamege >= 999) {
            nDamege = 999;
        }

        return nDamege;
    }

    public final int getCritRate(short index) {
        int nCostMp = 0;
        int nLevel = sequenceFlags[index] % 100;

        if (sequenceFlags[index] / 100 == 0) {
            nCostMp = 2 * nLevel + 3;
        }

        if (sequenceFlags[index] / 100 == 1) {
            nCostMp = 5 * nLevel + 5;
        }

        if (sequenceFlags[index] / 100 == 2) {
            nCostMp = 10 * nLevel + 10;
        }
        if (nCostMp >= 999) {
            nCostMp = 999;
        }

        return nCostMp;
    }

    public final int calcDamage(short index, short N) {
        int nDamege = 0;
        int nLevel = sequenceFlags[index] % 100;

        nDamege = (attackBase[currentPlayer] + equipAttack[currentPlayer] + attackTitleBonus) / 2 -
            getHitRate(index) / 4;
        if (nDamege < 0) {
            nDamege = 0;
        }
        nDamege += 1;

        // Every branch below reassigns nDamege, so this +50 stays in the result only when N
        // matches none of them.
        if (
            (equipSlots[currentPlayer][0] == 17) && (
                equipSlots[currentPlayer][1] == 20) && (equipSlots[currentPlayer][2] == 23)) {
            nDamege += 50;
        }

        if (
            (equipSlots[currentPlayer][0] == 18) && (
                equipSlots[currentPlayer][1] == 21) && (equipSlots[currentPlayer][2] == 24)) {
            accumulatedGold[currentPlayer] += 100;
        }

        // Strike example: attack 30 + 10 + 0 = 40 against a kind-0 level-5 hit rate of 17 (17 / 4
        // = 4). strikeLight gives 24 - 4 + 1 = 21 and strikeFull gives 40 - 4 + 1 = 37.
        if (N == strikeLight) {
            nDamege = (attackBase[currentPlayer] + equipAttack[currentPlayer] + attackTitleBonus) * 6 / 10 -
                getHitRate(index) / 4;
            if (nDamege < 0) {
                nDamege = 0;
            }
            nDamege += 1;
        } else if (N == strikeNormal) {
            nDamege = (attackBase[currentPlayer] + equipAttack[currentPlayer] + attackTitleBonus) / 2 -
                getHitRate(index) / 4;
            if (nDamege < 0) {
                nDamege = 0;
            }
            nDamege += 1;
        } else if (N == strikeFull) {
            nDamege = (attackBase[currentPlayer] + equipAttack[currentPlayer] + attackTitleBonus) -
                getHitRate(index) / 4;
            if (nDamege < 0) {
                nDamege = 0;
            }
            nDamege += 1;
        } else if (N == strikeHeavy) {
            nDamege = (attackBase[currentPlayer] + equipAttack[currentPlayer] + attackTitleBonus) * 15 / 20 -
                getHitRate(index) / 4;
            if (nDamege < 0) {
                nDamege = 0;
            }
            nDamege += 1;
        } else if (N == spellMinor) {
            nDamege = 10 * (accumulatedGold[currentPlayer] + equipMagic[currentPlayer] + frameIndex) /
                getCritRate(index);
        } else if (N == spellLight) {
            nDamege = 10 * (accumulatedGold[currentPlayer] + equipMagic[currentPlayer] + frameIndex) /
                getCritRate(index);
        } else if (N == spellStrong) {
            nDamege = 80 * (accumulatedGold[currentPlayer] + equipMagic[currentPlayer] + frameIndex) /
                getCritRate(index);
        } else if (N == spellHeavy) {
            nDamege = 80 * (accumulatedGold[currentPlayer] + equipMagic[currentPlayer] + frameIndex) /
                getCritRate(index);
        } else if (N == spellGrand) {
            nDamege = 300 * (accumulatedGold[currentPlayer] + equipMagic[currentPlayer] + frameIndex) /
                getCritRate(index);
        } else if (N == spellUltimate) {
            nDamege = 500 * (accumulatedGold[currentPlayer] + equipMagic[currentPlayer] + frameIndex) /
                getCritRate(index);
        }

        if (nDamege < 0) {
            nDamege = 0;
        }

        return nDamege;
    }

    public final int getSkillCost(int saveFlags, short N) {
        // Skill ids are compared by value. They are non-final statics, so reassigning one changes
        // both this method and calcDamage. Ids not listed here cost 0.
        if (N == supportLow || N == supportLowAlt) {
            return 5;
        }
        if (N == strikeLight) {
            return 5;
        }
        if (N == spellMinor) {
            return 5;
        }
        if (N == strikeNormal) {
            return 10;
        }
        if (N == supportMid || N == supportMidAlt) {
            return 30;
        }
        if (N == spellLight) {
            return 10;
        }
        if (N == supportHigh || N == supportHighAlt) {
            return 30;
        }
        if (N == spellStrong) {
            return 10;
        }
        if (N == strikeFull) {
            return 10;
        }
        if (N == strikeHeavy) {
            return 20;
        }
        if (N == supportTop) {
            return 50;
        }
        if (N == spellHeavy) {
            return 20;
        }
        if (N == spellGrand) {
            return 500;
        }
        if (N == spellUltimate) {
            return 800;
        }

        return 0;
    }

    public final int calcDefense(short index, short N, int nPlayer) {
        int nDamege = 0;
        int nLevel = sequenceFlags[index] % 100;

        // Example: kind 0 at level 5 has cost 34, so 34 / 2 = 17. Against defense 20 + 0 + 8 = 28,
        // that gives 17 - 7 = 10, and the +1 below makes 11. The -50 is applied before the clamp,
        // so the result is at least 1.
        nDamege = getCost(index) / 2
            - (defenseBase[nPlayer] + bonusDef + equipDefense[nPlayer]) / 4;
        if (
            (equipSlots[nPlayer][0] == 16) && (equipSlots[nPlayer][1] == 19) &&
            (equipSlots[nPlayer][2] == 22)) {
            nDamege -= 50;
        }
        if (nDamege < 0) {
            nDamege = 0;
        }

        nDamege += 1;

        // Kind 2 discards the value above and replaces it with the player's attack scaled by
        // getCritRate over magic.
        if (sequenceFlags[index] / 100 == 2) {
            nDamege = (attackBase[nPlayer] + equipAttack[nPlayer] + attackTitleBonus);
            if (
                (equipSlots[nPlayer][0] == 17) &&
                (equipSlots[nPlayer][1] == 20) &&
                (equipSlots[nPlayer][2] == 23)) {
                nDamege += 50;
            }

            if ( (equipSlots[nPlayer][0] == 18) &&
                (equipSlots[nPlayer][1] == 21) &&
                (equipSlots[nPlayer][2] == 24)) {
                accumulatedGold[nPlayer] += 100;
            }

            nDamege = nDamege * getCritRate(index) /
                (accumulatedGold[nPlayer] + equipMagic[nPlayer] + frameIndex);
        }
        if (nDamege < 0) {
            nDamege = 0;
        }

        return nDamege;
    }

    public final int getNextLevelExp(short index) {
        int nLevel = sequenceFlags[index] % 100;

        // Level 9 gives 81 / 3 + 9 / 3 + 2 = 32. Level 0 gives 2.
        return 1 * nLevel * nLevel / 3 + nLevel / 3 + 2;
    }

}
