import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Every screen driven by the keys handleInput reads: 2/8 up and down, 4/6 left and right, 5 select, # back. */
public class MenuTest {
    /**
     * The device boots once per class, so every test shares this game and menu; mainMenu puts back
     * what the previous test changed.
     */
    static RacingCanvas game;
    static Menu menu;

    @BeforeClass
    public static void start() throws Exception {
        game = Phone.start();
        menu = RacingCanvas.menuScreen;
    }

    @Before
    public void mainMenu() throws Exception {
        menu = RacingCanvas.menuScreen;
        // Both flags are set so the frame loop updates and paints the menu, and the race view
        // stays off.
        RacingCanvas.showMenu = RacingCanvas.menuMode = true;
        RacingCanvas.inGameView = false;
        // State 1 is the main menu; with score 0 and unlockAll off, every track and car after the
        // first stays locked.
        menu.enterState(1);
        RacingCanvas.totalScore = 0;
        RacingCanvas.unlockAll = false;
        game.sceneReady = true;
    }

    /** Moves down to the visible row and selects it. */
    static void choose(int row) throws Exception {
        // Capped at 12 presses, so a row that is never reached fails the assert below instead of
        // looping for ever.
        for (int i = 0; i < 12 && menu.selection[menu.state] != row; i++) {
            Phone.key('8');
        }
        assertEquals(row, menu.selection[menu.state]);
        Phone.key('5');
    }

    /** Frames until the camera has spun round the grid, when the race keys work. */
    static void spin() throws Exception {
        for (int i = 0; i < 200 && game.cameraSpin; i++) {
            Phone.frame();
        }
    }

    @Test
    public void soundPromptThenTheMainMenuRows() throws Exception {
        // Entering state 0 directly shows the sound prompt the first start shows.
        menu.enterState(0);                          // as at the first start
        assertTrue("the demo race runs behind the menus", game.isDemo && game.isRunning);
        // Read before any menu key, so the end can show the demo car went on moving behind the
        // menus.
        int index = game.playerCar.trackIndex;
        choose(2);                                   // sound off
        assertFalse(RacingCanvas.musicOn);
        assertEquals(1, menu.state);
        // Up from row 1 wraps to row 6, and four more presses reach row 2; the window scrolls so
        // that row 2 is its first visible row.
        Phone.keys("22222");                         // up to the last row, then back to row 2
        assertEquals(2, menu.firstVisible);
        Phone.key('5');                              // auto-accelerate
        assertFalse(RacingCanvas.autoAccelerate);
        // The label changes with the setting, and the row below keeps its own text.
        assertEquals("Auto-accelerate: off", menu.strings[1][2]);
        assertEquals("Options", menu.strings[1][3]);
        choose(3);
        assertEquals(5, menu.state);
        Phone.key('#');
        assertEquals(1, menu.state);
        choose(4);
        assertEquals(6, menu.state);
        Phone.key('#');
        choose(5);
        assertEquals(7, menu.state);
        Phone.key('5');                              // on the about screen # starts a code
        assertEquals(1, menu.state);
        choose(6);
        assertEquals(9, menu.state);
        // On the quit screen (state 9) row 1 is yes. Phone.frame does not check sceneReady, so the
        // frames after it still move the demo car.
        choose(1);                                   // yes: the game loop ends
        assertFalse(game.sceneReady);
        Phone.frames(40);
        assertTrue(game.playerCar.trackIndex != index);
    }

    @Test
    public void trackAndCarSelectBrowseAndLockByScore() throws Exception {
        choose(1);
        assertEquals(23, menu.state);
        Phone.key('6');
        assertEquals(1, menu.slideIndex);
        // The bar shows track 2's size as a percentage of the widest: a size of 60 against a
        // widest of 120 gives 50.
        assertEquals(game.trackSizes[2] * 100 / RacingCanvas.maxTrackWidth, menu.targetBars[0]);
        Phone.key('5');
        assertEquals("track 2 is locked at score 0", 23, menu.state);
        Phone.key('4');
        Phone.key('5');
        assertEquals(4, menu.state);
        Phone.key('6');
        // The index is read 20 frames after the key, once the change to the second car has had
        // time to settle.
        Phone.frames(20);
        assertEquals(1, menu.index);
        // Car parameter 11 is shown as a percentage of maxTopSpeed.
        assertEquals(menu.game.getCarParam(1, 11) * 100 / RacingCanvas.maxTopSpeed, menu.targetBars[0]);
        Phone.key('5');
        assertEquals("car 2 is locked at score 0", 4, menu.state);
        // 25 is the second car's unlock score (see carUnlockScore below), so the same key now
        // starts the race.
        RacingCanvas.totalScore = 25;
        Phone.key('5');
        assertFalse("the race starts", RacingCanvas.menuMode);
        assertEquals(1, game.playerCar.model);
    }

