import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

/**
 * All game state is static, so every instance of this canvas draws and updates the same shared
 * game.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    private static int[] scrollSteps = {0, 7};

    private static int[] scrollLimits = {0, 20};

    private static int[] slotIndices;

    private static int activeChannel;

    private static boolean hasUrl;

    private static int cursorY;

    private static byte[] textData;

    private static short[] charWidths;

    private static byte[][][] levelGrid;

    private static short[][] pageNext;

    private static long[] frameTimes;

    private static int screenWidth;

    private static int screenHeight;

    private static SpriteAnimation[] sprites;

    private static int cellSize;

    private static int frameCounter;

    private static int footerHeight;

    private static boolean compactLayout;

    private static boolean initialized;

    private static int[] gameVars;

    private static int[][] enemySlots;

    private static short[][] enemyPathData;

    private static short[][] enemyBullets;

    private static short[][] bullets;

    private static int[][] starField;

    private static int[] eventQueue;

    private static short[][][] pathSegments;

    private static int gameMode;

    private static int activeSnapshot;

    // Modes: -1 star field, 0 loading bar, 3 option icons, 4 play field with overlays, 5 HUD
    private static void drawScreen(Graphics graphics, int mode) {
        // Any exception, such as an index past the end of eventQueue or enemySlots, ends this pass
        // without a message, and whatever was painted before it stays on screen.
        try {
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            int halfWidth = clipWidth >> 1;
            switch (mode) {

                case -1: {
                    // The scroll moves only on the pass where frameCounter is exactly 60. It moves
                    // 3 in the sign of gameVars[21], and a zero there leaves it still.
                    if (frameCounter == 60) {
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
                    if (isFxEnabled()) {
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
                            (screenHeight - sprites[16].getHeight(1) - sprites[16].getHeight(0) - 28 - cellSize + 4));
                    drawScreen(graphics, -1);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(0);
                    // A black strip sits behind the footer, one cell plus footerHeight tall.
                    graphics.fillRect(0, screenHeight - cellSize - footerHeight, screenWidth,
                            cellSize + footerHeight);
                    if (gameVars[2] != 0) {
                        graphics.setClip(0, sprites[16].getHeight(0), screenWidth, (screenHeight
                                - sprites[16].getHeight(1) - sprites[16].getHeight(0) - 28 - cellSize + 4));
                        for (int idx = 0; idx < enemyBullets.length; idx++) {
                            if (enemyBullets[idx][1] >= 0) {
                                sprites[4].paint(graphics, 0, 0 + enemyBullets[idx][0], enemyBullets[idx][1], 0);
                            }
                        }
                        // There are two objects, each stored as x, y, frame at gameVars[31..33]
                        // and gameVars[34..36]. A negative frame hides the object.
                        for (int idx = 31; idx <= 34; idx += 3) {
                            if (gameVars[idx + 2] >= 0) {
                                sprites[4].paint(graphics, 1 + gameVars[idx + 2], 0 + gameVars[idx],
                                        gameVars[idx + 1], 0);
                                // Frame 0 gets a second copy cellSize - 1 to the right while
                                // gameVars[38] exceeds cellSize.
                                if (gameVars[idx + 2] == 0 && gameVars[38] > cellSize) {
                                    sprites[4].paint(graphics, 1 + gameVars[idx + 2], 0 + gameVars[idx] + (cellSize - 1),
                                            gameVars[idx + 1], 0);
                                }
                            }
                        }
                        for (int idx = 0; idx < bullets.length; idx++) {
                            if (bullets[idx][0] >= 0) {
                                // The countdown in [0] runs here, once per paint, so lifetime
                                // depends on the repaint rate. A bullet at 0 is drawn one last
                                // time and becomes -1.
                                bullets[idx][0]--;
                                sprites[4].paint(graphics, bullets[idx][1], 0 + bullets[idx][2], bullets[idx][3], 0);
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
                            int[] slot = enemySlots[gameVars[59]];
                            // Frames 44, 45 and 46 cycle by gameVars[1], and all three are centred
                            // using the width of frame 44.
                            int digitFrame = (44 + gameVars[1] % 3);
                            // A clip height of gameVars[60] shows only the top part of the frame,
                            // so raising it reveals the sprite downward.
                            graphics.setClip(0 + slot[3] + cellSize / 2 - sprites[4].getWidth(44) / 2, slot[4] + cellSize - 1,
                                    sprites[4].getWidth(44), gameVars[60]);
                            sprites[4].paint(graphics, digitFrame,
                                    0 + slot[3] + cellSize / 2 - sprites[4].getWidth(44) / 2, slot[4] + cellSize - 1,
                                    0);
                            graphics.setClip(0, sprites[16].getHeight(0), screenWidth,
                                    (screenHeight - sprites[16].getHeight(1) - sprites[16].getHeight(0) - 28 - cellSize
                                            + 4));
                        }
                        // The loop walks from 63 down to 0, so lower slots are painted on top.
                        // enemySlots must hold at least 64 entries.
                        for (int idx = 63; idx >= 0; idx--) {
                            int[] slot;
                            if ((slot = enemySlots[idx])[7] > 0 && slot[6] >= 0) {
                                if (slot[2] == -2) {
                                    sprites[4].paint(graphics, slot[6], 0 + slot[3], slot[4], 0);
                                } else if (gameVars[27] != 16 && !initialized) {
                                    sprites[6].paint(graphics, slot[6], 0 + slot[3], slot[4], 0);
                                }
                            }
                            // The visible flag is reset after drawing. Outside compact layout, or
                            // when gameVars[2] is 2, a slot must be flagged again before each
                            // paint to appear.
                            if (compactLayout && gameVars[2] != 2) {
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
                                            setFrame(3);
                                            drawText(graphics,
                                                    decodeText(82) + " " + decodeText(83) + " 1000 " + decodeText(79),
                                                    screenWidth / 2, (screenHeight / 2) + footerHeight, 17);
                                        }

                                        case 2: {
                                            if (gameVars[95] == 2 && gameVars[64] / 3 % 2 == 1 || gameVars[95] > 2) {
                                                selectPage(0);
                                                setFrame(1);
                                                drawText(graphics, decodeText(80), screenWidth / 2, (screenHeight / 2) - footerHeight, 17);
                                            }
                                        }

                                        case 1: {
                                            selectPage(0);
                                            setFrame(2);
                                            // The value sits right of centre by half the width of
                                            // label 81. The label sits left by half of findIndex
                                            // of the same value string, keeping the pair around
                                            // the centre.
                                            drawText(graphics, " 40",
                                                    screenWidth / 2 + getTextLength(81) / 2, screenHeight / 2, 17);
                                            break;
                                        }

                                        default:
                                            break overlay;
                                    }
                                    selectPage(0);
                                    setFrame(2);
                                    drawText(graphics, decodeText(81), screenWidth / 2 - findIndex(" 40") / 2, screenHeight / 2, 17);
                                    break;
                                }
                                // This is the same staged reveal, with the counts taken from
                                // gameVars[84] and gameVars[85].
                                switch (gameVars[95]) {

                                    case 0:
                                        break;

                                    case 3: {
                                        selectPage(0);
                                        setFrame(2);
                                        drawText(graphics, " " + gameVars[85], screenWidth / 2 + getTextLength(83) / 2, screenHeight / 2 + footerHeight, 17);
                                    }

                                    case 2: {
                                        selectPage(0);
                                        setFrame(2);
                                        drawText(graphics, decodeText(83), screenWidth / 2 - findIndex(" " + gameVars[85]) / 2, screenHeight / 2 + footerHeight, 17);
                                    }

                                    case 1: {
                                        selectPage(0);
                                        setFrame(2);
                                        drawText(graphics, " " + gameVars[84], screenWidth / 2 + getTextLength(81) / 2, screenHeight / 2, 17);
                                        break;
                                    }

                                    default:
                                        break overlay;
                                }
                                selectPage(0);
                                setFrame(2);
                                drawText(graphics, decodeText(81), screenWidth / 2 - findIndex(" " + gameVars[84]) / 2, screenHeight / 2, 17);
                                break;
                            }

                            case -8: {
                                selectPage(0);
                                setFrame(2);
                                drawText(graphics, decodeText(64), screenWidth / 2, screenHeight / 2 - footerHeight, 17);
                                break;
                            }

                            case -6: {
                                // Above 45 only the snapshot line shows; otherwise only label 77
                                // with gameVars[66] shows.
                                if (gameVars[64] > 45) {
                                    selectPage(0);
                                    setFrame(2);
                                    drawText(graphics, decodeText(78) + " " + activeSnapshot, screenWidth / 2, screenHeight / 2 - footerHeight, 17);
                                    break;
                                }
                                selectPage(0);
                                setFrame(2);
                                drawText(graphics, decodeText(77) + " " + gameVars[66], screenWidth / 2, screenHeight / 2, 17);
                                break;
                            }

                            case -3: {
                                selectPage(0);
                                setFrame(2);
                                drawText(graphics, decodeText(76), screenWidth / 2, screenHeight / 2 - footerHeight, 17);
                                drawText(graphics, decodeText(77), screenWidth / 2, screenHeight / 2, 17);
                                break;
                            }

                            case -2: {
                                // When gameVars[66] is 1, the snapshot line is added above the
                                // count.
                                if (gameVars[66] == 1) {
                                    selectPage(0);
                                    setFrame(2);
                                    drawText(graphics, decodeText(78) + " " + activeSnapshot, screenWidth / 2, screenHeight / 2 - footerHeight, 17);
                                }
                                selectPage(0);
                                setFrame(2);
                                drawText(graphics, decodeText(77) + " " + gameVars[66], screenWidth / 2, screenHeight / 2, 17);
                                break;
                            }

                            case 13: {
                                selectPage(0);
                                setFrame(1);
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
                                    queueSound(7, 1);
                                }
                                break;
                            }

                            case 15: {
                                selectPage(0);
                                setFrame(2);
                                drawText(graphics, decodeText(63), screenWidth / 2, screenHeight / 2 - footerHeight, 17);
                                break;
                            }

                            case 20: {
                                selectPage(0);
                                setFrame(2);
                                drawText(graphics, decodeText(63), screenWidth / 2, screenHeight / 2 - footerHeight, 17);
                                drawText(graphics, decodeText(78) + " " + activeSnapshot, screenWidth / 2, screenHeight / 2, 17);
                                break;
                            }

                            default:
                                break;
                        }
                    }
                    drawScreen(graphics, (5));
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
                            queueSound(17, 1);
                        }
                    }
                    selectPage(0);
                    setFrame(1);
                    drawText(graphics, "" + activeSnapshot + decodeText(85), 0 + (getTextLength(85) << 1) / 3,
                            sprites[16].getHeight(0), 20);
                    selectPage(0);
                    setFrame(0);
                    drawText(graphics, "" + gameVars[39], 0 + (getTextLength(85) << 1) / 3, footerHeight + (sprites[16].getHeight(0)), 20);
                    if ((gameVars[37] >= 0 || clipHeight == 555)
                            && gameMode != 3
                            && gameVars[27] != 18 && gameVars[27] != 17 && gameVars[27] != 16) {
                        selectPage(0);
                        setFrame(1);
                        drawText(graphics, decodeText(42), screenWidth / 2, sprites[16].getHeight(0), 17);
                        selectPage(0);
                        setFrame(0);
                        // The best score shown is the larger of gameVars[41] and the current
                        // score.
                        if (gameVars[41] > gameVars[39]) {
                            drawText(graphics, "" + gameVars[41], screenWidth / 2, footerHeight + (sprites[16].getHeight(0)), 20);
                        } else {
                            drawText(graphics, "" + gameVars[39], screenWidth / 2, footerHeight + (sprites[16].getHeight(0)), 20);
                        }
                    }
                    // Option icons are drawn last, over the HUD.
                    drawScreen(graphics, (3));
                    int hudY = screenHeight - sprites[16].getHeight(1) - cellSize - 28 + 3;
                    graphics.setColor(16777215);
                    graphics.fillRect(0, hudY, screenWidth, 2);
                    int total;
                    total = 0;
                    // The width covers every icon plus a 1-pixel gap, so the row stays
                    // right-aligned to its full length.
                    for (int k = 0; k < eventQueue.length; k++) {
                        total += (sprites[4].getWidth(eventQueue[k])) + 1;
                    }
                    int x;
                    x = (screenWidth) - total;
                    // Only the first gameVars[68] icons are painted, but x still advances past
                    // each one. gameVars[68] must not exceed eventQueue.length.
                    for (int life = 0; life < gameVars[68]; life++) {
                        if (eventQueue[life] > 0) {
                            int y = screenHeight - sprites[16].getHeight(1) - sprites[4].getHeight(eventQueue[life]) - 14;
                            sprites[4].paint(graphics, eventQueue[life], x, y, 0);
                        }
                        x += (sprites[4].getWidth(eventQueue[life])) + 1;
                    }
                    int shotX = 1;
                    if (gameMode != 3) {
                        // At most 5 ship icons are shown, cellSize apart.
                        for (int shot = 0; shot < gameVars[42] && shot < 5; shot++) {
                            int shotY = screenHeight - sprites[16].getHeight(1) - cellSize - 14;
                            sprites[6].paint(graphics, 100, shotX, shotY, 0);
                            shotX += cellSize;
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
     * This moves state[3] and state[4] through state[8] segments of path state[9]; each segment
     * holds dx, dy and a frame offset. It returns false when state[9] is negative or the path runs
     * out. Running out sets state[10] to -1, so the next call restarts at segment 0. state[6] is
     * set only on success, and zero steps just refresh it.
     */
    private static boolean stepPath(final int[] state) {
        int steps = state[8];
        if (state[9] < 0) {
            return false;
        }
        if (state[10] < 0) {
            state[10] = 0;
        }
        while (steps-- > 0) {
            state[3] += pathSegments[state[9]][state[10]][0];
            state[4] += pathSegments[state[9]][state[10]][1];
            if (++state[10] >= pathSegments[state[9]].length) {
                state[10] = -1;
                return false;
            }
        }
        state[6] = enemyPathData[state[0]][0] + pathSegments[state[9]][state[10]][2];
        return true;
    }

    // Midpoint between b and c, interpolated from four neighbouring points (weights -1/16, 9/16, 9/16, -1/16)
    private static int collectPoint(Vector vector, int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy,
                                    int angle1, int angle2) {
        // Example: x values 0, 16, 32, 48 give (90000 + 180000 - 30000) / 10000 = 24. The sum
        // stays within int while every coordinate is below about 171000 in magnitude.
        int avgX = ((((ax * -625) + (bx * 5625) + (cx * 5625)) + (dx * -625))) / 10000;
        int avgY = ((((ay * -625) + (by * 5625) + (cy * 5625)) + (dy * -625))) / 10000;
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
        if ((delta = Math.abs(bx - avgX)) < Math.abs(by - avgY)) {
            delta = Math.abs(by - avgY);
        }
        if (delta >= gameVars[75] << 8) {
            vector.addElement(new int[]{avgX, avgY, angle});
        }
        return delta;
    }

    // Splits the count into icon frames by denomination (50, 30, 20, 10, 5, 1)
    private static void buildLifeIcons() {
        // The greedy split of 87 gives 50, 30, 5, 1, 1, that is frames 36, 35, 32, 31, 31. With
        // the cap at 250, the split never needs more than 11 icons, so 20 slots suffice. The last
        // value is 1, so tableIndex cannot run past the table. A count of zero or less leaves
        // eventQueue empty.
        final int[][] table = {
                {50, 36, 0},
                {30, 35, 0},
                {20, 34, 0},
                {10, 33, 0},
                {5, 32, 0},
                {1, 31, 0},
        };
        int lives;
        if ((lives = gameVars[66]) > 250) {
            lives = 250;
        }
        int[] icons = new int[20];
        int tableIndex = 0;
        int count = 0;
        while (lives > 0) {
            if (lives / table[tableIndex][0] > 0) {
                lives -= table[tableIndex][0];
                icons[count++] = table[tableIndex][1];
            } else {
                tableIndex++;
            }
        }
        eventQueue = new int[count];
        System.arraycopy(icons, 0, eventQueue, 0, count);
        // The HUD paints only the first gameVars[68] icons, so zero hides them all until that
        // count is raised.
        gameVars[68] = 0;
    }

}
