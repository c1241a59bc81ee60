import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    private static int[] smallRange = {0, 7};
    private static int[] largeRange = {0, 20};
    private static int cycleCount;
    private static int stepCount;
    private static byte[][][] byteTables;
    private static int leftMargin;
    private static int topMargin;
    private static int screenWidth;
    private static int screenHeight;
    private static SpriteAnimation[] enemies;
    private static int cellSize;
    private static int footerHeight;
    /** Horizontal centre of the player's ship. */
    private static int playerCenterX;
    private static boolean initialized;
    private static int bulletSpeed;
    /** game variables. */
    private static int[] gameVars;
    private static int[] extraState;
    private static short[][] enemyPathData;
    private static short[][] divePaths;
    private static short[][] bullets;
    private static short[][] groundLevels;
    private static short[][] entryPoints;
    private static int[][] starField;
    private static int[] eventQueue;
    private static int[][] bonusPaths;
    private static int[][][] moving;
    private static Random random;
    private static int[][] stageTable;
    private static short[][][] pathSegments;
    private static int[][] angleTable;
    private static Font gameFont;
    private static int attackValue;
    private static int defenseValue;
    private static int bonusCount;
    private static int bonusScore;
    private static int bestSlotScoreA;
    private static int bestSlotScoreB;
    private static int gameMode;
    private static boolean firstSnapshotTaken;

    /**
     * Gets called to initialise a new game: sets up the layout values, the star field
     * and loads the packed data tables from the resource file.
     */
    private static void initGameData() {
        // Only modes 0 to 2 seed both best scores. Other modes keep the previous values.
        switch (gameMode) {
            case 0:
                bestSlotScoreB = bestSlotScoreA = attackValue;
                break;
            case 1:
                bestSlotScoreB = bestSlotScoreA = defenseValue;
                break;
            case 2:
                bestSlotScoreB = bestSlotScoreA = bonusCount;
                break;
            default:
                break;
        }

        initialized = true;

        // With a width of 240 and a cellSize of 16, the start column is 112.
        gameVars[23] = (screenWidth - cellSize) / 2;
        gameVars[24] = screenHeight - cellSize -
                        enemies[4].getHeight(35) -
                        enemies[16].getHeight(1) - 1 - 28 - 14;
        // The result is scaled from a 555-pixel reference height. With a height of 320 and a
        // cellSize of 16, this gives 56320 / 555 = 101.
        gameVars[54] = screenHeight * (11 * cellSize) / 555;

        eventQueue = new int[0];
        switch (gameMode) {
            case 0:
                gameVars[41] = attackValue;
                break;
            case 1:
                gameVars[41] = defenseValue;
                break;
            case 2:
                gameVars[41] = bonusCount;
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
            int state = 0;
            int read;
            do {
                // Reading stops when the buffer is full or the stream ends, so any bytes beyond
                // 17842 are ignored. A missing resource makes getResourceAsStream return null, and
                // the resulting exception ends initialisation here.
                read = is.read(resourceBuffer, state, resourceBuffer.length - state);
                state += read;
            } while (read != -1 && state < resourceBuffer.length);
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
            int s = 0;
            for (int d = 0; d < columns; d++) {
                bits[d] = (resourceBuffer[loc++]);
            }
            for (int row = 0; row < data.length; row++) {
                for (int col = 0; col < data[row].length; col++) {
                    // keep the bits of the current byte not yet consumed
                    data[row][col] = resourceBuffer[loc] & (0xff >> s);
                    if ((s + bits[col]) <= 8) {
                        data[row][col] >>= (8 - s - bits[col]);
                    } else {
                        data[row][col] <<= (s + bits[col] - 8);
                    }

                    if (8 - s - bits[col] < 0) {
                        // This reads four bytes past loc whenever a value crosses a byte boundary,
                        // so those bytes must lie inside the buffer.
                        data[row][col] |= (((resourceBuffer[loc + 1] & 0xff) << 24) |
                                ((resourceBuffer[loc + 2] & 0xff) << 16) |
                                ((resourceBuffer[loc + 3] & 0xff) << 8) |
                                (resourceBuffer[loc + 4] & 0xff)) >>> (40 - s - bits
                                [col]);
                    }

                    loc += (s + bits[col]) / 8;
                    s = (s + bits[col]) % 8;
                }
            }
            // Padding bits after the last value are skipped, so each layer starts on a whole byte.
            // s is reset per layer.
            if (s > 0) {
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
                enemyPathData = new short[data.length][5];
                for (int e = 0; e < data.length; e++) {
                    enemyPathData[e][0] = (short) (0x0000ffff & data[e][0]);
                    enemyPathData[e][1] = (short) (0x0000ffff & data[e][1]);
                    enemyPathData[e][2] = (short) (0x0000ffff & data[e][2]);
                    // scaled by 3/2 and centred horizontally
                    enemyPathData[e][3] = (short) ((0x0000ffff & data[e][3]) * 3 / 2 +
                            (screenWidth - 360) / 2);
                    enemyPathData[e][4] = (short) ((0x0000ffff & data[e][4]) * 3 / 2);
                }
                break;
            case 3: {
                int darkPosY = 555 - (screenHeight - footerHeight);
                // find lowest starting diagram point
                for (int e = 0; e < data.length; e++) {
                    // Afterwards no start point ends up with a negative y. With darkPosY at 255, a
                    // start y of 100 (150 once scaled) lowers darkPosY to 150.
                    if (data[e][2] * 3 / 2 - darkPosY < 0) {
                        darkPosY = data[e][2] * 3 / 2;
                    }
                }

                divePaths = new short[data.length][47];
                for (int e = 0; e < data.length; e++) {
                    divePaths[e][0] = (short) data[e][0];
                    divePaths[e][1] = (short) ((short) data[e][1] * 3 / 2 + (screenWidth - 360) / 2);
                    divePaths[e][2] = (short) (data[e][2] * 3 / 2 - darkPosY);
                    divePaths[e][divePaths[e].length - 2] =
                            (short) ((short) data[e][3] * 3 / 2 + (screenWidth - 360) / 2);
                    divePaths[e][divePaths[e].length - 1] = (short) (data[e][4] * 3 / 2 - darkPosY);
                    // fixed-point step (x1000) between start and end point
                    int stepX = 1000 * (data[e][3] - data[e][1]) / 23 * 3 / 2 + (screenWidth - 360) / 2;
                    int stepY = 1000 * (data[e][4] - data[e][2]) / 23 * 3 / 2;
                    // Index 0 is copied, 1 and 2 hold the start, and the last two hold the end.
                    // The 21 pairs between them are start plus k steps for k from 1 to 21,
                    // computed in fixed point times 1000.
                    for (int i2 = 3; i2 < divePaths[e].length - 2; i2 += 2) {
                        divePaths[e][i2] = (short) ((1000 * divePaths[e][1] + i2 / 2 * stepX) / 1000);
                        divePaths[e][i2 + 1] = (short) ((1000 * divePaths[e][2] + i2 / 2 * stepY) / 1000);
                    }
                }
                break;
            }
            case 4:
                angleTable = data;
                break;
            case 5:
                bonusPaths = data;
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
                // height. With a width of 240, hNumer is 1061, so 100 becomes 106.
                int oval = gameVars[24] - cellSize;
                int hNumer = 1000 * screenWidth / 226;
                int dither = 1000 * (screenHeight + (layer < 9 ? -114 : 0)) / 290;
                for (int e = 0; e < data.length; e++) {
                    data[e][3] = (data[e][3] == 1) ? 1 : ((data[e][3] * hNumer) / 1000);
                    data[e][4] = (data[e][4] * dither) / 1000;
                    if (oval < data[e][4]) {
                        oval = data[e][4];
                    }
                }
                // shift everything up so nothing goes below the player's line
                if (oval > gameVars[24] - cellSize) {
                    for (int e = 0; e < data.length; e++) {
                        data[e][4] -= oval - (gameVars[24] - cellSize);
                    }
                }
                // Layers 6 to 16 fill moving[0] to moving[10], so moving needs at least 11 slots.
                moving[layer - 6] = data;

                break;
            }
            case 17:
                stageTable = data;
                break;
            default: {
                // points are kept in 8-bit fixed point
                int surface = 256 * screenWidth / 226;
                int surface2 = 256 * (screenHeight - 86 - 28) / 290;
                for (int e = 0; e < data.length; e++) {
                    data[e][0] = (data[e][0] * surface);
                    data[e][1] = (data[e][1] * surface2);
                }

                int whichStage;
                // Each path layer fills two slots, the second being the mirror. From slot 24 on,
                // the tolerance is 8% of a stageTable entry, so layer 17 must be loaded before
                // layer 30. For slot 30, that is row 1, column 1.
                if ((whichStage = ((layer - 18)<<1)) < 24) {
                    gameVars[75] = 1;
                }
                else {
                    gameVars[75] = (8 * stageTable[(whichStage-24)/4][((whichStage-24)%4)/2])/100;
                }
                Vector flightData = new Vector(128);
                // subdivide the path until no segment exceeds the allowed length
                for (;;) {
                    int pathThreat = 0;
                    flightData = new Vector( 128);
                    int left = data.length - 2;
                    for (int e = 0; e <= left; e++) {
                        flightData.addElement(new int[]{
                                data[e][0],
                                data[e][1],
                                data[e][2]});
                        int segment;
                        // The first point stands in for the missing point before it, and the last
                        // point for the one after it. A path needs at least three points, because
                        // data[2] is read here.
                        if (e==0) {
                            segment = splineSubdivide(flightData, data[0][0], data[0][1], data[0][0], data[0][1],
                                    data[1][0], data[1][1], data[2][0], data[2][1], data[0][2], data[1][2]);
                        }
                        else if (e==left) {
                            segment = splineSubdivide(flightData, data[left - 1][0], data[left - 1][1],
                                    data[left][0], data[left][1], data[left + 1][0], data[left + 1][1],
                                    data[left + 1][0], data[left + 1][1], data[left][2], data[left + 1][2]);
                            // The loop adds only points 0 to left, so the final point is appended
                            // once here.
                            flightData.addElement(new int[]{data[left + 1][0], data[left + 1][1], data[left + 1][2]});
                        }
                        else {
                            segment = splineSubdivide(flightData, data[e - 1][0], data[e - 1][1],
                                    data[e][0], data[e][1], data[e + 1][0], data[e + 1][1],
                                    data[e + 2][0], data[e + 2][1], data[e][2], data[e + 1][2]);
                        }
                        if (segment > pathThreat)
                            pathThreat = segment;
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
                    if (pathThreat <= ( gameVars[75])<<8) break;
                }

                // Slots 10 and 12 set the row 2 and row 12 values of enemyPathData from the path's
                // largest y, so layer 2 must already be loaded.
                if (((whichStage = ((layer - 18)<<1)) == 10) ||
                        (whichStage == 12)) {
                    int maximum = 0;
                    for (int e = 0; e < data.length; e++) {
                        if (maximum < data[e][1])
                            maximum = data[e][1];
                    }
                    if (whichStage == 10) {
                        enemyPathData[2][4] = (short) (gameVars[24] +
                                cellSize +
                                cellSize/2 -
                                maximum / 256);
                    }
                    if (whichStage == 12){
                        enemyPathData[12][4] = (short) (gameVars[24] +
                                cellSize +
                                cellSize/2 -
                                maximum / 256);
                    }
                }

                // relative steps, plus the mirrored copy for the other side
                pathSegments[whichStage] = new short[data.length-1][3];
                pathSegments[whichStage+1] = new short[data.length-1][3];
                for (int e = 1; e < data.length; e++) {
                    // Each coordinate is cut to whole pixels before subtracting. Summing the steps
                    // then gives exactly last minus first, with no accumulated rounding.
                    pathSegments[whichStage][e-1][0] = (short)(data[e][0] / 256 - data[e-1][0] / 256);
                    pathSegments[whichStage][e-1][1] = (short)(data[e][1] / 256 - data[e-1][1] / 256);
                    pathSegments[whichStage][e-1][2] = (short)data[e][2];
                    pathSegments[whichStage+1][e-1][0] = (short)-pathSegments[whichStage][e-1][0];
                    pathSegments[whichStage+1][e-1][1] = pathSegments[whichStage][e-1][1];
                    // Headings 1 and 13 map to themselves and the others swap as d and 26-d. For
                    // example, 6 becomes 20 and 7 becomes 19.
                    pathSegments[whichStage+1][e-1][2] = (short)(
                            ((25-pathSegments[whichStage][e-1][2])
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

        gameVars[66] = bonusScore;

        // Mode 3 starts without the bonus score.
        if (gameMode == 3) {
            gameVars[66] = 0;
        }
        // Every mode above 0 gets the faster bullet speed.
        if (gameMode > 0)
            bulletSpeed = 6;
        else
            bulletSpeed = 4;

        firstSnapshotTaken = false;
    }

    /**
     * Reinitialize new level from the last point.
     * <p>
     * Instead of making new players, this should initialize the fields to their game
     * start properties
     */
    private static void resetGame() {
        gameVars[2] = 8;
        gameFont = Font.getFont(0, 0, 0);
        gameVars[6] = gameFont.getHeight();
        gameVars[7] = gameFont.getHeight();
        Font.getFont(0,0,0);

        for (int i = 0; i < bullets.length; i++) {
            bullets[i][0] = -1;
        }
        gameVars[2] = -7;
        // this puts the player in the center of the screen
        gameVars[25] = gameVars[23];
        playerCenterX = gameVars[25] + cellSize / 2;
        gameVars[26] = gameVars[24];
        gameVars[46] = 4;
        gameVars[27] = -6;
        gameVars[29] = 0;
        gameVars[30] = -1;
        gameVars[31] = -1;
        gameVars[34] = -1;
        gameVars[37] = 0;
        gameVars[38] = (cellSize - 1);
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
        eventQueue = new int[1];
        extraState[42] = 2;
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
            queueSound(0, 1);
        }
    }
}
