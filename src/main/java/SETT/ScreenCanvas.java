/*
 * Runs the game's screens on a fixed loop: runFrame advances loadStep, calls the update for the
 * current gameState (boot, menu loader, level loader, full-screen menus, dialogs, map play and
 * menus over the map), and paintScene then calls the matching painter. All state lives in static
 * fields shared by these methods: text is built in textBytes and drawn with the sprites sheets,
 * the map lives in per-cell arrays, and units sit in a 600-slot table that the movingUnits,
 * sceneryUnits, triggerUnits, actors and selection lists refer to. Loaders run one numbered step
 * per frame and lower loadStep to repeat a step. Menus are layouts of packed short entries, opened
 * and closed through a stack of saved states, and redraws are driven by the dirtyFlags and
 * backgroundDirty masks. During play, scene scripts move the camera and actors, routes built
 * between actors repaint overlay tiles, and the results feed the per-level records.
 */
package SETT;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import jukebox.GameState;

/**
 * Static game logic on top of MediaResources: every field and method here is static, and the
 * constructor only forwards its two arguments to the superclass. Inherited statics used
 * unqualified include gameState, canvasGraphics, resetRequested, tickCount and frameTime.
 */
public final class ScreenCanvas extends MediaResources {

    /**
     * Records of the current stage, cut from the stage's first entry pair by loadLevel.
     * getRecord(n) returns slice n, and most on-screen text is drawn from here by record number.
     * clearArrays nulls the old slices before each reload, so a record array must not be kept
     * across a call to loadLevel.
     */
    static byte[][] globalRecords;
    /**
     * Blocks of the stage's level-specific entry pair, also cut by loadLevel and read through
     * getDataBlock: the scroll text entries 0..8, block 1 that stampVersion patches, boot-screen
     * blocks 7 and 11, and the scene text blocks that loadTextBlock pages through.
     */
    static byte[][] dataBlocks;
    /**
     * Shared text assembly buffer. writeBytesFromStart, writeBytes, appendInt, appendChar and
     * appendTime all write at textEnd, and drawSpriteBuffer and placeSprite recognise this exact
     * array and pass only its first textEnd bytes. A helper that draws textBytes must finish
     * building before anything restarts the buffer, because every builder shares it.
     */
    static byte[] textBytes;
    static int textEnd;
    static StringBuffer textBuffer;
    /**
     * Sprite slots that buildSlot leaves alone: isNotExcluded is false for them, so no part is
     * built and their raw data is never freed.
     */
    static final byte[] excludedIds =
            {12, 13, 14, 27, 38, 41, 42, 43, 44, 45, 46, 48, 49, 50, 53};
    static final int excludedCount = excludedIds.length;
    /**
     * Sprite slots kept by unloadUnused: slots 3 to 5, which the text helpers draw with, and slot
     * 60, which supplies arrows, boxes and other panel glyphs, so these survive every level and
     * menu reload.
     */
    static final byte[] lockedIds =
            {3, 4, 5, 60};
	
	/**
	 * Three-byte records searched by indexOfEntry on their first byte; setupHud marks the middle
	 * byte of each record as a sound to load. The third byte is not read in this class.
	 */
	static final byte[] selectionSoundTable = {
		0, 14, 1, 1, 15, 1, 2, 16, 1, 3, 19, 1, 4, 16, 1,
		5, 16, 1, 6, 16, 1, 7, 17, 1, 8, 17, 1, 10, 16, 1, 11, 20,
		1, 14, 18, 1
	};
	
