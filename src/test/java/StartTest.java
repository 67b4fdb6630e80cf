import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 8: the start runs through its screens to the main menu, whose cursor skips disabled rows. */
public class StartTest {

    @BeforeClass
    public static void boot() {
        GameDriver.start();
    }

    @Test
    public void startReachesMainMenuAndCursorSkipsDisabledRows() {
        GameHost host = GameDriver.host();
        // The driver's screen is 240 x 320, the size TrialTest paints into.
        assertEquals(240, host.getWidth());
        assertEquals(320, host.getHeight());
        // the first run has no save and two languages: the language choice comes first
        assertTrue(GameDriver.describe(), GameDriver.awaitScreen(28, 10000));
        GameDriver.press(GameDriver.KEY_OK);
        assertTrue(GameDriver.describe(), GameDriver.awaitScreen(3, 2000));
        // the sound prompt's yes turns the sound option on
        GameDriver.press(GameDriver.KEY_OK);
        assertTrue(host.screenLayout.soundEnabled);
        // the logo (1) and the splashes (2, 16) leave on their own; the title (4) waits for fire
        assertTrue(GameDriver.describe(), GameDriver.awaitScreen(4, 10000));
        GameDriver.sleep(500);
        assertEquals(4, GameDriver.screenState());
        GameDriver.press(GameDriver.KEY_FIRE);
        // the trial shows its time left before the menu
        assertTrue(GameDriver.describe(), GameDriver.awaitScreen(23, 2000));
        GameDriver.press(GameDriver.KEY_OK);
        assertTrue(GameDriver.describe(), GameDriver.awaitScreen(5, 2000));
        // keys count once the corner buttons have slid in (65 px at 80 px/s)
        GameDriver.sleep(1200);

        ItemList menu = host.screen.menu;
        assertEquals(0, menu.getSelected());
        // row 6 (the web link) is disabled without a link: down from row 5 goes to row 7
        for (int i = 0; i < 5; i++) {
            GameDriver.press(GameDriver.KEY_DOWN);
        }
        assertEquals(5, menu.getSelected());
        // No link is set in this run, which is what disables row 6.
        assertTrue(!menu.itemEnabled[6]);
        GameDriver.press(GameDriver.KEY_DOWN);
        assertEquals(7, menu.getSelected());
        GameDriver.press(GameDriver.KEY_UP);
        assertEquals(5, menu.getSelected());
    }
}
