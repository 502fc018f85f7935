package SETT;

import javax.microedition.lcdui.Graphics;

public final class ScreenCanvas extends MediaResources {

    static byte[] spriteData;
    static final byte[] entryTable = {0, 14, 1, 1, 15, 1, 2, 16, 1, 3, 19, 1, 4, 16, 1, 5, 16, 1, 6, 16, 1, 7, 17, 1, 8, 17, 1, 10,
            16, 1, 11, 20, 1, 14, 18, 1
    };
    static int dirtyFlags;
    static int cursorY2;
    static SpriteSheet[] sprites;
    static int[] slotValues;
    static int tickCount;
    static int keyState;
    static boolean paused;
    static int[] scoreTable;
    static byte[] saveData;
    static int[] levelOffsets;
    static int frameCounter;
    static int menuDepth;
    static int resultCode;
    static Graphics bufferGraphics;
    static Graphics graphics;
    static int selection;
    static byte[] fontBytes;
    static int timer;
    static int updateCount;
    static int[] screenStack;
    static int viewX;
    static int viewY;
    static int viewWidth;
    static int viewHeight;
    static int zoomLevel;
    static int hudHeight;
    static int keyRepeat;
    /**
     * 12 is one past the last level index (0 to 11); buildLevelMenu treats it as no level
     * selected.
     */
    static int difficulty = 12;
    static Unit playerSprite;
    static Unit cameraSprite;
    static int scrollX = 0;
    static int scrollY = 0;
    static boolean incrementNeutralLevel = false;
    static int activeSpriteIndex;
    static int[] difficulties = new int[8];
    static byte[] mapLayer;
    static byte[] objectLayer;
    static short[] tileCosts;
    static short[] tileFlags;
    static byte[] terrainBytes;
    static byte[] overlayBytes;
    static short[] pathCosts;
    static int[] pathNodes;
    static int activeDialog;
    static int dialogResult;
    static final int[] columnWidths = {5, 6, 5, 4, 5, 4};
    static int gameState;
    static int gameSubState;
    static int scrollPos;
    public static String fullVersionUrlAttr = "MIDLET-FULLVERSION-URL";
    public static int TIMEOUT_MS = 120000;
    /**
     * This is copied once when the class is initialised, so later changes to TIMEOUT_MS don't
     * reach it. 120000 ms is two minutes.
     */
    public static int MAX_TIMEOUT_MS = ScreenCanvas.TIMEOUT_MS;
    public static String appUrl = null;
    static short[] cellData;
    static boolean loaded;
    static boolean needsRepaint;
    static byte[] icons;
    static byte[] letters;
    static byte[] bankData;
    static byte[] effects2;
    static int mapWidth;
    static int mapHeight;
    static int bufferHeight;
    static short[] levelShorts;
    static byte[][] frames;
    static int bgX;
    static int bgY;
    static boolean inputLocked;
    static int unlockedLevel;
    static boolean isMuted;
    static byte[] labelText;
    static short defaultTile;
    static int[] iconStates;
    static int keyCode;
    static int phase;
    static boolean inputLocked2;
    static int panelX;
    static int panelY;
    static int panelWidth;
    static int panelHeight;
    static int listTop;
    static int listBottom;
    static int listOffset;
    static int listCount;
    static boolean saveDirty;
    static int hudFrame;
    static int[] availability;
    static int itemCount;
    static int itemOffset;
    static int menuTop;
    static int lastScore;
    static int menuBottom;
    static boolean alertFlag;
    static boolean canAdvance;
    static int[] statValues;
    static int inputDelay;
    static int panelStyle;
    static int screenTimer;
    static int menuResult;
    static int paintCount;
    static int clearColor;
    static boolean softKeysDirty;
    static int headerY;
    static short[][] layouts;
    static short[] currentLayout;
    static int menuCursor;
    static int bonusLevel;
    static int statusValue;
    static int focusableCount;
    static int goldAmount;
    static int cursorCol;
    static int listScroll;
    static int bonus2;
    static int helpPage;
    static int statsPage;
    static short[] stats;
    static byte[] menuStack;
    static byte[] menuFlags;
    static int statCount;
    static int enemyCount2;
    static Unit[] actors;
    static byte[] actionBytes;
    static int focusCell;
    static int actionCount;
    static byte[] loadedFlags;
    static boolean musicEnabled;
    static boolean musicOn;
    static boolean loadPending;
    static int actionTimer;
    static int borderX;

