/*
 * Drives one Bike as a computer racer. update runs a phase state machine: phase 0 accelerates
 * until speed reaches 2, phase 1 runs tickFrame, and phase 2 waits after contact and then moves
 * the bike to an earlier segment. tickFrame projects a look-ahead point along the velocity,
 * advances the waypoint, checks nearby racers, steers toward the waypoint and then adjusts speed
 * unless a rival blocks. attach must run before reset or update because it allocates all the
 * scratch vectors. The static rate fields are rewritten by every reset, so all instances share the
 * values from the latest reset.
 */
package MideNix;

import Coral.Game.Component;
import Coral.Math.Float.FloatMath;
import Coral.Math.Float.Matrix;
import Coral.Math.Float.Vector3;
import Coral.CoralCanvas;

public class AiRacer extends Component {
    /**
     * 0 = starting up, 1 = following waypoints, 2 = stuck after contact.
     */
    public int phase;
    private float currentSpeed;
    public String status;

    /**
     * steerToLine reads column 0 of the row chosen by the difficulty field. With two rows,
     * difficulty must be 0 or 1 while steering.
     */
    private float[][] steerGains = new float[][] { { 8.0f, 1f }, { 6.0f, 1.25f }, };
    /**
     * Compared with a squared distance, so a waypoint counts as reached within 35 units (35 × 35 =
     * 1225).
     */
    public float searchRadius = 1225.0f;
    /**
     * Look-ahead distance set in tickFrame; steerToLine also uses a tenth of it as its threshold
     * for proportional steering.
     */
    public float speed;
    public Bike target;
    public Bike rival;
    /**
     * Homogeneous point (x, y, z, 1) that is transformed into the bike's local frame.
     */
    private float[] localPos;
    private float lateralError;
    private float lastLateral;
    public int segment;
    public int lastSegment;
    public int waypoint;
    public Vector3 wayPoint;

    private boolean running;
    public Bike car;
    public int lapCount;
    public float throttle;
    public float targetSpeed;
    public float desiredSpeed;

    public float steer;
    
    public int difficulty;

    private int prevWaypoint;
    private int nextWaypoint;
    
    private float lastDesired;
    private int stuckTimer;
    private Vector3 offset;
    private long startTime;
    private float[] tmpArray;
    private Vector3 tmpVec;
    private Matrix tmpMatrix;

    public Vector3 scratch;

    private float slipLimit;

    private boolean braking;
    private boolean blockedByRival;

    private long rampStart;
    private int stepIndex;
    public Vector3 ahead;
    private Vector3 ownPos;
    private Vector3 ownOffset;
    private Vector3 frontPoint;

    private Vector3 probe;
    private Vector3 sideProbe;

    private float timer;

    // Per-difficulty tuning tables.
    private static final float[] throttleTable = new float[] { .75f, .80f, .90f, 1.0f };
    /**
     * Indexed by GameData.sceneManager.difficulty (0 to 3). accelTable scales all three rates in
     * randomizeParams, brakeTable is the base of aggression, and steerTable becomes maxSteer.
     */
    private static final float[] accelTable = new float[] { 0.8f, 0.85f, 0.90f, 0.95f };
    private static final float[] brakeTable = new float[] { .80f, .95f, 1.1f, 1.25f };
    private static final float[] steerTable = new float[] { 1.2f, 1.15f, 1.10f, 1.05f };

    /**
     * These statics only hold their initial values until the first reset; after that
     * randomizeParams overwrites them for every instance.
     */
    private static float accelRate = 0.20f;
    /**
     * applyOvertake multiplies the other bike's brake force by this and offsets throttle by 1.2
     * minus it.
     */
    private static float maxSteer = Rider.maxBrakeForce;
    private static float steerRate = 0.060f;
    private static float brakeRate = .70f;
    /**
     * Multiplies each waypoint's speed target in updateSpeedTarget.
     */
    private float aggression = 1.0f;
    private Slot stateA;
    private Slot stateB;

    private int bestIndex;

    private float steerRamp = 0.0f;
    /**
     * update sets this to 1 every frame, so steerToLine snaps lean to steer once they are within
     * 0.05.
     */
    private float gainScale;

    private Matrix frame;

