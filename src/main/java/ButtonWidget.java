/**
 * Moves a point in a straight line from a start to a target at a fixed speed, one step per game
 * frame (the host's frame interval). Used for sliding soft keys, camera pans, walking and flying
 * characters.
 */
public final class ButtonWidget {
    private final GameHost host;
    private final int fromX;
    private final int fromY;
    private final int toX;
    private final int toY;
    private final int speed;
    private final int direction;
    /** Straight-line distance from start to target, in pixels. */
    private final long length;
    /** Distance covered so far, in 1/1000 px. */
    private long covered;
    private int x;
    private int y;
    private boolean done;

    /**
     * A mover from (fromX, fromY) to (toX, toY) at speed pixels per second. Note the order: the
     * target comes first.
     */
    public ButtonWidget(GameHost host, int toX, int toY, int fromX, int fromY, int speed) {
        this.host = host;
        this.toX = toX;
        this.toY = toY;
        this.fromX = fromX;
        this.fromY = fromY;
        this.speed = speed;
        x = fromX;
        y = fromY;
        int dx = toX - fromX;
        int dy = toY - fromY;
        // Whole pixels, rounded down: dx 3 and dy 4 give 5.
        length = sqrt((long) dx * dx + (long) dy * dy);
        // A zero-length move is finished at once, and step() never changes the position.
        done = length == 0L;
        if (dx == 0 && dy == 0) {
            direction = -1;
        } else if (Math.abs(dx) >= Math.abs(dy)) {
            direction = dx < 0 ? 2 : 3;
        } else {
            direction = dy < 0 ? 0 : 1;
        }
    }

    /** Advances one frame: speed * interval / 1000 pixels, stopping exactly on the target. */
    public void step() {
        if (done) {
            return;
        }
        // covered is in 1/1000 px because speed (px/s) times interval (ms) gives that unit. Speed
        // 100 with interval 50 adds 5000, which is 5 px per frame.
        long total = length * 1000L;
        // A speed of zero or below jumps to the target in a single step.
        if (speed <= 0) {
            covered = total;
        } else {
            covered += (long) speed * ((XMain) host).interval;
        }
        // Overshoot is clamped, so the mover ends exactly on the target and never passes it.
        if (covered >= total) {
            covered = total;
            x = toX;
            y = toY;
            done = true;
            return;
        }
        // Scaling the whole offset by covered/total keeps the point on the straight line. The
        // division truncates toward the start.
        x = fromX + (int) ((toX - fromX) * covered / total);
        y = fromY + (int) ((toY - fromY) * covered / total);
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    /** Heading of the move: 0 up, 1 down, 2 left, 3 right (the larger axis), -1 for none. */
    public int getDirection() {
        return direction;
    }

    /** True once the target is reached. */
    public boolean isDone() {
        return done;
    }

    /** Other callers' name for step(). */
    public void update() {
        step();
    }

    /** Other callers' name for isDone(). */
    public boolean isFinished() {
        return done;
    }

    /** Other callers' name for isDone(). */
    public boolean isArrived() {
        return done;
    }

    private static long sqrt(long n) {
        if (n <= 0L) {
            return 0L;
        }
        long r = n;
        // Newton's iteration from n, stopping once the estimate no longer falls, gives the square
        // root rounded down. For n = 25: 13, 7, 5, then 5 again, so it returns 5.
        long next = (r + 1L) / 2L;
        while (next < r) {
            r = next;
            next = (r + n / r) / 2L;
        }
        return r;
    }
}
