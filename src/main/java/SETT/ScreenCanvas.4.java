package SETT;

public final class ScreenCanvas extends MediaResources {

	static StringBuffer textBuffer;
	static final int[] delayTable = {43000, 4000, 0, 19000, 0, 5000, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 12000, 12000, 13000};
	static final int[][] emptyTable = new int[0][];
	static int repaintFlags;
	static int dirtyFlags;
	static SpriteSheet[] sprites;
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
	static int lastTouchX = 0;
	static int lastTouchY = 0;
	static int anchorCol = 0;
	static int anchorRow = 0;
	static int viewCol = 0;
	static int viewRow = 0;
	static int cachedState;
	static int[] stateStack = new int[8];
	static int[] selectionStack = new int[8];
	static int[] menuCountStack = new int[8];
	static int stackTop = -1;
	static int objectCount;
	static int buildingCount;
	static byte[] objectSheet;
	static byte[] objectFrame;
	static byte[] objectLayer;
	static short[] objectX;
	static short[] objectY;
	static short[] objectId;
	static byte[] objectFlags;
	static byte[] objectMarks;
	static Unit[] buildings;
	static int gridCols;
	static int gridRows;
	static short[] cellEntries;
	static short[] cellStarts;
	static int[] layerCounts;
	static short[][] layerObjects;
	static int cachedCellX;
	static int cachedCellY;
	static final int[] g_menuItemCounts = {5, 6, 5, 4, 5, 4};
	static int bonusLevel;
	static int scrollOffset;
	static int firstItem;
	static int lives;
	static int pendingLevel;
	static int[] itemHeights = new int[10];
	public static int initialCount = 5;
	public static int durationLimit = 120000;
	public static int durationLeft = ScreenCanvas.durationLimit;
	static int stateTimer;
	static int mapColumns;
	static int mapHeight;
	static int[] spareInts;
	static int[] extraInts;
	static int auxState;
	static short[] g_menuArrows;
	static int menuCount;
	static int selectedItem;
	static byte[] spareBytes;
	static byte[] extraBytes;

		private static void drawWrappedBackground()
		{
			int viewPxX = viewCol * 32;
			int viewPxY = viewRow * 16;

			int offX = (viewCol - anchorCol) * 32 + lastTouchX;
			int offY = (viewRow - anchorRow) * 16 + lastTouchY;

			// The back buffer wraps at 288 by 304 pixels. One subtraction brings the offset back
			// in range only while it stays below twice that.
			if (offX > 288)
				offX -= 288;

			if (offY > 304)
				offY -= 304;

			// true where the visible area does not wrap on that axis
			boolean singleX = !(offX >= viewPxX && offX > 48);
			boolean singleY = !(offY >= viewPxY && offY > 31);

			// The 240 by 273 view fits in the buffer while the offset is at most 288 - 240 = 48
			// across or 304 - 273 = 31 down. Past that, the view is split at the buffer edge.
			if (singleX)
			{
				if (singleY)
				{
					setClipAndTranslate(0, 0, 240, 273, -offX, -offY);
					return;
				}

				int bottomH = 304 - offY;
				int tileH = 273;
				setClipAndTranslate(0, 0, 240, bottomH, -offX, -offY);
				setClipAndTranslate(0, 0 + bottomH, 240, tileH - bottomH, -offX, 0 + bottomH);
				return;
			}

			if (singleY)
			{
				// Example: offX 100 gives rightW 188. The remaining 52 columns come from the left
				// edge of the buffer and are drawn at x 188.
				int rightW = 288 - offX;
				int tileW = 240;
				setClipAndTranslate(0, 0, rightW, 273, -offX, -offY);
				setClipAndTranslate(0 + rightW, 0, tileW - rightW, 273, 0 + rightW, -offY);
				return;
			}

			int rightW = 288 - offX;
			int bottomH = 304 - offY;
			int tileW = 240;
			int tileH = 273;

			setClipAndTranslate(0, 0, rightW, bottomH, -offX, -offY);
			setClipAndTranslate(0 + rightW, 0, tileW - rightW, bottomH, 0 + rightW, -offY);
			setClipAndTranslate(0, 0 + bottomH, rightW, tileH - bottomH, -offX, 0 + bottomH);
			setClipAndTranslate(0 + rightW, 0 + bottomH, tileW - rightW, tileH - bottomH, 0 + rightW, 0 + bottomH);
		}

