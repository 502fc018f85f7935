package SETT;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenCanvas extends GameBase {

    static byte[][] layoutA;
    static byte[][] dataBlocks;
    static byte[] spriteData;
    static int fontOffset;
    static StringBuffer textBuffer;
    static final byte[] excludedIds =
            {12, 13, 14, 27, 38, 41, 42, 43, 44, 45, 46, 48, 49, 50, 53};
    static final int excludedCount = excludedIds.length;
    static final byte[] lockedIds =
            {3, 4, 5, 60};
    static final byte[] entryTable = {0, 14, 1, 1, 15, 1, 2, 16, 1, 3, 19, 1, 4, 16, 1, 5, 16, 1, 6, 16, 1, 7, 17, 1, 8, 17, 1, 10,
        16, 1, 11, 20, 1, 14, 18, 1};
    static final byte[] soundTable = {
        0, 3, 14, 5, 15, 3, 16, 4, 11, 2, 6, 0, 7, 0, 8, 0
    };
    static final int[] delayTable = {
        43000, 4000, 0, 19000, 0, 5000, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 12000, 12000, 13000
    };
    static final int[] levelKeysA = {58, 58, 58, 58, 58, 58, 58, 58, 58, 58, 58, 58, -1, -1};
    static final int[] levelKeysB = {59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59};
    static final int[][] emptyRows = new int[0][];
    static final int[] LAYOUT_ORDER = new int[]{
        1, 0, 0, 2
    };
    static int dirtyFlags;
    static int cursorY2;
    static SpriteSheet[] sprites;
    static int[] pathBuffer;
    static int focusIndex;
    static int originX;
    static int originY;
    static int bufferWidth;
    static int bufferHeight;
    static int cursorY3;
    static int bestNodeIndex;
    static int bestCost;
    static boolean diagonalAllowed;
    static int[] nodeX;
    static int[] nodeY;
    static int[] nodeCost;
    static int[] nodeParent;
    static byte[] nodeClosed;
    static int cursorY4;
    static int openCount;
    static int[] blockOffsets;
    static int frameTick;
    static int cursorX3;
    static int alphaLevel;
    static int mapWidth;
    static Image backBuffer;
    static Graphics backBuffer2;
    static Graphics graphics;
    static Unit followTarget;
    static int frameIndex;
    static byte[] tileMap;
    static int animFrame;
    static short[] mapTilesA;
    static byte[] pageData;
    static int cursorRow;
    static short[] entryOffsets;
    static byte[] iconData;
    static short[] entryCounters;
    static byte[] entryTypes;
    static byte[] entryFlags;
    static short[] entryResume;
    static int[] entryDx;
    static int[] counters;
    static Unit[] entryActors;
    static int activeCount;
    static int activeStart;
    static boolean slotFound;
    static int cursorX4;
    static short[] glyphBuffer = new short[128];
    static Unit cursorSprite;
    static int[] effectQueue;
    static int cursorX;
    static int cursorY;
    static int cursorZ;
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
    static Unit playerSprite;
    static Unit cameraSprite;
    static int fillColor = 0;
    static int timeoutFrames = -1;
    static boolean soundOn;
    static boolean drawingEnabled;
    static int tempR = 0;
    static int lastTouchY = 0;
    static int anchorCol = 0;
    static int anchorRow = 0;
    static int viewCol = 0;
    static int viewRow = 0;
    static boolean incrementNeutralLevel = false;
    static int activeSpriteIndex;
    static int[] colorsA = new int[8];
    static int[] colorsB = new int[8];
    static int[] colorsC = new int[8];
    static int lastSelection = -1;
    static int enemyCount;
    static int buildingCount;
    static byte[] lockedTiles;
    static byte[] levelBytes;
    static byte[] loadBuffer;
    static short[] gridCosts;
    static short[] flagShorts;
    static short[] auxTableA;
    static byte[] hudBytes;
    static byte[] fontBytes;
    static Unit[] buildings;
    static int gridCols;
    static int gridRows;
    static short[] auxTableB;
    static short[] auxTableC;
    static int[] cellCounts;
    static short[][] cellBuffers;
    static int cachedCellX;
    static int cachedCellY;
    static final int[] columnWidths =
            {5, 6, 5, 4, 5, 4};
    static int menuPage;
    static int menuLeft;
    static int keyCount;
    static int lives;
    static int pendingLevel;
    static int[] pageHeights = new int[10];
    public static String fullVersionUrlAttr = "MIDLET-FULLVERSION-URL";
    public static byte appStatus = -1;
    public static byte[] cachedScreen = null;
    public static int scoreDigits = 5;
    public static int TIMEOUT_MS = 120000;
    public static int MAX_TIMEOUT_MS = TIMEOUT_MS;
    public static byte[] cachedData = null;
    public static long lastMillis = 0;
    public static Image lockImage = null;
    public static String appUrl = null;
    public static int currentLevel = 0;
    public static int playerLevel = 2;
    static int currentLevel2 = 100;
    static short[] cellData;
    static int cursorFrame;
    static boolean decrementNeutralLevel;
    static boolean incrementUpgradeCount;
    static boolean needsRepaint;
    static byte[] icons, letters;
    static int[] cellData2;
    static byte[] bankData;
    static byte[] effects2;
    static int mapColumns, mapHeight;
    static int cameraZ;
    static short[] levelShorts;
    static byte[][] frames;
    static int frameSetIndex;
    static int bgX;
    static boolean bgScrolling;
    static int bgY;
    static boolean isMuted;
    static byte[] labelText;
    static short selectedLabel;
    static int[] iconStates;
    static int keyCode;
    static int phase;
    static boolean inputLocked;
    static int[] historyValues;
    static int[] actionX;
    static int[] actionY;
    static int[] actionType;
    static int[] actionValues;
    static int actionCount;
    static int[] historyCounts;
    static int bonus;
    static int historyTop;
    static int scrollOffset;
    static int scrollTarget;
    static int actionIndex;
    static int[] historyOffsets;
    static int[] drawSelectionInfo;
    static int[] itemStates;
    static int itemTotal;
    static int markedCount;
    static int buttonIndex;
    static int animTick;
    static int bottomIndex;
    static int hintIndex;
    static int[] itemHeights;
    static int[] itemCounters;
    static int[] itemGaps;
    static boolean alarmActive;
    static boolean alarmPending;
    static int dustCount;
    static int[] availability;
    static int pageIndex;
    static boolean dirtyList;
    static int bonusPoints;
    static int comboCount;
    static int lastScore;
    static int highScore;
    static boolean blinkOn;
    static long blinkTimestamp;
    static boolean pendingFlag;
    static boolean canAdvance;
    static int[] statValues;
    static int[] gridCells;
    static int currentNode;
    static int[] slotFlags;
    static int cursorSlot;
    static int dragState;
    static int ammoCount;
    static int dragTarget;
    static int dragAmount;
    static boolean flagOne;
    static int cursorX2;
    static int cursorY5;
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
    static Unit[] units;
    static int[] sortKeys;
    static Unit[] bulletList;
    static int bulletCount;
    static Unit[] effects;
    static int effectCount;
    static int[] orderTable;
    static int screenX;
    static int buyCount;
    static int rowLevel;
    static int neutralLevel;
    static int animTimer;
    static int bonus2;
    static byte[] cellDone;
    static int[] cellTimers;
    static int animStep;
    static int hudPosition;
    static Unit[] itemSlots;
    static int introDone;
    static short[] stats;
    static byte[] bitmapData;
    static byte[] keyBufferB;
    static int[] markerIds;
    static int hpBase;
    static int lastSaveSlot;
    static byte[][] frameTable;
    static int actorCount;
    static int enemyCount2;
    static Unit[] actors;
    static byte[] confirmData;
    static int footerY;
    static int gameTime;
    static int helpX;
    static int helpY;
    static byte[] loadedFlags;
    static boolean musicEnabled;
    static boolean musicOn;
    static boolean soundEnabled;
    static boolean loadPending;
    static int borderWidth;
    static int borderHeight;
    static int borderX;
    static int borderY;
    static int[] fillBuffer;

    static {
        String[] languages = {"EN", "FR", "ES", "DE", "IT", "PT", "BR"};
        needsRepaint = true;
        int[] linkTable = {1, -1, 4, -1, -1, 0, 2, -1, -1, 4, 3, 1, -1, 4, 6, 2, 3, 5, 6, 0, 4, -1, 6, 0, 7, -1, 11, 5, 8, 6,
                10, -1, -1, 7, 9, 3, -1, 10, -1, 8, 9, 11, -1, 7, 10, -1, -1, 6};
        labelText = new byte[12];
        selectedLabel = -1;
        lastScore = 0;
        gridCells = new int[] {
            15, 2, -1, 1, -1, -1, 19, 1, 0, 2, -1, 3, 20, 0, 1, -1, -1, 4, 21, 1, 0, 4, 1, -1, 22, 0, 3, -1, 2, -1
        };
        hintFlag = 0;
        sortKeys = new int[200];
        bulletList = new Unit[200];
        bulletCount = 0;
        effects = new Unit[64];
        effectCount = 0;
        orderTable = new int[200];
        lastSaveSlot = 0;
        actors = new Unit[100];
        borderHeight = 3;
    }

    /**
     * Layout is a short count n, then n end offsets. Slice i runs from the previous end (0 for the
     * first) to end i. Example: count 2 with ends 3 and 7 gives slices [0,3) and [3,7).
     */
    private static byte[][] splitByOffsets(byte[] data, final byte[] offsets)
    {
        // A null offset table yields null rather than an empty array.
        if (offsets == null) 
            return (byte[][])null;
        short n;
        final byte[][] array = new byte[n = GameBase.readShort(offsets, 0)][];
        short end;
        short n2 = end = 0;
        int n3 = 0;
        for (int i = n3; i < n; ++i) {
            end = GameBase.readShort(offsets, i * 2 + 2);
            array[i] = new byte[end - n2];
            System.arraycopy(data, (int)n2, array[i], 0, (int)(end - n2));
            n2 = end;
        }
        return array;
    }
    
    private static void clearArrays(final byte[][] array) {
        if (array != null) {
            for (int i = 0; i < array.length; ++i) {
                array[i] = null;
            }
        }
        // Runs even for a null array, so this always requests a collection.
        System.gc();
    }
    
    static final byte[] getRecord(final int n) {
        return layoutA[n];
    }
    
    private static byte[] getDataBlock(final int n) {
        return dataBlocks[n];
    }
    
    private static int getNegatedValue(final int n) {
        return -sprites[n].getLineWidth(0);
    }
    
    private static void drawNumberSprite(final int n, final int n2, final int n3, final int n4, final int n5) {
        writeBytesFromStart(null);
        appendInt(n2);
        drawBuffered(n, spriteData, n3, n4, n5);
    }
    
    private static void drawBuffered(final int n, final byte[] array, final int n2, final int n3, final int n4) {
        drawSpriteBuffer(n, array, n2, n3, n4, -1, -1);
    }
    
    static void drawSpriteBuffer(final int n, final byte[] array, final int n2, final int n3, final int n4, final int n5, final int n6) {
        // spriteData is filled only up to fontOffset, so only that prefix is passed. Any other
        // array is used whole.
        final int n7 = (array == ScreenCanvas.spriteData) ? ScreenCanvas.fontOffset : array.length;
        ScreenCanvas.sprites[n].setText(array, 0, n7, n4, n5, n6);
        ScreenCanvas.sprites[n].draw(n2, n3, 0, SpriteSheet.textLength);
    }
    
    private static void placeSprite(final int n, final byte[] array, final int n2, final int n3) {
        final int n4 = (array == ScreenCanvas.spriteData) ? ScreenCanvas.fontOffset : array.length;
        ScreenCanvas.sprites[n].setText(array, 0, n4, n2, n3, -1);
    }
    
    private static void placeSpriteAt(final int n, final int n2, final int n3) {
        ScreenCanvas.sprites[n].draw(n2, n3, 0, SpriteSheet.textLength);
    }
    
    private static void drawSpriteClamped(final int n, final byte[] array, final int n2, final int n3, final int n4, final int n5, final int n6, int n7) {
        final int n8 = (array == ScreenCanvas.spriteData) ? ScreenCanvas.fontOffset : array.length;
        ScreenCanvas.sprites[n].setText(array, 0, n8, n4, n5, -1);
        // The last line is clamped so lineOffsets[n7 + 1] stays in range. n6 is not clamped.
        if (n7 > SpriteSheet.lineCount - 1) {
            n7 = SpriteSheet.lineCount - 1;
        }
        ScreenCanvas.sprites[n].draw(n2, n3, SpriteSheet.lineOffsets[n6], SpriteSheet.lineOffsets[n7 + 1]);
    }
    
    static final void setSpriteState(final int n, final int n2) {
        sprites[n].setStyle(n2);
    }
    
    private static int getSpriteField(final int n) {
        return sprites[n].width;
    }
    
    private static int getViewWidth() {
        return SpriteSheet.viewWidth;
    }
    
    private static int getViewHeight() {
        return SpriteSheet.viewHeight;
    }
    
    private static void resetBuffers() {
        // All text helpers write into this one 360-byte buffer. fontOffset is both the write
        // position and the text length.
        spriteData = new byte[360];
        writeBytesFromStart(null);
        textBuffer = new StringBuffer(15);
    }
    
    static void writeBytesFromStart(final byte[] array) {
        fontOffset = 0;
        writeBytes(array);
    }
    
    static void writeBytes(final byte[] array) {
        if (array == null) {
            return;
        }
        appendBytes(array, 0, array.length);
    }
    
    private static void appendBytes(final byte[] array, final int n, final int n2) {
        if (array == null) {
            return;
        }
        // n2 is an end index clipped to the source length, so this copies [n, min(n2, length)).
        // Nothing checks that spriteData has room.
        final int n3 = (array.length >= n2) ? (n2 - n) : (array.length - n);
        System.arraycopy(array, n, ScreenCanvas.spriteData, ScreenCanvas.fontOffset, n3);
        ScreenCanvas.fontOffset += n3;
    }
    
    static void appendInt(final int n) {
        ScreenCanvas.textBuffer.setLength(0);
        ScreenCanvas.textBuffer.append(n);
        // Digits and a leading '-' for negatives are stored as single bytes.
        for (int length = ScreenCanvas.textBuffer.length(), i = 0; i < length; ++i) {
            ScreenCanvas.spriteData[ScreenCanvas.fontOffset++] = (byte)(ScreenCanvas.textBuffer.charAt(i) & 0xFF);
        }
    }
    
    // Appends array, with the first occurrence of c replaced by array2.
    private static void appendSplitParts(final byte[] array, final byte[] array2, final char c) {
        final int length = array.length;
        int indexOfChar;
        if ((indexOfChar = indexOfChar(array, c)) < 0) {
            appendBytes(array, 0, length);
            return;
        }
        if (indexOfChar > 0) {
            appendBytes(array, 0, indexOfChar);
        }
        appendBytes(array2, 0, array2.length);
        if (indexOfChar + 1 <= length) {
            appendBytes(array, indexOfChar + 1, length);
        }
    }
    
    // Replaces the first occurrence of c in the buffer with the digits of n.
    private static void replaceCharWithInt(final char c, final int n) {
        final byte[] buffer = spriteData;
        int indexOfChar;
        // The search scans the whole 360-byte buffer, not just the first fontOffset bytes.
        if ((indexOfChar = indexOfChar(buffer, c)) < 0) {
            return;
        }
        textBuffer.setLength(0);
        textBuffer.append(n);
        final int length = textBuffer.length();
        // To make room, the tail after the marker shifts right by length-1. For example, a marker
        // at 2 with n=123 moves the tail from 3 to 5 and grows fontOffset by 2.
        if (indexOfChar + 1 < fontOffset) {
            final int n2 = indexOfChar + length;
            System.arraycopy(buffer, indexOfChar + 1, buffer, n2, fontOffset - indexOfChar);
            fontOffset += length - 1;
        }
        for (int i = 0; i < length; ++i) {
            buffer[indexOfChar + i] = (byte)(textBuffer.charAt(i) & 0xFF);
        }
    }
    
    private static int indexOfChar(final byte[] array, final char c) {
        for (int length = array.length, i = 0; i < length; ++i) {
            // Only the low byte of c is compared.
            if (array[i] == (byte)(c & '\u00ff')) {
                return i;
            }
        }
        return -1;
    }
    
    // Appends milliseconds as mm:ss, optionally followed by :hundredths.
    private static void appendTime(final int n, final boolean b) {
        // Example: 125430 ms gives minutes 2, seconds 5 and hundredths 43, printed as "02:05:43".
        // Minutes are not wrapped, so 100 or more print three digits.
        final int n2 = n / 60000;
        final int n3 = n / 1000 - n2 * 60;
        if (n2 < 10) {
            appendInt(0);
        }
        appendInt(n2);
        appendChar(':');
        if (n3 < 10) {
            appendInt(0);
        }
        appendInt(n3);
        if (b) {
            final int n5 = n / 10 % 100;
            appendChar(':');
            if (n5 < 10) {
                appendInt(0);
            }
            appendInt(n5);
        }
    }
    
    static final void appendChar(final char c) {
        ScreenCanvas.spriteData[ScreenCanvas.fontOffset++] = (byte)(c & '\u00ff');
    }
    
    ScreenCanvas(final Object o, final Object o2) {
        super(o, o2);
    }
    
    private static void releaseMedia() {
        GameBase.freeResources();
    }
    
    static final int getFrameCounter() {
        return GameBase.tickCount;
    }
    
    protected final void flushPendingSave() {
        // Music stops and appUrl clears only when the platform supports URLs and a URL is pending.
        if (Settings.urlSupported && appUrl != null) {
            stopMusic();
            appUrl = null;
        }
        super.flushPendingSave();
    }
    
    protected final void resumeGame() {
        super.resumeGame();
    }
    
    protected final void pauseGame() {
        loadPending = true;
        super.pauseGame();
        SoundManager.resume();
    }
    
    protected final void keyRepeated(final int n) {
    }
    
    // Blends colour n over n2 with weight n3 (0..256), keeping n2's alpha.
    private static int blendColor(final int n, final int n2, final int n3) {
        int n4 = 16711680;
        int n5 = n2 & 0xFF000000;
        // Weights at or beyond the ends return an input unchanged, alpha included.
        if (n3 <= 0) {
            return n2;
        }
        if (n3 >= 256) {
            return n;
        }
        while (n4 > 0) {
            // The red term can pass Integer.MAX_VALUE (0xFF0000 * 256 wraps negative), but the
            // arithmetic shift and the mask still keep the right eight bits. For example,
            // n=0xFF0000, n2=0x0000FF and n3=128 give 0x7F007F plus n2's alpha.
            n5 |= (((n & n4) * n3 + (n2 & n4) * (256 - n3)) >> 8 & n4);
            n4 >>= 8;
        }
        return n5;
    }
    
    private static int getNibble(final int n) {
        return ((ScreenCanvas.bankData[n] & 0xF0) >> 4);
    }
    
    private static int getBitFlag(final int n, final int n2) {
        // Shift binds looser than +, so this reads bit 4+n2; n2 must be 0 or 1 to stay within the
        // flags that setBitFlag writes.
        return ScreenCanvas.bankData[n] >> 4 + n2 & 0x1;
    }
    
    // Each cell packs two 15-bit values; 32767 marks an empty slot.
    private static int getPackedValue(final int n, final int n2) {
        if (n < 0 || n >= cellData2.length) {
            return -1;
        }
        // Half 0 is bits 0-14 and half 1 is bits 15-29. A word of -1 reads 32767 in both halves,
        // so both are empty.
        final int n3 = ScreenCanvas.cellData2[n] >> ((n2 == 0) ? 0 : 15) & 0x7FFF;
        if (n3 == 32767) {
            return -1;
        }
        return n3;
    }
    
    private static void setNibble(final int n, final int n2) {
        ScreenCanvas.bankData[n] = (byte)((ScreenCanvas.bankData[n] & 0xF) | (n2 & 0xF) << 4);
    }
    
    private static void setBitFlag(final int n, final int n2, final int n3) {
        // Flags sit at bits 4 and 5, the same bits getNibble reads, so setting either flag makes
        // the cell's nibble nonzero and isCellEmpty false.
        final int n4 = 1 << 4 + n2;
        ScreenCanvas.bankData[n] = (byte)((ScreenCanvas.bankData[n] & ~n4) | ((n3 != 0) ? n4 : 0));
    }
    
    private static void setPackedValue(final int n, final int n2, final int n3) {
        if (n < 0 || n >= cellData2.length) {
            return;
        }
        int n4 = 32767;
        // -1 is stored as the empty marker 32767. n3 is not masked, so it must be -1 or 0..32766
        // to stay inside its 15 bits.
        int n5 = (n3 != -1) ? n3 : 32767;
        if (n2 != 0) {
            n4 = (n4 << 15);
            n5 <<= 15;
        }
        cellData2[n] = ((cellData2[n] & ~n4) | n5);
    }
    
    static final boolean isCellEmpty(final int n, final int n2) {
        // Zero in the high nibble marks the cell empty.
        final int nibble = getNibble(n + n2 * mapColumns);
        if (nibble == 0) {
            return true;
        }
        return false;
    }
    
    // Converts diagonal coordinates to map cell coordinates; y's low bit picks the half-cell.
    static boolean isCellPassable(final int n, final int y) {
        // Example: (1001, 5) maps to cell (3, 2), half 1. Cells rejected by isOutOfBounds count as
        // blocked.
        final int mx = (n + y >> 1) - 500;
        final int my = (y - n >> 1) + 500;
        if (isOutOfBounds(mx, my)) {
            return false;
        }
        final int bitFlag;
        if ((bitFlag = getBitFlag(mx + my * mapColumns, y & 0x1)) == 0) {
            return true;
        }
        return false;
    }
    
    static int getCellValue(final int n, final int n2) {
        final int mx = (n + n2 >> 1) - 500;
        final int my = (n2 - n >> 1) + 500;
        final int n3 = mx + my * mapColumns;
        final int n4 = n2 & 0x1;
        // Both an out-of-bounds cell and an empty half return -1, so callers cannot tell them
        // apart.
        if (isOutOfBounds(mx, my)) {
            return -1;
        }
        return getPackedValue(n3, n4);
    }
    
    static void setCell(final int n, final int n2, final int bitFlag, final int n3) {
        final int mx = (n + n2 >> 1) - 500;
        final int my = (n2 - n >> 1) + 500;
        final int n4 = mx + my * mapColumns;
        final int n5 = n2 & 0x1;
        // Out-of-bounds writes are silently dropped.
        if (isOutOfBounds(mx, my)) {
            return;
        }
        setBitFlag(n4, n5, bitFlag);
        setPackedValue(n4, n5, n3);
    }
    
    static void markArea(final int n, final int n2, final int n3, final int n4, final int nibble) {
        // Coordinates carry 8 fraction bits and cells are 32 by 16 units: n = 3*32*256 = 24576
        // gives column 3.
        int sx = n / 32 >> 8;
        int sy = n2 / 16 >> 8;
        int ex = (n + n3) / 32 >> 8;
        int ey = (n2 + n4) / 16 >> 8;
        // Only the lower bounds are raised and the upper ones lowered. An area wholly off the map
        // leaves start above end, so it marks nothing.
        if (sx < 0) {
            sx = 0;
        }
        if (sy < 0) {
            sy = 0;
        }
        if (ex >= mapColumns) {
            ex = mapColumns - 1;
        }
        if (ey >= mapHeight) {
            ey = mapHeight - 1;
        }
        for (int i = sx; i <= ex; ++i) {
            for (int j = sy; j <= ey; ++j) {
                setNibble(i + j * mapColumns, nibble);
            }
        }
    }
    
    /**
     * Both bounds are inclusive: a distance equal to n5 or n6 still counts as inside.
     */
    static final boolean isWithinBox(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        if (((n - n3 >= 0) ? (n - n3) : (-(n - n3))) <= n5 && ((n2 - n4 >= 0) ? (n2 - n4) : (-(n2 - n4))) <= n6) {
            return true;
        }
        return false;
    }
    
    private static boolean isNear(final Unit unit, final Unit unit2, final int n, final int n2) {
        return isWithinBox(unit.x, unit.y, unit2.x, unit2.y, n, n2);
    }
    
    private static int chebyshevDistance(final int n, final int n2, final int n3, final int n4) {
        if (((n - n3 >= 0) ? (n - n3) : (-(n - n3))) > ((n2 - n4 >= 0) ? (n2 - n4) : (-(n2 - n4)))) {
            return (n - n3 >= 0) ? (n - n3) : (-(n - n3));
        }
        return (n2 - n4 >= 0) ? (n2 - n4) : (-(n2 - n4));
    }
    
    // Length of a path through an intermediate point unless the points lie on one diagonal.
    static int estimateCost(final int n, final int n2, final int n3, final int n4) {
        // The straight case is dy == dx/2. (0,0) to (4,2) is measured directly. (0,0) to (4,0)
        // goes through (2,-1). The long casts keep the squared terms from overflowing int.
        if (((n2 - (n4 - (128 * (n3 - n) >> 8)) >= 0) ? (n2 - (n4 - (128 * (n3 - n) >> 8))) : (-(n2 - (n4 - (128 * (n3 - n) >> 8))))) != 0) {
            final int n5 = n3 + n + (n2 - n4 << 8) / 128 >> 1;
            final int n6 = n4 + n2 + (128 * (n - n3) >> 8) >> 1;
            return GameBase.isqrt((long)(n - n5) * (n - n5) + (long)(n2 - n6) * (n2 - n6)) + GameBase.isqrt((long)(n5 - n3) * (n5 - n3) + (long)(n6 - n4) * (n6 - n4));
        }
        return GameBase.isqrt((long)(n - n3) * (n - n3) + (long)(n2 - n4) * (n2 - n4));
    }
    
    private static int distance(final int n, final int n2, final int n3, final int n4) {
        return chebyshevDistance(n, n2, n3, n4);
    }
    
    private static void initSearchArrays() {
        ScreenCanvas.pathBuffer = new int[12];
        ScreenCanvas.focusIndex = 0;
        // The search holds at most 24*24 = 576 nodes. addNode does not check this limit, so a
        // search must stay within it.
        ScreenCanvas.nodeX = new int[24 * 24];
        ScreenCanvas.nodeY = new int[24 * 24];
        ScreenCanvas.nodeCost = new int[24 * 24];
        ScreenCanvas.nodeParent = new int[24 * 24];
        ScreenCanvas.nodeClosed = new byte[24 * 24];
        cursorY4 = 0;
        final int length;
        ScreenCanvas.cellData2 = new int[length = mapColumns * mapHeight];
        for (int i = 0; i < length; ++i) {
            // -1 marks both packed halves of every cell empty.
            ScreenCanvas.cellData2[i] = -1;
        }
    }
    
    /**
     * f = g + Chebyshev distance to the goal held in (bufferWidth, bufferHeight).
     */
    private static int getTotalCost(final int n) {
        return ScreenCanvas.nodeCost[n] + distance(ScreenCanvas.nodeX[n], ScreenCanvas.nodeY[n], ScreenCanvas.bufferWidth, ScreenCanvas.bufferHeight);
    }
    
    /**
     * cursorY4 is both the node count and the next free slot. Only nodes added open (n4 == 0)
     * raise openCount.
     */
    private static void addNode(final int n, final int n2, final int n3, final int n4, final int n5) {
        ScreenCanvas.nodeX[ScreenCanvas.cursorY4] = n;
        ScreenCanvas.nodeY[cursorY4] = n2;
        ScreenCanvas.nodeCost[cursorY4] = n3;
        ScreenCanvas.nodeClosed[cursorY4] = (byte)n4;
        ScreenCanvas.nodeParent[cursorY4] = n5;
        ScreenCanvas.cursorY4++;
        if (n4 == 0) {
            ScreenCanvas.openCount++;
        }
    }
    
    private static void selectBestNode() {
        // If no open node scores below 100000, bestNodeIndex keeps its old value, so callers must
        // check bestCost. On ties the lowest index wins.
        ScreenCanvas.bestCost = 100000;
        for (int i = 0; i < ScreenCanvas.cursorY4; ++i) {
            if (ScreenCanvas.nodeClosed[i] == 0) {
                final int totalCost;
                if ((totalCost = getTotalCost(i)) < ScreenCanvas.bestCost) {
                    ScreenCanvas.bestCost = totalCost;
                    ScreenCanvas.bestNodeIndex = i;
                }
            }
        }
    }
    
    private static int findNodeIndex(final int n, final int n2) {
        for (int i = 0; i < ScreenCanvas.cursorY4; ++i) {
            if (ScreenCanvas.nodeX[i] == n && ScreenCanvas.nodeY[i] == n2) {
                return i;
            }
        }
        return -1;
    }
    
    // Returns true once the goal is reached; blocked neighbours of the goal are recorded in cursorY3.
    private static boolean relaxNode(final int n, final int n2, final int n3, final int n4) {
        // Refuses to step straight back to the expanded node's own parent.
        if (ScreenCanvas.nodeX[ScreenCanvas.nodeParent[n4]] == n && ScreenCanvas.nodeY[nodeParent[n4]] == n2) {
            return false;
        }
        // The goal is added and reported before any passability test, so a blocked goal still ends
        // the search.
        if (ScreenCanvas.bufferWidth == n && ScreenCanvas.bufferHeight == n2) {
            ScreenCanvas.bestNodeIndex = ScreenCanvas.cursorY4;
            addNode(ScreenCanvas.bufferWidth, ScreenCanvas.bufferHeight, n3, 0, n4);
            return true;
        }
        // Passability is tested only when diagonalAllowed is set; otherwise every cell counts as
        // open.
        if (ScreenCanvas.diagonalAllowed && !isCellPassable(n, n2)) {
            if (((n - ScreenCanvas.bufferWidth >= 0) ? (n - ScreenCanvas.bufferWidth) : (-(n - ScreenCanvas.bufferWidth))) <= 1 && ((n2 - ScreenCanvas.bufferHeight >= 0) ? (n2 - ScreenCanvas.bufferHeight) : (-(n2 - ScreenCanvas.bufferHeight))) <= 1) {
                // Bit index is (dx+1)*3 + (dy+1) in 0..8 around the goal; dx=1, dy=0 sets bit 7.
                final int n5 = (n - ScreenCanvas.bufferWidth + 1) * 3 + n2 - ScreenCanvas.bufferHeight + 1;
                ScreenCanvas.cursorY3 |= 1 << n5;
            }
            return false;
        }
        final int findNodeIndex;
        // Lookup is a linear scan, so each relaxation costs O(node count).
        if ((findNodeIndex = findNodeIndex(n, n2)) == -1) {
            addNode(n, n2, n3, 0, n4);
        }
        else if (n3 < ScreenCanvas.nodeCost[findNodeIndex]) {
            ScreenCanvas.nodeCost[findNodeIndex] = n3;
            ScreenCanvas.nodeParent[findNodeIndex] = n4;
            ScreenCanvas.nodeClosed[findNodeIndex] = 0;
        }
        return false;
    }
}
