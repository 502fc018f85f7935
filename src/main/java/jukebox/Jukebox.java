// Jukebox switch: the game takes Jukebox.enabled as the default of its music and sound options.
package jukebox;

public final class Jukebox {
    public static boolean enabled = true;
}
