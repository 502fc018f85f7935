package SETT;

import javax.microedition.lcdui.Graphics;

public final class ScreenCanvas extends MediaResources {
    static final int[] LAYOUT_ORDER = {1, 0, 0, 2};
    static int dirtyFlags;
    static int cursorY2;
    static SpriteSheet[] sprites;
    static int cachedCellX;
    static int cachedCellY;
    static int bestCost;
    static int alphaLevel;
    static int comboCount;
    static Graphics graphics;
    static Unit followTarget;
    static int colCount;
    static int itemsPerRow;
    static byte[] loadedFlags;
    static byte[] icons;
    static int[] counters;
    static int cellCount;
    static int itemCount;
    static int cellHeight;
    static short[] glyphBuffer = new short[128];
    static int[] effectQueue;
    static int minWidth;
    static int animTick;
    static int animTick2;
    static short[] costTable;
    static int animFrame;
    static int slotIndex;
    static int extraCount;
    static int unitType;
    static int activeSpriteIndex;
    static byte[] textData;
    static byte[] levelData;
    static short[] currentLayout2;
    static byte[] mapData;
    static int bottomIndex;
    static int cursorX;
    static int menuPage;
    static int cursorY;
    public static byte[] cachedData = null;
    public static int defaultLimit = 120000;
    public static int currentLimit = ScreenCanvas.defaultLimit;
    public static byte[] pendingData = null;
    static boolean needsRepaint;
    static byte[] tileData;
    static byte[] saveData;
    static byte[] resourceData;
    static int keyCode;
    static int[] historyValues;
    static int[] historyAux;
    static int[] actionX;
    static int[] actionY;
    static int[] actionType;
    static int[] historyCounts;
    static int[] historyOffsets;
    static int[] itemHeights;
    static int borderX;
    static int borderY;
    static int[] actionIndices;
    static boolean blinkOn;
    static int borderWidth;
    static boolean blinkState;
    static int borderHeight;
    static boolean dustState;
    // nodes are six ints each; the second holds flags and, in its low two bits, the child count
    static int[] gridCells;
    static int currentNode;
    static int[] slotFlags;
    static int cursorSlot;
    static int dragState; // 0 = no slot chosen, 1 = first slot chosen, 2 = choosing the amount
    static int ammoCount;
    static int dragTarget;
    static int dragAmount;
    static boolean flagOne;
    static int slotCount;
    static int slotsPerRow;
    static short[][] layouts;
    static short[] currentLayout;
    static int menuCursor;
    static int bonusLevel;
    static int rowCount2;
    static int focusableCount;
    static int bossHp;
    static int drawOffset;
    static int hintFlag;
    static boolean deferredAction;
    static int frameIndex;
    static int effectIndex;
    static int focusIndex;
    static short[] stats;
    static byte[] bitmapData;
    static byte[] slotData;
    static int dustCount;
    static int hpBase;
    static byte[] frameData;
    static int actorCount;
    static int savedFlags;
    static int helpX;
    static byte[] paletteData;
    static boolean musicEnabled;
    static boolean musicOn;
    static boolean soundEnabled;
    static int helpY;
    static int lineCount;
    static int pendingLevel;
    static int footerY;

    private static void updateNodeFlags() {
        // Node flag 8192 disables the right soft key (1 means no command) and sets bit 2048 on the
        // first item, which blocks its activation. Otherwise the soft key takes the first item's
        // id and the bit is cleared.
        int nodeOffset = currentNode * 6;
        if ((gridCells[nodeOffset + 1] & 8192) != 0) {
            currentLayout[currentLayout.length - 1] = 1;
            currentLayout[1] |= 2048;
        } else {
            currentLayout[currentLayout.length - 1] = (short)(currentLayout[1] & 2047);
            currentLayout[1] &= -2049;
        }
        dirtyFlags |= 16;
    }

