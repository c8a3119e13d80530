/*
 * Runs the game's menu screens. The int `state` chooses which screen is painted and how each key
 * acts. RacingCanvas calls start once, then sends input to handleKey, selectNext/selectPrevious
 * and nextPage/previousPage, and calls paint every frame. paint draws the screen for the current
 * state, runs update while `ready` is set, and counts down the arrow flash timers. enterState is
 * where screens change: it loads or releases sprites, resets the selection, prepares data for that
 * state (stat bars, wrapped text, track preview) and recomputes the visible window of rows. The
 * tables strings, selection and itemVisibility are all indexed by state, and within each strings
 * row the list items start at index 1.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Menu
{
    /**
     * Static copies of the canvas size, set in start. The drawing code mixes these with
     * RacingCanvas's own size fields, which hold the same values after start.
     */
    public static int screenHeight;
    public static int screenWidth;
    /**
     * pageCount and itemCount are set by initHelpLines and bound pageIndex and selectedRow while
     * in state 10.
     */
    int pageCount;
    String[] helpLines;
    int itemCount;
    /**
     * flashTimer and flashing are set by selectNext and counted down once per paint by tickTimers.
     * While flashing is true, drawItems draws the down-pointing scroll arrow one pixel lower.
     */
    int flashTimer;
    boolean flashing;
    /**
     * arrowPressed[0] is set by selectPrevious and arrowPressed[1] by selectNext when in the
     * scrolling text states. resetScroll fills scrollSteps.
     */
    int[] arrowPressed = { 0, 0 };
    int[] scrollSteps = { 0, 0 };
    /**
     * The strings row of the current state, assigned by enterState. It is the same array object as
     * strings[state], so a label that setText rewrites shows on the next paint.
     */
    String[] menuItems;
    /**
     * Screen id. The states handled in this class are 0 to 10 and 23.
     */
    public int state;
    /**
     * Wraps within 1..itemTotal alongside selection in selectNext and selectPrevious. goBack and
     * enterState reset it to 1.
     */
    int cursorRow;
    /**
     * 1-based position, counting only visible items, of the first row shown. updateWindow moves it
     * so the highlighted row stays inside the window.
     */
    int firstVisible;
    int selectedRow;
    int pageIndex;
    boolean hasScrollbar;
    int barHeight;
    int barWidth;
    /**
     * index is the car shown in state 4, and previousIndex is the car shown before the last
     * left/right step. slideIndex is the track shown in state 23 and is also the track a race
     * starts on from state 4.
     */
    int index = 0;
    int previousIndex = 0;
    int slideIndex = 0;
    /**
     * While false, paint only clears the screen and ticks the flash timers, so nothing of the menu
     * is drawn.
     */
    boolean visible;
    /**
     * Moves between -bobLimit and 0 in steps of 2 on each 50 ms animation tick in update.
     * bobDirection flips at each end.
     */
    int bobOffset;
    int bobDirection;
    public boolean ready;
    RacingCanvas game;
    /**
     * Number of visible items in the current state, from countRows. Selection wraps within
     * 1..itemTotal.
     */
    int itemTotal;
    /**
     * rowLimit is the row budget chosen from the screen height. visibleRows and visibleRowsAlt are
     * one less and become the window size once a list has more items than rowLimit. visibleRowsAlt
     * is used only in state 8.
     */
    int rowLimit;
    int visibleRows;
    int visibleRowsAlt;
    int bobLimit;
    /**
     * itemVisibility[state][i] is 0 when item i is hidden and positive when it is shown.
     * loadTables allocates rows 0 to 9 and 23.
     */
    int[][] itemVisibility;
    String creditsText;
    String[] wrappedLines;
    int textWidthLimit;
    public BitmapFont font;
    String helpText;
    int maxTextWidth;
    int rowHeight;
    /**
     * Per-state highlighted row as a 1-based count of visible items, not a strings index.
     * selectedIndex and skipHidden convert it to a strings index.
     */
    int[] selection;
    String[][] strings;
    int centerX;
    /**
     * Stat bar percentages, normally 0..100. update moves each barValues entry 4 points per
     * animation tick toward its targetBars entry.
     */
    int[] targetBars = new int[3];
    int slideDirection;
    int scrollTimer;
    int[] barValues = new int[3];
    int pulseFrame;
    /**
     * Milliseconds collected since the last animation step. update runs one step once this reaches
     * 50 and then resets it.
     */
    long lastTick;
    int visibleCount;
    /**
     * Chooses what confirming in state 9 does. When true, item 1 quits the game; when false, it
     * releases the race and hands control back through RacingCanvas.resumeFromMenu.
     */
    boolean confirmArmed;
    int lineSpacing;
    int rightEdge;
    int leftMargin;
    int bottomY;
    int maxScroll;
    /**
     * scrollOffset is a pixel offset into the wrapped text. scrollVelocity is kept within -7..7,
     * and scrollAccel is a one-tick push set by the up and down keys.
     */
    int scrollOffset = 0;
    int scrollVelocity = 0;
    int scrollAccel = 0;
    int firstLineIndex;
    /**
     * Guards loadMenuSprites against loading twice. releaseSprites clears it.
     */
    boolean spritesLoaded;
    Image barImage;
    Image[] sprites;
    /**
     * spriteRects[k] holds data for sprite k. drawSprite uses [0] and [1] as the width and height
     * of one frame; drawSpriteAt also subtracts [2] and [3] from the position. [4] and [5] are set
     * for some sprites before ResourceUtil.initFrames runs.
     */
    int[][] spriteRects;
    /**
     * Detail level 0..2, copied into RacingCanvas.detailLevel whenever it changes.
     */
    public int option;
    /**
     * Local copies of RacingCanvas.showTurnHints, RacingCanvas.musicOn and RacingCanvas.trialMode.
     * The toggles flip these and the statics together.
     */
    boolean hintsOn;
    boolean musicOn;
    boolean effectsOn;
    /**
     * Wrap width passed to ResourceUtil.wrapText for the help and credits text.
     */
    int textRight;
    int flashFrames;
    /**
     * Set by selectPrevious, together with flashFrames = 2. While true, drawItems draws the
     * up-pointing scroll arrow one pixel higher.
     */
    boolean arrowDown;
    /**
     * Track thumbnail shown in state 23. enterState sets it to null for every other state.
     */
    Image previewImage;
    
    /**
     * The constructor only zeroes lastTick; start does the real setup.
     */
    Menu() {
        this.lastTick = 0L;
    }
    
    // Converts a visible row number into an item index, skipping hidden items.
    private int skipHidden(final int n) {
        int firstVisible = n;
        int n2 = n;
        // Each hidden item before the target raises both the result and the loop limit, so hidden
        // items are stepped over rather than counted. Example: visibility [0,1,0,1,1] and n = 3.
        // At i = 2 the item is hidden, so the result and the limit become 4. Index 4 is visible,
        // so 4 is returned, the third visible item.
        for (int i = 1; i < n2; ++i) {
            if (this.itemVisibility[this.state][i] == 0) {
                ++firstVisible;
                ++n2;
            }
        }
        // Skips any hidden items at the position reached, so a hidden item is never returned.
        while (this.itemVisibility[this.state][firstVisible] == 0) {
            ++firstVisible;
        }
        return firstVisible;
    }
    
    /**
     * Handles the back key. From state 0 it only sets escPressed. From car select (4) it returns
     * to track select (23), and from results (2) it starts the next race. The other screens with
     * `ready` set go to the main menu (1), or from the main menu to the confirm screen (9). The
     * pause menu (8) resumes the race, and any other screen without `ready` opens the pause menu.
     */
    private void goBack() {
        this.game.escPressed = true;
        if (this.state == 0) {
            return;
        }
        if (this.state == 4) {
            this.enterState(23);
            return;
        }
        if (this.state == 2) {
            int selectedTrack;
            // The next track is selectedTrack + 1, clamped to the last found track. If its unlock
            // score is above totalScore, the current track is raced again. Example: selectedTrack
            // 2 with trackFoundCount 3 gives 3, which is clamped back to 2.
            if ((selectedTrack = this.game.selectedTrack + 1) >= RacingCanvas.trackFoundCount) {
                selectedTrack = RacingCanvas.trackFoundCount - 1;
            }
            if (RacingCanvas.trackUnlockScore(selectedTrack) > RacingCanvas.totalScore) {
                selectedTrack = this.game.selectedTrack;
            }
            // close releases the screen sprites and, since the state is not 8, stops all sound.
            // The labels are refreshed before the race starts.
            this.close();
            this.refreshLabels();
            this.game.startRace(selectedTrack, false);
            RacingCanvas.showMenu = (RacingCanvas.menuMode = false);
            RacingCanvas.inGameView = true;
            return;
        }
        // The state and confirmArmed are copied before enterState overwrites them, so the branches
        // below test the screen being left.
        final int state = this.state;
        final boolean confirmArmed = this.confirmArmed;
        if (this.ready && state == 1) {
            this.enterState(9);
            this.cursorRow = 1;
            if (this.itemVisibility[this.state][this.cursorRow] == 0) {
                this.cursorRow = 1;
            }
            if (state > this.strings[1].length) {
                this.cursorRow = 1;
            }
        }
        else if (this.ready) {
            this.enterState(1);
            this.cursorRow = 1;
        }
        else if (state == 8) {
            this.game.resumeGame();
            this.close();
        }
        else if (state != 8) {
            this.enterState(8);
            if (state == 9 && confirmArmed) {
                this.cursorRow = this.strings[8].length - 1;
            }
            if (state == 9 && !confirmArmed) {
                this.cursorRow = this.strings[8].length - 2;
            }
            this.cursorRow = 1;
        }
        // Recomputes the visible window for whichever state is now current.
        this.updateWindow();
    }
    
    /**
     * Fixed-point blend with 12 fractional bits. The channels arrive scaled by 4096 from
     * splitColor, and the two weights add up to 4096. Each product is shifted right by 12 and the
     * sum by another 12, giving 0..255. Example: channel 255 (1044480) with weight 2048 gives
     * 522240; the other channel is 0, and 522240 >> 12 = 127.
     */
    private static void blendColors(final int[] array, final int[] array2, final int n, final int n2, final int[] array3) {
        array3[0] = (int)(((long)array[0] * n >> 12) + ((long)array2[0] * n2 >> 12)) >> 12;
        array3[1] = (int)(((long)array[1] * n >> 12) + ((long)array2[1] * n2 >> 12)) >> 12;
        array3[2] = (int)(((long)array[2] * n >> 12) + ((long)array2[2] * n2 >> 12)) >> 12;
    }
    
    /**
     * Left key. Its meaning depends on the state: move a help row, show the previous car or track,
     * or step an option down.
     */
    public final void previousPage() {
        switch (this.state) {
            case 10: {
                --this.selectedRow;
                if (this.selectedRow < 0) {
                    this.selectedRow = 0;
                    break;
                }
                break;
            }
            case 4: {
                // Ignored while the canvas's menu animation is still above its threshold, so one
                // slide finishes before the next begins.
                if (this.game.menuAnim > 0.001f) {
                    break;
                }
                this.game.menuAnim = 5.0f;
                this.previousIndex = this.index;
                this.game.shakeScale = -1.0f;
                this.slideDirection = -1;
                // The slide lasts 1000 ms. Until update counts it down, slideDirection nudges the
                // side arrows outward by 2 pixels.
                this.scrollTimer = 1000;
                --this.index;
                if (this.index < 0) {
                    this.index = this.game.carCount - 1;
                }
                // Each target is the car stat as a percentage of the largest stat. Example: 150
                // against a maximum of 200 gives 75.
                this.targetBars[0] = this.game.getCarParam(this.index, 11) * 100 / RacingCanvas.maxTopSpeed;
                this.targetBars[1] = this.game.getCarParam(this.index, 12) * 100 / RacingCanvas.maxGripStat;
                this.targetBars[2] = this.game.getCarParam(this.index, 13) * 100 / RacingCanvas.maxNitroStat;
                break;
            }
            // In the options menu (5), item 2 is volume, item 3 is detail and item 4 is zoom. The
            // same numbers are used in handleKey.
            case 5: {
                final int selectedIndex = this.selectedIndex();
                if (selectedIndex == 4) {
                    this.increaseZoom();
                }
                if (selectedIndex == 2) {
                    this.decreaseVolume();
                }
                if (selectedIndex == 3) {
                    this.prevLevel();
                }
                break;
            }
            // The pause menu (8) orders the items differently: item 2 is detail, item 3 is zoom
            // and item 5 is volume.
            case 8: {
                final int selectedIndex = this.selectedIndex();
                if (selectedIndex == 3) {
                    this.increaseZoom();
                }
                if (selectedIndex == 5) {
                    this.decreaseVolume();
                }
                if (selectedIndex == 2) {
                    this.prevLevel();
                }
                break;
            }
            case 23: {
                this.slideDirection = -1;
                this.scrollTimer = 1000;
                --this.slideIndex;
                if (this.slideIndex < 0) {
                    this.slideIndex = RacingCanvas.trackFoundCount - 1;
                }
                // trackSizes holds two values per track: [2*i] is compared with maxTrackWidth and
                // [2*i+1] with maxTrackHeight.
                this.targetBars[0] = this.game.trackSizes[this.slideIndex << 1] * 100 / RacingCanvas.maxTrackWidth;
                this.targetBars[1] = this.game.trackSizes[(this.slideIndex << 1) + 1] * 100 / RacingCanvas.maxTrackHeight;
                try {
                    // If the thumbnail fails to load, the exception is swallowed and previewImage
                    // keeps its earlier image.
                    this.previewImage = ImageLoader.loadImage("/ti0" + RacingCanvas.trackIds[this.slideIndex] + ".png");
                    break;
                }
                catch (Exception ex) {
                    break;
                }
            }
            case 2:
            case 3: {}
        }
    }
    
    /**
     * Right key. It mirrors previousPage: the next car or track, zoom stepped the other way,
     * volume up and detail forward.
     */
    public final void nextPage() {
        switch (this.state) {
            case 10: {
                ++this.selectedRow;
                if (this.selectedRow >= this.itemCount) {
                    this.selectedRow = this.itemCount - 1;
                    break;
                }
                break;
            }
            case 4: {
                // Same animation gate as in previousPage.
                if (this.game.menuAnim > 0.001f) {
                    break;
                }
                this.game.menuAnim = 5.0f;
                this.game.shakeScale = 1.0f;
                this.previousIndex = this.index;
                this.slideDirection = 1;
                this.scrollTimer = 1000;
                ++this.index;
                // The car index wraps from the last car back to 0.
                if (this.index >= this.game.carCount) {
                    this.index = 0;
                }
                this.targetBars[0] = this.game.getCarParam(this.index, 11) * 100 / RacingCanvas.maxTopSpeed;
                this.targetBars[1] = this.game.getCarParam(this.index, 12) * 100 / RacingCanvas.maxGripStat;
                this.targetBars[2] = this.game.getCarParam(this.index, 13) * 100 / RacingCanvas.maxNitroStat;
                break;
            }
            case 5: {
                final int selectedIndex = this.selectedIndex();
                if (selectedIndex == 2) {
                    this.increaseVolume();
                }
                if (selectedIndex == 4) {
                    this.decreaseZoom();
                }
                if (selectedIndex == 3) {
                    this.wrapLevel();
                }
                break;
            }
            case 8: {
                final int selectedIndex = this.selectedIndex();
                if (selectedIndex == 3) {
                    this.decreaseZoom();
                }
                if (selectedIndex == 5) {
                    this.increaseVolume();
                }
                if (selectedIndex == 2) {
                    this.wrapLevel();
                }
                break;
            }
            case 23: {
                this.slideDirection = 1;
                this.scrollTimer = 1000;
                ++this.slideIndex;
                // The track index wraps to 0 after the last found track.
                if (this.slideIndex >= RacingCanvas.trackFoundCount) {
                    this.slideIndex = 0;
                }
                this.targetBars[0] = this.game.trackSizes[this.slideIndex << 1] * 100 / RacingCanvas.maxTrackWidth;
                this.targetBars[1] = this.game.trackSizes[(this.slideIndex << 1) + 1] * 100 / RacingCanvas.maxTrackHeight;
                try {
                    this.previewImage = ImageLoader.loadImage("/ti0" + RacingCanvas.trackIds[this.slideIndex] + ".png");
                    break;
                }
                catch (Exception ex) {
                    break;
                }
            }
            case 2:
            case 3: {}
        }
    }
    
    /**
     * Clears the whole screen every frame before the state's drawing runs. States without their
     * own case (0, 1, 5, 8, 9) draw the race view, when a race is running, under the translucent
     * item list.
     */
    public final void paint(final Graphics graphics) {
        try {
            graphics.setClip(0, 0, RacingCanvas.screenWidth, RacingCanvas.screenHeight);
            graphics.setColor(3355443);
            graphics.fillRect(0, 0, RacingCanvas.screenWidth, RacingCanvas.screenHeight);
            if (this.visible) {
                switch (this.state) {
                    case 2: {
                        RacingCanvas.inGameView = false;
                        this.drawResults(graphics);
                        break;
                    }
                    case 3: {
                        this.drawGame(graphics);
                        break;
                    }
                    case 4: {
                        this.drawStats(graphics);
                        break;
                    }
                    case 6:
                    case 7: {
                        this.drawScrollText(graphics);
                        break;
                    }
                    // State 10 draws nothing beyond the cleared background.
                    case 10: {
                        break;
                    }
                    case 23: {
                        this.drawPreview(graphics);
                        break;
                    }
                    default: {
                        this.drawGame(graphics);
                        this.drawItems(graphics);
                        break;
                    }
                }
                // Animation runs only for screens with `ready` set. tickTimers runs even while the
                // menu is hidden.
                if (this.ready) {
                    this.update();
                }
            }
            this.tickTimers();
        }
        catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
    }
    
    private void drawGame(final Graphics graphics) {
        // enterState starts a race when none is running, except for state 8, so this view usually
        // has a race to draw.
        if (this.game.isRunning) {
            this.game.paintGame(graphics);
        }
    }
    
    /**
     * Draws a band across the full screen width at y n2 and, centred on x n, a bar n3 wide built
     * from sprite 1 end caps and repeated sprite 4 tiles. n4 picks the sprite row: callers pass 0
     * for titles, 2 for the highlighted item and 1 for a locked button.
     */
    final void drawSlider(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        int n5 = 0;
        // The band offset n5 depends on whether the cap sprite is at most 17 pixels tall and on
        // the row, which moves the black and white lines relative to the caps.
        if (this.spriteRects[1][1] <= 17) {
            if (n4 < 2) {
                n5 = 2;
            }
            if (n4 > 1) {
                n5 = 0;
            }
        }
        else {
            if (n4 < 2) {
                n5 = 3;
            }
            if (n4 > 1) {
                n5 = -1;
            }
        }
        graphics.setClip(0, 0, RacingCanvas.screenWidth, RacingCanvas.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, n2 - n5, RacingCanvas.screenWidth, 3);
        graphics.setColor(16777215);
        graphics.fillRect(0, n2 - (n5 - 1), RacingCanvas.screenWidth, 1);
        int n6 = n - (n3 >> 1);
        // The left cap (frame column 0) ends where the span starts, and the right cap (column 1)
        // starts at its right edge.
        drawSprite(graphics, this.sprites, this.spriteRects, n6 - this.spriteRects[1][0], n2 - (this.spriteRects[1][1] >> 1), 1, 0, n4);
        drawSprite(graphics, this.sprites, this.spriteRects, n + (n3 >> 1), n2 - (this.spriteRects[1][1] >> 1), 1, 1, n4);
        // Tiles are stepped by the tile width and clipped to the span, so the last tile is cut
        // off. Each tile is drawn n4 tile heights higher so the clip shows row n4.
        graphics.setClip(n6, n2 - (this.spriteRects[1][1] >> 1), n3, this.spriteRects[1][1]);
        for (int i = this.spriteRects[4][0], n7 = n + n3; n6 < n7; n6 += i) {
            graphics.drawImage(this.sprites[4], n6, n2 - (this.spriteRects[4][1] >> 1) - this.spriteRects[4][1] * n4, 20);
        }
    }
    
    /**
     * Draws the panel for list screens: a title bar, then up to visibleCount visible items from
     * firstVisible, with the highlighted item on a row-2 slider.
     */
    private void drawItems(final Graphics graphics) {
        int n = 0;
        final int skipHidden = this.skipHidden(this.firstVisible);
        // Counts the rows the panel covers, stopping at visibleCount. Hidden items after the first
        // shown one are counted too.
        for (int i = skipHidden; i < this.menuItems.length; ++i) {
            ++n;
            if (n >= this.visibleCount) {
                break;
            }
        }
        // Panel height is one and a half row heights for the title plus one row per counted item.
        // The panel is filled in black with alpha 192.
        final int n2 = (this.spriteRects[1][1] * 3 >> 1) + this.spriteRects[1][1] * n;
        graphics.setClip(0, 0, RacingCanvas.screenWidth, n2);
        graphics.setColor(0);
        BaseScreen.fillTranslucentRect(graphics, 0, 0, RacingCanvas.screenWidth, n2, 0, 192);
        // The title bar is the text width plus 1/16 of the screen, right-aligned with a 1/32
        // screen margin.
        final int n3 = this.font.stringWidth(this.strings[1][0]) + (RacingCanvas.screenWidth >> 4);
        final int n4 = Menu.screenWidth - ((n3 >> 1) + (RacingCanvas.screenWidth >> 5));
        final int n5 = this.spriteRects[1][1] >> 1;
        this.drawSlider(graphics, n4, n5, n3, 0);
        this.font.drawString(graphics, this.strings[1][0], n4, n5 - (this.font.getHeight() >> 1), 17);
        final int n6 = this.spriteRects[1][1] + (this.spriteRects[1][1] >> 1) + 1;
        final int n7 = this.spriteRects[1][1];
        int n8 = 0;
        final int n9 = this.font.getHeight() >> 1;
        int n10 = 0;
        for (int j = skipHidden; j < this.menuItems.length; ++j) {
            if (this.itemVisibility[this.state][j] > 0) {
                final int width = this.font.stringWidth(this.menuItems[j]);
                if (width > n10) {
                    n10 = width;
                }
                // An item is highlighted when its row in the window equals selection minus
                // firstVisible. Both are counts of visible items, so hidden items do not shift the
                // highlight.
                if (n8 == this.selection[this.state] - this.firstVisible) {
                    this.drawSlider(graphics, n9 + (width >> 1), n6 + n7 * n8 - 1, width, 2);
                }
                graphics.setClip(0, 0, RacingCanvas.screenWidth, RacingCanvas.screenHeight);
                this.font.drawString(graphics, this.menuItems[j], n9, n6 - n9 + n7 * n8, 20);
                if (++n8 >= this.visibleCount) {
                    break;
                }
            }
        }
        // The arrows are centred under the widest item drawn.
        final int n11 = n10 + (n9 >> 1);
        if (this.hasScrollbar) {
            final int n12 = this.flashing ? 1 : 0;
            final int n13 = n6 + n7 * (n8 - 1) + (this.spriteRects[1][1] >> 1) + 1 + 1;
            graphics.setClip(0, 0, RacingCanvas.screenWidth, RacingCanvas.screenHeight);
            graphics.setColor(16777215);
            // drawArrow with direction 1 points down and sits one pixel lower while flashing (set
            // by selectNext). The arrow with direction -1 points up and sits one pixel higher
            // while arrowDown (set by selectPrevious).
            drawArrow(graphics, (n11 >> 1) - 9, n13 + n12, 3, 1);
            drawArrow(graphics, (n11 >> 1) + 9, n13 + 3 + (this.arrowDown ? -1 : 0), 3, -1);
        }
    }
    
    /**
     * Car select screen: background, title, backdrop, slide arrows, subtitle, start button and
     * three stat bars with values. A lock icon is added when the car's unlock score is above
     * totalScore.
     */
    private void drawStats(final Graphics graphics) {
        drawSpriteAt(graphics, this.sprites, this.spriteRects, Menu.screenWidth - this.spriteRects[0][0] >> 1, Menu.screenHeight - this.spriteRects[0][1] >> 1, 0);
        final int n = this.font.stringWidth(this.strings[4][1]) + (RacingCanvas.screenWidth >> 4);
        final int n2 = Menu.screenWidth - ((n >> 1) + (RacingCanvas.screenWidth >> 5));
        final int n3 = this.spriteRects[1][1] >> 1;
        final int n4 = this.spriteRects[1][1] >> 1;
        graphics.setClip(0, 0, RacingCanvas.screenWidth, n4);
        graphics.setColor(0);
        graphics.fillRect(0, 0, RacingCanvas.screenWidth, n4);
        final int n5 = this.spriteRects[1][1] >> 1;
        this.game.drawBackdrop(graphics, n5, (RacingCanvas.screenHeight >> 1) + 1);
        final int n6 = n5 + (RacingCanvas.screenHeight >> 2) - (this.spriteRects[5][1] >> 1);
        int n7 = 0;
        int n8 = 0;
        // During a slide, the left arrow moves 2 pixels left for a step back and the right arrow 2
        // pixels right for a step forward.
        if (this.slideDirection < 0) {
            n7 = -2;
        }
        if (this.slideDirection > 0) {
            n8 = 2;
        }
        drawSprite(graphics, this.sprites, this.spriteRects, 3 + n7, n6, 5, 0, 0);
        drawSprite(graphics, this.sprites, this.spriteRects, Menu.screenWidth - this.spriteRects[5][0] + n8 - 3, n6, 5, 1, 0);
        this.drawSlider(graphics, n2, n3, n, 0);
        this.font.drawString(graphics, this.strings[4][1], n2, n3 - (this.font.getHeight() >> 1), 17);
        final int n9 = (this.spriteRects[1][1] >> 1) + (RacingCanvas.screenHeight >> 1);
        final int width = this.font.stringWidth(this.strings[4][2]);
        final int n10 = (width >> 1) + (RacingCanvas.screenWidth >> 5);
        this.drawSlider(graphics, n10, n9, width, 2);
        this.font.drawString(graphics, this.strings[4][2], n10, n9 - (this.font.getHeight() >> 1) + 1, 17);
        final int n11 = RacingCanvas.screenHeight - this.spriteRects[1][1];
        final int width2 = this.font.stringWidth(this.strings[4][6]);
        int n12 = 0;
        if (RacingCanvas.carUnlockScore(this.index) > RacingCanvas.totalScore) {
            n12 = 1;
        }
        // The start button uses slider row 1 when the car is locked and row 0 otherwise.
        this.drawSlider(graphics, RacingCanvas.screenWidth >> 1, n11, width2, n12);
        this.font.drawString(graphics, this.strings[4][6], RacingCanvas.screenWidth >> 1, n11 - (this.font.getHeight() >> 1), 17);
        final int n13 = n11 - n9;
        // The three bars are spaced 1.25 cap heights apart and centred between the subtitle and
        // the button.
        final int n14 = this.spriteRects[2][1] + (this.spriteRects[2][1] >> 2);
        final int n15 = n9 + (n13 >> 1) - n14;
        for (int i = 0; i < 3; ++i) {
            final int n16 = n15 + n14 * i;
            final int n17 = this.spriteRects[2][0] - (this.spriteRects[3][0] >> 2);
            graphics.setClip(n17, n16, this.barWidth, this.barHeight + 2);
            graphics.setColor(6710886);
            graphics.fillRect(n17, n16 + 1, this.barWidth, this.barHeight);
            graphics.setColor(0);
            graphics.fillRect(n17, n16, this.barWidth, 1);
            graphics.fillRect(n17, n16 + this.barHeight, this.barWidth, 1);
            // A grey track with black edges is drawn first. The clip is then narrowed to barValues
            // percent of barWidth, so only that part of the gradient image shows. Example: 50
            // percent of 200 pixels reveals the left 100 pixels.
            graphics.setClip(n17, n16 + 1, this.barValues[i] * this.barWidth / 100, this.barHeight);
            graphics.drawImage(this.barImage, n17, n16, 20);
            this.drawBar(graphics, 0, n16, 0);
            this.font.drawString(graphics, this.strings[4][3 + i], Menu.screenWidth >> 6, n16 - (this.font.getHeight() >> 1), 20);
            this.drawBar(graphics, Menu.screenWidth, n16, 1);
            int carParam = this.game.getCarParam(this.index, 11 + i);
            if (i == 0) {
                // The first value is scaled before display: times 24576, shifted right 24, times
                // 2.25, truncated. Example: 4096 gives 6, then 13.5, shown as 13. The second line
                // shows the target percentage, and the third the raw parameter.
                carParam = (int)((carParam * 24576L >> 24) * 2.25f);
            }
            if (i == 1) {
                carParam = this.targetBars[i];
            }
            this.font.drawString(graphics, new StringBuffer(String.valueOf(carParam)).toString(), Menu.screenWidth - (Menu.screenWidth >> 6), n16 - (this.font.getHeight() >> 1), 24);
        }
        this.font.drawString(graphics, this.strings[20][5], Menu.screenWidth - (Menu.screenWidth >> 6), n11 + (this.font.getHeight() >> 2), 24);
        if (RacingCanvas.carUnlockScore(this.index) > RacingCanvas.totalScore) {
            int n18 = 0;
            // pulseFrame counts 0..8 on each paint, and the icon drops 2 pixels only while it is
            // 1, so it twitches once every nine frames.
            if (this.pulseFrame == 1) {
                n18 += 2;
            }
            ++this.pulseFrame;
            if (this.pulseFrame > 8) {
                this.pulseFrame = 0;
            }
            drawSpriteAt(graphics, this.sprites, this.spriteRects, Menu.screenWidth >> 5, (this.spriteRects[1][1] >> 1) + (Menu.screenHeight >> 5) + n18, 6);
        }
    }
    
    /**
     * Track select screen: a preview band with the thumbnail, the player's total score at top
     * left, the track's unlock score at bottom right, two size bars, the title and subtitle, and a
     * start button that uses row 1 when the track is locked.
     */
    private void drawPreview(final Graphics graphics) {
        drawSpriteAt(graphics, this.sprites, this.spriteRects, Menu.screenWidth - this.spriteRects[0][0] >> 1, Menu.screenHeight - this.spriteRects[0][1] >> 1, 0);
        int n = 39168;
        int n2 = 0;
        // A locked track switches the lower half of the band to the second colour and the start
        // button to slider row 1.
        if (RacingCanvas.trackUnlockScore(this.slideIndex) > RacingCanvas.totalScore) {
            n2 = 1;
            n = 10027008;
        }
        final int n3 = this.spriteRects[1][1] >> 1;
        final int n4 = (RacingCanvas.screenHeight >> 1) + (RacingCanvas.screenHeight >> 5);
        graphics.setClip(0, n3, RacingCanvas.screenWidth, n4);
        graphics.setColor(0);
        graphics.fillRect(0, n3, RacingCanvas.screenWidth, n4);
        graphics.setClip(0, n3, RacingCanvas.screenWidth, n4);
        graphics.setColor(39168);
        graphics.fillRect(0, n3, RacingCanvas.screenWidth, n4 >> 1);
        graphics.setColor(n);
        graphics.fillRect(0, n3 + (n4 >> 1), RacingCanvas.screenWidth, n4 >> 1);
        final int score = RacingCanvas.totalScore;
        final int trackUnlockScore = RacingCanvas.trackUnlockScore(this.slideIndex);
        final int n5 = n3 + (n4 >> 1);
        final int n6 = RacingCanvas.screenWidth >> 1;
        try {
            graphics.drawImage(this.previewImage, n6, n5, 3);
        }
        catch (Exception ex) {}
        // The score box fills the space between the band top and the thumbnail top. Its width is
        // the text width plus a quarter, and a triangle on its right end points toward the
        // thumbnail.
        final int height = n5 - (this.previewImage.getHeight() >> 1) - n3;
        final int n7 = n3;
        final int n8 = n5 - (this.previewImage.getHeight() >> 1);
        final int width = this.font.stringWidth(Integer.toString(score));
        graphics.setClip(0, 0, RacingCanvas.screenWidth, RacingCanvas.screenHeight);
        final int n9 = this.spriteRects[7][0] + 2;
        graphics.setColor(0);
        graphics.fillRect(0, n7, n9, height);
        graphics.setColor(6093312);
        graphics.fillRect(n9, n7, width + (width >> 2), height);
        final int n10 = n9;
        final int n11 = n9 + (width + (width >> 2));
        graphics.fillTriangle(n11, n7, n11, n8 - 1, n11 + (height >> 1), n8 - 1);
        graphics.setColor(0);
        graphics.fillRect(0, n8 - 1, RacingCanvas.screenWidth, 2);
        drawSprite(graphics, this.sprites, this.spriteRects, 1, n7 + (height - this.spriteRects[7][1] >> 1), 7, 0, 0);
        graphics.setClip(0, 0, RacingCanvas.screenWidth, RacingCanvas.screenHeight);
        this.font.drawString(graphics, Integer.toString(score), n10 + (width >> 3), n7 + (height - this.font.getHeight() >> 1), 20);
        // The unlock score box mirrors the score box under the thumbnail, anchored to the right
        // edge, with its triangle pointing left.
        final int n12 = n5 + (this.previewImage.getHeight() >> 1);
        final int n13 = n3 + n4;
        final int width2 = this.font.stringWidth(Integer.toString(trackUnlockScore));
        graphics.setClip(0, 0, RacingCanvas.screenWidth, RacingCanvas.screenHeight);
        final int n14 = this.spriteRects[7][0] + 2;
        graphics.setColor(0);
        graphics.fillRect(RacingCanvas.screenWidth - n14, n12, n14, height);
        graphics.setColor(6093312);
        graphics.fillRect(RacingCanvas.screenWidth - n14 - (width2 + (width2 >> 2)), n12, width2 + (width2 >> 2), height);
        final int n15 = n14;
        final int n16 = n14 + (width2 + (width2 >> 2));
        graphics.fillTriangle(RacingCanvas.screenWidth - n16, n12, RacingCanvas.screenWidth - n16, n13 - 1, RacingCanvas.screenWidth - n16 - (height >> 1), n12);
        graphics.setColor(0);
        graphics.fillRect(0, n12 - 1, RacingCanvas.screenWidth, 2);
        drawSprite(graphics, this.sprites, this.spriteRects, RacingCanvas.screenWidth - 1 - this.spriteRects[7][0], n12 + (height - this.spriteRects[7][1] >> 1), 7, 1, 0);
        graphics.setClip(0, 0, RacingCanvas.screenWidth, RacingCanvas.screenHeight);
        this.font.drawString(graphics, Integer.toString(trackUnlockScore), RacingCanvas.screenWidth - (n15 + (width2 >> 3)) - width2, n12 + (height - this.font.getHeight() >> 1), 20);
        // The arrows and subtitle sit 2 pixels higher than in drawStats. The slide nudge works as
        // in drawStats.
        final int n17 = (this.spriteRects[1][1] >> 1) - 2;
        final int n18 = n17 + (RacingCanvas.screenHeight >> 2) - (this.spriteRects[5][1] >> 1) + 2;
        int n19 = 0;
        int n20 = 0;
        if (this.slideDirection < 0) {
            n19 = -2;
        }
        if (this.slideDirection > 0) {
            n20 = 2;
        }
        drawSprite(graphics, this.sprites, this.spriteRects, 3 + n19, n18, 5, 0, 0);
        drawSprite(graphics, this.sprites, this.spriteRects, Menu.screenWidth - this.spriteRects[5][0] + n20 - 3, n18, 5, 1, 0);
        final int n21 = this.font.stringWidth(this.strings[23][1]) + (RacingCanvas.screenWidth >> 4);
        final int n22 = Menu.screenWidth - ((n21 >> 1) + (RacingCanvas.screenWidth >> 5));
        final int n23 = this.spriteRects[1][1] >> 1;
        this.drawSlider(graphics, n22, n23, n21, 0);
        graphics.setClip(0, 0, RacingCanvas.screenWidth, RacingCanvas.screenHeight);
        this.font.drawString(graphics, this.strings[23][1], n22, n23 - (this.font.getHeight() >> 1), 17);
        final int n24 = n17 + n4;
        final int width3 = this.font.stringWidth(this.strings[23][2]);
        final int n25 = (width3 >> 1) + (RacingCanvas.screenWidth >> 5);
        this.drawSlider(graphics, n25, n24, width3, 2);
        this.font.drawString(graphics, this.strings[23][2], n25, n24 - (this.font.getHeight() >> 1), 17);
        final int n26 = RacingCanvas.screenHeight - this.spriteRects[1][1];
        final int width4 = this.font.stringWidth(this.strings[4][6]);
        this.drawSlider(graphics, RacingCanvas.screenWidth >> 1, n26, width4, n2);
        graphics.setClip(0, 0, RacingCanvas.screenWidth, RacingCanvas.screenHeight);
        this.font.drawString(graphics, this.strings[4][6], RacingCanvas.screenWidth >> 1, n26 - (this.font.getHeight() >> 1), 17);
        final int n27 = n26 - n24;
        final int n28 = this.spriteRects[2][1] + (this.spriteRects[2][1] >> 2);
        final int n29 = n24 + (n27 >> 1) - n28;
        for (int i = 0; i < 2; ++i) {
            final int n30 = n29 + n28 * i;
            final int n31 = this.spriteRects[2][0] - (this.spriteRects[3][0] >> 2);
            graphics.setClip(n31, n30, this.barWidth, this.barHeight + 2);
            graphics.setColor(6710886);
            graphics.fillRect(n31, n30 + 1, this.barWidth, this.barHeight);
            graphics.setColor(0);
            graphics.fillRect(n31, n30, this.barWidth, 1);
            graphics.fillRect(n31, n30 + this.barHeight, this.barWidth, 1);
            graphics.setClip(n31, n30 + 1, this.barValues[i] * this.barWidth / 100, this.barHeight);
            graphics.drawImage(this.barImage, n31, n30, 20);
            this.drawBar(graphics, 0, n30, 0);
            this.font.drawString(graphics, this.strings[23][3 + i], Menu.screenWidth >> 6, n30 - (this.font.getHeight() >> 1), 20);
            this.drawBar(graphics, Menu.screenWidth, n30, 1);
            int trackSize = this.game.trackSizes[(this.slideIndex << 1) + i];
            if (i == 0) {
                // The width value is shown shifted right 12 and times 3. Example: 8192 gives 2,
                // then 6. The second bar shows its target percentage.
                trackSize = (int)(((long)trackSize >> 12) * 3.0f);
            }
            if (i == 1) {
                trackSize = this.targetBars[i];
            }
            this.font.drawString(graphics, new StringBuffer(String.valueOf(trackSize)).toString(), Menu.screenWidth - (Menu.screenWidth >> 6), n30 - (this.font.getHeight() >> 1), 24);
        }
        graphics.setClip(0, 0, RacingCanvas.screenWidth, RacingCanvas.screenHeight);
        this.font.drawString(graphics, this.strings[20][5], Menu.screenWidth - (Menu.screenWidth >> 6), n26 + (this.font.getHeight() >> 2), 24);
        if (RacingCanvas.trackUnlockScore(this.slideIndex) > RacingCanvas.totalScore) {
            int n32 = 0;
            if (this.pulseFrame == 1) {
                n32 += 2;
            }
            ++this.pulseFrame;
            if (this.pulseFrame > 8) {
                this.pulseFrame = 0;
            }
            // The lock icon follows the top of the thumbnail and uses the same nine-frame twitch
            // as drawStats.
            drawSpriteAt(graphics, this.sprites, this.spriteRects, Menu.screenWidth >> 5, n5 - (this.previewImage.getHeight() >> 1) + (Menu.screenHeight >> 5) + n32, 6);
        }
    }
    
    // Draws the left (side 0) or right (side 1) end cap of a stat bar.
    private void drawBar(final Graphics graphics, final int n, final int n2, final int n3) {
        // Cap sprites are 2 for the left side and 3 for the right. The right cap is moved left by
        // its width so it ends at x n.
        final int n4 = 2 + n3;
        int n5 = 0;
        if (n3 == 1) {
            n5 = -this.spriteRects[n4][0];
        }
        drawSpriteAt(graphics, this.sprites, this.spriteRects, n + n5, n2 - (this.spriteRects[n4][1] >> 1), n4);
    }
    
    /**
     * Results screen: a title bar at top left, a bottom bar with labels on each side, and the rows
     * drawn by game.drawResultRows between one row height and 2.5 row heights above the bottom.
     */
    private void drawResults(final Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, RacingCanvas.screenWidth, RacingCanvas.screenHeight);
        graphics.fillRect(0, 0, RacingCanvas.screenWidth, RacingCanvas.screenHeight);
        final int a = this.font.stringWidth(this.strings[2][1]);
        final int n = 0 + (this.spriteRects[1][1] >> 1);
        final int n2 = this.spriteRects[1][1];
        final int n3 = (a >> 1) + (this.font.getHeight() >> 1);
        this.drawSlider(graphics, n3, n, a + (this.font.getHeight() >> 1), 0);
        this.font.drawString(graphics, this.strings[2][1], n3, n - (this.font.getHeight() >> 1), 17);
        final int screenWidth = this.screenWidth >> 1;
        final int n4 = 0 + this.screenHeight - this.spriteRects[1][1];
        // The bottom bar is the screen width minus three quarters of it. Example: width 240 gives
        // 240 - 180 = 60.
        final int n5 = this.screenWidth - (this.screenWidth >> 2) * 3;
        this.drawSlider(graphics, screenWidth, n4, n5 + (this.font.getHeight() >> 1), 0);
        final int n6 = 0 + (this.screenHeight - (this.spriteRects[1][1] >> 1));
        final int n7 = (n5 >> 1) + this.spriteRects[1][0];
        // The two labels are centred in the space left and right of the bottom bar.
        final int n8 = (this.screenWidth >> 1) - n7 >> 1;
        graphics.setClip(0, 0, RacingCanvas.screenWidth, RacingCanvas.screenHeight);
        this.font.drawString(graphics, this.strings[20][1], n8, n6 - (this.font.getHeight() >> 1), 17);
        final int n9 = (this.screenWidth >> 1) + n7 + ((this.screenWidth - ((this.screenWidth >> 1) + n7)) >> 1);
        this.font.drawString(graphics, this.strings[20][2], n9, n6 - (this.font.getHeight() >> 1), 17);
        this.game.drawResultRows(graphics, n2, this.screenHeight - ((n2 * 5) >> 1));
    }
    
    /**
     * Draws frame (column n4, row n5) of sprite n3 at (n, n2). It clips to one frame and shifts
     * the image by whole frames. The clip is left set, so callers reset it before full-screen
     * drawing. Exceptions, such as for a sprite slot that releaseSprites emptied, are swallowed
     * and nothing is drawn.
     */
    private static void drawSprite(final Graphics graphics, final Image[] array, final int[][] array2, final int n, final int n2, final int n3, final int n4, final int n5) {
        try {
            graphics.setClip(n, n2, array2[n3][0], array2[n3][1]);
            graphics.drawImage(array[n3], n - array2[n3][0] * n4, n2 - array2[n3][1] * n5, 0);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Like drawSprite, but the image is shifted by the fixed offsets in entries [2] and [3] rather
     * than by a frame index.
     */
    private static void drawSpriteAt(final Graphics graphics, final Image[] array, final int[][] array2, final int n, final int n2, final int n3) {
        try {
            graphics.setClip(n, n2, array2[n3][0], array2[n3][1]);
            graphics.drawImage(array[n3], n - array2[n3][2], n2 - array2[n3][3], 0);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Help and credits screen: wrapped text moved by a pixel offset, header and footer bands
     * painted over it, and a thin scrollbar on the right.
     */
    private void drawScrollText(final Graphics graphics) {
        graphics.setClip(0, 0, RacingCanvas.screenWidth, RacingCanvas.screenHeight);
        graphics.setColor(3487029);
        graphics.fillRect(0, 0, RacingCanvas.screenWidth, RacingCanvas.screenHeight);
        final int n = this.spriteRects[1][1];
        final int n2 = n >> 1;
        final int n3 = Menu.screenWidth >> 5;
        final int n4 = Menu.screenHeight - (this.spriteRects[1][1] * 3 >> 1);
        int n5 = 0;
        this.firstLineIndex = this.scrollOffset / this.font.getHeight();
        final int n6 = this.firstLineIndex * this.font.getHeight();
        int n7 = n2 - (this.scrollOffset - n6 - this.font.getHeight());
        graphics.setClip(0, 0, RacingCanvas.screenWidth, RacingCanvas.screenHeight);
        for (int i = this.firstLineIndex; i < this.wrappedLines.length; ++i) {
            boolean b = false;
            int n8 = n3;
            char char1 = '\0';
            try {
                // An empty line makes charAt throw; the catch leaves '\0', so the line is drawn as
                // plain text.
                char1 = this.wrappedLines[i].charAt(0);
            }
            catch (Exception ex) {}
            // A leading '/' right-aligns the line, a leading '|' centres it.
            switch (char1) {
                case '/': {
                    n5 = 8;
                    n8 = RacingCanvas.screenWidth - n3 * 2;
                    b = true;
                    break;
                }
                case '|': {
                    n5 = 1;
                    n8 = RacingCanvas.screenWidth / 2 - n3;
                    b = true;
                    break;
                }
            }
            if (b) {
                // Drawing starts at character 1, so the alignment marker is not shown. Its length
                // argument is one less than the line length.
                this.font.drawSubstring(graphics, this.wrappedLines[i], 1, this.wrappedLines[i].length() - 1, n8, n7, n5 | 0x10);
            }
            else {
                this.font.drawString(graphics, this.wrappedLines[i], n8, n7, 0);
            }
            // Stops once y passes the footer bar.
            if ((n7 += this.font.getHeight()) > n4) {
                break;
            }
        }
        graphics.setColor(3487029);
        // These bands are repainted after the text so text scrolling under the header or footer is
        // covered.
        graphics.fillRect(0, n >> 1, RacingCanvas.screenWidth, n >> 1);
        graphics.fillRect(0, Menu.screenHeight - (n * 3 >> 1), RacingCanvas.screenWidth, n);
        final int n9 = this.font.stringWidth(this.strings[this.state][0]) + (RacingCanvas.screenWidth >> 4);
        final int n10 = Menu.screenWidth - ((n9 >> 1) + (RacingCanvas.screenWidth >> 5));
        final int n11 = this.spriteRects[1][1] >> 1;
        this.drawSlider(graphics, n10, n11, n9, 0);
        this.font.drawString(graphics, this.strings[this.state][0], n10, n11 - (this.font.getHeight() >> 1), 17);
        final int n12 = RacingCanvas.screenHeight - this.spriteRects[1][1];
        this.drawSlider(graphics, RacingCanvas.screenWidth >> 1, n12, this.font.stringWidth(this.strings[4][6]), 0);
        graphics.setClip(0, 0, RacingCanvas.screenWidth, RacingCanvas.screenHeight);
        this.font.drawString(graphics, this.strings[20][5], Menu.screenWidth - (Menu.screenWidth >> 6), n12 + (this.font.getHeight() >> 2), 24);
        graphics.setClip(0, 0, RacingCanvas.screenWidth, RacingCanvas.screenHeight);
        graphics.setColor(5093378);
        final int n13 = this.spriteRects[1][1];
        // The scrollbar track is 7/8 of the space between header and footer, centred in it. The
        // thumb is 1/8 of the track.
        final int n14 = RacingCanvas.screenHeight - (n13 * 2 + (n13 >> 1));
        final int n15 = n14 - (n14 >> 3);
        final int n16 = n15 >> 3;
        final int n17 = Menu.screenWidth - (Menu.screenWidth >> 5);
        final int n18 = n13 + ((n14 - n15) >> 1);
        graphics.fillRect(n17 - 1, n18, 2, n15);
        // The thumb moves in proportion to scrollOffset over the full text height. Example: track
        // 80 and thumb 10, halfway through the text, gives (80 - 2 - 10) / 2 = 34 pixels down.
        final int n19 = (n15 - 2 - n16) * this.scrollOffset / (this.wrappedLines.length * this.font.getHeight());
        graphics.setColor(16777215);
        graphics.drawRect(n17 - 1 - 1, n18 + n19, 3, n16 + 1);
    }
    
    private static void drawArrow(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        for (int i = 0; i < n3; ++i) {
            graphics.drawLine(n - (n3 - i), n2 + i * n4, n + (n3 - i), n2 + i * n4);
        }
        graphics.fillRect(n, n2 + n3 * n4, 1, 1);
    }
    
    /**
     * For list states, converts selection[state] from a count of visible items into a strings
     * index, using the same walk as skipHidden. Other states return the raw selection. handleKey
     * and the page keys switch on the result, so hiding an item does not renumber the others.
     */
    private int selectedIndex() {
        int n;
        int n2 = n = this.selection[this.state];
        switch (this.state) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
            case 8:
            case 9: {
                for (int i = 1; i < n2; ++i) {
                    if (this.itemVisibility[this.state][i] == 0) {
                        ++n;
                        ++n2;
                    }
                }
                while (this.itemVisibility[this.state][n] == 0) {
                    ++n;
                }
                break;
            }
        }
        return n;
    }
    
    /**
     * Unpacks two 0xRRGGBB colours into channels scaled by 4096, the form blendColors expects.
     */
    private static void splitColor(final int n, final int n2, final int[] array, final int[] array2) {
        array[0] = (n >> 16 & 0xFF) * 4096;
        array[1] = (n >> 8 & 0xFF) * 4096;
        array[2] = (n >> 0 & 0xFF) * 4096;
        array2[0] = (n2 >> 16 & 0xFF) * 4096;
        array2[1] = (n2 >> 8 & 0xFF) * 4096;
        array2[2] = (n2 >> 0 & 0xFF) * 4096;
    }
    
    private void initHelpLines() {
        this.selectedRow = 0;
        this.pageIndex = 0;
        this.helpLines = new String[this.strings[15].length];
        // helpLines gets strings[15] from index 1 on, shifted down by one, so its last slot stays
        // null.
        for (int i = 0; i < this.strings[15].length - 1; ++i) {
            this.helpLines[i] = this.strings[15][i + 1];
        }
        // itemCount is the character length of the first help line. pageCount is the array length
        // minus 2. Example: strings[15] with 5 entries gives pageCount 3.
        this.itemCount = this.helpLines[0].length();
        this.pageCount = this.helpLines.length - 2;
    }
    
    /**
     * One-time setup. The order matters: loadTables must run before initHelpLines and countRows,
     * the font must be set before initMetrics, and the sprites loaded by initLayout must exist
     * before buildText reads row heights. An exception aborts the rest silently.
     */
    public final void start(final RacingCanvas game) {
        try {
            this.game = game;
            Menu.screenWidth = RacingCanvas.screenWidth;
            Menu.screenHeight = RacingCanvas.screenHeight;
            this.spritesLoaded = false;
            this.loadTables();
            this.initHelpLines();
            this.font = RacingCanvas.textRenderer;
            this.font.style = 0;
            this.initLayout();
            this.musicOn = false;
            this.effectsOn = RacingCanvas.trialMode;
            this.hintsOn = RacingCanvas.showTurnHints;
            this.option = RacingCanvas.detailLevel;
            this.bottomY = RacingCanvas.screenHeight - 20;
            this.initMetrics();
            this.centerX = RacingCanvas.screenWidth / 2;
            this.firstVisible = 1;
            this.visibleRows = 6;
            this.visibleRowsAlt = 6;
            // The row budget comes from the screen height: 6 rows, 5 below 320, 4 below 208 and 3
            // below 160. rowLimit keeps that number and the window sizes are one less. Example:
            // height 240 gives rowLimit 5, visibleRows 4 and visibleRowsAlt 5.
            if (RacingCanvas.screenHeight < 320) {
                this.visibleRows = 5;
                this.visibleRows = 5;
            }
            if (RacingCanvas.screenHeight < 208) {
                this.visibleRows = 4;
                this.visibleRowsAlt = 4;
            }
            if (RacingCanvas.screenHeight < 160) {
                this.visibleRows = 3;
                this.visibleRowsAlt = 3;
            }
            this.rowLimit = this.visibleRows;
            --this.visibleRows;
            --this.visibleRowsAlt;
            this.textRight = RacingCanvas.screenWidth - ((Menu.screenWidth >> 4) + 8);
            this.countRows();
            this.updateWindow();
            this.initMargins();
            this.enterState(0);
            this.buildText();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Leaving the pause menu (state 8) does not stop sound. Closing any other screen calls
     * stopAll.
     */
    private void close() {
        this.releaseSprites();
        if (this.state != 8) {
            RacingCanvas.stopAll();
        }
        this.visible = false;
    }
    
    private void initLayout() {
        this.loadBarImage();
    }
    
    private void loadTables() {
        try {
            // strings is the canvas's own table, not a copy, so setText rewrites the labels in
            // RacingCanvas.menuStrings.
            this.strings = RacingCanvas.menuStrings;
            this.selection = new int[this.strings.length];
            for (int i = 0; i < this.strings.length; ++i) {
                this.selection[i] = 1;
            }
            this.itemVisibility = new int[this.strings.length][];
            // Rows 0 to 9 start with item 0 hidden and every other item shown. Row 23 is left all
            // zeros, so countRows gives 0 for state 23.
            for (int j = 0; j < 10; ++j) {
                this.itemVisibility[j] = new int[this.strings[j].length];
                for (int k = 0; k < this.strings[j].length; ++k) {
                    if (k > 0) {
                        this.itemVisibility[j][k] = 1;
                    }
                    else {
                        this.itemVisibility[j][k] = 0;
                    }
                }
            }
            this.itemVisibility[23] = new int[this.strings[23].length];
        }
        catch (Exception ex) {}
    }
    
    /**
     * Loads the sprites used by individual screens. Slots 1 and 4 are loaded by loadBarImage and
     * kept. spritesLoaded is set even after a failure, so there is no retry until releaseSprites
     * clears it.
     */
    private void loadMenuSprites() {
        if (this.spritesLoaded) {
            return;
        }
        try {
            ResourceUtil.loadSprite(this.sprites, this.spriteRects, 0, "m10");
            ResourceUtil.loadSprite(this.sprites, this.spriteRects, 2, "m12");
            ResourceUtil.loadSprite(this.sprites, this.spriteRects, 3, "m13");
            ResourceUtil.loadSprite(this.sprites, this.spriteRects, 5, "m15");
            ResourceUtil.loadSprite(this.sprites, this.spriteRects, 6, "m16");
            ResourceUtil.loadSprite(this.sprites, this.spriteRects, 7, "m17");
            this.spriteRects[5][4] = 2;
            this.spriteRects[7][4] = 2;
            ResourceUtil.initFrames(this.spriteRects, 5);
            ResourceUtil.initFrames(this.spriteRects, 7);
        }
        catch (Exception ex) {
            System.out.print("loadMenuSprites() - ERROR");
        }
        this.spritesLoaded = true;
    }
    
    /**
     * Allocates the eight sprite slots and loads the slots used on every screen. It loads the
     * other sprites only long enough to measure the bar caps and render the gradient bar image,
     * then releases them.
     */
    private void loadBarImage() {
        try {
            this.sprites = new Image[8];
            this.spriteRects = new int[8][6];
            ResourceUtil.loadSprite(this.sprites, this.spriteRects, 1, "m11");
            ResourceUtil.loadSprite(this.sprites, this.spriteRects, 4, "m14");
            this.spriteRects[1][4] = 2;
            this.spriteRects[1][5] = 4;
            this.spriteRects[4][5] = 4;
            ResourceUtil.initFrames(this.spriteRects, 1);
            ResourceUtil.initFrames(this.spriteRects, 4);
            this.loadMenuSprites();
            // The bar width is the screen width minus 7/8 of each cap's width, and its height is
            // half the cap height minus 2. Example: screen 240 with 16-pixel caps gives 240 - 14 -
            // 14 = 212.
            final int n = Menu.screenWidth - (this.spriteRects[2][0] - (this.spriteRects[2][0] >> 3) + (this.spriteRects[3][0] - (this.spriteRects[3][0] >> 3)));
            final int n2 = (this.spriteRects[2][1] >> 1) - 2;
            this.barWidth = n;
            this.barHeight = n2;
            this.barImage = Image.createImage(n, n2);
            final Graphics graphics = this.barImage.getGraphics();
            graphics.setClip(0, 0, n, n2);
            // Green to yellow over the first half, yellow to red over the second.
            final int[] array = { 65280, 16776960, 16711680 };
            final int[] array2 = new int[3];
            final int[] array3 = new int[3];
            final int[] array4 = new int[3];
            final int n3 = n >> 1;
            splitColor(array[0], array[1], array2, array3);
            // Each column's weight falls from 4096 toward 0 across a half. Example: with 212
            // columns, half is 106, and column 53 gets 4096 - 2048, an even mix.
            for (int i = 0; i < n3; ++i) {
                final int n4 = 4096 - i * 4096 / n3;
                blendColors(array2, array3, n4, 4096 - n4, array4);
                graphics.setColor(array4[0], array4[1], array4[2]);
                graphics.fillRect(i, 0, 1, n2);
            }
            splitColor(array[1], array[2], array2, array3);
            for (int j = n3; j < n; ++j) {
                final int n5 = j - n3;
                final int n6 = 4096 - n5 * 4096 / n3;
                blendColors(array2, array3, n6, 4096 - n6, array4);
                graphics.setColor(array4[0], array4[1], array4[2]);
                graphics.fillRect(j, 0, 1, n2);
            }
        }
        catch (Exception ex) {}
        // Runs even after an exception, so only slots 1 and 4 stay loaded.
        this.releaseSprites();
    }
    
    private void buildText() {
        final int n = this.spriteRects[1][1];
        // bottomY is the screen height minus two and a half row heights. n2 is one more than the
        // number of font-height lines that fit in bottomY. Example: bottomY 270 with font height
        // 15 gives 19.
        this.bottomY = Menu.screenHeight - (n * 5 >> 1);
        final int n2 = this.bottomY / this.font.getHeight() + 1;
        final StringBuffer sb = new StringBuffer(ResourceUtil.loadText("help"));
        for (int i = 0; i < n2; ++i) {
            // Prepends n2 carriage returns to each text before it is wrapped and scrolled.
            sb.insert(0, '\r');
        }
        this.helpText = new String(sb);
        final StringBuffer sb2 = new StringBuffer(ResourceUtil.loadText("credits"));
        for (int j = 0; j < n2; ++j) {
            sb2.insert(0, '\r');
        }
        this.creditsText = new String(sb2);
    }
    
    private void initMetrics() {
        // A menu row is one and a half font heights, and the bob amplitude is half a font height.
        this.rowHeight = this.font.getHeight();
        this.rowHeight += this.rowHeight >> 1;
        this.bobLimit = this.font.getHeight() >> 1;
        this.bobDirection = 1;
    }
    
    private void initMargins() {
        // The margins are one tenth of the screen width on each side, and the line spacing is one
        // thirtieth of its height. The flash state is also cleared.
        this.leftMargin = RacingCanvas.screenWidth / 10;
        this.lineSpacing = RacingCanvas.screenHeight / 30;
        this.rightEdge = RacingCanvas.screenWidth - this.leftMargin;
        this.arrowDown = false;
        this.flashing = false;
        this.flashFrames = 0;
        this.flashTimer = 0;
    }
    
    private void resetScroll() {
        this.firstLineIndex = 0;
        this.scrollOffset = 0;
        this.scrollVelocity = 1;
        this.scrollAccel = 0;
        // maxScroll is the number of wrapped lines minus the lines that fit in bottomY, at least
        // 1. The velocity starts at 1, so the text begins drifting at once.
        this.maxScroll = this.wrappedLines.length - this.bottomY / this.font.getHeight();
        if (this.maxScroll < 1) {
            this.maxScroll = 1;
        }
        this.scrollSteps[0] = 0;
        this.scrollSteps[1] = 1;
    }
    
    /**
     * Handles the select and back keys for the current state. Key code 1 goes to goBack before the
     * selected item is looked up. After that, each state acts on the strings index returned by
     * selectedIndex.
     */
    public final void handleKey(final int n) {
        this.game.menuNavLocked = true;
        if (n == 1 && (this.state != 10 || this.state != 2)) {
            this.goBack();
            return;
        }
        final int selectedIndex = this.selectedIndex();
        switch (this.state) {
            // State 0 sets the sound choice: item 1 leaves music on and item 2 leaves it off,
            // since toggleMusic flips the value just set. Either way the main menu opens.
            case 0: {
                switch (selectedIndex) {
                    case 1: {
                        this.musicOn = false;
                        this.toggleMusic();
                        break;
                    }
                    case 2: {
                        this.musicOn = true;
                        this.toggleMusic();
                        break;
                    }
                }
                this.enterState(1);
                return;
            }
            case 1: {
                // Main menu items: 1 track select, 2 auto-accelerate toggle, 3 options, 4 help, 5
                // credits, 6 the confirm screen with confirmArmed set.
                switch (selectedIndex) {
                    case 1: {
                        this.enterState(23);
                        break;
                    }
                    case 2: {
                        this.toggleAutoAccelerate();
                        break;
                    }
                    case 3: {
                        this.enterState(5);
                        break;
                    }
                    case 4: {
                        this.enterState(6);
                        break;
                    }
                    case 5: {
                        this.enterState(7);
                        this.game.menuNavLocked = true;
                        break;
                    }
                    case 6: {
                        this.confirmArmed = true;
                        this.enterState(9);
                        this.game.menuNavLocked = true;
                        break;
                    }
                }
                return;
            }
            case 2: {
                // Confirming on the results screen releases the race, hands control back through
                // RacingCanvas.resumeFromMenu, and opens track select.
                this.game.releaseResources();
                RacingCanvas.resumeFromMenu();
                this.enterState(23);
                return;
            }
            case 4: {
                // A car can be chosen when unlockAll is set or the score meets its threshold;
                // otherwise the key does nothing.
                if (RacingCanvas.unlockAll || RacingCanvas.carUnlockScore(this.index) <= RacingCanvas.totalScore) {
                    this.close();
                    this.refreshLabels();
                    // The race starts on slideIndex, the track picked in state 23 before the car.
                    this.game.startRace(this.slideIndex, false);
                    RacingCanvas.showMenu = (RacingCanvas.menuMode = false);
                    RacingCanvas.inGameView = true;
                }
                return;
            }
            case 5: {
                switch (selectedIndex) {
                    case 1: {
                        this.toggleMusic();
                        this.game.menuNavLocked = true;
                        break;
                    }
                    case 2: {
                        this.increaseVolume();
                        break;
                    }
                    case 3: {
                        this.nextLevel();
                        break;
                    }
                    case 4: {
                        this.decreaseZoom();
                        break;
                    }
                    case 5: {
                        this.toggleEffects();
                        this.game.menuNavLocked = true;
                        break;
                    }
                    case 6: {
                        this.toggleHints();
                        this.game.menuNavLocked = true;
                        break;
                    }
                    case 7: {
                        this.goBack();
                        this.game.menuNavLocked = true;
                        break;
                    }
                }
                return;
            }
            case 6:
            case 7: {
                if (n == 0 || n == 1) {
                    this.game.menuNavLocked = true;
                    this.goBack();
                }
                return;
            }
            case 8: {
                // Pause menu items: 1 resume, 2 detail, 3 zoom, 4 music, 5 volume, 6 effects, 7
                // hints, 8 restart the same track, 9 and 10 the confirm screen with confirmArmed
                // cleared or set.
                switch (selectedIndex) {
                    case 1: {
                        this.game.resumeGame();
                        this.close();
                        break;
                    }
                    case 2: {
                        this.nextLevel();
                        break;
                    }
                    case 3: {
                        this.decreaseZoom();
                        break;
                    }
                    case 4: {
                        this.toggleMusic();
                        break;
                    }
                    case 5: {
                        this.increaseVolume();
                        break;
                    }
                    case 6: {
                        this.toggleEffects();
                        break;
                    }
                    case 7: {
                        this.toggleHints();
                        break;
                    }
                    case 8: {
                        this.hintsOn = RacingCanvas.showTurnHints;
                        this.refreshLabels();
                        this.game.releaseResources();
                        this.game.startRace(this.game.selectedTrack, false);
                        RacingCanvas.showMenu = (RacingCanvas.menuMode = false);
                        RacingCanvas.inGameView = true;
                        break;
                    }
                    case 9: {
                        this.confirmArmed = false;
                        this.enterState(9);
                        break;
                    }
                    case 10: {
                        this.confirmArmed = true;
                        this.enterState(9);
                        break;
                    }
                }
                return;
            }
            case 9: {
                switch (selectedIndex) {
                    case 1: {
                        // With confirmArmed set, confirming quits. Otherwise it releases the race,
                        // hides the menu and calls RacingCanvas.resumeFromMenu.
                        if (this.confirmArmed) {
                            this.game.quitGame();
                            return;
                        }
                        this.game.releaseResources();
                        this.visible = false;
                        RacingCanvas.resumeFromMenu();
                        return;
                    }
                    case 2: {
                        this.goBack();
                        break;
                    }
                }
                return;
            }
            case 23: {
                // A track opens car select only when unlockAll is set or the score meets its
                // unlock threshold.
                if (RacingCanvas.unlockAll || RacingCanvas.trackUnlockScore(this.slideIndex) <= RacingCanvas.totalScore) {
                    this.enterState(4);
                }
                return;
            }
            default: {}
        }
    }
    
    /**
     * Down key. For list states it moves the highlight with wrap-around. In state 10 it moves to
     * the next page, and in the text states it pushes the scroll forward.
     */
    public final void selectNext() {
        this.bobOffset = 0;
        this.bobDirection = 1;
        switch (this.state) {
            case 0:
            case 1:
            case 2:
            case 4:
            case 5:
            case 8:
            case 9:
            case 23: {
                // Repeat gate: moves are ignored while the canvas's holdTimer is running. A key
                // different from the last one arms a 500 ms hold, so the first press moves once
                // and then waits.
                if (this.game.holdTimer > 0) {
                    break;
                }
                if (this.game.prevKey != this.game.keyCode) {
                    this.game.holdTimer = 500;
                }
                ++this.cursorRow;
                ++this.selection[this.state];
                // Wraps past the end back to 1. Example: with itemTotal 6, selection 6 becomes 7
                // and then 1, and updateWindow scrolls firstVisible back to 1.
                if (this.selection[this.state] > this.itemTotal) {
                    this.selection[this.state] = 1;
                }
                if (this.cursorRow > this.itemTotal) {
                    this.cursorRow = 1;
                }
                this.updateWindow();
                break;
            }
            case 10: {
                ++this.pageIndex;
                if (this.pageIndex >= this.pageCount) {
                    this.pageIndex = this.pageCount - 1;
                    break;
                }
                break;
            }
            case 6:
            case 7: {
                // A one-tick push that update adds to scrollVelocity and then clears.
                this.scrollAccel = 1;
                this.arrowPressed[1] = 1;
                break;
            }
        }
        this.flashing = true;
        // flashTimer 2 keeps the arrow nudge for three painted frames before tickTimers clears it.
        this.flashTimer = 2;
    }
    
    /**
     * Up key, mirroring selectNext: wraps from 1 to itemTotal, moves to the previous page in state
     * 10, and pushes the scroll back in the text states.
     */
    public final void selectPrevious() {
        this.bobOffset = 0;
        this.bobDirection = 1;
        switch (this.state) {
            case 0:
            case 1:
            case 2:
            case 4:
            case 5:
            case 8:
            case 9:
            case 23: {
                if (this.game.holdTimer > 0) {
                    break;
                }
                if (this.game.prevKey != this.game.keyCode) {
                    this.game.holdTimer = 500;
                }
                --this.cursorRow;
                --this.selection[this.state];
                if (this.selection[this.state] < 1) {
                    this.selection[this.state] = this.itemTotal;
                }
                if (this.cursorRow < 1) {
                    this.cursorRow = this.itemTotal;
                }
                this.updateWindow();
                break;
            }
            case 10: {
                --this.pageIndex;
                if (this.pageIndex < 0) {
                    this.pageIndex = 0;
                    break;
                }
                break;
            }
            case 6:
            case 7: {
                this.scrollAccel = -1;
                this.arrowPressed[0] = 1;
                break;
            }
        }
        this.arrowDown = true;
        this.flashFrames = 2;
    }
    
    /**
     * Switches to screen n. this.state is assigned only after the per-state setup, so code in the
     * first switch still sees the old state. An exception anywhere is printed and leaves the
     * switch half done.
     */
    public final void enterState(final int n) {
        if (!this.game.isRunning && n != 8) {
            // When no race is running, entering any screen except the pause menu starts one on the
            // last found track, passing true as the second argument.
            this.game.startRace(RacingCanvas.trackFoundCount - 1, true);
        }
        if (n == 2) {
            RacingCanvas.playTrack(2);
        }
        // Opening the menu while it is hidden, except into 0 or 8, restarts music track 1.
        if (!this.visible && n != 0 && n != 8) {
            RacingCanvas.stopAll();
            RacingCanvas.playTrack(1);
        }
        this.visible = true;
        this.game.renderMenuBg = false;
        if (n != 23) {
            this.previewImage = null;
        }
        // Asks for garbage collection right after the preview image may have been dropped.
        System.gc();
        this.cursorRow = 1;
        switch (n) {
            case 4:
            case 23: {
                // Only car select (4) and track select (23) use the extra sprites. Every other
                // screen releases them.
                this.loadMenuSprites();
                break;
            }
            default: {
                this.releaseSprites();
                break;
            }
        }
        this.selection[n] = 1;
        try {
            switch (n) {
                case 1: {
                    this.confirmArmed = true;
                    this.ready = true;
                    // Entering the main menu always makes item 3 visible.
                    this.itemVisibility[n][3] = 1;
                    break;
                }
                case 2: {
                    RacingCanvas.playTrack(2);
                    this.game.startSeqActive = true;
                    this.ready = false;
                    this.game.initResultsLayout();
                    break;
                }
                case 0: {
                    this.ready = true;
                    this.selection[n] = 1;
                    if (!RacingCanvas.musicOn) {
                        // When music is off, item 2 starts highlighted so the sound choice matches
                        // the current setting.
                        this.selection[n] = 2;
                        break;
                    }
                    break;
                }
                case 9: {
                    this.selection[n] = 2;
                    break;
                }
                case 23: {
                    this.targetBars[0] = this.game.trackSizes[this.slideIndex << 1] * 100 / RacingCanvas.maxTrackWidth;
                    this.targetBars[1] = this.game.trackSizes[(this.slideIndex << 1) + 1] * 100 / RacingCanvas.maxTrackHeight;
                    // barValues start equal to their targets, so the bars appear full at once on
                    // entry. Only later car or track changes animate.
                    this.barValues[0] = this.targetBars[0];
                    this.barValues[1] = this.targetBars[1];
                    try {
                        this.previewImage = ImageLoader.loadImage("/ti0" + RacingCanvas.trackIds[this.slideIndex] + ".png");
                    }
                    catch (Exception ex) {}
                    this.ready = true;
                    break;
                }
                case 4: {
                    this.game.renderMenuBg = true;
                    this.ready = true;
                    this.targetBars[0] = this.game.getCarParam(this.index, 11) * 100 / RacingCanvas.maxTopSpeed;
                    this.targetBars[1] = this.game.getCarParam(this.index, 12) * 100 / RacingCanvas.maxGripStat;
                    this.targetBars[2] = this.game.getCarParam(this.index, 13) * 100 / RacingCanvas.maxNitroStat;
                    this.barValues[0] = this.targetBars[0];
                    this.barValues[1] = this.targetBars[1];
                    this.barValues[2] = this.targetBars[2];
                    break;
                }
                case 6: {
                    // Wraps the help text, already padded by buildText, to textRight and resets
                    // the scroll.
                    this.wrappedLines = ResourceUtil.wrapText(this.helpText, this.font, this.textRight, true);
                    this.resetScroll();
                    this.ready = true;
                    break;
                }
                case 7: {
                    this.wrappedLines = ResourceUtil.wrapText(this.creditsText, this.font, this.textRight, true);
                    this.resetScroll();
                    this.ready = true;
                    RacingCanvas.notifyTimer = 5000;
                    break;
                }
                case 10: {
                    this.ready = true;
                    break;
                }
                case 8: {
                    this.confirmArmed = false;
                    this.ready = false;
                    break;
                }
            }
            this.state = n;
            this.menuItems = this.strings[n];
            this.firstVisible = 1;
            // Only list screens recount rows and recompute the window. State 0 keeps the window
            // from the previous call.
            switch (this.state) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 8:
                case 9:
                case 23: {
                    this.countRows();
                    this.updateWindow();
                    break;
                }
            }
            // Labels are rewritten from the flags before the selection is clamped into
            // 1..itemTotal.
            this.refreshLabels();
            if (this.selection[this.state] > this.itemTotal) {
                this.selection[this.state] = this.itemTotal;
            }
            if (this.selection[this.state] < 1) {
                this.selection[this.state] = 1;
            }
            this.maxTextWidth = 0;
            for (int i = 0; i < this.menuItems.length; ++i) {
                try {
                    final int width = this.font.stringWidth(this.menuItems[i]);
                    if (width > this.maxTextWidth) {
                        this.maxTextWidth = width;
                    }
                }
                catch (Exception ex2) {}
            }
            switch (this.state) {
                // The options menu also measures the label rows 11 to 14 and the pause menu row
                // 14, so the width fits any label a toggle may write.
                case 5: {
                    for (int j = 11; j < 15; ++j) {
                        for (int k = 0; k < this.strings[j].length; ++k) {
                            final int a2 = this.font.stringWidth(this.strings[j][k]);
                            if (a2 > this.maxTextWidth) {
                                this.maxTextWidth = a2;
                            }
                        }
                    }
                    break;
                }
                case 8: {
                    for (int l = 14; l < 15; ++l) {
                        for (int n2 = 0; n2 < this.strings[l].length; ++n2) {
                            final int a3 = this.font.stringWidth(this.strings[l][n2]);
                            if (a3 > this.maxTextWidth) {
                                this.maxTextWidth = a3;
                            }
                        }
                    }
                    break;
                }
            }
            // textWidthLimit keeps the raw widest width minus 2. maxTextWidth is raised to at
            // least a quarter of the screen, grown by 25% and capped at the screen width. Example:
            // widest 100 on a 240 screen gives 125.
            this.textWidthLimit = this.maxTextWidth - 2;
            if (this.maxTextWidth < RacingCanvas.screenWidth / 4) {
                this.maxTextWidth = RacingCanvas.screenWidth / 4;
            }
            this.maxTextWidth += this.maxTextWidth >> 2;
            if (this.maxTextWidth > RacingCanvas.screenWidth) {
                this.maxTextWidth = RacingCanvas.screenWidth;
            }
        }
        catch (Exception ex3) {
            System.out.println("setMenu() - ERROR");
        }
    }
    
    private void setOptionText(final int n, final int n2) {
        // Writes strings[n][1 + n2] over the label of the highlighted item, found through
        // skipHidden.
        this.setText(this.state, this.skipHidden(this.selection[this.state]), this.strings[n][1 + n2]);
    }
    
    private void setText(final int n, final int n2, final String s) {
        // Rewrites the shared label table in place. menuItems refers to the same row, so the
        // change shows on the next paint.
        this.strings[n][n2] = s;
    }
    
    private void toggleAutoAccelerate() {
        RacingCanvas.autoAccelerate = !RacingCanvas.autoAccelerate;
        // strings[24] holds the on label at 1 and the off label at 2. Rows 11, 12 and 14 use the
        // same layout in the other toggles.
        this.setText(this.state, this.skipHidden(this.selection[this.state]), this.strings[24][RacingCanvas.autoAccelerate ? 1 : 2]);
    }
    
    private void nextLevel() {
        // Detail cycles 0, 1, 2, 0. The label comes from strings[22][option + 1], and
        // setupViewport applies the change. wrapLevel has the same body.
        ++this.option;
        if (this.option >= 3) {
            this.option = 0;
        }
        this.setOptionText(22, this.option);
        RacingCanvas.detailLevel = this.option;
        this.game.setupViewport();
    }
    
    private void toggleHints() {
        RacingCanvas.showTurnHints = (this.hintsOn = !this.hintsOn);
        this.setText(this.state, this.skipHidden(this.selection[this.state]), this.strings[14][this.hintsOn ? 1 : 2]);
    }
    
    private void toggleMusic() {
        RacingCanvas.musicOn = (this.musicOn = !this.musicOn);
        this.setText(this.state, this.skipHidden(this.selection[this.state]), this.strings[11][this.musicOn ? 1 : 2]);
        if (this.musicOn) {
            // Turning music on in the pause menu plays RacingCanvas.trackSeq. Anywhere else it
            // plays track 1.
            if (this.state != 8) {
                RacingCanvas.playTrack(1);
            }
            else {
                RacingCanvas.playTrack(RacingCanvas.trackSeq);
            }
        }
        else {
            RacingCanvas.stopAll();
        }
    }
    
    private void toggleEffects() {
        RacingCanvas.trialMode = (this.effectsOn = !this.effectsOn);
        this.setText(this.state, this.skipHidden(this.selection[this.state]), this.strings[12][this.effectsOn ? 1 : 2]);
        // Turning the effects option on also calls RacingCanvas.checkLicenseStatic.
        if (this.effectsOn) {
            RacingCanvas.checkLicenseStatic();
        }
    }
    
    /**
     * Drops the screen-specific sprites. Slots 1 and 4 and barImage are kept because every screen
     * draws sliders.
     */
    private void releaseSprites() {
        this.sprites[0] = null;
        this.sprites[2] = null;
        this.sprites[3] = null;
        this.sprites[5] = null;
        this.sprites[6] = null;
        this.sprites[7] = null;
        this.spritesLoaded = false;
    }
    
    private void countRows() {
        this.itemTotal = 0;
        // Starts at 1, so item 0 is never counted.
        for (int i = 1; i < this.itemVisibility[this.state].length; ++i) {
            if (this.itemVisibility[this.state][i] > 0) {
                ++this.itemTotal;
            }
        }
    }
    
    /**
     * Cycles detail downward, 0 wrapping to 2.
     */
    private void prevLevel() {
        --this.option;
        if (this.option < 0) {
            this.option = 2;
        }
        this.setOptionText(22, this.option);
        RacingCanvas.detailLevel = this.option;
        this.game.setupViewport();
    }
    
    private void wrapLevel() {
        ++this.option;
        if (this.option >= 3) {
            this.option = 0;
        }
        this.setOptionText(22, this.option);
        RacingCanvas.detailLevel = this.option;
        this.game.setupViewport();
    }
    
    public final void update() {
        try {
            if (this.scrollTimer > 0) {
                // The slide timer counts down in real frame time. When it runs out, slideDirection
                // returns to 0 and the arrow nudge ends.
                this.scrollTimer = (int)(this.scrollTimer - RacingCanvas.frameTimeMs);
                if (this.scrollTimer <= 0) {
                    this.slideDirection = 0;
                }
            }
            // Animation runs at most once per 50 ms. Example: with 20 ms frames, lastTick reads 0,
            // 20, 40 and 60, so the fourth frame animates and resets it.
            if (this.lastTick < 50L) {
                this.lastTick += RacingCanvas.frameTimeMs;
                return;
            }
            this.lastTick = 0L;
            // The bob starts at 0 and moves up. The first step hits 0 and flips direction, so the
            // offset swings between -bobLimit and 0.
            this.bobOffset += this.bobDirection * 2;
            if (this.bobOffset >= 0) {
                this.bobOffset = 0;
                this.bobDirection = -this.bobDirection;
            }
            if (this.bobOffset <= -this.bobLimit) {
                this.bobOffset = -this.bobLimit;
                this.bobDirection = -this.bobDirection;
            }
            if (this.state == 4 || this.state == 23) {
                int i = 0;
                // Each bar moves 4 points toward its target and stops exactly on it. Example: 30
                // to 50 takes five ticks.
                while (i < 3) {
                    if (this.barValues[i] < this.targetBars[i]) {
                        this.barValues[i] += 4;
                        if (this.barValues[i] > this.targetBars[i]) {
                            this.barValues[i] = this.targetBars[i];
                        }
                    }
                    if (this.barValues[i] > this.targetBars[i]) {
                        this.barValues[i] -= 4;
                        if (this.barValues[i] < this.targetBars[i]) {
                            this.barValues[i] = this.targetBars[i];
                        }
                    }
                    ++i;
                }
            }
            if (this.state == 6 || this.state == 7) {
                // A velocity that reaches 0 is bumped to ±1 in the push direction. It is then
                // clamped to ±7 and, with no push, eased one step per tick back toward 1, so the
                // text keeps drifting forward.
                this.scrollVelocity += this.scrollAccel;
                if (this.scrollVelocity == 0) {
                    if (this.scrollAccel < 0) {
                        this.scrollVelocity = -1;
                    }
                    if (this.scrollAccel >= 0) {
                        this.scrollVelocity = 1;
                    }
                }
                if (this.scrollVelocity > 7) {
                    this.scrollVelocity = 7;
                }
                if (this.scrollVelocity < -7) {
                    this.scrollVelocity = -7;
                }
                if (this.scrollAccel == 0) {
                    if (this.scrollVelocity > 1) {
                        --this.scrollVelocity;
                    }
                    if (this.scrollVelocity < 1) {
                        ++this.scrollVelocity;
                    }
                }
                this.scrollOffset += this.scrollVelocity;
                // Past the end of the text the offset wraps to 0. Scrolling back past the start
                // stops at 0.
                if (this.scrollOffset >= this.wrappedLines.length * this.font.getHeight()) {
                    this.scrollOffset = 0;
                }
                if (this.scrollOffset < 0) {
                    this.scrollOffset = 0;
                }
                this.scrollAccel = 0;
            }
        }
        catch (Exception ex) {
            System.out.println("Menu.updateMenu() - ERROR");
        }
    }
    
    private void increaseZoom() {
        this.game.menuNavLocked = true;
        ++RacingCanvas.zoomLevel;
        // zoomLevel is capped at 6 here. decreaseZoom applies no lower limit.
        if (RacingCanvas.zoomLevel > 6) {
            RacingCanvas.zoomLevel = 6;
        }
        this.game.setupViewport();
        RacingCanvas.inGameView = true;
    }
    
    private void decreaseZoom() {
        this.game.menuNavLocked = true;
        --RacingCanvas.zoomLevel;
        this.game.setupViewport();
        // Like increaseZoom, it reapplies the viewport and sets RacingCanvas.inGameView.
        RacingCanvas.inGameView = true;
    }
    
    private void decreaseVolume() {
        RacingCanvas.volume -= 10;
        // The volume moves in steps of 10 and stays within 10..100. The change is sent to the
        // player only while the musicOn flag is set.
        if (RacingCanvas.volume < 10) {
            RacingCanvas.volume = 10;
        }
        MusicPlayer.volume = RacingCanvas.volume;
        // The label is strings[20][6], a space, the volume and a percent sign.
        this.setText(this.state, this.skipHidden(this.selection[this.state]), new StringBuffer(String.valueOf(this.strings[20][6])).append(" ").append(RacingCanvas.volume).append("%").toString());
        if (RacingCanvas.musicOn) {
            MusicPlayer.applyVolume();
        }
    }
    
    private void increaseVolume() {
        RacingCanvas.volume += 10;
        // Caps at 100 to match decreaseVolume's floor of 10.
        if (RacingCanvas.volume > 100) {
            RacingCanvas.volume = 100;
        }
        MusicPlayer.volume = RacingCanvas.volume;
        this.setText(this.state, this.skipHidden(this.selection[this.state]), new StringBuffer(String.valueOf(this.strings[20][6])).append(" ").append(RacingCanvas.volume).append("%").toString());
        if (RacingCanvas.musicOn) {
            MusicPlayer.applyVolume();
        }
    }
    
    /**
     * Rewrites the option labels in both the options menu (5) and the pause menu (8), plus main
     * menu item 2, from the current flags, so both menus agree no matter where a setting changed.
     */
    private void refreshLabels() {
        this.setText(8, 4, this.strings[11][this.musicOn ? 1 : 2]);
        this.setText(8, 6, this.strings[12][this.effectsOn ? 1 : 2]);
        this.setText(8, 2, this.strings[22][this.option + 1]);
        this.setText(8, 7, this.strings[14][this.hintsOn ? 1 : 2]);
        this.setText(5, 1, this.strings[11][this.musicOn ? 1 : 2]);
        this.setText(5, 5, this.strings[12][this.effectsOn ? 1 : 2]);
        this.setText(5, 6, this.strings[14][this.hintsOn ? 1 : 2]);
        this.setText(5, 3, this.strings[22][this.option + 1]);
        this.setText(5, 2, new StringBuffer(String.valueOf(this.strings[20][6])).append(" ").append(RacingCanvas.volume).append("%").toString());
        this.setText(8, 5, new StringBuffer(String.valueOf(this.strings[20][6])).append(" ").append(RacingCanvas.volume).append("%").toString());
        this.setText(1, 2, this.strings[24][RacingCanvas.autoAccelerate ? 1 : 2]);
        // When RacingCanvas.checkDisabled is set, the effects item is hidden in both menus. Those
        // are the same indices the effects labels are written to above.
        if (RacingCanvas.checkDisabled) {
            this.itemVisibility[8][6] = 0;
        }
        if (RacingCanvas.checkDisabled) {
            this.itemVisibility[5][5] = 0;
        }
    }
    
    private void tickTimers() {
        // Each timer counts down once per paint and clears its flag once it drops below 0.
        if (this.arrowDown) {
            --this.flashFrames;
            if (this.flashFrames < 0) {
                this.arrowDown = false;
            }
        }
        if (this.flashing) {
            --this.flashTimer;
            if (this.flashTimer < 0) {
                this.flashing = false;
            }
        }
    }
    
    /**
     * Sizes the visible window of list rows and scrolls firstVisible so the highlighted row stays
     * inside it.
     */
    private void updateWindow() {
        int n = 0;
        for (int i = 0; i < this.itemVisibility[this.state].length; ++i) {
            if (this.itemVisibility[this.state][i] > 0) {
                ++n;
            }
        }
        this.hasScrollbar = false;
        // Up to rowLimit items are all shown. Above that, the window shrinks to visibleRows
        // (visibleRowsAlt in the pause menu) and the scroll arrows appear. Example: rowLimit 5 and
        // 6 items give a 4-row window.
        if (n > this.rowLimit) {
            if (this.state == 8 && n < this.visibleRowsAlt) {
                this.visibleCount = n;
            }
            else {
                this.visibleCount = ((this.state == 8) ? this.visibleRowsAlt : this.visibleRows);
                this.hasScrollbar = true;
            }
        }
        else {
            this.visibleCount = n;
        }
        // Moves the window only as far as needed. Example: a 4-row window at firstVisible 1 with
        // selection 6 moves to firstVisible 3, showing rows 3 to 6.
        if (this.selection[this.state] > this.firstVisible + this.visibleCount - 1) {
            while (this.selection[this.state] > this.firstVisible + this.visibleCount - 1) {
                ++this.firstVisible;
            }
        }
        if (this.selection[this.state] < this.firstVisible) {
            while (this.selection[this.state] < this.firstVisible) {
                --this.firstVisible;
            }
        }
    }
}
