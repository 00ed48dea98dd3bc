/*
 * Drives the whole game as a phase machine on top of PhaseCanvas: loading, splash, menus,
 * scrolling texts, high scores and a lane game in which the player moves along two rows while
 * enemies arrive on timed waves. For each phase the inherited loop calls changePhase to build that
 * phase's resources, tickPhase to read keysTapped and keysDown and set nextPhase, paintPhase to
 * draw, and exitPhase to release what changePhase or tickPhase built. Almost all state is static
 * and shared between these four methods, so resources used while painting must be created before
 * the phase first paints and nulled when it ends. Progress (level and score) and the top three
 * scores are stored through readSaveData and writeSaveData under the names "Savegame" and "Score".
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

/*
 * Phases:
 * 0 loading
 * 1 option selection
 * 2 splash screen
 * 3 main menu
 * 4 sub menu (high scores, texts, about)
 * 5 exit confirmation
 * 6 pause menu
 * 7 continue / new game menu
 * 8 loading screen
 * 9 game
 * 10 all levels completed
 * 11 high scores
 * 12 - 15 scrolling texts
 * 16 WAP link
 */
public final class GameScreen extends PhaseCanvas {
    /**
     * Single instance created lazily by getInstance; the constructor also edits the static menu
     * and flag tables, so a second construction would shift the option indices again.
     */
    private static GameScreen instance;
    /**
     * Three bytes per phase, indexed by phase number 0 to 16 and returned unchanged by
     * getButtonIcons; the constructor changes entry [16][2] when the WAP-LINK property is "NO", so
     * this table must stay mutable.
     */
    private static byte softKeyLayouts[][] = {
        {0, -1,-1},
        {0,-1,-1},
        {-1,-1,-1},
        {1,-1,-1},
        {1,-1,2}, 
        {1,-1,2},
        {1,-1,2},
        {1,-1,2},
        {-1,-1,-1},
        {-1,-1,2}, 
        {-1,-1,2},
        {-1,-1,2},
        {-1,-1,2},
        {-1,-1,2},
        {-1,-1,2},
        {3,-1,0},
        {-1,-1,-1}
    };
    /**
     * Top of the logo on the loading and option screens, derived in initialize so the logo is
     * centred in the space above menuY.
     */
    private static int titleY;
    private static int menuY;
    /**
     * Divisor for the loading progress bar width in paintPhase phase 0.
     */
    private static int maxBarWidth = 219;
    private static Image logoImages[];
    private static Image dialogImages[];
    private static int selectedIndex;
    private static int itemWidth;
    private static int itemHeight;
    /**
     * One row per menu phase, row index = phase - 3; each value is a string index passed to
     * loadStrings. Entry 0 of every row is drawn as a header, and a -1 hides an entry, but
     * changePhase only checks position 2 for -1 when sizing the item array.
     */
    private static final short menuItemIds[][] = {
        {6,7,32,8,9,10}, 
        {8,27,15,22}, 
        {10,16,17}, 
        {19,18,6}, 
        {7,11,12}
    };
    /**
     * Phase that the back key returns to from menu phases 3 to 7, indexed by phase - 3. Entry 2
     * (exit confirmation) is rewritten every time that phase is entered, and a value of 6 there
     * tells tickPhase the confirmation was opened from the pause menu.
     */
    private static byte stateTargets[] = { 
        -1,
        3, 
        3, 
        9,
        3
    };
    private static Image wapLinkImage;
    private static String wapLinkUrl;
    private static BitmapText wapLinkButtons[];
    private static BitmapText menuItems[];
    static Random random;
    private static int timer;
    private static Image fontImages[];
    /**
     * Two parallel arrays, x values then y values, read by loadOffsets and passed to
     * BitmapText.setupFont as glyph coordinates.
     */
    private static short fontOffsets[][];
    /**
     * Set when phase 8 is entered so that tickPhase returns without work on the next tick; the
     * level load then starts on the second tick rather than the first.
     */
    private static boolean skip = false;
    private static BitmapText textLines[];
    /**
     * First visible line of the scrolling text phases, kept within 0..maxScroll by tickPhase.
     */
    private static byte scrollOffset;
    private static byte maxScroll;
    private static Vector messageLines;
    /**
     * Main menu selection indices for the entries after the link entry; the constructor lowers all
     * three by one when the link entry is hidden so they match the shortened list.
     */
    private static byte optionPlay = 2;
    private static byte optionHelp = 3;
    private static byte optionOptions = 4;
    /**
     * Zero-based level, 0 to 9; reaching 10 in updateGame ends the game and phase 10 resets it to
     * 0.
     */
    static byte gameLevel;
    private static boolean levelIntro;
    /**
     * Place (0 to 2) of a freshly stored score in the high score table, or -1; paintPhase blinks
     * that row.
     */
    private static byte selectedScore = -1;
    private static Image hudImages[];
    private static Image takeableImages[];
    private static Image coinImages[];
    private static Image bombImages[];
    /**
     * Character frame sets indexed as [set][sub-set][frame]; released as a whole by the
     * three-dimensional releaseImages.
     */
    static Image characterImages[][][];
    private static Image tileImages[];
    static Sprite player;
    /**
     * Player energy shown in the two-digit HUD counter; pickups add 5 and cap it at 99 so it
     * always fits two digits.
     */
    static byte energy;
    static int score;
    /**
     * One row per wave, ten waves per level. Each entry is a spawn step taken one second apart
     * (the first after two seconds); its bits 1, 2, 4 and 8 each add one enemy at a fixed cell,
     * and 0 is an empty pause step. For example {4,0,0,4} spawns one enemy at column 9 row 1,
     * waits three steps, then spawns another there.
     */
    private static final byte waveSchedule[][] = {
        {4,0,0,4},
        {2,0,0,2},
        {4,0,8,0,4,0,8},
        {2,0,1,0,2,0,1},
        {12,0,0,3,0,0,12,0,0,3},
        {5,0,5,0,10,0,10},
        {15,0,0,0,0,0,0,0,0,4,4,1,1},
        {3,3,0,0,0,0,0,0,0,0,12,12},
        {4,0,8,0,1,0,2,0,8,1,4,2},
        {10,0,5,0,10,0,5}
    };
    /**
     * Milliseconds since the last spawn step; set to -1 on level start so the first step waits
     * slightly over 2000 ms.
     */
    private static int spawnTimer;
    private static int waveIndex;
    private static byte waveNumber;
    /**
     * True once the last wave of a level is cleared; updateGame then only animates the player and
     * waits for a key, and paintPhase shows the level-complete text.
     */
    private static boolean waveOver;
    private static BitmapText waveMessageLines[];
    private static BitmapText scoreLabel;
    private static BitmapText scoreValue;
    private static BitmapText energyValue;
    /**
     * Pixel size of a board cell; all grid and fixed-point conversions below depend on it.
     */
    static int cellSize = 16;
    /**
     * Indexed by row + 1 in rowToY, so it covers rows -1, 0 and 1.
     */
    private static final int rowOffsets[] = {15, 11, 11};
    /**
     * Board size in pixels: 8 columns by 10 rows of 16 pixels, giving 128 by 160.
     */
    private static final int boardWidth = 8 * cellSize;
    private static final int boardHeight = 10 * cellSize;
    /**
     * Background tile index per board cell, rows top to bottom; paintPhase phase 9 draws
     * tileImages[gridMap[row][column]].
     */
    private static final byte gridMap[][] = {
        {0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 0}, 
        {2, 2, 2, 2, 2, 2, 2, 2},
        {3, 3, 3, 3, 3, 3, 3, 3},
        {1, 4, 1, 4, 4, 1, 4, 1},
        {5, 5, 5, 5, 5, 5, 5, 5},
        {6, 6, 6, 6, 6, 6, 6, 6},
        {7, 7, 7, 7, 7, 7, 7, 7}
    };
    private static int gridRows = gridMap.length;
    /**
     * Width of the ten-column lane strip, the same value as boardHeight (160); updateGame limits
     * player movement with it.
     */
    private static int fieldPixelWidth = 10 * cellSize;
    static Vector sprites;
    static Sprite targetSprite;
    private static Vector effects;
    /**
     * Left edge of the 10-cell-wide item strip, centred on the screen: (screenWidth - 160) / 2.
     */
    private static int gridOffsetX;
    /**
     * First board column and row that are at least partly on screen, and the pixel position where
     * that tile is drawn; all four are computed once per level in tickPhase phase 8.
     */
    private static int firstColumn;
    private static int firstRow;
    private static int startX;
    private static int startY;
    /**
     * Item state for each of the 2 by 10 lane cells: 0 empty, 1 energy, 2 bomb, 3 score bonus, 4
     * health, as handled in updateGame; cellTimers holds each item's age in milliseconds.
     */
    private static byte cellStates[][];
    private static int cellTimers[][];
    private static BitmapText highScoreLabels[];

