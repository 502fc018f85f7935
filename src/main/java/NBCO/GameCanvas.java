// NBCO's canvas for Launcher and AudioPlayer: hands the display to the game's own screen and reads /SETT/1 chunks.
package NBCO;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import SETT.MainScreen;
import SETT.MediaResources;

public final class GameCanvas extends Canvas implements Runnable {
    static MIDlet midlet;
    static GameCanvas instance;
    static boolean suspended;
    static Thread gameThread;
    /** The game's MainScreen, which event 7 shows. */
    static Object eventTarget;

    public GameCanvas() {
        instance = this;
        setFullScreenMode(true);
        eventTarget = new MainScreen();
    }

    /**
     * Event 7 shows the target: the game's own canvas is made (once) and run, or resumed. It is
     * served after the display events already queued, so this canvas is current before the game's
     * screen takes over from it.
     */
    static void dispatchEvent(Object target, int event) {
        if (event == 7 && target instanceof MainScreen) {
            Display.getDisplay(midlet).callSerially(new Runnable() {
                public void run() {
                    MainScreen.openScreen();
                }
            });
        }
    }

    /** Entry n of /SETT/1, which the game preloads at boot. */
    static byte[] readChunkBytes(int n) {
        MediaResources.preloadArchive("/SETT/1");
        return MediaResources.readPreloaded(n);
    }

    /** The canvas's thread gets AudioPlayer's clips ready while the game's screen runs. */
    public void run() {
        AudioPlayer.loadClips();
    }

    /** Blank until the game's screen takes the display. */
    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
    }
}
