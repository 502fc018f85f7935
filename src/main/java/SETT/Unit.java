package SETT;

import javax.microedition.lcdui.Graphics;

/**
 * One entity type for every map object: buildings, walkers, triggers, markers, the cursor and
 * pooled effects. `kind` selects the behaviour, and the layout of `stats` depends on `kind`.
 * Positions `x` and `y` are fixed point with 8 fractional bits, so pixel = x >> 8.
 */
final class Unit {
    /**
     * Behaviour selector used by `tick`, `render` and `resolveLinks`. It changes at run time: 5
     * becomes 2 in `updateDemolition`, 20 becomes 29 in `changeState(1)`, and a pool slot is 32 while
     * playing and 0 when free.
     */
    int kind;
    /**
     * Bit set. Bits 1 and 2 mirror the frame offsets, 0x1000/0x2000/0x4000 drive triggers, 0x20000
     * moves the position with the frame offset, 0x40000 and 0x800000 mark hidden or parked
     * objects, 0x80000 pauses `tick`, 0x200000 marks `bounds` as stale, and 0x400000 is set and
     * cleared by commands 50 and 49.
     */
    int flags;
    /**
     * Per-kind scratch array. Its length is set in the constructor per kind, from 1 to 46 slots,
     * and each method below reads its own slot meanings from it.
     */
    int[] stats;
    int spriteId;
    int index;
    int x;
    int y;
    /**
     * Current frame offset in fixed point. When flag 0x20000 is set it has already been added into
     * `x`/`y`, so it must be subtracted before a new offset is applied.
     */
    int offsetX;
    int offsetY;
    /**
     * Index into `spriteSets`. -1 means nothing to draw, and the draw and animation methods return
     * early on it.
     */
    int mapId;
    int frame;
    /**
     * Step inside the current frame's animation. When `frameTimer` is negative it is reused as a
     * module index (see `drawAt`).
     */
    int frameStep;
    /**
     * Ticks spent on the current step. A negative value switches `drawAt` and `getBounds` to
     * animation or module drawing.
     */
    int frameTimer;
    int[] bounds;
    /**
     * Ticks to wait before this unit ticks or renders at all. It is stored as a byte, so values
     * outside -128..127 wrap.
     */
    int delay;
    int target;
    static SpriteSheet[] spriteSets;
    static Unit camera;
    static int selectedCount;
    /**
     * Sprite request records, 6 shorts each. Element 0 is the key searched by `findSlot`, and
     * elements 1-4 are the arguments passed to `handleAction`. 768 shorts hold 128 records.
     */
    static short[] actionRecords;
    /**
     * Flat table with 9 columns per type, read by `lookupTable(type, column)`.
     */
    static short[] costTable;
    static Unit barracksUnit;
    static int breachPenalty;
    static int enemiesBeaten;
    /**
     * Per type row of shorts. 100 is the "none" marker in the ancestor, slot and output columns.
     * Column 22 non-zero marks a military type.
     */
    static short[][] unitTypes;
    static short[][] maxStacks;
    static short[][] frameTable;
    /**
     * Live count per type, 23 types. `hasEnoughSpawned`, `isReady` and the build and complete
     * paths read and update it.
     */
    static byte[] builtCounts;
    static byte[] prerequisiteListed;
    static int pendingA;
    static int pendingB;
    static Unit player;
    static Unit cursor;
    static short[] tileTable;
    static int militaryCount;
    static Unit targetUnit;
    static short[] spawnTable;
    static int selectedUnitId;
    static int pulse;
    static int pulseDir;
    static int pulseTimer;
    static boolean dirty;
    static boolean pendingClear;
    /**
     * Eight direction unit vectors indexed 0-7 counter-clockwise from +x. `moveDir` scales them to
     * one tile step: dirX by 8192 (32 px) and dirY by 4096 (16 px).
     */
    static final int[] dirX = {1, 1, 0, -1, -1, -1, 0, 1};
    static final int[] dirY = {0, -1, -1, -1, 0, 1, 1, 1};
    static Graphics canvas;
    static int eventCount;
    /**
     * Rectangle records, 5 shorts each: id, left, top, right, bottom in pixels. 160 shorts hold 32
     * records.
     */
    static short[] eventBuffer;
    static int stepDx;
    static int stepDy;
    int visibleMask;
    static short[] defaultMaps;
    /**
     * Fixed set of 10 reusable effect units. A slot is busy while `kind` is 32.
     */
    static Unit[] pool;
    /**
     * Explorers (kind 30) free to be sent out. Each one created adds 1, `spawnFromPoint` takes one
     * and `setState(3)` gives it back.
     */
    static int freeWorkers;

    /**
     * Empty placeholder. `mapId` -1 keeps it from drawing, and `bounds` stays null.
     */
    Unit() {
        this.mapId = -1;
    }

    /**
     * n2 and n3 are pixel coordinates and are stored shifted into fixed point. For example 10 px
     * becomes 2560. `spriteId` is truncated to a short.
     */
    Unit(int n, int n2, int n3, int n4) {
        this.x = n2 << 8;
        this.y = n3 << 8;
        this.mapId = n;
        this.bounds = new int[4];
        this.spriteId = (short) n4;
    }

    final void setDelay(int n) {
        this.delay = (byte) n;
    }

    /**
     * Builds a unit of kind n from the level data in nArray. It assigns kind-specific `stats`, and
     * for buildings it also registers markers and counters. Links to other objects are only
     * resolved later in `resolveLinks`, after every object exists.
     */
    Unit(int n, int[] nArray, int n2, int n3, int n4, int n5) {
        this(n2, n3, n4, n5);
        this.kind = n;
        // Starts with bounds stale, so the first `getBounds` call computes them.
        this.flags |= 0x200000;
        switch (this.kind) {
            case 1: {
                this.resetUnit();
                break;
            }
            case 2: {
                this.stats = new int[39];
                // Packs the first two level values into one int, low 16 bits first. For example
                // values 3 and 1 pack to 0x00010003.
                this.stats[16] = (nArray[1] & 0xFFFF) << 16 | nArray[0] & 0xFFFF;
                this.stats[0] = nArray[2];
                this.stats[17] = nArray[3];
                this.stats[1] = nArray[4];
                this.stats[18] = nArray[5];
                // `getFrameByIndex` reads `stats[1]`, so `stats[1]` has to be set first.
                this.mapId = this.getFrameByIndex(0);
                ++ScreenCanvas.rowLevel;
                // A building that is neither state 0 nor state 1 counts as active. Otherwise it is
                // parked hidden via 0x800000 until command 43 wakes it.
                if (!this.isIdle() && !this.isBuilding()) {
                    ScreenCanvas.incrementNeutralLevel();
                } else {
                    this.flags |= 0x800000;
                }
                // Side 0 or 1 picks between two adjacent frames.
                this.setFrame(this.getFrameByIndex(1) + this.getSide());
                // The marker icon index is the type id plus 5 for side 1.
                ScreenCanvas.addSprite(1000 + n5, 2, 56, this.getTypeId() + (this.getSide() == 0 ? 0 : 5), n3, n4);
                ScreenCanvas.handleAction(14, 1000 + n5, -1, -1);
                break;
            }
            case 4: {
                // Forcing -1 first makes the next `setFrame` always count as a change, so the
                // step, timer and offsets reset even if `nArray[0]` equals the old frame.
                this.setFrame(-1);
                this.setFrame(nArray[0]);
                this.stats = new int[1];
                this.stats[0] = nArray[1];
                break;
            }
            case 5: {
                this.stats = new int[39];
                this.stats[16] = (nArray[1] & 0xFFFF) << 16 | nArray[0] & 0xFFFF;
                this.stats[0] = nArray[2];
                this.stats[17] = nArray[3];
                this.stats[1] = nArray[4];
                // `stats[18]` starts as the type and is overwritten with 15 for military types.
                this.stats[18] = this.stats[1];
                boolean bl = isMilitary(this, false);
                if (bl) {
                    this.stats[18] = 15;
                }
                // Military buildings always use the side 0 frame.
                int n6 = bl ? 0 : this.getSide();
                this.setFrame(unitTypes[this.stats[1]][19] + n6);
                // Command 18 only stores the value into `target`.
                this.applyCommand(18, unitTypes[this.stats[1]][11], -1);
                builtCounts[this.stats[1]]++;
                this.flags |= 0x200000;
                ++ScreenCanvas.rowLevel;
                ScreenCanvas.incrementNeutralLevel();
                // Type 16 gets no map marker.
                if (this.stats[1] != 16) {
                    ScreenCanvas.addSprite(1000 + n5, 2, 56, this.getTypeId() + (this.getSide() == 0 ? 0 : 5), n3, n4);
                    break;
                }
                break;
            }
            case 6: {
                this.setFrame(0);
                ScreenCanvas.loadStats(nArray);
                player = this;
                ScreenCanvas.addSprite(1000 + n5, 2, 56, 2, n3, n4);
                break;
            }
            case 7: {
                this.stats = new int[4];
                System.arraycopy(nArray, 0, this.stats, 0, 4);
                break;
            }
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
            case 27: {
                this.stats = new int[8];
                // The first level value becomes trigger flag bits starting at 0x1000, so bit 0 of
                // the data becomes 0x1000, "visible", and so on. This replaces every flag set
                // earlier, including 0x200000.
                this.flags = nArray[0] << 12;
                System.arraycopy(nArray, 1, this.stats, 0, 7);
                break;
            }
            case 11: {
                this.stats = new int[6];
                this.setAction(0);
                // Random even value 0, 2 or 4, halved again for the frame: frames 4 to 6.
                this.stats[2] = MediaResources.random(0, 3) * 2;
                this.stats[1] = nArray[0];
                // Stores an index into `eventBuffer`, or -1 if no rectangle has this id.
                this.stats[3] = Unit.findEvent(nArray[2]);
                this.stats[5] = nArray[3];
                this.setFrame(4 + (this.stats[2] >> 1));
                this.flags |= 0x20000;
                // Aligns the position to the centre of a 32x16 pixel cell.
                this.snapToGrid();
                break;
            }
            case 18: {
                this.stats = new int[7];
                System.arraycopy(nArray, 0, this.stats, 0, 7);
                ++ScreenCanvas.screenX;
                // Kind 18 with `stats[0]` 2 starts hidden and does not fire `incrementUpgradeCount`.
                if (this.stats[0] == 2) {
                    this.flags |= 0x800000;
                    break;
                }
                ScreenCanvas.incrementUpgradeCount();
                break;
            }
            case 19: {
                this.stats = new int[8];
                this.stats[5] = nArray[2];
                this.stats[6] = nArray[5];
                this.stats[7] = nArray[6];
                this.resetTo(nArray[3]);
                // Initial countdown is the negative of `nArray[4]` times 14 ticks. For example 5
                // gives -70, and `updateSpawner` counts up toward the wave delay from there.
                this.stats[0] = -(nArray[4] * 1000 * 14 / 1000);
                if (nArray[3] >= 0) {
                    // A negative spawn row skips the delay offset, and `updateSpawner` returns early
                    // for such rows anyway.
                    this.stats[0] += this.getSpawnStat(0);
                }
                this.setFrame(nArray[1]);
                break;
            }
            case 20: {
                this.stats = new int[46];
                this.stats[0] = 0;
                this.stats[35] = nArray[0];
                break;
            }
            case 23: {
                this.stats = new int[3];
                System.arraycopy(nArray, 0, this.stats, 0, 3);
                if (this.stats[0] == 0) {
                    this.flags |= 0x800000;
                    this.flags |= 0x40000;
                }
                break;
            }
            case 29: {
                this.stats = new int[46];
                this.stats[0] = 0;
                this.stats[1] = 0;
                this.stats[35] = nArray[0];
                // Default move speed in fixed point, 512 = 2 px per tick unit.
                this.stats[4] = 512;
                break;
            }
            case 30: {
                this.stats = new int[46];
                this.stats[0] = 0;
                this.stats[1] = 0;
                this.stats[35] = nArray[0];
                this.stats[4] = 512;
                ++Unit.freeWorkers;
                break;
            }
            case 31: {
                this.setFrame(2);
                this.flags |= 0x800000;
                break;
            }
        }
    }

    /**
     * Second pass after every object is created. It replaces level ids in `stats` with live array
     * indices, because the objects referred to may be created after this one.
     */
    final void resolveLinks() {
        switch (this.kind) {
            case 2:
            case 5: {
                if ((this.flags & 0x800000) == 0) {
                    // Only a building that is not parked reveals the hidden resource markers around it,
                    // 160x80 pixels.
                    ScreenCanvas.checkMarkerHits(this.x >> 8, this.y >> 8, 160, 80);
                }
                if (Unit.isMilitary(this, true)) {
                    this.initCarry(1);
                }
                // At most one building of type 14 is remembered. The last one linked wins.
                if (this.stats[1] == 14) {
                    barracksUnit = this;
                }
                break;
            }
            case 8: {
                // After this, `stats[4]` is a building index, not an id.
                this.stats[4] = ScreenCanvas.findUnitIndex(this.stats[4]);
                break;
            }
            case 10: {
                this.stats[4] = ScreenCanvas.findUnitIndexByCode(this.stats[4]);
                this.stats[5] = Unit.findEvent(this.stats[5]);
                break;
            }
            case 13: {
                // Level time is scaled by 14 ticks per unit. For example 3 becomes 42 ticks of
                // wait in `isWaiting`.
                this.stats[4] = this.stats[4] * 14;
                break;
            }
            case 15: {
                this.stats[4] = ScreenCanvas.findUnitIndexByCode(this.stats[4]);
                this.stats[6] = Unit.findEvent(this.stats[6]);
                break;
            }
            case 18: {
                this.stats[4] = ScreenCanvas.findSpriteIndex(this.stats[4]);
                // An unresolved marker keeps index -1, and the position is then left unchanged.
                if (this.stats[4] != -1) {
                    this.x = ScreenCanvas.gridCosts[this.stats[4]] << 8;
                    this.y = ScreenCanvas.flagShorts[this.stats[4]] << 8;
                    if ((this.flags & 0x800000) == 0) {
                        // Bit 1 of `hudBytes` is only set for markers that are not hidden.
                        ScreenCanvas.hudBytes[this.stats[4]] |= 1;
                    }
                }
                break;
            }
            case 19: {
                // A zero id means "none" and stays 0 rather than being looked up.
                if (this.stats[5] != 0) {
                    this.stats[5] = ScreenCanvas.findUnitIndex(this.stats[5]);
                }
                if (this.stats[6] != 0) {
                    this.stats[6] = ScreenCanvas.findUnitIndex(this.stats[6]);
                }
                this.stats[7] = ScreenCanvas.findUnitIndexByCode(this.stats[7]);
                break;
            }
            case 21: {
                this.stats[4] = ScreenCanvas.findScriptIndex(this.stats[4]);
                break;
            }
            case 23: {
                this.stats[1] = Unit.findEvent(this.stats[1]);
                break;
            }
            case 24: {
                this.stats[4] = ScreenCanvas.findMarkerIndexByCode(this.stats[4]);
                break;
            }
            case 25: {
                this.stats[4] = ScreenCanvas.findUnitIndexByCode(this.stats[4]);
                break;
            }
            case 27: {
                this.stats[4] = ScreenCanvas.findUnitIndexByCode(this.stats[4]);
                break;
            }
        }
    }

    /**
     * Per-tick update. Order matters: a pending delay consumes the tick before the hidden
     * (0x800000) or paused (0x80000) checks, so a delayed unit counts down even while hidden.
     */
    final void tick() {
        if (this.delay > 0) {
            this.delay--;
            return;
        }
        if ((this.flags & 0x800000) != 0) {
            return;
        }
        if ((this.flags & 0x80000) != 0) {
            return;
        }
        switch (this.kind) {
            case 2: {
                this.stepPath();
                break;
            }
            case 4: {
                this.stepPath();
                break;
            }
            case 5: {
                this.updateBuilding();
                break;
            }
            case 6: {
                this.stepPath();
                break;
            }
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
            case 27: {
                this.updateHiddenKind();
                break;
            }
            case 19: {
                this.updateSpawner();
                break;
            }
            case 20: {
                this.updateAi();
                break;
            }
            case 23: {
                this.updateClickTrigger();
                break;
            }
            case 29: {
                this.updateHauler();
                break;
            }
            case 30: {
                this.updateCarrier();
                break;
            }
        }
    }

    /**
     * `stats[0]` is the action or state code for every kind that uses it.
     */
    final void setAction(int n) {
        this.stats[0] = n;
    }

    static void initBuffers() {
        selectedCount = 0;
        actionRecords = new short[768];
    }

    static void clearBuffers() {
        selectedCount = 0;
        actionRecords = null;
    }

    /**
     * Appends a sprite request record. There is no capacity check: the 129th record overruns the
     * 768-short buffer.
     */
    static void addActionRecord(int n, int n2, int n3, int n4, int n5) {
        int n6 = selectedCount * 6;
        Unit.actionRecords[n6 + 0] = (short) n;
        Unit.actionRecords[n6 + 1] = (short) n2;
        Unit.actionRecords[n6 + 2] = (short) n3;
        Unit.actionRecords[n6 + 3] = (short) n4;
        Unit.actionRecords[n6 + 4] = (short) n5;
        ++selectedCount;
    }

    /**
     * Negative indices (not found from `findSlot`) are ignored, so callers can chain
     * `drawSprite(findSlot(id))` directly.
     */
    static void drawSprite(int n) {
        if (n < 0) {
            return;
        }
        int n2 = n * 6;
        ScreenCanvas.handleAction(Unit.actionRecords[n2 + 1], Unit.actionRecords[n2 + 2], Unit.actionRecords[n2 + 3], Unit.actionRecords[n2 + 4]);
    }

    static final int findSlot(int n) {
        return Unit.indexOf(actionRecords, selectedCount, 6, 0, n);
    }

    /**
     * Linear search over records of n2 shorts each, comparing field n3 with n4. It returns the
     * record number, not the short offset, or -1. For example, record 2 of stride 6 is found at
     * offset 12.
     */
    private static int indexOf(short[] sArray, int n, int n2, int n3, int n4) {
        int n5 = 0;
        for (int i = 0; i < n; ++i) {
            if (sArray[n5 + n3] == n4) {
                return i;
            }
            n5 += n2;
        }
        return -1;
    }

    /**
     * Kind 4 draws using `stats[0]` as the frame selector in its sprite set.
     */
    private void drawSelection() {
        if (this.mapId == -1) {
            return;
        }
        spriteSets[this.mapId].setStyle(this.stats[0]);
        this.drawOnScreen();
    }

    /**
     * Converts the fixed-point position to screen pixels by adding the camera offset. Subtracting
     * `offsetX`/`offsetY` draws at the anchor rather than at the offset-shifted position.
     */
    private void drawOnScreen() {
        if (this.mapId == -1) {
            return;
        }
        this.drawAt((this.x - this.offsetX + camera.x >> 8) + 0, (this.y - this.offsetY + camera.y >> 8) + 0);
    }

