import javax.microedition.lcdui.Graphics;

/**
 * Holds cell rectangles, sprites made of parts, animations and keyframes, all read from one binary
 * block.
 */
final class SpriteAnimation
{
  private short flags;
  private short cellCount;
  private short[] posX;
  private short[] posY;
  private short[] cellFrame;
  private short[] cellFlags;
  private short spriteCount;
  private short[] originXShorts;
  private byte[] originXBytes;
  private byte[] originY;
  short[] widths;
  short[] heights;
  private short[] partCount;
  private short[][] partIds;
  private short[][] partOffsets16;
  private byte[][] partOffsets8;
  private short[][] partOffsetsY16;
  private byte[][] partOffsetsY8;
  private byte[][] partFlags;
  private short animCount;
  private short[] animLengths;
  short[][] animFrames;
  short[][] animDelays;
  short[][] animDurations;
  private short[][] animSteps;
  byte[][] animFlags;
  private short keyframeCount;
  private short[][] keyframes;
  private SpriteSheet image;

  /**
   * Clears the old tables before a reload so no stale arrays stay reachable.
   */
  private void clearArrays()
  {
    this.posX = null;
    this.posY = null;
    this.cellFrame = null;
    this.cellFlags = null;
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
    this.animDelays = null;
    this.animDurations = null;
    this.animSteps = null;
    this.animFlags = null;
    this.partCount = null;
  }

