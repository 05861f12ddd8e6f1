import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Starts GameMIDlet in MicroEmulator's headless device, as its launcher does, and plays it with
 * keys. Each test class runs in a JVM of its own (see the pom), so each gets a fresh game.
 */
class GameDriver {
    static final int UP = Canvas.KEY_NUM2;
    static final int DOWN = Canvas.KEY_NUM8;
    static final int LEFT = Canvas.KEY_NUM4;
    static final int RIGHT = Canvas.KEY_NUM6;
    static final int FIRE = Canvas.KEY_NUM5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    static GameState start() throws Exception {
        org.microemu.app.Headless.main(new String[]{"--resizableDevice", "240", "320", "--appclassloader", "system", "GameMIDlet"});
        for (int i = 0; i < 200 && (GameState.instance == null || GameState.frameCounter < 3); i++) {
            Thread.sleep(50);
        }
        return GameState.instance;
    }

    static void waitFrames(int count) throws InterruptedException {
        int target = GameState.frameCounter + count;
        for (int i = 0; i < 100 * count && GameState.frameCounter < target; i++) {
            Thread.sleep(10);
        }
    }

    /**
     * A tap: down and up again before the next frame, which still sees it once.
     */
    static void press(int keyCode) throws InterruptedException {
        GameState.instance.keyPressed(keyCode);
        GameState.instance.keyReleased(keyCode);
        waitFrames(2);
    }

    /**
     * Taps a key the given number of times.
     */
    static void press(int keyCode, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    /**
     * Stops the enemies' AI and moves the wave far to the right, out of the hero's way.
     */
    static void standWaveAside() {
        synchronized (GameState.instance) {
            GameState.instance.setGameState(0);
            for (int i = 0; i < GameState.instance.entityCount; i++) {
                GameState.instance.entities[i].posX = 700;
            }
        }
    }

    /**
     * The colour of a pixel of the last whole frame.
     */
    static int pixel(int x, int y) throws Exception {
        Field buffer = GameCanvas.class.getDeclaredField("offscreenBuffer");
        buffer.setAccessible(true);
        int[] rgb = new int[1];
        synchronized (GameState.instance) {
            ((Image) buffer.get(GameState.instance)).getRGB(rgb, 0, 1, x, y, 1, 1);
        }
        return rgb[0] & 0xffffff;
    }

    /**
     * The flat colour of a placeholder image.
     */
    static int colourOf(String name) throws Exception {
        int[] rgb = new int[1];
        Image.createImage("/img/" + name + ".png").getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /**
     * Back on the long title menu, its first item selected.
     */
    static void toTitle() {
        synchronized (GameState.instance) {
            GameState.instance.settings.shortMenu = false;
            GameState.instance.intro.phase = 0;
            GameState.instance.setScreen(GameState.SCREEN_TITLE);
        }
    }

    /**
     * Moves down to the menu item drawn from spriteRects row and chooses it.
     */
    static void choose(int row) throws InterruptedException {
        for (int i = 1; i < row; i++) {
            press(DOWN);
        }
        press(FIRE);
    }
}
