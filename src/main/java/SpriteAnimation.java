/*
 * Decodes a packed sprite description and draws it. readFrames fills parallel arrays of cell
 * rectangles, multi-part sprites, animation tracks and cell maps from one byte block, and
 * readImages loads the SpriteSheet that the cells point into. Both must run before paint. paint
 * places a sprite's parts around its origin, recurses into parts that are themselves sprites, and
 * draws plain parts as clipped regions of the sheet's frame 0. Each field family is indexed by
 * cell, sprite or animation number, and header flag bits decide both the width of each stored
 * value and which of two arrays holds it.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Holds cell rectangles, sprites made of parts, animations and cell maps, all read from one binary
 * block.
 */
final class SpriteAnimation
{
  /**
   * Header flags of the last readFrames call; paint and the getters test bits 0x1000, 0x4000 and
   * 0x8000 to pick between the byte and short arrays.
   */
  private short flags;
  private short cellCount;
  /**
   * Cell arrays are parallel and indexed by cell number; x and y locate the cell inside the sprite
   * sheet image that paint draws from.
   */
  private short[] cellX;
  private short[] cellY;
  private short[] cellWidths;
  private short[] cellHeights;
  private short spriteCount;
  /**
   * Only one of originXShorts and originXBytes is allocated per read, so read them through
   * getOriginX.
   */
  private short[] originXShorts;
  private byte[] originXBytes;
  private byte[] originY;
  /**
   * Sprite bounding width and height, indexed by sprite; both stay 0 unless header bit 0x80 is
   * set, and paint uses them for mirroring and for the half-height shift.
   */
  short[] widths;
  short[] heights;
  private short[] partCount;
  /**
   * partIds[s][p] is a cell index, or a sprite index when partFlags[s][p] has bit 0x4.
   */
  private short[][] partIds;
  /**
   * For each of x and y, only the 8-bit or the 16-bit offset table is allocated, chosen by bit
   * 0x4000 for x and 0x8000 for y.
   */
  private short[][] partOffsets16;
  private byte[][] partOffsets8;
  private short[][] partOffsetsY16;
  private byte[][] partOffsetsY8;
  /**
   * Per-part flag bytes that paint XORs into the draw flags; all zero unless header bit 0x40 is
   * set.
   */
  private byte[][] partFlags;
  private short animCount;
  private short[] animLengths;
  /**
   * Animation tables share one length per animation, taken from animLengths.
   */
  short[][] animFrames;
  short[][] animOffsetsX;
  short[][] animOffsetsY;
  private short[][] animSteps;
  byte[][] animFlags;
  private short cellMapCount;
  /**
   * Row 0 is the identity map and rows 1 to cellMapCount come from the data, so there are
   * cellMapCount + 1 rows.
   */
  private short[][] cellMaps;
  private SpriteSheet image;

  /**
   * Drops the arrays of an earlier read so they are no longer referenced while readFrames
   * allocates new ones; cellMaps and image are replaced by readFrames and readImages themselves.
   */
  private void clearArrays()
  {
    this.cellX = null;
    this.cellY = null;
    this.cellWidths = null;
    this.cellHeights = null;
    this.widths = null;
    this.heights = null;
    this.originXShorts = null;
    this.originXBytes = null;
    this.originY = null;
    this.partIds = null;
    this.partOffsets16 = null;
    this.partOffsets8 = null;
    this.partOffsetsY16 = null;
    this.partOffsetsY8 = null;
    this.partFlags = null;
    this.animLengths = null;
    this.animFrames = null;
    this.animOffsetsX = null;
    this.animOffsetsY = null;
    this.animSteps = null;
    this.animFlags = null;
    this.partCount = null;
  }

