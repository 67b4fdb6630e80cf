import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 15: the record store "fairies" is created on the first run, saveGame writes it and the
 * loader of the next start (GameScreen.loadGame, run at boot) reads everything back.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {

    /**
     * One boot serves both tests, so they share the running game and its record store. The name
     * order keeps t1 first, while the store is still fresh.
     */
    @BeforeClass
    public static void boot() {
        GameDriver.start();
    }

    /** The fresh (in-memory) store: the boot load creates records 1-5 and keeps the first-run time. */
    @Test
    public void t1_firstRunCreatesTheStore() throws Exception {
        assertTrue(GameDriver.describe(), GameDriver.awaitScreen(15000, 28, 3));
        GameHost h = GameDriver.host();
        assertTrue("first-run time not set: " + h.bestTime, h.bestTime > 0L);
        RecordStore rs = RecordStore.openRecordStore("fairies", false);
        try {
            // The record count and lengths pin the save layout: a change to what is written to
            // records 2 or 4 must change these sizes too.
            assertEquals(5, rs.getNumRecords());
            DataInputStream names = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            assertEquals("AAA", names.readUTF());
            assertEquals(20, rs.getRecord(2).length);
            assertEquals(999, new DataInputStream(new ByteArrayInputStream(rs.getRecord(3))).readInt());
            assertEquals(131, rs.getRecord(4).length);
            assertEquals(h.bestTime, new DataInputStream(new ByteArrayInputStream(rs.getRecord(5))).readLong());
        } finally {
            // Each open must be matched by a close; finally keeps that true when an assertion
            // fails.
            rs.closeRecordStore();
        }
    }

    /**
     * Progress and a high score are saved by the game (name entry, OK), then loaded into reset
     * fields the way the next start does; continue then resumes on the map.
     */
    @Test
    public void t2_saveThenLoadRoundTrip() throws Exception {
        GameDriver.awaitScreen(15000, 28, 3);
        GameDriver.pressKeys(GameDriver.KEY_OK);
        GameDriver.sleep(300);
        GameDriver.pressKeys(GameDriver.KEY_BACK); // sound off
        GameDriver.sleep(300);
        GameDriver.pressKeys(GameDriver.KEY_FIRE, GameDriver.KEY_FIRE, GameDriver.KEY_FIRE);
        // the logo (1) runs its 30 frames unless a key skips it, so the title may need one more
        for (int i = 0; i < 5 && GameDriver.screenState() != 23; i++) {
            GameDriver.press(GameDriver.KEY_FIRE);
            GameDriver.sleep(200);
        }
        assertTrue(GameDriver.describe(), GameDriver.awaitScreen(23, 5000));
        GameDriver.press(GameDriver.KEY_OK);
        assertTrue(GameDriver.describe(), GameDriver.awaitScreen(5, 5000));
        GameDriver.sleep(800);

        GameHost h = GameDriver.host();
        GameData d = h.progress;
        long firstRun = h.bestTime;
        // as after play: a finished chapter, an unlocked location, points, a challenge score
        d.chapter = 2;
        d.stage = 1;
        d.power = 321;
        d.completed[1] = true;
        d.enabled[4] = true;
        d.levels[6] = true;
        // Sound was answered off at boot, so turning it on here lets the load prove that the
        // option is saved.
        h.screenLayout.soundEnabled = true;
        h.screen.score = 555;
        // 102 is the name entry; setting it directly offers the 555 score for saving.
        h.screen.setScreenState(102);
        GameDriver.sleep(500);
        // the name "BAA": down turns A to B, each OK takes a letter, the third ends the entry
        GameDriver.pressKeys(GameDriver.KEY_DOWN, GameDriver.KEY_OK, GameDriver.KEY_OK, GameDriver.KEY_OK);
        assertTrue("name entry did not save: " + GameDriver.describe(), GameDriver.awaitScreen(100, 5000));

        // Snapshot taken after the save, to be compared with what the load restores.
        int[] counters = d.getCounters();
        boolean[] flags = d.getFlags();
        // Every field the load should fill is cleared first, so a value left in memory cannot pass
        // as loaded.
        d.reset();
        h.screenLayout.soundEnabled = false;
        h.screen.highScores = new int[5];
        h.bestTime = 0L;
        // loadGame is private; reflection runs it on the same screen, as the boot does.
        Method load = GameScreen.class.getDeclaredMethod("loadGame");
        load.setAccessible(true);
        load.invoke(h.screen);

        assertArrayEquals(counters, d.getCounters());
        assertTrue(java.util.Arrays.equals(flags, d.getFlags()));
        assertEquals(2, d.chapter);
        assertTrue(d.completed[1] && d.enabled[4] && d.levels[6] && h.screenLayout.soundEnabled);
        assertEquals(555, h.screen.highScores[0]);
        Field names = GameScreen.class.getDeclaredField("highScoreNames");
        names.setAccessible(true);
        assertEquals("BAA", ((String[]) names.get(h.screen))[0]);
        // bestTime was zeroed above, so this proves the save kept the first-run time and the load
        // restored it.
        assertEquals(firstRun, h.bestTime);

        // back to the main menu, play, continue (row 1): the saved chapter is played on
        GameDriver.press(GameDriver.KEY_BACK);
        assertTrue(GameDriver.describe(), GameDriver.awaitScreen(5, 5000));
        GameDriver.sleep(800);
        GameDriver.press(GameDriver.KEY_OK);
        // 21 is the play page: row 0 is new game, row 1 continue.
        assertTrue(GameDriver.describe(), GameDriver.awaitScreen(21, 5000));
        GameDriver.sleep(1000);
        GameDriver.press(GameDriver.KEY_DOWN);
        GameDriver.sleep(300);
        GameDriver.press(GameDriver.KEY_OK);
        assertTrue("continue did not open the map: " + GameDriver.describe(), GameDriver.awaitXState(2, 10000));
        assertEquals(2, d.chapter);
        assertEquals(321, d.power);
    }
}
