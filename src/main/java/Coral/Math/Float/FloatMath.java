package Coral.Math.Float;

/**
 * Small float helpers.
 */
public final class FloatMath {

    private FloatMath() {
    }

    /** v limited to min .. max. */
    public static float clamp(float min, float v, float max) {
        // When min > max, anything from min up gives max.
        return v < min ? min : (v > max ? max : v);
    }
}
