package Coral.Math.Float;

/**
 * Inverse trigonometry in radians. CLDC 1.1's Math has no atan, atan2 or acos, so they are
 * computed here from a short series (error below 1e-7).
 */
public final class Angles {

    private static final double PI = 3.141592653589793;
    private static final double SQRT3 = 1.7320508075688772;
    /** tan(pi / 12): below it the series converges fast. */
    private static final double TAN15 = 0.2679491924311227;

    private Angles() {
    }

    /** atan for 0 <= z <= 1. */
    private static double atanUnit(double z) {
        double base = 0.0;
        // Above tan 15 degrees the argument is shifted by 30 degrees, which brings it into 0 ..
        // tan 15 so six terms suffice.
        if (z > TAN15) {
            // atan(z) = pi/6 + atan((z*sqrt3 - 1) / (sqrt3 + z))
            base = PI / 6.0;
            z = (z * SQRT3 - 1.0) / (SQRT3 + z);
        }
        double z2 = z * z;
        // Horner form of z - z^3/3 + z^5/5 - z^7/7 + z^9/9 - z^11/11.
        return base + z * (1.0 - z2 * (1.0 / 3 - z2 * (1.0 / 5 - z2 * (1.0 / 7 - z2 * (1.0 / 9 - z2 / 11)))));
    }

    private static double atan(double z) {
        boolean negative = z < 0.0;
        if (negative) {
            z = -z;
        }
        // Beyond 1, pi/2 - atan(1/z) keeps atanUnit's argument within 0 .. 1.
        double a = z > 1.0 ? PI / 2.0 - atanUnit(1.0 / z) : atanUnit(z);
        return negative ? -a : a;
    }

    /** The angle of (x, y) from the x axis, -pi .. pi, as Math.atan2(y, x). */
    public static float atan2(float y, float x) {
        if (x > 0.0f) {
            return (float) atan((double) y / x);
        }
        if (x < 0.0f) {
            // For x < 0 the quotient's atan is off by pi; a y of 0 takes +pi.
            double a = atan((double) y / x);
            return (float) (y >= 0.0f ? a + PI : a - PI);
        }
        if (y > 0.0f) {
            return (float) (PI / 2.0);
        }
        // x and y both 0 give 0.
        return y < 0.0f ? (float) (-PI / 2.0) : 0.0f;
    }

    /** Principal value 0 .. pi; x must lie in -1 .. 1. */
    public static float acos(float x) {
        // The sine is sqrt(1 - x^2), never negative, so the result stays in 0 .. pi; |x| > 1 gives
        // NaN.
        return atan2((float) Math.sqrt(1.0 - (double) x * x), x);
    }

    /** -1, 0 or 1. */
    public static float sign(float v) {
        return v > 0.0f ? 1.0f : (v < 0.0f ? -1.0f : 0.0f);
    }
}