    /**
     * Runs one step of the loading sequence, selected by activeSpriteIndex.
     *
     * @throws Exception if loading a resource fails
     */
    private static void enterScreen() throws Exception {
        System.out.println("" + needsRepaint);
        // A pending repaint request is served by cycling the hide and show notifications. The flag
        // is cleared whatever the step.
        if (needsRepaint) {
            ((MediaResources) MainScreen.screen).hideNotify();
            ((MediaResources) MainScreen.screen).showNotify();
        }
        needsRepaint = false;
        switch (activeSpriteIndex) {
            case 1:
                graphics = MediaResources.canvasGraphics;
                SpriteSheet.setGraphics(MediaResources.canvasGraphics);
                sprites = new SpriteSheet[68];
                Unit.spriteSets = sprites;
                cellData = new short[68];
                loadedFlags = new byte[28];
                break;
            case 2:
                MediaResources.openArchive("/SETT/2");
                sprites[0] = new SpriteSheet();
                sprites[0].load(MediaResources.readEntry(0), 0);
                sprites[1] = new SpriteSheet();
                sprites[1].load(MediaResources.readEntry(1), 0);
                sprites[2] = new SpriteSheet();
                sprites[2].load(MediaResources.readEntry(2), 0);
                break;
            case 3:
                sprites[3] = new SpriteSheet();
                sprites[3].load(MediaResources.readEntry(3), 0);
                // Sheets 4 and 5 are kept if they already exist, so repeating this step reloads
                // only sheet 3.
                if (sprites[4] == null) {
                    sprites[4] = new SpriteSheet();
                    sprites[4].load(MediaResources.readEntry(4), 0);
                    sprites[4].paletteSwap = true;
                }
                if (sprites[5] == null) {
                    sprites[5] = new SpriteSheet();
                    sprites[5].load(MediaResources.readEntry(5), 0);
                }
                // All three sheets share the palette from entry 6. It is assigned to each of them
                // before any applyPalette call.
                sprites[3].palette = MediaResources.readEntry(6);
                sprites[4].palette = sprites[3].palette;
                sprites[5].palette = sprites[3].palette;
                sprites[3].applyPalette();
                sprites[4].applyPalette();
                sprites[5].applyPalette();
                // Tables 9 to 16 are read only after loadTables, and Unit.setupRules runs once all
                // of them are assigned.
                MediaResources.loadTables("/SETT/2", 7, 8);
                layouts = (short[][]) MediaResources.readTable(9);
                Unit.sequenceTables = (short[][]) MediaResources.readTable(10);
                Unit.unitTypes = (short[][]) MediaResources.readTable(11);
                Unit.propertyTables = (short[][]) MediaResources.readTable(12);
                Unit.defaultMaps = (short[]) MediaResources.readTable(13);
                Unit.costTable = (short[]) MediaResources.readTable(14);
                Unit.tileTable = (short[]) MediaResources.readTable(15);
                Unit.bonusTable = (short[]) MediaResources.readTable(16);
                Unit.setupRules();
                // loadFrames reads entries 18 and 19 from the open archive, so it stays before
                // closeArchive.
                loadFrames();
                MediaResources.closeArchive();
                break;
            case 4:
                loadMapData();
                break;
            case 5:
                loadLevel(0, 12);
                break;
            case 6:
                resetBuffers();
                initFillBuffer();
                initLists();
                initLevelCounters();

                cameraSprite = new Unit();
                Unit.camera = cameraSprite;
                
                playerSprite = new Unit(1, new int[]{
                    0
                }, 66, 0, 0, -1);

                allocStatValues();
                initMenus();

                break;
            case 7:
                // A failed preload is ignored, and loading goes on.
                try {
                    MediaResources.preloadArchive("/SETT/1");
                } catch (Exception e) {
                }
                break;
        }

        // Every step above 280 finishes loading. It reads the music setting, marks the game loaded
        // and switches to screen 3 with a full repaint.
        if (activeSpriteIndex > 280) {
            musicEnabled = musicOn = jukebox.Jukebox.enabled;
            loaded = true;
            applySettings();
            setScreen(3);
            dirtyFlags = -1;
            cursorY2 = -1;
        }

        // Steps up to 70 repaint every time because the shown frame follows the step number. Later
        // steps repaint only at 112 and 154, where drawScreenBackground switches to a new
        // background.
        if (activeSpriteIndex > 70 && activeSpriteIndex != 112 && activeSpriteIndex != 154) {
            return;
        }
        dirtyFlags = -1;
    }

