/*
 * Runs one enemy or pickup on the stage. It keeps that actor's own position, hit points, facing
 * and animation, and shares sprite sheets, chase flags, the AI tick count and the bossHp array
 * with every other instance through static fields. Each frame, update draws the row for the
 * current state, steps the frame through tickTimer, and finally rebuilds the body and attack
 * rectangles in updateRects. chooseState relies on the stepDone, animDone, lastAnim and screen
 * position left by the latest update. It then applies player hits, food pickup, charges and AI
 * choices, and commits one state through setState. Per-kind behaviour is chosen by comparing kind
 * numbers throughout, and the kind also indexes the static tables.
 */
import javax.microedition.lcdui.Image;

/**
 * One on-screen fighter or pickup. Kinds 20 to 37 are items, and all other kinds are enemies whose
 * kind indexes the per-kind tables, so enemy kinds must be 0 to 12. update() draws the current
 * state and advances its frame; chooseState() picks and applies the next state.
 */
class BattleScreen extends HitBox
{

    /**
     * Counts calls spent in heal state 24. chooseState zeroes it when kind 9 starts a heal and
     * ends the heal once it passes 20.
     */
    private int healTicks;
    /**
     * While set, every chooseState call clears the shared chase flags and the shared tick count,
     * and returns a living entity to idle. Nothing in this class clears it again.
     */
    public boolean reset;
    private int attackWidth;
    private int attackWidthWide;
    private int attackHeight;
    private int attackHeightWide;
    private boolean teleported;
    private int maxDelay;
    public static boolean paused;
    public static int scoreA;
    public static int scoreB;
    public static Image shadowImage;
    private boolean wasHit;
    private boolean stunned;
    /**
     * Dust effect drawn during charge state 17. chooseState puts it in mode 5 on each charge step
     * and zeroes its frameTick whenever a special move is chosen.
     */
    private AnimationPlayer effect;
    private int stateTimer;
    private boolean hitFlag;
    private boolean active2;
    public static Image attackImage;
    private int shotCount;
    public static int killCountA;
    public static int killCountB;
    private int moveX;
    private int moveY;
    private int jumpHeight;
    private int jumpTimer;
    public static boolean debugDraw;
    private int recoil;
    private boolean facingFlag;
    public boolean alive;
    /**
     * True until the first update in state 7, which fits the death arc once from the current
     * position. Nothing here sets it back, so the arc is fitted once per entity.
     */
    private boolean firstFrame;
    /**
     * Static, so every entity's chooseState call adds to the same count. Normal AI runs only once
     * it reaches 20, and it is zeroed by reset and when a charge ends. With five entities each
     * calling chooseState once, it rises by five.
     */
    private static int elapsedTicks;
    // damage range per enemy kind
    private int[][] stateSizes = {
        {
            5, 8
        }, {
            6, 10
        }, {
            6, 10
        }, {
            12, 15
        }, {
            12, 20
        }, {
            8, 12
        }, {
            12, 14
        }, {
            14, 18
        }, {
            6, 8
        }, {
            8, 10
        }, {
            8, 10
        }, {
            12, 14
        }, {
            16, 20
        }
    };
    // attack reach (horizontal, vertical) per enemy kind
    private int[][] stateRanges = {
        {
            50, 10
        }, {
            50, 10
        }, {
            50, 10
        }, {
            50, 10
        }, {
            50, 10
        }, {
            50, 10
        }, {
            50, 10
        }, {
            50, 10
        }, {
            60, 10
        }, {
            70, 10
        }, {
            130, 10
        }, {
            60, 10
        }, {
            60, 20
        }
    };
    // starting hit points per stage and enemy kind
    public static int hpTable[][] = {
        {
            700, 1000, 3500, 3000, 8000, 10000, 8000, 10000, 30000, 30000, 
            50000, 60000, 80000
        }, {
            3500, 7000, 3500, 5000, 8000, 10000, 8000, 10000, 30000, 30000, 
            50000, 50000, 50000
        }, {
            6000, 7000, 5000, 80000, 8000, 10000, 8000, 10000, 30000, 30000, 
            50000, 50000, 50000
        }, {
            3500, 15000, 10000, 10000, 8000, 10000, 8000, 10000, 30000, 30000, 
            50000, 50000, 50000
        }, {
            20000, 30000, 15000, 20000, 8000, 10000, 8000, 10000, 30000, 30000, 
            50000, 50000, 50000
        }
    };
    /**
     * Static length of a charge in pixels. chooseState sets it to 160 in full screen and 120
     * otherwise on every charge step, so this starting value only matters before the first charge.
     */
    public static int chargeLength = 160;
    /**
     * Pixels covered by the current charge, growing 9 per chooseState call and zeroed once it
     * passes chargeLength.
     */
    private int walkedDistance;
    /**
     * Static switch for both the charge branch and the normal AI pass of chooseState. Turning,
     * approach, attack choices and the death test on hp all live inside it.
     */
    public static boolean aiEnabled;
    /**
     * Static and shared by every entity. chaseFlag gates the charge branch and chasing the
     * movement inside it, and a finished charge or reset clears both.
     */
    public static boolean chaseFlag;
    public static boolean chasing;
    /**
     * Number of visibility toggles in the death blink, not frames. The blink starts once the death
     * row has finished.
     */
    private int blinkCount;
    private boolean blinking;
    /**
     * Below 90, the entity slides back when hurt, flies an arc on death and can charge. Charging
     * also needs it to be at least GameState.section. At 90 or more, the entity stays in place
     * when hurt and dies straight into state 6.
     */
    public int distanceClass;
    /**
     * Row indices into the kind's sprite sheet, first read from animData. update overwrites most
     * of them per kind before drawing, so the animData values stay in effect only for kinds a
     * state does not list, such as kinds 5, 6 and 7.
     */
    private int startX;
    private int animDirection;
    private int moveSpeed;
    private int moveSpeedB;
    private int attackSpeed;
    private int attackFrames;
    public int widthX;
    public int widthY;
    public int heightX;
    /**
     * Rows for special states 12 to 16 in turn. update forces zoneA to 3 for kind 8, zoneB to 2
     * for kind 9 and zoneC to 4 for kind 10, and sets zoneD and zoneE to 3 and 4 for any kind.
     */
    private int zoneA;
    private int zoneB;
    private int zoneC;
    private int zoneD;
    private int zoneE;
    /**
     * Static per stage. chooseState writes the hp of kind 8 on stage 0, kind 9 on stage 1, and so
     * on up to kind 12 on stage 4, on every call. The starting 1s stand until the first such
     * write.
     */
    public static int bossHp[] = {
        1, 1, 1, 1, 1
    };
    /**
     * True for kinds 20 to 37. Items start with 1 hp, deal no damage and skip the facing, charge
     * and attack steps of chooseState.
     */
    public boolean isItem;
    /**
     * Enemy kinds index sprites, frames, stateSizes, stateRanges and the hpTable columns. Items
     * use kind - 20 as their row in itemSprite.
     */
    public int kind;
    public static final int KIND_0 = 0;
    public static final int KIND_1 = 1;
    public static final int KIND_2 = 2;
    public static final int KIND_3 = 3;
    public static final int KIND_4 = 4;
    public static final int KIND_5 = 5;
    public static final int KIND_6 = 6;
    public static final int KIND_7 = 7;
    public static final int KIND_8 = 8;
    public static final int KIND_9 = 9;
    public static final int KIND_10 = 10;
    public static final int KIND_11 = 11;
    public static final int KIND_12 = 12;
    public static final int KIND_13 = 13;
    public static final int KIND_14 = 14;
    public static final int KIND_20 = 20;
    public static final int KIND_21 = 21;
    public static final int KIND_22 = 22;
    public static final int KIND_23 = 23;
    public static final int KIND_24 = 24;
    public static final int KIND_25 = 25;
    public static final int KIND_26 = 26;
    public static final int KIND_27 = 27;
    public static final int KIND_28 = 28;
    public static final int KIND_29 = 29;
    public static final int KIND_30 = 30;
    public static final int KIND_31 = 31;
    public static final int KIND_32 = 32;
    public static final int KIND_33 = 33;
    public static final int KIND_34 = 34;
    public static final int KIND_35 = 35;
    public static final int KIND_36 = 36;
    public static final int KIND_37 = 37;
    public boolean touchedFood;
    /**
     * Approach used by chooseState: 1 pickMoveX, 2 pickMoveY, 3 pickMoveXAlt and 4 pickMoveYAlt.
     * Any other value leaves i as it was at that step.
     */
    private int aiType;
    /**
     * Launched once when a blinking death begins. deathFinished waits until it is null again.
     */
    public Projectile marker;
    /**
     * Static images indexed by enemy kind. sprites[kind] tells how frames[kind] is cut into rows
     * and frames for getGroupTile and drawFrame.
     */
    public static Image frames[];
    public static Image flagImage;
    public static SpriteSheet flagSprite;
    public static Image extraImages[] = new Image[2];
    public static SpriteSheet extraSprites[] = new SpriteSheet[2];
    public static SpriteSheet sprites[];
    public static SpriteSheet starSprite;
    public static SpriteSheet hitSprite;
    public static Image starImage;
    public static Image hitImage;
    public static Image itemImage;
    public static SpriteSheet itemSprite;
    private SpriteSheet currentSprite;
    /**
     * Digit strip used by drawNumber, read in cells 15 pixels wide and 23 high starting at x 0 for
     * the digit 0.
     */
    public static Image numberImage;
    public static final int MAX_SLOTS = 6;
    public static final byte ANIM_0 = 0;
    public static final byte ANIM_1 = 1;
    public static final byte ANIM_2 = 2;
    public static final byte ANIM_3 = 3;
    public static final byte ANIM_4 = 4;
    public static final byte ANIM_5 = 5;
    public static final byte ANIM_6 = 6;
    public static final byte ANIM_7 = 7;
    public static final byte ANIM_8 = 8;
    public static final byte ANIM_9 = 9;
    public static final byte ANIM_10 = 10;
    public static final byte ANIM_11 = 11;
    public static final byte ANIM_12 = 12;
    public static final byte ANIM_13 = 13;
    public static final byte ANIM_14 = 14;
    public static final byte ANIM_15 = 15;
    public static final byte ANIM_16 = 16;
    public static final byte ANIM_17 = 17;
    public static final byte ANIM_18 = 18;
    public static final byte ANIM_19 = 19;
    public static final byte ANIM_20 = 20;
    public static final byte ANIM_21 = 21;
    public static final byte ANIM_22 = 22;
    public static final byte ANIM_23 = 23;
    public static final byte ANIM_24 = 24;
    private boolean moveFlipped;
    private boolean fallFlipped;
    /**
     * Frame within the current row. setState zeroes it on a real change, update advances it, and
     * at the row end update wraps it or holds it on the last frame.
     */
    public int frameIndex;
    /**
     * State number: 0 idle, 1 to 4 walk right, left, up and down, 5 hurt, 6 dead or waiting for
     * pickup, 7 death arc, 8 and 9 attacks, 12 to 16 special moves, 17 charge and 24 heal.
     */
    public int state;
    /**
     * Raised by update when the current row reaches its end and cleared by setState on a state
     * change. chooseState uses it to end the hurt state and to re-enable AI choices after an
     * attack.
     */
    private boolean animDone;
    /**
     * When true, a finished row loops to frame 0. When false, update holds the last frame, which
     * keeps the death pose still.
     */
    public boolean canMove;
    /**
     * Full widths of the window tested by isNearHero. Half of each is used, so 150 pixels across
     * or 100 up and down.
     */
    private int rangeX;
    private int rangeY;
    private static final int HIT_W = 50;
    private static final int HIT_H = 78;
    private static final int HIT_OFFSET = 40;
    private static final int HIT_MARGIN = 8;
    int lastAnim;
    boolean firstMove;
    boolean stepDone;
    boolean rightOfHero;
    /**
     * Slot in splashes last filled by the hurt state. It cycles 0 to 3 and also bounds the splash
     * draw loop in update.
     */
    int splashIndex;
    ScoreDisplay splashes[];
    /**
     * aiCounter counts normal AI passes, and an approach choice needs it above aiDelay. aiDelay is
     * then redrawn from randomInt(1, 5). aiReady is lowered after an in-range attack decision and
     * raised again when an attack row ends or the player leaves range.
     */
    private int aiDelay;
    private int aiCounter;
    private boolean aiReady;
    /**
     * Flying knock-back of kinds 2, 11 and 12. knockOffset is the x distance from screenX, knockY
     * the screen height captured when the attack began, and reversed the direction copied from
     * dirty.
     */
    public boolean knockedBack;
    public boolean reversed;
    public int knockOffset;
    public int knockY;
    /**
     * hitRect is scratch space for touchesHero and touchesFood. In hitInsets, [0] is the reach
     * toward +x when dirty is true and toward -x otherwise, [2] is the opposite way, [1] is upward
     * and [3] is downward.
     */
    private int hitRect[];
    private int hitInsets[];
    /**
     * Damage taken from the last player hit, which the score splashes in update display.
     */
    int damageRoll;
    static boolean fellFlag;
    /**
     * Scratch rectangle for the 20 by 10 box round the player's screen position, used by
     * touchesFood and touchesHeroBox.
     */
    private int heroRect[];
    /**
     * The pickMove methods test randomInt(0, randomRange - 1) against randomChance for their
     * stronger step and against 2 for the weaker one.
     */
    private int randomRange;
    private int randomChance;
    /**
     * Shared by every tickTimer call whatever the state, so a state change keeps the count the
     * previous state left.
     */
    private int timerTicks;
    /**
     * Death-arc parabola. arcA, arcB and arcC are coefficients multiplied by arcScale, arcX steps
     * along the curve by arcStep, and arcPoint holds the latest x and y from nextArcPoint.
     * arcActive clears once the curve drops past screenY.
     */
    private int arcX;
    private int arcY;
    private int arcW;
    private int arcH;
    private int arcStep;
    private int arcA;
    private int arcB;
    private int arcC;
    private int arcScale;
    private boolean arcActive;
    int arcPoint[];
    /**
     * Static choice for walkAcross: 0 walks away from the player, 1 walks left and 2 walks right.
     */
    public static int walkMode;
    /**
     * hasAnimated is raised by the hurt and death-arc states and lowered at the end of the same
     * update. In any other state, update zeroes idleCount.
     */
    boolean hasAnimated;
    int idleCount;

