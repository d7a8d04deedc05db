import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Queue and event entries are byte arrays: [2] is the id matched by findEntry, [3] the facing2
 * value it applies to, [4] the entry type, and [5] flags, where bit 1 marks an entry for removal
 * and bit 8 hides it from input and drawing.
 */
public class BattleCanvas extends GameCanvas implements Runnable {
    public static Display display;
    public static BattleCanvas instance;
    public short facing2;
    public short subState;
    public int walkCounter;
    /**
     * 48 is the "no key" value throughout; paint resets pendingKey to it once a key has been
     * consumed.
     */
    public static int pendingKey = 48;
    public static int tileSize = 48;
    public boolean active = true;
    public static long lastKeyTime;
    public static int level;
    public static String[] messages = new String[360];
    public static String[] itemNames = new String[50];
    public static int dataLength;
    public static int loadSpeed;
    public static Image sheetImage;
    public static Image[] glyphImages;
    public static short cameraX;
    public static short cameraY;
    public static short mapHeight;
    public static short mapWidth;
    public byte[] map;
    public static int layerCount;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    public static int boundLeft;
    public static int boundRight;
    public static int boundTop;
    public static int boundBottom;
    public boolean needRedraw;
    public short pendingDelta;
    public short[] spriteData = new short[300];
    public static short menuX = 235;
    public static short menuY = 62;
    public static short barX = 253;
    public static short barY = 20;
    public static short barGap = 4;
    public static short barHeight = 32;
    public static short columnCount = 3;
    public static short rowCount = 3;
    public static short dialogWidth = 200;
    public static short triggerCount;
    public byte[][] mapData;
    public static short eventCount;
    public byte[][] events = new byte[100][];
    public Vector actionQueue = new Vector();
    public static short itemCount;
    public short[] tileFlags = new short[540];
    public byte[][] entries = new byte[100][];
    public static short entryCount;
    public static short[] spriteXs;
    public static short[] spriteYs;
    public static short[] spriteFrames;
    public static short[] spriteDirs;
    public static short[] spriteKinds;
    public static Image[] portraits = new Image[2];
    public static int selectedIndex;
    public static short menuIndex;
    public static short menuTop;
    public short[] heroPositions = new short[2];
    public static int enemyIndex;
    public static int enemyCount;
    public static short turnIndex;
    public short[] heroStates = new short[2];
    public static short battleState;
    public static int textPos;
    public static String currentMessage;
    public static String speakerName;
    public static int messageIndex;
    public static int messageLine;
    public static boolean messageShown;
    public int[] baseAttack = new int[2];
    public int[] baseDefense = new int[2];
    public int[] baseMagic = new int[2];
    public int[] baseSpeed = new int[2];
    public static boolean inBattle;
    public static boolean battleWon;
    public static boolean battleLost;
    public static boolean escaped;
    public static boolean bossBattle;
    public static int battleTimer;
    public static int rewardExp;
    public static int rewardGold;
    public static int battleRound = 0;
    public int[] damageRolls = new int[3];
    public static short targetIndex;
    /**
     * Cyclic neighbours over three slots: next of 2 is 0 and previous of 0 is 2.
     */
    public int[] nextIndex = {1, 2, 0};
    public int[] prevIndex = {2, 0, 1};
    public static int enemyHp;
    public static byte[] enemyData;
    public static int enemyAttack;
    public static int enemyDefense;
    public static int enemyMagic;
    public static int enemyLevel;
    public static short enemyKind;
    public static short enemySlots = 4;
    public static short enemyFrame;
    public static Image bgImage;
    public static Image frameImage;
    public static short[] enemyIds;
    public static int[] enemyValues;
    public byte[] saveData;
    public static int gold;
    public static byte difficulty;
    public static boolean soundOn = true;
    public static String[] heroNames = {"\u7ea2\u9b54", "\u732b\u5996"};
    public static short partySize = 1;
    public int[] alive = new int[2];
    public int[] actedFlags = new int[2];
    public static int selectedHero;
    public static int selectedSkill;
    public static int selectedItem;
    public int[] maxHp = new int[2];
    public int[] currentHp = new int[2];
    public int[] maxMp = new int[2];
    public int[] currentMp = new int[2];
    public int[] levels = new int[2];
    public int[] cooldown = new int[2];
    public int[] actions = new int[2];
    public static int skillPage;
    public short[] itemCounts2 = new short[50];
    public short[][] equipSlots = new short[2][4];
    public short[] learnedCount = new short[2];
    public short[] itemCounts = new short[3];
    public static short equipCursor;
    public int[] atkBonus = new int[2];
    public int[] bonusDef = new int[2];
    public int[] bonusMagic = new int[2];
    public static int shopIndex;
    public static int shopPage;
    public static int shopCount;
    public byte[] flags = new byte[16];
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
    /**
     * 17 ids, the same count as the KIND_ values 0 to 16.
     */
    public static final short[] iconIds = {336, 337, 338, 339, 340, 341, 342, 343, 344, 345, 346, 347, 348, 349, 350, 351,
            352};
    public short[][] learnedSkills = new short[2][30];
    public static final byte[] shakeOffsets = {0, 0, 0, 0, 0, 0, 0, 4, -4, 5, 10, 10, -10, 16, -16, 25, 30};
    public byte[] effectData;
    public static int cursorX;
    public static int cursorY;
    public static short facing;
    public static short hitRadius = 8;
    public static short moveStep;
    public static short targetX;
    public static short targetY;
    public static short stepCount;
    public static short bodyX;
    public static short bodyWidth;
    public static short bodyHeight;
    public static boolean moving;
    public static short walkFrame;
    public static boolean running = false;
    public static boolean paused = false;
    public static int saveSlot;
    public static long playTime;
    public static long lastFrameTime = 0L;
    public static int screenWidth;
    public static int screenHeight;
    public static short frameDelay = 150;
    public int idleTicks = 0;
    public int idleLimit;

