package SETT;

import javax.microedition.lcdui.Graphics;

public final class ScreenCanvas extends GameCanvas
{
	public static String fullVersionUrlAttr = "MIDLET-FULLVERSION-URL";
	public static byte appStatus = -1;
	public static long lastMillis = 0L;
	
	static final byte[] entryTable = {
		0, 14, 1, 1, 15, 1, 2, 16, 1, 3, 19, 1, 4, 16, 1,
		5, 16, 1, 6, 16, 1, 7, 17, 1, 8, 17, 1, 10, 16, 1, 11, 20,
		1, 14, 18, 1
	};
	
	static final int[] delayTable = {
		43000, 4000, 0, 19000, 0, 5000, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		12000, 12000, 13000
	};
	
	static final int[] levelKeysB = {
		59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59
	};
	
	static byte[] letters;
	static Actor playerSprite;
	static Actor cameraSprite;
	
	static int frameWidth, mapColumns, colCount;
	static int tileCount;
	static boolean soundOn;
	static boolean drawingEnabled;
	static Graphics bufferGraphics;
	static int alphaLevel;
	static int hpBase;
	static int footerY;
	static int cachedCellY;
	static int dirtyFlags, cursorY;
	static int cursorX;
	static int cursorX3;
	static int cursorY3;
	static int cursorY4;
	static int cursorY2;
	static Actor[] actors;
	static Actor[] entryActors;
	static byte[][] frames;
	static byte[][] frameTable;
	static int frameTick;
	static int enemyCount2;
	static int actorCount;
	static final int excludedCount = excludedIds.length;
	static int[] markerIds;
	
	static short[] flagShorts, levelShorts;
	static short[][] levelTables;
	static byte[] loadedFlags;
	static short[] gridCosts;
	
	static byte[][] dataBlocks;
	static byte[] spriteData;
	
	static int currentLevel = 12;
	static int activeIndex;
	static short[] iconIds;
	static short[] slotIds;
	
	static boolean redrawPending;
	static boolean inputLocked;
	static int[] scoreTable;
	static int[] bonusTable;
	static boolean alertFlag;
	static boolean bonusActive;
	static int[] statValues;
	static boolean resultShown;
	static int bonusLevel;
	
	static boolean musicEnabled;
	static boolean musicOn;
	static boolean soundPending;
	
	private static void drawSelectionMarkers()
	{
		int viewX = 0 + (cameraSprite.x >> 8);
		int viewY = 0 + (cameraSprite.y >> 8);
		for (int i = 0; i < hpBase; i++)
		{
			Actor sprite = getUnitSlot(markerIds[i]);
			// Units with flag 0x800000 get no marker. stats[4] indexes the offset tables.
			if ((sprite.flags & 0x800000) == 0)
			{
				int id = sprite.stats[4];
				int x = viewX + gridCosts[id];
				int y = viewY + flagShorts[id];
				drawOrbits(x, y, 0, true);
				drawOrbits(x, y, 1, true);
			}
		} 
	}
	
	static final byte[] getPath(int src, int dst)
	{
		return frameTable[src * enemyCount2 + dst];
	}
	
	static final int getPathCost(int src, int dst)
	{
		return frameTable[src * enemyCount2 + dst][frameTable[src * enemyCount2 + dst].length-1];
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
		return frameTable[src * enemyCount2 + dst][1];
	}
	
	private static int getPathFlags(int src, int dst)
	{
		return frameTable[src * enemyCount2 + dst][0];
	}
	
	private static void setPathFlags(int src, int dst, int index)
	{
		frameTable[src * enemyCount2 + dst][0] = (byte)(index & 255);
	}
	
