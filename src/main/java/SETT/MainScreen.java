/*
 * Shows one ScreenCanvas, creating and starting it on first use and resuming it on later calls.
 * The constructor must run first, because openScreen needs midlet to get the Display.
 */
package SETT;

import javax.microedition.lcdui.Display;

import jukebox.CMIDlet;

public final class MainScreen {
  static CMIDlet midlet;
  static ScreenCanvas screen = null;

  public MainScreen() {
    midlet = CMIDlet.instance;
  }

  public static void openScreen() {
    // create the GUI only once
    if (screen == null) {
      screen = new ScreenCanvas(midlet, Display.getDisplay(midlet));
      screen.start();
    } else {
      screen.resume();
    }
  }
}