    private static void drawScreenBackground() {
        if (dirtyFlags == 0) {
            return;
        }
        if (activeSpriteIndex < 70) {
            MediaResources.canvasGraphics.setColor(0x00FFFFFF);
            MediaResources.canvasGraphics.fillRect(0, 0, 240, 320);
            if (sprites[0] != null) {
                // The step number is clamped to the last frame of animation 0, so the animation
                // holds its final frame once the steps outrun it. With 10 frames, step 30 shows
                // frame 9.
                int n2 = sprites[0].frameCount(0) - 1 < activeSpriteIndex ? sprites[0].frameCount(0) - 1 : activeSpriteIndex;
                sprites[0].drawFrame(0, n2, 120, 160, 0);
            }
        } else if (activeSpriteIndex < 112) {
            MediaResources.canvasGraphics.setColor(0);
            MediaResources.canvasGraphics.fillRect(0, 0, 240, 320);
            if (sprites[1] != null) {
                layoutText(3, getDataBlock(11), 3, 240);
                int handle = sprites[1].getHeight(0);
                // The sprite and the text block are stacked with a 20-pixel gap, and the pair is
                // centred on y 160. n4 is first the sprite's centre, then the text's. With a
                // sprite 40 high and text 60 high, the top is 100, the sprite centre 120 and the
                // text centre 120+20+20+30 = 190.
                int n4 = 160 - (getViewHeight() + 20 + handle >> 1) + (handle >> 1);
                sprites[1].draw(0, 120, n4, 0);
                n4 += (handle >> 1) + 20 + (getViewHeight() >> 1);
                setSpriteState(3, 0);
                drawTextBlock(3, 120, n4);
            }
        } else if (activeSpriteIndex < 154) {
            MediaResources.canvasGraphics.setColor(-3494294);
            MediaResources.canvasGraphics.fillRect(0, 0, 240, 320);
            if (sprites[2] != null) {
                sprites[2].draw(0, 120, 160, 0);
            }
        } else if (activeSpriteIndex < 280) {
            MediaResources.canvasGraphics.setColor(0);
            MediaResources.canvasGraphics.fillRect(0, 0, 240, 320);
            setSpriteState(3, 0);
            drawWrappedText(3, getDataBlock(7), 120, 160, 3, 240, -1);
        }
        dirtyFlags = 0;
    }

    // The first two bytes of the entry hold the map's width and height.
    private static void loadImage(int index) {
        // Both bytes are masked to 0 to 255. bufferHeight is the cell count; for example, 64 by 48
        // gives 3072.
        byte[] header = MediaResources.readEntry(index);
        mapWidth = header[0] & 0xFF;
        mapHeight = header[1] & 0xFF;
        bufferHeight = mapWidth * mapHeight;
        System.gc();
    }

    private static byte[] loadResource(int index) {
        return MediaResources.readEntry(index);
    }

    /**
     * Each level owns seven consecutive entries starting at difficulty * 7; for difficulty 2 these
     * are 14 to 20. Bits 0, 1 and 3 load offsets 0, 1 and 3, and bit 2 loads offsets 2 and 4. Bits
     * 4 and 5 load offsets 5 and 6.
     */
    private static void loadResources(int flags) throws Exception {
        if ((flags & 1) != 0) {
            loadImage(difficulty * 7 + 0);
        }
        if ((flags & 2) != 0) {
            icons = loadResource(difficulty * 7 + 1);
        }
        if ((flags & 4) != 0) {
            letters = loadResource(difficulty * 7 + 2);
            levelShorts = toShortArray(MediaResources.readEntry(difficulty * 7 + 4));
        }
        if ((flags & 8) != 0) {
            bankData = MediaResources.readEntry(difficulty * 7 + 3);
        }
        if ((flags & 16) != 0) {
            effects2 = MediaResources.readEntry(difficulty * 7 + 5);
        }
        if ((flags & 32) != 0) {
            fontBytes = MediaResources.readEntry(difficulty * 7 + 6);
        }
    }

