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
     * Static and replaced on every buildLayers, so all TileMap instances share one LayerManager.
     */
    private static LayerManager layerManager;
    private Image[] images;
    private NaZhaStage stage;

    /**
     * Static, so configure on any TileMap sets the cell size for all of them.
     */
    public static int[] cW = new int[2];
    public int[] vS = new int[2];
    public int[] mS = new int[2];
    public int[] vO = new int[2];
    public int[] vT = new int[2];
    private int[] spareOffset = new int[2];
    public int[] sT = new int[2];
    public int[] sP = new int[2];

    private int background = -1;
    public int lC;
    public int mC, mR;
    public int buff;
    public int fC;
    private int[] tI;
    private int[] pixelOffset = new int[2];
    private int[] moveState = new int[2];
    private byte[][][] tiles;
    private byte[] layerType;

    private boolean ready;
    private boolean loaded;
    private boolean headerRead = false;

    public static short[][] pal;
    public static short[][] ani;
    public static short[][] col;

    public final void configure(NaZhaStage game, int vOX, int vOY, int vSW, int vSH, int cellW, int cellH, int[] mapwh, int[] mapcs, int bufferinglayers, int backgroundtile,
            int collisiontype, int bufcolstype) {
        stage = game;
        vO[0] = vOX;
        vO[1] = vOY;
        vS[0] = vSW;
        vS[1] = vSH;
        buff = bufferinglayers;
        background = backgroundtile;
        cW[0] = cellW;
        cW[1] = cellH;
        
        // sP is derived from the current sT here, so call order against load or setScrollCell
        // matters.
        calculateViewport();
    }

    /**
     * Only type 1 layers become TiledLayers. They are appended in layer order, so LayerManager
     * index n is the nth type 1 layer, and index 0 is drawn on top.
     */
    private void buildLayers() {
        layerManager = new LayerManager();
        for (int i = 0; i < lC; i++) {
            if (layerType[i] == 1) {
                TiledLayer tl = new TiledLayer(
                        tiles[i][0].length,
                        tiles[i].length,
                        images[tI[i]],
                        cW[0],
                        cW[1]
                );
                for (int row = 0; row < tiles[i].length; row++) {
                    for (int col = 0; col < tiles[i][row].length; col++) {
                        tl.setCell(col, row, tiles[i][row][col]);
                    }
                }
                layerManager.append(tl);
            }
        }
        
        
        layerManager.setViewWindow(
                sP[0], 
                sP[1],
                vS[0], 
                vS[1]
            );
    }

    public final void setImages(Image[] images) {
        try {
            // Cleared so the first tile crossing after new images is not judged against an earlier
            // direction.
            moveState[0] = 0;
            moveState[1] = 0;
            this.images = images;
            // A failed check or layer build leaves ready false; paint and scrolling then do
            // nothing.
            ready = checkImages();
            if (ready) {
                buildLayers();
                layerManager.setViewWindow(sP[0], sP[1], vS[0], vS[1]);
            }
        } catch (Exception exception) {
            ready = false;
        }
    }

    /**
     * Each type 1 layer needs a non-null image at its tI index. A background of -1 needs none; any
     * other must be in range and non-null. Any exception gives false.
     */
    private boolean checkImages() {
        boolean flag = true;
        try {
            if (images == null) {
                return false;
            }
            for (int flag2 = 0; flag2 < lC; flag2++) {
                if (layerType[flag2] == 1) {
                    flag &= images[tI[flag2]] != null;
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
     * The tile count across the view is the whole count plus one, or plus two when the size is not
     * a multiple of the cell. E.g. cell 16: 176 gives 12, 180 gives 13.
     */
    private void calculateViewport() {
        try {
            vT[0] = vS[0] / cW[0];
            vT[1] = vS[1] / cW[1];
            if (cW[0] * vT[0] < vS[0]) {
                vT[0] += 2;
            } else {
                vT[0] += 1;
            }
            if (cW[1] * vT[1] < vS[1]) {
                vT[1] += 2;
            } else {
                vT[1] += 1;
            }
            spareOffset[0] = spareOffset[1] = 0;
            pixelOffset[0] = pixelOffset[1] = 0;
            sP[0] = sT[0] * cW[0];
            sP[1] = sT[1] * cW[1];
        } catch (ArithmeticException arithmeticexception) {
            arithmeticexception.printStackTrace();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void scrollBy(int pixels, int direction ) {
        int axis = direction == 1 || direction == 0 ? 1 : 0;
        int absolute = direction == 2 || direction == 0 ? -1 : 1;
        pixelOffset[axis] += absolute * pixels;
        boolean endloop = false;
        
        // once the offset passes a tile boundary, the scroll tile advances
        if (direction == 0 || direction == 2) {
            endloop = pixelOffset[axis] < 0 && moveState[axis] != 1 || pixelOffset[axis] < -cW[axis];
        } else {
            endloop = pixelOffset[axis] >= 0 && moveState[axis] == 1 || pixelOffset[axis] > cW[axis];
        }
        // sT moves at most one tile per call and the offset wraps by one cell, so each move must
        // stay within one cell.
        if (endloop) {
            // Remembers the last crossing: 1 after a decreasing move, 2 after an increasing one.
            moveState[axis] = direction == 2 || direction == 0 ? 1 : 2;
            sT[axis] += absolute;
            if (pixelOffset[axis] < -cW[axis]) {
                pixelOffset[axis] += cW[axis];
            } else if (pixelOffset[axis] > cW[axis]) {
                pixelOffset[axis] -= cW[axis];
            }
        }
        
        
        layerManager.setViewWindow(
                sP[0],
                sP[1],
                vS[0],
                vS[1]
            );
    }

    public final void paint(Graphics g, int i, int j) {
        if (!ready) return;
        if (layerManager == null) {
            rebuild();
            if (layerManager == null) {
                return;
            }
        }
        
        g.setClip(i, j, vS[0], vS[1]);
        // Drawn at the canvas origin, not at (i, j), and never scrolls; 20 is TOP | LEFT.
        if (background >= 0 && this.images != null && this.images[background] != null) {
            g.drawImage(this.images[background], 0, 0, 20);
        }
        
        
        // Reapplied from the current sP each frame, since scrollStep changes sP only after
        // scrollBy has set the window.
        layerManager.setViewWindow(
                sP[0], 
                sP[1], 
                vS[0], 
                vS[1]
            );
        layerManager.paint(g, i, j);
    }

    /**
     * Negative x uses direction 2, positive 3; negative y uses 0, positive 1. Each entry is
     * replaced by what scrollAxis returns, so the sign is lost; steps return -1 when not ready.
     */
    public final void scrollByDelta(int[] sAD) {
        if (sAD[0] != 0) {
            if (sAD[0] < 0) {
                sAD[0] = scrollAxis(-sAD[0], 2);
            } else {
                sAD[0] = scrollAxis(sAD[0], 3);
            }
        }
        if (sAD[1] != 0) {
            if (sAD[1] < 0) {
                sAD[1] = scrollAxis(-sAD[1], 0);
            } else {
                sAD[1] = scrollAxis(sAD[1], 1);
            }
        }
    }

    /**
     * Splits a move into steps no longer than one cell, as scrollBy crosses at most one tile per
     * call. E.g. cell 16, 40 pixels: 15, 15, then 10.
     */
    private int scrollAxis(int pixels, int dir ) {
        int limit = dir == 1 || dir == 0 ? cW[1] : cW[0];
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
     * Moves the full amount only if more than that remains before the edge; otherwise clamps to
     * the edge and returns the shorter distance, or 0 when already there.
     */
    private int scrollStep(int pixels, int dir ) {
        if (!ready) return -1;
        int axis = dir == 0 || dir == 1 ? 1 : 0;
        int mag = dir == 2 || dir == 0 ? -1 : 1;
        boolean b = false;
        boolean f = false;
        
        if (dir == 1 || dir == 3) {
            b = sP[axis] + vS[axis] < mS[axis] - pixels;
        } else {
            b = sP[axis] > pixels;
        }
        if (dir == 1 || dir == 3) {
            f = sP[axis] + vS[axis] == mS[axis];
        } else {
            f = sP[axis] == 0;
        }
        if (b) {
            scrollBy(pixels, dir);
            sP[axis] += mag * pixels;
            return pixels;
        } else if (f) {
            return 0;
        } else if (mag == 1) {
            int rest = mS[axis] - sP[axis] - vS[axis];
            scrollBy(rest, dir);
            sP[axis] = mS[axis] - vS[axis];
            return rest;
        } else if (mag == -1) {
            scrollBy(sP[axis], dir);

            int i = sP[axis];
            sP[axis] = 0;
            return i;
        } else {
            return 0;
        }
    }

    public final void setScrollCell(int x, int y) {
        sT[0] = x;
        sT[1] = y;
        sP[0] = sT[0] * cW[0];
        sP[1] = sT[1] * cW[1];
    }

    public final void setBackground(int tile, int r, int g) {
        background = tile;
    }

    /**
     * Swaps the cell at column w, row h in every type 1 layer with cells[i] and returns the old
     * values, -1 for other layers. cells needs lC entries.
     */
    public final byte[] exchangeCells(int w, int h, byte[] cells) {
        byte[] tcell = new byte[lC];
        int curlayer = 0;
        try {
            for (int i = 0; i < lC; i++) {
                // curlayer counts only type 1 layers, matching the append order in buildLayers.
                if (layerType[i] == 1) {
                    tcell[i] = tiles[i][h][w];
                    tiles[i][h][w] = cells[i];
                    ((TiledLayer) layerManager.getLayerAt(curlayer++)).setCell(w, h, cells[i]);
                } else {
                    tcell[i] = (byte) -1;
                }
            }
        } catch (Exception exception) {
        }
        // An exception stops the swap midway; entries not reached stay 0.
        return tcell;
    }

    private void rebuild() {
        buildLayers();
    }

    /**
     * Type 4 accessors answer only for loaded, uncleared data; after clearLayer they return -1 or
     * 0.
     */
    public final int getTileIndex(int layer) {
        if (layerType[layer] == 4 && tiles[layer] != null) {
            return tI[layer];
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
            // Masked so cells read 0 to 255 rather than as signed bytes.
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
        // Bounds use the map size mC by mR; -127 means out of range or a layer type other than 0
        // or 1.
        if (layer < lC && x < mC && y < mR && x > -1 && y > -1 && (layerType[layer] == 0 || layerType[layer] == 1)) {
            return tiles[layer][y][x];
        } else {
            return -127;
        }
    }

    /**
     * Changes only the array; the TiledLayer shows it only after buildLayers runs again.
     */
    public final void setCell2(int layer, int x, int y, byte tile) {
        tiles[layer][y][x] = tile;
    }

    /**
     * A short count, then per row a short length and that many shorts. readShort is signed, so
     * counts above 32767 come out negative and throw.
     */
    public static short[][] readShortTable(DataInputStream dis) throws Exception {
        short[][] shorts = (short[][]) null;
        short s = (short) dis.readShort();
        shorts = new short[s][];
        for (int tableIndex = 0; tableIndex < s; tableIndex++) {
            short row = (short) dis.readShort();
            shorts[tableIndex] = new short[row];
            for (int slotIndex = 0; slotIndex < row; slotIndex++) {
                shorts[tableIndex][slotIndex] = (short) dis.readShort();
            }
        }
        return shorts;
    }

    public static String[] readStringTable(DataInputStream dis) throws IOException {
        String[] strings = (String[]) null;
        short s = (short) dis.readShort();
        strings = new String[s];
        for (int i = 0; i < s; i++) {
            strings[i] = dis.readUTF();
        }
        return strings;
    }

    public final boolean load(String url, int frame, int anim) {
        loaded = false;
        // A missing resource gives a null stream; the first read then throws and load returns
        // false.
        InputStream is = getClass().getResourceAsStream(url);
        DataInputStream dis = new DataInputStream(is);
        try {
            int headerSize = dis.readInt();
            // the shared header is read only once, later loads skip it
            if (!headerRead) {
                pal = null;
                pal = readShortTable(dis);
                stage.loadResources2(dis);
                
                dis.readShort();
                
                headerRead = true;
            } else {
                // headerSize must equal the byte length of the header tables, or later loads read
                // from the wrong place.
                dis.skipBytes(headerSize);
            }
            // Runs after the header, so a failed header keeps the old map; any later failure
            // leaves no map data.
            unload();
            int frameCount = dis.readShort();
            fC = frameCount;
            if (frame < frameCount) {
                int heightOfFrame = 0;

                // reads frame + 1 sizes and skips the block given by the last one
                do {
                    // E.g. frame 2 reads three sizes and skips by the third.
                    heightOfFrame = dis.readInt();
                } while (--frame >= 0);
                if (heightOfFrame > 0) {
                    dis.skipBytes(heightOfFrame);
                }
                int animCount = dis.readShort();
                if (anim < animCount) {
                    int heightOfAnim = 0;
                    do {
                        heightOfAnim = dis.readInt();
                    } while (--anim >= 0);
                    if (heightOfAnim > 0) {
                        dis.skipBytes(heightOfAnim);
                    }
                    
                    sT[0] = dis.readShort();
                    sT[1] = dis.readShort();
                    lC = dis.readShort();
                    mC = dis.readShort();
                    mR = dis.readShort();
                    
                    
                    // buff extra slots are reserved past the loaded layers and left null.
                    tiles = new byte[lC + buff][][];
                    layerType = new byte[lC];
                    tI = new int[lC];

                    
                    for (int layer = 0; layer < lC; layer++) {
                        layerType[layer] = dis.readByte();
                        tI[layer] = dis.readByte();
                        short width = (short) dis.readShort();
                        short height = (short) dis.readShort();

                        tiles[layer] = new byte[height][];

                        for (int y = 0; y < height; y++) {
                            tiles[layer][y] = new byte[width];

                            for (int x = 0; x < width; x++) {
                                tiles[layer][y][x] = dis.readByte();
                            }
                        }
                    }

                    ani = readShortTable(dis);
                    col = readShortTable(dis);
                    // The third table is read only to move past it.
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
        // Computed even after a failed load, from whatever mC and mR hold.
        mS[0] = mC * cW[0];
        mS[1] = mR * cW[1];
        return loaded;
    }

    public final void unload() {
        tiles = (byte[][][]) (null);
        layerType = (byte[]) null;
        tI = (int[]) null;
        // ani and col are static, so this clears them for every TileMap; pal is kept.
        ani = (short[][]) null;
        col = (short[][]) null;
        System.gc();
    }

}
