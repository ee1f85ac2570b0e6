/*
 * Holds a byte grid of tile indices and draws it through an off-screen buffer that wraps like a
 * ring. It also tests box moves against a collision grid and finds paths with A* on a separate
 * grid. load fills tileData and init sizes the buffer; draw repaints only what scrolling exposes,
 * and setTile patches single cells, both using viewStartX and viewStartY to know which tiles the
 * buffer holds. sweepMove reports its result through moveX, moveY, hitX and hitY. findPath needs
 * setSearchSize first and keeps its open set in a fixed 100-entry binary heap of packed ints,
 * while cameFrom records the best node that reached each cell.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    /**
     * Row-major tile indices, with cell (x, y) at x + y * mapWidth; each value selects a tile in
     * tileSheet.
     */
    public byte[] tileData;
    public int mapWidth;
    public int mapHeight;
    /**
     * One back buffer of viewWidth x viewHeight tiles. Map tile (x, y) always sits at buffer cell
     * (x % viewWidth, y % viewHeight).
     */
    private Image[] tileImages;
    private Image tileSheet;
    private int tileWidth;
    private int tileHeight;
    private int viewWidth;
    private int viewHeight;
    /**
     * Map tile drawn first on screen by the last draw; -1 after load means nothing is buffered.
     */
    private int viewStartX;
    private int viewStartY;
    private Graphics bufferGraphics;
    /**
     * When set, negative view positions are clamped to 0; when clear, they wrap around the map.
     */
    public boolean clampX = true;
    public boolean clampY = true;
    /**
     * Outputs of sweep: the move that can be applied on each axis, and whether each axis was
     * stopped.
     */
    public int moveX;
    public int moveY;
    private byte[] blockMap;
    /**
     * A collision cell blocks when its value ANDed with this mask is non-zero; the default 127
     * ignores only bit 7.
     */
    private byte blockMask = Byte.MAX_VALUE;
    /**
     * Collision coordinates are pixels shifted left by this amount, so a shift of 4 gives 16 units
     * per pixel.
     */
    public int collisionShift = 0;
    public boolean hitX = false;
    public boolean hitY = false;
    private int searchWidth;
    private int searchHeight;
    private byte[] searchGrid;
    /**
     * For each search cell, the best packed node that reached it, or 0 if the current search has
     * not reached it.
     */
    private int[] cameFrom; 
    private int[] clearedCells;
    private int targetX; 
    private int targetY;

    /**
     * Open set of the path search: a binary min-heap ordered by heuristic that holds at most 100
     * nodes.
     */
    private int[] heap = new int[100];
    private int heapSize;
    /**
     * Peak heap size of the last search; this class never reads it.
     */
    private int maxHeapSize;
    public final void release() {
        // After this, init and load must run again before draw or setTile.
        this.tileData = null;
        this.tileSheet = null;
        this.bufferGraphics = null;
        this.tileImages = null;
    }
    public final void init(Image tileSheet, int tileWidth, int tileHeight, int viewWidth, int viewHeight) {
        this.tileSheet = tileSheet;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        // Buffer size in pixels. The image is recreated only when it is missing or its size
        // changed, so repeated init calls with the same view reuse it.
        int width = this.viewWidth * this.tileWidth;
        int height = this.viewHeight * this.tileHeight;

        if (this.tileImages == null || this.tileImages[0].getWidth() != width
                || this.tileImages[0].getHeight() != height) {
            this.tileImages = new Image[1];
            this.tileImages[0] = Image.createImage(width, height);
            this.bufferGraphics = this.tileImages[0].getGraphics();
        }
    }

    /**
     * -1 marks the buffer as holding no tiles, so with clampX the next draw repaints it completely.
     */
    private void resetView() {
        this.viewStartX = -1;
        this.viewStartY = -1;
    }

    public final void setTile(int x, int y, byte tileValue) {
        // Writes the cell, then redraws it in the buffer only if it lies in the tile window
        // currently buffered; cells outside are drawn when scrolling brings them in.
        this.tileData[x + y * this.mapWidth] = tileValue;
        if (x < this.viewStartX || x >= this.viewStartX + this.viewWidth || y < this.viewStartY
                || y >= this.viewStartY + this.viewHeight) {
            return;
        }

        Graphics g = this.bufferGraphics;
        // Ring position of the cell inside the buffer, in pixels.
        int drawX = x % this.viewWidth * this.tileWidth;
        int drawY = y % this.viewHeight * this.tileHeight;
        g.setClip(drawX, drawY, this.tileWidth, this.tileHeight);

        // Tiles run left to right across the sheet and wrap onto the next sheet row. With 16 x 16
        // tiles on a 64 px sheet, value 5 gives offset 80, so x 16 and y 16. The sheet is drawn
        // shifted back by that amount so the clip shows just that tile.
        int row = tileValue * this.tileWidth;
        int tileX = drawX - row % this.tileSheet.getWidth();
        int tileY = drawY - row / this.tileSheet.getWidth() * this.tileHeight;
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        g.drawImage(this.tileSheet, tileX, tileY, 20);
    }

    // The back buffer holds viewWidth x viewHeight tiles and is used as a wrapping ring
    public final void draw(Graphics g, int screenX, int screenY, int viewX, int viewY) {
        // Clears a fixed 555 x 555 area of the target in black before the buffer copies are drawn.
        g.setColor(0x000000);
        g.fillRect(0, 0,  555, 555);
        // With clampX set a negative viewX is clamped to 0; otherwise it is wrapped into the map,
        // so -5 with a 220 px wide map becomes 215.
        if (clampX) {
            if (viewX < 0) {
                viewX = 0;
            }
        } else if (viewX < 0) {
            viewX = viewX % (mapWidth * tileWidth) + mapWidth * tileWidth;
        }
        
        if (clampY) {
            if (viewY < 0) {
                viewY = 0;
            }
        } else if (viewY < 0) {
            viewY = viewY % (mapHeight * tileHeight) + mapHeight * tileHeight;
        }
        
        // First visible tile and the pixel offset into it; viewX 37 with 16 px tiles gives tile 2
        // and offset 5.
        int startTileX = viewX / tileWidth;
        int startTileY = viewY / tileHeight;
        int offsetX = viewX % tileWidth;
        int offsetY = viewY % tileHeight;
        
        // How many tiles the view moved on each axis since the last draw.
        int deltaTileX = startTileX - viewStartX;
        int deltaTileY = startTileY - viewStartY;
        
        // The whole buffer is repainted on the first draw after load (with clampX) or after a jump
        // of more than one tile on either axis. A one-tile scroll takes the cheaper branch below,
        // and no movement redraws nothing.
        if ((viewStartX == -1 && clampX) || deltaTileX > 1 || deltaTileX < -1 || deltaTileY > 1 || deltaTileY < -1) {
            // Redraw the whole buffer in four parts around the ring seam
            Graphics g2 = bufferGraphics;
            // viewX - offsetX is a whole number of tiles, so after the modulo drawX is (startTileX
            // % viewWidth) * tileWidth, the buffer position of the first visible tile; drawY works
            // the same way.
            int drawX = viewX - offsetX;
            int drawY = viewY - offsetY;
            drawX = drawX % tileImages[0].getWidth();
            drawY = drawY % tileImages[0].getHeight();
            
            // The buffer is split at that position into up to four rectangles. With viewWidth 10
            // and startTileX 13, leftTiles is 3 and rightTiles is 7: map columns 13 to 19 go to
            // buffer columns 3 to 9, and columns 20 to 22 wrap to buffer columns 0 to 2. Rows
            // split the same way.
            int leftTiles = startTileX % viewWidth;
            int topTiles = startTileY % viewHeight;
            int rightTiles = viewWidth - leftTiles;
            int bottomTiles = viewHeight - topTiles;
            
            // In buffer terms the four calls fill the lower-right, upper-right, lower-left and
            // upper-left parts, each starting at the map tile that belongs there.
            drawRegion(g2, drawX, drawY, startTileX, startTileY, rightTiles, bottomTiles);
            drawRegion(g2, drawX, drawY - topTiles * tileHeight, startTileX, startTileY + bottomTiles, rightTiles, topTiles);
            drawRegion(g2, drawX - leftTiles * tileWidth, drawY, startTileX + rightTiles, startTileY, leftTiles, bottomTiles);
            drawRegion(g2, drawX - leftTiles * tileWidth, drawY - topTiles * tileHeight, startTileX + rightTiles, startTileY + bottomTiles, leftTiles, topTiles);
        } else if ((deltaTileX != 0) || (deltaTileY != 0)) {
            // Scrolled by one tile: redraw only the new column and/or row
            Graphics g2 = bufferGraphics;
            int shiftPixelX = 0;
            int shiftPixelY = 0;
            int shiftTileX = -1;
            int shiftTileY = -1;
            
            // The newly exposed column is the first visible one when scrolling left and the last
            // when scrolling right; -1 means no column changed. Rows are chosen the same way
            // below.
            if (startTileX < viewStartX) {
                shiftTileX = 0;
            } else if (startTileX > viewStartX) {
                shiftTileX = viewWidth - 1;
            }
            
            if (startTileY < viewStartY) {
                shiftTileY = 0;
            } else if (startTileY > viewStartY) {
                shiftTileY = viewHeight - 1;
            }
            

            if (shiftTileX != -1) {
                // Only the exposed column is drawn, top to bottom, at its ring position; drawY
                // wraps to 0 when it passes the buffer's bottom edge.
                int tileX = (startTileX + shiftTileX) % mapWidth;
                int drawX = viewX - offsetX + shiftTileX * tileWidth;
                int drawY = viewY - offsetY;
                drawX = drawX % tileImages[0].getWidth();
                drawY = drawY % tileImages[0].getHeight();
                
                int tileIndex = tileX + startTileY * mapWidth;
                // heightTiles counts the rows before the map's bottom edge. After that row,
                // tileIndex is reduced modulo mapWidth, which sends the next row back to row 0 of
                // the same column. With mapHeight 20, startTileY 15 and viewHeight 8, rows 15 to
                // 19 are followed by rows 0 to 2.
                int heightTiles = viewHeight;
                if (startTileY + heightTiles > mapHeight) {
                    heightTiles = mapHeight - startTileY;
                }
                
                for (int y = 0; y < viewHeight; y++) {
                    if (!clampY) {
                        tileIndex = tileIndex % tileData.length;
                    }
                    
                    int tileValue = tileData[tileIndex];
                    int sourceX = tileValue * tileWidth;
                    
                    g2.setClip(drawX, drawY, tileWidth, tileHeight);
                    int srcX = drawX - sourceX % tileSheet.getWidth();
                    int srcY = drawY - sourceX / tileSheet.getWidth() * tileHeight;
                    g2.drawImage(tileSheet, srcX, srcY, 20);
                    
                    tileIndex += mapWidth;
                    drawY += tileHeight;
                    if (drawY >= tileImages[0].getHeight()) {
                        drawY = 0;
                    }
                    
                    if (y == heightTiles - 1) {
                        tileIndex = tileIndex % mapWidth;
                    }
                }
            }
            
            if (shiftTileY != -1) {
                int tileY = (startTileY + shiftTileY) % mapHeight;
                int drawX = viewX - offsetX;
                int drawY = viewY - offsetY + shiftTileY * tileHeight;
                drawX = drawX % tileImages[0].getWidth();
                drawY = drawY % tileImages[0].getHeight();
                
                int tileIndex = startTileX + tileY * mapWidth;
                // The exposed row is handled the same way: after widthTiles cells, subtracting
                // mapWidth moves the index back to column 0 of that row, and drawX wraps at the
                // buffer's right edge.
                int widthTiles = viewWidth;
                if (startTileX + widthTiles > mapWidth) {
                    widthTiles = mapWidth - startTileX;
                }
                
                for (int x = 0; x < viewWidth; x++) {
                    if (!clampX) {
                        tileIndex = tileIndex % tileData.length;
                    }
                    
                    int tileValue = tileData[tileIndex];
                    int sourceX = tileValue * tileWidth;
                    
                    g2.setClip(drawX, drawY, tileWidth, tileHeight);
                    int srcX = drawX - sourceX % tileSheet.getWidth();
                    int srcY = drawY - sourceX / tileSheet.getWidth() * tileHeight;
                    g2.drawImage(tileSheet, srcX, srcY, 20);
                    
                    tileIndex++;
                    drawX += tileWidth;
                    if (drawX >= tileImages[0].getWidth()) {
                        drawX = 0;
                    }
                    
                    if (x == widthTiles - 1) {
                        tileIndex -= mapWidth;
                    }
                }
            }
        }
        
        // Recorded after painting, so the next call measures its scroll against this frame.
        viewStartX = startTileX;
        viewStartY = startTileY;
        
        // finalX and finalY are the buffer pixel of the first visible tile. Drawing the buffer at
        // screenX - offsetX - finalX puts that tile at screenX - offsetX, scrolled by the sub-tile
        // offset.
        int finalX = viewX - offsetX;
        int finalY = viewY - offsetY;
        finalX = finalX % tileImages[0].getWidth();
        finalY = finalY % tileImages[0].getHeight();
        
        // Four copies, shifted right and down by the buffer size (or by the map size times 11 when
        // that is smaller), place the wrapped parts of the ring after the seam, so the screen
        // shows the view in map order.
        g.drawImage(tileImages[0], screenX - offsetX - finalX, screenY - offsetY - finalY, 20);
        g.drawImage(tileImages[0], screenX - offsetX - finalX, screenY - offsetY - finalY + (tileImages[0].getHeight() < mapHeight * 11 ? tileImages[0].getHeight() : mapHeight * 11), 20);
        g.drawImage(tileImages[0], 
            screenX - offsetX - finalX + (tileImages[0].getWidth() < mapWidth * 11 ? tileImages[0].getWidth() : mapWidth * 11), 
            screenY - offsetY - finalY, 20);
        g.drawImage(tileImages[0], 
            screenX - offsetX - finalX + (tileImages[0].getWidth() < mapWidth * 11 ? tileImages[0].getWidth() : mapWidth * 11), 
            screenY - offsetY - finalY + (tileImages[0].getHeight() < mapHeight * 11 ? tileImages[0].getHeight() : mapHeight * 11), 20);

        // Leaves the target with a red colour and a 240 x 320 clip.
        g.setColor(0xff0000);
        g.setClip(0, 0, 240, 320);
    }

    private void drawRegion(Graphics g, int startX, int startY, int startTileX, int startTileY, int width, int height) {
        // Draws width x height tiles, starting at map tile (startTileX, startTileY), into the
        // buffer at (startX, startY), row by row. A region that runs past the map's right or
        // bottom edge is shortened by one tile on that axis. A cell whose lookup or drawing throws
        // is skipped without being drawn.
        if (startTileX + width > mapWidth) {
            width --;
        }
        if (startTileY + height > mapHeight) {
            height --;
        }
        
        int drawY = startY;
        int tileIndex = startTileX + startTileY * mapWidth;
        
        for (int y = 0; y < height; y++) {
            int drawX = startX;
            int cellIndex = tileIndex;
            
            for (int x = 0; x < width; x++) {
                try {
                    int tileValue = tileData[cellIndex];
                    int sourceX = tileValue * tileWidth;
                    
                    g.setClip(drawX, drawY, tileWidth, tileHeight);
                    int srcX = drawX - sourceX % tileSheet.getWidth();
                    int srcY = drawY - sourceX / tileSheet.getWidth() * tileHeight;
                    g.drawImage(tileSheet, srcX, srcY, 20);
                    
                    drawX += tileWidth;
                } catch (Exception e) {
                }
                
                cellIndex++;
            }
            
            drawY += tileHeight;
            tileIndex += mapWidth;
        }
    }

    public final void load(DataInputStream stream) throws Exception {
        // Two signed shorts give the width and then the height, followed by width * height tile
        // bytes in row-major order. The array is reused when its length already matches.
        this.mapWidth = stream.readShort();
        this.mapHeight = stream.readShort();

        if (this.tileData == null || this.tileData.length != this.mapWidth * this.mapHeight) {
            this.tileData = new byte[this.mapWidth * this.mapHeight];
        }
        for (int i = 0; i < this.mapWidth * this.mapHeight; i++) {
            this.tileData[i] = stream.readByte();
        }
        // Forgets the buffered window, so the next draw repaints everything when clampX is set.
        this.resetView();
    }

    public final void setCollision(byte[] collisionMap, int mask) {
        // The collision grid uses tileData's layout, one byte per map cell; the mask is truncated
        // to a byte.
        this.blockMap = collisionMap;
        this.blockMask = (byte) mask;
    }

    public final boolean sweepMove(int sourceX, int sourceY, int width, int height, int deltaX, int deltaY) {
        // Returns true when either axis was stopped; moveX and moveY hold the move the caller can
        // apply.
        return sweep(sourceX, sourceY, width, height, deltaX, deltaY, this.blockMap);
    }

    // Coordinates are fixed point, scaled by collisionShift; clips moveX/moveY at the first blocking tile
    private boolean sweep(int sourceX, int sourceY, int width, int height, int deltaX, int deltaY, byte[] collisionMap) {
        int tileIndex, cell, lastCell, fromEdge, toEdge, fromCell, toCell;
        // Box extent minus one unit, so sourceX + sweepWidth is the last position the box covers
        // rather than the first one past it.
        int sweepWidth = width - (1 << this.collisionShift);
        int sweepHeight = height - (1 << this.collisionShift);
        moveX = deltaX;
        moveY = deltaY;
        hitX = false;
        hitY = false;
        // Map size in collision units. The start is wrapped into it so the map behaves as if it
        // repeats: -5 in a 100-unit map becomes 95.
        int mapWidth = this.mapWidth * this.tileWidth << this.collisionShift;
        int mapHeight = this.mapHeight * this.tileHeight << this.collisionShift;
        if (sourceX < 0) {
            sourceX = sourceX % mapWidth;
            sourceX += mapWidth;
        } else if (sourceX >= mapWidth) {
            sourceX = sourceX % mapWidth;
        }
        if (sourceY < 0) {
            sourceY = sourceY % mapHeight;
            sourceY += mapHeight;
        } else if (sourceY >= mapHeight) {
            sourceY = sourceY % mapHeight;
        }
        // Horizontal pass: the leading edge is the left edge when moving left and the right edge
        // when moving right. Only when that edge enters a new tile column is the column scanned,
        // over every tile row the box spans.
        if (deltaX != 0) {
            fromEdge = sourceX;
            toEdge = sourceX + deltaX;
            if (deltaX > 0) {
                fromEdge += sweepWidth;
                toEdge += sweepWidth;
            }
            fromCell = fromEdge / this.tileWidth >> this.collisionShift;
            toCell = toEdge / this.tileWidth >> this.collisionShift;
            if (fromCell != toCell) {
                cell = sourceY / this.tileHeight >> this.collisionShift;
                lastCell = (sourceY + sweepHeight) / this.tileHeight >> this.collisionShift;
                // The column is wrapped with % mapWidth, and rows past the bottom wrap to the top
                // through the modulo at the end of the loop.
                tileIndex = toCell % this.mapWidth + cell * this.mapWidth;
                int gridSize = this.mapWidth * this.mapHeight;
                while(cell <= lastCell) {
 
                    byte collisionValue = (byte)(collisionMap[tileIndex] & this.blockMask);
                    if (collisionValue != 0) {
                        if (deltaX > 0) {
                            // Moving right, the box is placed so its right edge ends one unit
                            // before the blocking tile. With shift 0, 16 px tiles, width 8,
                            // sourceX 20 and deltaX 10, toCell is 2 and moveX becomes 32 - 7 - 20
                            // - 1 = 4, leaving the box at 24 to 31.
                            this.moveX = toCell * this.tileWidth - (sweepWidth >> this.collisionShift) - (sourceX >> this.collisionShift) - 1 << this.collisionShift;
                            this.hitX = true;
                            break;
                        }
                        if (deltaX < 0) {
                            // Moving left, the box snaps back to the left edge of its current
                            // tile: with shift 0 and 16 px tiles, sourceX 20 gives -20 % 16 = -4,
                            // so it stops at 16.
                            this.moveX = -sourceX % (this.tileWidth << this.collisionShift);
                            this.hitX = true;
                            break;
                        }
                    }
                   
                    ++cell;
                    if (tileIndex + this.mapWidth < gridSize) {
                        tileIndex += this.mapWidth;
                        continue;
                    }
                    tileIndex = (tileIndex + this.mapWidth) % gridSize;
                }
            }
        }
        // The vertical pass scans columns from the x position after the horizontal correction, so
        // a box stopped sideways is tested where it will actually be.
        if (deltaY != 0) {
            fromEdge = sourceY;
            toEdge = sourceY + deltaY;
            if (deltaY > 0) {
                fromEdge += sweepHeight;
                toEdge += sweepHeight;
            }
            fromCell = fromEdge / this.tileHeight >> this.collisionShift;
            toCell = toEdge / this.tileHeight >> this.collisionShift;
            if (fromCell != toCell) {
                cell = (sourceX + this.moveX) / this.tileWidth >> this.collisionShift;
                lastCell = (sourceX + this.moveX + sweepWidth) / this.tileWidth >> this.collisionShift;
                tileIndex = cell + toCell * this.mapWidth;
                int column = cell;
                int gridSize = this.mapWidth * this.mapHeight;
                while(cell <= lastCell) {
       
                    if (tileIndex >= gridSize) {
                        tileIndex %= gridSize;
                    }
                    byte collisionValue = (byte)(collisionMap[tileIndex] & this.blockMask);
                    if (collisionValue != 0) {
                        if (deltaY > 0) {
                            this.moveY = toCell * this.tileHeight - (sweepHeight >> this.collisionShift) - (sourceY >> this.collisionShift) - 1 << this.collisionShift;
                            this.hitY = true;
                            break;
                        }
                        if (deltaY < 0) {
                            this.moveY = -sourceY % (this.tileHeight << this.collisionShift);
                            this.hitY = true;
                            break;
                        }
                    }
                   
                    ++cell;
                    // column tracks the map column so the scan wraps from the right edge back to
                    // column 0 of the same row; an index past the grid end wraps to the top.
                    if (++column == this.mapWidth) {
                        column = 0;
                        tileIndex -= this.mapWidth;
                    }
                    ++tileIndex;
                }
            }
        }
        if (!this.hitX && !this.hitY) {
            return false;
        }
        return true;
    }

    /**
     * clearedCells stays all zero; each search starts by copying it over cameFrom to clear it.
     */
    public final void setSearchSize(int width, int height) {
        // Must precede findPath, and the collision map passed to findPath must be laid out with
        // this width.
        this.searchWidth = width;
        this.searchHeight = height;
        this.cameFrom = new int[width * height];
        this.clearedCells = new int[width * height];
        for (int i = 0; i < this.searchWidth * this.searchHeight; i++) {
            this.clearedCells[i] = 0;
        }
    }

    // A* search from (startX, startY) to (targetX, targetY); fills path from the target back and returns its length
    public final int findPath(byte[] collisionMap, int targetX, int targetY, int startX, int startY, int maxSteps,
            int[] path) {
        int moveCost = 0;
        int currentX = 0;
        int currentY = 0;
        int cellCount = this.searchWidth * this.searchHeight;
        // Clearing cameFrom marks every cell unreached. A packed node is never 0 because bit 16 is
        // always set, so 0 can mean unreached here and an empty heap in popHeap.
        System.arraycopy(this.clearedCells, 0, this.cameFrom, 0, cellCount);
        this.searchGrid = collisionMap;
        this.targetX = targetX;
        this.targetY = targetY;
        this.heapSize = 0;
        // The start goes through tryNode's checks too, so a blocked start pushes nothing and
        // yields 0.
        tryNode(startX, startY, 0, 0, 0);
        int result = 0;
        this.maxHeapSize = 0;
        int current;
        // At most maxSteps nodes are expanded; the loop also ends when the heap is empty.
        for (int i = 0; i < maxSteps && (current =this.popHeap()) != 0; i++) {
            
            currentX = current & 0xFF;
            currentY = current >> 8 & 0xFF;
            if (currentX == targetX && currentY == targetY) {
                result = current;
                break;
            }
            // Orthogonal steps cost 3 and diagonals 5. Direction codes: 0 up, 1 left, 2 right, 3
            // down, 4 up-left, 5 up-right, 6 down-left, 7 down-right.
            moveCost = current >> 20;
            int overflow = tryNode(currentX, currentY - 1, moveCost, 0, 3);
            overflow += tryNode(currentX - 1, currentY, moveCost, 1, 3);
            overflow += tryNode(currentX + 1, currentY, moveCost, 2, 3);
            overflow += tryNode(currentX, currentY + 1, moveCost, 3, 3);
            overflow += tryNode(currentX - 1, currentY - 1, moveCost, 4, 5);
            overflow += tryNode(currentX + 1, currentY - 1, moveCost, 5, 5);
            overflow += tryNode(currentX - 1, currentY + 1, moveCost, 6, 5);
            overflow += tryNode(currentX + 1, currentY + 1, moveCost, 7, 5);
            // A full heap ends the search without a result.
            if (overflow > 0) {
                break;
            }
        }
        if (result != 0) {
            int node = result;
            // Walks back from the target by reversing each stored direction and writes each
            // predecessor as u + (v << 8), so path runs from the cell before the target down to
            // the start. Start (2, 2) and target (4, 2) give path {514, 3 + 512 order reversed: 3
            // + 512, 2 + 512} and return 2; a target equal to the start returns 0.
            for (int u = targetX, v = targetY, index = 0;; index++) {
                if (u == startX && v == startY) {
                    return index;
                }
                int direction = node >> 17 & 0x7;
                int dX = ((direction == 1 || direction == 4 || direction == 6) ? 1 : 0) - ((direction == 2 || direction == 5
                        || direction == 7) ? 1 : 0);
                int dY = ((direction == 0 || direction == 4 || direction == 5) ? 1 : 0) - ((direction == 3 || direction == 6
                        || direction == 7) ? 1 : 0);
                u += dX;
                v += dY;
                node = this.cameFrom[v * this.searchWidth + u];
                path[index] = u + (v << 8);
            }
        }
        return 0;
    }

    // Returns 1 only when the open heap is full
    private int tryNode(int x, int y, int moveCost, int direction, int g) {
        // A cell is rejected when it lies outside the grid, when its grid value is positive, or
        // when its right-hand neighbour is blocked, so a node needs two free cells side by side.
        if (x < 0 || x > this.searchWidth - 1) {
            return 0;
        }
        if (y < 0 || y > this.searchHeight - 1) {
            return 0;
        }

        if (this.searchGrid[y * this.searchWidth + x] > 0) {
            return 0;
        }

        if (x < this.searchWidth - 1) {
            if (this.searchGrid[y * this.searchWidth + x + 1] > 0) {
                return 0;
            }
        }

        // A diagonal step also needs the two orthogonal cells beside the corner to be free (one of
        // them is the right-hand check above), so paths never cut a blocked corner; up-left into
        // (x, y) comes from (x + 1, y + 1) and checks (x, y + 1) here.
        if (direction == 4) {
            if (this.searchGrid[(y + 1) * this.searchWidth + x] > 0) {
                return 0;
            }
        } else if (direction == 5) {
            if (this.searchGrid[y * this.searchWidth + x - 1] > 0) {
                return 0;
            }
            if (this.searchGrid[(y + 1) * this.searchWidth + x] > 0) {
                return 0;
            }
        } else if (direction == 6) {
            if (this.searchGrid[(y - 1) * this.searchWidth + x] > 0) {
                return 0;
            }
        } else if (direction == 7) {
            if (this.searchGrid[y * this.searchWidth + x - 1] > 0) {
                return 0;
            }
            if (this.searchGrid[(y - 1) * this.searchWidth + x] > 0) {
                return 0;
            }
        }

        // A cell already reached is pushed again only when the new cost is strictly lower; the
        // older heap entry stays, but cameFrom keeps the better node.
        boolean visitNode = this.cameFrom[y * this.searchWidth + x] != 0;
        int gScore = moveCost + g;
        if (visitNode && gScore >= this.cameFrom[y * this.searchWidth + x] >> 20) {
            return 0;
        }

        // Packed node: x in bits 0-7, y in bits 8-15, a set bit 16, direction in bits 17-19, cost from bit 20
        int nodeValue = x + (y << 8) + 65536 + (direction << 17) + (gScore << 20);
        // cameFrom changes only if the push succeeded.
        if (pushHeap(nodeValue)) {
            this.cameFrom[y * this.searchWidth + x] = nodeValue;
            return 0;
        }
        return 1;
    }

    private int heuristic(int value) {
        // Coordinates come back through & 0xFF, so they must stay below 256.
        int x = value & 0xFF;
        int y = value >> 8 & 0xFF;
        int dist = value >> 20;
        int dx = Math.abs(this.targetX - x);
        int dy = Math.abs(this.targetY - y);
        int min = Math.min(dx, dy);
        // Priority is the cost so far plus an estimate using the same step costs: min(dx, dy)
        // diagonal steps at 5 and the rest at 3. For dx 4 and dy 1 this adds 3 * 3 + 5 = 14.
        return dist + 3 * (dy + dx - min * 2) + 5 * min;
    }

    private boolean pushHeap(int value) {
        // Appends at the end and sifts up, moving each parent with a larger priority down into the
        // gap. It returns false without change when 100 entries are already stored. Priorities are
        // recomputed from the packed value on every comparison.
        if (this.heapSize == this.heap.length) {
            return false;
        }
        this.heapSize++;
        int priority = this.heuristic(value);
        int currentIdx = this.heapSize - 1;
        while (currentIdx > 0 && this.heuristic(this.heap[(currentIdx - 1) / 2]) > priority) {
            this.heap[currentIdx] = this.heap[(currentIdx - 1) / 2];
            currentIdx = (currentIdx - 1) / 2;
        }
        this.heap[currentIdx] = value;
        this.maxHeapSize = Math.max(this.maxHeapSize, this.heapSize);
        return true;
    }

    private int popHeap() {
        // Removes the root and sifts the former last entry down, each time toward the child with
        // the smaller priority, stopping once the last entry's priority is below that child's; an
        // empty heap returns 0.
        if (this.heapSize == 0) {
            return 0;
        }
        int top = this.heap[0];
        this.heapSize--;
        int last = this.heap[this.heapSize];
        int currentIdx = 0;

        while (currentIdx * 2 + 1 < this.heapSize) {
            int leftChild = currentIdx * 2 + 1;
            if (leftChild + 1 < this.heapSize
                    && this.heuristic(this.heap[leftChild + 1]) < this.heuristic(this.heap[leftChild])) {
                ++leftChild;
            }
            if (this.heuristic(last) < this.heuristic(this.heap[leftChild])) {
                break;
            }

            this.heap[currentIdx] = this.heap[leftChild];
            currentIdx = leftChild;
        }
        this.heap[currentIdx] = last;
        return top;
    }
}