    public BattleCanvas() {
        super(false);
        this.setFullScreenMode(true);
        new Thread(this).start();
        instance = this;
    }

    public final void run() {
        while (true) {
            long startTime = System.currentTimeMillis();
            // Busy-waits about frameDelay ms (150 by default) per frame, yielding so the key and
            // paint threads still run.
            while (System.currentTimeMillis() - startTime < (long) frameDelay) {
                Thread.yield();
            }
            // While hidden, the loop keeps spinning but never repaints.
            if (!BattleCanvas.running) continue;
            this.repaint();
        }
    }

    public final boolean isActionPressed(int key) {
        if (this.hasVisibleItems()) {
            boolean handled = this.dispatchKey(key);
            if (handled) {
                this.needRedraw = true;
            }
            return false;
        }
        if ((this.handleKey(key) & 2) != 0) {
            return true;
        }
        return false;
    }

    public final void keyPressed(int key) {
        this.active = false;
        pendingKey = key;
        this.repaint();
    }

    public final void keyReleased(int key) {
        this.active = true;
    }

    /**
     * Stops the frame loop from repainting while the canvas is hidden.
     */
    public final void hideNotify() {
        BattleCanvas.running = false;
    }

    public final void showNotify() {
        BattleCanvas.running = true;
        this.needRedraw = true;
        // Clears a key left over from before the canvas was hidden and forces a full map redraw.
        BattleCanvas.pendingKey = 48;
        System.gc();
        this.repaint();
    }

    // Splits a line at the "/n" marker: part 1 is the text after it, any other part the text before it.
    public static final String selectLinePart(String line, int ch) {
        String before;
        String s;
        int idx = line.indexOf("/n");
        // With no marker, part 1 is the whole line and every other part is empty.
        if (-1 == idx) {
            s = line;
            before = "";
        } else {
            before = line.substring(0, idx);
            s = line.substring(idx + 2);
        }
        if (ch == 1) {
            return s;
        }
        return before;
    }

