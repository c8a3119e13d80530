import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** A race from car select to the results, and the rules it rests on (on track01, see TrackTest). */
public class RaceTest {
    static RacingCanvas game;

    @BeforeClass
    public static void start() throws Exception {
        game = Phone.start();
    }

    /** A new race on the first track with the first car, started from car select as the player does. */
    @Before
    public void race() throws Exception {
        RacingCanvas.menuMode = RacingCanvas.showMenu = true;
        // State 4 is car select; 5 starts a race with the car it shows.
        RacingCanvas.menuScreen.enterState(4);
        Phone.key('5');
        assertFalse(game.isDemo);
        assertTrue(RacingCanvas.loadingScreen);
        Phone.key('2');                 // the loading screen waits for a key
        assertFalse(RacingCanvas.loadingScreen);
    }

    /**
     * 12 fraction bits: 1.5 units is 6144.
     */
    static int fixed(double units) {
        return (int) Math.round(units * 4096);
    }

    static Car carAt(double x, double z, double heading) throws Exception {
        Car car = new Car();
        car.initialize();
        Phone.call("loadCarParams", car);
        car.posX = fixed(x);
        car.posZ = fixed(z);
        car.angle = fixed(heading);
        car.placeOnTrack();
        return car;
    }

    static void step(Car car, int frames) {
        for (int i = 0; i < frames; i++) {
            // Each frame calls update, then tick; 655 is 0.16 in the 12-bit fixed point of
            // fixed().
            car.update(655);
            car.tick(655);
        }
    }

    @Test
    public void aRaceRunsFromCarSelectToTheResults() throws Exception {
        assertTrue(game.isRunning);
        assertEquals(100, RacingCanvas.progressPercent);
        assertEquals(4, game.racers.length);
        assertTrue("the camera spins round the grid first", game.cameraSpin);
        // One lap keeps the race inside the 2000-frame cap.
        game.lapCount = 1;
        int score = RacingCanvas.totalScore;
        int frames = 0;
        while (game.raceState != 2 && frames++ < 2000) {
            Phone.steer();
            Phone.frame();
            assertTrue(game.drawnCars > 0);
        }
        assertFalse(game.cameraSpin);
        int place = game.playerCar.finishPlace;
        assertTrue("the player finished, place " + place, place >= 0 && place < 4);
        for (int i = 0; i < 4; i++) {
            // A car counts as having raced if it finished a lap or got past waypoint 10.
            assertTrue("every car raced", game.racers[i].lap > 0 || game.racers[i].trackIndex > 10);
        }
        Phone.frames(300);
        assertTrue("braked to a halt", game.playerCar.forwardSpeed < 128);
        assertEquals(2, RacingCanvas.menuScreen.state);
        // The score rises 10 for each car behind the player: place 0 adds 30, place 3 adds 0.
        assertEquals(score + (4 - place - 1) * 10, RacingCanvas.totalScore);
        // The total is also saved in the config record, at offset 16.
        assertEquals(RacingCanvas.totalScore, ResourceUtil.readInt(ResourceUtil.readRecord("RACING3D_CFG"), 16));
    }

    @Test
    public void nitroPushesTheCarForward() throws Exception {
        for (int i = 0; i < 200 && game.cameraSpin; i++) {
            Phone.frame();
        }
        assertFalse(game.cameraSpin);
        for (int i = 0; i < 100 && game.playerCar.forwardSpeed < fixed(5); i++) {
            Phone.steer();
            Phone.frame();
        }
        long speed = game.playerCar.forwardSpeed;
        int nitro = game.nitroCount;
        Phone.key('5');
        assertTrue(game.nitroActive);
        assertEquals(nitro - 1, game.nitroCount);
        assertTrue("gained " + (game.playerCar.forwardSpeed - speed), game.playerCar.forwardSpeed - speed > fixed(1.5));
    }

    @Test
    public void throttleAcceleratesUpToTheTopSpeed() throws Exception {
        Car car = carAt(40, -12, 0);
        car.speedLimit = fixed(3);
        int fastest = 0;
        for (int i = 0; i < 40; i++) {
            // Throttle is set before every step.
            car.throttle = car.throttleCap;
            step(car, 1);
            fastest = (int) Math.max(fastest, car.forwardSpeed);
            assertTrue(car.forwardSpeed <= car.speedLimit);
        }
        assertTrue(fastest > fixed(2.5));
        car.throttle = 0;
        // 409600 is a brake of 100 in fixed().
        car.brake = 409600;
        step(car, 10);
        assertTrue(car.forwardSpeed < fixed(0.5));
    }