		private static void setClipAndTranslate(int x, int y, int width, int height, int tx, int ty)
		{
			screenGraphics.setClip(x, y, width, height);
			drawBackBuffer(tx, ty);
		}

	/**
	 * Every state change, push and pop resets cachedState to -1. New transitions should do the
	 * same.
	 */
	private static void setState(int state)
	{
		MediaResources.gameState = state;
		cachedState = -1;
		stateTimer = 0;
	}

	/**
	 * The stacks hold 8 levels, and stackTop -1 means empty. popState needs a matching pushState.
	 * Each push starts the new screen with menuCount 1.
	 */
	private static void pushState()
	{
		stackTop++;
		stateStack[stackTop] = MediaResources.gameState;
		selectionStack[stackTop] = selectedItem;
		menuCountStack[stackTop] = menuCount;
		menuCount = 1;
		cachedState = -1;
	}

	private static void popState()
	{
		MediaResources.gameState = stateStack[stackTop];
		restoreSelection(selectionStack[stackTop], menuCountStack[stackTop]);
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
			// Capacities 350 and 50 must match the limits in addSprite and addButton and the
			// 350-object clear in buildCellGrid. Each layer list holds 100.
			objectSheet = new byte[350];
			objectFrame = new byte[350];
			objectLayer = new byte[350];
			objectX = new short[350];
			objectY = new short[350];
			objectId = new short[350];
			objectFlags = new byte[350];
			objectMarks = new byte[350];

			buildings = new Unit[50];
			layerCounts = new int[3];
			layerObjects = new short[3][100];
		}

		private static void releaseArrays()
		{
			// After this, allocateArrays must run before any add or grid build.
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

			buildings = null;
			layerCounts = null;
			layerObjects = null;
		}

		static void addSprite(int animDelay, int spriteId, int index, int x, int y, int type)
		{
			if (objectCount == 350)
				return;

			// Arguments land in fields that differ from their names: index is the sheet, x the
			// frame, y and type the position, spriteId the layer, and animDelay the id that
			// findSpriteIndex matches. Adds are dropped silently once 350 objects exist.
			objectSheet[objectCount] = (byte)index;
			objectFrame[objectCount] = (byte)x;
			objectX[objectCount] = (short)y;
			objectY[objectCount] = (short)type;
			objectLayer[objectCount] = (byte)spriteId;
			objectId[objectCount] = (short)animDelay;
			objectFlags[objectCount] = 0;
			++objectCount;
		}

		private static void addButton(int x, int y, int type, int[] template)
		{
			Unit unit = new Unit(4, new int[] { template[2], template[5] }, template[1] + 6, x, y, type);
			unit.setVariant(template[3]);

			if (template[4] == 0) unit.flags |= 0x00800000;

			// template[0] decides target and layer: 0 gives target 6 on layer 0, 1 gives 7 on
			// layer 1, 2 gives 2 on layer 0. 3 hands the unit to addMovingUnit with no object
			// entry.
			switch (template[0])
			{
				case 0:	unit.target = 6; break;
				case 1:	unit.target = 7; break;
				case 2:	unit.target = 2; break;
				case 3:
				{
					addMovingUnit(unit, 6);
					return;
				}
			}

			if (objectCount == 350 || buildingCount == 50)
				return;

			buildings[buildingCount] = unit;
			// A sheet of -1 marks a unit entry. Its frame field then holds the buildings index, at
			// most 49, which fits in a byte.
			objectSheet[objectCount] = -1;
			objectFrame[objectCount] = (byte)buildingCount;
			objectX[objectCount] = (short)x;
			objectY[objectCount] = (short)y;
			objectId[objectCount] = (short)type;
			objectFlags[objectCount] = 0;

			switch (template[0])
			{
				case 0:	objectLayer[objectCount] = 0; break;
				case 1:	objectLayer[objectCount] = 1; break;
				case 2:	objectLayer[objectCount] = 0; break;
			}

			++buildingCount;
			++objectCount;
		}

