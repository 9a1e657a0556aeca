/*
 * Runs the menu layer of an IQ test game: menus, data tables with tabs, a pannable map, a score
 * gauge with rolling digits, a name-entry keypad and scrolling text screens, each picked by a
 * numeric screenId. init must run first; it creates the fonts and loads the menu tables, then
 * enters screen 200, which also loads the arrow and button sprite data that other methods read.
 * enterScreen swaps images, binds the current table's item arrays and lays out lists. After that,
 * paint dispatches on screenId and update advances every timer and 8.8 fixed-point animation once
 * per frame. The key handlers onUp, onDown, onLeft, onRight and onFire move cursors, change item
 * values and call back into IqTestCanvas.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All menu state lives in plain instance fields shared by the drawing, input and update methods;
 * many animated coordinates are stored shifted left by 8 and shifted right by 8 when drawn.
 */
public final class MenuScreen {

    /**
     * Copied from IqTestCanvas in init; they are static, so every instance shares them.
     */
    public static int screenHeight;
    public static int screenWidth;

    /**
     * Screen on which a fire press continues the after-test chain; -1 when no chain is queued.
     * nextScreen holds the screen that chain leads to.
     */
    int pendingScreen;
    /**
     * Set while the post-test screens show and cleared on entering screen 200; it also decides
     * which soft key is labelled on the score and table screens.
     */
    boolean afterTest;
    /**
     * Keypad rows for name entry; altCharRows has the same layout, cut from a second string, and
     * supplies the first character of a name.
     */
    String[] charRows;
    String[] altCharRows;
    Image arrowSheet;
    /**
     * Sprite table for arrowSheet in six-byte records (see drawSprite): record 0 is left, 1 right,
     * 2 the slider thumb, 3 down and 4 up.
     */
    byte[] arrowData;
    Image background;
    Image bgTopImage;
    Image bottomBarImage;
    /**
     * Five colors indexed by colorLevel, by the <-n> color tags of rich text and by the cycling
     * colorIndex.
     */
    int[] levelColors;
    Image buttonSheet;
    byte[] buttonData;
    /**
     * Visible entries after the header in the current table; the menu cursor wraps within 1 to
     * this count.
     */
    int visibleCount;
    String[] textLines;
    /**
     * The current table's rows of itemIdTable, itemKindTable, itemRefTable and itemValueTable,
     * rebound in enterScreen; entry 0 is the header.
     */
    short[] itemActions;
    short[] itemTypes;
    short[] itemArgs;
    short[] itemValues;
    /**
     * Same array as the current row of itemTextTable, so label rewrites are stored in the table
     * itself.
     */
    String[] menuLabels;
    int screenId;
    /**
     * Context for screen 600, set after entering it: 1 makes action 601 quit, 2 makes it return to
     * the menu.
     */
    int subState;
    /**
     * Index of the current table in the item tables; enterScreen sets it from the header id.
     */
    int itemIndex;
    int lastCursor;
    /**
     * 1-based ordinal of the selected entry among the visible entries; getCursorIndex maps it to
     * an array index.
     */
    int cursor;
    /**
     * Ordinal of the first entry on the current menu page.
     */
    int firstVisible;
    boolean hasArrowCross;
    /**
     * Millisecond timers for the up, down, left and right arrows of the cross; while a timer is
     * positive its arrow is drawn pressed.
     */
    int[] pressOffsets;
    Image mapImage;
    int highlightColor;
    Image frameImage;
    Image scoreBodyImage;
    Image scoreGlowImage;
    Image scoreSideImage;
    Image scoreMetaImage;
    Image scorePlateImage;
    /**
     * Gauge marker spring, all in 8.8 fixed point and advanced by updateCounter.
     */
    int prevMarkerY;
    int markerSpeedLimit;
    int targetMarkerY;
    int markerVelocity;
    int markerY;
    /**
     * Per-digit state of the three-digit counter: shown digit, target digit, roll speed in pixels
     * per frame (0 once stopped) and roll offset.
     */
    int[] digitValues;
    int[] digitTargets;
    int[] digitSpeeds;
    int[] digitOffsets;
    int scoreValue;
    int digitColor;
    /**
     * 8.8 index into levelColors for the cycling digit color.
     */
    int colorIndex;
    int colorLevel;
    String scoreText;
    int scoreOffsetX;
    /**
     * First row of the sampled glow column that is bright in every channel, or -1; it sets the
     * marker target.
     */
    int scoreHighlightRow;
    /**
     * Last labels given to each soft key, reused when drawing is forced.
     */
    String leftLabel;
    String rightLabel;
    Image popupIcon;
    /**
     * Popup icon drop spring in 8.8; animAccel caps the speed and shrinks at each overshoot.
     */
    int animStep;
    int animPrevY;
    int animAccel;
    int animTargetY;
    int animVelocity;
    int animY;
    Image leftCap;
    /**
     * Cap positions in 8.8: capY and capTargetX are the resting places, capCurY and capCurX the
     * animated ones on screen 200.
     */
    int capY;
    int capCurY;
    Image rightCap;
    int capTargetX;
    int capCurX;
    Image scrollIcon;
    IqTestCanvas game;
    /**
     * Millisecond timers that nudge the menu's up and down scroll hints.
     */
    int[] scrollHints;
    int maxVisible;
    int pageSize;
    int pageSizeAlt;
    /**
     * Per-table item data from loadTables, indexed [table][entry].
     */
    short[][] visibleMask;
    short[][] itemIdTable;
    short[][] itemKindTable;
    short[][] itemRefTable;
    short[][] itemValueTable;
    FontRenderer fontLarge;
    FontRenderer fontMedium;
    FontRenderer fontSmall;
    FontRenderer fontTiny;
    /**
     * Cursor per table, restored when that table's screen is entered again.
     */
    int[] savedCursor;
    /**
     * String rows from menu_s: row 3 holds soft-key labels, and option items index rows by their
     * references.
     */
    String[][] menuStrings;
    FontRenderer itemFont;
    FontRenderer selectedFont;
    String[][] itemTextTable;
    /**
     * Bottom of the content area; topY is its top.
     */
    int bottomY;
    /**
     * Three quarters of the large font height; also the side of the color boxes in rich text.
     */
    int lineHeight;
    /**
     * Table cells by row and column; row 0 is the header.
     */
    String[][] listItems;
    /**
     * A 1 marks the column whose text may scroll in a marquee.
     */
    int[] marqueeColumns;
    int[] itemWidth;
    int[] columnWidth;
    /**
     * Rows in listItems, the header included.
     */
    int itemCount;
    int scrollStep;
    /**
     * Soft keys are drawn as labelled buttons when this is 0 and as the bar image otherwise;
     * updateSoftKeys moves it toward targetSoftKeyStyle.
     */
    int softKeyStyle;
    int buttonThird;
    int targetSoftKeyStyle;
    int softKeyOffsetMax;
    /**
     * popupOffset moves toward popupTarget in updateSoftKeys and shifts the left bar half.
     */
    int popupTarget;
    int softKeyOffset;
    int popupOffset;
    /**
     * Pairs of inclusive score bounds parsed from iqc_int_tbl; screen 405 moves the selection by
     * the index of the first range that holds the score.
     */
    int[][] iqRanges;
    int itemHeight;
    int maxLabelWidth;
    FontRenderer activeFont;
    int marqueeColumnWidth;
    boolean hasMarquee;
    int marqueeTextWidth;
    int marqueeX;
    /**
     * Reveal progress; half of it is the number of columns or rows shown.
     */
    int revealCount;
    /**
     * Layout bits passed to layoutItems; their effects are noted there and in drawItemRow.
     */
    int flags;
    int rowHeight;
    String overrideLabel;
    int listBottom;
    int visibleRows;
    int listWidth;
    int listRight;
    /**
     * First data row shown; it stays at least 1 because row 0 is the header.
     */
    int topRow;
    int maxTopRow;
    /**
     * Selected table row, kept in 1 to itemCount - 1.
     */
    int selectedRow;
    int marqueeDir;
    int marqueeTimer;
    boolean revealColumns;
    boolean revealRows;
    int rightX;
    int topY;
    int totalWidth;
    /**
     * Which arrow sprite, 0 or 1, appears at the end of the tab strip.
     */
    int tabEndArrow;
    /**
     * Tab configuration: row 0 holds the labels, row 1 the table resource names.
     */
    String[][] tableData;
    int tableIndex;
    String[][] tableRows;
    /**
     * First tab index shown and how many tabs fit.
     */
    int windowStart;
    int windowSize;
    /**
     * Up to 16 entered characters; nameLen counts them.
     */
    char[] nameChars;
    /**
     * Keypad reveal progress in 8.8 rows.
     */
    int nameAnim;
    Image nameBgImage;
    /**
     * Prerendered name-screen backdrop built by initNameEntry.
     */
    Image bufferImage;
    int charSpacing;
    /**
     * Caret phase for name entry; see drawNameEntry.
     */
    int blinkTimer;
    int charIndex;
    int rowIndex;
    int nameBoxWidth;
    int nameMinX;
    int nameStepX;
    int nameX;
    int nameLen;
    int blinkStep;
    int nextScreen;
    int visibleCountCurrent;
    Image digitImage;
    byte[] digitData;
    int prevScreen;
    /**
     * Gains 256 per step up and loses 256 per step down, reset when the direction changes.
     */
    int selectionDrift;
    boolean hasSliderArrows;
    /**
     * Millisecond timers that push the slider's up and down arrows outward.
     */
    int[] keyTimers;
    /**
     * Text-screen scroll position in pixels, its speed in pixels per frame, and the input of the
     * current frame (-1, 0 or 1).
     */
    int scrollPos = 0;
    int scrollSpeed = 0;
    int scrollInput = 0;
    boolean iconVisible;
    Image sideImage;
    Image portraitImage;
    byte[] portraitData;
    /**
     * Extra scroll length after the last line before the text restarts.
     */
    int scrollExtent;
    /**
     * While set, drawDotBox uses highlightColor.
     */
    boolean isSelectedHighlight;
    /**
     * Map pan limits, velocity and offset, all in 8.8; the offsets stay within plus or minus the
     * limits.
     */
    int mapMaxX;
    int mapMaxY;
    int mapVelX;
    int mapVelY;
    int mapOffX;
    int mapOffY;
    String[][] worldData;

    public MenuScreen() {
        // Only timers and colors are set here; everything else waits for init.
        keyTimers = new int[] {0, 0};
        scrollHints = new int[] {0, 0};
        popupOffset = 0;
        popupTarget = 0;
        pressOffsets = new int[] {0, 0, 0, 0};
        levelColors = new int[] {16772608, 16755200, 16737792, 15614976, 11141120};
    }

    /**
     * Maps a 1-based ordinal among the visible entries of the current table to its array index,
     * skipping entries whose visibleMask is 0, then any hidden entries right at that slot. With
     * mask {0,1,0,1,1} and k 3, the hidden entry 2 pushes idx and limit to 4; entry 4 is visible,
     * so 4 is returned, the third visible entry. loadTables leaves entry 0 hidden, so it is never
     * counted.
     */
    private int nextVisibleIndex(int k) {
        int idx = k, limit = k;
        for (int i = 1; i < limit; i++) {
            if (visibleMask[itemIndex][i] == 0) { idx++; limit++; }
        }
        while (visibleMask[itemIndex][idx] == 0) idx++;
        return idx;
    }

    /**
     * Acts on the header entry of the current table: itemArgs[0] above 0 enters that screen, below
     * 0 runs a screen-specific action, and 0 goes back to prevScreen from screen 600 and from
     * screens above 1000. onFire calls it for text screens above 1000.
     */
    final void handleAction() {
        // After a test only the name screen accepts this action.
        if (screenId != 900 && afterTest) return;
        int target = itemArgs[0];
        if (target > 0) {
            enterScreen(target);
            return;
        }
        if (target < 0) {
            if (screenId == 200) {
                enterScreen(600);
                // subState has to be set after enterScreen, which resets it to 0; 1 makes the
                // confirmation's 601 action quit.
                subState = 1;
            }
            if (screenId == 700) game.resumeGame();
            if (screenId == 900) {
                String name;
                // An empty name is replaced by the current date and time, so the stored result
                // always carries a label.
                if (nameLen > 0) {
                    name = new String(nameChars, 0, nameLen);
                } else {
                    name = getDateTime();
                }
                // The second value is 1800000 minus the remaining time; update subtracts
                // frameMillis from timeLeft each frame while screen 700 is shown.
                game.addResult(name, 1800000 - game.timeLeft, game.score);
                IqTestCanvas.saveResults();
                // The score table is entered and the selection moved down itemCount - 1 times;
                // selectNext clamps at the last row, so the selection ends there.
                enterScreen(400);
                for (int i = 0; i < itemCount - 1; i++) selectNext();
            }
            return;
        }
        // A zero header target returns to the screen that was shown before.
        if (screenId == 600 || screenId > 1000) {
            enterScreen(prevScreen);
        }
    }

    // Current date and time as dd.mm.yyyy hh:mm
    private String getDateTime() {
        String s = "";
        Calendar c = Calendar.getInstance();
        int day = c.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH counts from 0, hence the +1.
        int mon = c.get(Calendar.MONTH) + 1;
        int year = c.get(Calendar.YEAR);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int min = c.get(Calendar.MINUTE);
        // Each field below 10 gets a leading zero, so day 5 becomes "05" and minute 7 becomes
        // "07".
        if (day < 10) s += "0";
        s += day + ".";
        if (mon < 10) s += "0";
        s += mon + ".";
        s += year + " ";
        if (hour < 10) s += "0";
        s += hour + ":";
        if (min < 10) s += "0";
        s += min;
        return s;
    }

    /**
     * Handles a left press. On screens whose header kind is 3 it acts per screenId: 403 moves to
     * the previous tab, 404 pans the map and 900 moves the keypad cursor. On other screens it
     * steps the item under the cursor to its previous option. game.moveLocked is set on entry, and
     * within this method only the map and keypad cases clear it.
     */
    final void onLeft() {
        game.moveLocked = true;
        if (itemTypes[0] == 3) {
            switch (screenId) {
                case 403:
                    tableIndex--;
                    if (tableIndex < 0) {
                        tableIndex = 0;
                        // tabEndArrow picks arrow sprite 0 or 1 to show which end of the tab list
                        // was hit.
                        tabEndArrow = 1;
                        break;
                    }
                    // Keeps the selected tab inside the shown tab window by sliding the window one
                    // step left.
                    if (tableIndex < windowStart) windowStart--;
                    // Each tab names a table resource in tableData row 1; switching reloads the
                    // rows and lays them out again with the 620 flags that screen 403 uses.
                    tableRows = Resources.instance.loadTable(tableData[1][tableIndex] + "_tbl");
                    loadMenuOrFallback(tableRows, -1, 620);
                    break;
                case 404:
                    game.moveLocked = false;
                    // Velocity is 8.8, so each press adds half a pixel per frame, capped at 1024
                    // (four pixels per frame); a positive value moves the map image right.
                    mapVelX += 128;
                    if (mapVelX > 1024) mapVelX = 1024;
                    break;
                case 900:
                    // Input repeats only after repeatDelay runs out; a fresh key, where
                    // lastKeyPrev differs from pendingKey, arms a 500 delay before repeating.
                    if (game.repeatDelay <= 0) {
                        if (game.lastKeyPrev != game.pendingKey) game.repeatDelay = 500;
                        charIndex--;
                        if (charIndex < 0) charIndex = 0;
                    }
                    game.moveLocked = false;
                    break;
                default:
                    break;
            }
        } else {
            int p = getCursorIndex();
            if (itemTypes[p] == 2 || itemTypes[p] == 3) {
                // Kind 2 and 3 items are option selectors; left steps to the previous option and
                // skips the press nudge below.
                setItemValue(itemIndex, p, -1);
                return;
            }
        }
        // Shows the left arrow of the cross pressed for 250 ms; update counts the timer down by
        // frameMillis.
        if (hasArrowCross) pressOffsets[2] = 250;
    }

