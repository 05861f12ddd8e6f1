/*
 * Loads a tile map of rows and columns with per-tile ids and flag bytes, plus an optional overlay
 * layer. The base layer is drawn through an off-screen wrapping buffer two tiles wider and taller
 * than the view. drawMapView draws only tiles newly scrolled into view, then copies the buffer to
 * the screen in up to four pieces; drawOverlayTiles draws the overlay straight onto the screen.
 * Instances handle collision: moveAndCollide moves an 8-bit fixed-point position by its velocity,
 * and the check methods push the box out of blocking tiles and record what each side touched. A
 * walker sprite also paces across the map.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
    /**
     * Inclusive tile range already drawn into mapImage; drawMapView compares it with the current
     * view range.
     */
    private static int cacheStartCol;
    private static int cacheEndCol;
    private static int cacheStartRow;
    private static int cacheEndRow;
    public static boolean dirty;
    public static Image tileImage = null;
    public static Image walkerImage = null;
    public static SpriteSheet walkerSprite;
    private static int tilesPerRow;
    public static byte tileHeight = 16;
    public static byte tileWidth = 16;
    /**
     * Row-major arrays indexed by row*tileCols+col, where a negative id means no tile.
     */
    private static short[] tileIds = null;
    private static short[] overlayTileIds = null;
    private static byte[] tileFlags = null;
    private static byte[] overlayTileFlags = null;
    public static int tileCols = 0;
    public static int tileRows = 0;
    /**
     * Scratch image of one tile, used to flip a base-layer tile before it is drawn into mapImage.
     */
    private static Image tileBuffer = null;
    private static Graphics tileBufferGraphics = null;
    /**
     * View size plus two tiles in each direction. Map pixels map into the buffer modulo these
     * sizes.
     */
    private static int bufferWidth = 0;
    private static int bufferHeight = 0;
    private static int viewWidth = 0;
    private static int viewHeight = 0;
    public static Image mapImage = null;
    public static Graphics mapGraphics = null;
    private static Vector[] layers = null;
    /**
     * Walker x runs between -50 and 680 in 5-pixel steps, in map coordinates.
     */
    static int walkerX = 0;
    static int walkerY = 160;
    static int frameIndex = 0;
    static boolean walkerMovingRight = true;
    static short[][] animFrames = new short[][]{{0, 1, 2, 3, 4, 5, 6, 7, 8}, {0, 1, 2, 3, 4, 5, 6}, {0, 0, 0, 0, 0}};
    int velocityX;
    int velocityY;
    // Positions are fixed-point with 8 fractional bits.
    int posX = 0;
    int posY = 0;
    public int offsetX = 0;
    public int offsetY = 0;
    static int[] tileOffsets = new int[]{0, -34};
    /**
     * Collision box relative to the pixel position, as left, top, right and bottom offsets; the
     * check methods add them to posX>>8 and posY>>8.
     */
    byte[] boxBounds;
    /**
     * Tile type last seen on each side by the check methods, where 2 means blocking.
     */
    byte hitLeft;
    byte hitUp;
    byte hitRight;
    byte hitDown;

    /**
     * The buffer sizes come from tileWidth alone, using its value at the time of the call.
     */
    static void createBuffers(int viewW, int viewH) {
        try {
            tileBuffer = Image.createImage(tileWidth, tileWidth);
            tileBufferGraphics = tileBuffer.getGraphics();

            viewWidth = viewW;
            viewHeight = viewH;

            bufferWidth = viewWidth + 2 * tileWidth;
            bufferHeight = viewHeight + 2 * tileWidth;

            // mapImage is created only on the first call. Later calls reuse it and only refresh
            // mapGraphics and the stored sizes.
            if (mapImage == null) {
                mapImage = Image.createImage(bufferWidth, bufferHeight);
            }

            mapGraphics = mapImage.getGraphics();
        } catch (Exception e) {
            e.printStackTrace();
            GameMIDlet.log("Map.getMapInstance error!");
        }
    }

    /**
     * Drops the map arrays and zeroes the sizes. loadMap must run again before any drawing or
     * collision check, since those index these arrays and divide by the tile sizes.
     */
    static void reset() {
        tileCols = 0;
        tileRows = 0;
        tileHeight = 0;
        tileWidth = 0;

        tileIds = null;
        tileFlags = null;

        overlayTileIds = null;
        overlayTileFlags = null;

        tilesPerRow = 0;
        layers = null;

        System.gc();
    }

    /**
     * Reads a layer-count byte, rows and columns as shorts, tile height and width as bytes, then
     * rows*cols id shorts and rows*cols flag bytes. When loadOverlay is set, the same id and flag
     * blocks follow for the overlay. On any exception it logs and returns false, leaving whatever
     * globals were already set.
     */
    static boolean loadMap(String filePath, boolean loadOverlay) {
        boolean success = false;

        try {
            int tileCount = 0;
            // The lookup goes through String's class, so a name without a leading slash resolves
            // against that class's package.
            DataInputStream stream = new DataInputStream(filePath.getClass().getResourceAsStream(filePath));

            byte layerCount = stream.readByte();
            tileRows = stream.readShort();
            tileCols = stream.readShort();
            tileHeight = stream.readByte();
            tileWidth = stream.readByte();

            System.out.println(new StringBuffer().append("tileVNum====").append(tileRows).toString());
            System.out.println(new StringBuffer().append("tileHNum====").append(tileCols).toString());
            System.out.println(new StringBuffer().append("tileHeight====").append(tileHeight).toString());
            System.out.println(new StringBuffer().append("tileWidth====").append(tileWidth).toString());

            tileCount = tileRows * tileCols;
            tileIds = new short[tileCount];
            tileFlags = new byte[tileCount];

            int i;

            for (i = 0; i < tileCount; i++) {
                tileIds[i] = stream.readShort();
            }

            stream.readFully(tileFlags);

            if (loadOverlay) {
                overlayTileIds = new short[tileCount];
                overlayTileFlags = new byte[tileCount];

                for (i = 0; i < tileCount; i++) {
                    overlayTileIds[i] = stream.readShort();
                }

                stream.readFully(overlayTileFlags);
            }

            tileImage = null;
            System.gc();
            // Tile graphics come from the shared GameState.tilesetImage, not the map file.
            // tilesPerRow is how many tiles fit across it: a 256-pixel-wide tileset of 16-pixel
            // tiles has 16.
            tileImage = GameState.tilesetImage;
            tilesPerRow = tileImage.getWidth() / tileWidth;
            stream.close();
            stream = null;
            success = true;
            System.gc();
        } catch (Exception e) {
            success = false;
            e.printStackTrace();
            GameMIDlet.log("Map.loadingMapFromNewData error!");
        }

        return success;
    }

    static void drawMapView(int scrollX, int scrollY) {
        // The visible range is inclusive and adds one column and one row to cover partial tiles.
        // For example, scrollX 40, view width 240 and tile 16 give columns 2 to 18.
        int startCol = scrollX / tileWidth;
        int endCol = startCol + viewWidth / tileWidth + 1;
        int startRow = scrollY / tileHeight;
        int endRow = startRow + viewHeight / tileHeight + 1;

        // dirty forces a redraw of the whole visible range and resets the cached range to it;
        // without it, the first call has no drawn range to compare against.
        if (dirty) {
            dirty = false;
            drawTiles(mapGraphics, startCol, startRow, endCol, endRow, true);
            cacheStartCol = startCol;
            cacheEndCol = endCol;
            cacheStartRow = startRow;
            cacheEndRow = endRow;
        }

        // The map image is a wrapping buffer: only newly exposed columns and rows are redrawn.
        if (cacheStartCol != startCol) {
            int colStart;
            int colEnd;

            // Scrolling right draws from just after the old end to the new end; scrolling left
            // draws from the new start to just before the old start. For example, start moving
            // from 2 to 3 and end from 18 to 19 draws only column 19.
            if (cacheStartCol < startCol) {
                colStart = cacheEndCol + 1;
                colEnd = endCol;
            } else {
                colStart = startCol;
                colEnd = cacheStartCol - 1;
            }

            drawTiles(mapGraphics, colStart, startRow, colEnd, endRow, true);
            cacheStartCol = startCol;
            cacheEndCol = endCol;
        }

        // Rows follow the same rule, across the column range just updated.
        if (cacheStartRow != startRow) {
            int rowStart;
            int rowEnd;

            if (cacheStartRow < startRow) {
                rowStart = cacheEndRow + 1;
                rowEnd = endRow;
            } else {
                rowStart = startRow;
                rowEnd = cacheStartRow - 1;
            }

            drawTiles(mapGraphics, startCol, rowStart, endCol, rowEnd, true);
            cacheStartRow = startRow;
            cacheEndRow = endRow;
        }

        // These are the buffer positions of the view's two corners. When an end is not past its
        // start, the view straddles the buffer edge and is copied in two or four pieces. For
        // example, buffer width 272, view 240 and scrollX 100 give bufX 100 and bufEndX 68, so
        // buffer x 100..271 goes to screen x 0 and buffer x 0..67 to screen x 172.
        int bufX = scrollX % bufferWidth;
        int bufY = scrollY % bufferHeight;
        int bufEndX = (scrollX + viewWidth) % bufferWidth;
        int bufEndY = (scrollY + viewHeight) % bufferHeight;

        if (bufEndX > bufX) {
            if (bufEndY > bufY) {
                drawBuffer(true, bufX, bufY, viewWidth, viewHeight, 0, 0);
            } else {
                drawBuffer(true, bufX, bufY, viewWidth, viewHeight - bufEndY, 0, 0);
                drawBuffer(true, bufX, 0, viewWidth, bufEndY, 0, viewHeight - bufEndY);
            }
        } else if (bufEndY > bufY) {
            drawBuffer(true, bufX, bufY, viewWidth - bufEndX, viewHeight, 0, 0);
            drawBuffer(true, 0, bufY, bufEndX, viewHeight, viewWidth - bufEndX, 0);
        } else {
            drawBuffer(true, bufX, bufY, viewWidth - bufEndX, viewHeight - bufEndY, 0, 0);
            drawBuffer(true, bufX, 0, viewWidth - bufEndX, bufEndY, 0, viewHeight - bufEndY);
            drawBuffer(true, 0, bufY, bufEndX, viewHeight - bufEndY, viewWidth - bufEndX, 0);
            drawBuffer(true, 0, 0, bufEndX, bufEndY, viewWidth - bufEndX, viewHeight - bufEndY);
        }
    }

    /**
     * Draws an inclusive tile range at buffer positions. Each tile lands at its map pixel position
     * modulo the buffer size, so it keeps the same slot however far the map scrolls. Rows and
     * columns past the map edge are skipped. A cell with a negative id draws nothing, so the slot
     * keeps its earlier pixels.
     */
    static void drawTiles(Graphics g, int startCol, int startRow, int endCol, int endRow, boolean useBuffer) {
        int destX = 0;
        int destY = 0;
        int col = 0;
        int row = startRow * tileHeight % bufferHeight;

        for (int r = startRow; r <= endRow && r < tileRows; r++) {
            col = startCol * tileWidth % bufferWidth;

            for (int c = startCol; c <= endCol && c < tileCols; c++) {
                int index = 0;
                short tileId = tileIds[r * tileCols + c];

                // Clipping to one cell and drawing the whole tileset offset leaves only the wanted
                // tile visible.
                g.setClip(col, row, tileWidth, tileHeight);
                g.clipRect(col, row, tileWidth, tileHeight);

                if (tileId >= 0) {
                    byte flags = tileFlags[r * tileCols + c];
                    // For example, tile id 18 with 16 tiles per row sits at (32, 16) in the
                    // tileset.
                    destY = tileId / tilesPerRow * tileHeight;
                    destX = tileId % tilesPerRow * tileWidth;

                    // The upper nibble of the flags selects a flip transform.
                    if ((flags & 240) == 0) {
                        g.drawImage(tileImage, col - destX, row - destY, 20);
                    } else {
                        // Flipped tiles are first copied into tileBuffer, then drawn with a Sprite
                        // transform. Upper nibble 16 uses 3 (rotate 180), 32 uses 1 (vertical
                        // flip) and 64 uses 2 (mirror); any other nonzero value draws unflipped.
                        tileBufferGraphics.drawImage(tileImage, -destX, -destY, 20);
                        index = 0;

                        switch (flags & 240) {
                            case 16:
                                index = 3;
                                break;
                            case 32:
                                index = 1;
                                break;
                            case 64:
                                index = 2;
                                break;
                            default:
                                index = 0;
                                break;
                        }

                        // TileMap.drawRegion always targets mapGraphics, not g.
                        drawRegion(tileBuffer, 0, 0, tileBuffer.getWidth(), tileBuffer.getHeight(), index, col, row, 20);
                    }
                }

                col += tileWidth;

                // Wraps the write position back into the buffer.
                if (col >= bufferWidth) {
                    col -= bufferWidth;
                }
            }

            row += tileHeight;

            if (row >= bufferHeight) {
                row -= bufferHeight;
            }
        }
    }

    /**
     * Copies a width-by-height piece of mapImage starting at (srcX, srcY) to screen point (destX,
     * destY). It clips to the destination and offsets the whole image.
     */
    static void drawBuffer(boolean useBuffer, int srcX, int srcY, int width, int height, int destX, int destY) {
        GameState.graphics.setClip(destX, destY, width, height);
        GameState.graphics.clipRect(destX, destY, width, height);
        GameState.graphics.drawImage(mapImage, destX - srcX, destY - srcY, 20);
    }

    /**
     * Draws the walker and its shadow with the caller's horizontal offset, advances the animation,
     * then moves it 5 pixels; offsetY is not applied.
     */
    static void updateWalker(int offsetX, int offsetY) {
        PlayerActor.drawShadow(GameState.graphics, walkerX - offsetX, walkerY, 30, 10);
        walkerSprite.drawFrame(walkerImage, walkerX - offsetX, walkerY, false, false, animFrames[1][frameIndex]);

        // Post-increment: after frame 6 is shown, frameIndex becomes 7 and resets to 0, so frames
        // 0 to 6 cycle through the seven entries of animFrames[1].
        if (frameIndex++ > 5) {
            frameIndex = 0;
        }

        if (walkerMovingRight) {
            walkerX += 5;

            // Past x 680 the walker turns back and randomRange(160, 300) picks a new y; past -50
            // it turns right again the same way.
            if (walkerX > 680) {
                walkerMovingRight = false;
                walkerY = GameState.randomRange(160, 300);
            }
        } else if (!walkerMovingRight) {
            walkerX -= 5;

            if (walkerX < -50) {
                walkerMovingRight = true;
                walkerY = GameState.randomRange(160, 300);
            }
        }
    }

    /**
     * Draws overlay tiles straight onto the screen graphics relative to the scroll, so it needs a
     * map loaded with loadOverlay true. The visible range is computed as in drawMapView.
     */
    static void drawOverlayTiles(int scrollX, int scrollY) {
        int startCol = scrollX / tileWidth;
        int endCol = startCol + viewWidth / tileWidth + 1;
        int startRow = scrollY / tileHeight;
        int endRow = startRow + viewHeight / tileHeight + 1;
        int x = startCol * tileWidth - scrollX;
        int y = startRow * tileHeight - scrollY;
        int drawnCount = 0;

        for (int r = startRow; r <= endRow && r < tileRows; y += tileHeight) {
            x = startCol * tileWidth - scrollX;

            for (int c = startCol; c <= endCol && c < tileCols; x += tileWidth) {
                short overlayId = overlayTileIds[r * tileCols + c];

                if (overlayId >= 0) {
                    GameState.graphics.setClip(x, y, tileWidth, tileHeight);
                    GameState.graphics.clipRect(x, y, tileWidth, tileHeight);
                    byte flags = overlayTileFlags[r * tileCols + c];
                    int tileY = overlayId / tilesPerRow * tileHeight;
                    int tileX = overlayId % tilesPerRow * tileWidth;

                    if ((flags & 240) == 0) {
                        drawnCount++;
                        GameState.graphics.drawImage(tileImage, x - tileX, y - tileY, 20);
                    } else {
                        drawnCount++;
                        int transform = 0;

                        // A flipped overlay tile draws the whole tileset transformed, so the
                        // tile's source position is mirrored within the image. For example, a
                        // mirror (64, transform 2) in a 256-wide tileset moves tile x 32 to
                        // 256-32-16 = 208.
                        switch (flags & 240) {
                            case 16:
                                transform = 3;
                                tileY = tileImage.getHeight() - tileY - tileHeight;
                                tileX = tileImage.getWidth() - tileX - tileWidth;
                                break;
                            case 32:
                                transform = 1;
                                tileY = tileImage.getHeight() - tileY - tileHeight;
                                break;
                            case 64:
                                transform = 2;
                                tileX = tileImage.getWidth() - tileX - tileWidth;
                                break;
                            default:
                                transform = 0;
                                break;
                        }

                        GameState.drawRegion(tileImage, 0, 0, tileImage.getWidth(), tileImage.getHeight(), transform, x - tileX, y - tileY, 20);
                    }
                }

                // Column and row counters advance here at the ends of the loop bodies, while x and
                // y advance in the for updates.
                ++c;
            }

            ++r;
        }
    }

    // The lower nibble of the flags holds the collision type; outside the map counts as type 2 (blocking).
    static byte tileType(int col, int row) {
        byte type = 2;

        if (col >= 0 && col < tileCols && row >= 0 && row < tileRows) {
            byte flags = tileFlags[row * tileCols + col];

            // Values 0 and 4 to 15 fall back to type 1.
            switch (flags & 15) {
                case 1:
                    type = 1;
                    break;
                case 2:
                    type = 2;
                    break;
                case 3:
                    type = 3;
                    break;
                default:
                    type = 1;
                    break;
            }
        } else {
            type = 2;
        }

        return type;
    }

    /**
     * Always draws into mapGraphics, the wrapping buffer.
     */
    static void drawRegion(Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
        mapGraphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
    }

    /**
     * Moves the box in two passes, x first then y, each followed by a probe one pixel beyond the
     * leading edge. A blocking tile snaps the position back and zeroes that velocity. With
     * skipCheck false and no velocity it does nothing and returns false; otherwise it returns
     * true.
     */
    boolean moveAndCollide(boolean skipCheck) {
        if (skipCheck || this.velocityX != 0 || this.velocityY != 0) {
            boolean hit = false;
            int tempX = 0;
            int tempY = 0;
            boolean skipHorizontal = this.velocityY == 0;
            tempX = velocityX;
            tempY = velocityY;

            // With no vertical velocity, a direction-0 probe first checks the column under posX
            // itself. If that column blocks, it pushes the box left of the tile without recording
            // a side.
            if (skipHorizontal) {
                checkHorizontal(0, false);
            }

            posX += tempX;

            // The move is already applied. On a hit, the snap inside checkHorizontal undoes it,
            // and the zeroed step then clears velocityX.
            if (this.velocityX != 0) {
                if (this.velocityX > 0) {
                    hit = checkHorizontal(1, true);
                } else {
                    hit = checkHorizontal(-1, true);
                }

                if (hit) {
                    tempX = 0;
                }
            }

            if (tempX == 0) {
                this.velocityX = 0;
            }

            posY += tempY;

            if (this.velocityY != 0) {
                if (this.velocityY > 0) {
                    hit = checkVertical(1, true);
                } else {
                    hit = checkVertical(-1, true);
                }

                if (hit) {
                    tempY = 0;
                }
            }

            if (tempY == 0) {
                this.velocityY = 0;
            }

            // Final probes on all four sides refresh hitLeft, hitUp, hitRight and hitDown after
            // every move. They also push the box out of any blocking tile it still touches.
            checkHorizontal(-1, true);
            checkHorizontal(1, true);
            checkVertical(-1, true);
            checkVertical(1, true);
            return true;
        } else {
            return false;
        }
    }

    boolean checkHorizontal(int direction, boolean markVelocity) {
        boolean hit = false;
        // The row span uses top to bottom-1: the vertical snap leaves the top on the first pixel
        // under a ceiling and the bottom on the first pixel of a floor, so neither is a wall.
        int startRow = ((posY >> 8) + boxBounds[1]) / tileHeight;
        int endRow = ((posY >> 8) + boxBounds[3] - 1) / tileHeight;
        byte tileType = 0;
        // checkY holds the probed x pixel: the left or right box edge, one pixel further out when
        // markVelocity is set.
        int checkY = posX >> 8;

        if (direction == -1) {
            checkY += boxBounds[0];

            if (markVelocity) {
                --checkY;
            }
        }

        if (direction == 1) {
            checkY += boxBounds[2];

            if (markVelocity) {
                ++checkY;
            }
        }

        int tileCol;

        // A negative x maps to column -1, outside the map, which tileType reports as blocking.
        // Integer division would round -5 to column 0 instead.
        if (checkY < 0) {
            tileCol = -1;
        } else {
            tileCol = checkY / tileWidth;
        }

        // Rows are scanned bottom-up, and the first blocking tile wins.
        for (int r = endRow; r >= startRow; r--) {
            tileType = tileType(tileCol, r);

            if (tileType == 2) {
                hit = true;

                if (direction == -1) {
                    // For a left hit in column 1 with 16-pixel tiles and boxBounds[0] -8, x
                    // becomes 2*16+1+8 = 41, putting the left edge at 33.
                    posX = ((tileCol + 1) * tileWidth + 1 - boxBounds[0] << 8);
                } else {
                    // For a right hit in column 2 with boxBounds[2] 10, x becomes 32-1-10 = 21,
                    // putting the right edge at 31, the last pixel before the tile.
                    posX = (tileCol * tileWidth - 1 - boxBounds[2] << 8);
                }

                break;
            }
        }

        // With markVelocity set the side is recorded even without a hit, taking the type of the
        // last row scanned.
        if (hit || markVelocity) {
            if (direction == -1) {
                hitLeft = tileType;
            } else if (direction == 1) {
                hitRight = tileType;
            }
        }

        return tileType == 2;
    }

    boolean checkVertical(int direction, boolean markVelocity) {
        byte tileType = 0;
        // Columns span from the left edge to the right edge inclusive, unlike the shortened row
        // span in checkHorizontal.
        int startCol = ((posX >> 8) + boxBounds[0]) / tileWidth;
        int endCol = ((posX >> 8) + boxBounds[2]) / tileWidth;
        boolean hit = false;
        int checkX = posY >> 8;

        if (direction == -1) {
            checkX += boxBounds[1];

            if (markVelocity) {
                --checkX;
            }
        } else {
            checkX += boxBounds[3];

            if (markVelocity) {
                ++checkX;
            }
        }

        // As with columns, a probe above the map reads row -1, outside the map.
        int tileRow = checkX < 0 ? -1 : checkX / tileHeight;

        for (int c = startCol; c <= endCol; c++) {
            tileType = tileType(c, tileRow);

            if (tileType == 2) {
                hit = true;

                if (direction == -1) {
                    // For a floor hit at row 10 with 16-pixel tiles and boxBounds[3] 20, y becomes
                    // 160-20 = 140, putting the bottom on pixel 160.
                    posY = ((tileRow + 1) * tileHeight - boxBounds[1] << 8);
                } else {
                    posY = (tileRow * tileHeight - boxBounds[3] << 8);
                }

                break;
            }
        }

        // Any direction other than -1 is recorded as down.
        if (hit || markVelocity) {
            if (direction == -1) {
                hitUp = tileType;
            } else {
                hitDown = tileType;
            }
        }

        return tileType == 2;
    }
}
