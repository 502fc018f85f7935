package SETT;

import javax.microedition.lcdui.Graphics;

public final class ScreenCanvas extends GameCanvas
{
	static byte[] spriteData;
	static int fontOffset;
static final int[] levelKeysA = {58,
58,
58,
58,
58,
58,
58,
58,
58,
58,
58,
58,
-1,
-1};
static final int[] levelKeysB = {59,
59,
59,
59,
59,
59,
59,
59,
59,
59,
59,
59,
59,
59,
59,
59,
59,
59,
59,
59,
59,
59};
static int dirtyFlags;
    static int cursorY2;
    static Sprite[] sprites;
static int bufferWidth;
static int bufferHeight;
	static int cursorY3;
    static int bestNodeIndex;
    static int[] nodeX;
    static int[] nodeY;
    static int[] nodeCost;
    static int[] nodeParent;
	static int cursorY4;
	static int cursorX3;
static int alphaLevel;
    static Graphics graphics;
static int frameIndex;
static byte[] tileMap;
	static int animFrame;
	static int cursorRow;
static byte[] entryFlags;
    static int[] counters;
static int activeCount;
static int activeStart;
    static int cursorX4;
    static Actor cursorSprite;
static int[] effectQueue;
	static int animTick2;
static int colCount;
static int cursorX;
static int[] paletteBuffer;
static short[] costTable;
static int idleTimer;
static int minWidth;
static int itemCount;
static int itemsPerRow;
static int healthBar;
static int coinCount;
static int cellCount;
static int maxScroll;
static int rowHeight;
static int rowCount;
static int cameraMode;
	static int frameCounter;
    static int difficulty = 12;
    static int lastLevel = 12;
    static Actor playerSprite;
static Actor cameraSprite;
static int fillColor=0;
static int timeoutFrames=-1;

static boolean soundOn;
static boolean drawingEnabled;
static int lastTouchX=0;
static int lastTouchY=0;
static int anchorCol=0;
static int anchorRow=0;
static int viewCol=0;
static int viewRow=0;
static boolean incrementNeutralLevel=false;
    static int activeSpriteIndex;
static int lastSelection=-1;
static int enemyCount;
    static int buildingCount;
static byte[] lockedTiles;
static byte[] levelBytes;
static byte[] loadBuffer;
static short[] gridCosts;
static short[] flagShorts;
static short[] auxTableA;
	static byte[] hudBytes;
static Actor[] buildings;
static int gridCols;
    static int gridRows;
static int[] cellCounts;
static short[][] cellBuffers;
    static int cachedCellX;
    static int cachedCellY;
    public static int playerLevel=2;
	static int cursorFrame;
static byte[] icons;
    static byte[] letters;
    static byte[] bankData;
static int mapColumns;
static int mapHeight;
static int cameraZ;
static boolean inputLocked;
	static int[] actionX;
    static int[] actionY;
	static int[] actionType;
    static int actionCount;
static int actionIndex;
    static boolean confirmPending;
    static boolean dirtyList;
    static boolean blinkOn;
static long blinkTimestamp;
static boolean alertFlag;
    static boolean canAdvance;
    static boolean flagOne;
static Actor[] bulletList;
	static int bulletCount;
static byte[] cellDone;
static int[] cellTimers;
static short[] stats;
static byte[] bitmapData;
static int lastSaveSlot;
static boolean soundEnabled;
static boolean loadPending;
static int borderX;

private static boolean checkUnitsReady()
    {
        updateAll();

        boolean allDone = true;

        // Uses &= rather than && so every entry is stepped each frame, even after one reports it
        // is not done.
        for (int i = 0; i < activeCount; i++)
            allDone &= stepEntry(activeStart + i);

        for (int i = 0; i < bulletCount; i++)
            bulletList[i].updateBounds();

        return allDone;
    }

    private static void processFlaggedUnits()
    {
        for (int i = 0; i < cursorRow; i++)
        {
            // Bit 4 marks an entry to step. When its step finishes, bit 2 decides whether it is
            // activated or released.
            if ((entryFlags[i] & 4) != 0 && stepEntry(i))
            {
                if ((entryFlags[i] & 2) != 0)
                    activateEntry(i, true);
                else
                    releaseEntry(i);
            }
        }
    }

