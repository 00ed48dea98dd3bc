/*
 * Provides the shared base of a MIDP game canvas: a game thread started by the constructor applies
 * requested state changes, runs the current state through the subclass hooks and repaints about
 * every 20 ms. Input arrives through keyPressed and keyReleased as bitmasks, and resources are
 * loaded from base-36 numbered paths. Every load calls flushFrame, so a loading screen can keep
 * updating. Nearly all state is static and shared between the game thread, the event thread that
 * calls paint and the key handlers, and the subclass; repaintLock and repaintRequests keep the
 * loop waiting until each requested paint has run. The options array must be set before sound,
 * vibration or setDisplayMode is used, and is persisted in the GameOptions record store.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import com.dalnevia.gts.Main;

/**
 * Base game canvas: a self-driven game thread, a state machine, sound,
 * vibration, RecordStore options and resource/text helpers.
 */
public abstract class GameEngine extends GameCanvas implements Runnable {

    /**
     * Raw key codes of the two soft keys; keyPressed checks them before translating other negative
     * codes to game actions.
     */
    private static int leftSoftKey = -6;

    private static int rightSoftKey = -7;

    /**
     * The owning MIDlet, used for Display access and for quitting.
     */
    protected static Main midlet;

    /**
     * Diagnostic text appended by keyPressed and by the catch blocks of the loaders and sound
     * methods.
     */
    private static String errorLog = "";

    /** Bitmask of currently held (game-action) keys. */
    protected static long keyState;

    /** Bitmask of keys pressed since the last {@link #resetInput()}. */
    protected static long keyEvents;

    /**
     * Combined key masks, each holding two bits of the keyState and keyEvents layout;
     * setDisplayMode fills all four.
     */
    protected static long comboMaskA;

    protected static long comboMaskB;

    protected static long comboMaskC;

    protected static long comboMaskD;

    /**
     * State machine: subclasses set nextState to request a change, and the run loop applies it at
     * the start of its next frame; -1 means no state, which paint skips.
     */
    protected static byte currentState = -1;

    protected static byte nextState = -1;

    /**
     * Timestamp shared by the run loop, which measures frameTime from it, and by flushFrame, which
     * uses it to throttle loading repaints.
     */
    private static long lastFrameTime;

    /** Delta-time of the most recent frame, in milliseconds. */
    protected static int frameTime;

    /**
     * Whether showNotify has already called onShow since the last hideNotify.
     */
    private static boolean shown;

    /**
     * Set on a state change or input reset and cleared after a repaint; while it is true, paint
     * also draws the bottom bar.
     */
    protected static boolean needRepaint = true;

    protected static Font font = null;

    protected static int scrollX;

    protected static int screenWidth;

    protected static int screenHeight;

    /**
     * Repaint and clip rectangle; all four are 0 until setDisplayMode sets them to the full
     * screen.
     */
    private static int clipX;

    private static int clipY;

    private static int clipWidth;

    private static int clipHeight;

    /**
     * Option bytes saved in the GameOptions record: index 1 is the sound switch, index 2 the
     * vibration switch, and setDisplayMode resets index 3.
     */
    protected static byte[] options;

    protected static String[] texts;

    /**
     * MIME types indexed by the mediaType argument of loadSound.
     */
    private static final String[] mediaTypes = { "audio/midi", "audio/x-wav" };

    /**
     * The player most recently accepted by playSound, with its loop count; a negative count marks
     * music that resetInput and setSoundEnabled restart.
     */
    private static Player music = null;

    private static int musicLoops;

    /**
     * Sprite table indexed by the values getFrameIndices returns.
     */
    protected static Image[] sprites;

    /** Incremented by {@link #flushFrame()} after every resource load. */
    protected static int paintCount;

    /**
     * The single canvas that the static flushFrame and repaintNow route through; the constructor
     * sets it.
     */
    private static GameEngine instance;

    /**
     * Repaints requested but not yet painted: repaintNow increments it, paint decrements it, and
     * every access holds repaintLock.
     */
    private static int repaintRequests;

