import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

/**
 * Test harness: runs the game (GMIDlet) once per test JVM inside MicroEmulator's headless launcher
 * on a generated 240x320 device, and drives it through XMain's key handlers.
 *
 * Usage (from a test in the default package):
 *   GameDriver.start();                               // idempotent; first call boots the MIDlet
 *   assertTrue(GameDriver.awaitScreen(28, 10000));    // GameScreen sub-state (host().screen.state)
 *   GameDriver.press(GameDriver.KEY_OK);              // press ~100 ms, release, ~100 ms pause
 *   GameDriver.pressKeys(GameDriver.KEY_DOWN, GameDriver.KEY_FIRE);
 *   assertTrue(GameDriver.awaitXState(2, 5000));      // XMain state (host().state)
 *
 * The MIDlet is shared by all test classes of the JVM: each test continues from whatever state
 * the previous one left. The emulator's threads are non-daemon; surefire's forked JVM still ends
 * after the last test (its booter calls System.exit), so tests must not call System.exit.
 */
public final class GameDriver {
    /**
     * Soft keys and arrows use negative key codes, while star and pound are their character codes.
     */
    public static final int KEY_OK = -6;      // soft left
    public static final int KEY_BACK = -7;    // soft right
    public static final int KEY_UP = -1;
    public static final int KEY_DOWN = -2;
    public static final int KEY_LEFT = -3;
    public static final int KEY_RIGHT = -4;
    public static final int KEY_FIRE = -5;
    public static final int KEY_CLEAR = -8;
    public static final int KEY_STAR = '*';
    public static final int KEY_POUND = '#';

    public static final int WIDTH = 240;
    public static final int HEIGHT = 320;

    /** Time a key is held, and the pause after its release (the game loop runs every 50 ms). */
    public static long keyHoldMs = 100;
    public static long keyGapMs = 100;

    private static boolean started;
    private static Field instanceField;

    private GameDriver() {
    }

    /** Boots the game once per JVM and waits until XMain's instance exists (up to 10 s). */
    public static synchronized void start() {
        if (started) {
            return;
        }
        // The flag is set before booting, so a failed boot is not tried again. Later calls return
        // at once.
        started = true;
        final String device = writeDevice();
        Thread t = new Thread(new Runnable() {
            public void run() {
                // The system class loader means the game classes are the ones this test loads, so
                // XMain's static instance is the one read here. The memory record store means each
                // JVM starts with nothing saved.
                org.microemu.app.Headless.main(new String[] { "--appclassloader", "system",
                        "--rms", "memory", "-d", device, "GMIDlet" });
            }
        }, "microemu-headless");
        // Only this launcher thread is a daemon; the emulator's own threads are not.
        t.setDaemon(true);
        t.start();
        if (!await(new Condition() {
            public boolean holds() {
                // The screen is awaited as well, since host().screen is used right after start.
                return hostOrNull() != null && hostOrNull().screen != null;
            }
        }, 10000)) {
            throw new IllegalStateException("game did not create its GameHost within 10 s");
        }
    }

    /** The running GameHost (never creates it from the test thread). */
    public static GameHost host() {
        GameHost h = hostOrNull();
        if (h == null) {
            throw new IllegalStateException("game not started");
        }
        return h;
    }

    private static GameHost hostOrNull() {
        try {
            if (instanceField == null) {
                // The private static field is looked up once and then cached.
                instanceField = XMain.class.getDeclaredField("instance");
                instanceField.setAccessible(true);
            }
            return (GameHost) instanceField.get(null);
        } catch (Exception e) {
            // Reflection failures become unchecked exceptions, which await treats as "not yet".
            throw new IllegalStateException(e.toString());
        }
    }

    /** XMain state (-1 boot temp, 0/3 GameScreen, 1 LevelScene, 2 Board). */
    public static int xState() {
        return host().state;
    }

    /** GameScreen sub-state, or Integer.MIN_VALUE while there is no GameScreen. */
    public static int screenState() {
        GameHost h = hostOrNull();
        // Integer.MIN_VALUE never equals a state a caller waits for.
        return h == null || h.screen == null ? Integer.MIN_VALUE : h.screen.state;
    }

    /** Presses and releases one key: hold keyHoldMs, release, wait keyGapMs. */
    public static void press(int keyCode) {
        GameHost h = host();
        // Key events go straight to the game from the test thread, not through the emulator's
        // input.
        h.keyPressed(keyCode);
        sleep(keyHoldMs);
        h.keyReleased(keyCode);
        sleep(keyGapMs);
    }

    public static void pressKeys(int... keyCodes) {
        for (int i = 0; i < keyCodes.length; i++) {
            press(keyCodes[i]);
        }
    }

