/*
 * Plays sound clips that are loaded into memory once and chosen by clip number. loadClips must run
 * before startClip. startClip closes the current player, detects the new clip's format from its
 * first byte, then builds and starts one shared static player. The listener callback closes that
 * player when it ends, fails or stops. Nothing plays unless enabled is set.
 */
package NBCO;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class AudioPlayer implements PlayerListener {
	public static AudioPlayer instance = new AudioPlayer();

	public static boolean enabled;
	public static Player player = null;
	private static byte[][] clips;
	/**
	 * Entry i pairs with mimeTypes[i]: a clip whose first byte equals magicBytes[i] is played with
	 * that MIME type.
	 */
	public static byte[] magicBytes = { 0x4D, 0x52, 0x23, 0x49 };
	public static String[] mimeTypes = { "audio/midi", "audio/x-wav",
			"audio/amr", "audio/mp3" };
	static int currentClip;
	public static int firstClip = 138;
	public static int lastClip = 154;

	public AudioPlayer() {
	}

	public static void loadClips() {
		try {
			// Clip numbers run from firstClip up to but not including lastClip, so 138..153 give
			// 16 clips at indexes 0..15. A failed read ends the loop and leaves later entries
			// null.
			int clipCount = lastClip - firstClip;
			clips = new byte[clipCount][];

			for (int j = 0; j < clipCount; j++)
				clips[j] = GameCanvas.readChunkBytes(j + firstClip);

		} catch (Exception _ex) {
		}
		System.gc();
	}

	public static void play(int clipNumber) {
		startClip(clipNumber);
	}

	private static void createPlayer(int clipNumber) {
		try {
			int clipIndex = clipNumber - firstClip;
			ByteArrayInputStream _bais = new ByteArrayInputStream(clips[clipIndex]);
			int soundType = -1;

			for (int _i = 0; _i < magicBytes.length; ++_i) {
				// reset goes back to the start of the array, so each test reads the first byte
				// again.
				_bais.reset();
				if (_bais.read() == magicBytes[_i]) {
					soundType = _i;
					break;
				}
			}

			if (soundType != -1) {
				_bais.reset();
				player = Manager.createPlayer(_bais, mimeTypes[soundType]);
			}

			_bais.close();
		} catch (Exception _ex) {
		}
	}

	public static void startClip(int clipNumber) {
		if (!enabled)
			return;
		if (clipNumber < firstClip || clipNumber >= lastClip)
			return;

		try {
			// A null clip entry makes the stream constructor throw inside createPlayer, which
			// catches it, so player stays null after this close.
			closePlayer(currentClip);
			createPlayer(clipNumber);
			// now play the sound
			if (player != null) {
				// Set first, so a player that fails to start is still closed by the next close.
				currentClip = clipNumber;
				player.realize();
				player.prefetch();
				player.addPlayerListener(instance);
				player.start();
			}
		} catch (Exception _ex) {
		}
	}

	public static void stop() {
		if (!enabled)
			return;

		try {
			closePlayer(currentClip);
		} catch (Exception _ex) {
		}
	}

	public static void closePlayer(int clipNumber) {
		int clipIndex = clipNumber - firstClip;

		// When currentClip is -1, the index is negative and only currentClip is reset.
		if (clipIndex >= 0 && player != null) {
			try {
				// Close the player if any
				if (player != null) {
					player.stop();
					player.removePlayerListener(instance);
					player.close();
				}

				player = null;
				currentClip = -1;
			} catch (Exception _ex) {
			}
		} else
			currentClip = -1;
	}

	public final void playerUpdate(Player _player, String event, Object eventData) {
		try {
			// An event of a player that a newer clip has replaced leaves the new one alone.
			if (_player != player)
				return;
			if (event.equals(PlayerListener.END_OF_MEDIA)
					|| event.equals(PlayerListener.ERROR)) {
				closePlayer(currentClip);
			} else if (event.equals(PlayerListener.STOPPED)) {
				closePlayer(currentClip);
			}
		} catch (Exception ex) {
		}
	}
}
