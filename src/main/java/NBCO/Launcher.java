/*
 * Brings up the game screen. If no canvas exists, it creates one and shows it. It then clears the
 * suspended flag, starts the game thread if none exists, and sends event 7 to the current event
 * target.
 */
package NBCO;

import javax.microedition.lcdui.Display;

import jukebox.CMIDlet;

public final class Launcher {
	private static long counter = 9013834996004373L;

	public Launcher() {
		--counter;
		// The constructor must run before start, since start needs midlet to get the Display.
		GameCanvas.midlet = CMIDlet.instance;
	}

	/**
	 * Shows the GameCanvas as the current Displayable and starts its thread.
	 **/
	public static void start() {

		if (GameCanvas.instance == null) {
			new GameCanvas();

			Display.getDisplay(GameCanvas.midlet).setCurrent(
					GameCanvas.instance);
		}

		GameCanvas.suspended = false;

		if (GameCanvas.gameThread == null) {
			GameCanvas.gameThread = new Thread(GameCanvas.instance);
			GameCanvas.gameThread.start();
		}

		GameCanvas.dispatchEvent(GameCanvas.eventTarget, 7);
	}
}
