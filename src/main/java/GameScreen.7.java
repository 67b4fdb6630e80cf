import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameScreen {

    private GameHost game;
    public int posX;
    public int posY;
    public int state;
    private int counter;
    public String backLabel;
    private String title;
    private String subtitle;
    private String hintText;
    private String caption;

    private int cursorIndex;

    private String[][] labels;

    private String[] helpLines;
    private String[] tipLines;
    private boolean autoPlay = false;
    private String[] itemNames;
    private Image[] frames;
    public ItemList menu;
    public String[][] tableRows;
    String statusText;
    short[][] tileMap;
    public int optionIndex;
    public int optionCount;
    public int optionOffset;
    private int pageIndex = 0;
    private boolean paused = false;
    private boolean animating;
    private String[] soundLabels;

    private int currentPage = 0;
    private int listTop = 84;
    private int listOffset = 0;
    private String[] pageLines;
    private String[] rowLabels;
    private int marginTop = 40;
    private int marginBottom = 20;
    private int scrollSpeed = 2;
    private String[] buttonLabels2;
    private int selection;
    private boolean confirmOpen = false;
    private boolean finished;
    public int choice;
    private int anchorX;
    private int anchorY;
    public Button button;
    private String[] menuLabelsAlt;
    private String[] armorNames;
    private String emblemText;
    private int savedSound;
    private int savedMusic;

    public boolean confirmMode = false;
    public boolean helpRequested = false;
    public boolean demoMode = false;
    public boolean exitMode = false;

    boolean isAutoPlay = true;
    public int[] dropCounts;
    private String scoreTitle;
    private String[] highScoreNames = { "AAA", "AAA", "AAA", "AAA", "AAA" };

    int[] highScores = { 0, 0, 0, 0, 0 };

    int levelValue = 0;

    public int hintId;
    public boolean hintShowing;
    private boolean isLocked;
    public int gameSpeed;
    public boolean isWon;
    private String[][] levelInfo;

    private Button confirmDialog = null;
    private Button cancelDialog = null;
    String coinLabel;

    boolean isClosing2 = false;

    /**
     * Resumes whatever was playing when saveAudio ran: a saved sound wins over saved music, and
     * with neither saved a menu track plays only on the listed host states and menu selections.
     * Nothing is restored while sound is off, or when the host is in state 3 and this screen is in
     * state 11 or 13.
     */
    private void restoreAudio() {
        if (this.game.game.soundOn && (((XMain) this.game).state != 3 || this.state != 11)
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
            if (((XMain) this.game).state == 1 && this.game.session.mode == 0
                    || ((XMain) this.game).state == 2 && this.game.mainMenu.selection == 2
                    || ((XMain) this.game).state == 2 && this.game.mainMenu.selection == 0) {
                this.game.playSound(getMenuTrack());
            }
        }
    }

    /**
     * Snapshot of the host's current sound and music ids, read back by restoreAudio; -1 in either
     * field means that channel is skipped there.
     */
    public final void saveAudio() {
        this.savedSound = this.game.currentSound;
        this.savedMusic = this.game.currentMusic;
    }

    /**
     * Only one overlay is drawn per frame, checked in order: confirmMode, gameOver2, exitMode,
     * demoMode, helpRequested, then the default menu. The earlier flag wins when several are set.
     */
    public final void paintScreen(Graphics g) {
        if (this.confirmMode == true) {
            this.game.drawBackground(g);
            drawCenteredText(g, this.emblemText, this.game.game.centerY - TextMetrics.fontHeight(0) / 2);
            drawRightText(g, this.coinLabel);
            return;
        } else {
            drawBorderFrame(g);
            if (this.gameOver2 == true) {
                drawBorderFrame(g);
                drawHighScores(g, this.menuLabelsAlt);
                drawButtonsIfIdle(g, true, true, this.backLabel, this.hintText);
                return;
            } else if (this.exitMode == true) {
                drawBorderFrame(g);
                drawHighScores(g, this.armorNames);
                drawButtonsIfIdle(g, true, true, this.backLabel, this.hintText);
                return;
            } else if (this.demoMode == true) {
                drawHeader(g);
                drawSelector(g);
                drawScrollArrows(g, 0);
                drawCosts(g);
                drawButtonsIfIdle(g, true, true, GameHost.getText(3), this.hintText);
                return;
            } else if (this.helpRequested == true) {
                drawStatusText(g);
                drawButtonsIfIdle(g, false, true, "", this.hintText);
                return;
            }

            drawCenteredText(g, this.emblemText, 30);
            drawHeader(g);
            drawSelector(g);
            drawScrollArrows(g, 0);
            drawCosts(g);
            drawButtonsIfIdle(g, true, true, this.backLabel, this.hintText);
            return;
        }
    }

    boolean gameOver = false;
    public boolean gameOver2 = false;

    private void initRound() {
        // Runs only on the first call: the flag is cleared here, so later rounds reuse the same
        // dropCounts order.
        if (this.isAutoPlay) {// build the level order once, shuffling each group separately
            this.isAutoPlay = false;
            this.game.stage.groupSize = 20;
            // Sized by countLevels, while the loop below walks every level and keeps only
            // available ones, so countLevels is expected to equal the number of available levels.
            this.dropCounts = new int[this.game.stage.countLevels()];

            int[] randomSequence = new int[this.game.stage.countLevels()];
            int count = 0;
            for (int i = 0; i < this.game.stage.levels.length; i++) {
                if (this.game.stage.isLevelAvailable(i)) {
                    randomSequence[count++] = i;
                }
            }
            // The first 20 and next 20 levels are shuffled only within their own group, and the
            // remainder forms a third group. For example, with 50 available levels, slots 0-19,
            // 20-39 and 40-49 are each shuffled separately, so difficulty bands keep their order.
            // Fewer than 40 levels makes level3 negative and the array allocation throws.
            int level1 = 20;
            int level2 = 20;
            int level3 = randomSequence.length - level1 - level2;

            int[] rand1 = new int[level1];
            int[] rand2 = new int[level2];
            int[] rand3 = new int[level3];

            for (int i = 0; i < level1; i++) {
                rand1[i] = randomSequence[i];
            }
            int[] shuffled1 = this.game.game.shuffle(rand1);

            for (int i = level1; i < level1 + level2; i++) {
                rand2[i - level1] = randomSequence[i];
            }
            int[] shuffled2 = this.game.game.shuffle(rand2);

            for (int i = level1 + level2; i < randomSequence.length; i++) {
                rand3[i - level1 - level2] = randomSequence[i];
            }
            int[] shuffled3 = this.game.game.shuffle(rand3);

            for (int i = 0; i < level1; i++) {
                this.dropCounts[i] = shuffled1[i];
            }
            for (int i = level1; i < level1 + level2; i++) {
                this.dropCounts[i] = shuffled2[i - level1];
            }
            for (int i = level1 + level2; i < this.dropCounts.length; i++) {
                this.dropCounts[i] = shuffled3[i - level1 - level2];
            }
        }

        // The cost is charged before the level is set up, using the current selection and page.
        this.game.session
                .applyLevelCost(this.getCurrentIndex(), this.pageIndex);
        int count = 0;
        for (int i = 0; i < this.game.stage.availableBackgrounds.length; i++) {
            if (this.game.stage.availableBackgrounds[i]) {
                count++;
            }
        }
        // Collects the indices of available backgrounds so one can be picked at random. If none
        // are available, the array is empty and the random pick below has nothing to index.
        int[] shuffled = new int[count];
        int index = 0;
        for (int i = 0; i < this.game.stage.availableBackgrounds.length; i++) {
            if (this.game.stage.availableBackgrounds[i]) {
                shuffled[index] = i;
                index++;
            }
        }

        this.game.stage.step = 0;
        // levelValue is 1-based, so level 1 maps to dropCounts[0].
        int n = this.dropCounts[this.levelValue - 1];
        this.setPhase(n);
        this.game.session.setLevel(n);
        // randomInt(0, length) is used as an index, so its upper bound is taken as exclusive.
        this.game.session.setBackground(shuffled[this.game.game.randomInt(0,
                shuffled.length)]);
        this.gameOver = true;
        this.isClosing2 = false;
        ((XMain) this.game).setState(1);
        this.game.playSound(5);
    }

    private int leftLabelOffset = -19;

    private int minScrollY = -19;

    private Image titleImage;
    private Image titleImage2;

    private void drawTitleLine(Graphics g) {
        TextRenderer.drawString(g, this.scoreTitle, this.game.game.centerX
                - TextMetrics.stringWidth(0, this.scoreTitle) / 2, 20, 20, 0);

        for (int i = 0; i < this.highScoreNames.length; i++) {
            // Blank or missing names fall back to "AAA" and are written back into the table, so
            // the fallback persists.
            if (this.highScoreNames[i] == null
                    || this.highScoreNames[i].equals("")
                    || this.highScoreNames[i].equals(" ")
                    || this.highScoreNames[i].equals("  ")
                    || this.highScoreNames[i].equals("  ")) {
                this.highScoreNames[i] = "AAA";
            }
            TextRenderer.drawString(g, this.highScoreNames[i] + " ", this.game.game.centerX
                    - this.lineSpacing, this.game.game.screenHeight / 2
                    - this.headerHeight / 2 + i * this.rowHeight, 0, 2);
            TextRenderer
                    .drawString(g, "       :", this.game.game.centerX - this.lineSpacing,
                            this.game.game.screenHeight / 2 - this.headerHeight / 2 + i
                                    * this.rowHeight, 0, 2);
            // The score is drawn 85 px right of the name column and 13 px lower than the name row.
            TextRenderer.drawString(g,
                    new StringBuffer()
                            .append(new StringBuffer().append(this.highScores[i])
                                    .append("").toString()).toString(), this.game.game.centerX
                            - this.lineSpacing + 85, this.game.game.screenHeight / 2
                            - this.headerHeight / 2 + i * this.rowHeight + 13,
                    40, 2);
        }
    }

    private int rowHeight;

    private int headerHeight;
    private int lineSpacing = 38;

    /**
     * Returns the tutorial hint due now: 0-2 for the three step hints in mode 2, phase 0, and 3
     * for the bonus hint in mode 3. It returns -1 once the round has started (gameOver set) or
     * when no hint applies. It also resets gameSpeed, which counts tutorial progress, to 0.
     */
    public final int getPendingOption() {
        if (!this.gameOver) {
            this.gameSpeed = 0;
            if (this.game.stage.mode == 2) {
                if (this.game.stage.phase == 0 && this.game.stage.step == 0
                        && this.game.stage.firstHint) {
                    return 0;
                }
                if (this.game.stage.phase == 0 && this.game.stage.step == 1
                        && this.game.stage.secondHint) {
                    return 1;
                }
                if (this.game.stage.phase == 0 && this.game.stage.step == 2
                        && this.game.stage.thirdHint) {
                    return 2;
                }
            } else if (this.game.stage.mode == 3 && this.game.stage.bonusHint) {
                return 3;
            }
        }

        return -1;
    }

    public final void sendCommand(int hint) {
        if (this.hintId != -1) {
            if (this.hintId == 0 || this.hintId == 1 || this.hintId == 2) {
                // Hints 0-2 pause the session timer. handleHintInput resumes it when the hint is
                // dismissed.
                this.game.session.timer.pause();
            }
            this.game.stage.showHint(hint);
            this.hintShowing = true;
        }
    }

    /**
     * The key codes listed dismiss or advance the hint. Once the hint text is finished, dismissal
     * applies the step-specific side effects and then increments gameSpeed. Before that, a press
     * advances the hint, and on hint 1 step 2 the current choice sets hintEnabled.
     */
    public final void handleHintInput() {
        if (this.hintId != -1 && this.hintShowing) {
            switch (((XMain) this.game).inputPressed) {
            case 4:
            case 7:
            case 15:
            case 18:
                if (this.finished) {
                    this.hintShowing = false;
                    if (this.hintId == 0 || this.hintId == 1 || this.hintId == 2) {
                        this.game.session.resume();
                    }
                    if (this.hintId == 1 && this.gameSpeed == 2) {
                        this.game.session.hintEnabled = false;
                    }
                    if (this.hintId == 2 && this.gameSpeed == 1) {
                        finishTutorialStep();
                    }
                    if (this.state == 14) {
                        selectLabel(this.labels[this.cursorIndex][0]);
                    }
                    if (this.hintId == 3 && this.gameSpeed == 5) {
                        this.game.stage.bonusHint = false;
                    }
                    this.gameSpeed++;
                    // This check reads gameSpeed after the increment, so it fires when step 2
                    // completes on hint 3. It unlocks input and returns early.
                    if (this.hintId == 3 && this.gameSpeed == 3) {
                        this.isLocked = false;
                        return;
                    }
                    break;
                }
                if (this.hintId == 1 && this.gameSpeed == 2 && this.choice == 1) {
                    this.game.session.hintEnabled = true;
                } else if (this.hintId == 1 && this.gameSpeed == 2 && this.choice == 3) {
                    this.game.session.hintEnabled = false;
                }
                advanceHint();
                break;
            default:
                break;
            }
        }
    }

    public final void paintHint(Graphics g) {
        if (this.hintId != -1 && this.hintShowing) {
            drawHint(g);
        }
    }

    /**
     * Each tutorial step, indexed by gameSpeed, fires its hint only once the screen reaches the
     * matching state. Nothing fires while a hint is already on screen.
     */
    private void checkTutorialStep() {
        if (!this.hintShowing) {
            switch (this.gameSpeed) {
            case 0:
                if (this.state == 14 && this.isWon) {
                    this.sendCommand(78);
                }
                return;
            case 1:
                if (this.state == 14 && this.isWon) {
                    this.sendCommand(124);
                }
                return;
            case 2:
                if (this.state == 15) {
                    this.sendCommand(79);
                    this.isLocked = true;
                    this.isWon = false;
                }
                return;
            case 3:
                if (this.state == 15) {
                    this.sendCommand(80);
                    this.isWon = false;
                }
                return;
            case 4:
                if (this.state == 15) {
                    if (this.animating) {
                        this.sendCommand(81);
                        this.isWon = false;
                    }
                }
                return;
            case 5:
                if (this.state == 14 && this.game.stage.flags[1]) {
                    this.sendCommand(82);
                }
                return;
            }
        }
    }

    private void wrapPageLines(int page) {
        StringBuffer buffer = new StringBuffer("");
        for (int i = 0; i < this.levelInfo[page].length; i++) {
            // The wrap width is the 194 px panel minus the button margins. Wrapped lines are
            // joined with "/" as a line separator and stored back in place of the original entry.
            String[] linesBuffer = TextRenderer.wrap(this.levelInfo[page][i], 194 - this.button.marginLeft - this.button.marginRight, 2, true);
            for (int index = 0; index < linesBuffer.length; index++) {
                buffer = buffer.append(linesBuffer[index]).append("/");
            }
            this.levelInfo[page][i] = buffer.toString();
            // The buffer is cleared so each entry holds only its own lines.
            buffer = buffer.delete(0, buffer.length());
        }
    }

    /**
     * Formats the elapsed milliseconds as minutes:seconds with the seconds padded to two digits.
     * For example, 125000 ms gives "2:05". Minutes are not capped at 59.
     */
    public static void drawElapsed(Graphics g, Stopwatch w, int right, int top,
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

    private int panelHeight = 100;

    private int panelBottom = 186;

    private void layoutPanels() {
        // The panel height follows the screen height minus 120, while its width stays at
        // panelBottom (186).
        this.panelHeight = ((XMain) XMain.getInstance()).height - 120;
        // Both dialogs are created only once. Later calls just refresh their text and reset
        // scrolling.
        if (this.confirmDialog == null) {
            this.confirmDialog = new Button(this.game.game.centerX - this.panelBottom / 2, this.game.game.centerY
                    - this.panelHeight / 2, this.panelBottom,
                    this.panelHeight, false);
            this.cancelDialog = new Button(this.game.game.centerX - this.panelBottom / 2, this.game.game.centerY
                    - this.panelHeight / 2, this.panelBottom,
                    this.panelHeight, false);
        }
        this.cancelDialog.setText(this.game.texts.scrollText, 1, 2);
        this.confirmDialog.setText(this.game.texts.pageText, 1,
                2);

        resetScroll();
    }

    /**
     * Requires layoutPanels to have run first; otherwise the dialogs are null.
     */
    public final void resetScroll() {
        this.currentPage = 0;
        this.confirmDialog.reset();
        this.cancelDialog.reset();
        this.cancelDialog.firstLine = 0;
        this.cancelDialog.lastLine = this.cancelDialog.firstLine
                + this.cancelDialog.visibleLines;
    }

    private void handlePauseKey() {
        switch (((XMain) this.game).inputPressed) {
        case 21:
            if (!this.gameOver) {
                this.confirmOpen = false;
                XMain.addDebugInfo("true:toPauseMenu()");
                this.game.paused = true;
                finishDialog();
                // gameOver was already checked false above, so the pause menu is built with 5
                // items, including the health entry.
                if (this.gameOver) {
                    setMenuItem(135, 100, 22, 1, 0, 1, 4);
                } else {
                    setMenuItem(135, 100, 22, 1, 0, 1, 5);
                }

                this.menu.addItem(this.coinLabel, true);
                this.menu.addItem(this.backKey, true);
                this.menu.addItem(this.goldLabel, true);

                if (!this.gameOver) {
                    this.menu.addItem(this.healthLabel, true);
                }
                this.menu.addItem(this.staminaLabel, true);

                this.game.stopMusic();
            }
            return;
        }
    }

    String backKey;
    String goldLabel;
    String healthLabel;
    String staminaLabel;

    public final void loadFont() {
        GameHost.loader.clear();
        GameHost.loader.queue(0);
        GameHost.loader.queue(4);
        GameHost.loader.loadQueued();
    }

    private void loadImageBank() {
        queueRange(1, 3);
        queueRange(44, 45);
        queueRange(55, 67);
        queueSingle(69);

        GameHost.loader.queueCommon();
        GameHost.loader.loadQueued();
    }

    public final void loadAllFrames() {
        queueSingle(45);
        queueRange(64, 67);
        queueRange(1, 3);

        queueSingle(49);
        queueRange(50, 53);
        queueRange(56, 63);

        queueSingle(69);
        queueRange(71, 73);
        queueRange(76, 86);

        queueRange(98, 100);
        queueRange(103, 105);

        GameHost.loader.queueCommon();
        GameHost.loader.loadQueued();
    }

    /**
     * Both bounds are inclusive: queueRange(1, 3) queues 1, 2 and 3.
     */
    private void queueRange(int begin, int end) {
        for (int i = begin; i <= end; i++) {
            GameHost.loader.queue(i);
        }
    }

    private void queueSingle(int i) {
        for (int i1 = i; i1 <= i; i1++) {
            GameHost.loader.queue(i1);
        }
    }

    /**
     * Reads a long from record 5 of the "fairies" store and returns 0 if anything fails. A missing
     * store is only logged, while a record too short to hold a long, or any other unexpected
     * error, re-initialises the store. The store is always closed.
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

    /**
     * Item 0 toggles sound: in demo mode it drives music, otherwise sound effects. Any other item
     * reloads all texts and rebuilds the panels and menu, then puts the sound and text labels back
     * into the rebuilt menu.
     */
    private void onOptionSelected() {
        // item 0 toggles sound, any other item reloads the texts
        if (this.menu.selectedIndex == 0) {
            this.game.game.soundOn = !this.game.game.soundOn;
            this.menu.items[0] = GameHost.formatLines(this.soundLabels);

            if (this.game.game.soundOn) {
                this.game.game.soundMuted = false;

                if (this.demoMode) {
                    ((XMain) this.game).setMusicOn(true);
                    this.game.startMusic(7);
                    return;
                } else {
                    this.game.playSound(4);
                    return;
                }
            } else {
                if (this.demoMode) {
                    this.game.stopMusic();
                    return;
                } else {
                    this.game.stopSound();
                    return;
                }
            }
        }

        if (!this.demoMode) {
            // The loading flag and repaint show a loading screen while the texts are swapped out.
            XMain.isLoading = true;
            XMain.repaintAll();

            GameHost.beginLoad();
            releaseTexts();

            loadTexts();

            this.game.reloadStrings();

            GameHost.endLoad();

            layoutPanels();
            rebuildMenu();

            this.menu.items[0] = GameHost.formatLines(this.soundLabels);
            this.menu.items[1] = GameHost.getText(0);
            this.buttonLabels2[0] = GameHost.getText(3);
            this.buttonLabels2[1] = this.hintText;

            XMain.isLoading = false;
        }
    }

    /**
     * A null string is logged and wrapped as the text "null" so callers always get lines. The
     * width is 186 px without a button, or 194 px minus the button margins.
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
     * The size argument is not used; the text wraps at the given width with style 0.
     */
    public static String[] breakTextAt(int width, String str, int size) {
        if (str == null) {
            XMain.addDebugInfo("breakString str=null");
            str = "null";
        }

        return TextRenderer.wrap(str, width, 0, true);
    }

    /**
     * Flattens every wrapped line of every string into one array. A null array is logged, and the
     * loop then throws on str.length.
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
     * Text that wraps to more than three lines is regrouped into two strings: the first three
     * lines joined, then the rest. Shorter text is returned unchanged as a single entry.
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
}
