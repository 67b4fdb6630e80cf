/*
 * Runs the overworld map and its scripted cut-scenes. A player moves over a scrolling map, and the
 * item under the player becomes the selection. Confirming an item flies the matching fairy slot to
 * the player's side and opens that location's dialog. handleInput, updateLogic and paint each
 * branch first on host.inputLocked, then on state, and state 3 is further split by stage.
 * enterState and setStage run entry work once per change, and later ticks read what it built, such
 * as tween, movers and the fairies array. Every draw adds offsetX/offsetY (map scroll) and
 * panX/panY (cut-scene camera), and several cut-scene stages advance inside paint rather than
 * updateLogic.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Board {
	/**
	 * Top-level mode: 0 is free walking on the map, 1 is a location's dialog, 2 draws the map with
	 * text and takes only the pause key, 3 is a scripted sequence split by stage, and 4 flies the
	 * selected fairy to the player. Apart from the constructor's -1 it changes only through
	 * enterState.
	 */
	public int state;
	/**
	 * GameHost.spriteRenderer reads these two fields back through this object. The drawing code
	 * sets both through setSide before each sprite draw, so they only hold for the next draw call.
	 */
	public int animGroup;
	public int animIndex;
	public GameHost host;
	/**
	 * The map's top-left corner in view coordinates. It is positive when a small map is centred,
	 * and zero or negative once a larger map has scrolled. A map point becomes a screen point by
	 * adding this and panX.
	 */
	public int offsetX;
	public int offsetY;
	private int offsetXFixed;
	private int offsetYFixed;
	/**
	 * An extra camera shift used only by cut-scene stages. It is added to every draw on top of
	 * offsetX/offsetY, and is zeroed before most pans start.
	 */
	public int panX;
	public int panY;
	/**
	 * The player position in view coordinates, not map coordinates. It is drawn at playerX + panX
	 * and turned into a map point by subtracting offsetX when it is pushed onto the trail.
	 */
	private int playerX;
	private int playerY;
	private int playerXFixed;
	private int playerYFixed;
	/**
	 * The per-tick step in 1/64 px, computed in reset from screen.speed and the frame interval.
	 */
	private int scrollSpeed;
	/**
	 * 2 after moving left, 3 after moving right; cut-scene stages also set it. It picks the
	 * mirrored player sprite and the side the selected fairy lands on. Moving up or down leaves it
	 * unchanged.
	 */
	private int facing;
	/**
	 * Read by the next entry into state 0: showMenu rebuilds the command buttons and showHint sets
	 * the screen's side to 1. reset turns both on; returnToMap and the dialog's back key turn both
	 * off.
	 */
	public boolean showMenu;
	public boolean showHint;
	private boolean walking;
	public boolean exitRequested;
	/**
	 * Eleven slots, indexed as fairySlot maps them. Slots 0-9 rest at a locationBoxes row and slot
	 * 10 has no box. Cut-scene stages replace entries in place, so createFairies must run again to
	 * restore the normal set.
	 */
	private Snake[] fairies;
	/**
	 * Eight tweens, one per gathered slot 0-7. They are rebuilt on entry to stages 200, 201, 352
	 * and 354 and stepped in paint.
	 */
	private ButtonWidget[] movers;
	private int[][] startPositions;
	private int[][] offsets;
	/**
	 * The fairies[] index that flies to the player in state 4 and is drawn beside the player in
	 * state 1.
	 */
	private int selectedFairy;
	private int selectedFairyX;
	private int selectedFairyFacing;
	private ButtonWidget selectedFairyMover;
	/**
	 * While true, drawFairies draws nothing. Stage 352 sets it; stage 356 and reset clear it.
	 */
	private boolean transitioning;
	/**
	 * The vertical gap between the eight off-screen start slots.
	 */
	private int diffY = 10;
	/**
	 * The item that stages 100-105 reveal, set by drawItems when it starts the reveal.
	 */
	private int revealedItem;
	/**
	 * The last item whose name the label shows. It keeps its value after the selection clears, so
	 * the label can slide away still showing that name.
	 */
	private int hoverIndex;
	/**
	 * One row per floater: the left, top, width and height of the box it wanders in.
	 */
	private int[][] floaterBounds = { { 150, 240, 90, 30 }, { 300, 200, 72, 24 },
			{ 250, 280, 110, 30 }, { 330, 390, 90, 30 } };
	/**
	 * Map positions of the five decor animations. decorDelays gives each one's start frame inside
	 * a 40-frame cycle, so both arrays need the same length.
	 */
	private int[][] decorPositions = { { 256, 167 }, { 177, 203 }, { 84, 234 },
			{ 135, 275 }, { 42, 273 } };
	private int[] decorDelays = { 5, 10, 15, 20, 35 };
	private int[][] floaters = new int[4][5];
	/**
	 * 1 slides the label down toward y 0 and 0 slides it back up to -57. It is set each tick from
	 * whether anything is selected.
	 */
	private int labelDir;
	private int labelY;
	/**
	 * The ten most recent player positions in map coordinates, newest at index 0. oldTrail is
	 * scratch space for the shift in pushTrail.
	 */
	private int[][] trail;
	private int[][] oldTrail;
	/**
	 * The sub-state of state 3. Only setStage should move it forward, so that entry work runs.
	 * onEnterState and drawItems put -1 here so the next stage always counts as a change.
	 */
	private int stage;
	/**
	 * One shared tween. Each stage that moves the camera, the player or a single fairy replaces it
	 * on entry, and its update reads getX/getY every tick.
	 */
	private ButtonWidget tween;
	/**
	 * Each panel grows this far from centerY. bandTop and bandBottom are the panels' outer edges,
	 * and both equal centerY when the panels are closed.
	 */
	private int bandHalfHeight = 20;
	private int bandTop;
	private int bandBottom;
	/**
	 * The position of the sliding sprite in stages 7 to 9.
	 */
	private int slideX;
	private int slideY;
	/**
	 * The number of paints so far in stage 8, also used as the sprite frame drawn.
	 */
	private int frameCounter;
	/**
	 * When true, the state 3 player sprite uses the walking animations. It is set while a tween
	 * moves the player.
	 */
	private boolean followingTween;
	/**
	 * The camera target from lookAt, expressed as the value that offsetX + panX should reach.
	 */
	private int lookOffsetX;
	private int lookOffsetY;
	/**
	 * Milliseconds spent in the current timed stage. It is reset on entry to stages 101, 102, 103,
	 * 208, 209 and 210.
	 */
	private int elapsedMs;
	/**
	 * The footer text box, built on entry to stage 356 and painted by drawEndingScreen.
	 */
	private Button dialog;

	/**
	 * Clears the whole view, then draws the map background sprite at its scrolled and panned
	 * position.
	 */
	private void drawBackground(Graphics g) {
		host.screenLayout.fillRect(g, 0, 0, 0, host.screenLayout.width,
				host.screenLayout.height);
		setSide(0, 0);
		GameHost.spriteRenderer.draw(g, 2, this, 0, offsetX + panX,
				offsetY + panY);
	}

	/**
	 * Leaves host null and builds nothing; the GameHost constructor is the one that prepares the
	 * board.
	 */
	public Board() {
	}

	/**
	 * reset must come before initOffscreenPositions, which reads offsetX and panX. labelY starts at -57,
	 * the hidden label position.
	 */
	public Board(GameHost gh) {
		super();
		host = gh;
		reset();
		labelY = -57;
		labelDir = 0;
		hoverIndex = 0;
		// createFairies reads screen.locationBoxes and the per-slot speed arrays, so the screen
		// data must be loaded before the board is built.
		createFairies();
		initOffscreenPositions();
		state = -1;
		// Because reset turned showMenu and showHint on, this first entry to state 0 builds the
		// command buttons, sets the hint side and scatters the floaters.
		enterState(0);
	}

	/**
	 * Each state change stops the screen's sparkle first and then runs the new state's entry work.
	 * Entering the state already current repeats that work.
	 */
	public final void enterState(int num) {
		host.screen.stopSparkle();
		state = num;
		onEnterState();
	}

	/**
	 * Entry work for each state; calling it directly reruns the work for the current state.
	 * Unlisted states do nothing.
	 */
	public final void onEnterState() {
		switch (state) {
		case 3:
			host.switchSound(4);
			// -1 matches no stage, so the next setStage call runs its entry work even if it names
			// the stage that was last used.
			stage = -1;

			break;
		case 1:
			host.switchSound(4);
			// the fairy beside the player speaks the selected location's dialog
			host.screen.dispatchChoice();

			break;
		case 2:
			break;
		case 0:
			host.inputLocked = false;

			// Only the first entry after reset rebuilds the buttons, because returnToMap and the
			// back key clear showMenu and showHint first. A finished game gets buttons with no
			// hint text.
			if (showMenu) {
				host.screen.hideButtons();
				if (host.progress.finished) {
					host.screen.setButtons(false, false, false, "", "");
				} else {
					host.screen.setButtons(false, false, true, "",
							host.screen.hint);
				}
			}
			if (showHint) {
				host.screen.setSide(1);
			}
			// Slot 5 becomes visible once every item is complete. This is checked on each return
			// to the map.
			if (!host.progress.unlocked[5] && host.progress.allComplete()) {
				host.progress.unlocked[5] = true;
			}
			// Each floater starts at a random point in its floaterBounds box, with a random
			// direction and random x and y steps.
			for (int i = 0; i < floaters.length; i++) {
				floaters[i][0] = host.screenLayout.randomInt(floaterBounds[i][0],
						floaterBounds[i][0] + floaterBounds[i][2]);
				floaters[i][1] = host.screenLayout.randomInt(floaterBounds[i][1],
						floaterBounds[i][1] + floaterBounds[i][3]);
				floaters[i][2] = host.screenLayout.randomInt(1, 5);
				floaters[i][3] = host.screenLayout.randomInt(1, 3);
				floaters[i][4] = host.screenLayout.randomInt(1, 3);
			}

			host.switchSound(4);
			break;
		case 4:
			host.switchSound(4);

			// Maps the selected item to its fairy slot; for example, item 6 gives slot 2.
			selectedFairy = fairySlot(host.progress.selected);
			if (facing == 2) {
				// selectedFairyX is in map coordinates. A fairy landing left of the player gets
				// facing 3, and one landing right gets facing 2.
				selectedFairyX = playerX - offsetX - 25;
				selectedFairyFacing = 3;
			} else {
				selectedFairyX = playerX - offsetX + 25;
				selectedFairyFacing = 2;
			}
			if (selectedFairyMover != null) {
				selectedFairyMover = null;
			}
			// The slot's tween ends 25 px beside the player: left when facing is 2, right
			// otherwise. Its start is the slot's current position, and each tick writes the
			// position back into the slot. State 1 then keeps drawing it at selectedFairyX with
			// selectedFairyFacing.
			selectedFairyMover = new ButtonWidget(host, selectedFairyX, playerY - offsetY,
					fairies[selectedFairy].getX(), fairies[selectedFairy]
							.getY(), host.screen.speed);
			break;
		}
	}

	/**
	 * Reads one pressed key code per call from XMain.inputPressed. With input locked, only the
	 * pause menu responds; otherwise the handler is picked by state and, in state 3, by stage.
	 */
	public final void handleInput() {
		if (host.inputLocked) {
			host.screen.updateMenu();
			if (!host.screen.exitMode && !host.screen.helpRequested
					&& !host.screen.settingsOpen) {
				// While inputLocked is set, only screen's menu is driven. Codes 2 and 21 unlock
				// input here, and the same codes call showPauseMenu from handlePauseKey.
				switch (((XMain) (host)).inputPressed) {
				case 2:
				case 21:
					host.inputLocked = false;
					break;

				case 1:
				case 7:
				case 15:
					// Pause menu rows: 0 resumes, 1 opens settings, 2 opens help, and 3 sets
					// exitMode for the screen to act on.
					switch (host.screen.menu.getSelected()) {
					case 0:
						host.inputLocked = false;
						break;

					case 1:
						host.screen.settingsOpen = true;
						host.screen.stopSparkle();
						host.screen.buildMenu();
						break;

					case 2:
						host.screen.helpRequested = true;
						host.screen.openHelp();
						break;

					case 3:
						host.screen.exitMode = true;
						break;
					}
				}
			}
		} else {
			switch (state) {
			case 0:
				// Keys are ignored while the screen's buttons are still moving.
				if (!host.screen.isIdle()) {
					break;
				}
				// Once the game is finished, this branch handles neither confirm nor the pause
				// key.
				if (!host.progress.finished) {
					switch (((XMain) (host)).inputPressed) {
					case 1:
					case 7:
					case 15:
						// Confirm needs an enabled item under the player.
						if (host.progress.selected == -1) {
							break;
						}
						if (!host.progress.enabled[host.progress.selected]) {
							break;
						}
						// Item 3 goes straight to game menu mode 888888, with timeoutTicks set to
						// the screen's mover count. Item 0 goes on only when hasSelection is true.
						// Any other enabled item starts state 4.
						if (host.progress.selected == 3) {
							setGameState(888888);
							host.screen.timeoutTicks = host.screen
									.countMovers();
							host.screen.timedOut = true;
						} else if (host.progress.selected != 0
								|| host.progress.hasSelection()) {
							enterState(4);
						}
						host.inputLocked = false;

						break;

					}

					// Runs for every key, including after a confirm, but acts only on codes 2 and
					// 21.
					handlePauseKey();
				}

				break;
			case 1:
				switch (((XMain) (host)).inputPressed) {
				case 4:
				case 7:
				case 15:
				case 18:
					// The location's dialog pages on like the cut-scene texts; once it is read
					// the location is entered (or, if not seen yet, the player walks on).
					if (host.screen.isDialogDone()) {
						// Each finished dialog ends the same way, with commitPurchase and then the
						// next step. Here onSelect chooses between the location's game menu and
						// the map.
						host.progress.commitPurchase();
						onSelect();
					} else {
						host.screen.stepDialog();
					}
					break;
				case 2:
				case 21:
					// back closes the dialog only; the same press does not open the pause menu too
					showMenu = false;
					showHint = false;
					enterState(0);
					return;
				}
				handlePauseKey();
				break;
			case 2:
				handlePauseKey();
				break;
			case 3:
				// Dialog stages page their text on codes 4, 7, 15 and 18, and call commitPurchase
				// once the text is done before moving on. Caption stages 13 and 18-23 move on at
				// once on codes 1, 7 and 15.
				switch (stage) {
				case 5:
					switch (((XMain) (host)).inputPressed) {
					case 4:
					case 7:
					case 15:
					case 18:
						if (host.screen.isDialogDone()) {
							host.progress.commitPurchase();
							setStage(6);
						} else {
							host.screen.stepDialog();
						}
						break;
					case 17:
						// flattens every text page into a single page
						if (host.debug) {
							Vector lines = new Vector();
							for (int i = 0; i < host.screen.dialogText.length; i++) {
								for (int j = 0; j < host.screen.dialogText[i].length; j++) {
									lines.addElement(host.screen.dialogText[i][j]);
								}
							}
							String[] text = new String[lines.size()];
							for (int i = 0; i < lines.size(); i++) {
								text[i] = (String) lines.elementAt(i);
							}
							host.screen.setPages(text);
							Vector positions = new Vector();
							for (int i = 0; i < host.screen.dialogStyles.length; i++) {
								for (int j = 0; j < host.screen.dialogStyles[i].length; j++) {
									positions
											.addElement(host.screen.dialogStyles[i][j]);
								}
							}
							// The styles are flattened in the same page-then-line order as the
							// text, so each line keeps its own style pair in the single page.
							host.screen.dialogStyles = new int[1][positions
									.size()][2];
							for (int i = 0; i < positions.size(); i++) {
								host.screen.dialogStyles[0][i] = (int[]) positions
										.elementAt(i);
							}
						}
						break;
					}
					break;
				case 11:
					switch (((XMain) (host)).inputPressed) {
					case 4:
					case 7:
					case 15:
					case 18:
						if (host.screen.isDialogDone()) {
							host.progress.commitPurchase();
							setStage(12);
						} else {
							host.screen.stepDialog();
						}
						break;
					}
					break;
				case 353:
					switch (((XMain) (host)).inputPressed) {
					case 4:
					case 7:
					case 15:
					case 18:
						if (host.screen.isDialogDone()) {
							host.progress.commitPurchase();
							setStage(354);
						} else {
							host.screen.stepDialog();
						}
						break;
					}
					break;
				case 13:
					switch (((XMain) (host)).inputPressed) {
					case 1:
					case 7:
					case 15:
						setStage(14);
						break;
					}
					break;
				case 16:
					switch (((XMain) (host)).inputPressed) {
					case 4:
					case 7:
					case 15:
					case 18:
						if (host.screen.isDialogDone()) {
							host.progress.commitPurchase();
							setStage(203);
						} else {
							host.screen.stepDialog();
						}
						break;
					}
					break;
				case 18:
					switch (((XMain) (host)).inputPressed) {
					case 1:
					case 7:
					case 15:
						setStage(19);
						break;
					}
					break;
				case 19:
					switch (((XMain) (host)).inputPressed) {
					case 1:
					case 7:
					case 15:
						setStage(20);
						break;
					}
					break;
				case 20:
					switch (((XMain) (host)).inputPressed) {
					case 1:
					case 7:
					case 15:
						setStage(23);
						break;
					}
					break;
				case 23:
					switch (((XMain) (host)).inputPressed) {
					case 1:
					case 7:
					case 15:
						setStage(21);
						break;
					}
					break;

				// Stage 150 is the exit dialog. When it finishes, enterState(0) returns to the map
				// with showMenu and showHint left as they were.
				case 150:
					switch (((XMain) (host)).inputPressed) {
					case 4:
					case 7:
					case 15:
					case 18:
						if (host.screen.isDialogDone()) {
							host.progress.commitPurchase();
							enterState(0);
						} else {
							host.screen.stepDialog();
						}
						break;
					}
					break;
				case 205:
					switch (((XMain) (host)).inputPressed) {
					case 4:
					case 7:
					case 15:
					case 18:
						if (host.screen.isDialogDone()) {
							host.progress.commitPurchase();
							setStage(206);
						} else {
							host.screen.stepDialog();
						}
						break;
					}
					break;
				case 357:
					// On the final screen only codes 2 and 21 respond. They leave challenge mode,
					// switch XMain to state 3, reset the host and open screen state 5 with row 0
					// selected.
					switch (((XMain) (host)).inputPressed) {
					case 2:
					case 21:
						host.inputLocked = false;
						host.screen.challengeMode = false;
						host.screen.challengeStarting = false;
						((XMain) (host)).setState(3);
						host.reset();
						// the game is finished: the main menu's play row offers the next round (22)
						host.progress.finished = true;
						host.screen.setScreenState(-1);
						host.screen.setScreenState(5);
						host.screen.menu.selected = 0;
						break;
					}
				}
				// Skipping the pause key here means back at stage 357 only leaves the ending and
				// does not also open the pause menu.
				if (stage == 355 || stage == 356 || stage == 357) {
					break;
				}
				handlePauseKey();
				break;

			case 4:
				handlePauseKey();
				break;
			}
		}
	}

	/**
	 * Advances one tick. Nothing runs while input is locked, so map movement, cut-scenes and
	 * tweens all pause under the pause menu. Speeds and timers assume one call per XMain.interval
	 * milliseconds.
	 */
	public final void updateLogic() {
		if (host.inputLocked) {
			return;
		}

		switch (state) {
		case 0:
			// inputRepeated holds the key that is held down, so the player keeps moving while it
			// stays down. Up and down keep the last horizontal facing.
			switch (((XMain) (host)).inputRepeated) {
			case 3:
			case 12:
				movePlayer(0);
				walking = true;
				break;

			case 4:
			case 18:
				movePlayer(1);
				walking = true;
				break;

			case 5:
			case 14:
				movePlayer(2);
				facing = 2;
				walking = true;
				break;

			case 6:
			case 16:
				movePlayer(3);
				facing = 3;
				walking = true;
				break;
			}

			// Selection and label direction are recomputed after the move, so they match the new
			// position in the same tick.
			updateSelection();
			updateLabelDirection();

			if (!host.screen.isIdle()) {
				host.screen.updateButtons();
			}
			// The position is stored in map coordinates, so the trail stays in place on the map
			// while the map scrolls.
			pushTrail(playerX - offsetX, playerY - offsetY);
			// On an idle tick a finished game starts the ending at stage 0; otherwise endingPending
			// starts stage 350. Item 3 with exitRequested overrides both and goes to stage 150.
			if (host.screen.isIdle()) {
				if (host.progress.finished) {
					enterState(3);
					setStage(0);
				} else if (host.screen.endingPending) {
					host.board.enterState(3);
					host.board.setStage(350);
					host.screen.endingPending = false;
				}
				if (host.progress.selected == 3 && exitRequested) {
					enterState(3);
					setStage(150);
					exitRequested = false;
					return;
				}
			}

			break;

		case 1:
			if (!host.screen.isIdle()) {
				host.screen.updateButtons();
			}
			pushTrail(playerX - offsetX, playerY - offsetY);

			break;

		case 2:
			if (!host.screen.isIdle()) {
				host.screen.updateButtons();
			}
			pushTrail(playerX - offsetX, playerY - offsetY);
			// switchSound(4) repeats every tick while progress is active.
			if (host.progress.isActive()) {
				host.switchSound(4);
			}
			break;

		case 3:
			if (!host.screen.isIdle()) {
				host.screen.updateButtons();
			}
			// Only the stages listed here move on by themselves. Dialog and caption stages wait
			// for handleInput, and several tween stages advance in paint.
			switch (stage) {
			case 12:
				// Panels move 50 px per second. With interval 50 ms that is 2500 / 1000 = 2 px per
				// tick, so covering the 20 px bandHalfHeight takes 10 ticks. Stages 6, 12 and 17 close
				// the panels and 10, 14 and 21 open them. A stage moves on only once both panels
				// sit exactly on their limits, which the clamps ensure.
				bandTop -= (50L * ((XMain) (host)).interval) / 1000L;
				if (bandTop < host.screenLayout.centerY - bandHalfHeight) {
					bandTop = host.screenLayout.centerY - bandHalfHeight;
				}
				bandBottom += (50L * ((XMain) (host)).interval) / 1000L;
				if (bandBottom > host.screenLayout.centerY + bandHalfHeight) {
					bandBottom = host.screenLayout.centerY + bandHalfHeight;
				}
				if (bandBottom == host.screenLayout.centerY + bandHalfHeight
						&& bandTop == host.screenLayout.centerY - bandHalfHeight) {
					setStage(13);
				}
				break;

			case 10:
				bandTop += (50L * ((XMain) (host)).interval) / 1000L;
				if (bandTop > host.screenLayout.centerY) {
					bandTop = host.screenLayout.centerY;
				}
				bandBottom -= (50L * ((XMain) (host)).interval) / 1000L;
				if (bandBottom < host.screenLayout.centerY) {
					bandBottom = host.screenLayout.centerY;
				}
				if (bandBottom == host.screenLayout.centerY
						&& bandTop == host.screenLayout.centerY) {
					setStage(11);
				}
				break;

			case 7:
				// Stage 7 slides the sprite from the left edge to the centre at speed 200, and
				// stage 9 slides it on to the right edge. Stage 8 plays its animation in paint
				// between the two.
				tween.step();
				slideX = tween.getX();
				slideY = tween.getY();
				if (tween.isDone()) {
					setStage(8);
				}
				break;

			case 9:
				tween.step();
				slideX = tween.getX();
				slideY = tween.getY();
				if (tween.isDone()) {
					setStage(10);
				}
				break;

			case 6:
				bandTop -= (50L * ((XMain) (host)).interval) / 1000L;
				if (bandTop < host.screenLayout.centerY - bandHalfHeight) {
					bandTop = host.screenLayout.centerY - bandHalfHeight;
				}
				bandBottom += (50L * ((XMain) (host)).interval) / 1000L;
				if (bandBottom > host.screenLayout.centerY + bandHalfHeight) {
					bandBottom = host.screenLayout.centerY + bandHalfHeight;
				}
				if (bandBottom == host.screenLayout.centerY + bandHalfHeight
						&& bandTop == host.screenLayout.centerY - bandHalfHeight) {
					setStage(7);
				}
				break;

			case 15:
				tween.step();
				// The player walks to the view centre. Its facing was fixed at 2 on entry and does
				// not follow the tween.
				playerX = tween.getX();
				playerY = tween.getY();
				if (tween.isDone()) {
					setStage(202);
					facing = 2;
				}
				break;

			case 21:
				bandTop += (50L * ((XMain) (host)).interval) / 1000L;
				if (bandTop > host.screenLayout.centerY) {
					bandTop = host.screenLayout.centerY;
				}
				bandBottom -= (50L * ((XMain) (host)).interval) / 1000L;
				if (bandBottom < host.screenLayout.centerY) {
					bandBottom = host.screenLayout.centerY;
				}
				if (bandBottom == host.screenLayout.centerY
						&& bandTop == host.screenLayout.centerY) {
					setStage(207);
				}
				break;

			case 17:
				bandTop -= (50L * ((XMain) (host)).interval) / 1000L;
				if (bandTop < host.screenLayout.centerY - bandHalfHeight) {
					bandTop = host.screenLayout.centerY - bandHalfHeight;
				}
				bandBottom += (50L * ((XMain) (host)).interval) / 1000L;
				if (bandBottom > host.screenLayout.centerY + bandHalfHeight) {
					bandBottom = host.screenLayout.centerY + bandHalfHeight;
				}
				if (bandBottom == host.screenLayout.centerY + bandHalfHeight
						&& bandTop == host.screenLayout.centerY - bandHalfHeight) {
					setStage(18);
				}
				break;

			case 14:
				bandTop += (50L * ((XMain) (host)).interval) / 1000L;
				if (bandTop > host.screenLayout.centerY) {
					bandTop = host.screenLayout.centerY;
				}
				bandBottom -= (50L * ((XMain) (host)).interval) / 1000L;
				if (bandBottom < host.screenLayout.centerY) {
					bandBottom = host.screenLayout.centerY;
				}
				if (bandBottom == host.screenLayout.centerY
						&& bandTop == host.screenLayout.centerY) {
					setStage(201);
				}
				break;

			case 0: { // camera panning
				// Stages 0-3 tour the map edges: 0 pans right, 1 pans down, 2 pans back left and 3
				// pans back up. A stage whose axis fits in the view creates no tween and passes
				// straight on. For a 480 x 320 map in a 240 x 320 view, stage 0 pans to -240,
				// stage 1 is skipped, stage 2 pans back to 0 and stage 3 is skipped.
				if (host.screen.mapWidth > host.screenLayout.width) {
					tween.step();
					panX = tween.getX();
					panY = tween.getY();
					if (tween.isDone()) {
						setStage(1);
					}
				} else {
					setStage(1);
				}
				break;
			}
			case 1: { // camera panning
				if (host.screen.mapHeight > host.screenLayout.height) {
					tween.step();
					panX = tween.getX();
					panY = tween.getY();
					if (tween.isDone()) {
						setStage(2);
					}
				} else {
					setStage(2);
				}
				break;
			}
			case 2: { // camera panning
				if (host.screen.mapWidth > host.screenLayout.width) {
					tween.step();
					panX = tween.getX();
					panY = tween.getY();
					if (tween.isDone()) {
						setStage(3);
					}
				} else {
					setStage(3);
				}
				break;
			}
			case 3: // camera panning
			{
				if (host.screen.mapHeight > host.screenLayout.height) {
					tween.step();
					panX = tween.getX();
					panY = tween.getY();
					if (tween.isDone()) {
						setStage(4);
					}
				} else {
					setStage(4);
				}
				break;
			}

			case 4:
				// The player walks to item 0 in view coordinates. panX and panY were zeroed on
				// entry, so the target matches what is drawn.
				tween.step();
				playerX = tween.getX();
				playerY = tween.getY();
				if (tween.isDone()) {
					// On arrival the camera pans to item 0 (stage 300) and then the gathered
					// fairies fly in (stage 200).
					setStage(300);
					facing = 3;
					followingTween = false;
				} else {
					facing = Collision.moveToward(tween.getDirection(), facing);
				}
				break;

			case 300: // camera panning
			{
				tween.step();
				panX = tween.getX();
				panY = tween.getY();
				if (tween.isDone()) {
					setStage(200);
				}
				break;
			}
			case 100: // camera panning
			{
				tween.step();
				panX = tween.getX();
				panY = tween.getY();
				if (tween.isDone()) {
					setStage(101);
				}
				break;
			}
			// Stage 101 waits 300 ms. Stage 102 blinks the item's cursor in paint for 1000 ms and
			// then unlocks the item. Stage 103 waits another 300 ms before the pan back. At an
			// interval of 50 ms these take 6, 20 and 6 ticks.
			case 101: {
				elapsedMs += ((XMain) (host)).interval;
				if (elapsedMs >= 300) {
					setStage(102);
				}
				break;
			}
			case 102: {
				elapsedMs += ((XMain) (host)).interval;
				if (elapsedMs >= 1000) {
					unlockItem(revealedItem);
					setStage(103);
				}
				break;
			}
			case 103: {
				elapsedMs += ((XMain) (host)).interval;
				if (elapsedMs >= 300) {
					setStage(104);
				}
				break;
			}
			case 104: { // camera panning
				tween.step();
				panX = tween.getX();
				panY = tween.getY();
				if (tween.isDone()) {
					setStage(105);
				}
				break;
			}
			case 105: {
				// pending is cleared only here, after the pan back. Because it is cleared before
				// returnToMap leaves state 3, drawItems in state 0 does not restart the reveal.
				host.progress.pending[revealedItem] = false;
				returnToMap();
				break;
			}
			case 350: // camera panning
			{
				tween.step();
				panX = tween.getX();
				panY = tween.getY();
				if (tween.isDone()) {
					setStage(351);
				}
				break;
			}
			case 301: // camera panning
			{
				tween.step();
				panX = tween.getX();
				panY = tween.getY();
				if (tween.isDone()) {
					setStage(15);
				}
				break;
			}
			case 354: {

				tween.step();
				// This stage never ends here. Paint moves on to 355 once this tween and every
				// mover are done, and facing is derived against 3 each tick rather than against
				// the previous facing.
				playerX = tween.getX();
				playerY = tween.getY();
				facing = Collision.moveToward(tween.getDirection(), 3);
				break;
			}
			case 351: {
				tween.step();
				playerX = tween.getX();
				playerY = tween.getY();
				facing = Collision.moveToward(tween.getDirection(), facing);
				if (tween.isDone()) {
					setStage(352);
				}
				break;
			}
			case 355: {
				// Stages 355 and 356 each wait for the screen's buttons to stop sliding. Stage 357
				// keeps updating them and waits for the back key.
				if (host.screen.slidingOut || host.screen.slidingIn) {
					host.screen.updateButtons();
				}
				if (host.screen.isIdle()) {
					setStage(356);
				}
				break;
			}
			case 356: {
				if (host.screen.slidingOut || host.screen.slidingIn) {
					host.screen.updateButtons();
				}
				if (host.screen.isIdle()) {
					setStage(357);
				}
				break;
			}
			case 357: {
				if (host.screen.slidingOut || host.screen.slidingIn) {
					host.screen.updateButtons();
				}
				break;
			}
			case 207: { // camera panning
				tween.step();
				panX = tween.getX();
				panY = tween.getY();
				if (tween.isDone()) {
					setStage(208);
				}
				break;
			}
			case 208: {
				elapsedMs += ((XMain) (host)).interval;
				if (elapsedMs >= 300) {
					setStage(209);
				}
				break;
			}
			// Rebuilds all eleven slots on every tick of this stage. This also replaces the bare
			// placeholders put into fairies[0] and fairies[10] at stages 202 to 206.
			case 209: {
				createFairies();
				elapsedMs += ((XMain) (host)).interval;
				if (elapsedMs >= 1000) {
					unlockItem(2);
					setStage(210);
				}
				break;
			}
			case 210: {
				elapsedMs += ((XMain) (host)).interval;
				if (elapsedMs >= 300) {
					setStage(211);
				}
				break;
			}
			case 211: { // camera panning
				tween.step();
				panX = tween.getX();
				panY = tween.getY();
				if (tween.isDone()) {
					setStage(212);
				}
				break;
			}
			case 212: {
				// finished is cleared before the return, so the next idle tick in state 0 does not
				// restart the ending at stage 0.
				host.progress.finished = false;
				returnToMap();
				break;
			}
			}

			// Runs after every stage of state 3, so the selection, the label and the trail follow
			// the player while it is tweened.
			updateSelection();
			updateLabelDirection();
			pushTrail(playerX - offsetX, playerY - offsetY);
			break;

		case 4:
			if (!host.screen.isIdle()) {
				host.screen.updateButtons();
			}
			// isDone is checked before step, so the final position is written to the slot and
			// painted once before state 1 takes over.
			if (selectedFairyMover.isDone()) {
				enterState(1);
				return;
			}
			selectedFairyMover.step();
			fairies[selectedFairy].setX(selectedFairyMover.getX());
			fairies[selectedFairy].setY(selectedFairyMover.getY());
			break;
		}
	}

	/**
	 * Draws one frame. Under the pause menu only the screen's own paint runs. Otherwise layers go
	 * back to front: background, items, selector, decor, fairies, then trail and player, then the
	 * sliding label and the command bar.
	 */
	public final void paint(Graphics g) {
		if (host.inputLocked) {
			host.screen.paintScreen(g);
		} else

		{

			switch (state) {
			case 0:
				drawBackground(g);
				// drawItems may switch to state 3 here when an item is pending. The rest of this
				// frame is still drawn as state 0.
				drawItems(g);
				drawSelector(g);
				drawDecor(g);
				drawFairies(g);
				drawPlayer(g);
				drawLabel(g);
				// The confirm button shows only when confirm would act: on an enabled item, and
				// for item 0 only when hasSelection is true.
				if (host.progress.selected != -1) {
					if (host.progress.enabled[host.progress.selected]
							&& (host.progress.selected != 0 || host.progress
									.hasSelection())) {
						host.screen.drawCommandBar(g, true, true,
								host.screen.confirmLabel, host.screen.hint);
					} else {
						host.screen.drawCommandBar(g, false, true, "",
								host.screen.hint);
					}
				} else {
					host.screen.drawCommandBar(g, false, true, "",
							host.screen.hint);
				}
				break;

			case 1:
				// State 1 draws only while progress is active; otherwise nothing is drawn in this
				// frame.
				if (host.progress.isActive()) {
					drawBackground(g);
					drawItems(g);
					drawDecor(g);
					drawFairiesWithSelected(g);
					drawPlayer(g);
					drawLabel(g);
					host.screen.drawTypewriter(g);
					if (!host.screen.isIdle()) {
						host.screen.drawSoftkeys(g);
					} else {
						host.screen.drawCommandBar(g, false, true, "",
								host.screen.hint);
					}
				}

				break;

			case 2:
				if (host.progress.isActive()) {
					drawBackground(g);
					drawItems(g);
					drawDecor(g);
					drawFairies(g);
					drawPlayer(g);
					drawLabel(g);
					host.screen.drawTypewriter(g);
					if (!host.screen.isIdle()) {
						host.screen.drawSoftkeys(g);
					} else {
						host.screen.drawCommandBar(g, false, true, "",
								host.screen.hint);
					}
				}

				break;

			case 3:
				drawBackground(g);
				drawItems(g);
				drawSelector(g);
				drawDecor(g);
				drawFairies(g);
				drawTrailPoints(g, trail);
				// The player is drawn here rather than through drawPlayer. followingTween picks
				// the walking animation for the side the player faces.
				if (followingTween) {
					if (facing == 2) {
						setSide(1, 2);
					} else {
						setSide(1, 3);
					}
					walking = false;
				} else {
					if (facing == 2) {
						setSide(1, 0);
					} else {
						setSide(1, 1);
					}
				}
				GameHost.spriteRenderer.draw(g, 2, this, host.currentFrame(2,
						this), playerX + panX, playerY + panY);
				drawLabel(g);

				if (!host.screen.isIdle()) {
					host.screen.drawSoftkeys(g);
				} else {
					host.screen.drawCommandBar(g, false, true, "",
							host.screen.hint);
				}

				// Stage overlays are drawn over the map. Several of these stages also step their
				// tweens and move on from here.
				switch (stage) {
				case 16:
					// Slot 10 waits 25 px left of centre while its dialog runs. Stage 205 does the
					// same for slot 0.
					fairies[10].draw(g, host.screenLayout.centerX - 25,
							host.screenLayout.centerY, 3);
					host.screen.drawTypewriter(g);
					host.screen.drawCommandBar(g, false, true, "",
							host.screen.hint);
					break;

				case 205:
					fairies[0].draw(g, host.screenLayout.centerX - 25,
							host.screenLayout.centerY, 3);
					host.screen.drawTypewriter(g);
					host.screen.drawCommandBar(g, false, true, "",
							host.screen.hint);
					break;

				case 353:
					drawGatheredFairies(g);
					host.screen.drawTypewriter(g);
					host.screen.drawCommandBar(g, false, true, "",
							host.screen.hint);
					break;

				case 150:
					host.screen.drawTypewriter(g);
					host.screen.drawCommandBar(g, false, true, "",
							host.screen.hint);
					break;

				case 5:
					drawGatheredFairies(g);
					host.screen.drawTypewriter(g);
					host.screen.drawCommandBar(g, false, true, "",
							host.screen.hint);
					break;

				case 11:
					drawGatheredFairies(g);
					host.screen.drawTypewriter(g);
					host.screen.drawCommandBar(g, false, true, "",
							host.screen.hint);
					break;

				case 12:
					drawGatheredFairies(g);
					drawPanels(g);
					break;

				case 15:
				case 22:
					break;

				case 14:
					drawGatheredFairies(g);
					drawPanels(g);
					break;

				case 201:
					// Every mover steps and draws each frame. The check loop reaches the last
					// index only when all movers are done, and then the camera pans back (stage
					// 301).
					for (int i = 0; i < movers.length; i++) {
						movers[i].step();
						fairies[i].draw(g, movers[i].getX(), movers[i].getY(),
								Collision.moveToward(movers[i].getDirection(), 3));
					}
					for (int i = 0; i < movers.length; i++) {
						if (!movers[i].isDone()) {
							break;
						}
						if (i == movers.length - 1) {
							setStage(301);
						}
					}
					break;

				case 200:
					// The same pattern, with the movers arriving at the gather spots, leads to the
					// first dialog (stage 5).
					for (int i = 0; i < movers.length; i++) {
						movers[i].step();
						fairies[i].draw(g, movers[i].getX(), movers[i].getY(),
								Collision.moveToward(movers[i].getDirection(), 2));
					}
					for (int i = 0; i < movers.length; i++) {
						if (!movers[i].isDone()) {
							break;
						}
						if (i == movers.length - 1) {
							setStage(5);
						}
					}
					break;

				case 19:
					drawPanels(g);
					// When the caption is too wide, drawWrappedText draws it as two lines.
					// Otherwise it is drawn here as one centred line.
					if (!drawWrappedText(g, host.screen.optionNames[1])) {
						TextRenderer.drawString(g, host.screen.optionNames[1],
								host.screenLayout.centerX
										- TextMetrics.stringWidth(
												2, host.screen.optionNames[1]) / 2,
								host.screenLayout.centerY
										- TextMetrics
												.fontHeight(2) / 2, 20, 2);
					}
					host.screen.drawCommandBar(g, true, true,
							host.screen.okKeyLabel, host.screen.hint);
					break;

				case 18:
					drawPanels(g);
					if (!drawWrappedText(g, host.screen.optionNames[0])) {
						TextRenderer.drawString(g, host.screen.optionNames[0],
								host.screenLayout.centerX
										- TextMetrics.stringWidth(
												2, host.screen.optionNames[0]) / 2,
								host.screenLayout.centerY
										- TextMetrics
												.fontHeight(2) / 2, 20, 2);
					}
					host.screen.drawCommandBar(g, true, true,
							host.screen.okKeyLabel, host.screen.hint);
					break;

				case 20:
					drawPanels(g);
					if (!drawWrappedText(g, host.screen.optionNames[2])) {
						TextRenderer.drawString(g, host.screen.optionNames[2],
								host.screenLayout.centerX
										- TextMetrics.stringWidth(
												2, host.screen.optionNames[2]) / 2,
								host.screenLayout.centerY
										- TextMetrics
												.fontHeight(2) / 2, 20, 2);
					}
					host.screen.drawCommandBar(g, true, true,
							host.screen.okKeyLabel, host.screen.hint);
					break;

				case 23:
					drawPanels(g);
					if (!drawWrappedText(g, host.screen.optionNames[3])) {
						TextRenderer.drawString(g, host.screen.optionNames[3],
								host.screenLayout.centerX
										- TextMetrics.stringWidth(
												2, host.screen.optionNames[3]) / 2,
								host.screenLayout.centerY
										- TextMetrics
												.fontHeight(2) / 2, 20, 2);
					}
					host.screen.drawCommandBar(g, true, true,
							host.screen.okKeyLabel, host.screen.hint);
					break;

				case 21:
					drawPanels(g);
					break;

				case 17:
					drawPanels(g);
					break;

				case 6:
					drawGatheredFairies(g);
					drawPanels(g);
					break;

				case 7:
					drawGatheredFairies(g);
					drawPanels(g);
					// Group 6 uses animation 1 while sliding in, animation 0 while playing in
					// stage 8, and animation 2 while sliding out in stage 9.
					setSide(6, 1);
					GameHost.spriteRenderer.draw(g, 2, this, 0, slideX, slideY);
					break;

				case 8:
					drawGatheredFairies(g);
					drawPanels(g);
					setSide(6, 0);
					// frameCounter is both the frame drawn and the number of paints in this stage.
					// Reaching the animation's frame count moves on to stage 9.
					GameHost.spriteRenderer.draw(g, 2, this, frameCounter, slideX,
							slideY);
					frameCounter++;
					if (frameCounter >= GameHost.spriteRenderer
							.frameCount(2, this)) {
						setStage(9);
					}
					if (frameCounter > 6 && frameCounter < 24
							&& (frameCounter % 6) < 3) {
						break;
					}
					return;

				case 9:
					drawGatheredFairies(g);
					drawPanels(g);
					setSide(6, 2);
					GameHost.spriteRenderer.draw(g, 2, this, 0, slideX, slideY);
					break;

				case 10:
					drawGatheredFairies(g);
					drawPanels(g);
					break;

				case 13:
					drawGatheredFairies(g);
					drawPanels(g);
					String str = host.screen.extraLine;
					TextRenderer.drawString(g, str, host.screenLayout.centerX
							- TextMetrics.stringWidth(2, host.screen.extraLine) / 2,
							host.screenLayout.centerY
									- TextMetrics.fontHeight(2) / 2, 20, 2);
					host.screen.drawCommandBar(g, true, true,
							host.screen.okKeyLabel, host.screen.hint);
					break;

				case 204:
					// Stages 202-206 move one fairy per tween in paint. 202 brings slot 10 in from
					// the left, 16 is its dialog and 203 sends it off to the right. 204 brings
					// slot 0 from item 2, 205 is its dialog and 206 returns it.
					tween.step();
					fairies[0].draw(g, tween.getX(), tween.getY(), Collision
							.moveToward(tween.getDirection(), 3));
					if (tween.isDone()) {
						setStage(205);
					}
					break;

				case 206:
					tween.step();
					fairies[0].draw(g, tween.getX(), tween.getY(), Collision
							.moveToward(tween.getDirection(), 2));
					if (tween.isDone()) {
						setStage(17);
					}
					break;

				case 203:
					tween.step();
					fairies[10].draw(g, tween.getX(), tween.getY(), Collision
							.moveToward(tween.getDirection(), 3));
					if (tween.isDone()) {
						setStage(204);
					}
					break;

				case 202:
					tween.step();
					fairies[10].draw(g, tween.getX(), tween.getY(), Collision
							.moveToward(tween.getDirection(), 3));
					if (tween.isDone()) {
						setStage(16);
					}
					break;

				case 102:
					// Marks the item that is being revealed.
					drawCursorAt(g, revealedItem);
					break;

				case 209:
					drawCursorAt(g, 2);
					break;

				case 352:
					// A mover that has arrived is drawn at its gather spot instead. Each mover is
					// stepped after it is drawn.
					for (int i = 0; i < movers.length; i++) {
						if (!movers[i].isDone()) {
							fairies[i].draw(g, movers[i].getX(), movers[i]
									.getY(), Collision.moveToward(movers[i]
									.getDirection(), 3));
						} else {
							fairies[i].draw(g, host.screen.locationBoxes[0][0]
									+ host.screen.gatherSpots[i][0],
									host.screen.locationBoxes[0][1]
											+ host.screen.gatherSpots[i][1],
									host.screen.gatherSpots[i][2]);
						}
						movers[i].step();
					}
					for (int i = 0; i < movers.length; i++) {
						if (!movers[i].isDone()) {
							break;
						}
						if (i == movers.length - 1) {
							setStage(353);
						}
					}
					break;

				case 355:
					host.screen.drawSoftkeys(g);
					break;

				case 356:
				case 357:
					drawEndingScreen(g);
					host.screen.drawSoftkeys(g);
					break;

				case 354:

					// A mover that is done is no longer drawn, so each fairy vanishes once it
					// reaches its off-screen point.
					for (int i = 0; i < movers.length; i++) {
						movers[i].step();
						if (!movers[i].isDone()) {
							fairies[i].draw(g, movers[i].getX(), movers[i]
									.getY(), Collision.moveToward(movers[i]
									.getDirection(), 3));
						}
					}
					// The move to stage 355 also waits for the player's tween, which updateLogic
					// steps.
					if (tween.isDone()) {

						for (int i = 0; i < movers.length; i++) {
							if (!movers[i].isDone()) {
								break;
							}
							if (i == movers.length - 1) {
								setStage(355);
							}
						}

					}
					break;
				}
				break;

			case 4:
				drawBackground(g);
				drawItems(g);
				drawDecor(g);
				drawFairiesWithSelected(g);
				drawPlayer(g);
				drawLabel(g);
				if (!host.screen.isIdle()) {
					host.screen.drawSoftkeys(g);
				} else {
					host.screen.drawCommandBar(g, false, true, "",
							host.screen.hint);
				}

				break;
			}
		}
	}

	// selects the sprite group and animation read by the sprite renderer
	public final void setSide(int group, int index) {
		animGroup = group;
		animIndex = index;
	}

	/**
	 * Maps a row index to its fairies[] slot. 0, 3 and any unlisted value fall back to slot 5, so
	 * results lie in 0..9. createFairies places slot k at the locationBoxes row that maps to it (slot
	 * 0 at row 2, slot 5 at row 0), so the two must change together.
	 */
	private static int fairySlot(int index) {
		switch (index) {
		case 1:
			return 3;

		case 5:
			return 1;

		case 6:
			return 2;

		case 2:
			return 0;

		case 4:
			return 4;

		case 7:
			return 6;

		case 8:
			return 7;

		case 9:
			return 8;

		case 10:
			return 9;
		}
		return 5;
	}

	/**
	 * Builds all eleven slots at their resting places. Slot k rests at the locationBoxes row that
	 * fairySlot maps to k, with a wander box centred there. Its speed, move limits and rest limits
	 * come from the screen's per-slot arrays. Slot 10 gets position 0,0 and a zero-size box.
	 */
	private void createFairies() {
		fairies = null;
		fairies = new Snake[11];
		for (int i = 0; i < fairies.length; i++) {
			short x = 0;
			short y = 0;
			int width = 0;
			int height = 0;
			int id = 0;
			switch (i) {
			case 0:
				x = host.screen.locationBoxes[2][0];
				y = host.screen.locationBoxes[2][1];
				// << binds looser than +, so the whole sum is doubled: playerBoxWidth 20 and item width 40
				// give (20 + 20 + 25 + 5) * 2 = 140. The box is centred on x, y.
				width = host.screen.playerBoxWidth
						+ host.screen.locationBoxes[2][2] / 2 + 25 + 5 << 1;
				// As with width, the whole sum is doubled: playerBoxHeight 20 and item height 30
				// give (20 + 15 + 15) * 2 = 100.
				height = host.screen.playerBoxHeight
						+ host.screen.locationBoxes[2][3] / 2 + 15 << 1;
				id = 10;
				break;

			case 1:
				x = host.screen.locationBoxes[5][0];
				y = host.screen.locationBoxes[5][1];
				width = host.screen.playerBoxWidth
						+ host.screen.locationBoxes[5][2] / 2 + 25 + 5 << 1;
				height = host.screen.playerBoxHeight
						+ host.screen.locationBoxes[5][3] / 2 + 15 << 1;
				id = 14;
				break;

			case 2:
				x = host.screen.locationBoxes[6][0];
				y = host.screen.locationBoxes[6][1];
				width = host.screen.playerBoxWidth
						+ host.screen.locationBoxes[6][2] / 2 + 25 + 5 << 1;
				height = host.screen.playerBoxHeight
						+ host.screen.locationBoxes[6][3] / 2 + 15 << 1;
				id = 12;
				break;

			case 3:
				x = host.screen.locationBoxes[1][0];
				y = host.screen.locationBoxes[1][1];
				width = host.screen.playerBoxWidth
						+ host.screen.locationBoxes[1][2] / 2 + 25 + 5 << 1;
				height = host.screen.playerBoxHeight
						+ host.screen.locationBoxes[1][3] / 2 + 15 << 1;
				id = 15;
				break;

			case 4:
				x = host.screen.locationBoxes[4][0];
				y = host.screen.locationBoxes[4][1];
				width = host.screen.playerBoxWidth
						+ host.screen.locationBoxes[4][2] / 2 + 25 + 5 << 1;
				height = host.screen.playerBoxHeight
						+ host.screen.locationBoxes[4][3] / 2 + 15 << 1;
				id = 11;
				break;

			case 5:
				x = host.screen.locationBoxes[0][0];
				y = host.screen.locationBoxes[0][1];
				width = host.screen.playerBoxWidth
						+ host.screen.locationBoxes[0][2] / 2 + 25 + 5 << 1;
				height = host.screen.playerBoxHeight
						+ host.screen.locationBoxes[0][3] / 2 + 15 << 1;
				id = 8;
				break;

			case 6:
				x = host.screen.locationBoxes[7][0];
				y = host.screen.locationBoxes[7][1];
				width = host.screen.playerBoxWidth
						+ host.screen.locationBoxes[7][2] / 2 + 25 + 5 << 1;
				height = host.screen.playerBoxHeight
						+ host.screen.locationBoxes[7][3] / 2 + 15 << 1;
				id = 13;
				break;

			case 7:
				x = host.screen.locationBoxes[8][0];
				y = host.screen.locationBoxes[8][1];
				width = host.screen.playerBoxWidth
						+ host.screen.locationBoxes[8][2] / 2 + 25 + 5 << 1;
				height = host.screen.playerBoxHeight
						+ host.screen.locationBoxes[8][3] / 2 + 15 << 1;
				id = 9;
				break;

			case 8:
				x = host.screen.locationBoxes[9][0];
				y = host.screen.locationBoxes[9][1];
				width = host.screen.playerBoxWidth
						+ host.screen.locationBoxes[9][2] / 2 + 25 + 5 << 1;
				height = host.screen.playerBoxHeight
						+ host.screen.locationBoxes[9][3] / 2 + 15 << 1;
				id = 13;
				break;

			case 9:
				x = host.screen.locationBoxes[10][0];
				y = host.screen.locationBoxes[10][1];
				width = host.screen.playerBoxWidth
						+ host.screen.locationBoxes[10][2] / 2 + 25 + 5 << 1;
				height = host.screen.playerBoxHeight
						+ host.screen.locationBoxes[10][3] / 2 + 15 << 1;
				id = 9;
				break;

			case 10:
				id = 7;
				break;
			default:
			}
			// The box's top-left corner is the centre minus half the size, so width 140 at x 200
			// spans 130 to 270.
			fairies[i] = new Snake(host, x, y, host.screen.fairySpeed[i],
					host.screen.fairyMinMove[i], host.screen.fairyMaxMove[i],
					host.screen.fairyMinRest[i], host.screen.fairyMaxRest[i], x
							- width / 2, y - height / 2, width, height,
					id);

		}

	}

	/**
	 * All eleven slots move off-screen; createFairies has to run later to give them back their
	 * resting places.
	 */
	private void createOffscreenFairies() {
		fairies = null;
		fairies = new Snake[11];
		for (int i = 0; i < fairies.length; i++) {
			fairies[i] = createOffscreenFairy(i);
		}
	}

	/**
	 * Computes eight slots stacked diffY apart around centerY. With diffY 10 the y offsets run
	 * -40, -30 ... 30. startPositions holds absolute y and offsets holds only the relative part.
	 * Both sit 25 px past the right map edge, or past the view edge when the map is wider. Reads
	 * offsetX and panX, so it must run after reset.
	 */
	private void initOffscreenPositions() {
		startPositions = null;
		startPositions = new int[8][2];

		offsets = null;
		this.offsets = new int[8][2];
		for (int i = 0; i < 8; i++) {
			if (host.screenLayout.width < host.screen.mapWidth) {
				// width - offsetX - panX + 25 equals width + 25 once offsetX + panX is added. For
				// example, width 240 with offsetX -100 and panX 0 gives 365.
				startPositions[i][0] = host.screenLayout.width - offsetX - panX + 25;
				offsets[i][0] = host.screenLayout.width - offsetX - panX + 25;
			} else {
				startPositions[i][0] = host.screen.mapWidth + 25;
				offsets[i][0] = host.screen.mapWidth + 25;
			}
			startPositions[i][1] = host.screenLayout.centerY - 8 * diffY / 2 + i
					* diffY;
			offsets[i][1] = -8 * diffY / 2 + i * diffY;
		}

	}

	/**
	 * Builds a slot off the right of the map at view-centre height with a zero-size box. The id
	 * chosen for each slot must match the one in createFairies.
	 */
	private Snake createOffscreenFairy(int index) {
		int r = 0;
		switch (index) {
		case 0:
			r = 10;
			break;
		case 1:
			r = 14;
			break;
		case 2:
			r = 12;
			break;
		case 3:
			r = 15;
			break;
		case 4:
			r = 11;
			break;
		case 5:
			r = 8;
			break;
		case 6:
			r = 13;
			break;
		case 7:
			r = 9;
			break;
		case 8:
			r = 13;
			break;
		case 9:
			r = 9;
			break;
		case 10:
			r = 7;
			break;
		default:
			break;
		}
		int x;
		if (host.screenLayout.width < host.screen.mapWidth)
			x = host.screenLayout.width - offsetX - panX + 25;
		else
			x = host.screen.mapWidth + 25;
		// Unlike createFairies, this uses a zero-size box at the start point, with y at centerY.
		return new Snake(host, x, host.screenLayout.centerY,
				host.screen.fairySpeed[index], host.screen.fairyMinMove[index],
				host.screen.fairyMaxMove[index], host.screen.fairyMinRest[index],
				host.screen.fairyMaxRest[index], x, host.screenLayout.centerY, 0, 0, r);
	}

	/**
	 * Returns the board to the start of the map. The camera has no pan, flags are cleared, menu
	 * and hint are on and there is no selection. The map is centred or placed at its top-left, and
	 * the player stands at the view centre with facing 3.
	 */
	public final void reset() {

		panX = 0;
		panY = 0;

		transitioning = false;
		exitRequested = false;
		walking = false;
		showMenu = true;
		showHint = true;

		// commitPurchase runs here, as it does at the end of each dialog, before the selection
		// history is cleared.
		host.progress.commitPurchase();
		host.progress.selected = -1;
		host.progress.previous = -1;
		host.progress.last = -1;

		// screen.mapWidth/Height serve as the map size and screenLayout.width/height as the view.
		// A map narrower than the view is centred: a 240 map in a 320 view gives offsetX 40. A
		// wider map starts at 0 and later scrolls to negative offsets.
		if (host.screen.mapWidth >= host.screenLayout.width) {
			offsetX = 0;
		} else {
			offsetX = (host.screenLayout.width - host.screen.mapWidth) / 2;
		}

		if (host.screen.mapHeight >= host.screenLayout.height) {
			offsetY = 0;
		} else {
			offsetY = (host.screenLayout.height - host.screen.mapHeight) / 2;
		}

		panX = 0;
		panY = 0;

		// offsetXFixed/RY and playerX/YFixed hold the same positions shifted left 6 bits, so sub-pixel
		// steps accumulate. The integer fields are re-derived with >> 6, so whenever an integer
		// field is set directly its fixed-point copy must be reset too.
		offsetXFixed = offsetX << 6;
		offsetYFixed = offsetY << 6;

		// The per-tick move in 1/64 px, which equals screen.speed pixels per second. Speed 100 at
		// an interval of 50 ms gives (100 << 6) / (1000 / 50) = 6400 / 20 = 320, which is 5 px per
		// tick.
		scrollSpeed = (host.screen.speed << 6)
				/ (1000 / (int) ((XMain) (host)).interval);
		playerX = host.screenLayout.centerX;
		playerY = host.screenLayout.centerY;

		int offsetPixelsX = playerX - offsetX;
		int offsetPixelsY = playerY - offsetY;

		trail = new int[10][3];
		oldTrail = new int[10][3];
		// Every entry starts at the player's position, so the trail points do not start at the map
		// origin before ten real samples exist.
		for (int i = 0; i < trail.length; i++) {
			trail[i][0] = offsetPixelsX;
			trail[i][1] = offsetPixelsY;
		}

		playerXFixed = playerX << 6;
		playerYFixed = playerY << 6;
		facing = 3;
	}

	// finds the map item under the player and stores it as the selection
	private void updateSelection() {

		GameData progress = host.progress;
		int found = -1;
		// The first overlap in locationBoxes order wins. The player box is focus plus padX/padY, sized
		// playerBoxWidth by playerBoxHeight. Each item box is centred on its locationBoxes point shifted by the offset.
		for (int r = 0; r < host.screen.locationBoxes.length; r++) {
			int x1 = playerX + host.screen.playerBoxOffsetX;
			int y1 = playerY + host.screen.playerBoxOffsetY;
			int w1 = host.screen.playerBoxWidth;
			int h1 = host.screen.playerBoxHeight;
			int x2 = offsetX + host.screen.locationBoxes[r][0] - host.screen.locationBoxes[r][2]
					/ 2;
			int y2 = offsetY + host.screen.locationBoxes[r][1] - host.screen.locationBoxes[r][3]
					/ 2;
			int w2 = host.screen.locationBoxes[r][2];
			int h2 = host.screen.locationBoxes[r][3];
			if (x1 + w1 >= x2 && x1 <= x2 + w2 && y1 + h1 >= y2
					&& y1 <= y2 + h2) {
				// A locked item among 7-10 under the player counts as no selection and also stops
				// the search, so no box behind it is picked.
				if (!host.progress.enabled[r]
						&& (r == 8 || r == 9 || r == 7 || r == 10)) {
					r = -1;
				}
				found = r;
				break;
			}
		}

		progress.selected = found;
	}

	/**
	 * Directions 0-3 move up, down, left and right. The map scrolls only while the player is on
	 * the near half of the view and that map edge still lies outside it; otherwise the player
	 * moves. clampPlayer then keeps the player half a sprite inside the map.
	 */
	private void movePlayer(int dir) {
		switch (dir) {
		case 0:
			// Moving up while in the top half scrolls the map down instead, as long as the map's
			// top is above the view. offsetY stops at 0, and its fixed-point copy is reset with
			// it.
			if (playerY <= host.screenLayout.height / 2 && offsetY < 0) {
				offsetYFixed += scrollSpeed;
				offsetY = offsetYFixed >> 6;
				if (offsetY > 0) {
					offsetY = 0;
					offsetYFixed = offsetY << 6;
				}
			} else {
				playerYFixed -= scrollSpeed;
				playerY = playerYFixed >> 6;
			}
			clampPlayer(dir);
			break;

		case 1:
			if (playerY >= host.screenLayout.height / 2
					&& offsetY + host.screen.mapHeight > host.screenLayout.height) {
				offsetYFixed -= scrollSpeed;
				offsetY = offsetYFixed >> 6;
				// Moving down clamps offsetY at height - mapHeight. A 320 map in a 240 view stops
				// at -80, and the fixed copy becomes (240 - 320) << 6.
				if (offsetY + host.screen.mapHeight < host.screenLayout.height) {
					offsetY = host.screenLayout.height - host.screen.mapHeight;
					offsetYFixed = host.screenLayout.height - host.screen.mapHeight << 6;
				}
			} else {
				playerYFixed += scrollSpeed;
				playerY = playerYFixed >> 6;
			}
			clampPlayer(dir);
			break;

		case 2:
			if (playerX <= host.screenLayout.width / 2 && offsetX < 0) {
				offsetXFixed += scrollSpeed;
				offsetX = offsetXFixed >> 6;
				if (offsetX > 0) {
					offsetX = 0;
					offsetXFixed = offsetX << 6;
				}
			} else {
				playerXFixed -= scrollSpeed;
				playerX = playerXFixed >> 6;
			}
			clampPlayer(dir);
			break;

		case 3:
			if (playerX >= host.screenLayout.width / 2
					&& offsetX + host.screen.mapWidth > host.screenLayout.width) {
				offsetXFixed -= scrollSpeed;
				offsetX = offsetXFixed >> 6;
				if (offsetX + host.screen.mapWidth < host.screenLayout.width) {
					offsetX = host.screenLayout.width - host.screen.mapWidth;
					offsetXFixed = offsetX << 6;
				}
			} else {
				playerXFixed += scrollSpeed;
				playerX = playerXFixed >> 6;
			}
			clampPlayer(dir);
			break;
		}
	}

	/**
	 * Only the edge in the direction just moved is checked. offsetX/offsetY is the map's top-left
	 * corner in view coordinates, so offsetY + playerBoxHeight / 2 is the map top plus half the player
	 * height.
	 */
	private void clampPlayer(int rel) {
		switch (rel) {
		case 0:
			if (playerY < offsetY + host.screen.playerBoxHeight / 2) {
				playerY = offsetY + host.screen.playerBoxHeight / 2;
				playerYFixed = playerY << 6;
			}
			break;

		case 1:
			if (playerY > offsetY + host.screen.mapHeight - host.screen.playerBoxHeight / 2) {
				playerY = (offsetY + host.screen.mapHeight) - host.screen.playerBoxHeight
						/ 2;
				playerYFixed = playerY << 6;
			}
			break;

		case 2:
			if (playerX < offsetX + host.screen.playerBoxWidth / 2) {
				playerX = offsetX + host.screen.playerBoxWidth / 2;
				playerXFixed = playerX << 6;
			}
			break;

		case 3:
			if (playerX > offsetX + host.screen.mapWidth - host.screen.playerBoxWidth
					/ 2) {
				playerX = (offsetX + host.screen.mapWidth)
						- host.screen.playerBoxWidth / 2;
				playerXFixed = playerX << 6;
			}
			break;
		}
	}

	/**
	 * Codes 2 and 21 open the scene's pause menu and every other key is ignored. Handlers call it
	 * after their own keys, and skip it where back must do something else.
	 */
	private void handlePauseKey() {
		switch (((XMain) (host)).inputPressed) {
		default:
			break;

		case 2:
		case 21:
			XMain.addDebugInfo("inputToPauseMenu():initPauseMenu()");
			host.scene.openMenu();
			break;
		}
	}

	/**
	 * Runs after a location's dialog ends. A location already seen opens game menu mode 8888. A
	 * first visit only returns to the map with menu and hint off.
	 */
	public final void onSelect() {
		if (host.progress.seen[host.progress.selected]) {
			XMain.addDebugInfo("intoGameMenu");
			setGameState(8888);
			XMain.addDebugInfo("aft intoGameMenu");
		} else {
			showMenu = false;
			showHint = false;
			enterState(0);
		}
	}

	/**
	 * Clearing showMenu and showHint first keeps state 0's entry work from rebuilding the buttons.
	 */
	public final void returnToMap() {
		showMenu = false;
		showHint = false;
		enterState(0);
	}

	/**
	 * Hands control to XMain's state 3 and puts the screen into the given mode.
	 */
	private void setGameState(int mode) {
		((XMain) (host)).setState(3);
		XMain.addDebugInfo("gameMenu.setState");
		host.screen.setScreenState(mode);
	}

	/**
	 * Draws each unlocked slot at its own position. From stage 352 until stage 356 clears
	 * transitioning, nothing is drawn.
	 */
	private void drawFairies(Graphics g) {
		if (transitioning) {
			return;
		}
		for (int i = 0; i < 11; i++) {
			if (host.progress.unlocked[i]) {
				fairies[i].draw(g);
			}
		}
	}

	/**
	 * Draws slots 0-7 around item 0, using the offsets and facings in gatherSpots, whether or not
	 * they are unlocked. gatherSpots therefore needs eight rows.
	 */
	private void drawGatheredFairies(Graphics g) {
		for (int i = 0; i < 8; i++) {
			fairies[i].draw(g, host.screen.locationBoxes[0][0]
					+ host.screen.gatherSpots[i][0], host.screen.locationBoxes[0][1]
					+ host.screen.gatherSpots[i][1], host.screen.gatherSpots[i][2]);
		}
	}

	/**
	 * In state 4 the selected slot follows its mover and faces the way it moves. Otherwise it
	 * stays at selectedFairyX beside the player with selectedFairyFacing. Other unlocked slots
	 * draw as usual.
	 */
	private void drawFairiesWithSelected(Graphics g) {
		for (int i = 0; i < 11; i++) {
			if (i == selectedFairy) {
				if (state == 4) {
					if (host.progress.unlocked[i]) {
						fairies[i].draw(g, selectedFairyMover.getX(),
								selectedFairyMover.getY(), Collision.moveToward(
										selectedFairyMover.getDirection(),
										fairies[i].getFacing()));
					}
					continue;
				}
				if (host.progress.unlocked[i]) {
					fairies[i].draw(g, selectedFairyX, playerY
							- offsetY, selectedFairyFacing);
				}
			} else if (host.progress.unlocked[i]) {
				fairies[i].draw(g);
			}
		}

	}

	/**
	 * First starts the reveal of any pending item, then draws the item markers. Enabled items 7-10
	 * get the animated group 4 marker, and locked items outside 7-10 get their own static group 2
	 * sprite. The loop also records hoverIndex for the label.
	 */
	private void drawItems(Graphics g) {
		if (state != 3) {
			// Only the first pending item starts a reveal. Any others wait until stage 105 has
			// cleared this one.
			for (int i = 0; i < host.screen.locationBoxes.length; i++) {
				if (!host.progress.pending[i]) {
					continue;
				}
				enterState(3);
				lookAt(i);
				// Calling setStage(-1) first makes stage 100's entry work run even when the
				// previous stage was already 100.
				setStage(-1);
				setStage(100);
				// Stages 102 and 105 read revealedItem, and they are only reached on later ticks,
				// so setting it after setStage is enough.
				revealedItem = i;
				break;
			}
		}

		for (int i = 0; i < host.screen.locationBoxes.length; i++) {
			if (host.progress.enabled[i]) {
				if (i == 8 || i == 9 || i == 10 || i == 7) {
					setSide(4, 0);
					GameHost.spriteRenderer.draw(g, 2, this, host
							.currentFrame(2, this), offsetX
							+ host.screen.locationBoxes[i][0] + panX, offsetY
							+ host.screen.locationBoxes[i][1] + panY);
				}
			} else if (i != 8 && i != 9 && i != 10 && i != 7
					&& !host.progress.enabled[i]) {
				setSide(2, i);
				GameHost.spriteRenderer.draw(g, 2, this, 0, offsetX
						+ host.screen.locationBoxes[i][0] + panX, offsetY
						+ host.screen.locationBoxes[i][1] + panY);
			}
			// hoverIndex follows the selected item, except for a locked item among 7-10, which
			// updateSelection never selects anyway.
			if (i == host.progress.selected
					&& (host.progress.enabled[i] || i != 8 && i != 9 && i != 10
							&& i != 7)) {
				hoverIndex = i;
			}
		}
	}

	/**
	 * Items 7-10 show the animated group 4 marker. Other items show their group 3 sprite on two
	 * frames of every four.
	 */
	private void drawCursorAt(Graphics g, int target) {
		if (target == 8 || target == 9 || target == 10 || target == 7) {
			setSide(4, 0);
			GameHost.spriteRenderer.draw(g, 2, this, host.currentFrame(2,
					this), offsetX + host.screen.locationBoxes[target][0] + panX,
					offsetY + host.screen.locationBoxes[target][1] + panY);
		} else if (host.frameCount % 4 < 2) {
			setSide(3, target);
			GameHost.spriteRenderer.draw(g, 2, this, 0, offsetX
					+ host.screen.locationBoxes[target][0] + panX, offsetY
					+ host.screen.locationBoxes[target][1] + panY);
		}
	}

	/**
	 * Computes the camera offset that centres an item's map point, clamped so the view stays
	 * inside the map. In a 240 view on a 480 map, x 200 gives destX 80 and x 400 gives the limit
	 * 240, and lookOffsetX is the negative. On an axis where the map fits, the result equals the
	 * current offset.
	 */
	private void lookAt(int index) {
		short x = host.screen.locationBoxes[index][0];
		short y = host.screen.locationBoxes[index][1];
		int destX = 0;
		int destY = 0;
		if (host.screenLayout.width < host.screen.mapWidth) {
			if (x < host.screenLayout.width / 2) {
				destX = 0;
			} else if (x > host.screen.mapWidth - host.screenLayout.width / 2) {
				destX = host.screen.mapWidth - host.screenLayout.width;
			} else {
				destX = x - host.screenLayout.width / 2;
			}
		} else {
			destX = -offsetX;
		}
		if (host.screenLayout.height < host.screen.mapHeight) {
			if (y < host.screenLayout.height / 2) {
				destY = 0;
			} else if (y > host.screen.mapHeight - host.screenLayout.height / 2) {
				destY = host.screen.mapHeight - host.screenLayout.height;
			} else {
				destY = y - host.screenLayout.height / 2;
			}
		} else {
			destY = -offsetY;
		}
		lookOffsetX = -destX;
		lookOffsetY = -destY;
	}

	/**
	 * Unlocks through fairySlot, so indexes 0 and 3 both unlock slot 5.
	 */
	private void unlockItem(int index) {
		host.progress.enabled[index] = true;
		host.progress.seen[index] = true;
		host.progress.unlocked[fairySlot(index)] = true;
	}

	private void updateLabelDirection() {
		if (host.progress.selected == -1) {
			labelDir = 0;
			return;
		}
		labelDir = 1;
	}

	/**
	 * Cycles through items 0 to 6, holding each for 10 frames, so enabled and locationBoxes need at
	 * least 7 entries. Items that are not enabled leave a gap in the cycle.
	 */
	private void drawSelector(Graphics g) {
		// For example, frameCount 137 gives 137 % 70 = 67, which selects item 6.
		int visible = (host.frameCount % 70) / 10;
		if (host.progress.enabled[visible]) {
			setSide(4, 0);
			GameHost.spriteRenderer.draw(g, 2, this, host.currentFrame(2,
					this), offsetX + host.screen.locationBoxes[visible][0] + panX,
					offsetY + host.screen.locationBoxes[visible][1] + panY);
		}
	}

	/**
	 * Each floater row holds x, y, a direction (1 up, 2 down, 3 left, 4 right), an x step and a y
	 * step. The floater wanders inside its floaterBounds row, so both arrays need 4 rows. It takes a
	 * new direction when it leaves its box, or when frameCount divides by a fresh random number. A
	 * value outside 1..4 leaves it still.
	 */
	private void drawDecor(Graphics g) {
		for (int i = 0; i < floaters.length; i++) {
			if (host.frameCount
					% host.screenLayout.randomInt(1, 100) == 0) {
				floaters[i][2] = host.screenLayout.randomInt(1, 5);
			}
			switch (floaters[i][2]) {
			case 1:
				floaters[i][1] -= floaters[i][4];
				if (floaters[i][1] < floaterBounds[i][1]) {
					floaters[i][2] = host.screenLayout.randomInt(1,
							5);
				}
				break;

			case 2:
				floaters[i][1] += floaters[i][4];
				if (floaters[i][1] > floaterBounds[i][1] + floaterBounds[i][3]) {
					floaters[i][2] = host.screenLayout.randomInt(1,
							5);
				}
				break;

			case 3:
				floaters[i][0] -= floaters[i][3];
				if (floaters[i][0] < floaterBounds[i][0]) {
					floaters[i][2] = host.screenLayout.randomInt(1,
							5);
				}
				break;

			case 4:
				floaters[i][0] += floaters[i][3];
				if (floaters[i][0] > floaterBounds[i][0] + floaterBounds[i][2]) {
					floaters[i][2] = host.screenLayout.randomInt(1,
							5);
				}
				break;
			}
		}

		setSide(5, 0);
		// Each decor animation starts decorDelays[i] frames into a 40-frame cycle and plays once.
		// With delay 35, only the first five frames fit before the cycle wraps.
		int frame = host.frameCount % 40;
		for (int i = 0; i < decorPositions.length; i++) {
			int timer = frame - decorDelays[i];
			if (timer >= 0 && timer < GameHost.spriteRenderer.frameCount(2, this)) {
				GameHost.spriteRenderer.draw(g, 2, this, timer,
						offsetX + decorPositions[i][0] + panX, offsetY
								+ decorPositions[i][1] + panY);
			}
		}
		int temp;
		for (int i = 0; i < floaters.length; i++) {
			// Floaters alternate between animations 1 and 2 of group 5.
			temp = i % 2 + 1;
			setSide(5, temp);
			GameHost.spriteRenderer.draw(g, 2, this, host.currentFrame(2, this),
					offsetX + floaters[i][0] + panX, offsetY + floaters[i][1]
							+ panY);
		}

	}

	/**
	 * walking is set by each movement input and cleared after one paint, so animation indices 2
	 * and 3 of group 1 show only while input keeps coming. Facing 2 picks the even index.
	 */
	private void drawPlayer(Graphics g) {
		drawTrailPoints(g, trail);
		if (walking) {
			if (facing == 2) {
				setSide(1, 2);
			} else {
				setSide(1, 3);
			}
			walking = false;
		} else if (facing == 2) {
			setSide(1, 0);
		} else {
			setSide(1, 1);
		}
		GameHost.spriteRenderer.draw(g, 2, this, host.currentFrame(2, this), playerX
				+ panX, playerY + panY);
	}

	/**
	 * Draws the standing player sprite used for facing 3 at the given point, shifted only by the
	 * pan.
	 */
	public final void drawCursor(Graphics g, int offX, int offY) {

		setSide(1, 1);

		GameHost.spriteRenderer.draw(g, 2, this, host.currentFrame(2, this), offX
				+ panX, offY + panY);
	}

	/**
	 * Slides the name box from y -57 down to 0 at 150 px per second while something is selected,
	 * and back up otherwise. At an interval of 50 ms that is 7 px per paint, so 57 px takes 9
	 * paints. A locked item shows the map name instead of its own.
	 */
	private void drawLabel(Graphics g) {

		String msg = host.screen.getTextAt(hoverIndex);
		if (!host.progress.enabled[hoverIndex]) {
			msg = host.screen.mapName;
		}

		if (labelDir == 1) {
			labelY += (150L * ((XMain) (host)).interval) / 1000L;
			if (labelY > 0) {
				labelY = 0;
			}
		} else {
			labelY -= (150L * ((XMain) (host)).interval) / 1000L;
			if (labelY < -57) {
				labelY = -57;
			}
		}

		host.screen.drawMessageBox(g, host.screenLayout.centerX,
				labelY);
		int yString = labelY + 15;
		int len = TextMetrics.stringWidth(0, msg);
		// Text wider than the device width is split in two and drawn half a line above and below
		// yString.
		if (len > XMain.getInstance().width) {
			String result[] = GameScreen.breakTextAt(
					XMain.getInstance().width, msg, 0);
			TextRenderer.drawString(g, result[0], host.screenLayout.centerX
					- TextMetrics.stringWidth(0, result[0]) / 2, yString
					- TextMetrics.fontHeight(0) / 2, 20, 0);
			TextRenderer.drawString(g, result[1], host.screenLayout.centerX
					- TextMetrics.stringWidth(0, result[1]) / 2, yString
					+ TextMetrics.fontHeight(0) / 2, 20, 0);
		} else {
			TextRenderer.drawString(g, msg, host.screenLayout.centerX
					- TextMetrics.stringWidth(0, msg) / 2, yString, 20, 0);
		}

	}

	/**
	 * Draws the host scene with a 154 px band centred on centerY and a 150 px band inside it,
	 * leaving 2 px edges, then the ending sprite and the footer box. Every call sets
	 * XMain.isGameFinished.
	 */
	private void drawEndingScreen(Graphics g) {
		host.drawScene(g);
		host.screenLayout.fillRect(g, 16777215, 0, host.screenLayout.centerY - 77,
				host.screenLayout.width, 154);
		host.screenLayout.fillRect(g, 572, 0, host.screenLayout.centerY - 75,
				host.screenLayout.width, 150);

		setSide(6, 3);
		GameHost.spriteRenderer.draw(g, 2, this, 0, host.screenLayout.centerX,
				host.screenLayout.centerY);
		dialog.paint(g, 20);

		XMain.isGameFinished = true;

	}

	/**
	 * Shifts the history down one place and puts the newest point at index 0. The copy in oldTrail
	 * lets the shift read old values after they have been overwritten. Only x and y are moved.
	 */
	private void pushTrail(int xPos, int yPos) {

		for (int i = 0; i < trail.length; i++) {
			oldTrail[i][0] = trail[i][0];
			oldTrail[i][1] = trail[i][1];
		}

		int outX = xPos;
		int outY = yPos;
		trail[0][0] = outX;
		trail[0][1] = outY;
		for (int i = 0; i < trail.length - 1; i++) {
			trail[i + 1][0] = oldTrail[i][0];
			trail[i + 1][1] = oldTrail[i][1];
		}
	}

	/**
	 * Draws five of the ten points, at indexes 0, 2, 4, 6 and 8, with drawFrame's frame i, so
	 * points needs at least nine rows.
	 */
	public final void drawTrailPoints(Graphics g, int[][] points) {
		for (int i = 0; i < 5; i++) {
			host.screen.drawFrame(g, i, offsetX + points[i << 1][0] + panX,
					offsetY + points[i << 1][1] + panY);
		}

	}

	/**
	 * Runs a stage's entry work only when the stage actually changes, so repeating the current
	 * stage does nothing. The ending runs stages 0-3, 4, 300, 200, 5, 6-14, 201, 301, 15, 202, 16,
	 * 203-206, 17, 18, 19, 20, 23, 21, and then 207-212. Stages 350-357 are the endingPending path,
	 * and 100-105 reveal one item.
	 */
	private void setStage(int val) {
		if (stage != val) {
			stage = val;
			switch (stage) {
			case 3: // camera panning
			{
				if (host.screen.mapHeight > host.screenLayout.height) {
					if (tween != null) {
						tween = null;
					}
					tween = new ButtonWidget(host, 0, 0, panX, panY,
							50);
				}
				break;
			}
			case 2: // camera panning
			{
				if (host.screen.mapWidth > host.screenLayout.width) {
					if (tween != null) {
						tween = null;
					}
					tween = new ButtonWidget(host, 0,
							-(host.screen.mapHeight - host.screenLayout.height),
							panX, panY, 50);
				}
				break;
			}
			case 1: // camera panning
			{
				if (host.screen.mapHeight > host.screenLayout.height) {
					if (tween != null) {
						tween = null;
					}
					tween = new ButtonWidget(host,
							-(host.screen.mapWidth - host.screenLayout.width),
							-(host.screen.mapHeight - host.screenLayout.height),
							panX, panY, 50);
				}
				break;
			}
			case 0: // camera panning
			{
				followingTween = false;
				if (host.screen.mapWidth > host.screenLayout.width) {
					if (tween != null) {
						tween = null;
					}
					tween = new ButtonWidget(host,
							-(host.screen.mapWidth - host.screenLayout.width), 0,
							panX, panY, 50);
				}
				break;
			}
			case 4: {
				// Stage 4 drops the camera pan and walks the player from where it stands to item
				// 0's point in view coordinates.
				followingTween = true;
				panX = 0;
				panY = 0;
				if (tween != null) {
					tween = null;
				}
				tween = new ButtonWidget(host, offsetX
						+ host.screen.locationBoxes[0][0], offsetY
						+ host.screen.locationBoxes[0][1], playerX, playerY,
						host.screen.speed);
				break;
			}

			case 209: {
				elapsedMs = 0;
				break;
			}
			case 18: {
				return;
			}
			case 16: {
				host.progress.startDialog(2);

				break;
			}
			case 15: {
				followingTween = true;
				if (tween != null) {
					tween = null;
				}
				tween = new ButtonWidget(host, host.screenLayout.centerX,
						host.screenLayout.centerY, playerX, playerY,
						host.screen.speed);
				facing = 2;
				break;
			}
			case 17: {
				bandTop = host.screenLayout.centerY;
				bandBottom = host.screenLayout.centerY;
				break;
			}
			case 100: { // camera panning
				panX = 0;
				panY = 0;
				if (tween != null) {
					tween = null;
				}
				// Drawing adds offsetX + panX, so ending at lookOffsetX - offsetX makes the total
				// lookOffsetX. panX was just zeroed, so the pan starts from the resting view.
				tween = new ButtonWidget(host, lookOffsetX - offsetX,
						lookOffsetY - offsetY, panX, panY, 50);
				break;
			}
			case 101: {
				elapsedMs = 0;
				break;
			}
			case 150: {
				followingTween = false;
				host.progress.startDialog(84);
				break;
			}
			case 350: {
				followingTween = false;

				int newOffsetX = 0;
				int newOffsetY = 0;
				// Stage 350 pans to bring item 0 to the view centre when it lies past the middle.
				// The target subtracts offsetX, which drawing adds back: width 240, item x 200 and
				// offsetX 0 give -80.
				if (host.screen.locationBoxes[0][0] > host.screenLayout.width / 2) {
					newOffsetX = host.screenLayout.width / 2
							- host.screen.locationBoxes[0][0] - offsetX;
				}
				if (host.screen.locationBoxes[0][1] > host.screenLayout.height / 2) {
					newOffsetY = host.screenLayout.height / 2
							- host.screen.locationBoxes[0][1] - offsetY;
				} else if (host.screen.locationBoxes[0][1] > host.screenLayout.height / 2) {
					newOffsetY = host.screenLayout.centerY
							- host.screen.locationBoxes[0][1] - offsetY;
				} else {
					newOffsetY = -offsetY;
				}

				tween = null;
				tween = new ButtonWidget(host, newOffsetX,
						newOffsetY, panX, panY, 50);
				break;
			}
			case 351: {
				tween = null;
				// Stage 351 walks the player to item 0, as stage 4 does, but keeps the current
				// pan.
				tween = new ButtonWidget(host, offsetX
						+ host.screen.locationBoxes[0][0], offsetY
						+ host.screen.locationBoxes[0][1], playerX, playerY,
						host.screen.speed);

				followingTween = true;
				break;
			}
			case 354: {
				// Stage 354 rebuilds every slot off-screen and sends each gathered slot from its
				// gather spot to offsets[i]. The player heads for offsets[4], shifted by the map
				// offset.
				initOffscreenPositions();
				createOffscreenFairies();
				movers = null;
				movers = new ButtonWidget[8];
				for (int i = 0; i < movers.length; i++) {
					movers[i] = new ButtonWidget(host, offsets[i][0],
							offsets[i][1], host.screen.locationBoxes[0][0]
									+ host.screen.gatherSpots[i][0],
							host.screen.locationBoxes[0][1]
									+ host.screen.gatherSpots[i][1],
							host.screen.speed);
				}
				tween = null;
				tween = new ButtonWidget(host, offsetX + offsets[4][0],
						offsetY + offsets[4][1], playerX, playerY,
						host.screen.speed);
				break;
			}
			// Restores the full slot set after the createOffscreenFairies call at stage 354.
			case 355: {
				createFairies();
				host.screen.setSide(6);
				host.screen.setButtons(true, false, true, "",
						host.screen.hint);
				break;
			}
			case 356: {
				// centerX - 97 is half of the 194 width, so the box is centred horizontally.
				dialog = new Button(host.screenLayout.centerX - 97,
						host.screenLayout.centerY + 90, 194, 100, false);
				dialog.setText(host.screen.footerLabel, 0, 2);
				transitioning = false;
				host.screen.setSide(1);
				host.screen.setButtons(false, false, true, "",
						host.screen.hint);
				break;
			}
			case 357: {
				if (host.screenLayout.soundEnabled) {
					host.startMusic(3);
				}
				break;
			}
			// Slots not yet unlocked are rebuilt off-screen so they fly in from startPositions;
			// unlocked ones start where they stand. transitioning hides drawFairies until stage
			// 356 clears it.
			case 352: {
				facing = 3;
				followingTween = false;
				initOffscreenPositions();
				movers = null;
				movers = new ButtonWidget[8];
				for (int i = 0; i < 8; i++) {
					if (!host.progress.unlocked[i]) {
						fairies[i] = createOffscreenFairy(i);
						movers[i] = new ButtonWidget(host,
								host.screen.locationBoxes[0][0]
										+ host.screen.gatherSpots[i][0],
								host.screen.locationBoxes[0][1]
										+ host.screen.gatherSpots[i][1],
								startPositions[i][0], startPositions[i][1],
								host.screen.speed);
					} else {
						movers[i] = new ButtonWidget(host,
								host.screen.locationBoxes[0][0]
										+ host.screen.gatherSpots[i][0],
								host.screen.locationBoxes[0][1]
										+ host.screen.gatherSpots[i][1],
								fairies[i].getX(), fairies[i].getY(),
								host.screen.speed);
					}
				}
				transitioning = true;
				break;
			}
			case 353: {
				host.progress.startDialog(83);
				break;
			}
			case 104: { // camera panning
				if (tween != null) {
					tween = null;
				}
				tween = new ButtonWidget(host, 0, 0, panX, panY, 50);
				break;
			}
			case 103: {
				elapsedMs = 0;
				break;
			}
			case 102: {
				elapsedMs = 0;
				break;
			}
			case 300: // camera panning
			{
				// Stage 300 pans so item 0 reaches the view centre when it lies past the middle,
				// without subtracting offsetX as stage 350 does. Item x 200 in a 240 view gives
				// pivotX -80.
				int pivotX = 0;
				int pivotY = 0;
				if (host.screen.locationBoxes[0][0] > host.screenLayout.width / 2) {
					pivotX = host.screenLayout.width / 2
							- host.screen.locationBoxes[0][0];
				}
				if (host.screen.locationBoxes[0][1] > host.screenLayout.height / 2) {
					pivotY = host.screenLayout.height / 2
							- host.screen.locationBoxes[0][1];
				}
				tween = null;
				tween = new ButtonWidget(host, pivotX, pivotY,
						panX, panY, 50);
				break;
			}

			case 301: // camera panning
			{
				tween = null;
				// Stage 301 pans back to no shift before the player walks to the centre in stage
				// 15.
				tween = new ButtonWidget(host, 0, 0, panX, panY, 50);
				break;
			}

			case 207: { // camera panning
				panX = 0;
				panY = 0;
				if (tween != null) {
					tween = null;
				}
				lookAt(2);
				// Stage 207 repeats stage 100's reveal pan, this time for item 2.
				tween = new ButtonWidget(host, lookOffsetX
						- offsetX, lookOffsetY - offsetY, panX, panY,
						50);
				break;
			}
			case 208: {
				elapsedMs = 0;
				break;
			}
			case 210: {
				elapsedMs = 0;
				break;
			}
			case 211: { // camera panning
				if (tween != null) {
					tween = null;
				}
				tween = new ButtonWidget(host, 0, 0, panX, panY, 50);
				break;
			}
			case 200:

				// Stage 200 rebuilds all slots off-screen and sends slots 0-7 from startPositions
				// to the gather spots around item 0.
				initOffscreenPositions();
				createOffscreenFairies();
				movers = null;
				movers = new ButtonWidget[8];
				for (int i = 0; i < movers.length; i++) {
					movers[i] = new ButtonWidget(host,
							host.screen.locationBoxes[0][0]
									+ host.screen.gatherSpots[i][0],
							host.screen.locationBoxes[0][1]
									+ host.screen.gatherSpots[i][1],
							startPositions[i][0], startPositions[i][1],
							host.screen.speed);
				}

				break;

			case 201:

				// Stage 201 is the reverse: the eight slots leave the gather spots for
				// startPositions.
				initOffscreenPositions();
				createOffscreenFairies();
				movers = null;
				movers = new ButtonWidget[8];
				for (int i = 0; i < movers.length; i++) {
					movers[i] = new ButtonWidget(host, startPositions[i][0],
							startPositions[i][1], host.screen.locationBoxes[0][0]
									+ host.screen.gatherSpots[i][0],
							host.screen.locationBoxes[0][1]
									+ host.screen.gatherSpots[i][1],
							host.screen.speed);
				}

				break;

			// fairies[0] becomes a bare slot moving from item 2 to 25 px left of centre, and stage
			// 206 sends it back. createFairies at stage 209 restores both slots.
			case 204:
				fairies[0] = new Snake(host, offsetX
						+ host.screen.locationBoxes[2][0], offsetY
						+ host.screen.locationBoxes[2][1], host.screen.speed,
						0, 0, 0, 0, 0, 0, 0, 0, 10);
				tween = null;
				tween = new ButtonWidget(host, host.screenLayout.centerX - 25,
						host.screenLayout.centerY, fairies[0].getX(),
						fairies[0].getY(), host.screen.speed);

				break;

			case 206:
				fairies[0] = new Snake(host, host.screenLayout.centerX - 25,
						host.screenLayout.centerY, host.screen.speed, 0, 0, 0, 0,
						0, 0, 0, 0, 10);
				tween = null;
				tween = new ButtonWidget(host, offsetX
						+ host.screen.locationBoxes[2][0], offsetY
						+ host.screen.locationBoxes[2][1], fairies[0]
						.getX(), fairies[0].getY(), host.screen.speed);
				break;

			case 205:
				host.progress.startDialog(128);
				break;

			case 203:

				fairies[10] = new Snake(host, host.screenLayout.centerX
						- 25, host.screenLayout.centerY, host.screen.speed << 1,
						0, 0, 0, 0, 0, 0, 0, 0, 7);
				tween = null;
				tween = new ButtonWidget(host, host.screenLayout.width
						+ 25, host.screenLayout.centerY, fairies[10].getX(),
						fairies[10].getY(), host.screen.speed << 1);
				break;

			// fairies[10] becomes a bare slot moving at twice the usual speed, from x -25 to 25 px
			// left of centre. Stage 203 sends it past the right edge.
			case 202:

				fairies[10] = new Snake(host, -25, host.screenLayout.centerY,
						host.screen.speed << 1, 0, 0, 0, 0, 0, 0, 0, 0, 7);
				tween = null;
				tween = new ButtonWidget(host, host.screenLayout.centerX
						- 25, host.screenLayout.centerY, fairies[10].getX(),
						fairies[10].getY(), host.screen.speed << 1);
				followingTween = false;
				break;

			case 12:
				// Stages 6, 12 and 17 all start both panels at centerY, so updateLogic grows them
				// outward from zero height.
				bandTop = host.screenLayout.centerY;
				bandBottom = host.screenLayout.centerY;
				break;
			case 11:
				host.progress.startDialog(1);

				break;
			case 9:
				if (tween != null) {
					tween = null;
				}
				// The slide-out carries on from where stage 7 left the sprite to the right edge of
				// the view.
				tween = new ButtonWidget(host, host.screenLayout.width,
						host.screenLayout.centerY, slideX, slideY, 200);
				break;
			case 8:
				// frameCounter restarts so that stage 8 plays its animation from frame 0.
				frameCounter = 0;
				break;
			case 7:
				// The slide-in starts at the left edge, at centerY.
				slideX = 0;
				slideY = host.screenLayout.centerY;
				if (tween != null) {
					tween = null;
				}
				tween = new ButtonWidget(host, host.screenLayout.centerX,
						host.screenLayout.centerY, slideX, slideY, 200);
				break;
			case 6:
				bandTop = host.screenLayout.centerY;
				bandBottom = host.screenLayout.centerY;
				break;
			case 5:
				host.progress.startDialog(0);

				break;
			default:
				break;
			}
		}
	}

	/**
	 * Returns false when the message fits, so the caller draws one centred line. Otherwise it
	 * draws two lines, one fontHeight above centerY and at centerY; fontHeight 16 gives centerY -
	 * 16 and centerY. Only two pieces of breakText are used.
	 */
	private boolean drawWrappedText(Graphics g, String message) {
		boolean result = true;
		int len = 0;
		len = TextMetrics.stringWidth(2, message);

		if (len > XMain.getInstance().width) {
			String[] str2 = host.screen.breakText(message);
			TextRenderer.drawString(g, str2[0], host.screenLayout.centerX
					- TextMetrics.stringWidth(2, str2[0]) / 2, host.screenLayout.centerY
					- TextMetrics.fontHeight(2) / 2
					- TextMetrics.fontHeight(2) / 2, 20, 2);

			TextRenderer.drawString(g, str2[1], host.screenLayout.centerX
					- TextMetrics.stringWidth(2, str2[1]) / 2, host.screenLayout.centerY
					- TextMetrics.fontHeight(2) / 2
					+ TextMetrics.fontHeight(2) / 2, 20, 2);

		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Draws the two panels as gradients, one from bandTop to centerY and one from centerY to
	 * bandBottom. The argument triples are swapped between the calls, so the two halves mirror
	 * each other. Closed panels at centerY have zero height.
	 */
	private void drawPanels(Graphics g) {
		host.screenLayout.drawGradient(g, 51, 8, 106, 119, 47, 198, bandTop,
				host.screenLayout.centerY);
		host.screenLayout.drawGradient(g, 119, 47, 198, 51, 8, 106,
				host.screenLayout.centerY, bandBottom);
	}
}
