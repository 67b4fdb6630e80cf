import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issues 12, 22 and 34: the tutorial levels of location 3 (chapter 2) show their steps, a hint
 * that was read is not shown again, and the level's cheat keys act only once the cheat code is
 * typed (board 7 x 5; the cursor starts on column 3, row 2); the enemy of chapter 1's last part.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelRulesTest {

    static LevelScene scene() {
        return GameDriver.host().scene;
    }

    static int kind(int col, int row) {
        // Cells are stored column by column, five rows per column, and index 2 holds the block
        // kind. Cell (3, 2) is entry 17.
        return ((int[][]) GameDriver.field(scene(), "cells"))[col * 5 + row][2];
    }

    static boolean page() {
        return GameDriver.host().screen.tutorialActive;
    }

    static void awaitPage() {
        assertTrue("tutorial page", GameDriver.await(new GameDriver.Condition() {
            public boolean holds() {
                return page();
            }
        }, 5000));
    }

    /** Reads the tutorial page to its end and closes it; returns the step it showed. */
    static int readPage() {
        awaitPage();
        int step = GameDriver.host().screen.tutorialStep;
        // Up to 6 fire presses page through the hint. The assertion below fails if it is still
        // open.
        for (int i = 0; i < 6 && page(); i++) {
            GameDriver.press(GameDriver.KEY_FIRE);
            GameDriver.sleep(200);
        }
        assertTrue(!page());
        return step;
    }

    @BeforeClass
    public static void boot() {
        assertTrue(GameDriver.describe(), GameDriver.toMainMenu());
    }

    /** Tutorial 0: its first page, a hit that grows the block to size 4 and the second page, a
     *  hit that bursts it, the last page, then the clear. */
    @Test
    public void a_tutorialStepsToTheClear() {
        GameHost host = GameDriver.host();
        // Fire is pressed through the opening screens until the map (XMain 2) shows.
        for (int i = 0; i < 20 && GameDriver.xState() != 2; i++) {
            GameDriver.press(GameDriver.KEY_FIRE);
            GameDriver.sleep(400);
        }
        assertTrue(GameDriver.describe(), GameDriver.awaitMap());
        enterLevel();
        assertEquals(0, host.screen.tutorialId);
        assertEquals(0, readPage());
        // The block under the cursor starts at size 3 and one hit grows it to 4.
        assertEquals(3, kind(3, 2));
        GameDriver.press(GameDriver.KEY_FIRE);
        assertEquals(4, kind(3, 2));
        assertEquals(1, readPage());
        GameDriver.press(GameDriver.KEY_FIRE);
        assertEquals(2, readPage());
        assertTrue("clear scene", GameDriver.await(new GameDriver.Condition() {
            public boolean holds() {
                return scene().sceneId == 38;
            }
        }, 3000));
        assertTrue(!host.progress.tutorialMovePending);
        // the next tutorial's intro; left there, the location opens on part 1 again, whose read
        // hint is not due again: two hits burst its block and clear it
        assertTrue(GameDriver.describe(), GameDriver.awaitScreen(10, 15000));
        GameDriver.sleep(500);
        // Back then OK leaves the intro for the map.
        GameDriver.pressKeys(GameDriver.KEY_BACK, GameDriver.KEY_OK);
        assertTrue(GameDriver.describe(), GameDriver.awaitXState(2, 8000));
        GameDriver.sleep(1500);
        enterLevel();
        assertEquals(0, host.progress.step);
        // No tutorial runs here (-1) because its hint was already read.
        assertEquals(-1, host.screen.tutorialId);
        GameDriver.sleep(500);
        assertTrue(!page());
        // The first hit grows the block, the second bursts it and clears the level.
        GameDriver.pressKeys(GameDriver.KEY_FIRE, GameDriver.KEY_FIRE);
        assertTrue(GameDriver.describe(), GameDriver.awaitScreen(10, 15000));
    }

    /** Onto location 3, right of the map's start and up: fire goes through its dialog, level map
     *  and intro. */
    static void enterLevel() {
        GameHost host = GameDriver.host();
        if (host.progress.selected != 2) {
            // Walking right is done only when location index 2 is not already selected.
            GameDriver.hold(GameDriver.KEY_RIGHT, 1800);
        }
        // Short up steps, at most 30, until location index 2 is selected.
        for (int i = 0; i < 30 && host.progress.selected != 2; i++) {
            GameDriver.hold(GameDriver.KEY_UP, 100);
        }
        assertEquals(2, host.progress.selected);
        GameDriver.fireUntilLevel();
        assertEquals(1, GameDriver.xState());
        assertEquals(2, host.progress.getChapter());
    }

    /** NUM1 (99 moves) and NUM0 (every block to size 4) do nothing until "#64*" is typed. */
    @Test
    public void b_cheatsActOnlyWhenEnabled() {
        GameHost host = GameDriver.host();
        GameDriver.sleep(500);
        // This continues from the intro where test a stopped.
        GameDriver.press(GameDriver.KEY_FIRE);
        assertTrue(GameDriver.describe(), GameDriver.awaitXState(1, 3000));
        assertEquals(1, host.screen.tutorialId);
        // the pause menu opened over the hint and resumed: the hint still holds the level timer
        awaitPage();
        // Back opens the pause menu and locks input; OK resumes.
        GameDriver.press(GameDriver.KEY_BACK);
        assertTrue(host.inputLocked);
        GameDriver.press(GameDriver.KEY_OK);
        assertTrue(!host.inputLocked && page());
        // The level stopwatch stays paused while the hint page shows.
        assertTrue(scene().stopwatch.paused);
        readPage();
        assertTrue(!host.cheatsEnabled);
        // Without cheats, '1' leaves 6 moves and '0' leaves cell (3, 3) at size 2.
        GameDriver.typeKeys("10");
        assertEquals(6, host.progress.moves);
        assertEquals(2, kind(3, 3));
        GameDriver.typeKeys("#64*");
        assertTrue(host.cheatsEnabled);
        GameDriver.typeKeys("10");
        assertEquals(99, host.progress.moves);
        assertEquals(4, kind(3, 3));
    }

    static int intField(String name) {
        return ((Integer) GameDriver.field(scene(), name)).intValue();
    }

    static boolean flag(String name) {
        return ((Boolean) GameDriver.field(scene(), name)).booleanValue();
    }

    /** Chapter 1's last part brings the enemy within 5 to 20 s. Once its scripted flights are
     *  over, the cell it keeps as its target (the one that absorbs shots as it drops) is the
     *  block it flies to. */
    @Test
    public void c_theEnemyTargetsTheBlockItFliesTo() {
        GameHost host = GameDriver.host();
        // the pause menu's world map row, and yes
        GameDriver.press(GameDriver.KEY_BACK);
        // Three downs reach the world map row, fire picks it and OK answers yes.
        GameDriver.pressKeys(GameDriver.KEY_DOWN, GameDriver.KEY_DOWN, GameDriver.KEY_DOWN, GameDriver.KEY_FIRE,
                GameDriver.KEY_OK);
        assertTrue(GameDriver.describe(), GameDriver.awaitXState(2, 5000));
        // The level for mode index 1 is set to 3 before entering, so the entry leads to the
        // enemy's part.
        host.progress.levelByMode[1] = 3;
        LevelTest.enterLevel();
        GameDriver.typeKeys("9"); // the cheat clears the first part
        assertTrue(GameDriver.describe(), GameDriver.awaitScreen(10, 15000));
        GameDriver.sleep(500);
        GameDriver.fireUntilLevel();
        int checked = 0;
        int last = -1;
        // The loop runs for up to 40 s and ends early once a check has passed and the enemy is
        // gone.
        for (long end = System.currentTimeMillis() + 40000; System.currentTimeMillis() < end
                && (checked == 0 || flag("enemyActive")); GameDriver.sleep(20)) {
            int target = intField("targetIdx");
            // Each new target is checked once, only in phase 3 and outside scripted flights.
            if (flag("enemyActive") && intField("phase") == 3 && !flag("scripted") && target != last) {
                GameDriver.sleep(100); // the pick is written over a frame
                int[] cell = (int[]) GameDriver.field(scene(), "targetCell");
                // cellIndex maps the target's column and row to the cell index that targetIdx must
                // equal.
                assertEquals(intField("targetIdx"), ((int[][]) GameDriver.field(scene(), "cellIndex"))[cell[0]][cell[1]]);
                last = target;
                checked++;
            }
        }
        assertTrue("the enemy picked a block", checked > 0);
    }
}
