package MideNix;

import Coral.Math.Float.Vector3;

/**
 * The level of the race being loaded: the road, the racing lines and the short loading countdown
 * that GameCanvas runs in state 18 before SceneManager builds the level.
 * <p>
 * vertices is a strip of cross-sections: v[2k] is the left edge and v[2k+1] the right edge, the
 * quad of segment s (even) is v[s..s+3], and the last quad ends on the finish line. waypoints[r] is
 * racing line r (only line 0 is driven), each tilt being the speed as a fraction of top speed;
 * segmentCounts[r] is its length.
 */
public class LevelData {

    /**
     * Mesh id of each track piece, indexed by the piece id of the layout records (stored there as
     * id + 1). The shipped layout uses piece 0 only.
     */
    public static long[] trackKeys = {963400000000001L};

    /** Frames of the loading countdown. */
    private static final int FRAMES = 20;

    /**
     * Left edges at even indices and right edges at odd ones, two per layout record.
     */
    public Vector3[] vertices;
    /**
     * Only waypoints[0] is filled, and segmentCounts[0] is its length.
     */
    public TiltVector[][] waypoints;
    public int[] segmentCounts;

    private int remaining;

    public void reset() {
        // Restarts the countdown at FRAMES, 20.
        remaining = FRAMES;
    }

    public void tick(int frames) {
        // Not clamped: remaining goes below 0 when frames overshoot it.
        remaining -= frames;
    }

    public int getRemaining() {
        return remaining;
    }

    public int getTotal() {
        return FRAMES;
    }
}
