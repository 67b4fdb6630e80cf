import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {

    private GameHost game;
    public int menuIndex2;

    public int posY;

    public int state;

    private Image titleImage, cursorImage, titleImage2, arrowImage;
    private String title, subtitle, footer, actionLabel, caption2, label;
    private int cursorIndex;
    private String[][] labels;
    private String[] helpLines, descriptions;
    public int animOffset;
    private String[] itemNames;
    private Image[] frames;
    private int arrowOffset = 25;

    public ItemList menu;

    String bodyKey;
    String helpText;
    String caption;
    String cancelKey;

    short tileData[][];
    public int cols;
    public int animFrame;
    public int depth;

    private int[][] cellRanges;

    private int holdCount;
    private String[] helpText2;
    private int[] enabledSlots;
    private boolean holdingKey;
    private int buyCount;
    private boolean waiting;
    private int[][] enemySpawns;
    private int[] buttonX;
    private int hoveredSlot;
    private int[] buttonY;
    private Gate animation;
    private int hoverIndex;
    private int bestScore;
    private int[][] offsetTable = {
        {-74, -38},
        {-60, -38},
        {33, -42},
        {70, -40},
        {-78, 0},
        {-40, 0},
        {34, -1},
        {75, -7}
    };
    private String heading;
    private int hintIndex = 0;
    private String[] buttons2;
    private String[] creditsLines;
    private String[] buttonLabels2;
    public Button button;
    boolean gameOver = false;
    private int panelHeight = 100;
    private Button cancelDialog = null;

    public int getFrameType() {
        if (!gameOver) {
            if (game.progress.getStage() == 8 || game.progress.getStage() == 9 || game.progress.getStage() == 10 || game.progress.getStage() == 7 || game.progress.getStage() == 3) {
                return 8;
            }
        }
        return 5;
    }

    private String[] buildStatusLines() {
        String[] lines;
        return lines = new String[]{helpText2[0] + " " + 25 + " " + helpText2[1] + " " + game.progress.credits + helpText2[2], helpText2[3]};
    }

    private void buildCostTable() {
        if (enemySpawns != null) {
            enemySpawns = null;
        }
        // One row per requirement from frameData[cursorIndex] skipping row 0; a row with length 1
        // gives an empty table, so every cost loop below does nothing and allCostsMet returns
        // true.
        enemySpawns = new int[frameData[cursorIndex].length - 1][2];
        for (int i = 0; i < enemySpawns.length; i++) {
            enemySpawns[i][0] = frameData[cursorIndex][i + 1][0];
            enemySpawns[i][1] = frameData[cursorIndex][i + 1][1];
        }
    }

    private void buildEnabledSlots() {
        if (enabledSlots != null) {
            enabledSlots = null;
        }
        int count = 0;
        // Only the first 8 entries of owned and available are looked at, matching the 8 rows of
        // offsetTable.
        for (int i = 0; i < 8; i++) {
            if (game.progress.owned[i] || game.progress.available[i]) {
                count++;
            }
        }
        int j = 0;
        // With nothing owned or available the list still holds slot 0, so callers can index
        // enabledSlots[0] without a length check.
        if (count == 0) {
            enabledSlots = new int[1];
            enabledSlots[0] = 0;
            return;
        }
        enabledSlots = new int[count];
        // Second pass fills in ascending slot order; for example owned {1,4} and available {6}
        // give {1, 4, 6}.
        for (int i = 0; i < 8; i++) {
            if (game.progress.owned[i] || game.progress.available[i]) {
                enabledSlots[j++] = i;
            }
        }
    }

    /**
     * Sets buyCount to the smaller of the remaining need and the amount on hand; for example need
     * 5, placed 2, available 4 gives min(3, 4) = 3. An item that is not in the table gives 0.
     */
    private void canBuyWithAvailable(int item, int available) {
        for (int i = 0; i < enemySpawns.length; i++) {
            if (enemySpawns[i][0] == item) {
                // Goes negative if more were placed than required, and then buyCount is negative
                // too.
                int max = enemySpawns[i][1] - game.progress.placedItems[item];
                buyCount = max < available ? max : available;
                return;
            }
        }
        buyCount = 0;
    }

    /**
     * True only when every required item has reached its count; an empty cost table counts as met.
     */
    private boolean allCostsMet() {
        for (int i = 0; i < enemySpawns.length; i++) {
            if (game.progress.placedItems[enemySpawns[i][0]] < enemySpawns[i][1]) {
                return false;
            }
        }
        return true;
    }

    private void deductCredits() {
        // The fixed price of 25 matches the 25 shown in buildStatusLines and the credits >= 25
        // check in drawSelectedLabel; no floor at zero is applied here.
        game.progress.credits = game.progress.credits - 25;
    }

    /**
     * Returns false while an animation is still running so a second target is not picked mid-move.
     * When true, buttonX holds the source point in the inventory row and buttonY the target point
     * in the cost row.
     */
    private boolean findHoveredCost() {
        if (animation != null && !animation.isDone()) {
            return false;
        }
        for (int i = 0; i < enemySpawns.length; i++) {
            if (hoverIndex == enemySpawns[i][0]
                    && game.progress.placedItems[enemySpawns[i][0]] < enemySpawns[i][1]
                    && game.progress.inventory[hoverIndex] > 0) {
                // Same x formula as drawSlotCounts: the row begins 85 px left of center, 34 px per
                // slot, offset by bestScore as the first visible slot.
                buttonX[0] = game.screen.centerX - 85 + (hoverIndex - bestScore) * 34;
                buttonX[1] = game.screen.centerY + 88;
                // Cost entries are centered on centerX at 34 px spacing; for example 3 entries put
                // i = 0 at centerX - 34 and i = 2 at centerX + 34.
                buttonY[0] = game.screen.centerX - (enemySpawns.length - 1) * 34 / 2 + i * 34;
                buttonY[1] = game.screen.centerY - 60;
                hoveredSlot = hoverIndex;
                return true;
            }
        }
        return false;
    }

    public void drawAt(Graphics graphics, int x, int y) {
        setPosition(19, 0);
        GameHost.spriteRenderer.drawFrame(graphics, 3, this, 0, x, y);
    }

    private void drawCostCounters(Graphics ga) {
        // Offset of the first cost icon so the row is centered; 4 entries give -(3 * 34) / 2 =
        // -51.
        int centerX = -((enemySpawns.length - 1) * 34) / 2;
        // blink: visible on two of every four ticks
        if (game.tick % 4 < 2) {
            for (int i = 0; i < enemySpawns.length; i++) {
                drawLocked(ga, enemySpawns[i][0], game.screen.centerX + centerX + i * 34, game.screen.centerY - 60);

                String szCost = new StringBuffer().append(game.progress.placedItems[enemySpawns[i][0]]).append("/").append(enemySpawns[i][1]).toString();
                TextRenderer.drawString(ga, szCost, game.screen.centerX + centerX + i * 34 - TextMetrics.stringWidth(3, szCost) / 2, game.screen.centerY - 60 + 17, 20, 3);
            }
        }
    }

    private void drawCosts(Graphics graphics) {
        int startX = -((enemySpawns.length - 1) * 34) / 2;
        for (int i = 0; i < enemySpawns.length; i++) {
            // An entry that has reached its count is drawn normally; any other is drawn with the
            // locked frame.
            if (game.progress.placedItems[enemySpawns[i][0]] >= enemySpawns[i][1]) {
                drawSlot(graphics, enemySpawns[i][0], game.screen.centerX + startX + i * 34, game.screen.centerY - 60);
            } else {
                drawLocked(graphics, enemySpawns[i][0], game.screen.centerX + startX + i * 34, game.screen.centerY - 60);
            }

            String str = new StringBuffer().append(game.progress.placedItems[enemySpawns[i][0]]).append("/").append(enemySpawns[i][1]).toString();
            // The "placed/required" text is centered under its icon, 17 px below the icon row.
            TextRenderer.drawString(graphics, str, game.screen.centerX + startX + i * 34 - TextMetrics.stringWidth(3, str) / 2, game.screen.centerY - 60 + 17, 20, 3);
        }
    }

    private void drawSlotCounts(Graphics gg) {
        // Only six of the 16 inventory slots, starting at bestScore, are drawn; the rest are
        // skipped, which gives a scrolling window.
        for (int slot = 0; slot < 16; slot++) {
            if (slot >= bestScore && slot < bestScore + 6) {
                if (game.progress.inventory[slot] > 0) {
                    drawSlot(gg, slot, game.screen.centerX - 85 + (slot - bestScore) * 34, game.screen.centerY + 88);
                } else {
                    drawLocked(gg, slot, game.screen.centerX - 85 + (slot - bestScore) * 34, game.screen.centerY + 88);
                }

                TextRenderer.drawString(gg, new StringBuffer().append("").append(game.progress.inventory[slot]).toString(), game.screen.centerX - 85 + (slot - bestScore) * 34 - TextMetrics.stringWidth(3, new StringBuffer().append("").append(game.progress.inventory[slot]).toString()) / 2, game.screen.centerY + 88 + 17, 20, 3);
            }
        }
    }

    public void drawSlot(Graphics g, int slotIdx, int x, int y) {
        setPosition(14, slotIdx);
        GameHost.spriteRenderer.drawFrame(g, 3, this, 0, x, y);
    }

    public void drawSlotMarker(Graphics g, int slotIdx, int x, int y) {
        setPosition(20, slotIdx);
        GameHost.spriteRenderer.drawFrame(g, 3, this, 0, x, y);
    }

    private void drawLocked(Graphics graphics, int i, int x, int y) {
        setPosition(17, i);

        GameHost.spriteRenderer.drawFrame(graphics, 3, this, 0, x, y);
    }

    private void drawSelectedLabel(Graphics gg) {
        drawTextBox(gg);
        // While holdingKey is set, the purchase status text for page holdCount is shown in place
        // of the item label.
        if (!holdingKey) {
            if (game.progress.available[cursorIndex] || game.progress.owned[cursorIndex]) {
                // Owned slots show their label even when credits are below the price of 25.
                if (game.progress.credits >= 25 || game.progress.owned[cursorIndex]) {
                    if (state == 14) {
                        setText(labels[cursorIndex][0]);
                        // Before showing the continue hint, labels with more than one page are
                        // checked; in any state other than 14 the second page is shown.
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
                    // Available but unaffordable: the help line for this slot is shown. Slots that
                    // are neither owned nor available show only the text box.
                    setText(helpLines[cursorIndex]);
                    button.paint(gg, 20);

                }
            }
        } else {
            setText(buildStatusLines()[holdCount]);
            button.paint(gg, 20);

            drawContinueArrow(gg);
            return;
        }
    }

    private void drawPlaceholder(Graphics graphics, int x, int i, int j) {
        setPosition(13, x);
        GameHost.spriteRenderer.drawFrame(graphics, 3, this, game.getAnimFrame(3, this), i, j);
    }

    private void drawSlots(Graphics graphics) {
        for (int i = 0; i < 8; i++) {
            if (game.progress.owned[i]) {
                drawPlaceholder(graphics, i, game.screen.centerX + offsetTable[i][0], game.screen.centerY + offsetTable[i][1]);
            } else if (game.progress.available[i]) {
                drawOwned(graphics, i, game.screen.centerX + offsetTable[i][0], game.screen.centerY + offsetTable[i][1]);
            }
        }
    }

    private void drawOwned(Graphics graphics, int x, int i, int j) {
        setPosition(16, x);
        GameHost.spriteRenderer.drawFrame(graphics, 3, this, 0, i, j);
    }

    private void drawSelection(Graphics graphics) {
        // Selection frames sit 8 frames after the owned frames in group 16, one per slot.
        setPosition(16, cursorIndex + 8);
        GameHost.spriteRenderer.drawFrame(graphics, 3, this, 0, game.screen.centerX + offsetTable[cursorIndex][0], game.screen.centerY + offsetTable[cursorIndex][1]);
    }

    private void drawCenteredText(Graphics g, String s) {
        int x = game.screen.centerX - TextMetrics.stringWidth(2, s) / 2;
        int y = game.screen.centerY;
        TextRenderer.drawString(g, s, x, y - (TextMetrics.fontHeight(2) / 2), 20, 2);
    }

    private void drawCenteredLines(Graphics g, String[] cl) {
        // Block is vertically centered on a line pitch of font height + 3; an odd count adds half
        // a pitch, so the middle line sits on centerY.
        int startY = game.screen.centerY - (cl.length / 2 * (TextMetrics.fontHeight(2) + 3) + (cl.length % 2 * (TextMetrics.fontHeight(2) + 3) / 2));
        for (int i = 0; i < cl.length; i++) {
            TextRenderer.drawString(g, cl[i], game.screen.centerX - TextMetrics.stringWidth(2, cl[i]) / 2, startY + i * (TextMetrics.fontHeight(2) + 3), 20, 2);
        }
    }

    private void drawWrappedText(Graphics g, String text, int y) {
        String sl[] = null;
        // Text wider than the screen is split into exactly two lines; any leftover past sl[1] is
        // not drawn.
        if (TextMetrics.stringWidth(0, text) > ((XMain) XMain.getInstance()).width) {
            sl = breakTextAt(((XMain) XMain.getInstance()).width, text, 0);
            TextRenderer.drawString(g, sl[0], (((XMain) XMain.getInstance()).width - TextMetrics.stringWidth(0, sl[0])) / 2, y, 20, 0);
            TextRenderer.drawString(g, sl[1], (((XMain) XMain.getInstance()).width - TextMetrics.stringWidth(0, sl[1])) / 2, y + TextMetrics.fontHeight(0) + 5, 20, 0);
        } else {
            TextRenderer.drawString(g, text, game.screen.centerX - TextMetrics.stringWidth(0, text) / 2, y, 20, 0);
        }
    }

    private void drawTitleLine(Graphics g, String s, int y) {
        // The y argument is ignored; the title is always drawn at y = 77.
        TextRenderer.drawString(g, s, game.screen.centerX - TextMetrics.stringWidth(2, s) / 2, 77, 20, 2);
    }

    private void drawValueRow(Graphics g, String label, int value, int space, int rd, int y) {
        String s1 = new StringBuffer().append(label).append(":").toString();
        String s2 = new StringBuffer().append("").append(value).toString();
        setPosition(space, rd);
        GameHost.spriteRenderer.drawFrame(g, 3, this, 0, game.screen.centerX - 60 - 25, y - 13 - 5);
        TextRenderer.drawString(g, s1, game.screen.centerX - 60 - 35 + 30, y - TextMetrics.fontHeight(2) / 2, 20, 2);
        TextRenderer.drawString(g, s2, game.screen.centerX + 35 + 3 + 25, y - TextMetrics.fontHeight(0) / 2 - 4, 20, 0);
    }

    private void drawLocalizedLine(Graphics g, String label, int value, int space, int rd, int y, int row) {
        // Rows are 35 px apart starting 18 px below centerY - 35, so the y argument has no effect.
        // Space 7 is always used, not the one passed in.
        int yOffset = game.screen.centerY - 35 + 17 + row * 35;
        // Spanish labels get two leading spaces and all others get one.
        if (TextMetrics.languages[TextMetrics.languageIndex].toLowerCase().equals("es")) {
            drawValueRow(g, new StringBuffer().append("  ").append(label).toString(), value, 7, rd, yOffset);
        } else {
            drawValueRow(g, new StringBuffer().append(" ").append(label).toString(), value, 7, rd, yOffset);
        }
    }

    private void drawBadge(Graphics gg, int sy, boolean flag) {
        if (flag) {
            game.markers.drawAnimated(gg, game.screen.centerX, sy);
        } else {
            game.markers.drawStatic(gg, game.screen.centerX, sy, 5);
        }
    }

    private void drawRating(Graphics gg, int sy, boolean flag) {
        // One marker per step of the current stage, 40 px apart and centered: passed steps use
        // frame 4, the current step is animated or uses frame 5, later steps use frame 1.
        for (int i = 0; i < game.progress.stepCounts[game.progress.getStage()]; i++) {
            if (i < game.progress.currentStep) {
                game.markers.drawStatic(gg, game.screen.centerX - (game.progress.stepCounts[game.progress.getStage()] - 1) * 40 / 2 + i * 40, sy, 4);
            } else if (i == game.progress.currentStep) {
                if (flag) {
                    game.markers.drawAnimated(gg, (game.screen.centerX - (game.progress.stepCounts[game.progress.getStage()] - 1) * 40 / 2) + i * 40, sy);
                } else {
                    game.markers.drawStatic(gg, game.screen.centerX - (game.progress.stepCounts[game.progress.getStage()] - 1) * 40 / 2 + i * 40, sy, 5);
                }
            } else {
                game.markers.drawStatic(gg, game.screen.centerX - (game.progress.stepCounts[game.progress.getStage()] - 1) * 40 / 2 + i * 40, sy, 1);
            }
        }
    }

    private void drawBorderFrame(Graphics g) {
        game.paintBackground(g);
        // corners and edge midpoints, clockwise from the top left
        int[][] anchors = {{0, 0}, {game.screen.centerX, 0}, {game.screen.width, 0}, {game.screen.width, game.screen.centerY},
                {game.screen.width, game.screen.height}, {game.screen.centerX, game.screen.height}, {0, game.screen.height},
                {0, game.screen.centerY}};
        // Each anchor first has the area beyond the screen edge filled with region 1548, then
        // frame group 1 entry i is drawn on it, so the frame art stays covered when the screen
        // size does not fit the art exactly.
        for (int i = 0; i < 8; i++) {
            switch (i) {
                case 0:
                    game.screen.fillRegion(g, 1548, anchors[i][0], anchors[i][1] - 113, 40, 113);
                    game.screen.fillRegion(g, 1548, anchors[i][0] - 113, anchors[i][1], 113, 40);
                    game.screen.fillRegion(g, 1548, anchors[i][0] - 113, anchors[i][1] - 113, 113, 113);
                    break;
                case 1:
                    game.screen.fillRegion(g, 1548, anchors[i][0] - 120, anchors[i][1] - 160, 240, 160);
                    break;
                case 2:
                    game.screen.fillRegion(g, 1548, anchors[i][0] - 40, anchors[i][1] - 113, 40, 113);
                    game.screen.fillRegion(g, 1548, anchors[i][0], anchors[i][1], 113, 40);
                    game.screen.fillRegion(g, 1548, anchors[i][0], anchors[i][1] - 113, 113, 113);
                    break;
                case 3:
                    game.screen.fillRegion(g, 1548, anchors[i][0], anchors[i][1] - 160, 160, 320);
                    break;
                case 4:
                    game.screen.fillRegion(g, 1548, anchors[i][0], anchors[i][1] - 40, 113, 40);
                    game.screen.fillRegion(g, 1548, anchors[i][0] - 40, anchors[i][1], 40, 113);
                    game.screen.fillRegion(g, 1548, anchors[i][0], anchors[i][1], 113, 113);
                    break;
                case 5:
                    game.screen.fillRegion(g, 1548, anchors[i][0] - 120, anchors[i][1], 240, 160);
                    break;
                case 6:
                    game.screen.fillRegion(g, 1548, anchors[i][0] - 113, anchors[i][1] - 40, 113, 40);
                    game.screen.fillRegion(g, 1548, anchors[i][0], anchors[i][1], 40, 113);
                    game.screen.fillRegion(g, 1548, anchors[i][0] - 113, anchors[i][1], 113, 113);
                    break;
                case 7:
                    game.screen.fillRegion(g, 1548, anchors[i][0] - 160, anchors[i][1] - 160, 160, 320);
                    break;
                default:
                    break;
            }
            setPosition(1, i);
            GameHost.spriteRenderer.drawFrame(g, 3, this, 0, anchors[i][0], anchors[i][1]);
        }
    }

    private void drawPager(Graphics g) {
        drawWrappedText(g, heading, 5);
        cancelDialog.paint(g, 20);
        int y = 10;
        // Russian text needs the down arrow lower, 17 px instead of 10.
        if (TextMetrics.languages[TextMetrics.languageIndex].toLowerCase().equals("ru")) {
            y = 17;
        }
        // First page shows only the down arrow and the last page only the up arrow; middle pages
        // show both.
        if (hintIndex == 0) {
            setPosition(4, 1);
            GameHost.spriteRenderer.drawFrame(g, 3, this, 0, game.screen.centerX, game.screen.centerY + (panelHeight / 2) + y);
        } else if (hintIndex < cancelDialog.getPageCount()) {
            setPosition(4, 0);
            GameHost.spriteRenderer.drawFrame(g, 3, this, 0, game.screen.centerX, game.screen.centerY - (panelHeight / 2) - 15);
            setPosition(4, 1);
            GameHost.spriteRenderer.drawFrame(g, 3, this, 0, game.screen.centerX, game.screen.centerY + (panelHeight / 2) + y);
        } else {
            setPosition(4, 0);
            GameHost.spriteRenderer.drawFrame(g, 3, this, 0, game.screen.centerX, game.screen.centerY - (panelHeight / 2) - 15);
        }
    }

    private void drawLeftText(Graphics g, String s0) {
        int yo = 0;
        // The Russian font sits higher, so the corner labels are raised by 7 px.
        if (TextMetrics.languages[TextMetrics.languageIndex].toLowerCase().equals("ru")) {
            yo = -7;
        }
        TextRenderer.drawString(g, s0, 2, game.screen.height - TextMetrics.fontHeight(2) + yo, 20, 2);
    }

    private void drawRightText(Graphics g, String s0) {
        int yo = 0;
        if (TextMetrics.languages[TextMetrics.languageIndex].toLowerCase().equals("ru")) {
            yo = -7;
        }
        TextRenderer.drawString(g, s0, game.screen.width - 2 - TextMetrics.stringWidth(2, s0), game.screen.height - TextMetrics.fontHeight(2) + yo, 20, 2);
    }

    private static void drawCenteredTextAt(Graphics graphics, String s, int x, int y) {
        int yOffset = 0;
        if (TextMetrics.languages[TextMetrics.languageIndex].toLowerCase().equals("ru")) {
            yOffset = -4;
        }
        TextRenderer.drawString(graphics, s, x - TextMetrics.stringWidth(2, s) / 2, y + yOffset, 20, 2);
    }

    public void restart() {
        game.prepare();
        game.begin();

    }

    public void paintSparkles(Graphics g) {
        game.paintBackground(g);
        setPosition(21, 0);
        GameHost.spriteRenderer.drawFrame(g, 3, this, 0, game.screen.centerX, game.screen.centerY);
        setPosition(21, 1);
        // Each sparkle advances one frame per paint; at frame 7 it is replaced by a new random
        // one, so frames 0 to 6 are shown.
        for (int i = 0; i < cellRanges.length; i++) {
            cellRanges[i][2]++;
            if (cellRanges[i][2] >= 7) {
                cellRanges[i] = makeRandomRect();
            }
            GameHost.spriteRenderer.drawFrame(g, 3, this, cellRanges[i][2], cellRanges[i][0], cellRanges[i][1]);
        }
        XMain.paintLoading(g);
    }

    private void drawCenteredImage(Graphics g, Image im0) {
        game.screen.clear(g);
        g.drawImage(im0, game.screen.centerX - (im0.getWidth() / 2), game.screen.centerY - (im0.getHeight() / 2), 20);
    }

    private void drawHeader(Graphics g) {
        game.paintBackground(g);
        drawMessage(g);
        drawLeftText(g, subtitle);
        drawRightText(g, footer);
    }

    private void drawTitleImage(Graphics g) {
        game.screen.clear(g);
        g.drawImage(titleImage2, game.screen.centerX - titleImage2.getWidth() / 2, -9, 20);
    }

    private void drawList(Graphics g) {
        ItemList grp = menu;
        int drawX = game.screen.centerX;
        int drawY = 1;
        int centerX = drawX;
        Graphics graphics = g;
        ItemList ui = grp;
        int drawColor = grp.top;
        int drawn = 0;
        // Stops after visibleRows drawn rows or at the end of the list. Disabled rows are skipped
        // and take no height, so rows after them move up.
        for (int rowIdx = ui.scroll; rowIdx < ui.count && drawn < ui.visibleRows && drawn < ui.count; rowIdx++) {
            if (ui.enabled[rowIdx] == true) {
                int adjY = drawColor;
                int x = centerX;
                int y = rowIdx;
                Graphics gr = graphics;
                ItemList lst = ui;
                int color = ui.color;
                if (y == ui.selectedIndex) {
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

    private void drawFrames(Graphics g) {
        for (int i = 0; i < frames.length; i++) {
            // Each frame is centered horizontally by (width - imageWidth) >> 1 and aligned with
            // its menu row.
            g.drawImage(frames[i], ((XMain) XMain.getInstance()).width - frames[i].getWidth() >> 1, menu.top + menu.rowHeight * i, 0);
        }
    }

    private void drawScrollArrows(Graphics gg, int cx0) {
        if (menu.scroll > 0) {
            setPosition(4, 0);
            // In state 5 the up arrow sits 10 px lower than in other states.
            if (state == 5) {
                GameHost.spriteRenderer.drawFrame(gg, 3, this, 0, game.screen.centerX, game.screen.centerY - arrowOffset);
            } else {
                GameHost.spriteRenderer.drawFrame(gg, 3, this, 0, game.screen.centerX, game.screen.centerY - arrowOffset - 10);
            }
        }
        // The down arrow shows while rows remain below the visible window.
        if (menu.scroll < menu.count - menu.visibleRows) {
            setPosition(4, 1);
            GameHost.spriteRenderer.drawFrame(gg, 3, this, 0, game.screen.centerX, game.screen.centerY - arrowOffset + 90);
        }
    }

    private int getScrollY() {
        // Y of the cursor row's vertical middle, measured from menu.top, relative to the scroll
        // position.
        return (menu.getCursorRow() - menu.scroll) * menu.rowHeight + TextMetrics.fontHeight(1) / 2 + menu.top;
    }
}
