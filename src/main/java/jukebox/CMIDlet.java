/*
 * Bridges the MIDlet lifecycle to a single GameState created in the constructor, forwarding start
 * and pause to it.
 */
package jukebox;

import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet {

    public static CMIDlet instance;
    public static GameState game;

    public CMIDlet () {
        instance = this;

        game = new GameState();
    }

    public void startApp () {
        game.start();
    }

    public void pauseApp () {
        game.pause();
    }
    
    public void destroyApp(boolean unconditional) {
        // Only a destroy request outside states 15 and 16 ends the MIDlet; in state 15 a first
        // request just moves to 16, so a second one reaches the reset below.
        switch(GameState.state) {
            case 15:
                GameState.state = 16;
                break;
            case 16:
                // Reset the game instead of shutting down
                GameState.active = false;
                GameState.shutdown();
                GameState.save();
                game.reset();
                startApp();
                break;
            default:
                notifyDestroyed();
                break;
        }
    }

}