    /**
     * Allocates every scratch object that reset and update write into, so it must be called first.
     */
    public final void attach(Bike car) {
        super.flags = 1;
        this.car = car;
        this.localPos = new float[4];
        this.ownOffset = new Vector3();
        this.scratch = new Vector3();
        this.wayPoint = new Vector3();
        this.frame = new Matrix();
        this.offset = new Vector3();
        this.tmpArray = new float[4];
        this.tmpVec = new Vector3();
        this.tmpMatrix = new Matrix();
        this.ahead = new Vector3();
        this.ownPos = new Vector3();
        this.frontPoint = new Vector3();
        this.probe = new Vector3();
        this.sideProbe = new Vector3();
        this.stateA = new Slot();
        this.stateB = new Slot();
    }

    public final void reset() {
        waypoint = 1;
        nextWaypoint = 2;
        prevWaypoint = 0;
        lapCount = 0;
        // Example: tuning[17] = 100 at difficulty 2 gives 100 × 0.447 × 0.9 = 40.23.
        targetSpeed = car.tuning[17]
                * 0.447f * throttleTable[GameData.sceneManager.difficulty];
        desiredSpeed = targetSpeed;

        lastDesired = desiredSpeed;

        this.phase = 0;

        this.localPos[0] = this.localPos[1] = this.localPos[2] = this.localPos[3] = 0.0f;

        this.ownOffset.set(0.0f, 0.0f, 0.0f);
        this.scratch.set(0.0f, 0.0f, 0.0f);
        this.wayPoint.set(0.0f, 0.0f, 0.0f);
        this.frame.setIdentity();

        this.lastLateral = 0.0f;
        
        this.throttle = -1.0f;
        
        this.segment = 0;
        this.lastSegment = this.segment;

        this.running = true;
        stuckTimer = 0;

        this.offset.set(0.0f, 0.0f, 0.0f);
        this.startTime = -1L;
        this.braking = false;

        this.stateA.reset();
        this.stateB.reset();

        // Runs last, after the difficulty-dependent targets are set.
        randomizeParams();
    }

    /**
     * Each rate is its Rider base times (accelTable[d] + a random value in [0, 0.3)). For example,
     * d = 0 with a random value of 0.1 gives a factor of 0.9. aggression is brakeTable[d] plus a
     * random value in [0, 0.8), so it lies in [0.8, 1.6) at d = 0.
     */
    private final void randomizeParams() {
        accelRate = Rider.throttleRate;
        accelRate *= accelTable[GameData.sceneManager.difficulty]
                + (CoralCanvas.random.nextFloat() * 0.3f);

        maxSteer = steerTable[GameData.sceneManager.difficulty];

        steerRate = Rider.steerRate;
        steerRate *= accelTable[GameData.sceneManager.difficulty]
                + (CoralCanvas.random.nextFloat() * 0.3f);

        brakeRate = Rider.damping;
        brakeRate *= accelTable[GameData.sceneManager.difficulty]
                + (CoralCanvas.random.nextFloat() * 0.3f);

        aggression = brakeTable[GameData.sceneManager.difficulty] + (CoralCanvas.random.nextFloat() * 0.80f);
    }

    /**
     * Sets only the field used to index steerGains; the tuning tables read
     * GameData.sceneManager.difficulty instead.
     */
    public final void setDifficulty(int diff) {
        this.difficulty = diff;
    }

    public final void onIdle() {
    }

    /**
     * Target is the waypoint's tilt times bikeSpecs[0][18]. A zero result keeps the previous
     * desiredSpeed. Example: tilt 0.5, spec 40 and aggression 1.2 give 24.
     */
    private void updateSpeedTarget() {
        float target = GameData.levelData.waypoints[this.segment][this.waypoint].tilt
                * GameData.bikeSpecs[0][18];

        if (target != 0.0f) {
            // Waypoints without a speed keep the previous target.
            this.desiredSpeed = target * aggression;
        }
    }

    /**
     * Advances at most one waypoint per call. Both indices wrap to 0 at segmentCounts[segment];
     * with a count of 5, waypoint 4 becomes 0 and nextWaypoint becomes 1.
     */
    private void advanceWaypoint() {
        Vector3.subtract(this.scratch,
                GameData.levelData.waypoints[this.segment][this.waypoint],
                this.car.position);

        // Move on to the next waypoint once close enough to the current one.
        if (this.scratch.lengthSquared() < searchRadius) {
            prevWaypoint = waypoint;
            waypoint++;
            if (waypoint == GameData.levelData.segmentCounts[segment]) {
                waypoint = 0;
            }

            nextWaypoint = waypoint + 1;
            if (nextWaypoint == GameData.levelData.segmentCounts[segment]) {
                nextWaypoint = 0;
            }

            updateSpeedTarget();
        }
    }

