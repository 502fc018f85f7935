package SETT;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs of the front end, played through the running MIDlet. */
public class FrontEndTest {
    @BeforeClass
    public static void boot() throws Exception {
        GameHost.start();
    }

    @Test
    public void loadingEndsOnTitleAndAnyKeyOpensMainMenu() throws Exception {
        GameHost.waitFor("title", 30000, () -> MediaResources.gameState == 5 && ScreenCanvas.bonusLevel == 3);
        GameHost.press(GameHost.NUM0);
        GameHost.waitFor("main menu", 2000, () -> ScreenCanvas.bonusLevel == 0);
    }
}
