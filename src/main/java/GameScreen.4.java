import javax.microedition.lcdui.Image;

public final class GameScreen {

	private GameHost game;
	public int offsetX;
	public int offsetY;
	public int state;

	private Image titleImage; 
	private Image cursorImage;

	private Image titleImage2;

	public String backLabel; 
	public String saveName; 
	private String title; 
	private String subtitle; 
	private String footer; 
	private String hintText; 
	public String hint; 
	private String detailText; 
	public String buttonLabel; 
	public String extraText; 
	private String actionLabel; 
	private String caption2; 

	private String[] choiceTexts; 
	public String[] infoLines; 
	private String label; 
	private String[][] labels;
	private String[] helpLines; 
	private String[] descriptions; 
	public String[] buttonLabels; 

	private boolean hasMessage; 
	private boolean autoPlay = false; 
	public boolean enabled; 
	public int menuIndex2; 

	private String[] dialogTexts; 
	private String[] itemNames; 
	private boolean canContinue; 
	private String startKey; 
	private String exitLabel; 

	private int cursorOffset = 25;

	public ItemList menu; 

	String loadingText;
	String bodyKey;
	String helpText;
	String errorText;
	String caption;
	String cancelKey;
	String[] optionNames;
	String[] creditLines;
	String footerLabel;
	short[][] tileData;
	public int mapCount;
	public short[][] collisionData;
	public int spawnX;
	public int pageCounter;
	public int isBossLevel;
	private Object[][][] animFrames;
	public int bonusA;
	public int bonusB;
	public int bonusC;
	public int bonusD;
	public int cols;
	public int boundX;
	public int boundY;
	public short[][] tileFlags;
	public int[] counters;
	public int[] rectW;
	public int[] rectH;
	public int[] heights;
	public int[] rectStep;
	public short[][] layerData;
	private String[] hintLines;
	public String mapName;
	private String bodyText;
	private int[] cachedIndices;
	private int[][] cellRanges;
	private boolean blinking = false;
	private int savedTop;
	private int savedSelected;
	private int pageIndex = 0;
	private int auxValue;
	private boolean dragging = false;
	private boolean confirmed = false;
	private boolean canceled = false;
	private boolean stateFlag = false;
	private boolean modeFlag = false;
	private boolean extraFlag = false;

	private void initPanel() {
		activeButton = new Button(game.canvas.centerX - 93, game.canvas.centerY - 65 + bodyOffsetY,
				186, 130, false);

	}

	public final void buildMenu() {
		int extra = 0;
		if (TextMetrics.variantCount > 1) {
			extra++;
		}

		// An extra row is reserved when more than one text variant exists. buildMenu adds that row
		// only outside demo mode.
		createMenu(game.canvas.centerY - cursorOffset, 100, 22, 1, 0, 1, 1 + extra);

		menu.addItem(GameHost.selectText(menuLabelsAlt), true);

		if (!demoMode && TextMetrics.variantCount > 1) {
			menu.addItem(GameHost.getString(0), true);
		}
	}

	public final void createMenu(int y, int width, int space, int maxVisible, int preSpace, int postSpace, int count) {

		// Drops the old list before building a new one. The maxVisible, preSpace and postSpace
		// arguments are ignored, and 1, 0, 1 are passed instead.
		if (menu != null) {
			menu = null;
		}
		
		this.menu = new ItemList(y, width, space, 1, 0, 1, count);
	}

	private void loadMapData() {
		GameHost.resources.queueTable(0);
		GameHost.resources.loadQueued();
		tileData = GameHost.resources.getTable(0);
		GameHost.resources.releaseTable(0);
	}

