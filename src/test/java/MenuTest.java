import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 9: each main menu row opens its page and each page returns to the menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void boot() {
        assertTrue(GameDriver.describe(), GameDriver.toMainMenu());
    }

    /** Moves the main menu cursor to row and confirms it; returns once the page is open. */
    private static void open(int row, int page) {
        // The row walk only starts from the main menu (screen 5).
        assertTrue(GameDriver.describe(), GameDriver.awaitScreen(5, 3000));
        GameDriver.sleep(1200);
        GameHost host = GameDriver.host();
        // Up while past the row, down while short of it, with 10 presses each at most; the assert
        // catches a cursor that never gets there.
        for (int i = 0; i < 10 && host.screen.menu.getSelected() > row; i++) {
            GameDriver.press(GameDriver.KEY_UP);
        }
        for (int i = 0; i < 10 && host.screen.menu.getSelected() < row; i++) {
            GameDriver.press(GameDriver.KEY_DOWN);
        }
        assertEquals(row, host.screen.menu.getSelected());
        GameDriver.press(GameDriver.KEY_OK);
        // The page is the screen state that the row opens.
        assertTrue(GameDriver.describe(), GameDriver.awaitScreen(page, 2000));
        GameDriver.sleep(1200);
    }

    private static void back() {
        GameDriver.press(GameDriver.KEY_BACK);
        assertTrue(GameDriver.describe(), GameDriver.awaitScreen(5, 2000));
    }

    @Test
    public void optionsToggleSoundAndSwitchLanguage() {
        GameHost host = GameDriver.host();
        // Row 1 opens options (8), whose row 0 toggles sound.
        open(1, 8);
        boolean sound = host.screenLayout.soundEnabled;
        GameDriver.press(GameDriver.KEY_OK);
        assertEquals(!sound, host.screenLayout.soundEnabled);
        // A second toggle leaves sound as it was found.
        GameDriver.press(GameDriver.KEY_OK);
        assertEquals(sound, host.screenLayout.soundEnabled);
        // starting the music may hold the game loop a moment on a machine without audio
        GameDriver.sleep(1500);

        // The play label in the current language, kept to show that the switch reaches the main
        // menu.
        String playLabel = host.screen.menu.items[0];
        // Row 1 of options switches the language.
        GameDriver.press(GameDriver.KEY_DOWN);
        GameDriver.press(GameDriver.KEY_OK);
        assertTrue(GameDriver.await(new GameDriver.Condition() {
            public boolean holds() {
                return TextMetrics.languageIndex == 1;
            }
        }, 3000));
        assertEquals("Idioma: Español", host.screen.menu.items[1]);
        // the texts the menu reads from the host strings follow the switch (the map's soft key)
        assertEquals("Menú", GameDriver.field(host.screen, "hint"));
        back();
        // Back on the main menu, the play row's label has changed too.
        assertFalse(playLabel.equals(host.screen.menu.items[0]));
        // and back to English
        open(1, 8);
        // A second switch goes from index 1 back to 0, English.
        GameDriver.press(GameDriver.KEY_DOWN);
        GameDriver.press(GameDriver.KEY_OK);
        GameDriver.sleep(500);
        assertEquals(0, TextMetrics.languageIndex);
        assertEquals("Language: English", host.screen.menu.items[1]);
        assertEquals("Menu", GameDriver.field(host.screen, "hint"));
        back();
    }

    @Test
    public void helpScrollsAndAboutShowsItsPage() {
        GameHost host = GameDriver.host();
        // Row 2 opens help (6); row 3 opens about (7).
        open(2, 6);
        assertEquals(0, ((Integer) GameDriver.field(host.screen, "helpPage")).intValue());
        // DOWN turns to the next help page, and UP turns back.
        GameDriver.press(GameDriver.KEY_DOWN);
        assertEquals(1, ((Integer) GameDriver.field(host.screen, "helpPage")).intValue());
        GameDriver.press(GameDriver.KEY_UP);
        assertEquals(0, ((Integer) GameDriver.field(host.screen, "helpPage")).intValue());
        back();
        open(3, 7);
        back();
    }

    @Test
    public void extrasShowLockedAndOpenUnlockedEntries() {
        GameHost host = GameDriver.host();
        open(4, 18);
        // nothing is unlocked on a fresh start: OK stays on the list
        GameDriver.press(GameDriver.KEY_OK);
        GameDriver.sleep(300);
        assertEquals(18, GameDriver.screenState());
        back();
        // Unlocking the first entry by hand lets OK open it.
        host.progress.unlocked[0] = true;
        open(4, 18);
        GameDriver.press(GameDriver.KEY_OK);
        // The entry may open as screen 19, 20 or 201.
        assertTrue(GameDriver.describe(), GameDriver.awaitScreen(2000, 19, 20, 201));
        GameDriver.press(GameDriver.KEY_BACK);
        assertTrue(GameDriver.describe(), GameDriver.awaitScreen(18, 2000));
        GameDriver.sleep(1200);
        back();
    }

    /**
     * Named with z so NAME_ASCENDING runs it last, because it ends the game loop the other tests
     * use.
     */
    @Test
    public void zExitConfirmedEndsTheMidlet() {
        // Row 7 is exit; its prompt stays on the main menu screen (5).
        open(7, 5);
        // the exit prompt, then the link page (the demo offers the full game), then quit
        GameDriver.press(GameDriver.KEY_OK);
        assertTrue((Boolean) GameDriver.field(GameDriver.host().screen, "exitQuestion"));
        GameDriver.press(GameDriver.KEY_OK);
        GameDriver.press(GameDriver.KEY_BACK);
        // XMain.destroy ends the game loop, whose end hands over to the ad stand-in's showAtEnd
        assertTrue(GameDriver.await(new GameDriver.Condition() {
            public boolean holds() {
                return !((Boolean) GameDriver.field(GameDriver.host(), "isRunning")).booleanValue();
            }
        }, 3000));
    }
}
