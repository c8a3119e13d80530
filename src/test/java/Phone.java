import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: boots MicroEmulator's J2SE device without a window, then runs the game from behind
 * the licence check: the calls RacingCanvas.run() makes before the check and after it, one loop
 * pass per frame, painting into an Image.
 */
final class Phone {
    /**
     * A fixed frame makes runs repeatable: timers lose 80 each frame and dt is 0.08 s.
     */
    static final int FRAME_MS = 80;
    static RacingCanvas game;
    static Image screen;

    /** The MIDlet the device starts when a test drives the game itself. */
    public static final class Host extends MIDlet {
        protected void startApp() {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }

    /** Boots the device running the MIDlet class. */
    static void boot(String midlet) {
        // The MIDlet is loaded with the system class loader, so the game and the tests use the
        // same classes and statics.
        Headless.main(new String[] {"--usesystemclassloader", midlet});
    }

    /** Boots the device and starts the game behind the licence check, at the sound prompt. */
    static RacingCanvas start() throws Exception {
        boot("Phone$Host");
        game = new RacingCanvas();
        // The canvas is made current on the booted MIDlet's display before the first frame.
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent(game);
        screen = Image.createImage(RacingCanvas.screenWidth, RacingCanvas.screenHeight);
        restart();
        return game;
    }

    /** What run() does before the licence check, then after it until the first frame. */
    static void restart() throws Exception {
        ResourceUtil.open();
        MathUtil.init();
        call("loadConfig", "RACING3D_CFG");
        call("loadTracks");
        // With loaded false and splashReady true, the first frame calls initRace once.
        game.loaded = false;
        RacingCanvas.textRenderer = BitmapFont.getInstance();
        RacingCanvas.menuStrings = ResourceUtil.loadStrings("menu");
        game.splashReady = true;
        game.running = true;
        frames(1);
    }

    /** One pass of run()'s loop, with a fixed frame time; returns the painted screen. */
    static Image frame() throws Exception {
        RacingCanvas g = game;
        if (!g.loaded && g.splashReady) {
            call("initRace");
            g.loaded = true;
        }
        if (g.running) {
            // A key is handled on the frame it goes down, and again while it is held; keyDown is
            // cleared after each pass.
            if (g.keyCode != 0 && (g.keyDown || g.keyPressed)) {
                call("handleInputFrame");
                g.keyDown = false;
            }
            // The key state resets when no key is down or another key has replaced the last one,
            // and the hold starts over.
            if (g.keyCode == 0 || g.prevKey != 0 && g.prevKey != g.keyCode) {
                call("resetKeys");
                g.holdTimer = 0;
            }
            if (g.loaded) {
                if (RacingCanvas.menuMode) {
                    RacingCanvas.menuScreen.update();
                }
                if (g.raceActive) {
                    // The camera follows only during a race; at 0 it holds still.
                    RacingCanvas.cameraLerp = RacingCanvas.dt;
                    call("updateFrame", new Float(RacingCanvas.dt));
                } else {
                    RacingCanvas.cameraLerp = 0.0F;
                }
                if (g.renderMenuBg) {
                    // At 45 degrees a second the wheel turns 3.6 degrees per 80 ms frame.
                    g.wheelAngle += 45.0F * RacingCanvas.dt;
                }
                if (g.startSeqActive) {
                    call("updateStartSeq");
                }
                if (RacingCanvas.menuTimer > 0) {
                    RacingCanvas.menuTimer -= FRAME_MS;
                }
                if (RacingCanvas.notifyTimer > 0) {
                    RacingCanvas.notifyTimer -= FRAME_MS;
                }
                if (g.holdTimer > 0) {
                    g.holdTimer -= FRAME_MS;
                }
            }
            paint();
        }
        // These are set after the pass, so the first frame runs with whatever dt the game had, and
        // every later frame uses 0.08.
        RacingCanvas.frameTimeMs = FRAME_MS;
        RacingCanvas.dt = FRAME_MS * 0.001F;
        return screen;
    }

    static void frames(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    static Image paint() {
        Graphics g = screen.getGraphics();
        // The clip is reset because paint may leave a smaller one set.
        g.setClip(0, 0, screen.getWidth(), screen.getHeight());
        game.paint(g);
        return screen;
    }

    /** A key pressed for one frame and released, as the player types it. */
    static void key(int code) throws Exception {
        // One frame with the key down, then two after release, so the next key is seen as a new
        // press.
        game.keyPressed(code);
        frame();
        game.keyReleased(code);
        frames(2);
    }

    static void keys(String digits) throws Exception {
        for (int i = 0; i < digits.length(); i++) {
            key(digits.charAt(i));
        }
    }

    /** Holds 4 or 6 while the next waypoint lies to that side of the player's car, as a player steers. */
    static void steer() {
        Car car = game.playerCar;
        TrackLoader track = RacingCanvas.trackData;
        // After the last waypoint the next one is waypoint 0.
        int target = (car.trackIndex + 1) % track.pointCount;
        long dx = track.points[0][target] - car.posX;
        long dz = track.points[1][target] - car.posZ;
        // The cross product over the distance gives the signed sideways offset; max(1) covers a
        // car standing on the waypoint. 300 is the dead band.
        long side = (dx * car.dirZ - dz * car.dirX) / Math.max(1L, (long) Math.sqrt((double) (dx * dx + dz * dz)));
        game.keyReleased(side > 300 ? '6' : '4');
        if (Math.abs(side) > 300) {
            game.keyPressed(side > 0 ? '4' : '6');
        }
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is dropped so colours compare as 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    /** Calls a private RacingCanvas method as run() does. */
    static Object call(String name, Object... args) throws Exception {
        for (Method method : RacingCanvas.class.getDeclaredMethods()) {
            // Methods are matched by name and argument count only, and the first match found is
            // called.
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                return method.invoke(game, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
