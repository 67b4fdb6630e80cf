/**
 * The progress and save object: one instance, held by the host as progress. It keeps where the
 * player is (chapter, level in the chapter, step in the level), the map locations, the shop and
 * reward counts, the tutorial flags and the dialog that is running, and packs all of it into the
 * counter and flag blocks that the record store keeps.
 *
 * Level ids: entries holds one row {chapter, level, step, id} per playable level, in id order;
 * the id indexes GameScreen.levelData.
 */
public final class GameData {
	/** map locations, which are also the chapters */
	public static final int CHAPTERS = 11;
	/** shop items that levels reward and the house holds */
	public static final int ITEMS = 16;
	/** shop buildings */
	public static final int BUILDINGS = 8;
	/** backgrounds of the challenge rounds */
	public static final int BACKGROUNDS = 5;
	/** moves a challenge starts with (LevelScene's savedChallengeMoves starts at the same 20) */
	public static final int CHALLENGE_MOVES = 20;

	/** steps of each level of each chapter; chapter 0 is the shuffled free-play pool */
	private static final int[][] STEPS = { { 4 }, { 1, 1, 2, 2 }, { 3, 1, 1 }, { 1, 1 }, { 1, 2, 1 },
			{ 1, 1, 1, 1 }, { 1, 1, 1, 1, 1 }, { 1, 2 }, { 1, 1, 1 }, { 1, 1 }, { 1, 1 } };
	/** level theme of each chapter (LevelScene picks palette and blocks from it) */
	private static final int[] THEMES = { 2, 0, 1, 3, 4, 5, 6, 0, 1, 4, 5 };
	/** enemy of the last level of a chapter: -1 none, 0 or 1 the enemy type */
	private static final int[] ENEMIES = { -1, 0, -1, -1, 0, 1, 1, -1, -1, -1, -1 };
	/** longest wait before the enemy comes, ms (LevelScene draws between 5000 and this) */
	private static final int ENEMY_DELAY = 20000;
	/** shots the enemy drops */
	private static final int ENEMY_SHOTS = 3;

	// level tables
	public int[] levelCounts;
	public int[] levelsPerWorld;
	public int[][] stepCounts;
	public int[][] levelTargets;
	public int[][] config;
	public int[][] entries;
	public int groupSize = 20;

	// where the player is
	public int chapter;
	public int stage;
	public int step;
	public int selected = -1;
	public int previous = -1;
	public int last = -1;
	public int page;

	// counts
	public int score;
	public int power; // also the shop's coins
	public int moves;
	public int challengeMoves;
	public int[] rewardCounts = new int[ITEMS];
	/**
	 * inventory, itemCounts and costs are the same array as rewardCounts, so a write under any of
	 * these names changes all of them.
	 */
	public int[] inventory = rewardCounts;
	public int[] itemCounts = rewardCounts;
	public int[] costs = rewardCounts;
	public int[] placedItems = new int[ITEMS];
	/**
	 * paid and bestScores are placedItems itself. stars below is levelByMode.
	 */
	public int[] paid = placedItems;
	public int[] bestScores = placedItems;
	public int[] levelByMode = new int[CHAPTERS];
	public int[] stars = levelByMode;

	// unlocks
	public boolean[] enabled = new boolean[CHAPTERS];
	public boolean[] unlocked = new boolean[CHAPTERS];
	public boolean[] seen = new boolean[CHAPTERS];
	public boolean[] pending = new boolean[CHAPTERS];
	public boolean[] completed = new boolean[CHAPTERS];
	public boolean[] owned = new boolean[BUILDINGS];
	public boolean[] available = new boolean[BUILDINGS];
	public boolean[] unlockedSkills = new boolean[4];
	/**
	 * rewards is unlockedSkills under another name.
	 */
	public boolean[] rewards = unlockedSkills;
	public boolean[] levels;
	public boolean[] availableBackgrounds = new boolean[BACKGROUNDS];
	// the save loader's names for the same arrays
	public boolean[] levelsDone;
	public boolean[] chapterDone = completed;
	public boolean[] bossDefeated = unlocked;
	public boolean[] secretFound = seen;
	public boolean[] cheatUsed = pending;
	public boolean[] bonusClaimed = owned;
	public boolean[] ratingPrompt = available;
	public boolean[] unlockedCells = unlockedSkills;
	public boolean[] visited = enabled;
	public boolean[] hintShown = availableBackgrounds;
	public boolean finished;
	public boolean firstUnlocked;
	public boolean showHint;

