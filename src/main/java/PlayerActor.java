/*
 * Drives the player character. Each frame, chooseState reads key states (or, in auto-skill mode,
 * hit targets) and picks the next animation state. update then draws the shadow, any travelling
 * slash and the state's weapon, body and effect frames, advances the frame counter and rebuilds
 * the body and attack boxes. state, frameCounter, frameIndex and stepCounter are static, so
 * setState, isStepDue and the group-end check work on one shared set. A state change through
 * setState restarts the counter and clears animEnded, which chooseState reads to end or chain
 * attacks. Movement happens in 8 px steps in moveWithinBounds, and readInputFlags also sets facing
 * through dirty, where true means left.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * state, frameCounter, frameIndex, attacking and stepCounter are static, so every PlayerActor
 * shares one animation state.
 */
class PlayerActor extends HitBox {
    /**
     * True only when chooseState picks a state from 10 to 14.
     */
    public static boolean attacking = false;
    /**
     * Row 0 holds a base damage for each state from 6 to 14, indexed by state - 6 in update. Row 1
     * is empty. Example: state 8 reads entry 2, which is 36.
     */
    private int[][] stepTable = {{40, 20, 36, 60, 70, 20, 320, 100, 900}, new int[0] };
    public static int maxHp =300;
    public static int maxExp = 200;
    /**
     * The SpriteSheet fields supply frame groups, flags and boxes. The Image fields hold the
     * pixels that drawFrame is given with them.
     */
    public static SpriteSheet effectSprite;
    public static SpriteSheet bodySprite;
    public static SpriteSheet headSprite;
    public static SpriteSheet weaponSprite;
    public static SpriteSheet shieldSprite;
    public static SpriteSheet auraSprite;
    public static Image effectImage;
    public static Image bodyImage;
    /**
     * Both arrays are indexed by frameIndex, so frameIndex must stay between 0 and 10.
     */
    public static Image[] slashFrames = new Image[11];
    public static Image[] weaponFrames = new Image[11];
    public static Image shieldImage;
    public static Image auraImage;
    /**
     * Picks the slash and weapon image and scales damage in update, by 30 per step up to 8 and by
     * 50 per step above that. The slash uses slashFrames[0] for any value below 3.
     */
    public static byte frameIndex = 0;
    /**
     * Slot 0 gates the chain from state 7 into 8, slot 1 the skill that enters state 10, and slot
     * 2 the skill that enters state 11. Each slot must be 0 for its move.
     */
    public int[] cooldowns = {0, 0, 0};
    /**
     * Experience, capped by maxExp and shown as the blue bar.
     */
    public int exp;
    public static byte stance = 0;
    /**
     * Set only when the knockdown ends with no herbCounts[4] left, just before
     * GameState.endBattle. The reset methods clear it.
     */
    public boolean finished;
    private SpriteSheet currentSprite;
    public static final int MAX_COMBO = 8;
    /**
     * Bits built by readInputFlags and tested by moveWithinBounds.
     */
    private static final int MASK_UP = 0x0001;
    private static final int MASK_DOWN = 0x0002;
    private static final int MASK_LEFT = 0x0004;
    private static final int MASK_RIGHT = 0x0008;
    /**
     * chooseState, update and updateRects compare state against literal numbers, so these names
     * only record which number is which.
     */
    public static final byte STATE_IDLE = 0;
    public static final byte STATE_WALK_RIGHT = 1;
    private static final byte STATE_WALK_LEFT = 2;
    private static final byte STATE_WALK_UP = 3;
    private static final byte STATE_WALK_DOWN = 4;
    public static final byte STATE_HURT = 5;
    public static final byte STATE_SLASH = 6;
    public static final byte STATE_THRUST = 7;
    public static final byte STATE_SPIN = 8;
    private static final byte STATE_DASH = 9;
    private static final byte STATE_SHOCKWAVE = 10;
    public static final byte STATE_WHIRLWIND = 11;
    public static final byte STATE_SKILL_B = 12;
    private static final byte STATE_SKILL_C = 13;
    public static final byte STATE_SUPER = 14;
    public static final byte STATE_KNOCKED = 15;
    /**
     * Position within the current animation group. setState zeroes it, update advances it on a due
     * step, and at the group end it wraps to 0 or holds on the last frame.
     */
    public static int frameCounter = 0;
    public static int state = 0;
    /**
     * Set by update when the group ends and cleared only by setState, so it stays true across
     * repeated updates of the same state.
     */
    public boolean animEnded;
    /**
     * When true the group restarts at frame 0 at its end. When false, frameCounter holds on the
     * last frame. Auto-skill strikes and the knockdown set it false.
     */
    private boolean loopAnim = true;
    /**
     * Counts updates while a state 8 or 10–14 animation runs. Every even count adds one to
     * GameState.comboCount.
     */
    public int idleCount = 0;
    int currentAnimId = 0;
    int flashPhase = 0;
    /**
     * slashFacingLeft, slashX and slashY are copied from dirty and the screen position on each
     * update of state 10. animateSlash draws from them.
     */
    boolean slashFacingLeft;
    boolean slashActive;
    int slashX;
    int slashY;
    /**
     * Distance of the slash from slashX. animateSlash moves it 20 px per call and resets it to 0
     * once it passes -200 or 240.
     */
    int slashOffset;
    int pendingHits;
    /**
     * Holds an attack press made during states 6–8 until the animation ends, when chooseState uses
     * it to chain the next strike and clears it.
     */
    public boolean attackHeld;
    private int stepSize = 0;
    /**
     * While true, readInputFlags returns 0, so the actor neither moves nor turns.
     */
    public boolean inputLocked;
    /**
     * Each blocked flag stops movement in its direction in moveWithinBounds before any bound or
     * tile check.
     */
    public boolean blockedUp;
    public boolean blockedDown;
    public boolean blockedRight;
    public boolean blockedLeft;
    /**
     * Count of target hits used in auto-skill mode. skillIndex - 1 selects the target position and
     * skillIndex % 3 selects the strike.
     */
    public int skillIndex;
    int hitCount;
    /**
     * Shared by every isStepDue call and not reset on a state change, so the first step after a
     * switch depends on the count left by the previous state.
     */
    public static int stepCounter = 0;