    /**
     * Mirror of onLeft: the next tab, panning the other way, the next keypad character, or the
     * next option of the item under the cursor.
     */
    final void onRight() {
        game.moveLocked = true;
        if (itemTypes[0] == 3) {
            switch (screenId) {
                case 403:
                    tableIndex++;
                    // At the last tab the index is clamped and tabEndArrow switches to sprite 0,
                    // without a reload.
                    if (tableIndex >= tableData[0].length) {
                        tableIndex = tableData[0].length - 1;
                        tabEndArrow = 0;
                        break;
                    }
                    // Slides the tab window right once the selection leaves it: windowStart 0 with
                    // windowSize 3 becomes 1 when tableIndex reaches 3.
                    if (tableIndex >= windowStart + windowSize) windowStart++;
                    tableRows = Resources.instance.loadTable(tableData[1][tableIndex] + "_tbl");
                    loadMenuOrFallback(tableRows, -1, 620);
                    break;
                case 404:
                    game.moveLocked = false;
                    mapVelX -= 128;
                    if (mapVelX < -1024) mapVelX = -1024;
                    break;
                case 900:
                    if (game.repeatDelay <= 0) {
                        if (game.lastKeyPrev != game.pendingKey) game.repeatDelay = 500;
                        charIndex++;
                        // Clamps to the current row, and the last row can be shorter than the
                        // others.
                        if (charIndex >= charRows[rowIndex].length()) charIndex = charRows[rowIndex].length() - 1;
                    }
                    game.moveLocked = false;
                    break;
                default:
                    break;
            }
        } else {
            int p = getCursorIndex();
            if (itemTypes[p] == 2 || itemTypes[p] == 3) {
                setItemValue(itemIndex, p, 1);
                return;
            }
        }
        if (hasArrowCross) pressOffsets[3] = 250;
    }

    /**
     * Draws the centered background and then the two cap images. The left cap keeps a centered x
     * and moves with capCurY; the right cap moves with capCurX but takes its height from capY.
     * Each block swallows exceptions, so an image that loadImage returned as null is just skipped.
     */
    private void drawBackground(Graphics g) {
        try {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(background, screenWidth >> 1, screenHeight >> 1, 3);
        } catch (Exception e) {}
        try {
            int capW = leftCap.getWidth() + rightCap.getWidth();
            int x = (screenWidth >> 1) - (capW >> 1);
            g.drawImage(leftCap, x, (capCurY >> 8) - (leftCap.getHeight() >> 1), 20);
            g.drawImage(rightCap, capCurX >> 8, (capY >> 8) - (rightCap.getHeight() >> 1), 20);
        } catch (Exception e) {}
    }

    /**
     * Draws the four-way arrow cross around (x, y) from arrowSheet: sprite 4 up, 3 down, 0 left
     * and 1 right. An arrow whose pressOffsets entry is positive is shifted one pixel outward,
     * away from the center.
     */
    private void drawArrows(Graphics graphics, int x, int y) {
        int arrW, arrH, dy;
        arrW = readByte(arrowData, 4, 2);
        arrH = readByte(arrowData, 4, 3);
        dy = pressOffsets[0] > 0 ? -1 : 0;
        drawSprite(graphics, arrowSheet, arrowData, 4, x - arrW / 2, y -
                (arrH + arrH / 2 - 1) + dy);

        arrW = readByte(arrowData, 3, 2);
        arrH = readByte(arrowData, 3, 3);
        dy = pressOffsets[1] > 0 ? 1 : 0;
        drawSprite(graphics, arrowSheet, arrowData, 3, x - arrW / 2, y +
                (arrH - arrH / 2) + dy);

        arrW = readByte(arrowData, 0, 2);
        arrH = readByte(arrowData, 0, 3);
        dy = pressOffsets[2] > 0 ? -1 : 0;
        drawSprite(graphics, arrowSheet, arrowData, 0, x - (arrW + arrW / 2)
                + dy, y - arrH / 2);

        arrW = readByte(arrowData, 1, 2);
        arrH = readByte(arrowData, 1, 3);
        dy = pressOffsets[3] > 0 ? 1 : 0;
        drawSprite(graphics, arrowSheet, arrowData, 1, x + arrW / 2 + 1
                + dy, y - arrH / 2);
    }

    /**
     * Draws the score screen: a top line with the caption panel on the left and three rolling
     * digits in a frame on the right, then the gauge below. The gauge is built from scoreMetaImage
     * on the left, scoreBodyImage, scoreGlowImage clipped to the body, scorePlateImage under it
     * and the scoreSideImage marker at markerY. The digit height from digitData record 0 sets both
     * the top band and the gauge's vertical band, the same numbers setupScoreFrame used for the
     * marker target.
     */
    private void drawStatsScreen(Graphics g) {
        scoreGlowImage.getWidth();
        scoreBodyImage.getWidth();
        int topBar = topY + (readByte(digitData, 0, 3) >> 2);
        int maxW = 0;
        for (int i = 0; i < 10; i++) {
            if (maxW < readByte(digitData, i, 2)) maxW = readByte(digitData, i, 2);
        }
        // Three digit cells, each as wide as the widest glyph; the block adds the width of glyph 0
        // as spacing.
        int digitsW = maxW * 3;
        int digitsBlockW = digitsW + readByte(digitData, 0, 2);
        int frameW = fontLarge.stringWidth(menuStrings[4][0]) + sideImage.getWidth() * 2;
        int contentW = digitsBlockW + frameW;
        // With screenWidth 176 and contentW 140, spacing is 12 and startX is 6; digitsX then adds
        // frameW + 24, so the block ends at 170, leaving outer margins of 6 and a 24-pixel gap
        // between the panels.
        int spacing = (screenWidth - contentW) / 3;
        int startX = (screenWidth >> 1) - (contentW >> 1) - spacing;
        // The panel is one and a half large-font lines tall, plus one pixel.
        int panelH = (fontLarge.getHeight() * 3 >> 1) + 1;
        int centerY = topBar + (readByte(digitData, 0, 3) - panelH >> 1);
        g.setColor(3324415);
        drawPanel(g, startX, centerY, frameW, panelH, 128, true);
        g.setClip(0, 0, screenWidth, screenHeight);
        fontLarge.drawString(g, menuStrings[4][0],
                startX + (frameW >> 1), centerY + (panelH - fontLarge.getHeight() >> 1), 17);
        int digitsX = startX + (frameW + spacing * 2);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(-1);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(1207221);
        g.fillRect(digitsX + (digitsW >> 1) - (frameImage.getWidth() >> 1),
                topBar + (readByte(digitData, 0, 3) >> 1) - (frameImage.getHeight() >> 1),
                frameImage.getWidth(), frameImage.getHeight());
        g.drawImage(frameImage, digitsX + (digitsW >> 1),
                topBar + (readByte(digitData, 0, 3) >> 1), 3);
        // Clips to the three digit cells so the rolling strips above them stay hidden;
        // drawSpriteClipped keeps each glyph within this clip.
        g.setClip(digitsX, topBar, maxW * 3, readByte(digitData, 0, 3));
        drawDigits(g, digitsX, topBar, maxW);

        // The gauge band runs from 1.5 digit heights below topY to one digit height above bottomY;
        // sy is its middle, the same toY that setupScoreFrame computed.
        int yOff = topY + (readByte(digitData, 0, 3) * 3 >> 1);
        int ch = (bottomY - readByte(digitData, 0, 3)) - yOff;
        int stackW = scorePlateImage.getWidth();
        if (stackW < scoreBodyImage.getWidth()) stackW = scoreBodyImage.getWidth();
        stackW = scoreMetaImage.getWidth() + stackW;
        // Precedence makes this a quarter of the horizontal space left beside the image stack.
        int sideGap = screenWidth - stackW >> 2;
        int sx = (screenWidth >> 1) - (stackW >> 1);
        int sy = yOff + (ch >> 1);
        if (sx < 1) sx = 1;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(scoreMetaImage, sx, sy - (scoreMetaImage.getHeight() >> 1), 20);
        int mainX = sx + scoreMetaImage.getWidth();
        // Pulls the body left when it and its gap would reach the right edge.
        if (mainX + scoreBodyImage.getWidth() + sideGap >= screenWidth)
            mainX = screenWidth - (scoreBodyImage.getWidth() + sideGap + 1);
        int mainCX = mainX + (scoreBodyImage.getWidth() >> 1) + sideGap;
        g.drawImage(scoreBodyImage, mainCX, sy, 3);
        // The glow is clipped to the body's rectangle, so only the part inside the body shows.
        g.setClip(mainCX - (scoreBodyImage.getWidth() >> 1),
                sy - (scoreBodyImage.getHeight() >> 1),
                scoreBodyImage.getWidth(), scoreBodyImage.getHeight());
        g.drawImage(scoreGlowImage, mainCX, sy, 3);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(scorePlateImage, mainCX,
                sy + (scoreBodyImage.getHeight() >> 1) + scorePlateImage.getHeight(), 17);
        g.setClip(mainCX - (scoreBodyImage.getWidth() >> 1),
                sy - (scoreBodyImage.getHeight() >> 1),
                scoreBodyImage.getWidth(), scoreBodyImage.getHeight());
        // The marker is centered on scoreOffsetX inside the body and on markerY >> 8, clipped to
        // the body so it stays inside the gauge.
        g.drawImage(scoreSideImage,
                mainCX - (scoreBodyImage.getWidth() >> 1) + scoreOffsetX,
                markerY >> 8, 3);
        // After a test only the left key is labelled, with menuStrings[3][4]; otherwise only the
        // right key is.
        if (afterTest) {
            drawSoftKeys(g, menuStrings[3][4], null);
            return;
        }
        drawSoftKeys(g, null, menuStrings[3][1]);
    }

    /**
     * Draws the bottom soft keys, shifted down by yOff. Non-null labels are remembered in
     * leftLabel and rightLabel; with force set, a side whose label is null now is still drawn from
     * the remembered one. Style 0 draws labelled buttons in both bottom corners; any other style
     * draws the two halves of bottomBarImage in the corners, the left half also shifted by
     * popupOffset.
     */
    private void drawSoftKeyPair(Graphics g, int yOff, String left, String right, boolean force) {
        if (left != null) leftLabel = left;
        if (right != null) rightLabel = right;
        if (softKeyStyle == 0) {
            if (left != null || force && leftLabel != null) {
                // Button width is the label width plus two cap widths from buttonData record 3;
                // with leftX at half of it, the button starts at x 0.
                int leftW = fontLarge.stringWidth(leftLabel) + readByte(buttonData, 3, 2) * 2;
                int leftX = leftW >> 1;
                drawButton(g, leftX,
                        screenHeight - (readByte(buttonData, 2, 3) >> 1) - 1 + yOff,
                        leftW, 0);
                g.setClip(0, 0, screenWidth, screenHeight);
                int pairY = screenHeight - readByte(buttonData, 2, 3) - 1 + yOff;
                fontMedium.drawString(g, leftLabel, leftX,
                        pairY + (readByte(buttonData, 2, 3) - fontLarge.getHeight() >> 1), 17);
            }
            if (right != null || force && rightLabel != null) {
                int rightW = fontLarge.stringWidth(rightLabel) + readByte(buttonData, 3, 2) * 2;
                // Centers the button so its right edge meets the screen edge.
                int buttonX = screenWidth - rightW + (rightW >> 1);
                drawButton(g, buttonX,
                        screenHeight - (readByte(buttonData, 2, 3) >> 1) - 1 + yOff,
                        rightW, 1);
                g.setClip(0, 0, screenWidth, screenHeight);
                int pairY = screenHeight - readByte(buttonData, 2, 3) - 1 + yOff;
                fontMedium.drawString(g, rightLabel, buttonX,
                        pairY + (readByte(buttonData, 2, 3) - fontLarge.getHeight() >> 1), 17);
            }
            return;
        }
        int leftPY = screenHeight - bottomBarImage.getHeight() - 1 + yOff + popupOffset;
        // Each corner shows one half of the same bar image: the left half at x 2, and the right
        // half by drawing the image shifted left by half its width under a clip on the right.
        g.setClip(2, leftPY, bottomBarImage.getWidth() >> 1, bottomBarImage.getHeight());
        g.drawImage(bottomBarImage, 2, leftPY, 20);
        int rightPX = screenWidth - 2 - (bottomBarImage.getWidth() >> 1);
        int rightPY = screenHeight - bottomBarImage.getHeight() - 1 + yOff;
        g.setClip(rightPX, rightPY, bottomBarImage.getWidth() >> 1, bottomBarImage.getHeight());
        g.drawImage(bottomBarImage, rightPX - (bottomBarImage.getWidth() >> 1), rightPY, 20);
    }

    /**
     * Draws the soft keys at the current slide offset without forcing remembered labels, so a side
     * passed as null is left undrawn.
     */
    final void drawSoftKeys(Graphics g, String left, String right) {
        drawSoftKeyPair(g, softKeyOffset, left, right, false);
    }

