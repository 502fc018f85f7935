package SETT;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import jukebox.GameState;

public final class ScreenCanvas extends GameCanvas {
    static byte[][] backgroundData;
    static byte[][] sceneData;
    static StringBuffer textBuffer;
    static final byte[] excludedSlots = {12, 13, 14, 27, 38, 41, 42, 43, 44, 45, 46, 48, 49, 50, 53};
    static final int excludedCount = ScreenCanvas.excludedSlots.length;
    static final byte[] lockedSlots = {3, 4, 5, 60};
    static final byte[] iconTable = {0, 14, 1, 1, 15, 1, 2, 16, 1, 3, 19, 1, 4, 16, 1, 5, 16, 1, 6, 16, 1, 7, 17, 1, 8, 17, 1,
            10, 16, 1, 11, 20, 1, 14, 18, 1};
    static final int[] levelSprites = {58, 58, 58, 58, 58, 58, 58, 58, 58, 58, 58, 58, -1, -1};
    static final int[] levelTiles = {59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59};
    static int redrawState;
    static int menuRedraw;
    static SpriteSheet[] sprites;
    static int mapX;
    static int mapY;
    static int mapWidth;
    static int mapHeight;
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
    static int cursorX;
    static int cursorY;
    static int[] pathBuffer;
    static int pathLength;
    static int targetX;
    static int targetY;
    static int targetSlot;
    static int selectionCount;
    static int currentLevel = 12;
    static int loadedLevel = 12;
    static Unit hero;
    static int score = 0;
    static int bonus = 0;
    static boolean levelChanged = false;
    static int loadStep;
    static int[] eventTypes = new int[8];
    static int[] eventArgs = new int[8];
    static int[] eventTimes = new int[8];
    static int projectileCount;
    static int effectCount;
    static byte[] levelFlags;
    static Unit[] effects;
    static int[] resourceCounts;
    static int selectedIndex;
    static final int[] frameDelays = {5, 6, 5, 4, 5, 4};
    static int hintX;
    static int hintY;
    public static int timeLimit = 120000;
    public static int timeLeft = ScreenCanvas.timeLimit;
    public static long lastTick = 0L;
    public static Image lockImage = null;
    public static int musicChannel = 0;
    public static int effectChannel = 2;
    static int stageIndex = 100;
    static short[] slotFlags;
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
    static int enemyCount;
    static int turnCount;
    static int menuIndex;
    static int menuOffset;
    static int menuSize;
    static boolean blinkVisible;
    static long blinkTime;
    static boolean pendingMenu;
    static boolean paused;
    static int[] unitCounters;
    static boolean vibrationOn;
    static int messageIndex;
    static Unit[] buildings;
    static int buildingCount;
    static Unit[] deadUnits;
    static int deadCount;
    static int[] unitOrder;
    static byte[] mapCells;
    static int mapSize;
    static byte[][] regionData;
    static int selectedCount;
    static int unitCount;
    static Unit[] units;
    static int bonusLevel;