    private static void drawActions() {
        int unitIndex = gridCells[6 * currentNode];
        if ((dirtyFlags & 24) != 0) {
            clearArea(0, 0, 240, 302);
            drawCard(13, 120, 96, Unit.getUnitValue(unitIndex, 0));
            setSpriteState(4, 0);
            drawSpriteBytes(4, getRecord(116 + unitIndex), 120, 212, 3, 222, -1);
        }

        drawMainPanel();
        if ((gridCells[6 * currentNode + 1] & 12) == 0) {
            drawRow(120, 266, Unit.unitTypes[unitIndex], 2, 3, null, Unit.unitTypes[unitIndex], 1, unitIndex);
        }

    }

    private static void drawMainPanel() {
        drawNode(0, 120, 35, 59, 0, 0);
    }

    private static int drawNode(int offset, int x, int y, int spread, int offsetX, int offsetY) {
        int icon = gridCells[offset];
        // Nodes are stored depth-first, each subtree directly after its parent. The return value
        // is the offset just past this subtree, where the next sibling starts.
        int childCount = gridCells[offset + 1] & 3;
        int childX = 0;
        if (childCount >= 2) {
            // Children are placed 2 * spread apart, starting at -childCount * spread / 2. With
            // spread 59 and two children they sit at -59 and +59.
            childX = -(childCount * spread) / 2;
        }

        int next = offset + 6;

        for (int child = 0; child < childCount; ++child) {
            // Each level halves the spread, but never below 21: 59, 29, 21, 21.
            next = drawNode(next, x + childX, y + 60, spread / 2 > 21 ? spread / 2 : 21, childX, 60);
            childX += spread * 2;
        }

        int blinkShift = hintFlag > 0 ? 0 : 2;
        // While hintFlag counts, the selected node flips every frame, and otherwise every four
        // frames. drawOffset is the counter.
        int blink = (drawOffset >> blinkShift & 1) == 0 ? 1 : 0;
        int fill = -9860331;
        int border = offset == currentNode * 6 ? -6854627 : -9026555;
        int flags = gridCells[offset + 1];
        // Fill precedence: the selected node in its off phase or flag 4 first, then grey for flags
        // 4096 or 8, then 0x8000, then 2048.
        if (offset == currentNode * 6 && blink == 0 || (flags & 4) != 0) {
            fill = -80366;
        } else if ((flags & 4096) == 0 && (flags & 8) == 0) {
            if ((flags & 0x8000) != 0) {
                fill = -8494784;
            } else if ((flags & 2048) != 0) {
                fill = -243135;
            }
        } else {
            fill = -4144960;
        }

        // Without dirty bits 8 or 16, only the selected node is repainted.
        if ((dirtyFlags & 24) != 0 || offset == currentNode * 6) {
            drawBeveledRect(fill, border, x, y, 36);
            if (fill != -8494784) {
                sprites[65].drawFrame(0 + icon, x, y, 0);
            }

            if ((flags & 4) != 0) {
                sprites[60].drawFrame(19, x, y, 0);
            }

            // Only the root has both offsets zero. The small box is drawn halfway back toward the
            // parent.
            if (offsetX != 0 || offsetY != 0) {
                drawBeveledRect(-80366, -9026555, x - offsetX / 2, y - offsetY / 2, 18);
            }
        }

        return next;
    }

    private static void loadSlotFlags()
    {
        slotFlags = new int[13];
        for (int i = 0; i < 13; i++) {
            // -1 marks a present slot as idle, and absent slots get 0.
            if (bitmapData[i] != 0)
                slotFlags[i] = -1;
            else
                slotFlags[i] = 0;
        }
        // This enables slot choosing in handleDragAction, updateSlotInput and drawSlotPanel.
        flagOne = true;
    }

    private static void clearSlotFlags() {
        slotFlags = null;
    }

    private static void resetDrag() {
        dragState = 0;
        ammoCount = -1;
        dragTarget = -1;
    }

    private static void initSlots() {
        cursorSlot = stepSlot(0, 0, 1);
        resetDrag();
        slotCount = countSlots();
        slotsPerRow = rowOfIndex(slotCount);
    }

