/*
 * Runs a MIDP canvas game. start() sets up the screen, makes this canvas current and launches a
 * thread whose run() loop, at each fixed interval, takes buffered key input, calls the gameInput
 * and gameLogic hooks and requests a repaint, trimming each sleep to keep pace. The key callbacks
 * turn platform key codes into INPUT_ constants kept in shared fields, which the loop consumes and
 * clears. paint() hands drawing to gamePaint, which chooses what to draw by state, and subclasses
 * change screens through setState. A screen height of BLOCK_SCREEN_SIZE hides the game behind a
 * wrapped message until the size changes again.
 */
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class XMain extends Canvas implements Runnable {
	/**
	 * Creates the shared GameHost on the first call and returns that same object afterwards.
	 */
	public static final GameHost getInstance() {
		if (instance == null) {
			instance = new GameHost();
		}
		return instance;
	}
	
	/**
	 * Frame period in milliseconds, set to 150 by initialize. run divides by it, so it must be
	 * nonzero before the loop starts.
	 */
	protected long interval;
	public static MIDlet midlet;

	public final MIDlet getMIDlet() {
		return midlet;
	}

	private static GameHost instance = null;

	public XMain() {
		isRunning = false;
	}

	/**
	 * initialize runs before the canvas is shown and the thread starts, so sizes, font and
	 * interval exist before the first paint or tick. On a RuntimeException an error alert is shown
	 * and isRunning stays false, so start may be called again.
	 */
	public void start(MIDlet m) {
		if (!isRunning) {
			try {
				midlet = m;
				initialize();
				Display.getDisplay(midlet).setCurrent(this);
				isRunning = true;
				isPausing = false;
				isPainting = false;
				Thread t = new Thread(this);
				t.start();
			} catch (RuntimeException e) {
				showError(e);
			}
		}
	}

	public abstract boolean isPlayingGame();

	/**
	 * Setting resumeSoundTime to Long.MAX_VALUE keeps a pending delayed music restart from firing
	 * while paused.
	 */
	public void pause(boolean isStopMusic) {
		isPausing = true;
		resumeSoundTime = Long.MAX_VALUE;

		// stop the music only when asked to
		if (isMusicOn && isStopMusic) {
			MusicPlayer.stop();
		}
	}

	/**
	 * Clears buffered keys so presses made during the pause are not acted on. The music restart is
	 * scheduled, not immediate: resuming at 5000 ms restarts the loop on the first tick after 6000
	 * ms.
	 */
	public void resume(boolean resumeLoopMusic) {
		if (isMusicOn && isMusicLoop && resumeLoopMusic) {
			// restart the looping music a little later from the game loop
			resumeSoundTime = System.currentTimeMillis() + RESUME_SOUND_DELAY;
			isResumeLoopMusic = true;
		}
		repaint = true;
		inputPressed = -1;
		inputReleased = -1;
		inputRepeated = -1;
		inputIsRepeated = false;
		isPausing = false;
		
		instance.gameResumed = true;
	}

	public void destroy() {
		isRunning = false;
	}
	
	public static final int RESUME_SOUND_DELAY = 1000; // msec

	/**
	 * time after which the game loop restarts the looping music
	 */
	public long resumeSoundTime = Long.MAX_VALUE;

	/** when set, the game loop stops the current music */
	public boolean isPauseStopMusic = false;

	/**
	 * when set, the game loop restarts the looping music once resumeSoundTime has passed
	 */
	public boolean isResumeLoopMusic = false;
	
	/**
	 * blockSound keeps run from restarting looping music until a key is pressed outside gameplay.
	 */
	protected final void hideNotify() {
		blockSound = true;

		pause(true);
		instance.releaseResources();
	}

	protected final void showNotify() {
		resume(true);
	}
	
	

	public final void run() {
		int skippedFrames = 0;
		while (isRunning) {
			try {
				// A size change forces one immediate repaint; while the screen is locked by size
				// the loop only repaints the lock message every LOCK_SCREEN_DELAY_MSECS and runs no input
				// or logic.
				if (screenSizeRepaint) {
					screenSizeRepaint = false;
					repaintNow();
				}
				else if (landscapeLocked) {
					repaintNow();
					try {
						Thread.sleep(LOCK_SCREEN_DELAY_MSECS);
					}
					catch (Exception e) {
						
					}
					continue;
				}
				
				// While a paint is in progress, up to three ticks are skipped, each sleeping
				// interval/2 (75 ms at 150), after which the loop runs anyway.
				if (isPainting && skippedFrames < 3) { // don't eat up the CPU
					// if the phone reported it's still busy painting, WAIT for it to finish
					skippedFrames++;
					Thread.sleep(interval / 2);
					continue;
				}

				// Delayed restart scheduled by resume. It also waits while blockSound is set.
				if (isResumeLoopMusic && !blockSound && System.currentTimeMillis() > resumeSoundTime) {
					resumeSoundTime = Long.MAX_VALUE;
					loopMusic(musicId);
					isResumeLoopMusic = false;
				}
				if (isPauseStopMusic) {
					stopMusic();
					isPauseStopMusic = false;
				}

				// At this point timeLogic holds the wake-up time planned by the previous tick, so
				// this is the oversleep modulo interval. For example, a planned wake at 1000 with
				// the actual wake at 1030 adds 30 to timeExcess. It is skipped on the first tick,
				// when timeLogic is 0.
				if (timeLogic > 0) {
					timeLogic = System.currentTimeMillis() - timeLogic;
					timeLogic %= interval;
				}

				timeExcess += timeLogic;
				timeLogic = System.currentTimeMillis();
				
				skippedFrames = 0;

				// Once the held key is released, repeat mode ends.
				if (inputRepeated == -1) {
					inputIsRepeated = false;
				}

				// A new press or release, or an ongoing repeat, calls gameInput, and then press
				// and release are cleared, even while paused. A key still held after its press was
				// consumed enters repeat mode on the next tick, so gameInput runs every tick while
				// it is held.
				if ((inputIsRepeated && inputRepeated != -1)
						|| inputPressed != -1 || inputReleased != -1) {
					if (!isPausing) {
						// The first key press outside gameplay after hideNotify restarts the
						// looping music.
						if (blockSound && !isPlayingGame()) {
							loopMusic(musicId);
							blockSound = false;
						}
						gameInput();
					}
					inputPressed = -1;
					inputReleased = -1;
				} else if (inputRepeated != -1) {
					// don't set inputPressed
					inputIsRepeated = true;
					if (!isPausing) {
						gameInput();
					}
				}

				if (!isPausing) {
					gameLogic();
				}

				if (repaint) {
					repaint = false;
					repaint();
				}

				// Work time modulo interval sets the sleep. With interval 150 and 40 ms of work,
				// 110 ms is passed to sleepTime, and timeLogic becomes the expected wake-up time.
				timeLogic = System.currentTimeMillis() - timeLogic;
				timeLogic %= interval;
				long sleepTime = sleepTime(interval - timeLogic);
				timeLogic = System.currentTimeMillis() + sleepTime;
				Thread.sleep(sleepTime);
			} catch (InterruptedException e) {
				addDebugInfo(e);
			} catch (RuntimeException e) {
				addDebugInfo(e);
			}
		}
		// Runs only after destroy ends the loop. It fills configHashTable and passes it with the
		// MIDlet to a manager object, whose showAtEnd is then called.
		configHashTable = new Hashtable();
		configHashTable.put("showAt", "both");
		configHashTable.put("appId_end", "YOUR_APP_ID");
		configHashTable.put("viewMandatory_end", "true");
		VservManager vservManager = new VservManager(midlet,configHashTable);
		vservManager.showAtEnd();
	}

	/**
	 * Enforces a 10 ms minimum and pays back timeExcess by at most interval/5 per tick. With time
	 * 110, interval 150 and excess 50: the payback is capped at 30, the sleep is 80 and the excess
	 * becomes 20. With time 5: the sleep is 10 and the excess grows by 5. With time 25 and excess
	 * 30: 15 is repaid and the sleep is 10.
	 */
	private long sleepTime(long time) {
		if (time < 10) { // sleep at least 10 ms
			timeExcess += 10L - time;
			time = 10;
		} else {
			long repaidExcess = timeExcess;
			if (repaidExcess > interval / 5) {
				repaidExcess = interval / 5;
				// decrease timeExcess gradually
			}

			// leave at least 10
			if (time - repaidExcess < 10) {
				repaidExcess = time - 10;
				time = 10;
			} else {
				time = time - repaidExcess;
			}

			timeExcess -= repaidExcess;
		}

		return time;
	}

	/**
	 * Milliseconds slept beyond plan, or forced by the 10 ms minimum, still to be taken back from
	 * later sleeps.
	 */
	private int timeExcess;

	/**
	 * Between ticks, the planned wake-up time. During a tick, the start time and then the elapsed
	 * time.
	 */
	private long timeLogic;

	private boolean isRunning;

	public boolean isPausing;

	/**
	 * True only inside paint. run waits on it.
	 */
	private boolean isPainting;

	public boolean blockSound = false;

	/**
	 * setState(STATE_TEMP) comes last so stateEnter already sees the size, font and inputs. The
	 * first gameLogic tick then moves on to STATE_START.
	 */
	protected void initialize() {
		interval = 150;
		setFullScreenMode(true);
		width = getWidth();
		height = getHeight();
		repaint = true;
		font = Font.getDefaultFont();

		fontHeight = font.getHeight();
		inputPressed = -1;
		inputReleased = -1;
		inputRepeated = -1;
		inputIsRepeated = false;
		softkeyOK = -1;
		softkeyCancel= -1;

		strAppVersion = midlet.getAppProperty("MIDlet-Version");

		setState(STATE_TEMP);
	}

	protected final void paint(Graphics g) {
		try {
			// Stored before the lock check so sizeChanged can wrap its message with this font.
			this.lastPaintGraphics = g;
			if (landscapeLocked) {
				paintLockScreen(g);
				return;
			}
			
			XMain.g = g;
			isPainting = true;

			// the screen height may change while running
			if (height != getHeight()) {
				height = getHeight();
				instance.screenLayout.height = height;
				instance.screenLayout.centerY = instance.screenLayout.height / 2 ;
			}
			
			g.setClip(0, 0, width, height);
			g.setFont(font);
			gamePaint(g);
			if (instance != null && isLoading) {
				instance.drawLoading(g);
			}
			// With cheats on, a white "C" on a black box marks the top-left corner.
			if(getInstance().cheatsEnabled)
			{
				int x = 0, y = 0;
				String word = "C";
				g.setColor(0);
				g.fillRect(x, y, g.getFont().stringWidth(word), g.getFont().getHeight());
				g.setColor(0xffffff);
				g.drawString(word, x, y, 0);
			}
			
		} catch (Exception e) {
			isPainting = false;
		} catch (Throwable t) {
			isPainting = false;
			
			throw t;
		}
		finally {
			isPainting = false;
		}
	}

	/**
	 * getSoftkeyLeft returns softkeyOK and getSoftkeyRight returns softkeyCancel. initialize sets
	 * both to -1.
	 */
	public final void setSoftkey(int softkeyOK, int softkeyCancel) {
		this.softkeyOK = softkeyOK;
		this.softkeyCancel = softkeyCancel;
	}

	public final int getSoftkeyLeft() {
		return softkeyOK;
	}

	public final int getSoftkeyRight() {
		return softkeyCancel;
	}

	public int width;
	public int height;

	public boolean repaint;

	public Font font;

	public int fontHeight;

	public static Graphics g;

	/**
	 * getInput yields only INPUT_UNKNOWN through INPUT_CLR. INPUT_NONE matches the -1 that marks
	 * an empty input field.
	 */
	public static final int INPUT_NONE = -1;
	public static final int INPUT_UNKNOWN = 0;
	public static final int INPUT_OK = 1;
	public static final int INPUT_CANCEL = 2;
	public static final int INPUT_UP = 3;
	public static final int INPUT_DOWN = 4;
	public static final int INPUT_LEFT = 5;
	public static final int INPUT_RIGHT = 6;
	public static final int INPUT_FIRE = 7;
	public static final int INPUT_STAR = 8;
	public static final int INPUT_POUND = 9;
	public static final int INPUT_NUM0 = 10;
	public static final int INPUT_NUM1 = 11;
	public static final int INPUT_NUM2 = 12;
	public static final int INPUT_NUM3 = 13;
	public static final int INPUT_NUM4 = 14;
	public static final int INPUT_NUM5 = 15;
	public static final int INPUT_NUM6 = 16;
	public static final int INPUT_NUM7 = 17;
	public static final int INPUT_NUM8 = 18;
	public static final int INPUT_NUM9 = 19;
	public static final int INPUT_CLR = 20;
	public static final int INPUT_KEY_C = 21;
	public static final int INPUT_SEND = -99;
	
	public int mainMenuPressedKey;

	/**
	 * Written by the key callbacks and read and cleared by the loop thread. -1 means nothing
	 * pending.
	 */
	public int inputPressed;
	public int inputReleased;
	public int inputRepeated;
	private boolean inputIsRepeated;

	public static final int SOFTKEY_NONE = -1;
	public static final int SOFTKEY_OK = 0;
	public static final int SOFTKEY_BACK = 1;
	public static final int SOFTKEY_MENU = 2;
	
	/**
	 * Raw key codes that getInput compares against.
	 */
	public static final int SOFTKEY_VALUE_LEFT = -6;
	public static final int SOFTKEY_VALUE_RIGHT = -7;
	
	public static final int JOY_VALUE_UP = -1;
	public static final int JOY_VALUE_DOWN = -2;
	public static final int JOY_VALUE_LEFT = -3;
	public static final int JOY_VALUE_RIGHT = -4;
	public static final int JOY_VALUE_FIRE = -5;

	public static final int KEY_CLEAR = -8;
	
	private int softkeyOK;
	private int softkeyCancel;
	
	protected boolean keysAsActions = true;

	/**
	 * The cheat check comes before the lock check, so a sequence still counts while locked. An
	 * unmapped key only fills an empty slot, so it cannot overwrite a mapped press the loop has
	 * not taken yet.
	 */
	protected final void keyPressed(final int keyCode) {
		try {
			inputCheat(keyCode);
			if (landscapeLocked) {
				return;
			}
			
			this.keyCode = keyCode;
			final int input = getInput(keyCode);

			if (inputPressed == -1 || input != INPUT_UNKNOWN) {
				inputPressed = input;
				inputRepeated = input;
			}
		} catch (RuntimeException e) {
			addDebugInfo(e);
		}
	}
	
	private StringBuffer cheatBuffer = new StringBuffer(3);
	private boolean cheatBufferWriting;
	
	private static final int CHEAT_BEGIN = 35;
	private static final String CHEAT_UNLOCK_ALL = "64*";
	
	
	/**
	 * After the CHEAT_BEGIN key code, the next three key codes are cast to chars and compared with
	 * CHEAT_UNLOCK_ALL. The buffer resets after any three keys, matched or not, and the starting
	 * key itself is not stored.
	 */
	private void inputCheat(int keyCode) {		
		if (cheatBufferWriting) {
			cheatBuffer.append((char) keyCode);			
			if (cheatBuffer.length() == 3) {
				String tmp = cheatBuffer.toString();
				if (tmp.equals(CHEAT_UNLOCK_ALL)) {
					getInstance().cheatsEnabled = true;					
				}
				cheatBuffer.setLength(0);
				cheatBufferWriting = false;
			}
		} else {
			if (keyCode == CHEAT_BEGIN) {
				cheatBufferWriting = true;
			}
		}
	}
	
	/**
	 * inputRepeated is cleared only when the released key maps to the held input, so releasing
	 * some other key does not end a repeat.
	 */
	protected final void keyReleased(final int keyCode) {
		try {
			if (landscapeLocked) {
				return;
			}
			this.keyCode = keyCode;
	
			final int input = getInput(keyCode);
	
			if (inputReleased == -1 || input != INPUT_UNKNOWN) {
				inputReleased = input;
				if (inputRepeated == input) {
					inputRepeated = -1;
				}
			}
		} catch (RuntimeException e) {
			addDebugInfo(e);
		}
	}

	public int keyCode;

	/**
	 * Softkeys always map to OK and Cancel. When keysAsActions is set, digits 2, 4, 5, 6 and 8
	 * act as directions and fire; otherwise every digit key reports its own number input.
	 */
	private int getInput(final int keyCode) {
		if (keyCode == SOFTKEY_VALUE_LEFT) {
			return INPUT_OK;
		}
		else if (keyCode == SOFTKEY_VALUE_RIGHT) {
			return INPUT_CANCEL;
		}

		int actionInput;
		switch (keyCode) {
		case JOY_VALUE_UP:
		case Canvas.KEY_NUM2:
			actionInput = INPUT_UP;
			break;
		case JOY_VALUE_DOWN:
		case Canvas.KEY_NUM8:
			actionInput = INPUT_DOWN;
			break;
		case JOY_VALUE_LEFT:
		case Canvas.KEY_NUM4:
			actionInput = INPUT_LEFT;
			break;
		case JOY_VALUE_RIGHT:
		case Canvas.KEY_NUM6:
			actionInput = INPUT_RIGHT;
			break;
		case JOY_VALUE_FIRE:
		case Canvas.KEY_NUM5:
			actionInput = INPUT_FIRE;
			break;
		default:
			actionInput = INPUT_UNKNOWN;
		}
		
		// Keys with no action fall back to number, star, pound or clear inputs.
		if (actionInput == INPUT_UNKNOWN) {
			if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
				actionInput = INPUT_NUM0 + (keyCode - KEY_NUM0);
			}
			else if (keyCode == KEY_STAR) {
				actionInput = INPUT_STAR;
			}
			else if (keyCode == KEY_POUND) {
				actionInput = INPUT_POUND;
			}
			else if (keyCode == KEY_CLEAR) {
				actionInput = INPUT_CLR;
			}
		}
		
		// Digit mode reports every number key as its own input: KEY_NUM2 gives INPUT_NUM2 (12)
		// instead of INPUT_UP, and KEY_NUM0 + 7 gives INPUT_NUM7 (17). Joystick and softkey codes
		// keep their action mapping.
		int digitInput = actionInput;
		
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			digitInput = INPUT_NUM0 + (keyCode - KEY_NUM0);
		}
		else if (keyCode == KEY_STAR) {
			digitInput = INPUT_STAR;
		}
		else if (keyCode == KEY_POUND) {
			digitInput = INPUT_POUND;
		}
		else if (keyCode == KEY_CLEAR) {
			digitInput = INPUT_CLR;
		}
		
		if (keysAsActions) {
			return actionInput;
		}
		else {
			return digitInput;
		}
	}

	public static final int STATE_NONE = -2;
	public static final int STATE_TEMP = -1;
	public static final int STATE_START = 0;
	
	public int state;
	public int statePaint;

	/**
	 * statePaint is STATE_NONE during the switch, so a paint in between falls to gamePaint's
	 * default case. The order is leave, gc, assign, enter, and only then paint the new state.
	 */
	public final void setState(final int state) {
		addDebugInfo("setState=" + state);
		statePaint = STATE_NONE;
		stateLeave();
		System.gc();
		this.state = state;
		stateEnter();
		statePaint = state;
		repaint = true;
	}

	protected void stateEnter() {
	}

	protected void stateLeave() {
	}

	protected void gameInput() {
	}

	/**
	 * The base class only moves STATE_TEMP on to STATE_START. Subclasses override this for their
	 * states.
	 */
	protected void gameLogic() {
		switch (state) {
		case STATE_TEMP:
			setState(STATE_START);
			break;
		default:
		}
	}

	protected void gamePaint(Graphics g) {
		switch (statePaint) {
		case STATE_TEMP:
			g.setColor(0);
			g.fillRect(0, 0, width, height);
			paintLoadingBG(g);
			paintLoading(g);
			break;

		default:
		}
	}
	/**
	 * RGB components of the dark and light ends of the loading gradient.
	 */
	public final int menuBGColorDarkR = 7;
	public final int menuBGColorLightR = 0;
	
	public final int menuBGColorDarkG = 22;
	public final int menuBGColorLightG = 92;
	
	public final int menuBGColorDarkB = 47;
	public final int menuBGColorLightB = 140;
	
	/**
	 * The top half goes dark to light and the bottom half light to dark, so the lightest row is at
	 * mid-screen.
	 */
	private void paintLoadingBG(Graphics g) {
		fillFadeOutColorBG(g, menuBGColorDarkR, menuBGColorDarkG, menuBGColorDarkB, menuBGColorLightR, menuBGColorLightG, menuBGColorLightB, 0, getInstance().getHeight() / 2);
		fillFadeOutColorBG(g, menuBGColorLightR, menuBGColorLightG, menuBGColorLightB, menuBGColorDarkR, menuBGColorDarkG, menuBGColorDarkB, getInstance().getHeight() / 2, getInstance().getHeight());
	}
	
	/**
	 * Draws one line per row from fromY to toY-1, interpolating each channel with integer
	 * division. For green from 22 to 92 over 100 rows, row 50 gets 70*50/100+22 = 57. Nothing is
	 * drawn when toY <= fromY.
	 */
	public void fillFadeOutColorBG(Graphics g,
			int fromColorR, int fromColorG, int fromColorB, 
			int toColorR, int toColorG, int toColorB, 
			int fromY, int toY) {
		
		int width = getInstance().getWidth();
		
		int i = 0;
		int bottomR, bottomG, bottomB;
		bottomR = bottomG = bottomB = 0;
		int centerR, centerG, centerB;
		centerR = centerG = centerB = 0;
		
		int rs, rg, rb;
		rs = rg = rb = 0;	
		
		g.setClip(0,0,getInstance().getWidth(), getInstance().getHeight());
		rs = (toColorR - fromColorR) ;
		rg = (toColorG - fromColorG) ; 
		rb = (toColorB - fromColorB) ; 
		
		for (i = 0; i < toY - fromY; i++) {
			int y = fromY + i;
			bottomR = rs * i / (toY - fromY) + fromColorR;
			bottomG = rg * i / (toY - fromY) + fromColorG;
			bottomB = rb * i / (toY - fromY) + fromColorB;
			g.setColor(bottomR, bottomG, bottomB);
			g.drawLine(0, y, width, y);
		}
		
		
	}

	// loop the music specified by the last loopMusic call
	public static void loopMusic() {
		isMusicLoop = true;
		MusicPlayer.play(musicId);
	}

	public static void loopMusic(int musicId) {
		isMusicLoop = true;
		XMain.musicId = musicId;
		MusicPlayer.play(musicId);
	}

	public static void stopMusic() {
		MusicPlayer.stop();
	}
	
	public static int musicId = -1;

	public static boolean getMusicOn() {
		return isMusicOn;
	}
	// true - music supposed to play
	// false - music stopped
	public void setMusicOn(boolean musicOn) {
		isMusicOn = musicOn;
		if (!isMusicOn) {
			stopMusic();
		}
		else {
			if (!isPlayingGame()) {
			}
		}
	}

	public static boolean isMusicLoop = false;

	public static boolean isMusicOn = false;

	public static boolean isMusicOn() {
		return isMusicOn;
	}

	/**
	 * A one-shot tune: isMusicLoop is false, so resume does not restart it.
	 */
	public final void playMusic(int id) {
		isMusicLoop = false;
		musicId = id;
		addDebugInfo("" + isMusicOn);
		MusicPlayer.play(musicId);
	}

	public String strAppVersion;

	public final static int LEFT_TOP = Graphics.LEFT | Graphics.TOP;
	public final static int RIGHT_TOP = Graphics.RIGHT | Graphics.TOP;

	private Vector recordDataV;
	
	private static final String RMS_NAME = "${ant.project}";
	
	/**
	 * The height that triggers the lock, also used to center the lock message.
	 */
	private static final int BLOCK_SCREEN_SIZE = 240;
	private static final int LOCK_SCREEN_DELAY_MSECS = 70;

	public final void setRecordData(Vector v) {
		recordDataV = v;
	}

	/**
	 * Big-endian: 0x01020304 becomes 01 02 03 04 starting at offset. bytesToInt reverses it,
	 * masking each byte with 0xff to undo sign extension.
	 */
	public final void intToBytes(int value, byte[] data, int offset) {
		data[offset] = (byte) ((value & 0xff000000) >> 24);
		data[offset + 1] = (byte) ((value & 0xff0000) >> 16);
		data[offset + 2] = (byte) ((value & 0xff00) >> 8);
		data[offset + 3] = (byte) (value & 0xff);
	}

	public final int bytesToInt(byte[] data, int offset) {
		int value = ((0xff & data[offset]) << 24)
				| ((0xff & data[offset + 1]) << 16)
				| ((0xff & data[offset + 2]) << 8) | (0xff & data[offset + 3]);

		return value;
	}

	/**
	 * Keeps only the low 16 bits, big-endian. bytesToShort returns them signed, so FF FE reads
	 * back as -2.
	 */
	public final void shortToBytes(int value, byte[] data, int offset) {
		data[offset] = (byte) ((value & 0xff00) >> 8);
		data[offset + 1] = (byte) (value & 0xff);
	}

	public final short bytesToShort(byte[] data, int offset) {
		short value = (short) (((0xff & data[offset]) << 8) | (0xff & data[offset + 1]));
		return value;
	}

	public final void showInfo(String text) {

	}
	
	/**
	 * Replaces this canvas with an error alert showing the exception text.
	 */
	public final void showError(Exception e) {
		Display.getDisplay(midlet).setCurrent(new Alert(null, e.toString(), null, AlertType.ERROR));
	}
	
	/**
	 * serviceRepaints blocks until the requested paint has finished.
	 */
	public final void repaintNow() {
		repaint();
		serviceRepaints();
	}
	
	Graphics lastPaintGraphics;
	boolean landscapeLocked;
	boolean screenSizeRepaint;
	String screenSizeMsg[];
	
	/**
	 * A height of exactly BLOCK_SCREEN_SIZE is taken as the landscape view, which locks the game
	 * behind a message. Wrapping uses the font of the Graphics from the last paint, or the default
	 * font before the first paint.
	 */
	protected void sizeChanged(int width, int height) {
		if (height == BLOCK_SCREEN_SIZE) {
			// Uses text 7 once the dictionary is loaded and the built-in sentence before that.
			screenSizeMsg = wrapText(GameHost.dictionaryTexts != null ? GameHost.getText(7) : "Please close the slide to continue the game - it may not work properly in landscape view", BLOCK_SCREEN_SIZE, lastPaintGraphics != null ? lastPaintGraphics.getFont() : Font.getDefaultFont());
			landscapeLocked = true;
		}
		else {
			landscapeLocked = false;
		}
		
		// Set in both cases, so unlocking also repaints the game at once.
		screenSizeRepaint = true;
	}
	
	/**
	 * Breaks text into lines narrower than maxWidth by extending a candidate up to each next
	 * space; when a candidate gets too wide, the cut point backs up until it fits. Text that
	 * already fits comes back as one line.
	 */
	private static String[] wrapText(String text, int maxWidth,
			Font font) {
		if (font.stringWidth(text)>maxWidth) {
			Vector lineVector = new Vector();

			int lineStart=0;
			int candidateEnd=1;
			int cutEnd=1;
			String toString;

			while (lineStart<candidateEnd) {
				toString=text.substring(lineStart, candidateEnd);
				if(font.stringWidth(toString)>=maxWidth) {
					while (true)
					{
						toString=text.substring(lineStart, cutEnd);
						if (!(font.stringWidth(toString)>=maxWidth)) break;
						cutEnd--;
					}

					// A cut that lands on a space leaves the space out. Otherwise the character at
					// cutEnd goes to the end of this line.
					if (text.charAt(cutEnd)==' ') lineVector.addElement(text.substring(lineStart, cutEnd)); else lineVector.addElement(text.substring(lineStart, cutEnd+1));

					lineStart=cutEnd+1;
				}
				else if (candidateEnd==text.length()) {
					lineVector.addElement(text.substring(lineStart, candidateEnd));

					break;
				}


				// The next candidate ends at the following space, or at the end of the text when
				// no space is left.
				int fout=candidateEnd;

				cutEnd=fout;
				int index=text.indexOf(' ', (fout+1) );

				if (index==-1)
					candidateEnd=text.length();

				else
					candidateEnd=index;

			}

			String[] lines = new String[lineVector.size()];

			lineVector.copyInto(lines);

			return lines;
		}
		else {
			String[] lines = new String[1];

			lines[0]=text;

			return lines;
		}
}



	/**
	 * Lines are spaced by font height plus 4 and centered within BLOCK_SCREEN_SIZE. Three lines
	 * with a 16-pixel font (20 each) start at (240-60)/2 = 90.
	 */
	private void paintLockScreen(Graphics g) {
		g.setColor(0);
		
		int width = getWidth();
		g.fillRect(0, 0, width, getHeight());
		
		g.setColor(0xffffff);
		int fontHeight = g.getFont().getHeight() + 4;
		int y = (BLOCK_SCREEN_SIZE - screenSizeMsg.length * fontHeight) / 2;
		for (int i = 0; i < screenSizeMsg.length; i++) {
			g.drawString(screenSizeMsg[i], width / 2, y, Graphics.TOP | Graphics.HCENTER);
			y += fontHeight;
		}
	}
	
	/**
	 * Any exception is ignored. Because the assignment runs only after readTexts returns, a
	 * failure leaves dictionaryTexts unchanged.
	 */
	public static void loadDictionaryTexts(int languageIndex) {
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(getInstance().getMIDlet().getClass().getResourceAsStream("/text__" + TextMetrics.languages[languageIndex] + ".txt"));
			GameHost.dictionaryTexts = GameHost.readTexts(dis);
		}
		catch (Exception e) {

		}
		finally {
			if (dis != null) {
				try {
					dis.close();
				}
				catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * After the dictionary, the same stream holds, for each slot of the existing texts array, a
	 * short count followed by that many UTF strings. A failure partway keeps the groups already
	 * read.
	 */
	public static void loadTexts(int languageIndex) {
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(getInstance().getMIDlet().getClass().getResourceAsStream("/text__" + TextMetrics.languages[languageIndex] + ".txt"));
			GameHost.dictionaryTexts = GameHost.readTexts(dis);
			
			int j = SpriteRenderer.getInstance().texts.length;
			for (int i = 0; i < j; i++) {
				int count = dis.readShort();
				SpriteRenderer.getInstance().texts[i] = new String[count];
				for (int k = 0; k < count; k++) {
					SpriteRenderer.getInstance().texts[i][k] = dis.readUTF();
				}
			}
		}
		catch (Exception e) {

		}
		finally {
			if (dis != null) {
				try {
					dis.close();
				}
				catch (Exception e) {
				}
			}
		}
	}

	/**
	 * These debug hooks have empty bodies, so every debug message and every caught exception
	 * passed to them is discarded.
	 */
	public static void addDebugInfo(String text) {
	}

	public static void addDebugInfo(Exception e) {
	}

	public static void addMirrorDebugInfo(String text) {
	}

	/**
	 * Loads the image only once, keeps it in imgLoading and draws it centered. Nothing is drawn
	 * unless loadingImageLevel is above 0.
	 */
	public static void paintLoading(Graphics g) {
		if (TextMetrics.loadingImageLevel > 0) {
			if (imgLoading == null) {
				imgLoading = TextRenderer.loadImage("/loading__" + TextMetrics.languages[TextMetrics.languageIndex]);
			}
			g.drawImage(imgLoading, getInstance().width / 2 - imgLoading.getWidth() / 2,
					getInstance().height / 2 - imgLoading.getHeight() / 2, LEFT_TOP);
		}
	}

	/**
	 * Sleeps for the given milliseconds and ignores any interruption.
	 */
	public static void wait(int millis) {
		try {
			Thread.sleep(millis);
		}
		catch (Exception e) {
		}
	}

	public static void repaintAll() {
		instance.repaint();
		instance.serviceRepaints();
	}

	// joins the words into sentences, keeping each "." as its own element
	public static String[] joinStrings(String[] words) {
		// {"a","b",".","c"} gives {"a b",".","c"}. A trailing "." adds an empty last element:
		// {"a","."} gives {"a",".",""}.
		Vector parts = new Vector();
		String current = "";
		for (int i = 0; i < words.length; i++) {
			if (words[i].equals(".")) {
				parts.addElement(current.trim());
				parts.addElement(".");
				current = "";
			}
			else {
				current = current + " " + words[i];
			}
		}
		parts.addElement(current.trim());
		String[] result = new String[parts.size()];
		for (int i = 0; i < parts.size(); i++) {
			result[i] = (String) parts.elementAt(i);
		}
		return result;
	}
	
	public static String dbg1 = "";
	public static String dbg2 = "";
	public static String dbg3 = "";

	public static Image imgLoading;
	public static boolean isGameFinished = false;
	public static boolean paintGameCore = false;
	public static boolean isLoading = false;
	/**
	 * Filled by run after the loop ends.
	 */
	static Hashtable configHashTable;
}
