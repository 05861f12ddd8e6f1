/*
 * Plays frame-by-frame animations from four sprite sheets, with each instance keeping its own
 * mode, position, tick and flip. Callers choose a sequence with setMode and then call advanceFrame
 * once per repaint. advanceFrame maps the mode to a sheet and a group, draws the frame at
 * frameTick, and moves frameTick forward once the shared static step counter says the frame's
 * delay has elapsed. At the end of a group the tick either wraps (for the looping effect sequence)
 * or holds on the last frame, and finished stays raised until the next mode change. Sheets and
 * images are static and shared by all instances; a null sheet throws inside advanceFrame, where
 * the exception is caught and printed.
 */
import javax.microedition.lcdui.Image;

public class AnimationPlayer {
    /**
     * Sheets and images are paired by kind, and each draw passes the image of the same kind to its
     * sheet. For the main, effect and tile modes, a null image skips only the draw, so the tick
     * logic still runs.
     */
    public static SpriteSheet mainSheet;
    public static SpriteSheet effectSheet;
    public static SpriteSheet bubbleSheet;
    public static SpriteSheet tileSheet;
    public static Image mainImage;
    public static Image effectImage;
    public static Image bubbleImage;
    public static Image tileImage;
    /**
     * Draw anchor for the main, effect and tile modes; the bubble mode ignores it.
     */
    public int originX;
    public int originY;
    /**
     * Holds a group index inside currentSheet, not a mode constant: advanceFrame sets 9 to 12 for
     * the main modes and 0 to 9 for the others. It starts at 0.
     */
    public int currentFrame = MAIN_SEQ_0;
    /**
     * Position within the current group; reset by setMode, advanced only by advanceFrame, and kept
     * within the group length there.
     */
    public int frameTick;
    /**
     * One of the sequence constants below; the default 0 selects MAIN_SEQ_0. Change it through
     * setMode so that frameTick and finished reset together.
     */
    public int mode;
    /**
     * Set when the current group reaches its end; cleared only by setMode with a different mode.
     */
    public boolean finished;
    /**
     * Chosen per mode in advanceFrame; true only for EFFECT_SEQ.
     */
    private boolean looping;
    /**
     * Sheet of the last matched mode; the end check reads it, so it stays null until a mode with a
     * case has been played.
     */
    private SpriteSheet currentSheet;
    public boolean flipped;
    public static final int MAIN_SEQ_0 = 0;
    public static final int MAIN_SEQ_1 = 1;
    public static final int MAIN_SEQ_2 = 2;
    public static final int MAIN_SEQ_3 = 3;
    public static final int SEQ_4 = 4;
    public static final int EFFECT_SEQ = 5;
    public static final int BUBBLE_SEQ = 6;
    public static final int TILE_SEQ_0 = 7;
    public static final int TILE_SEQ_1 = 8;
    public static final int TILE_SEQ_2 = 9;
    public static final int TILE_SEQ_3 = 10;
    public static final int TILE_SEQ_4 = 11;
    public static final int TILE_SEQ_5 = 12;
    public static final int TILE_SEQ_6 = 13;
    public static final int TILE_SEQ_7 = 14;
    public static final int TILE_SEQ_8 = 15;
    public static final int TILE_SEQ_9 = 16;
    public static final int NONE_SEQ = 99;
    /**
     * Shared by every instance and every mode, so players that advance in the same repaint all
     * consume one counter.
     */
    private static int ticks;
    /**
     * @param updateSequence true是刷新帧序列，false只刷绘画
     */
    public void advanceFrame(boolean updateSequence) {
        boolean requestStep = false;//请求跳帧
        try {
            int fullFlip = 0;
            // Every case follows the same steps: read the delay flag and tile for the group at
            // frameTick, record the group index, draw, and remember the sheet. Modes with no case,
            // such as SEQ_4 and NONE_SEQ, draw nothing and leave requestStep false, and the end
            // check below reuses the sheet and group from the previous call.
            switch (mode) {
                case MAIN_SEQ_0:
                    looping = false;
                    // The group's flag at this tick serves as the delay for the shared counter.
                    // isStepDue runs even when updateSequence is false, so a draw-only call still
                    // advances that counter.
                    requestStep = isStepDue(mainSheet.getGroupFlag(9, frameTick));
                    fullFlip = mainSheet.getGroupTile(9, frameTick);
                    currentFrame = 9;
                    if (mainImage != null) {
                        mainSheet.drawFrame(mainImage, originX, originY, flipped, false, fullFlip);
                    }
                    currentSheet = mainSheet;
                    break;
                case MAIN_SEQ_1:
                    looping = false;
                    requestStep = isStepDue(mainSheet.getGroupFlag(10, frameTick));
                    fullFlip = mainSheet.getGroupTile(10, frameTick);
                    currentFrame = 10;
                    if (mainImage != null) {
                        mainSheet.drawFrame(mainImage, originX, originY, flipped, false, fullFlip);
                    }
                    currentSheet = mainSheet;
                    break;
                case MAIN_SEQ_2:
                    looping = false;
                    requestStep = isStepDue(mainSheet.getGroupFlag(11, frameTick));
                    fullFlip = mainSheet.getGroupTile(11, frameTick);
                    currentFrame = 11;
                    if (mainImage != null) {
                        mainSheet.drawFrame(mainImage, originX, originY, flipped, false, fullFlip);
                    }
                    currentSheet = mainSheet;
                    break;
                case MAIN_SEQ_3:
                    looping = false;
                    requestStep = isStepDue(mainSheet.getGroupFlag(12, frameTick));
                    fullFlip = mainSheet.getGroupTile(12, frameTick);
                    currentFrame = 12;
                    if (mainImage != null) {
                        mainSheet.drawFrame(mainImage, originX, originY, flipped, false, fullFlip);
                    }
                    currentSheet = mainSheet;
                    break;

                case EFFECT_SEQ:
                    // The only looping mode: at the group end frameTick returns to 0 instead of
                    // holding on the last frame.
                    looping = true;
                    requestStep = isStepDue(effectSheet.getGroupFlag(0, frameTick));
                    fullFlip = effectSheet.getGroupTile(0, frameTick);
                    currentFrame = 0;
                    if (effectImage != null) {
                        effectSheet.drawFrame(effectImage, originX, originY, flipped, false, fullFlip);
                    }
                    currentSheet = effectSheet;
                    break;
                case BUBBLE_SEQ:
                    looping = false;
                    requestStep = isStepDue(bubbleSheet.getGroupFlag(0, frameTick));
                    fullFlip = bubbleSheet.getGroupTile(0, frameTick);
                    currentFrame = 0;
                    // Drawn at the fixed point 120, 160, regardless of originX and originY.
                    bubbleSheet.drawFrame(bubbleImage, 120, 160, flipped, false, fullFlip);
                    currentSheet = bubbleSheet;
                    break;
                case TILE_SEQ_0:
                    looping = false;
                    requestStep = isStepDue(tileSheet.getGroupFlag(0, frameTick));
                    fullFlip = tileSheet.getGroupTile(0, frameTick);
                    currentFrame = 0;
                    if (tileImage != null) {
                        tileSheet.drawFrame(tileImage, originX, originY, flipped, false, fullFlip);
                    }
                    currentSheet = tileSheet;
                    break;
                case TILE_SEQ_1:
                    looping = false;
                    requestStep = isStepDue(tileSheet.getGroupFlag(1, frameTick));
                    fullFlip = tileSheet.getGroupTile(1, frameTick);
                    currentFrame = 1;
                    if (tileImage != null) {
                        tileSheet.drawFrame(tileImage, originX, originY, flipped, false, fullFlip);
                    }
                    currentSheet = tileSheet;
                    break;
                case TILE_SEQ_2:
                    looping = false;
                    requestStep = isStepDue(tileSheet.getGroupFlag(2, frameTick));
                    fullFlip = tileSheet.getGroupTile(2, frameTick);
                    currentFrame = 2;
                    if (tileImage != null) {
                        tileSheet.drawFrame(tileImage, originX, originY, flipped, false, fullFlip);
                    }
                    currentSheet = tileSheet;
                    break;
                case TILE_SEQ_3:
                    looping = false;
                    requestStep = isStepDue(tileSheet.getGroupFlag(3, frameTick));
                    fullFlip = tileSheet.getGroupTile(3, frameTick);
                    currentFrame = 3;
                    if (tileImage != null) {
                        tileSheet.drawFrame(tileImage, originX, originY, flipped, false, fullFlip);
                    }
                    currentSheet = tileSheet;
                    break;
                case TILE_SEQ_4:
                    looping = false;
                    requestStep = isStepDue(tileSheet.getGroupFlag(4, frameTick));
                    fullFlip = tileSheet.getGroupTile(4, frameTick);
                    currentFrame = 4;
                    if (tileImage != null) {
                        tileSheet.drawFrame(tileImage, originX, originY, flipped, false, fullFlip);
                    }
                    currentSheet = tileSheet;
                    break;
                case TILE_SEQ_5:
                    looping = false;
                    requestStep = isStepDue(tileSheet.getGroupFlag(5, frameTick));
                    fullFlip = tileSheet.getGroupTile(5, frameTick);
                    currentFrame = 5;
                    if (tileImage != null) {
                        tileSheet.drawFrame(tileImage, originX, originY, flipped, false, fullFlip);
                    }
                    currentSheet = tileSheet;
                    break;
                case TILE_SEQ_6:
                    looping = false;
                    requestStep = isStepDue(tileSheet.getGroupFlag(6, frameTick));
                    fullFlip = tileSheet.getGroupTile(6, frameTick);
                    currentFrame = 6;
                    if (tileImage != null) {
                        tileSheet.drawFrame(tileImage, originX, originY, flipped, false, fullFlip);
                    }
                    currentSheet = tileSheet;
                    break;
                case TILE_SEQ_7:
                    looping = false;
                    requestStep = isStepDue(tileSheet.getGroupFlag(7, frameTick));
                    fullFlip = tileSheet.getGroupTile(7, frameTick);
                    currentFrame = 7;
                    if (tileImage != null) {
                        tileSheet.drawFrame(tileImage, originX, originY, flipped, false, fullFlip);
                    }
                    currentSheet = tileSheet;
                    break;
                case TILE_SEQ_8:
                    looping = false;
                    requestStep = isStepDue(tileSheet.getGroupFlag(8, frameTick));
                    fullFlip = tileSheet.getGroupTile(8, frameTick);
                    currentFrame = 8;
                    if (tileImage != null) {
                        tileSheet.drawFrame(tileImage, originX, originY, flipped, false, fullFlip);
                    }
                    currentSheet = tileSheet;
                    break;
                case TILE_SEQ_9:
                    looping = false;
                    requestStep = isStepDue(tileSheet.getGroupFlag(9, frameTick));
                    fullFlip = tileSheet.getGroupTile(9, frameTick);
                    currentFrame = 9;
                    if (tileImage != null) {
                        tileSheet.drawFrame(tileImage, originX, originY, flipped, false, fullFlip);
                    }
                    currentSheet = tileSheet;
                    break;
            }
            // Both conditions are required: a draw-only call keeps the tick where it is, and an
            // update call steps only once the delay has elapsed.
            if (updateSequence && requestStep) {
                frameTick++;
            }
            // Checked after the increment, so the tick just reached is the one tested against the
            // group end.
            if (currentSheet != null && currentSheet.isGroupEnd(currentFrame, frameTick)) {
                finished = true;
                if (looping) {
                    frameTick = 0;
                }
                else {
                    // Clamp to the last frame; for example, a group of length 4 holds at tick 3,
                    // so later calls keep drawing its final frame.
                    frameTick = currentSheet.getGroupLength(currentFrame) - 1;
                }
            }
        } catch (Exception e) {
            // Any failure, such as a null sheet, is printed, and the method returns with whatever
            // fields had already been set.
            e.printStackTrace();
        }
    }

    /**
     * Setting the current mode again does nothing, so a running sequence is not restarted. A new
     * mode starts at tick 0 with finished cleared; looping and currentSheet only change on the
     * next advanceFrame.
     */
    public void setMode(int newMode) {
        if (mode == newMode) {
            return;
        }
        mode = newMode;
        frameTick = 0;
        finished = false;
    }

    // 全局计数器超过延时后归零并返回true
    private static boolean isStepDue(int delay) {
        // Example with delay 2: the first and second calls raise ticks to 1 and 2 and return
        // false; the third reaches 3, resets to 0 and returns true. A step therefore comes every
        // delay plus one calls, and a delay of 0 or less steps on every call.
        ticks++;
        if (ticks > delay) {
            ticks = 0;
            return true;
        }
        return false;
    }
}