    private static Object repaintLock = new Object();

    /**
     * When true, flushFrame also runs updateState and repaints, so loading screens can animate.
     */
    private static boolean paintingEnabled = false;

    public static Image titleImage;

    /**
     * Passing false to GameCanvas keeps key events flowing to keyPressed and keyReleased. The
     * thread starts only after instance is set, because run and flushFrame reach the canvas
     * through it.
     */
    protected GameEngine(Main midlet) {
        super(false);
        GameEngine.midlet = midlet;
        lastFrameTime = System.currentTimeMillis();
        instance = this;
        new Thread(this).start();
    }

    public void keyPressed(int keyCode) {
        // Records every raw key code in the diagnostic log.
        errorLog += "[" + keyCode + "] ";
        int gameAction = keyCode;
        // Negative codes are device keys: the soft keys set bit 29 or bit 30 of keyEvents only,
        // and the rest are mapped to game actions.
        if (keyCode < 0) {
            if (gameAction == leftSoftKey) {
                keyEvents |= 536870912;
                return;
            }
            if (gameAction == rightSoftKey) {
                keyEvents |= 1073741824;
                return;
            }
            gameAction = getGameAction(gameAction);
        }
        // Non-negative codes serve directly as the shift amount, and Java uses only the low five
        // bits of an int shift, so code 53 sets bit 21. The event bit stays until resetInput and
        // the held bit until keyReleased.
        keyEvents |= 1 << gameAction;
        keyState |= 1 << gameAction;
    }

    /**
     * Clears only the held bit; keyEvents keeps the press until resetInput.
     */
    public void keyReleased(int keyCode) {
        int gameAction = keyCode;
        if (keyCode < 0) {
            gameAction = getGameAction(keyCode);
        }
        keyState &= ~(1 << gameAction);
    }

    /** Clears all pending input and restarts looping music. */
    protected static void resetInput() {
        keyState = 0;
        keyEvents = 0;
        needRepaint = true;
        // Restarts endlessly looping music after it was stopped; playSound returns early if it is
        // still playing.
        if (music != null && musicLoops < 0) {
            playSound(music, musicLoops, false);
        }
    }

    protected void showNotify() {
        // onShow runs once per appearance: hideNotify clears shown, so the next showNotify calls
        // it again.
        if (!shown) {
            shown = true;
            unnamed.GameCanvasScreen.onShow();
        }
    }

    protected void hideNotify() {
        // Failures while stopping are ignored so that shown is still cleared.
        try {
            stopSound();
            stopVibrate();
        } catch (Exception e) {
        }
        shown = false;
    }

    /** Returns the base-36 digit for {@code v}. */
    private static final String digitChar(int v) {
        char[] chars = new char[1];
        // Values 0 to 9 map to '0' to '9', and 10 to 35 map to 'A' to 'Z'; for example, 28 gives
        // 'S'.
        if (v < 10) {
            chars[0] = (char) (v + 48);
        } else {
            chars[0] = (char) (65 + (v - 10));
        }
        return new String(chars);
    }

    /** Renders a number in base 36 (up to three digits). */
    private static final String toBase36(int v) {
        // Splits v into at most three base-36 digits with no leading zeros, covering 0 to 46655.
        // Example: 1300 gives hi 36 and lo 4, then mid 1 and hi 0, so the result is "104" (1*1296
        // + 0*36 + 4).
        int hi = v / 36;
        int lo = v % 36;
        if (hi == 0) {
            return digitChar(lo);
        }
        int mid = hi / 36;
        hi = hi % 36;
        if (mid == 0) {
            return digitChar(hi).concat(digitChar(lo));
        }
        return digitChar(mid).concat(digitChar(hi).concat(digitChar(lo)));
    }

    /** Resource path "/id" with the id written in base 36. */
    private static String resourcePath(int v) {
        // For example, resourcePath(100) is "/2S".
        return new StringBuffer().append("/").append(toBase36(v)).toString();
    }

