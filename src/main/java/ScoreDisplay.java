/*
 * Draws a value of up to three digits from a shared strip of 15-by-23 digit cells, placed 17
 * pixels apart, while it slides upward. Each drawNumber raises it 10 pixels until the animation
 * ends, after which drawNumber draws nothing. digitImage is static and must be assigned before the
 * first draw.
 */
import javax.microedition.lcdui.Image;

public class ScoreDisplay {
    int x;
    int y;
    int offset;
    boolean animating;
    static Image digitImage = null;

    ScoreDisplay(int px, int py) {
        x = px;
        y = py;
        animating = true;
    }

    public void drawNumber(int value) {
        if (animating) {
            if (value < 10) {
                // Digit d's cell starts at x 15*d in the strip. Values of 1000 or more draw
                // nothing but still advance the animation.
                GameState.drawRegion(digitImage, 15 * value, 0, 15, 23, 0, x, y - offset, 0);
            } else if (value >= 10 && value < 100) {
                GameState.drawRegion(digitImage, 15 * (value / 10), 0, 15, 23, 0, x, y - offset, 0);
                GameState.drawRegion(digitImage, 15 * (value % 10), 0, 15, 23, 0, x + 17, y - offset, 0);
            } else if (value >= 100 && value < 1000) {
                GameState.drawRegion(digitImage, 15 * (value / 100), 0, 15, 23, 0, x, y - offset, 0);
                GameState.drawRegion(digitImage, 15 * (value % 100 / 10), 0, 15, 23, 0, x + 17, y - offset, 0);
                GameState.drawRegion(digitImage, 15 * (value % 100 % 10), 0, 15, 23, 0, x + 34, y - offset, 0);
            }

            this.advance();
        }
    }

    public void advance() {
        if (animating) {
            offset += 10;

            // Exactly three draws happen, at offsets 0, 10 and 20. The third raises offset to 30,
            // which is over 20 and ends the animation.
            if (offset > 20) {
                animating = false;
            }
        } else {
            offset = 0;
        }
    }

    public void reset(ScoreDisplay sd) {
        offset = 0;
        sd = null;
    }
}
