import javax.microedition.lcdui.Image;

final class SpriteSheet
{
  private int[][] palettes;
  private int paletteSize;
  private byte[][] paletteChunks;
  private byte[] pixelData;
  private int paletteChunkSize;
  private int dataSize;
  private int frameCount;
  int width;
  int height;
  int currentFrame = -1;
  byte format;
  Image[] frames;

  /**
   * The low nibble of the first byte is the frame count and bits 0x30 are the format; 32 is
   * palette-indexed pixels, 0 is embedded image data.
   */
  final void load(byte[] data, int index, boolean keepPalettes)
  {
    this.frameCount = data[index] & 0xF;
    this.format = ((byte)(data[index] & 0x30));

    if (this.format == 32)
    {
      this.paletteSize = (data[(++index)] & 0xFF);
      // A stored palette size of 0 means 256 entries, since one byte cannot hold 256.
      if (this.paletteSize == 0) this.paletteSize = 256;
      index++;
      this.palettes = new int[this.frameCount][this.paletteSize];

      for (int frame = 0; frame < this.frameCount; frame++)
      {
        for (int entry = 0; entry < this.paletteSize; entry++)
        {
          // Little-endian 32-bit colour; for example bytes 00 00 FF FF give 0xFFFF0000.
          this.palettes[frame][entry] = (data[index] & 0xFF | (data[(index + 1)] & 0xFF) << 8 | (data[(index + 2)] & 0xFF) << 16 | (data[(index + 3)] & 0xFF) << 24);
          index += 4;
        }
      }

      this.width = (data[index] & 0xFF | (data[(index + 1)] & 0xFF) << 8);
      this.height = (data[(index + 2)] & 0xFF | (data[(index + 3)] & 0xFF) << 8);
      index += 4;

      // One palette index byte per pixel, shared by every frame; only the palette differs between
      // frames.
      int size = this.width * this.height;
      this.pixelData = new byte[size];

      for (int pixel = 0; pixel < size; pixel++)
      {
        this.pixelData[pixel] = data[index];
        index++;
      }
    }

    this.frames = new Image[this.frameCount];

    if (this.format == 0)
    {
      // The byte at index is skipped; a 32-bit length and a 16-bit palette chunk length follow, so the
      // header is 7 bytes.
      this.dataSize = (data[(index + 1)] & 0xFF | (data[(index + 2)] & 0xFF) << 8 | (data[(index + 3)] & 0xFF) << 16 | (data[(index + 4)] & 0xFF) << 24);
      this.paletteChunkSize = (data[(index + 5)] & 0xFF | (data[(index + 6)] & 0xFF) << 8);
      index += 7;
      this.pixelData = new byte[this.dataSize];

      for (int i = 0; i < this.dataSize; i++)
      {
        this.pixelData[i] = data[index];
        index++;
      }

      // big-endian width and height from the embedded image header
      this.width = ((this.pixelData[18] & 0xFF) << 8 | this.pixelData[19] & 0xFF);
      this.height = ((this.pixelData[22] & 0xFF) << 8 | this.pixelData[23] & 0xFF);

      if (this.frameCount > 1)
      {
        this.paletteChunks = new byte[this.frameCount][this.paletteChunkSize];

        for (int i = 0; i < this.paletteChunkSize; i++)
        {
          // Bytes from offset 33 of the image data hold frame 0's palette chunk; later frames
          // store only their own paletteChunkSize bytes, which are swapped in by setFrame.
          this.paletteChunks[0][i] = this.pixelData[(i + 33)];
        }

        for (int f = 1; f < this.frameCount; f++)
        {
          for (int i = 0; i < this.paletteChunkSize; i++)
          {
            this.paletteChunks[f][i] = data[index];
            index++;
          }
        }
      }
      else if (keepPalettes)
      {
        this.paletteChunks = new byte[1][this.paletteChunkSize];

        for (int i = 0; i < this.paletteChunkSize; i++)
        {
          this.paletteChunks[0][i] = this.pixelData[(i + 33)];
        }
      }
    }

    // A single frame is built now, so the raw data can be dropped; the palettes and palette chunks are
    // kept only when keepPalettes is set.
    if (this.frameCount == 1)
    {
      setFrame(0);

      if (!keepPalettes)
      {
        this.palettes = null;
        this.paletteChunks = null;
      }

      this.pixelData = null;

      System.gc();
    }
  }

  /**
   * Frames are built lazily and cached; an index at or past frameCount is ignored and currentFrame
   * stays unchanged.
   */
  final void setFrame(int index)
  {
    if (index >= this.frameCount) return;

    if (this.frames[index] == null && index < this.frameCount)
    {
      if (this.format == 32)
      {
        if (this.frames[index] == null)
        {
          int[] pixels = new int[this.width * this.height];

          for (int i = 0; i < pixels.length; i++)
          {
            pixels[i] = this.palettes[index][(this.pixelData[i] & 0xFF)];
          }

          this.frames[index] = Image.createRGBImage(pixels, this.width, this.height, true);

          System.gc();
        }
      }
      else
      {
        if (this.frameCount > 1)
        {
          // swap this frame's bytes into the shared image data
          for (int i = 0; i < this.paletteChunkSize; i++)
          {
            this.pixelData[(i + 33)] = this.paletteChunks[index][i];
          }
        }

        this.frames[index] = Image.createImage(this.pixelData, 0, this.dataSize);
      }
    }

    this.currentFrame = index;
  }
}
