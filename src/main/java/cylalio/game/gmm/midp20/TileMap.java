/*
 * Loads a tile map from a binary resource, turns its type 1 layers into MIDP TiledLayers inside a
 * LayerManager, and moves a view window over them in pixel steps. The expected order is configure,
 * then load, then setImages, after which scrollByDelta and paint can run. load reads the shared
 * header through the stage only the first time, and it clears the previous map with unload before
 * reading the new one. mapScroll is the pixel origin of the window, while scrollCell, pixelOffset
 * and moveState track the tile position that scrollBy advances. The LayerManager, cell size and
 * object tables are static, so every instance shares them.
 */
package cylalio.game.gmm.midp20;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.TiledLayer;

import unnamed.NaZhaStage;

public final class TileMap {
    /**
     * Static, so building layers in one instance replaces the LayerManager that paint and
     * exchangeCells use in all of them.
     */
    private static LayerManager layerManager;
    private Image[] images;
    private NaZhaStage stage;

    public static int[] cellSize = new int[2];
    public int[] viewSize = new int[2];
    public int[] mapPixelSize = new int[2];
    public int[] viewOrigin = new int[2];
    public int[] viewTiles = new int[2];
    private int[] spareOffset = new int[2];
    /**
     * Tile coordinates of the view; load reads the start value and scrollBy moves it one tile at
     * each boundary crossing.
     */
    public int[] scrollCell = new int[2];
    /**
     * Pixel origin of the view window in map space; scrollStep keeps it between 0 and mapPixelSize
     * minus viewSize.
     */
    public int[] mapScroll = new int[2];

    private int background = -1;
    public int layerCount;
    public int mapCols, mapRows;
    public int bufferingLayers;
    public int frameCount;
    private int[] imageIndex;
    /**
     * Pixels moved inside the current tile per axis; scrollBy wraps it by one cell after a large
     * crossing.
     */
    private int[] pixelOffset = new int[2];
    /**
     * Per axis, the last tile crossing: 0 for none since setImages, 1 for negative, 2 for
     * positive.
     */
    private int[] moveState = new int[2];
    /**
     * Indexed [layer][row][column] and holding signed bytes.
     */
    private byte[][][] tiles;
    /**
     * Layers of type 1 become TiledLayers, layers of type 4 are only exposed as raw data, and
     * types 0 and 1 can be read through getCell.
     */
    private byte[] layerType;

    /**
     * Set by setImages; paint and scrollStep do nothing while it is false.
     */
    private boolean ready;
    private boolean loaded;
    private boolean headerRead = false;

    public static short[][] objectTypes;
    public static short[][] spawns;
    public static short[][] triggers;

    /**
     * Stores the stage, view rectangle, reserved layer count, background image index and cell
     * size, then derives viewTiles and mapScroll. cellSize is static, so this changes the cell
     * size for every TileMap.
     */
    public final void configure(NaZhaStage game, int viewX, int viewY, int viewWidth, int viewHeight, int cellW, int cellH, int[] mapwh, int[] mapcs, int bufferinglayers, int backgroundtile,
            int collisiontype, int bufcolstype) {
        stage = game;
        viewOrigin[0] = viewX;
        viewOrigin[1] = viewY;
        viewSize[0] = viewWidth;
        viewSize[1] = viewHeight;
        bufferingLayers = bufferinglayers;
        background = backgroundtile;
        cellSize[0] = cellW;
        cellSize[1] = cellH;
        
        // mapScroll is derived from the current scrollCell here, so call order against load or
        // setScrollCell matters.
        calculateViewport();
    }

    /**
     * Appends one TiledLayer per type 1 layer in load order, sized from that layer's row count and
     * the length of row 0. LayerManager.append adds at the bottom, so the first type 1 layer is
     * drawn on top, and the k-th type 1 layer sits at index k-1, the numbering that exchangeCells
     * relies on.
     */
    private void buildLayers() {
        layerManager = new LayerManager();
        for (int i = 0; i < layerCount; i++) {
            if (layerType[i] == 1) {
                TiledLayer tl = new TiledLayer(
                        tiles[i][0].length,
                        tiles[i].length,
                        images[imageIndex[i]],
                        cellSize[0],
                        cellSize[1]
                );
                for (int row = 0; row < tiles[i].length; row++) {
                    for (int col = 0; col < tiles[i][row].length; col++) {
                        // The byte goes in sign-extended; TiledLayer treats 0 as an empty cell and
                        // negative values as animated tile indices.
                        tl.setCell(col, row, tiles[i][row][col]);
                    }
                }
                layerManager.append(tl);
            }
        }
        
        
        layerManager.setViewWindow(
                mapScroll[0], 
                mapScroll[1],
                viewSize[0], 
                viewSize[1]
            );
    }