	// tutorial and story events; the three level tutorials (chapter 2, level 0, steps 0 to 2) are due
	// while their pending flag is set (GameScreen.dueTutorialHint) and are saved
	public boolean tutorialMovePending;
	public boolean tutorialBlockPending;
	public boolean tutorialSkillPending;
	public boolean tutorialMoveDone;
	public boolean bonusHint;
	public boolean itemABought;
	public boolean itemBBought;
	private boolean offerPending;

	// the dialog that is running
	public int characterIndex = -1;
	private boolean active;

	// save cursors, used by the loader in GameScreen
	public int readPos;
	public int flagIndex;

	private final GameHost host;

	public GameData(GameHost host) {
		this.host = host;
		// The tables must exist first. reset() clears levels, and its update() searches entries.
		buildTables();
		reset();
	}

	/** builds the level tables (ids run over the chapters in order) */
	private void buildTables() {
		levelCounts = new int[CHAPTERS];
		stepCounts = new int[CHAPTERS][];
		// Sums all steps into the number of level ids: chapter 0 has 4 and chapter 1 has 1+1+2+2 =
		// 6, which makes 40 over all chapters.
		int count = 0;
		for (int c = 0; c < CHAPTERS; c++) {
			levelCounts[c] = STEPS[c].length;
			stepCounts[c] = new int[STEPS[c].length];
			for (int l = 0; l < STEPS[c].length; l++) {
				stepCounts[c][l] = STEPS[c][l];
				count += STEPS[c][l];
			}
		}
		entries = new int[count][];
		int id = 0;
		for (int c = 0; c < CHAPTERS; c++) {
			for (int l = 0; l < stepCounts[c].length; l++) {
				for (int s = 0; s < stepCounts[c][l]; s++) {
					// Each row's id equals its index, so entries[id][3] == id.
					entries[id] = new int[] { c, l, s, id };
					id++;
				}
			}
		}
		// These names are the same arrays as levelCounts and stepCounts, not copies.
		levelsPerWorld = levelCounts;
		levelTargets = stepCounts;
		config = stepCounts;
		// One reached-flag per level id.
		levels = new boolean[count];
		levelsDone = levels;
	}

	/**
	 * New game: the first four locations are open, everything else is locked, the tutorial is
	 * due again.
	 */
	public void reset() {
		chapter = 0;
		stage = 0;
		step = 0;
		selected = -1;
		previous = -1;
		last = -1;
		page = 0;
		score = 0;
		power = 0;
		moves = 0;
		challengeMoves = 0;
		for (int i = 0; i < ITEMS; i++) {
			rewardCounts[i] = 0;
			placedItems[i] = 0;
		}
		for (int i = 0; i < CHAPTERS; i++) {
			levelByMode[i] = 0;
			// location 1 is revealed on the map's first visit, which brings its fairy (unlockItem)
			enabled[i] = i < 4 && i != 1;
			seen[i] = i < 4;
			unlocked[i] = false;
			// Only location 1 waits to be revealed.
			pending[i] = i == 1;
			completed[i] = false;
		}
		for (int i = 0; i < BUILDINGS; i++) {
			owned[i] = false;
			// building c becomes buyable when chapter c is done, 3 and 5 after chapters 8 and 9
			// (update); building 0 never is
			available[i] = false;
		}
		for (int i = 0; i < unlockedSkills.length; i++) {
			unlockedSkills[i] = false;
		}
		for (int i = 0; i < levels.length; i++) {
			levels[i] = false;
		}
		finished = false;
		firstUnlocked = false;
		showHint = true;
		tutorialMovePending = true;
		tutorialBlockPending = true;
		tutorialSkillPending = true;
		tutorialMoveDone = false;
		bonusHint = true;
		itemABought = false;
		itemBBought = false;
		offerPending = true;
		characterIndex = -1;
		active = false;
		// Marks level id 0 (chapter 0, level 0, step 0) as reached and opens background 0.
		update();
	}

	/** the save code resets the progress to its defaults through this name */
	public void refresh() {
		reset();
	}

	/**
	 * A new round after the game was finished: the story starts over at chapter 0, while the
	 * rescued fairies, skills, buildings, items and coins (power) stay. finished stays too: the
	 * map runs its stage 0 ... 212 sequence on entry, which clears it.
	 */
	public void nextRound() {
		// levels, unlocked, owned and the items are not touched here, so challenge levels reached
		// in earlier rounds stay open.
		chapter = 0;
		stage = 0;
		step = 0;
		selected = -1;
		for (int i = 0; i < CHAPTERS; i++) {
			levelByMode[i] = 0;
			completed[i] = false;
		}
		characterIndex = -1;
		active = false;
		update();
	}