    @Test
    public void theAboutScreenCodesUnlockAllAndShowTheDebugFigures() throws Exception {
        choose(5);
        assertEquals(7, menu.state);
        boolean shown = RacingCanvas.debugShow;
        // # starts a code on the about screen, and the two digits after it pick the code.
        Phone.keys("#21");
        assertEquals(!shown, RacingCanvas.debugShow);
        assertEquals("each code goes back to the main menu", 1, menu.state);
        choose(5);
        Phone.keys("#25");
        assertTrue(RacingCanvas.unlockAll);
        choose(1);
        // Track 2, locked at score 0 in the other tests, now opens car select.
        Phone.key('6');
        Phone.key('5');
        assertEquals("all unlocked", 4, menu.state);
    }

    @Test
    public void optionsChangeEachSettingWithinItsBounds() throws Exception {
        choose(3);
        boolean music = RacingCanvas.musicOn;
        choose(1);
        assertEquals(!music, RacingCanvas.musicOn);
        assertEquals(music ? "Music: off" : "Music: on", menu.strings[5][1]);
        // One step from 90 reaches the top. Twelve presses of 4 from 100 are more than the nine
        // steps down to 10, so they show the lower bound holds.
        RacingCanvas.volume = 90;
        choose(2);
        assertEquals(100, RacingCanvas.volume);
        Phone.key('6');
        assertEquals("the volume stops at 100", 100, MusicPlayer.volume);
        for (int i = 0; i < 12; i++) {
            Phone.key('4');
        }
        assertEquals("and at 10", 10, RacingCanvas.volume);
        assertEquals("Volume 10%", menu.strings[5][2]);
        // On this screen option mirrors the detail level, so both are set. Selecting at 2 wraps to
        // 0, and 4 steps back to 2.
        RacingCanvas.detailLevel = menu.option = 2;
        choose(3);
        assertEquals(0, RacingCanvas.detailLevel);
        assertTrue(RacingCanvas.lowDetail);
        assertEquals("Level: low", menu.strings[5][3]);
        Phone.key('4');
        assertEquals(2, RacingCanvas.detailLevel);
        Phone.key('8');
        assertEquals(4, menu.selection[5]);          // view size: 4 shrinks the view, 6 grows it
        // Eight presses each way are more than the range 0 to 6, so both bounds are shown to hold.
        for (int i = 0; i < 8; i++) {
            Phone.key('4');
        }
        assertEquals("the view size stops at 6", 6, RacingCanvas.zoomLevel);
        assertTrue(RacingCanvas.viewWidth < RacingCanvas.screenWidth);
        for (int i = 0; i < 8; i++) {
            Phone.key('6');
        }
        assertEquals("and at 0", 0, RacingCanvas.zoomLevel);
        assertEquals(RacingCanvas.screenWidth, RacingCanvas.viewWidth);
    }

    /** Where the racers stand, sorted: a new race puts its cars on the grid by rank, not by index. */
    static long[] positions() {
        long[] positions = new long[game.racers.length];
        for (int i = 0; i < positions.length; i++) {
            // X goes in the high 32 bits, and Z is masked so that a negative Z does not
            // sign-extend over X. Sorting makes the comparison ignore which car stands where.
            positions[i] = (long) game.racers[i].posX << 32 | game.racers[i].posZ & 0xFFFFFFFFL;
        }
        Arrays.sort(positions);
        return positions;
    }

    @Test
    public void thePauseMenuResumesRestartsAndLeaves() throws Exception {
        choose(1);
        choose(1);
        choose(1);                                   // car select: the race
        long[] grid = positions();
        Phone.key('2');
        spin();
        // Pressed and released directly rather than through Phone.key, so the key stays down for
        // 20 frames and the cars leave the grid before the pause.
        game.keyPressed('2');
        Phone.frames(20);
        game.keyReleased('2');
        Phone.key('#');
        assertEquals(8, menu.state);
        long[] paused = positions();
        Phone.frames(10);
        assertArrayEquals("the race stands while paused", paused, positions());
        choose(1);                                   // resume
        assertFalse(RacingCanvas.menuMode);
        Phone.frames(10);
        assertFalse("the race runs on", Arrays.equals(paused, positions()));
        Phone.key('#');
        boolean music = RacingCanvas.musicOn;
        // The pause menu has more rows than fit, so the last row scrolls the window to row 4.
        Phone.keys("2222222");                       // up to the last row, then back to music
        assertEquals(4, menu.firstVisible);
        Phone.key('5');
        assertEquals(!music, RacingCanvas.musicOn);
        assertEquals(music ? "Music: off" : "Music: on", menu.strings[8][4]);
        assertTrue(menu.strings[8][7].startsWith("Hints"));
        choose(8);                                   // restart
        assertFalse(RacingCanvas.menuMode);
        assertFalse(game.isDemo);
        assertArrayEquals("the cars are back on the grid", grid, positions());
        Phone.key('2');
        spin();
        Phone.key('#');
        // Row 9 asks first: the quit screen (state 9) comes up, and its row 1 goes back to the
        // main menu.
        choose(9);                                   // main menu, confirmed
        assertEquals(9, menu.state);
        choose(1);
        assertEquals(1, menu.state);
        assertTrue(RacingCanvas.menuMode);
        assertTrue("the demo race runs behind it", game.isDemo && game.isRunning);
        long[] demo = positions();
        spin();
        Phone.frames(10);
        assertEquals(1, menu.state);
        assertFalse(Arrays.equals(demo, positions()));
    }