    /**
     * spawnData needs at least 6 entries: position, facing, kind, aiType and distanceClass.
     * animData needs at least 14 entries, and GameState.stage must be 0 to 4 to index hpTable.
     */
    public BattleScreen(int spawnData[], int animData[])
    {
        attackWidth = 40;
        attackWidthWide = attackWidth + 10;
        attackHeight = 40;
        attackHeightWide = attackHeight + 10;
        maxDelay = 4000;
        effect = new AnimationPlayer();
        active2 = true;
        shotCount = 2;
        firstFrame = true;
        canMove = true;
        rangeX = 300;
        rangeY = 200;
        firstMove = true;
        stepDone = false;
        // Four splash slots, filled in turn by the hurt state and drawn at the end of every
        // update.
        splashes = new ScoreDisplay[4];
        aiDelay = 10;
        aiReady = true;
        hitRect = new int[4];
        hitInsets = (new int[] { 10, 5, 3, 3 });
        heroRect = new int[4];
        randomRange = 6;
        randomChance = 4;
        // Fixed-point factor for the arc coefficients, keeping three decimal places in integer
        // arithmetic.
        arcScale = 1000;
        arcActive = true;
        arcPoint = new int[2];
        // Outside full screen, spawn coordinates shrink to 73 percent with integer division, so a
        // spawn x of 300 becomes 219 and 150 becomes 109.
        if(GameState.fullScreen)
        {
            posX = spawnData[0];
            posY = spawnData[1];
        } else
        {
            posX = (spawnData[0] * 73) / 100;
            posY = (spawnData[1] * 73) / 100;
        }
        // A nonzero spawn facing sets dirty, which mirrors the sprite, the body rectangle and the
        // hit rectangle.
        dirty = spawnData[2] != 0;
        kind = spawnData[3];
        if(kind >= 20 && kind <= 37)
            isItem = true;
        if(isItem)
        {
            hp = 1;
            damage = 0;
        } else
        {
            // Row is the stage and column the kind. Damage is rolled once per entity between the
            // kind's two stateSizes values and gains 3 per stage. For kind 3 on stage 2, hp starts
            // at 80000 and damage is a roll between 12 and 15 plus 6.
            hp = hpTable[GameState.stage][kind];
            damage = GameState.randomInt(stateSizes[kind][0], stateSizes[kind][1]) + GameState.stage * 3;
        }
        aiType = spawnData[4];
        distanceClass = spawnData[5];
        // animData entries 0 to 13 fill the row fields, the three dimension fields and the five
        // zone rows in that order.
        startX = animData[0];
        animDirection = animData[1];
        moveSpeed = animData[2];
        moveSpeedB = animData[3];
        attackSpeed = animData[4];
        attackFrames = animData[5];
        widthX = animData[6];
        widthY = animData[7];
        heightX = animData[8];
        zoneA = animData[9];
        zoneB = animData[10];
        zoneC = animData[11];
        zoneD = animData[12];
        zoneE = animData[13];
        // Runs after every field is filled, since it reads kind and the current stage and section.
        setupStates();
    }

    /**
     * Each branch asks for state 0, and setState ignores a request for the current state. A new
     * entity therefore keeps state 0 and frame 0 whatever its kind, stage or section.
     */
    void setupStates()
    {
        setState(0);
        if(kind == 3 || kind == 7)
            setState(0);
        if(kind == 3 || kind == 7)
        {
            if(GameState.stage == 1 && (GameState.section == 4 || GameState.section == 6 || GameState.section == 7))
                setState(0);
            if(GameState.stage == 3)
                setState(0);
            if(GameState.stage == 4 && (GameState.section == 0 || GameState.section == 2 || GameState.section == 3 || GameState.section == 5 || GameState.section == 7 || GameState.section == 8))
                setState(0);
        }
    }

    /**
     * Moves the flying sprite 25 pixels per call and ends the flight once it is drawn past -10 or
     * 250 on screen, resetting the offset to 0. From screenX 100 going left, the fifth call gives
     * 75 - 100 = -25, below -10, and stops. Going right, the sixth call reaches exactly 250, which
     * is not past the limit, so the stop comes on the seventh at 275.
     */
    public void updateKnockback()
    {
        if(!reversed)
        {
            knockOffset -= 25;
            if(screenX + knockOffset < -10)
            {
                knockOffset = 0;
                knockedBack = false;
            }
        } else
        {
            knockOffset += 25;
            if(screenX + knockOffset > 250)
            {
                knockOffset = 0;
                knockedBack = false;
            }
        }
    }

