package SETT;

public final class ScreenCanvas extends BaseCanvas {
  static int bufferHeight;
static int bufferWidth;
static int cursorX;
static byte[] spriteData;
static int drawOffset;
static byte[] bitmapData;
public static byte[] cachedScreen=null;
static final byte[] entryTable;
static final int[] LAYOUT_ORDER;
static SpriteSheet[] sprites;
static int animFrame;
static int mapColumns;
static int mapHeight;
static int cursorX2;
static int cursorY;
static int hintFlag;
static int cursorRow;
static int colCount;
static short[] auxTableC;
static short[] auxTableB;
static short[] auxTableA;
static short[][] layouts;
static short[] currentLayout;
static short[] glyphBuffer;
static int cursorY4;
static int cursorY3;
static int animStep;
static int menuCursor;
static int dirtyFlags;
static int openCount;
static int frameIndex;
static int focusableCount;
static int keyCode;
static int screenId;
static boolean stateFlag;
static int[] slotValues;
static int[] slotCounts;
static int bonusLevel;
static int rowCount;

public static byte appStatus=-1;

public static int currentLevel=0;
static int bonus;
static int [] historyValues;
static  int [] actionX;
static  int [] actionY;
static  int [] actionType;
static int [] historyCounts;
static  int [] historyAux;
static int actionIndex;
static int actionCount;

static int scrollTarget;
static int scrollOffset;
static int rowCount2;
static int bossHp;
static int historyTop;



static{
	glyphBuffer = new  short[128];
	entryTable = new byte[]{0,14,1,1,15,1,2,16,1,3,19,1,4,16,1,5,16,1,6,16,1,7,17,1,8,17,1,10,16,1,11,20,1,14,18,1};
	LAYOUT_ORDER = new int[] { 1, 0, 0, 2};
	
}
private static void drawHeader() {
if((dirtyFlags&8)!=0 || (dirtyFlags&16)!=0){	
	clearArea(7,35,226,250);
	drawMarker(120,65);
	drawBitmap(5,getActionBytes((int)(currentLayout[0]&2047)),3,-1);
	drawUnitStatus(175+(getViewHeight()>>1)+2);
}
drawBitmap(5,getActionBytes((int)(currentLayout[0]&2047)),3,-1);
drawSelectionInfo(175+(getViewHeight()>>1)+2);
}


private static void drawMarker(int x,int y){
	setSpriteState(5,0);
	drawBitmap(5,getActionBytes((int)(currentLayout[0]&2047)),3,-1);
	drawFrame(5,x,y);
	

	int left=x-(getViewWidth()>>1);
	int right=x+(getViewWidth()>>1);
	y=y+(getViewHeight()>>1)+4;
	// underline with a light border around a darker centre line
	BaseCanvas.graphics.setColor(-663123);
	BaseCanvas.drawLine(left, y-1, right, y-1);
	BaseCanvas.drawLine(left-1, y, right+1, y);
	BaseCanvas.drawLine(left, y+1, right, y+1);
			
			
	BaseCanvas.graphics.setColor(-9224948);
	BaseCanvas.drawLine(left, y, right, y);
	
	
}

private static void clearArea(final int i, int j, int k, int l)
{
	// Three nested fills give two 1-pixel border rings.
	BaseCanvas.graphics.setColor(-1);
	BaseCanvas.graphics.fillRect(i, j, k, l);
	BaseCanvas.graphics.setColor(-12249595);
	BaseCanvas.graphics.fillRect(i + 1, j + 1, k - 2, l - 2);
	BaseCanvas.graphics.setColor(-10802685);
	BaseCanvas.graphics.fillRect(i + 2, j + 2, k - 4, l - 4);
	int i1 = BaseCanvas.graphics.getClipX();
	int j1 = BaseCanvas.graphics.getClipY();
	int k1 = BaseCanvas.graphics.getClipWidth();
	int l1 = BaseCanvas.graphics.getClipHeight();
	// The inner fill is clipped to the box, and the caller's clip is put back afterwards.
	BaseCanvas.graphics.setClip(i, j, k, l);
	fillBox(i + 3, j + 3, k - 6, l - 6);
	BaseCanvas.graphics.setClip(i1, j1, k1, l1);
}

private static void fillBox(final int i, final int j, final int k, int l)
{
	BaseCanvas.graphics.setColor(-3494294);
	BaseCanvas.graphics.fillRect(i, j, k, l);
}



private static int findVisibleStart(final int i)
{
	int j = 0;

	// Shows a window of i visible entries around the cursor: up to i/2 visible entries are counted
	// after the cursor, then the walk goes back from the cursor until i are counted. For example,
	// with i=4, cursor 5 and no hidden entries, it returns 4, so 4..7 is shown. Near the top it
	// stops at 1.
	for (int k = ScreenCanvas.menuCursor + 1; j < i >> 1 && k <= ScreenCanvas.currentLayout.length - 3; k++)
	{
		if ((ScreenCanvas.currentLayout[k] & 0x4000) != 0)
		{
			continue;
		}

		j++;
	}

	int l = ScreenCanvas.menuCursor;
	for (; j < i && l >= 1; l--)
	{
		if ((ScreenCanvas.currentLayout[l] & 0x4000) == 0)
		{
			j++;
		}
	}

	// The loop exits one index before the first counted entry, so step forward once.
	return ++l;
}

private static int findFirstUnlocked()
{
	short aword0[] = ScreenCanvas.currentLayout;
	int k = aword0.length - 3;

	for (int i = 1; i <= k; i++)
	{
		if ((aword0[i] & 0x6000) == 0)
		{
			return i;
		}
	}

	return -1;
}

private static int findLastUnlocked()
{
	short aword0[] = ScreenCanvas.currentLayout;

	for (int i = aword0.length - 3; i >= 1; i--)
	{
		if ((aword0[i] & 0x6000) == 0)
		{
			return i;
		}
	}

	return -1;
}

private static void drawNodeList(int i, final int j, final int k, final int l, final int i1, final int j1, final int ai[])
{
	final int k1 = i + (k >> 1);
	final int l1 = sprites[60].getFrameHeight(sprites[60].getFrameIndex(0, 0));
	// Spare height is split evenly into i1+1 gaps around i1 slots of 43 pixels. For example,
	// l=244, arrow height 10 and i1=4 give (244-20-172)/5 = 10.
	final int i2 = (l - (l1 << 1) - i1 * 43) / (i1 + 1);
	int j2 = 0;
	int k2 = j + l1 + 21 + i2;
	int l2 = hintFlag > 0 ? 0 : 2;
	final boolean flag = (drawOffset >> l2 & 1) == 0;
	int i3 = findVisibleStart(i1);

	while (i3 <= currentLayout.length - 3 && j2 < i1)
	{
		if ((currentLayout[i3] & 0x4000) != 0)
		{
			i3++;
			continue;
		}

		int j3 = i3 != menuCursor ? -9026555 : -6854627;
		boolean flag1 = true;

		if (ai != null && (currentLayout[i3] & 0x9000) == 0)
		{
			int k3 = i3 - 1;
			int i4;

			// ai counts frames per node. Values 0..5 alternate two colours. At 6 a full repaint is
			// requested once, and the counter then rests at 7.
			if ((i4 = ai[k3]) < 6)
			{
				// blinking highlight for a newly opened node
				drawBeveledRect(i4 % 2 != 0 ? -8494784 : -80366, j3, k1, k2, 36);
				ai[k3]++;
				flag1 = false;
			}
			else if (i4 == 6)
			{
				ai[k3]++;
				dirtyFlags |= 8;
			}
		}

		// Only the cursor entry and 0x800 entries are redrawn each frame. Everything else is drawn
		// only on a full repaint.
		if (flag1 && (i3 == menuCursor || (currentLayout[i3] & 0x800) != 0 || (dirtyFlags & 0x18) != 0))
		{
			boolean flag2 = true;

			if (i3 == menuCursor && flag)
			{
				drawBeveledRect(-80366, j3, k1, k2, 36);
			}
			else if ((currentLayout[i3] & 0x1000) != 0)
			{
				drawBeveledRect(-4144960, j3, k1, k2, 36);
			}
			else if ((currentLayout[i3] & 0x8000) != 0)
			{
				drawBeveledRect(-8494784, j3, k1, k2, 36);
				flag2 = false;
			}
			else if ((currentLayout[i3] & 0x800) != 0)
			{
				drawBeveledRect(-243135, j3, k1, k2, 36);
			}
			else
			{
				drawBeveledRect(-9860331, j3, k1, k2, 36);
			}

			if (flag2)
			{
				int j4 = j1;
				int k4 = i3 - 1;
				sprites[65].paintFrame(j4 + k4, k1, k2, 0);
			}
		}

		j2++;
		i3++;
		k2 += i2 + 43;
	}

	if ((dirtyFlags & 0x18) != 0)
	{
		for (int j3 = j2; j3 < i1; j3++)
		{
			drawBeveledRect(-8494784, -9026555, k1, k2, 36);
			k2 += i2 + 43;
		}
	}

	int first;
	if ((first = findFirstUnlocked()) >= 0 && menuCursor > first)
	{
		drawGlyphBox(0, bossHp >> 2 & 1, k1, j + l1, 0, true);
	}

	int last;
	if ((last = findLastUnlocked()) >= 0 && menuCursor < last)
	{
		drawGlyphBox(1, bossHp >> 2 & 1, k1, j + l - l1 - 2, 2, true);
	}
}

private static void drawGlyphBox(final int i, final int j, final int k, final int l, final int i1, final boolean flag)
{
	final int j1 = sprites[60].getFrameIndex(i, j);
	final int k1 = sprites[60].getFrameWidth(j1);
	final int l1 = sprites[60].getFrameHeight(j1);

	int i2;
	int i3;
	int k2;
	int j2;

	// Vertical arrows are centred on k. Bit 2 of i1 places the box below l, otherwise above.
	// Horizontal ones use bit 1 for right versus left.
	if (flag)
	{
		i2 = k - (k1 >> 1);

		if ((i1 & 2) == 0)
		{
			i3 = l - l1 - 2;
		}
		else
		{
			i3 = l + 2;
		}

		k2 = k1;
		j2 = l1 + 2;
	}
	else
	{
		if ((i1 & 1) == 0)
		{
			i2 = k - k1 - 2;
		}
		else
		{
			i2 = k + 2;
		}

		i3 = l - (l1 >> 1);
		k2 = k1 + 2;
		j2 = l1;
	}

	fillBox(i2, i3, k2, j2);
	sprites[60].paintPart(i, j, (i1 & 1) == 0 ? i2 : i2 + k1 + 2, (i1 & 2) == 0 ? i3 : i3 + l1 + 2, 0);
}

static void drawNumberPanel(final int i, final int j, int k)
{
	writeBytesFromStart(null);

	// -1 is shown as "--".
	if (i == -1)
	{
		appendChar('-');
		appendChar('-');
	}
	else
	{
		appendInt(i);
	}

	setSpriteState(4, 2);
	drawBitmapPart(4, spriteData, j + 18 - 6, k += 18 - 6, 40, -1, -1);

}

private static void drawSlashNumber(final int i, final int j, final int k, final int l)
{
	writeBytesFromStart(null);
	appendInt(j);
	appendChar('/');
	appendInt(i);
	setSpriteState(4, 2);
	drawBitmapPart(4, spriteData, k, l + 18 - 6, 33, -1, -1);
}

private static int measureItem(final int i, int j)
{
	j += ScreenCanvas.sprites[i].lineHeight + ScreenCanvas.sprites[i].getLineSpacing();

	return j;
}

private static void drawCheckbox(int i, final int j, final int k, boolean flag, final boolean flag1, final boolean flag2)
{
	if (flag)
	{
		int i1 = -2438221;
		flag = true;

		if (flag1)
		{
			final int l = ScreenCanvas.hintFlag > 0 ? 0 : 2;

			if ((ScreenCanvas.drawOffset >> l & 1) == 0)
			{
				flag = true;
			}
			else
			{
				flag = false;
			}

			if (!flag)
			{
				i1 = -611568;
			}
		}

		drawBeveledRect(i1, -6854627, j, k, 36);
	}

	if (flag2)
	{
		final int j1 = 65;
		final int k1 = 24;
		final int l1 = j;
		final int i2 = k;
		ScreenCanvas.sprites[j1].paintFrame(k1 + i, l1, i2, 0);
	}
}

/**
 * Outer colour j at size i1, then colour i at i1-2, leaving a 1-pixel rim.
 */
private static void drawBeveledRect(final int i, final int j, final int k, final int l, final int i1)
{
	BaseCanvas.graphics.setColor(j);
	drawRoundRect(k, l, i1);
	BaseCanvas.graphics.setColor(i);
	drawRoundRect(k, l, i1 - 2);
}

/**
 * A k-sized square centred on (i,j), with each corner trimmed by two 1-pixel steps.
 */
private static void drawRoundRect(final int i, final int j, final int k)
{
	BaseCanvas.graphics.fillRect(i - (k >> 1) + 2, j - (k >> 1), k - 4, 1);
	BaseCanvas.graphics.fillRect(i - (k >> 1) + 1, j - (k >> 1) + 1, k - 2, 1);
	BaseCanvas.graphics.fillRect(i - (k >> 1), j - (k >> 1) + 2, k, k - 4);
	BaseCanvas.graphics.fillRect(i - (k >> 1) + 1, j + (k >> 1) - 2, k - 2, 1);
	BaseCanvas.graphics.fillRect(i - (k >> 1) + 2, j + (k >> 1) - 1, k - 4, 1);
}
static void drawIconAt(int i, int j, int k, boolean flag)
{
	drawCheckbox(i, j, k, flag, false, true);
}


private static void drawCard(int i, final int j, final int k, final int l)
{
	int i1 = k;
	i1 += 18;

	drawIconAt(i, j, i1, true);

	drawNumberPanel(l, j, i1);
}

private static void refreshMenu2()
{
refreshNodeStates();
}

private static boolean handleKey(final int i)
{
	if (i == 170)
	{
		handleCommand(2);

		return true;
	}

	if (i == 173)
	{
		getSprite(Unit.selectedIndex).queueAction(21, -1, -1);
		refreshNodeStates();
		// The layout was rebuilt, so the cursor goes back to the first entry.
		ScreenCanvas.menuCursor = 1;

		return true;
	}

	if (i == 174)
	{
		getSprite(Unit.selectedIndex).queueAction(20, -1, -1);
		refreshNodeStates();
		ScreenCanvas.menuCursor = 1;

		return true;
	}

	if (i == 172)
	{
		ScreenCanvas.menuCursor = 1;

		setScreen(190,0);

		return true;
	}

	// Key 44 is handled only on screen 190.
	if (i == 44 && screenId == 190)
	{
		getSprite(Unit.selectedIndex).queueAction(19, -1, -1);
		handleCommand(2);
		handleCommand(2);

		return true;
	}

	if (i == 175)
	{
		enterMenu2(14);

		return true;
	}

	return false;
}

private static void storeSelection()
{
	// The last layout slot receives the chosen id, or 1 when the entry carries 0x1000. This
	// happens only during a full repaint.
	int v18 = currentLayout[menuCursor];
	int v20 = (short)(v18&2047);
	if ((dirtyFlags&0x18)!=0) {
		if ((currentLayout[menuCursor]&0x1000)!=0)
			currentLayout[(short)(v18=currentLayout.length)-1] = 1;
		else 
			currentLayout[(short)(v18=currentLayout.length)-1] =(short) v20;

	}
}

private static void refreshNodeStates() {
	Unit obj = getSprite(Unit.selectedIndex);
	int v2 = obj.attributes[1];
	int v3 = obj.attributes[0];
	short[] shorts = layouts[12];
	boolean v5 = Unit.isReady(obj,false);
	boolean v4 =  v2==14;
	int i = 1;
	for (; i <= shorts.length - 3; ++i) {
		// -63489 is ~0xF800, which clears every flag bit (0x800 to 0x8000) and keeps the 11-bit
		// id. The id comparisons below rely on this.
		shorts[i] = ((short)((shorts[i]&(-63489))));
		if (shorts[i]!=173 && shorts[i]!=174) {
			if (shorts[i]!=171 && shorts[i]!=175) {
				if (shorts[i]!=172)
					continue;
				if (v2==18)
					shorts[i] = ((short)((shorts[i]|40960)));
				if (v3!=6)
					continue;
			}
			else {
				if (v5) {
					shorts[i] = ((short)175); 
					if (v3==3 || v3==6 || v3==7)
						shorts[i] = ((short)((shorts[i]|40960)));
				}
				else {
					shorts[i] = ((short)171);
					shorts[i] = ((short)((shorts[i]|0x1000)));
				}
				if (!v5)
					shorts[i] = ((short)((shorts[i]|40960)));
				if (!v4)
					continue;
			}
		}
		else if (!Unit.isReady(obj,false)){
			if (v3==3 || v3==6 || v3==7)  {
				shorts[i] = ((short)((shorts[i]|40960)));
				continue;
			}
			if (v3==5)
				shorts[i] = ((short)174);
			else
				shorts[i] = ((short)173);
			continue;
		}
		shorts[i] = ((short)((shorts[i]|40960)));
	}

	// -1 sets both 8 and 16, so the next draw repaints everything.
	ScreenCanvas.dirtyFlags = -1;
}

private static int getIconId()
{
	final int i = (short)(currentLayout[menuCursor]&2047);

	if (i == 174 || i == 173)
	{
		if (getSprite(Unit.selectedIndex).attributes[0] == 5)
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

	// Any other entry maps to 183 plus its position, counting from 183 for entry 1.
	return 183 + menuCursor - 1;
}
private static void drawStatusPanel() {
	Unit v1 = getSprite(Unit.selectedIndex);
	int v3 = v1.attributes[1];
	int v4 = v1.attributes[0];
	boolean v8 = Unit.isReady(v1,false);
	// The static part is painted only on a full repaint. The node list is drawn every call.
	if ((ScreenCanvas.dirtyFlags&0x18)!=0) {
		clearArea(0,0,240,302);
		drawMarker(142,27);
		writeBytesFromStart(getRecord(93+v3));
		if (!v8) {
			appendChar(':');
			appendChar(' ');
			writeBytes(getRecord(178+v4-3));
		}
		setSpriteState(4, 0);
		drawBitmapPart(4, spriteData, 142, 35+26, 3, 177, -1);
		if (!v8) {
			int v5 = measureItem(4,37)-2;
			setSpriteState(4, 0);
			drawBitmapPart(4, getRecord(176), 142, 116-(v5>>1), 3, -1, -1);
			drawUnitSkills(v1,142,116+(v5>>1)-18);
			v5 = measureItem(4,37)-2;
			setSpriteState(4, 0);
			drawBitmapPart(4, getRecord(177), 142, 184-(v5>>1), 3, -1, -1);
			drawUnitDetails(v3,142,184+(v5>>1)-18,177);
		} else {
			drawBeveledRect(-80366,-9026555,142,116,36);
			ScreenCanvas.sprites[65].paintFrame(0+v3,142,116,0);
			int v5 = measureItem(4,37)-2;
			setSpriteState(4, 0);
			drawBitmapPart(4, getRecord(191), 142, 184-(v5>>1), 3, -1, -1);
			drawDotRow(Unit.getMaxLevel(v3,0),v1.attributes[32],142,184+(v5>>1)-18);
		}
		setSpriteState(4, 0);
		drawBitmapPart(4, getRecord(getIconId()), 142, 252, 3, 177, -1);
	}
		drawNodeList(9,29,43,244,4,v4==5?42:38,null);
}


private static void drawDotRow(int i, int j, int k, int l) {
	// Centres i boxes 37 wide with 2-pixel gaps on k. For example, i=3 gives a width of 115, so
	// the first centre is at k-57+18. Only the first j boxes get an icon.
	k -= (37*i+2*(i-1)>>1)-18;
	for (int i2 = 0; i2 < i; ++i2 ) {
		drawCheckbox(13,k,l,true,false,i2<j);
		k +=37+2;
	}
}
private static void drawUnitSkills(Unit obj, int i, int j) {
	short[] shorts = Unit.unitTypes[obj.attributes[1]];
	int v2 = Unit.getSlotCount(obj.attributes[1]);
	int v3 = 37*(v2+1)+2*v2;
	// An id of 100 in slot 15 means no leading icon, so its width is not reserved.
	if (shorts[15]==100) {
		v3 = v3-37-2;
	}
	i += (v3>>1)-18;
	if (shorts[15]!=100) {
		drawIconAt(shorts[15],i,j,true);
		drawNumberPanel(obj.attributes[9],i,j);
		i = i-37-2;
	}
	// Icons are laid out right to left. -1 and -2 are skipped, and 100 ends the list.
	for (int v3_0 = 0; v3_0 < 3; ++v3_0 ) {
		int v4 = shorts[12+v3_0];
		if ((v4==-1 || v4==-2))
			continue;
		if ( v4==100 )
			break;
		drawIconAt(v4,i,j,true);
		drawNumberPanel(obj.attributes[6+v3_0],i,j);
		i = i-37-2;
	}
}
private static void drawUnitDetails(int unitType, int center_x, int top_y, int max_width) {
    short[] shorts = Unit.unitTypes[unitType];
    int j;
    int width;
    if ((j = Unit.getSlotCount(unitType)) == 0x0) {
        width = 37;
    } else if ((width = 37 * (j + 1) + 2 * (j + 1) + 8) > max_width) {
        width = max_width;
    }
    int i1 = center_x - (width >> 1);
    int mid_x = i1 + width - 18;

    if (shorts[15] != 100) {
        drawIconAt(shorts[15], mid_x, top_y, true);
        drawNumberPanel(Unit.getCost(unitType), mid_x, top_y);
    }
    if (j > 0) {
        mid_x -= 18 + (2 + 4);
        ScreenCanvas.sprites[54].paintFrame(0, mid_x, top_y, 0);
        mid_x += -(2 + 4) - 18;
        int spacing = 0;
        if (j > 1) {
            spacing = (mid_x - (i1 + 18)) / (j - 1);
        }
        for (int i = 0x0; i < 3; i++) {
            int upgrade = shorts[12 + i];
            if (upgrade != -1 && upgrade != -2) {
                if (upgrade==100) break;
                drawIconAt(upgrade, mid_x, top_y, true);
                mid_x -= spacing;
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
	bonus = 0;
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

static void pushHistory(final int i, final int j, int k, int l, final int i1)
{
	if (actionCount < 3) ++actionCount;

	// Entries shift toward higher indexes, so index 0 is always the newest and at most 3 are kept.
	int j1 = actionCount - 1;

	for (; j1 > 0; j1--)
	{
		actionType[j1] = actionType[j1 - 1];
		historyValues[j1] = historyValues[j1 - 1];
		actionX[j1] = actionX[j1 - 1];
		actionY[j1] = actionY[j1 - 1];
		historyAux[j1] = historyAux[j1 - 1];
	}

	if (k < 0)
	{
		k = 4096;
	}

	// X is clamped into [4096, mapColumns*8192-4096]. For example, 10 columns give at most 77824.
	if (k >= mapColumns * 8192)
	{
		k = mapColumns * 8192 - 4096;
	}

	// Y below 8192 becomes 10240, and Y is capped at mapHeight*4096-2048.
	if (l < 8192)
	{
		l = 0x2800;
	}

	if (l >= mapHeight * 4096)
	{
		l = mapHeight * 4096 - 2048;
	}

	actionType[0] = i;
	historyValues[0] = j;
	actionX[0] = k;
	actionY[0] = l;
	historyAux[0] = i1;

	if (bonus == 0)
	{
		scrollOffset = 0;
	}

	if (bonus < 3)  ++historyTop;

	if (i != 1)
	{
		if (bonus < 3)
		{
			++bonus;
		}

		int k1 = bonus - 1;

		for (; k1 > 0; --k1)
		{
			historyCounts[k1] = historyCounts[k1 - 1];
		}

		final int aheight = 12 * 7;

		// A new entry starts its frame counter at 0. Once three are shown, the oldest gets 84,
		// which puts it past the threshold in drawHistory.
		historyCounts[0] = 0;

		if (bonus > 2)
		{
			historyCounts[2] = aheight;
		}
	}

	actionIndex = 0;
}

// returns the next history slot after i, skipping entries of type 1
private static int nextHistoryIndex(int i)
{
	NextHistoryIndex: {
		int j = 0;

		j++;

		i++;

		if (i == actionCount)
		{
			i = 0;
		}

		// j starts at 1, so at most actionCount-1 further slots are checked. If none qualifies,
		// the wrap brings i back to the starting slot.
		for (; j < actionCount; j++)
		{
			if (actionType[i] != 1)
			{
				break NextHistoryIndex;
			}

			i++;

			if (i == actionCount)
			{
				i = 0;
			}
		}
	}

	return i;
}

private static void drawHistory()
{
			if (bonus == 0)
			{
				return;
			}
			// Drawing is limited to the top 273 rows. The clip is reset to 240x320 at the end.
			BaseCanvas.graphics.setClip(0, 0, 240, 273);
		setSpriteState(4, 1);
		int i = 5+scrollOffset;
		int j = bonus - 1;
		
		// j walks historyCounts from bonus-1 down in step with the non-type-1 entries.
		for(int k = historyTop; k >=0; k--)
		{
			if (actionType[k] == 1)
			{
				continue;
			}
			  byte[]v1_=ScreenCanvas.spriteData;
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
				
			default:v1_=getRecord(historyValues[k]);
			}
			
			drawBitmap(4,v1_ ,20,194-(240-animStep));
				
				int v2 = ScreenCanvas.getViewHeight();
				// Once the oldest visible entry has been drawn more than 84 frames, a scroll of
				// one line plus 8 pixels is started.
				if(historyCounts[j] > (12 * 7) && scrollOffset == 0 && scrollTarget == 0)
				{
					scrollTarget = -(v2+8);
				}
				drawFrame(4, 36, i);
				i += (v2+8);
				historyCounts[j]++;
				if(--j < 0)
				{
					break;
				}
			
		}
		// The scroll moves 1 pixel per frame toward the target.
		if(scrollOffset > scrollTarget)
			scrollOffset--;
		else
			scrollOffset = scrollTarget;
		// When the scroll ends, the oldest entry is dropped: type-1 entries are skipped first,
		// then one more.
		if(scrollTarget != 0 && scrollOffset == scrollTarget)
		{
			bonus--;
			while (actionType[historyTop] == 1)
				--historyTop;
			--historyTop;
			scrollOffset = 0;
			scrollTarget = 0;
		}
  BaseCanvas.graphics.setClip(0, 0, 240, 320);
}

private static void markNodeVisited() {
    int layoutIdx = findNodeIndex(currentLayout, 23);
    // appStatus is filled only while it is still -1.
    if (appStatus == -1) {
        appStatus = ScreenCanvas.getSoundId(currentLevel);
    }
    // 0x4000 hides node 23 from the list and from cursor movement.
    currentLayout[layoutIdx] = (short)(currentLayout[layoutIdx] | 0x4000);
}

}
