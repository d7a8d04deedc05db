import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.game.GameCanvas;

public class MainCanvas extends GameCanvas implements Runnable {
    public static Display display;

    public static int tileSize = 48;

    public static String[] messages = new String[360];

    public static String[] itemNames = new String[50];

    public static short frameRate;

    public static short[] frameOffsetY;

    public static short ammo;

    public static short lastValue;

    public static int cursorIndex;
    public static int scrollTop;

    public short[] actionStates = new short[2];

    public static int activePane;
    public static boolean criticalHit;

    public int[] damageRolls = new int[3];

    public static short attackerSlot;

    public int[] prevIndex = {2, 0, 1};

    public static byte[] focusedWidget;
    public static int leftPaneCursor;
    public static int rightPaneCursor;
    public static int leftPaneScroll;
    public static int rightPaneScroll;
    public static short ammoCap;
    public static short jumpPower = 4;
    public static short[] itemIds;
    public static short columnCount = 1;
    public int[] alive = new int[2];
    public int[] actedFlags = new int[2];
    public static int activeSlot;
    public static int activeIndex;

    public int[] maxHp = new int[2];
    public int[] currentHp = new int[2];

    public int[] currentMp = new int[2];

    public short[] itemCounts2 = new short[50];

    public short[] learnedCount = new short[2];
    public short[] itemCounts = new short[3];

    public static short KIND_GUARD = 7;
    public static short KIND_REST = 8;

    public static short KIND_BLESS = 13;
    public static short KIND_CURSE = 14;

    /**
     * Looked up by skill id when the skill list is built, so skill ids in learnedSkills must lie
     * in 0..16.
     */
    public static final short[] iconIds = {336, 337, 338, 339, 340, 341, 342, 343, 344, 345, 346, 347, 348, 349, 350, 351, 352};

    public static short actionType;

    public static String dialogTitle;
    public static String dialogText;

    public static int activeHero;

    public short[][] learnedSkills = new short[2][30];