    /**
     * advance lets the caller draw without stepping the animation. frameIndex grows only on calls
     * where both advance is set and tickTimer fired for the current state. Each case records
     * lastAnim and currentSprite, and the row-end test and updateRects at the bottom read them, so
     * a new state must set both or inherit the previous state's values.
     */
    protected void update(boolean advance)
    {
        // Items map kind 20 onward to rows 0 onward of itemSprite.
        int itemBase = 20;
        // Screen coordinates are refreshed before drawing. updateRects builds the hit rectangles from
        // them at the end of this call.
        screenX = posX - GameState.cameraX;
        screenY = posY - GameState.cameraY;
        stepDone = false;
        // The shadow is drawn first so that every sprite drawn below covers it.
        PlayerActor.drawShadow(GameState.graphics, screenX, screenY, 45, 10);
        // Kinds 2, 11 and 12 draw their flying knock-back sprite in addition to the state drawing
        // below. It is drawn at knockY rather than screenY and advances one step per update.
        if(kind == 2)
        {
            if(knockedBack)
            {
                int tile = BattleScreen.sprites[2].getGroupTile(6, 0);
                BattleScreen.sprites[2].drawFrame(BattleScreen.frames[2], screenX + knockOffset, knockY, reversed, false, tile);
                updateKnockback();
            }
        } else if(kind == 11)
        {
            if(knockedBack)
            {
                int tile = BattleScreen.sprites[11].getGroupTile(5, 0);
                BattleScreen.sprites[11].drawFrame(BattleScreen.frames[11], screenX + knockOffset, knockY, reversed, false, tile);
                updateKnockback();
            }
        } else if(kind == 12 && knockedBack)
        {
            int tile = BattleScreen.sprites[12].getGroupTile(8, 0);
            BattleScreen.sprites[12].drawFrame(BattleScreen.frames[12], screenX + knockOffset, knockY, reversed, false, tile);
            updateKnockback();
        }
        switch(state)
        {
        // Idle. Items show frame 0 of their row and break before the timer, so an item waiting in
        // state 0 does not animate.
        case 0: // '\0'
        {
            if(isItem)
            {
                int tile = BattleScreen.itemSprite.getGroupTile(kind - 20, 0);
                BattleScreen.itemSprite.drawFrame(BattleScreen.itemImage, screenX, screenY, dirty, false, tile);
                currentSprite = BattleScreen.itemSprite;
                break;
            }
            // tickTimer(2) fires on the third call from a zero count. Kinds whose frameIndex is
            // zeroed below still hold frame 0, while kinds 2, 5, 6, 7, 10 and 12 cycle their idle
            // row.
            if(tickTimer(2))
                stepDone = true;
            if(kind == 0 || kind == 4 || kind == 3)
            {
                startX = 0;
                frameIndex = 0;
            }
            if(kind == 0 && GameState.stage == 4)
                startX = 0;
            if(kind == 1)
            {
                startX = 0;
                frameIndex = 0;
            }
            if(kind == 1)
            {
                startX = 0;
                frameIndex = 0;
            }
            if(kind == 2)
                startX = 0;
            if(kind == 8)
            {
                startX = 1;
                frameIndex = 0;
            }
            if(kind == 9)
            {
                startX = 0;
                frameIndex = 0;
            }
            if(kind == 10)
                startX = 5;
            if(kind == 11)
            {
                startX = 1;
                frameIndex = 0;
            }
            if(kind == 12)
                startX = 0;
            // Kind 3's flag is drawn before its body here, but after the body in the walking and
            // attack states.
            if(kind == 3)
            {
                int flagTile = BattleScreen.flagSprite.getGroupTile(0, 0);
                BattleScreen.flagSprite.drawFrame(BattleScreen.flagImage, screenX, screenY, dirty, false, flagTile);
            }
            // Kind 10 layers extraSprites[0] beneath its body in most states. In idle it uses row
            // 1 rather than startX.
            if(kind == 10)
            {
                int extraTile = BattleScreen.extraSprites[0].getGroupTile(1, frameIndex);
                BattleScreen.extraSprites[0].drawFrame(BattleScreen.extraImages[0], screenX, screenY, dirty, false, extraTile);
            }
            int tile = BattleScreen.sprites[kind].getGroupTile(startX, frameIndex);
            BattleScreen.sprites[kind].drawFrame(BattleScreen.frames[kind], screenX, screenY, dirty, false, tile);
            lastAnim = startX;
            currentSprite = BattleScreen.sprites[kind];
            break;
        }

        // Walking right. The frame delay is read from animDirection before the per-kind override
        // below, so the first call after a row change is timed with the row left by the
        // constructor or by an earlier state, such as charge state 17.
        case 1: // '\001'
        {
            if(tickTimer(BattleScreen.sprites[kind].getGroupFlag(animDirection, frameIndex)))
                stepDone = true;
            if(kind == 0 || kind == 4 || kind == 3)
                animDirection = 0;
            if(kind == 0 && GameState.stage == 4)
                animDirection = 1;
            if(kind == 1)
                animDirection = 0;
            if(kind == 2)
                animDirection = 3;
            if(kind == 8)
                animDirection = 1;
            if(kind == 9)
                animDirection = 0;
            if(kind == 10)
                animDirection = 1;
            if(kind == 11)
                animDirection = 1;
            if(kind == 12)
                animDirection = 1;
            if(kind == 10)
            {
                int extraTile = BattleScreen.extraSprites[0].getGroupTile(animDirection, frameIndex);
                BattleScreen.extraSprites[0].drawFrame(BattleScreen.extraImages[0], screenX, screenY, dirty, false, extraTile);
            }
            int tile = BattleScreen.sprites[kind].getGroupTile(animDirection, frameIndex);
            lastAnim = animDirection;
            BattleScreen.sprites[kind].drawFrame(BattleScreen.frames[kind], screenX, screenY, dirty, false, tile);
            if(kind == 3)
            {
                int flagTile = BattleScreen.flagSprite.getGroupTile(0, 0);
                BattleScreen.flagSprite.drawFrame(BattleScreen.flagImage, screenX, screenY, dirty, false, flagTile);
            }
            currentSprite = BattleScreen.sprites[kind];
            break;
        }

        // Walking left, drawn like state 1. The mirror comes from dirty, so both directions share
        // one row.
        case 2: // '\002'
        {
            if(tickTimer(BattleScreen.sprites[kind].getGroupFlag(animDirection, frameIndex)))
                stepDone = true;
            if(kind == 0 || kind == 4 || kind == 3)
                animDirection = 0;
            if(kind == 0 && GameState.stage == 4)
                animDirection = 1;
            if(kind == 2)
                animDirection = 3;
            if(kind == 1)
                animDirection = 0;
            if(kind == 8)
                animDirection = 1;
            if(kind == 9)
                animDirection = 0;
            if(kind == 10)
                animDirection = 1;
            if(kind == 11)
                animDirection = 1;
            if(kind == 12)
                animDirection = 1;
            if(kind == 10)
            {
                int extraTile = BattleScreen.extraSprites[0].getGroupTile(animDirection, frameIndex);
                BattleScreen.extraSprites[0].drawFrame(BattleScreen.extraImages[0], screenX, screenY, dirty, false, extraTile);
            }
            int tile = BattleScreen.sprites[kind].getGroupTile(animDirection, frameIndex);
            lastAnim = animDirection;
            BattleScreen.sprites[kind].drawFrame(BattleScreen.frames[kind], screenX, screenY, dirty, false, tile);
            if(kind == 3)
            {
                int flagTile = BattleScreen.flagSprite.getGroupTile(0, 0);
                BattleScreen.flagSprite.drawFrame(BattleScreen.flagImage, screenX, screenY, dirty, false, flagTile);
            }
            currentSprite = BattleScreen.sprites[kind];
            break;
        }

        // Walking up, with the same rows and drawing as states 1 and 2.
        case 3: // '\003'
        {
            if(tickTimer(BattleScreen.sprites[kind].getGroupFlag(animDirection, frameIndex)))
                stepDone = true;
            if(kind == 0 || kind == 4 || kind == 3)
                animDirection = 0;
            if(kind == 0 && GameState.stage == 4)
                animDirection = 1;
            if(kind == 1)
                animDirection = 0;
            if(kind == 2)
                animDirection = 3;
            if(kind == 8)
                animDirection = 1;
            if(kind == 9)
                animDirection = 0;
            if(kind == 10)
                animDirection = 1;
            if(kind == 11)
                animDirection = 1;
            if(kind == 12)
                animDirection = 1;
            if(kind == 10)
            {
                int extraTile = BattleScreen.extraSprites[0].getGroupTile(animDirection, frameIndex);
                BattleScreen.extraSprites[0].drawFrame(BattleScreen.extraImages[0], screenX, screenY, dirty, false, extraTile);
            }
            int tile = BattleScreen.sprites[kind].getGroupTile(animDirection, frameIndex);
            lastAnim = animDirection;
            BattleScreen.sprites[kind].drawFrame(BattleScreen.frames[kind], screenX, screenY, dirty, false, tile);
            if(kind == 3)
            {
                int flagTile = BattleScreen.flagSprite.getGroupTile(0, 0);
                BattleScreen.flagSprite.drawFrame(BattleScreen.flagImage, screenX, screenY, dirty, false, flagTile);
            }
            currentSprite = BattleScreen.sprites[kind];
            break;
        }

        // Walking down, again with the same rows and drawing as states 1 to 3.
        case 4: // '\004'
        {
            if(tickTimer(BattleScreen.sprites[kind].getGroupFlag(animDirection, frameIndex)))
                stepDone = true;
            if(kind == 0 || kind == 4 || kind == 3)
                animDirection = 0;
            if(kind == 0 && GameState.stage == 4)
                animDirection = 1;
            if(kind == 1)
                animDirection = 0;
            if(kind == 2)
                animDirection = 3;
            if(kind == 8)
                animDirection = 1;
            if(kind == 9)
                animDirection = 0;
            if(kind == 10)
                animDirection = 1;
            if(kind == 11)
                animDirection = 1;
            if(kind == 12)
                animDirection = 1;
            if(kind == 10)
            {
                int extraTile = BattleScreen.extraSprites[0].getGroupTile(animDirection, frameIndex);
                BattleScreen.extraSprites[0].drawFrame(BattleScreen.extraImages[0], screenX, screenY, dirty, false, extraTile);
            }
            int tile = BattleScreen.sprites[kind].getGroupTile(animDirection, frameIndex);
            lastAnim = animDirection;
            BattleScreen.sprites[kind].drawFrame(BattleScreen.frames[kind], screenX, screenY, dirty, false, tile);
            if(kind == 3)
            {
                int flagTile = BattleScreen.flagSprite.getGroupTile(0, 0);
                BattleScreen.flagSprite.drawFrame(BattleScreen.flagImage, screenX, screenY, dirty, false, flagTile);
            }
            currentSprite = BattleScreen.sprites[kind];
            break;
        }

        case 5: // '\005'
        {
            // An item in state 5 plays its own row, and chooseState moves it to state 6 once
            // animDone is set, where pickup is tested.
            if(isItem)
            {
                if(tickTimer(BattleScreen.itemSprite.getGroupFlag(kind - itemBase, frameIndex)))
                    stepDone = true;
                int tile = BattleScreen.itemSprite.getGroupTile(kind - itemBase, frameIndex);
                lastAnim = kind - itemBase;
                BattleScreen.itemSprite.drawFrame(BattleScreen.itemImage, screenX, screenY, dirty, false, tile);
                currentSprite = BattleScreen.itemSprite;
                break;
            }
            // A new splash is made on every hurt update. The slot advances unless
            // PlayerActor.state is 6, and in that state each call replaces the same slot.
            if(PlayerActor.state != 6)
                splashIndex++;
            if(splashIndex > 3)
                splashIndex = 0;
            splashes[splashIndex] = new ScoreDisplay(screenX - 10, screenY - 90);
            // knock-back distance per frame of the hurt animation
            int pos[] = {
                4, 1, 1, 0, 0, 0, 0, 0, 0, 0, 
                0, 0, 0, 0
            };
            if(!hasAnimated)
                hasAnimated = true;
            // The entity is pushed away from the player: dirty means the player is to the right,
            // so posX falls. From frame 0 it moves 4, then 1, then 1 pixel and then stays put.
            // frameIndex must stay below 14 to index pos.
            if(distanceClass < 90)
                if(dirty)
                    posX -= pos[frameIndex];
                else
                    posX += pos[frameIndex];
            // A fixed delay of one, so from a zero count the hurt row steps on every second call.
            // moveSpeed serves as the hurt row index here.
            if(tickTimer(1))
                stepDone = true;
            if(kind == 0 || kind == 4 || kind == 3)
                moveSpeed = 3;
            if(kind == 0 && GameState.stage == 4)
                moveSpeed = 6;
            if(kind == 1)
                moveSpeed = 3;
            if(kind == 2)
                moveSpeed = 5;
            if(kind == 8)
                moveSpeed = 4;
            if(kind == 9)
                moveSpeed = 4;
            if(kind == 10)
                moveSpeed = 6;
            if(kind == 11)
                moveSpeed = 4;
            if(kind == 12)
                moveSpeed = 7;
            if(kind == 10)
            {
                int extraTile = BattleScreen.extraSprites[0].getGroupTile(7, frameIndex);
                BattleScreen.extraSprites[0].drawFrame(BattleScreen.extraImages[0], screenX, screenY, dirty, false, extraTile);
            }
            int tile = BattleScreen.sprites[kind].getGroupTile(moveSpeed, frameIndex);
            BattleScreen.sprites[kind].drawFrame(BattleScreen.frames[kind], screenX, screenY, dirty, false, tile);
            // The hit flash and star are drawn 35 pixels above screenY and share the body's
            // frameIndex.
            int hitTile = BattleScreen.hitSprite.getGroupTile(0, frameIndex);
            BattleScreen.hitSprite.drawFrame(BattleScreen.hitImage, screenX, screenY - 35, dirty, false, hitTile);
            int starTile = BattleScreen.starSprite.getGroupTile(0, frameIndex);
            BattleScreen.starSprite.drawFrame(BattleScreen.starImage, screenX, screenY - 35, dirty, false, starTile);
            lastAnim = moveSpeed;
            currentSprite = BattleScreen.sprites[kind];
            break;
        }

        case 6: // '\006'
            // Items show frame 3 of their row, or frame 4 for kinds 32 to 37, and do not animate
            // while waiting for pickup.
            if(isItem)
            {
                int tile = BattleScreen.itemSprite.getGroupTile(kind - itemBase, 3);
                if(kind >= 32 && kind <= 37)
                    tile = BattleScreen.itemSprite.getGroupTile(kind - itemBase, 4);
                BattleScreen.itemSprite.drawFrame(BattleScreen.itemImage, screenX, screenY, dirty, false, tile);
                currentSprite = BattleScreen.itemSprite;
                break;
            }
            // Blinking toggles visibility every second game frame once it has started. blinkCount
            // counts toggles, not frames.
            if(blinking && GameState.frameCounter % 2 == 0)
            {
                visible = !visible;
                blinkCount++;
            }
            // While hidden, nothing is drawn and the blink check below is not reached. The toggle
            // above still runs, and that is what makes the body visible again.
            if(visible)
            {
                // Kind 11 shows a still frame of its idle row when dead. There is no timer here,
                // so the frame never advances, and it neither blinks nor drops a marker.
                if(kind == 11)
                {
                    int tile = BattleScreen.sprites[kind].getGroupTile(startX, frameIndex);
                    lastAnim = startX;
                    BattleScreen.sprites[kind].drawFrame(BattleScreen.frames[kind], posX - GameState.cameraX, posY - GameState.cameraY, dirty, false, tile);
                } else
                {
                    if(tickTimer(BattleScreen.sprites[kind].getGroupFlag(moveSpeedB, frameIndex)))
                        stepDone = true;
                    // posX and posY take the arc point, so the body stays where the arc left it.
                    // nextArcPoint keeps returning the last point once the arc has ended.
                    if(distanceClass < 90)
                    {
                        int arc[] = nextArcPoint();
                        posX = arc[0];
                        posY = arc[1];
                    }
                    if(kind == 0 || kind == 4 || kind == 3)
                        moveSpeedB = 2;
                    if(kind == 1)
                        moveSpeedB = 2;
                    if(kind == 0 && GameState.stage == 4)
                        moveSpeedB = 5;
                    if(kind == 2)
                        moveSpeedB = 4;
                    if(kind == 8)
                        moveSpeedB = 0;
                    if(kind == 9)
                        moveSpeedB = 3;
                    if(kind == 10)
                        moveSpeedB = 0;
                    if(kind == 11)
                        moveSpeedB = 0;
                    if(kind == 12)
                        moveSpeedB = 5;
                    if(kind == 10)
                    {
                        int extraTile = BattleScreen.extraSprites[0].getGroupTile(moveSpeedB, frameIndex);
                        BattleScreen.extraSprites[0].drawFrame(BattleScreen.extraImages[0], screenX, screenY, dirty, false, extraTile);
                    }
                    int tile = BattleScreen.sprites[kind].getGroupTile(moveSpeedB, frameIndex);
                    lastAnim = moveSpeedB;
                    // Drawn with fallFlipped, the facing saved before the death, rather than
                    // dirty.
                    BattleScreen.sprites[kind].drawFrame(BattleScreen.frames[kind], posX - GameState.cameraX, posY - GameState.cameraY, fallFlipped, false, tile);
                    // Kinds 10, 11 and 12 hold their last death frame without blinking. Other
                    // kinds start blinking at the row end and clear canMove, so update sticks on
                    // the last frame.
                    if(kind != 12 && kind != 10 && kind != 11 && animDone)
                    {
                        blinking = true;
                        if(firstMove)
                        {
                            firstMove = false;
                            // firstMove makes sure only one marker is launched per death, 15
                            // pixels above posY.
                            marker = new Projectile();
                            marker.launch(posX, posY - 15);
                        }
                        if(blinkCount > 5)
                        {
                            visible = false;
                            blinking = false;
                        }
                        canMove = false;
                    }
                }
            }
            currentSprite = BattleScreen.sprites[kind];
            break;

        // Death arc. The body is drawn at the arc point, while posX and posY stay where the hit
        // landed until state 6 copies the point into them.
        case 7: // '\007'
        {
            if(tickTimer(BattleScreen.sprites[kind].getGroupFlag(attackSpeed, frameIndex)))
                stepDone = true;
            if(!hasAnimated)
                hasAnimated = true;
            // A hit while the player is attacking gives a longer, higher arc: 50 across and 20 up
            // in steps of 7, against 20 across and 8 up in steps of 5.
            if(firstFrame)
            {
                firstFrame = false;
                if(PlayerActor.attacking)
                    setArc(posX, posY, 50, 20, 7);
                else
                    setArc(posX, posY, 20, 8, 5);
            }
            // One arc step per update call, whether or not the frame advanced.
            int arc[] = nextArcPoint();
            if(kind == 0 || kind == 4 || kind == 3)
                attackSpeed = 2;
            if(kind == 0 && GameState.stage == 4)
                attackSpeed = 5;
            if(kind == 1)
                attackSpeed = 2;
            if(kind == 2)
                attackSpeed = 4;
            if(kind == 8)
                attackSpeed = 0;
            if(kind == 9)
                attackSpeed = 3;
            if(kind == 10)
                attackSpeed = 0;
            if(kind == 11)
                attackSpeed = 0;
            if(kind == 12)
                attackSpeed = 5;
            if(kind == 10)
            {
                int extraTile = BattleScreen.extraSprites[0].getGroupTile(attackSpeed, frameIndex);
                BattleScreen.extraSprites[0].drawFrame(BattleScreen.extraImages[0], screenX, screenY, dirty, false, extraTile);
            }
            int tile = BattleScreen.sprites[kind].getGroupTile(attackSpeed, frameIndex);
            lastAnim = attackSpeed;
            BattleScreen.sprites[kind].drawFrame(BattleScreen.frames[kind], arc[0] - GameState.cameraX, arc[1] - GameState.cameraY, fallFlipped, false, tile);
            currentSprite = BattleScreen.sprites[kind];
            break;
        }

        // First attack row, stepped on every second call from a zero count.
        case 8: // '\b'
        {
            if(tickTimer(1))
                stepDone = true;
            if(kind == 0 || kind == 4 || kind == 3)
                attackFrames = 1;
            if(kind == 0 && GameState.stage == 4)
                attackFrames = 2;
            if(kind == 1)
                attackFrames = 1;
            // The launch height and direction are captured here for the flying knock-back.
            // chooseState starts it for kind 2 and 11 in state 8 and for kind 12 in state 9.
            if(kind == 2)
            {
                attackFrames = 1;
                knockY = screenY;
                reversed = dirty;
            }
            if(kind == 8)
                attackFrames = 2;
            if(kind == 9)
                attackFrames = 1;
            if(kind == 10)
                attackFrames = 2;
            if(kind == 12)
                attackFrames = 2;
            if(kind == 11)
            {
                attackFrames = 2;
                knockY = screenY;
                reversed = dirty;
            }
            if(kind == 10)
            {
                int extraTile = BattleScreen.extraSprites[0].getGroupTile(attackFrames, frameIndex);
                BattleScreen.extraSprites[0].drawFrame(BattleScreen.extraImages[0], screenX, screenY, dirty, false, extraTile);
            }
            int tile = BattleScreen.sprites[kind].getGroupTile(attackFrames, frameIndex);
            lastAnim = attackFrames;
            BattleScreen.sprites[kind].drawFrame(BattleScreen.frames[kind], screenX, screenY, dirty, false, tile);
            // In this state the flag follows frameIndex, while the other states keep it on frame
            // 0.
            if(kind == 3)
            {
                int flagTile = BattleScreen.flagSprite.getGroupTile(0, frameIndex);
                BattleScreen.flagSprite.drawFrame(BattleScreen.flagImage, screenX, screenY, dirty, false, flagTile);
            }
            currentSprite = BattleScreen.sprites[kind];
            break;
        }

        // Second attack row, stepping on every update. Apart from kinds 2 and 12 and kind 0 on
        // stage 4, kinds keep the attackFrames value last set in state 8 or by the constructor.
        case 9: // '\t'
        {
            if(tickTimer(0))
                stepDone = true;
            if(kind == 2)
                attackFrames = 2;
            if(kind == 12)
            {
                attackFrames = 6;
                knockY = screenY;
                reversed = dirty;
            }
            if(kind == 0 && GameState.stage == 4)
                attackFrames = 3;
            int tile = BattleScreen.sprites[kind].getGroupTile(attackFrames, frameIndex);
            lastAnim = attackFrames;
            BattleScreen.sprites[kind].drawFrame(BattleScreen.frames[kind], screenX, screenY, dirty, false, tile);
            currentSprite = BattleScreen.sprites[kind];
            break;
        }

        // States 10 and 11 draw nothing but keep currentSprite set, so the row-end test and
        // updateRects still run.
        case 10: // '\n'
            currentSprite = BattleScreen.sprites[kind];
            break;

        case 11: // '\013'
            currentSprite = BattleScreen.sprites[kind];
            break;

        // Kind 8's special move, the only kind for which chooseState picks state 12. It steps on
        // every update.
        case 12: // '\f'
        {
            if(tickTimer(0))
                stepDone = true;
            if(kind == 8)
                zoneA = 3;
            int tile = BattleScreen.sprites[kind].getGroupTile(zoneA, frameIndex);
            lastAnim = zoneA;
            // Special moves are drawn with moveFlipped, the facing saved when the move was chosen, so
            // the actor cannot turn mid-move.
            BattleScreen.sprites[kind].drawFrame(BattleScreen.frames[kind], screenX, screenY, moveFlipped, false, tile);
            currentSprite = BattleScreen.sprites[kind];
            break;
        }

        // Kind 9's special move, row 2. GameState.refreshHud is raised on each call while it
        // plays.
        case 13: // '\r'
        {
            if(tickTimer(0))
                stepDone = true;
            if(kind == 9)
                zoneB = 2;
            int tile = BattleScreen.sprites[kind].getGroupTile(zoneB, frameIndex);
            lastAnim = zoneB;
            BattleScreen.sprites[kind].drawFrame(BattleScreen.frames[kind], screenX, screenY, moveFlipped, false, tile);
            GameState.refreshHud = true;
            currentSprite = BattleScreen.sprites[kind];
            break;
        }

        // Kind 10's special move. zoneC is forced to 4 just above, so for kind 10 the second layer
        // from extraSprites[1] is always drawn here.
        case 14: // '\016'
        {
            if(tickTimer(0))
                stepDone = true;
            if(kind == 10)
                zoneC = 4;
            if(kind == 10)
            {
                int extraTile = BattleScreen.extraSprites[0].getGroupTile(5, frameIndex);
                BattleScreen.extraSprites[0].drawFrame(BattleScreen.extraImages[0], screenX, screenY, dirty, false, extraTile);
                if(zoneC == 4)
                {
                    int secondTile = BattleScreen.extraSprites[1].getGroupTile(0, frameIndex);
                    BattleScreen.extraSprites[1].drawFrame(BattleScreen.extraImages[1], screenX, screenY, dirty, false, secondTile);
                }
            }
            int tile = BattleScreen.sprites[kind].getGroupTile(zoneC, frameIndex);
            lastAnim = zoneC;
            BattleScreen.sprites[kind].drawFrame(BattleScreen.frames[kind], screenX, screenY, moveFlipped, false, tile);
            currentSprite = BattleScreen.sprites[kind];
            break;
        }

        // Kind 11's special move, always row 3, stepping on every update.
        case 15: // '\017'
        {
            if(tickTimer(0))
                stepDone = true;
            zoneD = 3;
            int tile = BattleScreen.sprites[kind].getGroupTile(zoneD, frameIndex);
            lastAnim = zoneD;
            BattleScreen.sprites[kind].drawFrame(BattleScreen.frames[kind], screenX, screenY, moveFlipped, false, tile);
            GameState.refreshHud = true;
            currentSprite = BattleScreen.sprites[kind];
            break;
        }

        // Kind 12's special move, always row 4, stepping on every second call.
        case 16: // '\020'
        {
            if(tickTimer(1))
                stepDone = true;
            zoneE = 4;
            int tile = BattleScreen.sprites[kind].getGroupTile(zoneE, frameIndex);
            lastAnim = zoneE;
            BattleScreen.sprites[kind].drawFrame(BattleScreen.frames[kind], screenX, screenY, moveFlipped, false, tile);
            GameState.refreshHud = true;
            currentSprite = BattleScreen.sprites[kind];
            break;
        }

        // Charge run. Kind 8 uses row 0 here and kind 9 row 3, unlike their rows in states 1 to 4,
        // so animDirection changes whenever a charge starts or ends.
        case 17: // '\021'
        {
            if(tickTimer(BattleScreen.sprites[kind].getGroupFlag(animDirection, frameIndex)))
                stepDone = true;
            if(kind == 0 || kind == 4 || kind == 3)
                animDirection = 0;
            if(kind == 0 && GameState.stage == 4)
                animDirection = 1;
            if(kind == 1)
                animDirection = 0;
            if(kind == 2)
                animDirection = 3;
            if(kind == 9)
                animDirection = 3;
            if(kind == 8)
                animDirection = 0;
            if(kind == 10)
                animDirection = 1;
            if(kind == 11)
                animDirection = 1;
            if(kind == 12)
                animDirection = 1;
            if(kind == 10)
            {
                int extraTile = BattleScreen.extraSprites[0].getGroupTile(animDirection, frameIndex);
                BattleScreen.extraSprites[0].drawFrame(BattleScreen.extraImages[0], screenX, screenY, dirty, false, extraTile);
            }
            int tile = BattleScreen.sprites[kind].getGroupTile(animDirection, frameIndex);
            lastAnim = animDirection;
            BattleScreen.sprites[kind].drawFrame(BattleScreen.frames[kind], screenX, screenY, dirty, false, tile);
            if(kind == 3)
            {
                int flagTile = BattleScreen.flagSprite.getGroupTile(0, 0);
                BattleScreen.flagSprite.drawFrame(BattleScreen.flagImage, screenX, screenY, dirty, false, flagTile);
            }
            currentSprite = BattleScreen.sprites[kind];
            // The dust effect is skipped on stage 1, matching the setMode call in chooseState.
            if(GameState.stage != 1)
            {
                // The dust effect follows the body and advances one frame per update.
                effect.originX = screenX;
                effect.originY = screenY;
                effect.advanceFrame(true);
            }
            break;
        }

        // While kind 3 is in state 18 or 19, chooseState skips its damage check.
        case 18: // '\022'
        {
            if(tickTimer(0))
                stepDone = true;
            int tile = BattleScreen.sprites[kind].getGroupTile(0, frameIndex);
            lastAnim = 0;
            BattleScreen.sprites[kind].drawFrame(BattleScreen.frames[kind], screenX, screenY, moveFlipped, false, tile);
            currentSprite = BattleScreen.sprites[kind];
            break;
        }

        case 19: // '\023'
        {
            if(tickTimer(0))
                stepDone = true;
            int tile = BattleScreen.sprites[kind].getGroupTile(1, frameIndex);
            lastAnim = 1;
            BattleScreen.sprites[kind].drawFrame(BattleScreen.frames[kind], screenX, screenY, moveFlipped, false, tile);
            currentSprite = BattleScreen.sprites[kind];
            // active2 is raised when this row reaches frame 1, and nothing in this class lowers
            // it.
            if(frameIndex == 1)
                active2 = true;
            break;
        }

        case 20: // '\024'
        {
            if(tickTimer(0))
                stepDone = true;
            int tile = BattleScreen.sprites[kind].getGroupTile(0, frameIndex);
            lastAnim = 0;
            // Each frame is drawn 35 pixels lower than the one before, so frame 2 sits 70 pixels
            // below screenY, which is also the frame that raises hitFlag.
            BattleScreen.sprites[kind].drawFrame(BattleScreen.frames[kind], screenX, screenY + frameIndex * 35, moveFlipped, false, tile);
            currentSprite = BattleScreen.sprites[kind];
            if(frameIndex == 2)
                hitFlag = true;
            break;
        }

        // Teleport row 3. Only stage 4 moves the entity, and it does so on every update while
        // frameIndex is 1.
        case 21: // '\025'
        {
            if(tickTimer(BattleScreen.sprites[kind].getGroupFlag(3, frameIndex)))
                stepDone = true;
            int tile = BattleScreen.sprites[kind].getGroupTile(3, frameIndex);
            lastAnim = 3;
            BattleScreen.sprites[kind].drawFrame(BattleScreen.frames[kind], screenX, screenY, moveFlipped, false, tile);
            if(GameState.stage == 4 && frameIndex == 1)
            {
                // reappear at a random height on the opposite side of the screen
                int yRange[] = {
                    210, 260
                };
                byte margin = 30;
                if(GameState.fullScreen)
                {
                    yRange[0] = 210;
                    yRange[1] = 260;
                    margin = 30;
                } else
                {
                    yRange[0] = 120;
                    yRange[1] = 190;
                    margin = 15;
                }
                // Screen x below 120 sends the entity to the right end and anything else to the
                // left end. Both are measured from column 0 of the GameConstants.animationFrames
                // entry for the stage and section. In full screen that is start + 210 or start +
                // 30, and otherwise start + 225 or start + 15.
                if(posX - GameState.cameraX < 120)
                {
                    posX = GameConstants.animationFrames[GameState.stage][GameState.section][0] + 240 - margin;
                    posY = GameState.randomInt(yRange[0], yRange[1]);
                } else
                {
                    posX = GameConstants.animationFrames[GameState.stage][GameState.section][0] + margin;
                    posY = GameState.randomInt(yRange[0], yRange[1]);
                }
                teleported = true;
            }
            break;
        }

        // States 22 and 23 play rows 4 and 6. They do not reassign currentSprite, so the row-end
        // test uses the sheet the previous state left.
        case 22: // '\026'
        {
            if(tickTimer(BattleScreen.sprites[kind].getGroupFlag(4, frameIndex)))
                stepDone = true;
            int tile = BattleScreen.sprites[kind].getGroupTile(4, frameIndex);
            lastAnim = 4;
            BattleScreen.sprites[kind].drawFrame(BattleScreen.frames[kind], screenX, screenY, dirty, false, tile);
            break;
        }

        case 23: // '\027'
        {
            if(tickTimer(BattleScreen.sprites[kind].getGroupFlag(6, frameIndex)))
                stepDone = true;
            int tile = BattleScreen.sprites[kind].getGroupTile(6, frameIndex);
            lastAnim = 6;
            BattleScreen.sprites[kind].drawFrame(BattleScreen.frames[kind], screenX, screenY, dirty, false, tile);
            break;
        }

        // Heal pose: one still frame of row 1. There is no timer, so frameIndex stays put.
        case 24: // '\030'
        {
            int tile = BattleScreen.sprites[kind].getGroupTile(1, 0);
            lastAnim = 1;
            BattleScreen.sprites[kind].drawFrame(BattleScreen.frames[kind], screenX, screenY, dirty, false, tile);
            break;
        }
        }
        if(visible)
            GameState.graphics.setColor(65280);
        // stepDone was set inside the switch by this call's tickTimer, so a state without a timer
        // never advances.
        if(advance && stepDone)
            frameIndex++;
        // The test runs on the already advanced index. If isGroupEnd reports the end at index 4 of
        // a four-frame row, canMove sends it back to 0, and otherwise getGroupLength - 1 holds it
        // at 3.
        if(currentSprite != null && currentSprite.isGroupEnd(lastAnim, frameIndex))
        {
            animDone = true;
            if(canMove)
                frameIndex = 0;
            else
                frameIndex = currentSprite.getGroupLength(lastAnim) - 1;
        }
        // Draws every slot up to splashIndex with the latest damageRoll, and resets a splash once
        // its animation has ended.
        for(int n = 0; n <= splashIndex; n++)
            if(splashes[n] != null)
            {
                splashes[n].drawNumber(damageRoll);
                if(!splashes[n].animating)
                    splashes[n].reset(splashes[n]);
            }

        if(hasAnimated)
            hasAnimated = false;
        else
            idleCount = 0;
        // The rectangles are built last, from this call's screen position, lastAnim and
        // frameIndex.
        updateRects();
    }

