import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    private static int[] scrollSteps = {0, 7};
    private static int[] scrollLimits = {0, 20};
    private static int selectedIndex = 0;
    private static int loadDepth = 0;
    private static int[] counters;
    private static byte[] textData;
    private static SpriteSheet colorSelector;
    private static int screenWidth;
    private static int screenHeight;
    private static SpriteAnimation[] sprites;
    private static int frameCounter;
    private static int footerHeight;
    private static boolean compactLayout;
    private static int controlMode;
    private static int centerX;
    private static boolean pausedB;

    private static boolean doubleShotActive;
    private static boolean pressC;
    private static boolean magnetActive;
    private static boolean bombActive;
    private static int[] gameVars;
    private static Font font;


    /**
     * Clears the screen, draws the content for the current state in gameVars[2], then draws the
     * soft-key bars and controls. Nothing is drawn in state 8.
     */
    private static void drawScreen(Graphics g) {
        if (gameVars[2] == 8) {
            return;
        }
        // Only on frame 60, queue a region covering the play area between the top bar (frame 0
        // height) and the bottom bar (frame 1 height).
        if (frameCounter == 60) {
            queueEvent(0, sprites[16].heights[0], screenWidth, (screenHeight - sprites[16].heights[1]) - sprites[16].heights[0], 0L, -3);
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
        g.setFont(font);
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
                int width2 = measureLineWidth(getCompiledText(74));
                if (maxWidth < width2) {
                    maxWidth = width2;
                }
                int width3 = measureLineWidth(getCompiledText(75));
                if (maxWidth < width3) {
                    maxWidth = width3;
                }
                int valueX = labelX + maxWidth;
                selectPage(0);
                colorSelector.setFrame(1);
                drawText(g, decodeText(72), screenWidth / 2, ((screenHeight / 2) - (2 * footerHeight)), 17);
                selectPage(0);
                colorSelector.setFrame(3);
                drawText(g, decodeText(73), labelX, ((screenHeight / 2) - footerHeight), 20);
                drawText(g, "   " + gameVars[43], valueX, ((screenHeight / 2) - footerHeight), 20);
                drawText(g, decodeText(74), labelX, screenHeight / 2, 20);
                drawText(g, "   " + gameVars[44], valueX, screenHeight / 2, 20);
                String percentText = "";
                selectPage(0);
                colorSelector.setFrame(0);
                // Guards the division when gameVars[43] is zero. Multiplying before dividing keeps
                // integer precision: 7 * 100 / 20 gives 35%.
                if (gameVars[44] == 0 || gameVars[43] == 0) {
                    percentText = "0%";
                } else {
                    percentText = String.valueOf(percentText) + ((gameVars[44] * 100) / gameVars[43]) + "%";
                }
                drawText(g, decodeText(75), labelX, ((screenHeight / 2) + footerHeight), 20);
                drawText(g, "   " + percentText, valueX, ((screenHeight / 2) + footerHeight), 20);
                break;
        }
        drawLayer(g, 4);
        // Soft-key bar at the top and bottom of the screen
        int i = (screenWidth - sprites[16].widths[1]) / 2;
        int i2 = sprites[16].heights[1];
        int i3 = (screenWidth - sprites[14].widths[12]) / 2;
        int i4 = (sprites[16].heights[0] - sprites[14].heights[12]) / 2;
        g.setColor(0);
        g.fillRect(0, screenHeight - i2, screenWidth, i2);
        sprites[16].paint(g, 0, i, 0, 0);
        sprites[16].paint(g, 1, i, screenHeight - i2, 0);
        int i5 = compactLayout ? 11 : 12;
        sprites[14].paint(g, i5, i3, i4, 0);
        if (!compactLayout) {
            queueDefaultEvent(i3, i4, sprites[14].widths[12], sprites[14].heights[12], 4096L);
        }
        if (controlMode != 2) {
            // Each button is centred vertically within the bottom bar using its own frame height.
            int i6 = (screenHeight - sprites[16].heights[1]) + ((sprites[16].heights[1] - sprites[14].heights[5]) / 2);
            int i7 = (screenHeight - sprites[16].heights[1]) + ((sprites[16].heights[1] - sprites[14].heights[13]) / 2);
            int i8 = (screenHeight - sprites[16].heights[1]) + ((sprites[16].heights[1] - sprites[14].heights[9]) / 2);
            int i9 = 5;
            int i10 = 7;
            int i11 = 9;
            int i12 = 15;
            int i13 = 13;
            // Use the highlighted frame for the button currently held
            if (!compactLayout) {
                // This is an else-if chain, so at most one button is highlighted. Priority runs
                // from pausedB down to bombActive.
                if (pausedB) {
                    i9 = 6;
                } else if (doubleShotActive) {
                    i10 = 8;
                } else if (pressC) {
                    i11 = 10;
                } else if (magnetActive) {
                    i13 = 14;
                } else if (bombActive) {
                    i12 = 16;
                }
            }
            sprites[14].paint(g, i9, i, i6, 0);
            sprites[14].paint(g, i10, i + sprites[14].widths[5] + 5, i6, 0);
            sprites[14].paint(g, i12, (screenWidth - sprites[14].widths[15]) - i, i7, 0);
            sprites[14].paint(g, i11, ((screenWidth - sprites[14].widths[9]) - ((sprites[14].widths[15] * 2) / 3)) - i - 1, i8, 0);
            sprites[14].paint(g, i13, ((screenWidth - sprites[14].widths[9]) - ((sprites[14].widths[15] * 4) / 3)) - i + 1, i7, 0);
            if (!compactLayout) {
                // Touch regions span the full bar height rather than the icon height. Some regions
                // OR two flags together so that one press reports both.
                queueEvent(i, screenHeight - i2, sprites[14].widths[5], i2, 32784L, -5);
                queueEvent((sprites[14].widths[5] + i) + 5, screenHeight - i2, sprites[14].widths[7], i2, 65600L, -5);
                queueEvent((screenWidth - i) - sprites[14].widths[15], screenHeight - i2, sprites[14].widths[15] + i, i2, 16416L | 65600L, -5);
                queueEvent(((screenWidth - sprites[14].widths[9]) - (sprites[14].widths[15] / 3)) - i + 1, screenHeight - i2, sprites[14].widths[9] - (sprites[14].widths[15] / 3) - i, i2, 16416L, -5);
                queueEvent(((screenWidth - sprites[14].widths[9]) - ((sprites[14].widths[15] * 4) / 3)) - (i * 2) + 1, screenHeight - i2, sprites[14].widths[15] + i, i2, 16416L | 32784L, -5);
                return;
            }
            return;
        }
        // In control mode 2, a slider replaces the buttons. The marker follows centerX but stays
        // within the bar.
        if (!compactLayout) {
            queueEvent((screenWidth - sprites[18].widths[1]) / 2, screenHeight - i2, sprites[18].widths[1], i2, 0L, -4);
        }
        sprites[18].paint(g, 1, (screenWidth - sprites[18].widths[1]) / 2, (screenHeight - (i2 / 2)) - (sprites[18].heights[1] / 2), 0);
        // Clamp the marker position to the bar
        int screenWidth3 = (screenWidth - sprites[18].widths[1]) / 2;
        if (screenWidth3 > centerX) {
            screenWidth3 = (screenWidth - sprites[18].widths[1]) / 2;
        } else if (sprites[18].widths[1] + ((screenWidth - sprites[18].widths[1]) / 2) < centerX) {
            screenWidth3 = sprites[18].widths[1] + ((screenWidth - sprites[18].widths[1]) / 2);
        } else {
            screenWidth3 = centerX;
        }
        sprites[18].paint(g, 0, screenWidth3, (screenHeight - (i2 / 2)) - (sprites[18].heights[0] / 2), 0);
    }
}
