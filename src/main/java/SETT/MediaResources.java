// Engine base of ScreenCanvas: the 240x320 canvas, its frame thread, key input, integer maths, byte helpers and resource archives.
package SETT;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import NBCO.AudioPlayer;

/**
 * All drawing happens on the game thread in runFrame, into one persistent 240x320 image whose
 * Graphics starts as canvasGraphics; paint only shows that image. Archives (/SETT/n) are
 * "u16 count, count x u32 length, then the entries", little-endian like every helper here.
 */
public abstract class MediaResources extends Canvas implements Runnable {

    /** The current drawing target; ScreenCanvas points it elsewhere and back. */
    static Graphics canvasGraphics;
    /** True for exactly one runFrame after the canvas comes back (resume or showNotify). */
    static boolean resetRequested;
    static int tickCount;
    /** Milliseconds since the previous frame; jumps below 0 or above 500 count as 0. */
    static int frameTime;
    /** The application screen: 0 loading, -1 exit. */
    static int gameState;
    /** Type of the entry getData returned last: index into contentType, -1 if unknown. */
    static int currentType;

    private static MIDlet midlet;
    private static Display display;
    private static Image screen;
    private static Thread thread;

    /** Set by hideNotify; the frame loop then calls pauseGame once and waits. */
    private static volatile boolean halted;
    private static boolean pauseServed;
    private static boolean resumePending;

    private static final Object keyLock = new Object();
    /** Key id bit sets: held now, pressed since the last frame started, pressed in this frame. */
    private static int heldKeys;
    private static int pendingKeys;
    private static int pressedKeys;
    private static int pendingKey = -1;
    private static int pressedKey = -1;

    private static final Random rng = new Random();

    /** round(256 * sin(d)) for d = 0..90 degrees. */
    private static final short[] SIN_TABLE = {
        0, 4, 9, 13, 18, 22, 27, 31, 36, 40, 44, 49, 53, 58, 62, 66, 71, 75, 79, 83, 88, 92, 96,
        100, 104, 108, 112, 116, 120, 124, 128, 132, 136, 139, 143, 147, 150, 154, 158, 161, 165,
        168, 171, 175, 178, 181, 184, 187, 190, 193, 196, 199, 202, 204, 207, 210, 212, 215, 217,
        219, 222, 224, 226, 228, 230, 232, 234, 236, 237, 239, 241, 242, 243, 245, 246, 247, 248,
        249, 250, 251, 252, 253, 254, 254, 255, 255, 255, 256, 256, 256, 256
    };

    private static byte[] archive;
    private static String archivePath;
    private static Object[] tables;
    private static byte[] soundData;
    private static String soundRoot;
    private static byte[] preloaded;
    private static String preloadedPath;

    private static final byte[] TYPE_BYTES = {'M', 'R', '#', 'I'};
    private static final String[] CONTENT_TYPES = {"audio/midi", "audio/x-wav", "audio/amr", "audio/mp3"};

    MediaResources(Object midlet, Object display) {
        MediaResources.midlet = (MIDlet) midlet;
        MediaResources.display = (Display) display;
        setFullScreenMode(true);
        screen = Image.createImage(240, 320);
        canvasGraphics = screen.getGraphics();
    }

    /** One frame of the game, called from the frame thread. */
    abstract void runFrame() throws Exception;