    @Test
    public void helpAndAboutScrollTheirText() throws Exception {
        choose(4);
        assertEquals(6, menu.state);
        for (int i = 0; i < menu.wrappedLines.length; i++) {
            // Every wrapped line fits within textRight at the bitmap font's widths.
            assertTrue(BitmapFont.getInstance().stringWidth(menu.wrappedLines[i]) <= menu.textRight);
        }
        int offset = menu.scrollOffset;
        Phone.frames(10);
        assertTrue(menu.scrollOffset > offset);
        offset = menu.scrollOffset;
        // Held 8 over 15 frames has to move the text more than 15 in all, more than one a frame.
        for (int i = 0; i < 5; i++) {
            game.keyPressed('8');
            Phone.frames(3);
        }
        game.keyReleased('8');
        assertTrue("8 speeds it up", menu.scrollVelocity > 1);
        assertTrue(menu.scrollOffset > offset + 15);
    }

    @Test
    public void theResultsLeadBackToTheMenusOrOnToTheNextTrack() throws Exception {
        choose(1);
        choose(1);
        choose(1);
        // The results are entered directly, and the flags are set as mainMenu sets them so the
        // keys reach the menu.
        menu.enterState(2);
        RacingCanvas.showMenu = RacingCanvas.menuMode = true;
        // # goes on to the next track; at score 0 track 2 is locked, so track 1 runs again.
        Phone.key('#');
        assertFalse("on to the next track, locked: the same again", RacingCanvas.menuMode);
        assertEquals(0, game.selectedTrack);
        menu.enterState(2);
        RacingCanvas.showMenu = RacingCanvas.menuMode = true;
        RacingCanvas.totalScore = 30;
        Phone.key('#');
        assertEquals(1, game.selectedTrack);
        menu.enterState(2);
        RacingCanvas.showMenu = RacingCanvas.menuMode = true;
        // 5 on the results goes back to track select with the demo race behind it.
        Phone.key('5');
        assertEquals(23, menu.state);
        assertTrue(game.isDemo);
    }

    @Test
    public void musicFollowsTheSettingAndACrashVibratesWhenVibrationIsOn() throws Exception {
        choose(3);
        if (!RacingCanvas.musicOn) {
            choose(1);
        }
        assertTrue(RacingCanvas.musicOn);
        assertEquals("the menu track loops", 1, MusicPlayer.loopTrack);
        RacingCanvas.playTrack(RacingCanvas.trackSeq);
        assertEquals(RacingCanvas.trackSeq, MusicPlayer.loopTrack);
        assertEquals(RacingCanvas.volume, MusicPlayer.volume);

        RacingCanvas.trialMode = false;
        // With trialMode false checkLicenseStatic leaves nextVibrateTime at 0; with it true it
        // sets a later time.
        MusicPlayer.nextVibrateTime = 0;
        RacingCanvas.checkLicenseStatic();
        assertEquals(0, MusicPlayer.nextVibrateTime);
        RacingCanvas.trialMode = true;
        RacingCanvas.checkLicenseStatic();
        assertTrue(MusicPlayer.nextVibrateTime > 0);
    }

    @Test
    public void rowsWrapRoundAndHiddenRowsAreSkipped() throws Exception {
        Phone.key('2');
        assertEquals("up from the first row wraps to the last", 6, menu.selection[1]);
        Phone.key('8');
        assertEquals(1, menu.selection[1]);
        assertEquals(6, menu.itemTotal);
        // The menu object is shared by every test, so the hidden row is shown again in finally
        // even when an assert fails.
        menu.itemVisibility[5][5] = 0;
        try {
            choose(3);
            assertEquals(6, menu.itemTotal);
            boolean hints = RacingCanvas.showTurnHints;
            boolean vibration = RacingCanvas.trialMode;
            choose(5);                               // vibration is hidden: row 5 is hints
            assertEquals(!hints, RacingCanvas.showTurnHints);
            assertEquals(vibration, RacingCanvas.trialMode);
        } finally {
            menu.itemVisibility[5][5] = 1;
        }
        // Cars unlock every 25 points: car n at 25 × n.
        assertEquals(0, RacingCanvas.carUnlockScore(0));
        assertEquals(25, RacingCanvas.carUnlockScore(1));
        assertEquals(50, RacingCanvas.carUnlockScore(2));
    }
}
