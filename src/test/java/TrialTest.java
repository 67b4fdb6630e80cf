import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 16: the trial (GameHost.timeLimited). A fresh start shows the time left (state 23) and
 * then the menu; the pause menu holds the countdown; a spent trial shows only the expired
 * screen (24), whose back key quits. The last test ends the MIDlet, so the order is fixed.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrialTest {

    @BeforeClass
    public static void boot() {
        GameDriver.start();
    }

    /** language, sound off, splashes, then the title (state 4) */
    private static void toTitle() {
        assertTrue(GameDriver.describe(), GameDriver.awaitScreen(15000, 28, 3));
        GameDriver.press(GameDriver.KEY_OK);
        GameDriver.sleep(300);
        GameDriver.press(GameDriver.KEY_BACK);
        GameDriver.sleep(300);
        GameDriver.pressKeys(GameDriver.KEY_FIRE, GameDriver.KEY_FIRE);
        assertTrue(GameDriver.describe(), GameDriver.awaitScreen(4, 5000));
    }

    private static String[] paintedLines(String field) throws Exception {
        // The line fields are read after a paint, since the screen fills them when it draws.
        GameDriver.host().screen.paint(Image.createImage(240, 320).getGraphics());
        Field f = GameScreen.class.getDeclaredField(field);
        f.setAccessible(true);
        return (String[]) f.get(GameDriver.host().screen);
    }

    @Test
    public void t1_freshStartShowsTimeLeftThenMenu() throws Exception {
        toTitle();
        GameHost h = GameDriver.host();
        GameDriver.press(GameDriver.KEY_FIRE);
        assertTrue(GameDriver.describe(), GameDriver.awaitScreen(23, 5000));
        // The countdown must already run on state 23, and less than a minute of it may be spent.
        assertTrue("countdown not armed", h.countdown.started);
        assertTrue(h.timeLeft > GameHost.TRIAL_LENGTH - 60000L && h.timeLeft <= GameHost.TRIAL_LENGTH);
        String[] lines = paintedLines("quitLines");
        assertEquals("Trial time left:", lines[0]);
        assertTrue(lines[1], lines[1].matches("(59|60):\\d\\d"));
        GameDriver.press(GameDriver.KEY_OK);
        assertTrue(GameDriver.describe(), GameDriver.awaitScreen(5, 5000));
    }

    /** What the level's pause menu does (LevelScene.openMenu) holds the countdown until it closes. */
    @Test
    public void t2_pauseMenuHoldsTheCountdown() {
        GameHost h = GameDriver.host();
        // Both steps of openMenu are copied. Afterwards, unlocking input alone must restart the
        // countdown, with no resume call.
        h.inputLocked = true;
        h.sessionTimer.pause();
        long held = h.countdown.remaining;
        // 400 ms is long enough for a running countdown to show a drop.
        GameDriver.sleep(400);
        assertEquals(held, h.countdown.remaining);
        h.inputLocked = false;
        GameDriver.sleep(400);
        assertFalse(h.countdown.paused);
        assertTrue(h.countdown.remaining < held);
    }

    /** The test's own call spends the trial; the title then leads only to the expired screen. */
    @Test
    public void t3_spentTrialShowsOnlyTheExpiredScreen() throws Exception {
        GameHost h = GameDriver.host();
        // back at the title (as on a new start), with the first run more than TRIAL_LENGTH ago
        h.screen.setScreenState(4);
        // A first-run time of 1 ms lies far more than TRIAL_LENGTH in the past, so the trial
        // counts as spent.
        h.bestTime = 1L;
        GameDriver.sleep(300);
        GameDriver.press(GameDriver.KEY_FIRE);
        assertTrue(GameDriver.describe(), GameDriver.awaitScreen(24, 5000));
        assertEquals("The trial time is over.", paintedLines("infoLines")[0]);
        assertFalse("no link is set", h.hasLink);
        // With no link, OK on the expired screen does nothing.
        GameDriver.press(GameDriver.KEY_OK);
        GameDriver.sleep(300);
        assertEquals(24, GameDriver.screenState());
        GameDriver.press(GameDriver.KEY_BACK);
        // isRunning is private to XMain and is read from the host. It drops to false once back has
        // quit.
        final Field running = XMain.class.getDeclaredField("isRunning");
        running.setAccessible(true);
        assertTrue("back did not quit", GameDriver.await(new GameDriver.Condition() {
            public boolean holds() {
                try {
                    return !running.getBoolean(GameDriver.host());
                } catch (IllegalAccessException e) {
                    return false;
                }
            }
        }, 3000));
    }
}
