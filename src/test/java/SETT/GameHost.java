package SETT;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/** Starts jukebox.CMIDlet in MicroEmulator (headless) once per test JVM and drives its keys. */
final class GameHost {
    static ScreenCanvas canvas;

    /** Boots the MIDlet and waits until its canvas runs frames. */
    static synchronized ScreenCanvas start() throws Exception {
        if (canvas == null) {
            new Thread() {
                public void run() {
                    Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320",
                            "--propertiesjad", "target/game.jad", "jukebox.CMIDlet"});
                }
            }.start();
            long end = System.currentTimeMillis() + 20000;
            while (MainScreen.screen == null || MediaResources.tickCount < 2) {
                if (System.currentTimeMillis() > end) throw new AssertionError("the game did not start");
                Thread.sleep(20);
            }
            canvas = MainScreen.screen;
        }
        return canvas;
    }

    /** Answers the startup question (dialog 38) with yes, keeping the sound on, then leaves the title for the main menu. */
    static void toMainMenu() throws Exception {
        waitFor("startup question", 120000, () -> MediaResources.gameState == 6 && ScreenCanvas.dialogId == 38);
        press(RIGHT_SOFT);
        waitFor("title", 120000, () -> MediaResources.gameState == 5 && ScreenCanvas.menuMode == 3);
        press(NUM0);
        waitFor("main menu", 8000, () -> MediaResources.gameState == 5 && ScreenCanvas.menuMode == 0);
    }

    interface Check {
        boolean holds() throws Exception;
    }

    /** Waits up to ms milliseconds for the check to hold, and fails with the message if it doesn't. */
    static void waitFor(String what, int ms, Check check) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what);
            Thread.sleep(10);
        }
    }

    /** Lets n frames of the game run. */
    static void frames(int n) throws Exception {
        int until = MediaResources.tickCount + n;
        while (MediaResources.tickCount < until) Thread.sleep(5);
    }

    /** Runs r on the test thread while the game thread sleeps at the start of a frame (runFrame waits 20 ms first). */
    static void betweenFrames(Runnable r) throws Exception {
        int t = MediaResources.tickCount;
        while (MediaResources.tickCount == t) Thread.sleep(1);
        r.run();
    }

    /** Presses and releases a phone key within one frame, then lets two frames run. */
    static void tap(int code) throws Exception {
        canvas.keyPressed(code);
        canvas.keyReleased(code);
        frames(2);
    }

    /** From the level's loading screen through the objectives list and the intro's pages to play. */
    static void enterLevel() throws Exception {
        waitFor("loaded", 80000, () -> MediaResources.gameState == 4 && ScreenCanvas.loadStep >= 12);
        frames(3);
        tap(FIRE);
        int[] calm = {0};
        waitFor("play", 80000, () -> {
            if (MediaResources.gameState == 8 && ScreenCanvas.playState == 1) tap(FIRE);
            if (MediaResources.gameState == 9 && ScreenCanvas.menuMode == 13) tap(LEFT_SOFT);
            calm[0] = MediaResources.gameState == 8 && ScreenCanvas.playState == 0 ? calm[0] + 1 : 0;
            return calm[0] > 10;
        });
    }

    /** Presses and releases a phone key (a MIDP key code), holding it over two frames. */
    static void press(int code) throws Exception {
        canvas.keyPressed(code);
        frames(2);
        canvas.keyReleased(code);
        frames(2);
    }

    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int NUM0 = Canvas.KEY_NUM0;
}