    /**
     * Decides the next state in a fixed order: kind-specific flags, the kind 9 heal, reset, damage
     * from the player, food pickup, then a charge step or a normal AI pass, and finally the chosen
     * state's movement or hit logic before setState commits it. Later steps overwrite i, so the
     * order sets priority. For example, a hit sets 5, but the AI pass can still turn it into 7 or
     * 6 once hp has run out.
     */
    protected void chooseState()
    {
        // i carries the candidate state through the method and is committed once at the end.
        int i = state;
        // The active value set here lasts only until the end of this call, where active is set
        // again from i. In practice it gates the damage check below.
        if(kind == 3)
            if(i == 19 || i == 18)
                active = true;
            else
            if(i == 20)
                active = false;
        // Kinds 2 and 11 start the flying knock-back in state 8 and kind 12 in state 9. update
        // draws it and updateKnockback ends it by clearing knockedBack.
        if(kind == 2 && i == 8)
            knockedBack = true;
        else
        if(kind == 11 && i == 8 && i != 15)
            knockedBack = true;
        else
        if(kind == 12 && i == 9 && i != 16)
            knockedBack = true;
        // Kind 9 may start a heal only from idle with hp between 1 and 1499, and only when the
        // random roll is below 3.
        if(kind == 9 && hp < 1500 && hp > 0 && state == 0 && GameState.randomInt(0, 9) < 3)
        {
            i = 24;
            healTicks = 0;
        }
        // A dead entity in state 6 keeps that state. Any other state falls back to idle.
        if(reset)
        {
            elapsedTicks = 0;
            chaseFlag = false;
            chasing = false;
            if(state != 6)
                i = 0;
        }
        // Counted before the AI test, so the first pass on a zero count leaves it at 1.
        elapsedTicks++;
        // A hit lands on every call while the hit rectangle overlaps the player's body rectangle,
        // unless this entity is dead or active. With player damage 100 the roll lies between 100
        // and 150, and kinds 11 and 12 lose 50 and 100 less than the roll.
        if(i != 6 && touchesHero() && !active)
        {
            damageRoll = GameState.randomInt(GameState.player.damage, GameState.player.damage + 50);
            if(kind == 11)
            {
                i = 5;
                hp -= damageRoll - 50;
            } else
            if(kind == 12)
            {
                i = 5;
                hp -= damageRoll - 100;
            } else
            {
                i = 5;
                hp -= damageRoll;
            }
            // The hurt sound request and the static fellFlag are set for every hit, whatever the
            // kind.
            GameState.hurtSound = 1;
            fellFlag = true;
        }
        // Food is picked up only once per item, only in state 6. Kinds 20, 26 and 32 to 37 are not
        // listed here, so they restore nothing. Player hp is capped at PlayerActor.maxHp.
        if(i == 6 && isItem && !touchedFood && touchesFood())
        {
            touchedFood = true;
            GameMIDlet.log("\u4E3B\u89D2\u78B0\u5230\u98DF\u7269");
            switch(kind)
            {
            case 21: // '\025'
            case 27: // '\033'
                GameState.player.hp += 50;
                break;

            case 22: // '\026'
            case 28: // '\034'
                GameState.player.hp += 80;
                break;

            case 23: // '\027'
            case 29: // '\035'
                GameState.player.hp += 120;
                break;

            case 24: // '\030'
            case 30: // '\036'
                GameState.player.hp += 200;
                break;

            case 25: // '\031'
            case 31: // '\037'
                GameState.player.hp += 300;
                break;
            }
            if(GameState.player.hp > PlayerActor.maxHp)
                GameState.player.hp = PlayerActor.maxHp;
        }
        // The else below belongs to the inner if, so both the chase and the normal AI run only
        // while aiEnabled is set. When aiEnabled is clear, this whole block is skipped and i stays as
        // set above.
        if(aiEnabled)
            if(distanceClass < 90 && distanceClass >= GameState.section && chaseFlag)
            {
                // The charge moves 9 pixels per call toward the side dirty points to, and keeps
                // the facing it had when it began, since this branch does not change dirty. A
                // player within 30 pixels ahead and 8 up or down is pushed 6 further along and
                // hit, on every call the condition holds.
                if(!isItem && chasing)
                {
                    if(dirty)
                    {
                        if(GameState.stage != 1)
                            effect.setMode(5);
                        i = 17;
                        walkedDistance += 9;
                        posX += 9;
                        if(GameState.player.posX - posX < 30 && GameState.player.posX >= posX && GameState.player.posY < posY + 8 && GameState.player.posY > posY - 8)
                        {
                            GameState.player.posX += 6;
                            hitHero();
                        }
                    } else
                    {
                        if(GameState.stage != 1)
                            effect.setMode(5);
                        i = 17;
                        walkedDistance += 9;
                        posX -= 9;
                        if(posX - GameState.player.posX < 30 && GameState.player.posX <= posX && GameState.player.posY < posY + 8 && GameState.player.posY > posY - 8)
                        {
                            GameState.player.posX -= 6;
                            hitHero();
                        }
                    }
                    if(GameState.fullScreen)
                        chargeLength = 160;
                    else
                        chargeLength = 120;
                    // From zero, the charge stops after 18 calls in full screen (162 > 160) or 14
                    // calls otherwise (126 > 120), and the next charge starts from zero again.
                    if(walkedDistance > chargeLength)
                    {
                        walkedDistance = 0;
                        elapsedTicks = 0;
                        chaseFlag = false;
                        chasing = false;
                        i = 0;
                    }
                }
            } else
            if(elapsedTicks >= 20)
            {
                // Normal AI pass, taken only when the charge branch's conditions do not hold and
                // the shared count has reached 20.
                aiCounter++;
                // A dead entity (i == 6) skips the whole pass, so it never turns, moves, attacks
                // or rechecks hp.
                if(i != 6)
                {
                    // Applying i here first lets the checks below read this call's state, such as
                    // 5 after a hit or 24 after a heal roll.
                    setState(i);
                    if(!isItem)
                    {
                        // States 8 to 16 keep the facing chosen when the move began. dirty is true
                        // when the player is to the right. State 7 keeps fallFlipped so that the
                        // death arc does not flip mid-flight.
                        if(i < 8 || i > 16)
                            if(posX > GameState.player.posX)
                            {
                                dirty = false;
                                rightOfHero = true;
                                if(state != 7)
                                    fallFlipped = dirty;
                            } else
                            {
                                dirty = true;
                                rightOfHero = false;
                                if(state != 7)
                                    fallFlipped = dirty;
                            }
                        // isNearHero passes when either axis is close, so an entity level with the
                        // player still qualifies however far apart they are on x.
                        if(isNearHero() && aiReady && aiCounter > aiDelay)
                        {
                            aiDelay = GameState.randomInt(1, 5);
                            aiCounter = 0;
                            // a running attack or special move is not interrupted
                            if((state != 8 && state != 9 && state != 10 && state != 11 && state != 12 && state != 13 && state != 14 && state != 15 && state != 16 && state != 22 && state != 23 || animDone) && state != 24)
                                switch(aiType)
                                {
                                case 1: // '\001'
                                    i = pickMoveX();
                                    break;

                                case 2: // '\002'
                                    i = pickMoveY();
                                    break;

                                case 3: // '\003'
                                    i = pickMoveXAlt();
                                    break;

                                case 4: // '\004'
                                    i = pickMoveYAlt();
                                    break;
                                }
                        }
                    }
                    // roll is drawn once and shared by the in-range choices below. The other tests
                    // draw fresh numbers. Kinds 2 and 6 can attack whether or not they are in
                    // range, kind 11 can start state 8 anywhere, and kind 12 can start state 9
                    // when out of range.
                    if(!isItem)
                    {
                        int roll = GameState.randomInt(0, 23);
                        if(kind == 11 && (i < 8 || i > 15) && GameState.randomInt(0, 23) < 2 && !knockedBack)
                            i = 8;
                        if(kind == 2 || kind == 6)
                        {
                            if((i < 8 || i > 12) && GameState.randomInt(0, 23) < 1 && !knockedBack)
                            {
                                i = 8;
                                facingFlag = false;
                            }
                            if(isInRange() && i != 5 && i != 8 && GameState.randomInt(0, 23) < 1)
                                i = 9;
                        } else
                        if(isInRange())
                        {
                            // Each of kinds 8 to 12 tests roll first for its special move and then
                            // a wider band for state 8. For kind 8, a roll of 0 or 1 gives state
                            // 12 and 2 to 4 gives state 8. The special move is taken even from
                            // hurt, while state 8 is never taken from i == 5.
                            if(kind == 8)
                            {
                                if(i != 12 && i != 8)
                                    if(roll < 2)
                                    {
                                        i = 12;
                                        effect.frameTick = 0;
                                        moveFlipped = dirty;
                                    } else
                                    if(roll < 5 && i != 5)
                                        i = 8;
                            } else
                            if(kind == 9)
                            {
                                if(i != 13 && i != 8)
                                    if(roll < 1)
                                    {
                                        i = 13;
                                        effect.frameTick = 0;
                                        moveFlipped = dirty;
                                    } else
                                    if(roll < 3 && i != 5)
                                        i = 8;
                            } else
                            if(kind == 10)
                            {
                                if(i != 14 && i != 8)
                                    if(roll < 1)
                                    {
                                        i = 14;
                                        effect.frameTick = 0;
                                        moveFlipped = dirty;
                                    } else
                                    if(roll < 4 && i != 5)
                                        i = 8;
                            } else
                            if(kind == 11)
                            {
                                // Kind 11 has no state 8 band here, because it starts state 8
                                // through its own random test above.
                                if(i != 15 && i != 8 && roll < 2)
                                {
                                    i = 15;
                                    effect.frameTick = 0;
                                    moveFlipped = dirty;
                                }
                            } else
                            if(kind == 12)
                            {
                                if(i != 16 && i != 8)
                                    if(roll < 2)
                                    {
                                        i = 16;
                                        effect.frameTick = 0;
                                        moveFlipped = dirty;
                                    } else
                                    if(roll < 5 && i != 5)
                                        i = 8;
                            } else
                            if(roll < 5 && i != 5)
                                i = 8;
                            // Cleared after any in-range decision, even when the roll picked
                            // nothing. It comes back when the entity is out of range with i
                            // outside 9 to 15, or when an attack row ends.
                            aiReady = false;
                        } else
                        if(i <= 8 || i >= 16)
                            aiReady = true;
                        // This draws a fresh number rather than reusing roll.
                        if(!isInRange() && kind == 12 && (i < 8 || i > 16) && GameState.randomInt(0, 23) < 2 && !knockedBack)
                            i = 9;
                    }
                    // hp is clamped at 0. A dead enemy goes to the death arc when distanceClass is
                    // below 90, and otherwise straight to state 6. Items are left in their current
                    // state.
                    if(hp <= 0)
                    {
                        hp = 0;
                        if(!isItem)
                        {
                            if(distanceClass < 90)
                                i = 7;
                            else
                                i = 6;
                        }
                    }
                }
            }
        // Applies the chosen state. Each walking case moves 6 pixels per call, and only when the
        // position after the step still lies inside the limits for the current stage and mode.
        switch(i)
        {
        // Idle clears canMove, so a row that ends while idle holds its last frame.
        case 0: // '\0'
            canMove = false;
            break;

        case 1: // '\001'
            canMove = true;
            // While scrolling on stage 4, the right limit is a fixed 170: an entity at 163 moves
            // to 169, and one at 164 or beyond stays put.
            if(GameState.scrolling && GameState.stage == 4)
            {
                if(posX + 6 < 170)
                    posX += 6;
                break;
            }
            // On scrolling stages 1 to 3 and indoors on stage 0, the right limit is 240 plus
            // column 1 of the GameConstants.animationFrames entry for the stage and section, with
            // no tile test.
            if(GameState.scrolling && (GameState.stage == 3 || GameState.stage == 2 || GameState.stage == 1))
            {
                if(posX + 6 < 240 + GameConstants.animationFrames[GameState.stage][GameState.section][1])
                    posX += 6;
                break;
            }
            if(GameState.indoors && GameState.stage == 0)
            {
                if(posX + 6 < 240 + GameConstants.animationFrames[GameState.stage][GameState.section][1])
                    posX += 6;
                break;
            }
            // On the open map, a type 2 tile under the new x at the current y also blocks the
            // step.
            if(TileMap.tileType((posX + 6) / TileMap.tileWidth, posY / TileMap.tileHeight) != 2 && posX + 6 < 240 + GameConstants.animationFrames[GameState.stage][GameState.section][1])
                posX += 6;
            break;

        // Walking left. While scrolling on stage 4 the floor is a fixed x of 8. Elsewhere the step
        // must stay right of cameraX, so the entity cannot walk out of the left edge of the view.
        case 2: // '\002'
            canMove = true;
            if(GameState.scrolling && GameState.stage == 4)
            {
                if(posX - 6 > 8)
                    posX -= 6;
                break;
            }
            if(GameState.scrolling && (GameState.stage == 3 || GameState.stage == 2 || GameState.stage == 1))
            {
                if(posX - 6 > GameState.cameraX)
                    posX -= 6;
                break;
            }
            if(GameState.indoors && GameState.stage == 0)
            {
                if(posX - 6 > GameState.cameraX)
                    posX -= 6;
                break;
            }
            if(TileMap.tileType((posX - 6) / TileMap.tileWidth, posY / TileMap.tileHeight) != 2 && posX - 6 > GameState.cameraX)
                posX -= 6;
            break;

        // Walking up. The fixed top limits depend on the stage. The open-map tile test looks 4
        // pixels further up than the step itself.
        case 3: // '\003'
            canMove = true;
            if(GameState.scrolling && (GameState.stage == 4 || GameState.stage == 3))
            {
                if(posY - 6 > 109)
                    posY -= 6;
                break;
            }
            if(GameState.scrolling && GameState.stage == 2)
            {
                if(posY - 6 > 115)
                    posY -= 6;
                break;
            }
            if(GameState.scrolling && GameState.stage == 1)
            {
                if(posY - 6 > 105)
                    posY -= 6;
                break;
            }
            if(GameState.indoors && GameState.stage == 0)
            {
                if(posY - 6 > 155)
                    posY -= 6;
                break;
            }
            if(TileMap.tileType(posX / TileMap.tileWidth, (posY - 6 - 4) / TileMap.tileHeight) != 2)
                posY -= 6;
            break;

        // Walking down. Scrolling on stages 3 and 4 stops below 200 and indoors on stage 0 below
        // 296. Scrolling on stages 1 and 2 falls through to the tile test used on the open map.
        case 4: // '\004'
            canMove = true;
            if(GameState.scrolling && (GameState.stage == 4 || GameState.stage == 3))
            {
                if(posY + 6 < 200)
                    posY += 6;
                break;
            }
            if(GameState.indoors && GameState.stage == 0)
            {
                if(posY + 6 < 296)
                    posY += 6;
                break;
            }
            if(TileMap.tileType(posX / TileMap.tileWidth, (posY + 6) / TileMap.tileHeight) != 2)
                posY += 6;
            break;

        // The hurt state ends only when its row finishes. Items then move on to state 6, where
        // pickup is tested, and enemies go back to idle.
        case 5: // '\005'
            if(animDone)
            {
                if(isItem)
                {
                    i = 6;
                    break;
                }
                i = 0;
            }
            break;

        case 6: // '\006'
            canMove = false;
            break;

        // The death arc hands over to state 6 once nextArcPoint has cleared arcActive.
        case 7: // '\007'
            if(!arcActive)
                i = 6;
            break;

        // Attacks hit when this entity's body overlaps the small box round the player, unless the
        // player is finished or active. Kind 12 hits on every call of the overlap. Other kinds hit
        // only on calls where update's timer fired, so the hit count follows the row's frame rate.
        case 8: // '\b'
        case 9: // '\t'
        case 12: // '\f'
        case 13: // '\r'
        case 14: // '\016'
        case 15: // '\017'
        case 16: // '\020'
            if(!GameState.player.finished && !GameState.player.active && touchesHeroBox())
                if(kind == 12)
                    hitHero();
                else
                if(stepDone)
                {
                    facingFlag = true;
                    hitHero();
                }
            // canMove lets the attack row loop, and the row end re-enables AI choices through
            // aiReady.
            canMove = true;
            if(animDone)
                aiReady = true;
            break;

        case 22: // '\026'
        case 23: // '\027'
            canMove = true;
            break;

        // Each call adds 20 hp and ends after healTicks passes 20. From zero that is 21 calls, or
        // 420 hp, and there is no upper cap here.
        case 24: // '\030'
            hp += 20;
            healTicks++;
            if(healTicks > 20)
                i = 0;
            break;
        }
        // While the player is in state 15, every living entity is forced to idle, after any
        // movement above has already been applied.
        if(PlayerActor.state == 15 && i != 6)
            i = 0;
        // States 13 to 16 keep active set through the next call, so the damage check there is
        // skipped.
        if(i == 13 || i == 14 || i == 15 || i == 16)
            active = true;
        else
            active = false;
        // setState only restarts the animation if i differs from the state committed earlier.
        setState(i);
        // bossHp[stage] receives the current hp of that stage's kind 8 to 12 enemy on every
        // call.
        switch(GameState.stage)
        {
        case 0: // '\0'
            if(kind == 8)
                bossHp[0] = hp;
            break;

        case 1: // '\001'
            if(kind == 9)
                bossHp[1] = hp;
            break;

        case 2: // '\002'
            if(kind == 10)
                bossHp[2] = hp;
            break;

        case 3: // '\003'
            if(kind == 11)
                bossHp[3] = hp;
            break;

        case 4: // '\004'
            if(kind == 12)
                bossHp[4] = hp;
            break;
        }
    }

