// Jobs of a level played through the running MIDlet: new game, intro, cursor and camera, objectives and messages, HUD and clock, pause/restart/quit, level select.
package SETT;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One boot; the tests run in name order and each starts where the one before ended (one 120 s play clock for all). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {
    @BeforeClass
    public static void boot() throws Exception {
        GameHost.start();
        GameHost.toMainMenu();
    }

    private static Object field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** RGB of a pixel of the game's screen image. */
    private static int pixel(int x, int y) throws Exception {
        int[] rgb = new int[1];
        ((Image) field(MediaResources.class, "screen")).getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** How many pixels of the screen rectangle have the colour. */
    private static int count(int rgb, int x0, int y0, int w, int h) throws Exception {
        int[] p = new int[w * h];
        ((Image) field(MediaResources.class, "screen")).getRGB(p, 0, w, x0, y0, w, h);
        int n = 0;
        for (int v : p) if ((v & 0xFFFFFF) == rgb) n++;
        return n;
    }

    /** The sound of the newest start request on a SoundManager channel, -1 if none. */
    private static int lastStarted(int channel) throws Exception {
        int[] q = (int[]) field(SoundManager.class, "queue");
        int head = ((int[]) field(SoundManager.class, "queueHeads"))[channel];
        for (int i = 1; i <= 7; i++) {
            int at = channel * 35 + (head - i + 7) % 7 * 5;
            if (q[at] == 3) return q[at + 1];
        }
        return -1;
    }

    private static Unit unit(int id) {
        for (int i = 0; i < ScreenCanvas.movingUnitCount; i++)
            if (ScreenCanvas.movingUnits[i].levelObjectId == id) return ScreenCanvas.movingUnits[i];
        return null;
    }

    private static int cx() { return ScreenCanvas.playerSprite.x >> 8; }
    private static int cy() { return ScreenCanvas.playerSprite.y >> 8; }

    private static void waitPlay() throws Exception {
        GameHost.waitFor("play", 12000, () -> MediaResources.gameState == 8 && ScreenCanvas.playState == 0);
    }

    @Test
    public void a_newGameResetsProgressLoadsLevelOneAndFireStartsPlay() throws Exception {
        ScreenCanvas.unlockedLevel = 4;
        ScreenCanvas.levelRecords[2] = 3;
        GameHost.press(GameHost.FIRE);
        GameHost.waitFor("level load", 8000, () -> MediaResources.gameState == 4);
        assertEquals(0, ScreenCanvas.difficulty);
        assertEquals(0, ScreenCanvas.unlockedLevel);
        assertEquals(2 << 3, ScreenCanvas.levelRecords[2]);
        // the level's loading text (record 82, font 4) and the red bar under it
        GameHost.waitFor("bar", 20000, () -> ScreenCanvas.loadStep > 3 && pixel(56, 260) == 0xF75E28);
        int bg = pixel(30, 100);
        assertTrue(count(bg, 20, 140, 200, 60) < 200 * 60);
        GameHost.waitFor("loaded", 80000, () -> ScreenCanvas.loadStep >= 12);
        GameHost.frames(2);
        assertEquals(MediaResources.gameState, 4);
        assertNotEquals(0xF75E28, pixel(56, 260));
        GameHost.press(GameHost.FIRE);
        assertNotEquals(4, MediaResources.gameState);
        assertEquals(6, lastStarted(1));
        // play starts with the objectives the level adds at once
        GameHost.waitFor("objectives", 8000, () -> MediaResources.gameState == 9 && ScreenCanvas.menuMode == 13);
    }

    @Test
    public void b_introScenePlaysItsTextCameraAndActorThenHandsBackAndIsNotPlayedAgain() throws Exception {
        GameHost.waitFor("list ready", 12000, () -> !ScreenCanvas.listInputLocked);
        tap(GameHost.LEFT_SOFT);
        GameHost.waitFor("first text box", 12000, () -> ScreenCanvas.playState == 1 && ScreenCanvas.currentTextBlock == 0);
        Unit rider = unit(80);
        assertEquals(520, rider.y >> 8);
        assertTrue(ScreenCanvas.cameraSprite.y < -300 << 8);
        GameHost.frames(20);
        assertEquals(0, ScreenCanvas.currentTextBlock);
        GameHost.press(GameHost.FIRE);
        GameHost.waitFor("second text box", 8000, () -> ScreenCanvas.currentTextBlock == 1);
        GameHost.frames(15);
        assertEquals(1, ScreenCanvas.playState);
        GameHost.press(GameHost.RIGHT_SOFT);
        GameHost.waitFor("moving", 8000, () -> (rider.y >> 8) < 500);
        assertTrue(ScreenCanvas.cameraSprite.y > -360 << 8);
        assertEquals(1, ScreenCanvas.playState);
        GameHost.waitFor("back to play", 12000, () -> ScreenCanvas.playState == 0 || MediaResources.gameState != 8);
        assertEquals(200, rider.y >> 8);
        assertEquals(0, ScreenCanvas.cameraSprite.y);
        // the same group asked again (as request 60 does) is not played again
        GameHost.betweenFrames(() -> ScreenCanvas.handleAction(1, 1, 0, -1));
        GameHost.frames(3);
        assertEquals(0, ScreenCanvas.playState);
        assertEquals(-1, ScreenCanvas.pendingScriptGroup);
    }

    /** A key down for exactly one frame. */
    private static void tap(int code) throws Exception {
        GameHost.betweenFrames(() -> { GameHost.canvas.keyPressed(code); GameHost.canvas.keyReleased(code); });
        GameHost.frames(2);
    }

    @Test
    public void c_cursorMovesATileAtATimeSnapsShowsWhatIsUnderItAndTheCameraFollowsInsideTheMap() throws Exception {
        GameHost.frames(30);
        assertEquals(-1, Unit.selectedUnitId);
        int camY = ScreenCanvas.cameraSprite.y;
        tap(GameHost.DOWN);
        assertEquals(272, cx());
        assertEquals(152, cy());
        // the camera follows a little each frame, not at once
        assertTrue(ScreenCanvas.cameraSprite.y < camY && ScreenCanvas.cameraSprite.y > camY - (16 << 8));
        for (int i = 0; i < 3; i++) tap(GameHost.DOWN);
        tap(Canvas.KEY_NUM7);
        assertEquals(240, cx());
        assertEquals(216, cy());
        tap(Canvas.KEY_NUM9);
        assertEquals(272, cx());
        assertEquals(232, cy());
        tap(Canvas.KEY_NUM1);
        tap(Canvas.KEY_NUM3);
        assertEquals(272, cx());
        assertEquals(200, cy());
        assertEquals(-1, Unit.selectedUnitId);
        // a plot near the cursor takes it (selection type 11, cursor frame 1)
        tap(Canvas.KEY_NUM7);
        tap(Canvas.KEY_NUM7);
        assertEquals(11, Unit.getSelectionType());
        assertEquals(208, cx());
        assertEquals(248, cy());
        assertEquals(1, ScreenCanvas.playerSprite.frame);
        // the stone deposit east of the road: the cursor shows its good and amount above it
        for (int i = 0; i < 3; i++) tap(GameHost.RIGHT);
        assertEquals(-2, Unit.getSelectionType());
        assertEquals(400, cx());
        GameHost.frames(10);
        int sx = cx() + (ScreenCanvas.cameraSprite.x >> 8), sy = cy() + (ScreenCanvas.cameraSprite.y >> 8);
        int ground = pixel(sx + 40, sy - 60);
        assertTrue(count(ground, sx - 16, sy - 56, 32, 24) < 32 * 24 - 40);
        // the west edge is rock: the cursor stops at the map's edge and shows "blocked"
        for (int i = 0; i < 8; i++) tap(GameHost.LEFT);
        assertEquals(16, cx());
        GameHost.frames(30);
        assertEquals(0, ScreenCanvas.cameraSprite.x);
        sx = cx() + (ScreenCanvas.cameraSprite.x >> 8);
        sy = cy() + (ScreenCanvas.cameraSprite.y >> 8);
        assertEquals(0xFFFF40, pixel(sx, sy - 21));
        tap(GameHost.RIGHT);
        GameHost.frames(3);
        sx = cx() + (ScreenCanvas.cameraSprite.x >> 8);
        sy = cy() + (ScreenCanvas.cameraSprite.y >> 8);
        assertNotEquals(0xFFFF40, pixel(sx, sy - 21));
        // the far corner: cursor and camera stay inside the 16 x 40 cell map
        for (int i = 0; i < 45; i++) tap(Canvas.KEY_NUM9);
        GameHost.frames(40);
        assertEquals(16 * 32 - 16, cx());
        assertEquals(40 * 16 - 8, cy());
        assertEquals(-(16 * 32 - 240) << 8, ScreenCanvas.cameraSprite.x);
        assertEquals(-(40 * 16 - 273) << 8, ScreenCanvas.cameraSprite.y);
    }

    @Test
    public void d_messagesMoveTheCursorToTheirPlaceAndTheObjectivesListChecksAndScrolls() throws Exception {
        // the last events (the intro's gifts at the base, a wave at the spawner) cycle with '*'
        assertEquals(3, ScreenCanvas.actionCount);
        int first = ScreenCanvas.actionIndex;
        tap(Canvas.KEY_STAR);
        int at = ScreenCanvas.actionIndex;
        assertNotEquals(first, at);
        assertEquals(ScreenCanvas.actionX[at] >> 8, cx());
        assertEquals(ScreenCanvas.actionY[at] >> 8, cy());
        tap(Canvas.KEY_STAR);
        tap(Canvas.KEY_STAR);
        assertEquals(first, ScreenCanvas.actionIndex);
        // key 0 opens the objectives the level added; up/down move over them
        tap(GameHost.NUM0);
        GameHost.waitFor("objectives", 8000, () -> MediaResources.gameState == 9 && ScreenCanvas.menuMode == 13);
        GameHost.waitFor("list ready", 12000, () -> !ScreenCanvas.listInputLocked);
        assertEquals(2, ScreenCanvas.itemTotal);
        assertEquals(1, ScreenCanvas.buttonIndex);
        tap(GameHost.DOWN);
        assertEquals(0, ScreenCanvas.buttonIndex);
        tap(GameHost.UP);
        assertEquals(1, ScreenCanvas.buttonIndex);
        tap(GameHost.LEFT_SOFT);
        waitPlay();
        // a finished objective (as trigger 51 reports a tower) is checked and the list shows it
        GameHost.betweenFrames(() -> ScreenCanvas.markItemChecked(51));
        GameHost.waitFor("objectives again", 8000, () -> MediaResources.gameState == 9 && ScreenCanvas.menuMode == 13);
        int checked = ScreenCanvas.itemStates[0] & 1 | (ScreenCanvas.itemStates[1] & 1) << 1;
        assertTrue(checked == 1 || checked == 2);
        GameHost.waitFor("list ready", 12000, () -> !ScreenCanvas.listInputLocked);
        tap(GameHost.LEFT_SOFT);
        waitPlay();
    }

    @Test
    public void e_hudShowsCountersSoftKeyIconsMessagesAndThePlayClock() throws Exception {
        // four counters, unlocked by the level's triggers: lit frame (0xFEC612) and an icon (0x5A3010)
        for (int k = 0; k < 4; k++) {
            assertEquals(1, ScreenCanvas.hudSlotShown[k]);
            assertEquals(0xFEC612, pixel(21 + 65 * k - 17, 296));
            assertEquals(0x5A3010, pixel(21 + 65 * k, 296));
        }
        // the soft-key icons in the bottom corners of the map
        assertEquals(0x402010, pixel(8, 266));
        assertEquals(0x402010, pixel(230, 266));
        // the clock: text 18 and the time left as m:ss
        int s = (ScreenCanvas.timeLeft + 500) / 1000;
        String clock = new String(ScreenCanvas.credit2);
        assertTrue(clock, clock.startsWith("Time left 1:"));
        assertTrue(clock, Math.abs(Integer.parseInt(clock.substring(12)) - s % 60) <= 1);
        // a new event: fire on the chest west of the base (+5 gold) shows its message at the top
        for (int i = 0; i < 3 && !(cx() == 272 && cy() == 88); i++) tap(Canvas.KEY_STAR);
        assertEquals(88, cy());
        for (int i = 0; i < 5; i++) tap(GameHost.LEFT);
        for (int i = 0; i < 10; i++) tap(GameHost.DOWN);
        assertEquals(80, cx());
        assertEquals(248, cy());
        int gold = ScreenCanvas.stats[3];
        tap(GameHost.FIRE);
        GameHost.frames(3);
        assertEquals(gold + 5, ScreenCanvas.stats[3]);
        assertEquals(4, ScreenCanvas.actionType[0]);
        assertEquals(139 + 3, ScreenCanvas.historyValues[0]);
        GameHost.frames(3);
        int ground = pixel(120, 120);
        assertTrue(count(ground, 0, 0, 100, 20) < 100 * 20 - 30);
    }

    @Test
    public void f_pauseAndResumeRestartAfterALossReloadsTheLevelAndQuitGoesToTheMainMenu() throws Exception {
        tap(GameHost.LEFT_SOFT);
        GameHost.waitFor("pause", 8000, () -> MediaResources.gameState == 9 && ScreenCanvas.menuMode == 9);
        int left = ScreenCanvas.timeLeft;
        GameHost.frames(10);
        assertEquals(left, ScreenCanvas.timeLeft);
        // restart (47) is locked in the pause menu: lock image, and the cursor skips it
        assertTrue(count(0xE0B020, 0, 0, 240, 320) > 50);
        assertEquals(46, ScreenCanvas.currentLayout[ScreenCanvas.menuCursor] & 0x7FF);
        tap(GameHost.DOWN);
        assertEquals(25, ScreenCanvas.currentLayout[ScreenCanvas.menuCursor] & 0x7FF);
        tap(GameHost.LEFT_SOFT);
        waitPlay();
        // the level's enemies reach the base: lost, dialog 43; yes reloads the level
        GameHost.waitFor("loss", 160000, () -> MediaResources.gameState == 6);
        assertEquals(43, ScreenCanvas.dialogId);
        GameHost.frames(3);
        tap(GameHost.RIGHT_SOFT);
        GameHost.waitFor("reload", 8000, () -> MediaResources.gameState == 4);
        assertEquals(0, ScreenCanvas.difficulty);
        GameHost.waitFor("loaded", 80000, () -> ScreenCanvas.loadStep >= 12);
        left = ScreenCanvas.timeLeft;
        tap(GameHost.FIRE);
        // the objectives come again; the intro was seen: play goes on without it
        GameHost.waitFor("objectives", 12000, () -> MediaResources.gameState == 9 && ScreenCanvas.menuMode == 13);
        assertEquals(2, ScreenCanvas.itemTotal);
        GameHost.waitFor("list ready", 12000, () -> !ScreenCanvas.listInputLocked);
        tap(GameHost.LEFT_SOFT);
        waitPlay();
        GameHost.frames(5);
        assertEquals(0, ScreenCanvas.playState);
        assertTrue(ScreenCanvas.timeLeft <= left);
        // quit: pause, item 48, dialog 41, yes -> main menu
        tap(GameHost.LEFT_SOFT);
        GameHost.waitFor("pause", 8000, () -> MediaResources.gameState == 9 && ScreenCanvas.menuMode == 9);
        for (int i = 0; i < 4; i++) tap(GameHost.DOWN);
        assertEquals(48, ScreenCanvas.currentLayout[ScreenCanvas.menuCursor] & 0x7FF);
        tap(GameHost.FIRE);
        GameHost.waitFor("dialog 41", 8000, () -> MediaResources.gameState == 6 && ScreenCanvas.dialogId == 41);
        tap(GameHost.RIGHT_SOFT);
        GameHost.waitFor("main menu", 40000, () -> MediaResources.gameState == 5 && ScreenCanvas.menuMode == 0);
    }

    @Test
    public void g_levelSelectFromDialog40ChoosesUnlockedLevelsOnly() throws Exception {
        // dialog 40 has no opener in the game (the main menu's item 23 stays hidden in the trial)
        java.lang.reflect.Method open = ScreenCanvas.class.getDeclaredMethod("startLevel", int.class, int.class);
        open.setAccessible(true);
        GameHost.betweenFrames(() -> { try { open.invoke(null, 40, 0); } catch (Exception e) { throw new RuntimeException(e); } });
        GameHost.waitFor("dialog 40", 8000, () -> MediaResources.gameState == 6 && ScreenCanvas.dialogId == 40);
        GameHost.frames(2);
        tap(GameHost.RIGHT_SOFT);
        GameHost.waitFor("level select", 8000, () -> MediaResources.gameState == 5 && ScreenCanvas.menuMode == 1);
        GameHost.frames(3);
        // progress was reset: level 1 is open, levels 2..12 are locked rows with the lock image
        assertEquals(0, ScreenCanvas.unlockedLevel);
        assertEquals(1, ScreenCanvas.menuCursor);
        for (int i = 2; i <= 12; i++) assertEquals(0xA000, ScreenCanvas.currentLayout[i] & 0xA000);
        assertTrue(count(0xE0B020, 0, 0, 240, 320) > 50);
        // the cursor skips the locked rows; fire on a locked row does nothing
        tap(GameHost.DOWN);
        assertEquals(1, ScreenCanvas.menuCursor);
        GameHost.betweenFrames(() -> ScreenCanvas.menuCursor = 3);
        tap(GameHost.FIRE);
        GameHost.frames(12);
        assertEquals(5, MediaResources.gameState);
        assertEquals(1, ScreenCanvas.menuMode);
        GameHost.betweenFrames(() -> ScreenCanvas.menuCursor = 1);
        tap(GameHost.FIRE);
        GameHost.waitFor("level load", 8000, () -> MediaResources.gameState == 4);
        assertEquals(0, ScreenCanvas.difficulty);
        GameHost.waitFor("loaded", 80000, () -> ScreenCanvas.loadStep >= 12);
        tap(GameHost.FIRE);
    }

    @Test
    public void z_whenThePlayClockRunsOutPlayEndsInScreen12() throws Exception {
        GameHost.waitFor("objectives", 12000, () -> MediaResources.gameState == 9 && ScreenCanvas.menuMode == 13);
        GameHost.waitFor("list ready", 12000, () -> !ScreenCanvas.listInputLocked);
        tap(GameHost.LEFT_SOFT);
        waitPlay();
        ScreenCanvas.timeLeft = 400;
        GameHost.frames(3);
        assertEquals("Time left 0:00", new String(ScreenCanvas.credit2));
        GameHost.waitFor("screen 12", 12000, () -> MediaResources.gameState == 12 || MediaResources.gameState == -1);
        assertTrue(ScreenCanvas.timeLeft < 0);
    }
}
