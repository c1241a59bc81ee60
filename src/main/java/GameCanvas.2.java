import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameCanvas
  extends Canvas
  implements Runnable, PlayerListener
{
  private static int[] scrollSteps = {0, 7};
  private static int[] scrollLimits = {0, 20};
  private static String statusText;
  private static int[] cacheIndexes;
  private static int selectedIndex;
  private static int num;
  private static InputStream resourceStream;
  private static boolean exitRequested;
  private static char[] charTable;
  private static byte cursorFrame;
  private static byte letterSpacing;
  private static int lineHeight2;
  private static int upperMaxWidth;
  private static int frameIndex;
  private static int bulletCount;
  private static int enemyCount;
  private static int cursorX;
  private static int cursorY;
  private static int channelGeneration;
  private static byte[] textData;
  private static byte[] glyphWidths;
  private static byte[] glyphTops;
  private static byte[] glyphOffsetX;
  private static byte[] glyphOffsetY;
  private static short[] charWidths;
  private static byte[] kernFirst;
  private static byte[] kernX;
  private static byte[] kernY;
  private static SpriteSheet colorSelector;
  private static int baseline;
  private static int currentSpacing;
  private static int level;
  private static byte[][][] levelGrid;
  private static byte[][][] pageKernData;
  private static byte[][][] pageOffsetData;
  private static int[][] pageParams;
  private static short[][] pageNext;
  private static SpriteSheet[] pageImages;
  private static byte[][] pendingData;
  private static byte[][] cachedText;
  private static short[] pendingIds;
  private static byte[][] cachedSegments;
  private static int pauseDelay;
  private static byte[][] cachedBitmaps;
  private static byte cacheCursor;
  private static short[] cacheHeader;
  private static short[][] lineCache;
  private static byte nextCacheSlot;
  private static byte[][] stringTable;
  private static int[] stringIndexes;
  private static int[] ammoCounts;
  private static boolean fullscreenReady;
  private static CanvasRunner gameLoop;
  private static int screenWidth;
  private static int screenHeight;

  /**
   * Loads a font page once. Metrics come from chunk 1 + 2*pageIndex and the image from the next
   * chunk, so page 0 uses chunks 1 and 2 and page 1 uses chunks 3 and 4.
   */
  private static void loadPage(int pageIndex)
  {
    if (pageImages[pageIndex] != null) {
      return;
    }
    prepareBank("fn", scrollSteps);
    int blockIndex = 1 + (pageIndex << 1);
    byte[] fontData = readChunk(blockIndex);

    int pos = 0;

    // an optional "FAC" header precedes the metrics and adds a kerning entry count
    int hasMagic = 0;
    byte magic0 = fontData[pos++];
    byte magic1 = fontData[pos++];
    cursorFrame = fontData[pos++];
    if (magic0 == 70 && magic1 == 65 && cursorFrame == 67)
    {
      hasMagic = 1;
      magic0 = fontData[pos++];
      magic1 = fontData[pos++];
      cursorFrame = fontData[pos++];
    }
    letterSpacing = fontData[pos++];
    baseline = magic1;
    lineHeight2 = magic0;
    cursorX = readUShort(fontData, pos);
    pos += 2;
    if (hasMagic != 0)
    {
      cursorY = readUShort(fontData, pos);
      pos += 2;
    }
    channelGeneration = readUShort(fontData, pos);
    pos += 2;

    // Arrays are indexed by glyph code, so every code in the data must be below the char table
    // length.
    textData = new byte[charTable.length];
    glyphWidths = new byte[charTable.length];
    glyphOffsetX = new byte[charTable.length];
    glyphOffsetY = new byte[charTable.length];
    glyphTops = new byte[charTable.length];
    charWidths = new short[charTable.length];
    currentSpacing = letterSpacing;

    if (cursorY > 0)
    {
      // Each composite glyph owns two kerning entries.
      kernFirst = new byte[cursorY << 1];
      kernX = new byte[cursorY << 1];
      kernY = new byte[cursorY << 1];
    }

    int pageSlot = pageIndex;
    levelGrid[pageSlot] = new byte[5][];
    pageKernData[pageSlot] = new byte[1][];
    pageParams[pageSlot] = new int[6];
    pageOffsetData[pageSlot] = new byte[2][];

    short kerningIndex = 0;

    // Plain glyph records are six bytes: code, advance, height, image x, image y, top.
    for (int i = 0; i < cursorX; i++)
    {
      int character = fontData[pos++] & 0xFF;

      textData[character] = fontData[pos++];
      glyphWidths[character] = fontData[pos++];
      glyphOffsetX[character] = fontData[pos++];
      glyphOffsetY[character] = fontData[pos++];
      glyphTops[character] = fontData[pos++];

      charWidths[character] = -1;
    }

    // Composite records hold code, advance, height and top, then two parts of (code, x, y).
    for (int i = 0; i < cursorY; i++)
    {
      int character = fontData[pos++] & 0xFF;

      textData[character] = fontData[pos++];
      glyphWidths[character] = fontData[pos++];
      glyphTops[character] = fontData[pos++];

      charWidths[character] = kerningIndex;

      for (int j = 0; j < 2; j++)
      {
        int chr = fontData[pos++] & 0xFF;

        kernFirst[kerningIndex] = (byte)chr;
        kernX[kerningIndex] = fontData[pos++];
        kernY[kerningIndex] = fontData[pos++];

        kerningIndex++;
      }
    }

    // Codes 0 and 1 always advance by the space width and draw as plain glyphs.
    textData[0] = cursorFrame;
    charWidths[0] = -1;

    textData[1] = cursorFrame;
    charWidths[1] = -1;

    byte[] imageBytes = readChunk(blockIndex + 1);
    colorSelector = new SpriteSheet();
    colorSelector.load(imageBytes, 0, false);
    colorSelector.setFrame(0);

    levelGrid[pageSlot][0] = glyphWidths;
    levelGrid[pageSlot][1] = textData;
    levelGrid[pageSlot][2] = glyphTops;
    levelGrid[pageSlot][3] = kernX;
    levelGrid[pageSlot][4] = kernY;

    pageKernData[pageSlot][0] = kernFirst;
    pageOffsetData[pageSlot][0] = glyphOffsetX;
    pageOffsetData[pageSlot][1] = glyphOffsetY;
    pageNext[pageSlot] = charWidths;

    pageParams[pageSlot][0] = cursorFrame;
    pageParams[pageSlot][1] = letterSpacing;
    pageParams[pageSlot][2] = lineHeight2;
    pageParams[pageSlot][3] = baseline;
    pageParams[pageSlot][4] = cursorY;
    pageParams[pageSlot][5] = channelGeneration;

    pageImages[pageSlot] = colorSelector;

    level = pageIndex;

    int length = charTable.length;
    upperMaxWidth = (frameIndex = bulletCount = enemyCount = 0);

    // A glyph code is its index in charTable. The largest heights and tops are gathered for a-z
    // and A-Z together, and separately for A-Z.
    for (int i = 0; i < length; i++)
    {
      char c = charTable[i];

      boolean flag = (c >= 'a') && (c <= 'z');
      if ((flag) || (isUpperCase(c)))
      {
        if (glyphWidths[i] > bulletCount) {
          bulletCount = glyphWidths[i];
        }
        if (glyphTops[i] > enemyCount) {
          enemyCount = glyphTops[i];
        }
        if (isUpperCase(charTable[i]))
        {
          if (glyphWidths[i] > upperMaxWidth) {
            upperMaxWidth = glyphWidths[i];
          }
          if (glyphTops[i] > frameIndex) {
            frameIndex = glyphTops[i];
          }
        }
      }
    }
    refreshCaches();

    System.gc();
  }

  /**
   * The page must have been loaded already. Spacing is always reset to the page's own letter
   * spacing, even when the page is unchanged.
   */
  private static void selectPage(int pageIndex)
  {
    int origCurrentSpacing = pageParams[pageIndex][1];
    if (level != pageIndex)
    {
      glyphWidths = levelGrid[pageIndex][0];
      textData = levelGrid[pageIndex][1];
      glyphTops = levelGrid[pageIndex][2];

      kernX = levelGrid[pageIndex][3];
      kernY = levelGrid[pageIndex][4];

      kernFirst = pageKernData[pageIndex][0];

      glyphOffsetX = pageOffsetData[pageIndex][0];
      glyphOffsetY = pageOffsetData[pageIndex][1];

      charWidths = pageNext[pageIndex];

      cursorFrame = (byte)pageParams[pageIndex][0];
      letterSpacing = (byte)pageParams[pageIndex][1];
      lineHeight2 = pageParams[pageIndex][2];
      baseline = pageParams[pageIndex][3];

      cursorY = pageParams[pageIndex][4];
      channelGeneration = pageParams[pageIndex][5];

      colorSelector = pageImages[pageIndex];
    }
    level = pageIndex;
    currentSpacing = origCurrentSpacing;
  }

  /**
   * Chunk 0 holds a count then that many 16-bit characters. It is read only once.
   */
  private static void loadTextTable()
  {
    if (charTable == null)
    {
      prepareBank("fn", scrollSteps);
      byte[] chunk0 = readChunk(0);

      int p = 0;
      int count = readUShort(chunk0, p);
      p += 2;

      charTable = new char[count];
      for (int i = 0; i < count; i++)
      {
        charTable[i] = (char)readUShort(chunk0, p);
        p += 2;
      }
      refreshCaches();
    }
  }

  private static void drawText(Graphics g, String s, int x, int y, int flags)
  {
    byte[] raz = encodeText(s);
    drawGlyphRun(g, raz, x, y, 0, raz.length - 1, flags);
  }

  private static void drawGlyphRun(Graphics g, byte[] data, int x, int y, int sstart, int eend, int flags)
  {
    // The range is inclusive. An empty text returns here, because its start index 0 is not below
    // length 0.
    if (sstart >= data.length)
    {
      return;
    }
    if (eend >= data.length)
    {
      return;
    }
    // Vertical anchoring: 0x40 lifts by the baseline, 0x20 by the line height, 0x2 by half of it.
    // Then y is moved down to the baseline that drawGlyph expects.
    if ((flags & 0x40) != 0)
    {
      y -= baseline;
    }
    else if ((flags & 0x20) != 0)
    {
      y -= lineHeight2;
    }
    else if ((flags & 0x2) != 0)
    {
      y -= lineHeight2 >> 1;
    }
    if ((flags & 0x1) != 0)
    {
      x -= measureRange(data, sstart, eend) >> 1;
    }
    else if ((flags & 0x8) != 0)
    {
      x -= measureRange(data, sstart, eend);
    }
    y += baseline;
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();
    for (int c = sstart; c <= eend; c++)
    {
      int jc = data[c] & 0xFF;
      if (jc != 255)
      {
        if (jc == 254)
        {
          x += cursorFrame;
          continue;
        }
        drawGlyph(g, jc, x, y);

        x += (data[c] & 0xFF) == 254 ? cursorFrame : (textData[(data[c] & 0xFF)] + currentSpacing);
      }
    }
    g.setClip(clipX, clipY, clipW, clipH);
  }

  /**
   * Draws one glyph code at a baseline point. A charWidths entry of -1 marks a plain glyph. Any
   * other value is the offset of a pair of kerning entries: the first part is drawn recursively
   * and the loop goes on with the second.
   */
  private static void drawGlyph(Graphics g, int index, int x, int y)
  {
    // composite glyphs are drawn part by part from the kerning table
    while (charWidths[index] != -1)
    {
      int off = charWidths[index];

      int offX = 0;
      int directionX;
      // A negative second x moves only the first part, by its negation, and leaves the pen where
      // it was; otherwise the first x moves the first part and the second x advances the pen for
      // the second.
      if (kernX[(off + 1)] < 0)
      {
        offX = -kernX[(off + 1)];
        directionX = 0;
      }
      else
      {
        offX = kernX[(off + 0)];
        directionX = kernX[(off + 1)];
      }
      drawGlyph(g, kernFirst[(off + 0)], x + offX, y + kernY[(off + 0)]);

      index = kernFirst[(off + 1)];
      y += kernY[(off + 1)];
      x += directionX;
    }
    y -= glyphTops[index];
    int m = textData[index];
    int n = glyphWidths[index];
    int off_w = glyphOffsetX[index] & 0xFF;
    int off_h = glyphOffsetY[index] & 0xFF;
    // Skips glyphs that are fully off screen or have zero width or height, so no clip is set for
    // them.
    if ((x > screenWidth) || (y > screenHeight) || (x + m < 0) || (y + n < 0) || (m == 0) || (n == 0))
    {
      return;
    }
    // The clip limits drawing to this glyph's box inside the shared sheet image; anchor 20 is
    // TOP|LEFT. drawGlyphRun restores the caller's clip afterwards.
    g.setClip(x, y, m, n);
    g.drawImage(colorSelector.sprite[colorSelector.frame], x - off_w, y - off_h, 20);
  }
  private static int measureLineWidth(byte[] data)
  {
    return measureRange(data, 0, data.length - 1);
  }
  /**
   * Returns the widest line between inclusive indexes; 254 starts a new line and 255 is skipped.
   * The trailing spacing is dropped: advances 5 and 6 with spacing 1 give 6 + 7 - 1 = 12.
   */
  private static int measureRange(byte[] data, int start, int end)
  {
    int len = 0;
    int width = 0;
    if (data == null)
    {
      return width - currentSpacing;
    }
    for (int i = start; i <= end; i++)
    {
      int jci = data[i] & 0xFF;
      if (jci != 255)
      {
        if (jci == 254)
        {
          if (len > width)
          {
            width = len;
          }
          len = 0;
          continue;
        }
        len += (data[i] & 0xFF) == 254 ? cursorFrame : (textData[(data[i] & 0xFF)] + currentSpacing);
      }
    }
    if (len > width)
    {
      width = len;
    }
    return width - currentSpacing;
  }
  private static void setFrame(int i)
  {
    colorSelector.setFrame(i);
  }

  private static boolean isUpperCase(char ch)
  {
    return (ch >= 'A') && (ch <= 'Z');
  }

  private static int indexOfId(int id)
  {
    for (int i = 0; i < pauseDelay; i++)
    {
      if (pendingIds[i] == id)
      {
        return i;
      }
    }
    return -1;
  }

  /**
   * Pending texts refer to a named entry as byte 255 followed by its index. Changing the entry
   * drops their compiled form so it is rebuilt.
   */
  private static void setNamedEntry(int i, String s)
  {
    cachedSegments[i] = encodeText(s);
    for (int j = 0; j < pauseDelay; j++)
    {
      if (pendingData[j] != null)
      {
        for (int k = 0; k < pendingData[j].length - 1; k++)
        {
          if (((pendingData[j][k] & 0xFF) == 255) && (pendingData[j][(k + 1)] == i))
          {
            cachedText[j] = null;
            break;
          }
        }
      }
    }
  }

  private static byte[] readBytes(DataInputStream inputstream)
  {
    byte[] abyte0 = null;
    try
    {
      abyte0 = new byte[inputstream.readShort()];
      inputstream.read(abyte0);
    }
    catch (Exception _ex) {}
    return abyte0;
  }

  private static String readString(DataInputStream inputstream)
  {
    String s = null;
    try
    {
      s = inputstream.readUTF();
    }
    catch (Exception _ex) {}
    return s;
  }

  /**
   * Returns the wrapped layout of a text: four header shorts (id, width, spacing, page) followed
   * by pairs of (inclusive end index, line width in pixels). A cached layout is reused only while
   * width, spacing and page all match.
   */
  private static short[] getLines(int id, int minContLen)
  {
    int slot = findLineSlot(id, true);
    if ((lineCache[slot] == null) ||
            (lineCache[slot][1] != minContLen) || (lineCache[slot][2] != currentSpacing) || (lineCache[slot][3] != level))
    {
      short[][] data = lineCache;
      byte[] raz = getCompiledText(id);
      int maxContLen = minContLen;
      byte[] resource = raz;
      int lines = 0; int linestart = 0; int linelen = 0; int lastspace = 0; int lastspace_lw = 0;
      int[] breaks = new int[(resource.length << 1) + 4];

      breaks[(lines++)] = -1;
      breaks[(lines++)] = maxContLen;
      breaks[(lines++)] = currentSpacing;
      breaks[(lines++)] = level;
      // Indexes are held in shorts, so texts must stay under 32768 bytes.
      for (short i = 0; i < resource.length; i = (short)(i + 1))
      {
        if ((resource[i] & 0xFF) == 254)
        {
          breaks[(lines++)] = i;
          breaks[(lines++)] = linelen;
          lastspace = i; lastspace_lw = 0;
          linestart = i + 1;
          linelen = 0;
        }
        else
        {
          // Byte 0 acts as the space, the only soft break point.
          if (resource[i] == 0)
          {
            lastspace = i; lastspace_lw = linelen;
          }
          linelen += (resource[i] & 0xFF) == 254 ? cursorFrame : (textData[(resource[i] & 0xFF)] + currentSpacing);
          // The last glyph's trailing spacing does not count, so a line may reach maxContLen +
          // currentSpacing before it wraps.
          if (linelen <= maxContLen + currentSpacing) {
            continue;
          }
          // With no usable space on the line, or the last space already used as a break, the line
          // is cut just before the glyph that overflowed.
          if ((lastspace == 0) || ((lines > 4) && (lastspace == breaks[(lines - 2)])))
          {
            lastspace = i - 1;
            lastspace_lw = measureRange(resource, linestart, i - 1);
          }
          breaks[(lines++)] = lastspace;
          breaks[(lines++)] = lastspace_lw;
          linestart = lastspace + 1;
          linelen = measureRange(resource, linestart, i);
        }
      }
      // Adds the last line only if text remains after the final explicit break.
      if ((resource.length > 0) && (linestart != resource.length))
      {
        breaks[(lines++)] = (resource.length - 1);
        breaks[(lines++)] = linelen;
      }
      short[] shorts = new short[lines];
      for (int i = 0; i < lines; i++)
      {
        shorts[i] = ((short)breaks[i]);
      }
      data[slot] = shorts;
      // The id goes in last because the header's first short was written as -1.
      lineCache[slot][0] = ((short)id);
    }
    return lineCache[slot];
  }

  /**
   * An existing slot for the id wins. Otherwise the first empty slot is used when creating.
   * Failing both, slots are evicted in turn, because releasing nextCacheSlot advances it.
   */
  private static int findLineSlot(int id, boolean create)
  {
    int empty = -1;
    for (int i = 0; i < 5; i++)
    {
      if (lineCache[i] == null)
      {
        if ((create) && (empty < 0))
        {
          empty = i;
        }
      }
      else if (lineCache[i][0] == id)
      {
        return i;
      }
    }
    if (empty >= 0)
    {
      return empty;
    }
    if (create)
    {
      byte z = nextCacheSlot;
      releaseLineSlot(nextCacheSlot);
      return z;
    }
    return -1;
  }

  private static void releaseLineSlot(int slot)
  {
    // Out-of-range or empty slots are ignored.
    if ((slot < 0) || (slot >= 5) || (lineCache[slot] == null)) {
      return;
    }
    if (nextCacheSlot == slot)
    {
      nextCacheSlot = ((byte)((nextCacheSlot + 1) % 5));
    }
    lineCache[slot] = null;
  }

  /**
   * A cacheHeader value of -1 marks the pack as not yet read.
   */
  private static void initCaches()
  {
    loadTextTable();
    cachedBitmaps = new byte[103][];
    for (int i = 0; i <= 0; i++)
    {
      cacheHeader[i] = -1;
    }
    cachedText = new byte[10][];
    pendingData = new byte[10][];
    pendingIds = new short[10];
    pauseDelay = 0;
    for (int i = 0; i < 10; i++)
    {
      pendingIds[i] = -1;
    }
    cachedSegments = new byte[12][];
  }

  /**
   * The resource is read twice: first to fill stringTable by id for ids that have a PACK file,
   * then to record the positions of those ids.
   */
  private static void loadStringTable()
  {
    try
    {
      DataInputStream inputstream = openResource("I");
      int count = inputstream.readByte();
      stringTable = new byte[inputstream.readByte() + 1][];
      ammoCounts = new int[count];
      int j = 0;
      for (int i = 0; i < count; i++)
      {
        ammoCounts[i] = inputstream.readByte();
        if (hasPack(ammoCounts[i]))
        {
          stringTable[ammoCounts[i]] = encodeText(readString(inputstream));
          j++;
        }
        else
        {
          readString(inputstream);
        }
      }
      inputstream.close();
      stringIndexes = new int[j];
      inputstream = openResource("I");
      count = inputstream.readByte();
      inputstream.readByte();
      j = 0;
      for (int i = 0; i < count; i++)
      {
        ammoCounts[i] = inputstream.readByte();
        readString(inputstream); /*skip*/
        if (hasPack(ammoCounts[i]))
        {
          stringIndexes[j] = i;
          j++;
        }
      }
      inputstream.close();
    }
    catch (Exception _ex) {}
  }

  /**
   * Clears the pending list before the pack load so that it can be rebuilt. loadPackCache returns
   * at once if the header is 0.
   */
  private static void resetCaches()
  {
    cacheCursor = 0;
    pauseDelay = 0;
    for (int i = 0; i < 10; i++)
    {
      pendingIds[i] = -1;
    }
    for (int i = 0; i <= 0; i++)
    {
      if (cacheHeader[i] != -1)
      {
        loadPackCache();
      }
    }
    for (int i = 0; i < 5; i++)
    {
      lineCache[i] = null;
    }
    if (cachedText != null)
    {
      for (int i = 0; i < 10; i++)
      {
        cachedText[i] = null;
      }
    }
    if (cachedSegments != null)
    {
      for (int i = 0; i < 12; i++)
      {
        cachedSegments[i] = null;
      }
    }
  }

  /**
   * True only when the resource opens without an exception and is not null.
   */
  private static boolean hasPack(int i)
  {
    boolean flag = false;
    try
    {
      DataInputStream inputstream;
      if ((inputstream = openResource(new StringBuffer().append("PACK").append(i).toString())) != null)
      {
        flag = true;
        inputstream.close();
      }
    }
    catch (Exception _ex)
    {
      flag = false;
    }
    return flag;
  }

  /**
   * A header of 0 means the pack is already loaded. Entries that contain byte 255 go to the
   * pending list, replacing one with the same id, instead of staying in cachedBitmaps. Any
   * exception, including more than ten pending texts, leaves the header non-zero.
   */
  private static void loadPackCache()
  {
    if (cacheHeader[0] == 0)
    {
      return;
    }
    try
    {
      DataInputStream inputstream = openResource(new StringBuffer().append("PACK").append(0).toString());
      inputstream.skip(0L);
      // The first short is a length of data to skip. The next two shorts are the first id and the
      // count.
      inputstream.skip(inputstream.readUnsignedShort());
      short i = 0;
      short j = 0;
      try
      {
        i = inputstream.readShort();
        j = inputstream.readShort();
      }
      catch (Exception e) {}
      cacheHeader[1] = i;
      cacheHeader[2] = j;
      for (int i1 = 0; i1 < j; i1++)
      {
        int i2 = i + i1;
        cachedBitmaps[i2] = readBytes(inputstream);
        boolean flag = false;
        for (int k1 = 0; k1 < cachedBitmaps[i2].length; k1++)
        {
          if ((cachedBitmaps[i2][k1] & 0xFF) == 255)
          {
            flag = true;
            break;
          }
        }
        if (flag)
        {
          int k2 = -1;
          for (int i3 = 0; i3 < pauseDelay; i3++)
          {
            if (pendingIds[i3] == i2)
            {
              k2 = i3;
            }
          }
          if (k2 == -1)
          {
            pendingData[pauseDelay] = cachedBitmaps[i2];
            pendingIds[(pauseDelay++)] = ((short)i2);
          }
          else
          {
            pendingData[k2] = cachedBitmaps[i2];
            pendingIds[k2] = ((short)i2);
          }
          cachedBitmaps[i2] = null;
        }
      }
      inputstream.close();
      System.gc();
      cacheHeader[0] = 0;
      if (!fullscreenReady)
      {
        fullscreenReady = true;
      }
    }
    catch (Exception e) {}
  }

  /**
   * Applies horizontal alignment here and clears that bit, so drawGlyphRun does not shift x a
   * second time.
   */
  private static void drawAligned(Graphics g, int id, int x, int y, int flags)
  {
    byte[] data = getCompiledText(id);
    int eend = data.length - 1;
    int string_x = x;
    if ((flags & 0x1) != 0)
    {
      string_x = x - (measureRange(data, 0, eend) >> 1);
      flags &= -2;
    }
    else if ((flags & 0x8) != 0)
    {
      string_x = x - measureRange(data, 0, eend);
      flags &= -9;
    }
    drawGlyphRun(g, data, string_x, y, 0, eend, flags | 0x10);
  }

  /**
   * Returns false when the box height cut the text off before its last line, and true when all
   * lines from offLine on were drawn or offLine is past the end.
   */
  private static boolean drawLines(Graphics g, int id, int x, int y, int lineWidth, int maxHeight, int offLine, int flags)
  {
    byte[] data = getCompiledText(id);
    short[] lines = getLines(id, lineWidth);

    int numLines = (lines.length - 4) / 2;

    if (offLine >= numLines)
    {
      return true;
    }

    boolean dolineanim = true;
    if ((flags & 0x2) != 0)
    {
      int center;
      // Centers the block when it fits. Otherwise it shifts by half of the height left over after
      // whole lines.
      if ((center = (maxHeight - numLines * lineHeight2) / 2) > 0)
      {
        y += center;
      }
      else
      {
        y += maxHeight % lineHeight2 / 2;
      }
    }
    if ((flags & 0x20) != 0)
    {
      int start;
      if ((start = maxHeight - numLines * lineHeight2) > 0)
      {
        y += start;
      }
      else
      {
        offLine = numLines - maxHeight % lineHeight2;
        if (offLine < 0)
        {
          offLine = 0;
        }
      }
    }
    boolean aligned = false;
    boolean rightbound = false;

    if ((flags & 0x1) != 0)
    {
      x += lineWidth >> 1;
      aligned = true;
    }
    else if ((flags & 0x8) != 0)
    {
      x += lineWidth;
      rightbound = true;
    }
    // Lines keep being drawn until the next one would start below the last position where a full
    // line fits.
    int ymax = y + maxHeight - lineHeight2;
    int prev_eend = offLine == 0 ? 0 : lines[4 + 2 * (offLine - 1)] + 1;
    for (int i = offLine; i < numLines; i++)
    {
      int j = 0;
      int k = 4 + (i << 1);
      if (aligned)
      {
        j = lines[k + 1] / 2;
      }
      if (rightbound)
      {
        j = lines[k + 1];
      }
      int string_x = x - j;
      int string_y = y;

      // Flags 0x14 set none of the alignment bits drawGlyphRun checks, so each line is drawn from
      // its top-left. Horizontal alignment was already applied per line above.
      drawGlyphRun(g, data, string_x, string_y, prev_eend, lines[k], 0x14);

      if (((y += lineHeight2) > ymax) && (i < numLines - 1))
      {
        dolineanim = false;
        break;
      }
      prev_eend = lines[k] + 1;
    }
    return dolineanim;
  }
}
