package SETT;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenCanvas extends GameCanvas {
	static byte[] spriteData;
	static int dirtyFlags;
	static int cursorY2;
	static Sprite[] sprites;
	static int bufferWidth;
	static int bufferHeight;
	static int cellCount;
	static int footerY;
	static int bankData;
	static int idleTimer;
	static Image backBuffer;
	static Graphics backBuffer2;
	static int effectCount;
	static int colCount;
	static int currentNode;
	static int[] statValues;
	static int animTimer;
	static short[] cellData = new short[128];
	static int animTick2;
	static int rowLevel;
	static int neutralLevel;
	static int gameTime;
	static int screenX;
	static int unitsRecruited = 12;
	static int[] cellData2 = new int[8];
	static int cursorX;
	static int scrollY;
	static int[] slotValues = new int[10];
	public static String fullVersionUrlAttr = "MIDLET-FULLVERSION-URL";
	public static byte appStatus = -1;
	public static byte[] pendingData = null;
	public static String appUrl = null;
	static short[] layoutShorts;
	static byte[] icons;
	static byte[] letters;
	static int[] tileValues;
	static byte[] tileFlags;
	static byte[] mapBytes;
	static short[] mapShorts;
	static byte[] overlayBytes;
	static int[] overlayValues;
	static int keyCode;
	static boolean inputLocked;
	static int[] rowStarts;
	static int[] rowEnds;
	static int[] rowWidths;
	static int[] rowHeights;
	static int[] rowFlags;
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
	static boolean newCostHighlight;
	static int confirmHighlight;
	static int[] availability;
	static int pageIndex;
	static boolean dirtyList;
	static int messageFirst;
	static int messageLast;
	static int lastScore;
	static int lastSaveSlot;
	static boolean blinkOn;
	static long blinkTimestamp;
	static int[] resultStats;
	static int[] unitList;
	static int selectedUnit;
	static short[] currentLayout;
	static int bossHp;
	static boolean canFastForward;
	static int spawnTimer;
	static Actor[] itemSlots;
	static int actorCount;
	static int spawnX;
	static int spawnY;
	static int targetX;
	static int targetY;
	static int pathLength;
	static int pathIndex;
	static byte[] pathData;
	static int sidebarBottom;
	static int sidebarTop;
	static Actor[] effects;
	static int effectTimer;
	static short[] stats;
	static byte[] statFlags;
	static int tickCount;
	static int tickLimit;
	static int tickStep;
	static int tickPhase;
	static byte[] saveData;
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
			// This branch does not return, so the key still reports as unhandled.
			stopSound(1);
		}
		if (key == 21) {
			if (appStatus <= 0) {
				setScreen(12);
			} else {
				pushScreen();
				resetLevels();
				restartAt(0);
			}
			return true;
		}
		// Keys 44 and 45 act only while keyCode is 40.
		if (key == 44 && keyCode == 40) {
			resetLevels();
			closeMenu();
			enterMenu2(1);
			return true;
		}
		if (key == 45 && keyCode == 40) {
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
		drawSelectionInfo = new int[20];
		itemStates = new int[20];
		itemTotal = 0;
		markedCount = 0;
		animTick = 0;
		bottomIndex = 0;
		hintIndex = 0;
		itemHeights = new int[20];
		itemGaps = new int[20];
		itemCounters = new int[20];
		alarmActive = false;
		newCostHighlight = false;
	}

	private static void clearItemArrays() {
		// The item arrays must be rebuilt by initItemArrays before any list method indexes them
		// again.
		historyOffsets = null;
		drawSelectionInfo = null;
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
		// An empty list leaves input unlocked so the softkeys work at once.
		if (itemTotal != 0)
			inputLocked = true;

		if (itemTotal == 0) {
			// The last two layout entries are the left and right softkey commands.
			currentLayout[currentLayout.length - 2] = 2;
			currentLayout[currentLayout.length - 1] = 3;
			return;
		}
		currentLayout[currentLayout.length - 2] = 1;
		currentLayout[currentLayout.length - 1] = 1;
	}

	private static boolean handleBackKey2(int key) {
		if (key == 3) {
			handleCommand(2);
			return true;
		}
		return false;
	}

	private static void updateCursorFromInput() {
		if (inputLocked)
			return;

		// Keys 5 and 6 fire the left softkey command even when the list is empty.
		if (GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(6))
			handleCommand(currentLayout[currentLayout.length - 2]);

		if (itemTotal == 0)
			return;

		int next = -1;

		if (GameCanvas.isKeyPressed(2)) {
			// Key 2 moves toward lower indices and key 1 toward higher ones. If both are down, key
			// 1 wins.
			next = findNeighbourIndex(buttonIndex, -1);
		}

		if (GameCanvas.isKeyPressed(1)) {
			next = findNeighbourIndex(buttonIndex, 1);
		}

		if (next != -1) {
			scrollToIndex(next);
		}
	}

	// Adds an entry; an entry whose id equals its parent id is a group header.
	private static void insertItem(int id, int textId, int parentId) {
		// The item arrays hold 20 entries. Further inserts are dropped silently.
		if (itemTotal == 20)
			return;

		int slot = itemTotal;
		int parent = findItemIndex(Actor.getKind(parentId));

		if (id != parentId) {
			if (parent != -1) {
				// A child goes into the header's old slot and the header moves up one. Children
				// therefore sit at lower indices than their header and draw below it, since
				// drawing walks down from animTick.
				shiftItemsFrom(parent);
				slot = parent;
				parent++;
			}
		} else {
			parent = slot;
		}

		drawSelectionInfo[slot] = Actor.getKind(id);
		historyOffsets[slot] = textId;
		itemStates[slot] = 0;
		itemGaps[slot] = 0;

		if (parent == slot) {
			drawBitmapRow(3, getTextBytes(textId), 6, 176);
			// Header rows are at least 33 pixels tall, and child rows at least the value sprite 60
			// gives for index 7.
			itemHeights[slot] = getViewHeight() > 33 ? getViewHeight() : 33;
		} else {
			drawBitmapRow(4, getTextBytes(textId), 6, 176);
			itemHeights[slot] = getViewHeight() > sprites[60].getValue(7) ? getViewHeight() : sprites[60]
					.getValue(7);
		}
		itemCounters[slot] = 28;

		if (parent != -1) {
			if (id == parentId) {
				itemStates[slot] |= 2;
				markedCount++;

				itemGaps[parent] = 6;

				// A new header's gap covers itself plus every ungrouped entry just below it, back
				// to the previous header, at 6 pixels spacing each.
				int i = parent - 1;
				while (i >= 0 && !isItemGrouped(i)) {
					itemGaps[parent] += itemHeights[i] + 6;
					i--;
				}
			} else {
				// An existing header grows by each child's height plus 6, so scrolling treats a
				// header and its children as one block.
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

		int index = findItemIndex(Actor.getKind(id));

		if (index == -1)
			return false;

		// Only the first check counts. It restarts the counter with the check animation length so
		// the mark animates.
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
			drawSelectionInfo[i] = 
					drawSelectionInfo[i - 1];
			historyOffsets[i] =
					historyOffsets[i - 1];
			itemStates[i] =
					itemStates[i - 1];
			itemHeights[i] = itemHeights[i - 1];
			itemGaps[i] = itemGaps[i - 1];
			itemCounters[i] = itemCounters[i - 1];
		}
	}

	private static int findItemIndex(int c) {
		for (int i = 0; i < itemTotal; i++) {
			if (drawSelectionInfo[i] == c)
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

		int left = 1;
		int right = 1;

		// This must read the old animTick and bottomIndex before they are overwritten below.
		// Stepping just past the top pins the new selection at the top edge, and stepping past the
		// bottom pins it at the bottom.
		if (buttonIndex == findNeighbourIndex(animTick, 1))
			left = 0;
		else if (buttonIndex == findNeighbourIndex(bottomIndex, -1))
			right = 0;

		hintIndex = itemHeights[buttonIndex] + itemGaps[buttonIndex];
		animTick = buttonIndex;
		bottomIndex = buttonIndex;
		
		// Headers are added alternately above and below the selection while each fits within 232
		// pixels, counting 6 pixels of spacing.
		while (hintIndex <= 232) {
			boolean done = true;
			int idx;

			if ((left != 0)) {
				if ((idx = findNeighbourIndex(animTick, 1)) != -1) {
					if ((itemHeights[idx] + itemGaps[idx] + 6 + hintIndex) <= 232) {
						animTick = idx;
						hintIndex += itemHeights[animTick] + itemGaps[idx];
						done = false;
					}
				}
			}

			if ((right != 0)) {
				if ((idx = findNeighbourIndex(bottomIndex, -1)) != -1) {
					if ((itemHeights[idx] + itemGaps[idx] + 6 + hintIndex) <= 232) {
						bottomIndex = idx;
						hintIndex += itemHeights[bottomIndex] + itemGaps[bottomIndex];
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

		// Precondition: a header must exist at or after index, because this scan has no upper
		// bound.
		while (!isItemGrouped(i))
			++i;

		if (direction == 0) {
			return i;
		}

		int step = (direction < 0) ? -1 : 1;

		while (direction != 0) {
			i += step;

			// Returns -1 when fewer than 'direction' headers lie that way.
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
			Actor actor;

			// Lists each unchecked type-9 entry whose target in actor.stats[5] is not yet exceeded
			// by current stock, showing stock/target.
			if (!isItemFlagged(i) && (actor = itemSlots[drawSelectionInfo[i]]).type == 9
					&& actor.stats[5] - stats[actor.stats[4]] >= 0) {
				drawResourceIcon(actor.stats[4], 217, y, true);
				writeBytesFromStart(null);
				appendInt(stats[actor.stats[4]]);
				appendChar('/');
				appendInt(actor.stats[5]);
				setSpriteState(4, 2);
				drawByteSprite(4, spriteData, 217, y + 18 + 2, 17);
				y += 52;

				if (sidebarBottom > 199)
					sidebarBottom = 199;
			}
		}

		for (int i = 0; i < actorCount; i++) {
			Actor actor;

			if ((actor = itemSlots[i]).isActive() && actor.type == 26) {
				drawBeveledRect(-2438221, -6854627, 217, y, 36);
				sprites[65].drawFrame(48, 217, y, 0);
				writeBytesFromStart(null);
				// Shows the remaining time, not the absolute timer value.
				appendInt(actor.getTimer() - Actor.clock);
				setSpriteState(4, 2);
				drawByteSprite(4, spriteData, 217, y + 18 + 2, 17);
				y += 52;
			}
		}
	}

	private static int sumTimers() {
		int total = 0;

		for (int i = 0; i < actorCount; i++) {
			Actor actor;

			// Sums absolute timers of type-26 actors, not time remaining.
			if ((actor = itemSlots[i]).type == 26)
				total += actor.getTimer();
		}
		return total;
	}

	private static void drawItemList() {
		clearArea(0, 0, 240, 302);
		alarmActive = false;

		if (itemTotal <= 0) {
			drawMarker(119, 27);
			setSpriteState(4, 0);
			drawSpriteRect(4, getRecord(160), 119, 170, 3, 176, -1);
		} else {
			drawMarker(119, 27);
			GameCanvas.screenGraphics.setClip(9, 14, 221, 274);

			int i = animTick;
			int h;

			// Rows are laid out from y 54 while the next row with its gap still ends by 286.
			for (int currentTop = 54; i >= 0 && currentTop + itemHeights[i] + 6 + itemGaps[i] <= 286; currentTop += h + 6, i--) {
				h = itemHeights[i];
				int rnd = 0;
				int mid = currentTop + (h >> 1);
				int bg = i == buttonIndex ? -6854627 : -9026555;

				if (isItemGrouped(i)) {
					if (itemCounters[i] > 0) {
						if (isItemFlagged(i)) {
							drawBeveledRect(-9860331, bg, 30, mid, 28);
							if (itemCounters[i] % 2 == 1)
								sprites[60].drawFrame(4, 30, mid, 0);
						} else {
							// Entry slide-in offset. The counter starts at 28 and 784 is 28
							// squared, so the offset falls quadratically from 176 to 0. For
							// example, a counter of 14 gives 176*196/784 = 44 pixels.
							rnd = 176 * itemCounters[i] * itemCounters[i] / 784;
							drawBeveledRect(-80366, bg, 30, mid, 28);
						}
						alarmActive = true;
					} else if (isItemFlagged(i)) {
						drawBeveledRect(-9860331, bg, 30, mid, 28);
						sprites[60].drawFrame(4, 30, mid, 0);
					} else {
						drawBeveledRect(-80366, bg, 30, mid, 28);
					}
				} else if (itemCounters[i] > 0) {
					int length = sprites[60].animLength(5);

					if (isItemFlagged(i)) {
						sprites[60].drawFrameAt(5, length - itemCounters[i], 30, mid, 0);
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
				drawSpriteRect(font, getTextBytes(historyOffsets[i]), rnd + 54, mid, 6, 176, -1);
			}

			GameCanvas.screenGraphics.setClip(0, 0, 240, 320);

			int radius = 
					sprites[60].getValue(sprites[60].frameCount(0, 0));

			if (findNeighbourIndex(buttonIndex, 1) != -1) {
				drawGlyphBox(0, (bossHp >> 2) & 0x1, 30, 14 + radius, 0, true);
			}

			if (findNeighbourIndex(buttonIndex, -1) != -1) {
				drawGlyphBox(1, (bossHp >> 2) & 0x1, 30, 288 - radius, 2, true);
			}

			GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
		}

		// Input stays locked from finishItemList until no slide or check animation is running.
		// Then the softkeys switch and dirtyFlags = -1 forces a full redraw.
		if (!alarmActive && currentLayout[currentLayout.length - 2] == 1) {
			currentLayout[currentLayout.length - 2] = 2;
			currentLayout[currentLayout.length - 1] = 3;
			inputLocked = false;
			dirtyFlags = -1;
		}
	}

	private static void updateMenuFlags() {
		int entry;

		if ((entry = findMenuEntry(currentLayout, 24)) != -1) {
			// Bit 0x4000 on entry 24 is kept only while screen 9 is current.
			if (GameCanvas.currentScreen == 9)
				currentLayout[entry] |= 0x4000;
			else
				currentLayout[entry] &= ~0x4000;
		}

		if ((entry = findMenuEntry(currentLayout, 36)) != -1)
			currentLayout[entry] |= 0x1a000;

		if ((entry = findMenuEntry(currentLayout, 24)) != -1)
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
			// An engaged type has both unitTypes entries 5 and 6 equal to 100. Values are -1
			// hidden, 2 pending, 0 ready and 1 shown.
			int engaged = 1;

			for (int j = 0; j < 2; j++) {
				if (Actor.unitTypes[i][5 + j] != 100) {
					engaged = 0;
					break;
				}
			}

			short level = Actor.unitTypes[i][7];

			if (engaged == 0 && unitsRecruited + 1 >= level && !isFreeCell(i)) {
				// Only a non-recruitable type whose level is exactly one above unitsRecruited
				// becomes pending.
				if (Actor.canRecruit(i) || unitsRecruited + 1 != level)
					availability[i] = -1;
				else
					availability[i] = 2;
			} else {
				availability[i] = -1;
			}
		}

		dirtyList = false;
	}

	private static void resetCursor() {
		dirtyList = false;
		pageIndex = 0;

		// Precondition: at least one entry must be 0 (ready), or this scan runs past the array.
		while (availability[pageIndex] != 0)
			pageIndex++;

		canFastForward = false;
	}

	private static boolean handleConfirmKey(int key) {
		if (key == 4) {
			do {
				// Marks the current page shown and advances to the next ready one. Going past the
				// last type issues command 2 and stops.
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
				if (Actor.unitTypes[i][5 + j] != 100) {
					engaged = 0;
					break;
				}
			}

			// Pending types become ready once stocked while not engaged, or once any are spawned.
			if (availability[i] == 2 && (Actor.getStockSprite(i) && engaged == 0 || Actor.spawnCounts[i] > 0)) {
				availability[i] = 0;
				dirtyList = true;
			}
		}
		return dirtyList;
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
			drawSpriteRect(4, spriteData, 120, 62, 3, 180, -1);
			setSpriteState(4, 0);
			drawSpriteRect(4, getRecord(116 + pageIndex), 120, 239, 3, 180, -1);
			drawSprite(pageIndex, 120, 165);
		}
	}

	private static boolean handleFireKey(int key) {
		if (key == 4) {
			dirtyFlags |= 0x8;

			// -1 means no slot, so no bit is set.
			if (lastSaveSlot != -1)
				setUnlockBit(lastSaveSlot);

			handleCommand(2);
			return true;
		}
		return false;
	}

	private static void setUnlockBit(int which) {
		// which must be 0 to 31, since lastScore is an int bitmask.
		lastScore |= 1 << which;
	}

	private static void drawMessagePanel() {
		if ((dirtyFlags & 8) != 0) {
			int height = 0;

			for (int line = messageFirst; line <= messageLast; line++) {
				drawBitmapRow(4, getRecord(line), 17, 180);
				height += getViewHeight() + lineSpacing(4);
			}

			// A first pass sums the line heights so the box can be centred. The box spans 146-h/2
			// to 174+h/2, centred on y 160 like the text below.
			clearArea(18, 146 - (height >> 1), 204, 28 + height);

			int y = 160 - (height >> 1);

			for (int line = messageFirst; line <= messageLast; line++) {
				setSpriteState(4, 0);
				drawSpriteRect(4, getRecord(line), 120, y, 17, 180, -1);
				y += getViewHeight() + lineSpacing(4);
			}
		}
	}

	private static void checkPointerAndPrompt() {
		if (GameCanvas.pollKey() != -1) {
			// Any key but 192 activates item 8.
			if (GameCanvas.isKeyPressed(192))
				return;

			activateItem(8);
		}
	}

	private static boolean handleExitKey(int key) {
		if (key == 8) {
			setMenu(0, 1);
			cursorY2 = -1;
			return true;
		}
		return false;
	}

	private static void drawTitleScreen(int y) {
		if (cursorY2 != 0) {
			drawScreen(true);
		}

		// toggle the blinking prompt every 700 ms
		if (GameCanvas.currentTime() - blinkTimestamp > 700L) {
			blinkOn = !blinkOn;
			blinkTimestamp = 
					GameCanvas.currentTime();
			// Forces a full redraw so the toggled prompt appears.
			dirtyFlags = -1;
		}

		if (dirtyFlags != 0) {
			drawBackBuffer(0, 0);

			if ((blinkOn)) {
				setSpriteState(3, 0);
				drawByteSprite(3, getRecord(8), 120, y, 3);
			}

			setSpriteState(3, 0);
			drawByteSprite(3, getTextBytes(12), 120, 319, 33);
		}
	}

	private static void initResultStats() {
		resultStats = new int[39];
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
			resultStats[i] = 0;
		}
	}

	private static void drawResultScreen() {
		if (cursorY2 != 0) {
			beginDraw();
			clearArea(0, 0, 240, 320);
			setSpriteState(5, 0);
			drawByteSprite(5, getRecord(68), 120, 35, 3);
			setSpriteState(4, 1);
			writeBytesFromStart(getRecord(69));
			appendChar(' ');
			appendNumber(resultStats[0], false);
			drawByteSprite(4, spriteData, 19, 71, 6);
			setSpriteState(4, 0);
			appendLabelValue(70, resultStats[10], resultStats[11], '/');
			drawStatLine(100, resultStats[12]);
			appendLabelValue(72, resultStats[5], resultStats[6], '/');
			drawStatLine(129, resultStats[7]);
			writeBytesFromStart(getRecord(73));
			appendChar(' ');
			drawStatLine(158, resultStats[9]);
			sprites[33].drawFrame(3 + Actor.getRankFrame(resultStats[8]), 19 + lastTextWidth(), 158, 0);
			appendLabelValue(74, resultStats[13], resultStats[14], '/');
			drawStatLine(187, resultStats[15]);
			writeBytesFromStart(getRecord(75));
			appendChar(' ');
			appendInt(resultStats[16]);
			drawByteSprite(4, spriteData, 19, 216, 6);
			writeBytesFromStart(getRecord(76));
			appendChar(' ');
			appendInt(resultStats[18]);
			drawByteSprite(4, spriteData, 19, 245, 6);
			sprites[60].drawFrame(0, 120, 261, 0);
			setSpriteState(4, 0);

			int grade = resultStats[1];
			int offset = 0;

			// overall grade line, centred as one block
			drawBitmapRow(4, getRecord(77), 6, -1);
			int labelWidth = 30 + lastTextWidth();
			drawBitmapRow(4, getRecord(78 + grade), 10, -1);
			int totalWidth = labelWidth + lastTextWidth();
			// Label, 30 pixel gap and value are centred as one run. For example, a total width of
			// 100 puts the right edge at 170 and the label start at 70.
			int right = 120 + (totalWidth >> 1);

			drawTextBuffer(4, right, 289);
			// The grade sprite sits 4 pixels left of the value text.
			drawGrade(grade, right - (lastTextWidth() + 4), 289);
			drawByteSprite(4, getRecord(77), 120 - (totalWidth >> 1), 289, 6);
			drawSoftkeys(currentLayout[currentLayout.length - 2], currentLayout[currentLayout.length - 1], 317);
			endDraw();
		}

		if (dirtyFlags != 0)
			drawBackBuffer(0, 0);
	}

	private static void drawGrade(int grade, int x, int y) {
		sprites[61].drawFrame(gradeFrame(grade), x, y, 0);
	}

	private static void drawStatLine(int y, int grade) {
		drawByteSprite(4, spriteData, 19, y, 6);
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
		int current = getUnitSlot(Actor.selectedIndex).stats[1];

		selectedUnit = 0;

		for (int i = 0; i < unitList.length; i += 6) {
			// Clears the status bits first so flags from an earlier refresh never linger. Word 0
			// of each 6-int record is the unit id and word 1 its flags.
			unitList[i + 1] &= ~0xf80c;

			int unit;

			if (!Actor.canRecruit(unit = unitList[i]) && availability[unit] != 2) {
				if (Actor.requires(unit, current)) {
					unitList[i + 1] |= 0x2004;
				} else if (!Actor.requires(current, unit)) {
					unitList[i + 1] |= 0x2008;
				} else if (Actor.getStockSprite(unit) && Actor.unitTypes[unit][8] == current) {
					if (!isQueued(unit))
						unitList[i + 1] |= 0x2800;
				} else {
					unitList[i + 1] |= 0x3000;
				}
			} else {
				// 0xe000 includes 0x8000, which moveSelection treats as not selectable. The other
				// branches leave that bit clear.
				unitList[i + 1] |= 0xe000;
			}

			if (unitList[i] == current) {
				selectedUnit = i / 6;
				refreshSelection();
			}
		}
	}

	private static void decrementStock(int id) {
		// Subtracts the cost of each of the two resources the id needs from stats.
		for (int i = 0; i < 2; ++i) {
			int idx = Actor.getPlayerAt(id, i);
			int cost = Actor.getCost(id, i);
			stats[idx] -= cost;
		}
	}

	private static boolean handleCraftKey(int key) {
		if (key == 175) {
			Actor unit = getUnitSlot(Actor.selectedIndex);
			int id;

			decrementStock(id = unitList[selectedUnit * 6]);

			// The old type's count must drop before stats[1] is overwritten with the new id.
			Actor.spawnCounts[unit.stats[1]]--;
			unit.stats[1] = id;
			unit.setActive(true);
			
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

			if (!Actor.canRecruit(unit = unitList[i]) && (price = Actor.getPrice(unit)) > max)
				max = price;
		}
		return max;
	}

	// Each unit record holds 6 ints; slots 2..5 link to the neighbour in each direction.
	private static void moveSelection(int key, int linkIndex) {
		int target;

		if (GameCanvas.isKeyPressed(key) && (target = unitList[linkIndex]) >= 0
				&& (unitList[target * 6 + 1] & 0x8000) == 0) {
			selectedUnit = target;
			refreshSelection();
			dirtyFlags |= 0x10;
		}
	}

	private static void updateUnitSelection() {
		int base = selectedUnit * 6;

		moveSelection(1, base + 2);
		moveSelection(2, base + 3);
		moveSelection(3, base + 4);
		moveSelection(4, base + 5);
	}
}