	// pairs of sound index and loop count
	static final byte[] soundTable = {
			0, 3, 14, 5, 15, 3, 16, 4, 11, 2,
			6, 0, 7, 0, 8, 0
	};
    /**
     * One value per sound index 0..27. loadStage passes delayTable[index] to
     * SoundManager.setDuration right after loading that sound, and only while Sound.enabled is
     * set.
     */
    static final int[] delayTable = {
        43000, 4000, 0, 19000, 0, 5000, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 12000, 12000, 13000
    };
/**
 * Tile sheet slot per level, indexed by difficulty: levels 0..11 use slot 58, and indices 12 and
 * 13 hold -1. drawTile draws ground tiles from this slot, setupLevel marks it for loading, and
 * getLevelMusic chooses music by it.
 */
static final int[] levelTileSheets = {58,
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
/**
 * Overlay sheet slot per level, all 59. drawTile draws overlays from it, and applyTransitions and
 * setTileState subtract 59 from it to choose the frame table, which is therefore frames[0] for
 * every level.
 */
static final int[] levelOverlaySheets = {59,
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
    /**
     * Holds no rows, so initLevelCounters gives blockOffsets a length of zero.
     */
    static final int[][] emptyRows = new int[0][];
    /**
     * One threshold per HUD slot: initResources shows slot i from the start when LAYOUT_ORDER[i]
     * is below difficulty; otherwise the slot stays hidden until handleAction 54 reveals it.
     */
    static final int[] LAYOUT_ORDER = new int[]{
        1, 0, 0, 2
    };
    /**
     * Bitmask of screen parts to redraw, -1 meaning everything. Bits used here: 1 the map view, 2
     * the text box, 8 and 16 menu content and cursor, and 64, 128, 256 and 512 the four HUD slots
     * (960 all together). Painters clear the bits they have handled.
     */
    static int dirtyFlags;
    /**
     * Nonzero makes painters that keep a back buffer rebuild it. renderFrame and drawMenuScreen
     * set it back to 0 after drawing a frame.
     */
    static int backgroundDirty;
    static SpriteSheet[] sprites;
    /**
     * Result of findPath: up to 12 packed steps, of which pathStepCount are used, leading from the
     * start to (pathEndX, pathEndY).
     */
    static int[] pathBuffer;
    static int pathStepCount;
    static int pathEndX;
    static int pathEndY;
    /**
     * Goal cell of the current findPath call, read by getTotalCost for the heuristic and by
     * relaxNode to detect arrival.
     */
    static int goalX;
    static int goalY;
    /**
     * 3x3 bitmask of blocked cells around the goal, filled by relaxNode during a search; findPath
     * itself does not clear it.
     */
    static int blockedGoalNeighbours;
    static int bestNodeIndex;
    static int bestCost;
    /**
     * When true, relaxNode refuses any cell for which isCellPassable is false; when false every
     * cell counts as open.
     */
    static boolean avoidBlockedCells;
    /**
     * Node pool of the path search, 576 entries each, filled in order by addNode. searchNodeCount
     * is the fill level, openCount the number of open nodes and nodeParent the pool index of each
     * node's parent.
     */
    static int[] nodeX;
    static int[] nodeY;
    static int[] nodeCost;
    static int[] nodeParent;
    static byte[] nodeClosed;
    static int searchNodeCount;
    static int openCount;
    static int[] blockOffsets;
    /**
     * Credits scroll state of menu mode 2: y of the top entry, its index 0..8, its measured height
     * plus the gap, and the gap taken from sheet 3.
     */
    static int scrollTopY;
    static int topScrollEntry;
    static int topEntryHeight;
    static int textSpacing;
    /**
     * Off-screen image: 240x320 for menus and 288x304 as the tile ring during play (see
     * scrollViewTo). beginDraw makes canvasGraphics draw into it through backBufferGraphics.
     */
    static Image backBuffer;
    static Graphics backBufferGraphics;
    /**
     * The screen's Graphics, saved in enterScreen step 1; endDraw switches canvasGraphics back to
     * it after drawing into the back buffer.
     */
    static Graphics graphics;
    /**
     * Unit the camera eases toward in updateCamera; null while a scene moves the camera itself.
     */
    static Unit followTarget;
    /**
     * Frames of camera shake left, set by handleAction 3 and counted down in updateCamera.
     */
    static int shakeAmount;
    static byte[] tileMap;
    /**
     * Scene script index built by loadScript: scriptGroupCount groups with ids in scriptGroupIds
     * and entry counts in groupEntryCounts. The entries of group g start after all entries of
     * groups 0..g-1, which is how beginScene, activateScriptGroup and countGroupMembers find them.
     */
    static int scriptGroupCount;
    static short[] scriptGroupIds;
    static byte[] groupEntryCounts;
    /**
     * Per-entry state, one slot per script entry: entryOffsets (with a sentinel after the last
     * entry), tick counters, types, flags, resume positions, per-tick deltas and the attached
     * actor. In entryFlags, value 1 turns on tweening between keyframes, value 2 restarts the
     * entry when it ends, and value 4 marks it running.
     */
    static int scriptEntryCount;
    static short[] entryOffsets;
    static byte[] scriptBytes;
    static short[] entryCounters;
    static byte[] entryTypes;
    static byte[] entryFlags;
    static short[] entryResume;
    static int[] entryDx;
    static int[] entryDy;
    static Unit[] entryActors;
    /**
     * First entry and entry count of the group run by the current scene, set in beginScene.
     */
    static int activeCount;
    static int activeStart;
    /**
     * Set by beginScene when the scene key is already listed in playedSceneKeys.
     */
    static boolean slotFound;
    /**
     * Group index waiting for beginScene in normal play, or -1 when none is queued.
     */
    static int pendingScriptGroup;
    /**
     * Keys of scenes already played, each (difficulty << 8) + group + 1; 0 marks a free slot, so
     * the list ends at the first 0.
     */
    static short[] playedSceneKeys = new short[128];
    /**
     * Follow target saved while a scene runs and restored by enterMapState.
     */
    static Unit savedFollowTarget;
    static int[] effectQueue;
    static int selectableCount;
    static int cursorY;
    static int cursorZ;
    static int[] selectableSlots;
    /**
     * Queue of up to 20 text block numbers for scenes. textQueueIndex is the entry being shown,
     * currentTextBlock its first block (-1 when none), textBlockCount how many blocks belong to it
     * and textBlockOffset the block on screen.
     */
    static short[] textQueue;
    static int textQueueLength;
    static int currentTextBlock;
    static int textBlockCount;
    static int textQueueIndex;
    static int textBlockOffset;
    /**
     * Text box paging: first line shown, lines per page, total lines of the block and pixel height
     * of one line.
     */
    static int firstVisibleLine;
    static int linesPerPage;
    static int textLineCount;
    static int rowHeight;
    /**
     * Horizontal slide-in offset of the text box in pixels; drawTextBox halves it each frame.
     */
    static int slideOffset;
    /**
     * Map sub-state while gameState is 8: 0 normal play, 1 scene running, 2 scene just ended, 4
     * the overlay started by startIntro.
     */
    static int playState;
    static int frameCounter;
    /**
     * Level number used to index levelTileSheets, levelRecords and the per-level archive entries;
     * 12 means no playable level and selects the menu map's data.
     */
    static int difficulty = 12;
    static int lastLevel = 12;
    static Unit playerSprite;
    static Unit cameraSprite;
    static int fillColor = 0;
    /**
     * Frames left before updateInput opens menu 9 by itself; -1 disables the countdown.
     */
    static int timeoutFrames = -1;
    /**
     * Set for one frame when key 5 lands on empty ground; updateInput then calls
     * Unit.spawnFromPoint after the units have been updated.
     */
    static boolean groundClickPending;
    /**
     * Reset at the start of each updateInput; while true, handleAction 0 also shows a floating
     * number at the cursor.
     */
    static boolean clickTriggerFired;
    static int tempR = 0;
    static int lastScrollY = 0;
    /**
     * Tile ring state for scrollViewTo: anchorCol and anchorRow give the map tile at the ring's
     * logical top-left, viewCol and viewRow where that tile sits inside the 9x19 ring, and
     * fullTileRedraw asks for a complete redraw on the next scroll.
     */
    static int anchorCol = 0;
    static int anchorRow = 0;
    static int viewCol = 0;
    static int viewRow = 0;
    static boolean fullTileRedraw = false;
    static int activeSpriteIndex;
    static int[] colorsA = new int[8];
    static int[] colorsB = new int[8];
    static int[] colorsC = new int[8];
    static int lastSelection = -1;
	/**
	 * Static level objects, up to 350: sheet, frame, layer 0..2, position in pixels, id and flags
	 * (value 1 draws orbit rings, value 2 hides the object). An entry with sheet -1 stands for
	 * sceneryUnits[frame].
	 */
	static int objectCount;
    static int sceneryUnitCount;
	static byte[] objectSheet;
	static byte[] objectFrame;
	static byte[] objectLayer;
    static short[] objectX;
    static short[] objectY;
	static short[] objectId;
    static byte[] objectFlags;
    /**
     * Scene script bytes of the level, parsed by loadScript in initGame.
     */
    static byte[] sceneScript;
    static Unit[] sceneryUnits;
    /**
     * Size of the 64-pixel object grid built by buildCellGrid; cellStarts has one more entry than
     * there are cells.
     */
    static int gridCols;
    static int gridRows;
    static short[] auxTableB;
    static short[] auxTableC;
	/**
	 * Visible objects per layer, up to 100 each, refreshed by collectCellSprites when the camera
	 * enters another grid cell and kept sorted by y then x.
	 */
	static int[] layerCounts;
	static short[][] layerObjects;
    /**
     * Grid cell of the last collectCellSprites pass; buildCellGrid sets -1 so the next updateView
     * collects again.
     */
    static int cachedCellX;
    static int cachedCellY;
    /**
     * Indexed by menuPage, the number of items on each of the six pages of menu 18; enterMenu,
     * updateScroll, updateScrollBounds and paintMenu use it as the page's item count.
     */
    static final int[] columnWidths =
            {5, 6, 5, 4, 5, 4};
    /**
     * Menu 18 scrolling: the current page, the top of the first item shown, and (below) the
     * indices of the first and last items shown and the bottom of the last one.
     */
    static int menuPage;
    static int firstItemTop;
    static int keyCount;
    static int lastItemBottom;
    static int lastItem;
    /**
     * Heights of the items on the current page, measured by the non-drawing pass in enterMenu.
     */
    static int[] pageHeights = new int[10];
    public static String fullVersionUrlAttr = "MIDLET-FULLVERSION-URL";
    /**
     * Sound id of the music channel captured by the first markNodeVisited, -1 before that. Key 21
     * of the main menu ends the game when it is 0 or less, and drawSelectionInfo appends appStatus
     * + 48 as a character to the credit line.
     */
    public static byte appStatus = -1;
    /**
     * Record 19 followed by that character, built once by drawSelectionInfo.
     */
    public static byte   [] credit = null;
    /**
     * Passed to drawBuffered as the y position of the credit line in the main menu.
     */
    public static int scoreDigits = 5;
    /**
     * Play time per level in milliseconds; timeLeft counts down from it in updateTimer, and once
     * it drops below zero the game goes to state 12.
     */
    public static int timeLimit = 120000;
    public static int timeLeft = ScreenCanvas.timeLimit;
    
    /**
     * Record 18 plus four bytes that drawHud rewrites every frame with the remaining time.
     */
    public static byte   [] credit2 = null;
    /**
     * Time of the previous updateTimer call, from System.currentTimeMillis.
     */
    public static long lastTick = 0L;
    /**
     * Image drawn beside locked menu rows, loaded on first use by drawLock.
     */
    public static Image lockImage = null;
    /**
     * Set to fullVersionUrlAttr by key 20 of the main menu or menu 9. runFrame and
     * flushPendingSave act on it while it is non-null, and a non-null value keeps runFrame from
     * destroying the MIDlet at shutdown.
     */
    public static String appUrl = null;
    /**
     * Stage passed to loadLevel; loadLevel stores its argument here, so later reloads use the same
     * stage.
     */
    static int currentLevel2 = 100;
    static short[] spriteLoadFlags;
    static int cursorFrame;
    static boolean needsRepaint;
    /**
     * Per map cell, the tile frame of the ground and of the overlay layer; 255 means none.
     */
    static byte[] groundTiles, overlayTiles;
    /**
     * Per map cell, two 15-bit occupants (see getPackedValue); initSearchArrays allocates it and
     * sets every cell to -1.
     */
    static int[] cellOccupants;
    /**
     * Per map cell: the low nibble holds the tile draw flags that drawTile uses, bits 4 and 5 the
     * blocked flags of the cell's two halves, and the whole high nibble is what getNibble and
     * setNibble read and write.
     */
    static byte[] tileAttributes;
    static byte[] effects2;
    /**
     * Map size in cells of 32x16 pixels; readMapSize sets both.
     */
    static int mapColumns, mapHeight;
	static int tileCount;
    /**
     * Per map cell: low 3 bits the route level, bits 3 and up the row of the frame table found by
     * applyTransitions; 0 means the cell takes no transitions.
     */
    static short[] levelShorts;
    /**
     * Transition frames: one table of transitionRows rows by transitionColumns columns, loaded by
     * loadFrames.
     */
    static byte[][] frames;
    static int frameSetIndex;
    static int transitionColumns;
    static boolean bgScrolling;
    static int transitionRows;
    static boolean isMuted;
    /**
     * One byte per level 0..11: bits 0..2 progress and bits 3..4 star rating.
     */
    static byte[] levelRecords;
    static short selectedLabel;
    static int[] iconStates;
    static int dialogId;
    static int phase;
    static boolean inputLocked;
    /**
     * History of the last three map events, newest at index 0: type, text record, position and an
     * extra value; historyCounts holds the display counters and actionIndex the entry that key 16
     * jumped to last.
     */
    static int[] historyValues;
    static int[] actionX;
    static int[] actionY;
    static int[] actionType;
    static int[] actionValues;
    static int actionCount;
    static int[] historyCounts;
    static int visibleHistoryCount;
    static int historyTop;
    static int scrollOffset;
    static int scrollTarget;
    static int actionIndex;
    static int[] historyOffsets;
    /**
     * Objective list of up to 20 entries: trigger index, text record, state bits (1 checked, 2
     * group header), height, gap kept below a header, and an animation counter.
     */
    static int[] itemIds;
    static int[] itemStates;
    static int itemTotal;
    static int markedCount;
    /**
     * Selected header index and the range shown, from topIndex down to bottomIndex, with its total
     * height.
     */
    static int buttonIndex;
    static int topIndex;
    static int bottomIndex;
    static int visibleHeight;
    static int[] itemHeights;
    static int[] itemCounters;
    static int[] itemGaps;
    /**
     * True while an objective entry is still animating; drawItemList recomputes it on every draw.
     */
    static boolean alarmActive;
    static boolean alarmPending;
    static int dustCount;
    /**
     * Per unit type: -1 not announced, 2 waiting, 0 ready to announce in menu 15, 1 announced.
     */
    static int[] availability;
    static int pageIndex;
    static boolean newUnitTypesReady;
    static int bonusPoints;
    static int comboCount;
    /**
     * Bit n set means hint box n was confirmed and will not open again.
     */
    static int shownHintBoxes;
    static int highScore;
    static boolean blinkOn;
    static long blinkTimestamp;
    static boolean pendingFlag;
    static boolean canAdvance;
    /**
     * Result statistics of the level, 39 entries, filled by updateAll (elapsed time in [0]) and by
     * updateStats.
     */
    static int[] statValues;
	/**
	 * Unit tree for menu 14, six ints per node: type, flags (low two bits the child count), then
	 * four links to other nodes by index, -1 for none. Nodes are stored depth-first, the order
	 * drawNode walks them.
	 */
	static int[] unitList;
    static int currentNode;
    /**
     * Per resource slot: -1 once seen (set by loadSlotFlags), else 0.
     */
    static int[] slotFlags;
    /**
     * Slot menu (mode 10) state: the cursor slot, the drag phase 0..2, the recipient and donor
     * slots and the amount chosen.
     */
    static int cursorSlot;
    static int dragState;
    static int dragRecipient;
    static int dragDonor;
    static int dragAmount;
    /**
     * Set by loadSlotFlags; while false, command 3 in menu 10 just closes the menu and the
     * exchange row is not drawn.
     */
    static boolean flagOne;
    static int cursorX2;
    static int cursorY5;
    /**
     * Menu layouts: entry 0 is the title, entries 1..length-3 the items and the last two the left
     * and right soft keys. Each entry keeps an id in its low 11 bits and state bits above: 0x800,
     * 0x1000 and 0x8000 block activation, 0x2000 and 0x8000 make it unselectable, and 0x4000 hides
     * it.
     */
    static short[][] layouts;
    /**
     * Layout of the current menuMode. setMenu points it into layouts, so writing to it changes
     * that stored layout for later openings too.
     */
    static short[] currentLayout;
    /**
     * Index of the focused item in currentLayout.
     */
    static int menuCursor;
    static int menuMode;
    /**
     * Counts made by setMenu: visible rows, and rows the cursor may rest on.
     */
    static int menuRowCount;
    static int focusableCount;
    /**
     * Frame counters for arrow and cursor blinking, restarted by setMenu.
     */
    static int arrowBlinkTick;
    static int cursorBlinkTick;
    /**
     * Ticks left before a deferred activation fires in handleMenuInput; 0 when none is pending.
     */
    static int activationDelay;
    /**
     * Set by setMenu in states 5 and 9; while true, selecting an item waits activationDelay ticks
     * before acting.
     */
    static boolean deferredAction;
    /**
     * Unit slot table of 600 entries; the slot index is what scripts, selection lists and markers
     * refer to.
     */
    static Unit[] units;
    /**
     * Draw sort keys and the sorted index order of movingUnits, 200 each to match movingUnits.
     */
    static int[] sortKeys;
    /**
     * Units updated and drawn each frame, kept ordered by drawLayer as they are inserted by
     * addMovingUnit.
     */
    static Unit[] movingUnits;
    static int movingUnitCount;
    /**
     * Trigger units, up to 64, ticked after the others and rendered after all objects.
     */
    static Unit[] triggerUnits;
    static int triggerCount;
    static int[] orderTable;
    /**
     * HUD counters behind slots 1 and 2: markers shown and their total, buildings active and their
     * total.
     */
    static int liveMarkerCount;
    static int visibleMarkerCount;
    static int totalBuildingCount;
    static int activeBuildingCount;
    static int lastTierValue;
    /**
     * Value 0..2 derived from stats[2] by updateTierState.
     */
    static int tier;
    /**
     * Per HUD slot: whether it is shown, and a reveal countdown of 14 frames during which its
     * label is held back.
     */
    static byte[] hudSlotShown;
    static int[] hudSlotRevealTimers;
    /**
     * Left edge reserved at the top right for the selected unit's timer; drawHistory narrows its
     * text by the difference from 240.
     */
    static int timerTextLeft;
    static int listedUnitCount;
    /**
     * Up to 150 units, each told its position here through unit.index.
     */
    static Unit[] listedUnits;
    static int introDone;
    /**
     * Resource amounts, 26 shorts: 0..12 are the resources and 13..25 are cleared by loadStats.
     */
    static short[] stats;
    /**
     * Per resource, nonzero once seen; the slot menu shows only those slots.
     */
    static byte[] bitmapData;
    static byte[] reservedStock;
    /**
     * Unit slots of the level's markers, up to 40.
     */
    static int[] markerIds;
    static int markerCount;
    /**
     * Hint box id handed from handleAction 6 to handleFireKey; -1 means the box is not recorded.
     */
    static int hintBoxBit;
    /**
     * Routes between endpoint actors, see buildPathTable.
     */
    static byte[][] routeTable;
    static int actorCount;
    static int routeEndpointCount;
    /**
     * Actors from the level script in script order; route endpoints come first.
     */
    static Unit[] actors;
    /**
     * Saved unit records in 1280 bytes, see writeUnit.
     */
    static byte[] recordBuffer;
    static int recordCount;
    /**
     * Phase of the orbit animation, advanced by advanceTimer.
     */
    static int gameTime;
    /**
     * Position of the range hint drawn by drawRangeCircle.
     */
    static int helpX;
    static int helpY;
    /**
     * Per sound index 0..27, set when loadStage should load that sound.
     */
    static byte[] loadedFlags;
    /**
     * Sound switches: effectsEnabled gates channel 0, musicOn channel 1, and soundEnabled the
     * vibration.
     */
    static boolean effectsEnabled;
    static boolean musicOn;
    static boolean soundEnabled;
    /**
     * Set by pauseGame; checked when resetRequested arrives to decide whether music restarts.
     */
    static boolean loadPending;
    /**
     * 1 at normal speed; toggleFastMode switches it to fastSpeed and back.
     */
    static int gameSpeed;
    static int fastSpeed;
    /**
     * Unit slot whose countdown processSelectedUnit shows, -1 for none.
     */
    static int selectedUnitSlot;
    /**
     * Strip of one colour used by fillRect: 4800 ints and the colour they currently hold.
     */
    static int fillBufferColor;
    static int[] fillBuffer;

    static {
        String[] languages = {"EN", "FR", "ES", "DE", "IT", "PT", "BR"};
        // The first enterScreen call sees this and runs hideNotify and showNotify once.
        needsRepaint = true;
        int[] linkTable = {1, -1, 4, -1, -1, 0, 2, -1, -1, 4, 3, 1, -1, 4, 6, 2, 3, 5, 6, 0, 4, -1, 6, 0, 7, -1, 11, 5, 8, 6,
                10, -1, -1, 7, 9, 3, -1, 10, -1, 8, 9, 11, -1, 7, 10, -1, -1, 6};
        // One record byte per level 0..11, see getStars and getProgress.
        levelRecords = new byte[12];
        selectedLabel = -1;
        shownHintBoxes = 0;
        // Five tree nodes of six ints each; node 0 has two children (flags 2), and drawNode reads
        // them depth-first.
        unitList = new int[] {
            15, 2, -1, 1, -1, -1, 19, 1, 0, 2, -1, 3, 20, 0, 1, -1, -1, 4, 21, 1, 0, 4, 1, -1, 22, 0, 3, -1, 2, -1
        };
        activationDelay = 0;
        // These capacities are linked: addMovingUnit stops at 200 and resetLevel rewrites
        // orderTable[0..199], so sortKeys, movingUnits and orderTable must stay at least 200 long.
        sortKeys = new int[200];
        movingUnits = new Unit[200];
        movingUnitCount = 0;
        triggerUnits = new Unit[64];
        triggerCount = 0;
        orderTable = new int[200];
        hintBoxBit = 0;
        actors = new Unit[100];
        // Game speed while fast mode is on.
        fastSpeed = 3;
    }

    /**
     * Cuts data into slices using the table in offsets: a short count at 0, then one end offset
     * per slice at 2, 4, 6 and so on, each slice starting where the previous one ended. For
     * example count 2 with ends 5 and 9 gives data[0..5) and data[5..9). A null table returns
     * null.
     */
    private static byte[][] splitByOffsets(byte[] data, final byte[] offsets)
    {
        if (offsets == null) 
            return null;
        short count;
        final byte[][] array = new byte[count = MediaResources.readShort(offsets, 0)][];
        short end;
        short sliceStart = end = 0;
        int n3 = 0;
        for (int i = n3; i < count; ++i) {
            end = MediaResources.readShort(offsets, i * 2 + 2);
            array[i] = new byte[end - sliceStart];
            System.arraycopy(data, (int)sliceStart, array[i], 0, (int)(end - sliceStart));
            sliceStart = end;
        }
        return array;
    }
    
    /**
     * Nulls every slice so the old records can be collected before the next stage is read, then
     * asks for a collection; a null array only triggers the collection.
     */
    private static void clearArrays(final byte[][] array) {
        if (array != null) {
            for (int i = 0; i < array.length; ++i) {
                array[i] = null;
            }
        }
        System.gc();
    }
    
    /**
     * No range check: n must be below the number of records loadLevel cut for the stage.
     */
    static final byte[] getRecord(final int n) {
        return globalRecords[n];
    }
    
    private static byte[] getDataBlock(final int n) {
        return dataBlocks[n];
    }
    
    /**
     * Negated top of glyph 0 of sheet n, positive when glyphs reach above their anchor; paintMenu
     * widens its clip upward by this much.
     */
    private static int getNegatedLineWidth(final int n) {
        return -sprites[n].getGlyphTop(0);
    }
    
    /**
     * Replaces the contents of textBytes with value in decimal, then draws it on sheet with the
     * given anchor.
     */
    private static void drawNumberSprite(final int sheet, final int value, final int posX, final int posY, final int anchor) {
        writeBytesFromStart(null);
        appendInt(value);
        drawBuffered(sheet, textBytes, posX, posY, anchor);
    }
    
    /**
     * Draws with -1 for both layout limits that drawSpriteBuffer passes on to setText.
     */
    private static void drawBuffered(final int sheet, final byte[] array, final int posX, final int posY, final int anchor) {
        drawSpriteBuffer(sheet, array, posX, posY, anchor, -1, -1);
    }
    
    /**
     * Lays the text out with setText, then draws the laid-out glyphs from 0 to
     * SpriteSheet.textLength. The layout results (textLength, lineCount, lineOffsets, viewWidth,
     * viewHeight) are static fields of SpriteSheet, so they describe whichever setText ran last,
     * on any sheet.
     */
    static void drawSpriteBuffer(final int sheet, final byte[] array, final int posX, final int posY, final int anchor, final int maxWidth, final int n6) {
        // textBytes is filled only up to textEnd, so only that prefix is passed. Any other
        // array is used whole.
        final int endOffset = (array == ScreenCanvas.textBytes) ? ScreenCanvas.textEnd : array.length;
        ScreenCanvas.sprites[sheet].setText(array, 0, endOffset, anchor, maxWidth, n6);
        ScreenCanvas.sprites[sheet].draw(posX, posY, 0, SpriteSheet.textLength);
    }
    
    private static void placeSprite(final int sheet, final byte[] array, final int anchor, final int maxWidth) {
        final int endOffset = (array == ScreenCanvas.textBytes) ? ScreenCanvas.textEnd : array.length;
        ScreenCanvas.sprites[sheet].setText(array, 0, endOffset, anchor, maxWidth, -1);
    }
    
    private static void placeSpriteAt(final int sheet, final int posX, final int posY) {
        ScreenCanvas.sprites[sheet].draw(posX, posY, 0, SpriteSheet.textLength);
    }
    
    private static void drawSpriteClamped(final int sheet, final byte[] array, final int posX, final int posY, final int anchor, final int maxWidth, final int firstLine, int lastLine) {
        final int endOffset = (array == ScreenCanvas.textBytes) ? ScreenCanvas.textEnd : array.length;
        ScreenCanvas.sprites[sheet].setText(array, 0, endOffset, anchor, maxWidth, -1);
        // The last line is clamped so lineOffsets[lastLine + 1] stays in range. firstLine is not clamped.
        if (lastLine > SpriteSheet.lineCount - 1) {
            lastLine = SpriteSheet.lineCount - 1;
        }
        ScreenCanvas.sprites[sheet].draw(posX, posY, SpriteSheet.lineOffsets[firstLine], SpriteSheet.lineOffsets[lastLine + 1]);
    }
    
    static final void setSpriteState(final int sheet, final int style) {
        sprites[sheet].setStyle(style);
    }
    
    private static int getLineGap(final int n) {
        return sprites[n].lineGap;
    }
    
    private static int getViewWidth() {
        return SpriteSheet.viewWidth;
    }
    
    private static int getViewHeight() {
        return SpriteSheet.viewHeight;
    }
    
    private static void resetBuffers() {
        // All text helpers write into this one 360-byte buffer. textEnd is both the write
        // position and the text length.
        textBytes = new byte[360];
        writeBytesFromStart(null);
        textBuffer = new StringBuffer(15);
    }
    
    static void writeBytesFromStart(final byte[] array) {
        textEnd = 0;
        writeBytes(array);
    }
    
    static void writeBytes(final byte[] array) {
        if (array == null) {
            return;
        }
        appendBytes(array, 0, array.length);
    }
    
    private static void appendBytes(final byte[] array, final int from, final int endIndex) {
        if (array == null) {
            return;
        }
        // endIndex is an end index clipped to the source length, so this copies [from, min(endIndex, length)).
        // Nothing checks that textBytes has room.
        final int copyLength = (array.length >= endIndex) ? (endIndex - from) : (array.length - from);
        System.arraycopy(array, from, ScreenCanvas.textBytes, ScreenCanvas.textEnd, copyLength);
        ScreenCanvas.textEnd += copyLength;
    }
    
    static void appendInt(final int n) {
        ScreenCanvas.textBuffer.setLength(0);
        ScreenCanvas.textBuffer.append(n);
        for (int length = ScreenCanvas.textBuffer.length(), i = 0; i < length; ++i) {
            ScreenCanvas.textBytes[ScreenCanvas.textEnd++] = (byte)(ScreenCanvas.textBuffer.charAt(i) & 0xFF);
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
    
    // Replaces the first occurrence of c in the buffer with the digits of value.
    private static void replaceCharWithInt(final char c, final int value) {
        final byte[] buffer = textBytes;
        int indexOfChar;
        // The search scans the whole 360-byte buffer, not just the first textEnd bytes.
        if ((indexOfChar = indexOfChar(buffer, c)) < 0) {
            return;
        }
        textBuffer.setLength(0);
        textBuffer.append(value);
        final int length = textBuffer.length();
        // To make room, the tail after the marker shifts right by length-1. For example, a marker
        // at 2 with value=123 moves the tail from 3 to 5 and grows textEnd by 2.
        if (indexOfChar + 1 < textEnd) {
            final int tailDest = indexOfChar + length;
            System.arraycopy(buffer, indexOfChar + 1, buffer, tailDest, textEnd - indexOfChar);
        }
        if (indexOfChar < textEnd) {
            textEnd += length - 1;
        }
        for (int i = 0; i < length; ++i) {
            buffer[indexOfChar + i] = (byte)(textBuffer.charAt(i) & 0xFF);
        }
    }
    
    private static int indexOfChar(final byte[] array, final char c) {
        for (int length = array.length, i = 0; i < length; ++i) {
            if (array[i] == (byte)(c & '\u00ff')) {
                return i;
            }
        }
        return -1;
    }
    
    // Appends milliseconds as mm:ss, optionally followed by :hundredths.
    private static void appendTime(final int millis, final boolean withHundredths) {
        final int minutesPart = millis / 60000;
        final int secondsPart = millis / 1000 - minutesPart * 60;
        if (minutesPart < 10) {
            appendInt(0);
        }
        appendInt(minutesPart);
        appendChar(':');
        if (secondsPart < 10) {
            appendInt(0);
        }
        appendInt(secondsPart);
        if (withHundredths) {
            final int hundredthsPart = millis / 10 % 100;
            appendChar(':');
            if (hundredthsPart < 10) {
                appendInt(0);
            }
            appendInt(hundredthsPart);
        }
    }
    
    static final void appendChar(final char c) {
        ScreenCanvas.textBytes[ScreenCanvas.textEnd++] = (byte)(c & '\u00ff');
    }
    
    ScreenCanvas(final Object o, final Object o2) {
        super(o, o2);
    }
    
    private static void releaseMedia() {
        MediaResources.freeResources();
    }
    
    static final int getFrameCounter() {
        return MediaResources.tickCount;
    }
    
    protected final void flushPendingSave() {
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
    
    // Blends colour foreground over background with weight foregroundWeight (0..256), keeping background's alpha.
    private static int blendColor(final int foreground, final int background, final int foregroundWeight) {
        int channelMask = 16711680;
        int result = background & 0xFF000000;
        if (foregroundWeight <= 0) {
            return background;
        }
        if (foregroundWeight >= 256) {
            return foreground;
        }
        while (channelMask > 0) {
            // The red term can pass Integer.MAX_VALUE (0xFF0000 * 256 wraps negative), but the
            // arithmetic shift and the mask still keep the right eight bits. For example,
            // foreground=0xFF0000, background=0x0000FF and foregroundWeight=128 give 0x7F007F plus background's alpha.
            result |= (((foreground & channelMask) * foregroundWeight + (background & channelMask) * (256 - foregroundWeight)) >> 8 & channelMask);
            channelMask >>= 8;
        }
        return result;
    }
    
    private static int getNibble(final int n) {
        return ((ScreenCanvas.tileAttributes[n] & 0xF0) >> 4);
    }
    
    private static int getBitFlag(final int cellIndex, final int halfIndex) {
        // Shift binds looser than +, so this reads bit 4+halfIndex; halfIndex must be 0 or 1 to stay within the
        // flags that setBitFlag writes.
        return ScreenCanvas.tileAttributes[cellIndex] >> 4 + halfIndex & 0x1;
    }
    
    // Each cell packs two 15-bit values; 32767 marks an empty slot.
    private static int getPackedValue(final int cellIndex, final int halfIndex) {
        if (cellIndex < 0 || cellIndex >= cellOccupants.length) {
            return -1;
        }
        final int value = ScreenCanvas.cellOccupants[cellIndex] >> ((halfIndex == 0) ? 0 : 15) & 0x7FFF;
        if (value == 32767) {
            return -1;
        }
        return value;
    }
    
    private static void setNibble(final int cellIndex, final int nibble) {
        ScreenCanvas.tileAttributes[cellIndex] = (byte)((ScreenCanvas.tileAttributes[cellIndex] & 0xF) | (nibble & 0xF) << 4);
    }
    
    private static void setBitFlag(final int cellIndex, final int halfIndex, final int value) {
        final int mask = 1 << 4 + halfIndex;
        ScreenCanvas.tileAttributes[cellIndex] = (byte)((ScreenCanvas.tileAttributes[cellIndex] & ~mask) | ((value != 0) ? mask : 0));
    }
    
    private static void setPackedValue(final int cellIndex, final int halfIndex, final int value) {
        if (cellIndex < 0 || cellIndex >= cellOccupants.length) {
            return;
        }
        int mask = 32767;
        // -1 is stored as the empty marker 32767. value is not masked, so it must be -1 or 0..32766
        // to stay inside its 15 bits.
        int shiftedValue = (value != -1) ? value : 32767;
        if (halfIndex != 0) {
            mask = (mask << 15);
            shiftedValue <<= 15;
        }
        cellOccupants[cellIndex] = ((cellOccupants[cellIndex] & ~mask) | shiftedValue);
    }
    
    static final boolean isCellEmpty(final int col, final int row) {
        final int nibble = getNibble(col + row * mapColumns);
        if (nibble == 0) {
            return true;
        }
        return false;
    }
    
    // Converts diagonal coordinates to map cell coordinates; y's low bit picks the half-cell.
    static boolean isCellPassable(final int n, final int y) {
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
    
    static int getCellValue(final int gridX, final int gridY) {
        final int mx = (gridX + gridY >> 1) - 500;
        final int my = (gridY - gridX >> 1) + 500;
        final int cellIndex = mx + my * mapColumns;
        final int halfIndex = gridY & 0x1;
        if (isOutOfBounds(mx, my)) {
            return -1;
        }
        return getPackedValue(cellIndex, halfIndex);
    }
    
    static void setCell(final int gridX, final int gridY, final int bitFlag, final int occupant) {
        final int mx = (gridX + gridY >> 1) - 500;
        final int my = (gridY - gridX >> 1) + 500;
        final int cellIndex = mx + my * mapColumns;
        final int halfIndex = gridY & 0x1;
        if (isOutOfBounds(mx, my)) {
            return;
        }
        setBitFlag(cellIndex, halfIndex, bitFlag);
        setPackedValue(cellIndex, halfIndex, occupant);
    }
    
    static void markArea(final int areaX, final int areaY, final int areaWidth, final int areaHeight, final int nibble) {
        // Coordinates carry 8 fraction bits and cells are 32 by 16 units: areaX = 3*32*256 = 24576
        // gives column 3.
        int sx = areaX / 32 >> 8;
        int sy = areaY / 16 >> 8;
        int ex = (areaX + areaWidth) / 32 >> 8;
        int ey = (areaY + areaHeight) / 16 >> 8;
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
     * Both bounds are inclusive: a distance equal to maxDx or maxDy still counts as inside.
     */
    static final boolean isWithinBox(final int ax, final int ay, final int bx, final int by, final int maxDx, final int maxDy) {
        if (((ax - bx >= 0) ? (ax - bx) : (-(ax - bx))) <= maxDx && ((ay - by >= 0) ? (ay - by) : (-(ay - by))) <= maxDy) {
            return true;
        }
        return false;
    }
    
    private static boolean isNear(final Unit unit, final Unit unit2, final int maxDx, final int maxDy) {
        return isWithinBox(unit.x, unit.y, unit2.x, unit2.y, maxDx, maxDy);
    }
    
    private static int chebyshevDistance(final int ax, final int ay, final int bx, final int by) {
        if (((ax - bx >= 0) ? (ax - bx) : (-(ax - bx))) > ((ay - by >= 0) ? (ay - by) : (-(ay - by)))) {
            return (ax - bx >= 0) ? (ax - bx) : (-(ax - bx));
        }
        return (ay - by >= 0) ? (ay - by) : (-(ay - by));
    }
    
    // Length of a path through an intermediate point unless the points lie on one diagonal.
    static int estimateCost(final int ax, final int ay, final int bx, final int by) {
        if (((ay - (by - (128 * (bx - ax) >> 8)) >= 0) ? (ay - (by - (128 * (bx - ax) >> 8))) : (-(ay - (by - (128 * (bx - ax) >> 8))))) != 0) {
            final int viaX = bx + ax + (ay - by << 8) / 128 >> 1;
            final int viaY = by + ay + (128 * (ax - bx) >> 8) >> 1;
            return MediaResources.isqrt((long)(ax - viaX) * (ax - viaX) + (long)(ay - viaY) * (ay - viaY)) + MediaResources.isqrt((long)(viaX - bx) * (viaX - bx) + (long)(viaY - by) * (viaY - by));
        }
        return MediaResources.isqrt((long)(ax - bx) * (ax - bx) + (long)(ay - by) * (ay - by));
    }
    
    static int distance(final int ax, final int ay, final int bx, final int by) {
        return chebyshevDistance(ax, ay, bx, by);
    }
    
    private static void initSearchArrays() {
        ScreenCanvas.pathBuffer = new int[12];
        ScreenCanvas.pathStepCount = 0;
        ScreenCanvas.nodeX = new int[24 * 24];
        ScreenCanvas.nodeY = new int[24 * 24];
        ScreenCanvas.nodeCost = new int[24 * 24];
        ScreenCanvas.nodeParent = new int[24 * 24];
        ScreenCanvas.nodeClosed = new byte[24 * 24];
        searchNodeCount = 0;
        final int length;
        ScreenCanvas.cellOccupants = new int[length = mapColumns * mapHeight];
        for (int i = 0; i < length; ++i) {
            ScreenCanvas.cellOccupants[i] = -1;
        }
    }
    
    /**
     * f = g + Chebyshev distance to the goal held in (goalX, goalY).
     */
    private static int getTotalCost(final int n) {
        return ScreenCanvas.nodeCost[n] + distance(ScreenCanvas.nodeX[n], ScreenCanvas.nodeY[n], ScreenCanvas.goalX, ScreenCanvas.goalY);
    }
    
    /**
     * searchNodeCount is both the node count and the next free slot. Only nodes added open (closed == 0)
     * raise openCount.
     */
    private static void addNode(final int cellX, final int cellY, final int cost, final int closed, final int parent) {
        ScreenCanvas.nodeX[ScreenCanvas.searchNodeCount] = cellX;
        ScreenCanvas.nodeY[searchNodeCount] = cellY;
        ScreenCanvas.nodeCost[searchNodeCount] = cost;
        ScreenCanvas.nodeClosed[searchNodeCount] = (byte)closed;
        ScreenCanvas.nodeParent[searchNodeCount] = parent;
        ScreenCanvas.searchNodeCount++;
        if (closed == 0) {
            ScreenCanvas.openCount++;
        }
    }
    
    private static void selectBestNode() {
        ScreenCanvas.bestCost = 100000;
        for (int i = 0; i < ScreenCanvas.searchNodeCount; ++i) {
            if (ScreenCanvas.nodeClosed[i] == 0) {
                final int totalCost;
                if ((totalCost = getTotalCost(i)) < ScreenCanvas.bestCost) {
                    ScreenCanvas.bestCost = totalCost;
                    ScreenCanvas.bestNodeIndex = i;
                }
            }
        }
    }
    
    private static int findNodeIndex(final int cellX, final int cellY) {
        for (int i = 0; i < ScreenCanvas.searchNodeCount; ++i) {
            if (ScreenCanvas.nodeX[i] == cellX && ScreenCanvas.nodeY[i] == cellY) {
                return i;
            }
        }
        return -1;
    }
    
    // Returns true once the goal is reached; blocked neighbours of the goal are recorded in blockedGoalNeighbours.
    private static boolean relaxNode(final int cellX, final int cellY, final int cost, final int expandedNode) {
        if (ScreenCanvas.nodeX[ScreenCanvas.nodeParent[expandedNode]] == cellX && ScreenCanvas.nodeY[nodeParent[expandedNode]] == cellY) {
            return false;
        }
        if (ScreenCanvas.goalX == cellX && ScreenCanvas.goalY == cellY) {
            ScreenCanvas.bestNodeIndex = ScreenCanvas.searchNodeCount;
            addNode(ScreenCanvas.goalX, ScreenCanvas.goalY, cost, 0, expandedNode);
            return true;
        }
        // Passability is tested only when avoidBlockedCells is set; otherwise every cell counts as
        // open.
        if (ScreenCanvas.avoidBlockedCells && !isCellPassable(cellX, cellY)) {
            if (((cellX - ScreenCanvas.goalX >= 0) ? (cellX - ScreenCanvas.goalX) : (-(cellX - ScreenCanvas.goalX))) <= 1 && ((cellY - ScreenCanvas.goalY >= 0) ? (cellY - ScreenCanvas.goalY) : (-(cellY - ScreenCanvas.goalY))) <= 1) {
                final int bitIndex = (cellX - ScreenCanvas.goalX + 1) * 3 + cellY - ScreenCanvas.goalY + 1;
                ScreenCanvas.blockedGoalNeighbours |= 1 << bitIndex;
            }
            return false;
        }
        final int findNodeIndex;
        if ((findNodeIndex = findNodeIndex(cellX, cellY)) == -1) {
            addNode(cellX, cellY, cost, 0, expandedNode);
        }
        else if (cost < ScreenCanvas.nodeCost[findNodeIndex]) {
            ScreenCanvas.nodeCost[findNodeIndex] = cost;
            ScreenCanvas.nodeParent[findNodeIndex] = expandedNode;
            ScreenCanvas.nodeClosed[findNodeIndex] = 0;
        }
        return false;
    }

	final void runFrame() throws Exception {
		try {
			Thread.sleep(20L);
		} catch (Exception ex) {
		}
		loadStep++;
		if (appUrl != null) {
			if (Settings.soundEnabled) {
				resumeGame();
			} else {
				stopMusic();
				appUrl = null;
			}
		}
		// -1 in dirtyFlags and backgroundDirty makes paintScrollText rebuild and blit its back buffer.
		if (resetRequested) {
			dirtyFlags = -1;
			backgroundDirty = -1;
			activationDelay = 0;
			if (loadPending
					&& (gameState == 5 || gameState == 6 && phase == 1)) {
				playResultSound();
			}
			clearInput();
		}
		try {
			switch (gameState) {
			case 0:
				enterScreen();
				break;
			case 3:
				loadMenuStep();
				break;
			case 4:
				loadGameStep();
				break;
			case 5:
				handleMenuTick();
				break;
			case 6:
				handleInput();
				break;
			case 8:
				updateInput();
				break;
			case 9:
				updateScreen();
				break;
			case 12:
				endGame();
				break;
			}
		} catch (Exception ex) {
		}
		// Painting is skipped while loadStep is negative.
		if (loadStep >= 0 && gameState != -1) {
			try {
				paintScene();
			} catch (Exception ex) {
			}
		}
		try {
			SoundManager.resume();
		} catch (Exception ex) {
		}
		if (gameState == -1) {
			try {
				stopAllSounds();
			} catch (Exception ex) {
			}
			unloadUnused();
			resetLevel();
			backBuffer = null;
			sprites = null;
			Unit.spriteSets = null;
			System.gc();
			Thread.yield();
			if (appUrl == null) {
				MainScreen.midlet.destroyApp(false);
			}
		}
	}

	private static void paintScene() {
		SpriteSheet.setGraphics(canvasGraphics);
		Unit.setCanvas(canvasGraphics);
		try {
			switch (gameState) {
			case 0:
				drawScreenBackground();
				break;
			case 3:
				drawMenuLoading();
				break;
			case 4:
				drawLoadingScreen();
				break;
			case 5:
				drawMenuScreen();
				break;
			case 6:
				drawPanel();
				break;
			case 8:
				renderFrame();
				break;
			case 9:
				paintScreen();
				break;
			}
		} catch (Exception ex) {
		}
		canvasGraphics.setClip(0, 0, 240, 320);
	}
    static int loadStep;
	static int introDelay;
	static int enemyCount;
	static int cameraZ;
	static int frameWidth;
	static int nodeCount;
	static int searchSteps;
	
	private static void initLevelCounters() {
		blockOffsets = new int[emptyRows.length];
		for (int i = 0; i < blockOffsets.length; i++)
			blockOffsets[i] = 0;
	}

	private static void resetScroll() {
		scrollTopY = 291;
		topScrollEntry = 0;
		topEntryHeight = 0;
		textSpacing = sprites[3].lineGap;
	}

	private static void scrollByInput() {
		int dir = -1;
		if (isKeyDown(1))
			dir += 3;
		else if (isKeyDown(2))
			dir -= 2;
		scrollTopY += dir;
		if (dir < 0) {
			// When the top entry's bottom passes y 29 it is dropped. Entries cycle 0..8 and
			// scrollTopY moves down by its height.
			if (scrollTopY + topEntryHeight < 29) {
				if (topScrollEntry == 8)
					topScrollEntry = 0;
				else
					topScrollEntry++;
				scrollTopY += topEntryHeight;
			}
		} else if (scrollTopY > 29) {
			if (topScrollEntry == 0)
				topScrollEntry = 8;
			else
				topScrollEntry--;
			// Lays out the entry being brought back, in the same drawFrame-then-getViewHeight
			// order as paintScrollText, before moving scrollTopY up by its height.
			placeSprite(3, getDataBlock(topScrollEntry), 17, 218);
			scrollTopY = scrollTopY - getViewHeight() - textSpacing;
		}
		handleMenuInput(1);
	}

	// Copies the MIDlet version into data block 1, starting at its '^' marker.
	private static void stampVersion() {
		byte data[] = getDataBlock(1);
		byte versionBytes[] = ((MIDlet) MainScreen.midlet).getAppProperty(
				"MIDlet-Version").getBytes();
		int start = 0;
		for (int j = 0; j < data.length; j++)
			if ((data[j] & 0xff) == 94) {
				start = j;
				break;
			}
		System.arraycopy(versionBytes, 0, data, start, data.length - start);
	}

	private static void paintScrollText() {
		// Non-zero backgroundDirty rebuilds the back buffer; non-zero dirtyFlags blits it. Nothing here
		// resets either.
		if (backgroundDirty != 0) {
			beginDraw();
			clearArea(0, 0, 240, 320);
			drawSoftKeyLabels(currentLayout[currentLayout.length - 2],
					currentLayout[currentLayout.length - 1], 317);
			endDraw();
		}
		if (dirtyFlags != 0)
			drawBackBuffer(0, 0);
		canvasGraphics.setClip(11, 29, 218, 262);
		fillBox(11, 29, 218, 262);
		setSpriteState(3, 0);
		int i = scrollTopY;
		for (int scrollIndex = topScrollEntry; i < 291;) {
			placeSprite(3, getDataBlock(scrollIndex), 17, 218);
			placeSpriteAt(3, 120, i);
			// topEntryHeight keeps the top entry's height for scrollByInput.
			if (scrollIndex == topScrollEntry)
				topEntryHeight = getViewHeight() + textSpacing;
			i += getViewHeight() + textSpacing;
			if (scrollIndex == 8)
				scrollIndex = 0;
			else
				scrollIndex++;
		}

		canvasGraphics.setClip(0, 0, 240, 320);
	}

	private static void ensureBackBuffer(int width, int height, int fill) {
		if (backBuffer == null || backBuffer.getWidth() != width
				|| backBuffer.getHeight() != height) {
			backBuffer = Image.createImage(width, height);
			backBufferGraphics = backBuffer.getGraphics();
			if (fill != -1) {
				beginDraw();
				canvasGraphics.setColor(fill);
				canvasGraphics.fillRect(0, 0, 240, 320);
				endDraw();
			}
		}
	}

	private static void beginDraw() {
		if (backBuffer == null)
			return;
		canvasGraphics = backBufferGraphics;
		SpriteSheet.setGraphics(canvasGraphics);
		Unit.setCanvas(canvasGraphics);
	}

	private static void endDraw() {
		canvasGraphics = graphics;
		SpriteSheet.setGraphics(canvasGraphics);
		Unit.setCanvas(canvasGraphics);
	}

	private static void drawBackBuffer(int x, int y) {
		canvasGraphics.drawImage(backBuffer, x, y, Graphics.TOP | Graphics.LEFT);
	}

	// Grid search from the start cell; the resulting steps are packed into
	// pathBuffer as (dx + 1) | (dy + 1) << 4.
	static void findPath(int startX, int startY, int goalCol, int goalRow,
			boolean avoidBlocked) {
		goalX = goalCol;
		goalY = goalRow;
		searchSteps = 0;
		avoidBlockedCells = avoidBlocked;
		searchNodeCount = 0;
		bestNodeIndex = 0;
		openCount = 0;
		addNode(startX, startY, 0, 0, 0);
		do {
			if (nodeCost[bestNodeIndex] >= 12)
				break;
			nodeClosed[bestNodeIndex] = 1;
			openCount--;
			int newCost = nodeCost[bestNodeIndex] + 1;
			if (relaxNode(nodeX[bestNodeIndex] - 1, nodeY[bestNodeIndex],
					newCost, bestNodeIndex)
					|| relaxNode(nodeX[bestNodeIndex] + 1, nodeY[bestNodeIndex],
							newCost, bestNodeIndex)
					|| relaxNode(nodeX[bestNodeIndex], nodeY[bestNodeIndex] - 1,
							newCost, bestNodeIndex)
					|| relaxNode(nodeX[bestNodeIndex], nodeY[bestNodeIndex] + 1,
							newCost, bestNodeIndex)
					|| relaxNode(nodeX[bestNodeIndex] - 1,
							nodeY[bestNodeIndex] - 1, newCost, bestNodeIndex)
					|| relaxNode(nodeX[bestNodeIndex] + 1,
							nodeY[bestNodeIndex] - 1, newCost, bestNodeIndex)
					|| relaxNode(nodeX[bestNodeIndex] - 1,
							nodeY[bestNodeIndex] + 1, newCost, bestNodeIndex)
					|| relaxNode(nodeX[bestNodeIndex] + 1,
							nodeY[bestNodeIndex] + 1, newCost, bestNodeIndex)
					|| openCount == 0)
				break;
			selectBestNode();
			if ((searchSteps & 0x1ef) == 495)
				break;
		} while (true);
		pathStepCount = nodeCost[bestNodeIndex];
		// pathEndX/pathEndY end at the best node's cell.
		pathEndX = startX;
		pathEndY = startY;
		int parentNode;
		for (int i = bestNodeIndex, j = pathStepCount - 1; j >= 0; j--) {
			parentNode = nodeParent[i];
			int xdiff = nodeX[i] - nodeX[parentNode];
			int ydiff = nodeY[i] - nodeY[parentNode];
			pathEndX += xdiff;
			pathEndY += ydiff;
			pathBuffer[j] = xdiff + 1;
			pathBuffer[j] |= (ydiff + 1) << 4;
			i = parentNode;
		}
	}

	// Centres the camera on the follow target (120, 136 in 8.8 fixed point).
	private static void snapCameraToFollow() {
		cameraSprite.x = -followTarget.x + (120 << 8);
		cameraSprite.y = -followTarget.y + (136 << 8);
	}

	private static void setFollowTarget(Unit target) {
		followTarget = target;
	}

	private static Unit getFollowTarget() {
		return followTarget;
	}

	private static void updateCamera() {
		if (followTarget != null) {
			int dx = followTarget.x + (cameraSprite.x - (120 << 8));
			int dy = followTarget.y + (cameraSprite.y - (136 << 8));
			int signX = dx >= 0 ? 1 : -1;
			int signY = dy >= 0 ? 1 : -1;
			int absX = (dx * 51 >> 8 >> 8) >= 0 ? dx * 51 >> 8 >> 8
					: -(dx * 51 >> 8 >> 8);
			int absY = (dy * 51 >> 8 >> 8) >= 0 ? dy * 51 >> 8 >> 8
					: -(dy * 51 >> 8 >> 8);
			if (absX > 0 && (absX &= ~1) == 0)
				absX = 2;
			if (absY > 0 && (absY &= ~1) == 0)
				absY = 2;
			cameraSprite.x -= (absX << 8) * signX;
			cameraSprite.y -= (absY << 8) * signY;
		}
		// Shake: shakeAmount 4 moves the camera +4, -3, +2, -1 px over four frames.
		if (shakeAmount > 0) {
			cameraSprite.x += (shakeAmount & 1) == 0 ? shakeAmount << 8
					: -(shakeAmount << 8);
			shakeAmount--;
		}
		int limitX = -(mapColumns * 32 - 240 << 8);
		int limitY = -(mapHeight * 16 - 273 << 8);
		if (cameraSprite.x > 0)
			cameraSprite.x = 0;
		if (cameraSprite.x < limitX)
			cameraSprite.x = limitX;
		if (cameraSprite.y > 0)
			cameraSprite.y = 0;
		if (cameraSprite.y < limitY)
			cameraSprite.y = limitY;
	}

	private static void clearScriptData() {
		entryTypes = null;
		entryFlags = null;
		scriptBytes = null;
		entryCounters = null;
		entryDx = null;
		entryDy = null;
		entryResume = null;
		tileMap = null;
		groupEntryCounts = null;
	}

	// Parses the script header and indexes every entry; command 101 arguments
	// are rewritten in place to unit slots.
	private static void loadScript(byte[] script) {
		short pos = 0;
		scriptEntryCount = 0;
		pendingScriptGroup = -1;
		pos = 1;
		scriptGroupCount = readByte(script, 0);
		scriptGroupIds = new short[scriptGroupCount];
		groupEntryCounts = new byte[scriptGroupCount];
		for (int i = 0; i < scriptGroupCount; i++) {
			scriptGroupIds[i] = readShort(script, pos);
			pos += 2;
			groupEntryCounts[i] = readByte(script, pos++);
			scriptEntryCount += groupEntryCounts[i];
		}
		entryOffsets = new short[scriptEntryCount + 1];
		entryCounters = new short[scriptEntryCount];
		entryTypes = new byte[scriptEntryCount];
		entryFlags = new byte[scriptEntryCount];
		entryResume = new short[scriptEntryCount];
		entryDx = new int[scriptEntryCount];
		entryDy = new int[scriptEntryCount];
		entryActors = new Unit[scriptEntryCount];
		scriptBytes = script;
		for (int k = 0, entryIndex = 0; k < scriptGroupCount; k++) {
			for (int m = 0; m < groupEntryCounts[k]; m++, entryIndex++) {
				entryOffsets[entryIndex] = pos;
				entryTypes[entryIndex] = script[pos];
				entryFlags[entryIndex] = script[pos + 1];
				pos += 2;
				if (entryTypes[entryIndex] == 2)
					pos += 2;
				int rows = readShort(script, pos);
				pos += 2;
				for (int r = 0; r < rows; r++) {
					pos += 2;
					int cmdCount = script[pos++];
					for (int c = 0; c < cmdCount; c++) {
						switch (script[pos++]) {
						case 105:
							pos += 6;
							break;
						case 12:
						case 21:
						case 23:
						case 24:
						case 34:
						case 38:
							pos += 4;
							break;
						case 35:
						case 39:
							pos += 6;
							break;
						case 36:
							pos += 8;
							break;
						case 22:
							pos++;
							break;
						case 37:
						case 15:
							pos += 2;
							break;
						case 100:
							pos += 3;
							break;
						case 101:
							short v = readShort(script, pos);
							putShort(script, pos, (short) Unit
									.findSlot(v));
							pos += 2;
							break;
						}
					}

				}

			}

		}

		entryOffsets[scriptEntryCount] = pos;
	}

	private static void activateEntry(int entryIdx, boolean paused) {
		releaseEntry(entryIdx);
		entryFlags[entryIdx] = (byte) (entryFlags[entryIdx] | 4);
		entryCounters[entryIdx] = -1;
		entryDx[entryIdx] = 0;
		entryDy[entryIdx] = 0;
		int dataPos = entryOffsets[entryIdx] + 2;
		switch (entryTypes[entryIdx]) {
		case 2:
			short sprId = readShort(scriptBytes, dataPos);
			dataPos += 2;
			// If several units share the sprite id, each gets command 15, but the last match
			// (sceneryUnits after bullets) stays attached.
			for (int i2 = 0; i2 < movingUnitCount; i2++)
				if (movingUnits[i2] != null && movingUnits[i2].levelObjectId == sprId) {
					entryActors[entryIdx] = movingUnits[i2];
					movingUnits[i2].applyCommand(15, -1, -1);
				}

			for (int i2 = 0; i2 < sceneryUnitCount; i2++)
				if (sceneryUnits[i2] != null && sceneryUnits[i2].levelObjectId == sprId) {
					entryActors[entryIdx] = sceneryUnits[i2];
					sceneryUnits[i2].applyCommand(15, -1, -1);
				}

			break;
		}
		dataPos += 2;
		entryResume[entryIdx] = (short) dataPos;
		if (paused)
			entryFlags[entryIdx] = (byte) (entryFlags[entryIdx] | 2);
		else
			entryFlags[entryIdx] &= ~2;
	}

	private static void releaseEntry(int entryIdx) {
		entryFlags[entryIdx] = (byte) (entryFlags[entryIdx] & ~4);
		Unit actor;
		if ((actor = entryActors[entryIdx]) != null)
			actor.applyCommand(16, -1, -1);
		entryActors[entryIdx] = null;
	}

	static int findScriptIndex(int value) {
		for (int i = 0; i < scriptGroupCount; i++)
			if (scriptGroupIds[i] == value)
				return i;

		return -1;
	}

	private static void setPendingEvent(int groupIndex, int mode) {
		if (mode == 1) {
			activateScriptGroup(groupIndex, false);
			return;
		} else {
			// Any mode other than 1 defers the group by storing it in pendingScriptGroup; -1 means none
			// pending.
			pendingScriptGroup = groupIndex;
			return;
		}
	}

	private static boolean beginScene(int groupIndex) {
		if (groupIndex < 0)
			return false;
		pendingScriptGroup = -1;
		resetGameSpeed();
		setState(1);
		slotFound = false;
		int levelKey = (difficulty << 8) + groupIndex + 1;
		// Record the scene key once in the list of scenes already played.
		for (int i = 0; i < 128 && playedSceneKeys[i] != 0
				&& !slotFound; i++)
			if (levelKey == playedSceneKeys[i])
				slotFound = true;

		if (!slotFound) {
			int i;
			for (i = 0; i < 128 && playedSceneKeys[i] != 0; i++);
			if (i < 128)
				playedSceneKeys[i] = (short) levelKey;
		}
		// A scene already played is not played again.
		if (slotFound) {
			setState(0);
			return false;
		}
		savedFollowTarget = getFollowTarget();
		setFollowTarget(null);
		Unit.resetCursor();
		playerSprite.flags |= 0x800000;
		clearTextQueue();
		int firstEntry = 0;
		for (int i = 0; i < groupIndex; i++)
			firstEntry += groupEntryCounts[i];

		activeStart = firstEntry;
		activeCount = groupEntryCounts[groupIndex];
		for (int i = 0; i < activeCount; i++)
			activateEntry(activeStart + i, false);

		return true;
	}

	private static void activateScriptGroup(int index, boolean paused) {
		int firstEntry = 0;
		for (int i = 0; i < index; i++)
			firstEntry += groupEntryCounts[i];

		for (int i = 0; i < groupEntryCounts[index]; i++)
			activateEntry(firstEntry + i, paused);

	}

	private static void endScene() {
		playerSprite.applyCommand(16, -1, -1);
		for (int i = 0; i < activeCount; i++)
			releaseEntry(activeStart + i);

		setState(2);
	}

	// Advances one script entry by a tick; returns true once it has finished.
	private static boolean stepEntry(int index) {
		if (entryActors[index] != null) {
			entryActors[index].advanceAnimation();
			entryActors[index].updateBounds();
		}
		if (entryResume[index] == -1)
			return true;
		entryCounters[index]++;
		short step = readShort(scriptBytes, entryResume[index]);
		if (entryCounters[index] == step) {
			int pos = entryResume[index] + 2;
			int cmdCount = scriptBytes[pos++] & 0xff;
			int count = cmdCount;
			while (count-- > 0)
				switch (scriptBytes[pos++] & 0xff) {
				case 12:
					int tx = readShort(scriptBytes, pos);
					pos += 2;
					int ty = readShort(scriptBytes, pos);
					pos += 2;
					if (playState == 1) {
						cameraSprite.x = -(tx - 120 << 8);
						cameraSprite.y = -(ty - 136 << 8);
					}
					break;
				case 15:
					int unitCode = readShort(scriptBytes, pos);
					pos += 2;
					if (playState == 1) {
						Unit unit;
						unit = getUnitSlot(findUnitIndexByCode(unitCode));
						cameraSprite.x = -((unit.x >> 8) - 120 << 8);
						cameraSprite.y = -((unit.y >> 8) - 136 << 8);
					}
					break;
				case 21:
					int x = readShort(scriptBytes, pos);
					pos += 2;
					int y = readShort(scriptBytes, pos);
					pos += 2;
					entryActors[index].applyCommand(32, x, y);
					break;
				case 22:
					int regIdx = scriptBytes[pos++] & 0xff;
					entryActors[index].applyCommand(33, regIdx, -1);
					break;
				case 23:
					int vx = readInt(scriptBytes, pos);
					pos += 4;
					entryActors[index].applyCommand(34, vx, -1);
					break;
				case 24:
					int vy = readInt(scriptBytes, pos);
					pos += 4;
					entryActors[index].applyCommand(35, vy, -1);
					break;
				case 37:
					int localId7 = readShort(scriptBytes, pos);
					pos += 2;
					handleAction(localId7, -1, -1, -1);
					break;
				case 38:
					int localId6 = readShort(scriptBytes, pos);
					pos += 2;
					int eventId3 = readShort(scriptBytes, pos);
					pos += 2;
					handleAction(localId6, eventId3, -1, -1);
					break;
				case 39:
					int localId5 = readShort(scriptBytes, pos);
					pos += 2;
					int eventId2 = readShort(scriptBytes, pos);
					pos += 2;
					int eventId3b = readShort(scriptBytes, pos);
					pos += 2;
					handleAction(localId5, eventId2, eventId3b, -1);
					break;
				case 100:
					int textBlock = readShort(scriptBytes, pos);
					pos += 2;
					int lvl = scriptBytes[pos++] & 0xff;
					handleAction(2, textBlock, lvl, -1);
					break;
				case 34:
					int receiverId = readShort(scriptBytes, pos);
					pos += 2;
					int receiverCommand = readShort(scriptBytes, pos);
					pos += 2;
					dispatchToObjects(receiverId, receiverCommand, -1, -1);
					break;
				case 35:
					int targetId = readShort(scriptBytes, pos);
					pos += 2;
					int targetCommand = readShort(scriptBytes, pos);
					pos += 2;
					int commandArg = readShort(scriptBytes, pos);
					pos += 2;
					dispatchToObjects(targetId, targetCommand, commandArg, -1);
					break;
				case 36:
					int arg1 = readShort(scriptBytes, pos);
					pos += 2;
					int arg2 = readShort(scriptBytes, pos);
					pos += 2;
					int arg3 = readShort(scriptBytes, pos);
					pos += 2;
					int arg4 = readShort(scriptBytes, pos);
					pos += 2;
					dispatchToObjects(arg1, arg2, arg3, arg4);
					break;
				case 101:
					int eventId = readShort(scriptBytes, pos);
					pos += 2;
					handleAction(45, eventId, -1, -1);
					break;
				case 105:
					int localId3 = readShort(scriptBytes, pos);
					pos += 2;
					int localId2 = readShort(scriptBytes, pos);
					pos += 2;
					int localId1 = readShort(scriptBytes, pos);
					pos += 2;
					handleAction(105, localId2, localId3, localId1);
					break;
				}
			entryDx[index] = 0;
			entryDy[index] = 0;
			if (pos >= entryOffsets[index + 1])
				entryResume[index] = -1;
			else {
				// Spread the move to the next keyframe over the ticks until it.
				entryResume[index] = (short) pos;
				int curStep = entryCounters[index];
				int nextStep = readShort(scriptBytes, pos);
				switch (entryTypes[index]) {
				case 1:
					if (scriptBytes[pos + 3] == 12) {
						int tx = readShort(scriptBytes, pos + 4);
						int ty = readShort(scriptBytes, pos + 6);
						int dx = -(tx - 120 << 8) - cameraSprite.x;
						int dy = -(ty - 136 << 8) - cameraSprite.y;
						entryDx[index] = dx / (nextStep - curStep);
						entryDy[index] = dy / (nextStep - curStep);
					} else if (scriptBytes[pos + 3] == 15) {
						int actorId = readShort(scriptBytes, pos + 4);
						Unit unit;
						unit = getUnitSlot(findUnitIndexByCode(actorId));
						int tx = (unit.x >> 8) - 120 << 8;
						int ty = (unit.y >> 8) - 136 << 8;
						int dx = -tx - cameraSprite.x;
						int dy = -ty - cameraSprite.y;
						entryDx[index] = dx / (nextStep - curStep);
						entryDy[index] = dy / (nextStep - curStep);
					}
					break;
				case 2:
					if (scriptBytes[pos + 3] == 21) {
						int tx = readShort(scriptBytes, pos + 4) << 8;
						int ty = readShort(scriptBytes, pos + 6) << 8;
						entryDx[index] = (tx - entryActors[index].x)
								/ (nextStep - curStep);
						entryDy[index] = (ty - entryActors[index].y)
								/ (nextStep - curStep);
					}
					break;
				}
			}
		} else if ((entryFlags[index] & 1) != 0)
			switch (entryTypes[index]) {
			case 1:
				cameraSprite.x += entryDx[index];
				cameraSprite.y += entryDy[index];
				break;
			case 2:
				entryActors[index].x += entryDx[index];
				entryActors[index].y += entryDy[index];
				entryActors[index].flags |= 0x200000;
				break;
			}
		return false;
	}
	static int effectQueueCount;
static int lastScrollX=0;
    public static int playerLevel=2;
	static boolean newCostHighlight;
static boolean alertFlag;

private static boolean checkUnitsReady()
    {
        updateAll();

        boolean allDone = true;

        for (int i = 0; i < activeCount; i++)
            allDone &= stepEntry(activeStart + i);

        for (int i = 0; i < movingUnitCount; i++)
            movingUnits[i].updateBounds();

        return allDone;
    }

    private static void processFlaggedUnits()
    {
        for (int i = 0; i < scriptEntryCount; i++)
        {
            if ((entryFlags[i] & 4) != 0 && stepEntry(i))
            {
                if ((entryFlags[i] & 2) != 0)
                    activateEntry(i, true);
                else
                    releaseEntry(i);
            }
        }
    }

    private static void runSceneTick()
    {
        if (stepTextQueue())
            return;

        if (checkUnitsReady())
            endScene();
    }

    private static void drawSceneFrame()
    {
        if (currentTextBlock != -1)
        {
            if ((dirtyFlags & 1) != 0)
            {
                updateView();
                drawAll();
            }
            dirtyFlags &= ~1;
            drawTextBox();
        }
        else
        {
            updateView();
            drawAll();
        }

        MediaResources.canvasGraphics.setClip(0, 0, 240, 320);
        MediaResources.canvasGraphics.setColor(fillColor);
        MediaResources.canvasGraphics.fillRect(0, 0, 240, 30);
        MediaResources.canvasGraphics.fillRect(0, 273, 240, 47);
        MediaResources.canvasGraphics.setClip(0, 0, 240, 273);
    }

    private static void enterMapState()
    {
        updateAll();
        setFollowTarget(savedFollowTarget);
        Unit.resetCursor();
        setPlayerPosition((-cameraSprite.x + 30720), (-cameraSprite.y + 34816));
        Unit.pendingClear = true;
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
        effectQueueCount = 0;
    }

    private static void releaseEffects()
    {
        effectQueue = null;
        effectQueueCount = 0;
    }

    static final void addEffect(int x, int y, int frames, int icon, int value)
    {
        if (effectQueueCount == 15)
            return;

        int[] queue = effectQueue;
        int base = effectQueueCount * 5;
        queue[base + 0] = x;
        queue[base + 1] = y;
        queue[base + 2] = frames;
        queue[base + 3] = icon;
        queue[base + 4] = value;
        effectQueueCount++;
    }

    private static void tickEffects()
    {
        int[] queue = effectQueue;

        for (int i = effectQueueCount - 1; i >= 0; i--)
        {
            int base = i * 5;
            queue[base + 2]--;

            if (queue[base + 2] < 0)
            {
                if ((effectQueueCount - 1) > i)
                    System.arraycopy(queue, base + 5, queue, base, (effectQueueCount - 1 - i) * 5);

                effectQueueCount--;
            }
        }
    }

    private static void drawEffects()
    {
        int[] queue = effectQueue;

        for (int k = 0, base = 0; k < effectQueueCount; k++)
        {
            int lift = ((20 - queue[base + 2]) * 640) >> 8;
            drawFloatingText(queue[base + 0], queue[base + 1], queue[base + 3], queue[base + 4], lift);
            base += 5;
        }
    }

    private static void drawFloatingText(int x, int y, int icon, int value, int lift)
    {
        int px = (x + cameraSprite.x >> 8) + 0;
        int py = (y + cameraSprite.y >> 8) + 0 - lift - 30;

        writeBytesFromStart(null);

        if (value > 0)
            appendChar('+');

        appendInt(value);
        appendChar(' ');

        setSpriteState(3, 0);
        drawBuffered(3, textBytes, px, py, 10);
        drawIconAt(icon, px + (sprites[24 + 41].width(24 + icon) >> 1), py, false);
    }

    private static void startIntro()
    {
        setState(4);
        blinkTimestamp = MediaResources.currentTime();
        blinkOn = false;
        playSound(1, 5, 1);
        introDelay = 3000;
    }

    private static void runIntroTick()
    {
        dirtyFlags |= 992;

        if (introDelay > 0)
        {
            introDelay -= MediaResources.frameTime;
            return;
        }

        if (MediaResources.isKeyDown(5))
            setScreen(3);

        if (MediaResources.currentTime() - blinkTimestamp > 700L)
        {
            blinkOn = !blinkOn;
            blinkTimestamp = MediaResources.currentTime();
        }
    }

    private static void drawTitle()
    {
        fillRect(0, 0, 240, 320, 14207152, 120);
        setSpriteState(5, 0);
        drawBuffered(5, getRecord(81), 120, 136, 3);

        if (blinkOn)
        {
            setSpriteState(3, 0);
            drawBuffered(3, getRecord(9), 120, 243, 3);
        }
    }

    private static void initSelectableSlots()
    {
        selectableSlots = new int[60];
        selectableCount = 0;
    }

    private static void releaseSelectableSlots()
    {
        selectableSlots = null;
        selectableCount = 0;
    }

    static void addSprite(int index)
    {
        selectableSlots[selectableCount++] = index;
    }

    static Unit getSprite(int index)
    {
        if (index >= 0 && index < 600)
            return getUnitSlot(selectableSlots[index]);

        return null;
    }

    static int findNearestSprite(int exclude, boolean allowAny)
    {
        int best = -1;
        int bestDist = 1000000000;

        for (int index = 0; index < selectableCount; index++)
        {
            Unit sprite = getSprite(index);

            if ((sprite.flags & 8388608) != 0)
                continue;

            boolean special = sprite.kind == 20;

            if ((special || !allowAny) && index == exclude)
                continue;

            int maxX;
            int maxY;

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
                (dist = MediaResources.isqrt((long)(playerSprite.x - sprite.x) * (playerSprite.x - sprite.x) +
                                         (long)(playerSprite.y - sprite.y) * (playerSprite.y - sprite.y))) < bestDist)
            {
                bestDist = dist;
                best = index;
            }
        }

        if (best != -1)
        {
            Unit.clearTargetUnit();
            return best;
        }

        return -1;
    }

    private static void initTextQueue()
    {
        textQueue = new short[20];
        textQueueLength = 0;
        // currentTextBlock of -1 means no block is loaded.
        currentTextBlock = -1;
    }

    private static void releaseTextQueue()
    {
        textQueue = null;
        textQueueLength = 0;
        currentTextBlock = -1;
    }

    private static void startTextBox(int index, int repeats)
    {
        // The first block slides in from x = 240. Later blocks appear in place because slideOffset
        // starts at 0.
        if (currentTextBlock == -1)
            slideOffset = 240;
        else
            slideOffset = 0;

        currentTextBlock = textQueue[index];
        textBlockCount = repeats;
        textBlockOffset = 0;
        loadTextBlock();
        dirtyFlags = -1;
    }

    private static void advanceTextBox()
    {
        frameCounter++;

        if (slideOffset != 0)
            return;

        if (MediaResources.isKeyDown(5) || MediaResources.isKeyDown(18))
        {
            int step = clampStep(firstVisibleLine, linesPerPage, textLineCount);

            // Scrolls while lines remain. Otherwise it moves to the next of textBlockCount blocks, and
            // after the last it returns to state 0.
            if (firstVisibleLine + step < textLineCount)
            {
                firstVisibleLine += step;
            }
            else
            {
                textBlockOffset++;

                if (textBlockOffset >= textBlockCount)
                {
                    setState(0);
                    dirtyFlags = -1;
                    finishStep();
                    return;
                }

                loadTextBlock();
            }

            dirtyFlags = 6;
        }
    }

    /**
     * Returns true while queued entries remain to be shown. When advanceTextBox leaves state 1,
     * playback moves on to the next entry or the queue is cleared.
     */
    private static boolean stepTextQueue()
    {
        if (textQueueIndex < textQueueLength)
        {
            if (currentTextBlock == -1)
                startTextBox(textQueueIndex, 1);

            advanceTextBox();

            if (playState != 1)
            {
                setState(1);
                textQueueIndex++;

                if (textQueueIndex < textQueueLength)
                    startTextBox(textQueueIndex, 1);
                else
                    clearTextQueue();
            }

            return true;
        }

        clearTextQueue();
        return false;
    }

    private static void loadTextBlock()
    {
        byte[] data = getDataBlock(currentTextBlock + textBlockOffset);
        firstVisibleLine = 0;
        rowHeight = sprites[4].lineHeight + sprites[4].getLineSpacing();
        linesPerPage = 53 / rowHeight;
        placeSprite(4, data, 20, 228);
        textLineCount = SpriteSheet.lineCount;
        linesPerPage = linesPerPage < textLineCount ? linesPerPage : textLineCount;
    }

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

    private static void queueTextBox(int value)
    {
        // textQueue has 20 slots, so at most 20 entries may be appended between clears. Each
        // append restarts playback from the first entry.
        textQueue[textQueueLength] = (short)value;
        textQueueLength++;
        textQueueIndex = 0;
    }

    private static void clearTextQueue()
    {
        currentTextBlock = -1;
        textQueueLength = 0;
    }

    private static void drawTextBox()
    {
        if ((dirtyFlags & 2) != 0)
        {
            dirtyFlags &= ~2;
            clearArea(slideOffset - 10, 178, 260, 94);

            if (slideOffset == 0)
            {
                setSpriteState(4, 0);
                drawBuffered(4, getRecord(12), slideOffset + 6 + 114, 263, 33);
            }

            int step = clampStep(firstVisibleLine, linesPerPage, textLineCount);
            setSpriteState(4, 0);
            // Lines firstVisibleLine through firstVisibleLine + step - 1 are drawn, with the text shifted up by
            // the lines already scrolled past.
            drawSpriteClamped(4, getDataBlock(currentTextBlock + textBlockOffset), slideOffset + 6, 196 - firstVisibleLine * rowHeight, 20, 228, firstVisibleLine, firstVisibleLine + step - 1);
            MediaResources.canvasGraphics.setClip(0, 0, 240, 320);
        }

        if (slideOffset != 0)
            dirtyFlags |= 3;

        // The slide offset halves each frame: 240, 120, 60, 30, 15, 7, 3, 1, 0. Input waits in
        // advanceTextBox until it reaches 0.
        slideOffset /= 2;
    }

    static void handleAction(int action, int slot, int value, int extra)
    {
        int scriptIndex;

        switch (action)
        {
            case 0:
                stats[slot] = (short)(0 > stats[slot] + value ? 0 : stats[slot] + value);
                bitmapData[slot] = 1;

                if (slot < 13)
                {
                    if (value >= 0)
                        pushHistory(4, 139 + slot, Unit.player.x, Unit.player.y, value);
                    else
                        pushHistory(5, 139 + slot, Unit.player.x, Unit.player.y, -value);
                }

                if (clickTriggerFired)
                    addEffect(playerSprite.x, playerSprite.y, 20, slot, value);
                break;
            case 1:
                if ((scriptIndex = findScriptIndex(slot)) != -1)
                    setPendingEvent(scriptIndex, value);
                break;
            case 2:
                queueTextBox(slot);
                break;
            case 3:
                shakeAmount = slot;

                if (soundEnabled)
                    MediaResources.vibrate(500);
                break;
            case 4:
                selectedUnitSlot = findUnitIndexByCode(slot);
                break;
            case 6:
                // Hint box (menu mode 16, which nothing else opens): records slot..value. Its OK
                // sets bit extra of shownHintBoxes, and a set bit keeps the box from showing again.
                if (extra == -1 || (shownHintBoxes & 1 << extra) == 0)
                {
                    messageFirst = slot;
                    messageLast = value;
                    hintBoxBit = extra;
                    tryOpenMenu(16);
                }
                break;
            case 23:
                canAdvance = slot != -1;
                alertFlag = true;
                dirtyFlags = -1;
                backgroundDirty = -1;
                startIntro();
                break;
            case 24:
                reset();
                break;
            case 25:
                tryOpenMenu(9);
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
                Unit.markEventArea(slot, 15);
                break;
            case 37:
                Unit.markEventArea(slot, 0);
                break;
            case 45:
                Unit.replayActionRecord(slot);
                break;
            case 54:
                if (hudSlotShown[slot] == 0)
                {
                    hudSlotShown[slot] = 1;
                    hudSlotRevealTimers[slot] = 14;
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

        // Lookup order is units, then sceneryUnits, each stopping at the first match. Only commands
        // 13, 14 and 48 reach the table below, where every matching entry is changed.
        if ((unitIndex = findUnitIndexByCode(targetId)) >= 0)
        {
            getUnitSlot(unitIndex).applyCommand(command, arg1, arg2);
            return;
        }

        for (int j = 0; j < sceneryUnitCount; j++)
        {
            if (sceneryUnits[j].levelObjectId == targetId)
            {
                sceneryUnits[j].applyCommand(command, arg1, arg2);
                return;
            }
        }

        if (command == 13 || command == 14 || command == 48)
        {
            for (int j = 0; j < objectCount; j++)
            {
                if (objectId[j] == targetId)
                {
                    switch (command)
                    {
                        case 13:
                            objectFlags[j] &= ~2;
                            break;
                        case 14:
                            objectFlags[j] |= 2;
                            break;
                        case 48:
                            objectSheet[j] = (byte)arg1;
                            objectFrame[j] = (byte)arg2;
                            break;
                    }

                    // An entry with objectLayer value 2 forces a full redraw on the next frame.
                    if (objectLayer[j] == 2)
                        backgroundDirty = -1;
                }
            }
        }
    }

    private static void setState(int state)
    {
        playState = state;
    }

    private static boolean isMapPlayable()
    {
        if (MediaResources.gameState != 8)
            return false;

        if (playState == 1 || playState == 2 || playState == 4)
            return false;

        return true;
    }

    private static void updateInput()
    {
        if (MediaResources.resetRequested)
        {
            if (isMapPlayable())
                tryOpenMenu(9);
            else if (playState == 4)
            {
                if (loadPending)
                    playSound(1, 5, 1);
            }
            else
                playSound(1, getLevelMusic(), getLevelMusicThreshold());
        }

        groundClickPending = false;
        clickTriggerFired = false;

        if (timeoutFrames >= 0)
            timeoutFrames--;

        if ((MediaResources.isKeyDown(19) || timeoutFrames == 0) && tryOpenMenu(9))
            return;

        if (MediaResources.isKeyPressed(18) && playState == 0)
        {
            toggleFastMode();
            return;
        }

        if (MediaResources.isKeyDown(6) && tryOpenMenu(13))
            return;

        if (MediaResources.isKeyDown(17) && tryOpenMenu(10))
            return;

        if (MediaResources.isKeyDown(16) && actionCount > 0)
        {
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

        if (playState == 0 && MediaResources.isKeyDown(5))
        {
            int action;

            if ((action = Unit.getSelectionType()) >= 0)
            {
                tryOpenMenu(action);
                return;
            }
            else if (Unit.selectedUnitId == -1)
                groundClickPending = true;

        }

        switch (playState)
        {
            case 0:
                updateTimer();
                updateStatusFlags();
                updateAll();
                processFlaggedUnits();

                if (newCostHighlight)
                    tryOpenMenu(13);
                else if (newUnitTypesReady && loadStep > 2)
                    tryOpenMenu(15);
                else if (pendingScriptGroup != -1)
                    beginScene(pendingScriptGroup);

                break;
            case 1:
                runSceneTick();
                break;
            case 2:
                enterMapState();
                break;
            case 4:
                runIntroTick();
                break;
        }

        if (groundClickPending)
            Unit.spawnFromPoint(playerSprite.x, playerSprite.y);

        updateCamera();
    }

    private static void renderFrame()
    {
        SpriteSheet.drawCount = 0;

        // A nonzero backgroundDirty forces every dirty bit on and a full tile rebuild in scrollViewTo. It
        // is cleared once the frame is drawn.
        if (backgroundDirty != 0)
            dirtyFlags = -1;

        if (backgroundDirty != 0)
            fullTileRedraw = true;

        switch (playState)
        {
            case 0:
                updateView();
                drawAll();
                drawHud();
                break;
            case 1:
                drawSceneFrame();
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

        backgroundDirty = 0;
    }

    private static void scrollViewTo(int x, int y)
    {
        boolean fullRedraw = fullTileRedraw;

        if (!fullRedraw)
        {
            int dx;

            if ((dx = x - anchorCol * 32) < 0)
            {
                int step;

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

        fullTileRedraw = false;
        lastScrollX = x;
        lastScrollY = y;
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
            MediaResources.canvasGraphics.setClip(0, 0, 288, 304);

            int rowOffset = y * mapColumns;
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

            if (layerCounts[2] > 0)
            {
                int sx = (x + viewCol - anchorCol) % 9;
                int ex = (right - 1 + viewCol - anchorCol) % 9 + 1;
                int sy = (y + viewRow - anchorRow) % 19;
                int ey = (bottom - 1 + viewRow - anchorRow) % 19 + 1;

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

        if (x < viewCol)
            colShift -= 9;

        int rowShift = viewRow - anchorRow;

        if (y < viewRow)
            rowShift -= 19;

        MediaResources.canvasGraphics.setClip(x * 32, y * 16, w * 32, h * 16);

        int pixelX = ((colShift * 32 << 8) - 0 >> 8) + 0;
        int pixelY = ((rowShift * 16 << 8) - 0 >> 8) + 0;
        int count = layerCounts[2];
        short[] cells = layerObjects[2];

        for (int k = 0; k < count; k++)
        {
            short cell = cells[k];

            // Bit 2 of objectFlags hides an entry. Commands 13 and 14 in dispatchToObjects clear and
            // set it.
            if ((objectFlags[cell] & 2) == 0)
                sprites[objectSheet[cell]].drawFrame(objectFrame[cell],
                                                     pixelX + objectX[cell],
                                                     pixelY + objectY[cell], 0);
        }
    }

    private static void drawTile(int cell, int x, int y)
    {
        // Cells outside 0..tileCount-1 are skipped. Tile value 255 draws a black cell and no
        // overlay.
        if (cell >= 0 && cell < tileCount)
        {
            int tile;

            if ((tile = groundTiles[cell] & 255) == 255)
            {
                MediaResources.canvasGraphics.setColor(0);
                MediaResources.canvasGraphics.fillRect(x, y, 32, 16);
                return;
            }

            int originX = x;
            int originY = y;
            int flags;

            if (((flags = tileAttributes[cell] & 15) & 1) != 0)
                x += 32;

            if ((flags & 2) != 0)
                y += 16;

            sprites[levelTileSheets[difficulty]].drawFrame(tile, x, y, flags);

            if ((overlayTiles[cell] & 255) != 255)
                sprites[levelOverlaySheets[difficulty]].drawFrame(overlayTiles[cell], originX, originY, 0);
        }
    }

    private static void updateView()
    {
        int scrollX = -(cameraSprite.x >> 8);
        int scrollY = -(cameraSprite.y >> 8);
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

        for (int k = 0; k < movingUnitCount; k++)
            movingUnits[k].updateBounds();

        try
        {
            scrollViewTo(scrollX, scrollY);
            drawWrappedBackground();
        }
        catch (Exception ex) {}

        MediaResources.canvasGraphics.setClip(0, 0, 240, 273);
    }
	static int repaintFlags;
	static int auxValue;
	static int auxIndex;
	static int auxLength;
	static int auxCount;
	static int auxOffset;
	static int auxSize;
	static byte[] primaryBytes;
	static byte[] secondaryBytes;
	static int[] primaryInts;
	static int[] secondaryInts;
	static int auxPosition;
	static int cachedState;
	static int[] stateStack = new int[8];
	static int[] menuModeStack = new int[8];
	static int[] menuCursorStack = new int[8];
	static int stackTop = -1;
	static byte[] objectMarks;
	static short[] cellEntries;
	static short[] cellStarts;
	static int firstItem;
	static int[] spareInts;
	static int[] extraInts;
	static int auxState;
	static byte[] spareBytes;
	static byte[] extraBytes;

		private static void drawWrappedBackground()
		{
			int viewPxX = viewCol * 32;
			int viewPxY = viewRow * 16;

			int offX = (viewCol - anchorCol) * 32 + lastScrollX;
			int offY = (viewRow - anchorRow) * 16 + lastScrollY;

			if (offX > 288)
				offX -= 288;

			if (offY > 304)
				offY -= 304;

			// true where the visible area does not wrap on that axis
			boolean singleX = !(offX >= viewPxX && offX > 48);
			boolean singleY = !(offY >= viewPxY && offY > 31);

			if (singleX)
			{
				if (singleY)
				{
					setClipAndTranslate(0, 0, 240, 273, -offX, -offY);
					return;
				}

				int bottomH = 304 - offY;
				int viewH = 273;
				setClipAndTranslate(0, 0, 240, bottomH, -offX, -offY);
				setClipAndTranslate(0, 0 + bottomH, 240, viewH - bottomH, -offX, 0 + bottomH);
				return;
			}

			if (singleY)
			{
				int rightW = 288 - offX;
				int viewW = 240;
				setClipAndTranslate(0, 0, rightW, 273, -offX, -offY);
				setClipAndTranslate(0 + rightW, 0, viewW - rightW, 273, 0 + rightW, -offY);
				return;
			}

			int rightW = 288 - offX;
			int bottomH = 304 - offY;
			int viewW = 240;
			int viewH = 273;

			setClipAndTranslate(0, 0, rightW, bottomH, -offX, -offY);
			setClipAndTranslate(0 + rightW, 0, viewW - rightW, bottomH, 0 + rightW, -offY);
			setClipAndTranslate(0, 0 + bottomH, rightW, viewH - bottomH, -offX, 0 + bottomH);
			setClipAndTranslate(0 + rightW, 0 + bottomH, viewW - rightW, viewH - bottomH, 0 + rightW, 0 + bottomH);
		}

		private static void setClipAndTranslate(int x, int y, int width, int height, int tx, int ty)
		{
			canvasGraphics.setClip(x, y, width, height);
			drawBackBuffer(tx, ty);
		}

	/**
	 * Every state change, push and pop resets cachedState to -1. New transitions should do the
	 * same. The new screen is not painted in this frame, and its first step runs with loadStep 0
	 * and loadProgress 0.
	 */
	private static void setScreen(int state)
	{
		MediaResources.gameState = state;
		cachedState = -1;
		loadStep = -1;
		loadProgress = 0;
	}

	/**
	 * The stacks hold 8 levels, and stackTop -1 means empty. popState needs a matching pushState.
	 * Each push starts the new screen with menuCursor 1.
	 */
	private static void pushState()
	{
		stackTop++;
		stateStack[stackTop] = MediaResources.gameState;
		menuModeStack[stackTop] = menuMode;
		menuCursorStack[stackTop] = menuCursor;
		menuCursor = 1;
		cachedState = -1;
	}

	private static void popState()
	{
		MediaResources.gameState = stateStack[stackTop];
		setMenu(menuModeStack[stackTop], menuCursorStack[stackTop]);
		stackTop--;
		cachedState = -1;
	}

	private static void resetStack()
	{
		stackTop = -1;
		cachedState = -1;
	}

		private static void allocateArrays()
		{
			objectSheet = new byte[350];
			objectFrame = new byte[350];
			objectLayer = new byte[350];
			objectX = new short[350];
			objectY = new short[350];
			objectId = new short[350];
			objectFlags = new byte[350];
			objectMarks = new byte[350];

			sceneryUnits = new Unit[50];
			layerCounts = new int[3];
			layerObjects = new short[3][100];
		}

		private static void releaseArrays()
		{
			cellStarts = null;
			cellEntries = null;

			objectSheet = null;
			objectFrame = null;
			objectLayer = null;
			objectX = null;
			objectY = null;
			objectId = null;
			objectFlags = null;
			objectMarks = null;

			sceneryUnits = null;
			layerCounts = null;
			layerObjects = null;
		}

		static void addSprite(int lookupId, int layerIndex, int sheetIndex, int spriteFrame, int objX, int objY)
		{
			if (objectCount == 350)
				return;

			// Arguments land in fields that differ from their names: index is the sheet, x the
			// frame, y and type the position, layerIndex the layer, and lookupId the id that
			// findSpriteIndex matches. Adds are dropped silently once 350 objects exist.
			objectSheet[objectCount] = (byte)sheetIndex;
			objectFrame[objectCount] = (byte)spriteFrame;
			objectX[objectCount] = (short)objX;
			objectY[objectCount] = (short)objY;
			objectLayer[objectCount] = (byte)layerIndex;
			objectId[objectCount] = (short)lookupId;
			objectFlags[objectCount] = 0;
			++objectCount;
		}

		private static void addButton(int x, int y, int id, int[] template)
		{
			Unit unit = new Unit(4, new int[] { template[2], template[5] }, template[1] + 6, x, y, id);
			unit.setDelay(template[3]);

			if (template[4] == 0) unit.flags |= 0x00800000;

			// template[0] decides drawLayer and layer: 0 gives drawLayer 6 on layer 0, 1 gives 7 on
			// layer 1, 2 gives 2 on layer 0. 3 hands the unit to addMovingUnit with no object
			// entry.
			switch (template[0])
			{
				case 0:	unit.drawLayer = 6; break;
				case 1:	unit.drawLayer = 7; break;
				case 2:	unit.drawLayer = 2; break;
				case 3:
				{
					addMovingUnit(unit, 6);
					return;
				}
			}

			if (objectCount == 350 || sceneryUnitCount == 50)
				return;

			sceneryUnits[sceneryUnitCount] = unit;
			// A sheet of -1 marks a unit entry. Its frame field then holds the sceneryUnits index, at
			// most 49, which fits in a byte.
			objectSheet[objectCount] = -1;
			objectFrame[objectCount] = (byte)sceneryUnitCount;
			objectX[objectCount] = (short)x;
			objectY[objectCount] = (short)y;
			objectId[objectCount] = (short)id;
			objectFlags[objectCount] = 0;

			switch (template[0])
			{
				case 0:	objectLayer[objectCount] = 0; break;
				case 1:	objectLayer[objectCount] = 1; break;
				case 2:	objectLayer[objectCount] = 0; break;
			}

			++sceneryUnitCount;
			++objectCount;
		}

		static int findSpriteIndex(int id)
		{
			for (int i = 0; i < objectCount; ++i)
				if (objectId[i] == id)
					return i;

			return -1;
		}

		// sorts the indices by (y << 16) + x
		private static void quickSortCells(int left, int right, short[] order, short[] primaryKeys, short[] secondaryKeys)
		{
			int i = left;
			int j = right;
			int pivot = (primaryKeys[order[(left + right) / 2]] << 16) + (secondaryKeys[order[(left + right) / 2]] & 0xFFFF);

			do
			{
				while (i < right && (primaryKeys[order[i]] << 16) + (secondaryKeys[order[i]] & 0xFFFF) < pivot)
					++i;

				while (j > left && pivot < (primaryKeys[order[j]] << 16) + (secondaryKeys[order[j]] & 0xFFFF))
					--j;

				if (i <= j)
				{
					short t = order[i];
					order[i] = order[j];
					order[j] = t;
					++i;
					--j;
				}
			}
			while (i <= j);

			if (left < j)
				quickSortCells(left, j, order, primaryKeys, secondaryKeys);

			if (i < right)
				quickSortCells(i, right, order, primaryKeys, secondaryKeys);
		}

		// builds the per-cell object lists on a 64-pixel grid
		private static void buildCellGrid()
		{
			cachedCellX = -1;
			cachedCellY = -1;
			gridCols = (mapColumns * 32 + 64 - 1) / 64;
			gridRows = (mapHeight * 16 + 64 - 1) / 64;
			cellStarts = new short[gridCols * gridRows + 1];

			if (objectCount == 0)
				return;

			int dataCount = 0;
			short[] cellHeads = new short[gridCols * gridRows];
			int[] rect = new int[4];
			int cellIndex = 0;

			for (short sprite = 0; sprite < objectCount; sprite++)
			{
				if (objectSheet[sprite] >= 0)
				{
					sprites[objectSheet[sprite]].getModuleBounds(rect, objectFrame[sprite], objectX[sprite], objectY[sprite], 0);
				}
				else
				{
					// Unit bounds carry 8 extra low bits, as in the second pass.
					int[] bounds = sceneryUnits[objectFrame[sprite]].getBounds();
					for (int k = 0; k < 4; k++)
						rect[k] = bounds[k] >> 8;
				}

				int minCol = rect[0] / 64;
				int minRow = rect[1] / 64;

				if (minCol < 0) minCol = 0;
				if (minRow < 0) minRow = 0;

				int maxCol = rect[2] / 64;
				int maxRow = rect[3] / 64;

				if (maxCol >= gridCols) maxCol = gridCols - 1;
				if (maxRow >= gridRows) maxRow = gridRows - 1;

				if (maxCol < minCol)
					continue;

				dataCount += (maxCol - minCol + 1) * (maxRow - minRow + 1);
			}

			short[] data = new short[2 * dataCount + 100];
			short dataIdx = 1;

			dataCount = 0;

			for (short sprite = 0; sprite < objectCount; sprite++)
			{
				int minCol;
				int minRow;
				int maxCol;
				int maxRow;

				if (objectSheet[sprite] >= 0)
				{
					sprites[objectSheet[sprite]].getModuleBounds(rect, objectFrame[sprite], objectX[sprite], objectY[sprite], 0);

					minCol = rect[0] / 64;
					minRow = rect[1] / 64;
					maxCol = rect[2] / 64;
					maxRow = rect[3] / 64;
				}
				else
				{
					int[] bounds = sceneryUnits[objectFrame[sprite]].getBounds();

					minCol = (bounds[0] >> 8) / 64;
					minRow = (bounds[1] >> 8) / 64;
					maxCol = (bounds[2] >> 8) / 64;
					maxRow = (bounds[3] >> 8) / 64;
				}

				if (minCol < 0) minCol = 0;
				if (minRow < 0) minRow = 0;

				if (maxCol >= gridCols) maxCol = gridCols - 1;
				if (maxRow >= gridRows) maxRow = gridRows - 1;

				if (maxCol < minCol)
					continue;

				for (int y = minRow; y <= maxRow; ++y)
				{
					short cell = (short)(minCol + y * gridCols);

					for (int x = minCol; x <= maxCol; ++x)
					{
						data[dataIdx] = sprite;
						data[dataIdx + 1] = cellHeads[cell];
						cellHeads[cell] = dataIdx;
						dataIdx += 2;
						++dataCount;
						++cell;
					}
				}
			}

			dataIdx = 0;
			cellIndex = 0;
			cellEntries = new short[dataCount];

			for (int y = 0; y < gridRows; ++y)
			{
				for (int x = 0; x < gridCols; ++x)
				{
					cellStarts[cellIndex] = dataIdx;

					for (short s = cellHeads[cellIndex]; s != 0; s = data[s + 1])
					{
						cellEntries[dataIdx++] = data[s];
					}

					quickSortCells(cellStarts[cellIndex], dataIdx - 1, cellEntries, objectY, objectX);
					++cellIndex;
				}
			}

			cellStarts[cellIndex] = dataIdx;

			for (int layer = 0; layer < 3; ++layer)
				layerCounts[layer] = 0;

			for (int s = 0; s < 350; ++s)
				objectMarks[s] = 0;
		}

		private static void collectCellSprites(int layerIndex, int cellX, int cellY, int width, int height)
		{
			if (cellX < 0)
				cellX = 0;

			if (cellY < 0)
				cellY = 0;

			if (cellX + width >= gridCols)
				width = gridCols - cellX - 1;

			if (cellY + height >= gridRows)
				height = gridRows - cellY - 1;

			short[] data = layerObjects[layerIndex];

			for (int i = 0; i < layerCounts[layerIndex]; ++i)
				objectMarks[data[i]] = 0;

			int count = 0;

			for (int y = 0; y <= height; ++y)
			{
				int cell = cellX + (cellY + y) * gridCols;

				for (int x = 0; x <= width; ++x)
				{
					short end = cellStarts[cell + 1];
					short start = cellStarts[cell];

					for (int s = start; s < end; ++s)
					{
						short index = cellEntries[s];

						if (objectLayer[index] != layerIndex || objectMarks[index] != 0)
							continue;

						objectMarks[index] = 1;
						data[count++] = index;
					}

					++cell;
				}
			}

			layerCounts[layerIndex] = count;
			quickSortCells(0, layerCounts[layerIndex] - 1, data, objectY, objectX);
		}

		private static void paintSprite(int index, int offX, int offY)
		{
			int x = offX + objectX[index];
			int y = offY + objectY[index];
			boolean flag = (objectFlags[index] & 1) != 0;

			if (flag)
				drawOrbits(x, y, 0, true);

			if ((objectFlags[index] & 0x02) == 0)
				paintSpriteFrame(x, y, objectSheet[index], objectFrame[index]);

			if (flag)
				drawOrbits(x, y, 1, true);
		}

		private static void paintSpriteFrame(int x, int y, int spriteId, int id)
		{
			if (spriteId >= 0)
			{
				sprites[spriteId].drawFrame(id, x, y, 0);
			}
			else
			{
				Unit unit = sceneryUnits[id];

				// Only units with drawLayer above 2 draw here, so units from template type 2, with
				// drawLayer 2, are listed but not painted.
				if (unit.drawLayer > 2)
					unit.render();
			}
		}

		private static void enterMenu(int id)
		{
			menuPage = id;
			int i = 0;

			do {
				pageHeights[i++] = 0;
			}
			while (i < columnWidths[menuPage]);

			// Painting with clip false only measures, filling pageHeights for the scroll maths.
			paintMenuPage(false, 0, 0, columnWidths[menuPage]);

			firstItemTop = 52;
			firstItem = 0;

			updateScrollBounds();

			currentLayout[currentLayout.length - 1] = (short)((menuPage + 1 < 6) ? 6 : 1);

			repaintFlags |= 0x08;
			dirtyFlags |= 0x08;
		}

		private static boolean handleMenuKey(int key)
		{
			if (key < 254 || key > 259)
				return false;

			repaintFlags = -1;
			// Keys 254 to 259 select pages 0 to 5. 254 + menuPage is reused as the record and
			// switch value of the page.
			menuPage = key - 254;

			enterMenu2(18);
			return true;
		}

		private static boolean handleBackKey(int key)
		{
			if (key == 6)
			{
				if (menuPage + 1 < 6)
					enterMenu(++menuPage);

				return true;
			}

			if (key == 2)
			{
				handleCommand(2);
				menuCursor = menuPage + 1;

				return true;
			}

			return false;
		}

		private static void updateScroll()
		{
			handleMenuInput(1);

			int diff = 0;

			if (isKeyDown(1) && (firstItemTop < 52 || firstItem != 0))
				diff = 6;
			else if (isKeyDown(2) && (lastItemBottom >= 268 || lastItem != columnWidths[menuPage] - 1))
				diff = -6;

			if (diff == 0)
				return;

			firstItemTop += diff;
			lastItemBottom += diff;

			dirtyFlags |= 0x10;

			if (diff < 0)
			{
				if (firstItemTop + pageHeights[firstItem] <= 52)
				{
					firstItemTop += pageHeights[firstItem] + 10;
					++firstItem;
				}
			}
			else if (firstItemTop > 52)
				firstItemTop -= pageHeights[--firstItem] + 10;

			updateScrollBounds();
		}

		private static void updateScrollBounds()
		{
			// lastItemBottom ends at the bottom, gap included, of the last item counted, and lastItem
			// at that item. Example: firstItemTop 52 and items of height 40 step through 102, 152,
			// 202, 252, 302, so with five or more items lastItem ends at 4.
			lastItemBottom = firstItemTop;
			lastItem = firstItem;

			do
			{
				lastItemBottom += pageHeights[lastItem] + 10;
				++lastItem;
			}
			while (lastItem < columnWidths[menuPage] && lastItemBottom <= 268);

			--lastItem;
		}

		private static void paintFullMenu()
		{
			if (dirtyFlags != 0)
			{
				drawBackground();
				clearScreen();
				clearArea(0, 0, 240, 302);
				setSpriteState(5, 0);
				drawSpriteBuffer(5, getRecord(currentLayout[0]), 120, 22, 17, -1, -1);
				drawMenuItems(151);
				drawSoftKeyLabels(currentLayout[currentLayout.length - 2], currentLayout[currentLayout.length - 1], 317);
			}

			drawSelectionInfo(151);
		}

		private static void paintMenu()
		{
			if ((dirtyFlags & 0x18) != 0)
			{
				drawBackground();
				clearScreen();
				clearArea(0, 0, 240, 302);
				setSpriteState(5, 0);
				drawSpriteBuffer(5, getRecord(254 + menuPage), 120, 22, 17, -1, -1);
				drawSoftKeyLabels(currentLayout[currentLayout.length - 2], currentLayout[currentLayout.length - 1], 317);
			}

			int negativeValue = getNegatedLineWidth(4);

			canvasGraphics.setClip(14, 52 - negativeValue, 212, 216 + negativeValue);

			if ((dirtyFlags & 0x18) != 0)
			{
				paintMenuPage(true, firstItemTop, firstItem, lastItem);
			}

			canvasGraphics.setClip(0, 0, 240, 320);

			if (firstItemTop < 52 || firstItem != 0)
				drawGlyphBox(9, getFrameCounter() >> 2 & 1, 120, 50 - negativeValue, 0, true);

			if (lastItemBottom < 268 && lastItem == columnWidths[menuPage] - 1)
				return;

			drawGlyphBox(10, getFrameCounter() >> 2 & 1, 120, 270, 2, true);
		}

		private static void paintMenuPage(boolean draw, int top, int start, int end)
		{
			switch (254 + menuPage)
			{
				case 254:	paintMainMenu(draw, top, start, end); break;
				case 255:	paintSettingsMenu(draw, top, start, end); break;
				case 256:	paintHelpMenu(draw, top, start, end); break;
				case 257:	paintLevelMenu(draw, top, start, end); break;
				case 258:	paintScoreMenu(draw, top, start, end); break;
				case 259:	paintExitMenu(draw, top, start, end); break;
			}
		}

		private static void paintMainMenu(boolean draw, int top, int start, int end)
		{
			int offset = top;

			while (start <= end)
			{
				int itemTop = offset;

				switch (start)
				{
					case 0:	offset += drawTextItem(draw, offset, 260); break;
					case 2:	offset += drawTextItem(draw, offset, 261); break;
					case 3:	offset += drawSliderItem(draw, offset, 66, 1, 262); break;
				}

				if (draw == false)
				{
					pageHeights[start] = offset - itemTop;
				}

				offset += 10;
				++start;
			}
		}

		private static void paintSettingsMenu(boolean draw, int top, int start, int end)
		{
			int offset = top;

			while (start <= end)
			{
				int itemTop = offset;

				switch (start)
				{
					case 0:	offset += drawTextItem(draw, offset, 264); break;
					case 1:	offset += drawTextItem(draw, offset, 265); break;
					case 2:	offset += drawSliderItem(draw, offset, 65, 26, 266); break;
					case 3:	offset += drawSliderItem(draw, offset, 65, 46, 267); break;
					case 4:	offset += drawSliderItem(draw, offset, 65, 47, 268); break;
					case 5:	offset += drawSliderItem(draw, offset, 65, 15, 269); break;
				}

				if (draw == false)
				{
					pageHeights[start] = offset - itemTop;
				}

				offset += 10;
				++start;
			}
		}

		private static void paintHelpMenu(boolean draw, int top, int start, int end)
		{
			int offset = top;

			while (start <= end)
			{
				int itemTop = offset;

				switch (start)
				{
					case 0:	offset += drawTextItem(draw, offset, 270); break;
					case 1:	offset += drawTextItem(draw, offset, 271); break;
					case 2:	offset += drawSpriteItem(draw, offset, 66, 0); break;
					case 3:	offset += drawTextItem(draw, offset, 272); break;
					case 4:	offset += drawSliderItem(draw, offset, 65, 47, 273); break;
				}

				if (draw == false)
				{
					pageHeights[start] = offset - itemTop;
				}

				offset += 10;
				++start;
			}
		}

		private static void paintScoreMenu(boolean draw, int top, int start, int end)
		{
			int offset = top;

			while (start <= end)
			{
				int itemTop = offset;

				switch (start)
				{
					case 0:	offset += drawTextItem(draw, offset, 274); break;
					case 1:	offset += drawTextItem(draw, offset, 275); break;
					case 2:	offset += drawTextItem(draw, offset, 276); break;
					case 3:	offset += drawSpriteItem(draw, offset, 66, 1); break;
					case 4:	offset += drawTextItem(draw, offset, 277); break;
				}

				if (draw == false)
				{
					pageHeights[start] = offset - itemTop;
				}

				offset += 10;
				++start;
			}
		}

		private static void paintLevelMenu(boolean draw, int top, int start, int end)
		{
			int offset = top;

			while (start <= end)
			{
				int itemTop = offset;

				switch (start)
				{
					case 0:	offset += drawTextItem(draw, offset, 278); break;
					case 1:	offset += drawTextItem(draw, offset, 279); break;
					case 2:	offset += drawToggleItem(draw, offset, 1); break;
					case 3:	offset += drawTextItem(draw, offset, 280); break;
				}

				if (draw == false)
				{
					pageHeights[start] = offset - itemTop;
				}

				offset += 10;
				++start;
			}
		}

		private static void paintExitMenu(boolean draw, int top, int start, int end)
		{
			int offset = top;

			while (start <= end)
			{
				int itemTop = offset;

				switch (start)
				{
					case 0:	offset += drawTextItem(draw, offset, 281); break;
					case 1:	offset += drawTextItem(draw, offset, 282); break;
					case 2:	offset += drawTextItem(draw, offset, 283); break;
					case 3:	offset += drawTextItem(draw, offset, 284); break;
				}

				if (draw == false)
				{
					pageHeights[start] = offset - itemTop;
				}

				offset += 10;
				++start;
			}
		}

		private static int drawTextItem(boolean draw, int top, int id)
		{
			placeSprite(4, getRecord(id), 17, 212);

			if (draw == true)
			{
				setSpriteState(4, 0);
				placeSpriteAt(4, 120, top);
			}

			return getViewHeight();
		}

		private static int drawSliderItem(boolean draw, int top, int sprite, int icon, int label)
		{
			placeSprite(4, getRecord(label), 6, 159);
			int height = sprites[sprite].height(icon);

			if (getViewHeight() > height)
				height = getViewHeight();

			int offset = top + (height >> 1);

			if (draw == true)
			{
				sprites[sprite].drawFrame(icon, 40, offset, 0);
				setSpriteState(4, 0);
				placeSpriteAt(4, 67, offset);
			}

			return height;
		}

		private static int drawSpriteItem(boolean draw, int top, int sprite, int spriteFrame)
		{
			int height = sprites[sprite].height(spriteFrame);
			int offset = top + (height >> 1);

			if (draw == true)
			{
				sprites[sprite].drawFrame(spriteFrame, 120, offset, 0);
			}

			return height;
		}

		private static int drawToggleItem(boolean draw, int top, int label)
		{
			int height = 0;

			switch (label)
			{
				case 1:
					{
						height = 68;

						if (draw == true)
						{
							int offset;

							offset = top;
							offset += 18;
							offset += 40;

							int offset2 = offset;

							offset2 -= 10;

							drawOrbits(120, offset, 0, false);
							drawOrbits(120, offset, 1, false);

							drawCard(1, 120, top, 50);

							sprites[66].drawFrame(3, 0, 120, offset2, 0);
						}

						break;
					}
			}

			return height;
		}
    static int mapX;
    static int mapY;
    static int[] mapRows;
    static int tileX;
    static int tileY;
    static int[] tileIndex;
    static int cameraX;
    static int cameraY;
    static int cameraSpeed;
    static Graphics bufferGraphics;
    static int frameCount;
    static byte[] cellTypes;
    static byte[] cellFlags;
    static int[] cellValues;
    static int[] cellOwners;
    static int pathLength;
    static int targetX;
    static int targetY;
    static int targetSlot;
    static int selectionCount;
    static int loadedLevel = 12;
    static int score = 0;
    static boolean levelChanged = false;
    static int[] eventTypes = new int[8];
    static int[] eventArgs = new int[8];
    static int[] eventTimes = new int[8];
    static int projectileCount;
    static byte[] levelFlags;
    static int[] resourceCounts;
    static int selectedIndex;
    static int hintX;
    static int hintY;
    public static int musicChannel = 0;
    public static int effectChannel = 2;
    static int loadProgress;
    static boolean showResult;
    static boolean keepState;
    static byte[] scriptData;
    static int[] scriptOffsets;
    static byte[] scriptFlags;
    static byte[] levelScript;
    static int activeTrigger;
    static int activeDialog;
    static int activeEvent;
    static short[] dialogIds;
    static int goldCount;
    static int woodCount;
    static int stoneCount;
    static int foodCount;
    static int populationCount;
    static int populationLimit;
    static int armyCount;
    static int turnCount;
    static int menuIndex;
    static int menuOffset;
    static int menuSize;
    static boolean blinkVisible;
    static long blinkTime;
    static boolean paused;
    static boolean vibrationOn;
    static int messageIndex;
    static byte[] mapCells;
    static int mapSize;
    static int selectedCount;

    private static void drawLock(Graphics g, int x, int y, int anchor) {
        try {
            if (lockImage == null) {
                lockImage = Image.createImage("/lock.png");
            }
            if ((anchor & Graphics.HCENTER) != 0) {
                x -= lockImage.getWidth() >> 1;
            }
            if ((anchor & Graphics.RIGHT) != 0) {
                x -= lockImage.getWidth();
            }
            if ((anchor & Graphics.VCENTER) != 0) {
                y -= lockImage.getHeight() >> 1;
            }
            if ((anchor & Graphics.BOTTOM) != 0) {
                y -= lockImage.getHeight();
            }
            if (lockImage != null) {
                g.drawImage(lockImage, x, y, 0);
            }
            return;
        } catch (Exception e) {
            lockImage = null;
            return;
        }
    }

    private static byte getSoundId(int channel) {
        if (channel == effectChannel) {
            return GameState.currentTrack;
        }
        if (channel == musicChannel) {
            return (byte) GameState.getTrack();
        }
        return -1;
    }

    private static void stopMusicFor(int channel) {
        if (channel == musicChannel) {
            GameState.pause();
        }
    }

    private static void stopMusic() {
        GameState.stop();
    }

    private static void updateTimer() {
        int delta = (int) (System.currentTimeMillis() - lastTick);
        lastTick = System.currentTimeMillis();
        // ignore clock jumps and long pauses
        if (delta < 0 || delta > 500) {
            delta = 0;
        }
        if (delta != 0 && timeLeft == timeLimit) {
            stopMusicFor(musicChannel);
        }
        timeLeft -= delta;
        if (timeLeft < 0) {
            setScreen(12);
        }
    }

    private static void refreshScreen() {
        MainScreen.screen.repaint();
    }

    private static void selectLevel(int level) {
        loadedLevel = -1;
        difficulty = level;
        reset();
    }

    private static void reset() {
        dirtyFlags = -1;
        backgroundDirty = -1;
        levelChanged = true;
        setScreen(4);
    }

    // Each record: type byte, id, x and y as little-endian shorts, then an argument count and the arguments.
    private static void parseLevelScript() {
        int pos = 0;
        int[] args = new int[20];
        while (pos < levelScript.length) {
            int type = levelScript[pos++] & 0xff;
            short id = (short) ((levelScript[pos++] & 0xff) + ((levelScript[pos++] & 0xff) << 8));
            short x = (short) ((levelScript[pos++] & 0xff) + ((levelScript[pos++] & 0xff) << 8));
            short y = (short) ((levelScript[pos++] & 0xff) + ((levelScript[pos++] & 0xff) << 8));
            int count = levelScript[pos++] & 0xff;
            int n;
            for (n = 0; n < count; n++) {
                args[n] = (short) ((levelScript[pos++] & 0xff) + ((levelScript[pos++] & 0xff) << 8));
            }
            while (n < 20) {
                args[n++] = 0;
            }
            switch (type) {
                case 1:
                    {
                        playerSprite.resetUnit();
                        playerSprite.levelObjectId = id;
                        setPlayerPosition(x << 8, y << 8);
                        addMovingUnit(playerSprite, 7);
                        continue;
                    }
                case 2:
                    {
                        Unit unit = new Unit(type, args, 6, x, y, id);
                        actors[actorCount++] = unit;
                        int slot;
                        addSprite(slot = addMovingUnit(unit, 2));
                        continue;
                    }
                case 3:
                    addSprite(id, args[0], 6 + args[1], args[2], x, y);
                    continue;
                case 4:
                    if (6 + args[1] == 45) {
                        args[1] = 40;
                    }
                    addButton(x, y, id, args);
                    continue;
                case 5:
                    {
                        Unit unit = new Unit(type, args, Unit.unitTypes[args[4]][10], x, y, id);
                        actors[actorCount++] = unit;
                        int slot;
                        addSprite(slot = addMovingUnit(unit, 6));
                        continue;
                    }
                case 6:
                    {
                        Unit unit = new Unit(type, args, 7, x, y, id);
                        actors[actorCount++] = unit;
                        int slot;
                        addSprite(slot = addMovingUnit(unit, 6));
                        continue;
                    }
                case 7:
                    actors[actorCount++] = new Unit(type, args, -1, x, y, id);
                    continue;
                case 8:
                case 9:
                case 10:
                case 13:
                case 14:
                case 15:
                case 21:
                case 24:
                case 25:
                case 26:
                case 27:
                    {
                        addTrigger(new Unit(type, args, -1, x, y, id));
                        continue;
                    }
                case 12:
                    Unit.addEvent(id, x, y, x + args[0], y + args[1]);
                    continue;
                case 16:
                    Unit.addActionRecord(id, args[0], args[1], args[2], args[3]);
                    continue;
                case 18:
                    addMarker(type, id, x, y, args[0], args[1], args[2], args[3], args[4]);
                    continue;
                case 19:
                    {
                        Unit unit;
                        addMovingUnit(unit = new Unit(type, args, 6 + args[0], x, y, id), 6);
                        actors[actorCount++] = unit;
                        continue;
                    }
                case 20:
                    {
                        Unit unit;
                        addToUnitList(unit = new Unit(type, new int[]{args[0]}, Unit.lookupTable(args[0], 0), x, y, id));
                        addMovingUnit(unit, 6);
                        unit.assignTarget(args[2], args[2] == 0 ? 1 : 0, args[3]);
                        if (args[2] == 1 && unit.hasFlag(args[0])) {
                            unit.flags |= 0x800000;
                        }
                        continue;
                    }
                case 22:
                    if (args[1] == 0) {}
                    continue;
                case 23:
                    {
                        addMovingUnit(new Unit(type, args, 52, x, y, id), 6);
                        statValues[6]++;
                        continue;
                    }
                default:
                    continue;
            }
        }
        // These run only after every record is in units, sceneryUnits and the slot lists.
        buildCellGrid();
        sortUnits();
        initCamera();
        levelScript = null;
    }

    private static void loadLevel(int stage, int level) {
        currentLevel2 = stage;
        int base = stage * 14 * 2;
        clearArrays(globalRecords);
        clearArrays(dataBlocks);
        MediaResources.openArchive("/SETT/10");
        byte[] backgroundIndex = MediaResources.readEntry(base);
        byte[] backgroundBody = MediaResources.readEntry(base + 1);
        byte[] sceneIndex = MediaResources.readEntry(base + (level + 1) * 2);
        byte[] sceneBody = MediaResources.readEntry(base + (level + 1) * 2 + 1);
        MediaResources.closeArchive();
        globalRecords = splitByOffsets(backgroundIndex, backgroundBody);
        dataBlocks = splitByOffsets(sceneIndex, sceneBody);
        // Level 12 is the map loaded by loadMenuStep.
        if (level == 12) {
            stampVersion();
        }
    }

    private static void clearFlags() {
        for (int i = 0; i < 68; i++) {
            spriteLoadFlags[i] = 0;
        }
    }

    // Bit 0 marks the slot as needed, bits 1..14 select its parts, bit 15 keeps its raw data.
    private static void setFlagAll(int slot) {
        spriteLoadFlags[slot] |= 0x7fff;
    }

    private static void setFlag(int slot, int part) {
        spriteLoadFlags[slot] |= 1 | 1 << part + 1;
    }

    private static boolean isPending(int slot) {
        if ((spriteLoadFlags[slot] & 1) != 0 && sprites[slot] == null) {
            return true;
        }
        return false;
    }

    private static boolean hasPending(int count, int start) {
        for (int i = 0; i < count; i++) {
            if (isPending(start + i)) {
                return true;
            }
        }
        return false;
    }

    private static void loadChunk(String path, int count, int start, int step, int totalSteps) {
        int from = step * count / totalSteps;
        int to = (step + 1) * count / totalSteps;
        if (step == 0 && hasPending(count, start)) {
            MediaResources.openArchive(path);
        }
        for (; from < count && from < to; from++) {
            if (isPending(start + from)) {
                loadSlot(start + from, from);
            }
        }
        if (from < count) {
            loadStep--;
            return;
        }
        MediaResources.closeArchive();
    }

    private static void loadSlot(int slot, int entry) {
        sprites[slot] = new SpriteSheet();
        sprites[slot].load(MediaResources.readEntry(entry), 0);
    }

    private static void unloadUnused() {
        for (int i = 0; i < 68; i++) {
            if (!isLocked(i)) {
                sprites[i] = null;
            }
        }
    }

    private static boolean isNotExcluded(int slot) {
        if (excludedCount == -1) {
            return false;
        }
        for (int i = 0; i < excludedCount; i++) {
            if (slot == excludedIds[i]) {
                return false;
            }
        }
        return true;
    }

    private static boolean isLocked(int slot) {
        for (int i = 0; i < lockedIds.length; i++) {
            if (slot == lockedIds[i]) {
                return true;
            }
        }
        return false;
    }

    private static void buildSlot(int slot) {
        if (sprites[slot] != null && sprites[slot].data != null) {
            if (!isNotExcluded(slot)) {
                return;
            }
            if (spriteLoadFlags[slot] == 0) {
                return;
            }
            for (int part = 0; part < sprites[slot].partCount; part++) {
                if ((spriteLoadFlags[slot] & 1 << part + 1) != 0) {
                    buildSlotPart(slot, part);
                }
            }
            if ((spriteLoadFlags[slot] & 0x8000) == 0) {
                sprites[slot].freeData();
            }
        }
    }

    private static void buildSlotPart(int slot, int part) {
        if (slot != 60 || part == 0) {
            sprites[slot].buildPart(part, 0, -1, -1);
        }
    }

    private static void drawSlots(int step, int totalSteps) {
        int from = step * 67 / totalSteps;
        int to = (step + 1) * 67 / totalSteps;
        while (from < 67 && from <= to) {
            buildSlot(from++);
        }
        if (to < 67) {
            loadStep--;
            return;
        }
        System.gc();
    }

    private static void drawProgressBar(int y, int total) {
        int progress;
        if ((progress = loadProgress) < 0) {
            return;
        }
        y -= 8;
        MediaResources.canvasGraphics.setColor(-11197683);
        MediaResources.canvasGraphics.fillRect(53, y + 1, 133, 14);
        MediaResources.canvasGraphics.setColor(-13756925);
        MediaResources.canvasGraphics.drawRect(52, y, 134, 15);
        int width;
        if ((width = 132 * progress / total) > 132) {
            width = 132;
        }
        fillGradient(-363966, -568036, 53, y + 1, width, 6);
        fillGradient(-4649728, -1297920, 53, y + 7, width, 8);
        setSpriteState(3, 0);
        drawBuffered(3, getRecord(10), 119, y + 8 + 1, 3);
    }

    private static void fillGradient(int fromColor, int toColor, int x, int y, int width, int height) {
        for (int row = y; row < y + height; row++) {
            MediaResources.canvasGraphics.setColor(blendColor(fromColor, toColor, (row - y) * 256 / height));
            MediaResources.drawLine(x, row, x + width, row);
        }
    }

    private static void resetLevel() {
        Unit.cursor = null;
        releaseSelectableSlots();
        for (int i = 0; i < actors.length; i++) {
            actors[i] = null;
        }
        actorCount = 0;
        selectedCount = 0;
        clearUnitList();
        Unit.clearSelection();
        Unit.clearTargetUnit();
        routeTable = null;
        Unit.unloadTypes();
        for (int i = 0; i < sceneryUnitCount; i++) {
            sceneryUnits[i] = null;
        }
        // Resets orderTable to the identity order over 200 entries, so the array must hold at least
        // 200.
        for (int i = 0; i < 200; i++) {
            orderTable[i] = i;
        }
        for (int i = 0; i < movingUnitCount; i++) {
            movingUnits[i] = null;
        }
        clearUnitSlots();
        if (triggerUnits != null) {
            for (int i = 0; i < triggerCount; i++) {
                triggerUnits[i] = null;
            }
        }
        sceneryUnitCount = 0;
        objectCount = 0;
        movingUnitCount = 0;
        projectileCount = 0;
        triggerCount = 0;
        if (resourceCounts != null) {
            for (int i = 0; i < 3; i++) {
                resourceCounts[i] = 0;
            }
        }
        releaseTextQueue();
        clearItemArrays();
        clearHistory();
        clearIconStates();
        clearSlotFlags();
        releaseEffects();
        Unit.releaseEvents();
        Unit.clearBuffers();
        clearMarkers();
        freeRecordBuffer();
        clearScriptData();
        scriptFlags = null;
        scriptOffsets = null;
        scriptData = null;
        activeTrigger = -1;
        activeDialog = -1;
        activeEvent = -1;
        dialogIds = null;
        releaseArrays();
        Unit.releasePool();
        releaseResources();
    }

    // One step of loading a level; a step that is not finished decrements loadStep to run again.
    private static void loadGameStep() throws Exception {
        if (loadStep == 0) {
            stopAllSounds();
        }
        switch (loadStep) {
            case 1:
                resetLevel();
                break;
            case 2:
                MediaResources.openArchive("/SETT/9");
                loadResources(63);
                // Every levelOverlaySheets entry is 59, so this argument is 0 for every level.
                applyTransitions(levelOverlaySheets[difficulty] - 59);
                MediaResources.closeArchive();
                break;
            case 3:
                setupLevel();
                setupHud();
                break;
            case 4:
                unloadUnused();
                unloadAll();
                System.gc();
                loadLevel(currentLevel2, difficulty);
                break;
            case 5:
                ensureBackBuffer(288, 304, 0);
                break;
            case 6:
                loadChunk("/SETT/7", 2, 58, loadProgress - loadStep, 1);
                break;
            case 7:
                loadChunk("/SETT/8", 7, 60, loadProgress - loadStep, 2);
                break;
            case 8:
                switch (loadProgress - loadStep - 1) {
                    case 0:
                        loadChunk("/SETT/3", 13, 6, 0, 1);
                        loadStep--;
                        break;
                    case 1:
                        loadChunk("/SETT/4", 10, 19, 0, 1);
                        loadStep--;
                        break;
                    case 2:
                        loadChunk("/SETT/5", 14, 29, 0, 1);
                        loadStep--;
                        break;
                    case 3:
                        loadChunk("/SETT/6", 15, 43, 0, 1);
                        break;
                    default:
                        break;
                }
                break;
            case 10:
                drawSlots(loadProgress - loadStep - 1 - 3, 30);
                break;
            case 11:
                loadStage(loadProgress - loadStep - 1 - 3 - 29);
                break;
            case 12:
                initGame();
                System.gc();
                dirtyFlags = -1;
                blinkTime = MediaResources.currentTime();
                blinkVisible = true;
                break;
            case 13:
                if (MediaResources.isKeyPressed(5)) {
                    clearInput();
                    setScreen(8);
                    setState(0);
                    snapCameraToFollow();
                    if (difficulty != loadedLevel) {
                        loadedLevel = difficulty;
                    }
                    playSound(1, getLevelMusic(), getLevelMusicThreshold());
                    break;
                }
                loadStep--;
                if (MediaResources.currentTime() - blinkTime > 700L) {
                    blinkVisible = !blinkVisible;
                    blinkTime = MediaResources.currentTime();
                }
                break;
            default:
                break;
        }
        loadProgress++;
    }

    private static void drawLoadingScreen() {
        // The full-screen picture is drawn once. Setting dirtyFlags to -1 forces it to be drawn
        // again.
        if (dirtyFlags != 0) {
            MediaResources.canvasGraphics.setClip(0, 0, 240, 320);
            clearArea(0, 0, 240, 320);
            // The picture record follows difficulty modulo 11. For example, level 3 uses record
            // 85, and level 11 wraps back to 82.
            int picture = 82 + difficulty % 11;
            setSpriteState(4, 0);
            drawSpriteBuffer(4, getRecord(picture), 120, 155, 3, 190, -1);
            dirtyFlags = 0;
        }
        if (loadStep < 12) {
            drawProgressBar(265, 72);
            return;
        }
        placeSprite(3, getRecord(9), 3, -1);
        int width = getViewWidth() + 1;
        fillBox(120 - (width >> 1), 257, width, 16);
        if (blinkVisible) {
            placeSpriteAt(3, 120, 265);
        }
    }

    private static void setupLevel() {
        clearFlags();
        setFlagAll(54);
        setFlagAll(60);
        setFlagAll(65);
        setFlagAll(66);
        setFlagAll(61);
        setFlagAll(47);
        setFlagAll(52);
        for (int i = 0; i < 1; i++) {
            setFlag(Unit.defaultMaps[0], Unit.defaultMaps[1]);
        }
        setFlagAll(33);
        setFlagAll(levelTileSheets[difficulty]);
        setFlagAll(levelOverlaySheets[difficulty]);
        setFlagAll(6);
        int pos = 0;
        int[] args = new int[20];
        while (pos < levelScript.length) {
            int type = levelScript[pos++] & 0xff;
            // skip id, x and y
            pos += 6;
            int count = levelScript[pos++] & 0xff;
            int n;
            for (n = 0; n < count; n++) {
                args[n] = (short) ((levelScript[pos++] & 0xff) + ((levelScript[pos++] & 0xff) << 8));
            }
            while (n < 20) {
                args[n++] = 0;
            }
            switch (type) {
                case 2:
                    applyFlags(args[4], args);
                    continue;
                case 3:
                    setFlagAll(6 + args[1]);
                    continue;
                case 4:
                    if (6 + args[1] == 45) {
                        setFlag(46, args[5]);
                        continue;
                    }
                    setFlag(6 + args[1], args[5]);
                    continue;
                case 5:
                    {
                        int kind = args[4];
                        setFlagAll(Unit.unitTypes[kind][10]);
                        applyFlags(Unit.unitTypes[args[4]][9], args);
                        continue;
                    }
                case 6:
                    setFlagAll(56);
                    setFlagAll(7);
                    continue;
                case 19:
                    setFlagAll(6 + args[0]);
                    continue;
                case 20:
                case 22:
                    {
                        int slot = Unit.lookupTable(args[0], 0);
                        int part = Unit.lookupTable(args[0], 1);
                        if (slot >= 0 && slot < 67) {
                            setFlag(slot, part);
                        }
                        continue;
                    }
                default:
                    continue;
            }
        }
    }

    private static void applyFlags(int kind, int[] args) {
        setFlagAll(56);
        setFlagAll(Unit.frameTable[kind][0]);
        for (int type = 0; type < 23; type++) {
            short slot = Unit.unitTypes[type][10];
            int mask;
            int allowed;
            // the first two arguments hold an inverted 32-bit mask of unit types
            if (((allowed = (mask = (~args[1] & 0xffff) << 16 | ~args[0] & 0xffff) & ~0x20000) & 1 << type) != 0 && Unit.unitTypes[type][9] == kind) {
                setFlagAll(slot);
            }
        }
    }

    private static void setupHud() {
        clearLoadedFlags();
        markLoaded(9);
        markLoaded(10);
        // selectionSoundTable holds 3-byte records, and only the middle byte of each is marked.
        for (int i = 0; i < selectionSoundTable.length; i += 3) {
            markLoaded(selectionSoundTable[i + 1]);
        }
        markLoaded(11);
        markLoaded(12);
        markLoaded(13);
        markLoaded(getLevelMusic());
        markLoaded(21);
        markLoaded(22);
        markLoaded(24);
        markLoaded(23);
        markLoaded(25);
        markLoaded(26);
        markLoaded(27);
        markLoaded(1);
        markLoaded(5);
    }

    private static void loadMenuStep() throws Exception {
        if (loadStep == 0) {
            stopAllSounds();
        }
        switch (loadStep) {
            case 1:
                if (!showResult && !keepState) {
                    updateStats();
                }
                break;
            case 2:
                setupIntro();
                setupMenu();
                break;
            case 3:
                unloadUnused();
                unloadAll();
                resetLevel();
                System.gc();
                loadLevel(currentLevel2, 12);
                break;
            case 4:
                ensureBackBuffer(240, 320, 0);
                break;
            case 5:
                loadChunk("/SETT/8", 7, 60, loadProgress - loadStep, 2);
                break;
            case 6:
                switch (loadProgress - loadStep - 1) {
                    case 0:
                        loadChunk("/SETT/3", 13, 6, 0, 1);
                        loadStep--;
                        break;
                    case 1:
                        loadChunk("/SETT/4", 10, 19, 0, 1);
                        loadStep--;
                        break;
                    case 2:
                        loadChunk("/SETT/5", 14, 29, 0, 1);
                        loadStep--;
                        break;
                    case 3:
                        loadChunk("/SETT/6", 15, 43, 0, 1);
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                drawSlots(loadProgress - loadStep - 1 - 3, 15);
                break;
            case 8:
                loadStage(loadProgress - loadStep - 1 - 3 - 14);
                break;
            case 9:
                if (showResult) {
                    setMenu(3, 1);
                    setScreen(5);
                    showResult = false;
                } else {
                    popState();
                    if (!keepState) {
                        if (alertFlag) {
                            enterMenu2(8);
                        } else {
                            popState();
                        }
                    }
                }
                playResultSound();
                backgroundDirty = -1;
                dirtyFlags = -1;
                keepState = false;
                System.gc();
                break;
            default:
                break;
        }
        loadProgress++;
    }

    private static void drawMenuLoading() {
        if (dirtyFlags != 0) {
            MediaResources.canvasGraphics.setClip(0, 0, 240, 320);
            fillBox(0, 0, 240, 320);
            dirtyFlags = 0;
        }
        drawProgressBar(265, 54);
    }

    private static void setupIntro() {
        clearFlags();
        setFlagAll(60);
        setFlagAll(33);
        setFlagAll(65);
        setFlagAll(66);
        setFlagAll(63);
        setFlagAll(64);
        setFlagAll(61);
    }

    private static void setupMenu() {
        clearLoadedFlags();
        markLoaded(9);
        markLoaded(10);
        markLoaded(0);
        markLoaded(2);
        markLoaded(3);
        markLoaded(4);
    }
    static int[] slotValues;
    static int keyState;
    static int[] scoreTable;
    static byte[] saveData;
    static int[] levelOffsets;
    static int menuDepth;
    static int resultCode;
    static int selection;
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
    static int scrollX = 0;
    static int scrollY = 0;
    static int[] difficulties = new int[8];
    static byte[] mapLayer;
    static short[] tileCosts;
    static short[] tileFlags;
    static byte[] terrainBytes;
    static byte[] overlayBytes;
    static short[] pathCosts;
    static int[] pathNodes;
    static int dialogResult;
    static int gameSubState;
    static int scrollPos;
    static boolean loaded;
    static int unlockedLevel;
    static short savedRightSoftKey = -1;
    static boolean listInputLocked;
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
    static int itemOffset;
    static int menuTop;
    static int menuBottom;
    static int inputDelay;
    static int panelStyle;
    static int screenTimer;
    static int menuResult;
    static int paintCount;
    static int clearColor;
    static boolean softKeysDirty;
    static int headerY;
    static int statusValue;
    static int goldAmount;
    static int cursorCol;
    static int listScroll;
    static int helpPage;
    static int statsPage;
    static byte[] menuStack;
    static byte[] menuFlags;
    static int statCount;
    static byte[] actionBytes;
    static int focusCell;
    static int actionTimer;

    /**
     * Runs one step of the loading sequence, selected by loadStep.
     *
     * @throws Exception if loading a resource fails
     */
    private static void enterScreen() throws Exception {
        System.out.println("" + needsRepaint);
        if (needsRepaint) {
            MainScreen.screen.hideNotify();
            MainScreen.screen.showNotify();
        }
        needsRepaint = false;
        switch (loadStep) {
            case 1:
                graphics = MediaResources.canvasGraphics;
                SpriteSheet.setGraphics(MediaResources.canvasGraphics);
                sprites = new SpriteSheet[68];
                Unit.spriteSets = sprites;
                spriteLoadFlags = new short[68];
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
                if (sprites[4] == null) {
                    sprites[4] = new SpriteSheet();
                    sprites[4].load(MediaResources.readEntry(4), 0);
                    sprites[4].paletteSwap = true;
                }
                if (sprites[5] == null) {
                    sprites[5] = new SpriteSheet();
                    sprites[5].load(MediaResources.readEntry(5), 0);
                }
                sprites[3].palette = MediaResources.readEntry(6);
                sprites[4].palette = sprites[3].palette;
                sprites[5].palette = sprites[3].palette;
                sprites[3].applyPalette();
                sprites[4].applyPalette();
                sprites[5].applyPalette();
                MediaResources.loadTables("/SETT/2", 7, 8);
                layouts = (short[][]) MediaResources.readTable(9);
                Unit.frameTable = (short[][]) MediaResources.readTable(10);
                Unit.unitTypes = (short[][]) MediaResources.readTable(11);
                Unit.maxStacks = (short[][]) MediaResources.readTable(12);
                Unit.defaultMaps = (short[]) MediaResources.readTable(13);
                Unit.costTable = (short[]) MediaResources.readTable(14);
                Unit.tileTable = (short[]) MediaResources.readTable(15);
                Unit.spawnTable = (short[]) MediaResources.readTable(16);
                Unit.setupRules();
                loadFrames();
                MediaResources.closeArchive();
                break;
            case 4:
                resetLevels();
                break;
            case 5:
                loadLevel(0, 12);
                break;
            case 6:
                resetBuffers();
                initFillBuffer();
                allocUnitSlots();
                initLevelCounters();

                cameraSprite = new Unit();
                Unit.camera = cameraSprite;
                
                playerSprite = new Unit(1, new int[]{
                    0
                }, 66, 0, 0, -1);

                initResultStats();
                allocStatArrays();

                break;
            case 7:
                try {
                    MediaResources.preloadArchive("/SETT/1");
                } catch (Exception e) {
                }
                break;
        }

        if (loadStep > 280) {
            effectsEnabled = musicOn = jukebox.Jukebox.enabled;
            showResult = true;
            applySettings();
            setScreen(3);
            dirtyFlags = -1;
            backgroundDirty = -1;
            // The startup question "Play with sound?" comes first; its yes/no set both sound
            // options and go on to screen 3 (handleCommand 44/45).
            startLevel(38, 0);
        }

        if (loadStep > 70 && loadStep != 112 && loadStep != 154) {
            return;
        }
        dirtyFlags = -1;
    }

    private static void drawScreenBackground() {
        if (dirtyFlags == 0) {
            return;
        }
        if (loadStep < 70) {
            MediaResources.canvasGraphics.setColor(0x00FFFFFF);
            MediaResources.canvasGraphics.fillRect(0, 0, 240, 320);
            if (sprites[0] != null) {
                int shownFrame = sprites[0].frameCount(0) - 1 < loadStep ? sprites[0].frameCount(0) - 1 : loadStep;
                sprites[0].drawFrame(0, shownFrame, 120, 160, 0);
            }
        } else if (loadStep < 112) {
            MediaResources.canvasGraphics.setColor(0);
            MediaResources.canvasGraphics.fillRect(0, 0, 240, 320);
            if (sprites[1] != null) {
                placeSprite(3, getDataBlock(11), 3, 240);
                int spriteHeight = sprites[1].height(0);
                // The sprite and the text block are stacked with a 20-pixel gap, and the pair is
                // centred on y 160. centreY is first the sprite's centre, then the text's. With a
                // sprite 40 high and text 60 high, the top is 100, the sprite centre 120 and the
                // text centre 120+20+20+30 = 190.
                int centreY = 160 - (getViewHeight() + 20 + spriteHeight >> 1) + (spriteHeight >> 1);
                sprites[1].drawFrame(0, 120, centreY, 0);
                centreY += (spriteHeight >> 1) + 20 + (getViewHeight() >> 1);
                setSpriteState(3, 0);
                placeSpriteAt(3, 120, centreY);
            }
        } else if (loadStep < 154) {
            MediaResources.canvasGraphics.setColor(-3494294);
            MediaResources.canvasGraphics.fillRect(0, 0, 240, 320);
            if (sprites[2] != null) {
                sprites[2].drawFrame(0, 120, 160, 0);
            }
        } else if (loadStep < 280) {
            MediaResources.canvasGraphics.setColor(0);
            MediaResources.canvasGraphics.fillRect(0, 0, 240, 320);
            setSpriteState(3, 0);
            drawSpriteBuffer(3, getDataBlock(7), 120, 160, 3, 240, -1);
        }
        dirtyFlags = 0;
    }

    // The first two bytes of the entry hold the map's width and height.
    private static void readMapSize(int index) {
        // Both bytes are masked to 0 to 255. tileCount is the cell count; for example, 64 by 48
        // gives 3072.
        byte[] header = MediaResources.readEntry(index);
        mapColumns = header[0] & 0xFF;
        mapHeight = header[1] & 0xFF;
        tileCount = mapColumns * mapHeight;
        System.gc();
    }

    private static byte[] loadResource(int index) {
        return MediaResources.readEntry(index);
    }

    private static void loadResources(int flags) throws Exception {
        if ((flags & 1) != 0) {
            readMapSize(difficulty * 7 + 0);
        }
        if ((flags & 2) != 0) {
            groundTiles = loadResource(difficulty * 7 + 1);
        }
        if ((flags & 4) != 0) {
            overlayTiles = loadResource(difficulty * 7 + 2);
            levelShorts = toShortArray(MediaResources.readEntry(difficulty * 7 + 4));
        }
        if ((flags & 8) != 0) {
            tileAttributes = MediaResources.readEntry(difficulty * 7 + 3);
        }
        if ((flags & 16) != 0) {
            levelScript = MediaResources.readEntry(difficulty * 7 + 5);
        }
        if ((flags & 32) != 0) {
            sceneScript = MediaResources.readEntry(difficulty * 7 + 6);
        }
    }

    private static void loadFrames() {
        frames = new byte[1][];
        for (int n = 0; n < 1; n++) {
            // readMapSize overwrites mapColumns, mapHeight and tileCount, so the background size is
            // copied to transitionColumns and transitionRows at once.
            readMapSize(18);
            transitionColumns = mapColumns;
            transitionRows = mapHeight;
            frames[n] = MediaResources.readEntry(19);
        }
    }

    private static void initGame() {
        canAdvance = false;
        alertFlag = false;
        fullTileRedraw = true;
        selectedUnitSlot = -1;
        clearResultStats();
        allocUnitList();
        initResources();
        initSearchArrays();
        allocateArrays();
        allocRecordBuffer();
        Unit.loadTypes();
        Unit.initEvents();
        Unit.initBuffers();
        initSelectableSlots();
        initEffects();
        allocMarkers();
        Unit.resetSelection();
        Unit.clearTargets();
        parseLevelScript();
        loadScript(sceneScript);
        buildPathTable();
        updateUnitSlots();
        fillPlayerUnits();
        addNeutralUnits();

        for (int i = 0; i < routeEndpointCount; i++) {
            if (actors[i].kind == 5) {
                actors[i].stats[27] = -1;
                actors[i].clearSlots();
            }
        }

        initTextQueue();

        initItemArrays();
        initHistory();
        initAvailability();
        initIconStates();
        loadSlotFlags();

        inputLocked = true;

        setFollowTarget(playerSprite);
        resetGameSpeed();
        refreshAvailability();
        Unit.initPool();
        Unit.cursor = new Unit(29, 0, 0, -1);
        Unit.cursor.setFrame(8);
    }

    private static short[] toShortArray(byte[] source) {
        short[] result = new short[source.length];
        for (int i = 0; i < source.length; i++) {
            result[i] = source[i];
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
     * Valid cells are 0 to mapColumns-1 by 0 to mapHeight-1.
     */
    private static boolean isOutOfBounds(int x, int y) {
        if (x < 0) {
            return true;
        }
        if (y < 0) {
            return true;
        }
        if (x >= mapColumns) {
            return true;
        }
        if (y >= mapHeight) {
            return true;
        }
        return false;
    }

    private static void resetLevels() {
        unlockedLevel = 0;
        difficulty = 12;
        isMuted = true;
        for (int level = 0; level < 12; level++) {
            setStars(level, 2);
            setProgress(level, 0);
        }
        shownHintBoxes = 0;
    }

    private static void buildLevelMenu() {
        // A savedRightSoftKey of -1 means the original last entry has not been saved yet. It is saved
        // once and written back on each build, because drawBuyMenu overwrites that entry.
        if (savedRightSoftKey == -1) {
            savedRightSoftKey = currentLayout[currentLayout.length - 1];
        }
        menuCursor = 1;
        if (difficulty < 12) {
            menuCursor += difficulty;
        }
        currentLayout[currentLayout.length - 1] = savedRightSoftKey;
        currentLayout[currentLayout.length - 2] = 2;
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
            if (n2 == unlockedLevel && !isMuted) {
                isMuted = true;
            }
            pushState();
            selectLevel(n2);
            return true;
        }
        return false;
    }

    private static void updateStats() {
        if (alertFlag) {
            setProgress(difficulty, getProgress(difficulty) + 1);
        }
        statValues[8] = tier;
        statValues[10] = Unit.breachPenalty;
        statValues[11] = totalBreachPenalty();
        statValues[18] = Unit.enemiesBeaten;
        statValues[16] = totalValue();
        int maxCost = maxUnitCost();
        for (int i = 0; i < routeEndpointCount; ++i) {
            Unit unit = actors[i];
            if (unit.kind == 5) {
                boolean military = Unit.isMilitary(unit, false);
                if (military) {
                    int depth = Unit.getDepth(unit.stats[1]);
                    statValues[13] += depth;
                    statValues[14] += maxCost;
                }
            }
        }
        statValues[12] = statValues[11] > 0 ? ratingFor((statValues[11] - statValues[10]) * 100 / statValues[11]) : 0;
        int ratingSum = 0;
        ratingSum += statValues[12];
        statValues[7] = statValues[6] > 0 ? ratingFor(statValues[5] * 100 / statValues[6]) : 0;
        ratingSum += statValues[7];
        statValues[9] = remainingStars(statValues[8]);
        ratingSum += statValues[9];
        statValues[15] = statValues[14] > 0 ? ratingFor(statValues[13] * 100 / statValues[14]) : 0;
        statValues[1] = MediaResources.roundFixed((ratingSum << 8) / 4) >> 8;
        if (canAdvance) {
            int starRating = 0;
            starRating = statValues[1];
            if (getStars(difficulty) > starRating) {
                setStars(difficulty, starRating);
            }
            if (!allLevelsUnlocked() && difficulty == unlockedLevel && unlockNextLevel()) {
                ++difficulty;
            }
        }
    }

    private static int ratingFor(int percent) {
        if (percent < 40) {
            return 2;
        }
        if (percent < 75) {
            return 1;
        }
        return 0;
    }
    
    private static int remainingStars(int current) {
        return 2 - current;
    }

    private static int totalValue() {
        int n = 0;
        for (int i = 0; i < routeEndpointCount; ++i) {
            Unit unit = actors[i];
            if (unit.kind != 5 || !Unit.isMilitary(unit, true)) continue;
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
        int flags = (levelRecords[level] & 0x18) >> 3;
        return flags;
    }
    
    private static void setStars(int level, int stars) {
        levelRecords[level] = (byte) (levelRecords[level] & ~0x18 | stars << 3);
    }
    
    // Bits 0-2 of a level's byte hold its progress, capped at 7.
    private static int getProgress(int level) {
        int progress = (levelRecords[level] & 7) >> 0;
        return progress;
    }

    private static void setProgress(int level, int progress) {
        if (progress >= 7) {
            progress = 7;
        }
        levelRecords[level] = (byte) (levelRecords[level] & ~7 | progress << 0);
    }

    private static int adjustIndex(int index) {
        return index + 0;
    }
    
    private static void showHud() {
        drawScreen(160);
    }

    private static void initIconStates() {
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
            getSprite(Unit.selectedUnitId).selectType(menuCursor - 1);
            refreshCanvas();
            popState();
            dirtyFlags = -1;
            backgroundDirty = -1;
            return true;
        }
        return false;
    }

    private static void updateMenuFlags() {
        short[] entries = layouts[11];
        for (int i = 1; i <= entries.length - 3; i++) {
            entries[i] &= ~0xf800;
            int unitType;
            if (Unit.canRecruit(unitType = i - 1)
                    || difficulty + 1 == Unit.unitTypes[unitType][7] && availability[unitType] != 1
                    || !getSprite(Unit.selectedUnitId).canUse(unitType)
                    || Unit.isUpgrade(unitType)) {
                entries[i] |= 0x6000;
                continue;
            }
            if (!Unit.isReady(unitType)) {
                entries[i] |= 0x1000;
                continue;
            }
            if (canAfford(unitType)) {
                continue;
            }
            entries[i] |= 0x800;
        }
        menuCursor = getSprite(Unit.selectedUnitId).stats[18] + 1;
    }

    private static void drawBuyMenu() {
        int textHeight;
        int typeIndex = menuCursor - 1;
        textHeight = measureItem(4, 37) - 2;
        if ((dirtyFlags & 24) != 0) {
            clearArea(0, 0, 240, 302);
            drawMarker(142, 21);
            if (focusableCount == 0) {
                setSpriteState(4, 0);
                drawSpriteBuffer(4, getRecord(164), 142, 185, 3, 177, -1);
            } else if ((currentLayout[menuCursor] & 0x1000) == 0) {
                setSpriteState(4, 1);
                drawBuffered(4, getRecord(93 + typeIndex), 142, 44, 3);
                setSpriteState(4, 0);
                drawSpriteBuffer(4, getRecord(116 + typeIndex), 142, 248, 3, 177, -1);
                drawSprite(typeIndex, 142, 161);
                setSpriteState(4, 0);
                drawBuffered(4, getRecord(162), 142, 85 - (textHeight >> 1), 17);
            } else {
                writeBytesFromStart(null);
                writeBytes(getRecord(163));

                // Clears the listed marks of all 23 types, so appendMissingPrerequisites names each missing type once.
                for (int i = 0; i < 23; i++) {
                    Unit.prerequisiteListed[i] = 0;
                }
                Unit.appendMissingPrerequisites(typeIndex);
                setSpriteState(4, 0);
                drawSpriteBuffer(4, textBytes, 142, 185, 3, 177, -1);
                setSpriteState(4, 0);
                drawSpriteBuffer(4, getRecord(93 + typeIndex), 142, 56, 3, 177, -1);
            }
        }
        if ((currentLayout[menuCursor] & 0x1000) == 0 && focusableCount > 0) {
            drawRow(142, 85 + (textHeight >> 1) - 18, Unit.unitTypes[typeIndex], 2, 3, null, Unit.unitTypes[typeIndex], 1, typeIndex);
        }
        drawNodeList(9, 16, 43, 270, 5, 0, iconStates);
        currentLayout[currentLayout.length - 1] = (currentLayout[menuCursor] & 0x9800) == 0 && focusableCount > 0 ? (short) 51 : (short) 1;
    }

    private static void drawSprite(int index, int x, int y) {
        short sprite = Unit.unitTypes[index][10];
        short frame = Unit.unitTypes[index][21];
        sprites[sprite].drawFrame(frame, x, y, 0);
    }

    // Draws the non-zero requirements centred on x, each with the amount on hand.
    private static void drawRow(int centerX, int centerY, short[] sArray, int count, int dataOffset, Unit unit, short[] labelData, int labelOffset, int typeId) {
        int required;
        int needed;
        // With typeId != -1 the amounts come from Unit.getCostAmount for that type; otherwise they
        // come from sArray starting at dataOffset. Both loops read the same amounts, so the count
        // matches the items drawn.
        boolean fromType = typeId != -1;
        int shownCount = 0;
        for (int i = 0; i < count; ++i) {
            needed = 0;
            needed = fromType ? Unit.getCostAmount(typeId, i) : sArray[dataOffset + i];
            if (needed <= 0) continue;
            ++shownCount;
        }
        // Items are 37 wide with 6-pixel gaps and centred on centerX. itemX is the first item's centre
        // (half of 37, rounded down, is 18), and each step is 43. For three items the width is
        // 123, and the centres are centerX-43, centerX and centerX+43.
        int itemX = centerX - (shownCount * 37 + (shownCount - 1) * 6 >> 1) + 18;
        for (int i = 0; i < count; ++i) {
            required = 0;
            required = fromType ? Unit.getCostAmount(typeId, i) : sArray[dataOffset + i];
            if (required <= 0) continue;
            short resource = labelData[labelOffset + i];
            int onHand = stats[resource];
            if (unit != null) {
                onHand += unit.stats[6 + i];
            }
            boolean lacking = false;
            if (onHand < required) {
                lacking = true;
            }
            drawCheckbox(resource, itemX, centerY, true, lacking, true);
            drawSlashNumber(onHand, required, itemX, centerY);
            itemX += 43;
        }
    }

    /**
     * The current screen is pushed before the switch to screen 6. dialogId keeps the dialog id that
     * handleSoftKey checks later.
     */
    private static void startLevel(int key, int phase) {
        dialogId = key;
        ScreenCanvas.phase = phase;
        pushState();
        setScreen(6);
        dirtyFlags = -1;
        backgroundDirty = -1;
    }

    private static void handleInput() {
        if (MediaResources.resetRequested && loadPending && phase == 0 && dialogId == 190) {
            playSound(1, getLevelMusic(), getLevelMusicThreshold());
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
            placeSprite(3, getRecord(dialogId), 3, 199);
            if (dialogId == 38) {
                drawBackground();
            } else {
                clearScreen();
                int height = getViewHeight() + 41;
                // A band of text height plus 41 pixels, centred on y 160, is cleared around the
                // dialog text. dialogId 38 draws the full background instead.
                clearArea(0, 160 - (height >> 1), 240, height);
            }
            setSpriteState(3, 0);
            placeSpriteAt(3, 120, 160);
            drawSoftKeyLabels(45, 44, 317);
            dirtyFlags &= ~24;
        }
    }

    private static boolean canContinue() {
        return false;
    }

    private static boolean isBonusActive() {
        return false;
    }

    private static boolean tryOpenMenu(int command) {
        if (!isMapPlayable()) {
            return false;
        }
        listInputLocked = false;
        enterMenu2(command);
        if (command == 9) {
            int index;
            if ((index = findNodeIndex(currentLayout, 47)) != -1) {
                currentLayout[index] |= 0x1a000;
            }
            stopAllSounds();
        }
        return true;
    }

    private static void updateScreen() {
        if (MediaResources.resetRequested) {

            switch (menuMode) {
                case 9:
                    menuCursor = 1;
                    break;
                case 7:
                case 17:
                case 18:
                    break;
                default:
                    playSound(1, getLevelMusic(), getLevelMusicThreshold());
                    break;
            }
        }
        if (!listInputLocked && menuMode != 18) {
            int command = 7;
            if (menuMode == 9) {
                command = 15;
            }
            handleMenuInput(command);
        }
        switch (menuMode) {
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
                updateUnitSelection();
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
            refreshCanvas();
            popState();
            dirtyFlags = -1;
            backgroundDirty = -1;
            playSound(1, getLevelMusic(), getLevelMusicThreshold());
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
        // Keys 44 and 45 act according to the dialog in dialogId. On 41, key 44 returns to screen
        // 3; on 42 or 43, key 44 sends action 24; on 43, key 45 returns to screen 3. Each of these
        // calls closeMenu twice.
        if (key == 44 && dialogId == 41) {
            popState();
            popState();
            returnToMenu();
            return true;
        }
        if (key == 44 && (dialogId == 42 || dialogId == 43)) {
            popState();
            popState();
            handleAction(24, -1, -1, -1);
            return true;
        }
        if (key == 45 && dialogId == 43) {
            popState();
            popState();
            returnToMenu();
            return true;
        }
        return false;
    }

    private static void returnToMenu() {
        setScreen(3);
        dirtyFlags = -1;
        backgroundDirty = -1;
    }

    private static void paintScreen() {
        if ((dirtyFlags & 1) != 0) {
            dirtyFlags = -1;
        }
        MediaResources.canvasGraphics.setClip(0, 0, 240, 320);
        if ((dirtyFlags & 24) != 0) {
            clearScreen();
        }
        switch (menuMode) {
            case 7:
            case 9:
                drawHeader();
                break;
            case 10:
                drawSlotPanel();
                break;
            case 11:
                drawBuyMenu();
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
                drawMessagePanel();
                break;
            case 17:
                paintFullMenu();
                break;
            case 18:
                paintMenu();
        }
        if (MediaResources.gameState != 6) {
            drawSoftKeyLabels(currentLayout[currentLayout.length - 2], currentLayout[currentLayout.length - 1], 317);
        }
        dirtyFlags = 0;
        MediaResources.canvasGraphics.setClip(0, 0, 240, 273);
    }

    private static void clearScreen() {
        MediaResources.canvasGraphics.setClip(0, 0, 240, 320);
        MediaResources.canvasGraphics.setColor(0);
        MediaResources.canvasGraphics.fillRect(0, 0, 240, 320);
    }
static boolean stateFlag;
static int[] slotCounts;
static  int [] historyAux;
private static void drawHeader() {
if((dirtyFlags&8)!=0 || (dirtyFlags&16)!=0){	
	clearArea(7,35,226,250);
	drawMarker(120,65);
	placeSprite(5,getActionBytes(currentLayout[0]&2047),3,-1);
	drawMenuItems(175+(getViewHeight()>>1)+2);
}
placeSprite(5,getActionBytes(currentLayout[0]&2047),3,-1);
drawSelectionInfo(175+(getViewHeight()>>1)+2);
}


private static void drawMarker(int x,int y){
	setSpriteState(5,0);
	placeSprite(5,getActionBytes(currentLayout[0]&2047),3,-1);
	placeSpriteAt(5,x,y);
	

	int left=x-(getViewWidth()>>1);
	int right=x+(getViewWidth()>>1);
	y=y+(getViewHeight()>>1)+4;
	// underline with a light border around a darker centre line
	MediaResources.canvasGraphics.setColor(-663123);
	MediaResources.drawLine(left, y-1, right, y-1);
	MediaResources.drawLine(left-1, y, right+1, y);
	MediaResources.drawLine(left, y+1, right, y+1);
			
			
	MediaResources.canvasGraphics.setColor(-9224948);
	MediaResources.drawLine(left, y, right, y);
	
	
}

private static void clearArea(final int left, int top, int width, int height)
{
	MediaResources.canvasGraphics.setColor(-1);
	MediaResources.canvasGraphics.fillRect(left, top, width, height);
	MediaResources.canvasGraphics.setColor(-12249595);
	MediaResources.canvasGraphics.fillRect(left + 1, top + 1, width - 2, height - 2);
	MediaResources.canvasGraphics.setColor(-10802685);
	MediaResources.canvasGraphics.fillRect(left + 2, top + 2, width - 4, height - 4);
	int clipX = MediaResources.canvasGraphics.getClipX();
	int clipY = MediaResources.canvasGraphics.getClipY();
	int clipWidth = MediaResources.canvasGraphics.getClipWidth();
	int clipHeight = MediaResources.canvasGraphics.getClipHeight();
	MediaResources.canvasGraphics.setClip(left, top, width, height);
	fillBox(left + 3, top + 3, width - 6, height - 6);
	MediaResources.canvasGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
}

private static void fillBox(final int left, final int top, final int width, int height)
{
	MediaResources.canvasGraphics.setColor(-3494294);
	MediaResources.canvasGraphics.fillRect(left, top, width, height);
}



private static int findVisibleStart(final int visibleCount)
{
	int found = 0;

	// Shows a window of visibleCount visible entries around the cursor: up to visibleCount/2 visible entries are counted
	// after the cursor, then the walk goes back from the cursor until visibleCount are counted. For example,
	// with visibleCount=4, cursor 5 and no hidden entries, it returns 4, so 4..7 is shown. Near the top it
	// stops at 1.
	for (int k = ScreenCanvas.menuCursor + 1; found < visibleCount >> 1 && k <= ScreenCanvas.currentLayout.length - 3; k++)
	{
		if ((ScreenCanvas.currentLayout[k] & 0x4000) != 0)
		{
			continue;
		}

		found++;
	}

	int candidate = ScreenCanvas.menuCursor;
	for (; found < visibleCount && candidate >= 1; candidate--)
	{
		if ((ScreenCanvas.currentLayout[candidate] & 0x4000) == 0)
		{
			found++;
		}
	}

	return ++candidate;
}

private static int findFirstUnlocked()
{
	short layout[] = ScreenCanvas.currentLayout;
	int lastEntry = layout.length - 3;

	for (int i = 1; i <= lastEntry; i++)
	{
		if ((layout[i] & 0x6000) == 0)
		{
			return i;
		}
	}

	return -1;
}

private static int findLastUnlocked()
{
	short layout[] = ScreenCanvas.currentLayout;

	for (int i = layout.length - 3; i >= 1; i--)
	{
		if ((layout[i] & 0x6000) == 0)
		{
			return i;
		}
	}

	return -1;
}

private static void drawNodeList(int left, final int top, final int areaWidth, final int areaHeight, final int visibleCount, final int iconBase, final int blinkCounters[])
{
	final int centerX = left + (areaWidth >> 1);
	final int arrowHeight = sprites[60].height(sprites[60].getFrameIndex(0, 0));
	// Spare height is split evenly into visibleCount+1 gaps around visibleCount slots of 43 pixels. For example,
	// areaHeight=244, arrow height 10 and visibleCount=4 give (244-20-172)/5 = 10.
	final int gap = (areaHeight - (arrowHeight << 1) - visibleCount * 43) / (visibleCount + 1);
	int drawnCount = 0;
	int centerY = top + arrowHeight + 21 + gap;
	int blinkShift = activationDelay > 0 ? 0 : 2;
	final boolean cursorLit = (cursorBlinkTick >> blinkShift & 1) == 0;
	int layoutIndex = findVisibleStart(visibleCount);

	while (layoutIndex <= currentLayout.length - 3 && drawnCount < visibleCount)
	{
		if ((currentLayout[layoutIndex] & 0x4000) != 0)
		{
			layoutIndex++;
			continue;
		}

		int border = layoutIndex != menuCursor ? -9026555 : -6854627;
		boolean drawEntry = true;

		if (blinkCounters != null && (currentLayout[layoutIndex] & 0x9000) == 0)
		{
			int counterIndex = layoutIndex - 1;
			int blinkFrames;

			if ((blinkFrames = blinkCounters[counterIndex]) < 6)
			{
				// blinking highlight for a newly opened node
				drawBeveledRect(blinkFrames % 2 != 0 ? -8494784 : -80366, border, centerX, centerY, 36);
				blinkCounters[counterIndex]++;
				drawEntry = false;
			}
			else if (blinkFrames == 6)
			{
				blinkCounters[counterIndex]++;
				dirtyFlags |= 8;
			}
		}

		if (drawEntry && (layoutIndex == menuCursor || (currentLayout[layoutIndex] & 0x800) != 0 || (dirtyFlags & 0x18) != 0))
		{
			boolean drawIcon = true;

			if (layoutIndex == menuCursor && cursorLit)
			{
				drawBeveledRect(-80366, border, centerX, centerY, 36);
			}
			else if ((currentLayout[layoutIndex] & 0x1000) != 0)
			{
				drawBeveledRect(-4144960, border, centerX, centerY, 36);
			}
			else if ((currentLayout[layoutIndex] & 0x8000) != 0)
			{
				drawBeveledRect(-8494784, border, centerX, centerY, 36);
				drawIcon = false;
			}
			else if ((currentLayout[layoutIndex] & 0x800) != 0)
			{
				drawBeveledRect(-243135, border, centerX, centerY, 36);
			}
			else
			{
				drawBeveledRect(-9860331, border, centerX, centerY, 36);
			}

			if (drawIcon)
			{
				int itemIndex = layoutIndex - 1;
				sprites[65].drawFrame(iconBase + itemIndex, centerX, centerY, 0);
			}
		}

		drawnCount++;
		layoutIndex++;
		centerY += gap + 43;
	}

	if ((dirtyFlags & 0x18) != 0)
	{
		for (int j3 = drawnCount; j3 < visibleCount; j3++)
		{
			drawBeveledRect(-8494784, -9026555, centerX, centerY, 36);
			centerY += gap + 43;
		}
	}

	int first;
	if ((first = findFirstUnlocked()) >= 0 && menuCursor > first)
	{
		drawGlyphBox(0, arrowBlinkTick >> 2 & 1, centerX, top + arrowHeight, 0, true);
	}

	int last;
	if ((last = findLastUnlocked()) >= 0 && menuCursor < last)
	{
		drawGlyphBox(1, arrowBlinkTick >> 2 & 1, centerX, top + areaHeight - arrowHeight - 2, 2, true);
	}
}

private static void drawGlyphBox(final int glyph, final int blinkPhase, final int anchorX, final int anchorY, final int side, final boolean vertical)
{
	final int glyphFrame = sprites[60].getFrameIndex(glyph, blinkPhase);
	final int glyphWidth = sprites[60].width(glyphFrame);
	final int glyphHeight = sprites[60].height(glyphFrame);

	int boxX;
	int boxY;
	int boxWidth;
	int boxHeight;

	// Vertical arrows are centred on anchorX. Bit 2 of side places the box below anchorY, otherwise above.
	// Horizontal ones use bit 1 for right versus left.
	if (vertical)
	{
		boxX = anchorX - (glyphWidth >> 1);

		if ((side & 2) == 0)
		{
			boxY = anchorY - glyphHeight - 2;
		}
		else
		{
			boxY = anchorY + 2;
		}

		boxWidth = glyphWidth;
		boxHeight = glyphHeight + 2;
	}
	else
	{
		if ((side & 1) == 0)
		{
			boxX = anchorX - glyphWidth - 2;
		}
		else
		{
			boxX = anchorX + 2;
		}

		boxY = anchorY - (glyphHeight >> 1);
		boxWidth = glyphWidth + 2;
		boxHeight = glyphHeight;
	}

	fillBox(boxX, boxY, boxWidth, boxHeight);
	sprites[60].drawFrame(glyph, blinkPhase, (side & 1) == 0 ? boxX : boxX + glyphWidth + 2, (side & 2) == 0 ? boxY : boxY + glyphHeight + 2, 0);
}

static void drawNumberPanel(final int value, final int centerX, int centerY)
{
	writeBytesFromStart(null);

	if (value == -1)
	{
		appendChar('-');
		appendChar('-');
	}
	else
	{
		appendInt(value);
	}

	setSpriteState(4, 2);
	drawSpriteBuffer(4, textBytes, centerX + 18 - 6, centerY += 18 - 6, 40, -1, -1);

}

private static void drawSlashNumber(final int onHand, final int required, final int centerX, final int centerY)
{
	writeBytesFromStart(null);
	appendInt(required);
	appendChar('/');
	appendInt(onHand);
	setSpriteState(4, 2);
	drawSpriteBuffer(4, textBytes, centerX, centerY + 18 - 6, 33, -1, -1);
}

private static int measureItem(final int font, int j)
{
	j += ScreenCanvas.sprites[font].lineHeight + ScreenCanvas.sprites[font].getLineSpacing();

	return j;
}

private static void drawCheckbox(int icon, final int centerX, final int centerY, boolean flag, final boolean blink, final boolean withIcon)
{
	if (flag)
	{
		int fill = -2438221;
		flag = true;

		if (blink)
		{
			final int blinkShift = ScreenCanvas.activationDelay > 0 ? 0 : 2;

			if ((ScreenCanvas.cursorBlinkTick >> blinkShift & 1) == 0)
			{
				flag = true;
			}
			else
			{
				flag = false;
			}

			if (!flag)
			{
				fill = -611568;
			}
		}

		drawBeveledRect(fill, -6854627, centerX, centerY, 36);
	}

	if (withIcon)
	{
		final int sheet = 65;
		final int firstIconFrame = 24;
		ScreenCanvas.sprites[sheet].drawFrame(firstIconFrame + icon, centerX, centerY, 0);
	}
}

/**
 * Outer colour outerColor at size outerSize, then colour innerColor at outerSize-2, leaving a 1-pixel rim.
 */
private static void drawBeveledRect(final int innerColor, final int outerColor, final int centerX, final int centerY, final int outerSize)
{
	MediaResources.canvasGraphics.setColor(outerColor);
	drawRoundRect(centerX, centerY, outerSize);
	MediaResources.canvasGraphics.setColor(innerColor);
	drawRoundRect(centerX, centerY, outerSize - 2);
}

/**
 * A size-sized square centred on (centerX,centerY), with each corner trimmed by two 1-pixel steps.
 */
private static void drawRoundRect(final int centerX, final int centerY, final int size)
{
	MediaResources.canvasGraphics.fillRect(centerX - (size >> 1) + 2, centerY - (size >> 1), size - 4, 1);
	MediaResources.canvasGraphics.fillRect(centerX - (size >> 1) + 1, centerY - (size >> 1) + 1, size - 2, 1);
	MediaResources.canvasGraphics.fillRect(centerX - (size >> 1), centerY - (size >> 1) + 2, size, size - 4);
	MediaResources.canvasGraphics.fillRect(centerX - (size >> 1) + 1, centerY + (size >> 1) - 2, size - 2, 1);
	MediaResources.canvasGraphics.fillRect(centerX - (size >> 1) + 2, centerY + (size >> 1) - 1, size - 4, 1);
}
static void drawIconAt(int icon, int centerX, int centerY, boolean withBackground)
{
	drawCheckbox(icon, centerX, centerY, withBackground, false, true);
}


private static void drawCard(int icon, final int centerX, final int k, final int value)
{
	int centerY = k;
	centerY += 18;

	drawIconAt(icon, centerX, centerY, true);

	drawNumberPanel(value, centerX, centerY);
}

private static void refreshStatusMenu()
{
refreshNodeStates();
}

private static boolean handleKey(final int key)
{
	if (key == 170)
	{
		handleCommand(2);

		return true;
	}

	if (key == 173)
	{
		getSprite(Unit.selectedUnitId).applyCommand(21, -1, -1);
		refreshNodeStates();
		ScreenCanvas.menuCursor = 1;

		return true;
	}

	if (key == 174)
	{
		getSprite(Unit.selectedUnitId).applyCommand(20, -1, -1);
		refreshNodeStates();
		ScreenCanvas.menuCursor = 1;

		return true;
	}

	if (key == 172)
	{
		ScreenCanvas.menuCursor = 1;

		startLevel(190,0);

		return true;
	}

	if (key == 44 && dialogId == 190)
	{
		getSprite(Unit.selectedUnitId).applyCommand(19, -1, -1);
		handleCommand(2);
		handleCommand(2);

		return true;
	}

	if (key == 175)
	{
		enterMenu2(14);

		return true;
	}

	return false;
}

private static void storeSelection()
{
	int v18 = currentLayout[menuCursor];
	int entryId = v18&2047;
	if ((dirtyFlags&0x18)!=0) {
		if ((currentLayout[menuCursor]&0x1000)!=0)
			currentLayout[(short)(v18=currentLayout.length)-1] = 1;
		else 
			currentLayout[(short)(v18=currentLayout.length)-1] =(short) entryId;

	}
}

private static void refreshNodeStates() {
	Unit unit = getSprite(Unit.selectedUnitId);
	int type = unit.stats[1];
	int state = unit.stats[0];
	short[] entries = layouts[12];
	boolean military = Unit.isMilitary(unit, false);
	boolean v4 =  type==14;
	int i = 1;
	for (; i <= entries.length - 3; ++i) {
		entries[i] = ((short)((entries[i]&(-63489))));
		if (entries[i]!=173 && entries[i]!=174) {
			if (entries[i]!=171 && entries[i]!=175) {
				if (entries[i]!=172)
					continue;
				if (type==18)
					entries[i] = ((short)((entries[i]|40960)));
				if (state!=6)
					continue;
			}
			else {
				if (military) {
					entries[i] = 175; 
					if (state==3 || state==6 || state==7)
						entries[i] = ((short)((entries[i]|40960)));
				}
				else {
					entries[i] = 171;
					entries[i] = ((short)((entries[i]|0x1000)));
				}
				if (!military)
					entries[i] = ((short)((entries[i]|40960)));
				if (!v4)
					continue;
			}
		}
		else if (!Unit.isMilitary(unit, false)){
			if (state==3 || state==6 || state==7)  {
				entries[i] = ((short)((entries[i]|40960)));
				continue;
			}
			if (state==5)
				entries[i] = 174;
			else
				entries[i] = 173;
			continue;
		}
		entries[i] = ((short)((entries[i]|40960)));
	}

	ScreenCanvas.dirtyFlags = -1;
}

private static int getIconId()
{
	final int i = currentLayout[menuCursor]&2047;

	if (i == 174 || i == 173)
	{
		if (getSprite(Unit.selectedUnitId).stats[0] == 5)
		{
			return 187;
		}

		return 184;
	}

	if (i == 172)
	{
		return 186;
	}

	if (i == 175)
	{
		return 188;
	}

	return 183 + menuCursor - 1;
}
private static void drawStatusPanel() {
	Unit unit = getSprite(Unit.selectedUnitId);
	int type = unit.stats[1];
	int state = unit.stats[0];
	boolean military = Unit.isMilitary(unit, false);
	if ((ScreenCanvas.dirtyFlags&0x18)!=0) {
		clearArea(0,0,240,302);
		drawMarker(142,27);
		writeBytesFromStart(getRecord(93+type));
		if (!military) {
			appendChar(':');
			appendChar(' ');
			writeBytes(getRecord(178+state-3));
		}
		setSpriteState(4, 0);
		drawSpriteBuffer(4, textBytes, 142, 35+26, 3, 177, -1);
		if (!military) {
			int textHeight = measureItem(4,37)-2;
			setSpriteState(4, 0);
			drawSpriteBuffer(4, getRecord(176), 142, 116-(textHeight>>1), 3, -1, -1);
			drawUnitSkills(unit,142,116+(textHeight>>1)-18);
			textHeight = measureItem(4,37)-2;
			setSpriteState(4, 0);
			drawSpriteBuffer(4, getRecord(177), 142, 184-(textHeight>>1), 3, -1, -1);
			drawUnitDetails(type,142,184+(textHeight>>1)-18,177);
		} else {
			drawBeveledRect(-80366,-9026555,142,116,36);
			ScreenCanvas.sprites[65].drawFrame(0+type,142,116,0);
			int textHeight = measureItem(4,37)-2;
			setSpriteState(4, 0);
			drawSpriteBuffer(4, getRecord(191), 142, 184-(textHeight>>1), 3, -1, -1);
			drawDotRow(Unit.typeStat(type,0),unit.stats[32],142,184+(textHeight>>1)-18);
		}
		setSpriteState(4, 0);
		drawSpriteBuffer(4, getRecord(getIconId()), 142, 252, 3, 177, -1);
	}
		drawNodeList(9,29,43,244,4,state==5?42:38,null);
}


private static void drawDotRow(int boxCount, int filledCount, int centerX, int centerY) {
	// Centres boxCount boxes 37 wide with 2-pixel gaps on centerX. For example, boxCount=3 gives a width of 115, so
	// the first centre is at centerX-57+18. Only the first filledCount boxes get an icon.
	centerX -= (37*boxCount+2*(boxCount-1)>>1)-18;
	for (int i2 = 0; i2 < boxCount; ++i2 ) {
		drawCheckbox(13,centerX,centerY,true,false,i2<filledCount);
		centerX +=37+2;
	}
}
private static void drawUnitSkills(Unit unit, int iconX, int centerY) {
	short[] typeData = Unit.unitTypes[unit.stats[1]];
	int freeSlots = Unit.countInputs(unit.stats[1]);
	int rowWidth = 37*(freeSlots+1)+2*freeSlots;
	if (typeData[15]==100) {
		rowWidth = rowWidth-37-2;
	}
	iconX += (rowWidth>>1)-18;
	if (typeData[15]!=100) {
		drawIconAt(typeData[15],iconX,centerY,true);
		drawNumberPanel(unit.stats[9],iconX,centerY);
		iconX = iconX-37-2;
	}
	for (int upgradeSlot = 0; upgradeSlot < 3; ++upgradeSlot ) {
		int upgrade = typeData[12+upgradeSlot];
		if ((upgrade==-1 || upgrade==-2))
			continue;
		if ( upgrade==100 )
			break;
		drawIconAt(upgrade,iconX,centerY,true);
		drawNumberPanel(unit.stats[6+upgradeSlot],iconX,centerY);
		iconX = iconX-37-2;
	}
}
private static void drawUnitDetails(int unitType, int centerX, int centerY, int maxWidth) {
    short[] typeData = Unit.unitTypes[unitType];
    int freeSlots;
    int width;
    if ((freeSlots = Unit.countInputs(unitType)) == 0x0) {
        width = 37;
    } else if ((width = 37 * (freeSlots + 1) + 2 * (freeSlots + 1) + 8) > maxWidth) {
        width = maxWidth;
    }
    int left = centerX - (width >> 1);
    int iconX = left + width - 18;

    if (typeData[15] != 100) {
        drawIconAt(typeData[15], iconX, centerY, true);
        drawNumberPanel(Unit.getCost(unitType), iconX, centerY);
    }
    if (freeSlots > 0) {
        iconX -= 18 + (2 + 4);
        ScreenCanvas.sprites[54].drawFrame(0, iconX, centerY, 0);
        iconX += -(2 + 4) - 18;
        int spacing = 0;
        if (freeSlots > 1) {
            spacing = (iconX - (left + 18)) / (freeSlots - 1);
        }
        for (int i = 0x0; i < 3; i++) {
            int upgrade = typeData[12 + i];
            if (upgrade != -1 && upgrade != -2) {
                if (upgrade==100) break;
                drawIconAt(upgrade, iconX, centerY, true);
                iconX -= spacing;
            }
        }
    }
}

private static void initHistory()
{
	historyValues = new int[3];
	actionX = new int[3];
	actionY = new int[3];
	actionType = new int[3];
	historyAux = new int[3];
	actionCount = 0;
	historyCounts = new int[3];
	visibleHistoryCount = 0;
	historyTop = -1;
	scrollOffset = 0;
	scrollTarget = 0;
}



private static void clearHistory()
{
	historyValues = null;
	actionX = null;
	actionY = null;
	actionType = null;
	historyAux = null;
	actionCount = 0;

	historyCounts = null;
	actionIndex = 0;
}

static void pushHistory(final int type, final int textId, int posX, int posY, final int value)
{
	if (actionCount < 3) ++actionCount;

	int entryIndex = actionCount - 1;

	for (; entryIndex > 0; entryIndex--)
	{
		actionType[entryIndex] = actionType[entryIndex - 1];
		historyValues[entryIndex] = historyValues[entryIndex - 1];
		actionX[entryIndex] = actionX[entryIndex - 1];
		actionY[entryIndex] = actionY[entryIndex - 1];
		historyAux[entryIndex] = historyAux[entryIndex - 1];
	}

	if (posX < 0)
	{
		posX = 4096;
	}

	if (posX >= mapColumns * 8192)
	{
		posX = mapColumns * 8192 - 4096;
	}

	if (posY < 8192)
	{
		posY = 0x2800;
	}

	if (posY >= mapHeight * 4096)
	{
		posY = mapHeight * 4096 - 2048;
	}

	actionType[0] = type;
	historyValues[0] = textId;
	actionX[0] = posX;
	actionY[0] = posY;
	historyAux[0] = value;

	if (visibleHistoryCount == 0)
	{
		scrollOffset = 0;
	}

	if (visibleHistoryCount < 3)  ++historyTop;

	if (type != 1)
	{
		if (visibleHistoryCount < 3)
		{
			++visibleHistoryCount;
		}

		int countIndex = visibleHistoryCount - 1;

		for (; countIndex > 0; --countIndex)
		{
			historyCounts[countIndex] = historyCounts[countIndex - 1];
		}

		final int expiredFrames = 12 * 7;

		historyCounts[0] = 0;

		if (visibleHistoryCount > 2)
		{
			historyCounts[2] = expiredFrames;
		}
	}

	actionIndex = 0;
}

// returns the next history slot after historyIndex, skipping entries of type 1
private static int nextHistoryIndex(int historyIndex)
{
	NextHistoryIndex: {
		int steps = 0;

		steps++;

		historyIndex++;

		if (historyIndex == actionCount)
		{
			historyIndex = 0;
		}

		// steps starts at 1, so at most actionCount-1 further slots are checked. If none qualifies,
		// the wrap brings historyIndex back to the starting slot.
		for (; steps < actionCount; steps++)
		{
			if (actionType[historyIndex] != 1)
			{
				break NextHistoryIndex;
			}

			historyIndex++;

			if (historyIndex == actionCount)
			{
				historyIndex = 0;
			}
		}
	}

	return historyIndex;
}

private static void drawHistory()
{
			if (visibleHistoryCount == 0)
			{
				return;
			}
			MediaResources.canvasGraphics.setClip(0, 0, 240, 273);
		setSpriteState(4, 1);
		int lineY = 5+scrollOffset;
		int counterIndex = visibleHistoryCount - 1;
		
		// counterIndex walks historyCounts from visibleHistoryCount-1 down in step with the non-type-1 entries.
		for(int k = historyTop; k >=0; k--)
		{
			if (actionType[k] == 1)
			{
				continue;
			}
			  byte[]text=ScreenCanvas.textBytes;
			switch(actionType[k])
			{
			case 2:
				writeBytesFromStart(null);
				
				appendSplitParts(getRecord(152),getRecord(historyValues[k]), '^');
				
				break;

			case 3:
				writeBytesFromStart( getRecord(historyValues[k]));
				replaceCharWithInt('^',historyAux[k]);
				break;

			case 4:
				writeBytesFromStart(null);
				appendSplitParts(getRecord(153), getRecord(historyValues[k]), '#');
				replaceCharWithInt('^',historyAux[k]);
				break;

			case 5:
				writeBytesFromStart(null);
				appendSplitParts(getRecord(154), getRecord(historyValues[k]), '#');
				replaceCharWithInt('^',(historyAux[k]));
				break;
			case 8:
				writeBytesFromStart(getRecord(240));
				appendChar(' ');
				writeBytes(getRecord(historyValues[k]));
				break;
				
			default:text=getRecord(historyValues[k]);
			}
			
			placeSprite(4,text ,20,194-(240-timerTextLeft));
				
				int textHeight = ScreenCanvas.getViewHeight();
				if(historyCounts[counterIndex] > (12 * 7) && scrollOffset == 0 && scrollTarget == 0)
				{
					scrollTarget = -(textHeight+8);
				}
				placeSpriteAt(4, 36, lineY);
				lineY += (textHeight+8);
				historyCounts[counterIndex]++;
				if(--counterIndex < 0)
				{
					break;
				}
			
		}
		if(scrollOffset > scrollTarget)
			scrollOffset--;
		else
			scrollOffset = scrollTarget;
		if(scrollTarget != 0 && scrollOffset == scrollTarget)
		{
			visibleHistoryCount--;
			while (actionType[historyTop] == 1)
				--historyTop;
			--historyTop;
			scrollOffset = 0;
			scrollTarget = 0;
		}
  MediaResources.canvasGraphics.setClip(0, 0, 240, 320);
}

private static void markNodeVisited() {
    int layoutIdx = findNodeIndex(currentLayout, 23);
    if (appStatus == -1) {
        appStatus = ScreenCanvas.getSoundId(musicChannel);
    }
    currentLayout[layoutIdx] = (short)(currentLayout[layoutIdx] | 0x4000);
}
	public static byte[] pendingData = null;
	static short[] layoutShorts;
	static int[] tileValues;
	static byte[] mapBytes;
	static short[] mapShorts;
	static int[] overlayValues;
	static int[] rowStarts;
	static int[] rowEnds;
	static int[] rowWidths;
	static int[] rowHeights;
	static int[] rowFlags;
	static int confirmHighlight;
	static int messageFirst;
	static int messageLast;
	static boolean canFastForward;
	static int spawnTimer;
	static int spawnX;
	static int spawnY;
	static int pathIndex;
	static byte[] pathData;
	static int sidebarBottom;
	static int sidebarTop;
	static int effectTimer;
	static byte[] statFlags;
	static int tickLimit;
	static int tickStep;
	static int tickPhase;
	static int saveSlot;
	static int saveOffset;
	static int saveLength;

	private static boolean handleKey2(int key) {
		if (key == 27) {
			enterMenu2(2);
			return true;
		}
		if (key == 25) {
			enterMenu2(7);
			return true;
		}
		if (key == 20) {
			appUrl = fullVersionUrlAttr;
			stopSound(1);
		}
		if (key == 21) {
			if (appStatus <= 0) {
				setScreen(12);
			} else {
				pushState();
				// New Game skips level select, whose entry the menu loader pops too when a level ends.
				pushState();
				resetLevels();
				selectLevel(0);
			}
			return true;
		}
		// Keys 44 and 45 act only while dialogId is 40.
		if (key == 44 && dialogId == 40) {
			resetLevels();
			popState();
			enterMenu2(1);
			return true;
		}
		if (key == 45 && dialogId == 40) {
			handleCommand(2);
			return true;
		}
		if (key == 23) {
			enterMenu2(1);
			return true;
		}
		return false;
	}

	private static void initItemArrays() {
		historyOffsets = new int[20];
		itemIds = new int[20];
		itemStates = new int[20];
		itemTotal = 0;
		markedCount = 0;
		topIndex = 0;
		bottomIndex = 0;
		visibleHeight = 0;
		itemHeights = new int[20];
		itemGaps = new int[20];
		itemCounters = new int[20];
		alarmActive = false;
		newCostHighlight = false;
	}

	private static void clearItemArrays() {
		historyOffsets = null;
		itemIds = null;
		itemStates = null;
		itemTotal = 0;
		itemHeights = null;
		itemGaps = null;
		itemCounters = null;
	}

	private static void finishItemList() {
		scrollToIndex(newCostHighlight ? confirmHighlight : itemTotal - 1);
		newCostHighlight = false;
		alarmActive = true;
		if (itemTotal != 0)
			listInputLocked = true;

		if (itemTotal == 0) {
			currentLayout[currentLayout.length - 2] = 2;
			currentLayout[currentLayout.length - 1] = 3;
			return;
		}
		currentLayout[currentLayout.length - 2] = 1;
		currentLayout[currentLayout.length - 1] = 1;
	}

	private static boolean handleItemListKey(int key) {
		if (key == 3) {
			handleCommand(2);
			return true;
		}
		return false;
	}

	private static void updateCursorFromInput() {
		if (listInputLocked)
			return;

		if (MediaResources.isKeyPressed(5) || MediaResources.isKeyPressed(6))
			handleCommand(currentLayout[currentLayout.length - 2]);

		if (itemTotal == 0)
			return;

		int next = -1;

		if (MediaResources.isKeyPressed(2)) {
			next = findNeighbourIndex(buttonIndex, -1);
		}

		if (MediaResources.isKeyPressed(1)) {
			next = findNeighbourIndex(buttonIndex, 1);
		}

		if (next != -1) {
			scrollToIndex(next);
		}
	}

	// Adds an entry; an entry whose id equals its parent id is a group header.
	private static void insertItem(int id, int textId, int parentId) {
		if (itemTotal == 20)
			return;

		int slot = itemTotal;
		int parent = findItemIndex(Unit.findTriggerIndex(parentId));

		if (id != parentId) {
			if (parent != -1) {
				// A child goes into the header's old slot and the header moves up one. Children
				// therefore sit at lower indices than their header and draw below it, since
				// drawing walks down from topIndex.
				shiftItemsFrom(parent);
				slot = parent;
				parent++;
			}
		} else {
			parent = slot;
		}

		itemIds[slot] = Unit.findTriggerIndex(id);
		historyOffsets[slot] = textId;
		itemStates[slot] = 0;
		itemGaps[slot] = 0;

		if (parent == slot) {
			placeSprite(3, getRecord(textId), 6, 176);
			itemHeights[slot] = getViewHeight() > 33 ? getViewHeight() : 33;
		} else {
			placeSprite(4, getRecord(textId), 6, 176);
			itemHeights[slot] = getViewHeight() > sprites[60].height(7) ? getViewHeight() : sprites[60]
					.height(7);
		}
		itemCounters[slot] = 28;

		if (parent != -1) {
			if (id == parentId) {
				itemStates[slot] |= 2;
				markedCount++;

				itemGaps[parent] = 6;

				int i = parent - 1;
				while (i >= 0 && !isItemGrouped(i)) {
					itemGaps[parent] += itemHeights[i] + 6;
					i--;
				}
			} else {
				itemGaps[parent] += itemHeights[slot] + 6;
			}
		}

		confirmHighlight = slot;
		newCostHighlight = true;
		itemTotal++;
	}

	static boolean markItemChecked(int id) {
		if (itemTotal == 0)
			return false;

		int index = findItemIndex(Unit.findTriggerIndex(id));

		if (index == -1)
			return false;

		if ((itemStates[index] & 1) != 0)
			return false;

		itemStates[index] |= 1;

		if (isItemGrouped(index))
			itemCounters[index] = sprites[60].animLength(4);
		else 
			itemCounters[index] = sprites[60].animLength(5);

		newCostHighlight = true;
		confirmHighlight = index;

		return true;
	}

	private static void shiftItemsFrom(int index) {
		if (itemTotal == 0)
			return;

		for (int i = itemTotal; i > index; i--) {
			itemIds[i] = 
					itemIds[i - 1];
			historyOffsets[i] =
					historyOffsets[i - 1];
			itemStates[i] =
					itemStates[i - 1];
			itemHeights[i] = itemHeights[i - 1];
			itemGaps[i] = itemGaps[i - 1];
			itemCounters[i] = itemCounters[i - 1];
		}
	}

	private static int findItemIndex(int id) {
		for (int i = 0; i < itemTotal; i++) {
			if (itemIds[i] == id)
				return i;
		}
		return -1;
	}

	// Selects an entry and widens the visible range around it as far as it fits.
	private static void scrollToIndex(int index) {
		if (itemTotal == 0)
			return;

		if (index < 0)
			index = 0;

		buttonIndex = findNeighbourIndex(index, 0);

		int growUp = 1;
		int growDown = 1;

		// This must read the old topIndex and bottomIndex before they are overwritten below.
		// Stepping just past the top pins the new selection at the top edge, and stepping past the
		// bottom pins it at the bottom.
		if (buttonIndex == findNeighbourIndex(topIndex, 1))
			growUp = 0;
		else if (buttonIndex == findNeighbourIndex(bottomIndex, -1))
			growDown = 0;

		visibleHeight = itemHeights[buttonIndex] + itemGaps[buttonIndex];
		topIndex = buttonIndex;
		bottomIndex = buttonIndex;
		
		while (visibleHeight <= 232) {
			boolean done = true;
			int idx;

			if ((growUp != 0)) {
				if ((idx = findNeighbourIndex(topIndex, 1)) != -1) {
					if ((itemHeights[idx] + itemGaps[idx] + 6 + visibleHeight) <= 232) {
						topIndex = idx;
						visibleHeight += itemHeights[topIndex] + itemGaps[idx];
						done = false;
					}
				}
			}

			if ((growDown != 0)) {
				if ((idx = findNeighbourIndex(bottomIndex, -1)) != -1) {
					if ((itemHeights[idx] + itemGaps[idx] + 6 + visibleHeight) <= 232) {
						bottomIndex = idx;
						visibleHeight += itemHeights[bottomIndex] + itemGaps[bottomIndex];
						done = false;
					}
				}
			}

			if (done)
				return;
		}
	}

	// Finds the group header that is 'direction' headers away from the one at or after index.
	private static int findNeighbourIndex(int index, int direction) {
		int i = index;

		while (!isItemGrouped(i))
			++i;

		if (direction == 0) {
			return i;
		}

		int step = (direction < 0) ? -1 : 1;

		while (direction != 0) {
			i += step;

			if ((i < 0) || (i > itemTotal - 1))
				return -1;

			if (isItemGrouped(i)) {
				direction -= step;
			}
		}

		return i;
	}

	private static boolean isItemFlagged(int index) {
		if ((itemStates[index] & 0x1) != 0)
			return true;
		return false;
	}

	private static boolean isItemGrouped(int index) {
		if ((itemStates[index] & 0x2) != 0)
			return true;
		return false;
	}

	private static void drawItemSidebar() {
		int y = 38;

		for (int i = 0; i < itemTotal; i++) {
			Unit actor;

			if (!isItemFlagged(i) && (actor = triggerUnits[itemIds[i]]).kind == 9
					&& actor.stats[5] - stats[actor.stats[4]] >= 0) {
				drawIconAt(actor.stats[4], 217, y, true);
				writeBytesFromStart(null);
				appendInt(stats[actor.stats[4]]);
				appendChar('/');
				appendInt(actor.stats[5]);
				setSpriteState(4, 2);
				drawBuffered(4, textBytes, 217, y + 18 + 2, 17);
				y += 52;

				if (sidebarBottom > 199)
					sidebarBottom = 199;
			}
		}

		for (int i = 0; i < triggerCount; i++) {
			Unit actor;

			if ((actor = triggerUnits[i]).isVisible() && actor.kind == 26) {
				drawBeveledRect(-2438221, -6854627, 217, y, 36);
				sprites[65].drawFrame(48, 217, y, 0);
				writeBytesFromStart(null);
				appendInt(actor.getCount() - Unit.breachPenalty);
				setSpriteState(4, 2);
				drawBuffered(4, textBytes, 217, y + 18 + 2, 17);
				y += 52;
			}
		}
	}

	private static int sumTimers() {
		int total = 0;

		for (int i = 0; i < triggerCount; i++) {
			Unit actor;

			if ((actor = triggerUnits[i]).kind == 26)
				total += actor.getCount();
		}
		return total;
	}

	private static void drawItemList() {
		clearArea(0, 0, 240, 302);
		alarmActive = false;

		if (itemTotal <= 0) {
			drawMarker(119, 27);
			setSpriteState(4, 0);
			drawSpriteBuffer(4, getRecord(160), 119, 170, 3, 176, -1);
		} else {
			drawMarker(119, 27);
			MediaResources.canvasGraphics.setClip(9, 14, 221, 274);

			int i = topIndex;
			int h;

			for (int currentTop = 54; i >= 0 && currentTop + itemHeights[i] + 6 + itemGaps[i] <= 286; currentTop += h + 6, i--) {
				h = itemHeights[i];
				int rnd = 0;
				int mid = currentTop + (h >> 1);
				int border = i == buttonIndex ? -6854627 : -9026555;

				if (isItemGrouped(i)) {
					if (itemCounters[i] > 0) {
						if (isItemFlagged(i)) {
							drawBeveledRect(-9860331, border, 30, mid, 28);
							if (itemCounters[i] % 2 == 1)
								sprites[60].drawFrame(4, 30, mid, 0);
						} else {
							rnd = 176 * itemCounters[i] * itemCounters[i] / 784;
							drawBeveledRect(-80366, border, 30, mid, 28);
						}
						alarmActive = true;
					} else if (isItemFlagged(i)) {
						drawBeveledRect(-9860331, border, 30, mid, 28);
						sprites[60].drawFrame(4, 30, mid, 0);
					} else {
						drawBeveledRect(-80366, border, 30, mid, 28);
					}
				} else if (itemCounters[i] > 0) {
					int length = sprites[60].animLength(5);

					if (isItemFlagged(i)) {
						sprites[60].drawTimed(5, length - itemCounters[i], 30, mid, 0);
					} else {
						rnd = 176 * itemCounters[i] * itemCounters[i] / 784;
					}
					alarmActive = true;
				} else if (isItemFlagged(i)) {
					sprites[60].drawFrame(4, 30, mid, 0);
				}

				if (itemCounters[i] > 0)
					itemCounters[i]--;

				int font;

				if (isItemGrouped(i)) {
					font = 3;
				} else {
					font = 4;
				}

				setSpriteState(font, 0);
				drawSpriteBuffer(font, getRecord(historyOffsets[i]), rnd + 54, mid, 6, 176, -1);
			}

			MediaResources.canvasGraphics.setClip(0, 0, 240, 320);

			int arrowHeight = 
					sprites[60].height(sprites[60].getFrameIndex(0, 0));

			if (findNeighbourIndex(buttonIndex, 1) != -1) {
				drawGlyphBox(0, (arrowBlinkTick >> 2) & 0x1, 30, 14 + arrowHeight, 0, true);
			}

			if (findNeighbourIndex(buttonIndex, -1) != -1) {
				drawGlyphBox(1, (arrowBlinkTick >> 2) & 0x1, 30, 288 - arrowHeight, 2, true);
			}

			MediaResources.canvasGraphics.setClip(0, 0, 240, 320);
		}

		if (!alarmActive && currentLayout[currentLayout.length - 2] == 1) {
			currentLayout[currentLayout.length - 2] = 2;
			currentLayout[currentLayout.length - 1] = 3;
			listInputLocked = false;
			dirtyFlags = -1;
		}
	}

	private static void updateMenuFlags2() {
		int entry;

		if ((entry = findNodeIndex(currentLayout, 24)) != -1) {
			if (MediaResources.gameState == 9)
				currentLayout[entry] |= 0x4000;
			else
				currentLayout[entry] &= ~0x4000;
		}

		if ((entry = findNodeIndex(currentLayout, 36)) != -1)
			currentLayout[entry] |= 0x1a000;

		if ((entry = findNodeIndex(currentLayout, 24)) != -1)
			currentLayout[entry] |= 0x1a000;
	}

	private static boolean handleListKey(int key) {
		if (key == 24) {
			enterMenu2(4);
			return true;
		}
		return false;
	}

	private static void initAvailability() {
		availability = new int[23];
		
		for (int i = 0; i < 23; i++) {
			int engaged = 1;

			for (int j = 0; j < 2; j++) {
				if (Unit.unitTypes[i][5 + j] != 100) {
					engaged = 0;
					break;
				}
			}

			short level = Unit.unitTypes[i][7];

			if (engaged == 0 && difficulty + 1 >= level && !isFreeCell(i)) {
				// Only a non-recruitable type whose level is exactly one above difficulty
				// becomes pending.
				if (Unit.canRecruit(i) || difficulty + 1 != level)
					availability[i] = -1;
				else
					availability[i] = 2;
			} else {
				availability[i] = -1;
			}
		}

		newUnitTypesReady = false;
	}

	private static void resetCursor() {
		newUnitTypesReady = false;
		pageIndex = 0;

		while (availability[pageIndex] != 0)
			pageIndex++;

		canFastForward = false;
	}

	private static boolean handleConfirmKey(int key) {
		if (key == 4) {
			do {
				if (availability[pageIndex] == 0) {
					availability[pageIndex] = 1;
				}

				pageIndex++;

				if (pageIndex >= 23) {
					handleCommand(2);
					break;
				}
			} while (availability[pageIndex] != 0);

			dirtyFlags |= 8;
			return true;
		}
		return false;
	}

	static boolean refreshAvailability() {
		for (int i = 0; i < 23; i++) {
			int engaged = 1;

			for (int j = 0; j < 2; j++) { 
				if (Unit.unitTypes[i][5 + j] != 100) {
					engaged = 0;
					break;
				}
			}

			if (availability[i] == 2 && (Unit.isReady(i) && engaged == 0 || Unit.builtCounts[i] > 0)) {
				availability[i] = 0;
				newUnitTypesReady = true;
			}
		}
		return newUnitTypesReady;
	}

	private static void drawHelpPanel() {
		if ((dirtyFlags & 0x18) != 0) {
			clearArea(20, 10, 200, 285);
			writeBytesFromStart(getRecord(192));
			appendChar('\n');
			appendChar('\n');
			appendChar('~');
			writeBytes(getRecord(93 + pageIndex));
			appendChar('~');
			setSpriteState(4, 0);
			drawSpriteBuffer(4, textBytes, 120, 62, 3, 180, -1);
			setSpriteState(4, 0);
			drawSpriteBuffer(4, getRecord(116 + pageIndex), 120, 239, 3, 180, -1);
			drawSprite(pageIndex, 120, 165);
		}
	}

	private static boolean handleFireKey(int key) {
		if (key == 4) {
			dirtyFlags |= 0x8;

			if (hintBoxBit != -1)
				markHintBoxShown(hintBoxBit);

			handleCommand(2);
			return true;
		}
		return false;
	}

	private static void markHintBoxShown(int which) {
		// which must be 0 to 31, since shownHintBoxes is an int bitmask.
		shownHintBoxes |= 1 << which;
	}

	private static void drawMessagePanel() {
		if ((dirtyFlags & 8) != 0) {
			int height = 0;

			for (int line = messageFirst; line <= messageLast; line++) {
				placeSprite(4, getRecord(line), 17, 180);
				height += getViewHeight() + getLineGap(4);
			}

			clearArea(18, 146 - (height >> 1), 204, 28 + height);

			int y = 160 - (height >> 1);

			for (int line = messageFirst; line <= messageLast; line++) {
				setSpriteState(4, 0);
				drawSpriteBuffer(4, getRecord(line), 120, y, 17, 180, -1);
				y += getViewHeight() + getLineGap(4);
			}
		}
	}

	private static void checkPointerAndPrompt() {
		if (MediaResources.pollKey() != -1) {
			if (MediaResources.isKeyPressed(192))
				return;

			activateItem(8);
		}
	}

	private static boolean handleExitKey(int key) {
		if (key == 8) {
			setMenu(0, 1);
			backgroundDirty = -1;
			return true;
		}
		return false;
	}

	private static void drawTitleScreen(int y) {
		if (backgroundDirty != 0) {
			drawScreen(true);
		}

		// toggle the blinking prompt every 700 ms
		if (MediaResources.currentTime() - blinkTimestamp > 700L) {
			blinkOn = !blinkOn;
			blinkTimestamp = 
					MediaResources.currentTime();
			dirtyFlags = -1;
		}

		if (dirtyFlags != 0) {
			drawBackBuffer(0, 0);

			if ((blinkOn)) {
				setSpriteState(3, 0);
				drawBuffered(3, getRecord(8), 120, y, 3);
			}

			setSpriteState(3, 0);
			drawBuffered(3, getRecord(12), 120, 319, 33);
		}
	}

	private static void initResultStats() {
		statValues = new int[39];
	}

	private static boolean handleOkKey(int key) {
		if (key == 4) {
			setScreen(12);
			return true;
		}
		return false;
	}

	private static void clearResultStats() {
		for (int i = 0; i < 39; i++) {
			statValues[i] = 0;
		}
	}

	private static void drawResultScreen() {
		if (backgroundDirty != 0) {
			beginDraw();
			clearArea(0, 0, 240, 320);
			setSpriteState(5, 0);
			drawBuffered(5, getRecord(68), 120, 35, 3);
			setSpriteState(4, 1);
			writeBytesFromStart(getRecord(69));
			appendChar(' ');
			appendTime(statValues[0], false);
			drawBuffered(4, textBytes, 19, 71, 6);
			setSpriteState(4, 0);
			appendLabelValue(70, statValues[10], statValues[11], '/');
			drawStatLine(100, statValues[12]);
			appendLabelValue(72, statValues[5], statValues[6], '/');
			drawStatLine(129, statValues[7]);
			writeBytesFromStart(getRecord(73));
			appendChar(' ');
			drawStatLine(158, statValues[9]);
			sprites[33].drawFrame(3 + Unit.pulseFrame(statValues[8]), 19 + getViewWidth(), 158, 0);
			appendLabelValue(74, statValues[13], statValues[14], '/');
			drawStatLine(187, statValues[15]);
			writeBytesFromStart(getRecord(75));
			appendChar(' ');
			appendInt(statValues[16]);
			drawBuffered(4, textBytes, 19, 216, 6);
			writeBytesFromStart(getRecord(76));
			appendChar(' ');
			appendInt(statValues[18]);
			drawBuffered(4, textBytes, 19, 245, 6);
			sprites[60].drawFrame(0, 120, 261, 0);
			setSpriteState(4, 0);

			int grade = statValues[1];
			int offset = 0;

			// overall grade line, centred as one block
			placeSprite(4, getRecord(77), 6, -1);
			int labelWidth = 30 + getViewWidth();
			placeSprite(4, getRecord(78 + grade), 10, -1);
			int totalWidth = labelWidth + getViewWidth();
			int right = 120 + (totalWidth >> 1);

			placeSpriteAt(4, right, 289);
			drawGrade(grade, right - (getViewWidth() + 4), 289);
			drawBuffered(4, getRecord(77), 120 - (totalWidth >> 1), 289, 6);
			drawSoftKeyLabels(currentLayout[currentLayout.length - 2], currentLayout[currentLayout.length - 1], 317);
			endDraw();
		}

		if (dirtyFlags != 0)
			drawBackBuffer(0, 0);
	}

	private static void drawGrade(int grade, int x, int y) {
		sprites[61].drawFrame(gradeFrame(grade), x, y, 0);
	}

	private static void drawStatLine(int y, int grade) {
		drawBuffered(4, textBytes, 19, y, 6);
		drawGrade(grade, 221, y);
	}

	private static void appendLabelValue(int textId, int value, int max, char separator) {
		writeBytesFromStart(getRecord(textId));
		appendChar(' ');
		appendInt(value);
		appendChar(separator);

		if (max != -1)
			appendInt(max);
	}

	private static void refreshUnitList() {
		int current = getSprite(Unit.selectedUnitId).stats[1];

		currentNode = 0;

		for (int i = 0; i < unitList.length; i += 6) {
			unitList[i + 1] &= ~0xf80c;

			int unit;

			if (!Unit.canRecruit(unit = unitList[i]) && availability[unit] != 2) {
				if (Unit.isAncestor(unit, current)) {
					unitList[i + 1] |= 0x2004;
				} else if (!Unit.isAncestor(current, unit)) {
					unitList[i + 1] |= 0x2008;
				} else if (Unit.isReady(unit) && Unit.unitTypes[unit][8] == current) {
					if (!canAfford(unit))
						unitList[i + 1] |= 0x2800;
				} else {
					unitList[i + 1] |= 0x3000;
				}
			} else {
				unitList[i + 1] |= 0xe000;
			}

			if (unitList[i] == current) {
				currentNode = i / 6;
				updateNodeFlags();
			}
		}
	}

	private static void decrementStock(int id) {
		for (int i = 0; i < 2; ++i) {
			int idx = Unit.getCostResource(id, i);
			int cost = Unit.getCostAmount(id, i);
			stats[idx] -= cost;
		}
	}

	private static boolean handleCraftKey(int key) {
		if (key == 175) {
			Unit unit = getSprite(Unit.selectedUnitId);
			int id;

			decrementStock(id = unitList[currentNode * 6]);

			Unit.builtCounts[unit.stats[1]]--;
			unit.stats[1] = id;
			unit.finishConstruction(true);
			
			handleCommand(2);
			handleCommand(2);

			return true;
		}
		return false;
	}

	private static int maxUnitCost() {
		int max = 0;

		for (int i = 0; i < unitList.length; i += 6) {
			int unit;
			int price;

			if (!Unit.canRecruit(unit = unitList[i]) && (price = Unit.getCost(unit)) > max)
				max = price;
		}
		return max;
	}

	// Each unit record holds 6 ints; slots 2..5 link to the neighbour in each direction.
	private static void moveSelection(int key, int linkIndex) {
		int target;

		if (MediaResources.isKeyPressed(key) && (target = unitList[linkIndex]) >= 0
				&& (unitList[target * 6 + 1] & 0x8000) == 0) {
			currentNode = target;
			updateNodeFlags();
			dirtyFlags |= 0x10;
		}
	}

	private static void updateUnitSelection() {
		int base = currentNode * 6;

		moveSelection(1, base + 2);
		moveSelection(2, base + 3);
		moveSelection(3, base + 4);
		moveSelection(4, base + 5);
	}
    static int cellHeight;
    static int slotIndex;
    static int extraCount;
    static int unitType;
    static byte[] textData;
    static byte[] levelData;
    static short[] currentLayout2;
    static byte[] mapData;
    static byte[] tileData;
    static byte[] resourceData;
    static int[] actionIndices;
    static boolean blinkState;
    static boolean dustState;
    static int slotCount;
    static int slotRowCount;
    static int effectIndex;
    static byte[] slotData;
    static byte[] frameData;
    static int savedFlags;
    static byte[] paletteData;
    static int lineCount;

    private static void updateNodeFlags() {
        int nodeOffset = currentNode * 6;
        if ((unitList[nodeOffset + 1] & 8192) != 0) {
            currentLayout[currentLayout.length - 1] = 1;
            currentLayout[1] |= 2048;
        } else {
            currentLayout[currentLayout.length - 1] = (short)(currentLayout[1] & 2047);
            currentLayout[1] &= -2049;
        }
        dirtyFlags |= 16;
    }

    private static void drawActions() {
        int unitIndex = unitList[6 * currentNode];
        if ((dirtyFlags & 24) != 0) {
            clearArea(0, 0, 240, 302);
            drawCard(13, 120, 96, Unit.typeStat(unitIndex, 0));
            setSpriteState(4, 0);
            drawSpriteBuffer(4, getRecord(116 + unitIndex), 120, 212, 3, 222, -1);
        }

        drawMainPanel();
        if ((unitList[6 * currentNode + 1] & 12) == 0) {
            drawRow(120, 266, Unit.unitTypes[unitIndex], 2, 3, null, Unit.unitTypes[unitIndex], 1, unitIndex);
        }

    }

    private static void drawMainPanel() {
        drawNode(0, 120, 35, 59, 0, 0);
    }

    private static int drawNode(int offset, int x, int y, int spread, int offsetX, int offsetY) {
        int icon = unitList[offset];
        int childCount = unitList[offset + 1] & 3;
        int childX = 0;
        if (childCount >= 2) {
            childX = -(childCount * spread) / 2;
        }

        int next = offset + 6;

        for (int child = 0; child < childCount; ++child) {
            next = drawNode(next, x + childX, y + 60, spread / 2 > 21 ? spread / 2 : 21, childX, 60);
            childX += spread * 2;
        }

        int blinkShift = activationDelay > 0 ? 0 : 2;
        // While activationDelay counts, the selected node flips every frame, and otherwise every four
        // frames. cursorBlinkTick is the counter.
        int blink = (cursorBlinkTick >> blinkShift & 1) == 0 ? 1 : 0;
        int fill = -9860331;
        int border = offset == currentNode * 6 ? -6854627 : -9026555;
        int flags = unitList[offset + 1];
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

        if ((dirtyFlags & 24) != 0 || offset == currentNode * 6) {
            drawBeveledRect(fill, border, x, y, 36);
            if (fill != -8494784) {
                sprites[65].drawFrame(0 + icon, x, y, 0);
            }

            if ((flags & 4) != 0) {
                sprites[60].drawFrame(19, x, y, 0);
            }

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
            if (bitmapData[i] != 0)
                slotFlags[i] = -1;
            else
                slotFlags[i] = 0;
        }
        flagOne = true;
    }

    private static void clearSlotFlags() {
        slotFlags = null;
    }

    private static void resetDrag() {
        dragState = 0;
        dragRecipient = -1;
        dragDonor = -1;
    }

    private static void initSlots() {
        cursorSlot = stepSlot(-1, 1, 1);
        resetDrag();
        slotCount = countSlots();
        slotRowCount = rowsForCount(slotCount);
    }

    /**
     * dragRecipient holds the recipient and dragDonor the donor. Both are -1 while no drag is under
     * way.
     */
    private static boolean handleDragAction(int command) {
        
        if ((command == 3)) {
            if (flagOne) {
                switch (dragState) {
                    case 0: // select recipient
                        dragRecipient = cursorSlot;
                        dragState = 1;
                        break;
                    case 1: // select donor
                        if (cursorSlot != dragRecipient && (stats[cursorSlot] >= dragRatio(dragRecipient, cursorSlot))) {
                            dragDonor = cursorSlot;
                            dragState = 2;
                            dragAmount = 0;
                        }
                        break;
                    case 2: // confirm drag
                        stats[dragRecipient] += dragAmount;
                        stats[dragDonor] -= dragCost(dragRecipient, dragDonor, dragAmount);
                        resetDrag();
                        break;
                    default:
                        break;
                }
                dirtyFlags |= 8;
            } else {
                handleCommand(2);
            }
            return true;
        }
        return false;
    }
    
    private static void updateSlotInput() {
        // Input is ignored while activationDelay counts down a deferred activation.
        if (flagOne && activationDelay == 0) {
            if (dragState == 2) {
                if (isKeyPressed(3)) {
                    dragAmount--;
                    if (dragAmount < 0) dragAmount = 0;
                    dirtyFlags |= 8;
                }
                if (isKeyPressed(4)) {
                    int cost = dragCost(dragRecipient, dragDonor, dragAmount + 1);
                    if (cost <= stats[dragDonor])
                        dragAmount++;
                    dirtyFlags |= 8;
                }
            } else {
                int position;
                if (isKeyPressed(3)) {
                    position = indexOfSlot(cursorSlot);
                    if (position % 5 > 0) {
                        cursorSlot = stepSlot(cursorSlot, -1, 1);
                        dirtyFlags |= 8;
                    }
                }
                if (isKeyPressed(4)) {
                    position = indexOfSlot(cursorSlot);
                    if (position % 5 < 4 && position < slotCount - 1) {
                        cursorSlot = stepSlot(cursorSlot, 1, 1);
                        dirtyFlags |= 8;
                    }
                }
                if (isKeyPressed(2)) {
                    position = indexOfSlot(cursorSlot);
                    if (position / 5 < slotRowCount - 1) {
                        cursorSlot = stepRow(cursorSlot, position, 1);
                        dirtyFlags |= 8;
                    }
                }
                if (isKeyPressed(1)) {
                    position = indexOfSlot(cursorSlot);
                    if (position / 5 > 0) {
                        cursorSlot = stepRow(cursorSlot, position, -1);
                        dirtyFlags |= 8;
                    }
                }
            }
            if (isKeyPressed(6)) {
                resetDrag();
                dirtyFlags |= 8;
            }
        }
        int frameCount = sprites[60].frameCount(6);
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
        int row = position / 5;
        int missing = 5 * slotRowCount - slotCount;

        int column = position % 5;
        if (direction < 0) {
            return row == slotRowCount - 1 && missing != 0
                ? stepSlot(slot, direction, 5 - missing + 1)
                : stepSlot(slot, direction, 5);
        } else if (direction > 0) {
            if (row >= slotRowCount - 2 && missing != 0) {
                // Going down with 7 slots, columns 0 to 4 step 5, 4, 4, 3 and 2, and land on
                // positions 5, 5, 6, 6 and 6.
                int skip = column / (5 - missing + 1);
                if (column > 0) {
                    ++skip;
                }
                // A step past the last present slot would wrap to the first, so the move stops
                // on the last.
                if (position + 5 - skip >= slotCount) {
                    skip = position + 6 - slotCount;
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

    private static int rowsForCount(int count) {
        int rows = 0;
        while (count > 0) {
            count -= 5;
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
        short sourceCost = Unit.maxStacks[source][1];
        short targetCost = Unit.maxStacks[target][1];
        return sourceCost * 2 / targetCost > 2 ? (sourceCost * 2 / targetCost) : 2;
    }

    private static int dragStep(int source, int target) {
        int ratio = dragRatio(source, target);
        return (stats[target] / ratio * ratio);
    }

    private static void drawDragBar(int barY, int barHeight) {
        if (dragState != 2)
            return;
        Unit.fillBar(65, barY, 110, barHeight, 0, 0, 0xFFFFFF, 110 * dragCost(dragRecipient, dragDonor, dragAmount) / dragStep(dragRecipient, dragDonor));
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
                    source = dragRecipient;
                    if (cursorSlot != source) {
                        target = cursorSlot;
                    }
                    break;
                case 2:
                    source = dragRecipient;
                    target = dragDonor;
                    break;
                default:
                    break;
            }

            setSpriteState(4, 0);
            drawSpriteBuffer(4, getRecord(165), 83, 201, 17, -1, -1);
            drawSpriteBuffer(4, getRecord(166), 157, 201, 17, -1, -1);
            int rowY = 201 + (getViewHeight() + 18 + 2);
            drawCheckbox(target, 83, rowY, true, false, target != -1);
            drawCheckbox(source, 157, rowY, true, false, source != -1);
            sprites[54].drawFrame(0, 120, rowY, 0);
            
            if ((dragState == 1 || dragState == 2) && target != -1) {
                drawNumberPanel(dragRatio(source, target), 83, rowY);
                drawNumberPanel(1, 157, rowY);
            }

            if (dragState == 2) {
                setSpriteState(3, 0);
                drawNumberSprite(3, dragCost(dragRecipient, dragDonor, dragAmount), 63, rowY, 10);
                drawNumberSprite(3, dragAmount, 179, rowY, 6);
            }

            int actionText = dragActionId();
            setSpriteState(4, 0);
            drawSpriteBuffer(4, getRecord(actionText), 120, 277, 3, 220, -1);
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
        int rows = rowsForCount(remaining);
        int x = columnX(remaining);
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
                drawNumberSprite(3, stats[slot], x, y + 18 + textGap, 17);
                ++inRow;
                --remaining;
                if (inRow == 5) {
                    y += rowHeight;
                    x = columnX(remaining);
                    inRow = 0;
                } else {
                    x += 42;
                }
            }
        }

    }

    private static void enterMenu2(int menu) {
        pushState();
        if (gameState == 8) {
            setScreen(9);
        }

        setMenu(menu, 1);
        if (menuMode == 1) {
            playResultSound();
        }

    }

    private static void setMenu(int mode, int cursor) {
        currentLayout = layouts[mode];
        menuMode = mode;
        menuCursor = cursor;
        if (gameState != 5 && gameState != 9) {
            return;
        }
        // From here on, selecting the focused item starts an eight-tick delay through activationDelay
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
                refreshStatusMenu();
                break;
            case 13:
                finishItemList();
                break;
            case 14:
                refreshUnitList();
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

        menuRowCount = 0;
        focusableCount = 0;
        int enabledCount = 0;
        int i = 1;

        for(int last = currentLayout.length - 3; i <= last; ++i) {
            if ((currentLayout[i] & 16384) == 0) {
                ++menuRowCount;
                if ((currentLayout[i] & 8192) == 0 && (currentLayout[i] & 0x8000) == 0) {
                    ++focusableCount;
                    if ((currentLayout[i] & 4096) == 0 && (currentLayout[i] & 2048) == 0) {
                        ++enabledCount;
                    }
                }
            }
        }

        if (focusableCount > 0) {
            menuCursor = moveSelection(0, 63488, true);
        }

        if (enabledCount > 0 || (currentLayout[menuCursor] & 0xe000) != 0) {
            menuCursor = moveSelection(0, 57344, true);
        }

        if (mode == 0) {
            menuCursor = findNodeIndex(currentLayout, 21);
        }

        dirtyFlags |= 8;
        dirtyFlags |= 992;
        backgroundDirty |= 8;
        refreshCanvas();
        arrowBlinkTick = 0;
        cursorBlinkTick = 0;
    }

    private static void handleMenuTick() {
        switch (menuMode) {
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
        ++arrowBlinkTick;
        ++cursorBlinkTick;
        if (activationDelay > 0) {
            --activationDelay;
            if (activationDelay == 0) {
                activateItem(currentLayout[menuCursor]);
            }
        } else {
            boolean wrap = (inputFlags & 8) != 0;
            int previous = menuCursor;
            if ((inputFlags & 2) != 0 && focusableCount > 0) {
                if (isKeyPressed(1)) {
                    menuCursor = moveSelection(-1, 57344, wrap);
                    if (previous != menuCursor) {
                        dirtyFlags |= 16;
                        cursorBlinkTick = 0;
                        acted = true;
                        handled = true;
                    }
                } else if (isKeyPressed(2)) {
                    menuCursor = moveSelection(1, 57344, wrap);
                    if (previous != menuCursor) {
                        dirtyFlags |= 16;
                        cursorBlinkTick = 0;
                        acted = true;
                        handled = true;
                    }
                }
            }

            if ((inputFlags & 1) != 0 && !handled) {
                if (isKeyPressed(19)) {
                    if ((currentLayout[currentLayout.length - 2] & 0x9800) == 0
                        && currentLayout[currentLayout.length - 2] != 1) {
                        activateItem(currentLayout[currentLayout.length - 2]);
                        handled = true;
                    }
                } else if (isKeyPressed(18)
                    && (currentLayout[currentLayout.length - 1] & 0x9800) == 0
                    && currentLayout[currentLayout.length - 1] != 1) {
                    activateItem(currentLayout[currentLayout.length - 1]);
                    handled = true;
                }
            }

            if ((inputFlags & 4) != 0
                && isKeyPressed(5)
                && !handled
                && (currentLayout[menuCursor] & 0x9800) == 0
                && focusableCount > 0) {
                if (deferredAction) {
                    activationDelay = 8;
                } else {
                    activateItem(currentLayout[menuCursor]);
                }
            }

            if (gameState != 8 && acted) {
                playSound(0, 9, 5);
            }

        }
    }

    private static void activateItem(int item) {
        if ((item & 0x9800) == 0) {
            item &= 2047;
            boolean handled = false;
            if (gameState == 5 || gameState == 9 || gameState == 6) {
                switch (menuMode) {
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
                        handled = handleListKey(item);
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
                        handled = handleBuyKey(item);
                        break;
                    case 12:
                        handled = handleKey(item);
                        break;
                    case 13:
                        handled = handleItemListKey(item);
                        break;
                    case 14:
                        handled = handleCraftKey(item);
                        break;
                    case 15:
                        handled = handleConfirmKey(item);
                        break;
                    case 16:
                        handled = handleFireKey(item);
                        break;
                    case 17:
                        handled = handleMenuKey(item);
                        break;
                    case 18:
                        handled = handleBackKey(item);
                        break;
                    case 19:
                        handled = onBackKey(item);
                        break;
                    default:
                        break;
                }
            }

            if (!handled) {
                handled = handleCommand(item);
            }

            if (handled && gameState != 8 && (item != 34 || gameState == 9 && musicOn)) {
                playSound(0, 10, 5);
            }
        }
    }

    private static boolean handleCommand(int command) {
        if (command == 2) {
            boolean replay = false;
            if (gameState == 5 && menuMode == 1) {
                replay = true;
            }

            refreshCanvas();
            popState();
            dirtyFlags = -1;
            backgroundDirty = -1;
            if (replay) {
                playResultSound();
            }
        } else if (command == 3) {
            if (focusableCount > 0) {
                if (deferredAction) {
                    activationDelay = 8;
                } else {
                    activateItem(currentLayout[menuCursor]);
                }
            }
        } else if (command == 28) {
            startLevel(39, gameState == 9 ? 0 : 1);
        } else if (command == 26) {
            enterMenu2(17);
        } else if (command == 32) {
            effectsEnabled = !effectsEnabled;
            if (!effectsEnabled) {
                stopSound(0);
            }

            loadStep = 0;
            dirtyFlags = -1;
            backgroundDirty = -1;
        } else if (command == 34) {
            musicOn = !musicOn;
            if (musicOn) {
                if (gameState == 5) {
                    playResultSound();
                }
            } else {
                stopSound(1);
            }

            loadStep = 0;
            dirtyFlags = -1;
            backgroundDirty = -1;
        } else if (command == 36) {
            soundEnabled = !soundEnabled;
            if (soundEnabled) {
                vibrate(500);
            }

            loadStep = 0;
            dirtyFlags = -1;
            backgroundDirty = -1;
        } else if (command == 44) {
            if (dialogId == 38) {
                effectsEnabled = true;
                musicOn = true;
                resetStack();
                setScreen(3);
            } else if (dialogId == 39) {
                stopAllSounds();
                setScreen(12);
            }

            dirtyFlags = -1;
            backgroundDirty = -1;
        } else {
            if (command != 45) {
                return false;
            }
            if (dialogId == 38) {
                effectsEnabled = false;
                musicOn = false;
                resetStack();
                setScreen(3);
            } else {
                handleCommand(2);
            }

            dirtyFlags = -1;
            backgroundDirty = -1;
        }

        return true;
    }

    private static byte[] getActionBytes(int id) {
        if (id == 32) {
            return getRecord(effectsEnabled ? id : id + 1);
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

                if (index == menuCursor) {
                    return index;
                }
            } while ((currentLayout[index] & skipMask) != 0);
        }

        return index;
    }

    private static void drawMenuScreen() {
        canvasGraphics.setClip(0, 0, 240, 320);
        switch (menuMode) {
            case 1:
                showHud();
                break;
            case 2:
                paintScrollText();
                break;
            case 3:
                drawTitleScreen(229);
                break;
            case 8:
                drawResultScreen();
                break;
            case 17:
                paintFullMenu();
                break;
            case 18:
                paintMenu();
                break;
            case 19:
                drawScreen();
                break;
            default:
                drawScreen(229);
                break;
        }

        backgroundDirty = 0;
        dirtyFlags = 0;
        canvasGraphics.setClip(0, 0, 240, 320);
    }

    private static void drawScreen(int centerY)
    {
        if (backgroundDirty != 0)
        {
            drawScreen(gameState != 6);
            beginDraw();
            drawMenuItems(centerY);
            endDraw();
        }

        if (dirtyFlags != 0)
            drawBackBuffer(0, 0);
        
        drawSelectionInfo(centerY);
    }
    static int             cursorX1, cursorY1;
    static int             hudMode, introTimer;
    static short         [] lookupTable = new short[128];
    static int             creditMode;
    static boolean         bonusFlag1 = false;
    static boolean         bonusFlag2, introDone2;
    static int           [] selectionInfo;
    static int             hintLevel;
    static boolean         isTrial;
    static int             animTimer3;
    static int             hintTimer;

    private static void drawMenuItems(int centerY) {
        int gap = (MediaResources.gameState == 5 ? 21 : 26);
        // Centres menuRowCount rows on centerY, with the first visible row at startY + gap. Example: gap
        // 21, menuRowCount 3, centerY 160 gives startY 118 and rows at 139, 160 and 181.
        int startY = centerY - ((menuRowCount - 1) * gap >> 1) - gap;
        int rowIndex = 1;
        // Entry 0 and the last two entries are skipped; drawScreen passes the last two to
        // drawSoftKeyLabels.
        for (int i = 1; i <= currentLayout.length - 3; i++) {
            int state;
            if (((state = currentLayout[i]) & 16384) != 0) {
                continue; // hidden entry
            }

            int frameIndex = ((state & 32768) == 0 && (state & 2047) == 20) ? 1 : 0;
            
            setSpriteState(3, frameIndex);
            drawBuffered(3, getActionBytes(state & 2047), 120, startY + rowIndex * gap, 3);

            if ((state & 65536) != 0 && (state & 32768) != 0 && (state & 8192) != 0) {
                drawLock(MediaResources.canvasGraphics, 120 + (getViewWidth() >> 1) + 5, startY + rowIndex * gap, 6);
                drawLock(MediaResources.canvasGraphics, 120 - (getViewWidth() >> 1) - 5, startY + rowIndex * gap, 10);
            }
            rowIndex++;
        }
    }
    
    private static void drawSelectionInfo(int centerY) {
        
        if (focusableCount <= 0) {
            return;
        }        
        int gap = (MediaResources.gameState == 5 ? 21 : 26);
        int startY = centerY - ((menuRowCount - 1) * gap >> 1) - gap;
        short state = currentLayout[menuCursor];
        int y = menuCursor;
        // Turns the cursor's layout index into its visible row by discounting hidden entries
        // before it, matching rowIndex in drawMenuItems.
        for (int j = 1; j < menuCursor; j++) {
            if ((currentLayout[j] & 16384) != 0) {
                y--;
            }
        }
        y = startY + y * gap;
        int flashPeriod = (activationDelay > 0 ? 0 : 3);
        placeSprite(3, getActionBytes(state & 2047), 3, 240);
        if (MediaResources.gameState == 9) {
            sprites[60].drawFrame(0, 120, y + (getViewHeight() >> 1), 0);
        }
        int arrowFrame = 2 + (getFrameCounter() >> flashPeriod & 1);
        sprites[60].drawFrame(arrowFrame, 120 + (getViewWidth() >> 1) + 2, y, 0);
        sprites[60].drawFrame(arrowFrame, 120 - (getViewWidth() >> 1) - 2, y, 1);
        if (menuMode == 0) {
            setSpriteState(4, 2);
            if (credit == null) {
                byte[] b = getRecord(19);
                credit = new byte[b.length + 1];
                System.arraycopy(b,0, credit, 0, b.length);
                credit[credit.length - 1] = (byte)(appStatus + 48);
            }
            drawBuffered(4, credit, 120, scoreDigits, 17);
        }
    }
    
    private static void drawBackground() {
        int bound =  240;
        int h =  320;
        MediaResources.canvasGraphics.setClip(0, 0, 240, 320);
        // Priority: menu mode 1 clears the screen, then sprite 64 if loaded, else a plain fill.
        if (menuMode == 1) {
            clearArea(0, 0, bound, h);
            return;
        }
        if (sprites[64] != null) {
            sprites[64].drawFrame(0, 120, 160, 0);
            return;
        }
        fillBox(0, 0, bound, h);
    }
    
    private static void drawScreen(boolean showSoftKeys) {
        beginDraw();
        drawBackground();        
        if (showSoftKeys) {
            drawSoftKeyLabels(currentLayout[currentLayout.length - 2], currentLayout[currentLayout.length - 1], 317);
        }
        endDraw();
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
                unit.resolveLinks();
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
            if (units[i] != null && units[i].levelObjectId == code) {
                return i;
            }
        }
        return -1;
    }
    
    static final Unit getUnitSlot(int index) {
        return units[index];
    }
    
    /**
     * Keeps movingUnits ordered by drawLayer. The strict > puts a new unit after existing ones with
     * the same drawLayer, so equal targets keep arrival order. drawLayer is set even when the list is
     * full and -1 is returned.
     */
    private static int addMovingUnit(Unit unit, int drawGroup) {
        unit.drawLayer = drawGroup;
        if (movingUnitCount == 200) {
            return -1;
        }
        int slot = addUnitSlot(unit);
        int k;
        for (k = movingUnitCount; k > 0 && movingUnits[k - 1].drawLayer > drawGroup; k--) {
        }
        for (int i = movingUnitCount; i > k; i--) {
            movingUnits[i] = movingUnits[i - 1];
        }
        movingUnits[k] = unit;
        movingUnitCount++;
        for (int i = 0; i < movingUnitCount; i++) {
            orderTable[i] = i;
        }
        return slot;
    }    
    
    private static int addTrigger(Unit unit) {
        // Capped at 64 triggerUnits; -1 means nothing was added.
        if (triggerCount == 64) {
            return -1;
        }
        int index = addUnitSlot(unit);
        triggerUnits[triggerCount] = unit;
        triggerCount++;
        return index;
    }
        
    /**
     * Order: other moving units, sceneryUnits, then player input, then triggerUnits. The player is skipped
     * in the first loop because handleInput drives it.
     */
    private static void updateAll() {
        for (int i = 0; i < movingUnitCount; i++) {
            Unit unit;
            if ((unit = movingUnits[i]) != playerSprite && unit != null) {
                unit.tick();
            }
        }
        for (int i = 0; i < sceneryUnitCount; i++) {
            sceneryUnits[i].tick();
        }
        playerSprite.handleInput();
        for (int i = 0; i < triggerCount; i++) {
            triggerUnits[i].tick();
        }
        tickEffects();
        statValues[0] += MediaResources.frameTime;
        decayHintTimer();
        Unit.updateAll();
        advanceTimer();
        Unit.cursor.advanceAnimation();        
    }

    private static void drawAll() {
        for (int j = 0; j < movingUnitCount; j++) {
            orderTable[j] = j;
        }
        for (int j = 0; j < movingUnitCount; j++) {
            Unit unit = movingUnits[j];
            // The key packs layer into bits 28 and up, the pixel row (y >> 8) into bits 14 to 27
            // and the pixel column into bits 0 to 13, so one int compare sorts by layer, then row,
            // then column. Rows and columns must stay below 16384 or they spill into the next
            // field. Example: drawLayer 6, y 0x5000, x 0x3200 gives 6<<28 + 80<<14 + 50 = 1611923506.
            sortKeys[j] = (unit.drawLayer << 28) + ((unit.y >> 8) << 14) + (unit.x >> 8);
        }
        sortByKey(0, movingUnitCount - 1);
        drawSelectionMarkers();
        for (int j = 0; j < sceneryUnitCount; j++) {
            if (sceneryUnits[j].drawLayer <= 2) {
                sceneryUnits[j].render();
            }
        }
        short cellRefs[];
        int cellLimit;
        cellLimit = layerCounts[0];
        cellRefs = layerObjects[0];
        int nextCell = 0;
        for (int i = 0; i < movingUnitCount; i++) {
            int unitIndex = orderTable[i];
            Unit unit = movingUnits[unitIndex];
            // interleave background cells that lie above this unit
            for (; nextCell < cellLimit && objectY[cellRefs[nextCell]] << 8 <= unit.y && unit.drawLayer == 6; nextCell++) {
                paintSprite(cellRefs[nextCell], 0 + cameraSprite.x >> 8, 0 + cameraSprite.y >> 8);
            }
            if (unit.hasFlag(1) && (inputLocked || unit.kind == 11 || unit.kind == 4 || unit.kind == 15 || unit.kind == 20)) {
                unit.render();
            }
        }
        for (; nextCell < cellLimit; nextCell++) {
            paintSprite(cellRefs[nextCell], 0 + cameraSprite.x >> 8, 0 + cameraSprite.y >> 8);
        }
        int n = layerCounts[1];
        for (int i2 = 0; i2 < n; i2++) {
            paintSprite(layerObjects[1][i2], 0 + cameraSprite.x >> 8, 0 + cameraSprite.y >> 8);
        }
        for (int i2 = 0; i2 < triggerCount; i2++) {
            triggerUnits[i2].render();
        }
        drawRangeCircle(hintTimer, Unit.searchRangeX() + 64, Unit.searchRangeY() + 32);
        Unit.drawShots();
        Unit.refreshAll();
        if (inputLocked) {
            drawEffects();
        }
        playerSprite.drawStatus();
    }
    
    /**
     * Quicksort over orderTable, not movingUnits: it reorders indices by sortKeys and leaves
     * movingUnits in insertion order. With movingUnitCount 0 the call is (0, -1), which reads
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
        liveMarkerCount = 0;
        visibleMarkerCount = 0;
        totalBuildingCount = 0;
        activeBuildingCount = 0;
        hudSlotShown = new byte[4];
        hudSlotRevealTimers = new int[4];
        for (int i = 0; i < 4; i++) {
            if (LAYOUT_ORDER[i] < difficulty) {
                hudSlotShown[i] = 1;
            } else {
                hudSlotShown[i] = 0;
            }
        }
    }

    private static void releaseResources() {
        hudSlotShown = null;
        hudSlotRevealTimers = null;
    }

    private static void updateTierState() {
        int level;
        if ((level = stats[2]) > 10) {
            tier = 2;
            return;
        }
        if (level < 2) {
            tier = 0;
            return;
        }
        switch (tier) {
            case 0:
                if (level > 5) {
                    tier = 1;
                    return;
                }
                return;
            case 2:
                if (level < 7) {
                    tier = 1;
                    return;
                }
                return;
            default:
            return;
        }
    }

    private static void updateStatusFlags() {
        if (lastTierValue != stats[2]) {
            lastTierValue = stats[2];
            updateTierState();
            dirtyFlags |= 64;
        }
        for (int i = 0; i < 4; i++) {
            if (hudSlotRevealTimers[i] > 0) {
                hudSlotRevealTimers[i]--;
                dirtyFlags |= 960;
            }
        }
    }
    
    static void incrementActiveBuildings() {
        activeBuildingCount++;
        dirtyFlags |= 256;
    }

    static void decrementActiveBuildings() {
        activeBuildingCount--;
        dirtyFlags |= 256;
    }

    static void incrementVisibleMarkers() {
        visibleMarkerCount++;
        dirtyFlags |= 128;
    }

    private static void decrementVisibleMarkers() {
        visibleMarkerCount--;
        dirtyFlags |= 128;
    }
    
    private static int sumActiveCounts() {
        int total = 0;
        for (int i = 0; i < 23; i++) {
            if (Unit.isMilitaryType(i, false)) {
                total += Unit.builtCounts[i];
            }
        }
        return total;
    }
    
    private static void drawDivider() {
        fillBox(0, 275, 240, 43);
        MediaResources.canvasGraphics.setColor(16711400);
        MediaResources.drawLine(0, 273, 240, 273);
        MediaResources.drawLine(0, 319, 240, 319);
        MediaResources.canvasGraphics.setColor(4264195);
        MediaResources.drawLine(0, 274, 240, 274);
        MediaResources.drawLine(0, 318, 240, 318);
    }
    
    private static void drawUnitSlot(int iconFrame, int x, int y, int gapWidth, boolean showCount, int cellIndex) {
        if ((dirtyFlags & 960) != 960) {
            fillBox(x - 21, 275, 43, 43);
        }
        if (showCount) {
            sprites[60].drawFrame(14, x + 21 + (gapWidth >> 1), y, 0);
        }
        if (hudSlotShown[cellIndex] == 0) {
            drawBeveledRect(-8494784, -9026555, x, y, 36);
            return;
        }
        drawBeveledRect(-80366, -9026555, x, y, 36);
        sprites[65].drawFrame(iconFrame, x, y, 0);

    }

    private static void drawCostLabel(int value, int needed, int x, int y, int cellIndex) {
        if (hudSlotShown[cellIndex] == 0) {
            return;
        }
        if (hudSlotRevealTimers[cellIndex] > 0) {
            return;
        }
        writeBytesFromStart(null);
        appendInt(value);
        if (needed >= 0) {
            appendChar('/');
            appendInt(needed);
        }
        setSpriteState(4, 2);
        drawSpriteBuffer(4, textBytes, x, y, 33, -1, -1);
        
    }

    private static void drawLevelLabel(int x, int y, int cellIndex) {
        if (hudSlotShown[cellIndex] == 0) {
            return;
        }
        if (hudSlotRevealTimers[cellIndex] > 0) {
            return;
        }
        writeBytesFromStart(null);
        appendInt(stats[2]);
        setSpriteState(4, 2);
        drawSpriteBuffer(4, textBytes, x, y, 33, -1, -1);
    }

    private static void drawHud() {
        MediaResources.canvasGraphics.setClip(0, 0, 240, 320);
        if ((dirtyFlags & 960) != 0) {
            drawPanelRows();
        }
        if (MediaResources.gameState != 9 && playState == 0) {
            int rightX = 239 - sprites[60].width(11) - 1;
            int leftX = 1 + sprites[60].width(13) + 1;
            sprites[60].drawFrame(11, rightX, 273, 0);
            boolean showLeft = true;
            // While isFastMode, the left icon blinks, hidden 4 frames out of every 8.
            if (isFastMode() && (getFrameCounter() >> 2 & 1) != 0) {
                showLeft = false;
            }
            if (showLeft) {
                sprites[60].drawFrame(13, leftX, 273, 0);
            }
        }
        timerTextLeft = 240;
        drawItemSidebar();
        processSelectedUnit();
        drawHistory();
        setSpriteState(4, 2);
        if (credit2 == null) {
            byte[] b = getRecord(18);
            credit2 = new byte[b.length + 4];
            System.arraycopy(b,0, credit2, 0, b.length);
        }
        // remaining time as m:ss
        int minutes = (timeLeft + 500) / 1000 / 60;
        int seconds = (timeLeft + 500) / 1000 % 60;
        credit2[credit2.length - 4] = (byte)(48 + minutes);
        credit2[credit2.length - 3] = ':';
        credit2[credit2.length - 2] = (byte)(48 + seconds / 10 % 10);
        credit2[credit2.length - 1] = (byte)(48 + seconds % 10);
        drawBuffered(4, credit2, 120, 272, 33);
    }

    private static void drawPanelRows() {
        if ((dirtyFlags & 960) == 960) {
            drawDivider();
        }
        int i = 0;
        int separatorWidth = sprites[60].width(14);
        int gapWidth = 22 > separatorWidth ? 22 : separatorWidth;
        int x = 21;
        int y = 296;
        if ((dirtyFlags & 64) != 0) {
            drawUnitSlot(26, x, y, gapWidth, true, 0);
            drawLevelLabel(x, 315, 0);
        }
        int x2 = x + (43 + gapWidth);
        if ((dirtyFlags & 128) != 0) {
            drawUnitSlot(46, x2, y, gapWidth, true, 1);
            drawCostLabel(visibleMarkerCount, liveMarkerCount, x2, 315, 1);
        }
        int x3 = x2 + (43 + gapWidth);
        if ((dirtyFlags & 256) != 0) {
            drawUnitSlot(47, x3, y, gapWidth, true, 2);
            drawCostLabel(activeBuildingCount, totalBuildingCount, x3, 315, 2);
        }
        int x4 = x3 + (43 + gapWidth);
        if ((dirtyFlags & 512) != 0) {
            drawUnitSlot(15, x4, y, gapWidth, false, 3);
            drawCostLabel(sumActiveCounts(), -1, x4, 315, 3);
        }
        dirtyFlags &= -961;
    }
        
    private static void fillPlayerUnits() {
        for (int j = listedUnitCount; j < 148; j++) {
            int side = MediaResources.random(0, 1);
            Unit unit; 
            addToUnitList(unit = new Unit(29, new int[]{side}, Unit.defaultMaps[side * 3 + 0], -1, -1, 2000 + j));
            addMovingUnit(unit, 6);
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
       if (listedUnits != null) {
           for (int i = 0; i < listedUnits.length; i++) {
               listedUnits[i] = null;
           }
       }
       listedUnits = null;
       listedUnitCount = 0;
    }
    
    private static void allocUnitList() {
        listedUnits = new Unit[150];
        listedUnitCount = 0;
    }
    
    private static void addToUnitList(Unit unit) {
        if (listedUnitCount == 150) {
            return;
        }
        listedUnits[listedUnitCount] = unit;
        unit.index = listedUnitCount;
        listedUnitCount++;
    }
    
    static int findBuildingIndex(int kind, int subtype) {
        for (int i = 0; i < listedUnitCount; i++) {
            if (listedUnits[i].kind == kind && listedUnits[i].stats[0] == 0 && (subtype == -1 || listedUnits[i].stats[1] == subtype)) {
                return i;
            }
        }
        return -1;
    }

    static int findMarkerIndexByCode(int code) {
        if (code == 0) {
            return -1;
        }
        for (int i = 0; i < listedUnitCount; i++) {
            if (listedUnits[i].levelObjectId == code) {
                return i;
            }
        }
        return -1;
    }
    
    private static void resetGame() {
        resetGameSpeed();
        soundEnabled = false;
        currentLevel2 = getSoundId(playerLevel);
    }
    
    private static void allocStatArrays() {
        stats = new short[26];
        bitmapData = new byte[26];
        reservedStock = new byte[13];
    }
    
    static void loadStats(int[] values) {
        for (int i = 0; i < 13; i++) {
            stats[i] = (short) values[i];
            reservedStock[i] = 0;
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
        if ((defData = Unit.unitTypes[type])[15] == 100) {
            return;
        }
        bitmapData[defData[15]] = 1;
    }
    
    private static boolean canAfford(int defIdx) {
        for (int i = 0; i < 2; i++) {
            if (Unit.getCostAmount(defIdx, i) > stats[Unit.getCostResource(defIdx, i)]) {
                return false;
            }
        }
        return true;
    }
    
    private static void allocMarkers() {
        markerIds = new int[40];
        markerCount = 0;
    }

    private static void clearMarkers() {
        markerIds = null;
        markerCount = 0;
    }

    private static void addMarker(int kind, int id, int col, int row, int owner, int cost, int state, int health, int auxIndex) {
        int slot = addUnitSlot(new Unit(kind, new int[] {state, owner, cost, health, auxIndex, col, row}, -1, 0, 0, id));
        markerIds[markerCount++] = slot;
        addSprite(slot);
    }
    
    static int findNearestMarker(int col, int row, int orderId, int rangeX, int rangeY) {
        int bestIdx = -1;
        int bestDistance = 0;
        for (int t = 0; t < markerCount; t++) {
            Unit marker;
            if ((marker = getUnitSlot(markerIds[t])).stats[1] != orderId || isMarkerPlayer(t) || isMarkerNeutral(t)) {
                continue;
            }
            int targetCol = marker.stats[5];
            int targetRow = marker.stats[6];
            if (rangeX >= 0 && rangeY >= 0 && !isWithinBox(col, row, targetCol, targetRow, rangeX, rangeY)) {
                continue;
            }
            if (bestIdx == -1) {
                bestIdx = t;
                bestDistance = MediaResources.isqrt((long) (col - targetCol) * (col - targetCol) + (long) (row - targetRow) * (row - targetRow));
            } else {
                int distance;
                if ((distance = MediaResources.isqrt((long) (col - targetCol) * (col - targetCol) + (long) (row - targetRow) * (row - targetRow))) < bestDistance) {
                    bestIdx = t;
                    bestDistance = distance;
                }
            }
        }
        return bestIdx;
    }
    
    static void checkMarkerHits(int x, int y, int rangeX, int rangeY) {
        for (int i = 0; i < markerCount; i++) {
            Unit marker;
            if ((marker = getUnitSlot(markerIds[i])).stats[4] == -1 || marker.stats[0] != 2) {
                continue;
            }
            if (!isWithinBox(x, y, marker.stats[5], marker.stats[6], rangeX, rangeY)) {
                continue;
            }
            marker.setAction(0);
            dispatchToObjects(objectId[marker.stats[4]], 13, -1, -1);
            marker.applyCommand(13, -1, -1);
            objectFlags[marker.stats[4]] |= 1;
            incrementVisibleMarkers();
        }
    }
    
    static final int getMarkerX(int index) { return getUnitSlot(markerIds[index]).stats[5]; }
    static final int getMarkerY(int index) { return getUnitSlot(markerIds[index]).stats[6]; }
    static final int getMarkerHealth(int index) { return getUnitSlot(markerIds[index]).stats[3]; }
    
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
            dispatchToObjects(objectId[marker.stats[4]], 14, -1, -1);
            marker.applyCommand(14, -1, -1);
            objectFlags[marker.stats[4]] &= -2;
            decrementVisibleMarkers();
            liveMarkerCount--;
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
        for (int i = 0; i < markerCount; i++) {
            Unit marker;
            if ((marker = getUnitSlot(markerIds[i])).levelObjectId == code) {
                return i;
            }
        }
        return -1;
    }
    
    private static void advanceTimer() {
        gameTime += 768;
        while (gameTime >= 6553) {
            gameTime -= 6553;
        }
    }
    
    private static void drawOrbits(int x, int y, int kind, boolean stir) {
        int angle = (stir ? gameTime : 0) + (kind != 0 ? 0 : 32765);
        for (int k = 0; k < 5; k++) {
            int ox = (MediaResources.cosine(angle >> 8) * 20) >> 8;
            int oy = (MediaResources.sine(angle >> 8) * 10) >> 8;
            sprites[60].drawFrame(16, x + ox, y + oy, 0);
            angle += 6553;
        }
    }
	static short[][] levelTables;
	static int activeIndex;
	static short[] slotIds;
	
	static boolean redrawPending;
	static int[] bonusTable;
	static boolean bonusActive;
	static boolean resultShown;
	static boolean soundPending;
	
	private static void drawSelectionMarkers()
	{
		int viewX = 0 + (cameraSprite.x >> 8);
		int viewY = 0 + (cameraSprite.y >> 8);
		for (int i = 0; i < markerCount; i++)
		{
			Unit sprite = getUnitSlot(markerIds[i]);
			if ((sprite.flags & 0x800000) == 0)
			{
				int id = sprite.stats[4];
				int x = viewX + objectX[id];
				int y = viewY + objectY[id];
				drawOrbits(x, y, 0, true);
				drawOrbits(x, y, 1, true);
			}
		} 
	}
	
	static final byte[] getPath(int src, int dst)
	{
		return routeTable[src * routeEndpointCount + dst];
	}
	
	static final int getPathCost(int src, int dst)
	{
		return routeTable[src * routeEndpointCount + dst][routeTable[src * routeEndpointCount + dst].length-1];
	}
		
	static final int indexOfStep(int src, int dst, int index)
	{
		byte[] path = getPath(src, dst);
		for (int i = 1; i < path.length; i++)
		{
			if (path[i] == index)
			{
				return i;
			}
		}
		return -1;
	}
	
	static final int getPathStart(int src, int dst)
	{
		return routeTable[src * routeEndpointCount + dst][1];
	}
	
	private static int getPathFlags(int src, int dst)
	{
		return routeTable[src * routeEndpointCount + dst][0];
	}
	
	private static void setPathFlags(int src, int dst, int routeFlags)
	{
		routeTable[src * routeEndpointCount + dst][0] = (byte)(routeFlags & 255);
	}
	
	/**
	 * Order matters here: the first routeEndpointCount actors (kind other than 7) are the route
	 * endpoints, and edges are read only from the actors after them. So kind-7 actors must sit at
	 * the end of actors. Each of stats[0..3] holds a neighbour's levelObjectId.
	 */
	private static void buildPathTable()
	{
		int endpointCount = 0;
		for (int i = 0; i < actorCount; i++)
		{
			actors[i].index = i;
			if (actors[i].kind != 7)
			{
				endpointCount++;
			}
		}
		routeEndpointCount = endpointCount;
		
		routeTable = new byte[endpointCount * endpointCount][];
		
		int[] cost = new int[actorCount * actorCount];
		
		for (int src = routeEndpointCount; src < actorCount; src++)
		{
			for (int i = 0; i < 4; i++)
			{
				int dst = actors[src].stats[i];
				dst = findUnitIndex(dst);
				if (dst >= 0)
				{
					int dist = isqrt((long)((actors[src].x >> 8) - (actors[dst].x >> 8)) * (long)((actors[src].x >> 8) - (actors[dst].x >> 8)) + (long)((actors[src].y >> 8) - (actors[dst].y >> 8)) * (long)((actors[src].y >> 8) - (actors[dst].y >> 8)));
					cost[src * actorCount + dst] = dist;
					cost[dst * actorCount + src] = dist;
				}
			}
		}
		// Dijkstra shortest path
		for (int src = 0; src < endpointCount; src++)
		{
			int[] prev = shortestPaths(src, cost, actorCount);
			int[] tmp = new int[25];
			for (int dst = 0; dst < endpointCount; dst++)
			{
				if (dst != src && prev[dst] != -1)
				{
					int len = 0;
					tmp[len++] = dst;
					for (int i = dst; prev[i] != -1; i = prev[i])
					{
						tmp[len++] = prev[i];
					}
					len++;
					// Slot 0 holds route flags and slots 1..len-1 hold the nodes from src to dst, both
					// ends included: Unit starts a walk on slot 1 and ends it on the last. tmp caps
					// a route at 25 nodes, and byte storage caps node indices at 127.
					routeTable[src * endpointCount + dst] = new byte[len];
					routeTable[dst * endpointCount + src] = new byte[len];
					for (int i = 0; i < len - 1; i++)
					{
						routeTable[dst * endpointCount + src][i+1] = (byte)tmp[i];
						// tmp runs from dst back to src, and len counts one unused slot past src.
						// The src-to-dst copy therefore reads it backwards.
						routeTable[src * endpointCount + dst][i+1] = (byte)tmp[len - i - 1 - 1];
					}
					routeTable[dst * endpointCount + src][0] = 1;
					routeTable[src * endpointCount + dst][0] = 1;
				}
			}
		}
	}
	
	private static int[] shortestPaths(int src, int[] graph, int count)
	{
		int[] dist = new int[count];
		int[] prev = new int[count];
		int[] visited = new int[count];
		for (int i = 0; i < count; i++)
		{
			if (0 == graph[src * count + i])
			{
				dist[i] = 1073741824;
				prev[i] = -1;
			}
			else
			{
				dist[i] = graph[src * count + i];
				prev[i] = src;
			}
		}
		for (int i = 0; i < count; i++)
		{
			visited[i] = 1;
		}
		visited[src] = 0;
		prev[src] = -1;
		while (true)
		{
			int j = -1;
			int min = 1073741824;
			for (int i = 0; i < count; i++)
			{
				if (visited[i] != 0 && dist[i] < min)
				{
					min = dist[i];
					j = i;
				}
			}
			if (-1 == j)
			{
				break;
			}
			visited[j] = 0;
			for (int i = 0; i < count; i++)
			{
				if (visited[i] != 0 && graph[j * count + i] != 0 && dist[i] > dist[j] + graph[j * count + i])
				{
					dist[i] = dist[j] + graph[j * count + i];
					prev[i] = j;
				}
			}
		}
		return prev;
	}
	
	static int findUnitIndex(int levelObjectId)
	{
		if (levelObjectId == 0)
		{
			return -1;
		}
		for (int i = 0; i < actorCount; i++)
		{
			if (actors[i].levelObjectId == levelObjectId)
			{
				return i;
			}
		}
		return -1;
	}
	
	static int nearestUnit(int x, int y)
	{
		int index = 0;
		int dist, min = 100000000;
		for (int i = 0; i < routeEndpointCount; i++)
		{
			if (actors[i].kind == 6)
			{
				continue;
			}
			dist = isqrt( (long)((x >> 8) - (actors[i].x >> 8)) * (long)((x >> 8) - (actors[i].x >> 8)) + (long)((y >> 8) - (actors[i].y >> 8)) * (long)((y >> 8) - (actors[i].y >> 8)) );
			if (dist < min)
			{
				min = dist;
				index = i;
			}
		}
		return index;
	}
	
	private static boolean isFreeCell(int cellIndex)
	{
		for (int i = 0; i < routeEndpointCount; i++)
		{
			Unit sprite = actors[i];
			if (sprite.kind == 2 || sprite.kind == 5)
			{
				if (sprite.canUse(cellIndex))
				{
					return false;
				}
			}
		}
		return true;
	}
	static int colorIndex, color2;
	static int color3;
	static int color4;
	static int toggleTimer;
	private static void applyTransitions(int levelIndex)
	{
		for (int i = 0; i < tileCount; i++)
		{
			if (levelShorts[i] != 0)
			{
				for (int j = 0; j < transitionRows; j++)
				{
					int offset = j * transitionColumns;
					if (frames[levelIndex][offset] == overlayTiles[i])
					{
						overlayTiles[i] = frames[levelIndex][offset + levelShorts[i]];
						levelShorts[i] |= j << 3 & 65528;
						break;
					}
				}
			}
		}
	}
	
	private static void markRoute(int fromActor, int toActor, int routeLevel)
	{
		Unit a = actors[fromActor];
		Unit b = actors[toActor];
		int fromCell = getCellIndex(a);
		int toCell = getCellIndex(b);
		int direction = Unit.directionOf(a.x, a.y, b.x, b.y, false);
		switch (direction)
		{
			case 1: markLine(fromCell + 1, toCell + mapColumns, 1, routeLevel); break;
			case 3: markLine(fromCell, toCell + mapColumns + 1, -1, routeLevel); break;
			case 5: markLine(toCell + 1, fromCell + mapColumns, 1, routeLevel); break;
			case 7: markLine(toCell, fromCell + mapColumns + 1, -1, routeLevel); break;
		}
	}
	
	private static void markUnitTiles(int index, int routeLevel)
	{
		Unit a = actors[index];
		int cellIndex = getCellIndex(a);
		setTileState(cellIndex, routeLevel, getNeighborState(cellIndex, 3));
		setTileState(cellIndex + 1, routeLevel, getNeighborState(cellIndex + 1, 1));
		setTileState(cellIndex + mapColumns, routeLevel, getNeighborState(cellIndex + mapColumns, 5));
		setTileState(cellIndex + mapColumns + 1, routeLevel, getNeighborState(cellIndex + mapColumns + 1, 7));
	}
	
	private static int getNeighborState(int position, int direction)
	{
		if (position >= 0 && position < tileCount)
		{
			int n = position + mapColumns * Unit.dirY[direction];
			int e = position + Unit.dirX[direction];
			int blockN;
			int blockE;
			blockN = 0;
			blockE = 0;
			if (n < 0 || n >= tileCount || (levelShorts[n] & 7) > 1)
			{
				blockN = 1;
			}
			if (e < 0 || e >= tileCount || (levelShorts[e] & 7) > 1)
			{
				blockE = 1;
			}
			if (blockN != 0 && blockE != 0)
			{
				switch (direction)
				{
					case 1:
					case 5: return 1;
					case 3:
					case 7: return 0;
				}
			}
			else
			{
				switch (direction)
				{
					case 1: return 2;
					case 3: return 3;
					case 5: return 5;
					case 7: return 4;
				}
			} 
			
		} 
		return -1;
	}
	
	
	
	private static int getCellIndex(Unit a)
	{
		int cellX = (a.x / 32) >> 8;
		int cellY = (a.y / 16) >> 8;
		int cellIndex = cellX + cellY * mapColumns;
		if (((a.x >> 8) - (cellX * 32)) < 16)
		{
			cellIndex = cellIndex - 1;
		}
		if (((a.y >> 8) - (cellY * 16)) < 8)
		{
			cellIndex = cellIndex - mapColumns;
		}
		return cellIndex;
	}
	
	private static void markLine(int cellIndex, int endCell, int step, int routeLevel)
	{
		// Each step moves one row up and one column by step. The end cell is marked only if the
		// walk lands exactly on endCell.
		while (cellIndex > endCell)
		{
			setTileState(cellIndex, routeLevel, -1);
			setTileState(cellIndex - mapColumns, routeLevel, -1);
			setTileState(cellIndex + step, routeLevel, -1);
			cellIndex = cellIndex + step - mapColumns;
		}
		if (cellIndex == endCell)
		{
			setTileState(cellIndex, routeLevel, -1);
		}
	}
	
	private static boolean setTileState(int index, int routeLevel, int neighborRow)
	{
		if (index >= 0 && index < tileCount)
		{
			int tileLevel = levelShorts[index] & 7;
			int frameIndex = (levelShorts[index] & 65528) >> 3;
			if (tileLevel == 0)
			{
				return true;
			}
			int levelIndex = levelOverlaySheets[difficulty] - 59;
			if (tileLevel >= routeLevel && frames[levelIndex][frameIndex * transitionColumns + tileLevel] == overlayTiles[index])
			{
				return true;
			}
			levelShorts[index] &= -8;
			levelShorts[index] |= routeLevel & 7;
			if (neighborRow == -1)
			{
				overlayTiles[index] = frames[levelIndex][frameIndex * transitionColumns + routeLevel];
			}
			else
			{
				while (frameIndex >= 6)
				{
					frameIndex = frameIndex - 6;
					neighborRow = neighborRow + 6;
				}
				overlayTiles[index] = frames[levelIndex][neighborRow * transitionColumns + routeLevel];
			}
			drawTileRegion(index % mapColumns, index / mapColumns, 1, 1);
			return false;
		}
		return true;
	}
	
	static void extendPath(int src, int dst)
	{
		int flags = getPathFlags(src, dst);
		int routeLevel = flags & 7;
		if (routeLevel == 3)
		{
			return;
		}
		byte[] path = getPath(src, dst);
		routeLevel = routeLevel + 1;
		setPathFlags(src, dst, routeLevel);
		setPathFlags(dst, src, routeLevel);
		for (int i = 1; i < path.length - 1; i++)
		{
			markRoute(path[i], path[i+1], routeLevel);
		}
		for (int i = 1; i < path.length; i++)
		{
			markUnitTiles(path[i], routeLevel);
		}
	}
	
	static void updateRoute(int src, int dst)
	{
		int flags = getPathFlags(src, dst); 
		int useCount = ((flags & 248) >> 3) + 1;
		if (useCount >= 31)
		{
			extendPath(src, dst);
			// extendPath has raised the level in bits 0..2.
			flags = getPathFlags(src, dst);
			useCount = 0;
		}
		flags = (flags & ~248) | (useCount << 3);
		setPathFlags(src, dst, flags);
		setPathFlags(dst, src, flags);
	}
	static int fxState2;
	static int fxState3;
	private static void allocRecordBuffer()
	{
		final int BUFFER_SIZE = 1280;
		recordBuffer = new byte[BUFFER_SIZE];
		recordCount = 0;
	}
	
	private static void freeRecordBuffer()
	{
		recordBuffer = null;
		recordCount = 0;
	}
	
	private static int findRecord(int blockId, byte[] data, int numRecords)
	{
		int offset = 0;
		for (int i = 0; i < numRecords; i++)
		{
			int recordSize = MediaResources.readShort(data, offset);
			if (blockId == MediaResources.readShort(data, offset + 2))
			{
				return offset;
			}
			offset += recordSize;
		}
		return offset;
	}
	
	private static int writeUnit(Unit unit, byte[] data, int offset)
	{
		int start = offset;
		int index = offset += 2;
		
		// Layout: size, levelObjectId, a kind byte, a flags int, eight shorts, then four bytes per
		// stat. That is 25 + 4n bytes, or 45 with five stats. x and y lose their fraction bits and
		// must fit a short as pixels.
		index = MediaResources.putShort(data, index, (short)unit.levelObjectId);
		data[index++] = (byte)unit.kind;
		index = MediaResources.putInt(data, index, unit.flags);
		index = MediaResources.putShort(data, index, (short)(unit.x >> 8));
		index = MediaResources.putShort(data, index, (short)(unit.y >> 8));
		index = MediaResources.putShort(data, index, (short)unit.frame);
		index = MediaResources.putShort(data, index, (short)unit.frameStep);
		index = MediaResources.putShort(data, index, (short)unit.frameTimer);
		index = MediaResources.putShort(data, index, (short)unit.delay);
		index = MediaResources.putShort(data, index, (short)unit.drawLayer);
		index = MediaResources.putShort(data, index, (short)unit.sheetId);
		
		if (unit.stats != null)
		{
			for (int i = 0; i < unit.stats.length; i++)
			{
				index = MediaResources.putInt(data, index, unit.stats[i]);
			}
		}
		
		// record starts with its own size
		MediaResources.putShort(data, start, (short)(index - start));
		return index - start;
	}
	
	private static void readUnit(Unit unit, byte[] data, int offset)
	{
		// Skips the size and levelObjectId. The levelObjectId is the lookup key and is not read back.
		int index = offset += 2 + 2;
		
		unit.kind = data[index++];
		unit.flags = MediaResources.readInt(data, index);
		index += 4;
		unit.x = MediaResources.readShort(data, index) << 8;
		index += 2;
		unit.y = MediaResources.readShort(data, index) << 8;
		index += 2;
		unit.frame = MediaResources.readShort(data, index);
		index += 2;
		unit.frameStep = MediaResources.readShort(data, index);
		index += 2;
		unit.frameTimer = MediaResources.readShort(data, index);
		index += 2;
		unit.delay = MediaResources.readShort(data, index);
		index += 2;
		unit.drawLayer = MediaResources.readShort(data, index);
		index += 2;
		unit.sheetId = MediaResources.readShort(data, index);
		index += 2;
		
		if (unit.stats != null)
		{
			for (int i = 0; i < unit.stats.length; i++)
			{
				unit.stats[i] = MediaResources.readInt(data, index);
				index += 4;
			}
		}
	}
	
	static final void loadUnit(Unit unit)
	{
		int offset = findRecord(unit.levelObjectId, recordBuffer, recordCount);
		int recordSize = MediaResources.readShort(recordBuffer, offset);
		if (recordSize > 0)
		{
			readUnit(unit, recordBuffer, offset);
		}
	}
	
	static void saveUnit(Unit unit)
	{
		int offset = findRecord(unit.levelObjectId, recordBuffer, recordCount);
		int recordSize = MediaResources.readShort(recordBuffer, offset);
		if (recordSize == 0)
		{
			recordCount++;
		}
		writeUnit(unit, recordBuffer, offset);
	}
	
	static void showRangeHint(int x, int y)
	{
		hintTimer = 7;
		helpX = x;
		helpY = y;
	}
	
	private static void decayHintTimer()
	{
		if (hintTimer > 0)
		{
			hintTimer--;
		}
	}
	
	private static void drawRangeCircle(int ticksLeft, int arcWidth, int arcHeight)
	{
		if (ticksLeft <= 0)
		{
			return;
		}
		// hintTimer counts down from 7, so the ellipse grows as the hint fades. Range 6 scales the
		// radii by 1/49, and range 1 by 36/49.
		final int factor = 7 - ticksLeft;
		arcWidth = (arcWidth * factor * factor / 49) >> 8;
		arcHeight = (arcHeight * factor * factor / 49) >> 8;
		int baseX = (helpX + cameraSprite.x >> 8) + 0;
		int baseY = (helpY + cameraSprite.y >> 8) + 0;
		MediaResources.canvasGraphics.setColor(0xFF0000);
		MediaResources.canvasGraphics.drawArc(baseX - (arcWidth >> 1), baseY - (arcHeight >> 1), arcWidth, arcHeight, 0, 0x168);
	}
	
	private static void drawSoftKeyLabels(int leftCommand, int rightCommand, int labelY)
	{
		if (Sound.reversed)
		{
			int t = leftCommand;
			leftCommand = rightCommand;
			rightCommand = t;
		}
		int oglState = 0;
		
		setSpriteState(4, 1);
		if ((leftCommand & 0xf800) == 0 && leftCommand != 1)
		{
			drawBuffered(4, getRecord(leftCommand), 2, labelY, 36);
		}
		if ((rightCommand & 0xf800) == 0 && rightCommand != 1)
		{
			drawBuffered(4, getRecord(rightCommand), 237, labelY, 40);
		}
	}
	
	private static void clearLoadedFlags()
	{
		for (int i = 0; i < 28; i++)
		{
			loadedFlags[i] = 0;
		}
	}
	private static void markLoaded(int i)
	{
		if (i < 0)
		{
			return;
		}
		loadedFlags[i] = 1;
	}
	
	private static void loadStage(int index) throws Exception
	{
		if (index == 0)
		{
			SoundManager.init(28);
			soundPending = false;
		}
		
		if (loadedFlags[index] != 0)
		{
			try
			{
				SoundManager.loadSound("/SETT/11", index);
				if (Sound.enabled)
				{
					SoundManager.setDuration(index, delayTable[index]);
				}
			}
			catch (Exception ex0){}
		}
		
		// After the last sound (index 27), loadStep is not counted down.
		if (index == 27)
		{
			MediaResources.lastSoundLoaded(); return;
		}
		loadStep--;
	}
	
	private static void unloadAll() throws Exception
	{
		for (int i = 0; i < 28; i++)
		{
			try
			{
				SoundManager.unloadSound(i);
			}
			catch (Exception ex0){}
		}
		SoundManager.release();
	}
	
	static void playSound(int channel, int index, int threshold)
	{
		if (!effectsEnabled && channel == 0)
		{
			return;
		}
		if (!musicOn && channel == 1)
		{
			return;
		}
		
		if (soundPending)
		{
			soundPending = false;
		}
		
		byte loopCount = 1;
		// Sounds missing from the table play once.
		for (int i = 0; i < soundTable.length; i+=2)
		{
			if (soundTable[i] == index)
			{
				loopCount = soundTable[i+1];
				break;
			}
		}
		
		SoundManager.play(channel, index, loopCount, 100, threshold);
	}
	
	private static void stopSound(int channel)
	{
		SoundManager.stopSlot(channel);
	}
	
	private static void stopAllSounds()
	{
		SoundManager.stopAll();
	}
	
	private static int getLevelMusic()
	{
		switch (levelTileSheets[difficulty])
		{
		case 58:
			{
				if (difficulty == 1)  return 7;
				return 6;
			}
		default:
			{
				return 8; 
			}
		}
	}
	
	private static int getLevelMusicThreshold()
	{
		switch (levelTileSheets[difficulty])
		{
		case 58:
			{
				if (difficulty == 1)  return 1;
				return 1;
			}
		default:
			{
				return 1; 
			}
		}
	}
	
	static int indexOfEntry(int key)
	{
		for (int index = 0; index < selectionSoundTable.length; index+=3)
		{
			if (selectionSoundTable[index] == key)
			{
				// Returns the offset into selectionSoundTable, a multiple of 3, not the entry number. For
				// example, key of 3 gives 9.
				return index;
			}
		}
		return -1;
	}
	
	private static void playResultSound()
	{
		int id = 0;
		if (alertFlag && MediaResources.gameState == 5 && menuMode == 8)
		{
			if (statValues[1] == 0)
			{
				id = 3;
			}
			else
			{
				id = 2;
			}
		}
		else if (MediaResources.gameState == 5 && menuMode == 1)
		{
			id = 4;
		}
		else if (MediaResources.gameState == 5 && menuMode == 19)
		{
			id = -1;
		}
		if (id == -1)
		{
			stopSound(1);
			return;
		}
		playSound(1, id, 1);
	}
	
	private static void toggleFastMode()
	{
		if (!isFastMode())
		{
			gameSpeed = fastSpeed;
			return;
		}
		gameSpeed = 1;
	}
	
	private static void resetGameSpeed()
	{
		gameSpeed = 1;
	}
	
	private static boolean isFastMode()
	{
		if (gameSpeed == 1)
		{
			return false;
		}
		return true;
	}
	
	private static void processSelectedUnit()
	{
		if (selectedUnitSlot < 0)
		{
			return;
		}
		
		Unit unit = getUnitSlot(selectedUnitSlot);
		if (unit == null)
		{
			return;
		}
		else if (unit.isHidden() || !unit.isVisible())
		{
			selectedUnitSlot = -1;
		}
		else if (unit.stats[4] > 0)
		{
			writeBytesFromStart(null);
			appendTime((unit.stats[4] * 1000) / 14, false);
			setSpriteState(3, 0);
			drawBuffered(3, textBytes, 239, 1, 24);

			final int threshold = 240 - getViewWidth();
			if (timerTextLeft > threshold)
			{
				timerTextLeft = threshold;
			}
		}
		else
		{
			selectedUnitSlot = -1;
		}
	}
	
	private static boolean onBackKey(int key)
	{
		if (key == 4)
		{
			popState();
			playResultSound();
			return true;
		}
		return false;
	}
	
	private static void drawScreen()
	{
		if (backgroundDirty != 0)
		{
			beginDraw();
			clearArea(0, 0, 240, 320);
			
			drawSoftKeyLabels(currentLayout[currentLayout.length - 2], currentLayout[currentLayout.length - 1], 317);
			endDraw();
		}
		if (dirtyFlags != 0)
		{
			drawBackBuffer(0, 0);
		}
		setSpriteState(3, 0);
		drawSpriteBuffer(3, getRecord(285), 120, 160, 3, 220, -1);
	}
	private static void initFillBuffer()
	{
		fillBuffer = new int[4800];
		fillBufferColor = -1;
	}
	
	// fills the area with a translucent color, 20 rows at a time
	private static void fillRect(int x, int y, int w, int h,
								 int rgb, int alpha)
	{
		rgb |= alpha << 24;
		// fillBufferColor caches the last colour written into fillBuffer, so the 4800 ints are refilled
		// only when the colour changes.
		if (fillBufferColor != rgb)
		{
			fillBufferColor = rgb;
			for (int i = 0; i < 4800; i++)
			{
				fillBuffer[i] = rgb;
			}
		}
		
		int end = y + h;
		for (int stripY = y; stripY < end; stripY += 20)
		{
			final int stripHeight = stripY + 20 > end ? end - stripY : 20;
			MediaResources.canvasGraphics.drawRGB(fillBuffer, 0, 240, x, stripY, w, stripHeight, true);
		}
	}

    // State 12 (time out, refused trial, "buy", results done): ends the game; runFrame then shuts down.
    private static void endGame() {
        MediaResources.gameState = -1;
    }

    // The key that closed the last text block must not also act on the map.
    private static void finishStep() {
        MediaResources.clearInput();
    }

    // Before a menu change: drops a pending deferred selection and this frame's key presses.
    private static void refreshCanvas() {
        activationDelay = 0;
        MediaResources.clearInput();
    }

    // Applies the sound settings read at boot, as the option toggles do: a channel switched off is stopped.
    private static void applySettings() {
        if (!effectsEnabled) {
            stopSound(0);
        }
        if (!musicOn) {
            stopSound(1);
        }
    }

    // Puts the moving units in drawing order (layer, then row, then column), as drawAll does each frame.
    private static void sortUnits() {
        for (int j = 0; j < movingUnitCount; j++) {
            orderTable[j] = j;
            Unit unit = movingUnits[j];
            sortKeys[j] = (unit.drawLayer << 28) + ((unit.y >> 8) << 14) + (unit.x >> 8);
        }
        sortByKey(0, movingUnitCount - 1);
    }

    // Puts the camera on the map cursor at once; updateCamera keeps following it from there.
    private static void initCamera() {
        setFollowTarget(playerSprite);
        snapCameraToFollow();
    }

    // Breach penalty (column 8) of every walker of the level: the whole that breachPenalty, the penalty of the
    // walkers that got through, is rated against.
    private static int totalBreachPenalty() {
        int total = 0;
        for (int i = 0; i < listedUnitCount; i++) {
            Unit unit = listedUnits[i];
            if (unit != null && unit.kind == 20) {
                total += Unit.lookupTable(unit.stats[35], 8);
            }
        }
        return total;
    }

    // Sheet 61 holds one frame per grade, best (0) first.
    private static int gradeFrame(int grade) {
        return grade;
    }

    // ---- Static members that only Unit calls

    // Kind-21 trigger: running entries (entryFlags bit 4) of script group g, the index from findScriptIndex.
    static int countGroupMembers(int group) {
        int first = 0;
        for (int i = 0; i < group; i++) {
            first += groupEntryCounts[i];
        }
        int runningCount = 0;
        for (int i = 0; i < groupEntryCounts[group]; i++) {
            if ((entryFlags[first + i] & 4) != 0) {
                runningCount++;
            }
        }
        return runningCount;
    }

    // Unit command 28: makes the unit selectable by adding its unit slot to the cursor's list (see getSprite).
    static void registerUnit(Unit unit) {
        int slot = findUnitIndexByCode(unit.levelObjectId);
        if (slot >= 0) {
            addSprite(slot);
        }
    }

    // Unit command 29: takes the unit off the cursor's list. Later entries move up, so the cursor picks again.
    static void unregisterUnit(Unit unit) {
        for (int i = 0; i < selectableCount; i++) {
            if (getSprite(i) == unit) {
                System.arraycopy(selectableSlots, i + 1, selectableSlots, i, selectableCount - i - 1);
                selectableCount--;
                Unit.resetCursor();
                return;
            }
        }
    }
}