	/**
	 * Order matters here: the first enemyCount2 actors (kind other than 7) are the route
	 * endpoints, and edges are read only from the actors after them. So kind-7 actors must sit at
	 * the end of actors. Each of stats[0..3] holds a neighbour's spriteId.
	 */
	private static void buildPathTable()
	{
		int enemyCount = 0;
		for (int i = 0; i < actorCount; i++)
		{
			actors[i].index = i;
			if (actors[i].kind != 7)
			{
				enemyCount++;
			}
		}
		enemyCount2 = enemyCount;
		
		frameTable = new byte[enemyCount * enemyCount][];
		
		int[] cost = new int[actorCount * actorCount];
		
		for (int src = enemyCount2; src < actorCount; src++)
		{
			for (int i = 0; i < 4; i++)
			{
				int dst = actors[src].stats[i];
				dst = findUnitIndex(dst);
				if (dst >= 0)
				{
					int dist = sqrt((long)((actors[src].x >> 8) - (actors[dst].x >> 8)) * (long)((actors[src].x >> 8) - (actors[dst].x >> 8)) + (long)((actors[src].y >> 8) - (actors[dst].y >> 8)) * (long)((actors[src].y >> 8) - (actors[dst].y >> 8)));
					cost[src * actorCount + dst] = dist;
					cost[dst * actorCount + src] = dist;
				}
			}
		}
		// Dijkstra shortest path
		for (int src = 0; src < enemyCount; src++)
		{
			// This covers all actors, so routes may pass through kind-7 actors.
			int[] prev = shortestPaths(src, cost, actorCount);
			int[] tmp = new int[25];
			for (int dst = 0; dst < enemyCount; dst++)
			{
				if (dst != src && prev[dst] != -1)
				{
					int len = 0;
					for (int i = dst; prev[i] != -1; i = prev[i])
					{
						tmp[len++] = prev[i];
					}
					// Slot 0 holds route flags and slots 1..len-1 hold the intermediate nodes,
					// without src or dst. A direct neighbour gives length 1 and no nodes. tmp caps
					// a route at 25 nodes, and byte storage caps node indices at 127.
					frameTable[src * enemyCount + dst] = new byte[len];
					frameTable[dst * enemyCount + src] = new byte[len];
					for (int i = 0; i < len - 1; i++)
					{
						frameTable[dst * enemyCount + src][i+1] = (byte)tmp[i];
						// tmp runs from dst's predecessor back to src. The src-to-dst copy
						// therefore reads it backwards, and the last entry, src itself, is dropped
						// from both.
						frameTable[src * enemyCount + dst][i+1] = (byte)tmp[len - i - 1 - 1];
					}
					frameTable[dst * enemyCount + src][0] = 1;
					frameTable[src * enemyCount + dst][0] = 1;
				}
			}
		}
	}
	