    /** Types digits/characters as key codes, e.g. typeKeys("#64*"). */
    public static void typeKeys(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            press(keys.charAt(i));
        }
    }

    public interface Condition {
        boolean holds();
    }

    /** Polls every 10 ms until the condition holds or the timeout passes. */
    public static boolean await(Condition c, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            try {
                // While the game is still booting, reading state may throw. That counts as not
                // holding yet.
                if (c.holds()) {
                    return true;
                }
            } catch (RuntimeException e) {
                // state not readable yet
            }
            // The condition is checked at least once, even with a timeout of 0.
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            sleep(10);
        }
    }

    /** Waits until GameScreen's sub-state is one of the given states. */
    public static boolean awaitScreen(long timeoutMs, final int... gsStates) {
        return await(new Condition() {
            public boolean holds() {
                return contains(gsStates, screenState());
            }
        }, timeoutMs);
    }

    public static boolean awaitScreen(int gsState, long timeoutMs) {
        return awaitScreen(timeoutMs, new int[] { gsState });
    }

    /** Waits until XMain's state is one of the given states. */
    public static boolean awaitXState(long timeoutMs, final int... states) {
        return await(new Condition() {
            public boolean holds() {
                GameHost h = hostOrNull();
                return h != null && contains(states, h.state);
            }
        }, timeoutMs);
    }

    public static boolean awaitXState(int state, long timeoutMs) {
        return awaitXState(timeoutMs, new int[] { state });
    }

    /** Short description of the current states for assertion messages. */
    /**
     * Plays the start the way a player does: language choice (28), sound prompt (3) answered
     * yes, the splashes (2, 16) and the title (4) skipped with fire, the trial's time-left screen
     * (23) confirmed; returns whether the main menu (5) was reached.
     */
    public static boolean toMainMenu() {
        start();
        // The language chooser (28) may come first or be skipped; the sound prompt (3) follows.
        if (!awaitScreen(10000, 28, 3)) {
            return false;
        }
        if (screenState() == 28) {
            press(KEY_OK);
        }
        if (!awaitScreen(3, 3000)) {
            return false;
        }
        press(KEY_OK);
        // There are at most 20 presses of about 200 ms each, so the splashes get about 4 s.
        for (int i = 0; i < 20 && screenState() != 23 && screenState() != 5; i++) {
            press(KEY_FIRE);
        }
        if (screenState() == 23) {
            press(KEY_OK);
        }
        if (!awaitScreen(5, 3000)) {
            return false;
        }
        // the menu takes keys once its corner buttons have slid in
        sleep(1200);
        return true;
    }

    /** Fires on through a location's fairy dialog, its level map (9) and the level intro (10)
     *  until the level runs (XMain 1), at most 20 presses. */
    public static void fireUntilLevel() {
        // Each try is about 700 ms (press, gaps and a 500 ms wait), so at most about 14 s.
        for (int i = 0; i < 20 && xState() != 1; i++) {
            press(KEY_FIRE);
            sleep(500);
        }
    }

    /** Waits up to 8 s for the map (XMain 2) in its free-roam state, its corner buttons in and no
     *  location reveal left to run (a new game's first visit reveals location 2). */
    public static boolean awaitMap() {
        return await(new Condition() {
            public boolean holds() {
                GameHost h = host();
                // A location reveal still pending means the map is not free to roam yet.
                for (int i = 0; i < h.progress.pending.length; i++) {
                    if (h.progress.pending[i]) {
                        return false;
                    }
                }
                return h.state == 2 && h.board.state == 0 && h.screen.isIdle();
            }
        }, 8000);
    }

    /** Holds a key down for ms, then releases it (walking on the map goes on while it is held). */
    public static void hold(int keyCode, long ms) {
        host().keyPressed(keyCode);
        sleep(ms);
        host().keyReleased(keyCode);
        sleep(150);
    }

    /** Reads a field of the game's own objects, private ones included. */
    public static Object field(Object owner, String name) {
        try {
            // getDeclaredField sees only one class's own fields, so superclasses are searched in
            // turn.
            for (Class c = owner.getClass(); c != null; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(owner);
                } catch (NoSuchFieldException e) {
                    // look in the superclass
                }
            }
            throw new NoSuchFieldException(name);
        } catch (Exception e) {
            throw new IllegalStateException(name + ": " + e);
        }
    }

    public static String describe() {
        GameHost h = hostOrNull();
        return h == null ? "no GameHost" : "XMain.state=" + h.state + " screen.state=" + screenState();
    }

    private static boolean contains(int[] a, int v) {
        for (int i = 0; i < a.length; i++) {
            if (a[i] == v) {
                return true;
            }
        }
        return false;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Writes MicroEmulator's resizable device, resized to WIDTH x HEIGHT with the whole display
     * paintable, to test-device/device.xml under the test classes dir and returns that
     * class-path resource name.
     */
    private static String writeDevice() {
        try {
            InputStream in = GameDriver.class.getResourceAsStream("/org/microemu/device/resizable/device.xml");
            if (in == null) {
                throw new IllegalStateException("MicroEmulator resizable device.xml not on classpath");
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            // read returns -1 at end of stream, which ends the loop.
            for (int n; (n = in.read(b)) > 0;) {
                buf.write(b, 0, n);
            }
            in.close();
            String xml = new String(buf.toByteArray(), "UTF-8");
            String size = "<x>0</x><y>0</y><width>" + WIDTH + "</width><height>" + HEIGHT + "</height>";
            // the first <rectangle> and <paintable> are the display's own
            String patched = xml.replaceFirst("(?s)<rectangle>.*?</rectangle>", "<rectangle>" + size + "</rectangle>")
                    .replaceFirst("(?s)<paintable>.*?</paintable>", "<paintable>" + size + "</paintable>");
            // Unchanged text means neither tag was found, so the device would not be resized.
            if (patched.equals(xml)) {
                throw new IllegalStateException("device.xml not patched");
            }
            // MicroEmulator loads the descriptor with a class loader, so it goes next to the test
            // classes (target/test-classes), which are on the class path.
            File dir = new File(new File(GameDriver.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
                    "test-device");
            dir.mkdirs();
            OutputStream out = new FileOutputStream(new File(dir, "device.xml"));
            out.write(patched.getBytes("UTF-8"));
            out.close();
            // The name is relative to the class path root.
            return "test-device/device.xml";
        } catch (Exception e) {
            throw new IllegalStateException(e.toString());
        }
    }
}
