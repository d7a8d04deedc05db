import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Game canvas: runs scripted events and draws battles, shops, the forge and the status screens.
 */
public class BattleCanvas extends GameCanvas implements Runnable {
    public static Display display;
    public static BattleCanvas instance;
    public short entryY;
    public short entryX;
    public static int tileSize = 48;
    public static String messages[] = new String[360];
    public static String itemNames[] = new String[50];  // item name strings
    public static short mapWidth = 0;
    public boolean needRedraw = false;
    public static short colorBg = 235;
    public static short colorFg = 62;
    public static short colorAccent = 253;
    public static short colorDim = 20;
    public static short borderWidth = 4;
    public static short textIndent = 32;
    public static short lineGap = 3;
    public static short rowCount = 3;
    public static short maxAlpha = 200;
    public static short hp = 0;
    public byte[][] events = new byte[100][];
    public Vector eventList = new Vector();
    public static short[] nameIndexes;
    public static short[] frameOffsetY;
    public static Image[] icons = new Image[2];
    public static int currentItem = 0;
    /**
     * A frame counter shared by every event type; the battle code resets it when the phase
     * changes.
     */
    public static short ammo = 0;
    public static short lastValue = 0;
    public short[] cooldowns = new short[2];
    public static int cursorIndex = 0;
    public static int scrollOffset = 0;
    public static short cursor = 0;
    public short[] actionStates = new short[2];  // menu cursor row per hero
    public static short actionType = 0;
    public static int pageIndex = 0;
    public static String dialogTitle = null;
    public static String dialogText = null;
    public static int activeHero = 0;
    public static int bossHp = 0;
    public static boolean criticalHit = false;
    public int[] attackBase = new int[2];
    public int[] defenseBase = new int[2];
    public int[] agilityStats = new int[2];
    public int[] accumulatedGold = new int[2];
    public static boolean missed = false;
    public static boolean evadeFlag = false;
    public static int curX = 0;
    public static int curY = 0;
    public static int goldPrice;
    public static int activeSlot2 = 0;
    /**
     * Remaining HP of up to three enemies; 0 means defeated.
     */
    public int[] damageRolls = new int[3];
    public static short attackerSlot;
    /**
     * nextIndex and prevIndex are inverse permutations: nextIndex[prevIndex[s]] == s. Enemy j sits
     * at slot nextIndex[j].
     */
    public int[] nextIndex = {1, 2, 0};
    public int[] prevIndex = {2, 0, 1};
    public static int damageRoll = 0;
    public static short ammoCap;
    public static short gameMode;
    public static Image bgImage;
    public static Image overlayImage;
    public static short[] itemIds;     // message index of each item
    public static int[] itemPrices;    // item prices
    public static String[] heroNames = {"红魔", "猫妖"};
    public static short columnCount = 1;
    /**
     * -1 marks a hero who is down.
     */
    public int[] alive = new int[2];
    /**
     * Bit 0 marks a hero who has acted this round.
     */
    public int[] actedFlags = new int[2];
    public static int activeSlot;
    public static int activeIndex;
    public static int enemyTarget;
    public int[] maxHp = new int[2];
    public int[] currentHp = new int[2];
    public int[] maxMp = new int[2];
    public int[] currentMp = new int[2];
    public int[] levels = new int[2];
    public int[] experience = new int[2];
    public static int gold = 0;
    // Equipment keyed by hero: [hero][slot]
    public short[][] equipSlots = new short[2][4];
    public short[] itemCounts = new short[3];
    public int[] atkBonus = new int[2];
    public int[] bonusDef = new int[2];
    public int[] bonusMagic = new int[2];
    public static int attackTitleBonus;
    public static int defenseTitleBonus;
    public static int intellectTitleBonus;
    /**
     * Indexed by the low nibble of an event byte, so 16 entries cover every index.
     */
    public byte[] counters = new byte[16];
    public static short KIND_STRIKE = 0;
    public static short KIND_SPELL = 1;
    public static short KIND_ARROW = 2;
    public static short KIND_BOLT = 3;
    public static short KIND_HEAL = 4;
    public static short KIND_NOVA = 5;
    public static short KIND_METEOR = 6;
    public static short KIND_GUARD = 7;
    public static short KIND_REST = 8;
    public static short KIND_SLASH = 9;
    public static short KIND_PIERCE = 10;
    public static short KIND_CHARGE = 11;
    public static short KIND_SHIELD = 12;
    public static short KIND_BLESS = 13;
    public static short KIND_CURSE = 14;
    public static short KIND_STING = 15;
    public static short KIND_SMASH = 16;
    public static int cursorX;
    public static int cursorY;
    public static short facing;  // walking direction
    public static short hitRadius = 8;
    public static short animFrame;
    public static short cursorWidth;
    public static short cursorHeight;

