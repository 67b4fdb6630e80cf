import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 12: playing a level, entered the player's way (main menu play -> map -> location 2 ->
 * its level map (9) -> level intro (10) -> level). Chapter 1's first level is a row of three
 * size-3 blocks with 3 moves and 15 s; its second is a cross of five size-4 blocks (GenData).
 * The cursor starts on the middle block (column 2, row 1).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {

    /** Cells of a 5 x 4 board are numbered column by column: cell of (col, row). */
    static int cell(int col, int row) {
        // Column-major with 4 rows per column: the middle block at (2, 1) is cell 9, and (4, 3) is
        // cell 19, the last of 20.
        return col * 4 + row;
    }

    static LevelScene scene() {
        return GameDriver.host().scene;
    }

    static int kind(int col, int row) {
        // Slot 2 of a cell holds the block size these tests check: 3 or 4 for a block, 0 for an
        // empty or broken cell.
        return ((int[][]) GameDriver.field(scene(), "cells"))[cell(col, row)][2];
    }

    static boolean awaitScene(final int id, long ms) {
        return GameDriver.await(new GameDriver.Condition() {
            public boolean holds() {
                // Both must hold, so a matching scene id counts only while the game is in state 1.
                return GameDriver.xState() == 1 && scene().sceneId == id;
            }
        }, ms);
    }

    /** Waits until no shot flies and no block breaks (the level takes a hit again). */
    static void awaitIdle() {
        // Fails the test if the level is not idle within 5 s.
        assertTrue(GameDriver.await(new GameDriver.Condition() {
            public boolean holds() {
                int[][] shots = (int[][]) GameDriver.field(scene(), "sprites");
                for (int i = 0; i < shots.length; i++) {
                    // A shot whose slot 9 is 1 is still flying.
                    if (shots[i][9] == 1) {
                        return false;
                    }
                }
                int[][] cells = (int[][]) GameDriver.field(scene(), "cells");
                for (int i = 0; i < cells.length; i++) {
                    // A cell whose slot 6 is 1 is still breaking.
                    if (cells[i][6] == 1) {
                        return false;
                    }
                }
                return true;
            }
        }, 5000));
        GameDriver.sleep(150);
    }


    /** From the main menu (play) or the map: walks to location 2 and starts its current level. */
    static void enterLevel() {
        GameHost host = GameDriver.host();
        // At most 20 presses; from the map this does nothing, and from the main menu the presses
        // confirm the play row and the new-game prompt.
        for (int i = 0; i < 20 && GameDriver.xState() != 2; i++) {
            GameDriver.press(GameDriver.KEY_FIRE);
            GameDriver.sleep(400);
        }
        assertTrue(GameDriver.describe(), GameDriver.awaitMap());
        // Index 1 is location 2; holding up walks the player onto it, in at most 40 steps.
        for (int i = 0; i < 40 && host.progress.selected != 1; i++) {
            GameDriver.hold(GameDriver.KEY_UP, 100);
        }
        assertEquals(1, host.progress.selected);
        GameDriver.fireUntilLevel();
        // Scene 0 is the level itself, reached after the level map and the intro.
        assertTrue(GameDriver.describe(), awaitScene(0, 3000));
        assertEquals(1, host.progress.getChapter());
        GameDriver.sleep(300);
    }

    @BeforeClass
    public static void boot() {
        assertTrue(GameDriver.describe(), GameDriver.toMainMenu());
    }

    /** Three hits that grow without a burst use up the moves: the out-of-moves scene, the fail
     *  dialog, then the retry-or-quit prompt (17), whose yes leads back to the level. */
    @Test
    public void a_failByMovesThenRetry() {
        enterLevel();
        // The first level allows 3 moves.
        assertEquals(3, GameDriver.host().progress.moves);
        // a hit on an empty cell costs nothing
        GameDriver.pressKeys(GameDriver.KEY_UP, GameDriver.KEY_FIRE);
        assertEquals(0, kind(2, 0));
        assertEquals(3, GameDriver.host().progress.moves);
        GameDriver.press(GameDriver.KEY_DOWN);
        GameDriver.sleep(200);
        GameDriver.press(GameDriver.KEY_FIRE);
        // One hit grows the middle block from 3 to 4 without a burst and spends a move.
        assertEquals(4, kind(2, 1));
        assertEquals(2, GameDriver.host().progress.moves);
        // Right to (3, 1), then two lefts to (1, 1): each block takes one hit, so the third hit
        // leaves 0 moves and nothing has burst.
        GameDriver.pressKeys(GameDriver.KEY_RIGHT, GameDriver.KEY_FIRE, GameDriver.KEY_LEFT, GameDriver.KEY_LEFT,
                GameDriver.KEY_FIRE);
        assertEquals(4, kind(1, 1));
        assertEquals(4, kind(3, 1));
        // Scene 45 is out of moves; scene 41, the fail dialog, follows it.
        assertTrue("out of moves", awaitScene(45, 2000));
        assertTrue("fail dialog", awaitScene(41, 5000));
        // Each FIRE pages the dialog, with at most 10 presses to reach the prompt.
        for (int i = 0; i < 10 && GameDriver.screenState() != 17; i++) {
            GameDriver.press(GameDriver.KEY_FIRE);
            GameDriver.sleep(300);
        }
        assertTrue(GameDriver.describe(), GameDriver.awaitScreen(17, 2000));
        // OK answers yes and leads to the level map (9); the two FIREs then pass it and the intro.
        GameDriver.press(GameDriver.KEY_OK);
        assertTrue(GameDriver.describe(), GameDriver.awaitScreen(9, 2000));
        GameDriver.sleep(500);
        GameDriver.pressKeys(GameDriver.KEY_FIRE);
        GameDriver.sleep(500);
        GameDriver.pressKeys(GameDriver.KEY_FIRE);
        assertTrue(GameDriver.describe(), awaitScene(0, 3000));
        // The retry starts the level afresh, with all 3 moves and the middle block back at size 3.
        assertEquals(3, GameDriver.host().progress.moves);
        assertEquals(3, kind(2, 1));
    }

    /** Left alone, the level runs out of its 15 s: the time-up scene, then the prompt, whose no
     *  leads to the map. */
    @Test
    public void b_failByTimeThenQuit() {
        // Runs after a_ under NAME_ASCENDING, so it starts inside the retried level with nothing
        // touched.
        assertEquals(1, GameDriver.xState());
        // The 17 s wait covers the 15 s limit plus a margin.
        assertTrue("time up", awaitScene(44, 17000));
        // No hit was made, so the moves stay at 3.
        assertEquals(3, GameDriver.host().progress.moves);
        assertTrue("fail dialog", awaitScene(41, 5000));
        for (int i = 0; i < 10 && GameDriver.screenState() != 17; i++) {
            GameDriver.press(GameDriver.KEY_FIRE);
            GameDriver.sleep(300);
        }
        assertTrue(GameDriver.describe(), GameDriver.awaitScreen(17, 2000));
        // BACK answers no and leaves for the map (XMain 2).
        GameDriver.press(GameDriver.KEY_BACK);
        assertTrue(GameDriver.describe(), GameDriver.awaitXState(2, 5000));
    }

    /** CANCEL opens the pause menu: resume goes on with the stopwatch running again; options
     *  and help open and close; the world map row asks, and yes leaves the level for the map. */
    @Test
    public void c_pauseMenuAndWorldMap() {
        enterLevel();
        GameHost host = GameDriver.host();
        GameDriver.press(GameDriver.KEY_BACK);
        assertTrue(host.inputLocked);
        assertTrue(scene().stopwatch.paused);
        // Five rows, with resume on row 0.
        assertEquals(5, host.screen.menu.count);
        GameDriver.press(GameDriver.KEY_FIRE); // resume
        assertTrue(!host.inputLocked);
        assertTrue(!scene().stopwatch.paused);
        GameDriver.press(GameDriver.KEY_BACK);
        GameDriver.pressKeys(GameDriver.KEY_DOWN, GameDriver.KEY_FIRE);
        assertTrue(host.screen.settingsOpen); // options
        GameDriver.press(GameDriver.KEY_BACK);
        assertTrue(!host.screen.settingsOpen && host.inputLocked);
        // Two downs reach help on row 2, so closing options put the cursor back on row 0.
        GameDriver.pressKeys(GameDriver.KEY_DOWN, GameDriver.KEY_DOWN, GameDriver.KEY_FIRE);
        assertTrue(host.screen.helpRequested);
        GameDriver.press(GameDriver.KEY_BACK);
        assertTrue(!host.screen.helpRequested && host.inputLocked);
        // help keeps the cursor on its row: one down to the world map
        GameDriver.press(GameDriver.KEY_DOWN);
        assertEquals(3, host.screen.menu.getSelected());
        GameDriver.press(GameDriver.KEY_FIRE);
        assertTrue(host.screen.mapQuestion); // the world map question
        // OK answers yes to the question.
        GameDriver.press(GameDriver.KEY_OK);
        assertTrue(GameDriver.describe(), GameDriver.awaitXState(2, 5000));
    }

    /** Two hits burst the middle block, whose shots grow both neighbours to size 4; a hit on the
     *  left one chains into the right one. That clears the board with the last move: the clear
     *  scene, then the level hands back to the location (advanceTurn) with the score kept. */
    @Test
    public void d_burstChainAndClear() {
        // c_ left without a clear, so this is still the first level.
        enterLevel();
        GameHost host = GameDriver.host();
        int score = host.progress.score;
        // Two hits on the middle block: the first grows it from 3 to 4, the second bursts it, and
        // the moves fall from 3 to 1.
        GameDriver.pressKeys(GameDriver.KEY_FIRE, GameDriver.KEY_FIRE);
        awaitIdle();
        assertEquals(0, kind(2, 1));
        assertEquals(4, kind(1, 1));
        assertEquals(4, kind(3, 1));
        assertEquals(1, host.progress.moves);
        // The left block, now size 4, bursts and its shot bursts the right one; this spends the
        // last move.
        GameDriver.pressKeys(GameDriver.KEY_LEFT, GameDriver.KEY_FIRE);
        assertTrue("clear scene", awaitScene(38, 5000));
        assertEquals(0, kind(3, 1));
        assertEquals(0, host.progress.moves);
        // The clear adds 30 points to the score held before the level.
        assertEquals(score + 30, host.progress.score);
        assertTrue(GameDriver.describe(), GameDriver.awaitXState(3, 10000));
        // Either screen 11 or 12 is accepted once the level has handed back.
        assertTrue(GameDriver.describe(), GameDriver.awaitScreen(5000, 11, 12));
    }

    /** The location's next level: one hit bursts the middle of the cross and the chain breaks all
     *  five. A chain of more than comboThreshold breaks shows the combo and gives the rest back as
     *  moves. */
    @Test
    public void e_combo() {
        GameHost host = GameDriver.host();
        enterLevel();
        // After d_ cleared the first level, the location opens on stage 1, the cross.
        assertEquals(1, host.progress.stage);
        assertEquals(5, host.progress.moves);
        assertEquals(3, host.screen.comboThreshold);
        // One hit on the middle block bursts it and chains through all five.
        GameDriver.press(GameDriver.KEY_FIRE);
        assertTrue("combo shown", GameDriver.await(new GameDriver.Condition() {
            public boolean holds() {
                return ((Boolean) GameDriver.field(scene(), "comboActive")).booleanValue();
            }
        }, 3000));
        assertTrue("clear scene", awaitScene(38, 5000));
        // five breaks, threshold 3: two moves come back once the bonus display ends
        assertTrue(GameDriver.await(new GameDriver.Condition() {
            public boolean holds() {
                // Five moves less the hit leaves 4; five breaks over a threshold of 3 give back 2,
                // making 6.
                return GameDriver.host().progress.moves == 6;
            }
        }, 5000));
    }
}