    /**
     * Handles one key press for the panel whose kind is in panel[4] (2, 24, 8, 3 or 11); any other
     * kind, or a key a branch does not handle, returns false. Key codes 53, -5 and -6 are always
     * treated alike; -7 mostly takes its own path. Directions come from getGameAction, where 1, 6,
     * 2 and 5 are the MIDP UP, DOWN, LEFT and RIGHT constants.
     */
    public final boolean handleKey(byte[] panel, int cx) {
        int action = getGameAction(cx);


        if (panel[4] == 2) {
            if (cx == 53 || cx == -5 || cx == -6 || cx == -7) {
                // The mask reads panel[16] as unsigned, so stored values 128..255 do not turn
                // negative.
                if (isTextEnd(panel[16] & 255)) {
                    panel[5] = (byte) (panel[5] | 1);
                }
                handleBattleAction(panel);
            }
        } else if (panel[4] == 24) {

            if (cx == 53 || cx == -5 || cx == -6) {
                byte[] packetData = new byte[120];
                dialogTitle = "没有可用物品";
                dialogText = "炼化物";

                initPacket(packetData, (byte) -3, (byte) 8);


                frameRate = 23;
                ammoCap = 11;

                frameRate = 28;
                byte count = 0;
                // Only items 3..15 are offered here. That is at most 13 entries, and the highest
                // index written is 11 + 12*2 + 2 = 37, well inside the 120-byte packet.
                for (byte b = 3; b < 16; b++) {
                    if (itemCounts2[b] > 0) {
                        itemNames[count] = new StringBuffer().append(messages[itemIds[b]]).append("\t\t\t\t").append(itemCounts2[b]).toString();
                        // List packets share one layout: byte 11 holds the entry count, and entry
                        // k puts its list position at 12 + 2k and its item or skill id at 13 + 2k.
                        packetData[11 + count * 2 + 1] = count;
                        packetData[11 + count * 2 + 2] = b;
                        count = (byte) (count + 1);
                    }
                }
                packetData[11] = count;
                packetData[1] = panel[2];
                tryEnqueue(packetData);
            } else if (cx == -7) {

                // sort the three chosen ingredients, then match them against the known recipes
                if (itemCounts[0] > itemCounts[1]) {
                    short t = itemCounts[0];
                    itemCounts[0] = itemCounts[1];
                    itemCounts[1] = t;
                }
                if (itemCounts[0] > itemCounts[2]) {
                    short t = itemCounts[0];
                    itemCounts[0] = itemCounts[2];
                    itemCounts[2] = t;
                }

                if (itemCounts[1] > itemCounts[2]) {
                    short t = itemCounts[1];
                    itemCounts[1] = itemCounts[2];
                    itemCounts[2] = t;
                }


                // After the sort the three ids are ascending, so each recipe is written low to
                // high and selection order does not matter. For example, picks 11, 4, 6 become 4,
                // 6, 11 and match the first recipe. Any triple not listed falls through to the
                // failure message.
                if (itemCounts[0] == 4 && itemCounts[1] == 6 && itemCounts[2] == 11) {
                    String item = selectLinePart(messages[itemIds[16]], 1);

                    messages[7] = "炼化成功,增加一个" + item;
                    itemCounts2[16] = (short) (itemCounts2[16] + 1);

                } else if (itemCounts[0] == 4 && itemCounts[1] == 8 && itemCounts[2] == 13) {
                    String item = selectLinePart(messages[itemIds[19]], 1);

                    messages[7] = "炼化成功,增加一个" + item;
                    itemCounts2[19] = (short) (itemCounts2[19] + 1);

                } else if (itemCounts[0] == 6 && itemCounts[1] == 8 && itemCounts[2] == 14) {
                    String item = selectLinePart(messages[itemIds[22]], 1);

                    messages[7] = "炼化成功,增加一个" + item;
                    itemCounts2[22] = (short) (itemCounts2[22] + 1);
                } else if (itemCounts[0] == 4 && itemCounts[1] == 5 && itemCounts[2] == 10) {
                    String item = selectLinePart(messages[itemIds[17]], 1);

                    messages[7] = "炼化成功,增加一个" + item;
                    itemCounts2[17] = (short) (itemCounts2[17] + 1);

                } else if (itemCounts[0] == 5 && itemCounts[1] == 8 && itemCounts[2] == 11) {
                    String item = selectLinePart(messages[itemIds[20]], 1);

                    messages[7] = "炼化成功,增加一个" + item;
                    itemCounts2[20] = (short) (itemCounts2[20] + 1);

                } else if (itemCounts[0] == 11 && itemCounts[1] == 12 && itemCounts[2] == 13) {
                    String item = selectLinePart(messages[itemIds[23]], 1);

                    messages[7] = "炼化成功,增加一个" + item;
                    itemCounts2[23] = (short) (itemCounts2[23] + 1);
                } else if (itemCounts[0] == 4 && itemCounts[1] == 7 && itemCounts[2] == 12) {
                    String item = selectLinePart(messages[itemIds[18]], 1);

                    messages[7] = "炼化成功,增加一个" + item;
                    itemCounts2[18] = (short) (itemCounts2[18] + 1);
                } else if (itemCounts[0] == 4 && itemCounts[1] == 9 && itemCounts[2] == 14) {
                    String item = selectLinePart(messages[itemIds[21]], 1);

                    messages[7] = "炼化成功,增加一个" + item;
                    itemCounts2[21] = (short) (itemCounts2[21] + 1);
                } else if (itemCounts[0] == 8 && itemCounts[1] == 9 && itemCounts[2] == 10) {
                    String item = selectLinePart(messages[itemIds[24]], 1);

                    messages[7] = "炼化成功,增加一个" + item;
                    itemCounts2[24] = (short) (itemCounts2[24] + 1);
                } else if (itemCounts[0] == 3 && itemCounts[1] == 4 && itemCounts[2] == 8) {
                    String item = selectLinePart(messages[itemIds[1]], 1);
                    messages[7] = "炼化成功,增加一个" + item;
                    itemCounts2[1] = (short) (itemCounts2[1] + 1);
                } else if (itemCounts[0] == 3 && itemCounts[1] == 4 && itemCounts[2] == 9) {
                    String item = selectLinePart(messages[itemIds[2]], 1);

                    messages[7] = "炼化成功,增加一个" + item;
                    itemCounts2[2] = (short) (itemCounts2[2] + 1);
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

                // Clears the three picks so the next attempt starts empty, whether it succeeded or
                // failed.
                for (int i = 0; i < 3; i++) {
                    itemCounts[i] = 0;
                }
                panel[7] = -1;
                panel[5] = (byte) (panel[5] | 1);


            } else {
                return false;
            }


            handleBattleAction(panel);
        } else if (panel[4] == 8) {
            byte[] sidePanel = findEntry(panel[1]);

            if (cx == 53 || cx == -5 || cx == -6) {
                if (panel[11] == 0) {
                    // 255 is stored when confirm is pressed on an empty list and again on -7, so
                    // it cannot collide with a real position in a short list.
                    cursorIndex = 255;
                }
                panel[5] = (byte) (panel[5] | 1);
            } else if (cx == -7) {
                cursorIndex = 255;
                panel[5] = (byte) (panel[5] | 1);
            } else if (1 == action) {
                cursorIndex--;
                if (cursorIndex < scrollTop) {
                    if (cursorIndex < 0) {
                        // wrap to the last entry and scroll so it is visible
                        cursorIndex = panel[11] - 1;
                        // Wrapping up from the top selects the last entry and scrolls so it ends
                        // the window. With 15 entries and a window (ammoCap) of 11, the cursor
                        // becomes 14 and scrollTop becomes 4.
                        if (panel[11] >= ammoCap) {
                            scrollTop = cursorIndex + 1 - ammoCap;
                        } else {
                            scrollTop = 0;
                        }
                    } else {
                        scrollTop = cursorIndex;
                    }
                }
            } else if (6 == action) {
                cursorIndex++;
                // Moving down past the last entry wraps to the top and resets the scroll.
                if (cursorIndex > panel[11] - 1) {
                    cursorIndex = 0;
                    scrollTop = 0;
                } else if (cursorIndex >= scrollTop + ammoCap) {
                    if (panel[11] >= ammoCap) {
                        scrollTop = cursorIndex + 1 - ammoCap;
                    } else {
                        scrollTop = 0;
                    }
                }
            } else if (2 == action) {
                // Left and right only switch panes when the side panel has kind 15. Each side's
                // cursor and scroll are saved before the other side is shown.
                if (sidePanel != null && sidePanel[4] == 15 && activePane == 1) {
                    rightPaneScroll = scrollTop;
                    rightPaneCursor = cursorIndex;
                    activePane = 0;
                    showLeftPane(panel, sidePanel);
                }
            } else if (5 == action) {
                if (sidePanel != null && sidePanel[4] == 15 && activePane == 0) {
                    leftPaneScroll = scrollTop;
                    leftPaneCursor = cursorIndex;
                    activePane = 1;
                    showRightPane(panel, sidePanel);
                }
            } else {
                return false;
            }
            handleBattleAction(panel);
            // When a side panel exists but is not kind 15, the key counts as unhandled even though
            // the list already moved.
            if (sidePanel != null && sidePanel[4] != 15) {
                return false;
            }
            return true;
        } else if (panel[4] == 3) {

            if (cx == -7) {
                // Cancelling from states 3 or 14 adds the cost of the chosen actionType back to
                // the slot's MP before returning to state 1.
                if (panel[7] == 3 || panel[7] == 12 || panel[7] == 7 || panel[7] == 14) {
                    if (panel[7] == 14 || panel[7] == 3) {
                        currentMp[activeSlot] += getSkillCost(activeSlot, actionType);
                    }
                    panel[7] = 1;
                }
            } else if (cx == 49 || cx == 51) {
                if ((actedFlags[activeSlot] & 1) == 0) {
                    // Maps items 0..4 to a quick key: 49 picks the first held item among 0, 1 and
                    // 3, and 51 picks the first among 2 and 4.
                    int[] keys = {49, 49, 51, 49, 51};
                    for (short i = 0; i < keys.length; i = (short) (i + 1)) {
                        if (itemCounts2[i] > 0 && keys[i] == cx) {
                            lastValue = applyEffect(i, activeSlot);
                            ammo = 0;
                            activeIndex = activeSlot;
                            panel[7] = 11;
                            break;
                        }
                    }
                }
            } else if ((cx == 53 || cx == -5 || cx == -6) && (actedFlags[activeSlot] & 1) == 0) {

                if (panel[7] == 3) {
                    panel[7] = 6;
                    ammo = 0;
                } else if (panel[7] == 1) {
                    if (actionStates[activeSlot] == 1) {

                        criticalHit = false;

                        panel[7] = 7;
                        byte[] packetData = new byte[10 + 2 * learnedCount[activeSlot] + 10];
                        initPacket(packetData, (byte) -5, (byte) 8);


                        frameRate = 23;
                        ammoCap = 11;

                        frameRate = 28;

                        dialogTitle = "没有可用绝技";
                        dialogText = "技   能";
                        byte count = 0;
                        for (short i = 0; i < learnedCount[activeSlot]; i = (short) (i + 1)) {
                            if (getSkillCost(activeSlot, learnedSkills[activeSlot][i]) <= currentMp[activeSlot]) {
                                itemNames[i] = messages[iconIds[learnedSkills[activeSlot][i]]];


                                packetData[11 + count * 2 + 1] = (byte) i;
                                packetData[11 + count * 2 + 2] = (byte) learnedSkills[activeSlot][i];
                                count = (byte) (count + 1);
                            }
                        }
                        packetData[11] = count;
                        packetData[1] = panel[2];
                        tryEnqueue(packetData);
                        return true;
                    } else if (actionStates[activeSlot] == 0) {

                        // Keeps only the low four bits of the previous target.
                        attackerSlot = (short) (attackerSlot & 15);

                        // This is true in one of every twenty 10 ms buckets, about 5% of the time.
                        // At 1230 ms, 123 % 20 = 3, so the hit is not critical.
                        if (System.currentTimeMillis() / 10 % 20 == 0) {

                            criticalHit = true;
                        } else {
                            criticalHit = false;
                        }
                        actionType = 99;

                        // Counts targets whose damageRolls entry, reached through prevIndex, is
                        // above zero. b ends as the last such target.
                        short count = 0;
                        short b = attackerSlot;
                        for (short b2 = 0; b2 < 3; b2 = (short) (b2 + 1)) {
                            if (damageRolls[prevIndex[b2]] > 0) {
                                count = (short) (count + 1);
                                b = b2;
                            }
                        }

                        // With one target standing, or none, the attack goes straight to it and
                        // target choice is skipped. With none standing, b keeps the masked
                        // previous value.
                        if (count <= 1) {
                            attackerSlot = b;
                            panel[7] = 6;
                            ammo = 0;
                        } else {
                            // This branch only runs when at least two targets are standing, so the
                            // backward search below always finds one.
                            panel[7] = 3;
                            // step back to the nearest target that is still standing
                            while (damageRolls[prevIndex[attackerSlot]] <= 0 || attackerSlot < 0) {
                                attackerSlot = (short) (attackerSlot - 1);
                                if (attackerSlot < 0) {
                                    attackerSlot = 2;
                                }
                            }
                        }
                        return true;

                    } else if (actionStates[activeSlot] == 3) {
                        panel[5] = (byte) (panel[5] | 1);
                        cursorIndex = 2;
                        return handleBattleAction(panel);
                    } else if (actionStates[activeSlot] == 2) {
                        panel[7] = 12;
                        byte[] packetData2 = new byte[150];
                        initPacket(packetData2, (byte) -5, (byte) 8);


                        frameRate = 23;
                        ammoCap = 11;

                        frameRate = 28;
                        dialogTitle = "没有可用物品";
                        dialogText = "物   品";


                        byte count = 0;
                        for (byte b = 0; b < 5; b = (byte) (b + 1)) {
                            if (itemCounts2[b] > 0) {
                                itemNames[count] = new StringBuffer().append(messages[itemIds[b]]).append("\t\t\t\t").append(itemCounts2[b]).toString();
                                packetData2[11 + count * 2 + 1] = count;
                                packetData2[11 + count * 2 + 2] = b;
                                count = (byte) (count + 1);
                            }
                        }
                        packetData2[11] = count;
                        packetData2[1] = panel[2];
                        tryEnqueue(packetData2);
                        return true;
                    } else {
                        panel[5] = (byte) (panel[5] | 1);
                    }
                } else if (panel[7] == 14) {
                    if (actionType == KIND_GUARD || actionType == KIND_REST) {
                        drainHp(100);
                    } else if (actionType == KIND_BLESS || actionType == KIND_CURSE) {
                        // This drains exactly the missing HP of the chosen hero. With maxHp 120
                        // and currentHp 80, the drain is 40.
                        int drain = maxHp[activeIndex] - currentHp[activeIndex];
                        drainHp(drain);
                    }
                    panel[7] = 11;
                    ammo = 0;
                }
                return true;
            } else if (panel[7] == 3) {
                int p = attackerSlot;
                if (1 == action || 5 == action) {
                    // Both search loops assume at least one target is standing; otherwise they
                    // never end.
                    do {
                        p--;
                        if (p < 0) {
                            p = 2;
                        }
                    } while (damageRolls[prevIndex[p]] <= 0 || p < 0);
                    attackerSlot = (short) p;
                } else if (6 == action || 2 == action) {
                    do {
                        p++;
                        if (p == 3) {
                            p = 0;
                        }
                    } while (damageRolls[prevIndex[p]] <= 0 || p < 0);
                    attackerSlot = (short) p;
                }

            } else if (panel[7] == 1) {
                if (1 == action) {
                    if ((actedFlags[activeSlot] & 1) == 0) {
                        // The menu choice wraps within 0..jumpPower-1. It is locked once bit 0 of
                        // the slot's actedFlags is set.
                        actionStates[activeSlot] = (short) (actionStates[activeSlot] - 1);
                        if (actionStates[activeSlot] < 0) {
                            actionStates[activeSlot] = (short) (jumpPower - 1);
                        }
                    }
                } else if (6 == action) {
                    if ((actedFlags[activeSlot] & 1) == 0) {
                        actionStates[activeSlot] = (short) (actionStates[activeSlot] + 1);
                        if (actionStates[activeSlot] >= jumpPower) {
                            actionStates[activeSlot] = 0;
                        }
                    }
                } else if (2 == action) {
                    // These slot searches skip entries where alive is -1 and wrap within
                    // columnCount. At least one slot must not be -1, or the loop spins forever.
                    do {
                        activeSlot = activeSlot + 1;
                        if (activeSlot >= columnCount) {
                            activeSlot = 0;
                        }
                    } while (alive[activeSlot] == -1);
                } else if (5 == action) {
                    do {
                        activeSlot = activeSlot - 1;
                        if (activeSlot < 0) {
                            activeSlot = columnCount - 1;
                        }
                    } while (alive[activeSlot] == -1);
                }

            } else if (panel[7] == 14) {
                if (2 == action) {
                    do {
                        activeIndex = activeIndex + 1;
                        if (activeIndex >= columnCount) {
                            activeIndex = 0;
                        }
                    } while (alive[activeIndex] == -1);
                } else if (5 == action) {
                    do {
                        activeIndex = activeIndex - 1;
                        if (activeIndex < 0) {
                            activeIndex = columnCount - 1;
                        }
                    } while (alive[activeIndex] == -1);
                }
            } else {

                return false;
            }
            handleBattleAction(panel);
            return false;
        } else if (panel[4] == 11) {

            if (cx == 53 || cx == -5 || cx == -6) {
                byte[] packetData = new byte[120];
                dialogTitle = "没有可用物品";
                dialogText = "查看物品";
                initPacket(packetData, (byte) -3, (byte) 8);


                frameRate = 23;
                ammoCap = 11;

                frameRate = 28;
                byte btn = 0;
                for (byte b = 0; b < itemCounts2.length; b = (byte) (b + 1)) {
                    if (itemCounts2[b] > 0) {
                        itemNames[btn] = new StringBuffer().append(messages[itemIds[b]]).append("\t\t\t\t").append(itemCounts2[b]).toString();
                        packetData[11 + btn * 2 + 1] = btn;
                        packetData[11 + btn * 2 + 2] = b;
                        btn = (byte) (btn + 1);
                    }
                }
                packetData[11] = btn;
                packetData[1] = panel[2];
                tryEnqueue(packetData);
            } else if (cx == -7) {
                panel[7] = -1;
                panel[5] = (byte) (panel[5] | 1);
            } else if (action == 2 || action == 5) {
                // Left and right toggle between hero 0 and 1. Up and down are accepted but change
                // nothing here.
                activeHero = 1 - activeHero;
            } else if (action != 6 && action != 1) {
                return false;
            }
            // With a single column only hero 0 exists, so a toggle is undone.
            if (columnCount == 1) {
                activeHero = 0;
            }
            handleBattleAction(panel);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Hit-tests a point against a widget and, on a hit, enqueues its children. widget[2..5] hold
     * the left, top, right and bottom cells, widget[6] holds the child count, and the child ids
     * follow from index 7.
     */
    public final boolean updateWidget(byte[] widget, int rx, int ry, int flag) {
        boolean changed = false;
        // Cells are 24 px, and one extra pixel is allowed on each side. With widget[2] = 2 and
        // widget[4] = 3, rx may be 47..97. The widget must also have bit 0 of widget[1] clear and
        // share at least one bit with flag.
        if (widget[2] * 24 - 1 <= rx && widget[4] * 24 + 24 + 1 >= rx && widget[3] * 24 - 1 <= ry && widget[5] * 24 + 24 + 1 >= ry && (widget[1] & 1) == 0 && (widget[1] & flag) != 0) {
            focusedWidget = widget;
            byte count = widget[6];
            for (int i = 0; i < count; i++) {
                byte[] child = findEntry(widget[6 + i + 1]);
                // Children with bit 3 of child[5] set are skipped.
                if (child != null && (child[5] & 8) == 0) {
                    changed |= tryEnqueue(child);
                }
            }
            // Bit 4 of widget[1] makes the result false even when children were enqueued.
            // focusedWidget is already updated at this point.
            if ((widget[1] & 16) != 0) {
                return false;
            }
            return changed;
        }
        return false;
    }

}
