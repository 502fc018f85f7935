package SETT;

public final class ScreenCanvas extends MediaResources {

    static byte          [][] dataBlocks;
    static byte          [] spriteDataA;          // text buffer for numeric labels
    static final byte    [] excludedIds          = {12, 13, 14, 27, 38, 41, 42, 43, 44, 45, 46, 48, 49, 50, 53};
    static final byte    [] lockedIds            = {3,  4,  5,  60};
    static final int     [] levelKeysB           = {59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59};
    static final int     [] LAYOUT_ORDER         = {  1,  0,  0,  2};
    static int             dirtyFlags;
    static int             openCount;
    static SpriteSheet   [] sprites;
    static int             cursorX1,    cursorY1,  cursorX2;
    static int           [] nodeX;
    static int             cursorY2,    hudMode,   introTimer, cameraX, cameraY;
    static short         [] mapTilesA,  entryCounters, entryResume;
    static short         [] lookupTable = new short[128];
    static int             creditMode,  cursorX,   cameraMode, cursorY;
    static int             difficulty = 12;
    static Unit            playerSprite, cameraSprite;
    static boolean         bonusFlag1 = false;
    static int             buildingCount;
    static short         [] flagShorts;
    static short         [] auxTableA;
    static byte          [] hudBytes;
    static Unit          [] buildings;
    static int           [] cellCounts;
    static short         [][] cellBuffers;
    public static byte     appStatus = -1;
    public static byte   [] credit = null;
    public static int      creditY = 5;
    public static int      TIMEOUT_MS = ScreenCanvas.initialTimeout;
    public static byte   [] credit2 = null;
    public static int      playerLevel = 2;
    static int             currentLevel2 = 100;
    static boolean         bonusFlag2,  introDone2, inputLocked;
    static int           [] selectionInfo;
    static int             hintLevel;
    static boolean         isTrial;
    static int           [] statValues;
    static short         [] currentLayout;
    static int             menuCursor,  bonusLevel, rowCount2, focusableCount, animTimer3, hintFlag;
    static Unit          [] units;
    static int           [] sortKeys;
    static Unit          [] bulletList;
    static int             bulletCount;
    static Unit          [] effects;
    static int             effectCount;
    static int           [] orderTable;
    static int             screenX,     buyCount,  rowLevel,  neutralLevel;
    static int             animTimer,   bonus2;
    static byte          [] cellDone;                                     // tier cells in the spawn row
    static int           [] cellTimers;                                   // cooldown ticks per cell
    static int             animStep,    hudPosition;
    static Unit          [] itemSlots;
    static int             introDone;
    static short         [] stats;
    static byte          [] bitmapData,  keyBufferB;
    static int           [] markerIds;
    static int             hpBase,      gameTime;
    static Unit          [] actors;
    static int             rangeRadius;
    static boolean         soundEnabled;

    private static void drawUnitStatus(int xy) {
        int gap = (MediaResources.displayMode == 5 ? 21 : 26);
        // Centres rowCount2 rows on xy, with the first visible row at startY + gap. Example: gap
        // 21, rowCount2 3, xy 160 gives startY 118 and rows at 139, 160 and 181.
        int startY = xy - ((rowCount2 - 1) * gap >> 1) - gap;
        int rowIndex = 1;
        // Entry 0 and the last two entries are skipped; drawScreen passes the last two to
        // drawUnitIcons.
        for (int i = 1; i <= currentLayout.length - 3; i++) {
            int state;
            if (((state = currentLayout[i]) & 16384) != 0) {
                continue; // hidden entry
            }

            // state is a sign-extended short, so bits 15 and 16 are always equal; the 32768 and
            // 65536 tests pick the same entries. The low 11 bits hold the action id.
            int frameIndex = ((state & 32768) == 0 && (state & 2047) == 20) ? 1 : 0;
            
            setSpriteState(3, frameIndex);
            drawGlyphAt(3, getActionBytes(state & 2047), 120, startY + rowIndex * gap, 3);

            if ((state & 65536) != 0 && (state & 32768) != 0 && (state & 8192) != 0) {
                drawLock(MediaResources.graphics, 120 + (getViewWidth() >> 1) + 5, startY + rowIndex * gap, 6);
                drawLock(MediaResources.graphics, 120 - (getViewWidth() >> 1) - 5, startY + rowIndex * gap, 10);
            }
            rowIndex++;
        }
    }
    
