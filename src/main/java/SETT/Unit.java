/*
 * Runs every level object through one class whose `kind` picks its role: plots and buildings that
 * get built, staffed, supplied and demolished; the player hub; level triggers; enemy spawners and
 * the kind-20 walkers they send; kind-29 haulers and workers; kind-30 explorers; and a 10-slot
 * pool of one-shot effects (kind 32). Each object is built with the kind constructor, and
 * `resolveLinks` has to run after all of them exist, because it turns the level ids kept in
 * `stats` into list indices. Each frame `tick` runs logic, `updateBounds` and `getBounds` cache a
 * screen box, and `render` draws. Objects share static tables (`unitTypes`, `costTable`,
 * `tileTable`, `spawnTable`), the selection state and the `ScreenCanvas` lists, and positions are
 * fixed point with 8 fraction bits, so 256 is one pixel.
 */
package SETT;

import javax.microedition.lcdui.Graphics;

final class Unit {
    /**
     * Behaviour selector used by `tick`, `render` and `resolveLinks`. It changes at run time: 5
     * becomes 2 in `updateDemolition`, 20 becomes 29 in `changeState(1)`, and a pool slot is 32 while
     * playing and 0 when free.
     */
    int kind;
    /**
     * Bit set read across the class: 0x800000 hides or parks the object (`tick`, `render` and
     * `drawStatus` skip it), 0x80000 pauses `tick` and `handleInput`, 0x200000 marks `bounds`
     * stale, 0x20000 makes animation offsets move the position, bits 1 and 2 mirror those offsets,
     * 0x1000, 0x2000 and 0x4000 drive trigger arming and firing, 0x400000 holds a spawner, and
     * 0x40000 marks hidden objects that an explorer can reveal.
     */
    int flags;
    /**
     * Per-kind slots whose meaning depends on `kind`, so the same index means different things for
     * a building, a walker or a hauler; for most kinds slot 0 is the action written by
     * `setAction`.
     */
    int[] stats;
    /**
     * Level id, truncated to a short; sprite ids are derived from it as 1000 + id and linked
     * objects as 4000 + id.
     */
    int levelObjectId;
    /**
     * Position of this object in the `ScreenCanvas` lists; route and hauler code pass it as a node
     * number.
     */
    int index;
    /**
     * Fixed-point world position with 8 fraction bits; `x >> 8` is the pixel.
     */
    int x;
    int y;
    /**
     * Fixed-point displacement of the current animation step. With flag 0x20000 it has already
     * been added into `x` and `y`, so drawing and bounds subtract it again.
     */
    int offsetX;
    int offsetY;
    int sheetId;
    /**
     * Animation number, truncated to a short by `setFrame`; -1 marks a free pool slot.
     */
    int frame;
    int frameStep;
    /**
     * Ticks spent in the current step. Negative values switch `drawAt` and `getBounds` to
     * whole-animation or single-module drawing.
     */
    int frameTimer;
    /**
     * Cached fixed-point box from `getBounds`, rebuilt only while flag 0x200000 is set; the
     * no-argument constructor leaves it null.
     */
    int[] bounds;
    /**
     * Ticks to wait before `tick` and `render` act on this object, stored as a byte by `setDelay`.
     */
    int delay;
    int drawLayer;
    static SpriteSheet[] spriteSets;
    /**
     * Its x and y are added to every world position before shifting to pixels, so they act as the
     * scroll offset.
     */
    static Unit camera;
    /**
     * Number of records in `actionRecords`; `initBuffers` and `clearBuffers` both reset it.
     */
    static int selectedCount;
    /**
     * Sprite request records, 6 shorts each. Element 0 is the key searched by `findSlot`, and
     * elements 1-4 are the arguments passed to `handleAction`. 768 shorts hold 128 records.
     */
    static short[] actionRecords;
    /**
     * Nine shorts per walker type, read through `lookupTable` and `getStat`: column 0 is the
     * sheet, 1 the style, 2 the frame base, 3 full health, 4 cuts damage by 5 percent per point, 5
     * the speed, 6 the starting `stats[38]`, 7 the mask of attacker rows that can hit it, and 8
     * the amount added to `breachPenalty`.
     */
    static short[] costTable;
    /**
     * The building of type 14, set at load or on completion and cleared on demolition; deliveries
     * to it use `addCount` instead of slot 0.
     */
    static Unit barracksUnit;
    /**
     * Sum of the column-8 values of walkers that reached their goal in state 5; reset by
     * `resetSelection`.
     */
    static int breachPenalty;
    /**
     * Walkers armed with `stats[36]` 1 that died outside state 10. Once it is positive,
     * `createChild` reuses dead walkers.
     */
    static int enemiesBeaten;
    /**
     * One row per building type, 23 rows. Columns read here: 0 build ticks, 1-2 cost resources,
     * 3-4 cost amounts, 5-6 prerequisite types, 7 unlock level, 8 parent, 9 plot type, 10 sheet,
     * 11 draw layer, 12-14 inputs, 15 output, 16 harvest amount, 17 hauler count, 18 work ticks,
     * 19 finished frame, 20 construction frame, 22 combat row. The value 100 means none
     * throughout.
     */
    static short[][] unitTypes;
    /**
     * Column 0 is the largest load of each resource below 13; `maxStackOf` returns 1 for 13 and
     * above.
     */
    static short[][] maxStacks;
    /**
     * Per plot type: column 0 is the sheet, 1 the frame, and 2 and 3 the footprint sizes in tiles.
     */
    static short[][] frameTable;
    /**
     * Buildings of each type counted as built; raised on completion or when loaded finished,
     * lowered on demolition, and read by prerequisites and kind-14 triggers.
     */
    static byte[] builtCounts;
    /**
     * Marks types already printed by `appendMissingPrerequisites`, so repeats are skipped.
     */
    static byte[] prerequisiteListed;
    /**
     * `recruitInto` raises it by the harvest amount when the building's output is resource 2, and
     * `pendingB` counts the other workers; `loadTypes` resets both.
     */
    static int pendingA;
    static int pendingB;
    /**
     * The kind-6 object: source of every hauler route and the default receiver of outputs.
     */
    static Unit player;
    /**
     * Drawn 20 px right of and 10 px below a building under construction.
     */
    static Unit cursor;
    /**
     * Combat rows of 11 shorts, picked by `unitTypes` column 22: 0 capacity, 1 damage, 2 range in
     * 16-px units, 3 cooldown, 4 shot speed, 5 splash radius, 6 splash and red arrow, 7 arrow
     * head, sound and a drain of 4, 8 slow percent, 10 arc factor.
     */
    static short[] tileTable;
    /**
     * Military buildings in carry mode; `updateDeliver` does nothing while it is 1 or less.
     */
    static int militaryCount;
    /**
     * Shared scratch holding the current attacker's target. All attackers share it, so
     * `syncTargetUnit` has to run before each use.
     */
    static Unit targetUnit;
    /**
     * Ten shorts per spawn row: column 0 is the delay in ticks, then group g (0-2) has a type at
     * 1+3g, a base count at 2+3g and a per-wave increase at 3+3g.
     */
    static short[] spawnTable;
    /**
     * Sprite id of the object under the cursor, or -1.
     */
    static int selectedUnitId;
    /**
     * Selection outline growth, stepped by `pulseDir` between 0 and 8; a positive `pulseTimer`
     * freezes it.
     */
    static int pulse;
    static int pulseDir;
    static int pulseTimer;
    /**
     * Forces `handleInput` to recompute the selection and cursor frame on its next call.
     */
    static boolean dirty;
    /**
     * One-shot request to unhide the cursor at the start of `handleInput`.
     */
    static boolean pendingClear;
    /**
     * Eight directions counter-clockwise from +x with screen y pointing down: 0 right, 2 up, 4
     * left, 6 down. `moveDir` scales x steps to 32 px and y steps to 16 px.
     */
    static final int[] dirX = {1, 1, 0, -1, -1, -1, 0, 1};
    static final int[] dirY = {0, -1, -1, -1, 0, 1, 1, 1};
    static Graphics canvas;
    static int eventCount;
    /**
     * Event rectangles of 5 shorts each: id, left, top, right and bottom in pixels; 160 shorts
     * hold 32 records.
     */
    static short[] eventBuffer;
    /**
     * Tile step decoded by the last `routeStep`; it is read back when steering toward the next
     * tile.
     */
    static int stepDx;
    static int stepDy;
    /**
     * 15 when on screen or forced visible, otherwise 0; tested by `hasFlag`.
     */
    int visibleMask;
    /**
     * Three shorts per row: sheet, style and base frame, indexed by `stats[35] * 3`; row 0 is
     * given to new workers and freed walkers.
     */
    static short[] defaultMaps;
    /**
     * Ten reusable effect objects; kind 32 means playing.
     */
    static Unit[] pool;
    /**
     * Explorers (kind 30) free to be sent out. Each one created adds 1, `spawnFromPoint` takes one
     * and `setState(3)` gives it back.
     */
    static int freeWorkers;

    /**
     * Empty placeholder. `sheetId` -1 keeps it from drawing, and `bounds` stays null.
     */
    Unit() {
        this.sheetId = -1;
    }

    /**
     * n2 and n3 are pixel coordinates and are stored shifted into fixed point. For example 10 px
     * becomes 2560. `levelObjectId` is truncated to a short.
     */
    Unit(int sheet, int pixelX, int pixelY, int levelId) {
        this.x = pixelX << 8;
        this.y = pixelY << 8;
        this.sheetId = sheet;
        this.bounds = new int[4];
        this.levelObjectId = (short) levelId;
    }

    /**
     * Values outside -128..127 wrap because the field keeps a byte; 200 becomes -56, which `tick`
     * treats as no delay.
     */
    final void setDelay(int n) {
        this.delay = (byte) n;
    }

