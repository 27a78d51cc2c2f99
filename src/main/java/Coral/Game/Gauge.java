package Coral.Game;

/**
 * A value shown by the race view (RiderScene eases it between 50 and 62.5 with speed).
 */
public class Gauge {
    public float value;

    public void setValue(float v) {
        value = v;
    }
}
