/*
 * Provides the base full-screen MIDP canvas for a phase-driven game. run(), the Runnable body,
 * switches phases when phaseTarget differs from phase, calls the subclass hooks, and paces each
 * pass around a synchronous repaint. Almost all state is static and shared: key bitsets filled by
 * the key callbacks, the current phase, frame timing, the paint clip, and one instance used by the
 * static helpers. Static loaders read text, images and raw bytes from resources named by base-36
 * ids, and each load calls tick() so a tracked load can keep updating and repainting the phase.
 * Settings persist as record 1 of a RecordStore.
 */
package unnamed;

import com.dalnevia.gts.Main;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public abstract class GameCanvas extends Canvas implements Runnable
{               
    /**
     * Raw key codes handled as the left and right soft keys before any game-action mapping; they
     * only ever set bits 29 and 30 of keysPressed.
     */
    private static int softKeyLeft  = -21;
    private static int softKeyRight = -22;    
    public static Main app;
    /**
     * Grows with every key press and with load failures from the text and image loaders; nothing
     * here clears it.
     */
    public static String log = "";

    /**
     * Bitsets indexed by the mapped game action, or by the raw code when it is not negative.
     * keysHeld follows press and release, while keysPressed only gains bits until resetInput
     * clears it, so it records every press since the last reset.
     */
    public static long keysHeld = 0;         
    public static long keysPressed = 0;
    
    /**
     * Set by init: keyMask1 to keyMask4 are the single bits 1, 2, 5 and 6, and keyMask5 to
     * keyMask8 each add one higher bit (18, 20, 22, 24), so a test of keysPressed against keyMask5
     * succeeds if either of its two bits is set.
     */
    public static long keyMask1 = 0, keyMask2 = 0, keyMask3 = 0, keyMask4 = 0;
    public static long keyMask5 = 0, keyMask6 = 0, keyMask7 = 0, keyMask8 = 0;
        
    //Phase
    public static byte phase = -1;
    /**
     * Assigning phaseTarget requests a switch; run() performs it at the top of its next pass and
     * only then sets phase to match.
     */
    public static byte phaseTarget = -1;    

    /**
     * Shared by run() for frame timing and by tick() for throttling repaints, so a tick that
     * repaints also restarts the frame interval.
     */
    private static long lastTick = 0;        
    public static int frameTime = 0;            

    //Show
    private static boolean shown = false;
    /**
     * While true, the next paint also draws the soft-key images; requestRepaint clears it after
     * its synchronous paint, and resetInput and phase switches set it again.
     */
    public static boolean repaintNeeded = true;
    
    public static Font font = null;
    public static int fontHeight;
    public static int screenWidth, screenHeight;
    
    //Clip    
    private static int clipX, clipY, clipWidth, clipHeight;

    public static byte settings[];
    public static String[] texts;
    public static Image[] images; 
    public static int tickCount;
    
    /**
     * The last constructed canvas; tick, init and requestRepaint all act on it.
     */
    private static GameCanvas instance;

    /**
     * Count of outstanding repaint requests, guarded by lock: requestRepaint raises it, paint
     * lowers it, and run() waits for it to fall to zero.
     */
    private static int repaintDepth;
    private static Object lock = new Object();

    private static boolean tracking;

    public abstract void onStart();           
    public abstract byte[] getPhaseLayout(int phase);
    public abstract void updatePhase(byte phase);            
    public abstract void runPhase(byte phase);
    public abstract void switchPhase(byte oldPhase, byte newPhase);
    public abstract void exitPhase(byte phase);
    public abstract void paintPhaseContent(Graphics g, byte phase);    
           
    /**
     * Must run before init() or any static call that uses instance or relies on lastTick.
     */
    public GameCanvas(Main main) 
    {        
        setFullScreenMode(true);                
        System.out.println("Base ctor");
        app = main;

        lastTick = System.currentTimeMillis();
        instance = this;
    }

    public void keyPressed(int keyCode) 
    {        
        log += "[" + keyCode + "] ";
        
        int gameAct = keyCode;
        // Negative codes are device keys: the two soft keys are handled directly and never reach
        // keysHeld, and other negatives are mapped to a game action. Non-negative codes are used
        // as the bit index unchanged.
        if (keyCode < 0) 
        {
            if (gameAct == softKeyLeft) 
            {            
                keysPressed |= 0x20000000L;
                return;                
            } 
            else if (gameAct == softKeyRight) 
            {                
                keysPressed |= 0x40000000L;
                return;                
            }
            gameAct = getGameAction(gameAct);
        }            
       
        keysPressed |= 1 << gameAct;
        keysHeld |= 1 << gameAct;        
    }

    /**
     * Release clears only the held bit; soft keys, which never set a held bit, are passed through
     * getGameAction here.
     */
    public void keyReleased(int keyCode) 
    {
        int gameAct = keyCode;

        if (keyCode < 0)
        {                        
            gameAct = getGameAction(keyCode);            
        }

        keysHeld &= ~(1 << gameAct);
    }

    public static final void sleep(int millis) 
    {
        try 
        {
            Thread.sleep(millis);            
        } 
        catch (Exception e) { }
    }

    /**
     * Besides clearing both bitsets, setting repaintNeeded makes the next paint redraw the soft
     * keys.
     */
    public static void resetInput() 
    {
        keysHeld = 0;
        keysPressed = 0;
        repaintNeeded = true;
    }

    /**
     * GameCanvasScreen.onShow runs only on the first show after the canvas was hidden, not
     * on every notify.
     */
    public void showNotify() 
    {
        if (!shown) 
        {                        
            shown = true;            
            GameCanvasScreen.onShow();           
        }
    }

    public void hideNotify() 
    {
        shown = false;
    }
    
    //Resource load routines 
    
    private static String resourcePath(int id)
    {
        // Example: id 40 gives "/14".
        return "/" + toBase36(id);
    }
    
    private static String resourcePath(int id1, int id2)
    {
        // Example: ids 2 and 37 give "/2/11".
        return "/" + toBase36(id1) + "/" + toBase36(id2);
    }
    
    private static InputStream openResource(String path) 
    {
        // The leading slash makes the lookup absolute rather than relative to the class's package.
        return Runtime.getRuntime().getClass().getResourceAsStream(path);
    }
    
    public static final InputStream openResourceById(int id)
    {
        return openResource(resourcePath(id));
    }

    /**
     * Reads the resource as a sequence of UTF strings, skips the first offset of them, and returns
     * the next length. On failure the error is logged, and the result is null if the failure came
     * before the array was made, otherwise an array whose unread entries are null. Every call ends
     * with tick().
     */
    public static final String[] loadTextLines(int id, int offset, int length) 
    {        
        String[] text = null;
        DataInputStream in = null;
        
        try 
        {            
            in = new DataInputStream(openResourceById(id));                        
            for (int i = 0; i < offset; i++)            
                in.readUTF();                                  
            
            text = new String[length];                  
                        
            for (int i = 0; i < length; i++) 
            {                
                StringBuffer builder = new StringBuffer(in.readUTF());                
                // Deleting the 'n' shortens the buffer and the bound is re-read each pass, so the
                // four characters a, backslash, n, b become a, newline, b, and scanning resumes
                // right after the new newline.
                for (int j = 0; j < builder.length() - 1; j++) 
                {
                    if (builder.charAt(j) == '\\' && builder.charAt(j + 1) == 'n') 
                    {                        
                        builder.setCharAt(j, '\n');
                        builder.deleteCharAt(j + 1);
                    }
                }
                text[i] = builder.toString();
            }            
        } 
        catch (Exception e) 
        {
            System.out.println("ex loadTxt " + e.getMessage());
            log += "ex loadTxt " + e.getMessage();
        }
        finally
        {
            try { in.close(); } catch (Exception e) { }
        }
        tick();

        return text;
    }
    
    /**
     * Maps 0 to 9 onto '0' to '9' and 10 to 35 onto 'A' to 'Z'; values above 35 give characters
     * past 'Z'.
     */
    private static final String toDigitChar(int i) 
    {
        char[] chars = { '0' };
        if (i < 10) 
        {        
            chars[0] = (char) ('0' + i);
        } 
        else 
        {            
            chars[0] = (char) ('A' + (i - 10));
        }
        
        return new String(chars);
    }
    
    //Resource names are ids written in base 36, up to three digits
    private static final String toBase36(int i)     
    {
        // Example: 100 gives level1 2 and n1 28, then level2 0 and n2 2, so the result is "2S".
        int level1 = i / 36, n1 = i % 36;
        if (level1 == 0) 
            return toDigitChar(n1);        
        
        int level2 = level1 / 36, n2 = level1 % 36;        
        if (level2 == 0)
            return toDigitChar(n2) + toDigitChar(n1);
        
        return toDigitChar(level2) + toDigitChar(n2) + toDigitChar(n1);
    }
            
    /**
     * Splits str into lines no wider than width, breaking at spaces and newlines. lineStart holds
     * the start index of the current line, and lineEnd holds the last break candidate. A word wider
     * than width with no earlier candidate is kept whole. Requires font to be set.
     */
    public static void wrapText(String str, Vector lines, int width) 
    {
        int next = 0;                              
        int lineEnd = -1, lineStart = 0;
        int spcIndex = 0, nlIndex = 0, searchIndex = 0;
        boolean endLine = false;
        lines.removeAllElements();
        
        while (lineStart < str.length()) 
        {
            endLine = false;
            
            // Both searches start at searchIndex, which lies just past the last candidate already
            // taken into the current line.
            spcIndex = str.indexOf(' ', searchIndex);
            nlIndex = str.indexOf('\n', searchIndex);
            
            // If one search failed, max picks the other, or -1 when both failed; otherwise min
            // picks the nearer break.
            if (spcIndex == -1 || nlIndex == -1) 
                next = Math.max(spcIndex, nlIndex);
            else
                next = Math.min(spcIndex, nlIndex);
                              
            if (next == -1) 
            {
                // With no breaks left, the rest of the text ends the line, unless it is too wide
                // and an earlier candidate exists. In that case the line ends at the candidate and
                // the rest is handled on the next pass. Example, with room for five characters of
                // a fixed-width font: "ab cd ef" records candidates at 2 and 5, ends "ab cd" at 5,
                // and then emits "ef".
                if (font.stringWidth(str.substring(lineStart, str.length())) > width && lineEnd != -1) 
                {
                } 
                else 
                {
                    lineEnd = str.length();
                }
                endLine = true;
            } 
            else if (next == spcIndex) 
            {
                // A space either becomes the new candidate or, if the text up to it no longer fits
                // and a candidate exists, ends the line at that earlier candidate, so this space
                // is found again on the next pass.
                if (font.stringWidth(str.substring(lineStart, next)) > width && lineEnd != -1) 
                {
                    endLine = true;
                } 
                else 
                {
                    lineEnd = next;
                }
            } 
            else if (next == nlIndex) 
            {
                // A newline always ends a line: at itself if the text fits or no candidate exists,
                // otherwise at the earlier candidate, leaving the newline to be found again.
                if (font.stringWidth(str.substring(lineStart, next)) > width && lineEnd != -1) 
                {
                } 
                else 
                {
                    lineEnd = next;
                }
                endLine = true;
            }
            
            if (endLine) 
            {                
                lines.addElement(str.substring(lineStart, lineEnd));                
                // The +1 skips the break character; after the final piece, lineStart passes the
                // length and the loop stops.
                lineStart = lineEnd + 1;
                searchIndex = lineStart;
                lineEnd = -1;
            } 
            else 
            {
                // Only reached after a space became the candidate, so the next search begins one
                // past it.
                searchIndex = Math.max(searchIndex, next);
                searchIndex++;
            }            
        }        
    }

    /**
     * On any exception this returns null and logs the path, and it still calls tick().
     */
    public static final Image loadImage(String path) 
    {
        Image image = null;
        try 
        {            
            image = Image.createImage(path);
        } 
        catch (Exception e) 
        {
            System.out.println("ex loadImg " + e.getMessage());
            e.printStackTrace();
            log += "ex loadImg " + path;
        }
                
        tick();
        
        return image;
    }

    public static final Image loadImageByIds(int id1, int id2) 
    {
        return loadImage(resourcePath(id1, id2));
    }

    /**
     * Loads the ids start to start+count-1 inside the family folder; for example family 1, start
     * 10 and count 2 read "/1/A" and "/1/B". Failed loads leave null entries.
     */
    public static final Image[] loadImageSeries(int family, int start, int count) 
    {        
        Image[] images = new Image[count];
        for (int i = 0; i < count; i++) 
        {            
            images[i] = loadImageByIds(family, i + start);
        }        
        return images;
    }
    
    public static final Image emptyImage() 
    {
        return null;
    }

    /**
     * Nulls every slot and always returns null, so the result can be assigned back to the variable
     * that held the array.
     */
    public static final Image[] clearImages(Image[] imgs) 
    {        
        if (imgs != null) 
        {            
            for (int i = imgs.length - 1; i >= 0; i--) 
            {
                imgs[i] = emptyImage();                
            }
        }
        
        return null;
    }    
    
    /**
     * The resource length is not known in advance. The first pass counts the bytes, and the stream
     * is then closed and reopened to read them. Returns null on failure.
     */
    private static final byte[] loadBinary(String path) 
    {        
        byte[] bin = null;        
        DataInputStream in = null;
        try 
        {
            in = new DataInputStream(openResource(path));
                        
            int len = 0;
            // Counts the bytes one read at a time; the reopened stream then starts again at the
            // first byte.
            while (in.read() != -1) 
            {
                len++;
            }
            
            bin = new byte[len];
            in.close();
            in = new DataInputStream(openResource(path));                                    
            in.readFully(bin, 0, bin.length);
            
        } 
        catch (Exception e) 
        {
            System.out.println("ex loadBin " + e + " << " + path);
        } 
        finally 
        {
            try { in.close(); } catch (Exception e) { }
        }
        
        tick();
        
        return bin;
    }        
    
    public static final byte[] loadBinaryByIds(int id1, int id2)
    {
        return loadBinary(resourcePath(id1, id2));
    }
                    
    /**
     * Called after every resource load. It always counts; while tracking is on, it also calls
     * updatePhase for the current phase and requests a repaint once more than 300 ms have passed
     * since lastTick, which also moves lastTick forward for run()'s frame timing.
     */
    public static void tick() 
    {
        tickCount++;        
        if (!tracking) return;
        
        instance.updatePhase(phase);                
        if (System.currentTimeMillis() - lastTick > 300) 
        {
            lastTick = System.currentTimeMillis();              
            requestRepaint();            
        }
    }
    
    public static void startTracking() 
    {
        tracking = true;
    }

    public static void stopTracking() 
    {
        tracking = false;
    }
    
    /**
     * Calls onStart once and then loops forever; an exception in one pass is printed and the loop
     * continues with the same phase values.
     */
    public final void run() 
    {
        onStart();
        
        while (true) 
        {
            try
            {
                switch (phase) 
                {                
                    default:
                    {                        
                        if (phase != phaseTarget) 
                        {
                            System.out.println("change phase " + phase + "->" + phaseTarget);
                            // Order matters: the old phase is exited and memory is collected
                            // before the new phase is set up, and phase changes only after
                            // switchPhase returns, so a paint during the switch still sees the old
                            // phase.
                            exitPhase(phase);
                            System.gc();                            
                            switchPhase(phase, phaseTarget);
                            repaintNeeded = true;
                            phase = phaseTarget;
                        }

                        runPhase(phase);     
                        requestRepaint();
                        // Interval since lastTick was last set, which covers the previous pass's
                        // wait plus this pass's runPhase and repaint.
                        frameTime = (int)(System.currentTimeMillis() - lastTick);
                        lastTick = System.currentTimeMillis();
                        
                        //Wait until the pending paint has finished
                        while (true) 
                        {                            
                            // Aims for about 20 ms per pass: an interval of 15 ms sleeps 5 ms, and
                            // anything of 17 ms or more sleeps 3 ms.
                            sleep(Math.max(20 - frameTime, 3));                                                        
                            synchronized (lock) 
                            {
                                // continue restarts the inner loop, which sleeps again until
                                // paint() has brought the count back down.
                                if (repaintDepth > 0) 
                                {                                    
                                    continue;
                                }

                                // A paint the system starts without a request also decrements the
                                // count, so it can drop below zero; resetting it keeps the next
                                // requestRepaint test correct.
                                repaintDepth = 0;
                            }
                            
                            // The cap applies before the next runPhase reads frameTime, so one
                            // long stall counts as at most 100 ms.
                            frameTime = Math.min(frameTime, 100);                            
                            break;
                        } 
                        break;
                    }                                
                }
            }
            catch (Exception e) 
            {
                System.out.println("Exception occurs during RUN, phase = " + phase);
                e.printStackTrace();
            }
        }
    }
           
    public static void shutdown() 
    {
        app.quit();        
    }

    public static void setClip(int x, int y, int width, int height)
    {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
    }

    /**
     * Needs the constructor to have run and settings to be non-null. It reads the screen size,
     * sets the key masks, resets the clip to the full screen, and saves settings under
     * "GameOptions" with entry 3 cleared.
     */
    public static void init(byte defaultPhase) 
    {
        screenWidth = instance.getWidth();
        screenHeight = instance.getHeight();
        
        keyMask1 = 2L;
        keyMask2 = 4L;
        keyMask3 = 32L;
        keyMask4 = 64L;
        
        keyMask5 = (keyMask1 | 0x40000L);
        keyMask6 = (keyMask2 | 0x100000L);
        keyMask7 = (keyMask3 | 0x400000L);
        keyMask8 = (keyMask4 | 0x1000000L);

        setClip(0, 0, screenWidth, screenHeight);
        settings[3] = 0;
        writeRecord("GameOptions", settings);
    }          
   
    /**
     * At most one request is outstanding: if one is already counted, the increment is undone and
     * nothing is queued. Otherwise serviceRepaints blocks until paint has run, so repaintNeeded is
     * still true during that paint and is cleared only afterwards.
     */
    private static final void requestRepaint() 
    {
        synchronized (lock) 
        {
            repaintDepth++;
            
            if (repaintDepth > 1) 
            {                
                repaintDepth--;
                return;
            }
        }

        instance.repaint(clipX, clipY, clipWidth, clipHeight);
        instance.serviceRepaints();
        repaintNeeded = false;
    } 
                
    /**
     * Decrements after every paint, requested or not; paintPhase catches every throwable, so the
     * decrement always runs and run()'s wait can end.
     */
    public void paint(Graphics g) 
    {
        paintPhase(g, phase);
        synchronized (lock)
        {
            repaintDepth--;
        }
    }

    private void paintPhase(Graphics g, byte phase) 
    {
        try {        
            if (phase < 0) 
                return;
            
            g.setFont(font);
            
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            
            paintPhaseContent(g, phase);
            
            if (repaintNeeded) 
            {
                // The layout's first three bytes index images for the left, centre and right soft
                // keys, with -1 meaning none.
                byte[] skl = getPhaseLayout(phase);                
                
                for (int i = 0; i < 3; i++) 
                {
                    try
                    {
                        byte sk = skl[i];
                        if (sk != -1) 
                        {                                
                            // x is 0, half the width, and twice that for slots 0, 1 and 2,
                            // anchored to the bottom edge; on a 240-pixel-wide screen the right
                            // key is anchored at x 240. Each slot has its own try, so one bad
                            // entry leaves the others drawn.
                            g.drawImage(images[sk], i * (screenWidth >> 1), screenHeight, 
                                (Graphics.BOTTOM | ((i == 0) ? Graphics.LEFT : (i == 1) ? Graphics.HCENTER : Graphics.RIGHT)));
                        }                            
                    }
                    catch (Exception e)
                    {
                        System.out.println("Exception occurs in painting SK, phase = " + phase);
                        e.printStackTrace();
                    }                        
                }
            }
        }
        catch (Throwable e)
        {
            System.out.println("Exception occurs in paintPhase, phase = " + phase + " " + e.toString());
            e.printStackTrace();
        }
    }
    
    /**
     * Opens only an existing store and returns record 1, or null if the store or record is absent
     * or any step fails; the close in finally ignores a null store.
     */
    public static final byte[] readRecord(String name)
    {
        byte[] buffer = null;
        RecordStore store = null;
        try 
        {
            store = RecordStore.openRecordStore(name, false);
            buffer = store.getRecord(1);
        } 
        catch (Exception e) 
        { 
        }
        finally 
        {
            try { store.closeRecordStore(); } catch (Exception e) { }
        }
        
        return buffer;
    }
        
    /**
     * Creates the store if needed. A fresh store receives the buffer through addRecord, which
     * makes it record 1, and later writes overwrite record 1. All errors are ignored.
     */
    public static final void writeRecord(String name, byte[] buffer) 
    {
        RecordStore store = null;
        try 
        {
            store = RecordStore.openRecordStore(name, true);
            if (store != null) 
            {
                if (store.getNumRecords() == 0) 
                {
                    store.addRecord(buffer, 0, buffer.length);
                } 
                else 
                {
                    store.setRecord(1, buffer, 0, buffer.length);
                }                
            }
        } 
        catch (Exception e) 
        {            
        } 
        finally 
        {
            try { store.closeRecordStore(); } catch (Exception e) { }        
        }
        
    }
}
