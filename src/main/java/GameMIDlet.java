/*
 * MIDlet lifecycle handler that owns the game's single GameState canvas. The first startApp builds
 * the canvas, shows it, then initialises and starts it. A later startApp after pauseApp clears the
 * shared GameState.musicPaused flag and resumes music, which pauseApp suspends. shutdown releases
 * the screen, then tells the platform the MIDlet is destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
    public static GameMIDlet instance;
    private static GameState gameScreen;

    public GameMIDlet() {
        instance = this;
    }

    public void startApp() {
        log("startApp");
        // gameScreen is static, so this branch runs only on the first start; later calls come
        // after pauseApp.
        if (gameScreen == null) {
            gameScreen = new GameState();
            Display.getDisplay(this).setCurrent(gameScreen);
            gameScreen.init();
            gameScreen.start();
        } else {
            GameState.musicPaused = false;
            gameScreen.resumeMusic();
        }
    }

    protected void pauseApp() {
        log("pauseApp");
        GameState.musicPaused = true;
        gameScreen.suspendMusic();
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * Uses gameScreen and instance without null checks, so it relies on startApp having run;
     * instance is cleared last.
     */
    public static void shutdown() {
        gameScreen.release();
        instance.destroyApp(false);
        instance.notifyDestroyed();
        instance = null;
    }

    public static void log(String message) {
        System.out.println(message);
    }
}