    private static void loadFrames() {
        frames = new byte[1][];
        for (int n = 0; n < 1; n++) {
            // loadImage overwrites mapWidth, mapHeight and bufferHeight, so the background size is
            // copied to bgX and bgY at once.
            loadImage(18);
            bgX = mapWidth;
            bgY = mapHeight;
            frames[n] = MediaResources.readEntry(19);
        }
    }

    private static void initGame() {
        canAdvance = false;
        alertFlag = false;
        incrementNeutralLevel = true;
        borderX = -1;
        clearStatValues();
        allocUnitList();
        initResources();
        initSearchArrays();
        allocateArrays();
        allocRecordBuffer();
        Unit.loadTypes();
        Unit.initEvents();
        Unit.initBuffers();
        resetView();
        initDecorations();
        Unit.resetSelection();
        Unit.clearTargets();
        parseScript();
        loadScript(fontBytes);
        buildPathTable();
        initMapObjects();
        initUnits();

        for (int i = 0; i < enemyCount2; i++) {
            if (actors[i].kind == 5) {
                actors[i].resetOrders();
                actors[i].stats[27] = -1;
            }
        }

        initPath();

        resetItemArrays();
        initHistory();
        initAvailability();
        initIconStates();
        loadSlotFlags();

        inputLocked = true;

        setFollowTarget(playerSprite);
        resetState();
        refreshAvailability();
        Unit.createPool();
        Unit.cursor = new Unit(29, 0, 0, -1);
        Unit.cursor.setFrame(8);
    }

    /**
     * Bytes are sign-extended, so 0xFF becomes -1, not 255.
     */
    private static short[] toShortArray(byte[] source) {
        short[] result = new short[source.length];
        for (int i = 0; i < source.length; i++) {
            result[i] = (short) source[i];
        }
        return result;
    }

    private static void setPlayerPosition(int x, int y) {
        playerSprite.x = x;
        playerSprite.y = y;
        playerSprite.snapToGrid();
        Unit.dirty = true;
    }

    /**
     * Valid cells are 0 to mapWidth-1 by 0 to mapHeight-1.
     */
    private static boolean isOutOfBounds(int x, int y) {
        if (x < 0) {
            return true;
        }
        if (y < 0) {
            return true;
        }
        if (x >= mapWidth) {
            return true;
        }
        if (y >= mapHeight) {
            return true;
        }
        return false;
    }

    /**
     * A stars value of 2 is the lowest rating (see ratingFor).
     */
    private static void resetLevels() {
        unlockedLevel = 0;
        difficulty = 12;
        isMuted = true;
        for (int level = 0; level < 12; level++) {
            setStars(level, 2);
            setProgress(level, 0);
        }
        lastScore = 0;
    }

    private static void buildLevelMenu() {
        // A defaultTile of -1 means the original last entry has not been saved yet. It is saved
        // once and written back on each build, because drawLevelMenu overwrites that entry.
        if (defaultTile == -1) {
            defaultTile = currentLayout[currentLayout.length - 1];
        }
        // Entry 0 is not a level, so the cursor starts at 1 and moves to level difficulty when one
        // is set. For example, difficulty 3 selects entry 4.
        menuCursor = 1;
        if (difficulty < 12) {
            menuCursor += difficulty;
        }
        currentLayout[currentLayout.length - 1] = defaultTile;
        currentLayout[currentLayout.length - 2] = 2;
        // Entries 1 to length-3 are levels. Entry i carries key 56+i-1, which handleLevelKey maps
        // back to level i-1. The top five bits (0xf800) are flags; levels beyond unlockedLevel get
        // 0xa000, and their low 11 bits are replaced by 0x11e.
        for (int i = 1; i <= currentLayout.length - 3; i++) {
            currentLayout[i] = (short) (56 + i - 1);
            currentLayout[i] &= ~0xf800;
            if (i - 1 > unlockedLevel) {
                currentLayout[i] |= 0xa000;
                currentLayout[i] = (short) (0x11e | currentLayout[i] & ~0x7ff);
            }
        }
        playResultSound();
    }