    /**
     * Only a real change resets the animation. Setting the same frame again keeps playback
     * running.
     */
    final void setFrame(int n) {
        if (n != this.frame) {
            // Frame is kept within short range.
            this.frame = (short) n;
            this.frameStep = 0;
            this.frameTimer = 0;
            // Offsets are zeroed without undoing them from `x`/`y`. With flag 0x20000,
            // `applyFrameOffset` then subtracts 0, so the old offset stays baked into the
            // position.
            this.offsetX = 0;
            this.offsetY = 0;
            this.flags |= 0x200000;
            if ((this.flags & 0x20000) != 0) {
                this.applyFrameOffset();
            }
        }
    }

    /**
     * Keeps the position following the per-step offsets of the animation. The old offset is
     * removed and the new one added, so the anchor does not drift. Bits 1 and 2 mirror the offset
     * horizontally and vertically.
     */
    private void applyFrameOffset() {
        this.x -= this.offsetX;
        this.y -= this.offsetY;
        int n = Unit.spriteSets[this.mapId].animStart[this.frame] + this.frameStep;
        this.offsetX = Unit.spriteSets[this.mapId].offsetXs[n] << 8;
        if ((this.flags & 1) != 0) {
            this.offsetX = -this.offsetX;
        }
        this.offsetY = Unit.spriteSets[this.mapId].offsetYs[n] << 8;
        if ((this.flags & 2) != 0) {
            this.offsetY = -this.offsetY;
        }
        this.x += this.offsetX;
        this.y += this.offsetY;
    }

    /**
     * True on the last tick of the last step. A step with duration 0 counts as last immediately.
     */
    private boolean isFrameLast() {
        if (this.frameStep != Unit.spriteSets[this.mapId].frameCount(this.frame) - 1) {
            return false;
        }
        int n;
        if ((n = Unit.spriteSets[this.mapId].frameDuration(this.frame, this.frameStep)) != 0 && this.frameTimer != n - 1) {
            return false;
        }
        return true;
    }

    /**
     * Three drawing modes selected by sign: `frameTimer` >= 0 draws one animation step, a negative
     * timer with frame >= 0 lets the sprite play the animation itself, and otherwise `frameStep`
     * is drawn as a single module. Bit 0x10000 is always masked off before drawing.
     */
    private void drawAt(int n, int n2) {
        if (this.frameTimer >= 0) {
            Unit.spriteSets[this.mapId].drawFrame(this.frame, this.frameStep, n, n2, this.flags & ~0x10000);
            return;
        }
        if (this.frame >= 0) {
            Unit.spriteSets[this.mapId].drawAnimation(this.frame, n, n2, this.flags & ~0x10000);
            return;
        }
        if (this.frameStep >= 0) {
            Unit.spriteSets[this.mapId].drawFrame(this.frameStep, n, n2, this.flags & ~0x10000);
        }
    }

    /**
     * Advances the animation by one tick despite its name. Steps with duration 0 hold forever.
     * After the last step it wraps to step 0 and clears the offsets.
     */
    final void stepPath() {
        if (this.mapId == -1) {
            return;
        }
        if (this.frameTimer < 0) {
            return;
        }
        int n = Unit.spriteSets[this.mapId].frameDuration(this.frame, this.frameStep);
        if (n == 0) {
            return;
        }
        ++this.frameTimer;
        // Example: with duration 3, the timer goes 1, 2, 3 and the step changes on the third call.
        if (n > this.frameTimer) {
            return;
        }
        this.frameTimer = 0;
        ++this.frameStep;
        this.flags |= 0x200000;
        if (this.frameStep >= Unit.spriteSets[this.mapId].frameCount(this.frame)) {
            this.frameStep = 0;
            this.offsetX = 0;
            this.offsetY = 0;
        }
        if ((this.flags & 0x20000) != 0) {
            this.applyFrameOffset();
        }
    }

    /**
     * Syncs the animation to progress n out of n2. With bl it only lets the animation play while
     * it is behind that point. Without it, it jumps straight to step count*n/n2. For example 70 of
     * 140 over 6 steps gives step 3.
     */
    private void advance(int n, int n2, boolean bl) {
        if (this.mapId == -1) {
            return;
        }
        int n3 = Unit.spriteSets[this.mapId].frameCount(this.frame);
        if (bl) {
            // Cross-multiplied comparison: step/(count-1) < n/n2, with no division.
            if (this.frameStep * n2 < (n3 - 1) * n) {
                this.stepPath();
            }
        } else {
            this.frameStep = n3 * n / n2;
            this.flags |= 0x200000;
        }
    }

    static void resetSelection() {
        Unit.barracksUnit = null;
        Unit.breachPenalty = 0;
        Unit.enemiesBeaten = 0;
    }

    static void clearSelection() {
        Unit.barracksUnit = null;
    }

    /**
     * Starts a kind-20 unit with full health (`stats[39]` = max), no hit flash, shield `stats[38]`
     * and base speed `stats[4]`. `stats[36]` and `stats[37]` hold the caller's two values. n3 -1
     * keeps the current state.
     */
    final void assignTarget(int n, int n2, int n3) {
        this.stats[36] = n;
        this.stats[37] = n2;
        this.stats[39] = this.getStat(3);
        this.stats[40] = 0;
        this.stats[38] = this.getStat(6);
        this.stats[4] = this.getStat(5);
        if (n3 != -1) {
            this.changeState(n3);
        }
    }

    /**
     * Kind-20 AI. State 5 units whose home building gets 0x80000 turn to state 8. Movement takes
     * priority: the action handlers only run on ticks with no movement.
     */
    private void updateAi() {
        if (this.stats[0] == 0) {
            return;
        }
        if (this.stats[2] == 5 && (ScreenCanvas.actors[this.stats[5]].flags & 0x80000) != 0) {
            this.changeState(8);
        }
        if (!this.stepVelocity()) {
            switch (this.stats[0]) {
                case 4: {
                    this.updateGather();
                    break;
                }
                case 5: {
                    // `stats[41]` is a tick accumulator for the current action, reset on every
                    // `changeState`.
                    this.stats[41] += Unit.tickDelta();
                    if (!this.isFrameLast()) break;
                    this.stats[41] = 0;
                    this.setAction(6);
                    this.setFrame(this.computeFrame());
                    break;
                }
                case 6: {
                    this.stats[41] += Unit.tickDelta();
                    // Non-special units linger 140 ticks in action 6 before state 1. Special ones
                    // wait here until something else changes their state.
                    if (Unit.isSpecial(this.stats[35]) || this.stats[41] < 140) break;
                    this.changeState(1);
                    break;
                }
            }
        }
        this.stepPath();
    }

    /**
     * Arrival handler for kind-20 units, keyed on `stats[2]`. With bl false it only reports
     * whether the state is one that handles arrival. Actions run only when bl is true, on reaching
     * the route end.
     */
    private boolean handleArrival(boolean bl) {
        if (this.stats[2] == 5) {
            if (bl) {
                if (Unit.isTypeA(this.stats[35]) || Unit.isDisabled()) {
                    Unit u = ScreenCanvas.actors[this.stats[6]];
                    u.applyCommand(49, -1, -1);
                    // Resets the paired building's action to 0 after clearing its 0x400000 flag.
                    u.stats[0] = 0;
                } else if (Unit.isBuilder(this.stats[35])) {
                    Unit u = ScreenCanvas.actors[this.stats[6]];
                    u.applyCommand(19, -1, -1);
                    // Starts construction on the target and plays effect 6 at its position.
                    u.applyCommand(51, 0, 0);
                } else if (Unit.isTypeB(this.stats[35])) {
                    // Type-B units restore their full health and shield on arrival instead of
                    // paying out.
                    this.stats[39] = this.getStat(3);
                    this.stats[40] = 0;
                    this.stats[38] = this.getStat(6);
                    this.stats[4] = this.getStat(5);
                } else {
                    // Other units convert their breach penalty (column 8) into `breachPenalty`, which
                    // `hasGoldFor` triggers compare against.
                    breachPenalty += this.getStat(8);
                }
                this.changeState(6);
            }
            return true;
        }
        if (this.stats[2] == 11) {
            if (bl) {
                ScreenCanvas.actors[this.stats[42]].applyCommand(49, -1, -1);
                this.changeState(1);
            }
            return true;
        }
        if (this.stats[2] == 8) {
            if (bl) {
                this.changeState(1);
            }
            return true;
        }
        if (this.stats[2] == 4) {
            if (bl) {
                Unit u;
                // Delivering one unit of resource 13: the player gets it in stock, the remembered
                // type-14 building gets a count, and any other building gets a slot filled and one
                // pending unit removed.
                if ((u = ScreenCanvas.actors[this.stats[6]]) == Unit.player) {
                    ++ScreenCanvas.stats[13];
                } else if (u == barracksUnit) {
                    u.addCount(1);
                } else {
                    u.addSlot(0, 1);
                    u.stats[12]--;
                }
                this.changeState(1);
            }
            return true;
        }
        return false;
    }

    /**
     * Switches a kind-20 unit to state n and resets its action timer. It returns false for
     * unhandled states, and in that case `stats[2]` and the timer have still been overwritten.
     */
    private boolean changeState(int n) {
        int n2 = this.stats[2];
        this.stats[2] = n;
        this.stats[41] = 0;
        switch (n) {
            case 0: {
                this.setAction(7);
                this.setFrame(this.computeFrame());
                break;
            }
            case 1: {
                // State 1 ends the unit. Special types stay as parked kind 20. Others are recycled
                // in place as idle kind-29 walkers with base speed 512 and the default sprite set.
                this.mapId = this.getStat(0);
                this.setFrame(this.computeFrame());
                if (Unit.isSpecial(this.stats[35])) {
                    this.flags |= 0x800000;
                    break;
                }
                this.kind = 29;
                this.setAction(0);
                this.stats[1] = 0;
                this.stats[35] = 0;
                this.stats[4] = 512;
                this.mapId = defaultMaps[0];
                this.setFrame(0);
                break;
            }
            case 2: {
                this.stats[0] = 5;
                this.stats[39] = 0;
                this.setFrame(this.computeFrame());
                // Dying during state 10 keeps state 10, so `drawBar` and `updateCommand` keep
                // treating it as that state. Only other deaths count toward `enemiesBeaten` and
                // show the notice.
                if (n2 == 10) {
                    this.stats[2] = 10;
                    break;
                }
                if (this.stats[36] == 1) {
                    ++enemiesBeaten;
                }
                ScreenCanvas.playSound(0, 25, 3);
                break;
            }
            case 3: {
                // Negative damage heals to full: `takeDamage` caps healing at the missing
                // health.
                this.takeDamage(-this.getStat(3), this);
                this.stats[40] = 0;
                this.setAction(7);
                this.setFrame(this.computeFrame());
                break;
            }
            case 4: {
                this.moveToward(this.stats[5], this.stats[6], false);
                break;
            }
            case 5: {
                this.moveToward(this.stats[5], this.stats[6], false);
                break;
            }
            case 6: {
                this.setAction(4);
                this.setFrame(this.computeFrame());
                break;
            }
            case 8: {
                this.setAction(1);
                // Route back from building `stats[6]` to `stats[5]`, starting at the index where
                // `stats[9]` sits on that route.
                this.setRouteFromTile(this.stats[6], this.stats[5], ScreenCanvas.indexOfStep(this.stats[6], this.stats[5], this.stats[9]), false);
                break;
            }
            case 10: {
                this.setAction(7);
                this.setFrame(this.computeFrame());
                break;
            }
            case 11: {
                // Read before command 50 is applied, so it uses the paired building's count from
                // before the command.
                int n3 = this.getPairedAmount();
                ScreenCanvas.actors[this.stats[6]].applyCommand(50, -1, -1);
                this.stats[4] = this.getStat(5);
                this.moveToward(this.stats[6], n3, false);
                break;
            }
            default: {
                return false;
            }
        }
        return true;
    }

    /**
     * Kind-20 work timer. Type A (and disabled) waits 140 ticks, only once the paired building's
     * `stats[3]` reaches 3. Type B has no wait, and others wait 28 ticks. After that it leaves
     * with state 11 or ends with state 1.
     */
    private void updateGather() {
        this.stats[41] += Unit.tickDelta();
        int n = 28;
        if (Unit.isTypeA(this.stats[35]) || Unit.isDisabled()) {
            n = 140;
            if (ScreenCanvas.actors[this.stats[6]].stats[3] >= 3) {
                this.stats[41] = 140;
            } else {
                this.stats[41] = 0;
            }
        } else if (Unit.isTypeB(this.stats[35])) {
            n = 0;
        }
        if (this.stats[41] < n) {
            return;
        }
        int n2 = this.getPairedAmount();
        int n3 = 1;
        if (n2 != 0) {
            if (Unit.isTypeA(this.stats[35]) || Unit.isTypeB(this.stats[35]) || Unit.isDisabled()) {
                n3 = 11;
            } else if (Unit.isSpecial(this.stats[35])) {
                ScreenCanvas.actors[this.stats[42]].applyCommand(49, -1, -1);
            }
        } else if (Unit.isSpecial(this.stats[35])) {
            ScreenCanvas.actors[this.stats[42]].applyCommand(49, -1, -1);
        }
        this.changeState(n3);
    }

    /**
     * Area damage. It hits every kind-20 unit that accepts unit's attack class within an ellipse
     * of n2 tiles: n2*32 px wide and n2*16 px tall, in fixed point.
     */
    private void damageNearby(int n, Unit unit, int n2) {
        for (int i = 0; i < ScreenCanvas.hudPosition; ++i) {
            Unit u;
            if ((u = ScreenCanvas.itemSlots[i]).kind == 20 && u.canBeHitBy(unit) && ScreenCanvas.isWithinBox(this.x, this.y, u.x, u.y, n2 * 32 << 8, n2 * 16 << 8)) {
                u.takeDamage(n, unit);
            }
        }
    }

    /**
     * Applies damage n (or healing if negative) to a kind-20 unit. Units in action 5 or 6 ignore
     * damage but can still be healed.
     */
    private void takeDamage(int n, Unit unit) {
        if (n >= 0 && this.isBusy()) {
            return;
        }
        int n3 = n;
        if (n >= 0) {
            // Each armour point (stat 4) removes 5 %. For example armour 4 with 40 damage gives
            // 40*80/100 = 32.
            n3 = n * (100 - this.getStat(4) * 5) / 100;
            if (this.stats[38] > 0) {
                // While a shield is up, damage is cut to 1/8. An attacker whose stat 7 is non-zero
                // wears the shield down 4 times faster.
                n3 >>= 3;
                if (unit.ownStat(7) != 0) {
                    this.stats[38] -= 4;
                } else {
                    this.stats[38]--;
                }
                // When the shield breaks, speed and current velocity double. `getSpeed()` is
                // already halved at this point by `getStat(5)`, so doubling restores the
                // unshielded pace.
                if (this.stats[38] <= 0) {
                    this.setFrame(this.computeFrame());
                    this.stats[38] = 0;
                    this.stats[4] = this.getSpeed() << 1;
                    this.stats[26] = this.stats[26] << 1;
                    this.stats[27] = this.stats[27] << 1;
                }
            }
            // Damage is capped at the remaining health, so `stats[39]` never goes negative here.
            if (n3 > this.stats[39]) {
                n3 = this.stats[39];
            }
        } else {
            int n2 = this.getStat(3) - this.stats[39];
            if (-n3 > n2) {
                n3 = -n2;
            }
        }
        this.stats[39] -= n3;
        // Starts a 10-tick hit flash read by `drawBar`.
        this.stats[40] = 10;
        if (this.stats[39] <= 0) {
            this.changeState(2);
        }
    }

    private boolean isBusy() {
        if (this.stats[0] != 5 && this.stats[0] != 6) {
            return false;
        }
        return true;
    }

    /**
     * Type stat for this unit's type. Speed (column 5) is halved while the shield `stats[38]` is
     * up.
     */
    private int getStat(int n) {
        int n2 = Unit.lookupTable(this.stats[35], n);
        if (n == 5 && this.stats[38] > 0) {
            n2 >>= 1;
        }
        return n2;
    }

    /**
     * Row n, column n2 of the 9-column `costTable`. For example type 2, column 3 is entry 21.
     */
    static int lookupTable(int n, int n2) {
        return costTable[n * 9 + n2];
    }

    /**
     * Special covers types 7, 8, 11 and 12. `isDisabled` always returns false, so that test never
     * matters here.
     */
    static final boolean isSpecial(int n) {
        if (Unit.isDisabled()) {
            return true;
        }
        if (Unit.isTypeC(n)) {
            return true;
        }
        if (Unit.isTypeA(n)) {
            return true;
        }
        if (Unit.isTypeB(n)) {
            return true;
        }
        if (Unit.isTypeD(n)) {
            return true;
        }
        return false;
    }

    private static boolean isDisabled() {
        return false;
    }

    private static boolean isTypeA(int n) {
        if (n == 8) {
            return true;
        }
        return false;
    }

    private static boolean isTypeB(int n) {
        if (n == 11) {
            return true;
        }
        return false;
    }

    private static boolean isTypeC(int n) {
        if (n == 7) {
            return true;
        }
        return false;
    }

    private static boolean isTypeD(int n) {
        if (n == 12) {
            return true;
        }
        return false;
    }

    /**
     * True when this unit's stat-7 bitmask contains the attacker type's class bit (column 22 of
     * its type). It also requires this unit to be in state 5, or in state 10 with health left.
     */
    private boolean canBeHitBy(Unit unit) {
        if ((this.getStat(7) & 1 << unitTypes[unit.stats[1]][22]) == 0) {
            return false;
        }
        if (this.stats[2] != 5 && (this.stats[2] != 10 || this.stats[39] <= 0)) {
            return false;
        }
        return true;
    }

    private static boolean isBuilder(int n) {
        if (n == 10) {
            return true;
        }
        return false;
    }

    /**
     * Frame groups of 4 directions. Normal walk starts at base 0, shielded at 4, action 5 at 8 and
     * action 6 at 12, all added to the type's sprite base. Types A and B have only the base group.
     */
    private int computeFrame() {
        if (Unit.isDisabled()) {
            return this.computeDefaultFrame();
        }
        if (!Unit.isTypeA(this.stats[35]) && !Unit.isTypeB(this.stats[35])) {
            int n = 0;
            if (this.stats[38] > 0) {
                n = 4;
            }
            switch (this.stats[0]) {
                case 5: {
                    n = 8;
                    break;
                }
                case 6: {
                    n = 12;
                    break;
                }
            }
            return Unit.frameFor(n + this.getStat(2), this.stats[3]);
        }
        return Unit.frameFor(this.getStat(2), this.stats[3]);
    }

    private int computeDefaultFrame() {
        return Unit.frameFor(0 + this.getStat(2), this.stats[3]);
    }

    /**
     * Render hook for kind 20 (called from `render`). Idle units draw nothing. Non A/B units in
     * action 4 are hidden. A unit in state 10 shows only its bar.
     */
    private void updateCommand() {
        if (this.stats[0] == 0) {
            return;
        }
        if (this.stats[0] == 4 && !Unit.isTypeA(this.stats[35]) && !Unit.isDisabled() && !Unit.isTypeB(this.stats[35])) {
            return;
        }
        if (this.stats[2] != 10) {
            Unit.spriteSets[this.mapId].setStyle(this.getStat(1));
            this.drawOnScreen();
        }
        this.drawBar();
    }