    private boolean touchesFood()
    {
        // Unlike touchesHero, the own rectangle here always uses the dirty layout: x from screenX
        // - 3 to screenX + 10, and y from screenY - 5 to screenY + 3.
        hitRect[0] = screenX - hitInsets[2];
        hitRect[1] = screenY - hitInsets[1];
        hitRect[2] = screenX + hitInsets[0];
        hitRect[3] = screenY + hitInsets[3];
        // The player box is 20 wide and 10 high round the player's screen position, so both
        // rectangles rely on screen coordinates from the latest updates.
        heroRect[0] = GameState.player.screenX - 10;
        heroRect[1] = GameState.player.screenY - 5;
        heroRect[2] = GameState.player.screenX + 10;
        heroRect[3] = GameState.player.screenY + 5;
        return SpriteSheet.rectsOverlap(hitRect, heroRect);
    }

    public boolean touchesHero()
    {
        // The box flips with dirty. At screen (100, 200) it spans x 97 to 110 when dirty and 90 to
        // 103 otherwise, and y 195 to 203 in both cases.
        if(dirty)
        {
            hitRect[0] = screenX - hitInsets[2];
            hitRect[1] = screenY - hitInsets[1];
            hitRect[2] = screenX + hitInsets[0];
            hitRect[3] = screenY + hitInsets[3];
        } else
        {
            hitRect[0] = screenX - hitInsets[0];
            hitRect[1] = screenY - hitInsets[1];
            hitRect[2] = screenX + hitInsets[2];
            hitRect[3] = screenY + hitInsets[3];
        }
        return SpriteSheet.rectsOverlap(hitRect, GameState.player.getBodyRect());
    }