    /**
     * ammoCount holds the recipient and dragTarget the donor. Both are -1 while no drag is under
     * way.
     */
    private static boolean handleDragAction(int command) {
        
        if ((command == 3)) {
            if (flagOne) {
                switch (dragState) {
                    case 0: // select recipient
                        ammoCount = cursorSlot;
                        dragState = 1;
                        break;
                    case 1: // select donor
                        // A donor is accepted only if it can pay for at least one unit. This also
                        // keeps dragStep nonzero when drawDragBar divides by it in state 2.
                        if (cursorSlot != ammoCount && (stats[cursorSlot] >= dragRatio(ammoCount, cursorSlot))) {
                            dragTarget = cursorSlot;
                            dragState = 2;
                            dragAmount = 0;
                        }
                        break;
                    case 2: // confirm drag
                        // The recipient gains the amount and the donor pays amount times ratio,
                        // both only here. An amount of 0 changes nothing.
                        stats[ammoCount] += dragAmount;
                        stats[dragTarget] -= dragCost(ammoCount, dragTarget, dragAmount);
                        resetDrag();
                        break;
                    default:
                        break;
                }
                dirtyFlags |= 8;
            } else {
                handleCommand(2);
            }
            // Returning true keeps activateItem from also passing 3 to handleCommand, which would
            // activate the selected item again.
            return true;
        }
        return false;
    }
    
    private static void updateSlotInput() {
        // Input is ignored while hintFlag counts down a deferred activation.
        if (flagOne && hintFlag == 0) {
            if (dragState == 2) {
                if (wasPressed(3)) {
                    dragAmount--;
                    if (dragAmount < 0) dragAmount = 0;
                    dirtyFlags |= 8;
                }
                if (wasPressed(4)) {
                    int cost = dragCost(ammoCount, dragTarget, dragAmount + 1);
                    // The amount only grows while the donor can still pay the new total.
                    // Decreasing stops at zero.
                    if (cost <= stats[dragTarget])
                        dragAmount++;
                    dirtyFlags |= 8;
                }
            } else {
                int position;
                if (wasPressed(3)) {
                    position = indexOfSlot(cursorSlot);
                    if (position % 5 > 0) {
                        cursorSlot = stepSlot(cursorSlot, -1, 1);
                        dirtyFlags |= 8;
                    }
                }
                if (wasPressed(4)) {
                    position = indexOfSlot(cursorSlot);
                    if (position % 5 < 4 && position < slotCount - 1) {
                        cursorSlot = stepSlot(cursorSlot, 1, 1);
                        dirtyFlags |= 8;
                    }
                }
                if (wasPressed(2)) {
                    position = indexOfSlot(cursorSlot);
                    // Down is allowed only above the last row and up only below the first. stepRow
                    // relies on this.
                    if (position / 5 < slotsPerRow - 1) {
                        cursorSlot = stepRow(cursorSlot, position, 1);
                        dirtyFlags |= 8;
                    }
                }
                if (wasPressed(1)) {
                    position = indexOfSlot(cursorSlot);
                    if (position / 5 > 0) {
                        cursorSlot = stepRow(cursorSlot, position, -1);
                        dirtyFlags |= 8;
                    }
                }
            }
            if (wasPressed(6)) {
                resetDrag();
                dirtyFlags |= 8;
            }
        }
        int frameCount = sprites[60].getFrameCount(6);
        // Present slots whose flag lies between 0 and the frame count of sheet 60, row 6, keep
        // asking for redraws. loadSlotFlags starts them at -1, so none does at first. slotFlags
        // must be loaded before this runs.
        for (int i = 0; i < 13; i++) {
            if (bitmapData[i] != 0) {
                int state = slotFlags[i];
                if (state >= 0 && state <= frameCount) {
                    dirtyFlags |= 8;
                    break;
                }
            }
        }
    }

