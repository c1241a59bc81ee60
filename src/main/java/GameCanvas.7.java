import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * All state is static, so it is shared by every instance of this canvas. The loader and touch
 * handler below communicate only through these fields.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    private static int[] imagePackRange = {0, 7};
    private static int[] spritePackRange = {0, 20};
    private static int gameState;
    private static int[] values;
    private static boolean hasInfoUrl;
    private static String infoText;
    private static String infoUrl;
    private static int currentHeight;
    private static int screenWidth;
    private static int screenHeight;
    private static int centerX;
    private static int centerY;
    private static int level;
    private static int lives;
    private static int[] soundSlots;
    private static int score;
    private static CanvasRunner runner;
    private static int hiScore;
    private static boolean running;
    private static long pressedKeys;
    private static long latchedKeys;
    private static int touchLock;
    private static int touchX;
    private static int touchY;
    private static int touchAction;
    private static Galaga midlet;
    private static SpriteAnimation[] sprites;
    private static int playerWidth;
    private static int[][] menuItems;
    private static int savedStage;
    private static int menuId;
    private static int menuSelection;
    private static int page1Height;
    private static int page0Height;
    private static int rowHeight;
    private static int loadStep;
    private static int loadStepCount;
    private static int[] hotspotX;
    private static int[] hotspotY;
    private static int[] hotspotW;
    private static int[] hotspotH;
    private static long[] hotspotKeys;
    private static int[] hotspotTarget;
    private static int hotspotCount;
    private static int lastTouchAction;
    private static int selectDelay;
    private static int activeHotspot;
    private static int dragStartX;
    private static long dragStartTime;
    private static boolean dragging;
    private static boolean scrolling;
    private static boolean scrolled;
    private static int scrollRows;
    private static int scrollStartY;
    private static int scrollLastY;
    private static boolean moveLeft;
    private static boolean moveRight;
    private static boolean fire;
    private static boolean touchLeft;
    private static boolean touchRight;
    private static boolean touchCenter;
    private static int controlMode;
    private static int targetX;
    private static long holdStartTime;
    private static boolean holding;
    private static boolean holdLeft;
    private static boolean holdConsumed;
    private static boolean keyLeft;
    private static boolean keyRight;
    private static boolean keyCenter;
    private static boolean keyLeftCenter;
    private static boolean keyRightCenter;
    private static int[] layout;
    private static int savedScore;
    private static int savedLevel;
    private static int savedLives;
    private static int savedHiScore;

    // Runs one loading step per call; returns true once every step has run.
    private static boolean loadNext() {
        switch (loadStep) {
        case 0:
            // This is set before the runner thread starts, so the thread sees running as true from
            // its first check.
            running = true;

            // All 14 sound slots start at -1, so none holds a value until one is assigned.
            for (int slot = 0; slot < 14; ++slot) {
                soundSlots[slot] = -1;
            }

            runner = new CanvasRunner();
            new Thread(runner).start();
            break;
        case 1:
            initText();
            loadPage(0);
            selectPage(0);
            // currentHeight is read only after selectPage, so each height belongs to the page just
            // selected. rowHeight copies page 0 and is later used as a divisor when scrolling, so
            // it must not be zero.
            rowHeight = currentHeight;
            page0Height = currentHeight;
            loadPage(1);
            selectPage(1);
            page1Height = currentHeight;
            break;
        case 2:
            initResources();
            break;
        case 3:
            try {
                // getAppProperty returns null when the attribute is absent. trim then throws, and
                // the catch leaves hasInfoUrl false. A value of only blanks trims to empty and is
                // also treated as absent.
                infoUrl = ((MIDlet) midlet).getAppProperty("MIDlet-Info-URL").trim();
                if (infoUrl.length() > 0) {
                    hasInfoUrl = true;
                }
            }
            catch (Exception ex) {
                hasInfoUrl = false;
            }
            break;
        case 4:
        case 6:
            break;
        case 5:
            DataInputStream stream = null;
            ByteArrayInputStream input = loadSaveData();

            try {
                // The save record is three bytes (difficulty, sound flag where 1 means on, stage)
                // followed by four ints (hi score, score, level, lives), 19 bytes in all. A null
                // or empty record falls back to the defaults below.
                if (input != null && input.available() != 0) {
                    stream = new DataInputStream(input);
                    setDifficulty(stream.readByte());
                    setSoundEnabled(stream.readByte() == 1);
                    savedStage = stream.readByte();
                    savedHiScore = stream.readInt();
                    savedScore = stream.readInt();
                    savedLevel = stream.readInt();
                    savedLives = stream.readInt();
                } else {
                    setDifficulty(0);
                    setSoundEnabled(true);
                    savedStage = 0;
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
            openPack("s", spritePackRange);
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
            playerWidth = sprites[6].data[100];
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
            // Enemies are spawned only after every sprite they may draw has been loaded.
            spawnEnemies();
            break;
        case 8:
            initPlayer();
            initFormation();
            initShots();
            initEffects();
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
        // up one step. Loading ends once loadStep goes beyond loadStepCount.
        if (++loadStep > loadStepCount) {
            return true;
        } else {
            return false;
        }
    }

    private static void addHotspot(int x, int y, int width, int height, long keys) {
        addTargetHotspot(x, y, width, height, keys, -1);
    }

    private static void addTargetHotspot(int x, int y, int width, int height, long keys, int target) {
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
        // even while touchLock is set.
        if (selectDelay > 0) {
            --selectDelay;
        } else if (selectDelay == 0) {
            int hotspot = activeHotspot;
            pressedKeys |= hotspotKeys[hotspot];
            latchedKeys |= hotspotKeys[hotspot];
            selectDelay = -1;
        }

        boolean handled = false;
        if (touchLock > 0) {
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
                            // Dead zone of layout[47] around layout[25]. For example, with 100 and
                            // 8, a touch at 110 gives -10 and moves right, a touch at 90 moves
                            // left, and a touch at 95 does neither.
                            if (layout[25] - touchX < -layout[47]) {
                                if (wasLeft) {
                                    fire = true;
                                }

                                moveRight = true;
                            } else if (layout[25] - touchX > layout[47]) {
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
                            if (touchAction != 0 && hotspotTarget[index] > 0 && menuId != 9 && menuItems[menuId][hotspotTarget[index]] != 65) {
                                holding = false;
                            }

                            if (hotspotTarget[index] > 0) {
                                if (menuItems[menuId][hotspotTarget[index]] == 65) {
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
                                        menuSelection = hotspotTarget[index];
                                        // Once a held entry has used up its hold, releasing it
                                        // does not also trigger a selection. Otherwise the keys
                                        // are pressed 6 frames after the release.
                                        if (menuItems[menuId][menuSelection] == 65 && holdConsumed) {
                                            selectDelay = -1;
                                        } else {
                                            selectDelay = 6;
                                        }

                                        activeHotspot = index;
                                    } else {
                                        resetSelection();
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
                                // Sliding onto a different plain-key hotspot resets the selection
                                // and clears lastTouchAction, so the new key latches on this same
                                // frame.
                                if (activeHotspot != index && hotspotTarget[index] == -1) {
                                    activeHotspot = index;
                                    resetSelection();
                                    lastTouchAction = -1;
                                }

                                if ((pressedKeys & hotspotKeys[index]) == 0L) {
                                    if (hotspotTarget[index] != -1) {
                                        if (menuSelection != hotspotTarget[index]) {
                                            menuSelection = hotspotTarget[index];
                                        }
                                    } else if (lastTouchAction != touchAction) {
                                        pressedKeys |= hotspotKeys[index];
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
                                scrolled = true;
                                scrollRows = (touchY - scrollStartY) / rowHeight - (scrollLastY - scrollStartY) / rowHeight;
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
        // example, layout[25] 100, playerWidth 16 and targetX 130 give 108 - 130 = -22, which is
        // beyond a dead zone of 8, so the move is right.
        if (controlMode == 2) {
            if (layout[25] + playerWidth / 2 - targetX < -layout[47]) {
                moveRight = true;
            } else if (layout[25] + playerWidth / 2 - targetX > layout[47]) {
                moveLeft = true;
            }
        }
    }

    /**
     * Clears the latched keys as well as the held ones, so no pending press survives.
     */
    private static void clearKeys() {
        latchedKeys = 0L;
        pressedKeys = 0L;
    }
}