    private boolean touchesHeroBox()
    {
        // Tests this entity's full body rectangle, as updateRects last built it. A player at
        // screen (120, 200) gives a box from x 110 to 130 and y 195 to 205.
        heroRect[0] = GameState.player.screenX - 10;
        heroRect[1] = GameState.player.screenY - 5;
        heroRect[2] = GameState.player.screenX + 10;
        heroRect[3] = GameState.player.screenY + 5;
        return SpriteSheet.rectsOverlap(getBodyRect(), heroRect);
    }

    public void setState(int newState)
    {
        // Requesting the current state is ignored, so a running row is not restarted. walkAcross
        // writes state directly and so skips this reset.
        if(state == newState)
        {
            return;
        } else
        {
            state = newState;
            frameIndex = 0;
            animDone = false;
            return;
        }
    }

    /**
     * A coin flip chooses between lining up on x and settling 39 pixels above the player. On x,
     * being within 20 pixels either way gives idle, and otherwise a step toward the player with
     * the stronger odds. On y, with the player at 150, an entity with y above 111 steps up with
     * the weaker odds and any other steps down with the stronger odds. A failed roll returns 0.
     */
    private int pickMoveX()
    {
        int i = 0;
        if(GameState.randomInt(0, 1) == 0)
        {
            if(posX <= GameState.player.posX + 20 && posX >= GameState.player.posX - 20)
                i = 0;
            else
            if(posX > GameState.player.posX)
            {
                if(GameState.randomInt(0, randomRange - 1) < randomChance)
                    i = 2;
            } else
            if(GameState.randomInt(0, randomRange - 1) < randomChance)
                i = 1;
        } else
        if(posY > GameState.player.posY - 39)
        {
            if(GameState.randomInt(0, randomRange - 1) < 2)
                i = 3;
        } else
        if(GameState.randomInt(0, randomRange - 1) < randomChance)
            i = 4;
        return i;
    }