	/** makes sure the level tables exist; progress is kept */
	public void init() {
		// Only fills in missing tables. Since the constructor already builds them, this normally
		// does nothing.
		if (entries == null) {
			buildTables();
		}
	}

	/**
	 * Applies the progress rules: the level being played counts as reached, a completed chapter
	 * reveals the next location and makes its building buyable, and completed chapters open their
	 * challenge backgrounds. The game is finished by chapter 5's last level (Board stage 357).
	 */
	public void update() {
		int id = currentIndex();
		if (id >= 0) {
			levels[id] = true;
		}
		// Background 0 is open in every state.
		availableBackgrounds[0] = true;
		// Starts at 1: completing chapter 0, the free-play pool, reveals and offers nothing.
		for (int c = 1; c < CHAPTERS; c++) {
			if (completed[c]) {
				// the next location's reveal; location 3, the shop, is open from the start, and 5,
				// whose last level ends the game, comes last, after 10
				int next = c == 2 ? 4 : c == 4 ? 6 : c == 10 ? 5 : c + 1;
				// A location that is already open is not flagged for a reveal again.
				if (next < CHAPTERS && !enabled[next]) {
					pending[next] = true;
				}
				// chapters 3 (the shop) and 5 (never marked) are never completed: chapters 8 and 9
				// offer their buildings
				int building = c == 8 ? 3 : c == 9 ? 5 : c;
				if (building < BUILDINGS) {
					// A building already owned is not offered again.
					if (!owned[building]) {
						available[building] = true;
					}
				}
				// The theme is taken modulo 5, so theme 6 opens background 1 and theme 5 opens
				// background 0.
				availableBackgrounds[THEMES[c] % BACKGROUNDS] = true;
			}
		}
	}

	// ---------------------------------------------------------------- chapter, level, step

	public int getChapter() {
		return chapter;
	}

	public int getWorld() {
		return chapter;
	}

	public int modeSlot() {
		return chapter;
	}

	/** id of the level at the current chapter, level and step; -1 if there is none */
	public int currentIndex() {
		// Returns -1 when stage or step lies outside the chapter.
		for (int r = 0; r < entries.length; r++) {
			if (entries[r][0] == chapter && entries[r][1] == stage && entries[r][2] == step) {
				return entries[r][3];
			}
		}
		return -1;
	}

	/** theme of a chapter, 0..6 */
	public int themeOf(int chapter) {
		if (chapter < 0 || chapter >= CHAPTERS) {
			return 0;
		}
		return THEMES[chapter];
	}

	/** true if the level id is the last level of its chapter */
	private boolean isChapterEnd(int level) {
		if (level < 0 || level >= entries.length) {
			return false;
		}
		int c = entries[level][0];
		// Both the last level and its last step: chapter 1 ends on level 3, step 1, which is id 9.
		return entries[level][1] == levelCounts[c] - 1
				&& entries[level][2] == stepCounts[c][entries[level][1]] - 1;
	}

	/** the item a level gives when cleared: the last level of chapter c gives item c - 1 */
	public int rewardOf(int level) {
		// Chapter 0 gives nothing. Chapter 1 gives item 0 and chapter 10 gives item 9.
		if (!isChapterEnd(level) || entries[level][0] == 0) {
			return -1;
		}
		return (entries[level][0] - 1) % ITEMS;
	}

	public boolean hasEnemy(int level) {
		// True only for the last level of chapters 1, 4, 5 and 6.
		return isChapterEnd(level) && ENEMIES[entries[level][0]] != -1;
	}

	public int enemyType(int level) {
		// Unlike hasEnemy, this reports the chapter's enemy for every level of that chapter.
		if (level < 0 || level >= entries.length) {
			return -1;
		}
		return ENEMIES[entries[level][0]];
	}

	public int enemyDelay(int level) {
		return ENEMY_DELAY;
	}

	public int enemyCount(int level) {
		return ENEMY_SHOTS;
	}

	/** a level of the challenge pool: one that was reached in the story */
	public boolean isLevelAvailable(int i) {
		// i must be a level id, from 0 to levels.length - 1.
		return levels[i];
	}

	public int countLevels() {
		int n = 0;
		for (int i = 0; i < levels.length; i++) {
			if (levels[i]) {
				n++;
			}
		}
		return n;
	}

	// ---------------------------------------------------------------- map