    private static void runStateOne()
    {
        // Units are only stepped once the queued text is finished, and the scene ends only when
        // every unit reports done.
        if (stepPath())
            return;

        if (checkUnitsReady())
            endScene();
    }

    private static void drawHud2()
    {
        // With no text block showing, the map is redrawn every frame. Otherwise it is redrawn only
        // when bit 1 of dirtyFlags is set.
        if (minWidth != -1)
        {
            if ((dirtyFlags & 1) != 0)
            {
                updateView();
                drawAll();
            }
            dirtyFlags &= ~1;
            drawPathBar();
        }
        else
        {
            updateView();
            drawAll();
        }

        // Paints the 30-pixel top band and the 47-pixel band from 273 to 320, then limits later
        // drawing to the area above 273.
        GameCanvas.canvasGraphics.setClip(0, 0, 240, 320);
        GameCanvas.canvasGraphics.setColor(fillColor);
        GameCanvas.canvasGraphics.fillRect(0, 0, 240, 30);
        GameCanvas.canvasGraphics.fillRect(0, 273, 240, 47);
        GameCanvas.canvasGraphics.setClip(0, 0, 240, 273);
    }

    private static void enterMapState()
    {
        updateAll();
        setFollowTarget(cursorSprite);
        Actor.resetCursor();
        // 30720 and 34816 are 120 and 136 pixels in 8-bit fixed point. These are half the 240
        // width and about half the 273-pixel view height.
        setPlayerPosition((-cameraSprite.x + 30720), (-cameraSprite.y + 34816));
        Actor.pendingClear = true;
        setState(0);
        dirtyFlags = -1;
    }

    private static void refreshView()
    {
        updateView();
        drawAll();
    }

    // Five ints per queued effect: x, y, frames left, icon, value
    private static void initEffects()
    {
        effectQueue = new int[75];
        animTick2 = 0;
    }

    private static void releaseEffects()
    {
        effectQueue = null;
        animTick2 = 0;
    }

    static final void addEffect(int x, int y, int frames, int icon, int value)
    {
        // The queue holds 15 entries of 5 ints (75). Effects added while it is full are dropped.
        if (animTick2 == 15)
            return;

        int[] queue = effectQueue;
        int base = animTick2 * 5;
        queue[base + 0] = x;
        queue[base + 1] = y;
        queue[base + 2] = frames;
        queue[base + 3] = icon;
        queue[base + 4] = value;
        animTick2++;
    }

    /**
     * Walks backwards so that compacting the queue with arraycopy never skips an entry that has
     * not been ticked yet.
     */
    private static void tickEffects()
    {
        int[] queue = effectQueue;

        for (int i = animTick2 - 1; i >= 0; i--)
        {
            int base = i * 5;
            queue[base + 2]--;

            if (queue[base + 2] < 0)
            {
                // Shifts the later entries down one slot. The last entry needs no copy.
                if ((animTick2 - 1) > i)
                    System.arraycopy(queue, base + 5, queue, base, (animTick2 - 1 - i) * 5);

                animTick2--;
            }
        }
    }

    private static void drawEffects()
    {
        int[] queue = effectQueue;

        for (int k = 0, base = 0; k < animTick2; k++)
        {
            // Rise in pixels is (20 - frames) * 2.5. An effect added with 20 frames starts at 0
            // and reaches 50 at frames 0.
            int lift = ((20 - queue[base + 2]) * 640) >> 8;
            drawFloatingText(queue[base + 0], queue[base + 1], queue[base + 3], queue[base + 4], lift);
            base += 5;
        }
    }