		static int findSpriteIndex(int id)
		{
			// Returns the first object with that id, or -1 if none has it.
			for (int i = 0; i < objectCount; ++i)
				if (objectId[i] == id)
					return i;

			return -1;
		}

		// sorts the indices by (y << 16) + x
		private static void quickSortCells(int left, int right, short[] order, short[] x, short[] y)
		{
			int i = left;
			int j = right;
			int pivot = (x[order[(left + right) / 2]] << 16) + (y[order[(left + right) / 2]] & 0xFFFF);

			do
			{
				while (i < right && (x[order[i]] << 16) + (y[order[i]] & 0xFFFF) < pivot)
					++i;

				while (j > left && pivot < (x[order[j]] << 16) + (y[order[j]] & 0xFFFF))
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
				quickSortCells(left, j, order, x, y);

			if (i < right)
				quickSortCells(i, right, order, x, y);
		}

		// builds the per-cell object lists on a 64-pixel grid
		private static void buildCellGrid()
		{
			cachedCellX = -1;
			cachedCellY = -1;
			// Grid size rounds up. 20 map columns are 640 px, giving (640 + 63) / 64 = 10 grid
			// columns.
			gridCols = (mapColumns * 32 + 64 - 1) / 64;
			gridRows = (mapHeight * 16 + 64 - 1) / 64;
			// One extra start slot, so cellStarts[cell + 1] always ends the range of the last
			// cell.
			cellStarts = new short[gridCols * gridRows + 1];

			if (objectCount == 0)
				return;

			int dataCount = 0;
			short[] cellHeads = new short[gridCols * gridRows];
			int[] rect = new int[4];
			int dataIndex = 0;

			for (short sprite = 0; sprite < objectCount; sprite++)
			{
				if (objectSheet[sprite] >= 0)
				{
					sprites[objectSheet[sprite]].getFrameBounds(rect, objectFrame[sprite], objectX[sprite], objectY[sprite], 0);
				}
				else
				{
					// this pass keeps the previous rectangle for units
					buildings[objectFrame[sprite]].getBounds();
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
			// Each link takes two shorts: the object index, then the next link. Slot 0 is never
			// used, so a head or link of 0 ends a list.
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
					sprites[objectSheet[sprite]].getFrameBounds(rect, objectFrame[sprite], objectX[sprite], objectY[sprite], 0);

					minCol = rect[0] / 64;
					minRow = rect[1] / 64;
					maxCol = rect[2] / 64;
					maxRow = rect[3] / 64;
				}
				else
				{
					int[] bounds = buildings[objectFrame[sprite]].getBounds();

					// Unit bounds carry 8 extra low bits, so they are shifted down before the
					// 64-pixel division. Sprite frame bounds are used as they are.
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
			dataIndex = 0;
			cellEntries = new short[dataCount];

			for (int y = 0; y < gridRows; ++y)
			{
				for (int x = 0; x < gridCols; ++x)
				{
					cellStarts[dataIndex] = dataIdx;

					for (short s = cellHeads[dataIndex]; s != 0; s = data[s + 1])
					{
						cellEntries[dataIdx++] = data[s];
					}

					// objectY goes in as the high half of the key, so each cell lists objects top
					// to bottom and, on equal y, by x. x is masked to 16 bits, so a negative x
					// sorts after every non-negative one.
					quickSortCells(cellStarts[dataIndex], dataIdx - 1, cellEntries, objectY, objectX);
					++dataIndex;
				}
			}

			cellStarts[dataIndex] = dataIdx;

			for (int layer = 0; layer < 3; ++layer)
				layerCounts[layer] = 0;

			// Marks and layer lists from before this rebuild refer to old cell data, so both are
			// cleared.
			for (int s = 0; s < 350; ++s)
				objectMarks[s] = 0;
		}

		private static void collectCellSprites(int sprite, int cellX, int cellY, int width, int height)
		{
			if (cellX < 0)
				cellX = 0;

			if (cellY < 0)
				cellY = 0;

			// width and height are inclusive extents. With gridCols 10, cellX 8 and width 4, width
			// becomes 1 and columns 8 and 9 are scanned.
			if (cellX + width >= gridCols)
				width = gridCols - cellX - 1;

			if (cellY + height >= gridRows)
				height = gridRows - cellY - 1;

			short[] data = layerObjects[sprite];

			// Marks of the previous list are cleared first. Setting them again below keeps an
			// object that spans several cells from being listed twice.
			for (int i = 0; i < layerCounts[sprite]; ++i)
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

						if (objectLayer[index] != sprite || objectMarks[index] != 0)
							continue;

						objectMarks[index] = 1;
						data[count++] = index;
					}

					++cell;
				}
			}

			layerCounts[sprite] = count;
			// The layer list is sorted with the same y-then-x key as the cells.
			quickSortCells(0, layerCounts[sprite] - 1, data, objectY, objectX);
		}