    /**
     * Places ownPos, sideProbe and frontPoint 2.5, 4 and 6.5 units ahead of the bike along its
     * normalized velocity. It then classifies each other racer by the first point it lies near,
     * skipping this bike by its index. Racer views map to bikes through their index. The return
     * value tells tickFrame whether to skip speed control.
     */
    public boolean checkOpponents() {
        boolean blocked = false;
        final int n = GameData.sceneManager.racers.length;
        
        rival = null;
        target = null;

        probe.copy(car.velocity);
        probe.normalize();
        frontPoint.copy(probe);
        ownPos.copy(probe);
        sideProbe.copy(probe);

        probe.scale(10.5f);
        frontPoint.scale(6.5f);
        ownPos.scale(2.5f);
        sideProbe.scale(4.0f);

        ownPos.add(car.position);
        frontPoint.add(car.position);
        sideProbe.add(car.position);

        stateA.reset();
        stateB.reset();

        bestIndex = -1;

        Vector3 carPos;

        // Handle range check
        for (int i = 0; i < n; i++) {
            if (i == car.index) {
                continue;
            }

            BikeView session = GameData.sceneManager.racers[i];

            Bike other = GameData.world.getBike(session.index);
            carPos = other.position;

            int insideRange = 0;

            float d = Vector3.distanceSquared(carPos, ownPos);

            isFaster(other);
            // 6.25 is 2.5 squared, so each zone test means within 2.5 units.
            if (d < 6.25f) {
                insideRange = 1;
            } else if (Vector3.distanceSquared(carPos, frontPoint) < 6.25f) {
                insideRange = 2;
            } else if (Vector3.distanceSquared(carPos, probe) < 6.25f) {
                insideRange = 3;
            }

            if (insideRange != 0) {
                isBehind(other);

                // Within 1 unit of the point 4 units ahead, which overrides the earlier zone.
                if (Vector3.distanceSquared(carPos, sideProbe) < 1.0f) {
                    insideRange = 4;
                    
                    // nextInt(10) > 6 matches 7, 8 or 9, a 3 in 10 chance of a collision when
                    // neither bike is collidable.
                    if (!car.collidable && !other.collidable && CoralCanvas.random.nextInt(10) > 6) {
                        GameData.sceneManager.collide(car, other);
                    } else {
                        car.brakeForce = Rider.maxBrakeForce * 1.0f;
                        
                        blocked = true;
                        applyOvertake(other);
                    }
                }

                if (insideRange == 1) {
                    // nextInt(10) > 7 matches only 8 or 9, a 2 in 10 chance.
                    if (!car.collidable && !other.collidable && CoralCanvas.random.nextInt(10) > 7) {
                        GameData.sceneManager.collide(car, other);
                    } else {
                        car.brakeForce = Rider.maxBrakeForce * 1.0f;
                        blocked = true;
                        
                        applyOvertake(other);
                    }
                } else if (insideRange == 2) {
                    blocked = false;
                    car.brakeForce = Rider.maxBrakeForce * 0.5f;

                    applyOvertake(other);
                }
            }
        }

        return blocked;
    }

    /**
     * True when the other bike's progress is more than 16 behind this one's.
     */
    private boolean isBehind(Bike other) {
        // does it trail me?
        return (other.progress < car.progress - 16.0f);
    }
    
    private boolean isFaster(Bike other) {
        return other.progress > 506.25f;
    }

    /**
     * Copies the other bike's controls, scaled. Example: other brake 1000 with maxSteer 1.1 gives
     * 1100. Other throttle 0.5 gives 0.4 + 0.1 = 0.5. update clamps throttle later.
     */
    private void applyOvertake(Bike other) {
        car.brakeForce = other.brakeForce * maxSteer;
        car.throttle = (other.throttle * 0.8f) + (1.2f - maxSteer);
    }
    
