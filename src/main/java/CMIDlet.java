/*
 * Boots the game by filling static fields at construction: it creates the canvas and engine
 * singletons, starts the engine on its own thread, shows the canvas on start, and records
 * lifecycle state in appState.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet {

    public static GameUtil engine;
    public static AudioHelper canvas;
    public static CMIDlet instance;
    /**
     * Holds -1 until startApp runs, then 0 running, 1 paused, 2 destroyed.
     */
    public static int appState;

    public void startApp() {
        appState = 0; // running
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void pauseApp() {
        appState = 1; // paused
    }

    public void destroyApp(boolean unconditional) {
        appState = 2; // destroyed
        // saveOnExit runs before closeStore, and notifyDestroyed comes last.
        GameUtil.saveOnExit();
        GameUtil.closeStore();
        notifyDestroyed();
    }

    public CMIDlet() {
        appState = -1;
        instance = this;
        canvas = AudioHelper.getInstance();
        engine = GameUtil.getInstance();
        // The engine thread starts here, before startApp has shown the canvas.
        new Thread(engine).start();
    }
}
