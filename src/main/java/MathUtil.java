/**
 * Trigonometry tables by whole degree (0..360) and the inverse square roots the game normalises with.
 */
public final class MathUtil {
    static int[] sinFixed;      // 4096 = 1.0
    static int[] cosFixed;
    static float[] sinFloat;
    static float[] cosFloat;

    static void init() {
        // 361 entries, so degree 360 and the degree + 1 read in angleOf stay in range.
        sinFixed = new int[361];
        cosFixed = new int[361];
        sinFloat = new float[361];
        cosFloat = new float[361];
        for (int degree = 0; degree <= 360; degree++) {
            double radians = Math.toRadians(degree);
            sinFloat[degree] = (float) Math.sin(radians);
            cosFloat[degree] = (float) Math.cos(radians);
            // floor(v + 0.5) rounds to nearest: sin 30° gives 2048.
            sinFixed[degree] = (int) Math.floor(Math.sin(radians) * 4096.0 + 0.5);
            cosFixed[degree] = (int) Math.floor(Math.cos(radians) * 4096.0 + 0.5);
        }
    }

    static void shutdown() {
        sinFixed = null;
        cosFixed = null;
        sinFloat = null;
        cosFloat = null;
    }

    // 1 / sqrt(value); 0 for a value of 0 or less
    static float invSqrt(float value) {
        if (value <= 0.0F) {
            return 0.0F;
        }
        return (float) (1.0 / Math.sqrt(value));
    }

    // 1 / sqrt(value) in 12-bit fixed point: invSqrtFixed(4096) is 4096; 0 for a value of 0 or less
    static int invSqrtFixed(int value) {
        if (value <= 0) {
            return 0;
        }
        // 262144 is 4096 × sqrt(4096): 16384 (4.0) gives 262144 / 128 = 2048 (0.5).
        return (int) (262144.0 / Math.sqrt(value));
    }

    // a / b in 12-bit fixed point
    static int div(int a, int b) {
        // Shifted as a long so a is not cut off: div(8192, 16384) is 2048. A b of 0 throws.
        return (int) (((long) a << 12) / b);
    }

    // arc cosine in radians, read from the cosine table and interpolated within the degree
    static float angleOf(float c) {
        if (c >= 1.0F) {
            return 0.0F;
        }
        if (c <= -1.0F) {
            return 3.1415927F;
        }
        int degree = 0;
        // Needs init first. The cosine falls from 0° to 180°, so for c inside (-1, 1) the scan
        // stops by degree 179.
        while (cosFloat[degree + 1] > c) {
            degree++;
        }
        float part = (cosFloat[degree] - c) / (cosFloat[degree] - cosFloat[degree + 1]);
        // 0.017453292 is π / 180.
        return (degree + part) * 0.017453292F;
    }
}