    /**
     * ownOffset is position plus the look-ahead vector, so localPos works out to the waypoint
     * minus the look-ahead vector. Transforming it by the inverse world matrix puts it in bike
     * space, where x is the sideways error.
     */
    private void steerToLine() {
        this.wayPoint.copy(GameData.levelData.waypoints[this.segment][this.waypoint]);

        // Waypoint relative to the look-ahead point, moved into the bike's local frame.
        this.localPos[0] = this.wayPoint.x - this.ownOffset.x + this.car.position.x;
        this.localPos[1] = this.wayPoint.y - this.ownOffset.y + this.car.position.y;
        this.localPos[2] = this.wayPoint.z - ownOffset.z + car.position.z;
        this.localPos[3] = 1.0f;

        this.frame.set(car.getWorldMatrix());

        this.frame.invert();
        this.frame.transform(this.localPos);

        this.lateralError = this.localPos[0];

        // Large errors steer proportionally; small ones only nudge while the error keeps growing.
        if (this.lateralError > this.speed / 10.0f || this.lateralError < -(this.speed / 10.0f)) {
            this.status = "adjusting";
            this.steer = this.lateralError
                    / (this.speed * this.steerGains[this.difficulty][0]);
        } else {
            // Within the threshold, a nonzero steer is cleared. A zero steer only gets a ±0.02
            // nudge when the error stays on one side and is not shrinking.
            if (this.steer == 0) {
                if (this.lateralError < 0 && this.lastLateral < 0
                        && this.lateralError <= this.lastLateral) {
                    this.steer = -0.02f;
                } else if (this.lateralError > 0 && this.lastLateral > 0
                        && this.lateralError >= this.lastLateral) {
                    this.steer = 0.02f;
                }
            } else {
                this.steer = 0;
            }
        }

        // Moves lean toward steer by steerRate × timeStep × gainScale per update while they differ
        // by more than 0.05. applySteer(true) lowers lean and applySteer(false) raises it.
        if (Math.abs(this.steer - this.car.lean) > 0.05f) {
            if (this.steer > this.car.lean) {
                applySteer(false, gainScale);
            } else if (this.steer < this.car.lean){
                applySteer(true, gainScale);
            }

        } else {
            if (gainScale == 1.0f) {
                this.car.lean = this.steer;
            }
            // force current turn to target turn
        }

        this.lastLateral = this.lateralError;
    }
    
    private void applySteer(boolean left, float multiplier) {
        int dir = (left) ? -1 : 1;
        this.car.lean += dir * (steerRate * GameData.timeStep) * multiplier;
    }
    
    /**
     * A dead band of ±1 around desiredSpeed: below it the bike brakes with 50000 or 10000, above
     * it the bike accelerates unless a rival blocks, and inside it the brake is released.
     */
    private void controlSpeed() {
        float error = this.desiredSpeed - this.currentSpeed;
        
        float speedError = 1.0f;
        
        if (error < speedError * -1.0f) {
            this.status = "slowing";
            if (braking) {
                this.car.brakeForce = 50000.0f;
            } else {
                this.car.brakeForce = 10000.0f;
            }

        } else {
            if (error > speedError && !blockedByRival) {
                this.car.brakeForce = 0;
                accelerate();
            } else {
                this.car.brakeForce = 0;
            }
        }
    }
    
    /**
     * The order matters: ownOffset is built before steerToLine reads it, and the waypoint advances
     * before steering targets it.
     */
    private void tickFrame() {
        float offsetFactor;

        offsetFactor = 25.0f;
        // Look further ahead the further the bike is below its target speed.
        this.speed = offsetFactor * (this.targetSpeed / this.currentSpeed);

        this.ownOffset.copy(this.car.velocity);
        this.ownOffset.normalize();
        this.ownOffset.scale(speed);
        Vector3.sum(this.ownOffset, this.car.position, this.ownOffset);

        advanceWaypoint();
        
        blockedByRival = checkOpponents();

        steerToLine();
        
        if (!blockedByRival) {
            controlSpeed();
        }
    }
    
