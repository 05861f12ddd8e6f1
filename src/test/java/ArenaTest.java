/*
 * Drives the running game through key presses to test the status panel's paid trial modes.
 * trialMode puts the game in the village under the game's lock, then steps through the menus,
 * asserting each checkpoint on the way. The tests then check three things: a mode the hero cannot
 * afford starts nothing, mode 2 hides the map and keeps to its own bounds, and a paid mode takes
 * its price, runs a timer and returns to town. All tests share one game started once.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class ArenaTest {
    /**
     * Started once for the whole class; tests write several of its fields inside synchronized
     * (game) so they are set together.
     */
    static GameState game;

    @BeforeClass
    public static void start() throws Exception {
        game = GameDriver.start();
    }

    /**
     * From the village map to the status panel's trial modes, the given mode chosen.
     */
    static void trialMode(int gold, int mode) throws Exception {
        // Stage 1 with a fresh TownView; taskFlags[0][0] starts at 1, and a paid mode leaves it at
        // -1.
        synchronized (game) {
            GameState.stage = 1;
            game.hero = new TownView(game);
            game.hero.gold = gold;
            game.hero.taskFlags[0][0] = 1;
            game.setScreen(GameState.SCREEN_TOWN);
        }
        // FIRE, DOWN, DOWN, FIRE must reach sub-menu 3, asserted before the mode is picked.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(3, game.hero.subMenu);
        // Each DOWN moves one mode on: mode 2 means two presses. Dialog state 2 must follow, and
        // the last FIRE answers it.
        for (int i = 0; i < mode; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
        assertEquals(2, game.hero.dialogState);
        GameDriver.press(GameDriver.FIRE);
    }

    @Test
    public void tooLittleGoldStartsNothing() throws Exception {
        // With 100 gold, mode 2 neither leaves the town screen nor takes any gold.
        trialMode(100, 2);
        assertEquals(GameState.SCREEN_TOWN, game.screenMode);
        assertEquals(100, game.hero.gold);
    }

    /**
     * Mode 2 fights without chapter 2's map, on its fixed bounds: from his start at y 225 the hero
     * climbs to y 121 and steps no lower, where the map would let him walk from y 97 to 313.
     */
    @Test
    public void theArenaHidesTheMapAndKeepsToFixedBounds() throws Exception {
        trialMode(5000, 2);
        GameDriver.standWaveAside();
        assertTrue(GameState.mapHidden);
        // One DOWN press leaves the hero on his start row, y 225, so that is the lowest row he can
        // reach.
        GameDriver.press(GameDriver.DOWN);
        assertEquals(225, GameState.player.posY);
        GameDriver.press(GameDriver.UP, 20);
        assertEquals(121, GameState.player.posY);
    }

    @Test
    public void aPaidModeFightsUntilTheTimerEndsThenReturns() throws Exception {
        trialMode(5000, 2);
        assertEquals(GameState.SCREEN_ARENA, game.screenMode);
        // The price comes from itemPrices at the mode's own index, 2.
        assertEquals(5000 - GameConstants.itemPrices[2], game.hero.gold);
        assertEquals(-1, game.hero.taskFlags[0][0]);
        assertEquals(2, GameState.stage);
        assertTrue(BattleScreen.aiEnabled);
        assertTrue(game.entityCount > 0);
        int time = game.hero.remainingTime;
        GameDriver.waitFrames(14);
        assertTrue(game.hero.remainingTime < time);

        // Gold and exp are raised mid-fight, and the timer is set to 1 so that it runs out on a
        // coming frame.
        synchronized (game) {
            game.hero.gold += 777;
            GameState.player.exp = 150;
            game.hero.remainingTime = 1;
        }
        // Polls for up to 200 frames for the return to town.
        for (int i = 0; i < 200 && game.screenMode != GameState.SCREEN_TOWN; i++) {
            GameDriver.waitFrames(1);
        }
        assertEquals(GameState.SCREEN_TOWN, game.screenMode);
        assertEquals(1, GameState.stage);
        // The 777 gold and 150 exp set during the fight are still there in town, and the stage is
        // back at 1.
        assertEquals(5000 - GameConstants.itemPrices[2] + 777, game.hero.gold);
        assertEquals(150, GameState.player.exp);
    }
}
