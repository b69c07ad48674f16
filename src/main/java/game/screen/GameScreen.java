/*
 * Runs one game screen as a state machine keyed on stateId. setState only queues a state, and
 * changeState applies it, first releasing what the old state held and then building what the new
 * one needs. update, updateLogic, handleKeys and paint each switch on the current state. In play
 * state 1 the screen keeps a shared static sprite array, sorts it by centerY on every update,
 * moves the view to follow the player, and draws the map passes, sprites, HUD and fade overlay.
 * Other states draw the system menu, a route map, the scrolling story, dialog pages, a help list,
 * popups and the ending fade, while the ScriptLoader in timerTask is paused and resumed around
 * pans, fades and dialogs.
 */
package game.screen;

import java.util.Calendar;
import java.util.Vector;

import app.graphics.ImageUtil;
import app.sprites.BinReader;
import app.map.tile.MapLayer;
import app.map.core.MathUtils;
import app.map.core.TextReader;
import entity.Cycle;
import app.data.Fighter;
import app.data.MonsterData;
import app.data.Sprite;
import app.script.ScriptInterpreter;
import app.script.ScriptLoader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
	public static byte difficulty = 0;

	/**
	 * Current screen state, read by every per-frame method; changeState copies it from nextState.
	 */
	public static int stateId;

	/**
	 * State in effect before the last changeState. State 15 uses it to pick its starting row, and
	 * the help screen (60) returns to it on a confirm or back key.
	 */
	private int prevState = -1;

	/**
	 * Queued state, or -1 when none is queued; changeState consumes it and sets it back to -1.
	 */
	private int nextState = -1;

	public static GameMain gameMain;

	public MapLayer mapView;

	public static Sprite player;

	/**
	 * Shared sprite list whose first spriteCount entries are live. It is recreated with room for
	 * 30 when state 3 is entered.
	 */
	public static Sprite[] sprites = new Sprite[30];

	public static int spriteCount = 0;

	/**
	 * Highlighted row, 0 to 2, of the system menu in state 15.
	 */
	private static int menuRow;

	/**
	 * Set by requestShift, or by holding on odd hold ticks. updateCamera applies shiftY while this
	 * is set and clears it on every call.
	 */
	private static boolean endFlagSet;

	public static int flashColor = -1;

	private static Sprite tmpSprite;

	public static int scrollX = 0;

	public static int scrollY = 0;

	public boolean canTalk = true;

	/**
	 * Side panel for a target: showTargetInfo sets showPanel, and updateLogic hides it again on
	 * the 26th tick of state 1.
	 */
	private int panelTimer;

	private boolean showPanel;

	private byte panelIndex;

	private int panelValue;

	/**
	 * Script runner created by initScript. runScript, startScroll, startFade and dialog paging
	 * pause or resume it, so initScript must run before any of them.
	 */
	private ScriptLoader timerTask;

	/**
	 * Dialog paging: entryIndex is the line of textData being shown, lineLengths is the wrap
	 * result with the line count at index 0, lineIndex is the first visible wrapped line, and
	 * lineOffset is the character start used by splitText.
	 */
	private int entryIndex;

	private int lineIndex = 0;

	private int lineOffset = 0;

	private byte[] lineLengths = null;

	private String currentText = null;

	private TextReader textData;

	/**
	 * Fade state: fadeTimer counts up while fadeIn is set, then counts down until fading ends.
	 */
	private static boolean fading;

	private static boolean fadeIn;

	private static int fadeTimer;

	public static boolean mapHidden;

	public static boolean drawEnabled;

	public static boolean updateEnabled;

	public static int mapStep;

	private static boolean pendingAction;

	private static boolean menuDone;

	public static int pauseCounter;

	private boolean holding;

	private int holdTicks;

	private static int shiftY;

	private static int textColor;

	/**
	 * Story scroll step; each advance adds speed to scrollPos, or twice speed in fast mode.
	 */
	private static int speed = 1;

	private static int tickCount;

	/**
	 * Story scroll position in 5-pixel units; paint puts the first body line at y 204 -
	 * 5*scrollPos.
	 */
	private static int scrollPos;

	private static int lineCount;

	/**
	 * Vertical distance between wrapped story lines, also used to decide when a chapter has
	 * scrolled off.
	 */
	private static int lineSpacing = MathUtils.lineHeight + 5;

	private static int storyIndex;

	private static String body;

	private static String title;

	/**
	 * Frame counter of the ending fade in state 36; handleKeys also reads it before it accepts a
	 * key.
	 */
	private static int fadeOutTick;

	/**
	 * Frame counter of the story's closing fade: it rises while the screen darkens and falls after
	 * finishStory.
	 */
	private static int introTick;

	/**
	 * True while the closing story fade is still darkening over text. It flips to false when
	 * finishStory builds the map, after which the map is drawn under the fading overlay.
	 */
	private static boolean menuFlipped;

	private static final int[][] positionsA = { { 152, 125 }, { 116, 167 }, { 78, 139 }, { 25, 155 }, { 37, 202 },
			{ 87, 234 }, { 142, 216 }, { 184, 179 }, { 200, 135 }, { 180, 82 }, { 216, 50 }, { 152, 66 }, { 118, 97 },
			{ 72, 83 }, { 45, 44 } };

	private static final int[][] positionsC = { { 85, 20 }, { 25, 109 }, { 190, 220 }, { 130, 269 } };

	private boolean moving;

	public static boolean helpShown;

	private boolean ready = true;

	/**
	 * Scripted view pan: startScroll sets a step of moveSpeed pixels on one axis and a step count
	 * that update consumes.
	 */
	private int moveSpeed = 4;

	private int moveSteps = 0;

	private int moveDx;

	private int moveDy;

	private static int hudTick;

	private static int blinkTick;

	private static final String[] menuLabels = { "游戏设置", "游戏帮助", "回主菜单" };

	private static int waveTick = 0;

	private static int scrollTick;

	/**
	 * Start point of the player, plus the two unit positions that finishStory and prepareEnding
	 * use.
	 */
	private static final int[] startPos = { 47, 124 };

	private static final int[] unitPosA = { 90, 90 };

	private static final int[] unitPosB = { 155, 138 };

	private static boolean fastMode;

	private static boolean skipIntro;

	/**
	 * Scratch list for wrapText, created on demand and dropped at the end of each call.
	 */
	private static Vector tempVector = null;

	public static boolean endingShown;

	public static boolean confirmExit;

	/**
	 * Top of the HUD bars; it stays -1 until ensureBarY sets it to 20 on the first draw.
	 */
	private static int barY = -1;

	private static int barWidth = 75;

	private static int blinkCounter;

	private static int ticks;

	public static boolean inMenu = false;

	private int menuIndex;

	private int animTick;

	private String[] lines = new String[0];

	/**
	 * Each marker character switches text to the color at the same index in markerColors, and its
	 * next occurrence switches back to the base color.
	 */
	private static String[] markerSymbols = new String[] { "@", "#", "$" };

	private static int[] markerColors = new int[] { 16580608, 379139, 16092426 };

	/**
	 * Translucent 30x30 tiles that createOverlay builds and drawOverlay repeats across the screen.
	 * The fade setups build index 0, 1 and 2 with alpha 40, 70 and 90.
	 */
	private static Image[] halfImages = new Image[3];

	/**
	 * Set when the story starts; addPausedTime moves it forward.
	 */
	private static long startTime;

	public GameScreen(GameMain gm) {
		// setState only queues state 3, so the map and player exist only after the first
		// changeState.
		new Vector();
		gameMain = gm;
		setState(3);
		Calendar.getInstance();
	}

	/**
	 * Applies the queued state once and returns at once when nothing is queued. When ready is
	 * false, only the switch happens and ready is set back; otherwise the old state's data is
	 * released before the new state's setup runs.
	 */
	public final void changeState() {
		if (nextState < 0)
			return;
		prevState = stateId;
		stateId = nextState;
		nextState = -1;
		if (!ready) {
			ready = true;
			return;
		}
		// Leaving the story (30) frees its text and title sprites. Leaving a dialog or popup (29,
		// 34) frees the dialog text only when the new state is neither of those, so a popup opened
		// over a dialog keeps the dialog's place.
		switch (prevState) {
			case 30 :
				body = null;
				title = null;
				GameMain.releaseTitleSprites();
				break;
			case 29 :
			case 34 :
				if (stateId != 29 && stateId != 34) {
					textData = null;
					GameMain.setFlag(5, 0);
				}
				break;
		}
		switch (stateId) {

			case 60 :
				GameMain.listScroll = 0;

				GameMain.introIndex = 0;
				GameMain.loadStoryText();
				break;

			case 2 :
				createOverlay(0, 0, 40);
				createOverlay(1, 528441, 75);
				break;
			case 15 :
				// Coming back from help (60) reselects the help row (1); any other entry starts on
				// row 0.
				menuRow = prevState == 60 ? 1 : 0;
				createOverlay(0, 0, 40);
				createOverlay(1, 526649, 70);
				break;

			// Builds all three dark tiles for the closing fade, and loads chapter 0 so that paint
			// has a title and body to read.
			case 30 :
				GameMain.backgroundImage = GameMain.titleSprites.getImageDefault(2);
				startTime = System.currentTimeMillis();
				menuFlipped = true;
				createOverlay(2, 0, 90);
				createOverlay(1, 0, 70);
				createOverlay(0, 0, 40);
				loadStoryChapter(0);
				GameMain.playBgm();
				break;
			case 36 :
				createOverlay(2, 0, 90);
				createOverlay(1, 0, 70);
				createOverlay(0, 0, 40);
				fadeOutTick = 0;
				break;
			// Loads the sheets, builds the map and a player at (144, 144), and resets the sprite
			// list with the player in slot 0. It then queues play state 1, so a second changeState
			// is needed to enter play.
			case 3 :
				GameMain.loadSpriteSheet(22);
				GameMain.loadSpriteSheet(8);
				GameMain.loadSpriteSheet(5);

				mapView = new MapLayer(this);
				byte portraitType = 2;
				int startX = 144;
				int startY = 144;
				player = new Fighter(this, startX, startY,
						portraitType);
				sprites = new Sprite[30];
				spriteCount = 0;
				sprites[spriteCount++] = player;
				setState(1);
				break;
			case 29 :
				Fighter.tickCount2 = 10;
				break;
			case 1 :
			case 34 :
			default :
				break;
		}
	}

	/**
	 * Puts the level back to its start. It clears the map globals when a map exists, resets flags
	 * 1, 3 and 4, ticks the player once, and returns the dialog, fade, scroll, story, HUD and hold
	 * fields to their starting values. player must not be null.
	 */
	public final void resetLevel() {
		if (mapView != null)
			MapLayer.resetGlobals();
		GameMain.setFlag(1, 0);
		GameMain.setFlag(3, 0);
		GameMain.setFlag(4, 0);
		player.onTick();
		endingShown = false;
		endFlagSet = false;
		flashColor = -1;
		skipIntro = false;
		canTalk = true;
		panelTimer = 0;
		showPanel = false;
		panelIndex = 0;
		panelValue = 0;
		entryIndex = 0;
		lineIndex = 0;
		lineOffset = 0;
		lineLengths = null;
		currentText = null;
		textData = null;
		fading = false;
		fadeIn = false;
		fadeTimer = 0;
		mapHidden = false;
		updateEnabled = true;
		drawEnabled = true;
		mapStep = 0;
		pendingAction = false;
		menuDone = false;
		pauseCounter = 0;
		scrollY = 0;
		scrollX = 0;
		holding = false;
		holdTicks = 0;
		shiftY = 0;
		textColor = 0;
		speed = 1;
		tickCount = 0;
		scrollPos = 0;
		lineCount = 0;
		storyIndex = 0;
		body = null;
		title = null;
		fadeOutTick = 0;
		introTick = 0;
		menuFlipped = false;
		moving = false;
		helpShown = false;
	}

	/**
	 * Only queues the state; it takes effect on the next changeState, so of several calls in one
	 * frame only the last one counts.
	 */
	public final void setState(int stateId) {
		ready = true;
		nextState = stateId;
	}

	public final void update() {
		switch (stateId) {
			case 1 :
				updateCamera();

				// A scripted pan moves the view by moveDx and moveDy on each update, clamped at 0,
				// and resumes the script after the last step. updateCamera skips while moving, so
				// it does not undo the pan. For example, startScroll(3, 10) moves the view right
				// 40 pixels over 10 updates at moveSpeed 4.
				if (moving && moveSteps > 0) {
					scrollX += moveDx;
					scrollY += moveDy;
					if (scrollX < 0)
						scrollX = 0;
					if (scrollY < 0)
						scrollY = 0;
					moveSteps--;
					if (moveSteps <= 0)
						timerTask.resume();
				}

				// sort by vertical position so lower sprites are drawn later
				if (sprites != null) {
					for (int i = 0; i < spriteCount - 1; i++) {
						for (int j = i + 1; j < spriteCount; j++) {
							if (sprites[i].centerY > sprites[j].centerY) {
								tmpSprite = sprites[i];
								sprites[i] = sprites[j];
								sprites[j] = tmpSprite;
							}
						}
					}
				}

				if (sprites != null)
					for (int i = 0; i < spriteCount; i++)
						sprites[i].advanceHitEffect();

				// Cycle.phase repeats 0, 1, 2, 3.
				Cycle.phase = ++Cycle.phase % 4;

				GameMain.updateMusicGate();
				break;
		}
	}

	/**
	 * Adds one per logic tick. Because 32 still passes the test, the value stops at 33.
	 */
	private static void incrementMusicSlot() {
		if (GameMain.lastMusicSlot <= 32)
			GameMain.lastMusicSlot++;
	}

	/**
	 * Fixed-rate logic. In state 1, each sprite's onStart runs in one pass and onPause in a
	 * second, so all start hooks finish before any pause hook runs. Flash timers, the player
	 * hooks, the panel timeout, the death check, hold and fade steps follow.
	 */
	public final void updateLogic() {
		Sprite.animFrame++;
		switch (stateId) {
			case 1 :
				if (sprites != null) {
					for (int i = 0; i < spriteCount; i++) {
						sprites[i].onStart();
					}
					for (int i = 0; i < spriteCount; i++) {
						sprites[i].onPause();
					}
				}

				if (sprites != null) {
					for (int i = 0; i < spriteCount; i++) {
						sprites[i].incFlashTimer();
					}
				}

				player.onIdle();

				if (showPanel && ++panelTimer > 25) {
					panelTimer = 0;
					showPanel = false;
				}
				ticks++;

				// coinValue rises on every tick except while the player is in state 2.
				if (player.state != 2)
					player.coinValue++;

				player.onLand();

				if (player.queuedDir != -1)
					player.onHit(player.queuedDir);

				// The death switch to state 3 happens only once, because states 3 and 5 block it,
				// and only while counter 0 is at or below zero; it also asks for the music to
				// restart.
				if (ScriptInterpreter.counters[0] <= 0
						&& player.health <= 0 && player.state != 3
						&& player.state != 5) {
					player.setState((byte) 3);
					GameMain.needMusicRestart = true;
				}
				mapView.release();
				// While holding, endFlagSet is set on odd holdTicks only. Since updateCamera
				// clears the flag on each call, the stored shiftY applies on alternate frames.
				if (holding)
				{
					if (holdTicks % 2 == 1) {
						endFlagSet = true;
					}
					holdTicks++;
				}

				// fadeTimer rises from 0, and when it passes 4 the direction flips and the action
				// for menuIndex runs while the screen is black: 4 calls prepareEnding, and 8
				// places the player at (270, 232). It then counts down, and at 0 the fade ends and
				// a running script resumes.
				if (fading) {
					if (fadeIn) {
						if (++fadeTimer > 4) {
							fadeIn = !fadeIn;

							switch (menuIndex) {
								case 4 :
									prepareEnding();
									break;
								case 8 :
									player.setState((byte) 0);
									player.onHit((byte) 3);
									player.setPosition(270, 232);
									break;
							}

						}
					} else if (--fadeTimer <= 0) {
						fading = false;
						if (inMenu)
							timerTask.resume();
					}
				}
				incrementMusicSlot();
				break;
			case 29 :
			case 34 :
				incrementMusicSlot();
				break;
			default :
				break;
		}
	}

	public final void stopScroll() {
		moving = false;
	}

	/**
	 * Starts a scripted pan: dir 0 is up, 1 down, 2 left and 3 right, moveSpeed pixels per update
	 * for steps updates. The script stays paused until update finishes the steps, and any other
	 * dir keeps the previous step values.
	 */
	public final void startScroll(int dir, int steps) {
		moving = true;
		moveSteps = steps;
		switch (dir) {
			case 0 :
				moveDx = 0;
				moveDy = -moveSpeed;
				break;
			case 1 :
				moveDx = 0;
				moveDy = moveSpeed;
				break;
			case 2 :
				moveDx = -moveSpeed;
				moveDy = 0;
				break;
			case 3 :
				moveDx = moveSpeed;
				moveDy = 0;
				break;
			default :
				break;
		}
		timerTask.pause();
	}

	/**
	 * Draws sheet frame 2 with the fixed anchor 0x24 (BOTTOM|LEFT), whatever anchor is passed.
	 */
	public static void drawLeftCorner(int x, int y, int anchor) {
		MathUtils.graphics.drawImage(GameMain.fpSprites.getImageDefault(2), x, y, 0x24);
	}

	/**
	 * Draws sheet frame 17 with the fixed anchor 0x28 (BOTTOM|RIGHT).
	 */
	public static void drawRightCorner(int x, int y, int anchor) {
		MathUtils.graphics.drawImage(GameMain.fpSprites.getImageDefault(17), x, y, 0x28);
	}

	/**
	 * Fills the whole 176x204 screen as a panel with a one-pixel border, then adds the two bottom
	 * corner pieces.
	 */
	public static void drawPanelFrame() {
		MathUtils.graphics.setColor(5951454);
		MathUtils.graphics.fillRect(0, 0, 176, 204);
		MathUtils.graphics.setColor(526393);
		MathUtils.graphics.fillRect(1, 1, 174, 202);
		drawLeftCorner(0, 204, 36);
		drawRightCorner(176, 204, 40);
	}

	/**
	 * Draws the title strip at y. Index 15 shows the system title and 1 to 6 show a main menu
	 * item; any other index draws the strip alone.
	 */
	public static void drawTitleBar(int index, int y) {
		hudTick++;
		drawButton(8, y, 160, 23, 0, 38096, 525353);
		if (index == 15)
			drawText(MathUtils.graphics, "系统", 88, y + 5, 17, 16771081, 615293, (byte) 3);
		else if (index >= 1 && index <= 6)
			drawText(MathUtils.graphics, GameMain.mainMenuItems[index], 88, y + 5, 17, 16771081, 615293, (byte) 3);
	}

	/**
	 * Draws the left and right halves of sheet frame 1 at x 30 and 146, centred on y. off cycles
	 * 0, 1, 2, changing every two calls, so both halves sway outward by up to 2 pixels.
	 */
	public static void drawArrows(int x, int y, int anchor) {
		GameMain.fpSprites.getImageDefault(1);
		int frameW = GameMain.fpSprites.lastImage.getWidth() / 2;
		int frameH = GameMain.fpSprites.lastImage.getHeight();
		int off = waveTick / 2 % 3;
		MathUtils.drawRegion(GameMain.fpSprites.lastImage, 30 - off, y - frameH / 2, 0, 0, frameW, frameH);
		MathUtils.drawRegion(GameMain.fpSprites.lastImage, 146 - frameW + off, y - frameH / 2, frameW, 0, frameW, frameH);
		waveTick++;
	}

	public final void paint(Graphics g) {
		switch (stateId) {
			case 1 :
				drawScene(true);
				break;

			// System menu: black screen, overlay 0, panel and title, then three rows with the
			// selected row highlighted. The popup is drawn on top while confirmExit is set.
			case 15 :
				drawScene(false);
				drawOverlay(0, 0, 0, 176, 204);
				drawPanelFrame();
				drawTitleBar(15, -4);

				for (int i = 0; i < 3; i++) {
					int w = 112;
					int h = MathUtils.lineHeight + 2;
					if (menuRow == i)
						drawButton(32, 38 + MenuLayout.rowHeight * i, w, h, 0, 38096,
								525353);
					else
						drawButton(32, 38 + MenuLayout.rowHeight * i, w, h, 0, 525353,
								3759467);
					drawString(menuLabels[i], 88, 39 + MenuLayout.rowHeight * i, 17,
							menuRow == i ? 16777215 : 6086631);
				}

				if (confirmExit)
					GameMain.updatePopup();

				break;

			case 30 :
				MathUtils.fillScreen(0);
				drawString(title, 88, 10, 17, 14781321);
				MathUtils.graphics.setClip(0, 50, 176, 154);
				// A body whose length times lineHeight is under 174 is drawn as one string at
				// mid-height; a longer body scrolls.
				if (body.length() * MathUtils.lineHeight < 174) {
					drawString(body, 88, (204 - MathUtils.lineHeight) / 2, 17, 12247788);
				} else {
					// scrolling story text, one wrapped line at a time
					MathUtils.graphics.setColor(12247788);
					// wrap returns the line count at index 0 followed by each line's length in
					// characters. Each line is drawn from its running start offset, moving up 5
					// pixels per scrollPos step; for example, scrollPos 10 puts the first line at
					// y 154.
					byte[] widths = TextReader.wrap(body, 174, 6);
					int start = 0;
					int lineY = 204 - 5 * scrollPos;
					for (int i = 1; i <= widths[0]; i++) {
						MathUtils.graphics.drawSubstring(body, start, widths[i], 1, lineY, 20);
						lineY += lineSpacing;
						start += widths[i];
					}
				}
				MathUtils.graphics.setClip(0, 0, 176, 204);
				// During the closing fade, introTick/4 picks the layer: ticks 0 to 3 use tile 0, 4
				// to 7 tile 1, 8 to 11 tile 2, and 12 or more fill the screen black. Once
				// menuFlipped is false, the map is drawn first, so the overlay lightens over it.
				if (skipIntro) {
					if (!menuFlipped)
						drawScene(true);
					switch (introTick / 4) {
						case 0 :
							drawOverlay(introTick / 4, 0, 0, 176, 204);
							break;
						case 1 :
						case 2 :
							drawOverlay(introTick / 4, 0, 0, 176, 204);
							break;
						default :
							MathUtils.fillScreen(0);
							break;
					}
				}
				// Any held key other than NO_KEY sets fast mode. scrollPos then advances
				// every tick by 2*speed instead of every second tick by speed, which is four times
				// the normal rate.
				switch (MathUtils.heldKey) {
					case MathUtils.NO_KEY :
						fastMode = false;
						break;
					default :
						fastMode = true;
						break;
				}
				// In chapter 2, once scrollPos passes 24 the scroll stops and the closing fade
				// begins.
				if (storyIndex == 2 && scrollPos > 24) {
					if (!skipIntro)
						skipIntro = true;
				} else if (++tickCount > (fastMode ? 0 : 1)) {
					tickCount = 0;
					scrollPos += speed * (fastMode ? 2 : 1);
				}
				// While darkening, introTick rises to 12. On the next frame finishStory builds the
				// map, and introTick then counts back down; when it reaches 0, state 6 is queued.
				if (skipIntro) {
					if (menuFlipped) {
						if (introTick / 4 <= 2) {
							introTick++;
						} else {
							menuFlipped = !menuFlipped;
							finishStory();
						}
					} else if (--introTick <= 0) {
						setState(6);
					}
				}
				// A chapter ends when scrollPos passes (154 + lineSpacing*lineCount)/5, that is,
				// when its last line has left the clip area. Chapters 0 and 1 then load the next
				// chapter, and chapter 2 calls finishStory.
				if (scrollPos > (154 + lineSpacing * lineCount) / 5) {
					if (storyIndex == 2) {
						finishStory();
						break;
					}
					loadStoryChapter(storyIndex + 1);
				}
				break;
			// Route map on a 4-column grid of 26-pixel cells at (44, 58), where route entry r sits
			// at column r%4 and row r/4. For example, entry 6 gives line ends at (44+52+5,
			// 58+26+5) = (101, 89). While in game, with the map hidden or after the ending, only a
			// blinking image is drawn.
			case 2 :
				int menuW = 44;
				int menuH = 58;
				blinkTick = (blinkTick + 1) % 4;
				drawScene(false);

				drawOverlay(0, 0, 0, 176, 204);

				drawPanelFrame();

				drawTitleBar(6, -4);

				if (GameMain.inGame || mapHidden || endingShown) {
					g.drawImage(GameMain.fpSprites.getImage(11,
							(byte) ((blinkTick < 2) ? 0 : -1)), 88, 102, 3);
					break;
				}
				g.setColor(558847);

				// Lines join consecutive route entries that are connected.
				for (int i = 0; i < GameMain.routeLength - 1; i++) {
					if (GameMain.isConnected(i, i + 1)) {
						g.drawLine(
								menuW
										+ GameMain.route[i] % 4 * 26
										+ 5,
								menuH
										+ GameMain.route[i] / 4 * 26
										+ 5,
								menuW
										+ GameMain.route[i + 1] % 4
										* 26 + 5,
								menuH
										+ GameMain.route[i + 1] / 4
										* 26 + 5);
					}
				}

				// Each earlier entry also gets a line to the last entry when the two are adjacent
				// and connected.
				for (int i = 0; i < GameMain.route.length - 1; i++) {
					if (GameMain
							.isAdjacent(
									GameMain.route[i],
									GameMain.route[GameMain.route.length - 1])
							&& GameMain
									.isConnected(
											i,
											GameMain.route.length - 1)) {
						g.drawLine(
								menuW
										+ GameMain.route[i] % 4 * 26
										+ 5,
								menuH
										+ GameMain.route[i] / 4 * 26
										+ 5,
								menuW
										+ GameMain.route[GameMain.route.length - 1]
										% 4 * 26 + 5,
								menuH
										+ GameMain.route[GameMain.route.length - 1]
										/ 4 * 26 + 5);
					}
				}

				// The entry at routeLength-1 uses frame 9. Entries in routeState 1 or 2 use frame
				// 10, or 11 when selected. The selected entry passes 0 as the second argument on
				// two of every four frames and -1 otherwise.
				for (int i = 0; i < GameMain.routeLength + 1; i++) {
					if (i == GameMain.routeLength + 1 - 2) {
						g.drawImage(GameMain.fpSprites.getImage(9,
								(byte) ((GameMain.routeIndex == i && blinkTick < 2)
										? 0
										: -1)), menuW
								+ GameMain.route[i] % 4 * 26 + 5, menuH
								+ GameMain.route[i] / 4 * 26 + 5, 3);
					} else
						switch (GameMain.routeState[i]) {
							case 1 :
							case 2 :
								g.drawImage(GameMain.fpSprites.getImage(10
										+ (GameMain.routeIndex == i
												? 1
												: 0), (byte) ((GameMain.routeIndex == i && blinkTick < 2)
										? 0
										: -1)), menuW + GameMain.route[i]
										% 4 * 26, menuH
										+ GameMain.route[i] / 4 * 26, 20);
								break;
						}
				}

				break;

			// Dialog box: the scene, a row of frame 22 tiles, bottom border pieces from frame 20
			// (mirrored at the right) and frame 21, frame 24 bobbing one pixel every three frames,
			// and up to two wrapped lines from lineIndex.
			case 29 : {
				drawScene(true);
				MathUtils.graphics.setClip(2, 204
						- GameMain.fpSprites.getImageDefault(20).getHeight() + 3, 174, 204);
				for (int i = 0; i < (176 - (GameMain.fpSprites.getImageDefault(20)
						.getWidth() << 1)) / 2 + 1; i++) {
					MathUtils.graphics.drawImage(GameMain.fpSprites.getImageDefault(22), 2
							+ GameMain.fpSprites.getImageDefault(22).getWidth() * i, 204
							- GameMain.fpSprites.getImageDefault(20).getHeight() + 3, 20);
				}
				MathUtils.graphics.setClip(0, 0, 176, 204);

				GameMain.fpSprites.getImageDefault(20);

				MathUtils.graphics.drawImage(GameMain.fpSprites.lastImage, 0, 204, 36);
				MathUtils.drawMirrored(GameMain.fpSprites.lastImage, 176, 204, 40);

				MathUtils.graphics.setClip(0, 204
						- GameMain.fpSprites.lastImage.getHeight(), 176
						- GameMain.fpSprites.lastImage.getWidth(), 204);
				for (int i = 0; i < (176 - (GameMain.fpSprites.lastImage.getWidth() << 1)) / 2 + 1; i++) {
					MathUtils.graphics.drawImage(GameMain.fpSprites.getImageDefault(21), GameMain.fpSprites
							.getImageDefault(20).getWidth()
							+ GameMain.fpSprites.getImageDefault(21).getWidth() * i, 204, 36);
				}

				MathUtils.graphics.setClip(0, 0, 176, 204);

				MathUtils.drawFrame(GameMain.fpSprites.getImageDefault(24), 1, 204 - 7
						+ (animTick / 3 % 2), 0x14, 5);

				animTick++;

				for (int i = 0; i < 2; i++)
					if (lineIndex + i < lineLengths[0])
						drawColoredText(lines[lineIndex + i], 20, 156 + i * 20, 0xFFFFFF,
								20, (byte) 1);
				break;
			}

			case 60 :
				drawPanelFrame();
				drawTitleBar(2, 8);

				// The maximum is the number of scroll positions, lines - 6, or 0 with fewer than 7
				// lines; for example, 10 lines give 4 positions, matching listScroll 0 to 3.
				drawScrollBar(GameMain.listScroll, 163, 45, 129,
						(GameMain.wrappedLines.length - 7) < 0 ? 0
								: GameMain.wrappedLines.length - 7 + 1, false);

				drawArrows(88, 54, 116);

				drawText(g, GameMain.gameIntroTexts[GameMain.introIndex], 88,
						45, 17, 0xFFffff, 0, (byte) 3);
				g.setClip(0, 85, 176, 204);
				for (int i = GameMain.listScroll; i < 7
						+ GameMain.listScroll
						&& i < GameMain.wrappedLines.length; i++) {
					drawColoredText(GameMain.wrappedLines[i], 25, 45
							+ 20 * (i - GameMain.listScroll), 0xCBD4FF, 20,
							(byte) 2);
				}
				g.setClip(0, 0, 176, 204);
				break;

			case 34 :
				drawScene(true);
				GameMain.updatePopup();
				break;

			// Uses the same 4-tick steps as the story fade (tiles 0, 1, 2, then black), and the
			// ending text appears from fadeOutTick 12.
			case 36 :
				drawScene(false);

				switch (fadeOutTick / 4) {
					case 0 :
						drawOverlay(fadeOutTick / 4, 0, 0, 176, 204);
						break;
					case 1 :
					case 2 :
						drawOverlay(fadeOutTick / 4, 0, 0, 176, 204);
						break;
					default :
						MathUtils.fillScreen(0);
						drawString("剧终", 88, 102, 17, 0xFFFFFF);
						break;
				}

				fadeOutTick++;

				break;
		}
	}

	/**
	 * Draws a fixed track at x 163 from y 50 to 169 and puts the thumb at value*119/(maximum-1). A
	 * maximum of 0 or 1 is treated as 2, so the divisor is never zero. For example, value 3 with
	 * maximum 4 gives 119, the bottom.
	 */
	public static void drawScrollBar(int value, int x, int y, int width,
			int maximum, boolean isVisibleFromLeft) {
		scrollTick = ++scrollTick % 6;
		GameMain.fpSprites.getImageDefault(25);

		MathUtils.graphics.setColor(6016990);
		MathUtils.graphics.drawLine(163, 50, 163, 50 + 119);

		int count = maximum == 0 ? 1 : maximum;
		int off = value * 119 / ((count <= 1 ? 2 : count) - 1);
		MathUtils.graphics.drawImage(GameMain.fpSprites.lastImage, 163, 50 + off, 3);
	}

	/**
	 * Ends the story. It loads the map resources, resets the view, puts the player in state 0 at
	 * startPos, spawns two units at unitPosA and unitPosB, and loads script 6 without stepping it.
	 */
	private void finishStory() {
		GameMain.loadMapResources();
		scrollY = 0;
		scrollX = 0;
		player.setState((byte) 0);
		player.onHit((byte) 3);
		player.setPosition(startPos[0], startPos[1]);
		GameMain.spawnUnit((byte) 28, (byte) 3, unitPosA[0], unitPosA[1]);
		GameMain.spawnUnit((byte) 25, (byte) 2, unitPosB[0], unitPosB[1]);
		runScript(6, false);
	}

	private void loadStoryChapter(int chapterIndex) {
		storyIndex = chapterIndex;
		try {
			TextReader tmp = new TextReader(GameMain.textSprites.openFrame(4));
			title = tmp.getLine(chapterIndex << 1);

			GameMain.textSprites.closeStream();
			tmp = new TextReader(GameMain.textSprites.openFrame(4));
			body = tmp.getLine((chapterIndex << 1) + 1);

			GameMain.textSprites.closeStream();
		} catch (Exception e) {
		}
		GameMain.inGame = true;
		scrollPos = 0;
		lineCount = TextReader.wrap(body, 174, 6)[0];
	}

	/**
	 * Fills and then outlines a plain rectangle (arc sizes 0); the third and fourth parameters are
	 * its width and height.
	 */
	public static void drawButton(int startX, int startY,// / 绘制框
			int lastCellRow, int lastCellmaxW, int type, int gridColor,
			int bgColor) {
		MathUtils.graphics.setColor(bgColor);
		MathUtils.graphics.fillRoundRect(startX, startY, lastCellRow, lastCellmaxW, 0,
				0);
		MathUtils.graphics.setColor(gridColor);
		MathUtils.graphics.drawRoundRect(startX, startY, lastCellRow, lastCellmaxW, 0,
				0);
	}

	private static boolean suppressNameColors() {
		// True for GameMain states 3 and 16 and for the help screen, where @ and # are shown as
		// text.
		if (GameMain.currentState == 3 || GameMain.currentState == 16
				|| stateId == 60)
			return true;
		return false;
	}

	/**
	 * Draws s left to right in runs split at marker characters. A marker is not drawn; it switches
	 * textColor between its own color and the base color, except that in suppressNameColors states
	 * # and @ are drawn as text. Each run is drawn in one call, and x advances by the run's font
	 * width.
	 */
	public static void drawColoredText(String s, int x, int y, int color,
			int anchor, byte mode) {
		String c = "";
		textColor = color;
		for (int i = 0; i < s.length(); i++) {
			boolean handled = false;
			c = s.substring(i, i + 1);
			for (int j = 0; j < markerSymbols.length; j++) {
				if (c.equals(markerSymbols[j])) {
					if (suppressNameColors() && (markerSymbols[j].equals("#") || markerSymbols[j].equals("@"))) {
						// these markers are drawn as plain text here
					} else {
						if (textColor == markerColors[j]) {
							textColor = color;
						} else {
							textColor = markerColors[j];
						}
						handled = true;
					}
					break;
				}

			}

			if (!handled) {
				if (i == s.length() - 1) {
					drawText(MathUtils.graphics, s.substring(i, i + 1), x, y, 20, textColor, 4011857, mode);
					return;
				}
				// A run ends before the next marker, or before the last character. For "ab@c",
				// "ab" is drawn, then i moves to @, which switches color, and "c" is drawn alone
				// by the last-character case.
				for (int j = i + 1; j < s.length(); j++) {
					handled = false;
					for (int k = 0; k < markerSymbols.length; k++) {
						if (s.substring(j, j + 1).equals(markerSymbols[k]) || j == s.length() - 1) {
							handled = true;
							drawText(MathUtils.graphics, s.substring(i, j), x, y, 20, textColor, 4011857, mode);
							x += MathUtils.font.stringWidth(s.substring(i, j));
							i = j - 1;
							break;
						}
					}
					if (handled) {
						break;
					}

				}
			}
		}
	}

	public static int textWidth(String s) {
		return MathUtils.font.stringWidth(s);
	}

	/**
	 * Splits s into lines no wider than maxW pixels, breaking before the character that overflows
	 * and at each '|' or newline, which are dropped. Marker characters add no width. A line with
	 * an odd marker count is then closed with its last marker, and the next line is opened with
	 * it, so each line toggles colors correctly by itself.
	 */
	public static String[] wrapText(String s, char delimiter, int maxW) {
		int lastIndex = 0;
		String[] multiLine = null;
		int width = 0;
		int count = s.length();
		int n = 0;
		boolean isMarker = false;
		if (tempVector == null)
			tempVector = new Vector();
		tempVector.removeAllElements();

		while (n < count) {
			char c = s.charAt(n);
			isMarker = false;
			for (int i = 0; i < markerSymbols.length; i++) {
				if (String.valueOf(c).equals(markerSymbols[i])) {
					isMarker = true;
					break;
				}
			}
			if (!isMarker)
				width += MathUtils.font.charWidth(c);

			if (c != '|' && c != '\n') {
				if (width > maxW) {
					tempVector.addElement(s.substring(lastIndex, n));

					// The overflowing character starts the new line, so its width seeds the count.
					width = MathUtils.font.charWidth(c);

					lastIndex = n;
					n++;
					continue;
				}
				n++;
				continue;
			}
			tempVector.addElement(s.substring(lastIndex, n));

			width = 0;

			lastIndex = n + 1;
			n++;
		}
		tempVector.addElement(s.substring(lastIndex, n));
		multiLine = new String[count = tempVector.size()];
		for (int i = 0; i < count; i++)
			multiLine[i] = (String) tempVector.elementAt(i);
		// carry an open color marker over to the next line
		for (int i = 0; i < multiLine.length; i++) {
			// # and @ are not carried in states where suppressNameColors shows them as text.
			if (countMarkers(multiLine[i]) % 2 == 1
					&& !(suppressNameColors() && (markerSymbols[lastMarker(multiLine[i])].equals("#") || markerSymbols[lastMarker(multiLine[i])].equals("@")))) {
				multiLine[i] = multiLine[i] + markerSymbols[lastMarker(multiLine[i])];
				if (i < multiLine.length - 1)
					multiLine[i + 1] = markerSymbols[lastMarker(multiLine[i])]
							+ multiLine[i + 1];
			}
		}

		tempVector.removeAllElements();
		tempVector = null;
		System.gc();
		return multiLine;
	}

	public static void drawString(String s, int x, int y, int anchor, int color) {
		MathUtils.graphics.setColor(color);
		MathUtils.graphics.drawString(s, x, y, anchor);
	}

	/**
	 * Draws number digit by digit from a strip of cells gap pixels wide, using cell d for digit d;
	 * negative values draw as 0. For example, 42 draws cells 4 and 2 at x and x+gap.
	 */
	private static void drawNumber(Image fontImage, int number, int x, int y,
			int gap, int type, boolean homeMode8) {
		if (number < 0)
			number = 0;
		String s = number + "";
		for (int i = 0; i < s.length(); i++) {
			MathUtils.drawRegion(fontImage, x, y, Integer.parseInt(s.charAt(i) + "")
					* gap, 0, gap, fontImage.getHeight());
			x += gap;
		}
	}

	/**
	 * color is the text colour and outlineColor the outline colour. Mode 3 outlines all four sides,
	 * mode 1 only right and below, and any other mode draws no outline.
	 */
	public static void drawText(Graphics g, String s, int x, int y,
			int anchor, int color, int outlineColor, byte mode) {
		// The outline copies are drawn first so the main text lands on top of them.
		g.setColor(outlineColor);
		if (mode == 3) {
			g.drawString(s, x - 1, y, anchor);
			g.drawString(s, x, y - 1, anchor);
		}
		if (mode == 3 || mode == 1) {
			g.drawString(s, x + 1, y, anchor);
			g.drawString(s, x, y + 1, anchor);
		}
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	/**
	 * Sets up the ending scene. It resets the view, puts the player at startPos, and turns NPC
	 * kinds 26, 27 and 25 and places them at (105, 138), (75, 138) and (155, 138). The background
	 * comes from title frame 2, and the title sheet is loaded first when absent. findNpc gives -1
	 * for a missing NPC, so all three must exist.
	 */
	private static void prepareEnding() {
		scrollY = 0;
		scrollX = 0;
		player.setState((byte) 0);
		player.onHit((byte) 3);
		player.setPosition(startPos[0], startPos[1]);
		sprites[findNpc((byte) 26)].onEnd((byte) 2);
		sprites[findNpc((byte) 27)].onEnd((byte) 3);
		sprites[findNpc((byte) 25)].onEnd((byte) 2);
		sprites[findNpc((byte) 26)].setPosition(unitPosA[0] + 10 + 5, unitPosB[1]);
		sprites[findNpc((byte) 27)].setPosition(unitPosA[0] - 10 - 5, unitPosB[1]);
		sprites[findNpc((byte) 25)].setPosition(unitPosB[0], unitPosB[1]);
		if (GameMain.titleSprites == null)
			try {
				GameMain.titleSprites = new BinReader("ttl", 3, 3);
				GameMain.titleSprites.closeStream();
			} catch (Exception e) {
			}
		GameMain.backgroundImage = GameMain.titleSprites.getImageDefault(2);
		GameMain.releaseTitleSprites();
		endingShown = true;
	}

	/**
	 * With renderObjects false it only clears the screen to black. Otherwise the order sets the
	 * layering: map pass false, flash fill, shadows, sprite bodies, indicators (not for groups 2
	 * and 5), map pass true, hurt events (not on map id 0), player effects, HUD, and last the fade
	 * overlay.
	 */
	private void drawScene(boolean renderObjects) {
		if (!renderObjects) {
			MathUtils.fillScreen(0);
			return;
		}

		mapView.draw(0, 0, false);

		// 纯色覆盖
		if (flashColor != -1) {
			// flashColor is a fill colour for one frame. It covers the map, sprites are drawn
			// over it, and it resets to -1 after use.
			MathUtils.fillScreen(flashColor);
			flashColor = -1;
		}
		for (int i = 0; i < spriteCount; i++) {
			sprites[i].drawShadow();
		}
		for (int i = 0; i < spriteCount; i++) {
			sprites[i].onFinish();
		}
		for (int i = 0; i < spriteCount; i++) {
			if (sprites[i].groupId != 2 && sprites[i].groupId != 5)
				sprites[i].drawIndicator();
		}
		mapView.draw(0, 0, true);
		if (MapLayer.CURRENT_ID != 0) {
			for (int i = 0; i < spriteCount; i++) {
				sprites[i].showHurtEvent();
			}
		}

		{
			player.onAttack();
			player.onDie();
		}

		// The HUD shows only outside in-game scenes and before the ending: a shaded strip with a
		// title when flag 1 is not negative, the health bar, the target panel, a blinking icon and
		// a bottom corner piece.
		if (!GameMain.inGame && !endingShown) {

			int ranks = GameMain.getFlag(1);
			GameMain.tileImage(GameMain.shadeImage, 0, 0, 176, 21);
			if (ranks >= 0)
				drawString("神农森林", 88, 0, 17, 0xffffff);

			if (!mapHidden) {
				ensureBarY();
				drawBarBackground(0, barY);
				int top = barY;
				GameMain.fpSprites.getImageDefault(5);
				int frameH = GameMain.fpSprites.lastImage.getHeight() / 3;
				int width = GameMain.fpSprites.lastImage.getWidth();
				for (int i = 0; i < 1; i++) {
					MathUtils.drawRegion(GameMain.fpSprites.lastImage, 3, top, 0, 0, 176, frameH);
				}
				drawNumber(GameMain.fpSprites.getImageDefault(16), player.health, width + 3, top,
						GameMain.fpSprites.getImageDefault(16).getWidth() / 11, 0, false);
			}

			if (!mapHidden) {

				if (showPanel) {
					ensureBarY();
					drawBarBackground(176 - barWidth, barY);
					int left = 176 - barWidth + 6;
					int top = barY;
					GameMain.fpSprites.getImageDefault(5);
					int frameH = GameMain.fpSprites.lastImage.getHeight() / 3;
					int width = GameMain.fpSprites.lastImage.getWidth();
					MathUtils.drawRegion(GameMain.fpSprites.lastImage, left, top, 0, 0, 176, frameH);
					drawNumber(GameMain.fpSprites.getImageDefault(16), panelValue, left + width - 5,
							top, GameMain.fpSprites.getImageDefault(16).getWidth() / 11,
							0, false);
					drawString(MonsterData.names[panelIndex], left, barY
							+ 35 - 19 - 1, 0x14, 0xFFFFFF);
				}

				// The icon shows only in frames 71 to 99 of every 100, and within those on 3 of
				// every 5.
				if (blinkCounter % 100 > 70 && blinkCounter % 5 < 3)
					MathUtils.graphics.drawImage(GameMain.fpSprites.getImageDefault(19), 175, 1,
							0x18);
				blinkCounter++;
				MathUtils.graphics.drawImage(GameMain.fpSprites.getImageDefault(12), 0, 204, 0x24);
			}
		}

		// The fade overlay uses tiles 0 to 2 by fadeTimer, and black from 3.
		if (fading) {

			if (fadeTimer < 3)
				drawOverlay(fadeTimer, 0, 0, 176, 204);
			else {
				MathUtils.fillScreen(0);
			}

		}
	}

	/**
	 * Moves the view up by speed pixels for the next updateCamera only. A second request before
	 * then is ignored.
	 */
	public static void requestShift(int speed) {
		if (!endFlagSet) {
			endFlagSet = true;
			shiftY = speed;
		}
	}

	public final void startHolding() {
		holding = true;
	}

	public final void stopHolding() {
		holding = false;
	}

	/**
	 * Centres the view on the player (88 and 102, minus baseY), clamps it to the map, and then
	 * clears endFlagSet so a shift lasts one call. For example, a player at (100, 300) with baseY
	 * 0 on a 400x400 map gives scrollX 12 and scrollY 198, which is clamped to 196.
	 */
	public final void updateCamera() {
		// update 'camera' offset based on entity position
		if (GameMain.inGame || endingShown || moving) {
			return;
		}
		scrollX = player.centerX - 88;
		scrollY = player.centerY - 102 - player.baseY - (endFlagSet ? shiftY : 0);

		// clamp values
		if (scrollX > mapView.mapWidth - 176)
			scrollX = mapView.mapWidth - 176;

		// With a shift active, both clamps keep it: the upper limit becomes mapHeight-204-shiftY
		// and the lower one -shiftY.
		if (scrollY > mapView.mapHeight - 204)
			scrollY = endFlagSet
					? mapView.mapHeight - 204 - shiftY
					: mapView.mapHeight - 204;

		if (scrollX < 0)
			scrollX = 0;

		if (scrollY < 0)
			scrollY = endFlagSet ? -shiftY : 0;
		endFlagSet = false;
	}

	/**
	 * Routes input by state, using MathUtils.key for single presses and heldKey for held input.
	 */
	public final void handleKeys() {
		switch (stateId) {
			case 1 :
				// Input is ignored while flag 4 is positive or a script runs.
				if (GameMain.getFlag(4) > 0 || inMenu)
				{
					return;
				}
				// Key 21 opens the system menu and 48 or 109 the route map, both only while the
				// map is shown. The route keys return before held keys are handled.
				switch (MathUtils.key) {
					case 53 :
					case 103 :
					case 20 :
						if (isPlayerDisabled())
							return;
						break;
					case 21 :
						if (mapHidden == false) {
							setState(15);
						}
						break;
					case 48 :
					case 109 :
						if (mapHidden == false)
							setState(2);
						return;
				}
				// With no listed held key, a player in states 2 to 5 is left alone and any other
				// state is set to 0. Movement codes call move with direction 3, 0, 1 or 2. Action
				// codes put a player in state 0 or 1 into state 2.
				switch (MathUtils.heldKey) {
					default :

						switch (player.state) {
							case 2 :
							case 3 :
							case 4 :
							case 5 :
								return;
							default :
								if (player.state != 0)
									player.setState((byte) 0);
						}
						break;

					case 54 :
					case 104 :
					case 5 :
						if (isPlayerDisabled())
							return;
						player.move((byte) 3);
						break;

					case 50 :
					case 116 :
					case 1 :
						if (isPlayerDisabled())
							return;
						player.move((byte) 0);
						break;

					case 56 :
					case 98 :
					case 6 :
						if (isPlayerDisabled())
							return;
						player.move((byte) 1);
						break;

					case 52 :
					case 102 :
					case 2 :
						if (isPlayerDisabled())
							return;
						player.move((byte) 2);
						break;

					case 20 :
					case 53 :
					case 103 :
						if (isPlayerDisabled())
							return;
						if (player.state == 1 || player.state == 0) {
							player.onReset();
							player.setState((byte) 2);
							return;
						}
						if (player.state != 2 || player.comboQueued)
							break;
						// In state 2, a frameTimer above 1 that lies between two consecutive
						// stageStops queues one combo. For example, if stageStops were {0, 5, 10},
						// a frameTimer of 7 would match the second window.
						for (int i = 1; i < Fighter.stageStops.length; i++) {
							if (player.frameTimer >= Fighter.stageStops[i - 1]
									&& player.frameTimer < Fighter.stageStops[i]
									&& player.frameTimer > 1) {
								player.comboQueued = true;
								break;
							}
						}
						break;
				}

				return;
			// Confirm runs the selected row: 0 queues GameMain state 9, 1 opens help, and 2 asks
			// for confirmation in a popup. Key 21 returns to play, and codes 1001 and up select a
			// row directly.
			case 15 :
				if (confirmExit)
					GameMain.handlePopupKeys(2, true, true);
				else
					switch (MathUtils.key) {
						case 22 :
						case 53 :
						case 103 :
						case 20 :
							switch (menuRow) {
								case 0 :
									GameMain.queueState(9);
									break;

								case 1 :
									setState(60);
									break;

								case 2 :
									confirmExit = true;
									GameMain.showPopup(102, 87, 0,
											"是否返回主菜单？", 2, false, 11);
									break;
							}
							break;

						case 21 :
							setState(1);
							break;

						case 50 :
						case 116 :
						case 1 :
							menuRow = MathUtils.cycleBackward(menuRow, 3, true);
							break;

						case 56 :
						case 98 :
						case 6 :
							menuRow = MathUtils.cycleForward(menuRow, 3, true);
							break;

						case 1001 :
						case 1002 :
						case 1003 :
						case 1004 :
							menuRow = MathUtils.key - 1001;
							break;
					}
				break;

			case 2 :
				switch (MathUtils.key) {
					case 22 :
					case 53 :
					case 103 :
					case 20 :
					case 21 :
					case 48 :
					case 109 :
						setState(1);
						break;
				}
				break;

			case 30 :
				break;

			// Confirm shows the next two wrapped lines. Past the last line it loads the next
			// entry, whose first two characters are a number and the rest is text. After the final
			// entry the dialog closes, resuming the script if one runs or returning to play.
			case 29 : {

				int pageCount = 0;

				switch (MathUtils.key) {
					case 53 :
					case 103 :
					case 20 :
					case 22 :
						// Index 0 of lineLengths is the count, so lineIndex+1 and lineIndex+2 hold
						// the lengths of the two lines just shown.
						for (int i = 1; i <= 2; i++) {
							if (lineIndex + i < lineLengths[0])
								lineOffset += lineLengths[lineIndex + i];
						}

						lineIndex += 2;
						if (lineIndex >= lineLengths[0]) {
							entryIndex++;

							if (entryIndex < textData.count) {
								currentText = textData.getLine(entryIndex)
										.substring(2);

								Integer.parseInt(textData.getLine(
										entryIndex).substring(0, 2));
								lineOffset = 0;
								lineLengths = TextReader.wrap(
										currentText, 176 - 20 * 2, 1);

								lineIndex = 0;
								lines = new String[lineLengths[0]];

								splitText();
								pageCount = 0;
							} else {
								pageCount = 1;
							}
						} else {
							pageCount = 0;
						}
						break;
				}
				if (pageCount != 0) {
					if (inMenu) {
						timerTask.resume();
					} else {
						setState(1);
					}
				}
				break;
			}
			// Held up or down moves listScroll one line per frame within 0 to length-7. Left or
			// right changes topic and reloads its text, skipping index 3 in both directions, so
			// forward from 2 gives 4. Confirm or back returns to prevState.
			case 60 :
				switch (MathUtils.heldKey) {
					case 50 :
					case 116 :
					case 1 :
						if (GameMain.listScroll > 0) {
							GameMain.listScroll--;
						}
						break;

					case 56 :
					case 98 :
					case 6 :
						if (GameMain.listScroll + 7 < GameMain.wrappedLines.length) {
							GameMain.listScroll++;
						}
						break;
				}
				switch (MathUtils.key) {
					case 52 :
					case 102 :
					case 2 :
						GameMain.listScroll = 0;
						GameMain.introIndex = MathUtils.cycleBackward(
								GameMain.introIndex,
								GameMain.gameIntroTexts.length, true);
						if (GameMain.introIndex == 3) {
							GameMain.introIndex = 2;
						}
						GameMain.loadStoryText();
						break;
					case 54 :
					case 104 :
					case 5 :
						GameMain.listScroll = 0;
						GameMain.introIndex = MathUtils.cycleForward(
								GameMain.introIndex,
								GameMain.gameIntroTexts.length, true);
						if (GameMain.introIndex == 3) {
							GameMain.introIndex = 4;
						}
						GameMain.loadStoryText();
						break;
					case 21 :
					case 22 :
					case 53 :
					case 103 :
					case 20 :
						setState(prevState);
						break;
				}

				break;

			case 34 :
				switch (MathUtils.key) {
					case 21 :
					case 22 :
					case 53 :
					case 103 :
					case 20 :
						GameMain.consumePopup();
						break;
				}

				break;

			case 37 :
				if (GameMain.popupKey(MathUtils.key) == 48)
					GameMain.consumePopup();
				break;

			case 36 :
				// Keys are accepted only after tick 12, once the ending text is shown, and only
				// for a key other than NO_KEY.
				if (fadeOutTick > 12
						&& MathUtils.key != MathUtils.NO_KEY) {
					GameMain.unloadMap();
					GameMain.queueState(2);
				}
				break;
		}
	}

	/**
	 * True when there is no player or it is in state 3 or 5; movement and action keys are then
	 * ignored.
	 */
	private static boolean isPlayerDisabled() {
		if (player == null)
			return true;
		switch (player.state) {
			case 3 :
			case 5 :
				return true;
		}
		return false;
	}

	/**
	 * Shows the target's type name and health in the side panel, but only while canTalk is set.
	 * The call clears canTalk, so later calls do nothing until canTalk is set again, as resetLevel
	 * does.
	 */
	public final void showTargetInfo(Sprite target) {
		if (canTalk) {
			panelIndex = target.monsterType;
			panelValue = target.health;
			showPanel = true;
			canTalk = false;
			panelTimer = 0;
		}
	}

	private static void ensureBarY() {
		if (barY < 0)
			barY = 20;
	}

	private static void drawBarBackground(int x, int y) {
		GameMain.tileImage(GameMain.shadeImage, x, y, barWidth, 35);
	}

	/**
	 * Inclusive edge test, so rectangles that only touch count as overlapping; for example,
	 * (0,0,10,10) and (10,0,5,5) give true.
	 */
	public static boolean rectsOverlap(int x1, int y1, int w1, int h1,
			int x2, int y2, int w2, int h2) {
		if (x1 + w1 >= x2 && x2 + w2 >= x1 && y1 + h1 >= y2 && y2 + h2 >= y1)
			return true;
		return false;
	}

	/**
	 * True when a draw from randomRange(0, 99) is below rand100.
	 */
	public static boolean chance(int rand100) {
		if (MathUtils.randomRange(0, 99) < rand100)
			return true;
		return false;
	}

	public final void stepScript() {
		if (inMenu) {
			timerTask.step();
		}
	}

	/**
	 * Creates the script runner on first use and loads script 0 on every call.
	 */
	public final void initScript(int param) {
		if (timerTask == null) {
			timerTask = new ScriptLoader(this);
		}
		timerTask.load(0);
	}

	/**
	 * Leaves script mode and pauses the runner. When flag 3 is 1, as runScript leaves it, play
	 * state 1 is queued.
	 */
	public final void endScript() {
		inMenu = false;
		if (timerTask != null)
			timerTask.pause();
		if (GameMain.getFlag(3) == 1) {
			setState(1);
		}
	}

	public final void pauseScript() {
		timerTask.pause();
	}

	public final void resumeScript() {
		timerTask.resume();
	}

	/**
	 * Stores index in menuIndex for the fade actions, sets flag 3 so endScript returns to play,
	 * loads and resumes the script, and steps it once right away when on is true.
	 */
	public final void runScript(int index, boolean on) {
		menuIndex = index;
		GameMain.setFlag(3, 1);
		timerTask.load(index);
		timerTask.resume();
		inMenu = true;
		if (on)
			timerTask.step();
	}

	/**
	 * Reads dialog frame type and shows entry 0: the text after its two leading characters,
	 * wrapped to 136 pixels (176 minus 20 on each side). A failed read leaves the previous
	 * textData in place.
	 */
	public final void loadDialog(int type) {
		try {
			textData = new TextReader(GameMain.dialogSprites.openFrame(type));
			GameMain.dialogSprites.closeStream();
		} catch (Exception e) {
		}
		lineIndex = 0;
		lineOffset = 0;
		entryIndex = 0;
		currentText = textData.getLine(lineOffset).substring(2);
		lineLengths = TextReader.wrap(currentText, 176 - 20 * 2, 1);
		lines = new String[lineLengths[0]];
		splitText();
		Integer.parseInt(textData.getLine(entryIndex).substring(0, 2));
	}

	private static int markerIndex(String s) {
		for (int i = 0; i < markerSymbols.length; i++)
			if (s.equals(markerSymbols[i]))
				return i;
		return -1;
	}

	private static int countMarkers(String s) {
		int p = 0;
		for (int i = 0; i < s.length(); i++)
			if (markerIndex(s.substring(i, i + 1)) > -1)
				p++;
		return p;
	}

	/**
	 * Returns the markerSymbols index of the last marker in s, or -1.
	 */
	private static int lastMarker(String s) {
		for (int i = s.length() - 1; i >= 0; i--)
			if (markerIndex(s.substring(i, i + 1)) > -1)
				return markerIndex(s.substring(i, i + 1));
		return -1;
	}

	/**
	 * Cuts currentText into lines using lineLengths, with the count at index 0 and lengths from
	 * index 1, starting at lineOffset; the last line takes the rest of the text. For example, {3,
	 * 4, 5, 2} on 11 characters gives 0..4, 4..9 and 9..11.
	 */
	private void splitText() {
		int beginIndex = 0;
		int endIndex = currentText.length();
		for (int i = 0; i < lineLengths[0]; i++) {
			if (i == 0) {
				beginIndex = lineOffset;
			} else {
				beginIndex += lineLengths[i];
			}
			if (i + 1 >= lineLengths[0]) {
				endIndex = currentText.length();
			} else {
				endIndex = beginIndex + lineLengths[i + 1];
			}

			lines[i] = currentText.substring(beginIndex, endIndex);
		}
		// Odd marker counts are then closed and carried over as in wrapText, but here # and @ get
		// no exception.
		for (int i = 0; i < lines.length; i++) {
			if (countMarkers(lines[i]) % 2 == 1) {
				lines[i] = new StringBuffer().append(lines[i]).append(markerSymbols[lastMarker(lines[i])]).toString();
				if (i < lines.length - 1)
					lines[i + 1] = new StringBuffer().append(markerSymbols[lastMarker(lines[i])]).append(lines[i + 1]).toString();
			}
		}
	}

	// square root of value scaled by 1024, computed two bits at a time
	public static final long fixedSqrt(long value) {
		// Shifting by 20 bits gives the integer root 10 fractional bits: 4 becomes 4<<20, whose
		// root is 2048, that is, 2.0 times 1024.
		long bits = value << 20;
		long remainder = 0L;
		long root = 0L;

		// Each of the 32 rounds takes two of the 64 shifted bits and settles one bit of the root.
		for (int i = 0; i < 32; i++) {
			root <<= 1;
			remainder = (remainder << 2) + (bits >>> 62);
			bits <<= 2;
			long trial = (root << 1) + 1L;
			if (trial <= remainder) {
				remainder -= trial;
				root += 1L;
			}
		}
		return (int) root;
	}

	/**
	 * Releases and removes every sprite of group kind, lowering spriteCount once per removal. It
	 * then moves later entries into each gap so the live entries are packed at the front again.
	 */
	public static void removeSpritesOfGroup(byte kind) {
		if (sprites != null) {
			for (int i = 0; i < sprites.length; i++)
				if (sprites[i] != null && sprites[i].groupId == kind) {
					sprites[i].releaseBuffers();
					sprites[i] = null;
					spriteCount--;
				}

			for (int i = 0; i < sprites.length; i++) {
				if (sprites[i] == null) {
					for (int j = i + 1; j < sprites.length; j++) {
						if (i != j && sprites[j] != null) {
							sprites[i] = sprites[j];
							sprites[j] = null;
							break;
						}
					}
				}
			}

		}
	}

	/**
	 * Builds tile index as a translucent 30x30 image in thkcolor at alpha; indexes of 3 and above
	 * are ignored.
	 */
	public static void createOverlay(int index, int thkcolor, int alpha) {
		if (index >= halfImages.length)
			return;
		halfImages[index] = ImageUtil.createTranslucent(30, 30, thkcolor, thkcolor, alpha, true);
	}

	/**
	 * Repeats tile index over the 176x204 screen, and draws nothing if the tile was never built.
	 * 30-pixel tiles give counts of 6 columns and 7 rows, and the loops run to those counts
	 * inclusive.
	 */
	protected static void drawOverlay(int index, int left, int top, int width,
			int height) {
		if (index >= halfImages.length)
			return;
		if (halfImages[index] == null) {
			new StringBuffer().append("半透明图片").append(index).append("=null").toString();
			return;
		}
		Graphics g = MathUtils.graphics;
		g.setClip(0, 0, 176, 204);

		int row = 176 / halfImages[index].getWidth();
		if (row * halfImages[index].getWidth() < 176)
			row++;
		int line = 204 / halfImages[index].getHeight();
		if (line * halfImages[index].getHeight() < 204)
			line++;

		for (int i = 0; i <= row; i++) {
			for (int j = 0; j <= line; j++) {
				g.drawImage(halfImages[index], 0
						+ halfImages[index].getWidth() * i, 0
						+ halfImages[index].getHeight() * j, 20);
			}
		}
		g.setClip(0, 0, 176, 204);
	}

	/**
	 * Returns the index of the first group 3 sprite with kindIndex kind among the live entries, or
	 * -1.
	 */
	private static int findNpc(byte kind) {
		for (int i = 0; i < spriteCount; i++)
			if (sprites[i].groupId == 3 && sprites[i].kindIndex == kind)
				return i;

		return -1;
	}

	/**
	 * Removes and packs like removeSpritesOfGroup, but only for group 3 sprites of kindIndex id.
	 */
	public static void removeNpc(byte id) {
		if (sprites != null) {
			for (int i = 0; i < sprites.length; i++)
				if (sprites[i] != null && sprites[i].groupId == 3
						&& sprites[i].kindIndex == id) {
					sprites[i].releaseBuffers();
					sprites[i] = null;
					spriteCount--;
				}
			for (int i = 0; i < sprites.length; i++) {
				if (sprites[i] == null) {
					for (int j = i + 1; j < sprites.length; j++) {
						if (i != j && sprites[j] != null) {
							sprites[i] = sprites[j];
							sprites[j] = null;
							break;
						}
					}
				}
			}

		}
	}

	/**
	 * This helper and the NPC helpers after it do nothing when no matching NPC exists.
	 */
	public static void turnNpc(byte kind, byte c) {
		if (findNpc(kind) > -1) {
			sprites[findNpc(kind)].onEnd(c);
		}
	}

	public static void setNpcBehavior(byte kind, int value) {
		if (findNpc(kind) > -1) {
			sprites[findNpc(kind)].onFrame(value);
		}
	}

	public static void setNpcState(byte kind, byte state) {
		if (findNpc(kind) > -1) {
			sprites[findNpc(kind)].setState(state);
		}
	}

	public static void requestAction() {
		pendingAction = true;
	}

	/**
	 * Switches to a map-hidden mode: it stops update and draw, hides the HUD and the route map,
	 * selects tile 1 at (141, 240), clears the four route edges and drops the background.
	 */
	public static void enterMenuMode() {
		mapStep = 0;

		updateEnabled = false;
		drawEnabled = false;
		mapHidden = true;
		GameMain.inGame = false;
		gameMain.selectTile(1, 141, 240, (byte) 3, true);

		for (int i = 0; i < 4; i++) {
			GameMain.routeEdges[i] = false;
		}

		GameMain.backgroundImage = null;
	}

	public static void enableDraw() {
		drawEnabled = true;
	}

	public static void enableUpdate() {
		updateEnabled = true;
	}

	/**
	 * Starts the fade that updateLogic steps and drawScene draws. It rebuilds the three dark tiles
	 * and pauses the script until the fade ends.
	 */
	public final void startFade() {
		fadeIn = true;
		fading = true;
		fadeTimer = 0;
		createOverlay(2, 0, 90);
		createOverlay(1, 0, 70);
		createOverlay(0, 0, 40);
		timerTask.pause();
	}

	/**
	 * Applies to every non-null group 2 sprite that Fighter.isNonTarget does not exclude, scanning
	 * the whole array; the next two methods use the same filter.
	 */
	public static void turnAllMonsters(byte type) {

		if (sprites != null) {
			for (int i = 0; i < sprites.length; i++) {
				if ((sprites[i] != null)
						&& !Fighter.isNonTarget(sprites[i])
						&& sprites[i].groupId == 2) {
					sprites[i].onEnd(type);
				}
			}
		}

	}

	public static void setAllMonstersState(byte probability) {
		if (sprites != null) {
			for (int i = 0; i < sprites.length; i++) {
				if ((sprites[i] != null)
						&& !Fighter.isNonTarget(sprites[i])
						&& sprites[i].groupId == 2) {
					sprites[i].setState(probability);
				}
			}
		}
	}

	public static void setAllMonstersBehavior(int enable) {
		if (sprites != null) {
			for (int i = 0; i < sprites.length; i++) {
				if ((sprites[i] != null)
						&& !Fighter.isNonTarget(sprites[i])
						&& sprites[i].groupId == 2) {
					sprites[i].onFrame(enable);
				}
			}
		}
	}

	public static void setNpcFlag(byte id, boolean b) {
		if (findNpc(id) >= 0) {
			sprites[findNpc(id)].active = b;
		}
	}

	public static void setPlayerFlag(boolean b) {
		player.active = b;
	}

	/**
	 * Moves startTime forward by timerGap milliseconds, so paused time does not add to the elapsed
	 * time measured from it.
	 */
	public static void addPausedTime(long timerGap) {
		startTime += timerGap;
	}
}