		private static void paintSprite(int index, int offX, int offY)
		{
			int x = offX + objectX[index];
			int y = offY + objectY[index];
			boolean flag = (objectFlags[index] & 1) != 0;

			// Flag bit 0 draws orbit layer 0 behind the frame and layer 1 in front of it. Bit 1
			// hides the frame but keeps the orbits.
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
				Unit unit = buildings[id];

				// Only units with target above 2 draw here, so units from template type 2, with
				// target 2, are listed but not painted.
				if (unit.target > 2)
					unit.render();
			}
		}

		private static void enterMenu(int id)
		{
			bonusLevel = id;
			int i = 0;

			do {
				itemHeights[i++] = 0;
			}
			while (i < g_menuItemCounts[bonusLevel]);

			// Painting with clip false only measures, filling itemHeights for the scroll maths.
			paintMenuPage(false, 0, 0, g_menuItemCounts[bonusLevel]);

			scrollOffset = 52;
			firstItem = 0;

			updateScrollBounds();

			// The last arrow entry is 6, the key that advances the page in handleBackKey, while
			// another page follows, and 1 otherwise.
			g_menuArrows[g_menuArrows.length - 1] = (short)((bonusLevel + 1 < 6) ? 6 : 1);

			repaintFlags |= 0x08;
			dirtyFlags |= 0x08;
		}

		private static boolean handleMenuKey(int key)
		{
			if (key < 254 || key > 259)
				return false;

			repaintFlags = -1;
			// Keys 254 to 259 select pages 0 to 5. 254 + bonusLevel is reused as the record and
			// switch value of the page.
			bonusLevel = key - 254;

			openScreen(18);
			return true;
		}

		private static boolean handleBackKey(int key)
		{
			if (key == 6)
			{
				if (bonusLevel + 1 < 6)
					enterMenu(++bonusLevel);

				return true;
			}

			if (key == 2)
			{
				handleMenuInput(2);
				menuCount = bonusLevel + 1;

				return true;
			}

			return false;
		}

		private static void updateScroll()
		{
			updateMenu(1);

			int diff = 0;

			// Scrolling moves 6 pixels. It goes up only while content sits above the top edge 52,
			// and down while the bottom passes 268 or items remain below.
			if (isKeyDown(1) && (scrollOffset < 52 || firstItem != 0))
				diff = 6;
			else if (isKeyDown(2) && (lives >= 268 || pendingLevel != g_menuItemCounts[bonusLevel] - 1))
				diff = -6;

			if (diff == 0)
				return;

			scrollOffset += diff;
			lives += diff;

			repaintFlags |= 0x10;

			if (diff < 0)
			{
				// When the first item has moved fully above 52, the next item becomes first. The
				// offset then moves by the height and 10-pixel gap the item took.
				if (scrollOffset + itemHeights[firstItem] <= 52)
				{
					scrollOffset += itemHeights[firstItem] + 10;
					++firstItem;
				}
			}
			else if (scrollOffset > 52)
				scrollOffset -= itemHeights[--firstItem] + 10;

			updateScrollBounds();
		}

		private static void updateScrollBounds()
		{
			// lives ends at the bottom, gap included, of the last item counted, and pendingLevel
			// at that item. Example: scrollOffset 52 and items of height 40 step through 102, 152,
			// 202, 252, 302, so with five or more items pendingLevel ends at 4.
			lives = scrollOffset;
			pendingLevel = firstItem;

			do
			{
				lives += itemHeights[pendingLevel] + 10;
				++pendingLevel;
			}
			while (pendingLevel < g_menuItemCounts[bonusLevel] && lives <= 268);

			--pendingLevel;
		}

		private static void paintFullMenu()
		{
			if (repaintFlags != 0)
			{
				drawBackground();
				clearScreen();
				clearArea(0, 0, 240, 302);
				setSpriteState(5, 0);
				drawHeader(5, getRecord(g_menuArrows[0]), 120, 22, 17, -1, -1);
				drawUnitStatus(151);
				drawUnitIcons(g_menuArrows[g_menuArrows.length - 2], g_menuArrows[g_menuArrows.length - 1], 317);
			}

			drawSelectionInfo(151);
		}

		private static void paintMenu()
		{
			if ((repaintFlags & 0x18) != 0)
			{
				drawBackground();
				clearScreen();
				clearArea(0, 0, 240, 302);
				setSpriteState(5, 0);
				drawHeader(5, getRecord(254 + bonusLevel), 120, 22, 17, -1, -1);
				drawUnitIcons(g_menuArrows[g_menuArrows.length - 2], g_menuArrows[g_menuArrows.length - 1], 317);
			}

			int negativeValue = getNegatedValue(4);

			// The clip grows upward with the offset but always ends at y 268.
			screenGraphics.setClip(14, 52 - negativeValue, 212, 216 + negativeValue);

			if ((repaintFlags & 0x18) != 0)
			{
				paintMenuPage(true, scrollOffset, firstItem, pendingLevel);
			}

			screenGraphics.setClip(0, 0, 240, 320);

			if (scrollOffset < 52 || firstItem != 0)
				drawGlyphBox(9, getFrameCounter() >> 2 & 1, 120, 50 - negativeValue, 0, true);

			if (lives < 268 && pendingLevel == g_menuItemCounts[bonusLevel] - 1)
				return;

			drawGlyphBox(10, getFrameCounter() >> 2 & 1, 120, 270, 2, true);
		}

		private static void paintMenuPage(boolean clip, int offset, int start, int end)
		{
			switch (254 + bonusLevel)
			{
				case 254:	paintMainMenu(clip, offset, start, end); break;
				case 255:	paintSettingsMenu(clip, offset, start, end); break;
				case 256:	paintHelpMenu(clip, offset, start, end); break;
				case 257:	paintLevelMenu(clip, offset, start, end); break;
				case 258:	paintScoreMenu(clip, offset, start, end); break;
				case 259:	paintExitMenu(clip, offset, start, end); break;
			}
		}

		private static void paintMainMenu(boolean clip, int index, int start, int end)
		{
			int offset = index;

			while (start <= end)
			{
				int diff = offset;

				// Indices without a case, such as 1 and 4 here, measure 0 but still take the
				// 10-pixel gap.
				switch (start)
				{
					case 0:	offset += drawTextItem(clip, offset, 260); break;
					case 2:	offset += drawTextItem(clip, offset, 261); break;
					case 3:	offset += drawSliderItem(clip, offset, 66, 1, 262); break;
				}

				if (clip == false)
				{
					itemHeights[start] = offset - diff;
				}

				offset += 10;
				++start;
			}
		}

		private static void paintSettingsMenu(boolean clip, int index, int start, int end)
		{
			int offset = index;

			while (start <= end)
			{
				int diff = offset;

				switch (start)
				{
					case 0:	offset += drawTextItem(clip, offset, 264); break;
					case 1:	offset += drawTextItem(clip, offset, 265); break;
					case 2:	offset += drawSliderItem(clip, offset, 65, 26, 266); break;
					case 3:	offset += drawSliderItem(clip, offset, 65, 46, 267); break;
					case 4:	offset += drawSliderItem(clip, offset, 65, 47, 268); break;
					case 5:	offset += drawSliderItem(clip, offset, 65, 15, 269); break;
				}

				if (clip == false)
				{
					itemHeights[start] = offset - diff;
				}

				offset += 10;
				++start;
			}
		}

		private static void paintHelpMenu(boolean clip, int index, int start, int end)
		{
			int offset = index;

			while (start <= end)
			{
				int diff = offset;

				switch (start)
				{
					case 0:	offset += drawTextItem(clip, offset, 270); break;
					case 1:	offset += drawTextItem(clip, offset, 271); break;
					case 2:	offset += drawSpriteItem(clip, offset, 66, 0); break;
					case 3:	offset += drawTextItem(clip, offset, 272); break;
					case 4:	offset += drawSliderItem(clip, offset, 65, 47, 273); break;
				}

				if (clip == false)
				{
					itemHeights[start] = offset - diff;
				}

				offset += 10;
				++start;
			}
		}

		private static void paintScoreMenu(boolean clip, int index, int start, int end)
		{
			int offset = index;

			while (start <= end)
			{
				int diff = offset;

				switch (start)
				{
					case 0:	offset += drawTextItem(clip, offset, 274); break;
					case 1:	offset += drawTextItem(clip, offset, 275); break;
					case 2:	offset += drawTextItem(clip, offset, 276); break;
					case 3:	offset += drawSpriteItem(clip, offset, 66, 1); break;
					case 4:	offset += drawTextItem(clip, offset, 277); break;
				}

				if (clip == false)
				{
					itemHeights[start] = offset - diff;
				}

				offset += 10;
				++start;
			}
		}

		private static void paintLevelMenu(boolean clip, int idx, int start, int end)
		{
			int offset = idx;

			while (start <= end)
			{
				int diff = offset;

				switch (start)
				{
					case 0:	offset += drawTextItem(clip, offset, 278); break;
					case 1:	offset += drawTextItem(clip, offset, 279); break;
					case 2:	offset += drawToggleItem(clip, offset, 1); break;
					case 3:	offset += drawTextItem(clip, offset, 280); break;
				}

				if (clip == false)
				{
					itemHeights[start] = offset - diff;
				}

				offset += 10;
				++start;
			}
		}

		private static void paintExitMenu(boolean clip, int index, int start, int end)
		{
			int offset = index;

			while (start <= end)
			{
				int diff = offset;

				switch (start)
				{
					case 0:	offset += drawTextItem(clip, offset, 281); break;
					case 1:	offset += drawTextItem(clip, offset, 282); break;
					case 2:	offset += drawTextItem(clip, offset, 283); break;
					case 3:	offset += drawTextItem(clip, offset, 284); break;
				}

				if (clip == false)
				{
					itemHeights[start] = offset - diff;
				}

				offset += 10;
				++start;
			}
		}

		private static int drawTextItem(boolean clip, int pushed, int id)
		{
			drawHeaderLine(4, getRecord(id), 17, 212);

			if (clip == true)
			{
				setSpriteState(4, 0);
				drawValueAt(4, 120, pushed);
			}

			return getViewHeight();
		}

		private static int drawSliderItem(boolean clip, int pushed, int sprite, int icon, int label)
		{
			drawHeaderLine(4, getRecord(label), 6, 159);
			int height = sprites[sprite].getFrameHeight(icon);

			// Row height is the larger of icon and text, and the icon is centred on it.
			if (getViewHeight() > height)
				height = getViewHeight();

			int offset = pushed + (height >> 1);

			if (clip == true)
			{
				sprites[sprite].drawFrameAt(icon, 40, offset);
				setSpriteState(4, 0);
				drawValueAt(4, 67, offset);
			}

			return height;
		}

		private static int drawSpriteItem(boolean clip, int pushed, int sprite, int arg)
		{
			int height = sprites[sprite].getFrameHeight(arg);
			int offset = pushed + (height >> 1);

			if (clip == true)
			{
				sprites[sprite].drawFrameAt(arg, 120, offset);
			}

			return height;
		}

		private static int drawToggleItem(boolean clip, int pushed, int label)
		{
			int height = 0;

			// Only label 1 is handled. Any other label yields height 0 and draws nothing.
			switch (label)
			{
				case 1:
					{
						height = 68;

						if (clip == true)
						{
							int offset;

							offset = pushed;
							offset += 18;
							offset += 40;

							int offset2 = offset;

							offset2 -= 10;

							drawOrbits(120, offset, 0, false);
							drawOrbits(120, offset, 1, false);

							drawCard(1, 120, pushed, 50);

							sprites[66].drawAnimationFrame(3, 0, 120, offset2, 0);
						}

						break;
					}
			}

			return height;
		}

}