    /**
     * Draws the current page of a plain menu as stacked panels centered on screen, highlighting
     * the entry at cursor, and adds up and down hint arrows when the page does not hold every
     * visible entry. visibleCountCurrent and firstVisible come from updatePageWindow.
     */
    private void drawMenu(Graphics graphics) {
        // Counts rows from the first shown entry, capped at visibleCountCurrent, to center the
        // block: it starts (visible >> 1) row pitches above the middle of the content area, two
        // pitches for four or five rows.
        int visible = 0;
        int firstIdx = nextVisibleIndex(firstVisible);
        for (int i = firstIdx; i < menuLabels.length; i++) {
            visible++;
            if (visible >= visibleCountCurrent) break;
        }
        int row = 0;
        int yOff = fontLarge.getHeight() >> 1;
        // Row pitch is one item box plus half a font height of gap.
        int itemH = itemHeight + yOff;
        int cx = screenWidth >> 1;
        int startY = topY + (bottomY - topY >> 1) - (visible >> 1) * itemH;
        int halfW = maxLabelWidth >> 1;
        int boxH = itemHeight;
        for (int i = firstIdx; i < menuLabels.length; i++) {
            if (visibleMask[itemIndex][i] > 0) {
                int cy = startY + itemH * row + (boxH - fontLarge.getHeight() >> 1);
                // cursor and firstVisible are both 1-based ordinals, so cursor equal to
                // firstVisible highlights row 0.
                if (row == cursor - firstVisible) {
                    graphics.setColor(3324415);
                    drawPanel(graphics, cx - halfW, startY - yOff + itemH * row,
                            halfW << 1, boxH, 128, true);
                } else {
                    graphics.setColor(32, 128, 192);
                    drawPanel(graphics, cx - halfW, startY - yOff + itemH * row,
                            halfW << 1, boxH, 128, false);
                }
                graphics.setClip(0, 0, IqTestCanvas.screenWidth, IqTestCanvas.screenHeight);
                fontLarge.drawString(graphics, menuLabels[i], cx, cy, 3);
                row++;
                if (row >= visibleCountCurrent) break;
            }
        }
        // scrollIcon holds both hints: its top half is shown above the list and its bottom half
        // below it, each clipped to half the icon's height and nudged one pixel while its
        // scrollHints timer runs.
        if (visibleCountCurrent < visibleCount) {
            int ax = screenWidth >> 1;
            int up = scrollHints[0] > 0 ? 1 : 0;
            int ay = startY - itemH - up + scrollIcon.getHeight() + 1;
            graphics.setClip(ax - (scrollIcon.getWidth() >> 1), ay,
                    scrollIcon.getWidth(), scrollIcon.getHeight() >> 1);
            graphics.drawImage(scrollIcon, ax, ay + (scrollIcon.getHeight() >> 1), 3);
            int down = scrollHints[1] > 0 ? 1 : 0;
            ay = startY + row * itemH - (scrollIcon.getHeight() >> 1) + down - 1;
            graphics.setClip(ax - (scrollIcon.getWidth() >> 1), ay,
                    scrollIcon.getWidth(), scrollIcon.getHeight() >> 1);
            graphics.drawImage(scrollIcon, ax, ay, 3);
        }
        // Screen 700 takes a different right label.
        if (screenId == 700) {
            drawSoftKeys(graphics, menuStrings[3][0], menuStrings[3][1]);
            return;
        }
        drawSoftKeys(graphics, menuStrings[3][0], menuStrings[3][2]);
    }

    /**
     * Draws the name entry screen over the prerendered bufferImage: a title row, the input row
     * with a blinking caret, the keypad grid revealed row by row by nameAnim, and the two caps
     * sliding in at nameX near the bottom.
     */
    private void drawNameEntry(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(bufferImage, screenWidth >> 1, screenHeight >> 1, 3);
        int blockH = activeFont.getHeight() * 7 >> 2;
        int boxW = nameBoxWidth;
        // Rows are 7/4 of a font height tall and step a further quarter of that height, minus 2.
        int rowStep = blockH + (blockH >> 2) - 2;
        // resultBarY lies above the soft buttons and the cap image; the keypad grid is stacked
        // upward from it.
        int resultBarY = screenHeight -
                (readByte(buttonData, 2, 3) + leftCap.getHeight() + (activeFont.getHeight() >> 1) + 2);
        int titleY = activeFont.getHeight() >> 1;
        g.setColor(3324415);
        drawNameRow(g, titleY, boxW, blockH, activeFont.getHeight() >> 1, menuStrings[7][0], false);
        int inputY = titleY + rowStep;
        g.setColor(3324415);
        String inputName = new String(nameChars, 0, nameLen);
        drawNameRow(g, inputY, boxW, blockH, activeFont.getHeight() >> 1, inputName, true);

        // The caret shows while blinkTimer is at least 255. update adds blinkStep each frame; once
        // the timer passes 256 + 2 * blinkStep (340 with step 42) it drops by that amount,
        // starting the dark phase again.
        if (blinkTimer >= 255) {
            int cx = (screenWidth >> 1) - (boxW >> 1) + (activeFont.getHeight() >> 1) +
                    activeFont.stringWidth(inputName) + 1;
            g.setColor(16777215);
            g.fillRect(cx, inputY + (blockH - activeFont.getHeight() >> 1), 1, activeFont.getHeight());
            if (blinkTimer > 256 + blinkStep * 2)
                blinkTimer -= 256 + blinkStep * 2;
        }

        // The grid's top is set so its last row ends half a step above resultBarY.
        int rowY = resultBarY - rowStep * charRows.length - (rowStep >> 1);
        int segmentW = charSpacing - (charSpacing >> 2);
        int rowCount = nameAnim >> 8;
        if (rowCount > charRows.length) rowCount = charRows.length;
        for (int i = 0; i < rowCount; i++) {
            g.setColor(2389946);
            drawNameRow(g, rowY, boxW, blockH, 0, null, true);
            int startX = (screenWidth >> 1) - (boxW >> 1) + (charSpacing - (charSpacing >> 3));
            // Row backgrounds appear first; characters are drawn only after nameAnim passes one
            // step beyond the last row.
            if (nameAnim >> 8 > charRows.length) {
                for (int j = 0; j < charRows[i].length(); j++) {
                    activeFont.drawChar(g, charRows[i].charAt(j), startX,
                            rowY + (blockH - activeFont.getHeight() >> 1), 20);
                    // The cursor box is centered on the character and three quarters of
                    // charSpacing wide.
                    if (i == rowIndex && j == charIndex) {
                        g.setColor(16777215);
                        g.drawRect(startX + (activeFont.charWidth(charRows[i].charAt(j)) >> 1) -
                                        (segmentW >> 1) - 1,
                                rowY + 2, segmentW, blockH - 4);
                    }
                    startX += charSpacing;
                }
            }
            rowY += rowStep;
        }

        int bottomLimit = screenHeight - readByte(buttonData, 2, 3) - 2;
        // Precedence shifts the whole difference, so capGap is half the space left between the
        // grid and the buttons once the cap's height is taken out; the caps sit centered in that
        // space.
        int capGap = bottomLimit - (resultBarY - (rowStep >> 1)) - leftCap.getHeight() >> 1;
        int capBase = bottomLimit - capGap;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(leftCap, nameX >> 8, capBase - leftCap.getHeight(), 20);
        g.drawImage(rightCap, (nameX >> 8) + leftCap.getWidth() + 2, capBase - rightCap.getHeight(), 20);
        drawSoftKeys(g, menuStrings[3][0], menuStrings[3][4]);
    }

    /**
     * Draws one row of the name screen as a horizontally centered box of width w; filled rows use
     * the current color at alpha 205, and the text is left-aligned textOff pixels inside the box
     * and centered vertically.
     */
    private void drawNameRow(Graphics g, int y, int w, int h, int textOff, String text, boolean filled) {
        g.setClip(0, 0, screenWidth, screenHeight);
        int left = (screenWidth >> 1) - (w >> 1);
        if (filled)
            IqTestCanvas.fillTranslucentRect(g, left, y, w, h, g.getColor(), 205);
        if (text != null)
            activeFont.drawString(g, text, left + textOff, y + (h - activeFont.getHeight() >> 1), 20);
    }

    /**
     * Draws a vertical scroll bar of height h at x: a thin track, the up arrow (sprite 4) at the
     * top and the down arrow (sprite 3) at the bottom, each pushed 2 pixels outward while its
     * keyTimers entry runs, and the thumb (sprite 2) placed pos/max of the way along.
     */
    private void drawSliderBar(Graphics g, int x, int y, int h, int pos, int max) {
        byte[] data = arrowData;
        int arrW = readByte(data, 4, 2);
        int arrH = readByte(data, 4, 3);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(11184810);
        g.fillRect(x + (arrW >> 1), y + 1, 1, h - 2);
        int upOff = (keyTimers[0] > 0) ? 2 : 0;
        drawSprite(g, arrowSheet, data, 4, x, y - upOff);
        int downOff = (keyTimers[1] > 0) ? 2 : 0;
        drawSprite(g, arrowSheet, data, 3, x, y + h - arrH + downOff);
        int inner = readByte(data, 2, 3);
        int midOffX = arrW - readByte(data, 2, 2) >> 1;
        // maxPos is the travel between the arrows less the thumb height: with h 100, arrow height
        // 8 and thumb height 6 it is 78, and pos 5 of max 10 puts the thumb 39 pixels below the up
        // arrow. max must be nonzero, since the position divides by it.
        int maxPos = h - (arrH << 1) - inner;
        int cursorPosY = maxPos * pos / max;
        drawSprite(g, arrowSheet, data, 2, x + midOffX, y + arrH + cursorPosY);
    }

    /**
     * Draws a table screen: a header (the tab strip under flag 0x40, otherwise a title panel),
     * then the rows from topRow that fit above listBottom, column separators, a slider when not
     * every row fits, the popup icon and, for tabbed tables, the arrow cross. Column widths and
     * visibleRows come from layoutItems.
     */
    private void drawTable(Graphics graphics) {
        int rowH = rowHeight;
        int arrowW = readByte(arrowData, 2, 2);
        if (arrowW < readByte(arrowData, 4, 2)) arrowW = readByte(arrowData, 4, 2);
        // The left margin is half the wider of the thumb and up-arrow sprites; the same width is
        // kept at the right for the slider.
        int x = arrowW >> 1;
        int headerY = topY + itemFont.getHeight();
        int bottom = listBottom;
        int fullW = 0;
        for (int i = 0; i < listItems[0].length; i++) {
            fullW += columnWidth[i] + 1;
        }
        int y;
        if ((flags & 0x40) == 64) {
            graphics.setColor(3324415);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            drawPanel(graphics, x, headerY - 1, fullW, rowH, 128, false);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // When the tab window holds fewer tabs than exist, the arrow sprite chosen by
            // tabEndArrow is drawn right of the strip.
            drawTabs(graphics, tableData[0], windowStart, windowSize, x, headerY, listWidth, rowH, tableIndex);
            if (windowSize < tableData[0].length) {
                drawSprite(graphics, arrowSheet, arrowData, tabEndArrow, x + listWidth + (arrowW >> 1),
                        headerY + (rowH - readByte(arrowData, tabEndArrow, 3) >> 1) - 1);
            }
            bottom = listBottom;
            y = headerY + (rowH + 1);
        } else {
            graphics.setColor(3324415);
            drawPanel(graphics, x, headerY, fullW, rowH, 128, true);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            String title = listItems[0][0];
            if (overrideLabel != null) title = overrideLabel;
            itemFont.drawString(graphics, title, x + (listWidth >> 1), headerY + (rowH - itemFont.getHeight() >> 1), 17);
            y = headerY + (rowH + 1);
        }
        int firstRowY = y;
        // rowsFit counts the rows, each with a one-pixel gap, that fit between the first row and
        // the bottom.
        int rowsFit = (bottom - y) / (rowH + 1);
        int drawn = 0;
        int rows = itemCount;
        // With flag 0x20 the loop stops at getVisibleCount, and since revealCount grows by 2 per
        // update, one more row appears each frame.
        if (revealRows) rows = getVisibleCount();
        // Row 0 is the header, so rows start at topRow, which stays at least 1.
        for (int row = topRow; row < rows; row++) {
            if (selectedRow == row) {
                drawItemRow(graphics, row, -1, x, y, rowH, false, false, true);
            } else {
                drawItemRow(graphics, row, -1, x, y, rowH, false, false, false);
            }
            drawn++;
            if ((y += rowH + 1) > bottom || drawn >= rowsFit) break;
        }
        int cols = listItems[0].length;
        int lineX = x + columnWidth[0];
        graphics.setColor(129, 169, 209);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Separators start after column 0 and run down the drawn rows only.
        for (int i = 1; i < cols; i++) {
            graphics.fillRect(lineX, firstRowY, 1, drawn * (rowH + 1) - 1);
            lineX += columnWidth[i];
        }
        if (visibleRows < itemCount) {
            // Rows 1 to itemCount - 1 map to slider positions 0 to itemCount - 2.
            drawSliderBar(graphics, x + listWidth + (arrowW >> 1), firstRowY, rowsFit * (rowH + 1),
                    selectedRow - 1, itemCount - 2);
        }
        if (iconVisible) {
            try {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // The icon sits a quarter of its width in from the right edge, at the height
                // animated in update.
                graphics.drawImage(popupIcon, screenWidth - (popupIcon.getWidth() * 5 >> 2), animY >> 8, 20);
            } catch (Exception e) {}
        }
        if ((flags & 0x40) == 64) {
            drawArrows(graphics, screenWidth >> 1, bottomY - 2);
        }
        if (afterTest) {
            drawSoftKeys(graphics, menuStrings[3][4], null);
            return;
        }
        drawSoftKeys(graphics, null, menuStrings[3][1]);
    }

    /**
     * Draws one table row from (sx, sy), either every column (column < 0) or just the given one.
     * Each cell gets a panel in the normal or selected color unless noBackground is set, then its
     * text: under flag 4 as rich text centered in the cell, otherwise as plain text, left-aligned
     * for the marquee column under flag 0x100 and centered elsewhere. The selected row's marquee
     * column is shifted by marqueeX >> 8.
     */
    private void drawItemRow(Graphics g, int row, int column, int sx, int sy, int rowH,
                             boolean framed, boolean noBackground, boolean selected) {
        int length = listItems[row].length;
        g.setClip(0, 0, screenWidth, screenHeight);
        int count = length;
        // With flag 0x10, revealCount grows by 1 per update, so one more column appears every two
        // frames.
        if (revealColumns) count = getVisibleCount();
        for (int i = 0; i < count; i++) {
            if (column < 0 || column == i) {
                int colW = columnWidth[i];
                g.setClip(sx, sy, colW + 1, rowH + 1);
                g.setColor(32, 128, 192);
                if (selected) g.setColor(3324415);
                if (!noBackground) drawPanel(g, sx, sy, colW, rowH, 128, framed);
                if ((flags & 4) == 4) {
                    // Under flag 0x80 the color boxes of the last drawn column use highlightColor
                    // -1 instead of levelColors; the flag is dropped once every column is shown,
                    // so this lasts only through the reveal.
                    if ((flags & 0x80) == 128 && count - 1 == i) {
                        isSelectedHighlight = true;
                        highlightColor = -1;
                    }
                    int off = 0;
                    if (row == selectedRow && marqueeColumns[i] == 1) off = marqueeX >> 8;
                    drawRichText(g, listItems[row][i], sx + (colW >> 1), sy + (rowH >> 1),
                            portraitImage, portraitData, colW, off);
                    if ((flags & 0x80) == 128) {
                        isSelectedHighlight = false;
                        if (count == length) flags &= ~0x80;
                    }
                } else {
                    g.setClip(sx + 2, sy, colW - 4, rowH + 1);
                    int off = 0;
                    if (row == selectedRow && marqueeColumns[i] == 1) off = marqueeX >> 8;
                    if ((flags & 0x100) == 256 && marqueeColumns[i] == 1)
                        itemFont.drawString(g, listItems[row][i], sx + 4 - off, sy + (rowH - itemFont.getHeight() >> 1), 16);
                    else
                        itemFont.drawString(g, listItems[row][i], sx + (colW >> 1) + off, sy + (rowH - itemFont.getHeight() >> 1), 17);
                }
            }
            // Advances by the column width plus a one-pixel gap even for skipped columns, so a
            // single column lands where it would sit in a full row.
            sx += columnWidth[i] + 1;
        }
    }