    private static void drawFloatingText(int x, int y, int icon, int value, int lift)
    {
        // Positions are fixed point with 8 fractional bits, offset by the camera.
        int px = (x + cameraSprite.x >> 8) + 0;
        int py = (y + cameraSprite.y >> 8) + 0 - lift - 30;

        writeBytesFromStart(null);

        // Only positive values get an explicit '+'.
        if (value > 0)
            appendChar('+');

        appendInt(value);
        appendChar(' ');

        setSpriteState(3, 0);
        drawText(3, spriteData, px, py, 10);
        drawIconAt(icon, px + (sprites[24 + 41].getCharWidth(24 + icon) >> 1), py, false);
    }

    private static void startIntro()
    {
        setState(4);
        blinkTimestamp = GameCanvas.nowMillis();
        blinkOn = false;
        playSound(1, 5, 1);
        colCount = 3000;
    }

    private static void runIntroTick()
    {
        dirtyFlags |= 992;

        // Keys are ignored for the first 3000 ms. After that the prompt toggles every 700 ms.
        if (colCount > 0)
        {
            colCount -= GameCanvas.frameTime;
            return;
        }

        if (GameCanvas.isKeyDown(5))
            setScreen(3);

        if (GameCanvas.nowMillis() - blinkTimestamp > 700L)
        {
            blinkOn = !blinkOn;
            blinkTimestamp = GameCanvas.nowMillis();
        }
    }

    private static void drawTitle()
    {
        fillRect(0, 0, 240, 320, 14207152, 120);
        setSpriteState(5, 0);
        drawText(5, getRecord(81), 120, 136, 3);

        if (blinkOn)
        {
            setSpriteState(3, 0);
            drawText(3, getRecord(9), 120, 243, 3);
        }
    }

    private static void initSprites()
    {
        paletteBuffer = new int[60];
        cursorX = 0;
    }

    private static void releaseSprites()
    {
        paletteBuffer = null;
        cursorX = 0;
    }

    private static void addSprite(int index)
    {
        paletteBuffer[cursorX++] = index;
    }

    static Actor getSprite(int index)
    {
        if (index >= 0 && index < 600)
            return getUnitSlot(paletteBuffer[index]);

        return null;
    }

    static int findNearestSprite(int exclude, boolean allowAny)
    {
        int best = -1;
        int bestDist = 1000000000;

        for (int index = 0; index < cursorX; index++)
        {
            Actor sprite = getSprite(index);

            // Sprites with bit 23 set are never candidates.
            if ((sprite.flags & 8388608) != 0)
                continue;

            boolean special = sprite.kind == 20;

            // A kind-20 sprite at the excluded index is always skipped. Others at that index are
            // skipped only when allowAny is false.
            if ((special || !allowAny) && index == exclude)
                continue;

            int maxX;
            int maxY;

            // The box passed to isNear is 48 by 24 pixels for ordinary sprites and 16 by 16 for
            // kind 20, in 8-bit fixed point.
            if (!special)
            {
                maxX = 12288;
                maxY = 6144;
            }
            else
            {
                maxX = 4096;
                maxY = 4096;
            }

            int dist;

            if (isNear(playerSprite, sprite, maxX, maxY) &&
                (dist = GameCanvas.isqrt((long)(playerSprite.x - sprite.x) * (playerSprite.x - sprite.x) +
                                         (long)(playerSprite.y - sprite.y) * (playerSprite.y - sprite.y))) < bestDist)
            {
                bestDist = dist;
                best = index;
            }
        }

        if (best != -1)
        {
            GameCanvas.clearTarget();
            return best;
        }

        return -1;
    }

    private static void initPath()
    {
        costTable = new short[20];
        idleTimer = 0;
        // minWidth of -1 means no block is loaded.
        minWidth = -1;
    }

    private static void releasePath()
    {
        costTable = null;
        idleTimer = 0;
        minWidth = -1;
    }

    private static void startPathStep(int index, int repeats)
    {
        // The first block slides in from x = 240. Later blocks appear in place because rowCount
        // starts at 0.
        if (minWidth == -1)
            rowCount = 240;
        else
            rowCount = 0;

        minWidth = costTable[index];
        itemCount = repeats;
        healthBar = 0;
        loadPathTile();
        dirtyFlags = -1;
    }