	private void loadSpriteTables() {
		GameHost.resources.queueTable(2);
		GameHost.resources.queueTable(1);
		GameHost.resources.queueTable(3);
		GameHost.resources.queueTable(9);
		GameHost.resources.queueTable(10);
		GameHost.resources.loadQueued();

		// Every getTable read happens before the releases below. Reading a table after
		// releaseTable is not relied on anywhere in this class.
		collisionData = GameHost.resources.getTable(1);
		mapCount = GameHost.resources.getTable(2)[0][0];
		spawnX = GameHost.resources.getTable(9)[0][0];
		pageCounter = GameHost.resources.getTable(10)[0][0];
		isBossLevel = GameHost.resources.getTable(10)[0][1];

		GameHost.resources.releaseTable(1);
		GameHost.resources.releaseTable(2);
		GameHost.resources.releaseTable(3);
		GameHost.resources.releaseTable(9);
		GameHost.resources.releaseTable(10);
	}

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

	private void loadMenuText() {
		XMain.addDebugInfo("loadGameMenuTextRes");

		// Queues the text blocks 130 to 216, loads them in one pass, then reads them in order
		// through the running index sel. The sequence of reads must match the resource order
		// exactly. Adding or removing a read without moving sel shifts every later field onto the
		// wrong block.
		for (int i = 130; i < 217; i++) {
			GameHost.resources.queueText(i);
		}
		GameHost.resources.loadQueued();
		int sel = 130;

		backLabel = GameHost.resources.getText(sel++)[0];
		saveName = GameHost.resources.getText(sel++)[0];
		title = GameHost.resources.getText(sel++)[0];
		subtitle = GameHost.resources.getText(sel++)[0];
		footer = GameHost.resources.getText(sel++)[0];
		hintText = GameHost.resources.getText(sel++)[0];
		// some entries are skipped; their texts come from the host or are unused
		XMain.getInstance();
		hint = GameHost.getString(6);
		// Block 136 is skipped. The hint text comes from host string 6 instead, so sel is advanced
		// here without a read.
		sel++;
		detailText = GameHost.resources.getText(sel++)[0];
		actionLabel = GameHost.resources.getText(sel++)[0];
		buttonLabel = GameHost.resources.getText(sel++)[0];
		caption2 = GameHost.resources.getText(sel++)[0];
		extraText = GameHost.resources.getText(sel++)[0];

		label = GameHost.resources.getText(sel++)[0];
		startKey = GameHost.resources.getText(sel++)[0];
		exitLabel = GameHost.resources.getText(sel++)[0];
		loadingText = GameHost.resources.getText(sel++)[0];
		bodyKey = GameHost.resources.getText(sel++)[0];

		helpText = GameHost.resources.getText(sel++)[0];
		hintLines = GameHost.resources.getText(sel++);
		errorText = GameHost.resources.getText(sel++)[0];
		caption = GameHost.resources.getText(sel++)[0];
		menuLabelsAlt = GameHost.resources.getText(sel++);
		coinLabel = GameHost.resources.getText(sel++)[0];
		introLines = GameHost.resources.getText(sel++);
		deviceName = GameHost.resources.getText(sel++)[0];
		appTitleParts = GameHost.resources.getText(sel++);
		if (GameHost.isDemo) {
			// Prefixes only the first title part. The prefix ends up in appTitle when the parts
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
		armorNames = breakText(GameHost.resources.getText(sel++)[0]);
		labelA = GameHost.resources.getText(sel++)[0];

		levelInfo = new String[7][];
		for (int i = 0; i < levelInfo.length; i++) {
			levelInfo[i] = GameHost.resources.getText(sel++);
		}

		messageText = GameHost.resources.getText(sel++)[0];
		emblemText = GameHost.getString(6);
		sel++;
		staminaLabel = GameHost.resources.getText(sel++)[0];
		goldLabel = GameHost.resources.getText(sel++)[0];
		helpLines = GameHost.resources.getText(sel++);
		buttonLabels = GameHost.resources.getText(sel++);
		overlayText = GameHost.resources.getText(sel++)[0];
		creditRoles = GameHost.resources.getText(sel++);
		heading = GameHost.resources.getText(sel++)[0];
		emptyText = GameHost.resources.getText(sel++)[0];
		creditsLines = GameHost.resources.getText(sel++);
		backKey = GameHost.resources.getText(sel++)[0];
		helpLines3 = breakText(GameHost.resources.getText(sel++)[0]);
		helpText2 = GameHost.resources.getText(sel++);
		coinText = GameHost.resources.getText(sel++)[0];
		subtitleLine = GameHost.resources.getText(sel++)[0];
		sel++;
		heading2 = GameHost.resources.getText(sel++)[0];
		resultLines = GameHost.resources.getText(sel++);
		helpLines2 = GameHost.resources.getText(sel++);
		healthLabel = GameHost.resources.getText(sel++)[0];

		String[] tmp = GameHost.resources.getText(sel++);
		buttons2 = breakLines(tmp, true);
		mapName = GameHost.resources.getText(sel++)[0];
		sel++;
		choiceTexts = GameHost.resources.getText(sel++);
		sel++;
		infoLines = breakText(TextMetrics.infoText);
		bodyText = GameHost.resources.getText(sel++)[0];
		continueText = GameHost.resources.getText(sel++)[0];
		retryText = GameHost.resources.getText(sel++)[0];
		progressLabel = GameHost.resources.getText(sel++)[0];
		levelLabel = GameHost.resources.getText(sel++)[0];
		footerText = GameHost.resources.getText(sel++)[0];
		replayText = GameHost.resources.getText(sel++)[0];
		extraLabel = GameHost.resources.getText(sel++)[0];
		// The last read uses sel without incrementing it, so this is block 216, the final one
		// queued. Another read after this point would need the loop bound raised.
		choiceLabels = GameHost.resources.getText(sel);
		previewLines = breakText(GameHost.getString(9));

		game.extraMenuLabel = GameHost.getString(8);

		// Releases texts 0 to 216, a wider range than the 130 to 216 queued above. Every text
		// block below 217 is freed after this call, including any that other code queued.
		for (int i = 0; i < 217; i++) {
			GameHost.resources.releaseText(i);
		}

		// labels is sized from descriptions, so each description gets one broken-up entry. With an
		// empty descriptions array, labels is empty.
		labels = new String[descriptions.length][];
		for (int i = 0; i < descriptions.length; i++) {
			labels[i] = breakLines(descriptions[i], 3);
		}

		// Built last because it needs both appTitleParts entries, and the first may already carry
		// the "DEMO " prefix. appTitleParts must hold at least two entries, or this throws.
		appTitle = new StringBuffer().append(appTitleParts[0])
				.append(((XMain) game).strAppVersion).append(appTitleParts[1])
				.toString();

	}

	private void loadMapTables() {

		GameHost.resources.queueTable(4);
		GameHost.resources.queueTable(6);
		GameHost.resources.queueTable(5);
		GameHost.resources.queueTable(7);
		GameHost.resources.queueTable(8);
		GameHost.resources.queueTable(12);
		GameHost.resources.queueTable(13);
		GameHost.resources.loadQueued();

		bonusC = GameHost.resources.getTable(4)[0][0];
		bonusD = GameHost.resources.getTable(4)[0][1];
		bonusA = GameHost.resources.getTable(4)[0][2];
		bonusB = GameHost.resources.getTable(4)[0][3];
		cols = GameHost.resources.getTable(5)[0][0];
		boundX = GameHost.resources.getTable(7)[0][0];
		boundY = GameHost.resources.getTable(7)[0][1];

		short[][] layerSource = GameHost.resources.getTable(8);
		// layerData has a fixed size of 11 by 4. The copy loop sizes itself from the table, so a
		// table with more than 11 rows or more than 4 columns throws
		// ArrayIndexOutOfBoundsException. Smaller tables leave the remaining cells at 0.
		layerData = new short[11][4];
		for (int i = 0; i < layerSource.length; i++) {
			// The width of row 0 is used for every row, so all rows of table 8 are assumed to be
			// the same length.
			for (int j = 0; j < layerSource[0].length; j++) {
				layerData[i][j] = layerSource[i][j];
			}
		}
		short[][] rectData = GameHost.resources.getTable(12);

		counters = new int[11];
		rectStep = new int[11];
		heights = new int[11];
		rectH = new int[11];
		rectW = new int[11];

		// Table 12 must have at least 11 rows of 9 values each. Each derived field is the product
		// of a pair of columns. For example, a row {c, 2, 3, ...} gives rectStep = 2 * 3 = 6.
		for (int i = 0; i < 11; i++) {
			counters[i] = rectData[i][0];

			rectStep[i] = rectData[i][1] * rectData[i][2];
			heights[i] = rectData[i][3] * rectData[i][4];
			rectH[i] = rectData[i][5] * rectData[i][6];
			rectW[i] = rectData[i][7] * rectData[i][8];
		}

		tileFlags = GameHost.resources.getTable(13);

		// Tables 3 and 6 are queued and released but never read here. Their load must still come
		// through loadQueued alongside the others.
		GameHost.resources.releaseTable(4);
		GameHost.resources.releaseTable(6);
		GameHost.resources.releaseTable(5);
		GameHost.resources.releaseTable(8);
		GameHost.resources.releaseTable(7);
		GameHost.resources.releaseTable(12);
		GameHost.resources.releaseTable(13);
	}

	private void setPosition(int x, int y) {
		offsetX = x;
		offsetY = y;
	}

	private void buildShuffleOrder() {
		if (cachedIndices != null) {
			cachedIndices = null;
		}
		// One cached value per step of mode slot 0, level 0. The identity table 0..n-1 is
		// shuffled, and each shuffled id is then mapped through the progress entries to its column
		// 3.
		cachedIndices = new int[game.progress.stepCounts[0][0]];
		int[] table = new int[cachedIndices.length];
		for (int i = 0; i < cachedIndices.length; i++) {
			table[i] = i;
		}
		int[] indexMap = game.canvas.shuffle(table);
		for (int i = 0; i < cachedIndices.length; i++) {
			// first entry of the form {0, 0, id, ...}; entry 0 when none matches
			int id = indexMap[i];
			int row = 0;
			// Takes the first row whose form is {0, 0, id, ...}. If no row matches, row stays 0,
			// so entries must not be empty.
			for (int r = 0; r < game.progress.entries.length; r++) {
				if (game.progress.entries[r][0] == 0 && game.progress.entries[r][1] == 0
						&& game.progress.entries[r][2] == id) {
					row = r;
					break;
				}
			}
			cachedIndices[i] = game.progress.entries[row][3];
		}
	}

	private void initRandomRects() {
		cellRanges = new int[10][3];
		for (int i = 0; i < cellRanges.length; i++) {
			cellRanges[i] = makeRandomRect();
			// The third slot is overwritten with a random value between 0 and 7, replacing the 0
			// size from makeRandomRect. The inclusiveness of the bounds depends on canvas.random.
			cellRanges[i][2] = game.canvas.random(0, 7);
		}
	}

	private int[] makeRandomRect() {
		int x = game.canvas.random(game.canvas.centerX - 60, game.canvas.centerX + 60);
		int y = game.canvas.random(game.canvas.centerY - 20, game.canvas.centerY + 20);
		int size = 0;
		return new int[] { x, y, size };
	}

	public final void advanceTurn() {
		if (gameOver) {
			blinking = false;
			hasMessage = false;

			setState2(101);
			return;
		}

		pageIndex = (game.progress.page);
		game.progress.step++;

		// Once step passes the last index of the current mode and level, it is clamped back to
		// that last index and auto play starts in state 12. Otherwise the intro restarts in state
		// 10 from frame -1.
		if (game.progress.step >= game.progress.stepCounts[game
				.progress.modeSlot()][game.progress.level]) {
			game.progress.step = (game.progress.stepCounts[game.progress
					.modeSlot()][game.progress.level] - 1);

			autoPlay = true;
			setState2(12);
		} else {
			setState2(10);
			introFrame = -1;
		}
	}

	private void moveCursorUp() {
		// Lists of up to 4 items wrap around. Longer lists stop at the first row.
		if (menu.count <= 4 || (menu.count > 4 && menu.current() != 0)) {
			menu.selected--;
			if (menu.selected < 0) {
				// Wrapping to the last item sets top to the end, then walks top back until
				// visibleRows enabled rows fit below it, or fewer when the list is shorter.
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
			// Adding count before the modulo keeps the index non-negative while the cursor skips
			// disabled items upward. At least one item must be enabled, or this loop never ends.
			while (!menu.itemEnabled[(menu.selected + menu.count)
					% menu.count]) {
				menu.selected = ((menu.selected - 1 + menu.count) % menu.count);
			}
			if (menu.selected < menu.top) {
				menu.top = menu.selected;
			}
			startSparkle(
					game.canvas.centerX
							- TextMetrics.stringWidth(1, menu.items[menu.current()]) / 2 - 6,
					game.canvas.centerX
							+ TextMetrics.stringWidth(1, menu.items[menu.current()])
							/ 2, animOffset());

			cursorMoved = true;
		}
		// Top and selected are recorded even when the cursor did not move, so a restore always
		// sees the current position.
		savedTop = menu.top;
		savedSelected = menu.selected;
	}

	private void moveCursorDown() {
		// Longer lists stop at the last item. Lists of up to 4 items wrap to the start through the
		// modulo below.
		if (menu.count <= 4 || (menu.count > 4 && menu.current() < menu.count - 1)) {
			menu.selected++;
			// Skips disabled items, reading the index modulo count. selected is reduced into range
			// only afterwards. At least one item must be enabled.
			for (; !menu.itemEnabled[menu.selected % menu.count]; menu.selected++);
			menu.selected = ((menu.selected) % menu.count);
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
			// Scrolls down one enabled row, but only when the selection has moved past a full page
			// of enabled rows above it and more enabled rows remain below top than fit on screen.
			if (m >= menu.visibleRows && n >= 1
					&& fromTop - n + 1 > menu.visibleRows && fromTop > menu.visibleRows) {
				menu.top++;
				for (; !menu.itemEnabled[menu.top]; menu.top++);
			}
			startSparkle(
					game.canvas.centerX
							- TextMetrics.stringWidth(1, menu.items[menu.current()]) / 2 - 6,
					game.canvas.centerX
							+ TextMetrics.stringWidth(1, menu.items[menu.current()])
							/ 2, animOffset());

			cursorMoved = true;
		}
		savedTop = menu.top;
		savedSelected = menu.selected;
	}

	private int getCurrentIndex() {
		return game.progress.currentIndex();
	}

	private String getText(int index) {
		// Out-of-range indexes, including negative mode values, yield an empty string instead of
		// throwing.
		if (index < 0 || index >= hintLines.length) {
			return "";
		}
		return hintLines[index];
	}

	private String getCurrentText() {
		return getText(game.progress.mode);
	}

	public final String getTextAt(int index) {
		return getText(index);
	}

	private void setStep(int step) {
		game.progress.step = step;
	}

	private boolean canStartGame() {
		if (((XMain) game).state != 1) {
			return false;
		}
		if (game.activeView.id != 40) {
			return false;
		}

		// Progress is updated only while curState differs from frameDelay. The method still
		// returns true either way.
		if (curState != frameDelay) {
			game.progress.update();
		}
		return true;
	}

	private boolean isInGameMenu() {
		if (((XMain) game).state != 1) {
			return false;
		}
		if (game.activeView.id != 40
				&& game.activeView.id != 36) {
			return false;
		}

		return true;
	}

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

	private void checkLastStep() {
		if (!gameOver) {
			if (game.progress.step >= game.progress.stepCounts[game
					.progress.modeSlot()][game.progress.level] - 1) {

				advanceStage();
			}
		}
	}

	private void advanceStage() {
		// A nonzero mode advances the level and marks the mode completed once the level reaches
		// the mode's level count. Mode 0 instead resets its level and completion flag.
		if (game.progress.mode != 0) {
			game.progress.level++;
			game.progress.levelByMode[game.progress
					.modeSlot()] = game.progress.level;
			if (game.progress.level >= game.progress.levelCounts[game.progress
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
	 * This is the same test as checkLastStep, without side effects. It is always false once
	 * gameOver is set.
	 */
	public final boolean isLastStep() {
		if (!gameOver) {
			if (game.progress.step >= game.progress.stepCounts[game
					.progress.modeSlot()][game.progress.level] - 1) {

				return true;
			} else {

				return false;
			}
		} else {

			return false;
		}
	}

	private void handleSelect() {
		if (confirmed) {
			handleCommand(game.confirmCommand);
			return;
		} else if (canceled) {
			handleCommand(game.cancelCommand);
			return;
		} else if (menu.items[menu.current()].equals(title)) {
			dragging = true;
		} else if (game.extraMenuEnabled
				&& menu.items[menu.current()]
						.equals(game.extraMenuLabel)) {
			// The flag is only set here. The next selection then runs confirmCommand through the
			// first branch.
			if (!confirmed) {
				confirmed = true;
			}
		} else {
			enterSubmenu();

			setButtons(true, true, true, backLabel, title);
			setSubState(4);
			return;
		}
	}

	private void resetState() {
		game.progress.selectedRow = -1;
		game.progress.selectedColumn = -1;
		game.overlayActive = false;
		game.audio.play(-1);
	}

	public final void openOptions() {
		finalLevel = false;
		isEnabled = true;
		((XMain) game).setState(888);
	}

	public final void startGame() {
		finalLevel = false;
		gameOver2 = false;
		((XMain) game).setState(2);
		game.audio.play(-1);
		game.audio.play(2);

		game.audio.looping = false;
		game.audio.pending = false;
	}

	private void closeDialog() {
		isEnabled = false;
		((XMain) game).setState(888);
	}

	public final void returnToMenu() {
		gameOver2 = false;
		// Progress is saved on return unless the final level was reached.
		if (!finalLevel) {
			saveGame();
		}
		((XMain) game).setState(2);
		// Playing -1 comes first, before a new track starts. The looping and pending flags are
		// cleared after play, so the new track does not repeat.
		game.audio.play(-1);
		game.audio.play(0);

		game.audio.looping = false;
		game.audio.pending = false;
	}

	boolean isEnabled = true;

	boolean finalLevel = false;

	private int introFrame;

	private String[] helpText2;

	private String overlayText;

	private String coinText;

	private String subtitleLine; 

	private String[] introLines;

	private String[] resultLines;

	private String[] hintItems;

	private String[] menuLabelsAlt;

	private String heading;

	private String notice; 
	private String helpLabel; 

	private boolean cursorMoved = false; 
	private String heading2; 

	private String[] buttons2; 

	private String[] helpLines2; 

	private String[] creditsLines; 
	private String emptyText; 

	private Button activeButton; 

	private int bodyOffsetY = 40; 

	private String[] previewLines; 

	private String[] choiceLabels; 
	private String messageText; 

	public int frameDelay;

	public int curState; 

	private String[] helpLines3;

	private String[] armorNames;

	private String emblemText;

	public boolean demoMode;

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

	private String extraLabel;

	boolean gameOver;

	public boolean gameOver2;

	private String[] bonusNames;

	private String[] creditRoles;

	private String[][] levelInfo;

	private String[] appTitleParts;

	private String appTitle;

	private String deviceName;

	String coinLabel;

	String backKey; 

	String goldLabel;

	String healthLabel;

	String staminaLabel;

}