    /**
     * Starts standing at the resetStanding position.
     */
    public PlayerActor() {
        resetStanding();
    }

    public void resetStanding() {
        // setState returns early if state is already 0, so frameCounter and animEnded are kept
        // then. Clearing dirty turns the actor to face right.
        setState(0);
        finished = false;
        active = false;
        dirty = false;
        // Full screen uses larger coordinates: 27, 225 against 19, 164.
        if(GameState.fullScreen){
            posX = 27;
            posY = 225;	
        }else{	
            posX = 19;
            posY = 164;		
        }
    }
    /**
     * With spawnVisible false the actor starts at a negative posX, left of x 0.
     */
    public void resetWalking() {
        setState(0);
        finished = false;
        active = false;
        dirty = false;
        // Four spawn spots, chosen by fullScreen and spawnVisible: x 40 or -40 at y 225 in full
        // screen, otherwise x 36 or -29 at y 164.
        if(GameState.fullScreen){
            if(GameState.spawnVisible){
                posX = 40;
                posY = 225;	
            }else{
                posX = -40;
                posY = 225;		
            }
        }else if(GameState.spawnVisible){
            posX = 36;
            posY = 164;	
        }else{
            posX = -29;
            posY = 164;			
        }
    }
    /**
     * Same reset as resetStanding, but placed at x 275 (full screen) or 207, with y 225 or 164.
     */
    public void resetGuard() {
        setState(0);
        finished = false;
        active = false;
        dirty = false;
        if(GameState.fullScreen){
            posX = 275;
            posY = 225;	
        }else{
            posX = 207;
            posY = 164;			
        }
    }
    /**
     * Same reset, placed at x 515 (full screen) or 388.
     */
    public void resetDodge() {
        setState(0);
        finished = false;
        active = false;
        dirty = false;
        if(GameState.fullScreen){
            posX = 515;
            posY = 225;	
        }else{
            posX = 388;
            posY = 164;			    
        }
    }

    /**
     * Fills a black ellipse whose box starts 14 px left of and 10 px above x, y. With the 30×10
     * size that update passes, it spans x - 14 to x + 16 and y - 10 to y.
     */
    public static void drawShadow(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(0);
        graphics.fillArc(x - 14, y - 10, width, height, 0, 360);
    }

