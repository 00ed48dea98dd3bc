/*
 * Launches the game as a MIDlet and keeps one GameCanvasScreen in a static field, so a resumed
 * start shows that same screen again and asks for a repaint. quit may be called more than once;
 * only the first call shuts the MIDlet down.
 */
package com.dalnevia.gts;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvasScreen;

/**
 * For J2ME
 */
public class Main extends MIDlet {
    private static GameCanvasScreen screen;
    private static boolean exiting;

    public void startApp() {
        Display disp = Display.getDisplay(this);

        // Resuming: show the existing screen again
        if (screen != null) {
            disp.setCurrent(screen);

            GameCanvasScreen.onShow();
        } else {
            disp.setCurrent(screen = GameCanvasScreen.getInstance(this));
        }
    }

    public void pauseApp() {

    }

    public void destroyApp(boolean unconditional) {

    }

    public final void quit() {
        if (!exiting) {
            // Setting the flag first makes later calls return at once, so destroyApp and
            // notifyDestroyed run only once.
            exiting = true;

            Display.getDisplay(this).setCurrent(null);

            destroyApp(true);

            notifyDestroyed();
        }
    }
}
