import static org.junit.Assert.*;

import org.junit.Test;

public class TitleScreenTest {
    @Test
    public void titleScreenPaintsItsMenuAndExitEndsTheMidlet() throws Exception {
        GameDriver.start();
        int background = GameDriver.colourOf("menuback");
        int menu = GameDriver.colourOf("menu");
        int arrow = GameDriver.colourOf("jiemian0");
        assertEquals(GameState.SCREEN_TITLE, GameState.instance.screenMode);
        assertEquals(background, GameDriver.pixel(5, 5));
        assertEquals(GameDriver.colourOf("title"), GameDriver.pixel(120, 40));
        // the first item, 95 wide at x 70, between the two arrows
        assertEquals(menu, GameDriver.pixel(71, 280));
        assertEquals(background, GameDriver.pixel(167, 280));
        assertEquals(arrow, GameDriver.pixel(180, 282));
        assertEquals(arrow, GameDriver.pixel(50, 282));

        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        // the third item is 47 wide at x 90
        assertEquals(background, GameDriver.pixel(71, 280));
        assertEquals(menu, GameDriver.pixel(91, 280));
        assertEquals(background, GameDriver.pixel(139, 280));

        // up past the first item wraps to the last, the exit
        for (int i = 0; i < 3; i++) {
            GameDriver.press(GameDriver.UP);
        }
        assertNotNull(GameMIDlet.instance);
        GameDriver.press(GameDriver.FIRE);
        assertNull(GameMIDlet.instance);
    }
}
