/*
 * Loads a binary sprite description from a resource and draws its frames part by part. The stream
 * holds, in order: a flag for an embedded image, a table of source rectangles, each frame's part
 * list with a four-byte box and a four-byte hit box, groups of (tile, flag) short pairs, and
 * optionally the encoded image bytes. drawFrame walks a frame's parts, looks each up in the source
 * table and blits it through GameState.drawRegion with the caller's flips combined with the part's
 * own. rectsOverlap tests corner-form boxes such as those from getFrameBox.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet {
    static final int SHIFT_BITS = 2;
    static final int ENTRY_FIELDS = 4;
    static final int PART_FIELDS = 4;
    static final int FRAME_FIELDS = 4;
    static final int BOX_FIELDS = 4;
    static final int CORNER_COUNT = 4;
    int partCount;
    byte[][] partGroupFlags;
    byte[] groupCounts;
    short[] sourceRects;
    byte[] partFlips;
    byte[][] frameData;
    /**
     * Four signed bytes per frame, frame f starting at index 4*f; frameHitBoxes uses the same
     * layout.
     */
    byte[] frameBoxes;
    byte[] frameHitBoxes;
    short[] partBounds;
    /**
     * Four shorts per source rectangle: x, y, width and height within the image, as drawFrame
     * reads them.
     */
    private short[] sourceRectTable;
    /**
     * One array per frame with four shorts per part: source index, mode, x offset, y offset.
     */
    private short[][] partGroups;
    /**
     * One array per group of interleaved pairs: even slots hold the tile and odd slots the flag.
     */
    private short[][] groupPairs;
    private byte[] groupLengths;
    private static final int PIXEL_STRIDE = 4;
    private static final int ROW_STRIDE = 4;
    private static final int TILE_STRIDE = 4;
    private static final int SLOT_STRIDE = 4;
    static final byte MODE_NORMAL = 0;
    static final byte MODE_FLIP_X = 1;
    static final byte MODE_FLIP_Y = 2;
    static final byte MODE_FLIP_XY = 3;
    static Graphics drawGraphics = null;
    private Image atlasImage;
    private boolean hasAtlas;

    /**
     * Any exception while opening, parsing or closing is caught and logged with the resource name.
     * A failed load therefore leaves a partly filled sheet rather than throwing.
     */
    public SpriteSheet(String name) {
        try {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(name));
            try {
                this.readData(stream);
            } finally {
                stream.close();
            }
        } catch (Exception e) {
            GameMIDlet.log(new StringBuffer().append("filePath::").append(name).toString());
            e.printStackTrace();
        }
    }

    private void readData(DataInputStream stream) throws Exception {
        // The sections carry no lengths to skip by, so every read must follow the file layout
        // exactly in this order.
        this.hasAtlas = stream.readByte() != 0;
        int sourceCount = stream.readUnsignedShort();
        this.sourceRectTable = new short[sourceCount * 4];

        for (int i = 0; i < sourceCount; ++i) {
            for (int j = 0; j < 4; ++j) {
                this.sourceRectTable[4 * i + j] = stream.readShort();
            }
        }

        int frameCount = stream.readUnsignedShort();
        this.partGroups = new short[frameCount][];
        this.frameBoxes = new byte[frameCount * 4];
        this.frameHitBoxes = new byte[frameCount * 4];

        for (int frame = 0; frame < frameCount; ++frame) {
            // The part count is an unsigned byte, so a frame has at most 255 parts of four shorts
            // each.
            int len = stream.readUnsignedByte() * 4;
            this.partGroups[frame] = new short[len];

            for (int j = 0; j < len; ++j) {
                this.partGroups[frame][j] = stream.readShort();
            }

            // frame << 2 is frame*4, the frame's slot in the flat box arrays. readFully throws
            // EOFException if the stream ends early.
            stream.readFully(this.frameBoxes, frame << 2, 4);
            stream.readFully(this.frameHitBoxes, frame << 2, 4);
        }

        int groupCount = stream.readUnsignedShort();
        this.groupLengths = new byte[groupCount];
        this.groupPairs = new short[groupCount][];

        for (int group = 0; group < groupCount; ++group) {
            int pairCount = stream.readUnsignedByte();
            this.groupLengths[group] = (byte) pairCount;
            this.groupPairs[group] = new short[pairCount << 1];

            for (int p = 0; p < pairCount << 1; ++p) {
                this.groupPairs[group][p] = stream.readShort();
            }
        }

        if (this.hasAtlas) {
            // The length is an unsigned short, so the embedded image is at most 65535 bytes;
            // Image.createImage decodes it.
            byte[] imageData = new byte[stream.readUnsignedShort()];
            stream.readFully(imageData);
            this.atlasImage = Image.createImage(imageData, 0, imageData.length);
        }
    }

    /**
     * Returns -1 instead of throwing for an out-of-range group or index. For example, in a group
     * of 3 pairs, index 3 gives -1 and index 1 reads groupPairs[group][2].
     */
    public int getGroupTile(int group, int index) {
        return group >= 0 && group < this.groupLengths.length ? (index >= 0 && index < this.groupLengths[group] ? this.groupPairs[group][index << 1] : -1)
                : -1;
    }

    /**
     * Same bounds rules as getGroupTile, but reads the odd slot, index*2+1.
     */
    public int getGroupFlag(int group, int index) {
        return group >= 0 && group < this.groupLengths.length ? (index >= 0 && index < this.groupLengths[group] ? this.groupPairs[group][(index << 1) + 1] : -1)
                : -1;
    }

    /**
     * Unlike the two getters above, this and isGroupEnd do not check the group and throw
     * ArrayIndexOutOfBoundsException for a bad one.
     */
    public final int getGroupLength(int group) {
        return this.groupLengths[group];
    }

    /**
     * True once index reaches the group's pair count, so it can serve as a loop end test.
     */
    public final boolean isGroupEnd(int group, int index) {
        return index >= this.groupLengths[group];
    }

    /**
     * Returns a fresh array on each call, widening the signed bytes to ints so negative offsets
     * keep their sign.
     */
    public int[] getFrameBox(int frame) {
        int[] box = new int[4];

        for (int i = 0; i < 4; ++i) {
            box[i] = this.frameBoxes[frame * 4 + i];
        }

        return box;
    }

    public int[] getFrameHitBox(int frame) {
        int[] box = new int[4];

        for (int i = 0; i < 4; ++i) {
            box[i] = this.frameHitBoxes[frame * 4 + i];
        }

        return box;
    }

    /**
     * Inclusive test on (x1, y1, x2, y2) rectangles that assumes x1 <= x2 and y1 <= y2. A
     * rectangle counts as empty only when both coordinate pairs match. Touching edges overlap:
     * a=(0,0,10,10) and b=(10,5,20,15) pass every separating test, and a[3]=10 >= b[1]=5 gives
     * true.
     */
    public static boolean rectsOverlap(int[] a, int[] b) {
        if (a[0] == a[2] && a[1] == a[3]) {
            return false;
        } else if (b[0] == b[2] && b[1] == b[3]) {
            return false;
        } else if (a[0] > b[2]) {
            return false;
        } else if (a[2] < b[0]) {
            return false;
        } else if (a[1] > b[3]) {
            return false;
        } else {
            return a[3] >= b[1];
        }
    }

    public void drawFrame(Image image, int x, int y, boolean flipX, boolean flipY, int frame) {
        short[] parts = this.partGroups[frame];

        for (int idx = 0; idx < parts.length; idx += 4) {
            // The part's source index times four is its row in sourceRectTable.
            int slot = parts[idx] << 2;
            // The mode is read as an unsigned byte. Its bit 2 mirrors the part horizontally and
            // bit 1 vertically, XORed with the caller's flips, so a mirrored part in a flipped
            // frame draws unmirrored.
            int mode = parts[idx + 1] & 255;
            short srcX = this.sourceRectTable[slot + 0];
            short srcY = this.sourceRectTable[slot + 1];
            short srcW = this.sourceRectTable[slot + 2];
            short srcH = this.sourceRectTable[slot + 3];
            boolean flipXAll = flipX ^ (mode & 2) != 0;
            boolean flipYAll = flipY ^ (mode & 1) != 0;
            int baseX = x;
            int baseY = y;
            int px;
            // Offsets are mirrored only by the caller's flips, never by the part's own mode bits.
            if (flipX) {
                px = baseX - parts[idx + 2];
            } else {
                px = baseX + parts[idx + 2];
            }

            int py;
            if (flipY) {
                py = baseY - parts[idx + 3];
            } else {
                py = baseY + parts[idx + 3];
            }

            // A part the caller flips is anchored at its far edge: offset 10 and width 20 with
            // flipX cover x-30 to x-10, mirroring x+10 to x+30. The part's own mode bits mirror it
            // in place.
            int dstX = px - (flipX ? srcW : 0);
            int dstY = py - (flipY ? srcH : 0);
            int transform = GameState.getTransform(flipXAll, flipYAll);
            // One case is not drawn: parts of PlayerActor.effectImage whose top y is less than 130
            // while PlayerActor.state is 12.
            if (image != PlayerActor.effectImage || dstY >= 130 || PlayerActor.state != 12) {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so (dstX, dstY) is the part's
                // top-left corner.
                GameState.drawRegion(image, srcX, srcY, srcW, srcH, transform, dstX, dstY, 20);
            }
        }
    }
}