    /** Resource path "/group/id" with both parts written in base 36. */
    private static String twoLevelPath(int a, int b) {
        // For example, twoLevelPath(1, 12) is "/1/C".
        return new StringBuffer().append("/").append(toBase36(a))
                .append("/").append(toBase36(b)).toString();
    }

    /** Opens a bundled resource stream. */
    private static InputStream openResource(String path) {
        // The Runtime class serves only as a handle to the JAR's resources; the absolute path is
        // resolved from the JAR root, and a missing resource yields null.
        return Runtime.getRuntime().getClass().getResourceAsStream(path);
    }

    /**
     * Skips skip strings, then reads count strings, all stored in DataInput UTF form. On failure
     * the error is logged and the result is null, or an array whose later entries are null.
     */
    protected static final String[] loadTexts(int which, int skip, int count) {
        DataInputStream input = null;
        String[] result = null;
        try {
            input = new DataInputStream(
                    openResource(resourcePath(which)));
            for (int i = 0; i < skip; i++) {
                input.readUTF();
            }
            result = new String[count];
            for (int i = 0; i < count; i++) {
                StringBuffer buffer = new StringBuffer(input.readUTF());
                // The bound is re-read after each deletion, so the shorter buffer is never indexed
                // past its end.
                for (int j = 0; j < buffer.length() - 1; j++) {
                    if (buffer.charAt(j) == '\\'
                            && buffer.charAt(j + 1) == 'n') {
                        buffer.setCharAt(j, '\n');
                        buffer.deleteCharAt(j + 1);
                    }
                }
                result[i] = buffer.toString();
            }
        } catch (Exception e) {
            errorLog += "ex loadTxt " + e.getMessage();
        } finally {
            try {
                // input is null if the resource could not be opened; the resulting exception is
                // swallowed.
                input.close();
            } catch (Exception e) {
            }
        }
        flushFrame();
        return result;
    }