  final void readFrames(byte[] data, int offset)
  {
    int cell = 0;
    clearArrays();

    // header flags select one- or two-byte encodings for the fields that follow
    short headerFlags = GameCanvas.readShort(data, offset);
    offset += 2;

    this.flags = headerFlags;

    // Bit 0x4 widens the cell count and the keyframe entries to 16 bits.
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

    // Each cell has an x and y position plus a width and height; paint() reads cellFrame as the
    // width and cellFlags as the height.
    this.posX = new short[this.cellCount];
    this.posY = new short[this.cellCount];
    this.cellFrame = new short[this.cellCount];
    this.cellFlags = new short[this.cellCount];

    for (int i = 0; i < this.cellCount; i++)
    {
      if ((headerFlags & 0x1) == 0)
      {
        this.posX[i] = GameCanvas.readUnsignedByte(data, offset);
        offset++;
      }
      else
      {
        this.posX[i] = GameCanvas.readShort(data, offset);
        offset += 2;
      }
    }

    for (int i = 0; i < this.cellCount; i++)
    {
      if ((headerFlags & 0x2) == 0)
      {
        this.posY[i] = GameCanvas.readUnsignedByte(data, offset);
        offset++;
      }
      else
      {
        this.posY[i] = GameCanvas.readShort(data, offset);
        offset += 2;
      }
    }

    for (int i = 0; i < this.cellCount; i++)
    {
      if ((headerFlags & 1 << 8) == 0)
      {
        // In one-byte mode this casts to byte, so values from 128 up become negative.
        this.cellFrame[i] = ((byte)GameCanvas.readUnsignedByte(data, offset));
        offset++;
      }
      else
      {
        this.cellFrame[i] = GameCanvas.readShort(data, offset);
        offset += 2;
      }
    }

    for (int i = 0; i < this.cellCount; i++)
    {
      if ((headerFlags & 1 << 9) == 0)
      {
        this.cellFlags[i] = ((byte)GameCanvas.readUnsignedByte(data, offset));
        offset++;
      }
      else
      {
        this.cellFlags[i] = GameCanvas.readShort(data, offset);
        offset += 2;
      }
    }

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

    // Bit 0x1000 chooses short origin-x values and also short animation delays.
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

    // Widths and heights are present only when bit 0x80 is set; otherwise they stay 0.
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

    // One-byte origins are read signed, straight from data.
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

    for (int i = 0; i < this.spriteCount; i++)
    {
      this.originY[i] = data[offset];
      offset++;
    }

    for (int i = 0; i < this.spriteCount; i++)
    {
      // Part counts are always two bytes wide, whatever the flags say.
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

    // Bit 0x40 controls part flags here and animation flags further on; without it every flag is
    // 0.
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

    // There are at most 255 animations and each one has at most 255 steps.
    this.animCount = GameCanvas.readUnsignedByte(data, offset);
    offset++;
    this.animLengths = new short[this.animCount];
    this.animFrames = new short[this.animCount][];
    this.animDelays = new short[this.animCount][];
    this.animDurations = new short[this.animCount][];
    this.animSteps = new short[this.animCount][];
    this.animFlags = new byte[this.animCount][];

    for (int i = 0; i < this.animCount; i++)
    {
      this.animLengths[i] = GameCanvas.readUnsignedByte(data, offset);
      offset++;
      this.animDelays[i] = new short[this.animLengths[i]];
      this.animDurations[i] = new short[this.animLengths[i]];
      this.animSteps[i] = new short[this.animLengths[i]];
      this.animFlags[i] = new byte[this.animLengths[i]];
      this.animFrames[i] = new short[this.animLengths[i]];
    }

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

    for (int i = 0; i < this.animCount; i++)
    {
      for (int j = 0; j < this.animLengths[i]; j++)
      {
        this.animSteps[i][j] = GameCanvas.readUnsignedByte(data, offset);
        offset++;

        // A stored step of 255 is read as 0.
        if (this.animSteps[i][j] == 255)
        {
          this.animSteps[i][j] = 0;
        }
      }
    }

    // Delays and durations are present only with bit 0x20; one-byte values are read signed.
    if ((headerFlags & 0x20) != 0)
    {
      for (int i = 0; i < this.animCount; i++)
      {
        for (int j = 0; j < this.animLengths[i]; j++)
        {
          if ((headerFlags & 0x1000) == 0)
          {
            this.animDelays[i][j] = data[offset];
            offset++;
          }
          else
          {
            this.animDelays[i][j] = GameCanvas.readShort(data, offset);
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
            this.animDurations[i][j] = data[offset];
            offset++;
          }
          else
          {
            this.animDurations[i][j] = GameCanvas.readShort(data, offset);
            offset += 2;
          }
        }
      }

    }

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

    // The keyframe count is one unsigned byte, so up to 255 keyframes.
    this.keyframeCount = GameCanvas.readUnsignedByte(data, offset);
    offset++;

    // There is one slot more than stored, because slot 0 is the identity map built below.
    this.keyframes = new short[this.keyframeCount + 1][];

    for (int i = 0; i < this.keyframes.length; i++)
    {
      this.keyframes[i] = new short[this.cellCount];
    }

    // keyframe 0 maps every cell to itself
    while (cell < this.cellCount)
    {
      this.keyframes[0][cell] = (short) cell;

      cell++;
    }

    for (int i = 1; i <= this.keyframeCount; i++)
    {
      for (int j = 0; j < this.cellCount; j++)
      {
        if ((headerFlags & 0x4) == 0)
        {
          this.keyframes[i][j] = GameCanvas.readUnsignedByte(data, offset);
          offset++;
        }
        else
        {
          this.keyframes[i][j] = GameCanvas.readShort(data, offset);
          offset += 2;
        }
      }
    }
  }

  final void readImages(byte[] data, int offset, boolean keepAlphaRows)
  {
    this.image = null;
    this.image = new SpriteSheet();
    this.image.load(data, offset, keepAlphaRows);
  }

  /**
   * drawFlags bit 0x1 mirrors horizontally around the sprite width; bit 0x2 shifts the sprite up
   * by half its height.
   */
  final void paint(Graphics graphics, int index, int x, int y, int drawFlags)
  {
    int deltaX = (drawFlags & 0x1) == 0 ? x - getOriginX(index) : x - this.widths[index] + getOriginX(index);
    int deltaY = y - this.originY[index];

    if ((drawFlags & 0x2) != 0)
    {
      deltaY -= this.heights[index] >> 1;
    }

    final byte[] partFlagsRow = this.partFlags[index];
    final short[] rowPartIds = this.partIds[index];

    // Parts are drawn last to first, so the earlier parts end up on top.
    for (int i = this.partCount[index] - 1; i >= 0; i--)
    {
      final short partId = rowPartIds[i];
      int tempX = (drawFlags & 0x1) == 0 ? deltaX + getPartOffset(index, i) : deltaX + this.widths[index] - getPartOffset(index, i);

      if ((drawFlags & 0x1) != 0 && (partFlagsRow[i] & 0x4) == 0)
      {
        // When mirrored, x is moved left by the cell width so the cell's right edge lands on the
        // mirrored offset.
        tempX -= this.cellFrame[partId];
      }

      int tempY = deltaY + ((this.flags & 0x8000) == 0 ? this.partOffsetsY8[index][i] : this.partOffsetsY16[index][i]);

      // bit 0x4 marks a part that is itself a sprite
      if ((partFlagsRow[i] & 0x4) != 0)
      {
        // Child sprites use the XOR of the parent and part flags, so a mirrored part inside a
        // mirrored sprite is drawn unmirrored.
        paint(graphics, partId, tempX, tempY, drawFlags ^ partFlagsRow[i]);
        continue;
      }

      final int flagsRaw = drawFlags ^ partFlagsRow[i];

      // Only keyframe 0, the identity map, is used here.
      final short realIndex = this.keyframes[0][partId];
      final int posX = this.posX[realIndex];
      final int posY = this.posY[realIndex];
      final int spriteWidth = this.cellFrame[realIndex];
      final int spriteHeight = this.cellFlags[realIndex];

      byte convertedFlags = 0;
      if ((flagsRaw & 0x1) != 0)
        convertedFlags |= 0x1;

      if ((flagsRaw & 0x2) != 0)
        convertedFlags |= 0x2;

      this.image.setFrame(0);

      final byte runFlags = convertedFlags;
      int partY = tempY;
      int partX = tempX;

      int W = spriteWidth;
      int H = spriteHeight;
      int X = posX;
      int Y = posY;

      final SpriteSheet r = this.image;
      final Graphics g = graphics;

      // The cell rectangle is clipped to the sheet; for example X=-3 with W=10 becomes X=0 with
      // W=7.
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
          // Part bit 0x1 becomes 2 and bit 0x2 becomes 1, which are the Sprite transform values
          // for TRANS_MIRROR and TRANS_MIRROR_ROT180.
          final int spriteFlags = ((runFlags & 0x1) != 0 ? 2 : 0) | ((runFlags & 0x2) != 0 ? 1 : 0);

          g.drawRegion(r.frames[r.currentFrame], X, Y, W, H, spriteFlags, partX, partY, 0);
        }
        else
        {
          // The clip stays set after drawing, and a horizontally mirrored part draws nothing in
          // this format.
          g.setClip(partX, partY, W, H);

          if ((runFlags & 0x1) == 0)
          {
            g.drawImage(r.frames[r.currentFrame], partX - X, partY - Y, 0);
          }
        }
      }


    }
  }

  private int getOriginX(int index)
  {
    return (this.flags & 0x1000) == 0 ? this.originXBytes[index] : this.originXShorts[index];
  }

  final int getWidth(int index)
  {
    return this.widths[index];
  }

  final int getHeight(int index)
  {
    return this.heights[index];
  }

  private int getPartOffset(int index, int partIndex)
  {
    return (this.flags & 0x4000) == 0 ? this.partOffsets8[index][partIndex] : this.partOffsets16[index][partIndex];
  }
}