    private static void drawSelectionInfo(int i) {
        
        if (focusableCount <= 0) {
            return;
        }        
        int gap = (MediaResources.displayMode == 5 ? 21 : 26);
        int startY = i - ((rowCount2 - 1) * gap >> 1) - gap;
        short state = currentLayout[menuCursor];
        int y = menuCursor;
        // Turns the cursor's layout index into its visible row by discounting hidden entries
        // before it, matching rowIndex in drawUnitStatus.
        for (int j = 1; j < menuCursor; j++) {
            if ((currentLayout[j] & 16384) != 0) {
                y--;
            }
        }
        y = startY + y * gap;
        // With a hint the arrow frame toggles every frame; otherwise every 8 frames.
        int flashPeriod = (hintFlag > 0 ? 0 : 3);
        drawGlyph(3, getActionBytes(state & 2047), 3, 240);
        if (MediaResources.displayMode == 9) {
            sprites[60].drawFrame(0, 120, y + (getViewHeight() >> 1), 0);
        }
        int arrowFrame = 2 + (getFrameCounter() >> flashPeriod & 1);
        sprites[60].drawFrame(arrowFrame, 120 + (getViewWidth() >> 1) + 2, y, 0);
        sprites[60].drawFrame(arrowFrame, 120 - (getViewWidth() >> 1) - 2, y, 1);
        if (bonusLevel == 0) {
            setSpriteState(4, 2);
            // Built once and cached: the last byte is appStatus + 48, a digit only for appStatus 0
            // to 9. Later changes to appStatus show only after credit is set back to null.
            if (credit == null) {
                byte[] b = getRecord(19);
                credit = new byte[b.length + 1];
                System.arraycopy(b,0, credit, 0, b.length);
                credit[credit.length - 1] = (byte)(appStatus + 48);
            }
            drawGlyphAt(4, credit, 120, creditY, 17);
        }
    }
    
    private static void drawBackground() {
        int bound =  240;
        int h =  320;
        MediaResources.graphics.setClip(0, 0, 240, 320);
        // Priority: bonus mode clears the screen, then sprite 64 if loaded, else a plain fill.
        if (bonusLevel == 1) {
            clearArea(0, 0, bound, h);
            return;
        }
        if (sprites[64] != null) {
            sprites[64].drawFrame(0, 120, 160, 0);
            return;
        }
        fillBox(0, 0, bound, h);
    }
    
    private static void drawScreen(boolean i) {
        beginDraw();
        drawBackground();        
        if (i) {
            drawUnitIcons(currentLayout[currentLayout.length - 2], currentLayout[currentLayout.length - 1], 317);
        }
        drawOverlay();
    }
    
    private static void allocUnitSlots() {
        units = new Unit[600];
    }

    private static void clearUnitSlots() {
        for (int i = 0; i < 600; i++) {
            units[i] = null;
        }
    }

    private static void updateUnitSlots() {
        for (int i = 0; i < 600; i++) {
            Unit unit;
            if ((unit = units[i]) != null) {
                unit.setDelay();
            }
        }
    }
        
    private static int addUnitSlot(Unit unit) {
        for (int index = 0; index < 600; index++) {
            if (units[index] == null) {
                units[index] = unit;
                return index;
            }
        }
        return -1;
    }
    
