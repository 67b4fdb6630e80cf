import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The game's canvas and hub: XMain's subclass, created by XMain.getInstance(). It holds the
 * screens (GameScreen, Board, LevelScene), the progress object, the layout helper, the avatar
 * and the trial countdown, and runs them by XMain state: 0 and 3 GameScreen, 1 LevelScene,
 * 2 Board. The sprite renderer, the resource loader and the trial countdown each have two or three
 * names (see the groups below).
 */
public final class GameHost extends XMain {
	/** trial length, counted from the first run kept in record 5 */
	public static final long TRIAL_LENGTH = 60L * 60L * 1000L;

	// trial, demo and buy link: always in force
	public static final boolean timeLimited = true;
	public static final boolean timerEnabled = timeLimited;
	public static final boolean isDemo = true;
	public static final boolean demoMode = isDemo;
	public static final boolean linkEnabled = true;

	// sprite renderer: one instance under three names
	public static SpriteRenderer spriteRenderer;
	public static SpriteRenderer renderer;
	public static SpriteRenderer sprites;

	// resource loader: one instance under two names
	public static ResourceLoader resources;
	public static ResourceLoader loader;

	/** the dictionary of the current language */
	public static String[] dictionaryTexts;

	/** loading steps done since beginLoad */
	private static int loadingStep;
	private static final int LOADING_STEPS = 30;

	// screens
	public GameScreen screen;
	public Board board;
	public LevelScene scene;

	// progress and save object
	public GameData progress;

	// layout and drawing helper
	public ScreenLayout screenLayout;

	public Avatar avatar;

	// trial countdown
	public Stopwatch countdown;
	public Stopwatch sessionTimer;

	/** the host strings of the help panels */
	public String scrollText = "";
	public String pageText = "";

	// flags
	public boolean inputLocked;
	public boolean actionPending;
	public boolean cheatsEnabled;
	public boolean debug;
	public boolean gameResumed;
	public boolean hasSave;
	public boolean freshStart;
	public boolean overlayActive;
	public boolean extraMenuEnabled;
	public String extraMenuLabel;
	public int confirmCommand = INPUT_OK;
	public int cancelCommand = INPUT_CANCEL;

	// trial values
	public long bestTime;
	public long currentTime;
	public long timeLeft = TRIAL_LENGTH;
	public boolean hasLink;
	public String linkTarget;
	/** start of this run, the trial start while no first-run time is stored */
	private long runStart;

	public int frameCount;
	public int currentSound = -1;
	public int currentMusic = -1;

	public GameHost() {
		// nothing here may reach XMain.getInstance(): the instance is set after this returns
	}

	public boolean isPlayingGame() {
		return state == 1 || state == 2;
	}

	protected void initialize() {
		super.initialize();
		// 50 ms per frame: a ButtonWidget at speed 100 moves 5 px each frame.
		interval = 50;
		currentTime = System.currentTimeMillis();
		// Taken once per run. The trial counts from here until a first-run time is stored in
		// bestTime.
		runStart = currentTime;

		spriteRenderer = SpriteRenderer.getInstance();
		renderer = spriteRenderer;
		sprites = spriteRenderer;
		resources = new ResourceLoader();
		loader = resources;

		screenLayout = new ScreenLayout(width, height);

		// The screen is created last, so nothing that runs before this point may reach
		// host.screen.
		progress = new GameData(this);

		avatar = new Avatar(this);
		countdown = new Stopwatch();
		sessionTimer = countdown;

		linkTarget = getMIDlet().getAppProperty("MIDlet-Info-URL");
		// A missing or empty property means no link, and without a link there is no extra menu.
		hasLink = linkTarget != null && linkTarget.length() > 0;
		extraMenuEnabled = linkEnabled && hasLink;

		screen = new GameScreen();
		screen.game = this;
	}

