// The MIDlet's game wrapper: starts the game's MainScreen and holds the status values the game reads.
package jukebox;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import SETT.MainScreen;
import SETT.MediaResources;

public class GameState {
    /** destroyApp: 15 moves to 16, 16 resets and starts again, anything else exits. Nothing else sets it. */
    public static int state;
    public static boolean active;
    /** The text stage of /SETT/10 (read through the game's effect channel): only stage 0 exists. */
    public static byte currentTrack = 0;

    private static MainScreen mainScreen;

    /** Every startApp: makes MainScreen once, then shows the game (first time) or resumes it. */
    public void start() {
        if (mainScreen == null) {
            mainScreen = new MainScreen();
        }
        MainScreen.openScreen();
    }

    /**
     * pauseApp: the host takes the screen, so the game's canvas is hidden and halts until the next
     * startApp. The game's own call (first tick of the play clock) runs on the canvas's thread,
     * which the canvas ignores, so it never halts the game.
     */
    public static void pause() {
        Displayable current = Display.getDisplay(CMIDlet.instance).getCurrent();
        if (current instanceof MediaResources) {
            ((MediaResources) current).hideNotify();
        }
    }

    /** The jukebox plays no music of its own here; the game stops its SoundManager music itself. */
    public static void stop() {
    }

    /** Trial status (read through the game's music channel into appStatus), shown after text 19 on
     *  the main menu; New Game needs it above 0. A new install allows a try; nothing uses it up. */
    public static int getTrack() {
        return 1;
    }

    /** Nothing is kept across runs. */
    public static void shutdown() {
    }

    /** Nothing is kept across runs. */
    public static void save() {
    }

    public void reset() {
        state = 0;
    }
}
