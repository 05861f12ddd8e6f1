/*
 * Drives one emulated game through its story transitions: the new-game story into the opening
 * conversation, the task board opening the next chapter, and the last chapter's curtain, boss
 * fight, ending and return to the title. All tests share the single GameState that
 * GameDriver.start launches for the class. Each test therefore first builds its own starting
 * state, either through toTitle and a menu choice or by setting fields inside a block synchronized
 * on the game, and then drives it with key taps and frame waits.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class StoryTest {
    static GameState game;

    @BeforeClass
    public static void start() throws Exception {
        game = GameDriver.start();
    }

    @Test
    public void newGameStoryEndsInTheOpeningConversationWhichStepsByKey() throws Exception {
        GameDriver.toTitle();
        // choose(1) taps FIRE on the first title item without any DOWN taps, and the story is
        // expected to show the first intro line wrapped to width 200.
        GameDriver.choose(1);
        assertTrue(game.showingStory);
        assertArrayEquals(GameState.wrapText(GameConstants.introLines[0], 200), game.storyLines);
        // One FIRE tap leaves the story for the chapter screen, where the conversation opens on
        // the first line of script 0.
        GameDriver.press(GameDriver.FIRE);
        assertFalse(game.showingStory);
        assertEquals(GameState.SCREEN_CHAPTER, game.screenMode);
        assertTrue(GameState.inDialog);
        assertEquals(GameConstants.dialogueScript[0][0], game.dialogScript[0]);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, game.dialogLine);
    }

    @Test
    public void holdingTheKeyOnTheBoardAfterTheLastTaskOpensTheNextChapter() throws Exception {
        synchronized (game) {
            GameState.stage = 0;
            game.hero = new TownView(game);
            // The last task of chapter 0 starts flagged 1, and the test expects the flag to read
            // -1 once the next chapter has opened.
            game.hero.taskFlags[3][0] = 1;
            game.setScreen(GameState.SCREEN_TOWN);
            game.enterPanel(4);
        }
        // The key is held, not tapped: it stays down for 8 frames before release, and by then the
        // stage is expected to have moved from 0 to 1.
        GameState.instance.keyPressed(GameDriver.UP);
        GameDriver.waitFrames(8);
        GameState.instance.keyReleased(GameDriver.UP);
        assertEquals(1, GameState.stage);
        assertEquals(GameState.SCREEN_STORY, game.screenMode);
        assertEquals(-1, game.hero.taskFlags[3][0]);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(GameState.SCREEN_TOWN, game.screenMode);
        assertEquals(GameConstants.dialogueScript[1][0], game.dialogScript[0]);
    }

    @Test
    public void lastChapterCurtainThenAfterItsBossTheEndingAndTheTitle() throws Exception {
        synchronized (game) {
            // Stage 4, with task 3 started and the boss section spawned, is expected to raise the
            // curtain.
            GameState.stage = 4;
            game.hero = new TownView(game);
            GameState.player = GameState.newPlayer();
            game.startTask(3);
            GameState.section = GameState.bossSection();
            game.spawnSection();
        }
        assertTrue(GameState.curtainActive);
        // Polls one frame at a time, at most 60 frames, until the curtain drops.
        for (int i = 0; i < 60 && GameState.curtainActive; i++) {
            GameDriver.waitFrames(1);
        }
        assertFalse(GameState.curtainActive);
        synchronized (game) {
            game.startDialog();
        }
        assertEquals(GameConstants.dialogueScriptB[4][0], game.dialogScript[0]);
        synchronized (game) {
            // The dialog is ended, stage 4's boss HP is set to 0 and every entity slot up to
            // entityCount is cleared. Within two frames the game is expected to load the
            // after-fight script C.
            GameState.inDialog = false;
            BattleScreen.bossHp[4] = 0;
            for (int i = 0; i < game.entityCount; i++) {
                game.entities[i] = null;
            }
        }
        GameDriver.waitFrames(2);
        assertEquals(GameConstants.dialogueScriptC[4][0], game.dialogScript[0]);
        // One FIRE tap per line of script C steps past its last line into the ending, and one more
        // FIRE returns to the title.
        for (int i = 0; i < GameConstants.dialogueScriptC[4].length; i++) {
            GameDriver.press(GameDriver.FIRE);
        }
        assertEquals(GameState.SCREEN_ENDING, game.screenMode);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(GameState.SCREEN_TITLE, game.screenMode);
    }
}
