import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.m3g.CompositingMode;

import org.junit.BeforeClass;
import org.junit.Test;

/** The 3D layer: a race's frames, the menus' 3D views and the model files. */
public class RenderTest {
    static RacingCanvas game;

    @BeforeClass
    public static void start() throws Exception {
        game = Phone.start();
    }

    static void race() throws Exception {
        RacingCanvas.menuMode = RacingCanvas.showMenu = true;
        RacingCanvas.menuScreen.enterState(4);
        Phone.key('5');
        Phone.key('2');
    }

    @Test
    public void menusAndRacesPaintTheir3DViewsAgainAfterAReload() throws Exception {
        RacingCanvas.menuScreen.enterState(4);          // car select: the turning car
        float angle = game.wheelAngle;
        Phone.frames(5);
        // On car select the wheel angle turns every frame.
        assertTrue(game.wheelAngle != angle);

        race();
        for (int frame = 0; frame < 40; frame++) {
            Phone.steer();
            Phone.frame();
            assertTrue(game.drawnCars > 3);
        }
        // The view is centred vertically, and the probe is 8 rows into its sky.
        int skyRow = (RacingCanvas.screenHeight - RacingCanvas.viewHeight >> 1) + 8;
        assertEquals("sky", 0x606060, Phone.pixel(RacingCanvas.screenWidth / 2, skyRow));
        // After a reload the count is still 6, so the textures are not added twice.
        assertEquals(6, Renderer3D.textures.size());

        RacingCanvas.menuScreen.enterState(2);          // results: the ranked cars drive in
        int offset = game.rowOffsets[0];
        Phone.frames(10);
        // The results cars drive in as rowOffsets shrink.
        assertTrue(game.rowOffsets[0] < offset);

        race();                                          // a new race after releaseResources
        assertTrue(game.isRunning);
        assertEquals(6, Renderer3D.textures.size());
        // 17 meshes: 1 underlay, 12 solid and 4 blended.
        assertEquals(17, game.trackMeshes.length);
    }

    @Test
    public void trackMeshesCarryTheirBoundsAndSortIntoTheThreeKinds() throws Exception {
        race();
        assertEquals(1, game.underlayMeshes.length);
        assertEquals(12, game.solidMeshes.length);
        assertEquals(4, game.blendedMeshes.length);
        for (int i = 0; i < 4; i++) {
            assertEquals(CompositingMode.ALPHA, game.blendedMeshes[i].appearance.getCompositingMode().getBlending());
        }
        OverlayMesh banner = Renderer3D.loadMeshes("track01")[13];   // the banner at x 0, z -18
        assertEquals(0.0F, banner.centerX, 1e-4F);
        assertEquals(-18.0F, banner.centerZ, 1e-4F);
        assertEquals(2.828F, banner.radius, 1e-2F);
        // In 12-bit fixed point z = -18 is -73728.
        assertEquals(-18 * 4096, banner.centerZFixed);
        assertEquals(0, banner.centerXFixed);
        assertTrue(Renderer3D.loadMeshes("car0").length == 1);
        OverlayMesh overlay = new OverlayMesh();          // an overlay drawn with a car's paint
        overlay.createMesh();
        overlay.setAppearance(game.carTextures[0]);
        // The overlay takes the car's appearance, so the asserts below check that drawing it left
        // the car's compositing modes as they were.
        overlay.render(null);
        CompositingMode paint = game.carTextures[0].appearance.getCompositingMode();
        assertEquals("the car keeps its modes", CompositingMode.REPLACE, paint.getBlending());
        assertTrue(paint.isDepthWriteEnabled());
    }

    @Test
    public void blendedMeshesAreDrawnBackToFront() throws Exception {
        race();
        // The camera is at z = -40 looking towards +z, so back to front means the largest z first:
        // 18, then the two at 0, then -18.
        game.camX = 0.0F;
        game.camZ = -40.0F;
        game.viewDirX = 0.0F;
        game.viewDirZ = 1.0F;
        game.targetX = 0.0F;
        game.targetZ = 0.0F;
        game.lookAhead = 75.0F;
        Phone.call("renderSortedMeshes", (Object) game.blendedMeshes);
        float[] depths = new float[4];
        for (int i = 0; i < 4; i++) {
            depths[i] = game.sortedMeshes[i].centerZ;
        }
        assertEquals(18.0F, depths[0], 1e-4F);
        assertEquals(0.0F, depths[1], 1e-4F);
        assertEquals(0.0F, depths[2], 1e-4F);
        assertEquals(-18.0F, depths[3], 1e-4F);
    }
}
