/*
 * Checks start-up, the saved settings record, and the math, text-wrapping and sprite-loading
 * helpers beneath them, driving the game through Phone. start() boots the game once for the class.
 * mainMenu() then runs before every test, so each test begins at the main menu. All tests share
 * static RacingCanvas state and the CONFIG store, so one test's save is overwritten by the next
 * test's load.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Start-up, the settings record, and the math, text and sprite rules it rests on. */
public class SettingsTest {
    /**
     * Record store name passed both to saveConfig/loadConfig and to ResourceUtil's raw record
     * reads and writes.
     */
    static final String CONFIG = "RACING3D_CFG";

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Before
    public void mainMenu() throws Exception {
        // Puts the menu back in state 1 and lets two frames pass, so the keys a test types start
        // from the main menu and not where the last test left off.
        RacingCanvas.menuScreen.enterState(1);
        Phone.frames(2);
    }

    @Test
    public void startUpLoadsAndShowsTheMenuTexts() throws Exception {
        assertEquals(2, RacingCanvas.trackFoundCount);
        assertEquals(2, Phone.game.carCount);
        assertEquals("Play", RacingCanvas.menuScreen.menuItems[1]);
        Phone.paint();
        assertTrue("the menu panel is drawn", Phone.pixel(1, 1) != Phone.pixel(1, RacingCanvas.screenHeight - 2));
    }

    @Test
    public void aChangedSettingIsReadBackAfterANewStart() throws Exception {
        Phone.keys("2222");             // up to Options (row 3 of 6, wrapping)
        Phone.key('5');
        assertEquals(5, RacingCanvas.menuScreen.state);
        // The Vibration option flips RacingCanvas.trialMode, so the value before the key press is
        // kept to check the inversion.
        boolean vibration = RacingCanvas.trialMode;
        Phone.keys("8888");             // down to Vibration
        Phone.key('5');
        assertEquals(!vibration, RacingCanvas.trialMode);
        Phone.call("saveConfig", CONFIG);
        // Restoring the old value in memory before the restart proves that the flipped value read
        // afterwards came from the record that saveConfig wrote.
        RacingCanvas.trialMode = vibration;
        Phone.restart();
        assertEquals(!vibration, RacingCanvas.trialMode);
    }

    @Test
    public void aMissingOrForeignRecordFallsBackToTheDefaults() throws Exception {
        RacingCanvas.totalScore = 70;
        // A record the loader treats as foreign: loadConfig resets totalScore to 0 and rewrites
        // the store, after which its first int reads 259.
        ResourceUtil.writeRecord(CONFIG, new byte[] {0, 0, 1, 2, 1, 1, 1, 1});
        Phone.call("loadConfig", CONFIG);
        assertEquals(0, RacingCanvas.totalScore);
        assertEquals(259, ResourceUtil.readInt(ResourceUtil.readRecord(CONFIG), 0));

        // A store that does not exist reads as null; loading from it sets detailLevel to 1 and
        // creates the record, whose int at offset 8 then holds that 1.
        assertNull(ResourceUtil.readRecord("NO_SUCH_STORE"));
        RacingCanvas.detailLevel = 0;
        Phone.call("loadConfig", "NO_SUCH_STORE");
        assertEquals(1, RacingCanvas.detailLevel);
        assertEquals(1, ResourceUtil.readInt(ResourceUtil.readRecord("NO_SUCH_STORE"), 8));
    }

    @Test
    public void mathRules() {
        // Values are fixed point scaled by 4096: 4096 (1.0) gives 4096, 16384 (4.0) gives 2048
        // (0.5), and 0 gives 0 rather than a division by zero.
        assertEquals(4096, MathUtil.invSqrtFixed(4096));
        assertEquals(2048, MathUtil.invSqrtFixed(16384));
        assertEquals(0, MathUtil.invSqrtFixed(0));
        assertEquals(0.5F, MathUtil.invSqrt(4.0F), 1e-6F);
        assertEquals(0.0F, MathUtil.invSqrt(0.0F), 0.0F);
        // div keeps the 4096 scale: 2.0 / 1.0 gives 8192, -1.0 / 2.0 gives -2048, and 256.0 / 1.0
        // comes back as 1 << 20 without overflowing.
        assertEquals(8192, MathUtil.div(8192, 4096));
        assertEquals(-2048, MathUtil.div(-4096, 8192));
        assertEquals(1 << 20, MathUtil.div(1 << 20, 4096));
        // The tables are indexed by whole degrees up to 360 at least, with the fixed tables scaled
        // by 4096.
        assertEquals(0, MathUtil.sinFixed[0]);
        assertEquals(4096, MathUtil.sinFixed[90]);
        assertEquals(0, MathUtil.cosFixed[90]);
        assertEquals(4096, MathUtil.cosFixed[360]);
        assertEquals(0.0F, MathUtil.sinFloat[360], 1e-6F);
        // angleOf acts as an arccosine here: 0 gives π/2, 0.5 gives π/3 and -1 gives π.
        assertEquals(1.5707964F, MathUtil.angleOf(0.0F), 1e-4F);
        assertEquals(1.0471976F, MathUtil.angleOf(0.5F), 1e-3F);
        assertEquals(3.1415927F, MathUtil.angleOf(-1.0F), 1e-6F);
    }

    @Test
    public void textWrapsToTheWidthAndAtEachLineEnd() {
        BitmapFont font = BitmapFont.getInstance();
        int width = font.stringWidth("four five");
        // The width is exactly that of "four five", so that pair just fits. "\r\r" leaves one
        // empty line before "seven", and "\n" breaks before "eight".
        String[] lines = ResourceUtil.wrapText("one two three four five six\r\rseven\neight", font, width, true);
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], font.stringWidth(lines[i]) <= width);
        }
        assertEquals("seven", lines[lines.length - 2]);
        assertEquals("", lines[lines.length - 3]);
        assertEquals("eight", lines[lines.length - 1]);
        assertEquals("one two", lines[0]);
        // Two leading "\r" give two empty lines before the text.
        assertArrayEquals(new String[] {"", "", "x"}, ResourceUtil.wrapText("\r\rx", font, width, true));
    }

    @Test
    public void spriteSheetsSplitIntoFrames() {
        int[][] rects = new int[3][6];
        javax.microedition.lcdui.Image[] images = new javax.microedition.lcdui.Image[3];
        // Each call fills one slot of images and rects; a sheet with no file leaves its image
        // null.
        ResourceUtil.loadSprite(images, rects, 0, "m11");
        ResourceUtil.loadSprite(images, rects, 1, "m16");
        ResourceUtil.loadSprite(images, rects, 2, "missing");
        assertNull(images[2]);
        // fillSizes writes width and height into entries 0 and 1 and keeps entries 4 and 5 as set
        // here: "m11" gives 8 by 18 and "m16" gives 16 by 16.
        rects[0][4] = 2;
        rects[0][5] = 4;
        ResourceUtil.fillSizes(rects, 0, 2);
        assertArrayEquals(new int[] {8, 18, 0, 0, 2, 4}, rects[0]);
        assertArrayEquals(new int[] {16, 16, 0, 0, 0, 0}, rects[1]);
        assertFalse(ResourceUtil.resources.exists("/missing.png"));
    }
}