    static int findUnitIndexByCode(int code) {
        for (int i = 0; i < 600; i++) {
            if (units[i] != null && units[i].spriteId == code) {
                return i;
            }
        }
        return -1;
    }
    
    static final Unit getUnitSlot(int index) {
        return units[index];
    }
    
    /**
     * Keeps bulletList ordered by target. The strict > puts a new unit after existing ones with
     * the same target, so equal targets keep arrival order. target is set even when the list is
     * full and -1 is returned.
     */
    private static int addMovingUnit(Unit unit, int atTime) {
        unit.target = atTime;
        if (bulletCount == 200) {
            return -1;
        }
        int uIndex = addUnitSlot(unit);
        int k;
        for (k = bulletCount; k > 0 && bulletList[k - 1].target > atTime; k--) {
        }
        for (int i = bulletCount; i > k; i--) {
            bulletList[i] = bulletList[i - 1];
        }
        bulletList[k] = unit;
        bulletCount++;
        // Insertion shifts entries, so the draw order is reset to identity.
        for (int i = 0; i < bulletCount; i++) {
            orderTable[i] = i;
        }
        return uIndex;
    }    
    
    private static int addBuilding(Unit unit) {
        // Capped at 64 effects; -1 means nothing was added.
        if (effectCount == 64) {
            return -1;
        }
        int index = addUnitSlot(unit);
        effects[effectCount] = unit;
        effectCount++;
        return index;
    }
        
    /**
     * Order: other moving units, buildings, then player input, then effects. The player is skipped
     * in the first loop because handleInput drives it.
     */
    private static void updateAll() {
        for (int i = 0; i < bulletCount; i++) {
            Unit unit;
            if ((unit = bulletList[i]) != playerSprite && unit != null) {
                unit.tick();
            }
        }
        for (int i = 0; i < buildingCount; i++) {
            buildings[i].tick();
        }
        playerSprite.handleInput();
        for (int i = 0; i < effectCount; i++) {
            effects[i].tick();
        }
        tickEffects();
        statValues[0] += MediaResources.frameTime;
        decayHintTimer();
        Unit.updateAll();
        advanceTimer();
        Unit.cursor.stepPath();        
    }

    private static void drawAll() {
        for (int j = 0; j < bulletCount; j++) {
            orderTable[j] = j;
        }
        for (int j = 0; j < bulletCount; j++) {
            Unit unit = bulletList[j];
            // The key packs layer into bits 28 and up, the pixel row (y >> 8) into bits 14 to 27
            // and the pixel column into bits 0 to 13, so one int compare sorts by layer, then row,
            // then column. Rows and columns must stay below 16384 or they spill into the next
            // field. Example: target 6, y 0x5000, x 0x3200 gives 6<<28 + 80<<14 + 50 = 1611923506.
            sortKeys[j] = (unit.target << 28) + ((unit.y >> 8) << 14) + (unit.x >> 8);
        }
        sortByKey(0, bulletCount - 1);
        drawSelectionMarkers();
        for (int j = 0; j < buildingCount; j++) {
            if (buildings[j].target <= 2) {
                buildings[j].render();
            }
        }
        short cellRefs[];
        int cellLimit;
        cellLimit = cellCounts[0];
        cellRefs = cellBuffers[0];
        int pk = 0;
        for (int i = 0; i < bulletCount; i++) {
            int unitIndex = orderTable[i];
            Unit unit = bulletList[unitIndex];
            // interleave background cells that lie above this unit
            for (; pk < cellLimit && flagShorts[cellRefs[pk]] << 8 <= unit.y && unit.target == 6; pk++) {
                paintSprite(cellRefs[pk], 0 + cameraSprite.x >> 8, 0 + cameraSprite.y >> 8);
            }
            if (unit.hasFlag(1) && (inputLocked || unit.kind == 11 || unit.kind == 4 || unit.kind == 15 || unit.kind == 20)) {
                unit.render();
            }
        }
        // Cells lying below every unit are drawn after all units.
        for (; pk < cellLimit; pk++) {
            paintSprite(cellRefs[pk], 0 + cameraSprite.x >> 8, 0 + cameraSprite.y >> 8);
        }
        int n = cellCounts[1];
        // The second cell buffer is always painted over units and first-buffer cells.
        for (int i2 = 0; i2 < n; i2++) {
            paintSprite(cellBuffers[1][i2], 0 + cameraSprite.x >> 8, 0 + cameraSprite.y >> 8);
        }
        for (int i2 = 0; i2 < effectCount; i2++) {
            effects[i2].render();
        }
        drawRangeCircle(rangeRadius, Unit.getFocusX() + 64, Unit.getFocusY() + 32);
        Unit.applyUnitRules();
        Unit.refreshAll();
        if (inputLocked) {
            drawEffects();
        }
        playerSprite.drawStatus();
    }
    
