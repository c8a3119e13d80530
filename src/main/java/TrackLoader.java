/**
 * A track: the waypoints round its closed loop, the ground segments between its side walls with
 * their planes, and the start grid. Positions are in 12-bit fixed point (4096 = one unit).
 * Files: "/name_w.txt" holds a line "x z" per waypoint; "/name_c.txt" holds a line
 * "leftX leftZ rightX rightZ a b c" per waypoint (the walls there, and the ground plane
 * y = a*x + b*z + c of the segment to the next waypoint) and a line "x y z id heading" per grid slot.
 */
public final class TrackLoader {
    /**
     * Set by load from a throwaway TrackLoader, whose fields are not kept.
     */
    static int width;
    static int height;
    int[][] points;
    int pointCount;
    int nearestIndex;
    int searchRadius = -1;
    float[][] startData;
    int[][] layers;
    int[][] walls;
    int segmentCount;
    int foundIndex;
    int wallNormalX;
    int wallNormalZ;
    int wallDepth;
    int hitDistance;

    // Sets width and height to the x and z extent of the track's waypoints.
    static void load(String name) {
        TrackLoader track = new TrackLoader();
        track.loadWaypoints(name);
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
        for (int i = 0; i < track.pointCount; i++) {
            minX = Math.min(minX, track.points[0][i]);
            maxX = Math.max(maxX, track.points[0][i]);
            minZ = Math.min(minZ, track.points[1][i]);
            maxZ = Math.max(maxZ, track.points[1][i]);
        }
        // Extents are in fixed point: waypoints from x -10 to 30 give a width of 163840.
        width = maxX - minX;
        height = maxZ - minZ;
    }

    void loadWaypoints(String name) {
        float[][] rows = ResourceUtil.loadNumbers(name + "_w");
        pointCount = rows.length;
        points = new int[2][pointCount];
        for (int i = 0; i < pointCount; i++) {
            // The cast truncates toward zero: 1.5 gives 6144.
            points[0][i] = (int) (rows[i][0] * 4096.0F);
            points[1][i] = (int) (rows[i][1] * 4096.0F);
        }
    }

    void loadCollision(String name) {
        float[][] rows = ResourceUtil.loadNumbers(name + "_c");
        int slots = 0;
        for (int i = 0; i < rows.length; i++) {
            // Five-number rows are grid slots. Every other row is a segment, needs at least seven
            // numbers, and joins the next segment row in file order.
            if (rows[i].length == 5) {
                slots++;
            }
        }
        segmentCount = rows.length - slots;
        walls = new int[4][segmentCount];
        layers = new int[4][segmentCount];
        // One column per slot, with rows x, y, z, id and heading, kept as floats.
        startData = new float[5][slots];
        int segment = 0;
        int slot = 0;
        for (int i = 0; i < rows.length; i++) {
            float[] row = rows[i];
            if (row.length == 5) {
                for (int k = 0; k < 5; k++) {
                    startData[k][slot] = row[k];
                }
                slot++;
            } else {
                for (int k = 0; k < 4; k++) {
                    walls[k][segment] = (int) (row[k] * 4096.0F);
                }
                // Stored as (-a, 1, -b, -c) × 4096, so -a·x + y - b·z - c is 0 on the ground and
                // positive above it.
                layers[0][segment] = (int) (-row[4] * 4096.0F);
                layers[1][segment] = 4096;
                layers[2][segment] = (int) (-row[5] * 4096.0F);
                layers[3][segment] = (int) (-row[6] * 4096.0F);
                segment++;
            }
        }
    }

    void release() {
        points = null;
        walls = null;
        layers = null;
        startData = null;
        pointCount = 0;
        segmentCount = 0;
    }

    // The column of startData that holds grid slot id, or -1.
    int pickStart(int id) {
        // The first slot with that id wins; ids are truncated to int.
        for (int i = 0; i < startData[3].length; i++) {
            if ((int) startData[3][i] == id) {
                return i;
            }
        }
        return -1;
    }

    // index of the k-th entry of the window of count entries from start on a loop of size entries
    // (count -1: the whole loop)
    private static int windowIndex(int start, int k, int size) {
        // The double modulo keeps negative starts in range: start -1, k 0, size 10 gives 9. A size
        // of 0 throws.
        return ((start + k) % size + size) % size;
    }

    private static int windowLength(int count, int size) {
        // A negative or oversized count means the whole loop once, so no entry is visited twice.
        return count < 0 || count > size ? size : count;
    }

    // The waypoint nearest (x, z) among count waypoints from start; false when none was searched.
    boolean findNearest(int x, int z, int start, int count) {
        long best = Long.MAX_VALUE;
        nearestIndex = -1;
        // Strict < while walking downwards means a tie keeps the entry latest in the window.
        for (int k = windowLength(count, pointCount) - 1; k >= 0; k--) {
            int i = windowIndex(start, k, pointCount);
            long dx = points[0][i] - x;
            long dz = points[1][i] - z;
            // Long because squared fixed-point distances pass the int range: 100 units apart is
            // 409600, which squared is about 1.7e11.
            long distance = dx * dx + dz * dz;
            if (distance < best) {
                best = distance;
                nearestIndex = i;
            }
        }
        return nearestIndex >= 0;
    }

