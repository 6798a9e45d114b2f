package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it makes the game canvas current and starts its frame loop.
 */
public final class MainMidlet extends MIDlet {

    public static MainMidlet instance = null;
    private GameCanvas canvas = null;

    public MainMidlet() {
        instance = this;
    }

    protected void startApp() {
        // startApp runs again after every pauseApp; the canvas is made once.
        if (canvas == null) {
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            canvas.startLoop();
        } else {
            canvas.resume();
        }
    }

    protected void pauseApp() {
        canvas.pause();
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * Ends the game.
     */
    public static void quit() {
        // instance is set by the constructor; destroyApp here does nothing.
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