    /**
     * Quicksort over orderTable, not bulletList: it reorders indices by sortKeys and leaves
     * bulletList in insertion order. With bulletCount 0 the call is (0, -1), which reads
     * orderTable[0] for the pivot and then returns without swapping.
     */
    private static void sortByKey(int a, int b) {
        int i = a, j = b;
        int pivot = sortKeys[orderTable[(a + b) / 2]];
        do {
            while (i < b && sortKeys[orderTable[i]] < pivot) {
                i++;
            }
            while (j > a && pivot < sortKeys[orderTable[j]]) {
                j--;
            }
            if (i <= j) {
                int tmp = orderTable[i];
                orderTable[i] = orderTable[j];
                orderTable[j] = tmp;
                i++;
                j--;
            }
        } while (i <= j);
        if (a < j) {
            sortByKey(a, j);
        }
        if (i < b) {
            sortByKey(i, b);
        }
    }
        
    private static void initResources() {
        screenX = 0;
        buyCount = 0;
        rowLevel = 0;
        neutralLevel = 0;
        cellDone = new byte[4];
        cellTimers = new int[4];
        for (int i = 0; i < 4; i++) {
            // A cell starts unlocked when its LAYOUT_ORDER entry is below difficulty.
            if (LAYOUT_ORDER[i] < difficulty) {
                cellDone[i] = 1;
            } else {
                cellDone[i] = 0;
            }
        }
    }

    private static void releaseResources() {
        cellDone = null;
        cellTimers = null;
    }

    /**
     * Hysteresis: above 10 is tier 2 and below 2 is tier 0. From 0 the tier rises to 1 only above
     * 5, and from 2 it falls to 1 only below 7. Tier 1 holds for levels 2 to 10, so level 8 keeps
     * tier 2 and level 6 keeps tier 1.
     */
    private static void updateTierState() {
        int level;
        if ((level = stats[2]) > 10) {
            bonus2 = 2;
            return;
        }
        if (level < 2) {
            bonus2 = 0;
            return;
        }
        switch (bonus2) {
            case 0:
                if (level > 5) {
                    bonus2 = 1;
                    return;
                }
                return;
            case 2:
                if (level < 7) {
                    bonus2 = 1;
                    return;
                }
                return;
            default:
            return;
        }
    }

    private static void updateStatusFlags() {
        if (animTimer != stats[2]) {
            animTimer = stats[2];
            updateTierState();
            dirtyFlags |= 64;
        }
        for (int i = 0; i < 4; i++) {
            if (cellTimers[i] > 0) {
                cellTimers[i]--;
                // Any cell on cooldown marks all four slots dirty each tick, forcing the full
                // panel redraw.
                dirtyFlags |= 960;
            }
        }
    }
    
    static void incrementNeutralLevel() {
        neutralLevel++;
        dirtyFlags |= 256;
    }

    static void decrementNeutralLevel() {
        neutralLevel--;
        dirtyFlags |= 256;
    }