    private static void advancePath()
    {
        frameCounter++;

        if (rowCount != 0)
            return;

        if (GameCanvas.isKeyDown(5) || GameCanvas.isKeyDown(18))
        {
            int step = clampStep(coinCount, cellCount, maxScroll);

            // Scrolls while lines remain. Otherwise it moves to the next of itemCount blocks, and
            // after the last it returns to state 0.
            if (coinCount + step < maxScroll)
            {
                coinCount += step;
            }
            else
            {
                healthBar++;

                if (healthBar >= itemCount)
                {
                    setState(0);
                    dirtyFlags = -1;
                    finishStep();
                    return;
                }

                loadPathTile();
            }

            dirtyFlags = 6;
        }
    }

    /**
     * Returns true while queued entries remain to be shown. When advancePath leaves state 1,
     * playback moves on to the next entry or the queue is cleared.
     */
    private static boolean stepPath()
    {
        if (itemsPerRow < idleTimer)
        {
            if (minWidth == -1)
                startPathStep(itemsPerRow, 1);

            advancePath();

            if (cameraMode != 1)
            {
                setState(1);
                itemsPerRow++;

                if (itemsPerRow < idleTimer)
                    startPathStep(itemsPerRow, 1);
                else
                    clearPath();
            }

            return true;
        }

        clearPath();
        return false;
    }

    private static void loadPathTile()
    {
        byte[] data = getDataBlock(minWidth + healthBar);
        coinCount = 0;
        rowHeight = sprites[4].ascent + sprites[4].getDescent();
        // Number of lines that fit in 53 pixels. For example, rowHeight 13 gives 4, capped below
        // at the block's actual line count.
        cellCount = 53 / rowHeight;
        drawStrip(4, data, 20, 228);
        maxScroll = Sprite.frameCount;
        cellCount = cellCount < maxScroll ? cellCount : maxScroll;
    }

    /**
     * Returns how many lines to show from pos. It avoids leaving exactly one line for the next
     * page. For example, with total 10 and step 4: pos 5 gives 3, pos 8 gives 2, and total 3 gives
     * 3.
     */
    private static int clampStep(int pos, int step, int total)
    {
        if (total <= step)
            return total;

        if (pos + step == total - 1)
            return step - 1;

        if (total - pos < step)
            return total - pos;

        return step;
    }

    private static void appendPath(int value)
    {
        // costTable has 20 slots, so at most 20 entries may be appended between clears. Each
        // append restarts playback from the first entry.
        costTable[idleTimer] = (short)value;
        idleTimer++;
        itemsPerRow = 0;
    }

    private static void clearPath()
    {
        minWidth = -1;
        idleTimer = 0;
    }

    private static void drawPathBar()
    {
        if ((dirtyFlags & 2) != 0)
        {
            dirtyFlags &= ~2;
            clearArea(rowCount - 10, 178, 260, 94);

            if (rowCount == 0)
            {
                setSpriteState(4, 0);
                drawText(4, getRecord(12), rowCount + 6 + 114, 263, 33);
            }

            int step = clampStep(coinCount, cellCount, maxScroll);
            setSpriteState(4, 0);
            // Lines coinCount through coinCount + step - 1 are drawn, with the text shifted up by
            // the lines already scrolled past.
            drawStripPart(4, getDataBlock(minWidth + healthBar), rowCount + 6, 196 - coinCount * rowHeight, 20, 228, coinCount, coinCount + step - 1);
            GameCanvas.canvasGraphics.setClip(0, 0, 240, 320);
        }

        // Keeps the bar redrawn while it is still sliding.
        if (rowCount != 0)
            dirtyFlags |= 3;

        // The slide offset halves each frame: 240, 120, 60, 30, 15, 7, 3, 1, 0. Input waits in
        // advancePath until it reaches 0.
        rowCount /= 2;
    }

