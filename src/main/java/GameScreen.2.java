import javax.microedition.lcdui.Image;

public final class GameScreen {
    private GameHost game;
    public int posX;
    public int posY;
    public int state;
    private Image titleImage;
    private Image borderImage;
    private Image backgroundImage;
    public String backLabel;
    public String saveName;
    private String title;
    private String hintText;
    public String caption;
    public String infoLines[];
    private String description;
    private int cursorIndex;
    private boolean canConfirm;
    private boolean isPending2;
    private boolean isDirty;
    private boolean isBlocked;
    private String labels[][];
    private String buttonLabels1[];
    private String buttonLabels2[];
    private boolean hasMessage;
    private String dialogTexts[];
    private String helpLines[];
    private boolean canContinue;
    private Image[] frames;
    public ItemList menu;
    String errorText;
    String title2;
    String loadingText;
    String cancelKey;
    String helpText;
    public int cols;
    public int pageCounter;
    public int[] counters;
    private int mode;
    private boolean exitPrompt = false;
    private boolean confirmed = false;
    private boolean canceled = false;
    private boolean quitPrompt = false;
    private boolean exitRequested = false;
    boolean finalLevel = false;
    private int introFrame;
    private int holdCount;
    private int enabledSlots[];
    private int menuIndex;
    private boolean holdingKey;
    private int fallbackValue;
    private boolean pendingUnlock;
    private int activeSlot;
    private int[] buttonX;
    private int[] buttonY;
    private Gate animation;
    private int hoverIndex;
    private int bestScore;
    private int hintIndex = 0;
    private int menuPage = 0;
    private String creditsLines[];
    private Button activeButton;
    private int lineHeight = 20;
    public boolean blocked;
    public boolean confirmPressed;
    private int leftLabelOffset = -19;
    private int spacing = 2;
    private String hintLines[];
    private boolean confirmOpen = false;
    private int blinkTimer;
    private int pendingAction;
    public boolean confirmMode = false;
    public boolean helpRequested = false;
    public boolean settingsMode = false;
    public boolean exitMode = false;
    private int currentChar = 65;
    private int[] digitDelays = new int[4];
    private int digitIndex = 0;
    private boolean confirmPending = false;
    private boolean introShown = false;
    boolean hasSaveGame = true;
    boolean gameOver = false;
    public boolean restartRequested = false;
    public int cooldown;
    public boolean animating;
    private boolean inSubmenu = false;
    private boolean isClosing = false;
    private boolean needsUpdate = false;
    private String[][] levelInfo;
    private int nextItem;
    private Button cancelDialog = null;
    boolean isClosing2 = false;