    public final void paint(Graphics g) {
        int key;
        // tileSize holds the last key seen. A new key acts at once; the same key repeats only
        // after being held more than 300 ms, and acts as 48 before that.
        if (BattleCanvas.tileSize != BattleCanvas.pendingKey) {
            tileSize = pendingKey;
            key = pendingKey;
            lastKeyTime = System.currentTimeMillis();
        } else if (System.currentTimeMillis() - lastKeyTime > 300L) {
            key = tileSize;
        } else {
            key = 48;
        }
        if (key != 48) {
            // Adds the real gap between key frames, but a gap of 10 s or more counts as 5000 ms. A
            // gap of 4 s adds 4000, and a 30 s gap adds 5000.
            if (System.currentTimeMillis() - lastFrameTime < 10000L) {
                playTime += System.currentTimeMillis() - lastFrameTime;
            } else {
                playTime += 5000L;
            }
            lastFrameTime = System.currentTimeMillis();
        }
        // When a visible queue entry took the key, or handleKey did not set bit 2, the key is
        // dropped and the frame is drawn.
        if (!this.isActionPressed(key)) {
            BattleCanvas.pendingKey = 48;
            this.drawAll(g);
            return;
        }
        // Switches to the Fonts screen and returns without drawing this frame.
        if (key == -6) {
            Fonts pac = new Fonts();
            pac.canvas = this;
            pac.init();
            BattleCanvas.display.setCurrent(pac);
            return;
        }
        if (key == 53 && (this.facing2 == 0 || this.facing2 == 2) && BattleCanvas.cursorX == 168 && BattleCanvas.cursorY == 192 && BattleCanvas.facing == 3) {
            byte[] e = new byte[27];
            initPacket(e, (byte) -5, (byte) 24);
            e[7] = 0;
            this.tryEnqueue(e);
            pendingKey = 48;
            key = 48;
        }
        if (key == -7) {
            byte[] packet = new byte[27];
            initPacket(packet, (byte) -5, (byte) 11);
            packet[7] = 0;
            this.tryEnqueue(packet);
            pendingKey = 48;
            key = 48;
        }
        if (key == -5 || key == -6) {
            // If either check reports true, this frame is not drawn.
            if (this.isBlocked(BattleCanvas.facing, BattleCanvas.cursorX, BattleCanvas.cursorY, 8)) return;
            if (this.isBlocked(BattleCanvas.facing, BattleCanvas.cursorX, BattleCanvas.cursorY, 4)) return;
        }
        this.drawAll(g);
        // A key still held (keyReleased not yet called) stays pending, so the next paint sees it
        // again for auto-repeat.
        if (this.active) {
            BattleCanvas.pendingKey = 48;
        }
    }

    public final void drawAll(Graphics g) {
        try {
            // The map and sprites are redrawn only when flagged. The queue overlay is drawn every
            // frame.
            if (this.needRedraw) {
                this.needRedraw = false;
                this.drawTileMap(g, 24, 24, cameraX - boundLeft, cameraY - boundTop, this.getWidth(), this.getHeight());
                // Sprites are drawn in two passes split by the same value, with the cursor painted
                // between them, so the second pass appears over it.
                this.drawSpriteEntries(g, cursorY + bodyX + bodyHeight, false);
                this.paintCursor(g);
                this.drawSpriteEntries(g, cursorY + bodyX + bodyHeight, true);
            }
            this.drawQueue(g);
            return;
        }
        catch (Exception localException) {}
    }

    public final Image getImage(int prefixByte, int suffixByte) {
        if (prefixByte == 127 || prefixByte == -8) {
            // Masking with 127 maps a negative byte into 0..127, so -1 selects index 127.
            return glyphImages[suffixByte & 127];
        }
        if (prefixByte == -4) {
            return frameImage;
        }
        if (prefixByte == -5) {
            return bgImage;
        }
        return null;
    }

    public final int getKeyOffset(int file, int code) {
        if (file == -5) {
            // Offsets pair with getImage: -5 with bgImage steps 52 per code, -4 with frameImage
            // steps 53. Code 2 on -5 gives -104; other files get 0.
            return -(code * 52);
        }
        if (file == -4) {
            return -(code * 53);
        }
        return 0;
    }

    public final void resetView() {
        this.selectLevel(0, 0);
        this.triggerAt(0, 0);
    }

    // Returns the next line of the message that fits in the given width, continuing from textPos.
    public static final String wrapText(int ln, int width) {
        // Callers must set textPos to 0 before the first line of a message.
        String text = messages[ln];
        int startPos = textPos;
        int w = 0;
        StringBuffer line = new StringBuffer();
        int pos = startPos;
        while (pos < text.length()) {
            // A newline ends the line and is consumed. A character that would overflow is left for
            // the next call.
            if (text.charAt(pos) == '\n') {
                textPos = pos + 1;
                return line.toString();
            }
            if (w + Fonts.font.charWidth(text.charAt(pos)) > width) {
                textPos = pos;
                return line.toString();
            }
            // A carriage return is not copied but still adds its width.
            if (text.charAt(pos) != '\r') {
                line.append(text.charAt(pos));
            }
            w += Fonts.font.charWidth(text.charAt(pos));
            ++pos;
        }
        textPos = pos;
        // Returns null only when the text is exhausted with nothing collected. A blank line ended
        // by a newline returns "".
        if (w > 0) {
            return line.toString();
        }
        return null;
    }