    private static int stepSlot(int slot, int delta, int count) {
        for (int step = 0; step < count; ++step) {
            do {
                // This wraps around the 13 slots and continues until it lands on a present slot,
                // so each step moves over one present slot. At least one bitmapData entry must be
                // nonzero or the loop never ends.
                if ((slot += delta) >= 13) {
                    slot -= 13;
                }

                if (slot < 0) {
                    slot += 13;
                }
            } while (bitmapData[slot] == 0);
        }

        return slot;
    }

    private static int stepRow(int slot, int position, int direction) {
        // Five steps over present slots move one row, because positions run densely in slot order.
        // The last row may be short and is drawn centred, so moves into or out of it use fewer
        // steps to reach the nearest column.
        int row = position / 5;
        int missing = 5 * slotsPerRow - slotCount;

        int column = position % 5;
        if (direction < 0) {
            // With 7 slots (two rows, 3 missing), the last row's items sit at x 99 and 141.
            // Stepping back 3 takes positions 5 and 6 to positions 2 and 3, at x 120 and 162.
            return row == slotsPerRow - 1 && missing != 0
                ? stepSlot(slot, direction, 5 - missing + 1)
                : stepSlot(slot, direction, 5);
        } else if (direction > 0) {
            if (row >= slotsPerRow - 2 && missing != 0) {
                // Going down with 7 slots, columns 0 to 3 step 5, 4, 4 and 3, and land on
                // positions 5, 5, 6 and 6.
                int skip = column / (5 - missing + 1);
                if (column > 0) {
                    ++skip;
                }

                return stepSlot(slot, direction, 5 - skip);
            } else {
                return stepSlot(slot, direction, 5);
            }
        } else {
            return slot;
        }
    }

    private static int indexOfSlot(int slot) {
        int position = 0;

        for(int i = 0; i < 13; ++i) {
            if (bitmapData[i] != 0) {
                if (i == slot) {
                    return position;
                }

                ++position;
            }
        }

        // A slot that is not present yields the count of present slots.
        return position;
    }

    private static int countSlots() {
        int count = 0;

        for(int i = 0; i < 13; ++i) {
            if (bitmapData[i] != 0) {
                ++count;
            }
        }

        return count;
    }

    private static int rowOfIndex(int count) {
        int rows = 0;
        while (count > 0) {
            count -= 5;
            // This is the number of rows for count items at five per row, rounded up: 7 gives 2,
            // 13 gives 3, 0 gives 0.
            ++rows;
        }

        return rows;
    }

    private static int dragActionId() {
        switch (dragState) {
            case 1: // select second slot
                return 169;
            case 2: // confirm
                return 167;
            default:
                return 168;
        }
    }

    private static int dragCost(int source, int target, int amount) {
        return dragRatio(source, target) * amount;
    }

    private static int dragRatio(int source, int target) {
        short sourceCost = Unit.unitCosts[source][1];
        short targetCost = Unit.unitCosts[target][1];
        // The ratio is how many donor units pay for one recipient unit, and it is never below 2.
        // Integer division truncates first: recipient cost 30 and donor cost 10 give 6, while 10
        // and 30 give 0, so 2 is used.
        return sourceCost * 2 / targetCost > 2 ? (sourceCost * 2 / targetCost) : 2;
    }

    private static int dragStep(int source, int target) {
        int ratio = dragRatio(source, target);
        // The donor's stock rounded down to whole ratio units, the most it can spend. With 25 in
        // stock and ratio 6 this is 24.
        return (stats[target] / ratio * ratio);
    }

    private static void drawDragBar(int barY, int barHeight) {
        if (dragState != 2)
            return;
        // The bar fill is the spent share of dragStep. Amount 2 at ratio 6 costs 12, giving 110 *
        // 12 / 24 = 55 pixels.
        Unit.drawUnitBar(65, barY, 110, barHeight, 0, 0, 0xFFFFFF, 110 * dragCost(ammoCount, dragTarget, dragAmount) / dragStep(ammoCount, dragTarget));
        drawGlyphBox(7, (getFrameCounter() >> 2) & 1, 65, barY + (barHeight >> 1), 0, false);
        drawGlyphBox(8, (getFrameCounter() >> 2) & 1, 175, barY + (barHeight >> 1), 1, false);
    }