    /**
     * Draws textLines as a scroll inside (x, y, w, h): at scrollPos 0 the first line sits half a
     * line below the box, and each unit of scrollPos lifts every line one pixel. Lines above the
     * box are skipped, and drawing stops at the first line below it. A leading '/' right-aligns
     * the rest of the line and '|' centers it; the marker character itself is not drawn.
     */
    final void drawTextLines(Graphics g, int x, int y, int w, int h) {
        int lineH = fontLarge.getHeight();
        int base = y + h - (lineH >> 1);
        int anchor = 0;
        int lineY = base - (scrollPos - fontLarge.getHeight());
        int left = x;
        g.setClip(x, y, w, h);
        for (int i = 0; i < textLines.length; i++) {
            if (lineY > y - lineH) {
                int aligned = 0;
                int lineX = left;
                char c = '\0';
                // On an empty line charAt throws, c stays '\0' and the line is drawn plainly.
                try {
                    c = textLines[i].charAt(0);
                } catch (Exception e) {}
                switch (c) {
                    case '/':
                        anchor = 8;
                        lineX = IqTestCanvas.screenWidth - left * 2;
                        aligned = 1;
                        break;
                    case '|':
                        anchor = 1;
                        lineX = (IqTestCanvas.screenWidth >> 1) - left;
                        aligned = 1;
                        break;
                    default:
                        break;
                }
                if (aligned != 0)
                    fontMedium.drawSubstring(g, textLines[i], 1, textLines[i].length() - 1, lineX, lineY, anchor | 0x10);
                else
                    fontMedium.drawString(g, textLines[i], lineX, lineY, 0);
            }
            if ((lineY += fontLarge.getHeight()) > y + h) return;
        }
    }

    /**
     * Draws a text screen: bgTopImage centered in the text box when loaded, the scrolling lines,
     * and a slider whose range is the same total at which updateTextScroll wraps, so the thumb
     * reaches the bottom just as the text restarts.
     */
    private void drawTextScreen(Graphics graphics) {
        int arrowW = readByte(arrowData, 2, 2);
        if (readByte(arrowData, 4, 2) > arrowW)
            arrowW = readByte(arrowData, 4, 2);
        int left = arrowW >> 1;
        int top = topY + (fontLarge.getHeight() >> 2);
        int w = screenWidth - (arrowW << 1);
        int h = bottomY - topY - fontLarge.getHeight();
        graphics.setClip(left, top, w, h);
        try {
            graphics.drawImage(bgTopImage, left + (w >> 1), top + (h >> 1), 3);
        } catch (Exception e) {}
        drawTextLines(graphics, left + (arrowW >> 1), top, w, h);
        drawSliderBar(graphics, screenWidth - arrowW - ((arrowW >> 2) + 1), top, h, scrollPos,
                textLines.length * fontLarge.getHeight() + scrollExtent + (fontLarge.getHeight() >> 1));
        drawSoftKeys(graphics, null, menuStrings[3][1]);
    }

    /**
     * Draws the world screen: row 0 of listItems as a caption strip without cell panels, then
     * mapImage centered in the area between the strip and the arrow cross, shifted by mapOffX >> 8
     * and mapOffY >> 8, then the arrows and both soft keys.
     */
    private void drawMap(Graphics graphics) {
        int startY = topY + fontLarge.getHeight() * 4 / 3;
        graphics.setColor(32, 64, 128);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.fillRect(0, startY, screenWidth, fontLarge.getHeight() + 2);
        drawItemRow(graphics, 0, -1, 2, startY, fontLarge.getHeight() + 2, false, true, false);
        int mapTop = startY + fontLarge.getHeight() * 2;
        int mapBottom = bottomY - (readByte(arrowData, 4, 3) + readByte(arrowData, 0, 3) +
                (fontLarge.getHeight() >> 1));
        int mapH = mapBottom - mapTop;
        int mapW = screenWidth;
        int dx = mapOffX >> 8;
        int dy = mapOffY >> 8;
        graphics.setClip(0, mapTop, mapW, mapH);
        graphics.drawImage(mapImage, (mapW >> 1) + dx, mapTop + (mapH >> 1) + dy, 3);
        drawArrows(graphics, screenWidth >> 1, bottomY - 2);
        drawSoftKeys(graphics, menuStrings[3][3], menuStrings[3][1]);
    }

    /**
     * Prepares the gauge and counter for a score. It samples one pixel column of scoreGlowImage at
     * glowOffsetX + offsetX + sx and takes the first row from the top whose alpha, red, green and
     * blue all exceed 64 as scoreHighlightRow, or -1 if none does; the marker target is that row
     * within the glow image centered on the gauge band. It then clamps the score to 200, builds
     * the three-digit text, picks colorLevel and starts the marker spring and the digits.
     */
    private void setupScoreFrame(int sx, int offsetX, int glowOffsetX, int score) {
        int glowX = glowOffsetX + offsetX;
        // Keeps the sample column inside the body image.
        if (sx >= scoreBodyImage.getWidth())
            sx = scoreBodyImage.getWidth() - 1;
        int[] pixels = new int[scoreGlowImage.getHeight()];
        // Reads a column one pixel wide and the full height, one int per row (scanlength 1).
        scoreGlowImage.getRGB(pixels, 0, 1, glowX + sx, 0, 1, scoreGlowImage.getHeight());
        scoreHighlightRow = -1;
        scoreOffsetX = sx + offsetX;
        for (int i = 0; i < scoreGlowImage.getHeight(); i++) {
            int bv = pixels[i] & 0xff;
            int av = pixels[i] >> 24 & 0xff;
            int rv = pixels[i] >> 16 & 0xff;
            int gv = pixels[i] >> 8 & 0xff;
            if (bv > 64 && av > 64 && rv > 64 && gv > 64) {
                scoreHighlightRow = i;
                break;
            }
        }
        scoreValue = score;
        if (scoreValue > 200) scoreValue = 200;
        scoreText = "";
        // Pads to three digits: 7 becomes "007", 45 becomes "045" and 200 stays "200".
        if (scoreValue < 10) scoreText = "0";
        if (scoreValue < 100) scoreText += "0";
        scoreText += scoreValue;
        colorLevel = 0;
        // Later tests override earlier ones: 0 to 59 give level 4, 60 to 69 level 3, 70 to 89
        // level 2, 90 to 104 level 1 and 105 and up level 0, each an index into levelColors.
        if (scoreValue >= 0) colorLevel = 4;
        if (scoreValue >= 60) colorLevel = 3;
        if (scoreValue >= 70) colorLevel = 2;
        if (scoreValue >= 90) colorLevel = 1;
        if (scoreValue >= 105) colorLevel = 0;
        digitColor = levelColors[0];
        colorIndex = 0;
        int fromY = topY + (readByte(digitData, 0, 3) * 3 >> 1);
        int toY = fromY + ((bottomY - readByte(digitData, 0, 3)) - fromY >> 1);
        // Precedence makes this (toY - glowH / 2 + scoreHighlightRow) << 8, an 8.8 value; the
        // marker starts one marker height above the top of the glow image and falls toward it.
        targetMarkerY = toY - (scoreGlowImage.getHeight() >> 1) + scoreHighlightRow << 8;
        markerY = toY - (scoreGlowImage.getHeight() >> 1) - scoreSideImage.getHeight() << 8;
        // Starting velocity and speed limit are 16 pixels per frame; updateCounter lowers the
        // limit at each overshoot.
        markerVelocity = 4096;
        markerSpeedLimit = 4096;
        initDigits();
    }

    /**
     * Steps the option item at table i, entry j by dir, wrapping within its string row; other
     * kinds are ignored. A kind 3 item keeps no value of its own: its packed reference (table << 8
     * | entry, resolved in loadTables) points at the item whose value and string row are used,
     * while the label of (i, j) is the one rewritten. With a string row of 3 options, value 2 plus
     * 1 wraps to 0 and value 0 minus 1 wraps to 2.
     */
    private void setItemValue(int i, int j, int dir) {
        if (itemKindTable[i][j] != 2 && itemKindTable[i][j] != 3) return;
        int ri = i, rj = j;
        if (itemKindTable[i][j] == 3) {
            short ref = itemRefTable[i][j];
            rj = ref & 0xff;
            ri = ref >> 8;
        }
        short st = itemRefTable[ri][rj];
        itemValueTable[ri][rj] += dir;
        if (itemValueTable[ri][rj] >= menuStrings[st].length)
            itemValueTable[ri][rj] = 0;
        if (itemValueTable[ri][rj] < 0)
            itemValueTable[ri][rj] = (short) (menuStrings[st].length - 1);
        itemTextTable[i][j] = menuStrings[st][itemValueTable[ri][rj]];
    }

    /**
     * Draws a button of the given width centered at (x, y) from buttonSheet: a left cap, the
     * middle sprite 2 tiled, and a right cap. Side 0 uses cap records 3 and 4, side 1 records 0
     * and 1; both caps are spaced with the width of the first cap.
     */
    private void drawButton(Graphics graphics, int x, int y, int width, int side) {
        byte[] data = buttonData;
        int idx0 = 0 + (1 - side) * 3;
        int idx1 = 1 + (1 - side) * 3;
        int sx = x - (width >> 1);
        int sy = y - (readByte(data, 2, 3) >> 1);
        int total = width - readByte(data, idx0, 2) * 2;
        int w0 = readByte(data, idx0, 2);
        int w2 = readByte(data, 2, 2);
        int end = sx + w0 + total - w2;
        int cx = sx + w0;
        // Tiles the middle piece while a whole tile fits, then draws one last tile flush against
        // the right cap to cover the remainder; the caps are drawn afterwards over the joins.
        while (cx < end) {
            drawSprite(graphics, buttonSheet, data, 2, cx, sy);
            cx += w2;
        }
        if (cx < end + w2)
            drawSprite(graphics, buttonSheet, data, 2, end, sy);
        drawSprite(graphics, buttonSheet, data, idx0, sx, sy);
        drawSprite(graphics, buttonSheet, data, idx1, sx + w0 + total, sy);
    }

    /**
     * Draws tabs start to start + count - 1 across width, each as wide as its share of the summed
     * label widths: width 160 with labels 30 and 50 wide gives tabs of 60 and 100. The selected
     * tab gets a translucent fill, an outline and selectedFont. Integer division can leave a few
     * pixels unused at the right.
     */
    private void drawTabs(Graphics graphics, String[] tabs, int start, int count, int x, int y,
                          int width, int height, int selected) {
        int sum = 0;
        for (int i = start; i < start + count; i++) {
            sum += itemFont.stringWidth(tabs[i]);
        }
        for (int i = start; i < start + count; i++) {
            int tabW = width * itemFont.stringWidth(tabs[i]) / sum;
            if (selected >= 0 && i == selected) {
                graphics.setColor(3324415);
                IqTestCanvas.fillTranslucentRect(graphics, x, y - 1, tabW, height, graphics.getColor(), 192);
                graphics.setColor(0);
                graphics.drawRect(x, y - 1, tabW, height);
                selectedFont.drawString(graphics, tabs[i], x + (tabW >> 1), y + (height >> 1), 3);
            } else {
                itemFont.drawString(graphics, tabs[i], x + (tabW >> 1), y + (height >> 1), 3);
            }
            x += tabW;
        }
    }

