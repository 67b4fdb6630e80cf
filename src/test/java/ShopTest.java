import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issues 13 and 21: the map's shop location (item 3) opens the shop (14); a building costs 25
 * coins, which are the power that the free-play levels of location 0 (chapter 0) give; quitting a
 * level gives back what it added. The building screen (15) flies items from on hand to placed
 * until the building is finished. The story's progress and the items are put into GameData
 * directly.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {

    /**
     * Shared by the three tests, which run in name order: a_ leaves building 1 unbought, and b_
     * earns the coins that c_ spends.
     */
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
        assertTrue(GameDriver.describe(), GameDriver.awaitMap());
        // the story done but for its final chapter: free play opens on the map's next state 0
        for (int c = 1; c < GameData.CHAPTERS; c++) {
            host.progress.enabled[c] = true;
            host.progress.completed[c] = c != 3 && c != 5;
        }
    }

    @Test
    public void a_buyingIsRefusedWithoutCredits() {
        // Something must be on sale; with 0 coins its purchase has to be refused.
        host.progress.available[1] = true;
        openShop();
        GameDriver.press(GameDriver.KEY_OK);
        paint(3);
        assertEquals(14, GameDriver.screenState());
        // Built from the parts of text 193 and the coin count: "A building costs" 25 "coins. You
        // have" 0 ".".
        assertEquals("A building costs 25 coins. You have 0.", GameDriver.field(host.screen.button, "text"));
        // Neither fire may charge anything or leave a status shown.
        GameDriver.pressKeys(GameDriver.KEY_FIRE, GameDriver.KEY_FIRE);
        assertEquals(Boolean.FALSE, GameDriver.field(host.screen, "statusShown"));
        assertEquals(0, host.progress.power);
        GameDriver.press(GameDriver.KEY_BACK);
        assertTrue(GameDriver.describe(), GameDriver.awaitXState(2, 5000));
    }

    /** Free play's parts are cleared until 25 coins are held, then a level is quit. */
    @Test
    public void b_freePlayEarnsCoinsAndQuittingKeepsThoseHeldBefore() {
        assertTrue(GameDriver.describe(), GameDriver.awaitXState(2, 5000));
        GameDriver.sleep(500);
        assertTrue(host.progress.hasSelection());
        walk(0);
        enterFreePlay();
        // Turns on the cheats that hitUntil relies on for NUM1 and NUM0.
        GameDriver.typeKeys("#64*");
        // Each pass plays one level up to scene 38 and checks that power grew. Then OK on the
        // intro (10) starts the next level (xState 1).
        while (host.progress.power < 25) {
            int before = host.progress.power;
            hitUntil(38);
            assertTrue("power from the broken blocks", host.progress.power > before);
            assertTrue(GameDriver.describe(), GameDriver.awaitScreen(10, 15000));
            GameDriver.sleep(500);
            GameDriver.press(GameDriver.KEY_OK);
            assertTrue(GameDriver.describe(), GameDriver.awaitXState(1, 3000));
            GameDriver.sleep(1500);
        }
        // held counts the coins from before this level. hitUntil(-1) stops after the first break,
        // so the level has added power but is not finished.
        int held = host.progress.power;
        hitUntil(-1);
        assertTrue(host.progress.power > held);
        // the pause menu's quit (row 4), confirmed: free play's intro, left (asked first)
        GameDriver.press(GameDriver.KEY_BACK);
        for (int i = 0; i < 4; i++) {
            GameDriver.press(GameDriver.KEY_DOWN);
        }
        GameDriver.pressKeys(GameDriver.KEY_FIRE, GameDriver.KEY_OK);
        assertTrue(GameDriver.describe(), GameDriver.awaitScreen(10, 5000));
        // Quitting takes back only what this level added, not what was earned before.
        assertEquals(held, host.progress.power);
        GameDriver.sleep(500);
        GameDriver.pressKeys(GameDriver.KEY_BACK, GameDriver.KEY_OK);
        assertTrue(GameDriver.describe(), GameDriver.awaitXState(2, 5000));
    }

    @Test
    public void c_buyPlaceItemsAndFinishBuilding() {
        // building 7 needs one each of items 6 and 9 (table 3)
        host.progress.available[7] = true;
        int coins = host.progress.power;
        host.progress.rewardCounts[6] = 1;
        host.progress.rewardCounts[9] = 1;
        openShop();
        // Buildings 1 and 7 are on sale; one right must land on 7.
        GameDriver.press(GameDriver.KEY_RIGHT);
        assertEquals(7, GameDriver.field(host.screen, "cursorIndex"));
        GameDriver.press(GameDriver.KEY_OK);
        assertTrue(GameDriver.describe(), GameDriver.awaitScreen(15, 2000));
        for (final int item : new int[] { 6, 9 }) {
            // At most ten rights move the inventory hover up to the item. 6 comes before 9, so the
            // second search carries on from the first.
            for (int i = 0; i < 10
                    && ((Integer) GameDriver.field(host.screen, "hoverIndex")).intValue() < item; i++) {
                GameDriver.press(GameDriver.KEY_RIGHT);
            }
            assertEquals(item, GameDriver.field(host.screen, "hoverIndex"));
            GameDriver.press(GameDriver.KEY_OK);
            // The item flies from on hand to placed, so both counts change only after the
            // animation; hence the wait.
            assertTrue("item " + item + " placed", GameDriver.await(new GameDriver.Condition() {
                public boolean holds() {
                    return host.progress.placedItems[item] == 1 && host.progress.rewardCounts[item] == 0;
                }
            }, 3000));
            // Headless, frames advance only through paint, so one is drawn after each placement.
            paint(1);
        }
        assertEquals(Boolean.TRUE, GameDriver.field(host.screen, "unlockPlaying"));
        // With both items placed the building is finished, and 25 coins are charged once, out of
        // what b_ earned.
        assertEquals(coins - 25, host.progress.power);
        assertEquals(1, XMain.musicId);
        // the finish animation runs in paint; then the building is owned and its text shows
        assertTrue(GameDriver.await(new GameDriver.Condition() {
            public boolean holds() {
                paint(1);
                return host.progress.owned[7];
            }
        }, 5000));
        assertFalse(host.progress.available[7]);
        assertTrue(host.progress.rewards[3]);
        // Building 7's pages are builtTexts[6] (text 179), which has two pages. Fire turns them
        // until the shop (14) is back, with five presses at most.
        for (int i = 0; i < 5 && GameDriver.screenState() == 15; i++) {
            GameDriver.press(GameDriver.KEY_FIRE);
        }
        assertEquals(14, GameDriver.screenState());
        paint(3);
        GameDriver.press(GameDriver.KEY_BACK);
        assertTrue(GameDriver.describe(), GameDriver.awaitXState(2, 5000));
    }

    /** Walks to the shop (location 3); there OK opens it (888888, then 14). */
    private static void openShop() {
        assertTrue(GameDriver.describe(), GameDriver.awaitXState(2, 5000));
        walk(3);
        GameDriver.press(GameDriver.KEY_OK);
        assertTrue(GameDriver.describe(), GameDriver.awaitScreen(14, 3000));
        paint(3);
    }

    /** Walks sideways to location item's column, then up or down onto it (table 8 centres). */
    private static void walk(final int item) {
        assertTrue(GameDriver.await(new GameDriver.Condition() {
            public boolean holds() {
                return host.board != null && host.board.state == 0 && host.screen.isIdle();
            }
        }, 5000));
        // locationBoxes hold the centres from table 8, e.g. the shop (3) at x 390, y 90.
        final int x = host.screen.locationBoxes[item][0];
        final boolean right = mapX() < x;
        hold(right ? GameDriver.KEY_RIGHT : GameDriver.KEY_LEFT, new GameDriver.Condition() {
            public boolean holds() {
                // A 6 px band around the centre ends the hold; boxes are 48 px wide, so the player
                // stops well inside.
                return right ? mapX() >= x - 6 : mapX() <= x + 6;
            }
        });
        // Map coordinates are the player's position minus the scroll offset, as in mapX.
        int y = ((Integer) GameDriver.field(host.board, "playerY")).intValue()
                - ((Integer) GameDriver.field(host.board, "offsetY")).intValue();
        // The vertical hold ends on the selection, not on a coordinate.
        hold(y > host.screen.locationBoxes[item][1] ? GameDriver.KEY_UP : GameDriver.KEY_DOWN, new GameDriver.Condition() {
            public boolean holds() {
                return host.progress.selected == item;
            }
        });
        assertTrue(GameDriver.await(new GameDriver.Condition() {
            public boolean holds() {
                return host.screen.isIdle();
            }
        }, 3000));
    }

    /** Location 0's fairy dialog, level map and intro go on with fire until the level runs. */
    private static void enterFreePlay() {
        GameDriver.fireUntilLevel();
        assertTrue(GameDriver.describe(), GameDriver.awaitXState(1, 3000));
        assertEquals(0, host.progress.getChapter());
        GameDriver.sleep(1500);
    }

    /**
     * With the cheats on, NUM1 gives 99 moves and NUM0 grows every block to size 4; then the cursor
     * sweeps the board row by row and hits each cell, until the level's scene is the given one (-1:
     * after the first break).
     */
    private static void hitUntil(final int sceneId) {
        final int power = host.progress.power;
        GameDriver.Condition done = new GameDriver.Condition() {
            public boolean holds() {
                return sceneId == -1 ? host.progress.power > power : host.scene.sceneId == sceneId;
            }
        };
        // At most three sweeps. Each first retypes "10" for fresh moves and size-4 blocks.
        for (int sweep = 0; sweep < 3 && !done.holds(); sweep++) {
            GameDriver.typeKeys("10");
            // Seven presses each way reach the top-left cell from anywhere on a board up to 7
            // cells wide.
            for (int i = 0; i < 7; i++) {
                GameDriver.pressKeys(GameDriver.KEY_UP, GameDriver.KEY_LEFT);
            }
            for (int row = 0; row < 5 && !done.holds(); row++) {
                for (int col = 0; col < 7 && !done.holds(); col++) {
                    GameDriver.press(GameDriver.KEY_FIRE);
                    // Up to 600 ms per hit lets a burst chain play out, so the sweep stops as soon
                    // as the goal is met.
                    GameDriver.await(done, 600);
                    GameDriver.press(GameDriver.KEY_RIGHT);
                }
                GameDriver.press(GameDriver.KEY_DOWN);
                for (int i = 0; i < 7; i++) {
                    GameDriver.press(GameDriver.KEY_LEFT);
                }
            }
        }
        assertTrue(GameDriver.describe() + " scene " + host.scene.sceneId, GameDriver.await(done, 5000));
    }

    /** Holds a key until the condition holds (at most 8 s). */
    private static void hold(int key, GameDriver.Condition until) {
        // The key is released whether or not the condition held, and before the assert, so no held
        // key carries into the next walk or test.
        host.keyPressed(key);
        boolean reached = GameDriver.await(until, 8000);
        host.keyReleased(key);
        GameDriver.sleep(200);
        assertTrue("walk with key " + key + ": " + GameDriver.describe(), reached);
    }

    private static int mapX() {
        return ((Integer) GameDriver.field(host.board, "playerX")).intValue()
                - ((Integer) GameDriver.field(host.board, "offsetX")).intValue();
    }

    /** The phone repaints every frame; headless it does not, so the test paints the screen. */
    private static void paint(int frames) {
        // An offscreen image stands in for the display.
        Image img = Image.createImage(GameDriver.WIDTH, GameDriver.HEIGHT);
        for (int i = 0; i < frames; i++) {
            host.screen.paint(img.getGraphics());
            GameDriver.sleep(50);
        }
    }
}