    /**
     * Health bar for units with a non-zero `stats[36]`. It is hidden during action 6 and state 0,
     * and flashes grey on alternate ticks while the hit timer runs.
     */
    private void drawBar() {
        if (this.stats[36] == 0) {
            return;
        }
        if (this.stats[0] == 6 || this.stats[2] == 0) {
            return;
        }
        boolean bl = false;
        if (this.stats[40] > 0) {
            this.stats[40]--;
            bl = (this.stats[40] & 1) == 0;
        }
        // Bar fill width out of 16 px. For example 30 of 60 health gives 8 px.
        int n = this.stats[39] * 16 / this.getStat(3);
        int n2 = 65280;
        if (bl) {
            n2 = 12632256;
        } else if (this.stats[36] != 0) {
            n2 = Unit.isSpecial(this.stats[35]) ? 15311670 : 0xFF0000;
        }
        // Bar sits 8 px left of and 44 px above the unit's anchor.
        Unit.fillBar((this.x + Unit.camera.x >> 8) + 0 - 8, (this.y + Unit.camera.y >> 8) + 0 - 44, 16, 3, 2105376, 0, n2, n);
    }

    /**
     * Clickable trigger object (kind 23). Action 1 waits for key 5 with the cursor inside its
     * rectangle and the tile under it visible. It then fires the linked sprite request and moves
     * to action 2.
     */
    private void updateClickTrigger() {
        switch (this.stats[0]) {
            case 1: {
                if (MediaResources.isKeyPressed(5) && Unit.containsPoint(this.stats[1], ScreenCanvas.playerSprite.x, ScreenCanvas.playerSprite.y)) {
                    // Pixel x/32 and y/16 give the tile cell checked for visibility.
                    if (!ScreenCanvas.isCellEmpty(this.x / 32 >> 8, this.y / 16 >> 8)) break;
                    ScreenCanvas.drawingEnabled = true;
                    ScreenCanvas.statValues[5]++;
                    Unit.drawSprite(Unit.findSlot(this.stats[2]));
                    this.setAction(2);
                    ScreenCanvas.soundOn = false;
                }
                this.setFrame(1);
                break;
            }
            case 2: {
                this.setFrame(2);
                break;
            }
        }
        this.stepPath();
    }

    /**
     * True when the type has a parent type (column 8 not 100).
     */
    static final boolean isUpgrade(int n) {
        if (unitTypes[n][8] != 100) {
            return true;
        }
        return false;
    }

    /**
     * Resource types 13 and above are carried one at a time.
     */
    private static int maxStackOf(int n) {
        if (n >= 13) {
            return 1;
        }
        return maxStacks[n][0];
    }

    private static int getWorkTicks(int n) {
        return unitTypes[n][18];
    }

    static final int getCost(int n) {
        return unitTypes[n][16];
    }

    static final int getCostAmount(int n, int n2) {
        return unitTypes[n][3 + n2];
    }

    static final int getCostResource(int n, int n2) {
        return unitTypes[n][1 + n2];
    }

    /**
     * Resets per-level counters for the 23 types.
     */
    static void loadTypes() {
        Unit.builtCounts = new byte[23];
        Unit.prerequisiteListed = new byte[23];
        for (int i = 0; i < 23; ++i) {
            builtCounts[i] = 0;
            prerequisiteListed[i] = 0;
        }
        pendingA = 0;
        pendingB = 0;
        player = null;
        freeWorkers = 0;
    }

    static void unloadTypes() {
        Unit.builtCounts = null;
        Unit.prerequisiteListed = null;
        player = null;
    }

    /**
     * Walks the parent chain (column 8) from n2 until the "none" value 100. It recurses once per
     * level, so a cycle in the table would never end.
     */
    static boolean isAncestor(int n, int n2) {
        if (n2 == n) {
            return true;
        }
        short s = unitTypes[n2][8];
        if (s == 100) {
            return false;
        }
        return Unit.isAncestor(n, s);
    }

    /**
     * Number of parent links above type n. For example a type whose parent has no parent has depth
     * 1.
     */
    static int getDepth(int n) {
        int n2 = 0;
        short s = unitTypes[n][8];
        while (s != 100) {
            s = unitTypes[s][8];
            ++n2;
        }
        return n2;
    }

    static boolean canRecruit(int n) {
        if (n == 17) {
            return true;
        }
        short[] sArray = unitTypes[n];
        boolean bl = false;
        for (int i = 0; i < 2; ++i) {
            if (sArray[5 + i] != 100) {
                bl = true;
                break;
            }
        }
        if (!bl) {
            return false;
        }
        short s = unitTypes[n][7];
        // Types whose unlock level (column 7) is still above the current level are allowed. The
        // check returns false once level + 1 reaches column 7.
        if (ScreenCanvas.difficulty + 1 >= s) {
            return false;
        }
        return true;
    }