    /**
     * Runs once per input poll and dispatches on state. The same button pairs recur: 1/7/15 act as
     * confirm and 2/21 act as back. An inputPressed of -1 means no key this tick. While
     * game.paused is set, only the pause menu below is handled and the state machine is skipped.
     */
    public final void handleInput() {
        if (!game.paused) {
            int inputCode;
            switch (state) {
                // States 12, 25 and 26 take no input here. A key pressed in these states is
                // dropped, not queued.
                case 12:
                case 25:
                case 26:
                    return;
                case 24:
                    inputCode = ((XMain) game).inputPressed;
                    // When game.hasLink is false, confirm does nothing in this state. Only back
                    // (2/21) leaves, by destroying the game.
                    if (inputCode == 1 || inputCode == 7 || inputCode == 15) {
                        if (game.hasLink) {
                            openLink(game.linkTarget);
                        }
                    } else if (inputCode == 2 || inputCode == 21) {
                        game.destroy();
                    }
                    return;
                case 23:
                    inputCode = ((XMain) game).inputPressed;
                    if (inputCode == 1 || inputCode == 7 || inputCode == 15) {
                        // The first confirm goes back to state 5. Confirm ends the game only after
                        // back has toggled quitPrompt on.
                        if (quitPrompt) {
                            game.destroy();
                            return;
                        }
                        setState2(5);
                        return;
                    }
                    if (inputCode == 2 || inputCode == 21) {
                        quitPrompt = !quitPrompt;
                    }
                    return;
                case 22:
                    // checkButtonsReady() gates every key in this state. Until it returns true,
                    // input is ignored rather than deferred.
                    if (checkButtonsReady()) {
                        inputCode = ((XMain) game).inputPressed;
                        // Confirm and back both rebuild the same buttons and side. They differ
                        // only in canContinue: confirm clears it and back sets it.
                        if (inputCode != 1 && inputCode != 7 && inputCode != 15) {
                            if (inputCode == 2 || inputCode == 21) {
                                hideButtons();
                                setButtons(true, true, true, backLabel, hintText);
                                setSide(4);
                                canContinue = true;
                                return;
                            }
                            return;
                        }
                        hideButtons();
                        setButtons(true, true, true, backLabel, hintText);
                        setSide(4);
                        canContinue = false;
                        return;
                    }
                    return;
                case 10:
                    inputCode = ((XMain) game).inputPressed;
                    if (inputCode == 1 || inputCode == 7 || inputCode == 15) {
                        // isDirty is toggled by back, so it acts as the highlighted choice of a
                        // two-way prompt. Confirm closes the dialog when it is set and goes to
                        // state 25 otherwise.
                        if (isDirty) {
                            closeDialog();
                        } else {
                            setState2(25);
                        }
                        return;
                    }
                    if (inputCode == 2 || inputCode == 21) {
                        isDirty = !isDirty;
                    }
                    return;
                case 9:
                    inputCode = ((XMain) game).inputPressed;
                    if (inputCode == 1 || inputCode == 7 || inputCode == 15) {
                        setState2(10);
                        // introFrame is set after setState2(10). Any value setState2 assigns to it
                        // is overwritten with 9.
                        introFrame = 9;
                    } else if (inputCode == 2 || inputCode == 21) {
                        closeDialog();
                    }
                    return;
                case 19:
                    inputCode = ((XMain) game).inputPressed;
                    if (inputCode == 2 || inputCode == 21) {
                        hideButtons();
                        canConfirm = false;
                        setState2(18);
                    } else if (inputCode == 4 || inputCode == 18) {
                        setState2(20);
                    }
                    return;
                case 2:
                    inputCode = ((XMain) game).inputPressed;
                    if (inputCode == 21) {
                        isBlocked = !isBlocked;
                        return;
                    }
                    // States 1, 2, 16 and 4 share one pattern. Key 21 toggles isBlocked, which
                    // shows a quit overlay. While the overlay is up, confirm destroys the game and
                    // 2 dismisses it. Only key 21 toggles before the -1 check, so it works even
                    // with the overlay down.
                    if (((XMain) game).inputPressed != -1)
                        if (isBlocked) {
                            inputCode = ((XMain) game).inputPressed;
                            if (inputCode != 1 && inputCode != 15 && inputCode != 7) {
                                if (((XMain) game).inputPressed == 2) {
                                    isBlocked = !isBlocked;
                                    return;
                                }
                                return;
                            }
                            game.destroy();
                            return;
                        } else {
                            // Any key other than 21 advances state 2 to 16 when the overlay is
                            // down. In the same way, state 1 advances to 2.
                            setState2(16);
                            return;
                        }
                    return;
                case 1:
                    inputCode = ((XMain) game).inputPressed;
                    if (inputCode == 21) {
                        isBlocked = !isBlocked;
                        return;
                    }
                    if (((XMain) game).inputPressed != -1)
                        if (isBlocked) {
                            inputCode = ((XMain) game).inputPressed;
                            if (inputCode != 1 && inputCode != 15 && inputCode != 7) {
                                if (((XMain) game).inputPressed == 2) {
                                    isBlocked = !isBlocked;
                                    return;
                                }
                                return;
                            }
                            game.destroy();
                            return;
                        } else {
                            setState2(2);
                            return;
                        }
                    return;
                case 3:
                    inputCode = ((XMain) game).inputPressed;
                    if (inputCode == 1 || inputCode == 7 || inputCode == 15) {
                        // With the overlay down, confirm and 2 are a yes/no choice. Both write
                        // config.optionEnabled and move on to state 1. With the overlay up, the
                        // same keys quit or dismiss instead.
                        if (!isBlocked) {
                            game.config.optionEnabled = true;
                            setState2(1);
                            return;
                        }
                        game.destroy();
                        return;
                    }
                    if (inputCode == 2) {
                        if (!isBlocked) {
                            game.config.optionEnabled = false;
                            setState2(1);
                            return;
                        }
                        isBlocked = !isBlocked;
                        return;
                    }
                    if (inputCode == 21) {
                        isBlocked = !isBlocked;
                    }
                    return;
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
                            // backLabel.
                            setButtons(true, false, true, "", hintText);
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
                    inputCode = ((XMain) game).inputPressed;
                    if (inputCode == 1 || inputCode == 7 || inputCode == 15) {
                        // A confirm on the last level of chapter 5 (levelCounts[5] - 1) marks
                        // finalLevel and closes the dialog. Every other confirm goes to state 13.
                        // refreshResultScreen() runs after every poll in this state, with or
                        // without a key.
                        if (game.progress.chapter() == 5 && game.progress.level == game.progress.levelCounts[5] - 1) {
                            finalLevel = true;
                            closeDialog();
                        } else {
                            setState2(13);
                        }
                    }
                    refreshResultScreen();
                    return;
                case 16:
                    inputCode = ((XMain) game).inputPressed;
                    if (inputCode == 21) {
                        isBlocked = !isBlocked;
                        return;
                    }
                    if (((XMain) game).inputPressed != -1)
                        if (isBlocked) {
                            inputCode = ((XMain) game).inputPressed;
                            if (inputCode != 1 && inputCode != 15 && inputCode != 7) {
                                if (((XMain) game).inputPressed == 2) {
                                    isBlocked = !isBlocked;
                                    return;
                                }
                                return;
                            }
                            game.destroy();
                            return;
                        } else {
                            // With the overlay down, any key moves to side 6. This is skipped
                            // while confirmPressed or blocked is set, so the step cannot repeat.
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
                        confirmOpen = false;
                        setButtons(true, false, true, "", hintText);
                        setSide(4);
                        return;
                    }
                    return;
                case 15:
                    // While a transition animation runs, updateAnimation() is driven by polling
                    // and all keys are swallowed.
                    if (animating) {
                        updateAnimation();
                        return;
                    }
                    if (inSubmenu) {
                        inputCode = ((XMain) game).inputPressed;
                        if (inputCode == 1) {
                            // levelInfo is indexed by cursorIndex - 1, so cursorIndex must be at
                            // least 1 in this state. nextItem walks the lines of that entry.
                            // Confirm only closes on the last line, and forward keys advance until
                            // the last line, then close.
                            if (nextItem >= levelInfo[cursorIndex - 1].length - 1) {
                                isClosing = true;
                                if (inSubmenu) {
                                    inSubmenu = false;
                                    pendingUnlock = false;
                                    // needsUpdate is set only when leaving the submenu. It makes
                                    // progress.update() run after the switch back to state 14.
                                    needsUpdate = true;
                                }
                                setState2(14);
                                if (needsUpdate) {
                                    game.progress.update();
                                    return;
                                }
                            }
                            return;
                        }
                        if (inputCode == 2 || inputCode == 21) {
                            // Back only sets isClosing here. The state change is left to whatever
                            // acts on that flag.
                            isClosing = true;
                            return;
                        }
                        if (inputCode == 4 || inputCode == 7 || inputCode == 15 || inputCode == 18) {
                            if (nextItem < levelInfo[cursorIndex - 1].length - 1) {
                                nextItem++;
                                activeButton.setText(levelInfo[cursorIndex - 1][nextItem], 0, 2);
                                return;
                            }
                            isClosing = true;
                            if (inSubmenu) {
                                inSubmenu = false;
                                pendingUnlock = false;
                                needsUpdate = true;
                            }
                            setState2(14);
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
                            if (canUseCell()) {
                                if (animation != null) {
                                    animation = null;
                                }
                                // Each confirm replaces the previous Gate with a new one spanning
                                // the two button positions. The last argument is 120. hoverIndex
                                // 16 is out of range for the 0..15 grid, so no cell is selected
                                // for it.
                                animation = new Gate(game, buttonY[0], buttonY[1], buttonX[0], buttonX[1], 120);
                                if (hoverIndex != 16) {
                                    selectCell(hoverIndex, game.progress.itemCounts[hoverIndex]);
                                    return;
                                }
                                return;
                            }
                            return;
                        case 5:
                        case 14:
                            // hoverIndex ranges over 0..15. bestScore is used as the first visible
                            // row of a six-row window. Moving left scrolls the window up when the
                            // cursor passes above it. For example, hoverIndex 3 with bestScore 4
                            // gives bestScore 3.
                            if (hoverIndex > 0) {
                                hoverIndex--;
                            }
                            if (hoverIndex >= bestScore) {
                                return;
                            }
                            bestScore--;
                            return;
                        case 6:
                        case 16:
                            if (hoverIndex < 15) {
                                hoverIndex++;
                            }
                            // The window scrolls down once the cursor is six or more past its top.
                            // For example, hoverIndex 6 with bestScore 0 gives bestScore 1.
                            if (hoverIndex - bestScore < 6) {
                                return;
                            }
                            bestScore++;
                            return;
                        case 2:
                        case 21:
                            if (pendingUnlock) {
                                // Backing out with pendingUnlock set marks the entry completed and
                                // no longer available. Entries 1, 4, 5 and 7 also unlock slots 0
                                // to 3 in that order, and entry 1 sets firstUnlocked as well.
                                game.progress.available[cursorIndex] = false;
                                game.progress.completed[cursorIndex] = true;
                                if (cursorIndex == 1) {
                                    game.progress.unlocked[0] = true;
                                    game.progress.firstUnlocked = true;
                                } else if (cursorIndex == 4) {
                                    game.progress.unlocked[1] = true;
                                } else if (cursorIndex == 5) {
                                    game.progress.unlocked[2] = true;
                                } else if (cursorIndex == 7) {
                                    game.progress.unlocked[3] = true;
                                }
                            }
                            setState2(14);
                            if (needsUpdate) {
                                game.progress.update();
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                case 13:
                    inputCode = ((XMain) game).inputPressed;
                    if (inputCode == 1 || inputCode == 7 || inputCode == 15) {
                        // A confirm is ignored while a submission is in flight, so options cannot
                        // open twice.
                        if (!game.submitting) {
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
                        // A reset needs two confirms. The first, on cursor 0, arms isPending2 and
                        // the second calls progress.reset(). Back disarms it, and up/down are
                        // locked while it is armed.
                        if (isPending2) {
                            game.progress.reset();
                            hideButtons();
                            setButtons(true, true, true, backLabel, hintText);
                            setSide(4);
                            canContinue = false;
                            // XMain.isGameFinished is cleared along with the progress, so the
                            // finished flag does not outlive the reset.
                            XMain.isGameFinished = false;
                            return;
                        } else if (menu.cursor == 0) {
                            isPending2 = true;
                            return;
                        } else if (menu.cursor == 1) {
                            hideButtons();
                            setButtons(true, true, true, backLabel, hintText);
                            setSide(4);
                            canContinue = false;
                        }
                        return;
                    } else if (inputCode == 2 || inputCode == 21) {
                        if (isPending2) {
                            isPending2 = false;
                            confirmOpen = false;
                            return;
                        }
                        hideButtons();
                        setButtons(true, true, true, backLabel, hintText);
                        setSide(4);
                        canContinue = true;
                        return;
                    } else if (inputCode == 3 || inputCode == 12) {
                        if (!isPending2) {
                            moveCursorUp();
                        }
                        return;
                    } else if (inputCode == 4 || inputCode == 18) {
                        if (!isPending2) {
                            moveCursorDown();
                        }
                        return;
                    }
                    return;
                case 101:
                    inputCode = ((XMain) game).inputPressed;
                    if (inputCode == 1 || inputCode == 7 || inputCode == 15) {
                        // Confirm falls through to the shared close code at the end only while
                        // confirmPending is set. Without it, confirm goes to state 26, unless a
                        // pending message is declined by confirmDialog2().
                        if (!confirmPending) {
                            if (hasMessage && !confirmDialog2()) {
                                return;
                            }
                            setState2(26);
                            return;
                        }
                    } else if (inputCode == 2 || inputCode == 21) {
                        if (confirmPending) {
                            confirmPending = false;
                            return;
                        }
                        // Back first closes an open confirmPending. If introShown, back opens
                        // confirmPending instead. Otherwise it falls through and closes the screen
                        // with the cursor reset to 0.
                        if (introShown) {
                            confirmPending = true;
                            return;
                        }
                    } else {
                        return;
                    }
                    isClosing2 = false;
                    hideButtons();
                    setButtons(true, true, true, backLabel, hintText);
                    setSide(4);
                    menu.cursor = 0;
                    return;
                case 17:
                    inputCode = ((XMain) game).inputPressed;
                    if (inputCode == 1 || inputCode == 7 || inputCode == 15) {
                        // On a nonzero difficulty, points are restored from fallbackValue before
                        // continuing to state 9.
                        if (game.progress.difficulty != 0) {
                            game.progress.points = fallbackValue;
                        }
                        setState2(9);
                        return;
                    }
                    if (inputCode == 2 || inputCode == 21) {
                        closeDialog();
                    }
                    return;
                case 14:
                case 0x72:
                    if (animating) {
                        updateAnimation();
                        // cooldown is -1 while the animation cannot be skipped. Otherwise back
                        // during the animation closes the dialog, and hides the hint once entry 1
                        // is completed.
                        if (cooldown != -1 && animating) {
                            inputCode = ((XMain) game).inputPressed;
                            if (inputCode == 2 || inputCode == 21) {
                                if (game.progress.completed[1]) {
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
                            if (game.progress.available[cursorIndex] && !holdingKey) {
                                // A purchase needs 25 points. With fewer, a status page is held
                                // open instead of entering state 15. holdingKey blocks navigation
                                // until each line from buildStatusLines() has been stepped
                                // through.
                                if (game.progress.points < 25) {
                                    holdingKey = true;
                                    holdCount = 0;
                                    return;
                                }
                                setState2(15);
                            }
                            return;
                        case 2:
                        case 21:
                            closeDialog();
                            return;
                        case 4:
                        case 18:
                            if (game.progress.available[cursorIndex] && holdingKey) {
                                holdCount++;
                                if (holdCount >= buildStatusLines().length) {
                                    holdingKey = false;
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
                            if (!holdingKey) {
                                // menuIndex wraps around enabledSlots. cursorIndex always takes
                                // its value from there, so it stays on an enabled entry.
                                // enabledSlots must not be empty.
                                if (menuIndex <= 0) {
                                    menuIndex = enabledSlots.length - 1;
                                } else {
                                    menuIndex--;
                                }
                                cursorIndex = enabledSlots[menuIndex];
                                state = 0x0e;
                            }
                            return;
                        case 6:
                        case 16:
                            if (!holdingKey) {
                                if (menuIndex >= enabledSlots.length - 1) {
                                    menuIndex = 0;
                                } else {
                                    menuIndex++;
                                }
                                cursorIndex = enabledSlots[menuIndex];
                            }
                            // The page resets to 0x0e on this key even while holdingKey is set.
                            // Moving left resets it only when not holding.
                            state = 0x0e;
                            return;
                        case 7:
                        case 15:
                            if (game.progress.available[cursorIndex]) {
                                if (holdingKey) {
                                    holdCount++;
                                    if (holdCount >= buildStatusLines().length) {
                                        holdingKey = false;
                                    }
                                    return;
                                }
                                if (game.progress.points < 25) {
                                    holdingKey = true;
                                    holdCount = 0;
                                    return;
                                }
                                setState2(15);
                            }
                            return;
                        default:
                            return;
                    }
                case 28:
                    inputCode = ((XMain) game).inputPressed;
                    if (inputCode == 1 || inputCode == 7 || inputCode == 15) {
                        // The chosen save slot is published through TextMetrics.selectedSlot
                        // before loadData() reads it. The calls that follow build the game and its
                        // UI in order: data, menu text, game start, slots, panels, layout. After
                        // that the flow enters state 3.
                        TextMetrics.selectedSlot = menu.cursor; //загрузка из меню
                        game.loaded = true;

                        game.loadData();
                        loadMenuText();
                        game.startGame();
                        GameHost.prepare();

                        setupSlots();setupPanels();
                        layoutPanels();
                        setState2(3);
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
                            // menuPage steps by 20 through 0..60, so menuPage / 20 gives an item
                            // index of 0..3. That index selects both the unlock flag and the
                            // credits line.
                            if (game.progress.unlocked[menuPage / 20]) {
                                setState2(19);
                                activeSlot = menuPage / 20;
                                return;
                            }
                            return;
                        } else if (inputCode == 2 || inputCode == 21) {
                            hideButtons();
                            setButtons(true, false, true, "", hintText);
                            setSide(4);
                            return;
                        } else if (inputCode == 3 || inputCode == 12) {
                            if (menuPage > 0) {
                                menuPage -= 20;
                            } else {
                                menuPage = 60;
                            }
                            // The sparkle spans the centred text of the selected line, starting 6
                            // px further left. Its y tracks menuPage, so each item sits 20 px
                            // lower. For example, menuPage 40 gives centerY + 10.
                            startSparkle(
                                    game.config.centerX -
                                            TextMetrics.stringWidth(2, creditsLines[menuPage / 20]) / 2 - 6,
                                    game.config.centerX +
                                            TextMetrics.stringWidth(2, creditsLines[menuPage / 20]) / 2,
                                    game.config.centerY + menuPage - 7 - 23);
                            return;
                        } else if (inputCode == 4 || inputCode == 18) {
                            if (menuPage < 60) {
                                menuPage += 20;
                            } else {
                                menuPage = 0;
                            }
                            startSparkle(
                                    game.config.centerX -
                                            TextMetrics.stringWidth(2, creditsLines[menuPage / 20]) / 2 - 6,
                                    game.config.centerX +
                                            TextMetrics.stringWidth(2, creditsLines[menuPage / 20]) / 2,
                                    game.config.centerY + menuPage - 7 - 23);
                            return;
                        }
                        return;
                    }
                    return;
                case 20:
                case 0xc9:
                    inputCode = ((XMain) game).inputPressed;
                    if (inputCode == 2 || inputCode == 21) {
                        hideButtons();
                        canConfirm = false;
                        setState2(18);
                        return;
                    } else if (inputCode == 3 || inputCode == 12) {
                        // States 20 and 0xc9 form a two-page view reached from 19. Up steps back
                        // toward 19 and down goes from 20 to 0xc9. Back always returns to the 18
                        // menu.
                        if (state == 20) {
                            setState2(19);
                            return;
                        }
                        if (state == 0xc9) {
                            setState2(20);
                        }
                        return;
                    } else if (inputCode == 4 || inputCode == 18) {
                        if (state == 20) {
                            setState2(0xc9);
                        }
                        return;
                    }
                    return;

                case 5:
                    if (!checkButtonsReady()) {
                        return;
                    } else if (exitPrompt) {
                        inputCode = ((XMain) game).inputPressed;
                        if (inputCode == 1 || inputCode == 7 || inputCode == 15) {
                            // With GameHost.linkEnabled, the first confirm only sets
                            // exitRequested. A later confirm opens the link when there is one.
                            // Back then quits instead of cancelling. Without links, confirm quits
                            // immediately.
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
                                exitPrompt = false;
                                return;
                            }
                            exitPrompt = false;
                            return;
                        }
                        return;
                    } else {
                        inputCode = ((XMain) game).inputPressed;
                        if (inputCode == 1 || inputCode == 7 || inputCode == 15) {
                            handleSelect();
                            return;
                        } else if (inputCode == 2 || inputCode == 21) {
                            // Back first clears the confirmed or canceled sub-state. Only with
                            // neither set does it raise the exit prompt.
                            if (confirmed) {
                                confirmed = false;
                                return;
                            } else if (canceled) {
                                canceled = false;
                                return;
                            } else {
                                exitPrompt = true;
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
                    XMain.addDebugInfo(new StringBuffer().append("i:").append(((XMain) game).inputPressed).toString());
                    inputCode = ((XMain) game).inputPressed;
                    if (inputCode == 1 || inputCode == 7 || inputCode == 15) {
                        game.submitting = true;
                        return;
                    } else if (inputCode == 2 || inputCode == 20 || inputCode == 21) {
                        XMain.addDebugInfo("clear");
                        // The entry holds at most two letters. Letters are 'A' (65) to 'Z' (90),
                        // stored in digitDelays. Back pops the last letter into currentChar for
                        // editing and blanks its slot with a space (0x20).
                        if (digitIndex <= 0) {
                            return;
                        }
                        digitIndex--;
                        currentChar = digitDelays[digitIndex];
                        digitDelays[digitIndex] = 0x20;
                        return;
                    } else if (inputCode == 3 || inputCode == 12) {
                        if (currentChar <= 65) {
                            return;
                        }
                        currentChar--;
                        return;
                    } else if (inputCode != 4 && inputCode != 18) {
                        // Keys 5/14 are accepted but do nothing. Keys 6/16 commit currentChar
                        // while fewer than two letters are stored.
                        if (inputCode != 5 && inputCode != 14) {
                            if (inputCode != 6 && inputCode != 16) {
                                return;
                            }
                            if (digitIndex >= 2) {
                                return;
                            }
                            digitDelays[digitIndex] = currentChar;
                            digitIndex++;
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
                            setButtons(true, true, true, backLabel, hintText);
                            setSide(4);
                            canContinue = false;
                            return;
                        } else if (inputCode == 2 || inputCode == 21) {
                            gameOver = false;
                            isClosing2 = false;
                            hideButtons();
                            setButtons(true, true, true, backLabel, hintText);
                            setSide(4);
                            canContinue = true;
                            return;
                        } else if (inputCode == 3 || inputCode == 12) {
                            moveCursorUp();
                            game.refresh();
                            // Each cursor move flips hasSaveGame. This keeps it in step with a
                            // two-item menu, so it is only correct while the menu has exactly two
                            // entries.
                            hasSaveGame = !hasSaveGame;
                            return;
                        } else if (inputCode == 4 || inputCode == 18) {
                            moveCursorDown();
                            game.refresh();
                            hasSaveGame = !hasSaveGame;
                            return;
                        }
                        return;
                    }
                    return;
                case 7:
                    if (checkButtonsReady()) {
                        inputCode = ((XMain) game).inputPressed;
                        if (inputCode != 2 && inputCode != 21) {
                            return;
                        }
                        hideButtons();
                        setButtons(true, false, true, "", hintText);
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
                                setButtons(true, false, true, "", hintText);
                                setSide(4);
                                return;
                            } else if (inputCode == 3 || inputCode == 12) {
                                // The dialog scrolls before the bound check. hintIndex is clamped
                                // to 0..scrollMax() on its own.
                                cancelDialog.scroll(-1);
                                if (hintIndex <= 0) {
                                    return;
                                }
                                hintIndex--;
                                return;
                            } else if (inputCode != 4 && inputCode != 18) {
                                return;
                            } else {
                                cancelDialog.scroll(1);
                                if (hintIndex >= cancelDialog.scrollMax()) {
                                    return;
                                }
                                hintIndex++;
                                return;
                            }
                        }
                    }
                    return;
                case 4:
                    inputCode = ((XMain) game).inputPressed;
                    if (inputCode == 21) {
                        isBlocked = !isBlocked;
                        return;
                    }
                    if (((XMain) game).inputPressed != -1)
                        if (isBlocked) {
                            inputCode = ((XMain) game).inputPressed;
                            if (inputCode != 1 && inputCode != 15 && inputCode != 7) {
                                if (((XMain) game).inputPressed == 2) {
                                    isBlocked = !isBlocked;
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
                    inputCode = ((XMain) game).inputPressed;
                    if (inputCode == 1 || inputCode == 7 || inputCode == 15) {
                        // State 999 is entered only through confirm, which goes to the name entry
                        // in state 102.
                        setState2(102);
                    }
                    return;
                default:
                    break;
            }
            return;
        }
        // paused: handle the pause menu
        updatePause();
        if (!confirmMode && !exitMode && !helpRequested && !settingsMode) {
            switch (((XMain) game).inputPressed) {
                case 1:
                case 7:
                case 15:
                    switch (menu.selectedIndex()) {
                        case 0:
                            game.paused = false;
                            return;
                        // Settings is reached through game.screen rather than this, so it acts on
                        // whichever screen the host currently holds.
                        case 1:
                            settingsMode = true;
                            game.screen.confirmOpen = false;
                            game.screen.resetView();
                            return;
                        case 2:
                            helpRequested = true;
                            showHelp();
                            return;
                        case 3:
                            restartRequested = true;
                            return;
                        case 4:
                            // Exit only raises exitMode. Leaving the game is handled by the exit
                            // sub-screen.
                            exitMode = true;
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                case 21:
                    game.paused = false;
                    return;
                default:
                    break;
            }
        }
    }

}
