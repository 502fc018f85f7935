package SETT;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class ScreenCanvas extends GameBase {

	public static int currentLevel = 0;

	final void runFrame() throws Exception {
		try {
			Thread.sleep(20L);
		} catch (Exception ex) {
		}
		animTick2++;
		if (appUrl != null) {
			if (Settings.soundEnabled) {
				resumeGame();
			} else {
				stopMusic();
				appUrl = null;
			}
		}
		// -1 in dirtyFlags and cursorY2 makes paintMenu2 rebuild and blit its back buffer.
		if (resetRequested) {
			dirtyFlags = -1;
			cursorY2 = -1;
			hintFlag = 0;
			if (loadPending
					&& (gameState == 5 || gameState == 6 && phase == 1)) {
				playResultSound();
			}
			clearInput();
		}
		// Each stage catches its own exceptions, so a failure in update, paint or sound still
		// reaches the shutdown check below.
		try {
			switch (gameState) {
			case 0:
				enterScreen();
				break;
			case 3:
				updateMenu();
				break;
			case 4:
				updateState();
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
				flushBuffer();
				break;
			}
		} catch (Exception ex) {
		}
		// Painting is skipped while animTick2 is negative.
		if (animTick2 >= 0 && gameState != -1) {
			try {
				paintScene();
			} catch (Exception ex) {
			}
		}
		try {
			SoundManager.resume();
		} catch (Exception ex) {
		}
		// gameState -1 means exit. References are dropped before gc so images can be reclaimed,
		// and the MIDlet is destroyed only when appUrl is null.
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
		SpriteSheet.setGraphics(currentGraphics);
		Unit.setCanvas(currentGraphics);
		try {
			switch (gameState) {
			case 0:
				drawScreenBackground();
				break;
			case 3:
				drawMenu();
				break;
			case 4:
				drawTitle2();
				break;
			case 5:
				drawMenu2();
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
		// State drawers may leave a smaller clip, so the full 240x320 screen is restored.
		currentGraphics.setClip(0, 0, 240, 320);
	}

	public static String appUrl = null;
	static final int[][] emptyRows = new int[0][];
	static byte[][] layoutA;
	static int dirtyFlags;
	static int phase;
	static int actionCount;
	static int bonus;
	static int difficulty = 12;
	static int cursorX;
	static int cursorY2;
	static int scrollTarget;
	static int actionIndex;
	static int currentNode;
	static int cursorX3;
	static int cursorY3;
	static int cursorX4;
	static int cursorY4;
	static int cursorRow;
	static int cursorSlot;
	static int frameTick;
	static int alphaLevel;
	static int idleTimer;
	static int frameIndex;
	static boolean slotFound;
	static boolean loadPending;
	static Graphics backBuffer2;
	static Image backBuffer;
	static Graphics graphics;
	static byte[] pageData;
	static short[] mapTilesA;
	static int animFrame;
	static int counters[];
	static Unit entryActors[];
	static byte[] iconData;
	static short[] entryOffsets;
	static short[] entryCounters;
	static byte[] entryTypes;
	static byte[] entryFlags;
	static short[] entryResume;
	static int entryDx[];
	static int animTick2;
	static boolean diagonalAllowed;
	static int itemCount;
	static int minWidth;
	static int colCount;
	static int itemsPerRow;
	static byte[] keyBufferB;
	static byte[] tileMap;
	static int dragTarget;
	static int dragState;
	static int bgX;
	static int bgY;
	static Unit playerSprite;
	static Unit[] bulletList;
	static int bulletCount;
	static Unit cameraSprite;
	static int cameraMode;
	static Unit[] buildings;
	static int buildingCount;
	static int activeStart;
	static int activeCount;
	static int enemyCount;
	static int mapColumns;
	static int mapHeight;
	static int currentLevel2 = 100;
	static short[] currentLayout;
	static Unit cursorSprite;
	static int originX, originY;
	static int cameraZ;
	static int frameWidth;
	static short[] glyphBuffer = new short[128];
	static int hintFlag;
	static int[] nodeX, nodeY, nodeCost, nodeParent, blockOffsets;
	static byte[] nodeClosed;
	static int bestNodeIndex, openCount, nodeCount;
	static int searchSteps;
	static Unit followTarget;
	static int[] pathBuffer;
	static int focusIndex;
	static int bufferWidth, bufferHeight;
	static int mapWidth;
	static SpriteSheet[] sprites;
	
	private static void initLevelCounters() {
		blockOffsets = new int[emptyRows.length];
		for (int i = 0; i < blockOffsets.length; i++)
			blockOffsets[i] = 0;
	}

	private static void resetScroll() {
		// 291 is the bottom of the text box (29 + 262), so the text starts just below it and
		// scrolls up.
		frameTick = 291;
		cursorX3 = 0;
		alphaLevel = 0;
		mapWidth = sprites[3].width;
	}

	private static void scrollByInput() {
		// With no key the text rises 1 px a frame; key 1 moves it down 2, key 2 up 3.
		int dir = -1;
		if (isKeyHeld(1))
			dir += 3;
		else if (isKeyHeld(2))
			dir -= 2;
		frameTick += dir;
		if (dir < 0) {
			// When the top entry's bottom passes y 29 it is dropped. Entries cycle 0..8 and
			// frameTick moves down by its height.
			if (frameTick + alphaLevel < 29) {
				if (cursorX3 == 8)
					cursorX3 = 0;
				else
					cursorX3++;
				frameTick += alphaLevel;
			}
		} else if (frameTick > 29) {
			if (cursorX3 == 0)
				cursorX3 = 8;
			else
				cursorX3--;
			// Lays out the entry being brought back, in the same drawFrame-then-getViewHeight
			// order as paintMenu2, before moving frameTick up by its height.
			drawFrame(3, getDataBlock(cursorX3), 17, 218);
			frameTick = frameTick - getViewHeight() - mapWidth;
		}
		handleMenuInput(1);
	}

	// Copies the MIDlet version into data block 1, starting at its '^' marker.
	private static void stampVersion() {
		byte data[] = getDataBlock(1);
		byte data1[] = ((MIDlet) MainScreen.midlet).getAppProperty(
				"MIDlet-Version").getBytes();
		int start = 0;
		for (int j = 0; j < data.length; j++)
			if ((data[j] & 0xff) == 94) {
				start = j;
				break;
			}
		// With no '^' the copy starts at 0. The version must have at least data.length - start
		// bytes or arraycopy throws.
		System.arraycopy(data1, 0, data, start, data.length - start);
	}

	private static void paintMenu2() {
		// Non-zero cursorY2 rebuilds the back buffer; non-zero dirtyFlags blits it. Nothing here
		// resets either.
		if (cursorY2 != 0) {
			beginDraw();
			clearArea(0, 0, 240, 320);
			drawUnitIcons(currentLayout[currentLayout.length - 2],
					currentLayout[currentLayout.length - 1], 317);
			drawHud();
		}
		if (dirtyFlags != 0)
			drawBackBuffer(0, 0);
		currentGraphics.setClip(11, 29, 218, 262);
		fillBox(11, 29, 218, 262);
		setSpriteState(3, 0);
		int i = frameTick;
		for (int scrollIndex = cursorX3; i < 291;) {
			drawFrame(3, getDataBlock(scrollIndex), 17, 218);
			drawTextAt(3, 120, i);
			// alphaLevel keeps the top entry's height for scrollByInput.
			if (scrollIndex == cursorX3)
				alphaLevel = getViewHeight() + mapWidth;
			i += getViewHeight() + mapWidth;
			if (scrollIndex == 8)
				scrollIndex = 0;
			else
				scrollIndex++;
		}

		currentGraphics.setClip(0, 0, 240, 320);
	}

	private static void ensureBackBuffer(int width, int height, int fill) {
		if (backBuffer == null || backBuffer.getWidth() != width
				|| backBuffer.getHeight() != height) {
			backBuffer = Image.createImage(width, height);
			backBuffer2 = backBuffer.getGraphics();
			// -1 leaves a new buffer unfilled; any other value is an RGB colour painted over
			// 240x320.
			if (fill != -1) {
				beginDraw();
				currentGraphics.setColor(fill);
				currentGraphics.fillRect(0, 0, 240, 320);
				drawHud();
			}
		}
	}

	private static void beginDraw() {
		// Without a back buffer, drawing stays on the screen Graphics.
		if (backBuffer == null)
			return;
		currentGraphics = backBuffer2;
		SpriteSheet.setGraphics(currentGraphics);
		Unit.setCanvas(currentGraphics);
	}

	private static void drawHud() {
		// Points drawing back at the screen Graphics.
		currentGraphics = graphics;
		SpriteSheet.setGraphics(currentGraphics);
		Unit.setCanvas(currentGraphics);
	}

	private static void drawBackBuffer(int x, int y) {
		// 20 is Graphics.TOP | Graphics.LEFT.
		currentGraphics.drawImage(backBuffer, x, y, 20);
	}

	// Grid search from the start cell; the resulting steps are packed into
	// pathBuffer as (dx + 1) | (dy + 1) << 4.
	static void findPath(int startX, int startY, int width, int height,
			boolean diagonal) {
		bufferWidth = width;
		bufferHeight = height;
		searchSteps = 0;
		diagonalAllowed = diagonal;
		nodeCount = 0;
		bestNodeIndex = 0;
		openCount = 0;
		addNode(startX, startY, 0, 0, 0);
		do {
			// Nodes at cost 12 or more are never expanded, so a path has at most 12 steps.
			if (nodeCost[bestNodeIndex] >= 12)
				break;
			nodeClosed[bestNodeIndex] = 1;
			openCount--;
			int newCost = nodeCost[bestNodeIndex] + 1;
			// The chain stops at the first relaxNode that returns true, and that ends the search.
			// Orthogonal neighbours are tried before diagonal ones.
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
			// The test first holds when searchSteps reaches 495 (0x1ef). Any value with all those
			// bits set ends the search, keeping the best node found so far.
			if ((searchSteps & 0x1ef) == 495)
				break;
		} while (true);
		focusIndex = nodeCost[bestNodeIndex];
		// originX/originY end at the best node's cell.
		originX = startX;
		originY = startY;
		int prevNode2;
		// Walks parents back from the best node, filling pathBuffer from the end so that index 0
		// is the first step from the start. Each step is one cell, so the path length equals the
		// node's cost.
		for (int i = bestNodeIndex, j = focusIndex - 1; j >= 0; j--) {
			prevNode2 = nodeParent[i];
			int xdiff = nodeX[i] - nodeX[prevNode2];
			int ydiff = nodeY[i] - nodeY[prevNode2];
			originX += xdiff;
			originY += ydiff;
			// Deltas of -1..1 are stored as 0..2: dx = 1, dy = -1 packs to 0x02; dx = -1, dy = 1
			// packs to 0x20.
			pathBuffer[j] = xdiff + 1;
			pathBuffer[j] |= (ydiff + 1) << 4;
			i = prevNode2;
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
			// Positions are 8.8 fixed point, so *51 >> 16 gives about a fifth of the offset in
			// whole pixels: 100 px (25600) gives 19. The arithmetic shift rounds negatives down,
			// so -1 px gives -1.
			int absX = (dx * 51 >> 8 >> 8) >= 0 ? dx * 51 >> 8 >> 8
					: -(dx * 51 >> 8 >> 8);
			int absY = (dy * 51 >> 8 >> 8) >= 0 ? dy * 51 >> 8 >> 8
					: -(dy * 51 >> 8 >> 8);
			// Steps round down to even and a 1 px step becomes 2: 19 moves 18 px, 1 moves 2.
			if (absX > 0 && (absX &= ~1) == 0)
				absX = 2;
			if (absY > 0 && (absY &= ~1) == 0)
				absY = 2;
			cameraSprite.x -= (absX << 8) * signX;
			cameraSprite.y -= (absY << 8) * signY;
		}
		// Shake: frameIndex 4 moves the camera +4, -3, +2, -1 px over four frames.
		if (frameIndex > 0) {
			cameraSprite.x += (frameIndex & 1) == 0 ? frameIndex << 8
					: -(frameIndex << 8);
			frameIndex--;
		}
		// Unary minus binds tighter than <<, so this is -((columns * 32 - 240) << 8); 20 columns
		// give -102400. Tiles are 32x16 and the view 240x273. Clamping after the shake keeps it
		// inside the map.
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
		iconData = null;
		entryCounters = null;
		entryDx = null;
		counters = null;
		entryResume = null;
		tileMap = null;
		pageData = null;
	}

	// Parses the script header and indexes every entry; command 101 arguments
	// are rewritten in place to unit slots.
	private static void loadScript(byte[] script) {
		// pos and entryOffsets are shorts, so offsets into the script must stay below 32768.
		short pos = 0;
		cursorRow = 0;
		cursorX4 = -1;
		pos = 1;
		animFrame = readByte(script, 0);
		mapTilesA = new short[animFrame];
		pageData = new byte[animFrame];
		for (int i = 0; i < animFrame; i++) {
			mapTilesA[i] = readShort(script, pos);
			pos += 2;
			pageData[i] = readByte(script, pos++);
			cursorRow += pageData[i];
		}
		entryOffsets = new short[cursorRow + 1];
		entryCounters = new short[cursorRow];
		entryTypes = new byte[cursorRow];
		entryFlags = new byte[cursorRow];
		entryResume = new short[cursorRow];
		entryDx = new int[cursorRow];
		counters = new int[cursorRow];
		entryActors = new Unit[cursorRow];
		iconData = script;
		for (int k = 0, e2 = 0; k < animFrame; k++) {
			for (int m = 0; m < pageData[k]; m++, e2++) {
				entryOffsets[e2] = pos;
				entryTypes[e2] = script[pos];
				entryFlags[e2] = script[pos + 1];
				pos += 2;
				// Type 2 entries carry a sprite id short, read back in activateEntry.
				if (entryTypes[e2] == 2)
					pos += 2;
				int rows = readShort(script, pos);
				pos += 2;
				for (int r = 0; r < rows; r++) {
					pos += 2;
					int cmdCount = script[pos++];
					for (int c = 0; c < cmdCount; c++) {
						// Operand sizes here must match what stepEntry reads. An opcode not listed
						// skips no operands, so the rest of the parse follows from that.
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
							// The array is rewritten in place, so a script array must be parsed
							// only once; a second pass would look slots up by slot numbers.
							short v = readShort(script, pos);
							writeShort(script, pos, (short) Unit
									.findSlot(v));
							pos += 2;
							break;
						}
					}

				}

			}

		}

		// Sentinel after the last entry; stepEntry compares against entryOffsets[index + 1] to
		// find where an entry ends.
		entryOffsets[cursorRow] = pos;
	}

	private static void activateEntry(int entryIdx, boolean paused) {
		releaseEntry(entryIdx);
		// Bit 4 marks an entry active; bit 2, set below, marks it paused.
		entryFlags[entryIdx] = (byte) (entryFlags[entryIdx] | 4);
		// Starts at -1 so the first tick makes it 0 and a row with step 0 fires at once.
		entryCounters[entryIdx] = -1;
		entryDx[entryIdx] = 0;
		counters[entryIdx] = 0;
		int dataPos = entryOffsets[entryIdx] + 2;
		switch (entryTypes[entryIdx]) {
		case 2:
			short sprId = readShort(iconData, dataPos);
			dataPos += 2;
			// If several units share the sprite id, each gets command 15, but the last match
			// (buildings after bullets) stays attached.
			for (int i2 = 0; i2 < bulletCount; i2++)
				if (bulletList[i2] != null && bulletList[i2].spriteId == sprId) {
					entryActors[entryIdx] = bulletList[i2];
					bulletList[i2].setCommand(15, -1, -1);
				}

			for (int i2 = 0; i2 < buildingCount; i2++)
				if (buildings[i2] != null && buildings[i2].spriteId == sprId) {
					entryActors[entryIdx] = buildings[i2];
					buildings[i2].setCommand(15, -1, -1);
				}

			break;
		}
		// Skips the row count; entryResume then points at the first row's step.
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
			actor.setCommand(16, -1, -1);
		entryActors[entryIdx] = null;
	}

	private static int findScriptIndex(int value) {
		for (int i = 0; i < animFrame; i++)
			if (mapTilesA[i] == value)
				return i;

		return -1;
	}

	private static void setPendingEvent(int groupIndex, int mode) {
		if (mode == 1) {
			activateScriptGroup(groupIndex, false);
			return;
		} else {
			// Any mode other than 1 defers the group by storing it in cursorX4; -1 means none
			// pending.
			cursorX4 = groupIndex;
			return;
		}
	}

	private static boolean beginScene(int mapResource) {
		if (mapResource < 0)
			return false;
		cursorX4 = -1;
		resetState();
		setState(1);
		slotFound = false;
		// The +1 keeps every key non-zero, since 0 marks a free slot: difficulty 12 and resource 3
		// give 3076. Once all 128 slots are used, new keys are not recorded.
		int levelKey = (difficulty << 8) + mapResource + 1;
		// Record the scene key once in the list of scenes already played.
		for (int i = 0; i < 128 && glyphBuffer[i] != 0
				&& !slotFound; i++)
			if (levelKey == glyphBuffer[i])
				slotFound = true;

		if (!slotFound) {
			int i;
			for (i = 0; i < 128 && glyphBuffer[i] != 0; i++);
			if (i < 128)
				glyphBuffer[i] = (short) levelKey;
		}
		cursorSprite = getFollowTarget();
		setFollowTarget(null);
		Unit.resetCursor();
		playerSprite.flags |= 0x800000;
		clearPath();
		int firstEntry = 0;
		// Earlier groups' entries come first, so this group starts at the sum of their counts.
		for (int i = 0; i < mapResource; i++)
			firstEntry += pageData[i];

		activeStart = firstEntry;
		activeCount = pageData[mapResource];
		for (int i = 0; i < activeCount; i++)
			activateEntry(activeStart + i, false);

		return true;
	}

	private static void activateScriptGroup(int index, boolean paused) {
		int firstEntry = 0;
		for (int i = 0; i < index; i++)
			firstEntry += pageData[i];

		for (int i = 0; i < pageData[index]; i++)
			activateEntry(firstEntry + i, paused);

	}

	private static void endScene() {
		playerSprite.setCommand(16, -1, -1);
		for (int i = 0; i < activeCount; i++)
			releaseEntry(activeStart + i);

		setState(2);
	}

	// Advances one script entry by a tick; returns true once it has finished.
	private static boolean stepEntry(int index) {
		// Actor path and bounds advance every tick, even after the entry's script has finished.
		if (entryActors[index] != null) {
			entryActors[index].stepPath();
			entryActors[index].updateBounds();
		}
		if (entryResume[index] == -1)
			return true;
		entryCounters[index]++;
		short step = readShort(iconData, entryResume[index]);
		if (entryCounters[index] == step) {
			int pos = entryResume[index] + 2;
			int cmdCount = iconData[pos++] & 0xff;
			int count = cmdCount;
			while (count-- > 0)
				switch (iconData[pos++] & 0xff) {
				case 12:
					int tx = readShort(iconData, pos);
					pos += 2;
					int ty = readShort(iconData, pos);
					pos += 2;
					if (cameraMode == 1) {
						// Puts pixel (tx, ty) at screen (120, 136); command 15 drops the unit's
						// sub-pixel part first.
						cameraSprite.x = -(tx - 120 << 8);
						cameraSprite.y = -(ty - 136 << 8);
					}
					break;
				case 15:
					int v = readShort(iconData, pos);
					pos += 2;
					if (cameraMode == 1) {
						Unit n;
						n = getUnitSlot(findUnitIndexByCode(v));
						cameraSprite.x = -((n.x >> 8) - 120 << 8);
						cameraSprite.y = -((n.y >> 8) - 136 << 8);
					}
					break;
				case 21:
					int x = readShort(iconData, pos);
					pos += 2;
					int y = readShort(iconData, pos);
					pos += 2;
					// Commands 21 to 24 need an actor attached by activateEntry.
					entryActors[index].setCommand(32, x, y);
					break;
				case 22:
					int regIdx = iconData[pos++] & 0xff;
					entryActors[index].setCommand(33, regIdx, -1);
					break;
				case 23:
					int vx = readInt(iconData, pos);
					pos += 4;
					entryActors[index].setCommand(34, vx, -1);
					break;
				case 24:
					int vy = readInt(iconData, pos);
					pos += 4;
					entryActors[index].setCommand(35, vy, -1);
					break;
				case 37:
					int localId7 = readShort(iconData, pos);
					pos += 2;
					handleAction(localId7, -1, -1, -1);
					break;
				case 38:
					int localId6 = readShort(iconData, pos);
					pos += 2;
					int eventId3 = readShort(iconData, pos);
					pos += 2;
					handleAction(localId6, eventId3, -1, -1);
					break;
				case 39:
					int localId5 = readShort(iconData, pos);
					pos += 2;
					int eventId2 = readShort(iconData, pos);
					pos += 2;
					int eventId3b = readShort(iconData, pos);
					pos += 2;
					handleAction(localId5, eventId2, eventId3b, -1);
					break;
				case 100:
					int palIdx = readShort(iconData, pos);
					pos += 2;
					int lvl = iconData[pos++] & 0xff;
					handleAction(2, palIdx, lvl, -1);
					break;
				case 34:
					int cX2 = readShort(iconData, pos);
					pos += 2;
					int cY2 = readShort(iconData, pos);
					pos += 2;
					dispatchToObjects(cX2, cY2, -1, -1);
					break;
				case 35:
					int u2 = readShort(iconData, pos);
					pos += 2;
					int id3 = readShort(iconData, pos);
					pos += 2;
					int id22 = readShort(iconData, pos);
					pos += 2;
					dispatchToObjects(u2, id3, id22, -1);
					break;
				case 36:
					int arg1 = readShort(iconData, pos);
					pos += 2;
					int arg2 = readShort(iconData, pos);
					pos += 2;
					int arg3 = readShort(iconData, pos);
					pos += 2;
					int arg4 = readShort(iconData, pos);
					pos += 2;
					dispatchToObjects(arg1, arg2, arg3, arg4);
					break;
				case 101:
					int eventId = readShort(iconData, pos);
					pos += 2;
					handleAction(45, eventId, -1, -1);
					break;
				case 105:
					int localId3 = readShort(iconData, pos);
					pos += 2;
					int localId2 = readShort(iconData, pos);
					pos += 2;
					int localId1 = readShort(iconData, pos);
					pos += 2;
					handleAction(105, localId2, localId3, localId1);
					break;
				}
			entryDx[index] = 0;
			counters[index] = 0;
			if (pos >= entryOffsets[index + 1])
				entryResume[index] = -1;
			else {
				// Spread the move to the next keyframe over the ticks until it.
				entryResume[index] = (short) pos;
				int curStep = entryCounters[index];
				int nextStep = readShort(iconData, pos);
				switch (entryTypes[index]) {
				case 1:
					// pos + 3 skips the row's step short and command count. Only the next row's
					// first command, with operands at pos + 4 and pos + 6, drives the
					// interpolation.
					if (iconData[pos + 3] == 12) {
						int tx = readShort(iconData, pos + 4);
						int ty = readShort(iconData, pos + 6);
						int dx = -(tx - 120 << 8) - cameraSprite.x;
						int dy = -(ty - 136 << 8) - cameraSprite.y;
						// Steps must strictly increase or this divides by zero. Example: camera x
						// 0, target x 200 gives dx = -20480; over 10 ticks that is -2048 (8 px)
						// per tick. Truncation leftovers go when command 12 snaps the camera on
						// arrival.
						entryDx[index] = dx / (nextStep - curStep);
						counters[index] = dy / (nextStep - curStep);
					} else if (iconData[pos + 3] == 15) {
						int actorId = readShort(iconData, pos + 4);
						Unit n;
						n = getUnitSlot(findUnitIndexByCode(actorId));
						int tx = (n.x >> 8) - 120 << 8;
						int ty = (n.y >> 8) - 136 << 8;
						int dx = -tx - cameraSprite.x;
						int dy = -ty - cameraSprite.y;
						entryDx[index] = dx / (nextStep - curStep);
						counters[index] = dy / (nextStep - curStep);
					}
					break;
				case 2:
					if (iconData[pos + 3] == 21) {
						int tx = readShort(iconData, pos + 4) << 8;
						int ty = readShort(iconData, pos + 6) << 8;
						entryDx[index] = (tx - entryActors[index].x)
								/ (nextStep - curStep);
						counters[index] = (ty - entryActors[index].y)
								/ (nextStep - curStep);
					}
					break;
				}
			}
		} else if ((entryFlags[index] & 1) != 0)
			switch (entryTypes[index]) {
			case 1:
				cameraSprite.x += entryDx[index];
				cameraSprite.y += counters[index];
				break;
			case 2:
				entryActors[index].x += entryDx[index];
				entryActors[index].y += counters[index];
				entryActors[index].flags |= 0x200000;
				break;
			}
		return false;
	}

}
