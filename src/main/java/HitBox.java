public abstract class HitBox {
    public boolean active;
    public boolean visible = true;
    protected boolean dirty;
    protected int boxX;
    protected int boxY;
    protected int boxW;
    protected int boxH;
    protected int speedX;
    protected int speedY;
    protected int frame;
    /**
     * Rectangles hold left, top, right and bottom corners, not width and height.
     */
    protected int[] rectA = new int[4];
    protected int[] rectB = new int[4];

    protected HitBox() {
    }

    protected abstract void update(boolean enabled);

    protected abstract void handleCollision();

    protected abstract void onReset();

    protected final int[] getRectA() {
        return rectA;
    }

    protected final int[] getRectB() {
        return rectB;
    }

    /**
     * A zeroed rectangle has equal corners, which rectsOverlap treats as empty.
     */
    protected void clearRect(int[] rect) {
        rect[0] = 0;
        rect[2] = 0;
        rect[1] = 0;
        rect[3] = 0;
    }

    protected void drawRectA() {
        int[] rect = getRectA();
        GameState.resetClip();
        // setColor takes 0xRRGGBB, so this outline is pure green and the one for rectB is pure
        // red.
        GameState.screenGraphics.setColor(65280);
        GameState.screenGraphics.drawRect(rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]);
    }

    protected void drawRectB() {
        int[] rect = getRectB();
        GameState.resetClip();
        GameState.screenGraphics.setColor(16711680);
        GameState.screenGraphics.drawRect(rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]);
    }
}