    /**
     * The image is loaded on first use. The anchor is converted to a top-left position by hand,
     * and the image is then drawn with anchor 0.
     */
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
            // A failed load or draw clears the image so the next call tries to load it again.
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
        // Music is paused on the first nonzero tick, while the timer still holds its full value.
        if (delta != 0 && timeLeft == timeLimit) {
            stopMusicFor(musicChannel);
        }
        timeLeft -= delta;
        // When the time runs out, this switches to screen 12 on every call until timeLeft is
        // reset.
        if (timeLeft < 0) {
            setScreen(12);
        }
    }

    private static void refreshScreen() {
        MainScreen.instance.refresh();
    }

    private static void selectLevel(int level) {
        // -1 never equals a level, so the next title screen always records the new level as
        // loaded.
        loadedLevel = -1;
        currentLevel = level;
        reset();
    }

    private static void reset() {
        redrawState = -1;
        menuRedraw = -1;
        levelChanged = true;
        setScreen(4);
    }

    // Each record: type byte, id, x and y as little-endian shorts, then an argument count and the arguments.
    private static void parseLevelScript() {
        int pos = 0;
        // A record may carry at most 20 arguments. A larger count runs past args.
        int[] args = new int[20];
        while (pos < levelScript.length) {
            int type = levelScript[pos++] & 0xff;
            short id = (short) ((levelScript[pos++] & 0xff) + ((levelScript[pos++] & 0xff) << 8));
            short x = (short) ((levelScript[pos++] & 0xff) + ((levelScript[pos++] & 0xff) << 8));
            short y = (short) ((levelScript[pos++] & 0xff) + ((levelScript[pos++] & 0xff) << 8));
            int count = levelScript[pos++] & 0xff;
            int n;
            for (n = 0; n < count; n++) {
                // The short cast sign-extends, so 0xffff reads as -1.
                args[n] = (short) ((levelScript[pos++] & 0xff) + ((levelScript[pos++] & 0xff) << 8));
            }
            // Arguments beyond the count are zeroed, so cases can read fixed positions such as
            // args[4] without leftovers from the previous record.
            while (n < 20) {
                args[n++] = 0;
            }
            switch (type) {
                case 1:
                    {
                        hero.reset();
                        hero.id = id;
                        // Record coordinates are shifted left by 8 (times 256) before the camera
                        // is centered.
                        centerCamera(x << 8, y << 8);
                        addMovingUnit(hero, 7);
                        continue;
                    }
                case 2:
                    {
                        Unit unit = new Unit(type, args, 6, x, y, id);
                        units[unitCount++] = unit;
                        int slot;
                        activateUnit(slot = addMovingUnit(unit, 2));
                        continue;
                    }
                case 3:
                    addSprite(id, args[0], 6 + args[1], args[2], x, y);
                    continue;
                case 4:
                    // Sprite slot 45 is redirected to 46 (6 + 40). setupLevel flags slot 46 for
                    // the same record, so the two must stay in step.
                    if (6 + args[1] == 45) {
                        args[1] = 40;
                    }
                    addButton(x, y, id, args);
                    continue;
                case 5:
                    {
                        Unit unit = new Unit(type, args, Unit.unitTypes[args[4]][10], x, y, id);
                        units[unitCount++] = unit;
                        int slot;
                        activateUnit(slot = addMovingUnit(unit, 6));
                        continue;
                    }
                case 6:
                    {
                        Unit unit = new Unit(type, args, 7, x, y, id);
                        units[unitCount++] = unit;
                        int slot;
                        activateUnit(slot = addMovingUnit(unit, 6));
                        continue;
                    }
                case 7:
                    units[unitCount++] = new Unit(type, args, -1, x, y, id);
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
                        addBuilding(new Unit(type, args, -1, x, y, id));
                        continue;
                    }
                case 12:
                    Unit.markRegion(id, x, y, x + args[0], y + args[1]);
                    continue;
                case 16:
                    Unit.setRegion(id, args[0], args[1], args[2], args[3]);
                    continue;
                case 18:
                    addMarker(type, id, x, y, args[0], args[1], args[2], args[3], args[4]);
                    continue;
                case 19:
                    {
                        Unit unit;
                        // This record is registered as moving before it is stored in units. The
                        // other unit records store it first.
                        addMovingUnit(unit = new Unit(type, args, 6 + args[0], x, y, id), 6);
                        units[unitCount++] = unit;
                        continue;
                    }
                case 20:
                    {
                        Unit unit;
                        addToUnitList(unit = new Unit(type, new int[]{args[0]}, Unit.lookupTable(args[0], 0), x, y, id));
                        addMovingUnit(unit, 6);
                        unit.setup(args[2], args[2] == 0 ? 1 : 0, args[3]);
                        if (args[2] == 1 && Unit.hasFlag(args[0])) {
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
                        unitCounters[6]++;
                        continue;
                    }
                default:
                    continue;
            }
        }
        // These run only after every record is in units, buildings and the slot lists.
        updateUnitSlots();
        buildCellGrid();
        sortUnits();
        initCamera();
        // setupLevel also reads levelScript, so it must run before this clears the script. The
        // script can be parsed only once per load.
        levelScript = null;
    }

    private static void loadLevel(int stage, int level) {
        stageIndex = stage;
        // Each stage holds 14 index/body entry pairs. Pair 0 is the shared background, and pair
        // level + 1 is the scene, so levels range over 0..12. For example, stage 1 and level 3
        // give base 28, background entries 28 and 29, and scene entries 36 and 37.
        int base = stage * 14 * 2;
        clearArrays(backgroundData);
        clearArrays(sceneData);
        GameCanvas.openPack("/SETT/10");
        byte[] backgroundIndex = GameCanvas.readEntry(base);
        byte[] backgroundBody = GameCanvas.readEntry(base + 1);
        byte[] sceneIndex = GameCanvas.readEntry(base + (level + 1) * 2);
        byte[] sceneBody = GameCanvas.readEntry(base + (level + 1) * 2 + 1);
        GameCanvas.closePack();
        backgroundData = splitByOffsets(backgroundIndex, backgroundBody);
        sceneData = splitByOffsets(sceneIndex, sceneBody);
        // Level 12 is the map loaded by updateMenu.
        if (level == 12) {
            prepareMenuMap();
        }
    }

    private static void clearFlags() {
        for (int i = 0; i < 68; i++) {
            slotFlags[i] = 0;
        }
    }

    // Bit 0 marks the slot as needed, bits 1..14 select its parts, bit 15 keeps its raw data.
    private static void setFlagAll(int slot) {
        // 0x7fff sets bits 0..14 but not bit 15, so the raw data of these slots is freed once the
        // parts are built.
        slotFlags[slot] |= 0x7fff;
    }

    private static void setFlag(int slot, int part) {
        // The part must be 0..13 to stay within the part bits. Part 14 would set bit 15 and keep
        // the raw data. For example, part 2 sets 1 | 8 = 0x9.
        slotFlags[slot] |= 1 | 1 << part + 1;
    }

    private static boolean isPending(int slot) {
        if ((slotFlags[slot] & 1) != 0 && sprites[slot] == null) {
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

    /**
     * Splits count pack entries over totalSteps calls; an entry's index inside the pack is its
     * offset from start. With count 7 and totalSteps 2, step 0 covers entries 0..2 and step 1
     * covers entries 3..6. The pack is opened only on step 0, and only if some slot in the range
     * is pending. Every step but the last decrements loadStep so that the same load case runs
     * again.
     */
    private static void loadChunk(String path, int count, int start, int step, int totalSteps) {
        int from = step * count / totalSteps;
        int to = (step + 1) * count / totalSteps;
        if (step == 0 && hasPending(count, start)) {
            GameCanvas.openPack(path);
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
        GameCanvas.closePack();
    }

    private static void loadSlot(int slot, int entry) {
        sprites[slot] = new SpriteSheet();
        sprites[slot].load(GameCanvas.readEntry(entry), 0);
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
            if (slot == excludedSlots[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Locked slots survive unloadUnused, and all other slots are dropped.
     */
    private static boolean isLocked(int slot) {
        for (int i = 0; i < lockedSlots.length; i++) {
            if (slot == lockedSlots[i]) {
                return true;
            }
        }
        return false;
    }

    private static void drawSlot(int slot) {
        if (sprites[slot] != null && sprites[slot].data != null) {
            // Excluded slots return before any part is built or any data is freed.
            if (!isNotExcluded(slot)) {
                return;
            }
            if (slotFlags[slot] == 0) {
                return;
            }
            for (int part = 0; part < sprites[slot].partCount; part++) {
                // Part n is bit n + 1, which matches setFlag.
                if ((slotFlags[slot] & 1 << part + 1) != 0) {
                    drawPart(slot, part);
                }
            }
            // Data is released after building unless bit 15 was set. Later calls then stop at the
            // data != null check.
            if ((slotFlags[slot] & 0x8000) == 0) {
                sprites[slot].freeData();
            }
        }
    }

    private static void drawPart(int slot, int part) {
        // Slot 60 only ever builds its first part, whatever flags are set.
        if (slot != 60 || part == 0) {
            sprites[slot].buildPart(part, 0, -1, -1);
        }
    }

    /**
     * Slots 0..66 are spread over totalSteps calls, and from..to is inclusive. With 30 steps, step
     * 0 draws slots 0..2 and step 1 draws slots 2..4. The repeated boundary slot is skipped on its
     * second visit if its data was freed. Each unfinished step decrements loadStep to run again.
     */
    private static void drawSlots(int step, int totalSteps) {
        int from = step * 67 / totalSteps;
        int to = (step + 1) * 67 / totalSteps;
        while (from < 67 && from <= to) {
            drawSlot(from++);
        }
        if (to < 67) {
            loadStep--;
            return;
        }
        System.gc();
    }

    private static void drawProgressBar(int y, int total) {
        int progress;
        // A negative loadProgress hides the bar entirely.
        if ((progress = loadProgress) < 0) {
            return;
        }
        y -= 8;
        GameCanvas.screenGraphics.setColor(-11197683);
        GameCanvas.screenGraphics.fillRect(53, y + 1, 133, 14);
        GameCanvas.screenGraphics.setColor(-13756925);
        GameCanvas.screenGraphics.drawRect(52, y, 134, 15);
        int width;
        // The bar is 132 pixels wide at most. For example, a progress of 36 out of 72 gives 66
        // pixels, and anything past the total is clamped.
        if ((width = 132 * progress / total) > 132) {
            width = 132;
        }
        // The 14-pixel interior is filled as a 6-row top band and an 8-row bottom band.
        fillGradient(-363966, -568036, 53, y + 1, width, 6);
        fillGradient(-4649728, -1297920, 53, y + 7, width, 8);
        setSpriteState(3, 0);
        markArea(3, getRecord(10), 119, y + 8 + 1, 3);
    }

    private static void fillGradient(int fromColor, int toColor, int x, int y, int width, int height) {
        for (int row = y; row < y + height; row++) {
            // The blend factor runs from 0 up to just under 256 across the rows. A height of 0
            // draws nothing and never divides.
            GameCanvas.screenGraphics.setColor(blendColor(fromColor, toColor, (row - y) * 256 / height));
            GameCanvas.drawLine(x, row, x + width, row);
        }
    }

    private static void resetLevel() {
        Unit.cursor = null;
        releaseSprites();
        for (int i = 0; i < units.length; i++) {
            units[i] = null;
        }
        unitCount = 0;
        selectedCount = 0;
        clearUnitList();
        Unit.clearSelection();
        Unit.clearTargetUnit();
        regionData = null;
        Unit.unloadTypes();
        for (int i = 0; i < buildingCount; i++) {
            buildings[i] = null;
        }
        // Resets unitOrder to the identity order over 200 entries, so the array must hold at least
        // 200.
        for (int i = 0; i < 200; i++) {
            unitOrder[i] = i;
        }
        for (int i = 0; i < deadCount; i++) {
            deadUnits[i] = null;
        }
        clearUnitSlots();
        if (effects != null) {
            for (int i = 0; i < effectCount; i++) {
                effects[i] = null;
            }
        }
        buildingCount = 0;
        deadCount = 0;
        projectileCount = 0;
        effectCount = 0;
        if (resourceCounts != null) {
            for (int i = 0; i < 3; i++) {
                resourceCounts[i] = 0;
            }
        }
        releasePath();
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
                GameCanvas.openPack("/SETT/9");
                loadResources(63);
                // Every levelTiles entry is 59, so this argument is 0 for every level.
                applyTransitions(levelTiles[currentLevel] - 59);
                GameCanvas.closePack();
                break;
            case 3:
                setupLevel();
                setupHud();
                break;
            case 4:
                unloadUnused();
                unloadAll();
                System.gc();
                loadLevel(stageIndex, currentLevel);
                break;
            case 5:
                ensureBackBuffer(288, 304, 0);
                break;
            case 6:
                // The sub-step index is loadProgress - loadStep. loadProgress rises on every call,
                // and each repeat decrements loadStep, so the difference grows by one per repeat
                // of a case. This case finishes in one call, and case 7 starts at 0 and repeats
                // once. That is why case 8 subtracts 1, case 10 subtracts 1 + 3 and case 11
                // subtracts a further 29.
                loadChunk("/SETT/7", 2, 58, loadProgress - loadStep, 1);
                break;
            case 7:
                loadChunk("/SETT/8", 7, 60, loadProgress - loadStep, 2);
                break;
            case 8:
                // Each of the first three packs decrements loadStep so that case 8 runs again for
                // the next pack. The fourth pack does not, so case 8 takes four calls and adds 3
                // to the offset used by later cases.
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
                // With 30 steps, drawSlots repeats 29 times: step 29 gives to = 30 * 67 / 30 = 67,
                // which ends the loop. Case 11 subtracts those 29 repeats.
                drawSlots(loadProgress - loadStep - 1 - 3, 30);
                break;
            case 11:
                loadStage(loadProgress - loadStep - 1 - 3 - 29);
                break;
            case 12:
                initGame();
                System.gc();
                redrawState = -1;
                blinkTime = GameCanvas.currentTime();
                blinkVisible = true;
                break;
            case 13:
                // Until key 5 is pressed, this case repeats each call by decrementing loadStep.
                if (GameCanvas.isKeyPressed(5)) {
                    resetInput();
                    setScreen(8);
                    setState(0);
                    snapCameraToFollow();
                    if (currentLevel != loadedLevel) {
                        loadedLevel = currentLevel;
                    }
                    playSound(1, getLeftSoftKey(), getRightSoftKey());
                    break;
                }
                loadStep--;
                // The prompt toggles every 700 ms. Case 12 sets blinkTime, so the first toggle
                // comes 700 ms after loading ends.
                if (GameCanvas.currentTime() - blinkTime > 700L) {
                    blinkVisible = !blinkVisible;
                    blinkTime = GameCanvas.currentTime();
                }
                break;
            default:
                break;
        }
        loadProgress++;
    }

    private static void drawTitle2() {
        // The full-screen picture is drawn once. Setting redrawState to -1 forces it to be drawn
        // again.
        if (redrawState != 0) {
            GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
            clearArea(0, 0, 240, 320);
            // The picture record follows currentLevel modulo 11. For example, level 3 uses record
            // 85, and level 11 wraps back to 82.
            int picture = 82 + currentLevel % 11;
            setSpriteState(4, 0);
            drawSpriteClipped(4, getRecord(picture), 120, 155, 3, 190, -1);
            redrawState = 0;
        }
        if (loadStep < 12) {
            drawProgressBar(265, 72);
            return;
        }
        setText(3, getRecord(9), 3, -1);
        int width = getTextWidth() + 1;
        // The box behind the prompt is refilled every frame, so a hidden blink leaves no old text.
        fillBox(120 - (width >> 1), 257, width, 16);
        if (blinkVisible) {
            drawSprite(3, 120, 265);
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
            setFlag(Unit.defaultSprite[0], Unit.defaultSprite[1]);
        }
        setFlagAll(33);
        setFlagAll(levelSprites[currentLevel]);
        setFlagAll(levelTiles[currentLevel]);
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
                        // Slots outside 0..66 from the lookup are ignored rather than flagged.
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
        setFlagAll(Unit.kindSprites[kind][0]);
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
        // iconTable holds 3-byte records, and only the middle byte of each is marked.
        for (int i = 0; i < iconTable.length; i += 3) {
            markLoaded(iconTable[i + 1]);
        }
        markLoaded(11);
        markLoaded(12);
        markLoaded(13);
        markLoaded(getLeftSoftKey());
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

    private static void updateMenu() throws Exception {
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
                loadLevel(stageIndex, 12);
                break;
            case 4:
                ensureBackBuffer(240, 320, 0);
                break;
            case 5:
                loadChunk("/SETT/8", 7, 60, loadProgress - loadStep, 2);
                break;
            case 6:
                // The offsets are the same as in loadGameStep. Case 5 repeats once, case 6 three
                // times, and drawSlots over 15 steps repeats 14 times, hence the 1, 3 and 14.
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
                    // A pending result screen takes priority, and the flag is cleared once it is
                    // shown.
                    setMenu(3, 1);
                    setScreen(5);
                    showResult = false;
                } else {
                    closeMenu();
                    if (!keepState) {
                        if (pendingMenu) {
                            enterMenu2(8);
                        } else {
                            closeMenu();
                        }
                    }
                }
                playResultSound();
                menuRedraw = -1;
                redrawState = -1;
                keepState = false;
                System.gc();
                break;
            default:
                break;
        }
        loadProgress++;
    }

    private static void drawMenu() {
        if (redrawState != 0) {
            GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
            fillBox(0, 0, 240, 320);
            redrawState = 0;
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
}