    private static void showMenuLayer() {
        handleMenuInput(15);
    }
    
    private static boolean handleLevelKey(int n) {
        if (n == 55) {
            activateItem(3);
            return true;
        } else if (n >= 56 && n < 56 + 12) {
            int n2 = n - 56;
            // isMuted is false only from unlockNextLevel until the newly unlocked level is first
            // picked here.
            if (n2 == unlockedLevel && !isMuted) {
                isMuted = true;
            }
            pushScreen();
            restartAt(n2);
            return true;
        }
        return false;
    }

    private static void updateStats() {
        if (alertFlag) {
            setProgress(difficulty, getProgress(difficulty) + 1);
        }
        statValues[8] = bonus2;
        statValues[10] = Unit.goldReserve;
        statValues[11] = totalEntityHeight();
        statValues[18] = Unit.captureCount;
        statValues[16] = totalValue();
        int n = maxCellScore();
        for (int i = 0; i < enemyCount2; ++i) {
            Unit unit = actors[i];
            if (unit.kind == 5) {
                boolean bl = Unit.isCounted(unit, false);
                if (bl) {
                    int n2 = Unit.getDepth(unit.stats[1]);
                    statValues[13] += n2;
                    statValues[14] += n;
                }
            }
        }
        // Each rating turns a percentage into a value from 0 (best) to 2, and a zero divisor gives
        // 0. For example, [11] = 200 and [10] = 50 give 75%, which is rating 0.
        statValues[12] = statValues[11] > 0 ? ratingFor((statValues[11] - statValues[10]) * 100 / statValues[11]) : 0;
        int n3 = 0;
        n3 += statValues[12];
        statValues[7] = statValues[6] > 0 ? ratingFor(statValues[5] * 100 / statValues[6]) : 0;
        n3 += statValues[7];
        statValues[9] = remainingStars(statValues[8]);
        n3 += statValues[9];
        statValues[15] = statValues[14] > 0 ? ratingFor(statValues[13] * 100 / statValues[14]) : 0;
        // Three ratings ([12], [7] and [9]) are added and divided by 4 in 8.8 fixed point before
        // roundFixed. For example, a sum of 4 gives 1024/4 = 256, which is 1.0 before rounding.
        statValues[1] = MediaResources.roundFixed((n3 << 8) / 4) >> 8;
        if (canAdvance) {
            int n4 = 0;
            n4 = statValues[1];
            // A lower value is a better rating, so stored stars only ever improve.
            if (getStars(difficulty) > n4) {
                setStars(difficulty, n4);
            }
            // difficulty advances only after the newest unlocked level is cleared while a further
            // level remains.
            if (!allLevelsUnlocked() && difficulty == unlockedLevel && unlockNextLevel()) {
                ++difficulty;
            }
        }
    }

    /**
     * Returns 0 for 75% and above, 1 for 40 to 74%, and 2 below 40%.
     */
    private static int ratingFor(int n) {
        if (n < 40) {
            return 2;
        }
        if (n < 75) {
            return 1;
        }
        return 0;
    }
    
    private static int remainingStars(int current) {
        return 2 - current;
    }

    private static int totalValue() {
        int n = 0;
        for (int i = 0; i < enemyCount2; ++i) {
            Unit unit = actors[i];
            if (unit.kind != 5 || !Unit.isCounted(unit, true)) continue;
            n += unit.stats[32];
        }
        return n;
    }

    private static boolean unlockNextLevel() {
        if (unlockedLevel >= 11) return false;
        ++unlockedLevel;
        isMuted = false;
        return true;
    }

    private static boolean allLevelsUnlocked() {
        if (unlockedLevel >= 11) {
            return true;
        }
        return false;
    }
    
    // Bits 3-4 of a level's byte hold its star rating.
    private static int getStars(int level) {
        int flags = (labelText[level] & 0x18) >> 3;
        return flags;
    }
    
    private static void setStars(int level, int stars) {
        // stars must be 0 to 3. It is not masked, so a larger value would spill past bit 4.
        labelText[level] = (byte) (labelText[level] & ~0x18 | stars << 3);
    }
    
    // Bits 0-2 of a level's byte hold its progress, capped at 7.
    private static int getProgress(int level) {
        int progress = (labelText[level] & 7) >> 0;
        return progress;
    }