    public static final boolean isTextEnd(int dialogNum) {
        // True once wrapText has consumed the whole message.
        return messages[dialogNum].length() == textPos;
    }

    public final boolean dispatchKey(int key) {
        byte[] localE;
        if (this.actionQueue.size() <= 0) {
            return false;
        }
        boolean result = false;
        // Finds the newest entry without bit 8. isActionPressed calls this only when
        // hasVisibleItems found one.
        int i = this.actionQueue.size() - 1;
        do {
            localE = (byte[])this.actionQueue.elementAt(i);
            --i;
        } while ((localE[5] & 8) != 0 && i >= 0);
        result = this.handleEventKey(localE, key);
        // Removal runs after the handler, so entries it marks with bit 1 go this frame. Walking
        // backwards keeps indices valid while removing.
        i = this.actionQueue.size() - 1;
        while (i >= 0) {
            if ((((byte[])this.actionQueue.elementAt(i))[5] & 1) != 0) {
                this.actionQueue.removeElementAt(i);
            }
            --i;
        }
        // Types 3 and 8 never report the key as handled.
        if (localE[4] == 3 || localE[4] == 8) {
            result = false;
        }
        return result;
    }

    public final void drawQueue(Graphics g) {
        if (this.actionQueue.size() <= 0) {
            return;
        }
        int i = this.actionQueue.size() - 1;
        byte[] localE;
        do {
            localE = (byte[])this.actionQueue.elementAt(i);
            --i;
        } while ((localE[5] & 8) != 0 && i >= 0);
        // Every entry is hidden, so nothing is drawn.
        if ((localE[5] & 8) != 0) {
            return;
        }
        boolean itemState = this.renderScene(g, localE);
        byte ev = localE[4];
        i = this.actionQueue.size() - 1;
        while (i >= 0) {
            if ((((byte[])this.actionQueue.elementAt(i))[5] & 1) != 0) {
                this.actionQueue.removeElementAt(i);
            }
            --i;
        }
        // When rendering reports true, the next visible entry is drawn in the same frame, except
        // after type 3.
        if (itemState && ev != 3) {
            this.drawQueue(g);
        }
    }

    public final void clearQueue() {
        // itemCount is reset together with the queue.
        itemCount = 0;
        this.actionQueue.removeAllElements();
    }

    public final boolean hasVisibleItems() {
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
        int i = 0;
        while (i < this.actionQueue.size()) {
            e = (byte[])this.actionQueue.elementAt(i);
            // A facing byte whose high four bits are all set matches any facing2.
            if (e[2] == item && (e[3] == this.facing2 || (e[3] & 240) == 240)) {
                return e;
            }
            ++i;
        }
        i = 0;
        // Falls back to the static events by id, and returns null if neither matches.
        while (i < BattleCanvas.eventCount) {
            if (this.events[i][2] == item) {
                return this.events[i];
            }
            ++i;
        }
        return null;
    }

    public final void triggerAt(int tx, int ty) {
        for (int ti = 0; ti < this.mapData.length; ++ti) {
            // Rows of mapData are x, y, then entry ids. Coordinates are read unsigned, 0 to 255.
            if (tx != (this.mapData[ti][0] & 255) || ty != (this.mapData[ti][1] & 255)) continue;
            for (int si = 0; si < this.mapData[ti].length - 2; ++si) {
                // Every id listed on a row must resolve, as the result is read without a null
                // check.
                byte[] e = this.findEntry(this.mapData[ti][2 + si]);
                if ((e[5] & 8) != 0) continue;
                this.tryEnqueue(e);
            }
        }
    }

    public final void flushAll() {
        int i = 0;
        while (i < BattleCanvas.eventCount) {
            byte[] e = this.events[i];
            // Only events without the hidden bit are updated.
            if ((e[5] & 8) == 0) {
                this.updateSpriteEntry(e, true);
            }
            ++i;
        }
    }
}
