import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Graphics;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public final class GameScreen {
    /**
     * Host object that gives access to progress, scene, board and screenLayout; the many casts to
     * XMain read interval, inputPressed and the host state, so the instance handed in must be an
     * XMain.
     */
    GameHost game; //主对象
    /**
     * setSprite writes animGroup and animIndex just before a draw call that is passed this screen,
     * so every sprite draw in this class is preceded by its own setSprite call.
     */
    public int animGroup;
    public int animIndex;
    /**
     * Screen state read by update, handleInput and paint. 114 (0x72) and 201 (0xc9) are second
     * pages of 14 and 20. -1 parks the screen while a level runs. The long runs of 8s are one-shot
     * loading states.
     */
    public int state;
    /**
     * Milliseconds spent in the current splash (states 2 and 16), summed from XMain.interval.
     * setScreenState zeroes it, so each splash times itself from its own entry.
     */
    private int elapsedTime;
    private Image publisherImage;
    private Image logoImage;
    private Image gameTitleImage;
    private Image titleArtImage;
    public String pauseOptionsLabel;
    private String actionLabel;
    public String[] infoLines;
    private String soundQuestion;
    /**
     * Chooses how the extras list (18) draws its keys: true after entering from the main menu
     * (sliding soft keys), false after returning from an entry page (static command bar).
     */
    private boolean canConfirm;
    private boolean confirmDialog2;
    /**
     * Quit overlay on the opening screens (1, 2, 3, 4, 16), toggled by key 21. While it is set,
     * those screens draw the quit question, and the splash timer and the logo count stand still.
     */
    private boolean quitOverlay;
    private String[] needCoinsLines;
    private String[] descriptions;
    /**
     * Set when a challenge starts and cleared by advanceTurn. In the round screen (101), confirm
     * waits for the corner buttons to finish only while this is set.
     */
    private boolean hasMessage;
    private boolean isReady;
    private boolean autoPlay = false;
    public boolean hasItem;
    String[] itemNames;
    /**
     * Set by the back key on the play, next-round and challenge pages (21, 22, 99) and cleared by
     * confirm; update then returns to the main menu instead of going on.
     */
    private boolean backToMenu;
    private String playLabel;
    private String challengeLabel;
    private Image[] frames;
    /**
     * Pixel gap above the screen center, used for the first-load menu position and for the
     * position of the menu scroll arrows.
     */
    private int arrowOffset = 25;
    //行为列表
    public ItemList menu;
    public String[][] dialogText;
    String quesString;
    String answerString;
    String[] choiceLines;
    short[][] levelData;
    public int animFrame;
    public int frameCount;
    /**
     * Level ids for the chapter 0 steps, one per step, built by buildShuffleOrder. State 25 reads
     * the entry at progress.step.
     */
    private int[] shuffledLevels;
    private boolean blinking = false;
    /**
     * Copies of menu.top and menu.selected, taken after every call to moveCursorUp or
     * moveCursorDown; state 88 zeroes both.
     */
    private int savedTop;
    private int savedSelected;
    private int mode;
    private boolean firstFrame = true;
    /**
     * The three sub-views of the main menu (5): the exit question, and a pending confirm or cancel
     * of the extra-link page. While confirmed or canceled is set, paint shows the instruction
     * lines instead of the menu.
     */
    private boolean exitQuestion = false;
    private boolean confirmed = false;
    private boolean canceled = false;
    private boolean isDoneAnimating = false;
    private boolean statusShown;
    /**
     * Units that one item flight adds to a cost row. selectCell sets it to the smaller of what the
     * row still needs and what the inventory holds.
     */
    private int affordable;
    /**
     * Spark frame of the finish animation in state 15, counted from 0 up to the scene's spark
     * frame count.
     */
    private int unlockFrame;
    boolean unlockPlaying;
    /**
     * Screen points of the item flight in state 15, filled by canUseCell. flyingItem is the
     * inventory slot whose icon flies and whose costs and paid entries change when the flight
     * lands.
     */
    private int[] flyFrom;
    private int flyingItem;
    private int[] flyTo;
    private ButtonWidget animation; //动画
    /**
     * Extras cursor in pixel steps of 20 (0, 20, 40, 60). menuPage / 20 is the entry index, so 40
     * selects entry 2, and the same value shifts the cursor sprite down by 40 px.
     */
    private int menuPage = 0;
    private String extrasLabel;
    private String[] buttons2;
    /**
     * Vertical shift of the text panel and the extras text box below the screen center.
     */
    private int bodyOffsetY = 40;
    private int lineHeight = 20;
    public boolean blocked;
    public boolean confirmPressed;
    public boolean slidingOut;
    public boolean slidingIn;
    private int rightLabelOffset = -19;
    private String[] softkeyLabels;
    private int sparkleMinX;
    boolean sparkleShowing = false;
    /**
     * Characters of the current dialog page typed so far, and the full length of that page.
     * drawTypewriter grows typedLength by 2 per frame; advancePage sets it to one less than the
     * length.
     */
    private int typedLength;
    private int pageLength;
    public Button button;
    /**
     * Per dialog id and page, the style array that screenLayout.layoutText returned. loadPage
     * picks the entry for progress.characterIndex and dialogPage; drawTypewriter reads [0] as the
     * speaker and [1] as the pose.
     */
    public int[][][] dialogStyles;
    /**
     * Letter under the name-entry caret, held between 'A' (65) and 'Z' (90) by the up and down
     * keys.
     */
    private int currentChar = (int) 'A';
    /**
     * Name letters as char codes. 0 means not yet chosen and is turned into a space (32) before
     * drawing or saving. The array has four slots, but only the first three are shown and saved.
     */
    private int[] nameChars = new int[4];
    private int letterIndex = 0;
    /**
     * Whether the high-score table (100) was opened from the challenge menu. True sends confirm
     * back to 99 and labels the key backText; false sends it to the main menu and labels it
     * returnLabel.
     */
    boolean scoresFromMenu = true;
    /**
     * True until startChallengeRound builds challengeLevels. State 99 sets it again when a new
     * challenge starts, so each challenge gets a fresh level order.
     */
    boolean levelOrderPending = true;
    private boolean introShown = false;
    /**
     * Mirror of the cursor on the challenge menu, true on the play row. buildChallengeMenu sets
     * it, and each cursor move in state 99 flips it.
     */
    boolean playRowSelected = true;
    /**
     * Five high-score names kept in step with highScores; state 102 keeps both arrays sorted from
     * the highest score to the lowest.
     */
    private String[] highScoreNames = {"AAA", "AAA", "AAA", "AAA", "AAA"};
    int[] highScores = {0, 0, 0, 0, 0};
    int score = 0;
     //本次游戏总分
    boolean challengeMode = false;
    /**
     * Tutorial hint in force: -1 for none, 0 to 2 for the chapter 2 level hints, and 3 for the
     * chapter 3 building walkthrough (see dueTutorialHint).
     */
    public int tutorialId;
    public boolean tutorialActive;
    private Button aboutBox = null;
    String optionsLabel;
    /**
     * Number of updates spent on the logo screen (1); the screen ends once it passes resource
     * value 3.
     */
    private int logoFrame = 0;
    /**
     * True from the moment play is picked on the challenge menu until the frame load (8888)
     * finishes. The load uses it to queue the challenge frame sets and then open the round screen.
     */
    boolean challengeStarting = false;

    /**
     * Runs one frame of the screen's state machine; nothing happens while the game is challengeMode, and
     * each case either moves to another state or refreshes its own input.
     */
    public final void update() {
        // Every state below is skipped while game.inputLocked is set, because the pause overlay
        // drawn by paintScreen then holds the screen.
        if (!game.inputLocked) {
            switch (state) {
                // Logo screen. logoFrame counts updates, and the publisher splash (2) follows once
                // the count exceeds resource value 3. The pre-increment means the first update
                // already counts as 1.
                case 1:
                    setSprite(22, 0);
                    if (!quitOverlay && ++logoFrame > GameHost.resources.getValue(3, this)) {
                        setScreenState(2);
                        return;
                    }
                    break;
                // Publisher splash. Frame intervals add up to 2000 ms before the logo image (16)
                // follows; with an interval of 50 ms that takes 40 updates.
                case 2:
                    if (!quitOverlay) {
                        elapsedTime = (int) (elapsedTime + ((XMain) game).interval);
                        if (elapsedTime >= 2000) {
                            setScreenState(16);
                            return;
                        }
                    }
                    break;
                // Title screen. It waits for confirmPressed, which handleInput raises through
                // setSide(6) on key 7 or 15.
                case 4:
                    if (!quitOverlay && confirmPressed) {
                        // Time-limited builds go through a timer check first. With no time left
                        // the expired screen (24) shows; otherwise the countdown starts and the
                        // remaining-time screen (23) shows.
                        if (GameHost.timeLimited) {
                            if (game.timeLeft <= 0L) {
                                setScreenState(24);
                                return;
                            }
                            setScreenState(23);
                            game.countdown.setDuration(game.timeLeft);
                            // start the countdown
                            Stopwatch timer = game.countdown;
                            // The stopwatch is started by hand. lastTick equals startTime so the
                            // first tick measures from this moment, and remaining starts at the
                            // full duration just set from game.timeLeft.
                            timer.startTime = System.currentTimeMillis();
                            timer.running = true;
                            timer.remaining = timer.duration;
                            timer.started = true;
                            timer.lastTick = timer.startTime;
                            return;
                        }
                        setScreenState(5);
                        return;
                    }
                    break;
                // Main menu. The condition holds exactly when confirmPressed is set, which
                // setSide(4) does after handleSelect has slid the buttons out.
                case 5:
                    if ((confirmPressed || blocked) && confirmPressed) {
                        backToMenu = false;
                        sparkleShowing = false;
                        // Rows are matched by their label text, so the order that buildMainMenu
                        // gives them does not matter here. A label that matches none of these
                        // tests leaves the state unchanged.
                        if (menu.items[menu.getSelected()].equals(playLabel)) {
                            // A finished story opens the next-round page (22); otherwise the
                            // new-or-continue page (21) opens.
                            if (game.progress.finished) {
                                setScreenState(22);
                            } else {
                                setScreenState(21);
                            }
                        }
                        if (menu.items[menu.getSelected()].equals(challengeLabel)) {
                            setScreenState(99);
                        }
                        if (menu.items[menu.getSelected()].equals(optionsLabel)) {
                            setScreenState(8);
                        }
                        if (menu.items[menu.getSelected()].equals(helpLabel)) {
                            setScreenState(6);
                        }
                        if (menu.items[menu.getSelected()].equals(aboutLabel)) {
                            setScreenState(7);
                        }
                        if (menu.items[menu.getSelected()].equals(extrasLabel)) {
                            canConfirm = true;
                            setScreenState(18);
                            // menuPage is reset after setScreenState, so the new page starts at zero
                            // whatever setScreenState did to it.
                            menuPage = 0;
                        }
                    }
                    // The corner buttons keep moving from setButtons until hideButtons clears both
                    // slide flags. updateButtons also records in buttonBounds when each button has
                    // finished, which isIdle reads.
                    if (!slidingIn && !slidingOut) {
                        break;
                    }
                    updateButtons();
                    return;
                case 6:
                    if ((confirmPressed || blocked) && confirmPressed) {
                        setScreenState(5);
                    }
                    if (!slidingIn && !slidingOut) {
                        break;
                    }
                    updateButtons();
                    return;
                case 7:
                    if ((confirmPressed || blocked) && confirmPressed) {
                        setScreenState(5);
                    }
                    if (slidingIn || slidingOut) {
                        updateButtons();
                    }
                    // The about box is updated on every frame of state 7, whether or not the
                    // buttons are moving.
                    aboutBox.update();
                    return;
                case 8:
                    if ((confirmPressed || blocked) && confirmPressed) {
                        setScreenState(5);
                    }
                    if (!slidingIn && !slidingOut) {
                        break;
                    }
                    updateButtons();
                    return;
                // Chapter 0 has no map screen, so the level intro (10) follows at once.
                case 9:
                    if (game.progress.chapter == 0) {
                        setScreenState(10);
                        return;
                    }
                    break;
                case 10:
                    if (!slidingIn && !slidingOut) {
                        break;
                    }
                    updateButtons();
                    return;
                // Chapter 0 skips the map after a level and goes straight to the level-done screen
                // (13).
                case 11:
                    if (game.progress.chapter == 0) {
                        setScreenState(13);
                        return;
                    }
                    break;
                // Passes straight on to the map after a level (11), where setScreenState starts
                // the avatar walk through refreshResultScreen.
                case 12:
                    setScreenState(11);
                    return;
                // setScreenState(13) sets actionPending. The first update here advances the
                // loading bar, saves every record once and clears the flag; paint shows the
                // level-done lines only after that.
                case 13:
                    if (game.actionPending) {
                        game.updateLoading();
                        saveGame();
                        game.actionPending = false;
                        return;
                    }
                    break;
                case 14:
                case 114:
                    updateTutorial();
                    return;
                // Building screen. The tutorial runs first, and the item flight advances only
                // while no tutorial dialog holds the screen.
                case 15:
                    updateTutorial();
                    if (!tutorialActive && animation != null) {
                        animation.step();
                        // When a flight lands, affordable units move from costs to paid. With
                        // costs[item] at 5 and affordable at 3, costs becomes 2 and paid rises by
                        // 3.
                        if (animation.isDone()) {
                            // move the amount from the remaining costs to the paid ones
                            game.progress.costs[flyingItem] -= affordable;
                            game.progress.paid[flyingItem] += affordable;
                            if (allCostsMet()) {
                                // the building is paid when it is finished
                                deductCredits();
                                // unlockPlaying starts the spark sequence that paint (15) steps
                                // through with unlockFrame. It ends with the building owned and
                                // its text pages open.
                                unlockPlaying = true;
                                unlockFrame = 0;
                                // Music 1 plays only with sound enabled; if music was switched
                                // off, it is switched on first.
                                if (game.screenLayout.soundEnabled) {
                                    if (!XMain.getMusicOn()) {
                                        ((XMain) game).setMusicOn(true);
                                    }
                                    game.playMusic(1);
                                }
                            }
                            // Clearing the widget lets canUseCell accept the next pick.
                            animation = null;
                        }
                    }
                    break;
                case 16:
                    // Logo image. Confirm jumps to the title. Otherwise, after 2000 ms, setSide(6)
                    // raises confirmPressed, and the next update takes that same confirm path into
                    // the title (4).
                    if (!quitOverlay) {
                        if (confirmPressed) {
                            setScreenState(4);
                            return;
                        }
                        elapsedTime = (int) (elapsedTime + ((XMain) game).interval);
                        if (elapsedTime >= 2000) {
                            setSide(6);
                            return;
                        }
                    }
                    break;
                case 18:
                    if ((confirmPressed || blocked) && confirmPressed) {
                        setScreenState(5);
                    }
                    if (!slidingIn && !slidingOut) {
                        break;
                    }
                    updateButtons();
                    return;
                case 19:
                    return;
                case 20:
                    return;
                case 21:
                    if ((confirmPressed || blocked) && confirmPressed) {
                        // With backToMenu set, the main menu returns with its cursor and scroll
                        // back at the top; otherwise the round is loaded through state 888.
                        if (backToMenu) {
                            setScreenState(5);
                            menu.selected = 0;
                            menu.top = 0;
                        } else {
                            setScreenState(888);
                        }
                    }
                    if (!slidingIn && !slidingOut) {
                        break;
                    }
                    updateButtons();
                    return;
                // Next-round page. Confirm advances progress with nextRound and runs the full load
                // (888); back returns to the main menu.
                case 22:
                    if ((confirmPressed || blocked) && confirmPressed) {
                        if (backToMenu) {
                            setScreenState(5);
                        } else {
                            game.progress.nextRound();
                            setScreenState(888);
                        }
                    }
                    if (!slidingIn && !slidingOut) {
                        break;
                    }
                    updateButtons();
                    return;
                case 25:
                    {
                        // index is progress.currentIndex(); chapter 0 instead picks its level from
                        // shuffledLevels by step.
                        int index = getCurrentIndex();
                        if (game.progress.getChapter() == 0) {
                            // If buildShuffleOrder has not run, a zero-filled array sized by
                            // config[0][0] is created here, so every step of it gives level id 0.
                            if (shuffledLevels == null) {
                                shuffledLevels = new int[game.progress.config[0][0]];
                            }
                            loadAnimFrames(shuffledLevels[game.progress.step]);
                            game.scene.startLevel(shuffledLevels[game.progress.step]);
                        } else {
                            loadAnimFrames(index);
                            game.scene.startLevel(index);
                        }
                        // The moves are the level's own (startLevel does not set them).
                        game.scene.resetMoves(game.progress.getChapter() == 0 ? shuffledLevels[game.progress.step] : index, 0);
                        // the coins at the level's start: quitting gives back only what the level added
                        powerAtStart = game.progress.power;
                        ((XMain) game).setState(1);
                        tutorialId = dueTutorialHint();
                        // State -1 matches no case in update, handleInput or paint, so this screen
                        // stays idle while the level runs.
                        state = -1;
                        // The level's music: 8 for chapters 3 and 7 to 10, otherwise 5 (see
                        // currentBgm).
                        game.playSound(currentBgm());
                        refresh();
                        return;
                    }
                // Challenge round start: builds the level order on the first round, loads the
                // level and hands control to play (see startChallengeRound).
                case 26:
                    startChallengeRound();
                    refresh();
                    return;
                case 88:
                    {
                        game.updateLoading();
                        // Full first-time load: every updateLoading call advances the loading
                        // bar, so the number of calls sets how far the progress moves.
                        createMenu(game.screenLayout.width - arrowOffset, 100, 22, 1, 0, 1, 8);
                        // The flight point pairs are allocated once here; canUseCell writes into
                        // them on every pick.
                        flyFrom = new int[2];
                        flyTo = new int[2];
                        savedTop = 0;
                        savedSelected = 0;
                        challengeMode = false;
                        challengeStarting = false;
                        loadLoadingImage();
                        publisherImage = TextRenderer.loadImage("/enorbus.png");
                        loadTitleImage();
                        titleArtImage = TextRenderer.loadImage("/splash.png");
                        logoImage = TextRenderer.loadImage("/logo001.png");
                        // Shared text box at the bottom of the screen, 194 px wide. The wrap
                        // widths elsewhere subtract its margins from 194, so it must exist before
                        // texts are wrapped against it.
                        button = new Button(game.screenLayout.centerX - 97, game.screenLayout.height - 64 - 3, 194, 40, false);
                        initPanel();
                        game.updateLoading();
                        loadMenuText();
                        layoutPanels();
                        game.updateLoading();
                        buildMenu();
                        game.updateLoading();
                        // loadFrameRange and loadFrame only queue on GameHost.loader. The queued
                        // frames load at the next loader.loadQueued, which here happens inside
                        // loadImageBank.
                        loadFrameRange(1, 3);
                        GameHost.resources.commit();
                        game.updateLoading();
                        game.updateLoading();
                        loadMapTables();
                        game.updateLoading();
                        loadSpriteTables();
                        game.updateLoading();
                        loadMapData();
                        game.updateLoading();
                        loadAnimFrames(0);
                        game.resetView();
                        game.updateLoading();
                        loadImageBank();
                        // the saved game (and the first-run time the trial counts from); a first run creates the store
                        loadGame();
                        // With no save chosen yet and more than one save record, the language
                        // choice (28) comes first; otherwise the sound question (3) opens.
                        if (!game.hasSave && SaveData.recordCount > 1) {
                            loadLanguageChoice();
                            setScreenState(28);
                        } else {
                            setScreenState(3);
                        }
                        refresh();
                        return;
                    }
                case 89:
                    {
                        // Reload after play: resources are cleared, then the menu texts, panels,
                        // progress, tables and frame set 0 come back before the main menu opens.
                        game.clearResources();
                        game.updateLoading();
                        loadMenuText();
                        game.updateLoading();
                        layoutPanels();
                        game.updateLoading();
                        game.progress.init();
                        game.updateLoading();
                        loadMapTables();
                        game.updateLoading();
                        loadSpriteTables();
                        game.updateLoading();
                        loadMapData();
                        game.updateLoading();
                        loadAnimFrames(0);
                        game.updateLoading();
                        game.resetView();
                        game.updateLoading();
                        game.updateLoading();
                        // Sound 4 plays as the main menu opens after the reload.
                        game.playSound(4);
                        // state is set directly and then through setScreenState, so the field is 5 even
                        // before setScreenState runs.
                        state = 5;
                        setScreenState(5);
                        // Restores the pending input mode after the reload: select modes replay
                        // the selection; drag modes clear a stored confirm or cancel, and start
                        // exitQuestion only when neither was pending.
                        switch (mode) {
                            case 1:
                            case 7:
                            case 15:
                                handleSelect();
                                break;
                            case 2:
                            case 21:
                                if (confirmed) {
                                    confirmed = false;
                                } else if (canceled) {
                                    canceled = false;
                                } else {
                                    exitQuestion = true;
                                }
                                firstFrame = false;
                                break;
                            default:
                                break;
                        }
                        refresh();
                        return;
                    }
                case 99:
                    {
                        // Challenge menu. The play row leads through the frame load (8888) to the
                        // round screen; the other row opens the high-score table (100) with
                        // scoresFromMenu set.
                        if ((confirmPressed || blocked) && confirmPressed) {
                            if (backToMenu) {
                                setScreenState(5);
                            } else if (playRowSelected) {
                                hasMessage = true;
                                challengeStarting = true;
                                setScreenState(8888);
                                levelOrderPending = true;
                                // A new challenge: round 1, no score yet, the starting moves.
                                challengeStage = 1;
                                score = 0;
                                roundScore = 0;
                                game.progress.challengeMoves = GameData.CHALLENGE_MOVES;
                            } else {
                                isReady = true;
                                scoresFromMenu = true;
                                setScreenState(100);
                            }
                        }
                        if (slidingIn || slidingOut) {
                            updateButtons();
                        }
                        return;
                    }
                case 100:
                    {
                        // The table returns to the challenge menu when it was opened from there,
                        // and to the main menu after a name entry.
                        if ((confirmPressed || blocked) && confirmPressed) {
                            if (scoresFromMenu) {
                                setScreenState(99);
                            } else {
                                setScreenState(5);
                            }
                        }
                        if (slidingIn || slidingOut) {
                            updateButtons();
                        }
                        return;
                    }
                case 101:
                    {
                        if ((confirmPressed || blocked) && confirmPressed) {
                            setScreenState(5);
                        }
                        if (slidingIn || slidingOut) {
                            updateButtons();
                        }
                        return;
                    }
                case 102:
                    {
                        // Name entry. Confirm sets actionPending, and this update stores
                        // currentChar in the next slot and resets the caret letter to 'A'.
                        if (game.actionPending) {
                            game.updateLoading();
                            nameChars[letterIndex++] = currentChar;
                            currentChar = 65;
                            // OK takes one letter; the third one ends the entry.
                            if (letterIndex > 2) {
                                for (int i = 0; i < nameChars.length; i++) {
                                    if (nameChars[i] == 0) {
                                        nameChars[i] = 32;
                                    }
                                }
                                scoresFromMenu = false;
                                // the new score replaces the lowest entry, then the table is reordered
                                if (highScores[4] < score) {
                                    highScores[4] = score;
                                    highScoreNames[4] = new StringBuffer().append("").append((char) nameChars[0]).append((char) nameChars[1])
                                            .append((char) nameChars[2]).toString();
                                }
                                // The nested passes swap whenever highScores[i] > highScores[k],
                                // which leaves larger scores at smaller indices and moves each
                                // name with its score. For example, {5, 9} becomes {9, 5} at i =
                                // 1, k = 0. The local score shadows the field only inside the
                                // swap.
                                for (int i = 0; i < highScores.length; i++) {
                                    for (int k = 0; k < highScores.length; k++) {
                                        if (highScores[i] > highScores[k]) {
                                            int score = highScores[i];
                                            highScores[i] = highScores[k];
                                            highScores[k] = score;
                                            String name = highScoreNames[i];
                                            highScoreNames[i] = highScoreNames[k];
                                            highScoreNames[k] = name;
                                        }
                                    }
                                }
                                // Saving happens before the table opens. scoresFromMenu is false
                                // at this point, so the table's confirm goes to the main menu.
                                saveGame();
                                setScreenState(100);
                                return;
                            }
                            // After the first and second letters the flag is cleared, so the next
                            // confirm is awaited.
                            game.actionPending = false;
                            break;
                        }
                        if (slidingIn || slidingOut) {
                            updateButtons();
                        }
                        return;
                    }
                case 888:
                    {
                        game.updateLoading();
                        if (confirmDialog2) {
                            saveGame();
                        }
                        game.updateLoading();
                        // Dialogs 0 to 129 are loaded, wrapped and cut into pages. dialogText and
                        // dialogStyles are indexed by dialog id; loadPage reads the style through
                        // progress.characterIndex.
                        dialogText = new String[130][];
                        dialogStyles = new int[130][][];
                        for (int i = 0; i < 130; i++) {
                            GameHost.resources.loadText(i);
                        }
                        GameHost.resources.commit();
                        for (int i = 0; i < 130; i++) {
                            String[] texts = GameHost.resources.getLines(i);
                            // Each page joins three wrapped lines, so seven wrapped lines give
                            // pages of 3, 3 and 1.
                            int groupSize = 3;
                            Vector lines = new Vector();
                            if (texts == null) {
                                XMain.addDebugInfo("breakString str[]=null");
                            }
                            // wrap each text and join its pieces in groups, each group keeping the 4-char prefix
                            for (int t = 0; t < texts.length; t++) {
                                String[] pieces;
                                if (button == null) {
                                    pieces = TextRenderer.wrap(texts[t], 186, 2, true);
                                } else {
                                    pieces = TextRenderer.wrap(texts[t], 194 - button.marginLeft - button.marginRight, 2, true);
                                }
                                int count = 0;
                                String line = "";
                                // The first four characters of a text are cut off its first
                                // wrapped line and placed in front of every page built from that
                                // text, so each page carries them.
                                String prefix = pieces[0].substring(0, 4);
                                pieces[0] = pieces[0].substring(4, pieces[0].length());
                                for (int k = 0; k < pieces.length; k++) {
                                    line = new StringBuffer().append(line).append(pieces[k]).append(" ").toString();
                                    if (++count == groupSize) {
                                        count = 0;
                                        lines.addElement(new StringBuffer().append(prefix).append(line).toString());
                                        line = "";
                                    }
                                }
                                if (count != 0) {
                                    lines.addElement(new StringBuffer().append(prefix).append(line).toString());
                                }
                            }
                            String[] result = new String[lines.size()];
                            for (int k = 0; k < lines.size(); k++) {
                                result[k] = (String) lines.elementAt(k);
                            }
                            // layoutText gives the per-page style arrays and TextTools.convert the
                            // stored page texts, both from the same result array, so their page
                            // counts match.
                            dialogStyles[i] = game.screenLayout.layoutText(result);
                            dialogText[i] = TextTools.convert(result);
                        }
                        game.updateLoading();
                        loadAllFrames();
                        game.updateLoading();
                        challengeMode = false;
                        challengeStarting = false;
                        ((XMain) game).setState(2);
                        // The host is in its board state now; the board is reset into state 0 with
                        // its menu and hint shown.
                        game.board.state = 0;
                        game.board.showMenu = true;
                        game.board.showHint = true;
                        game.board.reset();
                        game.board.enterState(0);
                        game.updateLoading();
                        refresh();
                        return;
                    }
                case 999:
                    return;
                case 8888:
                    {
                        XMain.addDebugInfo("loadResHouse");
                        // Frame sets are queued by number: the sets shared by both modes first,
                        // then the sets for the mode about to start.
                        loadFrameRange(1, 3);
                        loadFrameRange(23, 30);
                        loadFrame(44);
                        loadFrame(45);
                        loadFrameRange(47, 48);
                        loadFrameRange(55, 63);
                        loadFrameRange(64, 69);
                        loadFrame(73);
                        loadFrameRange(74, 75);
                        loadFrameRange(97, 98);
                        loadFrame(103);
                        // A challenge queues set 41 and sets 17-19, plus the sets tied to
                        // progress.unlocked entries 1, 4, 5 and 6. A story level queues the sets
                        // of its chapter instead.
                        if (challengeStarting) {
                            loadFrame(41);
                            loadFrameRange(17, 19);
                            if (game.progress.unlocked[1]) {
                                loadFrameRange(32, 33);
                                loadFrameRange(20, 22);
                            }
                            if (game.progress.unlocked[6]) {
                                loadFrame(39);
                                loadFrameRange(14, 16);
                            }
                            if (game.progress.unlocked[4]) {
                                loadFrameRange(34, 35);
                                loadFrameRange(5, 7);
                            }
                            if (game.progress.unlocked[5]) {
                                loadFrame(38);
                                loadFrameRange(11, 13);
                            }
                            GameHost.resources.releaseUnused();
                            GameHost.resources.commit();
                        } else {
                            switch (game.progress.chapter) {
                                case 0:
                                    loadFrame(83);
                                    loadFrame(36);
                                    loadFrameRange(8, 10);
                                    break;
                                case 1:
                                    loadFrame(79);
                                    loadFrameRange(32, 33);
                                    loadFrameRange(20, 22);
                                    break;
                                case 2:
                                    loadFrame(76);
                                    loadFrame(41);
                                    loadFrameRange(17, 19);
                                    break;
                                case 4:
                                    loadFrame(80);
                                    loadFrameRange(34, 35);
                                    loadFrameRange(5, 7);
                                    break;
                                case 5:
                                    loadFrame(77);
                                    if (game.progress.getChapter() == 3) {
                                        loadFrame(41);
                                        loadFrameRange(17, 19);
                                        break;
                                    }
                                    loadFrame(38);
                                    loadFrameRange(11, 13);
                                    break;
                                case 6:
                                    loadFrame(78);
                                    loadFrame(81);
                                    loadFrame(82);
                                    loadFrame(39);
                                    loadFrameRange(14, 16);
                                    break;
                                case 7:
                                    loadFrame(85);
                                    loadFrame(41);
                                    loadFrameRange(17, 19);
                                    break;
                                case 8:
                                    loadFrameRange(76, 86);
                                    loadFrame(41);
                                    loadFrameRange(17, 19);
                                    break;
                                case 9:
                                    loadFrame(85);
                                    loadFrame(41);
                                    loadFrameRange(17, 19);
                                    break;
                                case 10:
                                    loadFrame(86);
                                    loadFrame(41);
                                    loadFrameRange(17, 19);
                                    break;
                                default:
                                    loadFrameRange(76, 86);
                                    loadFrame(41);
                                    loadFrameRange(17, 19);
                                    break;
                            }
                            loadFrameRange(88, 91);
                            loadFrameRange(52, 53);
                            GameHost.resources.releaseUnused();
                            GameHost.resources.commit();
                        }
                        // A challenge goes to the round screen (101) with blinking set; a story
                        // level opens the map (9).
                        if (challengeStarting) {
                            blinking = true;
                            setScreenState(101);
                            introShown = false;
                        } else {
                            setScreenState(9);
                        }
                        XMain.addDebugInfo("unloadImgLoading");
                        refresh();
                        return;
                    }
                // Loads only the image bank, then opens the main menu.
                case 88888:
                    loadImageBank();
                    setScreenState(5);
                    refresh();
                    return;
                // Queues the shop frames, then opens the shop (14) with its slot list built by
                // enterShop.
                case 888888:
                    {
                        loadFrameRange(1, 3);
                        loadFrameRange(64, 69);
                        loadFrame(73);
                        loadFrame(74);
                        loadFrame(77);
                        loadFrame(101);
                        loadFrame(103);
                        loadFrameRange(93, 95);
                        loadFrameRange(96, 98);
                        loadFrameRange(61, 63);
                        GameHost.resources.releaseUnused();
                        GameHost.resources.commit();
                        enterShop();
                        setScreenState(14);
                        refresh();
                        return;
                    }
                // Queues and loads the full frame bank on each update for as long as the state
                // holds.
                case 8888888:
                    loadAllFrames();
                    refresh();
                    return;
                default:
                    break;
            }
        }
    }

    private Image borderImage;
    private Image backgroundImage;
    public String okKeyLabel;
    public String saveName;
    private String quitLabel;
    private String description;
    /**
     * Shop building under the cursor (0 to 7). Its values come from enabledSlots, so it stays on
     * an owned or buyable building.
     */
    private int cursorIndex;
    /**
     * Armed by the first confirm on row 0 of the play page (21); while it is set, paint draws the
     * reset question.
     */
    private boolean resetQuestion;
    /**
     * Toggled by back on the level intro (10). While set, paint draws the leave question and
     * confirm closes the level screen.
     */
    private boolean leaveQuestion;
    /**
     * One or two text pages per shop building, from splitTwoLines; states 14 and 114 show page 0
     * and page 1.
     */
    private String labels[][];
    private String buttonLabels1[];
    private String dialogTexts[];
    String errorText;
    String title2;
    String loadingText;
    String cancelKey;
    String helpText;
    public int cols;
    public int pageCounter;
    public int[] fairyMaxMove;
    private boolean quitPrompt = false;
    private boolean exitRequested = false;
    boolean finalLevel = false;
    private int introFrame;
    /**
     * Status page shown while statusShown is set; it indexes the two lines of buildStatusLines.
     */
    private int statusPage;
    /**
     * Shop building indexes that are owned or buyable, rebuilt by refreshShop. Left and right walk
     * through it with wrap-around.
     */
    private int enabledSlots[];
    private int enabledSlotIndex;
    /**
     * progress.power when the current level started. Leaving the level through the pause menu or
     * state 17 writes it back.
     */
    private int powerAtStart;
    /**
     * Extras entry opened from the list, equal to menuPage / 20 at the time of confirm.
     */
    private int activeSlot;
    /**
     * Inventory cursor on the building screen, over slots 0 to 15.
     */
    private int hoverIndex;
    /**
     * First visible inventory slot of the six-slot window, from 0 to 10.
     */
    private int inventoryScroll;
    private int helpPage = 0;
    private String extrasNames[];
    /**
     * Text box of the extras pages and the building text pages; initPanel and the finish animation
     * create it.
     */
    private Button textBox;
    private int leftLabelOffset = -19;
    private String locationNames[];
    private int pendingAction;
    public boolean confirmMode = false;
    public boolean helpRequested = false;
    public boolean settingsOpen = false;
    public boolean exitMode = false;
    private boolean confirmPending = false;
    public boolean mapQuestion = false;
    private boolean inSubmenu = false;
    private boolean isClosing = false;
    private boolean needsUpdate = false;
    /**
     * Seven text entries for shop buildings 1 to 7, indexed by cursorIndex - 1. wrapBuiltText
     * replaces each string with its wrapped lines joined by '/'.
     */
    private String[][] builtTexts;
    private int builtTextPage;
    private Button helpBox = null;

    /**
     * Runs once per input poll and dispatches on state. The same button pairs recur: 1/7/15 act as
     * confirm and 2/21 act as back. An inputPressed of -1 means no key this tick. While
     * game.inputLocked is set, only the pause menu below is handled and the state machine is skipped.
     */
    public final void handleInput() {
        if (!game.inputLocked) {
            int inputCode;
            switch (state) {
                // Transit states: update moves on from them by itself, so keys are ignored here.
                case 12:
                case 25:
                case 26:
                    return;
                // Expired screen. Confirm opens the host link when there is one; back ends the
                // game.
                case 24:
                    inputCode = ((XMain) game).inputPressed;
                    if (inputCode == 1 || inputCode == 7 || inputCode == 15) {
                        if (game.hasLink) {
                            openLink(game.linkTarget);
                        }
                    } else if (inputCode == 2 || inputCode == 21) {
                        game.destroy();
                    }
                    return;
                // Remaining-time screen. Back toggles the quit prompt; confirm quits while the
                // prompt is up and opens the main menu otherwise.
                case 23:
                    inputCode = ((XMain) game).inputPressed;
                    if (inputCode == 1 || inputCode == 7 || inputCode == 15) {
                        if (quitPrompt) {
                            game.destroy();
                            return;
                        }
                        setScreenState(5);
                        return;
                    }
                    if (inputCode == 2 || inputCode == 21) {
                        quitPrompt = !quitPrompt;
                    }
                    return;
                case 22:
                    if (checkButtonsReady()) {
                        inputCode = ((XMain) game).inputPressed;
                        // Confirm and back both rebuild the same buttons and side. They differ
                        // only in backToMenu: confirm clears it and back sets it.
                        if (inputCode != 1 && inputCode != 7 && inputCode != 15) {
                            if (inputCode == 2 || inputCode == 21) {
                                hideButtons();
                                setButtons(true, true, true, okKeyLabel, backText);
                                setSide(4);
                                backToMenu = true;
                                return;
                            }
                            return;
                        }
                        hideButtons();
                        setButtons(true, true, true, okKeyLabel, backText);
                        setSide(4);
                        backToMenu = false;
                        return;
                    }
                    return;
                case 10:
                    inputCode = ((XMain) game).inputPressed;
                    if (inputCode == 1 || inputCode == 7 || inputCode == 15) {
                        // leaveQuestion is toggled by back, so it acts as the highlighted choice of a
                        // two-way prompt. Confirm closes the dialog when it is set and goes to
                        // state 25 otherwise.
                        if (leaveQuestion) {
                            closeDialog();
                        } else {
                            setScreenState(25);
                        }
                        return;
                    }
                    if (inputCode == 2 || inputCode == 21) {
                        leaveQuestion = !leaveQuestion;
                    }
                    return;
                // Map screen. Confirm opens the level intro (10); back leaves the map through
                // closeDialog.
                case 9:
                    inputCode = ((XMain) game).inputPressed;
                    if (inputCode == 1 || inputCode == 7 || inputCode == 15) {
                        setScreenState(10);
                        // introFrame is set after setScreenState(10). Any value setScreenState assigns to it
                        // is overwritten with 9.
                        introFrame = 9;
                    } else if (inputCode == 2 || inputCode == 21) {
                        closeDialog();
                    }
                    return;
                // First extras page. Down shows the second page (20); back returns to the list
                // with canConfirm cleared.
                case 19:
                    inputCode = ((XMain) game).inputPressed;
                    if (inputCode == 2 || inputCode == 21) {
                        hideButtons();
                        canConfirm = false;
                        setScreenState(18);
                    } else if (inputCode == 4 || inputCode == 18) {
                        setScreenState(20);
                    }
                    return;
                case 2:
                    inputCode = ((XMain) game).inputPressed;
                    if (inputCode == 21) {
                        quitOverlay = !quitOverlay;
                        return;
                    }
                    // States 1, 2, 16 and 4 share one pattern. Key 21 toggles quitOverlay, which
                    // shows a quit overlay. While the overlay is up, confirm destroys the game and
                    // 2 dismisses it. Only key 21 toggles before the -1 check, so it works even
                    // with the overlay down.
                    if (((XMain) game).inputPressed != -1)
                        if (quitOverlay) {
                            inputCode = ((XMain) game).inputPressed;
                            if (inputCode != 1 && inputCode != 15 && inputCode != 7) {
                                if (((XMain) game).inputPressed == 2) {
                                    quitOverlay = !quitOverlay;
                                    return;
                                }
                                return;
                            }
                            game.destroy();
                            return;
                        } else {
                            setScreenState(16);
                            return;
                        }
                    return;
                // Logo screen. With the overlay down, any key skips to the publisher splash (2).
                case 1:
                    inputCode = ((XMain) game).inputPressed;
                    if (inputCode == 21) {
                        quitOverlay = !quitOverlay;
                        return;
                    }
                    if (((XMain) game).inputPressed != -1)
                        if (quitOverlay) {
                            inputCode = ((XMain) game).inputPressed;
                            if (inputCode != 1 && inputCode != 15 && inputCode != 7) {
                                if (((XMain) game).inputPressed == 2) {
                                    quitOverlay = !quitOverlay;
                                    return;
                                }
                                return;
                            }
                            game.destroy();
                            return;
                        } else {
                            setScreenState(2);
                            return;
                        }
                    return;
                // Sound question. Confirm turns sound on and key 2 turns it off, both going on to
                // the logo (1). With the overlay up, confirm ends the game and 2 only closes the
                // overlay.
                case 3:
                    inputCode = ((XMain) game).inputPressed;
                    if (inputCode == 1 || inputCode == 7 || inputCode == 15) {
                        if (!quitOverlay) {
                            game.screenLayout.soundEnabled = true;
                            setScreenState(1);
                            return;
                        }
                        game.destroy();
                        return;
                    }
                    if (inputCode == 2) {
                        if (!quitOverlay) {
                            game.screenLayout.soundEnabled = false;
                            setScreenState(1);
                            return;
                        }
                        quitOverlay = !quitOverlay;
                        return;
                    }
                    if (inputCode == 21) {
                        quitOverlay = !quitOverlay;
                    }
                    return;
                // Options page. Keys wait until the corner buttons have stopped; confirm acts on
                // the selected row through onOptionSelected.
                case 8:
                    if (checkButtonsReady()) {
                        inputCode = ((XMain) game).inputPressed;
                        if (inputCode == 1 || inputCode == 7 || inputCode == 15) {
                            onOptionSelected();
                            return;
                        } else if (inputCode == 2 || inputCode == 21) {
                            hideButtons();
                            // The empty back label hides the left soft key. The second argument is
                            // false here, while the other returns use true together with
                            // okKeyLabel.
                            setButtons(true, false, true, "", backText);
                            setSide(4);
                            return;
                        } else if (inputCode == 3 || inputCode == 12) {
                            moveCursorUp();
                            return;
                        } else if (inputCode == 4 || inputCode == 18) {
                            moveCursorDown();
                            return;
                        }
                        return;
                    }
                    return;
                case 11:
                    // Map after a level. Confirm on the last stage of chapter 5 sets finalLevel
                    // (returnToMenu then skips saveGame) and leaves; otherwise the level-done
                    // screen (13) opens. refreshResultScreen runs on every poll, key or no key.
                    inputCode = ((XMain) game).inputPressed;
                    if (inputCode == 1 || inputCode == 7 || inputCode == 15) {
                        if (game.progress.getChapter() == 5 && game.progress.stage == game.progress.levelCounts[5] - 1) {
                            finalLevel = true;
                            closeDialog();
                        } else {
                            setScreenState(13);
                        }
                    }
                    refreshResultScreen();
                    return;
                case 16:
                    inputCode = ((XMain) game).inputPressed;
                    if (inputCode == 21) {
                        quitOverlay = !quitOverlay;
                        return;
                    }
                    if (((XMain) game).inputPressed != -1)
                        if (quitOverlay) {
                            inputCode = ((XMain) game).inputPressed;
                            if (inputCode != 1 && inputCode != 15 && inputCode != 7) {
                                if (((XMain) game).inputPressed == 2) {
                                    quitOverlay = !quitOverlay;
                                    return;
                                }
                                return;
                            }
                            game.destroy();
                            return;
                        } else {
                            if (confirmPressed || blocked) {
                                return;
                            }
                            setSide(6);
                            return;
                        }
                    return;
                case 100:
                    inputCode = ((XMain) game).inputPressed;
                    if (inputCode == 2 || inputCode == 21) {
                        hideButtons();
                        sparkleShowing = false;
                        setButtons(true, false, true, "", backText);
                        setSide(4);
                        return;
                    }
                    return;
                case 15:
                    // While a transition animation runs, handleTutorialInput() is driven by polling
                    // and all keys are swallowed.
                    if (tutorialActive) {
                        handleTutorialInput();
                        return;
                    }
                    if (inSubmenu) {
                        inputCode = ((XMain) game).inputPressed;
                        if (inputCode == 1) {
                            // builtTexts is indexed by cursorIndex - 1, so cursorIndex must be at
                            // least 1 in this state. builtTextPage walks the lines of that entry.
                            // Confirm only closes on the last line, and forward keys advance until
                            // the last line, then close.
                            if (builtTextPage >= builtTexts[cursorIndex - 1].length - 1) {
                                isClosing = true;
                                if (inSubmenu) {
                                    inSubmenu = false;
                                    unlockPlaying = false;
                                    needsUpdate = true;
                                }
                                setScreenState(14);
                                if (needsUpdate) {
                                    game.progress.update();
                                    return;
                                }
                            }
                            return;
                        }
                        if (inputCode == 2 || inputCode == 21) {
                            isClosing = true;
                            return;
                        }
                        if (inputCode == 4 || inputCode == 7 || inputCode == 15 || inputCode == 18) {
                            if (builtTextPage < builtTexts[cursorIndex - 1].length - 1) {
                                builtTextPage++;
                                textBox.setText(builtTexts[cursorIndex - 1][builtTextPage], 0, 2);
                                return;
                            }
                            isClosing = true;
                            if (inSubmenu) {
                                inSubmenu = false;
                                unlockPlaying = false;
                                needsUpdate = true;
                            }
                            setScreenState(14);
                            if (needsUpdate) {
                                game.progress.update();
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    switch (((XMain) game).inputPressed) {
                        case 1:
                        case 7:
                        case 15:
                            // canUseCell fills the flight points when the hovered slot can pay a
                            // cost row. The new widget runs between those points, and selectCell
                            // works out how many units the flight carries.
                            if (canUseCell()) {
                                if (animation != null) {
                                    animation = null;
                                }
                                animation = new ButtonWidget(game, flyTo[0], flyTo[1], flyFrom[0], flyFrom[1], 120);
                                if (hoverIndex != 16) {
                                    selectCell(hoverIndex, game.progress.itemCounts[hoverIndex]);
                                    return;
                                }
                                return;
                            }
                            return;
                        case 5:
                        case 14:
                            // hoverIndex ranges over 0..15. inventoryScroll is used as the first visible
                            // row of a six-row window. Moving left scrolls the window up when the
                            // cursor passes above it. For example, hoverIndex 3 with inventoryScroll 4
                            // gives inventoryScroll 3.
                            if (hoverIndex > 0) {
                                hoverIndex--;
                            }
                            if (hoverIndex >= inventoryScroll) {
                                return;
                            }
                            inventoryScroll--;
                            return;
                        case 6:
                        case 16:
                            if (hoverIndex < 15) {
                                hoverIndex++;
                            }
                            // The window scrolls down once the cursor is six or more past its top.
                            // For example, hoverIndex 6 with inventoryScroll 0 gives inventoryScroll 1.
                            if (hoverIndex - inventoryScroll < 6) {
                                return;
                            }
                            inventoryScroll++;
                            return;
                        // Back during the finish sparks records the building at once (owned, no
                        // longer buyable, reward flag set) and then reopens the shop.
                        case 2:
                        case 21:
                            if (unlockPlaying) {
                                game.progress.available[cursorIndex] = false;
                                game.progress.owned[cursorIndex] = true;
                                if (cursorIndex == 1) {
                                    game.progress.rewards[0] = true;
                                    game.progress.firstUnlocked = true;
                                } else if (cursorIndex == 4) {
                                    game.progress.rewards[1] = true;
                                } else if (cursorIndex == 5) {
                                    game.progress.rewards[2] = true;
                                } else if (cursorIndex == 7) {
                                    game.progress.rewards[3] = true;
                                }
                            }
                            setScreenState(14);
                            if (needsUpdate) {
                                game.progress.update();
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                case 13:
                    // Level-done screen. Once the save in update has finished, confirm leaves
                    // through openOptions.
                    inputCode = ((XMain) game).inputPressed;
                    if (inputCode == 1 || inputCode == 7 || inputCode == 15) {
                        if (!game.actionPending) {
                            openOptions();
                        }
                    }
                    refreshResultScreen();
                    return;
                case 21:
                    if (!checkButtonsReady())
                        return;
                    inputCode = ((XMain) game).inputPressed;
                    if (inputCode == 1 || inputCode == 7 || inputCode == 15) {
                        // A reset needs two confirms. The first, on cursor 0, arms resetQuestion and
                        // the second calls progress.reset(). Back disarms it, and up/down are
                        // locked while it is armed.
                        if (resetQuestion) {
                            game.progress.reset();
                            hideButtons();
                            setButtons(true, true, true, okKeyLabel, backText);
                            setSide(4);
                            backToMenu = false;
                            XMain.isGameFinished = false;
                            return;
                        } else if (menu.selected == 0) {
                            resetQuestion = true;
                            return;
                        } else if (menu.selected == 1) {
                            hideButtons();
                            setButtons(true, true, true, okKeyLabel, backText);
                            setSide(4);
                            backToMenu = false;
                        }
                        return;
                    } else if (inputCode == 2 || inputCode == 21) {
                        if (resetQuestion) {
                            resetQuestion = false;
                            sparkleShowing = false;
                            return;
                        }
                        hideButtons();
                        setButtons(true, true, true, okKeyLabel, backText);
                        setSide(4);
                        backToMenu = true;
                        return;
                    } else if (inputCode == 3 || inputCode == 12) {
                        if (!resetQuestion) {
                            moveCursorUp();
                        }
                        return;
                    } else if (inputCode == 4 || inputCode == 18) {
                        if (!resetQuestion) {
                            moveCursorDown();
                        }
                        return;
                    }
                    return;
                // Round screen. Confirm starts the round (26). With the leave question up, confirm
                // instead falls out of the if chain into the shared leave code below.
                case 101:
                    inputCode = ((XMain) game).inputPressed;
                    if (inputCode == 1 || inputCode == 7 || inputCode == 15) {
                        if (!confirmPending) {
                            if (hasMessage && !checkButtonsReady()) {
                                return;
                            }
                            setScreenState(26);
                            return;
                        }
                    } else if (inputCode == 2 || inputCode == 21) {
                        if (confirmPending) {
                            confirmPending = false;
                            return;
                        }
                        // Back opens the leave question only once introShown is set. Otherwise
                        // back also falls through and leaves at once.
                        if (introShown) {
                            confirmPending = true;
                            return;
                        }
                    } else {
                        return;
                    }
                    // Shared leave path: the buttons slide out and setSide(4) raises
                    // confirmPressed, so update (101) returns to the main menu with the cursor on
                    // its first row.
                    challengeStarting = false;
                    hideButtons();
                    setButtons(true, true, true, okKeyLabel, backText);
                    setSide(4);
                    menu.selected = 0;
                    return;
                // Leave-level question. Confirm gives back the level's power gain outside chapter
                // 0 and returns to the map (9); back closes the screen.
                case 17:
                    inputCode = ((XMain) game).inputPressed;
                    if (inputCode == 1 || inputCode == 7 || inputCode == 15) {
                        if (game.progress.chapter != 0) {
                            game.progress.power = powerAtStart;
                        }
                        setScreenState(9);
                        return;
                    }
                    if (inputCode == 2 || inputCode == 21) {
                        closeDialog();
                    }
                    return;
                case 14:
                case 0x72:
                    // While a tutorial dialog runs, keys go to it. Back still closes the shop
                    // through closeDialog and, once building 1 is owned, turns off
                    // progress.showHint.
                    if (tutorialActive) {
                        handleTutorialInput();
                        if (tutorialId != -1 && tutorialActive) {
                            inputCode = ((XMain) game).inputPressed;
                            if (inputCode == 2 || inputCode == 21) {
                                if (game.progress.owned[1]) {
                                    game.progress.showHint = false;
                                }
                                closeDialog();
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    switch (((XMain) game).inputPressed) {
                        case 1:
                            if (game.progress.available[cursorIndex] && !statusShown) {
                                // A purchase needs 25 points. With fewer, a status page is held
                                // open instead of entering state 15. statusShown blocks navigation
                                // until each line from buildStatusLines() has been stepped
                                // through.
                                if (game.progress.power < 25) {
                                    statusShown = true;
                                    statusPage = 0;
                                    return;
                                }
                                setScreenState(15);
                            }
                            return;
                        case 2:
                        case 21:
                            closeDialog();
                            return;
                        // Down steps through the status pages while they are held. A building with
                        // two text pages flips between states 14 and 114.
                        case 4:
                        case 18:
                            if (game.progress.available[cursorIndex] && statusShown) {
                                statusPage++;
                                if (statusPage >= buildStatusLines().length) {
                                    statusShown = false;
                                }
                            }
                            // flip between the two pages of a multi-page entry
                            if (labels[cursorIndex].length > 1) {
                                if (state == 0x72) {
                                    state = 0x0e;
                                    return;
                                }
                                state = 0x72;
                            }
                            return;
                        case 5:
                        case 14:
                            if (!statusShown) {
                                // enabledSlotIndex wraps around enabledSlots. cursorIndex always takes
                                // its value from there, so it stays on an enabled entry.
                                // enabledSlots must not be empty.
                                if (enabledSlotIndex <= 0) {
                                    enabledSlotIndex = enabledSlots.length - 1;
                                } else {
                                    enabledSlotIndex--;
                                }
                                cursorIndex = enabledSlots[enabledSlotIndex];
                                state = 0x0e;
                            }
                            return;
                        case 6:
                        case 16:
                            if (!statusShown) {
                                if (enabledSlotIndex >= enabledSlots.length - 1) {
                                    enabledSlotIndex = 0;
                                } else {
                                    enabledSlotIndex++;
                                }
                                cursorIndex = enabledSlots[enabledSlotIndex];
                            }
                            // The page resets to 0x0e on this key even while statusShown is set.
                            // Moving left resets it only when not holding.
                            state = 0x0e;
                            return;
                        case 7:
                        case 15:
                            if (game.progress.available[cursorIndex]) {
                                if (statusShown) {
                                    statusPage++;
                                    if (statusPage >= buildStatusLines().length) {
                                        statusShown = false;
                                    }
                                    return;
                                }
                                if (game.progress.power < 25) {
                                    statusShown = true;
                                    statusPage = 0;
                                    return;
                                }
                                setScreenState(15);
                            }
                            return;
                        default:
                            return;
                    }
                // Language choice. Confirm stores the chosen row in TextMetrics.selectedSlot,
                // reloads data and texts and rebuilds the menus before the sound question; up and
                // down move the cursor.
                case 28:
                    inputCode = ((XMain) game).inputPressed;
                    if (inputCode == 1 || inputCode == 7 || inputCode == 15) {
                        TextMetrics.selectedSlot = menu.selected; //загрузка из меню
                        game.hasSave = true;

                        game.loadData();
                        loadMenuText();
                        game.begin();
                        GameHost.prepare();

                        initPanel();buildMenu();
                        layoutPanels();
                        setScreenState(3);
                        return;
                    } else if (inputCode == 3 || inputCode == 12) {
                        moveCursorUp();
                    } else if (inputCode == 4 || inputCode == 18) {
                        moveCursorDown();
                    }
                    return;
                case 18:
                    if (checkButtonsReady()) {
                        inputCode = ((XMain) game).inputPressed;
                        if (inputCode == 1 || inputCode == 7 || inputCode == 15) {
                            // An entry opens only when progress.unlocked[menuPage / 20] is set;
                            // activeSlot is written after setScreenState(19).
                            if (game.progress.unlocked[menuPage / 20]) {
                                setScreenState(19);
                                activeSlot = menuPage / 20;
                                return;
                            }
                            return;
                        } else if (inputCode == 2 || inputCode == 21) {
                            hideButtons();
                            setButtons(true, false, true, "", backText);
                            setSide(4);
                            return;
                        } else if (inputCode == 3 || inputCode == 12) {
                            // Up wraps from the first entry to the last (0 to 60). The sparkle
                            // then runs across the new entry's name at centerY + menuPage - 30.
                            if (menuPage > 0) {
                                menuPage -= 20;
                            } else {
                                menuPage = 60;
                            }
                            startSparkle(
                                    game.screenLayout.centerX -
                                            TextMetrics.stringWidth(2, extrasNames[menuPage / 20]) / 2 - 6,
                                    game.screenLayout.centerX +
                                            TextMetrics.stringWidth(2, extrasNames[menuPage / 20]) / 2,
                                    game.screenLayout.centerY + menuPage - 7 - 23);
                            return;
                        } else if (inputCode == 4 || inputCode == 18) {
                            if (menuPage < 60) {
                                menuPage += 20;
                            } else {
                                menuPage = 0;
                            }
                            startSparkle(
                                    game.screenLayout.centerX -
                                            TextMetrics.stringWidth(2, extrasNames[menuPage / 20]) / 2 - 6,
                                    game.screenLayout.centerX +
                                            TextMetrics.stringWidth(2, extrasNames[menuPage / 20]) / 2,
                                    game.screenLayout.centerY + menuPage - 7 - 23);
                            return;
                        }
                        return;
                    }
                    return;
                case 20:
                case 0xc9:
                    // Extras pages. Up goes back one page (201 to 20 to 19), down goes forward
                    // only from 20, and back returns to the list.
                    inputCode = ((XMain) game).inputPressed;
                    if (inputCode == 2 || inputCode == 21) {
                        hideButtons();
                        canConfirm = false;
                        setScreenState(18);
                        return;
                    } else if (inputCode == 3 || inputCode == 12) {
                        if (state == 20) {
                            setScreenState(19);
                            return;
                        }
                        if (state == 0xc9) {
                            setScreenState(20);
                        }
                        return;
                    } else if (inputCode == 4 || inputCode == 18) {
                        if (state == 20) {
                            setScreenState(0xc9);
                        }
                        return;
                    }
                    return;

                case 5:
                    if (!checkButtonsReady()) {
                        return;
                    } else if (exitQuestion) {
                        inputCode = ((XMain) game).inputPressed;
                        if (inputCode == 1 || inputCode == 7 || inputCode == 15) {
                            if (GameHost.linkEnabled) {
                                if (!exitRequested) {
                                    exitRequested = true;
                                    return;
                                } else if (game.hasLink) {
                                    openLink(game.linkTarget);
                                    return;
                                } else {
                                    return;
                                }
                            } else {
                                game.destroy();
                                return;
                            }
                        } else if (inputCode == 2 || inputCode == 21) {
                            if (GameHost.linkEnabled) {
                                if (exitRequested) {
                                    game.destroy();
                                    return;
                                }
                                exitQuestion = false;
                                return;
                            }
                            exitQuestion = false;
                            return;
                        }
                        return;
                    } else {
                        // Menu keys. Confirm acts through handleSelect. Back first drops a pending
                        // confirm or cancel, and only then opens the exit question.
                        inputCode = ((XMain) game).inputPressed;
                        if (inputCode == 1 || inputCode == 7 || inputCode == 15) {
                            handleSelect();
                            return;
                        } else if (inputCode == 2 || inputCode == 21) {
                            if (confirmed) {
                                confirmed = false;
                                return;
                            } else if (canceled) {
                                canceled = false;
                                return;
                            } else {
                                exitQuestion = true;
                                return;
                            }
                        } else if (inputCode == 3 || inputCode == 12) {
                            moveCursorUp();
                            return;
                        } else if (inputCode == 4 || inputCode == 18) {
                            moveCursorDown();
                            return;
                        } else {
                            return;
                        }
                    }
                case 102:
                    // Name entry keys. Confirm hands the letter to update. Up lowers and down
                    // raises the letter within 'A'..'Z'. Right stores the letter without confirm,
                    // up to the second slot. 2, 20 or 21 steps back one slot and puts that slot's
                    // letter back on the caret.
                    XMain.addDebugInfo(new StringBuffer().append("i:").append(((XMain) game).inputPressed).toString());
                    inputCode = ((XMain) game).inputPressed;
                    if (inputCode == 1 || inputCode == 7 || inputCode == 15) {
                        game.actionPending = true;
                        return;
                    } else if (inputCode == 2 || inputCode == 20 || inputCode == 21) {
                        XMain.addDebugInfo("clear");
                        if (letterIndex <= 0) {
                            return;
                        }
                        letterIndex--;
                        currentChar = nameChars[letterIndex];
                        nameChars[letterIndex] = 0x20;
                        return;
                    } else if (inputCode == 3 || inputCode == 12) {
                        if (currentChar <= 65) {
                            return;
                        }
                        currentChar--;
                        return;
                    } else if (inputCode != 4 && inputCode != 18) {
                        if (inputCode != 5 && inputCode != 14) {
                            if (inputCode != 6 && inputCode != 16) {
                                return;
                            }
                            if (letterIndex >= 2) {
                                return;
                            }
                            nameChars[letterIndex] = currentChar;
                            letterIndex++;
                            return;
                        }
                        return;
                    } else if (currentChar >= 90) {
                        return;
                    } else {
                        currentChar++;
                        return;
                    }
                case 99:
                    if (checkButtonsReady()) {
                        inputCode = ((XMain) game).inputPressed;
                        if (inputCode == 1 || inputCode == 7 || inputCode == 15) {
                            hideButtons();
                            setButtons(true, true, true, okKeyLabel, backText);
                            setSide(4);
                            backToMenu = false;
                            return;
                        } else if (inputCode == 2 || inputCode == 21) {
                            challengeMode = false;
                            challengeStarting = false;
                            hideButtons();
                            setButtons(true, true, true, okKeyLabel, backText);
                            setSide(4);
                            backToMenu = true;
                            return;
                        } else if (inputCode == 3 || inputCode == 12) {
                            moveCursorUp();
                            game.refresh();
                            // Each cursor move flips playRowSelected. This keeps it in step with a
                            // two-item menu, so it is only correct while the menu has exactly two
                            // entries.
                            playRowSelected = !playRowSelected;
                            return;
                        } else if (inputCode == 4 || inputCode == 18) {
                            moveCursorDown();
                            game.refresh();
                            playRowSelected = !playRowSelected;
                            return;
                        }
                        return;
                    }
                    return;
                // About page: only back acts, and only once the buttons are idle.
                case 7:
                    if (checkButtonsReady()) {
                        inputCode = ((XMain) game).inputPressed;
                        if (inputCode != 2 && inputCode != 21) {
                            return;
                        }
                        hideButtons();
                        setButtons(true, false, true, "", backText);
                        setSide(4);
                        return;
                    }
                    return;
                case 6:
                    if (checkButtonsReady()) {
                        inputCode = ((XMain) game).inputPressed;
                        if (inputCode != 1) {
                            if (inputCode == 2 || inputCode == 21) {
                                hideButtons();
                                setButtons(true, false, true, "", backText);
                                setSide(4);
                                return;
                            } else if (inputCode == 3 || inputCode == 12) {
                                // The dialog scrolls before the bound check. helpPage is clamped
                                // to 0..scrollMax() on its own.
                                helpBox.scroll(-1);
                                if (helpPage <= 0) {
                                    return;
                                }
                                helpPage--;
                                return;
                            } else if (inputCode != 4 && inputCode != 18) {
                                return;
                            } else {
                                helpBox.scroll(1);
                                if (helpPage >= helpBox.scrollMax()) {
                                    return;
                                }
                                helpPage++;
                                return;
                            }
                        }
                    }
                    return;
                case 4:
                    // Title. Keys 7 and 15 slide the buttons out and raise confirmPressed through
                    // setSide(6), which update turns into the main menu path.
                    inputCode = ((XMain) game).inputPressed;
                    if (inputCode == 21) {
                        quitOverlay = !quitOverlay;
                        return;
                    }
                    if (((XMain) game).inputPressed != -1)
                        if (quitOverlay) {
                            inputCode = ((XMain) game).inputPressed;
                            if (inputCode != 1 && inputCode != 15 && inputCode != 7) {
                                if (((XMain) game).inputPressed == 2) {
                                    quitOverlay = !quitOverlay;
                                    return;
                                }
                                return;
                            }
                            game.destroy();
                            return;
                        } else if (((XMain) game).inputPressed == 7 || ((XMain) game).inputPressed == 15) {
                            hideButtons();
                            setSide(6);
                            return;
                        } else {
                            return;
                        }
                    return;
                case 999:
                    // Demo screen: confirm opens the name entry (102).
                    inputCode = ((XMain) game).inputPressed;
                    if (inputCode == 1 || inputCode == 7 || inputCode == 15) {
                        setScreenState(102);
                    }
                    return;
                default:
                    break;
            }
            return;
        }
        // challengeMode: handle the pause menu
        updateMenu();
        if (!confirmMode && !exitMode && !helpRequested && !settingsOpen) {
            switch (((XMain) game).inputPressed) {
                case 1:
                case 7:
                case 15:
                    // Pause rows: 0 resumes, 1 opens the settings list rebuilt by buildMenu (with
                    // settingsOpen set, it has only the sound row), 2 opens the help pages, 3 the
                    // map question and 4 the quit question.
                    switch (menu.getSelected()) {
                        case 0:
                            game.inputLocked = false;
                            return;
                        case 1:
                            settingsOpen = true;
                            game.screen.sparkleShowing = false;
                            game.screen.buildMenu();
                            return;
                        case 2:
                            helpRequested = true;
                            openHelp();
                            return;
                        case 3:
                            mapQuestion = true;
                            return;
                        case 4:
                            exitMode = true;
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                case 21:
                    game.inputLocked = false;
                    return;
                default:
                    break;
            }
        }
    }


    public String helpLabel;
    String confirmLabel;
    private String declineLabel;
    public String continueLabel;
    private String buyLabel;
    public String returnLabel;
    private String selectLabel;
    private String clearLabel;
    private String[] quitLines;
    private String[] introLines;
    private String[] outroLines;
    private boolean textReady = false;
    public boolean levelCleared;
    /**
     * Avatar walk on the map after a level (11). markerMoving is set while the avatar walks and
     * markerArrived at the end; markerOffset is its x shift, from 0 to 40 px.
     */
    public boolean markerMoving;
    public boolean markerArrived;
    public int markerOffset;
    private String[] aboutLines;
    private Image bottomPanel;
    String titleText;
    String subtitleText;
    String backText;
    String infoText;
    public int offsetX;
    public int offsetY;
    public int cursorStep;
    private String resumeLabel;
    private boolean redrawMenu = true;
    String messageText;
    private String shopTitle;
    private String shopFooter;
    private String[] levelDoneLines;
    private String[] levelLabels;
    private String[] stageLabels;
    private String aboutTitle;
    private String[] resetLines;
    private String[] leaveLines;
    private int menuOffsetY = 20;
    private String[] tipLines;
    private String[] instructionLines;
    private String coinsLabel;
    String scoreLabel;
    private int nameLineGap = 20;
    private String nameLabel;
    private String entryScoreLabel;
    private String resultTitle;
    private String roundScoreLabel;
    String totalScoreLabel;
    private String nameEntryTitle;
    private int resultLineGap = 20;
    int roundScore = 0;
    private String[] demoLines;
    private boolean isLocked;
    public int tutorialStep;
    /**
     * Paints counted for the shop spark after a building closes; once the count passes 5, the shop
     * slot list is rebuilt.
     */
    private int sparkleTicks = 0;
    /**
     * Offset of the logo frame from the screen center on the logo screen (1).
     */
    private int loadingOffsetX = 95;
    private int loadingOffsetY = 50;

    // Draws the screen that belongs to the current state.
    public final void paint(Graphics graphics)
    {
        if (!game.inputLocked)
        {
            switch (state)
            {
            case 1:
                if (!quitOverlay)
                {
                    // Fills the screen, then draws the logo animation frame selected by logoFrame
                    // from update.
                    game.screenLayout.fillRect(graphics, 2377373, 0, 0, game.screenLayout.width, game.screenLayout.height);
                    setSprite(22, 0);
                    GameHost.renderer.drawFrame(graphics, 3, this, logoFrame, game.screenLayout.centerX - loadingOffsetX, game.screenLayout.centerY - loadingOffsetY);
                    return;
                }
                drawOverlay(graphics);
                return;

            case 2:
                if (!quitOverlay)
                {
                    game.drawBackground(graphics);
                    Image image = publisherImage;
                    game.screenLayout.fillRect(graphics, 16777215, 0, 0, game.screenLayout.width, game.screenLayout.height);
                    drawSplash(graphics, image);
                    return;
                }
                drawOverlay(graphics);
                return;

            case 3:
                if (!quitOverlay)
                {
                    game.drawBackground(graphics);
                    // A question wider than the screen is split, and the first two wrapped lines
                    // are drawn one font height above and below the center.
                    if (TextMetrics.stringWidth(0, soundQuestion) > XMain.getInstance().width)
                    {
                        String[] lines = breakTextAt(XMain.getInstance().width, soundQuestion, 0);
                        TextRenderer.drawString(graphics, lines[0], game.screenLayout.centerX - TextMetrics.stringWidth(0, lines[0]) / 2, game.screenLayout.centerY - TextMetrics.fontHeight(0), 20, 0);
                        TextRenderer.drawString(graphics, lines[1], game.screenLayout.centerX - TextMetrics.stringWidth(0, lines[1]) / 2, game.screenLayout.centerY + TextMetrics.fontHeight(0), 20, 0);
                    } else
                    {
                        TextRenderer.drawString(graphics, soundQuestion, game.screenLayout.centerX - TextMetrics.stringWidth(0, soundQuestion) / 2, game.screenLayout.centerY - TextMetrics.fontHeight(0) / 2, 20, 0);
                    }
                    drawLeftSoftkey(graphics, GameHost.getText(1));
                    drawRightSoftkey(graphics, GameHost.getText(2));
                    return;
                }
                drawOverlay(graphics);
                return;

            case 4:
                if (!quitOverlay)
                {
                    game.drawBackground(graphics);
                    game.screenLayout.resetClip(graphics);
                    graphics.drawImage(titleArtImage, game.screenLayout.centerX - titleArtImage.getWidth() / 2, game.screenLayout.height - titleArtImage.getHeight() - 5, 20);
                    graphics.drawImage(gameTitleImage, game.screenLayout.centerX - gameTitleImage.getWidth() / 2, -10, 20);
                    // blinking prompt
                    if (game.frameCount % 10 < 5)
                        TextRenderer.drawString(graphics, introLines[0], (game.screenLayout.width - TextMetrics.stringWidth(2, introLines[0])) / 2, game.screenLayout.height - 50, 20, 2);
                    return;
                }
                drawOverlay(graphics);
                return;

            case 5:
                // Any sub-view (exit question, pending confirm or pending cancel) forces a full
                // redraw of the menu screen.
                if (exitQuestion || confirmed || canceled)
                    redrawMenu = true;
                if (redrawMenu)
                {
                    game.drawBackground(graphics);
                    if (exitQuestion)
                    {
                        // The exit question shows the preview lines once exitRequested is set, and
                        // the message text before that.
                        if (exitRequested)
                            drawTextLines(graphics, previewLines);
                        else
                            drawMessage(graphics);
                    } else
                    if (!confirmed && !canceled)
                    {
                        drawGameTitle(graphics);
                        // Panel behind the menu rows, 186 by 138 px, centered menuOffsetY below
                        // the screen center, with a frame sprite drawn over it.
                        game.screenLayout.fillRect(graphics, 3801165, game.screenLayout.centerX - 93, game.screenLayout.centerY + menuOffsetY - 69, 186, 138);
                        setSprite(3, 0);
                        GameHost.renderer.drawFrame(graphics, 3, this, 0, game.screenLayout.centerX, game.screenLayout.centerY + menuOffsetY);
                        drawMenuCursor(graphics);
                        drawMenuRows(graphics);
                        drawMenuArrows(graphics, 0);
                        drawSparkles(graphics);
                    } else
                    {
                        drawTextLines(graphics, instructionLines);
                    }
                    if (!exitQuestion)
                    {
                        if (!confirmed && !canceled)
                            drawSoftkeys(graphics);
                        else
                            drawCommandBar(graphics, true, true, GameHost.getText(4), backText);
                    } else
                    if (GameHost.demoMode)
                    {
                        // Demo builds label the second step of the exit question with resume and
                        // quit instead of confirm and decline.
                        if (exitRequested)
                            drawCommandBar(graphics, true, true, resumeLabel, quitLabel);
                        else
                            drawCommandBar(graphics, true, true, confirmLabel, declineLabel);
                    } else
                    {
                        drawCommandBar(graphics, true, true, confirmLabel, declineLabel);
                    }
                }
                if (GameHost.demoMode)
                {
                    TextRenderer.drawString(graphics, "DEMO", 5, 0, 20, 2);
                    return;
                }
                break;

            case 6:
                game.drawBackground(graphics);
                drawPager(graphics);
                drawSoftkeys(graphics);
                return;

            case 7:
                game.drawBackground(graphics);
                drawTitle(graphics, aboutTitle, 20);
                aboutBox.draw(graphics, 3, 2);
                drawCommandBar(graphics, false, true, "", backText);
                drawSoftkeys(graphics);
                return;

            case 8:
                game.drawBackground(graphics);
                drawMenuCursor(graphics);
                drawMenuRows(graphics);
                drawMenuArrows(graphics, 0);
                drawSparkles(graphics);
                drawSoftkeys(graphics);
                return;

            case 9:
                // World 3 draws a single boss node. Other chapters draw a row of level nodes and
                // put the avatar on the current stage at centerX - (n - 1) * 40 / 2 + stage * 40;
                // with 5 levels and stage 2 that is centerX.
                if (game.progress.getWorld() == 3)
                {
                    drawMenuBackground(graphics);
                    drawTitle(graphics, getWorldTitle(), 45);
                    drawSubtitle(graphics, new StringBuffer().append(levelLabels[0]).append(" ").append(game.progress.stage + 1).toString(), 77);
                    drawBossNodes(graphics, game.screenLayout.centerY + 20, false);
                    game.avatar.draw(graphics, game.screenLayout.centerX, game.screenLayout.centerY - 20);
                    drawCommandBar(graphics, true, true, selectLabel, returnLabel);
                    break;
                }
                if (game.progress.chapter != 0)
                {
                    drawMenuBackground(graphics);
                    drawTitle(graphics, getWorldTitle(), 45);
                    drawSubtitle(graphics, new StringBuffer().append(levelLabels[0]).append(" ").append(game.progress.stage + 1).toString(), 77);
                    drawLevelNodes(graphics, game.screenLayout.centerY + 20, false);
                    game.avatar.draw(graphics, game.screenLayout.centerX - (game.progress.levelsPerWorld[game.progress.getWorld()] - 1) * 40 / 2 + game.progress.stage * 40, game.screenLayout.centerY - 20);
                    drawCommandBar(graphics, true, true, selectLabel, returnLabel);
                }
                return;

            case 10:
                drawMenuBackground(graphics);
                if (!leaveQuestion)
                {
                    // World 0 titles the intro with location text 0. Other worlds show the level
                    // number, then the step with its target.
                    if (game.progress.getWorld() == 0)
                    {
                        drawTitle(graphics, getTextAt(0), 45);
                    } else
                    {
                        drawTitle(graphics, new StringBuffer().append(levelLabels[0]).append(" ").append(game.progress.stage + 1).toString(), 45);
                        drawSubtitle(graphics, new StringBuffer().append(stageLabels[0]).append(" ").append(game.progress.step + 1).append(stageLabels[1]).append(game.progress.levelTargets[game.progress.getWorld()][game.progress.stage]).toString(), 77);
                    }
                    // Score and power rows, 35 px apart.
                    drawStat(graphics, scoreLabel, game.progress.score, 7, 0, 2, 0);
                    drawStat(graphics, coinsLabel, game.progress.power, 7, 1, 2, 1);
                    if (introFrame == 9)
                    {
                        drawCommandBar(graphics, true, true, selectLabel, returnLabel);
                        break;
                    }
                    drawCommandBar(graphics, true, true, selectLabel, returnLabel);
                    break;
                }
                drawTextLines(graphics, leaveLines);
                drawCommandBar(graphics, true, true, confirmLabel, declineLabel);
                return;

            case 11:
                drawMenuBackground(graphics);
                drawTitle(graphics, getWorldTitle(), 45);
                if (game.progress.getWorld() == 3)
                {
                    drawSubtitle(graphics, new StringBuffer().append(levelLabels[0]).append(" ").append(game.progress.stage + 1).append(": ").append(levelLabels[1]).toString(), 77);
                    drawBossNodes(graphics, game.screenLayout.centerY, true);
                    game.avatar.draw(graphics, game.screenLayout.centerX, game.screenLayout.centerY - 40);
                } else
                {
                    if (game.progress.chapter == 0)
                        return;
                    drawSubtitle(graphics, new StringBuffer().append(levelLabels[0]).append(" ").append(game.progress.stage + 1).append(": ").append(levelLabels[1]).toString(), 77);
                    drawLevelNodes(graphics, game.screenLayout.centerY, true);
                    // After the walk the avatar stands on the next node. During the walk, the
                    // marker and the avatar's walk animation are drawn at the moving x.
                    if (markerArrived)
                    {
                        game.avatar.draw(graphics, game.screenLayout.centerX - (game.progress.levelsPerWorld[game.progress.getWorld()] - 1) * 40 / 2 + game.progress.stage * 40 + markerOffset, game.screenLayout.centerY - 40);
                    } else
                    if (markerMoving)
                    {
                        drawMarker(graphics, 0, game.screenLayout.centerX - (game.progress.levelsPerWorld[game.progress.getWorld()] - 1) * 40 / 2 + game.progress.stage * 40 + markerOffset, game.screenLayout.centerY - 40);
                        Avatar avatar = game.avatar;
                        int markerX = game.screenLayout.centerX - (game.progress.levelsPerWorld[game.progress.getWorld()] - 1) * 40 / 2 + game.progress.stage * 40 + markerOffset;
                        int markerY = game.screenLayout.centerY - 40;
                        avatar.setAnimation(1, 3);
                        GameHost.renderer.drawFrame(graphics, 2, avatar, avatar.animator.currentFrame(2, avatar), markerX + avatar.anchorOffset, markerY + avatar.anchorOffset);
                        // advance the marker by a frame-rate independent step
                        markerOffset = (int) (markerOffset + 30L / (1000L / ((XMain) game).interval));
                        // With an interval of 50 ms the step is 30 / (1000 / 50) = 1 px per paint,
                        // so the walk takes 40 paints.
                        if (markerOffset >= 40)
                        {
                            markerOffset = 40;
                            markerArrived = true;
                            markerMoving = false;
                        }
                    }
                }
                drawCommandBar(graphics, true, false, okKeyLabel, "");
                return;

            case 12:
            case 25:
            case 26:
                return;

            case 13:
                drawMenuBackground(graphics);
                // The done lines wait for the save that update runs while actionPending is set.
                if (!game.actionPending)
                {
                    drawTextLines(graphics, levelDoneLines);
                    drawCommandBar(graphics, true, false, okKeyLabel, "");
                }
                return;

            case 14:
            case 114:
                game.drawBackground(graphics);
                // Two gradients meet at the vertical center, and corner, edge and middle sprites
                // of group 15 frame the shop.
                game.screenLayout.drawGradient(graphics, 0, 0, 0, 63, 79, 43, 0, game.screenLayout.centerY);
                game.screenLayout.drawGradient(graphics, 63, 79, 43, 0, 0, 0, game.screenLayout.centerY, game.screenLayout.height);
                setSprite(15, 0);
                GameHost.renderer.drawFrame(graphics, 3, this, 0, 0, 0);
                setSprite(15, 2);
                GameHost.renderer.drawFrame(graphics, 3, this, 0, game.screenLayout.width, 0);
                setSprite(15, 1);
                GameHost.renderer.drawFrame(graphics, 3, this, 0, game.screenLayout.width / 2, 0);
                setSprite(15, 4);
                GameHost.renderer.drawFrame(graphics, 3, this, 0, game.screenLayout.width / 2, game.screenLayout.height / 2 + 50);
                setSprite(15, 3);
                GameHost.renderer.drawFrame(graphics, 3, this, 0, game.screenLayout.width / 2, game.screenLayout.height / 2);
                drawShopItems(graphics);
                drawShopFrame(graphics);
                if (!tutorialActive)
                    drawShopCursor(graphics);
                if (needsUpdate)
                {
                    sparkleTicks++;
                    game.scene.drawSpark(graphics, game.frameCount % game.scene.getSparkFrameCount(), game.screenLayout.centerX - 24 + 13, 29);
                    if (sparkleTicks > 5)
                    {
                        needsUpdate = false;
                        sparkleTicks = 0;
                        refreshShop();
                    }
                }
                drawShopItems(graphics);
                drawShopFrame(graphics);
                if (!tutorialActive)
                    drawShopCursor(graphics);
                // Top bar: the player's power next to the price of a building, a fixed 25.
                drawMessageBox(graphics, game.screenLayout.centerX, 0);
                drawIcon(graphics, 1, game.screenLayout.centerX - 48, 10, false);
                TextRenderer.drawString(graphics, new StringBuffer().append("").append(game.progress.power).toString(), game.screenLayout.centerX - 24, 16, 20, 0);
                drawItem(graphics, 0, game.screenLayout.centerX + 21, 25);
                TextRenderer.drawString(graphics, new StringBuffer().append("").append(25).toString(), game.screenLayout.centerX + 30, 16, 20, 0);
                if (needsUpdate)
                {
                    sparkleTicks++;
                    game.scene.drawSpark(graphics, game.frameCount % game.scene.getSparkFrameCount(), game.screenLayout.centerX - 24 + 13, 29);
                    if (sparkleTicks > 5)
                    {
                        needsUpdate = false;
                        sparkleTicks = 0;
                        refreshShop();
                    }
                }
                drawTutorial(graphics);
                // The buy key shows only for a buyable building, with no status pages open and no
                // tutorial running.
                if (game.progress.available[cursorIndex] && !tutorialActive)
                {
                    if (!statusShown)
                    {
                        drawCommandBar(graphics, true, true, buyLabel, returnLabel);
                        return;
                    }
                    drawCommandBar(graphics, false, true, "", returnLabel);
                    return;
                }
                drawCommandBar(graphics, false, true, "", returnLabel);
                return;

            case 15:
                game.drawBackground(graphics);
                TextRenderer.drawString(graphics, shopTitle, game.screenLayout.centerX - TextMetrics.stringWidth(0, shopTitle) / 2, game.screenLayout.centerY - 100, 20, 0);
                TextRenderer.drawString(graphics, shopFooter, game.screenLayout.centerX - TextMetrics.stringWidth(0, shopFooter) / 2, game.screenLayout.centerY + 38, 20, 0);
                // On the third step of the building walkthrough, the cost row blinks while
                // isLocked is set.
                if (tutorialId == 3 && tutorialStep == 2 && isLocked)
                    drawCostRowBlinking(graphics);
                else
                    drawCostRow(graphics);
                drawInventoryRow(graphics);
                if (animation != null && !animation.isDone())
                    drawItem(graphics, flyingItem, animation.getX(), animation.getY());
                setSprite(8, 2);
                // Inventory cursor at x = centerX - 85 + (hoverIndex - inventoryScroll) * 34;
                // hoverIndex 7 with scroll 4 sits at centerX + 17.
                SpriteRenderer.getInstance().drawFrame(graphics, 3, this, 0, game.screenLayout.centerX - 85 + (hoverIndex - inventoryScroll) * 34, game.screenLayout.centerY + 88);
                // Scroll arrows: the left one shows while the window is scrolled; the right one
                // shows until the window starts at slot 10, the last start that keeps six of the
                // 16 slots in view.
                if (inventoryScroll > 0)
                {
                    setSprite(4, 2);
                    GameHost.renderer.drawFrame(graphics, 3, this, 0, game.screenLayout.centerX - 103, game.screenLayout.centerY + 92);
                }
                if (inventoryScroll < 10)
                {
                    setSprite(4, 3);
                    GameHost.renderer.drawFrame(graphics, 3, this, 0, game.screenLayout.centerX + 103, game.screenLayout.centerY + 92);
                }
                // The building in the middle is drawn normally once owned, and with the locked
                // sprite before that.
                if (game.progress.owned[cursorIndex])
                    drawItem(graphics, cursorIndex, game.screenLayout.centerX, game.screenLayout.centerY + 8);
                else
                    drawLockedItem(graphics, cursorIndex, game.screenLayout.centerX, game.screenLayout.centerY + 8);
                if (unlockPlaying)
                {
                    if (!tutorialActive && (tutorialId != 3 || tutorialStep != 4) && unlockFrame < game.scene.getSparkFrameCount())
                        game.scene.drawSpark(graphics, unlockFrame, game.screenLayout.centerX, game.screenLayout.centerY + 8);
                    // The frame counter only advances under the same tutorial conditions, so the
                    // unlock stays challengeMode while the tutorial holds the screen.
                    if (!inSubmenu && !tutorialActive && (tutorialId != 3 || tutorialStep != 4))
                    {
                        unlockFrame++;
                        // animation finished: the item becomes owned
                        if (unlockFrame >= game.scene.getSparkFrameCount())
                        {
                            game.progress.available[cursorIndex] = false;
                            game.progress.owned[cursorIndex] = true;
                            if (cursorIndex == 7)
                                game.avatar.hasUpgrade = true;
                            inSubmenu = true;
                            isClosing = false;
                            // A new text box opens the building's text pages; builtTextPage was
                            // zeroed by enterBuilding, so the first page shows.
                            textBox = new Button(game.screenLayout.centerX - 97, game.screenLayout.height - 64 - 3, 194, 40, false);
                            wrapBuiltText(cursorIndex - 1);
                            textBox.setText(builtTexts[cursorIndex - 1][builtTextPage], 0, 2);
                            if (cursorIndex == 1)
                            {
                                game.progress.rewards[0] = true;
                                game.progress.firstUnlocked = true;
                            } else
                            if (cursorIndex == 4)
                                game.progress.rewards[1] = true;
                            else
                            if (cursorIndex == 5)
                                game.progress.rewards[2] = true;
                            else
                            if (cursorIndex == 7)
                                game.progress.rewards[3] = true;
                        }
                    }
                    // The text pages stay up until a key sets isClosing. This paint then closes
                    // them, clears unlockPlaying and sets needsUpdate for the shop spark.
                    if (inSubmenu)
                    {
                        if (!isClosing)
                        {
                            drawTextBox(graphics);
                            textBox.draw(graphics, 20);
                            drawContinueArrow(graphics);
                            drawCommandBar(graphics, false, false, "", "");
                        } else
                        {
                            inSubmenu = false;
                            unlockPlaying = false;
                            needsUpdate = true;
                            drawCommandBar(graphics, true, false, okKeyLabel, "");
                        }
                    }
                }
                drawTutorial(graphics);
                if (!tutorialActive)
                {
                    // OK shows only when the hovered slot can pay a cost row.
                    if (canUseCell())
                    {
                        drawCommandBar(graphics, true, true, okKeyLabel, backText);
                        return;
                    }
                    drawCommandBar(graphics, false, true, "", backText);
                    return;
                }
                break;

            case 16:
                if (!quitOverlay)
                {
                    game.drawBackground(graphics);
                    drawSplash(graphics, logoImage);
                    return;
                }
                drawOverlay(graphics);
                return;

            case 17:
                drawMenuBackground(graphics);
                drawCenteredText(graphics, messageText);
                drawCommandBar(graphics, true, true, confirmLabel, declineLabel);
                break;

            case 18:
                game.drawBackground(graphics);
                drawTitle(graphics, extrasLabel, 45);
                drawExtrasList(graphics);
                setSprite(5, 0);
                // Extras cursor: its x uses the width of the first name, and its y follows
                // menuPage in 20 px steps.
                GameHost.renderer.drawFrame(graphics, 3, this, game.currentFrame(3, this), game.screenLayout.centerX - TextMetrics.stringWidth(2, extrasNames[0]) / 2 - 6, game.screenLayout.centerY + menuPage - 7 - 23);
                drawSparkles(graphics);
                // When entered from the main menu, the sliding keys are drawn; after returning
                // from a page, the static command bar is drawn.
                if (canConfirm)
                {
                    drawSoftkeys(graphics);
                    break;
                }
                drawCommandBar(graphics, true, true, okKeyLabel, backText);
                return;

            case 19:
                drawMenuBackground(graphics);
                drawTitle(graphics, extrasLabel, 45);
                drawTextPanel(graphics);
                // First extras page: panel text and a down arrow toward the second page.
                textBox.drawPage(graphics, 6, 6);
                setSprite(4, 1);
                GameHost.renderer.drawFrame(graphics, 3, this, 0, game.screenLayout.centerX, game.screenLayout.centerY + 65 + 50);
                drawCommandBar(graphics, false, true, "", backText);
                return;

            case 20:
            case 201:
                drawMenuBackground(graphics);
                drawTitle(graphics, extrasLabel, 45);
                drawTextPanel(graphics);
                textBox.drawPage(graphics, 6, 0);
                setSprite(4, 0);
                GameHost.renderer.drawFrame(graphics, 3, this, 0, game.screenLayout.centerX, game.screenLayout.centerY - 65 + 30);
                // Page 20 shows both arrows; page 201 is the last one and shows only the up arrow.
                if (state == 20)
                {
                    setSprite(4, 1);
                    GameHost.renderer.drawFrame(graphics, 3, this, 0, game.screenLayout.centerX, game.screenLayout.centerY + 65 + 50);
                }
                drawCommandBar(graphics, false, true, "", backText);
                return;

            case 21:
                // With the reset question armed, its lines replace the play menu.
                if (resetQuestion)
                {
                    drawMenuBackground(graphics);
                    drawTextLines(graphics, resetLines);
                    drawCommandBar(graphics, true, true, confirmLabel, declineLabel);
                    break;
                }
                game.drawBackground(graphics);
                drawGameTitle(graphics);
                drawMenuCursor(graphics);
                drawMenuRows(graphics);
                drawSparkles(graphics);
                drawSoftkeys(graphics);
                return;

            case 22:
                drawMenuBackground(graphics);
                drawGameTitle(graphics);
                drawMenuCursor(graphics);
                drawMenuRows(graphics);
                drawMenuArrows(graphics, 0);
                drawSparkles(graphics);
                drawSoftkeys(graphics);
                return;

            case 23:
                game.drawBackground(graphics);
                if (quitPrompt)
                {
                    drawMessage(graphics);
                    drawLeftSoftkey(graphics, confirmLabel);
                    drawRightSoftkey(graphics, declineLabel);
                    break;
                }
                // The remaining-time lines are rebuilt on every paint from game.timeLeftLines, so
                // the shown time keeps counting.
                quitLines = game.timeLeftLines();
                drawTextLines(graphics, quitLines);
                drawLeftSoftkey(graphics, okKeyLabel);
                drawRightSoftkey(graphics, quitLabel);
                return;

            case 24:
                game.drawBackground(graphics);
                drawTextLines(graphics, infoLines);
                // The resume key appears only when there is a link to follow.
                if (game.hasLink)
                    drawLeftSoftkey(graphics, resumeLabel);
                drawRightSoftkey(graphics, quitLabel);
                return;

            case 28:
                game.drawBackground(graphics);
                // Language list: a highlight bar under the cursor row, and one language image per
                // row over the bottom panel.
                drawMenuCursor(graphics);
                drawTutorialOverlay(graphics);
                graphics.drawImage(bottomPanel, 0, XMain.getInstance().height - bottomPanel.getHeight(), 0);
                drawMenuArrows(graphics, 0);
                drawSparkles(graphics);
                return;

            case 88:
                drawLoadingScreen(graphics);
                return;

            case 89:
                drawLoadingScreen(graphics);
                return;

            case 99:
                drawMenuBackground(graphics);
                drawGameTitle(graphics);
                drawMenuCursor(graphics);
                drawMenuRows(graphics);
                drawMenuArrows(graphics, 0);
                drawSparkles(graphics);
                drawSoftkeys(graphics);
                return;

            case 100:
                drawMenuBackground(graphics);
                drawHighScores(graphics);
                // Once both buttons are idle, a static bar replaces the sliding ones; its label
                // depends on where the table was opened from.
                if (isIdle())
                {
                    if (scoresFromMenu)
                    {
                        drawCommandBar(graphics, false, true, "", backText);
                        break;
                    }
                    drawCommandBar(graphics, false, true, "", returnLabel);
                    break;
                }
                drawSoftkeys(graphics);
                return;

            case 101:
                game.drawBackground(graphics);
                // Back has opened the leave question. Otherwise the round title, this round's
                // score and the total score are drawn.
                if (confirmPending)
                {
                    drawTextLines(graphics, leaveLines);
                    drawCommandBar(graphics, true, true, confirmLabel, declineLabel);
                    break;
                }
                drawTitle(graphics, resultTitle, resultLineGap);
                drawTitle(graphics, new StringBuffer().append(roundScoreLabel).append(" ").append(roundScore).toString(), game.screenLayout.height / 2 - resultLineGap);
                drawTitle(graphics, new StringBuffer().append(totalScoreLabel).append(" ").append(score).toString(), game.screenLayout.height / 2 + resultLineGap);
                drawSoftkeys(graphics);
                return;

            case 102:
                {
                    // name entry
                    char cursor = (char) currentChar;
                    game.drawBackground(graphics);
                    // Only the background is drawn while a confirmed letter is being stored.
                    if (!game.actionPending)
                    {
                        drawTitle(graphics, nameEntryTitle, 30);
                        drawTitle(graphics, new StringBuffer().append(entryScoreLabel).append(" ").append(score).toString(), game.screenLayout.height / 2 - nameLineGap);
                        TextRenderer.drawString(graphics, nameLabel, game.screenLayout.centerX - TextMetrics.stringWidth(0, nameLabel) / 2 - 14 + 20, game.screenLayout.height / 2 + nameLineGap, 20, 0);
                        for (int i = 0; i < nameChars.length; i++)
                        {
                            if (nameChars[i] == 0)
                                nameChars[i] = 32;
                        }
                        // The three letters are centered on centerX + labelWidth / 2 - 84; the
                        // caret and the dash below use the same base x plus caretOffset.
                        TextRenderer.drawString(graphics,
                                new StringBuffer().append("").append((char) nameChars[0]).append((char) nameChars[1]).append((char) nameChars[2]).toString(),
                                game.screenLayout.centerX + TextMetrics.stringWidth(0, nameLabel) / 2 - 14 - 70 - TextMetrics.stringWidth(0,
                                new StringBuffer().append("").append((char) nameChars[0]).append((char) nameChars[1]).append((char) nameChars[2]).toString()) / 2,
                                game.screenLayout.height / 2 + nameLineGap + 2 + 20, 20, 0);
                        // The caret x is the width of the characters before letterIndex, so it
                        // moves by real glyph widths, not by a fixed step.
                        int caretOffset = 0;
                        for (int i = 0; i < letterIndex; i++)
                            caretOffset += TextMetrics.stringWidth(0, new StringBuffer().append("").append((char) nameChars[i]).toString());
                        // The caret letter blinks, drawn on two of every three frames.
                        if (game.frameCount % 3 >= 1)
                        {
                            TextRenderer.drawString(graphics, new StringBuffer().append("").append(cursor).toString(),
                                    game.screenLayout.centerX + TextMetrics.stringWidth(0, nameLabel) / 2 + caretOffset - 14 - 70 - TextMetrics.stringWidth(0,
                                    new StringBuffer().append("").append((char) nameChars[0]).append((char) nameChars[1]).append((char) nameChars[2]).toString()) / 2,
                                    game.screenLayout.height / 2 + nameLineGap + 2 + 20, 20, 0);
                        }
                        // The dash under the caret sits 8 px below the letters.
                        TextRenderer.drawString(graphics, "-",
                                game.screenLayout.centerX + TextMetrics.stringWidth(0, nameLabel) / 2 + caretOffset - 14 - 70 - TextMetrics.stringWidth(0,
                                new StringBuffer().append("").append((char) nameChars[0]).append((char) nameChars[1]).append((char) nameChars[2]).toString()) / 2,
                                game.screenLayout.height / 2 + nameLineGap + 10 + 20, 20, 0);
                        drawCommandBar(graphics, true, true, okKeyLabel, clearLabel);
                    }
                    return;
                }

            case 888:
                drawLoadingScreen(graphics);
                return;

            case 999:
                drawMenuBackground(graphics);
                drawCommandBar(graphics, true, false, selectLabel, "");
                drawTextLines(graphics, demoLines);
                return;

            case 8888:
                drawLoadingScreen(graphics);
                return;

            case 88888:
                drawLoadingScreen(graphics);
                return;

            case 888888:
                drawLoadingScreen(graphics);
                return;

            default:
                break;
            }
            return;
        }
        paintScreen(graphics);
    }




	public String hint; 
	private String detailText; 
	public String buttonLabel; 
	public String extraLine; 
	private String caption2; 

	private String[] choiceTexts; 
	public String[] buttonLabels; 

	public boolean enabled; 


	private int cursorOffset = 25;


	String bodyKey;
	String[] optionNames;
	String[] creditLines;
	String footerLabel;
	public int mapCount;
	/**
	 * Block size rows from table 1, kept after loadSpriteTables releases the table.
	 */
	public short[][] blockSizes;
	public int spawnX;
	public int isBossLevel;
	/**
	 * Frame objects of the level set last loaded by loadAnimFrames; getAnimFrames hands them out.
	 */
	private Object[][][] animFrames;
	public int playerBoxWidth;
	public int playerBoxHeight;
	public int playerBoxOffsetX;
	public int playerBoxOffsetY;
	public int speed;
	public int mapWidth;
	public int mapHeight;
	public short[][] gatherSpots;
	/**
	 * Per location (11 entries), the products of column pairs of table 12, computed in
	 * loadMapTables.
	 */
	public int[] fairyMaxRest;
	public int[] fairyMinRest;
	public int[] fairyMinMove;
	public int[] fairySpeed;
	/**
	 * Location rectangles copied from table 8 into a fixed 11-by-4 array.
	 */
	public short[][] locationBoxes;
	public String mapName;
	private String bodyText;
	/**
	 * Ten loading-screen sparkles stored as {x, y, frame}; initLoadingSparkles must run before
	 * drawLoadingScreen reads them.
	 */
	private int[][] loadingSparkles;
	/**
	 * progress.page saved by advanceTurn; startChallengeRound passes it to resetMoves.
	 */
	private int pageIndex = 0;
	private int auxValue;
	private boolean stateFlag = false;
	private boolean modeFlag = false;
	private boolean extraFlag = false;

	/**
	 * Creates the 186-by-130 text box used by the extras pages, centered and moved down by
	 * bodyOffsetY.
	 */
	private void initPanel() {
		textBox = new Button(game.screenLayout.centerX - 93, game.screenLayout.centerY - 65 + bodyOffsetY,
				186, 130, false);

	}

	/**
	 * Options list. It holds the sound row from formatLines(menuLabelsAlt), plus a language row
	 * when TextMetrics has more than one variant and this is not the pause settings. The count
	 * given to createMenu is 1 or 2 to match.
	 */
	public final void buildMenu() {
		int extra = 0;
		if (TextMetrics.variantCount > 1) {
			extra++;
		}

		createMenu(game.screenLayout.centerY - cursorOffset, 100, 22, 1, 0, 1, 1 + extra);

		menu.addItem(GameHost.formatLines(menuLabelsAlt), true);

		if (!settingsOpen && TextMetrics.variantCount > 1) {
			menu.addItem(GameHost.getString(0), true);
		}
	}

	/** The main menu (state 5): each row leads where update's state 5 and handleSelect send it. */
	private void buildMainMenu() {
		createMenu(game.screenLayout.centerY - cursorOffset, 100, 22, 1, 0, 1, 8);
		menu.addItem(playLabel, true);
		menu.addItem(optionsLabel, true);
		menu.addItem(helpLabel, true);
		menu.addItem(aboutLabel, true);
		menu.addItem(extrasLabel, true);
		menu.addItem(challengeLabel, true);
		menu.addItem(game.extraMenuLabel, game.extraMenuEnabled);
		menu.addItem(quitLabel, true);
	}

	/**
	 * The challenge menu (state 99): play a challenge, or see the high-score table. The cursor
	 * starts on the first row, where playRowSelected (flipped by each cursor move) must be true.
	 */
	private void buildChallengeMenu() {
		createMenu(game.screenLayout.centerY - cursorOffset, 100, 22, 1, 0, 1, 2);
		menu.addItem(choiceTexts[0], true);
		menu.addItem(choiceTexts[1], true);
		playRowSelected = true;
	}

	/**
	 * The play page of the main menu: in 21 row 0 starts a new game (the reset asks first) and
	 * row 1 continues; in 22 (the game was finished) the one row starts the next round.
	 */
	private void buildPlayMenu(int s) {
		createMenu(game.screenLayout.centerY - cursorOffset, 100, 22, 1, 0, 1, 2);
		if (s == 21) {
			menu.addItem(caption2, true);
			menu.addItem(continueText, true);
		} else {
			menu.addItem(replayText, true);
		}
		resetQuestion = false;
	}

	/**
	 * Replaces the menu list. The constructor receives the constants 1, 0, 1 where maxVisible,
	 * preSpace and postSpace would go, so only y, width, space and count from the caller reach it.
	 */
	public final void createMenu(int y, int width, int space, int maxVisible, int preSpace, int postSpace, int count) {

		if (menu != null) {
			menu = null;
		}
		
		this.menu = new ItemList(y, width, space, 1, 0, 1, count);
	}

	/**
	 * Level data from table 0: queue it, load it, keep the reference, then release the table.
	 */
	private void loadMapData() {
		GameHost.resources.queueTable(0);
		GameHost.resources.loadQueued();
		levelData = GameHost.resources.getTable(0);
		GameHost.resources.releaseTable(0);
	}

	/**
	 * Loads five tables and copies their values out before releasing them; table 3 becomes
	 * buildingRequirements through toRequirements.
	 */
	private void loadSpriteTables() {
		GameHost.resources.queueTable(2);
		GameHost.resources.queueTable(1);
		GameHost.resources.queueTable(3);
		GameHost.resources.queueTable(9);
		GameHost.resources.queueTable(10);
		GameHost.resources.loadQueued();

		blockSizes = GameHost.resources.getTable(1);
		mapCount = GameHost.resources.getTable(2)[0][0];
		spawnX = GameHost.resources.getTable(9)[0][0];
		pageCounter = GameHost.resources.getTable(10)[0][0];
		isBossLevel = GameHost.resources.getTable(10)[0][1];
		buildingRequirements = toRequirements(GameHost.resources.getTable(3));
		// The level constants LevelScene reads are these single-value tables.
		shotSpeed = mapCount;
		comboThreshold = spawnX;
		specialCost = pageCounter;
		bombCost = isBossLevel;

		GameHost.resources.releaseTable(1);
		GameHost.resources.releaseTable(2);
		GameHost.resources.releaseTable(3);
		GameHost.resources.releaseTable(9);
		GameHost.resources.releaseTable(10);
	}

	/**
	 * Replaces animFrames with object set frameSetId, loading it through the resource queue.
	 */
	private void loadAnimFrames(int frameSetId) {
		if (animFrames != null) {
			animFrames = null;
		}

		GameHost.resources.queueObjects(frameSetId);
		GameHost.resources.loadQueued();
		animFrames = GameHost.resources.getObjects(frameSetId);
	}

	public final Object[][][] getAnimFrames() {
		return animFrames;
	}

	/**
	 * Reads menu texts 130 to 216 in a fixed order: sel walks the ids, and a bare sel++ skips an
	 * id whose text is not read. Inserting or removing a read shifts every later text by one.
	 */
	private void loadMenuText() {
		XMain.addDebugInfo("loadGameMenuTextRes");

		for (int i = 130; i < 217; i++) {
			GameHost.resources.queueText(i);
		}
		GameHost.resources.loadQueued();
		int sel = 130;

		okKeyLabel = GameHost.resources.getText(sel++)[0];
		saveName = GameHost.resources.getText(sel++)[0];
		quitLabel = GameHost.resources.getText(sel++)[0];
		confirmLabel = GameHost.resources.getText(sel++)[0];
		declineLabel = GameHost.resources.getText(sel++)[0];
		backText = GameHost.resources.getText(sel++)[0];
		// some entries are skipped; their texts come from the host or are unused
		XMain.getInstance();
		// hint comes from host string 6, so its text id is skipped right after.
		hint = GameHost.getString(6);
		sel++;
		buyLabel = GameHost.resources.getText(sel++)[0];
		selectLabel = GameHost.resources.getText(sel++)[0];
		returnLabel = GameHost.resources.getText(sel++)[0];
		caption2 = GameHost.resources.getText(sel++)[0];
		extraLine = GameHost.resources.getText(sel++)[0];

		soundQuestion = GameHost.resources.getText(sel++)[0];
		playLabel = GameHost.resources.getText(sel++)[0];
		challengeLabel = GameHost.resources.getText(sel++)[0];
		loadingText = GameHost.resources.getText(sel++)[0];
		bodyKey = GameHost.resources.getText(sel++)[0];

		helpText = GameHost.resources.getText(sel++)[0];
		locationNames = GameHost.resources.getText(sel++);
		errorText = GameHost.resources.getText(sel++)[0];
		aboutTitle = GameHost.resources.getText(sel++)[0];
		menuLabelsAlt = GameHost.resources.getText(sel++);
		pauseResumeLabel = GameHost.resources.getText(sel++)[0];
		introLines = GameHost.resources.getText(sel++);
		deviceName = GameHost.resources.getText(sel++)[0];
		appTitleParts = GameHost.resources.getText(sel++);
		if (GameHost.isDemo) {
			// Prefixes only the first quitLabel part. The prefix ends up in appTitle when the parts
			// are joined at the end of this method.
			appTitleParts[0] = new StringBuffer().append("DEMO ").append(appTitleParts[0]).toString();
		}
		hintItems = GameHost.resources.getText(sel++);
		sel++;
		notice = GameHost.resources.getText(sel++)[0];
		codePrompt = GameHost.resources.getText(sel++)[0];
		codeLabel = GameHost.resources.getText(sel++)[0];
		dialogTexts = GameHost.resources.getText(sel++);
		helpLabel = GameHost.resources.getText(sel++)[0];
		labelB = GameHost.resources.getText(sel++)[0];
		itemNames = GameHost.resources.getText(sel++);
		descriptions = GameHost.resources.getText(sel++);
		cancelKey = GameHost.resources.getText(sel++)[0];
		optionNames = GameHost.resources.getText(sel++);
		footerLabel = GameHost.resources.getText(sel++)[0];
		creditLines = GameHost.resources.getText(sel++);
		bonusNames = GameHost.resources.getText(sel++);
		// armorNames is the wrapped form of a single text; paintScreen draws it as the quit
		// question of the pause overlay.
		armorNames = breakText(GameHost.resources.getText(sel++)[0]);
		labelA = GameHost.resources.getText(sel++)[0];

		// Seven building texts read in a row, one array each.
		builtTexts = new String[7][];
		for (int i = 0; i < builtTexts.length; i++) {
			builtTexts[i] = GameHost.resources.getText(sel++);
		}

		messageText = GameHost.resources.getText(sel++)[0];
		emblemText = GameHost.getString(6);
		sel++;
		pauseQuitLabel = GameHost.resources.getText(sel++)[0];
		aboutLabel = GameHost.resources.getText(sel++)[0];
		needCoinsLines = GameHost.resources.getText(sel++);
		buttonLabels = GameHost.resources.getText(sel++);
		overlayText = GameHost.resources.getText(sel++)[0];
		creditRoles = GameHost.resources.getText(sel++);
		heading = GameHost.resources.getText(sel++)[0];
		emptyText = GameHost.resources.getText(sel++)[0];
		extrasNames = GameHost.resources.getText(sel++);
		pauseOptionsLabel = GameHost.resources.getText(sel++)[0];
		helpLines3 = breakText(GameHost.resources.getText(sel++)[0]);
		helpText2 = GameHost.resources.getText(sel++);
		coinText = GameHost.resources.getText(sel++)[0];
		subtitleLine = GameHost.resources.getText(sel++)[0];
		sel++;
		extrasLabel = GameHost.resources.getText(sel++)[0];
		resultLines = GameHost.resources.getText(sel++);
		helpLines2 = GameHost.resources.getText(sel++);
		pauseMapLabel = GameHost.resources.getText(sel++)[0];

		String[] tmp = GameHost.resources.getText(sel++);
		buttons2 = breakLines(tmp, true);
		mapName = GameHost.resources.getText(sel++)[0];
		sel++;
		choiceTexts = GameHost.resources.getText(sel++);
		sel++;
		// infoLines come from TextMetrics.infoText rather than from this block; the id in their
		// place was skipped just above.
		infoLines = breakText(TextMetrics.infoText);
		bodyText = GameHost.resources.getText(sel++)[0];
		continueText = GameHost.resources.getText(sel++)[0];
		retryText = GameHost.resources.getText(sel++)[0];
		progressLabel = GameHost.resources.getText(sel++)[0];
		levelLabel = GameHost.resources.getText(sel++)[0];
		footerText = GameHost.resources.getText(sel++)[0];
		replayText = GameHost.resources.getText(sel++)[0];
		optionsLabel = GameHost.resources.getText(sel++)[0];
		choiceLabels = GameHost.resources.getText(sel);
		// The two texts after it quitLabel the building screen (15): the cost row and the inventory row.
		shopTitle = GameHost.resources.getText(215)[0];
		shopFooter = GameHost.resources.getText(216)[0];
		// previewLines holds the second step of the exit question (host string 9).
		previewLines = breakText(GameHost.getString(9));
		// the question of pause menu item 3, to the world map (paintScreen, mapQuestion)
		restartLines = breakText(GameHost.getString(20));
		// The challenge screens (99-102, 999) draw these under their own names.
		resultTitle = subtitleLine;
		roundScoreLabel = resultLines[0];
		totalScoreLabel = resultLines[1];
		entryScoreLabel = resultLines[1];
		scoreTitle = choiceTexts[1];
		demoLines = dialogTexts;
		nameEntryTitle = codePrompt;
		nameLabel = codeLabel;
		clearLabel = cancelKey;

		game.extraMenuLabel = GameHost.getString(8);

		// Releases ids 0 to 216, dialog texts included.
		for (int i = 0; i < 217; i++) {
			GameHost.resources.releaseText(i);
		}

		// Each building description is split by splitTwoLines into one page or two.
		labels = new String[descriptions.length][];
		for (int i = 0; i < descriptions.length; i++) {
			labels[i] = splitTwoLines(descriptions[i], 3);
		}

		// appTitle is parts[0], then the host version, then parts[1].
		appTitle = new StringBuffer().append(appTitleParts[0])
				.append(((XMain) game).strAppVersion).append(appTitleParts[1])
				.toString();

		// the play page (21) and the location screens (9, 10, 11, 13) draw these names
		resetLines = buttons2;
		// These are other names for texts read above, used by the play page and the location
		// screens.
		levelLabels = buttonLabels;
		stageLabels = choiceLabels;
		coinsLabel = coinText;
		levelDoneLines = hintItems;
		leaveLines = breakText(bodyText);
		speakerNames = bonusNames;

	}

	/**
	 * Loads the player box, speed, map size, location boxes, the location values of table 12 and
	 * the gather spots, then releases the tables.
	 */
	private void loadMapTables() {

		GameHost.resources.queueTable(4);
		GameHost.resources.queueTable(6);
		GameHost.resources.queueTable(5);
		GameHost.resources.queueTable(7);
		GameHost.resources.queueTable(8);
		GameHost.resources.queueTable(12);
		GameHost.resources.queueTable(13);
		GameHost.resources.loadQueued();

		playerBoxOffsetX = GameHost.resources.getTable(4)[0][0];
		playerBoxOffsetY = GameHost.resources.getTable(4)[0][1];
		playerBoxWidth = GameHost.resources.getTable(4)[0][2];
		playerBoxHeight = GameHost.resources.getTable(4)[0][3];
		speed = GameHost.resources.getTable(5)[0][0];
		mapWidth = GameHost.resources.getTable(7)[0][0];
		mapHeight = GameHost.resources.getTable(7)[0][1];

		short[][] layerSource = GameHost.resources.getTable(8);
		// locationBoxes has a fixed size of 11 by 4. The copy loop sizes itself from the table, so a
		// table with more than 11 rows or more than 4 columns throws
		// ArrayIndexOutOfBoundsException. Smaller tables leave the remaining cells at 0.
		locationBoxes = new short[11][4];
		for (int i = 0; i < layerSource.length; i++) {
			for (int j = 0; j < layerSource[0].length; j++) {
				locationBoxes[i][j] = layerSource[i][j];
			}
		}
		short[][] rectData = GameHost.resources.getTable(12);

		fairyMaxMove = new int[11];
		fairySpeed = new int[11];
		fairyMinMove = new int[11];
		fairyMinRest = new int[11];
		fairyMaxRest = new int[11];

		// Table 12 must have at least 11 rows of 9 values each. Each derived field is the product
		// of a pair of columns. For example, a row {c, 2, 3, ...} gives fairySpeed = 2 * 3 = 6.
		for (int i = 0; i < 11; i++) {
			// Column 0 is copied as it is; the other eight columns pair up as products.
			fairyMaxMove[i] = rectData[i][0];

			fairySpeed[i] = rectData[i][1] * rectData[i][2];
			fairyMinMove[i] = rectData[i][3] * rectData[i][4];
			fairyMinRest[i] = rectData[i][5] * rectData[i][6];
			fairyMaxRest[i] = rectData[i][7] * rectData[i][8];
		}

		gatherSpots = GameHost.resources.getTable(13);

		GameHost.resources.releaseTable(4);
		GameHost.resources.releaseTable(6);
		GameHost.resources.releaseTable(5);
		GameHost.resources.releaseTable(8);
		GameHost.resources.releaseTable(7);
		GameHost.resources.releaseTable(12);
		GameHost.resources.releaseTable(13);
	}

	/**
	 * Records the sprite group and index for the next draw call that receives this screen.
	 */
	private void setSprite(int x, int y) {
		animGroup = x;
		animIndex = y;
	}

	/**
	 * Builds chapter 0's level order. The step numbers 0..n-1 are shuffled by
	 * screenLayout.shuffle, then each one becomes the level id of the matching progress.entries
	 * row.
	 */
	private void buildShuffleOrder() {
		if (shuffledLevels != null) {
			shuffledLevels = null;
		}
		shuffledLevels = new int[game.progress.stepCounts[0][0]];
		int[] table = new int[shuffledLevels.length];
		for (int i = 0; i < shuffledLevels.length; i++) {
			table[i] = i;
		}
		int[] indexMap = game.screenLayout.shuffle(table);
		for (int i = 0; i < shuffledLevels.length; i++) {
			// first entry of the form {0, 0, id, ...}; entry 0 when none matches
			int id = indexMap[i];
			int row = 0;
			for (int r = 0; r < game.progress.entries.length; r++) {
				if (game.progress.entries[r][0] == 0 && game.progress.entries[r][1] == 0
						&& game.progress.entries[r][2] == id) {
					row = r;
					break;
				}
			}
			// Column 3 of the matched row is the level id stored for step i.
			shuffledLevels[i] = game.progress.entries[row][3];
		}
	}

	/**
	 * Seeds ten loading sparkles at random points near the center, each starting on a random
	 * frame.
	 */
	void initLoadingSparkles() {
		loadingSparkles = new int[10][3];
		for (int i = 0; i < loadingSparkles.length; i++) {
			loadingSparkles[i] = newLoadingSparkle();
			// The third slot is overwritten with a random value between 0 and 7, replacing the 0
			// size from newLoadingSparkle. The inclusiveness of the bounds depends on screenLayout.random.
			loadingSparkles[i][2] = game.screenLayout.random(0, 7);
		}
	}

	/**
	 * Random point within 60 px left or right and 20 px above or below the center, starting at
	 * frame 0.
	 */
	private int[] newLoadingSparkle() {
		int x = game.screenLayout.random(game.screenLayout.centerX - 60, game.screenLayout.centerX + 60);
		int y = game.screenLayout.random(game.screenLayout.centerY - 20, game.screenLayout.centerY + 20);
		int size = 0;
		return new int[] { x, y, size };
	}

	/**
	 * Moves on after a level. A challenge shows the round screen with what this round added. A
	 * story level advances the step: past the last step it clamps and goes to the map (via 12),
	 * otherwise it opens the next intro (10).
	 */
	public final void advanceTurn() {
		if (challengeMode) {
			blinking = false;
			hasMessage = false;
			// For example, a score of 1500 after starting the round at 1200 gives roundScore 300.
			roundScore = score - roundStartScore;

			setScreenState(101);
			return;
		}

		pageIndex = (game.progress.page);
		game.progress.step++;

		if (game.progress.step >= game.progress.stepCounts[game
				.progress.modeSlot()][game.progress.stage]) {
			// The step is clamped to the stage's last index, 4 for a stage of five steps.
			game.progress.step = (game.progress.stepCounts[game.progress
					.modeSlot()][game.progress.stage] - 1);

			autoPlay = true;
			setScreenState(12);
		} else {
			setScreenState(10);
			// introFrame is set after setScreenState, so -1 is the value the intro sees.
			introFrame = -1;
		}
	}

	/**
	 * Moves the menu cursor up one enabled row, wrapping to the bottom. For lists longer than four
	 * rows nothing happens while menu.current() is 0.
	 */
	private void moveCursorUp() {
		if (menu.count <= 4 || (menu.count > 4 && menu.current() != 0)) {
			menu.selected--;
			// Wrapping puts the cursor on the last row and walks top back until the window holds
			// visibleRows enabled rows. With four enabled rows and three visible, top ends at 1.
			if (menu.selected < 0) {
				menu.selected = (menu.count - 1);
				menu.top = (menu.count - 1);
				int j = menu.visibleRows;
				if (menu.count < menu.visibleRows) {
					j = menu.count;
				}
				// walk the top row back until enough enabled rows fit; clamp at 0 if the list runs out
				scan: {
					do {
						if (j <= 1) {
							break scan;
						}
						if (menu.itemEnabled[menu.top]) {
							j--;
						}
						menu.top--;
					} while (menu.top >= 0);
					menu.top = 0;
				}
			}
			// Disabled rows are skipped upward, wrapping through count.
			while (!menu.itemEnabled[(menu.selected + menu.count)
					% menu.count]) {
				menu.selected = ((menu.selected - 1 + menu.count) % menu.count);
			}
			// The window follows the cursor when the cursor moves above top.
			if (menu.selected < menu.top) {
				menu.top = menu.selected;
			}
			// The sparkle runs across the selected label at the cursor's y.
			startSparkle(
					game.screenLayout.centerX
							- TextMetrics.stringWidth(1, menu.items[menu.current()]) / 2 - 6,
					game.screenLayout.centerX
							+ TextMetrics.stringWidth(1, menu.items[menu.current()])
							/ 2, getCursorY());

			cursorMoved = true;
		}
		savedTop = menu.top;
		savedSelected = menu.selected;
	}

	/**
	 * Moves the cursor down to the next enabled row, wrapping to the first row for lists of four
	 * or fewer. Longer lists do not move past the last row.
	 */
	private void moveCursorDown() {
		if (menu.count <= 4 || (menu.count > 4 && menu.current() < menu.count - 1)) {
			menu.selected++;
			for (; !menu.itemEnabled[menu.selected % menu.count]; menu.selected++);
			menu.selected = ((menu.selected) % menu.count);
			// m counts enabled rows above the cursor, n enabled rows from the cursor down, and
			// fromTop enabled rows from top down. m of 0 means the cursor wrapped to the first
			// row, so the window jumps there.
			int m = 0;
			int n = 0;
			for (int h = 0; h < menu.selected; h++) {
				if (menu.itemEnabled[h]) {
					m++;
				}
			}
			if (m == 0) {
				menu.top = menu.selected;
			}
			for (int h = menu.selected; h < menu.count; h++) {
				if (menu.itemEnabled[h]) {
					n++;
				}
			}
			int fromTop = 0;
			for (int h = menu.top; h < menu.count; h++) {
				if (menu.itemEnabled[h]) {
					fromTop++;
				}
			}
			// The window scrolls by one enabled row once the cursor passes below it. Six enabled
			// rows, three visible, top 0, cursor moving to 3 gives m 3, n 3, fromTop 6, and 6 - 3
			// + 1 = 4 > 3, so top becomes 1.
			if (m >= menu.visibleRows && n >= 1
					&& fromTop - n + 1 > menu.visibleRows && fromTop > menu.visibleRows) {
				menu.top++;
				for (; !menu.itemEnabled[menu.top]; menu.top++);
			}
			startSparkle(
					game.screenLayout.centerX
							- TextMetrics.stringWidth(1, menu.items[menu.current()]) / 2 - 6,
					game.screenLayout.centerX
							+ TextMetrics.stringWidth(1, menu.items[menu.current()])
							/ 2, getCursorY());

			cursorMoved = true;
		}
		savedTop = menu.top;
		savedSelected = menu.selected;
	}

	private int getCurrentIndex() {
		return game.progress.currentIndex();
	}

	/**
	 * Location name, or an empty string for an index out of range.
	 */
	private String getText(int index) {
		if (index < 0 || index >= locationNames.length) {
			return "";
		}
		return locationNames[index];
	}

	private String getWorldTitle() {
		return getText(game.progress.chapter);
	}

	public final String getTextAt(int index) {
		return getText(index);
	}

	private void setStep(int step) {
		game.progress.step = step;
	}

	/**
	 * False unless the host is in state 1 with scene 40.
	 */
	private boolean canStartGame() {
		if (((XMain) game).state != 1) {
			return false;
		}
		if (game.scene.sceneId != 40) {
			return false;
		}

		// Progress is updated only while dialogPageCount differs from dialogPage. The method still
		// returns true either way.
		if (dialogPageCount != dialogPage) {
			game.progress.update();
		}
		return true;
	}

	/**
	 * True in host state 1 while the scene is 40 or 36.
	 */
	private boolean isInGameMenu() {
		if (((XMain) game).state != 1) {
			return false;
		}
		if (game.scene.sceneId != 40
				&& game.scene.sceneId != 36) {
			return false;
		}

		return true;
	}

	/**
	 * True in host state 3 while this screen shows state 11 or 12.
	 */
	private boolean isPauseState() {
		if (((XMain) game).state != 3) {
			return false;
		}
		if (game.screen.state != 12
				&& game.screen.state != 11) {
			return false;
		}

		return true;
	}

	/**
	 * Outside a challenge, reaching the last step of a stage advances the stage.
	 */
	private void checkLastStep() {
		if (!challengeMode) {
			if (game.progress.step >= game.progress.stepCounts[game
					.progress.modeSlot()][game.progress.stage] - 1) {

				advanceStage();
			}
		}
	}

	/**
	 * Story chapters move to the next stage, record it per mode, and mark the mode completed once
	 * stage reaches levelCounts. Chapter 0 instead resets its mode to stage 0 and marks it not
	 * completed.
	 */
	private void advanceStage() {
		if (game.progress.chapter != 0) {
			game.progress.stage++;
			game.progress.levelByMode[game.progress
					.modeSlot()] = game.progress.stage;
			if (game.progress.stage >= game.progress.levelCounts[game.progress
					.modeSlot()]) {
				game.progress.completed[game.progress
						.modeSlot()] = true;
			}
		} else {
			game.progress.levelByMode[game.progress
					.modeSlot()] = 0;
			game.progress.completed[game.progress
					.modeSlot()] = false;
		}
	}

	/**
	 * Same test as checkLastStep, without changing anything; false in a challenge.
	 */
	public final boolean isLastStep() {
		if (!challengeMode) {
			if (game.progress.step >= game.progress.stepCounts[game
					.progress.modeSlot()][game.progress.stage] - 1) {

				return true;
			} else {

				return false;
			}
		} else {

			return false;
		}
	}

	/**
	 * Handles confirm in the main menu. A pending confirm or cancel goes to handleCommand, the
	 * quit row opens the exit question, and the extra row marks confirmed. Any other row slides
	 * the buttons out so update (5) picks the page by its label.
	 */
	private void handleSelect() {
		if (confirmed) {
			handleCommand(game.confirmCommand);
			return;
		} else if (canceled) {
			handleCommand(game.cancelCommand);
			return;
		} else if (menu.items[menu.current()].equals(quitLabel)) {
			exitQuestion = true;
		} else if (game.extraMenuEnabled
				&& menu.items[menu.current()]
						.equals(game.extraMenuLabel)) {
			// The extra row's confirmed flag makes paint show the instruction lines until back or
			// the cancel command clears it.
			if (!confirmed) {
				confirmed = true;
			}
		} else {
			hideButtons();

			setButtons(true, true, true, okKeyLabel, quitLabel);
			setSide(4);
			return;
		}
	}

	/**
	 * Forgets the previous and last progress marks, drops the overlay and calls game.play(-1).
	 */
	void resetState() {
		game.progress.previous = -1;
		game.progress.last = -1;
		game.overlayActive = false;
		game.play(-1);
	}

	/**
	 * Leaves for host state 888 with isEnabled set, clearing finalLevel first.
	 */
	public final void openOptions() {
		finalLevel = false;
		isEnabled = true;
		((XMain) game).setState(888);
	}

	/**
	 * Switches the host to state 2, calls play(-1) and then play(2), and clears both music loop
	 * flags.
	 */
	public final void startGame() {
		finalLevel = false;
		mapQuestion = false;
		((XMain) game).setState(2);
		game.play(-1);
		game.play(2);

		game.isMusicLoop = false;
		game.isResumeLoopMusic = false;
	}

	/**
	 * Leaves for host state 888 with isEnabled cleared.
	 */
	private void closeDialog() {
		isEnabled = false;
		((XMain) game).setState(888);
	}

	/**
	 * Returns to host state 2, saving first unless the final level was just played, then plays
	 * track 0 after play(-1).
	 */
	public final void returnToMenu() {
		mapQuestion = false;
		if (!finalLevel) {
			saveGame();
		}
		((XMain) game).setState(2);
		game.play(-1);
		game.play(0);

		game.isMusicLoop = false;
		game.isResumeLoopMusic = false;
	}

	boolean isEnabled = true;



	private String[] helpText2;

	private String overlayText;

	private String coinText;

	private String subtitleLine; 


	private String[] resultLines;

	private String[] hintItems;

	private String[] menuLabelsAlt;

	private String heading;

	private String notice; 

	private boolean cursorMoved = false; 


	private String[] helpLines2; 

	private String emptyText; 



	private String[] previewLines; 

	private String[] choiceLabels; 

	/**
	 * Current page and page count of the typewriter dialog; canStartGame compares the two.
	 */
	public int dialogPage;

	public int dialogPageCount; 

	private String[] helpLines3;

	private String[] armorNames;

	private String emblemText;


	private String labelA;

	private String labelB;

	private String codePrompt;

	private String codeLabel;

	private String continueText;

	private String retryText; 

	private String progressLabel;

	private String levelLabel; 

	String footerText; 

	private String replayText;




	private String[] bonusNames;

	private String[] creditRoles;


	private String[] appTitleParts;

	private String appTitle;

	private String deviceName;

	String pauseResumeLabel;


	String aboutLabel;

	String pauseMapLabel;

	String pauseQuitLabel;





    public int animOffset;



    public int depth;


    private int[][] costRows;
    /**
     * Offsets from the screen center of the eight shop buildings, indexed like cursorIndex.
     */
    private int[][] buildingOffsets = {
        {-74, -38},
        {-60, -38},
        {33, -42},
        {70, -40},
        {-78, 0},
        {-40, 0},
        {34, -1},
        {75, -7}
    };
    /**
     * Height of the help and about boxes; layoutPanels sets it to the screen height minus 120.
     */
    private int panelHeight = 100;

    /**
     * Level music: 8 for chapters 3 and 7 to 10 outside a challenge, otherwise 5.
     */
    public int currentBgm() {
        if (!challengeMode) {
            if (game.progress.getChapter() == 8 || game.progress.getChapter() == 9 || game.progress.getChapter() == 10 || game.progress.getChapter() == 7 || game.progress.getChapter() == 3) {
                return 8;
            }
        }
        return 5;
    }

    /**
     * Two status pages: the price of 25 with the player's current power, then a second fixed line.
     * statusPage indexes them, so it runs from 0 to 1.
     */
    private String[] buildStatusLines() {
        String[] lines;
        return lines = new String[]{helpText2[0] + " " + 25 + " " + helpText2[1] + " " + game.progress.power + helpText2[2], helpText2[3]};
    }

    /**
     * Rebuilt on every entry to state 15 from buildingRequirements[cursorIndex].
     */
    private void buildCostTable() {
        if (costRows != null) {
            costRows = null;
        }
        // One row per requirement from buildingRequirements[cursorIndex] skipping row 0; a row with length 1
        // gives an empty table, so every cost loop below does nothing and allCostsMet returns
        // true.
        costRows = new int[buildingRequirements[cursorIndex].length - 1][2];
        for (int i = 0; i < costRows.length; i++) {
            costRows[i][0] = buildingRequirements[cursorIndex][i + 1][0];
            costRows[i][1] = buildingRequirements[cursorIndex][i + 1][1];
        }
    }

    /**
     * Lists the owned or buyable buildings for the shop cursor. With none, the list holds building
     * 0, so enabledSlots is not empty.
     */
    private void refreshShop() {
        if (enabledSlots != null) {
            enabledSlots = null;
        }
        int count = 0;
        // Only the first 8 entries of owned and available are looked at, matching the 8 rows of
        // buildingOffsets.
        for (int i = 0; i < 8; i++) {
            if (game.progress.owned[i] || game.progress.available[i]) {
                count++;
            }
        }
        int j = 0;
        if (count == 0) {
            enabledSlots = new int[1];
            enabledSlots[0] = 0;
            return;
        }
        enabledSlots = new int[count];
        for (int i = 0; i < 8; i++) {
            if (game.progress.owned[i] || game.progress.available[i]) {
                enabledSlots[j++] = i;
            }
        }
    }

    /**
     * affordable is what the matching cost row still needs, capped by available. For example, need
     * 5, placed 2 and 10 held give 3. An item found in no row gives 0.
     */
    private void selectCell(int item, int available) {
        for (int i = 0; i < costRows.length; i++) {
            if (costRows[i][0] == item) {
                int max = costRows[i][1] - game.progress.placedItems[item];
                affordable = max < available ? max : available;
                return;
            }
        }
        affordable = 0;
    }

    /**
     * True once placedItems meets the need of every cost row; an empty table counts as met.
     */
    private boolean allCostsMet() {
        for (int i = 0; i < costRows.length; i++) {
            if (game.progress.placedItems[costRows[i][0]] < costRows[i][1]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Pays the building's fixed price of 25 power.
     */
    private void deductCredits() {
        game.progress.power = game.progress.power - 25;
    }

    /**
     * Returns false while an animation is still running so a second target is not picked mid-move.
     * When true, flyFrom holds the source point in the inventory row and flyTo the target point
     * in the cost row.
     */
    private boolean canUseCell() {
        if (animation != null && !animation.isDone()) {
            return false;
        }
        for (int i = 0; i < costRows.length; i++) {
            if (hoverIndex == costRows[i][0]
                    && game.progress.placedItems[costRows[i][0]] < costRows[i][1]
                    && game.progress.inventory[hoverIndex] > 0) {
                // Same x formula as drawSlotCounts: the row begins 85 px left of center, 34 px per
                // slot, offset by inventoryScroll as the first visible slot.
                flyFrom[0] = game.screenLayout.centerX - 85 + (hoverIndex - inventoryScroll) * 34;
                flyFrom[1] = game.screenLayout.centerY + 88;
                // The target x centers the cost row: with three rows, i = 0, 1, 2 land at centerX
                // - 34, centerX and centerX + 34.
                flyTo[0] = game.screenLayout.centerX - (costRows.length - 1) * 34 / 2 + i * 34;
                flyTo[1] = game.screenLayout.centerY - 60;
                flyingItem = hoverIndex;
                return true;
            }
        }
        return false;
    }

    /**
     * Message box sprite (group 19, frame 0) at the given point.
     */
    public void drawMessageBox(Graphics graphics, int x, int y) {
        setSprite(19, 0);
        GameHost.spriteRenderer.drawFrame(graphics, 3, this, 0, x, y);
    }

    private void drawCostRowBlinking(Graphics ga) {
        // Cost rows centered as in drawCostRow, but every row is drawn with the locked icon.
        int centerX = -((costRows.length - 1) * 34) / 2;
        // blink: visible on two of every four ticks
        if (game.frameCount % 4 < 2) {
            for (int i = 0; i < costRows.length; i++) {
                drawLockedItem(ga, costRows[i][0], game.screenLayout.centerX + centerX + i * 34, game.screenLayout.centerY - 60);

                String szCost = new StringBuffer().append(game.progress.placedItems[costRows[i][0]]).append("/").append(costRows[i][1]).toString();
                TextRenderer.drawString(ga, szCost, game.screenLayout.centerX + centerX + i * 34 - TextMetrics.stringWidth(3, szCost) / 2, game.screenLayout.centerY - 60 + 17, 20, 3);
            }
        }
    }

    /**
     * Cost row centered on the screen, 34 px apart. Met rows show the normal icon and the others
     * the locked one, each with placed/need under it, such as "2/5".
     */
    private void drawCostRow(Graphics graphics) {
        int startX = -((costRows.length - 1) * 34) / 2;
        for (int i = 0; i < costRows.length; i++) {
            if (game.progress.placedItems[costRows[i][0]] >= costRows[i][1]) {
                drawItem(graphics, costRows[i][0], game.screenLayout.centerX + startX + i * 34, game.screenLayout.centerY - 60);
            } else {
                drawLockedItem(graphics, costRows[i][0], game.screenLayout.centerX + startX + i * 34, game.screenLayout.centerY - 60);
            }

            String str = new StringBuffer().append(game.progress.placedItems[costRows[i][0]]).append("/").append(costRows[i][1]).toString();
            TextRenderer.drawString(graphics, str, game.screenLayout.centerX + startX + i * 34 - TextMetrics.stringWidth(3, str) / 2, game.screenLayout.centerY - 60 + 17, 20, 3);
        }
    }

    private void drawInventoryRow(Graphics gg) {
        // Only six of the 16 inventory slots, starting at inventoryScroll, are drawn; the rest are
        // skipped, which gives a scrolling window.
        for (int slot = 0; slot < 16; slot++) {
            if (slot >= inventoryScroll && slot < inventoryScroll + 6) {
                if (game.progress.inventory[slot] > 0) {
                    drawItem(gg, slot, game.screenLayout.centerX - 85 + (slot - inventoryScroll) * 34, game.screenLayout.centerY + 88);
                } else {
                    drawLockedItem(gg, slot, game.screenLayout.centerX - 85 + (slot - inventoryScroll) * 34, game.screenLayout.centerY + 88);
                }

                TextRenderer.drawString(gg, new StringBuffer().append("").append(game.progress.inventory[slot]).toString(), game.screenLayout.centerX - 85 + (slot - inventoryScroll) * 34 - TextMetrics.stringWidth(3, new StringBuffer().append("").append(game.progress.inventory[slot]).toString()) / 2, game.screenLayout.centerY + 88 + 17, 20, 3);
            }
        }
    }

    /**
     * Item icon from sprite group 14, chosen by slot.
     */
    public void drawItem(Graphics g, int slotIdx, int x, int y) {
        setSprite(14, slotIdx);
        GameHost.spriteRenderer.drawFrame(g, 3, this, 0, x, y);
    }

    public void drawMarker(Graphics g, int slotIdx, int x, int y) {
        setSprite(20, slotIdx);
        GameHost.spriteRenderer.drawFrame(g, 3, this, 0, x, y);
    }

    private void drawLockedItem(Graphics graphics, int i, int x, int y) {
        setSprite(17, i);

        GameHost.spriteRenderer.drawFrame(graphics, 3, this, 0, x, y);
    }

    private void drawShopFrame(Graphics gg) {
        drawTextBox(gg);
        // While statusShown is set, the purchase status text for page statusPage is shown in place
        // of the item label.
        if (!statusShown) {
            if (game.progress.available[cursorIndex] || game.progress.owned[cursorIndex]) {
                if (game.progress.power >= 25 || game.progress.owned[cursorIndex]) {
                    // Page 0 shows in state 14 and page 1 in state 114; a continue hint is drawn
                    // when a second page exists.
                    if (state == 14) {
                        setText(labels[cursorIndex][0]);
                        if (labels[cursorIndex].length > 1) {
                            drawContinueHint(gg);
                        }
                    } else if (labels[cursorIndex].length > 1) {
                        setText(labels[cursorIndex][1]);
                        if (labels[cursorIndex].length > 1) {
                            drawContinueHint(gg);
                        }
                    } else {
                        setText(labels[cursorIndex][0]);
                    }
                    button.paint(gg, 20);
                    return;
                } else {
                    setText(needCoinsLines[cursorIndex]);
                    button.paint(gg, 20);

                }
            }
        } else {
            setText(buildStatusLines()[statusPage]);
            button.paint(gg, 20);

            drawContinueArrow(gg);
            return;
        }
    }

    private void drawPlaceholder(Graphics graphics, int x, int i, int j) {
        setSprite(13, x);
        GameHost.spriteRenderer.drawFrame(graphics, 3, this, game.currentFrame(3, this), i, j);
    }

    /**
     * Owned buildings use the animated group 13 sprite and buyable ones group 16; other buildings
     * are not drawn.
     */
    private void drawShopItems(Graphics graphics) {
        for (int i = 0; i < 8; i++) {
            if (game.progress.owned[i]) {
                drawPlaceholder(graphics, i, game.screenLayout.centerX + buildingOffsets[i][0], game.screenLayout.centerY + buildingOffsets[i][1]);
            } else if (game.progress.available[i]) {
                drawOwned(graphics, i, game.screenLayout.centerX + buildingOffsets[i][0], game.screenLayout.centerY + buildingOffsets[i][1]);
            }
        }
    }

    private void drawOwned(Graphics graphics, int x, int i, int j) {
        setSprite(16, x);
        GameHost.spriteRenderer.drawFrame(graphics, 3, this, 0, i, j);
    }

    /**
     * Cursor sprite in group 16 at index cursorIndex + 8, over the building's position.
     */
    private void drawShopCursor(Graphics graphics) {
        setSprite(16, cursorIndex + 8);
        GameHost.spriteRenderer.drawFrame(graphics, 3, this, 0, game.screenLayout.centerX + buildingOffsets[cursorIndex][0], game.screenLayout.centerY + buildingOffsets[cursorIndex][1]);
    }

    /**
     * One line in font 2, centered on the screen.
     */
    private void drawCenteredText(Graphics g, String s) {
        int x = game.screenLayout.centerX - TextMetrics.stringWidth(2, s) / 2;
        int y = game.screenLayout.centerY;
        TextRenderer.drawString(g, s, x, y - (TextMetrics.fontHeight(2) / 2), 20, 2);
    }

    /**
     * Lines in font 2, h = font height + 3 apart, centered: startY = centerY - (n / 2 * h + n % 2
     * * h / 2). Three lines with h = 15 start at centerY - 22.
     */
    private void drawTextLines(Graphics g, String[] cl) {
        int startY = game.screenLayout.centerY - (cl.length / 2 * (TextMetrics.fontHeight(2) + 3) + (cl.length % 2 * (TextMetrics.fontHeight(2) + 3) / 2));
        for (int i = 0; i < cl.length; i++) {
            TextRenderer.drawString(g, cl[i], game.screenLayout.centerX - TextMetrics.stringWidth(2, cl[i]) / 2, startY + i * (TextMetrics.fontHeight(2) + 3), 20, 2);
        }
    }

    /**
     * Title in font 0, centered at y. When it is wider than the screen it wraps, and the first two
     * lines are drawn, the second one font height plus 5 px lower.
     */
    private void drawTitle(Graphics g, String text, int y) {
        String sl[] = null;
        if (TextMetrics.stringWidth(0, text) > XMain.getInstance().width) {
            sl = breakTextAt(XMain.getInstance().width, text, 0);
            TextRenderer.drawString(g, sl[0], (XMain.getInstance().width - TextMetrics.stringWidth(0, sl[0])) / 2, y, 20, 0);
            TextRenderer.drawString(g, sl[1], (XMain.getInstance().width - TextMetrics.stringWidth(0, sl[1])) / 2, y + TextMetrics.fontHeight(0) + 5, 20, 0);
        } else {
            TextRenderer.drawString(g, text, game.screenLayout.centerX - TextMetrics.stringWidth(0, text) / 2, y, 20, 0);
        }
    }

    private void drawSubtitle(Graphics g, String s, int y) {
        // The y argument is ignored; the quitLabel is always drawn at y = 77.
        TextRenderer.drawString(g, s, game.screenLayout.centerX - TextMetrics.stringWidth(2, s) / 2, 77, 20, 2);
    }

    /**
     * Stat row: icon on the left, label with a colon, and the value in font 0 on the right.
     */
    private void drawValueRow(Graphics g, String label, int value, int space, int rd, int y) {
        String s1 = new StringBuffer().append(label).append(":").toString();
        String s2 = new StringBuffer().append("").append(value).toString();
        setSprite(space, rd);
        GameHost.spriteRenderer.drawFrame(g, 3, this, 0, game.screenLayout.centerX - 60 - 25, y - 13 - 5);
        TextRenderer.drawString(g, s1, game.screenLayout.centerX - 60 - 35 + 30, y - TextMetrics.fontHeight(2) / 2, 20, 2);
        TextRenderer.drawString(g, s2, game.screenLayout.centerX + 35 + 3 + 25, y - TextMetrics.fontHeight(0) / 2 - 4, 20, 0);
    }

    /**
     * Rows 35 px apart starting at centerY - 18. Spanish labels get two leading spaces and other
     * languages one.
     */
    private void drawStat(Graphics g, String label, int value, int space, int rd, int y, int row) {
        int yOffset = game.screenLayout.centerY - 35 + 17 + row * 35;
        if (TextMetrics.languages[TextMetrics.languageIndex].toLowerCase().equals("es")) {
            drawValueRow(g, new StringBuffer().append("  ").append(label).toString(), value, 7, rd, yOffset);
        } else {
            drawValueRow(g, new StringBuffer().append(" ").append(label).toString(), value, 7, rd, yOffset);
        }
    }

    /**
     * Boss node: animated when flag is set, block frame 5 otherwise.
     */
    private void drawBossNodes(Graphics gg, int sy, boolean flag) {
        if (flag) {
            game.scene.drawAnimFrame(gg, game.screenLayout.centerX, sy);
        } else {
            game.scene.drawBlock(gg, game.screenLayout.centerX, sy, 5);
        }
    }

    /**
     * Nodes 40 px apart, centered on the screen. Cleared stages use block 4, the current one block
     * 5 or the animation, and later ones block 1.
     */
    private void drawLevelNodes(Graphics gg, int sy, boolean flag) {
        for (int i = 0; i < game.progress.levelCounts[game.progress.getChapter()]; i++) {
            if (i < game.progress.stage) {
                game.scene.drawBlock(gg, game.screenLayout.centerX - (game.progress.levelCounts[game.progress.getChapter()] - 1) * 40 / 2 + i * 40, sy, 4);
            } else if (i == game.progress.stage) {
                if (flag) {
                    game.scene.drawAnimFrame(gg, (game.screenLayout.centerX - (game.progress.levelCounts[game.progress.getChapter()] - 1) * 40 / 2) + i * 40, sy);
                } else {
                    game.scene.drawBlock(gg, game.screenLayout.centerX - (game.progress.levelCounts[game.progress.getChapter()] - 1) * 40 / 2 + i * 40, sy, 5);
                }
            } else {
                game.scene.drawBlock(gg, game.screenLayout.centerX - (game.progress.levelCounts[game.progress.getChapter()] - 1) * 40 / 2 + i * 40, sy, 1);
            }
        }
    }

    private void drawMenuBackground(Graphics g) {
        game.drawBackground(g);
        // corners and edge midpoints, clockwise from the top left
        int[][] anchors = {{0, 0}, {game.screenLayout.centerX, 0}, {game.screenLayout.width, 0}, {game.screenLayout.width, game.screenLayout.centerY},
                {game.screenLayout.width, game.screenLayout.height}, {game.screenLayout.centerX, game.screenLayout.height}, {0, game.screenLayout.height},
                {0, game.screenLayout.centerY}};
        // Each anchor fills rectangles reaching past its screen edge before its group 1 sprite is
        // drawn on it.
        for (int i = 0; i < 8; i++) {
            switch (i) {
                case 0:
                    game.screenLayout.fillRect(g, 1548, anchors[i][0], anchors[i][1] - 113, 40, 113);
                    game.screenLayout.fillRect(g, 1548, anchors[i][0] - 113, anchors[i][1], 113, 40);
                    game.screenLayout.fillRect(g, 1548, anchors[i][0] - 113, anchors[i][1] - 113, 113, 113);
                    break;
                case 1:
                    game.screenLayout.fillRect(g, 1548, anchors[i][0] - 120, anchors[i][1] - 160, 240, 160);
                    break;
                case 2:
                    game.screenLayout.fillRect(g, 1548, anchors[i][0] - 40, anchors[i][1] - 113, 40, 113);
                    game.screenLayout.fillRect(g, 1548, anchors[i][0], anchors[i][1], 113, 40);
                    game.screenLayout.fillRect(g, 1548, anchors[i][0], anchors[i][1] - 113, 113, 113);
                    break;
                case 3:
                    game.screenLayout.fillRect(g, 1548, anchors[i][0], anchors[i][1] - 160, 160, 320);
                    break;
                case 4:
                    game.screenLayout.fillRect(g, 1548, anchors[i][0], anchors[i][1] - 40, 113, 40);
                    game.screenLayout.fillRect(g, 1548, anchors[i][0] - 40, anchors[i][1], 40, 113);
                    game.screenLayout.fillRect(g, 1548, anchors[i][0], anchors[i][1], 113, 113);
                    break;
                case 5:
                    game.screenLayout.fillRect(g, 1548, anchors[i][0] - 120, anchors[i][1], 240, 160);
                    break;
                case 6:
                    game.screenLayout.fillRect(g, 1548, anchors[i][0] - 113, anchors[i][1] - 40, 113, 40);
                    game.screenLayout.fillRect(g, 1548, anchors[i][0], anchors[i][1], 40, 113);
                    game.screenLayout.fillRect(g, 1548, anchors[i][0] - 113, anchors[i][1], 113, 113);
                    break;
                case 7:
                    game.screenLayout.fillRect(g, 1548, anchors[i][0] - 160, anchors[i][1] - 160, 160, 320);
                    break;
                default:
                    break;
            }
            setSprite(1, i);
            GameHost.spriteRenderer.drawFrame(g, 3, this, 0, anchors[i][0], anchors[i][1]);
        }
    }

    /**
     * Help page: title, box and arrows. The up arrow shows past page 0 and the down arrow until
     * scrollMax. In Russian the down arrow sits 7 px lower.
     */
    private void drawPager(Graphics g) {
        drawTitle(g, heading, 5);
        helpBox.paint(g, 20);
        int y = 10;
        if (TextMetrics.languages[TextMetrics.languageIndex].toLowerCase().equals("ru")) {
            y = 17;
        }
        if (helpPage == 0) {
            setSprite(4, 1);
            GameHost.spriteRenderer.drawFrame(g, 3, this, 0, game.screenLayout.centerX, game.screenLayout.centerY + (panelHeight / 2) + y);
        } else if (helpPage < helpBox.scrollMax()) {
            setSprite(4, 0);
            GameHost.spriteRenderer.drawFrame(g, 3, this, 0, game.screenLayout.centerX, game.screenLayout.centerY - (panelHeight / 2) - 15);
            setSprite(4, 1);
            GameHost.spriteRenderer.drawFrame(g, 3, this, 0, game.screenLayout.centerX, game.screenLayout.centerY + (panelHeight / 2) + y);
        } else {
            setSprite(4, 0);
            GameHost.spriteRenderer.drawFrame(g, 3, this, 0, game.screenLayout.centerX, game.screenLayout.centerY - (panelHeight / 2) - 15);
        }
    }

    /**
     * Soft-key labels at the bottom corners; Russian lifts them by 7 px.
     */
    private void drawLeftSoftkey(Graphics g, String s0) {
        int yo = 0;
        if (TextMetrics.languages[TextMetrics.languageIndex].toLowerCase().equals("ru")) {
            yo = -7;
        }
        TextRenderer.drawString(g, s0, 2, game.screenLayout.height - TextMetrics.fontHeight(2) + yo, 20, 2);
    }

    private void drawRightSoftkey(Graphics g, String s0) {
        int yo = 0;
        if (TextMetrics.languages[TextMetrics.languageIndex].toLowerCase().equals("ru")) {
            yo = -7;
        }
        TextRenderer.drawString(g, s0, game.screenLayout.width - 2 - TextMetrics.stringWidth(2, s0), game.screenLayout.height - TextMetrics.fontHeight(2) + yo, 20, 2);
    }

    /**
     * Centers text on x in font 2; Russian lifts it by 4 px.
     */
    private static void drawCenteredTextAt(Graphics graphics, String s, int x, int y) {
        int yOffset = 0;
        if (TextMetrics.languages[TextMetrics.languageIndex].toLowerCase().equals("ru")) {
            yOffset = -4;
        }
        TextRenderer.drawString(graphics, s, x - TextMetrics.stringWidth(2, s) / 2, y + yOffset, 20, 2);
    }

    /**
     * Calls game.prepare and then game.begin.
     */
    public void restart() {
        game.prepare();
        game.begin();

    }

    /**
     * Loading screen: center sprite, then sparkles that advance one frame per paint and respawn at
     * a new point once they reach frame 7.
     */
    public void drawLoadingScreen(Graphics g) {
        game.drawBackground(g);
        setSprite(21, 0);
        GameHost.spriteRenderer.drawFrame(g, 3, this, 0, game.screenLayout.centerX, game.screenLayout.centerY);
        setSprite(21, 1);
        for (int i = 0; i < loadingSparkles.length; i++) {
            loadingSparkles[i][2]++;
            if (loadingSparkles[i][2] >= 7) {
                loadingSparkles[i] = newLoadingSparkle();
            }
            GameHost.spriteRenderer.drawFrame(g, 3, this, loadingSparkles[i][2], loadingSparkles[i][0], loadingSparkles[i][1]);
        }
        XMain.paintLoading(g);
    }

    /**
     * Centers the image on the screen.
     */
    private void drawSplash(Graphics g, Image im0) {
        game.screenLayout.resetClip(g);
        g.drawImage(im0, game.screenLayout.centerX - (im0.getWidth() / 2), game.screenLayout.centerY - (im0.getHeight() / 2), 20);
    }

    /**
     * Quit overlay: the message with confirm and decline keys.
     */
    private void drawOverlay(Graphics g) {
        game.drawBackground(g);
        drawMessage(g);
        drawLeftSoftkey(g, confirmLabel);
        drawRightSoftkey(g, declineLabel);
    }

    private void drawGameTitle(Graphics g) {
        game.screenLayout.resetClip(g);
        g.drawImage(gameTitleImage, game.screenLayout.centerX - gameTitleImage.getWidth() / 2, -9, 20);
    }

    /**
     * Draws up to visibleRows enabled rows from menu.top, rowHeight apart starting at menu.y, the
     * selected one in selectedColor. Style 0 sets the graphics colour and passes -1; other styles
     * pass the colour to drawString.
     */
    private void drawMenuRows(Graphics g) {
        ItemList grp = menu;
        int drawX = game.screenLayout.centerX;
        int drawY = 1;
        int centerX = drawX;
        Graphics graphics = g;
        ItemList ui = grp;
        int drawColor = grp.y;
        int drawn = 0;
        for (int rowIdx = ui.top; rowIdx < ui.count && drawn < ui.visibleRows && drawn < ui.count; rowIdx++) {
            if (ui.itemEnabled[rowIdx] == true) {
                int adjY = drawColor;
                int x = centerX;
                int y = rowIdx;
                Graphics gr = graphics;
                ItemList lst = ui;
                int color = ui.color;
                if (y == ui.selected) {
                    color = lst.selectedColor;
                }
                if (lst.style == 0) {
                    gr.setColor(color);
                    TextRenderer.drawString(gr, lst.items[y], x, adjY, drawY, -1);
                } else {
                    TextRenderer.drawString(gr, lst.items[y], x, adjY, drawY, color);
                }
                drawColor += menu.rowHeight;
                drawn++;
            }
        }
    }

    /**
     * One language image per row, centered as (width - imageWidth) >> 1; a width of 240 and an
     * image of 100 give x 70.
     */
    private void drawTutorialOverlay(Graphics g) {
        for (int i = 0; i < frames.length; i++) {
            g.drawImage(frames[i], XMain.getInstance().width - frames[i].getWidth() >> 1, menu.y + menu.rowHeight * i, 0);
        }
    }

    /**
     * Up arrow when rows are hidden above (10 px higher outside state 5); down arrow while more
     * than visibleRows rows lie from top on.
     */
    private void drawMenuArrows(Graphics gg, int cx0) {
        if (menu.top > 0) {
            setSprite(4, 0);
            if (state == 5) {
                GameHost.spriteRenderer.drawFrame(gg, 3, this, 0, game.screenLayout.centerX, game.screenLayout.centerY - arrowOffset);
            } else {
                GameHost.spriteRenderer.drawFrame(gg, 3, this, 0, game.screenLayout.centerX, game.screenLayout.centerY - arrowOffset - 10);
            }
        }
        if (menu.top < menu.count - menu.visibleRows) {
            setSprite(4, 1);
            GameHost.spriteRenderer.drawFrame(gg, 3, this, 0, game.screenLayout.centerX, game.screenLayout.centerY - arrowOffset + 90);
        }
    }

    /**
     * Cursor y is (row - top) * rowHeight + half the font height + menu.y; row 2, top 1, rowHeight
     * 22 and font 14 give menu.y + 29.
     */
    private int getCursorY() {
        return (menu.getCursorRow() - menu.top) * menu.rowHeight + TextMetrics.fontHeight(1) / 2 + menu.y;
    }

    private String[] textLines;
    private String[] extraLines;
    private boolean closeRequested = false;
    private int pageStart = 0;
    private int listLimit = 84;
    private boolean isPurchased = false;
    /**
     * Per corner button {x, y, finished}; updateButtons copies the widget state in and isIdle
     * reads the flag.
     */
    private int[][] buttonBounds;
    private ButtonWidget[] buttons;
    private boolean[] enabledFlags;
    /**
     * Five sparkles stored as {x, y, visible}.
     */
    private int[][] sparklePoints;
    private int sparkleMaxX;
    /**
     * Dialog pages wrapped by setPages, with lines separated by '/'.
     */
    private String[] dialogPages;
    private String typedText;
    private String currentPageText;
    private boolean finished;
    private boolean pageComplete;
    /**
     * Animation and frame set drawn on the last frame; a change to either restarts poseFrame.
     */
    private int shownAnimation;
    private int shownFrameSet;
    private int poseFrame = 0;
    private int[] currentStyle;
    private String[] speakerNames;
    private int nameOffsetX;
    private int plateOffsetX;
    public boolean animating2;

    /**
     * State 28 draws a highlight bar under the cursor row. isPurchased shows frame 1 of group 5
     * for a single paint.
     */
    private void drawMenuCursor(Graphics graphics) {
        if (state == 28) {
            graphics.setColor(464431);
            graphics.fillRect(0, getCursorY() - 6, XMain.getInstance().width, TextMetrics.fontHeight(0));
        }
        if (isPurchased) {
            setSprite(5, 1);
            isPurchased = false;
        } else {
            setSprite(5, 0);
        }
        GameHost.sprites.draw(graphics, 3, this, game.animationFrame(3, this), game.screenLayout.centerX - TextMetrics.stringWidth(1, menu.items[menu.getSelected()]) / 2 - 6, getCursorY());
    }

    /**
     * Extras names 20 px apart, matching the menuPage steps; locked entries show emptyText.
     */
    private void drawExtrasList(Graphics graphics) {
        for (int i = 0; i < extrasNames.length; i++) {
            if (game.progress.unlocked[i]) {
                TextRenderer.drawString(graphics, extrasNames[i], game.screenLayout.centerX - TextMetrics.stringWidth(2, extrasNames[i]) / 2, game.screenLayout.centerY - TextMetrics.fontHeight(2) + i * 20 - 23, 20, 2);
            } else {
                TextRenderer.drawString(graphics, emptyText, game.screenLayout.centerX - TextMetrics.stringWidth(2, emptyText) / 2, game.screenLayout.centerY - TextMetrics.fontHeight(2) + i * 20 - 23, 20, 2);
            }
        }

    }

    private void drawTextPanel(Graphics graphics) {
        game.screenLayout.fillRect(graphics, 3801165, game.screenLayout.centerX - 100, game.screenLayout.centerY - 69 + bodyOffsetY, 200, 138);
        setSprite(3, 3);
        GameHost.sprites.draw(graphics, 3, this, 0, game.screenLayout.centerX, game.screenLayout.centerY + bodyOffsetY);
    }

    /**
     * Values 1, 2 and 3 set blocked. Any other value raises confirmPressed instead, so setSide(4)
     * or setSide(6) tells update to act on the confirm.
     */
    public final void setSide(int value) {
        if (value != 1 && value != 3 && value != 2) {
            blocked = false;
        } else {
            blocked = true;
        }
        confirmPressed = !blocked;
    }

    /**
     * Sets up the two corner buttons; when shown they slide in from off screen,
     * otherwise they slide out.
     */
    public final void setButtons(boolean slideOut, boolean showLeft, boolean showRight, String leftText, String rightText) {
        this.slidingOut = slideOut;
        slidingIn = !slideOut;
        if (enabledFlags != null) {
            enabledFlags = null;
            softkeyLabels = null;
        }
        enabledFlags = new boolean[2];
        softkeyLabels = new String[2];
        enabledFlags[0] = showLeft;
        enabledFlags[1] = showRight;
        softkeyLabels[0] = leftText;
        softkeyLabels[1] = rightText;
        // Each button moves between a point 65 px past its side edge and its bottom corner.
        int[][] offscreen = {{-65, game.screenLayout.height}, {65 + game.screenLayout.width, game.screenLayout.height}};
        int[][] onscreen = {{0, game.screenLayout.height}, {game.screenLayout.width, game.screenLayout.height}};
        buttonBounds = new int[2][3];
        buttons = new ButtonWidget[2];
        // The label offsets lift the texts one font height above the bottom.
        leftLabelOffset = -TextMetrics.fontHeight(2);
        rightLabelOffset = -TextMetrics.fontHeight(2);
        for (int i = 0; i < 2; i++) {
            if (slidingOut) {
                buttonBounds[i][0] = onscreen[i][0];
                buttonBounds[i][1] = onscreen[i][1];
                buttonBounds[i][2] = 0;
                buttons[i] = new ButtonWidget(game, offscreen[i][0], offscreen[i][1], buttonBounds[i][0], buttonBounds[i][1], 80);
                continue;
            }
            buttonBounds[i][0] = offscreen[i][0];
            buttonBounds[i][1] = offscreen[i][1];
            buttonBounds[i][2] = 0;
            buttons[i] = new ButtonWidget(game, onscreen[i][0], onscreen[i][1], buttonBounds[i][0], buttonBounds[i][1], 80);
        }

    }

    /**
     * Moves both widgets one step and copies their position and finished flag into buttonBounds.
     */
    public final void updateButtons() {
        for (int i = 0; i < 2; i++) {
            buttons[i].update();
            buttonBounds[i][0] = buttons[i].getX();
            buttonBounds[i][1] = buttons[i].getY();
            if (buttons[i].isFinished()) {
                buttonBounds[i][2] = 1;
                continue;
            }
            buttonBounds[i][2] = 0;
        }

    }

    /**
     * True once both buttons have finished; key handlers wait for this through checkButtonsReady.
     */
    public final boolean isIdle() {
        for (int i = 0; i < 2; i++) {
            if (buttonBounds[i][2] == 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Sliding corner keys, drawn only while no progress session is active.
     */
    public final void drawSoftkeys(Graphics graphics) {
        if (!game.progress.isActive()) {
            if (enabledFlags[0]) {
                setSprite(2, 0);
                GameHost.sprites.draw(graphics, 3, this, 0, buttonBounds[0][0], buttonBounds[0][1]);
                drawCenteredTextAt(graphics, softkeyLabels[0], buttonBounds[0][0] + TextMetrics.stringWidth(2, softkeyLabels[0]) / 2 + cursorStep,
                    buttonBounds[0][1] + leftLabelOffset);
            }
            if (enabledFlags[1]) {
                setSprite(2, 1);
                GameHost.sprites.draw(graphics, 3, this, 0, buttonBounds[1][0], buttonBounds[1][1]);
                drawCenteredTextAt(graphics, softkeyLabels[1], buttonBounds[1][0] - (TextMetrics.stringWidth(2, softkeyLabels[1]) / 2 + cursorStep),
                    buttonBounds[1][1] + rightLabelOffset);
            }
        }

    }

    public final void drawCommandBar(Graphics graphics, boolean showLeft, boolean showRight, String leftText, String rightText) {
        // Drawn when no session is running, or while challengeMode over a running one.
        if (!game.progress.isActive() || game.inputLocked) {
            drawButtonPair(graphics, showLeft, showRight, leftText, rightText);
        }

    }

    /**
     * In play (host state 1 or 2, input not locked), only the right key shows, labelled with hint.
     */
    public final void drawInGameButtons(Graphics graphics) {
        if (game.progress.isActive() && !game.inputLocked && (((XMain) game).state == 2 || ((XMain) game).state == 1)) {
            drawButtonPair(graphics, false, true, "", hint);
        }

    }

    /**
     * The right label is pinned to the bottom line instead of following the button's y.
     */
    private void drawButtonPair(Graphics graphics, boolean showLeft, boolean showRight, String leftText, String rightText) {
        if (showLeft) {
            setSprite(2, 0);
            GameHost.sprites.draw(graphics, 3, this, 0, buttonBounds[0][0], buttonBounds[0][1]);
            drawCenteredTextAt(graphics, leftText, buttonBounds[0][0] + TextMetrics.stringWidth(2, leftText) / 2 + cursorStep,
                buttonBounds[0][1] + leftLabelOffset);
        }
        if (showRight) {
            setSprite(2, 1);
            GameHost.sprites.draw(graphics, 3, this, 0, buttonBounds[1][0], buttonBounds[1][1]);
            drawCenteredTextAt(graphics, rightText, buttonBounds[1][0] - (TextMetrics.stringWidth(2, rightText) / 2 + cursorStep),
                game.screenLayout.height - TextMetrics.fontHeight(2));
        }

    }

    /**
     * Stops both slides and clears the gate, so update does not act on an old confirm.
     */
    public final void hideButtons() {
        clearOrientation();
        blocked = false;
        confirmPressed = false;
    }

    private void clearOrientation() {
        slidingOut = false;
        slidingIn = false;
    }

    private boolean checkButtonsReady() {
        if (isIdle()) {
            return true;
        }
        return false;
    }

    private void drawMessage(Graphics graphics) {
        drawCenteredText(graphics, messageText);
    }

    /**
     * Starts a trail of five sparkles that move right and are drawn only
     * while between startX and endX.
     */
    public final void startSparkle(int startX, int endX, int y) {
        if (sparklePoints != null) {
            sparklePoints = null;
        }
        sparklePoints = new int[5][3];
        for (int i = 0; i < 5; i++) {
            sparklePoints[i][0] = startX - i * 10;
            sparklePoints[i][1] = y;
            if (i == 0) {
                sparklePoints[i][2] = 1;
            } else {
                sparklePoints[i][2] = 0;
            }
        }
        // sparkleMinX and sparkleMaxX hold the sparkle's left and right x limits here, not page
        // numbers.
        sparkleMinX = startX;
        sparkleMaxX = endX;
        sparkleShowing = true;
    }

    public final void stopSparkle() {
        sparkleShowing = false;
    }

    /**
     * Each paint moves the sparkles 100 / (1000 / interval) px to the right, 5 px at 50 ms. A
     * sparkle shows only between the start and end limits, and the run ends once none is inside
     * them.
     */
    public final void drawSparkles(Graphics graphics) {
        if (sparkleShowing) {
            GameScreen mover = this;
            for (int i = 0; i < 5; i++) {
                int[] sparkle = mover.sparklePoints[i];
                sparkle[0] += (long) 100 / ((long) 1000 / (long) ((XMain) mover.game).interval);
            }

            GameScreen clipper = this;
            for (int i = 0; i < 5; i++) {
                if (clipper.sparklePoints[i][0] >= clipper.sparkleMinX && clipper.sparklePoints[i][0] <= clipper.sparkleMaxX) {
                    clipper.sparklePoints[i][2] = 1;
                } else {
                    clipper.sparklePoints[i][2] = 0;
                }
            }

            // Keep running while any sparkle is still visible.
            GameScreen scanner = this;
            boolean anyVisible = false;
            for (int i = 0; i < 5; i++) {
                if (scanner.sparklePoints[i][2] == 1) {
                    anyVisible = true;
                    break;
                }
            }

            sparkleShowing = anyVisible;
            for (int i = 0; i < 5; i++) {
                if (sparklePoints[i][2] == 1) {
                    setSprite(6, i);
                    GameHost.sprites.draw(graphics, 3, this, game.animationFrame(3, this), sparklePoints[i][0], sparklePoints[i][1]);
                }
            }

        }
    }

    /**
     * Sparkle sprite of group 6 at a given point.
     */
    public final void drawFrame(Graphics graphics, int frame, int x, int y) {
        setSprite(6, frame);
        GameHost.sprites.draw(graphics, 3, this, game.animationFrame(3, this), x, y);
    }

    /**
     * Icon from group 7, with the group 8 selection frame over it when selected.
     */
    public final void drawIcon(Graphics graphics, int tile, int x, int y, boolean selected) {
        setSprite(7, tile);
        GameHost.sprites.draw(graphics, 3, this, 0, x, y);
        if (selected) {
            setSprite(8, 0);
            GameHost.sprites.draw(graphics, 3, this, 0, x, y);
        }
    }

    /**
     * 24 px square in one of two colours, chosen by highlighted.
     */
    public final void drawButton(Graphics graphics, int x, int y, boolean highlighted) {
        game.screenLayout.resetClip(graphics);
        if (highlighted) {
            game.screenLayout.fillRect(graphics, 8585407, x, y, 24, 24);
            return;
        }
        game.screenLayout.fillRect(graphics, 7237230, x, y, 24, 24);
    }

    /**
     * Count badge: a sprite, then the number 12 px to its right.
     */
    public final void drawCost(Graphics graphics, int x, int y, int count) {
        String text = (new StringBuffer()).append("").append(count).toString();
        setSprite(8, 1);
        GameHost.sprites.draw(graphics, 3, this, 0, x - 2, y);
        TextRenderer.drawString(graphics, text, x + 12, y + 4, 20, 3);
    }

    /**
     * Starts the story dialog for progress.selected; 3 and ids above 10 start none.
     */
    public final void dispatchChoice() {
        switch (game.progress.selected) {
            case 0:
                game.progress.startDialog(32);
                return;
            case 1:
                game.progress.startDialog(54);
                return;
            case 2:
                game.progress.startDialog(13);
                return;
            case 4:
                game.progress.startDialog(68);
                return;
            case 5:
                game.progress.startDialog(107);
                return;
            case 6:
                game.progress.startDialog(42);
                return;
            case 7:
                game.progress.startDialog(121);
                return;
            case 8:
                game.progress.startDialog(122);
                return;
            case 9:
                game.progress.startDialog(121);
                return;
            case 10:
                game.progress.startDialog(122);
                return;
            default:
                return;
        }
    }

    /**
     * Stores the pages, wrapping each one to the text box width with '/'
     * as line separator, and loads the first page.
     */
    public final void setPages(String[] achievementStrings) {
        String[] strings = achievementStrings;
        GameScreen target = this;
        if (dialogPages != null) {
            target.dialogPages = null;
        }
        target.dialogPages = strings;
        GameScreen wrapper = target;
        StringBuffer buffer = new StringBuffer("");
        for (int i = 0; i < wrapper.dialogPages.length; i++) {
            String string = wrapper.dialogPages[i];
            int maxWidth = 194 - wrapper.button.marginLeft - wrapper.button.marginRight;
            int font_Size = 2;
            String text = string;
            String[] lines = TextRenderer.wrap(text, maxWidth, font_Size, true);
            for (int k = 0; k < lines.length; k++) {
                buffer = buffer.append(lines[k]).append("/");
            }
            // The array passed in is modified in place, because dialogPages holds the same
            // reference as the caller's array.
            wrapper.dialogPages[i] = buffer.toString();
            buffer = buffer.delete(0, buffer.length());
        }
        finished = false;
        dialogPage = 0;
        // dialogPageCount is the page count and dialogPage the current page index. An empty array leaves
        // dialogPageCount 0, and loadPage then throws on index 0.
        dialogPageCount = achievementStrings.length;
        loadPage();
    }

    /**
     * Starts the current page with nothing typed and takes its speaker and pose style for
     * progress.characterIndex.
     */
    private void loadPage() {
        typedLength = 0;
        pageComplete = false;
        currentPageText = dialogPages[dialogPage];
        pageLength = currentPageText.length();
        typedText = "";
        int[] style = dialogStyles[game.progress.characterIndex][dialogPage];
        GameScreen self = this;
        currentStyle = style;
    }

    /**
     * Completes the page and moves dialogPage on. Past the last page it stays on the last one and
     * sets finished.
     */
    private void advancePage() {
        typedLength = pageLength - 1;
        pageComplete = true;
        int n = dialogPage + 1;
        dialogPage = n;
        if (n >= dialogPageCount) {
            dialogPage = dialogPageCount - 1;
            finished = true;
        }
    }

    public final void stepDialog() {
        if (finished) {
            return;
        }
        // stepDialog alternates between states: while a page is still being typed it completes the
        // page, and once the page is complete it loads the next one.
        if (pageComplete) {
            loadPage();
            return;
        } else {
            advancePage();
            return;
        }
    }

    public final boolean isDialogDone() {
        return finished;
    }

    /**
     * Null or empty text clears the box.
     */
    public final void setText(String text) {
        if (text == null || text.length() == 0) {
            button.setText("", 0, 2);
        } else {
            button.setText(text, 0, 2);
        }
    }

    /**
     * Draws the dialog box with the current page typed out two characters per
     * frame, plus the speaker's portrait and name label.
     */
    public final void drawTypewriter(Graphics graphics) {
        if (game.inputLocked) {
            return;
        }
        GameScreen typer = this;
        // The typed prefix is taken before typedLength grows, so each frame shows the previous
        // count. typedLength grows by 2 and can exceed the length by one, but advancePage pulls it
        // back before the next substring.
        typedText = typer.currentPageText.substring(0, typer.typedLength);
        if (!typer.finished && !typer.pageComplete) {
            typer.typedLength += 2;
            // Typing a page through to the end counts as completing it, the same as a key press
            // via stepDialog.
            if (typer.typedLength >= typer.pageLength) {
                typer.advancePage();
            }
        }
        setText(typedText);
        drawTextBox(graphics);
        Graphics graphics1 = graphics;
        GameScreen portrait = this;
        int pose = currentStyle[1];
        int speaker = portrait.currentStyle[0];
        int animation;
        // The pose picks the animation (0 gives 9, 1 gives 11, 2 gives 12) and the speaker picks
        // the frame set; unknown values fall back to 9 and 3.
        switch (pose) {
            case 0:
                animation = 9;
                break;
            case 1:
                animation = 11;
                break;
            case 2:
                animation = 12;
                break;
            default:
                animation = 9;
                break;
        }
        int frameSet;
        switch (speaker) {
            case 0:
                frameSet = 3;
                break;
            case 1:
                frameSet = 2;
                break;
            case 2:
                frameSet = 5;
                break;
            case 3:
                frameSet = 6;
                break;
            case 4:
                frameSet = 1;
                break;
            case 5:
                frameSet = 4;
                break;
            case 6:
                frameSet = 0;
                break;
            case 7:
                frameSet = 8;
                break;
            case 8:
                frameSet = 7;
                break;
            case 9:
                frameSet = 9;
                break;
            case 10:
                frameSet = 10;
                break;
            default:
                frameSet = 3;
                break;
        }
        // A new animation or speaker starts its pose from frame 0.
        if (animation != portrait.shownAnimation || frameSet != portrait.shownFrameSet) {
            portrait.poseFrame = 0;
        }
        if (pose != -1 && speaker != -1) {
            // While the page is still being typed, use the talking animation.
            if (!portrait.pageComplete) {
                animation = 10;
                pose = 3;
            }
            portrait.setSprite(animation, frameSet);
            int boxY = portrait.game.screenLayout.height - 80;
            int frame = 0;
            int portraitX;
            // Speaker 0 stands on the left of the box; every other speaker stands on the right.
            if (speaker == 0) {
                portraitX = portrait.game.screenLayout.centerX - 97;
            } else {
                portraitX = portrait.game.screenLayout.centerX + 106;
            }
            // Idle pose 0 and the talking animation use the shared frame. Poses 1 and 2 play once
            // through poseFrame for speaker 0 and show a still frame for the others.
            switch (animation) {
                case 9:
                    if (pose == 0) {
                        frame = portrait.game.animationFrame(3, portrait);
                        break;
                    }
                    frame = 0;
                    break;
                case 10:
                    frame = portrait.game.animationFrame(3, portrait);
                    break;
                case 11:
                    if (speaker == 0) {
                        frame = portrait.poseFrame;
                        break;
                    }
                    frame = 0;
                    break;
                case 12:
                    if (speaker == 0) {
                        frame = portrait.poseFrame;
                        break;
                    }
                    frame = 0;
                    break;
                default:
                    break;
            }
            // poseFrame stops on the last frame instead of looping.
            if ((pose == 1 || pose == 2) && speaker == 0) {
                portrait.poseFrame++;
                if (portrait.poseFrame >= GameHost.sprites.frameCount(3, portrait)) {
                    portrait.poseFrame = GameHost.sprites.frameCount(3, portrait) - 1;
                }
            }
            if (speaker != 0) {
                portrait.nameOffsetX = -30;
                portrait.plateOffsetX = -30;
            } else {
                portrait.nameOffsetX = 23;
                portrait.plateOffsetX = 30;
            }
            GameHost.sprites.draw(graphics1, 3, portrait, frame, portraitX + ((speaker == 0) ? 15 : -15), boxY - 10);
            // okKeyLabel is indexed by speaker, so it needs an entry for every speaker id used in
            // the style table.
            int labelWidth = TextMetrics.stringWidth(0, portrait.speakerNames[speaker]);
            portrait.setSprite(19, 1);
            GameHost.sprites.draw(graphics1, 3, portrait, 0, portraitX + portrait.plateOffsetX, boxY);
            int labelX;
            // The name is kept on screen, clamped to x 0 and to width - labelWidth.
            if ((labelX = portraitX - labelWidth / 2 + portrait.nameOffsetX) < 0) {
                labelX = 0;
            }
            if (labelX + labelWidth > XMain.getInstance().width) {
                labelX = XMain.getInstance().width - labelWidth;
            }
            TextRenderer.drawString(graphics1, portrait.speakerNames[speaker], labelX + ((speaker == 0) ? 15 : -12), boxY - 10, 20, 0);
        }
        portrait.shownAnimation = animation;
        portrait.shownFrameSet = frameSet;
        Graphics graphics2 = graphics;
        GameScreen box = this;
        button.paint(graphics2, 20);

        drawContinueHint(graphics);
    }

    /**
     * Ends the dialog at once: commits a pending purchase when a session is active and marks both
     * the page and the dialog finished.
     */
    public final void finishDialog() {
        if (game.progress != null && game.progress.isActive()) {
            game.progress.commitPurchase();
        }
        if (animating2) {
            animating2 = false;
        }
        if (button != null) {
            pageComplete = true;
            finished = true;
        }
    }

    /**
     * Continue hint: frame 5 once the page is typed, frame 4 while typing.
     */
    private void drawContinueHint(Graphics graphics) {
        if (pageComplete) {
            setSprite(4, 5);
        } else {
            setSprite(4, 4);
        }
        GameHost.sprites.draw(graphics, 3, this, game.animationFrame(3, this), game.screenLayout.centerX + 97 + 7, game.screenLayout.height - 64 - 3 + 40 + 4);

    }

    private void drawContinueArrow(Graphics graphics) {
        setSprite(4, 5);
        GameHost.sprites.draw(graphics, 3, this, game.animationFrame(3, this), game.screenLayout.centerX + 97 + 7, game.screenLayout.height - 64 - 3 + 40 + 4);
    }

    /** Draws the dialog box background and frame. */
    public final void drawTextBox(Graphics graphics) {
        game.screenLayout.fillRect(graphics, 3801165, game.screenLayout.centerX - 109, (game.screenLayout.height - 32) - 48, 218, 64);
        setSprite(3, 1);
        GameHost.sprites.draw(graphics, 3, this, 0, game.screenLayout.centerX, game.screenLayout.height);
    }

    /**
     * Clears the pause sub-pages except confirmMode.
     */
    public final void initMenu() {
        helpRequested = false;
        settingsOpen = false;
        exitMode = false;
        mapQuestion = false;
    }

    /**
     * Handles the open sub-page of the pause overlay, checking the flags in the same order
     * paintScreen draws them.
     */
    public final void updateMenu() {
        // confirmMode: confirm or key 21 restores the audio and unlocks input.
        if (confirmMode) {
            switch (((XMain) game).inputPressed) {
                case 1:
                case 7:
                case 15:
                case 21:
                    restoreAudio();
                    game.inputLocked = false;
                    break;
                default:
                    break;
            }
            return;
        }
        if (mapQuestion) {
            switch (((XMain) game).inputPressed) {
                case 1:
                case 7:
                case 15:
                    // Chapter 0 gives back the power gained in the level.
                    if (game.progress.getChapter() == 0) {
                        game.progress.power = powerAtStart;
                    }
                    // In a level, the reward is credited when canStartGame allows it, the turn and
                    // stage advance, and the screen leaves through openOptions. On the paused map
                    // screens only the stage check runs; anywhere else closeDialog is used.
                    if (game.progress.getChapter() != 0 && isInGameMenu()) {
                        if (canStartGame()) {
                            game.scene.creditReward();
                        }
                        advanceTurn();
                        checkLastStep();
                        resetState();
                        openOptions();
                    } else if (game.progress.getChapter() != 0 && isPauseState()) {
                        checkLastStep();
                        resetState();
                        openOptions();
                    } else {
                        closeDialog();
                    }
                    game.clearInput();
                    return;
                case 2:
                case 21:
                    {
                        mapQuestion = false;
                        GameScreen self = this;
                        sparkleShowing = false;
                        game.clearInput();
                        break;
                    }
                default:
                    break;
            }
            return;
        }
        if (exitMode) {
            switch (((XMain) game).inputPressed) {
                case 1:
                case 7:
                case 15:
                    {
                        // Quit: chapter 0 in host state 1 restores the level's power. freshStart
                        // is false when leaving a level or map screen of another chapter and true
                        // otherwise; the host then moves to 8888.
                        if (((XMain) game).state == 1 && game.progress.getChapter() == 0) {
                            game.progress.power = powerAtStart;
                        }
                        if (game.progress.getChapter() != 0 && isInGameMenu()) {
                            if (canStartGame()) {
                                game.scene.creditReward();
                            }
                            game.freshStart = false;
                        } else if (game.progress.getChapter() != 0 && isPauseState()) {
                            game.freshStart = false;
                        } else {
                            game.freshStart = true;
                        }
                        GameScreen self = this;
                        ((XMain) game).setState(8888);
                        game.clearInput();
                        return;
                    }
                case 2:
                case 21:
                    {
                        exitMode = false;
                        GameScreen self = this;
                        sparkleShowing = false;
                        game.clearInput();
                        break;
                    }
                default:
                    break;
            }
            return;
        }
        if (settingsOpen) {
            switch (((XMain) game).inputPressed) {
                case 1:
                case 7:
                case 15:
                    onOptionSelected();
                    break;
                case 2:
                case 21:
                    {
                        // Leaving settings stops the sound and reopens the pause menu through
                        // scene.openMenu.
                        settingsOpen = false;
                        GameScreen self = this;
                        sparkleShowing = false;
                        game.clearInput();
                        game.stopSound();
                        XMain.addDebugInfo("inputPauseMenu():initPauseMenu()");
                        game.scene.openMenu();
                        return;
                    }
                case 3:
                case 12:
                    moveCursorUp();
                    return;
                case 4:
                case 18:
                    moveCursorDown();
                    return;
                default:
                    break;
            }
            return;
        }
        if (helpRequested) {
            switch (((XMain) game).inputPressed) {
                case 1:
                    return;
                case 2:
                case 21:
                    {
                        helpRequested = false;
                        GameScreen self = this;
                        sparkleShowing = false;
                        game.clearInput();
                        return;
                    }
                case 3:
                case 12:
                    // Up scrolls the box and lowers helpPage, stopping at 0.
                    helpBox.scroll(-1);
                    if (helpPage > 0) {
                        helpPage--;
                        return;
                    }
                    break;
                case 4:
                case 18:
                    helpBox.scroll(1);
                    // helpPage stays within 0 to listLimit-1, but the dialog is scrolled even
                    // when the index is already at a limit.
                    if (helpPage < listLimit - 1) {
                        helpPage++;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        // The pause list itself: confirm on row 0, or back, resumes the audio; up and down move
        // the cursor.
        switch (((XMain) game).inputPressed) {
            case 1:
            case 7:
            case 15:
                if (menu.getSelected() == 0) {
                    restoreAudio();
                    return;
                }
                break;
            case 2:
            case 21:
                restoreAudio();
                return;
            case 3:
            case 12:
                moveCursorUp();
                game.clearInput();
                return;
            case 4:
            case 18:
                moveCursorDown();
                game.clearInput();
                break;
            default:
                break;
        }
    }




    String statusText;
    public int optionIndex;
    public int optionCount;
    public int optionOffset;

    private int listOffset = 0;
    private String[] pageLines;
    private String[] rowLabels;
    private int marginBottom = 20;
    private int selection;
    public int choice;
    private int anchorX;
    private int anchorY;
    private String[] restartLines;
    private int savedSound;
    private int savedMusic;


    public int[] challengeLevels;
    private String scoreTitle;


    int challengeStage = 0;
    /** total score when the current challenge round started */
    private int roundStartScore;

    public boolean isWon;



    /**
     * Resumes the saved sound, else the saved music, else the level music in play or on the board
     * in its states 0 and 2. Nothing resumes with sound off, or in host state 3 while this screen
     * shows 11 or 13.
     */
    private void restoreAudio() {
        if (this.game.screenLayout.soundEnabled && (((XMain) this.game).state != 3 || this.state != 11)
                && (((XMain) this.game).state != 3 || this.state != 13)) {
            if (this.savedSound != -1) {
                this.game.playSound(this.savedSound);
                return;
            }
            if (this.savedMusic != -1) {
                ((XMain) this.game).setMusicOn(true);
                this.game.playMusic(this.savedMusic);
                return;
            }
            if (((XMain) this.game).state == 1 && this.game.scene.sceneId == 0
                    || ((XMain) this.game).state == 2 && this.game.board.state == 2
                    || ((XMain) this.game).state == 2 && this.game.board.state == 0) {
                this.game.playSound(currentBgm());
            }
        }
    }

    /**
     * Remembers what was playing, so restoreAudio can resume it.
     */
    public final void saveAudio() {
        this.savedSound = this.game.currentSound;
        this.savedMusic = this.game.currentMusic;
    }

    /**
     * Only one overlay is drawn per frame, checked in order: confirmMode, mapQuestion, exitMode,
     * settingsOpen, helpRequested, then the default menu. The earlier flag wins when several are set.
     */
    public final void paintScreen(Graphics g) {
        if (this.confirmMode == true) {
            this.game.drawBackground(g);
            drawTitle(g, this.emblemText, this.game.screenLayout.centerY - TextMetrics.fontHeight(0) / 2);
            drawRightSoftkey(g, this.pauseResumeLabel);
            return;
        } else {
            drawMenuBackground(g);
            if (this.mapQuestion == true) {
                drawMenuBackground(g);
                drawTextLines(g, this.restartLines);
                drawCommandBar(g, true, true, this.okKeyLabel, this.backText);
                return;
            } else if (this.exitMode == true) {
                drawMenuBackground(g);
                drawTextLines(g, this.armorNames);
                drawCommandBar(g, true, true, this.okKeyLabel, this.backText);
                return;
            } else if (this.settingsOpen == true) {
                drawMenuCursor(g);
                drawMenuRows(g);
                drawMenuArrows(g, 0);
                drawSparkles(g);
                drawCommandBar(g, true, true, GameHost.getText(3), this.backText);
                return;
            } else if (this.helpRequested == true) {
                drawPager(g);
                drawCommandBar(g, false, true, "", this.backText);
                return;
            }

            drawTitle(g, this.emblemText, 30);
            drawMenuCursor(g);
            drawMenuRows(g);
            drawMenuArrows(g, 0);
            drawSparkles(g);
            drawCommandBar(g, true, true, this.okKeyLabel, this.backText);
            return;
        }
    }


    private void startChallengeRound() {
        // Runs only on the first call: the flag is cleared here, so later rounds reuse the same
        // challengeLevels order.
        if (this.levelOrderPending) {// build the level order once, shuffling each group separately
            this.levelOrderPending = false;
            this.game.progress.groupSize = 20;
            this.challengeLevels = new int[this.game.progress.countLevels()];

            int[] randomSequence = new int[this.game.progress.countLevels()];
            int count = 0;
            for (int i = 0; i < this.game.progress.levels.length; i++) {
                if (this.game.progress.isLevelAvailable(i)) {
                    randomSequence[count++] = i;
                }
            }
            // The first 20 and next 20 levels are shuffled only within their own group, and the
            // remainder forms a third group. For example, with 50 available levels, slots 0-19,
            // 20-39 and 40-49 are each shuffled separately, so difficulty bands keep their order.
            // With fewer than 40 levels the bands shrink to what is available (groupSize each).
            int level1 = Math.min(this.game.progress.groupSize, randomSequence.length);
            int level2 = Math.min(this.game.progress.groupSize, randomSequence.length - level1);
            int level3 = randomSequence.length - level1 - level2;

            int[] rand1 = new int[level1];
            int[] rand2 = new int[level2];
            int[] rand3 = new int[level3];

            for (int i = 0; i < level1; i++) {
                rand1[i] = randomSequence[i];
            }
            int[] shuffled1 = this.game.screenLayout.shuffle(rand1);

            for (int i = level1; i < level1 + level2; i++) {
                rand2[i - level1] = randomSequence[i];
            }
            int[] shuffled2 = this.game.screenLayout.shuffle(rand2);

            for (int i = level1 + level2; i < randomSequence.length; i++) {
                rand3[i - level1 - level2] = randomSequence[i];
            }
            int[] shuffled3 = this.game.screenLayout.shuffle(rand3);

            for (int i = 0; i < level1; i++) {
                this.challengeLevels[i] = shuffled1[i];
            }
            for (int i = level1; i < level1 + level2; i++) {
                this.challengeLevels[i] = shuffled2[i - level1];
            }
            for (int i = level1 + level2; i < this.challengeLevels.length; i++) {
                this.challengeLevels[i] = shuffled3[i - level1 - level2];
            }
        }

        // Moves are reset for the current index and the page saved by advanceTurn.
        this.game.scene
                .resetMoves(this.getCurrentIndex(), this.pageIndex);
        // The palette is chosen at random among the available backgrounds: with backgrounds 0, 2
        // and 5 available, shuffled is {0, 2, 5} and randomInt picks one of them.
        int count = 0;
        for (int i = 0; i < this.game.progress.availableBackgrounds.length; i++) {
            if (this.game.progress.availableBackgrounds[i]) {
                count++;
            }
        }
        int[] shuffled = new int[count];
        int index = 0;
        for (int i = 0; i < this.game.progress.availableBackgrounds.length; i++) {
            if (this.game.progress.availableBackgrounds[i]) {
                shuffled[index] = i;
                index++;
            }
        }

        this.game.progress.step = 0;
        // The round screen (101) shows what this round adds to the total.
        this.roundStartScore = this.score;
        // levelValue is 1-based, so level 1 maps to challengeLevels[0].
        int n = this.challengeLevels[this.challengeStage - 1];
        this.loadAnimFrames(n);
        this.game.scene.startLevel(n);
        this.game.scene.setPalette(shuffled[this.game.screenLayout.randomInt(0,
                shuffled.length)]);
        // With challengeMode set and host state 1, the round goes to play; sound 5 is the value
        // currentBgm gives in a challenge.
        this.challengeMode = true;
        this.challengeStarting = false;
        ((XMain) this.game).setState(1);
        this.game.playSound(5);
    }




    /**
     * High-score table. Blank names are shown and stored as "AAA"; each row draws the name, a
     * colon column and the score 85 px to the right, rowHeight apart around the screen middle.
     */
    private void drawHighScores(Graphics g) {
        TextRenderer.drawString(g, this.scoreTitle, this.game.screenLayout.centerX
                - TextMetrics.stringWidth(0, this.scoreTitle) / 2, 20, 20, 0);

        for (int i = 0; i < this.highScoreNames.length; i++) {
            if (this.highScoreNames[i] == null
                    || this.highScoreNames[i].equals("")
                    || this.highScoreNames[i].equals(" ")
                    || this.highScoreNames[i].equals("  ")
                    || this.highScoreNames[i].equals("   ")) {
                this.highScoreNames[i] = "AAA";
            }
            TextRenderer.drawString(g, this.highScoreNames[i] + " ", this.game.screenLayout.centerX
                    - this.nameColumnOffset, this.game.screenLayout.height / 2
                    - this.tableHeight / 2 + i * this.rowHeight, 0, 2);
            TextRenderer
                    .drawString(g, "       :", this.game.screenLayout.centerX - this.nameColumnOffset,
                            this.game.screenLayout.height / 2 - this.tableHeight / 2 + i
                                    * this.rowHeight, 0, 2);
            TextRenderer.drawString(g,
                    new StringBuffer()
                            .append(new StringBuffer().append(this.highScores[i])
                                    .append("").toString()).toString(), this.game.screenLayout.centerX
                            - this.nameColumnOffset + 85, this.game.screenLayout.height / 2
                            - this.tableHeight / 2 + i * this.rowHeight + 13,
                    40, 2);
        }
    }

    private int rowHeight = 30;

    private int tableHeight = 150;
    private int nameColumnOffset = 38;

    /**
     * Picks the hint due now. In chapter 2, stage 0, steps 0 to 2 give 0 to 2 when their pending
     * flag is set; chapter 3 with bonusHint gives 3; otherwise -1. Outside a challenge,
     * tutorialStep restarts at 0.
     */
    public final int dueTutorialHint() {
        if (!this.challengeMode) {
            this.tutorialStep = 0;
            if (this.game.progress.chapter == 2) {
                if (this.game.progress.stage == 0 && this.game.progress.step == 0
                        && this.game.progress.tutorialMovePending) {
                    return 0;
                }
                if (this.game.progress.stage == 0 && this.game.progress.step == 1
                        && this.game.progress.tutorialBlockPending) {
                    return 1;
                }
                if (this.game.progress.stage == 0 && this.game.progress.step == 2
                        && this.game.progress.tutorialSkillPending) {
                    return 2;
                }
            } else if (this.game.progress.chapter == 3 && this.game.progress.bonusHint) {
                return 3;
            }
        }

        return -1;
    }

    public final void showTutorial(int hint) {
        if (this.tutorialId != -1) {
            if (this.tutorialId == 0 || this.tutorialId == 1 || this.tutorialId == 2) {
                // Hints 0-2 pause the session timer. handleTutorialInput resumes it when the hint is
                // dismissed.
                this.game.scene.stopwatch.pause();
            }
            this.game.progress.showHint(hint);
            this.tutorialActive = true;
        }
    }

    /**
     * Keys 4, 7, 15 and 18 advance the tutorial. With the dialog finished they close it and move
     * tutorialStep on; otherwise they step the dialog.
     */
    public final void handleTutorialInput() {
        if (this.tutorialId != -1 && this.tutorialActive) {
            switch (((XMain) this.game).inputPressed) {
            case 4:
            case 7:
            case 15:
            case 18:
                if (this.finished) {
                    this.tutorialActive = false;
                    if (this.tutorialId == 0 || this.tutorialId == 1 || this.tutorialId == 2) {
                        this.game.scene.stopwatch.resume();
                    }
                    // Level hint 1 stops the scene's blinking once its step 2 closes.
                    if (this.tutorialId == 1 && this.tutorialStep == 2) {
                        this.game.scene.blinking = false;
                    }
                    // the level tutorials clear the pending flag of the step just read
                    this.game.scene.clearTutorialPending();
                    if (this.state == 14) {
                        // The shop label comes back once the dialog closes.
                        setText(this.labels[this.cursorIndex][0]);
                    }
                    if (this.tutorialId == 3 && this.tutorialStep == 5) {
                        this.game.progress.bonusHint = false;
                    }
                    this.tutorialStep++;
                    // The building walkthrough unlocks the cost row at step 3.
                    if (this.tutorialId == 3 && this.tutorialStep == 3) {
                        this.isLocked = false;
                        return;
                    }
                    break;
                }
                // On step 2 of hint 1, dialog choice 1 starts the scene blinking and choice 3
                // stops it.
                if (this.tutorialId == 1 && this.tutorialStep == 2 && this.choice == 1) {
                    this.game.scene.blinking = true;
                } else if (this.tutorialId == 1 && this.tutorialStep == 2 && this.choice == 3) {
                    this.game.scene.blinking = false;
                }
                stepDialog();
                break;
            default:
                break;
            }
        }
    }

    public final void drawTutorial(Graphics g) {
        if (this.tutorialId != -1 && this.tutorialActive) {
            drawTypewriter(g);
        }
    }

    /**
     * Opens the next walkthrough dialog when its screen is up. Steps 0 and 1 open on a won shop
     * visit (78, 124); steps 2 to 4 on the building screen (79, 80, and 81 once unlockPlaying);
     * step 5 in the shop once building 1 is owned (82).
     */
    private void updateTutorial() {
        if (!this.tutorialActive) {
            switch (this.tutorialStep) {
            case 0:
                if (this.state == 14 && this.isWon) {
                    this.showTutorial(78);
                }
                return;
            case 1:
                if (this.state == 14 && this.isWon) {
                    this.showTutorial(124);
                }
                return;
            case 2:
                if (this.state == 15) {
                    this.showTutorial(79);
                    this.isLocked = true;
                    this.isWon = false;
                }
                return;
            case 3:
                if (this.state == 15) {
                    this.showTutorial(80);
                    this.isWon = false;
                }
                return;
            case 4:
                if (this.state == 15) {
                    if (this.unlockPlaying) {
                        this.showTutorial(81);
                        this.isWon = false;
                    }
                }
                return;
            case 5:
                if (this.state == 14 && this.game.progress.owned[1]) {
                    this.showTutorial(82);
                }
                return;
            }
        }
    }

    /**
     * Rewraps each text of the building entry to the box width and joins its lines with '/'.
     */
    private void wrapBuiltText(int page) {
        StringBuffer buffer = new StringBuffer("");
        for (int i = 0; i < this.builtTexts[page].length; i++) {
            String[] linesBuffer = TextRenderer.wrap(this.builtTexts[page][i], 194 - this.button.marginLeft - this.button.marginRight, 2, true);
            for (int index = 0; index < linesBuffer.length; index++) {
                buffer = buffer.append(linesBuffer[index]).append("/");
            }
            this.builtTexts[page][i] = buffer.toString();
            buffer = buffer.delete(0, buffer.length());
        }
    }

    /**
     * Elapsed time as m:ss; 125000 ms gives "2:05".
     */
    public static void drawTimer(Graphics g, Stopwatch w, int right, int top,
            int anchor) {
        long elapsed = w.elapsed;

        String h = new StringBuffer().append("")
                .append(elapsed / 1000L / 60L).toString();
        String m = new StringBuffer().append("")
                .append(elapsed / 1000L % 60L).toString();

        if (elapsed / 1000L % 60L < 10L) {
            m = new StringBuffer().append("0").append(m).toString();
        }
        TextRenderer.drawString(g, h + ":" + m, right, top, anchor, 2);
    }


    private int panelWidth = 186;

    private void layoutPanels() {
        // The panel height follows the screen height minus 120, while its width stays at
        // panelWidth (186).
        this.panelHeight = XMain.getInstance().height - 120;
        if (this.aboutBox == null) {
            this.aboutBox = new Button(this.game.screenLayout.centerX - this.panelWidth / 2, this.game.screenLayout.centerY
                    - this.panelHeight / 2, this.panelWidth,
                    this.panelHeight, false);
            this.helpBox = new Button(this.game.screenLayout.centerX - this.panelWidth / 2, this.game.screenLayout.centerY
                    - this.panelHeight / 2, this.panelWidth,
                    this.panelHeight, false);
        }
        this.helpBox.setText(this.game.scrollText, 1, 2);
        this.aboutBox.setText(this.game.pageText, 1,
                2);

        openHelp();
    }

    /**
     * Rewinds both boxes and shows help lines from 0 to visibleLines.
     */
    public final void openHelp() {
        this.helpPage = 0;
        this.aboutBox.reset();
        this.helpBox.reset();
        this.helpBox.firstLine = 0;
        this.helpBox.lastLine = this.helpBox.firstLine
                + this.helpBox.visibleLines;
    }

    /**
     * Key 21 outside a challenge opens the pause overlay: input locks, the dialog is finished, the
     * five-row pause list is built and the music stops.
     */
    private void handlePauseKey() {
        switch (((XMain) this.game).inputPressed) {
        case 21:
            if (!this.challengeMode) {
                this.sparkleShowing = false;
                XMain.addDebugInfo("true:toPauseMenu()");
                this.game.inputLocked = true;
                finishDialog();
                if (this.challengeMode) {
                    createMenu(135, 100, 22, 1, 0, 1, 4);
                } else {
                    createMenu(135, 100, 22, 1, 0, 1, 5);
                }

                this.menu.addItem(this.pauseResumeLabel, true);
                this.menu.addItem(this.pauseOptionsLabel, true);
                this.menu.addItem(this.helpLabel, true);

                if (!this.challengeMode) {
                    this.menu.addItem(this.pauseMapLabel, true);
                }
                this.menu.addItem(this.pauseQuitLabel, true);

                this.game.stopMusic();
            }
            return;
        }
    }


    /**
     * Clears the loader, queues sets 0 and 4, and loads them.
     */
    public final void loadFont() {
        GameHost.loader.clear();
        GameHost.loader.queue(0);
        GameHost.loader.queue(4);
        GameHost.loader.loadQueued();
    }

    /**
     * Menu image bank: frame sets 1-3, 44-45, 55-67 and 69, plus the common sets.
     */
    private void loadImageBank() {
        loadFrameRange(1, 3);
        loadFrameRange(44, 45);
        loadFrameRange(55, 67);
        loadFrame(69);

        GameHost.loader.queueCommon();
        GameHost.loader.loadQueued();
    }

    public final void loadAllFrames() {
        loadFrame(45);
        loadFrameRange(64, 67);
        loadFrameRange(1, 3);

        loadFrame(49);
        loadFrameRange(50, 53);
        loadFrameRange(56, 63);

        loadFrame(69);
        loadFrameRange(71, 73);
        loadFrameRange(76, 86);

        loadFrameRange(98, 100);
        loadFrameRange(103, 105);

        GameHost.loader.queueCommon();
        GameHost.loader.loadQueued();
    }

    /**
     * Queues begin through end, both included.
     */
    private void loadFrameRange(int begin, int end) {
        for (int i = begin; i <= end; i++) {
            GameHost.loader.queue(i);
        }
    }

    private void loadFrame(int i) {
        for (int i1 = i; i1 <= i; i1++) {
            GameHost.loader.queue(i1);
        }
    }

    /**
     * Best time from record 5. A missing store or record leaves 0, and a record too short to read
     * rebuilds the store.
     */
    private long loadBestTime() {
        RecordStore rs = null;
        long time = 0L;
        try {
            rs = RecordStore.openRecordStore("fairies", false);

            byte[] data = rs.getRecord(5);

            DataInputStream ds = new DataInputStream(new ByteArrayInputStream(
                    data));
            try {
                time = ds.readLong();
            } catch (IOException e) {
                initRecordStore();
            }
        } catch (RecordStoreNotFoundException e) {
            XMain.addDebugInfo(e);
        } catch (RecordStoreException e) {
            XMain.addDebugInfo(e);
        } catch (Exception e) {
            initRecordStore();
            XMain.addDebugInfo("1EEEException!");
            XMain.addDebugInfo(e);
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
                XMain.addDebugInfo(e);
            }
        }

        return time;
    }

    private void onOptionSelected() {
        // item 0 toggles sound, any other item reloads the texts
        if (this.menu.selected == 0) {
            this.game.screenLayout.soundEnabled = !this.game.screenLayout.soundEnabled;
            this.menu.items[0] = GameHost.formatLines(this.menuLabelsAlt);

            // Sound on plays music 7 in the pause settings and sound 4 on the options page; sound
            // off stops the matching one.
            if (this.game.screenLayout.soundEnabled) {
                this.game.screenLayout.soundMuted = false;

                if (this.settingsOpen) {
                    ((XMain) this.game).setMusicOn(true);
                    this.game.startMusic(7);
                    return;
                } else {
                    this.game.playSound(4);
                    return;
                }
            } else {
                if (this.settingsOpen) {
                    this.game.stopMusic();
                    return;
                } else {
                    this.game.stopSound();
                    return;
                }
            }
        }

        // Language row on the options page: shows the loading screen, switches language, reloads
        // the texts, panels and menu, then restores the row labels and soft keys.
        if (!this.settingsOpen) {
            XMain.isLoading = true;
            XMain.repaintAll();

            GameHost.beginLoad();
            // The language item switches to the next language, whose host strings load before the
            // menu texts read them.
            TextMetrics.languageIndex = (TextMetrics.languageIndex + 1) % TextMetrics.languages.length;
            GameHost.loadTexts(TextMetrics.languageIndex);
            releaseTexts();

            loadMenuText();

            this.game.reloadStrings();

            GameHost.endLoad();

            layoutPanels();
            buildMenu();

            this.menu.items[0] = GameHost.formatLines(this.menuLabelsAlt);
            this.menu.items[1] = GameHost.getText(0);
            this.softkeyLabels[0] = GameHost.getText(3);
            this.softkeyLabels[1] = this.backText;

            XMain.isLoading = false;
        }
    }

    /**
     * Wraps to the text box width in font 2; before the box exists, a width of 186 is used.
     */
    public final String[] breakText(String str) {
        if (str == null) {
            XMain.addDebugInfo("breakString str=null");
            str = "null";
        }
        if (this.button == null) {
            return TextRenderer.wrap(str, 186, 2, true);
        }
        return TextRenderer.wrap(str, 194 - this.button.marginLeft - this.button.marginRight, 2, true);
    }

    /**
     * Wraps in font 0 to the given width.
     */
    public static String[] breakTextAt(int width, String str, int size) {
        if (str == null) {
            XMain.addDebugInfo("breakString str=null");
            str = "null";
        }

        return TextRenderer.wrap(str, width, 0, true);
    }

    /**
     * Wraps each string and flattens all the lines into one array.
     */
    private String[] breakLines(String[] str, boolean b) {
        Vector vector = new Vector();
        if (str == null) {
            XMain.addDebugInfo("breakString str[]=null");
        }
        for (int i = 0; i < str.length; i++) {
            String[] lines;
            if (this.button == null) {
                lines = TextRenderer.wrap(str[i], 186, 2, true);
            } else {
                lines = TextRenderer.wrap(str[i], 194 - this.button.marginLeft - this.button.marginRight, 2, true);
            }
            for (int j = 0; j < lines.length; j++) {
                vector.addElement(lines[j]);
            }
        }

        String[] array = new String[vector.size()];
        for (int i = 0; i < vector.size(); i++) {
            array[i] = (String) vector.elementAt(i);
        }

        return array;
    }

    /**
     * One page when the text wraps to three lines or fewer; otherwise two pages, the first three
     * lines and then the rest, each joined with spaces.
     */
    private static String[] splitTwoLines(String str, int size) {
        Vector vector = new Vector();
        String[] lines;
        if (str == null) {
            XMain.addDebugInfo("breakString str[]=null");
        }
        if ((lines = TextRenderer.wrap(str, 186, 2, true)).length > 3) {
            String line1 = "";
            for (int i = 0; i < 3; i++) {
                line1 += lines[i] + " ";
            }
            vector.addElement(line1);

            String line2 = "";
            for (int i = 3; i < lines.length; i++) {
                line2 += lines[i] + " ";
            }
            vector.addElement(line2);
        } else {
            vector.addElement(str);
        }

        String[] array = new String[vector.size()];
        for (int i = 0; i < vector.size(); i++) {
            array[i] = (String) vector.elementAt(i);
        }

        return array;
    }

    private Image[] images;
    private Object[][][] pageItems;
    public int[] anim;

    /**
     * Loads names, scores, fairyMaxMove, flags and best time in turn. Any exception stops the
     * remaining steps, leaving the untouched fields as they were.
     */
    private void loadGame() {
        try {
            XMain.addDebugInfo("x1");
            // Names and scores are read first; a failure inside loadNames or loadInts is caught
            // there and rebuilds the store.
            this.highScoreNames = loadNames(5);
            this.highScores = loadInts(2, 5);
            GameData data = this.game.progress;
            // Record 3 holds 53 ints in the order getCounters produces. Slot 0 is the 999 marker,
            // slots 1 to 9 are the nine scalars below, and the arrays fill the rest. Any change to
            // the field order or array lengths must match on both sides.
            int[] counter = loadInts(3, 53);
            // 999 in the first slot marks a saved counter block
            if (counter[0] == 999) {
                data.readPos = 1;
                data.chapter = counter[data.readPos++];
                data.power = counter[data.readPos++];
                data.step = counter[data.readPos++];
                data.score = counter[data.readPos++];
                data.power = counter[data.readPos++];
                data.moves = counter[data.readPos++];
                data.stage = counter[data.readPos++];
                data.page = counter[data.readPos++];
                data.challengeMoves = counter[data.readPos++];
                for (int i = 0; i < data.rewardCounts.length; i++) {
                    data.rewardCounts[i] = counter[data.readPos++];
                }
                for (int i = 0; i < data.bestScores.length; i++) {
                    data.bestScores[i] = counter[data.readPos++];
                }
                for (int i = 0; i < data.stars.length; i++) {
                    data.stars[i] = counter[data.readPos++];
                }
            }
            GameData flagData = this.game.progress;
            // 131 flags: slot 0 is the marker, then ten single flags (soundEnabled among them),
            // then the arrays in the order getFlags writes them.
            boolean[] flag = loadFlags(131);
            // a set first flag marks a saved flag block
            if (flag[0]) {
                flagData.flagIndex = 1;
                flagData.finished = flag[flagData.flagIndex++];
                flagData.firstUnlocked = flag[flagData.flagIndex++];
                flagData.itemABought = flag[flagData.flagIndex++];
                flagData.showHint = flag[flagData.flagIndex++];
                this.game.screenLayout.soundEnabled = flag[flagData.flagIndex++];
                flagData.itemBBought = flag[flagData.flagIndex++];
                flagData.tutorialMoveDone = flag[flagData.flagIndex++];
                flagData.tutorialMovePending = flag[flagData.flagIndex++];
                flagData.tutorialBlockPending = flag[flagData.flagIndex++];
                flagData.tutorialSkillPending = flag[flagData.flagIndex++];
                for (int i = 0; i < flagData.levelsDone.length; i++) {
                    flagData.levelsDone[i] = flag[flagData.flagIndex++];
                }
                for (int i = 0; i < flagData.chapterDone.length; i++) {
                    flagData.chapterDone[i] = flag[flagData.flagIndex++];
                }
                for (int i = 0; i < flagData.bossDefeated.length; i++) {
                    flagData.bossDefeated[i] = flag[flagData.flagIndex++];
                }
                for (int i = 0; i < flagData.secretFound.length; i++) {
                    flagData.secretFound[i] = flag[flagData.flagIndex++];
                }
                for (int i = 0; i < flagData.cheatUsed.length; i++) {
                    flagData.cheatUsed[i] = flag[flagData.flagIndex++];
                }
                for (int i = 0; i < flagData.bonusClaimed.length; i++) {
                    flagData.bonusClaimed[i] = flag[flagData.flagIndex++];
                }
                for (int i = 0; i < flagData.ratingPrompt.length; i++) {
                    flagData.ratingPrompt[i] = flag[flagData.flagIndex++];
                }
                for (int i = 0; i < flagData.unlockedCells.length; i++) {
                    flagData.unlockedCells[i] = flag[flagData.flagIndex++];
                }
                for (int i = 0; i < flagData.visited.length; i++) {
                    flagData.visited[i] = flag[flagData.flagIndex++];
                }
                for (int i = 0; i < flagData.hintShown.length; i++) {
                    flagData.hintShown[i] = flag[flagData.flagIndex++];
                }
            }
            // The best time is read last.
            this.game.bestTime = loadBestTime();
        } catch (Exception e) {
            XMain.addDebugInfo("loadGame:" + e);
        }
    }

    /**
     * Writes records in a fixed scheme: 1 names, 2 high scores, 3 fairyMaxMove, 4 flags, 5 best time.
     * Each part opens and closes the store on its own, so a failure in one part is logged and the
     * later parts still run.
     */
    public final void saveGame() {
        XMain.repaintAll();
        try {
            XMain.addDebugInfo("saveGame");
            String[] names = this.highScoreNames;
            RecordStore recordStore = null;
            try {
                // The store is opened here without creating it; if it is missing, the names part
                // is logged and skipped.
                recordStore = RecordStore.openRecordStore("fairies", false);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream outputStream = new DataOutputStream(baos);
                // Null names are written as "AAA".
                for (int i = 0; i < names.length; i++) {
                    if (names[i] == null) {
                        names[i] = "AAA";
                    }
                    outputStream.writeUTF(names[i]);
                }
                outputStream.flush();
                byte[] buffer = baos.toByteArray();
                recordStore.setRecord(1, buffer, 0, buffer.length);
                baos.reset();
                outputStream.close();
                baos.close();
            } catch (Exception ex) {
                XMain.addDebugInfo(ex);
            } finally {
                try {
                    if (recordStore != null) {
                        recordStore.closeRecordStore();
                    }
                } catch (Exception ex) {
                    XMain.addDebugInfo(ex);
                }
            }
            // Scores, counters and flags each open the store on their own.
            saveInts(this.highScores, 2);
            saveInts(this.game.progress.getCounters(), 3);
            saveFlags(this.game.progress.getFlags());
            long time = this.game.bestTime;
            RecordStore timeStore = null;
            try {
                timeStore = RecordStore.openRecordStore("fairies", false);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream outputStream = new DataOutputStream(baos);
                outputStream.writeLong(time);
                outputStream.flush();
                byte[] buffer = baos.toByteArray();
                timeStore.setRecord(5, buffer, 0, buffer.length);
                baos.reset();
                outputStream.close();
                baos.close();
            } catch (Exception ex) {
                XMain.addDebugInfo(ex);
            } finally {
                try {
                    if (timeStore != null) {
                        timeStore.closeRecordStore();
                    }
                } catch (Exception ex) {
                    XMain.addDebugInfo(ex);
                }
            }
            this.game.onSaved();
        } catch (Exception ex) {
            XMain.addDebugInfo("saveGame:" + ex);
        }
    }

    /**
     * Writes the flags as booleans to record 4, creating the store if it is missing.
     */
    private static void saveFlags(boolean[] flags) {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("fairies", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream outputStream = new DataOutputStream(baos);
            for (int i = 0; i < flags.length; i++) {
                outputStream.writeBoolean(flags[i]);
            }
            outputStream.flush();
            byte[] buffer = baos.toByteArray();
            recordStore.setRecord(4, buffer, 0, buffer.length);
            baos.reset();
            outputStream.close();
            baos.close();
        } catch (Exception ex) {
            XMain.addDebugInfo(ex);
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception ex) {
                XMain.addDebugInfo(ex);
            }
        }
    }

    /**
     * Writes the ints to record idx, one writeInt per value.
     */
    private static void saveInts(int[] values, int idx) {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("fairies", false);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream outputStream = new DataOutputStream(baos);
            for (int i = 0; i < values.length; i++) {
                outputStream.writeInt(values[i]);
            }
            outputStream.flush();
            byte[] buffer = baos.toByteArray();
            recordStore.setRecord(idx, buffer, 0, buffer.length);
            baos.reset();
            outputStream.close();
            baos.close();
        } catch (Exception ex) {
            XMain.addDebugInfo(ex);
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception ex) {
                XMain.addDebugInfo(ex);
            }
        }
    }

    /**
     * Reads n ints from record idx. A failure rebuilds the store through initRecordStore, which
     * also resets highScores and highScoreNames and saves; the array returned keeps the values
     * read before the failure.
     */
    private int[] loadInts(int idx, int n) {
        int[] values = new int[n];
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("fairies", false);
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(idx)));
            for (int i = 0; i < values.length; i++) {
                try {
                    values[i] = input.readInt();
                } catch (IOException e) {
                    throw e;
                }
            }
        } catch (RecordStoreNotFoundException e) {
            initRecordStore();
            XMain.addDebugInfo(e);
        } catch (RecordStoreException e) {
            initRecordStore();
            XMain.addDebugInfo(e);
        } catch (Exception e) {
            initRecordStore();
            XMain.addDebugInfo("1EEEException!");
            XMain.addDebugInfo(e);
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception ex) {
                XMain.addDebugInfo(ex);
            }
        }
        return values;
    }

    /**
     * Reads 131 flags from record 4, with the same failure handling as loadInts.
     */
    private boolean[] loadFlags(int n) {
        boolean[] flags = new boolean[131];
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("fairies", false);
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(4)));
            for (int i = 0; i < flags.length; i++) {
                try {
                    flags[i] = input.readBoolean();
                } catch (IOException e) {
                    throw e;
                }
            }
        } catch (RecordStoreNotFoundException e) {
            initRecordStore();
            XMain.addDebugInfo(e);
        } catch (RecordStoreException e) {
            initRecordStore();
            XMain.addDebugInfo(e);
        } catch (Exception e) {
            initRecordStore();
            XMain.addDebugInfo("1EEEException!");
            XMain.addDebugInfo(e);
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception ex) {
                XMain.addDebugInfo(ex);
            }
        }
        return flags;
    }

    /**
     * Reads five names from record 1. Unread entries stay null, and drawHighScores later shows
     * them as "AAA".
     */
    private String[] loadNames(int n) {
        String[] sn = new String[5];
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("fairies", false);
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
            for (int i = 0; i < sn.length; i++) {
                try {
                    sn[i] = input.readUTF();
                } catch (IOException e) {
                    XMain.addDebugInfo("1IOException!");
                    throw e;
                }
            }
        } catch (RecordStoreNotFoundException e) {
            initRecordStore();
            XMain.addDebugInfo("1RecordStoreNotFoundException!");
            XMain.addDebugInfo(e);
        } catch (RecordStoreException e) {
            initRecordStore();
            XMain.addDebugInfo("1RecordStoreException!");
            XMain.addDebugInfo(e);
        } catch (Exception e) {
            initRecordStore();
            XMain.addDebugInfo("1EEEException!");
            XMain.addDebugInfo(e);
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception e) {
                XMain.addDebugInfo("1Exception!");
                XMain.addDebugInfo(e);
            }
        }
        return sn;
    }

    /**
     * Rebuilds the store with five records holding zero scores, "AAA" names, fresh counters and
     * flags from progress.refresh, and the current time as the best time; saveGame then writes
     * them again.
     */
    private void initRecordStore() {
        XMain.addDebugInfo("GameMenu.initRMS");
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("fairies", true);
            // a new store has no records yet: records 1 to 5 are created, so every setRecord finds its record
            while (recordStore.getNumRecords() < 5) {
                recordStore.addRecord(null, 0, 0);
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream outputStream = new DataOutputStream(baos);
            this.highScores = null;
            this.highScores = new int[5];
            for (int i = 0; i < this.highScores.length; i++) {
                this.highScores[i] = 0;
                outputStream.writeInt(this.highScores[i]);
            }
            byte[] buffer = baos.toByteArray();
            recordStore.setRecord(2, buffer, 0, buffer.length);
            baos.reset();
            for (int i2 = 0; i2 < this.highScoreNames.length; i2++) {
                this.highScoreNames[i2] = "AAA";
                outputStream.writeUTF(this.highScoreNames[i2]);
            }
            byte[] buffer2 = baos.toByteArray();
            recordStore.setRecord(1, buffer2, 0, buffer2.length);
            baos.reset();
            this.game.progress.refresh();
            for (int i3 = 0; i3 < this.game.progress.getCounters().length; i3++) {
                outputStream.writeInt(this.game.progress.getCounters()[i3]);
            }
            byte[] buffer3 = baos.toByteArray();
            recordStore.setRecord(3, buffer3, 0, buffer3.length);
            baos.reset();
            this.game.progress.refresh();
            boolean[] flags = this.game.progress.getFlags();
            for (int i4 = 0; i4 < flags.length; i4++) {
                outputStream.writeBoolean(flags[i4]);
            }
            byte[] buffer4 = baos.toByteArray();
            recordStore.setRecord(4, buffer4, 0, buffer4.length);
            baos.reset();
            this.game.bestTime = this.game.currentTime;
            outputStream.writeLong(this.game.bestTime);
            byte[] buffer5 = baos.toByteArray();
            recordStore.setRecord(5, buffer5, 0, buffer5.length);
            outputStream.close();
            baos.close();
        } catch (Exception e) {
            XMain.addDebugInfo("initRMS:" + e);
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception ex) {
                XMain.addDebugInfo("finally initRMS:" + ex);
            }
        }
        this.saveGame();
    }

    /**
     * Follows the link through the platform and ends the game; a null url does nothing.
     */
    private void openLink(String url) {
        if (url != null) {
            Platform.release();
            try {
                XMain.midlet.platformRequest(url);
            } catch (Exception ignored) {
            }

            this.game.destroy();
        }
    }

    /**
     * Title image for the current language, named by its language suffix.
     */
    private void loadTitleImage() {
        this.gameTitleImage = TextRenderer.loadImage("/title__" + TextMetrics.languages[TextMetrics.languageIndex]);
    }

    /**
     * Uses the same suffix scheme as the quitLabel image and stores the result in XMain for shared
     * use.
     */
    /** The language choice (state 28) lists one image row per language, over the bottom panel. */
    private void loadLanguageChoice() {
        createMenu(game.screenLayout.centerY - 22, 100, 22, 1, 0, 1, TextMetrics.languages.length);
        frames = new Image[TextMetrics.languages.length];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = TextRenderer.loadImage("/lang__" + TextMetrics.languages[i] + ".png");
            menu.addItem(TextMetrics.languages[i], true);
        }
        bottomPanel = TextRenderer.loadImage("/panel.png");
    }

    /**
     * Loading image for the current language, stored in XMain.imgLoading.
     */
    private void loadLoadingImage() {
        XMain.imgLoading = TextRenderer.loadImage("/loading__" + TextMetrics.languages[TextMetrics.languageIndex]);
    }

    // ---- members that the pieces call but none declared ----

    /** Building requirements per shop slot: [slot][0] is the slot's header pair, [slot][1..] = {item, need} (table 3). */
    private int[][][] buildingRequirements;

    /** Set by Board when the tutorial shop opens (item 3): the number of slide widgets still running, and the flag. */
    public int timeoutTicks;
    public boolean timedOut;
    /** Board's ending trigger: when set on an idle map tick, the true ending (Board stage 350) starts. */
    public boolean endingPending;
    /** LevelScene's grow animation (drawAnimFrame) reports its end through these while unlockPlaying is set. */
    public boolean animFinished;
    public boolean animRunning;
    public int animTimer;
    /** LevelScene's challenge run result: a new high score (name entry follows) or a table shown unsaved. */
    public boolean newHighScore;
    public boolean scoreSaved;
    /** Texts LevelScene draws; no loader in the screen reads them yet. */
    public String[] rewardMessage = {"", ""};
    public String clearText;
    public String timeUpText;
    public String outOfMovesText;
    public String comboLabel;
    public String bonusLabel;
    public String cancelLabel;
    /** Level constants LevelScene reads (power costs of the special and the bomb, combo threshold, shot speed in px/s). */
    public int specialCost;
    public int bombCost;
    public int comboThreshold;
    public int shotSpeed;

    /**
     * Enters screen state s. The splash timer restarts and the soft-key gate is cleared, so the new
     * state waits for its own input (states 2 and 16 both count elapsedTime from zero).
     */
    public final void setScreenState(int s) {
        // the building screen is set up before it can be painted
        if (s == 15) {
            enterBuilding();
        }
        state = s;
        elapsedTime = 0;
        blocked = false;
        confirmPressed = false;
        // The main menu and the options page share the menu list; each builds its own rows.
        if (s == 5) {
            buildMainMenu();
        } else if (s == 8) {
            buildMenu();
        } else if (s == 21 || s == 22) {
            buildPlayMenu(s);
        } else if (s == 10) {
            // the level intro opens on the level, not on its leave question
            leaveQuestion = false;
        } else if (s == 11) {
            // the avatar sets off to the next level node as the map after a level opens
            refreshResultScreen();
        } else if (s == 13) {
            // The level is done: the next level of the location becomes current and the
            // progress rules run; 13's update then saves the records.
            checkLastStep();
            game.progress.update();
            game.actionPending = true;
        }
        // The menu pages take keys only once their corner buttons have slid in.
        if (s == 5 || s == 6 || s == 7 || s == 8 || s == 18 || s == 21 || s == 22 || s == 99) {
            setButtons(false, true, true, okKeyLabel, backText);
        }
        // The challenge menu builds its two rows; the round screen slides its keys in as well.
        if (s == 99) {
            buildChallengeMenu();
        } else if (s == 101) {
            setButtons(false, true, true, okKeyLabel, backText);
        } else if (s == 102) {
            // A new name starts empty, at its first letter, on 'A'.
            nameChars = new int[4];
            letterIndex = 0;
            currentChar = 65;
        }
    }

    /**
     * The shop (14) as the map opens it: the slots of the owned and buyable buildings, the cursor
     * on the first of them, no refusal message held.
     */
    private void enterShop() {
        refreshShop();
        enabledSlotIndex = 0;
        cursorIndex = enabledSlots[0];
        statusShown = false;
    }

    /**
     * The building screen (15) of the building under the shop cursor: its requirement rows from
     * table 3, the inventory cursor on the first slot, no item flying and no finish animation.
     */
    private void enterBuilding() {
        buildCostTable();
        hoverIndex = 0;
        inventoryScroll = 0;
        animation = null;
        unlockPlaying = false;
        unlockFrame = 0;
        inSubmenu = false;
        isClosing = false;
        builtTextPage = 0;
    }

    /**
     * The extra-link page of the main menu acts on its soft keys: the confirm command follows the
     * link when there is one, the cancel command closes the page.
     */
    private void handleCommand(int command) {
        // Confirm follows the link if there is one; any other command closes the page.
        if (command == game.confirmCommand) {
            if (game.hasLink) {
                openLink(game.linkTarget);
            }
        } else {
            confirmed = false;
            canceled = false;
        }
    }

    /** Shows a finished loading step at once. */
    private void refresh() {
        XMain.repaintAll();
    }

    /**
     * Runs on every key event of the result screens: in state 11 the avatar starts walking to the
     * next level node unless it already arrived; leaving for 13 resets the walk for the next map.
     */
    private void refreshResultScreen() {
        if (state == 11) {
            if (!markerArrived) {
                markerMoving = true;
            }
        } else {
            markerMoving = false;
            markerArrived = false;
            markerOffset = 0;
        }
    }

    /** Drops every text block (dialogs 0-129 and menu texts 130-216) before a language reload. */
    private void releaseTexts() {
        for (int i = 0; i <= 216; i++) {
            GameHost.resources.releaseText(i);
        }
    }

    /** Table 3 as building requirements: row s holds pairs (header, then {item, need} per requirement). */
    private static int[][][] toRequirements(short[][] table) {
        // Pairs per row: {h0, h1, a, 2, b, 3} becomes {{h0, h1}, {a, 2}, {b, 3}}; an odd last
        // value is dropped.
        int[][][] result = new int[table.length][][];
        for (int s = 0; s < table.length; s++) {
            result[s] = new int[table[s].length / 2][2];
            for (int r = 0; r < result[s].length; r++) {
                result[s][r][0] = table[s][r * 2];
                result[s][r][1] = table[s][r * 2 + 1];
            }
        }
        return result;
    }

    /** Number of soft-key slide widgets still moving. */
    public final int countMovers() {
        // Null slots count as stopped.
        int n = 0;
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i] != null && !buttons[i].isDone()) {
                n++;
            }
        }
        return n;
    }

    /** LevelScene's fail dialog (scene 41): a short remark is typed in the dialog box. */
    public final void showResult() {
        // a dialog like the story events (its id gives the typewriter its speaker and pose);
        // scene 41 closes it with commitPurchase
        game.progress.startDialog(RESULT_DIALOG);
    }

    /** The dialog of LevelScene's fail dialog (scene 41). */
    private static final int RESULT_DIALOG = 44;

    /**
     * After the story events 42/43 the bought item is in place: the level goes back to play
     * (scene 0) and its stopwatch runs again.
     */
    public final void finishPurchase() {
        game.scene.changeScene(0);
        game.scene.stopwatch.resume();
    }

    /**
     * Whether LevelScene checks the level end after the out-of-moves check. Clearing the board
     * with the last move counts as a win, so the end is checked last: its scene change is the
     * one that stays.
     */
    public final boolean deferLevelEnd() {
        return true;
    }

    /** Name of reward item i under its icon (LevelScene scene 36). */
    public final void drawItemName(Graphics graphics, int i, int x, int y) {
        // Item name in font 2, centered 20 px under the icon.
        TextRenderer.drawString(graphics, itemNames[i], x - TextMetrics.stringWidth(2, itemNames[i]) / 2, y + 20, 20, 2);
    }

    /** The "continue" arrow of LevelScene's reward box. */
    public final void drawRewardInfo(Graphics graphics) {
        drawContinueArrow(graphics);
    }
}
