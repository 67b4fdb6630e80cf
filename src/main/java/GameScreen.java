import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameScreen {
    private GameHost game; //主对象
    public int menuIndex2;
    public int posY;
    public int state;
    private int elapsedTime;
    private Image titleImage;
    private Image cursorImage;
    private Image titleImage2;
    private Image arrowImage;
    public String backKey;
    private String backLabel;
    private String hintText;
    private String actionLabel;
    public String[] infoLines;
    private String label;
    private boolean canConfirm;
    private boolean confirmDialog2;
    private boolean isBlocked;
    private String[] helpLines;
    private String[] descriptions;
    private boolean hasMessage;
    private boolean isReady;
    private boolean autoPlay = false;
    public boolean hasItem;
    private String[] itemNames;
    private boolean canContinue;
    private String startKey;
    private String exitLabel;
    private Image[] frames;
    private int arrowOffset = 25;
    //行为列表
    public ItemList menu;
    public String[][] dialogText;
    String quesString;
    String answerString;
    String[] choiceLines;
    short[][] tileData;
    public int animFrame;
    public int frameCount;
    private int[] cachedIndices;
    private boolean blinking = false;
    private int offsetX;
    private int offsetY;
    private int mode;
    private boolean firstFrame = true;
    private boolean dragging = false;
    private boolean confirmed = false;
    private boolean canceled = false;
    private boolean isDoneAnimating = false;
    private boolean holdingKey;
    private int affordable;
    private int animTick;
    private boolean animating;
    private int[] buttonX;
    private int hoveredSlot;
    private int[] buttonY;
    private Gate animation; //动画
    private String goldLabel;
    private int menuPage = 0;
    private String heading2;
    private String[] buttons2;
    private int bodyOffsetY = 40;
    private int lineHeight = 20;
    public boolean blocked;
    public boolean confirmPressed;
    public boolean isShopVisible;
    public boolean downPressed;
    private int minScrollY = -19;
    private String[] buttonLabels2;
    private int pageCount;
    private boolean confirmOpen = false;
    private int blinkTimer;
    private int blinkState;
    public Button button;
    public int[][][] dialogLayouts;
    private int currentChar = (int) 'A';
    private int[] codeDigits = new int[4];
    private int digitIndex = 0;
    boolean canEnterName = true;
    boolean isAutoPlay = true;
    private boolean introShown = false;
    boolean hasSaveGame = true;
    private String[] highScoreNames = {"AAA", "AAA", "AAA", "AAA", "AAA"};
    int[] highScores = {0, 0, 0, 0, 0};
    int currentScore = 0;
     //本次游戏总分
    boolean gameOver = false;
    public int cooldown;
    public boolean animationPaused;
    private Button confirmDialog = null;
    String extraLabel;
    String itemLabel;
    private int attempts = 0;
    boolean isClosing2 = false;

    /**
     * Runs one frame of the screen's state machine; nothing happens while the game is paused, and
     * each case either moves to another state or refreshes its own input.
     */
    public final void update() {
        if (!game.isPaused) {
            switch (state) {
                case 1:
                    setPosition(22, 0);
                    // Counts frames in state 1 while not blocked and moves to state 2 once the
                    // count exceeds resource value 3 for this screen.
                    if (!isBlocked && ++attempts > GameHost.resources.getValue(3, this)) {
                        setState2(2);
                        return;
                    }
                    break;
                case 2:
                    if (!isBlocked) {
                        // Adds the host's frame interval each frame; once the total reaches 2000
                        // the screen moves on, so the wait depends on the interval values and not
                        // on the frame count.
                        elapsedTime = (int) (elapsedTime + ((XMain) game).interval);
                        if (elapsedTime >= 2000) {
                            setState2(16);
                            return;
                        }
                    }
                    break;
                case 4:
                    if (!isBlocked && confirmPressed) {
                        // In time-limited play a spent timer (zero or less) leads to state 24;
                        // otherwise the countdown is armed with the time left before entering
                        // state 23.
                        if (GameHost.timeLimited) {
                            if (game.timeLeft <= 0L) {
                                setState2(24);
                                return;
                            }
                            setState2(23);
                            game.countdown.setDuration(game.timeLeft);
                            // start the countdown
                            CountdownTimer timer = game.countdown;
                            // remaining is reset to the full duration and lastTick is set to the
                            // start time, so the first tick measures from this moment and not from
                            // an earlier run.
                            timer.startTime = System.currentTimeMillis();
                            timer.running = true;
                            timer.remaining = timer.duration;
                            timer.started = true;
                            timer.lastTick = timer.startTime;
                            return;
                        }
                        setState2(5);
                        return;
                    }
                    break;
                case 5:
                    // The condition holds only when confirmPressed is true.
                    if ((confirmPressed || blocked) && confirmPressed) {
                        canContinue = false;
                        confirmOpen = false;
                        // These are separate ifs, not else-ifs: if one label equals several keys,
                        // the last matching check sets the final state.
                        if (menu.labels[menu.getSelected()].equals(startKey)) {
                            if (game.player.finished) {
                                setState2(22);
                            } else {
                                setState2(21);
                            }
                        }
                        if (menu.labels[menu.getSelected()].equals(exitLabel)) {
                            setState2(99);
                        }
                        if (menu.labels[menu.getSelected()].equals(extraLabel)) {
                            setState2(8);
                        }
                        if (menu.labels[menu.getSelected()].equals(itemLabel)) {
                            setState2(6);
                        }
                        if (menu.labels[menu.getSelected()].equals(goldLabel)) {
                            setState2(7);
                        }
                        if (menu.labels[menu.getSelected()].equals(heading2)) {
                            canConfirm = true;
                            setState2(18);
                            // menuPage is reset after setState2, so the new page starts at zero
                            // whatever setState2 did to it.
                            menuPage = 0;
                        }
                    }
                    // Menu states poll the buttons only while down is pressed or the shop is
                    // showing; otherwise they fall out of the switch.
                    if (!downPressed && !isShopVisible) {
                        break;
                    }
                    updateButtons();
                    return;
                case 6:
                    if ((confirmPressed || blocked) && confirmPressed) {
                        setState2(5);
                    }
                    if (!downPressed && !isShopVisible) {
                        break;
                    }
                    updateButtons();
                    return;
                case 7:
                    if ((confirmPressed || blocked) && confirmPressed) {
                        setState2(5);
                    }
                    if (downPressed || isShopVisible) {
                        updateButtons();
                    }
                    // The confirm dialog is updated every frame in state 7, pressed or not, so it
                    // must already exist when this state is entered.
                    confirmDialog.update();
                    return;
                case 8:
                    if ((confirmPressed || blocked) && confirmPressed) {
                        setState2(5);
                    }
                    if (!downPressed && !isShopVisible) {
                        break;
                    }
                    updateButtons();
                    return;
                case 9:
                    if (game.player.chapter == 0) {
                        setState2(10);
                        return;
                    }
                    break;
                case 10:
                    if (!downPressed && !isShopVisible) {
                        break;
                    }
                    updateButtons();
                    return;
                case 11:
                    if (game.player.chapter == 0) {
                        setState2(13);
                        return;
                    }
                    break;
                case 12:
                    setState2(11);
                    return;
                case 13:
                    if (game.actionPending) {
                        // The pending action is handled once: records are saved and the flag is
                        // cleared so the next frame skips it.
                        game.updateLoading();
                        saveRecords();
                        game.actionPending = false;
                        return;
                    }
                    break;
                case 14:
                case 114:
                    updateTutorial();
                    return;
                case 15:
                    updateTutorial();
                    if (!animationPaused && animation != null) {
                        animation.step();
                        if (animation.isDone()) {
                            // move the amount from the remaining costs to the paid ones
                            game.player.costs[hoveredSlot] -= affordable;
                            game.player.paid[hoveredSlot] += affordable;
                            // Once every cost is met the finish animation restarts from tick 0,
                            // and music is switched on first if sound is enabled.
                            if (allCostsMet()) {
                                animating = true;
                                animTick = 0;
                                if (game.canvas.soundEnabled) {
                                    if (!XMain.getMusicOn()) {
                                        ((XMain) game).setMusicOn(true);
                                    }
                                    game.playMusic(1);
                                }
                            }
                            // Dropping the animation makes the transfer run only once per
                            // animation.
                            animation = null;
                        }
                    }
                    break;
                case 16:
                    if (!isBlocked) {
                        // A press during the 2000 wait skips ahead to state 4; otherwise the timer
                        // runs out into setSide(6).
                        if (confirmPressed) {
                            setState2(4);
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
                        setState2(5);
                    }
                    if (!downPressed && !isShopVisible) {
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
                        // With canContinue set, the main menu returns with its cursor and scroll
                        // back at the top; otherwise the round is loaded through state 888.
                        if (canContinue) {
                            setState2(5);
                            menu.cursor = 0;
                            menu.offset = 0;
                        } else {
                            setState2(888);
                        }
                    }
                    if (!downPressed && !isShopVisible) {
                        break;
                    }
                    updateButtons();
                    return;
                case 22:
                    if ((confirmPressed || blocked) && confirmPressed) {
                        if (canContinue) {
                            setState2(5);
                        } else {
                            // A finished player first advances to the next round, then the round
                            // is loaded through state 888.
                            game.player.nextRound();
                            setState2(888);
                        }
                    }
                    if (!downPressed && !isShopVisible) {
                        break;
                    }
                    updateButtons();
                    return;
                case 25:
                    {
                        int index = getCurrentIndex();
                        if (game.player.getStage() == 0) {
                            // The cached index table is created lazily, sized from config[0][0];
                            // the player's slot must lie below that size.
                            if (cachedIndices == null) {
                                cachedIndices = new int[game.player.config[0][0]];
                            }
                            loadAnimFrames(cachedIndices[game.player.slot]);
                            game.scene.select(cachedIndices[game.player.slot]);
                        } else {
                            loadAnimFrames(index);
                            game.scene.select(index);
                        }
                        ((XMain) game).setState(1);
                        cooldown = getSelectedOption();
                        // State -1 matches no case, so update does nothing until something sets a
                        // new state after the screen change.
                        state = -1;
                        game.changeScreen(getFrameType());
                        refresh();
                        return;
                    }
                case 26:
                    initRound();
                    refresh();
                    return;
                case 88:
                    {
                        game.updateLoading();
                        // Full first-time load: every updateLoading call advances the loading
                        // display, so the number of calls sets how far the progress moves.
                        createMenu(game.canvas.width - arrowOffset, 100, 22, 1, 0, 1, 8);
                        buttonX = new int[2];
                        buttonY = new int[2];
                        offsetX = 0;
                        offsetY = 0;
                        gameOver = false;
                        isClosing2 = false;
                        loadLoadingImage();
                        titleImage = TextRenderer.loadImage("/enorbus.png");
                        loadTitleImage();
                        arrowImage = TextRenderer.loadImage("/splash.png");
                        cursorImage = TextRenderer.loadImage("/logo001.png");
                        button = new Button(game.canvas.centerX - 97, game.canvas.height - 64 - 3, 194, 40, false);
                        initLabels();
                        game.updateLoading();
                        loadMenuText();
                        layoutPanels();
                        game.updateLoading();
                        loadExtras();
                        game.updateLoading();
                        loadFrameRange(1, 3);
                        // commit finishes the resource requests queued before it; the table and
                        // frame loads that follow come after it.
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
                        // Without a save but with more than one record the flow goes to state 28;
                        // otherwise to state 3.
                        if (!game.hasSave && SaveData.recordCount > 1) {
                            setState2(28);
                        } else {
                            setState2(3);
                        }
                        refresh();
                        return;
                    }
                case 89:
                    {
                        // Reload path: resources are cleared and the player re-initialised before
                        // the tables are read again.
                        game.clearResources();
                        game.updateLoading();
                        loadMenuText();
                        game.updateLoading();
                        layoutPanels();
                        game.updateLoading();
                        game.player.init();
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
                        game.changeScreen(4);
                        // state is set directly and then through setState2, so the field is 5 even
                        // before setState2 runs.
                        state = 5;
                        setState2(5);
                        // Restores the pending input mode after the reload: select modes replay
                        // the selection; drag modes clear a stored confirm or cancel, and start
                        // dragging only when neither was pending.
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
                                    dragging = true;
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
                        // Exit choice: continue returns to the menu; with a save game the house
                        // resources are loaded through state 8888 in closing mode; otherwise name
                        // entry opens in state 100.
                        if ((confirmPressed || blocked) && confirmPressed) {
                            if (canContinue) {
                                setState2(5);
                            } else if (hasSaveGame) {
                                hasMessage = true;
                                isClosing2 = true;
                                setState2(8888);
                                isAutoPlay = true;
                            } else {
                                isReady = true;
                                canEnterName = true;
                                setState2(100);
                            }
                        }
                        if (downPressed || isShopVisible) {
                            updateButtons();
                        }
                        return;
                    }
                case 100:
                    {
                        if ((confirmPressed || blocked) && confirmPressed) {
                            if (canEnterName) {
                                setState2(99);
                            } else {
                                setState2(5);
                            }
                        }
                        if (downPressed || isShopVisible) {
                            updateButtons();
                        }
                        return;
                    }
                case 101:
                    {
                        if ((confirmPressed || blocked) && confirmPressed) {
                            setState2(5);
                        }
                        if (downPressed || isShopVisible) {
                            updateButtons();
                        }
                        return;
                    }
                case 102:
                    {
                        if (game.actionPending) {
                            game.updateLoading();
                            // Stores the current letter, then resets the next one to 'A' (65).
                            codeDigits[digitIndex++] = currentChar;
                            currentChar = 65;
                            if (digitIndex > 0) {
                                // Empty slots become spaces (32) so the name always has printable
                                // characters.
                                for (int i = 0; i < codeDigits.length; i++) {
                                    if (codeDigits[i] == 0) {
                                        codeDigits[i] = 32;
                                    }
                                }
                                canEnterName = false;
                                // the new score replaces the lowest entry, then the table is reordered
                                if (highScores[4] < currentScore) {
                                    highScores[4] = currentScore;
                                    highScoreNames[4] = new StringBuffer().append("").append((char) codeDigits[0]).append((char) codeDigits[1])
                                            .append((char) codeDigits[2]).toString();
                                }
                                // Reorders the table and swaps names together with scores, so each
                                // name stays paired with its score.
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
                                // Records are saved after the table changes, then the table is
                                // shown in state 100.
                                saveRecords();
                                setState2(100);
                                return;
                            }
                            break;
                        }
                        if (downPressed || isShopVisible) {
                            updateButtons();
                        }
                        return;
                    }
                case 888:
                    {
                        game.updateLoading();
                        // Records are saved before the round load only when confirmDialog2 is set.
                        if (confirmDialog2) {
                            saveRecords();
                        }
                        game.updateLoading();
                        dialogText = new String[130][];
                        dialogLayouts = new int[130][][];
                        // All 130 texts are queued first and read only after commit, so getLines
                        // sees the committed data.
                        for (int i = 0; i < 130; i++) {
                            GameHost.resources.loadText(i);
                        }
                        GameHost.resources.commit();
                        for (int i = 0; i < 130; i++) {
                            String[] texts = GameHost.resources.getLines(i);
                            // Wrapped pieces are joined three to a line; for example 7 pieces give
                            // lines of 3, 3 and 1 pieces.
                            int groupSize = 3;
                            Vector lines = new Vector();
                            if (texts == null) {
                                XMain.addDebugInfo("breakString str[]=null");
                            }
                            // wrap each text and join its pieces in groups, each group keeping the 4-char prefix
                            for (int t = 0; t < texts.length; t++) {
                                String[] pieces;
                                if (button == null) {
                                    // The wrap width matches the 194-wide button minus its
                                    // padding; without a button 186 is used.
                                    pieces = TextRenderer.splitText(texts[t], 186, 2, true);
                                } else {
                                    pieces = TextRenderer.splitText(texts[t], 194 - button.paddingLeft - button.paddingRight, 2, true);
                                }
                                int count = 0;
                                String line = "";
                                // The first 4 characters of each text's first piece are a prefix:
                                // they are cut from that piece and put at the front of every
                                // joined line, so that piece must hold at least 4 characters.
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
                                // A last group with fewer than three pieces is still emitted.
                                if (count != 0) {
                                    lines.addElement(new StringBuffer().append(prefix).append(line).toString());
                                }
                            }
                            String[] result = new String[lines.size()];
                            for (int k = 0; k < lines.size(); k++) {
                                result[k] = (String) lines.elementAt(k);
                            }
                            // Layouts and converted text are stored per index, so both arrays stay
                            // the same length as the 130 text slots.
                            dialogLayouts[i] = game.canvas.layoutText(result);
                            dialogText[i] = TextTools.convert(result);
                        }
                        game.updateLoading();
                        loadAllFrames();
                        game.updateLoading();
                        gameOver = false;
                        isClosing2 = false;
                        ((XMain) game).setState(2);
                        // The HUD is set to page 0 and made visible and active before it is reset
                        // and shown.
                        game.hud.setPage(0);
                        game.hud.visible = true;
                        game.hud.active = true;
                        game.hud.reset();
                        game.hud.show();
                        game.updateLoading();
                        refresh();
                        return;
                    }
                case 999:
                    return;
                case 8888:
                    {
                        XMain.addDebugInfo("loadResHouse");
                        // Frames shared by every house view are loaded first; the rest depends on
                        // closing mode or on the chapter.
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
                        // In closing mode frame sets are added for each unlocked flag checked here
                        // (1, 6, 4 and 5) instead of by chapter.
                        if (isClosing2) {
                            loadFrame(41);
                            loadFrameRange(17, 19);
                            if (game.player.unlocked[1]) {
                                loadFrameRange(32, 33);
                                loadFrameRange(20, 22);
                            }
                            if (game.player.unlocked[6]) {
                                loadFrame(39);
                                loadFrameRange(14, 16);
                            }
                            if (game.player.unlocked[4]) {
                                loadFrameRange(34, 35);
                                loadFrameRange(5, 7);
                            }
                            if (game.player.unlocked[5]) {
                                loadFrame(38);
                                loadFrameRange(11, 13);
                            }
                            // Unused resources are released before commit, so only the frames
                            // requested above stay loaded.
                            GameHost.resources.releaseUnused();
                            GameHost.resources.commit();
                        } else {
                            // Each chapter loads its own frames; chapter 5 at stage 3 uses the
                            // same set as chapters 2 and 7, and unlisted chapters (3 among them)
                            // use the full 76-86 range.
                            switch (game.player.chapter) {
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
                                    if (game.player.getStage() == 3) {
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
                        // Closing mode goes on to state 101 with blinking on and the intro flag
                        // cleared; otherwise to state 9.
                        if (isClosing2) {
                            blinking = true;
                            setState2(101);
                            introShown = false;
                        } else {
                            setState2(9);
                        }
                        XMain.addDebugInfo("unloadImgLoading");
                        refresh();
                        return;
                    }
                case 88888:
                    loadImageBank();
                    setState2(5);
                    refresh();
                    return;
                case 888888:
                    {
                        // Loads only the frames the tutorial uses, then enters tutorial state 14.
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
                        setState2(14);
                        refresh();
                        return;
                    }
                case 8888888:
                    loadAllFrames();
                    refresh();
                    return;
                default:
                    break;
            }
        }
    }
}