    /**
     * Returns the single GameScreen, constructing it on the first call with the given midlet.
     */
    public static GameScreen getInstance(Main midlet) {
        if (instance == null) {
            instance = new GameScreen(midlet);
        }
        return instance;
    }

    /**
     * Adapts the menus to the WAP-LINK application property before any phase runs.
     */
    private GameScreen(Main midlet) {
        super(midlet);
        wapLinkUrl = midlet.getAppProperty("WAP-LINK");
        new StringBuffer().append("GMGURL: ").append(wapLinkUrl).append("->").toString();
        // With no property the link entry is hidden in the main menu and the three later option
        // indices move down by one; e.g. the play entry then sits at index 1 instead of 2.
        if (wapLinkUrl == null) {
            --optionPlay;
            --optionHelp;
            --optionOptions;
            menuItemIds[0][2] = -1;
            return;
        } else {
            // The value "NO" keeps the link entry but marks phase 16 by changing its last flag
            // byte; phase 16 then shows a different image and no button labels.
            if ("NO".equals(wapLinkUrl)) {
                softKeyLayouts[16][2] = 2;
                return;
            } else {
                // Any other value is treated as a host path and gets a scheme prefix for later use
                // as a URL.
                wapLinkUrl = new StringBuffer().append("http://").append(wapLinkUrl).toString();
                return;
            }
        }
    }

    /**
     * Clears pending input and, if the game itself is running, requests the pause menu so play
     * does not continue unseen.
     */
    public static void onShow() {
        resetInput();
        if (currentPhase == 9) {
            nextPhase = 6;
        }
    }

    /**
     * Returns the shared row, not a copy, so callers see the constructor's change to phase 16.
     */
    protected final byte[] getButtonIcons(int phase) {
        return softKeyLayouts[phase];
    }

    protected final void initialize() {
        // Seeded from the clock, so enemy drops and hit particles differ between runs.
        random = new Random(System.currentTimeMillis());
        loadCount = 0;
        // Stored options are used as is; only when none exist is a four-byte zero array created,
        // after loadSavegame has already run.
        gameOptions = readSaveData("GameOptions");
        loadSavegame();
        nextPhase = 0;
        if (gameOptions == null) {
            gameOptions = new byte[4];
        }
        initLayout(gameOptions[3]);
        // Small plain proportional system font; reserved becomes its line height and is used as
        // the line step for every system-font text.
        reserved = (font = Font.getFont(64, 0, 8)).getHeight();
        logoImages = loadImages(0, 0, 1);
        images = loadImages(3, 0, 4);
        menuY = screenHeight - (images[0].getHeight() + 5 + (reserved << 1));
        // Centres the logo vertically above menuY, never above the top; e.g. menuY 155 and logo
        // 100 gives (155 - 100) >> 1 = 27.
        titleY = Math.max(menuY - logoImages[0].getHeight() >> 1, 0);
        // Strings come from group 16 + gameOptions[0], the same group every later loadStrings call
        // uses.
        texts = loadStrings(16 + gameOptions[0], 2, 4);
    }

