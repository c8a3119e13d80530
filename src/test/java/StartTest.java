import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The plain start: splash, the licence check without its property, a key ends the MIDlet. */
public class StartTest {

    @Test
    public void startStopsAtTheLicenceScreenAndAKeyEndsTheMidlet() throws Exception {
        Phone.boot("NET_Lizard");
        // The MIDlet runs its loop on its own thread, so the licence screen is polled for up to 30
        // seconds.
        long deadline = System.currentTimeMillis() + 30000;
        while ((RacingCanvas.instance == null || !RacingCanvas.instance.restartFlag) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        RacingCanvas game = RacingCanvas.instance;
        assertTrue("the licence screen is shown", game.restartFlag);
        // Without a Specification property, the NON-LICENSED screen is the expected outcome.
        assertEquals(null, NET_Lizard.midlet.getAppProperty("Specification"));

        Image screen = Image.createImage(RacingCanvas.screenWidth, RacingCanvas.screenHeight);
        game.paint(screen.getGraphics());
        int[] band = new int[1];
        screen.getRGB(band, 0, 1, 0, RacingCanvas.screenHeight / 2, 1, 1);
        // Alpha is masked off, so only the RGB of the middle-row pixel is compared.
        assertEquals("the red band of the NON-LICENSED notice", 0xE60000, band[0] & 0xFFFFFF);

        // run() clears keyCode after setting restartFlag, just before it waits: a key pressed in
        // between is lost, so the player's press is repeated until the loop has taken one
        for (int i = 0; i < 50 && game.gameThread.isAlive(); i++) {
            game.keyPressed(Canvas.KEY_NUM5);
            game.gameThread.join(100);
        }
        assertFalse("the game loop ended", game.gameThread.isAlive());
        // A destroyed MIDlet is no longer current.
        assertNotSame("the MIDlet was destroyed", NET_Lizard.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