	private static int[] shortestPaths(int src, int[] graph, int count)
	{
		int[] dist = new int[count];
		int[] prev = new int[count];
		// A value of 1 marks a node still open. The search ends on a pass that finds no open node
		// below the unreachable value.
		int[] visited = new int[count];
		for (int i = 0; i < count; i++)
		{
			// A cost of 0 means no edge, so two linked actors at the same pixel count as
			// unconnected. 1073741824 (2^30) stands for unreachable and leaves room to add an edge
			// without overflow.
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
	
	static int findUnitIndex(int spriteId)
	{
		// 0 means no link.
		if (spriteId == 0)
		{
			return -1;
		}
		for (int i = 0; i < actorCount; i++)
		{
			if (actors[i].spriteId == spriteId)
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
		for (int i = 0; i < enemyCount2; i++)
		{
			if (actors[i].kind == 6)
			{
				continue;
			}
			dist = sqrt( (long)((x >> 8) - (actors[i].x >> 8)) * (long)((x >> 8) - (actors[i].x >> 8)) + (long)((y >> 8) - (actors[i].y >> 8)) * (long)((y >> 8) - (actors[i].y >> 8)) );
			if (dist < min)
			{
				min = dist;
				index = i;
			}
		}
		// Returns 0 when no actor qualifies, which looks the same as actor 0.
		return index;
	}
	
	private static boolean isFreeCell(int cellIndex)
	{
		for (int i = 0; i < enemyCount2; i++)
		{
			Actor sprite = actors[i];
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
	
	
	static int cursorY1;
	static int bufferHeight;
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
				for (int j = 0; j < frameWidth; j++)
				{
					int offset = j * mapColumns;
					if (frames[levelIndex][offset] == letters[i])
					{
						letters[i] = frames[levelIndex][offset + levelShorts[i]];
						// The row is ORed in, so bits 3..15 must still be clear. 65528 keeps the
						// row out of bits 0..2.
						levelShorts[i] |= j << 3 & 65528;
						break;
					}
				}
			}
		}
	}
	
	private static void markRoute(int idx1, int idx2, int flags)
	{
		Actor a = actors[idx1];
		Actor b = actors[idx2];
		int i = getCellIndex(a);
		int j = getCellIndex(b);
		int direction = Actor.getDirection(a.x, a.y, b.x, b.y, false);
		switch (direction)
		{
			// Only the four diagonal directions mark tiles.
			case 1: markLine(i + 1, j + colCount, 1, flags); break;
			case 3: markLine(i, j + colCount + 1, -1, flags); break;
			case 5: markLine(j + 1, i + colCount, 1, flags); break;
			case 7: markLine(j, i + colCount + 1, -1, flags); break;
		}
	}
	
	private static void markUnitTiles(int index, int flags)
	{
		Actor a = actors[index];
		int i = getCellIndex(a);
		setTileState(i, flags, getNeighborState(i, 3));
		setTileState(i + 1, flags, getNeighborState(i + 1, 1));
		setTileState(i + colCount, flags, getNeighborState(i + colCount, 5));
		setTileState(i + colCount + 1, flags, getNeighborState(i + colCount + 1, 7));
	}
	
	private static int getNeighborState(int position, int direction)
	{
		if (position >= 0 && position < tileCount)
		{
			int n = position + colCount * Actor.dirY[direction];
			int e = position + Actor.dirX[direction];
			int blockN;
			int blockE;
			blockN = 0;
			blockE = 0;
			// A neighbour off the grid or above level 1 blocks. The diagonal picks the result only
			// when both neighbours block.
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
	
	
	
	private static int getCellIndex(Actor a)
	{
		// Positions are fixed point with 8 fraction bits, and cells are 32 by 16 pixels. A point
		// in a cell's left or top half moves one cell left or up, giving the top-left of the
		// nearest 2-by-2 block. For example, x of 40 pixels gives column 1, then 0.
		int cellX = (a.x / 32) >> 8;
		int cellY = (a.y / 16) >> 8;
		int cellIndex = cellX + cellY * colCount;
		if (((a.x >> 8) - (cellX * 32)) < 16)
		{
			cellIndex = cellIndex - 1;
		}
		if (((a.y >> 8) - (cellY * 16)) < 8)
		{
			cellIndex = cellIndex - colCount;
		}
		return cellIndex;
	}
	
	private static void markLine(int i, int j, int step, int flags)
	{
		// Each step moves one row up and one column by step. The end cell is marked only if the
		// walk lands exactly on j.
		while (i > j)
		{
			setTileState(i, flags, -1);
			setTileState(i - colCount, flags, -1);
			setTileState(i + step, flags, -1);
			i = i + step - colCount;
		}
		if (i == j)
		{
			setTileState(i, flags, -1);
		}
	}
	
	private static boolean setTileState(int index, int flags, int param)
	{
		if (index >= 0 && index <= tileCount)
		{
			int oldFlags = levelShorts[index] & 7;
			// Bits 0..2 hold the tile's state level, and 0 means the tile is never changed. Bits
			// 3..15 hold its row in frames, stored by applyTransitions.
			int frameIndex = (levelShorts[index] & 65528) >> 3;
			if (oldFlags == 0)
			{
				return true;
			}
			// With every entry at 59, this is 0.
			int levelIndex = levelKeysB[currentLevel] - 59;
			// A tile moves to a lower level only when its letter no longer matches the one its
			// current level shows.
			if (oldFlags >= flags && frames[levelIndex][frameIndex * mapColumns + oldFlags] == letters[index])
			{
				return true;
			}
			levelShorts[index] &= -8;
			levelShorts[index] |= flags & 7;
			if (param == -1)
			{
				letters[index] = frames[levelIndex][frameIndex * mapColumns + flags];
			}
			else
			{
				// Every 6 rows of frameIndex shift the neighbour row by 6. For example, frameIndex
				// 13 with param 2 reads row 14.
				while (frameIndex >= 6)
				{
					frameIndex = frameIndex - 6;
					param = param + 6;
				}
				letters[index] = frames[levelIndex][param * mapColumns + flags];
			}
			drawTileRegion(index % colCount, index / colCount, 1, 1);
			// Returns false only when the tile was changed and redrawn.
			return false;
		}
		return true;
	}
	
	static void extendPath(int src, int dst)
	{
		int flags = getPathFlags(src, dst);
		int index = flags & 7;
		// The route level in bits 0..2 stops at 3.
		if (index == 3)
		{
			return;
		}
		byte[] path = getPath(src, dst);
		index = index + 1;
		setPathFlags(src, dst, index);
		setPathFlags(dst, src, index);
		// path[0] holds the flags, so nodes start at 1.
		for (int i = 1; i < path.length - 1; i++)
		{
			markRoute(path[i], path[i+1], index);
		}
		for (int i = 1; i < path.length; i++)
		{
			markUnitTiles(path[i], index);
		}
	}
	
	static void updateRoute(int src, int dst)
	{
		int flags = getPathFlags(src, dst); 
		int idx = ((flags & 2040) >> 3) + 1;
		// Keeping the counter below 32 holds it in bits 3..7, which survive the byte store in
		// setPathFlags.
		if (idx >= 31)
		{
			extendPath(src, dst);
			idx = 0;
		}
		flags = (flags & ~2040) | (idx << 3);
		setPathFlags(src, dst, flags);
		setPathFlags(dst, src, flags);
	}
	
	
	static int animStep;
	static int fxState2;
	static int fxState3;
	static int gameTime;
	static int helpX, helpY;

	static byte[] confirmData;
	private static void allocRecordBuffer()
	{
		final int BUFFER_SIZE = 1280;
		// At 45 bytes per record, this holds 28 units.
		confirmData = new byte[BUFFER_SIZE];
		footerY = 0;
	}
	
	private static void freeRecordBuffer()
	{
		confirmData = null;
		footerY = 0;
	}
	
	private static int findRecord(int blockId, byte[] sl, int numRecords)
	{
		int offset = 0;
		for (int i = 0; i < numRecords; i++)
		{
			int recordSize = GameCanvas.getShort(sl, offset);
			if (blockId == GameCanvas.getShort(sl, offset + 2))
			{
				return offset;
			}
			offset += recordSize;
		}
		return offset;
	}
	
	private static int writeUnit(Actor unit, byte[] data, int offset)
	{
		int start = offset;
		int index = offset += 2;
		
		// Layout: size, spriteId, a kind byte, a flags int, eight shorts, then four bytes per
		// stat. That is 25 + 4n bytes, or 45 with five stats. x and y lose their fraction bits and
		// must fit a short as pixels.
		index = GameCanvas.putShort(data, index, (short)unit.spriteId);
		data[index++] = (byte)unit.kind;
		index = GameCanvas.putInt(data, index, unit.flags);
		index = GameCanvas.putShort(data, index, (short)(unit.x >> 8));
		index = GameCanvas.putShort(data, index, (short)(unit.y >> 8));
		index = GameCanvas.putShort(data, index, (short)unit.frame);
		index = GameCanvas.putShort(data, index, (short)unit.frameStep);
		index = GameCanvas.putShort(data, index, (short)unit.frameTimer);
		index = GameCanvas.putShort(data, index, (short)unit.delay);
		index = GameCanvas.putShort(data, index, (short)unit.target);
		index = GameCanvas.putShort(data, index, (short)unit.mapId);
		
		if (unit.stats != null)
		{
			for (int i = 0; i < unit.stats.length; i++)
			{
				index = GameCanvas.putInt(data, index, unit.stats[i]);
			}
		}
		
		// record starts with its own size
		GameCanvas.putShort(data, start, (short)(index - start));
		return index - start;
	}
	
	private static void readUnit(Actor unit, byte[] data, int offset)
	{
		// Skips the size and spriteId. The spriteId is the lookup key and is not read back.
		int index = offset += 2 + 2;
		
		unit.kind = data[index++];
		unit.flags = GameCanvas.getInt(data, index);
		index += 4;
		unit.x = GameCanvas.getShort(data, index) << 8;
		index += 2;
		unit.y = GameCanvas.getShort(data, index) << 8;
		index += 2;
		unit.frame = GameCanvas.getShort(data, index);
		index += 2;
		unit.frameStep = GameCanvas.getShort(data, index);
		index += 2;
		unit.frameTimer = GameCanvas.getShort(data, index);
		index += 2;
		unit.delay = GameCanvas.getShort(data, index);
		index += 2;
		unit.target = GameCanvas.getShort(data, index);
		index += 2;
		unit.mapId = GameCanvas.getShort(data, index);
		index += 2;
		
		if (unit.stats != null)
		{
			for (int i = 0; i < unit.stats.length; i++)
			{
				unit.stats[i] = GameCanvas.getInt(data, index);
				index += 4;
			}
		}
	}
	
	static final void loadUnit(Actor unit)
	{
		// findRecord returns the match, or the end of the last record, where the zeroed buffer
		// reads size 0. allocRecordBuffer must run first.
		int offset = findRecord(unit.spriteId, confirmData, footerY);
		int recordSize = GameCanvas.getShort(confirmData, offset);
		if (recordSize > 0)
		{
			readUnit(unit, confirmData, offset);
		}
	}
	
	static void saveUnit(Actor unit)
	{
		int offset = findRecord(unit.spriteId, confirmData, footerY);
		int recordSize = GameCanvas.getShort(confirmData, offset);
		if (recordSize == 0)
		{
			footerY++;
		}
		// An existing record is overwritten in place, so the unit's stats length must stay the
		// same between saves or the records after it are overwritten.
		writeUnit(unit, confirmData, offset);
	}
	
	static void setViewOffset(int x, int y)
	{
		gameTime = 7;
		helpX = x;
		helpY = y;
	}
	
	private static void decayHintTimer()
	{
		if (gameTime > 0)
		{
			gameTime--;
		}
	}
	
	private static void drawRangeCircle(int range, int r1, int r2)
	{
		if (range <= 0)
		{
			return;
		}
		// gameTime counts down from 7, so the ellipse grows as the hint fades. Range 6 scales the
		// radii by 1/49, and range 1 by 36/49.
		final int factor = 7 - range;
		r1 = (r1 * factor * factor / 49) >> 8;
		r2 = (r2 * factor * factor / 49) >> 8;
		// The addition binds before the shift, so helpX and helpY are fixed point like the camera.
		int baseX = (helpX + cameraSprite.x >> 8) + 0;
		int baseY = (helpY + cameraSprite.y >> 8) + 0;
		GameCanvas.graphics.setColor(0xFF0000);
		GameCanvas.graphics.drawArc(baseX - (r1 >> 1), baseY - (r2 >> 1), r1, r2, 0, 0x168);
	}
	
	private static void drawUnitIcons(int activeIndex, int toggleTimer, int state)
	{
		if (Sound.reversed)
		{
			int t = activeIndex;
			activeIndex = toggleTimer;
			toggleTimer = t;
		}
		int oglState = 0;
		
		setSpriteState(4, 1);
		// Ids with any of bits 11..15 set, and id 1, draw nothing.
		if ((activeIndex & 0xf800) == 0 && activeIndex != 1)
		{
			drawRecord(4, getRecord(activeIndex), 2, state, 36);
		}
		if ((toggleTimer & 0xf800) == 0 && toggleTimer != 1)
		{
			drawRecord(4, getRecord(toggleTimer), 237, state, 40);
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
	
	private static void loadLevel(int index) throws Exception
	{
		if (index == 0)
		{
			// 28 slots, matching delayTable and loadedFlags.
			SoundManager.init(28);
			soundPending = false;
		}
		
		// Only flagged slots are loaded, and a failed load or duration set is skipped silently.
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
		
		// Index 27 ends the game and does not count down activeIndex.
		if (index == 27)
		{
			GameCanvas.exitGame(); return;
		}
		activeIndex--;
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
	
	// pairs of sound index and volume
	static final byte[] soundTable = {
			0, 3, 14, 5, 15, 3, 16, 4, 11, 2,
			6, 0, 7, 0, 8, 0
	};
	
	static void playSound(int channel, int index, int type)
	{
		if (!musicEnabled && channel == 0)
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
		
		byte volume = 1;
		// Sounds missing from the table play at volume 1.
		for (int i = 0; i < soundTable.length; i+=2)
		{
			if (soundTable[i] == index)
			{
				volume = soundTable[i+1];
				break;
			}
		}
		
		SoundManager.play(channel, index, volume, 100, type);
	}
	
	private static void stopSound(int i)
	{
		SoundManager.stop2(i);
	}
	
	private static void stopAllSounds()
	{
		SoundManager.stopAll();
	}
	
	static final int[] levelKeysA = {
		58, 58, 58, 58,
		58, 58, 58, 58,
		58, 58, 58, 58,
		-1, -1
	};
	
	private static int getLeftSoftKey()
	{
		switch (levelKeysA[currentLevel])
		{
		case 58:
			{
				if (currentLevel == 1)  return 7;
				return 6;
			}
		default:
			{
				return 8; 
			}
		}
	}
	
	private static int getRightSoftKey()
	{
		switch (levelKeysA[currentLevel])
		{
		case 58:
			{
				if (currentLevel == 1)  return 1;
				return 1;
			}
		default:
			{
				return 1; 
			}
		}
	}
	
	static int indexOfSound(int i)
	{
		for (int index = 0; index < entryTable.length; index+=3)
		{
			if (entryTable[index] == i)
			{
				// Returns the offset into entryTable, a multiple of 3, not the entry number. For
				// example, i of 3 gives 9.
				return index;
			}
		}
		return -1;
	}
	
	private static void playResultSound()
	{
		int id = 0;
		if (alertFlag && GameCanvas.gameState == 5 && bonusLevel == 8)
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
		else if (GameCanvas.gameState == 5 && bonusLevel == 1)
		{
			id = 4;
		}
		else if (GameCanvas.gameState == 5 && bonusLevel == 19)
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
	
	static int borderX;
	static int borderY;
	static int borderWidth;
	static int borderHeight;
	
	private static void updateState2()
	{
		if (!isStateActive())
		{
			borderWidth = borderHeight;
			return;
		}
		borderWidth = 1;
	}
	
	private static void resetState()
	{
		borderWidth = 1;
	}
	
	private static boolean isStateActive()
	{
		if (borderWidth == 1)
		{
			return false;
		}
		return true;
	}
	
	private static void processSelectedUnit()
	{
		if (borderX < 0)
		{
			return;
		}
		
		Actor s = getUnitSlot(borderX);
		if (s == null)
		{
			return;
		}
		else if (s.isHidden() || !s.isVisible())
		{
			borderX = -1;
		}
		else if (s.stats[4] > 0)
		{
			writeBytesFromStart(null);
			// stats[4] counts 14 per second. For example, 28 gives 2000 ms.
			startTimer((s.stats[4] * 1000) / 14, false);
			setSpriteState(3, 0);
			drawRecord(3, spriteData, 239, 1, 24);

			// Keeps the panel within the 240-pixel width.
			final int threshold = 240 - getViewWidth();
			if (animStep > threshold)
			{
				animStep = threshold;
			}
		}
		else
		{
			borderX = -1;
		}
	}
	
	private static boolean onBackKey(int objects)
	{
		if (objects == 4)
		{
			closeMenu();
			playResultSound();
			return true;
		}
		return false;
	}
	
	private static void drawScreen()
	{
		if (cursorY1 != 0)
		{
			beginDraw();
			clearArea(0, 0, 240, 320);
			
			drawUnitIcons(iconIds[iconIds.length - 2], iconIds[iconIds.length - 1], 317);
			drawHud();
		}
		if (dirtyFlags != 0)
		{
			drawBackBuffer(0, 0);
		}
		setSpriteState(3, 0);
		drawRecord(3, getRecord(285), 120, 160, 3, 220, -1);
	}
	
	static int[] fillBuffer;
	private static void initFillBuffer()
	{
		fillBuffer = new int[4800];
		borderY = -1;
	}
	
	// fills the area with a translucent color, 20 rows at a time
	private static void fillRect(int x, int y, int w, int h,
								 int rgb, int alpha)
	{
		rgb |= alpha << 24;
		// borderY caches the last colour written into fillBuffer, so the 4800 ints are refilled
		// only when the colour changes.
		if (borderY != rgb)
		{
			borderY = rgb;
			for (int i = 0; i < 4800; i++)
			{
				fillBuffer[i] = rgb;
			}
		}
		
		int end = y + h;
		for (int ty = y; ty < end; ty += 20)
		{
			final int dh = ty + 20 > end ? end - ty : 20;
			// fillBuffer is one strip 240 pixels wide and 20 rows tall, so w must not exceed 240.
			// The last strip is shorter: h of 50 draws 20, 20 and 10 rows.
			GameCanvas.graphics.drawRGB(fillBuffer, 0, 240, x, ty, w, dh, true);
		}
	}
}
