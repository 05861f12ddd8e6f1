/*
 * Drives the village map and the five panels entered from it: weapon shop, skill trainer, status
 * and rest, herb shop and task board. After each purchase or task the tests check gold, stock and
 * flags. Before each test, inTown rebuilds a new game's town state while holding the game's lock,
 * so every test starts on the map with 2000 gold. Panels are reached through enter, which taps
 * RIGHT until areaIndex matches and then FIRE.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class TownTest {
    static GameState game;

    @BeforeClass
    public static void start() throws Exception {
        game = GameDriver.start();
    }

    /**
     * A new game's state, on the village map.
     */
    @Before
    public void inTown() {
        // Hero and player are replaced with fresh objects, and the static weapon frame and herb
        // counts are reset. Being static, those two would otherwise carry over from earlier tests
        // in this JVM.
        synchronized (game) {
            GameState.stage = 0;
            game.hero = new TownView(game);
            GameState.player = GameState.newPlayer();
            PlayerActor.frameIndex = 0;
            TownView.herbCounts = new int[]{0, 0, 9, 9, 0};
            game.setScreen(GameState.SCREEN_TOWN);
        }
    }

    /**
     * From the map (area 2 at first) into the panel of area.
     */
    static void enter(int area) throws InterruptedException {
        // The loop has no limit and ends only once RIGHT taps bring areaIndex to the wanted area.
        while (game.hero.areaIndex != area) {
            GameDriver.press(GameDriver.RIGHT);
        }
        GameDriver.press(GameDriver.FIRE);
        assertEquals(area, game.hero.panelMode);
    }

    @Test
    public void mapChoosesAreasBackLeavesAPanelAndTheMenuKeyOpensTheShortTitleMenu() throws Exception {
        // From the starting area 2, one DOWN is expected to select area 3.
        GameDriver.press(GameDriver.DOWN);
        assertEquals(3, game.hero.areaIndex);
        enter(3);
        // Back from a panel is expected to set panelMode 10. On the map, SOFT_LEFT opens the short
        // title menu of 5 items, and SOFT_RIGHT there returns to town.
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(10, game.hero.panelMode);
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertEquals(GameState.SCREEN_TITLE, game.screenMode);
        assertTrue(game.settings.shortMenu);
        assertEquals(5, game.menuItemCount());
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(GameState.SCREEN_TOWN, game.screenMode);
    }

    @Test
    public void weaponShopSellsTheNextWeaponOnlyForEnoughGold() throws Exception {
        enter(0);
        // the weapon picture, then the panel title drawn after the whole shop
        assertEquals(GameDriver.colourOf("by1"), GameDriver.pixel(60, 160));
        assertEquals(GameDriver.colourOf("village0"), GameDriver.pixel(100, 20));
        // The first FIRE opens the confirm dialog (dialogState 1). The second buys weapon 1: the
        // frame becomes 1 and gold drops from 2000 by experienceTable[1]. The third FIRE closes
        // the dialog.
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, game.hero.dialogState);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, PlayerActor.frameIndex);
        assertEquals(2000 - GameConstants.experienceTable[1], game.hero.gold);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(0, game.hero.dialogState);

        // With only 100 gold, weapon 2 (selected by DOWN) must not sell. The frame stays 1, gold
        // stays 100 and purchaseOk is false.
        game.hero.gold = 100;
        GameDriver.press(GameDriver.DOWN);
        assertEquals(2, game.hero.selectedWeapon);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, PlayerActor.frameIndex);
        assertEquals(100, game.hero.gold);
        assertFalse(game.hero.purchaseOk);
    }

    @Test
    public void weaponShopKeepsDrawingThroughItsLongIdleLoop() throws Exception {
        enter(0);
        // Starting idleTicks at 95 and waiting 20 frames, the counter is expected to have wrapped
        // below 20 while the panel title is still drawn.
        game.hero.idleTicks = 95;
        GameDriver.waitFrames(20);
        assertTrue(game.hero.idleTicks < 20);
        assertEquals(GameDriver.colourOf("village0"), GameDriver.pixel(100, 20));
    }

    @Test
    public void skillTrainerTeachesASkillThePlayerCanThenUse() throws Exception {
        // Skill 1 starts with cooldown -1 and is expected to read 0 once taught. With 5000 gold,
        // the price rewardGold[1] is taken.
        GameState.player.cooldowns[1] = -1;
        game.hero.gold = 5000;
        enter(1);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(0, GameState.player.cooldowns[1]);
        assertEquals(5000 - GameConstants.rewardGold[1], game.hero.gold);
    }

    @Test
    public void statusPanelShowsTabsAndRestFillsHp() throws Exception {
        enter(2);
        GameDriver.press(GameDriver.FIRE);
        // FIRE opens subMenu 1, RIGHT moves to tab 1, and SOFT_RIGHT backs out of it.
        assertEquals(1, game.hero.subMenu);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, game.hero.tab);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        // With HP at 10, choosing rest by DOWN and FIRE gives subMenu 2. After 91 frames (13 * 7),
        // HP is expected to be full again.
        GameState.player.hp = 10;
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(2, game.hero.subMenu);
        GameDriver.waitFrames(13 * 7);
        assertEquals(PlayerActor.maxHp, GameState.player.hp);
    }

    @Test
    public void herbShopBuysTheChosenQuantityOnlyOnceConfirmed() throws Exception {
        enter(3);
        assertEquals(2000, game.hero.gold);
        // DOWN selects herb 1, LEFT brings the quantity to 1 and RIGHT raises it to 2. Nothing is
        // bought until the two FIREs, which add 2 herbs (from 0) and charge 2 * tierCosts[1].
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.LEFT);
        assertEquals(1, game.hero.quantity);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(2, TownView.herbCounts[1]);
        assertEquals(2000 - 2 * GameConstants.tierCosts[1], game.hero.gold);
    }

    @Test
    public void taskBoardPaysAFinishedTaskOnceAndStartsAnOpenOne() throws Exception {
        enter(4);
        // The selected task reaches taskState 2, and confirming it pays nothing, so gold stays at
        // 2000.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(2, game.hero.taskState);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(2000, game.hero.gold);

        // With task 0's flag at 0, two FIREs pay damageTable[0][0] once, set the flag to 1 and
        // leave a saved record.
        game.hero.taskFlags[0][0] = 0;
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(2000 + GameConstants.damageTable[0][0], game.hero.gold);
        assertEquals(1, game.hero.taskFlags[0][0]);
        assertNotNull(GameState.loadRecord("feng"));

        // UP, FIRE, DOWN and FIRE are expected to reach dialogState 2. A last FIRE starts task 1
        // and opens the chapter screen.
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(2, game.hero.dialogState);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(GameState.SCREEN_CHAPTER, game.screenMode);
        assertEquals(1, game.hero.taskIndex);
    }
}