    static void handleAction(int action, int slot, int value, int extra)
    {
        int scriptIndex;

        switch (action)
        {
            case 0:
                // The stat is clamped so it never drops below 0.
                stats[slot] = (short)(0 > stats[slot] + value ? 0 : stats[slot] + value);
                bitmapData[slot] = 1;

                if (slot < 13)
                {
                    // History type 4 records a gain and type 5 a loss. Both store the amount as a
                    // positive number.
                    if (value >= 0)
                        pushHistory(4, 139 + slot, Actor.player.x, Actor.player.y, value);
                    else
                        pushHistory(5, 139 + slot, Actor.player.x, Actor.player.y, -value);
                }

                if (drawingEnabled)
                    addEffect(playerSprite.x, playerSprite.y, 20, slot, value);
                break;
            case 1:
                if ((scriptIndex = findScriptIndex(slot)) != -1)
                    setPendingEvent(scriptIndex, value);
                break;
            case 2:
                appendPath(slot);
                break;
            case 3:
                frameIndex = slot;

                if (soundEnabled)
                    GameCanvas.vibrate(500);
                break;
            case 4:
                borderX = findUnitIndexByCode(slot);
                break;
            case 23:
                canAdvance = slot != -1;
                alertFlag = true;
                dirtyFlags = -1;
                cursorY2 = -1;
                startIntro();
                break;
            case 24:
                reset();
                break;
            case 25:
                handleCommand2(9);
                startLevel(43, 0);
                playSound(1, 1, 1);
                break;
            case 30:
                inputLocked = false;
                break;
            case 31:
                inputLocked = true;
                break;
            case 36:
                Actor.drawUnitAt(slot, 15);
                break;
            case 37:
                Actor.drawUnitAt(slot, 0);
                break;
            case 45:
                Actor.drawSprite(slot);
                break;
            case 54:
                if (cellDone[slot] == 0)
                {
                    cellDone[slot] = 1;
                    cellTimers[slot] = 14;
                }
                break;
            case 105:
                insertItem(slot, value, extra);
                break;
            default:
                dispatchToObjects(slot, action, value, extra);
                break;
        }
    }

    static void dispatchToObjects(int targetId, int command, int arg1, int arg2)
    {
        int unitIndex;

        // Lookup order is units, then buildings, each stopping at the first match. Only commands
        // 13, 14 and 48 reach the table below, where every matching entry is changed.
        if ((unitIndex = findUnitIndexByCode(targetId)) >= 0)
        {
            getUnitSlot(unitIndex).applyCommand(command, arg1, arg2);
            return;
        }

        for (int j = 0; j < buildingCount; j++)
        {
            if (buildings[j].spriteId == targetId)
            {
                buildings[j].applyCommand(command, arg1, arg2);
                return;
            }
        }

        if (command == 13 || command == 14 || command == 48)
        {
            for (int j = 0; j < enemyCount; j++)
            {
                if (auxTableA[j] == targetId)
                {
                    switch (command)
                    {
                        case 13:
                            hudBytes[j] &= ~2;
                            break;
                        case 14:
                            hudBytes[j] |= 2;
                            break;
                        case 48:
                            lockedTiles[j] = (byte)arg1;
                            levelBytes[j] = (byte)arg2;
                            break;
                    }

                    // An entry with loadBuffer value 2 forces a full redraw on the next frame.
                    if (loadBuffer[j] == 2)
                        cursorY2 = -1;
                }
            }
        }
    }

    private static void setState(int state)
    {
        cameraMode = state;
    }

    private static boolean isMapPlayable()
    {
        if (GameCanvas.gameState != 8)
            return false;

        if (cameraMode == 1 || cameraMode == 2 || cameraMode == 4)
            return false;

        return true;
    }

