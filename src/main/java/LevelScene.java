/*
 * Runs one level of a grid puzzle: handleInput, update and render each dispatch on sceneId, or
 * serve the pause menu while host.inputLocked is set. startLevel builds the board from tile
 * layers. In play, selecting a cell raises its block kind or breaks a kind-4 block, which fires
 * four fixed-point shots that damage the blocks they reach. Finished breaks add score and a combo
 * that pays back moves, and an optional enemy knocks blocks back to kind 1 until it leaves or a
 * bomb drives it off. Break completion, enemy drops and the move bonus advance inside the drawing
 * methods, so play progresses only while render runs.
 */
import javax.microedition.lcdui.Graphics;

public final class LevelScene {
    /**
     * Current scene, read by handleInput, update and render to choose what to do. Change it
     * through changeScene so that exit and entry actions run. startLevel sets it to -1 directly so
     * that its later changeScene(0) is never skipped.
     */
    public int sceneId;
    /**
     * Sprite selection handed to GameHost.spriteRenderer together with this object. Every draw and
     * frameCount call in this class is preceded by setSprite, so a call made without a fresh
     * setSprite would reuse whatever was selected last.
     */
    public int spriteSet;
    public int spriteAnim;
    /**
     * Board layout indexed [col][row]. A null entry is a hole: it holds no cell, stops shots and
     * blocks the cursor. Its dimensions fix gridWidth and gridHeight.
     */
    private Object[][] tiles;
    /**
     * Optional second layer of Tile objects, present only when hasKinds. Each non-null Tile's type
     * becomes the starting kind of its cell, with types 5 and 6 turned into special kinds 13 and
     * 15.
     */
    private Object[][] tileObjects;
    // cells[i]: x, y, kind, then animation state ([10] is the hit spark frame, -1 when idle)
    private int[][] cells;
    // four shots per cell: x, y, x << 6, y << 6, speed x, speed y, direction, stopped, frame, active
    private int[][] sprites;
    /**
     * Half the layout width and height; the board and the background sprites are centred on this
     * point.
     */
    private int centerX;
    private int centerY;
    private int gridWidth;
    private int gridHeight;
    /**
     * Board size in pixels, 30 per column or row.
     */
    private int boardWidth;
    private int boardHeight;
    /**
     * Screen position of the centre of cell (0,0). Example: a 240-wide screen gives centerX 120,
     * and seven columns give boardWidth 210, so originX = 120 - 105 + 15 = 30 and column 0 spans x
     * 15 to 45.
     */
    private int originX;
    private int originY;
    /**
     * Number of non-null tiles. It fixes the length of cells, of sprites (four per cell) and of
     * effects (one more than cells).
     */
    private int cellCount;
    private int emptyCount;
    /**
     * Cursor cell in grid coordinates. moveCursor changes them one step at a time and only onto
     * non-null tiles.
     */
    private int cursorCol;
    private int cursorRow;
    /**
     * Pixel target of the cursor, recomputed by updateAnchor from cursorCol and cursorRow.
     */
    private int cursorPx;
    private int cursorPy;
    private int specialBudget = 999;
    /**
     * Maps [col][row] to a row of cells. Filled positions get consecutive indices in column-major
     * order. Holes are also written, with the index the next filled position will take, so
     * moveCursor and the shot code reach an entry only after ruling out a hole.
     */
    private int[][] cellIndex;
    /**
     * Indices into cells of the special blocks, filled by buildCells. The timed step-up in
     * updateLogic walks only these.
     */
    private int[] specialCells;
    /**
     * True from the moment a special action is paid for until its cursor animation ends in
     * drawCursor. While it is set, the cursor cannot move, the player is not idle, and the back
     * key cannot leave scene 3.
     */
    private boolean specialInUse = false;
    private int specialFrame = 0;
    /**
     * Level timer, created fresh in startLevel with timeLimit as its duration. Dialogs, the menu
     * and the clear scene pause it, and entry into scene 0 resumes it.
     */
    public Stopwatch stopwatch;
    /**
     * Milliseconds of play counted before the enemy appears, compared against enemyDelay.
     */
    private int enemyTimer;
    /**
     * Breaks finished since the player was last idle. updateLogic zeroes it on every tick where
     * isIdle is true.
     */
    private int combo;
    /**
     * Moves earned by combos, each adding combo minus comboThreshold. It is paid at the end of the
     * bonus display, or early when a new combo starts while the old bonus is still shown.
     */
    private int comboBonus;
    private int bonusFrame;
    /**
     * True while the earned bonus is on screen: first as text for 800 ms counted in bonusDelay,
     * then as a spark over the move counter.
     */
    private boolean bonusShowing;
    private int bonusDelay;
    /**
     * True while a combo longer than comboThreshold is still running. Moves stay disabled until it
     * ends and its bonus has been paid.
     */
    private boolean comboActive;
    /**
     * Milliseconds spent in the clear scene 38 after the combo and bonus finish. The scene moves
     * on at 5000 with sound enabled, or at 2500 without.
     */
    private int clearTimer;
    /**
     * Item given for finishing this level, or -1 when there is none, taken from
     * host.progress.rewardOf.
     */
    private int rewardIndex;
    /**
     * An enemy is due in this level but has not yet arrived.
     */
    private boolean enemyPending;
    /**
     * Milliseconds before the enemy arrives, drawn at level start.
     */
    private int enemyDelay;
    /**
     * Number of blocks the enemy knocks back before it leaves.
     */
    private int enemyShots;
    /**
     * Enemy variant, -1 when the level has none. Type 0 shows a beam after a bomb and shrinks it
     * before vanishing; type 1 uses sprite set 25 where type 0 uses 12.
     */
    private int enemyType;
    /**
     * Cell the tutorial points at, or -1. While it is set during tutorials 0 to 2, the player can
     * act only with the cursor on it, and drawTiles keeps that cell's highlight looping.
     */
    private int tutorialCell;
    private GameHost host;
    /**
     * Makes scene 38 start its sparkle once, on the first frame after the combo and bonus have
     * finished.
     */
    private boolean fireworksPending;
    /**
     * Milliseconds spent in scene 44 or 45 before moving on to 41.
     */
    private int failTimer;
    /**
     * Set at level start and consumed the first time the chapter 2 offer dialog opens, so it opens
     * at most once per level.
     */
    private boolean offerQueued;
    /**
     * True while that offer dialog is open. It freezes the cursor and routes the down and select
     * keys to the dialog.
     */
    private boolean offerShowing;
    /**
     * Whether openMenu found the stopwatch running; closing the menu resumes it only in that case.
     */
    private boolean timerWasRunning = true;
    /**
     * The pause menu is placed this many pixels above the screen centre.
     */
    private int menuOffset = 25;
    /**
     * True from the enemy's arrival until it reaches its exit. setPhase does nothing while it is
     * false.
     */
    private boolean enemyActive;
    /**
     * Bomb button: 1 or 2 picks the icon pair, and -1 hides the button and disables the bomb
     * through canBomb.
     */
    private int leftSlot;
    /**
     * Special button: 0 when shown, -1 when hidden.
     */
    private int rightSlot;
    /**
     * Range for the number of randomly placed specials on boards without a kind layer.
     */
    private int spawnMin;
    private int spawnMax;
    /**
     * Share, in percent, of those random specials that start as kind 13; the rest start as kind
     * 15.
     */
    private int percent;
    /**
     * Milliseconds of specialTimer between step-ups of special blocks; the product of two
     * level-data columns.
     */
    private int specialStepInterval;
    /**
     * Level duration handed to the stopwatch.
     */
    private long timeLimit;
    /**
     * True when getAnimFrames supplied a second layer, so cell kinds come from Tiles rather than
     * from the level weights.
     */
    private boolean hasKinds;
    /**
     * Whether the board has special blocks. It gates the timed step-up and hasSpecialCell.
     */
    private boolean hasSpecials;
    /**
     * Level-data percentages used by buildCells to deal block kinds on boards without a kind
     * layer.
     */
    private int weightD;
    private int weightC;
    private int weightB;
    private int weightA;
    /**
     * Set by the select key in scene 38 to leave before clearTimer runs out.
     */
    private boolean exitArmed = false;
    /**
     * Set by the select key in scenes 44 and 45 to skip their wait.
     */
    private boolean returnQueued = false;
    /**
     * Cleared while a combo runs and set again in drawCounter once the bonus has been paid. canAct
     * requires it.
     */
    private boolean moveEnabled;
    /**
     * When set, the move counter and its bonus display are drawn and advanced only on even frames.
     */
    public boolean blinking;
    /**
     * Milliseconds of play counted while hasSpecials, read by the step-up schedule.
     */
    private int specialTimer;
    /**
     * Recomputed each logic tick: a bomb slot exists and power covers bombCost.
     */
    private boolean canBomb;
    /**
     * Recomputed each logic tick: not in scene 3 and power covers specialCost.
     */
    private boolean canUseSpecial;
    /**
     * Where the cursor last settled. drawCursor draws halfway from here to cursorPx on frames
     * where cursorMoving is set.
     */
    private int anchorX;
    private int anchorY;
    /**
     * Starts true so that the first updateAnchor snaps the anchor to the start cell instead of
     * gliding there.
     */
    private boolean cursorMoving = true;
    /**
     * Makes drawCursor show its hit sprite for one frame after a select on a non-empty cell.
     */
    private boolean cursorHit;
    /**
     * Seven colours of the current theme. Entries 0 to 5 fill the background bands and entry 6
     * outlines the grid cells.
     */
    private int[] palette;
    /**
     * Vertical inset of each background band: band i covers y from yOffsets[i] to height -
     * yOffsets[i]. drawBackground uses the first six entries.
     */
    private int[] yOffsets = {0, 20, 27, 34, 41, 48, 55};
    /**
     * Plays a spark over the power number after a break earns power in chapter 0.
     */
    private boolean showPopup = false;
    private int popupFrame = 0;
    /**
     * Which button plays the press spark: 0 for the bomb, 1 for the special, -1 for none.
     */
    private int hintIndex;
    private int hintFrame;
    /**
     * Frame and part of drawAnimFrame's three-part block animation; resetAnim restarts both.
     */
    private int animFrame;
    private int animStage;
    /**
     * Distance off screen, on the left and the right, where the enemy enters and leaves.
     */
    private int enemyMargin;
    /**
     * Blocks knocked back by the current enemy, compared with enemyShots.
     */
    private int shotsFired;
    /**
     * Targets reached while scripted; the scripted part ends at the second.
     */
    private int scriptedArrivals;
    /**
     * Point the enemy heads for: the cell centre when scripted, 15 px above it otherwise.
     */
    private int[] targetPos;
    /**
     * Grid column and row of the target. isIdle compares it with the cursor, and the shot code
     * compares it with the cell a shot reaches.
     */
    private int[] targetCell;
    private int targetIdx;
    /**
     * Enemy position. At arrival it is the same array as spawnPos, so moving the enemy also
     * rewrites spawnPos.
     */
    private int[] enemyPos;
    private int[] spawnPos;
    private int[] exitPos;
    /**
     * Direction the enemy faces; 2 selects the other pair of sprite animations.
     */
    private int enemyFacing;
    /**
     * Path follower whose getX and getY the enemy copies each tick. pickTarget and setPhase for
     * phases 1 and 4 replace it.
     */
    private ButtonWidget mover;
    /**
     * Countdown, in logic ticks, of the 30-tick flash started on the enemy's first phase-0 tick.
     */
    private int flashTimer;
    private boolean flashing;
    /**
     * Half height of the type-0 enemy's beam. It grows after a bomb, capped at 20, and shrinks
     * once the fleeing enemy reaches the exit.
     */
    private int beamLength;
    /**
     * Beam speed per second. The per-frame step is beamSpeed / (1000 / interval), so 50 with a 50
     * ms interval gives 2 px.
     */
    private int beamSpeed;
    private int enemyFrame;
    /**
     * Milliseconds since the bomb hit; the enemy flees at 1500.
     */
    private int stunTimer;
    /**
     * Milliseconds the enemy has hovered over its target; the drop animation starts at 500.
     */
    private int dropTimer;
    private int dropFrame;
    /**
     * Enemy state: 0 arrival, 3 heading for a target, 2 dropping on it, 1 leaving, 5 held after a
     * bomb, 4 fleeing; -1 appears only as a reset value before arrival.
     */
    private int phase;
    /**
     * Set on every arrival by setPhase(0). While set, the enemy wanders to random cells without
     * dropping; after two arrivals the special story steps open their dialog scene and it is
     * cleared.
     */
    private boolean scripted;
    /**
     * Sprite sets for the blocks and shots of the current theme.
     */
    private int blockSet;
    private int shotSet;
    /**
     * Index into palettes; it also picks the background and corner sprite animations.
     */
    private int paletteIndex;
    /**
     * Number of live particles; effectsActive is cleared when it drops below 1.
     */
    private int activeEffects;
    /**
     * One row of seven packed colours per theme, selected by paletteIndex.
     */
    private int[][] palettes;
    /**
     * Distance from the right edge at which the challenge score number starts.
     */
    private int scoreOffset;
    /**
     * Challenge moves carried between stages: stored when scene 36 advances and restored by
     * resetMoves once the score is non-zero.
     */
    private int savedChallengeMoves;
    private boolean effectsActive;
    /**
     * Particle rows, one per cell plus one: [0] and [1] position, [5] remaining frames, [6] active
     * flag, [7] and [8] per-frame offset.
     */
    private int[][] effects;
    /**
     * Scratch counters for drawGrid, indexed row * 7 + col and cleared before each cell is drawn.
     * The 42 entries cover indices up to 41.
     */
    private int[] outerCornerDrawn;
    private int[] innerCornerDrawn;
    private int[] gapPixelDrawn;

    /**
     * Builds the scene for a host and starts level 0 at once, so host.screen, host.progress and
     * host.screenLayout must already exist.
     */
    public LevelScene(GameHost host) {
        XMain.getInstance();
        animFrame = 0;
        animStage = 0;
        enemyMargin = 50;
        flashTimer = 0;
        flashing = false;
        beamLength = 0;
        beamSpeed = 50;
        enemyFrame = 0;
        blockSet = 13;
        shotSet = 14;
        palettes = new int[][]{{278, 7220, 13133, 18017, 21617, 23931, 24953},
                {4604945, 6116612, 8944642, 10720513, 12167169, 13482496, 8542208},
                {6500933, 9122132, 11747949, 13848449, 15489681, 16736926, 13102723},
                {788767, 1511998, 2169175, 2563686, 2892404, 3089533, 8412671},
                {1713167, 4474658, 6973235, 8616766, 9734213, 10720588, 11184971},
                {791, 5665, 10027, 12592, 14644, 16440, 1134080},
                {659241, 2564162, 4271961, 5454184, 6439541, 7359105, 12628470},
                {594218, 1978184, 3427686, 4416123, 5272973, 6129567, 8507887}};
        scoreOffset = 80;
        // Challenge moves start from the game-wide default until a stage stores its own count.
        savedChallengeMoves = GameData.CHALLENGE_MOVES;
        effectsActive = false;
        outerCornerDrawn = new int[42];
        innerCornerDrawn = new int[42];
        gapPixelDrawn = new int[42];
        this.host = host;
        startLevel(0);
    }

    /**
     * Sets the same defaults as the host constructor without keeping a host or starting a level.
     */
    public LevelScene() {
        XMain.getInstance();
        animFrame = 0;
        animStage = 0;
        enemyMargin = 50;
        flashTimer = 0;
        flashing = false;
        beamLength = 0;
        beamSpeed = 50;
        enemyFrame = 0;
        blockSet = 13;
        shotSet = 14;
        palettes = new int[][]{{278, 7220, 13133, 18017, 21617, 23931, 24953},
                {4604945, 6116612, 8944642, 10720513, 12167169, 13482496, 8542208},
                {6500933, 9122132, 11747949, 13848449, 15489681, 16736926, 13102723},
                {788767, 1511998, 2169175, 2563686, 2892404, 3089533, 8412671},
                {1713167, 4474658, 6973235, 8616766, 9734213, 10720588, 11184971},
                {791, 5665, 10027, 12592, 14644, 16440, 1134080},
                {659241, 2564162, 4271961, 5454184, 6439541, 7359105, 12628470},
                {594218, 1978184, 3427686, 4416123, 5272973, 6129567, 8507887}};
        scoreOffset = 80;
        savedChallengeMoves = GameData.CHALLENGE_MOVES;
        effectsActive = false;
        outerCornerDrawn = new int[42];
        innerCornerDrawn = new int[42];
        gapPixelDrawn = new int[42];
    }