    @Test
    public void steeringTurnsTheCarTowardsTheKeysSide() throws Exception {
        Car left = carAt(40, -12, 0);
        Car right = carAt(40, -12, 0);
        for (int i = 0; i < 8; i++) {
            left.throttle = right.throttle = left.throttleCap;
            left.steer = 2457;
            right.steer = -2457;
            step(left, 1);
            step(right, 1);
        }
        // On the test's scale a full turn is 25734: left stays in the first quarter, and right
        // wraps round into the last.
        assertTrue(left.angle > 0 && left.angle < 25734 / 4);
        assertTrue(right.angle > 25734 * 3 / 4);
        Car slow = carAt(40, -12, 0);
        // 40 in fixed() is 40/4096 ≈ 0.01.
        slow.steer = 40;                   // under a degree: the table's sine is 0
        step(slow, 1);
        assertEquals(0, slow.angle);
    }

    @Test
    public void aCarDrivenIntoAWallIsPushedBack() throws Exception {
        Phone.call("initEffects");
        Car car = carAt(44, -10, 0);
        for (int hit = 0; hit < 2; hit++) {    // every other wall hit throws a spark
            car.posX = fixed(44.5);   // its right side 0.375 past the wall at x = 45
            car.velX = fixed(2);
            car.velZ = fixed(8);
            car.throttle = 204800;
            car.update(655);
            car.tick(655);
        }
        for (int corner = 0; corner < 8; corner += 2) {
            // The even entries are the corners' X values; 64 allows 1/64 unit past the wall.
            assertTrue(car.corners[corner] <= fixed(45) + 64);
        }
        assertTrue(car.velZ < fixed(8));
        assertTrue(car.throttle < 204800);
        assertTrue("sparks", game.sparkCount > 0);
        assertTrue(car.contactCount > 0);
    }

    @Test
    public void carsThatOverlapArePushedApart() throws Exception {
        Car first = carAt(40, -5, 0);
        Car second = carAt(41, -5, 0);
        assertTrue(first.collideWith(second));
        assertTrue(first.posX < fixed(40));
        assertTrue("the other car is pushed away, " + second.pushX, second.pushX > 0);
        Car far = carAt(40, 5, 0);
        assertFalse(first.collideWith(far));
    }

    @Test
    public void lapsCountAtTheStartLineAndCrossingsAtWaypointZero() throws Exception {
        Car car = carAt(40, -4, 0);     // on the grid: startLineIndex is waypoint 1
        TrackLoader track = RacingCanvas.trackData;
        assertEquals(1, RacingCanvas.startLineIndex);
        // At the lap line the lap timer becomes the best lap, then starts again from 0.
        game.lapTimer = 5000;
        int[] order = new int[track.pointCount + 1];
        for (int i = 0; i < order.length; i++) {
            // pointCount + 1 points run from waypoint 3 through 0 and 1 and back to 3: one full
            // lap.
            order[i] = (3 + i) % track.pointCount;   // round the loop to waypoint 3 again
        }
        for (int i = 0; i < order.length; i++) {
            car.posX = track.points[0][order[i]];
            car.posZ = track.points[1][order[i]];
            car.tick(0);
        }
        assertEquals(1, car.lap);
        assertEquals(1, car.zeroCrossings);
        assertEquals(5000, game.bestLapMs);
        assertEquals(0, game.lapTimer);
        // Points 2, 1, 0 and the last two, driven backwards, take the lap and the crossing away
        // again.
        for (int i = 2; i >= -2; i--) {              // back over the start line and waypoint 0
            car.posX = track.points[0][(i + track.pointCount) % track.pointCount];
            car.posZ = track.points[1][(i + track.pointCount) % track.pointCount];
            car.tick(0);
        }
        assertEquals(0, car.lap);
        assertTrue(car.zeroCrossings < 1);
    }

    @Test
    public void placesFollowTheFinishingOrderAndTheRankingTheRaceOrder() throws Exception {
        Car[] racers = game.racers;
        // Places go in the order checkStartFinish finds cars on lap 2. The race ends (raceState 2)
        // once the player finishes, not when racer 2 does.
        game.lapCount = 2;
        racers[2].lap = 2;
        Phone.call("checkStartFinish");
        assertEquals(0, racers[2].finishPlace);
        assertEquals(-1, game.playerCar.finishPlace);
        assertEquals(0, game.raceState);
        game.playerCar.lap = 2;
        racers[3].lap = 2;
        Phone.call("checkStartFinish");
        assertEquals(1, game.playerCar.finishPlace);
        assertEquals(2, racers[3].finishPlace);
        assertEquals(2, game.raceState);

        // Rank goes by lap, then trackIndex, then the smaller distToTarget.
        for (int i = 0; i < 4; i++) {
            racers[i].lap = 1;
            racers[i].zeroCrossings = 1;
            racers[i].trackIndex = 10;
            racers[i].distToTarget = 100;
        }
        racers[1].lap = 2;
        racers[2].trackIndex = 12;
        racers[3].distToTarget = 50;
        Phone.call("sortRacers", Boolean.FALSE);
        assertEquals(0, racers[1].playerRank);
        assertEquals(1, racers[2].playerRank);
        assertEquals(2, racers[3].playerRank);
        assertEquals(3, racers[0].playerRank);
    }
}
