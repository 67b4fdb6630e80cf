import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
{
    private GameHost game;
    public int selectionX;
    public int selectionY;
    public int state;
    private int timer;
    private Image splashImage;
    private Image secondSplash;
    private Image titleLogo;
    private Image titleArt;
    public String okLabel;
    public String helpLabel;
    private String exitLabel;
    private String confirmLabel;
    private String declineLabel;
    private String backLabel;
    public String continueLabel;
    private String buyLabel;
    public String returnLabel;
    private String selectLabel;
    private String clearLabel;
    private String[] quitLines;
    public String[] messageLines;
    private String promptText;
    private int selectedItem;
    private boolean recordsLoaded;
    private boolean showingInfo;
    private boolean showingLevelInfo;
    private boolean overlayVisible;
    private String[] introLines;
    private String[] outroLines;
    private boolean textReady = false;
    public boolean levelCleared;
    public boolean markerMoving;
    public boolean markerArrived;
    public int markerOffset;
    private String[] helpLines;
    private String[] aboutLines;
    private Image[] icons;
    private Image bottomPanel;
    String titleText;
    String subtitleText;
    String hintText;
    String infoText;
    short[][] tileData;
    public int offsetX;
    public int offsetY;
    public int scrollSpeed;
    private String resumeLabel;
    private boolean redrawMenu = true;
    private boolean inHelp = false;
    private boolean inInstructions = false;
    private boolean inCredits = false;
    private boolean showingAbout = false;
    private boolean showingHelpPage = false;
    private int previousState;
    private boolean buyLocked;
    private int unlockFrame;
    private boolean unlocking;
    private String messageText;
    private int tweenIcon;
    private Tween tween;
    private int itemCursor;
    private int scrollOffset;
    private String shopTitle;
    private String shopFooter;
    private String[] levelIntroLines;
    private String[] levelLabels;
    private String[] stageLabels;
    private String optionsTitle;
    private String pressKeyText;
    private int listOffset = 0;
    private String statsTitle;
    private String[] infoLines;
    private String[] detailLines;
    private String[] statNames;
    private TextBox textBox;
    private int menuOffsetY = 20;
    private String[] tipLines;
    private String[] instructionLines;
    private String[] helpPageLines;
    private String coinsLabel;
    private String scoreLabel;
    private int cursorChar = 65;
    private int[] nameChars = new int[4];
    private int nameCursor = 0;
    boolean fromMenu = true;
    private int nameLineGap = 20;
    private String nameLabel;
    private String entryScoreLabel;
    private boolean resultDetails = false;
    private String resultTitle;
    private String roundScoreLabel;
    String totalScoreLabel;
    private String nameEntryTitle;
    private int resultLineGap = 20;
    int roundScore = 0;
    int totalScore = 0;
    private String[] demoLines;
    public int tutorialStep;
    public boolean tutorialActive;
    private boolean tutorialHintShown;
    public int tutorialSubStep;
    private boolean unlockShown = false;
    private boolean unlockDismissed = false;
    private boolean sparkleActive = false;
    private int sparkleTicks = 0;
    private String[][] unlockTexts;
    private int unlockTextIndex;
    private int loadingOffsetX = 95;
    private int loadingOffsetY = 50;
    private TextBox optionsBox = null;
    private int loadingFrame = 0;

    // Draws the screen that belongs to the current state.
    public final void paint(Graphics graphics)
    {
        if (!game.suspended)
        {
            switch (state)
            {
            case 1:
                if (!overlayVisible)
                {
                    game.display.fillRect(graphics, 2377373, 0, 0, game.display.width, game.display.height);
                    setAnimation(22, 0);
                    GameHost.renderer.drawFrame(graphics, 3, this, loadingFrame, game.display.centerX - loadingOffsetX, game.display.centerY - loadingOffsetY);
                    return;
                }
                drawOverlay(graphics);
                return;

            case 2:
                if (!overlayVisible)
                {
                    game.drawBackground(graphics);
                    Image image = splashImage;
                    game.display.fillRect(graphics, 16777215, 0, 0, game.display.width, game.display.height);
                    drawSplash(graphics, image);
                    return;
                }
                drawOverlay(graphics);
                return;

            case 3:
                if (!overlayVisible)
                {
                    game.drawBackground(graphics);
                    // Prompts wider than the screen are wrapped and only the first two lines are
                    // drawn, one font height above and one below the centre; a third line would be
                    // dropped.
                    if (Fonts.stringWidth(0, promptText) > ((XMain) XMain.getInstance()).width)
                    {
                        String[] lines = wrapText(((XMain) XMain.getInstance()).width, promptText, 0);
                        TextRenderer.drawString(graphics, lines[0], game.display.centerX - Fonts.stringWidth(0, lines[0]) / 2, game.display.centerY - Fonts.height(0), 20, 0);
                        TextRenderer.drawString(graphics, lines[1], game.display.centerX - Fonts.stringWidth(0, lines[1]) / 2, game.display.centerY + Fonts.height(0), 20, 0);
                    } else
                    {
                        // A prompt that fits is drawn once, vertically centred by half a font
                        // height.
                        TextRenderer.drawString(graphics, promptText, game.display.centerX - Fonts.stringWidth(0, promptText) / 2, game.display.centerY - Fonts.height(0) / 2, 20, 0);
                    }
                    drawLeftSoftkey(graphics, GameHost.getLabel(1));
                    drawRightSoftkey(graphics, GameHost.getLabel(2));
                    return;
                }
                drawOverlay(graphics);
                return;

            case 4:
                if (!overlayVisible)
                {
                    game.drawBackground(graphics);
                    game.display.clear(graphics);
                    graphics.drawImage(titleArt, game.display.centerX - titleArt.getWidth() / 2, game.display.height - titleArt.getHeight() - 5, 20);
                    graphics.drawImage(titleLogo, game.display.centerX - titleLogo.getWidth() / 2, -10, 20);
                    // blinking prompt
                    if (game.frameCount % 10 < 5)
                        TextRenderer.drawString(graphics, pressKeyText, (game.display.width - Fonts.stringWidth(2, pressKeyText)) / 2, game.display.height - 50, 20, 2);
                    return;
                }
                drawOverlay(graphics);
                return;

            case 5:
                // Help, instruction and credit pages force a full redraw every frame; the normal
                // menu repaints only while redrawMenu is set.
                if (inHelp || inInstructions || inCredits)
                    redrawMenu = true;
                if (redrawMenu)
                {
                    game.drawBackground(graphics);
                    if (inHelp)
                    {
                        if (showingHelpPage)
                            drawTextLines(graphics, helpPageLines);
                        else
                            drawAboutText(graphics);
                    } else
                    if (!inInstructions && !inCredits)
                    {
                        drawField(graphics);
                        game.display.fillRect(graphics, 3801165, game.display.centerX - 93, game.display.centerY + menuOffsetY - 69, 186, 138);
                        setAnimation(3, 0);
                        GameHost.renderer.drawFrame(graphics, 3, this, 0, game.display.centerX, game.display.centerY + menuOffsetY);
                        drawTopBar(graphics);
                        drawUnits(graphics);
                        drawLayer(graphics, 0);
                        drawPopups(graphics);
                    } else
                    {
                        drawTextLines(graphics, instructionLines);
                    }
                    if (!inHelp)
                    {
                        if (!inInstructions && !inCredits)
                            drawSoftkeys(graphics);
                        else
                            drawCommandBar(graphics, true, true, GameHost.getLabel(4), backLabel);
                    } else
                    if (GameHost.demoMode)
                    {
                        if (showingHelpPage)
                            drawCommandBar(graphics, true, true, resumeLabel, exitLabel);
                        else
                            drawCommandBar(graphics, true, true, confirmLabel, declineLabel);
                    } else
                    {
                        drawCommandBar(graphics, true, true, confirmLabel, declineLabel);
                    }
                }
                // The demo marker is drawn on every menu paint, even when the menu itself is not
                // redrawn.
                if (GameHost.demoMode)
                {
                    TextRenderer.drawString(graphics, "DEMO", 5, 0, 20, 2);
                    return;
                }
                break;

            case 6:
                game.drawBackground(graphics);
                drawOptions(graphics);
                drawSoftkeys(graphics);
                return;

            case 7:
                game.drawBackground(graphics);
                drawTitle(graphics, optionsTitle, 20);
                optionsBox.draw(graphics, 3, 2);
                drawCommandBar(graphics, false, true, "", backLabel);
                drawSoftkeys(graphics);
                return;

            case 8:
                game.drawBackground(graphics);
                drawTopBar(graphics);
                drawUnits(graphics);
                drawLayer(graphics, 0);
                drawPopups(graphics);
                drawSoftkeys(graphics);
                return;

            case 9:
                // World 3 uses the boss node layout with the avatar fixed at the centre instead of
                // on a level node.
                if (game.progress.getWorld() == 3)
                {
                    drawMenuBackground(graphics);
                    drawTitle(graphics, getWorldTitle(), 45);
                    drawSubtitle(graphics, new StringBuffer().append(levelLabels[0]).append(" ").append(game.progress.level + 1).toString(), 77);
                    drawBossNodes(graphics, game.display.centerY + 20, false);
                    game.avatar.draw(graphics, game.display.centerX, game.display.centerY - 20);
                    drawCommandBar(graphics, true, true, selectLabel, returnLabel);
                    break;
                }
                // With no unlocked levels the map is not drawn at all.
                if (game.progress.unlockedLevels != 0)
                {
                    drawMenuBackground(graphics);
                    drawTitle(graphics, getWorldTitle(), 45);
                    drawSubtitle(graphics, new StringBuffer().append(levelLabels[0]).append(" ").append(game.progress.level + 1).toString(), 77);
                    drawLevelNodes(graphics, game.display.centerY + 20, false);
                    // Nodes are 40 pixels apart and centred on the screen: with 5 levels in the
                    // world the first node sits at centerX - (5 - 1) * 40 / 2 = centerX - 80, and
                    // level 2 sits at centerX - 80 + 80 = centerX.
                    game.avatar.draw(graphics, game.display.centerX - (game.progress.levelsPerWorld[game.progress.getWorld()] - 1) * 40 / 2 + game.progress.level * 40, game.display.centerY - 20);
                    drawCommandBar(graphics, true, true, selectLabel, returnLabel);
                }
                return;

            case 10:
                drawMenuBackground(graphics);
                if (!showingLevelInfo)
                {
                    // World 0 shows the world name instead of the level and stage line.
                    if (game.progress.getWorld() == 0)
                    {
                        drawTitle(graphics, getWorldName(0), 45);
                    } else
                    {
                        drawTitle(graphics, new StringBuffer().append(levelLabels[0]).append(" ").append(game.progress.level + 1).toString(), 45);
                        drawSubtitle(graphics, new StringBuffer().append(stageLabels[0]).append(" ").append(game.progress.stage + 1).append(stageLabels[1]).append(game.progress.levelTargets[game.progress.getWorld()][game.progress.level]).toString(), 77);
                    }
                    drawStat(graphics, scoreLabel, game.progress.score, 7, 0, 2, 0);
                    drawStat(graphics, coinsLabel, game.progress.coins, 7, 1, 2, 1);
                    // Both branches show the same commands; the previous state does not change the
                    // output here.
                    if (previousState == 9)
                    {
                        drawCommandBar(graphics, true, true, selectLabel, returnLabel);
                        break;
                    }
                    drawCommandBar(graphics, true, true, selectLabel, returnLabel);
                    break;
                }
                drawTextLines(graphics, detailLines);
                drawCommandBar(graphics, true, true, confirmLabel, declineLabel);
                return;

            case 11:
                drawMenuBackground(graphics);
                drawTitle(graphics, getWorldTitle(), 45);
                if (game.progress.getWorld() == 3)
                {
                    drawSubtitle(graphics, new StringBuffer().append(levelLabels[0]).append(" ").append(game.progress.level + 1).append(": ").append(levelLabels[1]).toString(), 77);
                    drawBossNodes(graphics, game.display.centerY, true);
                    game.avatar.draw(graphics, game.display.centerX, game.display.centerY - 40);
                } else
                {
                    // Nothing is drawn on this screen, not even the OK command, while no level is
                    // unlocked.
                    if (game.progress.unlockedLevels == 0)
                        return;
                    drawSubtitle(graphics, new StringBuffer().append(levelLabels[0]).append(" ").append(game.progress.level + 1).append(": ").append(levelLabels[1]).toString(), 77);
                    drawLevelNodes(graphics, game.display.centerY, true);
                    if (markerArrived)
                    {
                        // Once arrived, markerOffset stays at 40, so the avatar is drawn one node
                        // to the right of the current level, on the level it walked to.
                        game.avatar.draw(graphics, game.display.centerX - (game.progress.levelsPerWorld[game.progress.getWorld()] - 1) * 40 / 2 + game.progress.level * 40 + markerOffset, game.display.centerY - 40);
                    } else
                    if (markerMoving)
                    {
                        drawMarker(graphics, 0, game.display.centerX - (game.progress.levelsPerWorld[game.progress.getWorld()] - 1) * 40 / 2 + game.progress.level * 40 + markerOffset, game.display.centerY - 40);
                        Avatar avatar = game.avatar;
                        // Same x as the marker drawn just above; both must stay in step or the
                        // avatar and its marker separate while walking.
                        int markerX = game.display.centerX - (game.progress.levelsPerWorld[game.progress.getWorld()] - 1) * 40 / 2 + game.progress.level * 40 + markerOffset;
                        int markerY = game.display.centerY - 40;
                        avatar.setAnimation(1, 3);
                        GameHost.renderer.drawFrame(graphics, 2, avatar, avatar.animator.currentFrame(2, avatar), markerX + avatar.anchorOffset, markerY + avatar.anchorOffset);
                        // advance the marker by a frame-rate independent step
                        markerOffset = (int) (markerOffset + 30L / (1000L / ((XMain) game).interval));
                        // The offset is clamped to one node spacing of 40 pixels, so the marker
                        // stops exactly on the next level node and the walk is marked as finished
                        // in the same frame.
                        if (markerOffset >= 40)
                        {
                            markerOffset = 40;
                            markerArrived = true;
                            markerMoving = false;
                        }
                    }
                }
                drawCommandBar(graphics, true, false, okLabel, "");
                return;

            // These states draw nothing here, leaving the previous frame on screen.
            case 12:
            case 25:
            case 26:
                return;

            case 13:
                drawMenuBackground(graphics);
                if (!game.busy)
                {
                    drawTextLines(graphics, levelIntroLines);
                    drawCommandBar(graphics, true, false, okLabel, "");
                }
                return;

            case 14:
            case 114:
                game.drawBackground(graphics);
                game.display.drawGradient(graphics, 0, 0, 0, 63, 79, 43, 0, game.display.centerY);
                game.display.drawGradient(graphics, 63, 79, 43, 0, 0, 0, game.display.centerY, game.display.height);
                setAnimation(15, 0);
                GameHost.renderer.drawFrame(graphics, 3, this, 0, 0, 0);
                setAnimation(15, 2);
                GameHost.renderer.drawFrame(graphics, 3, this, 0, game.display.width, 0);
                setAnimation(15, 1);
                GameHost.renderer.drawFrame(graphics, 3, this, 0, game.display.width / 2, 0);
                setAnimation(15, 4);
                GameHost.renderer.drawFrame(graphics, 3, this, 0, game.display.width / 2, game.display.height / 2 + 50);
                setAnimation(15, 3);
                GameHost.renderer.drawFrame(graphics, 3, this, 0, game.display.width / 2, game.display.height / 2);
                drawShopItems(graphics);
                drawShopFrame(graphics);
                if (!tutorialActive)
                    drawShopCursor(graphics);
                // The sparkle block is repeated below, so sparkleTicks can rise twice per paint
                // and the effect ends after roughly three frames instead of six; refreshShop runs
                // from whichever block crosses the limit first.
                if (sparkleActive)
                {
                    sparkleTicks++;
                    game.sparkle.draw(graphics, game.frameCount % game.sparkle.getFrameCount(), game.display.centerX - 24 + 13, 29);
                    if (sparkleTicks > 5)
                    {
                        sparkleActive = false;
                        sparkleTicks = 0;
                        refreshShop();
                    }
                }
                // The shop items, frame and cursor are drawn a second time so they cover anything
                // drawn by the first sparkle pass.
                drawShopItems(graphics);
                drawShopFrame(graphics);
                if (!tutorialActive)
                    drawShopCursor(graphics);
                drawShopHeader(graphics, game.display.centerX, 0);
                drawIcon(graphics, 1, game.display.centerX - 48, 10, false);
                TextRenderer.drawString(graphics, new StringBuffer().append("").append(game.progress.coins).toString(), game.display.centerX - 24, 16, 20, 0);
                drawItem(graphics, 0, game.display.centerX + 21, 25);
                TextRenderer.drawString(graphics, new StringBuffer().append("").append(25).toString(), game.display.centerX + 30, 16, 20, 0);
                if (sparkleActive)
                {
                    sparkleTicks++;
                    game.sparkle.draw(graphics, game.frameCount % game.sparkle.getFrameCount(), game.display.centerX - 24 + 13, 29);
                    if (sparkleTicks > 5)
                    {
                        sparkleActive = false;
                        sparkleTicks = 0;
                        refreshShop();
                    }
                }
                drawStatusMessage(graphics);
                // The buy command is only offered for a buyable item outside the tutorial and
                // while buying is not locked; otherwise only the return key is shown.
                if (game.progress.buyable[selectedItem] && !tutorialActive)
                {
                    if (!buyLocked)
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
                TextRenderer.drawString(graphics, shopTitle, game.display.centerX - Fonts.stringWidth(0, shopTitle) / 2, game.display.centerY - 100, 20, 0);
                TextRenderer.drawString(graphics, shopFooter, game.display.centerX - Fonts.stringWidth(0, shopFooter) / 2, game.display.centerY + 38, 20, 0);
                if (tutorialStep == 3 && tutorialSubStep == 2 && tutorialHintShown)
                    drawTutorialDescription(graphics);
                else
                    drawItemDescription(graphics);
                drawItemPrice(graphics);
                // The flying icon is drawn only while its tween is still running.
                if (tween != null && !tween.isDone())
                    drawIconAt(graphics, tweenIcon, tween.getX(), tween.getY());
                setAnimation(8, 2);
                // Item slots are 34 pixels apart starting 85 left of centre, so the highlight
                // follows the cursor position relative to the scrolled window.
                SpriteRenderer.getInstance().drawFrame(graphics, 3, this, 0, game.display.centerX - 85 + (itemCursor - scrollOffset) * 34, game.display.centerY + 88);
                // The left arrow shows only when the list is scrolled; the right arrow shows until
                // scrollOffset reaches 10, the last scroll position this screen expects.
                if (scrollOffset > 0)
                {
                    setAnimation(4, 2);
                    GameHost.renderer.drawFrame(graphics, 3, this, 0, game.display.centerX - 103, game.display.centerY + 92);
                }
                if (scrollOffset < 10)
                {
                    setAnimation(4, 3);
                    GameHost.renderer.drawFrame(graphics, 3, this, 0, game.display.centerX + 103, game.display.centerY + 92);
                }
                // Owned items are drawn normally, others with the locked look.
                if (game.progress.owned[selectedItem])
                    drawItem(graphics, selectedItem, game.display.centerX, game.display.centerY + 8);
                else
                    drawLockedItem(graphics, selectedItem, game.display.centerX, game.display.centerY + 8);
                if (unlocking)
                {
                    // The sparkle is not drawn during the tutorial or while tutorial step 3
                    // sub-step 4 is active, and stops once every frame has been shown.
                    if (!tutorialActive && (tutorialStep != 3 || tutorialSubStep != 4) && unlockFrame < game.sparkle.getFrameCount())
                        game.sparkle.draw(graphics, unlockFrame, game.display.centerX, game.display.centerY + 8);
                    // The frame counter only advances under the same tutorial conditions, so the
                    // unlock stays paused while the tutorial holds the screen.
                    if (!unlockShown && !tutorialActive && (tutorialStep != 3 || tutorialSubStep != 4))
                    {
                        unlockFrame++;
                        // animation finished: the item becomes owned
                        if (unlockFrame >= game.sparkle.getFrameCount())
                        {
                            game.progress.buyable[selectedItem] = false;
                            game.progress.owned[selectedItem] = true;
                            // Item 7 also changes the avatar itself, not just the shop flags.
                            if (selectedItem == 7)
                                game.avatar.hasUpgrade = true;
                            unlockShown = true;
                            unlockDismissed = false;
                            textBox = new TextBox(game.display.centerX - 97, game.display.height - 64 - 3, 194, 40, false);
                            // Both calls index with selectedItem - 1, so item 0 has no unlock text
                            // row and unlocking it would go out of bounds.
                            pickUnlockText(selectedItem - 1);
                            textBox.setText(unlockTexts[selectedItem - 1][unlockTextIndex], 0, 2);
                            // Only items 1, 4, 5 and 7 grant a reward flag; item 1 additionally
                            // raises rewardPending.
                            if (selectedItem == 1)
                            {
                                game.progress.rewards[0] = true;
                                game.progress.rewardPending = true;
                            } else
                            if (selectedItem == 4)
                                game.progress.rewards[1] = true;
                            else
                            if (selectedItem == 5)
                                game.progress.rewards[2] = true;
                            else
                            if (selectedItem == 7)
                                game.progress.rewards[3] = true;
                        }
                    }
                    if (unlockShown)
                    {
                        if (!unlockDismissed)
                        {
                            drawDim(graphics);
                            textBox.draw(graphics, 20);
                            drawUnlockBanner(graphics);
                            drawCommandBar(graphics, false, false, "", "");
                        } else
                        {
                            unlockShown = false;
                            unlocking = false;
                            sparkleActive = true;
                            drawCommandBar(graphics, true, false, okLabel, "");
                        }
                    }
                }
                drawStatusMessage(graphics);
                if (!tutorialActive)
                {
                    // The OK command is shown only when the selected item can be bought; in the
                    // tutorial no command bar is drawn here.
                    if (canBuySelected())
                    {
                        drawCommandBar(graphics, true, true, okLabel, backLabel);
                        return;
                    }
                    drawCommandBar(graphics, false, true, "", backLabel);
                    return;
                }
                break;

            case 16:
                if (!overlayVisible)
                {
                    game.drawBackground(graphics);
                    drawSplash(graphics, secondSplash);
                    return;
                }
                drawOverlay(graphics);
                return;

            case 17:
                drawMenuBackground(graphics);
                drawMessage(graphics, messageText);
                drawCommandBar(graphics, true, true, confirmLabel, declineLabel);
                break;

            case 18:
                game.drawBackground(graphics);
                drawTitle(graphics, statsTitle, 45);
                drawStatsList(graphics);
                setAnimation(5, 0);
                GameHost.renderer.drawFrame(graphics, 3, this, game.currentFrame(3, this), game.display.centerX - Fonts.stringWidth(2, statNames[0]) / 2 - 6, game.display.centerY + listOffset - 7 - 23);
                drawPopups(graphics);
                // When records are loaded the normal softkeys replace the OK and back commands.
                if (recordsLoaded)
                {
                    drawSoftkeys(graphics);
                    break;
                }
                drawCommandBar(graphics, true, true, okLabel, backLabel);
                return;

            case 19:
                drawMenuBackground(graphics);
                drawTitle(graphics, statsTitle, 45);
                drawStatsPanel(graphics);
                textBox.drawPage(graphics, 6, 6);
                setAnimation(4, 1);
                GameHost.renderer.drawFrame(graphics, 3, this, 0, game.display.centerX, game.display.centerY + 65 + 50);
                drawCommandBar(graphics, false, true, "", backLabel);
                return;

            case 20:
            case 201:
                drawMenuBackground(graphics);
                drawTitle(graphics, statsTitle, 45);
                drawStatsPanel(graphics);
                textBox.drawPage(graphics, 6, 0);
                setAnimation(4, 0);
                GameHost.renderer.drawFrame(graphics, 3, this, 0, game.display.centerX, game.display.centerY - 65 + 30);
                // State 201 shares this screen but leaves out the lower arrow.
                if (state == 20)
                {
                    setAnimation(4, 1);
                    GameHost.renderer.drawFrame(graphics, 3, this, 0, game.display.centerX, game.display.centerY + 65 + 50);
                }
                drawCommandBar(graphics, false, true, "", backLabel);
                return;

            case 21:
                if (showingInfo)
                {
                    drawMenuBackground(graphics);
                    drawTextLines(graphics, infoLines);
                    drawCommandBar(graphics, true, true, confirmLabel, declineLabel);
                    break;
                }
                game.drawBackground(graphics);
                drawField(graphics);
                drawTopBar(graphics);
                drawUnits(graphics);
                drawPopups(graphics);
                drawSoftkeys(graphics);
                return;

            case 22:
                drawMenuBackground(graphics);
                drawField(graphics);
                drawTopBar(graphics);
                drawUnits(graphics);
                drawLayer(graphics, 0);
                drawPopups(graphics);
                drawSoftkeys(graphics);
                return;

            case 23:
                game.drawBackground(graphics);
                if (showingAbout)
                {
                    drawAboutText(graphics);
                    drawLeftSoftkey(graphics, confirmLabel);
                    drawRightSoftkey(graphics, declineLabel);
                    break;
                }
                drawTextLines(graphics, quitLines);
                drawLeftSoftkey(graphics, okLabel);
                drawRightSoftkey(graphics, exitLabel);
                return;

            case 24:
                game.drawBackground(graphics);
                drawTextLines(graphics, messageLines);
                // Resume is offered only when the game can continue; exit is always shown.
                if (game.canContinue)
                    drawLeftSoftkey(graphics, resumeLabel);
                drawRightSoftkey(graphics, exitLabel);
                return;

            case 28:
                game.drawBackground(graphics);
                drawTopBar(graphics);
                drawTutorialOverlay(graphics);
                graphics.drawImage(bottomPanel, 0, ((XMain) XMain.getInstance()).height - bottomPanel.getHeight(), 0);
                drawLayer(graphics, 0);
                drawPopups(graphics);
                return;

            case 88:
                drawExtraScreen(graphics);
                return;

            case 89:
                drawExtraScreen(graphics);
                return;

            case 99:
                drawMenuBackground(graphics);
                drawField(graphics);
                drawTopBar(graphics);
                drawUnits(graphics);
                drawLayer(graphics, 0);
                drawPopups(graphics);
                drawSoftkeys(graphics);
                return;

            case 100:
                drawMenuBackground(graphics);
                drawHighScores(graphics);
                // At the end of the list the back label is chosen by where the table was opened
                // from: the menu shows back, anything else shows return.
                if (isListEnd())
                {
                    if (fromMenu)
                    {
                        drawCommandBar(graphics, false, true, "", backLabel);
                        break;
                    }
                    drawCommandBar(graphics, false, true, "", returnLabel);
                    break;
                }
                drawSoftkeys(graphics);
                return;

            case 101:
                game.drawBackground(graphics);
                // The detail page replaces the score summary until it is confirmed or declined.
                if (resultDetails)
                {
                    drawTextLines(graphics, detailLines);
                    drawCommandBar(graphics, true, true, confirmLabel, declineLabel);
                    break;
                }
                drawTitle(graphics, resultTitle, resultLineGap);
                // The round and total scores sit one resultLineGap above and below the vertical
                // middle.
                drawTitle(graphics, new StringBuffer().append(roundScoreLabel).append(" ").append(roundScore).toString(), game.display.height / 2 - resultLineGap);
                drawTitle(graphics, new StringBuffer().append(totalScoreLabel).append(" ").append(totalScore).toString(), game.display.height / 2 + resultLineGap);
                drawSoftkeys(graphics);
                return;

            case 102:
                {
                    // name entry
                    char cursor = (char) cursorChar;
                    game.drawBackground(graphics);
                    // Nothing but the background is drawn while the game is busy.
                    if (!game.busy)
                    {
                        drawTitle(graphics, nameEntryTitle, 30);
                        drawTitle(graphics, new StringBuffer().append(entryScoreLabel).append(" ").append(totalScore).toString(), game.display.height / 2 - nameLineGap);
                        TextRenderer.drawString(graphics, nameLabel, game.display.centerX - Fonts.stringWidth(0, nameLabel) / 2 - 14 + 20, game.display.height / 2 + nameLineGap, 20, 0);
                        // Empty name slots are turned into spaces so the name always draws at a
                        // fixed three characters and the caret width sums stay valid.
                        for (int i = 0; i < nameChars.length; i++)
                        {
                            if (nameChars[i] == 0)
                                nameChars[i] = 32;
                        }
                        // The three-letter name is centred around a point 14 + 70 pixels left of
                        // the label's right edge; the caret and underline below use the same base
                        // so they line up with it.
                        TextRenderer.drawString(graphics,
                                new StringBuffer().append("").append((char) nameChars[0]).append((char) nameChars[1]).append((char) nameChars[2]).toString(),
                                game.display.centerX + Fonts.stringWidth(0, nameLabel) / 2 - 14 - 70 - Fonts.stringWidth(0,
                                new StringBuffer().append("").append((char) nameChars[0]).append((char) nameChars[1]).append((char) nameChars[2]).toString()) / 2,
                                game.display.height / 2 + nameLineGap + 2 + 20, 20, 0);
                        // The caret x is the width of the characters before nameCursor, so it
                        // moves by real glyph widths, not by a fixed step.
                        int caretOffset = 0;
                        for (int i = 0; i < nameCursor; i++)
                            caretOffset += Fonts.stringWidth(0, new StringBuffer().append("").append((char) nameChars[i]).toString());
                        // Draws the caret on two of every three frames for a quick flicker.
                        if (game.frameCount % 3 >= 1)
                        {
                            TextRenderer.drawString(graphics, new StringBuffer().append("").append(cursor).toString(),
                                    game.display.centerX + Fonts.stringWidth(0, nameLabel) / 2 + caretOffset - 14 - 70 - Fonts.stringWidth(0,
                                    new StringBuffer().append("").append((char) nameChars[0]).append((char) nameChars[1]).append((char) nameChars[2]).toString()) / 2,
                                    game.display.height / 2 + nameLineGap + 2 + 20, 20, 0);
                        }
                        // The underline follows the caret position, but 8 pixels lower.
                        TextRenderer.drawString(graphics, "-",
                                game.display.centerX + Fonts.stringWidth(0, nameLabel) / 2 + caretOffset - 14 - 70 - Fonts.stringWidth(0,
                                new StringBuffer().append("").append((char) nameChars[0]).append((char) nameChars[1]).append((char) nameChars[2]).toString()) / 2,
                                game.display.height / 2 + nameLineGap + 10 + 20, 20, 0);
                        drawCommandBar(graphics, true, true, okLabel, clearLabel);
                    }
                    return;
                }

            case 888:
                drawExtraScreen(graphics);
                return;

            case 999:
                drawMenuBackground(graphics);
                drawCommandBar(graphics, true, false, selectLabel, "");
                drawTextLines(graphics, demoLines);
                return;

            case 8888:
                drawExtraScreen(graphics);
                return;

            case 88888:
                drawExtraScreen(graphics);
                return;

            case 888888:
                drawExtraScreen(graphics);
                return;

            default:
                break;
            }
            return;
        }
        // While the game is suspended no state screen is drawn, only the suspended view.
        drawSuspended(graphics);
    }
}
