/*
 * Runs a tile-map game screen with a repaint thread that asks for a frame every frameDelay
 * milliseconds while the canvas is shown. paint turns the pending key into a debounced key and
 * hands it either to the newest visible entry of actionQueue or to hero movement, then draws the
 * map, the sprites, the hero and the queue. Queue entries are byte arrays built by loadLevel or
 * initPacket; renderScene draws the newest visible one and runs its type's logic, startEvent sets
 * each one up, and advanceEvent, handleKey and handleChoice react to input and finish it.
 * loadLevel and loadStrings read the resources, and saveGame and loadGame store progress in one
 * fixed field order.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Queue and event entries are byte arrays: [2] is the id matched by findEntry, [3] the levelId
 * value it applies to, [4] the entry type, and [5] flags, where bit 1 marks an entry for removal
 * and bit 8 hides it from input and drawing.
 */
public class BattleCanvas extends GameCanvas implements Runnable {
  /**
   * Bit 1 of the flags byte. tryEnqueue clears it when an entry is queued and finishing code sets
   * it. After every key pass and every draw pass, dispatchKey and drawQueue remove each queued
   * entry that carries it.
   */
  private static final short FLAG_DONE = 1;

  /**
   * Bit 8 of the flags byte. hideEntry sets it, showEntry clears it, and loadLevel sets it again
   * on events whose key is listed in hiddenIds. Entries with it get no keys, are not drawn, and
   * give no sprite.
   */
  private static final byte FLAG_HIDDEN = 8;

  /**
   * Part selector for selectLinePart: PART_NAME returns the text after the marker, and any other
   * value returns the text before it.
   */
  private static final byte PART_NAME = 1;

  /**
   * Index of the flags byte inside an entry array.
   */
  private static final int FLAGS = 5;
  /**
   * Set by startEvent. renderScene calls startEvent only while this bit is clear, and the
   * finishing paths clear it, so an entry that is queued again is set up again.
   */
  private static final int FLAG_STARTED = 16;
  /**
   * When set, several finishing paths pass the entry to hideEntry so it stays hidden across
   * reloads. A battle event with this bit also starts each enemy with twice the HP.
   */
  private static final int FLAG_ONCE = 32;

  /**
   * cursorIndex value for a cancelled or empty list. advanceEvent passes it on unchanged as the
   * choice, and handleChoice treats it as no selection.
   */
  private static final int SEL_NONE = 255;

  /**
   * Number of hero slots; every per-hero array below has two entries to match.
   */
  private static final int MAX_PLAYERS = 2;

  // Item id that stands for money instead of an inventory item
  private static final int GOLD_ITEM = 99;

  /**
   * Colours are 0xRRGGBB values for Graphics.setColor. COLOR_TEXT_RGB is also the outline colour
   * in drawOutlinedText, which then draws the text itself in black.
   */
  private static final int COLOR_TEXT_RGB = 16777215;
  private static final int COLOR_BG_RGB = 3018792;
  private static final int COLOR_BAR_RGB = 7618929;
  private static final int COLOR_BORDER_RGB = 1103820;
  private static final int COLOR_ACCENT_RGB = 2975602;
  private static final int COLOR_PANEL_RGB = 144214;

  /**
   * Top y of the two hero status cells drawn by drawStatusBars.
   */
  private static final int STATUS_TOP = 8;
  /**
   * A status cell is this many font lines high: name, HP and MP.
   */
  private static final int STATUS_CELL_LINES_PER_ROW = 3;

    /**
     * paint uses it to switch to a new Fonts screen when key -6 gets through.
     */
    public static Display display;
    /**
     * The running canvas. It is set at the end of the constructor, after the repaint thread has
     * already started.
     */
    public static BattleCanvas instance;
    /**
     * Also copied into byte 3 of every packet by initPacket and compared with byte 3 of queued
     * entries by findEntry. loadLevel keeps only triggers and events owned by it or by an owner
     * 0xF0-0xFF, and loadStrings keeps only texts tagged with it.
     */
    public short levelId; // the loaded level; 240 selects the global texts
    /**
     * Entrance number. loadLevel takes the branch record whose entrance and level match, and a
     * finished map change passes it to runArrival.
     */
    public short entranceId;
    /**
     * Sum of the raw character bytes read by loadStrings, taken before they are unmasked.
     */
    public int checksum;
    /**
     * Key waiting for the next paint; 48 means none. keyPressed stores a key, and paint puts 48
     * back once the key has been used or dropped.
     */
    public static int pendingKey = 48;
    /**
     * Last key paint accepted; paint compares it with pendingKey to tell a new press from a held
     * one.
     */
    public static int lastKey = 48;
    /**
     * False while a key is held. paint clears pendingKey at the end of a frame only while this is
     * true, so a held key stays pending and repeats.
     */
    public boolean active = true;
    /**
     * Time the last new key was accepted; a held key repeats only after 300 ms have passed since
     * then.
     */
    public static long lastKeyTime;
    public static int level;
    /**
     * Filled by loadStrings at the indexes the resource gives. Slot 0 is overwritten by
     * drawInfoBox for wrapping, and slots 7 and 8 hold notices that a type-2 packet shows through
     * its byte 16.
     */
    public static String[] messages = new String[360]; // 文本表
    /**
     * Row texts of the list on screen. The list builders fill one row per entry, and renderScene
     * type 8 reads row evt[12 + 2j].
     */
    public static String[] itemNames = new String[50]; // item name strings
    /**
     * Four-byte value from the /ojd header, read as two big-endian words with the first as the
     * high half.
     */
    public static int dataLength;
    /**
     * Computed only when levelId is 240, from the time loadStrings took.
     */
    public static int loadSpeed; // 当前语言加载速度
    public static Image sheetImage; // 图块原图
    /**
     * loadTileImages cuts the sheet into 24 by 24 tiles in row order and then drops sheetImage.
     */
    public static Image[] tileImages; // 切割后的图块
    /**
     * Map pixel position shown at the screen's top-left. loadLevel centres it on the entrance and
     * clamps it to the level bounds, and scrollToFit moves it afterwards.
     */
    public static short cameraX;
    public static short cameraY; //视窗(屏幕)坐标
    /**
     * Map size in 24-pixel cells, derived from the level bounds. Cells outside it are drawn as
     * tile value 43.
     */
    public static short mapHeight;
    public static short mapWidth; //地图宽高
    /**
     * One byte per cell, row-major with mapWidth cells a row. The low seven bits index tileImages
     * and bit 7 flips the tile horizontally. isWalkable reads 127 as baseTile, and drawTileMap
     * draws baseTile beneath it.
     */
    public byte[] map;
    /**
     * First byte of the level record. loadLevel reads this many block length words in /ojm to find
     * where the level's map block starts.
     */
    public static int mapBlock;
    /**
     * Pixel position of the chosen entrance, 24 times the cell read from the branch record;
     * selectLevel copies it to the hero.
     */
    public static int anchorX;
    public static int anchorY;
    /**
     * Level bounds in pixels, each a cell number times 24. boundRight and boundBottom are the left
     * and top edges of the last column and row, so the area ends 24 pixels past them.
     */
    public static int boundLeft;
    public static int boundRight;
    public static int boundTop;
    public static int boundBottom;
    /**
     * When true, drawAll redraws the tile map, sprites and hero on the next frame and clears it.
     * Otherwise only the queue is drawn over the previous frame.
     */
    public boolean needRedraw;
    /**
     * Number of five-short records in use in spriteData; the array has room for 60.
     */
    public short spriteCount;
    // Five shorts per entry: type, id, x, y, depth
    public short[] spriteData = new short[300];
    /**
     * Layout of the text box used by renderScene type 2 and drawInfoBox. A page holds rowCount
     * lines textLineHeight pixels apart, and lines wrap at wrapWidth plus any width a missing
     * portrait leaves free.
     */
    public static short dialogWidth = 235;
    public static short dialogHeight = 62;
    public static short dialogY = 253;
    public static short textLineHeight = 20;
    public static short borderWidth = 4;
    public static short textIndent = 32;
    public static short lineGap = 3;
    public static short rowCount = 3;
    public static short wrapWidth = 200;
    /**
     * Top y of the first list row; the list builders set it to 28.
     */
    public static short listTop;
    /**
     * Rows read by loadLevel: entrance, level, then ids of the events that runArrival queues when
     * that entrance of that level is entered.
     */
    public byte[][] arrivals;
    /**
     * Events kept by loadLevel, at most 100. findEntry falls back to them when no queued entry has
     * the id.
     */
    public static short eventCount;
    public byte[][] events = new byte[100][];
    /**
     * Pending entries with the newest last. Only the newest entry without the hidden bit takes
     * keys and is drawn, and finished entries are removed after each key and each draw.
     */
    public Vector actionQueue = new Vector();
    /**
     * hiddenIds holds hiddenCount keys of hidden entries, each the id byte plus 256 times the
     * owner byte. saveGame stores them, and loadLevel hides matching events whenever a level
     * loads.
     */
    public static short hiddenCount;
    public short[] hiddenIds = new short[540];
    /**
     * Triggers kept by loadLevel, at most 100: [0] owner, [1] hit flag, [2]..[5] a cell box, [6]
     * child count, then the child event ids.
     */
    public byte[][] entries = new byte[100][];
    public static short entryCount;
    /**
     * Enemy tables indexed by enemy number, read by loadLevel: the message index of the name, kind
     * times 100 plus level, and the image code.
     */
    public static short[] enemyImageCodes;
    public static short[] enemyKindLevels;
    public static short[] nameIndexes;
    /**
     * Per-frame width and top band height for drawImageClipped, indexed by bits 10 and up of a
     * frame code.
     */
    public static short[] frameWidths;
    public static short[] frameOffsetY;
    /**
     * Only slot 0 is used: startEvent loads it for a battle and advanceEvent releases it.
     */
    public static Image[] enemyImages = new Image[2];
    public static int enemyImageCode;
    /**
     * Frame counter of the running event. Several types reset it in startEvent, battle phase
     * changes reset it, and each type counts its animation steps with it.
     */
    public static short eventFrame;
    /**
     * Last heal or item amount. Values from restoreHp and from HP items carry bit 15, which the
     * result text masks off.
     */
    public static short lastAmount;
    /**
     * Per-hero amounts of a party heal, shown when targetHero is 255.
     */
    public short[] restoredHp = new short[2];
    /**
     * Selected row of the open list, or SEL_NONE after a cancel. When a battle ends it instead
     * tells advanceEvent the outcome: 0 won, 1 lost, 2 fled.
     */
    public static int cursorIndex;
    /**
     * First list row on screen. handleKey moves it so that the cursor stays within the visible
     * rows.
     */
    public static int scrollOffset;
    /**
     * Experience from enemies defeated in this battle. It grows as each enemy reaches 0 HP and is
     * handed out by advanceEvent.
     */
    public static short battleExp;
    public short[] menuRows = new short[2]; // menu cursor row per hero
    /**
     * Action of the hero acting in battle: 99 for a plain attack, otherwise a KIND_ value.
     */
    public static short actionType;
    /**
     * Position in the message where wrapText continues. Callers reset it to 0 before wrapping a
     * new text.
     */
    public static int textPos;
    /**
     * Text drawInfoBox shows when a list has no rows; listTitle is drawn centred at the top of a
     * list screen.
     */
    public static String emptyListText;
    public static String listTitle;
    /**
     * Hero shown on the status screen; it is forced to 0 while partySize is 1.
     */
    public static int activeHero;
    /**
     * Trader pane: 0 shows the buy list at full price, 1 the sell list of held items at half.
     */
    public static int activePane;
    /**
     * Doubles the damage shown and applied by the current hit, in both directions.
     */
    public static boolean criticalHit;
    /**
     * Per-hero base stats, rebuilt from the level by resetStats, applyLevelStats and advanceEvent.
     */
    public int[] attackBase = new int[2];
    public int[] defenseBase = new int[2];
    public int[] agilityStats = new int[2];
    public int[] intellectBase = new int[2];
    /**
     * Phase 9 zeroes the damage an enemy deals when this is true. Phase 5 sets it from evadeChance
     * and phase 6 from missChance, both by the clock.
     */
    public static boolean missed;
    /**
     * Zeroes hero damage to enemies in phase 8; phase 2 clears it.
     */
    public static boolean evadeFlag;
    /**
     * Set by gainExperience when a hero gained a level. The skill unlocks in advanceEvent test it
     * and clear it.
     */
    public static boolean leveledUp;
    /**
     * Keep the two threshold skills in advanceEvent from being granted twice; resetStats clears
     * them.
     */
    public static boolean bonusOneGranted;
    public static boolean bonusTwoGranted;
    /**
     * Percent chances compared with the clock's millisecond value mod 100.
     */
    public static int evadeChance;
    public static int missChance;
    /**
     * Price shown for the selected trader row, recomputed every frame.
     */
    public static int goldPrice;
    /**
     * Enemy whose turn it is. It counts up from 0 after every living hero has acted in the round.
     */
    public static int actingEnemy = 0;
    /**
     * HP of up to three enemies; 0 marks an enemy that is defeated or absent.
     */
    public int[] enemyHp = new int[3];
    /**
     * Enemy slot aimed at. The low nibble is a slot from 0 to 2; a nonzero high nibble means every
     * enemy.
     */
    public static short targetSlot;
    /**
     * Cyclic neighbours over three slots: next of 2 is 0 and previous of 0 is 2.
     * nextIndex and prevIndex are inverse permutations: nextIndex[prevIndex[s]] == s. Enemy j sits
     * at slot nextIndex[j].
     */
    public int[] nextIndex = {1, 2, 0};
    public int[] prevIndex = {2, 0, 1};
    /**
     * Damage percentage from 95 to 109, taken from the clock when an attack lands.
     */
    public static int damageRoll;
    /**
     * Trigger entry most recently hit. Battles and type-12 events set bit 0 of its byte 1, which
     * hitTrigger requires to be clear, so that trigger stays off until resetObjectFlags. Random
     * battles put a fresh array here instead.
     */
    public static byte[] lastTrigger;
    /**
     * Saved cursor and scroll of each trader pane, so switching panes or refreshing after a trade
     * returns to the same row.
     */
    public static int leftPaneCursor;
    public static int rightPaneCursor;
    public static int leftPaneScroll;
    public static int rightPaneScroll;
    /**
     * Number of list rows on screen.
     */
    public static short visibleRows;
    /**
     * Rows in the battle command menu; menuRows wraps within it.
     */
    public static short battleMenuSize = 4;
    /**
     * Left x of the buy and sell box drawn beside the selected trader row.
     */
    public static short tradeBoxX;
    public static Image heroImage;
    public static Image peopleImage;
    public static short[] itemIds; // message index of each item
    public static int[] itemPrices; // item prices
    /**
     * Tile indexes the hero may stand on. isWalkable compares only the low seven bits.
     */
    public byte[] walkableTiles; // 可通行的图块编号
    /**
     * Three enemy indexes packed into 24 bits, one per byte.
     */
    public static int encounters;
    /**
     * Tile drawn beneath map values listed in drawTileMap's overTiles, and used for map value 127
     * by isWalkable. Bit 7 flips it.
     */
    public static byte baseTile;
    public static boolean soundOn = true;
    /**
     * Display names of the two heroes, indexed by slot.
     */
    public static String[] heroNames = {"\u7ea2\u9b54", "\u732b\u5996"};
    /**
     * Heroes in the party, 1 or 2. Per-hero loops in battle run below it.
     */
    public static short partySize = 1;
    /**
     * -1 marks a hero who is down.
     * -1 marks a slot the turn code skips.
     */
    public int[] alive = new int[2];
    /**
     * Bit 0 is set when a hero has acted this round and locks that hero's command keys.
     * advanceTurn checks it, and each new round clears it.
     */
    public int[] actedFlags = new int[2];
    /**
     * Hero slot whose command menu is active.
     */
    public static int activeSlot;
    /**
     * Hero chosen for a heal; 255 marks the whole party.
     */
    public static int targetHero;
    /**
     * Hero hit by the acting enemy; the phase 9 test also accepts 255.
     */
    public static int enemyTarget;
    public int[] maxHp = new int[2];
    public int[] currentHp = new int[2];
    public int[] maxMp = new int[2];
    public int[] currentMp = new int[2];
    public int[] levels = new int[2];
    public int[] totalExp = new int[2];
    public int[] levelExp = new int[2];
    /**
     * Money. It is capped at 99999 wherever it is increased.
     */
    public static int gold;
    /**
     * Count held of each item id. The same id also indexes itemIds, itemPrices and effectData.
     */
    public short[] inventory = new short[50];
    // Equipment keyed by hero: [hero][slot]
    public short[][] equipSlots = new short[2][4];
    /**
     * Number of entries of learnedSkills in use for each hero.
     */
    public short[] learnedCount = new short[2];
    /**
     * Up to three forge ingredients by item id; 0 marks an empty pick.
     */
    public short[] recentPicks = new short[3];
    public static short recentIndex;
    /**
     * Equipment bonuses per hero, written by applyEffect when an item is equipped.
     */
    public int[] atkBonus = new int[2];
    public int[] bonusDef = new int[2];
    public int[] bonusMagic = new int[2];
    /**
     * Shared bonuses, one point per use of items 5, 6 and 7.
     */
    public static int attackTitleBonus;
    public static int defenseTitleBonus;
    public static int intellectTitleBonus;
    /**
     * Script counters changed by type-22 events and tested by conditional packets in tryEnqueue.
     * counters[0] equal to 1 switches the hero stat formulas to their second set.
     */
    public byte[] counters = new byte[16];
    /**
     * These values also index skillLearnLevels in gainExperience.
     */
    public static short KIND_SPELL_MINOR = 0;
    public static short KIND_SPELL_LIGHT = 1;
    public static short KIND_SPELL_STRONG = 2;
    public static short KIND_SPELL_HEAVY = 3;
    public static short KIND_SUPPORT_TOP = 4;
    public static short KIND_SPELL_GRAND = 5;
    public static short KIND_SPELL_ULTIMATE = 6;
    public static short KIND_SUPPORT_LOW = 7;
    public static short KIND_SUPPORT_LOW_ALT = 8;
    public static short KIND_STRIKE_LIGHT = 9;
    public static short KIND_STRIKE_NORMAL = 10;
    public static short KIND_SUPPORT_MID = 11;
    public static short KIND_SUPPORT_MID_ALT = 12;
    public static short KIND_SUPPORT_HIGH = 13;
    public static short KIND_SUPPORT_HIGH_ALT = 14;
    public static short KIND_STRIKE_FULL = 15;
    public static short KIND_STRIKE_HEAVY = 16;
    /**
     * 17 ids, the same count as the KIND_ values 0 to 16.
     * Indices into messages for the skill names, indexed by the KIND_ values.
     * Looked up by skill id when the skill list is built, so skill ids in learnedSkills must lie
     * in 0..16.
     */
    public static final short[] skillNameIds = {336, 337, 338, 339, 340, 341, 342, 343, 344, 345, 346, 347, 348, 349, 350, 351,
            352};
    /**
     * Skill ids per hero in learned order; learnedCount says how many are valid.
     */
    public short[][] learnedSkills = new short[2][30];
    public static final byte[] skillLearnLevels = {0, 0, 0, 0, 0, 0, 0, 4, -4, 5, 10, 10, -10, 16, -16, 25, 30};
    /**
     * Two bytes per item id: an effect flags byte and a value byte, read by applyEffect.
     */
    public byte[] effectData;
    /**
     * Hero's top-left in map pixels; the body box below is relative to it.
     */
    public static int heroX;
    public static int heroY;
    public static short facing; // walking direction
    /**
     * Pixels per step; loadLevel sets it to 12.
     */
    public static short stepSize = 8;
    /**
     * Walking frame 0 or 1, flipped on every direction key.
     */
    public static short animFrame;
    public static short heroWidth;
    public static short heroHeight;
    /**
     * Body box inside the sprite, used for collision and triggers: x, y, width, height.
     */
    public static short bodyX;
    public static short bodyY;
    public static short bodyWidth;
    public static short bodyHeight;
    /**
     * Chooses which perpendicular direction handleMoveKey tries when a step is blocked. It flips
     * when that side step fails as well.
     */
    public static boolean altTurn;
    /**
     * Steps taken since the last encounter roll, from 0 to 31.
     */
    public static short stepCount;
    /**
     * True between showNotify and hideNotify; the repaint thread idles while it is false.
     */
    public static boolean running = false;
    /**
     * Makes the stat rebuild in advanceEvent run only once.
     */
    public static boolean statsRebuilt = false;
    public static int score;
    /**
     * Milliseconds of play, added on frames that carry a key.
     */
    public static long playTime;
    public static long lastFrameTime = 0L;
    public static int battlesWon;
    public static int rewardCount;
    /**
     * Milliseconds between repaints requested by run.
     */
    public static short frameDelay = 150;
    /**
     * Experience needed for the next level, set by gainExperience.
     */
    public int expNeeded = 0;
    public int idleLimit;

    /**
     * GameCanvas(false) leaves key events going to keyPressed and keyReleased. The repaint thread
     * starts before instance is set, and run only repaints once showNotify sets running.
     */
    public BattleCanvas() {
        super(false);
        this.setFullScreenMode(true);
        new Thread(this).start();
        instance = this;
    }

    /**
     * Waits with Thread.yield until frameDelay has passed, then requests a repaint if the canvas
     * is shown. The loop has no exit.
     */
    public final void run() {
        while (true) {
            long startTime = System.currentTimeMillis();
            while (System.currentTimeMillis() - startTime < frameDelay) {
                Thread.yield();
            }
            if (!BattleCanvas.running) continue;
            this.repaint();
        }
    }