    private static void drawSlotPanel() {
        clearArea(0, 0, 240, 302);
        drawMarker(120, 24);
        drawSlotGrid(2, sprites[3].getHeight() + 37 + 2);
        if (flagOne) {
            int target = -1;
            int source = -1;
            switch (dragState) {
                case 0:
                    source = cursorSlot;
                    break;
                case 1:
                    source = ammoCount;
                    if (cursorSlot != source) {
                        target = cursorSlot;
                    }
                    break;
                case 2:
                    source = ammoCount;
                    target = dragTarget;
                    break;
                default:
                    break;
            }

            setSpriteState(4, 0);
            drawSpriteBytes(4, getRecord(165), 83, 201, 17, -1, -1);
            drawSpriteBytes(4, getRecord(166), 157, 201, 17, -1, -1);
            int rowY = 201 + (getViewHeight() + 18 + 2);
            drawCheckbox(target, 83, rowY, true, false, target != -1);
            drawCheckbox(source, 157, rowY, true, false, source != -1);
            sprites[54].drawFrame(0, 120, rowY, 0);
            
            if ((dragState == 1 || dragState == 2) && target != -1) {
                // Shows the exchange as ratio donor units to one recipient unit.
                drawNumberPanel(dragRatio(source, target), 83, rowY);
                drawNumberPanel(1, 157, rowY);
            }

            if (dragState == 2) {
                setSpriteState(3, 0);
                drawCounter(3, dragCost(ammoCount, dragTarget, dragAmount), 63, rowY, 10);
                drawCounter(3, dragAmount, 179, rowY, 6);
            }

            int actionText = dragActionId();
            setSpriteState(4, 0);
            drawSpriteBytes(4, getRecord(actionText), 120, 277, 3, 220, -1);
        }

        if (flagOne) {
            drawDragBar(256, 9);
        }
    }

    private static int columnX(int count) {
        return count >= 5
            ? 36
            : 120 - (37 * count + ((count - 1) * 5) >> 1) + 18;
    }

    // slots are laid out five to a row
    private static void drawSlotGrid(int textGap, int rowHeight) {
        int remaining = countSlots();
        int rows = rowOfIndex(remaining);
        int x = columnX(remaining);
        // The block of rows is centred vertically on 119, plus half a cell.
        int y = 119 - (rows * rowHeight >> 1) + 18;

        int inRow = 0;
        for(int slot = 0; slot < 13; ++slot) {
            if (bitmapData[slot] != 0) {
                if (slot == cursorSlot) {
                    drawBeveledRect(-80366, -6854627, x, y, 36);
                } else {
                    drawBeveledRect(-80366, -9026555, x, y, 36);
                }

                drawCheckbox(slot, x, y, true, slot == cursorSlot, true);
                setSpriteState(3, 0);
                drawCounter(3, stats[slot], x, y + 18 + textGap, 17);
                ++inRow;
                --remaining;
                if (inRow == 5) {
                    y += rowHeight;
                    // Each new row is recentred from the slots still left, so a short last row
                    // sits in the middle.
                    x = columnX(remaining);
                    inRow = 0;
                } else {
                    x += 42;
                }
            }
        }

    }

    private static void enterMenu2(int menu) {
        pushScreen();
        if (gameState == 8) {
            setScreen(9);
        }

        setMenu(menu, 1);
        if (bonusLevel == 1) {
            playResultSound();
        }

    }