  /**
   * Reads the block from offset strictly in stream order: cells, sprites, parts, animations, then
   * cell maps. Every read depends on the running offset, so each width flag must match the data.
   * Example with flags 0 and two cells: 2 header bytes, 1 count byte, and 2 bytes each for x, y,
   * width and height put the sprite count at offset + 11.
   */
  final void readFrames(byte[] data, int offset)
  {
    int cell = 0;
    clearArrays();

    // header flags select one- or two-byte encodings for the fields that follow
    short headerFlags = GameCanvas.readShort(data, offset);
    offset += 2;

    this.flags = headerFlags;

    // Bit 0x4 widens the cell count and the cell map entries to 16 bits.
    if ((headerFlags & 0x4) == 0)
    {
      this.cellCount = GameCanvas.readUnsignedByte(data, offset);
      offset++;
    }
    else
    {
      this.cellCount = GameCanvas.readShort(data, offset);
      offset += 2;
    }

    // Each cell has an x and y position plus a width and height.
    this.cellX = new short[this.cellCount];
    this.cellY = new short[this.cellCount];
    this.cellWidths = new short[this.cellCount];
    this.cellHeights = new short[this.cellCount];

    for (int i = 0; i < this.cellCount; i++)
    {
      if ((headerFlags & 0x1) == 0)
      {
        this.cellX[i] = GameCanvas.readUnsignedByte(data, offset);
        offset++;
      }
      else
      {
        this.cellX[i] = GameCanvas.readShort(data, offset);
        offset += 2;
      }
    }

    for (int i = 0; i < this.cellCount; i++)
    {
      if ((headerFlags & 0x2) == 0)
      {
        this.cellY[i] = GameCanvas.readUnsignedByte(data, offset);
        offset++;
      }
      else
      {
        this.cellY[i] = GameCanvas.readShort(data, offset);
        offset += 2;
      }
    }

    for (int i = 0; i < this.cellCount; i++)
    {
      if ((headerFlags & 1 << 8) == 0)
      {
        // One-byte widths and heights are cast to byte, so a stored 200 becomes -56, while the
        // one-byte positions above stay unsigned.
        this.cellWidths[i] = ((byte)GameCanvas.readUnsignedByte(data, offset));
        offset++;
      }
      else
      {
        this.cellWidths[i] = GameCanvas.readShort(data, offset);
        offset += 2;
      }
    }

    for (int i = 0; i < this.cellCount; i++)
    {
      if ((headerFlags & 1 << 9) == 0)
      {
        this.cellHeights[i] = ((byte)GameCanvas.readUnsignedByte(data, offset));
        offset++;
      }
      else
      {
        this.cellHeights[i] = GameCanvas.readShort(data, offset);
        offset += 2;
      }
    }

    // Bit 0x8 also sets the width of the animation frame values read later.
    if ((headerFlags & 0x8) == 0)
    {
      this.spriteCount = GameCanvas.readUnsignedByte(data, offset);
      offset++;
    }
    else
    {
      this.spriteCount = GameCanvas.readShort(data, offset);
      offset += 2;
    }

    // Bit 0x1000 chooses short origin-x values and also short animation x offsets.
    if ((headerFlags & 0x1000) == 0)
    {
      this.originXBytes = new byte[this.spriteCount];
    }
    else
    {
      this.originXShorts = new short[this.spriteCount];
    }

    this.originY = new byte[this.spriteCount];
    this.widths = new short[this.spriteCount];
    this.heights = new short[this.spriteCount];
    this.partCount = new short[this.spriteCount];
    this.partIds = new short[this.spriteCount][];
    this.partFlags = new byte[this.spriteCount][];

    if ((headerFlags & 0x4000) == 0)
    {
      this.partOffsets8 = new byte[this.spriteCount][];
    }
    else
    {
      this.partOffsets16 = new short[this.spriteCount][];
    }

    if ((headerFlags & 0x8000) == 0)
    {
      this.partOffsetsY8 = new byte[this.spriteCount][];
    }
    else
    {
      this.partOffsetsY16 = new short[this.spriteCount][];
    }

    // The width and height lists are present only with bit 0x80, and each is sized by bit 0x400 or
    // 0x800.
    if ((headerFlags & 0x80) != 0)
    {
      for (int i = 0; i < this.spriteCount; i++)
      {
        if ((headerFlags & 0x400) == 0)
        {
          this.widths[i] = ((byte)GameCanvas.readUnsignedByte(data, offset));
          offset++;
        }
        else
        {
          this.widths[i] = GameCanvas.readShort(data, offset);
          offset += 2;
        }
      }

      for (int i = 0; i < this.spriteCount; i++)
      {
        if ((headerFlags & 0x800) == 0)
        {
          this.heights[i] = ((byte)GameCanvas.readUnsignedByte(data, offset));
          offset++;
        }
        else
        {
          this.heights[i] = GameCanvas.readShort(data, offset);
          offset += 2;
        }
      }

    }

    // The one-byte origin x form is read signed, straight from the array.
    for (int i = 0; i < this.spriteCount; i++)
    {
      if ((headerFlags & 0x1000) == 0)
      {
        this.originXBytes[i] = data[offset];
        offset++;
      }
      else
      {
        this.originXShorts[i] = GameCanvas.readShort(data, offset);
        offset += 2;
      }
    }

    // Origin y is always one signed byte and has no two-byte form.
    for (int i = 0; i < this.spriteCount; i++)
    {
      this.originY[i] = data[offset];
      offset++;
    }

    // Each two-byte part count sizes that sprite's id, offset and flag arrays; the part data below
    // is then read table by table across all sprites, not sprite by sprite.
    for (int i = 0; i < this.spriteCount; i++)
    {
      this.partCount[i] = ((short)GameCanvas.readUnsignedShort(data, offset));
      offset += 2;
      this.partIds[i] = new short[this.partCount[i]];

      if ((headerFlags & 0x4000) == 0)
      {
        this.partOffsets8[i] = new byte[this.partCount[i]];
      }
      else
      {
        this.partOffsets16[i] = new short[this.partCount[i]];
      }

      if ((headerFlags & 0x8000) == 0)
      {
        this.partOffsetsY8[i] = new byte[this.partCount[i]];
      }
      else
      {
        this.partOffsetsY16[i] = new short[this.partCount[i]];
      }

      this.partFlags[i] = new byte[this.partCount[i]];
    }

    // Part flags, when bit 0x40 is set, come first among the per-part tables; without them no part
    // is a nested sprite and none changes the draw flags.
    if ((headerFlags & 0x40) != 0)
    {
      for (int i = 0; i < this.spriteCount; i++)
      {
        for (int j = 0; j < this.partCount[i]; j++)
        {
          this.partFlags[i][j] = data[offset];
          offset++;
        }
      }
    }

    // Part ids are always two bytes.
    for (int i = 0; i < this.spriteCount; i++)
    {
      for (int j = 0; j < this.partCount[i]; j++)
      {
        this.partIds[i][j] = GameCanvas.readShort(data, offset);
        offset += 2;
      }
    }

    for (int i = 0; i < this.spriteCount; i++)
    {
      for (int j = 0; j < this.partCount[i]; j++)
      {
        if ((headerFlags & 0x4000) == 0)
        {
          this.partOffsets8[i][j] = ((byte)GameCanvas.readUnsignedByte(data, offset));
          offset++;
        }
        else
        {
          this.partOffsets16[i][j] = GameCanvas.readShort(data, offset);
          offset += 2;
        }
      }
    }

    for (int i = 0; i < this.spriteCount; i++)
    {
      for (int j = 0; j < this.partCount[i]; j++)
      {
        if ((headerFlags & 0x8000) == 0)
        {
          this.partOffsetsY8[i][j] = ((byte)GameCanvas.readUnsignedByte(data, offset));
          offset++;
        }
        else
        {
          this.partOffsetsY16[i][j] = GameCanvas.readShort(data, offset);
          offset += 2;
        }
      }
    }

    // The animation count and each animation's length are single unsigned bytes, so each is at
    // most 255.
    this.animCount = GameCanvas.readUnsignedByte(data, offset);
    offset++;
    this.animLengths = new short[this.animCount];
    this.animFrames = new short[this.animCount][];
    this.animOffsetsX = new short[this.animCount][];
    this.animOffsetsY = new short[this.animCount][];
    this.animSteps = new short[this.animCount][];
    this.animFlags = new byte[this.animCount][];

    for (int i = 0; i < this.animCount; i++)
    {
      this.animLengths[i] = GameCanvas.readUnsignedByte(data, offset);
      offset++;
      this.animOffsetsX[i] = new short[this.animLengths[i]];
      this.animOffsetsY[i] = new short[this.animLengths[i]];
      this.animSteps[i] = new short[this.animLengths[i]];
      this.animFlags[i] = new byte[this.animLengths[i]];
      this.animFrames[i] = new short[this.animLengths[i]];
    }

    // Frame values use the same width as the sprite count, chosen by bit 0x8.
    for (int i = 0; i < this.animCount; i++)
    {
      for (int j = 0; j < this.animLengths[i]; j++)
      {
        if ((headerFlags & 0x8) == 0)
        {
          this.animFrames[i][j] = GameCanvas.readUnsignedByte(data, offset);
          offset++;
        }
        else
        {
          this.animFrames[i][j] = GameCanvas.readShort(data, offset);
          offset += 2;
        }
      }
    }

    // Steps are one unsigned byte each, and a stored 255 is kept as 0.
    for (int i = 0; i < this.animCount; i++)
    {
      for (int j = 0; j < this.animLengths[i]; j++)
      {
        this.animSteps[i][j] = GameCanvas.readUnsignedByte(data, offset);
        offset++;

        if (this.animSteps[i][j] == 255)
        {
          this.animSteps[i][j] = 0;
        }
      }
    }

    // Animation x and y offsets are present only with bit 0x20; one-byte values are read signed.
    if ((headerFlags & 0x20) != 0)
    {
      for (int i = 0; i < this.animCount; i++)
      {
        for (int j = 0; j < this.animLengths[i]; j++)
        {
          if ((headerFlags & 0x1000) == 0)
          {
            this.animOffsetsX[i][j] = data[offset];
            offset++;
          }
          else
          {
            this.animOffsetsX[i][j] = GameCanvas.readShort(data, offset);
            offset += 2;
          }
        }
      }

      for (int i = 0; i < this.animCount; i++)
      {
        for (int j = 0; j < this.animLengths[i]; j++)
        {
          if ((headerFlags & 0x2000) == 0)
          {
            this.animOffsetsY[i][j] = data[offset];
            offset++;
          }
          else
          {
            this.animOffsetsY[i][j] = GameCanvas.readShort(data, offset);
            offset += 2;
          }
        }
      }

    }

    // Animation flags are one signed byte per frame and present only with bit 0x40, the same bit
    // that enables part flags.
    if ((headerFlags & 0x40) != 0)
    {
      for (int i = 0; i < this.animCount; i++)
      {
        for (int j = 0; j < this.animLengths[i]; j++)
        {
          if ((headerFlags & 0x40) != 0)
          {
            this.animFlags[i][j] = data[offset];
            offset++;
          }
        }
      }

    }

    // The cell map count is one unsigned byte, so up to 255 cell maps.
    this.cellMapCount = GameCanvas.readUnsignedByte(data, offset);
    offset++;

    // One row more than the count makes room for the identity map in row 0; every row is cellCount
    // long.
    this.cellMaps = new short[this.cellMapCount + 1][];

    for (int i = 0; i < this.cellMaps.length; i++)
    {
      this.cellMaps[i] = new short[this.cellCount];
    }

    // cell map 0 maps every cell to itself
    while (cell < this.cellCount)
    {
      this.cellMaps[0][cell] = (short) cell;

      cell++;
    }

    // Stored maps fill rows 1 to cellMapCount, and each entry is as wide as the cell count under
    // bit 0x4.
    for (int i = 1; i <= this.cellMapCount; i++)
    {
      for (int j = 0; j < this.cellCount; j++)
      {
        if ((headerFlags & 0x4) == 0)
        {
          this.cellMaps[i][j] = GameCanvas.readUnsignedByte(data, offset);
          offset++;
        }
        else
        {
          this.cellMaps[i][j] = GameCanvas.readShort(data, offset);
          offset += 2;
        }
      }
    }
  }