    /**
     * Builds a level object of objectKind from levelArgs. Each case copies its arguments into
     * `stats` and registers sprites or counters. Links to other objects stay as level ids until
     * `resolveLinks`.
     */
    Unit(int objectKind, int[] levelArgs, int sheet, int pixelX, int pixelY, int levelId) {
        this(sheet, pixelX, pixelY, levelId);
        this.kind = objectKind;
        // Marks the bounds stale so the first `getBounds` computes them.
        this.flags |= 0x200000;
        switch (this.kind) {
            case 1: {
                // Kind 1 is the cursor: it is unhidden and unpaused, and the selection is reset.
                this.resetUnit();
                break;
            }
            // Kind 2 is an empty plot. `stats[16]` packs args 0 and 1 into its low and high
            // halves, so 3 and 1 give 0x10003, and `canUse` treats each set bit as a blocked
            // building type.
            case 2: {
                this.stats = new int[39];
                this.stats[16] = (levelArgs[1] & 0xFFFF) << 16 | levelArgs[0] & 0xFFFF;
                this.stats[0] = levelArgs[2];
                this.stats[17] = levelArgs[3];
                this.stats[1] = levelArgs[4];
                this.stats[18] = levelArgs[5];
                // The plot's sheet, frame and footprint come from `frameTable`, indexed by its
                // plot type `stats[1]`.
                this.sheetId = this.getFrameByIndex(0);
                ++ScreenCanvas.totalBuildingCount;
                // Plots in action 0 or 1 start parked (hidden) and are not counted active; command
                // 43 wakes them later.
                if (!this.isIdle() && !this.isBuilding()) {
                    ScreenCanvas.incrementActiveBuildings();
                } else {
                    this.flags |= 0x800000;
                }
                this.setFrame(this.getFrameByIndex(1) + this.getSide());
                // Registers sprite 1000 + id; plots with side 1 use the type value plus 5.
                ScreenCanvas.addSprite(1000 + levelId, 2, 56, this.getTypeId() + (this.getSide() == 0 ? 0 : 5), pixelX, pixelY);
                ScreenCanvas.handleAction(14, 1000 + levelId, -1, -1);
                break;
            }
            case 4: {
                // Forcing -1 first makes the next `setFrame` always count as a change, so the
                // step, timer and offsets reset even if `levelArgs[0]` equals the old frame.
                this.setFrame(-1);
                this.setFrame(levelArgs[0]);
                this.stats = new int[1];
                this.stats[0] = levelArgs[1];
                break;
            }
            case 5: {
                // Kind 5 is a building loaded already finished. It has the same layout as a plot,
                // with `stats[1]` holding the building type.
                this.stats = new int[39];
                this.stats[16] = (levelArgs[1] & 0xFFFF) << 16 | levelArgs[0] & 0xFFFF;
                this.stats[0] = levelArgs[2];
                this.stats[17] = levelArgs[3];
                this.stats[1] = levelArgs[4];
                this.stats[18] = this.stats[1];
                // Military types override `stats[18]` with 15 and always use the side-0 frame.
                boolean militaryType = isMilitary(this, false);
                if (militaryType) {
                    this.stats[18] = 15;
                }
                int sideOffset = militaryType ? 0 : this.getSide();
                this.setFrame(unitTypes[this.stats[1]][19] + sideOffset);
                // Command 18 only stores the value into `drawLayer`.
                this.applyCommand(18, unitTypes[this.stats[1]][11], -1);
                // Counts as built at once, so prerequisite checks see it.
                builtCounts[this.stats[1]]++;
                this.flags |= 0x200000;
                ++ScreenCanvas.totalBuildingCount;
                ScreenCanvas.incrementActiveBuildings();
                // Type 16 gets no extra sprite.
                if (this.stats[1] != 16) {
                    ScreenCanvas.addSprite(1000 + levelId, 2, 56, this.getTypeId() + (this.getSide() == 0 ? 0 : 5), pixelX, pixelY);
                    break;
                }
                break;
            }
            case 6: {
                // Kind 6 is the player hub: `loadStats` receives its level arguments and it
                // becomes `player`.
                this.setFrame(0);
                ScreenCanvas.loadStats(levelArgs);
                player = this;
                ScreenCanvas.addSprite(1000 + levelId, 2, 56, 2, pixelX, pixelY);
                break;
            }
            case 7: {
                this.stats = new int[4];
                System.arraycopy(levelArgs, 0, this.stats, 0, 4);
                break;
            }
            // Trigger kinds: `stats[0..2]` hold action-record keys replayed when the trigger
            // fires, `stats[3]` is the countdown, and `stats[4]` onward are the condition
            // parameters.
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
                // Replaces every flag, so the arming (0x1000), one-shot (0x2000) and fired
                // (0x4000) bits come from the level data.
                this.flags = levelArgs[0] << 12;
                // Arguments 1-7 fill `stats[0..6]`; `stats[7]` stays 0.
                System.arraycopy(levelArgs, 1, this.stats, 0, 7);
                break;
            }
            case 11: {
                // Kind 11 stores an even direction offset in `stats[2]` and shows frame 4 plus
                // half of it. Flag 0x20000 lets frame offsets move it, and it is snapped to the
                // tile grid.
                this.stats = new int[6];
                this.setAction(0);
                this.stats[2] = MediaResources.random(0, 3) * 2;
                this.stats[1] = levelArgs[0];
                // The level event id becomes an event record index, or -1.
                this.stats[3] = Unit.findEvent(levelArgs[2]);
                this.stats[5] = levelArgs[3];
                this.setFrame(4 + (this.stats[2] >> 1));
                this.flags |= 0x20000;
                this.snapToGrid();
                break;
            }
            case 18: {
                // Kind 18 is a resource marker; `stats[4]` holds its sprite id until
                // `resolveLinks`.
                this.stats = new int[7];
                System.arraycopy(levelArgs, 0, this.stats, 0, 7);
                ++ScreenCanvas.liveMarkerCount;
                // Kind 18 with `stats[0]` 2 starts hidden and does not fire `incrementVisibleMarkers`.
                if (this.stats[0] == 2) {
                    this.flags |= 0x800000;
                    break;
                }
                ScreenCanvas.incrementVisibleMarkers();
                break;
            }
            case 19: {
                // Kind 19 is a spawner: `stats[5]` and `stats[6]` hold route node ids and
                // `stats[7]` a linked object code, all resolved later, and `resetTo` sets the
                // spawn row.
                this.stats = new int[8];
                this.stats[5] = levelArgs[2];
                this.stats[6] = levelArgs[5];
                this.stats[7] = levelArgs[6];
                this.resetTo(levelArgs[3]);
                // Initial countdown is the negative of `levelArgs[4]` times 14 ticks. For example 5
                // gives -70, and `updateSpawner` counts up toward the wave delay from there.
                this.stats[0] = -(levelArgs[4] * 1000 * 14 / 1000);
                if (levelArgs[3] >= 0) {
                    // A negative spawn row skips the delay offset, and `updateSpawner` returns early
                    // for such rows anyway.
                    this.stats[0] += this.getSpawnStat(0);
                }
                this.setFrame(levelArgs[1]);
                break;
            }
            case 20: {
                // Kind 20 is a walker slot; `stats[35]` is its type, and action 0 keeps it
                // inactive.
                this.stats = new int[46];
                this.stats[0] = 0;
                this.stats[35] = levelArgs[0];
                break;
            }
            case 23: {
                // Kind 23 is a click trigger. With `stats[0]` 0 it starts hidden and carries flag
                // 0x40000, so an explorer passing nearby can reveal it.
                this.stats = new int[3];
                System.arraycopy(levelArgs, 0, this.stats, 0, 3);
                if (this.stats[0] == 0) {
                    this.flags |= 0x800000;
                    this.flags |= 0x40000;
                }
                break;
            }
            case 29: {
                // Kind 29 is a free hauler slot with role 0 and speed 512, which is 2 px per tick
                // when `tickDelta` is 1.
                this.stats = new int[46];
                this.stats[0] = 0;
                this.stats[1] = 0;
                this.stats[35] = levelArgs[0];
                this.stats[4] = 512;
                break;
            }
            case 30: {
                // Kind 30 is an explorer.
                this.stats = new int[46];
                this.stats[0] = 0;
                this.stats[1] = 0;
                this.stats[35] = levelArgs[0];
                this.stats[4] = 512;
                ++Unit.freeWorkers;
                break;
            }
            case 31: {
                // Kind 31 starts hidden on frame 2; `render` only draws it.
                this.setFrame(2);
                this.flags |= 0x800000;
                break;
            }
        }
    }

    /**
     * Second pass, run once every level object exists. It replaces level ids in `stats` with list,
     * event, script or marker indices, so lookups during play index arrays directly. A second call
     * would look up the indices as if they were ids.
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
                // Military buildings loaded finished start in carry mode with task 1 (seek).
                if (Unit.isMilitary(this, true)) {
                    this.initCarry(1);
                }
                // Keeps `barracksUnit` pointing at the type-14 building.
                if (this.stats[1] == 14) {
                    barracksUnit = this;
                }
                break;
            }
            case 8: {
                // Kind 8 compares a listed unit's action and type, so its id becomes that unit's
                // index.
                this.stats[4] = ScreenCanvas.findUnitIndex(this.stats[4]);
                break;
            }
            case 10: {
                // Kind 10 tests whether an object lies inside an event rectangle, so both the
                // object code and the event id are resolved.
                this.stats[4] = ScreenCanvas.findUnitIndexByCode(this.stats[4]);
                this.stats[5] = Unit.findEvent(this.stats[5]);
                break;
            }
            case 13: {
                // Kind 13 is a wait; the value is scaled into ticks, so 3 becomes 42, and
                // `isWaiting` counts that down.
                this.stats[4] = this.stats[4] * 14;
                break;
            }
            case 15: {
                // Kind 15 links an object and a click rectangle (`stats[6]`).
                this.stats[4] = ScreenCanvas.findUnitIndexByCode(this.stats[4]);
                this.stats[6] = Unit.findEvent(this.stats[6]);
                break;
            }
            case 18: {
                // A marker moves onto the sprite it names; when no such sprite exists it keeps its
                // own position.
                this.stats[4] = ScreenCanvas.findSpriteIndex(this.stats[4]);
                if (this.stats[4] != -1) {
                    this.x = ScreenCanvas.objectX[this.stats[4]] << 8;
                    this.y = ScreenCanvas.objectY[this.stats[4]] << 8;
                    if ((this.flags & 0x800000) == 0) {
                        // Bit 1 of `objectFlags` is only set for markers that are not hidden.
                        ScreenCanvas.objectFlags[this.stats[4]] |= 1;
                    }
                }
                break;
            }
            case 19: {
                // Zero means no node and is left as 0.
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
                // Kind 21 counts group members, so it keeps a script index.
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
                // Kinds 25 and 27 read the flags or type of this object through `getUnitSlot`.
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
     * Per-frame logic step: waits out `delay`, skips hidden or paused objects, then runs the
     * update for the kind. Kinds without a case here, such as 1, 18 and 31, do nothing.
     */
    final void tick() {
        // A delayed object also skips `render`, so it appears only once the count reaches 0.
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
                this.advanceAnimation();
                break;
            }
            case 4: {
                this.advanceAnimation();
                break;
            }
            case 5: {
                this.updateBuilding();
                break;
            }
            case 6: {
                this.advanceAnimation();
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
     * Slot 0 is the action for buildings, walkers, haulers and explorers; spawners use it as their
     * timer instead.
     */
    final void setAction(int n) {
        this.stats[0] = n;
    }

    /**
     * Room for 128 six-short records; it has to run before `addActionRecord`.
     */
    static void initBuffers() {
        selectedCount = 0;
        actionRecords = new short[768];
    }

    static void clearBuffers() {
        selectedCount = 0;
        actionRecords = null;
    }

    /**
     * Appends one record, with values truncated to shorts. `findSlot` returns the first record
     * with a key, so a later record with the same key is never replayed.
     */
    static void addActionRecord(int id, int action, int slot, int value, int extra) {
        int offset = selectedCount * 6;
        Unit.actionRecords[offset + 0] = (short) id;
        Unit.actionRecords[offset + 1] = (short) action;
        Unit.actionRecords[offset + 2] = (short) slot;
        Unit.actionRecords[offset + 3] = (short) value;
        Unit.actionRecords[offset + 4] = (short) extra;
        ++selectedCount;
    }

    /**
     * Negative indices (not found from `findSlot`) are ignored, so callers can chain
     * `replayActionRecord(findSlot(id))` directly.
     */
    static void replayActionRecord(int record) {
        if (record < 0) {
            return;
        }
        // Record number times 6 gives its first short; record 3 starts at 18.
        int offset = record * 6;
        ScreenCanvas.handleAction(Unit.actionRecords[offset + 1], Unit.actionRecords[offset + 2], Unit.actionRecords[offset + 3], Unit.actionRecords[offset + 4]);
    }

    /**
     * Number of the record holding id n in field 0, or -1.
     */
    static final int findSlot(int n) {
        return Unit.indexOf(actionRecords, selectedCount, 6, 0, n);
    }

    /**
     * Linear search over records of n2 shorts each, comparing field n3 with key. It returns the
     * record number, not the short offset, or -1. For example, record 2 of stride 6 is found at
     * offset 12.
     */
    private static int indexOf(short[] records, int count, int stride, int field, int key) {
        int offset = 0;
        for (int i = 0; i < count; ++i) {
            if (records[offset + field] == key) {
                return i;
            }
            offset += stride;
        }
        return -1;
    }

    /**
     * Kind 4 draws with the style in `stats[0]`, taken from its level arguments.
     */
    private void drawSelection() {
        if (this.sheetId == -1) {
            return;
        }
        spriteSets[this.sheetId].setStyle(this.stats[0]);
        this.drawOnScreen();
    }

    /**
     * Screen pixel = (x - offsetX + camera.x) >> 8, so the step offset baked into `x` is taken
     * back out; x 2560, offsetX 512 and camera 0 give 8 px.
     */
    private void drawOnScreen() {
        if (this.sheetId == -1) {
            return;
        }
        this.drawAt((this.x - this.offsetX + camera.x >> 8) + 0, (this.y - this.offsetY + camera.y >> 8) + 0);
    }

    /**
     * Only a real change resets the step, timer and offsets. Repeating the current frame leaves
     * playback running, which lets update loops call it every tick.
     */
    final void setFrame(int newFrame) {
        if (newFrame != this.frame) {
            // Stored as a short, so values outside that range wrap.
            this.frame = (short) newFrame;
            this.frameStep = 0;
            this.frameTimer = 0;
            this.offsetX = 0;
            this.offsetY = 0;
            // A new frame changes the sprite box, so the bounds are recomputed.
            this.flags |= 0x200000;
            if ((this.flags & 0x20000) != 0) {
                // With offsets enabled, the first step's offset is applied right away.
                this.applyFrameOffset();
            }
        }
    }

    /**
     * Moves the object by the difference between the previous and the current step offset. It
     * removes the old offset from `x` and `y`, looks up the new one in the sheet's offset tables,
     * scales it to fixed point and adds it.
     */
    private void applyFrameOffset() {
        this.x -= this.offsetX;
        this.y -= this.offsetY;
        // `animStart` gives the first table entry of the animation, so the entry is that plus the
        // step.
        int stepIndex = Unit.spriteSets[this.sheetId].animStart[this.frame] + this.frameStep;
        this.offsetX = Unit.spriteSets[this.sheetId].offsetXs[stepIndex] << 8;
        // Flip bits 1 and 2 of `flags` mirror the offsets horizontally and vertically.
        if ((this.flags & 1) != 0) {
            this.offsetX = -this.offsetX;
        }
        this.offsetY = Unit.spriteSets[this.sheetId].offsetYs[stepIndex] << 8;
        if ((this.flags & 2) != 0) {
            this.offsetY = -this.offsetY;
        }
        this.x += this.offsetX;
        this.y += this.offsetY;
    }

    /**
     * True on the last tick of the last step. A step with duration 0 counts as last as soon as it
     * is reached. The effect pool uses this to free a slot.
     */
    private boolean isFrameLast() {
        if (this.frameStep != Unit.spriteSets[this.sheetId].frameCount(this.frame) - 1) {
            return false;
        }
        int stepDuration;
        if ((stepDuration = Unit.spriteSets[this.sheetId].frameDuration(this.frame, this.frameStep)) != 0 && this.frameTimer != stepDuration - 1) {
            return false;
        }
        return true;
    }

    /**
     * Three draw modes chosen by sign. A timer that is not negative draws step `frameStep` of
     * `frame`. A negative timer with a frame draws the animation by the sheet's own timing. With
     * both negative, `frameStep` is a single module. Flag 0x10000 is masked out of the draw flags.
     */
    private void drawAt(int pixelX, int pixelY) {
        if (this.frameTimer >= 0) {
            Unit.spriteSets[this.sheetId].drawFrame(this.frame, this.frameStep, pixelX, pixelY, this.flags & ~0x10000);
            return;
        }
        if (this.frame >= 0) {
            Unit.spriteSets[this.sheetId].drawAnimation(this.frame, pixelX, pixelY, this.flags & ~0x10000);
            return;
        }
        if (this.frameStep >= 0) {
            Unit.spriteSets[this.sheetId].drawFrame(this.frameStep, pixelX, pixelY, this.flags & ~0x10000);
        }
    }

    /**
     * Moves one tick through the current animation. Each step lasts its sheet duration in ticks,
     * and then the next step starts, marking the bounds stale and, with flag 0x20000, moving the
     * object by the new step offset.
     */
    final void advanceAnimation() {
        if (this.sheetId == -1) {
            return;
        }
        if (this.frameTimer < 0) {
            return;
        }
        int stepDuration = Unit.spriteSets[this.sheetId].frameDuration(this.frame, this.frameStep);
        // Duration 0 holds the step for good.
        if (stepDuration == 0) {
            return;
        }
        ++this.frameTimer;
        // With duration 3 the timer reaches 1 and 2 and returns; on the third tick it resets and
        // the step advances.
        if (stepDuration > this.frameTimer) {
            return;
        }
        this.frameTimer = 0;
        ++this.frameStep;
        this.flags |= 0x200000;
        // On wrap the offsets are zeroed without being subtracted from the position, so the
        // displacement of the finished loop stays and the next loop moves on from there.
        if (this.frameStep >= Unit.spriteSets[this.sheetId].frameCount(this.frame)) {
            this.frameStep = 0;
            this.offsetX = 0;
            this.offsetY = 0;
        }
        if ((this.flags & 0x20000) != 0) {
            this.applyFrameOffset();
        }
    }

    /**
     * Syncs the animation to progress n out of total. With bl it only lets the animation play while
     * it is behind that point. Without it, it jumps straight to step count*progress/total. For example 70 of
     * 140 over 6 steps gives step 3.
     */
    private void advance(int progress, int total, boolean bl) {
        if (this.sheetId == -1) {
            return;
        }
        int stepCount = Unit.spriteSets[this.sheetId].frameCount(this.frame);
        if (bl) {
            // Cross-multiplied comparison: step/(count-1) < progress/total, with no division.
            if (this.frameStep * total < (stepCount - 1) * progress) {
                this.advanceAnimation();
            }
        } else {
            this.frameStep = stepCount * progress / total;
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
     * Arms a walker: `stats[36]` and `stats[37]` take the two values, health and `stats[38]` start
     * from columns 3 and 6, the flash timer clears, and the speed comes from column 5, halved
     * while `stats[38]` is positive. State -1 keeps the current state.
     */
    final void assignTarget(int n, int n2, int state) {
        this.stats[36] = n;
        this.stats[37] = n2;
        this.stats[39] = this.getStat(3);
        this.stats[40] = 0;
        this.stats[38] = this.getStat(6);
        this.stats[4] = this.getStat(5);
        if (state != -1) {
            this.changeState(state);
        }
    }

    /**
     * Per-tick walker logic, with `stats[0]` the action and `stats[2]` the state. Movement comes
     * first: the action timers run only once `stepVelocity` reports the walker standing. Action 0
     * is a free slot and does nothing.
     */
    private void updateAi() {
        if (this.stats[0] == 0) {
            return;
        }
        // `stats[5]` is the spawner that sent the walker. While that spawner is paused (0x80000),
        // a state-5 walker turns back (state 8).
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
                    // Action 5 plays the dying animation through once, then switches to action 6
                    // and its frame.
                    this.stats[41] += Unit.tickDelta();
                    if (!this.isFrameLast()) break;
                    this.stats[41] = 0;
                    this.setAction(6);
                    this.setFrame(this.computeFrame());
                    break;
                }
                case 6: {
                    // Action 6 lingers 140 ticks, then a non-special walker is freed by
                    // `changeState(1)`; special types stay in action 6.
                    this.stats[41] += Unit.tickDelta();
                    if (Unit.isSpecial(this.stats[35]) || this.stats[41] < 140) break;
                    this.changeState(1);
                    break;
                }
            }
        }
        // The animation runs every tick, moving or not.
        this.advanceAnimation();
    }

    /**
     * Arrival handler for kind-20 units, keyed on `stats[2]`. With arrived false it only reports
     * whether the state is one that handles arrival. Actions run only when arrived is true, on reaching
     * the route end.
     */
    private boolean handleArrival(boolean arrived) {
        if (this.stats[2] == 5) {
            if (arrived) {
                // Type 8 gives the object at its goal (`stats[6]`) command 49, clearing its hold
                // flag, and resets that object's action to 0.
                if (Unit.isTypeA(this.stats[35]) || Unit.isDisabled()) {
                    Unit u = ScreenCanvas.actors[this.stats[6]];
                    u.applyCommand(49, -1, -1);
                    u.stats[0] = 0;
                } else if (Unit.isBuilder(this.stats[35])) {
                    Unit u = ScreenCanvas.actors[this.stats[6]];
                    u.applyCommand(19, -1, -1);
                    u.applyCommand(51, 0, 0);
                } else if (Unit.isTypeB(this.stats[35])) {
                    this.stats[39] = this.getStat(3);
                    this.stats[40] = 0;
                    this.stats[38] = this.getStat(6);
                    this.stats[4] = this.getStat(5);
                } else {
                    // Other units convert their breach penalty (column 8) into `breachPenalty`, which
                    // kind-26 triggers compare against (`isBreachPenaltyReached`).
                    breachPenalty += this.getStat(8);
                }
                // Every state-5 arrival ends in state 6, whose action 4 runs `updateGather`.
                this.changeState(6);
            }
            return true;
        }
        if (this.stats[2] == 11) {
            if (arrived) {
                // State 11 has reached the object at `stats[42]` and releases its hold.
                ScreenCanvas.actors[this.stats[42]].applyCommand(49, -1, -1);
                this.changeState(1);
            }
            return true;
        }
        if (this.stats[2] == 8) {
            if (arrived) {
                // State 8 has walked back and is freed.
                this.changeState(1);
            }
            return true;
        }
        if (this.stats[2] == 4) {
            if (arrived) {
                // State 4 delivers one unit: to the player's `stats[13]`, to the barracks count,
                // or into slot 0 of another building, lowering that building's incoming count.
                Unit u;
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
     * Switches a kind-20 unit to state newState and resets its action timer. It returns false for
     * unhandled states, and in that case `stats[2]` and the timer have still been overwritten.
     */
    private boolean changeState(int newState) {
        // The old state is kept so a walker dying in state 10 can keep it.
        int oldState = this.stats[2];
        this.stats[2] = newState;
        this.stats[41] = 0;
        switch (newState) {
            case 0: {
                // State 0 idles in action 7.
                this.setAction(7);
                this.setFrame(this.computeFrame());
                break;
            }
            case 1: {
                // The sheet returns to column 0 of the type's row before the walker is either
                // hidden or turned into a free slot.
                this.sheetId = this.getStat(0);
                this.setFrame(this.computeFrame());
                if (Unit.isSpecial(this.stats[35])) {
                    this.flags |= 0x800000;
                    break;
                }
                // It becomes kind 29 with role 0 and speed 512, as the kind-29 constructor case
                // sets them.
                this.kind = 29;
                this.setAction(0);
                this.stats[1] = 0;
                this.stats[35] = 0;
                this.stats[4] = 512;
                this.sheetId = defaultMaps[0];
                this.setFrame(0);
                break;
            }
            case 2: {
                // Action 5 starts the dying animation; `stats[39]` is zeroed because death can
                // come from callers other than `takeDamage`.
                this.stats[0] = 5;
                this.stats[39] = 0;
                this.setFrame(this.computeFrame());
                // Dying during state 10 keeps state 10, so `drawBar` and `updateCommand` keep
                // treating it as that state. Only other deaths count toward `enemiesBeaten` and
                // show the notice.
                if (oldState == 10) {
                    this.stats[2] = 10;
                    break;
                }
                // Only walkers armed with `stats[36]` 1 count.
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
                // States 4 and 5 walk the building route from `stats[5]` to `stats[6]`.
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
                // Walks back from the goal toward the start, resuming at the route entry it was
                // heading to (`stats[9]`), so it turns around in place.
                this.setAction(1);
                this.setRouteAtStep(this.stats[6], this.stats[5], ScreenCanvas.indexOfStep(this.stats[6], this.stats[5], this.stats[9]), false);
                break;
            }
            case 10: {
                this.setAction(7);
                this.setFrame(this.computeFrame());
                break;
            }
            case 11: {
                // State 11 holds the object at the goal with command 50 and walks from the goal
                // toward the node stored in `stats[6]` of the object at `stats[42]`.
                int pairedAmount = this.getPairedAmount();
                ScreenCanvas.actors[this.stats[6]].applyCommand(50, -1, -1);
                this.stats[4] = this.getStat(5);
                this.moveToward(this.stats[6], pairedAmount, false);
                break;
            }
            default: {
                return false;
            }
        }
        return true;
    }

    /**
     * Action 4 at the goal: waits until `stats[41]` reaches a per-type time, then picks the next
     * state.
     */
    private void updateGather() {
        this.stats[41] += Unit.tickDelta();
        int waitTicks = 28;
        // Type 8 waits 140 ticks, but its timer only jumps to full once the goal object's
        // `stats[3]` reaches 3; until then it is held at 0 and the walker keeps waiting.
        if (Unit.isTypeA(this.stats[35]) || Unit.isDisabled()) {
            waitTicks = 140;
            if (ScreenCanvas.actors[this.stats[6]].stats[3] >= 3) {
                this.stats[41] = 140;
            } else {
                this.stats[41] = 0;
            }
        } else if (Unit.isTypeB(this.stats[35])) {
            // Type 11 leaves at once.
            waitTicks = 0;
        }
        if (this.stats[41] < waitTicks) {
            return;
        }
        // A non-zero paired value sends types 8 and 11 to state 11; every other case frees the
        // walker (state 1), and special types release the object at `stats[42]` first.
        int pairedAmount = this.getPairedAmount();
        int nextState = 1;
        if (pairedAmount != 0) {
            if (Unit.isTypeA(this.stats[35]) || Unit.isTypeB(this.stats[35]) || Unit.isDisabled()) {
                nextState = 11;
            } else if (Unit.isSpecial(this.stats[35])) {
                ScreenCanvas.actors[this.stats[42]].applyCommand(49, -1, -1);
            }
        } else if (Unit.isSpecial(this.stats[35])) {
            ScreenCanvas.actors[this.stats[42]].applyCommand(49, -1, -1);
        }
        this.changeState(nextState);
    }

    /**
     * Area damage. It hits every kind-20 unit that accepts unit's attack class within an ellipse
     * of radius tiles: radius*32 px wide and radius*16 px tall, in fixed point.
     */
    private void damageNearby(int damage, Unit source, int radius) {
        for (int i = 0; i < ScreenCanvas.listedUnitCount; ++i) {
            Unit u;
            // For radius 2 the half sizes are 16384 by 8192, which is 64 by 32 px. The box is
            // centred on this unit, the one struck, not on the attacker.
            if ((u = ScreenCanvas.listedUnits[i]).kind == 20 && u.canBeHitBy(source) && ScreenCanvas.isWithinBox(this.x, this.y, u.x, u.y, radius * 32 << 8, radius * 16 << 8)) {
                u.takeDamage(damage, source);
            }
        }
    }

    /**
     * Applies damage rawDamage (or healing if negative) to a kind-20 unit. Units in action 5 or 6 ignore
     * damage but can still be healed.
     */
    private void takeDamage(int rawDamage, Unit source) {
        if (rawDamage >= 0 && this.isBusy()) {
            return;
        }
        int change = rawDamage;
        if (rawDamage >= 0) {
            // Each point of column 4 cuts 5 percent: raw 20 with column 4 at 4 gives 20 * 80 / 100
            // = 16.
            change = rawDamage * (100 - this.getStat(4) * 5) / 100;
            // While `stats[38]` is positive, damage is divided by 8 and each hit wears it down by
            // 1, or by 4 when the attacker's combat column 7 is non-zero.
            if (this.stats[38] > 0) {
                change >>= 3;
                if (source.ownStat(7) != 0) {
                    this.stats[38] -= 4;
                } else {
                    this.stats[38]--;
                }
                // Once worn through, the walker shows its normal frame and doubles its speed and
                // velocity, undoing the halving that `getStat(5)` applies while `stats[38]` is
                // positive.
                if (this.stats[38] <= 0) {
                    this.setFrame(this.computeFrame());
                    this.stats[38] = 0;
                    this.stats[4] = this.getSpeed() << 1;
                    this.stats[26] = this.stats[26] << 1;
                    this.stats[27] = this.stats[27] << 1;
                }
            }
            // Damage never takes health below 0.
            if (change > this.stats[39]) {
                change = this.stats[39];
            }
        } else {
            // Healing is capped at the missing health: with maximum 100 and health 70 the cap is
            // 30, so -100 becomes -30.
            int missing = this.getStat(3) - this.stats[39];
            if (-change > missing) {
                change = -missing;
            }
        }
        this.stats[39] -= change;
        // Starts the 10-tick flash that `drawBar` shows.
        this.stats[40] = 10;
        if (this.stats[39] <= 0) {
            this.changeState(2);
        }
    }

    /**
     * True in actions 5 and 6, dying or dead.
     */
    private boolean isBusy() {
        if (this.stats[0] != 5 && this.stats[0] != 6) {
            return false;
        }
        return true;
    }

    /**
     * Column 5, the speed, is halved while `stats[38]` is positive.
     */
    private int getStat(int column) {
        int value = Unit.lookupTable(this.stats[35], column);
        if (column == 5 && this.stats[38] > 0) {
            value >>= 1;
        }
        return value;
    }

    /**
     * Row `type`, column `column` of the 9-column `costTable`. For example type 2, column 3 is entry 21.
     */
    static int lookupTable(int type, int column) {
        return costTable[type * 9 + column];
    }

    /**
     * True for types 7, 8, 11 and 12.
     */
    static final boolean isSpecial(int type) {
        if (Unit.isDisabled()) {
            return true;
        }
        if (Unit.isTypeC(type)) {
            return true;
        }
        if (Unit.isTypeA(type)) {
            return true;
        }
        if (Unit.isTypeB(type)) {
            return true;
        }
        if (Unit.isTypeD(type)) {
            return true;
        }
        return false;
    }

    /**
     * Always false, so each test joined to it with || depends only on its other part.
     */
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
     * The attacker's combat row (its column 22) selects a bit in this type's column-7 mask; row 2
     * tests 1 << 2 = 4. Only walkers in state 5, or in state 10 with health left, can be hit.
     */
    private boolean canBeHitBy(Unit source) {
        if ((this.getStat(7) & 1 << unitTypes[source.stats[1]][22]) == 0) {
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
     * Frame = the type's base (column 2) plus a group offset, turned by direction `stats[3]`
     * through `frameFor`. The offset is 4 while `stats[38]` is positive, 8 while dying and 12 when
     * dead, and types 8 and 11 have none. Base 16, dying, direction 1 gives 16 + 8 + 3 = 27.
     */
    private int computeFrame() {
        if (Unit.isDisabled()) {
            return this.computeDefaultFrame();
        }
        if (!Unit.isTypeA(this.stats[35]) && !Unit.isTypeB(this.stats[35])) {
            int groupBase = 0;
            if (this.stats[38] > 0) {
                groupBase = 4;
            }
            switch (this.stats[0]) {
                case 5: {
                    groupBase = 8;
                    break;
                }
                case 6: {
                    groupBase = 12;
                    break;
                }
            }
            return Unit.frameFor(groupBase + this.getStat(2), this.stats[3]);
        }
        return Unit.frameFor(this.getStat(2), this.stats[3]);
    }

    private int computeDefaultFrame() {
        return Unit.frameFor(0 + this.getStat(2), this.stats[3]);
    }

    /**
     * Draw step for kind 20, called from `render`. It skips free slots and, except for types 8 and
     * 11, walkers in action 4; in state 10 only the bar is drawn.
     */
    private void updateCommand() {
        if (this.stats[0] == 0) {
            return;
        }
        if (this.stats[0] == 4 && !Unit.isTypeA(this.stats[35]) && !Unit.isDisabled() && !Unit.isTypeB(this.stats[35])) {
            return;
        }
        if (this.stats[2] != 10) {
            Unit.spriteSets[this.sheetId].setStyle(this.getStat(1));
            this.drawOnScreen();
        }
        this.drawBar();
    }

    private void drawBar() {
        if (this.stats[36] == 0) {
            return;
        }
        // No bar for dead walkers or for state 0.
        if (this.stats[0] == 6 || this.stats[2] == 0) {
            return;
        }
        boolean flashGrey = false;
        if (this.stats[40] > 0) {
            this.stats[40]--;
            // Flashes grey on every other tick of the 10-tick window.
            flashGrey = (this.stats[40] & 1) == 0;
        }
        // Width out of 16 px: health 50 of 100 gives 8.
        int fillWidth = this.stats[39] * 16 / this.getStat(3);
        int color = 65280;
        if (flashGrey) {
            color = 12632256;
        } else if (this.stats[36] != 0) {
            color = Unit.isSpecial(this.stats[35]) ? 15311670 : 0xFF0000;
        }
        // The bar is 16 by 3 px, 8 px left of the walker and 44 px above it.
        Unit.fillBar((this.x + Unit.camera.x >> 8) + 0 - 8, (this.y + Unit.camera.y >> 8) + 0 - 44, 16, 3, 2105376, 0, color, fillWidth);
    }

    /**
     * Kind-23 click trigger: in state 1 it waits for key 5 with the player sprite inside event
     * rectangle `stats[1]`, and state 2 means used.
     */
    private void updateClickTrigger() {
        switch (this.stats[0]) {
            case 1: {
                if (MediaResources.isKeyPressed(5) && Unit.containsPoint(this.stats[1], ScreenCanvas.playerSprite.x, ScreenCanvas.playerSprite.y)) {
                    // Fires only when the cell under the trigger is empty. Pixel x / 32 and y / 16
                    // give the cell, so x 100 px (25600) gives 25600 / 32 >> 8 = 3.
                    if (!ScreenCanvas.isCellEmpty(this.x / 32 >> 8, this.y / 16 >> 8)) break;
                    ScreenCanvas.clickTriggerFired = true;
                    ScreenCanvas.statValues[5]++;
                    // Replays the record keyed by `stats[2]` and moves to state 2, which shows
                    // frame 2.
                    Unit.replayActionRecord(Unit.findSlot(this.stats[2]));
                    this.setAction(2);
                    ScreenCanvas.groundClickPending = false;
                }
                this.setFrame(1);
                break;
            }
            case 2: {
                this.setFrame(2);
                break;
            }
        }
        this.advanceAnimation();
    }

    /**
     * True for a type with a parent (column 8 not 100).
     */
    static final boolean isUpgrade(int n) {
        if (unitTypes[n][8] != 100) {
            return true;
        }
        return false;
    }

    /**
     * Loads of type 13 and above are limited to 1.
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

    static final int getCostAmount(int type, int slot) {
        return unitTypes[type][3 + slot];
    }

    static final int getCostResource(int type, int slot) {
        return unitTypes[type][1 + slot];
    }

    /**
     * Resets per-level build bookkeeping for all 23 types; `player` is set again when the kind-6
     * object loads.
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
     * Walks the parent chain (column 8) from type until the "none" value 100. It recurses once per
     * level, so a cycle in the table would never end.
     */
    static boolean isAncestor(int ancestor, int type) {
        if (type == ancestor) {
            return true;
        }
        short parent = unitTypes[type][8];
        if (parent == 100) {
            return false;
        }
        return Unit.isAncestor(ancestor, parent);
    }

    /**
     * Steps up the parents until 100, so a type whose parent has no parent has depth 1.
     */
    static int getDepth(int type) {
        int depth = 0;
        short parent = unitTypes[type][8];
        while (parent != 100) {
            parent = unitTypes[parent][8];
            ++depth;
        }
        return depth;
    }

    /**
     * Type 17 is always allowed. Others need at least one prerequisite and an unlock level (column
     * 7) above difficulty + 1: difficulty 1 with unlock 3 passes, with unlock 2 it fails.
     */
    static boolean canRecruit(int type) {
        if (type == 17) {
            return true;
        }
        short[] row = unitTypes[type];
        boolean hasPrerequisite = false;
        for (int i = 0; i < 2; ++i) {
            if (row[5 + i] != 100) {
                hasPrerequisite = true;
                break;
            }
        }
        if (!hasPrerequisite) {
            return false;
        }
        short unlockLevel = unitTypes[type][7];
        if (ScreenCanvas.difficulty + 1 >= unlockLevel) {
            return false;
        }
        return true;
    }

    /**
     * Each prerequisite that is set must have been built at least once.
     */
    static boolean isReady(int type) {
        short[] row = unitTypes[type];
        for (int i = 0; i < 2; ++i) {
            if (row[5 + i] != 100 && builtCounts[row[5 + i]] == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Appends a line of text for each missing prerequisite, prerequisites first, by recursing.
     * `prerequisiteListed` marks a type as listed so it is printed once per level.
     */
    static void appendMissingPrerequisites(int type) {
        if (Unit.isReady(type)) {
            return;
        }
        short[] row = unitTypes[type];
        for (int i = 0; i < 2; ++i) {
            short prerequisite;
            // Only prerequisites still missing and not yet printed are visited, so the recursion
            // stops at ready types.
            if ((prerequisite = row[5 + i]) != 100 && builtCounts[prerequisite] == 0 && prerequisiteListed[prerequisite] == 0) {
                Unit.appendMissingPrerequisites(prerequisite);
                ScreenCanvas.appendChar('\n');
                // Text record 93 + type is written after a newline.
                ScreenCanvas.writeBytes(ScreenCanvas.getRecord(93 + prerequisite));
                prerequisiteListed[prerequisite] = 1;
            }
        }
    }

    /**
     * Usable when this building's type id matches the type's column 9 and bit n of `stats[16]` is
     * clear. type must be below 32.
     */
    final boolean canUse(int type) {
        if (this.getTypeId() != unitTypes[type][9]) {
            return false;
        }
        if ((this.stats[16] & 1 << type) != 0) {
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
     * Per-tick building logic by action: 3 constructing, 4 working, 6 demolishing. Hauler requests
     * happen only while one of this building's haulers is idle.
     */
    private void updateBuilding() {
        short[] row = unitTypes[this.stats[1]];
        boolean military = Unit.isMilitary(this, true);
        boolean haulerIdle = this.hasIdleHauler();
        // With no idle hauler the request cooldowns are cleared, so the next idle hauler is used
        // at once.
        if (!haulerIdle) {
            this.stats[25] = 0;
            this.stats[11] = 0;
            this.stats[10] = 0;
        }
        switch (this.stats[0]) {
            case 3: {
                int totalCost = this.sumCost();
                int totalPaid = this.sumPaid();
                // Material is requested only while something is unpaid.
                if (totalCost - totalPaid > 0 && haulerIdle) {
                    this.requestMaterial();
                }
                this.stats[24] = 0 > this.stats[24] - Unit.tickDelta() ? 0 : this.stats[24] - Unit.tickDelta();
                // Payment caps progress. With build time 140 and none of a cost of 10 paid, at
                // least 140 - 140 * 1 / 11 = 128 ticks remain; fully paid gives 0, so construction
                // finishes only after all material has arrived.
                int minRemaining = row[0] - row[0] * (totalPaid + 1) / (totalCost + 1);
                this.stats[24] = this.stats[24] > minRemaining ? this.stats[24] : minRemaining;
                if (this.stats[24] == 0) {
                    this.finishConstruction(false);
                }
                // The construction animation follows progress but never runs ahead of it.
                this.advance(row[0] - this.stats[24], row[0], true);
                break;
            }
            case 4: {
                // A working building first assigns its worker, then requests inputs and animates.
                this.updateWork(row);
                if (haulerIdle) {
                    this.requestInputs(null);
                }
                this.advanceAnimation();
                break;
            }
            case 6: {
                boolean done = this.updateDemolition(row);
                // Once `updateDemolition` has turned the object back into a plot, the progress
                // call is skipped.
                if (done) break;
                // Demolition shows the construction frame at `stats[22]` out of 140, so the
                // animation winds back toward step 0.
                this.advance(this.stats[22], 140, false);
                break;
            }
        }
        if (military) {
            // Military buildings also run their attack or delivery task.
            this.updateTask();
        }
        if (haulerIdle) {
            this.shipOutput(null);
        }
    }

    /**
     * Switches a building from construction to work: shows the finished frame, counts it as built,
     * refreshes availability and pushes a history entry. With bl true the carry mode of military
     * types is not started here.
     */
    final void finishConstruction(boolean bl) {
        short[] row = unitTypes[this.stats[1]];
        boolean military = Unit.isMilitary(this, true);
        ScreenCanvas.markTypeSeen(this.stats[1]);
        int side = Unit.isMilitary(this, false) ? 0 : this.getSide();
        this.setFrame(row[19] + side);
        if (this.stats[1] == 14) {
            barracksUnit = this;
        }
        if (military && !bl) {
            this.initCarry(1);
            ScreenCanvas.dirtyFlags |= 0x200;
        }
        // Buildings with no output that are not military go to action 5; the others work in action
        // 4.
        if (row[15] == 100 && !military) {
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
     * Gives the job to the first idle hauler among this building's `stats[19..]` slots, skipping
     * slots set to -1.
     */
    private boolean assignToIdleHauler(int from, int to, int n3, int n4, int n5, int n6, int state) {
        short haulers = unitTypes[this.stats[1]][17];
        for (int i = 0; i < haulers; ++i) {
            Unit u;
            if (this.stats[19 + i] != -1 && (u = ScreenCanvas.listedUnits[this.stats[19 + i]]).stats[0] == 0) {
                u.setTarget(from, to, n3, n4, n5, n6, state, true);
                return true;
            }
        }
        return false;
    }

    private boolean hasIdleHauler() {
        short haulers = unitTypes[this.stats[1]][17];
        for (int i = 0; i < haulers; ++i) {
            if (this.stats[19 + i] != -1 && ScreenCanvas.listedUnits[this.stats[19 + i]].stats[0] == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Chooses the input slot with the largest deliverable load: need is 5 minus stock minus
     * incoming, capped by the player's stock and `maxStackOf`. Need 2, stock 10 and cap 3 give 2.
     * Ties keep the lower slot, and -1 means nothing to fetch.
     */
    private int findBestSlot() {
        short[] row = unitTypes[this.stats[1]];
        int bestAmount = 0;
        int bestSlot = 0;
        for (int i = 0; i < 3; ++i) {
            short resource;
            if ((resource = row[12 + i]) == -1 || resource == -2 || resource == 100) continue;
            int need = 5 - this.stats[6 + i] - this.stats[12 + i];
            short stock = ScreenCanvas.stats[resource];
            if (need <= 0 || stock <= 0) continue;
            int amount = need < stock ? need : stock;
            if (amount >= Unit.maxStackOf(resource)) {
                amount = Unit.maxStackOf(resource);
            }
            if (amount <= bestAmount) continue;
            bestAmount = amount;
            bestSlot = i;
        }
        if (bestAmount > 0) {
            return bestSlot;
        }
        return -1;
    }

    /**
     * Asks for the best input to be brought from the player. Only non-military kind-5 buildings in
     * action 4 take part. With hauler null it waits out a 42-tick cooldown and uses an idle
     * hauler; with a hauler passed in it skips the cooldown and uses that one.
     */
    private void requestInputs(Unit hauler) {
        if (Unit.isMilitary(this, false)) {
            return;
        }
        if (this.kind != 5) {
            return;
        }
        if (this.stats[0] != 4) {
            return;
        }
        short[] row = unitTypes[this.stats[1]];
        if (this.stats[11] > 0 && hauler == null) {
            this.stats[11] = 0 > this.stats[11] - Unit.tickDelta() ? 0 : this.stats[11] - Unit.tickDelta();
            return;
        }
        this.stats[11] = 42;
        int inputSlot = this.findBestSlot();
        if (inputSlot >= 0) {
            short resource = row[12 + inputSlot];
            int amount = 5 - this.stats[6 + inputSlot] - this.stats[12 + inputSlot];
            amount = amount < ScreenCanvas.stats[resource] ? amount : ScreenCanvas.stats[resource];
            amount = amount < Unit.maxStackOf(resource) ? amount : Unit.maxStackOf(resource);
            Unit unit2 = player;
            boolean assigned;
            if (hauler == null) {
                assigned = this.assignToIdleHauler(unit2.index, this.index, resource, amount, 100, 0, 0);
            } else {
                assigned = true;
                hauler.setTarget(unit2.index, this.index, resource, amount, 100, 0, 0, true);
            }
            if (assigned) {
                // The load counts as incoming and leaves the player's stock at once, so a second
                // request cannot promise the same units.
                this.stats[12 + inputSlot] += amount;
                if (unit2 == player) {
                    ScreenCanvas.stats[resource] -= amount;
                }
            }
        }
    }

    /**
     * Sends produced goods away. Without a hauler it calls an idle one from the player (job 3) and
     * records the amount as promised in `stats[15]`. With a hauler present it loads it now (job 4)
     * toward `findReceiver`, marking the receiver's slot as incoming.
     */
    private void shipOutput(Unit hauler) {
        if (Unit.isMilitary(this, true)) {
            return;
        }
        if (this.stats[25] > 0 && hauler == null) {
            this.stats[25] = 0 > this.stats[25] - Unit.tickDelta() ? 0 : this.stats[25] - Unit.tickDelta();
            return;
        }
        this.stats[25] = 42;
        short[] row = unitTypes[this.stats[1]];
        short resource = row[15];
        if (resource == 100) {
            return;
        }
        // Output stock not yet promised.
        int available = this.stats[9] - this.stats[15];
        if (available > 0) {
            int shipAmount = available < Unit.maxStackOf(resource) ? available : Unit.maxStackOf(resource);
            if (hauler == null) {
                if (this.assignToIdleHauler(player.index, this.index, 100, 0, resource, shipAmount, 3)) {
                    this.stats[15] += shipAmount;
                }
                return;
            }
            Unit receiver = this.findReceiver(resource, this);
            hauler.setTarget(this.index, receiver.index, resource, shipAmount, 100, 0, 4, true);
            if (receiver != player) {
                int slot = Unit.indexOfSlotType(resource, unitTypes[receiver.stats[1]]);
                receiver.stats[12 + slot] += shipAmount;
            }
            this.addCount(-shipAmount);
        }
    }

    /**
     * Picks the building that should receive resource n from unit. It starts with the player as
     * the candidate, except for resource 13, where the distance limit is 1e9. Closer working kind-5
     * buildings that take the resource and have room replace it.
     */
    private Unit findReceiver(int resource, Unit source) {
        Unit receiver = resource != 13 ? player : null;
        // Distance to the player in pixels, as the integer square root of the squared offsets.
        int limit = receiver != null
                ? MediaResources.isqrt((long) ((receiver.x >> 8) - (source.x >> 8)) * ((receiver.x >> 8) - (source.x >> 8))
                + (long) ((receiver.y >> 8) - (source.y >> 8)) * ((receiver.y >> 8) - (source.y >> 8))) : 1000000000;
        for (int i = 0; i < ScreenCanvas.routeEndpointCount; ++i) {
            Unit u;
            int slot;
            // Candidates are other kind-5 buildings in action 4 that have a slot for the resource
            // and lie within the limit. The limit is not narrowed inside the loop, so a later
            // match replaces an earlier one.
            if ((u = ScreenCanvas.actors[i]).kind == 5 && source != u && u.stats[0] == 4
                    && MediaResources.isqrt((long) ((u.x >> 8) - (source.x >> 8)) * ((u.x >> 8) - (source.x >> 8))
                    + (long) ((u.y >> 8) - (source.y >> 8)) * ((u.y >> 8) - (source.y >> 8))) < limit
                    && (slot = Unit.indexOfSlotType(resource, unitTypes[u.stats[1]])) != -1) {
                // Normal buildings need more than 2 free of 5; military ones accept any room below
                // their capacity, combat column 0.
                int slotCapacity = 5;
                int minRoom = 2;
                if (Unit.isMilitary(u, true)) {
                    if (u.stats[0] != 4) continue;
                    slotCapacity = u.ownStat(0);
                    minRoom = 0;
                }
                if (slotCapacity - u.stats[6 + slot] - u.stats[12 + slot] > minRoom) {
                    receiver = u;
                }
            }
        }
        return receiver;
    }

    /**
     * Starts the building's worker on a job when the inputs allow. It recruits a worker into
     * `stats[26]` the first time, then waits until that worker is idle and empty.
     */
    private void updateWork(short[] row) {
        short output;
        if ((output = row[15]) == 100) {
            return;
        }
        if (this.stats[26] == -1 && !this.recruitInto(26, 2)) {
            return;
        }
        Unit gathererUnit = ScreenCanvas.listedUnits[this.stats[26]];
        if (gathererUnit.isActive()) {
            return;
        }
        if (!gathererUnit.hasEmptyLoad()) {
            return;
        }
        // Input codes: -1 needs a work site, -2 clears that need, 100 ends the list, and any other
        // value is a resource that must be in stock.
        boolean needsSite = false;
        boolean ready = true;
        int amount = 1;
        for (int i = 0; i < 3; ++i) {
            short input;
            if ((input = row[12 + i]) == -1) {
                needsSite = true;
                continue;
            }
            if (input == -2) {
                needsSite = false;
                continue;
            }
            if (input == 100) {
                if (i == 0) {
                    ready = false;
                }
                break;
            }
            // A missing resource blocks work, except type 2, which doubles the trip amount
            // instead.
            if (this.stats[6 + i] < 1) {
                if (input != 2) {
                    ready = false;
                    break;
                }
                amount = 2;
            }
        }
        // Military buildings stop when their count reaches capacity.
        if (Unit.isMilitary(this, true) && this.stats[9] >= this.ownStat(0)) {
            ready = false;
        }
        if (ready) {
            if (needsSite) {
                // The site is searched again when none is claimed or the claimed marker no longer
                // qualifies, with 160 and 80 as the range; no site means no work.
                if (this.stats[27] < 0 || ScreenCanvas.isMarkerPlayer(this.stats[27]) || ScreenCanvas.isMarkerNeutral(this.stats[27])) {
                    this.stats[27] = ScreenCanvas.findNearestMarker(this.x >> 8, this.y >> 8, output, 160, 80);
                }
                if (this.stats[27] < 0) {
                    return;
                }
            }
            Unit.assignWork(output, gathererUnit, this, amount, needsSite, this.stats[27]);
        }
    }

    /**
     * Allocates a free kind-29 unit and stores its index in `stats[statIndex]`. Role 1 is a plain
     * hauler. Other roles get the default sprite set, an empty load (100) and a link back to this
     * building, and they add to the pending worker cost counters.
     */
    private boolean recruitInto(int statIndex, int role) {
        int unitIndex;
        if ((unitIndex = Unit.findFreeHaulerId()) != -1) {
            Unit u = ScreenCanvas.listedUnits[unitIndex];
            this.stats[statIndex] = unitIndex;
            u.stats[1] = role;
            if (role != 1) {
                u.stats[35] = 0;
                u.sheetId = defaultMaps[0];
                u.stats[42] = 100;
                u.stats[41] = 0;
                u.stats[43] = this.index;
                u.stats[44] = 1;
                // Output 2 adds the harvest amount to `pendingA`; other outputs add one to
                // `pendingB`.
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
     * Military types other than 14 mirror slot changes into `stats[32]`, their carried count.
     */
    private void addSlot(int slot, int amount) {
        if (Unit.isMilitary(this, false)) {
            this.stats[32] += amount;
        }
        this.stats[6 + slot] += amount;
    }

    /**
     * `stats[9]` is the output count; type 14 mirrors it into `stats[32]`.
     */
    private void addCount(int amount) {
        if (this.stats[1] == 14) {
            this.stats[32] += amount;
        }
        this.stats[9] += amount;
    }

    private static int indexOfSlotType(int resource, short[] row) {
        for (int i = 0; i < 3; ++i) {
            if (row[12 + i] == resource) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts resource inputs up to the first 100, skipping the site codes.
     */
    static int countInputs(int type) {
        short[] row = unitTypes[type];
        int count = 0;
        for (int i = 0; i < 3; ++i) {
            short input;
            if ((input = row[12 + i]) == -1 || input == -2) continue;
            if (input == 100) {
                return count;
            }
            ++count;
        }
        return count;
    }

    /**
     * Consumes one unit from each real input of the building, except slot type 2 on double trips,
     * and loads the worker. The work time is rate times amount. With a site (toSite) the worker starts
     * at the next waypoint toward the player and walks to the claimed site. Otherwise it works on
     * the spot.
     */
    private static void assignWork(int resource, Unit worker, Unit building, int amount, boolean toSite, int marker) {
        short[] sArray = unitTypes[building.stats[1]];
        for (int i = 0; i < 3; ++i) {
            short input;
            if ((input = sArray[12 + i]) == 100 || input == -1 || input == -2) continue;
            // A type-2 input is not consumed on a double trip.
            if (input != 2 || amount == 1) {
                building.addSlot(i, -1);
            }
        }
        worker.stats[42] = resource;
        // Work time scales with the amount: 70 work ticks and amount 2 give 140.
        worker.stats[41] = Unit.getWorkTicks(building.stats[1]) * amount;
        worker.stats[43] = building.index;
        worker.stats[44] = amount;
        if (toSite) {
            worker.stats[45] = 1;
            worker.stats[2] = 7;
            worker.stats[36] = 100;
            // The worker is placed on the first route entry from the building toward the player
            // and walks to the marker, which is deactivated so no other worker claims it.
            Unit u = ScreenCanvas.actors[ScreenCanvas.getPathStart(building.index, player.index)];
            worker.x = u.x;
            worker.y = u.y;
            worker.assignMove(ScreenCanvas.getMarkerX(marker) << 8, ScreenCanvas.getMarkerY(marker) << 8, true);
            ScreenCanvas.deactivateMarker(marker);
            return;
        }
        // Without a site it works in place, in action 4.
        worker.stats[45] = 0;
        worker.setAction(4);
    }

    /**
     * A plot stores its plot type directly; a building reads it from column 9 of its row.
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

    /**
     * Footprint sizes swap for side 1.
     */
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

    private int getFrameByIndex(int column) {
        if (this.kind == 2) {
            return frameTable[this.stats[1]][column];
        }
        return frameTable[unitTypes[this.stats[1]][9]][column];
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
     * Every 42 ticks requests one load of unpaid material: missing = cost - paid - en route,
     * capped by `maxStackOf`. It stops after the first request a hauler takes.
     */
    private void requestMaterial() {
        this.stats[10] = 0 > this.stats[10] - Unit.tickDelta() ? 0 : this.stats[10] - Unit.tickDelta();
        if (this.stats[10] > 0) {
            return;
        }
        this.stats[10] = 42;
        for (int i = 0; i < 2; ++i) {
            int missing = Unit.getCostAmount(this.stats[1], i) - (this.stats[2 + i] + this.stats[4 + i]);
            int resource = Unit.getCostResource(this.stats[1], i);
            if (missing > 0) {
                int amount = missing < Unit.maxStackOf(resource) ? missing : Unit.maxStackOf(resource);
                if (this.assignToIdleHauler(player.index, this.index, resource, amount, 100, 0, 5)) {
                    this.stats[4 + i] += amount;
                    // Moves the amount out of the reserve taken by `reserveMaterials`.
                    ScreenCanvas.reservedStock[resource] -= amount;
                    return;
                }
            }
        }
    }

    /**
     * Clears delivered and en-route counts and moves the full material cost out of stock into
     * `reservedStock`, the reserved stock. `updateDemolition` puts it back.
     */
    private void reserveMaterials() {
        for (int i = 0; i < 2; ++i) {
            this.stats[2 + i] = 0;
            this.stats[4 + i] = 0;
        }
        for (int i = 0; i < 2; ++i) {
            int resource = Unit.getCostResource(this.stats[1], i);
            int amount = Unit.getCostAmount(this.stats[1], i);
            ScreenCanvas.stats[resource] -= amount;
            ScreenCanvas.reservedStock[resource] += amount;
        }
    }

    private int sumCost() {
        int total = 0;
        for (int i = 0; i < 2; ++i) {
            total += Unit.getCostAmount(this.stats[1], i);
        }
        return total;
    }

    private int sumPaid() {
        int total = 0;
        for (int i = 0; i < 2; ++i) {
            total += this.stats[2 + i];
        }
        return total;
    }

    /**
     * Number of cost resources not yet fully paid, 0 to 2.
     */
    private static int countUnpaid(Unit building) {
        int type = building.stats[1];
        int count = 0;
        for (int i = 0; i < 2; ++i) {
            if (Unit.getCostAmount(type, i) - building.stats[2 + i] > 0) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Starts constructing type n on this plot. Order matters: `stats[1]` has to be set before
     * `clearSlots` and `reserveMaterials` read the type row.
     */
    final void selectType(int type) {
        this.kind = 5;
        this.stats[1] = type;
        short[] row = unitTypes[type];
        this.clearSlots();
        this.setAction(3);
        // Freezes the selection pulse for 8 steps.
        pulseTimer = 8;
        this.stats[24] = row[0];
        this.sheetId = row[10];
        this.setFrame(row[20] + this.getSide());
        this.reserveMaterials();
        this.applyCommand(18, row[11], -1);
        dirty = true;
        // Command 13 goes to level sprite 1000 + id.
        ScreenCanvas.handleAction(13, 1000 + this.levelObjectId, -1, -1);
        ScreenCanvas.playSound(0, 11, 1);
    }

    /**
     * Hires hauler slots, raises the road to the player one level and releases the claimed site.
     * Slots of type 2 start with one unit, and no slot has units incoming.
     */
    final void clearSlots() {
        short[] row = unitTypes[this.stats[1]];
        this.stats[26] = -1;
        short haulers = row[17];
        // Each hauler slot is filled by `recruitInto` with role 1.
        for (int i = 0; i < haulers; ++i) {
            this.recruitInto(19 + i, 1);
        }
        // Raises the road between the player and this building.
        ScreenCanvas.extendPath(player.index, this.index);
        if (this.stats[27] != -1 && ScreenCanvas.isMarkerPlayer(this.stats[27])) {
            ScreenCanvas.activateMarker(this.stats[27]);
        }
        this.stats[27] = -1;
        for (int i = 0; i < 3; ++i) {
            // Type-2 inputs start with one unit.
            if (row[12 + i] == 2) {
                this.stats[6 + i] = 1;
            }
            this.stats[12 + i] = 0;
        }
        this.stats[15] = 0;
    }

    /**
     * Starts demolition unless this is a plot or already demolishing: shows the construction
     * frame, sets the demolition time, frees the worker and releases the site.
     */
    private void beginDemolition() {
        if (this.kind == 2) {
            return;
        }
        if (this.kind == 5 && this.stats[0] == 6) {
            return;
        }
        short[] row = unitTypes[this.stats[1]];
        this.setFrame(row[20] + this.getSide());
        int unfinished = 0;
        // A building 70 ticks short of a 140-tick build counts 70 unfinished, so demolition takes
        // 70 ticks; a finished one takes 140.
        if (this.stats[0] == 3) {
            unfinished = this.stats[24] * 140 / row[0];
        }
        this.stats[22] = 140 - unfinished;
        // The previous action is remembered so `updateDemolition` knows whether the type count was
        // ever raised.
        this.stats[23] = this.stats[0];
        this.setAction(6);
        if (this.stats[26] != -1) {
            Unit u = ScreenCanvas.listedUnits[this.stats[26]];
            // A working worker's timer is cleared before it is reset.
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
     * Counts demolition down, then waits for haulers in transit, refunds stock, inputs and
     * material, and turns the object back into a plot. Returns true only on the tick it converts.
     */
    private boolean updateDemolition(short[] row) {
        if (this.stats[22] > 0) {
            this.stats[22] = 0 > this.stats[22] - Unit.tickDelta() ? 0 : this.stats[22] - Unit.tickDelta();
            return false;
        }
        // Haulers still carrying for this building would otherwise deliver to a plot.
        if (this.hasBusySlots()) {
            return false;
        }
        short haulers = unitTypes[this.stats[1]][17];
        for (int i = 0; i < haulers; ++i) {
            Unit u;
            if (this.stats[19 + i] != -1 && (u = ScreenCanvas.listedUnits[this.stats[19 + i]]).stats[0] == 0) {
                u.resetUnitAction();
            }
        }
        // Non-military inputs go back to the player's stock.
        if (!Unit.isMilitary(this, false)) {
            for (int i = 0; i < 3; ++i) {
                short input;
                if ((input = row[12 + i]) == -1 || input == -2) continue;
                if (input == 100) break;
                ScreenCanvas.stats[input] += this.stats[6 + i];
                this.stats[6 + i] = 0;
            }
        }
        if (row[15] != 100) {
            if (!Unit.isMilitary(this, true)) {
                // Military output is cleared without being added to the stock.
                ScreenCanvas.stats[row[15]] += this.stats[9];
            }
            this.addCount(-this.stats[9]);
        }
        int buildingType = this.stats[1];
        for (int i = 0; i < 2; ++i) {
            int resource = Unit.getCostResource(buildingType, i);
            int amount = Unit.getCostAmount(buildingType, i);
            // The full cost returns to stock, matching what `reserveMaterials` took out when
            // construction started.
            ScreenCanvas.stats[resource] += amount;
            int unpaidAmount = amount - this.stats[2 + i];
            this.stats[2 + i] = 0;
            // Only the unpaid part reserved by `reserveMaterials` is released, and only if that much is
            // still reserved.
            if (unpaidAmount > 0 && unpaidAmount <= ScreenCanvas.reservedStock[resource]) {
                ScreenCanvas.reservedStock[resource] -= unpaidAmount;
            }
        }
        // Buildings still under construction were never counted in `builtCounts`.
        if (this.stats[23] != 3) {
            builtCounts[this.stats[1]]--;
        }
        if (this == barracksUnit) {
            barracksUnit = null;
        }
        this.kind = 2;
        this.setAction(2);
        // Column 9 gives the plot type it came from.
        this.stats[1] = unitTypes[this.stats[1]][9];
        this.sheetId = this.getFrameByIndex(0);
        int side = Unit.isMilitary(this, false) ? 0 : this.getSide();
        this.setFrame(this.getFrameByIndex(1) + side);
        ScreenCanvas.handleAction(14, 1000 + this.levelObjectId, -1, -1);
        dirty = true;
        return true;
    }

    /**
     * A hauler counts as busy when active in job 0, 3, 4 or 5, the jobs that bring or collect
     * goods for this building.
     */
    private boolean hasBusySlots() {
        short haulers = unitTypes[this.stats[1]][17];
        for (int i = 0; i < haulers; ++i) {
            Unit u;
            int state;
            if (this.stats[19 + i] != -1 && (u = ScreenCanvas.listedUnits[this.stats[19 + i]]).stats[0] != 0
                    && ((state = u.stats[2]) == 0 || state == 3 || state == 5 || state == 4)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Floating icon at this object's position.
     */
    private void showEffect(int icon, int value) {
        ScreenCanvas.addEffect(this.x, this.y, 20, icon, value);
    }

    /**
     * Draws a plot or building: the back half of the selection outline, then the sprite with
     * badges and icons, then the front half, so the sprite sits inside the outline.
     */
    private void drawBody() {
        int drawX = (this.x + Unit.camera.x >> 8) + 0;
        int drawY = (this.y + Unit.camera.y >> 8) + 0;
        int action = this.stats[0];
        boolean selected = false;
        if (selectedUnitId != -1 && ScreenCanvas.getSprite(selectedUnitId) == this) {
            selected = true;
        }
        if (selected) {
            // Footprint sizes minus 1 are passed, so a 1x1 footprint passes 0 and 0.
            Unit.drawDiamond(drawX, drawY, this.getFootprintWidth() - 1, this.getFootprintHeight() - 1, 44, 1);
        }
        if (this.kind == 2 && this.sheetId == 6) {
            Unit.drawDiamond(drawX, drawY, this.getFootprintWidth() - 1, this.getFootprintHeight() - 1, 34, 0);
        }
        this.drawOnScreen();
        if (this.kind != 2 && Unit.isMilitary(this, false) && this.stats[32] > 0) {
            // Military badge frame 5 + count - 1, so count 1 uses frame 5.
            Unit.spriteSets[46].drawFrame(5 + this.stats[32] - 1, drawX, drawY, 0);
        }
        if (action == 3) {
            Unit.spriteSets[29].setStyle(0);
            // The cursor sprite marks construction 20 px right and 10 px below.
            cursor.x = this.x + 5120;
            cursor.y = this.y + 2560;
            cursor.drawOnScreen();
        }
        if (action == 4) {
            // Input icons start 40 px above.
            this.drawSlots(drawX + 0, drawY - 40);
        }
        if (selected) {
            Unit.drawDiamond(drawX, drawY, this.getFootprintWidth() - 1, this.getFootprintHeight() - 1, 44, 2);
        }
    }

    private void drawMarker() {
        int drawX = (this.x + Unit.camera.x >> 8) + 0;
        int drawY = (this.y + Unit.camera.y >> 8) + 0;
        if (selectedUnitId != -1 && ScreenCanvas.getSprite(selectedUnitId) == this) {
            Unit.drawDiamond(drawX, drawY, 1, 1, 44, 1);
        }
        this.drawOnScreen();
        if (selectedUnitId != -1 && ScreenCanvas.getSprite(selectedUnitId) == this) {
            Unit.drawDiamond(drawX, drawY, 1, 1, 44, 2);
        }
    }

    /**
     * Crosses out each input the building lacks, stacking icons upward 37 px apart. Military types
     * show none.
     */
    private void drawSlots(int drawX, int drawY) {
        if (Unit.isMilitary(this, false)) {
            return;
        }
        short[] row = unitTypes[this.stats[1]];
        for (int i = 0; i < 3; ++i) {
            short s;
            if ((s = row[12 + i]) == -2 || s == 100) continue;
            if (s == -1) {
                // A site slot with a claimed site shows nothing; without one it shows the output
                // icon.
                if (this.stats[27] >= 0) continue;
                s = row[15];
            }
            if (this.stats[6 + i] < 1) {
                ScreenCanvas.drawIconAt(s, drawX, drawY, true);
                Unit.canvas.setColor(0xFF0000);
                // red cross over the missing resource icon
                MediaResources.drawLine(drawX - 12 + 1, drawY + 12 - 1, drawX + 12 - 1, drawY - 12 + 1);
                MediaResources.drawLine(drawX - 12 + 1, drawY + 12 - 2, drawX + 12 - 1, drawY - 12);
                MediaResources.drawLine(drawX - 12 + 1, drawY + 12, drawX + 12 - 1, drawY - 12 + 2);
                drawY -= 37;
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
     * Rewrites the type table for combat: type 14 outputs resource 13 and every other military
     * type takes 13 as its first input. `unitTypes` has to be loaded first.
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
    private void initCarry(int task) {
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
        if (task != -1) {
            this.setTask(task);
        }
    }

    /**
     * Runs a military building's task from `stats[28]`: 1 seek, 2 hunt, 3 deliver. Nothing runs
     * while it carries nothing.
     */
    private void updateTask() {
        if (this.stats[28] == 0) {
            return;
        }
        if (this.stats[32] <= 0) {
            return;
        }
        // Type 14 also hands out its stock on every call.
        if (this.stats[1] == 14) {
            this.updateDeliver();
        }
        // Demolition switches to handing out the stock (task 3).
        if (this.stats[0] == 6 && this.stats[28] != 3) {
            this.setTask(3);
            this.clearMove();
        }
        // Cooldown `stats[29]` is shared by seek and hunt.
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

    /**
     * Stores the task and clears its cooldown. Unknown tasks return false after being stored.
     */
    private boolean setTask(int task) {
        this.stats[28] = task;
        this.stats[29] = 0;
        switch (task) {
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
                    // Leaving for delivery takes one unit from buildings other than the barracks.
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
     * Scans for a target every 7 ticks within range column 2 in 16-px units; range 5 gives 80 px
     * (20480).
     */
    private void updateSeek() {
        if (this.stats[29] > 0) {
            return;
        }
        this.stats[29] = 7;
        int range = this.ownStat(2) * 16 << 8;
        if (this.tryAcquire(Unit.findNearestTarget(this.x, this.y, range, this))) {
            this.setTask(2);
        }
    }

    /**
     * Drops the target when none is held, it can no longer be hit, or it left the range, then
     * returns to seeking. Returns true when dropped.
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

    /**
     * While working it keeps the target, moves the current shot and, once the cooldown ends with
     * no shot in flight, fires again.
     */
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
            // Cooldown from column 3 plus `random(0, 3) - 1`, shortened by 40 percent per carried
            // unit beyond one: a cooldown of 20 with 3 carried gives 100 * 20 / 180 = 11.
            this.stats[29] = this.ownStat(3) + MediaResources.random(0, 3) - 1;
            int ratePercent = 100 + (this.stats[32] - 1) * 40;
            this.stats[29] = 100 * this.stats[29] / ratePercent;
            this.startApproach();
        }
    }

    /**
     * Moves the shot and resolves it once it is within one step of the target point.
     */
    private void updateStrike() {
        if (this.isStill()) {
            return;
        }
        int stepX = this.stats[37] * Unit.tickDelta();
        int stepY = this.stats[38] * Unit.tickDelta();
        this.stats[33] += stepX;
        this.stats[34] += stepY;
        if (ScreenCanvas.isWithinBox(this.stats[35], this.stats[36], this.stats[33], this.stats[34], stepX >= 0 ? stepX : -stepX, stepY >= 0 ? stepY : -stepY)) {
            boolean canHit = !targetUnit.isBusy();
            int damage = this.ownStat(1);
            // With `stats[38]` 1 on the target, hit effect 5 plays.
            if (canHit && targetUnit.stats[38] == 1) {
                Unit.spawnFromPool(47, 5, targetUnit.x, targetUnit.y);
            }
            boolean splash = this.ownStat(6) != 0;
            // Splash types hurt every valid walker within radius column 5 and always play effect 6
            // and a sound; others hit only the target.
            if (splash) {
                if (canHit) {
                    targetUnit.damageNearby(damage, this, this.ownStat(5));
                }
                Unit.spawnFromPool(47, 6, targetUnit.x, targetUnit.y);
                ScreenCanvas.playSound(0, 24, 5);
            } else if (canHit) {
                targetUnit.takeDamage(damage, this);
            }
            int slowPercent = this.ownStat(8);
            if (slowPercent != 0) {
                int baseSpeed;
                // Slowing applies only to a target at its base speed, so slows do not stack; speed
                // and velocity drop by the column-8 percent.
                if (canHit && (baseSpeed = targetUnit.getStat(5)) == targetUnit.getSpeed()) {
                    targetUnit.stats[4] = baseSpeed * (100 - slowPercent) / 100;
                    targetUnit.stats[26] = targetUnit.stats[26] * (100 - slowPercent) / 100;
                    targetUnit.stats[27] = targetUnit.stats[27] * (100 - slowPercent) / 100;
                }
                // Slowing shots drop the target after each hit.
                this.stats[31] = -1;
                Unit.spawnFromPool(47, 4, targetUnit.x, targetUnit.y);
            }
            this.clearMove();
        }
    }

    /**
     * Every 14 ticks moves one unit of resource 13 away: in task 3 to the barracks, or to the
     * player when this is the barracks or none exists; otherwise to the receiver from
     * `findReceiver`.
     */
    private void updateDeliver() {
        if (this.stats[32] == 0) {
            return;
        }
        // Needs more than one military building.
        if (militaryCount <= 1) {
            return;
        }
        boolean bl = this.stats[1] == 14;
        this.stats[30] -= Unit.tickDelta();
        if (this.stats[30] > 0) {
            return;
        }
        this.stats[30] = 14;
        Unit receiver = this.stats[28] == 3 ? (!bl && barracksUnit != null ? barracksUnit : player) : this.findReceiver(13, this);
        if (receiver == null) {
            return;
        }
        if (bl) {
            this.addCount(-1);
        } else {
            this.addSlot(0, -1);
        }
        if (receiver == player) {
            ++ScreenCanvas.stats[13];
        } else if (receiver == barracksUnit) {
            receiver.addCount(1);
        } else {
            receiver.addSlot(0, 1);
        }
        // Once empty it stops and returns to seeking.
        if (this.stats[32] <= 0) {
            this.clearMove();
            this.setTask(1);
        }
    }

    /**
     * Fires a shot that starts 60 px above the building and aims 13 px above the target. Velocity
     * is the offset times speed (column 4) times 256 over the distance: dx 300 and dy 400 give
     * distance 500, so speed 5 gives 768 and 1024.
     */
    private void startApproach() {
        this.stats[33] = this.x;
        this.stats[34] = this.y - 15360;
        this.stats[35] = Unit.targetUnit.x;
        this.stats[36] = Unit.targetUnit.y - 3328;
        int dx = this.stats[35] - this.stats[33];
        int dy = this.stats[36] - this.stats[34];
        int dist = MediaResources.isqrt((long) dx * dx + (long) dy * dy);
        int shotSpeed = this.ownStat(4);
        if (dist > 0) {
            this.stats[37] = (dx * shotSpeed << 8) / dist;
            this.stats[38] = (dy * shotSpeed << 8) / dist;
        } else {
            this.stats[37] = 0;
            this.stats[38] = 0;
        }
        int soundId = 21;
        // Sound 22 for column-7 types, 23 when `isMine`, else 21; `isFarm` types stay silent.
        if (Unit.typeStat(this.stats[1], 7) != 0) {
            soundId = 22;
        } else if (Unit.isMine(this)) {
            soundId = 23;
        }
        if (!Unit.isFarm(this)) {
            ScreenCanvas.playSound(0, soundId, 5);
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

    /**
     * Stores target index n; -1 returns false.
     */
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
            targetUnit = ScreenCanvas.listedUnits[this.stats[31]];
            return;
        }
        targetUnit = null;
    }

    /**
     * Nearest kind-20 unit accepted by canBeHitBy within the given fixed-point distance maxDistance, or -1.
     */
    private static int findNearestTarget(int fromX, int fromY, int maxDistance, Unit attacker) {
        int nearest = -1;
        int bestDistance = maxDistance;
        for (int i = 0; i < ScreenCanvas.listedUnitCount; ++i) {
            Unit u;
            int distance;
            if ((u = ScreenCanvas.listedUnits[i]).kind == 20 && u.canBeHitBy(attacker)
                    && (distance = MediaResources.isqrt((long) (fromX - u.x) * (fromX - u.x) + (long) (fromY - u.y) * (fromY - u.y))) < bestDistance) {
                nearest = i;
                bestDistance = distance;
            }
        }
        return nearest;
    }

    private int ownStat(int n) {
        return Unit.typeStat(this.stats[1], n);
    }

    /**
     * Column `column` of the combat row named by the type's column 22: row 2, column 4 is entry
     * 26.
     */
    static int typeStat(int type, int column) {
        short row = unitTypes[type][22];
        return tileTable[row * 11 + column];
    }

    /**
     * Compares the straight-line distance with column 2 times 16 px.
     */
    private boolean isTooFar() {
        int maxRange = this.ownStat(2) * 16 << 8;
        if (MediaResources.isqrt((long) (this.x - targetUnit.x) * (this.x - targetUnit.x) + (long) (this.y - targetUnit.y) * (this.y - targetUnit.y)) > maxRange) {
            return true;
        }
        return false;
    }

    static final boolean isMilitary(Unit unit, boolean bl) {
        return Unit.isMilitaryType(unit.stats[1], bl);
    }

    /**
     * Military means a non-zero combat row; type 14 counts only with bl true.
     */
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
     * Draws each flying shot of a military building as line segments from its start to its head,
     * with an optional arc and arrow head.
     */
    static void drawShots() {
        for (int i = 0; i < ScreenCanvas.routeEndpointCount; ++i) {
            Unit u;
            if ((u = ScreenCanvas.actors[i]).kind != 5 || !Unit.isMilitary(u, true) || u.isStill()) continue;
            int startX = u.stats[33];
            int startY = u.stats[34];
            int headX = startX + u.stats[37];
            int headY = startY + u.stats[38];
            int arcFactor = Unit.typeStat(u.stats[1], 10);
            if (arcFactor != 0) {
                // arc the projectile by its distance to the target
                int totalDistance = MediaResources.isqrt((long) (u.x - u.stats[35]) * (u.x - u.stats[35])
                        + (long) (u.y - u.stats[36]) * (u.y - u.stats[36]));
                // Lift is the total distance in 32-px units times column 10. Each end of the
                // segment is offset by `sin` of an angle from 0 to -180 scaled by that point's
                // remaining share of the distance.
                int liftScale = (totalDistance >> 5) * arcFactor;
                startY += MediaResources.sin(MediaResources.wrapAngle(-180 * MediaResources.isqrt((long) (startX - u.stats[35]) * (startX - u.stats[35])
                        + (long) (startY - u.stats[36]) * (startY - u.stats[36])) / totalDistance)) * liftScale >> 8;
                headY += MediaResources.sin(MediaResources.wrapAngle(-180 * MediaResources.isqrt((long) (headX - u.stats[35]) * (headX - u.stats[35])
                        + (long) (headY - u.stats[36]) * (headY - u.stats[36])) / totalDistance)) * liftScale >> 8;
            }
            // The tail sits 1/8 of the way back toward the start.
            int tailX = headX - (headX - startX >> 3);
            int tailY = headY - (headY - startY >> 3);
            int screenHeadX = (headX + Unit.camera.x >> 8) + 0;
            int screenHeadY = (headY + Unit.camera.y >> 8) + 0;
            int screenTailX = (tailX + Unit.camera.x >> 8) + 0;
            int screenTailY = (tailY + Unit.camera.y >> 8) + 0;
            // Column 6 draws a red arrow sprite instead of lines.
            if (Unit.typeStat(u.stats[1], 6) != 0) {
                Unit.drawArrowRed(screenHeadX, screenHeadY, screenTailX, screenTailY);
                continue;
            }
            // Otherwise a coloured line runs from the start to the tail and a white line to the
            // head; column 7 adds an arrow head.
            Unit.canvas.setColor(14919193);
            MediaResources.drawLine((startX + Unit.camera.x >> 8) + 0, (startY + Unit.camera.y >> 8) + 0, screenTailX, screenTailY);
            Unit.canvas.setColor(0xFFFFFF);
            MediaResources.drawLine(screenTailX, screenTailY, screenHeadX, screenHeadY);
            if (Unit.typeStat(u.stats[1], 7) != 0) {
                Unit.drawArrow(screenHeadX, screenHeadY, screenTailX, screenTailY);
            }
        }
    }

    private static void drawArrow(int headX, int headY, int tailX, int tailY) {
        // Direction from tail to head picks one of four diagonal frames.
        int direction = Unit.directionOf(tailX, tailY, headX, headY, false);
        Unit.spriteSets[47].drawTimed(Unit.frameFor(0, direction), ScreenCanvas.getFrameCounter(), headX, headY, 0);
    }

    private static void drawArrowRed(int headX, int headY, int tailX, int tailY) {
        int direction = Unit.directionOf(tailX, tailY, headX, headY, false);
        Unit.spriteSets[47].drawTimed(Unit.frameFor(7, direction), ScreenCanvas.getFrameCounter(), headX, headY, 0);
    }

    /**
     * Restarts a spawner (kind 19) at spawn-table row spawnRow with wave 0 and no count or timer.
     */
    private void resetTo(int spawnRow) {
        this.stats[1] = 0;
        this.stats[3] = 0;
        this.stats[4] = 0;
        this.stats[2] = spawnRow;
        this.stats[0] = 0;
    }

    /**
     * Spawner tick. `stats[0]` counts up; crossing the row delay starts a wave, then one walker is
     * sent each time the count crosses a multiple of 42 until all three groups are done, which
     * restarts the count.
     */
    private void updateSpawner() {
        // A held spawner resets its group progress and timer every tick.
        if ((this.flags & 0x400000) != 0) {
            this.resetTimers();
            this.stats[0] = 0;
            return;
        }
        // Without a destination node nothing spawns.
        if (this.stats[5] == 0) {
            return;
        }
        if (this.stats[2] < 0) {
            return;
        }
        int previousTimer = this.stats[0];
        this.stats[0] += Unit.tickDelta();
        int sinceDelay;
        if ((sinceDelay = this.stats[0] - this.getSpawnStat(0)) < 0) {
            return;
        }
        // The first tick past the delay counts a new wave, so group sizes grow with `stats[1]`.
        if (previousTimer < this.getSpawnStat(0)) {
            this.resetTimers();
            this.stats[1]++;
            ScreenCanvas.playSound(0, 26, 2);
            ScreenCanvas.pushHistory(7, 159, this.x, this.y, -1);
        }
        // Sends one walker when the count crosses a 42-tick boundary: at 40 with delta 3, 40 / 42
        // = 0 and 43 / 42 = 1.
        if (sinceDelay / 42 != (sinceDelay + Unit.tickDelta()) / 42 && this.spawnChildren()) {
            this.stats[0] = 0;
        }
        this.advanceAnimation();
    }

    private void resetTimers() {
        this.stats[4] = 0;
        this.stats[3] = 0;
    }

    /**
     * Sends one walker from the current group. Returns true when every group is done or no walker
     * can be created, which makes `updateSpawner` restart its timer.
     */
    private boolean spawnChildren() {
        // Groups with count 0 are skipped.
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
        // The walker starts from this spawner, heads to node `stats[5]` and links back here
        // through `stats[42]`.
        u.stats[5] = this.index;
        u.stats[6] = this.stats[5];
        u.stats[42] = this.index;
        if (Unit.isSpecial(u.stats[35])) {
            // Special walkers hold this spawner (command 50) until they come back.
            ScreenCanvas.actors[u.stats[42]].applyCommand(50, -1, -1);
        }
        u.changeState(5);
        // A full group moves on to the next.
        this.stats[4]++;
        if (this.stats[4] >= this.getSpawnCount()) {
            this.stats[4] = 0;
            this.stats[3]++;
        }
        return false;
    }

    /**
     * `stats[6]` of the object at `stats[42]`.
     */
    private int getPairedAmount() {
        return ScreenCanvas.actors[this.stats[42]].stats[6];
    }

    /**
     * Object at code `stats[7]`, or null when none is linked.
     */
    private Unit findCarried() {
        if (this.stats[7] <= 0) {
            return null;
        }
        return ScreenCanvas.getUnitSlot(this.stats[7]);
    }

    /**
     * Base plus increase times wave: base 3, increase 2, wave 2 give 7.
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
    private Unit createChild(int type, int n2, int n3) {
        Unit u;
        if (Unit.isSpecial(type)) {
            if ((u = this.findCarried()) != null) {
                u.flags &= ~0x800000;
            }
            return u;
        }
        int slot;
        // A dead walker is reused only after one was beaten; otherwise `findBuildingIndex(29, 0)`
        // supplies a slot, the same search as `findFreeHaulerId`.
        if ((slot = enemiesBeaten > 0 ? Unit.findFreeSpawn() : -1) == -1 && (slot = ScreenCanvas.findBuildingIndex(29, 0)) == -1) {
            return null;
        }
        (u = ScreenCanvas.listedUnits[slot]).stats[35] = type;
        u.stats[2] = 0;
        // The type is stored first so `getStat(0)` reads its sheet.
        u.sheetId = u.getStat(0);
        u.kind = 20;
        u.assignTarget(n2, n3, -1);
        return u;
    }

    /**
     * Index of a dead (action 6) non-special walker, or -1.
     */
    private static int findFreeSpawn() {
        for (int i = 0; i < ScreenCanvas.listedUnitCount; ++i) {
            if (ScreenCanvas.listedUnits[i].kind == 20 && ScreenCanvas.listedUnits[i].stats[0] == 6 && !Unit.isSpecial(ScreenCanvas.listedUnits[i].stats[35])) {
                return i;
            }
        }
        return -1;
    }

    private int getSpawnStat(int column) {
        return Unit.spawnStatOf(this.stats[2], column);
    }

    /**
     * Row 2, column 4 is entry 24.
     */
    private static int spawnStatOf(int row, int column) {
        return spawnTable[row * 10 + column];
    }

    /**
     * Resets the cursor: unhides and unpauses it, shows frame 0, restarts the pulse and clears the
     * selection.
     */
    final void resetUnit() {
        this.flags &= ~0x880000;
        this.setFrame(0);
        pulse = 0;
        pulseDir = 2;
        Unit.resetCursor();
    }

    /**
     * Moves the cursor one step in direction d, clamped to the map. With a selection it keeps
     * stepping until it is outside the selected object's box, half sizes 16 by 16 px for walkers
     * and 48 by 24 px otherwise. Returns whether it moved.
     */
    private boolean moveDir(int direction) {
        boolean moved = false;
        int newX = this.x;
        int newY = this.y;
        if (selectedUnitId != -1) {
            Unit u = ScreenCanvas.getSprite(selectedUnitId);
            int halfWidth;
            int halfHeight;
            if (u.kind == 20) {
                halfWidth = 4096;
                halfHeight = 4096;
            } else {
                halfWidth = 12288;
                halfHeight = 6144;
            }
            // step past the currently selected object
            while (ScreenCanvas.isWithinBox(newX, newY, u.x, u.y, halfWidth, halfHeight)) {
                newX += dirX[direction] * 8192;
                newY += dirY[direction] * 4096;
            }
        } else {
            newX += dirX[direction] * 8192;
            newY += dirY[direction] * 4096;
        }
        // Keeps the cursor at least 16 px from the left and 40 px from the top, and inside the
        // map's columns (32 px each) and rows (16 px each).
        if (newX < 4096) {
            newX = 4096;
        }
        if (newX >= ScreenCanvas.mapColumns * 8192 - 4096) {
            newX = ScreenCanvas.mapColumns * 8192 - 4096;
        }
        if (newY < 10240) {
            newY = 10240;
        }
        if (newY >= ScreenCanvas.mapHeight * 4096 - 2048) {
            newY = ScreenCanvas.mapHeight * 4096 - 2048;
        }
        if (this.x != newX) {
            this.x = newX;
            moved = true;
        }
        if (this.y != newY) {
            this.y = newY;
            moved = true;
        }
        return moved;
    }

    /**
     * Ticks per update, from `ScreenCanvas.gameSpeed`; every timer here moves by it.
     */
    private static int tickDelta() {
        return ScreenCanvas.gameSpeed;
    }

    /**
     * Cursor tick: moves on direction keys, re-picks the nearest sprite when moved or marked
     * dirty, picks the cursor frame by what is selected, snaps onto the selection and plays its
     * sound when the selection changes.
     */
    final void handleInput() {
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
        boolean moved = false;
        int previousSelection = selectedUnitId;
        int direction = -1;
        // The first held key wins; keys 1-4 move straight and 7, 9, 13 and 15 diagonally.
        if (MediaResources.isKeyDown(1)) {
            direction = 2;
        } else if (MediaResources.isKeyDown(2)) {
            direction = 6;
        } else if (MediaResources.isKeyDown(3)) {
            direction = 4;
        } else if (MediaResources.isKeyDown(4)) {
            direction = 0;
        } else if (MediaResources.isKeyDown(7)) {
            direction = 3;
        } else if (MediaResources.isKeyDown(9)) {
            direction = 1;
        } else if (MediaResources.isKeyDown(13)) {
            direction = 5;
        } else if (MediaResources.isKeyDown(15)) {
            direction = 7;
        }
        if (direction != -1) {
            moved = this.moveDir(direction);
        }
        if (moved || dirty) {
            selectedUnitId = ScreenCanvas.findNearestSprite(selectedUnitId, dirty);
        }
        if (moved || dirty) {
            // Frame by selection: 3 over markers, 0 over the player, 1 over plots and over
            // buildings outside actions 4 and 5, 0 over those in 4 or 5; otherwise 0, snapped to
            // the grid when nothing is selected.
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
        // The cursor follows the selected object.
        if (selectedUnitId >= 0) {
            Unit u = ScreenCanvas.getSprite(selectedUnitId);
            this.x = u.x;
            this.y = u.y;
            Unit.advancePulse();
            int entryOffset;
            // A newly selected building plays its table sound, or a fixed one while in action 3 or
            // 7 or while demolishing.
            if (previousSelection != selectedUnitId && u.kind == 5 && (entryOffset = ScreenCanvas.indexOfEntry(u.stats[1])) != -1) {
                byte soundId = ScreenCanvas.selectionSoundTable[entryOffset + 1];
                byte soundType = ScreenCanvas.selectionSoundTable[entryOffset + 2];
                switch (u.stats[0]) {
                    case 3:
                    case 7: {
                        soundId = 11;
                        soundType = 1;
                        break;
                    }
                    case 6: {
                        soundId = 12;
                        soundType = 1;
                        break;
                    }
                }
                ScreenCanvas.playSound(0, soundId, soundType);
            }
        }
        this.advanceAnimation();
    }

    static void resetCursor() {
        selectedUnitId = -1;
        dirty = true;
    }

    /**
     * Selection codes: -1 for none or type 16, 11 plot, 12 building, 10 player, -2 marker.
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
     * Draws the cursor raised 10 px (offsetY 2560) with a worker count or blocked sign, building
     * progress, or a marker's resource and amount.
     */
    final void drawStatus() {
        if ((this.flags & 0x800000) != 0) {
            return;
        }
        int drawX = (this.x + Unit.camera.x >> 8) + 0;
        int drawY = (this.y + Unit.camera.y >> 8) + 0;
        Unit u = null;
        boolean isBuilding = false;
        boolean isMarker = false;
        if (selectedUnitId >= 0) {
            u = ScreenCanvas.getSprite(selectedUnitId);
        }
        if (selectedUnitId >= 0) {
            if (u.kind == 5) {
                isBuilding = true;
            } else if (u.kind == 18) {
                isMarker = true;
            }
        }
        this.offsetY = 2560;
        this.drawOnScreen();
        if (!isMarker && this.frame == 0) {
            // screen position to isometric tile column and row
            if (!ScreenCanvas.isCellPassable((this.x + 4098048 - (this.y - 2049024 << 1)) / 8192, (this.x + 4098048 + (this.y - 2049024 << 1)) / 8192)) {
                Unit.spriteSets[66].drawFrame(3, drawX, drawY - 10, 0);
            } else if (Unit.freeWorkers > 0) {
                Unit.spriteSets[66].drawFrame(4 + Unit.freeWorkers - 1, drawX, drawY - 10, 0);
            }
        }
        if (isBuilding) {
            this.drawProgress(drawX, drawY - 43);
        }
        if (isMarker) {
            ScreenCanvas.drawIconAt(u.stats[1], drawX, drawY - 40, true);
            ScreenCanvas.drawNumberPanel(u.stats[3], drawX, drawY - 40);
        }
    }

    /**
     * Isometric diamond around a footprint of n3 x n4 tiles. The half sizes scale by n5 with
     * factor 228/256 and 116/256. Mode 0 draws the whole outline in one colour. 1 and 2 draw
     * the back or front half with the pulse growing it, and only on even `pulseTimer` values.
     */
    private static void drawDiamond(int centerX, int centerY, int n3, int n4, int scale, int mode) {
        // Scale 44 gives half sizes 5016 and 2552 in 1/256 px; a 1x1 footprint, passed as 0 and 0,
        // spans 39 px left and right and 19 px up and down.
        int halfWidth = scale * 228 >> 1;
        int halfHeight = scale * 116 >> 1;
        int n9 = centerX << 8;
        int n10 = centerY << 8;
        int leftX = n9 - (n3 + n4 + 2) * halfWidth >> 8;
        int leftY = n10 + (n3 - n4) * halfHeight >> 8;
        int topX = n9 + (n3 - n4) * halfWidth >> 8;
        int topY = n10 - (n3 + n4 + 2) * halfHeight >> 8;
        int rightX = n9 + (n3 + n4 + 2) * halfWidth >> 8;
        int rightY = n10 + (-n3 + n4) * halfHeight >> 8;
        int bottomX = n9 + (-n3 + n4) * halfWidth >> 8;
        int bottomY = n10 + (n3 + n4 + 2) * halfHeight >> 8;
        if (mode == 0) {
            Unit.drawPoly(16696594, leftX, leftY, topX, topY, rightX, rightY, bottomX, bottomY, mode, 0);
            return;
        }
        // Growth is `pulse * 219 >> 8`, so pulse 8 adds 6 px sideways and 3 up or down.
        int growX = pulse * 219 >> 8;
        int growY = growX >> 1;
        if ((pulseTimer & 1) == 0) {
            // Six nested outlines 1 px apart in three colours; the last two use shift to thicken
            // the drawn half.
            Unit.drawPoly(16696594, leftX - growX, leftY, topX, topY - growY, rightX + growX, rightY, bottomX, bottomY + growY, mode, 0);
            Unit.drawPoly(16696594, leftX - (growX + 1), leftY, topX, topY - (growY + 1), rightX + (growX + 1), rightY, bottomX, bottomY + (growY + 1), mode, 0);
            Unit.drawPoly(16748304, leftX - (growX + 2), leftY, topX, topY - (growY + 2), rightX + (growX + 2), rightY, bottomX, bottomY + (growY + 2), mode, 0);
            Unit.drawPoly(16748304, leftX - (growX + 3), leftY, topX, topY - (growY + 3), rightX + (growX + 3), rightY, bottomX, bottomY + (growY + 3), mode, 0);
            Unit.drawPoly(13916180, leftX - (growX + 4), leftY, topX, topY - (growY + 4), rightX + (growX + 4), rightY, bottomX, bottomY + (growY + 4), mode, 1);
            Unit.drawPoly(13916180, leftX - (growX + 5), leftY, topX, topY - (growY + 5), rightX + (growX + 5), rightY, bottomX, bottomY + (growY + 5), mode, 2);
        }
    }

    /**
     * Draws the back edges (left-top, top-right) in modes 0 and 1 and the front edges in modes 0
     * and 2, moved by shift px.
     */
    private static void drawPoly(int color, int leftX, int leftY, int topX, int topY, int rightX, int rightY, int bottomX, int bottomY, int mode, int shift) {
        Unit.canvas.setColor(color);
        if (mode == 1 || mode == 0) {
            MediaResources.drawLine(leftX + shift, leftY - shift, topX - shift, topY + shift);
            MediaResources.drawLine(topX + shift, topY + shift, rightX - shift, rightY - shift);
        }
        if (mode == 2 || mode == 0) {
            MediaResources.drawLine(rightX - shift, rightY + shift, bottomX + shift, bottomY - shift);
            MediaResources.drawLine(bottomX - shift, bottomY - shift, leftX + shift, leftY + shift);
        }
    }

    /**
     * Pulse changes by 2 per call while `pulseTimer` is 0, reversing at 8 and at 0; a positive
     * timer counts down instead.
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

    /**
     * Progress for the selected building: a construction bar with unpaid material counts, or the
     * worker's resource icon with the remaining work.
     */
    private void drawProgress(int drawX, int drawY) {
        if (selectedUnitId == -1) {
            return;
        }
        Unit u = ScreenCanvas.getSprite(selectedUnitId);
        if (u.kind != 5) {
            return;
        }
        int type = u.stats[1];
        short[] typeRow = unitTypes[type];
        switch (u.stats[0]) {
            case 3: {
                // Build time 140 with 35 left fills (140 - 35) * 50 / 140 = 37 px.
                Unit.fillBar(drawX - 25, drawY - 2, 50, 4, 0, 0, 65280, (typeRow[0] - u.stats[24]) * 50 / typeRow[0]);
                int unpaidCount = Unit.countUnpaid(u);
                if (unpaidCount > 0) {
                    // Centres the icons 43 px apart; two make a row 80 px wide.
                    int iconX = drawX - (unpaidCount * 37 + (unpaidCount - 1) * 6 >> 1) + 18;
                    int iconY = drawY - 18;
                    for (int i = 0; i < 2; ++i) {
                        if (Unit.getCostAmount(type, i) - u.stats[2 + i] > 0) {
                            ScreenCanvas.drawIconAt(Unit.getCostResource(type, i), iconX, iconY, false);
                            ScreenCanvas.writeBytesFromStart(null);
                            ScreenCanvas.appendInt(u.stats[2 + i]);
                            ScreenCanvas.appendChar('/');
                            ScreenCanvas.appendInt(Unit.getCostAmount(type, i));
                            ScreenCanvas.setSpriteState(4, 2);
                            ScreenCanvas.drawSpriteBuffer(4, ScreenCanvas.textBytes, iconX, iconY - 18, 3, -1, -1);
                            iconX += 43;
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
                Unit assignedWorker;
                // Shown only while the worker is at work, in action 4.
                if (!(assignedWorker = ScreenCanvas.listedUnits[u.stats[26]]).isGathered()) {
                    return;
                }
                int iconFrame = 24 + assignedWorker.stats[42];
                int iconWidth = Unit.spriteSets[65].width(iconFrame);
                int iconHeight = Unit.spriteSets[65].height(iconFrame);
                Unit.spriteSets[65].drawFrame(iconFrame, drawX - 25 + (iconWidth >> 1), drawY - 2 - (iconHeight >> 1) - 1, 0);
                int totalTime = Unit.getWorkTicks(u.stats[1]) * assignedWorker.stats[44];
                // Remaining work out of `getWorkTicks` times the trip amount.
                Unit.fillBar(drawX - 25, drawY - 2, 50, 4, 0, 0, 65535, (totalTime - assignedWorker.stats[41]) * 50 / totalTime);
                break;
            }
        }
    }

    /**
     * Bar with background fill, border and a filled part fillWidth px wide including the border. fillWidth of 2
     * or less draws no fill.
     */
    static void fillBar(int left, int top, int width, int height, int backColor, int borderColor, int barColor, int fillWidth) {
        Unit.canvas.setColor(backColor);
        Unit.canvas.fillRect(left + 1, top + 1, width - 2, height - 2);
        Unit.canvas.setColor(borderColor);
        Unit.canvas.drawRect(left, top, width - 1, height - 1);
        Unit.canvas.setColor(barColor);
        Unit.canvas.fillRect(left + 1, top + 1, fillWidth - 2, height - 2);
    }

    /**
     * Direction index from point 2 to point 1 on the 0-7 scale. Without allowStraight only the diagonals 1,
     * 3, 5 and 7 come out. With allowStraight, moves whose x/y ratio is under 0.5 give a straight direction.
     */
    static int directionOf(int toX, int toY, int fromX, int fromY, boolean allowStraight) {
        int dx = toX - fromX;
        int dy = toY - fromY;
        if (allowStraight) {
            int ratio = dy != 0 ? ((dx >= 0 ? dx : -dx) << 8) / (dy >= 0 ? dy : -dy) : 256;
            if (ratio < 128) {
                if ((dx >= 0 ? dx : -dx) > (dy >= 0 ? dy : -dy)) {
                    if (dx > 0) {
                        return 4;
                    }
                    return 0;
                }
                if (dy > 0) {
                    return 2;
                }
                return 6;
            }
        }
        if (dx >= 0 && dy <= 0) {
            return 5;
        }
        if (dx <= 0 && dy <= 0) {
            return 7;
        }
        if (dx >= 0 && dy >= 0) {
            return 3;
        }
        if (dx <= 0 && dy >= 0) {
            return 1;
        }
        return 0;
    }

    /**
     * Has to be set before any drawing.
     */
    static void setCanvas(Graphics graphics) {
        canvas = graphics;
    }

    /**
     * Room for 32 five-short records.
     */
    static void initEvents() {
        Unit.eventCount = 0;
        Unit.eventBuffer = new short[160];
    }

    static void releaseEvents() {
        Unit.eventCount = 0;
        Unit.eventBuffer = null;
    }

    /**
     * Appends an event rectangle with values truncated to shorts.
     */
    static void addEvent(int id, int left, int top, int right, int bottom) {
        int base = eventCount * 5;
        Unit.eventBuffer[base + 0] = (short) id;
        Unit.eventBuffer[base + 1] = (short) left;
        Unit.eventBuffer[base + 2] = (short) top;
        Unit.eventBuffer[base + 3] = (short) right;
        Unit.eventBuffer[base + 4] = (short) bottom;
        ++eventCount;
    }

    /**
     * These helpers scale rectangle edges to fixed point for `markArea`.
     */
    private static int eventX(int n) {
        return Unit.eventBuffer[n * 5 + 1] << 8;
    }

    private static int eventY(int n) {
        return Unit.eventBuffer[n * 5 + 2] << 8;
    }

    private static int eventWidth(int n) {
        int base = n * 5;
        return Unit.eventBuffer[base + 3] - Unit.eventBuffer[base + 1] << 8;
    }

    private static int eventHeight(int n) {
        int base = n * 5;
        return Unit.eventBuffer[base + 4] - Unit.eventBuffer[base + 2] << 8;
    }

    /**
     * Inclusive test of a fixed-point point against record r; -1 never contains it.
     */
    private static boolean containsPoint(int record, int pointX, int pointY) {
        if (record == -1) {
            return false;
        }
        int base = record * 5;
        if (pointX >> 8 < Unit.eventBuffer[base + 1]) {
            return false;
        }
        if (pointX >> 8 > Unit.eventBuffer[base + 3]) {
            return false;
        }
        if (pointY >> 8 < Unit.eventBuffer[base + 2]) {
            return false;
        }
        if (pointY >> 8 > Unit.eventBuffer[base + 4]) {
            return false;
        }
        return true;
    }

    private static int findEvent(int id) {
        return Unit.indexOf(eventBuffer, eventCount, 5, 0, id);
    }

    /**
     * Marks event id's rectangle on the map with nibble.
     */
    static void markEventArea(int id, int nibble) {
        int record = Unit.findEvent(id);
        ScreenCanvas.markArea(Unit.eventX(record), Unit.eventY(record), Unit.eventWidth(record), Unit.eventHeight(record), nibble);
    }

    /**
     * Draw step after `tick`: skips delayed or hidden objects and draws by kind; kind 20 draws
     * through `updateCommand`.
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
     * Sends a walker along the building route from src to dst. Without keepTileTarget it also clears the tile
     * target.
     */
    private void moveToward(int src, int dst, boolean keepTileTarget) {
        if (!keepTileTarget) {
            this.stats[30] = -1;
            this.stats[31] = -1;
        }
        this.setAction(1);
        // Clears any pending leg.
        this.stats[34] = 0;
        this.setRouteAtStep(src, dst, 1, true);
    }

    /**
     * Walk to a free position. The target tile is derived from its fixed-point position. Walking
     * starts from the current tile when fromCurrentTile.
     */
    private void assignMove(int goalX, int goalY, boolean fromCurrentTile) {
        this.setAction(2);
        this.stats[34] = 0;
        this.stats[28] = goalX;
        this.stats[29] = goalY;
        // Fixed-point position to tile: the centre of tile (1,0), -4089856 and 2046976, gives
        // column 1 and row 0.
        this.stats[30] = (goalX + 4098048 - (goalY - 2049024 << 1)) / 8192;
        this.stats[31] = (goalX + 4098048 + (goalY - 2049024 << 1)) / 8192;
        this.initRoute();
        if (fromCurrentTile) {
            this.syncRouteStart();
        }
        this.advanceRoute();
    }

    /**
     * Walks to the centre of a tile; tile (1,0) has its centre at -4089856, 2046976.
     */
    private void beginRoute(int tileColumn, int tileRow, boolean fromCurrentTile) {
        this.setAction(2);
        this.stats[34] = 0;
        // tile column and row back to the tile's centre position
        this.stats[28] = (tileColumn + tileRow) * 4096 - 4093952;
        this.stats[29] = (tileRow - tileColumn) * 2048 + 2049024;
        this.stats[30] = tileColumn;
        this.stats[31] = tileRow;
        this.initRoute();
        if (fromCurrentTile) {
            this.syncRouteStart();
        }
        this.advanceRoute();
    }

    /**
     * Walk toward tile (tileColumn, tileRow). If it belongs to another building, it first travels the building
     * route to the visible waypoint nearest the tile (`stats[34]` = 1 means a leg is pending).
     * Otherwise it pathfinds to the tile directly.
     */
    private void beginFollow(int startNode, int tileColumn, int tileRow) {
        this.stats[30] = tileColumn;
        this.stats[31] = tileRow;
        int goalX = (tileColumn + tileRow) * 4096 - 4093952;
        int goalY = (tileRow - tileColumn) * 2048 + 2049024;
        int dst = ScreenCanvas.nearestUnit(goalX, goalY);
        if (startNode != dst) {
            byte[] path = ScreenCanvas.getPath(startNode, dst);
            byte bestNode = -1;
            int bestDistance = -1;
            // Looks at route entries from the last down to index 2 and keeps the closest one on an
            // empty cell; on ties the lower index wins.
            for (int i = path.length - 1; i > 1; --i) {
                int entryX = ScreenCanvas.actors[path[i]].x;
                int entryY = ScreenCanvas.actors[path[i]].y;
                if (!ScreenCanvas.isCellEmpty(entryX / 32 >> 8, entryY / 16 >> 8)) continue;
                int dist = ScreenCanvas.distance(goalX, goalY, entryX, entryY);
                if (bestDistance == -1 || dist <= bestDistance) {
                    bestDistance = dist;
                    bestNode = path[i];
                }
            }
            // Walks the route toward that entry; `advanceRoute` starts the tile walk after it.
            this.moveToward(startNode, dst, true);
            this.setRouteTarget(bestNode);
            this.stats[34] = 1;
            return;
        }
        // Same start and end node: walk straight to the tile.
        this.stats[34] = 0;
        this.stats[5] = startNode;
        this.stats[6] = dst;
        this.beginRoute(this.stats[30], this.stats[31], true);
    }

    /**
     * Heads on foot to the object at `stats[7]` and flags a leg as pending.
     */
    private void followUnit() {
        Unit u = ScreenCanvas.actors[this.stats[7]];
        this.assignMove(u.x, u.y, false);
        this.stats[34] = 1;
    }

    /**
     * Starts a free walk with the waypoint at the current position, so `advanceRoute` plans the
     * first step; 12 in `stats[10]` lets `updateWaitA` tell a fresh route.
     */
    private void initRoute() {
        this.stats[32] = this.x;
        this.stats[33] = this.y;
        this.stats[26] = 0;
        this.stats[27] = 0;
        this.stats[10] = 12;
    }

    /**
     * Rejoins the building route back from `stats[6]` to `stats[5]` at the entry of `stats[7]`.
     */
    private void moveAlongRoute() {
        this.setAction(1);
        this.setRouteAtStep(this.stats[6], this.stats[5], ScreenCanvas.indexOfStep(this.stats[6], this.stats[5], this.stats[7]), true);
    }

    /**
     * Moves by velocity times tick delta and, within twice a step of the waypoint, snaps onto it
     * and plans the next. Returns false when not moving, that is outside actions 1 and 2.
     */
    private boolean stepVelocity() {
        if (!this.isMoving()) {
            return false;
        }
        int stepX = this.stats[26] * Unit.tickDelta();
        int stepY = this.stats[27] * Unit.tickDelta();
        this.x += stepX;
        this.y += stepY;
        int toleranceX = stepX << 1 >= 0 ? stepX << 1 : -(stepX << 1);
        int toleranceY = stepY << 1 >= 0 ? stepY << 1 : -(stepY << 1);
        // An axis moving under 1/16 as fast as the other gets double tolerance, so near-straight
        // moves still arrive.
        if (toleranceX < toleranceY >> 4) {
            toleranceX <<= 1;
        } else if (toleranceY < toleranceX >> 4) {
            toleranceY <<= 1;
        }
        if (ScreenCanvas.isWithinBox(this.x, this.y, this.stats[32], this.stats[33], toleranceX, toleranceY)) {
            this.x = this.stats[32];
            this.y = this.stats[33];
            this.advanceRoute();
        }
        return true;
    }

    /**
     * Runs at each waypoint. At the goal it finishes a leg or calls the kind's arrival handler;
     * elsewhere it steps the building route (action 1) or the tile path.
     */
    private void advanceRoute() {
        if (this.kind == 29 && this.stats[1] == 1) {
            // Role-1 haulers update the road at each waypoint.
            ScreenCanvas.updateRoute(ScreenCanvas.actors[this.stats[5]].index, ScreenCanvas.actors[this.stats[6]].index);
        }
        if (this.stats[32] == this.stats[28] && this.stats[33] == this.stats[29]) {
            if (this.stats[34] != 0) {
                this.stats[34] = 0;
                // A pending leg after a free walk rejoins the building route; after a route walk
                // it starts the tile walk.
                if (this.stats[0] != 1) {
                    this.markTileOccupied(false);
                    this.moveAlongRoute();
                    return;
                }
                this.beginRoute(this.stats[30], this.stats[31], true);
            } else {
                if (this.kind == 29) {
                    // Role 3 is released at the goal instead of resolving a job.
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
                // Route walkers head to the next route entry.
                this.nextRouteStep(this.stats[5], this.stats[6]);
                return;
            }
            if (this.kind == 20) {
                // Kind 20 takes no tile step here.
                this.handleArrival(false);
                return;
            }
            // Other kinds take a tile step without marking cells.
            this.routeStep(false, true);
        }
    }

    private boolean isMoving() {
        if (this.stats[0] != 1 && this.stats[0] != 2) {
            return false;
        }
        return true;
    }

    /**
     * Working on a site: action 4 with `stats[45]` 1.
     */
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
     * Points the velocity at (goalX, goalY) at the unit's speed and sets the walk frame. A zero distance
     * stops it.
     */
    private void steer(int goalX, int goalY, boolean turn) {
        if (turn) {
            this.computeDirection(goalX, goalY);
        }
        int dx = goalX - this.x;
        int dy = goalY - this.y;
        int dist;
        if ((dist = MediaResources.isqrt((long) dx * dx + (long) dy * dy)) > 0) {
            // dx 3000 and dy 4000 give distance 5000; speed 512 gives velocity 307 and 409.
            this.stats[26] = dx * this.getSpeed() / dist;
            this.stats[27] = dy * this.getSpeed() / dist;
        } else {
            this.stats[26] = 0;
            this.stats[27] = 0;
        }
        this.stats[32] = goalX;
        this.stats[33] = goalY;
        this.setFrame(this.walkFrame());
    }

    /**
     * Advances one tile along up to 12 packed steps, replanning with `findPath` once they run out.
     * Returns -1 after steering, -2 with no path, -3 when already at the goal tile and position,
     * and -4 when the next cell is taken.
     */
    private int routeStep(boolean markTiles, boolean bl2) {
        this.stats[10]++;
        // When the buffer is used up, the path is recomputed from the current tile.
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
                // Keeps at most 12 steps, in `stats[11..22]`.
                this.stats[23] = ScreenCanvas.pathStepCount < 12 ? ScreenCanvas.pathStepCount : 12;
                System.arraycopy(ScreenCanvas.pathBuffer, 0, this.stats, 11, this.stats[23]);
            }
        }
        if (this.stats[23] != 0) {
            // each step packs dx in the low nibble and dy in the high nibble, offset by one
            int packedStep = this.stats[11 + this.stats[10]];
            Unit.stepDx = (packedStep & 0xF) - 1;
            Unit.stepDy = ((packedStep & 0xF0) >> 4) - 1;
            int nextColumn = this.stats[24] + Unit.stepDx;
            int nextRow = this.stats[25] + Unit.stepDy;
            // Taken cell: the step is undone and tried again next time.
            if (ScreenCanvas.getCellValue(nextColumn, nextRow) != -1) {
                this.stats[10]--;
                return -4;
            }
            // Explorers mark the cells they stand on.
            if (markTiles) {
                this.markTileOccupied(false);
            }
            this.stats[24] = nextColumn;
            this.stats[25] = nextRow;
            if (markTiles) {
                this.markTileOccupied(true);
            }
        }
        // Right after replanning it aims straight at the first tile's centre.
        if (bl2 && this.stats[10] == 0 && this.stats[23] > 1) {
            this.steer((this.stats[24] + this.stats[25]) * 4096 - 4093952, (this.stats[25] - this.stats[24]) * 2048 + 2049024, true);
        } else if (this.stats[24] == this.stats[30] && this.stats[25] == this.stats[31]) {
            // On the goal tile it aims at the exact goal.
            this.steer(this.stats[28], this.stats[29], true);
        } else {
            // Otherwise one tile: (dx + dy) * 16 px across and (dy - dx) * 8 px down.
            this.steer(this.x + (Unit.stepDx + Unit.stepDy) * 4096, this.y + (Unit.stepDy - Unit.stepDx) * 2048, true);
        }
        return -1;
    }

    /**
     * Starts the building route from src to dst at index step. It heads from that entry to the next, or
     * stays on the last entry.
     */
    private void setRouteAtStep(int src, int dst, int step, boolean snap) {
        this.stats[5] = src;
        this.stats[6] = dst;
        // `getPathCost(src, dst)` is used as the node index of the goal.
        this.setRouteTarget(ScreenCanvas.getPathCost(src, dst));
        this.stats[10] = step + 1;
        byte[] path;
        // Entry `step` of the route; the last entry leads to itself.
        byte fromNode = (path = ScreenCanvas.getPath(src, dst))[step];
        byte toNode;
        if (step + 1 >= path.length) {
            toNode = fromNode;
        } else {
            toNode = path[step + 1];
        }
        this.setRouteTo(fromNode, toNode, snap);
    }

    /**
     * Optionally jumps onto the from node, then steers toward the to node.
     */
    private void setRouteTo(int fromNode, int toNode, boolean snap) {
        Unit u = ScreenCanvas.actors[fromNode];
        Unit u2 = ScreenCanvas.actors[toNode];
        if (snap) {
            this.x = u.x;
            this.y = u.y;
        }
        this.stats[8] = fromNode;
        this.stats[9] = toNode;
        this.steer(u2.x, u2.y, true);
    }

    /**
     * Moves on from the last entry reached to the next.
     */
    private void nextRouteStep(int src, int dst) {
        this.stats[10]++;
        byte[] path = ScreenCanvas.getPath(src, dst);
        this.setRouteTo(this.stats[9], path[this.stats[10]], true);
    }

    private void syncRouteStart() {
        this.stats[24] = (this.x + 4098048 - (this.y - 2049024 << 1)) / 8192;
        this.stats[25] = (this.x + 4098048 + (this.y - 2049024 << 1)) / 8192;
    }

    /**
     * The goal position is that node's.
     */
    private void setRouteTarget(int n) {
        this.stats[7] = n;
        this.stats[28] = ScreenCanvas.actors[n].x;
        this.stats[29] = ScreenCanvas.actors[n].y;
    }

    /**
     * Direction from the current position to the goal, always a diagonal.
     */
    private void computeDirection(int goalX, int goalY) {
        this.stats[3] = Unit.directionOf(this.x, this.y, goalX, goalY, false);
    }

    /**
     * Writes this object's index into the current cell or clears it; bit 1 is set only while not
     * on a free walk.
     */
    private void markTileOccupied(boolean occupy) {
        int bitFlag = occupy && this.stats[0] != 2 ? 1 : 0;
        ScreenCanvas.setCell(this.stats[24], this.stats[25], bitFlag, occupy ? this.index : -1);
    }

    /**
     * -1 for kinds without walk frames.
     */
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
     * Diagonals 1, 3, 5 and 7 add 3, 2, 0 and 1; other values add nothing.
     */
    private static int frameFor(int baseFrame, int direction) {
        switch (direction) {
            case 1: {
                return baseFrame + 3;
            }
            case 3: {
                return baseFrame + 2;
            }
            case 5: {
                return baseFrame + 0;
            }
            case 7: {
                return baseFrame + 1;
            }
        }
        return baseFrame;
    }

    /**
     * Sends an explorer to the tile under a fixed-point point. The tile must be passable, no
     * explorer heading out may be within 32 px, and both `freeWorkers` and a kind-30 slot must be
     * available.
     */
    static void spawnFromPoint(int pointX, int pointY) {
        int tileColumn = (pointX + 4098048 - (pointY - 2049024 << 1)) / 8192;
        int tileRow = (pointX + 4098048 + (pointY - 2049024 << 1)) / 8192;
        if (!ScreenCanvas.isCellPassable(tileColumn, tileRow)) {
            return;
        }
        pointX = (tileColumn + tileRow) * 4096 - 4093952;
        pointY = (tileRow - tileColumn) * 2048 + 2049024;
        // An explorer already heading within 32 px (8192) blocks this one.
        if (Unit.isNearPendingCarrier(pointX, pointY)) {
            return;
        }
        int carrierSlot = Unit.findFreeCarrierId();
        if (Unit.freeWorkers > 0 && carrierSlot != -1) {
            Unit u;
            (u = ScreenCanvas.listedUnits[carrierSlot]).stats[36] = pointX;
            u.stats[37] = pointY;
            u.stats[30] = tileColumn;
            u.stats[31] = tileRow;
            u.setState(0);
            // Uses one of `ScreenCanvas.stats[2]` if any, with an effect on the player sprite.
            if (ScreenCanvas.stats[2] >= 1) {
                ScreenCanvas.playerSprite.showEffect(2, -1);
                ScreenCanvas.stats[2]--;
            }
            Unit.freeWorkers--;
            ScreenCanvas.playSound(0, 13, 1);
            ScreenCanvas.showRangeHint(pointX, pointY);
            // The object with code 4000 + id is moved to the goal and shown.
            Unit u2 = ScreenCanvas.getUnitSlot(ScreenCanvas.findUnitIndexByCode(u.levelObjectId + 4000));
            u2.applyCommand(32, pointX >> 8, pointY >> 8);
            u2.applyCommand(13, -1, -1);
        }
    }

    /**
     * Explorer tick: walks, and at the goal (action 4) checks for things to reveal.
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
        this.advanceAnimation();
    }

    /**
     * Arrival handler for explorers. One arriving on the building route (action 1) is done and
     * becomes free again; otherwise it steps its tile path and starts searching (state 1) at the
     * goal, unless the route was just created.
     */
    private void updateWaitA() {
        if (this.stats[0] == 1) {
            this.setState(3);
            return;
        }
        // 12 means `initRoute` has just run.
        int freshPathfind = this.stats[10] == 12 ? 1 : 0;
        int stepResult = this.routeStep(true, true);
        if (stepResult == -3 && freshPathfind == 0) {
            this.setState(1);
        }
    }

    /**
     * Explorer states: 0 go to the target tile, 1 search, 2 go back to the linked object, 3 free
     * again.
     */
    private void setState(int state) {
        this.stats[2] = state;
        this.stats[41] = 0;
        switch (state) {
            case 0: {
                this.beginFollow(Unit.player.index, this.stats[30], this.stats[31]);
                return;
            }
            case 1: {
                this.setAction(4);
                this.setFrame(this.carrierFrame());
                // First search check after 56 ticks.
                this.stats[38] = 56;
                this.stats[39] = 0;
                // Hides the linked object 4000 + id once searching starts.
                ScreenCanvas.dispatchToObjects(this.levelObjectId + 4000, 14, -1, -1);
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
     * Every 56 ticks it wakes one parked plot in range; if another one is in range it waits
     * another 56 ticks. Once none remain it reports the total and reveals flagged hidden objects
     * in range, arming click triggers.
     */
    private boolean checkNearby() {
        if (this.stats[38] > 0) {
            this.stats[38] = 0 > this.stats[38] - Unit.tickDelta() ? 0 : this.stats[38] - Unit.tickDelta();
            return false;
        }
        boolean done = true;
        int rangeX = Unit.searchRangeX();
        int rangeY = Unit.searchRangeY();
        boolean activated = false;
        int activatedIndex = -1;
        for (int i = 0; i < ScreenCanvas.routeEndpointCount; ++i) {
            Unit u;
            if ((u = ScreenCanvas.actors[i]).kind == 2 && u.isIdle() && !u.isBuilding() && ScreenCanvas.isWithinBox(this.x, this.y, u.x, u.y, rangeX, rangeY)) {
                // A second plot in range defers the rest to the next check.
                if (activated) {
                    this.stats[38] = 56;
                    done = false;
                    break;
                }
                u.applyCommand(43, -1, -1);
                this.stats[39]++;
                activatedIndex = i;
                activated = true;
                ScreenCanvas.checkMarkerHits(u.x >> 8, u.y >> 8, 160, 80);
            }
        }
        if (done && this.stats[39] > 0 && activatedIndex >= 0) {
            ScreenCanvas.pushHistory(3, 158, ScreenCanvas.actors[activatedIndex].x, ScreenCanvas.actors[activatedIndex].y, this.stats[39]);
        }
        if (done) {
            // Scans object codes 0 to 599.
            for (int i = 0; i < 600; ++i) {
                Unit u;
                if ((u = ScreenCanvas.getUnitSlot(i)) != null && (u.flags & 0x40000) != 0 && (u.flags & 0x800000) != 0
                        && ScreenCanvas.isWithinBox(this.x, this.y, u.x, u.y, rangeX, rangeY)) {
                    u.flags &= ~0x840000;
                    if (u.kind == 23) {
                        u.stats[0] = 1;
                        u.setFrame(1);
                    }
                }
            }
        }
        return done;
    }

    private static boolean isNearPendingCarrier(int pointX, int pointY) {
        for (int i = 0; i < ScreenCanvas.listedUnitCount; ++i) {
            Unit u;
            if ((u = ScreenCanvas.listedUnits[i]).kind == 30 && (u.stats[2] == 0 || u.stats[2] == 1)
                    && MediaResources.isqrt((long) (pointX - u.stats[36]) * (pointX - u.stats[36]) + (long) (pointY - u.stats[37]) * (pointY - u.stats[37])) < 8192) {
                return true;
            }
        }
        return false;
    }

    /**
     * Half ranges of 160 px and 96 px for the explorer search.
     */
    static final int searchRangeX() {
        return 40960;
    }

    static final int searchRangeY() {
        return 24576;
    }

    /**
     * Frame 12 while searching, otherwise a diagonal walk frame.
     */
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

    /**
     * True while the trigger is armed (0x1000).
     */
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
     * Fires the trigger once `stats[3]` runs out: it counts down once per satisfied tick, then
     * sets the fired bit, disarms one-shot triggers, marks the item and replays records 0-2.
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
        ScreenCanvas.markItemChecked(this.levelObjectId);
        for (int i = 0; i < 3; ++i) {
            Unit.replayActionRecord(Unit.findSlot(this.stats[0 + i]));
        }
    }

    /**
     * Trigger tick: only armed triggers test their condition, and a met condition counts down
     * through `countdownHidden`.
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
        if (this.kind == 26 && !this.isBreachPenaltyReached()) {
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

    private boolean isBreachPenaltyReached() {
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

    /**
     * True when type `stats[4]` is built at least `stats[5]` times.
     */
    private boolean hasEnoughSpawned() {
        if (builtCounts[this.stats[4]] >= this.stats[5]) {
            return true;
        }
        return false;
    }

    /**
     * Shows sheet 52 animation `stats[5]` while waiting; met when the linked object is not hidden,
     * or the player clicks inside rectangle `stats[6]` with no dialog open.
     */
    private boolean checkUnitReady() {
        this.sheetId = 52;
        this.setFrame(this.stats[5]);
        this.advanceAnimation();
        if ((ScreenCanvas.getUnitSlot(this.stats[4]).flags & 0x800000) == 0) {
            this.sheetId = -1;
            return true;
        }
        if (ScreenCanvas.activeDialog == 0 && MediaResources.isKeyPressed(5) && Unit.containsPoint(this.stats[6], ScreenCanvas.playerSprite.x, ScreenCanvas.playerSprite.y)) {
            this.sheetId = -1;
            return true;
        }
        return false;
    }

    /**
     * Actor `stats[4]` is in action `stats[6]` and, unless `stats[5]` is -1, of type `stats[5]`.
     */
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
     * A positive goal needs stock at least the goal; zero or negative needs stock below -goal, so
     * -5 means under 5.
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

    /**
     * Counts `stats[4]` down by the tick delta; true once it is 0.
     */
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
     * True when group `stats[4]` has at most `stats[5]` members.
     */
    private boolean isCountAtMost() {
        if (ScreenCanvas.countGroupMembers(this.stats[4]) > this.stats[5]) {
            return false;
        }
        return true;
    }

    private boolean isLinkedUnitBusy() {
        return ScreenCanvas.listedUnits[this.stats[4]].isBusy();
    }

    private boolean matchesType() {
        Unit u;
        if ((u = ScreenCanvas.getUnitSlot(this.stats[4])).stats[1] == this.stats[5]) {
            return true;
        }
        return false;
    }

    /**
     * Index in the trigger list of level id, or -1.
     */
    static int findTriggerIndex(int id) {
        for (int i = 0; i < ScreenCanvas.triggerCount; ++i) {
            if (ScreenCanvas.triggerUnits[i].levelObjectId == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Box in fixed point, recomputed only while flag 0x200000 is set and a sheet exists, using the
     * same three modes as `drawAt`. The offsets are subtracted so the box matches the drawn
     * position.
     */
    final int[] getBounds() {
        if ((this.flags & 0x200000) == 0) {
            return this.bounds;
        }
        if (this.sheetId != -1) {
            if (this.frameTimer >= 0) {
                Unit.spriteSets[this.sheetId].getFrameBounds(this.bounds, this.frame, this.frameStep, this.x >> 8, this.y >> 8, this.flags & ~0x10000);
            } else if (this.frame >= 0) {
                Unit.spriteSets[this.sheetId].getAnimationBounds(this.bounds, this.frame, this.x >> 8, this.y >> 8, this.flags & ~0x10000);
            } else if (this.frameStep >= 0) {
                Unit.spriteSets[this.sheetId].getModuleBounds(this.bounds, this.frameStep, this.x >> 8, this.y >> 8, this.flags & ~0x10000);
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
     * Visible when the camera-shifted box overlaps 0..240 px across and 0..273 px down, or always
     * with flag 0x100000.
     */
    final void updateBounds() {
        if ((this.flags & 0x100000) != 0) {
            this.visibleMask = 15;
            return;
        }
        int camX = 0 + Unit.camera.x;
        int camY = 0 + Unit.camera.y;
        int[] box = this.getBounds();
        this.visibleMask = 0;
        if (box[0] + camX - 61440 < 0 && box[2] + camX >= 0 && box[1] + camY - 69888 < 0 && box[3] + camY >= 0) {
            this.visibleMask = 15;
        }
    }

    /**
     * True when any bit of the mask is set.
     */
    final boolean hasFlag(int n) {
        if ((this.visibleMask & n) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Command interface: codes change flags, actions, position or state; unknown codes are
     * ignored.
     */
    final void applyCommand(int code, int n2, int n3) {
        switch (code) {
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
                this.drawLayer = n2;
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
                // 41 parks an object in action 1 and hides it, and 42 does the same in action 0; a
                // plot leaving action 2 leaves the active count.
                if (this.stats[0] != 1) {
                    if (this.stats[0] == 2) {
                        ScreenCanvas.decrementActiveBuildings();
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
                        ScreenCanvas.decrementActiveBuildings();
                    }
                    this.setAction(0);
                    this.flags |= 0x800000;
                    return;
                }
                break;
            }
            // 43 wakes a plot into action 2, counts it active and shows its frame.
            case 43: {
                if (this.stats[0] != 2) {
                    this.setAction(2);
                    ScreenCanvas.incrementActiveBuildings();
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
                // 51 plays effect 6 at a pixel offset and a sound.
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

    /**
     * Centre of the 32-px column: x 100 px becomes 112 px.
     */
    private void snapX() {
        this.x = (this.x >> 8) / 32 * 32 + 16 << 8;
    }

    /**
     * Centre of the 16-px row: y 20 px becomes 24 px.
     */
    private void snapY() {
        this.y = (this.y >> 8) / 16 * 16 + 8 << 8;
    }

    final void snapToGrid() {
        this.snapX();
        this.snapY();
    }

    /**
     * Gives a hauler job jobCode with a load and a follow-up load, then optionally starts it on
     * the route.
     */
    private void setTarget(int src, int dst, int loadType, int loadAmount, int nextLoadType, int nextLoadAmount, int jobCode, boolean bl) {
        this.stats[2] = jobCode;
        this.stats[36] = loadType;
        this.stats[37] = loadAmount;
        this.stats[38] = nextLoadType;
        this.stats[39] = nextLoadAmount;
        if (bl) {
            this.moveToward(src, dst, false);
        }
    }

    /**
     * Hauler and worker tick: walking comes first; at work (action 4) it counts down and delivers,
     * harvesting its site first when it has one.
     */
    private void updateHauler() {
        if (this.stats[1] == 0 || this.stats[0] == 0) {
            return;
        }
        if (this.stepVelocity()) {
            this.advanceAnimation();
            this.toggleBlink();
            return;
        }
        switch (this.stats[0]) {
            case 4: {
                if (this.stats[45] == 1) {
                    // Site workers animate by resource with a frame from `workFrame`.
                    this.setFrame(this.workFrame(this.stats[42]));
                    this.advanceAnimation();
                    this.toggleBlink();
                }
                if (this.stats[41] > 0) {
                    this.stats[41] = 0 > this.stats[41] - Unit.tickDelta() ? 0 : this.stats[41] - Unit.tickDelta();
                    return;
                }
                // No resource means nothing to deliver.
                if (this.stats[42] == 100) break;
                this.stats[41] = 0;
                Unit u = ScreenCanvas.actors[this.stats[43]];
                int harvestAmount = Unit.getCost(u.stats[1]);
                // Site work harvests the marker by the harvest amount and carries the result home
                // (job 8).
                if (this.stats[45] == 1) {
                    ScreenCanvas.activateMarker(u.stats[27]);
                    int harvested = ScreenCanvas.damageMarker(u.stats[27], harvestAmount);
                    this.stats[2] = 8;
                    this.stats[36] = this.stats[42];
                    this.stats[37] = harvested;
                    Unit u2 = ScreenCanvas.actors[ScreenCanvas.getPathStart(u.index, Unit.player.index)];
                    this.assignMove(u2.x, u2.y, true);
                    return;
                }
                // Work in place adds straight to the building's output.
                this.deliverLoad(this.stats[43], this.stats[42], harvestAmount, false);
                break;
            }
        }
    }

    /**
     * Arrival by job: 0 input delivered, 1 back at the player, 2 return after shipping, 3 pickup,
     * 4 drop-off, 5 construction material, 6 idle, 7 start work, 8 site goods home.
     */
    private void resolveTask(int jobCode) {
        Unit u = ScreenCanvas.actors[this.stats[6]];
        Unit u2 = ScreenCanvas.actors[this.stats[5]];
        switch (jobCode) {
            case 0: {
                // Incoming becomes stock, then the hauler may pick up output, or heads back with
                // its follow-up load.
                int slot = Unit.indexOfSlotType(this.stats[36], unitTypes[u.stats[1]]);
                u.stats[12 + slot] -= this.stats[37];
                u.addSlot(slot, this.stats[37]);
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
                // A role-1 hauler back home asks its building for more inputs; a building that
                // became a plot releases it.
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
                // The pickup goes to a building that takes it, limited to its free room, otherwise
                // to the player.
                int loadType = this.stats[38];
                int loadAmount = this.stats[39];
                int destination = this.stats[5];
                Unit u3;
                if ((u3 = this.findReceiver(loadType, this)) != player) {
                    int slot = Unit.indexOfSlotType(loadType, unitTypes[u3.stats[1]]);
                    int freeRoom = 5 - u3.stats[6 + slot] - u3.stats[12 + slot];
                    loadAmount = loadAmount < freeRoom ? loadAmount : freeRoom;
                    u3.stats[12 + slot] += loadAmount;
                    destination = u3.index;
                }
                u.addCount(-loadAmount);
                // Clears the promise recorded by `shipOutput`.
                u.stats[15] -= this.stats[39];
                this.setTarget(this.stats[6], destination, loadType, loadAmount, 100, 0, 4, true);
                break;
            }
            case 4: {
                this.setAction(0);
                // At the player the goods go to stock and the hauler collects inputs for its
                // building; elsewhere they go into the matching slot or to stock, and the hauler
                // heads back (job 2).
                if (u == player) {
                    u.showEffect(this.stats[36], this.stats[37]);
                    ScreenCanvas.stats[this.stats[36]] += this.stats[37];
                    u2.requestInputs(this);
                } else {
                    int slot;
                    if ((slot = Unit.indexOfSlotType(this.stats[36], unitTypes[u.stats[1]])) != -1) {
                        u.showEffect(this.stats[36], -this.stats[37]);
                        u.stats[12 + slot] -= this.stats[37];
                        u.addSlot(slot, this.stats[37]);
                    } else {
                        ScreenCanvas.stats[this.stats[36]] += this.stats[37];
                    }
                    this.setTarget(this.stats[6], this.stats[5], this.stats[38], this.stats[39], 100, 0, 2, true);
                }
                // Resource 2 deliveries set dirty bit 0x40.
                if (this.stats[36] == 2) {
                    ScreenCanvas.dirtyFlags |= 0x40;
                }
                break;
            }
            case 5: {
                // Material counts as paid and leaves the en-route count.
                int slot = 0;
                for (int i = 0; i < 2; ++i) {
                    if (Unit.getCostResource(u.stats[1], i) == this.stats[36]) {
                        slot = i;
                        break;
                    }
                }
                u.stats[2 + slot] += this.stats[37];
                u.stats[4 + slot] -= this.stats[37];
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
     * Adds the load to the building's output; the worker becomes empty, with amount 1, and idle.
     */
    private void deliverLoad(int building, int loadType, int amount, boolean notify) {
        if (loadType != 100 && amount > 0) {
            Unit u;
            (u = ScreenCanvas.actors[building]).addCount(amount);
            if (u.stats[1] != 14 && notify) {
                u.showEffect(this.stats[42], amount);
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

    /**
     * Base frame from `defaultMaps` plus 4 while loaded, turned by direction.
     */
    private int haulerFrame() {
        int n = 0;
        if (this.stats[36] != 100) {
            n = 4;
        }
        return Unit.frameFor(n + defaultMaps[this.stats[35] * 3 + 2], this.stats[3]);
    }

    /**
     * Work frame by resource, plus one when the site stage is below 2 or at 6 and up.
     */
    private int workFrame(int resource) {
        int workFrameId;
        switch (resource) {
            case 0: {
                workFrameId = 18;
                break;
            }
            case 2: {
                workFrameId = 20;
                break;
            }
            default: {
                workFrameId = 8;
                break;
            }
        }
        int siteMarker = ScreenCanvas.actors[this.stats[43]].stats[27];
        int siteStage;
        if ((siteStage = ScreenCanvas.getMarkerCost(siteMarker)) < 2 || siteStage >= 6) {
            ++workFrameId;
        }
        return workFrameId;
    }

    /**
     * Drawn only while walking or working on a site.
     */
    private void drawHauler() {
        if (!this.isMoving() && !this.isGathering()) {
            return;
        }
        int mapBase = this.stats[35] * 3;
        Unit.spriteSets[defaultMaps[mapBase + 0]].setStyle(defaultMaps[mapBase + 1]);
        this.drawOnScreen();
        this.drawPulse();
    }

    /**
     * Role-1 haulers flip `stats[42]` every 70 calls, so `drawPulse` shows the icon every other
     * period.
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

    /**
     * Icon when `stats[42]` is 0; role 3 shows a steady frame, others alternate every 4 frames.
     */
    private void drawPulse() {
        if (this.stats[42] != 0) {
            return;
        }
        int drawX = (this.x + Unit.camera.x >> 8) + 0;
        int drawY = (this.y + Unit.camera.y >> 8) + 0;
        int iconFrame = Unit.pulseFrame(this.stats[1] != 3 ? (ScreenCanvas.getFrameCounter() >> 2 & 1) : 0);
        Unit.spriteSets[33].drawFrame(iconFrame, drawX, drawY, 0);
    }

    static final int pulseFrame(int n) {
        return 0 + n;
    }

    /**
     * Ten idle kind-0 effect slots.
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

    /**
     * First slot that is not playing, or -1.
     */
    private static int findFreePool() {
        for (int i = 0; i < 10; ++i) {
            if (pool[i].kind != 32) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Plays animation n2 of sprite set spriteSet once at a fixed-point position. It does nothing if all 10
     * slots are busy.
     */
    private static void spawnFromPool(int spriteSet, int animation, int posX, int posY) {
        int slot;
        if ((slot = Unit.findFreePool()) != -1) {
            Unit u;
            (u = Unit.pool[slot]).kind = 32;
            u.sheetId = spriteSet;
            u.x = posX;
            u.y = posY;
            u.setFrame(animation);
        }
    }

    /**
     * Advances every pool slot.
     */
    static void updateAll() {
        for (int i = 0; i < 10; ++i) {
            Unit.updateOne(i);
        }
    }

    private static void updateOne(int slot) {
        if (slot >= 0 && slot < 10) {
            Unit u;
            if ((u = pool[slot]).kind == 32) {
                if (u.isFrameLast()) {
                    // A finished effect frees its slot.
                    u.kind = 0;
                    u.setFrame(-1);
                    return;
                }
                u.advanceAnimation();
            }
        }
    }

    /**
     * Draws the playing effects.
     */
    static void refreshAll() {
        for (int i = 0; i < 10; ++i) {
            Unit u;
            if ((u = Unit.pool[i]).kind == 32) {
                u.drawOnScreen();
            }
        }
    }
}
