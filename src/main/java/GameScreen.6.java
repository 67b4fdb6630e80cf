import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
{
    private GameHost game;
    public int menuIndex2;
    public int posY;
    public int state;
    private int elapsedTime;
    private Image titleImage;
    private Image cursorImage;
    private Image arrowImage;
    public String saveName;
    private String hintText;
    public String hint;
    private String detailText;
    public String buttonLabel;
    private String actionLabel;
    private String caption2;
    private String[] choiceTexts;
    private String label;
    private String[] textLines;
    private String[] extraLines;
    private int savedScore;
    public int animOffset;
    private String[] helpLines;
    private Image[] frames;
    public ItemList menu;
    String loadingText;
    String bodyKey;
    String errorText;
    String caption;
    String cancelKey;
    short[][] tileData;
    public int cols;
    public int animFrame;
    public int depth;
    private int mode;
    private boolean dragging = false;
    private boolean confirmed = false;
    private boolean closeRequested = false;
    private boolean exitRequested = false;
    private int bestScore;
    private int pageStart = 0;
    private int hintIndex = 0;
    private int listLimit = 84;
    private boolean isPurchased = false;
    private String[] buttons2;
    private String[] creditsLines;
    private String emptyText;
    private int bodyOffsetY = 40;
    public boolean blocked;
    public boolean confirmPressed;
    public boolean isShopVisible;
    public boolean downPressed;
    private int[][] buttonBounds;
    private ButtonWidget[] buttons;
    private int leftLabelOffset = -19;
    private int minScrollY = -19;
    private int cursorStep = 2;
    private boolean[] enabledFlags;
    private String[] buttonLabels2;
    private int[][] priceTable;
    private int pageCount;
    private int currentPage;
    private boolean confirmOpen = false;
    private String messageText;
    private String[] achievementNames;
    private String rankText;
    private String cityName;
    private boolean finished;
    private boolean isRetrying;
    public int frameDelay;
    public int curState;
    private int blinkTimer;
    private int blinkState;
    public Button button;
    public int[][][] animationFrames;
    private int animX;
    private int animY;
    private int cursorBlink = 0;
    private int[] currentStyle;
    public boolean confirmMode = false;
    public boolean helpRequested = false;
    public boolean demoMode = false;
    public boolean exitMode = false;
    public boolean gameOver2 = false;
    private String[] backLabel;
    private int labelDx;
    private int labelDy;
    public boolean animating2;
    private Button cancelDialog = null;

    private void drawFooter(Graphics graphics) {
        // State 28 draws a highlight bar under the footer row before the arrow is drawn.
        if (state == 28) {
            graphics.setColor(464431);
            graphics.fillRect(0, getScrollY() - 6, ((XMain) XMain.getInstance()).width, TextMetrics.getFontHeight(0));
        }
        // isPurchased selects the alternate arrow frame for a single draw, then it is cleared.
        if (isPurchased) {
            setPosition(5, 1);
            isPurchased = false;
        } else {
            setPosition(5, 0);
        }
        // The arrow sits 6 px left of the selected label, which is centered on the screen.
        GameHost.sprites.draw(graphics, 3, this, game.animationFrame(3, this), game.screen.centerX - TextMetrics.stringWidth(1, menu.labels[menu.getSelectedIndex()]) / 2 - 6, getScrollY());
    }

    private void drawRows(Graphics graphics) {
        for (int i = 0; i < creditsLines.length; i++) {
            if (game.session.unlocked[i]) {
                // Rows are 20 px apart. Locked entries show emptyText in place of their name, so
                // the layout stays the same.
                TextRenderer.drawString(graphics, creditsLines[i], game.screen.centerX - TextMetrics.stringWidth(2, creditsLines[i]) / 2, game.screen.centerY - TextMetrics.getFontHeight(2) + i * 20 - 23, 20, 2);
            } else {
                TextRenderer.drawString(graphics, emptyText, game.screen.centerX - TextMetrics.stringWidth(2, emptyText) / 2, game.screen.centerY - TextMetrics.getFontHeight(2) + i * 20 - 23, 20, 2);
            }
        }

    }

    private void drawFrame(Graphics graphics) {
        game.screen.fillPanel(graphics, 3801165, game.screen.centerX - 100, game.screen.centerY - 69 + bodyOffsetY, 200, 138);
        setPosition(3, 3);
        GameHost.sprites.draw(graphics, 3, this, 0, game.screen.centerX, game.screen.centerY + bodyOffsetY);
    }

    public final void setBlockedMode(int value) {
        // Values 1, 2 and 3 block input. confirmPressed is always the opposite of blocked after
        // this call.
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
    public final void setButtons(boolean isShop, boolean showLeft, boolean showRight, String leftText, String rightText) {
        this.isShopVisible = isShop;
        downPressed = !isShop;
        if (enabledFlags != null) {
            enabledFlags = null;
            buttonLabels2 = null;
        }
        enabledFlags = new boolean[2];
        buttonLabels2 = new String[2];
        enabledFlags[0] = showLeft;
        enabledFlags[1] = showRight;
        buttonLabels2[0] = leftText;
        buttonLabels2[1] = rightText;
        // The off-screen points lie 65 px beyond each side edge. Both buttons sit on the bottom
        // edge of the screen.
        int[][] offscreen = {{-65, game.screen.height}, {65 + game.screen.width, game.screen.height}};
        int[][] onscreen = {{0, game.screen.height}, {game.screen.width, game.screen.height}};
        buttonBounds = new int[2][3];
        buttons = new ButtonWidget[2];
        // Both labels are raised one font height above the bottom edge of their button.
        leftLabelOffset = -TextMetrics.getFontHeight(2);
        minScrollY = -TextMetrics.getFontHeight(2);
        for (int i = 0; i < 2; i++) {
            // When showing, the buttons start off screen and slide to the corners. When hiding,
            // they do the reverse. The bounds hold the start point until updateButtons runs.
            if (isShopVisible) {
                buttonBounds[i][0] = onscreen[i][0];
                buttonBounds[i][1] = onscreen[i][1];
                // The third bounds entry is a done flag: 1 once that button's slide has finished.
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

    public final void updateButtons() {
        for (int i = 0; i < 2; i++) {
            buttons[i].update();
            // The stored position follows the widget every frame, so drawing uses where the button
            // is during the slide.
            buttonBounds[i][0] = buttons[i].getX();
            buttonBounds[i][1] = buttons[i].getY();
            if (buttons[i].isFinished()) {
                buttonBounds[i][2] = 1;
                continue;
            }
            buttonBounds[i][2] = 0;
        }

    }

    public final boolean allButtonsReady() {
        for (int i = 0; i < 2; i++) {
            // Callers waiting on the slide must call updateButtons each frame, or the flags never
            // turn to 1.
            if (buttonBounds[i][2] == 0) {
                return false;
            }
        }

        return true;
    }

    public final void drawButtons(Graphics graphics) {
        if (!game.session.isActive()) {
            if (enabledFlags[0]) {
                setPosition(2, 0);
                GameHost.sprites.draw(graphics, 3, this, 0, buttonBounds[0][0], buttonBounds[0][1]);
                // The left label starts cursorStep px inside the left anchor, and the right label
                // ends cursorStep px inside the right one.
                drawCenteredTextAt(graphics, buttonLabels2[0], buttonBounds[0][0] + TextMetrics.stringWidth(2, buttonLabels2[0]) / 2 + cursorStep,
                    buttonBounds[0][1] + leftLabelOffset);
            }
            if (enabledFlags[1]) {
                setPosition(2, 1);
                GameHost.sprites.draw(graphics, 3, this, 0, buttonBounds[1][0], buttonBounds[1][1]);
                drawCenteredTextAt(graphics, buttonLabels2[1], buttonBounds[1][0] - (TextMetrics.stringWidth(2, buttonLabels2[1]) / 2 + cursorStep),
                    buttonBounds[1][1] + minScrollY);
            }
        }

    }

    public final void drawButtonsIfIdle(Graphics graphics, boolean showLeft, boolean showRight, String leftText, String rightText) {
        // Drawn when no session is running, or while paused over a running one.
        if (!game.session.isActive() || game.paused) {
            drawButtonPair(graphics, showLeft, showRight, leftText, rightText);
        }

    }

    public final void drawInGameButtons(Graphics graphics) {
        // During play, only the right button with the hint text is shown, and only in host states
        // 1 and 2.
        if (game.session.isActive() && !game.paused && (((XMain) game).state == 2 || ((XMain) game).state == 1)) {
            drawButtonPair(graphics, false, true, "", hint);
        }

    }

    private void drawButtonPair(Graphics graphics, boolean showLeft, boolean showRight, String leftText, String rightText) {
        if (showLeft) {
            setPosition(2, 0);
            GameHost.sprites.draw(graphics, 3, this, 0, buttonBounds[0][0], buttonBounds[0][1]);
            drawCenteredTextAt(graphics, leftText, buttonBounds[0][0] + TextMetrics.stringWidth(2, leftText) / 2 + cursorStep,
                buttonBounds[0][1] + leftLabelOffset);
        }
        if (showRight) {
            setPosition(2, 1);
            GameHost.sprites.draw(graphics, 3, this, 0, buttonBounds[1][0], buttonBounds[1][1]);
            // The right label's y uses the screen height rather than the button's y, so it does
            // not follow the button's vertical slide.
            drawCenteredTextAt(graphics, rightText, buttonBounds[1][0] - (TextMetrics.stringWidth(2, rightText) / 2 + cursorStep),
                game.screen.height - TextMetrics.getFontHeight(2));
        }

    }

    public final void hideButtons() {
        clearOrientation();
        blocked = false;
        confirmPressed = false;
    }

    private void clearOrientation() {
        isShopVisible = false;
        downPressed = false;
    }

    private boolean checkButtonsReady() {
        if (allButtonsReady()) {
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
        if (priceTable != null) {
            priceTable = null;
        }
        priceTable = new int[5][3];
        for (int i = 0; i < 5; i++) {
            // Sparkles start 10 px apart, trailing behind startX: for startX 100 they sit at 100,
            // 90, 80, 70 and 60, so only the leading one begins inside the visible range.
            priceTable[i][0] = startX - i * 10;
            priceTable[i][1] = y;
            if (i == 0) {
                priceTable[i][2] = 1;
            } else {
                priceTable[i][2] = 0;
            }
        }
        // pageCount and currentPage hold the sparkle's left and right x limits here, not page
        // numbers.
        pageCount = startX;
        currentPage = endX;
        confirmOpen = true;
    }

    public final void stopSparkle() {
        confirmOpen = false;
    }

    public final void updateSparkles(Graphics graphics) {
        if (confirmOpen) {
            GameScreen mover = this;
            for (int i = 0; i < 5; i++) {
                int[] sparkle = mover.priceTable[i];
                // Advance each sparkle by 100 px per second scaled to the frame interval: with an
                // interval of 50 ms, 1000/50 = 20 frames per second, so 100/20 = 5 px per frame.
                // Integer division means an interval above 1000 gives a zero divisor and throws.
                sparkle[0] += (long) 100 / ((long) 1000 / (long) ((XMain) mover.game).interval);
            }

            GameScreen clipper = this;
            for (int i = 0; i < 5; i++) {
                // A sparkle is visible only while its x lies within [startX, endX] inclusive.
                // Trailing ones become visible as they cross startX and vanish past endX.
                if (clipper.priceTable[i][0] >= clipper.pageCount && clipper.priceTable[i][0] <= clipper.currentPage) {
                    clipper.priceTable[i][2] = 1;
                } else {
                    clipper.priceTable[i][2] = 0;
                }
            }

            // Keep running while any sparkle is still visible.
            GameScreen scanner = this;
            boolean anyVisible = false;
            for (int i = 0; i < 5; i++) {
                if (scanner.priceTable[i][2] == 1) {
                    anyVisible = true;
                    break;
                }
            }

            // The effect stops by itself once every sparkle has left the range, so stopSparkle is
            // needed only to cut it short.
            confirmOpen = anyVisible;
            for (int i = 0; i < 5; i++) {
                if (priceTable[i][2] == 1) {
                    setPosition(6, i);
                    GameHost.sprites.draw(graphics, 3, this, game.animationFrame(3, this), priceTable[i][0], priceTable[i][1]);
                }
            }

        }
    }

    public final void drawFrameAt(Graphics graphics, int frame, int x, int y) {
        setPosition(6, frame);
        GameHost.sprites.draw(graphics, 3, this, game.animationFrame(3, this), x, y);
    }

    public final void drawTile(Graphics graphics, int tile, int x, int y, boolean selected) {
        setPosition(7, tile);
        GameHost.sprites.draw(graphics, 3, this, 0, x, y);
        if (selected) {
            setPosition(8, 0);
            GameHost.sprites.draw(graphics, 3, this, 0, x, y);
        }
    }

    public final void drawBox(Graphics graphics, int x, int y, boolean highlighted) {
        game.screen.resetClip(graphics);
        if (highlighted) {
            game.screen.fillPanel(graphics, 8585407, x, y, 24, 24);
            return;
        }
        game.screen.fillPanel(graphics, 7237230, x, y, 24, 24);
    }

    public final void drawCounter(Graphics graphics, int x, int y, int count) {
        // Converts the count to its decimal text.
        String text = (new StringBuffer()).append("").append(count).toString();
        setPosition(8, 1);
        GameHost.sprites.draw(graphics, 3, this, 0, x - 2, y);
        TextRenderer.drawString(graphics, text, x + 12, y + 4, 20, 3);
    }

    public final void dispatchChoice() {
        // Index 3 and anything above 10 trigger nothing. Indices 6 to 9 reuse events 121 and 122
        // in pairs.
        switch (game.session.currentIndex) {
            case 0:
                game.session.trigger(32);
                return;
            case 1:
                game.session.trigger(54);
                return;
            case 2:
                game.session.trigger(13);
                return;
            case 4:
                game.session.trigger(68);
                return;
            case 5:
                game.session.trigger(107);
                return;
            case 6:
                game.session.trigger(42);
                return;
            case 7:
                game.session.trigger(121);
                return;
            case 8:
                game.session.trigger(122);
                return;
            case 9:
                game.session.trigger(121);
                return;
            case 10:
                game.session.trigger(122);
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
        if (achievementNames != null) {
            target.achievementNames = null;
        }
        target.achievementNames = strings;
        GameScreen wrapper = target;
        StringBuffer buffer = new StringBuffer("");
        for (int i = 0; i < wrapper.achievementNames.length; i++) {
            String string = wrapper.achievementNames[i];
            // The wrap width is the 194 px box width minus the button's margins, so button must be
            // set before setPages is called or this throws.
            int maxWidth = 194 - wrapper.button.marginLeft - wrapper.button.marginRight;
            int font_Size = 2;
            String text = string;
            String[] lines = TextRenderer.wrap(text, maxWidth, font_Size, true);
            for (int k = 0; k < lines.length; k++) {
                // Every wrapped line, including the last, gets a trailing '/', so a page of two
                // lines "ab" and "cd" is stored as "ab/cd/".
                buffer = buffer.append(lines[k]).append("/");
            }
            // The array passed in is modified in place, because achievementNames holds the same
            // reference as the caller's array.
            wrapper.achievementNames[i] = buffer.toString();
            buffer = buffer.delete(0, buffer.length());
        }
        finished = false;
        frameDelay = 0;
        // curState is the page count and frameDelay the current page index. An empty array leaves
        // curState 0, and loadPage then throws on index 0.
        curState = achievementStrings.length;
        loadPage();
    }

    private void loadPage() {
        blinkTimer = 0;
        isRetrying = false;
        cityName = achievementNames[frameDelay];
        blinkState = cityName.length();
        rankText = "";
        // The style row for this page comes from the current character; it holds the speaker in
        // [0] and the pose in [1], as drawTypewriter reads them.
        int[] style = animationFrames[game.session.characterIndex][frameDelay];
        GameScreen self = this;
        currentStyle = style;
    }

    private void advancePage() {
        // Advancing jumps the typed length to one below the full length, so the next substring
        // still stops short of the page's last character.
        blinkTimer = blinkState - 1;
        isRetrying = true;
        int n = frameDelay + 1;
        frameDelay = n;
        // Advancing past the last page clamps the index back to the last page and marks the text
        // finished, so the last page stays shown.
        if (n >= curState) {
            frameDelay = curState - 1;
            finished = true;
        }
    }

    public final void stepText() {
        if (finished) {
            return;
        }
        // stepText alternates between states: while a page is still being typed it completes the
        // page, and once the page is complete it loads the next one.
        if (isRetrying) {
            loadPage();
            return;
        } else {
            advancePage();
            return;
        }
    }

    public final boolean isFinished() {
        return finished;
    }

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
        if (game.paused) {
            return;
        }
        GameScreen typer = this;
        // The typed prefix is taken before blinkTimer grows, so each frame shows the previous
        // count. blinkTimer grows by 2 and can exceed the length by one, but advancePage pulls it
        // back before the next substring.
        rankText = typer.cityName.substring(0, typer.blinkTimer);
        if (!typer.finished && !typer.isRetrying) {
            typer.blinkTimer += 2;
            // Typing a page through to the end counts as completing it, the same as a key press
            // via stepText.
            if (typer.blinkTimer >= typer.blinkState) {
                typer.advancePage();
            }
        }
        setText(rankText);
        drawTextBox(graphics);
        Graphics graphics1 = graphics;
        GameScreen portrait = this;
        int pose = currentStyle[1];
        int speaker = portrait.currentStyle[0];
        int animation;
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
        // Changing animation or character set restarts the one-shot pose animation from frame 0.
        if (animation != portrait.animX || frameSet != portrait.animY) {
            portrait.cursorBlink = 0;
        }
        if (pose != -1 && speaker != -1) {
            // While the page is still being typed, use the talking animation.
            if (!portrait.isRetrying) {
                animation = 10;
                pose = 3;
            }
            portrait.setPosition(animation, frameSet);
            int boxY = portrait.game.screen.height - 80;
            int frame = 0;
            int portraitX;
            // Speaker 0 stands on the left of the box and everyone else on the right, so the
            // portrait and label offsets are mirrored by this test.
            if (speaker == 0) {
                portraitX = portrait.game.screen.centerX - 97;
            } else {
                portraitX = portrait.game.screen.centerX + 106;
            }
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
                        frame = portrait.cursorBlink;
                        break;
                    }
                    frame = 0;
                    break;
                case 12:
                    if (speaker == 0) {
                        frame = portrait.cursorBlink;
                        break;
                    }
                    frame = 0;
                    break;
                default:
                    break;
            }
            // Poses 1 and 2 for speaker 0 play once and hold on their last frame instead of
            // looping.
            if ((pose == 1 || pose == 2) && speaker == 0) {
                portrait.cursorBlink++;
                if (portrait.cursorBlink >= GameHost.sprites.frameCount(3, portrait)) {
                    portrait.cursorBlink = GameHost.sprites.frameCount(3, portrait) - 1;
                }
            }
            if (speaker != 0) {
                portrait.labelDx = -30;
                portrait.labelDy = -30;
            } else {
                portrait.labelDx = 23;
                portrait.labelDy = 30;
            }
            GameHost.sprites.draw(graphics1, 3, portrait, frame, portraitX + ((speaker == 0) ? 15 : -15), boxY - 10);
            // backLabel is indexed by speaker, so it needs an entry for every speaker id used in
            // the style table.
            int labelWidth = TextMetrics.stringWidth(0, portrait.backLabel[speaker]);
            portrait.setPosition(19, 1);
            GameHost.sprites.draw(graphics1, 3, portrait, 0, portraitX + portrait.labelDy, boxY);
            int labelX;
            // The name label is clamped to the screen width: first to the left edge, then to the
            // right, so the right clamp wins when the label is wider than the screen.
            if ((labelX = portraitX - labelWidth / 2 + portrait.labelDx) < 0) {
                labelX = 0;
            }
            if (labelX + labelWidth > ((XMain) XMain.getInstance()).width) {
                labelX = ((XMain) XMain.getInstance()).width - labelWidth;
            }
            TextRenderer.drawString(graphics1, portrait.backLabel[speaker], labelX + ((speaker == 0) ? 15 : -12), boxY - 10, 20, 0);
        }
        portrait.animX = animation;
        portrait.animY = frameSet;
        Graphics graphics2 = graphics;
        GameScreen box = this;
        button.paint(graphics2, 20);

        drawContinueHint(graphics);
    }

    public final void finishDialog() {
        // Finishing skips straight to the end and marks the last page as complete, so the continue
        // hint shows its done frame.
        if (game.session != null && game.session.isActive()) {
            game.session.finish();
        }
        if (animating2) {
            animating2 = false;
        }
        if (button != null) {
            isRetrying = true;
            finished = true;
        }
    }

    private void drawContinueHint(Graphics graphics) {
        if (isRetrying) {
            setPosition(4, 5);
        } else {
            setPosition(4, 4);
        }
        // The continue hint is drawn at a fixed spot near the dialog box's lower right corner.
        // Frame 5 shows when the page is complete and frame 4 while it is still typing.
        GameHost.sprites.draw(graphics, 3, this, game.animationFrame(3, this), game.screen.centerX + 97 + 7, game.screen.height - 64 - 3 + 40 + 4);

    }

    private void drawContinueArrow(Graphics graphics) {
        setPosition(4, 5);
        GameHost.sprites.draw(graphics, 3, this, game.animationFrame(3, this), game.screen.centerX + 97 + 7, game.screen.height - 64 - 3 + 40 + 4);
    }

    /** Draws the dialog box background and frame. */
    public final void drawTextBox(Graphics graphics) {
        // The box is 218 by 64 px, centered horizontally and placed 80 px above the bottom edge.
        game.screen.fillPanel(graphics, 3801165, game.screen.centerX - 109, (game.screen.height - 32) - 48, 218, 64);
        setPosition(3, 1);
        GameHost.sprites.draw(graphics, 3, this, 0, game.screen.centerX, game.screen.height);
    }

    public final void resetModes() {
        helpRequested = false;
        demoMode = false;
        exitMode = false;
        gameOver2 = false;
    }

    public final void handleInput2() {
        // The overlays are checked in a fixed order: confirm, game over, exit, demo, then help.
        // Only the first active one gets the input, and the menu below is handled only when none
        // is active.
        if (confirmMode) {
            switch (((XMain) game).inputPressed) {
                case 1:
                case 7:
                case 15:
                case 21:
                    restartGame();
                    game.paused = false;
                    break;
                default:
                    break;
            }
            return;
        }
        if (gameOver2) {
            switch (((XMain) game).inputPressed) {
                case 1:
                case 7:
                case 15:
                    // At stage 0 the score saved earlier is put back before leaving.
                    if (game.session.getStage() == 0) {
                        game.session.resumeScore = savedScore;
                    }
                    if (game.session.getStage() != 0 && isInGameMenu()) {
                        if (canStartGame()) {
                            game.controller.start();
                        }
                        advanceTurn();
                        checkLastStep();
                        resetState();
                        openOptions();
                    } else if (game.session.getStage() != 0 && isPauseState()) {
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
                        gameOver2 = false;
                        GameScreen self = this;
                        confirmOpen = false;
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
                        // Leaving goes through state 8888. freshStart is cleared only when a stage
                        // is in progress from the in-game menu or the pause state.
                        if (((XMain) game).state == 1 && game.session.getStage() == 0) {
                            game.session.resumeScore = savedScore;
                        }
                        if (game.session.getStage() != 0 && isInGameMenu()) {
                            if (canStartGame()) {
                                game.controller.start();
                            }
                            game.freshStart = false;
                        } else if (game.session.getStage() != 0 && isPauseState()) {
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
                        confirmOpen = false;
                        game.clearInput();
                        break;
                    }
                default:
                    break;
            }
            return;
        }
        if (demoMode) {
            switch (((XMain) game).inputPressed) {
                case 1:
                case 7:
                case 15:
                    onOptionSelected();
                    break;
                case 2:
                case 21:
                    {
                        demoMode = false;
                        GameScreen self = this;
                        confirmOpen = false;
                        game.clearInput();
                        game.stopSounds();
                        XMain.addDebugInfo("inputPauseMenu():initPauseMenu()");
                        game.controller.initPauseMenu();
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
                        confirmOpen = false;
                        game.clearInput();
                        return;
                    }
                case 3:
                case 12:
                    cancelDialog.scroll(-1);
                    if (hintIndex > 0) {
                        hintIndex--;
                        return;
                    }
                    break;
                case 4:
                case 18:
                    cancelDialog.scroll(1);
                    // hintIndex stays within 0 to listLimit-1, but the dialog is scrolled even
                    // when the index is already at a limit.
                    if (hintIndex < listLimit - 1) {
                        hintIndex++;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        switch (((XMain) game).inputPressed) {
            case 1:
            case 7:
            case 15:
                // Confirm restarts only from the first menu entry. Other entries fall through with
                // no effect here.
                if (menu.getSelectedIndex() == 0) {
                    restartGame();
                    return;
                }
                break;
            case 2:
            case 21:
                restartGame();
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
}
