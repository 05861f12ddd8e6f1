/*
 * Tests the chapter fight by setting game state under the game's lock and driving frames and keys
 * through GameDriver. Before each test, a new player with no herbs accepts chapter 0's first task.
 * loneEnemy trims the wave to one placed enemy, and charge arms a wave charge and waits until it
 * ends. The tests cover section progress, map and collision bounds, charges, attack-box mirroring,
 * drawing of mirrored sprite parts, hits, rewards, task completion, knock-downs, the pause menu,
 * and the herb and skill keys.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ChapterTest {
    /**
     * Started once and shared, so each test depends on the reset in acceptFirstTask.
     */
    static GameState game;

    @BeforeClass
    public static void start() throws Exception {
        game = GameDriver.start();
    }

    /**
     * Chapter 0's first task accepted on the board, by a player of a new game.
     */
    @Before
    public void acceptFirstTask() throws Exception {
        synchronized (game) {
            GameState.stage = 0;
            game.hero = new TownView(game);
            GameState.player = GameState.newPlayer();
            TownView.herbCounts = new int[]{0, 0, 0, 0, 0};
            // Herbs are zeroed and a new player is made before the task starts, so that herb and
            // hp tests begin from known counts.
            game.startTask(0);
        }
        // Two frames pass so the game acts on the started task before the test reads its entities.
        GameDriver.waitFrames(2);
    }

    /**
     * Leaves one enemy of the wave, standing on the player, with the given hp, the wave's charge
     * over.
     */
    static BattleScreen loneEnemy(int hp) {
        // Clears chaseFlag so no charge is under way. Keeps only the first non-item entity and
        // nulls every other enemy, while items stay. Returns null if the wave has no enemy.
        synchronized (game) {
            BattleScreen.chaseFlag = false;
            BattleScreen enemy = null;
            for (int i = 0; i < game.entityCount; i++) {
                if (game.entities[i] != null && !game.entities[i].isItem) {
                    if (enemy == null) {
                        enemy = game.entities[i];
                        enemy.posX = GameState.player.posX + 20;
                        enemy.posY = GameState.player.posY;
                        enemy.hp = hp;
                    } else {
                        game.entities[i] = null;
                    }
                }
            }
            return enemy;
        }
    }

    @Test
    public void aClearedWaveOpensTheNextSection() throws Exception {
        assertEquals(0, GameState.section);
        // Nulling every entity clears the wave: within two frames, section 0 becomes 1 and a new
        // wave exists.
        synchronized (game) {
            for (int i = 0; i < game.entityCount; i++) {
                game.entities[i] = null;
            }
        }
        GameDriver.waitFrames(2);
        assertEquals(1, GameState.section);
        assertTrue(game.entityCount > 0);
    }

    /**
     * The placeholder map blocks its top six rows (y below 96) and ends at y 320; the fixed bounds
     * of the trial arena would stop the hero between y 155 and 296.
     */
    @Test
    public void theHeroWalksTheChaptersMapToItsBlockedTiles() throws Exception {
        GameDriver.standWaveAside();
        // Fourteen DOWN presses reach y 313 and thirty UP presses stop at y 97; both lie inside
        // the map's bounds (y 96 to 320) and outside the arena's fixed ones.
        GameDriver.press(GameDriver.DOWN, 14);
        assertEquals(313, GameState.player.posY);
        GameDriver.press(GameDriver.UP, 30);
        assertEquals(97, GameState.player.posY);
    }

    @Test
    public void runnersLeftOfTheMapChargeIntoView() throws Exception {
        // Section 3 of stage 1, task 1, is spawned directly. After 30 frames each entity's x must
        // be at or right of the camera; the loop does not check entries for null.
        synchronized (game) {
            GameState.stage = 1;
            game.startTask(1);
            GameState.section = 3;
            game.spawnSection();
        }
        GameDriver.waitFrames(30);
        for (int i = 0; i < game.entityCount; i++) {
            assertTrue(game.entities[i].posX >= GameState.cameraX);
        }
    }

    @Test
    public void chapterFivesHeroEntersEachStillPartOfTheStreetOnScreen() throws Exception {
        // Clearing section 3 of stage 4 must open section 4 with the camera at 240 and the hero at
        // 275, 35 px into view. One RIGHT press then moves him 8 px, to 283.
        synchronized (game) {
            GameState.stage = 4;
            game.startTask(1);
            GameState.section = 3;
            for (int i = 0; i < game.entityCount; i++) {
                game.entities[i] = null;
            }
        }
        GameDriver.waitFrames(2);
        assertEquals(4, GameState.section);
        assertEquals(240, GameState.cameraX);
        assertEquals(275, GameState.player.posX);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(283, GameState.player.posX);
    }

    /**
     * Arms the wave's charge, as a new section does, and waits for it to end.
     */
    static void charge() throws InterruptedException {
        // Sets both charge flags the way a new section does, then waits for up to 100 frames for
        // chaseFlag to clear.
        BattleScreen.chaseFlag = true;
        BattleScreen.chasing = true;
        for (int i = 0; i < 100 && BattleScreen.chaseFlag; i++) {
            GameDriver.waitFrames(1);
        }
    }

    /**
     * A charge hits only a hero up to 30 px ahead of it, and each charge runs its whole length: 18
     * steps of 9 px in full screen.
     */
    @Test
    public void aChargeHitsOnlyAHeroAheadAndEachChargeRunsItsWholeLength() throws Exception {
        // In both placements the hero is 40 px from the enemy, beyond the 30 px reach, so hp stays
        // full. The second run, with dirty false, must cover 18 × 9 = 162 px toward lower x.
        BattleScreen enemy = loneEnemy(100000);
        synchronized (game) {
            enemy.dirty = true;
            enemy.posX = GameState.player.posX + 40;
        }
        charge();
        assertEquals(PlayerActor.maxHp, GameState.player.hp);
        int x;
        synchronized (game) {
            enemy.dirty = false;
            x = enemy.posX = GameState.player.posX - 40;
        }
        charge();
        assertEquals(x - 162, enemy.posX);
        assertEquals(PlayerActor.maxHp, GameState.player.hp);
    }

    /**
     * On frames 20 and 21 of state 12 the attack box widens 20 px forward, facing either way.
     */
    @Test
    public void stateTwelvesWideAttackBoxMirrorsWithTheFacing() throws Exception {
        // For each facing, setting state 0 and then 12 restarts state 12. The loop polls each
        // frame for up to 200 frames until frame 20, then records the box's left and right edges
        // relative to screenX.
        GameDriver.standWaveAside();
        int[][] boxes = new int[2][];
        for (int facing = 0; facing < 2; facing++) {
            synchronized (game) {
                GameState.player.dirty = facing == 1;
                GameState.player.setState(0);
                GameState.player.setState(12);
            }
            for (int i = 0; i < 200 && boxes[facing] == null; i++) {
                GameDriver.waitFrames(1);
                synchronized (game) {
                    if (PlayerActor.state == 12 && PlayerActor.frameCounter == 20) {
                        int[] rect = GameState.player.attackRect;
                        int x = GameState.player.screenX;
                        boxes[facing] = new int[]{rect[0] - x, rect[2] - x};
                    }
                }
            }
        }
        // The edges mirror: a box at [10, 40] facing one way must be [-40, -10] facing the other.
        assertEquals(-boxes[0][1], boxes[1][0]);
        assertEquals(-boxes[0][0], boxes[1][1]);
    }

    /**
     * A part whose own mode bit mirrors it stays where its offset puts it: 5 px right of x.
     */
    @Test
    public void aPartMirroredInItsSheetIsDrawnInPlace() throws Exception {
        SpriteSheet sheet = new SpriteSheet("/mirroredpart.dat");
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage("/img/hero.png");
        synchronized (game) {
            GameState.resetClip();
            GameState.graphics.setColor(0);
            // Clears the 240×320 screen to colour 0, then draws frame 0 at (100, 100). The hero
            // colour must show at x 110, while x 100 stays 0.
            GameState.graphics.fillRect(0, 0, 240, 320);
            sheet.drawFrame(image, 100, 100, false, false, 0);
            assertEquals(GameDriver.colourOf("hero"), GameDriver.pixel(110, 105));
            assertEquals(0, GameDriver.pixel(100, 105));
        }
    }

    /**
     * The map's blocked top rows end at y 96: an actor moved up against them can still move sideways.
     */
    @Test
    public void anActorAgainstTheMapsCeilingStillMovesSideways() throws Exception {
        // Positions and velocities are in 8.8 fixed point (<< 8). With a box top 20 px above posY,
        // ten steps of -4 px from y 130 stop at 116, the box top resting at 96. A sideways step of
        // 4 px still reaches x 104.
        TileMap actor = new TileMap();
        actor.boxBounds = new byte[]{-8, -20, 8, 0};
        actor.posX = 100 << 8;
        actor.posY = 130 << 8;
        for (int i = 0; i < 10; i++) {
            actor.velocityY = -4 << 8;
            actor.moveAndCollide(false);
        }
        assertEquals(116, actor.posY >> 8);
        actor.velocityX = 4 << 8;
        actor.moveAndCollide(false);
        assertEquals(104, actor.posX >> 8);
    }

    @Test
    public void anEnemyHitHurtsThePlayer() throws Exception {
        // An unkillable enemy beside the player gets up to 400 frames to land a hit.
        loneEnemy(100000);
        for (int i = 0; i < 400 && GameState.player.hp == PlayerActor.maxHp; i++) {
            GameDriver.waitFrames(1);
        }
        assertTrue(GameState.player.hp < PlayerActor.maxHp);
    }

    @Test
    public void aKillPaysExpGoldAndTheTaskCount() throws Exception {
        // An enemy with 1 hp dies to repeated FIRE presses, at most 300. The kill must count once
        // and pay 60 exp and gold above 2000.
        loneEnemy(1);
        for (int i = 0; i < 300 && game.hero.counts[0] == 0; i++) {
            GameDriver.press(GameDriver.FIRE);
        }
        assertEquals(1, game.hero.counts[0]);
        assertEquals(60, GameState.player.exp);
        assertTrue(game.hero.gold > 2000);
    }

    @Test
    public void aMetGoalFinishesTheTaskAndReturnsToTheBoard() throws Exception {
        // Ten kills meet the goal. Within two frames the flag goes to 0 and the chapter-end screen
        // shows; 13 × 7 = 91 frames later the game is in town at area 4, with a "feng" record
        // saved.
        game.hero.counts[0] = 10;
        GameDriver.waitFrames(2);
        assertEquals(0, game.hero.taskFlags[0][0]);
        assertEquals(GameState.SCREEN_CHAPTER_END, game.screenMode);
        GameDriver.waitFrames(13 * 7);
        assertEquals(GameState.SCREEN_TOWN, game.screenMode);
        assertEquals(4, game.hero.areaIndex);
        assertNotNull(GameState.loadRecord("feng"));
    }

    @Test
    public void aKnockDownUsesAReviveHerbOrLosesTheFight() throws Exception {
        // With one herb at index 4, a knock-down restores full hp, uses the herb and keeps the
        // fight going. A second knock-down without a herb loses the battle and returns to town
        // within 300 frames.
        TownView.herbCounts[4] = 1;
        GameState.player.hp = 0;
        for (int i = 0; i < 200 && GameState.player.hp == 0; i++) {
            GameDriver.waitFrames(1);
        }
        assertEquals(PlayerActor.maxHp, GameState.player.hp);
        assertEquals(0, TownView.herbCounts[4]);
        assertEquals(GameState.SCREEN_CHAPTER, game.screenMode);

        GameState.player.hp = 0;
        for (int i = 0; i < 300 && game.screenMode != GameState.SCREEN_TOWN; i++) {
            GameDriver.waitFrames(1);
        }
        assertTrue(GameState.battleLost);
        assertEquals(GameState.SCREEN_TOWN, game.screenMode);
    }

    @Test
    public void noHitRestartsTheFallOfAHeroWithoutAReviveHerb() throws Exception {
        // Every enemy is made unkillable and placed 10 px from a hero with 1 hp. Each frame checks
        // that once the hero is in STATE_KNOCKED he stays there until the battle is lost, so later
        // hits never restart his fall.
        synchronized (game) {
            for (int i = 0; i < game.entityCount; i++) {
                if (game.entities[i] != null && !game.entities[i].isItem) {
                    game.entities[i].posX = GameState.player.posX + 10;
                    game.entities[i].posY = GameState.player.posY;
                    game.entities[i].hp = 100000;
                }
            }
            GameState.player.hp = 1;
        }
        boolean down = false;
        for (int i = 0; i < 150 && !GameState.battleLost; i++) {
            GameDriver.waitFrames(1);
            assertFalse("the fall restarted", down && PlayerActor.state != PlayerActor.STATE_KNOCKED);
            down = PlayerActor.state == PlayerActor.STATE_KNOCKED;
        }
        assertTrue(GameState.battleLost);
    }

    @Test
    public void theMenuPausesTheFightResumesItOrGivesItUp() throws Exception {
        // SOFT_LEFT toggles the menu, and RIGHT moves nothing while it is open. Opening it again
        // and pressing SOFT_RIGHT gives the fight up and returns to town within 200 frames.
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertTrue(GameState.menuOpen);
        int x = GameState.player.posX;
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(x, GameState.player.posX);
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertFalse(GameState.menuOpen);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertTrue(GameState.battleLost);
        for (int i = 0; i < 200 && game.screenMode != GameState.SCREEN_TOWN; i++) {
            GameDriver.waitFrames(1);
        }
        assertEquals(GameState.SCREEN_TOWN, game.screenMode);
    }

    @Test
    public void herbKeysUseTheBestHerbAndAQiBarPaysForASkill() throws Exception {
        // Starts with herbs {1, 1, 0, 1, 0}, hp 10 and no skill charges. KEY_NUM7 must use the
        // index-1 herb and raise hp. KEY_NUM1 with no charge does nothing. KEY_NUM9 turns the
        // index-3 herb into one charge, and KEY_NUM1 then spends it on a slash.
        synchronized (game) {
            TownView.herbCounts = new int[]{1, 1, 0, 1, 0};
            GameState.player.hp = 10;
            GameState.skillCharges = 0;
        }
        GameDriver.press(javax.microedition.lcdui.Canvas.KEY_NUM7);
        assertArrayEquals(new int[]{1, 0, 0, 1, 0}, TownView.herbCounts);
        assertTrue(GameState.player.hp > 10);
        GameDriver.press(javax.microedition.lcdui.Canvas.KEY_NUM1);
        assertEquals(0, GameState.skillCharges);
        assertFalse(GameState.player.slashActive);
        GameDriver.press(javax.microedition.lcdui.Canvas.KEY_NUM9);
        assertEquals(1, GameState.skillCharges);
        assertEquals(0, TownView.herbCounts[3]);
        GameDriver.press(javax.microedition.lcdui.Canvas.KEY_NUM1);
        assertEquals(0, GameState.skillCharges);
        assertTrue(GameState.player.slashActive);
    }
}
