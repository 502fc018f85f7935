// Platform settings read by ScreenCanvas: this platform opens the full-version link.
package SETT;

final class Settings {
    /** runFrame serves a pending full-version link through resumeGame instead of dropping it. */
    static boolean soundEnabled = true;
    /** flushPendingSave stops the music and clears the link once it has been opened. */
    static boolean urlSupported = true;
}