	/**
	 * XMain states 888 and 8888 are GameScreen's loading sub-states: they run as XMain state 3
	 * with GameScreen in that sub-state. Leaving the map with a location selected makes that
	 * location the current chapter. The map is built on its first entry, once GameScreen has
	 * loaded the map tables.
	 */
	protected void stateEnter() {
		switch (state) {
		case STATE_START:
			screen.initLoadingSparkles();
			screen.setScreenState(88);
			break;
		case 888:
		case 8888:
			int sub = state;
			// Entered from the pause menu (quit, or leaving after a level): the menu closes with
			// its overlay. Quitting on the map goes back to the main menu, elsewhere to the
			// location's level map.
			boolean quitMap = inputLocked && screen.exitMode && leftState == 2;
			if (inputLocked) {
				inputLocked = false;
				screen.exitMode = false;
				screen.mapQuestion = false;
			}
			// After the final level (chapter 5's last, which leaves through closeDialog with
			// finalLevel set) the map runs the true ending (Board stage 350).
			if (sub == 888 && screen.finalLevel) {
				screen.finalLevel = false;
				screen.endingPending = true;
			}
			setState(3);
			if (quitMap) {
				// Clears board, so the next map entry builds a new one.
				reset();
				screen.setScreenState(5);
				screen.menu.selected = 0;
			} else {
				screen.setScreenState(sub);
			}
			break;
		case 2:
			// The Board is kept across entries until begin() sets it to null.
			if (board == null) {
				board = new Board(this);
			}
			break;
		default:
		}
	}

	/** the XMain state that was left last */
	private int leftState = -1;

	protected void stateLeave() {
		// Recorded before anything else, because the next stateEnter reads it.
		leftState = state;
		// The chapter changes only when the map is left with a location selected.
		if (state == 2 && progress.selected >= 0) {
			progress.chapter = progress.selected;
			// the location opens on its next level (levelByMode), or on its last once completed
			progress.stage = Math.min(progress.levelByMode[progress.chapter],
					progress.levelCounts[progress.chapter] - 1);
			progress.step = 0;
		}
	}

	protected void gameInput() {
		switch (state) {
		case STATE_START:
		case 3:
			screen.handleInput();
			break;
		case 1:
			scene.handleInput();
			break;
		case 2:
			board.handleInput();
			break;
		default:
		}
	}

	protected void gameLogic() {
		frameCount++;
		// every frame is drawn: the screens animate, and the level finishes breaks, shots and
		// payouts in its draw pass
		repaint = true;
		currentTime = System.currentTimeMillis();
		updateTrial();
		// The flag is cleared in every state. The pause menu opens only in a level or on the map,
		// and only if no menu holds input already.
		if (gameResumed) {
			gameResumed = false;
			if (isPlayingGame() && !inputLocked) {
				scene.openMenu();
			}
		}
		switch (state) {
		case STATE_TEMP:
			super.gameLogic();
			break;
		case STATE_START:
		case 3:
			screen.update();
			break;
		case 1:
			scene.update();
			break;
		case 2:
			board.updateLogic();
			break;
		default:
		}
	}

	protected void gamePaint(Graphics g) {
		switch (statePaint) {
		case STATE_START:
		case 3:
		case 888:
		case 8888:
			screen.paint(g);
			break;
		case 1:
			scene.render(g);
			break;
		case 2:
			board.paint(g);
			break;
		default:
			super.gamePaint(g);
		}
	}

	/**
	 * The trial runs for TRIAL_LENGTH from the first run (record 5, bestTime; this run's start
	 * until one is stored). When the armed countdown runs out during play, GameScreen's
	 * time-over screen (24) takes over.
	 */
	private void updateTrial() {
		// A positive bestTime is the stored first-run time.
		long firstRun = bestTime > 0L ? bestTime : runStart;
		// 3,600,000 ms from the first run: if that run was 10 minutes ago, 50 minutes are left.
		// The result never goes below 0.
		timeLeft = firstRun + TRIAL_LENGTH - currentTime;
		if (timeLeft < 0L) {
			timeLeft = 0L;
		}
		// The countdown is separate from timeLeft and runs only once something has started it.
		if (countdown.started) {
			// the pause menus pause the countdown (LevelScene.openMenu); it runs on once they close
			if (countdown.paused && !inputLocked) {
				countdown.resume();
			}
			countdown.update();
			// Running out stops and disarms the countdown and unlocks input before the switch to
			// state 3, so the time-over screen accepts keys.
			if (countdown.isTimeUp()) {
				countdown.started = false;
				countdown.running = false;
				inputLocked = false;
				stopSound();
				setState(3);
				screen.setScreenState(24);
			}
		}
	}