    /**
     * Same scheme with the axes swapped. It lines up within 4 pixels on y. On x it settles 75
     * pixels left of the player, stepping left with the weaker odds while posX is greater than
     * player.posX - 75 and right with the stronger odds otherwise.
     */
    private int pickMoveY()
    {
        int i = 0;
        if(GameState.randomInt(0, 1) == 0)
        {
            if(posY <= GameState.player.posY + 4 && posY >= GameState.player.posY - 4)
                i = 0;
            else
            if(posY > GameState.player.posY)
            {
                if(GameState.randomInt(0, randomRange - 1) < randomChance)
                    i = 3;
            } else
            if(GameState.randomInt(0, randomRange - 1) < randomChance)
                i = 4;
        } else
        if(posX > GameState.player.posX - 75)
        {
            if(GameState.randomInt(0, randomRange - 1) < 2)
                i = 2;
        } else
        if(GameState.randomInt(0, randomRange - 1) < randomChance)
            i = 1;
        return i;
    }

    /**
     * Like pickMoveX, but the vertical target is 39 pixels below the player and the odds are
     * swapped. With the player at y 150, an entity beyond 189 steps up with the stronger odds and
     * any other steps down with the weaker odds.
     */
    private int pickMoveXAlt()
    {
        int i = 0;
        if(GameState.randomInt(0, 1) == 0)
        {
            if(posX <= GameState.player.posX + 20 && posX >= GameState.player.posX - 20)
                i = 0;
            else
            if(posX > GameState.player.posX)
            {
                if(GameState.randomInt(0, randomRange - 1) < randomChance)
                    i = 2;
            } else
            if(GameState.randomInt(0, randomRange - 1) < randomChance)
                i = 1;
        } else
        if(posY > GameState.player.posY + 39)
        {
            if(GameState.randomInt(0, randomRange - 1) < randomChance)
                i = 3;
        } else
        if(GameState.randomInt(0, randomRange - 1) < 2)
            i = 4;
        return i;
    }

    /**
     * Like pickMoveY, but the horizontal target is 75 pixels right of the player. posX greater
     * than player.posX + 75 steps left with the stronger odds, and otherwise right with the weaker
     * odds.
     */
    private int pickMoveYAlt()
    {
        int i = 0;
        if(GameState.randomInt(0, 1) == 0)
        {
            if(posY <= GameState.player.posY + 4 && posY >= GameState.player.posY - 4)
                i = 0;
            else
            if(posY > GameState.player.posY)
            {
                if(GameState.randomInt(0, randomRange - 1) < randomChance)
                    i = 3;
            } else
            if(GameState.randomInt(0, randomRange - 1) < randomChance)
                i = 4;
        } else
        if(posX > GameState.player.posX + 75)
        {
            if(GameState.randomInt(0, randomRange - 1) < randomChance)
                i = 2;
        } else
        if(GameState.randomInt(0, randomRange - 1) < 2)
            i = 1;
        return i;
    }

    protected void updateRects()
    {
        // Nothing is rebuilt before the first update has set a sprite.
        if(currentSprite != null)
        {
            // When dirty, the frame box is mirrored around screenX. A box from -10 to 15 at
            // screenX 100 becomes 85 to 110 when dirty and stays 90 to 115 otherwise. The vertical
            // edges are never mirrored.
            int box[] = currentSprite.getFrameBox(currentSprite.getGroupTile(lastAnim, frameIndex));
            if(dirty)
            {
                bodyRect[0] = screenX - box[2];
                bodyRect[2] = screenX - box[0];
                bodyRect[1] = screenY + box[1];
                bodyRect[3] = screenY + box[3];
            } else
            {
                bodyRect[0] = screenX + box[0];
                bodyRect[2] = screenX + box[2];
                bodyRect[1] = screenY + box[1];
                bodyRect[3] = screenY + box[3];
            }
            currentSprite.getFrameHitBox(currentSprite.getGroupTile(lastAnim, frameIndex));
            // attackRect is set only on the rows and frames where each kind's blow connects, and
            // is cleared otherwise, so the reach follows the animation. For kind 2, row 1 reaches
            // with the flying body from 20 to 80 pixels ahead at knockY, and row 2 reaches 60
            // pixels ahead on frame 1 only.
            if(kind == 2)
            {
                if(lastAnim == 1)
                {
                    if(knockedBack)
                        if(reversed)
                        {
                            attackRect[0] = screenX + knockOffset + 20;
                            attackRect[2] = screenX + knockOffset + 80;
                            attackRect[1] = knockY - 4;
                            attackRect[3] = knockY + 5;
                        } else
                        {
                            attackRect[0] = screenX + knockOffset - 80;
                            attackRect[2] = screenX + knockOffset - 20;
                            attackRect[1] = knockY - 4;
                            attackRect[3] = knockY + 5;
                        }
                } else
                if(lastAnim == 2 && frameIndex == 1)
                {
                    if(dirty)
                    {
                        attackRect[0] = screenX;
                        attackRect[2] = screenX + 60;
                        attackRect[1] = screenY - 5;
                        attackRect[3] = screenY + 6;
                    } else
                    {
                        attackRect[0] = screenX - 60;
                        attackRect[2] = screenX;
                        attackRect[1] = screenY - 5;
                        attackRect[3] = screenY + 6;
                    }
                } else
                {
                    clearRect(attackRect);
                }
            } else
            if(kind == 12)
            {
                // Kind 12's flying body reaches on row 6 with a band 21 pixels tall. Row 2 reaches
                // on frame 1, and row 4 from 10 to 60 pixels ahead on frames 3 to 5.
                if(lastAnim == 6)
                {
                    if(knockedBack)
                        if(reversed)
                        {
                            attackRect[0] = screenX + knockOffset + 20;
                            attackRect[2] = screenX + knockOffset + 80;
                            attackRect[1] = knockY - 10;
                            attackRect[3] = knockY + 11;
                        } else
                        {
                            attackRect[0] = screenX + knockOffset - 80;
                            attackRect[2] = screenX + knockOffset - 20;
                            attackRect[1] = knockY - 10;
                            attackRect[3] = knockY + 11;
                        }
                } else
                if(lastAnim == 2 && frameIndex == 1)
                {
                    if(dirty)
                    {
                        attackRect[0] = screenX;
                        attackRect[2] = screenX + 60;
                        attackRect[1] = screenY - 5;
                        attackRect[3] = screenY + 6;
                    } else
                    {
                        attackRect[0] = screenX - 60;
                        attackRect[2] = screenX;
                        attackRect[1] = screenY - 5;
                        attackRect[3] = screenY + 6;
                    }
                } else
                if(lastAnim == 4 && frameIndex > 2 && frameIndex < 6)
                {
                    if(dirty)
                    {
                        attackRect[0] = screenX + 10;
                        attackRect[2] = screenX + 60;
                        attackRect[1] = screenY - 10;
                        attackRect[3] = screenY + 11;
                    } else
                    {
                        attackRect[0] = screenX - 60;
                        attackRect[2] = screenX - 10;
                        attackRect[1] = screenY - 10;
                        attackRect[3] = screenY + 11;
                    }
                } else
                {
                    clearRect(attackRect);
                }
            } else
            if(kind == 11)
            {
                // Kind 11 flies on row 2 and reaches 70 pixels ahead on frames 6 to 10 of row 3.
                if(lastAnim == 2)
                {
                    if(knockedBack)
                        if(reversed)
                        {
                            attackRect[0] = screenX + knockOffset + 20;
                            attackRect[2] = screenX + knockOffset + 80;
                            attackRect[1] = knockY - 4;
                            attackRect[3] = knockY + 5;
                        } else
                        {
                            attackRect[0] = screenX + knockOffset - 80;
                            attackRect[2] = screenX + knockOffset - 20;
                            attackRect[1] = knockY - 4;
                            attackRect[3] = knockY + 5;
                        }
                } else
                if(lastAnim == 3 && frameIndex > 5 && frameIndex < 11)
                {
                    if(dirty)
                    {
                        attackRect[0] = screenX;
                        attackRect[2] = screenX + 70;
                        attackRect[1] = screenY - 5;
                        attackRect[3] = screenY + 6;
                    } else
                    {
                        attackRect[0] = screenX - 70;
                        attackRect[2] = screenX;
                        attackRect[1] = screenY - 5;
                        attackRect[3] = screenY + 6;
                    }
                } else
                {
                    clearRect(attackRect);
                }
            } else
            if(kind == 8)
            {
                // Kind 8 reaches 60 pixels ahead on frame 1 of row 2 and on frames 1 and 2 of row
                // 3, with dirty choosing the side.
                if(dirty)
                {
                    if(lastAnim == 2 && frameIndex == 1)
                    {
                        attackRect[0] = screenX;
                        attackRect[2] = screenX + 60;
                        attackRect[1] = screenY - 5;
                        attackRect[3] = screenY + 6;
                    } else
                    if(lastAnim == 3 && frameIndex > 0 && frameIndex < 3)
                    {
                        attackRect[0] = screenX;
                        attackRect[2] = screenX + 60;
                        attackRect[1] = screenY - 5;
                        attackRect[3] = screenY + 6;
                    } else
                    {
                        clearRect(attackRect);
                    }
                } else
                if(lastAnim == 2 && frameIndex == 1)
                {
                    attackRect[0] = screenX - 60;
                    attackRect[2] = screenX;
                    attackRect[1] = screenY - 5;
                    attackRect[3] = screenY + 6;
                } else
                if(lastAnim == 3 && frameIndex > 0 && frameIndex < 3)
                {
                    attackRect[0] = screenX - 60;
                    attackRect[2] = screenX;
                    attackRect[1] = screenY - 5;
                    attackRect[3] = screenY + 6;
                } else
                {
                    clearRect(attackRect);
                }
            } else
            if(kind == 9)
            {
                // Kind 9 reaches 60 pixels ahead on frames 1 to 3 of row 1, and from 20 to 80
                // pixels ahead on frames 2 to 8 of row 2.
                if(dirty)
                {
                    if(lastAnim == 1 && frameIndex > 0 && frameIndex < 4)
                    {
                        attackRect[0] = screenX;
                        attackRect[2] = screenX + 60;
                        attackRect[1] = screenY - 5;
                        attackRect[3] = screenY + 6;
                    } else
                    if(lastAnim == 2 && frameIndex > 1 && frameIndex < 9)
                    {
                        attackRect[0] = screenX + 20;
                        attackRect[2] = screenX + 80;
                        attackRect[1] = screenY - 5;
                        attackRect[3] = screenY + 6;
                    } else
                    {
                        clearRect(attackRect);
                    }
                } else
                if(lastAnim == 1 && frameIndex > 0 && frameIndex < 4)
                {
                    attackRect[0] = screenX - 60;
                    attackRect[2] = screenX;
                    attackRect[1] = screenY - 5;
                    attackRect[3] = screenY + 6;
                } else
                if(lastAnim == 2 && frameIndex > 1 && frameIndex < 9)
                {
                    attackRect[0] = screenX - 80;
                    attackRect[2] = screenX - 20;
                    attackRect[1] = screenY - 5;
                    attackRect[3] = screenY + 6;
                } else
                {
                    clearRect(attackRect);
                }
            } else
            if(kind == 10)
            {
                // Kind 10 reaches from 40 to 110 pixels ahead in a band 15 tall on frames 5 to 10
                // of row 2, and up to 90 pixels ahead in a band 21 tall on frames 3 to 13 of row
                // 4.
                if(dirty)
                {
                    if(lastAnim == 2 && frameIndex > 4 && frameIndex < 11)
                    {
                        attackRect[0] = screenX + 40;
                        attackRect[2] = screenX + 110;
                        attackRect[1] = screenY - 8;
                        attackRect[3] = screenY + 7;
                    } else
                    if(lastAnim == 4 && frameIndex > 2 && frameIndex < 14)
                    {
                        attackRect[0] = screenX;
                        attackRect[2] = screenX + 90;
                        attackRect[1] = screenY - 10;
                        attackRect[3] = screenY + 11;
                    } else
                    {
                        clearRect(attackRect);
                    }
                } else
                if(lastAnim == 2 && frameIndex > 4 && frameIndex < 11)
                {
                    attackRect[0] = screenX - 110;
                    attackRect[2] = screenX - 40;
                    attackRect[1] = screenY - 8;
                    attackRect[3] = screenY + 7;
                } else
                if(lastAnim == 4 && frameIndex > 2 && frameIndex < 14)
                {
                    attackRect[0] = screenX - 90;
                    attackRect[2] = screenX;
                    attackRect[1] = screenY - 10;
                    attackRect[3] = screenY + 11;
                } else
                {
                    clearRect(attackRect);
                }
            } else
            if(kind == 0 || kind == 4 || kind == 1 || kind == 3 || kind == 5)
                if(dirty)
                {
                    // Kinds 0, 1, 3, 4 and 5 reach 60 pixels ahead on frame 2 of row 1. On stage 4
                    // they also reach on frame 2 of row 2 and on every frame of row 3.
                    if(lastAnim == 1 && frameIndex == 2 || lastAnim == 2 && frameIndex == 2 && GameState.stage == 4 || lastAnim == 3 && GameState.stage == 4)
                    {
                        attackRect[0] = screenX;
                        attackRect[2] = screenX + 60;
                        attackRect[1] = screenY - 5;
                        attackRect[3] = screenY + 6;
                    } else
                    {
                        clearRect(attackRect);
                    }
                } else
                if(lastAnim == 1 && frameIndex == 2 || lastAnim == 2 && frameIndex == 2 && GameState.stage == 4 || lastAnim == 3 && GameState.stage == 4)
                {
                    attackRect[0] = screenX - 60;
                    attackRect[2] = screenX;
                    attackRect[1] = screenY - 5;
                    attackRect[3] = screenY + 6;
                } else
                {
                    clearRect(attackRect);
                }
        }
    }

