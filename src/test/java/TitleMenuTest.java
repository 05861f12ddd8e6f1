/*
 * Checks each item of the long title menu, picked by its position through GameDriver.choose: new
 * game, continue, help, about, sound and the online page. Every test calls toTitle first, which
 * restores the long menu with its first item selected. This is needed because all tests share the
 * one game launched for the class and may run in any order.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class TitleMenuTest {
    static GameState game;

    @BeforeClass
    public static void start() throws Exception {
        game = GameDriver.start();
    }

    @Test
    public void newGameStartsFreshWithTheFirstChaptersStory() throws Exception {
        GameDriver.toTitle();
        // Item 1 is expected to reset everything for a new game: stage 0, 2000 gold, weapon frame
        // 0, three cooldowns at 0, herb counts {0, 0, 9, 9, 0} and full HP.
        GameDriver.choose(1);
        assertEquals(GameState.SCREEN_STORY, game.screenMode);
        assertEquals(0, GameState.stage);
        assertEquals(2000, game.hero.gold);
        assertEquals(0, PlayerActor.frameIndex);
        assertArrayEquals(new int[]{0, 0, 0}, GameState.player.cooldowns);
        assertArrayEquals(new int[]{0, 0, 9, 9, 0}, TownView.herbCounts);
        assertEquals(PlayerActor.maxHp, GameState.player.hp);
    }

    @Test
    public void continueGoesToTheTownOfTheSavedChapterOrStaysWithoutARecord() throws Exception {
        GameDriver.toTitle();
        // With no saved record, item 2 is expected to leave the title screen as it is. toTitle
        // then resets the menu before the save below.
        if (GameState.loadRecord("feng") == null) {
            GameDriver.choose(2);
            assertEquals(GameState.SCREEN_TITLE, game.screenMode);
            GameDriver.toTitle();
        }
        // Saves stage 3, 4321 gold and 5 skill charges, then zeroes all three in memory. The
        // values seen after Continue can therefore only have come from the record.
        synchronized (game) {
            GameState.stage = 3;
            game.hero.gold = 4321;
            GameState.skillCharges = 5;
            game.saveProgress();
            GameState.stage = 0;
            game.hero.gold = 0;
            GameState.skillCharges = 0;
        }
        GameDriver.choose(2);
        assertEquals(GameState.SCREEN_TOWN, game.screenMode);
        assertEquals(3, GameState.stage);
        assertEquals(4321, game.hero.gold);
        assertEquals(5, GameState.skillCharges);
    }

    @Test
    public void helpScrollsItsTextAndBackReturns() throws Exception {
        GameDriver.toTitle();
        GameDriver.choose(3);
        assertEquals(GameState.SCREEN_HELP, game.screenMode);
        // DOWN and UP each move the help text by one step, from 0 to 1 and back to 0.
        GameDriver.press(GameDriver.DOWN);
        assertEquals(1, game.textScroll);
        GameDriver.press(GameDriver.UP);
        assertEquals(0, game.textScroll);
        // SOFT_RIGHT is the back key here, and the about and online screens below use it the same
        // way.
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(GameState.SCREEN_TITLE, game.screenMode);
    }

    @Test
    public void aboutAndOnlineInformationShowAndReturn() throws Exception {
        GameDriver.toTitle();
        // Item 4 opens the about screen and item 6 the online page; item 5, sound, is tested
        // separately.
        GameDriver.choose(4);
        assertEquals(GameState.SCREEN_ABOUT, game.screenMode);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(GameState.SCREEN_TITLE, game.screenMode);
        GameDriver.toTitle();
        GameDriver.choose(6);
        assertEquals(GameState.SCREEN_ONLINE, game.screenMode);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(GameState.SCREEN_TITLE, game.screenMode);
    }

    /**
     * MicroEmulator answers a platformRequest with false, so the game stays, and shows the address
     * in a message.
     */
    @Test
    public void onlineInformationsLeftSoftKeyAsksThePhoneToOpenTheSite() throws Exception {
        // The listener appends the text of each emulator message. The loop below polls it every 10
        // ms for up to about a second.
        final StringBuffer messages = new StringBuffer();
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                messages.append(text);
            }
        });
        GameDriver.toTitle();
        GameDriver.choose(6);
        GameDriver.press(GameDriver.SOFT_LEFT);
        for (int i = 0; i < 100 && messages.length() == 0; i++) {
            Thread.sleep(10);
        }
        // Only the end of the message is compared, since the text may start with other words. The
        // screen must still be the online page, and GameMIDlet.instance must still be set, showing
        // the midlet did not exit.
        assertTrue(messages.toString().endsWith("http://www.portal.example"));
        assertEquals(GameState.SCREEN_ONLINE, game.screenMode);
        assertNotNull(GameMIDlet.instance);
    }

    @Test
    public void soundTurnsTheMusicOffAndOn() throws Exception {
        GameDriver.toTitle();
        assertTrue(GameState.musicEnabled);
        // Choosing item 5 turns the music off, and a second FIRE with no move turns it back on.
        GameDriver.choose(5);
        assertFalse(GameState.musicEnabled);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameState.musicEnabled);
    }
}
