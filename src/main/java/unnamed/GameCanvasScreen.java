/*
 * Runs every screen of a single-canvas mobile game as numbered phases. The inherited phase machine
 * calls switchPhase on entry, runPhase each update, paintPhaseContent each paint and exitPhase on
 * leave, passing the phase number as layer, while runPhase and handleMenuInput ask for a change by
 * writing phaseTarget. Phases 3 to 7 are shared text-button menus built from menuItemIds, 12 to 15
 * are scrolling text pages, 8 builds a level and 9 plays it. Nearly all state is static and shared
 * between these callbacks, so a phase's switchPhase must set the fields its runPhase and paint
 * read, and exitPhase releases them. A level is ten timed enemy waves on a two-row, ten-column
 * field whose cells hold dropped items; level and score persist in the "Savegame" record and the
 * top three scores in "Score".
 */
package unnamed;

import com.dalnevia.gts.Main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvasScreen extends GameCanvas
{
	/**
	 * Cached instance returned by getInstance.
	 */
	private static GameCanvasScreen		instance;
	
	/**
	 * Per-phase layout rows handed to the base class by getPhaseLayout, indexed by phase number 0
	 * to 16; the constructor rewrites the last byte of row 16 when the WAP-LINK property is "NO".
	 */
	public static final byte[][]	softKeyLayouts	=
	{
		{ 0, -1, -1 },
		{ 0, -1, -1 },
		{ -1, -1, -1 },
		{ 1, -1, -1 },
		{ 1, -1, 2 },
		{ 1, -1, 2 },
		{ 1, -1, 2 },
		{ 1, -1, 2 },
		{ -1, -1, -1 },
		{ -1, -1, 2 },		
		{ -1, -1, 2 },
		{ -1, -1, 2 },
		{ -1, -1, 2 },
		{ -1, -1, 2 },
		{ -1, -1, 2 },
		{ 3, -1, 0 },
		{ -1, -1, -1 },
	};
	
	/**
	 * backgroundY is the top of the background image on the loading screen and progressTop the top
	 * of the progress bar; progressMaxWidth caps the drawn bar width. All three are set in onStart.
	 */
	private static int			backgroundY, progressTop, progressMaxWidth;
	/**
	 * Tick count at which the loading bar reaches progressMaxWidth; paint scales tickCount against
	 * it.
	 */
	private static int			progressMax						= 219;
		
	private static Image[]		bgImages;
	
	private static Image[]		loadingImages;
	
	//for the common menu screens
	private static int			selectedIndex, menuWidth, menuItemHeight;
	
	/**
	 * Text ids for the menu phases, row = phase - 3. The first id of a row is the title and is
	 * never selectable, so selectedIndex 0 maps to the second id. A -1 entry is skipped when
	 * menuTexts is built; the constructor puts one into row 0 when there is no link.
	 */
	private static final short[][]	menuItemIds						=
	{
		{ 6, 7, 32, 8, 9, 10 },
		{ 8, 27, 15, 22 },
		{ 10, 16, 17 },
		{ 19, 18, 6 },
		{ 7, 11, 12 },
	};
	/**
	 * Back targets for the menu phases, also indexed by phase - 3; slot 2 is rewritten on every
	 * entry to phase 5, and slot 0 is never read because the main menu runs handleMenuInput with
	 * leftRight false.
	 */
	public static final byte[]		nextScreens						=
	{
		-1, 3, 3, 9, 3
	};
	
	/**
	 * Image for phase 16, chosen in switchPhase by whether the link is "NO".
	 */
	private static Image		wapImage;
	/**
	 * Null when the property is absent, "NO" for the no-link screen, otherwise a full URL with a
	 * scheme prefix that is handed to platformRequest.
	 */
	private static String		wapLink;
	private static BitmapText[]	wapTexts, menuTexts;
	
	/**
	 * Seeded from the clock in onStart; drives debris, item drops and hit jitter.
	 */
	public static Random		random;
	
	//general purpose phase timer
	private static int			timer;
	
	//bitmap font
	private static Image[]		fontImages;
	private static short[][]	fontOffsets;
	
	/**
	 * Set on entering phase 8, so runPhase returns once before startGame runs and the story text
	 * gets painted before the loads block.
	 */
	private static boolean		skipNextTick					= false;
	
	/**
	 * Wrapped lines for the story, text pages, game over and high score screens; scrollOffset is
	 * the first line shown and maxScroll its upper bound.
	 */
	private static BitmapText[]	textLines;
	private static byte			scrollOffset, maxScroll;
	
	//word-wrapped plain text lines
	private static Vector		wrappedLines;
	
	//main menu option indexes (shifted if there is no wap link)
	private static byte	firstOptionIndex				= 2,
					secondOptionIndex				= (byte) (firstOptionIndex + 1),
					thirdOptionIndex				= (byte) (secondOptionIndex + 1);
							
	/**
	 * Level index that the next startGame builds; raised when all ten waves are cleared and
	 * written to "Savegame" by startGame.
	 */
	public static byte		savedLevel;
	/**
	 * True when phase 8 should build a level; when false, startGame instead reloads the save and
	 * goes to the main menu.
	 */
	public static boolean	showStory;
	
	//for the high score screen
	private static byte	newScoreRank				= -1;
	
	/**
	 * Sprite arrays loaded per level in startGame; takeableImages holds two frames for each block
	 * state 1 to 4.
	 */
	private static Image[]		hudImages, takeableImages, coinImages, explosionImages;
	/**
	 * Indexed by actor type: 0 holds the player's sets, 1 the enemy sets chosen by level.
	 */
	public static Image[][][]	characterImages;
	private static Image[]		tileImages;
	/**
	 * Added to actors first by startGame and kept there for the whole level.
	 */
	public static Unit			player;
	/**
	 * Shown in the HUD counter; energy items add 5 up to 99, and drops force an energy item while
	 * it is 12 or lower.
	 */
	public static byte			energy;
	/**
	 * Score items add 1000 per level number; reset only when a level 0 game starts or the save is
	 * reset.
	 */
	public static int			score;
	
	//enemy spawn bits per wave and step
	private static final byte[][]	waveSpawns =
	{
		{  4,	0,	0,	4 },
		{  2,	0,	0,	2 },
		{  4,	0,	8,	0,	4,	0,	8 },
		{  2,	0,	1,	0,	2,	0,	1 },
		{ 12,	0,	0,	3,	0,	0,	12,	0,	0,	3 },
		{  5,	0,	5,	0,	10,	0,	10 },
		{ 15,	0,	0,	0,	0,	0,	0,	0,	0,	4,	4,	1,	1 },
		{  3,	3,	0,	0,	0,	0,	0,	0,	0,	0,	12,	12 },
		{  4,	0,	8,	0,	1,	0,	2,	0,	8,	1,	4,	2 },
		{ 10,	0,	5,	0,	10,	0,	5 }
	};
	/**
	 * spawnTimer counts milliseconds since the last spawn step; spawnIndex is the next step in the
	 * current waveSpawns row.
	 */
	private static int			spawnTimer, spawnIndex;
	/**
	 * Current row of waveSpawns; reaching waveSpawns.length completes the level.
	 */
	private static byte			waveIndex;
	/**
	 * Once true, updateGame only animates the player and particles and waits for a key.
	 */
	private static boolean		waveComplete;
	private static BitmapText[]	waveTexts;
	private static BitmapText	scoreLabel, scoreText, energyText;
	
	//tile size
	public static int				tileSize = 16;
	
	//per-row pixel offsets
	private static final int[]	rowOffsets			= { 15, 11, 11, };
	
	/**
	 * Map size in pixels, 128 by 160 with 16-pixel tiles; startGame centres it horizontally and
	 * aligns its bottom with the screen.
	 */
	private static final int		mapPixelWidth = 8 * tileSize, 
								mapPixelHeight = 10 * tileSize;
	
	/**
	 * Tile indexes into tileImages, ten rows of eight columns; only the bottom six rows hold
	 * non-zero tiles.
	 */
	private static final byte[][]	mapTiles				=
	{
			{ 0, 0, 0, 0, 0, 0, 0, 0, },
			{ 0, 0, 0, 0, 0, 0, 0, 0, },
			{ 0, 0, 0, 0, 0, 0, 0, 0, },
			{ 0, 0, 0, 0, 0, 0, 0, 0, },
			{ 2, 2, 2, 2, 2, 2, 2, 2, },
			{ 3, 3, 3, 3, 3, 3, 3, 3, },
			{ 1, 4, 1, 4, 4, 1, 4, 1, },
			{ 5, 5, 5, 5, 5, 5, 5, 5, },
			{ 6, 6, 6, 6, 6, 6, 6, 6, },
			{ 7, 7, 7, 7, 7, 7, 7, 7, }, };
	
	/**
	 * Ten rows; also the upper clamp used by yToRow.
	 */
	public static final int			mapRows			= mapTiles.length;
	
	//width of the 10 column play field
	public final static int			fieldPixelWidth			= 10 * tileSize;
	
	/**
	 * actors holds Unit objects (player and enemies), particles holds Particle objects; both are
	 * null between levels.
	 */
	public static Vector			actors, particles;
	/**
	 * Unit whose damage updatePlayer applies when the player's attack reaches state 3; cleared
	 * right after.
	 */
	public static Unit				hitTarget;
	
	//clipped map view: (start tile: col-row, start pixel: x-y)
	private static int			hudOffsetX, mapStartCol, mapStartRow, mapStartX, mapStartY;
	
	//dropped item per field cell
	public static byte[][]		blockStates;
	/**
	 * blockStates holds 0 for an empty cell or an item 1 to 4, and blockTimers the milliseconds
	 * since that cell was last set; both are two rows by ten columns, indexed [row][col].
	 */
	public static int[][]		blockTimers;
	
	//for the high score list
	private static BitmapText[]
					highScoreTexts;
	
	/**
	 * Creates the instance lazily; the constructor shifts option indexes and edits static tables,
	 * so it has to run only once.
	 */
	public static GameCanvasScreen getInstance(final Main midlet)
	{
		if (null == GameCanvasScreen.instance) GameCanvasScreen.instance = new GameCanvasScreen(midlet);
		return GameCanvasScreen.instance;
	}
	
	/**
	 * Reads the WAP-LINK application property, which picks one of three main-menu setups.
	 */
	private GameCanvasScreen(Main midlet)
	{
		super(midlet);
		
		wapLink = midlet.getAppProperty("WAP-LINK");
		System.out.print("GMGURL: " + wapLink + "->");
		
		//check whether there is a valid wap link
		if (null == wapLink)
		{
			// Without a link the item in row 0, slot 2 is dropped and every later option moves up
			// one, so selectedIndex 1 then matches firstOptionIndex and opens phase 4 instead of
			// the link screen.
			firstOptionIndex--;
			secondOptionIndex--;
			thirdOptionIndex--;
			menuItemIds[0][2] = -1;
		}
		else if ("NO".equals(wapLink)) softKeyLayouts[16][2] = 2;
		else wapLink = "http://" + wapLink;
		
		// The phase loop starts only once the screen is fully built.
		new Thread(this).start();
	}
	
	/**
	 * Every path that leaves through here ends in shutdown(), including the second quit press on
	 * phase 5 and a platformRequest that needs the app to close.
	 */
	private static void quit()
	{
		shutdown();
	}
	
	/**
	 * Resets base state through resetInput; a running game (phase 9) is sent to the pause menu,
	 * phase 6.
	 */
	public static void onShow()
	{
		resetInput();
		//pause a running game
		if (9 == phase) phaseTarget = 6;
	}
	
	//---------------------------------------------------------------------------
	//-------------------------------- life cycle -------------------------------
	//---------------------------------------------------------------------------
	public final byte[] getPhaseLayout(final int layer)
	{
		// layer must be a phase number 0 to 16.
		return GameCanvasScreen.softKeyLayouts[layer];
	}
	
	//on game start, read settings and title text
	public final void onStart()
	{
		GameCanvasScreen.random = new Random(System.currentTimeMillis());
		
		tickCount = 0;
		// settings comes from the "GameOptions" record; 16 + settings[0] picks the text resource
		// for every loadTextLines call, and settings[3] goes to init.
		settings = readRecord("GameOptions");
		loadSave();
		phaseTarget = 0;
		
		//if config data lost, create new instance and apply default settings
		if (settings == null) settings = new byte[4];
		
		//setup core resources
		init(this.settings[3]);
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// The system font height is the line step for plain drawString text.
		this.fontHeight = font.getHeight();
		bgImages = loadImageSeries(0, 0, 1);
		images = loadImageSeries(3, 0, 4);
		
		// Leaves room under the bar for images[0], a 5-pixel gap and two text lines. Example:
		// screen 208, image 40, font 12 gives 208 - 69 = 139.
		progressTop = this.screenHeight - (this.images[0].getHeight() + 5 + this.fontHeight * 2);
		// Centres the background image in the space above the bar, clamped to 0 when the image is
		// taller. Example: progressTop 139 and a 100-pixel image give 19.
		backgroundY = Math.max((progressTop - bgImages[0].getHeight()) >> 1, 0);
		// The bar fills the outline drawn in phase 0, half the screen wide.
		progressMaxWidth = this.screenWidth >> 1;
		// texts[0] and texts[1] are the two lines drawn under the bar in phase 0.
		texts = loadTextLines(16 + this.settings[0], 2, 4);
	}
	
	/**
	 * Only the loading phase 0 reacts here.
	 */
	public final void updatePhase(final byte layer)
	{
		switch (layer)
		{
		case 0:
			//allow exiting while loading
			if ((keysPressed & 0x20000000L) != 0L) quit();
			break;
		}
	}
	
	//on entering a phase: load its resources
	public final void switchPhase(final byte phaseID, final byte layer)
	{
		switch (layer)
		{
		case 2:
			// Splash phase: loadingImages[1] is shown with the wrapped text during the 2-second
			// timer, loadingImages[0] afterwards.
			loadingImages = loadImageSeries(4, 0, 2);
			
			//start a 2 second timer
			timer = 2000;
			
			//calculate where to wrap text
			GameCanvasScreen.wrappedLines = new Vector();
			final String smallLoadingText = loadTextLines(16 + this.settings[0], 20, 1)[0];
			// The single line from text id 20 is split at screen width into wrappedLines.
			wrapText(smallLoadingText, GameCanvasScreen.wrappedLines, this.screenWidth);
			
			return;
			
		case 3:
		case 4:
		case 6:
		case 7:
			break;
		
		case 5:
			//remember the previous phase
			nextScreens[2] = phaseID;
			break;
			
		case 8:
		{
			skipNextTick = true;
			
			String information = loadTextLines(16 + this.settings[0], 24, 1)[0];
			// The level number appended is savedLevel + 1, so level index 0 reads as 1.
			if (showStory) information += "\n" + loadTextLines(16 + this.settings[0], 25, 1)[0] + (savedLevel + 1);
			GameCanvasScreen.textLines = BitmapText.wrapText(information, this.screenWidth);
			
			// Phase 8 paint reuses timer as a frame counter for the busy boxes.
			timer = 0;
			return;
		}
			
		case 9:
			return;
			
		case 10:
			showGameOver();
			return;
			
		case 11:
			showHighScores();
			return;
			
		case 12:
		case 13:
		case 14:
		case 15:
		{
			String message;
			// Each page loads one text id: 12 uses 29, 14 uses 30, 15 uses 23, and 13 uses 21
			// followed by the MIDlet-Version property.
			if (12 == layer) message = loadTextLines(16 + this.settings[0], 29, 1)[0];
			else if (14 == layer) message = loadTextLines(16 + this.settings[0], 30, 1)[0];
			else if (13 == layer)
			{
				final String credits = loadTextLines(16 + this.settings[0], 21, 1)[0] + app.getAppProperty("MIDlet-Version");
				
				GameCanvasScreen.wrappedLines = new Vector();
				
				wrapText(credits, GameCanvasScreen.wrappedLines, this.screenWidth);
				scrollOffset = 0;
				// The +1 lets the last line scroll fully into view. Example: 30 lines, screen 208,
				// font height 12: 188 / 12 = 15 fit, so maxScroll is 30 - 15 + 1 = 16.
				maxScroll =
				        (byte) Math.max(0, GameCanvasScreen.wrappedLines.size()
				        		- ((this.screenHeight - 20) / this.fontHeight)
				                + 1);
				return;
			}
			else message = loadTextLines(16 + this.settings[0], 23, 1)[0];
			
			GameCanvasScreen.textLines = BitmapText.wrapText(message, this.screenWidth);
			scrollOffset = 0;
			// Example: 20 lines, screen 208, line height 12 give 20 - 15 = 5 scroll steps; a short
			// text gives 0 and no arrows are drawn.
			maxScroll = (byte) Math.max(0, GameCanvasScreen.textLines.length - ((this.screenHeight - 20) / BitmapText.getFontHeight()));
			return;
		}
			
		case 16:
		{
			if ("NO".equals(wapLink))
			{
				GameCanvasScreen.wapImage = loadImage("/NoWapLink1.png");
			}
			else
			{
				GameCanvasScreen.wapImage = loadImage("/WapLink1.png");
			}
			
			// Three option texts from id 16; paint uses only the first two.
			final String[] wapOptions = loadTextLines(16 + this.settings[0], 16, 3);
			GameCanvasScreen.wapTexts = new BitmapText[wapOptions.length];
			for (int j = 0; j < GameCanvasScreen.wapTexts.length; j++)
			{
				GameCanvasScreen.wapTexts[j] = new BitmapText(wapOptions[j]);
			}
			return;
		}
			
		default:
			return;
		}
		
		//menu screens
		final int menu = layer - 3;
		// Selection restarts at the first option every time a menu phase is entered.
		selectedIndex = 0;
		menuItemHeight = BitmapText.getBaseline() + 2;
		int count = menuItemIds[menu].length;
		// Slot 2 is the only one that can hold -1, so one check corrects the count.
		if (menuItemIds[menu][2] == -1) --count;
		
		menuTexts = new BitmapText[count];
		menuWidth = 0;
		int text = 0;
		// text is the next free menuTexts slot and lags i by one after a skipped id.
		for (int i = 0; i < menuItemIds[menu].length; ++i)
		{
			if (menuItemIds[menu][i] == -1) continue;
			GameCanvasScreen.menuTexts[text] = new BitmapText(loadTextLines(16 + this.settings[0], menuItemIds[menu][i], 1)[0]);
			menuWidth = Math.max(menuWidth, GameCanvasScreen.menuTexts[text].width());
			++text;
		}
		// 16 pixels of padding on each side; paint draws the text at x + 16.
		menuWidth += 32;
	}
	
	/**
	 * keysPressed press bits are zeroed at the end, so a press acts for one update only.
	 */
	public final void runPhase(final byte layer)
	{
		//allow exiting while loading
		if (layer < 2 && (keysPressed & 0x20000000L) != 0L) quit();
		
		//skip one update so the story screen gets painted before loading
		if (skipNextTick)
		{
			skipNextTick = false;
			return;
		}
		
		switch (layer)
		{
		case 0:
			startTracking();
			System.out.println("ProgressBarcurrent " + tickCount);
			
			stopTracking();
			// Phase 0 moves on to the splash at once, without waiting on tickCount.
			phaseTarget = 2;
			break;
			
		case 2:
			//splash time left: count down
			if (GameCanvasScreen.timer > 0)
			{
				timer -= frameTime;
				// Crossing zero requests one repaint, which swaps the splash image.
				if (GameCanvasScreen.timer <= 0) repaintNeeded = true;
				break;
			}
			//timer is running negative, heed input or advance to main menu
			timer -= frameTime;
			// After the 2-second countdown the second image stays until a key in 0x40200100 is
			// pressed or timer falls to -10000, ten seconds later.
			if (GameCanvasScreen.timer > -10000 && (keysPressed & 0x40200100L) == 0L) break;
			
			phaseTarget = 3;
			break;
			
		case 3:
			handleMenuInput(false);
			// Main menu: option 0 opens phase 7, option 1 the link screen 16, and the three
			// shifting option indexes open 4, 12 and 5.
			if ((keysPressed & 0x200100L) != 0L)
			{
				if (selectedIndex == 0) phaseTarget = 7;
				else if (selectedIndex == firstOptionIndex) phaseTarget = 4;
				else if (selectedIndex == secondOptionIndex) phaseTarget = 12;
				else if (selectedIndex == thirdOptionIndex) phaseTarget = 5;
				else if (selectedIndex == 1) phaseTarget = 16;
			}
			
			keysPressed = 0;
			break;
			
		case 4:
			handleMenuInput(true);
			if ((keysPressed & 0x200100L) != 0L) switch (selectedIndex)
			{
			case 0:
				phaseTarget = 11;
				break;
			case 1:
				phaseTarget = 14;
				break;
			case 2:
				phaseTarget = 13;
				break;
			}
			
			keysPressed = 0;
			break;
			
		case 5:
			handleMenuInput(true);
			if ((keysPressed & 0x200100L) != 0L) switch (selectedIndex)
			{
			case 0:
				// Quit confirmation reached from the pause menu: option 0 abandons the level
				// through phase 8 with showStory false, which reloads the save and shows the main
				// menu. From any other phase it calls quit.
				if (6 == nextScreens[phase - 3])
				{
					showStory = false;
					phaseTarget = 8;
				}
				else quit();
				break;
				
			case 1:
				// Option 1 goes back to the phase stored in nextScreens[2] when phase 5 was
				// entered.
				phaseTarget = nextScreens[phase - 3];
				break;
			}
			
			keysPressed = 0;
			break;
			
		case 6:
			handleMenuInput(true);
			if ((keysPressed & 0x200100L) != 0L) switch (selectedIndex)
			{
			case 0:
				phaseTarget = 9;
				break;
				
			case 1:
				phaseTarget = 5;
				break;
			}
			
			keysPressed = 0;
			break;
			
		case 7:
			handleMenuInput(true);
			if ((keysPressed & 0x200100L) != 0L)
			{
				// With no saved level only one option is listed, selectedIndex stays 0 and a new
				// game starts directly; otherwise option 1 goes through page 15.
				if (selectedIndex == 1) phaseTarget = 15;
				else
				{
					showStory = true;
					phaseTarget = 8;
				}
			}
			
			keysPressed = 0;
			break;
			
		case 8:
			startGame();
			break;
			
		case 9:
			updateGame();
			break;
			
		case 10:
			updateDying();
			break;
			
		case 11:
			updateHighScores();
			break;
			
		case 15:
			//start over from the first level
			if ((keysPressed & 0x20000000L) != 0L)
			{
				// Page 15's extra key restarts at level 0; there is no break, so it also gets the
				// scroll and back handling below.
				savedLevel = 0;
				showStory = true;
				phaseTarget = 8;
			}
			
		case 12:
		case 13:
		case 14:
			if ((keysPressed & keyMask5) != 0L)
			{
				// The pre-decrement and pre-increment change scrollOffset before the clamp,
				// keeping it within 0 to maxScroll.
				scrollOffset = (byte) Math.max(--scrollOffset, 0);
			}
			if ((keysPressed & keyMask8) != 0L)
			{
				scrollOffset = (byte)  Math.min(++scrollOffset, maxScroll);
			}
			
			if ((keysPressed & 0x40000000L) != 0L)
			{
				// Back leads from page 12 to the main menu, from 15 to phase 7, and from 13 or 14
				// to phase 4.
				if (12 == layer) phaseTarget = 3;
				else if (15 == layer) phaseTarget = 7;
				else phaseTarget = 4;
			}
			repaintNeeded = true;
			break;
			
		case 16:
			// On the "NO" screen only the 0x40000000 key leaves.
			if ((keysPressed & 0x20000000L) != 0L && !"NO".equals(wapLink)) phaseTarget = 3;
			//handle select button
			if ((keysPressed & 0x40000000L) != 0L)
			{
				if (!"NO".equals(wapLink))
				{
					try
					{
						// platformRequest returning true means the request is served only after
						// the MIDlet exits, so the app is shut down; otherwise control falls back
						// to the main menu.
						if (app.platformRequest(wapLink)) quit();
					}
					catch (final ConnectionNotFoundException e)
					{
						e.printStackTrace();
					}
				}
				
				phaseTarget = 3;
			}
			repaintNeeded = true;
			break;
		}
		
		// Clears any press bits the phase did not consume.
		keysPressed = 0;
	}
	
	/**
	 * Releases what the phase created, before the next phase's switchPhase runs.
	 */
	public final void exitPhase(final byte layer)
	{
		switch (layer)
		{
		case 2:
			// The font images are loaded only after the splash images have been dropped.
			loadingImages = GameCanvasScreen.clearImages(loadingImages);
			GameCanvasScreen.wrappedLines = null;
			System.gc();
			
			//ensure loading images are released
			try
			{
				Thread.sleep(500);
			}
			catch (final InterruptedException e)
			{
				e.printStackTrace();
			}
			
			//load font textures
			fontImages = loadImageSet(2, 1, 2);
			System.out.println("------- imgFont OK");
			// fontOffsets[0] and [1] are the two tables from loadOffsets passed to
			// BitmapText.setupFont.
			fontOffsets = loadOffsets(2, 0);
			System.out.println("------- offFont OK");
			
			//init ImageString library
			PackedImageLoader.reset();
			BitmapText.initArrays();
			BitmapText.setupFont(0, fontImages, BitmapText.appendAlphabet(new byte[]
			{
				43, 35, 42
			}), fontOffsets[0], fontOffsets[1], 6);
			BitmapText.resetSpacing();
			System.out.println("------- ImageString init OK");
			return;
			
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
			// All menu phases share menuTexts.
			menuTexts = releaseTexts(menuTexts);
			return;
			
		case 8:
			textLines = releaseTexts(textLines);
			waveTexts = releaseTexts(waveTexts);
			return;
			
		case 10:
			// Leaving game over writes level 0 and score 0 to "Savegame"; "GameOptions" is
			// untouched.
			resetSave();
			return;
			
		case 11:
			clearHighScores();
			return;
			
		case 13:
			// The credits page also drops wrappedLines and then falls through to release
			// textLines.
			GameCanvasScreen.wrappedLines = null;
		case 12:
		case 14:
		case 15:
			textLines = releaseTexts(textLines);
			return;
			
		case 16:
			GameCanvasScreen.wapImage = GameCanvasScreen.emptyImage();
			GameCanvasScreen.wapTexts = null;
			break;
		}
	}
	
	public final void paintPhaseContent(final Graphics graphics, final byte layer)
	{
		// Phases 0 and 1 share the white background with the centred image, redrawn only when
		// repaintNeeded.
		if (this.repaintNeeded && layer < 2)
		{
			graphics.setColor(0xFFFFFF);
			graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
			graphics.drawImage(bgImages[0], this.screenWidth >> 1, backgroundY, Graphics.HCENTER | Graphics.TOP);
		}
		
		final int xcenter = this.screenWidth >> 1;
		switch (layer)
		{
		case 0:
			if (this.repaintNeeded)
			{
				final int y = progressTop + 5;
				graphics.setColor(0);
				graphics.drawString(texts[0], this.screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString(texts[1], this.screenWidth >> 1, y + this.fontHeight, Graphics.TOP | Graphics.HCENTER);
				
				graphics.setColor(0xFF0000);
				// The outline starts one pixel left of the fill, at a quarter of the screen width,
				// and is half the screen wide.
				graphics.drawRect((this.screenWidth >> 2) - 1, progressTop, xcenter, 5);
				
			}
			graphics.setColor(0xFF0000);
			// Fill width grows with tickCount and reaches the cap progressMaxWidth at tickCount
			// 219.
			graphics.fillRect(this.screenWidth >> 2, progressTop, Math.min(progressMaxWidth, tickCount * progressMaxWidth / progressMax), 3);
			return;
			
		case 2:
			if (!this.repaintNeeded) break;
			graphics.setColor(0xFFFFFF);
			graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
			if (GameCanvasScreen.timer > 0)
			{
				// Puts the image at half the screen height, raised when the text lines plus half
				// the image would not fit below it.
				int y = Math.min(this.screenHeight >> 1, this.screenHeight - (this.fontHeight * GameCanvasScreen.wrappedLines.size()) - (GameCanvasScreen.loadingImages[1].getHeight() >> 1));
				graphics.drawImage(GameCanvasScreen.loadingImages[1], this.screenWidth >> 1, y + 15, Graphics.HCENTER | Graphics.VCENTER);
				
				y += GameCanvasScreen.loadingImages[1].getHeight();
				graphics.setColor(0);
				for (int j = 0; j < GameCanvasScreen.wrappedLines.size(); ++j)
				{
					graphics.drawString((String) GameCanvasScreen.wrappedLines.elementAt(j), this.screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
					y += this.fontHeight;
				}
				return;
			}
			// After the countdown only loadingImages[0] is drawn, centred.
			graphics.drawImage(GameCanvasScreen.loadingImages[0], this.screenWidth >> 1, this.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
			return;
			
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		{
			// Menus redraw only when a repaint was requested, since nothing in them animates.
			if (!repaintNeeded) break;
			
			// Three nested fills, inset 0, 10 and 20 pixels, form the framed background.
			graphics.setColor(0x17214B);
			graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
			
			graphics.setColor(0x111838);
			graphics.fillRect(10, 10, this.screenWidth - 20, this.screenHeight - 20);
			
			graphics.setColor(0x090D1E);
			graphics.fillRect(20, 20, this.screenWidth - 40, this.screenHeight - 40);
			
			// The shift binds after the subtraction, so this is (screenWidth - menuWidth) >> 1.
			// Example: a 176-pixel screen and a 100-pixel menu give 38.
			int x = this.screenWidth - menuWidth >> 1;
			int y = this.screenHeight - (menuTexts.length * menuItemHeight) >> 1;
			
			for (int i = 0; i < menuTexts.length; ++i)
			{
				int yPos = 0;
				graphics.setColor(0x88E3);
				// Row 0 is the title, drawn 2 pixels higher in its own colour; the highlighted row
				// is selectedIndex + 1.
				if (0 == i)
				{
					yPos = -2;
					graphics.setColor(0xFFDCC2);
				}
				else if (i == selectedIndex + 1) graphics.setColor(0x65BAFF);
				
				//button border
				graphics.fillRect(x, y + yPos, menuWidth, menuItemHeight);
				graphics.drawRect(x, y + yPos, menuWidth - 1, menuItemHeight - 1);
				
				//skip resume game if save level 0 reached
				if (7 == layer && 0 == savedLevel && i == 1)
				{
					// Phase 7 without a save draws the third text in the second slot and stops,
					// matching the single option handleMenuInput allows there.
					BitmapText.draw(graphics, menuTexts[i + 1], x + 16, y + yPos, Graphics.TOP | Graphics.LEFT);
					break;
				}
				
				//all others
				BitmapText.draw(graphics, menuTexts[i], x + 16, y + yPos, Graphics.TOP | Graphics.LEFT);
				
				y += menuItemHeight;
			}
			break;
		}
			
		case 8:
		{
			++timer;
			// timer cycles 0 to 4 once per paint, so between 0 and 4 boxes are lit.
			timer %= 5;
			graphics.setColor(0x0);
			graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
			
			// The shift binds last: (screenHeight - lines × lineHeight) >> 1 centres the text
			// block.
			int yPos = this.screenHeight - (GameCanvasScreen.textLines.length * BitmapText.getFontHeight()) >> 1;
			for (int i = 0; i < GameCanvasScreen.textLines.length; ++i)
			{
				BitmapText.draw(graphics, GameCanvasScreen.textLines[i], this.screenWidth >> 1, yPos, Graphics.HCENTER | Graphics.TOP);
				yPos += BitmapText.getFontHeight();
			}
			
			//busy indicator: 4 boxes in the bottom right corner
			int x = this.screenWidth - 4;
			final int y = this.screenHeight - 4;
			for (int i = 0; i < 4; ++i)
			{
				drawCheckbox(graphics, x, y, i < timer);
				x -= 8;
			}
			
			return;
		}
			
		case 9:
			paintGame(graphics);
			return;
			
		case 10:
			paintDeath(graphics);
			return;
			
		case 11:
			paintHighScores(graphics);
			return;
			
		case 12:
		case 13:
		case 14:
		case 15:
		{
			graphics.setColor(0x0);
			graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
			
			//plain text box (credits) or ImageString text
			if (13 == layer)
			{
				graphics.setColor(0x96DDFF);
				int i = scrollOffset;
				int yPos = 10;
				while (i < GameCanvasScreen.wrappedLines.size())
				{
					// Plain-font lines stop one line height above the 10-pixel bottom margin so
					// none is cut off.
					if (yPos >= this.screenHeight - 10 - this.fontHeight) break;
					graphics.drawString((String) GameCanvasScreen.wrappedLines.elementAt(i), xcenter, yPos, Graphics.HCENTER | Graphics.TOP);
					++i;
					yPos += this.fontHeight;
				}
			}
			else
			{
				int i = scrollOffset;
				int yPos = 10;
				while (i < textLines.length)
				{
					if (yPos >= this.screenHeight - 10) break;
					BitmapText.draw(graphics, GameCanvasScreen.textLines[i], xcenter, yPos - 4, Graphics.HCENTER | Graphics.TOP);
					++i;
					yPos += BitmapText.getFontHeight();
				}
			}
			// The arrows show that more lines lie above or below.
			if (0 != scrollOffset) drawArrow(graphics, xcenter, 0, true);
			if (scrollOffset != maxScroll) drawArrow(graphics, xcenter, this.screenHeight, false);
			return;
		}
			
		case 16:
			graphics.setColor(0);
			graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
			graphics.drawImage(wapImage, this.screenWidth >> 1, this.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
			
			// option links text
			if (!"NO".equals(wapLink))
			{
				// The first two option texts go in the bottom right and bottom left corners.
				BitmapText.draw(graphics, wapTexts[0], this.screenWidth - 1, this.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
				BitmapText.draw(graphics, wapTexts[1], 1, this.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
			}
			break;
		}
	}
	
	/**
	 * Draws a filled 9-pixel-wide triangle as five lines that shrink by one pixel at each end: up
	 * arrows start 5 pixels below y and rise to the tip, down arrows start 5 above y and descend.
	 * Its left edge, not its centre, sits at left.
	 */
	private static final void drawArrow(final Graphics graphics, final int left, int y, final boolean up)
	{
		graphics.setColor(0xFFAF74);
		
		int fromX = left;
		int toX = left + 9 - 1;
		y += up ? 5 : - 5 ;
		while (fromX <= toX)
		{
			graphics.drawLine(fromX++, y, toX--, y);
			if (up) --y;
			else ++y;
		}
	}
	
	/**
	 * Draws an 8 by 8 box centred on (x, y), green when filled.
	 */
	private static void drawCheckbox(final Graphics graphics, int x, int y, final boolean filled)
	{
		// box border
		final int size = 8;
		x -= 4;
		y -= 4;
		graphics.setColor(filled ? 0x63FF63 : 0x60A7);
		graphics.fillRect(x, y, size, size);
		
		graphics.setColor(0x63C0FF);
		graphics.drawRect(x, y, size - 1, size - 1);
	}
	
	/**
	 * Moves the menu selection and handles the back and quit keys; leftRight enables the back key.
	 */
	private static void handleMenuInput(final boolean leftRight)
	{
		//the continue option is hidden without a saved level
		final int count = menuTexts.length + (phase == 7 && savedLevel == 0 ? -1: 0);
		if ((keysPressed & keyMask5) != 0L)
		{
			// Selection wraps over count - 1 options because row 0 is the title. Example with
			// count 6: up from 0 gives (0 + 4) % 5 = 4, down from 4 gives 0.
			selectedIndex = (selectedIndex + count - 2) % (count - 1);
			repaintNeeded = true;
			// Each branch zeroes keysPressed so one press is not handled again by a later branch or by
			// runPhase.
			keysPressed = 0;
		}
		if ((keysPressed & keyMask8) != 0L)
		{
			selectedIndex = (selectedIndex + 1) % (count - 1);
			repaintNeeded = true;
			keysPressed = 0;
		}
		if (leftRight && (keysPressed & 0x40000000L) != 0L)
		{
			// From the pause menu back resumes the game; elsewhere it follows nextScreens.
			if (phase == 6) phaseTarget = 9;
			else phaseTarget = nextScreens[phase - 3];
			keysPressed = 0;
		}
		if ((keysPressed & 0x20000000L) != 0L)
		{
			// The 0x20000000 key opens the quit confirmation, and pressed again there calls quit.
			if (phase == 5) quit();
			else
			{
				phaseTarget = 5;
				keysPressed = 0;
			}
		}
	}
	
	/**
	 * Always sets phaseTarget, so it builds a level once and moves to phase 9, or with showStory
	 * false reloads the save and leaves for the main menu.
	 */
	private void startGame()
	{
		startTracking();
		// Frees the previous level's data before the loads below.
		releaseGameResources();
		if (showStory)
		{
			if (savedLevel == 0) score = 0;
			// Saving here lets a later continue resume this level with the score it started with.
			saveGame();
			
			actors = new Vector();
			particles = new Vector();
			
			initBlocks();
			//calculate screen clip
			final int startX = (this.screenWidth - GameCanvasScreen.mapPixelWidth) >> 1;
			final int startY = this.screenHeight - GameCanvasScreen.mapPixelHeight;
			mapStartCol = Math.max(-startX / tileSize, 0);
			mapStartRow = Math.max(-startY / tileSize, 0);
			mapStartX = startX + (mapStartCol * tileSize);
			mapStartY = startY + (mapStartRow * tileSize);
			// Centres the 160-pixel, ten-column field; a 128-pixel screen gives -16, which puts
			// field column 0 (pixels -16 to 0) off screen.
			hudOffsetX = (this.screenWidth - (10 * tileSize)) >> 1 ;
			
			//HUD
			System.out.println("LOAD HUD");
			hudImages = loadImageSeries(8, 0, 2);
			energyText = new BitmapText(2);
			scoreLabel = new BitmapText("SCORE:");
			// energyText and scoreText are rewritten digit by digit over their whole length by
			// setNumber each update.
			scoreText = new BitmapText(7);
			
			//passable/takeable items
			System.out.println("LOAD TAKEABLES");
			takeableImages = loadImageSeries(9, 0, 8);
			
			//characters
			System.out.println("LOAD CHARACTERS");
			characterImages = new Image[3][2][0];
			characterImages[0] = loadImageSet2D(5, 0, 1);
			// Enemy sprites come from entry 3 + savedLevel, so each level has its own set.
			characterImages[1] = loadImageSet2D(5, 2, 3 + savedLevel);
			
			//frame offsets for animations
			Unit.frameOffsets = new int[2][][];
			// One offset table per actor type: 0 for the player, 1 for enemies.
			Unit.loadFrameOffsets(loadBinaryByIds(1, 0), 0);
			Unit.loadFrameOffsets(loadBinaryByIds(1, 1), 1);
			
			//map tileset
			System.out.println("LOAD TILES");
			tileImages = loadImageSet(6, 0, 1);
			
			//coins and explosions
			System.out.println("LOAD EFFECTS");
			coinImages = loadImageSeries(7, 0, 1);
			explosionImages = loadImageSeries(7, 1, 5);
			
			// The player starts at column 5, row 1, with health 40, the cap used by pickups and
			// the health bar.
			player = new Unit((byte) 0, 5, 1 );
			player.health = 40;
			player.facing = 1;
			player.setState((byte) 0, true, true);
			energy = 12;
			
			actors.removeAllElements();
			actors.addElement(player);
			Unit.aiEnabled = true;
			
			player.update(frameTime);
			
			PackedImageLoader.reset();
			// Starting at -1 makes the first step need 2001 ms: with 50 ms frames the 41st update
			// (2049) spawns it.
			spawnTimer = -1; // first wave delayed 2 seconds
			spawnIndex = 0;
			waveIndex = 0;
			waveComplete = false;
		
			BitmapText.resetLayout();
			phaseTarget = 9;
		}
		//no game to start: back to the main menu
		else
		{
			// The saved level and score are reloaded, dropping progress made since the last save.
			loadSave();
			BitmapText.resetSpacing();
			phaseTarget = 3;
		}
		stopTracking();
	}
	
	/**
	 * Drops references to all per-level data.
	 */
	private static void releaseGameResources()
	{
		actors = null;
		particles = null;
		releaseBlocks();
		energyText = null;
		scoreLabel = null;
		scoreText = null;
		characterImages = releaseCharacterImages(characterImages);
		Unit.frameOffsets = null;
		tileImages = GameCanvasScreen.clearImages(tileImages);
		coinImages = null;
		explosionImages = GameCanvasScreen.clearImages(explosionImages);
	}
	
	/**
	 * Clears each inner image array through clearImages and returns null so the caller resets its
	 * field in one assignment.
	 */
	private static Image[][][] releaseCharacterImages(final Image[][][] imageSets)
	{
		if (null != imageSets)
		{
			for (int i = 0; i < imageSets.length; ++i)
			{
				if (null == imageSets[i]) continue;
				
				for (int j = 0; j < imageSets[i].length; ++j)
				{
					imageSets[i][j] = GameCanvasScreen.clearImages(imageSets[i][j]);
				}
			}
		}
		return null;
	}
	
	private static void showGameOver()
	{
		// Stores the final score and keeps its rank 0 to 2, or -1, for the blinking entry on the
		// high score page.
		newScoreRank = saveScore(score);
		
		//add text line
		GameCanvasScreen.textLines = new BitmapText[1];
		GameCanvasScreen.textLines[0] = new BitmapText(
		         loadTextLines(16 + settings[0], 26, 1)[0]);
	}
	
	private static void resetSave()
	{
		textLines = releaseTexts(textLines);
		//erase save game record while preserving controls/sound config
		savedLevel = 0;
		score = 0;
		saveGame();
	}
	
	private static void updateDying()
	{
		// Keeps the player's animation running behind the game-over text.
		player.update(frameTime);
		
		//show high scores on key press
		if ((keysPressed & 0x40200100L) != 0L) phaseTarget = 11;
		repaintNeeded = true;
	}
	
	private static void paintDeath(final Graphics graphics)
	{
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		
		player.draw(graphics);
		
		BitmapText.draw(graphics, textLines[0], screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
	}
	
	/**
	 * Builds the phase 11 score page: saveScore(-1) rebuilds highScoreTexts from the stored list,
	 * and -1 is never inserted while the stored scores are zero or more.
	 */
	private static void showHighScores()
	{
		//build the high score texts without adding a score
		saveScore(-1);
		
		//the title and rank numbers
		timer = 0;
		String information = loadTextLines(16 + settings[0], 27, 1)[0] + "\n";
		// The rank lines "1.", "2.", "3." follow the title; paintHighScores reads them as
		// textLines[1] to [3], so each has to wrap to one line.
		for (int j = 1; j <= 3; ++j)
		{
			information += Integer.toString(j) + '.' + "\n";
		}
		textLines = BitmapText.wrapText(information, screenWidth);
	}
	
	private static void clearHighScores()
	{
		// Clears the rank so later visits show no blinking entry.
		newScoreRank = -1;
		highScoreTexts = releaseTexts(highScoreTexts);
		textLines = releaseTexts(textLines);
	}
	
	private static void paintHighScores(final Graphics graphics)
	{
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		int centerX = screenWidth >> 1;
		
		int y = BitmapText.getFontHeight();
		BitmapText.draw(graphics, textLines[0], centerX, y, Graphics.HCENTER | Graphics.VCENTER);
		
		y += BitmapText.getFontHeight() >> 1;
		// Centres the three rows in the space under the title. Example: line height 10, screen
		// 160: y goes 10, 15, then + (160 - 15 - 30) >> 1 = 57, so rows land at 72, 82 and 92.
		y += (screenHeight - y - (3 * BitmapText.getFontHeight())) >> 1;
		for (int i = 0; i < 3; ++i)
		{
			//draw rank numbers
			BitmapText.draw(graphics, textLines[i + 1], centerX - 27, y, Graphics.VCENTER | Graphics.LEFT);
			
			//blink the new score
			if (i != newScoreRank || timer < 900) BitmapText.draw(graphics, GameCanvasScreen.highScoreTexts[i], centerX + 27, y, Graphics.VCENTER | Graphics.RIGHT);
			// Rank numbers sit 27 pixels left of centre and scores end 27 pixels right of it.
			y += BitmapText.getFontHeight();
		}
	}
	
	private static void updateHighScores()
	{
		timer += frameTime;
		// timer loops 0 to 999 ms; the new score is hidden while it is 900 or more, a 100 ms blink
		// each second.
		timer %= 1000;
		
		//coming from a game: any key leads back to the main menu
		if (showStory)
		{
			// After a game any key in the mask leaves through phase 8 with showStory false,
			// landing on the main menu; otherwise only the 0x40000000 key returns to phase 4.
			if ((keysPressed & 0x40200100L) != 0L)
			{
				showStory = false;
				phaseTarget = 8;
			}
		}
		else if ((keysPressed & 0x40000000L) != 0L) phaseTarget = 4;
		repaintNeeded = true;
	}
	
	/**
	 * Applies the player's attack, picks up the item under the player, and turns held and pressed
	 * keys into moves, target switches and attacks.
	 */
	private static void updatePlayer()
	{
		//attack target on anim frame 3
		if (player.getFinishedState() == 0x03)
		{
			// hitTarget must be set by the time the attack reaches state 3.
			hitTarget.takeDamage((byte) 1, Unit.levelFor(player.type));
			
			//spawn debris particles, centered on target actor
			final int x = hitTarget.pixelX >> 8;
			// Debris goes at the target's pixel column and at rowToY of its row minus the
			// body height, jittered by -5 to 4 pixels on each axis.
			final int y = rowToY(hitTarget.row) - player.getBodyHeight();
			spawnParticle((byte) 2, x + (Math.abs(random.nextInt()) % 10 - 5),
			              y + (Math.abs(random.nextInt()) % 10 - 5));
			hitTarget = null;
			player.advanceHeld();
		}
		
		// collect taken items
		switch (getBlockState(player.col, player.row))
		{
		// Example for item 3: at level index 2 the bonus is 1000 × 3 = 3000.
		case 1:
			energy = (byte) Math.min(99, energy + 5);
			break;
			
		case 2:
			hitBlock(player.col, player.row);
			break;

		case 3:
			score +=  (1000 * (1 + savedLevel));
			break;
			
		case 4:
			player.health = (byte) Math.min(40, player.health + 5);
			break;
		}
		// The cell is always cleared, which also resets its timer, so an item is taken only once.
		setBlockState((byte) 0, player.col, player.row);
		
		//handle directional input via button directions
		if ((keysHeld & keyMask7) != 0L && player.pixelX >> 8 < screenWidth - 10 + (GameCanvasScreen.fieldPixelWidth - screenWidth >> 1))
		{
			// Moves stay 10 pixels inside the visible part of the 160-pixel field: on a 128-pixel
			// screen the visible span is 16 to 144, so the player stays between 26 and 134.
			player.requestMove(1, true);
		}
		if ((keysHeld & keyMask6) != 0L && player.pixelX >> 8 > (GameCanvasScreen.fieldPixelWidth - screenWidth >> 1) + 10)
		{
			player.requestMove(-1, true);
		}
		
		//cycle attack target row
		if ((keysPressed & keyMask5) != 0L && player.row == 1) player.lockTarget(-1);
		// The target can only switch toward the other of the two rows.
		if ((keysPressed & keyMask8) != 0L && player.row == 0) player.lockTarget(1);

		//attack
		if ((keysPressed & 0x200100L) != 0L)
		{
			player.attackNearest();
		}
	}
	
	/**
	 * Each set bit of a waveSpawns step spawns one enemy: 1 at column 0 row 1, 2 at column 0 row
	 * 0, 4 at column 9 row 1, 8 at column 9 row 0. Example: 12 spawns two on the right, 15 one at
	 * each of the four spots.
	 */
	private static void spawnForWave(final byte spawnBits)
	{
		if (0 != (spawnBits & 1)) spawnEnemy(0, 1);
		if (0 != (spawnBits & 2)) spawnEnemy(0, 0);
		if (0 != (spawnBits & 4)) spawnEnemy(9, 1);
		if (0 != (spawnBits & 8)) spawnEnemy(9, 0);
	}
	
	private static void spawnEnemy(final int col, final int row)
	{
		// Type 1 units join actors and are updated, sorted and painted together with the player.
		final Unit enemy = new Unit((byte) 1, col, row);
		actors.addElement(enemy);
	}
	
	//-------------------------------------------------------------------------------
	//--------------------------------- game state ----------------------------------
	//-------------------------------------------------------------------------------
	
	/**
	 * Restores level and score from the "Savegame" record. Both start
	 * out at 0 if there is no record.
	 */
	private static void loadSave()
	{
		//read save game record
		savedLevel = 0;
		score = 0;
		byte[] record;
		
		if (null != (record = readRecord("Savegame")))
		{
			savedLevel = record[0];
			// Example: score 1000 is stored as bytes -24, 3, 0, 0; & 0xFF turns -24 back into 232,
			// and 232 + 3 × 256 = 1000.
			for (int i = 0; i < 4; ++i) score |= (record[1 + i] & 0xFF) << (i << 3); //int stored as byte array, little endian
		}
	}
	
	private static void saveGame()
	{
		//build save game data set
		final byte[] record = new byte[1 + 4];
		// Record layout: byte 0 is the level, bytes 1 to 4 the score.
		record[0] = savedLevel;
		for (int i = 0; i < 4; ++i) record[1 + i] = (byte) ((score >> (i << 3)) & 0xFF); //int stored as byte array, little endian
		
		//write record
		System.out.println("save game " + savedLevel + "(" + score + ")");
		// Debug output only; the write below is the same either way.
		for (int i = 0; i < record.length; ++i) System.out.println("\t" + record[i]);
		writeRecord("Savegame", record);
	}
	
	/**
	 * Phase 9 update: runs the wave schedule, the player, enemies, item cells and particles, then
	 * sorts actors and refreshes the HUD digits.
	 */
	private static void updateGame()
	{
		if (waveComplete)//level complete: continue on any key once the animation is done
		{
			timer += frameTime;
			// Loops 0 to 1999 ms; paintGame shows the hint while it is 1500 or less.
			timer %= 2000;
			player.update(frameTime);
			// The next level starts only after the player's state 6 animation is done and a key is
			// pressed.
			if (player.getFinishedState() != -1 && keysPressed != 0)
			{
				showStory = true;
				phaseTarget = 8;
			}
		}
		else
		{
			//advance spawn
			if (spawnIndex < waveSpawns[waveIndex].length)
			{
				spawnTimer += frameTime;
				// A wave's first step waits 2000 ms and later steps 1000 ms each; zero bytes spawn
				// nothing but still take a second, spacing out the groups.
				if ((spawnIndex == 0 && spawnTimer >= 2000) || (spawnIndex > 0 && spawnTimer >= 1000))
				{
				
					System.out.println("spawn enemies: " + waveIndex + "," + spawnIndex);
					spawnForWave(waveSpawns[waveIndex][spawnIndex++]);
					spawnTimer = 0;
				}
			}
			//wave over (only the player left), advance
			else if (actors.size() == 1)
			{
				//level complete
				if (++waveIndex == waveSpawns.length)
				{
					player.setState((byte) 6, true, true);
					
					waveComplete = true;
					++savedLevel;
					// Clearing level index 9 raises savedLevel to 10 and goes straight to game
					// over, phase 10, without the level-complete texts.
					if (savedLevel == 10) phaseTarget = 10;
					else
					{
						//level complete texts
						textLines = BitmapText.wrapText(loadTextLines(16 + settings[0], 28, 1)[0], screenWidth);
						waveTexts = BitmapText.wrapText(loadTextLines(16 + settings[0], 31, 1)[0], screenWidth);
						timer = 0;
					}
				}
				else
				{
					System.out.println("next wave " + waveIndex);
					// The next wave's first step again waits the full 2000 ms.
					spawnTimer = 0;
					spawnIndex = 0;
				}
			}
			
			// updatePlayer runs before the actor loop, so pickups and hits land before this
			// update's dead enemies are purged.
			updatePlayer();
			// Either key bit in 0x60000000 pauses.
			if ((keysPressed & 0x60000000L) != 0L)
			{
				phaseTarget = 6;
			}
			
			//purge dead enemies
			for (int i = 0; i < actors.size(); ++i)
			{
				final Unit actor = getActor(actors, i);
				// The player is in actors too, so it is updated here besides the key handling
				// above.
				actor.update(frameTime);
				//remove dead enemies after anim complete
				if (actor.health == 0 && actor.getFinishedState() != -1)
				{
					//enemies leave blocks when destroyed
					actors.removeElementAt(i--);
					// The drop roll uses the dead enemy's last cell; the i-- above keeps the loop
					// on the element moved into the freed slot.
					randomizeBlock(actor.col, actor.row);
				}
			}
			
			updateBlocks();
		}
		
		//update active particles
		for (int i = 0; i < particles.size(); ++i)
		{
			final Particle part = getParticle(particles, i);
			part.update(frameTime);
			// Same i-- pattern as the actor loop.
			if (!part.alive) particles.removeElementAt(i--);
		}
		
		// Sorting after all updates lets paint draw row 0 first and row 1 over it.
		sortActors(actors);
		
		//update HUD counters
		setNumber(energyText, energy);
		setNumber(scoreText, score);
	}
	
	/**
	 * Example: length 7 and 12345 give "0012345"; digits beyond the length are dropped.
	 */
	private static void setNumber(final BitmapText text, int value)
	{
		//write the digits right to left, padded with '0'
		for (byte j = (byte) (text.length() - 1); j >= 0; --j)
		{
			text.setCharAt(j, (char) ('0' + value % 10));
			value /= 10;
		}
	}
	
	private static void paintGame(final Graphics graphics)
	{
		//black out the screen
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		
		// Paint order: tiles, item cells, actors in row order, particles, level-complete texts,
		// then the HUD on top.
		paintTiles(graphics);
		paintBlocks(graphics);
		
		for (int i = 0; i < actors.size(); ++i) getActor(actors, i).draw(graphics);

		for (int i = 0; i < particles.size(); ++i) getParticle(particles, i).render(graphics);
		
		//level complete text
		if (waveComplete && null != textLines)
		{
			int x = screenWidth >> 1;
			int y = screenHeight - (GameCanvasScreen.textLines.length * BitmapText.getFontHeight()) >> 1;
			for (int i = 0; i < GameCanvasScreen.textLines.length; ++i)
			{
				BitmapText.draw(graphics, GameCanvasScreen.textLines[i], x, y, Graphics.TOP | Graphics.HCENTER);
				y += BitmapText.getFontHeight();
			}
			//blinking hint at the bottom
			if (waveTexts != null && timer <= 1500)
			{
				// The hint block ends one line above the bottom edge.
				y = screenHeight - (BitmapText.getFontHeight() * (waveTexts.length + 1));
				for (int i = 0; i < waveTexts.length; ++i)
				{
					BitmapText.draw(graphics, GameCanvasScreen.waveTexts[i], x, y, Graphics.TOP | Graphics.HCENTER);
					y += BitmapText.getFontHeight();
				}
			}
		}
		
		paintHud(graphics);
	}
	
	private static void paintHud(final Graphics graphics)
	{
		//attribute icon + bar
		graphics.drawImage(hudImages[0], 1, 1, 0);
		// The bar starts two pixels right of the icon and runs to two pixels from the right edge.
		int x = 1 + hudImages[0].getWidth() + 2;
		paintHealthBar(graphics, x, 1);
		
		//score label below the bar
		BitmapText.draw(graphics, scoreLabel, x, 6, Graphics.TOP | Graphics.LEFT);
		
		//score right aligned to margin
		x = screenWidth - 2;
		// The score is right-aligned at the same height as the label.
		BitmapText.draw(graphics, scoreText, x, 6, Graphics.TOP | Graphics.RIGHT);
		
		//energy counter in the bottom left corner
		final int y = screenHeight - 1;
		graphics.drawImage(hudImages[1], 1, y, Graphics.BOTTOM | Graphics.LEFT);
		x = 1 + (hudImages[1].getWidth() + 1);
		// The energy digits are centred on the icon's vertical middle.
		BitmapText.draw(graphics, energyText, x, y - (hudImages[1].getHeight() >> 1), Graphics.VCENTER | Graphics.LEFT);
	}
	
	/**
	 * Shows player.health out of 40: on a 100-pixel bar, health 20 fills 50 pixels.
	 */
	private static void paintHealthBar(final Graphics graphics, final int x, final int y)
	{
		//background
		final int w = screenWidth - x - 2;
		final short h = 4;
		graphics.setColor(0);
		graphics.fillRect(x, y, w, h);
		
		//filled part scaled to the player's health
		final int fw = w * player.health / 40;
		// first color on top
		graphics.setColor(0x77EB9A);
		// Two one-pixel fill lines in two tones sit inside the one-pixel border.
		graphics.fillRect(x, y + 1, fw, 1);
		graphics.setColor(0x00AD3D);
		graphics.fillRect(x, y + 2, fw, 1);
		
		//border
		graphics.setColor(0x6FA9);
		graphics.drawRect(x, y, w - 1, h - 1);
	}

	private static Image[] loadImageSet(final int id, final int a, final int b)
	{
		// Entry b of resource id is the first loader argument and entry a the second.
		return PackedImageLoader.loadImages(loadBinaryByIds(id, b), loadBinaryByIds(id, a));
	}
	
	private static Image[][] loadImageSet2D(final int id, final int a, final int b)
	{
		return PackedImageLoader.loadImageSets(loadBinaryByIds(id, b), loadBinaryByIds(id, a));
	}
	
	/**
	 * Reads a big-endian short count, then count pairs of shorts split into two arrays; an
	 * IOException gives null.
	 */
	private static short[][] loadOffsets(final int id, final int b)
	{
		try
		{
			final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(loadBinaryByIds(id, b)));
			// Offset table
			final short[] offsetsX = new short[dis.readShort()];
			final short[] offsetsY = new short[offsetsX.length];
			
			for (int i = 0; i < offsetsX.length; ++i)
			{
				offsetsX[i] = dis.readShort();
				offsetsY[i] = dis.readShort();
			}
			
			return new short[][]
			         {
				offsetsX, offsetsY
			};
		}
		catch (final IOException e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	private static BitmapText[] releaseTexts(final BitmapText[] text)
	{
		if (null != text)
		{
			for (int i = 0; i < text.length; ++i) text[i] = null;
		}
		// Returns null so callers clear their field in the same assignment.
		return null;
	}
	
	//-------------------------------------------------------------------------------
	//------------------------------------ util -------------------------------------
	//-------------------------------------------------------------------------------
	public static byte directionOf(final int position, final boolean invert)
	{
		if (position == 0 && !invert) return 0;
		// Gives -1 or 1 by sign; zero gives 0, or 1 when invert is set.
		return position < 0 ? (byte) -1 : (byte) 1;
	}
	
	// first living actor on the given row within reach (excluding one instance)
	public static Unit findActor(final Vector list, final int type, final int team,
			final int col, final int row, final int reachLeft, final int reachRight, final Unit exclude)
	{
		// All matches share one row, so the winner is whichever sortActors left earliest in the
		// list, not the closest.
		Unit best = null;
		for (int i = 0; i < list.size(); ++i)
		{
			Unit curr;
			// type -1 and team -1 match anything; team is compared with Unit.teams of the
			// candidate's type, and the column window is inclusive.
			if ((curr = getActor(list, i)) == exclude
			        || !(curr.type == type || type == -1)
			        || !(Unit.teams[curr.type] == team || team == -1)
			        || curr.col < col - reachLeft
			        || curr.col > col + reachRight
			        || curr.row != row
			        || curr.health <= 0) continue;
			best = curr;
			break;
		}
		return best;
	}
	
	public static Unit getActor(final Vector list, final int index)
	{
		return (Unit) list.elementAt(index);
	}
	
	private static Particle getParticle(final Vector list, final int index)
	{
		return (Particle) list.elementAt(index);
	}
	
	//draw tile set tiles
	private static void paintTiles(final Graphics g)
	{
		// Rows run from mapStartRow to the last map row, columns from mapStartCol until x passes
		// the right screen edge or the last map column.
		int row = mapStartRow;
		for (int y = mapStartY; row < mapTiles.length; y += tileSize)
		{
			int col = mapStartCol;
			for (int x = mapStartX; x < screenWidth && col < mapTiles[row].length; x += tileSize)
			{
				g.drawImage(tileImages[mapTiles[row][col]], x, y, 0);
				++col;
			}
			++row;
		}
	}
	
	public static int rowToY(final int row)
	{
		// Example: 1 gives 16 + 11 = 27; rowOffsets has three entries, so row may range from -1
		// to 1.
		return (row * tileSize) + rowOffsets[row + 1];
	}
	
	public static int xToColumn(final int x)
	{
		// Pixel to field column, clamped to 0–9: 100 gives 6, 200 gives 9, -5 gives 0.
		return Math.max(0, Math.min(9, x / tileSize));
	}
	
	public static int yToRow(final int y)
	{
		// Pixel to map row, clamped to 0–9.
		return Math.max(0, Math.min(mapRows - 1, y / tileSize));
	}
	
	public static int screenX(final int x)
	{
		// Field x to screen x through hudOffsetX.
		return x + hudOffsetX;
	}
	
	public static int screenY(final int y)
	{
		// Field y 0 sits two tiles above the bottom edge: 128 on a 160-pixel screen.
		return (screenHeight - (tileSize << 1)) + y;
	}
	
	//selection sort by row, so lower rows are painted last
	private static void sortActors(final Vector list)
	{
		Unit temp;
		byte min;
		int minIndex;
		// Selection sort with swaps, so actors on the same row can change order between updates.
		for (int i = 0; i < list.size() - 1; ++i)
		{
			min = getActor(list, i).row;
			minIndex = i;
			for (int j = i + 1; j < list.size(); ++j)
			{
				if (getActor(list, j).row < min)
				{
					min = getActor(list, j).row;
					minIndex = j;
				}
			}
			if (minIndex != i)
			{
				temp = getActor(list, i);
				list.setElementAt(getActor(list, minIndex), i);
				list.setElementAt(temp, minIndex);
			}
		}
	}
	
	private static void initBlocks()
	{
		// Two rows by ten columns, matching the play field.
		GameCanvasScreen.blockStates = new byte[2][10];
		GameCanvasScreen.blockTimers = new int[2][10];
	}
	
	private static void releaseBlocks()
	{
		GameCanvasScreen.blockStates = null;
		GameCanvasScreen.blockTimers = null;
	}
	
	private static void updateBlocks()
	{
		for (int y = 0; y < GameCanvasScreen.blockTimers.length; ++y)
		{
			for (int x = 0; x < GameCanvasScreen.blockTimers[y].length; ++x)
			{
				// Timers run only for occupied cells.
				if (GameCanvasScreen.blockStates[y][x] == 0) continue;
				GameCanvasScreen.blockTimers[y][x] += frameTime;
				if (GameCanvasScreen.blockStates[y][x] == 2)
				{
					// A bomb (state 2) explodes after 5000 ms; other items vanish after 10000 ms.
					if (GameCanvasScreen.blockTimers[y][x] >= 5000) hitBlock(x, y);
				}
				else if (GameCanvasScreen.blockTimers[y][x] >= 10000)
				{
					setBlockState((byte) 0, x, y);
				}
			}
		}
	}
	
	private static void paintBlocks(final Graphics g)
	{
		// Cell centres start half a tile into the field. Example on a 128 by 160 screen: the first
		// centre is screenX(8) = -8, screenY(8) = 136.
		for (int y = 0, yPos = screenY((tileSize >> 1)); y < GameCanvasScreen.blockStates.length; ++y, yPos += tileSize)
		{
			for (int x = 0, xPos = screenX((tileSize >> 1)); x < GameCanvasScreen.blockStates[y].length; ++x, xPos += tileSize)
			{
				if (GameCanvasScreen.blockStates[y][x] == 0) continue;
				// Frame index is (state - 1) × 2, plus 1 during the last 100 ms of each second.
				// Example: state 3 at 1950 ms gives 4 + 1 = 5.
				g.drawImage(GameCanvasScreen.takeableImages[((GameCanvasScreen.blockStates[y][x] - 1)
						<< 1) + (GameCanvasScreen.blockTimers[y][x] % 1000 >= 900 ? 1: 0)],
						xPos, yPos, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
	}
	
	private static byte getBlockState(final int col, final int row)
	{
		return GameCanvasScreen.blockStates[row][col];
	}
	
	private static void setBlockState(final byte state, final int col, final int row)
	{
		GameCanvasScreen.blockStates[row][col] = state;
		// Every state change restarts the cell's timer.
		GameCanvasScreen.blockTimers[row][col] = 0;
	}
	
	// explosive
	// if player in range, take 3 damage, but still take effect
	private static void hitBlock(final int col, final int row)
	{
		// A player within one column and one row, its own cell included, gets takeDamage(2, 3);
		// the particle goes at the cell centre in field coordinates.
		if (Math.abs(player.col - col) <= 1 && Math.abs(player.row - row) <= 1) player.takeDamage((byte) 2, 3);
		spawnParticle((byte) 1, (col * tileSize) + (tileSize >> 1),
		        (tileSize >> 1) + (row * tileSize));
		setBlockState((byte) 0, col, row);
	}
	
	private static void randomizeBlock(final int col, final int row)
	{
		// An occupied cell keeps its item.
		if (GameCanvasScreen.blockStates[row][col] != 0) return;
		byte droppedItem = (byte) (Math.abs(random.nextInt()) % 100);
		// Example at level 0: rolls 0–9 drop a bomb and 10–15 nothing; each level adds one roll to
		// the bomb band and shifts the empty band up.
		if (droppedItem <= 10 + savedLevel + 5)
		{
			//bomb chance grows with the level
			if (droppedItem < 10 + savedLevel) droppedItem = 2;
			else droppedItem = 0;
		}
		else
		{
			// Above that band low energy or low health forces the matching item; otherwise roll %
			// 5 yields score item 3 for 0, 2 or 3, energy for 1 and health for 4.
			if (energy <= 12) droppedItem = 1;
			else if (player.health <= 8) droppedItem = 4;
			else
			{
				droppedItem = (byte) (Math.abs(random.nextInt()) % 5);
				if (droppedItem == 2 || droppedItem == 0) droppedItem = 3;
			}
		}
		setBlockState(droppedItem, col, row);
	}
	
	//inserts a score into the stored top 3 list, returns its rank or -1
	private static byte saveScore(final int newScore)
	{
		// rank stays -1 unless the new score is strictly higher than a stored one; a tie ranks
		// below it.
		byte rank = -1;
		final int[] scores = new int[3];
		try
		{
			final byte[] record = readRecord("Score");
			if (null != record)
			{
				final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(record));
				// Three big-endian ints; without a record all three stay 0.
				for (int i = 0; i < scores.length; ++i) scores[i] = dis.readInt();
				dis.close();
			}
			
			// Insertion by carrying. Example: stored 500, 300, 100 with 400: slot 1 takes 400 and
			// carries 300, slot 2 takes 300 and 100 drops out, rank is 1.
			int carry = newScore;
			for (byte i = 0; i < scores.length; ++i)
			{
				if (carry > scores[i])
				{
					if (rank < 0) rank = i;
					final int temp = scores[i];
					scores[i] = carry;
					carry = temp;
				}
			}
			
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final DataOutputStream dos = new DataOutputStream(bytes);
			for (int i = 0; i < scores.length; ++i) dos.writeInt(scores[i]);
			writeRecord("Score", bytes.toByteArray());
			
			// Rebuilt on every call so the page always shows the stored list.
			highScoreTexts = new BitmapText[3];
			for (int i = 0; i < 3; ++i) highScoreTexts[i] = new BitmapText(Integer.toString(scores[i]));
		}
		catch (final IOException e)
		{
			System.out.println("ex saveScore: " + e.toString());
			e.printStackTrace();
		}
		return rank;
	}
	
	public static void spawnParticle(final byte type, final int x, final int y)
	{
		// Field pixel coordinates shifted into fixed point with 8 fraction bits.
		int worldX = x << 8;
		int worldY = y << 8;
		switch (type)
		{
		case 0:
			GameCanvasScreen.particles.addElement(new Particle(worldX,
					worldY, 0, 0, 100, GameCanvasScreen.coinImages));
			return;
			
		case 1:
			GameCanvasScreen.particles.addElement(new Particle(worldX,
					worldY, 0, 0, 500, GameCanvasScreen.explosionImages));
			return;
			
		case 2:
			//random gray debris
			for (int i = 0; i < 8; ++i)
			{
				// gray 0–67 plus 0x44 in each channel keeps every channel between 0x44 and 0x87.
				final int gray = Math.abs(random.nextInt()) % 68;
				final int color = (gray << 16) + (gray << 8) + gray + 0x444444;
				// Random speeds of -80 to 79 pixels in the same fixed point, and a random value of
				// 200 to 299.
				GameCanvasScreen.particles.addElement(new Particle(worldX,
						worldY, (Math.abs(random.nextInt()) % 160 - 80) << 8,
						(Math.abs(random.nextInt()) % 160 - 80) << 8,
						200 + (Math.abs(random.nextInt()) % 100), color, 2));
			}
			break;
		}
	}
}
