import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The game boots in the emulator and GameScreen leaves its loading state for the first prompt. */
public class GameStartTest {

    @BeforeClass
    public static void boot() {
        GameDriver.start();
    }

    @Test
    public void reachesLanguageChoiceOrSoundPrompt() {
        assertTrue("GameScreen never entered boot loading (88) or a later boot screen: " + GameDriver.describe(),
                GameDriver.awaitScreen(10000, 88, 28, 3));
        assertTrue("GameScreen did not reach language choice (28) or sound prompt (3): " + GameDriver.describe(),
                GameDriver.awaitScreen(10000, 28, 3));
        assertTrue("game host is not 240x320: " + GameDriver.host().getWidth() + "x" + GameDriver.host().getHeight(),
                GameDriver.host().getWidth() == GameDriver.WIDTH && GameDriver.host().getHeight() == GameDriver.HEIGHT);
    }
}
