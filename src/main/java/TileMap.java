/*
 * Keeps a wrapping map of 8-pixel tiles and a wrapping off-screen buffer one tile larger than the
 * view. scroll repaints only the row or column that came into view, or the whole buffer after a
 * jump of two or more tiles, and draw copies the buffer to the screen in up to four clipped
 * pieces. load reads tile ids, animation mappings and, for each tile type, flags, quarter-tile
 * side bits and a byte script. countFlags and triggerTile run those scripts, which edit tile ids,
 * counters and sprites and repaint changed cells. initBuffer must run before load, which reads the
 * tileset size, and load before setBounds, which needs the map size.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
  /**
   * Highest checkpoint id taken so far; -1 lets id 0 count, and reset leaves it alone.
   */
  private int lastCheckpoint = -1;
  public int pixelX;
  public int pixelY;

  private GameLoop host;

  public int eventCount;
  public int markCount;
  public int score;
  public int triggerCount;
  public int eventArg;
  /**
   * -1 until a script's opcode 9 sets it; reset puts -1 back.
   */
  public int pendingTile = -1;

  public int delay;
  public boolean dirty;
  public boolean stopped;
  public Player eventListener;

  public Sprite[] sprites;

  public int pixelWidth;
  public int pixelHeight;

  private byte[] tileIds;    // Raw tile data from the level
  private int mapWidth;    // Width of tile data
  private int mapHeight;   // Height of tile data
  private TileType[] tileTypes;    // Type data for a tile ID

  private int curCol;
  private int curRow;

  private final int baseOffset;

  /**
   * horizontal scrolling offset inside the level.
   */
  public int offsetX;
  private boolean collided;
  private int minX;
  private int minY;
  private int maxX;
  private int maxY;
  private int[] animOffsets;

  public static Image tileset;

  private static Graphics bufferGraphics;   // Graphics object wrapping the off-screen buffer
  private static int tilesPerRow;                     // Number of tiles across in the tileset
  private static Image buffer;   // Off-screen buffer (window plus 1 tile)
  private int viewWidth;
  private int viewHeight;
  /**
   * Map tile shown at the view's top-left corner, kept within minX..maxX and minY..maxY.
   */
  private int viewTileX;
  private int viewTileY;

  /**
   * Buffer cell (in tiles) that holds viewTileX/viewTileY, so the buffer is a ring and scrolling
   * moves this origin instead of copying pixels.
   */
  private int scrollX;
  private int scrollY;
  private int viewCols;
  private int viewRows;
  private int blankTile;

  public static void initBuffer(int screenWidth, int screenHeight) {
    // Tiles needed to cover the screen plus one spare for partial tiles, in pixels: a width of 176
    // gives (181>>3)+1 = 23 tiles, so 184 pixels; setBounds works out viewCols the same way.
    int bufferWidth = (screenWidth +5 >>3) +1 << 3;
    int bufferHeight = (screenHeight +5 >>3) +1 << 3;
    buffer = Image.createImage(bufferWidth, bufferHeight);
    bufferGraphics = buffer.getGraphics();
    tileset = GMIDlet.images[7];
    tilesPerRow = tileset.getWidth() >>3;
  }

  /**
   * Non-negative remainder, so wrap(-3, 10) is 7; mod must be positive, and the loop adds mod once
   * for each multiple that value lies below zero.
   */
  public static int wrap(int value, int mod) {
    while (value < 0)
      value += mod;
    if (value >= mod)
      value %= mod;
    return value;
  }

  public TileMap(GameLoop host, int width, int height) {
    baseOffset = 0;
    this.host = host;
    viewWidth = width;
    viewHeight = height;
  }

  /** Adjust the scrolling display
   *
   * @param x1  Horizontal view position in pixels
   * @param y1  Vertical view position in pixels
   * @return true if the off-screen buffer was updated
   */

  public boolean scroll(int x1, int y1) {
    // offsetX shifts only the horizontal position into level coordinates.
    x1 += offsetX;
    int oldViewX = viewTileX;
    int oldViewY = viewTileY;
    viewTileX = x1 >> 3;    // Determine current location in level
    viewTileY = y1 >> 3;

    if (viewTileX < minX)    // Verify location is valid
      viewTileX = minX;
    if (viewTileY < minY)
      viewTileY = minY;
    if (viewTileX > maxX)
      viewTileX = maxX;
    if (viewTileY > maxY)
      viewTileY = maxY;

    // Worked out after clamping, so pressing against a level edge gives zero and skips redrawing.
    int diffX = viewTileX - oldViewX;    // Determine amount to scroll
    int diffY = viewTileY - oldViewY;
    if (diffX == 0 && diffY == 0)    // Still on the same tile:
      return false;    // nothing to redraw

    int xEnd = viewTileX + viewCols;
    int yEnd = viewTileY + viewRows;
    // Redraw the buffer from scratch if we moved by more than one tile
    if (Math.abs(diffX) >= 2 || Math.abs(diffY) >= 2) {
      scrollX = 0;
      scrollY = 0;
      for (int y = viewTileY; y < yEnd; y++) {
        for (int x = viewTileX; x < xEnd; x++)
          drawTile(x, y);
      }

    } else {
      // Moves the ring origin with the view: with viewCols 23, scrollX 22 and diffX +1 it wraps to
      // 0. A diagonal step then repaints both the new row and the new column below.
      scrollX = wrap(scrollX + diffX, viewCols);
      scrollY = wrap(scrollY + diffY, viewRows);
      if (diffY > 0) {
        for (int x = viewTileX; x < xEnd; x++)
          drawTile(x, yEnd - 1);
      }
      if (diffY < 0) {
        for (int x = viewTileX; x < xEnd; x++)
          drawTile(x, viewTileY);
      }
      if (diffX > 0) {
        for (int y = viewTileY; y < yEnd; y++)
          drawTile(xEnd - 1, y);
      }
      if (diffX < 0) {
        for (int y = viewTileY; y < yEnd; y++)
          drawTile(viewTileX, y);
      }
    }
    return true;
  }

  /** Draws the visible part of the wrapping off-screen buffer to the screen
   * @param x1  Horizontal view position in pixels
   * @param y1  Vertical view position in pixels
   */
  public void draw(int x1, int y1) {

    x1 += offsetX;
    Graphics g = GMIDlet.screen;
    // Pixel offset of the view inside its first tile, which is 0 to 7 unless the view was clamped.
    int x = x1 - (viewTileX <<3);
    int y = y1 - (viewTileY <<3);
    int viewX = x;
    int viewY = y;
    // The view's origin sits at buffer pixel x + scrollX*8, so this is the room left before the
    // buffer's right edge: with viewCols 23, scrollX 20 and x 3, n = 24 - 3 = 21 and r = viewWidth
    // - 21 comes from the buffer's left side.
    int n = Math.min(viewWidth, (viewCols - scrollX << 3) - x);    // # pixels before the buffer wraps horizontally
    int m = Math.min(viewHeight, (viewRows - scrollY << 3) - y);    // # pixels before the buffer wraps vertically
    int r = viewWidth - n;   // # pixels taken from the horizontally wrapped part
    int t = viewHeight - m;   // # pixels taken from the vertically wrapped part
    if (n > 0 && m > 0) {
      // Part not wrapped on either axis
      g.setClip(0, 0, n, m);
      g.drawImage(buffer, -(viewX + (scrollX << 3)), -(viewY + (scrollY << 3)), Graphics.TOP | Graphics.LEFT);
    }
    if (r > 0 && m > 0) {
      // Part wrapped horizontally
      g.setClip(n, 0, r, m);
      // The buffer's left edge lands at screen column n, carrying on where the first piece ended.
      g.drawImage(buffer, n, -(viewY + (scrollY << 3)), Graphics.TOP | Graphics.LEFT);
    }
    if (n > 0 && t > 0) {
      // Part wrapped vertically
      g.setClip(0, m, n, t);
      g.drawImage(buffer, -(viewX + (scrollX << 3)), m, Graphics.TOP | Graphics.LEFT);
    }
    if (r > 0 && t > 0) {
      // Part wrapped on both axes
      g.setClip(n, m, r, t);
      g.drawImage(buffer, n, m, Graphics.TOP | Graphics.LEFT);
    }
  }

  private void drawTile(int tileX, int tileY) {
    // Map coordinates wrap, so the level repeats the map in both directions.
    int type = toUnsigned(tileIds[wrap(tileX, mapWidth)
            + wrap(tileY, mapHeight) * mapWidth]);
    int bufOffsetX = wrap(tileX - viewTileX + scrollX, viewCols) << 3;
    int bufOffsetY = wrap(tileY - viewTileY + scrollY, viewRows) << 3;

    // Types 1 and 2 use tileset cells 0 and 1; an animated type t uses animOffsets[t-3]+2, and
    // since load stores blk-3 there, a block blk uses cell blk-1 like a plain type would.
    int baseType = type - 1;
    if (type == 0)
      baseType = blankTile;
    else if (type > 2)
      baseType = animOffsets[type - 3] + 2;

    // Clip to the single 8x8 cell so drawing the whole tileset image paints only the chosen tile;
    // a blank tile is filled, so no tile drawn there before stays in the buffer.
    bufferGraphics.setClip(bufOffsetX, bufOffsetY, 8, 8);
    if (type != 0)
      bufferGraphics.drawImage(tileset, bufOffsetX - ((baseType % tilesPerRow) << 3),
          bufOffsetY - ((baseType / tilesPerRow) << 3), Graphics.TOP
              | Graphics.LEFT);
    else
      bufferGraphics.fillRect(bufOffsetX, bufOffsetY, 8, 8);
  }

  private void drawCellIfVisible(int col, int row) {
    // A map cell stands for each of its repeats; the one at or after the view origin is checked.
    col = viewTileX + wrap(col - viewTileX, mapWidth);
    row = viewTileY + wrap(row - viewTileY, mapHeight);
    // With viewTileX 100, mapWidth 64 and col 40, col becomes 100 + wrap(-60, 64) = 104, drawn
    // only if viewCols is over 4.
    if (col >= viewTileX + viewCols)
      return;
    if (row >= viewTileY + viewRows)
      return;
    drawTile(col, row);
  }

  public int countFlags(Sprite sprite, boolean collect) {
    int res = 0;
    // Case 14 in TileType.run reads this flag while the loop below runs scripts.
    collided = false;
    int x1 = (sprite.getX() + offsetX - sprite.getLeftExtent()) >>3;
    int x2 = (sprite.getX() + offsetX + sprite.getRightExtent()) >>3;
    int y1 = (sprite.getY() - sprite.getTopExtent()) >>3;
    int y2 = (sprite.getY() + sprite.getBottomExtent()) >>3;
    // Same edges in 4-pixel quarter-tile units, matching the 2x2 quarters of each tile.
    int qx1 = (sprite.getX() + offsetX - sprite.getLeftExtent()) >>2;
    int qx2 = (sprite.getX() + offsetX + sprite.getRightExtent()) >>2;
    int qy1 = (sprite.getY() - sprite.getTopExtent()) >>2;
    int qy2 = (sprite.getY() + sprite.getBottomExtent()) >>2;

    for (int x = x1; x <= x2; x++) {
      for (int y = y1; y <= y2; y++) {
        if (inBounds(x, y)) {
          // Scripts act on curCol/curRow, so these must be set before run.
          curCol = wrap(x, mapWidth);
          curRow = wrap(y, mapHeight);
          int type = toUnsigned(tileIds[curRow * mapWidth + curCol]);
          TileType tile = tileTypes[type];
          // With collect true, only flags are gathered and no script runs.
          if (!collect)
            tile.run();

          if (tile.sides != 0) {
            // Each 2-bit group holds the flags of one quarter of the tile
            int dx = x << 1;
            int dy = y << 1;
            int bounds = tile.sides;
            if (dy >= qy1 && dy <= qy2 && dx >= qx1 && dx <= qx2)
              res |= bounds & 0x03;
            bounds >>= 2;
            if (dy >= qy1 && dy <= qy2 && dx + 1 >= qx1 && dx + 1 <= qx2)
              res |= bounds & 0x03;
            bounds >>= 2;
            if (dy + 1 >= qy1 && dy + 1 <= qy2 && dx >= qx1 && dx <= qx2)
              res |= bounds & 0x03;
            bounds >>= 2;
            if (dy + 1 >= qy1 && dy + 1 <= qy2 && dx + 1 >= qx1
                && dx + 1 <= qx2)
              res |= bounds & 0x03;
          } else {
            res |= tile.flags;
          }
        }
      }
    }
    // Added to the sprite's flags and never cleared here, so flags build up until the sprite
    // clears them.
    sprite.tileFlags |= res;
    return res;
  }

  public void reset() {
    eventCount = 0;
    markCount = 0;
    pendingTile = -1;
    score = 0;
    triggerCount = 0;
    dirty = false;
    stopped = false;
    delay = 0;
  }

  public void load(DataInputStream in) throws IOException {
    // Read each tile's ID
    mapWidth = in.readShort();
    mapHeight = in.readShort();
    tileIds = new byte[mapWidth * mapHeight];
    in.readFully(tileIds);
    int animCount = toUnsigned(in.readByte());
    int animSize = toUnsigned(in.readByte()) + 1;
    // Number of 8x8 cells in the tileset.
    blankTile = (tileset.getWidth() * tileset.getHeight()) >> 6;

    animOffsets = new int[animSize];
    for (int n = animCount; n > 0; n--) {
      int blk = in.readShort();
      int ty = toUnsigned(in.readByte());
      // Animated types start at 3, so the type byte must be between 3 and animSize + 2.
      animOffsets[ty - 3] = blk - 3;
    }

    byte defaultFlags = in.readByte();
    // Valid tile ids are 0 to animSize + 2; types 0 to 2 get no flags, while every other type
    // starts with defaultFlags.
    tileTypes = new TileType[animSize + 3];
    for (int i = tileTypes.length - 1; i >= 0; i--) {
      tileTypes[i] = new TileType();
      tileTypes[i].flags = defaultFlags;
    }
    tileTypes[0].flags = 0;
    tileTypes[1].flags = 0;
    tileTypes[2].flags = 0;

    for (int n = in.readShort(); n-- > 0;) {
      TileType tileType = tileTypes[toUnsigned(in.readByte())];
      tileType.flags = in.readByte();
    }

    for (int n = in.readShort(); n-- > 0;) {
      TileType tileType = tileTypes[toUnsigned(in.readByte())];
      tileType.sides = in.readByte();
    }

    for (int n = in.readShort(); n-- > 0;) {
      // The length byte counts the type byte that follows, so the script has one byte less; the
      // type is read next and the script bytes after it.
      byte data[] = new byte[in.readByte() - 1];
      TileType tileType = tileTypes[toUnsigned(in.readByte())];
      tileType.script = data;
      in.readFully(data);
    }
  }

  public void setBounds(int minCol, int minRow, int maxCol, int maxRow) {
    // Bounds count whole map repeats: minCol 0, maxCol 2 and mapWidth 64 give 128 tiles, so 1024
    // pixels.
    int width = (maxCol - minCol) * mapWidth;
    int height = (maxRow - minRow) * mapHeight;
    pixelWidth = width << 3;
    pixelHeight = height << 3;
    viewCols = (viewWidth +5 >>3) +1;
    viewRows = (viewHeight +5 >>3) +1;
    if (viewCols > width)
      viewCols = width;
    if (viewRows > height)
      viewRows = height;
    minX = minCol * mapWidth;
    minY = minRow * mapHeight;
    // The last start column that keeps the view's right edge inside the bounds; inBounds adds
    // viewCols back to get the far edge.
    maxX = maxCol * mapWidth - viewCols;
    maxY = maxRow * mapHeight - viewRows;
    // Far away, so the next scroll redraws the whole buffer
    viewTileX = -1073741824;
  }

  private boolean inBounds(int col, int row) {
    if (col < minX || col >= maxX + viewCols)
      return false;
    if (row < minY || row >= maxY + viewRows)
      return false;
    return true;
  }

  public static int toUnsigned(byte data) {
    // For example -1 becomes 255, so ids above 127 index the arrays correctly.
    if (data < 0)
      return data + 256;
    else
      return data;
  }

  /**
   * Runs the script of the tile under a pixel point given in view coordinates.
   */
  public void triggerTile(int x, int y) {
    x += offsetX;
    curCol = wrap(x >> 3, mapWidth);
    curRow = wrap(y >> 3, mapHeight);
    tileTypes[toUnsigned(tileIds[curRow * mapWidth + curCol])].run();
  }

  public int collectSpecialTiles(short[] data, int x1, int x2, int y1, int y2) {
    int n = 0;
    int xs = offsetX + x1 >> 3;
    int xe = offsetX + x2 >> 3;
    int ys = y1 >> 3;
    int ye = y2 >> 3;
    for (int y = ys; y <= ye; y++) {
      for (int x = xs; x <= xe; x++) {
        if (!inBounds(x, y))
          continue;
        int id = toUnsigned(tileIds[wrap(y, mapHeight) * mapWidth + wrap(x, mapWidth)]);
        // Bit 0x80 marks a special tile; each one adds the level-pixel centre of the tile as an
        // x,y pair.
        if ((tileTypes[id].flags & 0x80) != 0) {
          data[n++] = (short) ((x << 3) + 4);
          data[n++] = (short) ((y << 3) + 4);
          // Stops once data is full, so its length must be even; the result counts pairs.
          if (n == data.length)
            return n >> 1;
        }
      }
    }
    return n >> 1;
  }

  private class TileType {
    public byte flags;
    public byte sides;
    public byte[] script;

    /**
     * Reads opcodes in order, each taking its operand bytes through ++p. Operands are signed
     * bytes, and an unknown opcode is skipped with no operands read.
     */
    public void run() {
      if (script == null)
        return;
      for (int p = 0; p < script.length; p++)
      {
        switch (script[p]) {
          case 0:
            // Opcodes 0, 1 and 8 clear the current cell and redraw it if it is on screen.
            tileIds[curRow * mapWidth + curCol] = 0;
            eventCount++;
            drawCellIfVisible(curCol, curRow);
            break;
          case 1:
            tileIds[curRow * mapWidth + curCol] = 0;
            markCount++;
            eventArg = script[++p];
            drawCellIfVisible(curCol, curRow);
            break;
          case 2:
            dirty = true;
            tileIds[curCol + curRow * mapWidth] = script[++p];
            drawCellIfVisible(curCol, curRow);
            break;
          case 3:
            dirty = true;
            // Two big-endian 16-bit map coordinates, then the new tile id, at any cell rather than
            // the current one.
            int px = (script[++p] & 0xff) << 8 | (script[++p] & 0xff);
            int py = (script[++p] & 0xff) << 8 | (script[++p] & 0xff);
            tileIds[px + py * mapWidth] = script[++p];
            drawCellIfVisible(px, py);
            continue;
          case 4:
            stopped = true;
            break;
          case 8:
            tileIds[curRow * mapWidth + curCol] = 0;
            score += script[++p] * 100;
            drawCellIfVisible(curCol, curRow);
            break;
          case 9:
            pendingTile = script[++p];
            break;
          case 12:
            // The operand indexes sprites; that sprite restarts at the centre of the current cell.
            Sprite s = sprites[script[++p]];
            s.reset();
            s.setPosition((curCol << 3) + 4,
                (curRow << 3) + 4);
            s.setActive(true);
            s.start();
            s.update();
            break;
          case 13:
            delay = script[++p] * 10;
            break;
          case 14:
            // When collided is set, the operand is skipped so the next opcode is still read in the
            // right place.
            if (!collided) {
              int id = script[++p];
            if (id > lastCheckpoint) {
              lastCheckpoint = id;
              pixelX = (curCol << 3) + 4;
              pixelY = (curRow << 3) + 4;
            }
            } else {
              p++;
            }
            break;
        }
      }
    }

  }
}