    /**
     * Scene exit actions run first, then the sparkle stops, then entry actions. A change to the
     * current scene does nothing.
     */
    public final void changeScene(int newScene) {
        if (sceneId != newScene) {
            // Exit actions of the scene being left.
            switch (sceneId) {
                case 3:
                    // Leaving special mode drops a special that was paid for but not yet finished.
                    specialInUse = false;
                    break;
                case 38:
                    // Leaving the clear scene after the last challenge stage ends the run: state
                    // 3, then the high-score entry when the score beats the fifth stored score,
                    // otherwise the results screen with scoreSaved cleared.
                    if (host.screen.challengeMode && host.screen.challengeStage == host.screen.challengeLevels.length) {
                        ((XMain) host).setState(3);
                        if (host.screen.score > host.screen.highScores[4]) {
                            host.screen.setScreenState(999);
                            host.screen.newHighScore = true;
                            break;
                        }
                        host.screen.scoreSaved = false;
                        host.screen.setScreenState(100);
                    }
                    break;
                default:
                    break;
            }
            // The old scene's sparkle is stopped before any entry action can start a new one.
            if (host.screen != null) {
                host.screen.stopSparkle();
            }
            sceneId = newScene;
            // Entry actions of the new scene.
            switch (sceneId) {
                case 0: {
                    // Background music is restarted only in host state 1.
                    if (((XMain) host).state == 1) {
                        host.playSound(host.screen.currentBgm());
                    }
                    // The first entry into play starts the stopwatch from now; later entries
                    // resume it if a dialog, the menu or another scene paused it.
                    if (!stopwatch.started) {
                        stopwatch.startTime = System.currentTimeMillis();
                        stopwatch.started = true;
                        stopwatch.update();
                    }
                    if (stopwatch.paused) {
                        stopwatch.resume();
                    }
                    return;
                }
                case 3:
                    if (((XMain) host).state == 1) {
                        host.playSound(host.screen.currentBgm());
                    }
                    specialInUse = false;
                    specialFrame = 0;
                    return;
                case 36:
                    host.stopSound();
                    // Story mode credits the level reward and shows its message, while challenge
                    // mode advances to the next stage.
                    if (!host.screen.challengeMode) {
                        if (rewardIndex != -1) {
                            host.progress.rewardCounts[rewardIndex]++;
                            host.screen.setText(new StringBuffer().append(host.screen.rewardMessage[0]).append(" ")
                                    .append(host.screen.itemNames[rewardIndex]).append(host.screen.rewardMessage[1])
                                    .toString());
                            return;
                        }
                        break;
                    }
                    host.screen.challengeStage++;
                    return;
                case 37:
                    // Scene 37 switches music on and starts track 2 only when sound is enabled.
                    if (host.screenLayout.soundEnabled) {
                        ((XMain) host).setMusicOn(true);
                        ((XMain) host).playMusic(2);
                        return;
                    }
                    break;
                case 38:
                    exitArmed = false;
                    if (host.screenLayout.soundEnabled) {
                        ((XMain) host).setMusicOn(true);
                        host.startMusic(3);
                    }
                    // Clearing the board stops the clock and arms the fireworks and the exit
                    // countdown. An enemy still arriving, heading for or dropping on a target
                    // (phases 0, 2, 3) is sent fleeing.
                    stopwatch.pause();
                    fireworksPending = true;
                    clearTimer = 0;
                    if (enemyActive && phase != 4 && phase != 5 && phase != 1) {
                        setPhase(4);
                        return;
                    }
                    break;
                case 39:
                    if (((XMain) host).state == 1) {
                        host.playSound(host.screen.currentBgm());
                        return;
                    }
                    break;
                case 40:
                    // The result scenes stop the sound; 41 also has the screen show the result.
                    host.stopSound();
                    return;
                case 41:
                    host.stopSound();
                    host.screen.showResult();
                    return;
                case 42:
                    if (((XMain) host).state == 1) {
                        host.playSound(host.screen.currentBgm());
                    }
                    // Scenes 42, 43, 46 and 47 open a story dialog by id and hold the clock until
                    // input returns to play.
                    host.progress.startDialog(45);
                    stopwatch.pause();
                    return;
                case 43:
                    if (((XMain) host).state == 1) {
                        host.playSound(host.screen.currentBgm());
                    }
                    host.progress.startDialog(57);
                    stopwatch.pause();
                    return;
                case 44:
                    // The fail scenes 44 and 45 restart their wait and forget an earlier skip
                    // request.
                    returnQueued = false;
                    if (host.screenLayout.soundEnabled) {
                        ((XMain) host).playMusic(2);
                    }
                    failTimer = 0;
                    return;
                case 45:
                    returnQueued = false;
                    if (host.screenLayout.soundEnabled) {
                        ((XMain) host).playMusic(2);
                    }
                    failTimer = 0;
                    return;
                case 46:
                    if (((XMain) host).state == 1) {
                        host.playSound(host.screen.currentBgm());
                    }
                    host.progress.startDialog(126);
                    stopwatch.pause();
                    return;
                case 47:
                    if (((XMain) host).state == 1) {
                        host.playSound(host.screen.currentBgm());
                    }
                    host.progress.startDialog(127);
                    stopwatch.pause();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles the key in ((XMain) host).inputPressed for the current scene, or the pause menu
     * while input is locked. The pairs 3/12, 4/18, 5/14 and 6/16 move the cursor up, down, left
     * and right, 7/15 select, 8 is the bomb, 9 the special, and 2/21 open or close the menu.
     */
    public final void handleInput() {
        if (!host.inputLocked) {
            switch (sceneId) {
                case 0: {
                    // An open tutorial popup takes every key; only the menu key still works
                    // through handleSoftKey.
                    if (host.screen.tutorialId != -1 && host.screen.tutorialActive) {
                        host.screen.handleTutorialInput();
                        handleSoftKey();
                        return;
                    }
                    switch (((XMain) host).inputPressed) {
                        case 3:
                        case 12:
                            moveCursor(0);
                            break;
                        case 4:
                        case 18:
                            moveCursor(1);
                            // During chapter 2's opening offer, the down key also steps the
                            // dialog; once it is done, the purchase is committed and the paused
                            // clock resumes.
                            if (host.progress.getChapter() == 2 && host.progress.stage == 0 && host.progress.step == 2
                                    && host.progress.hasOffer() && host.progress.power >= host.screen.specialCost
                                    && offerShowing) {
                                if (host.screen.isDialogDone()) {
                                    host.progress.commitPurchase();
                                    offerShowing = false;
                                    stopwatch.resume();
                                    break;
                                }
                                host.screen.stepDialog();
                            }
                            break;
                        case 5:
                        case 14:
                            moveCursor(2);
                            break;
                        case 6:
                        case 16:
                            moveCursor(3);
                            break;
                        case 7:
                        case 15: {
                            // While the offer dialog shows, select drives the dialog and cannot
                            // touch the board.
                            if (host.progress.getChapter() == 2 && host.progress.stage == 0 && host.progress.step == 2
                                    && host.progress.hasOffer() && host.progress.power >= host.screen.specialCost
                                    && offerShowing) {
                                if (host.screen.isDialogDone()) {
                                    host.progress.commitPurchase();
                                    offerShowing = false;
                                    stopwatch.resume();
                                    break;
                                }
                                host.screen.stepDialog();
                                break;
                            }
                            // A select needs the player idle with moves enabled. In chapter 2's
                            // opening step 2 it also waits until the move, block and skill
                            // tutorials are no longer pending.
                            if (canAct() && (host.progress.getChapter() != 2 || host.progress.stage != 0 || host.progress.step != 2
                                    || !(host.progress.tutorialMovePending || host.progress.tutorialBlockPending
                                            || host.progress.tutorialSkillPending))) {
                                // Kinds 1 to 3 rise one kind and start their upgrade animation,
                                // and kind 4 starts breaking, each for one move. Empty cells and
                                // specials cost nothing. Example: a kind 2 cell becomes kind 3 and
                                // challenge moves drop from 5 to 4.
                                int cell = cellIndex[cursorCol][cursorRow];
                                if (host.screen.challengeMode) {
                                    if (host.progress.challengeMoves > 0) {
                                        switch (cells[cell][2]) {
                                            case 1:
                                            case 2:
                                            case 3:
                                                cells[cell][2]++;
                                                cells[cell][8] = 1;
                                                cells[cell][9] = 0;
                                                host.progress.challengeMoves--;
                                                break;
                                            case 4:
                                                cells[cell][6] = 1;
                                                cells[cell][7] = 0;
                                                host.progress.challengeMoves--;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                } else if (host.progress.moves > 0) {
                                    switch (cells[cell][2]) {
                                        case 1:
                                        case 2:
                                        case 3:
                                            cells[cell][2]++;
                                            cells[cell][8] = 1;
                                            cells[cell][9] = 0;
                                            host.progress.moves--;
                                            break;
                                        case 4:
                                            cells[cell][6] = 1;
                                            cells[cell][7] = 0;
                                            host.progress.moves--;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // The cursor hit flash shows for any non-empty cell, even when no
                                // move was spent.
                                if (cells[cellIndex[cursorCol][cursorRow]][2] != 0) {
                                    cursorHit = true;
                                }
                            }
                            break;
                        }
                        case 8:
                            // The bomb works only while the enemy is present and not leaving,
                            // fleeing or already hit, and not in the scripted story steps. It
                            // costs bombCost and holds the enemy in phase 5; hintIndex 0 plays the
                            // press spark over the bomb button.
                            if (canBomb && enemyActive && phase != 5 && phase != 4 && phase != 1 && isBombAllowed()) {
                                if (leftSlot != -1) {
                                    host.progress.power -= host.screen.bombCost;
                                    setPhase(5);
                                }
                                hintIndex = 0;
                                hintFrame = 0;
                            }
                            break;
                        case 9:
                            // In tutorial 2 step 1 the special key shows the next tutorial prompt
                            // instead of acting.
                            if (host.screen.tutorialId == 2 && host.screen.tutorialStep == 1) {
                                host.screen.showTutorial(24);
                                break;
                            }
                            // Special mode opens only with enough power, a special block on the
                            // board, a visible special button and no open offer dialog.
                            if (canUseSpecial && hasSpecialCell()) {
                                if (rightSlot != -1 && (host.progress.getChapter() != 2 || host.progress.stage != 0
                                        || host.progress.step != 2 || !host.progress.hasOffer()
                                        || host.progress.power < host.screen.specialCost || !offerShowing)) {
                                    changeScene(3);
                                }
                                hintIndex = 1;
                                hintFrame = 0;
                            }
                            break;
                        case 10:
                            // Keys honoured only when host.cheatsEnabled: 10 turns every kind 1 to
                            // 3 into kind 4, 11 sets moves to 99, 13 sets power to 100 and 19
                            // clears the level at once.
                            if (host.cheatsEnabled) {
                                for (int i = 0; i < cells.length; i++) {
                                    if (cells[i][2] == 1 || cells[i][2] == 2 || cells[i][2] == 3) {
                                        cells[i][2] = 4;
                                    }
                                }
                            }
                            break;
                        case 11:
                            if (host.cheatsEnabled) {
                                host.progress.moves = 99;
                            }
                            break;
                        case 13:
                            if (host.cheatsEnabled) {
                                host.progress.power = 100;
                            }
                            break;
                        case 19:
                            if (host.cheatsEnabled) {
                                changeScene(38);
                            }
                            break;
                        default:
                            break;
                    }
                    handleSoftKey();
                    return;
                }
                case 3: {
                    switch (((XMain) host).inputPressed) {
                        case 1:
                            // The back key leaves special mode unless a special is already
                            // running.
                            if (!specialInUse) {
                                changeScene(0);
                            }
                            break;
                        case 3:
                        case 12:
                            moveCursor(0);
                            break;
                        case 4:
                        case 18:
                            moveCursor(1);
                            break;
                        case 5:
                        case 14:
                            moveCursor(2);
                            break;
                        case 6:
                        case 16:
                            moveCursor(3);
                            break;
                        case 7:
                        case 15:
                            // A special starts only with the cursor on a kind 13, 14 or 15 cell
                            // while none is in use. Power is paid now; the cell starts breaking
                            // only when drawCursor's animation ends.
                            if (canAct()) {
                                boolean allowed;
                                check: {
                                    if (!canAct()) {
                                        allowed = false;
                                    } else if (!specialInUse) {
                                        // no special may start while another special block is still breaking
                                        for (int i = 0; i < cells.length; i++) {
                                            if ((cells[i][2] == 13 || cells[i][2] == 14 || cells[i][2] == 15)
                                                    && cells[i][7] != 0) {
                                                allowed = false;
                                                break check;
                                            }
                                        }
                                        int kind = cells[cellIndex[cursorCol][cursorRow]][2];
                                        allowed = kind == 13 || kind == 14 || kind == 15;
                                    } else {
                                        allowed = false;
                                    }
                                }
                                if (allowed) {
                                    specialInUse = true;
                                    host.progress.power -= host.screen.specialCost;
                                    specialFrame = 0;
                                }
                            }
                            break;
                        case 8:
                            if (canBomb && enemyActive && phase != 5 && phase != 4 && phase != 1 && isBombAllowed()) {
                                if (leftSlot != -1) {
                                    host.progress.power -= host.screen.bombCost;
                                    setPhase(5);
                                }
                                hintIndex = 0;
                                hintFrame = 0;
                            }
                            break;
                        case 9:
                            if (host.screen.tutorialId == 2 && host.screen.tutorialStep == 1) {
                                host.screen.showTutorial(24);
                                break;
                            }
                            if (canUseSpecial && hasSpecialCell()) {
                                if (rightSlot != -1) {
                                    changeScene(3);
                                }
                                hintIndex = 1;
                                hintFrame = 0;
                            }
                            break;
                        case 10:
                            if (host.cheatsEnabled) {
                                for (int i = 0; i < cells.length; i++) {
                                    if (cells[i][2] == 1 || cells[i][2] == 2 || cells[i][2] == 3) {
                                        cells[i][2] = 4;
                                    }
                                }
                            }
                            break;
                        case 11:
                            if (host.cheatsEnabled) {
                                host.progress.moves = 99;
                            }
                            break;
                        case 13:
                            if (host.cheatsEnabled) {
                                host.progress.power = 100;
                            }
                            break;
                        default:
                            break;
                    }
                    handleSoftKey();
                    return;
                }
                case 36:
                    switch (((XMain) host).inputPressed) {
                        case 1:
                        case 7:
                        case 15:
                            // The reward screen closes on back or select, setting state 3 and
                            // advancing the turn.
                            if (rewardIndex != -1) {
                                ((XMain) host).setState(3);
                                host.screen.advanceTurn();
                            }
                            break;
                        default:
                            break;
                    }
                    handleSoftKey();
                    return;
                case 37:
                    handleSoftKey();
                    return;
                case 38:
                    switch (((XMain) host).inputPressed) {
                        case 7:
                        case 15:
                            // The clear scene can be skipped only after the combo and its bonus
                            // have finished.
                            if (!comboActive && !bonusShowing) {
                                host.stopSound();
                                exitArmed = true;
                            }
                            break;
                        default:
                            break;
                    }
                    handleSoftKey();
                    return;
                case 39:
                    handleSoftKey();
                    return;
                case 40:
                    handleSoftKey();
                    return;
                case 41:
                    // Result dialog: down and select step it, and once it is done they commit the
                    // purchase and go to screen state 17.
                    switch (((XMain) host).inputPressed) {
                        case 4:
                        case 18:
                            if (host.screen.isDialogDone()) {
                                host.progress.commitPurchase();
                                ((XMain) host).setState(3);
                                host.screen.setScreenState(17);
                                host.screen.resetState();
                                break;
                            }
                            host.screen.stepDialog();
                            break;
                        case 7:
                        case 15:
                            if (host.screen.isDialogDone()) {
                                host.progress.commitPurchase();
                                ((XMain) host).setState(3);
                                host.screen.setScreenState(17);
                                host.screen.resetState();
                                break;
                            }
                            host.screen.stepDialog();
                            break;
                        default:
                            break;
                    }
                    handleSoftKey();
                    return;
                case 42:
                    // Dialog 42 marks item A bought when it is finished; scene 43 below does the
                    // same for item B.
                    switch (((XMain) host).inputPressed) {
                        case 4:
                        case 18:
                            if (host.screen.isDialogDone()) {
                                host.progress.itemABought = true;
                                host.progress.commitPurchase();
                                host.screen.finishPurchase();
                                break;
                            }
                            host.screen.stepDialog();
                            break;
                        case 7:
                        case 15:
                            if (host.screen.isDialogDone()) {
                                host.progress.itemABought = true;
                                host.progress.commitPurchase();
                                host.screen.finishPurchase();
                                break;
                            }
                            host.screen.stepDialog();
                            break;
                        default:
                            break;
                    }
                    handleSoftKey();
                    return;
                case 43:
                    switch (((XMain) host).inputPressed) {
                        case 4:
                        case 18:
                            if (host.screen.isDialogDone()) {
                                host.progress.itemBBought = true;
                                host.progress.commitPurchase();
                                host.screen.finishPurchase();
                                break;
                            }
                            host.screen.stepDialog();
                            break;
                        case 7:
                        case 15:
                            if (host.screen.isDialogDone()) {
                                host.progress.itemBBought = true;
                                host.progress.commitPurchase();
                                host.screen.finishPurchase();
                                break;
                            }
                            host.screen.stepDialog();
                            break;
                        default:
                            break;
                    }
                    handleSoftKey();
                    return;
                case 44:
                    handleFailScreenKeys();
                    handleSoftKey();
                    return;
                case 45:
                    handleFailScreenKeys();
                    handleSoftKey();
                    return;
                case 46:
                    handleConfirm();
                    handleSoftKey();
                    return;
                case 47:
                    handleConfirm();
                    handleSoftKey();
                    break;
                default:
                    break;
            }
            return;
        }
        // Pause menu: updateMenu moves the selection, and keys act only while no quit prompt, help
        // or settings screen is open.
        host.screen.updateMenu();
        if (!host.screen.exitMode && !host.screen.helpRequested && !host.screen.settingsOpen) {
            switch (((XMain) host).inputPressed) {
                case 1:
                case 7:
                case 15:
                    // Challenge menu entries are resume, options, help and quit; the story menu
                    // adds the map entry at index 3, which moves quit to 4.
                    if (host.screen.challengeMode) {
                        switch (host.screen.menu.getSelected()) {
                            case 0:
                                host.inputLocked = false;
                                XMain.addDebugInfo("initGameCoreBuff");
                                // Resume restarts the clock only if openMenu found it running.
                                if (timerWasRunning) {
                                    stopwatch.resume();
                                }
                                break;
                            case 1:
                                host.screen.settingsOpen = true;
                                host.screen.stopSparkle();
                                host.screen.buildMenu();
                                break;
                            case 2:
                                host.screen.helpRequested = true;
                                host.screen.openHelp();
                                break;
                            case 3:
                                host.screen.exitMode = true;
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    switch (host.screen.menu.getSelected()) {
                        case 0:
                            host.inputLocked = false;
                            XMain.addDebugInfo("initGameCoreBuff");
                            if (timerWasRunning) {
                                stopwatch.resume();
                                return;
                            }
                            break;
                        case 1:
                            host.screen.settingsOpen = true;
                            host.screen.stopSparkle();
                            host.screen.buildMenu();
                            return;
                        case 2:
                            host.screen.helpRequested = true;
                            host.screen.openHelp();
                            return;
                        case 3:
                            host.screen.mapQuestion = true;
                            return;
                        case 4:
                            host.screen.exitMode = true;
                            break;
                        default:
                            break;
                    }
                    break;
                // The menu key closes the menu just as resume does.
                case 2:
                case 21:
                    host.inputLocked = false;
                    XMain.addDebugInfo("initGameCoreBuff");
                    if (timerWasRunning) {
                        stopwatch.resume();
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Advances the current scene once per tick unless the pause menu holds input. Play runs the
     * tutorial script and updateLogic; the other scenes count their timers or wait for dialogs
     * before calling changeScene.
     */
    public final void update() {
        if (!host.inputLocked) {
            switch (sceneId) {
                case 0:
                    // Story tutorials advance on board conditions while no tutorial popup is open.
                    // Each prompt is shown by showTutorial, and markTutorialCell pins the cell the
                    // player must use.
                    if (!host.screen.challengeMode && host.screen.tutorialId != -1 && !host.screen.tutorialActive) {
                        if (host.screen.tutorialId == 0) {
                            tutorial: switch (host.screen.tutorialStep) {
                                case 0:
                                    host.screen.showTutorial(17);
                                    markTutorialCell(3, 2);
                                    break;
                                case 1:
                                    // Tutorial 0 step 1 waits until any cell reaches kind 4.
                                    for (int i = 0; i < cells.length; i++) {
                                        if (cells[i][2] == 4) {
                                            host.screen.showTutorial(18);
                                            markTutorialCell(3, 2);
                                            break;
                                        }
                                    }
                                    break;
                                case 2:
                                    // Step 2 waits until every block of kind 1 to 4 is gone and no
                                    // shot is still active.
                                    for (int i = 0; i < cells.length; i++) {
                                        if (cells[i][2] == 1 || cells[i][2] == 2 || cells[i][2] == 3
                                                || cells[i][2] == 4) {
                                            break tutorial;
                                        }
                                    }
                                    for (int i = 0; i < sprites.length; i++) {
                                        if (sprites[i][9] == 1) {
                                            break tutorial;
                                        }
                                    }
                                    host.screen.showTutorial(19);
                                    break;
                                default:
                                    break;
                            }
                        } else if (host.screen.tutorialId == 1) {
                            tutorial: switch (host.screen.tutorialStep) {
                                case 0:
                                    host.screen.showTutorial(20);
                                    markTutorialCell(3, 3);
                                    break;
                                case 1:
                                    // Tutorial 1 step 1 waits for the marked cell to reach kind 3.
                                    if (cells[tutorialCell][2] == 3) {
                                        host.screen.showTutorial(21);
                                        markTutorialCell(3, 2);
                                    }
                                    break;
                                case 2:
                                    for (int i = 0; i < cells.length; i++) {
                                        if (cells[i][2] == 1 || cells[i][2] == 2 || cells[i][2] == 3
                                                || cells[i][2] == 4) {
                                            break tutorial;
                                        }
                                    }
                                    for (int i = 0; i < sprites.length; i++) {
                                        if (sprites[i][9] == 1) {
                                            break tutorial;
                                        }
                                    }
                                    // The last prompt waits for the combo and its bonus to finish,
                                    // but the marked cell is released at once.
                                    if (!comboActive && !bonusShowing) {
                                        host.screen.showTutorial(22);
                                    }
                                    tutorialCell = -1;
                                    break;
                                default:
                                    break;
                            }
                        } else if (host.screen.tutorialId == 2) {
                            switch (host.screen.tutorialStep) {
                                case 0:
                                    host.screen.showTutorial(23);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    // Game logic is frozen while a tutorial popup is open, except in challenge
                    // mode.
                    if (host.screen.challengeMode || !host.screen.tutorialActive) {
                        updateLogic();
                    }
                    // The chapter 2 offer opens once per level, pausing the clock, as soon as
                    // power covers specialCost.
                    if (host.progress.getChapter() == 2 && host.progress.stage == 0 && host.progress.step == 2
                            && host.progress.hasOffer() && host.progress.power >= host.screen.specialCost && offerQueued) {
                        stopwatch.pause();
                        host.progress.startDialog(129);
                        offerQueued = false;
                        offerShowing = true;
                        return;
                    }
                    break;
                case 3:
                    updateLogic();
                    return;
                case 36:
                    // With a story reward the scene waits for a key; otherwise it advances at once
                    // and stores the remaining challenge moves for resetMoves.
                    if (rewardIndex != -1 && !host.screen.challengeMode) {
                        break;
                    }
                    ((XMain) host).setState(3);
                    host.screen.advanceTurn();
                    savedChallengeMoves = host.progress.challengeMoves;
                    return;
                case 37:
                    return;
                case 38:
                    // The clear scene keeps running game logic until the combo and bonus finish,
                    // so bonus moves are still paid; only then does the exit countdown run.
                    if (!comboActive && !bonusShowing) {
                        if (exitArmed) {
                            changeScene(40);
                        }
                        clearTimer = (int) (clearTimer + ((XMain) host).interval);
                        if (host.screenLayout.soundEnabled) {
                            if (clearTimer >= 5000) {
                                changeScene(40);
                                return;
                            }
                            break;
                        }
                        if (clearTimer >= 2500) {
                            changeScene(40);
                            return;
                        }
                        break;
                    }
                    updateLogic();
                    return;
                case 39:
                    // Scenes 39 and 40 wait for the progress dialog to close, then go to play or
                    // to the reward scene.
                    if (!host.progress.isActive()) {
                        changeScene(0);
                        return;
                    }
                    break;
                case 40:
                    if (!host.progress.isActive()) {
                        changeScene(36);
                        return;
                    }
                    break;
                case 41:
                    return;
                case 44:
                    // Time-up and out-of-moves wait 2500 ms with sound enabled or 1500 without,
                    // unless select has already queued the return.
                    if (returnQueued) {
                        changeScene(41);
                        return;
                    }
                    failTimer = (int) (failTimer + ((XMain) host).interval);
                    if (host.screenLayout.soundEnabled) {
                        if (failTimer >= 2500) {
                            changeScene(41);
                            return;
                        }
                        break;
                    }
                    if (failTimer >= 1500) {
                        changeScene(41);
                        return;
                    }
                    break;
                case 45:
                    if (returnQueued) {
                        changeScene(41);
                        return;
                    }
                    failTimer = (int) (failTimer + ((XMain) host).interval);
                    if (host.screenLayout.soundEnabled) {
                        if (failTimer >= 2500) {
                            changeScene(41);
                            return;
                        }
                        break;
                    }
                    if (failTimer >= 1500) {
                        changeScene(41);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws the current scene on top of drawScene's board; while the pause menu holds input, only
     * the screen's own paint runs.
     */
    public final void render(Graphics g) {
        if (!host.inputLocked) {
            switch (sceneId) {
                case 0:
                    drawScene(g);
                    if (host.screen.tutorialId != -1 && host.screen.tutorialActive) {
                        host.screen.drawTutorial(g);
                    }
                    // The offer dialog is typed over the board while it shows.
                    if (host.progress.getChapter() == 2 && host.progress.stage == 0 && host.progress.step == 2
                            && host.progress.hasOffer() && host.progress.power >= host.screen.specialCost && offerShowing) {
                        host.screen.drawTypewriter(g);
                    }
                    drawOverlay(g);
                    return;
                case 3:
                    drawScene(g);
                    drawOverlay(g);
                    return;
                case 36:
                    drawScene(g);
                    // With a story reward, the box shows the item, its name, the reward info and a
                    // continue bar.
                    if (rewardIndex != -1 && !host.screen.challengeMode) {
                        host.screen.drawMessageBox(g, host.screenLayout.centerX, host.screenLayout.centerY - 24);
                        host.screen.drawItem(g, rewardIndex, host.screenLayout.centerX, host.screenLayout.centerY);
                        host.screen.drawItemName(g, rewardIndex, host.screenLayout.centerX, host.screenLayout.centerY);
                        host.screen.drawRewardInfo(g);
                        host.screen.button.draw(g, 20);
                        host.screen.drawCommandBar(g, true, true, host.screen.continueLabel, host.screen.hint);
                        return;
                    }
                    break;
                case 37:
                    return;
                case 38:
                    drawScene(g);
                    // Clear text and sparkles wait for the combo and bonus to end and for
                    // bonusDelay to be back at 0.
                    if (!comboActive && !bonusShowing && bonusDelay == 0) {
                        if (fireworksPending) {
                            host.screen.startSparkle(host.screenLayout.centerX - 80, host.screenLayout.centerX + 80,
                                    host.screenLayout.centerY);
                            fireworksPending = false;
                        }
                        // Text wider than the screen is split by breakTextAt and drawn as two
                        // centred lines, the first one font height above the centre; narrower text
                        // goes in a message box.
                        if (TextMetrics.stringWidth(0, host.screen.clearText) > XMain.getInstance().width) {
                            String[] lines = GameScreen.breakTextAt(XMain.getInstance().width,
                                    host.screen.clearText, 0);
                            TextRenderer.drawString(g, lines[0],
                                    host.screenLayout.centerX - TextMetrics.stringWidth(0, lines[0]) / 2,
                                    host.screenLayout.centerY - TextMetrics.fontHeight(0), 20, 0);
                            TextRenderer.drawString(g, lines[1],
                                    host.screenLayout.centerX - TextMetrics.stringWidth(0, lines[1]) / 2,
                                    host.screenLayout.centerY + 5, 20, 0);
                        } else {
                            host.screen.drawMessageBox(g, host.screenLayout.centerX, host.screenLayout.centerY - 24);
                            TextRenderer.drawString(g, host.screen.clearText,
                                    host.screenLayout.centerX - TextMetrics.stringWidth(0, host.screen.clearText) / 2,
                                    host.screenLayout.centerY - TextMetrics.fontHeight(0) / 2, 20, 0);
                        }
                        host.screen.drawSparkles(g);
                    }
                    host.screen.drawCommandBar(g, false, true, "", host.screen.hint);
                    return;
                case 39:
                    if (host.progress.isActive()) {
                        drawScene(g);
                        host.screen.drawTypewriter(g);
                        host.screen.drawCommandBar(g, false, true, "", host.screen.hint);
                        return;
                    }
                    break;
                case 40:
                    drawScene(g);
                    if (host.progress.isActive()) {
                        host.screen.drawTypewriter(g);
                        host.screen.drawCommandBar(g, false, true, "", host.screen.hint);
                        return;
                    }
                    break;
                case 41:
                    drawScene(g);
                    host.screen.drawTypewriter(g);
                    host.screen.drawCommandBar(g, false, true, "", host.screen.hint);
                    return;
                case 42:
                    drawScene(g);
                    host.screen.drawTypewriter(g);
                    host.screen.drawCommandBar(g, false, true, "", host.screen.hint);
                    return;
                case 43:
                    drawScene(g);
                    host.screen.drawTypewriter(g);
                    host.screen.drawCommandBar(g, false, true, "", host.screen.hint);
                    return;
                case 44:
                    drawScene(g);
                    host.screen.drawMessageBox(g, host.screenLayout.centerX, host.screenLayout.centerY - 24);
                    TextRenderer.drawString(g, host.screen.timeUpText,
                            host.screenLayout.centerX - TextMetrics.stringWidth(0, host.screen.timeUpText) / 2,
                            host.screenLayout.centerY - TextMetrics.fontHeight(0) / 2, 20, 0);
                    host.screen.drawCommandBar(g, false, true, "", host.screen.hint);
                    return;
                case 45:
                    drawScene(g);
                    host.screen.drawMessageBox(g, host.screenLayout.centerX, host.screenLayout.centerY - 24);
                    TextRenderer.drawString(g, host.screen.outOfMovesText,
                            host.screenLayout.centerX - TextMetrics.stringWidth(0, host.screen.outOfMovesText) / 2,
                            host.screenLayout.centerY - TextMetrics.fontHeight(0) / 2, 20, 0);
                    host.screen.drawCommandBar(g, false, true, "", host.screen.hint);
                    return;
                case 46:
                    drawScene(g);
                    host.screen.drawTypewriter(g);
                    host.screen.drawCommandBar(g, false, true, "", host.screen.hint);
                    return;
                case 47:
                    drawScene(g);
                    host.screen.drawTypewriter(g);
                    host.screen.drawCommandBar(g, false, true, "", host.screen.hint);
                    break;
                default:
                    break;
            }
            return;
        }
        host.screen.paintScreen(g);
    }

    /**
     * Opens the pause menu: stops sparkles and dialogs, pauses the level clock and the session
     * timer, and locks input so that handleInput, update and render serve the menu.
     */
    public final void openMenu() {
        host.screen.sparkleShowing = false;
        host.screen.finishDialog();
        host.screen.stopSparkle();
        // A running clock is paused and remembered, so resuming restarts it.
        if (stopwatch != null && !stopwatch.paused) {
            stopwatch.pause();
            timerWasRunning = true;
        } else if (!host.inputLocked) {
            // a fresh open finds the timer held by a hint, offer or clear: resuming leaves it so
            timerWasRunning = false;
        }
        if (host.sessionTimer != null && GameHost.timerEnabled && !host.sessionTimer.paused) {
            host.sessionTimer.pause();
        }
        host.inputLocked = true;
        host.screen.initMenu();
        // createMenu is given 4 as the item count in challenge mode and 5 in story mode.
        if (host.screen.challengeMode) {
            host.screen.createMenu(host.screenLayout.centerY - menuOffset, 100, 22, 1, 0, 1, 4);
        } else {
            host.screen.createMenu(host.screenLayout.centerY - menuOffset, 100, 22, 1, 0, 1, 5);
        }
        host.screen.menu.addItem(host.screen.pauseResumeLabel, true);
        host.screen.menu.addItem(host.screen.pauseOptionsLabel, true);
        host.screen.menu.addItem(host.screen.helpLabel, true);
        // The map entry is added only in story mode outside host state 2.
        if (!host.screen.challengeMode && ((XMain) host).state != 2) {
            host.screen.menu.addItem(host.screen.pauseMapLabel, true);
        }
        host.screen.menu.addItem(host.screen.pauseQuitLabel, true);
        host.onMenuOpened();
    }

    /**
     * Resets per-level state and builds the given level: theme, enemy, button slots, board layout
     * from getAnimFrames, cell kinds, the particle table, the start cell and a new stopwatch, then
     * enters play. host.screen.levelData[level] must hold the weights, special settings, move
     * count and time factors.
     */
    public final void startLevel(int level) {
        host.inputLocked = false;
        host.screen.mapQuestion = false;
        bonusFrame = 0;
        tutorialCell = -1;
        blinking = false;
        moveEnabled = true;
        bonusShowing = false;
        bonusDelay = 0;
        comboActive = false;
        combo = 0;
        clearTimer = 0;
        offerQueued = true;
        offerShowing = false;
        XMain.addDebugInfo("1");
        int chapter = host.progress.getChapter();
        int theme = host.progress.themeOf(chapter);
        // The chapter's theme picks the palette, block sprites and shot sprites together; any
        // theme not listed falls to palette 7 with sets 0 and 1.
        if (theme == 0) {
            paletteIndex = 3;
            blockSet = 17;
            shotSet = 18;
        } else if (theme == 1) {
            paletteIndex = 1;
            blockSet = 13;
            shotSet = 14;
        } else if (theme == 6) {
            paletteIndex = 5;
            blockSet = 21;
            shotSet = 22;
        } else if (theme == 4) {
            paletteIndex = 2;
            blockSet = 15;
            shotSet = 16;
        } else if (theme == 5) {
            paletteIndex = 4;
            blockSet = 19;
            shotSet = 20;
        } else {
            paletteIndex = 7;
            blockSet = 0;
            shotSet = 1;
        }
        palette = palettes[paletteIndex];
        XMain.addDebugInfo("2");
        enemyActive = false;
        enemyTimer = 0;
        // Enemy settings are read only when the level has one; enemyType -1 marks none.
        rewardIndex = host.progress.rewardOf(level);
        enemyPending = host.progress.hasEnemy(level);
        XMain.addDebugInfo("3");
        if (enemyPending) {
            // The arrival delay comes from screenLayout.random with 5000 and the level's enemy
            // delay as bounds.
            enemyDelay = host.screenLayout.random(5000, host.progress.enemyDelay(level));
            enemyShots = host.progress.enemyCount(level);
            enemyType = host.progress.enemyType(level);
        } else {
            enemyType = -1;
        }
        // Challenge mode hides both buttons. In story mode the special button exists outside
        // chapters 0, 3, 7, 8, 9 and 10. The bomb also needs an enemy, a chapter other than 2 and
        // the matching skill: unlockedSkills[3] for type 0, giving slot 2, or unlockedSkills[2]
        // for type 1, giving slot 1.
        if (host.screen.challengeMode) {
            leftSlot = -1;
            rightSlot = -1;
        } else {
            if (host.progress.getChapter() != 0 && host.progress.getChapter() != 3 && host.progress.getChapter() != 9
                    && host.progress.getChapter() != 8 && host.progress.getChapter() != 7 && host.progress.getChapter() != 10) {
                rightSlot = 0;
            } else {
                rightSlot = -1;
            }
            if (enemyPending) {
                if (host.progress.getChapter() != 0 && host.progress.getChapter() != 3 && host.progress.getChapter() != 9
                        && host.progress.getChapter() != 8 && host.progress.getChapter() != 7
                        && host.progress.getChapter() != 10 && host.progress.getChapter() != 2
                        && (host.progress.enemyType(level) != 0 || host.progress.unlockedSkills[3])
                        && (host.progress.enemyType(level) != 1 || host.progress.unlockedSkills[2])) {
                    if (host.progress.enemyType(level) == 0) {
                        leftSlot = 2;
                    } else if (host.progress.enemyType(level) == 1) {
                        leftSlot = 1;
                    }
                } else {
                    leftSlot = -1;
                }
            } else {
                leftSlot = -1;
            }
        }
        XMain.addDebugInfo("4");
        hintIndex = -1;
        bonusFrame = 0;
        comboBonus = 0;
        cursorHit = false;
        centerX = host.screenLayout.width / 2;
        centerY = host.screenLayout.height / 2;
        XMain.addDebugInfo("5");
        // Forcing -1 makes the changeScene(0) at the end run its entry actions even when the
        // previous level left the scene at 0; no exit actions run for -1.
        sceneId = -1;
        XMain.dbg2 = "5";
        // A single layer means cell kinds are dealt from the level weights; a second layer gives
        // them per tile.
        Object[][][] layers = host.screen.getAnimFrames();
        if (layers.length == 1) {
            hasKinds = false;
        } else {
            hasKinds = true;
        }
        tiles = layers[0];
        if (hasKinds) {
            tileObjects = layers[1];
        }
        gridWidth = tiles.length;
        gridHeight = tiles[0].length;
        boardWidth = gridWidth * 30;
        boardHeight = gridHeight * 30;
        originX = centerX - boardWidth / 2 + 15;
        originY = centerY - boardHeight / 2 + 15;
        XMain.dbg2 = "0";
        // Level-data columns: 0 to 3 kind weights, 5 and 6 the random special range, 7 the share
        // of kind 13, 8 times 9 the step-up interval, 10 the move count used by resetMoves, 11
        // times 12 the time limit.
        weightA = host.screen.levelData[level][0];
        weightB = host.screen.levelData[level][1];
        weightC = host.screen.levelData[level][2];
        weightD = host.screen.levelData[level][3];
        spawnMin = host.screen.levelData[level][5];
        spawnMax = host.screen.levelData[level][6];
        percent = host.screen.levelData[level][7];
        specialStepInterval = host.screen.levelData[level][8] * host.screen.levelData[level][9];
        // Both factors are multiplied as ints, then the result is widened to long.
        timeLimit = host.screen.levelData[level][11] * host.screen.levelData[level][12];
        XMain.dbg3 = new StringBuffer().append("tl=").append(timeLimit).toString();
        // Without a kind layer, specials exist only when spawnMax is above 0. buildCells may still
        // turn hasSpecials off when the draw yields 0.
        if (!hasKinds) {
            if (spawnMax == 0) {
                hasSpecials = false;
            } else {
                hasSpecials = true;
                specialTimer = 0;
            }
        }
        XMain.dbg2 = "1";
        buildCells();
        // The particle table is sized once this level's cell count is known.
        effects = new int[cellCount + 1][12];
        XMain.dbg2 = "2";
        // findStartCell also places the drawn cursor through updateAnchor.
        findStartCell();
        XMain.dbg2 = new StringBuffer().append("inti tl=").append(timeLimit).toString();
        // The new stopwatch gets its duration before changeScene(0) starts it.
        stopwatch = new Stopwatch();
        XMain.addDebugInfo(new StringBuffer().append("setLimit=").append(timeLimit).toString());
        stopwatch.setDuration(timeLimit);
        changeScene(-1);
        XMain.addDebugInfo("initGameCoreBuff");
        changeScene(0);
    }

    /**
     * Story mode sets moves to the level's column-10 count plus extra. Challenge mode keeps one
     * pool across stages: it restores the moves stored when the last stage ended, and leaves the
     * pool alone while the score is still 0.
     */
    public final void resetMoves(int level, int extra) {
        if (!host.screen.challengeMode) {
            host.progress.moves = host.screen.levelData[level][10];
            host.progress.moves += extra;
            return;
        }
        if (host.screen.score != 0) {
            host.progress.challengeMoves = savedChallengeMoves;
        }
    }

    public final void setMoves(int moves) {
        host.progress.moves = moves;
    }

    /**
     * Puts the cursor on a filled cell near the middle. The middle index rounds down for even
     * sizes: 7 columns give 3, 6 give 2. It scans from there back toward row 1 and column 1, and
     * if nothing is found there it takes the first filled cell in row-major order.
     */
    private void findStartCell() {
        int midCol = gridWidth / 2;
        int midRow = gridHeight / 2;
        if (gridWidth % 2 == 0) {
            midCol--;
        }
        if (gridHeight % 2 == 0) {
            midRow--;
        }
        for (int row = midRow; row > 0; row--) {
            for (int col = midCol; col > 0; col--) {
                if (tiles[col][row] != null) {
                    cursorCol = col;
                    cursorRow = row;
                    updateAnchor();
                    return;
                }
            }
        }
        for (int row = 0; row < gridHeight; row++) {
            for (int col = 0; col < gridWidth; col++) {
                if (tiles[col][row] != null) {
                    cursorCol = col;
                    cursorRow = row;
                    updateAnchor();
                    return;
                }
            }
        }
    }

    /**
     * Builds cells, cellIndex and the shot table from tiles. Positions follow column-major order;
     * kinds come from the Tile layer or, without one, from a random draw of specials and a
     * weighted shuffle of plain kinds. Every cell ends with its animation columns idle.
     */
    private void buildCells() {
        cellCount = 0;
        emptyCount = 0;
        int specialCount = 0;
        cellIndex = new int[gridWidth][gridHeight];
        for (int col = 0; col < gridWidth; col++) {
            for (int row = 0; row < gridHeight; row++) {
                cellIndex[col][row] = -1;
                if (tiles[col][row] != null) {
                    cellCount++;
                } else {
                    emptyCount++;
                }
            }
        }
        int[][] positions = new int[cellCount][2];
        int[] kinds = new int[cellCount];
        cells = new int[cellCount][12];
        // Four shot slots per cell: a broken cell i fires through slots 4i to 4i + 3.
        sprites = new int[cellCount << 2][10];
        int next = 0;
        for (int col = 0; col < gridWidth; col++) {
            for (int row = 0; row < gridHeight; row++) {
                cellIndex[col][row] = next;
                if (tiles[col][row] != null) {
                    positions[next][0] = originX + col * 30;
                    positions[next][1] = originY + row * 30;
                    if (hasKinds) {
                        // An empty Tile slot gives kind 0, Tile type 5 gives special kind 13, type
                        // 6 gives kind 15, and other types are used as kinds directly.
                        if (tileObjects[col][row] == null) {
                            kinds[next] = 0;
                        } else if (((Tile) tileObjects[col][row]).type == 5) {
                            kinds[next] = 13;
                        } else if (((Tile) tileObjects[col][row]).type == 6) {
                            kinds[next] = 15;
                        } else {
                            kinds[next] = ((Tile) tileObjects[col][row]).type;
                        }
                    }
                    next++;
                }
            }
        }
        // With a kind layer, every kind 13 or 15 cell is listed as special; none at all means the
        // board has no specials.
        if (hasKinds) {
            int found = 0;
            for (int i = 0; i < kinds.length; i++) {
                if (kinds[i] == 13 || kinds[i] == 15) {
                    found++;
                }
            }
            if (found != 0) {
                specialCells = new int[found];
                int k = 0;
                for (int i = 0; i < kinds.length; i++) {
                    if (kinds[i] == 13 || kinds[i] == 15) {
                        specialCells[k] = i;
                        k++;
                    }
                }
                hasSpecials = true;
            } else {
                hasSpecials = false;
            }
        } else if (hasSpecials) {
            // Without a layer, the number of specials comes from random with spawnMin and spawnMax
            // + 1 as bounds. Each special lands on a random cell, and a draw equal to the one just
            // before it is redrawn.
            if ((specialCount = host.screenLayout.random(spawnMin, spawnMax + 1)) > 0) {
                specialCells = new int[specialCount];
                for (int i = 0; i < specialCount; i++) {
                    specialCells[i] = host.screenLayout.random(0, cellCount);
                    if (i > 0 && specialCells[i] == specialCells[i - 1]) {
                        i--;
                    }
                }
                // percent of the specials become kind 13 and the rest kind 15, rounded down: 5
                // specials at 50 percent give 2 of kind 13 and 3 of kind 15.
                int firstKindCount = specialCount * percent / 100;
                int[] shuffled = host.screenLayout.shuffle(specialCells);
                for (int i = 0; i < specialCount; i++) {
                    if (i < firstKindCount) {
                        cells[shuffled[i]][2] = 13;
                    } else {
                        cells[shuffled[i]][2] = 15;
                    }
                }
            } else {
                hasSpecials = false;
            }
        } else {
            hasSpecials = false;
        }
        for (int i = 0; i < cells.length; i++) {
            cells[i][0] = positions[i][0];
            cells[i][1] = positions[i][1];
        }
        // A kind layer overwrites every cell's kind at once.
        if (hasKinds) {
            for (int i = 0; i < cells.length; i++) {
                cells[i][2] = kinds[i];
            }
        } else {
            // Kinds are dealt by count. With 20 cells, 2 specials and weights A 50, B 30, C 30, D
            // 20: total 18, plain 9, remaining 9, countD 1, countC 2, countB 2, and countTop takes
            // the rounding rest, 4. After the shuffle, the first 4 candidates become kind 4, then
            // 1 of kind 3, 2 of kind 2, 2 of kind 1, and the rest kind 0.
            int total = cells.length - specialCount;
            int plain = total * weightA / 100;
            int remaining = total - plain;
            int countD = remaining * weightD / 100;
            int countC = remaining * weightC / 100;
            int countB = remaining * weightB / 100;
            int countTop = remaining - countB - countD - countC;
            int[] candidates = new int[cells.length];
            int k = 0;
            for (int i = 0; i < cells.length; i++) {
                if (specialCount == 0 || cells[i][2] != 13 && cells[i][2] != 15) {
                    candidates[k] = i;
                    k++;
                }
            }
            int[] shuffled = host.screenLayout.shuffle(candidates);
            for (int i = 0; i < shuffled.length; i++) {
                if (i < countTop) {
                    cells[shuffled[i]][2] = 4;
                } else if (i < countTop + countD) {
                    cells[shuffled[i]][2] = 3;
                } else if (i < countTop + countD + countC) {
                    cells[shuffled[i]][2] = 2;
                } else if (i < countTop + countD + countC + countB) {
                    cells[shuffled[i]][2] = 1;
                } else {
                    cells[shuffled[i]][2] = 0;
                }
            }
        }
        // Every cell starts idle: no entry highlight, break or upgrade animation, and no spark
        // ([10] = -1).
        for (int i = 0; i < cells.length; i++) {
            cells[i][3] = 0;
            cells[i][4] = 0;
            cells[i][5] = 0;
            cells[i][6] = 0;
            cells[i][7] = 0;
            cells[i][8] = 0;
            cells[i][9] = 0;
            cells[i][10] = -1;
        }
    }

    /**
     * Refuses the bomb while the enemy is still scripted in the two story steps whose scripted
     * arrivals open a dialog scene: chapter 6 stage 4 step 0 with type 1, and chapter 1 stage 3
     * step 0 with type 0.
     */
    private boolean isBombAllowed() {
        if (host.progress.getChapter() == 6 && host.progress.stage == 4 && host.progress.step == 0 && enemyType == 1 && scripted) {
            return false;
        }
        if (host.progress.getChapter() == 1 && host.progress.stage == 3 && host.progress.step == 0 && enemyType == 0 && scripted) {
            return false;
        }
        return true;
    }

    /**
     * In scenes 44 and 45, select stops the sound and queues the move to scene 41 for the next
     * update; back is ignored.
     */
    private void handleFailScreenKeys() {
        switch (((XMain) host).inputPressed) {
            case 1:
                return;
            case 7:
            case 15:
                host.stopSound();
                returnQueued = true;
                break;
            default:
                break;
        }
    }

    /**
     * Dialog keys for scenes 46 and 47: down or select steps the dialog, and once it is done they
     * return to play and resume the clock.
     */
    private void handleConfirm() {
        switch (((XMain) host).inputPressed) {
            case 4:
            case 18:
                if (host.screen.isDialogDone()) {
                    changeScene(0);
                    stopwatch.resume();
                    return;
                }
                host.screen.stepDialog();
                return;
            case 7:
            case 15:
                if (host.screen.isDialogDone()) {
                    changeScene(0);
                    stopwatch.resume();
                    return;
                }
                host.screen.stepDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Keys 2 and 21 open the pause menu from any scene that calls this.
     */
    private void handleSoftKey() {
        switch (((XMain) host).inputPressed) {
            case 2:
            case 21:
                openMenu();
                break;
            default:
                break;
        }
    }

    /**
     * Moves the cursor one cell in direction 0 up, 1 down, 2 left or 3 right, unless the offer
     * dialog is open, a special is running or the previous move is still gliding. A step off the
     * grid or onto a hole is refused. Entering a non-special cell starts its entry highlight,
     * which drawTiles plays three times.
     */
    private void moveCursor(int direction) {
        if ((host.progress.getChapter() != 2 || host.progress.stage != 0 || host.progress.step != 2 || !host.progress.hasOffer()
                || host.progress.power < host.screen.specialCost || !offerShowing) && !specialInUse && !cursorMoving) {
            switch (direction) {
                case 0:
                    // atBoundary is tested first, so isEmptyNeighbour never indexes past the grid.
                    if (!atBoundary(0, cursorCol, cursorRow) && !isEmptyNeighbour(0, cursorCol, cursorRow)) {
                        cursorRow--;
                        if (cells[cellIndex[cursorCol][cursorRow]][2] != 13
                                && cells[cellIndex[cursorCol][cursorRow]][2] != 14
                                && cells[cellIndex[cursorCol][cursorRow]][2] != 15) {
                            cells[cellIndex[cursorCol][cursorRow]][3] = 1;
                            cells[cellIndex[cursorCol][cursorRow]][4] = 0;
                            cells[cellIndex[cursorCol][cursorRow]][5] = 0;
                            return;
                        }
                    }
                    break;
                case 1:
                    if (!atBoundary(1, cursorCol, cursorRow) && !isEmptyNeighbour(1, cursorCol, cursorRow)) {
                        cursorRow++;
                        if (cells[cellIndex[cursorCol][cursorRow]][2] != 13
                                && cells[cellIndex[cursorCol][cursorRow]][2] != 14
                                && cells[cellIndex[cursorCol][cursorRow]][2] != 15) {
                            cells[cellIndex[cursorCol][cursorRow]][3] = 1;
                            cells[cellIndex[cursorCol][cursorRow]][4] = 0;
                            cells[cellIndex[cursorCol][cursorRow]][5] = 0;
                            return;
                        }
                    }
                    break;
                case 2:
                    if (!atBoundary(2, cursorCol, cursorRow) && !isEmptyNeighbour(2, cursorCol, cursorRow)) {
                        cursorCol--;
                        if (cells[cellIndex[cursorCol][cursorRow]][2] != 13
                                && cells[cellIndex[cursorCol][cursorRow]][2] != 14
                                && cells[cellIndex[cursorCol][cursorRow]][2] != 15) {
                            cells[cellIndex[cursorCol][cursorRow]][3] = 1;
                            cells[cellIndex[cursorCol][cursorRow]][4] = 0;
                            cells[cellIndex[cursorCol][cursorRow]][5] = 0;
                            return;
                        }
                    }
                    break;
                case 3:
                    if (!atBoundary(3, cursorCol, cursorRow) && !isEmptyNeighbour(3, cursorCol, cursorRow)) {
                        cursorCol++;
                        if (cells[cellIndex[cursorCol][cursorRow]][2] != 13
                                && cells[cellIndex[cursorCol][cursorRow]][2] != 14
                                && cells[cellIndex[cursorCol][cursorRow]][2] != 15) {
                            cells[cellIndex[cursorCol][cursorRow]][3] = 1;
                            cells[cellIndex[cursorCol][cursorRow]][4] = 0;
                            cells[cellIndex[cursorCol][cursorRow]][5] = 0;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * True when a step in the given direction would leave the grid; an unknown direction is never
     * blocked.
     */
    private boolean atBoundary(int direction, int col, int row) {
        switch (direction) {
            case 0:
                if (row <= 0) {
                    return true;
                }
                break;
            case 1:
                if (row >= gridHeight - 1) {
                    return true;
                }
                break;
            case 2:
                if (col <= 0) {
                    return true;
                }
                break;
            case 3:
                if (col >= gridWidth - 1) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * True when the neighbour in that direction is a hole. It indexes tiles directly, so callers
     * rule out the grid edge first.
     */
    private boolean isEmptyNeighbour(int direction, int col, int row) {
        switch (direction) {
            case 0:
                if (tiles[col][row - 1] == null) {
                    return true;
                }
                break;
            case 1:
                if (tiles[col][row + 1] == null) {
                    return true;
                }
                break;
            case 2:
                if (tiles[col - 1][row] == null) {
                    return true;
                }
                break;
            case 3:
                if (tiles[col + 1][row] == null) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Clears the pending flag for the tutorial step now shown, which the chapter 2 select gate in
     * handleInput checks. Tutorial 0 step 2 also records the move tutorial as done.
     */
    public final void clearTutorialPending() {
        if (host.screen.tutorialId == 0) {
            if (host.screen.tutorialStep == 2) {
                host.progress.tutorialMovePending = false;
                host.progress.tutorialMoveDone = true;
                return;
            }
        } else if (host.screen.tutorialId == 1) {
            if (host.screen.tutorialStep == 2) {
                host.progress.tutorialBlockPending = false;
                return;
            }
        } else if (host.screen.tutorialId == 2 && host.screen.tutorialStep == 1) {
            host.progress.tutorialSkillPending = false;
        }
    }

    /**
     * Sets tutorialCell from cellIndex at column 3 and the given row; every call in this class
     * passes column 3.
     */
    private void markTutorialCell(int col, int row) {
        tutorialCell = cellIndex[3][row];
    }

    /**
     * One tick of play, run from scenes 0, 3 and 38: brings in and moves the enemy, steps specials
     * up on schedule, moves shots and resolves their hits, tracks the combo, refreshes button
     * state, and ends the level on time-up, no moves or a cleared board. Timers add ((XMain)
     * host).interval, used as milliseconds per tick.
     */
    private void updateLogic() {
        // The enemy never appears in challenge mode.
        if (!host.screen.challengeMode && enemyPending && !enemyActive) {
            enemyTimer = (int) (enemyTimer + ((XMain) host).interval);
            if (enemyTimer >= enemyDelay) {
                enemyActive = true;
                enemyPending = false;
                // Forcing phase to -1 lets setPhase(0) pass its change test and run its entry
                // actions, even if an earlier enemy ended in phase 0.
                phase = -1;
                shotsFired = 0;
                if (spawnPos != null) {
                    spawnPos = null;
                }
                if (exitPos != null) {
                    exitPos = null;
                }
                spawnPos = new int[2];
                exitPos = new int[2];
                // The enemy enters enemyMargin px left of the screen at mid height and leaves the
                // same distance past the right edge.
                spawnPos[0] = -enemyMargin;
                spawnPos[1] = host.screenLayout.centerY;
                exitPos[0] = host.screenLayout.width + enemyMargin;
                exitPos[1] = host.screenLayout.centerY;
                // enemyPos shares spawnPos's array from here on.
                enemyPos = spawnPos;
                enemyFacing = 3;
                setPhase(-1);
                setPhase(0);
            }
        }
        if (enemyActive) {
            // The flash counts logic ticks, not milliseconds.
            if (flashing) {
                flashTimer--;
                if (flashTimer < 0) {
                    flashing = false;
                }
            }
            switch (phase) {
                // Phase 0 lasts one tick: it starts the 30-tick flash, then goes hunting if any
                // block of kind 2 to 4 exists, or heads straight for the exit.
                case 0:
                    if (!flashing) {
                        flashing = true;
                        flashTimer = 30;
                        scriptedArrivals = 0;
                    }
                    if (countTargets() == 0) {
                        setPhase(1);
                        break;
                    }
                    setPhase(3);
                    break;
                // Leaving: the enemy follows the mover until it arrives, then it is gone and the
                // level music restarts.
                case 1:
                    mover.update();
                    enemyPos[0] = mover.getX();
                    enemyPos[1] = mover.getY();
                    enemyFacing = Collision.moveToward(mover.getDirection(), enemyFacing);
                    if (mover.isArrived()) {
                        enemyActive = false;
                        host.stopSound();
                        host.playSound(host.screen.currentBgm());
                    }
                    break;
                // Heading for a target. While scripted, each arrival picks a new random cell; on
                // the second arrival the two story steps open the purchase dialog if the item is
                // not bought, or the other dialog if it is, and the enemy stops being scripted.
                case 3:
                    mover.update();
                    enemyPos[0] = mover.getX();
                    enemyPos[1] = mover.getY();
                    enemyFacing = Collision.moveToward(mover.getDirection(), enemyFacing);
                    if (scripted) {
                        if (mover.isArrived()) {
                            scriptedArrivals++;
                            if (scriptedArrivals >= 2) {
                                if (host.progress.getChapter() == 6 && host.progress.stage == 4 && host.progress.step == 0) {
                                    if (enemyType == 1) {
                                        if (!host.progress.itemABought) {
                                            changeScene(42);
                                        } else {
                                            changeScene(46);
                                        }
                                    }
                                } else if (host.progress.getChapter() == 1 && host.progress.stage == 3 && host.progress.step == 0
                                        && enemyType == 0) {
                                    if (!host.progress.itemBBought) {
                                        changeScene(43);
                                    } else {
                                        changeScene(47);
                                    }
                                }
                                scripted = false;
                            }
                            pickTarget();
                        }
                        break;
                    }
                    // An unscripted arrival starts the drop, phase 2, which drawScene plays. If
                    // the target has meanwhile left kinds 2 to 4, for example because a shot broke
                    // it, the enemy retargets or leaves.
                    if (mover.isArrived()) {
                        setPhase(2);
                    }
                    if (enemyActive && cells[targetIdx][2] != 2 && cells[targetIdx][2] != 3
                            && cells[targetIdx][2] != 4) {
                        if (countTargets() != 0) {
                            setPhase(3);
                        } else {
                            setPhase(1);
                        }
                    }
                    break;
                // Fleeing after a bomb. Type 1 vanishes at the exit; type 0 first shrinks its beam
                // by beamSpeed / (1000 / interval) px per tick, so with 50 and a 50 ms tick a full
                // 20 px beam takes 10 ticks.
                case 4:
                    mover.update();
                    enemyPos[0] = mover.getX();
                    enemyPos[1] = mover.getY();
                    enemyFacing = Collision.moveToward(mover.getDirection(), enemyFacing);
                    if (mover.isArrived()) {
                        if (enemyType != 0) {
                            enemyActive = false;
                            host.stopSound();
                            host.playSound(host.screen.currentBgm());
                            break;
                        }
                        beamLength = (int) (beamLength - beamSpeed / (1000L / ((XMain) host).interval));
                        if (beamLength <= 0) {
                            beamLength = 0;
                            enemyActive = false;
                            host.stopSound();
                            host.playSound(host.screen.currentBgm());
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        // Refreshes the cursor glide every tick; see updateAnchor.
        updateAnchor();
        if (hasSpecials) {
            // Every specialStepInterval ms of bonus time, special cells of kind 13, and idle kind 14,
            // step up one kind. The check skips time 0. Because it needs an exact multiple, it
            // depends on the elapsed time landing on that multiple: with a 50 ms interval,
            // specialStepInterval must be a multiple of 50 to ever fire.
            if (specialTimer != 0 && specialTimer % specialStepInterval == 0) {
                for (int i = 0; i < specialCells.length; i++) {
                    if (cells[specialCells[i]][2] == 13
                            || cells[specialCells[i]][2] == 14 && cells[specialCells[i]][6] == 0) {
                        cells[specialCells[i]][2]++;
                        cells[specialCells[i]][8] = 1;
                        cells[specialCells[i]][9] = 0;
                    }
                }
            }
            // The timer advances after the test. Example: with a 50 ms tick and a 1000 ms
            // interval, the test first sees 1000 on the 21st tick and 2000 on the 41st.
            specialTimer = (int) (specialTimer + ((XMain) host).interval);
        }
        // shots move in fixed point (<< 6)
        for (int i = 0; i < sprites.length; i++) {
            // A shot is moved only while it is active ([9] == 1) and not yet stopped ([7] == 1). A
            // stopped shot stays in place until its end animation clears [9] in drawShots.
            if (sprites[i][9] == 1 && sprites[i][7] != 1) {
                // Directions 0 and 1 move along y, and 2 and 3 along x. The fixed-point value
                // keeps the fraction: shotSpeed 120 with a 50 ms tick gives (120 << 6) * 50 / 1000
                // = 384, exactly 6 px, while 110 gives 352, 5.5 px, whose half pixel accumulates
                // in [3] or [2].
                switch (sprites[i][6]) {
                    case 0:
                    case 1:
                        sprites[i][3] += sprites[i][5];
                        sprites[i][1] = sprites[i][3] >> 6;
                        break;
                    case 2:
                    case 3:
                        sprites[i][2] += sprites[i][4];
                        sprites[i][0] = sprites[i][2] >> 6;
                        break;
                    default:
                        break;
                }
            }
        }
        // Second pass resolves each moving shot against the board.
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i][9] == 1 && sprites[i][7] != 1) {
                int x = sprites[i][0];
                int y = sprites[i][1];
                // Leaving the board rectangle clamps the shot to the outer edge it crossed and
                // stops it; drawShots then plays its end animation.
                if (!(x >= originX - 15 && x <= originX + boardWidth - 15 && y >= originY - 15
                        && y <= originY + boardHeight - 15)) {
                    switch (sprites[i][6]) {
                        case 0:
                            sprites[i][1] = originY - 15;
                            sprites[i][3] = sprites[i][1] << 6;
                            break;
                        case 1:
                            sprites[i][1] = originY - 15 + gridHeight * 30;
                            sprites[i][3] = sprites[i][1] << 6;
                            break;
                        case 2:
                            sprites[i][0] = originX - 15;
                            sprites[i][2] = sprites[i][0] << 6;
                            break;
                        case 3:
                            sprites[i][0] = originX - 15 + gridWidth * 30;
                            sprites[i][2] = sprites[i][0] << 6;
                            break;
                        default:
                            break;
                    }
                    sprites[i][7] = 1;
                    sprites[i][8] = 0;
                } else if (toColumn(x) >= 0 && toColumn(x) < gridWidth && toRow(y) >= 0 && toRow(y) < gridHeight
                        && tiles[toColumn(x)][toRow(y)] == null) {
                    // Entering a hole stops the shot on the hole's near edge. Example: a shot
                    // moving up into a hole in row 2 stops at originY - 15 + 3 * 30, the bottom of
                    // that hole.
                    switch (sprites[i][6]) {
                        case 0:
                            sprites[i][1] = originY - 15 + (toRow(sprites[i][1]) + 1) * 30;
                            sprites[i][3] = sprites[i][1] << 6;
                            break;
                        case 1:
                            sprites[i][1] = originY - 15 + toRow(sprites[i][1]) * 30;
                            sprites[i][3] = sprites[i][1] << 6;
                            break;
                        case 2:
                            sprites[i][0] = originX - 15 + (toColumn(sprites[i][0]) + 1) * 30;
                            sprites[i][2] = sprites[i][0] << 6;
                            break;
                        case 3:
                            sprites[i][0] = originX - 15 + toColumn(sprites[i][0]) * 30;
                            sprites[i][2] = sprites[i][0] << 6;
                            break;
                        default:
                            break;
                    }
                    sprites[i][7] = 1;
                    sprites[i][8] = 0;
                } else {
                    int col = toColumn(x);
                    int row = toRow(y);
                    boolean hit;
                    // Inside a filled cell, a hit needs a block that is not breaking, and the shot
                    // point must lie in that kind's hit box centred on the cell.
                    if (col >= 0 && col < gridWidth && row >= 0 && row < gridHeight) {
                        int target = cellIndex[col][row];
                        short[] size = cellSize(target);
                        hit = cells[target][6] == 0 && cells[target][2] != 0
                                && Collision.intersects(cells[target][0] - size[0] / 2, cells[target][1] - size[1] / 2,
                                        size[0], size[1], x, y, 0, 0);
                    } else {
                        hit = false;
                    }
                    if (hit) {
                        // Kind 15 blocks shots, and so does the cell the enemy is dropping on. Any
                        // other hit consumes the shot and starts the cell's spark: kinds 1 to 3
                        // rise one kind, kind 4 starts breaking, and kinds 13 and 14 absorb it
                        // unchanged.
                        if (cells[cellIndex[toColumn(sprites[i][0])][toRow(sprites[i][1])]][2] != 15
                                && (!enemyActive || phase != 2 || cellIndex[targetCell[0]][targetCell[1]] != cellIndex[toColumn(sprites[i][0])][toRow(sprites[i][1])])) {
                            int target = cellIndex[toColumn(sprites[i][0])][toRow(sprites[i][1])];
                            switch (cells[target][2]) {
                                case 1:
                                case 2:
                                case 3:
                                    cells[target][2]++;
                                    cells[target][8] = 1;
                                    cells[target][9] = 0;
                                    break;
                                case 4:
                                    cells[target][6] = 1;
                                    cells[target][7] = 0;
                                    break;
                                default:
                                    break;
                            }
                            cells[cellIndex[toColumn(sprites[i][0])][toRow(sprites[i][1])]][10] = 0;
                            sprites[i][9] = 0;
                        } else {
                            // A blocked shot stops on the near face of the kind-15 hit box,
                            // whatever the cell's kind: moving up, it stops at originY + row * 30
                            // plus half that box's height, the box's lower face.
                            switch (sprites[i][6]) {
                                case 0:
                                    sprites[i][1] = originY + toRow(sprites[i][1]) * 30 + cellSize(15)[1] / 2;
                                    sprites[i][3] = sprites[i][1] << 6;
                                    break;
                                case 1:
                                    sprites[i][1] = originY + toRow(sprites[i][1]) * 30 - cellSize(15)[1] / 2;
                                    sprites[i][3] = sprites[i][1] << 6;
                                    break;
                                case 2:
                                    sprites[i][0] = originX + toColumn(sprites[i][0]) * 30 + cellSize(15)[0] / 2;
                                    sprites[i][2] = sprites[i][0] << 6;
                                    break;
                                case 3:
                                    sprites[i][0] = originX + toColumn(sprites[i][0]) * 30 - cellSize(15)[0] / 2;
                                    sprites[i][2] = sprites[i][0] << 6;
                                    break;
                                default:
                                    break;
                            }
                            sprites[i][7] = 1;
                            sprites[i][8] = 0;
                        }
                    }
                }
            }
        }
        // While a combo runs, moves stay disabled. Once play is idle, the combo closes, its excess
        // over comboThreshold is added to comboBonus and the bonus display starts. Example:
        // threshold 3 and 7 breaks in one chain earn 4 moves.
        if (comboActive) {
            moveEnabled = false;
            if (isIdle()) {
                comboActive = false;
                bonusShowing = true;
                bonusFrame = 0;
                comboBonus += combo - host.screen.comboThreshold;
                combo = 0;
            }
        } else if (combo > host.screen.comboThreshold && !comboActive) {
            // A combo that starts while an older bonus is still on screen pays that bonus now and
            // drops its display.
            comboActive = true;
            if (bonusShowing) {
                if (host.screen.challengeMode) {
                    host.progress.challengeMoves += comboBonus;
                } else {
                    host.progress.moves += comboBonus;
                }
            }
            bonusDelay = 0;
            bonusShowing = false;
        }
        // combo measures one chain, so any idle tick resets it.
        if (isIdle()) {
            combo = 0;
        }
        // Button availability is refreshed from the current power every tick.
        canBomb = leftSlot != -1 && host.progress.power >= host.screen.bombCost;
        canUseSpecial = sceneId != 3 && host.progress.power >= host.screen.specialCost;
        stopwatch.update();
        // The time-up check is skipped in the scripted chapter-2 opening steps (stage 0, steps 0
        // to 2) and in challenge mode.
        if ((host.screen.challengeMode || host.progress.chapter != 2 || host.progress.stage != 0
                || host.progress.step != 0 && host.progress.step != 1 && host.progress.step != 2) && canAct()
                && !host.screen.challengeMode && stopwatch.isTimeUp()) {
            changeScene(44);
        }
        // Without deferLevelEnd the cleared-board check runs before the out-of-moves check; with
        // it, after. When both fire on the same tick the later scene change stands, so deferring
        // lets a final clearing move win over running out.
        if (host.screen.challengeMode || !host.screen.challengeMode && !host.screen.deferLevelEnd()) {
            checkLevelEnd();
        }
        if (canAct()) {
            if (host.screen.challengeMode) {
                // In challenge mode, running out of moves ends the run: state 3, then the
                // high-score entry when the score beats the fifth stored one, otherwise the
                // results screen with scoreSaved cleared.
                if (host.progress.challengeMoves <= 0 && host.screen.challengeMode) {
                    ((XMain) host).setState(3);
                    if (host.screen.score > host.screen.highScores[4]) {
                        host.screen.setScreenState(102);
                        host.screen.newHighScore = true;
                    } else {
                        host.screen.scoreSaved = false;
                        host.screen.setScreenState(100);
                    }
                }
            } else if (host.progress.moves <= 0) {
                // Out of moves is declared only when idle, so shots and breaks in flight finish
                // first.
                changeScene(45);
            }
        }
        if (!host.screen.challengeMode && host.screen.deferLevelEnd()) {
            checkLevelEnd();
        }
    }

    /**
     * True when hasSpecials and any cell is still kind 13, 14 or 15.
     */
    private boolean hasSpecialCell() {
        if (hasSpecials) {
            for (int i = 0; i < cells.length; i++) {
                if (cells[i][2] == 13 || cells[i][2] == 14 || cells[i][2] == 15) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The level is cleared when no block of kind 1 to 4 remains and no shot is active; specials
     * may remain. Tutorial 1 step 2 is exempt, which leaves update free to show prompt 22 on the
     * cleared board.
     */
    private void checkLevelEnd() {
        for (int i = 0; i < cells.length; i++) {
            if (cells[i][2] == 1 || cells[i][2] == 2 || cells[i][2] == 3 || cells[i][2] == 4) {
                return;
            }
        }
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i][9] == 1) {
                return;
            }
        }
        if (host.screen.tutorialId != 1 || host.screen.tutorialStep != 2) {
            changeScene(38);
        }
    }

    /**
     * True when nothing is in motion: no active shot, no breaking cell, no enemy dropping on the
     * cursor's cell and no special running. During tutorials 0 to 2 with a marked cell the cursor
     * must also be on that cell, and tutorial 2 step 1 is never idle.
     */
    private boolean isIdle() {
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i][9] == 1) {
                return false;
            }
        }
        for (int i = 0; i < cells.length; i++) {
            if (cells[i][6] == 1) {
                return false;
            }
        }
        if (enemyActive && phase == 2 && targetCell[0] == cursorCol && targetCell[1] == cursorRow) {
            return false;
        }
        if (specialInUse) {
            return false;
        }
        if (host.screen.tutorialId != 0 && host.screen.tutorialId != 1 && host.screen.tutorialId != 2
                || tutorialCell == -1 || tutorialCell == cellIndex[cursorCol][cursorRow]) {
            if (host.screen.tutorialId == 2 && host.screen.tutorialStep == 1) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * The player may act when idle and moves are not disabled by a combo.
     */
    private boolean canAct() {
        if (isIdle() && moveEnabled) {
            return true;
        }
        return false;
    }

    /**
     * Pixel to grid column, with column 0 starting at originX - 15. Example with originX 30: x 44
     * gives 29 / 30 = 0 and x 45 gives 1. The division truncates toward zero, so x slightly left
     * of the board also gives 0; the shot code rules those points out first.
     */
    private int toColumn(int x) {
        return (x - (originX - 15)) / 30;
    }

    private int toRow(int y) {
        return (y - (originY - 15)) / 30;
    }

    /**
     * Hit box width and height for a cell's kind from blockSizes, indexed [axis][kind - 1] for
     * kinds 1 to 4 and [axis][4] for kind 15; every other kind gets 0 by 0.
     */
    private short[] cellSize(int cell) {
        short[] size = {0, 0};
        switch (cells[cell][2]) {
            case 1:
                size[0] = host.screen.blockSizes[0][0];
                size[1] = host.screen.blockSizes[1][0];
                break;
            case 2:
                size[0] = host.screen.blockSizes[0][1];
                size[1] = host.screen.blockSizes[1][1];
                break;
            case 3:
                size[0] = host.screen.blockSizes[0][2];
                size[1] = host.screen.blockSizes[1][2];
                break;
            case 4:
                size[0] = host.screen.blockSizes[0][3];
                size[1] = host.screen.blockSizes[1][3];
                break;
            case 15:
                size[0] = host.screen.blockSizes[0][4];
                size[1] = host.screen.blockSizes[1][4];
                break;
            default:
                break;
        }
        return size;
    }

    /**
     * Keeps the drawn cursor one step behind: a change of cursorPx or cursorPy sets cursorMoving,
     * and the next call snaps the anchor to the new spot and clears it. Example: anchorX 30 and a
     * step right give cursorPx 60, drawCursor shows x 45 for that frame, and the following tick
     * settles at 60.
     */
    private void updateAnchor() {
        cursorPx = originX + 30 * cursorCol;
        cursorPy = originY + 30 * cursorRow;
        if (cursorMoving) {
            cursorMoving = false;
            anchorX = cursorPx;
            anchorY = cursorPy;
            return;
        }
        if (cursorPx != anchorX || cursorPy != anchorY) {
            cursorMoving = true;
        }
    }

    private void setSprite(int set, int anim) {
        spriteSet = set;
        spriteAnim = anim;
    }

    /**
     * Adds the level's reward item to the counts in story mode; with no reward it does nothing.
     */
    public final void creditReward() {
        if (!host.screen.challengeMode && rewardIndex != -1) {
            host.progress.rewardCounts[rewardIndex]++;
        }
    }

    /**
     * Paints the board in layers: background, grid, sparks, blocks, shots, cursor, then the HUD,
     * combo text, enemy and particles. Challenge mode shows moves and score; story mode shows the
     * clock, moves, power and skill buttons, and also runs the enemy's drop and bomb timing.
     */
    private void drawScene(Graphics g) {
        if (host.screen.challengeMode) {
            drawBackground(g);
            drawGrid(g);
            drawCellEffects(g);
            drawTiles(g);
            drawShots(g);
            drawCursor(g);
            drawCounter(g, 24, 10, 20);
            // The score label is right-aligned so it ends where the score number starts,
            // scoreOffset px from the right edge.
            TextRenderer.drawString(g, host.screen.scoreLabel, host.screenLayout.width - scoreOffset
                    - TextMetrics.stringWidth(0, new StringBuffer().append(host.screen.scoreLabel).append("").toString()),
                    14, 20, 0);
            TextRenderer.drawString(g, new StringBuffer().append(" ").append(host.screen.score).append("").toString(),
                    host.screenLayout.width - scoreOffset, 14, 20, 0);
            drawComboText(g);
            drawParticles(g);
            host.screen.drawCommandBar(g, false, true, "", host.screen.hint);
            return;
        }
        drawBackground(g);
        drawGrid(g);
        drawCellEffects(g);
        drawTiles(g);
        drawShots(g);
        drawCursor(g);
        // The clock is hidden in chapter 2's opening steps, where the time-up check is also
        // skipped.
        if (host.progress.chapter != 2 || host.progress.stage != 0
                || host.progress.step != 0 && host.progress.step != 1 && host.progress.step != 2) {
            int timerX = host.screenLayout.width - 74 + 17;
            host.screen.drawIcon(g, 2, timerX, 0, false);
            GameScreen.drawTimer(g, stopwatch, timerX + 22, 4, 20);
        }
        drawCounter(g, 0, 0, 20);
        int powerX = host.screenLayout.centerX - 30 + 5;
        host.screen.drawIcon(g, 1, powerX, 0, false);
        String power = new StringBuffer().append("").append(host.progress.power).toString();
        TextRenderer.drawString(g, power, powerX + 29, 4, 20, 0);
        // The power spark plays once over the middle of the number, then hides itself.
        if (showPopup) {
            setSprite(11, 0);
            GameHost.spriteRenderer.draw(g, 1, this, popupFrame, powerX + 29 + TextMetrics.stringWidth(0, power) / 2,
                    4 + TextMetrics.fontHeight(0) / 2);
            popupFrame++;
            if (popupFrame >= GameHost.spriteRenderer.frameCount(1, this)) {
                popupFrame = 0;
                showPopup = false;
            }
        }
        // Skill buttons and their press spark appear only outside chapters 0, 3, 7, 8, 9 and 10,
        // the chapters where startLevel hides the special button.
        if (host.progress.getChapter() != 0 && host.progress.getChapter() != 3 && host.progress.getChapter() != 9
                && host.progress.getChapter() != 8 && host.progress.getChapter() != 7 && host.progress.getChapter() != 10) {
            int buttonY = XMain.getInstance().height - 55 + 22 - 18;
            // Each button is drawn enabled or greyed according to canBomb or canUseSpecial, with
            // its cost below it.
            if (leftSlot != -1) {
                if (leftSlot == 1) {
                    if (canBomb) {
                        host.screen.drawButton(g, host.screenLayout.centerX - 58, buttonY, true);
                        host.screen.drawIcon(g, 9, host.screenLayout.centerX - 58, buttonY, true);
                    } else {
                        host.screen.drawButton(g, host.screenLayout.centerX - 58, buttonY, false);
                        host.screen.drawIcon(g, 10, host.screenLayout.centerX - 58, buttonY, true);
                    }
                } else if (leftSlot == 2) {
                    if (canBomb) {
                        host.screen.drawButton(g, host.screenLayout.centerX - 58, buttonY, true);
                        host.screen.drawIcon(g, 7, host.screenLayout.centerX - 58, buttonY, true);
                    } else {
                        host.screen.drawButton(g, host.screenLayout.centerX - 58, buttonY, false);
                        host.screen.drawIcon(g, 8, host.screenLayout.centerX - 58, buttonY, true);
                    }
                }
                host.screen.drawCost(g, host.screenLayout.centerX - 58, buttonY + 28, host.screen.bombCost);
            }
            if (rightSlot != -1) {
                if (canUseSpecial) {
                    host.screen.drawButton(g, host.screenLayout.centerX + 38, buttonY, true);
                    host.screen.drawIcon(g, 5, host.screenLayout.centerX + 38, buttonY, true);
                } else {
                    host.screen.drawButton(g, host.screenLayout.centerX + 38 + 1, buttonY, false);
                    host.screen.drawIcon(g, 6, host.screenLayout.centerX + 38 + 1, buttonY, true);
                }
                host.screen.drawCost(g, host.screenLayout.centerX + 38, buttonY + 28, host.screen.specialCost);
            }
            // The press spark sits over the bomb button (centre - 46) or the special button
            // (centre + 50) and resets hintIndex after one run.
            if (hintIndex != -1) {
                int hintX = host.screenLayout.centerX;
                int hintY = XMain.getInstance().height - 55;
                switch (hintIndex) {
                    case 0:
                        hintX -= 46;
                        break;
                    case 1:
                        hintX += 50;
                        break;
                    default:
                        break;
                }
                setSprite(11, 0);
                GameHost.spriteRenderer.draw(g, 1, this, hintFrame, hintX, hintY);
                hintFrame++;
                if (hintFrame >= GameHost.spriteRenderer.frameCount(1, this)) {
                    hintIndex = -1;
                    hintFrame = 0;
                }
            }
        }
        drawComboText(g);
        // Phases 0, 1, 3 and 4 draw the walking sprite, with the beam added in phase 4 for type 0.
        if (enemyActive) {
            switch (phase) {
                case 0:
                case 1:
                case 3:
                case 4:
                    if (phase == 4 && enemyType == 0) {
                        drawBeam(g, enemyPos[1]);
                    }
                    if (enemyFacing == 2) {
                        if (enemyType == 1) {
                            setSprite(25, 0);
                        } else {
                            setSprite(12, 0);
                        }
                    } else if (enemyType == 1) {
                        setSprite(25, 1);
                    } else {
                        setSprite(12, 1);
                    }
                    GameHost.spriteRenderer.draw(g, 1, this, host.currentFrame(1, this), enemyPos[0], enemyPos[1]);
                    break;
                // The drop is timed here rather than in updateLogic: the enemy hovers for 500 ms,
                // then a drop animation plays, and on its last frame the target falls back to kind
                // 1. The enemy then leaves after enemyShots drops or when no target is left, and
                // otherwise picks the next target.
                case 2:
                    if (dropTimer >= 500) {
                        if (enemyType == 1) {
                            setSprite(25, 0);
                        } else {
                            setSprite(12, 0);
                        }
                        GameHost.spriteRenderer.draw(g, 1, this, hintFrame, targetPos[0], targetPos[1]);
                    }
                    if (enemyType == 1) {
                        setSprite(25, 4);
                    } else {
                        setSprite(12, 4);
                    }
                    GameHost.spriteRenderer.draw(g, 1, this, enemyFrame, enemyPos[0], enemyPos[1]);
                    // Type 1's hover animation plays once and holds its last frame; type 0 follows
                    // the shared frame counter.
                    if (enemyType == 1) {
                        enemyFrame++;
                        if (enemyFrame >= GameHost.spriteRenderer.frameCount(1, this)) {
                            enemyFrame = SpriteRenderer.getInstance().frameCount(1, this) - 1;
                        }
                    } else {
                        enemyFrame = host.currentFrame(1, this);
                    }
                    if (dropTimer < 500) {
                        dropTimer = (int) (dropTimer + ((XMain) host).interval);
                        break;
                    }
                    setSprite(11, 1);
                    GameHost.spriteRenderer.draw(g, 1, this, dropFrame, enemyPos[0], enemyPos[1] + 15);
                    dropFrame++;
                    if (dropFrame >= GameHost.spriteRenderer.frameCount(1, this)) {
                        cells[targetIdx][2] = 1;
                        dropFrame = 0;
                        dropTimer = 0;
                        shotsFired++;
                        if (shotsFired >= enemyShots) {
                            setPhase(1);
                            break;
                        }
                        if (countTargets() == 0) {
                            setPhase(1);
                            break;
                        }
                        setPhase(3);
                    }
                    break;
                // After a bomb, type 0 grows its beam by beamSpeed / (1000 / interval) px per
                // frame up to 20, and after 1500 ms the enemy flees in phase 4.
                case 5:
                    if (enemyType == 1) {
                        setSprite(25, 5);
                        GameHost.spriteRenderer.draw(g, 1, this, host.currentFrame(1, this), enemyPos[0], enemyPos[1]);
                    } else {
                        beamLength = (int) (beamLength + beamSpeed / (1000L / ((XMain) host).interval));
                        if (beamLength > 20) {
                            beamLength = 20;
                        }
                        drawBeam(g, enemyPos[1]);
                    }
                    if (enemyFacing == 2) {
                        if (enemyType == 1) {
                            setSprite(25, 2);
                        } else {
                            setSprite(12, 2);
                        }
                    } else if (enemyType == 1) {
                        setSprite(25, 3);
                    } else {
                        setSprite(12, 3);
                    }
                    GameHost.spriteRenderer.draw(g, 1, this, host.currentFrame(1, this), enemyPos[0], enemyPos[1]);
                    stunTimer = (int) (stunTimer + ((XMain) host).interval);
                    if (stunTimer >= 1500) {
                        stunTimer = 0;
                        setPhase(4);
                    }
                    break;
                default:
                    break;
            }
        }
        drawParticles(g);
    }

    /**
     * Draws the cursor, halfway between anchor and target while gliding. In scene 3 it also runs
     * the special action: when the paid animation finishes, the cell under the cursor starts
     * breaking if it is kind 13, 14 or 15, and drawTiles returns the scene to 0 when that break
     * ends.
     */
    private void drawCursor(Graphics g) {
        int x = anchorX;
        int y = anchorY;
        if (cursorMoving) {
            x += (cursorPx - anchorX) / 2;
            y += (cursorPy - anchorY) / 2;
        }
        if (sceneId == 3) {
            if (!specialInUse) {
                setSprite(8, 2);
                GameHost.spriteRenderer.draw(g, 1, this, 0, x, y);
                return;
            }
            setSprite(8, 2);
            GameHost.spriteRenderer.draw(g, 1, this, specialFrame, x, y);
            specialFrame++;
            if (specialFrame >= GameHost.spriteRenderer.frameCount(1, this)) {
                int cell = cellIndex[cursorCol][cursorRow];
                switch (cells[cell][2]) {
                    case 13:
                        cells[cell][6] = 1;
                        cells[cell][7] = 0;
                        break;
                    case 14:
                        cells[cell][6] = 1;
                        cells[cell][7] = 0;
                        break;
                    case 15:
                        cells[cell][6] = 1;
                        cells[cell][7] = 0;
                        break;
                    default:
                        break;
                }
                specialBudget--;
                specialFrame = 0;
                specialInUse = false;
                return;
            }
        } else {
            // Outside scene 3, cursorHit shows the hit sprite for a single frame.
            if (cursorHit) {
                setSprite(3, 1);
                cursorHit = false;
            } else {
                setSprite(3, 0);
            }
            GameHost.spriteRenderer.draw(g, 1, this, host.currentFrame(1, this), x, y);
        }
    }

    /**
     * Fills six nested bands from palette[0] to palette[5], then two full-screen sprites and four
     * corner sprites. paletteIndex - 1 << 2 parses as (paletteIndex - 1) << 2, so palette 3 uses
     * corner animations 8 to 11 of set 26; palettes 5 and above use set 27 from (paletteIndex - 5)
     * << 2.
     */
    private void drawBackground(Graphics g) {
        for (int i = 0; i < palette.length - 1; i++) {
            // Bands span the full width and are inset only vertically: with a 320-px height, band
            // 2 covers y 27 to 293.
            host.screenLayout.fillRect(g, palette[i], 0, yOffsets[i], host.screenLayout.width, host.screenLayout.height - (yOffsets[i] << 1));
        }
        setSprite(2, (paletteIndex << 1) + 1);
        GameHost.spriteRenderer.draw(g, 1, this, 0, centerX, centerY);
        setSprite(2, paletteIndex << 1);
        GameHost.spriteRenderer.draw(g, 1, this, 0, centerX, centerY);
        if (paletteIndex < 5) {
            setSprite(26, paletteIndex - 1 << 2);
            GameHost.spriteRenderer.draw(g, 1, this, 0, 0, 0);
            setSprite(26, (paletteIndex - 1 << 2) + 1);
            GameHost.spriteRenderer.draw(g, 1, this, 0, host.screenLayout.width, 0);
            setSprite(26, (paletteIndex - 1 << 2) + 2);
            GameHost.spriteRenderer.draw(g, 1, this, 0, 0, host.screenLayout.height);
            setSprite(26, (paletteIndex - 1 << 2) + 3);
            GameHost.spriteRenderer.draw(g, 1, this, 0, host.screenLayout.width, host.screenLayout.height);
            return;
        }
        setSprite(27, paletteIndex - 5 << 2);
        GameHost.spriteRenderer.draw(g, 1, this, 0, 0, 0);
        setSprite(27, (paletteIndex - 5 << 2) + 1);
        GameHost.spriteRenderer.draw(g, 1, this, 0, host.screenLayout.width, 0);
        setSprite(27, (paletteIndex - 5 << 2) + 2);
        GameHost.spriteRenderer.draw(g, 1, this, 0, 0, host.screenLayout.height);
        setSprite(27, (paletteIndex - 5 << 2) + 3);
        GameHost.spriteRenderer.draw(g, 1, this, 0, host.screenLayout.width, host.screenLayout.height);
    }

    /**
     * Draws the command bar for play, with a cancel label in special mode; render calls this only
     * from scenes 0 and 3.
     */
    private void drawOverlay(Graphics g) {
        if (sceneId != 36 && sceneId != 37 && sceneId != 41 && sceneId != 40 && sceneId != 42 && sceneId != 47
                && sceneId != 46) {
            if (sceneId == 3) {
                host.screen.drawCommandBar(g, true, true, host.screen.cancelLabel, host.screen.hint);
                return;
            }
            host.screen.drawCommandBar(g, false, true, "", host.screen.hint);
        }
    }

    /**
     * Outlines each filled cell in palette[6], then for each of its four corners draws an outer or
     * inner corner sprite, an edge line on any side that faces a hole or the grid edge, and single
     * gap pixels around free corners. The three scratch arrays are cleared before each cell.
     */
    private void drawGrid(Graphics g) {
        for (int col = 0; col < gridWidth; col++) {
            for (int row = 0; row < gridHeight; row++) {
                if (tiles[col][row] != null) {
                    int left = originX - 15 + col * 30;
                    int top = originY - 15 + row * 30;
                    int right = originX - 15 + 30 * (col + 1);
                    int bottom = originY - 15 + 30 * (row + 1);
                    host.screenLayout.resetClip(g);
                    g.setColor(palette[6]);
                    g.drawRect(left, top, 30, 30);
                    for (int k = 0; k < outerCornerDrawn.length; k++) {
                        outerCornerDrawn[k] = 0;
                    }
                    for (int k = 0; k < innerCornerDrawn.length; k++) {
                        innerCornerDrawn[k] = 0;
                    }
                    for (int k = 0; k < gapPixelDrawn.length; k++) {
                        gapPixelDrawn[k] = 0;
                    }
                    for (int corner = 0; corner < 4; corner++) {
                        cornerSprite: {
                            // A free corner gets the outer sprite and a corner enclosed by three
                            // filled neighbours the inner one; corner 0 is top-left and the others
                            // follow clockwise.
                            if (isCornerFree(col, row, corner)) {
                                if (outerCornerDrawn[row * 7 + col] > 0) {
                                    break cornerSprite;
                                }
                                setSprite(4, (paletteIndex << 1) + 1);
                            } else {
                                if (innerCornerDrawn[row * 7 + col] > 0) {
                                    break cornerSprite;
                                }
                                innerCornerDrawn[row * 7 + col]++;
                                setSprite(4, paletteIndex << 1);
                            }
                            switch (corner) {
                                case 0:
                                    GameHost.spriteRenderer.draw(g, 1, this, 0, left, top);
                                    break;
                                case 1:
                                    GameHost.spriteRenderer.draw(g, 1, this, 0, right, top);
                                    break;
                                case 2:
                                    GameHost.spriteRenderer.draw(g, 1, this, 0, right, bottom);
                                    break;
                                case 3:
                                    GameHost.spriteRenderer.draw(g, 1, this, 0, left, bottom);
                                    break;
                                default:
                                    break;
                            }
                        }
                        // side of the cell that faces the outside of the board
                        boolean openEdge;
                        // Here the corner index stands for a side: 0 left, 1 top, 2 right, 3
                        // bottom. The grid-edge test comes first, so the neighbour lookup stays in
                        // range.
                        switch (corner) {
                            case 0:
                                openEdge = col == 0 || tiles[col - 1][row] == null;
                                break;
                            case 1:
                                openEdge = row == 0 || tiles[col][row - 1] == null;
                                break;
                            case 2:
                                openEdge = col == gridWidth - 1 || tiles[col + 1][row] == null;
                                break;
                            case 3:
                                openEdge = row == gridHeight - 1 || tiles[col][row + 1] == null;
                                break;
                            default:
                                openEdge = false;
                                break;
                        }
                        // The edge line sits one pixel outside the side and stops one pixel short
                        // of each end.
                        if (openEdge) {
                            switch (corner) {
                                case 0:
                                    host.screenLayout.drawLine(g, 0, left - 1, top + 1, left - 1, bottom - 1);
                                    break;
                                case 1:
                                    host.screenLayout.drawLine(g, 0, left + 1, top - 1, right - 1, top - 1);
                                    break;
                                case 2:
                                    host.screenLayout.drawLine(g, 0, right + 1, bottom - 1, right + 1, top + 1);
                                    break;
                                case 3:
                                    host.screenLayout.drawLine(g, 0, right - 1, bottom + 1, left + 1, bottom + 1);
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Around a free corner lie three outside pixels: part 0 beside it on the
                        // first side, part 1 on the diagonal and part 2 on the other side. Each
                        // counts as open when no filled neighbour covers it, with grid-edge tests
                        // first.
                        if (isCornerFree(col, row, corner)) {
                            for (int part = 0; part < 3; part++) {
                                boolean open;
                                switch (corner) {
                                    case 0:
                                        if (part == 0) {
                                            open = col == 0
                                                    || row == 0 && tiles[col - 1][row] == null
                                                    || row != 0 && tiles[col - 1][row - 1] == null
                                                            && tiles[col - 1][row] == null;
                                            break;
                                        }
                                        if (part == 1) {
                                            open = col == 0 && row == 0
                                                    || col == 0 && tiles[col][row - 1] == null
                                                    || row == 0 && tiles[col - 1][row] == null
                                                    || col != 0 && row != 0 && tiles[col - 1][row - 1] == null;
                                            break;
                                        }
                                        if (part == 2) {
                                            open = row == 0
                                                    || col == 0 && tiles[col][row - 1] == null
                                                    || col != 0 && tiles[col - 1][row - 1] == null
                                                            && tiles[col][row - 1] == null;
                                            break;
                                        }
                                        open = false;
                                        break;
                                    case 1:
                                        if (part == 0) {
                                            open = row == 0
                                                    || col == gridWidth - 1 && tiles[col][row - 1] == null
                                                    || col != gridWidth - 1 && tiles[col][row - 1] == null
                                                            && tiles[col + 1][row - 1] == null;
                                            break;
                                        }
                                        if (part == 1) {
                                            open = col == gridWidth - 1 && row == 0
                                                    || col == gridWidth - 1 && tiles[col][row - 1] == null
                                                    || row == 0 && tiles[col + 1][row] == null
                                                    || col != gridWidth - 1 && row != 0
                                                            && tiles[col + 1][row - 1] == null;
                                            break;
                                        }
                                        if (part == 2) {
                                            open = col == gridWidth - 1
                                                    || row == 0 && tiles[col + 1][row] == null
                                                    || row != 0 && tiles[col + 1][row] == null
                                                            && tiles[col + 1][row - 1] == null;
                                            break;
                                        }
                                        open = false;
                                        break;
                                    case 2:
                                        if (part == 0) {
                                            open = col == gridWidth - 1
                                                    || row == gridHeight - 1 && tiles[col + 1][row] == null
                                                    || row != gridHeight - 1 && tiles[col + 1][row] == null
                                                            && tiles[col + 1][row + 1] == null;
                                            break;
                                        }
                                        if (part == 1) {
                                            open = col == gridWidth - 1 && row == gridHeight - 1
                                                    || col == gridWidth - 1 && tiles[col][row + 1] == null
                                                    || row == gridHeight - 1 && tiles[col + 1][row] == null
                                                    || col != gridWidth - 1 && row != gridHeight - 1
                                                            && tiles[col + 1][row + 1] == null;
                                            break;
                                        }
                                        if (part == 2) {
                                            open = row == gridHeight - 1
                                                    || col == gridWidth - 1 && tiles[col][row + 1] == null
                                                    || col != gridWidth - 1 && tiles[col][row + 1] == null
                                                            && tiles[col + 1][row + 1] == null;
                                            break;
                                        }
                                        open = false;
                                        break;
                                    case 3:
                                        if (part == 0) {
                                            open = row == gridHeight - 1
                                                    || col == 0 && tiles[col][row + 1] == null
                                                    || col != 0 && tiles[col - 1][row + 1] == null
                                                            && tiles[col][row + 1] == null;
                                            break;
                                        }
                                        if (part == 1) {
                                            open = col == 0 && row == gridHeight - 1
                                                    || col == 0 && tiles[col][row + 1] == null
                                                    || row == gridHeight - 1 && tiles[col - 1][row] == null
                                                    || col != 0 && row != gridHeight - 1
                                                            && tiles[col - 1][row + 1] == null;
                                            break;
                                        }
                                        if (part == 2) {
                                            open = col == 0
                                                    || row == gridHeight - 1 && tiles[col - 1][row] == null
                                                    || row != gridHeight - 1 && tiles[col - 1][row] == null
                                                            && tiles[col - 1][row + 1] == null;
                                            break;
                                        }
                                        open = false;
                                        break;
                                    default:
                                        open = false;
                                        break;
                                }
                                if (open) {
                                    if (gapPixelDrawn[row * 7 + col] > 0) {
                                        break;
                                    }
                                    gapPixelDrawn[row * 7 + col]++;
                                    switch (corner) {
                                        case 0:
                                            if (part == 0) {
                                                host.screenLayout.drawLine(g, 0, left - 1, top, left - 1, top);
                                                break;
                                            }
                                            if (part == 1) {
                                                host.screenLayout.drawLine(g, 0, left - 1, top - 1, left - 1, top - 1);
                                                break;
                                            }
                                            if (part == 2) {
                                                host.screenLayout.drawLine(g, 0, left, top - 1, left, top - 1);
                                            }
                                            break;
                                        case 1:
                                            if (part == 0) {
                                                host.screenLayout.drawLine(g, 0, right, top - 1, right, top - 1);
                                                break;
                                            }
                                            if (part == 1) {
                                                host.screenLayout.drawLine(g, 0, right + 1, top - 1, right + 1, top - 1);
                                                break;
                                            }
                                            if (part == 2) {
                                                host.screenLayout.drawLine(g, 0, right + 1, top, right + 1, top);
                                            }
                                            break;
                                        case 2:
                                            if (part == 0) {
                                                host.screenLayout.drawLine(g, 0, right + 1, bottom, right + 1, bottom);
                                                break;
                                            }
                                            if (part == 1) {
                                                host.screenLayout.drawLine(g, 0, right + 1, bottom + 1, right + 1, bottom + 1);
                                                break;
                                            }
                                            if (part == 2) {
                                                host.screenLayout.drawLine(g, 0, right, bottom + 1, right, bottom + 1);
                                            }
                                            break;
                                        case 3:
                                            if (part == 0) {
                                                host.screenLayout.drawLine(g, 0, left, bottom + 1, left, bottom + 1);
                                                break;
                                            }
                                            if (part == 1) {
                                                host.screenLayout.drawLine(g, 0, left - 1, bottom + 1, left - 1, bottom + 1);
                                                break;
                                            }
                                            if (part == 2) {
                                                host.screenLayout.drawLine(g, 0, left - 1, bottom, left - 1, bottom);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A corner is free when it lies on the grid edge or any of the three tiles meeting there is a
     * hole; only a corner fully enclosed by filled tiles gives false. Example: corner 2 of the
     * cell at column 1, row 1 checks the tiles at (2,1), (1,2) and (2,2).
     */
    private boolean isCornerFree(int col, int row, int corner) {
        switch (corner) {
            case 0:
                if (col != 0 && row != 0) {
                    if (tiles[col - 1][row] != null && tiles[col][row - 1] != null && tiles[col - 1][row - 1] != null) {
                        break;
                    }
                    return true;
                }
                return true;
            case 1:
                if (row != 0 && col != gridWidth - 1) {
                    if (tiles[col][row - 1] != null && tiles[col + 1][row] != null && tiles[col + 1][row - 1] != null) {
                        break;
                    }
                    return true;
                }
                return true;
            case 2:
                if (col != gridWidth - 1 && row != gridHeight - 1) {
                    if (tiles[col + 1][row] != null && tiles[col][row + 1] != null && tiles[col + 1][row + 1] != null) {
                        break;
                    }
                    return true;
                }
                return true;
            case 3:
                if (col != 0 && row != gridHeight - 1) {
                    if (tiles[col][row + 1] != null && tiles[col - 1][row] != null && tiles[col - 1][row + 1] != null) {
                        break;
                    }
                    return true;
                }
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Plays the hit spark that a shot starts by setting [10] to 0, once per cell, then parks it at
     * -1.
     */
    private void drawCellEffects(Graphics g) {
        for (int i = 0; i < cells.length; i++) {
            if (cells[i][10] != -1) {
                setSprite(11, 0);
                GameHost.spriteRenderer.draw(g, 1, this, cells[i][10], cells[i][0], cells[i][1]);
                cells[i][10]++;
                if (cells[i][10] >= GameHost.spriteRenderer.frameCount(1, this)) {
                    cells[i][10] = -1;
                }
            }
        }
    }

    /**
     * Draws each non-empty cell and advances its animation: breaking ([6]), upgrade ([8]), entry
     * highlight ([3] or the tutorial cell) or idle. The break's last frame is where a block
     * actually disappears, scores and, for kind 4, fires its shots.
     */
    private void drawTiles(Graphics g) {
        for (int i = 0; i < cells.length; i++) {
            if (cells[i][2] != 0) {
                if (cells[i][6] == 1) {
                    // Special kinds use break animations 18 to 20; the four plain kinds share
                    // animation 12.
                    if (cells[i][2] == 13) {
                        setSprite(blockSet, 18);
                    } else if (cells[i][2] == 14) {
                        setSprite(blockSet, 19);
                    } else if (cells[i][2] == 15) {
                        setSprite(blockSet, 20);
                    } else {
                        setSprite(blockSet, 12);
                    }
                    GameHost.spriteRenderer.draw(g, 1, this, cells[i][7], cells[i][0], cells[i][1]);
                    cells[i][7]++;
                    if (cells[i][7] >= GameHost.spriteRenderer.frameCount(1, this)) {
                        cells[i][7] = 0;
                        cells[i][6] = 0;
                        // Shots start at the middle of each side of the cell. Their speed is
                        // (shotSpeed << 6) * interval / 1000 fixed-point units per tick, negative
                        // for up and left.
                        spawnShots: if (cells[i][2] == 4) {
                            // a broken top block fires one shot in each direction
                            int base = i << 2;
                            sprites[base][0] = cells[i][0];
                            sprites[base][1] = cells[i][1] - 15;
                            sprites[base][2] = sprites[base][0] << 6;
                            sprites[base][3] = sprites[base][1] << 6;
                            sprites[base][4] = 0;
                            sprites[base][5] = -(host.screen.shotSpeed << 6) * (int) ((XMain) host).interval / 1000;
                            sprites[base][6] = 0;
                            sprites[base][7] = 0;
                            sprites[base][8] = 0;
                            sprites[base][9] = 1;
                            sprites[base + 1][0] = cells[i][0];
                            sprites[base + 1][1] = cells[i][1] + 15;
                            sprites[base + 1][2] = sprites[base + 1][0] << 6;
                            sprites[base + 1][3] = sprites[base + 1][1] << 6;
                            sprites[base + 1][4] = 0;
                            sprites[base + 1][5] = (host.screen.shotSpeed << 6) * (int) ((XMain) host).interval / 1000;
                            sprites[base + 1][6] = 1;
                            sprites[base + 1][7] = 0;
                            sprites[base + 1][8] = 0;
                            sprites[base + 1][9] = 1;
                            sprites[base + 2][0] = cells[i][0] - 15;
                            sprites[base + 2][1] = cells[i][1];
                            sprites[base + 2][2] = sprites[base + 2][0] << 6;
                            sprites[base + 2][3] = sprites[base + 2][1] << 6;
                            sprites[base + 2][4] = -(host.screen.shotSpeed << 6) * (int) ((XMain) host).interval / 1000;
                            sprites[base + 2][5] = 0;
                            sprites[base + 2][6] = 2;
                            sprites[base + 2][7] = 0;
                            sprites[base + 2][8] = 0;
                            sprites[base + 2][9] = 1;
                            sprites[base + 3][0] = cells[i][0] + 15;
                            sprites[base + 3][1] = cells[i][1];
                            sprites[base + 3][2] = sprites[base + 3][0] << 6;
                            sprites[base + 3][3] = sprites[base + 3][1] << 6;
                            sprites[base + 3][4] = (host.screen.shotSpeed << 6) * (int) ((XMain) host).interval / 1000;
                            sprites[base + 3][5] = 0;
                            sprites[base + 3][6] = 3;
                            sprites[base + 3][7] = 0;
                            sprites[base + 3][8] = 0;
                            sprites[base + 3][9] = 1;
                            int slot = i;
                            // The effect table has cellCount + 1 rows. An index past its end falls
                            // back to reusing row 1, and only when every row is specialInUse. Otherwise
                            // the particle is skipped by leaving the labelled block.
                            if (slot >= effects.length) {
                                for (int k = 0; k < effects.length; k++) {
                                    if (effects[k][6] != 1) {
                                        break spawnShots;
                                    }
                                }
                                effects[1][6] = 0;
                                slot = 1;
                            }
                            // Particles exist only for block sets 13, 19 and 21. Each lives 30
                            // frames, with its drift taken from two separate randomOffset calls,
                            // the first value of one and the second of the other.
                            if (blockSet == 21 || blockSet == 19 || blockSet == 13) {
                                effectsActive = true;
                                effects[slot][0] = cells[slot][0];
                                effects[slot][1] = cells[slot][1];
                                effects[slot][6] = 1;
                                effects[slot][5] = 30;
                                effects[slot][7] = randomOffset()[0];
                                effects[slot][8] = randomOffset()[1];
                                activeEffects++;
                            }
                        }
                        // Every finished break, specials included, adds to the combo and 10 to the
                        // screen score.
                        combo++;
                        host.screen.score += 10;
                        // the story's score (level intro, save) is the progress object's
                        if (!host.screen.challengeMode) {
                            host.progress.score += 10;
                        }
                        // Chapter 0 grants one power per break, up to 100, and flashes the power
                        // number.
                        if (host.progress.getChapter() == 0 && host.progress.power < 100 && !host.screen.challengeMode) {
                            host.progress.power++;
                            showPopup = true;
                            popupFrame = 0;
                        }
                        // Each break beyond comboThreshold restarts the sparkle.
                        if (combo > host.screen.comboThreshold) {
                            host.screen.startSparkle(host.screenLayout.centerX - 45, host.screenLayout.centerX + 60,
                                    host.screenLayout.centerY);
                        }
                        bonusFrame = 0;
                        // A special break ends special mode.
                        if (sceneId == 3) {
                            changeScene(0);
                        }
                        // The kind is cleared last because the kind-4 test above still needs it.
                        cells[i][2] = 0;
                    }
                } else if (cells[i][8] == 1) {
                    // Upgrade animation for the kind just reached: kinds 2 to 4 use animations 9
                    // to 11, and 14 and 15 use 16 and 17.
                    switch (cells[i][2]) {
                        case 2:
                            setSprite(blockSet, 9);
                            break;
                        case 3:
                            setSprite(blockSet, 10);
                            break;
                        case 4:
                            setSprite(blockSet, 11);
                            break;
                        case 14:
                            setSprite(blockSet, 16);
                            break;
                        case 15:
                            setSprite(blockSet, 17);
                            break;
                        default:
                            break;
                    }
                    GameHost.spriteRenderer.draw(g, 1, this, cells[i][9], cells[i][0], cells[i][1]);
                    cells[i][9]++;
                    if (cells[i][9] >= GameHost.spriteRenderer.frameCount(1, this)) {
                        cells[i][8] = 0;
                        cells[i][9] = 0;
                    }
                } else if (cells[i][3] != 1 && tutorialCell != i) {
                    // Idle draw. Specials show the running animation frame for 6 of every 24
                    // frames and frame 0 otherwise; set 21 chooses at random each frame between
                    // that frame and the running animation.
                    int frame = 0;
                    setSprite(blockSet, cells[i][2]);
                    if ((cells[i][2] == 13 || cells[i][2] == 14 || cells[i][2] == 15) && host.frameCount % 24 < 6) {
                        frame = host.currentFrame(1, this);
                    }
                    if (blockSet != 21) {
                        GameHost.spriteRenderer.draw(g, 1, this, frame, cells[i][0], cells[i][1]);
                    } else if (host.screenLayout.random(0, 100) > 50) {
                        GameHost.spriteRenderer.draw(g, 1, this, frame, cells[i][0], cells[i][1]);
                    } else {
                        GameHost.spriteRenderer.draw(g, 1, this, host.currentFrame(1, this), cells[i][0], cells[i][1]);
                    }
                } else {
                    // Entry highlight, animations 5 to 8 by kind: it loops three times, then [3]
                    // clears. The tutorial cell never leaves this branch, so its highlight keeps
                    // looping.
                    switch (cells[i][2]) {
                        case 1:
                            setSprite(blockSet, 5);
                            break;
                        case 2:
                            setSprite(blockSet, 6);
                            break;
                        case 3:
                            setSprite(blockSet, 7);
                            break;
                        case 4:
                            setSprite(blockSet, 8);
                            break;
                        default:
                            break;
                    }
                    GameHost.spriteRenderer.draw(g, 1, this, cells[i][5], cells[i][0], cells[i][1]);
                    cells[i][5]++;
                    if (cells[i][5] >= GameHost.spriteRenderer.frameCount(1, this)) {
                        cells[i][5] = 0;
                        cells[i][4]++;
                        if (cells[i][4] >= 3) {
                            cells[i][4] = 0;
                            cells[i][3] = 0;
                        }
                    }
                }
            }
        }
    }

    /**
     * Moving shots draw animations 0 to 3 by direction. A stopped shot plays animations 4 to 7
     * once, then frees its slot by clearing [9], which isIdle and the level-end check both watch.
     */
    private void drawShots(Graphics g) {
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i][9] == 1) {
                if (sprites[i][7] == 1) {
                    switch (sprites[i][6]) {
                        case 0:
                            setSprite(shotSet, 4);
                            break;
                        case 1:
                            setSprite(shotSet, 5);
                            break;
                        case 2:
                            setSprite(shotSet, 6);
                            break;
                        case 3:
                            setSprite(shotSet, 7);
                            break;
                        default:
                            break;
                    }
                    GameHost.spriteRenderer.draw(g, 1, this, sprites[i][8], sprites[i][0], sprites[i][1]);
                    sprites[i][8]++;
                    if (sprites[i][8] >= GameHost.spriteRenderer.frameCount(1, this)) {
                        sprites[i][8] = 0;
                        sprites[i][9] = 0;
                    }
                } else {
                    switch (sprites[i][6]) {
                        case 0:
                            setSprite(shotSet, 0);
                            break;
                        case 1:
                            setSprite(shotSet, 1);
                            break;
                        case 2:
                            setSprite(shotSet, 2);
                            break;
                        case 3:
                            setSprite(shotSet, 3);
                            break;
                        default:
                            break;
                    }
                    GameHost.spriteRenderer.draw(g, 1, this, host.currentFrame(1, this), sprites[i][0], sprites[i][1]);
                }
            }
        }
    }

    /**
     * Draws the move count at x, y and runs the bonus display: 800 ms of bonus text, then a spark
     * over the number, and on the spark's last frame the bonus moves are added and moves are
     * enabled again. While blinking, nothing here is drawn or advanced on odd frames.
     */
    private void drawCounter(Graphics g, int x, int y, int anchor) {
        if (!blinking || blinking && host.frameCount % 2 <= 0) {
            if (host.screen.challengeMode) {
                host.screen.drawIcon(g, 0, x, y, false);
                String text = new StringBuffer().append("").append(host.progress.challengeMoves).toString();
                TextRenderer.drawString(g, text, x + 27, y + 4, 20, 0);
                if (bonusShowing) {
                    if (bonusDelay < 800) {
                        drawBonusText(g);
                        bonusDelay = (int) (bonusDelay + ((XMain) host).interval);
                        return;
                    }
                    setSprite(11, 0);
                    GameHost.spriteRenderer.draw(g, 1, this, bonusFrame, x + 27 + TextMetrics.stringWidth(0, text) / 2,
                            y + 4 + TextMetrics.fontHeight(0) / 2);
                    bonusFrame++;
                    if (bonusFrame >= SpriteRenderer.getInstance().frameCount(1, this)) {
                        bonusShowing = false;
                        bonusFrame = 0;
                        host.progress.challengeMoves += comboBonus;
                        moveEnabled = true;
                        comboBonus = 0;
                        bonusDelay = 0;
                    }
                }
                return;
            }
            host.screen.drawIcon(g, 0, x, y, false);
            String text = new StringBuffer().append("").append(host.progress.moves).toString();
            TextRenderer.drawString(g, text, x + 27, y + 4, 20, 0);
            if (bonusShowing) {
                if (bonusDelay < 800) {
                    drawBonusText(g);
                    bonusDelay = (int) (bonusDelay + ((XMain) host).interval);
                    return;
                }
                setSprite(11, 0);
                GameHost.spriteRenderer.draw(g, 1, this, bonusFrame, x + 27 + TextMetrics.stringWidth(0, text) / 2,
                        y + 4 + TextMetrics.fontHeight(0) / 2);
                bonusFrame++;
                if (bonusFrame >= SpriteRenderer.getInstance().frameCount(1, this)) {
                    bonusShowing = false;
                    bonusFrame = 0;
                    host.progress.moves += comboBonus;
                    moveEnabled = true;
                    comboBonus = 0;
                    bonusDelay = 0;
                }
            }
        }
    }

    /**
     * Lets other code draw the shared spark; selecting it changes this scene's spriteSet and
     * spriteAnim.
     */
    public final void drawSpark(Graphics g, int frame, int x, int y) {
        setSprite(11, 0);
        GameHost.spriteRenderer.draw(g, 1, this, frame, x, y);
    }

    /**
     * Frame count of the shared spark, selected the same way.
     */
    public final int getSparkFrameCount() {
        setSprite(11, 0);
        return GameHost.spriteRenderer.frameCount(1, this);
    }

    /**
     * While a combo runs, shows comboLabel with the moves it would earn, combo - comboThreshold,
     * centred on the screen.
     */
    private void drawComboText(Graphics g) {
        if (comboActive) {
            String text = new StringBuffer().append(host.screen.comboLabel).append(" ")
                    .append(combo - host.screen.comboThreshold).toString();
            int x = (XMain.getInstance().width - TextMetrics.stringWidth(0, text)) / 2;
            TextRenderer.drawString(g, text, x, host.screenLayout.centerY - TextMetrics.fontHeight(0) / 2, 20, 0);
            host.screen.drawSparkles(g);
        }
    }

    /**
     * Centred bonusLabel followed by comboBonus, shown during the first 800 ms of the bonus
     * display.
     */
    private void drawBonusText(Graphics g) {
        String text = new StringBuffer().append(host.screen.bonusLabel).append(comboBonus).toString();
        int x = (XMain.getInstance().width - TextMetrics.stringWidth(0, text)) / 2;
        TextRenderer.drawString(g, text, x, host.screenLayout.centerY - TextMetrics.fontHeight(0) / 2, 20, 0);
    }

    /**
     * Draws one block animation of the current theme at x, y on the shared frame counter.
     */
    public final void drawBlock(Graphics g, int x, int y, int anim) {
        setSprite(blockSet, anim);
        GameHost.spriteRenderer.draw(g, 1, this, host.currentFrame(1, this), x, y);
    }

    public final void resetAnim() {
        animFrame = 0;
        animStage = 0;
    }

    /**
     * Plays block animations 9, 10 and 11 in turn, one frame per call, then holds the last frame
     * of 11. When that hold is first reached during an unlock animation, it reports the animation
     * finished to the screen.
     */
    public final void drawAnimFrame(Graphics g, int x, int y) {
        if (animStage > 2) {
            setSprite(blockSet, 4);
        } else {
            setSprite(blockSet, 9 + animStage);
        }
        GameHost.spriteRenderer.draw(g, 1, this, animFrame, x, y);
        animFrame++;
        if (animFrame >= GameHost.spriteRenderer.frameCount(1, this)) {
            animStage++;
            if (animStage >= 3) {
                animStage = 2;
                animFrame = GameHost.spriteRenderer.frameCount(1, this) - 1;
                if (host.screen.unlockPlaying) {
                    host.screen.animFinished = true;
                    host.screen.animRunning = false;
                    host.screen.animTimer = 0;
                    host.screen.unlockPlaying = false;
                    return;
                }
            } else {
                animFrame = 0;
            }
        }
    }

    /**
     * Counts blocks the enemy can knock back: kinds 2 to 4.
     */
    private int countTargets() {
        int count = 0;
        for (int i = 0; i < cells.length; i++) {
            if (cells[i][2] == 2 || cells[i][2] == 3 || cells[i][2] == 4) {
                count++;
            }
        }
        return count;
    }

    /**
     * Chooses the enemy's next target and builds a new mover from the target and the current
     * position. Scripted, any cell can be chosen and the enemy heads for its centre; otherwise
     * only kinds 2 to 4 qualify and the enemy stops 15 px above the cell. targetCell is derived
     * from the cell's centre.
     */
    private void pickTarget() {
        if (scripted) {
            if (targetPos != null) {
                targetPos = null;
            }
            if (targetCell != null) {
                targetCell = null;
            }
            targetPos = new int[2];
            targetCell = new int[2];
            targetIdx = host.screenLayout.random(0, cells.length);
            targetPos[0] = cells[targetIdx][0];
            targetPos[1] = cells[targetIdx][1];
            targetCell[0] = (targetPos[0] - originX) / 30;
            targetCell[1] = (targetPos[1] - originY) / 30;
        } else {
            if (targetPos != null) {
                targetPos = null;
            }
            if (targetCell != null) {
                targetCell = null;
            }
            targetPos = new int[2];
            targetCell = new int[2];
            int count;
            // With no valid target, the enemy switches to leaving, and the exit mover that
            // setPhase(1) made is kept.
            if ((count = countTargets()) == 0) {
                setPhase(1);
                return;
            } else {
                int[] candidates = new int[count];
                int k = 0;
                for (int i = 0; i < cells.length; i++) {
                    if (cells[i][2] == 2 || cells[i][2] == 3 || cells[i][2] == 4) {
                        candidates[k] = i;
                        k++;
                    }
                }
                targetIdx = candidates[host.screenLayout.random(0, count)];
                targetPos[0] = cells[targetIdx][0];
                targetPos[1] = cells[targetIdx][1] - 15;
                targetCell[0] = (targetPos[0] - originX) / 30;
                targetCell[1] = (cells[targetIdx][1] - originY) / 30;
            }
        }
        if (mover != null) {
            mover = null;
        }
        mover = new ButtonWidget(host, targetPos[0], targetPos[1], enemyPos[0], enemyPos[1], 100);
    }

    /**
     * Draws the beam as two gradients, one beamLength px tall ending at y and one starting there,
     * so the beam is twice beamLength tall.
     */
    private void drawBeam(Graphics g, int y) {
        host.screenLayout.drawGradient(g, 250, 228, 53, 255, 255, 255, y - beamLength, y);
        host.screenLayout.drawGradient(g, 255, 255, 255, 250, 228, 53, y, y + beamLength);
    }

    /**
     * Enters an enemy phase and runs its entry action; ignored while no enemy is active or when
     * the phase is unchanged. Phase 0 plays the arrival sound, resets the beam and makes the enemy
     * scripted; 1 and 4 build movers to the exit, 4 at the current height with 180; 2 resets the
     * drop timers; 3 picks a target; 5 resets the bomb timer.
     */
    private void setPhase(int newPhase) {
        if (enemyActive && phase != newPhase) {
            phase = newPhase;
            switch (phase) {
                case 0:
                    host.stopSound();
                    host.playSound(6);
                    beamLength = 0;
                    scripted = true;
                    return;
                case 1:
                    if (mover != null) {
                        mover = null;
                    }
                    mover = new ButtonWidget(host, exitPos[0], exitPos[1], enemyPos[0], enemyPos[1], 100);
                    return;
                case 2:
                    dropTimer = 0;
                    dropFrame = 0;
                    enemyFrame = 0;
                    return;
                case 3:
                    pickTarget();
                    return;
                case 4:
                    if (mover != null) {
                        mover = null;
                    }
                    mover = new ButtonWidget(host, exitPos[0], enemyPos[1], enemyPos[0], enemyPos[1], 180);
                    break;
                case 5:
                    stunTimer = 0;
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Applies the same theme table as startLevel for themes 1, 4, 5 and 6, with every other theme
     * falling to palette 7. It also replaces the particle table, dropping any live particles.
     */
    public final void setPalette(int theme) {
        effects = new int[cellCount + 1][12];
        if (theme == 1) {
            paletteIndex = 1;
            blockSet = 13;
            shotSet = 14;
        } else if (theme == 6) {
            paletteIndex = 5;
            blockSet = 21;
            shotSet = 22;
        } else if (theme == 4) {
            paletteIndex = 2;
            blockSet = 15;
            shotSet = 16;
        } else if (theme == 5) {
            paletteIndex = 4;
            blockSet = 19;
            shotSet = 20;
        } else {
            paletteIndex = 7;
            blockSet = 0;
            shotSet = 1;
        }
        palette = palettes[paletteIndex];
    }

    /**
     * Particle drift for the current block set; drawParticles subtracts it each frame. Set 13
     * drifts upward, right on even frames and left on odd ones; sets 19 and 21 drift up and to the
     * left until drawParticles flips x. Other sets get no drift.
     */
    private int[] randomOffset() {
        int[] offset = new int[2];
        if (blockSet == 13) {
            if (host.frameCount % 2 == 0) {
                offset[0] = -host.screenLayout.random(6, 9);
                offset[1] = host.screenLayout.random(3, 6);
            } else if (host.frameCount % 2 == 1) {
                offset[0] = host.screenLayout.random(6, 9);
                offset[1] = host.screenLayout.random(3, 6);
            }
        } else if (blockSet == 19 || blockSet == 21) {
            offset[0] = host.screenLayout.random(4, 10);
            offset[1] = host.screenLayout.random(5, 10);
        }
        return offset;
    }

    /**
     * Ages live particles first, then draws and moves the survivors by subtracting [7] and [8]
     * from their position. Set 13 nudges the offsets at random on two of every four frames, and
     * sets 19 and 21 may reverse the horizontal drift every third frame. Set 13 draws rightward
     * drift with animation 22 and other drift with 21.
     */
    private void drawParticles(Graphics g) {
        if (effectsActive) {
            for (int i = 0; i < effects.length; i++) {
                if (effects[i][6] == 1) {
                    if (blockSet == 13 && host.frameCount % 4 < 2) {
                        if (host.screenLayout.random(1, 5) == 1) {
                            effects[i][7] += 2;
                        } else if (host.screenLayout.random(1, 5) == 1) {
                            effects[i][8] += 2;
                        }
                    }
                    if ((blockSet == 19 || blockSet == 21) && host.frameCount % 3 == 0 && host.screenLayout.random(1, 3) == 1) {
                        effects[i][7] = -effects[i][7];
                    }
                    // A particle is drawn for 30 frames: [5] starts at 30, and the particle is
                    // cleared on the 31st aging, when it drops below 0.
                    effects[i][5]--;
                    if (effects[i][5] < 0) {
                        effects[i][6] = 0;
                        activeEffects--;
                        if (activeEffects < 1) {
                            effectsActive = false;
                        }
                    }
                }
            }
            for (int i = 0; i < effects.length; i++) {
                if (effects[i][6] == 1) {
                    if (blockSet != 19 && blockSet != 21) {
                        if (effects[i][7] < 0) {
                            setSprite(blockSet, 22);
                            GameHost.spriteRenderer.draw(g, 1, this, host.currentFrame(1, this),
                                    effects[i][0] -= effects[i][7], effects[i][1] -= effects[i][8]);
                        } else {
                            setSprite(blockSet, 21);
                            GameHost.spriteRenderer.draw(g, 1, this, host.currentFrame(1, this),
                                    effects[i][0] -= effects[i][7], effects[i][1] -= effects[i][8]);
                        }
                    } else {
                        setSprite(blockSet, 21);
                        GameHost.spriteRenderer.draw(g, 1, this, host.currentFrame(1, this),
                                effects[i][0] -= effects[i][7], effects[i][1] -= effects[i][8]);
                    }
                }
            }
        }
    }
}