    /**
     * Resets the crossing state and builds layers only when checkImages passes. Any exception,
     * such as TiledLayer rejecting an image whose size is not a multiple of the cell size, leaves
     * ready false, so nothing paints or scrolls.
     */
    public final void setImages(Image[] images) {
        try {
            moveState[0] = 0;
            moveState[1] = 0;
            this.images = images;
            ready = checkImages();
            if (ready) {
                buildLayers();
                layerManager.setViewWindow(mapScroll[0], mapScroll[1], viewSize[0], viewSize[1]);
            }
        } catch (Exception exception) {
            ready = false;
        }
    }

    /**
     * Each type 1 layer needs a non-null image at its imageIndex entry. A background of -1 needs none;
     * any other must be in range and non-null. Any exception gives false.
     */
    private boolean checkImages() {
        boolean flag = true;
        try {
            if (images == null) {
                return false;
            }
            for (int layer = 0; layer < layerCount; layer++) {
                if (layerType[layer] == 1) {
                    // The loop keeps going after a null, but the flag stays false; an imageIndex
                    // out of range throws, and the catch returns false.
                    flag &= images[imageIndex[layer]] != null;
                }

            }
            if (flag) {
                if (background >= images.length) {
                    return false;
                }
                if (background >= 0 && images[background] == null) {
                    return false;
                }
            }
            return flag;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Counts the tiles that cover the view plus spares: with 16-pixel cells, a 176-pixel view
     * gives 11 exact tiles plus 1, so 12, and a 180-pixel view gives 11 plus 2, so 13. A zero cell
     * size throws ArithmeticException, which is printed and leaves viewTiles and mapScroll as they
     * were.
     */
    private void calculateViewport() {
        try {
            viewTiles[0] = viewSize[0] / cellSize[0];
            viewTiles[1] = viewSize[1] / cellSize[1];
            if (cellSize[0] * viewTiles[0] < viewSize[0]) {
                viewTiles[0] += 2;
            } else {
                viewTiles[0] += 1;
            }
            if (cellSize[1] * viewTiles[1] < viewSize[1]) {
                viewTiles[1] += 2;
            } else {
                viewTiles[1] += 1;
            }
            spareOffset[0] = spareOffset[1] = 0;
            pixelOffset[0] = pixelOffset[1] = 0;
            mapScroll[0] = scrollCell[0] * cellSize[0];
            mapScroll[1] = scrollCell[1] * cellSize[1];
        } catch (ArithmeticException arithmeticexception) {
            arithmeticexception.printStackTrace();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Directions 0 and 2 move negative on the y and x axes, and 1 and 3 move positive. Only the
     * tile bookkeeping changes here; the caller updates mapScroll afterward.
     */
    private void scrollBy(int pixels, int direction ) {
        int axis = direction == 1 || direction == 0 ? 1 : 0;
        int sign = direction == 2 || direction == 0 ? -1 : 1;
        pixelOffset[axis] += sign * pixels;
        boolean crossed = false;
        
        // once the offset passes a tile boundary, the scroll tile advances
        if (direction == 0 || direction == 2) {
            // Example with 16-pixel cells, starting at offset 0 with no prior crossing: moving
            // left 5 gives -5, which crosses at once, so scrollCell drops and moveState becomes 1.
            // Another 5 gives -10 with no crossing. Moving 8 more gives -18, which is below -16,
            // so scrollCell drops again and the offset wraps to -2.
            crossed = pixelOffset[axis] < 0 && moveState[axis] != 1 || pixelOffset[axis] < -cellSize[axis];
        } else {
            // Continuing that example, moving right 3 from -2 gives 1, which is at least 0 with
            // moveState 1, so scrollCell rises and moveState becomes 2.
            crossed = pixelOffset[axis] >= 0 && moveState[axis] == 1 || pixelOffset[axis] > cellSize[axis];
        }
        // scrollCell moves at most one tile per call and the offset wraps by one cell, so each
        // move must stay within one cell.
        if (crossed) {
            moveState[axis] = direction == 2 || direction == 0 ? 1 : 2;
            scrollCell[axis] += sign;
            if (pixelOffset[axis] < -cellSize[axis]) {
                pixelOffset[axis] += cellSize[axis];
            } else if (pixelOffset[axis] > cellSize[axis]) {
                pixelOffset[axis] -= cellSize[axis];
            }
        }
        
        
        layerManager.setViewWindow(
                mapScroll[0],
                mapScroll[1],
                viewSize[0],
                viewSize[1]
            );
    }

    /**
     * Clips to the view rectangle at (x, y), replacing any earlier clip, then draws the layers'
     * view window with its top-left corner at (x, y). If no LayerManager exists, it is built
     * first.
     */
    public final void paint(Graphics g, int x, int y) {
        if (!ready) return;
        if (layerManager == null) {
            rebuild();
            if (layerManager == null) {
                return;
            }
        }
        
        g.setClip(x, y, viewSize[0], viewSize[1]);
        // Drawn at the canvas origin, not at (x, y), and never scrolls.
        if (background >= 0 && this.images != null && this.images[background] != null) {
            g.drawImage(this.images[background], 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        
        
        // Reapplied from the current mapScroll each frame, since scrollStep changes mapScroll only
        // after scrollBy has set the window.
        layerManager.setViewWindow(
                mapScroll[0], 
                mapScroll[1], 
                viewSize[0], 
                viewSize[1]
            );
        layerManager.paint(g, x, y);
    }

    /**
     * Takes signed pixel amounts and writes back the pixels actually moved as non-negative
     * magnitudes. For example, delta {-5, 0} becomes {5, 0} when the move fits, or a smaller value
     * at the map edge. Each step taken while not ready counts as -1.
     */
    public final void scrollByDelta(int[] delta) {
        if (delta[0] != 0) {
            if (delta[0] < 0) {
                delta[0] = scrollAxis(-delta[0], 2);
            } else {
                delta[0] = scrollAxis(delta[0], 3);
            }
        }
        if (delta[1] != 0) {
            if (delta[1] < 0) {
                delta[1] = scrollAxis(-delta[1], 0);
            } else {
                delta[1] = scrollAxis(delta[1], 1);
            }
        }
    }

    /**
     * Splits moves larger than one cell into steps of the cell size minus one, so each scrollBy
     * stays within a cell: with 16-pixel cells, 40 pixels becomes 15, 15 and 10. A move equal to
     * the cell size goes in one step.
     */
    private int scrollAxis(int pixels, int dir ) {
        int limit = dir == 1 || dir == 0 ? cellSize[1] : cellSize[0];
        int scrolled = 0;
        if (pixels > limit) {
            while (pixels > limit) {
                scrolled += scrollStep(limit - 1, dir);
                pixels -= limit - 1;
            }
            if (pixels > 0) {
                scrolled += scrollStep(pixels, dir);
            }
        } else {
            scrolled = scrollStep(pixels, dir);
        }
        return scrolled;
    }

    /**
     * A move fits only if the window stays strictly inside the map afterward; otherwise this
     * returns 0 at the edge or moves just the remaining distance. Example with a 320-pixel map, a
     * 176-pixel view and mapScroll 140: moving right 10 does not fit, so it moves 320 - 140 - 176
     * = 4 and sets mapScroll to 144, and the next call returns 0.
     */
    private int scrollStep(int pixels, int dir ) {
        if (!ready) return -1;
        int axis = dir == 0 || dir == 1 ? 1 : 0;
        int sign = dir == 2 || dir == 0 ? -1 : 1;
        boolean fits = false;
        boolean atEdge = false;
        
        if (dir == 1 || dir == 3) {
            fits = mapScroll[axis] + viewSize[axis] < mapPixelSize[axis] - pixels;
        } else {
            fits = mapScroll[axis] > pixels;
        }
        if (dir == 1 || dir == 3) {
            atEdge = mapScroll[axis] + viewSize[axis] == mapPixelSize[axis];
        } else {
            atEdge = mapScroll[axis] == 0;
        }
        if (fits) {
            scrollBy(pixels, dir);
            mapScroll[axis] += sign * pixels;
            return pixels;
        } else if (atEdge) {
            return 0;
        } else if (sign == 1) {
            int rest = mapPixelSize[axis] - mapScroll[axis] - viewSize[axis];
            scrollBy(rest, dir);
            mapScroll[axis] = mapPixelSize[axis] - viewSize[axis];
            return rest;
        } else if (sign == -1) {
            // Moving left by 5 from mapScroll 3 moves only those 3 pixels and returns 3.
            scrollBy(mapScroll[axis], dir);

            int rest = mapScroll[axis];
            mapScroll[axis] = 0;
            return rest;
        } else {
            return 0;
        }
    }

    /**
     * Sets the tile position and pixel origin without touching pixelOffset, moveState or the
     * LayerManager; paint applies the new window on the next frame.
     */
    public final void setScrollCell(int x, int y) {
        scrollCell[0] = x;
        scrollCell[1] = y;
        mapScroll[0] = scrollCell[0] * cellSize[0];
        mapScroll[1] = scrollCell[1] * cellSize[1];
    }

    /**
     * The tile is an index into the images array, or -1 for no background; paint checks it before
     * drawing.
     */
    public final void setBackground(int tile, int r, int g) {
        background = tile;
    }

    /**
     * Swaps the cell at column w, row h in every type 1 layer with cells[i] and returns the old
     * values, -1 for other layers. cells needs layerCount entries.
     */
    public final byte[] exchangeCells(int w, int h, byte[] cells) {
        byte[] oldCells = new byte[layerCount];
        int curlayer = 0;
        try {
            for (int i = 0; i < layerCount; i++) {
                if (layerType[i] == 1) {
                    // Rows are the first index, so h picks the row and w the column. curlayer
                    // counts only type 1 layers, to match the order in which buildLayers appended
                    // them. An exception, for example when no LayerManager has been built, stops
                    // the loop, and the later entries stay 0.
                    oldCells[i] = tiles[i][h][w];
                    tiles[i][h][w] = cells[i];
                    ((TiledLayer) layerManager.getLayerAt(curlayer++)).setCell(w, h, cells[i]);
                } else {
                    oldCells[i] = -1;
                }
            }
        } catch (Exception exception) {
        }
        return oldCells;
    }

    private void rebuild() {
        buildLayers();
    }

    /**
     * Type 4 layers are never built into TiledLayers, so this method, getRowCount and getCellValue
     * expose their raw data. They return -1 or 0 for other layer types, or once clearLayer has set
     * the layer to null.
     */
    public final int getTileIndex(int layer) {
        if (layerType[layer] == 4 && tiles[layer] != null) {
            return imageIndex[layer];
        } else {
            return -1;
        }
    }

    public final int getRowCount(int layer) {
        if (layerType[layer] == 4 && tiles[layer] != null) {
            return tiles[layer].length;
        } else {
            return 0;
        }
    }

    public final int getCellValue(int layer, int row, int column) {
        if (layerType[layer] == 4 && tiles[layer] != null) {
            // Masking gives a value from 0 to 255, so a stored byte of -1 reads as 255.
            return tiles[layer][row][column] & 255;
        } else {
            return -1;
        }
    }

    public final void clearLayer(int layer) {
        if (layerType[layer] == 4) {
            tiles[layer] = null;
        }
    }

    public final byte getCell(int layer, int x, int y) {
        // Bounds use the map size mapCols by mapRows; -127 means out of range or a layer type other than 0
        // or 1.
        if (layer < layerCount && x < mapCols && y < mapRows && x > -1 && y > -1 && (layerType[layer] == 0 || layerType[layer] == 1)) {
            return tiles[layer][y][x];
        } else {
            return -127;
        }
    }

    public final void setCell(int layer, int x, int y, byte tile) {
        // Out-of-range indices throw ArrayIndexOutOfBoundsException. Unlike exchangeCells, this
        // writes only the array, so a built TiledLayer keeps showing the old cell.
        tiles[layer][y][x] = tile;
    }

    /**
     * Reads a row count, then for each row a length and that many big-endian shorts, so rows may
     * differ in length. For example, the shorts 2, 1, 5, 0 give {{5}, {}}.
     */
    public static short[][] readShortTable(DataInputStream dis) throws Exception {
        short s = dis.readShort();
        short[][] shorts = new short[s][];
        for (int tableIndex = 0; tableIndex < s; tableIndex++) {
            short row = dis.readShort();
            shorts[tableIndex] = new short[row];
            for (int slotIndex = 0; slotIndex < row; slotIndex++) {
                shorts[tableIndex][slotIndex] = dis.readShort();
            }
        }
        return shorts;
    }

    /**
     * Reads a count, then that many strings in the modified UTF-8 format that readUTF uses.
     */
    public static String[] readStringTable(DataInputStream dis) throws IOException {
        short s = dis.readShort();
        String[] strings = new String[s];
        for (int i = 0; i < s; i++) {
            strings[i] = dis.readUTF();
        }
        return strings;
    }

    /**
     * Returns true only when the requested frame and anim blocks exist and the whole map was read.
     * A missing resource gives a null stream, so the first read throws, the error is printed and
     * the method returns false.
     */
    public final boolean load(String url, int frame, int anim) {
        loaded = false;
        InputStream is = getClass().getResourceAsStream(url);
        DataInputStream dis = new DataInputStream(is);
        try {
            // The header length is read every time but used only to skip the header on later
            // loads.
            int headerSize = dis.readInt();
            // the shared header is read only once, later loads skip it
            if (!headerRead) {
                objectTypes = readShortTable(dis);
                stage.loadResources(dis);
                
                dis.readShort();
                
                headerRead = true;
            } else {
                dis.skipBytes(headerSize);
            }
            // Runs before the frame check, so a failed or out-of-range load still leaves no map
            // and no spawns or triggers.
            unload();
            frameCount = dis.readShort();
            // A frame at or past frameCount skips everything else and leaves loaded false.
            if (frame < frameCount) {
                int frameSize = 0;

                // reads frame + 1 sizes and skips the block given by the last one
                do {
                    frameSize = dis.readInt();
                } while (--frame >= 0);
                if (frameSize > 0) {
                    dis.skipBytes(frameSize);
                }
                int animCount = dis.readShort();
                if (anim < animCount) {
                    int animSize = 0;
                    do {
                        animSize = dis.readInt();
                    } while (--anim >= 0);
                    if (animSize > 0) {
                        dis.skipBytes(animSize);
                    }
                    
                    // mapScroll is not updated from this start tile here; configure or
                    // setScrollCell derives it.
                    scrollCell[0] = dis.readShort();
                    scrollCell[1] = dis.readShort();
                    layerCount = dis.readShort();
                    mapCols = dis.readShort();
                    mapRows = dis.readShort();
                    
                    
                    // bufferingLayers extra slots are reserved past the loaded layers and left null.
                    tiles = new byte[layerCount + bufferingLayers][][];
                    layerType = new byte[layerCount];
                    imageIndex = new int[layerCount];

                    
                    for (int layer = 0; layer < layerCount; layer++) {
                        // Each layer record is a type byte, an image index byte, a width and a
                        // height, then height rows of width bytes. Layer sizes can differ from
                        // mapCols by mapRows, which getCell uses for its bounds.
                        layerType[layer] = dis.readByte();
                        imageIndex[layer] = dis.readByte();
                        short width = dis.readShort();
                        short height = dis.readShort();

                        tiles[layer] = new byte[height][];

                        for (int y = 0; y < height; y++) {
                            tiles[layer][y] = new byte[width];

                            for (int x = 0; x < width; x++) {
                                tiles[layer][y][x] = dis.readByte();
                            }
                        }
                    }

                    spawns = readShortTable(dis);
                    triggers = readShortTable(dis);
                    // The third table is read and not kept.
                    readShortTable(dis);
                    loaded = true;
                }
            }
        } catch (Exception exception) {
            System.out.println("GMM ERROR: "  + exception.toString());
        } finally {
            try {
                dis.close();
            } catch (Exception ex) {
                System.out.println("GMM ERROR: " + ex.toString());
            }
        }
        System.gc();
        // Computed even after a failed load, from whatever mapCols and mapRows hold.
        mapPixelSize[0] = mapCols * cellSize[0];
        mapPixelSize[1] = mapRows * cellSize[1];
        return loaded;
    }

    public final void unload() {
        tiles = null;
        layerType = null;
        imageIndex = null;
        // spawns and triggers are static, so this clears them for every TileMap; objectTypes is kept.
        spawns = null;
        triggers = null;
        System.gc();
    }

}