    static void incrementUpgradeCount() {
        buyCount++;
        dirtyFlags |= 128;
    }

    private static void decrementUpgradeCount() {
        buyCount--;
        dirtyFlags |= 128;
    }
    
    private static int sumActiveCounts() {
        int total = 0;
        for (int i = 0; i < 23; i++) {
            if (Unit.isTypeActive(i, false)) {
                total += Unit.spawnCounts[i];
            }
        }
        return total;
    }
    
    private static void drawDivider() {
        fillBox(0, 275, 240, 43);
        MediaResources.graphics.setColor(16711400);
        MediaResources.drawLine(0, 273, 240, 273);
        MediaResources.drawLine(0, 319, 240, 319);
        MediaResources.graphics.setColor(4264195);
        MediaResources.drawLine(0, 274, 240, 274);
        MediaResources.drawLine(0, 318, 240, 318);
    }
    
    private static void drawUnitSlot(int i, int x, int y, int slotHeight, boolean showCount, int k) {
        // Skips the per-slot clear when all four bits are set, since drawDivider has just filled
        // the panel.
        if ((dirtyFlags & 960) != 960) {
            fillBox(x - 21, 275, 43, 43);
        }
        if (showCount) {
            sprites[60].drawFrame(14, x + 21 + (slotHeight >> 1), y, 0);
        }
        // A locked cell draws only the dim frame, without an icon.
        if (cellDone[k] == 0) {
            drawBeveledRect(-8494784, -9026555, x, y, 36);
            return;
        }
        drawBeveledRect(-80366, -9026555, x, y, 36);
        sprites[65].drawFrame(i, x, y, 0);

    }

    private static void drawCostLabel(int value, int needed, int x, int y, int k) {
        if (cellDone[k] == 0) {
            return;
        }
        // Locked or cooling cells show no label. A negative needed omits the "/needed" part.
        if (cellTimers[k] > 0) {
            return;
        }
        writeBytesFromStart((byte[]) null);
        appendInt(value);
        if (needed >= 0) {
            appendChar('/');
            appendInt(needed);
        }
        setSpriteState(4, 2);
        drawTextAt(4, spriteDataA, x, y, 33, -1, -1);
        
    }

    private static void drawLevelLabel(int x, int y, int k) {
        if (cellDone[k] == 0) {
            return;
        }
        if (cellTimers[k] > 0) {
            return;
        }
        writeBytesFromStart((byte[]) null);
        appendInt(stats[2]);
        setSpriteState(4, 2);
        drawTextAt(4, spriteDataA, x, y, 33, -1, -1);
    }

    private static void drawHud() {
        MediaResources.graphics.setClip(0, 0, 240, 320);
        if ((dirtyFlags & 960) != 0) {
            drawPanelRows();
        }
        if (MediaResources.displayMode != 9 && cameraMode == 0) {
            int rightX = 239 - sprites[60].frameWidth(11) - 1;
            int leftX = 1 + sprites[60].frameWidth(13) + 1;
            sprites[60].drawFrame(11, rightX, 273, 0);
            boolean showLeft = true;
            // While isStateActive, the left icon blinks, hidden 4 frames out of every 8.
            if (isStateActive() && (getFrameCounter() >> 2 & 1) != 0) {
                showLeft = false;
            }
            if (showLeft) {
                sprites[60].drawFrame(13, leftX, 273, 0);
            }
        }
        animStep = 240;
        drawPendingLabels();
        processSelectedUnit();
        drawHistory();
        setSpriteState(4, 2);
        if (credit2 == null) {
            byte[] b = getRecord(18);
            // Four spare bytes for m:ss, rewritten every frame.
            credit2 = new byte[b.length + 4];
            System.arraycopy(b,0, credit2, 0, b.length);
        }
        // remaining time as m:ss
        int placeM = (TIMEOUT_MS + 500) / 1000 / 60;
        int placeS = (TIMEOUT_MS + 500) / 1000 % 60;
        credit2[credit2.length - 4] = (byte)(48 + placeM);
        credit2[credit2.length - 3] = (byte)(':');
        credit2[credit2.length - 2] = (byte)(48 + placeS / 10 % 10);
        credit2[credit2.length - 1] = (byte)(48 + placeS % 10);
        drawGlyphAt(4, credit2, 120, 272, 33);
    }