	// ---------------------------------------------------------------- pause and resources

	/** the MIDlet was paused by the phone */
	public void pause() {
		pause(true);
	}

	/** the canvas was hidden: drop what the platform holds (players, backlight) */
	public void releaseResources() {
		Platform.release();
	}

	/** free the loaded tables, texts and images before a reload */
	public void clearResources() {
		resources.clear();
		// Asks the VM to collect what clear() released before the reload allocates again.
		System.gc();
	}

	public void clearInput() {
		inputPressed = -1;
	}

	/** take the canvas size again after a load and redraw */
	public void resetView() {
		width = getWidth();
		height = getHeight();
		screenLayout.width = width;
		screenLayout.height = height;
		screenLayout.centerX = width / 2;
		screenLayout.centerY = height / 2;
		repaint = true;
		// The level scene starts on the first frame set, so it is built once that set is loaded.
		if (scene == null) {
			scene = new LevelScene(this);
		}
	}

	public void refresh() {
		repaint = true;
	}

	/** the session flags a new start needs */
	public static void prepare() {
		// Static, but it goes through getInstance(), so it works only after construction.
		GameHost host = getInstance();
		host.inputLocked = false;
		host.actionPending = false;
		host.overlayActive = false;
		host.clearInput();
	}

	/** starts the game: the map is built again on its next entry */
	public void begin() {
		progress.init();
		// stateEnter's case 2 then builds a new Board.
		board = null;
	}

	/** back to the main menu after the ending */
	public void reset() {
		prepare();
		begin();
	}

	/** the records are written: the pending save is done */
	public void onSaved() {
		actionPending = false;
	}

	/** the pause menu is open: the music stops, its ids stay for the restore */
	public void onMenuOpened() {
		stopMusic();
	}

	// ---------------------------------------------------------------- frames and background

	/** current frame of the owner's animation on a layer */
	public int currentFrame(int layer, Object owner) {
		// Every owner with the same frame count steps in step with the global frameCount: frame 17
		// with 4 frames shows frame 1. A count of 0 or less gives frame 0 instead of a modulo by
		// zero.
		int n = spriteRenderer.frameCount(layer, owner);
		if (n <= 0) {
			return 0;
		}
		return frameCount % n;
	}

	public int animationFrame(int layer, Object owner) {
		return currentFrame(layer, owner);
	}

	/** the common menu background: the dark-light-dark gradient of the loading screen */
	public void drawBackground(Graphics g) {
		// The top half fades from dark to light and the bottom half from light back to dark.
		fillFadeOutColorBG(g, menuBGColorDarkR, menuBGColorDarkG, menuBGColorDarkB, menuBGColorLightR,
				menuBGColorLightG, menuBGColorLightB, 0, height / 2);
		fillFadeOutColorBG(g, menuBGColorLightR, menuBGColorLightG, menuBGColorLightB, menuBGColorDarkR,
				menuBGColorDarkG, menuBGColorDarkB, height / 2, height);
	}

	public void drawScene(Graphics g) {
		drawBackground(g);
	}

	// ---------------------------------------------------------------- sound

	/** loops a track when sound is on; the id is kept for the restore */
	public void playSound(int id) {
		currentSound = id;
		// Looping sound and one-shot music exclude each other, so starting one clears the other's
		// id.
		currentMusic = -1;
		if (screenLayout.soundEnabled) {
			setMusicOn(true);
			loopMusic(id);
		}
	}