    /**
     * progress must not be negative: a negative value is not caught and would overwrite the star
     * bits.
     */
    private static void setProgress(int level, int progress) {
        if (progress >= 7) {
            progress = 7;
        }
        labelText[level] = (byte) (labelText[level] & ~7 | progress << 0);
    }

    private static int adjustIndex(int index) {
        return index + 0;
    }
    
    private static void showHud() {
        drawScreen(160);
    }

    private static void initIconStates() {
        // availability must hold at least 23 entries. Status 2 maps to icon state 0, and anything
        // else maps to 7.
        iconStates = new int[22 + 1];
        for (int i = 0; i < iconStates.length; ++i) {
            if (availability[i] != 2) {
                iconStates[i] = 7;
                continue;
            }
            iconStates[i] = 0;
        }
    }

    private static void clearIconStates() {
        iconStates = null;
    }
    
    private static void refreshMenu() {
        updateMenuFlags();
    }

    private static boolean handleBuyKey(int key) {
        if (key == 51 && focusableCount > 0) {
            // Menu entry 1 is unit type 0, hence menuCursor - 1.
            getSprite(Unit.selectedIndex).buildUnit(menuCursor - 1);
            resetSoftKeys();
            closeMenu();
            dirtyFlags = -1;
            cursorY2 = -1;
            return true;
        }
        return false;
    }

    private static void updateMenuFlags() {
        short[] sArray = layouts[11];
        for (int i = 1; i <= sArray.length - 3; i++) {
            sArray[i] &= ~0xf800;
            int unitType;
            // The checks run in priority order and the first match wins. Unavailable types get
            // 0x6000, types that are not ready get 0x1000, and types that cannot be afforded get
            // 0x800.
            if (Unit.canRecruit(unitType = i - 1)
                    || difficulty + 1 == Unit.unitTypes[unitType][7] && availability[unitType] != 1
                    || !getSprite(Unit.selectedIndex).canUse(unitType)
                    || Unit.isValidSprite(unitType)) {
                sArray[i] |= 0x6000;
                continue;
            }
            if (!Unit.isReady(unitType)) {
                sArray[i] |= 0x1000;
                continue;
            }
            if (canAfford(unitType)) {
                continue;
            }
            sArray[i] |= 0x800;
        }
        menuCursor = getSprite(Unit.selectedIndex).stats[18] + 1;
    }

    private static void drawLevelMenu() {
        int n2;
        int n = menuCursor - 1;
        n2 = measureItem(4, 37) - 2;
        if ((dirtyFlags & 24) != 0) {
            clearArea(0, 0, 240, 302);
            drawMarker(142, 21);
            if (focusableCount == 0) {
                setSpriteState(4, 0);
                drawWrappedText(4, getText(164), 142, 185, 3, 177, -1);
            } else if ((currentLayout[menuCursor] & 0x1000) == 0) {
                setSpriteState(4, 1);
                drawTextAt(4, getText(93 + n), 142, 44, 3);
                setSpriteState(4, 0);
                drawWrappedText(4, getText(116 + n), 142, 248, 3, 177, -1);
                drawSprite(n, 142, 161);
                setSpriteState(4, 0);
                drawTextAt(4, getText(162), 142, 85 - (n2 >> 1), 17);
            } else {
                setTextBuffer((byte[]) null);
                appendText(getText(163));

                // Queue counts for all 23 unit types are cleared before fillQueue.
                for (int i = 0; i < 23; i++) {
                    Unit.queueCounts[i] = 0;
                }
                int slot = n;
                Unit.fillQueue(n);
                setSpriteState(4, 0);
                drawWrappedText(4, spriteData, 142, 185, 3, 177, -1);
                setSpriteState(4, 0);
                drawWrappedText(4, getText(93 + n), 142, 56, 3, 177, -1);
            }
        }
        if ((currentLayout[menuCursor] & 0x1000) == 0 && focusableCount > 0) {
            drawRow(142, 85 + (n2 >> 1) - 18, Unit.unitTypes[n], 2, 3, null, Unit.unitTypes[n], 1, n);
        }
        drawNodeList(9, 16, 43, 270, 5, 0, iconStates);
        // The right soft key is 51 only when the entry has none of 0x8000, 0x1000 or 0x800 and
        // something is focusable; otherwise it is 1.
        currentLayout[currentLayout.length - 1] = (currentLayout[menuCursor] & 0x9800) == 0 && focusableCount > 0 ? (short) 51 : (short) 1;
    }

