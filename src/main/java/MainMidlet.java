/*
 * Starts the game on a SanguoCanvas the first time the MIDlet starts, saves the current screen
 * when paused, and shows that saved screen again on the next start instead of building a new
 * canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {

    public static MainMidlet instance;
    public Displayable pausedDisplayable = null;

    public MainMidlet() {
        instance = this;
    }

    @Override
    public void startApp() {
        // This is non-null only after pauseApp has run, so a resume reuses the saved screen.
        if (pausedDisplayable != null) {
            Display.getDisplay(this).setCurrent(pausedDisplayable);
        } else {
            instance = this;
            SanguoCanvas canvas = new SanguoCanvas();
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    @Override
    public void pauseApp() {
        pausedDisplayable = Display.getDisplay(this).getCurrent();
    }

    @Override
    public void destroyApp(boolean unconditional) {
        // This goes through the static reference, then clears it.
        instance.notifyDestroyed();
        instance = null;
    }
}
