import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    private static int[] shortRange = {0, 7};
    private static int[] longRange = {0, 20};
    private static int currentSound;
    private static int loadStep;
    private static int frameCounter;
    private static int menuCursor;
    private static byte[][][] soundData;
    private static short[][] imageTable;
    private static int soundVolume;
    private static long lastTick;
    private static Player[] players;
    private static int currentScreen;
    private static int screenTimer;
    private static int pendingScreen;
    private static long heldKeys;
    private static long pressedKeys;
    private static long[] keyTimestamps;
    private static int menuSelection;
    private static int menuScroll;
    private static int screenWidth;
    private static int screenHeight;
    private static SpriteSheet[] sprites;
    private static int tileSize;
    private static boolean paused;
    private static boolean touchLeft;
    private static boolean touchRight;
    private static boolean touchFire;
    private static boolean padLeft;
    private static boolean padRight;
    private static boolean padFire;
    private static int targetX;
    private static int formationOffset;
    private static boolean playerIntro;
    private static int activeCount;
    private static int bulletSpeed;
    private static int swayStart;
    private static boolean swayPending;
    private static boolean holdX;
    private static boolean holdY;
    private static int[] state;
    private static int[] playerOneState;
    private static int[] playerTwoState;
    private static int[][] enemies;
    private static int[][] playerOneEnemies;
    private static int[][] playerTwoEnemies;
    private static short[][] enemyTypes;
    private static short[][] formation;
    private static short[][] enemyShots;
    private static short[][] popups;
    private static short[][] shotSprites;
    private static int[] introOrder;
    private static int[][] stageTable;
    private static int[][][] waves;
    private static Random random;
    private static int[][] challengeTable;
    private static short[][][] paths;
    private static int[][] directions;
    private static int[] entity;
    private static int highScoreEasy;
    private static int highScoreNormal;
    private static int highScoreHard;
    private static int furthestStage;
    private static int startStage;
    private static int playerOneBest;
    private static int playerTwoBest;
    private static int gameMode;
    private static int playerCount;
    private static int activePlayer;
    private static boolean captureActive;
    private static boolean secondPlayerStarted;

    private static void updateGame() {
        if (state[2] == 8) {
            return;
        }
        // A fire request is only latched while state[2] is negative. It is cleared every frame
        // after the shot loop, so it never carries over.
        if (((pressedKeys & mapKeys(16416L)) != 0L || touchFire || padFire) && state[2] < 0) {
            state[45] = 1;
        }
        if (isKeyPressed(2048L)) {
            setPaused(true);
        }
        if (isKeyPressed(1024L)) {
            toggleSound();
        }
        if (isKeyPressed(4096L)) {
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
            paused = true;
            setScreen(8);
        }
        // The mask keeps the frame counter non-negative across overflow: 0x7fffffff + 1 wraps to
        // Integer.MIN_VALUE and masks to 0.
        state[1] = 0x7fffffff & state[1] + 1;
        // state[64] counts down each frame and stops at -1. It times the code held in state[63].
        if (state[64] >= 0) {
            state[64]--;
        }
        stageUpdate: {
            stageStart: {
                // How each case exits decides what runs next. "break stageUpdate" skips all stage
                // setup. A plain "break" (cases -7 and 1) leaves only the switch, so the stage
                // advance and board rebuild below run. "break stageStart" (case -5) skips the
                // advance and goes straight to wave setup.
                switch (state[2]) {
                    case -11:
                        if (state[68] < 0) {
                            prepareIntro();
                        }
                        // The post-decrement fires when the count was already 0, so a delay of N
                        // lasts N+1 frames.
                        if (state[62]-- <= 0) {
                            do {
                                state[68]++;
                            } while (state[68] < introOrder.length && introOrder[state[68]] != 0);
                            state[62] = 0;
                            if (state[68] >= introOrder.length) {
                                state[62] = 30;
                                state[3] = -4;
                                state[2] = -6;
                                state[64] = state[62];
                            }
                            if (state[66] != 1) {
                                stopChannel(7);
                                loadSound(16);
                                playSound(16, 1);
                            }
                        }
                        break stageUpdate;
                    case -10:
                        if (state[95] < 0) {
                            state[95] = 0;
                            state[62] = 121;
                            state[64] = 150;
                            state[63] = -10;
                            state[3] = -7;
                            // The bonus is 100 per counted kill. A total of exactly 4000 is
                            // replaced by 10000 and plays sound 4 instead of 5.
                            state[85] = 100 * state[84];
                            if (state[85] == 4000) {
                                state[85] = 10000;
                                state[64] = 121;
                                stopChannel(7);
                                loadSound(4);
                                playSound(4, 1);
                            } else {
                                stopChannel(7);
                                loadSound(5);
                                playSound(5, 1);
                            }
                        }
                        if (state[62]-- <= 0) {
                            state[2] = state[3];
                            state[64] = 0;
                        }
                        // state[95] steps each time state[64] passes a multiple of 30. The bonus
                        // is added once, at the third step.
                        if (state[64] % 30 == 0) {
                            state[95]++;
                            if (state[95] == 3) {
                                state[39] += state[85];
                            }
                        }
                        break stageUpdate;
                    case -9:
                        state[62] = 30;
                        state[2] = -6;
                        state[3] = -5;
                        state[93] = 0;
                        state[90] = 0;
                        break stageUpdate;
                    case -8:
                        if (state[62]-- <= 0) {
                            state[2] = 2;
                            state[63] = 2;
                            state[64] = 121;
                            state[62] = 121;
                            state[37] = 0;
                        }
                        break stageUpdate;
                    case -7:
                        break;
                    case -6:
                        // A generic delay: when state[62] runs out, the stage moves to the state
                        // saved in state[3]. Entering -11 restarts the intro index.
                        if (state[62]-- <= 0) {
                            state[2] = state[3];
                            if (state[2] == -11) {
                                state[68] = -1;
                            }
                        }
                        break stageUpdate;
                    case -5:
                        break stageStart;
                    case -4:
                        // -4 returns to the launch state saved in state[83].
                        state[2] = state[83];
                        break stageUpdate;
                    case -3:
                    case -2:
                        state[82]++;
                        // A launch is due every state[96] frames, but only while state[27] is 0 or
                        // a group is already under way.
                        if (state[82] >= state[96] && (state[27] == 0 || state[81] > 0)) {
                            state[82] = 0;
                            int phase = (state[66] + 4) % 4;
                            int splitting = 0;
                            if (phase == 2) {
                                splitting = 1;
                            }
                            int command = 1;
                            if (state[2] == -3) {
                                command = 14;
                            }
                            // state[81] counts members launched in this group; 12 means the group
                            // is done.
                            int column = state[81] / 2 + 7;
                            int partner = -1;
                            int member;
                            // When column 5 of the wave row is 0, rows state[80] and state[80]+1
                            // launch in pairs and state[81] advances by 2 per launch. Otherwise
                            // they alternate rows by state[81] % 2. column = state[81]/2 + 7, so
                            // counts 0..11 cover columns 7..12.
                            if (waves[11][state[80]][5] == 0) {
                                member = waves[11][state[80]][column];
                                partner = waves[11][state[80] + 1][column];
                                // On the splitting phase, after the first pair, the partner is set
                                // to fly offset from its member. The member is first raised one
                                // tile.
                                if (splitting == 1 && state[80] > 0) {
                                    if (enemies[member][4] > 0) {
                                        enemies[member][4] -= tileSize;
                                    }
                                    enemies[partner][26] = 1;
                                    enemies[partner][27] = enemies[partner][3];
                                    enemies[partner][28] = enemies[member][3];
                                    enemies[partner][29] = enemies[member][4];
                                }
                            } else {
                                member = waves[11][state[80] + state[81] % 2][column];
                            }
                            if (state[81] == 0) {
                                state[85] = 0;
                                if (state[2] == -2) {
                                    state[88] = 2 * stageTable[state[67]][4];
                                }
                                state[100] = 0;
                                // Counts the live enemies in both rows of this group. Kills and
                                // arrivals count it down (case -3, the end of homing, the end of
                                // path 14), and reaching 0 ends the group early via state -6 after
                                // state[99] frames.
                                for (int col = 7; col < waves[11][state[80]].length; col++) {
                                    if (enemies[waves[11][state[80]][col]][0] >= 0) {
                                        state[100]++;
                                    }
                                    if (enemies[waves[11][state[80] + 1][col]][0] >= 0) {
                                        state[100]++;
                                    }
                                }
                            }
                            state[81]++;
                            if (enemies[member][0] >= 0) {
                                enemies[member][2] = command;
                            } else {
                                // A dead member ends this group at once by forcing the count to
                                // 12.
                                state[81] = 12;
                            }
                            if (partner >= 0 && enemies[partner][0] >= 0) {
                                enemies[partner][2] = command;
                                state[81]++;
                            }
                            if (state[81] >= 12) {
                                state[81] = 0;
                                state[2] = -6;
                                state[62] = 121;
                                state[3] = state[83];
                                state[80] += 2;
                                // Rows are consumed two at a time. After the last pair, the next
                                // state is -1; if state[37] < 0, the extra enemy in slot 41 set up
                                // with the wave is launched too.
                                if (state[80] >= waves[11].length) {
                                    state[3] = -1;
                                    if (state[37] < 0 && command == 1) {
                                        enemies[41][2] = 1;
                                    }
                                }
                            }
                        }
                        break stageUpdate;
                    case -1:
                        if (state[27] == 0 && state[56] > 3 && state[55] < stageTable[state[67]][15] && state[58] == 0) {
                            // random.nextInt() % 2 is -1, 0 or 1, so the abs gives 0 or 1 as the
                            // side.
                            int side = Math.abs(random.nextInt() % 2);
                            int slot = 4 + side * 7;
                            if (state[97] <= 14 + stageTable[state[67]][12] && Math.abs(random.nextInt() % 2) == 0) {
                                slot = 20 + side * 9;
                            }
                            if (state[57] == -2) {
                                side = 0;
                                slot = 4;
                            } else if (state[57] == -1) {
                                side = 0;
                                slot = 20;
                            } else if (state[57] == 1 || state[57] == 0) {
                                if (state[37] < 0 && Math.abs(random.nextInt() % 5) != 0) {
                                    slot = 40;
                                } else {
                                    slot = 0 + side * 3;
                                }
                                if (state[101] != 0) {
                                    slot = state[101] - 1;
                                    state[101] = 0;
                                }
                            }
                            // Slots that are busy, of type 4, or randomly rejected (about 1 in 5)
                            // are skipped. If the walk passes 43 without a match, nothing is
                            // launched, but state[57] still advances below.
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
                                state[55]++;
                                switch (enemies[slot][0]) {
                                    case 2:
                                        {
                                            enemies[slot][19] = 5;
                                            int[] enemy = enemies[slot];
                                            enemy[8] = enemy[8];
                                            if (state[87] == 0 && state[97] <= 14 + stageTable[state[67]][12] && state[57] != -1
                                                    && state[66] >= 4 && state[98] == 0) {
                                                // Gives 0, 1, 2 for stages 4, 8, 12 and repeats from
                                                // stage 16. The value goes into entity[30] and later
                                                // picks type 8+entity[30] and a bonus of
                                                // 1000*(entity[30]+1). The check state[66] >= 4
                                                // keeps it from going negative.
                                                enemies[slot][30] = (state[66] / 4 - 1) % 3;
                                                enemies[slot][31] = 9;
                                                enemies[slot][2] = 9;
                                                state[98] = 1;
                                                state[84] = 0;
                                                playSound(19, 1);
                                            }
                                            break;
                                        }
                                    case 3:
                                        enemies[slot][19] = 2;
                                        if (state[87] == 0 && state[97] <= 10 + stageTable[state[67]][12] && state[57] != -2
                                                && state[66] >= 4 && state[98] == 0) {
                                            int foundFree = 0;
                                            // A type 3 only gets the special treatment when none
                                            // of slots 20..39 is sitting idle in formation.
                                            for (int n = 20; n < 40; n++) {
                                                if (enemies[n][2] == 0) {
                                                    foundFree = 1;
                                                    break;
                                                }
                                            }
                                            if (foundFree == 0) {
                                                enemies[slot][19] = 5;
                                                enemies[slot][30] = (state[66] / 4 - 1) % 3;
                                                enemies[slot][31] = 9;
                                                enemies[slot][2] = 9;
                                                state[98] = 1;
                                                state[84] = 0;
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
                                        state[55]--;
                                        break;
                                    default:
                                        if (state[57] == 1 && state[87] == 0 && state[37] == 0 && state[59] < 0) {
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
                                            state[55]++;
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
                                                state[55]++;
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
                            state[57] = (state[57] + 1) % 4;
                            state[56] = 0;
                        }
                        state[56]++;
                        break stageUpdate;
                    case 1:
                        if ((0x10 & state[18] & state[17]) != 0) {
                            startGame();
                            break;
                        }
                        if (state[65] > 0) {
                            if ((0x200 & state[18] & state[17]) != 0) {
                                state[66]++;
                            }
                            if ((0x400 & state[18] & state[17]) != 0) {
                                state[66] += 5;
                            }
                        }
                        break stageUpdate;
                    case 2:
                        if (state[62]-- <= 0) {
                            // Hands over to the other player when two are playing and either
                            // player two has not started yet or either player still has lives left
                            // (state[42] >= 0). Otherwise the board restarts for the same player.
                            if (playerCount > 1 && (playerTwoState == null || playerOneState[42] >= 0 || playerTwoState[42] >= 0)) {
                                state[2] = -6;
                                state[27] = 16;
                            } else {
                                resetPlayer();
                                beginTransition(40);
                                stopChannel(7);
                                loadSound(1);
                                playSound(1, 1);
                                state[64] = 0;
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
                    if (state[66] != 0 && state[66] != 31) {
                        state[66] += 4;
                    } else {
                        state[66] = 3;
                    }
                } else {
                    state[66]++;
                    if (state[66] - 1 > furthestStage) {
                        furthestStage = state[66] - 1;
                        saveRecords();
                    }
                }
                // Maps stage number to a stageTable row. Stages 1..31 use rows 0..30 through the
                // override below. Later stages cycle rows 27..30: stage 32 gives (32-1-31)%4 = 0,
                // row 27; stage 35 gives row 30; stage 36 gives row 27 again. Below stage 32 the
                // remainder can be negative, which is why the override must follow.
                state[67] = 27 + (state[66] - 1 - 31) % 4;
                if (state[66] - 1 < 31) {
                    state[67] = state[66] - 1;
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
                if (state[37] > 0) {
                    enemies[state[37]][0] = 4;
                    enemies[state[37]][2] = 0;
                    enemies[state[37]][6] = enemyTypes[4][0];
                    enemies[state[37]][3] = state[25] + tileSize;
                    enemies[state[37]][4] = state[24];
                }
                state[2] = -5;
                state[80] = 0;
                state[81] = 0;
                state[82] = 0;
                state[90] = 0;
                state[91] = 0;
                state[92] = 0;
                state[94] = -2;
                state[93] = 0;
                state[58] = 0;
                state[76] = 0;
                state[98] = 0;
                // A stage entered while state[27] is -6 shows the stage intro only if
                // needsStageIntro() says so; otherwise it goes straight to -5 after 30 frames.
                if (state[27] == -6) {
                    state[63] = -6;
                    state[2] = -6;
                    if (!needsStageIntro()) {
                        state[62] = 30;
                        state[3] = -5;
                        state[64] = 35;
                        break stageUpdate;
                    }
                    state[62] = 60;
                    state[3] = -9;
                    state[64] = 97;
                    break stageUpdate;
                }
            }
            // -6 here means the player enters the new stage in the holding state 15.
            if (state[27] == -6) {
                playerIntro = false;
                state[27] = 15;
                state[30] = enemyTypes[4][0];
            }
            if (state[27] == 0) {
                state[21] = 1;
                int pattern;
                if ((pattern = (state[66] + 4) % 4) < 3) {
                    state[28] = -2;
                    state[63] = -2;
                    state[83] = -2;
                    state[96] = 2;
                    state[57] = -2;
                    state[62] = 0;
                    state[2] = -11;
                    state[68] = -1;
                    if (stageTable[state[67]][13] > 0) {
                        state[96] = 2;
                    }
                    if (state[66] == 1) {
                        state[62] /= 4;
                    }
                    state[99] = 1;
                } else {
                    // Turns the phase-3 pattern into a per-stage index. Stage 4 gives 3 + 3/4 = 3,
                    // stage 8 gives 3 + 7/4 = 4, stage 31 gives 3 + 30/4 = 10, and stage 35 wraps
                    // to 3. The result therefore always stays below 11, the slot used for the
                    // working copy.
                    pattern += (state[66] - 1) % 31 / 4;
                    stopChannel(7);
                    loadSound(3);
                    playSound(3, 1);
                    state[28] = -3;
                    state[63] = -3;
                    state[64] = -1;
                    state[83] = -3;
                    // challengeTable is indexed from 0, so pattern 3 reads row 0. Its column 2
                    // lengthens the launch interval beyond the base of 2 frames.
                    state[96] = 2 + challengeTable[pattern - 3][2];
                    state[62] = 45;
                    state[3] = -11;
                    state[2] = -6;
                    state[84] = 0;
                    state[99] = 7;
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
                        if (stageTable[state[67]][13] > 0) {
                            entity[8] = 14;
                        }
                        if (state[66] == 2 && row <= 1 && col < 11) {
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
                            if (col >= 11 + stageTable[state[67]][5 + row / 2]) {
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
                        if (state[28] == -3) {
                            entity[8] = 1;
                        } else if (state[37] < 0 && row == waves[11].length - 2 && col == 11) {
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
        if (state[2] < 0) {
            if (state[61] > 0) {
                state[61]--;
            }
            playerUpdate: {
                switch (state[27]) {
                    case -5:
                        // Waits while anything is away from formation, but for no more than about
                        // 122 frames counted from state[49], which the explosion left at 0.
                        if (state[55] > 0 && state[49]++ <= 121) {
                            break playerUpdate;
                        }
                        if (state[37] > 0) {
                            entity = enemies[state[37]];
                            state[25] = entity[3];
                            state[26] = entity[4];
                            state[46] = 4;
                            state[29] = 0;
                            state[30] = enemyTypes[4][0];
                            state[37] = 0;
                            entity[2] = -4;
                            state[27] = 5;
                            state[105] = 36;
                        }
                        state[27] = 8;
                        state[50] = 45;
                        // With lives left, the code 15 goes into state[63] with a 45-frame
                        // countdown. In two-player games this only happens once one player is out.
                        if (state[42] > 0 && playerCount == 1 && !captureActive
                                || playerCount > 1 && state[42] > 0 && !captureActive && (playerOneState[42] < 0 || playerTwoState[42] < 0)) {
                            state[63] = 15;
                            state[64] = 45;
                        }
                        break playerUpdate;
                    case -3:
                        // With a joined ship, the hit one takes the other's place and is
                        // destroyed, and the survivor keeps playing. If the survivor ends up above
                        // the baseline state[24], it drops back to it in state 5.
                        if (state[37] > 0) {
                            entity = enemies[state[37]];
                            int oldX = state[25];
                            state[25] = entity[3];
                            entity[3] = oldX;
                            int oldY = state[26];
                            state[26] = entity[4];
                            entity[4] = oldY;
                            entity[2] = -3;
                            state[27] = 0;
                            if (state[26] < state[24]) {
                                state[27] = 5;
                                state[105] = 36;
                            }
                            break playerUpdate;
                        }
                        playSound(9, 1);
                        if (isVibrationOn()) {
                            vibrate();
                        }
                        state[27] = -2;
                        state[46] = 22;
                        state[30] = 22;
                        state[25] -= tileSize / 2;
                        state[26] -= tileSize / 2;
                        state[49] = 3;
                        state[21] = 0;
                        break playerUpdate;
                    case -2:
                        // Explosion frames 22..25 each last 4 frames (state[49] counts 3 down to
                        // 0), after which the wait in -5 follows.
                        if (state[49]-- <= 0) {
                            state[49] = 3;
                            state[30]++;
                            if (state[30] > 25) {
                                state[27] = -5;
                                state[30] = -1;
                                state[49] = 0;
                            }
                        }
                        break playerUpdate;
                    case 0:
                        if ((heldKeys & mapKeys(32784L)) != 0L || touchLeft || padLeft) {
                            state[25] -= state[47];
                            if ((heldKeys & mapKeys(32784L)) != 0L) {
                                targetX = state[25] + state[47];
                            }
                        }
                        // x is kept in 1..screenWidth - state[38] - 1, so a wide joined pair stops
                        // earlier at the right edge. targetX only follows key input, not touch or
                        // pad.
                        if (state[25] <= 0) {
                            state[25] = 1;
                        }
                        if ((heldKeys & mapKeys(65600L)) != 0L || touchRight || padRight) {
                            state[25] += state[47];
                            if ((heldKeys & mapKeys(65600L)) != 0L) {
                                targetX = state[25] + state[47];
                            }
                        }
                        if (state[25] > screenWidth - state[38] - 1) {
                            state[25] = screenWidth - state[38] - 1;
                        }
                        break playerUpdate;
                    case 5:
                        // Spins for state[105] frames, then descends 4 px per frame to state[24].
                        if (state[105]-- > 0) {
                            state[29] = (state[29] + 2) % 24 + 1;
                            state[30] = enemyTypes[4][0] + state[29];
                            break playerUpdate;
                        }
                        state[26] += 4;
                        state[30] = enemyTypes[4][0];
                        if (state[26] >= state[24]) {
                            state[26] = state[24];
                            state[27] = 15;
                        }
                        break playerUpdate;
                    case 8:
                        // If the capturing enemy is destroyed mid-capture, the player is released
                        // and drops back in state 5.
                        if (state[26] != state[24] && state[59] >= 0 && (enemies[state[59]][2] == -3 || enemies[state[59]][2] == -2)) {
                            state[46] = 4;
                            state[30] = enemyTypes[4][0];
                            state[27] = 5;
                            state[105] = 0;
                            state[29] = 0;
                            state[37] = 0;
                            state[58] = 1;
                            enemies[state[51]][2] = -4;
                            state[59] = -1;
                            stopSound(18);
                            break playerUpdate;
                        }
                        // state[50] is the delay before a lost life is taken. Below 0 lives
                        // (state[42] < 0) the game ends and the high score for the current
                        // gameMode is saved if it was beaten.
                        if (--state[50] < 0) {
                            state[42]--;
                            if (activePlayer == 1) {
                                playerOneState[42] = state[42];
                            } else {
                                playerTwoState[42] = state[42];
                            }
                            if (state[42] < 0) {
                                state[2] = -8;
                                state[62] = 45;
                                state[64] = state[62];
                                state[63] = -8;
                                state[27] = -4;
                                if (state[41] <= state[39]) {
                                    state[41] = state[39];
                                    switch (gameMode) {
                                        case 0:
                                            highScoreEasy = state[41];
                                            break;
                                        case 1:
                                            highScoreNormal = state[41];
                                            break;
                                        case 2:
                                            highScoreHard = state[41];
                                            break;
                                        default:
                                            break;
                                    }
                                    saveRecords();
                                }
                                state[66] = 0;
                            } else {
                                state[25] = state[23];
                                targetX = state[25] + tileSize / 2;
                                state[26] = state[24];
                                if (playerCount <= 1 || captureActive || playerOneState[42] < 0 || playerTwoState[42] < 0) {
                                    // This unlabelled break leaves only the switch, so the reset
                                    // after it puts the player straight back in play. With two
                                    // players both still alive and no capture, the code below
                                    // starts the handover slide instead.
                                    break;
                                }
                                state[27] = 18;
                                formationOffset = 0;
                                holdX = false;
                                holdY = false;
                                swayPending = true;
                                state[50] = 135;
                            }
                        }
                        break playerUpdate;
                    case 13:
                        // The player slides toward the captor at 9 px per frame, snapping when
                        // within 6. It then rises 6 px per frame until one tile below the captor.
                        // Once the spin frame is at most 3, the slot in state[51] becomes a type 5
                        // held in state 13.
                        if (enemies[state[59]][2] != -3 && enemies[state[59]][2] != -2) {
                            entity = enemies[state[59]];
                            if (state[25] != entity[3]) {
                                if (state[25] < entity[3]) {
                                    state[25] += 9;
                                } else {
                                    state[25] -= 9;
                                }
                                if (Math.abs(state[25] - entity[3]) <= 6) {
                                    state[25] = entity[3];
                                }
                                break playerUpdate;
                            }
                            state[29] = (state[29] + 2) % 24 + 1;
                            state[30] = enemyTypes[state[46]][0] + state[29];
                            if (state[26] <= entity[4] + tileSize) {
                                state[26] = entity[4] + tileSize;
                                state[46] = 5;
                                state[45] = 0;
                                if (state[29] <= 3) {
                                    state[30] = -1;
                                    state[27] = 8;
                                    state[50] = 106;
                                    (entity = enemies[state[51]])[2] = 13;
                                    entity[3] = state[25];
                                    entity[4] = state[26];
                                    entity[0] = 5;
                                    entity[6] = enemyTypes[5][0];
                                }
                                break playerUpdate;
                            }
                            state[26] -= 6;
                            break playerUpdate;
                        }
                        state[46] = 4;
                        state[30] = enemyTypes[4][0];
                        state[27] = 5;
                        state[105] = 0;
                        state[29] = 0;
                        state[37] = 0;
                        state[58] = 1;
                        state[59] = -1;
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
                            System.arraycopy(state, 0, playerOneState, 0, state.length);
                            if (state[39] > playerOneBest) {
                                playerOneBest = state[39];
                            }
                            if (!secondPlayerStarted) {
                                state[66] = startStage;
                                startGame();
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
                                System.arraycopy(playerTwoState, 0, state, 0, playerTwoState.length);
                                state[27] = 17;
                                formationOffset = -(screenHeight + screenHeight / 2) / 2 + (screenHeight + screenHeight / 2) / 45 / 2;
                                holdX = true;
                                holdY = true;
                                swayPending = true;
                                state[50] = 135;
                                if (state[42] >= 0) {
                                    state[63] = 15;
                                    state[64] = 180;
                                }
                                // A saved board still waiting at -5 is sent to -7 instead, which
                                // reruns the stage advance. Decrementing state[66] first keeps the
                                // stage number unchanged once that advance increments it.
                                if (state[2] == -5) {
                                    state[2] = -7;
                                    state[66]--;
                                }
                                prepareIntro();
                                // Marks the intro order as finished, so case -11 finds nothing
                                // left to introduce.
                                state[68] = introOrder.length;
                            }
                        } else {
                            activePlayer = 1;
                            for (int i = 0; i < enemies.length; i++) {
                                System.arraycopy(enemies[i], 0, playerTwoEnemies[i], 0, enemies[i].length);
                            }
                            System.arraycopy(state, 0, playerTwoState, 0, state.length);
                            if (state[39] > playerTwoBest) {
                                playerTwoBest = state[39];
                            }
                            for (int i = 0; i < enemies.length; i++) {
                                System.arraycopy(playerOneEnemies[i], 0, enemies[i], 0, playerOneEnemies[i].length);
                            }
                            System.arraycopy(playerOneState, 0, state, 0, playerOneState.length);
                            state[27] = 15;
                            state[27] = 17;
                            holdX = true;
                            holdY = true;
                            swayPending = true;
                            formationOffset = -(screenHeight + screenHeight / 2) / 2 + (screenHeight + screenHeight / 2) / 45 / 2;
                            state[50] = 135;
                            if (state[42] >= 0) {
                                state[63] = 15;
                                state[64] = 180;
                            }
                            if (state[2] == -5) {
                                state[2] = -7;
                                state[66]--;
                            }
                            prepareIntro();
                            state[68] = introOrder.length;
                        }
                        // state[41] is raised to the better of the two players' bests, never
                        // lowered.
                        if (state[41] < playerOneBest || state[41] < playerTwoBest) {
                            state[41] = playerOneBest > playerTwoBest ? playerOneBest : playerTwoBest;
                        }
                        for (int i = 0; i < enemyShots.length; i++) {
                            enemyShots[i][1] = -1;
                        }
                        break playerUpdate;
                    case 17:
                        if (--state[50] >= 0) {
                            if (activeCount == 0) {
                                formationOffset = 0;
                            }
                            if ((formationOffset += (screenHeight + screenHeight / 2) / 45 / 2) > 0) {
                                formationOffset = 0;
                            }
                            break playerUpdate;
                        }
                        state[27] = 19;
                        state[63] = 15;
                        state[64] = 45;
                        holdX = false;
                        holdY = false;
                        state[50] = 45;
                        break playerUpdate;
                    case 18:
                        if (--state[50] >= 0) {
                            // With no active enemies there is nothing to animate, so the wait is
                            // cut to 4 frames.
                            if (state[50] > 4 && activeCount == 0) {
                                state[50] = 4;
                            }
                            if (holdX && holdY) {
                                formationOffset -= (screenHeight + screenHeight / 2) / 45 / 2;
                                // Ends the slide early once the formation is more than half of 1.5
                                // screen heights above its place.
                                if (state[50] > 4 && formationOffset < -(screenHeight + screenHeight / 2) / 2) {
                                    state[50] = 4;
                                }
                            }
                            break playerUpdate;
                        }
                        formationOffset = 0;
                        holdX = false;
                        holdY = false;
                        state[27] = 16;
                        break playerUpdate;
                    case 19:
                        if (state[50] == 8) {
                            state[63] = 20;
                            state[64] = 8;
                        }
                        if (--state[50] < 0) {
                            state[27] = 15;
                        }
                        break playerUpdate;
                    default:
                        break playerUpdate;
                }
                // Only the plain breaks in case 15 and in case 8 reach this reset; every labelled
                // break jumps past it. It returns the player to normal play with speed 8 and the
                // base sprite.
                state[27] = 0;
                state[46] = 4;
                state[29] = 0;
                state[47] = 8;
                state[30] = enemyTypes[4][0];
                state[57] = -2;
                state[58] = 0;
                state[21] = 1;
                captureActive = false;
            }
            // two player shots, stored as x, y and direction triples
            for (int shot = 31; shot <= 34; shot += 3) {
                if (state[shot + 2] < 0) {
                    if (state[45] > 0 && (state[27] == 0 || state[27] == 13)) {
                        state[45] = 0;
                        state[43]++;
                        // >> binds looser than -, so this is (tileSize-4)/2; with tileSize 16 the
                        // shot starts 6 px in.
                        state[shot] = state[25] + (tileSize - 1 - 3 >> 1);
                        state[shot + 1] = state[26] - tileSize / 2;
                        // Spin frames 1..24 map to 8 shot directions: 0 is straight up, then
                        // clockwise 1 up-right through 7 up-left. Frames 12..14 and other unlisted
                        // values fire straight down.
                        switch (state[29]) {
                            case 0:
                            case 1:
                            case 2:
                            case 24:
                                state[shot + 2] = 0;
                                break;
                            case 3:
                            case 4:
                            case 5:
                                state[shot + 2] = 7;
                                break;
                            case 6:
                            case 7:
                            case 8:
                                state[shot + 2] = 6;
                                break;
                            case 9:
                            case 10:
                            case 11:
                                state[shot + 2] = 5;
                                break;
                            case 15:
                            case 16:
                            case 17:
                                state[shot + 2] = 3;
                                break;
                            case 18:
                            case 19:
                            case 20:
                                state[shot + 2] = 2;
                                break;
                            case 21:
                            case 22:
                            case 23:
                                state[shot + 2] = 1;
                                break;
                            default:
                                state[shot + 2] = 4;
                                break;
                        }
                        playSound(2, 1);
                    }
                } else {
                    if (state[shot + 2] == 0) {
                        // Upward shots are freed only once fully past the top, by the sprite
                        // height in shotSprites[1][4].
                        if (state[shot + 1] < -shotSprites[1][4]) {
                            state[shot] = -1;
                            state[shot + 1] = -1;
                            state[shot + 2] = -1;
                            continue;
                        }
                        state[shot + 1] -= 23;
                    } else {
                        if (state[shot + 1] > screenHeight || state[shot] < 0 || state[shot] > screenWidth) {
                            state[shot] = -1;
                            state[shot + 1] = -1;
                            state[shot + 2] = -1;
                            continue;
                        }
                        switch (state[shot + 2]) {
                            case 1:
                                state[shot] += 23;
                                state[shot + 1] -= 23;
                                break;
                            case 2:
                                state[shot] += 23;
                                break;
                            case 3:
                                state[shot] += 23;
                                state[shot + 1] += 23;
                                break;
                            case 4:
                                state[shot + 1] += 23;
                                break;
                            case 5:
                                state[shot] -= 23;
                                state[shot + 1] += 23;
                                break;
                            case 6:
                                state[shot] -= 23;
                                break;
                            case 7:
                                state[shot] -= 23;
                                state[shot + 1] -= 23;
                                break;
                            default:
                                break;
                        }
                    }
                    int hitY = -1;
                    for (int n = 0; n < enemies.length; n++) {
                        // The shot's hit box reaches 23 px below its y, the distance it moves per
                        // frame, so it cannot skip over an enemy. A second point tileSize-1 to the
                        // right is tested while state[38] exceeds tileSize. A type 5 at index n
                        // can only be hit once enemies[n-40] has left the active states.
                        if ((entity = enemies[n])[2] >= 0 && state[shot + 1] + 23 >= entity[4] + 2 && state[shot + 1] < entity[4] + tileSize - 2
                                && (state[shot] + 1 >= entity[3] + 2 && state[shot] + 1 < entity[3] + tileSize - 2 || state[38] > tileSize
                                && state[shot] + (tileSize - 1) + 1 >= entity[3] + 2 && state[shot] + (tileSize - 1) + 1 < entity[3] + tileSize - 2)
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
                                state[44]++;
                                switch (entity[0]) {
                                    case 0:
                                    case 10:
                                        playSound(12, 1);
                                        break;
                                    case 1:
                                        // A type 1 in slots 0..3 with an active partner at n+40
                                        // frees that partner: the partner becomes type 4 in state
                                        // -1 and is tracked in state[37], and it leaves the count
                                        // of diving enemies.
                                        if (n < 4 && enemies[n + 40][2] > 0) {
                                            playSound(8, 1);
                                            enemies[n + 40][0] = 4;
                                            enemies[n + 40][2] = -1;
                                            enemies[n + 40][6] = enemyTypes[4][0];
                                            state[52] = 0;
                                            state[53] = 18;
                                            state[37] = n + 40;
                                            state[55]--;
                                            state[58] = 1;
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
                                state[shot + 2] = -1;
                            }
                        }
                    }
                    if (state[shot + 2] < 0) {
                        state[shot] = -1;
                        state[shot + 1] = -1;
                    }
                }
            }
            state[45] = 0;
            // state[69] flips between 0 and 1 every 9 frames (state[70] runs 7 down to -1). It is
            // added to formation sprite frames as a two-frame animation.
            if (state[70]-- < 0) {
                state[70] = 7;
                state[69] ^= 1;
            }
            if (state[92]-- <= 0) {
                // State -2 sways the formation: state[93] moves 2 px per frame between -30 and
                // +30, with state[90] giving the direction. Once state[3] is -1 and the sway is
                // back at 0, it switches to state -1, where state[91] breathes 0..22 and back one
                // step per frame.
                switch (state[94]) {
                    case -2:
                        // Resetting state[92] to 0 makes this block run again next frame, so the
                        // sway and breathing advance every frame.
                        state[92] = 0;
                        if (state[3] == -1) {
                            if (state[93] == 0) {
                                state[94] = -1;
                                state[90] = 0;
                                break;
                            }
                            int[] stateRef = state;
                            stateRef[62] = stateRef[62];
                        }
                        if (state[90] == 0) {
                            state[93] += 2;
                            if (state[93] >= 30) {
                                state[93] = 30;
                                state[90]++;
                            }
                            break;
                        }
                        state[93] -= 2;
                        if (state[93] <= -30) {
                            state[93] = -30;
                            state[90]--;
                        }
                        break;
                    case -1:
                        state[92] = 0;
                        if (state[90] == 0) {
                            state[91]++;
                            if (state[91] == 22) {
                                state[90]++;
                            }
                            break;
                        }
                        state[91]--;
                        if (state[91] == 0) {
                            state[90]--;
                        }
                        break;
                    default:
                        break;
                }
            }
            // state[97] is rebuilt every frame as 40 minus the number of slots in state -5. Slots
            // 40 and above end in -4 instead (see case -2), so only slots 0..39 count.
            state[97] = 40;
            activeCount = 0;
            for (int index = 0; index < 64; index++) {
                (entity = enemies[index])[7] = 1;
                entity[25] = 0;
                if (entity[2] >= 0) {
                    activeCount++;
                }
                if (entity[2] <= 0) {
                    // The entity tracked in state[37] is handled apart from the others while it is
                    // inactive or attached.
                    if (state[37] == index && state[37] > 0) {
                        switch (entity[2]) {
                            case -3:
                                state[37] = 0;
                                // Losing the joined ship restores the single hit width of
                                // tileSize-1.
                                state[38] = tileSize - 1;
                                playSound(9, 1);
                                entity[2] = -2;
                                entity[6] = 22;
                                entity[3] -= tileSize / 2;
                                entity[4] -= tileSize / 2;
                                entity[10] = 3;
                                break;
                            case -1:
                                if (state[53]-- <= 0 && state[55] <= 0 && state[27] <= 0 && entity[6] - enemyTypes[4][0] <= 3
                                        || state[52]++ > 121) {
                                    state[55] = 0;
                                    entity[6] = enemyTypes[4][0];
                                    if (state[27] == 0) {
                                        state[27] = -4;
                                    }
                                    // Both ships meet at state[23]. The player sits at state[23]
                                    // minus ceil((tileSize-1)/2) and the entity at state[23] plus
                                    // floor((tileSize-1)/2). With tileSize 16 that is state[23]-8
                                    // and state[23]+7.
                                    if (state[25] == state[23] - ((tileSize - 1) / 2 + (tileSize - 1) % 2)
                                            && entity[3] == state[23] + (tileSize - 1) / 2) {
                                        entity[4] += 4;
                                        if (state[24] - entity[4] <= 4) {
                                            if (state[27] == -4) {
                                                entity[4] = state[24];
                                                entity[2] = 0;
                                                state[27] = 0;
                                                // Docking with the player idle (-4) joins the entity
                                                // and doubles the hit width state[38]. Otherwise the
                                                // entity is dropped and the player takes its x.
                                                state[38] <<= 1;
                                                state[3] = state[2];
                                                state[2] = -6;
                                                state[62] = 45;
                                            } else {
                                                state[27] = 15;
                                                state[37] = 0;
                                                state[25] = entity[3];
                                                state[26] = state[24];
                                                entity[2] = -4;
                                                entity[6] = -1;
                                            }
                                            stopSound(8);
                                            state[58] = 0;
                                        }
                                        break;
                                    }
                                    if (state[25] < state[23] - ((tileSize - 1) / 2 + (tileSize - 1) % 2)) {
                                        state[25] += 4;
                                    } else {
                                        state[25] -= 4;
                                    }
                                    if (Math.abs(state[23] - ((tileSize - 1) / 2 + (tileSize - 1) % 2) - state[25]) <= 4) {
                                        state[25] = state[23] - ((tileSize - 1) / 2 + (tileSize - 1) % 2);
                                        targetX = state[25] + tileSize / 2;
                                    }
                                    if (entity[3] < state[23] + (tileSize - 1) / 2) {
                                        entity[3] += 4;
                                    } else {
                                        entity[3] -= 4;
                                    }
                                    if (Math.abs(state[23] + (tileSize - 1) / 2 - entity[3]) <= 4) {
                                        entity[3] = state[23] + (tileSize - 1) / 2;
                                    }
                                    break;
                                }
                                // Spin frame cycle: (f+2)%24+1 steps 3, 6, ..., 24, then back to
                                // 3.
                                entity[6] = (entity[6] - enemyTypes[4][0] + 2) % 24 + 1 + enemyTypes[4][0];
                                break;
                            case 0:
                                // A joined ship is kept tileSize-1 to the right of the player.
                                entity[3] = state[25] + (tileSize - 1);
                                break;
                            default:
                                break;
                        }
                    } else {
                        switch (entity[2]) {
                            case -5:
                                state[97]--;
                                break;
                            case -4:
                                break;
                            case -3:
                                {
                                    int popup = -1;
                                    // state[40] keeps the score from before this kill.
                                    state[40] = state[39];
                                    // A state of 0 or 8 when hit scores column 1 of enemyTypes;
                                    // any other state scores column 2. The popup slot is only
                                    // searched for types 1 and 5 in that case, which is exactly
                                    // when cases 1 and 5 write it.
                                    if (entity[16] != 0 && entity[16] != 8) {
                                        state[39] += enemyTypes[entity[0]][2];
                                        if (entity[0] == 1 || entity[0] == 5) {
                                            do {
                                                popup++;
                                            } while (popup < popups.length && popups[popup][0] > 0);
                                        }
                                    } else {
                                        state[39] += enemyTypes[entity[0]][1];
                                    }
                                    switch (entity[0]) {
                                        case 1:
                                            if (entity[16] != 0 && entity[16] != 8) {
                                                state[39] += 800 * entity[24];
                                                popups[popup][0] = 30;
                                                // Adds 800 per escort and shows popup id 37+escorts.
                                                // Two escorts add 1600 and show popup 39.
                                                popups[popup][1] = (short) (37 + entity[24]);
                                                popups[popup][2] = (short) entity[3];
                                                popups[popup][3] = (short) entity[4];
                                            }
                                            // state[61] holds off all enemy fire for 63 frames; it
                                            // is counted down while state[2] < 0.
                                            state[61] = 63;
                                        // Case 1 has no break, so after its escort bonus it also
                                        // runs the default scoring.
                                        default:
                                            if (entity[16] == 14) {
                                                state[84]++;
                                                state[85]++;
                                                state[86] = index;
                                            } else {
                                                // Killing the enemy whose beam is running stops the
                                                // beam sound, unless the player is already being
                                                // captured.
                                                if (state[59] == index && state[27] != 13) {
                                                    state[59] = -1;
                                                    stopSound(15);
                                                }
                                                // Entities marked by entity[30], and escort copies
                                                // in slots 44+ that have a parent, count toward
                                                // state[84]. From the third kill on, each adds
                                                // 1000*(entity[30]+1): 1000, 2000 or 3000 for values
                                                // 0, 1, 2.
                                                if (entity[30] >= 0 || index >= 44 && entity[33] != 0) {
                                                    state[84]++;
                                                    if (state[84] >= 3) {
                                                        state[39] += 1000 * (entity[30] + 1);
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
                                            state[37] = 0;
                                            if (entity[16] != 0 && entity[16] != 8) {
                                                popups[popup][0] = 30;
                                                popups[popup][1] = 40;
                                                popups[popup][2] = (short) entity[3];
                                                popups[popup][3] = (short) entity[4];
                                            }
                                            break;
                                    }
                                    // entity[19] > 0 means the entity is counted in state[55], the
                                    // number away from formation, so the count is released once.
                                    if (entity[19] > 0) {
                                        state[55]--;
                                        entity[19] = 0;
                                    }
                                    if (state[100] > 0 && entity[16] != 0 && entity[16] != 4) {
                                        state[100]--;
                                        if (state[100] <= 0) {
                                            state[2] = -6;
                                            state[62] = state[99];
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
                                    // (state[93] * swayStart <= 0) with breathing at 0. y locks
                                    // once breathing reaches 0. formationOffset shifts the whole
                                    // formation vertically.
                                    if (state[27] == 18) {
                                        if (swayPending && state[93] != 0) {
                                            swayPending = false;
                                            swayStart = state[93];
                                        } else if (state[91] == 0 && state[93] * swayStart <= 0) {
                                            holdX = true;
                                        }
                                        if (holdX) {
                                            entity[3] = formation[index][1];
                                            break setX;
                                        }
                                    } else if (state[27] == 17) {
                                        if (formationOffset == 0) {
                                            if (swayPending && state[93] != 0) {
                                                swayPending = false;
                                                swayStart = state[93];
                                            } else if (state[91] == 0 && state[93] * swayStart <= 0) {
                                                holdX = false;
                                                if (!holdY && state[50] > 4) {
                                                    state[50] = 4;
                                                }
                                            }
                                        }
                                        if (holdX) {
                                            entity[3] = formation[index][1];
                                            break setX;
                                        }
                                    }
                                    // formation rows hold x,y pairs per expansion step: columns
                                    // 1+2*s and 2+2*s for s = state[91]. With s running to 22,
                                    // each row needs columns up to 46. state[93] adds the sideways
                                    // sway to x only.
                                    entity[3] = formation[index][1 + 2 * state[91]] + state[93];
                                }
                                setY: {
                                    if (state[27] == 18) {
                                        if (state[91] == 0) {
                                            holdY = true;
                                        }
                                        if (holdY) {
                                            entity[4] = formation[index][2];
                                            break setY;
                                        }
                                    } else if (state[27] == 17) {
                                        if (formationOffset == 0 && state[91] == 0) {
                                            holdY = false;
                                            if (!holdX && state[50] > 4) {
                                                state[50] = 4;
                                            }
                                        }
                                        if (holdY) {
                                            entity[4] = formation[index][2];
                                            break setY;
                                        }
                                    }
                                    entity[4] = formation[index][2 + 2 * state[91]];
                                }
                                if (state[27] == 18 || state[27] == 17) {
                                    entity[4] += formationOffset;
                                }
                                entity[6] = enemyTypes[entity[0]][0] + state[69];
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
                    // is in normal play (state[27] 0), using insets of a few pixels on each side.
                    if (entity[2] > 4 && entity[4] + tileSize - 2 >= state[26] + 6 && entity[4] + 2 < state[26] + tileSize - 3
                            && entity[3] + tileSize - 2 >= state[25] + 2 && entity[3] + 2 < state[25] + state[38] - 2 && state[27] == 0) {
                        if (state[25] + tileSize > entity[3]) {
                            state[27] = -3;
                        } else {
                            enemies[state[37]][2] = -3;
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
                                    state[52] = 0;
                                    state[53] = 18;
                                    state[37] = index + 40;
                                    state[55]--;
                                    state[58] = 1;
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
                    // (state[61]) and a random 4-in-5 pass. The counter state[103] counts every
                    // shot taken.
                    if (((entity[2] == 1 || entity[2] == 2) && state[88] > 0
                            || entity[21] > 0 && entity[4] < state[54] && entity[12] < state[89]) && state[61] <= 0
                            && random.nextInt() % 5 != 0 && (--entity[13] <= 0 && state[102] == 0)) {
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
                            if ((distance = Math.abs((aimX = state[25] + (screenHeight - state[26]) * (state[25] - entity[3]) / (state[26] - entity[4]))
                                    - entity[3])) == 0) {
                                distance = 1;
                            }
                            enemyShots[bulletSlot][3] = (short) (enemyShots[bulletSlot][2] / distance);
                            if (enemyShots[bulletSlot][3] == 0) {
                                enemyShots[bulletSlot][3] = 1;
                            }
                            enemyShots[bulletSlot][4] = (short) aimX;
                            state[88]--;
                            break;
                        }
                        entity[12]++;
                        entity[13] = 6;
                        state[103]++;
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
                                    entity[28] += paths[entity[9]][entity[10]][0];
                                    entity[29] += paths[entity[9]][entity[10]][1];
                                    if (++entity[10] >= paths[entity[9]].length) {
                                        entity[10] = -1;
                                        entity[2] = 2;
                                        break;
                                    }
                                }
                                if (entity[10] >= 0) {
                                    entity[6] = paths[entity[9]][entity[10]][2];
                                } else {
                                    entity[6] = paths[entity[9]][paths[entity[9]].length - 1][2];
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
                                entity[14] = state[25] + (screenHeight - state[26]) * (state[25] - entity[3]) / (state[26] - entity[4]);
                                entity[15] = screenHeight;
                                entity[16] = -4;
                                entity[18] = -1;
                                // Same revisit as above, so the homing step starts this frame.
                                index--;
                            }
                            break;
                        case 4:
                            entity[3] = formation[index][1 + 2 * state[91]] + state[93];
                            entity[4] = formation[index][2 + 2 * state[91]];
                            entity[6] = enemyTypes[entity[0]][0] + state[69];
                            entity[2] = 0;
                            // Speed on arrival depends on gameMode and the stageTable column 14
                            // flag: 3/5 normally, 5/7 with the flag.
                            if (gameMode > 1) {
                                entity[8] = 5;
                            } else {
                                entity[8] = 3;
                            }
                            if (stageTable[state[67]][14] > 0) {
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
                                    entity[14] = formation[index][1 + 2 * state[91]] + state[93];
                                    entity[15] = formation[index][2 + 2 * state[91]];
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
                                    if (state[100] > 0) {
                                        state[100]--;
                                        if (state[100] <= 0) {
                                            state[2] = -6;
                                            state[62] = state[99];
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
                                entity[3] = formation[index][1 + 2 * state[91]] + state[93];
                                entity[4] = formation[index][2 + 2 * state[91]] + state[93];
                                entity[6] = enemyTypes[entity[0]][0] + state[69];
                                if (index + 40 == state[51]) {
                                    state[51] = 0;
                                }
                            }
                            entity[11]--;
                            if (entity[11] >= 0 && (entity[19] == 6 || state[87] <= 0)) {
                                break;
                            }
                            entity[2] = entity[16];
                            break;
                        case 9:
                            entity[3] = formation[index][1 + 2 * state[91]] + state[93];
                            entity[4] = formation[index][2 + 2 * state[91]];
                            entity[6] = enemyTypes[entity[0]][0] + state[69];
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
                            entity[6] = enemyTypes[12][0] + state[69];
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
                                            if (state[98] == 1) {
                                                entity[20] = 7;
                                                entity[32] = 0;
                                            }
                                            entity[15] = enemyTypes[12][4];
                                            entity[14] = enemyTypes[12][3];
                                            if (formation[index][0] != 0) {
                                                int[] entityRef = entity;
                                                entityRef[14] = -entityRef[14];
                                            }
                                        } else {
                                            if (entity[19] == 1) {
                                                entity[14] = state[25] - entity[3];
                                            } else {
                                                entity[14] = enemyTypes[entity[0]][3];
                                                entity[14] += random.nextInt() % 9;
                                                if (formation[index][0] != 0) {
                                                    int[] entityRef = entity;
                                                    entityRef[14] = -entityRef[14];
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
                                            state[60] = 0;
                                            if (entity[14] <= 8) {
                                                entity[14] += sprites[4].frameWidth(44) / 2;
                                            }
                                            if (entity[14] >= screenWidth - 8 - tileSize) {
                                                entity[14] -= sprites[4].frameWidth(44) / 2;
                                            }
                                            entity[15] = state[26] - sprites[4].frameHeight(44);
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
                                            state[55]--;
                                            entity[2] = 5;
                                            entity[16] = -4;
                                            entity[17] = 13;
                                            entity[14] = entity[3];
                                            entity[15] = screenHeight;
                                            entity[18] = -1;
                                            entity[19] = 0;
                                            break;
                                        }
                                        // While state[87] is set and the player is in normal play,
                                        // the enemy loops through sub-stage 6 instead of returning
                                        // to formation.
                                        if (state[87] > 0 && state[27] == 0) {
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
                                        entity[14] = formation[index][1 + 2 * state[91]] + state[93];
                                        entity[15] = formation[index][2 + 2 * state[91]] + state[93];
                                        entity[18] = -1;
                                        entity[20]++;
                                        if (entity[19] < 5) {
                                            entity[3] = formation[index][1 + 2 * state[91]] + state[93];
                                            // The entity moves up by a screen plus a tile so it
                                            // re-enters from the top on its way back.
                                            entity[4] -= screenHeight + tileSize;
                                            entity[17] = 13;
                                        }
                                        break;
                                    case 3:
                                        entity[6] = enemyTypes[entity[0]][0] + 13;
                                        if (state[60] == 0) {
                                            state[59] = index;
                                            entity[13] = 22;
                                            playSound(15, 1);
                                        }
                                        entity[13]--;
                                        // The beam height eases in: each frame it covers the
                                        // remaining distance divided by the frames left in
                                        // entity[13].
                                        state[60] += (sprites[4].frameHeight(44) - state[60]) / entity[13];
                                        if (state[60] >= sprites[4].frameHeight(44)) {
                                            state[60] = sprites[4].frameHeight(44);
                                            entity[20]++;
                                            // Beam hold time, also scaled by 100/66: 66 becomes
                                            // 100 frames.
                                            entity[13] = stageTable[state[67]][11] * 100 / 66;
                                        }
                                        break;
                                    case 4:
                                        entity[6] = enemyTypes[entity[0]][0] + 13;
                                        entity[13]--;
                                        // The player is caught if its x overlaps the beam's width
                                        // centred on the enemy, and only while in normal play.
                                        if (state[27] == 0 && state[25] <= entity[3] + tileSize / 2 + sprites[4].frameWidth(44) / 2
                                                && state[25] + tileSize >= entity[3] + tileSize / 2 - sprites[4].frameWidth(44) / 2) {
                                            state[27] = 13;
                                            captureActive = true;
                                            state[51] = index + 40;
                                            state[37] = -1;
                                            state[21] = -1;
                                            stopSound(15);
                                            playSound(18, 1);
                                        }
                                        if (state[27] != 13 && (entity[13] <= 0 || state[27] == 8 || state[27] == -2)) {
                                            entity[13] = 22;
                                            entity[20]++;
                                        }
                                        break;
                                    case 5:
                                        entity[6] = enemyTypes[entity[0]][0] + 13;
                                        entity[13]--;
                                        // The beam shrinks by state[60]/entity[13] each frame. If
                                        // a capture happened (state[37] < 0), the enemy then waits
                                        // in state 8 and its slot is queued in state[101] for the
                                        // next launch.
                                        state[60] -= state[60] / entity[13];
                                        if (state[60] <= 0) {
                                            state[60] = 0;
                                            state[59] = -1;
                                            stopSound(15);
                                            stopSound(18);
                                            entity[20] = 2;
                                            entity[16] = 11;
                                            if (state[37] < 0) {
                                                entity[2] = 8;
                                                entity[11] = 45;
                                                entity[19] = 6;
                                                state[63] = 13;
                                                state[64] = 45;
                                                state[21] = 1;
                                                state[101] = index + 1;
                                                break;
                                            }
                                            entity[2] = 5;
                                            entity[17] = 13;
                                            entity[14] = entity[3];
                                            entity[15] = screenHeight;
                                            entity[18] = -1;
                                            if (state[87] > 0) {
                                                entity[19] = 3;
                                            }
                                        }
                                        break;
                                    case 6:
                                        entity[3] = formation[index][1 + 2 * state[91]] + state[93];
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
                                                state[98] = 2;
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
                                entity[3] = formation[index][1 + 2 * state[91]] + state[93];
                                entity[4] = formation[index][2 + 2 * state[91]] + state[93];
                                entity[6]++;
                                if (entity[6] - enemyTypes[entity[0]][0] > 24) {
                                    entity[6] = enemyTypes[entity[0]][0] + 1;
                                }
                                break;
                            }
                            // Back in formation; types 0 and 1 then wait in state 8 for stageTable
                            // column 10 frames.
                            state[55]--;
                            entity[19] = 0;
                            entity[2] = 0;
                            if (entity[0] == 0 || entity[0] == 1) {
                                entity[2] = 8;
                                entity[16] = 0;
                                entity[11] = stageTable[state[67]][10];
                                entity[24] = 0;
                            }
                            if (entity[0] == 2) {
                                int[] entityRef = entity;
                                entityRef[8] = entityRef[8];
                            }
                            break;
                        case 13:
                            entity[3] = tileSize != tileSize - 1 ? enemies[index - 40][3] + 1 : enemies[index - 40][3];
                            entity[4] = enemies[index - 40][4] + tileSize;
                            if (state[51] == 0) {
                                entity[2] = 5;
                                entity[8] = 4;
                                entity[16] = 0;
                                entity[17] = 0;
                                entity[3] = enemies[index - 40][3];
                                entity[14] = formation[index][1 + 2 * state[91]] + state[93];
                                entity[15] = formation[index][2 + 2 * state[91]] + state[93];
                                entity[18] = -1;
                            }
                            break;
                        case 14:
                            if (!followPath(entity)) {
                                entity[2] = -5;
                                entity[6] = -1;
                                if (state[100] > 0) {
                                    state[100]--;
                                    if (state[100] <= 0) {
                                        state[2] = -6;
                                        state[62] = state[99];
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
                    } else if (state[27] == 0 && enemyShots[i][1] + bulletSpeed >= state[26] + 6 && enemyShots[i][1] <= state[26] + tileSize - 3
                            && enemyShots[i][0] >= state[25] + 2 && enemyShots[i][0] + 3 <= state[25] + state[38] - 2) {
                        if (state[25] + (tileSize - 1) > enemyShots[i][0]) {
                            state[27] = -3;
                        } else {
                            enemies[state[37]][2] = -3;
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
            // state[87] is set. With nothing left, nothing diving, and the stage in state -1, the
            // stage ends via -6 into -7. Phase 3 stages go to -10 instead, with state[95] = -1 so
            // its tally starts.
            if (state[97] < stageTable[state[67]][12] && state[58] == 0) {
                if (state[97] <= 0 && state[2] == -1 && state[55] <= 0) {
                    state[2] = -6;
                    state[62] = 30;
                    state[3] = -7;
                    if ((state[66] + 4) % 4 == 3) {
                        state[3] = -10;
                        state[95] = -1;
                    }
                }
                state[87] = 1;
                // The shot counter state[103] only accumulates while exactly one enemy remains.
                // After 256 shots, state[102] stops all further enemy fire.
                if (state[97] != 1) {
                    state[103] = 0;
                    return;
                }
                if (state[103] >= 256) {
                    state[102] = 1;
                    return;
                }
            } else {
                // All eight enemies of a group counted gives a bonus of 100 times stageTable
                // column 16, for example 1000 for a value of 10. The matching popup id is shown at
                // the last kill's position.
                if (state[85] == 8) {
                    state[85] = 0;
                    int popupSlot = -1;
                    do {
                        popupSlot++;
                    } while (popupSlot < popups.length && popups[popupSlot][0] > 0);
                    popups[popupSlot][0] = 30;
                    popups[popupSlot][2] = (short) enemies[state[86]][3];
                    popups[popupSlot][3] = (short) enemies[state[86]][4];
                    switch (stageTable[state[67]][16]) {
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
                    state[39] += 100 * stageTable[state[67]][16];
                }
                // Chooses the shot limit column from how many enemies remain: 31..40 reads column
                // 3, 21..30 column 2, 11..20 column 1, and 1..10 column 0. The result caps
                // entity[12], the shots one enemy fires per dive.
                state[89] = stageTable[state[67]][0 + (state[97] - 1) / 10];
                state[87] = 0;
            }
        }
    }
}