	public void switchSound(int id) {
		// Restarts only for a different track, or when the loop is not running.
		if (currentSound != id || !isMusicLoop) {
			playSound(id);
		}
	}

	public void stopSound() {
		currentSound = -1;
		stopMusic();
	}

	/** plays a piece once (the caller has turned music on) */
	public void startMusic(int id) {
		currentMusic = id;
		currentSound = -1;
		playMusic(id);
	}

	/** GameScreen's player: -1 stops, anything else loops that track */
	public void play(int id) {
		if (id < 0) {
			stopSound();
		} else {
			playSound(id);
		}
	}

	// ---------------------------------------------------------------- loading

	public static void beginLoad() {
		loadingStep = 0;
	}

	public static void endLoad() {
		loadingStep = LOADING_STEPS;
		getInstance().repaint = true;
	}

	/** one step of a load: the bar grows and is drawn now */
	public void updateLoading() {
		// Capped, so the bar never grows past its frame.
		if (loadingStep < LOADING_STEPS) {
			loadingStep++;
		}
		repaintAll();
	}

	public void drawLoading(Graphics g) {
		// Two-thirds of the width, centred, 30 px from the bottom: width 240 gives a bar 160 px
		// wide at x 40, filled by 157 × step / 30.
		int w = width * 2 / 3;
		int x = (width - w) / 2;
		int y = height - 30;
		g.setColor(0xffffff);
		g.drawRect(x, y, w, 6);
		g.fillRect(x + 2, y + 2, (w - 3) * loadingStep / LOADING_STEPS, 3);
	}

	// ---------------------------------------------------------------- texts

	/** short count, then that many UTF strings */
	public static String[] readTexts(DataInputStream dis) throws java.io.IOException {
		// The count is a signed short, so a list holds at most 32767 strings.
		int count = dis.readShort();
		String[] texts = new String[count];
		for (int i = 0; i < count; i++) {
			texts[i] = dis.readUTF();
		}
		return texts;
	}

	public static String getText(int id) {
		// Before the texts are loaded, or for an unknown id, the result is "".
		if (dictionaryTexts == null || id < 0 || id >= dictionaryTexts.length) {
			return "";
		}
		return dictionaryTexts[id];
	}

	public static String getString(int id) {
		return getText(id);
	}

	/** the label of a two-state option: [0] while sound is on, [1] while off */
	public static String formatLines(String[] labels) {
		if (labels == null || labels.length == 0) {
			return "";
		}
		GameHost host = getInstance();
		// A one-label list always shows labels[0].
		if (host.screenLayout.soundEnabled || labels.length == 1) {
			return labels[0];
		}
		return labels[1];
	}

	/** loads the texts of the chosen language */
	public void loadData() {
		// languageIndex must be set before loadTexts reads it.
		TextMetrics.languageIndex = TextMetrics.selectedSlot;
		loadTexts(TextMetrics.languageIndex);
		// Needs screen to exist, because the level-scene texts are stored on it.
		reloadStrings();
	}

	/** the host strings again, after the texts were loaded */
	public void reloadStrings() {
		scrollText = getText(10);
		pageText = getText(11);
		// the texts of the level scene
		screen.clearText = getText(12);
		screen.timeUpText = getText(13);
		screen.outOfMovesText = getText(14);
		screen.comboLabel = getText(15);
		screen.bonusLabel = getText(16);
		screen.scoreLabel = getText(17);
		// the trial's expiry text (state 24 shows it through GameScreen.infoLines)
		TextMetrics.infoText = getText(19);
	}

	/** the time-left screen (state 23): its heading and the trial time left as m:ss */
	public String[] timeLeftLines() {
		long s = timeLeft / 1000L;
		// For example, 125000 ms gives "2:05", since seconds below 10 get a leading zero.
		String ss = s % 60L < 10L ? "0" + s % 60L : "" + s % 60L;
		return new String[] { getText(18), s / 60L + ":" + ss };
	}
}
