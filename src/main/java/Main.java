/*
 * MIDlet entry point that creates the game screen on first start, then shows and resumes the same
 * screen on later starts.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {

    private static GameScreens screen;
    private static boolean destroyed = false;

    public void startApp() {
        if (screen != null) {
            Display.getDisplay(this).setCurrent(screen);
            GameScreens.resume();
        } else {
            Display.getDisplay(this).setCurrent(screen = GameScreens.create(this));
        }
    }

    public void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    protected final void quit() {
        // The destroyed flag makes repeated calls to quit do nothing.
        if (!destroyed) {
            destroyed = true;
            Display.getDisplay(this).setCurrent(null);
            destroyApp(true);
            notifyDestroyed();
        }
    }
}