	/**
	 * every story chapter before the final one is completed: 1 to 10 but for the shop (3) and
	 * chapter 5, whose last level ends the game and is never marked
	 */
	public boolean allComplete() {
		for (int c = 1; c < CHAPTERS; c++) {
			if (!completed[c] && c != 3 && c != 5) {
				return false;
			}
		}
		return true;
	}

	/** location 0 opens once its fairy (slot 5) is rescued */
	public boolean hasSelection() {
		return unlocked[5];
	}

	// ---------------------------------------------------------------- dialogs and events

	/**
	 * Starts dialog page set id (0..129) in GameScreen's typewriter. setPages rewrites the array
	 * it gets, so it gets a copy.
	 */
	public void startDialog(int id) {
		String[][] texts = host.screen.dialogText;
		// A missing text or a bad id leaves characterIndex and active as they were.
		if (texts == null || id < 0 || id >= texts.length || texts[id] == null) {
			return;
		}
		String[] pages = new String[texts[id].length];
		System.arraycopy(texts[id], 0, pages, 0, pages.length);
		characterIndex = id;
		active = true;
		host.screen.setPages(pages);
	}

	public void showHint(int id) {
		startDialog(id);
		// a hint page is GameScreen's own (tutorialActive): no event stays open that the level's
		// clear scene (40) or the map would wait on
		active = false;
	}

	public boolean isActive() {
		return active;
	}

	/** closes the running dialog; closing the offer (event 129) uses the offer up */
	public void commitPurchase() {
		// Only closing event 129 uses up the offer. Closing any other dialog keeps it.
		if (characterIndex == 129) {
			offerPending = false;
		}
		active = false;
		characterIndex = -1;
	}

	/** the chapter-2 offer (event 129) has not been taken yet */
	public boolean hasOffer() {
		return offerPending;
	}

	// ---------------------------------------------------------------- save blocks

	/**
	 * Record 3: 999, chapter, power (the shop's coins), step, score, power again, moves, stage,
	 * page, challengeMoves, then rewardCounts, placedItems and levelByMode.
	 */
	public int[] getCounters() {
		// 10 + 16 + 16 + 11 = 53 counters.
		int[] c = new int[10 + ITEMS + ITEMS + CHAPTERS];
		int p = 0;
		// Each position is part of the record layout, so reordering changes what a stored record
		// means. power is written twice, at positions 2 and 5.
		c[p++] = 999;
		c[p++] = chapter;
		c[p++] = power;
		c[p++] = step;
		c[p++] = score;
		c[p++] = power;
		c[p++] = moves;
		c[p++] = stage;
		c[p++] = page;
		c[p++] = challengeMoves;
		for (int i = 0; i < ITEMS; i++) {
			c[p++] = rewardCounts[i];
		}
		for (int i = 0; i < ITEMS; i++) {
			c[p++] = placedItems[i];
		}
		for (int i = 0; i < CHAPTERS; i++) {
			c[p++] = levelByMode[i];
		}
		return c;
	}

	/**
	 * Record 4: true, finished, firstUnlocked, itemABought, showHint, the sound option, itemBBought,
	 * tutorialMoveDone, tutorialMovePending, tutorialBlockPending, tutorialSkillPending, then
	 * levels, completed, unlocked, seen, pending, owned, available, unlockedSkills, enabled and
	 * availableBackgrounds (131 flags with 40 level ids).
	 */
	public boolean[] getFlags() {
		boolean[][] arrays = { levels, completed, unlocked, seen, pending, owned, available,
				unlockedSkills, enabled, availableBackgrounds };
		// 11 leading flags plus 120 array flags (40 + 5 × 11 + 2 × 8 + 4 + 5) make 131.
		int n = 11;
		for (int i = 0; i < arrays.length; i++) {
			n += arrays[i].length;
		}
		boolean[] f = new boolean[n];
		int p = 0;
		f[p++] = true;
		f[p++] = finished;
		f[p++] = firstUnlocked;
		f[p++] = itemABought;
		f[p++] = showHint;
		// Needs host.screenLayout to be built.
		f[p++] = host.screenLayout.soundEnabled;
		f[p++] = itemBBought;
		f[p++] = tutorialMoveDone;
		f[p++] = tutorialMovePending;
		f[p++] = tutorialBlockPending;
		f[p++] = tutorialSkillPending;
		for (int i = 0; i < arrays.length; i++) {
			for (int j = 0; j < arrays[i].length; j++) {
				f[p++] = arrays[i][j];
			}
		}
		return f;
	}
}
