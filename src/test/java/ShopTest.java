import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 13: the map's shop location (item 3) opens the shop (14); buying needs 25 credits; the
 * building screen (15) flies items from on hand to placed until the building is finished.
 * Credits and items are put into GameData directly: nothing in the game earns them yet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {

    private static GameHost host;

    @BeforeClass
    public static void toShopLocation() {
        assertTrue(GameDriver.describe(), GameDriver.toMainMenu());
        host = GameDriver.host();
        // play -> new game (confirmed twice) -> the map
        for (int i = 0; i < 4 && GameDriver.xState() != 2; i++) {
            GameDriver.press(GameDriver.KEY_OK);
            GameDriver.awaitXState(2, 1500);
        }
        assertTrue(GameDriver.describe(), GameDriver.awaitXState(2, 5000));
    }

    @Test
    public void a_buyingIsRefusedWithoutCredits() {
        host.data.available[1] = true;
        host.data.points = 10;
        openShop();
        GameDriver.press(GameDriver.KEY_OK);
        paint(3);
        assertEquals(14, GameDriver.screenState());
        assertEquals("A building costs 25 coins. You have 10.", GameDriver.field(host.screen.button, "text"));
        GameDriver.pressKeys(GameDriver.KEY_FIRE, GameDriver.KEY_FIRE);
        assertEquals(Boolean.FALSE, GameDriver.field(host.screen, "holdingKey"));
        assertEquals(10, host.data.points);
        GameDriver.press(GameDriver.KEY_BACK);
        assertTrue(GameDriver.describe(), GameDriver.awaitXState(2, 5000));
    }

    @Test
    public void b_buyPlaceItemsAndFinishBuilding() {
        // building 7 needs one each of items 6, 7, 8 and 9 (table 3)
        host.data.available[7] = true;
        host.data.points = 30;
        for (int item = 6; item <= 9; item++) {
            host.data.rewardCounts[item] = 1;
        }
        openShop();
        GameDriver.press(GameDriver.KEY_RIGHT);
        assertEquals(7, GameDriver.field(host.screen, "cursorIndex"));
        GameDriver.press(GameDriver.KEY_OK);
        assertTrue(GameDriver.describe(), GameDriver.awaitScreen(15, 2000));
        for (int i = 0; i < 6; i++) {
            GameDriver.press(GameDriver.KEY_RIGHT);
        }
        for (final int item : new int[] { 6, 7, 8, 9 }) {
            assertEquals(item, GameDriver.field(host.screen, "hoverIndex"));
            GameDriver.press(GameDriver.KEY_OK);
            assertTrue("item " + item + " placed", GameDriver.await(new GameDriver.Condition() {
                public boolean holds() {
                    return host.data.placedItems[item] == 1 && host.data.rewardCounts[item] == 0;
                }
            }, 3000));
            paint(1);
            GameDriver.press(GameDriver.KEY_RIGHT);
        }
        assertEquals(Boolean.TRUE, GameDriver.field(host.screen, "animating"));
        assertEquals(5, host.data.points);
        assertEquals(1, XMain.musicId);
        // the finish animation runs in paint; then the building is owned and its text shows
        assertTrue(GameDriver.await(new GameDriver.Condition() {
            public boolean holds() {
                paint(1);
                return host.data.owned[7];
            }
        }, 5000));
        assertFalse(host.data.available[7]);
        assertTrue(host.data.rewards[3]);
        for (int i = 0; i < 5 && GameDriver.screenState() == 15; i++) {
            GameDriver.press(GameDriver.KEY_FIRE);
        }
        assertEquals(14, GameDriver.screenState());
        paint(3);
        GameDriver.press(GameDriver.KEY_BACK);
        assertTrue(GameDriver.describe(), GameDriver.awaitXState(2, 5000));
    }

    /**
     * Walks from the map's start right to the shop's column, then up onto it (table 8: location
     * 3 at 390, 90); there OK opens the shop (888888 loads it, then 14).
     */
    private static void openShop() {
        assertTrue(GameDriver.describe(), GameDriver.awaitXState(2, 5000));
        hold(GameDriver.KEY_RIGHT, new GameDriver.Condition() {
            public boolean holds() {
                return mapX() >= 384;
            }
        });
        hold(GameDriver.KEY_UP, new GameDriver.Condition() {
            public boolean holds() {
                return host.data.selected == 3 && host.screen.isIdle();
            }
        });
        GameDriver.press(GameDriver.KEY_OK);
        assertTrue(GameDriver.describe(), GameDriver.awaitScreen(14, 3000));
        paint(3);
    }

    /** Holds a key until the condition holds (at most 8 s). */
    private static void hold(int key, GameDriver.Condition until) {
        host.keyPressed(key);
        boolean reached = GameDriver.await(until, 8000);
        host.keyReleased(key);
        GameDriver.sleep(200);
        assertTrue("walk with key " + key + ": " + GameDriver.describe(), reached);
    }

    private static int mapX() {
        return ((Integer) GameDriver.field(host.board, "focusX")).intValue()
                - ((Integer) GameDriver.field(host.board, "offsetX")).intValue();
    }

    /** The phone repaints every frame; headless it does not, so the test paints the screen. */
    private static void paint(int frames) {
        Image img = Image.createImage(GameDriver.WIDTH, GameDriver.HEIGHT);
        for (int i = 0; i < frames; i++) {
            host.screen.paint(img.getGraphics());
            GameDriver.sleep(50);
        }
    }
}