    private static void setMenu(int mode, int cursor) {
        currentLayout = layouts[mode];
        bonusLevel = mode;
        menuCursor = cursor;
        if (gameState != 5 && gameState != 9) {
            // Outside states 5 and 9, only the layout, mode and cursor are set. Nothing is counted
            // or redrawn.
            return;
        }
        // From here on, selecting the focused item starts an eight-tick delay through hintFlag
        // instead of acting at once.
        deferredAction = true;
        switch (mode) {
            case 0:
                markNodeVisited();
                break;
            case 1:
                buildLevelMenu();
                break;
            case 2:
                resetScroll();
                break;
            case 7:
                updateMenuFlags2();
                break;
            case 10:
                initSlots();
                break;
            case 11:
                refreshMenu();
                break;
            case 12:
                refreshMenu2();
                break;
            case 13:
                commitSelection();
                break;
            case 14:
                rebuildGridFlags();
                break;
            case 15:
                resetCursor();
                break;
            case 18:
                enterMenu(menuPage);
                break;
            default:
                break;
        }

        rowCount2 = 0;
        focusableCount = 0;
        int enabledCount = 0;
        int i = 1;

        // Items sit at indices 1 to length-3, and the last two entries are the soft key commands.
        // Bit 16384 leaves an item out of the row count. Bits 8192 and 0x8000 make it unfocusable,
        // and 4096 or 2048 leave it focusable but not enabled.
        for(int last = currentLayout.length - 3; i <= last; ++i) {
            if ((currentLayout[i] & 16384) == 0) {
                ++rowCount2;
                if ((currentLayout[i] & 8192) == 0 && (currentLayout[i] & 0x8000) == 0) {
                    ++focusableCount;
                    if ((currentLayout[i] & 4096) == 0 && (currentLayout[i] & 2048) == 0) {
                        ++enabledCount;
                    }
                }
            }
        }

        if (focusableCount > 0) {
            // First pick an item with none of bits 11 to 15 set.
            menuCursor = moveSelection(0, 63488, true);
        }

        // If enabled items exist, or the cursor's item has any of bits 13 to 15, move to the first
        // item free of bits 13 to 15.
        if (enabledCount > 0 || (currentLayout[menuCursor] & 0xe000) != 0) {
            menuCursor = moveSelection(0, 57344, true);
        }

        if (mode == 0) {
            // Mode 0 puts the cursor on the item with id 21, or on -1 if no item has it.
            menuCursor = findNodeIndex(currentLayout, 21);
        }

        dirtyFlags |= 8;
        dirtyFlags |= 992;
        cursorY2 |= 8;
        refreshCanvas();
        bossHp = 0;
        // Restarts the blink phase used by drawNode.
        drawOffset = 0;
    }

    private static void handleMenuTick() {
        switch (bonusLevel) {
            case 1:
                showMenuLayer();
                return;
            case 2:
                scrollByInput();
                return;
            case 3:
                checkPointerAndPrompt();
                return;
            case 18:
                updateScroll();
                return;
            default:
                handleMenuInput(15);
        }
    }

    private static void handleMenuInput(int inputFlags) {
        boolean acted = false;
        boolean handled = false;
        ++bossHp;
        ++drawOffset;
        if (hintFlag > 0) {
            --hintFlag;
            if (hintFlag == 0) {
                activateItem(currentLayout[menuCursor]);
            }
        } else {
            // Bits of inputFlags: 1 soft keys, 2 up and down moves, 4 select, 8 wrap at the ends.
            boolean wrap = (inputFlags & 8) != 0;
            int previous = menuCursor;
            if ((inputFlags & 2) != 0 && focusableCount > 0) {
                if (wasPressed(1)) {
                    menuCursor = moveSelection(-1, 24576, wrap);
                    if (previous != menuCursor) {
                        dirtyFlags |= 16;
                        drawOffset = 0;
                        acted = true;
                        handled = true;
                    }
                } else if (wasPressed(2)) {
                    menuCursor = moveSelection(1, 24576, wrap);
                    if (previous != menuCursor) {
                        dirtyFlags |= 16;
                        drawOffset = 0;
                        acted = true;
                        handled = true;
                    }
                }
            }

            if ((inputFlags & 1) != 0 && !handled) {
                if (wasPressed(19)) {
                    // An entry of 1, or one with any bit of 0x9800, means this soft key does
                    // nothing.
                    if ((currentLayout[currentLayout.length - 2] & 0x9800) == 0
                        && currentLayout[currentLayout.length - 2] != 1) {
                        activateItem(currentLayout[currentLayout.length - 2]);
                        handled = true;
                    }
                } else if (wasPressed(18)
                    && (currentLayout[currentLayout.length - 1] & 0x9800) == 0
                    && currentLayout[currentLayout.length - 1] != 1) {
                    activateItem(currentLayout[currentLayout.length - 1]);
                    handled = true;
                }
            }

            if ((inputFlags & 4) != 0
                && wasPressed(5)
                && !handled
                && (currentLayout[menuCursor] & 0x9800) == 0
                && focusableCount > 0) {
                if (deferredAction) {
                    hintFlag = 8;
                } else {
                    activateItem(currentLayout[menuCursor]);
                }
            }

            if (gameState != 8 && acted) {
                // The move sound plays only when the cursor actually moved.
                playSound(0, 9, 5);
            }

        }
    }

