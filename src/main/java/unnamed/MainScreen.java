/*
 * Runs the logo, sound prompt, loading, title, menu, level-map, info-panel and pause screens as
 * one static state machine that render advances once per frame. pathState picks the screen, and
 * nextState holds a requested target. The current screen usually finishes an exit animation first
 * (menu slide-out, panel close, or a wipe of black squares) and only then copies nextState into
 * pathState. tick counts frames since the last change and paces these animations. Menus share
 * per-item position, step and highlight arrays that beginTransition seeds and animateMenu
 * advances, and the bottom info bar types out the text chosen by showText. The constructor must
 * run before loadAssets, and state 6's staged loader must complete before menu transitions or hint
 * text are used, because it creates baseY and the info-bar sprite.
 */
package unnamed;

import demo.ConstantIds;
import demo.DigitRenderer;
import demo.GameData;
import demo.GameScreen;
import demo.MainMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainScreen extends ConstantIds
{
	/**
	 * Screen id switched on by render; the values handled are 0–3, 6–12, 14–18 and 111–115.
	 */
	private static int pathState = 0;
	/**
	 * Set to 14 or 15 to match the map state picked in the level-mode menu; selects hint texts,
	 * intro texts, the stage image and which lock values may be entered.
	 */
	public static int mapType;
	/**
	 * Frame counter that changeState and many branches reset to 0; render adds one per frame in
	 * every state except 112.
	 */
	public static int tick;
	public static AnimatedSprite mainSprite;
	private static AnimatedSprite secondSprite;
	private static int selectedLevelIndex;
	/**
	 * Each entry is a title text id shifted left by 8 bits; state 8 recovers it with >> 8 & 255,
	 * which round-trips only while the id is below 256.
	 */
	private static int[] titleIds;
	/**
	 * The six-item list is used when shopUrl is "0" and the seven-item list otherwise; the extra
	 * entry is IDS_MAINMENU_5, which opens shopUrl.
	 */
	private static int[] mainMenuItems = {IDS_MAINMENU_1, IDS_MAINMENU_2, IDS_MAINMENU_3, IDS_MAINMENU_4, IDS_MAINMENU_6, IDS_MAINMENU_7};
	private static int[] mainMenuItemsAlt = {IDS_MAINMENU_1, IDS_MAINMENU_2, IDS_MAINMENU_3, IDS_MAINMENU_4, IDS_MAINMENU_5, IDS_MAINMENU_6, IDS_MAINMENU_7};
	private static int[] levelMenuItems = {IDS_LEVEL_SELECT_2, IDS_LEVEL_SELECT_3, IDS_LEVEL_SELECT_4, IDS_MENU_BACK};
	/**
	 * State 8 overwrites these entries in place with earned title ids, so the replacements persist
	 * on later visits.
	 */
	private static int[] titleMenuItems = {IDS_SLOT_LOCK, IDS_SLOT_LOCK, IDS_SLOT_LOCK, IDS_SLOT_LOCK, IDS_SLOT_LOCK};
	/**
	 * Entry 1 is rewritten in place by changeState(112) and by the pause menu's toggle to show the
	 * current sound setting.
	 */
	private static int[] pauseMenuItems = {IDS_CONTINUE, IDS_SOUND_ITEM_OFF, IDS_HOW_TO_PLAY, IDS_QUIT_GAME};
	private static int[] soundOnItems = {IDS_SOUND_ITEM_ON, IDS_MENU_BACK};
	private static int[] soundOffItems = {IDS_SOUND_ITEM_OFF, IDS_MENU_BACK};
	private static int[] confirmItems = {IDS_MENU_BACK, IDS_EXIT_GAME};
	private static Image[] numberImages = new Image[20];
	/**
	 * Images live in fixed slots filled by loadAssets, state 7 and loadNextAsset; a slot that is
	 * drawn before its loader step has run is still null.
	 */
	private static Image[] uiImages = new Image[25];
	private static Image[] arrowImages = new Image[4];
	/**
	 * Text offset of the scrolling screens; drawScrollList keeps it between 5 and -(contentHeight
	 * - 145), and every scrolling screen starts at 5.
	 */
	private static int scrollOffset;
	/**
	 * Menu that drawMenuItems, animateMenu and handleInput act on; selection, highlightLevels and
	 * the position arrays are indexed with it, so it can hold at most 10 items.
	 */
	private static int[] currentMenu;
	private static TextLoader textLoader = new TextLoader();
	private static BitmapText smallFont;
	private static BitmapText menuFont;
	private static BitmapText cronoFont;
	private static BitmapText smallPFont;
	private static String[] texts;
	private static String resBase = "/res/common";
	/**
	 * Static so the static screen code can reach the game object; the constructor sets it, and
	 * initLevels, called by loadAssets, already calls into it.
	 */
	private static GameScreen gameData;
	public static Graphics graphics;
	/**
	 * Screen that was active before the last switch; drawLevelMap and changeState(3) use it to
	 * choose slide directions.
	 */
	private static int previousState;
	/**
	 * Pending target screen, -1 when none; states 113 and 114 also use -3 while their panel opens
	 * and -4 while it closes.
	 */
	public static int nextState = -1;
	/**
	 * Side length of the black square drawn in each 16-pixel cell of a 20-row by 15-column grid
	 * that covers the 240x320 screen; 0 draws nothing and 16 fills the cell.
	 */
	private static int[][] fillGrid = null;
	/**
	 * Marks cells already written earlier in the current wipe pass, so a cell is not processed a
	 * second time in the same frame.
	 */
	private static boolean[][] floodVisited = null;
	private static Image headerImage;
	private static Image menuBackground;
	private static Image logoImage;
	private static Image bgImage2;
	/**
	 * Set when loadNextAsset finishes; later visits to state 6 then only animate the loading bar.
	 */
	private static boolean assetsLoaded = false;
	/**
	 * Holds "0" when the app property is missing or cannot be read; any other value is opened with
	 * platformRequest from the main menu.
	 */
	private static String shopUrl;
	private static Random random = new Random();
	/**
	 * Per-item frame counters of the running menu animation; negative values delay an item's
	 * start, and -99 parks an item that has finished until the last item completes.
	 */
	private static int[] stepCounts;
	private static int[] yPositions;
	private static int[] xPositions;
	/**
	 * Per-item highlight level 0–6; each level selects a 24-pixel band of the menu bar image.
	 */
	private static int[] highlightLevels;
	/**
	 * Resting y of each menu item, 65 + 27 * i. loadNextAsset creates it at tick 51, and
	 * transition types 0, 2, 4 and 6 read it.
	 */
	private static int[] baseY;
	private static boolean soundOn;
	/**
	 * Animation kind passed to beginTransition; animateMenu receives it back from render.
	 */
	private static int transitionType;
	/**
	 * True while no menu animation runs; beginTransition returns at once when it is false.
	 */
	private static boolean idle = true;
	public static int selection;
	/**
	 * Index whose highlight handleInput drops to 3 when the selection moves away from it.
	 */
	private static int lastSelection;
	/**
	 * Info-bar geometry. drawInfoBar resets panelY and panelHeight on every call, while panelArgX
	 * and panelArgY place the speaker sprite.
	 */
	private static int actualY = 320;
	private static int panelY = 252;
	private static int panelHeight = 41;
	private static int panelArgX = 220;
	private static int panelArgY = 320;
	/**
	 * textIndex is the texts entry being typed out, textPhase picks the sprite's talking
	 * animations, and charCount is how many characters are visible.
	 */
	private static int textIndex;
	private static int textPhase;
	private static int charCount;
	/**
	 * Copy of the current text used on the level map, where '#', '*' and '$' are replaced in
	 * place.
	 */
	private static String dialogText;
	/**
	 * Cleared when the level-details panel is confirmed; when still set at close, the panel
	 * reopens instead of leaving.
	 */
	private static boolean firstTime = true;
	private static int scrollX = 0;
	/**
	 * 320 - 223 = 97 is the scroll that puts a cell with y 0 at screen y 97; the map code later
	 * sets the target to 97 - levelY for the selected cell.
	 */
	private static int scrollY = 320 - 223;
	private static int targetScrollX;
	private static int targetScrollY = 320 - 223;
	/**
	 * Map cells per row (1, 2, 3, 2, 2, 2, 2, 1: 15 cells in all). Each cell's int[8] holds the x
	 * centre in [0], y in [1], a kind 1–3 in [2] that picks the sprite frame, label and record
	 * format, and a running number in [5].
	 */
	private static int[][][] levelData = new int[8][][];
	/**
	 * Per cell, five slots whose non-zero values make drawLevelMap draw a connector: [0] below,
	 * [1] left corner, [2] right corner, [3] left half, [4] right half. Only zero versus non-zero
	 * is tested here.
	 */
	public static int[][][] levelFlags;
	/**
	 * Sum of the cells in each row, added to on every initLevels call.
	 */
	private static int tileCount;
	/**
	 * Selected map cell packed as row << 8 | column; for example 0x201 is row 2, column 1.
	 */
	public static int cursorPos;
	/**
	 * padState holds the keys held this frame and keyState the keys newly pressed, both copied
	 * from Input at the start of render.
	 */
	private static int padState;
	private static int keyState;
	/**
	 * Set for one frame when the same key is pressed again within four frames of its first press.
	 */
	private static int lastHeld;
	
	/**
	 * First press of a possible repeat, cleared once the repeat is seen.
	 */
	private static int pendingKey;
	
	/**
	 * Frames since the last non-repeat press; the repeat window is holdFrames < 4.
	 */
	private static int holdFrames;
	
	/** Current held keys bitmask */
	static int keyMask;
	
	/**
	 * Next write slot in keyHeld, advanced modulo 6 by enqueueKey.
	 */
	static int holdIndex;
	
	/**
	 * Snapshots of keyMask written by pressKey and releaseKey through enqueueKey.
	 */
	static int[] keyHeld = new int[6];

	static {
		// Tables built at class load and never read afterwards
		int[] screenBounds = {0, 260, 10, 320};
		int[] textCounts = {5, 3, 3, 8, 3, 8, 5, 4, 3, 8, 4, 4, 8, 3, 3};
		int[] textWidths = {24, 36, 30, 18, 18, 15, 18, 18, 15, 12, 15, 12, 12, 15, 12};
		int[] textHeights = {5, 5, 5, 6, 6, 6, 6, 6, 5, 6, 6, 6, 5, 6, 5};
		int[] textLeft = {100, 200, 150, 150, 150, 100, 200, 150, 150, 150, 200, 150, 200, 100, 100};
		int[] textTop = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		int[] textSpacing = {3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3};
		int[] textMargins = {180, 180, 180, 180, 180, 180, 180, 180, 180, 180, 180, 180, 180, 180, 180};
		int[] textPaddings = {90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90};
		int[] slotOrder = {0, 1, 2, 3, 4};
		int[] slotShift = {0, 0, 4, 3, 2};
		int[][] rectsSetOne = {{68, 177, 58, 49}, {126, 108, 49, 60}, {68, 108, 42, 69}, {123, 168, 52, 58},
				{110, 108, 16, 56}};
		int[][] rectsSetTwo = {{68, 170, 49, 56}, {130, 108, 45, 69}, {68, 108, 48, 62}, {117, 177, 58, 49},
				{116, 108, 14, 54}};
		int[][] rectsSetThree = {{68, 168, 48, 58}, {124, 108, 51, 69}, {68, 108, 56, 60}, {116, 177, 59, 49}, {0, 57, 50, 57}};
	}
	
	/**
	 * Stores the game object in the shared static field used by every screen method.
	 */
	public MainScreen(GameScreen engine) {
		gameData = engine;
	}

	/**
	 * Loads the startup images, texts and fonts, reads the shop URL property and builds the level
	 * map. An IOException from the first images skips the rest of that try block, including
	 * titleIds, but the arrays, texts and fonts below still load.
	 */
	public static void loadAssets()
	{
		try {
			logoImage = Image.createImage(resBase + "/logo.png");
			uiImages[6] = Image.createImage(resBase + "/load1.png");
			uiImages[7] = Image.createImage(resBase + "/load2.png");
			try {
				// A missing property and an exception from getAppProperty both end as "0", which
				// keeps IDS_MAINMENU_5 out of the main menu.
				if ((shopUrl = MainMIDlet.getInstance().getAppProperty("URL_ECAP_GMG")) == null) {
					shopUrl = "0";
				}
			} catch (Exception e) {
				shopUrl = "0";
				e.printStackTrace();
			}
			System.out.println("URL = " + shopUrl);
			initLevels(0);
			titleIds = new int[5];
			for (int i = 0; i < 5; i++) {
				// + binds tighter than <<, so this stores (IDS_PLAYER_TITLE_1 + i) << 8.
				titleIds[i] = IDS_PLAYER_TITLE_1 + i << 8;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Ten slots bound every menu's length, because these arrays are indexed by menu position.
		highlightLevels = new int[10];
		stepCounts = new int[10];
		yPositions = new int[10];
		xPositions = new int[10];
		randomUpTo(0, 200);
		randomUpTo(0, 200);
		randomUpTo(0, 280);
		randomUpTo(0, 280);
		texts = textLoader.load(resBase + "/txt.lang");
		// The paths are absolute, so resolving them through String's class finds them at the root
		// of the application's resources.
		smallFont = new BitmapText(new DataInputStream("".getClass().getResourceAsStream(resBase + "/fontSmall.ssf")));
		menuFont = new BitmapText(new DataInputStream("".getClass().getResourceAsStream(resBase + "/fontMenu.ssf")));
		cronoFont = new BitmapText(new DataInputStream("".getClass().getResourceAsStream(resBase + "/fontCrono.ssf")));
		smallPFont = new BitmapText(new DataInputStream("".getClass().getResourceAsStream(resBase + "/fontSmall_p.ssf")));
		// Seeds the wipe grid so the logo screen's first drainWater call has centre cells to grow
		// from.
		resetFlowGrid();
		pathState = 0;

	}

	/**
	 * Walks GameData.levelKeys, which is treated as ordered by [0], and counts the entries with
	 * [0] <= row, plus those with [0] == row + 1 and [1] <= column. It stops at the first entry
	 * whose [0] is above row + 1. For keys {1,1},{2,1},{2,2},{3,1} and (1, 1) it counts {1,1} and
	 * {2,1}, skips {2,2}, stops at {3,1} and returns 2.
	 */
	public static int countEntriesBelow(int row, int column) {
		int count = 0;
		int index = 0;
		while (index < GameData.levelKeys.length) {
			if (GameData.levelKeys[index][0] < row + 1) {
				++count;
				++index;
			} else {
				if (GameData.levelKeys[index][0] != row + 1) {
					return count;
				}

				if (GameData.levelKeys[index][1] < column + 1) {
					++count;
					++index;
				} else {
					++index;
				}
			}
		}

		return count;
	}

	/**
	 * Turns a packed cursor into the cell's position in row order by counting cells in levelData;
	 * row comes from the high byte and column from the low four bits. For 0x201 it counts row 0 (1
	 * cell) and row 1 (2 cells) and then reaches row 2, column 1 at index 4.
	 */
	private static int flatIndex(int position) {
		int row = position >> 8;
		int column = position & 15;
		int index = 0;

		for (int r = 0; r < 8; ++r) {
			for (int i = 0; i < levelData[r].length; ++i) {
				if (r == row && i == column) {
					return index;
				}

				++index;
			}
		}

		// 14 is the index of the last of the 15 cells, returned when the position matches no cell.
		return 14;
	}

	/**
	 * Draws and advances the current screen for one frame. Each case both paints and reacts to
	 * keys, and most switches go through changeState or copy nextState once an exit animation has
	 * run for enough ticks.
	 */
	public final void render(Graphics g)
	{
		graphics = g;
		// The masks tested below match keyToMask's bits: 1 and 2 move the row, 4 and 8 the column,
		// 65536 is key -6, 131072 is key -7 and 1048576 is key -5 or 5.
		keyState = Input.pressed;
		padState = Input.held;
		holdFrames++;
		// A press equal to the pending one within four frames counts as a repeat and clears the
		// pending key; any other press starts a new window.
		if (keyState != 0) {
			if (pendingKey != 0 && holdFrames < 4 && pendingKey == keyState) {
				lastHeld = keyState;
				pendingKey = 0;
			} else {
				holdFrames = 0;
				lastHeld = 0;
				pendingKey = keyState;
			}
		} else if (lastHeld != 0) {
			lastHeld = 0;
		}
		switch (pathState) {
		// Logo on white, centred by anchor 3 (HCENTER | VCENTER). After 50 frames or any key, the
		// wipe covers the screen for 20 frames before the sound prompt shows.
		case 0:
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, 240, 320);
			graphics.drawImage(logoImage, 120, 160, 3);
			// The nextState check keeps the timer from restarting every frame once the wipe has
			// begun.
			if (nextState != 1 && (tick > 50 || hasKeyPressed())) {
				nextState = 1;
				tick = 0;
			}

			if (nextState == 1) {
				drainWater(g);
				if (tick > 20) {
					pathState = nextState;
					nextState = -1;
				}
			}
			break;
		// Sound prompt: key -6 turns sound on and key -7 turns it off, and either one starts the
		// loading screen in state 7.
		case 1:
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			graphics.setColor(16777215);
			menuFont.drawWrapped(graphics, texts[IDS_WARNING], 0, 0, 240, 320, 3);
			drawFooter(IDS_SOUND_ON, IDS_SOUND_OFF);
			if (isKeyPressed(65536)) {
				soundOn = true;
				changeState(7);
			} else if (isKeyPressed(131072)) {
				soundOn = false;
				changeState(7);
			}
			break;
		// Title screen; the prompt is visible when tick % 17 > 4, that is, for 12 of every 17
		// frames.
		case 2:
			graphics.drawImage(bgImage2, 0, 0, 0);
			if (tick % 17 > 4) {
				smallFont.drawWrapped(graphics, texts[IDS_PRESS_ANY_KEY], 0, 280, 240, 0, 17);
			}
			// Arriving from state 7 reveals the screen with spreadWater on the grid that
			// changeState(2) filled; a pending state 6 instead covers it for 22 frames and frees
			// the background.
			if (previousState == 7) {
				spreadWater(g);
			} else if (nextState == 6) {
				drainWater(g);
				if (tick > 22) {
					pathState = nextState;
					nextState = -1;
					tick = 0;
					bgImage2 = null;
				}
			}
			// Keys are ignored for the first 20 frames so the reveal finishes first.
			if (hasKeyPressed() && nextState != 6 && tick > 20) {
				changeState(6);
			}
			break;
		// Main menu. While an animation runs only animateMenu draws; once idle, a pending
		// nextState is applied here, and each target first gets its menu and entry animation.
		case 3:
			drawBackground();
			if (!idle) {
				animateMenu(transitionType, currentMenu);
			} else if (idle) {
				if (nextState == 8) {
					pathState = nextState;
					nextState = -1;
					currentMenu = levelMenuItems;
					beginTransition(0);
					showText(IDS_LEVEL_SELECT_1);
					break;
				}
				if (nextState == 10 || nextState == 17 || nextState == 12) {
					pathState = nextState;
					nextState = -1;
					break;
				}
				if (nextState == 11) {
					pathState = nextState;
					nextState = -1;
					if (soundOn) {
						currentMenu = soundOnItems;
					} else {
						currentMenu = soundOffItems;
					}

					beginTransition(4);
					break;
				}
				if (nextState == 18) {
					currentMenu = confirmItems;
					pathState = nextState;
					nextState = -1;
					selection = 0;
					beginTransition(6);
					break;
				}
				// Targets without special setup, such as 6 or 9, are copied over as they are.
				if (nextState != -1) {
					pathState = nextState;
					nextState = -1;
					break;
				}
				drawMenuItems(currentMenu);
				drawInfoBar();
				drawFooter(IDS_CONFIRM_BUTTON, -1);
				handleInput();
				drawFooter(IDS_CONFIRM_BUTTON, -1);
			}

			// Coming back from the asset loader, the wipe reveal runs over the first 20 frames.
			if (previousState == 6 && tick < 20) {
				spreadWater(g);
			}

			updateHighlights();
			break;
		// Loads one resource per frame through loadNextAsset and opens the main menu once it
		// reports completion.
		case 6:
			if (loadNextAsset()) {
				changeState(3);
			}
			break;
		// Startup loader paced by tick: ticks 1–3 load the menu images, ticks 10–99 pass the tick
		// to gameData.loadAssets, and after tick 100 the title screen opens and the chosen sound
		// setting is applied.
		case 7:
			try {
				if (tick == 1) {
					logoImage = null;
					uiImages[11] = null;
					menuBackground = Image.createImage(resBase + "/menubg.png");
				} else if (tick == 2) {
					Image.createImage(resBase + "/title.png");
				} else if (tick == 3) {
					bgImage2 = Image.createImage(resBase + "/menubg2.png");
				} else if (tick < 100 && tick > 9) {
					gameData.loadAssets(tick);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			drawLoadingBar(tick);
			if (tick > 100) {
				changeState(2);
				gameData.setSound(soundOn);
			}
			break;
		// Level-mode menu. Once idle, a pending target sets up the main menu, the title-slot list
		// or the level map; otherwise the menu is drawn 15 pixels lower and reads keys.
		case 8:
			drawBackground();
			if (idle) {
				if (nextState == 3) {
					if (shopUrl.equals("0")) {
						currentMenu = mainMenuItems;
					} else {
						currentMenu = mainMenuItemsAlt;
					}

					beginTransition(2);
					tick = 0;
					previousState = pathState;
					pathState = nextState;
					nextState = -1;
					selection = 0;
					showText(0 + IDS_MAINMENU_HINT_1);
				} else if (nextState == 16) {
					currentMenu = titleMenuItems;
					// Replaces IDS_SLOT_LOCK with the stored title id for every slot whose
					// getPlayerTitle entry is 0.
					for (int i = 0; i < currentMenu.length; ++i) {
						if (gameData.getPlayerTitle()[i] == 0) {
							currentMenu[i] = titleIds[i] >> 8 & 255;
						}
					}
					beginTransition(2);
					showText(IDS_SLOT_HINT_1);
					previousState = pathState;
					pathState = nextState;
					nextState = -1;
				} else if (nextState == 14 || nextState == 15) {
					scrollX = 0;
					scrollY = 320;
					previousState = pathState;
					pathState = nextState;
					nextState = -1;
					showHint();
				} else {
					graphics.translate(0, 15);
					drawMenuItems(currentMenu);
					graphics.translate(0, -15);
					drawInfoBar();
					drawFooter(IDS_CONFIRM_BUTTON, -1);
					handleInput();
				}
			} else {
				graphics.translate(0, 15);
				animateMenu(transitionType, currentMenu);
				graphics.translate(0, -15);
			}

			updateHighlights();
			break;
		// Turns the cursor into a level index, has the game object load that level and switches
		// straight to the intro panel.
		case 9:
			selectedLevelIndex = flatIndex(cursorPos);
			gameData.loadLevel(selectedLevelIndex);
			changeState(113);
			break;
		// Stats panel. It opens over 15 frames, closes over 8 frames once back is pending, and
		// otherwise shows labels with the computed values.
		case 10:
			drawBackground();
			if (nextState == -1 && tick <= 15) {
				drawShrinkingPanel(20, 70, 198, 175, tick);
			} else if (nextState == 3) {
				drawGrowingPanel(20, 70, 198, 175, tick);
				if (tick > 8)
				{
					changeState(3);
					nextState = -1;
				}
			} else if (tick > 15) {
				drawPanel(20, 70, 198, 175);
				smallPFont.drawWrapped(graphics, texts[IDS_ABOUT_PLAYER_LABEL], 25, 77, 198, menuFont.getAscent(), 20);
				smallFont.drawWrapped(graphics, texts[IDS_PLAYER_NAME_VALUE], 25, 94, 198, menuFont.getAscent(), 20);
				smallPFont.drawWrapped(graphics, texts[IDS_ABOUT_COMPLETION_LABEL], 25, 111, 198, menuFont.getAscent(), 20);
				smallFont.drawWrapped(graphics, texts[IDS_COMPLETION_VALUE], 25, 128, 198, menuFont.getAscent(), 20);
				smallPFont.drawWrapped(graphics, texts[IDS_ABOUT_LEVELS_LABEL], 25, 145, 198, menuFont.getAscent(), 20);
				smallPFont.drawWrapped(graphics, texts[IDS_ABOUT_TIME_LABEL], 25, 162, 198, menuFont.getAscent(), 20);
				// Adds 5 for each level lock equal to 2 and 5 for each title equal to 0; for
				// example, 3 such levels and 1 title give 20%.
				int percent = 0;

				for (int i = 0; i < gameData.getLevelLock().length; ++i) {
					if (gameData.getLevelLock()[i] == 2) {
						percent += 5;
					}
				}

				for (int i = 0; i < gameData.getPlayerTitle().length; ++i) {
					if (gameData.getPlayerTitle()[i] == 0) {
						percent += 5;
					}
				}
				gameData.fontSmall.drawWrapped(graphics, percent + "%", 165, 79, 198, gameData.fontMenu.getAscent(), 20);
				int completed = 0;

				for (int i = 0; i < gameData.getLevelLock().length; ++i) {
					if (gameData.getLevelLock()[i] == 2) {
						++completed;
					}
				}

				gameData.fontSmall.drawWrapped(graphics, completed + "/" + GameData.levelParams.length, 165, 113, 198, gameData.fontMenu.getAscent(), 20);

				int[] challengeTimes = gameData.getChallengeTimes();
				gameData.fontSmall.drawWrapped(graphics, challengeTimes[0] + "", 165, 147, 198, gameData.fontMenu.getAscent(), 20);

				for (int i = 0; i < titleIds.length; ++i)
				{
					if (gameData.getPlayerTitle()[i] == 0)
					{
						smallFont.drawWrapped(g, " " + texts[IDS_PLAYER_TITLE_1 + i], 30, 175 + i * 10, 198, 155, 20);
					}
				}

				drawInfoBar();
				handleInput();
				drawFooter(-1, IDS_BACK_BUTTON);
			}
			break;
		// Sound menu drawn 20 pixels lower. Once idle with a return pending, the main menu slides
		// in with selection 2, the entry that opened this menu in both main-menu lists.
		case 11:
			drawBackground();
			if (idle) {
				if (nextState == 3) {
					if (shopUrl.equals("0")) {
						currentMenu = mainMenuItems;
					} else {
						currentMenu = mainMenuItemsAlt;
					}

					beginTransition(2);
					previousState = pathState;
					pathState = nextState;
					selection = 2;
					showText(2 + IDS_MAINMENU_HINT_1);
					nextState = -1;
				} else {
					graphics.translate(0, 20);
					drawMenuItems(currentMenu);
					graphics.translate(0, -20);
					drawInfoBar();
					updateHighlights();
					handleInput();
					drawFooter(IDS_CONFIRM_BUTTON, -1);
				}
			} else {
				graphics.translate(0, 20);
				animateMenu(transitionType, currentMenu);
				graphics.translate(0, -20);
			}

			break;
		// Scrolling text panel: it opens over the first 15 frames, draws the list after that, and
		// closes over 8 frames when back sets nextState to 3.
		case 12:
			drawBackground();
			if (nextState == -1) {
				drawShrinkingPanel(20, 80, 198, 155, tick);
			} else if (nextState == 3) {
				drawGrowingPanel(20, 80, 198, 155, tick);
				if (tick > 8)
				{
					changeState(3);
					nextState = -1;
				}
			}

			if (tick > 15) {
				drawScrollList();
				drawInfoBar();
				handleInput();
				drawFooter(-1, IDS_BACK_BUTTON);
			}
			break;
		// Level map for both modes. It keeps drawing except during a pending level start after
		// tick 20, when the wipe has covered the screen.
		case 14:
		case 15:
			if (nextState != 9 || tick < 20) {
				drawLevelMap(g);
				if (tick > 21) {
					drawInfoBar();
				}
				drawFooter(IDS_CONFIRM_BUTTON, IDS_BACK_BUTTON);
			}

			// Going back waits 20 frames so drawLevelMap can slide the map and side strip away;
			// selection becomes 0 for state 14 and 1 for state 15.
			if (tick > 20 && nextState == 8) {
				currentMenu = levelMenuItems;
				beginTransition(0);
				previousState = pathState;
				pathState = nextState;
				nextState = -1;
				selection = mapType - 14;
				showText(IDS_LEVEL_SELECT_1 + selection);
			} else if (nextState == 9 && tick > 23) {
				tick = 0;
				previousState = pathState;
				pathState = nextState;
			} else if (nextState == 9 && tick <= 23) {
				drainWater(g);
			} else if (nextState != 8) {
				// Row down: a move into row 7 resets the column to 0, column 2 (only row 2 has it)
				// becomes 1, and moving past row 7 stays on row 7. For example, 0x202 becomes
				// 0x301 and 0x601 becomes 0x700.
				if (isKeyPressed(2)) {
					cursorPos += 256;
					if (cursorPos >> 8 == 7) {
						cursorPos &= 65280;
					} else if ((cursorPos & 255) == 2) {
						--cursorPos;
					}

					if (cursorPos >> 8 >= levelData.length) {
						cursorPos = levelData.length - 1 << 8;
					}

					if (cursorPos >> 8 >= levelData.length) {
						cursorPos = levelData.length - 1 << 8;
					}
				} else if (isKeyPressed(1)) {
					int previousPos = cursorPos;
					cursorPos = (cursorPos >> 8) - 1;
					if (cursorPos < 0) {
						cursorPos = 0;
					}

					cursorPos <<= 8;
					if (cursorPos >> 8 != 0) {
						if ((previousPos & 255) == 2) {
							previousPos = 1;
						}

						cursorPos |= previousPos & 255;
					}
				} else if (isKeyPressed(8)) {
					if ((cursorPos & 255) < levelData[cursorPos >> 8].length - 1) {
						++cursorPos;
					}
				} else if (isKeyPressed(4)) {
					if ((cursorPos & 255) != 0) {
						--cursorPos;
					}
				}

				// Any key first snaps the scroll to the old target and then aims the new target so
				// the selected cell sits at x 120 and y 97. For a cell at x 66 in row 2 that is
				// targetScrollX 54 and targetScrollY 97 - 162 = -65.
				if (hasKeyPressed()) {
					try {
						scrollX = targetScrollX;
						scrollY = targetScrollY;
						int levelX = levelData[cursorPos >> 8][cursorPos & 15][0];
						int levelY = levelData[cursorPos >> 8][cursorPos & 15][1];
						targetScrollX = 120 - levelX;
						targetScrollY = 320 - 223 - levelY;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// Mask 15 is any of the four direction bits; the hint is updated after a move
				// unless the new cell's lock is 1.
				if (isKeyPressed(15)) {
					if (gameData.getLevelLock()[flatIndex(cursorPos)] != 1) {
						showHint();
					} else {
						showText(IDS_LEVEL_LOCKED);
					}
				} else if (isKeyPressed(1114112)) {
					byte lock = gameData.getLevelLock()[flatIndex(cursorPos)];
					if (lock == 0 && pathState == 14 || lock == 2) {
						changeState(9);
					}
				} else if (isKeyPressed(131072)) {
					targetScrollY = 320;
					previousState = pathState;
					nextState = 8;
					selection = 0;
					showText(IDS_LEVEL_SELECT_1 + selection);
					tick = 0;
				}
			}
			break;
		// Title-slot list, drawn 15 pixels lower. A return pending to state 8 slides the
		// level-mode menu in with selection 2, the entry that opened this list.
		case 16:
			drawBackground();
			if (idle) {
				if (nextState == 8) {
					currentMenu = levelMenuItems;
					beginTransition(2);
					previousState = pathState;
					pathState = nextState;
					selection = 2;
					showText(2 + IDS_LEVEL_SELECT_1);
					nextState = -1;
				} else {
					graphics.translate(0, 15);
					drawMenuItems(currentMenu);
					graphics.translate(0, -15);
					drawInfoBar();
					updateHighlights();
					handleInput();
					drawFooter(-1, IDS_BACK_BUTTON);
				}
			} else {
				graphics.translate(0, 15);
				animateMenu(transitionType, currentMenu);
				graphics.translate(0, -15);
			}

			break;
		// How-to-play panel, handled like the credits panel in state 12; drawScrollList picks the
		// text by pathState.
		case 17:
			drawBackground();
			if (nextState == -1) {
				drawShrinkingPanel(20, 80, 198, 155, tick);
			} else if (nextState == 3) {
				drawGrowingPanel(20, 80, 198, 155, tick);
				if (tick > 8)
				{
					changeState(3);
					nextState = -1;
				}
			}

			if (tick > 15) {
				drawScrollList();
				drawInfoBar();
				handleInput();
				drawFooter(-1, IDS_BACK_BUTTON);
			}
			break;
		// Exit confirmation drawn 20 pixels lower; returning puts the main-menu selection on its
		// last entry.
		case 18:
			drawBackground();
			if (idle) {
				if (nextState == 3) {
					if (shopUrl.equals("0")) {
						currentMenu = mainMenuItems;
					} else {
						currentMenu = mainMenuItemsAlt;
					}
					beginTransition(2);
					previousState = pathState;
					pathState = nextState;
					nextState = -1;
					selection = currentMenu.length - 1;
					showText(IDS_MAINMENU_HINT_1 + selection);
				} else {
					graphics.translate(0, 20);
					drawMenuItems(currentMenu);
					graphics.translate(0, -20);
					updateHighlights();
					drawFooter(IDS_CONFIRM_BUTTON, -1);
					handleInput();
				}
			} else {
				graphics.translate(0, 20);
				animateMenu(transitionType, currentMenu);
				graphics.translate(0, -20);
			}

			break;
		// During play this screen only watches for key -6, which opens the pause menu.
		case 111:
			if (Input.pressed(65536)) {
				changeState(112);
			}
			break;
		// Pause menu. render does not advance tick in this state, so the quit wipe counts its own
		// frames; after 22 frames control returns to the menu loader and gameData.showMenu is
		// called.
		case 112:
			if (idle) {
				if (nextState == 111) {
					gameData.resumeFromPause();
					previousState = pathState;
					pathState = nextState;
				} else {
					graphics.translate(0, 20);
					drawMenuItems(currentMenu);
					graphics.translate(0, -20);
					drawFooter(IDS_CONFIRM_BUTTON, -1);
					if (nextState == 6) {
						drainWater(g);
						if (tick > 22) {
							selection = 0;
							pathState = nextState;
							nextState = -1;
							tick = 0;
							gameData.showMenu();
							break;
						} else {
							++tick;
						}
					} else if (nextState == 115) {
						pathState = nextState;
						nextState = -1;
						tick = 0;
					}
				}
			} else {
				graphics.translate(0, 20);
				animateMenu(transitionType, currentMenu);
				graphics.translate(0, -20);
			}

			// Input is not read while the quit wipe is pending, so the selection cannot change
			// during it.
			updateHighlights();
			if (idle && nextState != 6) {
				handleInput();
			}

			drawFooter(IDS_CONFIRM_BUTTON, -1);
			break;
		// Level intro panel. nextState 113 reveals the screen for 20 frames, -3 opens the panel,
		// -4 closes it and hands control to state 111, and -1 shows the intro text for the
		// selected cell.
		case 113:
			if (nextState == 113 && tick < 20) {
				spreadWater(g);
			} else if (nextState == 113 && tick >= 20) {
				nextState = -3;
				tick = 0;
			} else if (nextState == -3 && tick < 15) {
				drawShrinkingPanel(20, 125, 198, 65, tick);
			} else if (nextState == -3 && tick >= 15) {
				nextState = -1;
				drawPanel(20, 125, 198, 65);
				secondSprite.setFrame(0);
			} else if (nextState == -4 && tick < 15) {
				drawGrowingPanel(20, 125, 198, 65, tick);
			} else if (nextState == -4 && tick >= 15) {
				nextState = -1;
				pathState = 111;
				tick = -1;
			} else {
				drawPanel(20, 125, 198, 65);
				int[] introIds;
				if (mapType == 15) {
					introIds = IDS_LEVEL_INTRO_CHALLENGE;
					smallFont.drawWrapped(graphics, texts[introIds[flatIndex(cursorPos)]], 25, 125, 188, 55, 3);
				} else {
					introIds = IDS_LEVEL_INTRO_STORY;
					smallFont.drawWrapped(graphics, texts[introIds[flatIndex(cursorPos)]], 25, 125, 188, 55, 3);
				}

				mainSprite.draw(g, 30, actualY);
				drawFooter(-1, IDS_CONFIRM_BUTTON);
				// Mask 1179648 is the bits for key -5/5 and key -7, so either of them closes the
				// intro.
				if (isKeyPressed(1179648)) {
					nextState = -4;
					tick = 0;
				}
			}
			break;
		// Level details panel, which opens with nextState -3. The close phase either reopens it,
		// when firstTime is still set, or returns to state 111.
		case 114:
			if (nextState == -3 && tick <= 15) {
				drawShrinkingPanel(20, 80, 198, 155, tick);
			} else if (nextState == -3 && tick > 15) {
				nextState = -1;
				if (firstTime) {
					secondSprite.setFrame(0);
				} else {
					secondSprite.setFrame(2);
				}
			} else if (nextState == -4 && tick < 15) {
				drawGrowingPanel(20, 80, 198, 155, tick);
			} else if (nextState == -4 && tick >= 15) {
				if (firstTime) {
					nextState = -3;
					tick = 0;
				} else {
					previousState = pathState;
					pathState = 111;
				}
			} else {
				drawPanel(20, 80, 198, 155);
				menuFont.drawString(graphics, texts[IDS_LEVEL_DETAILS], 120, 82 + 8, 17);
				smallFont.drawString(graphics, texts[IDS_LEVEL_TIME_LIMIT_ETC], 118, 102 + 18, 24);
				smallFont.drawString(graphics, texts[IDS_LEVEL_BEST_TIME_ETC], 118, 122 + 20, 24);
				if (mapType == 14) {
					smallFont.drawString(graphics, texts[IDS_MODE_NOTE], 130, 180 + 22, 24);
				}

				drawTime(graphics, 0, cronoFont, 122, 117, 20);
				cronoFont.drawString(graphics, "" + 0, 122, 139, 20);
				// The cell's kind picks the label and the format: 1 is a plain number, while 2 and
				// 3 are minutes and seconds.
				if (levelData[cursorPos >> 8][cursorPos & 15][2] == 2) {
					smallFont.drawString(graphics, texts[IDS_LABEL_4_1], 118, 142 + 22, 24);
					drawTime(graphics, levelData[cursorPos >> 8][cursorPos & 15][6], cronoFont, 122, 161, 20);
				} else if (levelData[cursorPos >> 8][cursorPos & 15][2] == 1) {
					smallFont.drawString(graphics, texts[IDS_LABEL_4_2], 118, 142 + 22, 24);
					if (mapType == 14) {
						if (0 > levelData[cursorPos >> 8][cursorPos & 15][6]) {
							cronoFont.drawString(graphics, "" + 0, 122, 161, 20);
						} else {
							cronoFont.drawString(graphics, "" + levelData[cursorPos >> 8][cursorPos & 15][6], 122, 161, 20);
						}
					} else {
						cronoFont.drawString(graphics, "" + levelData[cursorPos >> 8][cursorPos & 15][6], 122, 161, 20);
					}
				} else if (levelData[cursorPos >> 8][cursorPos & 15][2] == 3) {
					smallFont.drawString(graphics, texts[IDS_LABEL_4_3], 118, 142 + 22, 24);
					drawTime(graphics, levelData[cursorPos >> 8][cursorPos & 15][6], cronoFont, 122, 161, 20);
				}

				// drawPanel left the clip on the panel rectangle, so the full screen is restored
				// before drawing the divider line.
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(0);
				graphics.drawLine(30, 189, 198, 189);
				
				if (Input.pressed(1048576)) {
					nextState = -4;
					if (firstTime) {
						firstTime = false;
					}
					tick = 0;
				}
			}
			break;
		// How-to-play opened from the pause menu. Its closing animation returns to state 112 with
		// selection 2, the entry that opened it.
		case 115:
			if (nextState == -1) {
				drawShrinkingPanel(20, 80, 198, 155, tick);
			} else if (nextState == 112) {
				drawGrowingPanel(20, 80, 198, 155, tick);
				if (tick > 8) {
					pathState = 112;
					selection = 2;
					beginTransition(2);
					nextState = -1;
				}
			}

			if (tick > 15) {
				drawPanel(20, 80, 198, 155);
				drawScrollList();
				handleInput();
				drawFooter(-1, IDS_BACK_BUTTON);
			}
			break;
		default:
			break;
		}

		// Pause keeps tick frozen so the game it overlays is not paced by this counter.
		if (pathState != 112) {
			++tick;
		}

	}

	/**
	 * Seeds a menu animation for currentMenu and marks the menu busy. It is ignored while another
	 * animation runs, so a second call in the same frame keeps the first animation.
	 */
	private static void beginTransition(int type)
	{
		if (!idle) {
			return;
		}
		tick = 0;

		transitionType = type;
		idle = false;
		int i;
		switch (transitionType) {
		// Type 0 starts items 320 pixels below their resting y, and item i waits 2*i frames, so
		// items rise one after another.
		case 0:
			for (i = 0; i < currentMenu.length; ++i) {
				xPositions[i] = 20;
				stepCounts[i] = i * -2;
				yPositions[i] = baseY[i] + 320;
			}

			return;
		// Types 1, 5 and 7 slide items out sideways from where they stand; item i starts i frames
		// late.
		case 1:
		case 5:
		case 7:
			for (i = 0; i < currentMenu.length; ++i) {
				stepCounts[i] = (-i);
			}
			break;
		// Types 2, 4 and 6 bring items in from off-screen: alternating sides for 2, from the left
		// for 6 and from the right for 4.
		case 2:
		case 4:
		case 6:
			for (i = 0; i < currentMenu.length; ++i) {
				if (type == 2) {
					xPositions[i] = (i % 2 == 0 ? -220 : 260);
				} else if (type == 6) {
					xPositions[i] = -220;
				} else if (type == 4) {
					xPositions[i] = 260;
				}
				stepCounts[i] = i * -1;
				yPositions[i] = baseY[i];
			}
			return;
		// Type 3 drops items off the bottom in reverse order: the last item starts first and item
		// 0 waits length - 1 frames.
		case 3:
			for (i = 0; i < currentMenu.length; ++i) {
				stepCounts[i] = -(currentMenu.length - i - 1);
			}
			return;
		default:
			break;
		}
	}

	/**
	 * Records the current screen and resets tick, then either switches now or only sets nextState.
	 * Targets 1, 6, 8, 9, 10 and 11 only set nextState, so the current screen plays its exit and
	 * makes the switch; every other target sets pathState at the end.
	 */
	public static void changeState(int state) {
		tick = 0;
		previousState = pathState;
		// Targets 1, 6 and 9 are reached through a covering wipe, so the grid is seeded from the
		// centre here.
		if (state == 1) {
			resetFlowGrid();
			nextState = state;
			return;
		} else {
			if (state == 2) {
				resetDrainGrid();
			} else {
				if (state == 6) {
					resetFlowGrid();
					nextState = state;
					return;
				}

				// Returning to the main menu picks the entry animation by origin: from right after
				// state 10, from left after 17, and rising otherwise. A reveal wipe is also
				// prepared.
				if (state == 3) {
					if (shopUrl.equals("0")) {
						currentMenu = mainMenuItems;
					} else {
						currentMenu = mainMenuItemsAlt;
					}

					if (previousState == 10) {
						beginTransition(4);
					} else if (previousState == 17) {
						beginTransition(6);
					} else {
						beginTransition(0);
					}

					resetDrainGrid();
					showText(selection + IDS_MAINMENU_HINT_1);
				} else {
					if (state == 10) {
						beginTransition(5);
						nextState = state;
						return;
					}

					if (state == 11) {
						beginTransition(7);
						nextState = state;
						return;
					}

					if (state == 8) {
						nextState = state;
						beginTransition(1);
						return;
					}

					// The pause menu aliases pauseMenuItems, so setting entry 1 here changes that
					// array itself.
					if (state == 112) {
						currentMenu = pauseMenuItems;
						if (soundOn) {
							currentMenu[1] = IDS_SOUND_ITEM_ON;
						} else {
							currentMenu[1] = IDS_SOUND_ITEM_OFF;
						}
						selection = 0;
						beginTransition(2);
						nextState = -1;
					} else if (state == 9) {
						resetFlowGrid();
						nextState = state;
						return;
					} else if (state == 114) {
						nextState = -3;
						firstTime = true;
					}
				}
			}
		}
		pathState = state;
	}

	/**
	 * Draws the panel inset by (15 - step) steps of width/30 and height/30 on each side, so it
	 * opens from the centre as step rises to 15. For width 198 and step 0 the inset is 90 per
	 * side, leaving 18 pixels.
	 */
	public static void drawShrinkingPanel(int x, int y, int width, int height, int step) {
		if (step > 15) {
			step = 15;
		}

		int stepX = width / 30;
		int stepY = height / 30;
		drawPanel(x + (15 - step) * stepX, y + (15 - step) * stepY, width - (15 - step) * (stepX << 1), height - (15 - step) * (stepY << 1));
	}

	/**
	 * Draws the panel with height reduced by step * (height / 15) and y raised by step * (y / 15),
	 * so it closes as step grows. For y 80, height 155 and step 8 it is drawn at y 40 with height
	 * 75.
	 */
	public static void drawGrowingPanel(int x, int y, int width, int height, int step) {
		int stepY = height / 15;
		drawPanel(x, y - step * (y / 15), width, height - step * stepY);
	}

	/**
	 * Leaves the graphics clip set to the panel rectangle, so callers must reset the clip before
	 * drawing outside it.
	 */
	public static void drawPanel(int x, int y, int width, int height) {
		graphics.setClip(x, y, width, height);
		// outside frame
		graphics.setColor(23, 19, 10);
		graphics.fillRect(x, y, 2, height - 2);
		graphics.fillRect(x, y, width - 3, 2);
		graphics.fillRect(x, (y + height) - 4, width - 3, 2);
		graphics.fillRect((x + width) - 3, y, 2, height - 2);
		// inside frame
		graphics.setColor(233, 246, 203);
		graphics.fillRect(x + 2, y + 2, width - 5, 2);
		graphics.setColor(181, 91, 0);
		graphics.drawLine(x + width - 1, y + 6, x + width - 1, y + height - 3);
		graphics.fillRect(x + 5, (y + height) - 2, width - 5, 2);
		graphics.setColor(246, 163, 57);
		graphics.fillRect(x + 2, (y + height) - 6, width - 5, 2);
		graphics.setColor(16173175);
		graphics.fillRect(x + 2, y + 4, width - 5, height - 10);
	}

	/**
	 * Clamps the value to 100 and scales the bar to at most 145 pixels; the second image moves
	 * right one pixel per 20 percent. At 60 the bar is 87 pixels wide and the image is centred at
	 * x 110.
	 */
	private static void drawLoadingBar(int percent) {
		if (percent > 100) {
			percent = 100;
		}

		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		graphics.drawImage(uiImages[6], 120, 160, 3);
		graphics.drawImage(uiImages[7], 107 + percent / 20, 142, 3);
		int barWidth = (250 - 105) * percent / 100;
		graphics.setColor(15167284);
		graphics.fillRect(49, 198, barWidth, 14);
	}

	/**
	 * Empty grid with the two centre cells at size 2, the starting point for drainWater's covering
	 * wipe.
	 */
	private static void resetFlowGrid() {
		floodVisited = new boolean[20][15];
		int row;
		int col;
		for (row = 0; row < 20; ++row) {
			for (col = 0; col < 15; ++col) {
				floodVisited[row][col] = false;
			}
		}
		fillGrid = new int[20][15];
		for (row = 0; row < 20; ++row) {
			for (col = 0; col < 15; ++col) {
				fillGrid[row][col] = 0;
			}
		}
		fillGrid[9][7] = 2;
		fillGrid[10][7] = 2;
	}

	/**
	 * Opens a hole at the centre of a fully black grid. Any cell below 16 shrinks by 2 each frame,
	 * and outward neighbours that still show are overwritten with the shrinking cell's size plus 2
	 * (down and right) or its size (up and left), so the opening widens ring by ring.
	 */
	private static void spreadWater(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		int row;
		int col;
		for (row = 0; row < 20; ++row) {
			for (col = 0; col < 15; ++col) {
				floodVisited[row][col] = false;
			}
		}
		for (row = 0; row < 20; ++row) {
			for (col = 0; col < 15; ++col) {
				// Rows from 10 and columns from 7 push down and right, and lower rows and columns
				// push up and left, so the change always travels away from the centre.
				if (fillGrid[row][col] != 16 && !floodVisited[row][col]) {
					if (row + 1 < 20 && fillGrid[row + 1][col] > 0 && 10 <= row) {
						if (fillGrid[row + 1][col] == 16) {
							floodVisited[row + 1][col] = true;
						}

						fillGrid[row + 1][col] = fillGrid[row][col] + 2;
					}
					if (row - 1 >= 0 && fillGrid[row - 1][col] > 0 && 10 > row) {
						if (fillGrid[row - 1][col] == 16) {
							floodVisited[row - 1][col] = true;
						}

						fillGrid[row - 1][col] = fillGrid[row][col];
					}
					if (col + 1 < 15 && fillGrid[row][col + 1] > 0 && 7 <= col) {
						if (fillGrid[row][col + 1] == 16) {
							floodVisited[row][col + 1] = true;
						}
						fillGrid[row][col + 1] = fillGrid[row][col] + 2;
					}
					if (col - 1 >= 0 && fillGrid[row][col - 1] > 0 && 7 >= col) {
						if (fillGrid[row][col - 1] == 0) {
							floodVisited[row][col - 1] = true;
						}

						fillGrid[row][col - 1] = fillGrid[row][col];
					}
					if (fillGrid[row][col] < 16) {
						fillGrid[row][col] -= 2;
					}
				}

				// Each square is centred in its 16-pixel cell by offsetting it half its size from
				// the cell centre.
				g.fillRect((col << 4) + 8 - fillGrid[row][col] / 2, (row << 4) + 8 - fillGrid[row][col] / 2, fillGrid[row][col], fillGrid[row][col]);
			}
		}
	}

	/**
	 * Fully black grid with the two centre cells at 14, the starting point for spreadWater's
	 * reveal.
	 */
	private static void resetDrainGrid() {
		floodVisited = new boolean[20][15];
		int row;
		int col;
		for (row = 0; row < 20; ++row) {
			for (col = 0; col < 15; ++col) {
				floodVisited[row][col] = false;
			}
		}

		fillGrid = new int[20][15];
		for (row = 0; row < 20; ++row) {
			for (col = 0; col < 15; ++col) {
				fillGrid[row][col] = 16;
			}
		}

		fillGrid[9][7] -= 2;
		fillGrid[10][7] -= 2;
	}

	/**
	 * Grows black squares outward from the centre until the screen is covered. Each non-zero cell
	 * passes its size minus 2 (down and right) or its size (up and left) to outward neighbours
	 * still below 16, then grows by 2 up to 16; only non-zero cells are drawn.
	 */
	private static void drainWater(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		for (int row = 0; row < 20; ++row) {
			for (int col = 0; col < 15; ++col) {
				floodVisited[row][col] = false;
			}
		}
		for (int row = 0; row < 20; ++row) {
			for (int col = 0; col < 15; ++col) {
				// Cells touched earlier in this pass are skipped, so a front that moved down or
				// right this frame does not move again before the next frame.
				if (fillGrid[row][col] != 0 && !floodVisited[row][col]) {
					if (row + 1 < 20 && fillGrid[row + 1][col] < 16 && 10 <= row) {
						if (fillGrid[row + 1][col] == 0) {
							floodVisited[row + 1][col] = true;
						}

						fillGrid[row + 1][col] = fillGrid[row][col] - 2;
					}
					if (row - 1 >= 0 && fillGrid[row - 1][col] < 16 && 10 > row) {
						if (fillGrid[row - 1][col] == 0) {
							floodVisited[row - 1][col] = true;
						}

						fillGrid[row - 1][col] = fillGrid[row][col];
					}
					if (col + 1 < 15 && fillGrid[row][col + 1] < 16 && 7 <= col) {
						if (fillGrid[row][col + 1] == 0) {
							floodVisited[row][col + 1] = true;
						}
						fillGrid[row][col + 1] = fillGrid[row][col] - 2;
					}
					if (col - 1 >= 0 && fillGrid[row][col - 1] < 16 && 7 >= col) {
						if (fillGrid[row][col - 1] == 0) {
							floodVisited[row][col - 1] = true;
						}
						fillGrid[row][col - 1] = fillGrid[row][col];
					}
					if (fillGrid[row][col] < 16) {
						fillGrid[row][col] += 2;
					}
					g.fillRect((col << 4) + 8 - fillGrid[row][col] / 2, (row << 4) + 8 - fillGrid[row][col] / 2, fillGrid[row][col], fillGrid[row][col]);
				}
			}
		}
	}

	/**
	 * Loads one resource on each listed tick, so the loading bar keeps moving between loads. Ticks
	 * without a case only advance the bar; after 53 the count grows 6 per frame and completes
	 * after tick 100. On later visits the assets stay loaded and the bar runs 11 per frame.
	 */
	public static boolean loadNextAsset() {
		try {
			if (assetsLoaded) {
				tick += 10;
			} else {
				// One resource per frame, keyed on the frame counter
				switch (tick) {
				case 1:
					if (mainSprite == null) {
						mainSprite = new AnimatedSprite(resBase + "/r1.act", resBase + "/r1.png");
						mainSprite.setFrame(0);
					}
					break;
				case 2:
					if (secondSprite == null) {
						secondSprite = new AnimatedSprite(resBase + "/r2.act", resBase + "/r2.png");
						secondSprite.setFrame(3);
					}
					break;
				case 3:
					if (menuBackground == null) {
						menuBackground = Image.createImage(resBase + "/menubg.png");
					}
					uiImages[12] = Image.createImage(resBase + "/gamemode.png");
					break;
				case 5:
					uiImages[4] = Image.createImage(resBase + "/chooselevel.png");
					break;
				case 6:
					uiImages[5] = Image.createImage(resBase + "/chooselevel1.png");
					break;
				case 8:
					uiImages[9] = Image.createImage(resBase + "/icon_lock.png");
					break;
				case 10:
					arrowImages[2] = Image.createImage(resBase + "/darrow.png");
					break;
				case 11:
					arrowImages[3] = Image.createImage(resBase + "/uarrow.png");
					break;
				case 12:
					arrowImages[0] = Image.createImage(resBase + "/larrow.png");
					break;
				case 13:
					arrowImages[1] = Image.createImage(resBase + "/rarrow.png");
					break;
				case 14:
					uiImages[10] = Image.createImage(resBase + "/menubar.png");
					break;
				case 17:
					// 13440 = 240 * 26 pixels, the size of the translucent header image created
					// below.
					int[] pixels = new int[13440];
					for (int i = 0; i < pixels.length; ++i) {
						pixels[i] = -1442840576;
					}
					headerImage = Image.createRGBImage(pixels, 240, 26, true);
					numberImages[4] = Image.createImage(resBase + "/cardnum.png");
					break;
				case 49:
					uiImages[8] = Image.createImage(resBase + "/title.png");
					break;
				case 51:
					// Menu items rest 27 pixels apart starting at y 65; the y and x arrays are
					// parked off-screen below and at the left margin until a transition moves
					// them.
					baseY = new int[10];
					for (int i = 0; i < 10; ++i) {
						yPositions[i] = 320;
						xPositions[i] = 20;
						baseY[i] = 70 - 5 + i * 27;
					}
					break;
				case 52:
					uiImages[3] = Image.createImage(resBase + "/stagepic.png");
					uiImages[16] = Image.createImage(resBase + "/stagepic1.png");
					uiImages[17] = Image.createImage(resBase + "/stagepic2.png");
					break;
				default:
					break;
				}

				if (tick > 53) {
					tick += 5;
				}
			}

			drawLoadingBar(tick);
			// Completion applies the saved sound setting and asks for garbage collection before
			// the menu opens.
			if (tick > 100) {
				System.gc();
				gameData.setSound(soundOn);
				assetsLoaded = true;
				return true;
			} else {
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns a value from 0 to max from the magnitude of nextInt; min does not enter the result.
	 */
	private static int randomUpTo(int min, int max) {
		return Math.abs(random.nextInt()) % (max + 1);
	}

	/**
	 * Raises the selected item's highlight by one per frame up to 6 and lowers each other item by
	 * one toward 0, giving a fade over six frames.
	 */
	private static void updateHighlights() {
		for (int i = 0; i < currentMenu.length; ++i) {
			if (i == selection) {
				if (highlightLevels[i] < 6) {
					++highlightLevels[i];
				}
			} else if (highlightLevels[i] > 0) {
				--highlightLevels[i];
			}
		}
	}

	/**
	 * The title image is skipped while the level map is shown or about to be shown, because the
	 * map draws its own header there.
	 */
	private static void drawBackground() {
		graphics.drawImage(menuBackground, 0, 0, 0);
		if (pathState != 14 && pathState != 15 && nextState != 14 && nextState != 15) {
			graphics.drawImage(uiImages[8], 120, 0, 17);
		}
	}

	/**
	 * Draws the scroll text clipped to the panel interior, covers 5-pixel bands at the top and
	 * bottom, and draws a scrollbar whose thumb height is 21609 / (contentHeight - 4). For
	 * how-to-play (360) the thumb is 60 pixels, and at the lowest offset -215 it sits 86 pixels
	 * down the track.
	 */
	private static void drawScrollList() {
		smallFont.setClip(true, 25, 83, 188, 148);
		graphics.setClip(25, 83, 188, 147);
		if (pathState == 17 || pathState == 115) {
			smallFont.drawWrapped(graphics, texts[IDS_HOW_TO_PLAY_SCROLL], 25, 85 + scrollOffset, 183, 1570, 20);
		} else if (pathState == 12) {
			smallFont.drawWrapped(graphics, texts[IDS_CREDITS_TEXT], 25, 85 + scrollOffset, 183, 1550, 20);
		}
		graphics.setClip(20, 80, 198, 155);
		graphics.setColor(16173175);
		graphics.fillRect(25, 83, 188, 5);
		graphics.fillRect(25, 226, 188, 5);
		graphics.setColor(16163641);
		graphics.drawRect(208 - 2, 85, 6, 145);
		int contentHeight = 0;
		if (pathState == 17 || pathState == 115) {
			contentHeight = 360;
		} else if (pathState == 12) {
			contentHeight = 500;
		}

		int scrollRange = contentHeight - 4;
		int thumbHeight = 21609 / scrollRange;
		int thumbOffset = -(scrollOffset * 143 / scrollRange);
		graphics.setClip(208 - 2, 85, 6, 145);
		graphics.fillRect(208, 80 + thumbOffset + 6, 3, thumbHeight);
		// Held bit 1 moves the text down toward its start and bit 2 moves it up, 12 pixels per
		// frame, clamped to the range above.
		if (isPadHeld(1)) {
			scrollOffset += 12;
			if (scrollOffset > 5) {
				scrollOffset = 5;
			}
		} else if (isPadHeld(2)) {
			scrollOffset -= 12;
			if (scrollOffset < -(contentHeight - 145)) {
				scrollOffset = -(contentHeight - 145);
			}
		}

		smallFont.setClip(false, 25, 83, 188, 147);
	}

	/**
	 * Draws each item as one 24-pixel band of the menu bar image, chosen by its highlight level,
	 * with its label clipped to a 13-pixel strip. On the title-slot list, labels are centred and
	 * locked slots get the lock icon.
	 */
	private static void drawMenuItems(int[] items) {
		for (int i = 0; i < items.length; ++i) {
			graphics.setClip(0, yPositions[i], 240, 24);
			graphics.drawImage(uiImages[10], xPositions[i], yPositions[i] - highlightLevels[i] * 24, 20);
			graphics.setClip(0, yPositions[i] + 6, 240, 13);
			if (pathState == 16) {
				menuFont.drawWrapped(graphics, texts[items[i]], xPositions[i], yPositions[i] + 6, 203, 24, 17);
				if (items[i] == IDS_SLOT_LOCK) {
					graphics.setClip(0, 0, 240, 320);
					graphics.drawImage(uiImages[9], xPositions[i] + 12, yPositions[i] + 6 - 2, 0);
				}
			} else {
				menuFont.drawWrapped(graphics, texts[items[i]], xPositions[i] + 12, yPositions[i] + 6, 203, 24, 20);
			}
		}

	}

	/**
	 * Advances each item by its own step counter, then draws it like drawMenuItems. The animation
	 * ends, setting idle, when the item that starts last reaches its final step; that is the last
	 * item, or item 0 for type 3.
	 */
	private static void animateMenu(int type, int[] items) {
		for (int i = 0; i < items.length; ++i) {
			// Type 0 rises 150 + 80 + 60 + 40 + 10 = 340 pixels over ten steps, then drops 4 * 5 =
			// 20 over four steps. That is exactly the 320-pixel start offset, so the snap to baseY
			// at step 14 does not jump.
			if (type == 0) {
				if (stepCounts[i] >= 0) {
					if (stepCounts[i] < 3) {
						yPositions[i] -= 50;
					} else if (stepCounts[i] < 5) {
						yPositions[i] -= 40;
					} else if (stepCounts[i] < 7) {
						yPositions[i] -= 30;
					} else if (stepCounts[i] < 9) {
						yPositions[i] -= 20;
					} else if (stepCounts[i] < 10) {
						yPositions[i] -= 10;
					} else if (stepCounts[i] < 14) {
						yPositions[i] += 5;
					} else {
						yPositions[i] = baseY[i];
						if (i == items.length - 1) {
							for (int j = 0; j < items.length; ++j) {
								yPositions[j] = baseY[j];
								stepCounts[j] = 0;
							}
							idle = true;
						} else {
							// Parking at -99 stops this item from moving until the last item
							// resets all counters to 0.
							stepCounts[i] = -99;
						}
					}
				}
			} else if (type == 1 || type == 5 || type == 7) {
				// Sideways exit moves 40 + 60 + 60 + 80 = 240 pixels over four steps; type 5
				// always goes right, type 7 always goes left, and type 1 alternates by index.
				int direction = i % 2 == 0 ? 1 : -1;
				if (type == 5) {
					direction = 1;
				} else if (type == 7) {
					direction = -1;
				}
				if (stepCounts[i] >= 0) {
					if (stepCounts[i] < 1) {
						xPositions[i] += direction * 40;
					} else if (stepCounts[i] < 3) {
						xPositions[i] += direction * 60;
					} else if (stepCounts[i] < 4) {
						xPositions[i] += direction * 80;
					} else if (i == items.length - 1) {
						for (int j = 0; j < items.length; ++j) {
							xPositions[j] = j % 2 == 0 ? -240 : 240;
							stepCounts[j] = 0;
						}
						idle = true;
					} else {
						stepCounts[i] = -99;
					}
				}
			} else if (type == 2 || type == 4 || type == 6) {
				// Sideways entry moves 100 + 80 + 60 + 20 = 260 pixels, then backs off 20 over two
				// steps, ending 240 from its start. From -220 that is x 20, and the same holds for
				// 260 moving left.
				int direction = i % 2 == 0 ? 1 : -1;
				if (type == 6) {
					direction = 1;
				} else if (type == 4) {
					direction = -1;
				}
				if (stepCounts[i] >= 0) {
					if (stepCounts[i] < 2) {
						xPositions[i] += direction * 50;
					} else if (stepCounts[i] < 4) {
						xPositions[i] += direction * 40;
					} else if (stepCounts[i] < 6) {
						xPositions[i] += direction * 30;
					} else if (stepCounts[i] < 7) {
						xPositions[i] += direction * 20;
					} else if (stepCounts[i] < 9) {
						xPositions[i] += direction * -10;
					} else {
						xPositions[i] = 20;
						if (i == items.length - 1) {
							for (int j = 0; j < items.length; ++j) {
								xPositions[j] = 20;
								stepCounts[j] = 0;
							}
							idle = true;
						} else {
							stepCounts[i] = -99;
						}
					}
				}
			} else if (type == 3 && stepCounts[i] >= 0) {
				if (stepCounts[i] < 1) {
					yPositions[i] += 40;
				} else if (stepCounts[i] < 3) {
					yPositions[i] += 60;
				} else if (stepCounts[i] < 4) {
					yPositions[i] += 80;
				} else {
					if (i == 0) {
						for (int j = 0; j < items.length; ++j) {
							yPositions[j] = baseY[j];
							stepCounts[j] = 0;
						}
						idle = true;
						return;
					}
					stepCounts[i] = -99;
				}
			}
			// Counters also advance while negative, which counts down an item's start delay.
			stepCounts[i]++;
			graphics.setClip(0, yPositions[i], 240, 24);
			graphics.drawImage(uiImages[10], xPositions[i], yPositions[i] - highlightLevels[i] * 24, 20);
			graphics.setClip(0, yPositions[i] + 6, 240, 13);
			if (pathState == 16) {
				menuFont.drawWrapped(graphics, texts[items[i]], xPositions[i], yPositions[i] + 6, 203, 24, 17);
				if (items[i] == IDS_SLOT_LOCK) {
					graphics.setClip(0, 0, 240, 320);
					graphics.drawImage(uiImages[9], xPositions[i] + 12, yPositions[i] + 6 - 2, 0);
				}
			} else {
				menuFont.drawWrapped(graphics, texts[items[i]], xPositions[i] + 12, yPositions[i] + 6, 203, 24, 20);
			}
		}
	}

	/**
	 * Reads the frame's keys for the menu-like screens. Confirm (key -5/5 or -6) acts on the
	 * selected entry for each pathState, back (key -7) requests the parent screen, and row keys
	 * move the selection with wraparound.
	 */
	private static void handleInput() {
		// Most confirms start the exit animation and set nextState; render then switches once the
		// menu is idle.
		if (isKeyPressed(1114112)) {
			if (pathState == 3) {
				if (currentMenu[selection] == IDS_MAINMENU_1) {
					changeState(8);
				} else if (currentMenu[selection] == IDS_MAINMENU_2) {
					beginTransition(7);
					previousState = pathState;
					nextState = 10;
				} else if (currentMenu[selection] == IDS_MAINMENU_3) {
					beginTransition(5);
					selection = 0;
					previousState = pathState;
					nextState = 11;
				} else if (currentMenu[selection] == IDS_MAINMENU_4) {
					beginTransition(1);
					previousState = pathState;
					nextState = 17;
					scrollOffset = 5;
				} else if (currentMenu[selection] == IDS_MAINMENU_6) {
					beginTransition(3);
					previousState = pathState;
					nextState = 12;
					scrollOffset = 5;
				} else if (currentMenu[selection] == IDS_MAINMENU_5) {
					try {
						Input.clear();
						MainMIDlet.getInstance().platformRequest(shopUrl);
						MainMIDlet.quitApp();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (currentMenu[selection] == IDS_MAINMENU_7) {
					beginTransition(7);
					previousState = pathState;
					nextState = 18;
				}
			} else if (pathState == 8) {
				if (currentMenu[selection] == IDS_MENU_BACK) {
					beginTransition(3);
					previousState = pathState;
					nextState = 3;
				} else if (currentMenu[selection] == IDS_LEVEL_SELECT_3) {
					beginTransition(3);
					targetScrollY = 320 - 223;
					targetScrollX = 0;
					cursorPos = 0;
					previousState = pathState;
					mapType = 15;
					nextState = 15;
					showText(levelData[0][0][4]);
				} else if (currentMenu[selection] == IDS_LEVEL_SELECT_2) {
					beginTransition(3);
					targetScrollX = 0;
					targetScrollY = 320 - 223;
					cursorPos = 0;
					previousState = pathState;
					mapType = 14;
					nextState = 14;
					showText(levelData[0][0][4]);
				} else if (currentMenu[selection] == IDS_LEVEL_SELECT_4) {
					beginTransition(1);
					previousState = pathState;
					nextState = 16;
					selection = 0;
					showText(IDS_SLOT_HINT_1);
				} else if (pathState == 16 && isKeyPressed(65536)) {
					beginTransition(1);
					previousState = pathState;
					nextState = 16;
					selection = 0;
					showText(IDS_LOCKED);
				}
			} else if (pathState == 11) {
				if (currentMenu[selection] == IDS_MENU_BACK) {
					beginTransition(3);
					nextState = 3;
					tick = 0;
				} else {
					soundOn = !soundOn;
					if (soundOn) {
						currentMenu = soundOnItems;
					} else {
						currentMenu = soundOffItems;
					}
					gameData.setSound(soundOn);
				}
			} else if (pathState == 112) {
				if (currentMenu[selection] == IDS_CONTINUE) {
					beginTransition(1);
					nextState = 111;
					tick = 0;
				} else if (selection == 1) {
					soundOn = !soundOn;
					if (soundOn) {
						currentMenu[1] = IDS_SOUND_ITEM_ON;
					} else {
						currentMenu[1] = IDS_SOUND_ITEM_OFF;
					}
					gameData.setSound(soundOn);
				} else if (currentMenu[selection] == IDS_QUIT_GAME) {
					previousState = pathState;
					nextState = 6;
					tick = 0;
					resetFlowGrid();
				} else if (currentMenu[selection] == IDS_HOW_TO_PLAY) {
					previousState = pathState;
					nextState = 115;
					tick = 0;
					scrollOffset = 5;
					beginTransition(1);
				}
			} else if (pathState == 18) {
				if (currentMenu[selection] == IDS_MENU_BACK) {
					beginTransition(1);
					nextState = 3;
					tick = 0;
					showText(IDS_MAINMENU_HINT_1);
				} else {
					MainMIDlet.quitApp();
				}
			}
		}

		if (isKeyPressed(131072)) {
			if (pathState == 10 || pathState == 17 || pathState == 12) {
				nextState = 3;
				tick = 0;
			} else if (pathState == 16) {
				beginTransition(5);
				nextState = 8;
				tick = 0;
			} else if (pathState == 115) {
				nextState = 112;
				tick = 0;
			}
		}

		// The scrolling and stats screens keep the selection still; elsewhere up from 0 wraps to
		// the last entry and down from the last wraps to 0.
		if (isKeyPressed(1)) {
			if (12 != pathState && pathState != 17 && pathState != 10) {
				lastSelection = selection;
				highlightLevels[lastSelection] = 3;
				if (selection == 0) {
					selection = currentMenu.length - 1;
				} else {
					--selection;
				}
			}
		} else if (isKeyPressed(2)) {
			if (12 != pathState && pathState != 17 && pathState != 10) {
				lastSelection = selection;
				highlightLevels[lastSelection] = 3;
				if (selection == currentMenu.length - 1) {
					selection = 0;
				} else {
					++selection;
				}
			}
		}

		// Mask 3 is either row key, so hint text follows the new selection in the main menu,
		// level-mode menu, sound menu and title-slot list.
		if (isKeyPressed(3)) {
			if (pathState == 3 && textIndex != selection) {
				showText(currentMenu[selection] - 1 + IDS_MAINMENU_HINT_1);
			}

			if (pathState == 8) {
				if (textIndex <= IDS_CONFIRM) {
					showText(selection + IDS_LEVEL_SELECT_1);
					return;
				}
			} else {
				if (pathState == 11) {
					if (selection == 0) {
						showText(IDS_BACK_GO);
					} else {
						showText(IDS_CONFIRM);
					}

					return;
				}

				if (pathState == 16 && textIndex <= IDS_LEVEL_LOCKED) {
					showText(selection + IDS_SLOT_HINT_1);
				}
			}
		}

	}

	/**
	 * Draws the info bar once with its sprite at argX, argY, then restores the saved values so
	 * later drawInfoBar calls use the normal position.
	 */
	public static void showInfoBarWith(int y, int z, int argX, int argY)
	{
		int oldY = panelY;
		int oldHeight = panelHeight;
		int oldArgX = panelArgX;
		int oldArgY = panelArgY;
		panelY = y;
		panelHeight = 58;
		panelArgX = argX;
		panelArgY = argY;
		drawInfoBar();
		panelY = oldY;
		panelHeight = oldHeight;
		panelArgX = oldArgX;
		panelArgY = oldArgY;
	}

	/**
	 * Draws the bottom info bar, animates the speaker sprite and types out the current text two
	 * characters per frame.
	 */
	private static void drawInfoBar()
	{
		// The bar is taller and higher only while the game reports state 100 or 101 on level index
		// 0 with its tutorial not finished.
		if (gameData.getState() != 100 && gameData.getState() != 101 || gameData.levelIndex != 0 || gameData.tutorialDone)
		{
			actualY = 320;
			panelY = 252;
			panelHeight = 41;
		}
		else
		{
			panelY = 196;
			panelHeight = 85;
		}
		
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(59, 60, 62);
		graphics.fillRect(0, panelY, 240, 2);
		graphics.fillRect(0, panelY + 2 + 2 + panelHeight, 240, 2);
		graphics.setColor(171, 180, 191);
		graphics.fillRect(0, panelY + 2, 240, 2);
		graphics.setColor(154, 165, 185);
		graphics.fillRect(0, panelY + 4, 240, panelHeight);
		graphics.setColor(113, 119, 131);
		graphics.fillRect(0, panelY + 2 + 2 + panelHeight, 240, 2);
		// Each phase alternates between two sprite animations, switching when the running one
		// reports it has ended.
		if (textPhase == 0) {
			if (secondSprite.animationEnded && secondSprite.animationIndex == 1) {
				secondSprite.setFrame(2);
				secondSprite.animationEnded = false;
			} else if (secondSprite.animationEnded && secondSprite.animationIndex == 2) {
				secondSprite.setFrame(1);
				secondSprite.animationEnded = false;
			} else if (secondSprite.animationIndex != 2 && secondSprite.animationIndex != 1) {
				secondSprite.setFrame(1);
			}
		} else if (textPhase == 1) {
			if (secondSprite.animationEnded && secondSprite.animationIndex == 3) {
				secondSprite.setFrame(4);
				secondSprite.animationEnded = false;
			} else if (secondSprite.animationEnded && secondSprite.animationIndex == 4) {
				secondSprite.setFrame(3);
				secondSprite.animationEnded = false;
			} else if (secondSprite.animationIndex != 3 && secondSprite.animationIndex != 4) {
				secondSprite.setFrame(3);
			}
		}

		// On the map, the placeholders are replaced on every frame; after the first pass none
		// remain, so later passes change nothing until showText copies fresh text.
		if (pathState == 14 || pathState == 15)
		{
			// '#' and '*' stand for the cursor's row and column, '$' for the stored record
			dialogText = dialogText.replace('#', Integer.toString((cursorPos >> 8) + 1).charAt(0));
			dialogText = dialogText.replace('*', Integer.toString((cursorPos & 15) + 1).charAt(0));
			if (mapType == 15 && gameData.getLevelLock()[flatIndex(cursorPos)] == 2) {
				int index = dialogText.indexOf('$');
				int[] type = levelData[cursorPos >> 8][cursorPos & 15];
				switch (type[2]) {
				case 1: {
					int record = Integer.parseInt(gameData.getRecord(flatIndex(cursorPos)));
					if (index != -1) {
						dialogText = dialogText.substring(0, index) + record + dialogText.substring(index + 1, dialogText.length());
					}
					break;
				}
				case 2:
				case 3: {
					int levelIndex = flatIndex(cursorPos);
					// The stored record is seconds; for "75.4" this gives minutes 1 and whole
					// seconds 15, shown as 1:15, and 65 shows as 1:05.
					float seconds = Float.parseFloat(gameData.getRecord(levelIndex));
					int minutes = (int)(seconds / 60.0F);
					if (minutes > 0)
						seconds -= (float)(minutes * 60);
					int wholeSeconds = (int)seconds;
					if (index != -1) {
						if (wholeSeconds > 9) {
							dialogText = dialogText.substring(0, index) + minutes + ":" + wholeSeconds + dialogText.substring(index + 1, dialogText.length());
						} else {
							dialogText = dialogText.substring(0, index) + minutes + ":" + "0" + wholeSeconds + dialogText.substring(index + 1, dialogText.length());
						}
					}
					break;
				}
				default:
					break;
				}
			}
		}

		// When the two-character step overshoots the text length, it is clamped and the sprite is
		// set to frame 0.
		if (pathState == 14 || pathState == 15) {
			if (charCount < dialogText.length()) {
				charCount += 2;
			}

			if (charCount > dialogText.length()) {
				charCount = dialogText.length();
				secondSprite.setFrame(0);
			}
			smallFont.drawWrapped(graphics, dialogText.substring(0, charCount), 15, panelY + 5, 160, 65, 20);
		} else {
			if (charCount < texts[textIndex].length()) {
				charCount += 2;
			}

			if (charCount > texts[textIndex].length()) {
				charCount = texts[textIndex].length();
				secondSprite.setFrame(0);
			}
			smallFont.drawWrapped(graphics, texts[textIndex].substring(0, charCount), 15, panelY + 5, 160, 85, 20);
		}

		secondSprite.draw(graphics, panelArgX, panelArgY);
	}

	/**
	 * Clips to a 6x6 cell at (x, y) and shifts the digit strip left by digit * 6, so only that
	 * digit shows; digit 3 draws the strip at x - 18.
	 */
	private static void drawDigit(Image image, int digit, int width, int height, int x, int y) {
		graphics.setClip(x, y, 6, 6);
		graphics.drawImage(image, x - digit * 6, y, 20);
	}

	/**
	 * Restarts the typewriter for text id and switches the sprite to its talking animation. It
	 * needs secondSprite, which loadNextAsset creates at tick 2.
	 */
	public static void showText(int id) {
		charCount = 0;
		textPhase = 1;
		secondSprite.setFrame(3);
		textIndex = id;
		if (pathState == 14 || pathState == 15) {
			dialogText = new String(texts[textIndex]);
		}

	}

	/**
	 * Picks the map hint for the selected cell: on map 15, a lock of 2 gives a tip chosen by the
	 * cell's first levelParams value (0, 1 or 2). On map 14, a lock of 2 gives one tip, other
	 * unlocked cells give a tip that depends on whether the row is 7, and everything else shows
	 * the locked text.
	 */
	public static void showHint() {
		int row = cursorPos >> 8;
		if (mapType == 15 && gameData.getLevelLock()[flatIndex(cursorPos)] == 2) {
			if (GameData.levelParams[flatIndex(cursorPos)][0] == 0.0F) {
				showText(IDS_HINT_TIPS_4_4);
			} else if (GameData.levelParams[flatIndex(cursorPos)][0] == 1.0F) {
				showText(IDS_HINT_TIPS_4_3);
			} else if (GameData.levelParams[flatIndex(cursorPos)][0] == 2.0F) {
				showText(IDS_HINT_TIPS_4_2);
			}
		} else {
			if (mapType == 14 && gameData.getLevelLock()[flatIndex(cursorPos)] != 1) {
				if (gameData.getLevelLock()[flatIndex(cursorPos)] == 2) {
					showText(IDS_HINT_TIPS_3_3);
				} else {
					if (row == 7) {
						showText(IDS_HINT_TIPS_3_2);
					} else {
						showText(IDS_HINT_TIPS_3_1);
					}
				}
			} else {
				showText(IDS_LEVEL_LOCKED);
			}
		}
	}

	/**
	 * Formats seconds as zero-padded mm:ss, so 125 becomes "02:05", and draws it at x 122 and the
	 * given y.
	 */
	private static void drawTime(Graphics g, int totalSeconds, BitmapText font, int x, int y, int anchor) {
		String text = "";
		int minutes = totalSeconds / 60;
		int seconds = totalSeconds % 60;
		if (minutes < 10) {
			text = text + "0";
		}

		text = text + minutes;
		text = text + ":";
		if (seconds < 10) {
			text = text + "0";
		}

		text = text + seconds;
		font.drawString(g, text, 122, y, 20);
	}

	/**
	 * Loads saved progress and builds the map: rows with one cell centre it at x 120, two cells
	 * sit at 66 and 174, three at 12, 120 and 228, and each row sits 81 pixels below the previous
	 * one.
	 */
	private static void initLevels(int mode) {
		gameData.loadProgress();
		mapType = 0;
		levelData[0] = new int[1][8];
		levelData[1] = new int[2][8];
		levelData[2] = new int[3][8];
		levelData[3] = new int[2][8];
		levelData[4] = new int[2][8];
		levelData[5] = new int[2][8];
		levelData[6] = new int[2][8];
		levelData[7] = new int[1][8];
		int column;
		for (int row = 0; row < levelData.length; ++row) {
			tileCount += levelData[row].length;
			if (levelData[row].length == 1) {
				levelData[row][0][1] = row * 81;
				levelData[row][0][0] = 120;
			} else if (levelData[row].length == 2) {
				levelData[row][0][1] = row * 81;
				levelData[row][0][0] = 66;
				levelData[row][1][1] = row * 81;
				levelData[row][1][0] = 174;
			} else if (levelData[row].length == 3) {
				levelData[row][1][1] = row * 81;
				levelData[row][1][0] = 120;
				levelData[row][0][1] = row * 81;
				levelData[row][0][0] = 12;
				levelData[row][2][1] = row * 81;
				levelData[row][2][0] = 228;
			}
		}

		// Row 0's cells get 0 in slot [3] and all later rows get 1.
		for (int row = 0; row < levelData.length; ++row) {
			for (column = 0; column < levelData[row].length; ++column) {
				if (row == 0) {
					levelData[row][column][3] = 0;
				} else {
					levelData[row][column][3] = 1;
				}
			}
		}

		levelData[0][0][5] = 0;
		levelData[1][0][5] = 1;
		levelData[1][1][5] = 2;
		levelData[2][0][5] = 3;
		levelData[2][1][5] = 4;
		levelData[2][2][5] = 5;
		levelData[3][0][5] = 6;
		levelData[3][1][5] = 7;
		levelData[4][0][5] = 8;
		levelData[4][1][5] = 9;
		levelData[5][0][5] = 10;
		levelData[5][1][5] = 11;
		levelData[6][0][5] = 12;
		levelData[6][1][5] = 13;
		levelData[7][0][5] = 14;
		levelData[0][0][2] = 1;
		levelData[1][0][2] = 2;
		levelData[1][1][2] = 1;
		levelData[2][0][2] = 2;
		levelData[2][1][2] = 3;
		levelData[2][2][2] = 2;
		levelData[3][0][2] = 1;
		levelData[3][1][2] = 1;
		levelData[4][0][2] = 3;
		levelData[4][1][2] = 2;
		levelData[5][0][2] = 1;
		levelData[5][1][2] = 1;
		levelData[6][0][2] = 2;
		levelData[6][1][2] = 1;
		levelData[7][0][2] = 3;
		// Only cells given a value below draw connectors in drawLevelMap; every other slot stays
		// 0.
		levelFlags = new int[8][][];
		levelFlags[0] = new int[1][5];
		levelFlags[1] = new int[2][5];
		levelFlags[2] = new int[3][5];
		levelFlags[3] = new int[2][5];
		levelFlags[4] = new int[2][5];
		levelFlags[5] = new int[2][5];
		levelFlags[6] = new int[2][5];
		levelFlags[7] = new int[1][5];
		levelFlags[0][0][1] = 256;
		levelFlags[0][0][2] = 256 + 1;
		levelFlags[1][0][1] = 256 + 256;
		levelFlags[1][0][2] = 256 + 256 + 1;
		levelFlags[1][0][4] = 256 + 1;
		levelFlags[1][1][1] = 256 + 256 + 1;
		levelFlags[1][1][2] = 256 + 256 + 1 + 1;
		levelFlags[1][1][4] = 256 + 1;
		levelFlags[2][0][2] = 256 + 256 + 256;
		levelFlags[2][0][4] = 256 + 256 + 1;
		levelFlags[2][1][3] = 256 + 256;
		levelFlags[2][1][1] = 256 + 256 + 256;
		levelFlags[2][2][1] = 256 + 256 + 256 + 1;
		levelFlags[3][0][0] = 256 + 256 + 256 + 256;
		levelFlags[3][1][0] = 256 + 256 + 256 + 256 + 1;
		levelFlags[4][0][0] = 256 + 256 + 256 + 256 + 256;
		levelFlags[4][1][0] = 256 + 256 + 256 + 256 + 256 + 1;
		levelFlags[4][1][1] = 256 + 256 + 256 + 256 + 256;
		levelFlags[5][0][0] = 256 + 256 + 256 + 256 + 256 + 256;
		levelFlags[5][1][0] = 256 + 256 + 256 + 256 + 256 + 256 + 1;
		levelFlags[6][0][2] = 256 + 256 + 256 + 256 + 256 + 256 + 256;
		levelFlags[6][1][1] = 256 + 256 + 256 + 256 + 256 + 256 + 256;
	}

	/**
	 * Slides the scroll toward its target, draws connectors and cell images with lock-dependent
	 * frames and records, then draws the row strip, mode banner and direction arrows.
	 */
	private void drawLevelMap(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(16711680);
		drawBackground();

		// Moves 20 pixels per frame and clamps at the target; from 0 toward -54 the steps are -20,
		// -40, -54.
		if (targetScrollX != scrollX) {
			if (scrollX < targetScrollX) {
				scrollX += 20;
				if (scrollX > targetScrollX) {
					scrollX = targetScrollX;
				}
			} else {
				scrollX -= 20;
				if (scrollX < targetScrollX) {
					scrollX = targetScrollX;
				}
			}
		}

		if (targetScrollY != scrollY) {
			if (scrollY < targetScrollY) {
				scrollY += 20;
				if (scrollY > targetScrollY) {
					scrollY = targetScrollY;
				}
			} else {
				scrollY -= 20;
				if (scrollY < targetScrollY) {
					scrollY = targetScrollY;
				}
			}
		}

		for (int i = 0; i < levelData.length; ++i) {
			for (int k = 0; k < levelData[i].length; ++k) {
				int levelX = levelData[i][k][0];
				int levelY = levelData[i][k][1];
				g.setColor(16777215);
				g.setClip(0, 0, 240, 320);
				if (levelFlags[i][k][0] != 0) {
					g.fillRect(levelX + scrollX - 5, levelY + scrollY + 63, 10, 81);
				}
				if (levelFlags[i][k][1] != 0) {
					if (levelFlags[i][k][0] == 0) {
						g.fillRect(levelX + scrollX - 5 - 54, levelY + scrollY + 31, 54, 10);
						g.fillRect(levelX + scrollX - 5 - 54, levelY + scrollY + 31, 10, 81);
					} else {
						g.fillRect(levelX + scrollX - 5 - 54, levelY + scrollY + 31, 54, 10);
						g.fillRect(levelX + scrollX - 5 - 54, levelY + scrollY + 31, 10, 81);
						g.fillRect(levelX + scrollX + 5 - 54 * 2, levelY + scrollY + 31 + 81 - 5, 54, 10);
					}
				}
				if (levelFlags[i][k][2] != 0) {
					if (levelFlags[i][k][0] != 0) {
						g.fillRect(levelX + 5 + scrollX, levelY + scrollY + 31, 54, 10);
						g.fillRect(levelX + scrollX - 5 + 54, levelY + scrollY + 31, 10, 81);
						g.fillRect(levelX + scrollX - 5 - 54 * 2, levelY + scrollY + 31 + 81 - 5, 54, 10);
					} else {
						g.fillRect(levelX + scrollX + 5, levelY + scrollY + 31, 54, 10);
						g.fillRect(levelX + scrollX - 5 + 54, levelY + scrollY + 31, 10, 81);
					}
				}
				if (levelFlags[i][k][3] != 0) {
					g.fillRect(levelX + scrollX - 54, levelY + scrollY + 31, 54, 10);
				}
				if (levelFlags[i][k][4] != 0) {
					g.fillRect(levelX + scrollX, levelY + scrollY + 31, 54, 10);
				}
				// Cells are 54 pixels wide and 63 tall; the clip shows one frame, and playable
				// cells shift the sheet left by kind * 54 to show their frame.
				levelX -= 54 / 2;
				g.setClip(levelX + scrollX, levelY + scrollY, 54, 63);
				byte lock = gameData.getLevelLock()[countEntriesBelow(i, k)];
				// A cell counts as playable when its lock is 2, or 0 while in state 14, the same
				// rule confirm applies.
				if (lock != 1 && (lock != 1 && pathState == 14 || lock == 2)) {
					levelX -= levelData[i][k][2] * 54;
				}
				int x = levelX + scrollX;
				int y = levelY + scrollY;
				if (mapType == 15) {
					graphics.drawImage(uiImages[16], x, y, 20);
				} else {
					graphics.drawImage(uiImages[3], x, y, 20);
				}
				// Completed cells on map 15 show their column and row numbers as digits.
				if (gameData.getLevelLock()[countEntriesBelow(i, k)] == 2 && mapType == 15) {
					drawDigit(numberImages[4], k + 1, 6, 6, x + 34 + levelData[i][k][2] * 54, y + 46);
					drawDigit(numberImages[4], i + 1, 6, 6, x + 16 + levelData[i][k][2] * 54, y + 46);
				}

				if (mapType == 14) {
					if (lock != 1 && (lock != 1 && pathState == 14 || lock == 2)) {
						x += levelData[i][k][2] * 54;
					}
					g.setClip(x, y, 54, 63);
					if (gameData.getLevelLock()[countEntriesBelow(i, k)] == 2) {
						graphics.drawImage(uiImages[17], x, y, 20);
					} else if (gameData.getLevelLock()[countEntriesBelow(i, k)] == 0) {
						graphics.drawImage(uiImages[17], x - 54, y, 20);
					}
				} else {
					int levelIndex = countEntriesBelow(i, k);
					// Completed challenge cells show the stored record: a whole number for kind 1,
					// and for kinds 0 and 2 minutes and seconds with a leading zero for seconds
					// below 10.
					if (gameData.getLevelLock()[countEntriesBelow(i, k)] == 2 && pathState == 15) {
						switch ((int) GameData.levelParams[levelIndex][0]) {
						case 0:
						case 2: {
							float seconds = Float.parseFloat(gameData.getRecord(levelIndex));
							// A leftover fraction beyond tenths adds 0.1 before truncation; 65.25
							// becomes 65.35, shown as 1 and 05.
							if (seconds * 10.0F - (int) (seconds * 10.0F) > 0.0F) {
								seconds += 0.1F;
							}

							int minutes = (int) (seconds / 60.0F);
							int remainder = (int) seconds % 60;
							DigitRenderer.drawNumber(graphics, numberImages[4], minutes, x + 20 + levelData[i][k][2] * 54, y + 54, 6, 6, 7, 0, false);
							if (remainder < 10) {
								DigitRenderer.drawNumber(graphics, numberImages[4], 0, x + 20 + 11 + levelData[i][k][2] * 54, y + 54, 6, 6, 7, 0, true);
								DigitRenderer.drawNumber(graphics, numberImages[4], remainder, x + 20 + 17 + levelData[i][k][2] * 54, y + 54, 6, 6, 7, 0, true);
							} else {
								DigitRenderer.drawNumber(graphics, numberImages[4], remainder, x + 20 + 11 + levelData[i][k][2] * 54, y + 54, 6, 6, 7, 0, true);
							}
							break;
						}
						case 1: {
							int record = Integer.parseInt(gameData.getRecord(levelIndex));
							DigitRenderer.drawNumber(graphics, numberImages[4], record, x + 20 + 11 + levelData[i][k][2] * 54, y + 54, 6, 6, 7, 0, false);
							break;
						}
						default:
							break;
						}
					}
				}
			}
		}

		// The side strip rests at x 2. It starts at -20 and slides in 2 pixels per frame after the
		// level-mode menu, and slides out 2 pixels per frame while returning to it.
		int menuX;
		if (previousState == 8) {
			menuX = -20;
		} else {
			menuX = 2;
		}

		if (nextState == 8) {
			menuX -= tick * 2;
		} else if (previousState == 8) {
			menuX += tick * 2;
			if (menuX > 2) {
				menuX = 2;
			}
		}

		g.setClip(0, 0, 240, 320);
		
		g.drawImage(uiImages[4], menuX, 30, 0);
		// The second strip image is clipped to the 25-pixel band of the cursor's row, marking the
		// current row.
		g.setClip(menuX, 30 + (cursorPos >> 8) * 25, 30, 25);
		g.drawImage(uiImages[5], menuX, 30, 0);
		g.setClip(0, 0, 240, 21);
		g.drawImage(headerImage, 0, 0, 0);
		// Both modes draw the same banner image with a 22-pixel-high clip; state 14 draws it 20
		// pixels higher, so a different band of the image shows.
		if (pathState == 14) {
			graphics.setClip(0, 0, 240, menuX + 20);
			graphics.drawImage(uiImages[12], 120, menuX - 20, 17);
		} else if (pathState == 15) {
			graphics.setClip(0, 0, 240, menuX + 20);
			graphics.drawImage(uiImages[12], 120, menuX, 17);
		}
		// Arrows appear only when the scroll has settled and no return to the menu is pending, and
		// only toward neighbouring cells or rows that exist.
		if (nextState != 8 && targetScrollX == scrollX && targetScrollY == scrollY) {
			g.setClip(0, 0, 240, 320);
			if ((cursorPos & 255) != levelData[cursorPos >> 8].length - 1) {
				g.drawImage(arrowImages[1], 151, 129, 6);
			}

			if ((cursorPos & 255) != 0) {
				g.drawImage(arrowImages[0], 69, 129, 6);
			}

			if (cursorPos >> 8 != 0) {
				g.drawImage(arrowImages[3], 113, 77, 0);
			}

			if (cursorPos >> 8 != levelData.length - 1) {
				g.drawImage(arrowImages[2], 113, 164, 0);
			}
		}
	}

	/**
	 * Stores the mask at holdIndex and advances the index modulo 6, returning true; when holdIndex
	 * + 1 is a multiple of 6 it stores nothing and returns false.
	 */
	private static boolean enqueueKey(int mask) {
		if ((holdIndex + 1) % 6 == 0) {
			return false;
		} else {
			keyHeld[holdIndex] = mask;
			holdIndex = (holdIndex + 1) % 6;
			return true;
		}
	}

	private static boolean isPadHeld(int mask) {
		if ((padState & mask) != 0) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean hasKeyPressed() {
		if (keyState != 0) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean isKeyPressed(int mask) {
		if ((keyState & mask) != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Adds the key's bit to keyMask and queues the whole updated mask; an unmapped key adds
	 * nothing but still queues a copy.
	 */
	public static void pressKey(int keyCode) {
		int mask = keyToMask(keyCode);
		enqueueKey(keyMask |= mask);
	}

	/**
	 * Clears the key's bit from keyMask and queues the updated mask.
	 */
	public static void releaseKey(int keyCode) {
		enqueueKey(keyMask &= ~keyToMask(keyCode));
	}

	/**
	 * Maps negative key codes and the keypad keys to bit masks, where a negative code and its
	 * keypad key share a bit; unmapped codes return 0.
	 */
	static int keyToMask(int keyCode) {
		switch (keyCode) {
		case -7:
			return 1 << 17;
		case -6:
			return 1 << 16;
		case -5:
		case Canvas.KEY_NUM5:
			return 1 << 20;
		case -4:
		case Canvas.KEY_NUM6:
			return 1 << 3;
		case -3:
		case Canvas.KEY_NUM4:
			return 1 << 2;
		case -2:
		case Canvas.KEY_NUM8:
			return 1 << 1;
		case -1:
		case Canvas.KEY_NUM2:
			return 1;
		case Canvas.KEY_POUND:
			return 1 << 15;
		case Canvas.KEY_STAR:
			return 1 << 14;
		case Canvas.KEY_NUM0:
			return 1 << 4;
		case Canvas.KEY_NUM1:
			return 1 << 5;
		case Canvas.KEY_NUM3:
			return 1 << 7;
		case Canvas.KEY_NUM7:
			return 1 << 11;
		case Canvas.KEY_NUM9:
			return 1 << 13;
		default:
			return 0;
		}
	}

	/**
	 * Draws soft-key labels in the bottom 40 pixels, the left one at x 2 and the right one ending
	 * at x 238; -1 leaves that side empty.
	 */
	public static void drawFooter(int leftTextId, int rightTextId) {
		graphics.setClip(0, 280, 240, 40);
		if (leftTextId != -1) {
			menuFont.drawWrapped(graphics, texts[leftTextId], 2, 320 - menuFont.getAscent() - 3, 240, menuFont.getAscent(), 20);
		}
		if (rightTextId != -1) {
			menuFont.drawWrapped(graphics, texts[rightTextId], 0, 320 - menuFont.getAscent() - 3, 240-2, menuFont.getAscent(), 24);
		}
	}
}