    /**
     * Nulls every slot so the strings can be collected even while the array is still referenced;
     * the caller assigns the returned null to its own field.
     */
    protected static final String[] clearTexts(String[] array) {
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                array[i] = null;
            }
        }
        return null;
    }

    /**
     * Word-wraps {@code source} into {@code target}, keeping each line no
     * wider than {@code maxWidth} pixels where possible. Newlines always end a
     * line; blank paragraphs are kept as empty entries.
     */
    protected static void wrapText(String source, Vector target, int maxWidth) {
        // lineStart begins the line being built, searchFrom is where the next separator search
        // starts, and bestEnd is the end of the longest fitting prefix found so far, or -1 if
        // there is none yet.
        int lineStart = 0;
        int searchFrom = 0;
        int bestEnd = -1;
        target.removeAllElements();
        while (lineStart < source.length()) {
            boolean emitLine = false;
            int sep;
            int nextSpace = source.indexOf(' ', searchFrom);
            int nextLf = source.indexOf('\n', searchFrom);
            // When one separator is missing, max picks the other, or -1 if both are missing;
            // otherwise the nearer one wins.
            if (nextSpace == -1 || nextLf == -1) {
                sep = Math.max(nextSpace, nextLf);
            } else {
                sep = Math.min(nextSpace, nextLf);
            }
            // No separators remain: the rest is taken whole if it fits or nothing fitted before;
            // otherwise only up to bestEnd, and the remainder is handled on the next pass.
            if (sep == -1) {
                if (font.stringWidth(source.substring(lineStart, source.length()))
                        <= maxWidth || bestEnd == -1) {
                    bestEnd = source.length();
                }
                emitLine = true;
            } else if (sep == nextSpace) {
                if (font.stringWidth(source.substring(lineStart, sep)) <= maxWidth
                        || bestEnd == -1) {
                    bestEnd = sep;
                } else {
                    // Too wide: emit up to bestEnd; since searchFrom restarts after it, the
                    // overflowing word is examined again on the next line.
                    emitLine = true;
                }
            } else if (sep == nextLf) {
                if (font.stringWidth(source.substring(lineStart, sep)) <= maxWidth
                        || bestEnd == -1) {
                    bestEnd = sep;
                }
                emitLine = true;
            }
            if (emitLine) {
                target.addElement(source.substring(lineStart, bestEnd));
                // Skips the separator that ended the line.
                searchFrom = bestEnd + 1;
                lineStart = searchFrom;
                bestEnd = -1;
            } else {
                // The line is not complete yet, so the search continues past this separator.
                searchFrom = Math.max(searchFrom, sep) + 1;
            }
        }
    }

    /**
     * Returns null and logs the path if the image cannot be created; each call counts as one load
     * for flushFrame.
     */
    protected static final Image loadImage(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (Exception e) {
            errorLog += "ex loadImg " + path;
        }
        flushFrame();
        return image;
    }

    /**
     * Loads count images from "/group/id" paths with consecutive ids starting at firstIndex;
     * failed entries stay null.
     */
    protected static final Image[] loadImages(int groupId, int firstIndex,
            int count) {
        Image[] group = new Image[count];
        for (int i = 0; i < count; i++) {
            group[i] = loadImage(twoLevelPath(groupId, firstIndex + i));
        }
        return group;
    }

    protected static final Image[] clearImages(Image[] array) {
        if (array != null) {
            for (int i = array.length - 1; i >= 0; i--) {
                array[i] = null;
            }
        }
        return null;
    }

    /** Short pulse when vibration is enabled in the game options. */
    protected static void vibrate(int durationMs) {
        // options[2] is the vibration switch.
        if (options[2] != 0) {
            Display.getDisplay(midlet).vibrate(100);
        }
    }

    private static void stopVibrate() {
        // A zero duration stops any vibration in progress.
        Display.getDisplay(midlet).vibrate(0);
    }

    /**
     * Creates, realizes and prefetches a player so that starting it later has less delay. On
     * failure the error is logged, and the result is null or a player that is not fully prepared.
     */
    private static final Player loadSound(int mediaType, String path) {
        InputStream input = null;
        Player player = null;
        try {
            input = openResource(path);
            player = Manager.createPlayer(input, mediaTypes[mediaType]);
            player.realize();
            player.prefetch();
        } catch (Exception e) {
            errorLog += "ex loadSnd " + mediaType + " " + e.getMessage();
        } finally {
            try {
                input.close();
            } catch (Exception e) {
            }
        }
        flushFrame();
        return player;
    }

    protected static final Player loadMusic(int soundId, int type) {
        return loadSound(0, resourcePath(10));
    }

    protected static void setSoundEnabled(int enabled) {
        // The switch is persisted at once. The music player is kept, so turning sound back on
        // restarts only music with a negative loop count.
        options[1] = (byte) enabled;
        saveRecord("GameOptions", options);
        if (enabled == 0) {
            try {
                // music may be null; the resulting exception is ignored.
                music.stop();
            } catch (Exception e) {
            }
        } else if (musicLoops < 0) {
            playSound(music, musicLoops, false);
        }
    }

    protected static int getSoundOption() {
        return options == null ? 0 : options[1];
    }

    /**
     * A playing player is replaced only when preemptCurrent is set and a different player is
     * passed; otherwise the request is dropped. An accepted player is recorded even with sound
     * off, so that enabling sound later can start it.
     */
    protected static void playSound(Player player, int loopCount,
            boolean preemptCurrent) {
        if (player == null) {
            return;
        }
        try {
            if (music != null && music.getState() == Player.STARTED) {
                if (preemptCurrent && music != player) {
                    if (options[1] != 0) {
                        music.stop();
                    }
                } else {
                    return;
                }
            }
            music = player;
            musicLoops = loopCount;
            if (options[1] != 0) {
                player.setLoopCount(loopCount);
                player.start();
            }
        } catch (Exception e) {
            errorLog += "ex playSound " + e.getMessage();
        }
    }

    private static void stopSound() {
        try {
            if (music != null) {
                music.stop();
            }
        } catch (Exception e) {
            errorLog += "ex stopSound " + e.getMessage();
        }
    }

    /** Reads an entire resource stream into a byte array. */
    private static final byte[] readBytes(String path) {
        DataInputStream input = null;
        byte[] result = null;
        try {
            input = new DataInputStream(openResource(path));
            // The buffer is sized from available(); on failure the result is null, and nothing is
            // logged.
            result = new byte[input.available()];
            input.readFully(result, 0, result.length);
        } catch (Exception e) {
        } finally {
            try {
                input.close();
            } catch (Exception e) {
            }
        }
        flushFrame();
        return result;
    }

    /**
     * Reads the raw bytes of resource "/group/id".
     */
    protected static final byte[] loadBytes(int groupId, int fileId) {
        return readBytes(twoLevelPath(groupId, fileId));
    }

    /**
     * Called after each resource load: counts it and, while painting is
     * enabled, updates the current state and repaints at most every 300 ms.
     */
    protected static void flushFrame() {
        paintCount++;
        if (!paintingEnabled) {
            return;
        }
        // updateState runs on the caller's thread once per load, while the repaints below are
        // throttled.
        instance.updateState(currentState);
        // Example: loads at 100, 200 and 350 ms after the last repaint cause only the third load
        // to repaint.
        if (System.currentTimeMillis() - lastFrameTime > 300) {
            lastFrameTime = System.currentTimeMillis();
            repaintNow();
        }
    }

    protected static void enablePaint() {
        paintingEnabled = true;
    }

    protected static void disablePaint() {
        paintingEnabled = false;
    }

    /**
     * Game thread: applies pending state changes, runs the current state,
     * repaints and sleeps to keep roughly 20 ms per frame until the last
     * repaint has been handled.
     */
    public final void run() {
        try {
            setFullScreenMode(true);
            init();
            while (true) {
                // Each frame is wrapped so that an exception skips the rest of that frame while
                // the loop keeps running.
                try {
                    // exitState sees the old state, and gc runs between releasing old resources
                    // and loading new ones. changeState runs while currentState still names the
                    // old state, so paint keeps drawing the old state until the switch.
                    if (currentState != nextState) {
                        exitState(currentState);
                        System.gc();
                        changeState(currentState, nextState);
                        needRepaint = true;
                        currentState = nextState;
                    }
                    processState(currentState);
                    // Blocks until paint has run, unless a repaint is already pending.
                    repaintNow();
                    // Time since the previous frame's timestamp, including the previous wait.
                    frameTime = (int) (System.currentTimeMillis() - lastFrameTime);
                    lastFrameTime = System.currentTimeMillis();
                    int timer;
                    // Sleeps to fill the frame to 20 ms but always at least 3 ms: a 15 ms frame
                    // sleeps 5 ms and a 30 ms frame sleeps 3 ms. It keeps sleeping while a
                    // requested paint has not yet run.
                    for (timer = Math.max(20 - frameTime, 3);
                            true; timer = Math.max(20 - frameTime, 3)) {
                        try {
                            Thread.sleep(timer);
                        } catch (Exception e) {
                        }
                        synchronized (repaintLock) {
                            if (repaintRequests <= 0) {
                                // Resets a negative count, which arises when paint runs for a
                                // repaint that repaintNow did not request.
                                repaintRequests = 0;
                                break;
                            }
                        }
                    }
                    // Caps the delta at 100 ms so a long stall does not become one huge step in
                    // the states.
                    frameTime = Math.min(frameTime, 100);
                } catch (Exception e2) {
                }
            }
        } catch (Exception e3) {
        }
    }

    /** Stops sound and vibration and quits the application. */
    protected static void quit() {
        stopSound();
        stopVibrate();
        midlet.quit();
    }

    /**
     * Sets up the 128x160 screen, the title image, the combined key masks and
     * the clip rectangle, then stores the options.
     */
    protected static void setDisplayMode(byte selector) {
        // Fixed 128x160 layout, whatever the real screen size.
        screenWidth = 128;
        screenHeight = 160;
        try {
            // The title image is optional; if it fails to load, titleImage keeps its previous
            // value.
            titleImage = Image.createImage("/TM.png");
        } catch (Exception e) {
        }
        // Each mask joins two key bits: A has bits 1 and 18, B bits 2 and 20, C bits 5 and 22, and
        // D bits 6 and 24.
        comboMaskA = 2;
        comboMaskB = 4;
        comboMaskC = 32;
        comboMaskD = 64;
        comboMaskA |= 262144;
        comboMaskB |= 1048576;
        comboMaskC |= 4194304;
        comboMaskD |= 16777216;
        clipWidth = screenWidth;
        clipHeight = screenHeight;
        clipX = 0;
        clipY = 0;
        // Requires options to be loaded; index 3 is reset and the whole array is saved.
        options[3] = 0;
        saveRecord("GameOptions", options);
    }

    /** Flushes the canvas, de-duplicating queued repaint requests. */
    private static final void repaintNow() {
        try {
            synchronized (repaintLock) {
                // Only the first pending request paints; a call made while one is in flight undoes
                // its increment and returns at once.
                repaintRequests++;
                if (repaintRequests > 1) {
                    repaintRequests--;
                    return;
                }
            }
            instance.repaint(clipX, clipY, clipWidth, clipHeight);
            // serviceRepaints blocks until paint has run, so needRepaint is cleared only after the
            // bottom bar was drawn.
            instance.serviceRepaints();
            needRepaint = false;
        } catch (Exception e) {
        }
    }

    /** Draws the current state, then the three bottom-bar images on a full repaint. */
    public void paint(Graphics graphics) {
        try {
            // Reads the state once, so a change made by the game thread mid-paint cannot mix two
            // states.
            byte state = currentState;
            if (state >= 0) {
                try {
                    graphics.setFont(font);
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    drawState(graphics, state);
                    if (needRepaint) {
                        byte[] indices = getFrameIndices(state);
                        // Slots 0, 1 and 2 sit at x 0, 64 and 128 on the 128-wide screen, anchored
                        // bottom-left, bottom-centre and bottom-right, so they occupy the left,
                        // middle and right of the bottom edge.
                        for (int i = 0; i < 3; i++) {
                            try {
                                byte lit;
                                if ((lit = indices[i]) != -1) {
                                    graphics.drawImage(
                                            GameEngine.sprites[lit],
                                            i * (screenWidth >> 1),
                                            screenHeight,
                                            Graphics.BOTTOM | (i == 0 ? Graphics.LEFT
                                                    : (i == 1 ? Graphics.HCENTER : Graphics.RIGHT)));
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                } catch (Throwable th) {
                }
            }
            // Decremented on every paint, including paints the system starts; the run loop clamps
            // a negative result back to zero.
            synchronized (repaintLock) {
                repaintRequests--;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns record 1 of an existing store, or null if the store or record is missing; this
     * method never creates a store.
     */
    protected static final byte[] loadRecord(String name) {
        RecordStore store = null;
        byte[] data = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            data = store.getRecord(1);
        } catch (Exception e) {
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
        return data;
    }

    protected static final void saveRecord(String name, byte[] data) {
        RecordStore store = null;
        try {
            // The first save creates the store and adds its first record, which gets ID 1; later
            // saves overwrite record 1, which is the record loadRecord reads.
            store = RecordStore.openRecordStore(name, true);
            if (store != null) {
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns the three bottom-bar sprite indices for the given state; -1
     * leaves a slot empty.
     */
    protected abstract byte[] getFrameIndices(int state);

    /**
     * Called from flushFrame during loads while painting is enabled.
     */
    protected abstract void updateState(byte state);

    protected abstract void init();

    protected abstract void processState(byte state);

    /**
     * Runs on the game thread while currentState still equals from.
     */
    protected abstract void changeState(byte from, byte to);

    protected abstract void exitState(byte state);

    protected abstract void drawState(Graphics graphics, byte state);
}