    /**
     * Resets the per-frame values, then returns early while raceState is 0, which skips the
     * clamps. A rebuild request relocates the nearest waypoint and zeroes steering. Contact enters
     * phase 2 once and records the segment and start time.
     */
    public final void update() {
        this.timer = 0.0f;
        this.slipLimit = steerRate * GameData.timeStep;
        this.bestIndex = -1;
        this.gainScale = 1.0f;
        blockedByRival = true;

        currentSpeed = this.car.getSpeed();

        this.ahead.copy(car.velocity);
        // ahead ends as position plus ten times the velocity.
        this.ahead.scale(10.0f);

        Vector3.sum(this.ahead, this.ahead, car.position);

        if (GameData.raceState == 0) {
            return;
        } else if (car.needsRebuild) {
            findNearestWaypoint();
            car.needsRebuild = false;
            this.phase = 0;
            this.steer = 0;
            this.car.lean = 0;
            GameData.sceneManager.racers[car.index].resetPose();
        }

        if (car.inContact && this.phase != 2) {
            this.phase = 2;
            stepIndex = car.segment;
            rampStart = System.currentTimeMillis();
        }

        switch (this.phase) {
            case 0:
                this.status = "Starting up";
                this.accelerate();
                if (this.currentSpeed >= 2) {
                    this.phase = 1;
                }
                break;
            case 1:
                this.tickFrame();
                if (this.currentSpeed <  2) {
                    this.phase = 0;
                }
                break;
            case 2:
                // Stuck after contact: wait a while, then try to respawn on an earlier segment.
                this.steer = 0.8f;
                this.car.lean = 0.8f;
                this.car.brakeForce = 0.0f;
                this.car.throttle = 0.0f;

                // Waits 2750 ms plus a random 0 to 499 ms before trying to respawn.
                if (System.currentTimeMillis() > rampStart + 2750L + CoralCanvas.random.nextInt(500)) {
                    this.car.inContact = false;

                    // When setSegment fails, the bike steps back two segments and waits again. A
                    // negative step wraps to vertices.length - 4.
                    if (!this.car.setSegment(stepIndex)) {
                        // Try to go back further, after another wait
                        rampStart = System.currentTimeMillis();
                        stepIndex = stepIndex - 2;
                        if (stepIndex < 0) {
                            stepIndex = GameData.levelData.vertices.length - 4;
                        }                        
                    } else {
                        this.car.reset();

                        this.steer = 0.0f;
                    }
                }
                break;
        }

        applyLimits();

        // Keeps throttle and lean in [-1, 1] after every phase.
        this.car.throttle = FloatMath.clamp(-1.0f, this.car.throttle, 1.0f);
        this.car.lean = FloatMath.clamp(-1.0f, this.car.lean, 1.0f);
    }
    
    /**
     * Throttle rises by accelRate × timeStep per call, is capped at 1, and the brake is released.
     */
    private void accelerate() {
        this.car.throttle += accelRate * GameData.timeStep;
        if (this.car.throttle > 1.0f) {
            this.car.throttle = 1.0f;
        }
        this.car.brakeForce = 0.0f;
    }
    
    private void applyLimits() {
    }

    /**
     * Scans 20 waypoints, from waypoint - 10 to waypoint + 9, wrapping each index once; with a
     * count of 30 and waypoint 3, offset -10 gives 23. The strict comparison keeps the earlier of
     * two equal distances. It then targets the waypoint after the nearest one.
     */
    public void findNearestWaypoint() {
        int wpIndex = this.waypoint;
        float nearest = Float.MAX_VALUE;

        int range = -10;
        
        int wp = wpIndex;
        
        while (range < 10) {
            int relWp = wp + range;
            if (relWp < 0) {
                relWp = GameData.levelData.segmentCounts[this.segment] + relWp;
            } else {
                if (relWp > GameData.levelData.segmentCounts[this.segment] - 1) {
                    relWp = relWp - GameData.levelData.segmentCounts[this.segment];
                }
            }

            Vector3.subtract(this.scratch,
                    GameData.levelData.waypoints[this.segment][relWp],
                    car.position);

            if (nearest > this.scratch.length()) {
                nearest = this.scratch.length();
                wpIndex = relWp;
            }
            
            range++;
        }

        // Start from the waypoint after the nearest one.
        this.waypoint = wpIndex + 1;

        if (this.waypoint > GameData.levelData.segmentCounts[this.segment] - 1) {
            this.waypoint = 0;
        }
    }

    public void onEvent(int event) {
    }

    /**
     * Candidate record for opponent checks; reset clears the bike to null and the numbers to -1.
     */
    private final class Slot {
        public Bike car;
        public int index;
        public float dist;
        public float bestDist;

        Slot() {
            reset();
        }

        public void reset() {
            this.car = null;
            this.index = -1;
            this.dist = -1.0f;
            this.bestDist = -1.0f;
        }
    }
}
