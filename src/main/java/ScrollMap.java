/*
 * Keeps a two-layer tile map and a 152 by 136 ring buffer of 12-bit pixels, from which the visible
 * view is drawn. loadMap reads the tile graphics and the level layout, expands each 16-pixel block
 * into four 8-pixel cells, and stores an attribute for each layer-1 cell. scrollTo then fills the
 * buffer around a start cell. Each stepLeft, stepRight, stepUp or stepDown call moves the view one
 * pixel and composes a share of the incoming column or row into the spare buffer column or row;
 * drawFrame blits the buffer in up to four pieces to undo the wrap. setTileAt, paintBlock and the
 * type setters edit cells in place. Much of the state is static, so it is shared by all instances;
 * scrollTo needs loadMap's data, and the step and draw methods rely on the positions scrollTo
 * sets.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ScrollMap {
    /**
     * Two sprite frames, built one after the other from the same open stream in loadAssets.
     */
    SpriteFrame tileBankA;
    SpriteFrame tileBankB;
    public Image mapImage;
    boolean loaded = false;
    /**
     * Map size in pixels. These defaults give 64 by 38 cells, and loadMap replaces all four values
     * with the level's own size.
     */
    static int mapPixelWidth = 512;
    static int mapPixelHeight = 304;
    static int mapCols = mapPixelWidth / 8;
    static int mapRows = mapPixelHeight / 8;
    /**
     * Per-layer 8 by 8 scratch grids of palette indexes, shared as statics by composeTile and
     * setTileAt: tilePixels holds the unpacked tile and rotatedPixels its flipped or turned copy.
     */
    private static int[][][] tilePixels = new int[2][8][8];
    private static int[][][] rotatedPixels = new int[2][8][8];
    private int rowCursor; 
    /**
     * Scratch position. In the column fills it is a buffer tile row, wrapped below 17; in the row
     * fills it is a buffer tile column, wrapped below 19. The constructor also uses it as the base
     * step count.
     */
    private int colCursor;
    /**
     * View position in map pixels. scrollTo sets it to tile * 8 + 1, and each step moves it by
     * one.
     */
    public static int scrollX; 
    public static int scrollY; 
    /**
     * Map cell shown at buffer column colWrap and buffer row rowWrap; composeTile adds tileSlot
     * and rowSlot to these.
     */
    public int tileX;
    public int tileY;
    public int bufferH; 
    public int bufferG; 
    /**
     * Number of tiles of the incoming top or bottom row already composed during the current cell
     * step. It is reset when the phase returns to 0 or a cell boundary is crossed.
     */
    private int topSpawnCount; 
    private int bottomSpawnCount; 
    /**
     * verticalPhase counts pixels moved vertically inside the current tile row (-7..7).
     * horizontalPhase does the same horizontally.
     */
    private int verticalPhase;
    /**
     * The same counts for the incoming left or right column, limited to 17.
     */
    private int leftSpawnCount;
    private int rightSpawnCount; 
    private int horizontalPhase;
    /**
     * Last direction requested: 0 left, 1 right, 2 up, 3 down. It is set even when the step is
     * refused at the map edge.
     */
    private byte scrollMode;
    /**
     * Screen positions for drawFrame's pieces. The A values place buffer row 0 and column 0 after
     * the wrap; the B values stay at -8 from scrollTo and place the pieces that start at the wrap
     * point.
     */
    private int drawTopA;
    private int drawTopB; 
    private int drawLeftA; 
    private int drawLeftB; 
    /**
     * Offsets that setTileAt adds to map pixel coordinates before taking them modulo 152 and 136
     * to find the buffer position. scrollTo sets them, and the step methods leave them unchanged.
     */
    private int wrapX;
    private int wrapY; 
    private int sourceOffset; 
    /**
     * After scrollTo, topSpan equals sourceOffset / 152, a value from 0 to 136.
     */
    private int topSpan; 
    private int bottomSpan;
    /**
     * Buffer column where the right-hand pieces of drawFrame start. After scrollTo it equals
     * leftSpan, rightSpan is 152 minus it, and drawLeftA is 144 minus it.
     */
    private int tileColPhase; 
    private int leftSpan; 
    private int rightSpan; 
    /**
     * Index in screenBuffer of the top-left pixel that the next composeTile call writes.
     */
    private int pixelIndex;
    private byte spawnFlag;
    /**
     * Spare buffer tile row (0 to 16) that receives the incoming top or bottom map row. After
     * scrollTo it is the row just before rowWrap in the wrap of 17.
     */
    private int mapTopRow; 
    /**
     * Spare buffer tile column (0 to 18) that receives incoming left or right map columns. It sits
     * one before colWrap in the wrap of 19.
     */
    private int mapLeftCol;
    /**
     * Buffer tile column (0 to 18) holding map column tileX; rowWrap is the buffer tile row (0 to
     * 16) holding map row tileY.
     */
    private int colWrap; 
    private int rowWrap;
    /**
     * Cell offsets from tileX and tileY that composeTile reads. A tileSlot of -1 or 18 selects the
     * column just left or right of the 18 that scrollTo composes; a rowSlot of -1 or 16 selects
     * the row above or below its 16.
     */
    public byte tileSlot;
    public byte rowSlot; 
    /**
     * Indexed as [layer][palette][16] and holding 12-bit colours. tileIds gives each tile's
     * palette, and tileLookup holds 32 bytes per tile, two 4-bit pixels per byte, high nibble
     * first.
     */
    private short[][][] tileColors = new short[2][][];
    private byte[][] tileLookup = new byte[2][];
    private byte[][] tileIds = new byte[2][]; 
    /**
     * Ring buffer of 152 by 136 pixels with a row stride of 152. The allocation of 20772 is 100
     * shorts more than 152 * 136.
     */
    public static short[] screenBuffer = null;
    /**
     * For each layer, two bytes per 8-pixel cell in row-major order with stride mapCols. Byte 0
     * holds the flip code in bits 5 to 7 and bit 8 of the tile index in bit 0; on layer 1 it also
     * holds the cell attribute from bit 1 up. Byte 1 is the low 8 bits of the tile index.
     */
    public static byte[][] mapData = new byte[2][];
    /**
     * Block table read in loadMap: 8 bytes per 16-pixel block, meaning four cells of two bytes
     * each. It is released once the map is built.
     */
    public static byte[][] tileImageData = new byte[2][]; 
    /**
     * Index into rowSteps for the next row fill within the current cell step; spawnRound does the
     * same for colSteps.
     */
    private byte rowStep; 
    private byte spawnRound; 
    /**
     * How many tiles each of the eight pixel steps composes. The constructor fills rowSteps with
     * 3,3,2,2,3,2,2,2 (19 in all) and colSteps with 3,2,2,2,2,2,2,2 (17), matching the buffer's 19
     * tile columns and 17 tile rows.
     */
    private byte[] rowSteps = new byte[8]; 
    private byte[] colSteps = new byte[8];
    public static int frameCount;

    
    /**
     * Drops the buffer and both layers' tile, palette and map arrays so the collector can reclaim
     * them before loadMap allocates new ones.
     */
    public void clearTiles() {
        screenBuffer = null;
        for (int i = 0; i < 2; i++) {
            tileLookup[i] = null;
            tileIds[i] = null;
            mapData[i] = null;
            tileColors[i] = null;
        }
        System.gc();
    }

    /**
     * Loads the image, then, while loaded is false, builds both sprite frames from one stream and
     * draws them into screenBuffer. Any exception is caught and ignored, so mapImage may be set
     * while later steps did not run.
     */
    public void loadAssets() {
        try {
            mapImage = Image.createImage("/m3");
        	if( !loaded ){            
                System.gc();
        		if ( screenBuffer == null) {
        			screenBuffer = new short[20772];
        		}
                System.gc();
                InputStream tileStream = (getClass().getResourceAsStream("/m1"));
                tileBankA = new SpriteFrame(tileStream);
                tileBankB = new SpriteFrame(tileStream);
                tileStream.close();
                tileStream = null;
                System.gc();
                // tileBankA is copied with stride 152 at every 16-pixel step over a 128 by 128
                // area (64 positions); tileBankB is copied at x 0, 32, 64 and 96 on rows 24 and
                // 104.
                for (int row = 0; row < 128; row += 16 )
                    for (int col = 0; col < 128; col += 16 )
                        tileBankA.copyPixels(ScrollMap.screenBuffer, 152, col, row);
                for (int col = 0; col < 128; col += 32) {
                    tileBankB.copyPixels(ScrollMap.screenBuffer, 152, col, 24);
                    tileBankB.copyPixels(ScrollMap.screenBuffer, 152, col, 104);
                }
        	}//loaded
           
        } catch (Exception e) {
        }

    }

    /**
     * Releases the sprite banks and the image but keeps the map and buffer arrays.
     */
    public void unload() {
        tileBankA = null;
        tileBankB = null;
        mapImage = null;
        System.gc();
    }

    /**
     * Builds both layers for GameCanvas.currentLevel from the /t and /l resources, derives the
     * layer-1 cell attributes and resets the scroll position. An exception inside the try ends
     * reading early without any report, and the attribute pass after it still runs over whatever
     * mapData holds.
     */
    public void loadMap() {
        try {
        	int k = 0;
        	 clearTiles();
            for (int l = 0; l < 2; l++) {//layer
                // /t starts with one two-byte little-endian offset per layer. The chosen offset is
                // skipped from the position just after that entry has been read.
                InputStream is = (getClass().getResourceAsStream("/t"));
                is.skip(l << 1);
                is.skip(is.read() + ((is.read()) << 8));
                is.read();
                // A skipped byte comes before the width; width and height are big-endian, and the
                // block table takes width * height * 2 bytes.
                int imgW = ((is.read()) << 8) + is.read();
                int imgH = ((is.read()) << 8) + is.read();
                tileImageData[l] = new byte[imgW * imgH * 2];
                System.gc(); 
                is.read();
                int palCount = ((is.read()) << 8) + is.read();
                is.read();
                int lookupCount = ((is.read() ) << 8) + is.read();
                // Each tile takes 32 bytes: 64 pixels at 4 bits each.
                tileLookup[l] = new byte[lookupCount << 5];
                tileIds[l] = new byte[lookupCount];
                is.read();
                // Each palette holds 16 big-endian 12-bit colours.
                tileColors[l] = new short[palCount][16];
                for (int i = 0; i < palCount; i++) {
                    for (int j = 0; j < 16; j++) {
                    	tileColors[l][i][j] = (short) ((is.read() << 8)
                                + is.read());
                    }
                }
                System.gc();
                // After the palettes come, in this order, one palette number per tile, the packed
                // tile pixels and the block table.
                DataInputStream data = new DataInputStream(is);
                data.readFully(tileIds[l], 0, lookupCount);
                data.readFully(tileLookup[l], 0, lookupCount << 5);
                data.readFully(tileImageData[l]);
                is.close();
                is = null;
                System.gc();
                is = (getClass().getResourceAsStream("/l"));
                // Because + binds tighter than <<, this skips ((level - 1) * 2 + layer) * 2 bytes
                // to the entry for that level and layer in the /l offset table. For example, level
                // 3, layer 1 skips 10 bytes.
                is.skip(((GameCanvas.currentLevel - 1) << 1) + l << 1);
                is.skip(is.read() + (is.read() << 8));
                // Sizes are stored little-endian in 16-pixel blocks; doubling gives cells, and two
                // extra rows are added above the map. The block loop below leaves those two rows
                // empty. For example, 32 by 18 blocks give mapCols 64 and mapRows 38.
                mapCols = (is.read() | is.read() << 8) << 1;
                mapRows = ((is.read() | is.read() << 8) << 1) + 2;
                mapPixelWidth = mapCols << 3;
                mapPixelHeight = mapRows << 3;
                // The allocation also covers one extra row and one extra column of cells beyond
                // the map.
                mapData[l] = new byte[(mapCols + 1) * (mapRows + 1) << 1];
                System.gc();
                int tileIdx = 0;
                // Each layout byte names a block, and its 8 bytes fill a 2 by 2 group of cells.
                // Filling starts at row 2, and block numbers stay below 256 because each is a
                // single read.
                for (int row = 2; row < mapRows; row += 2) {
                    for (int col = 0; col < mapCols; col += 2) {
                    	 tileIdx = is.read();
                    	 // Top-left cell of the group. For example, with mapCols 64 the block at
                    	 // row 2, column 4 starts at byte (4 + 128) * 2 = 264.
                    	 int idx = (col + (row * mapCols)) << 1;
                        k = tileIdx << 3;
                        mapData[l][idx] = tileImageData[l][k];
                        mapData[l][++idx] = tileImageData[l][++k];
                        mapData[l][++idx] = tileImageData[l][++k];
                        mapData[l][++idx] = tileImageData[l][++k];
                        // At this point idx is the start plus 3. Adding 2 * mapCols - 3 moves it
                        // to the first byte of the cell directly below: for example, 267 + 125 =
                        // 392 = 264 + 128.
                        idx += ((mapCols << 1) - 3);
                        mapData[l][idx] = tileImageData[l][++k];
                        mapData[l][++idx] = tileImageData[l][++k];
                        mapData[l][++idx] = tileImageData[l][++k];
                        mapData[l][++idx] = tileImageData[l][++k];

                    }
                }
                
                // The block table is only needed while mapData is being built.
                tileImageData[l] = null;
                System.gc();
                is.close();
            }
            System.gc();
        } catch (Exception ex) {}
        // A fresh buffer replaces whatever buffer existed, including one loadAssets drew into.
        screenBuffer = new short[20772];
        for (int y = 0; y < mapRows; y++) {
            for (int x = 0; x < mapCols; x++) {
                int mapIdx = (y * mapCols) + x << 1;
                // Attributes come from the layer-1 tile index: 101 to 227 give 1, 228 to 231 give
                // 2, 232 to 235 give 3, 236 to 239 give 4, 240 to 243 give 5 and 244 to 251 give
                // 6. Below 101, or from 252 up, nothing is added. The value is ORed into bits 1 to
                // 3 of byte 0; for example, index 230 gives 2, so byte 0 gains 4.
                int physType = ((int) (mapData[1][mapIdx + 1] & 0xff)
                        | ((int) (mapData[1][mapIdx] & 1) << 8));
                if (physType >= 101) {
                    int tilePh = 0;
                    if (physType < 228) {
                        tilePh = 1;
                    } else if (physType < 232) {
                        tilePh = 2;
                    } else if (physType < 236) {
                        tilePh = 3;
                    } else if (physType < 240) {
                        tilePh = 4;
                    } else if (physType < 244) {
                        tilePh = 5;
                    } else if (physType < 252) {
                        tilePh = 6;
                    }
                    mapData[1][mapIdx] |= (tilePh << 1);
                }
            }
        }
        System.gc();
        scrollX = scrollY = tileX = tileY = 0;
    }

    /**
     * Places the view at map cell (x, y) and composes the 18 by 16 cells from there into buffer
     * tile columns 0 to 17 and rows 0 to 15, leaving column 18 and row 16 as the spares. x is
     * raised to at least 2 and pulled back to mapCols - 18 once x + 16 passes mapCols: with
     * mapCols 64, x = 60 becomes 46 while x = 48 is kept. y is treated the same way with 14 and
     * mapRows - 16.
     */
    public void scrollTo(int x, int y) {
        if (x < 2) {
            x = 2;
        }
        if (y < 2) {
            y = 2;
        }
        if ((x + 16) > mapCols) {
            x = mapCols - 16 - 2;
        }
        if ((y + 14) > mapRows) {
            y = mapRows - 14 - 2;
        }
        mapTopRow = 111;
        drawTopA = -8;
        drawTopB = -8;
        drawLeftA = drawLeftB = -8;
        rowStep = 0;
        spawnRound = rowStep;
        horizontalPhase = 0; 
        verticalPhase = 0;
        topSpawnCount = 0;
        bottomSpawnCount = 0;
        leftSpawnCount = 0;
        rightSpawnCount = 0;
        tileX = x;
        tileY = y;
        pixelIndex = 0;
        for (rowSlot = 0; rowSlot < 16; rowSlot++) {
            for (tileSlot = 0; tileSlot < 18; tileSlot++) {
                composeTile();
                pixelIndex += 8;
            }
            // Each tile moves pixelIndex 8 to the right. After 18 tiles it has moved 144, and
            // adding 1072 makes 1216 = 8 * 152, the start of the next tile row.
            pixelIndex += 1072;
        }
        mapLeftCol = 18;
        mapTopRow = 16;
        colWrap = 0;
        rowWrap = 0;
        // With tileColPhase 1 and sourceOffset 152, drawFrame puts buffer column 1 and row 1 at
        // screen -8. The screen's top-left pixel is therefore buffer (9, 9), which is map pixel
        // scrollX, since cell tileX + 1 starts at tileX * 8.
        rightSpan = (152 - 1);
        bottomSpan = (136 - 1);
        leftSpan = tileColPhase = 1;
        topSpan = (1);
        drawLeftA = 143;
        drawTopA = 127;
        sourceOffset = (152);
        scrollX = (tileX << 3) + 1;
        scrollY = ((tileY << 3) + 1);
        // For example, tileX 2 gives wrapX = 152 - 8 = 144. Map pixel x = 8 lies in cell (8 + 8)
        // >> 3 = 2 and lands in buffer column (8 + 144) % 152 = 0, where column tileX was
        // composed.
        wrapX = 152 - ((tileX - 1) * 8) % 152;
        wrapY = 136 - ((tileY - 1) * 8) % 136;
    }

    /**
     * Resets the static scroll position and builds the per-step tile counts. Each table starts at
     * 2 per step. The extra tiles (1 for colSteps, 3 for rowSteps) are dealt out from index 0,
     * moving 4 ahead and stepping back 7 after passing 7, so rowSteps gains its extras at indexes
     * 0, 4 and 1. Both loops leave spawnRound and rowStep at 0.
     */
    public ScrollMap() {
        scrollX = scrollY = tileX = bufferH = tileY = bufferG = 0;
        System.gc();
        colCursor = 2;
        spawnRound = 1;
        for (int i = 0; i < 8; i++) {
            colSteps[i] = (byte)colCursor;
        }
        int j = 0;
        while(true) {
            if (spawnRound > 0) {
                colSteps[j]++;
                spawnRound--;
            }
            j += 4;
            if (j > 7) {
                if (spawnRound > 0) {
                    j -= 7;
                } 
            }
            if (j >= 8) {
                break;
            }
        }
        colCursor = 2;
        rowStep = 3;
        for (int i = 0; i < 8; i++) {            
        	rowSteps[i] = (byte)colCursor;
        }
        j = 0;
        while(true) {            
            if (rowStep > 0 ) {
                rowSteps[j]++;
                rowStep--;
            }
            j+= 4;
            if (j > 7) {
                if (rowStep > 0 ) {
                    j -= 7;
                } 
            }
            if (j >= 8) {
                break;
            }
        }
    }
      
    /**
     * Draws map cell (tileX + tileSlot, tileY + rowSlot) into the buffer at pixelIndex. Each
     * layer's tile is unpacked to 4-bit indexes and turned by its flip code, and layer 1 is drawn
     * over layer 0. It writes 8 rows of 8 shorts with stride 152 and never wraps, so pixelIndex
     * must leave room for all of them.
     */
    private void composeTile() {
        int idx = (((tileY + rowSlot) * mapCols) + (tileX + tileSlot)) << 1;
           int pxPtr = pixelIndex; 
           short[][] colors = new short[2][];
           int[][][] pixels = new int[2][][];
           for (int layer = 0; layer < 2; layer++) {            
               // The flip code is bits 5 to 7 of byte 0, a value from 0 to 7.
               int flip = ((int) (mapData[layer][idx] & 0xe0)) >> 5;
               int idxBuff = (int) (mapData[layer][idx + 1] & 0xff)
                       | ((int) (mapData[layer][idx] & 1) << 8);
               // tileIds chooses the tile's palette; the tile's pixels start at index * 32 in
               // tileLookup.
               colors[layer] = tileColors[layer][(int) (tileIds[layer][idxBuff] & 0xff)];
               
               int ptr = idxBuff << 5;
               for (int i = 0; i < 8; i++) {
                   tilePixels[layer][i][0] = ((int) (tileLookup[layer][ptr] & 0xff)) >> 4;
                   tilePixels[layer][i][1] = ((int) (tileLookup[layer][ptr++] & 0xff)) & 0xf;
                   tilePixels[layer][i][2] = ((int) (tileLookup[layer][ptr] & 0xff)) >> 4;
                   tilePixels[layer][i][3] = ((int) (tileLookup[layer][ptr++] & 0xff)) & 0xf;
                   tilePixels[layer][i][4] = ((int) (tileLookup[layer][ptr] & 0xff)) >> 4;
                   tilePixels[layer][i][5] = ((int) (tileLookup[layer][ptr++] & 0xff)) & 0xf;
                   tilePixels[layer][i][6] = ((int) (tileLookup[layer][ptr] & 0xff)) >> 4;
                   tilePixels[layer][i][7] = ((int) (tileLookup[layer][ptr++] & 0xff)) & 0xf;
               }
               
               pixels[layer] = rotatedPixels[layer]; 
               // Flip codes, as source (row i, column j) to target: 1 [7-i][j] turns upside down;
               // 2 [j][7-i] turns a quarter clockwise; 3 [7-j][7-i] mirrors over the
               // anti-diagonal; 4 [7-i][7-j] turns half; 5 [i][7-j] mirrors left to right; 6
               // [7-j][i] turns a quarter anticlockwise; 7 [j][i] mirrors over the main diagonal.
               // Code 0 uses the unpacked grid unchanged.
               switch (flip) {
                   case 1:
                       for (int i = 0; i < 8; i++) {
                           for (int j = 0; j < 8; j++) {
                               rotatedPixels[layer][7 - i][j] = tilePixels[layer][i][j];
                           }
                       }
                       break;
                   case 2:
                       for (int i = 0; i < 8; i++) {
                           for (int j = 0; j < 8; j++) {
                               rotatedPixels[layer][j][7 - i] = tilePixels[layer][i][j];
                           }
                       }
                       break;
                   case 3:
                       for (int i = 0; i < 8; i++) {
                           for (int j = 0; j < 8; j++) {
                               rotatedPixels[layer][7 - j][7 - i] = tilePixels[layer][i][j];
                           }
                       }
                       break;
                   case 4:
                       for (int i = 0; i < 8; i++) {
                           for (int j = 0; j < 8; j++) {
                               rotatedPixels[layer][7 - i][7 - j] = tilePixels[layer][i][j];
                           }
                       }
                       break;
                   case 5:
                       for (int i = 0; i < 8; i++) {
                           for (int j = 0; j < 8; j++) {
                               rotatedPixels[layer][i][7 - j] = tilePixels[layer][i][j];
                           }
                       }
                       break;
                   case 6:
                       for (int i = 0; i < 8; i++) {
                           for (int j = 0; j < 8; j++) {
                               rotatedPixels[layer][7 - j][i] = tilePixels[layer][i][j];
                           }
                       }
                       break;
                   case 7:
                       for (int i = 0; i < 8; i++) {
                           for (int j = 0; j < 8; j++) {
                               rotatedPixels[layer][j][i] = tilePixels[layer][i][j];
                           }
                       }
                       break;
                     default:
                         pixels[layer] = tilePixels[layer];
               }    
           }
           for (int i = 0; i < 8; i++) {
               for (int j = 0; j < 8; j++) {
                   // Only layer 1's colour is tested. The layer 0 colour is written as it is, even
                   // when it is 0xF0F.
                   if (colors[1][pixels[1][i][j]] != 0xF0F) {//transparent color
                       screenBuffer[pxPtr + j] = colors[1][pixels[1][i][j]];
                   } else {
                       screenBuffer[pxPtr + j] = colors[0][pixels[0][i][j]];
                   }
               }
               pxPtr += 152;
           }
       }
    
    /**
     * Rewrites the 2 by 2 cell group whose top-left cell holds map pixel (x, y). Unless forceErase
     * is set, a top-left tile index of 244 or 248 turns the group into tiles 1 to 4 or 5 to 8, in
     * the order top-left, top-right, bottom-right, bottom-left. Otherwise all four cells get tile
     * 0 and attribute 0. Each cell is redrawn through setTileAt.
     */
    public void paintBlock(int x, int y, boolean forceErase) {
    	int idx = ((((y+8) >> 3) * mapCols) + ((x+8 ) >> 3)) << 1;
        int physType = 0;
         physType = (((int) (mapData[1][idx + 1] & 0xff)
                | ((int) (mapData[1][idx] & 1) << 8)) == 244 ? 1:0)
                | (((int) (mapData[1][idx + 1] & 0xff)
                | ((int) (mapData[1][idx] & 1) << 8)) == 248 ? 1:0);
        // The flag is 1 when the index is 244 or 248; this line clears it when forceErase is true.
        physType &= (!forceErase?1:0);
         if (physType != 0) {
            if (((int) (mapData[1][idx + 1] & 0xff) | ((int) (mapData[1][idx] & 1) << 8)) == 244) {
                physType = 1;
            }else {
                physType = 5;
            }
         }
        
        if (physType == 0) {
        	setTileType(x,y,0);
        	setTileAt(x, y, (short)0);
        	setTileType(x + 8,y, 0);
        	setTileAt(x + 8, y, (short) 0);
        	setTileType(x + 8,y + 8,0);
        	setTileAt(x + 8, y + 8, (short)0);
        	setTileType(x,y+8,0);
        	setTileAt(x,y + 8, (short)0);
        	return;
        }
        setTileAt(x, y, (short) physType);
        setTileAt(x + 8, y, (short) (++physType));
        setTileAt(x + 8, y + 8, (short) (++physType));
        setTileAt(x, y + 8, (short) (++physType));
    }
    
    /**
     * Stores a 9-bit tile index on layer 1 for the cell holding map pixel (x, y), keeping the flip
     * and attribute bits. It then redraws both layers of that cell at buffer position ((y + wrapY)
     * % 136, (x + wrapX) % 152). The modulo only covers the start; the 8 by 8 write itself does
     * not wrap.
     */
    public void setTileAt(int x, int y, short tilePos) {
        int idx = (((y+8 ) >> 3) * mapCols + ((x + 8 ) >> 3)) << 1;
        mapData[1][idx] = (byte) ((mapData[1][idx] & (~1)));
        mapData[1][idx] |= (tilePos >> 8) & 1;
        mapData[1][idx + 1] = (byte) (tilePos & 0xff);
        short[][] colors = new short[2][];
        int[][][] pixels = new int[2][][];
        int pxPtr = ((y + wrapY) % 136) * (152) + ((x + wrapX) % 152);
        for (int layer = 0; layer < 2; layer++) {
            int flip = ((int) (mapData[layer][idx] & 0xe0)) >> 5;
            int idxBuff = (int) (mapData[layer][idx + 1] & 0xff)
                    | ((int) (mapData[layer][idx] & 1) << 8);
            colors[layer] = tileColors[layer][(int) (tileIds[layer][idxBuff] & 0xff)];
            
            int ptr = idxBuff << 5;
            for (int i = 0; i < 8; i++) {
                tilePixels[layer][i][0] = ((int) (tileLookup[layer][ptr] & 0xff)) >> 4;
                tilePixels[layer][i][1] = ((int) (tileLookup[layer][ptr++] & 0xff)) & 0xf;
                tilePixels[layer][i][2] = ((int) (tileLookup[layer][ptr] & 0xff)) >> 4;
                tilePixels[layer][i][3] = ((int) (tileLookup[layer][ptr++] & 0xff)) & 0xf;
                tilePixels[layer][i][4] = ((int) (tileLookup[layer][ptr] & 0xff)) >> 4;
                tilePixels[layer][i][5] = ((int) (tileLookup[layer][ptr++] & 0xff)) & 0xf;
                tilePixels[layer][i][6] = ((int) (tileLookup[layer][ptr] & 0xff)) >> 4;
                tilePixels[layer][i][7] = ((int) (tileLookup[layer][ptr++] & 0xff)) & 0xf;
            }
            
            pixels[layer] = rotatedPixels[layer];
            switch (flip) {
                case 1:
                    for (int i = 0; i < 8; i++) {
                        for (int j = 0; j < 8; j++) {
                            rotatedPixels[layer][7 - i][j] = tilePixels[layer][i][j];
                        }
                    }
                    break;
                case 2:
                    for (int i = 0; i < 8; i++) {
                        for (int j = 0; j < 8; j++) {
                            rotatedPixels[layer][j][7 - i] = tilePixels[layer][i][j];
                        }
                    }
                    break;
                case 3:
                    for (int i = 0; i < 8; i++) {
                        for (int j = 0; j < 8; j++) {
                            rotatedPixels[layer][7 - j][7 - i] = tilePixels[layer][i][j];
                        }
                    }
                    break;
                case 4:
                    for (int i = 0; i < 8; i++) {
                        for (int j = 0; j < 8; j++) {
                            rotatedPixels[layer][7 - i][7 - j] = tilePixels[layer][i][j];
                        }
                    }
                    break;
                case 5:
                    for (int i = 0; i < 8; i++) {
                        for (int j = 0; j < 8; j++) {
                            rotatedPixels[layer][i][7 - j] = tilePixels[layer][i][j];
                        }
                    }
                    break;
                case 6:
                    for (int i = 0; i < 8; i++) {
                        for (int j = 0; j < 8; j++) {
                            rotatedPixels[layer][7 - j][i] = tilePixels[layer][i][j];
                        }
                    }
                    break;
                case 7:
                    for (int i = 0; i < 8; i++) {
                        for (int j = 0; j < 8; j++) {
                            rotatedPixels[layer][j][i] = tilePixels[layer][i][j];
                        }
                    }
                    break;
                  default:
                      pixels[layer] = tilePixels[layer];
            }
        }
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                if (colors[1][pixels[1][i][j]] != 0xF0F) {
                    screenBuffer[pxPtr + j] = colors[1][pixels[1][i][j]];
                } else {
                    screenBuffer[pxPtr + j] = colors[0][pixels[0][i][j]];
                }
            }
            pxPtr += 152;
        }
    }

    /**
     * Moves the view one pixel left unless scrollX is already -7. While the phase runs from 0 to
     * -7, it composes map column tileX - 1 into the spare buffer column mapLeftCol. On the eighth
     * step it moves tileX and the wrap indexes one cell left.
     */
    public void stepLeft() {
    	 scrollMode = 0;
        if (scrollX == -7) {
            return;
        }
        // New column tiles are built only while moving away from phase 0 in this direction.
        // colSteps[spawnRound] gives how many are built on this step, up to 17 in total.
        if ((tileX > 0) && (horizontalPhase < 1)
                && (leftSpawnCount < 17)) {
            tileSlot = -1;
            // The fill resumes at the first tile not yet built. colCursor is the buffer tile row
            // for that tile, leftSpawnCount + rowWrap, and the rowCursor check keeps the fill
            // inside mapRows.
            rowCursor = tileY + leftSpawnCount - 1;
            colCursor = leftSpawnCount + rowWrap;
            rowSlot = (byte)leftSpawnCount;
            int m1 = colSteps[spawnRound];
            for (int a = 0; a < m1; a++) {
                if ((leftSpawnCount < 17)
                        && (rowCursor < mapRows)) {
                    // For example, rowWrap 10 and a count of 8 give 18, which wraps to 1.
                    if (colCursor > 16) {
                        colCursor -= 17;
                    }
                    pixelIndex = (colCursor << 3) * 152
                          + (mapLeftCol << 3);
                    composeTile();
                    leftSpawnCount++;
                    rowCursor++;
                    colCursor++;
                    rowSlot++;
                }

            }
            spawnRound++;
        }
        scrollX--;
        horizontalPhase--;

        if (horizontalPhase == 0) {
            leftSpawnCount = rightSpawnCount = spawnRound = 0;
        }
        if (horizontalPhase < -7) {
        	spawnRound = 0;
            tileX--;
            leftSpawnCount = rightSpawnCount = horizontalPhase = 0;
            mapLeftCol--;
            if (mapLeftCol < 0) {
                mapLeftCol = 18;
            }
            colWrap--;
            if (colWrap < 0) {
                colWrap = 18;
            }
            // If a row fill is part way through, the corner cell is composed: tileSlot 0 in the
            // row above or below (rowSlot -1 or 16) goes to buffer row mapTopRow, column colWrap,
            // which now holds map column tileX.
            if (verticalPhase != 0) {
                if (verticalPhase < 0) {
                    bottomSpawnCount = 0;
                    if (tileY > 1) {
                        pixelIndex = (mapTopRow << 3) * 152
                                + (colWrap << 3);
                        tileSlot = 0;
                        rowSlot = -1;
                        topSpawnCount++;
                        composeTile();
                    }
                } else {
                    topSpawnCount = 0;
                    if ((tileY + 16) < (mapRows + 1)) {
                        pixelIndex = (mapTopRow << 3) * 152
                                + (colWrap << 3);
                        tileSlot = 0;
                        rowSlot = 16;
                        bottomSpawnCount++;
                        composeTile();
                    }
                }
            }
        }
        // Buffer column 0 is drawn one pixel further right and the right-hand pieces start one
        // column earlier. When tileColPhase drops to 0, all four values shift by the buffer width
        // of 152.
        drawLeftA++;
        leftSpan--;
        rightSpan++;
        tileColPhase--;
        if (tileColPhase <= 0) {
            drawLeftA -= 152;
            leftSpan += 152;
            rightSpan -= 152;
            tileColPhase += 152;
        }
    }

    /**
     * Mirrors stepLeft. It stops once scrollX reaches mapPixelWidth - 136 (376 for a 512-pixel
     * map). While the phase runs from 0 to 7, it builds map column tileX + 18 into mapLeftCol.
     */
    public void stepRight() {        
        scrollMode = 1;
        if (scrollX == (mapPixelWidth - 128 - 8)) {
            return;
        }
        if ((tileX < (mapCols - 16 - 1))
                && (horizontalPhase > -1) && (rightSpawnCount < 17)) {
            tileSlot = 18;            
            rowCursor = tileY + rightSpawnCount - 1;
            colCursor = rightSpawnCount + rowWrap;
            rowSlot = (byte)rightSpawnCount;
            int m2 = colSteps[spawnRound];
            for (int x = 0; x < m2; x++) {
                if ((rightSpawnCount < 17)
                        && (rowCursor < mapRows)) {
                    if (colCursor > 16) {
                        colCursor -= 17;
                    }
                    pixelIndex = (colCursor << 3) * 152
                            + (mapLeftCol << 3);
                    composeTile();
                    rightSpawnCount++;
                    rowCursor++;
                    rowSlot++;
                    colCursor++;
                }
            }
            spawnRound++;
        }
        scrollX++;
        horizontalPhase++;
        if (horizontalPhase == 0) {
        	spawnRound = 0;
            leftSpawnCount = rightSpawnCount = 0;
        }
        if (horizontalPhase > 7) {
            spawnRound = 0;
            // Before tileX changes, one tile of a partly built row is composed. It is taken at
            // index topSpawnCount or bottomSpawnCount, or 18 once that count reaches 18, and goes
            // to buffer column colWrap plus that index, wrapped below 19. The count itself is not
            // advanced.
            if (verticalPhase != 0) {
                if (verticalPhase < 0) {
                    bottomSpawnCount = 0;
                    if (tileY > 1) {
                        if (topSpawnCount < 18) {
                            colCursor = topSpawnCount + colWrap;
                            tileSlot = (byte)topSpawnCount;
                        } else {
                            colCursor = 18 + colWrap;
                            tileSlot = 18;
                        }
                        if (colCursor > 18) {
                            colCursor -= 19;
                        }
                        pixelIndex = (mapTopRow << 3) * 152
                                + (colCursor << 3);
                        rowSlot = -1;
                        composeTile();
                    }
                } else {
                    topSpawnCount = 0;
                    if ((tileY + 16) < (mapRows + 1)) {
                        if (bottomSpawnCount < 18) {
                            colCursor = bottomSpawnCount + colWrap;
                            tileSlot = (byte)bottomSpawnCount;
                        } else {
                            colCursor = 18 + colWrap;
                            tileSlot = 18;
                        }
                        if (colCursor > 18) {
                            colCursor -= 19;
                        }
                        pixelIndex = (mapTopRow << 3) * 152
                                + (colCursor << 3);
                        rowSlot = 16;
                        composeTile();
                    }
                }
            }
            tileX++;
            leftSpawnCount = rightSpawnCount = horizontalPhase = 0;
            mapLeftCol++;
            if (mapLeftCol > 18) {
                mapLeftCol = 0;
            }
            colWrap++;
            if (colWrap > 18) {
                colWrap = 0;
            }
        }
        // The right-hand pieces start one column later and buffer column 0 is drawn one pixel
        // further left.
        drawLeftA--;
        leftSpan++;
        rightSpan--;
        tileColPhase++;
        // For example, 151 plus one step gives 152, which wraps to 0, with drawLeftA returning to
        // 144 and rightSpan to 152.
        if (tileColPhase >= 152) {
            drawLeftA += 152;
            leftSpan -= 152;
            rightSpan += 152;
            tileColPhase -= 152;
        }
    }

    /**
     * Moves the view one pixel up unless scrollY is 8. While verticalPhase runs from 0 to -7 and
     * tileY > 1, it composes map row tileY - 1 into spare buffer row mapTopRow, rowSteps[rowStep]
     * tiles per step and at most 18 in total. The running totals are 3, 6, 8, 10, 13, 15 and 17
     * after seven steps, so the eighth builds only 1 of its 2.
     */
    public void stepUp() {
    	scrollMode = 2;
        if (scrollY == 8) {
            return;        }
        if ((tileY > 1) && (verticalPhase < 1)
                && (topSpawnCount < 18)) {
            rowSlot = -1;
            colCursor = colWrap + topSpawnCount;
            tileSlot = (byte)topSpawnCount;
            int m3 = rowSteps[rowStep];
            for (int i = 0; i < m3; i++) {                
                if (topSpawnCount < 18) {
                    // The buffer has 19 tile columns, so for example colWrap 15 plus a count of 6
                    // gives 21, which wraps to 2.
                    if (colCursor > 18) {
                        colCursor -= 19;
                    }   
                    pixelIndex = (mapTopRow << 3) * 152
                            + (colCursor << 3);                    
                    composeTile();
                    topSpawnCount++;
                    colCursor++;
                    tileSlot++;
                }
            }
            rowStep++;
        }
        scrollY--;
        verticalPhase--;
        if (verticalPhase == 0) {
            topSpawnCount = bottomSpawnCount = rowStep = 0;
        }
        if (verticalPhase < -7) {
        	rowStep = 0;
            tileY--;
            topSpawnCount = bottomSpawnCount = verticalPhase = 0;
            mapTopRow--;

            if (mapTopRow < 0) {
                mapTopRow = 16;
            }
            rowWrap--;
            if (rowWrap < 0) {
                rowWrap = 16;
            }
            // On the boundary, a partly built column gets its cell in the new top row. That is
            // tileSlot -1 or 18 with rowSlot 0, drawn at buffer row rowWrap and column mapLeftCol,
            // and that column's count goes up by one.
            if (horizontalPhase != 0) {
                if (horizontalPhase < 0) {
                    rightSpawnCount = 0;
                    if (tileX > 0) {
                        pixelIndex = (rowWrap << 3) * 152
                                + (mapLeftCol << 3);
                        rowSlot = 0;
                        tileSlot = -1;
                        leftSpawnCount++;
                        composeTile();
                    }
                } else {
                    leftSpawnCount = 0;
                    if ((tileX + 18) < mapCols) {
                        pixelIndex = (rowWrap << 3) * 152
                                + (mapLeftCol << 3);
                        rowSlot = 0;
                        tileSlot = 18;
                        rightSpawnCount++;
                        composeTile();
                    }
                }
            }
        }
        drawTopA++;
        topSpan--;
        bottomSpan++;
        // sourceOffset is the start of the top visible buffer row, counted in shorts. It moves 152
        // per pixel and wraps at 152 * 136 = 20672. topSpan + bottomSpan stays at 136.
        sourceOffset -= 152;
        // At 0 the top band takes all 136 rows and the lower band none, so drawFrame draws only
        // the top pieces.
        if (sourceOffset <= 0) {
            drawTopA -= 136;
            topSpan += 136;
            bottomSpan -= 136;
            sourceOffset += (152 * 136);
        }
    }

    /**
     * Moves the view one pixel down unless scrollY is mapPixelHeight - 120 (184 for a 304-pixel
     * map). While verticalPhase runs from 0 to 7 and tileY < mapRows - 12, it builds map row tileY
     * + 16 into mapTopRow.
     */
    public void stepDown() {
    	scrollMode = 3;
        if (scrollY == mapPixelHeight - 112 - 8) {
            return;

        }
        if ((tileY < (mapRows - 14 + 2))
                && (verticalPhase > -1)
                && (bottomSpawnCount < 18)) {
            rowSlot = 16;
            colCursor = bottomSpawnCount + colWrap;
            tileSlot = (byte)bottomSpawnCount;
            int m4 = rowSteps[rowStep];
            for (int i = 0; i < m4; i++) {
                if (bottomSpawnCount < 18) {
                    if (colCursor > 18) {
                        colCursor -= 19;
                    }
                    pixelIndex = (mapTopRow << 3) * 152
                            + (colCursor << 3);                    
                    composeTile();
                    bottomSpawnCount++;
                    tileSlot++;
                    colCursor++;
                }
            }
            rowStep++;
        }
        scrollY++;
        verticalPhase++;
        if (verticalPhase == 0) {
        	topSpawnCount = bottomSpawnCount = rowStep = 0;
        }
        if (verticalPhase > 7) {
            // Before tileY moves, a partly built column gets the tile at row index equal to its
            // count (capped at 16). It goes to buffer row count + rowWrap, wrapped below 17, and
            // the count itself is not advanced.
            if (horizontalPhase != 0) {
                if (horizontalPhase < 0) {
                    rightSpawnCount = 0;
                    if (tileX > 0) {
                        if (leftSpawnCount < 16) {
                            colCursor = leftSpawnCount + rowWrap;
                            rowSlot = (byte)leftSpawnCount;
                        } else {
                            colCursor = 16 + rowWrap;
                            rowSlot = 16;
                        }                        
                        if (colCursor > 16) {
                            colCursor -= 17;
                        }
                        pixelIndex = (colCursor << 3) * 152
                                + (mapLeftCol << 3);
                        tileSlot = -1;
                        composeTile();
                    }
                } else {
                    leftSpawnCount = 0;
                    if ((tileX + 18) < mapCols) {
                        if (rightSpawnCount < 16) {
                            colCursor = rightSpawnCount + rowWrap;
                            rowSlot = (byte)rightSpawnCount;
                        } else {
                            colCursor = 16 + rowWrap;
                            rowSlot = 16;
                        }
                        if (colCursor > 16) {
                            colCursor -= 17;
                        }
                        pixelIndex = (colCursor << 3) * 152
                                + (mapLeftCol << 3);
                        tileSlot = 18;
                        composeTile();
                    }
                }
            }
            tileY = tileY + 1;
            topSpawnCount = bottomSpawnCount = verticalPhase = rowStep = 0;
            mapTopRow++;
            if (mapTopRow > 16) {
                mapTopRow = 0;
            }
            rowWrap++;
            if (rowWrap > 16) {
                rowWrap = 0;
            }

        }
        drawTopA--;
        topSpan++;
        bottomSpan--;
        sourceOffset = sourceOffset + 152;
        // This direction wraps on reaching 152 * 136, leaving sourceOffset 0, topSpan 0 and all
        // 136 rows in the lower band. stepUp wraps from the other side, so one view can be held in
        // either form.
        if (sourceOffset >= (152 * 136)) {
          drawTopA += 136;
          topSpan -= 136;
          bottomSpan += 136;
          sourceOffset -= (152 * 136);
        }
    }

    /**
     * Draws the first 128 by 128 buffer pixels at the screen origin without any wrap handling.
     */
    public void drawBase() {
        // 444 is the drawPixels format code for 12-bit RGB shorts. The scan length of 152 matches
        // the buffer width.
        GameCanvas.directGraphics.drawPixels(screenBuffer, false, 0, 152, 0, 0,
                128, 128, 0, 444);
    }

    /**
     * Undoes the buffer's wrap by drawing up to four rectangles. Buffer rows from sourceOffset /
     * 152 go at y -8, with rows 0 to topSpan - 1 below them at drawTopA. Buffer columns from
     * tileColPhase go at x -8, with columns 0 to tileColPhase - 1 to their right at drawLeftA. For
     * example, with tileColPhase 40, columns 40 to 151 fill x -8 to 103 and columns 0 to 39 fill
     * 104 to 143. Pieces of zero size are skipped.
     */
    public void drawFrame() {
        if(topSpan>0) {
            if(leftSpan>0) {
                GameCanvas.directGraphics.drawPixels(screenBuffer, false, 0, 152,
                    0 + drawLeftA, 0 + drawTopA, leftSpan,
                      topSpan, 0, 444);    
            }
            if (rightSpan > 0) {
                GameCanvas.directGraphics.drawPixels(screenBuffer, false, tileColPhase, 152,
                        0 + drawLeftB, 0 + drawTopA, rightSpan,
                         topSpan, 0, 444);    
            }
        }
        if(bottomSpan>0){
            if (leftSpan > 0) {
                GameCanvas.directGraphics.drawPixels(screenBuffer, false, sourceOffset, 152,
                        0 + drawLeftA, 0 + drawTopB, leftSpan,
                         bottomSpan, 0, 444);   
            }
            if (rightSpan > 0) {
                GameCanvas.directGraphics.drawPixels(screenBuffer, false, sourceOffset + tileColPhase, 152,
                        0 + drawLeftB, 0 + drawTopB, rightSpan,
                        bottomSpan, 0, 444);   
            }

        }return;
    }

     /**
      * Returns byte 0 of the layer-1 cell holding map pixel (x, y), shifted right by one to drop
      * the index bit. The shift works on the sign-extended byte, so a set bit 7 gives a negative
      * result. Cells in row or column 0, or at or past mapRows or mapCols, return 1; for example,
      * x = -1 gives cell 7 >> 3 = 0.
      */
     public byte getTileAttr(int x, int y) {
    int nTX = (x + 8) >> 3;
    int nTY = (y + 8) >> 3;
	   if (!((nTX > 0) & (nTY > 0)))
		   return 1;
	   if (!((nTX < mapCols) & (nTY < mapRows)))
		   return 1;
	   int idx =  ((nTY * mapCols) +  nTX) << 1;
	return  (byte)(((int)mapData[1][idx]) >> 1);
    }
          
   /**
    * Writes an attribute to the 2 by 2 cells starting at the one holding (x, y). Each byte 0 keeps
    * only its index bit and takes type << 1, so the flip bits are replaced along with the
    * attribute.
    */
   public void setBlockType(int x, int y, int type) {
	   int mY = y + 8;
	   int mX = x + 8;
	   int nTX = mX >> 3;
	   int nTY = mY >> 3;	   
	   int idx1 = ((nTY * mapCols) +  nTX) << 1;
	   mapData[1][idx1] = (byte)((byte)(mapData[1][idx1] & 1) | (type << 1));
	   idx1 = ((nTY * mapCols) +  (nTX + 1)) << 1;
	   mapData[1][idx1] = (byte)((byte)(mapData[1][idx1] & 1) | (type << 1));
	   idx1 = (((nTY + 1) * mapCols) +  nTX) << 1;
	   mapData[1][idx1] = (byte)((byte)(mapData[1][idx1] & 1) | (type << 1));
	   idx1 = (((nTY + 1) * mapCols) +  (nTX + 1)) << 1;
	   mapData[1][idx1] = (byte)((byte)(mapData[1][idx1] & 1) | (type << 1));
    }

   /**
    * Same write as setBlockType, but for the single cell holding (x, y).
    */
   public void setTileType(int x, int y, int type) {
	   int mY = y + 8;
	   int mX = x + 8;
	   int nTX = mX >> 3;
	   int nTY = mY >> 3;
	   int idx1 = ((nTY * mapCols) +  nTX) << 1;
	   mapData[1][idx1] = (byte)((byte)(mapData[1][idx1] & 1) | (type << 1));
   }
    
}