    private static void activateItem(int item) {
        if ((item & 0x9800) == 0) {
            // Flag bits are stripped, so handlers see the plain 11-bit id.
            item &= 2047;
            boolean handled = false;
            if (gameState == 5 || gameState == 9 || gameState == 6) {
                switch (bonusLevel) {
                    case 0:
                        handled = handleKey2(item);
                        break;
                    case 1:
                        handled = handleLevelKey(item);
                        break;
                    case 3:
                        handled = handleExitKey(item);
                        break;
                    case 4:
                        handled = canContinue();
                        break;
                    case 5:
                        handled = isBonusActive();
                        break;
                    case 7:
                        handled = handleSubmenuKey(item);
                        break;
                    case 8:
                        handled = handleOkKey(item);
                        break;
                    case 9:
                        handled = handleSoftKey(item);
                        break;
                    case 10:
                        handled = handleDragAction(item);
                        break;
                    case 11:
                        handled = handleKey(item);
                        break;
                    case 12:
                        handled = handleBackKey2(item);
                        break;
                    case 13:
                        handled = handleCraftKey(item);
                        break;
                    case 14:
                        handled = handleConfirmKey(item);
                        break;
                    case 15:
                        handled = handleFireKey(item);
                        break;
                    case 16:
                        handled = handleMenuKey(item);
                        break;
                    case 17:
                        handled = handleBackKey(item);
                        break;
                    case 18:
                        handled = onBackKey(item);
                        break;
                    case 19:
                        handled = handleListKey(item);
                        break;
                    default:
                        break;
                }
            }

            if (!handled) {
                // Commands the current menu's handler does not take fall back to the shared ones.
                handled = handleCommand(item);
            }

            // Toggling 34 clicks only in state 9, and only when music was just switched on.
            if (handled && gameState != 8 && (item != 34 || gameState == 9 && musicOn)) {
                playSound(0, 10, 5);
            }
        }
    }

