/**
 * Plain mutable holder for one sprite's frame, position, velocity, size, state and facing.
 */
public class SpriteState {
    public int frameIndex;
    public int animStart;
    public int posX;
    public int posY;
    public int velX;
    public int velY;
    public int width;
    public int height;
    public int state;
    public boolean flipped;
}