    // The ground segment, of count from start, whose quad between the walls holds (x, z).
    boolean findSegment(int x, int z, int start, int count) {
        for (int k = 0; k < windowLength(count, segmentCount); k++) {
            int s = windowIndex(start, k, segmentCount);
            // The last segment joins segment 0, which closes the loop.
            int n = s + 1 == segmentCount ? 0 : s + 1;
            // Edges run left s, right s, right n, left n. The point is inside when all four agree
            // in sign, so either winding works and points on an edge count. This holds for convex
            // quads.
            long a = side(walls[0][s], walls[1][s], walls[2][s], walls[3][s], x, z);
            long b = side(walls[2][s], walls[3][s], walls[2][n], walls[3][n], x, z);
            long c = side(walls[2][n], walls[3][n], walls[0][n], walls[1][n], x, z);
            long d = side(walls[0][n], walls[1][n], walls[0][s], walls[1][s], x, z);
            if (a <= 0 && b <= 0 && c <= 0 && d <= 0 || a >= 0 && b >= 0 && c >= 0 && d >= 0) {
                foundIndex = s;
                return true;
            }
        }
        return false;
    }

    // which side of the edge (ax, az) -> (bx, bz) the point (x, z) lies on, by the sign
    private static long side(int ax, int az, int bx, int bz, int x, int z) {
        // The cross product is taken in long, because fixed-point products pass the int range.
        return (long) (bx - ax) * (z - az) - (long) (bz - az) * (x - ax);
    }

    // Whether (x, z) is off the ground segments, past a side wall; then wallNormalX, wallNormalZ is
    // the outward unit normal at the nearest wall point and wallDepth the depth past it.
    boolean checkTrackHit(int x, int z, int start, int count) {
        // When no hit is reported, the wall fields keep their last values.
        if (findSegment(x, z, start, count)) {
            return false;
        }
        double best = Double.MAX_VALUE;
        double nearX = 0, nearZ = 0;
        for (int k = 0; k < windowLength(count, segmentCount); k++) {
            int s = windowIndex(start, k, segmentCount);
            int n = s + 1 == segmentCount ? 0 : s + 1;
            for (int side = 0; side < 4; side += 2) {
                double ax = walls[side][s], az = walls[side + 1][s];
                double ex = walls[side][n] - ax, ez = walls[side + 1][n] - az;
                // Projecting onto the wall edge, clamped to its ends, gives the nearest point on
                // it.
                double t = ((x - ax) * ex + (z - az) * ez) / (ex * ex + ez * ez);
                t = t < 0 ? 0 : t > 1 ? 1 : t;
                double px = ax + ex * t, pz = az + ez * t;
                double distance = (x - px) * (x - px) + (z - pz) * (z - pz);
                if (distance < best) {
                    best = distance;
                    nearX = px;
                    nearZ = pz;
                }
            }
        }
        double depth = Math.sqrt(best);
        // Less than one fixed-point unit counts as no hit, which also keeps the normal's divisor
        // away from zero.
        if (depth < 1.0) {
            return false;
        }
        // The normal points from the wall to (x, z) and is 4096 long.
        wallNormalX = (int) ((x - nearX) * 4096.0 / depth);
        wallNormalZ = (int) ((z - nearZ) * 4096.0 / depth);
        wallDepth = (int) depth;
        return true;
    }

    // Whether the ray from (x, z) along the unit direction (dirX, dirZ) meets a wall of count
    // segments from start; hitDistance is then the distance to the nearest such wall.
    boolean checkCollision(int dirX, int dirZ, int x, int z, int start, int count) {
        double best = Double.MAX_VALUE;
        // With a unit direction, t comes out in fixed-point units.
        double dx = dirX / 4096.0, dz = dirZ / 4096.0;
        for (int k = 0; k < windowLength(count, segmentCount); k++) {
            int s = windowIndex(start, k, segmentCount);
            int n = s + 1 == segmentCount ? 0 : s + 1;
            for (int side = 0; side < 4; side += 2) {
                double ax = walls[side][s] - x, az = walls[side + 1][s] - z;
                double ex = walls[side][n] - walls[side][s], ez = walls[side + 1][n] - walls[side + 1][s];
                double denominator = dx * ez - dz * ex;
                // A ray parallel to the wall never meets it.
                if (denominator == 0) {
                    continue;
                }
                // t is the distance along the ray; u is the place along the wall, from 0 at
                // segment s to 1 at n.
                double t = (ax * ez - az * ex) / denominator;
                double u = (ax * dz - az * dx) / denominator;
                // Walls behind the start point are ignored; a wall through the start counts at
                // distance 0.
                if (t >= 0 && u >= 0 && u <= 1 && t < best) {
                    best = t;
                }
            }
        }
        if (best == Double.MAX_VALUE) {
            return false;
        }
        // Truncated to whole fixed-point units.
        hitDistance = (int) best;
        return true;
    }
}