    void start() {
        display.setCurrent(this);
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Back after a pause. Setting an already current canvas again makes MicroEmulator send its
     * hideNotify after the showNotify, so the display is changed only when another one is current.
     */
    void resume() {
        if (display.getCurrent() != this) {
            display.setCurrent(this);
        }
        showNotify();
    }

    protected void paint(Graphics g) {
        g.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (true) {
            long now = System.currentTimeMillis();
            if (halted) {
                if (!pauseServed) {
                    pauseServed = true;
                    try {
                        pauseGame();
                    } catch (Throwable t) {
                    }
                }
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                }
                last = now;
                continue;
            }
            pauseServed = false;
            int dt = (int) (now - last);
            last = now;
            frameTime = dt < 0 || dt > 500 ? 0 : dt;
            tickCount++;
            synchronized (keyLock) {
                pressedKeys = pendingKeys;
                pendingKeys = 0;
                pressedKey = pendingKey;
                pendingKey = -1;
                resetRequested = resumePending;
                resumePending = false;
            }
            try {
                runFrame();
            } catch (Throwable t) {
            }
            resetRequested = false;
            pressedKeys = 0;
            pressedKey = -1;
            repaint();
            serviceRepaints();
            // runFrame has asked the MIDlet to end (destroyApp) once the exit state has no link pending.
            if (gameState == -1 && ScreenCanvas.appUrl == null) {
                return;
            }
            // The game counts 14 ticks a second: the next frame starts 1000/14 ms after this one did.
            long wait = now + 1000 / 14 - System.currentTimeMillis();
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * The host took the screen away. The game thread cannot halt itself in mid-frame, so its own
     * hide and show (ScreenCanvas's repaint request) only asks for the redraw showNotify raises.
     */
    public void hideNotify() {
        if (Thread.currentThread() != thread) {
            halted = true;
        }
    }

    public void showNotify() {
        halted = false;
        synchronized (keyLock) {
            resumePending = true;
        }
    }

    /** Nothing of the engine's own is pending; ScreenCanvas settles the full-version link first. */
    protected void flushPendingSave() {
    }

    /**
     * Called by runFrame while a full-version link is pending: opens the URL that the JAD
     * attribute named by ScreenCanvas.appUrl holds, then settles the link.
     */
    protected void resumeGame() {
        try {
            midlet.platformRequest(midlet.getAppProperty(ScreenCanvas.appUrl));
        } catch (Exception e) {
        }
        flushPendingSave();
    }

    /** Runs on the frame thread when the canvas is hidden: every sound is told to stop. */
    protected void pauseGame() {
        SoundManager.stopAll();
    }

    // ---- keys: 1 up, 2 down, 3 left, 4 right, 5 fire, 6..15 digits 0..9, 16 '*', 17 '#', 18 right soft, 19 left soft

    private int keyBits(int code) {
        if (code == -6) {
            return 1 << 19;
        }
        if (code == -7) {
            return 1 << 18;
        }
        int bits = 0;
        if (code >= KEY_NUM0 && code <= KEY_NUM9) {
            bits = 1 << (code - KEY_NUM0 + 6);
        } else if (code == KEY_STAR) {
            bits = 1 << 16;
        } else if (code == KEY_POUND) {
            bits = 1 << 17;
        }
        switch (getGameAction(code)) {
            case UP:
                bits |= 1 << 1;
                break;
            case DOWN:
                bits |= 1 << 2;
                break;
            case LEFT:
                bits |= 1 << 3;
                break;
            case RIGHT:
                bits |= 1 << 4;
                break;
            case FIRE:
                bits |= 1 << 5;
                break;
        }
        return bits;
    }

    protected void keyPressed(int code) {
        int bits = keyBits(code);
        // pollKey reports the lowest id of the key, or 0 for a key that has none.
        int id = 0;
        while (id < 32 && (bits & 1 << id) == 0) {
            id++;
        }
        synchronized (keyLock) {
            heldKeys |= bits;
            pendingKeys |= bits;
            if (pendingKey < 0) {
                pendingKey = id < 32 ? id : 0;
            }
        }
    }

    protected void keyReleased(int code) {
        int bits = keyBits(code);
        synchronized (keyLock) {
            heldKeys &= ~bits;
        }
    }

    /** True while the key is held, and in the frame it went down. */
    static boolean isKeyDown(int id) {
        return id > 0 && id < 32 && ((heldKeys | pressedKeys) & 1 << id) != 0;
    }

    /** True in the frame in which the key went down. */
    static boolean isKeyPressed(int id) {
        return id > 0 && id < 32 && (pressedKeys & 1 << id) != 0;
    }

    /** The id of a key pressed in this frame, or -1. */
    static int pollKey() {
        return pressedKey;
    }

    /** Drops this frame's presses and the held keys, so a press is not handled twice. */
    static void clearInput() {
        synchronized (keyLock) {
            heldKeys = 0;
            pressedKeys = 0;
            pressedKey = -1;
            // a press that came during this frame (not yet latched) is dropped too
            pendingKeys = 0;
            pendingKey = -1;
        }
    }

    // ---- drawing, time, device

    static void drawLine(int x1, int y1, int x2, int y2) {
        canvasGraphics.drawLine(x1, y1, x2, y2);
    }

    static long currentTime() {
        return System.currentTimeMillis();
    }

    static void vibrate(int ms) {
        display.vibrate(ms);
    }

    /** Called when the last sound has been loaded; loading goes on, so nothing ends here. */
    static void lastSoundLoaded() {
    }

    // ---- integer maths

    /** Floor of the square root; 0 for n <= 0. */
    static int isqrt(long n) {
        if (n <= 0) {
            return 0;
        }
        long root = 0;
        long bit = 1L << 62;
        while (bit > n) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return (int) root;
    }

    /** Any angle in degrees into 0..359. */
    static int wrapAngle(int deg) {
        deg %= 360;
        return deg < 0 ? deg + 360 : deg;
    }

    /** Sine of an angle in degrees, 8.8 fixed point (256 = 1.0). */
    static int sin(int deg) {
        deg = wrapAngle(deg);
        if (deg <= 90) {
            return SIN_TABLE[deg];
        }
        if (deg <= 180) {
            return SIN_TABLE[180 - deg];
        }
        if (deg <= 270) {
            return -SIN_TABLE[deg - 180];
        }
        return -SIN_TABLE[360 - deg];
    }

    /** Sine with 256 steps per turn, 8.8 fixed point. */
    static int sine(int step) {
        return sin(((step & 255) * 360 + 128) >> 8);
    }

    /** Cosine with 256 steps per turn, 8.8 fixed point. */
    static int cosine(int step) {
        return sine(step + 64);
    }

    /** Rounds an 8.8 value to the nearest whole number, still in 8.8. */
    static int roundFixed(int x) {
        return (x + 128) & ~0xFF;
    }

    /** A random int from lo to hi, both included. */
    static int random(int lo, int hi) {
        return lo + rng.nextInt(hi - lo + 1);
    }

    // ---- little-endian byte helpers

    static byte readByte(byte[] b, int off) {
        return b[off];
    }

    static short readShort(byte[] b, int off) {
        return (short) ((b[off] & 0xFF) | (b[off + 1] << 8));
    }

    static int readInt(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | b[off + 3] << 24;
    }

    static int putShort(byte[] b, int off, short v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        return off + 2;
    }

    static int putInt(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16);
        b[off + 3] = (byte) (v >> 24);
        return off + 4;
    }

    // ---- archives

    /** The whole resource file, or null if the jar has none. */
    private static byte[] readFile(String path) {
        InputStream in = MediaResources.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /** A fresh copy of entry i of an archive file, or null if i is out of range. */
    private static byte[] entry(byte[] file, int i) {
        if (file == null) {
            return null;
        }
        int count = readShort(file, 0) & 0xFFFF;
        if (i < 0 || i >= count) {
            return null;
        }
        int off = 2 + 4 * count;
        for (int k = 0; k < i; k++) {
            off += readInt(file, 2 + 4 * k);
        }
        byte[] b = new byte[readInt(file, 2 + 4 * i)];
        System.arraycopy(file, off, b, 0, b.length);
        return b;
    }

    /** Makes path the current archive; it stays current until closeArchive or the next open. */
    static void openArchive(String path) {
        archive = readFile(path);
        archivePath = path;
    }

    static byte[] readEntry(int i) {
        return entry(archive, i);
    }

    static void closeArchive() {
        archive = null;
        archivePath = null;
    }

    /**
     * Builds the tables that entry list names (u8 entry indices), each of the kind entry kinds
     * gives in the same order (1 short[], 2 short[][]). The current archive stays open.
     */
    static void loadTables(String path, int list, int kinds) {
        byte[] file = path.equals(archivePath) ? archive : readFile(path);
        byte[] ids = entry(file, list);
        byte[] dims = entry(file, kinds);
        tables = new Object[readShort(file, 0) & 0xFFFF];
        for (int j = 0; j < ids.length; j++) {
            int k = ids[j] & 0xFF;
            byte[] d = entry(file, k);
            int n = readShort(d, 0) & 0xFFFF;
            if (dims[j] == 1) {
                short[] t = new short[n];
                for (int i = 0; i < n; i++) {
                    t[i] = readShort(d, 2 + 2 * i);
                }
                tables[k] = t;
            } else {
                short[][] t = new short[n][];
                int off = 2;
                for (int r = 0; r < n; r++) {
                    short[] row = new short[readShort(d, off) & 0xFFFF];
                    off += 2;
                    for (int i = 0; i < row.length; i++) {
                        row[i] = readShort(d, off);
                        off += 2;
                    }
                    t[r] = row;
                }
                tables[k] = t;
            }
        }
    }

    /** Table k as built by loadTables: short[] or short[][]. */
    static Object readTable(int k) {
        return tables[k];
    }

    /**
     * Keeps a whole archive in memory. /SETT/1, preloaded at boot, holds NBCO's clips, so
     * AudioPlayer takes them from here, beside SoundManager and under the same switch.
     */
    public static synchronized void preloadArchive(String path) {
        if (path.equals(preloadedPath)) {
            return;
        }
        preloaded = readFile(path);
        preloadedPath = path;
        AudioPlayer.enabled = Sound.enabled;
        AudioPlayer.loadClips();
    }

    /** A fresh copy of entry i of the preloaded archive, or null. */
    public static byte[] readPreloaded(int i) {
        return entry(preloaded, i);
    }

    /** Makes root the sound archive; reading it again is skipped while the root is unchanged. */
    static void load(String root) {
        if (!root.equals(soundRoot)) {
            soundData = readFile(root);
            soundRoot = root;
        }
    }

    /** Entry index of the sound archive; currentType tells its format by the first byte. */
    static byte[] getData(int index) {
        byte[] d = entry(soundData, index);
        currentType = -1;
        if (d != null && d.length > 0) {
            for (int t = 0; t < TYPE_BYTES.length; t++) {
                if (d[0] == TYPE_BYTES[t]) {
                    currentType = t;
                }
            }
        }
        return d;
    }

    static String contentType(int type) {
        return CONTENT_TYPES[type];
    }

    static void freeResources() {
        closeArchive();
        tables = null;
        soundData = null;
        soundRoot = null;
        preloaded = null;
        preloadedPath = null;
        System.gc();
    }
}