  /**
   * Replaces the sheet with a new one loaded from data at offset, passing keepPalettes through to
   * SpriteSheet.load.
   */
  final void readImages(byte[] data, int offset, boolean keepPalettes)
  {
    this.image = new SpriteSheet();
    this.image.load(data, offset, keepPalettes);
  }

  /**
   * Draws sprite index with its origin at x, y. Bit 0x1 of drawFlags mirrors the sprite across its
   * width, and bit 0x2 raises it by half its height. Each part's flags toggle these bits for that
   * part.
   */
  final void paint(Graphics graphics, int index, int x, int y, int drawFlags)
  {
    // When mirrored, the origin is measured from the right edge. Example: x 100, width 20 and
    // origin x 4 give 96 unmirrored and 100 - 20 + 4 = 84 mirrored.
    int deltaX = (drawFlags & 0x1) == 0 ? x - getOriginX(index) : x - this.widths[index] + getOriginX(index);
    int deltaY = y - this.originY[index];

    if ((drawFlags & 0x2) != 0)
    {
      deltaY -= this.heights[index] >> 1;
    }

    final byte[] partFlagsRow = this.partFlags[index];
    final short[] rowPartIds = this.partIds[index];

    // Parts are drawn from last to first, so part 0 ends up on top.
    for (int i = this.partCount[index] - 1; i >= 0; i--)
    {
      final short partId = rowPartIds[i];
      int partX = (drawFlags & 0x1) == 0 ? deltaX + getPartOffset(index, i) : deltaX + this.widths[index] - getPartOffset(index, i);

      // A mirrored cell moves left by its own width, so its right edge lands where its left edge
      // would be. With the numbers above, part offset 6 and cell width 8: unmirrored 96 + 6 = 102
      // covers 102 to 110, and mirrored 84 + 20 - 6 - 8 = 90 covers 90 to 98.
      if ((drawFlags & 0x1) != 0 && (partFlagsRow[i] & 0x4) == 0)
      {
        partX -= this.cellWidths[partId];
      }

      int partY = deltaY + ((this.flags & 0x8000) == 0 ? this.partOffsetsY8[index][i] : this.partOffsetsY16[index][i]);

      // bit 0x4 marks a part that is itself a sprite
      if ((partFlagsRow[i] & 0x4) != 0)
      {
        // The part position becomes the nested sprite's origin point, and the XOR lets a part flag
        // cancel a flip inherited from its parent.
        paint(graphics, partId, partX, partY, drawFlags ^ partFlagsRow[i]);
        continue;
      }

      final int flagsRaw = drawFlags ^ partFlagsRow[i];

      // Only cell map 0, the identity map, is used here.
      final short cellIndex = this.cellMaps[0][partId];

      // Only bits 0x1 and 0x2 of the combined flags reach the drawing code.
      byte convertedFlags = 0;
      if ((flagsRaw & 0x1) != 0)
        convertedFlags |= 0x1;

      if ((flagsRaw & 0x2) != 0)
        convertedFlags |= 0x2;

      // Builds or selects sheet frame 0, the frame drawn below.
      this.image.setFrame(0);

      int W = this.cellWidths[cellIndex];
      int H = this.cellHeights[cellIndex];
      int X = this.cellX[cellIndex];
      int Y = this.cellY[cellIndex];

      final SpriteSheet r = this.image;

      // Cells wholly outside the sheet are skipped, and the rest are clamped to the sheet,
      // shrinking W or H when X or Y is negative; for example, X -3 with W 10 becomes X 0 with W
      // 7.
      if (X < r.width && Y < r.height && X + W > 0 && Y + H > 0)
      {
        if (X < 0)
        {
          W += X;
          X = 0;
        }

        if (Y < 0)
        {
          H += Y;
          Y = 0;
        }

        if (X + W >= r.width)
        {
          W = r.width - X;
        }

        if (Y + H >= r.height)
        {
          H = r.height - Y;
        }

        if (r.format == 32)
        {
          // These are the MIDP Sprite transform values: bit 0x1 gives TRANS_MIRROR (2), bit 0x2
          // gives TRANS_MIRROR_ROT180 (1), a vertical flip, and both give TRANS_ROT180 (3). An
          // anchor of 0 means top-left.
          final int spriteFlags = ((convertedFlags & 0x1) != 0 ? 2 : 0) | ((convertedFlags & 0x2) != 0 ? 1 : 0);

          graphics.drawRegion(r.frames[r.currentFrame], X, Y, W, H, spriteFlags, partX, partY, 0);
        }
        else
        {
          // Without region drawing, the clip limits output to the cell's W by H box, and the whole
          // frame is drawn shifted by -X, -Y so the cell's top-left corner lands on partX, partY.
          graphics.setClip(partX, partY, W, H);

          if ((convertedFlags & 0x1) == 0)
          {
            graphics.drawImage(r.frames[r.currentFrame], partX - X, partY - Y, 0);
          }
        }
      }


    }
  }

  /**
   * Reads whichever origin x array bit 0x1000 allocated; the byte form holds signed values.
   */
  private int getOriginX(int index)
  {
    return (this.flags & 0x1000) == 0 ? this.originXBytes[index] : this.originXShorts[index];
  }

  /**
   * Returns 0 for every sprite when header bit 0x80 was clear.
   */
  final int getWidth(int index)
  {
    return this.widths[index];
  }

  final int getHeight(int index)
  {
    return this.heights[index];
  }

  /**
   * Uses bit 0x4000 to pick the part x offset array, in the same way getOriginX uses bit 0x1000.
   */
  private int getPartOffset(int index, int partIndex)
  {
    return (this.flags & 0x4000) == 0 ? this.partOffsets8[index][partIndex] : this.partOffsets16[index][partIndex];
  }
}
