package SETT;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs of the economy (build, manage, upgrade, trade, goods, notices, fast mode), played on level 1 of the running
 * MIDlet. The tests share one level and its 120 s play clock, and run in name order: each starts and ends in play.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EconomyTest {
    static final int WOOD = 0, STONE = 1, GOLD = 3, PLANKS = 5, FISH = 9, SOLDIERS = 13;

    @BeforeClass
    public static void boot() throws Exception {
        GameHost.start();
        GameHost.toMainMenu();
        GameHost.press(GameHost.FIRE);
        GameHost.waitFor("level load", 40000, () -> MediaResources.gameState == 4);
        GameHost.enterLevel();
    }

    @Test
    public void buildListOffersTypesAndBuildPaysHaulsAndConstructs() throws Exception {
        Unit plot = open(20, 11);
        short[] list = ScreenCanvas.layouts[11];
        assertEquals("fishery offered", 0, list[1 + 4] & 0xf800);
        assertEquals("sawmill not announced yet", 0x6000, list[1 + 3] & 0x6000);
        assertEquals("tower needs a tower site", 0x6000, list[1 + 15] & 0x6000);
        assertEquals("monument lacks its market", 0x1000, list[1 + 18] & 0xf800);
        assertEquals("well costs more gold than there is", 0x800, list[1 + 16] & 0xf800);
        // refused: nothing is spent and the list stays open
        String before = stock();
        menuTo(1 + 18);
        assertEquals("First build:\nFarm\nSheep farm\nWeaver\nMarket", text());
        GameHost.tap(GameHost.RIGHT_SOFT);
        menuTo(1 + 16);
        GameHost.tap(GameHost.RIGHT_SOFT);
        GameHost.tap(GameHost.FIRE);
        GameHost.frames(10);
        assertEquals(11, ScreenCanvas.menuMode);
        assertEquals(before, stock());
        // Build: the cost leaves the stock, a hauler brings it along the road, then the timer runs
        menuTo(1 + 4);
        int wood = ScreenCanvas.stats[WOOD];
        GameHost.tap(GameHost.RIGHT_SOFT);
        waitPlay();
        assertEquals(5, plot.kind);
        assertEquals(4, plot.stats[1]);
        assertEquals(wood - 5, ScreenCanvas.stats[WOOD]);
        GameHost.waitFor("hauler on the way", 2000, () -> plot.stats[4] == 5);
        Unit hauler = ScreenCanvas.listedUnits[plot.stats[19]];
        int y = hauler.y;
        GameHost.frames(5);
        assertTrue("hauler walks down the road", hauler.y > y);
        assertEquals(3, plot.stats[0]);
        int stalled = plot.stats[24];
        GameHost.waitFor("delivered", 12000, () -> plot.stats[2] == 5);
        assertEquals("the timer waits for the goods", stalled, plot.stats[24]);
        GameHost.frames(3);
        assertTrue("the timer runs", plot.stats[24] < stalled);
        GameHost.waitFor("built", 12000, () -> plot.stats[0] == 4);
        assertEquals(1, Unit.builtCounts[4]);
    }

    @Test
    public void fastModeKeyTriplesTheStepAndBlinksItsIcon() throws Exception {
        Unit waves = ScreenCanvas.getUnitSlot(ScreenCanvas.findUnitIndexByCode(10));
        assertEquals(1, rate(waves));
        GameHost.tap(GameHost.RIGHT_SOFT);
        assertEquals(3, rate(waves));
        assertEquals("the fast-mode icon blinks", 2, iconColours());
        GameHost.tap(GameHost.RIGHT_SOFT);
        assertEquals(1, rate(waves));
        assertEquals("the icon stays", 1, iconColours());
    }

    @Test
    public void manageStopResumeAndDemolish() throws Exception {
        Unit b = open(20, 12);
        assertEquals(173, ScreenCanvas.layouts[12][2]);
        menuTo(2);
        GameHost.tap(GameHost.FIRE);
        GameHost.waitFor("stopped", 2000, () -> b.stats[0] == 5);
        assertEquals(174, ScreenCanvas.layouts[12][2]);
        menuTo(2);
        GameHost.tap(GameHost.FIRE);
        GameHost.waitFor("working", 2000, () -> b.stats[0] == 4);
        // demolish asks first; "no" keeps it
        menuTo(4);
        GameHost.tap(GameHost.FIRE);
        GameHost.waitFor("dialog", 2000, () -> MediaResources.gameState == 6 && ScreenCanvas.dialogId == 190);
        GameHost.tap(GameHost.LEFT_SOFT);
        GameHost.waitFor("panel", 2000, () -> MediaResources.gameState == 9 && ScreenCanvas.menuMode == 12);
        assertEquals(4, b.stats[0]);
        menuTo(4);
        GameHost.tap(GameHost.FIRE);
        GameHost.waitFor("dialog", 2000, () -> MediaResources.gameState == 6);
        int wood = ScreenCanvas.stats[WOOD], fish = ScreenCanvas.stats[FISH];
        GameHost.tap(GameHost.RIGHT_SOFT);
        waitPlay();
        assertEquals(6, b.stats[0]);
        int made = b.stats[9];
        GameHost.waitFor("torn down", 24000, () -> b.kind == 2);
        assertEquals("the cost comes back", wood + 5, ScreenCanvas.stats[WOOD]);
        assertEquals("the goods held come back", fish + made, ScreenCanvas.stats[FISH]);
        assertEquals(0, Unit.builtCounts[4]);
        assertEquals(11, Unit.getSelectionType());
    }

    @Test
    public void newBuildingPagesAndHintBoxShowOnce() throws Exception {
        Unit first = build(22, 0);
        Unit second = build(23, 0);
        // the first woodcutter fires the hint; the sawmill it opens up gets its page
        GameHost.waitFor("hint box", 24000, () -> MediaResources.gameState == 9);
        assertEquals(16, ScreenCanvas.menuMode);
        assertEquals(272, ScreenCanvas.messageFirst);
        GameHost.tap(GameHost.RIGHT_SOFT);
        assertEquals(1, ScreenCanvas.shownHintBoxes & 1);
        GameHost.waitFor("sawmill page", 2000, () -> MediaResources.gameState == 9 && ScreenCanvas.menuMode == 15);
        assertEquals(3, ScreenCanvas.pageIndex);
        GameHost.tap(GameHost.RIGHT_SOFT);
        waitPlay();
        assertEquals(1, ScreenCanvas.availability[3]);
        // the second woodcutter fires the same hint again: it stays shut, and so does the page
        GameHost.waitFor("second woodcutter", 24000, () -> second.stats[0] == 4);
        GameHost.frames(10);
        assertTrue(ScreenCanvas.getUnitSlot(ScreenCanvas.findUnitIndexByCode(58)).isHidden());
        assertEquals(8, MediaResources.gameState);
        assertEquals(4, first.stats[0]);
    }

    @Test
    public void producersTakeInputsMakeOutputsAndCarriersHaulThem() throws Exception {
        Unit sawmill = build(20, 3);
        GameHost.waitFor("sawmill built", 24000, () -> sawmill.stats[0] == 4);
        // a carrier takes wood from the base down the road to the sawmill; its worker turns it into planks
        GameHost.waitFor("wood on its way", 24000, () -> carrier(sawmill, 0) != null);
        Unit in = carrier(sawmill, 0);
        assertEquals(WOOD, in.stats[36]);
        int far = toBase(in);
        GameHost.frames(3);
        assertTrue(toBase(in) > far);
        GameHost.waitFor("wood delivered", 24000, () -> sawmill.stats[6] > 0);
        GameHost.waitFor("planks made", 24000, () -> sawmill.stats[9] > 0);
        // a carrier fetches the planks and walks them up the road to the base
        GameHost.waitFor("planks on their way", 24000, () -> carrier(sawmill, 4) != null);
        Unit carrier = carrier(sawmill, 4);
        assertEquals(PLANKS, carrier.stats[36]);
        int near = toBase(carrier);
        GameHost.frames(3);
        assertTrue(toBase(carrier) < near);
    }

    @Test
    public void roadsRiseALevelOnTheirThirtyFirstWalk() throws Exception {
        // the road from the base to the spawner: walks counted in bits 3..7 of its flags, its level in bits 0..2
        int base = Unit.player.index, spawner = ScreenCanvas.getUnitSlot(ScreenCanvas.findUnitIndexByCode(10)).index;
        int level = ScreenCanvas.getPath(base, spawner)[0] & 7;
        int[] flags = new int[3];
        GameHost.betweenFrames(() -> {
            for (int i = ScreenCanvas.getPath(base, spawner)[0] >> 3 & 31; i < 30; i++) ScreenCanvas.updateRoute(base, spawner);
            flags[0] = ScreenCanvas.getPath(base, spawner)[0] & 255;
            ScreenCanvas.updateRoute(base, spawner);
            flags[1] = ScreenCanvas.getPath(base, spawner)[0];
            flags[2] = ScreenCanvas.getPath(spawner, base)[0];
        });
        assertEquals("30 walks, the same level", 30 << 3 | level, flags[0]);
        assertEquals("the 31st walk raises it and starts the count again", level + 1, flags[1]);
        assertEquals(level + 1, flags[2]);
    }

    @Test
    public void tradePicksGoodsWithinWhatCanBePaid() throws Exception {
        String before = stock();
        GameHost.tap(Canvas.KEY_POUND);
        GameHost.waitFor("trade", 2000, () -> MediaResources.gameState == 9 && ScreenCanvas.menuMode == 10);
        // six goods: Down from the last column stops on the one good of the second row, not past it on the first
        assertEquals(6, ScreenCanvas.slotCount);
        slot(PLANKS);
        GameHost.tap(GameHost.DOWN);
        assertEquals(FISH, ScreenCanvas.cursorSlot);
        GameHost.tap(GameHost.UP);
        goldForStone();
        // a gold is worth 40, a stone 15: 5 stones buy a gold
        int stone = ScreenCanvas.stats[STONE], gold = ScreenCanvas.stats[GOLD];
        int most = stone / 5;
        for (int i = 0; i < most + 2; i++) GameHost.tap(GameHost.RIGHT);
        assertEquals("no more than the stone pays for", most, ScreenCanvas.dragAmount);
        GameHost.tap(GameHost.NUM0);
        assertEquals("cancelled", 0, ScreenCanvas.dragState);
        assertEquals(before, stock());
        goldForStone();
        GameHost.tap(GameHost.RIGHT);
        GameHost.tap(GameHost.FIRE);
        GameHost.waitFor("traded", 2000, () -> ScreenCanvas.dragState == 0);
        assertEquals(gold + 1, ScreenCanvas.stats[GOLD]);
        assertEquals(stone - 5, ScreenCanvas.stats[STONE]);
        GameHost.tap(GameHost.LEFT_SOFT);
        waitPlay();
    }

    @Test
    public void upgradeTreeFollowsLinksAndPaysForATakenNode() throws Exception {
        Unit tower = build(21, 15);
        // the built tower ticks off its objective, and the objectives list shows it
        GameHost.waitFor("tower built", 32000, () -> MediaResources.gameState == 9 && !ScreenCanvas.listInputLocked);
        assertEquals(4, tower.stats[0]);
        assertEquals(13, ScreenCanvas.menuMode);
        GameHost.tap(GameHost.FIRE);
        waitPlay();
        open(21, 12);
        menuTo(3);
        assertEquals(175, ScreenCanvas.layouts[12][3]);
        GameHost.tap(GameHost.FIRE);
        GameHost.waitFor("upgrade tree", 2000, () -> ScreenCanvas.menuMode == 14);
        short[] keys = ScreenCanvas.layouts[14];
        assertEquals("the tower itself", 0, ScreenCanvas.currentNode);
        GameHost.tap(GameHost.UP);
        assertEquals("no link up", 0, ScreenCanvas.currentNode);
        GameHost.tap(GameHost.DOWN);
        assertEquals("archer tower", 1, ScreenCanvas.currentNode);
        assertEquals(175, keys[keys.length - 1]);
        GameHost.tap(GameHost.DOWN);
        assertEquals("crossbow tower", 2, ScreenCanvas.currentNode);
        assertEquals("locked until the archer tower", 0x3000, ScreenCanvas.unitList[2 * 6 + 1] & 0xf000);
        String before = stock();
        GameHost.tap(GameHost.RIGHT_SOFT);
        GameHost.tap(GameHost.UP);
        GameHost.tap(GameHost.RIGHT);
        assertEquals("catapult", 3, ScreenCanvas.currentNode);
        assertTrue(ScreenCanvas.stats[STONE] < 8);
        assertEquals("more stone than there is", 0x2800, ScreenCanvas.unitList[3 * 6 + 1] & 0xf800);
        GameHost.tap(GameHost.RIGHT_SOFT);
        assertEquals(14, ScreenCanvas.menuMode);
        assertEquals(before, stock());
        assertEquals(15, tower.stats[1]);
        GameHost.tap(GameHost.LEFT);
        assertEquals(1, ScreenCanvas.currentNode);
        int wood = ScreenCanvas.stats[WOOD], gold = ScreenCanvas.stats[GOLD];
        GameHost.tap(GameHost.RIGHT_SOFT);
        waitPlay();
        assertEquals(19, tower.stats[1]);
        assertEquals(wood - 5, ScreenCanvas.stats[WOOD]);
        assertEquals(gold - 5, ScreenCanvas.stats[GOLD]);
    }

    @Test
    public void withdrawnGarrisonsHandTheirSoldiersBack() throws Exception {
        // The barracks comes in level 4 after the weaponsmith; here it is offered at once, paid and manned,
        // and the level's hold-out timer (started by the first tower) gets 100 s more.
        short needs = Unit.unitTypes[14][5];
        Unit.unitTypes[14][5] = 100;
        try {
            ScreenCanvas.getUnitSlot(ScreenCanvas.findUnitIndexByCode(52)).stats[4] += 1400;
            ScreenCanvas.stats[WOOD] += 8;
            ScreenCanvas.stats[STONE] += 6;
            Unit barracks = build(24, 14);
            ScreenCanvas.stats[SOLDIERS] = 5;
            GameHost.tap(GameHost.RIGHT_SOFT); // fast mode
            Unit tower = ScreenCanvas.getUnitSlot(ScreenCanvas.findUnitIndexByCode(21)); // the upgraded tower, 1 of 3 soldiers
            GameHost.waitFor("barracks built", 40000, () -> barracks.stats[0] == 4);
            GameHost.waitFor("tower manned", 8000, () -> tower.stats[32] == 3);
            assertEquals(3, barracks.stats[9]);
            // a torn-down tower sends its soldiers back to the barracks, and a torn-down barracks to the stock
            demolish(21);
            GameHost.waitFor("tower emptied", 8000, () -> tower.stats[32] == 0);
            assertEquals(5, barracks.stats[9]);
            demolish(24);
            GameHost.waitFor("barracks emptied", 8000, () -> barracks.stats[32] == 0);
            assertEquals(5, ScreenCanvas.stats[SOLDIERS]);
            GameHost.tap(GameHost.RIGHT_SOFT);
        } finally {
            Unit.unitTypes[14][5] = needs;
        }
    }

    // ---- helpers

    /** Presses a key for a single frame. */
    private static void waitPlay() throws Exception {
        GameHost.waitFor("play", 12000, () -> MediaResources.gameState == 8 && ScreenCanvas.playState == 0);
    }

    /** Steps the cursor with the arrow keys until it selects the object with this id. */
    private static Unit select(int id) throws Exception {
        Unit t = ScreenCanvas.getUnitSlot(ScreenCanvas.findUnitIndexByCode(id));
        for (int i = 0; i < 40; i++) {
            if (ScreenCanvas.getSprite(Unit.selectedUnitId) == t) return t;
            int dx = t.x - ScreenCanvas.playerSprite.x, dy = t.y - ScreenCanvas.playerSprite.y;
            GameHost.tap(Math.abs(dx) >= 2 * Math.abs(dy) ? (dx < 0 ? GameHost.LEFT : GameHost.RIGHT) : (dy < 0 ? GameHost.UP : GameHost.DOWN));
        }
        throw new AssertionError("the cursor did not reach " + id);
    }

    /** Fires on the object with this id and waits for its menu mode. */
    private static Unit open(int id, int mode) throws Exception {
        Unit u = select(id);
        GameHost.tap(GameHost.FIRE);
        GameHost.waitFor("menu " + mode, 2000, () -> MediaResources.gameState == 9 && ScreenCanvas.menuMode == mode);
        GameHost.frames(2);
        return u;
    }

    /** Opens the build list on a plot and builds the type. */
    private static Unit build(int id, int type) throws Exception {
        Unit plot = open(id, 11);
        menuTo(1 + type);
        GameHost.tap(GameHost.RIGHT_SOFT);
        waitPlay();
        assertEquals(type, plot.stats[1]);
        return plot;
    }

    /** Demolishes the building with this id through its panel. */
    private static void demolish(int id) throws Exception {
        open(id, 12);
        menuTo(4);
        GameHost.tap(GameHost.FIRE);
        GameHost.waitFor("dialog", 2000, () -> MediaResources.gameState == 6 && ScreenCanvas.dialogId == 190);
        GameHost.tap(GameHost.RIGHT_SOFT);
        waitPlay();
    }

    /** Moves the menu cursor to the item at this index. */
    private static void menuTo(int index) throws Exception {
        for (int i = 0; i < 30 && ScreenCanvas.menuCursor != index; i++) GameHost.tap(ScreenCanvas.menuCursor < index ? GameHost.DOWN : GameHost.UP);
        assertEquals(index, ScreenCanvas.menuCursor);
        GameHost.frames(2);
    }

    /** Moves the trade cursor to a resource slot. */
    /** In the trade panel: gold to receive, then stone to give. */
    private static void goldForStone() throws Exception {
        slot(GOLD);
        GameHost.tap(GameHost.FIRE);
        GameHost.waitFor("recipient", 2000, () -> ScreenCanvas.dragState == 1);
        slot(STONE);
        GameHost.tap(GameHost.FIRE);
        GameHost.waitFor("donor", 2000, () -> ScreenCanvas.dragState == 2);
    }

    private static void slot(int res) throws Exception {
        for (int i = 0; i < 15 && ScreenCanvas.cursorSlot != res; i++) GameHost.tap(ScreenCanvas.cursorSlot < res ? GameHost.RIGHT : GameHost.LEFT);
        assertEquals(res, ScreenCanvas.cursorSlot);
    }

    private static String stock() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 14; i++) b.append(ScreenCanvas.stats[i]).append(' ');
        return b.toString();
    }

    /** The text the game last composed for drawing. */
    private static String text() {
        return new String(ScreenCanvas.textBytes, 0, ScreenCanvas.textEnd);
    }

    /** The building's hauler walking with this job (0: goods to the building, 4: goods to the base), or null. */
    private static Unit carrier(Unit building, int job) {
        for (int i = 0; i < Unit.unitTypes[building.stats[1]][17]; i++) {
            Unit h = ScreenCanvas.listedUnits[building.stats[19 + i]];
            if (h.stats[0] == 1 && h.stats[2] == job) return h;
        }
        return null;
    }

    /** Distance (x plus y, fixed point) from a unit to the player's base. */
    private static int toBase(Unit u) {
        return Math.abs(u.x - Unit.player.x) + Math.abs(u.y - Unit.player.y);
    }

    /** Game ticks per frame, read off the wave spawner's clock. */
    private static int rate(Unit spawner) throws Exception {
        int s = spawner.stats[0], t = MediaResources.tickCount;
        GameHost.frames(5);
        int dt = MediaResources.tickCount - t;
        return (spawner.stats[0] - s + dt / 2) / dt;
    }

    /** How many colours the fast-mode icon's pixel takes over 9 frames (it blinks 4 on, 4 off). */
    private static int iconColours() throws Exception {
        java.util.Set<Integer> seen = new java.util.HashSet<Integer>();
        for (int i = 0; i < 9; i++) {
            GameHost.frames(1);
            seen.add(pixel(8, 266));
        }
        return seen.size();
    }

    /** A pixel of the game's screen. */
    private static int pixel(int x, int y) throws Exception {
        java.lang.reflect.Field f = MediaResources.class.getDeclaredField("screen");
        f.setAccessible(true);
        int[] rgb = new int[1];
        ((javax.microedition.lcdui.Image) f.get(null)).getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }
}