    private static void updateInput()
    {
        if (GameCanvas.inputReady)
        {
            if (isMapPlayable())
                handleCommand2(9);
            else if (cameraMode == 4)
            {
                if (loadPending)
                    playSound(1, 5, 1);
            }
            else
                playSound(1, getLeftSoftKey(), getRightSoftKey());
        }

        soundOn = false;
        drawingEnabled = false;

        // timeoutFrames counts down to 0, which fires command 9 once. At -1 it stays idle.
        if (timeoutFrames >= 0)
            timeoutFrames--;

        if ((GameCanvas.isKeyDown(19) || timeoutFrames == 0) && handleCommand2(9))
            return;

        if (GameCanvas.isKeyDown(18) && cameraMode == 0)
        {
            updateState2();
            return;
        }

        if (GameCanvas.isKeyDown(6) && handleCommand2(13))
            return;

        if (GameCanvas.isKeyDown(17) && handleCommand2(10))
            return;

        if (GameCanvas.isKeyDown(16) && actionCount > 0)
        {
            // History entries of type 1 are cycled through but do not move the view.
            actionIndex = nextHistoryIndex(actionIndex);

            switch (actionType[actionIndex])
            {
                case 1:
                    break;
                default:
                    setPlayerPosition(actionX[actionIndex], actionY[actionIndex]);
                    break;
            }
        }

        if (cameraMode == 0 && GameCanvas.isKeyDown(5))
        {
            int action;

            if ((action = Actor.takePendingAction()) >= 0)
            {
                handleCommand2(action);
                return;
            }
            else if (Actor.pendingSelect == -1)
                soundOn = true;

        }

        switch (cameraMode)
        {
            case 0:
                updateTimer();
                updateStatusFlags();
                updateAll();
                processFlaggedUnits();

                if (confirmPending)
                    handleCommand2(13);
                else if (dirtyList && activeSpriteIndex > 2)
                    handleCommand2(15);
                else if (cursorX4 != -1)
                    beginScene(cursorX4);

                break;
            case 1:
                runStateOne();
                break;
            case 2:
                enterMapState();
                break;
            case 4:
                runIntroTick();
                break;
        }

        if (soundOn)
            Actor.focusOn(playerSprite.x, playerSprite.y);

        updateCamera();
    }

    private static void renderFrame()
    {
        Sprite.drawCount = 0;

        // A nonzero cursorY2 forces every dirty bit on and a full tile rebuild in scrollViewTo. It
        // is cleared once the frame is drawn.
        if (cursorY2 != 0)
            dirtyFlags = -1;

        if (cursorY2 != 0)
            incrementNeutralLevel = true;

        switch (cameraMode)
        {
            case 0:
                updateView();
                drawAll();
                drawHud();
                break;
            case 1:
                drawHud2();
                break;
            case 2:
                refreshView();
                drawHud();
                break;
            case 4:
                updateView();
                drawAll();
                drawHud();
                drawTitle();
                break;
        }

        cursorY2 = 0;
    }

    /**
     * Keeps a 9 by 19 ring of 32 by 16 pixel tiles (288 by 304 pixels) in step with the view.
     * anchorCol and anchorRow are the map cell at the ring's logical origin, and viewCol and
     * viewRow are where that cell sits in the ring. Only newly exposed strips are redrawn.
     */
    private static void scrollViewTo(int x, int y)
    {
        boolean fullRedraw = incrementNeutralLevel;

        if (!fullRedraw)
        {
            int dx;

            if ((dx = x - anchorCol * 32) < 0)
            {
                int step;

                // Rounds up so the left edge is fully covered. For example, dx = -40 gives step
                // (40 + 31) / 32 = 2. A shift of a whole ring width or more is cheaper as a full
                // rebuild.
                if ((step = (-dx + 31) / 32) >= 9)
                    fullRedraw = true;
                else
                {
                    anchorCol -= step;
                    viewCol -= step;

                    if (viewCol < 0)
                        viewCol += 9;

                    drawTileRegion(anchorCol, anchorRow, step, 19);
                }
            }
            else if (dx > 48)
            {
                int step;

                if ((step = (dx - 1) / 32) >= 9)
                    fullRedraw = true;
                else
                {
                    anchorCol += step;
                    viewCol += step;

                    if (viewCol >= 9)
                        viewCol -= 9;

                    drawTileRegion(anchorCol + 9 - step, anchorRow, step, 19);
                }
            }
        }

        if (!fullRedraw)
        {
            int dy;

            if ((dy = y - anchorRow * 16) < 0)
            {
                int step;

                if ((step = (-dy + 15) / 16) >= 19)
                    fullRedraw = true;
                else
                {
                    anchorRow -= step;
                    viewRow -= step;

                    if (viewRow < 0)
                        viewRow += 19;

                    drawTileRegion(anchorCol, anchorRow, 9, step);
                }
            }
            else if (dy > 31)
            {
                int step;

                if ((step = (dy - 1) / 16) >= 19)
                    fullRedraw = true;
                else
                {
                    anchorRow += step;
                    viewRow += step;

                    if (viewRow >= 19)
                        viewRow -= 19;

                    drawTileRegion(anchorCol, anchorRow + 19 - step, 9, step);
                }
            }
        }

        if (fullRedraw)
        {
            anchorCol = x / 32;
            anchorRow = y / 16;
            viewCol = 0;
            viewRow = 0;

            // Near the map's right or bottom end the anchor is pinned so the ring never reads past
            // the map. The excess goes into viewCol or viewRow instead.
            if (anchorCol > mapColumns - 9)
            {
                viewCol = anchorCol - (mapColumns - 9);
                anchorCol = mapColumns - 9;
            }

            if (anchorRow > mapHeight - 19)
            {
                viewRow = anchorRow - (mapHeight - 19);
                anchorRow = mapHeight - 19;
            }

            drawTileRegion(anchorCol, anchorRow, 9, 19);
        }

        incrementNeutralLevel = false;
        lastTouchX = x;
        lastTouchY = y;
    }

