/**
 * Static geometry helpers.
 */
public final class Collision {

    private Collision() {
    }

    /**
     * Whether rectangle 1 (x1, y1, w1, h1) and rectangle 2 overlap. A zero width or height of
     * rectangle 2 counts as one pixel, so (x, y, 0, 0) tests the point (x, y).
     */
    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Only rectangle 2 is widened, so a zero-sized rectangle 2 tests a single pixel.
        if (w2 <= 0) {
            w2 = 1;
        }
        if (h2 <= 0) {
            h2 = 1;
        }
        // Edges are exclusive: x1 = 0 with w1 = 10 and x2 = 10 do not overlap.
        return x2 < x1 + w1 && x1 < x2 + w2 && y2 < y1 + h1 && y1 < y2 + h2;
    }

    /**
     * The facing after a move in direction dir (0 up, 1 down, 2 left, 3 right): left and right
     * turn to face that way, any other direction keeps the current facing.
     */
    public static int moveToward(int dir, int facing) {
        if (dir == 2 || dir == 3) {
            return dir;
        }
        return facing;
    }
}