    /**
     * Only phase 0 reacts here: a key bit in keysTapped quits while loading.
     */
    protected final void updatePhase(byte phase) {
        switch (phase) {
            case 0:
                if ((keysTapped & 0x20000000L) != 0L) {
                    quit();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the resources for the phase given as the second argument; phases 3 to 7 fall out of
     * the switch into the shared menu builder, every other case returns early.
     */
    protected final void changePhase(byte nextPhase, byte currentPhase) {
        switch (currentPhase) {
            case 2:
                // Splash images plus one wrapped message; timer starts at 2000 ms and tickPhase
                // counts it down.
                dialogImages = loadImages(4, 0, 2);
                timer = 2000;
                messageLines = new Vector<String>();
                wrapText(loadStrings(16 + gameOptions[0], 20, 1)[0], messageLines, screenWidth);
                return;
            case 3:
            case 4:
            case 6:
            case 7:
                break;
            case 5:
                // Remembers the first argument as the return target of the exit confirmation, so
                // "no" and back go to that phase.
                stateTargets[2] = nextPhase;
                break;
            case 8: {
                String s = loadStrings(16 + gameOptions[0], 24, 1)[0];
                // A new level appends a second line with the one-based level number, e.g.
                // gameLevel 2 shows 3.
                if (levelIntro) {
                    s = new StringBuffer().append(s).append("\n").append(loadStrings(16 + gameOptions[0], 25, 1)[0]).append(gameLevel + 1).toString();
                }
                textLines = BitmapText.wrapText(s, screenWidth);
                // Makes the first tick after entry return early, before any level data is released
                // or loaded.
                skip = true;
                timer = 0;
                return;
            }
            case 9:
                return;
            case 10:
                // Stores the final score and keeps its place for blinking in phase 11.
                selectedScore = saveScore(score);
                textLines = new BitmapText[1];
                textLines[0] = new BitmapText(loadStrings(16 + gameOptions[0], 26, 1)[0]);
                return;
            case 11:
                // Uses saveScore(-1), which cannot beat any stored score, only to load the table
                // and its labels.
                showHighScores();
                return;
            case 12:
            case 13:
            case 14:
            case 15: {
                String text;
                if (currentPhase == 12) {
                    text = loadStrings(16 + gameOptions[0], 29, 1)[0];
                } else if (currentPhase == 14) {
                    text = loadStrings(16 + gameOptions[0], 30, 1)[0];
                } else if (currentPhase == 13) {
                    String about = new StringBuffer().append(loadStrings(16 + gameOptions[0], 21, 1)[0]).append(midlet.getAppProperty("MIDlet-Version")).toString();
                    messageLines = new Vector<String>();
                    wrapText(about, messageLines, screenWidth);
                    scrollOffset = 0;
                    // About text uses system-font lines; e.g. 30 lines, screenHeight 208 and line
                    // height 14 give 30 - 188 / 14 + 1 = 18 scroll steps, never below 0.
                    maxScroll = (byte) Math.max(0, messageLines.size() - (screenHeight - 20) / reserved + 1);
                    return;
                } else {
                    text = loadStrings(16 + gameOptions[0], 23, 1)[0];
                }
                scrollOffset = 0;
                textLines = BitmapText.wrapText(text, screenWidth);
                // Scroll range is the number of wrapped lines that do not fit between the 10-pixel
                // margins; e.g. 30 lines of 12 pixels on a 208-pixel screen give 30 - 15 = 15.
                maxScroll = (byte) Math.max(0, textLines.length - (screenHeight - 20) / BitmapText.getFontHeight());
                return;
            }
            // Chooses the image by the same "NO" test that paintPhase and tickPhase use, and loads
            // the two button labels.
            case 16: {
                if ("NO".equals(wapLinkUrl)) {
                    wapLinkImage = loadImage("/NoWapLink1.png");
                } else {
                    wapLinkImage = loadImage("/WapLink1.png");
                }
                String labels[];
                wapLinkButtons = new BitmapText[(labels = loadStrings(16 + gameOptions[0], 16, 2)).length];
                for (int i = 0; i < wapLinkButtons.length; ++i) {
                    wapLinkButtons[i] = new BitmapText(labels[i]);
                }
                return;
            }
            default:
                return;
        }
        // Menu phases 3 to 7: build the item list, skipping hidden entries
        int menu = currentPhase - 3;
        // Selection always starts on the first selectable entry; entry 0 of the row is the header
        // and is not selectable.
        selectedIndex = 0;
        itemHeight = BitmapText.getBaseline() + 2;
        int count = menuItemIds[menu].length;
        // Only position 2 can be hidden, so at most one entry is removed from the count.
        if (menuItemIds[menu][2] == -1) {
            --count;
        }
        menuItems = new BitmapText[count];
        itemWidth = 0;
        int filled = 0;
        for (int i = 0; i < menuItemIds[menu].length; ++i) {
            if (menuItemIds[menu][i] != -1) {
                menuItems[filled] = new BitmapText(loadStrings(16 + gameOptions[0], menuItemIds[menu][i], 1)[0]);
                itemWidth = Math.max(itemWidth, menuItems[filled++].width());
            }
        }
        // Adds 16 pixels on each side of the widest label, matching the itemX + 16 text position
        // in paintPhase.
        itemWidth += 32;
    }

    /**
     * Handles one frame of input and timing for the phase shown; keysTapped is always cleared at
     * the end so a key acts in one tick only.
     */
    protected final void tickPhase(byte currentPhase) {
        // The loading and option screens can quit at any tick, even while skip is set.
        if (currentPhase < 2 && (keysTapped & 0x20000000L) != 0L) {
            quit();
        }
        if (skip) {
            skip = false;
            return;
        }
        switch (currentPhase) {
            case 0:
                enableUpdates();
                new StringBuffer().append("ProgressBarcurrent ").append(loadCount).toString();
                disableUpdates();
                nextPhase = 2;
                break;
            case 1:
                if ((keysTapped & (flagsA | flagsD)) != 0L) {
                    // Toggles between 0 and 1, since + binds before &; e.g. option 1 gives 2 & 1 =
                    // 0.
                    setSoundOption(getSoundOption() + 1 & 1);
                    repaintNeeded = true;
                }
                if ((keysTapped & 0x40200100L) != 0L) {
                    nextPhase = 2;
                }
                break;
            case 2:
                // timer runs from 2000 down; crossing zero requests one repaint, which switches
                // the splash to its second image.
                if (timer > 0) {
                    if ((timer -= frameTime) <= 0) {
                        repaintNeeded = true;
                    }
                    break;
                }
                // After that the second image stays until timer falls below -10000 (ten more
                // seconds) or a key bit is tapped.
                if ((timer -= frameTime) > -10000 && (keysTapped & 0x40200100L) == 0L) {
                    break;
                }
                nextPhase = 3;
                break;
            case 3:
                // The main menu passes false, so it has no back action; the exit key still opens
                // confirmation.
                handleInput(false);
                if ((keysTapped & 0x200100L) != 0L) {
                    // Tested in this order on purpose: when the link entry is hidden, optionPlay
                    // becomes 1 and matches before the index-1 link test, so phase 16 is only
                    // reachable when the link entry is shown.
                    if (selectedIndex == 0) {
                        nextPhase = 7;
                    } else if (selectedIndex == optionPlay) {
                        nextPhase = 4;
                    } else if (selectedIndex == optionHelp) {
                        nextPhase = 12;
                    } else if (selectedIndex == optionOptions) {
                        nextPhase = 5;
                    } else if (selectedIndex == 1) {
                        nextPhase = 16;
                    }
                }
                keysTapped = 0L;
                break;
            case 4:
                handleInput(true);
                if ((keysTapped & 0x200100L) != 0L) {
                    switch (selectedIndex) {
                        case 0:
                            nextPhase = 11;
                            break;
                        case 1:
                            nextPhase = 14;
                            break;
                        case 2:
                            nextPhase = 13;
                            break;
                        default:
                            break;
                    }
                }
                keysTapped = 0L;
                break;
            case 5:
                handleInput(true);
                if ((keysTapped & 0x200100L) != 0L) {          
                    switch (selectedIndex) {
                        case 0:
                            // Leaving a running game returns to the menu instead of quitting
                            if (stateTargets[PhaseCanvas.currentPhase - 3] == 6) {
                                levelIntro = false;
                                nextPhase = 8;
                            } else {
                                quit();
                            }
                            break;
                        case 1:
                            // Both "no" and back return to the phase stored on entry to the
                            // confirmation.
                            nextPhase = stateTargets[PhaseCanvas.currentPhase - 3];
                            break;
                        default:
                            break;
                    }
                }
                keysTapped = 0L;
                break;
            // Pause menu: first entry resumes the game, second asks for exit confirmation.
            case 6:
                handleInput(true);
                if ((keysTapped & 0x200100L) != 0L) {
                    switch (selectedIndex) {
                        case 0:
                            nextPhase = 9;
                            break;
                        case 1:
                            nextPhase = 5;
                            break;
                        default:
                            break;
                    }
                }
                keysTapped = 0L;
                break;
            // The second entry opens the text shown before a new game; any other entry starts
            // loading with levelIntro set, which resumes from the saved level.
            case 7: {
                handleInput(true);
                if ((keysTapped & 0x200100L) != 0L) {
                    if (selectedIndex == 1) {
                        nextPhase = 15;
                    } else {
                        levelIntro = true;
                        nextPhase = 8;
                    }
                }
                keysTapped = 0L;
            }
            break;
            // Level loader: first releases everything the previous level built, then either builds
            // the saved level or restores saved progress and returns to the main menu.
            case 8:
                enableUpdates();
                sprites = null;
                effects = null;
                cellStates = null;
                cellTimers = null;
                energyValue = null;
                scoreLabel = null;
                scoreValue = null;
                characterImages = releaseImages(characterImages);
                Sprite.frames = null;
                tileImages = releaseImages(tileImages);
                coinImages = null;
                bombImages = releaseImages(bombImages);
                if (levelIntro) {
                    // Score restarts only at level 0; later levels keep the running score.
                    if (gameLevel == 0) {
                        score = 0;
                    }
                    // Saved before building, so the stored level and score are those at the start
                    // of this level.
                    saveGame();
                    sprites = new Vector();
                    effects = new Vector();
                    cellStates = new byte[2][10];
                    cellTimers = new int[2][10];
                    // Centres the 128-pixel board horizontally and aligns its bottom with the
                    // screen bottom; left and top become negative when the screen is smaller than
                    // the board.
                    int left = screenWidth - boardWidth >> 1;
                    int top = screenHeight - boardHeight;
                    // Skips columns and rows that lie fully off screen. For example screenHeight
                    // 130 gives top = -30, firstRow = 1 and startY = -30 + 16 = -14, so row 1 is
                    // drawn 14 pixels above the top edge.
                    firstColumn = Math.max(-left / cellSize, 0);
                    firstRow = Math.max(-top / cellSize, 0);
                    startX = left + firstColumn * cellSize;
                    startY = top + firstRow * cellSize;
                    // The lane strip is 10 cells wide (160 pixels), centred independently of the
                    // 8-column board.
                    gridOffsetX = screenWidth - 10 * cellSize >> 1;
                    hudImages = loadImages(8, 0, 2);
                    energyValue = new BitmapText(2);
                    scoreLabel = new BitmapText("SCORE:");
                    scoreValue = new BitmapText(7);
                    takeableImages = loadImages(9, 0, 8);
                    // The third set stays empty; the first two are filled from group 5, the second
                    // depending on gameLevel.
                    characterImages = new Image[3][2][0];
                    characterImages[0] = loadImages2D(0, 1);
                    characterImages[1] = loadImages2D(2, 3 + gameLevel);
                    Sprite.frames = new int[2][][];
                    Sprite.loadFrames(loadBinaryIndexed(1, 0), 0);
                    Sprite.loadFrames(loadBinaryIndexed(1, 1), 1);
                    tileImages = loadImageSet(6, 0, 1);
                    coinImages = loadImages(7, 0, 1);
                    bombImages = loadImages(7, 1, 5);
                    player = new Sprite((byte) 0, 5, 1);
                    // Full health is 40; the HUD bar and pickups use the same 2 * 20 limit.
                    player.health = 2 * 20;
                    player.speed = 1;
                    player.setAnimation((byte) 0);
                    energy = 12;
                    sprites.removeAllElements();
                    sprites.addElement(player);
                    // The player is updated once so its position and frame are valid before the
                    // first paint.
                    Sprite.enabled = true;
                    player.update(frameTime);
                    PackedImageLoader.reset();
                    // Resets wave state so updateGame starts at wave 0, step 0.
                    spawnTimer = -1;
                    waveIndex = 0;
                    waveNumber = 0;
                    waveOver = false;
                    BitmapText.resetLayout();
                    nextPhase = 9;
                } else {
                    // Abandoning a game reloads the last saved level and score, discarding
                    // progress made since the level started.
                    loadSavegame();
                    BitmapText.resetSpacing();
                    nextPhase = 3;
                }
                disableUpdates();
                break;
            case 9:
                updateGame();
                break;
            // Game completed: only the player animates until a key bit moves on to the high
            // scores.
            case 10:
                player.update(frameTime);
                if ((keysTapped & 0x40200100L) != 0L) {
                    nextPhase = 11;
                }
                repaintNeeded = true;
                break;
            case 11:
                // Cycles 0..999 ms; paintPhase hides the new score row from 900 ms on, so it
                // blinks once a second.
                timer += frameTime;
                timer %= 1000;
                // levelIntro is still set when arriving from the game, so the key leads through
                // the loader back to the main menu; from the sub menu only the back bit returns.
                if (levelIntro) {
                    if ((keysTapped & 0x40200100L) != 0L) {
                        levelIntro = false;
                        nextPhase = 8;
                    }
                } else if ((keysTapped & 0x40000000L) != 0L) {
                    nextPhase = 4;
                }
                repaintNeeded = true;
                break;
            // The new-game text can start a fresh game at level 0; with no break it falls into the
            // scrolling code below.
            case 15:
                if ((keysTapped & 0x20000000L) != 0L) {
                    gameLevel = 0;
                    levelIntro = true;
                    nextPhase = 8;
                }
            case 12:
            case 13:
            case 14:
                // Up and down move one line and are clamped to 0..maxScroll.
                if ((keysTapped & flagsA) != 0L) {
                    scrollOffset = (byte) Math.max(--scrollOffset, 0);
                }
                if ((keysTapped & flagsD) != 0L) {
                    scrollOffset = (byte) Math.min(++scrollOffset, maxScroll);
                }
                // Back returns to the menu each text came from: main menu for 12, new game menu
                // for 15, sub menu for 13 and 14.
                if ((keysTapped & 0x40000000L) != 0L) {
                    if (currentPhase == 12) {
                        nextPhase = 3;
                    } else {
                        if (currentPhase == 15) {
                            nextPhase = 7;
                        } else {
                            nextPhase = 4;
                        }
                    }
                }
                repaintNeeded = true;
                break;
            // With a link the exit bit also returns to the menu; with "NO" only the back bit does.
            // With a link the back bit first asks the platform to open it, and quits when the
            // request has to wait for the MIDlet to exit.
            case 16:
                repaintNeeded = true;
                if (!"NO".equals(wapLinkUrl) && (keysTapped & 0x20000000L) != 0L) {
                    nextPhase = 3;
                }
                if ((keysTapped & 0x40000000L) != 0L) {
                    if (!"NO".equals(wapLinkUrl)) {
                        try {
                            if (midlet.platformRequest(wapLinkUrl)) {
                                quit();
                            }
                        } catch (ConnectionNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    nextPhase = 3;
                }
                repaintNeeded = true;
                break;
            default:
                break;
        }
        keysTapped = 0L;
    }

    /**
     * Releases what changePhase or tickPhase created for the phase being left.
     */
    protected final void exitPhase(byte currentPhase) {
        switch (currentPhase) {
            case 1:
                logoImages = releaseImages(logoImages);
                return;
            case 2:
                dialogImages = releaseImages(dialogImages);
                messageLines = null;
                // Splash resources are dropped and the collector run, with a half-second pause,
                // before the bitmap font is built.
                System.gc();
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException ignored) {
                }
                fontImages = loadImageSet(2, 1, 2);
                fontOffsets = loadOffsets(2, 0);
                PackedImageLoader.reset();
                BitmapText.initArrays();
                // Three extra byte codes appended to the alphabet passed to setupFont.
                byte extraChars[] = {
                    43, 35, 42
                };
                BitmapText.setupFont(0, fontImages, BitmapText.appendAlphabet(extraChars), fontOffsets[0], fontOffsets[1], 6);
                BitmapText.resetSpacing();
                return;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                menuItems = releaseTexts(menuItems);
                return;
            case 8:
                textLines = releaseTexts(textLines);
                waveMessageLines = releaseTexts(waveMessageLines);
                return;
            // After the end of the game, progress is reset and saved so the next start begins at
            // level 0 with score 0.
            case 10:
                textLines = releaseTexts(textLines);
                gameLevel = 0;
                score = 0;
                saveGame();
                return;
            case 11:
                // Clears the blink target so a later visit from the sub menu shows no blinking
                // row.
                selectedScore = -1;
                highScoreLabels = releaseTexts(highScoreLabels);
                textLines = releaseTexts(textLines);
                return;
            // The about text also owns messageLines; it then falls through to release textLines
            // like the other text phases.
            case 13:
                messageLines = null;
            case 12:
            case 14:
            case 15:
                textLines = releaseTexts(textLines);
                return;
            case 16:
                wapLinkImage = null;
                wapLinkButtons = null;
                break;
            default:
                break;
        }
    }

    /**
     * Phases 0 and 1 redraw their static parts only when repaintNeeded is set; the game, loading
     * and score phases clear and redraw everything on each call.
     */
    protected final void paintPhase(Graphics g1, byte currentPhase) {
        if (repaintNeeded && currentPhase < 2) {
            g1.setColor(0xffffff);
            g1.fillRect(0, 0, screenWidth, screenHeight);
            g1.drawImage(logoImages[0], screenWidth >> 1, titleY, Graphics.TOP | Graphics.HCENTER);
        }
        int halfWidth = screenWidth >> 1;
        switch (currentPhase) {
            case 0:
                if (repaintNeeded) {
                    int textY = menuY + 5;
                    g1.setColor(0);
                    g1.drawString(texts[0], screenWidth >> 1, textY, Graphics.TOP | Graphics.HCENTER);
                    textY += reserved;
                    g1.drawString(texts[1], screenWidth >> 1, textY, Graphics.TOP | Graphics.HCENTER);
                    g1.setColor(0xff0000);
                    g1.drawRect((screenWidth >> 2) - 1, menuY, halfWidth, 5);
                }
                // The bar width is progress / maxBarWidth, capped by progress itself.
                g1.setColor(0xff0000);
                int progress = 0;
                g1.fillRect(screenWidth >> 2, menuY, Math.min(progress, progress / maxBarWidth), 3);
                return;
            case 1:
                if (!repaintNeeded) {
                    break;
                }
                // Draws two options; the one equal to gameOptions[1] gets a red box two lines
                // wider than its text.
                for (int option = 0; option < 2; ++option) {
                    String s = texts[option + 2];
                    int lineY = menuY + (option + 2) * reserved;
                    if (option == gameOptions[1]) {
                        g1.setColor(0xff0000);
                        int boxWidth = font.stringWidth(s) + (reserved << 1);
                        g1.fillRect(screenWidth - boxWidth >> 1, lineY + 2, boxWidth, reserved + 1);
                        g1.setColor(0xffffff);
                        g1.drawString(s, screenWidth >> 1, lineY, Graphics.TOP | Graphics.HCENTER);
                        continue;
                    }
                    g1.setColor(0);
                    g1.drawString(s, screenWidth >> 1, lineY, Graphics.TOP | Graphics.HCENTER);
                }
                break;
            case 2:
                if (repaintNeeded) {
                    g1.setColor(0xffffff);
                    g1.fillRect(0, 0, screenWidth, screenHeight);
                    if (timer > 0) {
                        int centerX = screenWidth >> 1;
                        // Puts the image at mid-screen unless the message lines would not fit
                        // below it, then moves it up; e.g. screenHeight 208, 3 lines of 14 and an
                        // image 100 high gives min(104, 208 - 42 - 50) = 104.
                        int imageY = Math.min(screenHeight >> 1, screenHeight - reserved * messageLines.size() - (dialogImages[1].getHeight() >> 1));
                        g1.drawImage(dialogImages[1], centerX, imageY, Graphics.HCENTER | Graphics.VCENTER);
                        int lineY = imageY + (dialogImages[1].getHeight() >> 1);
                        g1.setColor(0);
                        for (int line = 0; line < messageLines.size(); ++line) {
                            g1.drawString((String) messageLines.elementAt(line), centerX, lineY, Graphics.TOP | Graphics.HCENTER);
                            lineY += reserved;
                        }
                    } else {
                        g1.drawImage(dialogImages[0], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                        return;
                    }
                }
                break;
            // All menus share three nested frames and a centred column of boxes; item 0 is the
            // header, and the selected entry is item selectedIndex + 1.
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                if (repaintNeeded) {
                    g1.setColor(0x17214B);
                    g1.fillRect(0, 0, screenWidth, screenHeight);
                    g1.setColor(0x111838);
                    g1.fillRect(10, 10, screenWidth - 10 - 10 , screenHeight - 10 - 10 );
                    g1.setColor(0x090D1E);
                    g1.fillRect(20, 20, screenWidth - 20 - 20 , screenHeight - 20 - 20);
                    int itemX = screenWidth - itemWidth >> 1;
                    // Centres the whole column; e.g. 6 items of 14 pixels on 208 pixels start at
                    // (208 - 84) / 2 = 62.
                    int itemY = screenHeight - menuItems.length * itemHeight >> 1;
                    for (int item = 0; item < menuItems.length; ++item) {
                        int shift = 0;
                        g1.setColor(0x88E3);
                        if (item == 0) {
                            // Header
                            shift = -2;
                            g1.setColor(0xFFDCC2);
                        } else if (item == selectedIndex + 1) {
                            g1.setColor(0x65BAFF);
                        }
                        g1.fillRect(itemX, itemY + shift, itemWidth, itemHeight);
                        g1.drawRect(itemX, itemY + shift, itemWidth - 1, itemHeight - 1);
                        // Without a saved level the second entry is skipped
                        if (currentPhase == 7 && gameLevel == 0 && item == 1) {
                            // Draws the entry after it in place of entry 1 and stops, so only the
                            // header and that entry appear.
                            BitmapText.draw(g1, menuItems[item + 1], itemX + 16, itemY + shift, Graphics.TOP | Graphics.LEFT);
                            return;
                        }
                        BitmapText.draw(g1, menuItems[item], itemX + 16, itemY + shift, Graphics.TOP | Graphics.LEFT);
                        itemY += itemHeight;
                    }
                }
                break;
            case 8: {
                // Advances on each paint, cycling 0..4; that many of the four boxes light up.
                timer = ++timer % 5;
                g1.setColor(0);
                g1.fillRect(0, 0, screenWidth, screenHeight);
                int lineY = screenHeight - textLines.length * BitmapText.getFontHeight() >> 1;
                for (int line = 0; line < textLines.length; ++line) {
                    BitmapText.draw(g1, textLines[line], screenWidth >> 1, lineY, Graphics.TOP | Graphics.HCENTER);
                    lineY += BitmapText.getFontHeight();
                }
                int boxY = screenHeight - 4;
                int boxX = screenWidth - 4;
                // Boxes are 8 pixels wide and placed from the bottom-right corner leftwards, so
                // box 0, the first lit, is the rightmost.
                for (int box = 0; box < 4; ++box) {
                    boolean lit = box < timer;
                    g1.setColor(lit ? 0x63FF63 : 0x60A7);
                    g1.fillRect(boxX - 4, boxY - 4, 8, 8);
                    g1.setColor(0x63C0FF);
                    g1.drawRect(boxX - 4, boxY - 4, 7, 7);
                    boxX -= 8;
                }
                break;
            }
            // Layers, back to front: board tiles, lane items, sprites, effects, level-complete
            // texts, HUD.
            case 9: {
                g1.setColor(0);
                g1.fillRect(0, 0, screenWidth, screenHeight);
                // Tiles start at the first visible row and column and advance 16 pixels until the
                // right screen edge.
                int row = firstRow;
                int tileY = startY;
                while (row < gridMap.length) {
                    int column = firstColumn;
                    for (int tileX = startX; tileX < screenWidth && column < gridMap[row].length; tileX += cellSize) {
                        g1.drawImage(tileImages[gridMap[row][column]], tileX, tileY, 0);
                        ++column;
                    }
                    ++row;
                    tileY += cellSize;
                }
                // The lane rows sit in the bottom 32 pixels; cellY starts at the centre of row 0
                // and images are centred on it.
                int cellY = screenY(cellSize >> 1);
                for (int cellRow = 0; cellRow < cellStates.length; ++cellRow) {
                    int cellColumn = 0;
                    for (int cellX = screenX(cellSize >> 1); cellColumn < cellStates[cellRow].length; cellX += cellSize) {
                        if (cellStates[cellRow][cellColumn] != 0) {
                            // Two frames per item, the second one blinks during the last 100 ms of each second
                            int frame = ((cellStates[cellRow][cellColumn] - 1 << 1) + ((cellTimers[cellRow][cellColumn] % 1000 >= 900) ? 1 : 0));
                            g1.drawImage(takeableImages[frame], cellX, cellY, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        ++cellColumn;
                    }
                    cellY += cellSize;
                }
                for (int i = 0; i < sprites.size(); ++i) {
                    getSprite(sprites, i).draw(g1);
                }
                for (int i = 0; i < effects.size(); ++i) {
                    getEffect(effects, i).draw(g1);
                }
                // The second message blinks with the 2000 ms cycle of timer in updateGame, shown
                // while timer is at most 1500.
                if (waveOver && textLines != null) {
                    int centerX = screenWidth >> 1;
                    int lineY = screenHeight - BitmapText.getFontHeight() * textLines.length >> 1;
                    for (int line = 0; line < textLines.length; ++line) {
                        BitmapText.draw(g1, textLines[line], centerX, lineY, Graphics.TOP | Graphics.HCENTER);
                        lineY += BitmapText.getFontHeight();
                    }
                    if (waveMessageLines != null && timer <= 1500) {
                        lineY = screenHeight - BitmapText.getFontHeight() * (waveMessageLines.length + 1);
                        for (int line = 0; line < waveMessageLines.length; ++line) {
                            BitmapText.draw(g1, waveMessageLines[line], centerX, lineY, Graphics.TOP | Graphics.HCENTER);
                            lineY += BitmapText.getFontHeight();
                        }
                    }
                }
                g1.drawImage(hudImages[0], 1, 1, 0);
                int labelX = 1 + hudImages[0].getWidth() + 2;
                int barX = labelX;
                int barWidth = screenWidth - barX - 2;
                g1.setColor(0);
                g1.fillRect(barX, 1, barWidth, 4);
                // Scales the health bar to its width; e.g. width 100 and health 20 fills 50
                // pixels.
                int fillWidth = barWidth * player.health / 40;
                g1.setColor(0x77EB9A);
                g1.fillRect(barX, 2, fillWidth, 1);
                g1.setColor(0xAD3D);
                g1.fillRect(barX, 3, fillWidth, 1);
                g1.setColor(0x6FA9);
                g1.drawRect(barX, 1, barWidth - 1, 3);
                BitmapText.draw(g1, scoreLabel, labelX, 6, Graphics.TOP | Graphics.LEFT);
                BitmapText.draw(g1, scoreValue, screenWidth - 2, 6, Graphics.TOP | Graphics.RIGHT);
                // Energy icon is anchored bottom-left, with its counter beside it, vertically
                // centred on the icon.
                int bottomY = screenHeight - 1;
                g1.drawImage(hudImages[1], 1, bottomY, Graphics.BOTTOM | Graphics.LEFT);
                int energyX = 1 + (hudImages[1].getWidth() + 1);
                BitmapText.draw(g1, energyValue, energyX, bottomY - (hudImages[1].getHeight() >> 1), Graphics.VCENTER | Graphics.LEFT);
                return;
            }
            case 10:
                g1.setColor(0);
                g1.fillRect(0, 0, screenWidth, screenHeight);
                player.draw(g1);
                BitmapText.draw(g1, textLines[0], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                return;
            case 11: {
                g1.setColor(0);
                g1.fillRect(0, 0, screenWidth, screenHeight);
                int centerX = screenWidth >> 1;
                int titleTop = BitmapText.getFontHeight();
                BitmapText.draw(g1, textLines[0], centerX, titleTop, Graphics.HCENTER | Graphics.VCENTER);
                int listTop = titleTop + (BitmapText.getFontHeight() >> 1);
                // Centres three score lines in the space under the title; place labels sit left of
                // centre and scores right of centre.
                int lineY = listTop + (screenHeight - listTop - 3 * BitmapText.getFontHeight() >> 1);
                for (int place = 0; place < 3; ++place) {
                    BitmapText.draw(g1, textLines[place + 1], centerX - 27 , lineY, Graphics.VCENTER | Graphics.LEFT);
                    // The new entry blinks
                    if (place != selectedScore || timer < 900) {
                        BitmapText.draw(g1, highScoreLabels[place], centerX + 27, lineY, Graphics.VCENTER | Graphics.RIGHT);
                    }
                    lineY += BitmapText.getFontHeight();
                }
                return;
            }
            case 12:
            case 13:
            case 14:
            case 15:
                g1.setColor(0);
                g1.fillRect(0, 0, screenWidth, screenHeight);
                if (currentPhase == 13) {
                    g1.setColor(0x96DDFF);
                    // Lines are drawn from y 10 until the list ends or the bottom margin is
                    // reached.
                    int line = scrollOffset;
                    for (int lineY = 10; line < messageLines.size() && lineY < screenHeight - 10 - reserved; lineY += reserved) {
                        g1.drawString((String) messageLines.elementAt(line), screenWidth >> 1, lineY, Graphics.TOP | Graphics.HCENTER);
                        ++line;
                    }
                } else {
                    int line = scrollOffset;
                    for (int lineY = 10; line < textLines.length && lineY < screenHeight - 10; lineY += BitmapText.getFontHeight()) {
                        BitmapText.draw(g1, textLines[line], screenWidth >> 1, lineY, Graphics.TOP | Graphics.HCENTER);
                        ++line;
                    }
                }
                // Markers show only in a direction that can still scroll: up when not at the top,
                // down when not at maxScroll.
                if (scrollOffset != 0) {
                    drawArrow(g1, screenWidth >> 1, 0, true);
                }
                if (scrollOffset == maxScroll) {
                    break;
                }
                drawArrow(g1, screenWidth >> 1, screenHeight, false);
                return;
            // Button labels are anchored to the bottom corners, right and left, and only
            // drawn when a link exists.
            case 16:
                g1.setColor(0);
                g1.fillRect(0, 0, screenWidth, screenHeight);
                g1.drawImage(wapLinkImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                if (!"NO".equals(wapLinkUrl)) {
                    BitmapText.draw(g1, wapLinkButtons[0], screenWidth - 1, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                    BitmapText.draw(g1, wapLinkButtons[1], 1, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                }
                break;
            default:
                break;
        }
    }

    // Draws a small triangle pointing up or down as a scroll marker
    private static final void drawArrow(Graphics g1, int left, int baseY, boolean up) {
        g1.setColor(0xFFAF74);
        // Each row is two pixels narrower than the last: 9, 7, 5, 3 and 1 pixels wide, five rows,
        // starting 5 pixels from baseY.
        int right = left + 9 - 1;
        int lineY = baseY + (up ? 5 : -5);
        for (int x = left; x <= right; ++x) {
            g1.drawLine(x, lineY, right, lineY);
            if (up) {
                lineY--;
            } else {
                lineY++;
            }
            --right;
        }
    }

    /**
     * Moves the selection among the entries after the header and handles back and exit; each
     * handled key clears keysTapped so later tests in the same tick see nothing.
     */
    private static void handleInput(boolean canGoBack) {
        // In the new game menu without a saved level one entry is hidden, matching the paint code.
        int count = menuItems.length + (currentPhase == 7 && gameLevel == 0 ? -1 : 0);
        if ((keysTapped & flagsA) != 0L) {
            // Wraps over count - 1 selectable entries; e.g. 6 items give 5, and moving up from 0
            // gives (0 + 4) % 5 = 4.
            selectedIndex = ((selectedIndex + count) - 2) % (count - 1);
            repaintNeeded = true;
            keysTapped = 0L;
        }
        if ((keysTapped & flagsD) != 0L) {
            selectedIndex = (selectedIndex + 1) % (count - 1);
            repaintNeeded = true;
            keysTapped = 0L;
        }
        // Back from the pause menu resumes the game; elsewhere it uses stateTargets.
        if (canGoBack && (keysTapped & 0x40000000L) != 0L) {
            if (currentPhase == 6) {
                nextPhase = 9;
            } else {
                nextPhase = stateTargets[currentPhase - 3];
            }
            keysTapped = 0L;
        }
        // The exit key opens confirmation, or quits if confirmation is already shown.
        if ((keysTapped & 0x20000000L) != 0L) {
            if (currentPhase == 5) {
                quit();
                return;
            }
            nextPhase = 5;
            keysTapped = 0L;
        }
    }

    /**
     * Nulls each set through the two-dimensional overload and always returns null, so callers can
     * write field = releaseImages(field).
     */
    private static Image[][][] releaseImages(Image sets[][][]) {
        if (sets != null) {
            for (int i = 0; i < sets.length; ++i) {
                if (sets[i] != null) {
                    for (int j = 0; j < sets[i].length; ++j) {
                        sets[i][j] = releaseImages(sets[i][j]);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Builds the title plus "1.", "2.", "3." place labels; the score values themselves come from
     * highScoreLabels built in saveScore.
     */
    private static void showHighScores() {
        // The return value is ignored, so the place found in phase 10 stays in selectedScore.
        saveScore(-1);
        timer = 0;
        String s = new StringBuffer().append(loadStrings(16 + gameOptions[0], 27, 1)[0]).append("\n").toString();
        for (int place = 1; place <= 3; ++place) {
            s = new StringBuffer().append(s).append(Integer.toString(place)).append('.').append("\n").toString();
        }
        textLines = BitmapText.wrapText(s, screenWidth);
    }

    /**
     * Adds an enemy sprite of kind 1 at the given column and row to the shared sprite list.
     */
    private static void spawnEnemy(int col, int row) {
        Sprite enemy = new Sprite((byte) 1, col, row);
        sprites.addElement(enemy);
    }

    /**
     * Resets to level 0 and score 0, then, if a save exists, reads the level from byte 0 and the
     * score from bytes 1 to 4, least significant first.
     */
    private static void loadSavegame() {
        gameLevel = 0;
        score = 0;
        byte data[];
        if ((data = readSaveData("Savegame")) != null) {
            gameLevel = data[0];
            // Masking with 0xFF stops sign extension; e.g. bytes 44, 1, 0, 0 give 44 | 1 << 8 =
            // 300.
            for (int i = 0; i < 4; ++i) {
                score |= (data[i + 1] & 0xFF) << (i << 3);
            }
        }
    }

    /**
     * Writes five bytes: level, then the score little-endian, the layout loadSavegame reads.
     */
    private static void saveGame() {
        byte data[];
        (data = new byte[5])[0] = gameLevel;
        for (int i = 0; i < 4; ++i) {
            // E.g. score 300 is stored as 44, 1, 0, 0.
            data[i + 1] = (byte) (score >> (i << 3));
        }
        new StringBuffer().append("save game ").append(gameLevel).append("(").append(score).append(")").toString();
        for (int i = 0; i < data.length; ++i) {
            new StringBuffer().append("\t").append(data[i]).toString();
        }
        writeSaveData("Savegame", data);
    }

    /**
     * One game tick: either the level-complete wait or wave spawning, pickups, input and sprite
     * updates; effects, draw order and HUD digits are updated in both cases.
     */
    private static void updateGame() {
        if (waveOver) {
            timer += frameTime;
            timer %= 2000;
            player.update(frameTime);
            // Any key starts the next level once the player's state is not -1.
            if (player.getState() != -1 && keysTapped != 0L) {
                levelIntro = true;
                nextPhase = 8;
            }
        } else {
            if (waveIndex < waveSchedule[waveNumber].length) {
                spawnTimer += frameTime;
                // The first step of a wave waits 2000 ms, later steps 1000 ms each.
                if (waveIndex == 0 && spawnTimer >= 2000 || waveIndex > 0 && spawnTimer >= 1000) {
                    byte flags;
                    new StringBuffer().append("spawn enemies: ").append(waveNumber).append(",").append(waveIndex).toString(); 
                    
                    // Each set bit adds one enemy: bit 1 at column 0 row 1, bit 2 at column 0 row
                    // 0, bit 4 at column 9 row 1, bit 8 at column 9 row 0.
                    if (((flags = waveSchedule[waveNumber][waveIndex++]) & 1) != 0) {
                        spawnEnemy(0, 1);
                    }
                    if ((flags & 2) != 0) {
                        spawnEnemy(0, 0);
                    }
                    if ((flags & 4) != 0) {
                        spawnEnemy(9, 1);
                    }
                    if ((flags & 8) != 0) {
                        spawnEnemy(9, 0);
                    }
                    // Reset only when a step runs, so time keeps accumulating across frames until
                    // the delay is reached.
                    spawnTimer = 0;
                }
            }
            else if (sprites.size() == 1) {
                // The next wave starts only when all steps are done and the player is the only
                // sprite left; after the tenth wave the level is complete.
                if (++waveNumber == waveSchedule.length) {
                    player.setAnimation((byte) 6);
                    waveOver = true;
                    // Completing level 10 (index 9) ends the game; otherwise the complete messages
                    // are prepared and timer restarts for their blink.
                    if (++gameLevel == 10) {
                        nextPhase = 10;
                    } else {
                        textLines = BitmapText.wrapText(loadStrings(16 + gameOptions[0], 28, 1)[0], screenWidth);
                        waveMessageLines = BitmapText.wrapText(loadStrings(16 + gameOptions[0], 31, 1)[0], screenWidth);
                        timer = 0;
                    }
                } else {
                    new StringBuffer().append("next wave ").append(waveNumber).toString();
                    spawnTimer = 0;
                    waveIndex = 0;
                }
            }
            // In state 3 the player's strike lands: the stored target gets action 1, and a burst
            // of grey particles appears at a randomly jittered position near it before the target
            // is cleared.
            if (player.getState() == 3) {
                Sprite target;
                (target = targetSprite).setAction((byte) 1, Sprite.packKind(player.kind));
                int hitX = target.fixedX >> 8; 
                // The vertical position comes from the target's row through rowToY, minus the
                // player's toCellIndex value.
                int hitY = rowToY((int) target.row) - player.toCellIndex();
                spawnEffect((byte) 2, hitX + (Math.abs(random.nextInt()) % 10 - 5), hitY + (Math.abs(random.nextInt()) % 10 - 5));
                targetSprite = null;
                player.snapToCell();
            }
            short col = player.col;
            byte row = player.row;
            // Touching an item applies it and then always clears the cell; a bomb explodes through
            // destroyCell.
            switch (cellStates[row][col]) {
                case 1:
                    energy = (byte) Math.min(99, energy + 5);
                    break;
                case 2:
                    destroyCell(player.col, player.row);
                    break;
                case 3:
                    // Score bonus grows with level; e.g. level 2 (index) gives 3000.
                    score += 1000 * (1 + gameLevel);
                    break;
                case 4:
                    player.health = (byte) Math.min(2 * 20, player.health + 5);
                    break;
                default:
                    break;
            }
            setCellState((byte) 0, player.col, player.row);
            // Holding right or left moves the player while its x stays within 10 pixels of a range
            // shifted by (160 - screenWidth) / 2; e.g. screenWidth 176 gives x between 2 and 158.
            if ((keysDown & flagsC) != 0L && (player.fixedX >> 8) < screenWidth - 10  + (fieldPixelWidth - screenWidth >> 1)) {
                player.move(1);
            }
            if ((keysDown & flagsB) != 0L && (player.fixedX >> 8) > (fieldPixelWidth - screenWidth >> 1) + 10) {
                player.move(-1);
            }
            // Up only works on row 1 and down only on row 0, switching between the two lanes.
            if ((keysTapped & flagsA) != 0L && player.row == 1) {
                player.steer(-1);
            }
            if ((keysTapped & flagsD) != 0L && player.row == 0) {
                player.steer(1);
            } 
            if ((keysTapped & 0x200100L) != 0L) {
                player.attack();
            }
            // Either of two key bits opens the pause menu.
            if ((keysTapped & 0x60000000L) != 0L) {
                nextPhase = 6;
            }
            for (int i = 0; i < sprites.size(); ++i) {
                Sprite sprite;
                (sprite = getSprite(sprites, i)).update(frameTime);
                // Sprites at zero health are removed once their state is not -1; i is decremented
                // so the next sprite is not skipped.
                if (sprite.health == 0 && sprite.getState() != -1) {
                    sprites.removeElementAt(i--);
                    short spriteCol = sprite.col;
                    byte spriteRow = sprite.row;
                    // An item can only appear in an empty cell; an existing item is never
                    // replaced.
                    if (cellStates[spriteRow][spriteCol] == 0) {
                        // A defeated enemy may leave an item in its cell
                        byte drop;
                        // r is 0..99. Up to 10 + level + 5 a bomb (below 10 + level) or nothing
                        // drops; e.g. level 0 gives 10% bombs and 6% nothing. Above that, low
                        // energy (12 or less) drops energy, low health (8 or less) drops health,
                        // else a draw of 0..4 maps 0 and 2 to a score bonus and keeps 1, 3 and 4
                        // as energy, score and health.
                        if ((drop = (byte) (Math.abs(random.nextInt()) % 100)) <= 10 + gameLevel + 5) {
                            if (drop < 10 + gameLevel) {
                                drop = 2;
                            } else {
                                drop = 0;
                            }
                        } else {
                            if (energy <= 12) {
                                drop = 1;
                            } else {
                                if (player.health <= 2 * 20 / 5) {
                                    drop = 4;
                                }
                                else {
                                    if ((drop = (byte) (Math.abs(random.nextInt()) % 5)) == 2 || drop == 0) {
                                        drop = 3;
                                    }
                                }
                            }
                        }
                        setCellState(drop, spriteCol, spriteRow);
                    }
                }
            }
            // Ages lane items so bombs explode and other items vanish.
            updateTimers();
        }
        // Effects update in both branches and are removed once no longer alive, again stepping i
        // back after a removal.
        for (int i = 0; i < effects.size(); ++i) {
            Particle particle;
            (particle = getEffect(effects, i)).update(frameTime);
            if (!particle.alive) {
                effects.removeElementAt(i--);
            }
        }
        // Reordered every tick because enemies can change rows.
        sortByPriority(sprites);
        setDigits(energyValue, energy); 
        setDigits(scoreValue, score);
    }

    /**
     * Writes the value as fixed-width decimal from the right, padding with zeros; e.g. energy 7 in
     * two places gives "07", and digits beyond the width are dropped.
     */
    private static void setDigits(BitmapText text, int value) {
        for (byte pos = (byte) (text.length() - 1); pos >= 0; --pos) {
            text.setCharAt(pos, (char) (48 + value % 10));
            value /= 10;
        }
    }

    /**
     * Loads a group's index data and image data and lets PackedImageLoader cut the images.
     */
    private static Image[] loadImageSet(int group, int imageEntry, int indexEntry) {
        return PackedImageLoader.loadImages(loadBinaryIndexed(group, indexEntry), loadBinaryIndexed(group, imageEntry));
    }

    private static Image[][] loadImages2D(int imageEntry, int indexEntry) {
        return PackedImageLoader.loadImageSets(loadBinaryIndexed(5, indexEntry), loadBinaryIndexed(5, imageEntry));
    }

    /**
     * Reads a count of shorts followed by that many x, y pairs; returns null if the data is
     * shorter than expected.
     */
    private static short[][] loadOffsets(int group, int entry) {
        try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(loadBinaryIndexed(2, 0)));
            short xs[] = new short[input.readShort()];
            short ys[] = new short[xs.length];
            for (int i = 0; i < ys.length; ++i) {
                xs[i] = input.readShort();
                ys[i] = input.readShort();
            }
            return new short[][]{
                xs, ys
            };
        } catch (IOException ignored) {
        }
        return null;
    }
    
    /**
     * Clears each entry and returns null so callers can write field = releaseTexts(field).
     */
    private static BitmapText[] releaseTexts(BitmapText texts[]) {
        if (texts != null) {
            for (int i = 0; i < texts.length; ++i) {
                texts[i] = null;
            }
        }
        return null;
    }

    /**
     * Returns -1, 0 or 1; with zeroIsPositive, 0 maps to 1.
     */
    static byte signOf(int value, boolean zeroIsPositive) {
        if (value == 0 && !zeroIsPositive) {
            return 0;
        }
        return (byte) (value < 0 ? -1 : 1);
    }

    /**
     * Returns the first sprite, in list order, that is not exclude, is of the given kind (or any
     * kind for -1), is alive, sits in the given row and lies between col - left and col + right
     * inclusive; null if none does.
     */
    static Sprite findSprite(Vector list, int kind, int x, int col, int row, int left, int right, Sprite exclude) {
        for (int i = 0; i < list.size(); ++i) {
            Sprite sprite;
            if ((sprite = getSprite(list, i)) == exclude) {
                continue;
            }
            if ((sprite.kind == kind || kind == -1) && sprite.col >= col - left && sprite.col <= col + right && sprite.row == row && sprite.health > 0) {
                return sprite;
            }
        }
        return null;
    }

    static Sprite getSprite(Vector list, int index) {
        return (Sprite) list.elementAt(index);
    }

    private static Particle getEffect(Vector list, int index) {
        return (Particle) list.elementAt(index);
    }

    /**
     * Returns row * 16 plus a per-row offset; e.g. row 0 gives 11, row 1 gives 27 and row -1 gives
     * -1.
     */
    static int rowToY(int row) {
        return row * cellSize + rowOffsets[row + 1];
    }

    /**
     * Converts a pixel x to a column clamped to 0..9.
     */
    static int xToColumn(int x) {
        return Math.max(0, Math.min(9, x / cellSize));
    }

    /**
     * Converts a pixel y to a board row clamped to 0..9.
     */
    static int yToRow(int y) {
        return Math.max(0, Math.min(gridRows - 1, y / cellSize));
    }

    /**
     * Shifts a lane x coordinate into screen space by the strip's left edge.
     */
    static int screenX(int x) {
        return x + gridOffsetX;
    }

    /**
     * Shifts a lane y coordinate into screen space, with the two lane rows at the bottom 32
     * pixels.
     */
    static int screenY(int y) {
        return screenHeight - (cellSize << 1) + y;
    }

    // Selection sort by row so that sprites further back are drawn first
    private static void sortByPriority(Vector list) {
        // Ascending by row, so row 0 is drawn before row 1; the order among sprites of the same
        // row can change.
        for (int i = 0; i < list.size() - 1; ++i) {
            byte minRow = getSprite(list, i).row; 
            int minIndex = i;
            for (int j = i + 1; j < list.size(); ++j) {
                if (getSprite(list, j).row < minRow) {
                    minRow = getSprite(list, j).row; 
                    minIndex = j; 
                }
            }
            if (minIndex != i) {
                Sprite swapped = getSprite(list, i);
                list.setElementAt(getSprite(list, minIndex), i);
                list.setElementAt(swapped, minIndex);
            }
        }
    }

    /**
     * Only occupied cells age; a bomb explodes after 5000 ms, any other item disappears after
     * 10000 ms.
     */
    private static void updateTimers() {
        for (int row = 0; row < cellTimers.length; ++row) {
            for (int col = 0; col < cellTimers[row].length; ++col) {
                if (cellStates[row][col] != 0) {
                    cellTimers[row][col] += frameTime;
                    if (cellStates[row][col] == 2) {
                        if (cellTimers[row][col] >= 5000) {
                            destroyCell(col, row);
                        }
                    } else {
                        if (cellTimers[row][col] >= 10000)
                        {
                            setCellState((byte) 0, col, row);
                        }
                    }
                }
            }
        }
    }

    /**
     * Setting a state always restarts the cell's timer, so a new item gets its full lifetime.
     */
    private static void setCellState(byte state, int col, int row) {
        cellStates[row][col] = state;
        cellTimers[row][col] = 0;
    }

    private static void destroyCell(int col, int row) {
        // The player is hit when within one column and one row of the explosion.
        if (Math.abs(player.col - col) <= 1 && Math.abs(player.row - row) <= 1) {
            player.setAction((byte) 2, 3);
        }
        // The explosion effect is centred on the cell, e.g. column 3 row 1 gives pixel 56, 24.
        spawnEffect((byte) 1, col * cellSize + (cellSize >> 1), (cellSize >> 1) + row * cellSize);
        setCellState((byte) 0, col, row);
    }

    // Inserts the score into the stored top three, returns its place or -1
    private static byte saveScore(int newScore) {
        byte place = -1;
        int scores[] = new int[3];
        try {
            byte data[];
            // Without saved data all three scores start at 0.
            if ((data = readSaveData("Score")) != null) {
                DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
                for (int i = 0; i < scores.length; ++i) {
                    scores[i] = input.readInt();
                }
                input.close();
            }
            // Insertion by carrying: the new score takes the first place it strictly beats and
            // each displaced score moves down. E.g. {500, 300, 100} with 400 becomes {500, 400,
            // 300}, returning 1; a tie stays below the existing score.
            int carried = newScore;
            for (byte pos = 0; pos < scores.length; ++pos) {
                if (carried > scores[pos]) {
                    if (place < 0) {
                        place = pos;
                    }
                    int previous = scores[pos];
                    scores[pos] = carried;
                    carried = previous;
                }
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            for (int i = 0; i < scores.length; ++i) {
                output.writeInt(scores[i]);
            }
            writeSaveData("Score", bytes.toByteArray());
            // Labels are rebuilt from the stored table on every call so phase 11 can draw them.
            highScoreLabels = new BitmapText[3];
            for (int i = 0; i < 3; ++i) {
                highScoreLabels[i] = new BitmapText(Integer.toString(scores[i]));
            }
        } catch (IOException ex) {
            new StringBuffer().append("ex saveScore: ").append(ex.toString()).toString();
        }
        return place;
    }

    /**
     * Adds effects at pixel coordinates: type 0 one coin particle, type 1 a longer explosion, type
     * 2 eight grey particles; other types add nothing.
     */
    static void spawnEffect(byte type, int x, int y) {
        // Particles work in 8.8 fixed point, so pixels are shifted left by 8.
        x <<= 8;
        y <<= 8;
        switch (type) {
            case 0:
                effects.addElement(new Particle(x, y, 100, coinImages));
                return;
            case 1:
                effects.addElement(new Particle(x, y, 5 * 100, bombImages));
                return;
            case 2:
                for (int i = 0; i < 8; ++i) {
                    // gray is 0..67 per channel, added to 0x444444, giving channel values from
                    // 0x44 to 0x87.
                    int gray = Math.abs(random.nextInt()) % 68;
                    int color = (gray << 16) + (gray << 8) + gray + 0x444444;
                    // Each particle gets random x and y speeds of -80..79 in fixed point and a
                    // random life value of 200..299.
                    effects.addElement(new Particle(x, y, (Math.abs(random.nextInt()) % (2 * 80) - 80) << 8, (Math.abs(random.nextInt()) % (2 * 80) - 80) << 8, 200 + Math.abs(random.nextInt()) % 100, color));
                }
                break;
            default:
                break;
        }
    }
    
}
