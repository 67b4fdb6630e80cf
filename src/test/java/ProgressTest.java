import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Issue 23: the progression rules. Each completed chapter reveals the next location in turn (the
 * shop, 3, is open from the start; 5, whose last level ends the game, comes last); once every
 * other story chapter is complete, free play (item 0) can open; a finished game keeps finished
 * into the next round, whose map runs its stage 0 ... 212 sequence. Issue 26: every building 1
 * to 7 is offered after a chapter that can be completed.
 */
public class ProgressTest {

    @Test
    public void chaptersOpenInTurnAndTheFinishedGameStartsTheNextRound() {
        GameData data = new GameData(null);
        // The walk leaves out 0 (free play) and 3 (the shop) and ends on 5. The loop completes
        // every entry but the last, so allComplete must hold while chapter 5 is still incomplete.
        int[] order = { 1, 2, 4, 6, 7, 8, 9, 10, 5 };
        // the map's first visit reveals location 1
        data.pending[1] = false;
        data.enabled[1] = true;
        for (int i = 0; i + 1 < order.length; i++) {
            assertFalse(data.allComplete());
            data.completed[order[i]] = true;
            data.update();
            // buildings 3 and 5 (the shop's and the final chapter's) come with chapters 8 and 9
            assertEquals("building 3 after chapter " + order[i], i >= 5, data.available[3]);
            assertEquals("building 5 after chapter " + order[i], i >= 6, data.available[5]);
            int next = order[i + 1];
            for (int c = 0; c < GameData.CHAPTERS; c++) {
                // Only the next location becomes pending, and only above 3: after chapter 1 the
                // next is 2, which is revealed without being pending.
                assertEquals("after chapter " + order[i] + ", location " + c, c == next && c > 3, data.pending[c]);
            }
            // the map's reveal
            data.pending[next] = false;
            data.enabled[next] = true;
        }
        assertTrue(data.allComplete());
        assertFalse(data.finished);

        // the end of the walk home (Board stage 357), then the main menu's next round
        data.finished = true;
        // nextRound clears the completions but keeps finished and location 5 enabled.
        data.nextRound();
        assertTrue(data.finished);
        assertFalse(data.completed[1]);
        assertTrue(data.enabled[5]);
    }
}