    private static void drawSprite(int index, int x, int y) {
        short sprite = Unit.unitTypes[index][10];
        short frame = Unit.unitTypes[index][21];
        sprites[sprite].draw(frame, x, y, 0);
    }

    // Draws the non-zero requirements centred on x, each with the amount on hand.
    private static void drawRow(int n, int n2, short[] sArray, int dataOffset, int count, Unit unit, short[] labelData, int labelOffset, int n3) {
        int n7;
        int n6;
        // With n3 != -1 the amounts come from Unit.getRequirement for that type; otherwise they
        // come from sArray starting at dataOffset. Both loops read the same amounts, so the count
        // matches the items drawn.
        boolean bl = n3 != -1;
        int n4 = 0;
        for (int i = 0; i < count; ++i) {
            n6 = 0;
            n6 = bl ? Unit.getRequirement(n3, i) : sArray[dataOffset + i];
            if (n6 <= 0) continue;
            ++n4;
        }
        // Items are 37 wide with 6-pixel gaps and centred on n. n5 is the first item's centre
        // (half of 37, rounded down, is 18), and each step is 43. For three items the width is
        // 123, and the centres are n-43, n and n+43.
        int n5 = n - (n4 * 37 + (n4 - 1) * 6 >> 1) + 18;
        for (int i = 0; i < count; ++i) {
            n7 = 0;
            n7 = bl ? Unit.getRequirement(n3, i) : sArray[dataOffset + i];
            if (n7 <= 0) continue;
            short s = labelData[labelOffset + i];
            int n8 = stats[s];
            if (unit != null) {
                n8 += unit.stats[6 + i];
            }
            boolean bl2 = false;
            // A shortfall is marked when the amount on hand is below the requirement. The amount
            // on hand includes the unit's own stock when a unit is given.
            if (n8 < n7) {
                bl2 = true;
            }
            drawCheckbox(s, n5, n2, true, bl2, true);
            drawSlashNumber(n8, n7, n5, n2);
            n5 += 43;
        }
    }

    /**
     * The current screen is pushed before the switch to screen 6. keyCode keeps the dialog id that
     * handleSoftKey checks later.
     */
    private static void startLevel(int key, int phase) {
        keyCode = key;
        ScreenCanvas.phase = phase;
        pushScreen();
        setScreen(6);
        dirtyFlags = -1;
        cursorY2 = -1;
    }

    private static void handleInput() {
        if (MediaResources.softKeysShown && loadPending && phase == 0 && keyCode == 190) {
            playSound(1, getLeftSoftKey(), getRightSoftKey());
        }
        if (MediaResources.isKeyPressed(19)) {
            activateItem(45);
            return;
        }
        if (MediaResources.isKeyPressed(18)) {
            activateItem(44);
            return;
        }
    }

    private static void drawPanel() {
        if ((dirtyFlags & 8) != 0) {
            layoutText(3, getText(keyCode), 3, 199);
            if (keyCode == 38) {
                drawBackground();
            } else {
                clearScreen();
                int height = getViewHeight() + 41;
                // A band of text height plus 41 pixels, centred on y 160, is cleared around the
                // dialog text. keyCode 38 draws the full background instead.
                clearArea(0, 160 - (height >> 1), 240, height);
            }
            setSpriteState(3, 0);
            drawTextBlock(3, 120, 160);
            drawUnitIcons(45, 44, 317);
            // Only bits 3 and 4 are cleared, so other pending redraw bits survive.
            dirtyFlags &= ~24;
        }
    }

    private static boolean canContinue() {
        return false;
    }

    private static boolean isBonusActive() {
        return false;
    }

    private static boolean handleCommand2(int command) {
        if (!isMapPlayable()) {
            return false;
        }
        inputLocked2 = false;
        enterMenu2(command);
        if (command == 9) {
            int index;
            if ((index = findNodeIndex(currentLayout, 47)) != -1) {
                // The compound assignment narrows to short, so only the 0xa000 part of 0x1a000 is
                // kept. These are the same bits buildLevelMenu sets on locked entries.
                currentLayout[index] |= 0x1a000;
            }
            stopAllSounds();
        }
        return true;
    }

