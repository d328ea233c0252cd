/*
 * The MIDlet: builds the game canvas once and starts its loop. Pauses go through the canvas's
 * hideNotify/showNotify, and the game ends itself with notifyDestroyed when its loop stops.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftMC4M extends MIDlet {
    static GloftMC4M instance;

    protected void startApp() {
        if (instance == null) {
            instance = this;
            new Game(this, Display.getDisplay(this)).startGame();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