    // =====================================================================
    //  Event / battle / forge rendering
    // =====================================================================
    public final boolean renderScene(Graphics g, byte[] evt) {
        // Bit 1 of evt[5] marks a finished event and bit 8 a disabled one. Both return true
        // without drawing. Otherwise the return value is true only on the call that finishes the
        // event.
        if (evt == null || (evt[5] & 1) != 0) return true;
        if ((evt[5] & 8) != 0) return true;
        // evt[1] is a parent entry, -1 for none, drawn first so this event paints over it. The
        // shop (type 8) reads evt[1] as its trader instead.
        if (evt[1] != -1 && evt[4] != 8) {
            renderScene(g, findEntry(evt[1]));
        }
        // Bit 16 of evt[5] suppresses message handling for this event.
        if ((evt[5] & 16) == 0) {
            handleMessage(evt);
        }
        boolean redraw = false;
        // Types 7 and 12 finish at once; only the parent drawing and message handling above apply
        // to them.
        if (evt[4] == 7 || evt[4] == 12) {
            // Finishing sets bit 1, so the event is skipped from then on, and clears bit 16, so
            // handleMessage runs again if the event is reused.
            evt[5] = (byte)(evt[5] | 1);
            evt[5] = (byte)(evt[5] & ~16);
            redraw = true;
        }
        if (evt[4] == 23) {
            // This finishes on the first call unless ammo starts out negative.
            ammo++;
            if (ammo > 0) {
                needRedraw = true;
                evt[5] = (byte)(evt[5] | 1);
                evt[5] = (byte)(evt[5] & ~16);
                redraw = true;
            }
        }
        if (evt[4] == 16) {
            if (evt[11] == 0) {
                // evt[11] picks the upper part of image 3 (rows 0-44, for 0) or the lower part
                // (rows 45-96, for 1), centred on screen. It shows for nine frames, and on frame
                // 10 the image is dropped and the event finishes.
                ImageCache.images[12] = ImageCache.loadImage(3);
                ammo++;
                if (ammo < 10) {
                    g.setClip(0, 0, getWidth(), getHeight());
                    g.setColor(0x2E1028);
                    g.fillRect(0, 0, getWidth(), getHeight());
                    drawFrame(g, 0, 0, getWidth(), getHeight());
                    g.setClip(getWidth() / 2 - 22, getHeight() / 2 - 22, 44, 45);
                    g.drawImage(ImageCache.images[12], getWidth() / 2 - 22, getHeight() / 2 - 22, Graphics.LEFT | Graphics.TOP);
                }
                if (ammo == 10) {
                    ImageCache.images[12] = null;
                    evt[5] = (byte)(evt[5] | 1);
                    evt[5] = (byte)(evt[5] & ~16);
                    redraw = true;
                }
            }
            if (evt[11] == 1) {
                ImageCache.images[12] = ImageCache.loadImage(3);
                ammo++;
                if (ammo < 10) {
                    g.setClip(0, 0, getWidth(), getHeight());
                    g.setColor(0x2E1028);
                    g.fillRect(0, 0, getWidth(), getHeight());
                    drawFrame(g, 0, 0, getWidth(), getHeight());
                    g.setClip(getWidth() / 2 - 22, getHeight() / 2 - 26, 44, 52);
                    g.drawImage(ImageCache.images[12], getWidth() / 2 - 22, getHeight() / 2 - 26 - 45, Graphics.LEFT | Graphics.TOP);
                }
                if (ammo == 10) {
                    ImageCache.images[12] = null;
                    evt[5] = (byte)(evt[5] | 1);
                    evt[5] = (byte)(evt[5] & ~16);
                    redraw = true;
                }
            }
        }
        if (evt[4] == 22) {
            // The high nibble minus 3 is added to the counter picked by the low nibble. 0x52 adds
            // 2 to counters[2], and 0x12 subtracts 2. A high nibble of 3 clears the counter
            // instead of adding 0. Counters are bytes and wrap.
            counters[(evt[11] & 0x0F)] += ((evt[11] >> 4) & 0x0F) - 3;
            if (((evt[11] >> 4) & 0x0F) == 3) {
                counters[(evt[11] & 0x0F)] = 0;
            }
            evt[5] = (byte)(evt[5] | 1);
            evt[5] = (byte)(evt[5] & ~16);
            redraw = true;
        }
        if (evt[4] == 13) {
            // walk one step towards the target tile row or column
            if ((evt[11] & 0x80) == 0) {
                // Bit 7 of evt[11] picks the axis (clear is vertical, set is horizontal). The low
                // seven bits give the target in 24-pixel cells. The actor moves hitRadius (8 px)
                // per frame, and arrival is tested with integer division, so any pixel inside the
                // target cell counts. From y 0 to cell 2 takes six steps to y 48, and the event
                // finishes on the seventh frame. Facing is 3 up, 0 down, 1 left, 2 right.
                if (cursorY / 24 == (evt[11] & 0x7F)) {
                    redraw = true;
                } else if (cursorY / 24 > (evt[11] & 0x7F)) {
                    facing = 3;
                    cursorY -= hitRadius;
                } else {
                    facing = 0;
                    cursorY += hitRadius;
                }
            } else {
                if (cursorX / 24 == (evt[11] & 0x7F)) {
                    redraw = true;
                } else if (cursorX / 24 > (evt[11] & 0x7F)) {
                    facing = 1;
                    cursorX -= hitRadius;
                } else {
                    facing = 2;
                    cursorX += hitRadius;
                }
            }
            animFrame = (short) (1 - animFrame);
            moveActor(cursorX, cursorY, cursorWidth, cursorHeight);
            needRedraw = true;
            if (redraw) {
                evt[5] = (byte)(evt[5] | 1);
                evt[5] = (byte)(evt[5] & ~16);
                redraw = true;
            }
        }
        if (evt[4] == 17) {
            ammo++;
            // Text is drawn on frames 2 to 14, frame 15 draws nothing, and the event finishes on
            // frame 16.
            if (ammo > 1 && ammo < 15) {
                g.setColor(0x000000);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setFont(Fonts.font);
                int strLen = messages[(evt[11] & 0xFF)].length();
                int currLen = 0;
                // show the message seven characters per line
                for(int j = 0; j < strLen/7 + 1;j++){
                	if(j*7 >= strLen)break;
                	int nextLen;
                	if((j+1)*7 > strLen) nextLen = strLen;
                	else nextLen = (j+1)*7;
                	String msg = messages[(evt[11] & 0xFF)].substring(j*7, nextLen);
                	if(msg != null && msg.length() > 0)
                		drawOutlinedText(g, msg, getWidth() / 2, getHeight() / 2 - 17 + 17 * j, Graphics.HCENTER | Graphics.TOP);
                }
            }
            if (ammo > 15) {
                needRedraw = true;
                evt[5] = (byte)(evt[5] | 1);
                evt[5] = (byte)(evt[5] & ~16);
                redraw = true;
            }
        }
        if (evt[4] == 19) {
            short bitIdx = 8;
            // Each pair is evt[12+2j] (entry id) and evt[13+2j], which is compared with byte 3 of
            // the found entry. On a mismatch a fresh 27-byte entry is built. Bit 3+j of evt[11]
            // chooses removal over adding. The count can be up to 7, but only bits 3-7 exist in
            // the byte. For j of 5 or more, the mask tests sign-extended bits, and these equal bit
            // 7.
            for(int j = 0; j < (evt[11] & 0x7);j++){
            	byte[] tempEvt = findEntry(evt[12+2*j]);
            	if(null==tempEvt || tempEvt[3] != evt[12+2*j + 1]){
            		tempEvt = new byte[27];
                	tempEvt[3] = evt[12+2*j + 1];
                	tempEvt[2] = evt[12+2*j];
                	tempEvt[5] = 0;
            	}
            	if((bitIdx & evt[11]) != 0){
            		removeUnit(tempEvt);
            	}else{
            		addUnit(tempEvt);
            	}
            	bitIdx <<= 1;
            	tempEvt = null;
            	needRedraw = true;
            }
            evt[5] = (byte)(evt[5] | 1);
            evt[5] = (byte)(evt[5] & ~16);
            redraw = true;
        }
        if (evt[4] == 4) { // map change with a transition
            needRedraw = true;
            int maxStep = 7;
            // The high nibble of evt[13] controls loading. 16 shows the loading text. 32 loads on
            // every call and skips the wipe, so the event finishes on its first call. Otherwise
            // the level loads on frame 1, after frame 0 has put the loading text on screen.
            if (ammo == 0 && (evt[13] & 0xF0) == 16) {
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                drawOutlinedText(g, "地图载入中……", getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.BOTTOM);
                needRedraw = false;
            }
            if(ammo == 1 || (evt[13] & 0xF0) == 32){
                selectLevel(evt[11], evt[12]);
            }
            if (ammo < maxStep && (evt[13] & 0xF0) != 32) {
                g.setColor(0x000000);
                // The low nibble picks the wipe. 0 fills the screen black on every step. 1-6
                // shrink the black area over seven frames. In mode 1 on a 240 px screen at frame
                // 2, the centred rectangle starts at x 34 and is 172 wide.
                if ((evt[13] & 0x0F) == 0) {
                    g.fillRect(0, 0, getWidth(), getHeight());
                } 
                if ((evt[13] & 0x0F) == 1) {
                    g.fillRect(getWidth() * ammo / 2 / maxStep, getHeight() * ammo / 2 / maxStep, getWidth() - getWidth() * ammo / maxStep, getHeight() - getHeight() * ammo / maxStep);
                } else if ((evt[13] & 0x0F) == 2) {
                    int size = maxStep-ammo;
                    g.fillRect(0, 0, getWidth(), getHeight() * size / 2 / maxStep);
                    g.fillRect(0, getHeight() * size / 2 / maxStep, getWidth() * size / 2 / maxStep, getHeight() - getHeight() * size * 2 / 2 / maxStep);
                    g.fillRect(getWidth() - getWidth() * size / 2 / maxStep, getHeight() * size / 2 / maxStep, getWidth() * size / 2 / maxStep, getHeight() - getHeight() * size * 2 / 2 / maxStep);
                    g.fillRect(0, getHeight() - getHeight() * size / 2 / maxStep, getWidth(), getHeight() * size / 2 / maxStep);
                } else if ((evt[13] & 0x0F) == 3) {
                    g.fillRect( 0,getHeight() * ammo / maxStep, getWidth(), getHeight());
                } else if ((evt[13] & 0x0F) == 4) {
                    g.fillRect( 0,0, getWidth(), getHeight() - getHeight() * ammo / maxStep);
                } else if ((evt[13] & 0x0F) == 5) {
                    g.fillRect(getWidth() * ammo / maxStep, 0, getWidth(), getHeight());
                } else if ((evt[13] & 0x0F) == 6) {
                    g.fillRect(0, 0, getWidth() - getWidth() * ammo / maxStep, getHeight());
                }
                if ((evt[13] & 0xF0) == 16) {
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                    drawOutlinedText(g, "地图载入中……", getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.BOTTOM);
                }
                ammo++;
            } else {
                evt[5] = (byte)(evt[5] | 1);
                evt[5] = (byte)(evt[5] & ~16);
                redraw = true;
                // Once the last wipe frame has passed, the player is placed through triggerAt at
                // entryX/entryY.
                triggerAt(entryX, entryY);
                needRedraw = true;
            }
        }
        if (evt[4] == 2) { // TEXT
            final int SHOP_ICON_X = 4;
            int shopIconW = 26;
            g.setColor(0x2E1028);
            // Here colorAccent, colorBg and colorFg serve as box geometry: y 253, width 235,
            // height 62.
            g.fillRect(SHOP_ICON_X - 1, colorAccent, colorBg, colorFg);
            drawBorder(g, SHOP_ICON_X - 1, colorAccent, SHOP_ICON_X - 1 + colorBg, colorAccent + colorFg);
            g.setColor(0x00FFFFFF);
            g.setFont(Fonts.font);
            g.setClip(0, 0, this.getWidth(), this.getHeight());

            // Draw face portrait if one is given
            if (evt[13] != -1 && evt[14] != -1) {
                Image portrait = getImage((int)evt[13],(int)evt[14]);
                int portraitXOff = 0;
                int portraitYOff = getKeyOffset(evt[13],evt[14]);
                // With a portrait, shopIconW becomes 0, so text starts at x 36 and wraps at 200.
                // Without one it stays 26, so text starts at x 10 and wraps at 226.
                g.setClip(SHOP_ICON_X + borderWidth, colorAccent+lineGap, shopIconW, 52);
                g.drawImage(portrait, SHOP_ICON_X + borderWidth + portraitXOff, colorAccent+lineGap + portraitYOff, Graphics.LEFT | Graphics.TOP);
                g.setClip(0, 0, this.getWidth(), this.getHeight());
                shopIconW = 0;
            }

            // Track party add/remove via message scanning
            if(messages[(evt[16] & 0xFF)].indexOf("加入队伍") != -1){
                columnCount = 2;
            }
            if(messages[(evt[16] & 0xFF)].indexOf("退出队伍") != -1){
                columnCount = 1;
            }
            if(columnCount == 1) {
                activeHero = 0;
            }
            pageIndex = 0;
            String strItem[] = new String[rowCount];
            // evt[12] is the page to show, counted from 1. wrapText runs for every line of the
            // earlier pages too, but only the lines of page evt[12] are drawn. If evt[12] is 0 or
            // less, no text is drawn.
            for (int j = 0; j < evt[12]; j++) {
                for (int line = 0; line < rowCount; line++) {
                    strItem[line] = wrapText(evt[16] & 0xFF, maxAlpha + shopIconW);
                    if (j == evt[12] - 1 && strItem[line] != null) {
                        g.setColor(0x00FFFFFF);
                        g.drawString(strItem[line], SHOP_ICON_X + textIndent - shopIconW, colorAccent + lineGap + line * colorDim + 1, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
        if (evt[4] == 8) { // ITEM SHOP
            byte[] unitSave = findEntry(evt[1]);
            g.setFont(Fonts.font);
            int fh = Fonts.font.getHeight() + 3;
            // Background
            g.setColor(0x501D58);
            g.fillRect(0, 0, 239, 319);
            drawFrame(g, 0, 0, 239, 319);
            g.setClip(5, fh + 4, 229, 3);
            drawSeparator(g, 5, fh + 4, 234, fh + 4);
            g.setClip(5, fh + 7, 229, 319 - 4 * fh - 20);
            g.setColor(0x744171);
            g.fillRect(5, fh + 7, 229, 319 - 4 * fh - 20);
            g.setClip(5, 319 - 3 * fh - 13, 229, 3);
            drawSeparator(g, 5, 319 - 3 * fh - 13, 234, 319 - 3 * fh - 13);
            g.setClip(5, 319 - fh - 8, 229, 3);
            drawSeparator(g, 5, 319 - fh - 8, 234, 319 - fh - 8);
            g.setClip(0, 0, 239, 319);
            // Scroll arrow
            g.setColor(0xEEE60B);
            g.fillTriangle(115, 319 - 3 * fh - 15, 123, 319 - 3 * fh - 15, 119, 319 - 3 * fh - 10);

            // A trader is an evt[1] entry of type 15. For other shops, dialogText keeps whatever
            // value it had before.
            if (unitSave != null && unitSave[4] == 15) {
                dialogText = "交  易";
            }
            if (evt[11] == 0) {
                drawInfoBox(g, dialogTitle, dialogText);
            }
            // evt[11] is the item count. Item j takes its name index from evt[12+2j] and its price
            // index from evt[13+2j]. Rows sit 19 px apart from y = hp, shifted by scrollOffset,
            // with at most ammoCap rows visible.
            for (int j = scrollOffset; j < scrollOffset + ammoCap && j < evt[11]; j++) {
                String itemFull = itemNames[evt[11 + j * 2 + 1] & 0xFF];
                // Part 1 of the item string is the list name; part 0 goes to the info box.
                String itemNameStr = selectLinePart(itemFull, 1);
                String itemTagStr = selectLinePart(itemFull, 0);
                g.setClip(0, 0, 239, 319);
                final int SHOP_ITEM_Y_SPACING = 19;
                final int SHOP_TEXT_X = 12;
                if (j == cursorIndex) {
                    drawInfoBox(g, itemTagStr, dialogText);
                    final int CURSOR_OFFSET_Y = 6;
                    g.setColor(0x10D7CC);
                    g.fillTriangle(SHOP_TEXT_X - 6, hp + (j - scrollOffset) * SHOP_ITEM_Y_SPACING + CURSOR_OFFSET_Y, SHOP_TEXT_X - 6, hp + (j - scrollOffset) * SHOP_ITEM_Y_SPACING + CURSOR_OFFSET_Y + 8, SHOP_TEXT_X - 6 + 5, hp + (j - scrollOffset) * SHOP_ITEM_Y_SPACING + CURSOR_OFFSET_Y + 4);
                    g.setColor(0x00FFFFFF);
                    g.drawString(itemNameStr, SHOP_TEXT_X, hp + (j - scrollOffset) * SHOP_ITEM_Y_SPACING, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.setColor(0x00FFFFFF);
                    g.drawString(itemNameStr, SHOP_TEXT_X, hp + (j - scrollOffset) * SHOP_ITEM_Y_SPACING, Graphics.TOP | Graphics.LEFT);
                }
                // Buy / sell box beside the selected item of a trader
                if (unitSave != null && unitSave[4] == 15 && j == cursorIndex) {
                    g.setColor(0x2E1028);
                    g.fillRect(gameMode, hp + (j - scrollOffset) * SHOP_ITEM_Y_SPACING + 2, 239 - gameMode - 8, 2 * fh + 4);
                    drawBorder(g, gameMode, hp + (j - scrollOffset) * SHOP_ITEM_Y_SPACING + 2, 231, hp + (j - scrollOffset) * SHOP_ITEM_Y_SPACING + 2 * fh + 4);
                    g.setClip(gameMode, hp + (j - scrollOffset) * SHOP_ITEM_Y_SPACING + 2, 239 - gameMode - 6, 2 * fh + 2);
                    // When bossHp is 0, the cursor sits on buy and the full price is shown.
                    // Otherwise it sits on sell and shows half, rounded down: 130G shows 65G.
                    if (bossHp == 0) {
                        g.setColor(0x10D7CC);
                        g.fillTriangle(gameMode + 2, hp + (j - scrollOffset) * SHOP_ITEM_Y_SPACING + 7, gameMode + 2, hp + (j - scrollOffset) * SHOP_ITEM_Y_SPACING + 15, gameMode + 7, hp + (j - scrollOffset) * SHOP_ITEM_Y_SPACING + 11);
                    } else {
                        g.setColor(0x10D7CC);
                        g.fillTriangle(gameMode + (239 - gameMode - 6) / 2, hp + (j - scrollOffset) * SHOP_ITEM_Y_SPACING + 7, gameMode + (239 - gameMode - 6) / 2, hp + (j - scrollOffset) * SHOP_ITEM_Y_SPACING + 15, gameMode + (239 - gameMode - 6) / 2 + 5, hp + (j - scrollOffset) * SHOP_ITEM_Y_SPACING + 11);
                    }
                    // The price scale is ((high nibble of the trader's byte 11 + 5) & 0xF) + 5,
                    // over 10, so it runs from 0.5x to 2.0x. Nibble 0 gives 10 (1.0x), nibble 3
                    // gives 13, and nibble 11 wraps to 0 and gives 5. A 100G item at nibble 3
                    // costs 130G. The price index byte evt[13 + 2*cursorIndex] is not masked, so
                    // it must stay within 0..127.
                    goldPrice = itemPrices[evt[11 + cursorIndex * 2 + 2]] * (((unitSave[11] >> 4) + 5 & 0xf) + 5) / 10;
                    g.setColor(0x00FFFFFF);
                    g.drawString("买", gameMode + 8, hp + (j - scrollOffset) * SHOP_ITEM_Y_SPACING + 5, Graphics.TOP | Graphics.LEFT);
                    g.drawString("卖", gameMode + (239 - gameMode - 6) / 2 + 6, hp + (j - scrollOffset) * SHOP_ITEM_Y_SPACING + 5, Graphics.TOP | Graphics.LEFT);
                    if (bossHp == 0) {
                        g.drawString(new StringBuffer().append("").append(goldPrice).append("G").toString(), gameMode + 8, hp + (j - scrollOffset) * SHOP_ITEM_Y_SPACING + fh + 3, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawString(new StringBuffer().append("").append((goldPrice / 2)).append("G").toString(), gameMode + 8, hp + (j - scrollOffset) * SHOP_ITEM_Y_SPACING + fh + 3, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            g.setClip(0, 0, 239, 319);
            g.setColor(0xEED37B);
            g.drawString("确定", 5, 314, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString(new StringBuffer().append("").append(gold).append("G").toString(), 119, 314, Graphics.BOTTOM | Graphics.HCENTER);
            g.drawString("返回", 234, 314, Graphics.BOTTOM | Graphics.RIGHT);
        }
        if (evt[4] == 3) { // battle
            byte value = evt[7];
            if(value == 0){
            	// opening flash
            	needRedraw = true;
            	ammo++;
            	if (ammo > 0 && ammo < 2) {
                    g.setColor(0x00FFFFFF);
                    g.fillRect(0, 0, getWidth(), getHeight());
                }
            	if (ammo >= 2 && ammo < 4) {
                }
            	if(ammo >= 4 && ammo < 6){
                    g.setColor(0x00FFFFFF);
                    g.fillRect(0, 0, getWidth(), getHeight());
            	}
            	if(ammo ==6){
            		evt[7] = 1;
            		for(int i = 0; i < 2;i++){
                		actedFlags[i] = 0;
                	}
            		return false;
            	}
            	// Phase 0 returns before the reset at the end of the battle block, so phase 1
            	// starts counting from 6. No status bars are drawn during the opening flash.
            	return false;
            }
            int fh = Fonts.font.getHeight();
            getWidth();
            int toolbarY = 3 * fh + 13;
            drawStatusBars(g);
            final int GSIZE = 22;

            // Enemies
            for (int j = 0; j < (evt[14] >> 3) + 1; j++) {
            	final int STATUS_BAR_GAP_Y = 0;
                int posX = 35 + (2 - nextIndex[j]) * 60;
                int posY = 98  + nextIndex[j] * STATUS_BAR_GAP_Y;
                if (damageRolls[j] > 0) {
                    // Each enemy gets two palette bits from evt[12], moved into bits 8-9 of the
                    // frame. 0x24 gives palettes 0, 1 and 2.
                    int pal = ((evt[12] & 0xFF) >> (j * 2) & 3);
                    int actFrame = currentItem & 0xFCFF;
                    actFrame |= (pal << 8);
                    if (value == 8 && ((attackerSlot & 0xF0) != 0 || attackerSlot == nextIndex[j])) {
                    	// hit enemies shake
                    	if ((ammo < 0 || ammo ==2 || ammo == 4)) {
                    		drawImageClipped(g, icons[0], posX + ammo % 2, posY, true, actFrame);
                        }
                    	if (ammo != 1 && ammo == 3) {
                    	}
                    } else if(!(value == 5 && activeSlot2 == j)){
                    	drawImageClipped(g, icons[0], posX, posY, true, actFrame);
	                    if (value == 3 && attackerSlot == nextIndex[j]) {
	                        g.setColor(0x2222FF);
	                        g.fillTriangle(posX + 23, posY + 85 - (ammo & 1) * 2, posX + 27 + 4, posY + 85 - (ammo & 1) * 2, posX + 27, posY + 79 - (ammo & 1) * 2);
	                        g.setColor(0xFFFF22);
	                        g.fillTriangle(posX + 23, posY + 84 - (ammo & 1) * 2, posX + 27 + 4, posY + 84 - (ammo & 1) * 2, posX + 27, posY + 80 - (ammo & 1) * 2);
	                    }
                    }
                }
            }
            // Heroes
            int heroX = 0 + (getWidth() >> 2);
            int qy = 8 + toolbarY;
            ammo++;
            // The loop runs from hero 1 down to hero 0, and a hero whose alive value is -1 is
            // skipped.
            for (int j = columnCount - 1; j >= 0; j--) {
                int qx = heroX + j * getWidth() / 2;
                if (alive[j] == -1) {
                    continue;
                }
                if (evt[7] == 6 && activeSlot != j) {
                }
                if (value == 1 && activeSlot == j) {
                    // action menu of the hero whose turn it is
                    int imgX = getWidth() - ImageCache.images[8].getWidth();
                    int imgY = getHeight() - ImageCache.images[8].getHeight() - 10;
                    g.setClip(imgX, imgY, ImageCache.images[8].getWidth(), ImageCache.images[8].getHeight());
                    g.drawImage(ImageCache.images[8], imgX, imgY, Graphics.LEFT | Graphics.TOP);
                    // The menu image is split into five rows, and actionStates picks the cursor
                    // row. The cursor is hidden once bit 0 of actedFlags is set.
                    int cursorOffset = ImageCache.images[8].getHeight() / 5;
                    if((actedFlags[activeSlot] & 0x01) == 0){
                    	g.setColor(0x10D7CC);
                        g.fillTriangle(imgX + 12, imgY + 13 + cursorOffset * actionStates[activeSlot], imgX + 12, imgY + 13 + 10 + cursorOffset * actionStates[activeSlot], imgX + 12 + 6, imgY + 13 + 5 + cursorOffset * actionStates[activeSlot]);
                    }
                    int imgX2 = qx - 20 - (ammo % 2) * 2;
                    g.setClip(0, 0, getWidth(), getHeight());
                    g.setColor(0x10D7CC);
                    g.fillTriangle(imgX2, 10, imgX2, 20, imgX2 + 5, 15);
                }
				if (value == 14 && activeIndex == j) {
					// target marker while choosing a hero
					g.setClip(0, 0, getWidth(), getHeight());
					int striX = qx - 8;
					int striY = qy - 4 - (ammo % 2) * 2;
					g.setColor(0x2222FF);
                    g.fillTriangle(striX + 4, striY - 6, striX - 2, striY + 2, striX + 10, striY + 2);
                    g.setColor(0xFFFF22);
                    g.fillTriangle(striX + 4, striY - 4, striX, striY + 1, striX + 8, striY + 1);
                }
                if (value == 6 && activeSlot == j) {
                    actedFlags[activeSlot] |= 0x01;
                    int xx = 35 + (2 - attackerSlot) * 60;
                    int yy = 98 + attackerSlot * 0;
                    if (actionType == 99){
                        // This uses the same curve as the enemy turn, with hero agility over
                        // getEvasion. The result goes to curY, and getEvasion must not return 0
                        // here.
                        int irnd1 = agilityStats[activeSlot] / getEvasion((short) evt[11]);
                        if (irnd1 > 0 && irnd1 < 33) {
                            curY = 30;
                        }
                        if (irnd1 > 33 && irnd1 < 100) {
                            curY = irnd1 * 9 / 10;
                        }
                        if (irnd1 >= 100 && irnd1 <= 200) {
                            curY = 90 + (irnd1 - 100) / 10;
                        }
                        if (irnd1 > 200) {
                            curY = 100;
                        }
                        if ((System.currentTimeMillis() % 100L) < curX) {
                            missed = true;
                        } else {
                            missed = false;
                        }
                        if (ammo == 1) {
                            g.setColor(0x00FFFFFF);
                            g.fillRect(0, 0, getWidth(), getHeight());
                        }
                        if (ammo == 2) {
                            // damageRoll is a 95..109 percent multiplier. A base of 40 at roll 103
                            // deals 41.
                            damageRoll = (int) (System.currentTimeMillis() / 10L % 15L) + 95;
                            evt[7] = 8;
                        }
                    } else if (actionType == KIND_SLASH || actionType == KIND_PIERCE || actionType == KIND_STING || actionType == KIND_SMASH) {
                        if (ammo == 1) {
                            g.setColor(0x00FFFFFF);
                            g.fillRect(0, 0, getWidth(), getHeight());
                        }
                        if (ammo == 2) {
                            damageRoll = (int) (System.currentTimeMillis() / 10L % 15L) + 95;
                            evt[7] = 8;
                        }
                    } else if (actionType == KIND_STRIKE || actionType == KIND_ARROW || actionType == KIND_NOVA){
                        if (ammo >= 2 && ammo < 3) {
                            g.drawImage(ImageCache.images[10], xx, yy, Graphics.TOP | Graphics.LEFT);
                        }
                        if (ammo == 3) {
                            g.drawImage(ImageCache.images[11], xx - 5, yy - 12, Graphics.TOP | Graphics.LEFT);
                        }
                        if (ammo == 4) {
                            damageRoll = (int) (System.currentTimeMillis() / 10L % 15L) + 95;
                            evt[7] = 8;
                        }
                    } else if (actionType == KIND_SPELL || actionType == KIND_BOLT || actionType == KIND_METEOR){
                        if (ammo >= 2 && ammo < 3) {
                            g.drawImage(ImageCache.images[6], (getWidth() - ImageCache.images[6].getWidth())/2, 110, Graphics.TOP | Graphics.LEFT);
                        }
                        if (ammo == 3) {
                            g.drawImage(ImageCache.images[7], (getWidth() - ImageCache.images[7].getWidth())/2, 104, Graphics.TOP | Graphics.LEFT);
                        }
                        if (ammo == 4) {
                            damageRoll = (int) (System.currentTimeMillis() / 10L % 15L) + 95;
                            evt[7] = 8;
                        }
                    } else if (actionType == KIND_GUARD || actionType == KIND_REST){
                        // When this hero is the only one alive, the 100 points go straight to it
                        // and the result phase 11 follows. Otherwise phase 14 picks the target
                        // hero. Bit 0 of actedFlags is cleared again, and phase 11 sets it once it
                        // shows a single-hero result.
                        activeIndex = activeSlot;
                        if (countAlivePlayers() == 1) {
                            drainHp(100);
                            evt[7] = 11;
                        } else {
                            evt[7] = 14;
                        }
                        actedFlags[activeSlot] &= ~1;
                    } else if (actionType == KIND_BLESS || actionType == KIND_CURSE){
                        activeIndex = activeSlot;
                        if (countAlivePlayers() == 1) {
                            drainHp(maxHp[activeSlot] - currentHp[activeSlot]);
                            evt[7] = 11;
                        } else {
                            evt[7] = 14;
                        }
                        actedFlags[activeSlot] &= ~1;
                    } else if (actionType == KIND_CHARGE || actionType == KIND_SHIELD){
                        if (countAlivePlayers() == 1) {
                            activeIndex = activeSlot;
                            drainHp(100);
                            evt[7] = 11;
                        } else {
                            // activeIndex is set to 0 and then 1 before each drainHp call. The
                            // returned values are kept in cooldowns for the result text.
                            // Afterwards, 255 marks the whole party.
                            activeIndex = 0;
                            cooldowns[0] = drainHp(100);
                            activeIndex = 1;
                            cooldowns[1] = drainHp(100);
                            activeIndex = 255;
                            evt[7] = 11;
                        }
                    } else if (actionType == KIND_HEAL){
                        if (countAlivePlayers() == 1) {
                            activeIndex = activeSlot;
                            drainHp(maxHp[activeSlot] - currentHp[activeSlot]);
                            evt[7] = 11;
                        } else {
                            activeIndex = 0;
                            // For both heroes the amount is the acting hero's missing HP, not each
                            // hero's own.
                            cooldowns[0] = drainHp(maxHp[activeSlot] - currentHp[activeSlot]);
                            activeIndex = 1;
                            cooldowns[1] = drainHp(maxHp[activeSlot] - currentHp[activeSlot]);
                            activeIndex = 255;
                            evt[7] = 11;
                        }
                    }
                } else if (value == 11 && (activeIndex == j || activeIndex == 255)) {
                    if (activeIndex != 255) {
                        actedFlags[activeSlot] |= 0x01;
                    }
                    if (ammo < 7) {
                        if (activeIndex == 255) {
                            lastValue = cooldowns[j];
                        }
                        // Masking with 0x7fff shows the short as 0..32767; -1 would read 32767.
                        String strShowed = new StringBuffer().append("").append(lastValue & 0x7fff).toString();
                        g.setClip(0, getHeight() - 40, getWidth(), 30);
                        drawFrame(g, 0, getHeight() - 40, getWidth(), getHeight() - 10);
                        g.setClip(0, getHeight() - 35, getWidth(), 20);
                        g.setColor(0x00FFFFFF);
                        if (actionType == KIND_BLESS || actionType == KIND_CURSE || actionType == KIND_HEAL) {
                            g.drawString("增加满生命", 10, getHeight() - 35, Graphics.TOP | Graphics.LEFT);
                        } else {
                            if (actionType == KIND_CHARGE || actionType == KIND_SHIELD) {
                                g.drawString("增加全体100点生命", 10, getHeight() - 35, Graphics.TOP | Graphics.LEFT);
                            } else {
                                // In this method, activeIndex is set to 255 only for charge,
                                // shield and heal. All three take the fixed texts above, so
                                // heroNames is indexed with 0 or 1 here.
                                g.drawString(new StringBuffer().append("增加").append(heroNames[activeIndex]).append(strShowed).append("点").toString(), 10, getHeight() - 35, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    } else {
                        // This runs after six result frames. Because the loop visits hero 1 first,
                        // a whole-party result calls advanceTurn once, at j == 1. A single-hero
                        // result calls it at that hero.
                        if (j == 1 || activeIndex == j) {
                            advanceTurn(evt);
                        }
                    }
                } else if (value == 9 && (enemyTarget == j || enemyTarget == 255)) {
                    // Hero damage is calcDefense times damageRoll over 100, doubled on a critical
                    // hit. It is shown on frames 1-4, applied on frame 5, and then phase 2 moves
                    // on to the next enemy.
                    if (ammo >= 5) {
                        int impactDmg = calcDefense((short) evt[11], actionType, j) * damageRoll;
                        impactDmg /= 100;
						if(criticalHit){
                            impactDmg *= 2;
						}
						if(missed){
                            impactDmg = 0;
						}
                        currentHp[j] -= impactDmg;
                        if (currentHp[j] <= 0) {
                            currentHp[j] = 0;
                            alive[j] = -1;
                        }
                        int k = 0;
                        for (k = 0; k < columnCount; k++) {
                            if (alive[k] != -1) {
                                break;
                            }
                        }
                        // whole party down
                        if (k == columnCount) {
                            evt[5] = (byte)(evt[5] | 1);
                            cursorIndex = 1;
                            return handleBattleAction(evt);
                        }
                        // If the hero who was due to act has fallen, the turn passes with
                        // nextActivePlayer.
                        if (enemyTarget == 255) {
                            for (int i = 0; i < columnCount; i++) {
                                if (activeSlot == i && alive[i] == -1) {
                                    nextActivePlayer();
                                }
                            }
                        } else {
                            if (alive[enemyTarget] == -1 && activeSlot == enemyTarget) {
                                nextActivePlayer();
                            }
                        }
                        activeSlot2++;
                        evt[7] = 2;
                        continue;
                    } else {
                        int strt = calcDefense((short) evt[11], actionType, j) * damageRoll;
                        strt /= 100; 
						if(criticalHit){
                            strt *= 2;
						}
						if(missed){
                            strt = 0;
						}
                        g.setClip(0, getHeight() - 40, getWidth(), 30);
                        drawFrame(g, 0, getHeight() - 40, getWidth(), getHeight() - 10);
                        g.setClip(0, getHeight() - 35, getWidth(), 20);
                        g.setColor(0x00FFFFFF);
                        g.drawString(new StringBuffer().append("攻击").append(heroNames[enemyTarget]).append(",伤").append(strt).toString(), 10, getHeight() - 35, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            if (value == 2) {
                evadeFlag = false;
                // Phase 2 walks the enemies. Once all have had a turn, it returns to phase 1 with
                // acted flags cleared. Defeated enemies are skipped one per frame, and a living
                // one moves to phase 5. evadeFlag is cleared here before every enemy turn.
                if (activeSlot2 >= ((evt[14] >> 3) + 1)) {
                    ammo = 0;
                    for (int i = 0; i < 2; i++) {
                        actedFlags[i] = 0;
                    }
                    evt[7] = 1;
                } else {
                    ammo = 0;
                    if (damageRolls[activeSlot2] > 0) {
                        evt[7] = 5;
                    } else {
                        activeSlot2++;
                    }
                }
            }
            if (value == 8) {
                // Damage text shows on frames 1-6, and damage is applied on frame 7. Each enemy
                // brought to 0 adds getNextLevelExp to cursor.
                if (ammo < 7) {
                    int impactDmg = calcDamage((short) evt[11], actionType) * damageRoll;
                    impactDmg /= 100;
                    if(criticalHit){
                        impactDmg *= 2;
					}
					if(evadeFlag){
                        impactDmg = 0;
					}
					g.setColor(0x00FFFFFF);
					int strt = impactDmg; 
                    for (int i = 0; i < 3; i++) {
                        if ((attackerSlot & 0xF0) != 0 || i == (attackerSlot & 0x0F)) {
                            if (damageRolls[prevIndex[i]] > 0) {
								g.setClip(0, getHeight() - 40, getWidth(), 30);
                        		drawFrame(g, 0, getHeight() - 40, getWidth(), getHeight() - 10);
                        		g.setClip(0, getHeight() - 35, getWidth(), 20);
                        		g.setColor(0x00FFFFFF);
                        		g.drawString(new StringBuffer().append("攻击").append(messages[nameIndexes[evt[11]]]).append(",伤").append(strt).toString(), 10, getHeight() - 35, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                }
                if (ammo == 7) {
                    int impactDmg = calcDamage((short) evt[11], actionType) * damageRoll;
                    impactDmg /= 100;
                    if(criticalHit){
                        impactDmg = (impactDmg*200)/100;
					}
					if(evadeFlag){
                        impactDmg = 0;
					}
                    for (int i = 0; i < (evt[14] >> 3) + 1; i++) {
                        // Slot s maps to enemy index prevIndex[s], and prevIndex and nextIndex are
                        // inverse permutations: slot 0 is enemy 2, slot 1 is enemy 0, slot 2 is
                        // enemy 1. This test must agree with the nextIndex test used when drawing.
                        // If any bit of attackerSlot's high nibble is set, every living enemy is
                        // hit.
                        if ((attackerSlot & 0xF0) != 0 || i == prevIndex[attackerSlot & 0x0F]) {
                            if (damageRolls[i] > 0) {
                                damageRolls[i] -= impactDmg;
                                if (damageRolls[i] <= 0) {
                                    cursor += getNextLevelExp((short) evt[11]);
                                    damageRolls[i] = 0;
                                }
                            }
                        }
                    }
                    int i = 0;
                    for (i = 0; i < ((evt[14] >> 3) + 1); i++) {
                        if (damageRolls[i] > 0) {
                            break;
                        }
                    }
                    if (i != ((evt[14] >> 3) + 1)) {
                        advanceTurn(evt);
                    } else {
                        // all enemies defeated
                        cursorIndex = 0;
                        evt[5] = (byte)(evt[5] | 1);
                        return handleBattleAction(evt);
                    }
                }
            }
            if (value == 5) {
                int rv = 0;
                int ssc = 0;
                int cm = 4;
                if (ammo == 1) {
                    // enemy picks a living hero as target
                    enemyTarget = (int) (System.currentTimeMillis() / 20L % columnCount);
                    while (alive[enemyTarget] == -1) {
                        enemyTarget++;
                        if (enemyTarget == columnCount) {
                            enemyTarget = 0;
                        }
                    }
                    // irnd1 is the enemy's evasion over the hero's agility, using integer
                    // division, so agility must not be 0. Values 1..32 map to 30, 34..99 to 90
                    // percent of the value, 100..200 to 90..100, and above 200 to 100. An input of
                    // 0 or exactly 33 leaves curX unchanged. Examples: 50 gives 45, 150 gives 95.
                    // The hero evades when the clock's millisecond value mod 100 is below curX.
                    int irnd1 = getEvasion((short) evt[11]) / agilityStats[enemyTarget];
                    if (irnd1 > 0 && irnd1 < 33) {
                        curX = 30;
                    }
                    if (irnd1 > 33 && irnd1 < 100) {
                        curX = irnd1 * 9 / 10;
                    }
                    if (irnd1 >= 100 && irnd1 <= 200) {
                        curX = 90 + (irnd1 - 100) / 10;
                    }
                    if (irnd1 > 200) {
                        curX = 100;
                    }
                    if ((System.currentTimeMillis() % 100L) < curX) {
                        evadeFlag = true;
                    } else {
                        missed = false;
                    }
                }
                ssc = (enemyTarget * 2);
                if (enemyTarget == 255) {
                    ssc = 1;
                }
                int xx = 5;
                int yy = 95;
        		for (int j = 0; j < (evt[14] >> 3) + 1; j++) {
        			int posX = 35 + (2 - nextIndex[j]) * 60;
        			int posY = 98 + nextIndex[j] * 0;
        			if (activeSlot2 == j) {
        				int pal = ((evt[12] & 0xFF) >> (j * 2) & 3);
                		int actFrame = currentItem & 0xFCFF;
                		actFrame |= (pal << 8);
            			drawImageClipped(g, icons[0], posX, posY + 15, true, actFrame);
        			}
        		}
                if (ammo >= cm) {
                    damageRoll = (int) (System.currentTimeMillis() / 10L % 15L) + 95;
                    // A critical hit happens when the clock's tens value mod 20 is 0, about one
                    // roll in twenty, and doubles the damage.
                    if (System.currentTimeMillis() / 10L % 20L == 0L) {
                        criticalHit = true;
                    } else {
                        criticalHit = false;
                    }
                    evt[7] = 9;
                }
            }
            if (value != evt[7]) {
                ammo = 0;
            }
        }
        if (evt[4] == 24) { // forge
            int fh = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight();
            g.setColor(0x744171);
            g.fillRect(0, 0, 239, 319);
            drawFrame(g, 0, 0, 239, 319);
            g.setClip(5, fh + 4, 229, 3);
            drawSeparator(g, 5, fh + 4, 234, fh + 4);
            g.setClip(5, 319 - fh - 8, 229, 3);
            drawSeparator(g, 5, 319 - fh - 8, 234, 319 - fh - 8);
            g.setColor(0x00FFFFFF);
            g.setClip(0, 0, 239, 319);
            
            g.setFont(Fonts.font);
            int xcm = 6;
            int yn = 106;
            g.drawString("炼化", 119, 5, Graphics.TOP | Graphics.HCENTER);
            g.drawString("物品1 :", xcm, yn, Graphics.TOP | Graphics.LEFT);
            String imp = "无";
            // A forge slot holds an item id. 0 counts as empty here, unlike equipSlots, where only
            // negative values mean empty.
            if (itemCounts[0] > 0) {
                imp = selectLinePart(messages[itemIds[itemCounts[0]]], 1);
            }
            g.drawString(imp, 119, yn, Graphics.TOP | Graphics.LEFT);
            yn += 2 * fh;
            g.drawString("物品2 :", xcm, yn, Graphics.TOP | Graphics.LEFT);
            imp = "无";
            if (itemCounts[1] > 0) {
                imp = selectLinePart(messages[itemIds[itemCounts[1]]], 1);
            }
            g.drawString(imp, 119, yn, Graphics.TOP | Graphics.LEFT);
            yn += 2 * fh;
            g.drawString("物品3 :", xcm, yn, Graphics.TOP | Graphics.LEFT);
            imp = "无";
            if (itemCounts[2] > 0) {
                imp = selectLinePart(messages[itemIds[itemCounts[2]]], 1);
            }
            g.drawString(imp, 119, yn, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(0xEED37B);
            g.drawString("查看", 15, getHeight() - 3, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString("确定", 224, getHeight() - 3, Graphics.BOTTOM | Graphics.RIGHT);
        }
        if (evt[4] == 11) { // status screen
            int fh = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() + 4;
            g.setColor(0x744171);
            g.fillRect(0, 0, 239, 319);
            if(activeHero == 0){
            	g.setClip(0, 0, 239, 3);
                drawSeparator(g, 0, 0, 239, 0);
                g.setClip(236, 0, 3, 62);
                drawSeparator(g, 236, 0, 236, 62);
                g.setClip(46, 30, 193, 3);
            	drawSeparator(g, 46, 30, 236, 30);
            	g.setClip(0, 57, 99, 262);
                drawFrame(g, 0, 57, 99, 319);
                g.setClip(99, 57, 239, 262);
                drawFrame(g, 99, 57, 239, 319);
                g.setColor(0x501D58);
                g.setClip(0, 0, 46, 62);
            	g.fillRect(0, 0, 46, 62);
                drawFrame(g, 0, 0, 46, 62);
                g.setClip(12, 7, 26, 51);
            	g.drawImage(bgImage, 12, 7, Graphics.TOP | Graphics.LEFT);
                int yn = fh + 61;
                g.setClip(5, yn, 94, 3);
            	drawSeparator(g, 5, yn, 94, yn);
            	yn += fh + 3;
                g.setClip(5, yn, 94, 3);
            	drawSeparator(g, 5, yn, 94, yn);
            	yn += fh + 3;
                g.setClip(5, yn, 94, 3);
            	drawSeparator(g, 5, yn, 94, yn);
            	yn += fh + 3;
                g.setClip(5, yn, 94, 3);
            	drawSeparator(g, 5, yn, 94, yn);
            	yn += fh + 3;
                g.setClip(5, yn, 94, 3);
            	drawSeparator(g, 5, yn, 94, yn);
            	g.setClip(0, 0, getWidth(), 62);
                g.setColor(0x00FFFFFF);
                
                g.drawString("金钱:", 56, 7, Graphics.TOP | Graphics.LEFT);
                g.drawString("级别:", 50, 37, Graphics.TOP | Graphics.LEFT);
                g.drawString(new StringBuffer().append("").append(gold).append("G").toString(), 105, 7, Graphics.TOP | Graphics.LEFT);
                g.drawString(new StringBuffer().append("").append((levels[activeHero])).toString(), 100, 37, Graphics.TOP | Graphics.LEFT);
                g.drawString("EXP:", 140, 37, Graphics.TOP | Graphics.LEFT);
                g.drawString(new StringBuffer().append("").append((experience[activeHero])).toString(), 175, 37, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 62, getWidth() / 5 * 2, 257);
                int xcm = 5;
                int neg = 63;
                g.drawString("武器 :", xcm, neg, Graphics.TOP | Graphics.LEFT);
            	neg += fh + 2;
            	String imp = "无";
            	// A negative slot value means nothing is equipped; 0 is a valid item.
            	if (equipSlots[activeHero][0] >= 0) {
                    imp = selectLinePart(messages[itemIds[equipSlots[activeHero][0]]], 1);
                }
            	g.drawString(imp, xcm + 20, neg, Graphics.TOP | Graphics.LEFT);
            	neg += fh + 2;
            	g.drawString("防具 :", xcm, neg, Graphics.TOP | Graphics.LEFT);
            	neg += fh + 3;
            	imp = "无";
                if (equipSlots[activeHero][1] >= 0) {
                    imp = selectLinePart(messages[itemIds[equipSlots[activeHero][1]]], 1);
                }
            	g.drawString(imp, xcm + 20, neg, Graphics.TOP | Graphics.LEFT);
            	neg += fh + 3;
            	g.drawString("宝物 :", xcm, neg, Graphics.TOP | Graphics.LEFT);
            	neg += fh + 3;
            	imp = "无";
                if (equipSlots[activeHero][2] >= 0) {
                    imp = selectLinePart(messages[itemIds[equipSlots[activeHero][2]]], 1);
                }
            	g.drawString(imp, xcm + 20, neg, Graphics.TOP | Graphics.LEFT);
            	g.setClip(getWidth() / 5 * 2, 62, getWidth() / 5 * 3, 257);
            	int statX = 106;
            	neg = 68;
                g.drawString("攻击:", statX, neg, Graphics.TOP | Graphics.LEFT);
                // a full equipment set gives a bonus
                if (equipSlots[0][0] == 17 && equipSlots[0][1] == 20
    					&& equipSlots[0][2] == 23) {
    				g.drawString(new StringBuffer().append("").append(attackBase[activeHero] + atkBonus[activeHero] + 50).toString(), statX + 44, neg,
    	                    Graphics.TOP | Graphics.LEFT);
                } else {
                	g.drawString(new StringBuffer().append("").append(attackBase[activeHero] + atkBonus[activeHero]).toString(), statX + 44, neg,
	                    Graphics.TOP | Graphics.LEFT);
                }
            	neg += fh + 4;
                g.drawString("防御:", statX, neg, Graphics.TOP | Graphics.LEFT);
                if (equipSlots[0][0] == 16 && equipSlots[0][1] == 19
                        && equipSlots[0][2] == 22) {
                    g.drawString(new StringBuffer().append("").append(defenseBase[activeHero] + bonusDef[activeHero] + 50).toString(),
                            statX + 44, 
                            neg, Graphics.TOP | Graphics.LEFT);
                } else {
                	g.drawString(new StringBuffer().append("").append(defenseBase[activeHero] + bonusDef[activeHero]).toString(),
                            statX + 44, 
                            neg, Graphics.TOP | Graphics.LEFT);
                }
            	neg += fh + 4;
                g.drawString("敏捷:", statX, neg, Graphics.TOP | Graphics.LEFT);
                g.drawString(new StringBuffer().append("").append(agilityStats[activeHero]).toString(), statX + 44, neg, Graphics.TOP | Graphics.LEFT);
            	neg += fh + 4;
                g.drawString("智力:", statX, neg, Graphics.TOP | Graphics.LEFT);
                if (equipSlots[0][0] == 18 && equipSlots[0][1] == 21
                        && equipSlots[0][2] == 24) {
                    g.drawString(new StringBuffer().append("").append(accumulatedGold[activeHero] + bonusMagic[activeHero] + 100).toString(),
                            statX + 44,
                            neg, Graphics.TOP | Graphics.LEFT);
                } else {
                	g.drawString(new StringBuffer().append("").append(accumulatedGold[activeHero] + bonusMagic[activeHero]).toString(),
	                        statX + 44,
	                        neg, Graphics.TOP | Graphics.LEFT);
                }
            	neg += fh + 4;
                g.drawString("HP:", statX, neg, Graphics.TOP | Graphics.LEFT);
                g.drawString(new StringBuffer().append("").append(currentHp[activeHero]).append("/").append(maxHp[activeHero]).toString(), statX + 36, neg, Graphics.TOP | Graphics.LEFT);
            	neg += fh + 4;
                g.drawString("MP:", statX, neg, Graphics.TOP | Graphics.LEFT);  
                g.drawString(new StringBuffer().append("").append(currentMp[activeHero]).append("/").append(maxMp[activeHero]).toString(), statX + 38, neg, Graphics.TOP | Graphics.LEFT);
            }else{
            	fh = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() + 10;
            	drawFrame(g, 0, 0, 239, 319);
            	g.setClip(0, 22, 239, 42);
            	g.setColor(0x501D58);
                g.fillRect(0, 22, 239, 42);
            	drawFrame(g, 0, 22, 239, 64);
            	g.setClip(25, 0, 189, 122);
            	g.setColor(0x2E1028);
            	g.fillRect(25, 0, 189, 122);
            	drawFrame(g, 25, 0, 214, 122);
            	g.setClip(0, 122, 239, 239);
            	g.drawLine(119, 122, 119, 130);
            	
            	int yn = 130;
            	g.setColor(0x501D58);
            	g.fillRect(33, yn, 173, fh + 2);
            	drawBorder(g, 33, yn, 206, yn + fh);
            	yn += fh + 6;
            	g.setColor(0x501D58);
            	g.fillRect(6, yn, 110, fh + 2);
            	drawBorder(g, 6, yn, 116, yn + fh);
            	g.setColor(0x501D58);
            	g.fillRect(122, yn, 110, fh + 2);
            	drawBorder(g, 122, yn, 233, yn + fh);
            	yn += fh + 6;
            	g.setColor(0x501D58);
            	g.fillRect(6, yn, 110, fh + 2);
            	drawBorder(g, 6, yn, 116, yn + fh);
            	g.setColor(0x501D58);
            	g.fillRect(122, yn, 110, fh + 2);
            	drawBorder(g, 122, yn, 233, yn + fh);
            	yn += fh + 6;
            	g.setColor(0x501D58);
            	g.fillRect(6, yn, 110, fh + 2);
            	drawBorder(g, 6, yn, 116, yn + fh);
            	g.setColor(0x501D58);
            	g.fillRect(122, yn, 110, fh + 2);
            	drawBorder(g, 122, yn, 233, yn + fh);
            	
            	// When counters[0] is 1, image 3 is drawn 45 px higher so the clip shows rows
            	// 45-96; otherwise it shows rows 0-44. This matches event type 16 with evt[11] set
            	// to 1 or 0.
            	if(counters[0]==1){
            		g.setClip(85, 45, 44, 52);
            		g.drawImage(ImageCache.loadImage(3), 85, 0, Graphics.TOP | Graphics.LEFT);
            	}else{
            		g.setClip(85, 45, 44, 45);
            		g.drawImage(ImageCache.loadImage(3), 85, 45, Graphics.TOP | Graphics.LEFT);
            	}
            	g.setClip(0, 0, 239, 319);
            	g.setColor(0x00FFFFFF);
            	g.drawString("LV", 8, 34, Graphics.TOP | Graphics.LEFT);
                g.drawString(new StringBuffer().append("").append(levels[activeHero]).toString(), 215, 34, Graphics.TOP | Graphics.LEFT);
                g.drawString(new StringBuffer().append("").append(heroNames[activeHero]).toString(), 119, 6, Graphics.TOP | Graphics.HCENTER);
                int rowY = 132;
                g.drawString("EXP:", 40, rowY, Graphics.TOP | Graphics.LEFT);
                g.drawString(new StringBuffer().append("").append(experience[activeHero]).toString(), 80, rowY, Graphics.TOP | Graphics.LEFT);
                rowY += fh + 6;
                g.drawString("攻击:", 10, rowY, Graphics.TOP | Graphics.LEFT);
                // Title bonuses appear only in this layout.
                g.drawString(new StringBuffer().append("").append(attackBase[activeHero] + atkBonus[activeHero] + attackTitleBonus).toString(), 54, rowY, Graphics.TOP | Graphics.LEFT);
                g.drawString("防御:", 126, rowY, Graphics.TOP | Graphics.LEFT);
                g.drawString(new StringBuffer().append("").append(defenseBase[activeHero] + bonusDef[activeHero] + defenseTitleBonus).toString(), 170, rowY, Graphics.TOP | Graphics.LEFT);
                rowY += fh + 6;
                g.drawString("敏捷:", 10, rowY, Graphics.TOP | Graphics.LEFT);
                g.drawString(new StringBuffer().append("").append(agilityStats[activeHero]).toString(), 54, rowY, Graphics.TOP | Graphics.LEFT);
                g.drawString("智力:", 126, rowY, Graphics.TOP | Graphics.LEFT);
                g.drawString(new StringBuffer().append("").append(accumulatedGold[activeHero] + bonusMagic[activeHero] + intellectTitleBonus).toString(), 170, rowY, Graphics.TOP | Graphics.LEFT);
                rowY += fh + 6;
                g.drawString("HP:", 10, rowY, Graphics.TOP | Graphics.LEFT);
                g.drawString(new StringBuffer().append("").append(currentHp[activeHero]).append("/").append(maxHp[activeHero]).toString(), 46, rowY, Graphics.TOP | Graphics.LEFT);
                g.drawString("MP:", 126, rowY, Graphics.TOP | Graphics.LEFT);  
                g.drawString(new StringBuffer().append("").append(currentMp[activeHero]).append("/").append(maxMp[activeHero]).toString(), 162, rowY, Graphics.TOP | Graphics.LEFT);
            }
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(0xEEE60B);
            g.fillTriangle(0, getHeight() - 20, 4, getHeight() - 16, 4, getHeight() - 24);
            g.fillTriangle(getWidth() - 5, getHeight() - 16, getWidth() - 5, getHeight() - 24, getWidth(), getHeight() - 20);
            g.setColor(0xEED37B);
            g.drawString("查看物品", 15, getHeight() - 3, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString("返回", 224, getHeight() - 3, Graphics.BOTTOM | Graphics.RIGHT);
        }
        // When bit 32 of evt[5] is set, a finished event is passed back to addUnit.
        if (redraw && (evt[5] & 32) != 0) {
            addUnit(evt);
        }
        return redraw;
    }
}
