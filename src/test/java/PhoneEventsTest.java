/*
 * Drives the game canvas from outside its key loop. Boot brings the shared host to the main menu
 * once. Each test then calls the lifecycle and size callbacks directly and checks the host's flags
 * and the main menu cursor. All three tests share that host, so the pause and landscape tests each
 * end with it unpaused and in portrait.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 17: the phone pausing and showing the game, the landscape lock and the cheat code. */
public class PhoneEventsTest {

    @BeforeClass
    public static void boot() {
        assertTrue(GameDriver.describe(), GameDriver.toMainMenu());
    }

    @Test
    public void hiddenGamePausesAndResumesDroppingKeysPressedMeanwhile() {
        GameHost host = GameDriver.host();
        // the phone pauses the MIDlet
        ((GMIDlet) XMain.midlet).pauseApp();
        assertTrue(host.isPausing);
        // the canvas is hidden: the music waits for the first key after it is shown again
        host.hideNotify();
        assertTrue(host.isPausing);
        assertTrue(host.blockSound);
        int row = host.screen.menu.getSelected();
        // Pressed while hidden, this key must not move the cursor, and its release after
        // showNotify must not either, so the press is dropped rather than queued.
        host.keyPressed(GameDriver.KEY_DOWN);
        GameDriver.sleep(300);
        assertEquals(row, host.screen.menu.getSelected());
        host.showNotify();
        assertFalse(host.isPausing);
        // -1 means no key is held: showNotify clears the key pressed during the pause.
        assertEquals(-1, host.inputPressed);
        host.keyReleased(GameDriver.KEY_DOWN);
        GameDriver.sleep(300);
        assertEquals(row, host.screen.menu.getSelected());
        GameDriver.press(GameDriver.KEY_DOWN);
        assertEquals(row + 1, host.screen.menu.getSelected());
        // The first real key after the canvas is shown again lifts the sound block set by
        // hideNotify.
        assertFalse(host.blockSound);
    }

    @Test
    public void landscapeLocksTheGameBehindTheSlideMessage() {
        GameHost host = GameDriver.host();
        host.sizeChanged(320, 240);
        assertTrue((Boolean) GameDriver.field(host, "landscapeLocked"));
        String[] lines = (String[]) GameDriver.field(host, "screenSizeMsg");
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            text.append(lines[i]);
        }
        // The lines are joined and compared with host text 7 without spaces, since splitting the
        // text into lines may drop or move them.
        assertEquals(GameHost.getText(7).replace(" ", ""), text.toString().replace(" ", ""));
        int row = host.screen.menu.getSelected();
        GameDriver.press(GameDriver.KEY_UP);
        assertEquals(row, host.screen.menu.getSelected());
        host.sizeChanged(240, 320);
        assertFalse((Boolean) GameDriver.field(host, "landscapeLocked"));
        // a canvas turned to landscape before its first paint locks the same way
        GameHost unpainted = new GameHost();
        unpainted.sizeChanged(320, 240);
        assertTrue((Boolean) GameDriver.field(unpainted, "landscapeLocked"));
    }

    @Test
    public void cheatSequenceSetsTheUnlockOnlyWhenComplete() {
        GameHost host = GameDriver.host();
        // A code that differs by one key must leave cheats off; only the full right sequence turns
        // them on.
        GameDriver.typeKeys("#65*");
        assertFalse(host.cheatsEnabled);
        GameDriver.typeKeys("#64*");
        assertTrue(host.cheatsEnabled);
    }
}