    private static void drawPanelRows() {
        // Only a full redraw clears the whole panel; otherwise each dirty slot clears its own box
        // in drawUnitSlot.
        if ((dirtyFlags & 960) == 960) {
            drawDivider();
        }
        int i = 0;
        int i2 = sprites[60].frameWidth(14);
        // Slot pitch is 43 plus the wider of 22 and frame 14. With 22 the slot centres are at 21,
        // 86, 151 and 216.
        int slotHeight = 22 > i2 ? 22 : i2;
        int x = 21;
        int y = 296;
        if ((dirtyFlags & 64) != 0) {
            drawUnitSlot(26, x, y, slotHeight, true, 0);
            drawLevelLabel(x, 315, 0);
        }
        int x2 = x + (43 + slotHeight);
        if ((dirtyFlags & 128) != 0) {
            drawUnitSlot(46, x2, y, slotHeight, true, 1);
            drawCostLabel(buyCount, screenX, x2, 315, 1);
        }
        int x3 = x2 + (43 + slotHeight);
        if ((dirtyFlags & 256) != 0) {
            drawUnitSlot(47, x3, y, slotHeight, true, 2);
            drawCostLabel(neutralLevel, rowLevel, x3, 315, 2);
        }
        int x4 = x3 + (43 + slotHeight);
        if ((dirtyFlags & 512) != 0) {
            drawUnitSlot(15, x4, y, slotHeight, false, 3);
            drawCostLabel(sumActiveCounts(), -1, x4, 315, 3);
        }
        // -961 clears exactly the four slot bits (64, 128, 256, 512 = 960) and keeps any others.
        dirtyFlags &= -961;
    }
        
    private static void fillPlayerUnits() {
        // Stops at 148 so addNeutralUnits can fill the last two of the 150 list slots. Ids run
        // from 2000 + position.
        for (int j = hudPosition; j < 148; j++) {
            int side = MediaResources.randomInt(0, 1);
            Unit s; 
            addToUnitList(s = new Unit(29, new int[]{side}, Unit.defaultMaps[side * 3 + 0], -1, -1, 2000 + j));
            addMovingUnit(s, 6);
        }
    }

    private static void addNeutralUnits() {
        for (int i = 148; i < 150; i++) {
            Unit s = new Unit(30, new int[]{0}, 29, -1, -1, 2000 + i);
            Unit e = new Unit(31, null, 66, -1, -1, 6000 + i);
            addToUnitList(s);
            addMovingUnit(s, 6);
            addMovingUnit(e, 6);
        }
        introDone = 1;
    }
    private static void clearUnitList() {
       if (itemSlots != null) {
           for (int i = 0; i < itemSlots.length; i++) {
               itemSlots[i] = null;
           }
       }
       itemSlots = null;
       hudPosition = 0;
    }
    
    private static void allocUnitList() {
        itemSlots = new Unit[150];
        hudPosition = 0;
    }
    
    /**
     * When the list holds 150 units the unit is dropped silently. index records the unit's list
     * position.
     */
    private static void addToUnitList(Unit unit) {
        if (hudPosition == 150) {
            return;
        }
        itemSlots[hudPosition] = unit;
        unit.index = hudPosition;
        hudPosition++;
    }
    
    static int findBuildingIndex(int kind, int subtype) {
        for (int i = 0; i < hudPosition; i++) {
            // subtype -1 matches any subtype; only entries whose stats[0] is 0 qualify.
            if (itemSlots[i].kind == kind && itemSlots[i].stats[0] == 0 && (subtype == -1 || itemSlots[i].stats[1] == subtype)) {
                return i;
            }
        }
        return -1;
    }

