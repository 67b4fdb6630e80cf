import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 11, a location's levels, through the player's keys: map -> location 2 (chapter 1) -> its
 * level map (9) -> level intro (10) -> level (XMain 1). The level is cleared with the level's own
 * cheat (the code '#64*' turns cheats on, NUM9 clears); then the avatar walks to the next node
 * (11), the progress is kept (13) and the map comes back.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LocationTest {


    /** From the main menu (new game) or the map: walks onto location 2 and enters it (9). */
    static void enterLocation() {
        GameHost host = GameDriver.host();
        // OK confirms the main menu pages until the map appears; this does nothing when already on
        // the map.
        for (int i = 0; i < 10 && GameDriver.xState() != 2; i++) {
            GameDriver.press(GameDriver.KEY_OK);
            GameDriver.sleep(400);
        }
        assertTrue(GameDriver.describe(), GameDriver.awaitMap());
        GameDriver.hold(GameDriver.KEY_LEFT, 150);
        // Index 1 is location 2, reached in at most 30 steps up.
        for (int i = 0; i < 30 && host.progress.selected != 1; i++) {
            GameDriver.hold(GameDriver.KEY_UP, 100);
        }
        assertEquals(1, host.progress.selected);
        GameDriver.press(GameDriver.KEY_OK);
        // Each FIRE pages the location's fairy dialog until its level map (9) appears, with at
        // most 10 presses.
        for (int i = 0; i < 10 && GameDriver.screenState() != 9; i++) {
            GameDriver.sleep(400);
            GameDriver.press(GameDriver.KEY_FIRE);
        }
        assertTrue(GameDriver.describe(), GameDriver.awaitScreen(9, 3000));
        GameDriver.sleep(300);
    }

    @BeforeClass
    public static void boot() {
        assertTrue(GameDriver.describe(), GameDriver.toMainMenu());
    }

    /** Start, clear, walk, save, map; the location then opens on its second level. */
    @Test
    public void a_clearFirstLevelAdvancesAndKeepsProgress() {
        GameHost host = GameDriver.host();
        enterLocation();
        assertEquals(1, host.progress.getChapter());
        // Stage 0 is the location's first level.
        assertEquals(0, host.progress.stage);
        GameDriver.press(GameDriver.KEY_OK);
        assertTrue(GameDriver.describe(), GameDriver.awaitScreen(10, 2000));
        GameDriver.press(GameDriver.KEY_OK);
        assertTrue(GameDriver.describe(), GameDriver.awaitXState(1, 3000));
        GameDriver.sleep(2500);
        // The cheat code turns cheats on; '9' then clears the level.
        GameDriver.typeKeys("#64*");
        assertTrue(host.cheatsEnabled);
        GameDriver.press('9');
        assertTrue(GameDriver.describe(), GameDriver.awaitScreen(11, 10000));
        assertEquals(3, GameDriver.xState());
        GameDriver.sleep(800);
        // A positive marker offset after 800 ms shows the walk has begun.
        assertTrue("the avatar walks to the next node", host.screen.markerOffset > 0);
        GameDriver.press(GameDriver.KEY_OK);
        assertTrue(GameDriver.describe(), GameDriver.awaitScreen(13, 2000));
        assertEquals(1, host.progress.stage);
        assertEquals(1, host.progress.levelByMode[1]);
        // The OK is sent only once no action is pending.
        assertTrue(GameDriver.await(new GameDriver.Condition() {
            public boolean holds() {
                return !GameDriver.host().actionPending;
            }
        }, 3000));
        GameDriver.press(GameDriver.KEY_OK);
        assertTrue(GameDriver.describe(), GameDriver.awaitXState(2, 8000));

        // Zeroed by hand, so stage 1 after entering can only come from the kept progress.
        host.progress.stage = 0;
        enterLocation();
        assertEquals("the location opens on its next level", 1, host.progress.stage);
        assertEquals(0, host.progress.step);
    }

    /** Back on the level intro asks first; its yes returns to the map. */
    @Test
    public void b_levelIntroBackAsksThenLeaves() {
        // Runs after a_, which left the game on the location's level map (9).
        GameHost host = GameDriver.host();
        GameDriver.press(GameDriver.KEY_OK);
        assertTrue(GameDriver.describe(), GameDriver.awaitScreen(10, 2000));
        GameDriver.press(GameDriver.KEY_BACK);
        // BACK only asks: the screen stays on the intro with the leave question up.
        assertEquals(10, GameDriver.screenState());
        assertTrue((Boolean) GameDriver.field(host.screen, "leaveQuestion"));
        GameDriver.press(GameDriver.KEY_OK);
        assertTrue(GameDriver.describe(), GameDriver.awaitXState(2, 8000));
        // Leaving ends the location, so progress is no longer active.
        assertFalse(host.progress.isActive());
    }
}
