/*
 * Drives the running MIDlet through GameHost key presses and frame waits and checks the game's
 * static state in ScreenCanvas, MediaResources and SoundManager, reading private members by
 * reflection where needed. The tests share one session in which each leaves the cursor, sound
 * flags and trial status as the next expects: a turns sound off, c toggles it back off, g restores
 * appStatus, and z ends the MIDlet. Sound requests are checked by walking SoundManager's
 * per-channel ring of 7 requests of 5 ints each, where code 3 is a start with its sound number and
 * code 4 a stop. Host messages, among them those from opening a URL, are collected in one buffer
 * that the link tests search.
 */
package SETT;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import NBCO.AudioPlayer;
import NBCO.Launcher;
import jukebox.CMIDlet;

/**
 * Jobs of the front end and the start chain, played through the running MIDlet. One boot: the
 * tests run in name order, each from the main menu back to it; z ends the MIDlet, and the zz tests
 * then set SoundManager up anew on their own.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {
    /** Messages the host shows (platformRequest ends in one). */
    static final StringBuffer messages = new StringBuffer();

    @BeforeClass
    public static void boot() throws Exception {
        // The listener is added before boot so that messages shown during start-up are captured
        // too.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                messages.append(text).append('\n');
            }
        });
        GameHost.start();
    }

    /**
     * Reads a static field, private or not, of the given class.
     */
    private static Object field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Id of the menu item under the cursor. */
    private static int item() {
        // The low 11 bits of a layout word are the item id and the higher bits are flags tested
        // below; for example (0x4000 | 21) & 2047 is 21.
        return ScreenCanvas.currentLayout[ScreenCanvas.menuCursor] & 2047;
    }

    /** The label the menu draws for an item id. */
    private static String label(int id) throws Exception {
        Method m = ScreenCanvas.class.getDeclaredMethod("getActionBytes", int.class);
        m.setAccessible(true);
        return new String((byte[]) m.invoke(null, id));
    }

    /** Moves the cursor down to the item, presses fire and lets the 8-frame flash run out. */
    private static void choose(int id) throws Exception {
        // Only DOWN is pressed, relying on the menu wrapping; ten presses are enough for the menus
        // used here.
        for (int i = 0; i < 10 && item() != id; i++) GameHost.press(GameHost.DOWN);
        assertEquals(id, item());
        GameHost.press(GameHost.FIRE);
        // activationDelay counts down the flash after fire; the item acts once it reaches 0.
        GameHost.waitFor("item " + id, 8000, () -> ScreenCanvas.activationDelay == 0);
        GameHost.frames(2);
    }

    private static boolean menu(int state, int mode) {
        return MediaResources.gameState == state && ScreenCanvas.menuMode == mode;
    }

    private static int head(int channel) throws Exception {
        // The index into the channel's ring of the next request SoundManager will handle.
        return ((int[]) field(SoundManager.class, "queueHeads"))[channel];
    }

    /** The requests SoundManager handled on a channel since its queue head was at from: "start N;" or "stop;". */
    private static String handled(int channel, int from) throws Exception {
        int[] q = (int[]) field(SoundManager.class, "queue");
        StringBuilder b = new StringBuilder();
        // Walks the ring modulo 7 from the old head to the current one, so a head that wrapped
        // past 6 is still followed.
        for (int i = from; i != head(channel); i = (i + 1) % 7) {
            // Each channel owns 7 × 5 = 35 ints; the first int of an entry is the request code and
            // the second is the sound number of a start.
            int at = channel * 35 + i * 5;
            if (q[at] == 3) b.append("start ").append(q[at + 1]).append(';');
            if (q[at] == 4) b.append("stop;");
        }
        return b.toString();
    }

    /** Per-frame move of the credits with the key held (0 = none), from frames where no entry wrapped. */
    private static int creditsRate(int key) throws Exception {
        if (key != 0) GameHost.canvas.keyPressed(key);
        // Two frames let the held key take effect before any sampling.
        GameHost.frames(2);
        int[] s = new int[2];
        int rate = 0;
        for (int i = 0; i < 20 && rate == 0; i++) {
            // One sample between frames, then one frame later; if topScrollEntry changed, an entry
            // wrapped and the difference is not a rate, so it is tried again, up to 20 times.
            GameHost.betweenFrames(() -> { s[0] = ScreenCanvas.scrollTopY; s[1] = ScreenCanvas.topScrollEntry; });
            GameHost.betweenFrames(() -> { });
            if (ScreenCanvas.topScrollEntry == s[1]) rate = ScreenCanvas.scrollTopY - s[0];
        }
        if (key != 0) GameHost.canvas.keyReleased(key);
        return rate;
    }

    @Test
    public void a_loadingAsksForSoundThenEndsOnTitleAndAnyKeyOpensMainMenu() throws Exception {
        // State 6 with dialog 38 is the sound question; both sound flags are on until it is
        // answered.
        GameHost.waitFor("startup question", 120000, () -> MediaResources.gameState == 6 && ScreenCanvas.dialogId == 38);
        assertTrue(ScreenCanvas.effectsEnabled && ScreenCanvas.musicOn);
        // The left soft key answers no and turns both off, which the options test then sees as
        // "off".
        GameHost.press(GameHost.LEFT_SOFT);
        assertFalse(ScreenCanvas.effectsEnabled || ScreenCanvas.musicOn);
        GameHost.waitFor("title", 120000, () -> menu(5, 3));
        // A stackTop of -1 means no screen is stacked under the title.
        assertEquals(-1, ScreenCanvas.stackTop);
        GameHost.press(GameHost.NUM0);
        GameHost.waitFor("main menu", 8000, () -> menu(5, 0));
    }

    @Test
    public void b_mainMenuMovesOverShownItemsAndFireOrSoftKeyActivates() throws Exception {
        // The menu opens on item 21, the New Game item used by later tests.
        assertEquals(21, item());
        assertNotEquals(0, ScreenCanvas.currentLayout[2] & 0x4000);
        assertEquals(1, ScreenCanvas.appStatus);
        assertEquals("Plays left: 1", new String(ScreenCanvas.credit));
        GameHost.press(GameHost.DOWN);
        assertEquals(25, item());
        // From 25, one UP goes back to 21 and a second wraps round to 28, the last item; DOWN from
        // 28 wraps to 21.
        GameHost.press(GameHost.UP);
        GameHost.press(GameHost.UP);
        assertEquals(28, item());
        GameHost.press(GameHost.DOWN);
        assertEquals(21, item());
        // The left soft key does nothing on the main menu: after 10 frames it is still there.
        GameHost.press(GameHost.LEFT_SOFT);
        GameHost.frames(10);
        assertTrue(menu(5, 0));
        GameHost.press(GameHost.DOWN);
        // The right soft key acts on the item under the cursor as fire does.
        GameHost.press(GameHost.RIGHT_SOFT);
        GameHost.waitFor("options", 8000, () -> menu(5, 7));
        GameHost.press(GameHost.LEFT_SOFT);
        GameHost.waitFor("main menu", 8000, () -> menu(5, 0));
        choose(25);
        assertTrue(menu(5, 7));
        GameHost.press(GameHost.LEFT_SOFT);
        GameHost.waitFor("main menu", 8000, () -> menu(5, 0));
    }

    @Test
    public void c_optionsToggleEffectsAndMusicWithTheirLabelsAndSounds() throws Exception {
        choose(25);
        assertEquals(32, item());
        assertEquals("Sound effects: off", label(32));
        assertEquals("Music: off", label(34));
        // Ring heads before each toggle, so handled() shows only the requests each toggle made.
        int h0 = head(0), h1 = head(1);
        GameHost.press(GameHost.FIRE);
        GameHost.waitFor("effects on", 8000, () -> ScreenCanvas.effectsEnabled);
        // Two frames let SoundManager handle the queued request before it is read.
        GameHost.frames(2);
        assertEquals("Sound effects: on", label(32));
        // Effects on plays sound 10 on channel 0, as its confirmation sound.
        assertEquals("start 10;", handled(0, h0));
        choose(34);
        assertTrue(ScreenCanvas.musicOn);
        assertEquals("Music: on", label(34));
        // Music on starts sound 0 on channel 1.
        assertEquals("start 0;", handled(1, h1));
        h1 = head(1);
        GameHost.press(GameHost.FIRE);
        GameHost.waitFor("music off", 8000, () -> !ScreenCanvas.musicOn);
        GameHost.frames(2);
        assertEquals("Music: off", label(34));
        assertEquals("stop;", handled(1, h1));
        GameHost.press(GameHost.UP);
        h0 = head(0);
        GameHost.press(GameHost.FIRE);
        GameHost.waitFor("effects off", 8000, () -> !ScreenCanvas.effectsEnabled);
        // DOWN from 32 lands on 34, so rows 3 and 4 below it are skipped.
        GameHost.press(GameHost.DOWN);
        assertEquals(34, item());
        assertEquals("stop;", handled(0, h0));
        // vibration stays off: its row is locked (see the trial test)
        assertEquals("Vibration: off", label(36));
        GameHost.press(GameHost.LEFT_SOFT);
        GameHost.waitFor("main menu", 8000, () -> menu(5, 0));
    }

    @Test
    public void d_helpTopicsOpenPagesThatScrollPageOnAndGoBack() throws Exception {
        // A pixel at the left edge taken before Help, to show that the topics draw over it.
        int menuEdge = pixel(1, 150);
        choose(26);
        assertTrue(menu(5, 17));
        assertNotEquals("the topics are drawn", menuEdge, pixel(1, 150));
        // Opens topic 255, whose first page is page 1.
        choose(255);
        GameHost.waitFor("page", 8000, () -> menu(5, 18));
        assertEquals(1, ScreenCanvas.menuPage);
        // page 1 is taller than the view: down moves it up 6 px, up brings it back
        GameHost.canvas.keyPressed(GameHost.DOWN);
        GameHost.frames(5);
        GameHost.canvas.keyReleased(GameHost.DOWN);
        assertEquals(46, ScreenCanvas.firstItemTop);
        GameHost.canvas.keyPressed(GameHost.UP);
        GameHost.frames(5);
        GameHost.canvas.keyReleased(GameHost.UP);
        assertEquals(52, ScreenCanvas.firstItemTop);
        GameHost.press(GameHost.RIGHT_SOFT);
        assertEquals(2, ScreenCanvas.menuPage);
        GameHost.press(GameHost.LEFT_SOFT);
        GameHost.waitFor("topics", 8000, () -> menu(5, 17));
        // Back from page 2, the cursor is on topic 256, one past the 255 that was opened.
        assertEquals(256, item());
        GameHost.press(GameHost.LEFT_SOFT);
        GameHost.waitFor("main menu", 8000, () -> menu(5, 0));
    }

    @Test
    public void e_aboutCreditsScrollByThemselvesAndKeysReverseOrSpeedThem() throws Exception {
        choose(27);
        assertTrue(menu(5, 2));
        // With no key the credits move up 1 px a frame, UP makes them go down 2 and DOWN makes
        // them go up 3.
        assertEquals(-1, creditsRate(0));
        assertEquals(2, creditsRate(GameHost.UP));
        assertEquals(-3, creditsRate(GameHost.DOWN));
        GameHost.press(GameHost.LEFT_SOFT);
        GameHost.waitFor("main menu", 8000, () -> menu(5, 0));
    }

    @Test
    public void f_fullVersionOpensTheJadUrlThroughTheHostStopsMusicAndTheMenuGoesOn() throws Exception {
        // The link must come from the JAD property the host opens.
        String url = CMIDlet.instance.getAppProperty("MIDLET-FULLVERSION-URL");
        assertNotNull(url);
        int h1 = head(1);
        choose(20);
        GameHost.waitFor("url opened", 8000, () -> messages.indexOf(url) >= 0);
        // appUrl is cleared once the request has gone to the host, and music is stopped before it.
        assertNull(ScreenCanvas.appUrl);
        assertEquals("stop;", handled(1, h1));
        GameHost.frames(5);
        assertTrue(menu(5, 0));
        // The menu goes on with the cursor still on the link item.
        assertEquals(20, item());
    }

    @Test
    public void g_trialNewGameAtZeroGoesToScreen12AndLockedItemsCannotBeChosen() throws Exception {
        for (int i = 0; i < 10 && item() != 21; i++) GameHost.press(GameHost.DOWN);
        // Set between frames so that the frame loop does not see the change half-way; 0 plays left
        // is the trial's end.
        GameHost.betweenFrames(() -> ScreenCanvas.appStatus = 0);
        GameHost.press(GameHost.FIRE);
        boolean[] refused = new boolean[1];
        for (int i = 0; i < 30 && !refused[0]; i++) {
            GameHost.betweenFrames(() -> {
                // State 4 is the level load; with no plays left the game must never reach it.
                assertNotEquals(4, MediaResources.gameState);
                if (MediaResources.gameState == 12) {
                    // caught before screen 12 ends the MIDlet: back to the menu for the tests that follow
                    refused[0] = true;
                    // State 5 with appStatus 1 puts things back as the main menu had them, before
                    // screen 12 can end the MIDlet.
                    MediaResources.gameState = 5;
                    ScreenCanvas.appStatus = 1;
                }
            });
        }
        assertTrue("New Game went to screen 12", refused[0]);
        GameHost.waitFor("main menu", 8000, () -> menu(5, 0));
        // options: vibration (36) and extras (24) are locked rows, drawn with the lock image and skipped
        ScreenCanvas.lockImage = null;
        choose(25);
        // The three flag bits that a locked row carries in its layout word.
        int locked = 0x8000 | 0x2000 | 0x10000;
        assertEquals(locked, ScreenCanvas.currentLayout[3] & locked);
        assertEquals(locked, ScreenCanvas.currentLayout[4] & locked);
        GameHost.frames(2);
        assertNotNull(ScreenCanvas.lockImage);
        GameHost.press(GameHost.DOWN);
        // From 34, DOWN skips both locked rows and wraps to 32; UP from 32 wraps back past them to
        // 34.
        GameHost.press(GameHost.DOWN);
        assertEquals(32, item());
        GameHost.press(GameHost.UP);
        assertEquals(34, item());
        GameHost.press(GameHost.LEFT_SOFT);
        GameHost.waitFor("main menu", 8000, () -> menu(5, 0));
    }

    @Test
    public void h_hostPauseLeavesTheGamePausedAndResumeBringsItBackWhereItWas() throws Exception {
        GameHost.press(GameHost.DOWN);
        int cursor = ScreenCanvas.menuCursor;
        // Pauses as the host would, through the MIDlet's access object.
        MIDletBridge.getMIDletAccess(CMIDlet.instance).pauseApp();
        // Halted means tickCount did not move across 300 ms.
        GameHost.waitFor("halted", 8000, () -> { int t = MediaResources.tickCount; Thread.sleep(300); return t == MediaResources.tickCount; });
        // A key pressed while paused must not move the cursor, as the check after resume shows.
        GameHost.canvas.keyPressed(GameHost.DOWN);
        GameHost.canvas.keyReleased(GameHost.DOWN);
        MIDletBridge.getMIDletAccess(CMIDlet.instance).startApp();
        GameHost.frames(5);
        assertTrue(menu(5, 0));
        assertEquals(cursor, ScreenCanvas.menuCursor);
        // Resume must give the game canvas back to the display.
        assertSame(GameHost.canvas, Display.getDisplay(CMIDlet.instance).getCurrent());
    }

    @Test
    public void i_launcherShowsTheGameCanvasAndAudioPlayerHoldsTheClipsOfSett1() throws Exception {
        // Launcher.start() must start the NBCO canvas thread and then hand the display back to the
        // game.
        new Launcher();
        Launcher.start();
        assertNotNull(field(NBCO.GameCanvas.class, "gameThread"));
        GameHost.waitFor("game shown again", 8000, () -> Display.getDisplay(CMIDlet.instance).getCurrent() == GameHost.canvas);
        GameHost.frames(5);
        assertTrue(menu(5, 0));
        byte[][] clips = (byte[][]) field(AudioPlayer.class, "clips");
        // AudioPlayer keeps 16 clips, the same bytes as preloaded entries 138..153, each a WAV
        // starting with 'R'.
        assertEquals(16, clips.length);
        for (int k = 0; k < 16; k++) {
            assertArrayEquals(MediaResources.readPreloaded(138 + k), clips[k]);
            assertEquals('R', clips[k][0]);
        }
        // no audio device here: the WAV player cannot be made, and play() gives up quietly
        AudioPlayer.play(140);
        assertNull(AudioPlayer.player);
    }

    /** From New Game through the level load and the intro to the pause menu. */
    private static void toPauseMenu() throws Exception {
        // The whole walk has a 30 s deadline.
        long end = System.currentTimeMillis() + 30000;
        while (!menu(9, 9)) {
            assertTrue("pause menu", System.currentTimeMillis() < end);
            int state = MediaResources.gameState;
            // Fire goes on from a finished load (state 4, step 12 or more) and from state 8 when
            // playState is 1; the left soft key opens the pause menu from play (state 8, playState
            // 0) and from state 9 when it is on another menu.
            if (state == 4 && ScreenCanvas.loadStep >= 12 || state == 8 && ScreenCanvas.playState == 1) {
                GameHost.press(GameHost.FIRE);
            } else if (state == 9 || state == 8 && ScreenCanvas.playState == 0) {
                GameHost.press(GameHost.LEFT_SOFT);
            } else {
                GameHost.frames(1);
            }
        }
    }

    @Test
    public void j_pauseMenuOpensOptionsAndTheFullVersionLinkAndTheGameGoesOn() throws Exception {
        String url = CMIDlet.instance.getAppProperty("MIDLET-FULLVERSION-URL");
        // New Game is allowed again because the trial test put appStatus back to 1.
        choose(21);
        toPauseMenu();
        choose(25);
        assertTrue(menu(9, 7));
        assertNotEquals(0, ScreenCanvas.currentLayout[4] & 0x4000);
        // Music may be on or off here, so the toggle is checked against whatever it was.
        boolean music = ScreenCanvas.musicOn;
        choose(34);
        assertEquals(!music, ScreenCanvas.musicOn);
        assertEquals(music ? "Music: off" : "Music: on", label(34));
        GameHost.press(GameHost.LEFT_SOFT);
        GameHost.waitFor("pause menu", 8000, () -> menu(9, 9));
        int h1 = head(1);
        // Only messages after this point count, since the main-menu link test already logged the
        // same URL.
        int seen = messages.length();
        choose(20);
        GameHost.waitFor("url opened", 8000, () -> messages.indexOf(url, seen) >= 0);
        assertNull(ScreenCanvas.appUrl);
        assertEquals("stop;", handled(1, h1));
        assertTrue(menu(9, 9));
        // Item 48 asks to quit with dialog 41; the right soft key confirms it and goes back to the
        // main menu, which may take up to 40 s.
        choose(48);
        GameHost.waitFor("quit?", 8000, () -> MediaResources.gameState == 6 && ScreenCanvas.dialogId == 41);
        GameHost.press(GameHost.RIGHT_SOFT);
        GameHost.waitFor("main menu", 40000, () -> menu(5, 0));
    }

    @Test
    public void z_exitAsksAndNoReturnsWhileYesStopsTheSoundsAndEndsTheMidlet() throws Exception {
        // Exit asks with dialog 39; the left soft key says no.
        choose(28);
        GameHost.frames(2);
        assertEquals(6, MediaResources.gameState);
        assertEquals(39, ScreenCanvas.dialogId);
        GameHost.press(GameHost.LEFT_SOFT);
        GameHost.waitFor("main menu", 8000, () -> menu(5, 0));
        choose(28);
        int h0 = head(0), h1 = head(1);
        // The right soft key says yes, which sets gameState to -1 and then destroys the MIDlet.
        GameHost.canvas.keyPressed(GameHost.RIGHT_SOFT);
        GameHost.waitFor("ended", 8000, () -> MediaResources.gameState == -1);
        // MIDlet's private destroyed flag tells whether the host finished it.
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        GameHost.waitFor("MIDlet destroyed", 8000, () -> destroyed.getBoolean(CMIDlet.instance));
        assertTrue(handled(0, h0).endsWith("stop;"));
        assertTrue(handled(1, h1).endsWith("stop;"));
    }

    /** A stand-in for the device's player of a sound: logs "name.start;", "name.stop;", "name.close;". */
    private static Player player(String name, StringBuffer log) {
        // getState gets STARTED through the int return type, timing calls get 0, and every other
        // method gets null.
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class}, (p, m, a) -> {
            if (m.getName().matches("start|stop|close")) log.append(name).append('.').append(m.getName()).append(';');
            return m.getReturnType() == long.class ? (Object) 0L : m.getReturnType() == int.class ? (Object) Player.STARTED : null;
        });
    }

    @Test
    public void zz_aSoundLoopingForeverKeepsItsSlotResumesAfterPauseAndClosesWhenUnloaded() throws Exception {
        // Starts SoundManager anew with preloading and start-time tracking on, then puts logging
        // proxies in its two preloaded player slots.
        SoundManager.release();
        Sound.preload = true;
        Sound.trackStartTimes = true;
        SoundManager.init(2);
        StringBuffer log = new StringBuffer();
        Player[] players = (Player[]) field(SoundManager.class, "preloadedPlayers");
        players[0] = player("a", log);
        players[1] = player("b", log);
        SoundManager.setDuration(0, 100);
        SoundManager.setDuration(1, 100);
        // a loops forever (loop count 0); b ranks lower (threshold 2) and must not cut it off
        SoundManager.play(0, 0, 0, 100, 1);
        // resume() follows each request here and handles what was queued, so the log shows the
        // result of each step.
        SoundManager.resume();
        Thread.sleep(300);
        SoundManager.play(0, 1, 1, 100, 2);
        SoundManager.resume();
        // Only a starts: b, asked for later with the lower rank, does not cut into it.
        assertEquals("a.start;", log.toString());
        Method enqueue = SoundManager.class.getDeclaredMethod("enqueue", int.class, int.class, int.class, int.class, int.class, int.class);
        enqueue.setAccessible(true);
        for (int action : new int[] {5, 6, 5}) { // pause, resume, pause
            // enqueue is private; -1 fills the arguments that pause (5) and resume (6) do not use.
            enqueue.invoke(null, 0, action, -1, -1, -1, -1);
            SoundManager.resume();
        }
        assertEquals("a.start;a.stop;a.start;a.stop;", log.toString());
        // unloading closes each sound's player; slot 0 lets go of a first
        SoundManager.unloadSound(0);
        SoundManager.unloadSound(1);
        assertEquals("a.start;a.stop;a.start;a.stop;a.stop;a.close;b.close;", log.toString());
        // The flags are static, so they are reset for the tests that run after.
        SoundManager.release();
        Sound.preload = Sound.trackStartTimes = false;
    }

    @Test
    public void zz_withAWorkerThreadEveryRequestIsHandledOnceWhileTheGameMakesMore() throws Exception {
        Sound.useWorkerThread = true;
        SoundManager.init(2);
        int from = head(0), requests = 0;
        // Stops slot 0 as fast as it can for one second while the worker thread drains the queue.
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; requests++) SoundManager.stopSlot(0);
        // each request, handled or pushed out of a full queue, moves the head on once
        GameHost.waitFor("drained", 2000, () -> ((int[]) field(SoundManager.class, "queueSizes"))[0] <= 0);
        assertEquals(0, ((int[]) field(SoundManager.class, "queueSizes"))[0]);
        // Each request moves the head on by one, so after n requests it has advanced n mod 7 from
        // where it was.
        assertEquals((from + requests) % 7, head(0));
        SoundManager.release();
        Sound.useWorkerThread = false;
    }

    /** RGB of a pixel of the game's screen image. */
    private static int pixel(int x, int y) throws Exception {
        // Reads the private screen image that the game draws into.
        int[] rgb = new int[1];
        ((Image) field(MediaResources.class, "screen")).getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is dropped so that the value can be compared as a plain RGB.
        return rgb[0] & 0xFFFFFF;
    }
}