    private static void drawTileRegion(int x, int y, int w, int h)
    {
        int right = x + w;
        int bottom = y + h;

        if (x < anchorCol)
            x = anchorCol;

        if (right > anchorCol + 9)
            right = anchorCol + 9;

        if (y < anchorRow)
            y = anchorRow;

        if (bottom > anchorRow + 19)
            bottom = anchorRow + 19;

        if (x < right && y < bottom)
        {
            beginDraw();
            GameCanvas.canvasGraphics.setClip(0, 0, 288, 304);

            int rowOffset = y * mapColumns;
            // Converts a map cell to its ring slot. For example, with viewCol 3 and anchorCol 10,
            // cell 14 lands in slot (14 + 3 - 10) % 9 = 7, at x = 224. The loops below wrap px at
            // 288 and py at 304 as they step.
            int startX = (x + (viewCol - anchorCol)) % 9 * 32;
            int startY = (y + (viewRow - anchorRow)) % 19 * 16;

            if (w == 1)
            {
                int py = startY;

                for (int row = y; row < bottom; row++)
                {
                    if (py >= 304)
                        py -= 304;

                    drawTile(x + rowOffset, startX, py);
                    rowOffset += mapColumns;
                    py += 16;
                }
            }
            else if (h == 1)
            {
                int px = startX;

                for (int col = x; col < right; col++)
                {
                    if (px >= 288)
                        px -= 288;

                    drawTile(col + rowOffset, px, startY);
                    px += 32;
                }
            }
            else
            {
                int px = startX;

                for (int col = x; col < right; col++)
                {
                    if (px >= 288)
                        px -= 288;

                    int rowIdx = rowOffset;
                    int py = startY;

                    for (int row = y; row < bottom; row++)
                    {
                        if (py >= 304)
                            py -= 304;

                        drawTile(col + rowIdx, px, py);
                        rowIdx += mapColumns;
                        py += 16;
                    }

                    px += 32;
                }
            }

            if (cellCounts[2] > 0)
            {
                int sx = (x + viewCol - anchorCol) % 9;
                int ex = (right - 1 + viewCol - anchorCol) % 9 + 1;
                int sy = (y + viewRow - anchorRow) % 19;
                int ey = (bottom - 1 + viewRow - anchorRow) % 19 + 1;

                // A region that crosses the ring's right or bottom edge is split into two or four
                // rectangles so each clip is contiguous.
                if (sx < ex)
                {
                    if (sy < ey)
                        drawLayerRegion(sx, sy, ex - sx, ey - sy);
                    else
                    {
                        drawLayerRegion(sx, sy, ex - sx, 19 - sy);
                        drawLayerRegion(sx, 0, ex - sx, ey);
                    }
                }
                else if (sy < ey)
                {
                    drawLayerRegion(sx, sy, 9 - sx, ey - sy);
                    drawLayerRegion(0, sy, ex, ey - sy);
                }
                else
                {
                    drawLayerRegion(sx, sy, 9 - sx, 19 - sy);
                    drawLayerRegion(sx, 0, 9 - sx, ey);
                    drawLayerRegion(0, sy, ex, 19 - sy);
                    drawLayerRegion(0, 0, ex, ey);
                }
            }

            endDraw();
        }
    }

