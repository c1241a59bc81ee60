import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * All game state lives in static fields, so the one canvas and its thread share a single copy.
 * instance refers to the object itself.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    private static int[] rangeSmall = {0, 7};
    private static int[] rangeLarge = {0, 20};
    private static String packBaseName;
    private static String packFileName;
    private static int[] packBounds;
    private static int currentPack;
    private static int packEntryCount;
    private static int[] packOffsets;
    private static int[] packSizes;
    private static InputStream packStream;
    private static int packPosition;
    private static boolean paused;
    private static boolean hidden;
    private static String titleText;
    private static String messageText;
    private static char[] textChars;
    private static byte fontStyle;
    private static byte fontSize;
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int textHeight;
    private static int lineHeight;
    private static int lineCount;
    private static int scrollOffset;
    private static int scrollMax;
    private static byte[] spriteWidths;
    private static byte[] spriteHeights;
    private static byte[] spriteOffsetsX;
    private static byte[] spriteOffsetsY;
    private static byte[] spriteFlags;
    private static short[] spriteIndices;
    private static byte[] frameData;
    private static byte[] frameTimes;
    private static byte[] paletteData;
    private static SpriteSet currentSpriteSet;
    private static int tileCols;
    private static int tileRows;
    private static int loadedBank;
    private static byte[][][] bankFrames;
    private static byte[][][] bankPalettes;
    private static byte[][][] bankAnimations;
    private static int[][] bankInfo;
    private static short[][] bankIndices;
    private static SpriteSet[] bankSprites;
    private static byte[][] mapLayers;
    private static byte[][] mapAttributes;
    private static short[] mapTiles;
    private static byte[][] pathData;
    private static int pathCount;
    private static byte[][] formationData;
    private static byte formationIndex;
    private static short[] stageValues;
    private static short[][] waveTables;
    private static byte waveIndex;
    private static byte[][] waveEnemies;
    private static int[] enemyX;
    private static int[] enemyY;
    private static boolean waveActive;
    private static boolean waveCleared;
    private static byte menuIndex;
    private static int[] menuItemCounts;
    private static byte frameDelay;
    private static long startTime;
    private static boolean soundOn;
    private static boolean vibrationOn;
    private static boolean musicPlaying;
    private static boolean soundLoaded;
    private static boolean soundBusy;
    private static boolean soundError;
    private static Player[] players;
    private static InputStream[] soundStreams;
    private static int[] soundTypes;
    private static int[] soundLoops;
    private static int[] soundPriorities;
    private static byte soundVolume;
    private static byte currentSound;
    private static int pendingSound;
    private static int pendingLoops;
    private static int lastSound;
    private static int soundDelay;
    private static Stage stage;
    private static int state;
    private static boolean stateChanged;
    private static boolean running;
    private static boolean exitRequested;
    private static int nextState;
    private static int stateTimer;
    private static int previousState;
    private static boolean repaintPending;
    private static long lastFrameTime;
    private static long frameTime;
    private static long elapsedTime;
    private static int frameCount;
    private static long[] timers;
    private static long pauseTime;
    private static long resumeTime;
    private static long keyTime;
    private static long idleTime;
    private static int keyState;
    private static int keyPressed;
    private static int keyReleased;
    private static boolean keysEnabled;
    /**
     * Each row lists the key codes that count as that key slot. The first ten rows are the MIDP
     * number keys 48..57, followed by pound (35) and star (42).
     */
    private static final int[][] keyCodeMap;
    private static int lastKeyCode;
    private static int lastKeyAction;
    private static int keyRepeat;
    private static int keyHold;
    public static GameCanvas instance;
    private static Display display;
    private static boolean firstPaint;
    private static long lastPaintTime;
    private static long paintInterval;
    private static int scale;
    private static int screenWidth;
    private static int screenHeight;
    public static short frameCounter;
    private static Galaga midlet;
    private static boolean initialized;
    private static Actor[] actors;
    private static Resources resources;
    private static int playerX;
    private static int playerY;
    private static int playerLives;
    private static int playerScore;
    private static int highScore;
    private static int[][] menuTexts;
    private static byte[][] menuActions;
    private static byte[][] menuTargets;
    private static int menuCount;
    private static int[] menuPositions;
    private static int menuSelection;
    private static int menuTop;
    private static int[] menuStack;
    private static int[] menuStackSelections;
    private static int menuDepth;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int hudX;
    private static int hudY;
    private static int hudWidth;
    private static int hudHeight;
    private static int softKeyLeft;
    private static int softKeyRight;
    private static int softKeyHeight;
    private static int popupWidth;
    private static int popupHeight;
    private static int[][] starField;
    private static int[] starSpeeds;
    private static int starCount;
    private static int starOffset;
    private static int bonusTimer;
    private static int bonusScore;
    private static boolean bonusActive;
    private static int[] bonusTextIds;
    private static int explosionCount;
    private static int explosionFrame;
    private static int[] popupX;
    private static int[] popupY;
    private static int[] popupValues;
    private static int[] popupTimers;
    private static long[] popupStartTimes;
    private static int[] popupTypes;
    private static int popupCount;
    private static int popupIndex;
    private static int selectedItem;
    private static int itemOffset;
    private static int itemCount;
    private static long stageStartTime;
    private static boolean stageCleared;
    private static boolean gameOver;
    private static boolean perfectStage;
    private static int stageNumber;
    private static int stageType;
    private static int hitCount;
    private static boolean dualFighter;
    private static boolean fighterCaptured;
    private static boolean tractorBeamActive;
    private static boolean rescueInProgress;
    private static boolean challengingStage;
    private static boolean bonusLifeAwarded;
    private static int shotLimit;
    private static int shotCount;
    private static long lastShotTime;
    private static boolean leftPressed;
    private static boolean rightPressed;
    private static boolean firePressed;
    private static boolean upPressed;
    private static boolean downPressed;
    private static boolean selectPressed;
    private static boolean backPressed;
    private static boolean anyKeyPressed;
    private static int pressedKeys;
    private static boolean keyLocked;
    private static int moveDirection;
    private static int moveSpeed;
    private static int fireDelay;
    private static boolean autoFire;
    private static boolean touchActive;
    private static boolean dragging;
    private static int[] bulletX;
    private static int[] bulletY;
    private static int[] bulletStates;
    private static int[][] enemyPaths;
    private static int[][] enemySlots;
    private static int[][] enemyStates;
    private static short[][] pathPointsX;
    private static short[][] pathPointsY;
    private static short[][] enemyData;
    private static short[][] explosions;
    private static short[][] formationX;
    private static short[][] formationY;
    private static int[][] attackGroups;
    private static int[] attackOrder;
    private static int[][] spawnTable;
    private static int[][][] stageTables;
    private static Random random;
    private static int[][] colorTable;
    private static short[][][] enemyTrails;
    private static int[][] hitBoxes;
    private static int[] digitWidths;
    private static Font font;
    private static int scrollX;
    private static int scrollY;
    private static int blinkTimer;
    private static int blinkState;
    private static int loadStep;
    private static int loadProgress;
    private static int loadTotal;
    private static int loadDelay;
    private static int speedFactor;
    private static int zoomFactor;
    private static boolean demoMode;
    private static boolean demoStarted;

    static {
        int[] pair = {0, 1};
        // -1 marks that no sprite bank is loaded yet.
        loadedBank = -1;
        pathCount = 0;
        stageValues = new short[3];
        waveTables = new short[5][];
        waveCleared = false;
        menuIndex = 0;
        int[] indices = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
        menuItemCounts = new int[]{8, 8, 1, 8, 8, 8, 6, 6, 6, 9, 2, 3, 4, 5, 2, 5, 7, 6, 5, 5};
        frameDelay = 70;
        startTime = System.currentTimeMillis();
        soundOn = true;
        vibrationOn = true;
        musicPlaying = false;
        soundLoaded = false;
        soundBusy = false;
        soundError = false;
        // These five arrays run in parallel, one entry per sound slot, so all must keep the same
        // length of 14.
        players = new Player[14];
        soundStreams = new InputStream[14];
        soundTypes = new int[14];
        soundLoops = new int[14];
        soundPriorities = new int[14];
        // -1 in these three fields means no sound is current, pending or last played.
        currentSound = -1;
        pendingSound = -1;
        lastSound = -1;
        // -1 means no state has been entered yet. previousState and nextState use the same value
        // for none.
        state = -1;
        stateChanged = false;
        running = false;
        nextState = -1;
        stateTimer = 0;
        previousState = -1;
        repaintPending = false;
        lastFrameTime = 0L;
        frameTime = 0L;
        elapsedTime = 0L;
        pauseTime = 0L;
        resumeTime = 0L;
        keyTime = 0L;
        idleTime = 0L;
        keyState = 0;
        keysEnabled = true;
        // key codes accepted for each key slot
        keyCodeMap = new int[][]{{48}, {49}, {50}, {51}, {52}, {53}, {54}, {55}, {56}, {57}, {35}, {42}, {-111}, {-111}, {-5},
                {-3}, {-4}, {-1}, {-2}, {0}, {65, 97, 64}, {66, 98, 34}, {67, 99, 37}, {68, 100, 45}, {69, 101, 51},
                {0}, {71, 103, 61}, {72, 104, 35}, {0}, {74, 106, 42}, {0}, {0}, {0}, {78, 110, 63}, {0}, {0},
                {81, 113, 49}, {0}, {83, 115, 47}, {0}, {0}, {0}, {87, 119, 50}, {88, 120, 41}, {0}, {90, 122, 40}, {0},
                {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {10}, {0}, {0}, {0}};
        lastKeyAction = 0;
        keyRepeat = 0;
        keyHold = 0;
        firstPaint = true;
        paintInterval = 0L;
        scale = 1;
        // Default screen size before the real canvas size is known.
        screenWidth = 360;
        screenHeight = 640;
        // cosine values scaled by 1000, in steps of 2 degrees
        short[] cosTable = {1000, 999, 997, 994, 990, 984, 978, 970, 961, 951, 939, 927, 913, 898, 882, 866, 848, 829, 809,
                788, 766, 743, 719, 694, 669, 642, 615, 587, 559, 529, 500, 469, 438, 406, 374, 342, 309, 275, 241, 207,
                173, 139, 104, 69, 34, 0};
        initialized = false;
        highScore = 0;
        // Rows of menuTexts, menuActions and menuTargets belong together by row number. Each row
        // starts with the same leading value in all three tables. All three hold 17 rows and must
        // be edited together.
        menuTexts = new int[][]{{0, 91, 91, 91, 91, 91, 91, 91, 91, 91, 91}, {5, 39, 16, 15, 21, 91, 91, 91, 91, 91, 91},
                {10, 40, 41, 18, 42, 19, 4197, 43, 23, 21, 23, 91}, {7, 18, 24, 25, 97, 23, 21, 23, 91, 91, 91, 91, 91},
                {10, 19, 44, 45, 46, 47, 48, 31, 23, 21, 23, 91}, {5, 102, 15, 16, 21, 91, 91, 91, 91, 91, 91},
                {5, 49, 16, 15, 21, 91, 91, 91, 91, 91, 91}, {5, 30, 16, 15, 21, 91, 91, 91, 91, 91, 91},
                {7, 67, 69, 18, 19, 70, 21, 23, 91, 91, 91}, {8, 41, 66, 86, 78, 65, 23, 21, 23, 91, 91, 91},
                {7, 42, 87, 88, 89, 23, 91, 23, 91, 91, 91, 91}, {4, 44, 51, 91, 23, 91, 91, 91, 91, 91, 91},
                {4, 45, 52, 91, 23, 91, 91, 91, 91, 91, 91}, {4, 46, 53, 91, 23, 91, 91, 91, 91, 91, 91},
                {4, 47, 56, 91, 23, 91, 91, 91, 91, 91, 91}, {4, 48, 55, 91, 23, 91, 91, 91, 91, 91, 91},
                {4, 31, 33, 91, 23, 91, 91, 91, 91, 91, 91}};
        menuActions = new byte[][]{{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {5, 0, 30, 30, 30, 0, 0, 0, 0, 0, 0},
                {10, 0, 15, 7, 18, 8, 11, 10, 2, 1, 2, 0}, {7, 0, 5, 6, 40, 2, 1, 2, 0, 0, 0, 0, 0},
                {10, 0, 20, 21, 22, 23, 24, 25, 2, 1, 2, 0, 0}, {5, 0, 3, 4, 1, 0, 0, 0, 0, 0, 0},
                {5, 0, 4, 3, 1, 0, 0, 0, 0, 0, 0}, {5, 0, 4, 3, 1, 0, 0, 0, 0, 0, 0},
                {7, 0, 19, 7, 8, 14, 1, 19, 0, 0, 0}, {8, 0, 16, 26, 27, 17, 2, 1, 2, 0, 0, 0},
                {7, 0, 0, 0, 0, 2, 0, 2, 0, 0, 0, 0}, {4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0},
                {4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0}, {4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0}, {4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0},
                {4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0}, {4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0}};
        menuTargets = new byte[][]{{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {5, -1, 27, 35, -1, -1, -1, -1, -1, -1, -1},
                {10, -1, 9, 27, 11, 16, 4, 35, 36, -1, -1, -1}, {7, -1, 27, 25, 37, 36, -1, -1, -1, -1, -1, -1, -1},
                {10, -1, 12, 13, 14, 15, 16, 17, 36, -1, -1, -1, -1}, {5, 0, 3, 4, 1, 0, 0, 0, 0, 0, 0},
                {5, -1, 35, 32, -1, -1, -1, -1, -1, -1, -1}, {5, -1, 35, 32, -1, -1, -1, -1, -1, -1, -1},
                {7, -1, 9, 27, 16, 35, -1, -1, -1, -1, -1}, {8, -1, 1, 3, 0, 2, 36, -1, -1, -1, -1, -1},
                {7, 0, 0, 0, 0, 36, 0, 2, 0, 0, 0, 0}, {4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0},
                {4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0}, {4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0}, {4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0},
                {4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0}, {4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0}};
        bonusActive = false;
        bonusTextIds = new int[]{59, 60, 61};
        // The six popup arrays are parallel, with one slot per popup. All must stay 20 long.
        popupX = new int[20];
        popupY = new int[20];
        popupValues = new int[20];
        popupTimers = new int[20];
        popupStartTimes = new long[20];
        popupTypes = new int[20];
        popupCount = 0;
        popupIndex = 0;
        selectedItem = -1;
        itemOffset = 0;
        stageCleared = false;
        gameOver = false;
        perfectStage = false;
        stageNumber = 0;
        hitCount = 0;
        dualFighter = false;
        fighterCaptured = false;
        tractorBeamActive = false;
        rescueInProgress = false;
        challengingStage = false;
        bonusLifeAwarded = false;
        shotLimit = 1;
        shotCount = 0;
        leftPressed = false;
        rightPressed = false;
        firePressed = false;
        upPressed = false;
        downPressed = false;
        selectPressed = false;
        backPressed = false;
        anyKeyPressed = false;
        pressedKeys = 0;
        keyLocked = false;
        moveDirection = 0;
        autoFire = true;
        touchActive = false;
        dragging = false;
        // bulletX, bulletY and bulletStates are parallel, with one slot per bullet, 128 in all.
        bulletX = new int[128];
        bulletY = new int[128];
        bulletStates = new int[128];
        // 64 enemy slots of five shorts each. enemyTrails uses the same slot count.
        enemyData = new short[64][5];
        // Ten explosion slots of four shorts each.
        explosions = new short[10][4];
        stageTables = new int[12][][];
        enemyTrails = new short[64][][];
        font = null;
        scrollX = 0;
        scrollY = 0;
        blinkTimer = 0;
        blinkState = 0;
        loadProgress = 0;
        loadTotal = 0;
        loadDelay = 0;
        speedFactor = 1;
        zoomFactor = 1;
        demoMode = false;
        demoStarted = false;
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
        // -1 forces the next readPackEntry to reopen a file and reread its header.
        currentPack = -1;
    }

    // reads one entry of the current pack, opening the pack file that holds it; null on failure
    private static byte[] readPackEntry(int index) {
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
            packStream.read(bytes, 0, size);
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
    static short readShortLE(byte[] bytes, int offset) {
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
    static int readUnsignedShortLE(byte[] bytes, int offset) {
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
    private static void initBanks() {
        clearBanks();
        bankFrames = new byte[3][5][];
        bankPalettes = new byte[3][1][];
        bankAnimations = new byte[3][2][];
        bankInfo = new int[3][6];
        bankIndices = new short[3][];
        bankSprites = new SpriteSet[3];
        // -1 means no bank is loaded. It matches the value set at class load.
        loadedBank = -1;
    }
}
