import javax.microedition.lcdui.Graphics;

public final class Snake {
    private int x;
    private int y;
    private int step;
    private int direction;
    private int areaX;
    private int areaY;
    private int areaWidth;
    private int areaHeight;
    private int size;
    private int mode;
    private int moveDelay;
    private int elapsed;
    private int moving;
    private GameHost game;
    private int minDelay;
    private int maxDelay;
    private int minDelayAlt;
    private int maxDelayAlt;
    private int[][] trailPoints;
    private int[][] previousTrail;

    public Snake() {
    }

    public Snake(GameHost instance, int posX, int posY, int stepSize, int minDelay, int maxDelay, int minDelayAlt, int maxDelayAlt, int areaX, int areaY, int areaWidth, int areaHeight, int size) {
        game = instance;
        x = posX;
        y = posY;
        step = stepSize;
        moving = 1;
        pickDirection();
        // Starts facing right before updateMode so a vertical first direction still leaves a
        // defined facing. pickDirection has to run first because updateMode reads direction.
        mode = 3;
        updateMode();
        this.areaX = areaX;
        this.areaY = areaY;
        this.areaWidth = areaWidth;
        this.areaHeight = areaHeight;
        this.size = size;
        this.minDelay = minDelay;
        this.maxDelay = maxDelay;
        this.minDelayAlt = minDelayAlt;
        this.maxDelayAlt = maxDelayAlt;
        // Runs while moving is 1, so the first phase is a moving one using minDelay and maxDelay.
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

    public final int getDirection() {
        return mode;
    }

    public final void setX(int value) {
        x = value;
    }

    public final void setY(int value) {
        y = value;
    }

    private void pickDirection() {
        direction = game.screenLayout.nextInt(0, 4);
    }

    private void pickDelay() {
        if (moving == 1) {
            if (maxDelay > minDelay) {
                moveDelay = game.screenLayout.nextInt(minDelay, maxDelay);
            } else {
                // When the range is empty or inverted, a fixed 5000 ms phase is used instead of
                // asking the random source.
                moveDelay = 5000;
            }
        } else {
            if (maxDelayAlt > minDelayAlt) {
                moveDelay = game.screenLayout.nextInt(minDelayAlt, maxDelayAlt);
            } else {
                moveDelay = 5000;
            }
        }
    }

    /**
     * Only left (2) and right (3) change the facing. Up and down keep the last horizontal one, so
     * the head sprite does not flip on vertical moves.
     */
    private void updateMode() {
        switch (direction) {
            case 2:
                mode = 2;
                break;
            case 3:
                mode = 3;
                break;
            default:
                break;
        }
    }

    public final void draw(Graphics graphics) {
        if (moving == 1) {
            switch (direction) {
                case 0:
                    // Per-tick distance is step divided by ticks per second (1000 / interval)
                    // using integer division. With step 60 and interval 50 that is 60 / 20 = 3
                    // pixels; a step below the tick rate moves 0 and the snake stands still.
                    y = (int) (y - step / (1000L / ((XMain) game).interval));
                    break;
                case 1:
                    y = (int) (y + step / (1000L / ((XMain) game).interval));
                    break;
                case 2:
                    x = (int) (x - step / (1000L / ((XMain) game).interval));
                    break;
                case 3:
                    x = (int) (x + step / (1000L / ((XMain) game).interval));
                    break;
            }

            // Leaving the own area is handled first; the arena check is then skipped
            bounds: {
                if (!Collision.intersects(areaX, areaY, areaWidth, areaHeight, x, y, 1, 1)) {
                    switch (direction) {
                        case 0:
                            y = areaY + 2;
                            // This rerolls until the heading differs from the one that crossed the
                            // edge. With four possible values the loop ends, but it may go back
                            // the opposite way.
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

                // Only reached while still inside the own area, so the clamp two pixels inside the
                // arena edge matters only where the own area extends past the arena.
                if (!Collision.intersects(0, 0, game.screenLayout.width, game.screenLayout.height, x, y, 1, 1)) {
                    switch (direction) {
                        case 0:
                            y = 2;
                            do {
                                pickDirection();
                            } while (direction == 0);
                            elapsed = 0;
                            break;
                        case 1:
                            y = game.screenLayout.height - 2;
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
                            x = game.screenLayout.width - 2;
                            do {
                                pickDirection();
                            } while (direction == 3);
                            elapsed = 0;
                            break;
                    }
                }
            }

            updateMode();
        }

        // The trail shifts every tick, even while resting, so the body collapses onto the head
        // after ten still ticks.
        shiftTrail(x, y);

        // The snake alternates between moving and resting phases of moveDelay milliseconds each. A
        // new delay and direction are drawn only when a moving phase starts, so a resting phase
        // reuses the previous moving delay.
        if (elapsed >= moveDelay) {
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
            elapsed = (int) (elapsed + ((XMain) game).interval);
        }

        drawBody(graphics);
        drawHead(graphics);
    }

    /**
     * Sets position and facing directly and draws without moving or advancing the phase timer, but
     * it still pushes one trail point.
     */
    public final void draw(Graphics graphics, int x, int y, int mode) {
        this.x = x;
        this.y = y;
        this.mode = mode;
        shiftTrail(x, y);
        drawBody(graphics);
        drawHead(graphics);
    }

    /**
     * Ten points, all at the start position, so the first frames draw a body folded onto the head.
     * The third column of each point is never written here.
     */
    private void initTrail(int posX, int posY) {
        trailPoints = new int[10][3];
        previousTrail = new int[10][3];
        for (int i = 0; i < trailPoints.length; i++) {
            trailPoints[i][0] = posX;
            trailPoints[i][1] = posY;
        }
    }

    /**
     * The old points are copied first because shifting in place would overwrite each point before
     * it moves back one slot; the oldest point is dropped.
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
        game.board.drawTrailPoints(graphics, trailPoints);
    }

    private void drawHead(Graphics graphics) {
        Board board = game.board;
        // Frame 0 faces left and frame 1 is used for every other mode.
        if (mode == 2) {
            board.setSide(size, 0);
        } else {
            board.setSide(size, 1);
        }
        GameHost.renderer.draw(graphics, 2, board,
                board.host.currentFrame(2, board),
                x + board.offsetX + board.animX,
                y + board.offsetY + board.animY);
    }
}