    private boolean isNearHero()
    {
        // With the entity at x 400, a player at x 260 lies inside 250 to 550 and passes on x
        // alone, whatever the distance on y.
        if(GameState.player.posX > posX - rangeX / 2 && GameState.player.posX < posX + rangeX / 2)
            return true;
        return GameState.player.posY > posY - rangeY / 2 && GameState.player.posY < posY + rangeY / 2;
    }

    private boolean isInRange()
    {
        // Both axes must lie strictly inside the kind's stateRanges reach. For kind 10, the player
        // must be less than 130 pixels away on x and less than 10 on y.
        return posX > GameState.player.posX - stateRanges[kind][0] && posX < GameState.player.posX + stateRanges[kind][0] && posY > GameState.player.posY - stateRanges[kind][1] && posY < GameState.player.posY + stateRanges[kind][1];
    }

    private boolean tickTimer(int i)
    {
        // Fires on the call that takes the shared count past i, then restarts from zero. From
        // zero, i 0 fires on every call, i 1 on every second and i 2 on every third, and a delay
        // from getGroupFlag works the same way.
        timerTicks++;
        if(timerTicks > i)
        {
            timerTicks = 0;
            return true;
        } else
        {
            return false;
        }
    }

    // fits a parabola (scaled by arcScale) through the start, apex and landing points
    private void setArc(int x, int y, int width, int height, int step)
    {
        // arcPoint's x starts at the given x, while its y is set only by the first nextArcPoint
        // call.
        arcPoint[0] = x;
        arcX = x;
        arcY = y;
        arcW = width;
        arcH = height;
        arcStep = step;
        int startPointX = arcX;
        int startPointY = arcY;
        int apexX = arcX + arcW / 2;
        int apexY = arcY - arcH;
        int endX = arcX + arcW;
        // Worked through for setArc(0, 100, 20, 8, 5): start (0, 100), apex (10, 92), end (20,
        // 100). arcB is 3200000 / -2000 = -1600, arcA is (8000 - 16000) / -100 = 80 and arcC is
        // 100000, giving y 100, 94, 92, 94 and 100 at x 0, 5, 10, 15 and 20. A width below 2 puts
        // the apex on the start point, making the divisors zero, and integer division then throws.
        arcB = (((startPointY - arcY) * (startPointX * startPointX - apexX * apexX) - (startPointY - apexY) * (startPointX * startPointX - endX * endX)) * arcScale) / ((startPointX - endX) * (startPointX * startPointX - apexX * apexX) - (startPointX - apexX) * (startPointX * startPointX - endX * endX));
        arcA = ((startPointY - apexY) * arcScale - arcB * (startPointX - apexX)) / (startPointX * startPointX - apexX * apexX);
        arcC = startPointY * arcScale - arcA * startPointX * startPointX - arcB * startPointX;
    }

    private int[] nextArcPoint()
    {
        // Once arcActive is cleared, calls return the same point unchanged.
        if(arcActive)
        {
            // y is computed before arcX steps, so the first call returns the start height. With
            // step 5 in the setArc example, the second call gives 94. The curve's x always grows
            // by arcStep, while the drawn x follows fallFlipped, so one curve serves both
            // directions.
            arcPoint[1] = (arcA * arcX * arcX + arcB * arcX + arcC) / arcScale;
            arcX += arcStep;
            if(fallFlipped)
                arcPoint[0] -= arcStep;
            else
                arcPoint[0] += arcStep;
            // The arc ends on the first point whose y is greater than screenY.
            if(arcPoint[1] > screenY)
                arcActive = false;
        }
        return arcPoint;
    }

    public boolean walkAcross()
    {
        // Moves the entity 6 pixels per call and returns true once it is 50 pixels beyond an edge
        // of the 240-pixel view. With cameraX 1000, an entity walking left is done below x 950 and
        // one walking right beyond 1290. A walkMode other than 0 to 2 moves nothing and returns
        // false.
        if(walkMode == 0)
        {
            if(posX < GameState.player.posX)
            {
                dirty = false;
                // state is written directly, so frameIndex and animDone are not reset as setState
                // would reset them.
                state = 2;
                canMove = true;
                posX -= 6;
                if(posX < GameState.cameraX - 50)
                    return true;
            } else
            {
                dirty = true;
                state = 1;
                canMove = true;
                posX += 6;
                if(posX > GameState.cameraX + 240 + 50)
                    return true;
            }
        } else
        if(walkMode == 1)
        {
            // Mode 1 always walks left, whatever side the player is on.
            dirty = false;
            state = 2;
            canMove = true;
            posX -= 6;
            if(posX < GameState.cameraX - 50)
                return true;
        } else
        if(walkMode == 2)
        {
            dirty = true;
            state = 1;
            canMove = true;
            posX += 6;
            if(posX > GameState.cameraX + 240 + 50)
                return true;
        }
        return false;
    }

    public void drawNumber(int value, int x, int y, int offset)
    {
        // Up to three digits are drawn 17 pixels apart and raised by offset. For 47, source x 60
        // and then 105 are copied, at x and at x + 17. Values of 1000 or more draw nothing.
        if(value < 10)
            GameState.drawRegion(BattleScreen.numberImage, 15 * value, 0, 15, 23, 0, x, y - offset, 0);
        else
        if(value >= 10 && value < 100)
        {
            GameState.drawRegion(BattleScreen.numberImage, 15 * (value / 10), 0, 15, 23, 0, x, y - offset, 0);
            GameState.drawRegion(BattleScreen.numberImage, 15 * (value % 10), 0, 15, 23, 0, x + 17, y - offset, 0);
        } else
        if(value >= 100 && value < 1000)
        {
            GameState.drawRegion(BattleScreen.numberImage, 15 * (value / 100), 0, 15, 23, 0, x, y - offset, 0);
            GameState.drawRegion(BattleScreen.numberImage, 15 * (value % 100 / 10), 0, 15, 23, 0, x + 17, y - offset, 0);
            GameState.drawRegion(BattleScreen.numberImage, 15 * (value % 100 % 10), 0, 15, 23, 0, x + 34, y - offset, 0);
        }
    }

    /**
     * The death is over once the blinking has hidden the body, or at once for kinds 10 to 12,
     * which neither blink nor drop a marker. A flying marker's hit pays the gold and the task
     * count, so the entity must stay until then.
     */
    public boolean deathFinished()
    {
        return marker == null && (!visible || kind >= 10);
    }

    /**
     * In the fight's end phase (screenMode 30) the living entities stand still.
     */
    public void idle()
    {
        setState(0);
        canMove = false;
    }

    private void hitHero()
    {
        // The damage was rolled once in the constructor, so every hit from one entity costs the
        // player the same amount.
        GameState.player.setState(5);
        GameState.player.hp -= damage;
    }

}