    private static void drawLayerRegion(int x, int y, int w, int h)
    {
        int colShift = viewCol - anchorCol;

        // Ring slots left of viewCol hold cells one ring width further along the map, so their
        // pixel offset is shifted back by 9 columns. Rows below viewRow are handled the same way.
        if (x < viewCol)
            colShift -= 9;

        int rowShift = viewRow - anchorRow;

        if (y < viewRow)
            rowShift -= 19;

        GameCanvas.canvasGraphics.setClip(x * 32, y * 16, w * 32, h * 16);

        int pixelX = ((colShift * 32 << 8) - 0 >> 8) + 0;
        int pixelY = ((rowShift * 16 << 8) - 0 >> 8) + 0;
        int count = cellCounts[2];
        short[] cells = cellBuffers[2];

        for (int k = 0; k < count; k++)
        {
            short cell = cells[k];

            // Bit 2 of hudBytes hides an entry. Commands 13 and 14 in dispatchToObjects clear and
            // set it.
            if ((hudBytes[cell] & 2) == 0)
                sprites[lockedTiles[cell]].drawFrame(levelBytes[cell],
                                                     pixelX + gridCosts[cell],
                                                     pixelY + flagShorts[cell], 0);
        }
    }

    private static void drawTile(int cell, int x, int y)
    {
        // Cells outside 0..cameraZ-1 are skipped. Tile value 255 draws a black cell and no
        // overlay.
        if (cell >= 0 && cell < cameraZ)
        {
            int tile;

            if ((tile = icons[cell] & 255) == 255)
            {
                GameCanvas.canvasGraphics.setColor(0);
                GameCanvas.canvasGraphics.fillRect(x, y, 32, 16);
                return;
            }

            int originX = x;
            int originY = y;
            int flags;

            // Flag bits 1 and 2 are passed to drawFrame and also move the origin one full tile
            // right or down. The overlay letter always uses the unmoved origin.
            if (((flags = bankData[cell] & 15) & 1) != 0)
                x += 32;

            if ((flags & 2) != 0)
                y += 16;

            sprites[levelKeysA[difficulty]].drawFrame(tile, x, y, flags);

            if ((letters[cell] & 255) != 255)
                sprites[levelKeysB[difficulty]].drawFrame(letters[cell], originX, originY, 0);
        }
    }

    private static void updateView()
    {
        int scrollX = -(cameraSprite.x >> 8);
        int scrollY = -(cameraSprite.y >> 8);
        // Sprite lists are rebuilt only when the view crosses into another 64-pixel cell.
        int cellX = scrollX / 64;
        int cellY = scrollY / 64;

        if (cellX != cachedCellX || cellY != cachedCellY)
        {
            cachedCellX = cellX;
            cachedCellY = cellY;
            collectCellSprites(0, cellX, cellY, 4, 5);
            collectCellSprites(1, cellX, cellY, 4, 5);
            collectCellSprites(2, cellX, cellY, 4, 5);
        }

        for (int k = 0; k < bulletCount; k++)
            bulletList[k].updateBounds();

        // An exception while scrolling or drawing the background abandons that part of the frame.
        // The clip below is still restored.
        try
        {
            scrollViewTo(scrollX, scrollY);
            drawWrappedBackground();
        }
        catch (Exception ex) {}

        GameCanvas.canvasGraphics.setClip(0, 0, 240, 273);
    }
}
