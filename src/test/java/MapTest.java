import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 10, the world map, through the player's keys: main menu play -> new game (asked twice) ->
 * round load (888) -> map (XMain 2). The player walks, enters location 2 through its fairy's
 * dialog, comes back, and opens, pages and quits the pause menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {

    static Board board() {
        return GameDriver.host().board;
    }

    static int intField(String name) {
        // The named field must be an int, since it is read boxed as an Integer.
        return ((Integer) GameDriver.field(board(), name)).intValue();
    }


    @BeforeClass
    public static void boot() {
        assertTrue(GameDriver.describe(), GameDriver.toMainMenu());
    }

    /** Play row -> 21; the first confirm on "new game" only asks, the second resets and loads. */
    @Test
    public void a_newGameAsksTwiceThenLoadsTheMap() {
        GameHost host = GameDriver.host();
        // A nonzero stage shows whether a confirm has reset progress.
        host.progress.stage = 2;
        GameDriver.press(GameDriver.KEY_OK);
        assertTrue(GameDriver.describe(), GameDriver.awaitScreen(21, 2000));
        GameDriver.sleep(1200);
        // The new-game question has two rows.
        assertEquals(2, host.screen.menu.count);
        GameDriver.press(GameDriver.KEY_OK);
        GameDriver.sleep(300);
        assertEquals(21, GameDriver.screenState());
        assertEquals("not reset on the first confirm", 2, host.progress.stage);
        // The second confirm resets the stage to 0 and loads the map.
        GameDriver.press(GameDriver.KEY_OK);
        assertTrue(GameDriver.describe(), GameDriver.awaitMap());
        assertEquals(0, host.progress.stage);
        assertTrue(host.screen.dialogText[54].length > 0);
        // the first visit reveals location 2, whose fairy joins
        assertTrue(host.progress.enabled[1] && host.progress.unlocked[3]);
    }

    /** The player walks; the map scrolls once the player reaches its middle going down. */
    @Test
    public void b_walkAndScroll() {
        int x = intField("playerX");
        GameDriver.hold(GameDriver.KEY_LEFT, 400);
        assertTrue(intField("playerX") < x);
        GameDriver.hold(GameDriver.KEY_RIGHT, 400);
        GameDriver.hold(GameDriver.KEY_DOWN, 500);
        // Below the middle the map scrolls instead: offsetY goes negative and the player stays at
        // half the screen height.
        assertTrue("the map scrolls", intField("offsetY") < 0);
        assertEquals(GameDriver.HEIGHT / 2, intField("playerY"));
        // Holding up longer than down scrolls back to the top, offsetY 0.
        GameDriver.hold(GameDriver.KEY_UP, 800);
        assertEquals(0, intField("offsetY"));
    }

    /** Standing on location 2 selects it; OK brings its fairy and dialog; paging it enters. */
    @Test
    public void c_enterLocationThroughItsDialogAndComeBack() {
        GameHost host = GameDriver.host();
        // A short step left, then up until index 1 (location 2) is selected, in at most 30 steps.
        GameDriver.hold(GameDriver.KEY_LEFT, 150);
        for (int i = 0; i < 30 && host.progress.selected != 1; i++) {
            GameDriver.hold(GameDriver.KEY_UP, 100);
        }
        assertEquals(1, host.progress.selected);
        openDialog();
        // back closes the dialog and opens no pause menu with the same press
        GameDriver.press(GameDriver.KEY_BACK);
        // Board state 0 means the dialog is closed; input stays unlocked, so no pause menu opened.
        assertEquals(0, board().state);
        assertFalse(host.inputLocked);
        GameDriver.sleep(500);
        openDialog();
        // Each FIRE pages the dialog until the game leaves the map, with at most 10 presses.
        for (int i = 0; i < 10 && GameDriver.xState() == 2; i++) {
            GameDriver.press(GameDriver.KEY_FIRE);
            GameDriver.sleep(300);
        }
        assertTrue(GameDriver.describe(), GameDriver.awaitScreen(9, 3000));
        // XMain 3 with screen 9 is the location's level map, here in chapter 1.
        assertEquals(3, GameDriver.xState());
        assertEquals(1, host.progress.getChapter());
        GameDriver.press(GameDriver.KEY_BACK);
        assertTrue(GameDriver.describe(), GameDriver.awaitMap());
    }

    static void openDialog() {
        GameDriver.press(GameDriver.KEY_OK);
        assertTrue(GameDriver.await(new GameDriver.Condition() {
            public boolean holds() {
                // Board state 1 follows the OK on a selected location.
                return board().state == 1;
            }
        }, 3000));
        // Board sets its state before its entry work starts the dialog
        assertTrue("the location's dialog runs", GameDriver.await(new GameDriver.Condition() {
            public boolean holds() {
                return GameDriver.host().progress.isActive();
            }
        }, 1000));
    }

    /** CANCEL opens the pause menu (4 rows on the map); back closes it; quit goes to the menu. */
    @Test
    public void d_pauseMenuResumeAndQuit() {
        GameHost host = GameDriver.host();
        GameDriver.press(GameDriver.KEY_BACK);
        assertTrue(host.inputLocked);
        // The map's pause menu has 4 rows, one fewer than the level's 5.
        assertEquals(4, host.screen.menu.count);
        GameDriver.press(GameDriver.KEY_BACK);
        assertFalse(host.inputLocked);
        GameDriver.press(GameDriver.KEY_BACK);
        // UP from where the menu opens lands on the quit row; its OK only asks (exitMode).
        GameDriver.press(GameDriver.KEY_UP);
        GameDriver.press(GameDriver.KEY_OK);
        assertTrue(host.screen.exitMode);
        // The second OK quits to the main menu: screen 5 under XMain 3.
        GameDriver.press(GameDriver.KEY_OK);
        assertTrue(GameDriver.describe(), GameDriver.awaitScreen(5, 3000));
        assertEquals(3, GameDriver.xState());
        assertFalse(host.inputLocked);
    }

    /** On a 480 x 560 screen the map fits across and is centred down (offsetY 40): a new game's
     *  reveal of location 2 keeps it where it stands. */
    @Test
    public void e_revealOnAMapThatFitsTheViewKeepsItInPlace() {
        // Always restored in finally, so later tests see the driver's own size.
        setView(480, 560);
        try {
            GameDriver.sleep(1200);
            GameDriver.press(GameDriver.KEY_OK);
            assertTrue(GameDriver.describe(), GameDriver.awaitScreen(21, 2000));
            GameDriver.sleep(1200);
            // Two OKs: the first only asks and the second starts the new game, as a_ shows.
            GameDriver.pressKeys(GameDriver.KEY_OK, GameDriver.KEY_OK);
            assertTrue("the reveal's pan ends", GameDriver.await(new GameDriver.Condition() {
                public boolean holds() {
                    // Stage 101 or 102 marks the end of the reveal's pan.
                    return GameDriver.xState() == 2 && (intField("stage") == 101 || intField("stage") == 102);
                }
            }, 8000));
            // Centred, this leaves 40 pixels free above and below the map in the 560-pixel view.
            assertEquals(40, intField("offsetY"));
            // Zero pans mean the reveal has not moved the map.
            assertEquals(0, intField("panX"));
            assertEquals(0, intField("panY"));
        } finally {
            setView(GameDriver.WIDTH, GameDriver.HEIGHT);
        }
    }

    static void setView(int width, int height) {
        ScreenLayout view = GameDriver.host().screenLayout;
        view.width = width;
        view.height = height;
        // Integer halves: 480 x 560 gives a centre of (240, 280).
        view.centerX = width / 2;
        view.centerY = height / 2;
    }
}
