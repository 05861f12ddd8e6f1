/**
 * Abstract base for game objects that carry health, damage, a map position and a screen position,
 * plus two four-int collision rectangles: a body and an attack area. Subclasses supply per-frame
 * update, state choice and rectangle recomputation. The draw helpers reset the clip on the shared
 * GameState graphics and outline each rectangle.
 */
public abstract class HitBox {
    public boolean active;
    public boolean visible = true;
    protected boolean dirty;
    protected int hp;
    protected int boxY;
    protected int damage;
    protected int posX;
    protected int posY;
    protected int screenX;
    protected int screenY;
    /**
     * Rectangles hold two corners, not a size: indices 0 and 1 are one corner and 2 and 3 the
     * opposite one, as the rect[2]-rect[0] width below shows. The getters return these live
     * arrays.
     */
    protected int[] bodyRect = new int[4];
    protected int[] attackRect = new int[4];

    protected HitBox() {
    }

    protected abstract void update(boolean enabled);

    protected abstract void chooseState();

    protected abstract void updateRects();

    protected final int[] getBodyRect() {
        return bodyRect;
    }

    protected final int[] getAttackRect() {
        return attackRect;
    }

    /**
     * An all-zero rectangle has coinciding corners, which SpriteSheet.rectsOverlap treats as empty
     * and never overlapping.
     */
    protected void clearRect(int[] rect) {
        rect[0] = 0;
        rect[2] = 0;
        rect[1] = 0;
        rect[3] = 0;
    }

    protected void drawBodyRect() {
        int[] rect = getBodyRect();
        GameState.resetClip();
        // setColor takes 0xRRGGBB, so this outline is pure green and the one for attackRect is pure
        // red.
        GameState.graphics.setColor(65280);
        GameState.graphics.drawRect(rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]);
    }

    protected void drawAttackRect() {
        int[] rect = getAttackRect();
        GameState.resetClip();
        GameState.graphics.setColor(16711680);
        GameState.graphics.drawRect(rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]);
    }
}
