/**
 * Paints the title screen on each call. It draws the background, the title image centred on a
 * 240-pixel-wide screen, one menu sprite chosen by phase, and two arrows that jitter by up to two
 * pixels each frame. Images and settings come from the owning GameState; phase is read here but
 * never changed.
 */
public class IntroScreen {
    GameState owner;
    /**
     * Only offsets[7] is read here, as the title's y position.
     */
    public int[] offsets = new int[]{-40, 25, 45, 37, 25, 29, 26, 29};
    public int phase = 0;
    int blinkFrame;

    IntroScreen(GameState gs) {
        owner = gs;
    }

    public void paint() {
        GameState.resetClip();
        paintBackground();
        paintTitle(offsets[7]);
        int currentX = 0;

        // shortMenu shifts the sprite index by two and uses its own phase range for x 70. For
        // example, phase 4 draws spriteRects[7] at x 70 with shortMenu and spriteRects[5] at x 90
        // without.
        if (owner.settings.shortMenu) {
            if (phase > 3 && phase < 7) {
                currentX = 70;
            } else {
                currentX = 90;
            }

            owner.drawSprite(owner.menuImage, currentX, 270, 0, 0, GameConstants.spriteRects[3 + phase]);
        } else {
            if (phase > 1 && phase < 6) {
                currentX = 90;
            } else {
                currentX = 70;
            }

            owner.drawSprite(owner.menuImage, currentX, 270, 0, 0, GameConstants.spriteRects[1 + phase]);
        }

        paintSparkle();
    }

    public void paintBackground() {
        GameState.graphics.drawImage(owner.backgroundImage, 0, 0, 20);
    }

    public void paintTitle(int titleY) {
        GameState.resetClip();
        GameState.graphics.drawImage(owner.titleImage, (240 - owner.titleImage.getWidth()) / 2, titleY, 20);
    }

    public void paintSparkle() {
        // blinkFrame cycles 1, 2, 0, and the two arrow copies move apart and back by that amount.
        ++blinkFrame;

        if (blinkFrame > 2) {
            blinkFrame = 0;
        }

        owner.drawSprite(owner.arrowImage, 172 + blinkFrame, 276, 0, 0, GameConstants.spriteRectsB[7]);
        owner.drawSprite(owner.arrowImage, 45 - blinkFrame, 276, 0, 2, GameConstants.spriteRectsB[7]);
    }
}
