/**
 * Drives a car round the track as the player would: throttle, steering and brake, aiming at the
 * waypoints after its trackIndex.
 */
public final class CarController {
    static final int MAX_STEER = 2457;   // the player's full lock
    Car car;

    void bind(Car car) {
        this.car = car;
    }

    void update(int dt) {
        TrackLoader track = RacingCanvas.trackData;
        int target = car.trackIndex + 1;
        // Past the last waypoint the target wraps to the first, which closes the loop.
        if (target >= track.pointCount) {
            target = 0;
        }
        long dx = track.points[0][target] - car.posX;
        long dz = track.points[1][target] - car.posZ;
        // At least 1, so a car sitting on the waypoint does not divide by zero.
        long length = Math.max(1L, (long) Math.sqrt((double) (dx * dx + dz * dz)));
        // sine (side) and cosine (ahead) of the angle from the heading to the target, 4096 = 1.0;
        // a positive side turns the heading towards it
        int side = (int) ((dx * car.dirZ - dz * car.dirX) / length);
        int ahead = (int) ((dx * car.dirX + dz * car.dirZ) / length);
        // A gain of 2: a target fully to the side (4096) asks for 8192, which is clamped to
        // MAX_STEER below.
        int steer = side * 2;
        if (ahead < 0) {
            steer = side < 0 ? -MAX_STEER : MAX_STEER;
        }
        car.steer = Math.max(-MAX_STEER, Math.min(MAX_STEER, steer));
        car.brake = 0;
        car.throttle = car.throttleCap;
        // 2896 is about 4096 × cos 45°. Brake when the target is more than 45° off the heading and
        // speed is above half speedLimit.
        if (ahead < 2896 && car.forwardSpeed > car.speedLimit >> 1) {
            car.throttle = 0;
            car.brake = 409600;
        }
    }
}
