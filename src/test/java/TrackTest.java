/*
 * Checks track01's collision and waypoint queries on a TrackLoader loaded once for the class, and
 * checks the demo car and chase camera running in the game. Positions go through fixed() into
 * 4096-scaled fixed point. The searches take a start index and a count, and a negative start or
 * count of -1 is used for wrapping and whole-track searches. Tests that need track01 in the
 * running game swap it into RacingCanvas.trackData and put the demo track back in finally, so
 * later tests see the game unchanged.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Tracks: the demo car on its loop, the chase camera at a wall, and the track searches. */
public class TrackTest {
    static TrackLoader track;   // track01: waypoints 0..5 run up x = 40 from z = -13 to 13, walls at x = 35 and 45;
                                // 24..29 run down x = -40, walls at x = -45 and -35

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        track = new TrackLoader();
        track.loadCollision("track01");
        track.loadWaypoints("track01");
    }

    /**
     * Rounds to the nearest fixed value: fixed(-7.8) gives -31949, since 7.8 * 4096 = 31948.8.
     */
    static int fixed(double units) {
        return (int) Math.round(units * 4096);
    }

    @Test
    public void theDemoCarStaysBetweenTheWallsFollowsTheWaypointsAndCountsALap() throws Exception {
        Phone.game.releaseResources();
        // Releasing resources and returning to the menu starts a fresh demo race, so the car
        // begins at lap 0.
        RacingCanvas.resumeFromMenu();   // back to the main menu, which starts a new demo race
        Car car = Phone.game.playerCar;
        int passed = 0;
        // The loop is capped at 900 frames and stops as soon as the first lap is counted.
        for (int frame = 0; frame < 900 && car.lap < 1; frame++) {
            int index = car.trackIndex;
            Phone.frame();
            // A whole-track segment search on every frame fails the test the moment the car leaves
            // the road.
            assertTrue("on the road at frame " + frame, RacingCanvas.trackData.findSegment(car.posX, car.posZ, 0, -1));
            if (car.trackIndex != index) {
                passed++;
            }
        }
        assertEquals(1, car.lap);
        // Counting changes of trackIndex and asking for only three quarters of the waypoints
        // allows for waypoints the car passes without landing on them.
        assertTrue("waypoints passed " + passed, passed > RacingCanvas.trackData.pointCount * 3 / 4);
    }

    @Test
    public void theChaseCameraIsPulledInFrontOfAWallBehindTheCar() throws Exception {
        TrackLoader demoTrack = RacingCanvas.trackData;
        RacingCanvas.trackData = track;
        try {
            Car car = Phone.game.playerCar;
            car.posX = fixed(-43);   // segment 26, on the far straight from the start line
            car.posZ = 0;
            car.angle = fixed(Math.PI * 0.5);   // facing +x: the wall at x = -45 is two units behind
            car.velX = car.velZ = 0;
            car.placeOnTrack();
            // The camera starts at x = -50, beyond the wall at -45 behind the car. Twenty updates
            // give it time to settle, and it must end in front of the wall.
            Phone.game.camX = -50.0F;
            Phone.game.camZ = 0.0F;
            for (int i = 0; i < 20; i++) {
                Phone.call("updateCamera", car, new Integer(1), Phone.game.cameraMatrix);
            }
            assertTrue("camera x " + Phone.game.camX, Phone.game.camX > -45.0F);
        } finally {
            RacingCanvas.trackData = demoTrack;
        }
    }

    @Test
    public void nearestWaypointSearchesWrapRoundTheLoop() {
        int x = fixed(40), z = fixed(-7.8);                 // waypoint 1
        assertTrue(track.findNearest(x, z, 0, -1));
        assertEquals(1, track.nearestIndex);
        // Start pointCount-2 with count 4 wraps round to cover pointCount-2, pointCount-1, 0 and
        // 1, so waypoint 1 is still found.
        assertTrue(track.findNearest(x, z, track.pointCount - 2, 4));
        assertEquals(1, track.nearestIndex);
        assertTrue(track.findNearest(x, z, -6, 5));           // 42..46: the nearest of those
        assertEquals(46, track.nearestIndex);
        // Start 2 with count 3 leaves out waypoint 1, so the nearest in range is 2.
        assertTrue(track.findNearest(x, z, 2, 3));
        assertEquals(2, track.nearestIndex);
        // A count of 0 searches nothing and reports no match.
        assertFalse(track.findNearest(x, z, 0, 0));
    }

    @Test
    public void segmentSearchesWrapRoundAndMissOffTheRoad() {
        // Start segmentCount-2 with count 3 wraps to include segment 0, where z = -10.4 lies; the
        // range 1..5 on the next line misses it.
        assertTrue(track.findSegment(fixed(40), fixed(-10.4), track.segmentCount - 2, 3));
        assertEquals(0, track.foundIndex);
        assertFalse(track.findSegment(fixed(40), fixed(-10.4), 1, 5));
        assertTrue(track.findSegment(fixed(42), fixed(0), 0, -1));
        assertEquals(2, track.foundIndex);
        assertFalse(track.findSegment(fixed(0), fixed(0), 0, -1));   // the infield
    }

    @Test
    public void groundHeightFollowsTheSlopedSegment() throws Exception {
        TrackLoader demoTrack = RacingCanvas.trackData;
        RacingCanvas.trackData = track;
        try {
            Car car = new Car();
            car.initialize();
            car.posX = fixed(40);
            car.posZ = 0;
            car.angle = 0;
            car.placeOnTrack();
            // segment 2 rises from 0 at z = -2.6 to 0.6 at z = 2.6: 0.3 at z = 0
            assertEquals(fixed(0.3), car.groundLevel, 8);
            // The two probes sit 1.5 units behind and ahead along z, with a slope of 0.6 per 5.2
            // units, so they read 0.3 ∓ 0.173 within 8 fixed units.
            assertEquals(fixed(0.3 - 1.5 * 0.6 / 5.2), car.groundHeight[0], 8);
            assertEquals(fixed(0.3 + 1.5 * 0.6 / 5.2), car.groundHeight[2], 8);
        } finally {
            RacingCanvas.trackData = demoTrack;
        }
    }

    @Test
    public void wallHitsGiveTheOutwardNormalAndDepth() {
        // x = 46 is one unit past the wall at 45, so the normal points along +x (4096) and the
        // depth is 1.0 (4096).
        assertTrue(track.checkTrackHit(fixed(46), 0, 0, -1));
        assertEquals(4096, track.wallNormalX);
        assertEquals(0, track.wallNormalZ);
        assertEquals(4096, track.wallDepth, 2);
        // x = 34.5 is half a unit past the wall at 35, so the normal is -x and the depth is 0.5
        // (2048).
        assertTrue(track.checkTrackHit(fixed(34.5), 0, 0, 8));
        assertEquals(-4096, track.wallNormalX);
        assertEquals(2048, track.wallDepth, 2);
        assertFalse(track.checkTrackHit(fixed(44.9), 0, 0, -1));
    }

    @Test
    public void raysMeetTheNearestWall() {
        // A ray along +x from x = 40 meets the wall at 45 after 5 units. The ray along -x from 43
        // then meets the wall at 35 after 8 units.
        assertTrue(track.checkCollision(4096, 0, fixed(40), 0, 0, 5));
        assertEquals(fixed(5), track.hitDistance, 2);
        assertTrue(track.checkCollision(-4096, 0, fixed(43), 0, 0, 5));
        assertEquals(fixed(8), track.hitDistance, 2);
        // A ray along +z runs between the walls, so segments 1 to 3 give no hit.
        assertFalse(track.checkCollision(0, 4096, fixed(40), 0, 1, 3));   // along the straight
    }
}