    static int findMarkerIndexByCode(int code) {
        // Code 0 never matches.
        if (code == 0) {
            return -1;
        }
        for (int i = 0; i < hudPosition; i++) {
            if (itemSlots[i].spriteId == code) {
                return i;
            }
        }
        return -1;
    }
    
    private static void resetGame() {
        resetState();
        soundEnabled = false;
        currentLevel2 = getSoundId(playerLevel);
    }
    
    private static void allocStatArrays() {
        stats = new short[26];
        bitmapData = new byte[26];
        keyBufferB = new byte[13];
    }
    
    /**
     * values needs at least 13 entries; stats 13 to 25 are zeroed.
     */
    static void loadStats(int[] values) {
        for (int i = 0; i < 13; i++) {
            stats[i] = (short) values[i];
            keyBufferB[i] = 0;
        }
        for (int i = 0; i < 13; i++) {
            stats[13 + i] = 0;
        }
    }

    private static void resetStatSeen() {
        for (int i = 0; i < 13; i++) {
            bitmapData[i] = 1;
        }
    }

    static void markTypeSeen(int type) {
        short[] defData;
        // A stat index of 100 marks a type with no seen-flag to set.
        if ((defData = Unit.unitTypes[type])[15] == 100) {
            return;
        }
        bitmapData[defData[15]] = 1;
    }
    
    private static boolean canAfford(int defIdx) {
        // Each type has two cost parts, each checked against the stat it draws from.
        for (int i = 0; i < 2; i++) {
            if (Unit.getCost(defIdx, i) > stats[Unit.getCostResource(defIdx, i)]) {
                return false;
            }
        }
        return true;
    }
    
    private static void allocMarkers() {
        markerIds = new int[40];
        hpBase = 0;
    }

    private static void clearMarkers() {
        markerIds = null;
        hpBase = 0;
    }

    private static void addMarker(int kind, int id, int col, int row, int owner, int cost, int state, int health, int auxIndex) {
        // Marker stats layout: state, owner, cost, health, auxIndex, col, row; the getters below
        // read these positions.
        int slot = addUnitSlot(new Unit(kind, new int[] {state, owner, cost, health, auxIndex, col, row}, -1, 0, 0, id));
        markerIds[hpBase++] = slot;
        addSprite(slot);
    }
    
    static int findNearestMarker(int col, int row, int orderId, int fromOrder, int fromStrength) {
        int bestIdx = -1;
        int bestDistance = 0;
        for (int t = 0; t < hpBase; t++) {
            Unit marker;
            // Player and neutral markers are never chosen.
            if ((marker = getUnitSlot(markerIds[t])).stats[1] != orderId || isMarkerPlayer(t) || isMarkerNeutral(t)) {
                continue;
            }
            int targetCol = marker.stats[5];
            int targetRow = marker.stats[6];
            // The box filter applies only when both limits are non-negative.
            if (fromOrder >= 0 && fromStrength >= 0 && !isWithinBox(col, row, targetCol, targetRow, fromOrder, fromStrength)) {
                continue;
            }
            if (bestIdx == -1) {
                bestIdx = t;
                bestDistance = MediaResources.isqrt((long) (col - targetCol) * (col - targetCol) + (long) (row - targetRow) * (row - targetRow));
            } else {
                int distance;
                // The squared distance is computed in long so large coordinate gaps do not
                // overflow int. On a tie the earlier marker wins.
                if ((distance = MediaResources.isqrt((long) (col - targetCol) * (col - targetCol) + (long) (row - targetRow) * (row - targetRow))) < bestDistance) {
                    bestIdx = t;
                    bestDistance = distance;
                }
            }
        }
        return bestIdx;
    }
    
