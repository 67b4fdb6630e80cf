/*
 * Simulates and draws a wandering snake that moves inside its own rectangle and inside the screen.
 * It switches between moving and resting phases that are timed in milliseconds. The first draw
 * overload advances the simulation and renders it in a single call. Each call adds host.interval
 * to the clock, so it must run once per tick. The other overload only places and renders the snake
 * from outside. Random choices come from host.screenLayout.nextInt, and rendering goes through
 * host.board and GameHost.spriteRenderer.
 */
import javax.microedition.lcdui.Graphics;

public final class Snake {
    private int x;
    private int y;
    private int speed;
    /**
     * Movement code in draw reads 0 as up (y decreases), 1 as down, 2 as left and 3 as right.
     */
    private int direction;
    private int areaX;
    private int areaY;
    private int areaWidth;
    private int areaHeight;
    private int spriteGroup;
    /**
     * updateFacing only ever stores 2 or 3, while the positioning draw overload may store any
     * value.
     */
    private int facing;
    /**
     * Length of the current phase in milliseconds, compared against elapsed in draw.
     */
    private int phaseTime;
    private int elapsed;
    /**
     * 1 while moving and 0 while resting; no other value is assigned.
     */
    private int moving;
    private GameHost host;
    private int minMoveTime;
    private int maxMoveTime;
    private int minRestTime;
    private int maxRestTime;
    /**
     * Ten rows of x, y and an unused third column; row 0 is the newest position and row 9 the
     * oldest.
     */
    private int[][] trailPoints;
    /**
     * Scratch copy that lets shiftTrail move rows down without overwriting entries it still has to
     * read.
     */
    private int[][] previousTrail;

    public Snake() {
    }