    /**
     * True only when no visible entry is queued and handleMoveKey returned bit 2: a key that is
     * not a direction, or a direction whose step met no blocking trigger. paint then goes on to
     * its soft-key and fire handling.
     */
    public final boolean isActionPressed(int key) {
        // With a visible entry the key only goes to dispatchKey, and this returns false, so paint
        // just draws the frame.
        if (this.hasVisibleEntries()) {
            boolean handled = this.dispatchKey(key);
            if (handled) {
                this.needRedraw = true;
            }
            return false;
        }
        if ((this.handleMoveKey(key) & 2) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Records the key for the next paint and marks it as held.
     */
    public final void keyPressed(int key) {
        this.active = false;
        pendingKey = key;
        this.repaint();
    }

    public final void keyReleased(int key) {
        this.active = true;
    }

    public final void hideNotify() {
        BattleCanvas.running = false;
    }

    /**
     * Forces a full redraw and drops any stale key when the canvas is shown again.
     */
    public final void showNotify() {
        BattleCanvas.running = true;
        this.needRedraw = true;
        BattleCanvas.pendingKey = 48;
        System.gc();
        this.repaint();
    }

    // Splits a line at the "/n" marker: PART_NAME is the name after it, any other part the text before it.
    public static final String selectLinePart(String line, int part) {
        String before;
        String s;
        // Example: "abc/ndef" gives "def" for PART_NAME and "abc" for part 0.
        int idx = line.indexOf("/n");
        // With no marker, PART_NAME is the whole line and every other part is empty.
        if (-1 == idx) {
            s = line;
            before = "";
        } else {
            before = line.substring(0, idx);
            s = line.substring(idx + 2);
        }
        if (part == PART_NAME) {
            return s;
        }
        return before;
    }

    public final void paint(Graphics g) {
        int key;
        // lastKey holds the last key seen. A new key acts at once; the same key repeats only
        // after being held more than 300 ms, and acts as 48 before that.
        if (BattleCanvas.lastKey != BattleCanvas.pendingKey) {
            lastKey = pendingKey;
            key = pendingKey;
            lastKeyTime = System.currentTimeMillis();
        } else if (System.currentTimeMillis() - lastKeyTime > 300L) {
            key = lastKey;
        } else {
            key = 48;
        }
        // Play time is counted only on frames with a key. A gap under 10 seconds since the
        // previous such frame is added in full and a longer gap as 5 seconds: a key 2 s later adds
        // 2000 ms, one a minute later adds 5000 ms.
        if (key != 48) {
            if (System.currentTimeMillis() - lastFrameTime < 10000L) {
                playTime += System.currentTimeMillis() - lastFrameTime;
            } else {
                playTime += 5000L;
            }
            lastFrameTime = System.currentTimeMillis();
        }
        // When a visible queue entry took the key, or handleMoveKey did not set bit 2, the key is
        // dropped and the frame is drawn.
        if (!this.isActionPressed(key)) {
            BattleCanvas.pendingKey = 48;
            this.drawAll(g);
            return;
        }
        // Key -6 leaves this screen for a new Fonts screen linked back to this canvas.
        if (key == -6) {
            Fonts menu = new Fonts();
            menu.canvas = this;
            menu.init();
            BattleCanvas.display.setCurrent(menu);
            return;
        }
        // Key 53 while standing at (168, 192) facing up on level 0 or 2 queues a type-24 forge
        // panel; the key is then consumed.
        if (key == 53 && (this.levelId == 0 || this.levelId == 2) && BattleCanvas.heroX == 168 && BattleCanvas.heroY == 192 && BattleCanvas.facing == 3) {
            byte[] e = new byte[27];
            initPacket(e, (byte) -5, (byte) 24);
            e[7] = 0;
            this.tryEnqueue(e);
            pendingKey = 48;
            key = 48;
        }
        // Key -7 queues a type-11 status screen and consumes the key.
        if (key == -7) {
            byte[] packet = new byte[27];
            initPacket(packet, (byte) -5, (byte) 11);
            packet[7] = 0;
            this.tryEnqueue(packet);
            pendingKey = 48;
            key = 48;
        }
        // For -5, triggers are tested first at the hero's own body centre with flag 8, then one
        // step ahead with flag 4. The first hit ends this frame without drawing.
        if (key == -5 || key == -6) {
            if (this.hitsEntry(BattleCanvas.facing, BattleCanvas.heroX, BattleCanvas.heroY, 8)) return;
            if (this.hitsEntry(BattleCanvas.facing, BattleCanvas.heroX, BattleCanvas.heroY, 4)) return;
        }
        this.drawAll(g);
        // While the key is still held, pendingKey stays set so the next frame sees it again.
        if (this.active) {
            BattleCanvas.pendingKey = 48;
        }
    }

    /**
     * Redraws the map layers only when needRedraw is set. Sprites at or above the hero's feet line
     * are drawn first, then the hero, then the rest, so objects lower on screen cover the hero. An
     * exception while drawing is caught and the frame ends there.
     */
    public final void drawAll(Graphics g) {
        try {
            if (this.needRedraw) {
                this.needRedraw = false;
                this.drawTileMap(g, 24, 24, cameraX - boundLeft, cameraY - boundTop, this.getWidth(), this.getHeight());
                this.drawSpriteEntries(g, heroY + bodyY + bodyHeight, false);
                this.drawHero(g);
                this.drawSpriteEntries(g, heroY + bodyY + bodyHeight, true);
            }
            this.drawQueue(g);
            return;
        }
        catch (Exception e) {}
    }

    /**
     * Maps a sprite set code to its image: 127 and -8 take a tile with the frame masked to 0..127,
     * -4 the people sheet and -5 the hero sheet. Other sets give null.
     */
    public final Image getImage(int set, int frame) {
        if (set == 127 || set == -8) {
            return tileImages[frame & 127];
        }
        if (set == -4) {
            return peopleImage;
        }
        if (set == -5) {
            return heroImage;
        }
        return null;
    }

    public final int getSpriteOffset(int set, int frame) {
        if (set == -5) {
            // Offsets pair with getImage: -5 with heroImage steps 52 per frame, -4 with peopleImage
            // steps 53. Frame 2 on -5 gives -104; other sets get 0.
            return -(frame * 52);
        }
        if (set == -4) {
            return -(frame * 53);
        }
        return 0;
    }

    /**
     * Loads entrance 0 of level 0 and queues its arrival events.
     */
    public final void resetView() {
        this.selectLevel(0, 0);
        this.runArrival(0, 0);
    }

    // Returns the next line of the message that fits in the given width, continuing from textPos.
    public static final String wrapText(int messageIndex, int width) {
        String text = messages[messageIndex];
        int startPos = textPos;
        int w = 0;
        StringBuffer line = new StringBuffer();
        int pos = startPos;
        while (pos < text.length()) {
            // A newline ends the line and is skipped, so the next call starts after it.
            if (text.charAt(pos) == '\n') {
                textPos = pos + 1;
                return line.toString();
            }
            // The character that would overflow stays at textPos for the next call. Example: width
            // 20 with 12-pixel characters returns one character per call.
            if (w + Fonts.font.charWidth(text.charAt(pos)) > width) {
                textPos = pos;
                return line.toString();
            }
            // A carriage return is not copied, but its width still counts.
            if (text.charAt(pos) != '\r') {
                line.append(text.charAt(pos));
            }
            w += Fonts.font.charWidth(text.charAt(pos));
            ++pos;
        }
        textPos = pos;
        // At the end of the text, a call that measured nothing returns null, which the page loops
        // treat as no line.
        if (w > 0) {
            return line.toString();
        }
        return null;
    }

    public static final boolean isTextEnd(int messageIndex) {
        // True once wrapText has consumed the whole message.
        return messages[messageIndex].length() == textPos;
    }

    /**
     * Sends a key to the newest entry without the hidden bit through handleKey, then drops
     * finished entries. The result asks isActionPressed for a full redraw.
     */
    public final boolean dispatchKey(int key) {
        byte[] entry;
        if (this.actionQueue.size() <= 0) {
            return false;
        }
        boolean result = false;
        // Finds the newest entry without bit 8. isActionPressed calls this only when
        // hasVisibleEntries found one.
        int i = this.actionQueue.size() - 1;
        do {
            entry = (byte[])this.actionQueue.elementAt(i);
            --i;
        } while ((entry[5] & 8) != 0 && i >= 0);
        // The handler may queue new entries and finish old ones; finished ones are removed just
        // below.
        result = this.handleKey(entry, key);
        // Walks from the end so that removing an entry does not skip the next one.
        i = this.actionQueue.size() - 1;
        while (i >= 0) {
            if ((((byte[])this.actionQueue.elementAt(i))[5] & 1) != 0) {
                this.actionQueue.removeElementAt(i);
            }
            --i;
        }
        // Battle and list entries report false even when they used the key, so no full redraw is
        // requested for them.
        if (entry[4] == 3 || entry[4] == 8) {
            result = false;
        }
        return result;
    }

    /**
     * Draws the newest entry without the hidden bit through renderScene, then drops finished
     * entries.
     */
    public final void drawQueue(Graphics g) {
        if (this.actionQueue.size() <= 0) {
            return;
        }
        int i = this.actionQueue.size() - 1;
        byte[] entry;
        do {
            entry = (byte[])this.actionQueue.elementAt(i);
            --i;
        } while ((entry[5] & 8) != 0 && i >= 0);
        // Every queued entry is hidden, so nothing is drawn.
        if ((entry[5] & 8) != 0) {
            return;
        }
        boolean finished = this.renderScene(g, entry);
        byte type = entry[4];
        i = this.actionQueue.size() - 1;
        while (i >= 0) {
            if ((((byte[])this.actionQueue.elementAt(i))[5] & 1) != 0) {
                this.actionQueue.removeElementAt(i);
            }
            --i;
        }
        // When the drawn entry finished this frame, the next visible one is drawn in the same
        // frame; a battle stops the chain.
        if (finished && type != 3) {
            this.drawQueue(g);
        }
    }

    public final void clearQueue() {
        // hiddenCount is reset together with the queue.
        hiddenCount = 0;
        this.actionQueue.removeAllElements();
    }

    public final boolean hasVisibleEntries() {
        // True when any queued entry lacks the hidden bit.
        int j = 0;
        while (j < this.actionQueue.size()) {
            if ((((byte[])this.actionQueue.elementAt(j))[5] & 8) == 0) {
                return true;
            }
            ++j;
        }
        return false;
    }

    public final byte[] findEntry(byte item) {
        byte[] e = null;
        // The queue is searched first, oldest entry first, and needs the owner to match or be
        // 0xF0-0xFF. The loaded events are then matched by id alone. Returns null when neither has
        // the id.
        int i = 0;
        while (i < this.actionQueue.size()) {
            e = (byte[])this.actionQueue.elementAt(i);
            // A facing byte whose high four bits are all set matches any levelId.
            if (e[2] == item && (e[3] == this.levelId || (e[3] & 240) == 240)) {
                return e;
            }
            ++i;
        }
        i = 0;
        while (i < BattleCanvas.eventCount) {
            if (this.events[i][2] == item) {
                return this.events[i];
            }
            ++i;
        }
        return null;
    }

    public final void runArrival(int entrance, int levelIndex) {
        // Queues, through tryEnqueue, every listed event that is not hidden for each row matching
        // this entrance and level. Each listed id must resolve through findEntry.
        for (int ti = 0; ti < this.arrivals.length; ++ti) {
            // Rows of arrivals are entrance, level, then entry ids. Both are read unsigned, 0 to 255.
            if (entrance != (this.arrivals[ti][0] & 255) || levelIndex != (this.arrivals[ti][1] & 255)) continue;
            for (int si = 0; si < this.arrivals[ti].length - 2; ++si) {
                byte[] e = this.findEntry(this.arrivals[ti][2 + si]);
                if ((e[5] & 8) != 0) continue;
                this.tryEnqueue(e);
            }
        }
    }

    public final void addEventSprites() {
        // Adds a sprite record for every loaded event without the hidden bit; updateSpriteEntry
        // itself skips events that have no sprite.
        int i = 0;
        while (i < BattleCanvas.eventCount) {
            byte[] e = this.events[i];
            if ((e[5] & 8) == 0) {
                this.updateSpriteEntry(e, true);
            }
            ++i;
        }
    }

  /**
   * Sets an entry up the first time renderScene draws it, chosen by the type in byte 4. Some types
   * finish here, others prepare state and call advanceEvent. renderScene does not use the result.
   */
  public final boolean startEvent(byte[] event) {
    // Every event first gets bit 1 cleared and bit 16 set in the flags byte. Type 5 below
    // reverses both.
    event[FLAGS] &= ~FLAG_DONE;
    event[FLAGS] |= FLAG_STARTED;

    // Type 20 queues a small type-20 packet with byte 11 set to -7, then passes byte 11 of the
    // event to Resources.handler.
    if (event[4] == 20) {
      if ((event[FLAGS] & FLAG_ONCE) != 0) {
        hideEntry(event);
      }

      // The 27-byte reply is queued before the handler gets event[11].
      byte[] reply = new byte[27];
      initPacket(reply, (byte) -5, (byte) 20);
      reply[11] = -7;
      tryEnqueue(reply);
      Resources.handler.handle(event[11]);
    }

    // A text starts at page 0. advanceEvent, with the done bit just cleared, counts it up to page
    // 1 and returns false.
    if (event[4] == 2) {
      event[12] = 0;
      textPos = 0;
      return advanceEvent(event);
    }

    // A trader opens on the buy pane. Its list is a new type-8 packet with id -3, queued above the
    // trader and linked back to it through byte 1.
    if (event[4] == 15) {
      activePane = 0;

      byte listPacket[] = new byte[120];
      leftPaneCursor = 0;
      rightPaneCursor = 0;
      leftPaneScroll = 0;
      rightPaneScroll = 0;

      scrollOffset = 0;
      level = 0;
      initPacket(listPacket, (byte) -3, (byte) 8);
      visibleRows = 10;
      listTop = 28;
      tradeBoxX = 120;
      buildBuyMenu(listPacket, event);
      tryEnqueue(listPacket);
      return false;
    }

    // These types only reset eventFrame and return false.
    if (event[4] == 4 || event[4] == 13 || event[4] == 17 || event[4] == 16 || event[4] == 23) {
      eventFrame = 0;
      return false;
    }

    // Starts a battle. Byte 7 is the phase, byte 11 the enemy index, bits 3 and up of byte 14 the
    // extra enemies, and byte 12 two frame-mode bits per enemy.
    if (event[4] == 3) {
      int i;

      recentIndex = 0;
      scrollOffset = 0;
      cursorIndex = 0;
      activeSlot = 0;

      // Living heroes get their own slot number in alive; a slot with no HP moves activeSlot on.
      for (i = 0; i < MAX_PLAYERS; i++) {
        if (currentHp[i] > 0) {
          alive[i] = i;
        } else {
          nextActivePlayer();
        }
      }

      // Bit 0 of lastTrigger[1] is cleared here and set by type 12 after HP and MP are refilled.
      lastTrigger[1] &= ~0x01;

      event[7] = 0;
      eventFrame = 0;
      // The aim starts at the slot of enemy 0, which is slot 1.
      targetSlot = (short) nextIndex[0];

      for (i = 0; i < 3; i++) {
        enemyHp[i] = 0;
      }

      // This writes (event[14] >> 3) + 1 entries, so event[14] must stay within 0..23 to fit
      // the three slots. For example, 17 >> 3 = 2 gives three entries. A negative byte gives no
      // entries.
      for (i = 0; i < (event[14] >> 3) + 1; i++) {
        enemyHp[i] = getEnemyHp(event[11]);
        if ((event[5] & FLAG_ONCE) != 0) {
          enemyHp[i] *= 2;
        }
      }

      battleExp = 0;

      // High bits select the image set, low byte the image within it
      enemyImageCode = enemyImageCodes[event[11]];
      enemyImages[0] = Resources.loadImagePart(8 + (enemyImageCode >> 10), enemyImageCode & 0xff);
      // Images 0 and 1 are released before the battle images are loaded.
      Resources.images[0] = null;
      Resources.images[1] = null;
      System.gc();

      // Battle images: 17 and 18 for the centred spell effects, 15 and 16 for the effects over the
      // target, 22 the command menu, 19 the status icons.
      Resources.images[6] = Resources.loadImage(17);
      Resources.images[10] = Resources.loadImage(15);
      Resources.images[11] = Resources.loadImage(16);
      Resources.images[7] = Resources.loadImage(18);
      Resources.images[8] = Resources.loadImage(22);
      Resources.images[5] = Resources.loadImage(19);

      return advanceEvent(event);
    }

    if (event[4] == 8) {
      // A list reopened after a cancel starts at its top row.
      if (cursorIndex == SEL_NONE) {
        cursorIndex = 0;
        scrollOffset = 0;
      }

      // This pulls cursorIndex down to event[11] - 1 and scrolls back by the same number of
      // steps, never below 0. Example: a cursor of 5 with a count of 3 takes two steps, and a
      // scroll of 4 becomes 2.
      while (cursorIndex >= event[11]) {
        cursorIndex--;
        scrollOffset--;
        if (scrollOffset < 0) {
          scrollOffset = 0;
        }
      }

      // With the done bit clear, advanceEvent returns false and leaves the list open.
      event[FLAGS] &= ~FLAG_DONE;
      return advanceEvent(event);
    }

    // Status and forge screens start at the top. advanceEvent returns false for these types.
    if (event[4] == 11 || event[4] == 24) {
      scrollOffset = 0;
      event[FLAGS] &= ~FLAG_DONE;
      return advanceEvent(event);
    }

    // Only the first partySize players are refilled, and there are at most MAX_PLAYERS of them.
    if (event[4] == 12) {
      for (int i = 0; i < partySize; i++) {
        currentHp[i] = maxHp[i];
        currentMp[i] = maxMp[i];
      }

      if ((event[FLAGS] & FLAG_ONCE) != 0) {
        hideEntry(event);
      }

      // This disables the trigger that started the event until resetObjectFlags clears the bit.
      lastTrigger[1] |= FLAG_DONE;
    }

    if (event[4] == 5) {
      // Type 5 gives or takes items and money and shows the result. It is marked done at once, so
      // the queue drops it after this frame.
      rewardCount++;

      event[FLAGS] |= FLAG_DONE;
      event[FLAGS] &= ~FLAG_STARTED;

      // The sign of byte 13 picks which of the two opening texts goes into messages[8].
      if (event[13] < 0) {
        messages[8] = "\u5931\u53bb";
      } else {
        messages[8] = "\u5f97\u5230 ";
      }

      // Payload holds (item id, amount) pairs
      for (int i = 0; i < event[11]; i++) {
        if (i > 0) {
          messages[8] += "\u548c ";
        }

        if (event[11 + (2 * i) + 1] == GOLD_ITEM) {
          // Money counts in hundreds: an amount of 3 adds 300 and a negative amount subtracts. The
          // text shows the absolute value.
          gold += event[11 + (2 * i) + 2] * 100;
          messages[8] += Math.abs(event[11 + (2 * i) + 2] * 100) + " G";

          if (gold > 99999) {
            gold = 99999;
          }
        } else {
          // The item id indexes both inventory (50 entries) and itemIds.
          inventory[event[11 + (2 * i) + 1]] += event[11 + (2 * i) + 2];
          String itemName = selectLinePart(messages[itemIds[event[11 + (2 * i) + 1]]], PART_NAME);

          messages[8] += Math.abs(event[11 + (2 * i) + 2]) + " \u4e2a" + itemName;
        }

      }

      // The notice is a type-2 text packet showing messages[8] with portrait set -5, frame 0.
      byte[] notice = new byte[27];

      initPacket(notice, (byte) -5, (byte) 2);
      notice[13] = -5;
      notice[14] = 0;
      notice[15] = 1;
      notice[16] = 8;
      tryEnqueue(notice);

      if ((event[FLAGS] & FLAG_ONCE) != 0) {
        hideEntry(event);
      }
    }

    // Type 19 does its work in renderScene.
    if (event[4] == 19) {
      return false;
    }

    return true;
  }

  /**
   * Makes a hidden entry visible again. It clears the hidden and done bits, removes its key from
   * hiddenIds keeping the order, and adds its sprite only when the key was listed.
   */
  public final void showEntry(byte[] entry) {
    // Clears the same two flag bits that hideEntry sets.
    entry[FLAGS] &= ~FLAG_HIDDEN;
    entry[FLAGS] &= ~FLAG_DONE;

    // The id is little-endian in bytes 2 and 3. For example, 0x34 and 0x12 give 0x1234 = 4660. The
    // cast to short makes ids of 32768 and above negative, the same way hideEntry does.
    short id = (short)((entry[2] & 255) + ((entry[3] & 255) * 256));

    int j;
    for (j = 0; j < hiddenCount; j++) {
      if (hiddenIds[j] == id) {
        // hiddenCount is decremented before the shift, so j + 1 never reaches past the old last
        // entry. If the id is not found, j equals hiddenCount and nothing moves.
        hiddenCount--;
        updateSpriteEntry(entry, true);
        break;
      }
    }

    for (; j < hiddenCount; j++) {
      hiddenIds[j] = hiddenIds[j + 1];
    }
  }

  /**
   * Marks an entry hidden and done, records its key in hiddenIds, and removes its sprite record.
   */
  public final void hideEntry(byte[] entry) {
    entry[FLAGS] |= FLAG_HIDDEN;
    entry[FLAGS] |= FLAG_DONE;

    // Same key as showEntry: the id byte plus 256 times the owner byte.
    short id = (short)((entry[2] & 0xff) + ((entry[3] & 0xff) * 256));

    int j;
    for (j = 0; j < hiddenCount; j++) {
      if (hiddenIds[j] == id) {
        break;
      }
    }

    // The id is appended only if it is absent, so hiddenIds never holds duplicates.
    // updateSpriteEntry runs either way.
    if (j == hiddenCount) {
      // hiddenIds has room for 540 keys.
      hiddenIds[hiddenCount++] = id;
    }

    updateSpriteEntry(entry, false);
  }

  /**
   * Draws the text four times one pixel off in COLOR_TEXT_RGB, then once in black on top, giving a
   * light outline.
   */
  public static final void drawOutlinedText(Graphics g, String s, int x, int y, int anchor) {
    g.setColor(COLOR_TEXT_RGB);
    g.drawString(s, x - 1, y, anchor);
    g.drawString(s, x + 1, y, anchor);
    g.drawString(s, x, y - 1, anchor);
    g.drawString(s, x, y + 1, anchor);
    g.setColor(0);
    g.drawString(s, x, y, anchor);
  }

  /**
   * Draws a three-pixel rule in border, accent and border colours. Only horizontal or vertical
   * lines are drawn; other coordinates draw nothing.
   */
  public static final void drawSeparator(Graphics g, int x1, int y1, int x2, int y2) {
    if (y1 == y2) {
      g.setColor(COLOR_BORDER_RGB);
      g.drawLine(x1, y1, x2, y2);
      g.setColor(COLOR_ACCENT_RGB);
      g.drawLine(x1, y1 + 1, x2, y2 + 1);
      g.setColor(COLOR_BORDER_RGB);
      g.drawLine(x1, y1 + 2, x2, y2 + 2);
    }

    if (x1 == x2) {
      g.setColor(COLOR_BORDER_RGB);
      g.drawLine(x1, y1, x2, y2);
      g.setColor(COLOR_ACCENT_RGB);
      g.drawLine(x1 + 1, y1, x2 + 1, y2);
      g.setColor(COLOR_BORDER_RGB);
      g.drawLine(x1 + 2, y1, x2 + 2, y2);
    }
  }

  /**
   * Draws five nested rectangles: accent at insets 0 and 2, border at 1 and 3, panel at 4. Then it
   * draws four 16-pixel corners from image 7 and leaves the clip on the last corner.
   */
  public static final void drawFrame(Graphics g, int x1, int y1, int x2, int y2) {
    g.setColor(COLOR_ACCENT_RGB);
    g.drawLine(x1, y1, x2, y1);
    g.drawLine(x1, y1, x1, y2);
    g.drawLine(x2, y1, x2, y2);
    g.drawLine(x1, y2, x2, y2);

    g.drawLine(x1 + 2, y1 + 2, x2 - 2, y1 + 2);
    g.drawLine(x1 + 2, y1 + 2, x1 + 2, y2 - 2);
    g.drawLine(x2 - 2, y1 + 2, x2 - 2, y2 - 2);
    g.drawLine(x1 + 2, y2 - 2, x2 - 2, y2 - 2);

    g.setColor(COLOR_PANEL_RGB);
    g.drawLine(x1 + 4, y1 + 4, x2 - 4, y1 + 4);
    g.drawLine(x1 + 4, y1 + 4, x1 + 4, y2 - 4);
    g.drawLine(x2 - 4, y1 + 4, x2 - 4, y2 - 4);
    g.drawLine(x1 + 4, y2 - 4, x2 - 4, y2 - 4);

    g.setColor(COLOR_BORDER_RGB);
    g.drawLine(x1 + 1, y1 + 1, x2 - 1, y1 + 1);
    g.drawLine(x1 + 1, y1 + 1, x1 + 1, y2 - 1);
    g.drawLine(x2 - 1, y1 + 1, x2 - 1, y2 - 1);
    g.drawLine(x1 + 1, y2 - 1, x2 - 1, y2 - 1);

    g.drawLine(x1 + 3, y1 + 3, x2 - 3, y1 + 3);
    g.drawLine(x1 + 3, y1 + 3, x1 + 3, y2 - 3);
    g.drawLine(x2 - 3, y1 + 3, x2 - 3, y2 - 3);
    g.drawLine(x1 + 3, y2 - 3, x2 - 3, y2 - 3);

    // Corner pieces are cut from one strip image
    g.setClip(x1, y1, 16, 16);
    g.drawImage(Resources.loadImage(7), x1, y1, (Graphics.TOP | Graphics.LEFT));
    // Image 7 stacks four 16-pixel corners: top-left at rows 0-15, top-right 16-31, bottom-left
    // 32-47, bottom-right 48-63. Each draw shifts the image up so its band lands in the clip.
    g.setClip(x2 - 15, y1, 16, 16);
    g.drawImage(Resources.loadImage(7), x2 - 15, y1 - 16, (Graphics.TOP | Graphics.LEFT));
    g.setClip(x1, y2 - 15, 16, 16);
    g.drawImage(Resources.loadImage(7), x1, y2 - 47, (Graphics.TOP | Graphics.LEFT));
    g.setClip(x2 - 15, y2 - 15, 16, 16);
    g.drawImage(Resources.loadImage(7), x2 - 15, y2 - 63, (Graphics.TOP | Graphics.LEFT));
  }

  /**
   * One-pixel rectangle outline in the border colour.
   */
  public static final void drawBorder(Graphics g, int x1, int y1, int x2, int y2) {
    g.setColor(COLOR_BORDER_RGB);
    g.drawLine(x1, y1, x2, y1);
    g.drawLine(x1, y1, x1, y2);
    g.drawLine(x2, y1, x2, y2);
    g.drawLine(x1, y2, x2, y2);
  }

  /**
   * Wraps info into at most two lines at the bottom of the screen and draws title at the top.
   */
  public static final void drawInfoBox(Graphics g, String info, String title) {
    g.setColor(0);
    messages[0] = info;
    listTitle = title;
    // First line y: 319 - 3 * 20 - 10 = 249 with the default textLineHeight.
    int yGap = 319 - 3 * textLineHeight - 10;

    // The text fields and textPos are set before the wrap calls.
    textPos = 0;
    // Each drawn line sits 20 pixels below the one before; the title is drawn only when a line
    // exists.
    for (int i = 0; i < 2; i++) {
      String s = wrapText(0, wrapWidth + textIndent);
      if (s != null) {
        g.setColor(COLOR_TEXT_RGB);
        g.drawString(title, 119, 3, (Graphics.TOP | Graphics.HCENTER));
        g.drawString(s, 6, yGap, (Graphics.TOP | Graphics.LEFT));
        yGap += textLineHeight;
      }
    }
  }

  /**
   * Clears the screen and draws one status cell per hero: hero 0 in the left half, and hero 1 in
   * the right half only while the party has two members and hero 1 has HP.
   */
  public final void drawStatusBars(Graphics g) {
    g.setColor(COLOR_BG_RGB);
    g.fillRect(0, 0, getWidth(), getHeight());
    g.setFont(Fonts.text);
    int fontH = Fonts.text.getHeight();
    int barH = STATUS_CELL_LINES_PER_ROW * fontH;
    int indent = 30;

    g.setColor(COLOR_BAR_RGB);
    g.fillRect(0, STATUS_TOP, getWidth() / 2, barH);
    drawBorder(g, 0, STATUS_TOP, getWidth() / 2, STATUS_TOP + barH);
    g.setColor(COLOR_BORDER_RGB);
    g.drawLine(1, STATUS_TOP + fontH + 2, getWidth() / 2, STATUS_TOP + fontH + 2);
    g.setClip(0, STATUS_TOP + fontH + 3, 24, 20);
    g.drawImage(Resources.images[5], 2, STATUS_TOP + fontH + 3, (Graphics.TOP | Graphics.LEFT));

    g.setClip(0, STATUS_TOP, getWidth() / 2, barH);
    g.setColor(COLOR_TEXT_RGB);
    g.drawString("" + heroNames[0], getWidth() / 4, STATUS_TOP + 1, (Graphics.TOP | Graphics.HCENTER));
    g.drawString("HP:", indent, STATUS_TOP + fontH + 2, (Graphics.TOP | Graphics.LEFT));
    g.drawString("MP:", indent, STATUS_TOP + (2 * fontH), (Graphics.TOP | Graphics.LEFT));
    g.drawString("" + currentHp[0], indent + 20, STATUS_TOP + fontH + 2, (Graphics.TOP | Graphics.LEFT));
    g.drawString("" + currentMp[0], indent + 20, STATUS_TOP + (2 * fontH), (Graphics.TOP | Graphics.LEFT));

    g.setClip(0, 0, getWidth(), getHeight());
    if (partySize == 2 && currentHp[1] > 0) {
      g.setColor(COLOR_BAR_RGB);
      g.fillRect(getWidth() / 2, STATUS_TOP, getWidth() / 2, barH);
      drawBorder(g, getWidth() / 2, STATUS_TOP, getWidth(), STATUS_TOP + barH);
      g.setColor(COLOR_BORDER_RGB);
      g.drawLine((getWidth() / 2) + 1, STATUS_TOP + fontH + 2, getWidth() - 1, STATUS_TOP + fontH + 2);
      // The right icon is drawn 20 pixels higher than the left one, so images[5] holds one
      // 20-pixel band per hero.
      g.setClip((getWidth() / 2) + 1, STATUS_TOP + fontH + 3, 24, 20);
      g.drawImage(Resources.images[5], (getWidth() / 2) + 1, STATUS_TOP + fontH - 17, (Graphics.TOP | Graphics.LEFT));

      g.setClip(getWidth() / 2, STATUS_TOP, getWidth() / 2, barH);
      g.setColor(COLOR_TEXT_RGB);
      g.drawString("" + heroNames[1], (getWidth() / 4) * 3, STATUS_TOP + 1, (Graphics.TOP | Graphics.HCENTER));
      g.drawString("HP:", (getWidth() / 2) + indent, STATUS_TOP + fontH + 2, (Graphics.TOP | Graphics.LEFT));
      g.drawString("MP:", (getWidth() / 2) + indent, STATUS_TOP + (2 * fontH), (Graphics.TOP | Graphics.LEFT));
      g.drawString("" + currentHp[1], (getWidth() / 2) + indent + 24, STATUS_TOP + fontH + 2, (Graphics.TOP | Graphics.LEFT));
      g.drawString("" + currentMp[1], (getWidth() / 2) + indent + 24, STATUS_TOP + (2 * fontH), (Graphics.TOP | Graphics.LEFT));
    }
  }

    /**
     * Draws one entry and advances its animation or state for this frame. Returns true when the
     * entry finished this frame, or was already finished or hidden; drawQueue then draws the entry
     * below it as well.
     */
    public final boolean renderScene(Graphics g, byte[] evt) {
        if (evt == null || (evt[5] & 1) != 0) return true;
        if ((evt[5] & 8) != 0) return true;
        // An entry linked in byte 1 is drawn first, underneath. Type-8 lists look up their own
        // link. Notices linked to -3 show over the list with that id.
        if (evt[1] != -1 && evt[4] != 8) {
            renderScene(g, findEntry(evt[1]));
        }
        // startEvent runs on the first frame, before the type's drawing.
        if ((evt[5] & 16) == 0) {
            startEvent(evt);
        }
        boolean redraw = false;
        if (evt[4] == 7 || evt[4] == 12) {
            // Finishing sets bit 1, so the event is skipped from then on, and clears bit 16, so
            // startEvent runs again if the event is reused.
            evt[5] |= 1;
            evt[5] &= ~16;
            redraw = true;
        }
        if (evt[4] == 23) {
            // This finishes on the first call unless eventFrame starts out negative.
            eventFrame++;
            if (eventFrame > 0) {
                needRedraw = true;
                evt[5] |= 1;
                evt[5] &= ~16;
                redraw = true;
            }
        }
        // Type 16 shows a portrait from image 3 on a framed background for nine frames and
        // finishes on the tenth. Byte 11 picks the band: 0 shows rows 0-44, 1 shows rows 45-96.
        if (evt[4] == 16) {
            if (evt[11] == 0) {
                Resources.images[12] = Resources.loadImage(3);
                eventFrame++;
                if (eventFrame < 10) {
                    g.setClip(0, 0, getWidth(), getHeight());
                    g.setColor(COLOR_BG_RGB);
                    g.fillRect(0, 0, getWidth(), getHeight());
                    drawFrame(g, 0, 0, getWidth(), getHeight());
                    g.setClip(getWidth() / 2 - 22, getHeight() / 2 - 22, 44, 45);
                    g.drawImage(Resources.images[12], getWidth() / 2 - 22, getHeight() / 2 - 22, Graphics.LEFT | Graphics.TOP);
                }
                if (eventFrame == 10) {
                    Resources.images[12] = null;
                    evt[5] |= 1;
                    evt[5] &= ~16;
                    redraw = true;
                }
            }
            if (evt[11] == 1) {
                Resources.images[12] = Resources.loadImage(3);
                eventFrame++;
                if (eventFrame < 10) {
                    g.setClip(0, 0, getWidth(), getHeight());
                    g.setColor(COLOR_BG_RGB);
                    g.fillRect(0, 0, getWidth(), getHeight());
                    drawFrame(g, 0, 0, getWidth(), getHeight());
                    g.setClip(getWidth() / 2 - 22, getHeight() / 2 - 26, 44, 52);
                    g.drawImage(Resources.images[12], getWidth() / 2 - 22, getHeight() / 2 - 26 - 45, Graphics.LEFT | Graphics.TOP);
                }
                if (eventFrame == 10) {
                    Resources.images[12] = null;
                    evt[5] |= 1;
                    evt[5] &= ~16;
                    redraw = true;
                }
            }
        }
        // Type 22 changes counters[low nibble] by the high nibble minus 3, and a high nibble of 3
        // clears it. Example: 0x52 adds 2 to counters[2], and 0x12 subtracts 2.
        if (evt[4] == 22) {
            counters[(evt[11] & 0x0F)] += ((evt[11] >> 4) & 0x0F) - 3;
            if (((evt[11] >> 4) & 0x0F) == 3) {
                counters[(evt[11] & 0x0F)] = 0;
            }
            evt[5] |= 1;
            evt[5] &= ~16;
            redraw = true;
        }
        if (evt[4] == 13) {
            // walk one step towards the target tile row or column
            if ((evt[11] & 0x80) == 0) {
                // Bit 7 of evt[11] picks the axis (clear is vertical, set is horizontal). The low
                // seven bits give the target in 24-pixel cells. The actor moves stepSize (8 px)
                // per frame, and arrival is tested with integer division, so any pixel inside the
                // target cell counts. From y 0 to cell 2 takes six steps to y 48, and the event
                // finishes on the seventh frame. Facing is 3 up, 0 down, 1 left, 2 right.
                if (heroY / 24 == (evt[11] & 0x7F)) {
                    redraw = true;
                } else if (heroY / 24 > (evt[11] & 0x7F)) {
                    facing = 3;
                    heroY -= stepSize;
                } else {
                    facing = 0;
                    heroY += stepSize;
                }
            } else {
                if (heroX / 24 == (evt[11] & 0x7F)) {
                    redraw = true;
                } else if (heroX / 24 > (evt[11] & 0x7F)) {
                    facing = 1;
                    heroX -= stepSize;
                } else {
                    facing = 2;
                    heroX += stepSize;
                }
            }
            // Each walk frame flips the stride and keeps the hero in view.
            animFrame = (short) (1 - animFrame);
            scrollToFit(heroX, heroY, heroWidth, heroHeight);
            needRedraw = true;
            if (redraw) {
                evt[5] |= 1;
                evt[5] &= ~16;
                redraw = true;
            }
        }
        // Type 17 blanks the screen and shows messages[byte 11] seven characters a line, 17 pixels
        // apart, on frames 2 to 14. It finishes on frame 16.
        if (evt[4] == 17) {
            eventFrame++;
            if (eventFrame > 1 && eventFrame < 15) {
                g.setColor(0x000000);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setFont(Fonts.font);
                int strLen = messages[(evt[11] & 0xFF)].length();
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
            if (eventFrame > 15) {
                needRedraw = true;
                evt[5] |= 1;
                evt[5] &= ~16;
                redraw = true;
            }
        }
        // The low three bits of byte 11 count (id, owner) pairs at bytes 12 onward, and bit 3 + j
        // picks show or hide for pair j. Example: 0x0A shows pair 0 and hides pair 1.
        if (evt[4] == 19) {
            short bitIdx = 8;
            for(int j = 0; j < (evt[11] & 0x7);j++){
            	byte[] tempEvt = findEntry(evt[12+2*j]);
            	// When the match has another owner, a new 27-byte entry with this id and owner is
            	// used instead, so hiddenIds is updated even for a level that is not loaded.
            	if(null==tempEvt || tempEvt[3] != evt[12+2*j + 1]){
            		tempEvt = new byte[27];
                	tempEvt[3] = evt[12+2*j + 1];
                	tempEvt[2] = evt[12+2*j];
                	tempEvt[5] = 0;
            	}
            	if((bitIdx & evt[11]) != 0){
            		showEntry(tempEvt);
            	}else{
            		hideEntry(tempEvt);
            	}
            	bitIdx <<= 1;
            	tempEvt = null;
            	needRedraw = true;
            }
            evt[5] |= 1;
            evt[5] &= ~16;
            redraw = true;
        }
        if (evt[4] == 4) { // map change with a transition
            // Byte 11 is the entrance and byte 12 the level. The high nibble of byte 13 picks 16
            // for a loading caption or 32 for an instant change, and the low nibble picks wipe 0
            // to 6.
            needRedraw = true;
            int maxStep = 7;
            // The caption is drawn on frame 0, before the level loads on frame 1. Without mode 32
            // the change finishes on the eighth call, once eventFrame reaches 7.
            if (eventFrame == 0 && (evt[13] & 0xF0) == 16) {
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                drawOutlinedText(g, "地图载入中……", getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.BOTTOM);
                needRedraw = false;
            }
            // Mode 32 loads on every call and skips the wipe, so the change finishes on its first
            // frame.
            if(eventFrame == 1 || (evt[13] & 0xF0) == 32){
                selectLevel(evt[11], evt[12]);
            }
            if (eventFrame < maxStep && (evt[13] & 0xF0) != 32) {
                g.setColor(0x000000);
                if ((evt[13] & 0x0F) == 0) {
                    g.fillRect(0, 0, getWidth(), getHeight());
                } 
                if ((evt[13] & 0x0F) == 1) {
                    // Wipe 1 shrinks a centred black rectangle: with width 240 at frame 3 it
                    // starts at x 51 and is 138 wide.
                    g.fillRect(getWidth() * eventFrame / 2 / maxStep, getHeight() * eventFrame / 2 / maxStep, getWidth() - getWidth() * eventFrame / maxStep, getHeight() - getHeight() * eventFrame / maxStep);
                } else if ((evt[13] & 0x0F) == 2) {
                    // Wipe 2 draws a black border whose thickness falls as frames pass, opening
                    // from the middle.
                    int size = maxStep-eventFrame;
                    g.fillRect(0, 0, getWidth(), getHeight() * size / 2 / maxStep);
                    g.fillRect(0, getHeight() * size / 2 / maxStep, getWidth() * size / 2 / maxStep, getHeight() - getHeight() * size * 2 / 2 / maxStep);
                    g.fillRect(getWidth() - getWidth() * size / 2 / maxStep, getHeight() * size / 2 / maxStep, getWidth() * size / 2 / maxStep, getHeight() - getHeight() * size * 2 / 2 / maxStep);
                    g.fillRect(0, getHeight() - getHeight() * size / 2 / maxStep, getWidth(), getHeight() * size / 2 / maxStep);
                } else if ((evt[13] & 0x0F) == 3) {
                    // Wipes 3 to 6 slide a black area off the screen: down, up, right and left.
                    g.fillRect( 0,getHeight() * eventFrame / maxStep, getWidth(), getHeight());
                } else if ((evt[13] & 0x0F) == 4) {
                    g.fillRect( 0,0, getWidth(), getHeight() - getHeight() * eventFrame / maxStep);
                } else if ((evt[13] & 0x0F) == 5) {
                    g.fillRect(getWidth() * eventFrame / maxStep, 0, getWidth(), getHeight());
                } else if ((evt[13] & 0x0F) == 6) {
                    g.fillRect(0, 0, getWidth() - getWidth() * eventFrame / maxStep, getHeight());
                }
                if ((evt[13] & 0xF0) == 16) {
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                    drawOutlinedText(g, "地图载入中……", getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.BOTTOM);
                }
                eventFrame++;
            } else {
                evt[5] |= 1;
                evt[5] &= ~16;
                redraw = true;
                // Once the last wipe frame has passed, the player is placed through runArrival at
                // entranceId/levelId.
                runArrival(entranceId, levelId);
                needRedraw = true;
            }
        }
        if (evt[4] == 2) { // TEXT
            final int DIALOG_X = 4;
            int spareWidth = 26;
            g.setColor(COLOR_BG_RGB);
            // The box: y dialogY (253), width dialogWidth (235), height dialogHeight (62).
            g.fillRect(DIALOG_X - 1, dialogY, dialogWidth, dialogHeight);
            drawBorder(g, DIALOG_X - 1, dialogY, DIALOG_X - 1 + dialogWidth, dialogY + dialogHeight);
            g.setColor(COLOR_TEXT_RGB);
            g.setFont(Fonts.font);
            g.setClip(0, 0, this.getWidth(), this.getHeight());

            // Draw face portrait if one is given
            if (evt[13] != -1 && evt[14] != -1) {
                Image portrait = getImage(evt[13], evt[14]);
                int portraitYOff = getSpriteOffset(evt[13],evt[14]);
                // With a portrait, spareWidth becomes 0, so text starts at x 36 and wraps at 200.
                // Without one it stays 26, so text starts at x 10 and wraps at 226.
                g.setClip(DIALOG_X + borderWidth, dialogY+lineGap, spareWidth, 52);
                g.drawImage(portrait, DIALOG_X + borderWidth, dialogY+lineGap + portraitYOff, Graphics.LEFT | Graphics.TOP);
                g.setClip(0, 0, this.getWidth(), this.getHeight());
                spareWidth = 0;
            }

            // Track party add/remove via message scanning
            if(messages[(evt[16] & 0xFF)].indexOf("加入队伍") != -1){
                partySize = 2;
            }
            if(messages[(evt[16] & 0xFF)].indexOf("退出队伍") != -1){
                partySize = 1;
            }
            if(partySize == 1) {
                activeHero = 0;
            }
            // Each frame rewraps the message from the start and draws only page byte 12 of
            // rowCount lines. Example: with byte 12 = 2 the first three lines are skipped and
            // lines four to six are drawn.
            textPos = 0;
            String strItem[] = new String[rowCount];
            for (int j = 0; j < evt[12]; j++) {
                for (int line = 0; line < rowCount; line++) {
                    strItem[line] = wrapText(evt[16] & 0xFF, wrapWidth + spareWidth);
                    if (j == evt[12] - 1 && strItem[line] != null) {
                        g.setColor(COLOR_TEXT_RGB);
                        g.drawString(strItem[line], DIALOG_X + textIndent - spareWidth, dialogY + lineGap + line * textLineHeight + 1, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
        if (evt[4] == 8) { // ITEM SHOP
            // Byte 1 links the list to the screen that opened it. A type-15 trader link adds the
            // buy and sell box.
            byte[] trader = findEntry(evt[1]);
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

            // A trader is an evt[1] entry of type 15. For other shops, listTitle keeps whatever
            // value it had before.
            if (trader != null && trader[4] == 15) {
                listTitle = "交  易";
            }
            // An empty list shows emptyListText in the info box.
            if (evt[11] == 0) {
                drawInfoBox(g, emptyListText, listTitle);
            }
            // evt[11] is the item count. Item j takes its name index from evt[12+2j] and its price
            // index from evt[13+2j]. Rows sit 19 px apart from y = hp, shifted by scrollOffset,
            // with at most visibleRows rows visible.
            for (int j = scrollOffset; j < scrollOffset + visibleRows && j < evt[11]; j++) {
                String itemFull = itemNames[evt[11 + j * 2 + 1] & 0xFF];
                String itemNameStr = selectLinePart(itemFull, PART_NAME);
                String itemTagStr = selectLinePart(itemFull, 0);
                g.setClip(0, 0, 239, 319);
                final int SHOP_ITEM_Y_SPACING = 19;
                final int SHOP_TEXT_X = 12;
                // The selected row also shows its other part, the text before the marker, in the
                // info box.
                if (j == cursorIndex) {
                    drawInfoBox(g, itemTagStr, listTitle);
                    final int CURSOR_OFFSET_Y = 6;
                    g.setColor(0x10D7CC);
                    g.fillTriangle(SHOP_TEXT_X - 6, listTop + (j - scrollOffset) * SHOP_ITEM_Y_SPACING + CURSOR_OFFSET_Y, SHOP_TEXT_X - 6, listTop + (j - scrollOffset) * SHOP_ITEM_Y_SPACING + CURSOR_OFFSET_Y + 8, SHOP_TEXT_X - 6 + 5, listTop + (j - scrollOffset) * SHOP_ITEM_Y_SPACING + CURSOR_OFFSET_Y + 4);
                    g.setColor(COLOR_TEXT_RGB);
                    g.drawString(itemNameStr, SHOP_TEXT_X, listTop + (j - scrollOffset) * SHOP_ITEM_Y_SPACING, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.setColor(COLOR_TEXT_RGB);
                    g.drawString(itemNameStr, SHOP_TEXT_X, listTop + (j - scrollOffset) * SHOP_ITEM_Y_SPACING, Graphics.TOP | Graphics.LEFT);
                }
                // Buy / sell box beside the selected item of a trader
                if (trader != null && trader[4] == 15 && j == cursorIndex) {
                    g.setColor(COLOR_BG_RGB);
                    g.fillRect(tradeBoxX, listTop + (j - scrollOffset) * SHOP_ITEM_Y_SPACING + 2, 239 - tradeBoxX - 8, 2 * fh + 4);
                    drawBorder(g, tradeBoxX, listTop + (j - scrollOffset) * SHOP_ITEM_Y_SPACING + 2, 231, listTop + (j - scrollOffset) * SHOP_ITEM_Y_SPACING + 2 * fh + 4);
                    g.setClip(tradeBoxX, listTop + (j - scrollOffset) * SHOP_ITEM_Y_SPACING + 2, 239 - tradeBoxX - 6, 2 * fh + 2);
                    // When activePane is 0, the cursor sits on buy and the full price is shown.
                    // Otherwise it sits on sell and shows half, rounded down: 130G shows 65G.
                    if (activePane == 0) {
                        g.setColor(0x10D7CC);
                        g.fillTriangle(tradeBoxX + 2, listTop + (j - scrollOffset) * SHOP_ITEM_Y_SPACING + 7, tradeBoxX + 2, listTop + (j - scrollOffset) * SHOP_ITEM_Y_SPACING + 15, tradeBoxX + 7, listTop + (j - scrollOffset) * SHOP_ITEM_Y_SPACING + 11);
                    } else {
                        g.setColor(0x10D7CC);
                        g.fillTriangle(tradeBoxX + (239 - tradeBoxX - 6) / 2, listTop + (j - scrollOffset) * SHOP_ITEM_Y_SPACING + 7, tradeBoxX + (239 - tradeBoxX - 6) / 2, listTop + (j - scrollOffset) * SHOP_ITEM_Y_SPACING + 15, tradeBoxX + (239 - tradeBoxX - 6) / 2 + 5, listTop + (j - scrollOffset) * SHOP_ITEM_Y_SPACING + 11);
                    }
                    // With n the high nibble of trader byte 11, the price is scaled by ((n + 5)
                    // mod 16 + 5) / 10: n 0 gives 100%, 3 gives 130%, 10 gives 200% and 11 gives
                    // 50%. The row's item id, from byte 13 + 2 * cursorIndex, indexes itemPrices.
                    goldPrice = itemPrices[evt[11 + cursorIndex * 2 + 2]] * (((trader[11] >> 4) + 5 & 0xf) + 5) / 10;
                    g.setColor(COLOR_TEXT_RGB);
                    g.drawString("买", tradeBoxX + 8, listTop + (j - scrollOffset) * SHOP_ITEM_Y_SPACING + 5, Graphics.TOP | Graphics.LEFT);
                    g.drawString("卖", tradeBoxX + (239 - tradeBoxX - 6) / 2 + 6, listTop + (j - scrollOffset) * SHOP_ITEM_Y_SPACING + 5, Graphics.TOP | Graphics.LEFT);
                    if (activePane == 0) {
                        g.drawString("" + goldPrice + "G", tradeBoxX + 8, listTop + (j - scrollOffset) * SHOP_ITEM_Y_SPACING + fh + 3, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawString("" + (goldPrice / 2) + "G", tradeBoxX + 8, listTop + (j - scrollOffset) * SHOP_ITEM_Y_SPACING + fh + 3, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            g.setClip(0, 0, 239, 319);
            g.setColor(0xEED37B);
            // The bottom line shows the confirm label, the money and the back label.
            g.drawString("确定", 5, 314, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString("" + gold + "G", 119, 314, Graphics.BOTTOM | Graphics.HCENTER);
            g.drawString("返回", 234, 314, Graphics.BOTTOM | Graphics.RIGHT);
        }
        if (evt[4] == 3) { // battle
            // Byte 7 holds the phase: 0 opening flash, 1 command menu, 2 next enemy, 3 pick an
            // enemy, 5 enemy attacks, 6 hero acts, 7 skill list open, 8 hero hits, 9 enemy hits,
            // 11 heal result, 12 item list open, 14 pick a hero.
            byte phase = evt[7];
            if(phase == 0){
            	// opening flash
            	needRedraw = true;
            	eventFrame++;
            	// The screen flashes white on frames 1, 4 and 5. Phase 1 begins on frame 6 with no
            	// hero marked as acted.
            	if (eventFrame > 0 && eventFrame < 2) {
                    g.setColor(0x00FFFFFF);
                    g.fillRect(0, 0, getWidth(), getHeight());
                }
            	if(eventFrame >= 4 && eventFrame < 6){
                    g.setColor(0x00FFFFFF);
                    g.fillRect(0, 0, getWidth(), getHeight());
            	}
            	if(eventFrame ==6){
            		evt[7] = 1;
            		for(int i = 0; i < MAX_PLAYERS;i++){
                		actedFlags[i] = 0;
                	}
            		return false;
            	}
            	return false;
            }
            int fh = Fonts.font.getHeight();
            int toolbarY = 3 * fh + 13;
            drawStatusBars(g);
            final int GSIZE = 22;

            // Enemies
            for (int j = 0; j < (evt[14] >> 3) + 1; j++) {
            	final int STATUS_BAR_GAP_Y = 0;
                int posX = 35 + (2 - nextIndex[j]) * 60;
                int posY = 98  + nextIndex[j] * STATUS_BAR_GAP_Y;
                if (enemyHp[j] > 0) {
                    // Two bits of byte 12 per enemy replace bits 8-9 of the image code, the frame
                    // mode drawImageClipped uses.
                    int pal = ((evt[12] & 0xFF) >> (j * 2) & 3);
                    int actFrame = enemyImageCode & 0xFCFF;
                    actFrame |= (pal << 8);
                    // During phase 8 each hit enemy is drawn only on some frames, so it blinks. In
                    // phase 5 the acting enemy is left out here and drawn lower by the phase 5
                    // code.
                    if (phase == 8 && ((targetSlot & 0xF0) != 0 || targetSlot == nextIndex[j])) {
                    	// hit enemies shake
                    	if ((eventFrame < 0 || eventFrame ==2 || eventFrame == 4)) {
                    		drawImageClipped(g, enemyImages[0], posX + eventFrame % 2, posY, true, actFrame);
                        }
                    } else if(!(phase == 5 && actingEnemy == j)){
                    	drawImageClipped(g, enemyImages[0], posX, posY, true, actFrame);
	                    // In phase 3 a two-colour arrow under the aimed enemy bobs 2 pixels on
	                    // alternate frames.
	                    if (phase == 3 && targetSlot == nextIndex[j]) {
	                        g.setColor(0x2222FF);
	                        g.fillTriangle(posX + 23, posY + 85 - (eventFrame & 1) * 2, posX + 27 + 4, posY + 85 - (eventFrame & 1) * 2, posX + 27, posY + 79 - (eventFrame & 1) * 2);
	                        g.setColor(0xFFFF22);
	                        g.fillTriangle(posX + 23, posY + 84 - (eventFrame & 1) * 2, posX + 27 + 4, posY + 84 - (eventFrame & 1) * 2, posX + 27, posY + 80 - (eventFrame & 1) * 2);
	                    }
                    }
                }
            }
            // Heroes
            int partyX = getWidth() >> 2;
            // Hero markers line up with the status cells: a quarter of the width for slot 0 and
            // three quarters for slot 1.
            int qy = 8 + toolbarY;
            // eventFrame advances once per battle frame here, after phase 0 has been handled.
            eventFrame++;
            for (int j = partySize - 1; j >= 0; j--) {
                int qx = partyX + j * getWidth() / 2;
                if (alive[j] == -1) {
                    continue;
                }
                if (phase == 1 && activeSlot == j) {
                    // action menu of the hero whose turn it is
                    int imgX = getWidth() - Resources.images[8].getWidth();
                    int imgY = getHeight() - Resources.images[8].getHeight() - 10;
                    g.setClip(imgX, imgY, Resources.images[8].getWidth(), Resources.images[8].getHeight());
                    g.drawImage(Resources.images[8], imgX, imgY, Graphics.LEFT | Graphics.TOP);
                    // The menu image is split into five rows, and menuRows picks the cursor
                    // row. The cursor is hidden once bit 0 of actedFlags is set.
                    int cursorOffset = Resources.images[8].getHeight() / 5;
                    if((actedFlags[activeSlot] & 0x01) == 0){
                    	g.setColor(0x10D7CC);
                        g.fillTriangle(imgX + 12, imgY + 13 + cursorOffset * menuRows[activeSlot], imgX + 12, imgY + 13 + 10 + cursorOffset * menuRows[activeSlot], imgX + 12 + 6, imgY + 13 + 5 + cursorOffset * menuRows[activeSlot]);
                    }
                    // A bobbing pointer near the top marks the active hero's status cell.
                    int imgX2 = qx - 20 - (eventFrame % 2) * 2;
                    g.setClip(0, 0, getWidth(), getHeight());
                    g.setColor(0x10D7CC);
                    g.fillTriangle(imgX2, 10, imgX2, 20, imgX2 + 5, 15);
                }
				if (phase == 14 && targetHero == j) {
					// target marker while choosing a hero
					g.setClip(0, 0, getWidth(), getHeight());
					int markX = qx - 8;
					int markY = qy - 4 - (eventFrame % 2) * 2;
					g.setColor(0x2222FF);
                    g.fillTriangle(markX + 4, markY - 6, markX - 2, markY + 2, markX + 10, markY + 2);
                    g.setColor(0xFFFF22);
                    g.fillTriangle(markX + 4, markY - 4, markX, markY + 1, markX + 8, markY + 1);
                }
                // Phase 6 runs the chosen action of the active hero. Bit 0 of actedFlags is set
                // first, so that hero's keys stay locked during it.
                if (phase == 6 && activeSlot == j) {
                    actedFlags[activeSlot] |= 0x01;
                    int xx = 35 + (2 - targetSlot) * 60;
                    int yy = 98 + targetSlot * 0;
                    if (actionType == 99){
                        // This uses the same curve as the enemy turn, with hero agility over
                        // getEnemyAgility. The result goes to missChance, and getEnemyAgility must not return 0
                        // here.
                        int ratio = agilityStats[activeSlot] / getEnemyAgility(evt[11]);
                        if (ratio > 0 && ratio < 33) {
                            missChance = 30;
                        }
                        if (ratio > 33 && ratio < 100) {
                            missChance = ratio * 9 / 10;
                        }
                        if (ratio >= 100 && ratio <= 200) {
                            missChance = 90 + (ratio - 100) / 10;
                        }
                        if (ratio > 200) {
                            missChance = 100;
                        }
                        if ((System.currentTimeMillis() % 100L) < missChance) {
                            missed = true;
                        } else {
                            missed = false;
                        }
                        if (eventFrame == 1) {
                            g.setColor(0x00FFFFFF);
                            g.fillRect(0, 0, getWidth(), getHeight());
                        }
                        if (eventFrame == 2) {
                            // Roll of 95 to 109 from the clock; phase 8 then applies the damage.
                            damageRoll = (int) (System.currentTimeMillis() / 10L % 15L) + 95;
                            evt[7] = 8;
                        }
                    } else if (actionType == KIND_STRIKE_LIGHT || actionType == KIND_STRIKE_NORMAL || actionType == KIND_STRIKE_FULL || actionType == KIND_STRIKE_HEAVY) {
                        if (eventFrame == 1) {
                            g.setColor(0x00FFFFFF);
                            g.fillRect(0, 0, getWidth(), getHeight());
                        }
                        if (eventFrame == 2) {
                            damageRoll = (int) (System.currentTimeMillis() / 10L % 15L) + 95;
                            evt[7] = 8;
                        }
                    } else if (actionType == KIND_SPELL_MINOR || actionType == KIND_SPELL_STRONG || actionType == KIND_SPELL_GRAND){
                        // These spells show images 10 and 11 over the target, while the next group
                        // shows images 6 and 7 centred. Both apply damage on frame 4.
                        if (eventFrame >= 2 && eventFrame < 3) {
                            g.drawImage(Resources.images[10], xx, yy, Graphics.TOP | Graphics.LEFT);
                        }
                        if (eventFrame == 3) {
                            g.drawImage(Resources.images[11], xx - 5, yy - 12, Graphics.TOP | Graphics.LEFT);
                        }
                        if (eventFrame == 4) {
                            damageRoll = (int) (System.currentTimeMillis() / 10L % 15L) + 95;
                            evt[7] = 8;
                        }
                    } else if (actionType == KIND_SPELL_LIGHT || actionType == KIND_SPELL_HEAVY || actionType == KIND_SPELL_ULTIMATE){
                        if (eventFrame >= 2 && eventFrame < 3) {
                            g.drawImage(Resources.images[6], (getWidth() - Resources.images[6].getWidth())/2, 110, Graphics.TOP | Graphics.LEFT);
                        }
                        if (eventFrame == 3) {
                            g.drawImage(Resources.images[7], (getWidth() - Resources.images[7].getWidth())/2, 104, Graphics.TOP | Graphics.LEFT);
                        }
                        if (eventFrame == 4) {
                            damageRoll = (int) (System.currentTimeMillis() / 10L % 15L) + 95;
                            evt[7] = 8;
                        }
                    } else if (actionType == KIND_SUPPORT_LOW || actionType == KIND_SUPPORT_LOW_ALT){
                        targetHero = activeSlot;
                        if (countAlivePlayers() == 1) {
                            restoreHp(100);
                            evt[7] = 11;
                        } else {
                            evt[7] = 14;
                        }
                        actedFlags[activeSlot] &= ~1;
                    } else if (actionType == KIND_SUPPORT_HIGH || actionType == KIND_SUPPORT_HIGH_ALT){
                        targetHero = activeSlot;
                        if (countAlivePlayers() == 1) {
                            restoreHp(maxHp[activeSlot] - currentHp[activeSlot]);
                            evt[7] = 11;
                        } else {
                            evt[7] = 14;
                        }
                        actedFlags[activeSlot] &= ~1;
                    } else if (actionType == KIND_SUPPORT_MID || actionType == KIND_SUPPORT_MID_ALT){
                        // Party heals call restoreHp once per slot.
                        if (countAlivePlayers() == 1) {
                            targetHero = activeSlot;
                            restoreHp(100);
                            evt[7] = 11;
                        } else {
                            // targetHero is set to 0 and then 1 before each restoreHp call. The
                            // returned values are kept in restoredHp for the result text.
                            // Afterwards, 255 marks the whole party.
                            targetHero = 0;
                            restoredHp[0] = restoreHp(100);
                            targetHero = 1;
                            restoredHp[1] = restoreHp(100);
                            targetHero = 255;
                            evt[7] = 11;
                        }
                    } else if (actionType == KIND_SUPPORT_TOP){
                        if (countAlivePlayers() == 1) {
                            targetHero = activeSlot;
                            restoreHp(maxHp[activeSlot] - currentHp[activeSlot]);
                            evt[7] = 11;
                        } else {
                            targetHero = 0;
                            restoredHp[0] = restoreHp(maxHp[activeSlot] - currentHp[activeSlot]);
                            targetHero = 1;
                            restoredHp[1] = restoreHp(maxHp[activeSlot] - currentHp[activeSlot]);
                            targetHero = 255;
                            evt[7] = 11;
                        }
                    }
                } else if (phase == 11 && (targetHero == j || targetHero == 255)) {
                    if (targetHero != 255) {
                        actedFlags[activeSlot] |= 0x01;
                    }
                    if (eventFrame < 7) {
                        if (targetHero == 255) {
                            lastAmount = restoredHp[j];
                        }
                        // restoreHp sets bit 15 on its result; the mask removes it for display.
                        String amountText = "" + (lastAmount & 0x7fff);
                        g.setClip(0, getHeight() - 40, getWidth(), 30);
                        drawFrame(g, 0, getHeight() - 40, getWidth(), getHeight() - 10);
                        g.setClip(0, getHeight() - 35, getWidth(), 20);
                        g.setColor(COLOR_TEXT_RGB);
                        if (actionType == KIND_SUPPORT_HIGH || actionType == KIND_SUPPORT_HIGH_ALT || actionType == KIND_SUPPORT_TOP) {
                            g.drawString("增加满生命", 10, getHeight() - 35, Graphics.TOP | Graphics.LEFT);
                        } else {
                            if (actionType == KIND_SUPPORT_MID || actionType == KIND_SUPPORT_MID_ALT) {
                                g.drawString("增加全体100点生命", 10, getHeight() - 35, Graphics.TOP | Graphics.LEFT);
                            } else {
                                // In this method, targetHero is set to 255 only for the party
                                // heals. All three take the fixed texts above, so
                                // heroNames is indexed with 0 or 1 here.
                                g.drawString("增加" + heroNames[targetHero] + amountText + "点", 10, getHeight() - 35, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    } else {
                        // For a party heal only the pass for slot 1 calls advanceTurn, and for a
                        // single target only that hero's pass, so it runs once.
                        if (j == 1 || targetHero == j) {
                            advanceTurn(evt);
                        }
                    }
                } else if (phase == 9 && (enemyTarget == j || enemyTarget == 255)) {
                    // Hero damage is calcEnemyDamage times damageRoll over 100, doubled on a critical
                    // hit. It is shown on frames 1-4, applied on frame 5, and then phase 2 moves
                    // on to the next enemy.
                    if (eventFrame >= 5) {
                        int impactDmg = calcEnemyDamage(evt[11], actionType, j) * damageRoll;
                        impactDmg /= 100;
						if(criticalHit){
                            impactDmg *= 2;
						}
						if(missed){
                            impactDmg = 0;
						}
                        // A hero at 0 HP is marked down in alive.
                        currentHp[j] -= impactDmg;
                        if (currentHp[j] <= 0) {
                            currentHp[j] = 0;
                            alive[j] = -1;
                        }
                        int k = 0;
                        for (k = 0; k < partySize; k++) {
                            if (alive[k] != -1) {
                                break;
                            }
                        }
                        // whole party down
                        if (k == partySize) {
                            evt[5] |= 1;
                            cursorIndex = 1;
                            return advanceEvent(evt);
                        }
                        // When the active hero went down, the menu moves on to the next living
                        // hero.
                        if (enemyTarget == 255) {
                            for (int i = 0; i < partySize; i++) {
                                if (activeSlot == i && alive[i] == -1) {
                                    nextActivePlayer();
                                }
                            }
                        } else {
                            if (alive[enemyTarget] == -1 && activeSlot == enemyTarget) {
                                nextActivePlayer();
                            }
                        }
                        // The next enemy acts; phase 2 picks it up on the next frame.
                        actingEnemy++;
                        evt[7] = 2;
                        continue;
                    } else {
                        int shownDamage = calcEnemyDamage(evt[11], actionType, j) * damageRoll;
                        shownDamage /= 100; 
						if(criticalHit){
                            shownDamage *= 2;
						}
						if(missed){
                            shownDamage = 0;
						}
                        g.setClip(0, getHeight() - 40, getWidth(), 30);
                        drawFrame(g, 0, getHeight() - 40, getWidth(), getHeight() - 10);
                        g.setClip(0, getHeight() - 35, getWidth(), 20);
                        g.setColor(COLOR_TEXT_RGB);
                        g.drawString("攻击" + heroNames[enemyTarget] + ",伤" + shownDamage, 10, getHeight() - 35, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            // Phase 2 steps through the enemies in order, skipping defeated ones. After the last,
            // a new round begins at phase 1 with no hero marked as acted.
            if (phase == 2) {
                evadeFlag = false;
                if (actingEnemy >= ((evt[14] >> 3) + 1)) {
                    eventFrame = 0;
                    for (int i = 0; i < MAX_PLAYERS; i++) {
                        actedFlags[i] = 0;
                    }
                    evt[7] = 1;
                } else {
                    eventFrame = 0;
                    if (enemyHp[actingEnemy] > 0) {
                        evt[7] = 5;
                    } else {
                        actingEnemy++;
                    }
                }
            }
            if (phase == 8) {
                // Damage text shows on frames 1-6, and damage is applied on frame 7. Each enemy
                // brought to 0 adds getEnemyExp to battleExp.
                if (eventFrame < 7) {
                    // The damage shown is recomputed each frame from the same rolls that frame 7
                    // applies.
                    int impactDmg = calcHeroDamage(evt[11], actionType) * damageRoll;
                    impactDmg /= 100;
                    if(criticalHit){
                        impactDmg *= 2;
					}
					if(evadeFlag){
                        impactDmg = 0;
					}
					g.setColor(COLOR_TEXT_RGB);
                    for (int i = 0; i < 3; i++) {
                        // The text box is drawn when the aimed enemy, or any enemy for an
                        // all-target action, is still standing.
                        if ((targetSlot & 0xF0) != 0 || i == (targetSlot & 0x0F)) {
                            if (enemyHp[prevIndex[i]] > 0) {
								g.setClip(0, getHeight() - 40, getWidth(), 30);
                        		drawFrame(g, 0, getHeight() - 40, getWidth(), getHeight() - 10);
                        		g.setClip(0, getHeight() - 35, getWidth(), 20);
                        		g.setColor(COLOR_TEXT_RGB);
                        		g.drawString("攻击" + messages[nameIndexes[evt[11]]] + ",伤" + impactDmg, 10, getHeight() - 35, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                }
                if (eventFrame == 7) {
                    int impactDmg = calcHeroDamage(evt[11], actionType) * damageRoll;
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
                        // If any bit of targetSlot's high nibble is set, every living enemy is
                        // hit.
                        if ((targetSlot & 0xF0) != 0 || i == prevIndex[targetSlot & 0x0F]) {
                            if (enemyHp[i] > 0) {
                                enemyHp[i] -= impactDmg;
                                if (enemyHp[i] <= 0) {
                                    battleExp += getEnemyExp(evt[11]);
                                    enemyHp[i] = 0;
                                }
                            }
                        }
                    }
                    int i = 0;
                    for (i = 0; i < ((evt[14] >> 3) + 1); i++) {
                        if (enemyHp[i] > 0) {
                            break;
                        }
                    }
                    // Any enemy left standing passes the turn on; otherwise cursorIndex 0 tells
                    // advanceEvent the battle was won.
                    if (i != ((evt[14] >> 3) + 1)) {
                        advanceTurn(evt);
                    } else {
                        // all enemies defeated
                        cursorIndex = 0;
                        evt[5] |= 1;
                        return advanceEvent(evt);
                    }
                }
            }
            if (phase == 5) {
                if (eventFrame == 1) {
                    // enemy picks a living hero as target
                    enemyTarget = (int) (System.currentTimeMillis() / 20L % partySize);
                    // The search walks forward from the clock-chosen slot to a living hero, so at
                    // least one must be alive.
                    while (alive[enemyTarget] == -1) {
                        enemyTarget++;
                        if (enemyTarget == partySize) {
                            enemyTarget = 0;
                        }
                    }
                    // ratio is the enemy's evasion over the hero's agility, using integer
                    // division, so agility must not be 0. Values 1..32 map to 30, 34..99 to 90
                    // percent of the value, 100..200 to 90..100, and above 200 to 100. An input of
                    // 0 or exactly 33 leaves evadeChance unchanged. Examples: 50 gives 45, 150 gives 95.
                    // The hero evades when the clock's millisecond value mod 100 is below evadeChance.
                    int ratio = getEnemyAgility(evt[11]) / agilityStats[enemyTarget];
                    if (ratio > 0 && ratio < 33) {
                        evadeChance = 30;
                    }
                    if (ratio > 33 && ratio < 100) {
                        evadeChance = ratio * 9 / 10;
                    }
                    if (ratio >= 100 && ratio <= 200) {
                        evadeChance = 90 + (ratio - 100) / 10;
                    }
                    if (ratio > 200) {
                        evadeChance = 100;
                    }
                    if ((System.currentTimeMillis() % 100L) < evadeChance) {
                        missed = true;
                    } else {
                        missed = false;
                    }
                }
        		for (int j = 0; j < (evt[14] >> 3) + 1; j++) {
        			int posX = 35 + (2 - nextIndex[j]) * 60;
        			int posY = 98 + nextIndex[j] * 0;
        			if (actingEnemy == j) {
        				int pal = ((evt[12] & 0xFF) >> (j * 2) & 3);
                		int actFrame = enemyImageCode & 0xFCFF;
                		actFrame |= (pal << 8);
            			// The acting enemy is drawn 15 pixels lower while it attacks.
            			drawImageClipped(g, enemyImages[0], posX, posY + 15, true, actFrame);
        			}
        		}
                // On frame 4 the damage roll is taken, a critical hit comes up when the clock's
                // value in 10 ms steps mod 20 is 0, and phase 9 applies the hit.
                if (eventFrame >= 4) {
                    damageRoll = (int) (System.currentTimeMillis() / 10L % 15L) + 95;
                    if (System.currentTimeMillis() / 10L % 20L == 0L) {
                        criticalHit = true;
                    } else {
                        criticalHit = false;
                    }
                    evt[7] = 9;
                }
            }
            // Any phase change restarts the frame counter for the new phase.
            if (phase != evt[7]) {
                eventFrame = 0;
            }
        }
        if (evt[4] == 24) { // forge
            // Shows the three ingredient picks by name, or a placeholder for an empty pick, with
            // the view and confirm labels.
            int fh = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight();
            g.setColor(0x744171);
            g.fillRect(0, 0, 239, 319);
            drawFrame(g, 0, 0, 239, 319);
            g.setClip(5, fh + 4, 229, 3);
            drawSeparator(g, 5, fh + 4, 234, fh + 4);
            g.setClip(5, 319 - fh - 8, 229, 3);
            drawSeparator(g, 5, 319 - fh - 8, 234, 319 - fh - 8);
            g.setColor(COLOR_TEXT_RGB);
            g.setClip(0, 0, 239, 319);
            
            g.setFont(Fonts.font);
            int labelX = 6;
            int yn = 106;
            g.drawString("炼化", 119, 5, Graphics.TOP | Graphics.HCENTER);
            g.drawString("物品1 :", labelX, yn, Graphics.TOP | Graphics.LEFT);
            String name = "无";
            if (recentPicks[0] > 0) {
                name = selectLinePart(messages[itemIds[recentPicks[0]]], PART_NAME);
            }
            g.drawString(name, 119, yn, Graphics.TOP | Graphics.LEFT);
            yn += 2 * fh;
            g.drawString("物品2 :", labelX, yn, Graphics.TOP | Graphics.LEFT);
            name = "无";
            if (recentPicks[1] > 0) {
                name = selectLinePart(messages[itemIds[recentPicks[1]]], PART_NAME);
            }
            g.drawString(name, 119, yn, Graphics.TOP | Graphics.LEFT);
            yn += 2 * fh;
            g.drawString("物品3 :", labelX, yn, Graphics.TOP | Graphics.LEFT);
            name = "无";
            if (recentPicks[2] > 0) {
                name = selectLinePart(messages[itemIds[recentPicks[2]]], PART_NAME);
            }
            g.drawString(name, 119, yn, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(0xEED37B);
            g.drawString("查看", 15, getHeight() - 3, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString("确定", 224, getHeight() - 3, Graphics.BOTTOM | Graphics.RIGHT);
        }
        if (evt[4] == 11) { // status screen
            int fh = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() + 4;
            g.setColor(0x744171);
            g.fillRect(0, 0, 239, 319);
            // Two layouts: hero 0's shows money, level, equipment and stats, while hero 1's shows
            // a portrait band from image 3 chosen by counters[0] and stats that include the shared
            // bonuses.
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
            	g.drawImage(heroImage, 12, 7, Graphics.TOP | Graphics.LEFT);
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
                g.setColor(COLOR_TEXT_RGB);
                
                g.drawString("金钱:", 56, 7, Graphics.TOP | Graphics.LEFT);
                g.drawString("级别:", 50, 37, Graphics.TOP | Graphics.LEFT);
                g.drawString("" + gold + "G", 105, 7, Graphics.TOP | Graphics.LEFT);
                g.drawString("" + levels[activeHero], 100, 37, Graphics.TOP | Graphics.LEFT);
                g.drawString("EXP:", 140, 37, Graphics.TOP | Graphics.LEFT);
                g.drawString("" + totalExp[activeHero], 175, 37, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 62, getWidth() / 5 * 2, 257);
                int labelX = 5;
                int neg = 63;
                g.drawString("武器 :", labelX, neg, Graphics.TOP | Graphics.LEFT);
            	neg += fh + 2;
            	String name = "无";
            	if (equipSlots[activeHero][0] >= 0) {
                    name = selectLinePart(messages[itemIds[equipSlots[activeHero][0]]], PART_NAME);
                }
            	g.drawString(name, labelX + 20, neg, Graphics.TOP | Graphics.LEFT);
            	neg += fh + 2;
            	g.drawString("防具 :", labelX, neg, Graphics.TOP | Graphics.LEFT);
            	neg += fh + 3;
            	name = "无";
                if (equipSlots[activeHero][1] >= 0) {
                    name = selectLinePart(messages[itemIds[equipSlots[activeHero][1]]], PART_NAME);
                }
            	g.drawString(name, labelX + 20, neg, Graphics.TOP | Graphics.LEFT);
            	neg += fh + 3;
            	g.drawString("宝物 :", labelX, neg, Graphics.TOP | Graphics.LEFT);
            	neg += fh + 3;
            	name = "无";
                if (equipSlots[activeHero][2] >= 0) {
                    name = selectLinePart(messages[itemIds[equipSlots[activeHero][2]]], PART_NAME);
                }
            	g.drawString(name, labelX + 20, neg, Graphics.TOP | Graphics.LEFT);
            	g.setClip(getWidth() / 5 * 2, 62, getWidth() / 5 * 3, 257);
            	int statX = 106;
            	neg = 68;
                // The set bonuses here are checked on hero 0's slots. 17, 20, 23 add 50 attack,
                // 16, 19, 22 add 50 defence, and 18, 21, 24 add 100 intellect to the shown value.
                g.drawString("攻击:", statX, neg, Graphics.TOP | Graphics.LEFT);
                // a full equipment set gives a bonus
                if (equipSlots[0][0] == 17 && equipSlots[0][1] == 20
    					&& equipSlots[0][2] == 23) {
    				g.drawString("" + (attackBase[activeHero] + atkBonus[activeHero] + 50), statX + 44, neg,
    	                    Graphics.TOP | Graphics.LEFT);
                } else {
                	g.drawString("" + (attackBase[activeHero] + atkBonus[activeHero]), statX + 44, neg,
	                    Graphics.TOP | Graphics.LEFT);
                }
            	neg += fh + 4;
                g.drawString("防御:", statX, neg, Graphics.TOP | Graphics.LEFT);
                if (equipSlots[0][0] == 16 && equipSlots[0][1] == 19
                        && equipSlots[0][2] == 22) {
                    g.drawString("" + (defenseBase[activeHero] + bonusDef[activeHero] + 50),
                            statX + 44, 
                            neg, Graphics.TOP | Graphics.LEFT);
                } else {
                	g.drawString("" + (defenseBase[activeHero] + bonusDef[activeHero]),
                            statX + 44, 
                            neg, Graphics.TOP | Graphics.LEFT);
                }
            	neg += fh + 4;
                g.drawString("敏捷:", statX, neg, Graphics.TOP | Graphics.LEFT);
                g.drawString("" + agilityStats[activeHero], statX + 44, neg, Graphics.TOP | Graphics.LEFT);
            	neg += fh + 4;
                g.drawString("智力:", statX, neg, Graphics.TOP | Graphics.LEFT);
                if (equipSlots[0][0] == 18 && equipSlots[0][1] == 21
                        && equipSlots[0][2] == 24) {
                    g.drawString("" + (intellectBase[activeHero] + bonusMagic[activeHero] + 100),
                            statX + 44,
                            neg, Graphics.TOP | Graphics.LEFT);
                } else {
                	g.drawString("" + (intellectBase[activeHero] + bonusMagic[activeHero]),
	                        statX + 44,
	                        neg, Graphics.TOP | Graphics.LEFT);
                }
            	neg += fh + 4;
                g.drawString("HP:", statX, neg, Graphics.TOP | Graphics.LEFT);
                g.drawString("" + currentHp[activeHero] + "/" + maxHp[activeHero], statX + 36, neg, Graphics.TOP | Graphics.LEFT);
            	neg += fh + 4;
                g.drawString("MP:", statX, neg, Graphics.TOP | Graphics.LEFT);  
                g.drawString("" + currentMp[activeHero] + "/" + maxMp[activeHero], statX + 38, neg, Graphics.TOP | Graphics.LEFT);
            }else{
            	fh = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() + 10;
            	drawFrame(g, 0, 0, 239, 319);
            	g.setClip(0, 22, 239, 42);
            	g.setColor(0x501D58);
                g.fillRect(0, 22, 239, 42);
            	drawFrame(g, 0, 22, 239, 64);
            	g.setClip(25, 0, 189, 122);
            	g.setColor(COLOR_BG_RGB);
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
            	
            	// counters[0] equal to 1 shows rows 45-96 of image 3, otherwise rows 0-44.
            	if(counters[0]==1){
            		g.setClip(85, 45, 44, 52);
            		g.drawImage(Resources.loadImage(3), 85, 0, Graphics.TOP | Graphics.LEFT);
            	}else{
            		g.setClip(85, 45, 44, 45);
            		g.drawImage(Resources.loadImage(3), 85, 45, Graphics.TOP | Graphics.LEFT);
            	}
            	g.setClip(0, 0, 239, 319);
            	g.setColor(COLOR_TEXT_RGB);
            	g.drawString("LV", 8, 34, Graphics.TOP | Graphics.LEFT);
                g.drawString("" + levels[activeHero], 215, 34, Graphics.TOP | Graphics.LEFT);
                g.drawString("" + heroNames[activeHero], 119, 6, Graphics.TOP | Graphics.HCENTER);
                int rowY = 132;
                g.drawString("EXP:", 40, rowY, Graphics.TOP | Graphics.LEFT);
                g.drawString("" + totalExp[activeHero], 80, rowY, Graphics.TOP | Graphics.LEFT);
                rowY += fh + 6;
                g.drawString("攻击:", 10, rowY, Graphics.TOP | Graphics.LEFT);
                g.drawString("" + (attackBase[activeHero] + atkBonus[activeHero] + attackTitleBonus), 54, rowY, Graphics.TOP | Graphics.LEFT);
                g.drawString("防御:", 126, rowY, Graphics.TOP | Graphics.LEFT);
                g.drawString("" + (defenseBase[activeHero] + bonusDef[activeHero] + defenseTitleBonus), 170, rowY, Graphics.TOP | Graphics.LEFT);
                rowY += fh + 6;
                g.drawString("敏捷:", 10, rowY, Graphics.TOP | Graphics.LEFT);
                g.drawString("" + agilityStats[activeHero], 54, rowY, Graphics.TOP | Graphics.LEFT);
                g.drawString("智力:", 126, rowY, Graphics.TOP | Graphics.LEFT);
                g.drawString("" + (intellectBase[activeHero] + bonusMagic[activeHero] + intellectTitleBonus), 170, rowY, Graphics.TOP | Graphics.LEFT);
                rowY += fh + 6;
                g.drawString("HP:", 10, rowY, Graphics.TOP | Graphics.LEFT);
                g.drawString("" + currentHp[activeHero] + "/" + maxHp[activeHero], 46, rowY, Graphics.TOP | Graphics.LEFT);
                g.drawString("MP:", 126, rowY, Graphics.TOP | Graphics.LEFT);  
                g.drawString("" + currentMp[activeHero] + "/" + maxMp[activeHero], 162, rowY, Graphics.TOP | Graphics.LEFT);
            }
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(0xEEE60B);
            // Arrows on both sides mark that left and right switch heroes.
            g.fillTriangle(0, getHeight() - 20, 4, getHeight() - 16, 4, getHeight() - 24);
            g.fillTriangle(getWidth() - 5, getHeight() - 16, getWidth() - 5, getHeight() - 24, getWidth(), getHeight() - 20);
            g.setColor(0xEED37B);
            g.drawString("查看物品", 15, getHeight() - 3, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString("返回", 224, getHeight() - 3, Graphics.BOTTOM | Graphics.RIGHT);
        }
        // When bit 32 of evt[5] is set, a finished event is passed back to hideEntry.
        if (redraw && (evt[5] & 32) != 0) {
            hideEntry(evt);
        }
        return redraw;
    }

    /**
     * Draws an enemy image at (x, y) as the frame code directs, then resets the clip to the whole
     * screen.
     */
    public final void drawImageClipped(Graphics graphics, Image image, int x, int y, 
            boolean leadingPart, int frameCode)
    {
        // frameCode holds a frameWidths/frameOffsetY index from bit 10 up and a two-bit mode in
        // bits 8-9. For example, 0x500 gives index 1 and mode 1.
        int index = frameCode >> 10;
        int mode = frameCode >> 8 & 3;
        if(image == null)
            return;
        int k = image.getWidth();
        int drawW;
        // Either uses the leading frameWidths columns, or, when the image is at least two pixels
        // wider, takes the rest of it shifted left so that part lands at x.
        if(leadingPart || k - frameWidths[index] < 2)
        {
            drawW = frameWidths[index];
            k = x;
        } else
        {
            drawW = k - frameWidths[index];
            k = x - frameWidths[index];
        }
        // Below the frameOffsetY band the image is drawn raised by that offset. Mode bit 1 fills
        // the top band with the same raised copy, and mode bit 2 fills it with an unshifted one.
        graphics.setClip(x, y + frameOffsetY[index], drawW, getHeight());
        graphics.drawImage(image, k, y - frameOffsetY[index], Graphics.TOP | Graphics.LEFT);
        if((mode & 1) > 0)
        {
            graphics.setClip(x, y, drawW, frameOffsetY[index]);
            graphics.drawImage(image, k, y - frameOffsetY[index], Graphics.TOP | Graphics.LEFT);
        }
        if((mode & 2) > 0)
        {
            graphics.setClip(x, y, drawW, frameOffsetY[index]);
            graphics.drawImage(image, k, y, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(0, 0, getWidth(), getHeight());
    }

    /**
     * Draws the sprite records whose depth is at most layer, or above it when inverse is true, so
     * drawAll can place the hero between the two passes.
     */
    public final void drawSpriteEntries(Graphics graphics, int layer, boolean inverse)
    {
        for(int i = 0; i < spriteCount; i++)
        {
            int offset = i * 5;
            if(inverse ^ spriteData[offset + 4] > layer)
                continue;
            String label = "";
            int labelW = 24;
            int labelH = 24;
            int entryType = spriteData[offset + 0];
            // People sprites use a 26 by 53 box; others default to 24 by 24.
            if(entryType == -4)
            {
                labelW = 26;
                labelH = 53;
            }
            // Type -11 with id 10 or more is a text label from messages[id]. Below 10 it only
            // gives a 48 by 48 box and draws nothing.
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
                    drawOutlinedText(graphics, label, spriteData[offset + 2] - cameraX, spriteData[offset + 3] - cameraY, Graphics.TOP | Graphics.LEFT);
                }
                continue;
            }
            // People with an id above 31 are drawn with frame id - 32.
            if(spriteData[offset + 1] > 31 && entryType == -4)
            {
                Image image = getImage(entryType, spriteData[offset + 1] - 32);
                graphics.setClip(spriteData[offset + 2] - cameraX, spriteData[offset + 3] - cameraY, labelW, labelH);
                graphics.drawImage(image, spriteData[offset + 2] - cameraX, spriteData[offset + 3] - cameraY + getSpriteOffset(entryType, spriteData[offset + 1] - 32), Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, getWidth(), getHeight());
                continue;
            }
            Image image = getImage(entryType, spriteData[offset + 1]);
            short entryY = (short)getSpriteOffset(entryType, spriteData[offset + 1]);
            // Clipping to the cull box shows only the image's top-left labelW by labelH area. Type
            // -8 is drawn mirrored.
            graphics.setClip(spriteData[offset + 2] - cameraX, spriteData[offset + 3] - cameraY, labelW, labelH);
            if(null != image)
                if(entryType == -8)
                    graphics.drawRegion(image, 0, 0, labelW, labelH, Sprite.TRANS_MIRROR, spriteData[offset + 2] - cameraX, spriteData[offset + 3] - cameraY + entryY, Graphics.TOP | Graphics.LEFT);
                else
                    graphics.drawImage(image, spriteData[offset + 2] - cameraX, spriteData[offset + 3] - cameraY + entryY, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, getWidth(), getHeight());
        }

    }

    /**
     * Draws every 24-pixel cell that overlaps the view, including partial cells at the right and
     * bottom. Example: viewX 30 with width 240 draws columns 1 to 12, the first at screen x -6.
     */
    public final void drawTileMap(Graphics graphics, int blockW, int blockH, int viewX, 
            int viewY, int viewW, int viewH)
    {
        // DirectGraphics is used only for horizontally flipped tiles.
        DirectGraphics directgraphics = DirectUtils.getDirectGraphics(graphics);
        int firstCol = viewX / blockW;
        int lastCol = (viewX + (viewW - 1) + 23) / blockW;
        int firstRow = viewY / blockH;
        int lastRow = (viewY + (viewH - 1) + 23) / blockH;
        int destX = (firstCol * blockW - (cameraX - boundLeft)) - blockW;
        int destY = firstRow * blockH - (cameraY - boundTop);
        // Tile values that get the base tile drawn beneath them
        byte overTiles[] = {
            127, 50, 51, 52, 53, 54, 55, 56, 57, 58
        };
        for(int row = firstRow; row <= lastRow; row++)
        {
            for(int col = firstCol; col <= lastCol; col++)
            {
                byte mapValue;
                // Cells outside the map are drawn as tile value 43.
                if(col >= mapWidth || row >= mapHeight || col < 0 || row < 0)
                {
                    mapValue = 43;
                } else
                {
                    mapValue = map[row * mapWidth + col];
                }
                Image image = null;
                destX += blockW;
                // For tile values listed in overTiles, the baseTile is drawn first so the
                // cell's tile lands on top. Bit 7 of either value flips its tile horizontally.
                for(int i2 = 0; i2 < overTiles.length; i2++)
                {
                    if(overTiles[i2] != (mapValue & 0x7f) || (baseTile & 0x7f) >= tileImages.length)
                        continue;
                    image = tileImages[baseTile & 0x7f];
                    if((baseTile & 0x80) != 0)
                        directgraphics.drawImage(image, destX, destY, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                    else
                        graphics.drawImage(image, destX, destY, Graphics.TOP | Graphics.LEFT);
                    break;
                }

                // Values whose low seven bits lie past the last tile draw nothing.
                if((mapValue & 0x7f) < tileImages.length)
                    image = tileImages[mapValue & 0x7f];
                else
                    image = null;
                if(null != image)
                    if((mapValue & 0x80) != 0)
                        directgraphics.drawImage(image, destX, destY, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                    else
                        graphics.drawImage(image, destX, destY, Graphics.TOP | Graphics.LEFT);
            }

            destY += blockH;
            destX = (firstCol * blockW - (cameraX - boundLeft)) - blockW;
        }

    }

    /**
     * Adds or removes the sprite record of an entry whose flags have bit 2. Entries owned by
     * 0xF0-0xFF get none.
     */
    public final void updateSpriteEntry(byte buf[], boolean add)
    {
        if((buf[5] & 2) == 0)
            return;
        if((buf[3] & 0xf0) == 240)
            return;
        int type = -11;
        int baseShift = 0;
        int depthOffset = -128;
        int yOffset = 0;
        // The top two bits of byte 6 choose the set: 01 a person (-4) raised 24 pixels, 10 a
        // mirrored tile (-8), 00 a tile (127), and 11 a text label (-11) at depth -128. The low
        // six bits become the frame or message id.
        if((buf[6] & 0xc0) == 64)
        {
            type = -4;
            yOffset = 24;
            depthOffset = 24;
        } else
        if((buf[6] & 0xc0) == 128)
        {
            type = -8;
            yOffset = 0;
            depthOffset = 24;
        } else
        if((buf[6] & 0xc0) == 0)
        {
            type = 127;
            yOffset = 0;
            depthOffset = 24;
        }
        byte param = (byte)(buf[6] & 0xffffff3f);
        if(param > 31 && type == -4)
            depthOffset = -24;
        if(!add)
        {
            int i = 0;
            do
            {
                if(i >= spriteCount)
                    break;
                int j = i * 5;
                // Removal needs the same set, id and position and takes out the first match only.
                // If none matches, nothing is removed.
                if(spriteData[j + 0] != -1 && spriteData[j + 0] == type && spriteData[j + 1] == param && spriteData[j + 2] == buf[10] * 24 && spriteData[j + 3] == buf[9] * 24 - yOffset)
                {
                    spriteCount--;
                    break;
                }
                i++;
            } while(true);
            // Shift the following entries down over the removed one
            while(i < spriteCount) 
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
            int j = spriteCount * 5;
            spriteData[j + 0] = (short)type;
            spriteData[j + 1] = (short)param;
            spriteData[j + 2] = (short)(buf[10] * 24);
            spriteData[j + 3] = (short)(buf[9] * 24 - yOffset);
            // Depth is the row times 24 plus depthOffset. For example, buf[9] = 3 on a type -4
            // entry gives y 72 - 24 = 48 and depth 72 + 24 = 96. An id above 31 lowers the depth
            // to 48.
            spriteData[j + 4] = (short)(buf[9] * 24 + depthOffset);
            spriteCount++;
        }
        needRedraw = true;
    }

    public final void advanceTurn(byte buf[])
    {
        int i;
        for(i = 0; i < partySize && (alive[i] == -1 || (actedFlags[i] & 1) != 0); i++);
        if(i == partySize)
        {
            actingEnemy = 0;
            buf[7] = 2;
        } else
        {
            buf[7] = 1;
            nextActivePlayer();
        }
    }

    public final void nextActivePlayer()
    {
        do
            if(++activeSlot >= partySize)
                activeSlot = 0;
        while(alive[activeSlot] == -1);
    }

    public final int countAlivePlayers()
    {
        int c = 0;
        for(int i = 0; i < partySize; i++)
            if(alive[i] != -1)
                c++;

        return c;
    }

    public final short restoreHp(int amount)
    {
        lastAmount = (short)amount;
        if(lastAmount > maxHp[targetHero] - currentHp[targetHero])
            lastAmount = (short)(maxHp[targetHero] - currentHp[targetHero]);
        currentHp[targetHero] += lastAmount;
        lastAmount |= 0x8000;
        return lastAmount;
    }

    public final boolean advanceEvent(byte event[])
    {
        if(event[4] == 2)
        {
            if((event[5] & 1) != 0)
            {
                if(event[0] != -1)
                {
                    byte linked[] = findEntry(event[0]);
                    if(null != linked)
                        hideEntry(linked);
                }
                if((event[5] & 0x20) != 0)
                    hideEntry(event);
                // Only when levelId is 2 and the hero stands at (96, 432), consumes two each of
                // items 5, 8, 10, 11, 13 and 14, sets counters[0] and puts slot 1 at level 2.
                if(inventory[5] >= 2 && inventory[8] >= 2 && inventory[10] >= 2 && inventory[11] >= 2 && inventory[13] >= 2 && inventory[14] >= 2 && levelId == 2 && heroX == 96 && heroY == 432)
                {
                    inventory[5] -= 2;
                    inventory[8] -= 2;
                    inventory[10] -= 2;
                    inventory[11] -= 2;
                    inventory[13] -= 2;
                    inventory[14] -= 2;
                    counters[0] = 1;
                    levels[1] = 2;
                }
                // sleeping makes this stat rebuild run once. For example, slot 1 at level 2 gets
                // 62 HP, 28 MP, attack 23, defense 15, agility 16 and intellectBase 20, with HP
                // and MP refilled.
                if(counters[0] == 1 && !statsRebuilt)
                {
                    for(int i = 0; i < MAX_PLAYERS; i++)
                    {
                        maxHp[i] = currentHp[i] = (8 + i * 4) * levels[i] + 12 + i * 26;
                        maxMp[i] = currentMp[i] = (6 + i * 2) * levels[i] + 4 + i * 8;
                        attackBase[i] = (5 + i * 3) * levels[i] + i * 2 + 5;
                        defenseBase[i] = 5 * levels[i] + i * 5;
                        agilityStats[i] = (5 + i) * levels[i] + i * 4;
                        intellectBase[i] = (5 + i * 5) * levels[i];
                    }

                    statsRebuilt = true;
                }
                event[5] &= 0xffffffef;
                return true;
            }
            // Without bit 0, the call is only counted in event[12], a byte that wraps after 127.
            event[12]++;
            return false;
        }
        if(event[4] == 8)
        {
            if((event[5] & 1) != 0)
            {
                short choice;
                if(cursorIndex == SEL_NONE)
                    choice = SEL_NONE;
                else
                    choice = event[11 + cursorIndex * 2 + 2];
                if(event[1] != -1)
                {
                    byte linked[] = findEntry(event[1]);
                    if(handleChoice(choice, linked))
                    {
                        // Clearing event[1] keeps the linked entry from triggering again.
                        event[1] = -1;
                        needRedraw = true;
                        return true;
                    }
                    event[5] &= 0xfffffffe;
                    if(linked != null && linked[4] == 15)
                        if(activePane == 1)
                        {
                            rightPaneCursor = cursorIndex;
                            rightPaneScroll = scrollOffset;
                            buildSellMenu(event, linked);
                        } else
                        {
                            leftPaneCursor = cursorIndex;
                            leftPaneScroll = scrollOffset;
                            buildBuyMenu(event, linked);
                        }
                    return false;
                }
                return true;
            }
            return false;
        }
        if(event[4] == 3)
            if((event[5] & 1) != 0)
            {
                event[5] &= 0xffffffef;
                enemyImages[0] = null;
                System.gc();
                if(0 == cursorIndex)
                {
                    String s = "\u6218\u6597\u80DC\u5229\u3002";
                    battlesWon++;
                    // Rewards are only handed out on a 40% roll
                    if(System.currentTimeMillis() % 100L < 40L)
                    {
                        if(event[13] != 0 || (event[14] & 7) != 0)
                            s = s + "\u5F97\u5230 ";
                        if(event[13] != 0)
                        {
                            // event[13] is read unsigned and scaled by 10, so -56 gives 2000 G.
                            // Gold is capped at 99999 (0x1869f).
                            s = s + (event[13] & 0xff) * 10 + " G";
                            gold += (event[13] & 0xff) * 10;
                            if(gold > 0x1869f)
                                gold = 0x1869f;
                            s = s + "\uFF0C";
                        }
                        // The low three bits of event[14] give up to 7 rewards. Each is an item
                        // index followed by a count.
                        for(int ii = 0; ii < (event[14] & 7); ii++)
                        {
                            s = s + event[14 + ii * 2 + 2] + " \u4E2A" + selectLinePart(messages[itemIds[event[14 + ii * 2 + 1]]], PART_NAME);
                            s = s + "\uFF0C";
                            inventory[event[14 + ii * 2 + 1]] += event[14 + ii * 2 + 2];
                        }

                    }
                    // Both slots receive battleExp. Slot 1 is only credited when two slots are in use.
                    s = s + gainExperience(battleExp, 0);
                    if(partySize > 1)
                    {
                        s = s + "\uFF0C";
                        s = s + gainExperience(battleExp, 1);
                    }
                    // Each unlock clears leveledUp, so at most one runs per call, and level 30 adds
                    // two skills at once. learnedSkills holds 30 per slot.
                    if(counters[0] == 1 && levels[1] == 6 && leveledUp)
                    {
                        learnedSkills[1][learnedCount[1]++] = KIND_SPELL_MINOR;
                        s = s + ",\u5B66\u4F1A" + selectLinePart(messages[skillNameIds[KIND_SPELL_MINOR]], PART_NAME);
                        leveledUp = false;
                    }
                    if(counters[0] == 1 && levels[1] == 12 && leveledUp)
                    {
                        learnedSkills[1][learnedCount[1]++] = KIND_SPELL_LIGHT;
                        s = s + ",\u5B66\u4F1A" + selectLinePart(messages[skillNameIds[KIND_SPELL_LIGHT]], PART_NAME);
                        leveledUp = false;
                    }
                    if(counters[0] == 1 && levels[1] == 20 && leveledUp)
                    {
                        learnedSkills[1][learnedCount[1]++] = KIND_SPELL_STRONG;
                        s = s + ",\u5B66\u4F1A" + selectLinePart(messages[skillNameIds[KIND_SPELL_STRONG]], PART_NAME);
                        leveledUp = false;
                    }
                    if(counters[0] == 1 && levels[1] == 30 && leveledUp)
                    {
                        learnedSkills[1][learnedCount[1]++] = KIND_SUPPORT_TOP;
                        learnedSkills[1][learnedCount[1]++] = KIND_SPELL_HEAVY;
                        s = s + ",\u5B66\u4F1A" + selectLinePart(messages[skillNameIds[KIND_SUPPORT_TOP]], PART_NAME);
                        s = s + "\u548C" + selectLinePart(messages[skillNameIds[KIND_SPELL_HEAVY]], PART_NAME);
                        leveledUp = false;
                    }
                    if(intellectBase[1] + intellectTitleBonus >= 500 && counters[0] == 1 && leveledUp && !bonusOneGranted)
                    {
                        learnedSkills[1][learnedCount[1]++] = KIND_SPELL_GRAND;
                        s = s + ",\u5B66\u4F1A" + selectLinePart(messages[skillNameIds[KIND_SPELL_GRAND]], PART_NAME);
                        leveledUp = false;
                        bonusOneGranted = true;
                    }
                    if(maxMp[1] >= 800 && counters[0] == 1 && leveledUp && !bonusTwoGranted)
                    {
                        learnedSkills[1][learnedCount[1]++] = KIND_SPELL_ULTIMATE;
                        s = s + ",\u5B66\u4F1A" + selectLinePart(messages[skillNameIds[KIND_SPELL_ULTIMATE]], PART_NAME);
                        leveledUp = false;
                        bonusTwoGranted = true;
                    }
                    lastTrigger[1] |= 1;
                    if((event[5] & 0x20) != 0)
                        hideEntry(event);
                    byte newEntry[] = new byte[27];
                    initPacket(newEntry, (byte)-5, (byte)2);
                    newEntry[13] = -5;
                    newEntry[14] = 0;
                    messages[7] = s;
                    newEntry[15] = 1;
                    newEntry[16] = 7;
                    tryEnqueue(newEntry);
                } else
                {
                    actionQueue.removeAllElements();
                }
                if(1 == cursorIndex)
                {
                    Resources.images[0] = null;
                    Resources.images[1] = null;
                    Resources.images[6] = null;
                    Resources.images[7] = null;
                    Resources.images[8] = null;
                    Resources.images[10] = null;
                    Resources.images[11] = null;
                    System.gc();
                    String s = "\u8981\u5C0F\u5FC3\uFF01\u518D\u53BB\uFF01";
                    selectLevel(0, 2);
                    gold /= 2;
                    for(int i = 0; i < MAX_PLAYERS; i++)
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
                Resources.images[0] = null;
                Resources.images[1] = null;
                Resources.images[6] = null;
                Resources.images[7] = null;
                Resources.images[8] = null;
                Resources.images[10] = null;
                Resources.images[11] = null;
                System.gc();
                return true;
            } else
            {
                return false;
            }
        return false;
    }
	
	public final boolean handleChoice(short choice, byte[] packet)
	{
		
		if (packet[4] == 3)
		{
			if (packet[7] == 7)
			{
				// SEL_NONE means nothing was selected
				if (choice != SEL_NONE)
				{
					actionType = choice;
					if (actionType != 99)
						currentMp[activeSlot] -= getSkillCost(activeSlot, actionType);
					eventFrame = 0;
					short count = 0;
					short index = 0;
					for (short i = 0; i < (packet[14] >> 3) + 1; ++i)
					{
						if (enemyHp[i] > 0)
						{
							++count;
							index = (short) nextIndex[i];
						}
					}
					// With exactly one positive roll, targetSlot becomes the slot after it and
					// state 6 is entered directly.
					if (count == 1)
					{
						targetSlot = index;
						packet[7] = 6;
						return true;
					}
					if (actionType == 99
							|| actionType == KIND_STRIKE_LIGHT
							|| actionType == KIND_SPELL_MINOR
							|| actionType == KIND_SPELL_STRONG
							|| actionType == KIND_STRIKE_FULL
							|| actionType == KIND_SPELL_GRAND)
					{
						targetSlot &= 0xf;
						packet[7] = 3;
						// 调整预指向
						while (enemyHp[prevIndex[targetSlot]] <= 0
								|| targetSlot < 0)
						{
							targetSlot--;
							if (targetSlot < 0)
								targetSlot = 2;
						}
						return true;
					}
					else
					{
						targetSlot |= 0xf0;
						packet[7] = 6;
						return true;
					}
				}
				packet[7] = 1;
			}
			else if (packet[7] == 12)
			{
				if (choice == SEL_NONE) packet[7] = 1;
				else
				{
					lastAmount = applyEffect(choice, activeSlot);
					if (lastAmount == -1 || lastAmount == -2) packet[7] = 1;
					else
					{
						eventFrame = 0;
						targetHero = activeSlot;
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
			if (choice == SEL_NONE) { return true; }
			String str = selectLinePart(messages[itemIds[choice]], PART_NAME);
			if (choice == 15)
			{
				messages[7] = "使用" + str;
			}
			if (choice >= 3 && choice <= 14)
			{
				messages[7] = "炼化" + str;
				--inventory[choice];
			}
			// recentPicks is a three-slot ring of recent picks, with recentIndex cycling 0, 1, 2.
			// The pushed-out item returns to inventory if it is 1-14; 0 marks an empty slot.
			short previous = recentPicks[recentIndex];
			recentPicks[recentIndex] = choice;

			if (previous != 0 && previous < 15)
			{
				inventory[previous]++;
			}
			++recentIndex;
			if (recentIndex >= 3)
			{
				recentIndex = 0;
			}
			handleKey(packet, KEY_NUM5);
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
		}// 装备选择
		else if (packet[4] == 11)
		{
			if (choice == SEL_NONE) { return true; }

			short result = applyEffect(choice, activeHero);
			if (result == -2)
			{
				messages[7] = "现在还不能用！";
			}
			else
			{

				String str = selectLinePart(messages[itemIds[choice]], PART_NAME);
				messages[7] = "使用了一个" + str;

				if (choice >= 15 && choice <= 24)
				{
					messages[7] = "装备" + str;
				}
			}
			handleKey(packet, KEY_NUM5);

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
			if (choice != SEL_NONE)
			{
				if (activePane == 0)
				{
					if (itemPrices[choice] * (((packet[11] >> 4) + 5 & 0xf) + 5) / 10 > gold)
					{
						messages[7] = "你的G不够！";
					}
					else
					{
						messages[7] = "购买了一个" + selectLinePart(messages[itemIds[choice]], PART_NAME);

						++inventory[choice];
						gold -= itemPrices[choice] * (((packet[11] >> 4) + 5 & 0xf) + 5) / 10;
					}
				}
				else
				{
					if (itemPrices[choice] == 0)
					{
						messages[7] = "此物品不能买卖！";
					}
					else
					{

						messages[7] = "卖出了一个" + selectLinePart(messages[itemIds[choice]], PART_NAME);
						--inventory[choice];
						gold += itemPrices[choice] * (((packet[11] >> 4) + 5 & 0xf) + 5) / 10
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

				return false;
			}
			else
			{
				// Closing sets bit 0 and clears bit 4 of packet[5]; bit 5 then triggers hideEntry.
				packet[5] |= 1;
				packet[5] &= ~0x10;
				if ((packet[5] & 0x20) != 0) hideEntry(packet);
			}
			return true;
		}
		else
		{
			packet[5] |= 1;
			packet[5] &= ~0x10;
			advanceEvent(packet);
			return false;
		}
	}
	
	public final void initPacket(byte[] packet, byte id, byte type)
	{
		packet[2] = id;
		// [3] is the owner byte that loadLevel compares with levelId.
		packet[3] = (byte) levelId;
		packet[4] = type;
		packet[5] = 0;
		packet[1] = -1;
		packet[0] = -1;
	}
	
	public final void buildBuyMenu(byte[] packet, byte[] trader)
	{
		// The low nibble of trader[11] is the entry count, and the keys follow from trader[12]. Each
		// pair goes to [12+2i] as the position and [13+2i] as the key, so a 27-byte packet holds
		// at most 7 pairs.
		for (byte i = 0; i < (trader[11] & 0xf); i++)
		{
			itemNames[i] = messages[itemIds[trader[11 + i + 1]]];
			packet[11 + i * 2 + 1] = i;
			packet[11 + i * 2 + 2] = trader[11 + i + 1];
		}
		packet[11] = (byte) (trader[11] & 0xf);
		packet[1] = trader[2];
		cursorIndex = leftPaneCursor;
		scrollOffset = leftPaneScroll;
		if (cursorIndex >= packet[11])
		{
			cursorIndex = packet[11] - 1;
			scrollOffset--;
			if (scrollOffset < 0) scrollOffset = 0;
		}
	}
	
	public final void buildSellMenu(byte[] packet, byte[] trader)
	{
		emptyListText = "没有可卖物品";
		byte index = 0;
		for (byte i = 0; i < inventory.length; i++)
		{
			if (inventory[i] > 0)
			{
				itemNames[index] = messages[itemIds[i]] + inventory[i];
				packet[11 + index * 2 + 1] = index;
				packet[11 + index * 2 + 2] = i;
				index++;
			}
		}
		packet[11] = index;
		packet[1] = trader[2];
		cursorIndex = rightPaneCursor;
		scrollOffset = rightPaneScroll;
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
			// counter is ==, >, <, != the value. Tests 4-7 pass when inventory[data[10]] is ==,
			// >, <, != the high nibble. Tests 8-15 never pass.
			if ((condition != 0 || (counters[counterIndex] & 0xff) != (data[10] & 0xff))
					&& (condition != 1 || (counters[counterIndex] & 0xff) <= (data[10] & 0xff))
					&& (condition != 2 || (counters[counterIndex] & 0xff) >= (data[10] & 0xff))
					&& (condition != 3 || (counters[counterIndex] & 0xff) == (data[10] & 0xff))
					&& (condition != 4 || inventory[data[10]] != counterIndex)
					&& (condition != 5 || inventory[data[10]] <= counterIndex)
					&& (condition != 6 || inventory[data[10]] >= counterIndex)
					&& (condition != 7 || inventory[data[10]] == counterIndex))
			{
				return false;
			}
		}

		actionQueue.addElement(data);
		data[5] &= ~1;
		return true;
	}
	
	public final void resetObjectFlags()
	{
		for (short i = 0; i < entryCount; ++i)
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
			int triggerCount = is.read() * 256 + is.read();
			entryCount = 0;
			int groupLeft = 0;
			byte triggerOwner = 0;
			for (int i = 0; i < triggerCount; ++i)
			{
				if (groupLeft == 0)
				{
					triggerOwner = (byte)is.read();
					groupLeft = is.read();
				}
				--groupLeft;
				int trigX = is.read();
				int trigY = is.read();
				int trigFlag = is.read();
				int diffX = trigFlag & 0xf;
				int diffY = trigFlag >> 4;
				int trigMode = is.read();
				byte[] entry = new byte[(trigMode & 0x3f) + 7];
				entry[0] = triggerOwner;
				entry[1] = (byte)(2 << (trigMode >> 6));
				entry[2] = (byte)trigX;
				entry[3] = (byte)trigY;
				entry[4] = (byte)(diffY + trigX);
				entry[5] = (byte)(diffX + trigY);
				entry[6] = (byte)(trigMode & 0x3f);
				for (int j = 0; j < entry[6]; ++j)
					entry[6 + j + 1] = (byte)is.read();
				// Entries not owned by levelId or an owner 0xF0-0xFF are still read, which keeps
				// the stream aligned.
				if (entry[0] == levelId || (entry[0] & 0xf0) == 0xf0)
				{
					entries[entryCount] = entry;
					entryCount++;
				}
			}
			int levelCount = is.read();
			// Each level record is 6 bytes: layer count, then left, top, right and bottom in
			// 24-pixel tiles, then baseTile.
			is.skip(level * 6);
			mapBlock = is.read();
			/** 左 */
			boundLeft = is.read() * 24;
			/** 顶 */
			boundTop = is.read() * 24;
			/** 右 */
			boundRight = is.read() * 24;
			/** 底 */
			boundBottom = is.read() * 24;
			baseTile = (byte) is.read();
			is.skip((levelCount - 1 - level) * 6);
			int branchCount = is.read();
			int branch;
			for (branch = 0; branch < branchCount; ++branch)
			{
				int entryInfo = is.read();
				facing = (short)(entryInfo >> 5);
				entryInfo &= 0x1f;
				int mapId = is.read();
				anchorX = is.read() * 24;
				anchorY = is.read() * 24;
				if (entryInfo == entranceId && mapId == levelId) { break; }
			}
			cameraX = (short)(anchorX - (getWidth() / 2 & 0xff0));
			if (cameraX < boundLeft)
			{
				cameraX = (short)boundLeft;
			}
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
			is.skip((branchCount - 1 - branch) * 4);
			int mapDataCount = is.read();
			arrivals = new byte[mapDataCount][];
			for (int k = 0; k < mapDataCount; ++k)
			{
				int length = is.read();
				arrivals[k] = new byte[length];
				is.read(arrivals[k], 0, length);
			}
			int itemTotal = is.read();
			itemIds = new short[itemTotal];
			itemPrices = new int[itemTotal];
			effectData = new byte[itemTotal * 2];
			for (int k = 0; k < itemTotal; ++k)
			{

				itemIds[k] = (short)(is.read() * 256 + is.read());
				itemPrices[k] = is.read() * 1024 + is.read() * 4;
				effectData[k * 2] = (byte)is.read();
				effectData[k * 2 + 1] = (byte)is.read();
			}
			
			int frameCount = is.read();
			frameWidths = new short[frameCount];
			frameOffsetY = new short[frameCount];
			for (int k = 0; k < frameCount; ++k)
			{
				frameWidths[k] = (short)is.read();
				frameOffsetY[k] = (short)is.read();
			}
			
			int nameCount = is.read();
			nameIndexes = new short[nameCount];
			enemyKindLevels = new short[nameCount];
			enemyImageCodes = new short[nameCount];
			for (int k = 0; k < nameCount; ++k)
			{
				nameIndexes[k] = (short)(is.read() * 256 + is.read());
				enemyKindLevels[k] = (short)is.read();
				enemyImageCodes[k] = (short)(is.read() * 256 + is.read());
			}
			
			this.spriteCount = 0;
			byte portraitSets[] =
			{ -4, -5, 127, -1 };
			byte[] event = null;
			try
			{

				int trigCount = is.read() * 256 + is.read();
				eventCount = 0;
				int groupCount = 0;
				byte eventOwner = 0;
				int runLeft = 0;
				int eventId = 0;
				for (int j = 0; j < trigCount; ++j)
				{
					if (groupCount == 0)
					{
						eventOwner = (byte) is.read();
						groupCount = is.read();
						eventId = 0;
					}
					
					--groupCount;
					if (runLeft == 0)
					{
						eventId = is.read();
						runLeft = is.read();
					}
					
					--runLeft;
					event = new byte[27];
					event[2] = (byte)eventId++;
					
					event[3] = eventOwner;
					
					event[4] = (byte)is.read();
					
					event[5] = (byte)is.read();
					if ((event[5] & 2) != 0)
					{
						event[6] = (byte)is.read();
						event[9] = (byte)is.read();
						event[10] = (byte)is.read();
					}
					if ((event[5] & 0xffffff80) != 0)
					{
						event[9] = (byte)is.read();
						
						event[10] = (byte)is.read();
					}
					event[0] = -1;
					event[1] = -1;
					if (event[4] == 20)
					{
						event[11] = (byte)is.read();
					}
					if (event[4] == 13)
					{
						event[11] = (byte)is.read();
					}
					if (event[4] == 17)
					{
						event[11] = (byte)is.read();
					}
					if (event[4] == 16)
					{
						event[11] = (byte)is.read();
					}
					if (event[4] == 22)
					{
						event[11] = (byte)is.read();
					}
					if (event[4] == 23)
					{
						event[11] = (byte)is.read();
					}
					if (event[4] == 4)
					{
						event[13] = (byte)is.read();
						event[11] = (byte)is.read();
						event[12] = (byte)is.read();
					}
					if (event[4] == 15)
					{
						event[11] = (byte)is.read();
						for (int k = 0; k < (event[11] & 0xf); ++k)
							event[11 + k + 1] = (byte)is.read();
					}
					if (event[4] == 19)
					{
						event[11] = (byte)is.read();
						for (int k = 0; k < (event[11] & 7); ++k)
							event[12 + k * 2 + 1] = (byte)is.read();
						for (int k = 0; k < (event[11] & 7); ++k)
							event[12 + k * 2] = (byte)is.read();
					}
					if (event[4] == 5)
					{
						event[11] = (byte)is.read();
						for (int k = 0; k < event[11]; ++k)
							event[11 + k * 2 + 2] = (byte)is.read();
						for (int k = 0; k < event[11]; ++k)
							event[11 + k * 2 + 1] = (byte)is.read();
					}
					if (event[4] == 3)
					{
						event[11] = (byte)is.read();
						
						event[13] = (byte)is.read();
						event[14] = (byte)is.read();
						event[12] = (byte)is.read();
						for (int k = 0; k < (event[14] & 7); ++k)
							event[14 + k * 2 + 2] = (byte)is.read();
						for (int k = 0; k < (event[14] & 7); ++k)
							event[14 + k * 2 + 1] = (byte)is.read();
					}
					if (event[4] == 2)
					{
						event[15] = 1;
						int packed = is.read();
						event[16] = (byte)is.read();
						event[13] = portraitSets[packed >> 6];
						event[14] = (byte)(packed & 0x3f);
					}
					if (event[3] == this.levelId || (event[3] & 0xf0) == 0xf0)
					{
						events[eventCount] = event;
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
				for (int k = 0; k < hiddenCount; ++k)
				{
					short eventKey = (short)((events[j][2] & 0xff) + (events[j][3] & 0xff) * 256);
					if (hiddenIds[k] == eventKey)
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
			int tableSize = is.read();
			is.read();
			int offset = 0;
			offset += tableSize * 2;
			for (int k = 0; k < mapBlock; ++k)
			{
				offset += is.read() * 256 + is.read() - 1;
			}
			offset++;
			is.skip(offset);
			// 地图横向块数
			int mapWidthUnits = is.read();
			// 地图纵向块数
			int mapHeightUnits = is.read();
			encounters = is.read() * 65536 + is.read() * 256 + is.read();
			byte lastBlock = (byte)is.read();
			walkableTiles = new byte[is.read()];
			is.read(walkableTiles);
			for (int k = 0; k < walkableTiles.length; ++k)
			{
				// A level byte of 255 reads as -1. In that case no tile is replaced and
				// baseTile takes lastBlock.
				if (walkableTiles[k] == (lastBlock & 0x7f) && baseTile != -1)
				{
					walkableTiles[k] = (byte)(baseTile & 0x7f);
					
				}
			}
			
			if (baseTile == -1)
			{
				baseTile = lastBlock;
			}
			is.read();
			is.read();
			// low two bits: row orientation, bit 2: mirror the row halves
			int orientation = is.read();
			int topTile = boundTop / 24;
			int leftTile = boundLeft / 24;
			int bottomTile = boundBottom / 24;
			int rightTile = boundRight / 24;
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
			
			for (int row = 0; row < rowCount; ++row)
			{
				is.read(array);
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

			loadStrings();
		}
		catch (Exception ex)
		{
		}
		
		heroWidth = 26;
		heroHeight = 52;
		bodyX = 2;
		bodyY = 26;
		bodyWidth = 22;
		bodyHeight = 22;
		stepSize = 12;

	}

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

            int nLanguageCnt = (int) is.read() * 256 + (int) is.read();
            dataLength = (int) is.read() * 256 + (int) is.read();
            dataLength *= 65536;
            dataLength += (int) is.read() * 256 + (int) is.read();

            byte[] nLanguages = new byte[nLanguageCnt];
            byte[] nEntries = new byte[nLanguageCnt];
            is.read(nLanguages);
            for (int i = 1; i < nLanguageCnt; i++) {
                nLanguages[i] += nLanguages[i - 1];
            }
            is.read(nEntries);

            for (int i = 0; i < nLanguageCnt;) {
                int nTextIdx = is.read() * 256 + (int) is.read();
                totalChars += nTextIdx;
                int nLen = is.read();
                for (int j = 0; j < nLen; j++) {
                    is.read(chars, 0, ((int) nEntries[i + j] & 0xff) * 2);
                    int nOLineLen = 0;
                    for (int l = 0; l < ((int) nEntries[i + j] & 0xff); l++) {
                        currentWidth += ((int) chars[2 * l] & 0xff)
                            + ((int) chars[2 * l + 1] & 0xff);
                        chars[2 * l] ^= 12;
                        chars[2 * l + 1] ^= 133;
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

                    if (((int) nLanguages[i + j] & 0xff) == levelId) {
                        messages[nTextIdx + j] = new String(olines, 0,
                            nOLineLen, "UTF-8");
                        found = true;
                    } else if (found) {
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

        if (levelId == 240) {
            loadSpeed = (int) (System.currentTimeMillis() - time) * 1000
                / totalChars;
        }

        checksum = currentWidth;
    }

    public static final void loadTileImages() {
        sheetImage = Resources.loadImagePart(6, 1);

        int tileCount = ( (sheetImage.getWidth() + 23)
                       / 24)
            * (
                (sheetImage.getHeight() + 23)
                / 24);
        tileImages = new Image[tileCount];
        for (int i = 0; i < tileCount; i++) {
            tileImages[i] = Image.createImage(sheetImage, i % (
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
                if (i == 50) {
                    tileImages[i] = Image.createImage("/0.png");
                }
                if (i == 50 + 1) {
                    tileImages[i] = Image.createImage("/1.png");
                }
                if (i == 50 + 2) {
                    tileImages[i] = Image.createImage("/2.png");
                }
                if (i == 50 + 3) {
                    tileImages[i] = Image.createImage("/3.png");
                }
                if (i == 50 + 4) {
                    tileImages[i] = Image.createImage("/4.png");
                }
                if (i == 50 + 5) {
                    tileImages[i] = Image.createImage("/5.png");
                }
                if (i == 50 + 6) {
                    tileImages[i] = Image.createImage("/6.png");
                }
                if (i == 50 + 7) {
                    tileImages[i] = Image.createImage("/7.png");
                }
                if (i == 50 + 8) {
                    tileImages[i] = Image.createImage("/8.png");
                }

            } catch (Exception ex) {
            }

        } //for tileCount
        sheetImage = null;
    }

    public final void selectLevel(int entrance, int nLevel) {
        levelId = (short) nLevel;
        entranceId = (short) entrance;

        loadLevel( (short) nLevel);
        addEventSprites();
        // The position is taken from the anchor only after loadLevel and addEventSprites have run.
        heroX = (short) anchorX; //设置坐标
        heroY = (short) anchorY;
    }

    // 可移动判定
    public final boolean isWalkable(int x, int y) {
        if (x < boundLeft || x >= boundRight + 24
            || y < boundTop ||
            y >= boundBottom + 24) {
            return false;
        }

        byte nTile = map[mapWidth * ( (y - boundTop) / 24) +
                         ( (x - boundLeft) / 24)];
        // Only the low 7 bits identify a tile. The value 127 is replaced by baseTile before the
        // passable list in buffer is checked.
        if ( (nTile & 127) == 127) {
            nTile = baseTile;
        }

        for (short j = 0; j < walkableTiles.length; j++) {
            if ( (nTile & 127) == (walkableTiles[j] & 127)) {
                return true;
            }
        }

        return false;
    }

    // 移动镜头使矩形留在屏幕内
    public final boolean scrollToFit(int dirtyRectX, int dirtyRectY, int dirtyRectW,
            int dirtyRectH) {
        boolean moved = false;

        short newPosX = cameraX;
        short newPosY = cameraY;

        while (dirtyRectX - newPosX < 48
               && newPosX > boundLeft) {
            newPosX--;
            moved = true;
        }

        while (dirtyRectX - newPosX >
               getWidth() - 48 -
               dirtyRectW
               && newPosX < boundRight
               - getWidth() + 24) {
            newPosX++;
            moved = true;
        }

        while (dirtyRectY - newPosY < 48
               && newPosY > boundTop) {
            newPosY--;
            moved = true;
        }

        while (dirtyRectY - newPosY >
               getHeight() - 48 -
               dirtyRectH
               && newPosY < boundBottom -
               getHeight() + 24) {
            newPosY++;
            moved = true;
        }

        cameraX = newPosX;
        cameraY = newPosY;

        return moved;
    }

    // 按等级重置两名角色的属性
    public final void resetStats() {
        for (int i = 0; i < MAX_PLAYERS; i++) {
            if (counters[0] == 1) {
                maxHp[i] = currentHp[i] = (8 + 4 * i) * levels[i] + 12 + 26 * i;
                maxMp[i] = currentMp[i] = (6 + 2 * i) * levels[i] + 4 + 8 * i;
            } else {
                maxHp[i] = currentHp[i] = (8 - 2 * i) * levels[i] + 12 - 3 * i;
                maxMp[i] = currentMp[i] = (6 - 2 * i) * levels[i] + 4;
            }
            levelExp[i] = 0;
            totalExp[i] = 0;
            equipSlots[i][0] = -1;
            equipSlots[i][1] = -1;
            equipSlots[i][2] = -1;
            bonusDef[i] = 0;
            atkBonus[i] = 0;
            bonusMagic[i] = 0;
            learnedCount[i] = 0;
            attackTitleBonus = 0;
            defenseTitleBonus = 0;
            intellectTitleBonus = 0;
            bonusOneGranted = false;
            bonusTwoGranted = false;
        }
        for (int i = 0; i < 3; i++) {
            recentPicks[i] = 0;
        }
        recentIndex = 0;
        for (int i = 0; i < inventory.length; i++) {
            inventory[i] = 0;
        }
        gold = 0;
        partySize = 1;
        inventory[15] = 1;
        battlesWon = 0;
        playTime = 0L;
        rewardCount = 0;
        for (int i = 0; i < MAX_PLAYERS; i++) {
            if (counters[0] == 1) {
                attackBase[i] = (5 + 3 * i) * levels[i] + 2 * i + 5;
                defenseBase[i] = 5 * levels[i] + 5 * i;
                agilityStats[i] = (5 + i) * levels[i] + 4 * i;
                intellectBase[i] = (5 + 5 * i) * levels[i];
            } else {
                attackBase[i] = (5 - i) * levels[i] + i + 5;
                defenseBase[i] = (5 - 3 * i) * levels[i] + 2 * i;
                agilityStats[i] = (5 - 2 * i) * levels[i] + 3 * i;
                intellectBase[i] = (5 - 2 * i) * levels[i] + 3 * i;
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
            animFrame = (short) (1 - animFrame);
            byte result = 0;
            if (!hitsEntry(facing, heroX, heroY, 18)) {
                result |= 2;
                if (tryMove(facing)) {
                    stepCount++;
                    if (stepCount >= 32) {
                        startEncounter();
                        stepCount = 0;
                    }
                    // 每10步恢复少量HP/MP
                    if (stepCount % 10 == 0) {
                        for (int i = 0; i < MAX_PLAYERS; i++) {
                            currentHp[i] += maxHp[i] / 100;
                            if (currentHp[i] > maxHp[i]) {
                                currentHp[i] = maxHp[i];
                            }
                            currentMp[i] += maxMp[i] / 200;
                            if (currentMp[i] > maxMp[i]) {
                                currentMp[i] = maxMp[i];
                            }
                        }
                    }
                } else {
                    int otherDir = (facing + 2) % 4;
                    if (altTurn) {
                        otherDir ^= 3;
                    }
                    if (!hitsEntry(otherDir, heroX, heroY, 18)) {
                        if (tryMove(otherDir)) {
                            facing = (short) otherDir;
                            stepCount++;
                            if (stepCount >= 32) {
                                startEncounter();
                                stepCount = 0;
                            }
                            if (stepCount % 10 == 0) {
                                for (int i = 0; i < MAX_PLAYERS; i++) {
                                    currentHp[i] += maxHp[i] / 100;
                                    if (currentHp[i] > maxHp[i]) {
                                        currentHp[i] = maxHp[i];
                                    }
                                    currentMp[i] += maxMp[i] / 200;
                                    if (currentMp[i] > maxMp[i]) {
                                        currentMp[i] = maxMp[i];
                                    }
                                }
                            }
                        } else {
                            altTurn = !altTurn;
                        }
                    } else {
                        result = 0;
                    }
                }
                scrollToFit(heroX, heroY, heroWidth, heroHeight);
            }
            needRedraw = true;
            return result;
        }
        return 2;
    }

    // Queues a random battle with one of the monsters named by the map's three encounter bytes
    // (bonus); a map whose bonus is 0 has no encounters.
    public final void startEncounter() {
        if (encounters == 0) {
            return;
        }
        byte[] e = new byte[27];
        initPacket(e, (byte) -5, (byte) 3);
        e[11] = (byte) (encounters >> (8 * (System.currentTimeMillis() % 3L)));
        // Type 3 writes lastTrigger[1]; this battle belongs to no trigger entry.
        lastTrigger = new byte[7];
        tryEnqueue(e);
    }

    // 检查角色中心(移动后)是否碰到某个对象
    public final boolean hitsEntry(int dir, int x, int y, int flags) {
        int[] offX = {0, -stepSize, stepSize, 0};
        int[] offY = {stepSize, 0, 0, -stepSize};
        int centerX = x + bodyX + bodyWidth / 2;
        int centerY = y + bodyY + bodyHeight / 2;
        if ((flags & 8) == 0) {
            centerX += offX[dir];
            centerY += offY[dir];
        }
        for (short i = 0; i < entryCount; i++) {
            // The scan stops at the first entry for which hitTrigger returns true, so later
            // entries are not visited.
            if (hitTrigger(entries[i], centerX, centerY, flags)) {
                return true;
            }
        }
        return false;
    }

    public final void drawHero(Graphics g) {
        Image img = getImage(-5, facing * 2 + animFrame);
        int offsetY = getSpriteOffset(-5, facing * 2 + animFrame);
        int imgX = heroX - cameraX;
        int imgY = heroY - cameraY - 4;
        // The clip limits drawing to the sprite box and is restored to the full screen afterwards
        // so later drawing is not cut off.
        g.setClip(imgX, imgY, heroWidth, heroHeight);
        g.drawImage(img, imgX, imgY + offsetY, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, getWidth(), getHeight());
    }

    // 可移动步骤
    public final boolean tryMove(int dir) {
        int[] stepX = {0, -stepSize, stepSize, 0};
        int[] stepY = {stepSize, 0, 0, -stepSize};

        int newX = heroX + stepX[dir];
        int newY = heroY + stepY[dir];

        // 前进方向上需检查的两个角点
        int[] cornerX = {bodyX + 1, bodyX + 1, bodyX + bodyWidth - 1, bodyX + 1};
        int[] cornerY = {bodyY + bodyHeight - 1, bodyY + 1, bodyY + 1, bodyY + 1};
        int[] cornerX2 = {bodyX + bodyWidth - 1, bodyX + 1, bodyX + bodyWidth - 1,
            bodyX + bodyWidth - 1};
        int[] cornerY2 = {bodyY + bodyHeight - 1, bodyY + bodyHeight - 1,
            bodyY + bodyHeight - 1, bodyY + 1};

        if (isWalkable(newX + cornerX[dir], newY + cornerY[dir])
            && isWalkable(newX + cornerX2[dir], newY + cornerY2[dir])) {
            boolean moved = false;

            if ( (newX >= boundLeft)
                && (newX + heroWidth
                    <= boundLeft + mapWidth * 24)) {
                if (newX != heroX) {
                    heroX = newX;
                    moved = true;
                }
            }

            if ( (newY >= boundTop)
                && (newY + heroHeight
                    <= boundTop + mapHeight * 24)) {
                if (newY != heroY) {
                    heroY = newY;
                    moved = true;
                }
            }

            return moved;
        } else {
            return false;
        }

    }

    public final int getEnemyHp(short index) {
        int hp = 0;
        // enemyKindLevels packs kind * 100 + level. For example, 213 is kind 2 at level 13, giving
        // getEnemyHp 13 + 4 = 17. Kinds other than 0, 1 and 2 give 0, and results are capped at
        // 999.
        int nLevel = enemyKindLevels[index] % 100;

        if (enemyKindLevels[index] / 100 == 0) {
            hp = 5 * nLevel + 10;
        }

        if (enemyKindLevels[index] / 100 == 1) {
            hp = 10 * nLevel + 10;
        }

        if (enemyKindLevels[index] / 100 == 2) {
            hp = nLevel + 4;
        }
        if (hp >= 999) {
            hp = 999;
        }

        return hp;
    }

    public final int getEnemyAttack(short index) {
        int attack = 0;
        int nLevel = enemyKindLevels[index] % 100;

        if (enemyKindLevels[index] / 100 == 0) {
            attack = 6 * nLevel + 4;
        }

        if (enemyKindLevels[index] / 100 == 1) {
            attack = 12 * nLevel + 8;
        }

        if (enemyKindLevels[index] / 100 == 2) {
            attack = nLevel + 3;
        }
        if (attack >= 999) {
            attack = 999;
        }

        return attack;
    }

    public final int getEnemyDefense(short index) {
        int defense = 0;
        int nLevel = enemyKindLevels[index] % 100;

        if (enemyKindLevels[index] / 100 == 0) {
            // At level 0 this is -3, so the defence can be negative.
            defense = 4 * nLevel - 3;
        }

        if (enemyKindLevels[index] / 100 == 1) {
            defense = 8 * nLevel - 6;
        }

        if (enemyKindLevels[index] / 100 == 2) {
            defense = 5 * nLevel + 15;
        }
        if (defense >= 999) {
            defense = 999;
        }

        return defense;
    }

    public final int getEnemyAgility(short index) {
        int agility = 0;
        int nLevel = enemyKindLevels[index] % 100;

        if (enemyKindLevels[index] / 100 == 0) {
            agility = 4 * nLevel;
        }

        if (enemyKindLevels[index] / 100 == 1) {
            agility = 8 * nLevel;
        }

        if (enemyKindLevels[index] / 100 == 2) {
            agility = 15 * nLevel + 5;
        }
        if (agility >= 999) {
            agility = 999;
        }

        return agility;
    }

    public final int getEnemyMagic(short index) {
        int magic = 0;
        int nLevel = enemyKindLevels[index] % 100;

        if (enemyKindLevels[index] / 100 == 0) {
            magic = 2 * nLevel + 3;
        }

        if (enemyKindLevels[index] / 100 == 1) {
            magic = 5 * nLevel + 5;
        }

        if (enemyKindLevels[index] / 100 == 2) {
            magic = 10 * nLevel + 10;
        }
        if (magic >= 999) {
            magic = 999;
        }

        return magic;
    }

    public final int calcHeroDamage(short index, short kind) {
        int damage = 0;

        damage = (attackBase[activeSlot] + atkBonus[activeSlot] + attackTitleBonus) / 2 -
            getEnemyDefense(index) / 4;
        if (damage < 0) {
            damage = 0;
        }
        damage += 1;

        int nMagic = intellectBase[activeSlot];
        if (
            (equipSlots[activeSlot][0] == 18) && (
                equipSlots[activeSlot][1] == 21) && (equipSlots[activeSlot][2] == 24)) {
            nMagic += 100;
        }

        // Strike example: attack 30 + 10 + 0 = 40 against a kind-0 level-5 defence of 17 (17 / 4
        // = 4). KIND_STRIKE_LIGHT gives 24 - 4 + 1 = 21 and KIND_STRIKE_FULL gives 40 - 4 + 1 = 37.
        if (kind == KIND_STRIKE_LIGHT) {
            damage = (attackBase[activeSlot] + atkBonus[activeSlot] + attackTitleBonus) * 6 / 10 -
                getEnemyDefense(index) / 4;
            if (damage < 0) {
                damage = 0;
            }
            damage += 1;
        } else if (kind == KIND_STRIKE_NORMAL) {
            damage = (attackBase[activeSlot] + atkBonus[activeSlot] + attackTitleBonus) / 2 -
                getEnemyDefense(index) / 4;
            if (damage < 0) {
                damage = 0;
            }
            damage += 1;
        } else if (kind == KIND_STRIKE_FULL) {
            damage = (attackBase[activeSlot] + atkBonus[activeSlot] + attackTitleBonus) -
                getEnemyDefense(index) / 4;
            if (damage < 0) {
                damage = 0;
            }
            damage += 1;
        } else if (kind == KIND_STRIKE_HEAVY) {
            damage = (attackBase[activeSlot] + atkBonus[activeSlot] + attackTitleBonus) * 15 / 20 -
                getEnemyDefense(index) / 4;
            if (damage < 0) {
                damage = 0;
            }
            damage += 1;
        } else if (kind == KIND_SPELL_MINOR) {
            damage = 10 * (nMagic + bonusMagic[activeSlot] + intellectTitleBonus) /
                getEnemyMagic(index);
        } else if (kind == KIND_SPELL_LIGHT) {
            damage = 10 * (nMagic + bonusMagic[activeSlot] + intellectTitleBonus) /
                getEnemyMagic(index);
        } else if (kind == KIND_SPELL_STRONG) {
            damage = 80 * (nMagic + bonusMagic[activeSlot] + intellectTitleBonus) /
                getEnemyMagic(index);
        } else if (kind == KIND_SPELL_HEAVY) {
            damage = 80 * (nMagic + bonusMagic[activeSlot] + intellectTitleBonus) /
                getEnemyMagic(index);
        } else if (kind == KIND_SPELL_GRAND) {
            damage = 300 * (nMagic + bonusMagic[activeSlot] + intellectTitleBonus) /
                getEnemyMagic(index);
        } else if (kind == KIND_SPELL_ULTIMATE) {
            damage = 500 * (nMagic + bonusMagic[activeSlot] + intellectTitleBonus) /
                getEnemyMagic(index);
        }

        // The attack set's +50 is added after the branches, so it applies to every kind.
        if (
            (equipSlots[activeSlot][0] == 17) && (
                equipSlots[activeSlot][1] == 20) && (equipSlots[activeSlot][2] == 23)) {
            damage += 50;
        }

        if (damage < 0) {
            damage = 0;
        }

        return damage;
    }

    public final int getSkillCost(int hero, short kind) {
        // Skill ids are compared by value. They are non-final statics, so reassigning one changes
        // both this method and calcHeroDamage. Ids not listed here cost 0.
        if (kind == KIND_SUPPORT_LOW || kind == KIND_SUPPORT_LOW_ALT) {
            return 5;
        }
        if (kind == KIND_STRIKE_LIGHT) {
            return 5;
        }
        if (kind == KIND_SPELL_MINOR) {
            return 5;
        }
        if (kind == KIND_STRIKE_NORMAL) {
            return 10;
        }
        if (kind == KIND_SUPPORT_MID || kind == KIND_SUPPORT_MID_ALT) {
            return 30;
        }
        if (kind == KIND_SPELL_LIGHT) {
            return 10;
        }
        if (kind == KIND_SUPPORT_HIGH || kind == KIND_SUPPORT_HIGH_ALT) {
            return 30;
        }
        if (kind == KIND_SPELL_STRONG) {
            return 10;
        }
        if (kind == KIND_STRIKE_FULL) {
            return 10;
        }
        if (kind == KIND_STRIKE_HEAVY) {
            return 20;
        }
        if (kind == KIND_SUPPORT_TOP) {
            return 50;
        }
        if (kind == KIND_SPELL_HEAVY) {
            return 20;
        }
        if (kind == KIND_SPELL_GRAND) {
            return 500;
        }
        if (kind == KIND_SPELL_ULTIMATE) {
            return 800;
        }

        return 0;
    }

    public final int calcEnemyDamage(short index, short kind, int hero) {
        int damage = 0;

        // Example: kind 0 at level 5 has attack 34, so 34 / 2 = 17. Against defense 20 + 0 + 8 = 28,
        // that gives 17 - 7 = 10, and the +1 below makes 11. The -50 is applied before the clamp,
        // so the result is at least 1.
        damage = getEnemyAttack(index) / 2
            - (defenseBase[hero] + defenseTitleBonus + bonusDef[hero]) / 4;
        if (
            (equipSlots[hero][0] == 16) && (equipSlots[hero][1] == 19) &&
            (equipSlots[hero][2] == 22)) {
            damage -= 50;
        }
        if (damage < 0) {
            damage = 0;
        }

        damage += 1;

        // Kind 2 discards the value above and replaces it with the player's attack scaled by
        // getEnemyMagic over magic.
        if (enemyKindLevels[index] / 100 == 2) {
            damage = (attackBase[hero] + atkBonus[hero] + attackTitleBonus);
            if (
                (equipSlots[hero][0] == 17) &&
                (equipSlots[hero][1] == 20) &&
                (equipSlots[hero][2] == 23)) {
                damage += 50;
            }

            int nMagic = intellectBase[hero];
            if ( (equipSlots[hero][0] == 18) &&
                (equipSlots[hero][1] == 21) &&
                (equipSlots[hero][2] == 24)) {
                nMagic += 100;
            }

            damage = damage * getEnemyMagic(index) /
                (nMagic + bonusMagic[hero] + intellectTitleBonus);
        }
        if (damage < 0) {
            damage = 0;
        }

        return damage;
    }

    public final int getEnemyExp(short index) {
        int nLevel = enemyKindLevels[index] % 100;

        return nLevel * nLevel / 3 + nLevel / 3 + 2;
    }

	// 根据新等级和人物ID提升属性
	public final void applyLevelStats(int newLevel, int hero) {
		if (counters[0] == 1) {
			int hpGain = (8 + 4 * hero) * newLevel - (8 + 4 * hero) * levels[hero];
			int mpGain = (6 + 2 * hero) * newLevel - (6 + 2 * hero) * levels[hero];
			maxHp[hero] += hpGain;
			maxMp[hero] += mpGain;
			attackBase[hero] = (5 + 3 * hero) * newLevel + 2 * hero + 5;
			defenseBase[hero] = 5 * newLevel + 5 * hero;
			agilityStats[hero] = (5 + hero) * newLevel + 4 * hero;
			intellectBase[hero] = (5 + 5 * hero) * newLevel;
		} else {
			int hpGain = (8 - 2 * hero) * newLevel - (8 - 2 * hero) * levels[hero];
			int mpGain = (6 - 2 * hero) * newLevel - (6 - 2 * hero) * levels[hero];
			maxHp[hero] += hpGain;
			maxMp[hero] += mpGain;
			attackBase[hero] = (5 - hero) * newLevel + hero + 5;
			defenseBase[hero] = (5 - 3 * hero) * newLevel + 2 * hero;
			agilityStats[hero] = (5 - 2 * hero) * newLevel + 3 * hero;
			intellectBase[hero] = (5 - 2 * hero) * newLevel + 3 * hero;
		}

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
		if (intellectBase[hero] >= 999) {
			intellectBase[hero] = 999;
		}
	}

	// 增加经验，获得升级和学习技能
	public final String gainExperience(int amount, int hero) {
		totalExp[hero] += amount;
		levelExp[hero] += amount;
		String message = heroNames[hero] + "\u83b7\u5f97" + amount + "\u70b9\u7ecf\u9a8c";
		leveledUp = false;

		int level = levels[hero];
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

		if (levelExp[hero] >= expNeeded && levels[hero] < 99) {
			levelExp[hero] -= expNeeded;
			if (levelExp[hero] >= expNeeded) {
				levelExp[hero] = 1;
			}
			applyLevelStats(newLevel, hero);
			currentHp[hero] = maxHp[hero];
			currentMp[hero] = maxMp[hero];
			message = message + "\u3002" + heroNames[hero] + "\u5347\u4e3a" + newLevel + "\u7ea7";
			leveledUp = true;

			// skillLearnLevels holds the learn level of skill i. Hero 0 uses the value as is and
			// hero 1 its negation, so each nonzero entry can teach only one of the two. A skill is
			// learned when that level lies in (old level, newLevel].
			for (int i = 0; i < skillLearnLevels.length; i++) {
				int learnLevel = skillLearnLevels[i];
				if (hero == 1) {
					learnLevel = -learnLevel;
				}
				if (learnLevel > levels[hero] && learnLevel <= newLevel) {
					int slot;
					for (slot = 0; slot < learnedCount[hero] && learnedSkills[hero][slot] != i; slot++) {
					}

					if (slot == learnedCount[hero]) {
						learnedSkills[hero][learnedCount[hero]] = (short) i;
						learnedCount[hero]++;
						message = message + "\uff0c\u5b66\u4f1a" + selectLinePart(messages[skillNameIds[i]], PART_NAME);
					}
				}
			}

			levels[hero] = newLevel;
			if (levels[hero] >= 99) {
				levels[hero] = 99;
			}
		}
		return message;
	}

	// 应用技能或物品效果
	public final short applyEffect(short itemId, int heroIndex) {
		if (inventory[itemId] <= 0) {
			return -1;
		}

		int flags = effectData[itemId * 2] & 0xFF;
		int value = effectData[itemId * 2 + 1] & 0xFF;
		int[][] stats = {currentHp, currentMp, maxHp, maxMp, atkBonus, bonusDef, bonusMagic};
		int category = (flags & 0x60) >> 5;
		if ((itemId == 5 || itemId == 6 || itemId == 7) && heroIndex == 1) {
			int amount = 0;
		}

		if ((itemId == 5 || itemId == 6 || itemId == 7) && heroIndex == 0) {
			return -2;
		}

		int amount;
		if ((flags & 0x80) != 0) {
			amount = (flags & 0x1F) * 256 + value;
			stats[category][heroIndex] += amount;
		} else {
			int kind = (flags & 0xC) >> 2;
			if (kind != 3 && kind != heroIndex) {
				return -2;
			}

			if ((flags & 0x10) != 0) {
				amount = stats[category % 2 + 2][heroIndex] * value / 100;
				stats[category][heroIndex] += amount;
			} else {
				// Equipping hands the previously worn item back to the inventory. A negative slot
				// means nothing is worn. The fourth slot has no bonus row, so it takes no item.
				if (category == 3) {
					return -2;
				}
				if (equipSlots[heroIndex][category] >= 0) {
					inventory[equipSlots[heroIndex][category]]++;
				}
				equipSlots[heroIndex][category] = itemId;
				category += 4;
				amount = value;
				stats[category][heroIndex] = value;
			}
		}

		if (itemId == 5) {
			attackTitleBonus++;
		}
		if (itemId == 6) {
			defenseTitleBonus++;
		}
		if (itemId == 7) {
			intellectTitleBonus++;
		}

		inventory[itemId]--;
		if (stats[0][heroIndex] > stats[2][heroIndex]) {
			stats[0][heroIndex] = stats[2][heroIndex];
		}
		if (stats[1][heroIndex] > stats[3][heroIndex]) {
			stats[1][heroIndex] = stats[3][heroIndex];
		}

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
		// hiddenCount ids are written, so the record length varies.
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("oj", true);
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream dataStream = new DataOutputStream(byteStream);
			dataStream.writeShort(entranceId);
			dataStream.writeShort(levelId);
			dataStream.writeShort(cameraX);
			dataStream.writeShort(cameraY);
			dataStream.writeLong(playTime);
			dataStream.writeInt(battlesWon);
			dataStream.writeInt(rewardCount);
			dataStream.writeByte(GameSettings.fontIndex);
			// fontIndex and partySize are stored in one byte each and read back sign-extended,
			// so they must stay within -128..127.
			dataStream.writeByte(partySize);
			dataStream.writeShort(heroX);
			dataStream.writeShort(heroY);
			dataStream.writeShort(facing);
			dataStream.writeInt(gold);
			dataStream.writeInt(score);

			for (int i = 0; i < counters.length; i++) {
				dataStream.writeByte(counters[i]);
			}

			for (int j = 0; j < MAX_PLAYERS; j++) {
				dataStream.writeInt(maxHp[j]);
				dataStream.writeInt(currentHp[j]);
				dataStream.writeInt(maxMp[j]);
				dataStream.writeInt(currentMp[j]);
				dataStream.writeInt(levels[j]);
				dataStream.writeInt(totalExp[j]);
				dataStream.writeInt(levelExp[j]);
				dataStream.writeInt(attackBase[j]);
				dataStream.writeInt(defenseBase[j]);
				dataStream.writeInt(agilityStats[j]);
				dataStream.writeInt(intellectBase[j]);

				for (int k = 0; k < 4; k++) {
					dataStream.writeShort(equipSlots[j][k]);
				}

				dataStream.writeShort(atkBonus[j]);
				dataStream.writeShort(bonusDef[j]);
				dataStream.writeShort(bonusMagic[j]);
				dataStream.writeShort(attackTitleBonus);
				dataStream.writeShort(defenseTitleBonus);
				dataStream.writeShort(intellectTitleBonus);
				dataStream.writeShort(learnedCount[j]);

				for (short s = 0; s < learnedCount[j]; s++) {
					dataStream.writeShort(learnedSkills[j][s]);
				}
			}

			for (int i = 0; i < inventory.length; i++) {
				dataStream.writeShort(inventory[i]);
			}

			dataStream.writeShort(hiddenCount);

			for (short s = 0; s < hiddenCount; s++) {
				dataStream.writeShort(hiddenIds[s]);
			}

			byteStream.flush();
			byte[] data = byteStream.toByteArray();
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
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception closeFailed) {
				}
			}
			return false;
		}
	}

	// 读取游戏数据
	public final boolean loadGame() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("oj", true);
			byte[] record = store.getRecord(1);
			ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
			DataInputStream dataStream = new DataInputStream(byteStream);
			entranceId = dataStream.readShort();
			levelId = dataStream.readShort();
			cameraX = dataStream.readShort();
			cameraY = dataStream.readShort();
			playTime = dataStream.readLong();
			battlesWon = dataStream.readInt();
			rewardCount = dataStream.readInt();
			GameSettings.fontIndex = dataStream.readByte();
			partySize = dataStream.readByte();
			heroX = dataStream.readShort();
			heroY = dataStream.readShort();
			facing = dataStream.readShort();
			gold = dataStream.readInt();
			score = dataStream.readInt();

			for (int i = 0; i < counters.length; i++) {
				counters[i] = dataStream.readByte();
			}

			for (int j = 0; j < MAX_PLAYERS; j++) {
				maxHp[j] = dataStream.readInt();
				currentHp[j] = dataStream.readInt();
				maxMp[j] = dataStream.readInt();
				currentMp[j] = dataStream.readInt();
				levels[j] = dataStream.readInt();
				totalExp[j] = dataStream.readInt();
				levelExp[j] = dataStream.readInt();
				attackBase[j] = dataStream.readInt();
				defenseBase[j] = dataStream.readInt();
				agilityStats[j] = dataStream.readInt();
				intellectBase[j] = dataStream.readInt();

				for (int k = 0; k < 4; k++) {
					equipSlots[j][k] = dataStream.readShort();
				}

				atkBonus[j] = dataStream.readShort();
				bonusDef[j] = dataStream.readShort();
				bonusMagic[j] = dataStream.readShort();
				attackTitleBonus = dataStream.readShort();
				defenseTitleBonus = dataStream.readShort();
				intellectTitleBonus = dataStream.readShort();
				learnedCount[j] = dataStream.readShort();

				for (int k = 0; k < learnedCount[j]; k++) {
					learnedSkills[j][k] = dataStream.readShort();
				}
			}

			for (int i = 0; i < inventory.length; i++) {
				inventory[i] = dataStream.readShort();
			}

			hiddenCount = dataStream.readShort();

			for (int i = 0; i < hiddenCount; i++) {
				hiddenIds[i] = dataStream.readShort();
			}

			byteStream.close();
			dataStream.close();
			store.closeRecordStore();
			return true;
		} catch (Exception e) {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception closeFailed) {
				}
			}
			return false;
		}
	}

    /**
     * Handles one key press for the panel whose kind is in panel[4] (2, 24, 8, 3 or 11); any other
     * kind, or a key a branch does not handle, returns false. Key codes KEY_NUM5, -5 and -6 are
     * always treated alike; -7 mostly takes its own path. Directions come from getGameAction.
     */
    public final boolean handleKey(byte[] panel, int key) {
        int action = getGameAction(key);


        if (panel[4] == 2) {
            if (key == KEY_NUM5 || key == -5 || key == -6 || key == -7) {
                if (isTextEnd(panel[16] & 255)) {
                    panel[5] |= 1;
                }
                advanceEvent(panel);
            }
        } else if (panel[4] == 24) {

            if (key == KEY_NUM5 || key == -5 || key == -6) {
                byte[] packetData = new byte[120];
                emptyListText = "没有可用物品";
                listTitle = "炼化物";

                initPacket(packetData, (byte) -3, (byte) 8);


                visibleRows = 11;

                listTop = 28;
                byte count = 0;
                for (byte b = 3; b < 16; b++) {
                    if (inventory[b] > 0) {
                        itemNames[count] = messages[itemIds[b]] + "\t\t\t\t" + inventory[b];
                        packetData[11 + count * 2 + 1] = count;
                        packetData[11 + count * 2 + 2] = b;
                        count++;
                    }
                }
                packetData[11] = count;
                packetData[1] = panel[2];
                tryEnqueue(packetData);
            } else if (key == -7) {

                // sort the three chosen ingredients, then match them against the known recipes
                if (recentPicks[0] > recentPicks[1]) {
                    short t = recentPicks[0];
                    recentPicks[0] = recentPicks[1];
                    recentPicks[1] = t;
                }
                if (recentPicks[0] > recentPicks[2]) {
                    short t = recentPicks[0];
                    recentPicks[0] = recentPicks[2];
                    recentPicks[2] = t;
                }

                if (recentPicks[1] > recentPicks[2]) {
                    short t = recentPicks[1];
                    recentPicks[1] = recentPicks[2];
                    recentPicks[2] = t;
                }


                if (recentPicks[0] == 4 && recentPicks[1] == 6 && recentPicks[2] == 11) {
                    String item = selectLinePart(messages[itemIds[16]], PART_NAME);

                    messages[7] = "炼化成功,增加一个" + item;
                    inventory[16]++;

                } else if (recentPicks[0] == 4 && recentPicks[1] == 8 && recentPicks[2] == 13) {
                    String item = selectLinePart(messages[itemIds[19]], PART_NAME);

                    messages[7] = "炼化成功,增加一个" + item;
                    inventory[19]++;

                } else if (recentPicks[0] == 6 && recentPicks[1] == 8 && recentPicks[2] == 14) {
                    String item = selectLinePart(messages[itemIds[22]], PART_NAME);

                    messages[7] = "炼化成功,增加一个" + item;
                    inventory[22]++;
                } else if (recentPicks[0] == 4 && recentPicks[1] == 5 && recentPicks[2] == 10) {
                    String item = selectLinePart(messages[itemIds[17]], PART_NAME);

                    messages[7] = "炼化成功,增加一个" + item;
                    inventory[17]++;

                } else if (recentPicks[0] == 5 && recentPicks[1] == 8 && recentPicks[2] == 11) {
                    String item = selectLinePart(messages[itemIds[20]], PART_NAME);

                    messages[7] = "炼化成功,增加一个" + item;
                    inventory[20]++;

                } else if (recentPicks[0] == 11 && recentPicks[1] == 12 && recentPicks[2] == 13) {
                    String item = selectLinePart(messages[itemIds[23]], PART_NAME);

                    messages[7] = "炼化成功,增加一个" + item;
                    inventory[23]++;
                } else if (recentPicks[0] == 4 && recentPicks[1] == 7 && recentPicks[2] == 12) {
                    String item = selectLinePart(messages[itemIds[18]], PART_NAME);

                    messages[7] = "炼化成功,增加一个" + item;
                    inventory[18]++;
                } else if (recentPicks[0] == 4 && recentPicks[1] == 9 && recentPicks[2] == 14) {
                    String item = selectLinePart(messages[itemIds[21]], PART_NAME);

                    messages[7] = "炼化成功,增加一个" + item;
                    inventory[21]++;
                } else if (recentPicks[0] == 8 && recentPicks[1] == 9 && recentPicks[2] == 10) {
                    String item = selectLinePart(messages[itemIds[24]], PART_NAME);

                    messages[7] = "炼化成功,增加一个" + item;
                    inventory[24]++;
                } else if (recentPicks[0] == 3 && recentPicks[1] == 4 && recentPicks[2] == 8) {
                    String item = selectLinePart(messages[itemIds[1]], PART_NAME);
                    messages[7] = "炼化成功,增加一个" + item;
                    inventory[1]++;
                } else if (recentPicks[0] == 3 && recentPicks[1] == 4 && recentPicks[2] == 9) {
                    String item = selectLinePart(messages[itemIds[2]], PART_NAME);

                    messages[7] = "炼化成功,增加一个" + item;
                    inventory[2]++;
                } else {

                    messages[7] = "炼化失败";
                }

                byte[] packetData = new byte[27];
                initPacket(packetData, (byte) -5, (byte) 2);
                packetData[1] = -3;
                packetData[13] = ((byte) 0xff);
                packetData[14] = ((byte) 0xff);
                packetData[15] = 1;


                packetData[16] = 7;

                tryEnqueue(packetData);

                for (int i = 0; i < 3; i++) {
                    recentPicks[i] = 0;
                }
                panel[7] = -1;
                panel[5] |= 1;


            } else {
                return false;
            }


            advanceEvent(panel);
        } else if (panel[4] == 8) {
            byte[] sidePanel = findEntry(panel[1]);

            if (key == KEY_NUM5 || key == -5 || key == -6) {
                if (panel[11] == 0) {
                    // SEL_NONE is stored when confirm is pressed on an empty list and again on -7, so
                    // it cannot collide with a real position in a short list.
                    cursorIndex = SEL_NONE;
                }
                panel[5] |= 1;
            } else if (key == -7) {
                cursorIndex = SEL_NONE;
                panel[5] |= 1;
            } else if (UP == action) {
                cursorIndex--;
                if (cursorIndex < scrollOffset) {
                    if (cursorIndex < 0) {
                        // wrap to the last entry and scroll so it is visible
                        cursorIndex = panel[11] - 1;
                        // Wrapping up from the top selects the last entry and scrolls so it ends
                        // the window. With 15 entries and a window (visibleRows) of 11, the cursor
                        // becomes 14 and scrollOffset becomes 4.
                        if (panel[11] >= visibleRows) {
                            scrollOffset = cursorIndex + 1 - visibleRows;
                        } else {
                            scrollOffset = 0;
                        }
                    } else {
                        scrollOffset = cursorIndex;
                    }
                }
            } else if (DOWN == action) {
                cursorIndex++;
                if (cursorIndex > panel[11] - 1) {
                    cursorIndex = 0;
                    scrollOffset = 0;
                } else if (cursorIndex >= scrollOffset + visibleRows) {
                    if (panel[11] >= visibleRows) {
                        scrollOffset = cursorIndex + 1 - visibleRows;
                    } else {
                        scrollOffset = 0;
                    }
                }
            } else if (LEFT == action) {
                if (sidePanel != null && sidePanel[4] == 15 && activePane == 1) {
                    rightPaneScroll = scrollOffset;
                    rightPaneCursor = cursorIndex;
                    activePane = 0;
                    buildBuyMenu(panel, sidePanel);
                }
            } else if (RIGHT == action) {
                if (sidePanel != null && sidePanel[4] == 15 && activePane == 0) {
                    leftPaneScroll = scrollOffset;
                    leftPaneCursor = cursorIndex;
                    activePane = 1;
                    buildSellMenu(panel, sidePanel);
                }
            } else {
                return false;
            }
            advanceEvent(panel);
            if (sidePanel != null && sidePanel[4] != 15) {
                return false;
            }
            return true;
        } else if (panel[4] == 3) {

            if (key == -7) {
                if (panel[7] == 3 || panel[7] == 12 || panel[7] == 7 || panel[7] == 14) {
                    if (panel[7] == 14 || panel[7] == 3) {
                        currentMp[activeSlot] += getSkillCost(activeSlot, actionType);
                    }
                    panel[7] = 1;
                }
            } else if (key == KEY_NUM1 || key == KEY_NUM3) {
                if ((actedFlags[activeSlot] & 1) == 0) {
                    // Maps items 0..4 to a quick key: KEY_NUM1 picks the first held item among 0, 1
                    // and 3, and KEY_NUM3 picks the first among 2 and 4.
                    int[] keys = {KEY_NUM1, KEY_NUM1, KEY_NUM3, KEY_NUM1, KEY_NUM3};
                    for (short i = 0; i < keys.length; i++) {
                        if (inventory[i] > 0 && keys[i] == key) {
                            lastAmount = applyEffect(i, activeSlot);
                            eventFrame = 0;
                            targetHero = activeSlot;
                            panel[7] = 11;
                            break;
                        }
                    }
                }
            } else if ((key == KEY_NUM5 || key == -5 || key == -6) && (actedFlags[activeSlot] & 1) == 0) {

                if (panel[7] == 3) {
                    panel[7] = 6;
                    eventFrame = 0;
                } else if (panel[7] == 1) {
                    if (menuRows[activeSlot] == 1) {

                        criticalHit = false;

                        panel[7] = 7;
                        byte[] packetData = new byte[10 + 2 * learnedCount[activeSlot] + 10];
                        initPacket(packetData, (byte) -5, (byte) 8);


                        visibleRows = 11;

                        listTop = 28;

                        emptyListText = "没有可用绝技";
                        listTitle = "技   能";
                        byte count = 0;
                        for (short i = 0; i < learnedCount[activeSlot]; i++) {
                            if (getSkillCost(activeSlot, learnedSkills[activeSlot][i]) <= currentMp[activeSlot]) {
                                itemNames[i] = messages[skillNameIds[learnedSkills[activeSlot][i]]];


                                packetData[11 + count * 2 + 1] = (byte) i;
                                packetData[11 + count * 2 + 2] = (byte) learnedSkills[activeSlot][i];
                                count++;
                            }
                        }
                        packetData[11] = count;
                        packetData[1] = panel[2];
                        tryEnqueue(packetData);
                        return true;
                    } else if (menuRows[activeSlot] == 0) {

                        targetSlot &= 15;

                        if (System.currentTimeMillis() / 10 % 20 == 0) {

                            criticalHit = true;
                        } else {
                            criticalHit = false;
                        }
                        actionType = 99;

                        // Counts targets whose enemyHp entry, reached through prevIndex, is
                        // above zero. b ends as the last such target.
                        short count = 0;
                        short b = targetSlot;
                        for (short b2 = 0; b2 < 3; b2++) {
                            if (enemyHp[prevIndex[b2]] > 0) {
                                count++;
                                b = b2;
                            }
                        }

                        if (count <= 1) {
                            targetSlot = b;
                            panel[7] = 6;
                            eventFrame = 0;
                        } else {
                            panel[7] = 3;
                            // step back to the nearest target that is still standing
                            while (enemyHp[prevIndex[targetSlot]] <= 0 || targetSlot < 0) {
                                targetSlot--;
                                if (targetSlot < 0) {
                                    targetSlot = 2;
                                }
                            }
                        }
                        return true;

                    } else if (menuRows[activeSlot] == 3) {
                        panel[5] |= 1;
                        cursorIndex = 2;
                        return advanceEvent(panel);
                    } else if (menuRows[activeSlot] == 2) {
                        panel[7] = 12;
                        byte[] packetData2 = new byte[150];
                        initPacket(packetData2, (byte) -5, (byte) 8);


                        visibleRows = 11;

                        listTop = 28;
                        emptyListText = "没有可用物品";
                        listTitle = "物   品";


                        byte count = 0;
                        for (byte b = 0; b < 5; b++) {
                            if (inventory[b] > 0) {
                                itemNames[count] = messages[itemIds[b]] + "\t\t\t\t" + inventory[b];
                                packetData2[11 + count * 2 + 1] = count;
                                packetData2[11 + count * 2 + 2] = b;
                                count++;
                            }
                        }
                        packetData2[11] = count;
                        packetData2[1] = panel[2];
                        tryEnqueue(packetData2);
                        return true;
                    } else {
                        panel[5] |= 1;
                    }
                } else if (panel[7] == 14) {
                    if (actionType == KIND_SUPPORT_LOW || actionType == KIND_SUPPORT_LOW_ALT) {
                        restoreHp(100);
                    } else if (actionType == KIND_SUPPORT_HIGH || actionType == KIND_SUPPORT_HIGH_ALT) {
                        int drain = maxHp[targetHero] - currentHp[targetHero];
                        restoreHp(drain);
                    }
                    panel[7] = 11;
                    eventFrame = 0;
                }
                return true;
            } else if (panel[7] == 3) {
                int p = targetSlot;
                if (UP == action || RIGHT == action) {
                    do {
                        p--;
                        if (p < 0) {
                            p = 2;
                        }
                    } while (enemyHp[prevIndex[p]] <= 0 || p < 0);
                    targetSlot = (short) p;
                } else if (DOWN == action || LEFT == action) {
                    do {
                        p++;
                        if (p == 3) {
                            p = 0;
                        }
                    } while (enemyHp[prevIndex[p]] <= 0 || p < 0);
                    targetSlot = (short) p;
                }

            } else if (panel[7] == 1) {
                if (UP == action) {
                    if ((actedFlags[activeSlot] & 1) == 0) {
                        // The menu choice wraps within 0..battleMenuSize-1. It is locked once bit 0 of
                        // the slot's actedFlags is set.
                        menuRows[activeSlot]--;
                        if (menuRows[activeSlot] < 0) {
                            menuRows[activeSlot] = (short) (battleMenuSize - 1);
                        }
                    }
                } else if (DOWN == action) {
                    if ((actedFlags[activeSlot] & 1) == 0) {
                        menuRows[activeSlot]++;
                        if (menuRows[activeSlot] >= battleMenuSize) {
                            menuRows[activeSlot] = 0;
                        }
                    }
                } else if (LEFT == action) {
                    // These slot searches skip entries where alive is -1 and wrap within
                    // partySize. At least one slot must not be -1, or the loop spins forever.
                    do {
                        activeSlot = activeSlot + 1;
                        if (activeSlot >= partySize) {
                            activeSlot = 0;
                        }
                    } while (alive[activeSlot] == -1);
                } else if (RIGHT == action) {
                    do {
                        activeSlot = activeSlot - 1;
                        if (activeSlot < 0) {
                            activeSlot = partySize - 1;
                        }
                    } while (alive[activeSlot] == -1);
                }

            } else if (panel[7] == 14) {
                if (LEFT == action) {
                    do {
                        targetHero = targetHero + 1;
                        if (targetHero >= partySize) {
                            targetHero = 0;
                        }
                    } while (alive[targetHero] == -1);
                } else if (RIGHT == action) {
                    do {
                        targetHero = targetHero - 1;
                        if (targetHero < 0) {
                            targetHero = partySize - 1;
                        }
                    } while (alive[targetHero] == -1);
                }
            } else {

                return false;
            }
            advanceEvent(panel);
            return false;
        } else if (panel[4] == 11) {

            if (key == KEY_NUM5 || key == -5 || key == -6) {
                byte[] packetData = new byte[120];
                emptyListText = "没有可用物品";
                listTitle = "查看物品";
                initPacket(packetData, (byte) -3, (byte) 8);


                visibleRows = 11;

                listTop = 28;
                byte count = 0;
                for (byte b = 0; b < inventory.length; b++) {
                    if (inventory[b] > 0) {
                        itemNames[count] = messages[itemIds[b]] + "\t\t\t\t" + inventory[b];
                        packetData[11 + count * 2 + 1] = count;
                        packetData[11 + count * 2 + 2] = b;
                        count++;
                    }
                }
                packetData[11] = count;
                packetData[1] = panel[2];
                tryEnqueue(packetData);
            } else if (key == -7) {
                panel[7] = -1;
                panel[5] |= 1;
            } else if (action == LEFT || action == RIGHT) {
                activeHero = 1 - activeHero;
            } else if (action != DOWN && action != UP) {
                return false;
            }
            if (partySize == 1) {
                activeHero = 0;
            }
            advanceEvent(panel);
        } else {
            return false;
        }
        return true;
    }

    public final boolean hitTrigger(byte[] trigger, int rx, int ry, int flag) {
        boolean changed = false;
        // Cells are 24 px, and one extra pixel is allowed on each side. With trigger[2] = 2 and
        // trigger[4] = 3, rx may be 47..97. The trigger must also have bit 0 of trigger[1] clear and
        // share at least one bit with flag.
        if (trigger[2] * 24 - 1 <= rx && trigger[4] * 24 + 24 + 1 >= rx && trigger[3] * 24 - 1 <= ry && trigger[5] * 24 + 24 + 1 >= ry && (trigger[1] & 1) == 0 && (trigger[1] & flag) != 0) {
            lastTrigger = trigger;
            byte count = trigger[6];
            for (int i = 0; i < count; i++) {
                byte[] child = findEntry(trigger[6 + i + 1]);
                if (child != null && (child[5] & 8) == 0) {
                    changed |= tryEnqueue(child);
                }
            }
            // Bit 4 of trigger[1] makes the result false even when children were enqueued.
            // lastTrigger is already updated at this point.
            if ((trigger[1] & 16) != 0) {
                return false;
            }
            return changed;
        }
        return false;
    }
}