    static void checkMarkerHits(int x, int y, int row, int col) {
        for (int i = 0; i < hpBase; i++) {
            Unit marker;
            // Only markers with an aux index and in state 2 can be hit. The last two arguments are
            // passed as isWithinBox's box sizes.
            if ((marker = getUnitSlot(markerIds[i])).stats[4] == -1 || marker.stats[0] != 2) {
                continue;
            }
            if (!isWithinBox(x, y, marker.stats[5], marker.stats[6], row, col)) {
                continue;
            }
            marker.setAction(0);
            dispatchToObjects(auxTableA[marker.stats[4]], 13, -1, -1);
            marker.sendEvent(13, -1, -1);
            hudBytes[marker.stats[4]] |= 1;
            incrementUpgradeCount();
        }
    }
    
    static final int getMarkerX(int index) { return getUnitSlot(markerIds[index]).stats[5]; }
    static final int getMarkerY(int index) { return getUnitSlot(markerIds[index]).stats[6]; }
    static final int getMarkerHealth(int index) { return getUnitSlot(markerIds[index]).stats[3]; }
    
    /**
     * Health -1 ignores damage and returns the full amount. Otherwise the damage is clamped so
     * health stops at 0, and the amount actually applied is returned. Example: health 5 and amount
     * 8 applies 5 and returns 5.
     */
    static int damageMarker(int index, int amount) {
        Unit marker;
        if ((marker = getUnitSlot(markerIds[index])).stats[3] == -1) {
            return amount;
        }
        if (marker.stats[3] - amount <= 0) {
            amount = marker.stats[3];
        }
        marker.stats[3] -= amount;
        if (marker.stats[3] == 0) {
            pushHistory(6, 155, marker.x, marker.y, -1);
            marker.setAction(3);
            dispatchToObjects(auxTableA[marker.stats[4]], 14, -1, -1);
            marker.sendEvent(14, -1, -1);
            hudBytes[marker.stats[4]] &= -2;
            decrementUpgradeCount();
            screenX--;
            Unit.dirty = true;
        }
        return amount;
    }
    
    static final void activateMarker(int index) { getUnitSlot(markerIds[index]).setAction(0); }
    static final void deactivateMarker(int index) { getUnitSlot(markerIds[index]).setAction(1); }

    static boolean isMarkerPlayer(int markerIdx) {
        if (getUnitSlot(markerIds[markerIdx]).stats[0] == 1) {
            return true;
        }
        return false;
    }

    static boolean isMarkerNeutral(int markerIdx) {
        if (getUnitSlot(markerIds[markerIdx]).stats[0] == 3) {
            return true;
        }
        return false;
    }
    
    static final int getMarkerCost(int index) { return getUnitSlot(markerIds[index]).stats[2]; }

    static final int findMarkerByCode(int code) {
        for (int i = 0; i < hpBase; i++) {
            Unit marker;
            if ((marker = getUnitSlot(markerIds[i])).spriteId == code) {
                return i;
            }
        }
        return -1;
    }
    
    private static void advanceTimer() {
        gameTime += 768;
        // Keeps gameTime in [0, 6553), advancing 768 per update.
        while (gameTime >= 6553) {
            gameTime -= 6553;
        }
    }
    
    private static void drawOrbits(int x, int y, int kind, boolean stir) {
        // Five sprites sit 6553 apart on an ellipse 20 wide and 10 high, assuming sine and cosine
        // return 8-bit fixed point. stir rotates them with gameTime.
        int angle = (stir ? gameTime : 0) + (kind != 0 ? 0 : 32765);
        for (int k = 0; k < 5; k++) {
            int ox = (MediaResources.cosine(angle >> 8) * 20) >> 8;
            int oy = (MediaResources.sine(angle >> 8) * 10) >> 8;
            sprites[60].drawFrame(16, x + ox, y + oy, 0);
            angle += 6553;
        }
    }
        
}
