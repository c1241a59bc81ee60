import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    private static int[] scrollSteps = {0, 7};
    private static int[] scrollLimits = {0, 20};
    private static int[] counters;
    private static int selectedIndex;
    private static int linkType;
    private static int[] fontIndex;
    private static String welcomeText;
    private static byte cursorFrame;
    private static int lineHeight2;
    private static byte[] textData;
    private static short[] charWidths;
    private static Player[] players;
    private static int tickCount;
    private static int screenWidth;
    private static int screenHeight;
    private static SpriteAnimation[] sprites;
    private static int[][] menuEntries;
    private static byte[][] frameIndex2;
    private static int[] currentItems;
    private static int currentMenu;
    private static int cursorPos;
    private static int scrollLimit;
    private static int pageSize;
    private static int menuRows;
    private static int firstVisible;
    private static int lineHeight;
    private static int labelPad;
    private static int textX;
    private static int itemWidth;
    private static int maxIconWidth;
    private static int entryTotal;
    private static int availWidth;
    private static int scrollPos;
    private static int[][] itemEntries;
    private static int fontHeight;
    private static int footerHeight;
    private static int blinkCounter;
    private static int controlMode;
    private static int attackValue;
    private static int defenseValue;
    private static int bonusCount;
    private static int bonusScore;
    private static int gameMode;
    private static int bonusCount2;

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
        int top = 18 + fontHeight + 10;
        // When the list overflows, 18 pixels are kept clear on the right for the scroll bar.
        int width = entryTotal > availWidth ? screenWidth - 16 - 18 : screenWidth - 16;
        int visibleRows = availWidth;
        // The two footerHeight terms cancel, so this is screenHeight - top - 12. With fontHeight
        // 12 and screenHeight 320 it gives 320 - 40 - 12 = 268.
        int listHeight = screenHeight - (18 + fontHeight + 10) - footerHeight - 12 + footerHeight;
        drawFramedBox(graphics, 0, 0x338833, 0x225522, 0x111111, 8, 18 + fontHeight + 10,
                width, listHeight);
        queueEvent(8, 18 + fontHeight + 10, width, listHeight, 0L, -2);

        int rowY = top;
        selectPage(0);
        // The clip is reset to the full screen so list text is not cut by a clip left over from
        // earlier drawing.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        for (int row = scrollPos; row < scrollPos + visibleRows && row < entryTotal; row++) {
            // Skipped rows still advance rowY below, so the gaps they leave stay in place.
            if (itemEntries[row][1] >= 0 && itemEntries[row][0] != -100) {
                drawLines(graphics, itemEntries[row][0], 11, rowY, width - 6,
                        (scrollPos + visibleRows - row) * lineHeight2, itemEntries[row][1], labelPad);
            }
            rowY += lineHeight2;
        }
        if (entryTotal > availWidth) {
            int arrowX = screenWidth - 8 - 6;
            int arrowY = 18 + fontHeight + 10;
            int arrowH = screenHeight - (18 + fontHeight + 10) - footerHeight - 12 + footerHeight;
            // A width of -1 collapses the framed box into a vertical track line for the thumb.
            drawFramedBox(graphics, 0, 0, 0x338833, 0x338833, arrowX, arrowY + 1, -1, arrowH - 2);
            // The divisor is positive only because of the entryTotal > availWidth guard above. The
            // thumb travels arrowH + 1 - 10 pixels, so at the last scroll position its bottom edge
            // lands at arrowH + 1. For example, with arrowH 268, entryTotal 30, availWidth 10 and
            // scrollPos 20, the thumb sits at 20 * 259 / 20 = 259.
            int thumbY = arrowY + (scrollPos * (arrowH + 1 - 10) / (entryTotal - availWidth));
            graphics.setColor(0x00FFFFFF);
            graphics.fillRect(arrowX - 2, thumbY, 4, 10);
        }
    }

    private static void drawMenuItems(Graphics graphics) {
        int startY;
        byte drawn;

        selectPage(0);
        // Menus with three or fewer entries draw no item rows.
        if (menuEntries[currentMenu][0] <= 3) {
            return;
        }
        if (labelPad == 4) {
            textX = (screenWidth - itemWidth >> 1) + maxIconWidth;
        } else if (labelPad == 1) {
            textX = (screenWidth >> 1) + (maxIconWidth >> 1);
        }
        // Rows are 60 pixels apart but each box is 50 tall, and the last row has no trailing gap.
        // For example, 4 rows need 4 * 60 - 10 = 230 pixels.
        int totalH = menuRows * 60 - 10;
        // This centres the rows between the header sprite and the bottom sprite. If either sprite
        // is not loaded, heights of 10 and 1 are used instead.
        startY = 1 + (sprites[12] == null ? (short) 10 : sprites[12].heights[0]) + (screenHeight - (1 + (sprites[12] == null ? (short) 10 : sprites[12].heights[0])) - footerHeight - (sprites[10] == null ? (short) 1 : sprites[10].heights[0]) - totalH) / 2;
        if (screenKind(currentMenu) == 3) {
            if (currentMenu == 6) {
                // The same delta is applied in drawItemFrame and drawPanelBorder. Apply it only
                // when positive, so the rows only ever move down to clear the header sprite.
                int delta = 1 + (sprites[12] == null ? (short) 10 : sprites[12].heights[0]) + 2 - (1 + (screenHeight - 1 - footerHeight - totalH - 12) / 2 - footerHeight - 24);
                if (delta > 0) {
                    startY += delta;
                }
            }
            if (currentMenu == 7) {
                startY += 8;
            }
        }
        if (screenKind(currentMenu) == 0) {
            startY += (fontHeight + 10) / 2;
        }
        updateScrollWindow();
        drawn = 0;
        if (screenKind(currentMenu) == 0) {
            if (currentMenu == 9 && gameMode == 3) {
                if ((screenHeight - (1 + (sprites[12] == null ? (short) 10 : sprites[12].heights[0])) - footerHeight - (sprites[10] == null ? (short) 1 : sprites[10].heights[0]) - 4 - fontHeight - 12 - 10) / 60 >= 5) {
                    startY -= 60;
                } else {
                    // This shift is repeated in drawItemFrame and drawPanelBorder. All three must
                    // change together or the panel, the title frame and the rows drift apart.
                    startY -= (((screenHeight - (1 + (sprites[12] == null ? (short) 10 : sprites[12].heights[0])) - footerHeight - (sprites[10] == null ? (short) 1 : sprites[10].heights[0]) - 4 - fontHeight - 12 - 10) - (2 * (sprites[14].heights[2] + 2))) / 60 - 2 - 1) * 60 / 2;
                }
            }
            if (scrollLimit > pageSize) {
                // The up arrow and its 60 by 60 hit area sit just above the first row. They appear
                // only when there are more rows than one page.
                sprites[14].paint(graphics, 2, screenWidth >> 1, startY - (2 * sprites[14].widths[2] / 3) + 6, 0);
                queueEvent((screenWidth - 60) >> 1, startY - 60, 60, 60, 0x20004L);
            }
        }
        int index = firstVisible;
        // The last entry counted in menuEntries is never drawn, and drawing stops once pageSize
        // visible rows are on screen.
        while (index < menuEntries[currentMenu][0] - 1 && drawn < pageSize) {
            // Hidden entries are flagged with 0x1000
            if ((currentItems[index] & 0x1000) != 0) {
                ++index;
                continue;
            }
            ++drawn;
            int labelX = textX;
            int rowOffset = (60 - (footerHeight + 10)) / 2;
            int fillColor = 0;
            int borderColor = 0x338833;
            int edgeColor = 0x225522;
            // In menu 10, only entry 5 can take the highlight, a hit area or an icon. The other
            // rows there only show values.
            if (index == cursorPos &&
                    (currentMenu != 10 || (currentMenu == 10 && index == 5)) &&
                    (blinkCounter > 0 && blinkCounter % 2 == 0 || blinkCounter == -1)) {
                fillColor = 0x2277BB;
                borderColor = 0x2266AA;
                edgeColor = 0x114477;
            }
            graphics.setColor(fillColor);
            int boxX = screenWidth - itemWidth >> 1;
            graphics.fillRect(boxX, startY, itemWidth + 1, 51);
            drawFramedBox(graphics, fillColor, borderColor, edgeColor, 0x111111, boxX, startY, itemWidth, 50);
            if (currentMenu == 9 && (currentItems[index] == 65 || currentItems[index] == 86)
                    || currentMenu == 3 && currentItems[index] == 97) {
                // Adjustable items get two half-width hit areas with different flags, so each half
                // of the box can send its own event.
                queueEvent(boxX - 3, startY - 3, itemWidth + 6 >> 1, 60, 0x8010L, index);
                queueEvent(boxX + (itemWidth >> 1), startY - 3, itemWidth + 6 >> 1, 60, 0x10040L, index);
            } else if (currentMenu != 10 || index == 5) {
                if (currentMenu == 10 && index == 5) {
                    queueEvent(boxX - 3, startY - 3, itemWidth + 6, 60, 0x2000L, index);
                } else {
                    queueEvent(boxX - 3, startY - 3, itemWidth + 6, 60, 0x1000L, index);
                }
            }

            if (index == cursorPos && (currentMenu == 9 && (currentItems[index] == 65
                    || currentItems[index] == 78
                    || currentItems[index] == 86)
                    || currentMenu == 3 && currentItems[index] == 24
                    || currentMenu == 3 && currentItems[index] == 25
                    || currentMenu == 3 && currentItems[index] == 97)) {
                sprites[14].paint(graphics, 0, screenWidth - itemWidth >> 1, startY + rowOffset - (sprites[14].heights[0] - (sprites[2]).getHeight(frameIndex2[currentMenu][index])) / 3, 0);
                sprites[14].paint(graphics, 1, screenWidth - (screenWidth - itemWidth >> 1), startY + rowOffset - (sprites[14].getHeight(0) - (sprites[2]).getHeight(frameIndex2[currentMenu][index])) / 3, 0);
            } else if (currentMenu != 10 || (currentMenu == 10 && index == 5)) {
                (sprites[2]).paint(graphics, frameIndex2[currentMenu][index], (screenWidth - itemWidth >> 1) + (maxIconWidth >> 2), startY + rowOffset, 0);
            }
            if (currentMenu == 9 && index > 2) {
                drawText(graphics, decodeText(currentItems[index]), labelX, startY + rowOffset, labelPad);
                if (currentItems[index] == 65) {
                    // All three value texts are offset by the width of text 78, so they line up in
                    // one column whatever their own label is.
                    drawText(graphics, " " + (bonusScore + 1), labelX + findIndex(decodeText(78)), startY + rowOffset, labelPad);
                } else if (currentItems[index] == 86) {
                    drawText(graphics, " " + decodeText(87 + gameMode), labelX + findIndex(decodeText(78)), startY + rowOffset, labelPad);
                } else if (currentItems[index] == 78) {
                    drawText(graphics, " " + bonusCount2, labelX + findIndex(decodeText(78)), startY + rowOffset, labelPad);
                }
            } else if (currentMenu == 3 && currentItems[index] != 23 && index >= 2) {
                String text;
                int valueIndex = -1;
                if (index == 2) {
                    // Here lineHeight is used as a text index, not as a pixel height.
                    valueIndex = lineHeight;
                } else if (index == 3) {
                    valueIndex = isVibrationEnabled() ? 34 : 35;
                } else if (index == 4) {
                    // A controlMode outside 0 to 2 leaves valueIndex at -1, and -1 is what gets
                    // passed to decodeText.
                    switch (controlMode) {
                        case 0:
                            valueIndex = 98;
                            break;
                        case 1:
                            valueIndex = 99;
                            break;
                        case 2:
                            valueIndex = 100;
                            break;
                    }
                }
                drawText(graphics, decodeText(currentItems[index]), labelX, startY + rowOffset, labelPad);
                drawText(graphics, " " + decodeText(valueIndex), screenWidth - labelX, startY + rowOffset, 8);
                text = "";
                drawText(graphics, text, textX + (itemWidth - maxIconWidth - maxIconWidth / 2) - findIndex(decodeText(35) + " <>"), startY + rowOffset, 8);
            } else if (currentMenu == 10 && index >= 2 && index < 5) {
                int attrValue;
                if (index == 2) {
                    attrValue = attackValue;
                } else if (index == 3) {
                    attrValue = defenseValue;
                } else {
                    attrValue = bonusCount;
                }
                drawText(graphics, decodeText(currentItems[index]) + ":", labelX, startY + rowOffset, labelPad);
                int valueX = textX + (itemWidth - maxIconWidth - maxIconWidth / 2);
                drawText(graphics, "" + attrValue, valueX, startY + rowOffset, 8);
            } else {
                drawAligned(graphics, currentItems[index], labelX, startY + rowOffset, labelPad);
            }
            startY += 60;
            ++index;
        }
        if (screenKind(currentMenu) == 0 && scrollLimit > pageSize) {
            // The down arrow goes below the last row drawn, because startY has already advanced
            // past it.
            sprites[14].paint(graphics, 3, screenWidth >> 1, startY + sprites[14].getHeight(3) / 3 + 2, 0);
            queueEvent((screenWidth - 60) >> 1, startY, 60, 60, translateEventFlags(0x40100L));
        }
    }

    private static void drawItemFrame(Graphics graphics, int colorA, int colorB, int colorC, int colorD) {
        int frameCount = 1;
        int itemW;
        int padX;
        int padY;
        int itemH;
        if (screenKind(currentMenu) == 3) {
            itemW = measureLineWidth(getCompiledText(currentItems[1]));
            padX = 8;
            padY = 12;
            itemH = footerHeight;
        } else if (screenKind(currentMenu) == 1) {
            // Kind 1 titles span the screen width, minus a 1-pixel margin and 6 pixels for the
            // frame.
            itemW = screenWidth - 1 - 6;
            padX = 0;
            padY = 0;
            itemH = fontHeight;
        } else {
            itemW = itemWidth;
            padX = 0;
            padY = 0;
            itemH = fontHeight;
        }
        int itemY;
        int totalH = menuRows * 60 - 10;
        if (screenKind(currentMenu) == 1) {
            itemY = 18;
        } else if (screenKind(currentMenu) == 3) {
            itemY = 1 + (screenHeight - 1 - footerHeight - totalH - 12) / 2 - itemH - (padY << 1);
            // A title that wraps onto several lines grows the frame by one line height per extra
            // line. The frame's top moves up by the same amount, so its bottom stays put.
            frameCount = getFrameCount(currentItems[1], itemW);
            itemY -= (frameCount - 1) * itemH;
            if (currentMenu == 6) {
                int delta = 1 + (sprites[12] == null ? (short) 10 : sprites[12].heights[0]) + 2 - (1 + (screenHeight - 1 - footerHeight - totalH - 12) / 2 - footerHeight - 24);
                if (delta > 0) {
                    itemY += delta;
                }
            }
        } else {
            if (scrollLimit > (screenHeight - (1 + (sprites[12] == null ? (short) 10 : sprites[12].heights[0])) - footerHeight - (sprites[10] == null ? (short) 1 : sprites[10].heights[0]) - 4 - fontHeight - 12 - 10) / 60) {
                itemY = 1 + (sprites[12] == null ? (short) 10 : sprites[12].heights[0]) + 6 + (screenHeight - (1 + (sprites[12] == null ? (short) 10 : sprites[12].heights[0])) - footerHeight - (sprites[10] == null ? (short) 1 : sprites[10].heights[0]) - totalH - 2 * (sprites[14].heights[2] + 2)) / 2 - itemH - padY;
            } else {
                itemY = 1 + (sprites[12] == null ? (short) 10 : sprites[12].heights[0]) + 6 + (screenHeight - (1 + (sprites[12] == null ? (short) 10 : sprites[12].heights[0])) - footerHeight - (sprites[10] == null ? (short) 1 : sprites[10].heights[0]) - totalH) / 2 - itemH - padY;
            }
            if (currentMenu == 9 && gameMode == 3) {
                if ((screenHeight - (1 + (sprites[12] == null ? (short) 10 : sprites[12].heights[0])) - footerHeight - (sprites[10] == null ? (short) 1 : sprites[10].heights[0]) - 4 - fontHeight - 12 - 10) / 60 >= 5) {
                    itemY -= 60;
                } else {
                    itemY -= (((screenHeight - (1 + (sprites[12] == null ? (short) 10 : sprites[12].heights[0])) - footerHeight - (sprites[10] == null ? (short) 1 : sprites[10].heights[0]) - 4 - fontHeight - 12 - 10) - (2 * (sprites[14].heights[2] + 2))) / 60 - 2 - 1) * 60 / 2;
                }
            }
        }
        int frameX = (screenWidth - itemW >> 1) - padX;
        int frameW = itemW + (padX << 1);
        int frameH = itemH + (padY << 1);
        if (screenKind(currentMenu) == 3) {
            frameH += (frameCount - 1) * itemH;
        }
        drawFramedBox(graphics, colorA, colorB, colorC, colorD, frameX, itemY, frameW, frameH);
        if (screenKind(currentMenu) == 1) {
            // Full-width title bars get the back sprite at the left, with a 60 by 60 hit area in
            // the top-left corner.
            sprites[14].paint(graphics, 4, 1, itemY + (itemH >> 1) - 4, 0x14);
            queueEvent(1, 1, 60, 60, 0x2000L);
        }
    }

    private static void drawPanelBorder(Graphics graphics) {
        int panelY;
        int panelX;
        int panelRight;
        int panelBottom;
        int panelH;
        int panelW;
        int totalH = menuRows * 60 - 10;
        int startY = 1 + (sprites[12] == null ? (short) 10 : sprites[12].heights[0]) + (screenHeight - (1 + (sprites[12] == null ? (short) 10 : sprites[12].heights[0])) - footerHeight - (sprites[10] == null ? (short) 1 : sprites[10].heights[0]) - totalH) / 2;
        if (screenKind(currentMenu) == 3) {
            if (currentMenu == 6) {
                int delta = 1 + (sprites[12] == null ? (short) 10 : sprites[12].heights[0]) + 2 - (1 + (screenHeight - 1 - footerHeight - totalH - 12) / 2 - footerHeight - 24);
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
        if (screenKind(currentMenu) == 0 && scrollLimit > (screenHeight - (1 + (sprites[12] == null ? (short) 10 : sprites[12].heights[0])) - footerHeight - (sprites[10] == null ? (short) 1 : sprites[10].heights[0]) - 4 - fontHeight - 12 - 10) / 60) {
            startY -= sprites[14].heights[2] + 2;
            totalH += 2 * (sprites[14].heights[2] + 2);
        }
        if (screenKind(currentMenu) == 0) {
            // This makes room for the title line drawn above the rows of kind 0 menus.
            startY -= (fontHeight + 10) / 2;
            totalH += fontHeight + 10;
            if (currentMenu == 9 && gameMode == 3) {
                if ((screenHeight - (1 + (sprites[12] == null ? (short) 10 : sprites[12].heights[0])) - footerHeight - (sprites[10] == null ? (short) 1 : sprites[10].heights[0]) - 4 - fontHeight - 12 - 10) / 60 >= 5) {
                    startY -= 60;
                } else {
                    startY -= (((screenHeight - (1 + (sprites[12] == null ? (short) 10 : sprites[12].heights[0])) - footerHeight - (sprites[10] == null ? (short) 1 : sprites[10].heights[0]) - 4 - fontHeight - 12 - 10) - (2 * (sprites[14].heights[2] + 2))) / 60 - 2 - 1) * 60 / 2;
                }
            }
        }
        if (screenKind(currentMenu) == 1) {
            panelY = 2;
            panelX = 2;
            panelRight = screenWidth - 3;
            // The footerHeight terms cancel here, so the panel reaches to screenHeight - 1.
            panelBottom = screenHeight - footerHeight - 1 + footerHeight;
            panelH = screenHeight - footerHeight - 2 + footerHeight;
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
}