    private static void updateScreen() {
        if (MediaResources.softKeysShown) {

            switch (bonusLevel) {
                case 9:
                    menuCursor = 1;
                    break;
                case 7:
                case 17:
                case 18:
                    break;
                default:
                    playSound(1, getLeftSoftKey(), getRightSoftKey());
                    break;
            }
        }
        // Mode 18 takes no menu input. Mode 9 uses command 15, and every other mode uses command
        // 7.
        if (!inputLocked2 && bonusLevel != 18) {
            int command = 7;
            if (bonusLevel == 9) {
                command = 15;
            }
            handleMenuInput(command);
        }
        switch (bonusLevel) {
            case 10:
                updateSlotInput();
                return;
            case 16:
                break;
            case 12:
                storeSelection();
                return;
            case 15:
            case 17:
                break;
            case 14:
                selectFocusedCell();
                return;
            case 13:
                updateCursorFromInput();
                return;
            case 18:
                updateScroll();
        }
    }

    private static boolean handleSoftKey(int key) {
        if (key == 46 || key == 2) {
            resetSoftKeys();
            closeMenu();
            dirtyFlags = -1;
            cursorY2 = -1;
            playSound(1, getLeftSoftKey(), getRightSoftKey());
            return true;
        }
        if (key == 20) {
            appUrl = fullVersionUrlAttr;
            stopSound(1);
            return true;
        }
        if (key == 47) {
            startLevel(42, 0);
            return true;
        }
        if (key == 48) {
            startLevel(41, 0);
            return true;
        }
        if (key == 25) {
            enterMenu2(7);
            return true;
        }
        // Keys 44 and 45 act according to the dialog in keyCode. On 41, key 44 returns to screen
        // 3; on 42 or 43, key 44 sends action 24; on 43, key 45 returns to screen 3. Each of these
        // calls closeMenu twice.
        if (key == 44 && keyCode == 41) {
            closeMenu();
            closeMenu();
            returnToMenu();
            return true;
        }
        if (key == 44 && (keyCode == 42 || keyCode == 43)) {
            closeMenu();
            closeMenu();
            handleAction(24, -1, -1, -1);
            return true;
        }
        if (key == 45 && keyCode == 43) {
            closeMenu();
            closeMenu();
            returnToMenu();
            return true;
        }
        return false;
    }

    private static void returnToMenu() {
        setScreen(3);
        dirtyFlags = -1;
        cursorY2 = -1;
    }

    private static void paintScreen() {
        // Bit 0 escalates to a full redraw. Bits 3 and 4 (mask 24) clear the screen first.
        if ((dirtyFlags & 1) != 0) {
            dirtyFlags = -1;
        }
        MediaResources.canvasGraphics.setClip(0, 0, 240, 320);
        if ((dirtyFlags & 24) != 0) {
            clearScreen();
        }
        switch (bonusLevel) {
            case 7:
            case 9:
                drawHeader();
                break;
            case 10:
                drawSlotPanel();
                break;
            case 11:
                drawLevelMenu();
                break;
            case 12:
                drawStatusPanel();
                break;
            case 13:
                drawItemList();
                break;
            case 14:
                drawActions();
                break;
            case 15:
                drawHelpPanel();
                break;
            case 16:
                drawStatsPanel();
                break;
            case 17:
                paintFullMenu();
                break;
            case 18:
                paintMenu();
        }
        if (MediaResources.screenState != 6) {
            // The last two layout entries are the left and right soft-key labels. They are not
            // drawn in screen state 6.
            drawUnitIcons(currentLayout[currentLayout.length - 2], currentLayout[currentLayout.length - 1], 317);
        }
        dirtyFlags = 0;
        // Later drawing is clipped to the top 273 rows, which leaves the soft-key bar drawn at y
        // 317 untouched.
        MediaResources.canvasGraphics.setClip(0, 0, 240, 273);
    }

    private static void clearScreen() {
        MediaResources.canvasGraphics.setClip(0, 0, 240, 320);
        MediaResources.canvasGraphics.setColor(0);
        MediaResources.canvasGraphics.fillRect(0, 0, 240, 320);
    }
}