    /**
     * Draws s centered at (cx, cy) in a cell colW wide, expanding tags: <n> with n >= 0 draws
     * sprite n of img from data, centered vertically, and <-n> draws a color box of levelColors[n
     * - 1] through drawDotBox. An unclosed '<' is dropped and the rest is drawn as text. Only
     * plain characters, not sprites or boxes, are shifted left by xShift for the marquee. A tag
     * that is not a number throws NumberFormatException to the caller.
     */
    private void drawRichText(Graphics g, String s, int cx, int cy,
                              Image img, byte[] data, int colW, int xShift) {
        int textW = measureRichText(s, data, lineHeight);
        int left = cx - (colW >> 1);
        int x = cx - (textW >> 1);
        int idx = 0;
        g.setClip(left + 2, cy - (itemFont.getHeight() >> 1), colW - 4, itemFont.getHeight());
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '<') {
                int end;
                try {
                    for (end = i + 1; s.charAt(end) != '>'; end++) {}
                } catch (Exception e) {
                    end = -1;
                }
                if (end >= 0) {
                    int val = Integer.parseInt(s.substring(i + 1, end));
                    i = end;
                    if (val < 0) {
                        drawDotBox(g, -val - 1, x + idx, cy);
                        idx += lineHeight;
                    } else {
                        try {
                            drawSprite(g, img, data, val, x + idx, cy - (readByte(data, val, 3) >> 1));
                            idx += readByte(data, val, 2);
                        } catch (Exception e) {}
                    }
                }
            } else {
                itemFont.drawChar(g, s.charAt(i), x + idx - xShift, cy - (itemFont.getHeight() >> 1), 20);
                idx += itemFont.charWidth(s.charAt(i));
            }
        }
    }

    /**
     * Draws a lineHeight square with its left edge at x, centered vertically on y, in
     * levelColors[colorIdx], or in highlightColor while drawItemRow has isSelectedHighlight set.
     */
    private void drawDotBox(Graphics g, int colorIdx, int x, int y) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (!isSelectedHighlight)
            g.setColor(levelColors[colorIdx]);
        else
            g.setColor(highlightColor);
        g.fillRect(x, y - (lineHeight >> 1), lineHeight, lineHeight);
    }

    /**
     * Draws the current screen. Screen 900 skips the shared background because drawNameEntry
     * paints its own prerendered buffer. Ids below 1000 go to the table, map, score, name or menu
     * painter, ids above 1000 to the text painter, and 1000 itself gets only the background.
     */
    public final void paint(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (screenId != 900)
            drawBackground(g);
        if (screenId < 1000) {
            switch (screenId) {
                case 400:
                case 401:
                case 402:
                case 403:
                case 405:
                case 406:
                case 407:
                case 408:
                case 409:
                case 410:
                    drawTable(g);
                    break;
                case 404:
                    drawMap(g);
                    return;
                case 500:
                    drawStatsScreen(g);
                    break;
                case 900:
                    drawNameEntry(g);
                    break;
                default:
                    drawMenu(g);
                    break;
            }
        } else if (screenId > 1000) {
            drawTextScreen(g);
        }
    }

    /**
     * Fills a w by h box in the current color, translucent at alpha when alpha is above 0 and
     * otherwise as a solid strip one sideImage tall, then can tile edge pieces down both sides.
     * The right edge shows the left half of sideImage inside the box and the left edge its right
     * half; the clips trim the last tile at the bottom of the box.
     */
    private void drawPanel(Graphics g, int x, int y, int w, int h, int alpha, boolean drawSides) {
        int th = sideImage.getHeight();
        int hw = sideImage.getWidth() >> 1;
        g.setClip(0, 0, screenWidth, screenHeight);
        if (alpha > 0)
            IqTestCanvas.fillTranslucentRect(g, x, y, w, h, g.getColor(), alpha);
        else
            g.fillRect(x, y, w, th);
        try {
            if (drawSides) {
                for (int py = y; py < y + h; py += th) {
                    g.setClip(x + w - hw, py, hw, y + h - py);
                    g.drawImage(sideImage, x + w - hw, py, 20);
                    g.setClip(x, py, hw, y + h - py);
                    g.drawImage(sideImage, x - hw, py, 20);
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Draws record row of a six-byte sprite table: bytes 0 and 1 are the source x and y in img
     * (read unsigned), bytes 2 and 3 the width and height, and bytes 4 and 5 an offset added to
     * (xOff, yOff); the size and offset bytes are read signed here. It sets the clip to the
     * sprite's rectangle and draws the whole sheet shifted so only that frame shows, leaving the
     * clip changed for the caller.
     */
    private static void drawSprite(Graphics g, Image img, byte[] data, int row, int xOff, int yOff) {
        row *= 6;
        xOff += data[row + 4];
        yOff += data[row + 5];
        g.setClip(xOff, yOff, data[row + 2], data[row + 3]);
        g.drawImage(img, xOff - (data[row] & 0xff), yOff - (data[row + 1] & 0xff), 20);
    }

    /**
     * Same record layout as drawSprite, but every byte is read unsigned and the sprite rectangle
     * is intersected with the caller's clip, which is restored afterwards. drawDigits relies on
     * this to keep rolling digits inside the clip set by drawStatsScreen.
     */
    static final void drawSpriteClipped(Graphics g, Image img, byte[] data, int row, int xOff, int yOff) {
        int dx = xOff + readByte(data, row, 4);
        int dy = yOff + readByte(data, row, 5);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int srcW = readByte(data, row, 2);
        int srcH = readByte(data, row, 3);
        int finalX = dx, finalY = dy;
        if (finalX < clipX) { srcW -= clipX - finalX; finalX = clipX; }
        if (finalY < clipY) { srcH -= clipY - finalY; finalY = clipY; }
        if (finalX + srcW > clipX + clipW) srcW -= finalX + srcW - (clipX + clipW);
        if (finalY + srcH > clipY + clipH) srcH -= finalY + srcH - (clipY + clipH);
        g.setClip(finalX, finalY, srcW, srcH);
        g.drawImage(img, dx - readByte(data, row, 0), dy - readByte(data, row, 1), 20);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Converts cursor to an array index the same way nextVisibleIndex converts an ordinal; text
     * screens above 1000 use cursor as it is.
     */
    private int getCursorIndex() {
        int idx = cursor;
        int limit = idx;
        if (screenId < 1000) {
            for (int i = 1; i < limit; i++) {
                if (visibleMask[itemIndex][i] == 0) { idx++; limit++; }
            }
            while (visibleMask[itemIndex][idx] == 0) idx++;
            return idx;
        }
        return idx;
    }

    /**
     * Reads byte offset of six-byte record index as a value from 0 to 255; readByte(d, 3, 2) reads
     * d[20], the width of record 3.
     */
    static final int readByte(byte[] data, int index, int offset) {
        return data[index * 6 + offset] & 0xff;
    }

    /**
     * Half of revealCount is the number of columns or rows revealed so far.
     */
    private int getVisibleCount() {
        return revealCount >> 1;
    }

    /**
     * Fills the glyph's rectangle in the current color, then draws the digit glyph over it within
     * the current clip.
     */
    private void drawDigitCell(Graphics g, int x, int y, int digit) {
        g.fillRect(x, y, readByte(digitData, digit, 2), readByte(digitData, digit, 3));
        drawSpriteClipped(g, digitImage, digitData, digit, x, y);
    }

    /**
     * Draws each counter digit at its roll offset, and the digit one lower (0 wrapping to 9) one
     * glyph height above it, so as digitOffsets grows the lower value slides down into view.
     * Digits still rolling take the cycling digitColor; stopped digits, with speed 0, take
     * levelColors[colorLevel].
     */
    private void drawDigits(Graphics g, int x, int y, int step) {
        int sx = x;
        for (int i = 0; i < digitValues.length; i++) {
            g.setColor(digitColor);
            if (digitSpeeds[i] == 0)
                g.setColor(levelColors[colorLevel]);
            drawDigitCell(g, sx, y + digitOffsets[i], digitValues[i]);
            sx += step;
        }
        int sxx = x;
        for (int i = 0; i < digitValues.length; i++) {
            g.setColor(digitColor);
            if (digitSpeeds[i] == 0)
                g.setColor(levelColors[colorLevel]);
            int prev = digitValues[i] - 1;
            if (prev < 0) prev = 9;
            drawDigitCell(g, sxx, y + digitOffsets[i] - readByte(digitData, prev, 3), prev);
            sxx += step;
        }
    }

    /**
     * Allocates the three digit arrays once, then for each character of scoreText sets the target
     * digit, a random start digit, a speed from two Resources.random draws scaled by the glyph
     * height plus 4, and a zero offset. scoreText may hold at most three characters, which the
     * clamp to 200 and the padding in setupScoreFrame give for scores 0 to 200.
     */
    private void initDigits() {
        if (digitTargets == null) digitTargets = new int[3];
        if (digitValues == null) digitValues = new int[3];
        if (digitOffsets == null) digitOffsets = new int[3];
        if (digitSpeeds == null) digitSpeeds = new int[3];

        for (int i = 0; i < scoreText.length(); i++) {
            digitTargets[i] = Integer.parseInt(scoreText.substring(i, i + 1));
            digitValues[i] = Resources.random(10);
            digitSpeeds[i] = Resources.random(readByte(digitData, 0, 3) >> 1) +
                    Resources.random(readByte(digitData, 0, 3) >> 2) + 4;
            digitOffsets[i] = 0;
        }
    }

    /**
     * Roll speed is derived from markerSpeedLimit and snapped to 2048, 1024, 512, 128, 96 or 64.
     * markerSpeedLimit 4096 gives 384, which snaps to 512; at the 256 floor it gives 24, which snaps
     * to 64.
     */
    private void updateCounter() {
        int speed = markerSpeedLimit * 3 >> 5;
        int step = speed;
        if (speed < 2048) step = 2048;
        if (speed < 1024) step = 1024;
        if (speed < 512) step = 512;
        if (speed < 128) step = 128;
        if (speed < 96) step = 96;
        if (speed < 64) step = 64;
        if (step < 64) step = 64;
        // Color keeps cycling while any digit rolls, while step is above 64 (markerSpeedLimit
        // above 512; 1024 * 3 >> 5 = 96 snaps to 128, 512 gives 48 and snaps to 64), or until
        // colorIndex lands on colorLevel. colorIndex is 8.8 over the five colors and wraps at
        // 1280.
        boolean anyActive = false;
        for (int i = 0; i < digitSpeeds.length; i++) {
            if (digitSpeeds[i] != 0) { anyActive = true; break; }
        }
        if (colorIndex >> 8 != colorLevel || step > 64 || anyActive) {
            colorIndex += step;
            int maxColorIdx = levelColors.length << 8;
            if (colorIndex >= maxColorIdx) colorIndex = 0;
            digitColor = levelColors[colorIndex >> 8];
        }

        int digitH = readByte(digitData, 0, 3);
        for (int i = 0; i < digitTargets.length; i++) {
            digitOffsets[i] += digitSpeeds[i];
            if (digitOffsets[i] >= digitH) {
                digitOffsets[i] = 0;
                digitValues[i]--;
                if (digitValues[i] < 0) digitValues[i] = 9;
                // Digits settle from left to right: each stops when it rolls onto its target, the
                // middle one only after the first has stopped and the last only after the middle
                // one. Step never exceeds 512 for a limit of at most 4096, so the first two tests
                // always pass on step; the last needs step below 512, which takes markerSpeedLimit
                // down to 1024, six overshoots after 4096.
                if ((step < 2048 && i == 0 ||
                        step < 1024 && i == 1 && digitSpeeds[0] == 0 ||
                        step < 512 && i == 2 && digitSpeeds[1] == 0)
                        && digitValues[i] == digitTargets[i]) {
                    digitSpeeds[i] = 0;
                }
            }
        }

        // Marker spring: velocity gains 1024 per frame toward targetMarkerY and is capped at
        // markerSpeedLimit; each time markerY crosses the target the limit drops by 512, down to
        // 256, so the swings shrink until the marker moves at most one pixel per frame around the
        // target.
        prevMarkerY = markerY;
        markerY += markerVelocity;
        if (markerY < targetMarkerY) {
            if (prevMarkerY > targetMarkerY) {
                markerSpeedLimit -= 512;
                if (markerSpeedLimit < 256) markerSpeedLimit = 256;
            }
            markerVelocity += 1024;
            if (markerVelocity > markerSpeedLimit) markerVelocity = markerSpeedLimit;
        }
        if (markerY >= targetMarkerY) {
            if (prevMarkerY < targetMarkerY) {
                markerSpeedLimit -= 512;
                if (markerSpeedLimit < 256) markerSpeedLimit = 256;
            }
            markerVelocity -= 1024;
            if (markerVelocity < -markerSpeedLimit) markerVelocity = -markerSpeedLimit;
        }
    }

    // Width of a text that may hold <n> sprite tags (<-n> for a color box)
    private int measureRichText(String text, byte[] data, int boxW) {
        // Sprite tags count their width plus a quarter, color tags count boxW and plain characters
        // their itemFont width. A sprite record that cannot be read, as with null data, adds
        // nothing; any other failure, such as a tag that is not a number, makes the whole result
        // 0.
        int total = 0;
        try {
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == '<') {
                    int end;
                    try {
                        for (end = i + 1; text.charAt(end) != '>'; end++) {}
                    } catch (Exception e) {
                        end = -1;
                    }
                    if (end >= 0) {
                        int val = Integer.parseInt(text.substring(i + 1, end));
                        i = end;
                        if (val < 0) {
                            total += boxW;
                        } else {
                            try {
                                total += readByte(data, val, 2) + (readByte(data, val, 2) >> 2);
                            } catch (Exception e) {}
                        }
                    }
                } else {
                    total += itemFont.charWidth(text.charAt(i));
                }
            }
            return total;
        } catch (Exception e) {
            total = 0;
        }
        return total;
    }

    /**
     * Sets up the menus once: copies the screen size, creates the fonts (falling back to other
     * fonts when the small ones fail to load), loads the menu tables, the IQ ranges and the world
     * table, sizes rows and menu boxes, and enters screen 200. The soft-key values are read after
     * enterScreen because buttonData is first loaded by loadImages inside it.
     */
    public final void init(IqTestCanvas game) {
        this.game = game;
        screenWidth = IqTestCanvas.screenWidth;
        screenHeight = IqTestCanvas.screenHeight;
        fontLarge = FontRenderer.createDefault();
        fontMedium = FontRenderer.create("2", "2");
        try { fontTiny = FontRenderer.create("3", "3"); }
        catch (Exception e) { fontTiny = fontLarge; }
        try { fontSmall = FontRenderer.create("4", "4"); }
        catch (Exception e) { fontSmall = fontMedium; }

        loadTables("menu");
        String[][] intTbl = Resources.instance.loadTable("iqc_int_tbl");
        iqRanges = new int[intTbl.length][];
        for (int i = 0; i < intTbl.length; i++) {
            iqRanges[i] = new int[intTbl[i].length];
            for (int j = 0; j < intTbl[i].length; j++)
                iqRanges[i][j] = Integer.parseInt(intTbl[i][j]);
        }

        // maxLabelWidth is the widest label across every table plus one font height of padding,
        // capped at the screen width.
        maxLabelWidth = 0;
        int tmp = 0;
        for (int i = 0; i < itemTextTable.length; i++) {
            for (int j = 0; j < itemTextTable[i].length; j++) {
                int w = fontLarge.stringWidth(itemTextTable[i][j]);
                if (tmp < w) tmp = w;
            }
        }
        if (maxLabelWidth < tmp) {
            maxLabelWidth = tmp + fontLarge.getHeight();
            if (maxLabelWidth > screenWidth) maxLabelWidth = screenWidth;
        }
        topY = 0;
        bottomY = screenHeight;
        lineHeight = fontLarge.getHeight() - (fontLarge.getHeight() >> 2);
        // -1 means no queued after-test chain; onFire requires both values to be at least 0.
        nextScreen = -1;
        pendingScreen = -1;

        worldData = Resources.instance.loadTable("world_tbl");
        try {
            // Row heights follow the height of the first frame in the f0_c sprite data when it
            // loads, and otherwise 4/3 of the large font height.
            portraitData = Resources.instance.loadBytes("f0_c");
            rowHeight = readByte(portraitData, 0, 3) + 1;
            itemHeight = readByte(portraitData, 0, 3);
            portraitData = null;
        } catch (Exception e) {
            itemHeight = fontLarge.getHeight() * 4 / 3;
            rowHeight = itemHeight + 1;
        }

        enterScreen(200);
        // The keys start pushed down by twice their height, and updateSoftKeys slides
        // softKeyOffset to 0, bringing them up.
        softKeyOffset = readByte(buttonData, 2, 3) * 2;
        softKeyOffsetMax = readByte(buttonData, 2, 3) * 2 + 2;
        buttonThird = readByte(buttonData, 2, 3) / 3;
        targetSoftKeyStyle = 0;
        softKeyStyle = 0;
        // scrollStep is a quarter of the button height, at least 1 pixel per frame.
        scrollStep = readByte(buttonData, 2, 3) >> 2;
        if (scrollStep < 1) scrollStep = 1;

        System.gc();
        try { Thread.sleep(100L); } catch (Exception e) {}
    }

    /**
     * Resets scrolling and wraps text to width w with fontLarge; extent adds that much scroll past
     * the last line before the text restarts.
     */
    final void loadText(String text, int w, int extent) {
        hasSliderArrows = true;
        scrollPos = 0;
        scrollSpeed = 1;
        scrollInput = 0;
        scrollExtent = extent;
        textLines = Resources.wrapText(text, fontLarge, w, true);
    }

    /**
     * Builds the keypad and the backdrop for screen 900. The characters of menuStrings[8][0] are
     * split into rows of cols characters, and menuStrings[9][0] is cut at the same indexes into
     * altCharRows, so it must be at least as long. With a font 10 pixels tall on a screen 176
     * wide, charSpacing is 15, the box is 156 wide and cols is 9, so 40 characters give 5 rows,
     * the last holding 4.
     */
    private void initNameEntry() {
        activeFont = fontTiny;
        charSpacing = activeFont.getHeight() * 3 >> 1;
        nameBoxWidth = screenWidth - (activeFont.getHeight() << 1);
        int cols = nameBoxWidth / charSpacing - 1;
        String chars = menuStrings[8][0];
        String altChars = menuStrings[9][0];
        int rows = chars.length() / cols;
        if (rows * cols < chars.length()) rows++;
        charRows = new String[rows];
        altCharRows = new String[rows];
        for (int i = 0; i < rows; i++) {
            charRows[i] = new String();
            altCharRows[i] = new String();
            int end = i * cols + cols;
            if (end > chars.length()) end = chars.length();
            charRows[i] += chars.substring(i * cols, end);
            altCharRows[i] += altChars.substring(i * cols, end);
        }
        nameChars = new char[16];
        nameLen = 0;
        // nameX starts a quarter cap width past the right edge, in 8.8; updateNameAnim slides it
        // left by screenWidth / 16 pixels per frame down to nameMinX, where the pair of caps is
        // centered.
        nameX = screenWidth + (leftCap.getWidth() >> 2) << 8;
        nameMinX = screenWidth - (leftCap.getWidth() + rightCap.getWidth()) >> 1 << 8;
        nameStepX = screenWidth >> 4 << 8;
        blinkTimer = 0;
        nameAnim = 0;
        charIndex = 0;
        rowIndex = 0;

        // The backdrop is prerendered once: the background, the name image at the top, then four
        // horizontal bands darkened at alpha 64, the last taking the remainder (a height of 210
        // gives 52, 52, 52 and 54).
        bufferImage = Image.createImage(screenWidth, screenHeight);
        bufferImage.getGraphics().setClip(0, 0, screenWidth, screenHeight);
        bufferImage.getGraphics().drawImage(background, screenWidth >> 1, screenHeight >> 1, 3);
        try {
            bufferImage.getGraphics().drawImage(nameBgImage, screenWidth >> 1, 0, 17);
            // Dropped after drawing; loadImages loads it again each time screen 900 is entered.
            nameBgImage = null;
        } catch (Exception e) {}
        int bh = screenHeight / 4;
        for (int i = 0; i < 4; i++) {
            if (i == 3) bh = screenHeight - bh * i;
            IqTestCanvas.fillTranslucentRect(
                    bufferImage.getGraphics(), 0, screenHeight / 4 * i, screenWidth, bh, 0, 64);
        }
        blinkStep = 42;
    }

    /**
     * Returns null instead of throwing when the image cannot be loaded; several draw methods wrap
     * image use in try blocks that swallow the resulting exception.
     */
    private static Image loadImage(String filename) {
        try {
            return Resources.loadImage(filename);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Loads the images for screen. The bars, caps, background, sides, arrows, buttons and scroll
     * icon are loaded once; screen-specific ones are loaded on entry. The arrow and button sprite
     * tables come with their sheets, so readByte on arrowData and buttonData works after the first
     * call.
     */
    private void loadImages(int screen) {
        if (bottomBarImage == null) bottomBarImage = loadImage("/bh.png");
        if (leftCap == null) leftCap = loadImage("/l1.png");
        if (rightCap == null) rightCap = loadImage("/l2.png");
        if (background == null) background = loadImage("/bg.png");
        if (sideImage == null) sideImage = loadImage("/sides.png");
        if (arrowSheet == null) {
            arrowSheet = loadImage("/arrows.png");
            arrowData = Resources.instance.loadBytes("arrows_c");
        }
        if (buttonSheet == null) {
            buttonSheet = loadImage("/btn.png");
            buttonData = Resources.instance.loadBytes("btn_c");
        }
        if (screen > 1000 && bgTopImage == null) bgTopImage = loadImage("/bg_q1.png");
        if (screen == 404 && mapImage == null) mapImage = loadImage("/map.png");
        if (scrollIcon == null) scrollIcon = loadImage("/ma.png");
        if (screen == 900) nameBgImage = loadImage("/name_bg.png");
        // Each table screen loads its own popup icon; other screens keep the previous one, which
        // is drawn only where iconVisible is set.
        if (screen == 401) popupIcon = loadImage("/i0.png");
        if (screen == 408) popupIcon = loadImage("/i4.png");
        if (screen == 402) popupIcon = loadImage("/i2.png");
        if (screen == 409) popupIcon = loadImage("/i2.png");
        if (screen == 400) popupIcon = loadImage("/i3.png");
        if (screen == 403) popupIcon = loadImage("/i5.png");
        if (screen == 405) popupIcon = loadImage("/i1.png");
        if (screen == 500) {
            scoreBodyImage = loadImage("/g_f.png");
            scoreGlowImage = loadImage("/g_g.png");
            scorePlateImage = loadImage("/g_s.png");
            scoreSideImage = loadImage("/g_m.png");
            scoreMetaImage = loadImage("/g_p.png");
            digitImage = loadImage("/n.png");
            digitData = Resources.instance.loadBytes("n_c");
            frameImage = loadImage("/frame.png");
        }
        System.gc();
    }

    /**
     * Parses the menu table resource: each row is one menu, a run of four-string groups (label,
     * id, kind, reference). Group 0 is the header; its id is the screen id enterScreen looks up,
     * and its kind and reference drive onFire and handleAction. Entries after the header start
     * visible unless their kind is 6, and the header never is. Each table's saved cursor starts on
     * its first visible entry.
     */
    private void loadTables(String resource) {
        String[][] raw = Resources.instance.loadTable(resource);
        itemTextTable = new String[raw.length][];
        itemIdTable = new short[raw.length][];
        itemKindTable = new short[raw.length][];
        itemRefTable = new short[raw.length][];
        itemValueTable = new short[raw.length][];
        visibleMask = new short[raw.length][];
        savedCursor = new int[raw.length];
        for (int i = 0; i < raw.length; i++) {
            int n = raw[i].length / 4;
            itemTextTable[i] = new String[n];
            itemIdTable[i] = new short[n];
            itemKindTable[i] = new short[n];
            itemRefTable[i] = new short[n];
            itemValueTable[i] = new short[n];
            visibleMask[i] = new short[n];
            savedCursor[i] = 1;
            for (int j = 0; j < n; j++) {
                itemTextTable[i][j] = raw[i][j * 4];
                itemIdTable[i][j] = Short.parseShort(raw[i][j * 4 + 1]);
                itemKindTable[i][j] = Short.parseShort(raw[i][j * 4 + 2]);
                itemRefTable[i][j] = Short.parseShort(raw[i][j * 4 + 3]);
                itemValueTable[i][j] = 0;
                if (j > 0 && itemKindTable[i][j] != 6)
                    visibleMask[i][j] = 1;
                else
                    visibleMask[i][j] = 0;
            }
        }
        // Resolve item references into (table << 8 | item) pairs
        for (int i = 0; i < itemTextTable.length; i++) {
            for (int j = 0; j < itemTextTable[i].length; j++) {
                // Kinds 3 and 5 name another item by id; the id is replaced by the packed position
                // of an entry (index 1 or later) with that id, so table 2, entry 5 becomes 0x205
                // (517). Only 8 bits of each index are kept, and an id with no match stays as
                // read.
                if (itemKindTable[i][j] == 3 || itemKindTable[i][j] == 5) {
                    for (int k = 0; k < itemTextTable.length; k++) {
                        for (int m = 1; m < itemTextTable[k].length; m++) {
                            if (itemIdTable[k][m] == itemRefTable[i][j])
                                itemRefTable[i][j] =
                                        (short) ((m & 0xff) + ((k & 0xff) << 8));
                        }
                    }
                }
            }
        }
        menuStrings = Resources.instance.loadTable("menu_s");
    }

    /**
     * Handles the fire key. After a test it only walks the queued screen chain. Text screens pass
     * to handleAction, and custom screens (header kind 3) act per screenId. Otherwise the item
     * under the cursor decides: kind 1 enters the screen named in its reference, kinds 2 and 3
     * step to their next option, and other items run the action for their id on screens 100, 200,
     * 600 and 700.
     */
    final void onFire() {
        game.moveLocked = true;
        // After a test, fire only advances a queued screen chain. When the chain is on
        // pendingScreen, it enters nextScreen. From 500 it then queues 405, and from 405 it
        // queues 200.
        if (afterTest && screenId != 900) {
            if (nextScreen >= 0 && pendingScreen >= 0 && pendingScreen == screenId) {
                enterScreen(nextScreen);
                if (afterTest) {
                    if (nextScreen != 500) {
                        if (nextScreen == 405) { nextScreen = 200; pendingScreen = 405; }
                        return;
                    }
                    nextScreen = 405;
                    pendingScreen = 500;
                } else if (screenId == nextScreen) {
                    // Reached after entering 200, which clears afterTest; the chain is reset and
                    // 200 is entered again.
                    nextScreen = -1;
                    pendingScreen = -1;
                    enterScreen(200);
                }
            }
            return;
        }
        if (screenId > 1000) { handleAction(); return; }
        if (itemTypes[0] == 3) {
            switch (screenId) {
                case 403:
                    break;
                // Fire on the map returns to the tabbed table.
                case 404:
                    enterScreen(403);
                    break;
                case 900: {
                    char c = charRows[rowIndex].charAt(charIndex);
                    // The '<' key on the keypad deletes the last character.
                    if (c == '<') {
                        nameLen--;
                        if (nameLen < 0) nameLen = 0;
                        break;
                    }
                    // Names hold at most 16 characters; the first one comes from altCharRows at
                    // the same position.
                    if (nameLen < 16) {
                        if (nameLen == 0) nameChars[nameLen] = altCharRows[rowIndex].charAt(charIndex);
                        else nameChars[nameLen] = c;
                        nameLen++;
                    }
                    return;
                }
                default:
                    return;
            }
            return;
        }
        int p = getCursorIndex();
        short action = itemActions[p];
        if (itemTypes[p] == 1) { enterScreen(itemArgs[p]); return; }
        if (itemTypes[p] == 2 || itemTypes[p] == 3) { setItemValue(itemIndex, p, 1); return; }
        switch (screenId) {
            case 100:
                switch (action) {
                    case 101: enterScreen(200); break;
                    case 102: enterScreen(200); return;
                    default: break;
                }
                break;
            case 200:
                switch (action) {
                    case 201: game.startGame(); break;
                    case 290: game.runExtraAction(); break;
                    // subState has to be set after enterScreen, which resets it to 0; 1 makes
                    // action 601 quit.
                    case 299: enterScreen(600); subState = 1; return;
                    default: break;
                }
                break;
            case 600:
                switch (action) {
                    case 601:
                        switch (subState) {
                            case 1: game.quit(); break;
                            case 2: game.returnToMenu(); break;
                            default: break;
                        }
                        return;
                    case 602:
                        // Action 602 goes back to whichever screen opened the confirmation.
                        enterScreen(prevScreen);
                        break;
                    default:
                        return;
                }
                break;
            case 700:
                switch (action) {
                    case 701: game.resumeGame(); game.actionLocked = true; break;
                    // Pauses and opens the confirmation with subState 2, so its 601 action calls
                    // returnToMenu.
                    case 704: game.pauseGame(); enterScreen(600); subState = 2; break;
                    case 705: enterScreen(600); subState = 1; return;
                    case 710: game.targetPromptY = 0; game.resumeGame(); game.actionLocked = true; break;
                    default: break;
                }
                break;
            default:
                return;
        }
    }

    /**
     * Handles a down step, gated by the same repeat delay as the keypad. Tables move the selected
     * row down. The keypad moves to the next row, clamped to the last, and pulls charIndex into
     * the shorter last row. Menus advance the cursor, wrapping from the last visible entry back to
     * 1, and flash the down hint.
     */
    private void moveDown() {
        if (game.repeatDelay <= 0) {
            if (game.lastKeyPrev != game.pendingKey) game.repeatDelay = 500;
            switch (screenId) {
                case 400:
                case 401:
                case 402:
                case 403:
                case 405:
                case 406:
                case 407:
                case 408:
                case 409:
                case 410:
                    selectNext();
                    break;
                case 900: {
                    rowIndex++;
                    if (rowIndex >= charRows.length)
                        rowIndex = charRows.length - 1;
                    int length = charRows[rowIndex].length();
                    if (charIndex >= length)
                        charIndex = length - 1;
                    return;
                }
                default:
                    scrollHints[1] = 250;
                    cursor++;
                    if (cursor > visibleCount)
                        cursor = 1;
                    updatePageWindow();
                    return;
            }
        }
    }

    /**
     * Moves the table selection down one row, clamped to the last; when the selection passes the
     * bottom of the window, topRow follows, and the marquee restarts for the new row.
     * selectionDrift resets if it was positive and then drops by 256, so consecutive steps down
     * add up.
     */
    private void selectNext() {
        selectedRow++;
        if (selectedRow >= itemCount) selectedRow = itemCount - 1;
        if (selectedRow >= topRow + visibleRows) topRow++;
        if (selectionDrift > 0) selectionDrift = 0;
        selectionDrift -= 256;
        resetMarquee();
    }

    /**
     * Mirror of moveDown, with menus wrapping from 1 to the last visible entry. The keypad case
     * needs no charIndex clamp: every row but the last holds cols characters, and moving up never
     * lands on the last row.
     */
    private void moveUp() {
        if (game.repeatDelay <= 0) {
            if (game.lastKeyPrev != game.pendingKey) game.repeatDelay = 500;
            switch (screenId) {
                case 400:
                case 401:
                case 402:
                case 403:
                case 405:
                case 406:
                case 407:
                case 408:
                case 409:
                case 410:
                    selectPrev();
                    break;
                case 900:
                    rowIndex--;
                    if (rowIndex < 0) rowIndex = 0;
                    return;
                default:
                    scrollHints[0] = 250;
                    cursor--;
                    if (cursor < 1) cursor = visibleCount;
                    updatePageWindow();
                    return;
            }
        }
    }

    /**
     * Row 0 is the header, so the selection stops at 1; topRow follows when the selection rises
     * above the window.
     */
    private void selectPrev() {
        selectedRow--;
        if (selectedRow < 1) selectedRow = 1;
        if (selectedRow < topRow) topRow--;
        if (selectionDrift < 0) selectionDrift = 0;
        selectionDrift += 256;
        resetMarquee();
    }

    /**
     * Routes a down press: menu, table and keypad screens step; the map gets a downward velocity
     * change, so the image moves up and shows more of its lower part; text screens set scrollInput
     * for one update.
     */
    final void onDown() {
        if (screenId <= 1000 && screenId != 404) {
            moveDown();
        } else if (screenId == 404) {
            mapVelY -= 128;
            if (mapVelY < -1024) mapVelY = -1024;
        } else {
            scrollInput = 1;
        }
        if (hasArrowCross) pressOffsets[1] = 250;
        if (hasSliderArrows) keyTimers[1] = 250;
    }

    /**
     * Mirror of onDown: menu, table and keypad screens step up, the map image moves down, and text
     * screens scroll back.
     */
    final void onUp() {
        if (screenId <= 1000 && screenId != 404) {
            moveUp();
        } else if (screenId == 404) {
            mapVelY += 128;
            if (mapVelY > 1024) mapVelY = 1024;
        } else {
            scrollInput = -1;
        }
        if (hasArrowCross) pressOffsets[0] = 250;
        if (hasSliderArrows) keyTimers[0] = 250;
    }

    /**
     * Lays out the current tab's rows, then picks how many tabs fit in targetW: starting from all
     * tabs, it drops one at a time until the summed label widths plus 4 pixels per tab, counted
     * over all tabs, fit. Five labels 40 wide with targetW 150 need 220, then 180, then 140, so 3
     * tabs show.
     */
    private void loadTableWindow(String[][] src, int count, int targetW, int flags) {
        loadMenuOrFallback(src, count, flags);
        tabEndArrow = 1;
        windowSize = tableData[0].length + 1;
        windowStart = 0;
        int width;
        do {
            width = 0;
            windowSize--;
            for (int i = 0; i < windowSize; i++)
                width += itemFont.stringWidth(tableData[0][i]);
        } while (width + (tableData[0].length << 2) > targetW);
    }

    /**
     * Switches to screen id. The old table's cursor is saved, images are released and loaded for
     * the new screen, the layout widths come from the arrow sprites, and the table whose header id
     * equals id is found. Cap and popup-icon animations are then reset and per-screen content
     * loaded, before the current-table arrays are rebound and the page window recomputed. An id
     * with no table, or one missing from the switch, returns early after images and list data were
     * already reset.
     */
    public final void enterScreen(int id) {
        savedCursor[itemIndex] = cursor;
        popupOffset = 0;
        popupTarget = 0;
        releaseImages(id);
        loadImages(id);
        listItems = null;
        hasArrowCross = false;
        hasSliderArrows = false;
        // Arrow width is the wider of the thumb and up sprites; lists keep that margin, and
        // listRight keeps it only at the right, for a list that needs no slider.
        int arrowW = readByte(arrowData, 2, 2);
        if (arrowW < readByte(arrowData, 4, 2)) arrowW = readByte(arrowData, 4, 2);
        rightX = screenWidth - arrowW * 3 - 2;
        listWidth = screenWidth - (arrowW << 1);
        listRight = screenWidth - arrowW;
        int target = -1;
        for (int i = 0; i < itemIdTable.length; i++) {
            if (itemIdTable[i][0] == id) { target = i; break; }
        }
        if (target < 0) return;
        int capTotal = leftCap.getWidth() + rightCap.getWidth();
        capY = (leftCap.getHeight() >> 1) + (leftCap.getHeight() >> 3);
        capTargetX = (screenWidth >> 1) - (capTotal >> 1) + leftCap.getWidth();
        iconVisible = false;

        // Drops the popup icon from above the screen to near the top of the content. baseY cancels
        // out, so the target is (topY + font height - icon height + 1 + icon height / 3) << 8,
        // with topY still holding the previous screen's value because it is set further down.
        // Without a loaded popupIcon the exception skips this setup.
        try {
            animY = -(popupIcon.getHeight() << 8);
            animVelocity = 0;
            int baseY = capY + (rightCap.getHeight() >> 2);
            animTargetY = baseY + (topY + fontLarge.getHeight() - baseY) -
                    (popupIcon.getHeight() - 1) + popupIcon.getHeight() / 3 << 8;
            animStep = 0;
            animAccel = 2048;
            if (id == 403) animTargetY -= popupIcon.getHeight() >> 1 << 8;
        } catch (Exception e) {}
        // From here on, the cap positions are in 8.8 fixed point.
        capY <<= 8;
        capTargetX <<= 8;
        capCurY = capY;
        capCurX = capTargetX;
        lastCursor = savedCursor[itemIndex];

        switch (id) {
            case 100:
            case 600:
            case 700:
                break;
            case 200:
                // The main menu's caps start off screen, above and to the right, and slide in
                // during update.
                capCurY = -leftCap.getHeight() << 8;
                capCurX = screenWidth << 8;
                afterTest = false;
                break;
            case 400:
                // The score list shows the header plus scoreCount rows of IqTestCanvas.scores;
                // flags 544 = 0x200 | 0x20 give the widest column the spare width and reveal the
                // rows one by one.
                loadMenuOrFallback(IqTestCanvas.scores, IqTestCanvas.scoreCount + 1, 544);
                iconVisible = true;
                hasSliderArrows = true;
                break;
            case 401:
                loadMenuOrFallback(Resources.instance.loadTable("famous_tbl"), -1, 544);
                iconVisible = true;
                hasSliderArrows = true;
                break;
            case 402:
                loadMenuOrFallback(Resources.instance.loadTable("prof_tbl"), -1, 544);
                iconVisible = true;
                hasSliderArrows = true;
                break;
            case 403:
                tableIndex = 0;
                // In c_cfg, row 0 holds the tab labels and row 1 the table resource names; flags
                // 620 = 0x200 | 0x40 | 0x20 | 0x8 | 0x4 add the tab header, a sprite sheet named
                // in the header cell and rich-text cells.
                tableData = Resources.instance.loadTable("c_cfg");
                tableRows = Resources.instance.loadTable(tableData[1][0] + "_tbl");
                loadTableWindow(tableRows, -1, listWidth, 620);
                hasSliderArrows = true;
                hasArrowCross = true;
                iconVisible = true;
                break;
            case 404: {
                hasArrowCross = true;
                // Only row 0 of the world table is laid out, as the caption strip above the map;
                // the flags are 1174 = 0x400 | 0x80 | 0x10 | 0x4 | 0x2.
                loadMenuOrFallback(worldData, 1, 1174);
                int mapTop = topY + (fontLarge.getHeight() * 3 >> 1) + fontLarge.getHeight() * 2;
                int mapH = bottomY -
                        (readByte(arrowData, 4, 3) +
                                readByte(arrowData, 0, 3) +
                                (fontLarge.getHeight() >> 1)) - mapTop;
                int w = screenWidth;
                if (mapH > mapImage.getHeight()) mapH = mapImage.getHeight();
                if (w > mapImage.getWidth()) w = mapImage.getWidth();
                mapOffX = 0;
                mapOffY = 0;
                mapVelX = 0;
                mapVelY = 0;
                // The image is drawn centered, so the pan limit is half of the part that does not
                // fit, in 8.8: a map 300 wide on a screen 176 wide can move 62 pixels either way
                // (15872).
                mapMaxX = mapImage.getWidth() - w;
                mapMaxY = mapImage.getHeight() - mapH;
                mapMaxX <<= 8;
                mapMaxY <<= 8;
                mapMaxX >>= 1;
                mapMaxY >>= 1;
                break;
            }
            case 405: {
                loadMenuOrFallback(Resources.instance.loadTable("iqc_tbl"), -1, 1824);
                hasSliderArrows = true;
                iconVisible = true;
                if (afterTest) {
                    // After a test the selection moves down to the first iqRanges row whose
                    // inclusive low and high bounds hold the score; with no match it moves
                    // iqRanges.length rows, clamped by selectNext.
                    int idx = 0;
                    int result = game.score;
                    for (int i = 0; i < iqRanges.length
                            && (result < iqRanges[i][0] || result > iqRanges[i][1]); i++) {
                        idx++;
                    }
                    for (int i = 0; i < idx; i++) selectNext();
                }
                break;
            }
            case 406:
                loadMenuOrFallback(Resources.instance.loadTable("cnt1_i_tbl"), -1, 556);
                overrideLabel = menuStrings[5][0];
                hasSliderArrows = true;
                break;
            case 407:
                loadMenuOrFallback(Resources.instance.loadTable("cnt2_tbl"), -1, 556);
                overrideLabel = menuStrings[5][0];
                hasSliderArrows = true;
                break;
            case 408:
                loadMenuOrFallback(Resources.instance.loadTable("presidents_tbl"), -1, 800);
                iconVisible = true;
                hasSliderArrows = true;
                break;
            case 409:
                loadMenuOrFallback(Resources.instance.loadTable("spec_tbl"), -1, 800);
                iconVisible = true;
                hasSliderArrows = true;
                break;
            case 410:
                loadMenuOrFallback(Resources.instance.loadTable("cnt1_tbl"), -1, 556);
                overrideLabel = menuStrings[5][0];
                hasSliderArrows = true;
                break;
            case 500: {
                // dx centers the glow image's sampling column on the body.
                int dx = scoreGlowImage.getWidth() - scoreBodyImage.getWidth() >> 1;
                if (dx < 0) dx = 0;
                int score = game.score;
                int sc = score;
                // The body is split into 13 units: scores under 40 share the first unit, and each
                // ten points from 40 take one more. With a body 130 wide, a score of 20 maps to 5
                // and 75 maps to 10 + 30 + 5 = 45.
                int unit = scoreBodyImage.getWidth() / 13;
                int pos;
                if (score >= 40) {
                    score -= 40;
                    int tens = score / 10;
                    pos = unit + tens * unit + (score - tens * 10) * unit / 10;
                } else {
                    pos = unit * score / 40;
                }
                setupScoreFrame(pos, 0, dx, sc);
                break;
            }
            case 900:
                initNameEntry();
                break;
            case 1100:
                loadText(Resources.instance.loadText("hl"), rightX, screenHeight);
                break;
            case 1200:
                loadText(Resources.instance.loadText("cr"), rightX, screenHeight);
                break;
            default:
                return;
        }
        // The content area lies below the caps and above the buttons.
        topY = leftCap.getHeight() + (leftCap.getHeight() >> 3);
        bottomY = screenHeight - readByte(buttonData, 2, 3);
        int itemH = itemHeight + (fontLarge.getHeight() >> 1);
        int listH = bottomY - topY - itemH;
        prevScreen = screenId;
        screenId = id;
        itemIndex = target;
        subState = 0;
        menuLabels = itemTextTable[itemIndex];
        itemActions = itemIdTable[itemIndex];
        itemTypes = itemKindTable[itemIndex];
        itemArgs = itemRefTable[itemIndex];
        itemValues = itemValueTable[itemIndex];
        short[] mask = visibleMask[itemIndex];
        for (int i = 0; i < mask.length; i++) {
            // Entries with action 290 are shown only while IqTestCanvas.signatureValid holds.
            if (itemActions[i] == 290) mask[i] = (short) (IqTestCanvas.signatureValid ? 1 : 0);
        }
        cursor = savedCursor[itemIndex];
        firstVisible = 1;
        maxVisible = 7;
        // pageSize is how many item rows fit the content area; screen 700 uses pageSizeAlt
        // instead.
        pageSize = listH / itemH;
        pageSizeAlt = 7;
        countVisibleItems();
        updatePageWindow();
        updateItemText();
        targetSoftKeyStyle = 0;
    }

    /**
     * Copies the first count rows of src into listItems, measures the columns and sets column
     * widths for targetW according to flags. When checkOnly is set and not every data row fits in
     * visibleRows, it returns false before the widths are set, so loadMenuOrFallback can retry.
     * Row 0 is the header and is measured only under flag 2.
     */
    private boolean layoutItems(String[][] src, int count, int targetW, int flags, boolean checkOnly) {
        itemFont = fontTiny;
        selectedFont = fontSmall;
        overrideLabel = null;
        if (count < 0) count = src.length;
        itemCount = count;
        // listItems keeps src.length slots; rows from count on stay null and are not drawn, since
        // itemCount equals count.
        listItems = new String[src.length][];
        for (int i = 0; i < count; i++) {
            listItems[i] = new String[src[i].length];
            System.arraycopy(src[i], 0, listItems[i], 0, src[i].length);
        }
        System.gc();
        itemWidth = new int[listItems[0].length];
        columnWidth = new int[listItems[0].length];
        marqueeColumns = new int[listItems[0].length];
        for (int i = 0; i < listItems[0].length; i++) itemWidth[i] = 0;
        this.flags = flags;
        revealColumns = false;
        revealRows = false;
        revealCount = 0;
        if ((flags & 0x10) == 16) revealColumns = true;
        if ((flags & 0x20) == 32) revealRows = true;
        isSelectedHighlight = false;
        highlightColor = 0;

        int start = 1;
        if ((flags & 2) == 2) start = 0;
        if ((flags & 8) == 8) {
            try {
                // Under flag 8 the header cell names a sprite sheet; its _c data sizes the <n>
                // tags.
                portraitImage = loadImage(listItems[0][0]);
                portraitData = Resources.instance.loadBytes(listItems[0][0] + "_c");
                System.gc();
            } catch (Exception e) {}
        }
        if ((flags & 4) == 4) {
            for (int i = start; i < count; i++) {
                for (int j = 0; j < listItems[i].length; j++) {
                    int w = measureRichText(listItems[i][j], portraitData, lineHeight);
                    if (w > itemWidth[j]) itemWidth[j] = w;
                }
            }
        } else {
            for (int i = start; i < count; i++) {
                for (int j = 0; j < listItems[i].length; j++) {
                    int w = itemFont.stringWidth(listItems[i][j]);
                    if (w > itemWidth[j]) itemWidth[j] = w;
                }
            }
        }
        totalWidth = 0;
        for (int i = 0; i < listItems[0].length; i++) totalWidth += itemWidth[i];
        int maxIdx = 0;
        int maxW = itemWidth[0];
        for (int i = 1; i < listItems[0].length; i++) {
            if (maxW < itemWidth[i]) { maxW = itemWidth[i]; maxIdx = i; }
        }
        // When the widest and narrowest columns differ by more than 10 and flag 0x400 is off,
        // every nonempty column other than the widest gets a space on each side and the widths are
        // measured again, which can only raise them.
        int diff = 0;
        for (int i = 0; i < itemWidth.length; i++) {
            for (int j = 0; j < itemWidth.length; j++) {
                int d;
                if (i != j && (d = Math.abs(itemWidth[i] - itemWidth[j])) > diff) diff = d;
            }
        }
        if ((flags & 0x400) != 1024 && diff > 10) {
            for (int i = start; i < count; i++) {
                for (int j = 0; j < listItems[i].length; j++) {
                    if (j != maxIdx && itemWidth[j] > 0)
                        listItems[i][j] = " " + listItems[i][j] + " ";
                }
            }
            if ((flags & 4) == 4) {
                for (int i = start; i < count; i++) {
                    for (int j = 0; j < listItems[i].length; j++) {
                        int w = measureRichText(listItems[i][j], portraitData, lineHeight);
                        if (w > itemWidth[j]) itemWidth[j] = w;
                    }
                }
            } else {
                for (int i = start; i < count; i++) {
                    for (int j = 0; j < listItems[i].length; j++) {
                        int w = itemFont.stringWidth(listItems[i][j]);
                        if (w > itemWidth[j]) itemWidth[j] = w;
                    }
                }
            }
        }
        selectedRow = 1;
        int top = topY + itemFont.getHeight();
        // listBottom leaves half a font height above bottomY, or room for the arrow cross under
        // flag 0x40.
        listBottom = bottomY - (itemFont.getHeight() >> 1);
        int hh = rowHeight;
        if ((this.flags & 0x40) == 64)
            listBottom = bottomY - (readByte(arrowData, 4, 3) +
                    readByte(arrowData, 0, 3) +
                    (itemFont.getHeight() >> 1));
        // visibleRows counts rows of rowHeight plus one pixel that fit below the header row.
        visibleRows = (listBottom - (top + (hh + 1))) / (hh + 1);
        if (checkOnly && visibleRows < itemCount - start) return false;
        maxTopRow = itemCount - visibleRows;
        if (maxTopRow < 0) maxTopRow = 0;
        topRow = 1;
        // Under flag 0x200 each other nonempty column gets its text width plus 10 and the widest
        // column takes what is left of targetW, which also makes it the marquee column. Otherwise
        // widths are proportional: targetW 160 with widths 30 and 50 gives 60 and 100.
        if ((this.flags & 0x200) == 512) {
            int rem = targetW;
            for (int i = 0; i < listItems[0].length; i++) {
                marqueeColumns[i] = 0;
                if (i == maxIdx) marqueeColumns[i] = 1;
                else if (itemWidth[i] > 0) {
                    columnWidth[i] = itemWidth[i] + 10;
                    rem -= columnWidth[i];
                }
            }
            columnWidth[maxIdx] = rem;
        } else {
            for (int i = 0; i < listItems[0].length; i++) {
                int w = targetW * itemWidth[i] / totalWidth;
                columnWidth[i] = w;
            }
        }
        resetMarquee();
        return true;
    }

    /**
     * Tries the wider listRight first, which keeps no slider margin, and keeps that layout only
     * when every row fits; otherwise lays out again at listWidth, leaving room at the right for
     * the slider.
     */
    private void loadMenuOrFallback(String[][] src, int count, int flags) {
        if (!layoutItems(src, count, listRight, flags, true))
            layoutItems(src, count, listWidth, flags, false);
    }

    /**
     * Drops the per-screen images the next screen does not use, so garbage collection can free
     * them; the portrait sheet is always dropped, and layoutItems reloads it when flag 8 asks for
     * it.
     */
    private void releaseImages(int screen) {
        if (screen < 1000) {
            bgTopImage = null;
        }
        if (screen != 404) {
            mapImage = null;
        }
        if (screen != 900) {
            bufferImage = null;
            nameBgImage = null;
        }
        if (screen != 500) {
            scoreGlowImage = null;
            scorePlateImage = null;
            scoreSideImage = null;
            scoreMetaImage = null;
            digitImage = null;
            digitData = null;
            frameImage = null;
        }
        portraitImage = null;
        portraitData = null;
        System.gc();
    }

    /**
     * Counts visible entries after the header; this is the cursor's wrap range in moveUp and
     * moveDown.
     */
    private void countVisibleItems() {
        visibleCount = 0;
        for (int i = 1; i < visibleMask[itemIndex].length; i++) {
            if (visibleMask[itemIndex][i] > 0) visibleCount++;
        }
    }

    /**
     * Advances the soft-key slides by scrollStep per frame. popupOffset moves toward popupTarget,
     * and once it reaches the target on the way down, the target resets to 0 so the bar comes
     * back. A style change first slides the keys down to softKeyOffsetMax, then switches
     * softKeyStyle, and the keys slide back up to 0.
     */
    final void updateSoftKeys() {
        if (popupOffset < popupTarget) {
            popupOffset += scrollStep;
            if (popupOffset >= popupTarget) {
                popupOffset = popupTarget;
                popupTarget = 0;
            }
        }
        if (popupOffset > popupTarget) {
            popupOffset -= scrollStep;
            if (popupOffset <= popupTarget) popupOffset = popupTarget;
        }
        if (softKeyStyle != targetSoftKeyStyle && softKeyOffset < softKeyOffsetMax) {
            softKeyOffset += scrollStep;
            if (softKeyOffset >= softKeyOffsetMax) {
                softKeyOffset = softKeyOffsetMax;
                softKeyStyle = targetSoftKeyStyle;
            }
        }
        if (softKeyStyle == targetSoftKeyStyle && softKeyOffset > 0) {
            softKeyOffset -= scrollStep;
            if (softKeyOffset <= 0) softKeyOffset = 0;
        }
    }

    /**
     * Rebuilds the labels of the current table from item values. Kind 2 shows option itemValues[i]
     * of string row itemArgs[i], and kind 3 the current option of the referenced item. Kind 4
     * joins string 0, a space, the number and string 1, so a row {"A", "B"} with value 3 reads "A
     * 3B"; kind 5 builds the same from the referenced item. menuLabels is the shared itemTextTable
     * row, so the new labels stay.
     */
    private void updateItemText() {
        for (int i = 1; i < menuLabels.length; i++) {
            switch (itemTypes[i]) {
                case 2:
                    menuLabels[i] = menuStrings[itemArgs[i]][itemValues[i]];
                    break;
                case 3: {
                    short ref = itemArgs[i];
                    int item = ref & 0xff;
                    int table = ref >> 8;
                    menuLabels[i] = menuStrings[itemRefTable[table][item]][itemValueTable[table][item]];
                    break;
                }
                case 4:
                    menuLabels[i] = menuStrings[itemArgs[i]][0] + " " + itemValues[i] +
                            menuStrings[itemArgs[i]][1];
                    break;
                case 5: {
                    short ref = itemArgs[i];
                    int item = ref & 0xff;
                    int table = ref >> 8;
                    menuLabels[i] = menuStrings[itemRefTable[table][item]][0] + " " +
                            itemValueTable[table][item] +
                            menuStrings[itemRefTable[table][item]][1];
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Advances one frame: soft-key slides, the name-screen animation, the screen 700 time budget,
     * text scrolling, press timers, map panning, list reveal, the popup icon drop, the score
     * counter, the main menu's caps and the table marquee. The marquee step comes last because it
     * can return early.
     */
    public final void update() {
        updateSoftKeys();
        if (screenId == 900) updateNameAnim();
        // Time passes only while screen 700 is shown.
        if (screenId == 700)
            game.timeLeft -= IqTestCanvas.frameMillis;
        if (screenId > 1000) updateTextScroll();

        for (int i = 0; i < 2; i++) {
            if (keyTimers[i] > 0) keyTimers[i] -= IqTestCanvas.frameMillis;
        }
        for (int i = 0; i < 2; i++) {
            if (scrollHints[i] > 0) scrollHints[i] -= IqTestCanvas.frameMillis;
        }
        for (int i = 0; i < 4; i++) {
            if (pressOffsets[i] > 0) pressOffsets[i] -= IqTestCanvas.frameMillis;
        }
        // The pan is clamped to plus or minus the limits set in enterScreen, stopping the motion
        // at an edge, and then damped by a sixteenth per frame: 1024 becomes 960, then 900.
        if (screenId == 404) {
            mapOffX += mapVelX;
            mapOffY += mapVelY;
            if (mapOffX < -mapMaxX) {
                mapOffX = -mapMaxX;
                mapVelX = 0;
            }
            if (mapOffY < -mapMaxY) {
                mapOffY = -mapMaxY;
                mapVelY = 0;
            }
            if (mapOffX > mapMaxX) {
                mapOffX = mapMaxX;
                mapVelX = 0;
            }
            if (mapOffY > mapMaxY) {
                mapOffY = mapMaxY;
                mapVelY = 0;
            }
            mapVelX -= mapVelX >> 4;
            mapVelY -= mapVelY >> 4;
        }

        // revealCount counts up each frame. Its half, used by getVisibleCount, reveals one more
        // column or row every one or two frames until all are shown.
        if (listItems != null) {
            int cols = listItems[0].length;
            int linesVis = revealCount >> 1;
            if (revealColumns && linesVis < cols)
                revealCount++;
            else if (revealRows && linesVis < itemCount)
                revealCount += 2;
        }

        // Same spring as the score marker with smaller steps: velocity changes by 512 per frame
        // and is capped at animAccel, which drops by 256 per overshoot from 2048; after eight
        // overshoots it reaches 0 and the icon stops.
        if (iconVisible && animStep >= 0) {
            animPrevY = animY;
            animY += animVelocity;
            if (animY < animTargetY) {
                if (animPrevY > animTargetY) {
                    animAccel -= 256;
                    if (animAccel < 0) animAccel = 0;
                }
                animVelocity += 512;
                if (animVelocity > animAccel) animVelocity = animAccel;
            }
            if (animY >= animTargetY) {
                if (animPrevY < animTargetY) {
                    animAccel -= 256;
                    if (animAccel < 0) animAccel = 0;
                }
                animVelocity -= 512;
                if (animVelocity < -animAccel) animVelocity = -animAccel;
            }
        }
        if (screenId == 500) updateCounter();
        // Caps slide in 8.8: the left cap drops a quarter of its height per frame and the right
        // cap moves left a sixth of its width, each clamped at its target; a cap 24 pixels tall
        // drops 6 pixels per frame.
        if (screenId == 200) {
            if (capCurY < capY) {
                if (capCurY < capY)
                    capCurY += (leftCap.getHeight() << 16) / 1024;
                if (capY < capCurY) capCurY = capY;
            }
            if (capCurX > capTargetX) {
                if (capCurX > capTargetX)
                    capCurX -= (rightCap.getWidth() << 16) / 1536;
                if (capTargetX > capCurX) capCurX = capTargetX;
            }
        }

        // Marquee of a column text that does not fit its cell
        if (hasMarquee) {
            if (marqueeTimer <= 0) {
                // The overflow is how far the text exceeds the cell width less 8 pixels, in 8.8.
                // Under flag 0x100 the text slides from 0 to that overflow; otherwise the range is
                // centered, from minus half to plus half.
                int cw = marqueeTextWidth << 8;
                int dx = marqueeColumnWidth - 8 << 8;
                int min = 0;
                int max = cw - dx;
                if ((flags & 0x100) != 256) {
                    min = -(max >> 1);
                    max >>= 1;
                }
                // The text moves 2 pixels per frame; at either end the direction reverses and the
                // marquee pauses 300 ms, after the first pause of 700 ms set by resetMarquee.
                if (marqueeDir > 0) marqueeX += 512;
                if (marqueeDir < 0) marqueeX -= 512;
                if (marqueeX > max || marqueeX < min) {
                    if (marqueeDir > 0) {
                        marqueeDir = -1;
                        marqueeTimer = 300;
                        return;
                    }
                    if (marqueeDir < 0) {
                        marqueeDir = 1;
                        marqueeTimer = 300;
                    }
                }
                return;
            }
            marqueeTimer -= IqTestCanvas.frameMillis;
        }
    }

    /**
     * Restarts the marquee for the selected row: the first marquee column whose text is wider than
     * its column width minus 6 pixels scrolls, starting rightward after 700 ms; otherwise no
     * marquee runs.
     */
    private void resetMarquee() {
        marqueeX = 0;
        hasMarquee = false;
        for (int i = 0; i < listItems[0].length; i++) {
            if (marqueeColumns[i] == 1) {
                try {
                    marqueeTextWidth = measureRichText(listItems[selectedRow][i], portraitData, lineHeight);
                } catch (Exception ex) {}
                if (marqueeTextWidth > columnWidth[i] - 6) {
                    hasMarquee = true;
                    marqueeColumnWidth = columnWidth[i];
                    marqueeDir = 1;
                    marqueeTimer = 700;
                    return;
                }
            }
        }
    }

    /**
     * Folds key input into a scroll speed clamped to plus or minus 15 that never rests at 0. With
     * no input it eases back toward 1, so the text keeps drifting up one pixel per frame: fourteen
     * frames of down input take the speed from 1 to 15, and releasing drops it by one per frame.
     * Past the total height plus extent, the position wraps to 0 and the text restarts from below.
     */
    final void updateTextScroll() {
        scrollSpeed += scrollInput;
        if (scrollSpeed == 0) {
            if (scrollInput < 0) scrollSpeed = -1;
            if (scrollInput >= 0) scrollSpeed = 1;
        }
        if (scrollSpeed > 15) scrollSpeed = 15;
        if (scrollSpeed < -15) scrollSpeed = -15;
        if (scrollInput == 0) {
            if (scrollSpeed > 1) scrollSpeed--;
            if (scrollSpeed < 1) scrollSpeed++;
        }
        scrollPos += scrollSpeed;
        if (scrollPos >= textLines.length * fontLarge.getHeight() + scrollExtent +
                (fontLarge.getHeight() >> 1))
            scrollPos = 0;
        if (scrollPos < 0) scrollPos = 0;
        scrollInput = 0;
    }

    /**
     * Sizes the page of a plain menu and scrolls it to the cursor. Up to 7 visible entries all
     * show; more are windowed to pageSize rows, or pageSizeAlt (7) on screen 700. firstVisible
     * then moves just enough to hold the cursor: pageSize 5, cursor 7 and firstVisible 1 give 3,
     * showing ordinals 3 to 7.
     */
    private void updatePageWindow() {
        int count = 0;
        for (int i = 0; i < visibleMask[itemIndex].length; i++) {
            if (visibleMask[itemIndex][i] > 0) count++;
        }
        if (count > maxVisible) {
            if (screenId == 700 && count < pageSizeAlt) {
                visibleCountCurrent = count;
            } else {
                visibleCountCurrent = screenId == 700 ? pageSizeAlt : pageSize;
            }
        } else {
            visibleCountCurrent = count;
        }
        while (cursor > firstVisible + visibleCountCurrent - 1) firstVisible++;
        while (cursor < firstVisible) firstVisible--;
    }

    /**
     * Per frame on the name screen it slides the caps left toward nameMinX, advances the caret's
     * blink phase and grows the keypad reveal.
     */
    private void updateNameAnim() {
        if (nameX > nameMinX) {
            nameX -= nameStepX;
            if (nameX < nameMinX) nameX = nameMinX;
        }
        blinkTimer += blinkStep;
        // nameAnim reveals one character row per 256. Characters appear only after it passes
        // charRows.length, one step beyond the last row.
        if (nameAnim < charRows.length + 1 << 8) {
            // At 64 per frame a new keypad row appears every 4 frames; with 5 rows the cap of 6 <<
            // 8 = 1536 is reached after 24 frames, and the characters appear.
            nameAnim += 64;
            if (nameAnim > charRows.length + 1 << 8) nameAnim = charRows.length + 1 << 8;
        }
    }
}
