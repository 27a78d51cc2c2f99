/*
 * Turns key bits into throttle, brake and lean values on a Bike and tracks which waypoint the
 * rider is heading for. attach must run before update, because reset writes into the bike and
 * advance uses the offset vector that attach creates. reset also calls configure, which rewrites
 * the static tuning fields from sceneManager.tuningValues, so every Rider shares them. Each update
 * first advances the waypoint, then reads the keys and applies steering, brake and throttle in
 * that order.
 */
package MideNix;

import Coral.CoralCanvas;
import Coral.Game.Component;
import Coral.Math.Float.Vector3;

public class Rider extends Component {

    public int step;
    public Vector3 offset;

    protected boolean throttle;
    protected boolean braking;
    protected float lean;

    protected boolean brakeLatched = false;
    protected float tilt;

    public boolean halfway;

    public Bike bike;

    /**
     * These statics are shared by all riders; configure replaces brakeForce, steerRate, damping
     * and throttleRate on each reset.
     */
    public static float maxBrakeForce = 10000.0f;
    public static float minBrakeForce = 1000.0f;
    public static float throttleRate = 0.2f;
    public static float brakeForce = maxBrakeForce;
    public static float steerRate = 0.06f;
    public static float damping = 0.7f;

    public final void attach(Bike newBike) {
        bike = newBike;
        reset();
        offset = new Vector3();
    }

    public final void reset() {
        throttle = false;
        braking = false;
        lean = 0.0f;
        tilt = 0.0f;
        bike.throttle = 0.0f;
        bike.brakeForce = 0.0f;
        bike.lean = 0.0f;
        step = 0;
        halfway = false;
        configure();
    }

    public final void onStart() { }

    public void advance() {
        // 202500 is 450 squared, so a waypoint counts as reached within 450 units. step wraps to 0
        // at segmentCounts[0]. halfway is set when step reaches half, for example 10 of 20, and
        // only reset clears it.
        Vector3.subtract(offset, GameData.levelData.waypoints[0][step], bike.position);
        if (offset.lengthSquared() < 202500.0f) {
            step++;
            if (step == GameData.levelData.segmentCounts[0]) {
                step = 0;
            } else if (step == (GameData.levelData.segmentCounts[0] >> 1)) {
                halfway = true;
            }
        }
    }

    public final void update() {
        // No input is read when GameData.raceState is 0 or the session state is not 0.
        if (GameData.raceState == 0 || GameData.sceneManager.session.state != 0) {
            return;
        }

        advance();

        int keys = CoralCanvas.keys;

        // throttle
        if ((GameData.order[1] == 1 && (!brakeLatched || (keys & 1) == 1)) ||
                (GameData.order[1] == 0 && (keys & 1) == 1)) {
            brakeLatched = false;
            throttle = true;
            braking = false;
        } else {
            throttle = false;
        }

        // brake
        if ((keys & 2) == 2) {
            brakeLatched = true;
            throttle = false;
            braking = true;
        } else {
            braking = false;
        }

        // steer left
        if ((keys & 4) == 4) {
            // Adds a second increment while lean is still negative, so reversing direction is
            // quicker. Adding stops once lean reaches 0.1. With rate 0.06, step 1 and lean -0.1,
            // lean becomes -0.04 and then 0.02.
            if (bike.lean < 0.1f) {
                bike.lean += steerRate * GameData.timeStep;
                if (bike.lean < 0.0f) {
                    bike.lean += steerRate * GameData.timeStep;
                }
            }
        } else

        // steer right
        if ((keys & 8) == 8) {
            if (bike.lean > -0.1f) {
                bike.lean -= steerRate * GameData.timeStep;
                if (bike.lean > 0.0f) {
                    bike.lean -= steerRate * GameData.timeStep;
                }
            }
        } else {
            // auto stabilise
            bike.lean *= damping;
        }

        // Below a raw speed of about 13.39 (30 / 2.24), throttle is forced on and the braking
        // branch is skipped.
        boolean slowSpeed = bike.getSpeed() * 2.24f < 30.0f;

        if (slowSpeed && !throttle) {
            throttle = true;
        }

        // While braking, the first tick cuts throttle. Once throttle is already 0 and speed
        // reaches 0, the bike is reset. When braking ends, throttle restarts at 0.5.
        if (braking && !slowSpeed) {
            bike.brakeForce = brakeForce;
            if (bike.throttle > 0.0f) {
                bike.throttle = 0.0f;
            } else if (bike.getSpeed() == 0) {
                bike.brakeForce = 0.0f;
                bike.reset();
            }
        } else if (bike.brakeForce > 0.0f) {
            bike.brakeForce = 0.0f;
            bike.throttle = 0.5f;
        }

        // Throttle ramps by throttleRate * timeStep per tick and is capped at 1. When the throttle
        // is released, it falls to a tenth of normalized speed.
        if (throttle) {
            bike.throttle += throttleRate * GameData.timeStep;
            if (bike.throttle > 1.0) {
                bike.throttle = 1.0f;
            }
            bike.brakeForce = 0.0f;
        } else if (bike.throttle > 0.0f) {
            bike.throttle = bike.getNormalizedSpeed() * 0.1f;
        }
    }

    /**
     * Each tuning value (0 to 100) picks a point between two bounds. Index 0 sets steering, 1
     * brake force, 2 the bikeSpecs entry, and 3 the throttle ramp.
     */
    public void configure() {
        steerRate = interpolate(0.035f, 0.06f, 0);
        damping = 0.7f;
        brakeForce = interpolate(minBrakeForce, maxBrakeForce, 1);
        GameData.bikeSpecs[0][17] =
                interpolate(120.0f, 150.0f, 2);
        throttleRate = interpolate(0.05f, 0.20f, 3);
    }

    /**
     * The rating is read as a percentage from 0 to 100. For example, rating 50 with min 0.035 and
     * max 0.06 gives 0.0475.
     */
    private float interpolate(float min, float max, int ratingIdx) {
        return min + (max - min) * (GameData.sceneManager
                .tuningValues[ratingIdx] / 100.0f);
    }
}