    private static boolean handleCommand(int command) {
        if (command == 2) {
            boolean replay = false;
            // This is checked before refreshCanvas and closeMenu run.
            if (gameState == 5 && bonusLevel == 1) {
                replay = true;
            }

            refreshCanvas();
            closeMenu();
            // -1 sets every dirty bit, forcing a full repaint.
            dirtyFlags = -1;
            cursorY2 = -1;
            if (replay) {
                playResultSound();
            }
        } else if (command == 3) {
            if (focusableCount > 0) {
                if (deferredAction) {
                    hintFlag = 8;
                } else {
                    activateItem(currentLayout[menuCursor]);
                }
            }
        } else if (command == 28) {
            startLevel(39, gameState == 9 ? 0 : 1);
        } else if (command == 26) {
            enterMenu2(17);
        } else if (command == 32) {
            musicEnabled = !musicEnabled;
            if (!musicEnabled) {
                stopSound(0);
            }

            activeSpriteIndex = 0;
            dirtyFlags = -1;
            cursorY2 = -1;
        } else if (command == 34) {
            musicOn = !musicOn;
            if (musicOn) {
                if (gameState == 5) {
                    playResultSound();
                }
            } else {
                stopSound(1);
            }

            activeSpriteIndex = 0;
            dirtyFlags = -1;
            cursorY2 = -1;
        } else if (command == 36) {
            soundEnabled = !soundEnabled;
            if (soundEnabled) {
                vibrate(500);
            }

            activeSpriteIndex = 0;
            dirtyFlags = -1;
            cursorY2 = -1;
        } else if (command == 44) {
            if (keyCode == 38) {
                musicEnabled = true;
                musicOn = true;
                resetScreenStack();
                setScreen(3);
            } else if (keyCode == 39) {
                stopAllSounds();
                setScreen(12);
            }

            dirtyFlags = -1;
            cursorY2 = -1;
        } else {
            if (command != 45) {
                return false;
            }
            if (keyCode == 38) {
                musicEnabled = false;
                musicOn = false;
                resetScreenStack();
                setScreen(3);
            } else {
                handleCommand(2);
            }

            dirtyFlags = -1;
            cursorY2 = -1;
        }

        return true;
    }

    private static byte[] getActionBytes(int id) {
        if (id == 32) {
            // Toggle labels come in pairs: the id itself when on, and id + 1 when off.
            return getRecord(musicEnabled ? id : id + 1);
        }
        if (id == 34) {
            return getRecord(musicOn ? id : id + 1);
        }
        if (id == 36) {
            return getRecord(soundEnabled ? id : id + 1);
        }
        return getRecord(id);
    }

    private static int findNodeIndex(short[] layout, int id) {
        for(int i = 1; i <= layout.length - 3; ++i) {
            if ((layout[i] & 2047) == id) {
                return i;
            }
        }

        return -1;
    }

    /**
     * steps counts acceptable items to move past. Zero keeps the cursor if its item passes
     * skipMask, and otherwise searches forward. With wrap off, hitting an edge returns the cursor
     * unchanged.
     */
    private static int moveSelection(int steps, int skipMask, boolean wrap) {
        int index = menuCursor;
        if (steps == 0) {
            if ((currentLayout[index] & skipMask) == 0) {
                return index;
            }

            steps = 1;
        }

        int direction = steps < 0 ? -1 : 1;
        int last = currentLayout.length - 3;

        for(; steps != 0; steps -= direction) {
            do {
                if ((index += direction) < 1) {
                    if (!wrap) {
                        return menuCursor;
                    }

                    index = last;
                } else if (index > last) {
                    if (!wrap) {
                        return menuCursor;
                    }

                    index = 1;
                }

                // Stopping after a full lap keeps a fully masked list from looping forever.
                if (index == menuCursor) {
                    return index;
                }
            } while ((currentLayout[index] & skipMask) != 0);
        }

        return index;
    }

    private static void drawMenu2() {
        canvasGraphics.setClip(0, 0, 240, 320);
        switch (bonusLevel) {
            case 1:
                showHud();
                break;
            case 2:
                paintMenu2();
                break;
            case 3:
                drawTitleScreen(229);
                break;
            case 8:
                paintMenu();
                break;
            case 17:
                paintListMenu();
                break;
            case 18:
                paintOptionsMenu();
                break;
            case 19:
                paintExtraMenu();
                break;
            default:
                drawScreen(229);
                break;
        }

        // These are cleared after painting, so the next frame redraws only what is marked again.
        cursorY2 = 0;
        dirtyFlags = 0;
        canvasGraphics.setClip(0, 0, 240, 320);
    }

    private static void drawScreen(int mode)
    {
        if (cursorY2 != 0)
        {
            drawBackground(gameState != 6);
            beginDraw();
            drawUnitStatus(mode);
            drawHud();
        }

        if (dirtyFlags != 0)
            drawBackBuffer(0, 0);
        
        drawSelectionInfo(mode);
    }
}