    /**
     * host is assigned first because pickDirection and pickDelay both read host.screenLayout.
     */
    public Snake(GameHost instance, int posX, int posY, int stepSize, int minMoveTime, int maxMoveTime, int minRestTime, int maxRestTime, int areaX, int areaY, int areaWidth, int areaHeight, int spriteGroup) {
        host = instance;
        x = posX;
        y = posY;
        speed = stepSize;
        moving = 1;
        pickDirection();
        // Starts facing right before updateFacing so a vertical first direction still leaves a
        // defined facing. pickDirection has to run first because updateFacing reads direction.
        facing = 3;
        updateFacing();
        this.areaX = areaX;
        this.areaY = areaY;
        this.areaWidth = areaWidth;
        this.areaHeight = areaHeight;
        this.spriteGroup = spriteGroup;
        this.minMoveTime = minMoveTime;
        this.maxMoveTime = maxMoveTime;
        this.minRestTime = minRestTime;
        this.maxRestTime = maxRestTime;
        // Runs while moving is 1, so the first phase is a moving one using minMoveTime and maxMoveTime.
        pickDelay();
        elapsed = 0;
        initTrail(x, y);
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final int getFacing() {
        return facing;
    }

    public final void setX(int value) {
        x = value;
    }

    public final void setY(int value) {
        y = value;
    }

    private void pickDirection() {
        // The result is used as a direction code, and draw moves the snake only for values 0 to 3.
        direction = host.screenLayout.nextInt(0, 4);
    }

    /**
     * An empty or inverted range falls back to 5000 ms; for example, minMoveTime 1000 and
     * maxMoveTime 1000 gives 5000, not 1000.
     */
    private void pickDelay() {
        if (moving == 1) {
            if (maxMoveTime > minMoveTime) {
                phaseTime = host.screenLayout.nextInt(minMoveTime, maxMoveTime);
            } else {
                phaseTime = 5000;
            }
        } else {
            if (maxRestTime > minRestTime) {
                phaseTime = host.screenLayout.nextInt(minRestTime, maxRestTime);
            } else {
                phaseTime = 5000;
            }
        }
    }

    /**
     * Vertical directions leave facing unchanged, so a snake moving up or down keeps its last
     * horizontal head frame.
     */
    private void updateFacing() {
        switch (direction) {
            case 2:
                facing = 2;
                break;
            case 3:
                facing = 3;
                break;
            default:
                break;
        }
    }

    public final void draw(Graphics graphics) {
        if (moving == 1) {
            switch (direction) {
                case 0:
                    // Per-tick distance is speed divided by ticks per second (1000 / interval)
                    // using integer division. With speed 60 and interval 50 that is 60 / 20 = 3
                    // pixels; a speed below the tick rate moves 0 and the snake stands still.
                    y = (int) (y - speed / (1000L / host.interval));
                    break;
                case 1:
                    y = (int) (y + speed / (1000L / host.interval));
                    break;
                case 2:
                    x = (int) (x - speed / (1000L / host.interval));
                    break;
                case 3:
                    x = (int) (x + speed / (1000L / host.interval));
                    break;
            }

            // Leaving the own area is handled first; the arena check is then skipped
            bounds: {
                // A 1x1 box at (x, y) turns the intersection call into a point-in-rectangle test.
                // On exit, the snake is clamped 2 px inside the edge it crossed, and a new
                // direction is drawn until it differs from the escaping one. For example, with
                // areaY 40 and a step up to y 38, the snake lands at y 42. Resetting elapsed
                // restarts the current moving phase.
                if (!Collision.intersects(areaX, areaY, areaWidth, areaHeight, x, y, 1, 1)) {
                    switch (direction) {
                        case 0:
                            y = areaY + 2;
                            do {
                                pickDirection();
                            } while (direction == 0);
                            elapsed = 0;
                            break bounds;
                        case 1:
                            y = areaY + areaHeight - 2;
                            do {
                                pickDirection();
                            } while (direction == 1);
                            elapsed = 0;
                            break bounds;
                        case 2:
                            x = areaX + 2;
                            do {
                                pickDirection();
                            } while (direction == 2);
                            elapsed = 0;
                            break bounds;
                        case 3:
                            x = areaX + areaWidth - 2;
                            do {
                                pickDirection();
                            } while (direction == 3);
                            elapsed = 0;
                            break bounds;
                    }
                }

                // This check is reached only when the point is still inside the snake's own area,
                // and it clamps the snake 2 px inside the screen edges in the same way.
                if (!Collision.intersects(0, 0, host.screenLayout.width, host.screenLayout.height, x, y, 1, 1)) {
                    switch (direction) {
                        case 0:
                            y = 2;
                            do {
                                pickDirection();
                            } while (direction == 0);
                            elapsed = 0;
                            break;
                        case 1:
                            y = host.screenLayout.height - 2;
                            do {
                                pickDirection();
                            } while (direction == 1);
                            elapsed = 0;
                            break;
                        case 2:
                            x = 2;
                            do {
                                pickDirection();
                            } while (direction == 2);
                            elapsed = 0;
                            break;
                        case 3:
                            x = host.screenLayout.width - 2;
                            do {
                                pickDirection();
                            } while (direction == 3);
                            elapsed = 0;
                            break;
                    }
                }
            }

            updateFacing();
        }

        // The trail shifts on every call, including while resting, so after ten resting ticks
        // every trail point sits on the head.
        shiftTrail(x, y);

        // The snake alternates between moving and resting phases of phaseTime milliseconds each. A
        // new delay and direction are drawn only when a moving phase starts, so a resting phase
        // reuses the previous moving delay.
        if (elapsed >= phaseTime) {
            elapsed = 0;
            if (moving == 1) {
                moving = 0;
            } else {
                moving = 1;
            }
            if (moving == 1) {
                pickDelay();
                pickDirection();
            }
        } else {
            // The tick on which the phase flips adds nothing to elapsed. With interval 50 and
            // phaseTime 1000, elapsed reaches 1000 after 20 calls, and the 21st call switches the
            // phase.
            elapsed = (int) (elapsed + host.interval);
        }

        drawBody(graphics);
        drawHead(graphics);
    }

    /**
     * Moves the snake to a caller-given position and facing, with no movement step, phase timing
     * or bounds checks, then updates the trail and draws.
     */
    public final void draw(Graphics graphics, int x, int y, int facing) {
        this.x = x;
        this.y = y;
        this.facing = facing;
        shiftTrail(x, y);
        drawBody(graphics);
        drawHead(graphics);
    }

    private void initTrail(int posX, int posY) {
        trailPoints = new int[10][3];
        previousTrail = new int[10][3];
        for (int i = 0; i < trailPoints.length; i++) {
            trailPoints[i][0] = posX;
            trailPoints[i][1] = posY;
        }
    }

    /**
     * The whole trail is copied first, then each row i+1 takes the old row i. The oldest point
     * falls off the end, and the third column is never touched.
     */
    private void shiftTrail(int currentX, int currentY) {
        for (int i = 0; i < trailPoints.length; i++) {
            previousTrail[i][0] = trailPoints[i][0];
            previousTrail[i][1] = trailPoints[i][1];
        }
        trailPoints[0][0] = currentX;
        trailPoints[0][1] = currentY;
        for (int i = 0; i < trailPoints.length - 1; i++) {
            trailPoints[i + 1][0] = previousTrail[i][0];
            trailPoints[i + 1][1] = previousTrail[i][1];
        }
    }

    private void drawBody(Graphics graphics) {
        // The trail array is passed to the board directly rather than as a copy.
        host.board.drawTrailPoints(graphics, trailPoints);
    }

    private void drawHead(Graphics graphics) {
        Board board = host.board;
        // Frame 0 faces left and frame 1 is used for every other facing.
        if (facing == 2) {
            board.setSide(spriteGroup, 0);
        } else {
            board.setSide(spriteGroup, 1);
        }
        // The head is drawn at the snake position plus the board's offset and pan, so x and y are
        // board coordinates rather than screen coordinates.
        GameHost.spriteRenderer.draw(graphics, 2, board,
                host.currentFrame(2, board),
                x + board.offsetX + board.panX,
                y + board.offsetY + board.panY);
    }
}
