import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * All game state lives in static fields, so the one canvas and its thread share a single copy.
 * instance refers to the object itself.
 * <p>
 * All state is static and shared by every caller. instance points at the most recently constructed
 * canvas, and it is the listener registered on the players.
 * <p>
 * Frame loop driven by Display.callSerially; each run() handles one frame and reschedules itself
 * only while bit 1 of runFlags is set.
 * <p>
 * All state is static, so it is shared by every instance of this canvas. The loader and touch
 * handler below communicate only through these fields.
 * <p>
 * All game state is static, so every instance of this canvas draws and updates the same shared
 * game.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    private static int[] fontPackBounds = {0, 7};
    private static int[] spritePackBounds = {0, 20};
    private static String packBaseName;
    private static String packFileName;
    private static int[] packBounds;
    private static int currentPack;
    private static int packEntryCount;
    private static int[] packOffsets;
    private static int[] packSizes;
    private static DataInputStream packStream;
    private static int packPosition;
    private static boolean exitRequested;
    private static boolean hasUrl;
    // URL opened through platformRequest on the next frame
    private static String pendingUrl;
    private static String infoUrl;
    private static char[] charTable;
    private static byte spaceWidth;
    private static byte letterSpacing;
    private static int lineHeight;
    private static int upperMaxHeight;
    private static int upperMaxTop;
    private static int letterMaxHeight;
    private static int letterMaxTop;
    private static int plainGlyphCount;
    private static int compositeGlyphCount;
    private static int pageExtraValue;
    private static byte[] glyphAdvances;
    private static byte[] glyphHeights;
    private static byte[] glyphTops;
    private static byte[] glyphImageX;
    private static byte[] glyphImageY;
    private static short[] compositeIndex;
    private static byte[] partCodes;
    private static byte[] partOffsetX;
    private static byte[] partOffsetY;
    private static SpriteSheet fontSheet;
    private static int baseline;
    private static int currentSpacing;
    private static int currentPage;
    private static byte[][][] pageGlyphData;
    private static byte[][][] pagePartCodes;
    private static byte[][][] pageOffsetData;
    private static int[][] pageParams;
    private static short[][] pageCompositeIndex;
    private static SpriteSheet[] pageImages;
    private static byte[][] pendingData;
    private static byte[][] cachedText;
    private static short[] pendingIds;
    private static byte[][] cachedSegments;
    private static int pendingCount;
    private static byte[][] packTexts;
    private static byte cacheCursor;
    private static short[] cacheHeader;
    private static short[][] lineCache;
    private static byte nextCacheSlot;
    private static byte[][] languageNames;
    private static int[] languageSlots;
    private static int[] languageIds;
    private static boolean textsLoaded;
    private static boolean saveFailed;
    private static byte errorState;
    private static int[] soundPriorities;
    private static byte volumeSetting;
    private static long lastSoundTime;
    private static boolean musicEnabled;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static boolean paused;
    private static boolean rebuilding;
    private static boolean acquiring;
    private static Player[] players;
    private static InputStream[] playerStreams;
    private static int[] playerModes;
    private static int[] playerSoundIds;
    private static int[] playerPlaysLeft;
    private static byte startedCount;
    private static byte musicSlot;
    private static int pausedMusicId;
    private static int pausedMusicPlays;
    private static int queuedTrack;
    private static int queuedPlays;
    private static CanvasRunner runner;
    private static int restartSlot;
    private static boolean loopIdle;
    private static boolean holdSoundLoop;
    private static boolean loopRunning;
    private static int requestedSoundId;
    private static int requestedPlays;
    private static int requestedStopId;
    private static boolean loaderStarted;
    private static long heldKeys;
    private static long latchedKeys;
    private static long pressedKeys;
    private static int keyCount;
    private static long[] keyPressTimes;
    private static long doubleTapKeys;
    private static long justReleasedKeys;
    private static long mergedHeldKeys;
    private static long lastTapTime;
    private static int cheatDigits;
    private static int inputLockFrames;
    private static int cheatDigitLimit;
    private static boolean cheatEnabled;
    /**
     * Each row lists the key codes that count as that key slot. The first ten rows are the MIDP
     * number keys 48..57, followed by pound (35) and star (42).
     */
    private static final int[][] keyMap;
    private static int cheatFlags;
    private static int touchX;
    private static int touchY;
    private static int touchAction;
    public static GameCanvas instance;
    private static Display display;
    private static boolean frameLimited;
    private static long frameStart;
    private static long lastFrameStart;
    // bit flags, bit 2 marks the paused state
    private static int runFlags;
    private static int screenWidth;
    private static int screenHeight;
    public static short autoPauseMillis;
    private static Galaga midlet;
    private static boolean wrongScreenSize;
    private static SpriteAnimation[] sprites;
    private static SpriteInstance splash;
    private static int tileSize;
    private static int appState;
    private static int nextState;
    private static int stateTimer;
    private static int promptBlink;
    private static int languageIndex;
    private static int[][] menuTextIds;
    private static byte[][] m_aMenuItemActions;
    private static byte[][] menuItemIcons;
    private static int[] m_aMenuItems;
    private static int currentMenu;
    private static int m_iSelectedItem;
    private static int[] selectionHistory;
    private static int[] menuHistory;
    private static int selectableCount;
    private static int menuRows;
    private static int m_iSelectionStartRow;
    private static int titleLineHeight;
    private static int maxVisibleRows;
    private static int bodyLineHeight;
    private static int soundMode;
    private static int firstVisibleItem;
    private static int soundModeTextId;
    private static int labelAnchor;
    private static int textX;
    private static int itemWidth;
    private static int maxIconWidth;
    private static int textRowCount;
    private static int visibleTextRows;
    private static int m_iScrollOffset;
    private static int[][] textRows;
    private static int[] singleItemIds;
    private static int rowHeight;
    private static int selectDelay;
    private static boolean inGameMenu;
    private static int[] scoringTextIds;
    private static int loadStep;
    private static int lastStep;
    private static int[] hotspotX;
    private static int[] hotspotY;
    private static int[] hotspotW;
    private static int[] hotspotH;
    private static long[] hotspotKeys;
    private static int[] hotspotTarget;
    private static int hotspotCount;
    private static int lastTouchAction;
    private static int activeHotspot;
    private static int dragStartX;
    private static long dragStartTime;
    private static boolean holding;
    private static boolean dragScrollPending;
    private static boolean dragging;
    private static boolean holdLeft;
    private static boolean scrolling;
    private static boolean holdConsumed;
    private static int dragScrollRows;
    private static int controlMode;
    private static int scrollStartY;
    private static int scrollLastY;
    private static boolean keyLeft;
    private static boolean moveLeft;
    private static boolean keyRight;
    private static boolean moveRight;
    private static boolean keyCenter;
    private static boolean fire;
    private static boolean keyLeftCenter;
    private static boolean touchLeft;
    private static boolean keyRightCenter;
    private static boolean touchRight;
    private static boolean touchCenter;
    /** The x that the centre of the player's ship moves toward. */
    private static int targetX;
    private static long holdStartTime;
    private static int formationOffset;
    private static boolean playerIntro;
    private static int activeCount;
    private static int bulletSpeed;
    private static int swayStart;
    private static boolean swayPending;
    private static boolean holdX;
    private static boolean holdY;
    /** game variables. */
    private static int[] gameVars;
    private static int[] playerOneState;
    private static int[] playerTwoState;
    private static int[][] enemies;
    private static int[][] playerOneEnemies;
    private static int[][] playerTwoEnemies;
    private static short[][] enemyTypes;
    private static short[][] formation;
    private static short[][] enemyShots;
    private static short[][] popups;
    private static short[][] groundLevels;
    private static short[][] entryPoints;
    private static int[][] starField;
    private static int[] stageBadges;
    private static int[][] stageTable;
    private static int[][][] waves;
    private static Random random;
    private static int[][] challengeTable;
    private static short[][][] pathSegments;
    private static int[][] directions;
    private static int[] entity;
    private static Font gameFont;
    private static int gameMode;
    private static int bestScoreMode0;
    private static int bestScoreMode1;
    private static int bestScoreMode2;
    private static int furthestStage;
    private static int startStage;
    private static int playerOneBest;
    private static int playerCount;
    private static int playerTwoBest;
    private static int activePlayer;
    private static boolean captureActive;
    private static boolean secondPlayerStarted;

    static {
        // -1 marks that no font page is selected yet.
        currentPage = -1;
        cacheHeader = new short[3];
        lineCache = new short[5][];
        soundPriorities = new int[]{8, 8, 1, 8, 8, 8, 6, 6, 6, 9, 2, 3, 4, 5, 2, 5, 7, 6, 5, 5};
        volumeSetting = 70;
        lastSoundTime = System.currentTimeMillis();
        musicEnabled = true;
        soundEnabled = true;
        // These five arrays run in parallel, one entry per sound slot, so all must keep the same
        // length of 14.
        players = new Player[14];
        playerStreams = new InputStream[14];
        playerModes = new int[14];
        playerSoundIds = new int[14];
        playerPlaysLeft = new int[14];
        // -1 in these three fields means no music slot, no paused music and no queued track.
        musicSlot = -1;
        pausedMusicId = -1;
        queuedTrack = -1;
        // -1 means no slot to restart, no play request and no stop request.
        restartSlot = -1;
        requestedSoundId = -1;
        requestedStopId = -1;
        cheatEnabled = true;
        // key codes accepted for each key slot
        keyMap = new int[][]{{48}, {49}, {50}, {51}, {52}, {53}, {54}, {55}, {56}, {57}, {35}, {42}, {-111}, {-111}, {-5},
                {-3}, {-4}, {-1}, {-2}, {0}, {65, 97, 64}, {66, 98, 34}, {67, 99, 37}, {68, 100, 45}, {69, 101, 51},
                {0}, {71, 103, 61}, {72, 104, 35}, {0}, {74, 106, 42}, {0}, {0}, {0}, {78, 110, 63}, {0}, {0},
                {81, 113, 49}, {0}, {83, 115, 47}, {0}, {0}, {0}, {87, 119, 50}, {88, 120, 41}, {0}, {90, 122, 40}, {0},
                {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {10}, {0}, {0}, {0}};
        frameLimited = true;
        runFlags = 1;
        // Default screen size before the real canvas size is known.
        screenWidth = 360;
        screenHeight = 640;
        // Rows of menuTextIds, m_aMenuItemActions and menuItemIcons belong together by row
        // number. Each row starts with the same leading value in all three tables. All three hold
        // 17 rows and must be edited together.
        menuTextIds = new int[][]{{0, 91, 91, 91, 91, 91, 91, 91, 91, 91, 91}, {5, 39, 16, 15, 21, 91, 91, 91, 91, 91, 91},
                {10, 40, 41, 18, 42, 19, 4197, 43, 23, 21, 23, 91}, {7, 18, 24, 25, 97, 23, 21, 23, 91, 91, 91, 91, 91},
                {10, 19, 44, 45, 46, 47, 48, 31, 23, 21, 23, 91}, {5, 102, 15, 16, 21, 91, 91, 91, 91, 91, 91},
                {5, 49, 16, 15, 21, 91, 91, 91, 91, 91, 91}, {5, 30, 16, 15, 21, 91, 91, 91, 91, 91, 91},
                {7, 67, 69, 18, 19, 70, 21, 23, 91, 91, 91}, {8, 41, 66, 86, 78, 65, 23, 21, 23, 91, 91, 91},
                {7, 42, 87, 88, 89, 23, 91, 23, 91, 91, 91, 91}, {4, 44, 51, 91, 23, 91, 91, 91, 91, 91, 91},
                {4, 45, 52, 91, 23, 91, 91, 91, 91, 91, 91}, {4, 46, 53, 91, 23, 91, 91, 91, 91, 91, 91},
                {4, 47, 56, 91, 23, 91, 91, 91, 91, 91, 91}, {4, 48, 55, 91, 23, 91, 91, 91, 91, 91, 91},
                {4, 31, 33, 91, 23, 91, 91, 91, 91, 91, 91}};
        m_aMenuItemActions = new byte[][]{{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {5, 0, 30, 30, 30, 0, 0, 0, 0, 0, 0},
                {10, 0, 15, 7, 18, 8, 11, 10, 2, 1, 2, 0}, {7, 0, 5, 6, 40, 2, 1, 2, 0, 0, 0, 0, 0},
                {10, 0, 20, 21, 22, 23, 24, 25, 2, 1, 2, 0, 0}, {5, 0, 3, 4, 1, 0, 0, 0, 0, 0, 0},
                {5, 0, 4, 3, 1, 0, 0, 0, 0, 0, 0}, {5, 0, 4, 3, 1, 0, 0, 0, 0, 0, 0},
                {7, 0, 19, 7, 8, 14, 1, 19, 0, 0, 0}, {8, 0, 16, 26, 27, 17, 2, 1, 2, 0, 0, 0},
                {7, 0, 0, 0, 0, 2, 0, 2, 0, 0, 0, 0}, {4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0},
                {4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0}, {4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0}, {4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0},
                {4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0}, {4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0}};
        menuItemIcons = new byte[][]{{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {5, -1, 27, 35, -1, -1, -1, -1, -1, -1, -1},
                {10, -1, 9, 27, 11, 16, 4, 35, 36, -1, -1, -1}, {7, -1, 27, 25, 37, 36, -1, -1, -1, -1, -1, -1, -1},
                {10, -1, 12, 13, 14, 15, 16, 17, 36, -1, -1, -1, -1}, {5, 0, 3, 4, 1, 0, 0, 0, 0, 0, 0},
                {5, -1, 35, 32, -1, -1, -1, -1, -1, -1, -1}, {5, -1, 35, 32, -1, -1, -1, -1, -1, -1, -1},
                {7, -1, 9, 27, 16, 35, -1, -1, -1, -1, -1}, {8, -1, 1, 3, 0, 2, 36, -1, -1, -1, -1, -1},
                {7, 0, 0, 0, 0, 36, 0, 2, 0, 0, 0, 0}, {4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0},
                {4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0}, {4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0}, {4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0},
                {4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0}, {4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0}};
        scoringTextIds = new int[]{59, 60, 61};
        // The six hotspot arrays are parallel, with one slot per hotspot. All must stay 20 long.
        hotspotX = new int[20];
        hotspotY = new int[20];
        hotspotW = new int[20];
        hotspotH = new int[20];
        hotspotKeys = new long[20];
        hotspotTarget = new int[20];
        selectDelay = -1;
        controlMode = 1;
        swayPending = true;
        playerCount = 1;
        activePlayer = 1;
    }

    // selects a resource pack; bounds hold the first entry index of each pack file
    private static void openPack(String baseName, int[] bounds) {
        packBaseName = baseName;
        packBounds = bounds;
        // Resetting currentPack makes the next read open a file even if its number matches the
        // pack used before.
        currentPack = -1;
    }

    private static void closePack() {
        packOffsets = null;
        packSizes = null;
        // This also runs when no file is open: the close then throws and the exception is ignored.
        try {
            packStream.close();
        } catch (Exception ignored) {}
        packStream = null;
        System.gc();
        // -1 forces the next readChunk to reopen a file and reread its header.
        currentPack = -1;
    }

    // reads one entry of the current pack, opening the pack file that holds it; null on failure
    private static byte[] readChunk(int index) {
        // The index picks the pack file whose range [bounds[i], bounds[i+1]) contains it. An index
        // outside every range leaves pack at -1, the table lookup below then throws, and the
        // method returns null.
        try {
            int pack = -1;
            for (int i = 0; i < packBounds.length - 1; i++) {
                if (index >= packBounds[i] && index < packBounds[i + 1]) {
                    pack = i;
                    break;
                }
            }
            // A switch of file rebuilds the size and offset tables. Repeated reads from the same
            // file reuse them.
            if (currentPack != pack) {
                currentPack = pack;
                packOffsets = new int[packEntryCount = packBounds[pack + 1] - packBounds[pack]];
                packSizes = new int[packEntryCount];
                packFileName = new StringBuffer().append(packBaseName).append(currentPack).toString();
                if (packStream != null) {
                    packStream.close();
                    packStream = null;
                }
                packStream = openResource(packFileName);
                // the file starts with a table of entry sizes, one int each
                packPosition = 4 * packEntryCount;
                packOffsets[0] = packPosition;
                for (int i = 0; i < packEntryCount; i++) {
                    packSizes[i] = readIntLE(packStream);
                }
                // Each offset is the previous offset plus the previous size. Example: three
                // entries of sizes 10, 20 and 5 give header 12 and offsets 12, 22 and 42.
                for (int i = 1; i < packEntryCount; i++) {
                    packOffsets[i] = packOffsets[i - 1] + packSizes[i - 1];
                }
            }
            int entry = index - packBounds[currentPack];
            // An InputStream can only move forward. A later entry is reached by skipping, and an
            // earlier one by reopening the file and skipping from byte 0.
            if (packOffsets[entry] > packPosition) {
                packStream.skip(packOffsets[entry] - packPosition);
            } else if (packOffsets[entry] < packPosition) {
                packStream.close();
                (packStream = openResource(packFileName)).skip(packOffsets[entry]);
            }
            int size;
            byte[] bytes = new byte[size = packSizes[entry]];
            packStream.readFully(bytes, 0, size);
            // The position is left at the end of this entry, so reading the next entry in order
            // needs no skip.
            packPosition = packOffsets[entry] + size;
            return bytes;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Gives 0..255. Example: byte -1 (0xFF) reads as 255.
     */
    static short readUnsignedByte(byte[] bytes, int offset) {
        return (short) (bytes[offset] & 0xff);
    }

    /**
     * Low byte first, result signed. Example: {0x34, 0x12} gives 0x1234, and {0xFF, 0xFF} gives
     * -1.
     */
    static short readShort(byte[] bytes, int offset) {
        return (short) ((bytes[offset] & 0xff) + ((bytes[offset + 1] & 0xff) << 8));
    }

    /**
     * High byte first. + binds tighter than &, so the mask applies to the sum and the result stays
     * in 0..65535. Example: {0x12, 0x34} gives 0x1234.
     */
    private static int readUnsignedShortBE(byte[] bytes, int offset) {
        return (bytes[offset + 1] & 0xff) + ((bytes[offset] & 0xff) << 8) & 0xffff;
    }

    /**
     * Low byte first, unsigned. Example: {0xFF, 0xFF} gives 65535, not -1.
     */
    static int readUnsignedShort(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff) + ((bytes[offset + 1] & 0xff) << 8);
    }

    /**
     * Reads four bytes, lowest first. Example: 10, 0, 0, 0 gives 10. An IOException yields 0, so a
     * failed header read records a size of 0.
     */
    private static int readIntLE(InputStream stream) {
        try {
            return (stream.read() & 0xff) + ((stream.read() & 0xff) << 8) + ((stream.read() & 0xff) << 16)
                    + ((stream.read() & 0xff) << 24);
        } catch (IOException ex) {
            return 0;
        }
    }

    /**
     * Clears any previous banks first, then allocates three empty banks. Each bank has room for
     * five frame arrays, one palette, two animation arrays, six info ints and one index table and
     * sprite set. Actual data is filled in later.
     */
    private static void initFontPages() {
        clearFontPages();
        pageGlyphData = new byte[3][5][];
        pagePartCodes = new byte[3][1][];
        pageOffsetData = new byte[3][2][];
        pageParams = new int[3][6];
        pageCompositeIndex = new short[3][];
        pageImages = new SpriteSheet[3];
        // -1 means no bank is loaded. It matches the value set at class load.
        currentPage = -1;
    }

    /**
     * Drops the font page tables of an earlier load, so nothing of them stays reachable.
     */
    private static void clearFontPages() {
        pageGlyphData = null;
        pagePartCodes = null;
        pageOffsetData = null;
        pageParams = null;
        pageCompositeIndex = null;
        pageImages = null;
    }

  /**
   * Loads a font page once. Metrics come from chunk 1 + 2*pageIndex and the image from the next
   * chunk, so page 0 uses chunks 1 and 2 and page 1 uses chunks 3 and 4.
   */
  private static void loadPage(int pageIndex)
  {
    if (pageImages[pageIndex] != null) {
      return;
    }
    openPack("fn", fontPackBounds);
    int metricsChunk = 1 + (pageIndex << 1);
    byte[] fontData = readChunk(metricsChunk);

    int pos = 0;

    // an optional "FAC" header precedes the metrics and adds a composite glyph count
    int hasMagic = 0;
    compositeGlyphCount = 0;
    byte magic0 = fontData[pos++];
    byte magic1 = fontData[pos++];
    spaceWidth = fontData[pos++];
    if (magic0 == 70 && magic1 == 65 && spaceWidth == 67)
    {
      hasMagic = 1;
      magic0 = fontData[pos++];
      magic1 = fontData[pos++];
      spaceWidth = fontData[pos++];
    }
    letterSpacing = fontData[pos++];
    baseline = magic1;
    lineHeight = magic0;
    plainGlyphCount = readUnsignedShortBE(fontData, pos);
    pos += 2;
    if (hasMagic != 0)
    {
      compositeGlyphCount = readUnsignedShortBE(fontData, pos);
      pos += 2;
    }
    pageExtraValue = readUnsignedShortBE(fontData, pos);
    pos += 2;

    // Arrays are indexed by glyph code, so every code in the data must be below the char table
    // length.
    glyphAdvances = new byte[charTable.length];
    glyphHeights = new byte[charTable.length];
    glyphImageX = new byte[charTable.length];
    glyphImageY = new byte[charTable.length];
    glyphTops = new byte[charTable.length];
    compositeIndex = new short[charTable.length];
    currentSpacing = letterSpacing;

    if (compositeGlyphCount > 0)
    {
      // Each composite glyph owns two part entries.
      partCodes = new byte[compositeGlyphCount << 1];
      partOffsetX = new byte[compositeGlyphCount << 1];
      partOffsetY = new byte[compositeGlyphCount << 1];
    }

    pageGlyphData[pageIndex] = new byte[5][];
    pagePartCodes[pageIndex] = new byte[1][];
    pageParams[pageIndex] = new int[6];
    pageOffsetData[pageIndex] = new byte[2][];

    short partIndex = 0;

    // Plain glyph records are six bytes: code, advance, height, image x, image y, top.
    for (int i = 0; i < plainGlyphCount; i++)
    {
      int character = fontData[pos++] & 0xFF;

      glyphAdvances[character] = fontData[pos++];
      glyphHeights[character] = fontData[pos++];
      glyphImageX[character] = fontData[pos++];
      glyphImageY[character] = fontData[pos++];
      glyphTops[character] = fontData[pos++];

      compositeIndex[character] = -1;
    }

    // Composite records hold code, advance, height and top, then two parts of (code, x, y).
    for (int i = 0; i < compositeGlyphCount; i++)
    {
      int character = fontData[pos++] & 0xFF;

      glyphAdvances[character] = fontData[pos++];
      glyphHeights[character] = fontData[pos++];
      glyphTops[character] = fontData[pos++];

      compositeIndex[character] = partIndex;

      for (int j = 0; j < 2; j++)
      {
        int chr = fontData[pos++] & 0xFF;

        partCodes[partIndex] = (byte)chr;
        partOffsetX[partIndex] = fontData[pos++];
        partOffsetY[partIndex] = fontData[pos++];

        partIndex++;
      }
    }

    // Codes 0 and 1 always advance by the space width and draw as plain glyphs.
    glyphAdvances[0] = spaceWidth;
    compositeIndex[0] = -1;

    glyphAdvances[1] = spaceWidth;
    compositeIndex[1] = -1;

    byte[] imageBytes = readChunk(metricsChunk + 1);
    fontSheet = new SpriteSheet();
    fontSheet.load(imageBytes, 0, false);
    fontSheet.setFrame(0);

    pageGlyphData[pageIndex][0] = glyphHeights;
    pageGlyphData[pageIndex][1] = glyphAdvances;
    pageGlyphData[pageIndex][2] = glyphTops;
    pageGlyphData[pageIndex][3] = partOffsetX;
    pageGlyphData[pageIndex][4] = partOffsetY;

    pagePartCodes[pageIndex][0] = partCodes;
    pageOffsetData[pageIndex][0] = glyphImageX;
    pageOffsetData[pageIndex][1] = glyphImageY;
    pageCompositeIndex[pageIndex] = compositeIndex;

    pageParams[pageIndex][0] = spaceWidth;
    pageParams[pageIndex][1] = letterSpacing;
    pageParams[pageIndex][2] = lineHeight;
    pageParams[pageIndex][3] = baseline;
    pageParams[pageIndex][4] = compositeGlyphCount;
    pageParams[pageIndex][5] = pageExtraValue;

    pageImages[pageIndex] = fontSheet;

    currentPage = pageIndex;

    int length = charTable.length;
    upperMaxHeight = (upperMaxTop = letterMaxHeight = letterMaxTop = 0);

    // A glyph code is its index in charTable. The largest heights and tops are gathered for a-z
    // and A-Z together, and separately for A-Z.
    for (int i = 0; i < length; i++)
    {
      char c = charTable[i];

      boolean isLower = (c >= 'a') && (c <= 'z');
      if ((isLower) || (isUpperCase(c)))
      {
        if (glyphHeights[i] > letterMaxHeight) {
          letterMaxHeight = glyphHeights[i];
        }
        if (glyphTops[i] > letterMaxTop) {
          letterMaxTop = glyphTops[i];
        }
        if (isUpperCase(charTable[i]))
        {
          if (glyphHeights[i] > upperMaxHeight) {
            upperMaxHeight = glyphHeights[i];
          }
          if (glyphTops[i] > upperMaxTop) {
            upperMaxTop = glyphTops[i];
          }
        }
      }
    }
    closePack();

    System.gc();
  }

  /**
   * The page must have been loaded already. Spacing is always reset to the page's own letter
   * spacing, even when the page is unchanged.
   */
  private static void selectPage(int pageIndex)
  {
    int origCurrentSpacing = pageParams[pageIndex][1];
    if (currentPage != pageIndex)
    {
      glyphHeights = pageGlyphData[pageIndex][0];
      glyphAdvances = pageGlyphData[pageIndex][1];
      glyphTops = pageGlyphData[pageIndex][2];

      partOffsetX = pageGlyphData[pageIndex][3];
      partOffsetY = pageGlyphData[pageIndex][4];

      partCodes = pagePartCodes[pageIndex][0];

      glyphImageX = pageOffsetData[pageIndex][0];
      glyphImageY = pageOffsetData[pageIndex][1];

      compositeIndex = pageCompositeIndex[pageIndex];

      spaceWidth = (byte)pageParams[pageIndex][0];
      letterSpacing = (byte)pageParams[pageIndex][1];
      lineHeight = pageParams[pageIndex][2];
      baseline = pageParams[pageIndex][3];

      compositeGlyphCount = pageParams[pageIndex][4];
      pageExtraValue = pageParams[pageIndex][5];

      fontSheet = pageImages[pageIndex];
    }
    currentPage = pageIndex;
    currentSpacing = origCurrentSpacing;
  }

  /**
   * Chunk 0 holds a count then that many 16-bit characters. It is read only once.
   */
  private static void loadCharTable()
  {
    if (charTable == null)
    {
      openPack("fn", fontPackBounds);
      byte[] chunk0 = readChunk(0);

      int p = 0;
      int count = readUnsignedShortBE(chunk0, p);
      p += 2;

      charTable = new char[count];
      for (int i = 0; i < count; i++)
      {
        charTable[i] = (char)readUnsignedShortBE(chunk0, p);
        p += 2;
      }
      closePack();
    }
  }

  private static void drawText(Graphics g, String s, int x, int y, int flags)
  {
    byte[] text = encodeText(s);
    drawGlyphRun(g, text, x, y, 0, text.length - 1, flags);
  }

  private static void drawGlyphRun(Graphics g, byte[] data, int x, int y, int start, int end, int flags)
  {
    // The range is inclusive. An empty text returns here, because its start index 0 is not below
    // length 0.
    if (start >= data.length)
    {
      return;
    }
    if (end >= data.length)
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
      y -= lineHeight;
    }
    else if ((flags & 0x2) != 0)
    {
      y -= lineHeight >> 1;
    }
    if ((flags & 0x1) != 0)
    {
      x -= measureRange(data, start, end) >> 1;
    }
    else if ((flags & 0x8) != 0)
    {
      x -= measureRange(data, start, end);
    }
    y += baseline;
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();
    for (int c = start; c <= end; c++)
    {
      int code = data[c] & 0xFF;
      if (code != 255)
      {
        if (code == 254)
        {
          x += spaceWidth;
          continue;
        }
        drawGlyph(g, code, x, y);

        x += (data[c] & 0xFF) == 254 ? spaceWidth : (glyphAdvances[(data[c] & 0xFF)] + currentSpacing);
      }
    }
    g.setClip(clipX, clipY, clipW, clipH);
  }

  /**
   * Draws one glyph code at a baseline point. A compositeIndex entry of -1 marks a plain glyph. Any
   * other value is the offset of a pair of part entries: the first part is drawn recursively
   * and the loop goes on with the second.
   */
  private static void drawGlyph(Graphics g, int index, int x, int y)
  {
    // composite glyphs are drawn part by part from the part tables
    while (compositeIndex[index] != -1)
    {
      int partIndex = compositeIndex[index];

      int offX = 0;
      int penAdvance;
      // A negative second x moves only the first part, by its negation, and leaves the pen where
      // it was; otherwise the first x moves the first part and the second x advances the pen for
      // the second.
      if (partOffsetX[(partIndex + 1)] < 0)
      {
        offX = -partOffsetX[(partIndex + 1)];
        penAdvance = 0;
      }
      else
      {
        offX = partOffsetX[(partIndex + 0)];
        penAdvance = partOffsetX[(partIndex + 1)];
      }
      drawGlyph(g, partCodes[(partIndex + 0)] & 0xFF, x + offX, y + partOffsetY[(partIndex + 0)]);

      index = partCodes[(partIndex + 1)] & 0xFF;
      y += partOffsetY[(partIndex + 1)];
      x += penAdvance;
    }
    y -= glyphTops[index];
    int width = glyphAdvances[index];
    int height = glyphHeights[index];
    int sheetX = glyphImageX[index] & 0xFF;
    int sheetY = glyphImageY[index] & 0xFF;
    // Skips glyphs that are fully off screen or have zero width or height, so no clip is set for
    // them.
    if ((x > screenWidth) || (y > screenHeight) || (x + width < 0) || (y + height < 0) || (width == 0) || (height == 0))
    {
      return;
    }
    // The clip limits drawing to this glyph's box inside the shared sheet image. drawGlyphRun
    // restores the caller's clip afterwards.
    g.setClip(x, y, width, height);
    g.drawImage(fontSheet.frames[fontSheet.currentFrame], x - sheetX, y - sheetY, Graphics.TOP | Graphics.LEFT);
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
    int lineWidth = 0;
    int maxWidth = 0;
    if (data == null)
    {
      return maxWidth - currentSpacing;
    }
    for (int i = start; i <= end; i++)
    {
      int code = data[i] & 0xFF;
      if (code != 255)
      {
        if (code == 254)
        {
          if (lineWidth > maxWidth)
          {
            maxWidth = lineWidth;
          }
          lineWidth = 0;
          continue;
        }
        lineWidth += (data[i] & 0xFF) == 254 ? spaceWidth : (glyphAdvances[(data[i] & 0xFF)] + currentSpacing);
      }
    }
    if (lineWidth > maxWidth)
    {
      maxWidth = lineWidth;
    }
    return maxWidth - currentSpacing;
  }

  private static void setFontFrame(int i)
  {
    fontSheet.setFrame(i);
  }

  private static boolean isUpperCase(char ch)
  {
    return (ch >= 'A') && (ch <= 'Z');
  }

  private static int indexOfPendingId(int id)
  {
    for (int i = 0; i < pendingCount; i++)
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
  private static void setSegmentText(int i, String s)
  {
    cachedSegments[i] = encodeText(s);
    for (int j = 0; j < pendingCount; j++)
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

  private static byte[] readBytes(DataInputStream stream)
  {
    byte[] bytes = null;
    try
    {
      bytes = new byte[stream.readShort()];
      stream.readFully(bytes);
    }
    catch (Exception ignored) {}
    return bytes;
  }

  private static String readString(DataInputStream stream)
  {
    String s = null;
    try
    {
      s = stream.readUTF();
    }
    catch (Exception ignored) {}
    return s;
  }

  /**
   * Returns the wrapped layout of a text: four header shorts (id, width, spacing, page) followed
   * by pairs of (inclusive end index, line width in pixels). A cached layout is reused only while
   * width, spacing and page all match.
   */
  private static short[] getLines(int id, int lineWidth)
  {
    int slot = findLineSlot(id, true);
    if ((lineCache[slot] == null) ||
            (lineCache[slot][1] != lineWidth) || (lineCache[slot][2] != currentSpacing) || (lineCache[slot][3] != currentPage))
    {
      short[][] data = lineCache;
      byte[] raz = getCompiledText(id);
      int maxContLen = lineWidth;
      byte[] resource = raz;
      int count = 0; int lineStart = 0; int lineLen = 0; int lastSpace = 0; int lastSpaceWidth = 0;
      int[] breaks = new int[(resource.length << 1) + 4];

      breaks[(count++)] = -1;
      breaks[(count++)] = maxContLen;
      breaks[(count++)] = currentSpacing;
      breaks[(count++)] = currentPage;
      // Indexes are held in shorts, so texts must stay under 32768 bytes.
      for (short i = 0; i < resource.length; i = (short)(i + 1))
      {
        if ((resource[i] & 0xFF) == 254)
        {
          breaks[(count++)] = i;
          breaks[(count++)] = lineLen;
          lastSpace = i; lastSpaceWidth = 0;
          lineStart = i + 1;
          lineLen = 0;
        }
        else
        {
          // Byte 0 acts as the space, the only soft break point.
          if (resource[i] == 0)
          {
            lastSpace = i; lastSpaceWidth = lineLen;
          }
          lineLen += (resource[i] & 0xFF) == 254 ? spaceWidth : (glyphAdvances[(resource[i] & 0xFF)] + currentSpacing);
          // The last glyph's trailing spacing does not count, so a line may reach maxContLen +
          // currentSpacing before it wraps.
          if (lineLen <= maxContLen + currentSpacing) {
            continue;
          }
          // With no usable space on the line, or the last space already used as a break, the line
          // is cut just before the glyph that overflowed.
          if ((lastSpace == 0) || ((count > 4) && (lastSpace == breaks[(count - 2)])))
          {
            lastSpace = i - 1;
            lastSpaceWidth = measureRange(resource, lineStart, i - 1);
          }
          breaks[(count++)] = lastSpace;
          breaks[(count++)] = lastSpaceWidth;
          lineStart = lastSpace + 1;
          lineLen = measureRange(resource, lineStart, i);
        }
      }
      // Adds the last line only if text remains after the final explicit break.
      if ((resource.length > 0) && (lineStart != resource.length))
      {
        breaks[(count++)] = (resource.length - 1);
        breaks[(count++)] = lineLen;
      }
      short[] shorts = new short[count];
      for (int i = 0; i < count; i++)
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
    loadCharTable();
    packTexts = new byte[103][];
    for (int i = 0; i <= 0; i++)
    {
      cacheHeader[i] = -1;
    }
    cachedText = new byte[10][];
    pendingData = new byte[10][];
    pendingIds = new short[10];
    pendingCount = 0;
    for (int i = 0; i < 10; i++)
    {
      pendingIds[i] = -1;
    }
    cachedSegments = new byte[12][];
  }

  /**
   * The resource is read twice: first to fill languageNames by id for ids that have a PACK file,
   * then to record the positions of those ids.
   */
  private static void loadStringTable()
  {
    try
    {
      DataInputStream stream = openResource("I");
      int count = stream.readByte();
      languageNames = new byte[stream.readByte() + 1][];
      languageIds = new int[count];
      int j = 0;
      for (int i = 0; i < count; i++)
      {
        languageIds[i] = stream.readByte();
        if (hasPack(languageIds[i]))
        {
          languageNames[languageIds[i]] = encodeText(readString(stream));
          j++;
        }
        else
        {
          readString(stream);
        }
      }
      stream.close();
      languageSlots = new int[j];
      stream = openResource("I");
      count = stream.readByte();
      stream.readByte();
      j = 0;
      for (int i = 0; i < count; i++)
      {
        languageIds[i] = stream.readByte();
        readString(stream); /*skip*/
        if (hasPack(languageIds[i]))
        {
          languageSlots[j] = i;
          j++;
        }
      }
      stream.close();
    }
    catch (Exception ignored) {}
  }

  /**
   * Clears the pending list before the pack load so that it can be rebuilt. loadPackCache returns
   * at once if the header is 0.
   */
  private static void resetCaches()
  {
    cacheCursor = 0;
    pendingCount = 0;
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
  private static boolean hasPack(int packNumber)
  {
    boolean found = false;
    try
    {
      DataInputStream stream;
      if ((stream = openResource(new StringBuffer().append("PACK").append(packNumber).toString())) != null)
      {
        found = true;
        stream.close();
      }
    }
    catch (Exception ignored)
    {
      found = false;
    }
    return found;
  }

  /**
   * A header of 0 means the pack is already loaded. Entries that contain byte 255 go to the
   * pending list, replacing one with the same id, instead of staying in packTexts. Any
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
      DataInputStream stream = openResource(new StringBuffer().append("PACK").append(0).toString());
      // The first short is a length of data to skip. The next two shorts are the first id and the
      // count.
      stream.skip(stream.readUnsignedShort());
      short firstId = 0;
      short count = 0;
      try
      {
        firstId = stream.readShort();
        count = stream.readShort();
      }
      catch (Exception e) {}
      cacheHeader[1] = firstId;
      cacheHeader[2] = count;
      for (int n = 0; n < count; n++)
      {
        int textId = firstId + n;
        packTexts[textId] = readBytes(stream);
        boolean hasMarker = false;
        for (int k = 0; k < packTexts[textId].length; k++)
        {
          if ((packTexts[textId][k] & 0xFF) == 255)
          {
            hasMarker = true;
            break;
          }
        }
        if (hasMarker)
        {
          int pendingIndex = -1;
          for (int p = 0; p < pendingCount; p++)
          {
            if (pendingIds[p] == textId)
            {
              pendingIndex = p;
            }
          }
          if (pendingIndex == -1)
          {
            pendingData[pendingCount] = packTexts[textId];
            pendingIds[(pendingCount++)] = ((short)textId);
          }
          else
          {
            pendingData[pendingIndex] = packTexts[textId];
            pendingIds[pendingIndex] = ((short)textId);
          }
          packTexts[textId] = null;
        }
      }
      stream.close();
      System.gc();
      cacheHeader[0] = 0;
      if (!textsLoaded)
      {
        textsLoaded = true;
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
    int end = data.length - 1;
    int startX = x;
    if ((flags & 0x1) != 0)
    {
      startX = x - (measureRange(data, 0, end) >> 1);
      flags &= -2;
    }
    else if ((flags & 0x8) != 0)
    {
      startX = x - measureRange(data, 0, end);
      flags &= -9;
    }
    drawGlyphRun(g, data, startX, y, 0, end, flags | 0x10);
  }

  /**
   * Returns false when the box height cut the text off before its last line, and true when all
   * lines from offLine on were drawn or offLine is past the end.
   */
  private static boolean drawLines(Graphics g, int id, int x, int y, int lineWidth, int maxHeight, int firstLine, int flags)
  {
    byte[] data = getCompiledText(id);
    short[] lines = getLines(id, lineWidth);

    int numLines = (lines.length - 4) / 2;

    if (firstLine >= numLines)
    {
      return true;
    }

    boolean allDrawn = true;
    if ((flags & 0x2) != 0)
    {
      int center;
      // Centers the block when it fits. Otherwise it shifts by half of the height left over after
      // whole lines.
      if ((center = (maxHeight - numLines * lineHeight) / 2) > 0)
      {
        y += center;
      }
      else
      {
        y += maxHeight % lineHeight / 2;
      }
    }
    if ((flags & 0x20) != 0)
    {
      int spareHeight;
      if ((spareHeight = maxHeight - numLines * lineHeight) > 0)
      {
        y += spareHeight;
      }
      else
      {
        firstLine = numLines - maxHeight / lineHeight;
        if (firstLine < 0)
        {
          firstLine = 0;
        }
      }
    }
    boolean centered = false;
    boolean rightAligned = false;

    if ((flags & 0x1) != 0)
    {
      x += lineWidth >> 1;
      centered = true;
    }
    else if ((flags & 0x8) != 0)
    {
      x += lineWidth;
      rightAligned = true;
    }
    // Lines keep being drawn until the next one would start below the last position where a full
    // line fits.
    int lastLineY = y + maxHeight - lineHeight;
    int lineStart = firstLine == 0 ? 0 : lines[4 + 2 * (firstLine - 1)] + 1;
    for (int i = firstLine; i < numLines; i++)
    {
      int j = 0;
      int k = 4 + (i << 1);
      if (centered)
      {
        j = lines[k + 1] / 2;
      }
      if (rightAligned)
      {
        j = lines[k + 1];
      }
      int lineX = x - j;

      // Flags 0x14 set none of the alignment bits drawGlyphRun checks, so each line is drawn from
      // its top-left. Horizontal alignment was already applied per line above.
      drawGlyphRun(g, data, lineX, y, lineStart, lines[k], 0x14);

      if (((y += lineHeight) > lastLineY) && (i < numLines - 1))
      {
        allDrawn = false;
        break;
      }
      lineStart = lines[k] + 1;
    }
    return allDrawn;
  }

    private static byte[] getCompiledText(int id)
    {
        // Once packTexts holds an entry for an id, that entry wins and the text is never
        // expanded.
        if (packTexts[id] != null) return packTexts[id];
        
        int key = indexOfPendingId(id);
        // Expansion runs once per key. Later calls return the cached result.
        if (cachedText[key] == null)
        {
            byte[] raw = pendingData[key];
            // First pass sizes the output. Each 255 marker and the index byte after it drop out
            // (-2), and the segment's length goes in. Example: 5 raw bytes holding one marker, and
            // a 3-byte segment, gives 5 - 2 + 3 = 6.
            int length = raw.length; // initial size = len
            int i;
            
            for (i = 0; i < raw.length; i++)
            {
                if ((raw[i] & 0xff) == 255)
                {
                    length -= 2;
                    i++;
                    byte index = raw[i];
                    // Segments are built lazily and cached, so each is encoded only once across
                    // all texts.
                    if (cachedSegments[index] == null)
                    {
                    
                        byte[] buff;
                        String str;
                        
                        switch (index)
                        {
                            // Segment 0 is the expanded text of id 6, so building it can recurse
                            // into getCompiledText.
                            case 0: buff = getCompiledText(6); break;
                                
                            case 7: str = "#"; buff = encodeText(str); break;
                            case 6: str = "*"; buff = encodeText(str); break;
                            case 11: str = ""; buff = encodeText(str); break;
                            case 10: str = ""; buff = encodeText(str); break;
                            case 5:
                                // Built from decoded texts 13 and 12, so those texts are expanded
                                // first.
                                str = new StringBuffer().append("NA ").append(decodeText(13)).append(" ").append(decodeText(12)).toString();
                                buff = encodeText(str);
                                break;
                                
                            case 4:
                                str = new StringBuffer().append("NA ").append(decodeText(13)).append(" ").append(decodeText(11)).toString();
                                buff = encodeText(str);
                                break;
                                
                            case 3:
                                str = new StringBuffer().append("NA ").append(decodeText(13)).append(" ").append(decodeText(10)).toString();
                                buff = encodeText(str);
                                break;
                                
                            case 2:
                                str = new StringBuffer().append("NA ").append(decodeText(13)).append(" ").append(decodeText(9)).toString();
                                buff = encodeText(str);
                                break;
                                
                            case 1:
                                str = new StringBuffer().append("NA ").append(decodeText(13)).append(" ").append(decodeText(8)).toString();
                                buff = encodeText(str);
                                break;
                                
                            default: str = ""; buff = encodeText(str); break;
                        }
                        cachedSegments[index] = buff;
                    }
                    length += cachedSegments[index].length;
                }
            }
            
            // expand placeholders into the final text
            int ptr = 0;
            byte[] array = new byte[length];
            // Second pass copies plain bytes and splices in each segment. It must visit the same
            // markers as the first pass so ptr ends exactly at length.
            for (i = 0; i < raw.length; i ++) 
            {
                if ((raw[i] & 0xff) == 255)
                {
                    i++;
                    for (int j = 0; j < cachedSegments[raw[i]].length; j ++)
                    {
                        array[ptr++] = cachedSegments[raw[i]][j];
                    }
                }
                else
                {
                    array[ptr++] = raw[i];
                }
            }
            
            // store the expanded text
            cachedText[key] = array;
            // Runs only after the expanded text is stored in cachedText.
            releaseLineSlot(findLineSlot(pendingIds[key], false));
        }
        
        return cachedText[key];
    }

    private static byte[] encodeText(String str)
    {
        // Each character maps to its position in charTable, one byte per character. Positions 254
        // and 255 would read back as newline and placeholder marker, so only lower positions
        // round-trip.
        final int length = str.length();
        final char[] s = str.toCharArray();
        final byte[] out = new byte[length];
        char c;
        int j;
        
        for (int i = 0; i < length; i++)
        {
            if ((c = s[i]) == '\n')
                out[i] = -2; // special char
            
            else
            {   
                // translate char to its index in charTable
                for (j = 0; j < charTable.length; j++)
                {
                    if (c == charTable[j])
                    {
                        out[i] = (byte) j;
                        break;
                    }
                }
                
                // A single unmapped character makes the whole result null, not a partial encoding.
                if (j == charTable.length) // nonexistent char in charTable
                    return null;
            }
        }
        return out;
    }

    private static int getLineCount(int id, int lineWidth)
    {
        // Example: a 10-entry line gives (10 - 4) / 2 = 3.
        return (getLines(id, lineWidth).length - 4) / 2;
    }

    private static String decodeText(int id)
    {
        byte[] raw;
        // Missing compiled text decodes to an empty string, not null.
        if ((raw = getCompiledText(id)) == null) 
            return "";
        
        int length = raw.length;
        final StringBuffer sBuffer = new StringBuffer();
        int index;
        for (int i = 0; i < length; i++)
        {
            // Bytes are read unsigned, so the -2 written by encodeText matches 254.
            if ((index = raw[i] & 0xff) == 254)
                sBuffer.append('\n');
            
            else
                sBuffer.append(charTable[index]);
        }
        return sBuffer.toString();
    }

    private static int measureStringWidth(String text)
    {
        return measureLineWidth(encodeText(text));
    }

    private static int getTextWidth(int id)
    {
        return measureLineWidth(getCompiledText(id));
    }

    private static RecordStore openRecordStore(String name)
    {
        RecordStore store = null;
        String[] list = null;
        // A listing failure leaves list null and falls through to the plain create-if-missing open
        // below.
        try { list = RecordStore.listRecordStores(); } catch (Exception e) {}
        
        if (list != null)
        {
            try
            {
                int i;
                for (i = 0; i < list.length; i++)
                {
                    // An existing store is opened without create. The loop only falls through to
                    // create when no name matched.
                    if (list[i].compareTo(name) == 0)
                    {
                        store = RecordStore.openRecordStore(name, false);
                        break;
                    }
                }
                
                if (i == list.length)
                    store = RecordStore.openRecordStore(name, true);
            }
            catch (Exception e) {}
        }
        if (store == null)
        {
            try { store = RecordStore.openRecordStore(name, true); } catch (Exception e) {}
        }
        try
        {
            // A fresh store has no records. One empty record is added so that record 1 exists for
            // saveData's setRecord and loadSaveData's getRecord.
            if (store.getNextRecordID() == 1)
            {
                try
                {
                    store.addRecord(new byte[0], 0, 0);
                }
                catch (Exception e) {}
            }
        }
        catch (Exception e) {}
        // Null when every open attempt failed.
        return store;
    }

    private static ByteArrayInputStream loadSaveData()
    {
        ByteArrayInputStream stream = null;
        // After any failed save, loading is skipped too, and the result is null.
        if (saveFailed) return null;
         
        RecordStore store = openRecordStore("ProjectNameRMS");
        byte[] data = null;
        try
        {
            // Any store error yields null, the same as missing data.
            if ((data = store.getRecord(1)) != null)
                stream = new ByteArrayInputStream(data);
            store.closeRecordStore();
        }
        catch (Exception e) {}
        return stream;
    }

    private static boolean saveData(ByteArrayOutputStream stream)
    {
        if (saveFailed) return false;
        byte[] data;
        boolean result = false;
        RecordStore store = null;
        try
        {
            data = stream.toByteArray();
            (store = openRecordStore("ProjectNameRMS")).setRecord(1, data, 0, data.length);
            store.closeRecordStore();
            result = true;
        }
        catch (Exception e)
        {
            // A failed write still closes the store it opened.
            try { store.closeRecordStore(); } catch (Exception closeError) {}
        }
        // saveFailed is sticky: one failure disables every later load and save.
        saveFailed |= !result;
        // errorState ends as 0 on success and 1 on failure.
        errorState = result ? 0 : (errorState = 1);
        
        return result;
    }

    private static void clearSoundSlot(int slot)
    {
        // clean slot
        playerSoundIds[slot] = -1;
        playerModes[slot] = -1;
        closePlayer(slot);
        playerPlaysLeft[slot] = 0;
        
        // Stopping the music slot also forgets it as the current track.
        if (slot == musicSlot) musicSlot = -1;
    }

    private static void closePlayer(int slot)
    {
        try
        {
            if (players[slot] != null)
            {
                // With bit 0x2 of runFlags set, a started player is stopped and deallocated
                // before it is closed. Otherwise it is closed directly.
                if ((runFlags & 0x2) == 0x2) 
                {
                    if (players[slot].getState() == Player.STARTED) players[slot].stop();
                    players[slot].deallocate();
                    players[slot].close();
                    players[slot] = null;
                    playerStreams[slot] = null;
                }
                else
                {
                    players[slot].close();
                    players[slot] = null;
                    playerStreams[slot] = null;
                }
            }
        }
        catch (Throwable ignored) {}
    }

    private static void startPlayer(int slot)
    {
        try
        {
            // Volume is applied on every start, so a changed volumeSetting takes effect at the
            // next play.
            VolumeControl vc = (VolumeControl) players[slot].getControl("VolumeControl");
            if (vc != null) vc.setLevel(volumeSetting);
            players[slot].start();
        }
        catch (Throwable ignored) {}
    }

    private static void createPlayer(int slot)
    {
        try
        {
            // The resource name comes from the low 9 bits of the sound id. Example: id 0x8005
            // opens "a5".
            playerStreams[slot] = openResource(new StringBuffer().append("a").append(playerSoundIds[slot] & 0x1ff).toString());
        }
        catch (Throwable t)
        {
            // Failure is reported only through playerSoundIds = -1, which acquirePlayer checks.
            playerSoundIds[slot] = -1;
            return;
        }
        
        try
        {
            // Bits 13-14 of the id hold the mode.
            playerModes[slot] = playerSoundIds[slot] >> 13 & 0x3;
            players[slot] = Manager.createPlayer(playerStreams[slot], "audio/midi");
            players[slot].realize();
        }
        catch (Throwable t)
        {
            playerSoundIds[slot] = -1;
            return;
        }
    }

    private static void stopAndRelease(int slot) 
    {
        try
        {
            players[slot].stop();
            players[slot].deallocate();
        }
        catch (Throwable ignored) {}
        playerPlaysLeft[slot] = 0;
        // A track stopped here is no longer replayed after a pause.
        if (queuedTrack == playerSoundIds[slot]) queuedTrack = -1;
    }

    private static void waitForIdle()
    {
        // holds the sound loop until it is idle
        holdSoundLoop = true;
        while (!loopIdle)
        {
            try { Thread.sleep(1); }
            catch (Exception ignored) {}
        }
    }

    private static int acquirePlayer(int soundId)
    {
        acquiring = true;
        waitWhileBusy();
        
        if (paused)
        {
            acquiring = false;
            return -1;
        }
        
        // sounds with a mode set get no player
        if ((soundId >> 13 & 0x3) > 0)
        {
            acquiring = false;
            return 0;
        }
        
        int i;
        int slot = -1; // free
        int playerIndex = -1;
        
        // Only idle players other than the current music count as reusable. An idle player that
        // already holds the same sound is returned at once without being recreated. Otherwise
        // playerIndex ends at the last idle one.
        for (i = 0; i < 14; i++)
        {
            if (players[i] != null)
            {
                if (players[i].getState() != Player.STARTED && i != musicSlot)
                {
                    playerIndex = i;
                    if (playerSoundIds[i] == soundId)
                    {
                        break;
                    }
                }
            }
            else
            {
                if (slot < 0) slot = i;
            }
        }
        
        if (i < 14)
        {
            // recently used player with requested sound
            acquiring = false;
            return i;
        }
        else if (slot >= 0)
        {
            // found unused, non-initialized player index
            playerIndex = slot;
        }
        else
        {
            // free the last idle player
            clearSoundSlot(playerIndex);
        }
        
        playerSoundIds[playerIndex] = soundId;
        createPlayer(playerIndex);
        
        // -1 tells soundLoop not to start anything.
        if (playerSoundIds[playerIndex] < 0) playerIndex = -1;
        
        acquiring = false;
        
        return playerIndex;
    }

    private static void playSound(int soundId, int plays)
    {
        waitWhileBusy();
        
        if (paused)
        {
            // Bit 0x8000 marks music. While paused, only music is remembered, so it can be
            // replayed on resume, and only the latest request is kept.
            if ((soundId & 0x8000) != 0)
            {
                queuedTrack = soundId;
                queuedPlays = plays;
            }
            return;
        }
        
        final long now = System.currentTimeMillis();
        // Sound effects arriving within 100 ms of the previous request are dropped. Music always
        // passes.
        if (now - lastSoundTime < 100)
        {
            if ((soundId & 0x8000) == 0) return;
        }
        
        lastSoundTime = now;
        
        // Only one request slot exists. This yields briefly to soundLoop, but a request still
        // pending is overwritten by the newer one.
        if (requestedSoundId >= 0)
        {
            try { Thread.sleep(1); }
            catch (Exception ignored) {}
        }
      
        requestedSoundId = soundId;
        requestedPlays = plays;
    }

    private static void waitWhileBusy()
    {
        while (rebuilding)
        {
            try 
            {
                Thread.sleep(1);
            }
            catch (Exception ignored) {}
        }
    }

    private static void resumeAfterPause()
    {
        if (paused)
        {
            // rebuilding makes waitWhileBusy callers spin until every player has been recreated.
            rebuilding = true;
            paused = false;
            for (int i = 0; i < 14; i++)
            {
                if (playerSoundIds[i] >= 0) createPlayer(i);
            }
            
            // The current music restarts only if a track was active and had plays left.
            if (pausedMusicId >= 0 && pausedMusicPlays != 0)
            {
                startPlayer(musicSlot);
                playerPlaysLeft[musicSlot] = pausedMusicPlays;
                players[musicSlot].addPlayerListener(instance);
            }
            
            rebuilding = false;
            // The queued track is replayed only after rebuilding is cleared. playSound spins in
            // waitWhileBusy, so calling it earlier on this thread would never return.
            if (queuedTrack >= 0)
            {
                playSound(queuedTrack, queuedPlays);
                queuedTrack = -1;
            }
        }
    }

    private static void stopAllPlayers()
    {
        queuedTrack = -1;
        waitWhileBusy();
        if (paused) return;
        // The loop is parked before players are closed so it cannot start one mid-teardown.
        waitForIdle();
        for (int i = 0; i < 14; i++)
        {
            if (players[i] == null) continue;
            clearSoundSlot(i);
        }
        musicSlot = -1;
        pausedMusicId = -1;
        holdSoundLoop = false;
        System.gc();
    }

    private static void stopSoundsOf(int id)
    {
        queuedTrack = -1;
        waitWhileBusy();
        if (paused) return;
        
        // holds the sound loop
        waitForIdle();
        
        for (int i = 0; i < 14; i++)
        {
            // The current music slot survives even if it carries the same id.
            if (i == musicSlot) continue;
            if (playerSoundIds[i] == id) clearSoundSlot(i);
        }
        holdSoundLoop = false;
        
        System.gc();
    }

    private static void stopSound(int id)
    {
        if (queuedTrack == id) queuedTrack = -1;
        if (paused && id != pausedMusicId) return;
        
        // The same stop is already pending.
        if (requestedStopId == id) return;
        
        // Waits until soundLoop has consumed the previous stop request. There is only one slot.
        while (requestedStopId >= 0)
        {
            try { Thread.sleep(1); }
            catch (Exception ignored) {}
        }
        
        // set request
        requestedStopId = id;
    }

    // handles stop, restart and play requests until loopRunning is cleared
    public static void soundLoop()
    {
        loopRunning = true;
        do
        {
            // Each pass handles stop requests first, then restarts, then new plays. This way a
            // stop issued before a play for the same id cannot cancel the new play.
            if (requestedStopId >= 0)
            {
                int stopId = requestedStopId;
                for (int i = 0; i < 14; i++)
                {
                    if (playerSoundIds[i] == stopId)
                    {
                        if (players[i].getState() == Player.STARTED)
                            stopAndRelease(i);
                        else
                            playerPlaysLeft[i] = 0;
                    }
                }
                // A pending play of the stopped id is cancelled as well.
                if (requestedStopId == requestedSoundId) requestedSoundId = -1;
                requestedStopId = -1;
            }
            
            if (restartSlot != -1)
            {
                int slot = restartSlot;
                try
                {
                    // The restart rebuilds the player from its resource and plays from the start.
                    players[slot].close();
                    playerStreams[slot] = null;
                    createPlayer(slot);
                    players[slot].addPlayerListener(instance);
                }
                catch (Throwable ignored) {}
                try { players[slot].setMediaTime(0L); }
                catch (Throwable ignored) {}
                startPlayer(slot);
                restartSlot = -1;
            }
            
            request:
            {
                if (requestedSoundId >= 0)
                {
                    int soundId = requestedSoundId;
                    requestedSoundId = -1;
                    int plays = requestedPlays;
                    if (paused)
                    {
                        if ((soundId & 0x8000) != 0)
                        {
                            queuedTrack = soundId;
                            queuedPlays = plays;
                        }
                    }
                    else if ((soundId >> 13 & 0x3) <= 0)
                    {
                        startedCount = 0;
                        for (int i = 0; i < 14; i++)
                        {
                            if (players[i] != null)
                            {
                                // Idle prefetched players are deallocated so that only started
                                // players hold resources.
                                if (players[i].getState() == Player.STARTED)
                                    startedCount++;
                                else if (players[i].getState() == Player.PREFETCHED)
                                    players[i].deallocate();
                            }
                            else
                            {
                                // Empty slots are forced to free status.
                                playerSoundIds[i] = -1;
                            }
                        }
                        
                        boolean music = (soundId & 0x8000) != 0;
                        if ((!music || musicEnabled) && (music || soundEnabled))
                        {
                            int playing;
                            // Only the first started player is compared against the new sound.
                            for (playing = 0; playing < 14 && (players[playing] == null || players[playing].getState() != Player.STARTED); playing++) {}
                            
                            if (playing != 14)
                            {
                                if (music)
                                {
                                    // The new sound is dropped unless it outranks the playing one
                                    // in soundPriorities. Sound effects are also dropped when the same
                                    // id is already playing.
                                    if (hasPriorityOver(playerSoundIds[playing], soundId)) break request;
                                    stopAndRelease(playing);
                                }
                                else
                                {
                                    if (playerSoundIds[playing] == soundId || hasPriorityOver(playerSoundIds[playing], soundId)) break request;
                                    stopAndRelease(playing);
                                }
                            }
                            
                            int slot;
                            if ((slot = acquirePlayer(soundId)) >= 0)
                            {
                                if (music) musicSlot = (byte) slot;
                                // A play count other than 1 is stored and the listener registered.
                                // A single play needs neither.
                                if (plays != 1)
                                {
                                    playerPlaysLeft[slot] = plays;
                                    players[slot].addPlayerListener(instance);
                                }
                                try { players[slot].setMediaTime(0L); }
                                catch (Throwable ignored) {}
                                startPlayer(slot);
                            }
                        }
                    }
                }
            }
            
            // loopIdle stays true while parked, so waitForIdle returns only between passes.
            loopIdle = true;
            do
            {
                try { Thread.sleep(10L); }
                catch (Exception ignored) {}
            }
            while (holdSoundLoop);
            loopIdle = false;
        }
        while (loopRunning);
    }

    private static void vibrate()
    {
        if (vibrationEnabled)
        {
            try { display.vibrate(500); }
            catch (Throwable ignored) {}
        }
    }

    private static boolean isSoundEnabled()
    {
        return soundEnabled;
    }

    private static boolean isVibrationEnabled()
    {
        return vibrationEnabled;
    }

    private static void setVibrationEnabled(boolean enabled)
    {
        vibrationEnabled = enabled;
        if (!enabled) display.vibrate(0);
    }

    /**
     * Compares by soundPriorities at the low 9 bits of each id. Ties return true, so the playing sound
     * is kept.
     */
    private static boolean hasPriorityOver(int first, int second)
    {
        if (soundPriorities[first & 0x1ff] >= soundPriorities[second & 0x1ff]) return true;
        return false;
    }

    private static long keyMask(int keyCode)
    {
        long x = 0L;
        for (int i = 0; i < keyMap.length; i ++) 
        {
            for (int j = 0; j < keyMap[i].length; j ++)
            {
                if (keyMap[i][j] == keyCode) 
                {
                    // One key code may appear in several rows and then sets several bits. Row i
                    // maps to bit i, so keyMap can have at most 64 rows.
                    x |= 1L << i;
                }
            }
        }
        
        return x;
    }

    private static void releaseKey(int keyCode)
    {
        long bitmask;
        if ((bitmask = keyMask(keyCode)) == 0) return;
        heldKeys &= ~bitmask;
        justReleasedKeys |= bitmask;
    }

    public final void keyPressed(int keyCode)
    {
        long bitmask;
        // Code 0 and unmapped keys are ignored entirely.
        if (keyCode == 0 || (bitmask = keyMask(keyCode)) == 0L) return;
      
        if (cheatEnabled)
        {
            if (bitmask >= 0x0000000000000001l && bitmask <= 0x0000000000000200l) // only the first ten key bits
            {
                // The digit is the key's bit index. Example: buffer 12345678 and bit 9 give
                // 123456789, kept as 23456789. The buffer stays below 10^8, so the multiply cannot
                // overflow an int.
                cheatDigits *= 10;
                cheatDigits += keyIndex(bitmask) - keyIndex(0x0000000000000001l);
                cheatDigits %= cheatDigitLimit; // retain 8 digits
                
                switch (cheatDigits)
                {
                    // A match sets its cheatFlags bit and restarts the digit sequence.
                    case 61363848:
                        cheatFlags |= 0x2;
                        cheatDigits = 0;
                        break;
                        
                    case 84836316:
                        cheatFlags |= 0x1;
                        cheatDigits = 0;
                        break;
                }
            }
        }
        heldKeys |= bitmask;
        // latchedKeys accumulates presses until the next frame. heldKeys tracks only keys currently down.
        latchedKeys |= bitmask;
    }

    public final void keyReleased(int keyCode)
    {
        releaseKey(keyCode);
    }

    protected final void pointerPressed(int x, int y)
    {
        // touchAction encodes the pointer phase: 1 pressed, 2 dragged, 3 released. touchX and
        // touchY hold the last position.
        touchAction = 1;
        touchX = x;
        touchY = y;
    }

    protected final void pointerReleased(int x, int y)
    {
        touchAction = 3;
        touchX = x;
        touchY = y;
    }

    protected final void pointerDragged(int x, int y)
    {
        touchAction = 2;
        touchX = x;
        touchY = y;
    }

    private static void initKeyCounters()
    {
        keyCount = keyMap.length;
        keyPressTimes = new long[keyCount];
        cheatDigitLimit = 1;
        cheatFlags = 0;
        cheatDigits = 0;
        // cheatDigitLimit becomes 10^8 = 100000000, which keeps eight digits.
        for (int i = 0; i < 8; i++) cheatDigitLimit *= 10;
    }

    private static void clearFrameInput()
    {
        pressedKeys = 0L;
        mergedHeldKeys = 0L;
        doubleTapKeys = 0L;
        
        // A release is visible for one frame, then the pointer phase returns to 0.
        if (touchAction == 3)
        {
            touchAction = 0;
        }
        
        for (int i = 0; i < 32; i++)
        {
            if (0L != 0L)
            {
                for (int j = 0; j < keyMap[i].length; j ++)
                {
                    releaseKey(keyMap[i][j]);
                }
            }
        }
    }

    private static void resetInput()
    {
        mergedHeldKeys = pressedKeys = latchedKeys = justReleasedKeys = heldKeys = 0l;
        
        lastTapTime = System.currentTimeMillis();
        touchAction = 0;
    }

    private static int keyIndex(long bitmask)
    {
        for (int i = 0; i < keyMap.length; i++)
        {
            // if bitmask = 1 << index, then index is returned
            if ((1L << i) == bitmask) return i; 
        }
        // Any mask that is not exactly one mapped bit yields Integer.MIN_VALUE.
        return Integer.MIN_VALUE;
    }

    private static boolean wasJustPressed(long bitmask)
    {
        if ((pressedKeys & bitmask) != 0) return true;
        return false;
    }

    private static boolean isHeld(long bitmask)
    {
        if ((heldKeys & bitmask) != 0) return true;
        return false;
    }

    private static long mapKeys(long bitmask)
    {
        return bitmask;
    }

    protected GameCanvas()
    {
    }

    public GameCanvas(Galaga midlet, Display display)
    {
        GameCanvas.midlet = midlet;
        instance = this;
        GameCanvas.display = display;
        
        // read stored settings
        autoPauseMillis = -1;
        try
        {
            // c.p layout: a volume byte (0 keeps the default), two skipped bytes, then a short
            // auto-pause time in ms (0 keeps -1). Any read failure keeps all defaults.
            DataInputStream dis = openResource("c.p");
            
            byte vol = dis.readByte();
            if (vol != 0)
                volumeSetting = vol;
            
            dis.readByte();
            dis.readByte();
            
            short x = dis.readShort();
            if (x != 0)
                autoPauseMillis = x;
            
            dis.close();
        }
        catch (Throwable t) {}

        setFullScreenMode(true); // ensure that getWidth(), getHeight() return correct values
        screenWidth = getWidth();
        screenHeight = getHeight();
        
        updateScreenSize(screenWidth, screenHeight);
        
        initKeyCounters();
        // Primes lastFrameStart. It starts at 0, so the first delta would otherwise be the full
        // current time.
        updateElapsedTime();
        runFlags |= 1 << 2;
    }

    private static long updateElapsedTime()
    {
        frameStart = System.currentTimeMillis();
        // Milliseconds since the previous call.
        long delta = frameStart - lastFrameStart;
        lastFrameStart = frameStart;
        return delta;
    }

    /**
     * Releases players before destroying the MIDlet; any exception along the way is swallowed.
     */
    private static void quitApp() {
        try {
            releaseResources();
            midlet.notifyDestroyed();
        } catch (Exception quitError) {
        }
    }

    private static DataInputStream openResource(String resourceName) throws IOException, ClassNotFoundException {
        // The leading slash makes the lookup start at the jar root rather than at the class's
        // package.
        String path = new StringBuffer().append("/").append(resourceName).toString();

        InputStream inputStream;
        if ((inputStream = Class.forName("Galaga").getResourceAsStream(path)) == null) {
            // A missing resource is reported as an IOException instead of a null stream.
            throw new IOException(new StringBuffer().append("File not found: ").append(path).toString());
        }
        return new DataInputStream(inputStream);
    }

    public final void paint(Graphics g) {
        // After a platform request the canvas draws nothing until the app exits.
        if (exitRequested) {
            return;
        }

        if (wrongScreenSize) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(255, 255, 255);
            if (textsLoaded) {
                // The message block is half the screen width, centred both ways; its height is the
                // line count times lineHeight.
                int textArea = screenWidth >> 1;
                int lineCount = getLineCount(93, textArea);
                selectPage(0);
                fontSheet.setFrame(0);
                drawLines(g, 93, (screenWidth - textArea) >> 1, (screenHeight - lineCount * lineHeight) >> 1, textArea, lineCount * lineHeight, 0, 17);
            } else {
                g.drawString("PLEASE SWITCH TO", screenWidth >> 1, screenHeight >> 1, Graphics.BOTTOM | Graphics.HCENTER);
                g.drawString("PORTRAIT VIEW TO USE.", screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
            }
            return;
        }

        // The error screen takes precedence over the paused screen.
        if (errorState != 0) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);
            g.drawString("error saving message", 10, 10, 0);
            return;
        }

        if ((runFlags & 2) == 0x2) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);
            selectPage(0);
            drawLines(g, 1, 5, 0, screenWidth - 10, screenHeight - 20, 0, 3);
            return;
        }

        switch (appState) {
            case 0:
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                break;
            case 10: {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // Even bar width that fits with 2 px margins, e.g. 360 wide gives 356 and barX 2;
                // at loadStep 5 of 10 barEnd is 358*5/10 = 179.
                int barWidth = ((screenWidth - 4) / 2) << 1;
                int barX;
                int barEnd = ((barX = (screenWidth - barWidth) / 2) + barWidth) * loadStep / lastStep;
                int barY = screenHeight - 1 - 4;
                g.setColor(16777215);

                // Draws 4 px squares every 6 px, so the bar fills in steps.
                for (; barX <= barEnd; barX += 6) {
                    g.fillRect(barX, barY, 4, 4);
                }
                break;
            }
            case 20:
                if (splash != null) {
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    if (splash.sprite != null && splash.animIndex != -1) {
                        // positions are kept in fixed point with 10 fractional bits
                        int x = splash.posX >> 10;
                        int y = splash.posY >> 10;
                        SpriteAnimation sprite = splash.sprite;
                        int frame = splash.animIndex;
                        sprite.paint(g, sprite.animFrames[frame][0], x + sprite.animOffsetsX[frame][0],
                                y + sprite.animOffsetsY[frame][0], sprite.animFlags[frame][0]);
                    }
                }
                break;
            case 30:
                break;
            case 40:
                drawTitleScreen(g, true);
                break;
            case 50: {
                g.setClip(0, 0, screenWidth, screenHeight);
                if (currentMenu == 1) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                } else if (screenKind(currentMenu) != 1) {
                    if (inGameMenu) {
                        drawScreen(g);
                        g.setClip(0, 0, screenWidth, screenHeight);
                    } else {
                        drawTitleScreen(g, false);
                    }
                }
                // Rows are 60 px apart and the gap after the last row is dropped, e.g. 4 rows give
                // 230 px.
                int listHeight = menuRows * 60 - 10;
                int titleY;
                if (screenKind(currentMenu) == 3) {
                    titleY = 1 + (screenHeight - 1 - bodyLineHeight - listHeight - 12) / 2;
                    int overlap;
                    // On menu 6 the list is pushed down by however much its title would overlap
                    // the header sprite; missing header and footer sprites count as 10 and 1 px
                    // high.
                    if (currentMenu == 6 && (overlap = 1 + (sprites[12] == null ? 10 : sprites[12].heights[0]) + 2
                            - (1 + (screenHeight - 1 - bodyLineHeight - listHeight - 12) / 2 - bodyLineHeight - 24)) > 0) {
                        titleY += overlap;
                    }
                } else if (screenKind(currentMenu) == 1) {
                    titleY = 18 + titleLineHeight;
                } else if (selectableCount > (screenHeight - (1 + (sprites[12] == null ? 10 : sprites[12].heights[0])) - bodyLineHeight
                        - (sprites[10] == null ? 1 : sprites[10].heights[0]) - 4 - titleLineHeight - 12 - 10) / 60) {
                    titleY = 1 + (sprites[12] == null ? 10 : sprites[12].heights[0]) + 6 + (screenHeight
                            - (1 + (sprites[12] == null ? 10 : sprites[12].heights[0])) - bodyLineHeight
                            - (sprites[10] == null ? 1 : sprites[10].heights[0]) - listHeight) / 2 - (sprites[14].heights[2] + 2);
                } else {
                    titleY = 1 + (sprites[12] == null ? 10 : sprites[12].heights[0]) + 6 + (screenHeight
                            - (1 + (sprites[12] == null ? 10 : sprites[12].heights[0])) - bodyLineHeight
                            - (sprites[10] == null ? 1 : sprites[10].heights[0]) - listHeight) / 2;
                }

                // Menu 9 in mode 3 moves up one row when at least five rows fit, otherwise by half
                // the spare rows.
                if (currentMenu == 9 && gameMode == 3) {
                    if ((screenHeight - (1 + (sprites[12] == null ? 10 : sprites[12].heights[0])) - bodyLineHeight
                            - (sprites[10] == null ? 1 : sprites[10].heights[0]) - 4 - titleLineHeight - 12 - 10) / 60 >= 5) {
                        titleY -= 60;
                    } else {
                        titleY -= ((screenHeight - (1 + (sprites[12] == null ? 10 : sprites[12].heights[0])) - bodyLineHeight
                                - (sprites[10] == null ? 1 : sprites[10].heights[0]) - 4 - titleLineHeight - 12 - 10
                                - 2 * (sprites[14].heights[2] + 2)) / 60 - 2 - 1) * 60 / 2;
                    }
                }

                int titleText = m_aMenuItems[1];
                // The panel goes first, so the rows, the title frame and the title are drawn over
                // it; the text box goes last, over the body row of the text pages.
                switch (screenKind(currentMenu)) {
                    case 0:
                        drawMenuPanel(g);
                        break;
                    case 3:
                        drawMenuPanel(g);
                        break;
                    default:
                        break;
                }
                drawMenuItems(g);
                if (screenKind(currentMenu) == 3) {
                    drawTitleFrame(g, 5614165, 8947848, 0, 0);
                } else {
                    drawTitleFrame(g, 2250018, 2250018, 2237013, 16750848);
                }

                // title
                if (titleText != 91) {
                    if (screenKind(currentMenu) == 3) {
                        selectPage(0);
                        fontSheet.setFrame(0);
                        // Kind 3 draws its title with page 0 and colour frame 0, 12 px higher than
                        // the list.
                        titleY -= 12;
                    } else {
                        selectPage(1);
                    }

                    drawLines(g, titleText, 1, 0, screenWidth - 2, titleY, 0, 33);
                }

                switch (screenKind(currentMenu)) {
                    case 1:
                        drawScrollableList(g);
                        break;
                    case 2:
                        drawScrollableList(g);
                        break;
                    default:
                        break;
                }
                g.setColor(0);
                break;
            }
            case 60:
                drawScreen(g);
                break;
            default:
                break;
        }
    }

    public final void run() {
        try {
            if (exitRequested) {
                quitApp();
                return;
            }

            // While paused the loop only polls every 100 ms; touchAction 3 resumes and clears all
            // held action flags.
            if ((runFlags & 2) == 0x2) {
                Thread.sleep(100L);
                if (touchAction == 3) {
                    if ((runFlags & 2) == 0x2) {
                        resetInput();
                        System.gc();
                        resumeAfterPause();
                        System.gc();

                        holding = false;
                        holdLeft = false;
                        holdConsumed = false;
                        keyLeft = false;
                        keyRight = false;
                        keyCenter = false;
                        keyLeftCenter = false;
                        keyRightCenter = false;

                        // Sets bit 1 (running) and bit 4 (pausing allowed) and clears the paused
                        // bit.
                        runFlags = 5;
                        updateElapsedTime();
                    }

                    updateElapsedTime();
                }

                repaint();
                display.callSerially(GameLoopStarter.INSTANCE);
                return;
            }
        } catch (Exception ignored) {
        }

        // Avoid to hang the phone
        try {
            Thread.sleep(10L);
        } catch (Exception ignored) {
        }

        frameStart = System.currentTimeMillis();

        // On the first frame the delta is 0.
        if (lastFrameStart == 0L) {
            lastFrameStart = frameStart;
        }

        long timeSinceLastFrame = frameStart - lastFrameStart;

        // Auto-pause if frame time exceeds threshold
        if (autoPauseMillis > 0
                && (runFlags & 4) == 0x4
                && timeSinceLastFrame > autoPauseMillis) {
            pauseGame();
        }

        // Frames are held to at least 65 ms.
        if (frameLimited && timeSinceLastFrame < 65L) {
            try {
                Thread.sleep(65L - timeSinceLastFrame);
            } catch (Exception ignored) {
            }

            long now;
            // The slept time is adopted only if the clock moved by less than a second; a larger
            // jump keeps the earlier start.
            if ((now = System.currentTimeMillis()) - frameStart < 1000L) {
                frameStart = now;
            }

            timeSinceLastFrame = frameStart - lastFrameStart;
        }

        // Capped at 4 s so one long stall cannot advance timers by an unbounded step.
        if (timeSinceLastFrame > 4000L) {
            timeSinceLastFrame = 4000L;
        }

        // Merge input every 300+ ms or if keys are currently down
        if (latchedKeys != 0L || System.currentTimeMillis() - lastTapTime > 300L) {
            mergedHeldKeys |= heldKeys;
            lastTapTime = System.currentTimeMillis();
        }

        // Skip processing for a while
        if (inputLockFrames > 0) {
            inputLockFrames--;
            heldKeys = 0L;
            latchedKeys = 0L;
            justReleasedKeys = 0L;
            if (inputLockFrames == 0) {
                resetInput();
            }
        }

        lastFrameStart = frameStart;

        pressedKeys = latchedKeys;
        latchedKeys = 0L;

        for (int bitIdx = 0; bitIdx < keyCount; bitIdx++) {
            if ((pressedKeys & 1 << bitIdx) != 0L) {
                if (0L - keyPressTimes[bitIdx] < 15L) {
                    doubleTapKeys |= (long) (1 << bitIdx);
                }
                keyPressTimes[bitIdx] = 0L;
            }
        }
        justReleasedKeys = 0L;

        // If there is an error, wait for a key to quit or dismiss it
        if (errorState != 0) {
            // State 1 waits one frame before accepting keys; in state 2 the first mask quits and
            // the second dismisses the error.
            if (errorState == 1) {
                errorState = 2;
            }
            if (errorState == 2) {
                if (wasJustPressed(532480L)) {
                    quitApp();
                } else if (wasJustPressed(20512L)) {
                    errorState = 0;
                }
            }
        } else if ((runFlags & 2) != 0x2 && !wrongScreenSize) {
            try {
                processTouch();
                hotspotCount = 0;

                switch (appState) {
                    case 0:
                        requestState(10);
                        break;

                    case 10:
                        if (loadNext()) {
                            if (selectionHistory[0] != -1 && 0 == languageIds[languageSlots[languageIndex]]) {
                                runAction(2);
                            }

                            for (int pass = 0; pass <= 0; pass++) {
                                // cacheHeader holds a pending flag (-1 means none), a first id and
                                // a count; the ids from first id to first id plus count minus one
                                // are purged.
                                if (cacheHeader[0] != -1) {
                                    int id = cacheHeader[1];
                                    short count = cacheHeader[2];

                                    for (int i = 0; i < count; i++) {
                                        packTexts[id] = null;
                                        int j;
                                        if ((j = indexOfPendingId(id)) > 0) {
                                            cachedText[j] = null;
                                        }
                                        releaseLineSlot(findLineSlot(id, false));
                                        id++;
                                    }

                                    cacheHeader[0] = -1;
                                }
                            }

                            resetCaches();

                            loadPackCache();

                            setScreen(1, 2, true);
                            saveGame();
                            updateElapsedTime();
                        }
                        break;

                    case 20: {
                        boolean stateFinished = false;
                        // The first frame only starts the timer, so time spent loading sprites
                        // during the transition does not count towards the 3 s splash.
                        if (stateTimer == 0) {
                            stateTimer = 1;
                        } else {
                            stateTimer = (int) (stateTimer + timeSinceLastFrame);
                        }
                        if (stateTimer > 3000) {
                            stateTimer = 0;
                            stateFinished = true;
                        }
                        if (stateFinished) {
                            splash = null;
                            sprites[0] = null;
                            requestState(30);
                        }
                        break;
                    }

                    case 30:
                        starField = new int[128][3];
                        random = new Random();
                        for (int i = 0; i < starField.length - 1; i++) {
                            starField[i][0] = Math.abs(random.nextInt()) % screenWidth;
                            starField[i][1] = Math.abs(random.nextInt()) % screenHeight;
                            // Masked to 24 bits so it is a plain RGB colour for setColor.
                            starField[i][2] = random.nextInt() & 0x00FFFFFF;
                        }
                        requestState(40);
                        break;

                    case 40:
                        // Counts down to -9 and wraps to 10; the prompt shows while the value is
                        // above 0, so it is on for 10 frames and off for 10.
                        if (--promptBlink <= -10) {
                            promptBlink = 10;
                        }
                        if (touchAction == 3) {
                            // -1 hides the prompt while the menu opens.
                            promptBlink = -1;
                            openScreen(2);
                        }
                        break;

                    case 50:
                        handleInput();
                        break;

                    case 60:
                        updateGame();
                        break;

                    case 100:
                        quitApp();
                        break;

                    default:
                        break;
                }

                // The new state's setup runs in the same frame it is entered, before its first
                // update.
                if (nextState != appState) {
                    switch (appState = nextState) {
                        case 10:
                            loadStep = 0;
                            lastStep = 10;
                            requestState(10);
                            break;

                        case 20: {
                            openPack("s", spritePackBounds);
                            byte[] spriteData = readChunk(0);
                            sprites[0] = new SpriteAnimation();
                            sprites[0].readFrames(spriteData, 0);
                            byte[] imageData = readChunk(1);
                            sprites[0].readImages(imageData, 0, true);
                            // The splash is the last sprite read at that point, so the pack file is released.
                            closePack();
                            splash = new SpriteInstance(sprites[0]);
                            // Starts the splash at frame 0, centred on screen in 10-bit fixed
                            // point.
                            if (splash.animIndex != 0) {
                                splash.animIndex = 0;
                            }
                            splash.posX = (screenWidth >> 1) << 10;
                            splash.posY = (screenHeight >> 1) << 10;
                            break;
                        }

                        case 40:
                            promptBlink = 0;
                            break;

                        default:
                            break;
                    }
                }
            } catch (Exception ignored) {
            }
        }

        clearFrameInput();

        // With bit 8 set the thread blocks here until the paused bit is set.
        if ((runFlags & 8) == 0x8) {
            while ((runFlags & 2) != 0x2) {
                try {
                    Thread.sleep(1L);
                } catch (Exception ignored) {
                }
            }
        }

        if (pendingUrl != null) {
            String url = pendingUrl;
            // Cleared first so the request is made only once; the next frame then quits.
            pendingUrl = null;
            try {
                midlet.platformRequest(url);
                Thread.sleep(500L);
                exitRequested = true;
            } catch (Exception ignored) {
            }
        }

        if ((runFlags & 1) == 0x1) {
            repaint();

            display.callSerially(GameLoopStarter.INSTANCE);
        }
    }

    public final void hideNotify() {
        if (autoPauseMillis <= 0) {
            pauseGame();
        }
    }

    public static void pauseGame() {
        resetInput();
        // Pausing requires pausing to be allowed (bit 4), the fullscreen setup, running, not
        // already paused, and bit 8 clear.
        if ((runFlags & 4) == 0x4 && textsLoaded) {
            if ((runFlags & 1) == 0x1 && (runFlags & 2) != 0x2 && (runFlags & 8) != 0x8) {
                // The paused bit is set before waiting, so any acquisition in progress can finish
                // without a new one being accepted.
                runFlags |= 0x2;

                while (acquiring) {
                    try {
                        Thread.sleep(1L);
                    } catch (Exception ignored) {
                    }
                }

                waitWhileBusy();

                if (!paused) {
                    paused = true;

                    // Keeps the current sound's remaining plays, one fewer, and its flags so it
                    // can be restarted; every player slot is then closed.
                    if (musicSlot >= 0) {
                        if ((pausedMusicPlays = playerPlaysLeft[musicSlot]) > 0) {
                            --pausedMusicPlays;
                        }

                        pausedMusicId = playerSoundIds[musicSlot];
                    }

                    for (int i = 0; i < 14; ++i) {
                        closePlayer(i);
                    }
                }
            }
        }
    }

    public static void releaseResources() {
        // Only acts while running; clearing all flags stops the frame loop from rescheduling
        // itself.
        if ((runFlags & 1) == 0x1) {
            if (loaderStarted) {
                stopAllPlayers();
            }

            runFlags = 0;
        }
    }

    private static void updateScreenSize(int width, int height) {
        wrongScreenSize = false;
        screenWidth = width;
        screenHeight = height;
        // Only 360x640 is accepted; any other size shows the rotate message and pauses, and
        // returning to 360x640 clears it.
        if (screenWidth != 360 || screenHeight != 640) {
            wrongScreenSize = true;
            pauseGame();
        }
    }

    protected final void sizeChanged(int width, int height) {
        updateScreenSize(width, height);
    }

    private static void requestState(int nState) {
        // Requesting the current state has no effect.
        if (nState != appState) {
            nextState = nState;
        }
    }

    public final void playerUpdate(Player player, String event, Object data) {
        // Strings are compared by reference, which matches only when the event string is the
        // interned constant.
        if (event == PlayerListener.END_OF_MEDIA) {
            try {
                int i;
                for (i = 0; i < 14 && players[i] != player; ++i) {
                }

                // playerPlaysLeft counts remaining plays; the slot is recorded as finished only while
                // plays remain.
                if (playerPlaysLeft[i] != 0) {
                    --playerPlaysLeft[i];

                    if (playerPlaysLeft[i] != 0) {
                        restartSlot = i;
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        if (event == PlayerListener.DEVICE_UNAVAILABLE) {
            pauseGame();
            // Marked paused even when pauseGame declined to pause.
            paused = true;
        }

        if (event == PlayerListener.DEVICE_AVAILABLE && (runFlags & 2) != 0x2) {
            resumeAfterPause();
        }
    }

    private static void drawTitleScreen(Graphics g, boolean showPrompt) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);

        // draw space: stars blink depending on their column parity
        // The blink phase advances 3 per frame, so bit 8 of y plus phase flips about every 3
        // frames; odd and even columns show in opposite phases.
        gameVars[22] += 3;

        for (int i = 0; i < starField.length; ++i) {
            if ((starField[i][0] & 1) != 0 && (starField[i][1] + gameVars[22] & 8) != 0
                    || (starField[i][0] & 1) == 0 && (starField[i][1] + gameVars[22] & 8) == 0) {
                // gameVars[20] scrolls the field vertically, wrapped to the screen height.
                int yPos = (starField[i][1] + gameVars[20]) % screenHeight;
                g.setColor(starField[i][2]);
                g.drawLine(starField[i][0], yPos, starField[i][0], yPos);
            }
        }

        sprites[10].paint(g, 0, screenWidth >> 1, screenHeight - bodyLineHeight, 0);
        sprites[12].paint(g, 0, screenWidth >> 1, 0, 0);

        // Centres sprites[8] between the header and the footer; bodyLineHeight is subtracted twice.
        int logoTopGap = (screenHeight - 2 * bodyLineHeight - sprites[10].heights[0] - sprites[12].heights[0] - sprites[8].heights[0]) / 2;

        sprites[8].paint(g, 0, screenWidth >> 1, sprites[12].heights[0] + logoTopGap, 0);

        selectPage(0);
        fontSheet.setFrame(0);
        // The prompt text blinks with promptBlink.
        if (showPrompt && promptBlink > 0) {
            drawLines(g, 0, 1, 0, screenWidth - 2, screenHeight - sprites[10].heights[0] - bodyLineHeight, 0, 33);
        }
    }

    private static void cycleSoundMode(boolean plusOne) {
        boolean endLoop = false;

        // values 1 and 3 are skipped
        while (!endLoop) {
            if (plusOne) {
                if (++soundMode > 3) {
                    soundMode = 0;
                }
            } else if (--soundMode < 0) {
                soundMode = 3;
            }

            endLoop = true;
            if (soundMode == 1) {
                endLoop = false;
            }

            if (soundMode == 3) {
                endLoop = false;
            }
        }

        applySoundMode();
    }

    private static void setSoundModeFromRow(int newValue) {
        soundMode = newValue;
        // Nonzero values move up by one, so 1 becomes 2, matching the values cycleSoundMode keeps.
        if (newValue != 0) {
            soundMode++;
        }
        applySoundMode();
    }

    // A saved sound mode is taken as it is; setSoundModeFromRow instead maps a menu row onto it.
    private static void setSoundMode(int value) {
        soundMode = value;
        applySoundMode();
    }

	/**
	 * soundModeTextId is later passed to getCompiledText in updateItemTextX as a text id, so
	 * 34 to 36 must stay valid ids there. Only sound mode 3 sets both flags below.
	 */
	private static void applySoundMode()
	{
		if (soundMode == 1)
			soundModeTextId = 36;
		else if (soundMode == 2)
			soundModeTextId = 34;
		else if (soundMode == 3)
			soundModeTextId = 36;
		else
			soundModeTextId = 35;

		boolean enableMusic = (soundMode == 1 || soundMode == 3);
		boolean enableSfx = (soundMode == 2 || soundMode == 3);

		if (!paused)
		{
			waitForIdle();

			for (int i = 0; i < 14; ++i)
			{
				// Only slots with a nonnegative playerSoundIds entry are touched. Started players
				// are stopped and released; all others only have their plays left cleared.
				if (playerSoundIds[i] >= 0)
				{
					if (players[i].getState() == Player.STARTED)
						stopAndRelease(i);
					else
						playerPlaysLeft[i] = 0;
				}
			}

			musicSlot = -1;
			pausedMusicId = -1;
			holdSoundLoop = false;
		}

		musicEnabled = enableMusic;
		soundEnabled = enableSfx;

		// No sound is queued when appState is 10 or 60, over the game's menu, or when it is 50
		// while menu 1 is open.
		if (appState == 10 || appState == 60 ||
			inGameMenu || (appState == 50 && currentMenu == 1))
			return;

		playSound(2, 1);
	}

	private static void toggleVibration()
	{
		// Vibrates only when the option has just been switched on.
		setVibrationEnabled(!vibrationEnabled);
		if (vibrationEnabled)
			vibrate();
	}

	private static void saveGame()
	{
		DataOutputStream out = null;
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			out = new DataOutputStream(baos);

			// This field order is the save format, so any reader must take the same fields in the
			// same order. writeByte keeps only the low 8 bits of each int.
			out.writeByte(soundMode);
			out.writeByte(vibrationEnabled ? 1 : 0);
			out.writeByte(languageIndex);
			out.writeInt(furthestStage);
			out.writeInt(bestScoreMode0);
			out.writeInt(bestScoreMode1);
			out.writeInt(bestScoreMode2);

			GameCanvas.saveData(baos);
		}
		catch (Throwable t)
		{

		}
		finally
		{
			try
			{
				if (out != null)
					out.close();
			}
			catch (Throwable t2)
			{

			}
		}
	}

	private static void initMenuState()
	{
		currentMenu = -1;
		m_iSelectedItem = -1;
		soundMode = 0;
		languageIndex = 0;

		// This array caps wrapped text at 105 lines in total, because buildTextRows writes one row
		// per line.
		textRows = new int[105][2];
		singleItemIds = new int[1];
		selectionHistory = new int[4];
		menuHistory = new int[4];

		// -1 marks an empty history slot, which popHistory maps to menu 2.
		for (int i = 0; i < 4; ++i)
		{
			selectionHistory[i] = -1;
			menuHistory[i] = -1;
		}
	}

	private static void handleInput()
	{
		if (holding)
		{
			// Auto-repeat: first step after 200 ms, then every 100 ms
			if (!holdConsumed && System.currentTimeMillis() - holdStartTime > 200L
				|| holdConsumed && System.currentTimeMillis() - holdStartTime > 100L)
			{
				holdConsumed = true;
				holdStartTime = System.currentTimeMillis();

				// Steps through 0 to furthestStage inclusive, wrapping at both ends.
				if (holdLeft)
				{
					if (startStage > 0)
						startStage--;
					else
						startStage = furthestStage;
				}
				else
				{
					if (startStage < furthestStage)
						startStage++;
					else
						startStage = 0;
				}
			}
		}
		else if (screenKind(currentMenu) == 1 && dragScrollPending)
		{
			// Moves the text by the dragScrollRows rows dragged, clamped between 0 and the total
			// rows minus the visible rows. A text that already fits is not moved.
			dragScrollPending = false;

			if (textRowCount > visibleTextRows)
			{
				m_iScrollOffset -= dragScrollRows;

				if (m_iScrollOffset < 0)
					m_iScrollOffset = 0;
				else if (m_iScrollOffset > textRowCount - visibleTextRows)
					m_iScrollOffset = textRowCount - visibleTextRows;
			}
		}

		if (currentMenu != 1)
		{
			if (wasJustPressed(2048L))
				cycleSoundMode(true);
			if (wasJustPressed(1024L))
				toggleVibration();
		}

		if (wasJustPressed(131076L))
		{
			// Moves up, wrapping from row 2 to row m_aMenuItems[0] - 2 and skipping hidden rows.
			// This requires at least one visible row in that range.
			do
			{
				if (--m_iSelectedItem < 2)
					m_iSelectedItem = m_aMenuItems[0] - 2;
			} while ((m_aMenuItems[m_iSelectedItem] & 0x1000) != 0);
			updateItemTextX();
		}
		else if (wasJustPressed(262400L))
		{
			do
			{
				if (++m_iSelectedItem > m_aMenuItems[0] - 2)
					m_iSelectedItem = 2;
			} while ((m_aMenuItems[m_iSelectedItem] & 0x1000) != 0);
			updateItemTextX();
		}
		else if (wasJustPressed(32784L))
		{
			switch (currentMenu)
			{
				case 3:
				case 8:
					if (m_aMenuItemActions[currentMenu][m_iSelectedItem] == 5)
						cycleSoundMode(false);
					if (m_aMenuItemActions[currentMenu][m_iSelectedItem] == 6)
						toggleVibration();
					if (m_aMenuItemActions[currentMenu][m_iSelectedItem] == 40)
					{
						if (--controlMode < 0)
							controlMode = 2;
					}
					break;

				case 9:
					if (m_aMenuItems[m_iSelectedItem] == 65)
					{
						if (startStage > 0)
							startStage--;
						else
							startStage = furthestStage;
					}
					else if (m_aMenuItems[m_iSelectedItem] == 86)
					{
						if (gameMode > 0)
							gameMode--;
						else
							gameMode = 3;

						// At 3 the two rows after this one are hidden. recalcPaging must follow so
						// the row count and first selectable row match the new flags.
						if (gameMode == 3)
						{
							m_aMenuItems[m_iSelectedItem + 1] |= 0x1000;
							m_aMenuItems[m_iSelectedItem + 2] |= 0x1000;
						}
						else
						{
							m_aMenuItems[m_iSelectedItem + 1] &= ~0x1000;
							m_aMenuItems[m_iSelectedItem + 2] &= ~0x1000;
						}

						recalcPaging();
					}
					else if (m_aMenuItems[m_iSelectedItem] == 78)
					{
						if (playerCount == 1)
							playerCount = 2;
						else
							playerCount = 1;
					}
					break;
			}
		}
		else if (wasJustPressed(65600L))
		{
			switch (currentMenu)
			{
				case 3:
				case 8:
					if (m_aMenuItemActions[currentMenu][m_iSelectedItem] == 5)
						cycleSoundMode(true);
					if (m_aMenuItemActions[currentMenu][m_iSelectedItem] == 6)
						toggleVibration();
					if (m_aMenuItemActions[currentMenu][m_iSelectedItem] == 40)
					{
						if (++controlMode > 2)
							controlMode = 0;
					}
					break;

				case 9:
					if (m_aMenuItems[m_iSelectedItem] == 65)
					{
						if (startStage < furthestStage)
							startStage++;
						else
							startStage = 0;
					}
					else if (m_aMenuItems[m_iSelectedItem] == 86)
					{
						if (gameMode < 3)
							gameMode++;
						else
							gameMode = 0;

						if (gameMode == 3)
						{
							m_aMenuItems[m_iSelectedItem + 1] |= 0x1000;
							m_aMenuItems[m_iSelectedItem + 2] |= 0x1000;
						}
						else
						{
							m_aMenuItems[m_iSelectedItem + 1] &= ~0x1000;
							m_aMenuItems[m_iSelectedItem + 2] &= ~0x1000;
						}

						recalcPaging();
					}
					else if (m_aMenuItems[m_iSelectedItem] == 78)
					{
						if (playerCount == 1)
							playerCount = 2;
						else
							playerCount = 1;
					}
					break;
			}
		}
		else if (wasJustPressed(4096L))
		{
			// These key masks run the actions stored at index m_aMenuItems[0] - 1 or
			// m_aMenuItems[0] of the current menu's action table, so every table must be at least
			// m_aMenuItems[0] + 1 entries long.
			runAction(m_aMenuItemActions[currentMenu][menuTextIds[currentMenu][0] - 1]);
		}
		else if (wasJustPressed(8192L))
		{
			runAction(m_aMenuItemActions[currentMenu][menuTextIds[currentMenu][0]]);
		}
		else if (wasJustPressed(20512L))
		{
			runAction(m_aMenuItemActions[currentMenu][menuTextIds[currentMenu][0] - 1]);
		}

		// A held key scrolls one row per call, within the same bounds.
		if (isHeld(131076L))
		{
			if (m_iScrollOffset > 0)
				m_iScrollOffset--;
		}
		else if (isHeld(262400L))
		{
			if (m_iScrollOffset < textRowCount - visibleTextRows)
				m_iScrollOffset++;
		}
	}

	/**
	 * Keeps firstVisibleItem, the first visible row, placed so the selected row lies inside
	 * a window of maxVisibleRows selectable rows. Hidden rows take no space. A value of 0
	 * means no window has been set yet, and it becomes the first selectable row.
	 */
	private static void updateScrollWindow()
	{
		if (firstVisibleItem == 0)
		{
			firstVisibleItem = m_iSelectionStartRow;
			return;
		}

		if (m_iSelectedItem < firstVisibleItem)
			firstVisibleItem = m_iSelectedItem;

		int nSelectableCount = 0;
		for (int i = m_iSelectionStartRow; i < m_aMenuItems[0] - 2 + 1; ++i)
		{
			if ((m_aMenuItems[i] & 0x1000) == 0)
				nSelectableCount++;
		}

		if (nSelectableCount <= maxVisibleRows)
		{
			firstVisibleItem = m_iSelectionStartRow;
			return;
		}

		int nSelectableBefore = 0;
		int nSelectableAfter = 0;

		for (int i = firstVisibleItem; i < m_iSelectedItem; ++i)
		{
			if ((m_aMenuItems[i] & 0x1000) == 0)
				nSelectableBefore++;
		}

		if (nSelectableBefore >= maxVisibleRows)
		{
			// The top moves past enough selectable rows to bring the selection to the last visible
			// slot. For example, with 3 slots, top 2, selection 6 and nothing hidden: 4 rows come
			// before the selection, so the top advances past 2 rows to row 4, showing rows 4 to 6.
			for (int j = nSelectableBefore - maxVisibleRows + 1; j > 0;)
			{
				if ((m_aMenuItems[firstVisibleItem] & 0x1000) == 0)
					--j;

				firstVisibleItem++;
			}
		}
		else
		{
			for (int k = m_iSelectedItem; k < m_aMenuItems[0] - 2 + 1; ++k)
			{
				if ((m_aMenuItems[k] & 0x1000) == 0)
					nSelectableAfter++;
			}

			if (nSelectableBefore + nSelectableAfter >= maxVisibleRows)
				return;

			int nRemainingToFill = maxVisibleRows - (nSelectableBefore + nSelectableAfter);
			// There are too few rows after the selection to fill the window, so the top moves back
			// until the gap is filled, stopping at row 1.
			while (firstVisibleItem > 1 && nRemainingToFill > 0)
			{
				if ((m_aMenuItems[firstVisibleItem] & 0x1000) == 0)
					--nRemainingToFill;

				firstVisibleItem--;
			}
		}
	}

	/**
	 * Case 4 reuses case 2. Case 1 on any menu other than 1 runs the selected row's own action.
	 */
	private static void runAction(int action)
	{
		switch (action)
		{
			case 0:
				break;

			case 1:
				switch (currentMenu)
				{
					case 1:
						saveGame();
						requestState(20);
						break;

					default:
						runAction(m_aMenuItemActions[currentMenu][m_iSelectedItem]);
						break;
				}
				break;

			case 2:
				switch (currentMenu)
				{
					case 2:
						requestState(40);
						break;

					default:
						setScreen(popHistory(menuHistory), popHistory(selectionHistory), false);
						break;
				}
				break;

			case 3:
				switch (currentMenu)
				{
					case 5:
						if (hasUrl)
							pendingUrl = infoUrl;
						break;

					case 6:
						requestState(100);
						break;

					case 7:
						GameCanvas.loadMenuSprites();
						requestState(40);
						break;
				}
				break;

			case 4:
				runAction(2);
				break;

			case 5:
				cycleSoundMode(true);
				break;

			case 6:
				toggleVibration();
				break;

			case 7:
				openScreen(3);
				break;

			case 8:
				openScreen(4);
				break;

			case 10:
				openScreen(6);
				break;

			case 11:
				setScreen(5, 2, true);
				break;

			case 14:
				openScreen(7);
				break;

			case 15:
				openScreen(9);
				break;

			case 16:
				// loadMenuSprites reloads these sprites; until then, recalcPaging uses its fallback
				// heights.
				sprites[8] = null;
				sprites[10] = null;
				sprites[12] = null;
				initGameData();
				stopAllPlayers();

				acquirePlayer(2);
				acquirePlayer(6);
				acquirePlayer(7);
				acquirePlayer(8);
				acquirePlayer(9);
				acquirePlayer(10);
				acquirePlayer(11);
				acquirePlayer(12);
				acquirePlayer(13);
				acquirePlayer(14);
				acquirePlayer(15);
				acquirePlayer(17);
				acquirePlayer(18);
				acquirePlayer(19);

				playerOneState = new int[128];
				playerTwoState = new int[128];
				resetGame();
				activePlayer = 1;
				captureActive = false;
				requestState(60);
				clearKeys();
				break;

			case 17:
				if (startStage < furthestStage)
					startStage++;
				else
					startStage = 0;
				break;

			case 18:
				openScreen(10);
				break;

			case 19:
				clearKeys();
				inGameMenu = false;
				requestState(60);
				break;

			case 20:
				openScreen(11);
				break;

			case 21:
				openScreen(12);
				break;

			case 22:
				openScreen(13);
				break;

			case 23:
				openScreen(14);
				break;

			case 24:
				openScreen(15);
				break;

			case 25:

				String sVersion = midlet.getAppProperty("MIDlet-Version");
				if (sVersion != null)
					setSegmentText(8, sVersion.trim());

				// Internal-Version gets a ", " prefix so entry 9 reads as a suffix to entry 8.
				// getAppProperty returns null for an absent attribute, and the entry is then left
				// unchanged.
				sVersion = midlet.getAppProperty("Internal-Version");
				if (sVersion != null)
					setSegmentText(9, (new StringBuffer()).append(", ").append(sVersion.trim()).toString());

				openScreen(16);
				break;

			case 26:
				if (gameMode < 3)
					gameMode++;
				else
					gameMode = 0;

				if (gameMode == 3)
				{
					m_aMenuItems[m_iSelectedItem + 1] |= 0x1000;
					m_aMenuItems[m_iSelectedItem + 2] |= 0x1000;
				}
				else
				{
					m_aMenuItems[m_iSelectedItem + 1] &= ~0x1000;
					m_aMenuItems[m_iSelectedItem + 2] &= ~0x1000;
				}

				recalcPaging();
				break;

			case 27:
				if (playerCount == 1)
					playerCount = 2;
				else
					playerCount = 1;
				break;

			case 30:
				// Rows start at index 2, so this passes a zero-based position.
				setSoundModeFromRow(m_iSelectedItem - 2);
				saveGame();
				requestState(20);
				break;

			case 40:
				if (++controlMode > 2)
					controlMode = 0;
				break;
		}
	}

	private static void updateItemTextX()
	{
		if (m_aMenuItems[m_iSelectedItem] == 24)
			textX = measureLineWidth(getCompiledText(soundModeTextId)) + measureLineWidth(encodeText(": "));
		else if (m_aMenuItems[m_iSelectedItem] == 25)
			textX = measureLineWidth(getCompiledText(vibrationEnabled ? 34 : 35)) + measureLineWidth(encodeText(": "));
		else
			textX = 0;

		textX += measureLineWidth(getCompiledText(m_aMenuItems[m_iSelectedItem]));
	}

	/**
	 * Type 0 screens start at index 1 and all others at 0. recalcPaging then moves either one up
	 * to the first selectable row.
	 */
	private static void openScreen(int nScreen)
	{
		switch (screenKind(nScreen))
		{
			case 0:
				setScreen(nScreen, 1, true);
				break;

			default:
				setScreen(nScreen, 0, true);
				break;
		}
	}

	private static void setScreen(int nScreen, int nSelectedItem, boolean bPushHistory)
	{
		if (nScreen == 2)
			inGameMenu = false;

		switch (screenKind(nScreen))
		{
			case 0:
				switch (nScreen)
				{
					case 2:
						int nInfoUrlItemIndex = -1;
						for (int i = 2; i < menuTextIds[2][0]; ++i)
						{
							// The match uses only the low 12 bits, so the entry is found whether
							// or not its 0x1000 hidden flag is set. It stays hidden unless hasUrl
							// is set.
							if ((menuTextIds[2][i] & 0xFFF) == 101)
							{
								nInfoUrlItemIndex = i;
								break;
							}
						}

						if (!hasUrl || nInfoUrlItemIndex < 0)
							menuTextIds[2][nInfoUrlItemIndex] |= 0x1000;
						else
							menuTextIds[2][nInfoUrlItemIndex] &= ~0x1000;
						break;
				}
				break;

			case 1:
				selectPage(0);

				// Calculate the maximum possible rows available
				int nScrollAreaRows = (screenHeight - (18 + titleLineHeight + 10) - 12) / lineHeight;

				visibleTextRows = nScrollAreaRows;

				setSingleText(m_aMenuItems[2], screenWidth - 16 - 6);
				break;

			case 3:
				selectPage(0);

				// Calculate the maximum possible rows available
				nScrollAreaRows = (screenHeight - (18 + titleLineHeight + 10) - 12) / lineHeight;

				visibleTextRows = nScrollAreaRows;
				break;
		}

		// Both pushes record the screen being left, so they must run before currentMenu and
		// m_iSelectedItem are overwritten; popHistory later restores the two values as a pair.
		if (bPushHistory)
			pushHistory(currentMenu, menuHistory);

		currentMenu = nScreen;

		if (bPushHistory)
			pushHistory(m_iSelectedItem, selectionHistory);

		m_iSelectedItem = nSelectedItem;

		m_aMenuItems = menuTextIds[currentMenu];
		recalcPaging();

		switch (screenKind(currentMenu))
		{
			case 0:
				labelAnchor = Graphics.LEFT;
				updateItemTextX();
				break;

			case 1:
				int nRowsNeeded = 0;

				switch (currentMenu)
				{
					case 14:
						selectPage(0);

						// Calculate the maximum possible rows available
						int nScrollAreaRows = (screenHeight - (18 + titleLineHeight + 10) - 12) / lineHeight;

						visibleTextRows = nScrollAreaRows;

						for (int i = 0; i < scoringTextIds.length; ++i)
							nRowsNeeded += getLineCount(scoringTextIds[i], screenWidth - 16 - 6);

						// Text that fits is laid out at full width. Otherwise the width loses 18
						// more pixels and the wrapping is redone at that narrower width.
						if (nRowsNeeded <= visibleTextRows)
							buildTextRows(scoringTextIds.length, scoringTextIds, screenWidth - 16 - 6);
						else
							buildTextRows(scoringTextIds.length, scoringTextIds, screenWidth - 16 - 18 - 6);
						break;

					default:
						selectPage(0);

						// Calculate the maximum possible rows available
						nScrollAreaRows = (screenHeight - (18 + titleLineHeight + 10) - 12) / lineHeight;

						visibleTextRows = nScrollAreaRows;

						if (getLineCount(m_aMenuItems[2], screenWidth - 16 - 6) <= visibleTextRows)
							setSingleText(m_aMenuItems[2], screenWidth - 16 - 6);
						else
							setSingleText(m_aMenuItems[2], screenWidth - 16 - 18 - 6);
						break;
				}
				break;

			case 3:
				labelAnchor = Graphics.LEFT;
				updateItemTextX();
				break;
		}

		if (screenKind(currentMenu) != 1)
		{
			itemWidth = 0;
			maxIconWidth = 0;

			int j = 1;
			if (screenKind(currentMenu) == 3)
				j = 2;

			for (; j <= m_aMenuItems[0] - 2; ++j)
			{
				if ((menuTextIds[currentMenu][j] & 0x1000) == 0)
				{
					if (j == 1)
						selectPage(1);
					else if (j == 2)
						selectPage(0);

					int nWidth = 0;
					if (currentMenu == 9 && j >= 3)
					{
						nWidth = measureStringWidth((new StringBuffer()).append(decodeText(78)).append("   ").append(decodeText(90)).toString());
					}
					else if (currentMenu == 3 && j >= 2)
					{
						if (j == 2 || j == 3)
							nWidth = measureStringWidth((new StringBuffer()).append(decodeText(menuTextIds[currentMenu][j])).append("  <").append("*").append(decodeText(35)).append(">").toString());
						else
							nWidth = measureStringWidth((new StringBuffer()).append(decodeText(menuTextIds[currentMenu][j])).append("   ").append(decodeText(98)).toString());
					}
					else if (currentMenu == 10 && j >= 2)
					{
						int nValue = 0;

						if (j == 2)
							nValue = bestScoreMode0;
						else if (j == 3)
							nValue = bestScoreMode1;
						else
							nValue = bestScoreMode2;

						nWidth = measureStringWidth((new StringBuffer()).append(decodeText(menuTextIds[currentMenu][j])).append(": ").append(nValue).toString());
					}
					else
						nWidth = getTextWidth(menuTextIds[currentMenu][j]);

					if (itemWidth < nWidth)
						itemWidth = nWidth;

					if (j > 1)
					{
						SpriteAnimation spr = sprites[2];
						byte h = menuItemIcons[currentMenu][j];

						// The column width is 12/5 of the item's sprites[2] frame width; for
						// example, 10 gives 24. The step after this loop adds that width plus half
						// again, so the label width grows by 36.
						if (maxIconWidth < (spr.widths[h] * 12) / 5)
							maxIconWidth = (spr.widths[h] * 12) / 5;
					}
				}
			}

			itemWidth += maxIconWidth + (maxIconWidth / 2);
		}

		requestState(50);
	}

	/**
	 * Returns 1 for screens 11 to 16, 3 for screens 1, 5, 6 and 7, and 0 otherwise. openScreen,
	 * setScreen and handleInput all branch on this value.
	 */
	private static int screenKind(int index)
	{
		switch (index)
		{
			case 11:
				return 1;
			case 12:
				return 1;
			case 13:
				return 1;
			case 14:
				return 1;
			case 15:
				return 1;
			case 16:
				return 1;

			case 5:
				return 3;
			case 6:
				return 3;
			case 1:
				return 3;
			case 7:
				return 3;

			default:
				return 0;
		}
	}

	private static void pushHistory(int value, int[] history)
	{
		for (int i = 3; i > 0; --i)
			history[i] = history[i - 1];

		history[0] = value;
	}

	/**
	 * The history is four deep and pushHistory drops the oldest entry. An empty slot holds -1 from
	 * initMenuState, so popping past the oldest entry falls back to menu 2.
	 */
	private static int popHistory(int[] history)
	{
		int nPoppedValue = history[0];

		for (int i = 0; i < 3; ++i)
			history[i] = history[i + 1];

		return nPoppedValue < 0 ? 2 : nPoppedValue;
	}

	private static void recalcPaging()
	{
		selectableCount = 0;
		m_iSelectionStartRow = -1;

		// Entries flagged with 0x1000 are hidden and not selectable
		for (int i = 2; i <= m_aMenuItems[0] - 2; ++i)
		{
			if ((m_aMenuItems[i] & 0x1000) == 0)
			{
				if (m_iSelectionStartRow == -1)
					m_iSelectionStartRow = i;

				selectableCount++;
			}
		}

		int nFreeHeight = screenHeight;

		nFreeHeight -= 1;
		// Sprites 8, 10 and 12 are null after action 16 and until loadMenuSprites runs. The fallback
		// heights of 10 and 1 keep the layout computable in that window.
		nFreeHeight -= (sprites[12] == null ? 10 : sprites[12].heights[0]);
		nFreeHeight -= bodyLineHeight;
		nFreeHeight -= (sprites[10] == null ? 1 : sprites[10].heights[0]);
		nFreeHeight -= 4;
		nFreeHeight -= titleLineHeight;
		nFreeHeight -= 12;
		nFreeHeight -= 10;

		// Rows are 60 pixels tall. For example, with screenHeight 320, titleLineHeight 16, bodyLineHeight
		// 20 and sprites 10 and 12 null, 320 - 1 - 10 - 20 - 1 - 4 - 16 - 12 - 10 = 246, which
		// gives 4 rows.

		maxVisibleRows = nFreeHeight / 60;
		if (selectableCount > maxVisibleRows)
		{
			// When the rows do not fit, two strips are reserved, each the height of sprites[14]
			// frame 2 plus 2 pixels, and the count is recomputed.
			nFreeHeight -= 2 * (sprites[14].heights[2] + 2);

			maxVisibleRows = nFreeHeight / 60;
		}

		// The count never drops below 1, so updateScrollWindow always shows at least one row.
		if (maxVisibleRows == 0)
			maxVisibleRows = 1;

		// Because of this clamp, openScreen's starting index of 0 or 1 ends up on the first
		// selectable row.
		if (m_iSelectedItem < m_iSelectionStartRow)
			m_iSelectedItem = m_iSelectionStartRow;

		menuRows = selectableCount <= maxVisibleRows ? selectableCount : maxVisibleRows;
	}

	private static void setSingleText(int nItemId, int nLineWidth)
	{
		singleItemIds[0] = nItemId;
		buildTextRows(1, singleItemIds, nLineWidth);
	}

	/**
	 * Flattens the items into textRows rows of {item id, line index within the item}. An
	 * item that wraps to zero lines still takes one row. textRowCount ends as the total
	 * row count.
	 */
	private static void buildTextRows(int nItemCount, int[] itemArray, int nLineWidth)
	{
		selectPage(0);
		m_iScrollOffset = 0;
		textRowCount = 0;

		for (int i = 0; i < nItemCount; ++i)
		{
			int nLineCount = getLineCount(itemArray[i], nLineWidth);

			if (nLineCount == 0)
				nLineCount = 1;

			for (int v = 0; v < nLineCount; ++v)
			{
				textRows[textRowCount + v][0] = itemArray[i];
				textRows[textRowCount + v][1] = v;
			}

			textRowCount += nLineCount;
		}

		// Calculate the number of rows available for scrolling
		visibleTextRows = (screenHeight - (18 + titleLineHeight + 10) - 12) / rowHeight;
	}

	/**
	 * Each sprite loads its data, then its image from the next resource id. All three must exist
	 * before openScreen(2), because recalcPaging reads their frame heights.
	 */
	private static void loadMenuSprites()
	{
		byte[] logoFrames = readChunk(8);

		sprites[8] = new SpriteAnimation();
		sprites[8].readFrames(logoFrames, 0);

		byte[] logoImage = readChunk(9);
		sprites[8].readImages(logoImage, 0, false);

		byte[] footerFrames = readChunk(10);

		sprites[10] = new SpriteAnimation();
		sprites[10].readFrames(footerFrames, 0);

		byte[] footerImage = readChunk(11);
		sprites[10].readImages(footerImage, 0, false);

		byte[] headerFrames = readChunk(12);

		sprites[12] = new SpriteAnimation();
		sprites[12].readFrames(headerFrames, 0);

		byte[] headerImage = readChunk(13);
		sprites[12].readImages(headerImage, 0, false);

		openScreen(2);
	}

    /**
     * This fills w + 1 by h + 1 pixels, so x + w and y + h are inside the box. It then draws rings
     * one and two pixels out and highlight lines three pixels out. The whole box therefore reaches
     * 3 pixels past each side.
     */
    private static void drawFramedBox(Graphics graphics, int fillColor, int edgeColor, int shadowColor, int highlightColor, int x, int y, int w, int h) {
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, w + 1, h + 1);
        graphics.setColor(edgeColor);
        graphics.drawLine(x - 1, y - 1, x + w + 1, y - 1);
        graphics.drawLine(x - 1, y + h + 1, x + w + 1, y + h + 1);
        graphics.drawLine(x - 1, y, x - 1, y + h);
        graphics.drawLine(x + w + 1, y, x + w + 1, y + h + 1);
        graphics.setColor(shadowColor);
        graphics.drawLine(x - 2, y - 2, x + w + 2, y - 2);
        graphics.drawLine(x - 2, y + h + 2, x + w + 2, y + h + 2);
        graphics.drawLine(x - 2, y - 1, x - 2, y + h + 2);
        graphics.drawLine(x + w + 2, y - 1, x + w + 2, y + h + 2);
        graphics.setColor(highlightColor);
        // The highlight lines stop short of the corners, which leaves them rounded off.
        graphics.drawLine(x - 1, y - 3, x + w + 1, y - 3);
        graphics.drawLine(x - 1, y + h + 3, x + w + 1, y + h + 3);
        graphics.drawLine(x - 3, y - 1, x - 3, y + h + 1);
        graphics.drawLine(x + w + 3, y - 1, x + w + 3, y + h + 1);
    }

    private static void drawScrollableList(Graphics graphics) {
        int top = 18 + titleLineHeight + 10;
        // When the list overflows, 18 pixels are kept clear on the right for the scroll bar.
        int width = textRowCount > visibleTextRows ? screenWidth - 16 - 18 : screenWidth - 16;
        int visibleRows = visibleTextRows;
        // The two bodyLineHeight terms cancel, so this is screenHeight - top - 12. With titleLineHeight
        // 12 and screenHeight 320 it gives 320 - 40 - 12 = 268.
        int listHeight = screenHeight - (18 + titleLineHeight + 10) - bodyLineHeight - 12 + bodyLineHeight;
        drawFramedBox(graphics, 0, 0x338833, 0x225522, 0x111111, 8, 18 + titleLineHeight + 10,
                width, listHeight);
        addHotspot(8, 18 + titleLineHeight + 10, width, listHeight, 0L, -2);

        int rowY = top;
        selectPage(0);
        // The clip is reset to the full screen so list text is not cut by a clip left over from
        // earlier drawing.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        for (int row = m_iScrollOffset; row < m_iScrollOffset + visibleRows && row < textRowCount; row++) {
            // Skipped rows still advance rowY below, so the gaps they leave stay in place.
            if (textRows[row][1] >= 0 && textRows[row][0] != -100) {
                drawLines(graphics, textRows[row][0], 11, rowY, width - 6,
                        (m_iScrollOffset + visibleRows - row) * lineHeight, textRows[row][1], labelAnchor);
            }
            rowY += lineHeight;
        }
        if (textRowCount > visibleTextRows) {
            int trackX = screenWidth - 8 - 6;
            int trackY = 18 + titleLineHeight + 10;
            int trackH = screenHeight - (18 + titleLineHeight + 10) - bodyLineHeight - 12 + bodyLineHeight;
            // A width of -1 collapses the framed box into a vertical track line for the thumb.
            drawFramedBox(graphics, 0, 0, 0x338833, 0x338833, trackX, trackY + 1, -1, trackH - 2);
            // The divisor is positive only because of the textRowCount > visibleTextRows guard above. The
            // thumb travels trackH + 1 - 10 pixels, so at the last scroll position its bottom edge
            // lands at trackH + 1. For example, with trackH 268, textRowCount 30, visibleTextRows 10 and
            // m_iScrollOffset 20, the thumb sits at 20 * 259 / 20 = 259.
            int thumbY = trackY + (m_iScrollOffset * (trackH + 1 - 10) / (textRowCount - visibleTextRows));
            graphics.setColor(0x00FFFFFF);
            graphics.fillRect(trackX - 2, thumbY, 4, 10);
        }
    }

    private static void drawMenuItems(Graphics graphics) {
        int startY;
        byte drawn;

        selectPage(0);
        // Menus with three or fewer entries draw no item rows.
        if (menuTextIds[currentMenu][0] <= 3) {
            return;
        }
        if (labelAnchor == Graphics.LEFT) {
            textX = (screenWidth - itemWidth >> 1) + maxIconWidth;
        } else if (labelAnchor == Graphics.HCENTER) {
            textX = (screenWidth >> 1) + (maxIconWidth >> 1);
        }
        // Rows are 60 pixels apart but each box is 50 tall, and the last row has no trailing gap.
        // For example, 4 rows need 4 * 60 - 10 = 230 pixels.
        int totalH = menuRows * 60 - 10;
        // This centres the rows between the header sprite and the bottom sprite. If either sprite
        // is not loaded, heights of 10 and 1 are used instead.
        startY = 1 + (sprites[12] == null ? 10 : sprites[12].heights[0]) + (screenHeight - (1 + (sprites[12] == null ? 10 : sprites[12].heights[0])) - bodyLineHeight - (sprites[10] == null ? 1 : sprites[10].heights[0]) - totalH) / 2;
        if (screenKind(currentMenu) == 3) {
            if (currentMenu == 6) {
                // The same delta is applied in drawTitleFrame and drawMenuPanel. Apply it only
                // when positive, so the rows only ever move down to clear the header sprite.
                int delta = 1 + (sprites[12] == null ? 10 : sprites[12].heights[0]) + 2 - (1 + (screenHeight - 1 - bodyLineHeight - totalH - 12) / 2 - bodyLineHeight - 24);
                if (delta > 0) {
                    startY += delta;
                }
            }
            if (currentMenu == 7) {
                startY += 8;
            }
        }
        if (screenKind(currentMenu) == 0) {
            startY += (titleLineHeight + 10) / 2;
        }
        updateScrollWindow();
        drawn = 0;
        if (screenKind(currentMenu) == 0) {
            if (currentMenu == 9 && gameMode == 3) {
                if ((screenHeight - (1 + (sprites[12] == null ? 10 : sprites[12].heights[0])) - bodyLineHeight - (sprites[10] == null ? 1 : sprites[10].heights[0]) - 4 - titleLineHeight - 12 - 10) / 60 >= 5) {
                    startY -= 60;
                } else {
                    // This shift is repeated in drawTitleFrame and drawMenuPanel. All three must
                    // change together or the panel, the title frame and the rows drift apart.
                    startY -= (((screenHeight - (1 + (sprites[12] == null ? 10 : sprites[12].heights[0])) - bodyLineHeight - (sprites[10] == null ? 1 : sprites[10].heights[0]) - 4 - titleLineHeight - 12 - 10) - (2 * (sprites[14].heights[2] + 2))) / 60 - 2 - 1) * 60 / 2;
                }
            }
            if (selectableCount > maxVisibleRows) {
                // The up arrow and its 60 by 60 hit area sit just above the first row. They appear
                // only when there are more rows than one page.
                sprites[14].paint(graphics, 2, screenWidth >> 1, startY - (2 * sprites[14].heights[2] / 3) + 6, 0);
                addHotspot((screenWidth - 60) >> 1, startY - 60, 60, 60, 0x20004L);
            }
        }
        int index = firstVisibleItem;
        // The last entry counted in menuTextIds is never drawn, and drawing stops once maxVisibleRows
        // visible rows are on screen.
        while (index < menuTextIds[currentMenu][0] - 1 && drawn < maxVisibleRows) {
            // Hidden entries are flagged with 0x1000
            if ((m_aMenuItems[index] & 0x1000) != 0) {
                ++index;
                continue;
            }
            ++drawn;
            int labelX = textX;
            int rowOffset = (60 - (bodyLineHeight + 10)) / 2;
            int fillColor = 0;
            int frameEdgeColor = 0x338833;
            int frameShadowColor = 0x225522;
            // In menu 10, only entry 5 can take the highlight, a hit area or an icon. The other
            // rows there only show values.
            if (index == m_iSelectedItem &&
                    (currentMenu != 10 || (currentMenu == 10 && index == 5)) &&
                    (selectDelay > 0 && selectDelay % 2 == 0 || selectDelay == -1)) {
                fillColor = 0x2277BB;
                frameEdgeColor = 0x2266AA;
                frameShadowColor = 0x114477;
            }
            graphics.setColor(fillColor);
            int boxX = screenWidth - itemWidth >> 1;
            graphics.fillRect(boxX, startY, itemWidth + 1, 51);
            drawFramedBox(graphics, fillColor, frameEdgeColor, frameShadowColor, 0x111111, boxX, startY, itemWidth, 50);
            if (currentMenu == 9 && (m_aMenuItems[index] == 65 || m_aMenuItems[index] == 86)
                    || currentMenu == 3 && m_aMenuItems[index] == 97) {
                // Adjustable items get two half-width hit areas with different flags, so each half
                // of the box can send its own event.
                addHotspot(boxX - 3, startY - 3, itemWidth + 6 >> 1, 60, 0x8010L, index);
                addHotspot(boxX + (itemWidth >> 1), startY - 3, itemWidth + 6 >> 1, 60, 0x10040L, index);
            } else if (currentMenu != 10 || index == 5) {
                if (currentMenu == 10 && index == 5) {
                    addHotspot(boxX - 3, startY - 3, itemWidth + 6, 60, 0x2000L, index);
                } else {
                    addHotspot(boxX - 3, startY - 3, itemWidth + 6, 60, 0x1000L, index);
                }
            }

            if (index == m_iSelectedItem && (currentMenu == 9 && (m_aMenuItems[index] == 65
                    || m_aMenuItems[index] == 78
                    || m_aMenuItems[index] == 86)
                    || currentMenu == 3 && m_aMenuItems[index] == 24
                    || currentMenu == 3 && m_aMenuItems[index] == 25
                    || currentMenu == 3 && m_aMenuItems[index] == 97)) {
                sprites[14].paint(graphics, 0, screenWidth - itemWidth >> 1, startY + rowOffset - (sprites[14].heights[0] - (sprites[2]).getHeight(menuItemIcons[currentMenu][index])) / 3, 0);
                sprites[14].paint(graphics, 1, screenWidth - (screenWidth - itemWidth >> 1), startY + rowOffset - (sprites[14].getHeight(0) - (sprites[2]).getHeight(menuItemIcons[currentMenu][index])) / 3, 0);
            } else if (currentMenu != 10 || (currentMenu == 10 && index == 5)) {
                (sprites[2]).paint(graphics, menuItemIcons[currentMenu][index], (screenWidth - itemWidth >> 1) + (maxIconWidth >> 2), startY + rowOffset, 0);
            }
            if (currentMenu == 9 && index > 2) {
                drawText(graphics, decodeText(m_aMenuItems[index]), labelX, startY + rowOffset, labelAnchor);
                if (m_aMenuItems[index] == 65) {
                    // All three value texts are offset by the width of text 78, so they line up in
                    // one column whatever their own label is.
                    drawText(graphics, " " + (startStage + 1), labelX + measureStringWidth(decodeText(78)), startY + rowOffset, labelAnchor);
                } else if (m_aMenuItems[index] == 86) {
                    drawText(graphics, " " + decodeText(87 + gameMode), labelX + measureStringWidth(decodeText(78)), startY + rowOffset, labelAnchor);
                } else if (m_aMenuItems[index] == 78) {
                    drawText(graphics, " " + playerCount, labelX + measureStringWidth(decodeText(78)), startY + rowOffset, labelAnchor);
                }
            } else if (currentMenu == 3 && m_aMenuItems[index] != 23 && index >= 2) {
                int valueTextId = -1;
                if (index == 2) {
                    valueTextId = soundModeTextId;
                } else if (index == 3) {
                    valueTextId = isVibrationEnabled() ? 34 : 35;
                } else if (index == 4) {
                    // A controlMode outside 0 to 2 leaves valueTextId at -1, and -1 is what gets
                    // passed to decodeText.
                    switch (controlMode) {
                        case 0:
                            valueTextId = 98;
                            break;
                        case 1:
                            valueTextId = 99;
                            break;
                        case 2:
                            valueTextId = 100;
                            break;
                    }
                }
                drawText(graphics, decodeText(m_aMenuItems[index]), labelX, startY + rowOffset, labelAnchor);
                drawText(graphics, " " + decodeText(valueTextId), screenWidth - labelX, startY + rowOffset, 8);
                drawText(graphics, "", textX + (itemWidth - maxIconWidth - maxIconWidth / 2) - measureStringWidth(decodeText(35) + " <>"), startY + rowOffset, 8);
            } else if (currentMenu == 10 && index >= 2 && index < 5) {
                int bestScore;
                if (index == 2) {
                    bestScore = bestScoreMode0;
                } else if (index == 3) {
                    bestScore = bestScoreMode1;
                } else {
                    bestScore = bestScoreMode2;
                }
                drawText(graphics, decodeText(m_aMenuItems[index]) + ":", labelX, startY + rowOffset, labelAnchor);
                int valueX = textX + (itemWidth - maxIconWidth - maxIconWidth / 2);
                drawText(graphics, "" + bestScore, valueX, startY + rowOffset, 8);
            } else {
                drawAligned(graphics, m_aMenuItems[index], labelX, startY + rowOffset, labelAnchor);
            }
            startY += 60;
            ++index;
        }
        if (screenKind(currentMenu) == 0 && selectableCount > maxVisibleRows) {
            // The down arrow goes below the last row drawn, because startY has already advanced
            // past it.
            sprites[14].paint(graphics, 3, screenWidth >> 1, startY + sprites[14].getHeight(3) / 3 + 2, 0);
            addHotspot((screenWidth - 60) >> 1, startY, 60, 60, mapKeys(0x40100L));
        }
    }

    private static void drawTitleFrame(Graphics graphics, int fillColor, int edgeColor, int shadowColor, int highlightColor) {
        int lineCount = 1;
        int titleW;
        int padX;
        int padY;
        int titleLineH;
        if (screenKind(currentMenu) == 3) {
            titleW = measureLineWidth(getCompiledText(m_aMenuItems[1]));
            padX = 8;
            padY = 12;
            titleLineH = bodyLineHeight;
        } else if (screenKind(currentMenu) == 1) {
            // Kind 1 titles span the screen width, minus a 1-pixel margin and 6 pixels for the
            // frame.
            titleW = screenWidth - 1 - 6;
            padX = 0;
            padY = 0;
            titleLineH = titleLineHeight;
        } else {
            titleW = itemWidth;
            padX = 0;
            padY = 0;
            titleLineH = titleLineHeight;
        }
        int frameY;
        int totalH = menuRows * 60 - 10;
        if (screenKind(currentMenu) == 1) {
            frameY = 18;
        } else if (screenKind(currentMenu) == 3) {
            frameY = 1 + (screenHeight - 1 - bodyLineHeight - totalH - 12) / 2 - titleLineH - (padY << 1);
            // A title that wraps onto several lines grows the frame by one line height per extra
            // line. The frame's top moves up by the same amount, so its bottom stays put.
            lineCount = getLineCount(m_aMenuItems[1], titleW);
            frameY -= (lineCount - 1) * titleLineH;
            if (currentMenu == 6) {
                int delta = 1 + (sprites[12] == null ? 10 : sprites[12].heights[0]) + 2 - (1 + (screenHeight - 1 - bodyLineHeight - totalH - 12) / 2 - bodyLineHeight - 24);
                if (delta > 0) {
                    frameY += delta;
                }
            }
        } else {
            if (selectableCount > (screenHeight - (1 + (sprites[12] == null ? 10 : sprites[12].heights[0])) - bodyLineHeight - (sprites[10] == null ? 1 : sprites[10].heights[0]) - 4 - titleLineHeight - 12 - 10) / 60) {
                frameY = 1 + (sprites[12] == null ? 10 : sprites[12].heights[0]) + 6 + (screenHeight - (1 + (sprites[12] == null ? 10 : sprites[12].heights[0])) - bodyLineHeight - (sprites[10] == null ? 1 : sprites[10].heights[0]) - totalH - 2 * (sprites[14].heights[2] + 2)) / 2 - titleLineH - padY;
            } else {
                frameY = 1 + (sprites[12] == null ? 10 : sprites[12].heights[0]) + 6 + (screenHeight - (1 + (sprites[12] == null ? 10 : sprites[12].heights[0])) - bodyLineHeight - (sprites[10] == null ? 1 : sprites[10].heights[0]) - totalH) / 2 - titleLineH - padY;
            }
            if (currentMenu == 9 && gameMode == 3) {
                if ((screenHeight - (1 + (sprites[12] == null ? 10 : sprites[12].heights[0])) - bodyLineHeight - (sprites[10] == null ? 1 : sprites[10].heights[0]) - 4 - titleLineHeight - 12 - 10) / 60 >= 5) {
                    frameY -= 60;
                } else {
                    frameY -= (((screenHeight - (1 + (sprites[12] == null ? 10 : sprites[12].heights[0])) - bodyLineHeight - (sprites[10] == null ? 1 : sprites[10].heights[0]) - 4 - titleLineHeight - 12 - 10) - (2 * (sprites[14].heights[2] + 2))) / 60 - 2 - 1) * 60 / 2;
                }
            }
        }
        int frameX = (screenWidth - titleW >> 1) - padX;
        int frameW = titleW + (padX << 1);
        int frameH = titleLineH + (padY << 1);
        if (screenKind(currentMenu) == 3) {
            frameH += (lineCount - 1) * titleLineH;
        }
        drawFramedBox(graphics, fillColor, edgeColor, shadowColor, highlightColor, frameX, frameY, frameW, frameH);
        if (screenKind(currentMenu) == 1) {
            // Full-width title bars get the back sprite at the left, with a 60 by 60 hit area in
            // the top-left corner.
            sprites[14].paint(graphics, 4, 1, frameY + (titleLineH >> 1) - 4, 0x14);
            addHotspot(1, 1, 60, 60, 0x2000L);
        }
    }

    private static void drawMenuPanel(Graphics graphics) {
        int panelY;
        int panelX;
        int panelRight;
        int panelBottom;
        int panelH;
        int panelW;
        int totalH = menuRows * 60 - 10;
        int startY = 1 + (sprites[12] == null ? 10 : sprites[12].heights[0]) + (screenHeight - (1 + (sprites[12] == null ? 10 : sprites[12].heights[0])) - bodyLineHeight - (sprites[10] == null ? 1 : sprites[10].heights[0]) - totalH) / 2;
        if (screenKind(currentMenu) == 3) {
            if (currentMenu == 6) {
                int delta = 1 + (sprites[12] == null ? 10 : sprites[12].heights[0]) + 2 - (1 + (screenHeight - 1 - bodyLineHeight - totalH - 12) / 2 - bodyLineHeight - 24);
                if (delta > 0) {
                    startY += delta;
                }
            }
            if (currentMenu == 7) {
                startY += 8;
            }
        }
        // The panel grows by the arrow sprite height plus 2 at the top and bottom, so the scroll
        // arrows fall inside it.
        if (screenKind(currentMenu) == 0 && selectableCount > (screenHeight - (1 + (sprites[12] == null ? 10 : sprites[12].heights[0])) - bodyLineHeight - (sprites[10] == null ? 1 : sprites[10].heights[0]) - 4 - titleLineHeight - 12 - 10) / 60) {
            startY -= sprites[14].heights[2] + 2;
            totalH += 2 * (sprites[14].heights[2] + 2);
        }
        if (screenKind(currentMenu) == 0) {
            // This makes room for the title line drawn above the rows of kind 0 menus.
            startY -= (titleLineHeight + 10) / 2;
            totalH += titleLineHeight + 10;
            if (currentMenu == 9 && gameMode == 3) {
                if ((screenHeight - (1 + (sprites[12] == null ? 10 : sprites[12].heights[0])) - bodyLineHeight - (sprites[10] == null ? 1 : sprites[10].heights[0]) - 4 - titleLineHeight - 12 - 10) / 60 >= 5) {
                    startY -= 60;
                } else {
                    startY -= (((screenHeight - (1 + (sprites[12] == null ? 10 : sprites[12].heights[0])) - bodyLineHeight - (sprites[10] == null ? 1 : sprites[10].heights[0]) - 4 - titleLineHeight - 12 - 10) - (2 * (sprites[14].heights[2] + 2))) / 60 - 2 - 1) * 60 / 2;
                }
            }
        }
        if (screenKind(currentMenu) == 1) {
            panelY = 2;
            panelX = 2;
            panelRight = screenWidth - 3;
            // The bodyLineHeight terms cancel here, so the panel reaches to screenHeight - 1.
            panelBottom = screenHeight - bodyLineHeight - 1 + bodyLineHeight;
            panelH = screenHeight - bodyLineHeight - 2 + bodyLineHeight;
            panelW = screenWidth - 3;
        } else {
            panelX = (screenWidth - itemWidth >> 1) - 8;
            // The panel extends 12 pixels above and below the rows and 8 pixels on each side,
            // giving a width of itemWidth + 16 + 1.
            panelY = startY - 12;
            panelRight = panelX + itemWidth + 16;
            panelBottom = panelY + totalH + 24;
            panelH = totalH + 24 + 1;
            panelW = itemWidth + 16 + 1;
        }
        graphics.setColor(0x55AA55);
        graphics.fillRect(panelX, panelY, panelW, panelH);
        graphics.setColor(0);
        graphics.drawLine(panelX - 1, panelY - 1, panelRight + 1, panelY - 1);
        graphics.drawLine(panelX - 1, panelBottom + 1, panelRight + 1, panelBottom + 1);
        graphics.drawLine(panelX - 1, panelY, panelX - 1, panelBottom);
        graphics.drawLine(panelRight + 1, panelY, panelRight + 1, panelBottom + 1);
        // Both border rings are drawn in black.
        graphics.setColor(0);
        graphics.drawLine(panelX - 2, panelY - 2, panelRight + 2, panelY - 2);
        graphics.drawLine(panelX - 2, panelBottom + 2, panelRight + 2, panelBottom + 2);
        graphics.drawLine(panelX - 2, panelY - 1, panelX - 2, panelBottom + 2);
        graphics.drawLine(panelRight + 2, panelY - 1, panelRight + 2, panelBottom + 2);
    }

    // Runs one loading step per call; returns true once every step has run.
    private static boolean loadNext() {
        switch (loadStep) {
        case 0:
            // This is set before the runner thread starts, so releaseResources only stops the players
            // of a sound loop that exists.
            loaderStarted = true;

            // All 14 sound slots start at -1, so none holds a value until one is assigned.
            for (int slot = 0; slot < 14; ++slot) {
                playerSoundIds[slot] = -1;
            }

            runner = new CanvasRunner();
            new Thread(runner).start();
            break;
        case 1:
            initText();
            loadPage(0);
            selectPage(0);
            // lineHeight is read only after selectPage, so each height belongs to the page just
            // selected. rowHeight copies page 0 and is later used as a divisor when scrolling, so
            // it must not be zero.
            rowHeight = lineHeight;
            bodyLineHeight = lineHeight;
            loadPage(1);
            selectPage(1);
            titleLineHeight = lineHeight;
            break;
        case 2:
            initResources();
            break;
        case 3:
            try {
                // getAppProperty returns null when the attribute is absent. trim then throws, and
                // the catch leaves hasUrl false. A value of only blanks trims to empty and is
                // also treated as absent.
                infoUrl = midlet.getAppProperty("MIDlet-Info-URL").trim();
                if (infoUrl.length() > 0) {
                    hasUrl = true;
                }
            }
            catch (Exception ex) {
                hasUrl = false;
            }
            break;
        case 4:
        case 6:
            break;
        case 5:
            DataInputStream stream = null;
            ByteArrayInputStream input = loadSaveData();

            try {
                // The save record is three bytes (sound mode, vibration flag where 1 means on,
                // language) followed by four ints (furthest stage, then the best scores of modes 0,
                // 1 and 2), 19 bytes in all. A null or empty record falls back to the defaults below.
                if (input != null && input.available() != 0) {
                    stream = new DataInputStream(input);
                    setSoundMode(stream.readByte());
                    setVibrationEnabled(stream.readByte() == 1);
                    languageIndex = stream.readByte();
                    furthestStage = stream.readInt();
                    bestScoreMode0 = stream.readInt();
                    bestScoreMode1 = stream.readInt();
                    bestScoreMode2 = stream.readInt();
                } else {
                    setSoundMode(0);
                    setVibrationEnabled(true);
                    languageIndex = 0;
                }
            }
            catch (Exception ex) {
                // unreadable save data is ignored
            }
            finally {
                try {
                    if (stream != null) {
                        // Closing the DataInputStream also closes the wrapped byte stream. When no
                        // record was read, stream stays null and nothing is closed.
                        stream.close();
                    }
                }
                catch (Throwable closeError) {
                    // nothing to do
                }
            }
            break;
        case 7:
            // Only the even slots 2 to 18 are filled. Each loads its frames from chunk n and its
            // images from chunk n + 1. Slot 0 and all odd slots stay null.
            sprites = new SpriteAnimation[20];
            openPack("s", spritePackBounds);
            byte[] frames2 = readChunk(2);
            sprites[2] = new SpriteAnimation();
            sprites[2].readFrames(frames2, 0);
            sprites[2].readImages(readChunk(3), 0, false);
            byte[] frames4 = readChunk(4);
            sprites[4] = new SpriteAnimation();
            sprites[4].readFrames(frames4, 0);
            sprites[4].readImages(readChunk(5), 0, false);
            byte[] frames6 = readChunk(6);
            sprites[6] = new SpriteAnimation();
            sprites[6].readFrames(frames6, 0);
            sprites[6].readImages(readChunk(7), 0, false);
            // This must come after readImages for slot 6, because data is read from that sprite
            // once loading is complete.
            tileSize = sprites[6].widths[100];
            byte[] frames8 = readChunk(8);
            sprites[8] = new SpriteAnimation();
            sprites[8].readFrames(frames8, 0);
            sprites[8].readImages(readChunk(9), 0, false);
            byte[] frames10 = readChunk(10);
            sprites[10] = new SpriteAnimation();
            sprites[10].readFrames(frames10, 0);
            sprites[10].readImages(readChunk(11), 0, false);
            byte[] frames12 = readChunk(12);
            sprites[12] = new SpriteAnimation();
            sprites[12].readFrames(frames12, 0);
            sprites[12].readImages(readChunk(13), 0, false);
            byte[] frames14 = readChunk(14);
            sprites[14] = new SpriteAnimation();
            sprites[14].readFrames(frames14, 0);
            sprites[14].readImages(readChunk(15), 0, false);
            byte[] frames16 = readChunk(16);
            sprites[16] = new SpriteAnimation();
            sprites[16].readFrames(frames16, 0);
            sprites[16].readImages(readChunk(17), 0, false);
            byte[] frames18 = readChunk(18);
            sprites[18] = new SpriteAnimation();
            sprites[18].readFrames(frames18, 0);
            sprites[18].readImages(readChunk(19), 0, false);
            allocEnemies();
            break;
        case 8:
            allocGameVars();
            allocWaves();
            allocEnemyShots();
            allocPopups();
            break;
        case 9:
            // This step follows the large sprite allocations so that temporary chunk arrays can be
            // reclaimed before play starts.
            System.gc();
            break;
        default:
            try {
                Thread.sleep(300L);
            }
            catch (Exception ex) {
                // interrupted wait is harmless
            }
            break;
        }

        // Every case, including the empty ones and any step past 9 that only sleeps 300 ms, uses
        // up one step. Loading ends once loadStep goes beyond lastStep.
        if (++loadStep > lastStep) {
            return true;
        } else {
            return false;
        }
    }

    // loading step 1: the font page tables, then the char table and the text caches
    private static void initText() {
        initFontPages();
        initCaches();
    }

    // loading step 2: the language list, then an empty menu history
    private static void initResources() {
        loadStringTable();
        initMenuState();
    }

    // The live board of 64 enemy slots; every stage builds it anew.
    private static void allocEnemies() {
        enemies = new int[64][34];
    }

    // The live game values and the saved values of each player, 128 each.
    private static void allocGameVars() {
        gameVars = new int[128];
        playerOneState = new int[128];
        playerTwoState = new int[128];
    }

    // Waves 0 to 10 come from the level file and slot 11 holds the working copy; 64 path slots.
    private static void allocWaves() {
        waves = new int[12][][];
        pathSegments = new short[64][][];
    }

    // 64 enemy shots of five shorts each.
    private static void allocEnemyShots() {
        enemyShots = new short[64][5];
    }

    // Ten score popups of four shorts each.
    private static void allocPopups() {
        popups = new short[10][4];
    }

    private static void addHotspot(int x, int y, int width, int height, long keys) {
        addHotspot(x, y, width, height, keys, -1);
    }

    private static void addHotspot(int x, int y, int width, int height, long keys, int target) {
        // The table holds at most 20 hotspots. Later additions are dropped without notice.
        // Hotspots are tested in the order they were added.
        if (hotspotCount < 20) {
            hotspotX[hotspotCount] = x;
            hotspotY[hotspotCount] = y;
            hotspotW[hotspotCount] = width;
            hotspotH[hotspotCount] = height;
            hotspotKeys[hotspotCount] = keys;
            hotspotTarget[hotspotCount] = target;
            ++hotspotCount;
        }

    }

    // Maps the current touch onto hotspots. Targets: -5 soft keys, -4 pointer follow,
    // -3 movement area, -2 scroll area, -1 plain key, positive values menu entries.
    private static void processTouch() {
        keyLeft = false;
        keyRight = false;
        keyCenter = false;
        keyLeftCenter = false;
        keyRightCenter = false;
        // The previous frame's movement is kept before the reset, because controlMode 0 fires when
        // a press ends or reverses a move.
        boolean wasLeft = moveLeft;
        boolean wasRight = moveRight;
        fire = false;
        moveRight = false;
        moveLeft = false;
        touchCenter = false;
        touchRight = false;
        touchLeft = false;
        // selectDelay counts frames after a menu release. When it reaches 0, the keys of
        // activeHotspot are pressed once and it becomes -1, which means idle. This countdown runs
        // even while inputLockFrames is set.
        if (selectDelay > 0) {
            --selectDelay;
        } else if (selectDelay == 0) {
            heldKeys |= hotspotKeys[activeHotspot];
            latchedKeys |= hotspotKeys[activeHotspot];
            selectDelay = -1;
        }

        boolean handled = false;
        if (inputLockFrames > 0) {
            touchAction = 0;
            return;
        }

        if (touchAction == 1 || touchAction == 3 || touchAction == 2) {
            for (int index = 0; index < hotspotCount; index++) {
                int x = hotspotX[index];
                int y = hotspotY[index];
                int width = hotspotW[index];
                int height = hotspotH[index];
                // Both edges count as inside, so a hotspot covers width + 1 by height + 1 pixels.
                if (touchX >= x && touchX <= x + width && touchY >= y && touchY <= y + height) {
                    if (hotspotTarget[index] == -5) {
                        handled = true;
                        dragging = false;
                        // A release over a soft-key area clears every direction flag, so a soft
                        // key acts only while it is pressed or dragged.
                        if (touchAction == 3) {
                            touchLeft = false;
                            touchRight = false;
                            touchCenter = false;
                            keyLeft = false;
                            keyRight = false;
                            keyCenter = false;
                            keyLeftCenter = false;
                            keyRightCenter = false;
                        } else {
                            // 49200 is 32784 | 16416 and 82016 is 65600 | 16416. These are the
                            // same combined values tested as expressions further down.
                            if (hotspotKeys[index] == 32784L) {
                                touchLeft = true;
                                touchRight = false;
                                touchCenter = false;
                                keyLeft = true;
                                keyRight = false;
                                keyCenter = false;
                                keyLeftCenter = false;
                                keyRightCenter = false;
                            } else if (hotspotKeys[index] == 65600L) {
                                touchRight = true;
                                touchLeft = false;
                                touchCenter = false;
                                keyLeft = false;
                                keyRight = true;
                                keyCenter = false;
                                keyLeftCenter = false;
                                keyRightCenter = false;
                            }

                            if (hotspotKeys[index] == 16416L) {
                                touchCenter = true;
                                touchLeft = false;
                                touchRight = false;
                                keyLeft = false;
                                keyRight = false;
                                keyCenter = true;
                                keyLeftCenter = false;
                                keyRightCenter = false;
                            } else if (hotspotKeys[index] == 49200L) {
                                touchLeft = true;
                                touchRight = false;
                                touchCenter = true;
                                keyLeftCenter = true;
                                keyLeft = false;
                                keyRight = false;
                                keyCenter = false;
                                keyRightCenter = false;
                            } else if (hotspotKeys[index] == 82016L) {
                                touchLeft = false;
                                touchRight = true;
                                touchCenter = true;
                                keyLeft = false;
                                keyRight = false;
                                keyCenter = false;
                                keyLeftCenter = false;
                                keyRightCenter = true;
                            }
                        }
                    } else if (hotspotTarget[index] == -4) {
                        handled = true;
                        touchLeft = false;
                        touchRight = false;
                        touchCenter = false;
                        keyLeft = false;
                        keyRight = false;
                        keyCenter = false;
                        keyLeftCenter = false;
                        keyRightCenter = false;
                        targetX = touchX;
                    } else if (hotspotTarget[index] == -3) {
                        handled = true;
                        touchLeft = false;
                        touchRight = false;
                        touchCenter = false;
                        keyLeft = false;
                        keyRight = false;
                        keyCenter = false;
                        keyLeftCenter = false;
                        keyRightCenter = false;
                        if (controlMode == 1) {
                            handled = true;
                            if (touchAction == 1) {
                                dragging = true;
                                dragStartX = touchX;
                                dragStartTime = System.currentTimeMillis();
                            } else if (touchAction == 2) {
                                if (dragging) {
                                    // Moving needs more than 5 px since the last step. dragStartX
                                    // is reset after each step, so a slow drag produces a move
                                    // every 6 px or more.
                                    if (Math.abs(touchX - dragStartX) > 5) {
                                        handled = true;
                                        if (touchX - dragStartX > 0) {
                                            moveRight = true;
                                        } else {
                                            moveLeft = true;
                                        }

                                        dragStartX = touchX;
                                    }
                                } else {
                                    dragging = true;
                                    dragStartX = touchX;
                                    dragStartTime = System.currentTimeMillis();
                                }
                            } else if (touchAction == 3) {
                                if (dragging) {
                                    if (Math.abs(touchX - dragStartX) > 5) {
                                        handled = true;
                                        if (touchX - dragStartX > 0) {
                                            moveRight = true;
                                        } else {
                                            moveLeft = true;
                                        }
                                    }

                                    // a short tap fires
                                    if (System.currentTimeMillis() - dragStartTime < 180L) {
                                        fire = true;
                                    }
                                }

                                dragging = false;
                            } else {
                                dragging = false;
                            }
                        } else if (controlMode == 0) {
                            // Dead zone of gameVars[47] around gameVars[25]. For example, with 100 and
                            // 8, a touch at 110 gives -10 and moves right, a touch at 90 moves
                            // left, and a touch at 95 does neither.
                            if (gameVars[25] - touchX < -gameVars[47]) {
                                if (wasLeft) {
                                    fire = true;
                                }

                                moveRight = true;
                            } else if (gameVars[25] - touchX > gameVars[47]) {
                                moveLeft = true;
                                if (wasRight) {
                                    fire = true;
                                }
                            } else if (wasLeft || wasRight) {
                                fire = true;
                            }
                        } else if (touchAction == 3) {
                            fire = true;
                        }
                    } else {
                        if (hotspotTarget[index] != -2) {
                            touchLeft = false;
                            touchRight = false;
                            touchCenter = false;
                            keyLeft = false;
                            keyRight = false;
                            keyCenter = false;
                            keyLeftCenter = false;
                            keyRightCenter = false;
                            dragging = false;
                            scrolling = false;
                            // Entries whose menu value is 65 keep their hold state. Menu 9 never
                            // clears holding here.
                            if (touchAction != 0 && hotspotTarget[index] > 0 && currentMenu != 9 && menuTextIds[currentMenu][hotspotTarget[index]] != 65) {
                                holding = false;
                            }

                            if (hotspotTarget[index] > 0) {
                                if (menuTextIds[currentMenu][hotspotTarget[index]] == 65) {
                                    if (!holding) {
                                        holdConsumed = false;
                                        holdStartTime = System.currentTimeMillis();
                                        holding = true;
                                        if (hotspotKeys[index] == 32784L) {
                                            holdLeft = true;
                                        } else {
                                            holdLeft = false;
                                        }
                                    } else if (hotspotKeys[index] == 32784L) {
                                        holdLeft = true;
                                    } else {
                                        holdLeft = false;
                                    }
                                } else {
                                    holding = false;
                                }
                            }

                            if (touchAction != 1 && touchAction != 2) {
                                if (touchAction == 3) {
                                    holding = false;
                                    if (hotspotTarget[index] != -1) {
                                        m_iSelectedItem = hotspotTarget[index];
                                        // Once a held entry has used up its hold, releasing it
                                        // does not also trigger a selection. Otherwise the keys
                                        // are pressed 6 frames after the release.
                                        if (menuTextIds[currentMenu][m_iSelectedItem] == 65 && holdConsumed) {
                                            selectDelay = -1;
                                        } else {
                                            selectDelay = 6;
                                        }

                                        activeHotspot = index;
                                    } else {
                                        releaseHeldKeys();
                                        if (hotspotKeys[index] == 32784L) {
                                            keyLeft = true;
                                        } else if (hotspotKeys[index] == 65600L) {
                                            keyRight = true;
                                        }

                                        if (hotspotKeys[index] == 16416L) {
                                            keyCenter = true;
                                        } else if (hotspotKeys[index] == (32784L | 16416L)) {
                                            keyLeftCenter = true;
                                        } else if (hotspotKeys[index] == (65600L | 16416L)) {
                                            keyRightCenter = true;
                                        }
                                    }
                                }
                            } else {
                                // Sliding onto a different plain-key hotspot releases the held keys
                                // and clears lastTouchAction, so the new key latches on this same
                                // frame.
                                if (activeHotspot != index && hotspotTarget[index] == -1) {
                                    activeHotspot = index;
                                    releaseHeldKeys();
                                    lastTouchAction = -1;
                                }

                                if ((heldKeys & hotspotKeys[index]) == 0L) {
                                    if (hotspotTarget[index] != -1) {
                                        if (m_iSelectedItem != hotspotTarget[index]) {
                                            m_iSelectedItem = hotspotTarget[index];
                                        }
                                    } else if (lastTouchAction != touchAction) {
                                        heldKeys |= hotspotKeys[index];
                                        latchedKeys |= hotspotKeys[index];
                                        if (hotspotKeys[index] == 32784L) {
                                            keyLeft = true;
                                        } else if (hotspotKeys[index] == 65600L) {
                                            keyRight = true;
                                        }

                                        if (hotspotKeys[index] == 16416L) {
                                            keyCenter = true;
                                        } else if (hotspotKeys[index] == (32784L | 16416L)) {
                                            keyLeftCenter = true;
                                        } else if (hotspotKeys[index] == (65600L | 16416L)) {
                                            keyRightCenter = true;
                                        }
                                    }
                                } else {
                                    if (hotspotKeys[index] == 32784L) {
                                        keyLeft = true;
                                    } else if (hotspotKeys[index] == 65600L) {
                                        keyRight = true;
                                    }

                                    if (hotspotKeys[index] == 16416L) {
                                        keyCenter = true;
                                    } else if (hotspotKeys[index] == (32784L | 16416L)) {
                                        keyLeftCenter = true;
                                    } else if (hotspotKeys[index] == (65600L | 16416L)) {
                                        keyRightCenter = true;
                                    }
                                }
                            }

                            lastTouchAction = touchAction;
                            // Returning here skips the pointer-follow step at the end for this
                            // call, and lastTouchAction has already been updated.
                            return;
                        }

                        if (touchAction == 1) {
                            scrollStartY = touchY;
                            scrollLastY = touchY;
                            scrolling = true;
                        } else if (touchAction == 2) {
                            if (!scrolling) {
                                scrollStartY = touchY;
                                scrollLastY = touchY;
                                scrolling = true;
                            } else if ((scrollLastY - scrollStartY) / rowHeight != (touchY - scrollStartY) / rowHeight) {
                                dragScrollPending = true;
                                dragScrollRows = (touchY - scrollStartY) / rowHeight - (scrollLastY - scrollStartY) / rowHeight;
                                scrollLastY = touchY;
                            }
                        } else {
                            scrolling = false;
                        }
                    }
                } else if (hotspotTarget[index] == -2) {
                    // Touching outside the scroll area ends any scroll in progress.
                    scrolling = false;
                }
            }

            // A touch that hits no handling hotspot also drops every latched key.
            if (!handled) {
                touchLeft = false;
                touchRight = false;
                touchCenter = false;
                keyLeft = false;
                keyRight = false;
                keyCenter = false;
                keyLeftCenter = false;
                keyRightCenter = false;
                clearKeys();
            }
        }

        lastTouchAction = touchAction;
        // Pointer follow runs every call using the last targetX, even without a new touch. For
        // example, gameVars[25] 100, tileSize 16 and targetX 130 give 108 - 130 = -22, which is
        // beyond a dead zone of 8, so the move is right.
        if (controlMode == 2) {
            if (gameVars[25] + tileSize / 2 - targetX < -gameVars[47]) {
                moveRight = true;
            } else if (gameVars[25] + tileSize / 2 - targetX > gameVars[47]) {
                moveLeft = true;
            }
        }
    }

    /**
     * Clears the latched keys as well as the held ones, so no pending press survives.
     */
    private static void clearKeys() {
        latchedKeys = 0L;
        heldKeys = 0L;
    }

    /**
     * Releases the keys a touch holds down. Latched presses stay, so a quick tap is not lost.
     */
    private static void releaseHeldKeys() {
        heldKeys = 0L;
    }

    private static void updateGame() {
        if (gameVars[2] == 8) {
            return;
        }
        // A fire request is only latched while gameVars[2] is negative. It is cleared every frame
        // after the shot loop, so it never carries over.
        if (((pressedKeys & mapKeys(16416L)) != 0L || fire || touchCenter) && gameVars[2] < 0) {
            gameVars[45] = 1;
        }
        if (wasJustPressed(2048L)) {
            cycleSoundMode(true);
        }
        if (wasJustPressed(1024L)) {
            toggleVibration();
        }
        if (wasJustPressed(4096L)) {
            stopSound(14);
            stopSound(18);
            stopSound(7);
            stopSound(8);
            stopSound(6);
            stopSound(5);
            stopSound(4);
            stopSound(0);
            stopSound(15);
            stopSound(9);
            inGameMenu = true;
            openScreen(8);
        }
        // The mask keeps the frame counter non-negative across overflow: Integer.MAX_VALUE + 1 wraps to
        // Integer.MIN_VALUE and masks to 0.
        gameVars[1] = Integer.MAX_VALUE & gameVars[1] + 1;
        // gameVars[64] counts down each frame and stops at -1. It times the code held in gameVars[63].
        if (gameVars[64] >= 0) {
            gameVars[64]--;
        }
        stageUpdate: {
            stageAdvance: {
                // How each case exits decides what runs next. "break stageUpdate" skips all stage
                // setup. A plain "break" (cases -7 and 1) leaves only the switch, so the stage
                // advance and board rebuild below run. "break stageAdvance" (case -5) skips the
                // advance and goes straight to wave setup.
                switch (gameVars[2]) {
                    case -11:
                        if (gameVars[68] < 0) {
                            buildStageBadges();
                        }
                        // The post-decrement fires when the count was already 0, so a delay of N
                        // lasts N+1 frames.
                        if (gameVars[62]-- <= 0) {
                            do {
                                gameVars[68]++;
                            } while (gameVars[68] < stageBadges.length && stageBadges[gameVars[68]] != 0);
                            gameVars[62] = 0;
                            if (gameVars[68] >= stageBadges.length) {
                                gameVars[62] = 30;
                                gameVars[3] = -4;
                                gameVars[2] = -6;
                                gameVars[64] = gameVars[62];
                            }
                            if (gameVars[66] != 1) {
                                stopSoundsOf(7);
                                acquirePlayer(16);
                                playSound(16, 1);
                            }
                        }
                        break stageUpdate;
                    case -10:
                        if (gameVars[95] < 0) {
                            gameVars[95] = 0;
                            gameVars[62] = 121;
                            gameVars[64] = 150;
                            gameVars[63] = -10;
                            gameVars[3] = -7;
                            // The bonus is 100 per counted kill. A total of exactly 4000 is
                            // replaced by 10000 and plays sound 4 instead of 5.
                            gameVars[85] = 100 * gameVars[84];
                            if (gameVars[85] == 4000) {
                                gameVars[85] = 10000;
                                gameVars[64] = 121;
                                stopSoundsOf(7);
                                acquirePlayer(4);
                                playSound(4, 1);
                            } else {
                                stopSoundsOf(7);
                                acquirePlayer(5);
                                playSound(5, 1);
                            }
                        }
                        if (gameVars[62]-- <= 0) {
                            gameVars[2] = gameVars[3];
                            gameVars[64] = 0;
                        }
                        // gameVars[95] steps each time gameVars[64] passes a multiple of 30. The bonus
                        // is added once, at the third step.
                        if (gameVars[64] % 30 == 0) {
                            gameVars[95]++;
                            if (gameVars[95] == 3) {
                                gameVars[39] += gameVars[85];
                            }
                        }
                        break stageUpdate;
                    case -9:
                        gameVars[62] = 30;
                        gameVars[2] = -6;
                        gameVars[3] = -5;
                        gameVars[93] = 0;
                        gameVars[90] = 0;
                        break stageUpdate;
                    case -8:
                        if (gameVars[62]-- <= 0) {
                            gameVars[2] = 2;
                            gameVars[63] = 2;
                            gameVars[64] = 121;
                            gameVars[62] = 121;
                            gameVars[37] = 0;
                        }
                        break stageUpdate;
                    case -7:
                        break;
                    case -6:
                        // A generic delay: when gameVars[62] runs out, the stage moves to the state
                        // saved in gameVars[3]. Entering -11 restarts the intro index.
                        if (gameVars[62]-- <= 0) {
                            gameVars[2] = gameVars[3];
                            if (gameVars[2] == -11) {
                                gameVars[68] = -1;
                            }
                        }
                        break stageUpdate;
                    case -5:
                        break stageAdvance;
                    case -4:
                        // -4 returns to the launch state saved in gameVars[83].
                        gameVars[2] = gameVars[83];
                        break stageUpdate;
                    case -3:
                    case -2:
                        gameVars[82]++;
                        // A launch is due every gameVars[96] frames, but only while gameVars[27] is 0 or
                        // a group is already under way.
                        if (gameVars[82] >= gameVars[96] && (gameVars[27] == 0 || gameVars[81] > 0)) {
                            gameVars[82] = 0;
                            int phase = (gameVars[66] + 4) % 4;
                            int splitting = 0;
                            if (phase == 2) {
                                splitting = 1;
                            }
                            int command = 1;
                            if (gameVars[2] == -3) {
                                command = 14;
                            }
                            // gameVars[81] counts members launched in this group; 12 means the group
                            // is done.
                            int column = gameVars[81] / 2 + 7;
                            int partner = -1;
                            int member;
                            // When column 5 of the wave row is 0, rows gameVars[80] and gameVars[80]+1
                            // launch in pairs and gameVars[81] advances by 2 per launch. Otherwise
                            // they alternate rows by gameVars[81] % 2. column = gameVars[81]/2 + 7, so
                            // counts 0..11 cover columns 7..12.
                            if (waves[11][gameVars[80]][5] == 0) {
                                member = waves[11][gameVars[80]][column];
                                partner = waves[11][gameVars[80] + 1][column];
                                // On the splitting phase, after the first pair, the partner is set
                                // to fly offset from its member. The member is first raised one
                                // tile.
                                if (splitting == 1 && gameVars[80] > 0) {
                                    if (enemies[member][4] > 0) {
                                        enemies[member][4] -= tileSize;
                                    }
                                    enemies[partner][26] = 1;
                                    enemies[partner][27] = enemies[partner][3];
                                    enemies[partner][28] = enemies[member][3];
                                    enemies[partner][29] = enemies[member][4];
                                }
                            } else {
                                member = waves[11][gameVars[80] + gameVars[81] % 2][column];
                            }
                            if (gameVars[81] == 0) {
                                gameVars[85] = 0;
                                if (gameVars[2] == -2) {
                                    gameVars[88] = 2 * stageTable[gameVars[67]][4];
                                }
                                gameVars[100] = 0;
                                // Counts the live enemies in both rows of this group. Kills and
                                // arrivals count it down (case -3, the end of homing, the end of
                                // path 14), and reaching 0 ends the group early via state -6 after
                                // gameVars[99] frames.
                                for (int col = 7; col < waves[11][gameVars[80]].length; col++) {
                                    if (enemies[waves[11][gameVars[80]][col]][0] >= 0) {
                                        gameVars[100]++;
                                    }
                                    if (enemies[waves[11][gameVars[80] + 1][col]][0] >= 0) {
                                        gameVars[100]++;
                                    }
                                }
                            }
                            gameVars[81]++;
                            if (enemies[member][0] >= 0) {
                                enemies[member][2] = command;
                            } else {
                                // A dead member ends this group at once by forcing the count to
                                // 12.
                                gameVars[81] = 12;
                            }
                            if (partner >= 0 && enemies[partner][0] >= 0) {
                                enemies[partner][2] = command;
                                gameVars[81]++;
                            }
                            if (gameVars[81] >= 12) {
                                gameVars[81] = 0;
                                gameVars[2] = -6;
                                gameVars[62] = 121;
                                gameVars[3] = gameVars[83];
                                gameVars[80] += 2;
                                // Rows are consumed two at a time. After the last pair, the next
                                // state is -1; if gameVars[37] < 0, the extra enemy in slot 41 set up
                                // with the wave is launched too.
                                if (gameVars[80] >= waves[11].length) {
                                    gameVars[3] = -1;
                                    if (gameVars[37] < 0 && command == 1) {
                                        enemies[41][2] = 1;
                                    }
                                }
                            }
                        }
                        break stageUpdate;
                    case -1:
                        if (gameVars[27] == 0 && gameVars[56] > 3 && gameVars[55] < stageTable[gameVars[67]][15] && gameVars[58] == 0) {
                            // random.nextInt() % 2 is -1, 0 or 1, so the abs gives 0 or 1 as the
                            // side.
                            int side = Math.abs(random.nextInt() % 2);
                            int slot = 4 + side * 7;
                            if (gameVars[97] <= 14 + stageTable[gameVars[67]][12] && Math.abs(random.nextInt() % 2) == 0) {
                                slot = 20 + side * 9;
                            }
                            if (gameVars[57] == -2) {
                                side = 0;
                                slot = 4;
                            } else if (gameVars[57] == -1) {
                                side = 0;
                                slot = 20;
                            } else if (gameVars[57] == 1 || gameVars[57] == 0) {
                                if (gameVars[37] < 0 && Math.abs(random.nextInt() % 5) != 0) {
                                    slot = 40;
                                } else {
                                    slot = 0 + side * 3;
                                }
                                if (gameVars[101] != 0) {
                                    slot = gameVars[101] - 1;
                                    gameVars[101] = 0;
                                }
                            }
                            // Slots that are busy, of type 4, or randomly rejected (about 1 in 5)
                            // are skipped. If the walk passes 43 without a match, nothing is
                            // launched, but gameVars[57] still advances below.
                            while (slot < 44) {
                                if (enemies[slot][2] != 0 || enemies[slot][0] == 4 || Math.abs(random.nextInt() % 5) == 0) {
                                    slot++;
                                    if (side != 0) {
                                        // On side 1 the search walks backwards (+1 then -2 is a
                                        // net -1). On reaching the index just before a block it
                                        // jumps to the last index of the next block: -1 goes to
                                        // 11, 3 to 19, and so on. Landing on 44 ends the loop.
                                        slot -= 2;
                                        switch (slot) {
                                            case -1:
                                                slot = 11;
                                                continue;
                                            case 3:
                                                slot = 19;
                                                continue;
                                            case 11:
                                                slot = 29;
                                                continue;
                                            case 19:
                                                slot = 39;
                                                continue;
                                            case 29:
                                                slot = 43;
                                                continue;
                                            case 39:
                                                slot = 44;
                                                continue;
                                            default:
                                                continue;
                                        }
                                    }
                                    continue;
                                }
                                enemies[slot][2] = 10;
                                gameVars[55]++;
                                switch (enemies[slot][0]) {
                                    case 2:
                                        {
                                            enemies[slot][19] = 5;
                                            if (gameVars[87] == 0 && gameVars[97] <= 14 + stageTable[gameVars[67]][12] && gameVars[57] != -1
                                                    && gameVars[66] >= 4 && gameVars[98] == 0) {
                                                // Gives 0, 1, 2 for stages 4, 8, 12 and repeats from
                                                // stage 16. The value goes into entity[30] and later
                                                // picks type 8+entity[30] and a bonus of
                                                // 1000*(entity[30]+1). The check gameVars[66] >= 4
                                                // keeps it from going negative.
                                                enemies[slot][30] = (gameVars[66] / 4 - 1) % 3;
                                                enemies[slot][31] = 9;
                                                enemies[slot][2] = 9;
                                                gameVars[98] = 1;
                                                gameVars[84] = 0;
                                                playSound(19, 1);
                                            }
                                            break;
                                        }
                                    case 3:
                                        enemies[slot][19] = 2;
                                        if (gameVars[87] == 0 && gameVars[97] <= 10 + stageTable[gameVars[67]][12] && gameVars[57] != -2
                                                && gameVars[66] >= 4 && gameVars[98] == 0) {
                                            int idleFound = 0;
                                            // A type 3 only gets the special treatment when none
                                            // of slots 20..39 is sitting idle in formation.
                                            for (int n = 20; n < 40; n++) {
                                                if (enemies[n][2] == 0) {
                                                    idleFound = 1;
                                                    break;
                                                }
                                            }
                                            if (idleFound == 0) {
                                                enemies[slot][19] = 5;
                                                enemies[slot][30] = (gameVars[66] / 4 - 1) % 3;
                                                enemies[slot][31] = 9;
                                                enemies[slot][2] = 9;
                                                gameVars[98] = 1;
                                                gameVars[84] = 0;
                                                playSound(19, 1);
                                            }
                                        }
                                        break;
                                    case 5:
                                        // A type 5 in slots 40..43 only launches while its partner
                                        // in slots 0..3 is in state -5. Otherwise the launch is
                                        // undone and the diving count restored.
                                        if (enemies[slot - 40][2] == -5) {
                                            enemies[slot][19] = 3;
                                            enemies[slot][8] = 5;
                                            break;
                                        }
                                        enemies[slot][2] = 0;
                                        gameVars[55]--;
                                        break;
                                    default:
                                        if (gameVars[57] == 1 && gameVars[87] == 0 && gameVars[37] == 0 && gameVars[59] < 0) {
                                            enemies[slot][19] = 1;
                                            break;
                                        }
                                        enemies[slot][19] = 3;
                                        // A type 5 partner at slot+40 that is idle follows its
                                        // leader using the same formation side.
                                        if (enemies[slot + 40][0] == 5 && enemies[slot + 40][2] == 0) {
                                            enemies[slot + 40][2] = 10;
                                            enemies[slot + 40][8] = enemies[slot][8];
                                            enemies[slot + 40][19] = 4;
                                            enemies[slot + 40][24] = formation[slot][0];
                                            gameVars[55]++;
                                        }
                                        // pick up to two escorts next to the diving leader
                                        for (int step = 2; step >= 0; step--) {
                                            switch (step) {
                                                case 0:
                                                    // Escort candidates are slot+6, then slot+5 or
                                                    // slot+7 depending on formation[slot][0]. For f = 0
                                                    // the order is slot+6, slot+5, slot+7; for f = 1 it
                                                    // is slot+6, slot+7, slot+5. The variable side is
                                                    // reused to hold the candidate.
                                                    side += -4 * formation[slot][0] + 2;
                                                    break;
                                                case 1:
                                                    side += 2 * formation[slot][0] - 1;
                                                    break;
                                                case 2:
                                                    side = slot + 6;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            if (enemies[side][2] == 0) {
                                                enemies[side][2] = 10;
                                                enemies[side][19] = 4;
                                                enemies[side][24] = formation[slot][0];
                                                gameVars[55]++;
                                                // entity[24] counts the escorts taken, and the
                                                // search stops at two. The same count later scales
                                                // the kill bonus at 800 per escort.
                                                if (++enemies[slot][24] >= 2) {
                                                    break;
                                                }
                                            }
                                        }
                                        break;
                                }
                                break;
                            }
                            gameVars[57] = (gameVars[57] + 1) % 4;
                            gameVars[56] = 0;
                        }
                        gameVars[56]++;
                        break stageUpdate;
                    case 1:
                        if ((0x10 & gameVars[18] & gameVars[17]) != 0) {
                            resetGame();
                            break;
                        }
                        if (gameVars[65] > 0) {
                            if ((0x200 & gameVars[18] & gameVars[17]) != 0) {
                                gameVars[66]++;
                            }
                            if ((0x400 & gameVars[18] & gameVars[17]) != 0) {
                                gameVars[66] += 5;
                            }
                        }
                        break stageUpdate;
                    case 2:
                        if (gameVars[62]-- <= 0) {
                            // Hands over to the other player when two are playing and either
                            // player two has not started yet or either player still has lives left
                            // (gameVars[42] >= 0). Otherwise the board restarts for the same player.
                            if (playerCount > 1 && (playerTwoState == null || playerOneState[42] >= 0 || playerTwoState[42] >= 0)) {
                                gameVars[2] = -6;
                                gameVars[27] = 16;
                            } else {
                                endGame();
                                requestState(40);
                                stopSoundsOf(7);
                                acquirePlayer(1);
                                playSound(1, 1);
                                gameVars[64] = 0;
                            }
                        }
                        break stageUpdate;
                    default:
                        break stageUpdate;
                }
                // In gameMode 3 the stage steps by 4 through 3, 7, ..., 31 and wraps from 31 (or
                // 0) back to 3. Every such stage has (stage+4)%4 == 3, so only that phase is
                // played. The furthestStage record is only updated in the other modes.
                if (gameMode == 3) {
                    if (gameVars[66] != 0 && gameVars[66] != 31) {
                        gameVars[66] += 4;
                    } else {
                        gameVars[66] = 3;
                    }
                } else {
                    gameVars[66]++;
                    if (gameVars[66] - 1 > furthestStage) {
                        furthestStage = gameVars[66] - 1;
                        saveGame();
                    }
                }
                // Maps stage number to a stageTable row. Stages 1..31 use rows 0..30 through the
                // override below. Later stages cycle rows 27..30: stage 32 gives (32-1-31)%4 = 0,
                // row 27; stage 35 gives row 30; stage 36 gives row 27 again. Below stage 32 the
                // remainder can be negative, which is why the override must follow.
                gameVars[67] = 27 + (gameVars[66] - 1 - 31) % 4;
                if (gameVars[66] - 1 < 31) {
                    gameVars[67] = gameVars[66] - 1;
                }
                // The live board is rebuilt for every stage. The two saved boards are allocated
                // once and then reused by the handover copies.
                enemies = new int[64][34];
                if (playerOneEnemies == null) {
                    playerOneEnemies = new int[64][34];
                }
                if (playerTwoEnemies == null) {
                    playerTwoEnemies = new int[64][34];
                }
                for (int i = 0; i < enemies.length; i++) {
                    enemies[i][2] = -4;
                    enemies[i][6] = -1;
                    enemies[i][26] = 0;
                    enemies[i][30] = -1;
                }
                for (int i = 0; i < enemyShots.length; i++) {
                    enemyShots[i][1] = -1;
                }
                // A joined ship carries over to the new board in its old slot, placed one tile
                // right of the player.
                if (gameVars[37] > 0) {
                    enemies[gameVars[37]][0] = 4;
                    enemies[gameVars[37]][2] = 0;
                    enemies[gameVars[37]][6] = enemyTypes[4][0];
                    enemies[gameVars[37]][3] = gameVars[25] + tileSize;
                    enemies[gameVars[37]][4] = gameVars[24];
                }
                gameVars[2] = -5;
                gameVars[80] = 0;
                gameVars[81] = 0;
                gameVars[82] = 0;
                gameVars[90] = 0;
                gameVars[91] = 0;
                gameVars[92] = 0;
                gameVars[94] = -2;
                gameVars[93] = 0;
                gameVars[58] = 0;
                gameVars[76] = 0;
                gameVars[98] = 0;
                // A stage entered while gameVars[27] is -6 shows the stage intro. In a game of two
                // it first shows the player's number through -9; otherwise it goes to -5 after 30 frames.
                if (gameVars[27] == -6) {
                    gameVars[63] = -6;
                    gameVars[2] = -6;
                    if (!isTwoPlayerGame()) {
                        gameVars[62] = 30;
                        gameVars[3] = -5;
                        gameVars[64] = 35;
                        break stageUpdate;
                    }
                    gameVars[62] = 60;
                    gameVars[3] = -9;
                    gameVars[64] = 97;
                    break stageUpdate;
                }
            }
            // -6 here means the player enters the new stage in the holding state 15.
            if (gameVars[27] == -6) {
                playerIntro = false;
                gameVars[27] = 15;
                gameVars[30] = enemyTypes[4][0];
            }
            if (gameVars[27] == 0) {
                gameVars[21] = 1;
                int pattern;
                if ((pattern = (gameVars[66] + 4) % 4) < 3) {
                    gameVars[28] = -2;
                    gameVars[63] = -2;
                    gameVars[83] = -2;
                    gameVars[96] = 2;
                    gameVars[57] = -2;
                    gameVars[62] = 0;
                    gameVars[2] = -11;
                    gameVars[68] = -1;
                    if (stageTable[gameVars[67]][13] > 0) {
                        gameVars[96] = 2;
                    }
                    if (gameVars[66] == 1) {
                        gameVars[62] /= 4;
                    }
                    gameVars[99] = 1;
                } else {
                    // Turns the phase-3 pattern into a per-stage index. Stage 4 gives 3 + 3/4 = 3,
                    // stage 8 gives 3 + 7/4 = 4, stage 31 gives 3 + 30/4 = 10, and stage 35 wraps
                    // to 3. The result therefore always stays below 11, the slot used for the
                    // working copy.
                    pattern += (gameVars[66] - 1) % 31 / 4;
                    stopSoundsOf(7);
                    acquirePlayer(3);
                    playSound(3, 1);
                    gameVars[28] = -3;
                    gameVars[63] = -3;
                    gameVars[64] = -1;
                    gameVars[83] = -3;
                    // challengeTable is indexed from 0, so pattern 3 reads row 0. Its column 2
                    // lengthens the launch interval beyond the base of 2 frames.
                    gameVars[96] = 2 + challengeTable[pattern - 3][2];
                    gameVars[62] = 45;
                    gameVars[3] = -11;
                    gameVars[2] = -6;
                    gameVars[84] = 0;
                    gameVars[99] = 7;
                }
                // slot 11 holds the working copy of the chosen wave pattern
                waves[11] = new int[waves[pattern].length][waves[pattern][0].length];
                for (int row = 0; row < waves[pattern].length; row++) {
                    System.arraycopy(waves[pattern][row], 0, waves[11][row], 0, waves[pattern][row].length);
                }
                for (int row = 0; row < waves[11].length; row++) {
                    for (int col = 7; col < waves[11][row].length; col++) {
                        (entity = enemies[waves[11][row][col]])[9] = waves[11][row][0];
                        // Scales the start delay by 100/66, so 33 becomes 50.
                        entity[13] = waves[11][row][2] * 100 / 66;
                        entity[3] = waves[11][row][3];
                        entity[4] = waves[11][row][4];
                        entity[0] = waves[11][row][6];
                        entity[10] = -1;
                        entity[8] = 10;
                        entity[21] = 0;
                        entity[24] = 0;
                        if (stageTable[gameVars[67]][13] > 0) {
                            entity[8] = 14;
                        }
                        if (gameVars[66] == 2 && row <= 1 && col < 11) {
                            // On stage 2, the first four columns of rows 0 and 1 take their path
                            // and start position from the other row (row ^ 1 swaps 0 and 1).
                            entity[9] = waves[11][row ^ 1][0];
                            entity[3] = waves[11][row ^ 1][3];
                            entity[4] = waves[11][row ^ 1][4];
                        }
                        if (col >= 11) {
                            // Columns from 11 onward beyond the count in stageTable[...][5 +
                            // row/2] are disabled (type -1). Rows 0-1 read column 5, rows 2-3
                            // column 6, and so on.
                            if (col >= 11 + stageTable[gameVars[67]][5 + row / 2]) {
                                entity[0] = -1;
                            } else {
                                // Shuffles the used columns of the row in place. The index falls
                                // in 7..col, so column 11 swaps with one of 7..11. The entity for
                                // col is read before the swap, and every value it takes comes from
                                // the same row, so the swap only changes launch order.
                                int swapIndex = 7 + Math.abs(random.nextInt()) % (col - 6);
                                int swapped = waves[11][row][col];
                                waves[11][row][col] = waves[11][row][swapIndex];
                                waves[11][row][swapIndex] = swapped;
                            }
                        }
                        if (gameVars[28] == -3) {
                            entity[8] = 1;
                        } else if (gameVars[37] < 0 && row == waves[11].length - 2 && col == 11) {
                            enemies[41][0] = 5;
                            enemies[41][9] = entity[9];
                            enemies[41][13] = entity[13];
                            enemies[41][3] = entity[3];
                            enemies[41][4] = entity[4];
                            enemies[41][10] = -1;
                            enemies[41][8] = entity[8];
                            enemies[41][21] = 0;
                            enemies[41][24] = entity[24];
                        }
                    }
                }
            }
        }
        if (gameVars[2] < 0) {
            if (gameVars[61] > 0) {
                gameVars[61]--;
            }
            playerUpdate: {
                switch (gameVars[27]) {
                    case -5:
                        // Waits while anything is away from formation, but for no more than about
                        // 122 frames counted from gameVars[49], which the explosion left at 0.
                        if (gameVars[55] > 0 && gameVars[49]++ <= 121) {
                            break playerUpdate;
                        }
                        if (gameVars[37] > 0) {
                            entity = enemies[gameVars[37]];
                            gameVars[25] = entity[3];
                            gameVars[26] = entity[4];
                            gameVars[46] = 4;
                            gameVars[29] = 0;
                            gameVars[30] = enemyTypes[4][0];
                            gameVars[37] = 0;
                            entity[2] = -4;
                            gameVars[27] = 5;
                            gameVars[105] = 36;
                        }
                        gameVars[27] = 8;
                        gameVars[50] = 45;
                        // With lives left, the code 15 goes into gameVars[63] with a 45-frame
                        // countdown. In two-player games this only happens once one player is out.
                        if (gameVars[42] > 0 && playerCount == 1 && !captureActive
                                || playerCount > 1 && gameVars[42] > 0 && !captureActive && (playerOneState[42] < 0 || playerTwoState[42] < 0)) {
                            gameVars[63] = 15;
                            gameVars[64] = 45;
                        }
                        break playerUpdate;
                    case -3:
                        // With a joined ship, the hit one takes the other's place and is
                        // destroyed, and the survivor keeps playing. If the survivor ends up above
                        // the baseline gameVars[24], it drops back to it in state 5.
                        if (gameVars[37] > 0) {
                            entity = enemies[gameVars[37]];
                            int oldX = gameVars[25];
                            gameVars[25] = entity[3];
                            entity[3] = oldX;
                            int oldY = gameVars[26];
                            gameVars[26] = entity[4];
                            entity[4] = oldY;
                            entity[2] = -3;
                            gameVars[27] = 0;
                            if (gameVars[26] < gameVars[24]) {
                                gameVars[27] = 5;
                                gameVars[105] = 36;
                            }
                            break playerUpdate;
                        }
                        playSound(9, 1);
                        if (isVibrationEnabled()) {
                            vibrate();
                        }
                        gameVars[27] = -2;
                        gameVars[46] = 22;
                        gameVars[30] = 22;
                        gameVars[25] -= tileSize / 2;
                        gameVars[26] -= tileSize / 2;
                        gameVars[49] = 3;
                        gameVars[21] = 0;
                        break playerUpdate;
                    case -2:
                        // Explosion frames 22..25 each last 4 frames (gameVars[49] counts 3 down to
                        // 0), after which the wait in -5 follows.
                        if (gameVars[49]-- <= 0) {
                            gameVars[49] = 3;
                            gameVars[30]++;
                            if (gameVars[30] > 25) {
                                gameVars[27] = -5;
                                gameVars[30] = -1;
                                gameVars[49] = 0;
                            }
                        }
                        break playerUpdate;
                    case 0:
                        if ((heldKeys & mapKeys(32784L)) != 0L || touchLeft || moveLeft) {
                            gameVars[25] -= gameVars[47];
                            if ((heldKeys & mapKeys(32784L)) != 0L) {
                                targetX = gameVars[25] + gameVars[47];
                            }
                        }
                        // x is kept in 1..screenWidth - gameVars[38] - 1, so a wide joined pair stops
                        // earlier at the right edge. targetX only follows key input, not touch or
                        // pad.
                        if (gameVars[25] <= 0) {
                            gameVars[25] = 1;
                        }
                        if ((heldKeys & mapKeys(65600L)) != 0L || touchRight || moveRight) {
                            gameVars[25] += gameVars[47];
                            if ((heldKeys & mapKeys(65600L)) != 0L) {
                                targetX = gameVars[25] + gameVars[47];
                            }
                        }
                        if (gameVars[25] > screenWidth - gameVars[38] - 1) {
                            gameVars[25] = screenWidth - gameVars[38] - 1;
                        }
                        break playerUpdate;
                    case 5:
                        // Spins for gameVars[105] frames, then descends 4 px per frame to gameVars[24].
                        if (gameVars[105]-- > 0) {
                            gameVars[29] = (gameVars[29] + 2) % 24 + 1;
                            gameVars[30] = enemyTypes[4][0] + gameVars[29];
                            break playerUpdate;
                        }
                        gameVars[26] += 4;
                        gameVars[30] = enemyTypes[4][0];
                        if (gameVars[26] >= gameVars[24]) {
                            gameVars[26] = gameVars[24];
                            gameVars[27] = 15;
                        }
                        break playerUpdate;
                    case 8:
                        // If the capturing enemy is destroyed mid-capture, the player is released
                        // and drops back in state 5.
                        if (gameVars[26] != gameVars[24] && gameVars[59] >= 0 && (enemies[gameVars[59]][2] == -3 || enemies[gameVars[59]][2] == -2)) {
                            gameVars[46] = 4;
                            gameVars[30] = enemyTypes[4][0];
                            gameVars[27] = 5;
                            gameVars[105] = 0;
                            gameVars[29] = 0;
                            gameVars[37] = 0;
                            gameVars[58] = 1;
                            enemies[gameVars[51]][2] = -4;
                            gameVars[59] = -1;
                            stopSound(18);
                            break playerUpdate;
                        }
                        // gameVars[50] is the delay before a lost life is taken. Below 0 lives
                        // (gameVars[42] < 0) the game ends and the high score for the current
                        // gameMode is saved if it was beaten.
                        if (--gameVars[50] < 0) {
                            gameVars[42]--;
                            if (activePlayer == 1) {
                                playerOneState[42] = gameVars[42];
                            } else {
                                playerTwoState[42] = gameVars[42];
                            }
                            if (gameVars[42] < 0) {
                                gameVars[2] = -8;
                                gameVars[62] = 45;
                                gameVars[64] = gameVars[62];
                                gameVars[63] = -8;
                                gameVars[27] = -4;
                                if (gameVars[41] <= gameVars[39]) {
                                    gameVars[41] = gameVars[39];
                                    switch (gameMode) {
                                        case 0:
                                            bestScoreMode0 = gameVars[41];
                                            break;
                                        case 1:
                                            bestScoreMode1 = gameVars[41];
                                            break;
                                        case 2:
                                            bestScoreMode2 = gameVars[41];
                                            break;
                                        default:
                                            break;
                                    }
                                    saveGame();
                                }
                                gameVars[66] = 0;
                            } else {
                                gameVars[25] = gameVars[23];
                                targetX = gameVars[25] + tileSize / 2;
                                gameVars[26] = gameVars[24];
                                if (playerCount <= 1 || captureActive || playerOneState[42] < 0 || playerTwoState[42] < 0) {
                                    // This unlabelled break leaves only the switch, so the reset
                                    // after it puts the player straight back in play. With two
                                    // players both still alive and no capture, the code below
                                    // starts the handover slide instead.
                                    break;
                                }
                                gameVars[27] = 18;
                                formationOffset = 0;
                                holdX = false;
                                holdY = false;
                                swayPending = true;
                                gameVars[50] = 135;
                            }
                        }
                        break playerUpdate;
                    case 13:
                        // The player slides toward the captor at 9 px per frame, snapping when
                        // within 6. It then rises 6 px per frame until one tile below the captor.
                        // Once the spin frame is at most 3, the slot in gameVars[51] becomes a type 5
                        // held in state 13.
                        if (enemies[gameVars[59]][2] != -3 && enemies[gameVars[59]][2] != -2) {
                            entity = enemies[gameVars[59]];
                            if (gameVars[25] != entity[3]) {
                                if (gameVars[25] < entity[3]) {
                                    gameVars[25] += 9;
                                } else {
                                    gameVars[25] -= 9;
                                }
                                if (Math.abs(gameVars[25] - entity[3]) <= 6) {
                                    gameVars[25] = entity[3];
                                }
                                break playerUpdate;
                            }
                            gameVars[29] = (gameVars[29] + 2) % 24 + 1;
                            gameVars[30] = enemyTypes[gameVars[46]][0] + gameVars[29];
                            if (gameVars[26] <= entity[4] + tileSize) {
                                gameVars[26] = entity[4] + tileSize;
                                gameVars[46] = 5;
                                gameVars[45] = 0;
                                if (gameVars[29] <= 3) {
                                    gameVars[30] = -1;
                                    gameVars[27] = 8;
                                    gameVars[50] = 106;
                                    (entity = enemies[gameVars[51]])[2] = 13;
                                    entity[3] = gameVars[25];
                                    entity[4] = gameVars[26];
                                    entity[0] = 5;
                                    entity[6] = enemyTypes[5][0];
                                }
                                break playerUpdate;
                            }
                            gameVars[26] -= 6;
                            break playerUpdate;
                        }
                        gameVars[46] = 4;
                        gameVars[30] = enemyTypes[4][0];
                        gameVars[27] = 5;
                        gameVars[105] = 0;
                        gameVars[29] = 0;
                        gameVars[37] = 0;
                        gameVars[58] = 1;
                        gameVars[59] = -1;
                        stopSound(18);
                        break playerUpdate;
                    case 15:
                        break;
                    case 16:
                        // hand over to the other player, saving and restoring both boards
                        captureActive = false;
                        if (activePlayer == 1) {
                            activePlayer = 2;
                            for (int i = 0; i < enemies.length; i++) {
                                System.arraycopy(enemies[i], 0, playerOneEnemies[i], 0, enemies[i].length);
                            }
                            System.arraycopy(gameVars, 0, playerOneState, 0, gameVars.length);
                            if (gameVars[39] > playerOneBest) {
                                playerOneBest = gameVars[39];
                            }
                            if (!secondPlayerStarted) {
                                gameVars[66] = startStage;
                                resetGame();
                                secondPlayerStarted = true;
                                playerIntro = true;
                                // Starts the formation 1.5 screen heights/2 above its place, less
                                // one step. With screenHeight 320: -240 + 480/45/2 = -235. Case 17
                                // then raises it by 5 px per frame, reaching 0 in 47 frames.
                                formationOffset = -(screenHeight + screenHeight / 2) / 2 + (screenHeight + screenHeight / 2) / 45 / 2;
                            } else {
                                for (int i = 0; i < enemies.length; i++) {
                                    System.arraycopy(playerTwoEnemies[i], 0, enemies[i], 0, playerTwoEnemies[i].length);
                                }
                                System.arraycopy(playerTwoState, 0, gameVars, 0, playerTwoState.length);
                                gameVars[27] = 17;
                                formationOffset = -(screenHeight + screenHeight / 2) / 2 + (screenHeight + screenHeight / 2) / 45 / 2;
                                holdX = true;
                                holdY = true;
                                swayPending = true;
                                gameVars[50] = 135;
                                if (gameVars[42] >= 0) {
                                    gameVars[63] = 15;
                                    gameVars[64] = 180;
                                }
                                // A saved board still waiting at -5 is sent to -7 instead, which
                                // reruns the stage advance. Decrementing gameVars[66] first keeps the
                                // stage number unchanged once that advance increments it.
                                if (gameVars[2] == -5) {
                                    gameVars[2] = -7;
                                    gameVars[66]--;
                                }
                                buildStageBadges();
                                // Marks the intro order as finished, so case -11 finds nothing
                                // left to introduce.
                                gameVars[68] = stageBadges.length;
                            }
                        } else {
                            activePlayer = 1;
                            for (int i = 0; i < enemies.length; i++) {
                                System.arraycopy(enemies[i], 0, playerTwoEnemies[i], 0, enemies[i].length);
                            }
                            System.arraycopy(gameVars, 0, playerTwoState, 0, gameVars.length);
                            if (gameVars[39] > playerTwoBest) {
                                playerTwoBest = gameVars[39];
                            }
                            for (int i = 0; i < enemies.length; i++) {
                                System.arraycopy(playerOneEnemies[i], 0, enemies[i], 0, playerOneEnemies[i].length);
                            }
                            System.arraycopy(playerOneState, 0, gameVars, 0, playerOneState.length);
                            gameVars[27] = 17;
                            holdX = true;
                            holdY = true;
                            swayPending = true;
                            formationOffset = -(screenHeight + screenHeight / 2) / 2 + (screenHeight + screenHeight / 2) / 45 / 2;
                            gameVars[50] = 135;
                            if (gameVars[42] >= 0) {
                                gameVars[63] = 15;
                                gameVars[64] = 180;
                            }
                            if (gameVars[2] == -5) {
                                gameVars[2] = -7;
                                gameVars[66]--;
                            }
                            buildStageBadges();
                            gameVars[68] = stageBadges.length;
                        }
                        // gameVars[41] is raised to the better of the two players' bests, never
                        // lowered.
                        if (gameVars[41] < playerOneBest || gameVars[41] < playerTwoBest) {
                            gameVars[41] = playerOneBest > playerTwoBest ? playerOneBest : playerTwoBest;
                        }
                        for (int i = 0; i < enemyShots.length; i++) {
                            enemyShots[i][1] = -1;
                        }
                        break playerUpdate;
                    case 17:
                        if (--gameVars[50] >= 0) {
                            if (activeCount == 0) {
                                formationOffset = 0;
                            }
                            if ((formationOffset += (screenHeight + screenHeight / 2) / 45 / 2) > 0) {
                                formationOffset = 0;
                            }
                            break playerUpdate;
                        }
                        gameVars[27] = 19;
                        gameVars[63] = 15;
                        gameVars[64] = 45;
                        holdX = false;
                        holdY = false;
                        gameVars[50] = 45;
                        break playerUpdate;
                    case 18:
                        if (--gameVars[50] >= 0) {
                            // With no active enemies there is nothing to animate, so the wait is
                            // cut to 4 frames.
                            if (gameVars[50] > 4 && activeCount == 0) {
                                gameVars[50] = 4;
                            }
                            if (holdX && holdY) {
                                formationOffset -= (screenHeight + screenHeight / 2) / 45 / 2;
                                // Ends the slide early once the formation is more than half of 1.5
                                // screen heights above its place.
                                if (gameVars[50] > 4 && formationOffset < -(screenHeight + screenHeight / 2) / 2) {
                                    gameVars[50] = 4;
                                }
                            }
                            break playerUpdate;
                        }
                        formationOffset = 0;
                        holdX = false;
                        holdY = false;
                        gameVars[27] = 16;
                        break playerUpdate;
                    case 19:
                        if (gameVars[50] == 8) {
                            gameVars[63] = 20;
                            gameVars[64] = 8;
                        }
                        if (--gameVars[50] < 0) {
                            gameVars[27] = 15;
                        }
                        break playerUpdate;
                    default:
                        break playerUpdate;
                }
                // Only the plain breaks in case 15 and in case 8 reach this reset; every labelled
                // break jumps past it. It returns the player to normal play with speed 8 and the
                // base sprite.
                gameVars[27] = 0;
                gameVars[46] = 4;
                gameVars[29] = 0;
                gameVars[47] = 8;
                gameVars[30] = enemyTypes[4][0];
                gameVars[57] = -2;
                gameVars[58] = 0;
                gameVars[21] = 1;
                captureActive = false;
            }
            // two player shots, stored as x, y and direction triples
            for (int shot = 31; shot <= 34; shot += 3) {
                if (gameVars[shot + 2] < 0) {
                    if (gameVars[45] > 0 && (gameVars[27] == 0 || gameVars[27] == 13)) {
                        gameVars[45] = 0;
                        gameVars[43]++;
                        // >> binds looser than -, so this is (tileSize-4)/2; with tileSize 16 the
                        // shot starts 6 px in.
                        gameVars[shot] = gameVars[25] + (tileSize - 1 - 3 >> 1);
                        gameVars[shot + 1] = gameVars[26] - tileSize / 2;
                        // Spin frames 1..24 map to 8 shot directions: 0 is straight up, then
                        // clockwise 1 up-right through 7 up-left. Frames 12..14 and other unlisted
                        // values fire straight down.
                        switch (gameVars[29]) {
                            case 0:
                            case 1:
                            case 2:
                            case 24:
                                gameVars[shot + 2] = 0;
                                break;
                            case 3:
                            case 4:
                            case 5:
                                gameVars[shot + 2] = 7;
                                break;
                            case 6:
                            case 7:
                            case 8:
                                gameVars[shot + 2] = 6;
                                break;
                            case 9:
                            case 10:
                            case 11:
                                gameVars[shot + 2] = 5;
                                break;
                            case 15:
                            case 16:
                            case 17:
                                gameVars[shot + 2] = 3;
                                break;
                            case 18:
                            case 19:
                            case 20:
                                gameVars[shot + 2] = 2;
                                break;
                            case 21:
                            case 22:
                            case 23:
                                gameVars[shot + 2] = 1;
                                break;
                            default:
                                gameVars[shot + 2] = 4;
                                break;
                        }
                        playSound(2, 1);
                    }
                } else {
                    if (gameVars[shot + 2] == 0) {
                        // Upward shots are freed only once fully past the top, by the sprite
                        // height in groundLevels[1][4].
                        if (gameVars[shot + 1] < -groundLevels[1][4]) {
                            gameVars[shot] = -1;
                            gameVars[shot + 1] = -1;
                            gameVars[shot + 2] = -1;
                            continue;
                        }
                        gameVars[shot + 1] -= 23;
                    } else {
                        if (gameVars[shot + 1] > screenHeight || gameVars[shot] < 0 || gameVars[shot] > screenWidth) {
                            gameVars[shot] = -1;
                            gameVars[shot + 1] = -1;
                            gameVars[shot + 2] = -1;
                            continue;
                        }
                        switch (gameVars[shot + 2]) {
                            case 1:
                                gameVars[shot] += 23;
                                gameVars[shot + 1] -= 23;
                                break;
                            case 2:
                                gameVars[shot] += 23;
                                break;
                            case 3:
                                gameVars[shot] += 23;
                                gameVars[shot + 1] += 23;
                                break;
                            case 4:
                                gameVars[shot + 1] += 23;
                                break;
                            case 5:
                                gameVars[shot] -= 23;
                                gameVars[shot + 1] += 23;
                                break;
                            case 6:
                                gameVars[shot] -= 23;
                                break;
                            case 7:
                                gameVars[shot] -= 23;
                                gameVars[shot + 1] -= 23;
                                break;
                            default:
                                break;
                        }
                    }
                    int hitY = -1;
                    for (int n = 0; n < enemies.length; n++) {
                        // The shot's hit box reaches 23 px below its y, the distance it moves per
                        // frame, so it cannot skip over an enemy. A second point tileSize-1 to the
                        // right is tested while gameVars[38] exceeds tileSize. A type 5 at index n
                        // can only be hit once enemies[n-40] has left the active states.
                        if ((entity = enemies[n])[2] >= 0 && gameVars[shot + 1] + 23 >= entity[4] + 2 && gameVars[shot + 1] < entity[4] + tileSize - 2
                                && (gameVars[shot] + 1 >= entity[3] + 2 && gameVars[shot] + 1 < entity[3] + tileSize - 2 || gameVars[38] > tileSize
                                && gameVars[shot] + (tileSize - 1) + 1 >= entity[3] + 2 && gameVars[shot] + (tileSize - 1) + 1 < entity[3] + tileSize - 2)
                                && (entity[0] != 5 || enemies[n - 40][2] < 0)) {
                            entity[25] = 1;
                            if (hitY < entity[4]) {
                                hitY = entity[4];
                            }
                        }
                    }
                    if (hitY >= 0) {
                        for (int n = 0; n < enemies.length; n++) {
                            // Only flagged enemies whose top lies in (hitY - tileSize/2, hitY] are
                            // hit, so a shot affects the lowest enemies it overlaps, and can take
                            // out several in that band at once.
                            if ((entity = enemies[n])[25] > 0 && entity[4] + tileSize / 2 - hitY > 0 && entity[4] - hitY <= 0) {
                                gameVars[44]++;
                                switch (entity[0]) {
                                    case 0:
                                    case 10:
                                        playSound(12, 1);
                                        break;
                                    case 1:
                                        // A type 1 in slots 0..3 with an active partner at n+40
                                        // frees that partner: the partner becomes type 4 in state
                                        // -1 and is tracked in gameVars[37], and it leaves the count
                                        // of diving enemies.
                                        if (n < 4 && enemies[n + 40][2] > 0) {
                                            playSound(8, 1);
                                            enemies[n + 40][0] = 4;
                                            enemies[n + 40][2] = -1;
                                            enemies[n + 40][6] = enemyTypes[4][0];
                                            gameVars[52] = 0;
                                            gameVars[53] = 18;
                                            gameVars[37] = n + 40;
                                            gameVars[55]--;
                                            gameVars[58] = 1;
                                            break;
                                        }
                                        playSound(13, 1);
                                        break;
                                    case 2:
                                        playSound(10, 1);
                                        break;
                                    case 3:
                                    case 6:
                                    case 7:
                                    case 9:
                                    case 11:
                                        playSound(11, 1);
                                        break;
                                    case 5:
                                        playSound(6, 1);
                                        break;
                                    case 8:
                                        playSound(13, 1);
                                        break;
                                    default:
                                        break;
                                }
                                // Type 0 is not destroyed by a hit; it becomes type 1, so it needs
                                // a second hit. For other types, the state it had when hit is kept
                                // in entity[16] and decides the score in case -3.
                                if (entity[0] == 0) {
                                    entity[0] = 1;
                                } else {
                                    entity[16] = entity[2];
                                    entity[2] = -3;
                                }
                                gameVars[shot + 2] = -1;
                            }
                        }
                    }
                    if (gameVars[shot + 2] < 0) {
                        gameVars[shot] = -1;
                        gameVars[shot + 1] = -1;
                    }
                }
            }
            gameVars[45] = 0;
            // gameVars[69] flips between 0 and 1 every 9 frames (gameVars[70] runs 7 down to -1). It is
            // added to formation sprite frames as a two-frame animation.
            if (gameVars[70]-- < 0) {
                gameVars[70] = 7;
                gameVars[69] ^= 1;
            }
            if (gameVars[92]-- <= 0) {
                // State -2 sways the formation: gameVars[93] moves 2 px per frame between -30 and
                // +30, with gameVars[90] giving the direction. Once gameVars[3] is -1 and the sway is
                // back at 0, it switches to state -1, where gameVars[91] breathes 0..22 and back one
                // step per frame.
                switch (gameVars[94]) {
                    case -2:
                        // Resetting gameVars[92] to 0 makes this block run again next frame, so the
                        // sway and breathing advance every frame.
                        gameVars[92] = 0;
                        if (gameVars[3] == -1) {
                            if (gameVars[93] == 0) {
                                gameVars[94] = -1;
                                gameVars[90] = 0;
                                break;
                            }
                        }
                        if (gameVars[90] == 0) {
                            gameVars[93] += 2;
                            if (gameVars[93] >= 30) {
                                gameVars[93] = 30;
                                gameVars[90]++;
                            }
                            break;
                        }
                        gameVars[93] -= 2;
                        if (gameVars[93] <= -30) {
                            gameVars[93] = -30;
                            gameVars[90]--;
                        }
                        break;
                    case -1:
                        gameVars[92] = 0;
                        if (gameVars[90] == 0) {
                            gameVars[91]++;
                            if (gameVars[91] == 22) {
                                gameVars[90]++;
                            }
                            break;
                        }
                        gameVars[91]--;
                        if (gameVars[91] == 0) {
                            gameVars[90]--;
                        }
                        break;
                    default:
                        break;
                }
            }
            // gameVars[97] is rebuilt every frame as 40 minus the number of slots in state -5. Slots
            // 40 and above end in -4 instead (see case -2), so only slots 0..39 count.
            gameVars[97] = 40;
            activeCount = 0;
            for (int index = 0; index < 64; index++) {
                (entity = enemies[index])[7] = 1;
                entity[25] = 0;
                if (entity[2] >= 0) {
                    activeCount++;
                }
                if (entity[2] <= 0) {
                    // The entity tracked in gameVars[37] is handled apart from the others while it is
                    // inactive or attached.
                    if (gameVars[37] == index && gameVars[37] > 0) {
                        switch (entity[2]) {
                            case -3:
                                gameVars[37] = 0;
                                // Losing the joined ship restores the single hit width of
                                // tileSize-1.
                                gameVars[38] = tileSize - 1;
                                playSound(9, 1);
                                entity[2] = -2;
                                entity[6] = 22;
                                entity[3] -= tileSize / 2;
                                entity[4] -= tileSize / 2;
                                entity[10] = 3;
                                break;
                            case -1:
                                if (gameVars[53]-- <= 0 && gameVars[55] <= 0 && gameVars[27] <= 0 && entity[6] - enemyTypes[4][0] <= 3
                                        || gameVars[52]++ > 121) {
                                    gameVars[55] = 0;
                                    entity[6] = enemyTypes[4][0];
                                    if (gameVars[27] == 0) {
                                        gameVars[27] = -4;
                                    }
                                    // Both ships meet at gameVars[23]. The player sits at gameVars[23]
                                    // minus ceil((tileSize-1)/2) and the entity at gameVars[23] plus
                                    // floor((tileSize-1)/2). With tileSize 16 that is gameVars[23]-8
                                    // and gameVars[23]+7.
                                    if (gameVars[25] == gameVars[23] - ((tileSize - 1) / 2 + (tileSize - 1) % 2)
                                            && entity[3] == gameVars[23] + (tileSize - 1) / 2) {
                                        entity[4] += 4;
                                        if (gameVars[24] - entity[4] <= 4) {
                                            if (gameVars[27] == -4) {
                                                entity[4] = gameVars[24];
                                                entity[2] = 0;
                                                gameVars[27] = 0;
                                                // Docking with the player idle (-4) joins the entity
                                                // and doubles the hit width gameVars[38]. Otherwise the
                                                // entity is dropped and the player takes its x.
                                                gameVars[38] <<= 1;
                                                gameVars[3] = gameVars[2];
                                                gameVars[2] = -6;
                                                gameVars[62] = 45;
                                            } else {
                                                gameVars[27] = 15;
                                                gameVars[37] = 0;
                                                gameVars[25] = entity[3];
                                                gameVars[26] = gameVars[24];
                                                entity[2] = -4;
                                                entity[6] = -1;
                                            }
                                            stopSound(8);
                                            gameVars[58] = 0;
                                        }
                                        break;
                                    }
                                    if (gameVars[25] < gameVars[23] - ((tileSize - 1) / 2 + (tileSize - 1) % 2)) {
                                        gameVars[25] += 4;
                                    } else {
                                        gameVars[25] -= 4;
                                    }
                                    if (Math.abs(gameVars[23] - ((tileSize - 1) / 2 + (tileSize - 1) % 2) - gameVars[25]) <= 4) {
                                        gameVars[25] = gameVars[23] - ((tileSize - 1) / 2 + (tileSize - 1) % 2);
                                        targetX = gameVars[25] + tileSize / 2;
                                    }
                                    if (entity[3] < gameVars[23] + (tileSize - 1) / 2) {
                                        entity[3] += 4;
                                    } else {
                                        entity[3] -= 4;
                                    }
                                    if (Math.abs(gameVars[23] + (tileSize - 1) / 2 - entity[3]) <= 4) {
                                        entity[3] = gameVars[23] + (tileSize - 1) / 2;
                                    }
                                    break;
                                }
                                // Spin frame cycle: (f+2)%24+1 steps 3, 6, ..., 24, then back to
                                // 3.
                                entity[6] = (entity[6] - enemyTypes[4][0] + 2) % 24 + 1 + enemyTypes[4][0];
                                break;
                            case 0:
                                // A joined ship is kept tileSize-1 to the right of the player.
                                entity[3] = gameVars[25] + (tileSize - 1);
                                break;
                            default:
                                break;
                        }
                    } else {
                        switch (entity[2]) {
                            case -5:
                                gameVars[97]--;
                                break;
                            case -4:
                                break;
                            case -3:
                                {
                                    int popup = -1;
                                    // gameVars[40] keeps the score from before this kill.
                                    gameVars[40] = gameVars[39];
                                    // A state of 0 or 8 when hit scores column 1 of enemyTypes;
                                    // any other state scores column 2. The popup slot is only
                                    // searched for types 1 and 5 in that case, which is exactly
                                    // when cases 1 and 5 write it.
                                    if (entity[16] != 0 && entity[16] != 8) {
                                        gameVars[39] += enemyTypes[entity[0]][2];
                                        if (entity[0] == 1 || entity[0] == 5) {
                                            do {
                                                popup++;
                                            } while (popup < popups.length && popups[popup][0] > 0);
                                        }
                                    } else {
                                        gameVars[39] += enemyTypes[entity[0]][1];
                                    }
                                    switch (entity[0]) {
                                        case 1:
                                            if (entity[16] != 0 && entity[16] != 8) {
                                                gameVars[39] += 800 * entity[24];
                                                popups[popup][0] = 30;
                                                // Adds 800 per escort and shows popup id 37+escorts.
                                                // Two escorts add 1600 and show popup 39.
                                                popups[popup][1] = (short) (37 + entity[24]);
                                                popups[popup][2] = (short) entity[3];
                                                popups[popup][3] = (short) entity[4];
                                            }
                                            // gameVars[61] holds off all enemy fire for 63 frames; it
                                            // is counted down while gameVars[2] < 0.
                                            gameVars[61] = 63;
                                        // Case 1 has no break, so after its escort bonus it also
                                        // runs the default scoring.
                                        default:
                                            if (entity[16] == 14) {
                                                gameVars[84]++;
                                                gameVars[85]++;
                                                gameVars[86] = index;
                                            } else {
                                                // Killing the enemy whose beam is running stops the
                                                // beam sound, unless the player is already being
                                                // captured.
                                                if (gameVars[59] == index && gameVars[27] != 13) {
                                                    gameVars[59] = -1;
                                                    stopSound(15);
                                                }
                                                // Entities marked by entity[30], and escort copies
                                                // in slots 44+ that have a parent, count toward
                                                // gameVars[84]. From the third kill on, each adds
                                                // 1000*(entity[30]+1): 1000, 2000 or 3000 for values
                                                // 0, 1, 2.
                                                if (entity[30] >= 0 || index >= 44 && entity[33] != 0) {
                                                    gameVars[84]++;
                                                    if (gameVars[84] >= 3) {
                                                        gameVars[39] += 1000 * (entity[30] + 1);
                                                        int popupSlot = -1;
                                                        do {
                                                            popupSlot++;
                                                        } while (popupSlot < popups.length && popups[popupSlot][0] > 0);
                                                        popups[popupSlot][0] = 30;
                                                        popups[popupSlot][2] = (short) entity[3];
                                                        popups[popupSlot][3] = (short) entity[4];
                                                        if (entity[30] == 0) {
                                                            popups[popupSlot][1] = 40;
                                                        } else {
                                                            if (entity[30] == 1) {
                                                                popups[popupSlot][1] = 42;
                                                                break;
                                                            }
                                                            popups[popupSlot][1] = 43;
                                                        }
                                                    }
                                                }
                                            }
                                            break;
                                        case 5:
                                            gameVars[37] = 0;
                                            if (entity[16] != 0 && entity[16] != 8) {
                                                popups[popup][0] = 30;
                                                popups[popup][1] = 40;
                                                popups[popup][2] = (short) entity[3];
                                                popups[popup][3] = (short) entity[4];
                                            }
                                            break;
                                    }
                                    // entity[19] > 0 means the entity is counted in gameVars[55], the
                                    // number away from formation, so the count is released once.
                                    if (entity[19] > 0) {
                                        gameVars[55]--;
                                        entity[19] = 0;
                                    }
                                    if (gameVars[100] > 0 && entity[16] != 0 && entity[16] != 4) {
                                        gameVars[100]--;
                                        if (gameVars[100] <= 0) {
                                            gameVars[2] = -6;
                                            gameVars[62] = gameVars[99];
                                        }
                                    }
                                    entity[2] = -2;
                                    entity[6] = 26;
                                    entity[10] = 0;
                                    continue;
                                }
                            case -2:
                                // Type 4 shows explosion frames 22..25, each for 4 frames, then
                                // frees the slot. Others step every frame from 26 to 30 and shift
                                // by half a tile at frame 28. They end in -5, counted as gone,
                                // except slots 40+, which end in -4.
                                if (entity[10]-- <= 0) {
                                    if (entity[0] == 4) {
                                        entity[10] = 3;
                                        entity[6]++;
                                        if (entity[6] > 25) {
                                            entity[2] = -4;
                                            entity[6] = -1;
                                            entity[10] = 0;
                                        }
                                        continue;
                                    }
                                    entity[10] = 0;
                                    entity[6]++;
                                    if (entity[6] == 28) {
                                        entity[3] -= tileSize / 2;
                                        entity[4] -= tileSize / 2;
                                    }
                                    if (entity[6] > 30) {
                                        entity[2] = -5;
                                        if (index >= 40) {
                                            entity[2] = -4;
                                        }
                                        entity[6] = -1;
                                    }
                                }
                                continue;
                            case 0:
                                setX: {
                                    // During the handover slides, x is locked to the base column
                                    // once the sway has crossed the sign it had at the start
                                    // (gameVars[93] * swayStart <= 0) with breathing at 0. y locks
                                    // once breathing reaches 0. formationOffset shifts the whole
                                    // formation vertically.
                                    if (gameVars[27] == 18) {
                                        if (swayPending && gameVars[93] != 0) {
                                            swayPending = false;
                                            swayStart = gameVars[93];
                                        } else if (gameVars[91] == 0 && gameVars[93] * swayStart <= 0) {
                                            holdX = true;
                                        }
                                        if (holdX) {
                                            entity[3] = formation[index][1];
                                            break setX;
                                        }
                                    } else if (gameVars[27] == 17) {
                                        if (formationOffset == 0) {
                                            if (swayPending && gameVars[93] != 0) {
                                                swayPending = false;
                                                swayStart = gameVars[93];
                                            } else if (gameVars[91] == 0 && gameVars[93] * swayStart <= 0) {
                                                holdX = false;
                                                if (!holdY && gameVars[50] > 4) {
                                                    gameVars[50] = 4;
                                                }
                                            }
                                        }
                                        if (holdX) {
                                            entity[3] = formation[index][1];
                                            break setX;
                                        }
                                    }
                                    // formation rows hold x,y pairs per expansion step: columns
                                    // 1+2*s and 2+2*s for s = gameVars[91]. With s running to 22,
                                    // each row needs columns up to 46. gameVars[93] adds the sideways
                                    // sway to x only.
                                    entity[3] = formation[index][1 + 2 * gameVars[91]] + gameVars[93];
                                }
                                setY: {
                                    if (gameVars[27] == 18) {
                                        if (gameVars[91] == 0) {
                                            holdY = true;
                                        }
                                        if (holdY) {
                                            entity[4] = formation[index][2];
                                            break setY;
                                        }
                                    } else if (gameVars[27] == 17) {
                                        if (formationOffset == 0 && gameVars[91] == 0) {
                                            holdY = false;
                                            if (!holdX && gameVars[50] > 4) {
                                                gameVars[50] = 4;
                                            }
                                        }
                                        if (holdY) {
                                            entity[4] = formation[index][2];
                                            break setY;
                                        }
                                    }
                                    entity[4] = formation[index][2 + 2 * gameVars[91]];
                                }
                                if (gameVars[27] == 18 || gameVars[27] == 17) {
                                    entity[4] += formationOffset;
                                }
                                entity[6] = enemyTypes[entity[0]][0] + gameVars[69];
                                continue;
                            default:
                                continue;
                        }
                        // Only states -5 and -4 reach this line; every other case continues.
                        // Inactive slots are therefore marked -1 here.
                        entity[7] = -1;
                    }
                } else {
                    // Body collision only applies to entities in states above 4 while the player
                    // is in normal play (gameVars[27] 0), using insets of a few pixels on each side.
                    if (entity[2] > 4 && entity[4] + tileSize - 2 >= gameVars[26] + 6 && entity[4] + 2 < gameVars[26] + tileSize - 3
                            && entity[3] + tileSize - 2 >= gameVars[25] + 2 && entity[3] + 2 < gameVars[25] + gameVars[38] - 2 && gameVars[27] == 0) {
                        if (gameVars[25] + tileSize > entity[3]) {
                            gameVars[27] = -3;
                        } else {
                            enemies[gameVars[37]][2] = -3;
                        }
                        switch (entity[0]) {
                            case 0:
                            case 10:
                                playSound(12, 1);
                                break;
                            case 1:
                                if (index < 4 && enemies[index + 40][2] > 0) {
                                    playSound(8, 1);
                                    enemies[index + 40][0] = 4;
                                    enemies[index + 40][2] = -1;
                                    enemies[index + 40][6] = enemyTypes[4][0];
                                    gameVars[52] = 0;
                                    gameVars[53] = 18;
                                    gameVars[37] = index + 40;
                                    gameVars[55]--;
                                    gameVars[58] = 1;
                                    break;
                                }
                                playSound(13, 1);
                                break;
                            case 2:
                                playSound(10, 1);
                                break;
                            case 3:
                            case 6:
                            case 7:
                            case 9:
                            case 11:
                                playSound(11, 1);
                                break;
                            case 5:
                                playSound(6, 1);
                                break;
                            case 8:
                                playSound(13, 1);
                                break;
                            default:
                                break;
                        }
                        if (entity[0] == 0) {
                            entity[0] = 1;
                        } else {
                            entity[16] = entity[2];
                            entity[2] = -3;
                        }
                    }
                    // The short-circuit order matters: the fire cooldown entity[13] only counts
                    // down on frames that pass all earlier checks. Those include no hold-off
                    // (gameVars[61]) and a random 4-in-5 pass. The counter gameVars[103] counts every
                    // shot taken.
                    if (((entity[2] == 1 || entity[2] == 2) && gameVars[88] > 0
                            || entity[21] > 0 && entity[4] < gameVars[54] && entity[12] < gameVars[89]) && gameVars[61] <= 0
                            && random.nextInt() % 5 != 0 && (--entity[13] <= 0 && gameVars[102] == 0)) {
                        int bulletSlot = 0;
                        while (bulletSlot < enemyShots.length) {
                            if (enemyShots[bulletSlot][1] >= 0) {
                                bulletSlot++;
                                continue;
                            }
                            enemyShots[bulletSlot][0] = (short) (entity[3] + tileSize / 2);
                            enemyShots[bulletSlot][1] = (short) (entity[4] + tileSize);
                            // [2] is the number of frames the shot takes to fall to the bottom.
                            // [3] is the number of frames per horizontal step, forced to at least
                            // 1 so the modulo in the shot update never divides by zero.
                            enemyShots[bulletSlot][2] = (short) ((screenHeight - entity[4]) / bulletSpeed);
                            int aimX;
                            int distance;
                            // Extends the line from the enemy through the player down to y =
                            // screenHeight. Example: enemy at (100, 50) and player at (120, 250)
                            // on a 320-high screen give 120 + 70*20/200 = 127.
                            if ((distance = Math.abs((aimX = gameVars[25] + (screenHeight - gameVars[26]) * (gameVars[25] - entity[3]) / (gameVars[26] - entity[4]))
                                    - entity[3])) == 0) {
                                distance = 1;
                            }
                            enemyShots[bulletSlot][3] = (short) (enemyShots[bulletSlot][2] / distance);
                            if (enemyShots[bulletSlot][3] == 0) {
                                enemyShots[bulletSlot][3] = 1;
                            }
                            enemyShots[bulletSlot][4] = (short) aimX;
                            gameVars[88]--;
                            break;
                        }
                        entity[12]++;
                        entity[13] = 6;
                        gameVars[103]++;
                    }
                    switch (entity[2]) {
                        case 1:
                            if (entity[26] != 0) {
                                int steps = entity[8];
                                if (entity[10] < 0) {
                                    entity[10] = 0;
                                }
                                while (steps-- > 0) {
                                    // The anchor advances entity[8] path steps per frame. Reaching
                                    // the end of the path switches to state 2 and leaves
                                    // entity[10] at -1, so the last path frame is used.
                                    entity[28] += pathSegments[entity[9]][entity[10]][0];
                                    entity[29] += pathSegments[entity[9]][entity[10]][1];
                                    if (++entity[10] >= pathSegments[entity[9]].length) {
                                        entity[10] = -1;
                                        entity[2] = 2;
                                        break;
                                    }
                                }
                                if (entity[10] >= 0) {
                                    entity[6] = pathSegments[entity[9]][entity[10]][2];
                                } else {
                                    entity[6] = pathSegments[entity[9]][pathSegments[entity[9]].length - 1][2];
                                }
                                // Rotates the facing frame by 18 of 24 steps and offsets the drawn
                                // position 15 px along that direction. directions components are
                                // scaled by 10000, so a component of 10000 gives 15 px. Setting
                                // entity[27] puts the offset on the opposite side, so the split
                                // pair flies on either side of a shared anchor.
                                int direction = (entity[6] + 17) % 24 + 1;
                                int offsetX = 15 * directions[direction][0] / 10000;
                                int offsetY = 15 * directions[direction][1] / 10000;
                                if (entity[27] != 0) {
                                    offsetX = -offsetX;
                                    offsetY = -offsetY;
                                }
                                entity[3] = entity[28] + offsetX;
                                entity[4] = entity[29] + offsetY;
                                entity[6] += enemyTypes[entity[0]][0];
                                break;
                            }
                            if (!followPath(entity)) {
                                entity[2] = 2;
                            }
                            break;
                        case 2:
                            // Slots 44+ are escort copies. At the end of their path they take path
                            // 4 or 5 by slot parity and slow down by one step.
                            if (index >= 44) {
                                entity[9] = 4 + index % 2;
                                entity[10] = -1;
                                entity[2] = 3;
                                entity[8]--;
                            } else {
                                entity[2] = 7;
                                entity[16] = 4;
                                entity[17] = 1;
                                entity[14] = formation[index][1];
                                entity[15] = formation[index][2];
                                entity[18] = -1;
                            }
                            // Decrementing index makes the for loop revisit this same entity next,
                            // so its new state is acted on within the same frame.
                            index--;
                            break;
                        case 3:
                            if (!followPath(entity)) {
                                entity[2] = 5;
                                // Aims the leaving dive at where the line through the player meets
                                // the screen bottom, then frees the slot (-4).
                                entity[14] = gameVars[25] + (screenHeight - gameVars[26]) * (gameVars[25] - entity[3]) / (gameVars[26] - entity[4]);
                                entity[15] = screenHeight;
                                entity[16] = -4;
                                entity[18] = -1;
                                // Same revisit as above, so the homing step starts this frame.
                                index--;
                            }
                            break;
                        case 4:
                            entity[3] = formation[index][1 + 2 * gameVars[91]] + gameVars[93];
                            entity[4] = formation[index][2 + 2 * gameVars[91]];
                            entity[6] = enemyTypes[entity[0]][0] + gameVars[69];
                            entity[2] = 0;
                            // Speed on arrival depends on gameMode and the stageTable column 14
                            // flag: 3/5 normally, 5/7 with the flag.
                            if (gameMode > 1) {
                                entity[8] = 5;
                            } else {
                                entity[8] = 3;
                            }
                            if (stageTable[gameVars[67]][14] > 0) {
                                if (gameMode > 1) {
                                    entity[8] = 7;
                                    break;
                                }
                                entity[8] = 5;
                            }
                            break;
                        case 5:
                        case 6:
                        case 7:
                            {
                                if (entity[2] == 7) {
                                    entity[14] = formation[index][1 + 2 * gameVars[91]] + gameVars[93];
                                    entity[15] = formation[index][2 + 2 * gameVars[91]];
                                    entity[18] = -1;
                                }
                                // When the entity is already level with its target, y is nudged by
                                // a pixel so dy is never zero in the slope division below. The
                                // frame it is facing decides the direction of the nudge.
                                if (entity[15] == entity[4]) {
                                    int frame;
                                    if ((frame = entity[6] - enemyTypes[entity[0]][0]) > 7 && frame < 19) {
                                        entity[4]--;
                                    } else {
                                        entity[4]++;
                                    }
                                }
                                int dx = entity[14] - entity[3];
                                int dy = entity[15] - entity[4];
                                switch (entity[18]) {
                                    case -1:
                                        {
                                            // choose the direction whose slope is closest to the target's
                                            int ratio = Math.abs(dx * 10000 / dy);
                                            int bestDiff = 268435455;
                                            int bestDirection = 0;
                                            for (int d = 1; d < directions.length; d++) {
                                                if (bestDiff > Math.abs(directions[d][2] - ratio)) {
                                                    bestDiff = Math.abs(directions[d][2] - ratio);
                                                    bestDirection = d;
                                                }
                                            }
                                            entity[6] = bestDirection;
                                            if (dx > 0) {
                                                // Mirrors the frame left-right: d becomes 26-d, and
                                                // 1 maps to itself. For example 6 becomes 20.
                                                entity[6] = (25 - entity[6]) % 24 + 1;
                                            }
                                            if (dy > 0) {
                                                // Mirrors the frame up-down for targets below: 6
                                                // becomes ((19 + 12) % 24) + 1 = 8.
                                                entity[6] = ((25 - entity[6]) % 24 + 12) % 24 + 1;
                                            }
                                            entity[6] += enemyTypes[entity[0]][0];
                                            if (directions[bestDirection][1] == 0) {
                                                entity[18] = 1;
                                            } else {
                                                // entity[18] is the number of frames for the whole
                                                // move: |dy| divided by the per-frame y speed,
                                                // (entity[8]+1) times the chosen direction's y
                                                // component scaled by 10000. It is floored at 1.
                                                entity[18] = Math.abs(dy * 10000 / ((entity[8] + 1) * directions[bestDirection][1]));
                                            }
                                            if (entity[18] <= 0) {
                                                entity[18] = 1;
                                            }
                                            // The x and y axes move only every entity[22]th and
                                            // entity[23]th frame, so a short axis waits rather
                                            // than overshooting. Example: 40 frames with |dx| 9
                                            // gives a step every 5th frame.
                                            entity[22] = entity[18] / (Math.abs(dx) + 1) + 1;
                                            entity[23] = entity[18] / (Math.abs(dy) + 1) + 1;
                                            break;
                                        }
                                    default:
                                        break;
                                }
                                if (entity[18] % entity[22] == 0) {
                                    if (dx / entity[18] == 0) {
                                        if (dx < 0) {
                                            entity[3]--;
                                        } else {
                                            entity[3]++;
                                        }
                                    } else {
                                        entity[3] += dx / entity[18];
                                    }
                                }
                                if (entity[18] % entity[23] == 0) {
                                    if (dy / entity[18] == 0) {
                                        if (dy < 0) {
                                            entity[4]--;
                                        } else {
                                            entity[4]++;
                                        }
                                    } else {
                                        entity[4] += dy / entity[18];
                                    }
                                }
                                entity[18]--;
                                if (entity[18] <= 0) {
                                    if (entity[2] == 6) {
                                        // State 6 revisits the entity so the state taken from
                                        // entity[16] below runs at once.
                                        index--;
                                    }
                                    // An entity marked by entity[30] reverts on getting home:
                                    // slots 20 and above become type 2, lower slots type 3.
                                    if (entity[30] >= 0 && entity[2] == 7) {
                                        entity[30] = -1;
                                        if (index >= 20) {
                                            entity[0] = 2;
                                        } else {
                                            entity[0] = 3;
                                        }
                                    }
                                    if (gameVars[100] > 0) {
                                        gameVars[100]--;
                                        if (gameVars[100] <= 0) {
                                            gameVars[2] = -6;
                                            gameVars[62] = gameVars[99];
                                        }
                                    }
                                    entity[2] = entity[16];
                                    entity[3] = entity[14];
                                    entity[4] = entity[15];
                                    entity[6] = enemyTypes[entity[0]][0] + entity[17];
                                }
                                break;
                            }
                        case 8:
                            if (entity[16] == 0) {
                                entity[3] = formation[index][1 + 2 * gameVars[91]] + gameVars[93];
                                entity[4] = formation[index][2 + 2 * gameVars[91]] + gameVars[93];
                                entity[6] = enemyTypes[entity[0]][0] + gameVars[69];
                                if (index + 40 == gameVars[51]) {
                                    gameVars[51] = 0;
                                }
                            }
                            entity[11]--;
                            if (entity[11] >= 0 && (entity[19] == 6 || gameVars[87] <= 0)) {
                                break;
                            }
                            entity[2] = entity[16];
                            break;
                        case 9:
                            entity[3] = formation[index][1 + 2 * gameVars[91]] + gameVars[93];
                            entity[4] = formation[index][2 + 2 * gameVars[91]];
                            entity[6] = enemyTypes[entity[0]][0] + gameVars[69];
                            // At the end of the countdown the entity becomes type 8+entity[30] and
                            // launches.
                            if (entity[31]-- <= 0) {
                                entity[2] = 10;
                                entity[0] = 8 + entity[30];
                                entity[6] = enemyTypes[entity[0]][0] + 1;
                                break;
                            }
                            // Flashes to the enemyTypes[12] frames while entity[31]/3 is 0 or 2,
                            // that is on counts 0-2 and 6-8.
                            if (entity[31] / 3 != 0 && entity[31] / 3 != 2) {
                                break;
                            }
                            entity[6] = enemyTypes[12][0] + gameVars[69];
                            if (entity[0] == 3) {
                                entity[6] += 2;
                            }
                            break;
                        case 10:
                            entity[2] = 11;
                            entity[20] = 0;
                            entity[12] = 0;
                            entity[13] = 6;
                            // Path 6 or 7 is picked by the formation side; entity[19] of 4 uses
                            // the side it inherited in entity[24].
                            entity[9] = 6 + formation[index][0];
                            if (entity[19] == 3 || entity[19] == 4) {
                                if (entity[19] == 4) {
                                    entity[9] = 6 + entity[24];
                                }
                                entity[20]++;
                            }
                            playSound(14, 1);
                            break;
                        case 11:
                            if (!followPath(entity)) {
                                entity[9] = -1;
                                switch (entity[20]) {
                                    case 0:
                                        entity[20]++;
                                        entity[18] = -1;
                                        entity[2] = 5;
                                        entity[16] = 11;
                                        if (entity[30] >= 0) {
                                            if (gameVars[98] == 1) {
                                                entity[20] = 7;
                                                entity[32] = 0;
                                            }
                                            entity[15] = enemyTypes[12][4];
                                            entity[14] = enemyTypes[12][3];
                                            if (formation[index][0] != 0) {
                                                entity[14] = -entity[14];
                                            }
                                        } else {
                                            if (entity[19] == 1) {
                                                entity[14] = gameVars[25] - entity[3];
                                            } else {
                                                entity[14] = enemyTypes[entity[0]][3];
                                                entity[14] += random.nextInt() % 9;
                                                if (formation[index][0] != 0) {
                                                    entity[14] = -entity[14];
                                                }
                                            }
                                            entity[15] = enemyTypes[entity[0]][4];
                                            if (entity[0] != 2) {
                                                entity[15] += entity[4];
                                            }
                                        }
                                        entity[14] += entity[3];
                                        if (formation[index][0] == 0) {
                                            entity[17] = 16;
                                        } else {
                                            entity[17] = 10;
                                        }
                                        if (entity[19] == 1) {
                                            entity[17] = 13;
                                            entity[20] += 2;
                                            gameVars[60] = 0;
                                            if (entity[14] <= 8) {
                                                entity[14] += sprites[4].getWidth(44) / 2;
                                            }
                                            if (entity[14] >= screenWidth - 8 - tileSize) {
                                                entity[14] -= sprites[4].getWidth(44) / 2;
                                            }
                                            entity[15] = gameVars[26] - sprites[4].getHeight(44);
                                            break;
                                        }
                                        entity[21] = 1;
                                        break;
                                    case 1:
                                        {
                                            entity[20]++;
                                            entity[10] = -1;
                                            entity[21] = 1;
                                            switch (entity[19]) {
                                                case 0:
                                                    entity[9] = 14 + formation[entity[33]][0];
                                                    break;
                                                case 2:
                                                    entity[9] = 16 + 2 * Math.abs(random.nextInt() % 3) + formation[index][0];
                                                    if (entity[30] >= 0) {
                                                        entity[9] = 12 + formation[index][0];
                                                    }
                                                    break;
                                                case 3:
                                                    entity[9] = 8 + formation[index][0];
                                                    break;
                                                case 4:
                                                    entity[9] = 8 + entity[24];
                                                    break;
                                                case 5:
                                                    entity[9] = 10 + formation[index][0];
                                                    if (entity[30] >= 0) {
                                                        entity[9] = 12 + formation[index][0];
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            followPath(entity);
                                            break;
                                        }
                                    case 2:
                                        entity[21] = 0;
                                        // An escort copy with a parent is removed when its dive
                                        // ends.
                                        if (entity[19] == 0 && entity[33] != 0) {
                                            entity[2] = -4;
                                            entity[6] = -1;
                                            break;
                                        }
                                        if (entity[0] == 5 && entity[19] != 4) {
                                            gameVars[55]--;
                                            entity[2] = 5;
                                            entity[16] = -4;
                                            entity[17] = 13;
                                            entity[14] = entity[3];
                                            entity[15] = screenHeight;
                                            entity[18] = -1;
                                            entity[19] = 0;
                                            break;
                                        }
                                        // While gameVars[87] is set and the player is in normal play,
                                        // the enemy loops through sub-stage 6 instead of returning
                                        // to formation.
                                        if (gameVars[87] > 0 && gameVars[27] == 0) {
                                            entity[2] = 11;
                                            entity[20] = 6;
                                            if (entity[19] == 5) {
                                                entity[10] = -1;
                                                entity[9] = formation[index][0] + 22;
                                                followPath(entity);
                                            }
                                            break;
                                        }
                                        entity[2] = 7;
                                        entity[16] = 12;
                                        entity[17] = 1;
                                        entity[14] = formation[index][1 + 2 * gameVars[91]] + gameVars[93];
                                        entity[15] = formation[index][2 + 2 * gameVars[91]] + gameVars[93];
                                        entity[18] = -1;
                                        entity[20]++;
                                        if (entity[19] < 5) {
                                            entity[3] = formation[index][1 + 2 * gameVars[91]] + gameVars[93];
                                            // The entity moves up by a screen plus a tile so it
                                            // re-enters from the top on its way back.
                                            entity[4] -= screenHeight + tileSize;
                                            entity[17] = 13;
                                        }
                                        break;
                                    case 3:
                                        entity[6] = enemyTypes[entity[0]][0] + 13;
                                        if (gameVars[60] == 0) {
                                            gameVars[59] = index;
                                            entity[13] = 22;
                                            playSound(15, 1);
                                        }
                                        entity[13]--;
                                        // The beam height eases in: each frame it covers the
                                        // remaining distance divided by the frames left in
                                        // entity[13].
                                        gameVars[60] += (sprites[4].getHeight(44) - gameVars[60]) / entity[13];
                                        if (gameVars[60] >= sprites[4].getHeight(44)) {
                                            gameVars[60] = sprites[4].getHeight(44);
                                            entity[20]++;
                                            // Beam hold time, also scaled by 100/66: 66 becomes
                                            // 100 frames.
                                            entity[13] = stageTable[gameVars[67]][11] * 100 / 66;
                                        }
                                        break;
                                    case 4:
                                        entity[6] = enemyTypes[entity[0]][0] + 13;
                                        entity[13]--;
                                        // The player is caught if its x overlaps the beam's width
                                        // centred on the enemy, and only while in normal play.
                                        if (gameVars[27] == 0 && gameVars[25] <= entity[3] + tileSize / 2 + sprites[4].getWidth(44) / 2
                                                && gameVars[25] + tileSize >= entity[3] + tileSize / 2 - sprites[4].getWidth(44) / 2) {
                                            gameVars[27] = 13;
                                            captureActive = true;
                                            gameVars[51] = index + 40;
                                            gameVars[37] = -1;
                                            gameVars[21] = -1;
                                            stopSound(15);
                                            playSound(18, 1);
                                        }
                                        if (gameVars[27] != 13 && (entity[13] <= 0 || gameVars[27] == 8 || gameVars[27] == -2)) {
                                            entity[13] = 22;
                                            entity[20]++;
                                        }
                                        break;
                                    case 5:
                                        entity[6] = enemyTypes[entity[0]][0] + 13;
                                        entity[13]--;
                                        // The beam shrinks by gameVars[60]/entity[13] each frame. If
                                        // a capture happened (gameVars[37] < 0), the enemy then waits
                                        // in state 8 and its slot is queued in gameVars[101] for the
                                        // next launch.
                                        gameVars[60] -= gameVars[60] / entity[13];
                                        if (gameVars[60] <= 0) {
                                            gameVars[60] = 0;
                                            gameVars[59] = -1;
                                            stopSound(15);
                                            stopSound(18);
                                            entity[20] = 2;
                                            entity[16] = 11;
                                            if (gameVars[37] < 0) {
                                                entity[2] = 8;
                                                entity[11] = 45;
                                                entity[19] = 6;
                                                gameVars[63] = 13;
                                                gameVars[64] = 45;
                                                gameVars[21] = 1;
                                                gameVars[101] = index + 1;
                                                break;
                                            }
                                            entity[2] = 5;
                                            entity[17] = 13;
                                            entity[14] = entity[3];
                                            entity[15] = screenHeight;
                                            entity[18] = -1;
                                            if (gameVars[87] > 0) {
                                                entity[19] = 3;
                                            }
                                        }
                                        break;
                                    case 6:
                                        entity[3] = formation[index][1 + 2 * gameVars[91]] + gameVars[93];
                                        entity[4] -= screenHeight + 20;
                                        entity[20] = 0;
                                        entity[12] = 0;
                                        entity[2] = 6;
                                        entity[16] = 11;
                                        entity[17] = 13;
                                        entity[14] = formation[index][1];
                                        entity[15] = formation[index][2];
                                        entity[18] = -1;
                                        if (entity[19] == 3 || entity[19] == 4) {
                                            entity[20]++;
                                        }
                                        if (entity[19] != 4) {
                                            playSound(14, 1);
                                        }
                                        break;
                                    case 7:
                                        // Spawns one escort every 2 frames into slots 44 and 45,
                                        // copying the leader's type, frame, position and speed.
                                        // entity[33] links each escort back to its leader.
                                        if (entity[31]-- <= 0) {
                                            entity[31] = 1;
                                            if (entity[32] >= 2) {
                                                gameVars[98] = 2;
                                                entity[20] = 1;
                                                // Once two escorts have been spawned, the entity is
                                                // revisited with sub-stage 1 so it picks its dive
                                                // path this frame.
                                                index--;
                                                break;
                                            }
                                            int escort = 44 + entity[32];
                                            enemies[escort][0] = entity[0];
                                            enemies[escort][6] = entity[6];
                                            enemies[escort][3] = entity[3];
                                            enemies[escort][4] = entity[4];
                                            enemies[escort][8] = entity[8];
                                            enemies[escort][2] = 11;
                                            enemies[escort][9] = -1;
                                            enemies[escort][33] = index;
                                            enemies[escort][19] = 0;
                                            enemies[escort][20] = 1;
                                            entity[32]++;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case 12:
                            if (entity[6] != enemyTypes[entity[0]][0] + 1) {
                                entity[3] = formation[index][1 + 2 * gameVars[91]] + gameVars[93];
                                entity[4] = formation[index][2 + 2 * gameVars[91]] + gameVars[93];
                                entity[6]++;
                                if (entity[6] - enemyTypes[entity[0]][0] > 24) {
                                    entity[6] = enemyTypes[entity[0]][0] + 1;
                                }
                                break;
                            }
                            // Back in formation; types 0 and 1 then wait in state 8 for stageTable
                            // column 10 frames.
                            gameVars[55]--;
                            entity[19] = 0;
                            entity[2] = 0;
                            if (entity[0] == 0 || entity[0] == 1) {
                                entity[2] = 8;
                                entity[16] = 0;
                                entity[11] = stageTable[gameVars[67]][10];
                                entity[24] = 0;
                            }
                            break;
                        case 13:
                            entity[3] = tileSize != tileSize - 1 ? enemies[index - 40][3] + 1 : enemies[index - 40][3];
                            entity[4] = enemies[index - 40][4] + tileSize;
                            if (gameVars[51] == 0) {
                                entity[2] = 5;
                                entity[8] = 4;
                                entity[16] = 0;
                                entity[17] = 0;
                                entity[3] = enemies[index - 40][3];
                                entity[14] = formation[index][1 + 2 * gameVars[91]] + gameVars[93];
                                entity[15] = formation[index][2 + 2 * gameVars[91]] + gameVars[93];
                                entity[18] = -1;
                            }
                            break;
                        case 14:
                            if (!followPath(entity)) {
                                entity[2] = -5;
                                entity[6] = -1;
                                if (gameVars[100] > 0) {
                                    gameVars[100]--;
                                    if (gameVars[100] <= 0) {
                                        gameVars[2] = -6;
                                        gameVars[62] = gameVars[99];
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            for (int i = 0; i < enemyShots.length; i++) {
                if (enemyShots[i][1] >= 0) {
                    if (enemyShots[i][2] <= 0) {
                        enemyShots[i][1] = -1;
                    } else if (gameVars[27] == 0 && enemyShots[i][1] + bulletSpeed >= gameVars[26] + 6 && enemyShots[i][1] <= gameVars[26] + tileSize - 3
                            && enemyShots[i][0] >= gameVars[25] + 2 && enemyShots[i][0] + 3 <= gameVars[25] + gameVars[38] - 2) {
                        if (gameVars[25] + (tileSize - 1) > enemyShots[i][0]) {
                            gameVars[27] = -3;
                        } else {
                            enemies[gameVars[37]][2] = -3;
                        }
                        enemyShots[i][1] = -1;
                    } else {
                        // Horizontal movement only happens on every [3]th remaining frame. Each
                        // step moves the shot toward aimX, capped at bulletSpeed, and is at least
                        // 1 px so it never stalls.
                        if (enemyShots[i][2] % enemyShots[i][3] == 0) {
                            int dx;
                            if (Math.abs((dx = enemyShots[i][4] - enemyShots[i][0]) / enemyShots[i][2]) > bulletSpeed) {
                                if (dx < 0) {
                                    enemyShots[i][0] -= bulletSpeed;
                                } else {
                                    enemyShots[i][0] += bulletSpeed;
                                }
                            } else {
                                enemyShots[i][0] += dx / enemyShots[i][2];
                                if (dx / enemyShots[i][2] == 0) {
                                    if (dx < 0) {
                                        enemyShots[i][0]--;
                                    } else {
                                        enemyShots[i][0]++;
                                    }
                                }
                            }
                        }
                        enemyShots[i][1] += bulletSpeed;
                        enemyShots[i][2]--;
                    }
                }
            }
            // When the count drops below the stageTable threshold and no capture is in progress,
            // gameVars[87] is set. With nothing left, nothing diving, and the stage in state -1, the
            // stage ends via -6 into -7. Phase 3 stages go to -10 instead, with gameVars[95] = -1 so
            // its tally starts.
            if (gameVars[97] < stageTable[gameVars[67]][12] && gameVars[58] == 0) {
                if (gameVars[97] <= 0 && gameVars[2] == -1 && gameVars[55] <= 0) {
                    gameVars[2] = -6;
                    gameVars[62] = 30;
                    gameVars[3] = -7;
                    if ((gameVars[66] + 4) % 4 == 3) {
                        gameVars[3] = -10;
                        gameVars[95] = -1;
                    }
                }
                gameVars[87] = 1;
                // The shot counter gameVars[103] only accumulates while exactly one enemy remains.
                // After 256 shots, gameVars[102] stops all further enemy fire.
                if (gameVars[97] != 1) {
                    gameVars[103] = 0;
                    return;
                }
                if (gameVars[103] >= 256) {
                    gameVars[102] = 1;
                    return;
                }
            } else {
                // All eight enemies of a group counted gives a bonus of 100 times stageTable
                // column 16, for example 1000 for a value of 10. The matching popup id is shown at
                // the last kill's position.
                if (gameVars[85] == 8) {
                    gameVars[85] = 0;
                    int popupSlot = -1;
                    do {
                        popupSlot++;
                    } while (popupSlot < popups.length && popups[popupSlot][0] > 0);
                    popups[popupSlot][0] = 30;
                    popups[popupSlot][2] = (short) enemies[gameVars[86]][3];
                    popups[popupSlot][3] = (short) enemies[gameVars[86]][4];
                    switch (stageTable[gameVars[67]][16]) {
                        case 10:
                            popups[popupSlot][1] = 40;
                            break;
                        case 15:
                            popups[popupSlot][1] = 41;
                            break;
                        case 20:
                            popups[popupSlot][1] = 42;
                            break;
                        case 30:
                            popups[popupSlot][1] = 43;
                            break;
                        default:
                            break;
                    }
                    gameVars[39] += 100 * stageTable[gameVars[67]][16];
                }
                // Chooses the shot limit column from how many enemies remain: 31..40 reads column
                // 3, 21..30 column 2, 11..20 column 1, and 1..10 column 0. The result caps
                // entity[12], the shots one enemy fires per dive.
                gameVars[89] = stageTable[gameVars[67]][0 + (gameVars[97] - 1) / 10];
                gameVars[87] = 0;
            }
        }
    }

    // Ends the last game: the board stops, and the menu sprites that a new game freed are loaded
    // again for the title.
    private static void endGame() {
        gameVars[2] = 8;
        loadMenuSprites();
    }

    // In a game of two, a board opens with its player's number before the stage number.
    private static boolean isTwoPlayerGame() {
        return playerCount > 1;
    }

    /**
     * Clears the screen, draws the content for the current state in gameVars[2], then draws the
     * soft-key bars and controls. Nothing is drawn in state 8.
     */
    private static void drawScreen(Graphics g) {
        if (gameVars[2] == 8) {
            return;
        }
        // Only in a running game (appState 60), queue a region covering the play area between the top bar (frame 0
        // height) and the bottom bar (frame 1 height).
        if (appState == 60) {
            addHotspot(0, sprites[16].heights[0], screenWidth, (screenHeight - sprites[16].heights[1]) - sprites[16].heights[0], 0L, -3);
        }
        g.setColor(0);
        // Translation is cumulative across calls, so undo any offset left from the previous frame
        // before clearing the full screen.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (gameVars[2] == 8) {
            return;
        }
        // The clip is set before translating, so its rectangle is in screen coordinates and starts
        // at the same offset the drawing origin moves to.
        if (gameVars[2] <= 0 || gameVars[2] == 2 || gameVars[2] == 1) {
            g.setClip(gameVars[13], gameVars[14], screenWidth, screenHeight);
            g.translate(gameVars[13], gameVars[14]);
        }
        g.setFont(gameFont);
        switch (gameVars[2]) {
            case 0:
                
                drawLayer(g, 4);
                drawLayer(g, 7);
                break;
            case 2:
                drawLayer(g, -1);
                drawLayer(g, 5);
                // The values column starts after the widest of the three labels. For example, a
                // 240-wide screen with a widest label of 80 gives labelX 60 and valueX 140.
                int labelX = (screenWidth / 4);
                int maxWidth = measureLineWidth(getCompiledText(73));
                int hitsLabelWidth = measureLineWidth(getCompiledText(74));
                if (maxWidth < hitsLabelWidth) {
                    maxWidth = hitsLabelWidth;
                }
                int ratioLabelWidth = measureLineWidth(getCompiledText(75));
                if (maxWidth < ratioLabelWidth) {
                    maxWidth = ratioLabelWidth;
                }
                int valueX = labelX + maxWidth;
                selectPage(0);
                fontSheet.setFrame(1);
                drawText(g, decodeText(72), screenWidth / 2, ((screenHeight / 2) - (2 * bodyLineHeight)), 17);
                selectPage(0);
                fontSheet.setFrame(3);
                drawText(g, decodeText(73), labelX, ((screenHeight / 2) - bodyLineHeight), 20);
                drawText(g, "   " + gameVars[43], valueX, ((screenHeight / 2) - bodyLineHeight), 20);
                drawText(g, decodeText(74), labelX, screenHeight / 2, 20);
                drawText(g, "   " + gameVars[44], valueX, screenHeight / 2, 20);
                String percentText = "";
                selectPage(0);
                fontSheet.setFrame(0);
                // Guards the division when gameVars[43] is zero. Multiplying before dividing keeps
                // integer precision: 7 * 100 / 20 gives 35%.
                if (gameVars[44] == 0 || gameVars[43] == 0) {
                    percentText = "0%";
                } else {
                    percentText = String.valueOf(percentText) + ((gameVars[44] * 100) / gameVars[43]) + "%";
                }
                drawText(g, decodeText(75), labelX, ((screenHeight / 2) + bodyLineHeight), 20);
                drawText(g, "   " + percentText, valueX, ((screenHeight / 2) + bodyLineHeight), 20);
                break;
        }
        drawLayer(g, 4);
        // Soft-key bar at the top and bottom of the screen
        int barX = (screenWidth - sprites[16].widths[1]) / 2;
        int bottomBarHeight = sprites[16].heights[1];
        int pauseIconX = (screenWidth - sprites[14].widths[12]) / 2;
        int pauseIconY = (sprites[16].heights[0] - sprites[14].heights[12]) / 2;
        g.setColor(0);
        g.fillRect(0, screenHeight - bottomBarHeight, screenWidth, bottomBarHeight);
        sprites[16].paint(g, 0, barX, 0, 0);
        sprites[16].paint(g, 1, barX, screenHeight - bottomBarHeight, 0);
        int pauseIconFrame = inGameMenu ? 11 : 12;
        sprites[14].paint(g, pauseIconFrame, pauseIconX, pauseIconY, 0);
        if (!inGameMenu) {
            addHotspot(pauseIconX, pauseIconY, sprites[14].widths[12], sprites[14].heights[12], 4096L);
        }
        if (controlMode != 2) {
            // Each button is centred vertically within the bottom bar using its own frame height.
            int arrowButtonY = (screenHeight - sprites[16].heights[1]) + ((sprites[16].heights[1] - sprites[14].heights[5]) / 2);
            int comboButtonY = (screenHeight - sprites[16].heights[1]) + ((sprites[16].heights[1] - sprites[14].heights[13]) / 2);
            int fireButtonY = (screenHeight - sprites[16].heights[1]) + ((sprites[16].heights[1] - sprites[14].heights[9]) / 2);
            int leftFrame = 5;
            int rightFrame = 7;
            int fireFrame = 9;
            int rightFireFrame = 15;
            int leftFireFrame = 13;
            // Use the highlighted frame for the button currently held
            if (!inGameMenu) {
                // This is an else-if chain, so at most one button is highlighted. Priority runs
                // from keyLeft down to keyRightCenter.
                if (keyLeft) {
                    leftFrame = 6;
                } else if (keyRight) {
                    rightFrame = 8;
                } else if (keyCenter) {
                    fireFrame = 10;
                } else if (keyLeftCenter) {
                    leftFireFrame = 14;
                } else if (keyRightCenter) {
                    rightFireFrame = 16;
                }
            }
            sprites[14].paint(g, leftFrame, barX, arrowButtonY, 0);
            sprites[14].paint(g, rightFrame, barX + sprites[14].widths[5] + 5, arrowButtonY, 0);
            sprites[14].paint(g, rightFireFrame, (screenWidth - sprites[14].widths[15]) - barX, comboButtonY, 0);
            sprites[14].paint(g, fireFrame, ((screenWidth - sprites[14].widths[9]) - ((sprites[14].widths[15] * 2) / 3)) - barX - 1, fireButtonY, 0);
            sprites[14].paint(g, leftFireFrame, ((screenWidth - sprites[14].widths[9]) - ((sprites[14].widths[15] * 4) / 3)) - barX + 1, comboButtonY, 0);
            if (!inGameMenu) {
                // Touch regions span the full bar height rather than the icon height. Some regions
                // OR two flags together so that one press reports both.
                addHotspot(barX, screenHeight - bottomBarHeight, sprites[14].widths[5], bottomBarHeight, 32784L, -5);
                addHotspot((sprites[14].widths[5] + barX) + 5, screenHeight - bottomBarHeight, sprites[14].widths[7], bottomBarHeight, 65600L, -5);
                addHotspot((screenWidth - barX) - sprites[14].widths[15], screenHeight - bottomBarHeight, sprites[14].widths[15] + barX, bottomBarHeight, 16416L | 65600L, -5);
                addHotspot(((screenWidth - sprites[14].widths[9]) - (sprites[14].widths[15] / 3)) - barX + 1, screenHeight - bottomBarHeight, sprites[14].widths[9] - (sprites[14].widths[15] / 3) - barX, bottomBarHeight, 16416L, -5);
                addHotspot(((screenWidth - sprites[14].widths[9]) - ((sprites[14].widths[15] * 4) / 3)) - (barX * 2) + 1, screenHeight - bottomBarHeight, sprites[14].widths[15] + barX, bottomBarHeight, 16416L | 32784L, -5);
                return;
            }
            return;
        }
        // In control mode 2, a slider replaces the buttons. The marker follows targetX but stays
        // within the bar.
        if (!inGameMenu) {
            addHotspot((screenWidth - sprites[18].widths[1]) / 2, screenHeight - bottomBarHeight, sprites[18].widths[1], bottomBarHeight, 0L, -4);
        }
        sprites[18].paint(g, 1, (screenWidth - sprites[18].widths[1]) / 2, (screenHeight - (bottomBarHeight / 2)) - (sprites[18].heights[1] / 2), 0);
        // Clamp the marker position to the bar
        int markerX = (screenWidth - sprites[18].widths[1]) / 2;
        if (markerX > targetX) {
            markerX = (screenWidth - sprites[18].widths[1]) / 2;
        } else if (sprites[18].widths[1] + ((screenWidth - sprites[18].widths[1]) / 2) < targetX) {
            markerX = sprites[18].widths[1] + ((screenWidth - sprites[18].widths[1]) / 2);
        } else {
            markerX = targetX;
        }
        sprites[18].paint(g, 0, markerX, (screenHeight - (bottomBarHeight / 2)) - (sprites[18].heights[0] / 2), 0);
    }

    // Modes: -1 star field, 0 loading bar, 3 option icons, 4 play field with overlays, 5 HUD
    private static void drawLayer(Graphics graphics, int mode) {
        // Any exception, such as an index past the end of stageBadges or enemies, ends this pass
        // without a message, and whatever was painted before it stays on screen.
        try {
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            int halfWidth = clipWidth >> 1;
            switch (mode) {

                case -1: {
                    // The scroll moves only on the pass where appState is exactly 60. It moves
                    // 3 in the sign of gameVars[21], and a zero there leaves it still.
                    if (appState == 60) {
                        if (gameVars[21] > 0) {
                            gameVars[20] += 3;
                        }
                        if (gameVars[21] < 0) {
                            gameVars[20] -= 3;
                        }
                    }
                    // The blink phase advances 3 on every pass, so bit 3 of y plus the phase flips
                    // every two or three passes.
                    gameVars[22] += 3;
                    int offsetX = 0;
                    int offsetY = 0;
                    if (gameVars[2] == 1) {
                        if (clipWidth > screenWidth) {
                            // The subtraction binds tighter than the shift. A 240-wide clip on a
                            // 176-wide screen gives an offset of 32.
                            offsetX = clipWidth - screenWidth >> 1;
                        }
                        if (clipHeight > screenHeight) {
                            offsetY = clipHeight - screenHeight >> 1;
                        }
                    }
                    // Stars blink in two alternating groups, chosen by the parity of their x coordinate
                    for (int idx = 0; idx < starField.length; idx++) {
                        if (((starField[idx][0] & 1) != 0 && (starField[idx][1] + gameVars[22] & 8) != 0)
                                || ((starField[idx][0] & 1) == 0 && (starField[idx][1] + gameVars[22] & 8) == 0)) {
                            // Star y wraps at screenHeight. A line with equal ends draws a single
                            // point.
                            int py = (starField[idx][1] + gameVars[20]) % screenHeight;
                            graphics.setColor(starField[idx][2]);
                            graphics.drawLine(starField[idx][0] + offsetX, py + offsetY, starField[idx][0] + offsetX,
                                    py + offsetY);
                        }
                    }
                    break;
                }

                case 0: {
                    int barY = clipHeight / 2 - 10;
                    graphics.setColor(2105376);
                    graphics.fillRect(halfWidth - 90, barY, 180, 20);
                    graphics.setColor(16777215);
                    graphics.drawRect(halfWidth - 90, barY, 180, 20);
                    // gameVars[11] is a percentage from 0 to 100. Multiplying before dividing
                    // keeps the fill exact: 50 gives 90 of the 180 pixels.
                    graphics.fillRect(halfWidth - 90, barY, (gameVars[11] * 180) / 100, 20);
                    return;
                }

                case 3: {
                    if (isSoundEnabled()) {
                        // The icons sit at the right edge, just below the height of header frame
                        // 0.
                        sprites[4].paint(graphics, 47, 0 + (screenWidth - sprites[4].getWidth(47)),
                                (sprites[16].getHeight(0)), 0);
                    }
                    if (isVibrationEnabled()) {
                        // This is offset by the width of frame 47 even when that icon is hidden,
                        // so the vibration icon keeps the same spot.
                        sprites[4].paint(graphics, 48,
                                0 + (screenWidth - sprites[4].getWidth(47) - sprites[4].getWidth(48)),
                                (sprites[16].getHeight(0)), 0);
                        return;
                    }
                    break;
                }

                case 4: {
                    // The play area clip starts below the header frame and ends above the footer
                    // frame, the 28-pixel band and one cell, plus 4. The star field is drawn
                    // inside it so it cannot cover the HUD.
                    graphics.setClip(0, sprites[16].getHeight(0), screenWidth,
                            (screenHeight - sprites[16].getHeight(1) - sprites[16].getHeight(0) - 28 - tileSize + 4));
                    drawLayer(graphics, -1);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(0);
                    // A black strip sits behind the footer, one cell plus bodyLineHeight tall.
                    graphics.fillRect(0, screenHeight - tileSize - bodyLineHeight, screenWidth,
                            tileSize + bodyLineHeight);
                    if (gameVars[2] != 0) {
                        graphics.setClip(0, sprites[16].getHeight(0), screenWidth, (screenHeight
                                - sprites[16].getHeight(1) - sprites[16].getHeight(0) - 28 - tileSize + 4));
                        for (int idx = 0; idx < enemyShots.length; idx++) {
                            if (enemyShots[idx][1] >= 0) {
                                sprites[4].paint(graphics, 0, 0 + enemyShots[idx][0], enemyShots[idx][1], 0);
                            }
                        }
                        // There are two objects, each stored as x, y, frame at gameVars[31..33]
                        // and gameVars[34..36]. A negative frame hides the object.
                        for (int idx = 31; idx <= 34; idx += 3) {
                            if (gameVars[idx + 2] >= 0) {
                                sprites[4].paint(graphics, 1 + gameVars[idx + 2], 0 + gameVars[idx],
                                        gameVars[idx + 1], 0);
                                // Frame 0 gets a second copy tileSize - 1 to the right while
                                // gameVars[38] exceeds tileSize.
                                if (gameVars[idx + 2] == 0 && gameVars[38] > tileSize) {
                                    sprites[4].paint(graphics, 1 + gameVars[idx + 2], 0 + gameVars[idx] + (tileSize - 1),
                                            gameVars[idx + 1], 0);
                                }
                            }
                        }
                        for (int idx = 0; idx < popups.length; idx++) {
                            if (popups[idx][0] >= 0) {
                                // The countdown in [0] runs here, once per paint, so lifetime
                                // depends on the repaint rate. A bullet at 0 is drawn one last
                                // time and becomes -1.
                                popups[idx][0]--;
                                sprites[4].paint(graphics, popups[idx][1], 0 + popups[idx][2], popups[idx][3], 0);
                            }
                        }
                        // A gameVars[30] of -1 hides this sprite. Values 4 and 5 of gameVars[46]
                        // always use sprites[6].
                        if (gameVars[46] == 4 || gameVars[46] == 5) {
                            if (gameVars[30] != -1) {
                                sprites[6].paint(graphics, gameVars[30], 0 + gameVars[25], gameVars[26], 0);
                            }
                        } else if (gameVars[30] != -1) {
                            if (gameVars[27] == -2) {
                                sprites[4].paint(graphics, gameVars[30], 0 + gameVars[25], gameVars[26], 0);
                            } else {
                                sprites[6].paint(graphics, gameVars[30], 0 + gameVars[25], gameVars[26], 0);
                            }
                        }
                        if (gameVars[59] >= 0) {
                            int[] slot = enemies[gameVars[59]];
                            // Frames 44, 45 and 46 cycle by gameVars[1], and all three are centred
                            // using the width of frame 44.
                            int beamFrame = (44 + gameVars[1] % 3);
                            // A clip height of gameVars[60] shows only the top part of the frame,
                            // so raising it reveals the sprite downward.
                            graphics.setClip(0 + slot[3] + tileSize / 2 - sprites[4].getWidth(44) / 2, slot[4] + tileSize - 1,
                                    sprites[4].getWidth(44), gameVars[60]);
                            sprites[4].paint(graphics, beamFrame,
                                    0 + slot[3] + tileSize / 2 - sprites[4].getWidth(44) / 2, slot[4] + tileSize - 1,
                                    0);
                            graphics.setClip(0, sprites[16].getHeight(0), screenWidth,
                                    (screenHeight - sprites[16].getHeight(1) - sprites[16].getHeight(0) - 28 - tileSize
                                            + 4));
                        }
                        // The loop walks from 63 down to 0, so lower slots are painted on top.
                        // enemies must hold at least 64 entries.
                        for (int idx = 63; idx >= 0; idx--) {
                            int[] slot;
                            if ((slot = enemies[idx])[7] > 0 && slot[6] >= 0) {
                                if (slot[2] == -2) {
                                    sprites[4].paint(graphics, slot[6], 0 + slot[3], slot[4], 0);
                                } else if (gameVars[27] != 16 && !playerIntro) {
                                    sprites[6].paint(graphics, slot[6], 0 + slot[3], slot[4], 0);
                                }
                            }
                            // The visible flag is reset after drawing. Outside compact layout, or
                            // when gameVars[2] is 2, a slot must be flagged again before each
                            // paint to appear.
                            if (inGameMenu && gameVars[2] != 2) {
                                slot[7] = 1;
                            } else {
                                slot[7] = 0;
                            }
                        }
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                    }
                    if (gameVars[2] == 0) {
                        graphics.setColor(0);
                        // The framed box covers the middle two thirds: x 40 and width 160 on a
                        // 240-wide screen.
                        graphics.fillRect(screenWidth / 6, screenHeight / 6, (screenWidth << 1) / 3,
                                (screenHeight << 1) / 3);
                        graphics.setColor(8440063);
                        graphics.drawRect(screenWidth / 6, screenHeight / 6, (screenWidth << 1) / 3,
                                (screenHeight << 1) / 3);
                    } else if (gameVars[64] >= 0) {
                        overlay:
                        switch (gameVars[63]) {
                            case -10: {
                                if (gameVars[84] == 40) {
                                    // Lines are revealed step by step; each case falls through to the next
                                    switch (gameVars[95]) {

                                        // Stages 0 and 1 leave only this switch and still draw
                                        // label 81 below. Stages above 3 leave the whole overlay
                                        // and draw nothing.
                                        case 0:
                                            break;

                                        case 3: {
                                            selectPage(0);
                                            setFontFrame(3);
                                            drawText(graphics,
                                                    decodeText(82) + " " + decodeText(83) + " 1000 " + decodeText(79),
                                                    screenWidth / 2, (screenHeight / 2) + bodyLineHeight, 17);
                                        }

                                        case 2: {
                                            if (gameVars[95] == 2 && gameVars[64] / 3 % 2 == 1 || gameVars[95] > 2) {
                                                selectPage(0);
                                                setFontFrame(1);
                                                drawText(graphics, decodeText(80), screenWidth / 2, (screenHeight / 2) - bodyLineHeight, 17);
                                            }
                                        }

                                        case 1: {
                                            selectPage(0);
                                            setFontFrame(2);
                                            // The value sits right of centre by half the width of
                                            // label 81. The label sits left by half of measureStringWidth
                                            // of the same value string, keeping the pair around
                                            // the centre.
                                            drawText(graphics, " 40",
                                                    screenWidth / 2 + getTextWidth(81) / 2, screenHeight / 2, 17);
                                            break;
                                        }

                                        default:
                                            break overlay;
                                    }
                                    selectPage(0);
                                    setFontFrame(2);
                                    drawText(graphics, decodeText(81), screenWidth / 2 - measureStringWidth(" 40") / 2, screenHeight / 2, 17);
                                    break;
                                }
                                // This is the same staged reveal, with the counts taken from
                                // gameVars[84] and gameVars[85].
                                switch (gameVars[95]) {

                                    case 0:
                                        break;

                                    case 3: {
                                        selectPage(0);
                                        setFontFrame(2);
                                        drawText(graphics, " " + gameVars[85], screenWidth / 2 + getTextWidth(83) / 2, screenHeight / 2 + bodyLineHeight, 17);
                                    }

                                    case 2: {
                                        selectPage(0);
                                        setFontFrame(2);
                                        drawText(graphics, decodeText(83), screenWidth / 2 - measureStringWidth(" " + gameVars[85]) / 2, screenHeight / 2 + bodyLineHeight, 17);
                                    }

                                    case 1: {
                                        selectPage(0);
                                        setFontFrame(2);
                                        drawText(graphics, " " + gameVars[84], screenWidth / 2 + getTextWidth(81) / 2, screenHeight / 2, 17);
                                        break;
                                    }

                                    default:
                                        break overlay;
                                }
                                selectPage(0);
                                setFontFrame(2);
                                drawText(graphics, decodeText(81), screenWidth / 2 - measureStringWidth(" " + gameVars[84]) / 2, screenHeight / 2, 17);
                                break;
                            }

                            case -8: {
                                selectPage(0);
                                setFontFrame(2);
                                drawText(graphics, decodeText(64), screenWidth / 2, screenHeight / 2 - bodyLineHeight, 17);
                                break;
                            }

                            case -6: {
                                // Above 45 only the snapshot line shows; otherwise only label 77
                                // with gameVars[66] shows.
                                if (gameVars[64] > 45) {
                                    selectPage(0);
                                    setFontFrame(2);
                                    drawText(graphics, decodeText(78) + " " + activePlayer, screenWidth / 2, screenHeight / 2 - bodyLineHeight, 17);
                                    break;
                                }
                                selectPage(0);
                                setFontFrame(2);
                                drawText(graphics, decodeText(77) + " " + gameVars[66], screenWidth / 2, screenHeight / 2, 17);
                                break;
                            }

                            case -3: {
                                selectPage(0);
                                setFontFrame(2);
                                drawText(graphics, decodeText(76), screenWidth / 2, screenHeight / 2 - bodyLineHeight, 17);
                                drawText(graphics, decodeText(77), screenWidth / 2, screenHeight / 2, 17);
                                break;
                            }

                            case -2: {
                                // When gameVars[66] is 1, the snapshot line is added above the
                                // count.
                                if (gameVars[66] == 1) {
                                    selectPage(0);
                                    setFontFrame(2);
                                    drawText(graphics, decodeText(78) + " " + activePlayer, screenWidth / 2, screenHeight / 2 - bodyLineHeight, 17);
                                }
                                selectPage(0);
                                setFontFrame(2);
                                drawText(graphics, decodeText(77) + " " + gameVars[66], screenWidth / 2, screenHeight / 2, 17);
                                break;
                            }

                            case 13: {
                                selectPage(0);
                                setFontFrame(1);
                                drawText(graphics, decodeText(84), screenWidth / 2, screenHeight / 2 - 10, 17);
                                // Sounds switch only on a paint where gameVars[64] is exactly 0.
                                // If no paint lands on that value, they do not switch.
                                if (gameVars[64] == 0) {
                                    stopSoundsOf(3);
                                    stopSoundsOf(4);
                                    stopSoundsOf(5);
                                    stopSoundsOf(16);
                                    stopSoundsOf(0);
                                    stopSoundsOf(1);
                                    acquirePlayer(7);
                                    playSound(7, 1);
                                }
                                break;
                            }

                            case 15: {
                                selectPage(0);
                                setFontFrame(2);
                                drawText(graphics, decodeText(63), screenWidth / 2, screenHeight / 2 - bodyLineHeight, 17);
                                break;
                            }

                            case 20: {
                                selectPage(0);
                                setFontFrame(2);
                                drawText(graphics, decodeText(63), screenWidth / 2, screenHeight / 2 - bodyLineHeight, 17);
                                drawText(graphics, decodeText(78) + " " + activePlayer, screenWidth / 2, screenHeight / 2, 17);
                                break;
                            }

                            default:
                                break;
                        }
                    }
                    drawLayer(graphics, (5));
                    return;
                }

                case 5: {
                    int score = gameVars[39];
                    int prevScore = gameVars[40];
                    // Extra ship at 20000 and then at every multiple of 70000
                    if ((score >= 20000 && prevScore < 20000) || (score / 70000 > 0 && prevScore / 70000 < score / 70000)) {
                        // prevScore becomes the current score, so each threshold pays once. Going
                        // from 19990 to 20010 grants one ship, and crossing two thresholds in one
                        // update still grants only one.
                        gameVars[40] = score;
                        gameVars[42]++;
                        if (gameMode != 3) {
                            playSound(17, 1);
                        }
                    }
                    selectPage(0);
                    setFontFrame(1);
                    drawText(graphics, "" + activePlayer + decodeText(85), 0 + (getTextWidth(85) << 1) / 3,
                            sprites[16].getHeight(0), 20);
                    selectPage(0);
                    setFontFrame(0);
                    drawText(graphics, "" + gameVars[39], 0 + (getTextWidth(85) << 1) / 3, bodyLineHeight + (sprites[16].getHeight(0)), 20);
                    if ((gameVars[37] >= 0 || clipHeight == 555)
                            && gameMode != 3
                            && gameVars[27] != 18 && gameVars[27] != 17 && gameVars[27] != 16) {
                        selectPage(0);
                        setFontFrame(1);
                        drawText(graphics, decodeText(42), screenWidth / 2, sprites[16].getHeight(0), 17);
                        selectPage(0);
                        setFontFrame(0);
                        // The best score shown is the larger of gameVars[41] and the current
                        // score.
                        if (gameVars[41] > gameVars[39]) {
                            drawText(graphics, "" + gameVars[41], screenWidth / 2, bodyLineHeight + (sprites[16].getHeight(0)), 20);
                        } else {
                            drawText(graphics, "" + gameVars[39], screenWidth / 2, bodyLineHeight + (sprites[16].getHeight(0)), 20);
                        }
                    }
                    // Option icons are drawn last, over the HUD.
                    drawLayer(graphics, (3));
                    int hudY = screenHeight - sprites[16].getHeight(1) - tileSize - 28 + 3;
                    graphics.setColor(16777215);
                    graphics.fillRect(0, hudY, screenWidth, 2);
                    int badgeRowWidth;
                    badgeRowWidth = 0;
                    // The width covers every icon plus a 1-pixel gap, so the row stays
                    // right-aligned to its full length.
                    for (int k = 0; k < stageBadges.length; k++) {
                        badgeRowWidth += (sprites[4].getWidth(stageBadges[k])) + 1;
                    }
                    int x;
                    x = (screenWidth) - badgeRowWidth;
                    // Only the first gameVars[68] icons are painted, but x still advances past
                    // each one. gameVars[68] must not exceed stageBadges.length.
                    for (int badge = 0; badge < gameVars[68]; badge++) {
                        if (stageBadges[badge] > 0) {
                            int y = screenHeight - sprites[16].getHeight(1) - sprites[4].getHeight(stageBadges[badge]) - 14;
                            sprites[4].paint(graphics, stageBadges[badge], x, y, 0);
                        }
                        x += (sprites[4].getWidth(stageBadges[badge])) + 1;
                    }
                    int shipX = 1;
                    if (gameMode != 3) {
                        // At most 5 ship icons are shown, tileSize apart.
                        for (int ship = 0; ship < gameVars[42] && ship < 5; ship++) {
                            int shipY = screenHeight - sprites[16].getHeight(1) - tileSize - 14;
                            sprites[6].paint(graphics, 100, shipX, shipY, 0);
                            shipX += tileSize;
                        }
                    }
                    break;
                }

                default:
                    break;
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * This moves enemy[3] and enemy[4] through enemy[8] segments of path enemy[9]; each segment
     * holds dx, dy and a frame offset. It returns false when enemy[9] is negative or the path runs
     * out. Running out sets enemy[10] to -1, so the next call restarts at segment 0. enemy[6] is
     * set only on success, and zero steps just refresh it.
     */
    private static boolean followPath(final int[] enemy) {
        int steps = enemy[8];
        if (enemy[9] < 0) {
            return false;
        }
        if (enemy[10] < 0) {
            enemy[10] = 0;
        }
        while (steps-- > 0) {
            enemy[3] += pathSegments[enemy[9]][enemy[10]][0];
            enemy[4] += pathSegments[enemy[9]][enemy[10]][1];
            if (++enemy[10] >= pathSegments[enemy[9]].length) {
                enemy[10] = -1;
                return false;
            }
        }
        enemy[6] = enemyTypes[enemy[0]][0] + pathSegments[enemy[9]][enemy[10]][2];
        return true;
    }

    // Midpoint between b and c, interpolated from four neighbouring points (weights -1/16, 9/16, 9/16, -1/16)
    private static int splineSubdivide(Vector vector, int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy,
                                    int angle1, int angle2) {
        // Example: x values 0, 16, 32, 48 give (90000 + 180000 - 30000) / 10000 = 24. The sum
        // stays within int while every coordinate is below about 171000 in magnitude.
        int midX = ((((ax * -625) + (bx * 5625) + (cx * 5625)) + (dx * -625))) / 10000;
        int midY = ((((ay * -625) + (by * 5625) + (cy * 5625)) + (dy * -625))) / 10000;
        int angle;
        // Angles more than 12 apart are shifted by 12 before halving so the midpoint goes across
        // the wrap. Angles 22 and 2 give (22 + (14 - 10) / 2) % 25 = 24.
        if (Math.abs(angle1 - angle2) <= 12) {
            angle = (angle1 + (angle2 - angle1) / 2) % 25;
        } else if (angle1 - angle2 >= 0) {
            angle = (angle1 + (((angle2 + 12) % 24 - (angle1 + 12) % 24) / 2)) % 25;
        } else {
            angle = (angle2 - (((angle2 + 12) % 24 - (angle1 + 12) % 24) / 2)) % 25;
        }
        int delta;
        // delta is the larger axis distance between the new point and b. The point is stored only
        // when delta is at least gameVars[75] << 8, and delta is returned either way.
        if ((delta = Math.abs(bx - midX)) < Math.abs(by - midY)) {
            delta = Math.abs(by - midY);
        }
        if (delta >= gameVars[75] << 8) {
            vector.addElement(new int[]{midX, midY, angle});
        }
        return delta;
    }

    // Splits the count into icon frames by denomination (50, 30, 20, 10, 5, 1)
    private static void buildStageBadges() {
        // The greedy split of 87 gives 50, 30, 5, 1, 1, that is frames 36, 35, 32, 31, 31. With
        // the cap at 250, the split never needs more than 11 icons, so 20 slots suffice. The last
        // value is 1, so tableIndex cannot run past the table. A count of zero or less leaves
        // stageBadges empty.
        final int[][] table = {
                {50, 36, 0},
                {30, 35, 0},
                {20, 34, 0},
                {10, 33, 0},
                {5, 32, 0},
                {1, 31, 0},
        };
        int stage;
        if ((stage = gameVars[66]) > 250) {
            stage = 250;
        }
        int[] icons = new int[20];
        int tableIndex = 0;
        int count = 0;
        while (stage > 0) {
            if (stage / table[tableIndex][0] > 0) {
                stage -= table[tableIndex][0];
                icons[count++] = table[tableIndex][1];
            } else {
                tableIndex++;
            }
        }
        stageBadges = new int[count];
        System.arraycopy(icons, 0, stageBadges, 0, count);
        // The HUD paints only the first gameVars[68] icons, so zero hides them all until that
        // count is raised.
        gameVars[68] = 0;
    }

    /**
     * Gets called to initialise a new game: sets up the layout values, the star field
     * and loads the packed data tables from the resource file.
     */
    private static void initGameData() {
        // Only modes 0 to 2 seed both best scores. Other modes keep the previous values.
        switch (gameMode) {
            case 0:
                playerTwoBest = playerOneBest = bestScoreMode0;
                break;
            case 1:
                playerTwoBest = playerOneBest = bestScoreMode1;
                break;
            case 2:
                playerTwoBest = playerOneBest = bestScoreMode2;
                break;
            default:
                break;
        }

        playerIntro = true;

        // With a width of 240 and a tileSize of 16, the start column is 112.
        gameVars[23] = (screenWidth - tileSize) / 2;
        gameVars[24] = screenHeight - tileSize -
                        sprites[4].getHeight(35) -
                        sprites[16].getHeight(1) - 1 - 28 - 14;
        // The result is scaled from a 555-pixel reference height. With a height of 320 and a
        // tileSize of 16, this gives 56320 / 555 = 101.
        gameVars[54] = screenHeight * (11 * tileSize) / 555;

        stageBadges = new int[0];
        switch (gameMode) {
            case 0:
                gameVars[41] = bestScoreMode0;
                break;
            case 1:
                gameVars[41] = bestScoreMode1;
                break;
            case 2:
                gameVars[41] = bestScoreMode2;
                break;
            default:
                break;
        }

        random = new Random();

        starField = new int[128][3];
        for (int i = 0; i < starField.length; i++) {
            // Each star is an x, a y and a 24-bit RGB colour.
            starField[i][0] = Math.abs(random.nextInt()) % (screenWidth);
            starField[i][1] = Math.abs(random.nextInt()) % (screenHeight);
            starField[i][2] = random.nextInt() & 0xFFFFFF;
        }

        gameVars[11] = 5;
        int r = 0;
        try {
            for (; r < 3; r++) {
                gameVars[11] = 5 + r * 3;
            }
        } catch (Exception e) {
            return;
        }
        gameVars[11] = 14;
        byte[] resourceBuffer = new byte[17842];

        try {
            InputStream is = "/galaga_nosound.dat".getClass().getResourceAsStream("/galaga_nosound.dat");
            int bytesRead = 0;
            int read;
            do {
                // Reading stops when the buffer is full or the stream ends, so any bytes beyond
                // 17842 are ignored. A missing resource makes getResourceAsStream return null, and
                // the resulting exception ends initialisation here.
                read = is.read(resourceBuffer, bytesRead, resourceBuffer.length - bytesRead);
                bytesRead += read;
            } while (read != -1 && bytesRead < resourceBuffer.length);
        } catch (Exception ioe) {
            return;
        }

        int loc = 0;
        // The first two bytes are a big-endian layer count. Each layer then starts with 16-bit row
        // and column counts and one bit width per column.
        int numLayers = ((resourceBuffer[loc++] & 0xff) << 8) | (resourceBuffer[loc++] & 0xff);
        for (int layer = 0; layer < numLayers; layer++) {

            // get the current layer: a table whose columns are bit-packed with a per-column width
            int[][] data;
            int rows = ((resourceBuffer[loc++] << 8) & 0xff00) |
                    (resourceBuffer[loc++] & 0xff);
            int columns = ((resourceBuffer[loc++] << 8) & 0xff00) |
                    (resourceBuffer[loc++] & 0xff);
            data = new int[rows][columns];
            int[] bits = new int[columns];
            int bitPos = 0;
            for (int d = 0; d < columns; d++) {
                bits[d] = (resourceBuffer[loc++]);
            }
            for (int row = 0; row < data.length; row++) {
                for (int col = 0; col < data[row].length; col++) {
                    // keep the bits of the current byte not yet consumed
                    data[row][col] = resourceBuffer[loc] & (0xff >> bitPos);
                    if ((bitPos + bits[col]) <= 8) {
                        data[row][col] >>= (8 - bitPos - bits[col]);
                    } else {
                        data[row][col] <<= (bitPos + bits[col] - 8);
                    }

                    if (8 - bitPos - bits[col] < 0) {
                        // This reads four bytes past loc whenever a value crosses a byte boundary,
                        // so those bytes must lie inside the buffer.
                        data[row][col] |= (((resourceBuffer[loc + 1] & 0xff) << 24) |
                                ((resourceBuffer[loc + 2] & 0xff) << 16) |
                                ((resourceBuffer[loc + 3] & 0xff) << 8) |
                                (resourceBuffer[loc + 4] & 0xff)) >>> (40 - bitPos - bits
                                [col]);
                    }

                    loc += (bitPos + bits[col]) / 8;
                    bitPos = (bitPos + bits[col]) % 8;
                }
            }
            // Padding bits after the last value are skipped, so each layer starts on a whole byte.
            // s is reset per layer.
            if (bitPos > 0) {
                loc++;
            }

            // now process that data depending on what type of data it is
            switch (layer) {
            case 0:
                groundLevels = new short[data.length][5];
                for (int e = 0; e < data.length; e++) {
                    groundLevels[e][0] = (short) (0x0000ffff & data[e][0]);
                    groundLevels[e][1] = (short) (0x0000ffff & data[e][1]);
                    groundLevels[e][2] = (short) (0x0000ffff & data[e][2]);
                    groundLevels[e][3] = (short) (0x0000ffff & data[e][3]);
                    groundLevels[e][4] = (short) (0x0000ffff & data[e][4]);
                }
                break;
            case 1:
                entryPoints = new short[data.length][3];
                for (int e = 0; e < data.length; e++) {
                    entryPoints[e][0] = (short) (0x0000ffff & data[e][0]);
                    entryPoints[e][1] = (short) (0x0000ffff & data[e][1]);
                    entryPoints[e][2] = (short) (0x0000ffff & data[e][2]);
                }
                break;
            case 2:
                enemyTypes = new short[data.length][5];
                for (int e = 0; e < data.length; e++) {
                    enemyTypes[e][0] = (short) (0x0000ffff & data[e][0]);
                    enemyTypes[e][1] = (short) (0x0000ffff & data[e][1]);
                    enemyTypes[e][2] = (short) (0x0000ffff & data[e][2]);
                    // scaled by 3/2 and centred horizontally
                    enemyTypes[e][3] = (short) ((0x0000ffff & data[e][3]) * 3 / 2 +
                            (screenWidth - 360) / 2);
                    enemyTypes[e][4] = (short) ((0x0000ffff & data[e][4]) * 3 / 2);
                }
                break;
            case 3: {
                int shiftY = 555 - (screenHeight - bodyLineHeight);
                // find lowest starting diagram point
                for (int e = 0; e < data.length; e++) {
                    // Afterwards no start point ends up with a negative y. With shiftY at 255, a
                    // start y of 100 (150 once scaled) lowers shiftY to 150.
                    if (data[e][2] * 3 / 2 - shiftY < 0) {
                        shiftY = data[e][2] * 3 / 2;
                    }
                }

                formation = new short[data.length][47];
                for (int e = 0; e < data.length; e++) {
                    formation[e][0] = (short) data[e][0];
                    formation[e][1] = (short) ((short) data[e][1] * 3 / 2 + (screenWidth - 360) / 2);
                    formation[e][2] = (short) (data[e][2] * 3 / 2 - shiftY);
                    formation[e][formation[e].length - 2] =
                            (short) ((short) data[e][3] * 3 / 2 + (screenWidth - 360) / 2);
                    formation[e][formation[e].length - 1] = (short) (data[e][4] * 3 / 2 - shiftY);
                    // fixed-point step (x1000) between start and end point
                    int stepX = 1000 * (data[e][3] - data[e][1]) / 23 * 3 / 2 + (screenWidth - 360) / 2;
                    int stepY = 1000 * (data[e][4] - data[e][2]) / 23 * 3 / 2;
                    // Index 0 is copied, 1 and 2 hold the start, and the last two hold the end.
                    // The 21 pairs between them are start plus k steps for k from 1 to 21,
                    // computed in fixed point times 1000.
                    for (int i2 = 3; i2 < formation[e].length - 2; i2 += 2) {
                        formation[e][i2] = (short) ((1000 * formation[e][1] + i2 / 2 * stepX) / 1000);
                        formation[e][i2 + 1] = (short) ((1000 * formation[e][2] + i2 / 2 * stepY) / 1000);
                    }
                }
                break;
            }
            case 4:
                directions = data;
                break;
            case 5:
                stageTable = data;
                break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16: {
                // Column 3 keeps the value 1 unscaled. Layers below 9 use 114 fewer pixels of
                // height. With a width of 240, scaleX is 1061, so 100 becomes 106.
                int maxY = gameVars[24] - tileSize;
                int scaleX = 1000 * screenWidth / 226;
                int scaleY = 1000 * (screenHeight + (layer < 9 ? -114 : 0)) / 290;
                for (int e = 0; e < data.length; e++) {
                    data[e][3] = (data[e][3] == 1) ? 1 : ((data[e][3] * scaleX) / 1000);
                    data[e][4] = (data[e][4] * scaleY) / 1000;
                    if (maxY < data[e][4]) {
                        maxY = data[e][4];
                    }
                }
                // shift everything up so nothing goes below the player's line
                if (maxY > gameVars[24] - tileSize) {
                    for (int e = 0; e < data.length; e++) {
                        data[e][4] -= maxY - (gameVars[24] - tileSize);
                    }
                }
                // Layers 6 to 16 fill waves[0] to waves[10], so waves needs at least 11 slots.
                waves[layer - 6] = data;

                break;
            }
            case 17:
                challengeTable = data;
                break;
            default: {
                // points are kept in 8-bit fixed point
                int scaleX = 256 * screenWidth / 226;
                int scaleY = 256 * (screenHeight - 86 - 28) / 290;
                for (int e = 0; e < data.length; e++) {
                    data[e][0] = (data[e][0] * scaleX);
                    data[e][1] = (data[e][1] * scaleY);
                }

                int pathSlot;
                // Each path layer fills two slots, the second being the mirror. From slot 24 on,
                // the tolerance is 8% of a challengeTable entry, so layer 17 must be loaded before
                // layer 30. For slot 30, that is row 1, column 1.
                if ((pathSlot = ((layer - 18)<<1)) < 24) {
                    gameVars[75] = 1;
                }
                else {
                    gameVars[75] = (8 * challengeTable[(pathSlot-24)/4][((pathSlot-24)%4)/2])/100;
                }
                Vector flightData = new Vector(128);
                // subdivide the path until no segment exceeds the allowed length
                for (;;) {
                    int maxStepLength = 0;
                    flightData = new Vector( 128);
                    int left = data.length - 2;
                    for (int e = 0; e <= left; e++) {
                        flightData.addElement(new int[]{
                                data[e][0],
                                data[e][1],
                                data[e][2]});
                        int stepLength;
                        // The first point stands in for the missing point before it, and the last
                        // point for the one after it. A path needs at least three points, because
                        // data[2] is read here.
                        if (e==0) {
                            stepLength = splineSubdivide(flightData, data[0][0], data[0][1], data[0][0], data[0][1],
                                    data[1][0], data[1][1], data[2][0], data[2][1], data[0][2], data[1][2]);
                        }
                        else if (e==left) {
                            stepLength = splineSubdivide(flightData, data[left - 1][0], data[left - 1][1],
                                    data[left][0], data[left][1], data[left + 1][0], data[left + 1][1],
                                    data[left + 1][0], data[left + 1][1], data[left][2], data[left + 1][2]);
                            // The loop adds only points 0 to left, so the final point is appended
                            // once here.
                            flightData.addElement(new int[]{data[left + 1][0], data[left + 1][1], data[left + 1][2]});
                        }
                        else {
                            stepLength = splineSubdivide(flightData, data[e - 1][0], data[e - 1][1],
                                    data[e][0], data[e][1], data[e + 1][0], data[e + 1][1],
                                    data[e + 2][0], data[e + 2][1], data[e][2], data[e + 1][2]);
                        }
                        if (stepLength > maxStepLength)
                            maxStepLength = stepLength;
                    }

                    data = new int[flightData.size()][3];
                    for (int e = 0; e < data.length; e++) {
                        data[e][0] = ((int[])flightData.elementAt(e))[0];
                        data[e][1] = ((int[])flightData.elementAt(e))[1];
                        data[e][2] = ((int[])flightData.elementAt(e))[2];
                    }

                    // Each pass subdivides the result of the previous one. The loop stops only
                    // when the longest segment is within gameVars[75] pixels, in the same 8-bit
                    // fixed point.
                    if (maxStepLength <= ( gameVars[75])<<8) break;
                }

                // Slots 10 and 12 set the row 2 and row 12 values of enemyTypes from the path's
                // largest y, so layer 2 must already be loaded.
                if (((pathSlot = ((layer - 18)<<1)) == 10) ||
                        (pathSlot == 12)) {
                    int maximum = 0;
                    for (int e = 0; e < data.length; e++) {
                        if (maximum < data[e][1])
                            maximum = data[e][1];
                    }
                    if (pathSlot == 10) {
                        enemyTypes[2][4] = (short) (gameVars[24] +
                                tileSize +
                                tileSize/2 -
                                maximum / 256);
                    }
                    if (pathSlot == 12){
                        enemyTypes[12][4] = (short) (gameVars[24] +
                                tileSize +
                                tileSize/2 -
                                maximum / 256);
                    }
                }

                // relative steps, plus the mirrored copy for the other side
                pathSegments[pathSlot] = new short[data.length-1][3];
                pathSegments[pathSlot+1] = new short[data.length-1][3];
                for (int e = 1; e < data.length; e++) {
                    // Each coordinate is cut to whole pixels before subtracting. Summing the steps
                    // then gives exactly last minus first, with no accumulated rounding.
                    pathSegments[pathSlot][e-1][0] = (short)(data[e][0] / 256 - data[e-1][0] / 256);
                    pathSegments[pathSlot][e-1][1] = (short)(data[e][1] / 256 - data[e-1][1] / 256);
                    pathSegments[pathSlot][e-1][2] = (short)data[e][2];
                    pathSegments[pathSlot+1][e-1][0] = (short)-pathSegments[pathSlot][e-1][0];
                    pathSegments[pathSlot+1][e-1][1] = pathSegments[pathSlot][e-1][1];
                    // Headings 1 and 13 map to themselves and the others swap as d and 26-d. For
                    // example, 6 becomes 20 and 7 becomes 19.
                    pathSegments[pathSlot+1][e-1][2] = (short)(
                            ((25-pathSegments[pathSlot][e-1][2])
                                    %24) + 1);
                }
                break;
            }
            }
            if (layer > 0) {
                // gameVars[11] is the loading progress, which ends at 100. With 40 layers, layer
                // 20 gives 14 + 1320/40 = 47.
                gameVars[11] = 14 + (layer * 66) / numLayers;
            }
            if ((layer % 10) == 0) {
                // Memory is collected every ten layers, since each layer's unpacked table is
                // garbage once it has been copied.
                System.gc();
            }
        }
        int[] frames = new int[]{8,8,1,8,8,8,6,6,6,6,2,3,4,5,2,5,7,6,5,5};

        String[] filenames = new String[20];
        for (int e = 0; e < 20; e++) {
            filenames[e] = "s" + e + "@SOUND_FILE_SUFFIX@";
        }
        System.gc();
        gameVars[11] = 100;

        gameVars[66] = startStage;

        // Mode 3 ignores the chosen start stage.
        if (gameMode == 3) {
            gameVars[66] = 0;
        }
        // Every mode above 0 gets the faster bullet speed.
        if (gameMode > 0)
            bulletSpeed = 6;
        else
            bulletSpeed = 4;

        secondPlayerStarted = false;
    }

    /**
     * Reinitialize new level from the last point.
     * <p>
     * Instead of making new players, this initializes the fields to their game start
     * properties.
     */
    private static void resetGame() {
        gameVars[2] = 8;
        gameFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        gameVars[6] = gameFont.getHeight();
        gameVars[7] = gameFont.getHeight();

        for (int i = 0; i < popups.length; i++) {
            popups[i][0] = -1;
        }
        gameVars[2] = -7;
        // this puts the player in the center of the screen
        gameVars[25] = gameVars[23];
        targetX = gameVars[25] + tileSize / 2;
        gameVars[26] = gameVars[24];
        gameVars[46] = 4;
        gameVars[27] = -6;
        gameVars[29] = 0;
        gameVars[30] = -1;
        gameVars[31] = -1;
        gameVars[34] = -1;
        gameVars[37] = 0;
        gameVars[38] = (tileSize - 1);
        gameVars[39] = 0;
        gameVars[40] = 0;
        gameVars[42] = 2;
        gameVars[43] = 0;
        gameVars[44] = 0;
        gameVars[55] = 0;
        gameVars[56] = 0;
        gameVars[59] = -1;
        gameVars[61] = 0;
        gameVars[21] = 0;
        gameVars[64] = -1;
        gameVars[68] = -1;
        gameVars[102] = 0;
        gameVars[103] = 0;
        stageBadges = new int[1];
        playerTwoState[42] = 2;
        gameVars[31] = -1;
        gameVars[32] = -1;
        gameVars[33] = -1;
        gameVars[34] = -1;
        gameVars[35] = -1;
        gameVars[36] = -1;
        // Mode 3 leaves sound untouched on reset.
        if (gameMode != 3) {
            stopSoundsOf(7);
            acquirePlayer(0);
            playSound(0, 1);
        }
    }
}
