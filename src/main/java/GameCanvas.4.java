import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Frame loop driven by Display.callSerially; each run() handles one frame and reschedules itself
 * only while bit 1 of runFinished is set.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    private static int[] scrollSteps = {0, 7};
    private static int[] scrollLimits = {0, 20};
    private static String appVersion;
    private static int[] fileOffsets;
    private static int fileCount;
    private static int[] fileSizes;
    private static InputStream resourceStream;
    private static boolean exitRequested;
    // URL opened through platformRequest on the next frame
    private static String appName;
    private static String copyrightText;
    private static byte cursorFrame;
    private static byte letterSpacing;
    private static int lineHeight;
    private static int currentSpacing;
    private static int baseline;
    private static int pendingMessage;
    private static byte[] glyphTops;
    private static SpriteSheet colorSelector;
    private static int loadDepth;
    private static int level;
    private static int levelCount;
    private static byte[][] cachedText;
    private static int textIndex;
    private static byte[][] cachedBitmaps;
    private static short[] cacheHeader;
    private static int[] stringIndexes;
    private static int[] ammoCounts;
    private static boolean fullscreenReady;
    private static byte errorState;
    private static long elapsedMillis;
    private static boolean paused;
    private static boolean acquiring;
    private static Player[] players;
    private static InputStream[] playerStreams;
    private static int[] playerFlags;
    private static int[] playerLevels;
    private static byte currentSound;
    private static int pendingLevel;
    private static int queuedLevel;
    private static int queuedTrack;
    private static int pauseDelay;
    private static CanvasRunner gameLoop;
    private static int finishedSound;
    private static int musicEnabled;
    private static boolean loaderStarted;
    private static long heldKeys2;
    private static long keyBits;
    private static long pressedKeys;
    private static int activeKeyCount;
    private static long[] frameTimes;
    private static long releasedKeys;
    private static long justReleasedKeys;
    private static long heldKeys3;
    private static long lastTapTime;
    private static int pauseTimer;
    private static int inputMode;
    private static int frameCount;
    private static Display display;
    private static boolean frameLimited;
    private static long frameStart;
    private static long lastFrameStart;
    // bit flags, bit 2 marks the paused state
    private static int runFinished;
    private static int screenWidth;
    private static int screenHeight;
    public static short autoPauseMillis;
    private static Galaga midlet;
    private static boolean tooSmall;
    private static SpriteAnimation[] sprites;
    private static SpriteInstance world;
    private static int frameCounter;
    private static int nextState;
    private static int stateTimer;
    private static int menuOffset;
    private static int languageIndex;
    private static int[] menuTitles;
    private static int currentMenu;
    private static int[] historyCursors;
    private static int scrollLimit;
    private static int menuRows;
    private static int fontHeight;
    private static int footerHeight;
    private static int difficulty;
    private static boolean compactLayout;
    private static int loadStep;
    private static int lastStep;
    private static int eventCount;
    private static boolean duckHeld;
    private static boolean jumpHeld;
    private static boolean pausedB;
    private static boolean fireAltHeld;
    private static boolean pressC;
    private static boolean doubleShotActive;
    private static boolean magnetActive;
    private static boolean bombActive;
    private static int[] gameVars;
    private static int[][] starField;
    private static Random random;
    private static int gameMode;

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

        if (tooSmall) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(255, 255, 255);
            if (fullscreenReady) {
                // The message block is half the screen width, centred both ways; its height is the
                // line count times lineHeight.
                int textArea = screenWidth >> 1;
                int lineCount = getFrameCount(93, textArea);
                selectPage(0);
                colorSelector.setFrame(0);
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

        if ((runFinished & 2) == 0x2) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);
            selectPage(0);
            drawLines(g, 1, 5, 0, screenWidth - 10, screenHeight - 20, 0, 3);
            return;
        }

        switch (frameCounter) {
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
                if (world != null) {
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    if (world.sprite != null && world.frameIndex != -1) {
                        // positions are kept in fixed point with 10 fractional bits
                        int x = world.posX >> 10;
                        int y = world.posY >> 10;
                        SpriteAnimation sprite = world.sprite;
                        int frame = world.frameIndex;
                        sprite.paint(g, sprite.frameModules[frame][0], x + sprite.frameOffsetX[frame][0],
                                y + sprite.frameOffsetY[frame][0], 0 ^ sprite.frameFlags[frame][0]);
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
                    if (compactLayout) {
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
                    titleY = 1 + (screenHeight - 1 - footerHeight - listHeight - 12) / 2;
                    int overlap;
                    // On menu 6 the list is pushed down by however much its title would overlap
                    // the header sprite; missing header and footer sprites count as 10 and 1 px
                    // high.
                    if (currentMenu == 6 && (overlap = 1 + (sprites[12] == null ? 10 : sprites[12].heights[0]) + 2
                            - (1 + (screenHeight - 1 - footerHeight - listHeight - 12) / 2 - footerHeight - 24)) > 0) {
                        titleY += overlap;
                    }
                } else if (screenKind(currentMenu) == 1) {
                    titleY = 18 + fontHeight;
                } else if (scrollLimit > (screenHeight - (1 + (sprites[12] == null ? 10 : sprites[12].heights[0])) - footerHeight
                        - (sprites[10] == null ? 1 : sprites[10].heights[0]) - 4 - fontHeight - 12 - 10) / 60) {
                    titleY = 1 + (sprites[12] == null ? 10 : sprites[12].heights[0]) + 6 + (screenHeight
                            - (1 + (sprites[12] == null ? 10 : sprites[12].heights[0])) - footerHeight
                            - (sprites[10] == null ? 1 : sprites[10].heights[0]) - listHeight) / 2 - (sprites[14].heights[2] + 2);
                } else {
                    titleY = 1 + (sprites[12] == null ? 10 : sprites[12].heights[0]) + 6 + (screenHeight
                            - (1 + (sprites[12] == null ? 10 : sprites[12].heights[0])) - footerHeight
                            - (sprites[10] == null ? 1 : sprites[10].heights[0]) - listHeight) / 2;
                }

                // Menu 9 in mode 3 moves up one row when at least five rows fit, otherwise by half
                // the spare rows.
                if (currentMenu == 9 && gameMode == 3) {
                    if ((screenHeight - (1 + (sprites[12] == null ? 10 : sprites[12].heights[0])) - footerHeight
                            - (sprites[10] == null ? 1 : sprites[10].heights[0]) - 4 - fontHeight - 12 - 10) / 60 >= 5) {
                        titleY -= 60;
                    } else {
                        titleY -= ((screenHeight - (1 + (sprites[12] == null ? 10 : sprites[12].heights[0])) - footerHeight
                                - (sprites[10] == null ? 1 : sprites[10].heights[0]) - 4 - fontHeight - 12 - 10
                                - 2 * (sprites[14].heights[2] + 2)) / 60 - 2 - 1) * 60 / 2;
                    }
                }

                int titleText = menuTitles[1];
                drawMenuItems(g);
                if (screenKind(currentMenu) == 3) {
                    drawItemFrame(g, 5614165, 8947848, 0, 0);
                } else {
                    drawItemFrame(g, 2250018, 2250018, 2237013, 16750848);
                }

                // title
                if (titleText != 91) {
                    if (screenKind(currentMenu) == 3) {
                        selectPage(0);
                        colorSelector.setFrame(0);
                        // Kind 3 draws its title with page 0 and colour frame 0, 12 px higher than
                        // the list.
                        titleY -= 12;
                    } else {
                        selectPage(1);
                    }

                    drawLines(g, titleText, 1, 0, screenWidth - 2, titleY, 0, 33);
                }

                switch (screenKind(currentMenu)) {
                    case 0:
                        drawPanelBorder(g);
                        break;
                    case 1:
                        drawOverlay(g);
                        break;
                    case 2:
                        drawOverlay(g);
                        break;
                    case 3:
                        drawPanelBorder(g);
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

            // While paused the loop only polls every 100 ms; frameCount 3 resumes and clears all
            // held action flags.
            if ((runFinished & 2) == 0x2) {
                Thread.sleep(100L);
                if (frameCount == 3) {
                    if ((runFinished & 2) == 0x2) {
                        resetInput();
                        System.gc();
                        resumeAfterPause();
                        System.gc();

                        duckHeld = false;
                        jumpHeld = false;
                        pausedB = false;
                        fireAltHeld = false;
                        pressC = false;
                        doubleShotActive = false;
                        magnetActive = false;
                        bombActive = false;

                        runFinished = 1;
                        // Sets bit 1 (running) and bit 4 (pausing allowed) and clears the paused
                        // bit.
                        runFinished = 5;
                        updateElapsedTime();
                    }

                    updateElapsedTime();
                }

                repaint();
                display.callSerially(SerialCallback.instance);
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
                && (runFinished & 4) == 0x4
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
        if (keyBits != 0L || System.currentTimeMillis() - lastTapTime > 300L) {
            heldKeys3 |= heldKeys2;
            lastTapTime = System.currentTimeMillis();
        }

        // Skip processing for a while
        if (pauseTimer > 0) {
            pauseTimer--;
            heldKeys2 = 0L;
            keyBits = 0L;
            justReleasedKeys = 0L;
            if (pauseTimer == 0) {
                resetInput();
            }
        }

        lastFrameStart = frameStart;

        pressedKeys = keyBits;
        keyBits = 0L;

        for (int bitIdx = 0; bitIdx < activeKeyCount; bitIdx++) {
            if ((pressedKeys & 1 << bitIdx) != 0L) {
                if (0L - frameTimes[bitIdx] < 15L) {
                    releasedKeys |= (long) (1 << bitIdx);
                }
                frameTimes[bitIdx] = 0L;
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
        } else if ((runFinished & 2) != 0x2 && !tooSmall) {
            long frameDelta = timeSinceLastFrame;
            try {
                updateInput();
                eventCount = 0;

                switch (frameCounter) {
                    case 0:
                        requestState(10);
                        break;

                    case 10:
                        if (stepState()) {
                            int index = languageIndex;
                            if (historyCursors[0] != -1 && 0 == ammoCounts[stringIndexes[index]]) {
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
                                        cachedBitmaps[id] = null;
                                        int j;
                                        if ((j = indexOfId(id)) > 0) {
                                            cachedText[j] = null;
                                        }
                                        freeSlot(findLineSlot(id, false));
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
                            stateTimer = (int) ((long) stateTimer + frameDelta);
                        }
                        if (stateTimer > 3000) {
                            stateTimer = 0;
                            stateFinished = true;
                        }
                        if (stateFinished) {
                            world = null;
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
                        if (--menuOffset <= -10) {
                            menuOffset = 10;
                        }
                        if (frameCount == 3) {
                            // -1 hides the prompt while the menu opens.
                            menuOffset = -1;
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
                if (nextState != frameCounter) {
                    switch (frameCounter = nextState) {
                        case 10:
                            loadStep = 0;
                            lastStep = 10;
                            requestState(10);
                            break;

                        case 20: {
                            loadTextAssets("s", scrollLimits);
                            byte[] spriteData = readSpriteBytes(0);
                            sprites[0] = new SpriteAnimation();
                            sprites[0].load(spriteData, 0);
                            byte[] imageData = readSpriteBytes(1);
                            sprites[0].loadImage(imageData, 0, true);
                            loadSpriteTables();
                            world = new SpriteInstance(sprites[0]);
                            // Starts the splash at frame 0, centred on screen in 10-bit fixed
                            // point.
                            if (world.frameIndex != 0) {
                                world.frameIndex = 0;
                            }
                            int centerX = screenWidth >> 1;
                            int centerY = screenHeight >> 1;
                            world.posX = centerX << 10;
                            world.posY = centerY << 10;
                            break;
                        }

                        case 40:
                            menuOffset = 0;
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
        if ((runFinished & 8) == 0x8) {
            while ((runFinished & 2) != 0x2) {
                try {
                    Thread.sleep(1L);
                } catch (Exception ignored) {
                }
            }
        }

        if (appName != null) {
            String url = appName;
            // Cleared first so the request is made only once; the next frame then quits.
            appName = null;
            try {
                midlet.platformRequest(url);
                Thread.sleep(500L);
                exitRequested = true;
            } catch (Exception ignored) {
            }
        }

        if ((runFinished & 1) == 0x1) {
            repaint();

            display.callSerially(SerialCallback.instance);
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
        if ((runFinished & 4) == 0x4 && fullscreenReady) {
            if ((runFinished & 1) == 0x1 && (runFinished & 2) != 0x2 && (runFinished & 8) != 0x8) {
                // The paused bit is set before waiting, so any acquisition in progress can finish
                // without a new one being accepted.
                runFinished |= 0x2;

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
                    if (currentSound >= 0) {
                        if ((queuedLevel = playerLevels[currentSound]) > 0) {
                            --queuedLevel;
                        }

                        pendingLevel = playerFlags[currentSound];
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
        if ((runFinished & 1) == 0x1) {
            if (loaderStarted) {
                stopAllPlayers();
            }

            runFinished = 0;
        }
    }

    private static void updateScreenSize(int width, int height) {
        tooSmall = false;
        screenWidth = width;
        screenHeight = height;
        // Only 360x640 is accepted; any other size shows the rotate message and pauses, and
        // returning to 360x640 clears it.
        if (screenWidth != 360 || screenHeight != 640) {
            tooSmall = true;
            pauseGame();
        }
    }

    protected final void sizeChanged(int width, int height) {
        updateScreenSize(width, height);
    }

    private static void requestState(int nState) {
        // Requesting the current state has no effect.
        if (nState != frameCounter) {
            nextState = nState;
        }
    }

    public final void playerUpdate(Player player, String event, Object data) {
        // Strings are compared by reference, which matches only when the event string is the
        // interned constant.
        if (event == "endOfMedia") {
            try {
                int i;
                for (i = 0; i < 14 && players[i] != player; ++i) {
                }

                // playerLevels counts remaining plays; the slot is recorded as finished only while
                // plays remain.
                if (playerLevels[i] != 0) {
                    --playerLevels[i];

                    if (playerLevels[i] != 0) {
                        finishedSound = i;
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

        if (event == PlayerListener.DEVICE_AVAILABLE && (runFinished & 2) != 0x2) {
            resumeAfterPause();
        }
    }

    private static void drawTitleScreen(Graphics g, boolean drawNonselectable) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);

        // draw space: stars blink depending on their column parity
        Graphics g2d = g;
        // The blink phase advances 3 per frame, so bit 8 of y plus phase flips about every 3
        // frames; odd and even columns show in opposite phases.
        gameVars[22] += 3;

        for (int i = 0; i < starField.length; ++i) {
            if ((starField[i][0] & 1) != 0 && (starField[i][1] + gameVars[22] & 8) != 0
                    || (starField[i][0] & 1) == 0 && (starField[i][1] + gameVars[22] & 8) == 0) {
                // gameVars[20] scrolls the field vertically, wrapped to the screen height.
                int yPos = (starField[i][1] + gameVars[20]) % screenHeight;
                g2d.setColor(starField[i][2]);
                g2d.drawLine(starField[i][0], yPos, starField[i][0], yPos);
            }
        }

        sprites[10].paint(g, 0, screenWidth >> 1, screenHeight - footerHeight, 0);
        sprites[12].paint(g, 0, screenWidth >> 1, 0, 0);

        // Centres sprites[8] between the header and the footer; footerHeight is subtracted twice.
        int menuDiffYLocation = (screenHeight - 2 * footerHeight - sprites[10].heights[0] - sprites[12].heights[0] - sprites[8].heights[0]) / 2;

        sprites[8].paint(g, 0, screenWidth >> 1, sprites[12].heights[0] + menuDiffYLocation, 0);

        selectPage(0);
        colorSelector.setFrame(0);
        // The prompt text blinks with menuOffset.
        if (drawNonselectable && menuOffset > 0) {
            drawLines(g, 0, 1, 0, screenWidth - 2, screenHeight - sprites[10].heights[0] - footerHeight, 0, 33);
        }
    }

    private static void moveSelection(boolean plusOne) {
        boolean endLoop = false;

        // values 1 and 3 are skipped
        while (!endLoop) {
            if (plusOne) {
                if (++difficulty > 3) {
                    difficulty = 0;
                }
            } else if (--difficulty < 0) {
                difficulty = 3;
            }

            endLoop = true;
            if (difficulty == 1) {
                endLoop = false;
            }

            if (difficulty == 3) {
                endLoop = false;
            }
        }

        updateDifficulty();
    }

    private static void setSelection(int newValue) {
        difficulty = newValue;
        // Nonzero values move up by one, so 1 becomes 2, matching the values moveSelection keeps.
        if (newValue != 0) {
            difficulty++;
        }
        updateDifficulty();
    }
}