    /**
     * Example: with the walker at screen x 100 and y 100, contact holds for screenX from 71 to 129
     * and screenY from 91 to 114.
     */
    public boolean touchesWalker() {
        // Tests overlap of a 30×10 box centred on the actor's screen position against a 30×15 box
        // at the walker, offset by the camera. The comparisons are strict, so boxes that only share
        // an edge do not count.
        if (((screenX - 15 + 30) > ((TileMap.walkerX - GameState.cameraX) - 15)) && (screenX - 15  <((TileMap.walkerX - GameState.cameraX) + 30 - 15)) && (((screenY - 5) + 10) > ((TileMap.walkerY - GameState.cameraY) - 5)) && ((screenY - 5) < ((TileMap.walkerY - GameState.cameraY) + 15 - 5))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Draws three copies of the slash 30 px apart and moves it 20 px per call. One pass lasts 11
     * calls facing left, where an offset of -220 ends it, and 13 calls facing right, where 260
     * ends it.
     */
    public void animateSlash() {
        if (slashActive) {
            if (slashFacingLeft) {
                for (int copy = 0; copy < 3; copy++) {
                    if (frameIndex < 3) {
                        // flashPhase alternates between 0 and 1, choosing the 61×29 region at
                        // source x 0 or 61, so the slash flickers between two cells.
                        GameState.drawRegion(slashFrames[0], flashPhase * 61, 0, 61, 29, 0, (slashX - 50) + slashOffset - copy * 30, slashY - 30, 0);
                    } else {
                        GameState.drawRegion(slashFrames[frameIndex], flashPhase * 61, 0, 61, 29, 0, (slashX - 50) + slashOffset - copy * 30, slashY - 30, 0);
                    }
                }
                slashOffset -= 20;
                if (slashOffset < -200) {
                    slashOffset = 0;
                    slashActive = false;
                }
            } else {
                // Facing right, the copies start at slashX with no -50 shift and spread to the
                // right, and transform 2 is passed instead of 0.
                for (int copy = 0; copy < 3; copy++) {
                    if (frameIndex < 3) {
                        GameState.drawRegion(slashFrames[0], flashPhase * 61, 0, 61, 29, 2, slashX + slashOffset + copy * 30, slashY - 30, 0);
                    } else {
                        GameState.drawRegion(slashFrames[frameIndex], flashPhase * 61, 0, 61, 29, 2, slashX + slashOffset + copy * 30, slashY - 30, 0);
                    }
                }
                slashOffset += 20;
                if (slashOffset > 240) {
                    slashOffset = 0;
                    slashActive = false;
                }
            }
            if (++flashPhase > 1) {
                flashPhase = 0;
            }
        }
    }

    /**
     * Called once per frame. advance says whether the animation may move on. It draws the shadow,
     * then the travelling slash, then the state's layers, so each later draw covers the earlier
     * ones.
     */
    protected void update(boolean advance) {
        // Example: state 7 at frameIndex 4 gives 20 + 30 × 4 = 140, and at frameIndex 10 it gives
        // 20 + 50 × 10 = 520. Other states keep whatever damage was left from before.
        if (state >= 6 && state <= 14) {
            if (frameIndex > 8) {
                damage = stepTable[0][state - 6] + 50 * frameIndex;
            } else {
                damage = stepTable[0][state - 6] + 30 * frameIndex;
            }
        }
        // Screen position: posX minus the camera x is the draw x, and posY minus the camera y is
        // the draw y. Everything drawn and every hit box below is relative to these two.
        screenX = posX - GameState.cameraX;
        screenY = posY - GameState.cameraY;
        int stepped = 0;
        drawShadow(GameState.graphics, screenX, screenY, 30, 10);
        // animateSlash runs before the switch, so a slash set up by state 10 in this update is
        // first drawn in the next one.
        animateSlash();
        // States 9 and 14 have no case. For them only the shadow and slash are drawn, stepped
        // stays 0 and frameCounter does not advance.
        switch (state) {
            case 0:
                {
                    // Limit 1 makes idle advance on every second update. Walking, with limit 0,
                    // advances on every update, and the knockdown, with limit 2, on every third.
                    if (isStepDue(1)) {
                        stepped = 1;
                    }
                    int weaponFrame = weaponSprite.getGroupTile(2, frameCounter);
                    // The weapon sits 12 px up and 6 px toward the facing side: -6 facing left, +6
                    // facing right.
                    if (dirty) {
                        weaponSprite.drawFrame(weaponFrames[frameIndex], screenX - 6, screenY - 12, !dirty, false, weaponFrame);
                    } else {
                        weaponSprite.drawFrame(weaponFrames[frameIndex], screenX + 6, screenY - 12, !dirty, false, weaponFrame);
                    }
                    // currentAnimId must match the group drawn, since the group-end check and
                    // updateRects read frames through it.
                    int bodyFrame = bodySprite.getGroupTile(6, frameCounter);
                    currentAnimId = 6;
                    bodySprite.drawFrame(bodyImage, screenX, screenY, !dirty, false, bodyFrame);
                    currentSprite = bodySprite;
                    break;
                }
            case 1:
            case 2:
            case 3:
            case 4:
                {
                    if (isStepDue(0)) {
                        stepped = 1;
                    }
                    int weaponFrame = weaponSprite.getGroupTile(4, frameCounter);
                    // All four walk directions share one animation, group 4 for both weapon and
                    // body. Facing comes only from dirty.
                    weaponSprite.drawFrame(weaponFrames[frameIndex], screenX, screenY, !dirty, false, weaponFrame);
                    int bodyFrame = bodySprite.getGroupTile(4, frameCounter);
                    currentAnimId = 4;
                    bodySprite.drawFrame(bodyImage, screenX, screenY, !dirty, false, bodyFrame);
                    currentSprite = bodySprite;
                    break;
                }
            case 5:
                {
                    // The hurt state takes its step limit from the group 8 flag of the current
                    // frame, so its pace can change from frame to frame.
                    if (isStepDue(bodySprite.getGroupFlag(8, frameCounter))) {
                        stepped = 1;
                    }
                    int weaponFrame = weaponSprite.getGroupTile(2, frameCounter);
                    if (dirty) {
                        weaponSprite.drawFrame(weaponFrames[frameIndex], screenX - 6, screenY - 12, !dirty, false, weaponFrame);
                    } else {
                        weaponSprite.drawFrame(weaponFrames[frameIndex], screenX + 6, screenY - 12, !dirty, false, weaponFrame);
                    }
                    int bodyFrame = bodySprite.getGroupTile(8, frameCounter);
                    currentAnimId = 8;
                    bodySprite.drawFrame(bodyImage, screenX, screenY, !dirty, false, bodyFrame);
                    currentSprite = bodySprite;
                    break;
                }
            case 6:
                {
                    // With limit 0, isStepDue always returns true, so damage is cleared only in
                    // states whose group flag gives a limit above 0 (12, 13).
                    if (isStepDue(0)) {
                        stepped = 1;
                    } else {
                        damage = 0;
                    }
                    int weaponFrame = weaponSprite.getGroupTile(1, frameCounter);
                    weaponSprite.drawFrame(weaponFrames[frameIndex], screenX, screenY, !dirty, false, weaponFrame);
                    int bodyFrame = bodySprite.getGroupTile(3, frameCounter);
                    currentAnimId = 3;
                    bodySprite.drawFrame(bodyImage, screenX, screenY, !dirty, false, bodyFrame);
                    int effectFrame = effectSprite.getGroupTile(1, frameCounter);
                    if (effectImage != null) {
                        effectSprite.drawFrame(effectImage, screenX, screenY, !dirty, false, effectFrame);
                    }
                    currentSprite = bodySprite;
                    break;
                }
            case 7:
                {
                    if (isStepDue(0)) {
                        stepped = 1;
                    } else {
                        damage = 0;
                    }
                    int weaponFrame = weaponSprite.getGroupTile(1, frameCounter);
                    weaponSprite.drawFrame(weaponFrames[frameIndex], screenX, screenY, !dirty, false, weaponFrame);
                    int bodyFrame = bodySprite.getGroupTile(3, frameCounter);
                    currentAnimId = 3;
                    bodySprite.drawFrame(bodyImage, screenX, screenY, !dirty, false, bodyFrame);
                    int effectFrame = effectSprite.getGroupTile(1, frameCounter);
                    if (effectImage != null) {
                        effectSprite.drawFrame(effectImage, screenX, screenY, !dirty, false, effectFrame);
                    }
                    currentSprite = bodySprite;
                    break;
                }
            case 8:
                {
                    if (isStepDue(0)) {
                        stepped = 1;
                    } else {
                        damage = 0;
                    }
                    // Uses shieldSprite group 0 with the weapon image. Body, weapon and aura all
                    // shift 10 px: right when facing left, left when facing right.
                    // GameState.effectFlash is set on every update of this state.
                    int weaponFrame = shieldSprite.getGroupTile(0, frameCounter);
                    if (dirty) {
                        shieldSprite.drawFrame(weaponFrames[frameIndex], screenX + 10, screenY, !dirty, false, weaponFrame);
                    } else {
                        shieldSprite.drawFrame(weaponFrames[frameIndex], screenX - 10, screenY, !dirty, false, weaponFrame);
                    }
                    int bodyFrame = bodySprite.getGroupTile(7, frameCounter);
                    currentAnimId = 7;
                    if (dirty) {
                        bodySprite.drawFrame(bodyImage, screenX + 10, screenY, !dirty, false, bodyFrame);
                    } else {
                        bodySprite.drawFrame(bodyImage, screenX - 10, screenY, !dirty, false, bodyFrame);
                    }
                    int effectFrame = auraSprite.getGroupTile(0, frameCounter);
                    if (auraImage != null) {
                        if (dirty) {
                            auraSprite.drawFrame(auraImage, screenX + 10, screenY, !dirty, false, effectFrame);
                        } else {
                            auraSprite.drawFrame(auraImage, screenX - 10, screenY, !dirty, false, effectFrame);
                        }
                    }
                    GameState.effectFlash = true;
                    currentSprite = bodySprite;
                    break;
                }
            case 10:
                {
                    if (isStepDue(0)) {
                        stepped = 1;
                    } else {
                        damage = 0;
                    }
                    // Draws like state 6 but does not set currentSprite, so updateRects and the
                    // group-end check use the sprite left by the previous state.
                    int weaponFrame = weaponSprite.getGroupTile(1, frameCounter);
                    weaponSprite.drawFrame(weaponFrames[frameIndex], screenX, screenY, !dirty, false, weaponFrame);
                    int bodyFrame = bodySprite.getGroupTile(3, frameCounter);
                    currentAnimId = 3;
                    bodySprite.drawFrame(bodyImage, screenX, screenY, !dirty, false, bodyFrame);
                    int effectFrame = effectSprite.getGroupTile(1, frameCounter);
                    if (effectImage != null) {
                        effectSprite.drawFrame(effectImage, screenX, screenY, !dirty, false, effectFrame);
                    }
                    // Reloaded on every update of state 10, so the slash restarts from the current
                    // position as soon as animateSlash ends a pass.
                    slashFacingLeft = dirty;
                    slashX = screenX;
                    slashY = screenY;
                    slashActive = true;
                        break;
                }
            case 11:
                {
                    if (isStepDue(0)) {
                        stepped = 1;
                    } else {
                        damage = 0;
                    }
                    int weaponFrame = weaponSprite.getGroupTile(0, frameCounter);
                    weaponSprite.drawFrame(weaponFrames[frameIndex], screenX, screenY, !dirty, false, weaponFrame);
                    int bodyFrame = bodySprite.getGroupTile(2, frameCounter);
                    currentAnimId = 2;
                    bodySprite.drawFrame(bodyImage, screenX, screenY, !dirty, false, bodyFrame);
                    int effectFrame = effectSprite.getGroupTile(0, frameCounter);
                    if (effectImage != null) {
                        effectSprite.drawFrame(effectImage, screenX, screenY, !dirty, false, effectFrame);
                    }
                    // Like state 8, state 11 sets GameState.effectFlash on each update.
                    GameState.effectFlash = true;
                    currentSprite = bodySprite;
                    break;
                }
            case 12:
                {
                    // Steps are paced by the group 11 flag of this frame. When a step is not due,
                    // damage is 0 for this update.
                    if (isStepDue(bodySprite.getGroupFlag(11, frameCounter))) {
                        stepped = 1;
                    } else {
                        damage = 0;
                    }
                    int weaponFrame = bodySprite.getGroupTile(11, frameCounter);
                    currentAnimId = 11;
                    // Passes dirty where the other states pass !dirty as the flip argument.
                    bodySprite.drawFrame(bodyImage, screenX, screenY, dirty, false, weaponFrame);
                    int effectFrame = effectSprite.getGroupTile(7, frameCounter);
                    // During frames 19–22 the effect is drawn 24 px ahead in the facing direction.
                    // updateRects widens the attack box on frames 20–21 of the same state.
                    if (frameCounter >= 19 && frameCounter <= 22) {
                        if (dirty) {
                            if (effectImage != null) {
                                effectSprite.drawFrame(effectImage, screenX - 24, screenY, dirty, false, effectFrame);
                            }
                        } else {
                            if (effectImage != null) {
                                effectSprite.drawFrame(effectImage, screenX + 24, screenY, dirty, false, effectFrame);
                            }
                        }
                    } else if (effectImage != null) {
                        effectSprite.drawFrame(effectImage, screenX, screenY, dirty, false, effectFrame);
                    }
                    currentSprite = bodySprite;
                    break;
                }
            case 13:
                {
                    if (isStepDue(bodySprite.getGroupFlag(12, frameCounter))) {
                        stepped = 1;
                    } else {
                        damage = 0;
                    }
                    int weaponFrame = bodySprite.getGroupTile(12, frameCounter);
                    currentAnimId = 12;
                    bodySprite.drawFrame(bodyImage, screenX, screenY, dirty, false, weaponFrame);
                    int effectFrame = effectSprite.getGroupTile(8, frameCounter);
                    if (effectImage != null) {
                        effectSprite.drawFrame(effectImage, screenX, screenY, dirty, false, effectFrame);
                    }
                    currentSprite = bodySprite;
                    break;
                }
            case 15:
                {
                    // The knockdown advances on every third update and holds on its last frame,
                    // since chooseState sets loopAnim false when it enters state 15.
                    if (isStepDue(2)) {
                        stepped = 1;
                    }
                    int weaponFrame = bodySprite.getGroupTile(5, frameCounter);
                    currentAnimId = 5;
                    bodySprite.drawFrame(bodyImage, screenX, screenY, !dirty, false, weaponFrame);
                    currentSprite = bodySprite;
                    break;
                }
        }
        // When advance is false the animation freezes but is still drawn. stepCounter keeps
        // counting inside isStepDue either way.
        if (advance && stepped != 0) {
            frameCounter++;
        }
        // Example: with a 5-frame group and loopAnim false, frameCounter is set back to 4, the
        // value getGroupLength - 1 gives.
        if (currentSprite != null && currentSprite.isGroupEnd(currentAnimId, frameCounter)) {
            animEnded = true;
            if (loopAnim) {
                frameCounter = 0;
            } else {
                frameCounter = currentSprite.getGroupLength(currentAnimId) - 1;
            }
        }
        // Runs after frameCounter has moved, so bodyRect and attackRect match the frame that was just
        // counted, not the one just drawn. It reads currentSprite, so update must have set it at
        // least once before.
        updateRects();
        // touching the walker on stage 1 costs 10 hit points
        if (state != 15 && GameState.stage == 1 && touchesWalker() && GameState.invincible == false && BattleScreen.paused == false) {
            setState(5);	
            // This runs on every update while the overlap lasts, so hp drops by 10 each frame.
            // setState(5) only restarts the animation on the first one.
            GameState.player.hp -= 10;
        }
    }

    /**
     * Decides the next state from keys, charges, cooldowns and animEnded, then applies it through
     * setState. In auto-skill mode it jumps between hit targets instead and skips the input lock,
     * attacking, active, hp and movement steps.
     */
    protected void chooseState() {
        int nextState = state;
        if (GameState.autoSkill == true) {
            System.out.println("skill4");
            // The loop starts at the old skillIndex and adds one for each true entry from there to
            // the end. Example: with old index 2 and entries 2 and 4 true, skillIndex becomes 4.
            for (int idx = skillIndex; idx < GameState.targetHit.length; idx++) {
                if (GameState.targetHit[idx] != false) {
                    skillIndex++;
                }
            }
            if (skillIndex != 0) {
                // The actor stands 40 px from target skillIndex - 1. If the target's screen x is
                // under 40, it stands to the right and faces left, otherwise to the left facing
                // right. Example: target x 300 with camera 0 gives posX 260.
                if ((GameState.targetPositions[skillIndex - 1][0] - GameState.cameraX) < 40) {
                    dirty = true;
                    posX = GameState.targetPositions[skillIndex - 1][0] + 40;
                } else {
                    dirty = false;
                    posX = GameState.targetPositions[skillIndex - 1][0] - 40;
                }
                posY = GameState.targetPositions[skillIndex - 1][1];
                // skillIndex % 3 cycles the strikes: remainder 0 gives state 6, 1 gives 7 and 2
                // gives 8. With skillIndex 4 the actor enters state 7. skillFlash rises only while
                // frameCounter is 1.
                if (skillIndex % 3 == 0) {
                    nextState = 6;
                    if (frameCounter == 1) {
                        GameState.skillFlash = true;
                    }
                    loopAnim = false;
                } else if (skillIndex % 3 == 1) {
                    nextState = 7;
                    if (frameCounter == 1) {
                        GameState.skillFlash = true;
                    }
                    loopAnim = false;
                } else if (skillIndex % 3 == 2) {
                    nextState = 8;
                    if (frameCounter == 1) {
                        GameState.skillFlash = true;
                    }
                    loopAnim = false;
                }
            }
        } else {
            switch (state) {
                case 0:
                    // Right is tested first, so holding right and left together starts state 1.
                    if (GameState.keyStates[3] >= 1) {
                        nextState = 1;
                    } else if (GameState.keyStates[2] >= 1) {
                        nextState = 2;
                    } else if (GameState.keyStates[0] >= 1) {
                        nextState = 3;
                    } else if (GameState.keyStates[1] >= 1) {
                        nextState = 4;
                    }
                    // Keys 4, 8 and 9 are tested in that order and each overwrites nextState, so 9
                    // beats 8 and 8 beats 4 when pressed together. They test == 1, while the
                    // direction keys test >= 1.
                    if (GameState.keyStates[4] == 1) {
                        posX += dirty ? -stepSize : stepSize;
                        nextState = 6;
                        if (GameState.comboMode == 1) {
                            GameState.comboCount++;
                            GameState.comboChanged = true;
                        }
                    }
                    if (GameState.keyStates[8] == 1) {
                        // In game mode 11 this skill costs no charge and ignores cooldowns[1] and
                        // any slash already in flight.
                        if (GameState.gameMode == 11) {
                            slashOffset = 0;
                            nextState = 10;
                            GameState.onSkillUsed();
                        } else if (GameState.skillCharges >= 1) {
                            // Outside mode 11 the skill needs a charge, cooldowns[1] at 0 and no
                            // slash in flight. The charge is spent only when all three hold.
                            if (cooldowns[1] == 0) {
                                if (slashActive == false) {
                                    slashOffset = 0;
                                    nextState = 10;
                                    GameState.skillCharges--;
                                    GameState.onSkillUsed();
                                }
                            }
                        }
                    }
                    if (GameState.keyStates[9] == 1) {
                        if (GameState.gameMode == 11) {
                            nextState = 11;
                            GameState.onSkillUsed();
                        } else if (GameState.skillCharges >= 1) {
                            if (cooldowns[2] == 0) {
                                nextState = 11;
                                GameState.skillCharges--;
                                GameState.onSkillUsed();
                            }
                        }
                    }
                    // Idle and the walk states loop their animation. Attack states entered from
                    // here keep loopAnim true, since their cases do not set it.
                    loopAnim = true;
                    break;
                case 1:
                    if (GameState.keyStates[2] >= 1) {
                        nextState = 2;
                    } else if (GameState.keyStates[3] < 1 && GameState.autoWalk == false) {
                        nextState = 0;
                    }
                    loopAnim = true;
                    break;
                case 2:
                    if (GameState.keyStates[3] >= 1) {
                        nextState = 1;
                    } else if (GameState.keyStates[2] < 1) {
                        nextState = 0;
                    }
                    loopAnim = true;
                    break;
                case 3:
                    if (GameState.keyStates[1] >= 1) {
                        nextState = 4;
                    } else if (GameState.keyStates[0] < 1) {
                        nextState = 0;
                    }
                    loopAnim = true;
                    break;
                case 4:
                    if (GameState.keyStates[0] >= 1) {
                        nextState = 3;
                    } else if (GameState.keyStates[1] < 1) {
                        nextState = 0;
                    }
                    loopAnim = true;
                    break;
                case 5:
                    // The hurt state locks input until its animation ends, then returns to idle.
                    inputLocked = true;
                    if (animEnded) {
                        nextState = 0;
                    }
                    break;
                case 6:
                    inputLocked = true;
                    // Each attack press counted here adds to the combo count when comboMode is 1,
                    // and clears BattleScreen.fellFlag.
                    if (GameState.keyStates[4] == 1) {
                        if (GameState.comboMode == 1) {
                            GameState.comboCount++;
                            GameState.comboChanged = true;
                        }
                        BattleScreen.fellFlag = false;
                        attackHeld = true;
                    }
                    // Pressing attack during state 6 sets attackHeld, and the strike then chains
                    // into 7 when the animation ends. Without a press it returns to 0 and clears
                    // BattleScreen.fellFlag.
                    if (animEnded && attackHeld) {
                        // stepSize shifts the actor on each chained strike: toward smaller x when
                        // facing left, larger x otherwise.
                        posX += dirty ? -stepSize : stepSize;
                        nextState = 7;
                        attackHeld = false;
                        break;
                    } else if (animEnded && !attackHeld) {
                        BattleScreen.fellFlag = false;
                        nextState = 0;
                    }
                    break;
                case 7:
                    inputLocked = true;
                    if (GameState.keyStates[4] == 1) {
                        attackHeld = true;
                    }
                    // Chaining from 7 into 8 needs attackHeld, cooldowns[0] at 0 and
                    // BattleScreen.fellFlag. If either of the last two fails, the state stays 7 with
                    // animEnded still true, so the next update falls through to state 0 unless
                    // attack is pressed again.
                    if (animEnded && attackHeld) {
                        if (GameState.comboMode == 1) {
                            GameState.comboCount++;
                            GameState.comboChanged = true;
                        }
                        posX += dirty ? -stepSize : stepSize;
                        if (cooldowns[0] == 0) {
                            if (BattleScreen.fellFlag == true) {
                                nextState = 8;
                            }
                        }
                        attackHeld = false;
                        break;
                    } else if (animEnded && !attackHeld) {
                        BattleScreen.fellFlag = false;
                        nextState = 0;
                    }
                    break;
                case 8:
                    // fellFlag is cleared on every update of state 8, and the chain leads back to
                    // 6. So 6 → 7 → 8 → 6 repeats only while attack keeps being pressed and the 7
                    // → 8 conditions hold.
                    BattleScreen.fellFlag = false;
                    inputLocked = true;
                    if (GameState.keyStates[4] == 1) {
                        attackHeld = true;
                    }
                    if (animEnded && attackHeld) {
                        posX += dirty ? -stepSize : stepSize;
                        nextState = 6;
                        attackHeld = false;
                        break;
                    } else if (!animEnded) {
                        idleCount++;
                        if (idleCount % 2 == 0) {
                            GameState.comboCount++;
                            GameState.comboChanged = true;
                        }
                    }
                    if (animEnded && !attackHeld) {
                        nextState = 0;
                    }
                    break;
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                    // Skill states lock input and return to idle when their animation ends. With
                    // loopAnim true, the group wraps to 0 and the animEnded it sets ends the state
                    // after one pass.
                    inputLocked = true;
                    if (animEnded) {
                        nextState = 0;
                    }
                    if (!animEnded) {
                        idleCount++;
                        if (idleCount % 2 == 0) {
                            GameState.comboCount++;
                            GameState.comboChanged = true;
                        }
                    }
                    break;
                case 15:
                    // On the knockdown's last frame, herbCounts[4] above 0 sets resultState to -1
                    // without finishing. Otherwise resultState 0, finished and GameState.endBattle
                    // end the battle.
                    if (animEnded) {
                        if (GameState.retryTimer > 20) {
                            GameState.retryTimer = 0;
                        }
                        if (TownView.herbCounts[4] > 0) {
                            GameState.resultState = -1;
                            break;
                        } else {
                            GameState.resultState = 0;
                            finished = true;
                            GameState.endBattle();
                        }
                    }
                    break;
            }
            // Input is released only when the next state is 0–4, 15 or any other number outside
            // 5–14.
            if (nextState != 6 && nextState != 7 && nextState != 8 && nextState != 9 && nextState != 10 && nextState != 11 && nextState != 12 && nextState != 13 && nextState != 14 && nextState != 5) {
                inputLocked = false;
            }
            // attacking and active are both true only for the skill states 10–14, not for the
            // combo strikes 6–8.
            if (nextState >= 10 && nextState <= 14) {
                attacking = true;
            } else {
                attacking = false;
            }
            if (nextState >= 10 && nextState <= 14) {
                active = true;
            } else {
                active = false;
            }
            // Checked after the inputLocked release above, so a knockdown keeps input locked even
            // though 15 is not in that list. hp is clamped to 0 and the animation is held on its
            // last frame.
            if (hp <= 0) {
                hp = 0;
                inputLocked = true;
                nextState = 15;
                loopAnim = false;
            }
            // Runs after inputLocked has been settled for nextState, so a locked state reads no
            // keys and neither moves nor turns.
            moveWithinBounds();
        }
        setState(nextState);
    }

    /**
     * Setting the same state does nothing, so a running animation is not restarted and animEnded
     * stays set. A different state starts at frame 0.
     */
    public void setState(int newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        frameCounter = 0;
        animEnded = false;
    }

    /**
     * MASK_UP and MASK_DOWN exclude each other, as do MASK_LEFT and MASK_RIGHT, so the first bit of
     * each pair wins. Each accepted move is 8 px.
     */
    private void moveWithinBounds() {
        // Up is tested before down and left before right, so when both keys of a pair are held
        // only the first moves. One vertical and one horizontal move can both happen in one call.
        int inputFlags = readInputFlags();
        if ((inputFlags & MASK_UP) != 0) {
            if (!blockedUp) {
                if (GameState.scrolling == true && (GameState.stage == 4 || GameState.stage == 3)) {
                    // The bounds are strict. In the stage 2 arena, posY 124 moves to 116, then
                    // 108 fails > 115, so 116 is the lowest reachable value.
                    if (posY - 8 > 109) {
                        posY -= 8;
                    }
                } else if (GameState.scrolling == true && GameState.stage == 2) {
                    if (posY - 8 > 115) {
                        posY -= 8;
                    }
                } else if (GameState.scrolling == true && GameState.stage == 1) {
                    if (posY - 8 > 105) {
                        posY -= 8;
                    }
                } else if (GameState.indoors && GameState.stage == 0) {
                    if (posY - 8 > 155) {
                        posY -= 8;
                    }
                } else {
                    // Outside the scrolling and indoor cases, the target tile is found by dividing
                    // the new position by the tile size. Only tile type 2 blocks.
                    if (TileMap.tileType(posX / TileMap.tileWidth, (posY - 8) / TileMap.tileHeight) != 2) {
                        posY -= 8;
                    }
                }
            }
        } else if ((inputFlags & MASK_DOWN) != 0) {
            if (!blockedDown) {
                // Example: in scrolling stages 1–4, posY 200 moves to 208, then 216 fails < 210,
                // so 208 is the highest value reached from 200.
                if (GameState.scrolling == true && (GameState.stage == 4 || GameState.stage == 3 || GameState.stage == 2 || GameState.stage == 1)) {
                    if (posY + 8 < 210) {
                        posY += 8;
                    }
                } else if (GameState.indoors && GameState.stage == 0) {
                    if (posY + 8 < 296) {
                        posY += 8;
                    }
                } else {
                    if (TileMap.tileType(posX / TileMap.tileWidth, (posY + 8) / TileMap.tileHeight) != 2) {
                        posY += 8;
                    }
                }
            }
        }
        if ((inputFlags & MASK_LEFT) != 0) {
            if (!blockedLeft) {
                // Stage 4 uses fixed world limits, x above 8 and below 170, rather than the
                // camera.
                if (GameState.scrolling == true && GameState.stage == 4) {
                    if (posX - 8 > 8) {
                        posX -= 8;
                    }
                } else if (GameState.scrolling == true && (GameState.stage == 3 || GameState.stage == 2 || GameState.stage == 1)) {
                    // posX cannot step to the camera's x or below it, which keeps the actor on
                    // screen on that side.
                    if (posX - 8 > GameState.cameraX) {
                        posX -= 8;
                    }
                } else if (GameState.indoors && GameState.stage == 0) {
                    if (posX - 8 > GameState.cameraX) {
                        posX -= 8;
                    }
                } else {
                    // A left move here needs both a passable tile and a new posX above cameraX.
                    if (TileMap.tileType((posX - 8) / TileMap.tileWidth, posY / TileMap.tileHeight) != 2) {
                        if (posX - 8 > GameState.cameraX) {
                            posX -= 8;
                        }
                    }
                }
            }
        } else if ((inputFlags & MASK_RIGHT) != 0) {
            if (!blockedRight) {
                if (GameState.scrolling == true && GameState.stage == 4) {
                    if (posX + 8 < 170) {
                        posX += 8;
                    }
                } else if (GameState.scrolling == true && (GameState.stage == 3 || GameState.stage == 2 || GameState.stage == 1)) {
                    // The right limit is 240 plus column 1 of the stage and section entry in
                    // GameConstants.animationFrames. Example: with an entry of 100, posX starting
                    // at 4 stops at 332, since 340 fails < 340.
                    if (posX + 8 < 240 + GameConstants.animationFrames[GameState.stage][GameState.section][1]) {
                        posX += 8;
                    }
                } else if (GameState.indoors && GameState.stage == 0) {
                    if (posX + 8 < 240 + GameConstants.animationFrames[GameState.stage][GameState.section][1]) {
                        posX += 8;
                    }
                } else {
                    if (TileMap.tileType((posX + 8) / TileMap.tileWidth, posY / TileMap.tileHeight) != 2) {
                        if (posX + 8 < 240 + GameConstants.animationFrames[GameState.stage][GameState.section][1]) {
                            posX += 8;
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets facing as it reads: left sets dirty true and right sets it false. Right is tested last,
     * so holding both leaves dirty false. While inputLocked is true it returns 0 and leaves facing
     * alone.
     */
    public int readInputFlags() {
        int flags = 0;
        if (inputLocked != true) {
            if (GameState.keyStates[0] >= 1) {
                flags |= MASK_UP;
            }
            if (GameState.keyStates[1] >= 1) {
                flags |= MASK_DOWN;
            }
            if (GameState.keyStates[2] >= 1) {
                dirty = true;
                flags |= MASK_LEFT;
            }
            if (GameState.keyStates[3] >= 1) {
                dirty = false;
                flags |= MASK_RIGHT;
            }
        }
        return flags;
    }

    /**
     * Rebuilds bodyRect from the current frame's box, then picks attackRect by state, frame and
     * facing. Frames with no strike pass attackRect to clearRect.
     */
    protected void updateRects() {
        int[] hitBox = currentSprite.getFrameBox(currentSprite.getGroupTile(currentAnimId, frameCounter));
        // Facing left mirrors the frame box about the actor. With box {-10, -20, 15, 0} at x 100,
        // bodyRect spans 90..115 facing right and 85..110 facing left.
        if (dirty) {
            bodyRect[0] = screenX - hitBox[2];
            bodyRect[2] = screenX - hitBox[0];
            bodyRect[1] = screenY + hitBox[1];
            bodyRect[3] = screenY + hitBox[3];
        } else {
            bodyRect[0] = screenX + hitBox[0];
            bodyRect[2] = screenX + hitBox[2];
            bodyRect[1] = screenY + hitBox[1];
            bodyRect[3] = screenY + hitBox[3];
        }
        // The state 10 box is 100 px wide and 23 px high and travels with slashOffset. Example:
        // facing right at screenX 50 with slashOffset 60, it spans 110 to 210.
        if (state == 10) {
            if (dirty) {
                if (slashActive) {
                    attackRect[0] = screenX - 100 + slashOffset;
                    attackRect[2] = screenX + slashOffset;
                    attackRect[1] = screenY - 12;
                    attackRect[3] = screenY + 11;
                } else {
                    clearRect(attackRect);
                }
            } else {
                if (slashActive) {
                    attackRect[0] = screenX + slashOffset;
                    attackRect[2] = screenX + 100 + slashOffset;
                    attackRect[1] = screenY - 12;
                    attackRect[3] = screenY + 11;
                } else {
                    clearRect(attackRect);
                }
            }
        } else if (state == 11) {
            // State 11 covers 110×40 px, reaching 90 px on the facing side and 20 px behind, while
            // slashOffset stays within ±400.
            if (dirty) {
                if (slashOffset > -400) {
                    attackRect[0] = screenX - 90;
                    attackRect[2] = screenX + 20;
                    attackRect[1] = screenY - 20;
                    attackRect[3] = screenY + 20;
                } else {
                    clearRect(attackRect);
                }
            } else {
                if (slashOffset < 400) {
                    attackRect[0] = screenX - 20;
                    attackRect[2] = screenX + 90;
                    attackRect[1] = screenY - 20;
                    attackRect[3] = screenY + 20;
                } else {
                    clearRect(attackRect);
                }
            }
        } else if (state == 12 && frameCounter >= 20 && frameCounter <= 21) {
            if (dirty) {
                attackRect[0] = screenX - hitBox[2] - 20;
                attackRect[2] = screenX - hitBox[0];
                attackRect[1] = screenY + hitBox[1];
                attackRect[3] = screenY + hitBox[3];
            } else {
                attackRect[0] = screenX + hitBox[0];
                attackRect[2] = screenX + hitBox[2] + 20;
                attackRect[1] = screenY + hitBox[1];
                attackRect[3] = screenY + hitBox[3];
            }
        } else {
            if (dirty) {
                // Animation 3 strikes on frames 2 and 4 when facing left but on frames 1 and 4
                // when facing right, with a 65 px box in front. Animation 7 strikes on every
                // frame, with a box 40 to 110 px ahead.
                if (currentAnimId == 3 && frameCounter == 2 || currentAnimId == 3 && frameCounter == 4) {
                    attackRect[0] = screenX - 65;
                    attackRect[2] = screenX;
                    attackRect[1] = screenY - 12;
                    attackRect[3] = screenY + 11;
                } else if (currentAnimId == 7) {
                    attackRect[0] = screenX - 110;
                    attackRect[2] = screenX - 40;
                    attackRect[1] = screenY - 12;
                    attackRect[3] = screenY + 11;
                } else {
                    clearRect(attackRect);
                }
            } else {
                if (currentAnimId == 3 && frameCounter == 1 || currentAnimId == 3 && frameCounter == 4) {
                    attackRect[0] = screenX;
                    attackRect[2] = screenX + 65;
                    attackRect[1] = screenY - 12;
                    attackRect[3] = screenY + 11;
                } else if (currentAnimId == 7) {
                    attackRect[0] = screenX + 40;
                    attackRect[2] = screenX + 110;
                    attackRect[1] = screenY - 12;
                    attackRect[3] = screenY + 11;
                } else {
                    clearRect(attackRect);
                }
            }
        }
    }

    /**
     * Counts calls and returns true on the call that takes the counter above limit, then starts
     * again from 0. With limit 2, starting from 0, the calls go false, false, true.
     */
    public static boolean isStepDue(int limit) {
        stepCounter++;
        if (stepCounter > limit) {
            stepCounter = 0;
            return true;
        } else {
            return false;
        }
    }
}
