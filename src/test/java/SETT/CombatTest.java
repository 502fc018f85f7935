// Jobs of combat and progress (waves, towers, winning, losing, progress), played through the running MIDlet.
package SETT;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The tests share one run of the game and its one 120 s play clock, so they go in name order:
 * the run ends with the results screen's OK (the trial's end screen).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {
    @BeforeClass
    public static void boot() throws Exception {
        GameHost.start();
        GameHost.toMainMenu();
    }

    @Test
    public void a_spawnerSendsItsWaveAlongTheRoadToTheBase() throws Exception {
        newGame();
        Unit spawner = object(10), base = object(11);
        GameHost.waitFor("first wave", 60000, () -> enemy() != null);
        assertEquals(1, spawner.stats[1]);
        Unit e = enemy();
        assertEquals(Unit.spawnTable[1], e.stats[35]);
        int y = e.y;
        GameHost.waitFor("walk", 12000, () -> e.y < y - (32 << 8));
        assertEquals(base.x, e.x);
        // the wave's second walker follows on the spawner's 42-tick step
        GameHost.waitFor("second walker", 12000, () -> count(20) == 2);
        quitToMenu();
    }

    @Test
    public void b_towerShootsEnemiesInRangeThroughTheirArmour() throws Exception {
        short armour = Unit.costTable[4], speed = Unit.costTable[5];
        Unit.costTable[4] = 2; // the raider gets armour 2 (-10 %) and walks at half speed
        Unit.costTable[5] = 256;
        try {
            newGame();
            Unit tower = buildTower(25);
            play("target", 80000, () -> tower.stats[28] == 2);
            Unit e = ScreenCanvas.listedUnits[tower.stats[31]];
            assertTrue(distance(tower, e) <= Unit.tileTable[11 + 2] * 16);
            GameHost.waitFor("shot in flight", 8000, () -> tower.stats[33] != tower.x);
            GameHost.waitFor("hit", 8000, () -> e.stats[39] < 10);
            int hit = MediaResources.tickCount;
            assertEquals(10 - 5 * 90 / 100, e.stats[39]);
            GameHost.waitFor("second hit", 8000, () -> e.stats[39] < 6);
            assertTrue(MediaResources.tickCount - hit >= Unit.tileTable[11 + 3] - 2);
            int kills = Unit.enemiesBeaten;
            play("dead", 20000, () -> e.stats[2] == 2);
            assertEquals(kills + 1, Unit.enemiesBeaten);
        } finally {
            Unit.costTable[4] = armour;
            Unit.costTable[5] = speed;
        }
        quitToMenu();
    }

    @Test
    public void c_lossOffersRetryOrMenu() throws Exception {
        short speed = Unit.costTable[5], count = Unit.spawnTable[2];
        Unit.costTable[5] = 2048;
        Unit.spawnTable[2] = 3;
        try {
            newGame();
            hurryFirstWave();
            lose();
            GameHost.tap(GameHost.RIGHT_SOFT); // yes: play the level again
            GameHost.waitFor("reload", 20000, () -> MediaResources.gameState == 4);
            GameHost.enterLevel();
            assertEquals(0, Unit.breachPenalty);
            hurryFirstWave();
            lose();
            GameHost.tap(GameHost.LEFT_SOFT); // no: back to the menu
            GameHost.waitFor("main menu", 40000, () -> MediaResources.gameState == 5 && ScreenCanvas.menuMode == 0);
        } finally {
            Unit.costTable[5] = speed;
            Unit.spawnTable[2] = count;
        }
    }

    @Test
    public void d_winShowsResultsStarsAndUnlocksTheNextLevel() throws Exception {
        newGame();
        buildTower(25);
        Unit hold = trigger(52); // switched on by the first tower; shorten its hold to 2 s
        hold.stats[4] = Math.min(hold.stats[4], 28);
        play("level won", 120000, () -> ScreenCanvas.playState == 4);
        GameHost.tap(GameHost.FIRE); // the banner holds for 3 s first
        assertEquals(4, ScreenCanvas.playState);
        Thread.sleep(3300);
        GameHost.tap(GameHost.FIRE);
        GameHost.waitFor("results", 40000, () -> MediaResources.gameState == 5 && ScreenCanvas.menuMode == 8);
        int[] v = ScreenCanvas.statValues;
        assertTrue(v[0] > 0);
        assertEquals(Unit.enemiesBeaten, v[18]); // enemies beaten
        assertEquals(Unit.breachPenalty, v[10]); // breaches
        assertTrue(v[1] >= 0 && v[1] <= 2);
        assertEquals(v[1], (ScreenCanvas.levelRecords[0] >> 3) & 3);
        assertEquals(1, ScreenCanvas.levelRecords[0] & 7);
        assertEquals(1, ScreenCanvas.unlockedLevel);
        assertEquals(1, ScreenCanvas.difficulty);
    }

    @Test
    public void e_wonLevelOpensTheNextInLevelSelect() throws Exception {
        // The trial hides main item 23 and nothing opens dialog 40, so level select is opened
        // here with the call item 23 makes, while the frame thread is halted.
        java.lang.reflect.Method open = ScreenCanvas.class.getDeclaredMethod("enterMenu2", int.class);
        open.setAccessible(true);
        GameHost.canvas.hideNotify();
        Thread.sleep(300);
        open.invoke(null, 1);
        GameHost.canvas.showNotify();
        GameHost.waitFor("level select", 8000, () -> MediaResources.gameState == 5 && ScreenCanvas.menuMode == 1);
        GameHost.frames(3);
        short[] rows = ScreenCanvas.currentLayout;
        assertEquals(56, rows[1]);
        assertEquals(57, rows[2]);
        assertEquals((short) (0xa000 | 0x11e), rows[3]);
        assertEquals(2, ScreenCanvas.menuCursor);
        GameHost.tap(GameHost.DOWN); // past the locked levels 3..12 the cursor wraps to level 1
        assertEquals(1, ScreenCanvas.menuCursor);
        GameHost.tap(GameHost.LEFT_SOFT); // back to the results
        GameHost.waitFor("results", 8000, () -> MediaResources.gameState == 5 && ScreenCanvas.menuMode == 8);
    }

    @Test
    public void f_resultsOkEndsThePlay() throws Exception {
        GameHost.tap(GameHost.RIGHT_SOFT);
        GameHost.waitFor("play over", 8000, () -> MediaResources.gameState == -1);
    }

    // ---- helpers

    static Unit object(int id) {
        for (int i = 0; i < ScreenCanvas.actorCount; i++) {
            if (ScreenCanvas.actors[i].levelObjectId == id) return ScreenCanvas.actors[i];
        }
        throw new AssertionError("no object " + id);
    }

    static Unit trigger(int id) {
        for (int i = 0; i < ScreenCanvas.triggerCount; i++) {
            if (ScreenCanvas.triggerUnits[i].levelObjectId == id) return ScreenCanvas.triggerUnits[i];
        }
        throw new AssertionError("no trigger " + id);
    }

    /** Brings the level's first wave to 1 s from now (the level waits 20 s). */
    static void hurryFirstWave() {
        object(10).stats[0] = Unit.spawnTable[0] - 14;
    }

    static int count(int kind) {
        int n = 0;
        for (int i = 0; i < ScreenCanvas.listedUnitCount; i++) {
            if (ScreenCanvas.listedUnits[i].kind == kind) n++;
        }
        return n;
    }

    static Unit enemy() {
        for (int i = 0; i < ScreenCanvas.listedUnitCount; i++) {
            if (ScreenCanvas.listedUnits[i].kind == 20) return ScreenCanvas.listedUnits[i];
        }
        return null;
    }

    static int distance(Unit a, Unit b) {
        int dx = (a.x - b.x) >> 8, dy = (a.y - b.y) >> 8;
        return MediaResources.isqrt((long) dx * dx + (long) dy * dy);
    }

    /** Closes the objectives list the game opens when one is added or met. */
    static void closeObjectives() throws Exception {
        if (MediaResources.gameState == 9 && ScreenCanvas.menuMode == 13) GameHost.tap(GameHost.LEFT_SOFT);
    }

    /** Waits for the check while play goes on, closing the objectives list whenever the game opens it. */
    static void play(String what, int ms, GameHost.Check check) throws Exception {
        GameHost.waitFor(what, ms, () -> {
            closeObjectives();
            return check.holds();
        });
    }

    /** Main menu -> New Game -> level 1 in play. */
    static void newGame() throws Exception {
        for (int k = 0; k < 10 && (ScreenCanvas.currentLayout[ScreenCanvas.menuCursor] & 0x7ff) != 21; k++) GameHost.tap(GameHost.UP);
        GameHost.tap(GameHost.FIRE);
        GameHost.waitFor("level load", 20000, () -> MediaResources.gameState == 4);
        GameHost.enterLevel();
    }

    /** Moves the cursor with single steps until it selects object id. */
    static void selectObject(int id) throws Exception {
        Unit t = object(id);
        for (int k = 0; k < 80; k++) {
            if (ScreenCanvas.getSprite(Unit.selectedUnitId) == t) return;
            int dx = (t.x - ScreenCanvas.playerSprite.x) >> 8, dy = (t.y - ScreenCanvas.playerSprite.y) >> 8;
            if (dx >= 32 || dx <= -32) GameHost.tap(dx > 0 ? GameHost.RIGHT : GameHost.LEFT);
            else GameHost.tap(dy > 0 ? GameHost.DOWN : GameHost.UP);
        }
        throw new AssertionError("cannot select " + id);
    }

    /** Builds a tower (type 15) on the plot through the build list and waits until it works. */
    static Unit buildTower(int plot) throws Exception {
        selectObject(plot);
        GameHost.tap(GameHost.FIRE);
        GameHost.waitFor("build list", 8000, () -> MediaResources.gameState == 9 && ScreenCanvas.menuMode == 11);
        GameHost.frames(3);
        assertEquals(15, ScreenCanvas.menuCursor - 1);
        GameHost.tap(GameHost.RIGHT_SOFT);
        Unit tower = object(plot);
        play("tower built", 80000, () -> tower.kind == 5 && tower.stats[1] == 15 && tower.stats[0] == 4);
        return tower;
    }

    /** Lets the wave reach the base until the loss trigger opens its dialog. */
    static void lose() throws Exception {
        GameHost.waitFor("loss dialog", 120000, () -> MediaResources.gameState == 6 && ScreenCanvas.dialogId == 43);
        GameHost.frames(3);
    }

    /** Pause menu -> Quit -> yes: back to the main menu. */
    static void quitToMenu() throws Exception {
        GameHost.tap(GameHost.LEFT_SOFT);
        GameHost.waitFor("pause menu", 8000, () -> MediaResources.gameState == 9 && ScreenCanvas.menuMode == 9);
        for (int k = 0; k < 10 && (ScreenCanvas.currentLayout[ScreenCanvas.menuCursor] & 0x7ff) != 48; k++) GameHost.tap(GameHost.DOWN);
        GameHost.tap(GameHost.FIRE);
        GameHost.waitFor("quit dialog", 8000, () -> MediaResources.gameState == 6 && ScreenCanvas.dialogId == 41);
        GameHost.tap(GameHost.RIGHT_SOFT);
        GameHost.waitFor("main menu", 40000, () -> MediaResources.gameState == 5 && ScreenCanvas.menuMode == 0);
    }
}