    /**
     * Ready when each of the two prerequisites (columns 5 and 6) is either 100 or has at least one
     * built.
     */
    static boolean isReady(int n) {
        short[] sArray = unitTypes[n];
        for (int i = 0; i < 2; ++i) {
            if (sArray[5 + i] != 100 && builtCounts[sArray[5 + i]] == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Appends a line of text for each missing prerequisite, prerequisites first, by recursing.
     * `prerequisiteListed` marks a type as listed so it is printed once per level.
     */
    static void appendMissingPrerequisites(int n) {
        if (Unit.isReady(n)) {
            return;
        }
        short[] sArray = unitTypes[n];
        for (int i = 0; i < 2; ++i) {
            short s;
            if ((s = sArray[5 + i]) != 100 && builtCounts[s] == 0 && prerequisiteListed[s] == 0) {
                Unit.appendMissingPrerequisites(s);
                ScreenCanvas.appendChar('\n');
                ScreenCanvas.writeBytes(ScreenCanvas.getRecord(93 + s));
                prerequisiteListed[s] = 1;
            }
        }
    }

    /**
     * Usable when this building's type id matches the type's column 9 and bit n of `stats[16]` is
     * clear. n must be below 32.
     */
    final boolean canUse(int n) {
        if (this.getTypeId() != unitTypes[n][9]) {
            return false;
        }
        if ((this.stats[16] & 1 << n) != 0) {
            return false;
        }
        return true;
    }

    private void setActionFive() {
        this.setAction(5);
    }

    private void setActionFour() {
        this.setAction(4);
    }

    /**
     * Kind-5 building update. `stats[0]` 3 is paying and building, 4 is working and 6 is
     * demolishing. With no free worker the request timers are cleared, so a worker that frees up
     * is used on the next tick.
     */
    private void updateBuilding() {
        short[] sArray = unitTypes[this.stats[1]];
        boolean bl = Unit.isMilitary(this, true);
        boolean bl2 = this.hasIdleHauler();
        if (!bl2) {
            this.stats[25] = 0;
            this.stats[11] = 0;
            this.stats[10] = 0;
        }
        switch (this.stats[0]) {
            case 3: {
                int n = this.sumCost();
                int n2 = this.sumPaid();
                if (n - n2 > 0 && bl2) {
                    this.requestMaterial();
                }
                // Countdown floored at 0.
                this.stats[24] = 0 > this.stats[24] - Unit.tickDelta() ? 0 : this.stats[24] - Unit.tickDelta();
                // The remaining build time may not drop below the share still unpaid. For example
                // time 140, cost 4, paid 1 gives 140 - 140*2/5 = 84, so construction stalls until
                // more is delivered.
                int n3 = sArray[0] - sArray[0] * (n2 + 1) / (n + 1);
                this.stats[24] = this.stats[24] > n3 ? this.stats[24] : n3;
                if (this.stats[24] == 0) {
                    // Building finishes once the remaining time reaches 0, which is only possible
                    // after the paid share reaches cost+1 parts.
                    this.finishConstruction(false);
                }
                // Animation follows elapsed build time out of the total, and only moves forward.
                this.advance(sArray[0] - this.stats[24], sArray[0], true);
                break;
            }
            case 4: {
                this.updateWork(sArray);
                if (bl2) {
                    this.requestInputs(null);
                }
                this.stepPath();
                break;
            }
            case 6: {
                boolean bl3 = this.updateDemolition(sArray);
                if (bl3) break;
                // Demolition plays in reverse by setting the animation step from the remaining
                // time out of 140.
                this.advance(this.stats[22], 140, false);
                break;
            }
        }
        if (bl) {
            this.updateTask();
        }
        if (bl2) {
            this.shipOutput(null);
        }
    }

    /**
     * Finishes construction. It sets the built frame, puts military units into carry mode unless
     * bl, and picks action 5 for buildings with no output (column 15 = 100) or 4 otherwise. It
     * then bumps the type count and marks the cursor selection dirty.
     */
    final void finishConstruction(boolean bl) {
        short[] sArray = unitTypes[this.stats[1]];
        boolean bl2 = Unit.isMilitary(this, true);
        ScreenCanvas.markTypeSeen(this.stats[1]);
        int n = Unit.isMilitary(this, false) ? 0 : this.getSide();
        this.setFrame(sArray[19] + n);
        if (this.stats[1] == 14) {
            barracksUnit = this;
        }
        if (bl2 && !bl) {
            this.initCarry(1);
            ScreenCanvas.dirtyFlags |= 0x200;
        }
        if (sArray[15] == 100 && !bl2) {
            this.setAction(5);
        } else {
            this.setAction(4);
        }
        ScreenCanvas.pushHistory(2, 93 + this.stats[1], this.x, this.y, -1);
        builtCounts[this.stats[1]]++;
        ScreenCanvas.refreshAvailability();
        dirty = true;
    }

    /**
     * Gives the request to the first worker slot (`stats[19..]`) whose unit is idle. It returns
     * false if none is idle.
     */
    private boolean assignToIdleHauler(int n, int n2, int n3, int n4, int n5, int n6, int n7) {
        short s = unitTypes[this.stats[1]][17];
        for (int i = 0; i < s; ++i) {
            Unit u;
            if (this.stats[19 + i] != -1 && (u = ScreenCanvas.itemSlots[this.stats[19 + i]]).stats[0] == 0) {
                u.setTarget(n, n2, n3, n4, n5, n6, n7, true);
                return true;
            }
        }
        return false;
    }

    private boolean hasIdleHauler() {
        short s = unitTypes[this.stats[1]][17];
        for (int i = 0; i < s; ++i) {
            if (this.stats[19 + i] != -1 && ScreenCanvas.itemSlots[this.stats[19 + i]].stats[0] == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Chooses the input slot with the largest amount that can be delivered. The need is 5 minus
     * held (`stats[6+i]`) minus already coming (`stats[12+i]`). It is capped by the player's stock
     * and by `maxStackOf`. -1, -2 and 100 entries are skipped. Ties keep the lower slot.
     */
    private int findBestSlot() {
        short[] sArray = unitTypes[this.stats[1]];
        int n = 0;
        int n2 = 0;
        for (int i = 0; i < 3; ++i) {
            short s;
            if ((s = sArray[12 + i]) == -1 || s == -2 || s == 100) continue;
            int n3 = 5 - this.stats[6 + i] - this.stats[12 + i];
            short s2 = ScreenCanvas.stats[s];
            if (n3 <= 0 || s2 <= 0) continue;
            int n4 = n3 < s2 ? n3 : s2;
            if (n4 >= Unit.maxStackOf(s)) {
                n4 = Unit.maxStackOf(s);
            }
            if (n4 <= n) continue;
            n = n4;
            n2 = i;
        }
        if (n > 0) {
            return n2;
        }
        return -1;
    }

    /**
     * Requests input resources for a civilian building in action 4. It retries every 42 ticks when
     * not called with a worker. With a worker given (unit non-null) it assigns that worker
     * directly and skips the timer.
     */
    private void requestInputs(Unit unit) {
        if (Unit.isMilitary(this, false)) {
            return;
        }
        if (this.kind != 5) {
            return;
        }
        if (this.stats[0] != 4) {
            return;
        }
        short[] sArray = unitTypes[this.stats[1]];
        if (this.stats[11] > 0 && unit == null) {
            this.stats[11] = 0 > this.stats[11] - Unit.tickDelta() ? 0 : this.stats[11] - Unit.tickDelta();
            return;
        }
        this.stats[11] = 42;
        int n = this.findBestSlot();
        if (n >= 0) {
            short s = sArray[12 + n];
            int n2 = 5 - this.stats[6 + n] - this.stats[12 + n];
            // Same cap as in `findBestSlot`, recomputed for the chosen slot.
            n2 = n2 < ScreenCanvas.stats[s] ? n2 : ScreenCanvas.stats[s];
            n2 = n2 < Unit.maxStackOf(s) ? n2 : Unit.maxStackOf(s);
            Unit unit2 = player;
            boolean bl;
            if (unit == null) {
                bl = this.assignToIdleHauler(unit2.index, this.index, s, n2, 100, 0, 0);
            } else {
                bl = true;
                unit.setTarget(unit2.index, this.index, s, n2, 100, 0, 0, true);
            }
            if (bl) {
                // Counted as incoming and taken from stock when the request is placed, not on
                // delivery.
                this.stats[12 + n] += n2;
                if (unit2 == player) {
                    ScreenCanvas.stats[s] -= n2;
                }
            }
        }
    }

    /**
     * Ships output from a civilian building every 42 ticks. Available = produced (`stats[9]`)
     * minus already promised (`stats[15]`).
     */
    private void shipOutput(Unit unit) {
        if (Unit.isMilitary(this, true)) {
            return;
        }
        if (this.stats[25] > 0 && unit == null) {
            this.stats[25] = 0 > this.stats[25] - Unit.tickDelta() ? 0 : this.stats[25] - Unit.tickDelta();
            return;
        }
        this.stats[25] = 42;
        short[] sArray = unitTypes[this.stats[1]];
        short s = sArray[15];
        if (s == 100) {
            return;
        }
        int n2 = this.stats[9] - this.stats[15];
        if (n2 > 0) {
            int n3 = n2 < Unit.maxStackOf(s) ? n2 : Unit.maxStackOf(s);
            if (unit == null) {
                if (this.assignToIdleHauler(player.index, this.index, 100, 0, s, n3, 3)) {
                    this.stats[15] += n3;
                }
                return;
            }
            Unit u = this.findReceiver(s, this);
            // A given worker carries to the nearest consumer. If that is another building, the
            // amount is booked as incoming there.
            unit.setTarget(this.index, u.index, s, n3, 100, 0, 4, true);
            if (u != player) {
                int n4 = Unit.indexOfSlotType(s, unitTypes[u.stats[1]]);
                u.stats[12 + n4] += n3;
            }
            this.addCount(-n3);
        }
    }

    /**
     * Picks the building that should receive resource n from unit. It starts with the player as
     * the candidate, except for resource 13, where the distance limit is 1e9. Closer working kind-5
     * buildings that take the resource and have room replace it.
     */
    private Unit findReceiver(int n, Unit unit) {
        Unit unit2 = n != 13 ? player : null;
        int n2 = unit2 != null
                ? MediaResources.isqrt((long) ((unit2.x >> 8) - (unit.x >> 8)) * ((unit2.x >> 8) - (unit.x >> 8))
                + (long) ((unit2.y >> 8) - (unit.y >> 8)) * ((unit2.y >> 8) - (unit.y >> 8))) : 1000000000;
        for (int i = 0; i < ScreenCanvas.enemyCount2; ++i) {
            Unit u;
            int n5;
            if ((u = ScreenCanvas.actors[i]).kind == 5 && unit != u && u.stats[0] == 4
                    && MediaResources.isqrt((long) ((u.x >> 8) - (unit.x >> 8)) * ((u.x >> 8) - (unit.x >> 8))
                    + (long) ((u.y >> 8) - (unit.y >> 8)) * ((u.y >> 8) - (unit.y >> 8))) < n2
                    && (n5 = Unit.indexOfSlotType(n, unitTypes[u.stats[1]])) != -1) {
                // Civilian receivers need more than 2 free of 5. Military ones must be in action 4
                // with any room below their own capacity stat.
                int n6 = 5;
                int n7 = 2;
                if (Unit.isMilitary(u, true)) {
                    if (u.stats[0] != 4) continue;
                    n6 = u.ownStat(0);
                    n7 = 0;
                }
                // Candidates are visited in array order and any one with room that is closer than
                // the player wins. It is not necessarily the nearest of them.
                if (n6 - u.stats[6 + n5] - u.stats[12 + n5] > n7) {
                    unit2 = u;
                }
            }
        }
        return unit2;
    }

    /**
     * Sends the building's own gatherer (`stats[26]`) out once it is idle and unloaded. It only
     * runs when every required input slot holds at least one unit. A -1 slot needs a free resource
     * site nearby, and a missing slot of type 2 instead doubles the trip amount.
     */
    private void updateWork(short[] sArray) {
        short s;
        if ((s = sArray[15]) == 100) {
            return;
        }
        // Hires the gatherer on first use. If no unit is free, it tries again next tick.
        if (this.stats[26] == -1 && !this.recruitInto(26, 2)) {
            return;
        }
        Unit unit = ScreenCanvas.itemSlots[this.stats[26]];
        if (unit.isActive()) {
            return;
        }
        if (!unit.hasEmptyLoad()) {
            return;
        }
        boolean bl = false;
        boolean bl2 = true;
        int n = 1;
        for (int i = 0; i < 3; ++i) {
            short s2;
            if ((s2 = sArray[12 + i]) == -1) {
                bl = true;
                continue;
            }
            if (s2 == -2) {
                bl = false;
                continue;
            }
            if (s2 == 100) {
                if (i == 0) {
                    bl2 = false;
                }
                break;
            }
            if (this.stats[6 + i] < 1) {
                if (s2 != 2) {
                    bl2 = false;
                    break;
                }
                n = 2;
            }
        }
        // Military buildings stop gathering once their count reaches capacity.
        if (Unit.isMilitary(this, true) && this.stats[9] >= this.ownStat(0)) {
            bl2 = false;
        }
        if (bl2) {
            if (bl) {
                // A site that is taken or blocked is replaced by the nearest free one within
                // 160x80 pixels.
                if (this.stats[27] < 0 || ScreenCanvas.isMarkerPlayer(this.stats[27]) || ScreenCanvas.isMarkerNeutral(this.stats[27])) {
                    this.stats[27] = ScreenCanvas.findNearestMarker(this.x >> 8, this.y >> 8, s, 160, 80);
                }
                if (this.stats[27] < 0) {
                    return;
                }
            }
            Unit.assignWork(s, unit, this, n, bl, this.stats[27]);
        }
    }

    /**
     * Allocates a free kind-29 unit and stores its index in `stats[n]`. Role n2 1 is a plain
     * hauler. Other roles get the default sprite set, an empty load (100) and a link back to this
     * building, and they add to the pending worker cost counters.
     */
    private boolean recruitInto(int n, int n2) {
        int n3;
        if ((n3 = Unit.findFreeHaulerId()) != -1) {
            Unit u = ScreenCanvas.itemSlots[n3];
            this.stats[n] = n3;
            u.stats[1] = n2;
            if (n2 != 1) {
                u.stats[35] = 0;
                u.mapId = defaultMaps[0];
                u.stats[42] = 100;
                u.stats[41] = 0;
                u.stats[43] = this.index;
                u.stats[44] = 1;
                if (unitTypes[this.stats[1]][15] == 2) {
                    pendingA += Unit.getCost(this.stats[1]);
                } else {
                    ++pendingB;
                }
                ScreenCanvas.dirtyFlags |= 0x40;
            }
            return true;
        }
        return false;
    }

    /**
     * Military buildings also track the slot change in `stats[32]`, the carried count.
     */
    private void addSlot(int n, int n2) {
        if (Unit.isMilitary(this, false)) {
            this.stats[32] += n2;
        }
        this.stats[6 + n] += n2;
    }

    private void addCount(int n) {
        if (this.stats[1] == 14) {
            this.stats[32] += n;
        }
        this.stats[9] += n;
    }

    /**
     * Position 0-2 of resource n among the type's input slots, or -1.
     */
    private static int indexOfSlotType(int n, short[] sArray) {
        for (int i = 0; i < 3; ++i) {
            if (sArray[12 + i] == n) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts the real input slots before the first 100 terminator. Placeholders -1 and -2 are not
     * counted.
     */
    static int countInputs(int n) {
        short[] sArray = unitTypes[n];
        int n2 = 0;
        for (int i = 0; i < 3; ++i) {
            short s;
            if ((s = sArray[12 + i]) == -1 || s == -2) continue;
            if (s == 100) {
                return n2;
            }
            ++n2;
        }
        return n2;
    }

    /**
     * Consumes one unit from each real input of the building, except slot type 2 on double trips,
     * and loads the worker. The work time is rate times amount. With a site (bl) the worker starts
     * at the next waypoint toward the player and walks to the claimed site. Otherwise it works on
     * the spot.
     */
    private static void assignWork(int n, Unit unit, Unit unit2, int n2, boolean bl, int n3) {
        short[] sArray = unitTypes[unit2.stats[1]];
        for (int i = 0; i < 3; ++i) {
            short s;
            if ((s = sArray[12 + i]) == 100 || s == -1 || s == -2) continue;
            int n4 = i;
            if (s != 2 || n2 == 1) {
                unit2.addSlot(n4, -1);
            }
        }
        unit.stats[42] = n;
        unit.stats[41] = Unit.getWorkTicks(unit2.stats[1]) * n2;
        unit.stats[43] = unit2.index;
        unit.stats[44] = n2;
        if (bl) {
            unit.stats[45] = 1;
            unit.stats[2] = 7;
            unit.stats[36] = 100;
            Unit u = ScreenCanvas.actors[ScreenCanvas.getPathStart(unit2.index, player.index)];
            unit.x = u.x;
            unit.y = u.y;
            unit.assignMove(ScreenCanvas.getMarkerX(n3) << 8, ScreenCanvas.getMarkerY(n3) << 8, true);
            ScreenCanvas.deactivateMarker(n3);
            return;
        }
        unit.stats[45] = 0;
        unit.setAction(4);
    }

    /**
     * Type id used by the frame and marker tables: built buildings (kind 2) store it directly,
     * others map through column 9.
     */
    private int getTypeId() {
        if (this.kind == 2) {
            return this.stats[1];
        }
        return unitTypes[this.stats[1]][9];
    }

    private int getSide() {
        return this.stats[17];
    }

    private int getFootprintWidth() {
        if (this.getSide() == 0) {
            return this.getFrameByIndex(2);
        }
        return this.getFrameByIndex(3);
    }

    private int getFootprintHeight() {
        if (this.getSide() == 0) {
            return this.getFrameByIndex(3);
        }
        return this.getFrameByIndex(2);
    }

    private int getFrameByIndex(int n) {
        if (this.kind == 2) {
            return frameTable[this.stats[1]][n];
        }
        return frameTable[unitTypes[this.stats[1]][9]][n];
    }

    private boolean isIdle() {
        if (this.stats[0] == 0) {
            return true;
        }
        return false;
    }

    private boolean isBuilding() {
        if (this.stats[0] == 1) {
            return true;
        }
        return false;
    }

    private void setActionSeven() {
        this.setAction(7);
    }

    private void setActionThree() {
        this.setAction(3);
    }

    /**
     * Every 42 ticks, requests the first unpaid build material. Unpaid is cost minus delivered
     * minus en route.
     */
    private void requestMaterial() {
        this.stats[10] = 0 > this.stats[10] - Unit.tickDelta() ? 0 : this.stats[10] - Unit.tickDelta();
        if (this.stats[10] > 0) {
            return;
        }
        this.stats[10] = 42;
        for (int i = 0; i < 2; ++i) {
            int n = Unit.getCostAmount(this.stats[1], i) - (this.stats[2 + i] + this.stats[4 + i]);
            int n2 = Unit.getCostResource(this.stats[1], i);
            if (n > 0) {
                int n3 = n < Unit.maxStackOf(n2) ? n : Unit.maxStackOf(n2);
                if (this.assignToIdleHauler(player.index, this.index, n2, n3, 100, 0, 5)) {
                    this.stats[4 + i] += n3;
                    ScreenCanvas.keyBufferB[n2] -= n3;
                    return;
                }
            }
        }
    }

    /**
     * Clears delivered and en-route counts and moves the full material cost out of stock into
     * `keyBufferB`, the reserved stock. `updateDemolition` puts it back.
     */
    private void reserveMaterials() {
        for (int i = 0; i < 2; ++i) {
            this.stats[2 + i] = 0;
            this.stats[4 + i] = 0;
        }
        for (int i = 0; i < 2; ++i) {
            int n = Unit.getCostResource(this.stats[1], i);
            int n2 = Unit.getCostAmount(this.stats[1], i);
            ScreenCanvas.stats[n] -= n2;
            ScreenCanvas.keyBufferB[n] += n2;
        }
    }

    private int sumCost() {
        int n = 0;
        for (int i = 0; i < 2; ++i) {
            n += Unit.getCostAmount(this.stats[1], i);
        }
        return n;
    }

    private int sumPaid() {
        int n = 0;
        for (int i = 0; i < 2; ++i) {
            n += this.stats[2 + i];
        }
        return n;
    }

    private static int countUnpaid(Unit unit) {
        int n = unit.stats[1];
        int n2 = 0;
        for (int i = 0; i < 2; ++i) {
            if (Unit.getCostAmount(n, i) - unit.stats[2 + i] > 0) {
                ++n2;
            }
        }
        return n2;
    }

    /**
     * Starts constructing type n on this plot. Order matters: `stats[1]` has to be set before
     * `clearSlots` and `reserveMaterials` read the type row.
     */
    final void selectType(int n) {
        this.kind = 5;
        this.stats[1] = n;
        short[] sArray = unitTypes[n];
        this.clearSlots();
        this.setAction(3);
        pulseTimer = 8;
        this.stats[24] = sArray[0];
        this.mapId = sArray[10];
        this.setFrame(sArray[20] + this.getSide());
        this.reserveMaterials();
        this.applyCommand(18, sArray[11], -1);
        dirty = true;
        // Sprite ids are offset by 1000 when addressing their marker.
        ScreenCanvas.handleAction(13, 1000 + this.spriteId, -1, -1);
        ScreenCanvas.playSound(0, 11, 1);
    }

    /**
     * Hires hauler slots, raises the road to the player one level and releases the claimed site.
     * Slots of type 2 start with one unit, and no slot has units incoming.
     */
    final void clearSlots() {
        short[] sArray = unitTypes[this.stats[1]];
        this.stats[26] = -1;
        short s = sArray[17];
        for (int i = 0; i < s; ++i) {
            this.recruitInto(19 + i, 1);
        }
        ScreenCanvas.extendPath(player.index, this.index);
        if (this.stats[27] != -1 && ScreenCanvas.isMarkerPlayer(this.stats[27])) {
            ScreenCanvas.activateMarker(this.stats[27]);
        }
        this.stats[27] = -1;
        for (int i = 0; i < 3; ++i) {
            if (sArray[12 + i] == 2) {
                this.stats[6 + i] = 1;
            }
            this.stats[12 + i] = 0;
        }
        this.stats[15] = 0;
    }

    /**
     * Starts demolition. Already-built (kind 2) or already demolishing buildings are ignored.
     * Demolition time is 140 minus the unfinished share: 140*remaining/total, so half-built gives
     * 70.
     */
    private void beginDemolition() {
        if (this.kind == 2) {
            return;
        }
        if (this.kind == 5 && this.stats[0] == 6) {
            return;
        }
        short[] sArray = unitTypes[this.stats[1]];
        this.setFrame(sArray[20] + this.getSide());
        int n2 = 0;
        if (this.stats[0] == 3) {
            n2 = this.stats[24] * 140 / sArray[0];
        }
        this.stats[22] = 140 - n2;
        // The previous action is remembered so `updateDemolition` knows whether the type count was
        // ever raised.
        this.stats[23] = this.stats[0];
        this.setAction(6);
        if (this.stats[26] != -1) {
            Unit u = ScreenCanvas.itemSlots[this.stats[26]];
            if (u.stats[0] == 4) {
                u.stats[41] = 0;
            }
            u.resetUnitAction();
            this.stats[26] = -1;
        }
        if (this.stats[27] != -1 && ScreenCanvas.isMarkerPlayer(this.stats[27])) {
            ScreenCanvas.activateMarker(this.stats[27]);
        }
        ScreenCanvas.playSound(0, 12, 1);
    }

    /**
     * Runs the demolition timer. Once it is done and no hauler is mid delivery, it refunds held
     * inputs, output and the full material cost to stock. It then turns the plot back into an
     * empty kind-2 site.
     */
    private boolean updateDemolition(short[] sArray) {
        if (this.stats[22] > 0) {
            this.stats[22] = 0 > this.stats[22] - Unit.tickDelta() ? 0 : this.stats[22] - Unit.tickDelta();
            return false;
        }
        if (this.hasBusySlots()) {
            return false;
        }
        short s = unitTypes[this.stats[1]][17];
        for (int i = 0; i < s; ++i) {
            Unit u;
            if (this.stats[19 + i] != -1 && (u = ScreenCanvas.itemSlots[this.stats[19 + i]]).stats[0] == 0) {
                u.resetUnitAction();
            }
        }
        if (!Unit.isMilitary(this, false)) {
            for (int i = 0; i < 3; ++i) {
                short s2;
                if ((s2 = sArray[12 + i]) == -1 || s2 == -2) continue;
                if (s2 == 100) break;
                ScreenCanvas.stats[s2] += this.stats[6 + i];
                this.stats[6 + i] = 0;
            }
        }
        if (sArray[15] != 100) {
            if (!Unit.isMilitary(this, true)) {
                ScreenCanvas.stats[sArray[15]] += this.stats[9];
            }
            this.addCount(-this.stats[9]);
        }
        int n2 = this.stats[1];
        for (int i = 0; i < 2; ++i) {
            int n = Unit.getCostResource(n2, i);
            int n5 = Unit.getCostAmount(n2, i);
            ScreenCanvas.stats[n] += n5;
            int n6 = n5 - this.stats[2 + i];
            this.stats[2 + i] = 0;
            // Only the unpaid part reserved by `reserveMaterials` is released, and only if that much is
            // still reserved.
            if (n6 > 0 && n6 <= ScreenCanvas.keyBufferB[n]) {
                ScreenCanvas.keyBufferB[n] -= n6;
            }
        }
        if (this.stats[23] != 3) {
            builtCounts[this.stats[1]]--;
        }
        if (this == barracksUnit) {
            barracksUnit = null;
        }
        // `stats[1]` is converted to the plot type before `getFrameByIndex`, because kind 2 reads
        // `stats[1]` directly.
        this.kind = 2;
        this.setAction(2);
        this.stats[1] = unitTypes[this.stats[1]][9];
        this.mapId = this.getFrameByIndex(0);
        int n7 = Unit.isMilitary(this, false) ? 0 : this.getSide();
        this.setFrame(this.getFrameByIndex(1) + n7);
        ScreenCanvas.handleAction(14, 1000 + this.spriteId, -1, -1);
        dirty = true;
        return true;
    }

    /**
     * A hauler still in state 0, 3, 4 or 5 blocks completion until it finishes.
     */
    private boolean hasBusySlots() {
        short s = unitTypes[this.stats[1]][17];
        for (int i = 0; i < s; ++i) {
            Unit u;
            int n;
            if (this.stats[19 + i] != -1 && (u = ScreenCanvas.itemSlots[this.stats[19 + i]]).stats[0] != 0
                    && ((n = u.stats[2]) == 0 || n == 3 || n == 5 || n == 4)) {
                return true;
            }
        }
        return false;
    }

    private void showEffect(int n, int n2) {
        ScreenCanvas.addEffect(this.x, this.y, 20, n, n2);
    }

    /**
     * Draws a building with its selection diamond in two halves, back then front, around the
     * sprite. A plot in action 3 also shows the cursor sprite offset 20 px right and 10 px down.
     */
    private void drawBody() {
        int n = (this.x + Unit.camera.x >> 8) + 0;
        int n2 = (this.y + Unit.camera.y >> 8) + 0;
        int n3 = this.stats[0];
        boolean bl = false;
        if (selectedUnitId != -1 && ScreenCanvas.getSprite(selectedUnitId) == this) {
            bl = true;
        }
        if (bl) {
            Unit.drawDiamond(n, n2, this.getFootprintWidth() - 1, this.getFootprintHeight() - 1, 44, 1);
        }
        if (this.kind == 2 && this.mapId == 6) {
            Unit.drawDiamond(n, n2, this.getFootprintWidth() - 1, this.getFootprintHeight() - 1, 34, 0);
        }
        this.drawOnScreen();
        if (this.kind != 2 && Unit.isMilitary(this, false) && this.stats[32] > 0) {
            // Soldier count badge: module 5 shows one, 6 shows two, and so on.
            Unit.spriteSets[46].drawFrame(5 + this.stats[32] - 1, n, n2, 0);
        }
        if (n3 == 3) {
            Unit.spriteSets[29].setStyle(0);
            cursor.x = this.x + 5120;
            cursor.y = this.y + 2560;
            cursor.drawOnScreen();
        }
        if (n3 == 4) {
            this.drawSlots(n + 0, n2 - 40);
        }
        if (bl) {
            Unit.drawDiamond(n, n2, this.getFootprintWidth() - 1, this.getFootprintHeight() - 1, 44, 2);
        }
    }

    private void drawMarker() {
        int n = (this.x + Unit.camera.x >> 8) + 0;
        int n2 = (this.y + Unit.camera.y >> 8) + 0;
        if (selectedUnitId != -1 && ScreenCanvas.getSprite(selectedUnitId) == this) {
            Unit.drawDiamond(n, n2, 1, 1, 44, 1);
        }
        this.drawOnScreen();
        if (selectedUnitId != -1 && ScreenCanvas.getSprite(selectedUnitId) == this) {
            Unit.drawDiamond(n, n2, 1, 1, 44, 2);
        }
    }

    /**
     * Crossed-out icons for missing inputs, stacked upward 37 px apart. A site slot (-1) shows the
     * output icon until a site is claimed.
     */
    private void drawSlots(int n, int n2) {
        if (Unit.isMilitary(this, false)) {
            return;
        }
        short[] sArray = unitTypes[this.stats[1]];
        for (int i = 0; i < 3; ++i) {
            short s;
            if ((s = sArray[12 + i]) == -2 || s == 100) continue;
            if (s == -1) {
                if (this.stats[27] >= 0) continue;
                s = sArray[15];
            }
            if (this.stats[6 + i] < 1) {
                ScreenCanvas.drawIconAt(s, n, n2, true);
                Unit.canvas.setColor(0xFF0000);
                // red cross over the missing resource icon
                MediaResources.drawLine(n - 12 + 1, n2 + 12 - 1, n + 12 - 1, n2 - 12 + 1);
                MediaResources.drawLine(n - 12 + 1, n2 + 12 - 2, n + 12 - 1, n2 - 12);
                MediaResources.drawLine(n - 12 + 1, n2 + 12, n + 12 - 1, n2 - 12 + 2);
                n2 -= 37;
            }
        }
    }

    static void clearTargets() {
        targetUnit = null;
        militaryCount = 0;
    }

    static void clearTargetUnit() {
        targetUnit = null;
    }

    /**
     * Patches the type table after loading. Type 14 outputs resource 13, and every other military
     * type's first input becomes 13.
     */
    static final void setupRules() {
        Unit.unitTypes[14][15] = 13;
        for (int type = 0; type < 23; ++type) {
            if (type != 14 && unitTypes[type][22] != 0) {
                Unit.unitTypes[type][12] = 13;
            }
        }
    }

    /**
     * Enters carry mode and raises `militaryCount`. Type 14 takes the player's whole stock of
     * resource 13. Others start with one.
     */
    private void initCarry(int n) {
        ++Unit.militaryCount;
        this.stats[31] = -1;
        this.stats[30] = 0;
        if (this.stats[1] == 14) {
            this.stats[32] = ScreenCanvas.stats[13];
            this.stats[9] = ScreenCanvas.stats[13];
            ScreenCanvas.stats[13] = 0;
        } else {
            this.stats[32] = 1;
            this.stats[6] = 1;
        }
        if (n != -1) {
            this.setTask(n);
        }
    }

    /**
     * Military task loop (`stats[28]`): 1 seeks, 2 hunts and 3 delivers. It does nothing with no
     * task or nothing carried. A demolishing building forces delivery.
     */
    private void updateTask() {
        if (this.stats[28] == 0) {
            return;
        }
        if (this.stats[32] <= 0) {
            return;
        }
        if (this.stats[1] == 14) {
            this.updateDeliver();
        }
        if (this.stats[0] == 6 && this.stats[28] != 3) {
            this.setTask(3);
            this.clearMove();
        }
        this.stats[29] -= Unit.tickDelta();
        switch (this.stats[28]) {
            case 1: {
                this.syncTargetUnit();
                this.updateSeek();
                return;
            }
            case 2: {
                this.syncTargetUnit();
                this.updateHunt();
                return;
            }
            case 3: {
                this.updateDeliver();
                break;
            }
        }
    }

    private boolean setTask(int n) {
        this.stats[28] = n;
        this.stats[29] = 0;
        switch (n) {
            case 0:
            case 1: {
                break;
            }
            case 2: {
                this.clearMove();
                this.stats[29] = 0;
                break;
            }
            case 3: {
                if (this.stats[1] != 14) {
                    this.addSlot(0, -1);
                }
                break;
            }
            default: {
                return false;
            }
        }
        return true;
    }

    /**
     * Every 7 ticks, looks for the nearest valid kind-20 target within stat 2 tiles, 16 px per
     * tile in fixed point.
     */
    private void updateSeek() {
        if (this.stats[29] > 0) {
            return;
        }
        this.stats[29] = 7;
        int n = this.ownStat(2) * 16 << 8;
        if (this.tryAcquire(Unit.findNearestTarget(this.x, this.y, n, this))) {
            this.setTask(2);
        }
    }

    /**
     * Drops the target and goes back to seeking when there is no target, the target no longer
     * accepts this attacker, or it is out of range.
     */
    private boolean releaseTarget() {
        if (this.stats[31] != -1 && targetUnit.canBeHitBy(this) && !this.isTooFar()) {
            return false;
        }
        this.clearMove();
        this.stats[31] = -1;
        this.setTask(1);
        return true;
    }

    private void updateHunt() {
        if (this.stats[0] != 4) {
            return;
        }
        if (this.releaseTarget()) {
            return;
        }
        this.updateStrike();
        if (this.stats[29] > 0) {
            return;
        }
        if (this.isStill()) {
            // Reload time is stat 3 plus a random -1 to +1. Each extra carried unit shortens it by
            // 40 %: with 2 carried it is 100/140 of the base.
            this.stats[29] = this.ownStat(3) + MediaResources.random(0, 3) - 1;
            int n3 = 100 + (this.stats[32] - 1) * 40;
            this.stats[29] = 100 * this.stats[29] / n3;
            this.startApproach();
        }
    }

    /**
     * Moves the projectile in `stats[33..34]` toward the aim point in `stats[35..36]`. A hit is
     * when the remaining gap is within one tick's step on both axes.
     */
    private void updateStrike() {
        if (this.isStill()) {
            return;
        }
        int n = this.stats[37] * Unit.tickDelta();
        int n2 = this.stats[38] * Unit.tickDelta();
        this.stats[33] += n;
        this.stats[34] += n2;
        if (ScreenCanvas.isWithinBox(this.stats[35], this.stats[36], this.stats[33], this.stats[34], n >= 0 ? n : -n, n2 >= 0 ? n2 : -n2)) {
            boolean bl = !targetUnit.isBusy();
            int n5 = this.ownStat(1);
            if (bl && targetUnit.stats[38] == 1) {
                // Effect 5 when a shielded target with `stats[38]` of exactly 1 is struck.
                Unit.spawnFromPool(47, 5, targetUnit.x, targetUnit.y);
            }
            boolean bl2 = this.ownStat(6) != 0;
            if (bl2) {
                if (bl) {
                    targetUnit.damageNearby(n5, this, this.ownStat(5));
                }
                Unit.spawnFromPool(47, 6, targetUnit.x, targetUnit.y);
                ScreenCanvas.playSound(0, 24, 5);
            } else if (bl) {
                targetUnit.takeDamage(n5, this);
            }
            int n4 = this.ownStat(8);
            if (n4 != 0) {
                int n6;
                if (bl && (n6 = targetUnit.getStat(5)) == targetUnit.getSpeed()) {
                    // Slowing only applies to a target still at its unslowed speed, so slows do
                    // not stack. For example 40 % turns speed 512 into 307.
                    targetUnit.stats[4] = n6 * (100 - n4) / 100;
                    targetUnit.stats[26] = targetUnit.stats[26] * (100 - n4) / 100;
                    targetUnit.stats[27] = targetUnit.stats[27] * (100 - n4) / 100;
                }
                this.stats[31] = -1;
                Unit.spawnFromPool(47, 4, targetUnit.x, targetUnit.y);
            }
            this.clearMove();
        }
    }

    /**
     * Every 14 ticks, moves one carried unit to the receiver. It only runs while more than one
     * carrier exists. In task 3, type 14 delivers to the player and others to the remembered
     * type-14 building if any. Otherwise the nearest worker is used.
     */
    private void updateDeliver() {
        if (this.stats[32] == 0) {
            return;
        }
        if (militaryCount <= 1) {
            return;
        }
        boolean bl = this.stats[1] == 14;
        this.stats[30] -= Unit.tickDelta();
        if (this.stats[30] > 0) {
            return;
        }
        this.stats[30] = 14;
        Unit unit = this.stats[28] == 3 ? (!bl && barracksUnit != null ? barracksUnit : player) : this.findReceiver(13, this);
        if (unit == null) {
            return;
        }
        if (bl) {
            this.addCount(-1);
        } else {
            this.addSlot(0, -1);
        }
        if (unit == player) {
            ++ScreenCanvas.stats[13];
        } else if (unit == barracksUnit) {
            unit.addCount(1);
        } else {
            unit.addSlot(0, 1);
        }
        if (this.stats[32] <= 0) {
            this.clearMove();
            this.setTask(1);
        }
    }

    /**
     * Launches a shot from 60 px above the shooter toward 13 px above the target. The speed per
     * tick is split into x and y by the direction, with stat 4 scaled by 256.
     */
    private void startApproach() {
        this.stats[33] = this.x;
        this.stats[34] = this.y - 15360;
        this.stats[35] = Unit.targetUnit.x;
        this.stats[36] = Unit.targetUnit.y - 3328;
        int n = this.stats[35] - this.stats[33];
        int n2 = this.stats[36] - this.stats[34];
        int n3 = MediaResources.isqrt((long) n * n + (long) n2 * n2);
        int n4 = this.ownStat(4);
        if (n3 > 0) {
            // Velocity = delta * speed / distance. For example delta (3000, 4000) at speed 2 gives
            // (1.2, 1.6)*256.
            this.stats[37] = (n * n4 << 8) / n3;
            this.stats[38] = (n2 * n4 << 8) / n3;
        } else {
            this.stats[37] = 0;
            this.stats[38] = 0;
        }
        int n5 = 21;
        if (Unit.typeStat(this.stats[1], 7) != 0) {
            n5 = 22;
        } else if (Unit.isMine(this)) {
            n5 = 23;
        }
        if (!Unit.isFarm(this)) {
            ScreenCanvas.playSound(0, n5, 5);
        }
    }

    private void clearMove() {
        this.stats[37] = 0;
        this.stats[38] = 0;
    }

    private boolean isStill() {
        if (this.stats[37] == 0 && this.stats[38] == 0) {
            return true;
        }
        return false;
    }

    private boolean tryAcquire(int n) {
        if (n == -1) {
            return false;
        }
        this.stats[31] = n;
        this.syncTargetUnit();
        return true;
    }

    private void syncTargetUnit() {
        if (this.stats[31] != -1) {
            targetUnit = ScreenCanvas.itemSlots[this.stats[31]];
            return;
        }
        targetUnit = null;
    }

    /**
     * Nearest kind-20 unit accepted by canBeHitBy within the given fixed-point distance n3, or -1.
     */
    private static int findNearestTarget(int n, int n2, int n3, Unit unit) {
        int n4 = -1;
        int n5 = n3;
        for (int i = 0; i < ScreenCanvas.hudPosition; ++i) {
            Unit u;
            int n6;
            if ((u = ScreenCanvas.itemSlots[i]).kind == 20 && u.canBeHitBy(unit)
                    && (n6 = MediaResources.isqrt((long) (n - u.x) * (n - u.x) + (long) (n2 - u.y) * (n2 - u.y))) < n5) {
                n4 = i;
                n5 = n6;
            }
        }
        return n4;
    }

    private int ownStat(int n) {
        return Unit.typeStat(this.stats[1], n);
    }

    /**
     * Row from column 22 of the type, 11 columns per row in `tileTable`.
     */
    static int typeStat(int n, int n2) {
        short s = unitTypes[n][22];
        return tileTable[s * 11 + n2];
    }

    private boolean isTooFar() {
        int n = this.ownStat(2) * 16 << 8;
        if (MediaResources.isqrt((long) (this.x - targetUnit.x) * (this.x - targetUnit.x) + (long) (this.y - targetUnit.y) * (this.y - targetUnit.y)) > n) {
            return true;
        }
        return false;
    }

    /**
     * With bl false, type 14 is not counted as military.
     */
    static final boolean isMilitary(Unit unit, boolean bl) {
        return Unit.isMilitaryType(unit.stats[1], bl);
    }

    static final boolean isMilitaryType(int n, boolean bl) {
        if (unitTypes[n][22] != 0 && (bl || n != 14)) {
            return true;
        }
        return false;
    }

    private static boolean isFarm(Unit unit) {
        if (unitTypes[unit.stats[1]][22] == 4) {
            return true;
        }
        return false;
    }

    private static boolean isMine(Unit unit) {
        if (unitTypes[unit.stats[1]][22] == 3) {
            return true;
        }
        return false;
    }

    /**
     * Draws every flying shot. Arcing shots (stat 10) are lifted by a sine of their progress,
     * scaled by the total distance / 32 times the arc factor. The tail point sits 1/8 of a tick's
     * step back.
     */
    static void drawShots() {
        for (int i = 0; i < ScreenCanvas.enemyCount2; ++i) {
            Unit u;
            if ((u = ScreenCanvas.actors[i]).kind != 5 || !Unit.isMilitary(u, true) || u.isStill()) continue;
            int n = u.stats[33];
            int n2 = u.stats[34];
            int n3 = n + u.stats[37];
            int n4 = n2 + u.stats[38];
            int n5 = Unit.typeStat(u.stats[1], 10);
            if (n5 != 0) {
                // arc the projectile by its distance to the target
                int n6 = MediaResources.isqrt((long) (u.x - u.stats[35]) * (u.x - u.stats[35])
                        + (long) (u.y - u.stats[36]) * (u.y - u.stats[36]));
                int n7 = (n6 >> 5) * n5;
                // The angle runs from 0 to -180 as remaining distance/total falls from 0 to 1, so
                // the lift is largest mid flight.
                n2 += MediaResources.sin(MediaResources.wrapAngle(-180 * MediaResources.isqrt((long) (n - u.stats[35]) * (n - u.stats[35])
                        + (long) (n2 - u.stats[36]) * (n2 - u.stats[36])) / n6)) * n7 >> 8;
                n4 += MediaResources.sin(MediaResources.wrapAngle(-180 * MediaResources.isqrt((long) (n3 - u.stats[35]) * (n3 - u.stats[35])
                        + (long) (n4 - u.stats[36]) * (n4 - u.stats[36])) / n6)) * n7 >> 8;
            }
            int n8 = n3 - (n3 - n >> 3);
            int n9 = n4 - (n4 - n2 >> 3);
            int n10 = (n3 + Unit.camera.x >> 8) + 0;
            int n11 = (n4 + Unit.camera.y >> 8) + 0;
            int n12 = (n8 + Unit.camera.x >> 8) + 0;
            int n13 = (n9 + Unit.camera.y >> 8) + 0;
            if (Unit.typeStat(u.stats[1], 6) != 0) {
                Unit.drawArrowRed(n10, n11, n12, n13);
                continue;
            }
            Unit.canvas.setColor(14919193);
            MediaResources.drawLine((n + Unit.camera.x >> 8) + 0, (n2 + Unit.camera.y >> 8) + 0, n12, n13);
            Unit.canvas.setColor(0xFFFFFF);
            MediaResources.drawLine(n12, n13, n10, n11);
            if (Unit.typeStat(u.stats[1], 7) != 0) {
                Unit.drawArrow(n10, n11, n12, n13);
            }
        }
    }

    private static void drawArrow(int n, int n2, int n3, int n4) {
        int n5 = Unit.directionOf(n3, n4, n, n2, false);
        Unit.spriteSets[47].drawTimed(Unit.frameFor(0, n5), ScreenCanvas.getFrameCounter(), n, n2, 0);
    }

    private static void drawArrowRed(int n, int n2, int n3, int n4) {
        int n5 = Unit.directionOf(n3, n4, n, n2, false);
        Unit.spriteSets[47].drawTimed(Unit.frameFor(7, n5), ScreenCanvas.getFrameCounter(), n, n2, 0);
    }

    /**
     * Restarts a spawner (kind 19) at spawn-table row n with wave 0 and no count or timer.
     */
    private void resetTo(int n) {
        this.stats[1] = 0;
        this.stats[3] = 0;
        this.stats[4] = 0;
        this.stats[2] = n;
        this.stats[0] = 0;
    }

    /**
     * Spawner. While 0x400000 is set it stays reset. After the row's delay it announces a wave and
     * raises `stats[1]`, the wave number, then spawns one child every 42 ticks. `stats[0]` is
     * reset after a group finishes.
     */
    private void updateSpawner() {
        if ((this.flags & 0x400000) != 0) {
            this.resetTimers();
            this.stats[0] = 0;
            return;
        }
        if (this.stats[5] == 0) {
            return;
        }
        if (this.stats[2] < 0) {
            return;
        }
        int n = this.stats[0];
        this.stats[0] += Unit.tickDelta();
        int n2;
        if ((n2 = this.stats[0] - this.getSpawnStat(0)) < 0) {
            return;
        }
        if (n < this.getSpawnStat(0)) {
            this.resetTimers();
            this.stats[1]++;
            ScreenCanvas.playSound(0, 26, 2);
            ScreenCanvas.pushHistory(7, 159, this.x, this.y, -1);
        }
        // True once per 42-tick boundary. For example from 40 to 44 crosses 42.
        if (n2 / 42 != (n2 + Unit.tickDelta()) / 42 && this.spawnChildren()) {
            this.stats[0] = 0;
        }
        this.stepPath();
    }

    private void resetTimers() {
        this.stats[4] = 0;
        this.stats[3] = 0;
    }

    /**
     * Skips empty groups (up to 3 per row), then spawns one child of the current group. It returns
     * true when no child could be made or all groups are done.
     */
    private boolean spawnChildren() {
        while (this.stats[3] < 3 && this.getSpawnCount() == 0) {
            this.stats[3]++;
        }
        if (this.stats[3] >= 3) {
            return true;
        }
        Unit u = this.createChild(this.getSpawnType(), 1, 0);
        if (u == null) {
            return true;
        }
        u.stats[5] = this.index;
        u.stats[6] = this.stats[5];
        u.stats[42] = this.index;
        if (Unit.isSpecial(u.stats[35])) {
            ScreenCanvas.actors[u.stats[42]].applyCommand(50, -1, -1);
        }
        u.changeState(5);
        this.stats[4]++;
        if (this.stats[4] >= this.getSpawnCount()) {
            this.stats[4] = 0;
            this.stats[3]++;
        }
        return false;
    }

    private int getPairedAmount() {
        return ScreenCanvas.actors[this.stats[42]].stats[6];
    }

    private Unit findCarried() {
        if (this.stats[7] <= 0) {
            return null;
        }
        return ScreenCanvas.getUnitSlot(this.stats[7]);
    }

    /**
     * Group size = base + per-wave growth * wave. For example 2 + 1*3 = 5 on wave 3.
     */
    private int getSpawnCount() {
        return this.getSpawnStat(2 + this.stats[3] * 3) + this.getSpawnStat(3 + this.stats[3] * 3) * this.stats[1];
    }

    private int getSpawnType() {
        return this.getSpawnStat(1 + this.stats[3] * 3);
    }

    /**
     * Special types reuse the linked object from `findCarried`, which can be null, by unhiding it.
     * Others reuse a dead kind-20 unit once `enemiesBeaten` > 0, or allocate a new one. It returns
     * null if none is free.
     */
    private Unit createChild(int n, int n2, int n3) {
        Unit u;
        if (Unit.isSpecial(n)) {
            if ((u = this.findCarried()) != null) {
                u.flags &= ~0x800000;
            }
            return u;
        }
        int n4;
        if ((n4 = enemiesBeaten > 0 ? Unit.findFreeSpawn() : -1) == -1 && (n4 = ScreenCanvas.findBuildingIndex(29, 0)) == -1) {
            return null;
        }
        (u = ScreenCanvas.itemSlots[n4]).stats[35] = n;
        u.stats[2] = 0;
        u.mapId = u.getStat(0);
        u.kind = 20;
        u.assignTarget(n2, n3, -1);
        return u;
    }

    private static int findFreeSpawn() {
        for (int i = 0; i < ScreenCanvas.hudPosition; ++i) {
            if (ScreenCanvas.itemSlots[i].kind == 20 && ScreenCanvas.itemSlots[i].stats[0] == 6 && !Unit.isSpecial(ScreenCanvas.itemSlots[i].stats[35])) {
                return i;
            }
        }
        return -1;
    }

    private int getSpawnStat(int n) {
        return Unit.spawnStatOf(this.stats[2], n);
    }

    /**
     * Spawn table rows have 10 columns: column 0 is the delay, then 3 groups of type, base count
     * and growth.
     */
    private static int spawnStatOf(int n, int n2) {
        return spawnTable[n * 10 + n2];
    }

    /**
     * Re-shows and unpauses the cursor, clears the selection pulse and forces a new pick.
     */
    final void resetUnit() {
        this.flags &= ~0x880000;
        this.setFrame(0);
        pulse = 0;
        pulseDir = 2;
        Unit.resetCursor();
    }

    /**
     * Moves the cursor one tile (32x16 px) in direction n. If something is selected it keeps
     * stepping until it leaves that object's area. It is clamped to the map edges and returns
     * whether the position changed.
     */
    private boolean moveDir(int n) {
        boolean bl = false;
        int n4 = this.x;
        int n5 = this.y;
        if (selectedUnitId != -1) {
            Unit u = ScreenCanvas.getSprite(selectedUnitId);
            int n3;
            int n2;
            if (u.kind == 20) {
                n3 = 4096;
                n2 = 4096;
            } else {
                n3 = 12288;
                n2 = 6144;
            }
            // step past the currently selected object
            while (ScreenCanvas.isWithinBox(n4, n5, u.x, u.y, n3, n2)) {
                n4 += dirX[n] * 8192;
                n5 += dirY[n] * 4096;
            }
        } else {
            n4 += dirX[n] * 8192;
            n5 += dirY[n] * 4096;
        }
        // Clamps leave 16 px on the left, 40 px at the top and half a tile on the right and
        // bottom.
        if (n4 < 4096) {
            n4 = 4096;
        }
        if (n4 >= ScreenCanvas.mapColumns * 8192 - 4096) {
            n4 = ScreenCanvas.mapColumns * 8192 - 4096;
        }
        if (n5 < 10240) {
            n5 = 10240;
        }
        if (n5 >= ScreenCanvas.mapHeight * 4096 - 2048) {
            n5 = ScreenCanvas.mapHeight * 4096 - 2048;
        }
        if (this.x != n4) {
            this.x = n4;
            bl = true;
        }
        if (this.y != n5) {
            this.y = n5;
            bl = true;
        }
        return bl;
    }

    private static int tickDelta() {
        return ScreenCanvas.borderWidth;
    }

    /**
     * Cursor update. It reads the direction keys, repicks the selection after movement or when
     * dirty, sets the cursor frame by the selection type, follows the selected object and shows
     * its hint once when the selection changes.
     */
    final void handleInput() {
        // A pending unhide is applied before the hidden check, so it takes effect this same tick.
        if (pendingClear) {
            this.flags &= ~0x800000;
            pendingClear = false;
        }
        if ((this.flags & 0x800000) != 0) {
            return;
        }
        if ((this.flags & 0x80000) != 0) {
            return;
        }
        boolean bl = false;
        int n = selectedUnitId;
        int n2 = -1;
        if (MediaResources.isKeyDown(1)) {
            n2 = 2;
        } else if (MediaResources.isKeyDown(2)) {
            n2 = 6;
        } else if (MediaResources.isKeyDown(3)) {
            n2 = 4;
        } else if (MediaResources.isKeyDown(4)) {
            n2 = 0;
        } else if (MediaResources.isKeyDown(7)) {
            n2 = 3;
        } else if (MediaResources.isKeyDown(9)) {
            n2 = 1;
        } else if (MediaResources.isKeyDown(13)) {
            n2 = 5;
        } else if (MediaResources.isKeyDown(15)) {
            n2 = 7;
        }
        if (n2 != -1) {
            bl = this.moveDir(n2);
        }
        if (bl || dirty) {
            selectedUnitId = ScreenCanvas.findNearestSprite(selectedUnitId, dirty);
        }
        if (bl || dirty) {
            switch (Unit.getSelectionType()) {
                case -2: {
                    this.setFrame(3);
                    break;
                }
                case 10: {
                    this.setFrame(0);
                    break;
                }
                case 11: {
                    this.setFrame(1);
                    break;
                }
                case 12: {
                    Unit u = ScreenCanvas.getSprite(selectedUnitId);
                    if (u.stats[0] != 4 && u.stats[0] != 5) {
                        this.setFrame(1);
                        break;
                    }
                    this.setFrame(0);
                    break;
                }
                default: {
                    if (selectedUnitId < 0) {
                        this.snapToGrid();
                    }
                    this.setFrame(0);
                    break;
                }
            }
            dirty = false;
        }
        if (selectedUnitId >= 0) {
            Unit u = ScreenCanvas.getSprite(selectedUnitId);
            this.x = u.x;
            this.y = u.y;
            Unit.advancePulse();
            int n3;
            if (n != selectedUnitId && u.kind == 5 && (n3 = ScreenCanvas.indexOfEntry(u.stats[1])) != -1) {
                byte s = ScreenCanvas.entryTable[n3 + 1];
                byte n4 = ScreenCanvas.entryTable[n3 + 2];
                switch (u.stats[0]) {
                    case 3:
                    case 7: {
                        s = 11;
                        n4 = 1;
                        break;
                    }
                    case 6: {
                        s = 12;
                        n4 = 1;
                        break;
                    }
                }
                ScreenCanvas.playSound(0, s, n4);
            }
        }
        this.stepPath();
    }

    static void resetCursor() {
        selectedUnitId = -1;
        dirty = true;
    }

    /**
     * Selection class: 11 built plot, 12 working building (type 16 excluded), 10 player base, -2
     * resource marker and -1 none.
     */
    static int getSelectionType() {
        if (selectedUnitId < 0) {
            return -1;
        }
        Unit u = ScreenCanvas.getSprite(selectedUnitId);
        if (u.kind == 2) {
            return 11;
        }
        if (u.kind == 5) {
            switch (u.stats[1]) {
                case 16: {
                    return -1;
                }
            }
            return 12;
        }
        if (u.kind == 6) {
            return 10;
        }
        if (u.kind == 18) {
            return -2;
        }
        return -1;
    }

    /**
     * Cursor overlay. Outside buildable ground it shows a blocked icon, otherwise the free worker
     * count. It also shows the progress of a selected building or the amount at a selected marker.
     */
    final void drawStatus() {
        if ((this.flags & 0x800000) != 0) {
            return;
        }
        int n = (this.x + Unit.camera.x >> 8) + 0;
        int n2 = (this.y + Unit.camera.y >> 8) + 0;
        Unit u = null;
        boolean bl = false;
        boolean bl2 = false;
        if (selectedUnitId >= 0) {
            u = ScreenCanvas.getSprite(selectedUnitId);
        }
        if (selectedUnitId >= 0) {
            if (u.kind == 5) {
                bl = true;
            } else if (u.kind == 18) {
                bl2 = true;
            }
        }
        // Draw 10 px higher than the anchor.
        this.offsetY = 2560;
        this.drawOnScreen();
        if (!bl2 && this.frame == 0) {
            // screen position to isometric tile column and row
            if (!ScreenCanvas.isCellPassable((this.x + 4098048 - (this.y - 2049024 << 1)) / 8192, (this.x + 4098048 + (this.y - 2049024 << 1)) / 8192)) {
                Unit.spriteSets[66].drawFrame(3, n, n2 - 10, 0);
            } else if (Unit.freeWorkers > 0) {
                Unit.spriteSets[66].drawFrame(4 + Unit.freeWorkers - 1, n, n2 - 10, 0);
            }
        }
        if (bl) {
            this.drawProgress(n, n2 - 43);
        }
        if (bl2) {
            ScreenCanvas.drawIconAt(u.stats[1], n, n2 - 40, true);
            ScreenCanvas.drawNumberPanel(u.stats[3], n, n2 - 40);
        }
    }

    /**
     * Isometric diamond around a footprint of n3 x n4 tiles. The half sizes scale by n5 with
     * factor 228/256 and 116/256. Mode n6 0 draws the whole outline in one colour. 1 and 2 draw
     * the back or front half with the pulse growing it, and only on even `pulseTimer` values.
     */
    private static void drawDiamond(int n, int n2, int n3, int n4, int n5, int n6) {
        int n7 = n5 * 228 >> 1;
        int n8 = n5 * 116 >> 1;
        int n9 = n << 8;
        int n10 = n2 << 8;
        int n11 = n9 - (n3 + n4 + 2) * n7 >> 8;
        int n12 = n10 + (n3 - n4) * n8 >> 8;
        int n13 = n9 + (n3 - n4) * n7 >> 8;
        int n14 = n10 - (n3 + n4 + 2) * n8 >> 8;
        int n15 = n9 + (n3 + n4 + 2) * n7 >> 8;
        int n16 = n10 + (-n3 + n4) * n8 >> 8;
        int n17 = n9 + (-n3 + n4) * n7 >> 8;
        int n18 = n10 + (n3 + n4 + 2) * n8 >> 8;
        if (n6 == 0) {
            Unit.drawPoly(16696594, n11, n12, n13, n14, n15, n16, n17, n18, n6, 0);
            return;
        }
        // Pulse 0-7 widens the outline by up to 5 px horizontally and half that vertically.
        int n19 = pulse * 219 >> 8;
        int n20 = n19 >> 1;
        if ((pulseTimer & 1) == 0) {
            Unit.drawPoly(16696594, n11 - n19, n12, n13, n14 - n20, n15 + n19, n16, n17, n18 + n20, n6, 0);
            Unit.drawPoly(16696594, n11 - (n19 + 1), n12, n13, n14 - (n20 + 1), n15 + (n19 + 1), n16, n17, n18 + (n20 + 1), n6, 0);
            Unit.drawPoly(16748304, n11 - (n19 + 2), n12, n13, n14 - (n20 + 2), n15 + (n19 + 2), n16, n17, n18 + (n20 + 2), n6, 0);
            Unit.drawPoly(16748304, n11 - (n19 + 3), n12, n13, n14 - (n20 + 3), n15 + (n19 + 3), n16, n17, n18 + (n20 + 3), n6, 0);
            Unit.drawPoly(13916180, n11 - (n19 + 4), n12, n13, n14 - (n20 + 4), n15 + (n19 + 4), n16, n17, n18 + (n20 + 4), n6, 1);
            Unit.drawPoly(13916180, n11 - (n19 + 5), n12, n13, n14 - (n20 + 5), n15 + (n19 + 5), n16, n17, n18 + (n20 + 5), n6, 2);
        }
    }

    private static void drawPoly(int n, int n2, int n3, int n4, int n5, int n6, int n7, int n8, int n9, int n10, int n11) {
        Unit.canvas.setColor(n);
        if (n10 == 1 || n10 == 0) {
            MediaResources.drawLine(n2 + n11, n3 - n11, n4 - n11, n5 + n11);
            MediaResources.drawLine(n4 + n11, n5 + n11, n6 - n11, n7 - n11);
        }
        if (n10 == 2 || n10 == 0) {
            MediaResources.drawLine(n6 - n11, n7 + n11, n8 + n11, n9 - n11);
            MediaResources.drawLine(n8 - n11, n9 - n11, n2 + n11, n3 + n11);
        }
    }

    /**
     * `pulse` bounces between 0 and 7 in steps of `pulseDir` (2). Movement pauses while
     * `pulseTimer` runs down.
     */
    private static void advancePulse() {
        if (pulseTimer == 0) {
            Unit.pulse += pulseDir;
            if (Unit.pulse >= 7 || Unit.pulse <= 0) {
                pulseDir = -pulseDir;
            }
        }
        if (pulseTimer > 0) {
            pulseTimer = 0 > pulseTimer - 1 ? 0 : pulseTimer - 1;
        }
    }

    private void drawProgress(int n, int n2) {
        if (selectedUnitId == -1) {
            return;
        }
        Unit u = ScreenCanvas.getSprite(selectedUnitId);
        if (u.kind != 5) {
            return;
        }
        int n3 = u.stats[1];
        short[] sArray = unitTypes[n3];
        switch (u.stats[0]) {
            case 3: {
                // Progress bar 50 px wide, filled by elapsed build time.
                Unit.fillBar(n - 25, n2 - 2, 50, 4, 0, 0, 65280, (sArray[0] - u.stats[24]) * 50 / sArray[0]);
                int n4 = Unit.countUnpaid(u);
                if (n4 > 0) {
                    // Centres the unpaid material icons, 37 px wide with 6 px gaps.
                    int n5 = n - (n4 * 37 + (n4 - 1) * 6 >> 1) + 18;
                    int n6 = n2 - 18;
                    for (int i = 0; i < 2; ++i) {
                        if (Unit.getCostAmount(n3, i) - u.stats[2 + i] > 0) {
                            ScreenCanvas.drawIconAt(Unit.getCostResource(n3, i), n5, n6, false);
                            ScreenCanvas.writeBytesFromStart(null);
                            ScreenCanvas.appendInt(u.stats[2 + i]);
                            ScreenCanvas.appendChar('/');
                            ScreenCanvas.appendInt(Unit.getCostAmount(n3, i));
                            ScreenCanvas.setSpriteState(4, 2);
                            ScreenCanvas.drawSpriteBuffer(4, ScreenCanvas.textBytes, n5, n6 - 18, 3, -1, -1);
                            n5 += 43;
                        }
                    }
                    return;
                }
                break;
            }
            case 4: {
                if (u.stats[26] == -1) {
                    return;
                }
                Unit u2;
                if (!(u2 = ScreenCanvas.itemSlots[u.stats[26]]).isGathered()) {
                    return;
                }
                int n7 = 24 + u2.stats[42];
                int n8 = Unit.spriteSets[65].width(n7);
                int n9 = Unit.spriteSets[65].height(n7);
                Unit.spriteSets[65].drawFrame(n7, n - 25 + (n8 >> 1), n2 - 2 - (n9 >> 1) - 1, 0);
                int n10 = Unit.getWorkTicks(u.stats[1]) * u2.stats[44];
                // Fill shrinks as the worker's remaining time runs out.
                Unit.fillBar(n - 25, n2 - 2, 50, 4, 0, 0, 65535, (n10 - u2.stats[41]) * 50 / n10);
                break;
            }
        }
    }

    /**
     * Bar with background fill, border and a filled part n8 px wide including the border. n8 of 2
     * or less draws no fill.
     */
    static void fillBar(int n, int n2, int n3, int n4, int n5, int n6, int n7, int n8) {
        Unit.canvas.setColor(n5);
        Unit.canvas.fillRect(n + 1, n2 + 1, n3 - 2, n4 - 2);
        Unit.canvas.setColor(n6);
        Unit.canvas.drawRect(n, n2, n3 - 1, n4 - 1);
        Unit.canvas.setColor(n7);
        Unit.canvas.fillRect(n + 1, n2 + 1, n8 - 2, n4 - 2);
    }

    /**
     * Direction index from point 2 to point 1 on the 0-7 scale. Without bl only the diagonals 1,
     * 3, 5 and 7 come out. With bl, moves whose x/y ratio is under 0.5 give a straight direction.
     */
    static int directionOf(int n, int n2, int n3, int n4, boolean bl) {
        int n5 = n - n3;
        int n6 = n2 - n4;
        if (bl) {
            int n7 = n6 != 0 ? ((n5 >= 0 ? n5 : -n5) << 8) / (n6 >= 0 ? n6 : -n6) : 256;
            if (n7 < 128) {
                if ((n5 >= 0 ? n5 : -n5) > (n6 >= 0 ? n6 : -n6)) {
                    if (n5 > 0) {
                        return 4;
                    }
                    return 0;
                }
                if (n6 > 0) {
                    return 2;
                }
                return 6;
            }
        }
        if (n5 >= 0 && n6 <= 0) {
            return 5;
        }
        if (n5 <= 0 && n6 <= 0) {
            return 7;
        }
        if (n5 >= 0 && n6 >= 0) {
            return 3;
        }
        if (n5 <= 0 && n6 >= 0) {
            return 1;
        }
        return 0;
    }

    static void setCanvas(Graphics graphics) {
        canvas = graphics;
    }

    static void initEvents() {
        Unit.eventCount = 0;
        Unit.eventBuffer = new short[160];
    }

    static void releaseEvents() {
        Unit.eventCount = 0;
        Unit.eventBuffer = null;
    }

    /**
     * Appends an event rectangle. There is no capacity check beyond 32 records.
     */
    static void addEvent(int n, int n2, int n3, int n4, int n5) {
        int n6 = eventCount * 5;
        Unit.eventBuffer[n6 + 0] = (short) n;
        Unit.eventBuffer[n6 + 1] = (short) n2;
        Unit.eventBuffer[n6 + 2] = (short) n3;
        Unit.eventBuffer[n6 + 3] = (short) n4;
        Unit.eventBuffer[n6 + 4] = (short) n5;
        ++eventCount;
    }

    private static int eventX(int n) {
        return Unit.eventBuffer[n * 5 + 1] << 8;
    }

    private static int eventY(int n) {
        return Unit.eventBuffer[n * 5 + 2] << 8;
    }

    private static int eventWidth(int n) {
        int n2 = n * 5;
        return Unit.eventBuffer[n2 + 3] - Unit.eventBuffer[n2 + 1] << 8;
    }

    private static int eventHeight(int n) {
        int n2 = n * 5;
        return Unit.eventBuffer[n2 + 4] - Unit.eventBuffer[n2 + 2] << 8;
    }

    /**
     * Inclusive pixel hit test against rectangle record n. -1 never matches.
     */
    private static boolean containsPoint(int n, int n2, int n3) {
        if (n == -1) {
            return false;
        }
        int n4 = n * 5;
        if (n2 >> 8 < Unit.eventBuffer[n4 + 1]) {
            return false;
        }
        if (n2 >> 8 > Unit.eventBuffer[n4 + 3]) {
            return false;
        }
        if (n3 >> 8 < Unit.eventBuffer[n4 + 2]) {
            return false;
        }
        if (n3 >> 8 > Unit.eventBuffer[n4 + 4]) {
            return false;
        }
        return true;
    }

    private static int findEvent(int n) {
        return Unit.indexOf(eventBuffer, eventCount, 5, 0, n);
    }

    static void markEventArea(int n, int n2) {
        int n3 = Unit.findEvent(n);
        ScreenCanvas.markArea(Unit.eventX(n3), Unit.eventY(n3), Unit.eventWidth(n3), Unit.eventHeight(n3), n2);
    }

    /**
     * Per-frame draw, dispatched by kind. Delayed or hidden units are skipped.
     */
    final void render() {
        if (this.delay > 0) {
            return;
        }
        if ((this.flags & 0x800000) != 0) {
            return;
        }
        switch (this.kind) {
            case 2:
            case 5: {
                this.drawBody();
                break;
            }
            case 4: {
                this.drawSelection();
                break;
            }
            case 6: {
                this.drawMarker();
                break;
            }
            case 15:
            case 19: {
                this.drawOnScreen();
                break;
            }
            case 20: {
                this.updateCommand();
                break;
            }
            case 23: {
                this.drawOnScreen();
                break;
            }
            case 29: {
                this.drawHauler();
                break;
            }
            case 30: {
                this.drawCarrier();
                break;
            }
            case 31: {
                this.updateUnitC();
                break;
            }
        }
    }

    /**
     * Sends a walker along the building route from n to n2. Without bl it also clears the tile
     * target.
     */
    private void moveToward(int n, int n2, boolean bl) {
        if (!bl) {
            this.stats[30] = -1;
            this.stats[31] = -1;
        }
        this.setAction(1);
        this.stats[34] = 0;
        this.setRouteFromTile(n, n2, 1, true);
    }

    /**
     * Walk to a free position. The target tile is derived from its fixed-point position. Walking
     * starts from the current tile when bl.
     */
    private void assignMove(int n, int n2, boolean bl) {
        this.setAction(2);
        this.stats[34] = 0;
        this.stats[28] = n;
        this.stats[29] = n2;
        // Screen to isometric tile: column = (px + 16008 - 2*(py - 8004)) / 32. At (16008, 8004)
        // px this gives tile (500, 500)... more exactly column (16008+16008)/32 = 1000 and row
        // 1000 from the second line.
        this.stats[30] = (n + 4098048 - (n2 - 2049024 << 1)) / 8192;
        this.stats[31] = (n + 4098048 + (n2 - 2049024 << 1)) / 8192;
        this.initRoute();
        if (bl) {
            this.syncRouteStart();
        }
        this.advanceRoute();
    }

    private void beginRoute(int n, int n2, boolean bl) {
        this.setAction(2);
        this.stats[34] = 0;
        // tile column and row back to the tile's centre position
        this.stats[28] = (n + n2) * 4096 - 4093952;
        this.stats[29] = (n2 - n) * 2048 + 2049024;
        this.stats[30] = n;
        this.stats[31] = n2;
        this.initRoute();
        if (bl) {
            this.syncRouteStart();
        }
        this.advanceRoute();
    }

    /**
     * Walk toward tile (n2, n3). If it belongs to another building, it first travels the building
     * route to the visible waypoint nearest the tile (`stats[34]` = 1 means a leg is pending).
     * Otherwise it pathfinds to the tile directly.
     */
    private void beginFollow(int n, int n2, int n3) {
        this.stats[30] = n2;
        this.stats[31] = n3;
        int n4 = (n2 + n3) * 4096 - 4093952;
        int n5 = (n3 - n2) * 2048 + 2049024;
        int n6 = n;
        int n7 = ScreenCanvas.nearestUnit(n4, n5);
        if (n6 != n7) {
            byte[] byArray = ScreenCanvas.getPath(n6, n7);
            byte by2 = -1;
            int n8 = -1;
            // Entries 0 and 1 of the route are never chosen as the waypoint.
            for (int i = byArray.length - 1; i > 1; --i) {
                int n9 = ScreenCanvas.actors[byArray[i]].x;
                int n10 = ScreenCanvas.actors[byArray[i]].y;
                if (!ScreenCanvas.isCellEmpty(n9 / 32 >> 8, n10 / 16 >> 8)) continue;
                int n11 = ScreenCanvas.distance(n4, n5, n9, n10);
                if (n8 == -1 || n11 <= n8) {
                    n8 = n11;
                    by2 = byArray[i];
                }
            }
            this.moveToward(n6, n7, true);
            this.setRouteTarget(by2);
            this.stats[34] = 1;
            return;
        }
        this.stats[34] = 0;
        this.stats[5] = n6;
        this.stats[6] = n7;
        this.beginRoute(this.stats[30], this.stats[31], true);
    }

    private void followUnit() {
        Unit u = ScreenCanvas.actors[this.stats[7]];
        this.assignMove(u.x, u.y, false);
        this.stats[34] = 1;
    }

    /**
     * Resets the path cursor. `stats[10]` 12 forces a new pathfind on the first step.
     */
    private void initRoute() {
        this.stats[32] = this.x;
        this.stats[33] = this.y;
        this.stats[26] = 0;
        this.stats[27] = 0;
        this.stats[10] = 12;
    }

    private void moveAlongRoute() {
        this.setAction(1);
        this.setRouteFromTile(this.stats[6], this.stats[5], ScreenCanvas.indexOfStep(this.stats[6], this.stats[5], this.stats[7]), true);
    }

    /**
     * Moves by velocity times frame delta. On arrival within one step it snaps to the waypoint and
     * picks the next one. A tolerance that is very thin on one axis is doubled so straight moves
     * still register.
     */
    private boolean stepVelocity() {
        if (!this.isMoving()) {
            return false;
        }
        int n3 = this.stats[26] * Unit.tickDelta();
        int n = this.stats[27] * Unit.tickDelta();
        this.x += n3;
        this.y += n;
        int n4 = n3 << 1 >= 0 ? n3 << 1 : -(n3 << 1);
        int n5 = n << 1 >= 0 ? n << 1 : -(n << 1);
        if (n4 < n5 >> 4) {
            n4 <<= 1;
        } else if (n5 < n4 >> 4) {
            n5 <<= 1;
        }
        if (ScreenCanvas.isWithinBox(this.x, this.y, this.stats[32], this.stats[33], n4, n5)) {
            this.x = this.stats[32];
            this.y = this.stats[33];
            this.advanceRoute();
        }
        return true;
    }

    /**
     * Called at each waypoint. At the final target it either starts the pending leg or runs the
     * kind's arrival handler. Otherwise it takes the next route or path step.
     */
    private void advanceRoute() {
        if (this.kind == 29 && this.stats[1] == 1) {
            ScreenCanvas.updateRoute(ScreenCanvas.actors[this.stats[5]].index, ScreenCanvas.actors[this.stats[6]].index);
        }
        if (this.stats[32] == this.stats[28] && this.stats[33] == this.stats[29]) {
            if (this.stats[34] != 0) {
                this.stats[34] = 0;
                if (this.stats[0] != 1) {
                    this.markTileOccupied(false);
                    this.moveAlongRoute();
                    return;
                }
                this.beginRoute(this.stats[30], this.stats[31], true);
            } else {
                if (this.kind == 29) {
                    if (this.stats[1] != 3) {
                        this.resolveTask(this.stats[2]);
                        return;
                    }
                    this.resetUnitAction();
                    return;
                }
                if (this.kind == 30) {
                    this.updateWaitA();
                    return;
                }
                if (this.kind == 20) {
                    this.handleArrival(true);
                    return;
                }
            }
        } else {
            if (this.stats[0] == 1) {
                this.nextRouteStep(this.stats[5], this.stats[6]);
                return;
            }
            if (this.kind == 20) {
                this.handleArrival(false);
                return;
            }
            this.routeStep(false, true);
        }
    }

    private boolean isMoving() {
        if (this.stats[0] != 1 && this.stats[0] != 2) {
            return false;
        }
        return true;
    }

    private boolean isGathering() {
        if (this.stats[0] != 4) {
            return false;
        }
        if (this.stats[45] == 0) {
            return false;
        }
        return true;
    }

    private int getSpeed() {
        return this.stats[4];
    }

    /**
     * Points the velocity at (n, n2) at the unit's speed and sets the walk frame. A zero distance
     * stops it.
     */
    private void steer(int n, int n2, boolean bl) {
        if (bl) {
            this.computeDirection(n, n2);
        }
        int n4 = n - this.x;
        int n5 = n2 - this.y;
        int n3;
        if ((n3 = MediaResources.isqrt((long) n4 * n4 + (long) n5 * n5)) > 0) {
            this.stats[26] = n4 * this.getSpeed() / n3;
            this.stats[27] = n5 * this.getSpeed() / n3;
        } else {
            this.stats[26] = 0;
            this.stats[27] = 0;
        }
        this.stats[32] = n;
        this.stats[33] = n2;
        this.setFrame(this.walkFrame());
    }

    /**
     * One tile step of the path. It refills up to 12 steps when the cached ones run out. Results:
     * -3 at the goal, -2 no path, -4 blocked by an occupant (the step is retried), -1 moving.
     */
    private int routeStep(boolean bl, boolean bl2) {
        this.stats[10]++;
        if (this.stats[10] >= this.stats[23]) {
            this.stats[10] = 0;
            this.stats[23] = 0;
            if (this.stats[24] == this.stats[30] && this.stats[25] == this.stats[31]) {
                if (this.x == this.stats[28] && this.y == this.stats[29] || this.stats[28] == -1) {
                    return -3;
                }
            } else {
                ScreenCanvas.findPath(this.stats[24], this.stats[25], this.stats[30], this.stats[31], true);
                if (ScreenCanvas.pathStepCount == 0) {
                    return -2;
                }
                // At most 12 steps fit in `stats[11..22]`.
                this.stats[23] = ScreenCanvas.pathStepCount < 12 ? ScreenCanvas.pathStepCount : 12;
                System.arraycopy(ScreenCanvas.pathBuffer, 0, this.stats, 11, this.stats[23]);
            }
        }
        if (this.stats[23] != 0) {
            // each step packs dx in the low nibble and dy in the high nibble, offset by one
            int n = this.stats[11 + this.stats[10]];
            // For example 0x21 gives dx 0, dy +1.
            Unit.stepDx = (n & 0xF) - 1;
            Unit.stepDy = ((n & 0xF0) >> 4) - 1;
            int n4 = this.stats[24] + Unit.stepDx;
            int n5 = this.stats[25] + Unit.stepDy;
            if (ScreenCanvas.getCellValue(n4, n5) != -1) {
                this.stats[10]--;
                return -4;
            }
            if (bl) {
                this.markTileOccupied(false);
            }
            this.stats[24] = n4;
            this.stats[25] = n5;
            if (bl) {
                this.markTileOccupied(true);
            }
        }
        if (bl2 && this.stats[10] == 0 && this.stats[23] > 1) {
            // Aims at the tile centre only on the first step of a new batch, otherwise one tile
            // ahead.
            this.steer((this.stats[24] + this.stats[25]) * 4096 - 4093952, (this.stats[25] - this.stats[24]) * 2048 + 2049024, true);
        } else if (this.stats[24] == this.stats[30] && this.stats[25] == this.stats[31]) {
            this.steer(this.stats[28], this.stats[29], true);
        } else {
            this.steer(this.x + (Unit.stepDx + Unit.stepDy) * 4096, this.y + (Unit.stepDy - Unit.stepDx) * 2048, true);
        }
        return -1;
    }

    /**
     * Starts the building route from n to n2 at index n3. It heads from that entry to the next, or
     * stays on the last entry.
     */
    private void setRouteFromTile(int n, int n2, int n3, boolean bl) {
        this.stats[5] = n;
        this.stats[6] = n2;
        this.setRouteTarget(ScreenCanvas.getPathCost(n, n2));
        this.stats[10] = n3 + 1;
        byte[] byArray;
        byte by = (byArray = ScreenCanvas.getPath(n, n2))[n3];
        byte by2;
        if (n3 + 1 >= byArray.length) {
            by2 = by;
        } else {
            by2 = byArray[n3 + 1];
        }
        this.setRouteTo(by, by2, bl);
    }

    private void setRouteTo(int n, int n2, boolean bl) {
        Unit u = ScreenCanvas.actors[n];
        Unit u2 = ScreenCanvas.actors[n2];
        if (bl) {
            this.x = u.x;
            this.y = u.y;
        }
        this.stats[8] = n;
        this.stats[9] = n2;
        this.steer(u2.x, u2.y, true);
    }

    private void nextRouteStep(int n, int n2) {
        this.stats[10]++;
        byte[] byArray = ScreenCanvas.getPath(n, n2);
        this.setRouteTo(this.stats[9], byArray[this.stats[10]], true);
    }

    private void syncRouteStart() {
        this.stats[24] = (this.x + 4098048 - (this.y - 2049024 << 1)) / 8192;
        this.stats[25] = (this.x + 4098048 + (this.y - 2049024 << 1)) / 8192;
    }

    private void setRouteTarget(int n) {
        this.stats[7] = n;
        this.stats[28] = ScreenCanvas.actors[n].x;
        this.stats[29] = ScreenCanvas.actors[n].y;
    }

    /**
     * Only diagonal directions, so `frameFor` picks one of 4 frames.
     */
    private void computeDirection(int n, int n2) {
        this.stats[3] = Unit.directionOf(this.x, this.y, n, n2, false);
    }

    /**
     * Marks the walker's tile as occupied (1 while not in action 2) or clears it.
     */
    private void markTileOccupied(boolean bl) {
        int n = bl && this.stats[0] != 2 ? 1 : 0;
        ScreenCanvas.setCell(this.stats[24], this.stats[25], n, bl ? this.index : -1);
    }

    private int walkFrame() {
        if (this.kind == 29) {
            return this.haulerFrame();
        }
        if (this.kind == 30) {
            return this.carrierFrame();
        }
        if (this.kind == 20) {
            return this.computeFrame();
        }
        return -1;
    }

    /**
     * Maps diagonal direction 1, 3, 5 or 7 to frame offset 3, 2, 0 or 1. Other directions use
     * offset 0.
     */
    private static int frameFor(int n, int n2) {
        switch (n2) {
            case 1: {
                return n + 3;
            }
            case 3: {
                return n + 2;
            }
            case 5: {
                return n + 0;
            }
            case 7: {
                return n + 1;
            }
        }
        return n;
    }

    /**
     * Places a new carrier at the tapped tile. The tap is snapped to the tile centre. It is
     * skipped on unwalkable tiles, next to another pending carrier, or without a free worker and
     * unit.
     */
    static void spawnFromPoint(int n, int n2) {
        int n3 = (n + 4098048 - (n2 - 2049024 << 1)) / 8192;
        int n4 = (n + 4098048 + (n2 - 2049024 << 1)) / 8192;
        if (!ScreenCanvas.isCellPassable(n3, n4)) {
            return;
        }
        n = (n3 + n4) * 4096 - 4093952;
        n2 = (n4 - n3) * 2048 + 2049024;
        if (Unit.isNearPendingCarrier(n, n2)) {
            return;
        }
        int n5 = Unit.findFreeCarrierId();
        if (Unit.freeWorkers > 0 && n5 != -1) {
            Unit u;
            (u = ScreenCanvas.itemSlots[n5]).stats[36] = n;
            u.stats[37] = n2;
            u.stats[30] = n3;
            u.stats[31] = n4;
            u.setState(0);
            // One unit of resource 2 is spent when available, but placement goes ahead without it.
            if (ScreenCanvas.stats[2] >= 1) {
                ScreenCanvas.playerSprite.showEffect(2, -1);
                ScreenCanvas.stats[2]--;
            }
            Unit.freeWorkers--;
            ScreenCanvas.playSound(0, 13, 1);
            ScreenCanvas.showRangeHint(n, n2);
            Unit u2 = ScreenCanvas.getUnitSlot(ScreenCanvas.findUnitIndexByCode(u.spriteId + 4000));
            u2.applyCommand(32, n >> 8, n2 >> 8);
            u2.applyCommand(13, -1, -1);
        }
    }

    /**
     * Carrier (kind 30). Once it has walked out and stands in action 4, it checks nearby plots and
     * then returns with state 2.
     */
    private void updateCarrier() {
        if (this.stats[0] == 0) {
            return;
        }
        if (!this.stepVelocity()) {
            switch (this.stats[0]) {
                case 4: {
                    if (this.checkNearby()) {
                        this.setState(2);
                    }
                    break;
                }
            }
        }
        this.stepPath();
    }

    /**
     * Arrival for a carrier: action 1 ends with state 3. Otherwise the path is stepped, and a goal
     * reached without a fresh pathfind moves it to state 1.
     */
    private void updateWaitA() {
        if (this.stats[0] == 1) {
            this.setState(3);
            return;
        }
        int n = this.stats[10] == 12 ? 1 : 0;
        int n2 = this.routeStep(true, true);
        if (n2 == -3 && n == 0) {
            this.setState(1);
        }
    }

    private void setState(int n) {
        this.stats[2] = n;
        this.stats[41] = 0;
        switch (n) {
            case 0: {
                this.beginFollow(Unit.player.index, this.stats[30], this.stats[31]);
                return;
            }
            case 1: {
                this.setAction(4);
                this.setFrame(this.carrierFrame());
                this.stats[38] = 56;
                this.stats[39] = 0;
                ScreenCanvas.dispatchToObjects(this.spriteId + 4000, 14, -1, -1);
                return;
            }
            case 2: {
                this.followUnit();
                return;
            }
            case 3: {
                this.setAction(0);
                ++Unit.freeWorkers;
                break;
            }
        }
    }

    private static int findFreeCarrierId() {
        return ScreenCanvas.findBuildingIndex(30, -1);
    }

    /**
     * Once the 56-tick cooldown has passed, activates the first idle plot in range (80x48 px in
     * each direction, as fixed point). If a second one is in range it waits another 56 ticks
     * instead. Only after a pass with no second plot does it reveal hidden objects in range and
     * show the total.
     */
    private boolean checkNearby() {
        if (this.stats[38] > 0) {
            this.stats[38] = 0 > this.stats[38] - Unit.tickDelta() ? 0 : this.stats[38] - Unit.tickDelta();
            return false;
        }
        boolean bl = true;
        int n = Unit.searchRangeX();
        int n3 = Unit.searchRangeY();
        boolean bl2 = false;
        int n4 = -1;
        for (int i = 0; i < ScreenCanvas.enemyCount2; ++i) {
            Unit u;
            if ((u = ScreenCanvas.actors[i]).kind == 2 && u.isIdle() && !u.isBuilding() && ScreenCanvas.isWithinBox(this.x, this.y, u.x, u.y, n, n3)) {
                if (bl2) {
                    this.stats[38] = 56;
                    bl = false;
                    break;
                }
                u.applyCommand(43, -1, -1);
                this.stats[39]++;
                n4 = i;
                bl2 = true;
                ScreenCanvas.checkMarkerHits(u.x >> 8, u.y >> 8, 160, 80);
            }
        }
        if (bl && this.stats[39] > 0 && n4 >= 0) {
            ScreenCanvas.pushHistory(3, 158, ScreenCanvas.actors[n4].x, ScreenCanvas.actors[n4].y, this.stats[39]);
        }
        if (bl) {
            for (int i = 0; i < 600; ++i) {
                Unit u;
                if ((u = ScreenCanvas.getUnitSlot(i)) != null && (u.flags & 0x40000) != 0 && (u.flags & 0x800000) != 0
                        && ScreenCanvas.isWithinBox(this.x, this.y, u.x, u.y, n, n3)) {
                    u.flags &= ~0x840000;
                    if (u.kind == 23) {
                        u.stats[0] = 1;
                        u.setFrame(1);
                    }
                }
            }
        }
        return bl;
    }

    private static boolean isNearPendingCarrier(int n, int n2) {
        for (int i = 0; i < ScreenCanvas.hudPosition; ++i) {
            Unit u;
            if ((u = ScreenCanvas.itemSlots[i]).kind == 30 && (u.stats[2] == 0 || u.stats[2] == 1)
                    && MediaResources.isqrt((long) (n - u.stats[36]) * (n - u.stats[36]) + (long) (n2 - u.stats[37]) * (n2 - u.stats[37])) < 8192) {
                return true;
            }
        }
        return false;
    }

    static final int searchRangeX() {
        return 40960;
    }

    static final int searchRangeY() {
        return 24576;
    }

    private int carrierFrame() {
        if (this.stats[0] == 4) {
            return 12;
        }
        return Unit.frameFor(0, this.stats[3]);
    }

    private void drawCarrier() {
        if (this.stats[0] == 0) {
            return;
        }
        this.drawOnScreen();
        this.drawPulse();
    }

    private void updateUnitC() {
        this.drawOnScreen();
    }

    final boolean isVisible() {
        if ((this.flags & 0x1000) != 0) {
            return true;
        }
        return false;
    }

    final boolean isHidden() {
        if ((this.flags & 0x4000) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Counts down the trigger. On reaching 0 it marks it fired (0x4000), hides it if flag 0x2000
     * is set, reports it and fires up to 3 linked sprite requests.
     */
    private void countdownHidden() {
        if (this.isHidden()) {
            return;
        }
        this.stats[3]--;
        if (this.stats[3] > 0) {
            return;
        }
        this.flags |= 0x4000;
        if ((this.flags & 0x2000) != 0) {
            this.flags &= ~0x1000;
        }
        ScreenCanvas.markItemChecked(this.spriteId);
        for (int i = 0; i < 3; ++i) {
            Unit.drawSprite(Unit.findSlot(this.stats[0 + i]));
        }
    }

    /**
     * Condition check for trigger kinds. It only runs while visible (0x1000), and the countdown
     * only runs on ticks where the kind's condition holds.
     */
    private void updateHiddenKind() {
        if ((this.flags & 0x1000) == 0) {
            return;
        }
        if (this.kind == 14 && !this.hasEnoughSpawned()) {
            return;
        }
        if (this.kind == 8 && !this.matchesKind()) {
            return;
        }
        if (this.kind == 9 && !this.stockMeetsGoal()) {
            return;
        }
        if (this.kind == 10 && !this.isNearTarget()) {
            return;
        }
        if (this.kind == 13 && !this.isWaiting()) {
            return;
        }
        if (this.kind == 15 && !this.checkUnitReady()) {
            return;
        }
        if (this.kind == 21 && !this.isCountAtMost()) {
            return;
        }
        if (this.kind == 24 && !this.isLinkedUnitBusy()) {
            return;
        }
        if (this.kind == 25 && !this.hasItemFlag()) {
            return;
        }
        if (this.kind == 26 && !this.hasGoldFor()) {
            return;
        }
        if (this.kind == 27 && !this.matchesType()) {
            return;
        }
        this.countdownHidden();
    }

    final int getCount() {
        return this.stats[4];
    }

    private boolean hasGoldFor() {
        if (breachPenalty >= this.getCount()) {
            return true;
        }
        return false;
    }

    private boolean hasItemFlag() {
        if ((ScreenCanvas.getUnitSlot(this.stats[4]).flags & 1 << this.stats[5]) != 0) {
            return true;
        }
        return false;
    }

    private boolean hasEnoughSpawned() {
        if (builtCounts[this.stats[4]] >= this.stats[5]) {
            return true;
        }
        return false;
    }

    /**
     * Shows a prompt animation. It passes when the linked object is no longer hidden, or when the
     * player taps its rectangle with no dialog open.
     */
    private boolean checkUnitReady() {
        this.mapId = 52;
        this.setFrame(this.stats[5]);
        this.stepPath();
        if ((ScreenCanvas.getUnitSlot(this.stats[4]).flags & 0x800000) == 0) {
            this.mapId = -1;
            return true;
        }
        if (ScreenCanvas.activeDialog == 0 && MediaResources.isKeyPressed(5) && Unit.containsPoint(this.stats[6], ScreenCanvas.playerSprite.x, ScreenCanvas.playerSprite.y)) {
            this.mapId = -1;
            return true;
        }
        return false;
    }

    private boolean matchesKind() {
        Unit u;
        if ((u = ScreenCanvas.actors[this.stats[4]]).stats[0] != this.stats[6]) {
            return false;
        }
        if (this.stats[5] != -1 && u.stats[1] != this.stats[5]) {
            return false;
        }
        return true;
    }

    /**
     * A positive goal needs at least that much stock. A negative goal needs less than its absolute
     * value.
     */
    private boolean stockMeetsGoal() {
        if (this.stats[5] > 0) {
            if (ScreenCanvas.stats[this.stats[4]] >= this.stats[5]) {
                return true;
            }
            return false;
        }
        if (ScreenCanvas.stats[this.stats[4]] < -this.stats[5]) {
            return true;
        }
        return false;
    }

    private boolean isWaiting() {
        if (this.stats[4] > 0) {
            this.stats[4] = 0 > this.stats[4] - Unit.tickDelta() ? 0 : this.stats[4] - Unit.tickDelta();
            return false;
        }
        return true;
    }

    private boolean isNearTarget() {
        if (this.stats[4] == -1) {
            return false;
        }
        Unit u = ScreenCanvas.getUnitSlot(this.stats[4]);
        if (!Unit.containsPoint(this.stats[5], u.x, u.y)) {
            return false;
        }
        return true;
    }

    /**
     * Passes while the group count is at or below `stats[5]`.
     */
    private boolean isCountAtMost() {
        if (ScreenCanvas.countGroupMembers(this.stats[4]) > this.stats[5]) {
            return false;
        }
        return true;
    }

    private boolean isLinkedUnitBusy() {
        return ScreenCanvas.itemSlots[this.stats[4]].isBusy();
    }

    private boolean matchesType() {
        Unit u;
        if ((u = ScreenCanvas.getUnitSlot(this.stats[4])).stats[1] == this.stats[5]) {
            return true;
        }
        return false;
    }

    static int findEffectIndex(int n) {
        for (int i = 0; i < ScreenCanvas.effectCount; ++i) {
            if (ScreenCanvas.effects[i].spriteId == n) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Cached fixed-point bounds, recomputed only when flag 0x200000 marks them stale. Frame
     * offsets are removed so the box stays at the anchor.
     */
    final int[] getBounds() {
        if ((this.flags & 0x200000) == 0) {
            return this.bounds;
        }
        if (this.mapId != -1) {
            if (this.frameTimer >= 0) {
                Unit.spriteSets[this.mapId].getFrameBounds(this.bounds, this.frame, this.frameStep, this.x >> 8, this.y >> 8, this.flags & ~0x10000);
            } else if (this.frame >= 0) {
                Unit.spriteSets[this.mapId].getAnimationBounds(this.bounds, this.frame, this.x >> 8, this.y >> 8, this.flags & ~0x10000);
            } else if (this.frameStep >= 0) {
                Unit.spriteSets[this.mapId].getModuleBounds(this.bounds, this.frameStep, this.x >> 8, this.y >> 8, this.flags & ~0x10000);
            }
            this.bounds[0] = (this.bounds[0] << 8) - this.offsetX;
            this.bounds[1] = (this.bounds[1] << 8) - this.offsetY;
            this.bounds[2] = (this.bounds[2] << 8) - this.offsetX;
            this.bounds[3] = (this.bounds[3] << 8) - this.offsetY;
            this.flags &= ~0x200000;
        }
        return this.bounds;
    }

    /**
     * Sets all four visibility bits when on screen. Flag 0x100000 forces this. The screen spans
     * 240x273 px in fixed point.
     */
    final void updateBounds() {
        if ((this.flags & 0x100000) != 0) {
            this.visibleMask = 15;
            return;
        }
        int n = 0 + Unit.camera.x;
        int n2 = 0 + Unit.camera.y;
        int[] nArray = this.getBounds();
        this.visibleMask = 0;
        if (nArray[0] + n - 61440 < 0 && nArray[2] + n >= 0 && nArray[1] + n2 - 69888 < 0 && nArray[3] + n2 >= 0) {
            this.visibleMask = 15;
        }
    }

    final boolean hasFlag(int n) {
        if ((this.visibleMask & n) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Script command entry. The codes map to flag changes, action changes, position (32, in
     * pixels) and effects. Unknown codes do nothing.
     */
    final void applyCommand(int n, int n2, int n3) {
        switch (n) {
            case 5: {
                this.flags &= ~0x4000;
                this.countdownHidden();
                return;
            }
            case 11: {
                this.flags |= 0x1000;
                this.flags &= ~0x4000;
                return;
            }
            case 12: {
                this.flags &= ~0x1000;
                return;
            }
            case 13: {
                this.flags &= ~0x800000;
                return;
            }
            case 14: {
                this.flags |= 0x800000;
                return;
            }
            case 15: {
                this.flags |= 0x80000;
                return;
            }
            case 16: {
                this.flags &= ~0x80000;
                return;
            }
            case 18: {
                this.target = n2;
                return;
            }
            case 19: {
                this.beginDemolition();
                return;
            }
            case 20: {
                this.setActionFour();
                return;
            }
            case 21: {
                this.setActionFive();
                return;
            }
            case 28: {
                ScreenCanvas.registerUnit(this);
                return;
            }
            case 29: {
                ScreenCanvas.unregisterUnit(this);
                return;
            }
            case 32: {
                this.x = n2 << 8;
                this.y = n3 << 8;
                this.flags |= 0x200000;
                return;
            }
            case 33: {
                this.setFrame(n2);
                return;
            }
            case 34: {
                this.flags |= n2;
                return;
            }
            case 35: {
                this.flags &= ~n2;
                return;
            }
            case 39: {
                this.setActionSeven();
                return;
            }
            case 40: {
                this.setActionThree();
                return;
            }
            case 41: {
                // Commands 41 and 42 hide the building and set action 1 or 0, first leaving the
                // active count if it was in action 2.
                if (this.stats[0] != 1) {
                    if (this.stats[0] == 2) {
                        ScreenCanvas.decrementNeutralLevel();
                    }
                    this.setAction(1);
                    this.flags |= 0x800000;
                    return;
                }
                break;
            }
            case 42: {
                if (this.stats[0] != 0) {
                    if (this.stats[0] == 2) {
                        ScreenCanvas.decrementNeutralLevel();
                    }
                    this.setAction(0);
                    this.flags |= 0x800000;
                    return;
                }
                break;
            }
            case 43: {
                if (this.stats[0] != 2) {
                    this.setAction(2);
                    ScreenCanvas.incrementNeutralLevel();
                    this.flags &= ~0x800000;
                    this.setFrame(this.getFrameByIndex(1) + this.getSide());
                    return;
                }
                break;
            }
            case 46: {
                this.changeState(n2);
                return;
            }
            case 47: {
                this.resetTo(n2);
                return;
            }
            case 49: {
                this.flags &= ~0x400000;
                return;
            }
            case 50: {
                this.flags |= 0x400000;
                return;
            }
            case 51: {
                Unit.spawnFromPool(47, 6, this.x + (n2 << 8), this.y + (n3 << 8));
                ScreenCanvas.playSound(0, 24, 5);
                break;
            }
            case 52: {
                Unit.spawnFromPool(47, 5, this.x + (n2 << 8), this.y + (n3 << 8));
                return;
            }
        }
    }

    private void snapX() {
        // For example x 45 px becomes 48 px, the centre of its 32 px cell.
        this.x = (this.x >> 8) / 32 * 32 + 16 << 8;
    }

    private void snapY() {
        this.y = (this.y >> 8) / 16 * 16 + 8 << 8;
    }

    final void snapToGrid() {
        this.snapX();
        this.snapY();
    }

    private void setTarget(int n, int n2, int n3, int n4, int n5, int n6, int n7, boolean bl) {
        this.stats[2] = n7;
        this.stats[36] = n3;
        this.stats[37] = n4;
        this.stats[38] = n5;
        this.stats[39] = n6;
        if (bl) {
            this.moveToward(n, n2, false);
        }
    }

    /**
     * Kind-29 walker. While working (action 4) it waits out its timer. It then either takes the
     * harvest from its site back toward the player or hands its load to its home building.
     */
    private void updateHauler() {
        if (this.stats[1] == 0 || this.stats[0] == 0) {
            return;
        }
        if (this.stepVelocity()) {
            this.stepPath();
            this.toggleBlink();
            return;
        }
        switch (this.stats[0]) {
            case 4: {
                if (this.stats[45] == 1) {
                    // Site workers animate by resource with a frame from `workFrame`.
                    this.setFrame(this.workFrame(this.stats[42]));
                    this.stepPath();
                    this.toggleBlink();
                }
                if (this.stats[41] > 0) {
                    this.stats[41] = 0 > this.stats[41] - Unit.tickDelta() ? 0 : this.stats[41] - Unit.tickDelta();
                    return;
                }
                if (this.stats[42] == 100) break;
                this.stats[41] = 0;
                Unit u = ScreenCanvas.actors[this.stats[43]];
                int n = Unit.getCost(u.stats[1]);
                if (this.stats[45] == 1) {
                    ScreenCanvas.activateMarker(u.stats[27]);
                    int n2 = ScreenCanvas.damageMarker(u.stats[27], n);
                    this.stats[2] = 8;
                    this.stats[36] = this.stats[42];
                    this.stats[37] = n2;
                    Unit u2 = ScreenCanvas.actors[ScreenCanvas.getPathStart(u.index, Unit.player.index)];
                    this.assignMove(u2.x, u2.y, true);
                    return;
                }
                this.deliverLoad(this.stats[43], this.stats[42], n, false);
                break;
            }
        }
    }

    /**
     * Arrival handler for kind-29 haulers, keyed by the job code in `stats[2]` set through
     * `setTarget`. Codes 0-8 cover input drop-off, output pickup and resale, material delivery and
     * harvest return.
     */
    private void resolveTask(int n) {
        Unit u = ScreenCanvas.actors[this.stats[6]];
        Unit u2 = ScreenCanvas.actors[this.stats[5]];
        switch (n) {
            case 0: {
                int n2 = Unit.indexOfSlotType(this.stats[36], unitTypes[u.stats[1]]);
                u.stats[12 + n2] -= this.stats[37];
                u.addSlot(n2, this.stats[37]);
                u.showEffect(this.stats[36], -this.stats[37]);
                this.setAction(0);
                u.shipOutput(this);
                if (this.stats[0] == 0) {
                    this.setTarget(this.stats[6], this.stats[5], this.stats[38], this.stats[39], 100, 0, 1, true);
                }
                break;
            }
            case 1: {
                this.setAction(0);
                if (this.stats[1] == 1) {
                    if (u2.kind == 2) {
                        this.resetUnitAction();
                        return;
                    }
                    u2.requestInputs(this);
                }
                break;
            }
            case 2: {
                this.setAction(0);
                u.shipOutput(this);
                if (this.stats[0] == 0) {
                    this.setTarget(u.index, player.index, 100, 0, 100, 0, 1, true);
                }
                break;
            }
            case 3: {
                int n2 = this.stats[38];
                int n3 = this.stats[39];
                int n4 = this.stats[5];
                Unit u3;
                if ((u3 = this.findReceiver(n2, this)) != player) {
                    int n5 = Unit.indexOfSlotType(n2, unitTypes[u3.stats[1]]);
                    // The amount is limited to the receiver's free room out of 5.
                    int n6 = 5 - u3.stats[6 + n5] - u3.stats[12 + n5];
                    n3 = n3 < n6 ? n3 : n6;
                    u3.stats[12 + n5] += n3;
                    n4 = u3.index;
                }
                u.addCount(-n3);
                u.stats[15] -= this.stats[39];
                this.setTarget(this.stats[6], n4, n2, n3, 100, 0, 4, true);
                break;
            }
            case 4: {
                this.setAction(0);
                if (u == player) {
                    u.showEffect(this.stats[36], this.stats[37]);
                    ScreenCanvas.stats[this.stats[36]] += this.stats[37];
                    u2.requestInputs(this);
                } else {
                    int n2;
                    if ((n2 = Unit.indexOfSlotType(this.stats[36], unitTypes[u.stats[1]])) != -1) {
                        u.showEffect(this.stats[36], -this.stats[37]);
                        u.stats[12 + n2] -= this.stats[37];
                        u.addSlot(n2, this.stats[37]);
                    } else {
                        ScreenCanvas.stats[this.stats[36]] += this.stats[37];
                    }
                    this.setTarget(this.stats[6], this.stats[5], this.stats[38], this.stats[39], 100, 0, 2, true);
                }
                if (this.stats[36] == 2) {
                    ScreenCanvas.dirtyFlags |= 0x40;
                }
                break;
            }
            case 5: {
                int n2 = 0;
                for (int i = 0; i < 2; ++i) {
                    if (Unit.getCostResource(u.stats[1], i) == this.stats[36]) {
                        n2 = i;
                        break;
                    }
                }
                u.stats[2 + n2] += this.stats[37];
                u.stats[4 + n2] -= this.stats[37];
                u.showEffect(this.stats[36], -this.stats[37]);
                this.setTarget(this.stats[6], this.stats[5], this.stats[38], this.stats[39], 100, 0, 1, true);
                break;
            }
            case 6: {
                this.setAction(0);
                break;
            }
            case 7: {
                this.setAction(4);
                break;
            }
            case 8: {
                this.deliverLoad(this.stats[43], this.stats[36], this.stats[37], true);
                break;
            }
        }
    }

    private static int findFreeHaulerId() {
        return ScreenCanvas.findBuildingIndex(29, 0);
    }

    private void resetUnitAction() {
        this.setAction(0);
        this.stats[1] = 0;
    }

    /**
     * Adds the worker's load n3 to building n and empties the worker. A load type of 100 or an
     * amount of 0 is ignored.
     */
    private void deliverLoad(int n, int n2, int n3, boolean bl) {
        if (n2 != 100 && n3 > 0) {
            Unit u;
            (u = ScreenCanvas.actors[n]).addCount(n3);
            if (u.stats[1] != 14 && bl) {
                u.showEffect(this.stats[42], n3);
            }
            this.stats[42] = 100;
            this.stats[44] = 1;
            this.setAction(0);
        }
    }

    private boolean isActive() {
        if (this.stats[0] != 0) {
            return true;
        }
        return false;
    }

    private boolean isGathered() {
        if (this.stats[0] == 4) {
            return true;
        }
        return false;
    }

    private boolean hasEmptyLoad() {
        if (this.stats[42] == 100) {
            return true;
        }
        return false;
    }

    private int haulerFrame() {
        int n = 0;
        if (this.stats[36] != 100) {
            n = 4;
        }
        return Unit.frameFor(n + defaultMaps[this.stats[35] * 3 + 2], this.stats[3]);
    }

    /**
     * Work frame per resource: 18, 20 or 8. It is one higher while the site's stage is below 2 or
     * at 6 and above.
     */
    private int workFrame(int n) {
        int n2;
        switch (n) {
            case 0: {
                n2 = 18;
                break;
            }
            case 2: {
                n2 = 20;
                break;
            }
            default: {
                n2 = 8;
                break;
            }
        }
        int n4 = ScreenCanvas.actors[this.stats[43]].stats[27];
        int n3;
        if ((n3 = ScreenCanvas.getMarkerCost(n4)) < 2 || n3 >= 6) {
            ++n2;
        }
        return n2;
    }

    private void drawHauler() {
        if (!this.isMoving() && !this.isGathering()) {
            return;
        }
        int n = this.stats[35] * 3;
        Unit.spriteSets[defaultMaps[n + 0]].setStyle(defaultMaps[n + 1]);
        this.drawOnScreen();
        this.drawPulse();
    }

    /**
     * For hauler role 1, flips `stats[42]` every 70 ticks. It is 0 on alternate phases, which is
     * when `drawPulse` shows.
     */
    private void toggleBlink() {
        if (this.stats[1] == 1) {
            if (this.stats[41] > 0) {
                this.stats[41] = 0 > this.stats[41] - 1 ? 0 : this.stats[41] - 1;
                return;
            }
            this.stats[42] = ~this.stats[42];
            this.stats[41] = 70;
        }
    }

    private void drawPulse() {
        if (this.stats[42] != 0) {
            return;
        }
        int n = (this.x + Unit.camera.x >> 8) + 0;
        int n2 = (this.y + Unit.camera.y >> 8) + 0;
        int n3 = Unit.pulseFrame(this.stats[1] != 3 ? (ScreenCanvas.getFrameCounter() >> 2 & 1) : 0);
        Unit.spriteSets[33].drawFrame(n3, n, n2, 0);
    }

    static final int pulseFrame(int n) {
        return 0 + n;
    }

    /**
     * Pool slots are created as kind 0, so all start free.
     */
    static void initPool() {
        pool = new Unit[10];
        for (int i = 0; i < 10; ++i) {
            Unit.pool[i] = new Unit(0, null, -1, -1, -1, 0);
        }
    }

    static void releasePool() {
        if (pool != null) {
            for (int i = 0; i < 10; ++i) {
                Unit.pool[i] = null;
            }
        }
        pool = null;
    }

    private static int findFreePool() {
        for (int i = 0; i < 10; ++i) {
            if (pool[i].kind != 32) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Plays animation n2 of sprite set n once at a fixed-point position. It does nothing if all 10
     * slots are busy.
     */
    private static void spawnFromPool(int n, int n2, int n3, int n4) {
        int n5;
        if ((n5 = Unit.findFreePool()) != -1) {
            Unit u;
            (u = Unit.pool[n5]).kind = 32;
            u.mapId = n;
            u.x = n3;
            u.y = n4;
            u.setFrame(n2);
        }
    }

    static void updateAll() {
        for (int i = 0; i < 10; ++i) {
            Unit.updateOne(i);
        }
    }

    /**
     * A finished effect is freed, and its frame is set to -1 so the next `spawnFromPool` always
     * restarts.
     */
    private static void updateOne(int n) {
        if (n >= 0 && n < 10) {
            Unit u;
            if ((u = pool[n]).kind == 32) {
                if (u.isFrameLast()) {
                    u.kind = 0;
                    u.setFrame(-1);
                    return;
                }
                u.stepPath();
            }
        }
    }

    static void refreshAll() {
        for (int i = 0; i < 10; ++i) {
            Unit u;
            if ((u = Unit.pool[i]).kind == 32) {
                u.drawOnScreen();
            }
        }
    }
}
