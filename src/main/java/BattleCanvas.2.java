import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class BattleCanvas extends GameCanvas implements Runnable {
  private static final short ATTR_MAXUNITS = 1;

  private static final byte UNIT_FLAG_ENEMY = 8;

  private static final byte LINE_ATTRS = 1;

  private static final int UNIT_FIELD_PACKET_FLAGS = 5;
  private static final int PACKET_FLAG_LOCAL_SOURCE = 16;
  private static final int PACKET_FLAG_CARRY = 32;

  private static final int SEL_NONE = 255;

  private static final int MAX_PLAYERS = 2;

  // Item id that stands for money instead of an inventory item
  private static final int NO_DROP = 99;

  private static final int COLOR_TEXT_RGB = 16777215;
  private static final int COLOR_BG_RGB = 3018792;
  private static final int COLOR_BAR_RGB = 7618929;
  private static final int COLOR_BORDER_RGB = 1103820;
  private static final int COLOR_ACCENT_RGB = 2975602;
  private static final int COLOR_PANEL_RGB = 144214;

  private static final int STATUS_TOP = 8;
  private static final int STATUS_CELL_LINES_PER_ROW = 3;

  public static Display display;
  public static BattleCanvas instance;
  public int state;
  public static int SPRITE_TILE_SIZE = 48;
  public static int ANIM_ATTACK_4;
  public static String[] messages = new String[360];
  public static String[] textTable = new String[50];
  public static short mode;
  public static short LIST_ITEM_GAP = 20;
  public static short wrapWidth = 32;
  public static short baseY = 200;
  public static short ANIM_WALK_H;
  public byte[][] packets = new byte[100][];
  public static short queueSize;
  public short[] itemList = new short[540];
  public static short[] enemyImageCodes;
  public static short[] dataTable;
  public static Image[] icons = new Image[2];
  public static int enemyImageCode;
  public static short waitCounter;
  public static int cursorIndex;
  public static int scrollOffset;
  public static short cursor;
  public static int pageIndex;
  public static String dialogText;
  public static int menuIndex;
  public int[] statusSpec = new int[3];
  public static short activeSlot;
  public int[] ownrole_listkind_speedord = {1, 2, 0};
  public static byte[] stateFlags;
  public static int ANIM_ATTACK_0;
  public static int lastCursor;
  public static int buyStartPage;
  public static int comboCount;
  public static short SPRITE_H;
  public static short SPRITE_W;
  public static short[] itemIds;
  public static String[] heroNames = {"\u7ea2\u9b54", "\u732b\u5996"};
  public static short columnCount = 1;
  public int[] slotDead = new int[MAX_PLAYERS];
  public static int turnIndex;
  public int[] maxHp = new int[MAX_PLAYERS];
  public int[] currentHp = new int[MAX_PLAYERS];
  public int[] maxMp = new int[MAX_PLAYERS];
  public int[] currentMp = new int[MAX_PLAYERS];
  public static int gold;
  public short[] itemCounts2 = new short[50];
  public static short soundVol;
  public static int BATTLE_COMBO;

  public final boolean handleMessage(byte[] message) {
    // Every message first gets bit 1 cleared and bit 16 set in the flags byte. Type 5 below
    // reverses both.
    message[UNIT_FIELD_PACKET_FLAGS] &= (byte) ~ATTR_MAXUNITS;
    message[UNIT_FIELD_PACKET_FLAGS] |= (byte) PACKET_FLAG_LOCAL_SOURCE;

    // Types 20, 12 and 5 do not return early. They fall through to the final return true.
    if (message[4] == 20) {
      if ((message[UNIT_FIELD_PACKET_FLAGS] & (byte) PACKET_FLAG_CARRY) != 0) {
        addUnit(message);
      }

      // The 27-byte reply is queued before the handler gets message[11].
      byte[] buf_2 = new byte[27];
      initPacket(buf_2, (byte) -5, (byte) 20);
      buf_2[11] = -7;
      tryEnqueue(buf_2);
      Resources.handler.handle(message[11]);
    }

    if (message[4] == 2) {
      message[12] = 0;
      pageIndex = 0;
      return handleBattleAction(message);
    }

    if (message[4] == 15) {
      menuIndex = 0;

      byte buf_4[] = new byte[120];
      ANIM_ATTACK_0 = 0;
      lastCursor = 0;
      buyStartPage = 0;
      comboCount = 0;

      scrollOffset = 0;
      ANIM_ATTACK_4 = 0;
      initPacket(buf_4, (byte) -3, (byte) 8);
      ANIM_WALK_H = 23;
      SPRITE_H = 10;
      ANIM_WALK_H = 28;
      SPRITE_W = 120;
      buildMenu(buf_4, message);
      tryEnqueue(buf_4);
      return false;
    }

    // These types only reset waitCounter and return false.
    if (message[4] == 4 || message[4] == 13 || message[4] == 17 || message[4] == 16 || message[4] == 23) {
      waitCounter = 0;
      return false;
    }

    if (message[4] == 3) {
      int i;

      soundVol = 0;
      scrollOffset = 0;
      cursorIndex = 0;
      turnIndex = 0;

      // A living player's slot maps to itself, and a dead player's slot calls nextActivePlayer
      // instead.
      for (i = 0; i < MAX_PLAYERS; i++) {
        if (currentHp[i] > 0) {
          slotDead[i] = i;
        } else {
          nextActivePlayer();
        }
      }

      // Bit 0 of stateFlags[1] is cleared here and set by type 12 after HP and MP are refilled.
      stateFlags[1] &= ~0x01;

      message[7] = 0;
      waitCounter = 0;
      activeSlot = (short) ownrole_listkind_speedord[0];

      for (i = 0; i < 3; i++) {
        statusSpec[i] = 0;
      }

      // This writes (message[14] >> 3) + 1 entries, so message[14] must stay within 0..23 to fit
      // the three slots. For example, 17 >> 3 = 2 gives three entries. A negative byte gives no
      // entries.
      for (i = 0; i < (message[14] >> 3) + 1; i++) {
        statusSpec[i] = getDamage((short) message[11]);
        if ((message[5] & PACKET_FLAG_CARRY) != 0) {
          statusSpec[i] *= 2;
        }
      }

      cursor = 0;

      // High bits select the image set, low byte the image within it
      enemyImageCode = enemyImageCodes[message[11]];
      // Example: code 2053 gives set 8 + (2053 >> 10) = 10 and image 2053 & 0xff = 5. Bits 8 and 9
      // are ignored.
      icons[0] = Resources.loadImagePart(8 + (enemyImageCode >> 10), enemyImageCode & 0xff);
      // The two references are dropped and gc is requested before six more images are loaded.
      Resources.images[0] = null;
      Resources.images[1] = null;
      System.gc();

      Resources.images[6] = Resources.loadImage(17);
      Resources.images[10] = Resources.loadImage(15);
      Resources.images[11] = Resources.loadImage(16);
      Resources.images[7] = Resources.loadImage(18);
      Resources.images[8] = Resources.loadImage(22);
      Resources.images[5] = Resources.loadImage(19);

      return handleBattleAction(message);
    }

    if (message[4] == 8) {
      // SEL_NONE (255) means nothing is selected, so selection restarts at the first entry.
      if (cursorIndex == SEL_NONE) {
        cursorIndex = 0;
        scrollOffset = 0;
      }

      // This pulls cursorIndex down to message[11] - 1 and scrolls back by the same number of
      // steps, never below 0. Example: a cursor of 5 with a count of 3 takes two steps, and a
      // scroll of 4 becomes 2.
      while (cursorIndex >= message[11]) {
        cursorIndex--;
        scrollOffset--;
        if (scrollOffset < 0) {
          scrollOffset = 0;
        }
      }

      message[UNIT_FIELD_PACKET_FLAGS] &= (byte) ~ATTR_MAXUNITS;
      return handleBattleAction(message);
    }

    if (message[4] == 11 || message[4] == 24) {
      scrollOffset = 0;
      message[UNIT_FIELD_PACKET_FLAGS] &= (byte) ~ATTR_MAXUNITS;
      return handleBattleAction(message);
    }

    // Only the first columnCount players are refilled, and there are at most MAX_PLAYERS of them.
    if (message[4] == 12) {
      for (int i = 0; i < columnCount; i++) {
        currentHp[i] = maxHp[i];
        currentMp[i] = maxMp[i];
      }

      if ((message[UNIT_FIELD_PACKET_FLAGS] & (byte) PACKET_FLAG_CARRY) != 0) {
        addUnit(message);
      }

      stateFlags[1] |= ATTR_MAXUNITS;
    }

    if (message[4] == 5) {
      BATTLE_COMBO++;

      message[UNIT_FIELD_PACKET_FLAGS] |= (byte) ATTR_MAXUNITS;
      message[UNIT_FIELD_PACKET_FLAGS] &= (byte) ~PACKET_FLAG_LOCAL_SOURCE;

      // The sign of the first amount picks the wording for the whole line. The amounts are then
      // shown as absolute values.
      if (message[13] < 0) {
        messages[8] = "\u5931\u53bb";
      } else {
        messages[8] = "\u5f97\u5230 ";
      }

      // Payload holds (item id, amount) pairs
      for (int i = 0; i < message[11]; i++) {
        if (i > 0) {
          // Entries after the first are joined with a separator.
          messages[8] = (new StringBuffer()).append(messages[8]).append("\u548c ").toString();
        }

        // Pair i has its id at 12 + 2i and its amount at 13 + 2i. For example, pair 1 is read from
        // bytes 14 and 15.
        if (message[11 + (2 * i) + 1] == NO_DROP) {
          // Money amounts are in hundreds. A signed byte gives -12800..12700 per entry, and the
          // total is capped at 99999.
          gold += message[11 + (2 * i) + 2] * 100;
          messages[8] = (new StringBuffer()).append(messages[8]).append(Math.abs(message[11 + (2 * i) + 2] * 100)).append(" G").toString();

          if (gold > 99999) {
            gold = 99999;
          }
        } else {
          // The item id indexes both itemCounts2 (50 entries) and itemIds.
          itemCounts2[message[11 + (2 * i) + 1]] += message[11 + (2 * i) + 2];
          String itemName = selectLinePart(messages[itemIds[message[11 + (2 * i) + 1]]], LINE_ATTRS);

          messages[8] = (new StringBuffer()).append(messages[8]).append(Math.abs(message[11 + (2 * i) + 2])).append(" \u4e2a").append(itemName).toString();
        }

      }

      byte[] buf_8 = new byte[27];

      initPacket(buf_8, (byte) -5, (byte) 2);
      buf_8[13] = -5;
      buf_8[14] = 0;
      buf_8[15] = 1;
      buf_8[16] = 8;
      tryEnqueue(buf_8);

      if ((message[UNIT_FIELD_PACKET_FLAGS] & (byte) PACKET_FLAG_CARRY) != 0) {
        addUnit(message);
      }
    }

    if (message[4] == 19) {
      return false;
    }

    return true;
  }

  public final void removeUnit(byte[] packet_) {
    // Clears the same two flag bits that addUnit sets.
    packet_[UNIT_FIELD_PACKET_FLAGS] &= (byte) ~UNIT_FLAG_ENEMY;
    packet_[UNIT_FIELD_PACKET_FLAGS] &= (byte) ~ATTR_MAXUNITS;

    // The id is little-endian in bytes 2 and 3. For example, 0x34 and 0x12 give 0x1234 = 4660. The
    // cast to short makes ids of 32768 and above negative, the same way addUnit does.
    short id = (short)((packet_[2] & 255) + ((packet_[3] & 255) * 256));

    int j;
    for (j = 0; j < queueSize; j++) {
      if (itemList[j] == id) {
        // queueSize is decremented before the shift, so j + 1 never reaches past the old last
        // entry. If the id is not found, j equals queueSize and nothing moves.
        queueSize--;
        updateSpriteEntry(packet_, true);
        break;
      }
    }

    for (; j < queueSize; j++) {
      itemList[j] = itemList[j + 1];
    }
  }

  public final void addUnit(byte[] packet_) {
    packet_[UNIT_FIELD_PACKET_FLAGS] |= UNIT_FLAG_ENEMY;
    packet_[UNIT_FIELD_PACKET_FLAGS] |= (byte) ATTR_MAXUNITS;

    short id = (short)((packet_[2] & 0xff) + ((packet_[3] & 0xff) * 256));

    int j;
    for (j = 0; j < queueSize; j++) {
      if (itemList[j] == id) {
        break;
      }
    }

    // The id is appended only if it is absent, so itemList never holds duplicates.
    // updateSpriteEntry runs either way.
    if (j == queueSize) {
      itemList[queueSize++] = id;
    }

    updateSpriteEntry(packet_, false);
  }

  /**
   * Four white copies, each offset by one pixel, form a halo. The black copy must be drawn last so
   * it sits on top.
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
   * Draws a 3-pixel band for a horizontal or vertical line only. A diagonal draws nothing, and a
   * single point draws both bands.
   */
  public static final void drawSeparator(Graphics g_, int x1, int y1, int x2, int y2) {
    if (y1 == y2) {
      g_.setColor(COLOR_BORDER_RGB);
      g_.drawLine(x1, y1, x2, y2);
      g_.setColor(COLOR_ACCENT_RGB);
      g_.drawLine(x1, y1 + 1, x2, y2 + 1);
      g_.setColor(COLOR_BORDER_RGB);
      g_.drawLine(x1, y1 + 2, x2, y2 + 2);
    }

    if (x1 == x2) {
      g_.setColor(COLOR_BORDER_RGB);
      g_.drawLine(x1, y1, x2, y2);
      g_.setColor(COLOR_ACCENT_RGB);
      g_.drawLine(x1 + 1, y1, x2 + 1, y2);
      g_.setColor(COLOR_BORDER_RGB);
      g_.drawLine(x1 + 2, y1, x2 + 2, y2);
    }
  }

  /**
   * Draws five nested rectangles at insets 0 to 4: accent at 0 and 2, border at 1 and 3, panel at
   * 4.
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
    // The image is shifted up by 16, 32 and 48 pixels so that each 16x16 clip shows the next cell
    // down. The clip stays on the last corner, so callers must reset it.
    g.setClip(x2 - 15, y1, 16, 16);
    g.drawImage(Resources.loadImage(7), x2 - 15, y1 - 16, (Graphics.TOP | Graphics.LEFT));
    g.setClip(x1, y2 - 15, 16, 16);
    g.drawImage(Resources.loadImage(7), x1, y2 - 47, (Graphics.TOP | Graphics.LEFT));
    g.setClip(x2 - 15, y2 - 15, 16, 16);
    g.drawImage(Resources.loadImage(7), x2 - 15, y2 - 63, (Graphics.TOP | Graphics.LEFT));
  }

  public static final void drawBorder(Graphics g_, int x1, int y1, int x2, int y2) {
    g_.setColor(COLOR_BORDER_RGB);
    g_.drawLine(x1, y1, x2, y1);
    g_.drawLine(x1, y1, x1, y2);
    g_.drawLine(x2, y1, x2, y2);
    g_.drawLine(x1, y2, x2, y2);
  }

  public static final void drawInfoBox(Graphics g, String s_, String s2) {
    g.setColor(0);
    messages[0] = s_;
    dialogText = s2;
    // With the defaults this is 319 - 60 - 10 = 249. The two lines land at 249 and 269.
    int yGap = 319 - 3 * LIST_ITEM_GAP - 10;

    // The text fields and pageIndex are set before the wrap calls.
    pageIndex = 0;
    for (int i = 0; i < 2; i++) {
      String s = wrapText(0, baseY + wrapWidth);
      if (s != null) {
        g.setColor(COLOR_TEXT_RGB);
        g.drawString(s2, 119, 3, (Graphics.TOP | Graphics.HCENTER));
        g.drawString(s, 6, yGap, (Graphics.TOP | Graphics.LEFT));
        yGap += LIST_ITEM_GAP;
      }
    }
  }

  public final void drawStatusBars(Graphics g) {
    g.setColor(COLOR_BG_RGB);
    g.fillRect(0, 0, getWidth(), getHeight());
    g.setFont(Fonts.text);
    int fontH = Fonts.text.getHeight();
    // Each panel is three font lines tall: one for the name, one for HP and one for MP.
    int barH = STATUS_CELL_LINES_PER_ROW * fontH;
    int indent = 30;

    g.setColor(COLOR_BAR_RGB);
    g.fillRect(0, STATUS_TOP, getWidth() / 2, barH);
    drawBorder(g, 0, STATUS_TOP, getWidth() / 2, STATUS_TOP + barH);
    g.setColor(COLOR_BORDER_RGB);
    g.drawLine(1, STATUS_TOP + fontH + 2, getWidth() / 2, STATUS_TOP + fontH + 2);
    // The icon is clipped to a 24x20 cell of the strip image.
    g.setClip(0, STATUS_TOP + fontH + 3, 24, 20);
    g.drawImage(Resources.images[5], 2, STATUS_TOP + fontH + 3, (Graphics.TOP | Graphics.LEFT));

    g.setClip(0, STATUS_TOP, getWidth() / 2, barH);
    g.setColor(COLOR_TEXT_RGB);
    g.drawString((new StringBuffer()).append("").append(heroNames[0]).toString(), getWidth() / 4, STATUS_TOP + 1, (Graphics.TOP | Graphics.HCENTER));
    g.drawString("HP:", indent, STATUS_TOP + fontH + 2, (Graphics.TOP | Graphics.LEFT));
    g.drawString("MP:", indent, STATUS_TOP + (2 * fontH), (Graphics.TOP | Graphics.LEFT));
    g.drawString((new StringBuffer()).append("").append(currentHp[0]).toString(), indent + 20, STATUS_TOP + fontH + 2, (Graphics.TOP | Graphics.LEFT));
    g.drawString((new StringBuffer()).append("").append(currentMp[0]).toString(), indent + 20, STATUS_TOP + (2 * fontH), (Graphics.TOP | Graphics.LEFT));

    // The full-screen clip is restored before the second panel is drawn. If that panel is drawn,
    // the clip is left narrowed to it.
    g.setClip(0, 0, getWidth(), getHeight());
    // The second hero appears only in a two-column battle while still alive.
    if (columnCount == 2 && currentHp[1] > 0) {
      g.setColor(COLOR_BAR_RGB);
      g.fillRect(getWidth() / 2, STATUS_TOP, getWidth() / 2, barH);
      drawBorder(g, getWidth() / 2, STATUS_TOP, getWidth(), STATUS_TOP + barH);
      g.setColor(COLOR_BORDER_RGB);
      g.drawLine((getWidth() / 2) + 1, STATUS_TOP + fontH + 2, getWidth() - 1, STATUS_TOP + fontH + 2);
      g.setClip((getWidth() / 2) + 1, STATUS_TOP + fontH + 3, 24, 20);
      // The image is drawn 20 pixels above the clip, so the second 20-pixel cell of the strip
      // shows.
      g.drawImage(Resources.images[5], (getWidth() / 2) + 1, STATUS_TOP + fontH - 17, (Graphics.TOP | Graphics.LEFT));

      g.setClip(getWidth() / 2, STATUS_TOP, getWidth() / 2, barH);
      g.setColor(COLOR_TEXT_RGB);
      g.drawString((new StringBuffer()).append("").append(heroNames[1]).toString(), (getWidth() / 4) * 3, STATUS_TOP + 1, (Graphics.TOP | Graphics.HCENTER));
      g.drawString("HP:", (getWidth() / 2) + indent, STATUS_TOP + fontH + 2, (Graphics.TOP | Graphics.LEFT));
      g.drawString("MP:", (getWidth() / 2) + indent, STATUS_TOP + (2 * fontH), (Graphics.TOP | Graphics.LEFT));
      g.drawString((new StringBuffer()).append("").append(currentHp[1]).toString(), (getWidth() / 2) + indent + 24, STATUS_TOP + fontH + 2, (Graphics.TOP | Graphics.LEFT));
      g.drawString((new StringBuffer()).append("").append(currentMp[1]).toString(), (getWidth() / 2) + indent + 24, STATUS_TOP + (2 * fontH), (Graphics.TOP | Graphics.LEFT));
    }
  }
}
