package Coral.Game;

/**
 * A value that RiderScene eases between 50 and 62.5 with speed.
 */
public class Gauge {
    public float value;

    /**
     * Stored as given, with no clamp to the 50 to 62.5 range.
     */
    public void setValue(float v) {
        value = v;
    }
}
