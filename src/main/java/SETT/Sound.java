// Sound configuration read by SoundManager (and the soft-key icon order read by ScreenCanvas).
package SETT;

final class Sound {
    /** Master switch; when false every SoundManager call returns at once. */
    static boolean enabled = true;
    /** Players are made when a sound starts, not one per sound at load time. */
    static boolean preload = false;
    static boolean realizeOnLoad = false;
    static boolean prefetchOnLoad = false;
    /** A stopped player stays prepared, so the same sound can start again without a new one. */
    static boolean releaseOnStop = false;
    /** A player that is started again plays from the beginning. */
    static boolean resetMediaTime = true;
    /** "Finished" is judged by the Player's state, not by elapsed time. */
    static boolean trackStartTimes = false;
    /** runFrame drains the queues every frame through SoundManager.resume(). */
    static boolean useWorkerThread = false;
    /** Worker ticks per second; used only with useWorkerThread. */
    static int tickRate = 20;
    /** The soft-key icons stay on their own sides. */
    static boolean reversed = false;
}
