/*
 * Drives challenge mode through the one game instance GameDriver shares across all tests, so the
 * tests run in name order and each starts where the previous one stopped. boot reaches the main
 * menu and types the cheat code once. Every round's '0' and '9' keys rely on that code. The
 * helpers open the challenge menu, play one round and type a name. The tests then check that
 * scores add up, the table is sorted and reloaded, a low score skips name entry, and the table
 * opens from the menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 14: challenge mode (99 -> 8888 -> 101 -> 26 -> level -> 101 ...), the new-high-score
 * notice (999), the name entry (102) and the high-score table (100). Rounds are finished through
 * the level's own cheat keys: "#64*" unlocks them, '0' grows every block to size 4, fire hits one
 * (so the round scores) and '9' clears the level.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChallengeTest {

    @BeforeClass
    public static void boot() {
        // toMainMenu boots the MIDlet only on its first call in the JVM. Later classes continue
        // from whatever screen the game is on.
        assertTrue(GameDriver.describe(), GameDriver.toMainMenu());
        GameDriver.typeKeys("#64*");
    }

    private static GameScreen screen() {
        return GameDriver.host().screen;
    }

    private static String[] names() {
        return (String[]) GameDriver.field(screen(), "highScoreNames");
    }

    /** Main menu row 5 opens the challenge menu (99): two rows, play and the table. */
    private static void openChallengeMenu() {
        assertTrue(GameDriver.describe(), GameDriver.awaitScreen(5, 3000));
        // Waits before pressing, as toMainMenu does, so the menu takes the presses.
        GameDriver.sleep(1200);
        // Moves down until row 5 is selected; a selection already at 5 or more skips the loop.
        while (screen().menu.getSelected() < 5) {
            GameDriver.press(GameDriver.KEY_DOWN);
        }
        GameDriver.press(GameDriver.KEY_OK);
        assertTrue(GameDriver.describe(), GameDriver.awaitScreen(99, 2000));
        assertEquals(2, screen().menu.count);
        GameDriver.sleep(1200);
    }

    /** Plays the round the round screen (101) offers; returns once the level has handed back. */
    private static void playRound() {
        GameDriver.sleep(1500);
        GameDriver.press(GameDriver.KEY_OK);
        // XMain state 1 is the level; sceneId 0 is then awaited before any key is sent to it.
        assertTrue(GameDriver.describe(), GameDriver.awaitXState(1, 5000));
        assertTrue(GameDriver.await(new GameDriver.Condition() {
            public boolean holds() {
                return GameDriver.host().scene.sceneId == 0;
            }
        }, 5000));
        GameDriver.sleep(1000);
        // Growing every block to size 4 makes a single fire hit on any block score.
        GameDriver.typeKeys("0");
        // the round's layout is random: the cursor may start on an empty cell, so move on until a
        // hit scores
        final int before = screen().score;
        // Up to eight tries: the first four move right after a miss, the rest move down. A hit
        // counts once the score rises within 1.5 s.
        for (int i = 0; i < 8; i++) {
            GameDriver.press(GameDriver.KEY_FIRE);
            if (GameDriver.await(new GameDriver.Condition() {
                public boolean holds() {
                    return screen().score > before;
                }
            }, 1500)) {
                break;
            }
            GameDriver.press(i < 4 ? GameDriver.KEY_RIGHT : GameDriver.KEY_DOWN);
        }
        GameDriver.sleep(1500);
        GameDriver.typeKeys("9");
        // The level can take a while to hand back to GameScreen (XMain 3), hence the 20 s limit.
        assertTrue(GameDriver.describe(), GameDriver.awaitXState(3, 20000));
    }

    /** Name entry: down moves the letter on, OK takes it; three letters end the entry. */
    private static void enterName(int... downs) {
        assertTrue(GameDriver.describe(), GameDriver.awaitScreen(102, 2000));
        // Each value is the number of down presses before OK. For example, enterName(2, 1, 0)
        // gives C, B, A, so the name reads "CBA".
        for (int i = 0; i < downs.length; i++) {
            for (int k = 0; k < downs[i]; k++) {
                GameDriver.press(GameDriver.KEY_DOWN);
            }
            GameDriver.press(GameDriver.KEY_OK);
        }
        assertTrue(GameDriver.describe(), GameDriver.awaitScreen(100, 3000));
    }

    @Test
    public void a_roundsAddUpAndTheNameStaysInTheTable() throws Exception {
        // With levels 0 and 1 reached, the challenge runs two rounds before the notice.
        GameDriver.host().progress.levels[1] = true; // two levels reached: a two-round challenge
        openChallengeMenu();
        GameDriver.press(GameDriver.KEY_OK);
        assertTrue(GameDriver.describe(), GameDriver.awaitScreen(101, 5000));
        assertEquals(1, screen().challengeStage);
        assertEquals(0, screen().score);
        // Starting a challenge resets the move count to GameData.CHALLENGE_MOVES.
        assertEquals(GameData.CHALLENGE_MOVES, GameDriver.host().progress.challengeMoves);

        playRound();
        assertTrue(GameDriver.describe(), GameDriver.awaitScreen(101, 2000));
        int first = screen().score;
        assertTrue(first > 0);
        // After the first round, the round's score and the total are the same.
        assertEquals(first, screen().roundScore);
        assertEquals(2, screen().challengeStage);

        playRound();
        assertTrue(GameDriver.describe(), GameDriver.awaitScreen(999, 2000));
        int total = screen().score;
        assertTrue(total > first);
        GameDriver.press(GameDriver.KEY_OK);
        enterName(2, 1, 0);
        assertEquals("CBA", names()[0]);
        assertEquals(total, screen().highScores[0]);

        // what the boot load (state 88) reads back is the same table
        String[] shownNames = (String[]) names().clone();
        int[] shownScores = (int[]) screen().highScores.clone();
        // Overwriting the live table ensures the asserts only pass if loadGame really restores the
        // saved values.
        for (int i = 0; i < 5; i++) {
            names()[i] = "AAA";
            screen().highScores[i] = 0;
        }
        // loadGame is private, so it is called through reflection.
        Method load = GameScreen.class.getDeclaredMethod("loadGame");
        load.setAccessible(true);
        load.invoke(screen());
        assertArrayEquals(shownNames, names());
        assertArrayEquals(shownScores, screen().highScores);

        GameDriver.press(GameDriver.KEY_BACK);
        assertTrue(GameDriver.describe(), GameDriver.awaitScreen(5, 3000));
    }

    @Test
    public void b_aHigherScoreIsSortedInWithItsName() {
        // Clearing the level flag set by test a leaves a one-round challenge.
        GameDriver.host().progress.levels[1] = false; // one round
        openChallengeMenu();
        GameDriver.press(GameDriver.KEY_OK);
        assertTrue(GameDriver.describe(), GameDriver.awaitScreen(101, 5000));
        playRound();
        assertTrue(GameDriver.describe(), GameDriver.awaitScreen(999, 2000));
        int s = screen().score;
        // Two entries above s and three below. Inserting s at index 2 pushes the lowest, s - 3,
        // out of the table.
        int[] scores = { s + 2, s + 1, s - 1, s - 2, s - 3 };
        String[] old = { "EEE", "DDD", "CCC", "BBB", "AAB" };
        for (int i = 0; i < 5; i++) {
            screen().highScores[i] = scores[i];
            names()[i] = old[i];
        }
        GameDriver.press(GameDriver.KEY_OK);
        enterName(1, 0, 3);
        assertArrayEquals(new int[] { s + 2, s + 1, s, s - 1, s - 2 }, screen().highScores);
        assertArrayEquals(new String[] { "EEE", "DDD", "BAD", "CCC", "BBB" }, names());
        GameDriver.press(GameDriver.KEY_BACK);
        assertTrue(GameDriver.describe(), GameDriver.awaitScreen(5, 3000));
    }

    @Test
    public void c_aLowerScoreGoesToTheTableDirectly() {
        // These entries should all beat one round, so the game skips the notice (999) and the name
        // entry.
        int[] scores = { 90000, 80000, 70000, 60000, 50000 };
        System.arraycopy(scores, 0, screen().highScores, 0, 5);
        openChallengeMenu();
        GameDriver.press(GameDriver.KEY_OK);
        assertTrue(GameDriver.describe(), GameDriver.awaitScreen(101, 5000));
        playRound();
        assertTrue(GameDriver.describe(), GameDriver.awaitScreen(100, 2000));
        assertArrayEquals(scores, screen().highScores);
        GameDriver.press(GameDriver.KEY_BACK);
        // Back may land on either the main menu or the challenge menu, so both are accepted.
        assertTrue(GameDriver.describe(), GameDriver.awaitScreen(3000, 5, 99));
    }

    @Test
    public void d_theChallengeMenuShowsTheTable() {
        // Test c may leave the game on the challenge menu; backing out first lets
        // openChallengeMenu start from the main menu.
        if (GameDriver.screenState() == 99) {
            GameDriver.press(GameDriver.KEY_BACK);
        }
        openChallengeMenu();
        // The second row opens the high-score table.
        GameDriver.press(GameDriver.KEY_DOWN);
        GameDriver.press(GameDriver.KEY_OK);
        assertTrue(GameDriver.describe(), GameDriver.awaitScreen(100, 2000));
        GameDriver.sleep(1000);
        GameDriver.press(GameDriver.KEY_BACK);
        // Back from the table returns to the challenge menu, and a second back reaches the main
        // menu.
        assertTrue(GameDriver.describe(), GameDriver.awaitScreen(99, 2000));
        GameDriver.sleep(1200);
        GameDriver.press(GameDriver.KEY_BACK);
        assertTrue(GameDriver.describe(), GameDriver.awaitScreen(5, 2000));
    }
}
