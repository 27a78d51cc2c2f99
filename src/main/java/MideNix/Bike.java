/*
 * Simulates one racer on a track built from a strip of vertices, where each segment is two
 * triangles over four consecutive vertices and segment indices move in steps of 2. Each frame,
 * update runs simulate and then integratePhysics. simulate syncs the oriented box and circles from
 * transform, resolves contacts with other enabled bikes, walks forward through segments with
 * followTrack until the position lies over one, and clamps the bike to the track edges.
 * integratePhysics applies engine, brake and drag forces, steers by lean, and derives rpm, gear
 * and the next engine force. The 16-float transform holds the right, up and forward axes in
 * columns 0, 1 and 2 and the position in entries 3, 7 and 11, mirrored into position and bodyPose;
 * call initialize, then setTuning, then reset.
 */
package MideNix;

import Coral.CoralCanvas;
import Coral.Game.Collisions;
import Coral.Game.OrientedBox;
import Coral.Game.Sphere;
import Coral.Game.Tag;
import Coral.Math.Float.Angles;
import Coral.Math.Float.Matrix;
import Coral.Math.Float.Vector3;

/**
 * The segment frame lives in normal/front/cross, the last saved heading in prevRight/prevFront,
 * and the motion in velocity, speed and progress. The static delta, unit and speed fields are
 * scratch shared by every instance, so nothing in them survives from one call to the next.
 */
public class Bike {

    /**
     * Indexed by sceneManager.difficulty, so that value must be 0 to 3. A contact latches when
     * nextInt(10) exceeds the entry: at entry 7 only 8 and 9 pass, 2 chances in 10, while -1
     * passes every draw.
     */
    private static final int[] chanceTable = {7, 4, 1, -1};
    protected final float brakeRate;
    protected final float tractionRate;
    public boolean enabled = true;
    private BikeView view;
    public Matrix worldMatrix;
    /**
     * Written by followTrack, integratePhysics, placeOnSegment and setPosition; position is only a
     * copy, refreshed by readPosition after transform changes.
     */
    public float[] transform;
    /**
     * Scratch shared by all bikes; each method overwrites these before reading them.
     */
    private static float deltaX;
    private static float deltaY;
    private static float deltaZ;
    private static float unitX;
    private static float unitY;
    private static float unitZ;
    private static float forwardSpeed;
    private static float lateralSpeed;
    /**
     * Up axis of the current segment triangle, rebuilt only when the segment changes or when
     * placeOnSegment or computeSegmentFrame runs.
     */
    private float normalX;
    private float normalY;
    private float normalZ;
    private float frontX;
    private float frontY;
    private float frontZ;
    /**
     * Right axis, normal × front; keepOnTrack and placeOnSegment offset positions along it.
     */
    public float crossX;
    public float crossY;
    public float crossZ;
    /**
     * Snapshot taken by saveBasis; handleContacts uses prevFront to tell which bikes are ahead,
     * followTrack to carry the heading into a new segment, and integratePhysics to get the heading
     * angle.
     */
    private float prevRightX;
    private float prevRightY;
    private float prevRightZ;
    private float prevFrontX;
    private float prevFrontY;
    private float prevFrontZ;
    /**
     * Value from Collisions.pointSegmentDistanceSq against the current start–end edge; -1 after
     * reset marks that none has been measured yet.
     */
    public float progress;
    public float previousProgress;
    /**
     * Computed at the end of integratePhysics and applied at the start of the next call, so a
     * throttle change acts one step later.
     */
    private float engineForce;
    /**
     * Signed: negative when moving against the forward axis, and clamped to no less than -5.
     */
    private float speed;
    private float speedScale;
    public float lean;
    public float throttle;
    public float brakeForce;
    public Vector3 nearestPoint;
    public int index;
    /**
     * Index of the first of the current segment's four vertices, moved in steps of 2 and wrapped
     * between 0 and vertices.length - 4.
     */
    public int segment;
    /**
     * -1 forces followTrack to rebuild the frame on its next hit.
     */
    public int lastSegment;
    private Vector3 segStart;
    private Vector3 segMid;
    private Vector3 segEnd;
    private Vector3 segExtra;
    /**
     * Circles on the x/z plane centred by updateFilters; the camera circle, radius 500, decides
     * which bikes the bike with index 11 marks collidable.
     */
    private Sphere frontFilter;
    private Sphere rearFilter;
    private Sphere cameraFilter;
    /**
     * Oriented box used for bike-to-bike overlap; its axes and centre come from transform, and its
     * extents come from setTuning.
     */
    public OrientedBox bodyPose;
    private Tag collider;
    public Vector3 position;
    public Vector3 velocity;
    /**
     * Written for other bikes by the bike whose index is 11: true only when that other bike is
     * ahead of it and inside its camera circle.
     */
    public boolean collidable;
    public boolean needsRebuild;
    public int lanePosition;
    /**
     * Time on BrateVex.GameData.startTime's clock when the bike was first found off its segment; 0
     * means not stuck.
     */
    public float stuckSince;
    private Vector3 scratch;
    private int rpm;
    /**
     * Ranges from -1 to 6, and tuning[3 + gear] is read for it, so tuning entries 2 to 9 must
     * exist.
     */
    private int gear;
    private Vector3 impulse;
    /**
     * Set while keepOnTrack pushes the bike back from an edge and kept until the next keepOnTrack,
     * so it stops the separation loop in the next frame's handleContacts.
     */
    private boolean repositioning;
    /**
     * Entries 12 to 15 are written only by setIdentity, so each copy back into transform restores
     * its bottom row to 0, 0, 0, 1.
     */
    private float[] tmpMatrix;
    private int lapCount = 0;
    /**
     * Once set, this bike skips handleContacts and other bikes skip it as well; in the shown code
     * only reset clears it.
     */
    public boolean inContact = false;
    /**
     * Indices read here: 0, 2 to 17, 19 and 20.
     */
    public float[] tuning;
    /**
     * Sets only the two final rates; every other object is allocated by initialize.
     */
    public Bike() {
        brakeRate = 30.0F;
        tractionRate = 15.0F;
    }

    /**
     * Allocates every working object and zeroes the driving state. The seg* vectors get
     * placeholders that followTrack and findSegment later replace with references into the level's
     * vertex array, so those vectors must not be mutated.
     */
    public final void initialize(BikeView view) {
        this.view = view;
        index = view.index;
        worldMatrix = new Matrix();
        transform = new float[16];
        tmpMatrix = new float[16];
        position = new Vector3();
        frontFilter = new Sphere();
        cameraFilter = new Sphere();
        rearFilter = new Sphere();
        bodyPose = new OrientedBox();
        velocity = new Vector3();
        impulse = new Vector3();
        segStart = new Vector3(-1F, 1.0F, 2.0F);
        segMid = new Vector3(-1F, 1.0F, -1F);
        segEnd = new Vector3(2.0F, 1.0F, -1F);
        segExtra = new Vector3(-1F, 1.0F, -1F);
        collider = new Tag();
        scratch = new Vector3();
        lastSegment = -1;
        lean = 0.0F;
        throttle = 0.0F;
        brakeForce = 0.0F;
        lanePosition = 0;
        progress = 0.0F;
        previousProgress = 0.0F;
        gear = 0;
        rpm = 0;
        speed = 0.0F;
        setIdentity(tmpMatrix);
        // Starts bodyPose from the view's start pose.
        setCameraPose(view.startPose);
        loadMatrix(transform);
        readPosition();
        nearestPoint = new Vector3();
        repositioning = false;
        collidable = true;
    }

    /**
     * Drops references so the objects can be collected; update, reset and the other methods that
     * use these objects must not run again unless initialize is called first.
     */
    public final void dispose() {
        nearestPoint = null;
        tuning = null;
        scratch = null;
        collider = null;
        segExtra = null;
        segEnd = null;
        segMid = null;
        segStart = null;
        impulse = null;
        velocity = null;
        bodyPose = null;
        rearFilter = null;
        cameraFilter = null;
        frontFilter = null;
        position = null;
        tmpMatrix = null;
        transform = null;
        worldMatrix = null;
    }

    /**
     * Needs setTuning first, because the circle radii come from tuning[19], and needs the position
     * already placed on the track, because findSegment searches from it.
     */
    public final void reset() {
        inContact = false;
        lean = 0.0F;
        throttle = 0.0F;
        brakeForce = 0.0F;
        speed = 0.0F;
        gear = 0;
        rpm = 0;
        lanePosition = 0;
        // -1 marks progress as unmeasured; integratePhysics and keepOnTrack test for it.
        progress = -1F;
        previousProgress = -1F;
        lastSegment = -1;
        velocity.set(0.0F, 0.0F, 0.0F);
        impulse.set(0.0F, 0.0F, 0.0F);
        // Starts at the last segment so findSegment can walk back through the whole track.
        segment = GameData.levelData.vertices.length - 4;
        collidable = true;
        setIdentity(tmpMatrix);
        engineForce = 0.0F;
        frontFilter.setRadius(tuning[19]);
        // The rear circle gets four times the front radius.
        rearFilter.setRadius(tuning[19] * 4F);
        cameraFilter.setRadius(500F);
        updateFilters(transform);
        findSegment();
    }

    /**
     * Contact and track handling run before integration, so the integration step uses the velocity
     * that handleContacts and keepOnTrack left.
     */
    public final void update(float dt) {
        if(!enabled)
            return;
        simulate(dt);
        integratePhysics(dt);
    }

    private final void simulate(float stepTime) {
        // Refreshes bodyPose and the circles from the transform left by the previous frame before
        // any overlap test.
        updateFilters(transform);
        if(!inContact)
            handleContacts();
        while(!followTrack());
        // followTrack returns false only after moving forward a segment, so the loop before this
        // line re-tests until the bike is over a segment or has been stepped back; only then are
        // the edges enforced.
        keepOnTrack(stepTime);
    }

    /**
     * Checks this bike against every slot from ContactGrid.count - 1 down to 0. Pairs that are
     * linked, closer than 100 units (squared distance below 10000) and have overlapping boxes are
     * pushed apart, and they exchange their velocity components along the line between them.
     */
    private final void handleContacts() {
        for(int bikeIdx = ContactGrid.count - 1; bikeIdx >= 0; bikeIdx--) {
            Bike other = GameData.world.getBike(bikeIdx);
            if(bikeIdx != index && other.enabled) {
                // Only the bike with index 11 updates other bikes' collidable flags.
                if(index == 11) {
                    deltaX = other.position.x - position.x;
                    deltaY = other.position.y - position.y;
                    deltaZ = other.position.z - position.z;
                    // only bikes ahead of this one are marked collidable
                    if(prevFrontX * deltaX + prevFrontY * deltaY + prevFrontZ * deltaZ > 0.0F) {
                        if(Collisions.sphereOverlap(cameraFilter, other.cameraFilter))
                            other.collidable = true;
                        else
                            other.collidable = false;
                    } else
                        other.collidable = false;
                }
                if(!other.inContact) {
                    // The cheap link and distance checks gate the oriented-box test.
                    boolean flag = GameData.world.isLinked(index, bikeIdx);
                    if(flag) {
                        if(Vector3.distanceSquared(position, other.position) < 10000F)
                            flag = Collisions.obbOverlap(bodyPose, other.bodyPose);
                        else
                            flag = false;
                    }
                    if(flag) {
                        // Positive when this bike is faster; the latch below needs it to exceed
                        // 0.1 on getNormalizedSpeed's 0 to 1 scale.
                        float distDiff = getNormalizedSpeed() - other.getNormalizedSpeed();
                        if(CoralCanvas.random.nextInt(10) > chanceTable[BrateVex.GameData.sceneManager.difficulty] && distDiff > 0.1F) {
                            inContact = true;
                            other.inContact = true;
                        }
                        deltaX = other.position.x - position.x;
                        deltaY = other.position.y - position.y;
                        deltaZ = other.position.z - position.z;
                        // Coincident centres would give a zero length; a small equal offset
                        // supplies a direction instead.
                        if(deltaX == 0.0F && deltaY == 0.0F && deltaZ == 0.0F)
                            deltaX = deltaY = deltaZ = 0.01F;
                        float len = 1.0F / (float)Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ);
                        unitX = deltaX * len;
                        unitY = deltaY * len;
                        unitZ = deltaZ * len;
                        // Keeps the unnormalised offset when normalising produced NaN.
                        if(!Float.isNaN(unitX) && !Float.isNaN(unitY) && !Float.isNaN(unitZ)) {
                            deltaX = unitX;
                            deltaY = unitY;
                            deltaZ = unitZ;
                        }
                        // push this bike back along the contact direction until the boxes separate
                        while(Collisions.obbOverlap(bodyPose, other.bodyPose) && !repositioning) {
                            // Plays a sound only for pairs that include the bike with index 11 and
                            // only under the listed BrateVex.GameData conditions, once per
                            // separation step.
                            if((index == 11 || bikeIdx == 11) && other.enabled && BrateVex.GameData.raceState == 1 && BrateVex.GameData.order[0] == 1)
                                BrateVex.GameData.soundPlayer.triggerPlay(1, 25, 1);
                            // Each step moves by the normalised direction, so separation takes
                            // about one step per unit of overlap; setCameraPosition must follow so
                            // the next overlap test sees the new centre.
                            position.x -= deltaX;
                            position.y -= deltaY;
                            position.z -= deltaZ;
                            setCameraPosition(position.x, position.y, position.z);
                        }
                        // Clears the link so the pair is not resolved again until it is relinked.
                        GameData.world.setLinked(index, bikeIdx, false);
                        // Copies the pushed position into transform, which followTrack and
                        // readPosition read next.
                        transform[3] = position.x;
                        transform[7] = position.y;
                        transform[11] = position.z;
                        // Relative speed along the contact direction. Subtracting it from this
                        // bike and adding it to the other exchanges their components along that
                        // direction: with velocities (10,0,0) and (0,0,0) and direction (1,0,0),
                        // impactSpeed is 10 and the results are (0,0,0) and (10,0,0). Both
                        // vertical components become 0.
                        float impactSpeed = velocity.x * deltaX + velocity.y * deltaY + velocity.z * deltaZ - (other.velocity.x * deltaX + other.velocity.y * deltaY + other.velocity.z * deltaZ);
                        deltaX *= impactSpeed;
                        deltaY *= impactSpeed;
                        deltaZ *= impactSpeed;
                        impulse.x = velocity.x - deltaX;
                        impulse.z = velocity.z - deltaZ;
                        impulse.y = 0.0F;
                        other.impulse.x = other.velocity.x + deltaX;
                        other.impulse.z = other.velocity.z + deltaZ;
                        other.impulse.y = 0.0F;
                        other.velocity.copy(other.impulse);
                        velocity.copy(impulse);
                    }
                }
            }
        }
    }

    /**
     * Tests whether the position lies over the triangle (start, mid, end) or (end, mid, extra). On
     * a hit it snaps the height, rebuilds the frame when the segment is new, and returns true. On
     * a miss on the positive side of the start–mid edge it moves forward and returns false; the
     * last segment wraps to 0 and reports a lap. On any other miss it steps back one segment,
     * wrapping 0 to vertices.length - 4, and returns true.
     */
    private final boolean followTrack() {
        int i = 0;
        loadMatrix(transform);
        saveBasis();
        segStart = GameData.levelData.vertices[segment];
        segMid = GameData.levelData.vertices[segment + 1];
        segEnd = GameData.levelData.vertices[segment + 2];
        segExtra = GameData.levelData.vertices[segment + 3];
        deltaX = position.x - segStart.x;
        deltaY = position.y - segStart.y;
        deltaZ = position.z - segStart.z;
        // Horizontal perpendicular of the start–mid edge; its dot product with the offset from
        // segStart tells which side of that edge the bike is on.
        unitX = -(segStart.z - segMid.z);
        unitY = 0.0F;
        unitZ = segStart.x - segMid.x;
        boolean flag = Collisions.intersectRayTriangle(position, segStart, segMid, segEnd, scratch);
        if(!flag)
            flag = Collisions.intersectRayTriangle(position, segEnd, segMid, segExtra, scratch);
        if(flag) {
            // Height comes from the triangle hit, while x and z stay as integrated.
            transform[7] = scratch.y;
            if(lastSegment != segment) {
                lastSegment = segment;
                float edgeAX = segMid.x - segStart.x;
                float edgeAY = segMid.y - segStart.y;
                float edgeAZ = segMid.z - segStart.z;
                float edgeBX = segEnd.x - segStart.x;
                float edgeBY = segEnd.y - segStart.y;
                float edgeBZ = segEnd.z - segStart.z;
                // Up axis: (mid - start) × (end - start), normalised.
                normalX = edgeAY * edgeBZ - edgeAZ * edgeBY;
                normalY = edgeAZ * edgeBX - edgeAX * edgeBZ;
                normalZ = edgeAX * edgeBY - edgeAY * edgeBX;
                float invNormalLen = 1.0F / (float)Math.sqrt(normalX * normalX + normalY * normalY + normalZ * normalZ);
                normalX *= invNormalLen;
                normalY *= invNormalLen;
                normalZ *= invNormalLen;
                // Forward axis runs from start to end, normalised; the right axis is then normal ×
                // front.
                frontX = segEnd.x - segStart.x;
                frontY = segEnd.y - segStart.y;
                frontZ = segEnd.z - segStart.z;
                float invFrontLen = 1.0F / (float)Math.sqrt(frontX * frontX + frontY * frontY + frontZ * frontZ);
                frontX *= invFrontLen;
                frontY *= invFrontLen;
                frontZ *= invFrontLen;
                crossX = normalY * frontZ - normalZ * frontY;
                crossY = normalZ * frontX - normalX * frontZ;
                crossZ = normalX * frontY - normalY * frontX;
                transform[0] = crossX;
                transform[4] = crossY;
                transform[8] = crossZ;
                transform[1] = normalX;
                transform[5] = normalY;
                transform[9] = normalZ;
                transform[2] = frontX;
                transform[6] = frontY;
                transform[10] = frontZ;
                // keep the previous heading relative to the new segment frame
                float rotCross = prevFrontZ * frontX - prevFrontX * frontZ;
                // Clamped because float drift can push the dot product of two unit vectors just
                // past ±1, where acos has no value.
                float angle = prevFrontX * frontX + prevFrontY * frontY + prevFrontZ * frontZ;
                if(angle > 1.0F)
                    angle = 1.0F;
                else if(angle < -1F)
                    angle = -1F;
                float theta;
                // The sign of the y component of prevFront × front picks the direction. Both
                // branches share the same cosine, so only sin(theta) differs; with an unchanged
                // heading the dot is 1, theta is 2π and sin is about 0, which leaves the frame as
                // built.
                if(rotCross < 0.0F)
                    theta = Angles.acos(angle);
                else
                    theta = 6.2831855F - Angles.acos(angle);
                float sinT = (float)Math.sin(theta);
                // Rotates the right and forward columns about the up column, in the same form as
                // rotateMatrixY.
                tmpMatrix[0] = transform[0] * angle + transform[2] * -sinT;
                tmpMatrix[1] = transform[1];
                tmpMatrix[2] = transform[0] * sinT + transform[2] * angle;
                tmpMatrix[3] = transform[3];
                tmpMatrix[4] = transform[4] * angle + transform[6] * -sinT;
                tmpMatrix[5] = transform[5];
                tmpMatrix[6] = transform[4] * sinT + transform[6] * angle;
                tmpMatrix[7] = transform[7];
                tmpMatrix[8] = transform[8] * angle + transform[10] * -sinT;
                tmpMatrix[9] = transform[9];
                tmpMatrix[10] = transform[8] * sinT + transform[10] * angle;
                tmpMatrix[11] = transform[11];
                System.arraycopy(tmpMatrix, 0, transform, 0, 16);
            }
        } else if(segment != GameData.levelData.vertices.length - 4) {
            float surfaceDist = deltaX * unitX + deltaY * unitY + deltaZ * unitZ;
            if(surfaceDist > 0.0F) {
                stuckSince = 0.0F;
                segment += 2;
                return false;
            }
            // Starts the stuck timer on the first miss; any forward move resets it.
            if(stuckSince == 0.0F)
                stuckSince = BrateVex.GameData.startTime;
            // off the track for too long: respawn on the current segment, or on the one that
            // setSegment stepped back to when both spots are taken
            if(BrateVex.GameData.startTime - stuckSince > 5500.0F) {
                if(index == 11)
                    BrateVex.GameData.canvas.notifyEvent(16, -1);
                if(!setSegment(segment))
                    setSegment(segment);
                stuckSince = 0.0F;
            }
            // Steps back one segment whether or not a respawn happened, wrapping from 0 to the
            // last segment.
            if(segment == 0)
                i = GameData.levelData.vertices.length - 4;
            else
                i = segment - 2;
            segment = i;
        } else {
            float surfaceDist = deltaX * unitX + deltaY * unitY + deltaZ * unitZ;
            if(surfaceDist > 0.0F) {
                stuckSince = 0.0F;
                segment = 0;
                BrateVex.GameData.sceneManager.completeLap(view.index);
                return false;
            }
            if(stuckSince == 0.0F)
                stuckSince = BrateVex.GameData.startTime;
            if(BrateVex.GameData.startTime - stuckSince > 5500.0F) {
                if(index == 11)
                    BrateVex.GameData.canvas.notifyEvent(16, -1);
                if(!setSegment(segment))
                    setSegment(segment);
                stuckSince = 0.0F;
            }
            if(segment == 0)
                i = GameData.levelData.vertices.length - 4;
            else
                i = segment - 2;
            segment = i;
        }
        return true;
    }

    /**
     * Builds the same normal/front/cross frame as followTrack into transform's axis columns,
     * without carrying over the heading, then passes transform to applyTransform; the position
     * entries stay as they were.
     */
    public void computeSegmentFrame() {
        segStart = GameData.levelData.vertices[segment];
        segMid = GameData.levelData.vertices[segment + 1];
        segEnd = GameData.levelData.vertices[segment + 2];
        float edgeAX = segMid.x - segStart.x;
        float edgeAY = segMid.y - segStart.y;
        float edgeAZ = segMid.z - segStart.z;
        float edgeBX = segEnd.x - segStart.x;
        float edgeBY = segEnd.y - segStart.y;
        float edgeBZ = segEnd.z - segStart.z;
        normalX = edgeAY * edgeBZ - edgeAZ * edgeBY;
        normalY = edgeAZ * edgeBX - edgeAX * edgeBZ;
        normalZ = edgeAX * edgeBY - edgeAY * edgeBX;
        float invNormalLen = 1.0F / (float)Math.sqrt(normalX * normalX + normalY * normalY + normalZ * normalZ);
        normalX *= invNormalLen;
        normalY *= invNormalLen;
        normalZ *= invNormalLen;
        frontX = segEnd.x - segStart.x;
        frontY = segEnd.y - segStart.y;
        frontZ = segEnd.z - segStart.z;
        float invFrontLen = 1.0F / (float)Math.sqrt(frontX * frontX + frontY * frontY + frontZ * frontZ);
        frontX *= invFrontLen;
        frontY *= invFrontLen;
        frontZ *= invFrontLen;
        crossX = normalY * frontZ - normalZ * frontY;
        crossY = normalZ * frontX - normalX * frontZ;
        crossZ = normalX * frontY - normalY * frontX;
        transform[0] = crossX;
        transform[4] = crossY;
        transform[8] = crossZ;
        transform[1] = normalX;
        transform[5] = normalY;
        transform[9] = normalZ;
        transform[2] = frontX;
        transform[6] = frontY;
        transform[10] = frontZ;
        applyTransform(transform);
    }

    /**
     * Reloads the first two vertices of the current segment, fills the shared perpendicular
     * scratch, and attaches the scene camera to this bike.
     */
    public void alignToSegment() {
        segStart = GameData.levelData.vertices[segment];
        segMid = GameData.levelData.vertices[segment + 1];
        unitX = -(segStart.z - segMid.z);
        unitZ = segStart.x - segMid.x;
        BrateVex.GameData.sceneManager.camera.attach(this);
    }

    /**
     * Clamps the bike against the segment's side edges using progress from the previous
     * integratePhysics. Above 1681 it is placed 4.5 units along the right axis from its projection
     * on the mid–extra edge. Below 16, except the -1 sentinel, it is placed 4.5 units against the
     * right axis from its projection on the start–end edge. Either clamp scales velocity by 0.7
     * and nudges lean by 0.02, which integratePhysics turns into steering; y is not changed.
     */
    private final void keepOnTrack(float dt) {
        repositioning = true;
        if(progress > 1681F) {
            Collisions.projectPointOnLine(segMid, segExtra, position, nearestPoint);
            position.x = nearestPoint.x + crossX * 4.5F;
            position.z = nearestPoint.z + crossZ * 4.5F;
            velocity.scale(0.7F);
            lean += 0.02F;
        } else
        if(progress < 16F && progress != -1F) {
            Collisions.projectPointOnLine(segStart, segEnd, position, nearestPoint);
            position.x = nearestPoint.x - crossX * 4.5F;
            position.z = nearestPoint.z - crossZ * 4.5F;
            velocity.scale(0.7F);
            lean -= 0.02F;
        } else
        {
            repositioning = false;
        }
        // Lane from the same measure: below 100 gives -1, including the -1 sentinel, above 1150
        // gives 1, and anything between gives 0.
        if(progress < 100F)
            lanePosition = -1;
        else
        if(progress > 1150F)
            lanePosition = 1;
        else
            lanePosition = 0;
    }

    /**
     * Explicit Euler step in the x/z plane, worked in the bike's heading frame; y is left to
     * followTrack's height snap.
     */
    private final void integratePhysics(float timeStep) {
        saveBasis();
        // Heading about the vertical, taken from the saved forward axis; forwardSpeed and
        // lateralSpeed are the velocity rotated into that heading.
        float heading = Angles.atan2(prevFrontX, prevFrontZ);
        float sinHeading = (float)Math.sin(heading);
        float cosHeading = (float)Math.cos(heading);
        forwardSpeed = cosHeading * velocity.z + sinHeading * velocity.x;
        lateralSpeed = -sinHeading * velocity.z + cosHeading * velocity.x;
        // When reversing, brakeForce has no effect and engine force alone acts on the forward
        // axis.
        float netForce = engineForce;
        if(forwardSpeed >= 0.0F)
            netForce -= brakeForce;
        // tuning[15] and tuning[16] are linear drag coefficients for the forward and lateral axes,
        // and tuning[11] is a quadratic one for both. Each term follows the sign of its speed, so
        // drag opposes motion. Dividing by tuning[14] turns forces into accelerations.
        unitX = -(tuning[15] * forwardSpeed + tuning[11] * forwardSpeed * Math.abs(forwardSpeed));
        unitZ = -(tuning[16] * lateralSpeed + tuning[11] * lateralSpeed * Math.abs(lateralSpeed));
        deltaX = (netForce + unitX) / tuning[14];
        deltaZ = unitZ / tuning[14];
        // Rotates the accelerations back to world x and z before adding them.
        velocity.x += timeStep * (cosHeading * deltaZ + sinHeading * deltaX);
        velocity.z += timeStep * (-sinHeading * deltaZ + cosHeading * deltaX);
        // Snaps tiny components to zero so a stopped bike does not creep.
        if(velocity.x > -0.0001F && velocity.x < 0.0001F)
            velocity.x = 0.0F;
        if(velocity.z > -0.0001F && velocity.z < 0.0001F)
            velocity.z = 0.0F;
        position.x += timeStep * velocity.x * 1.0F;
        position.z += timeStep * velocity.z * 1.0F;
        // The magnitude takes the sign of forwardSpeed, so reversing gives a negative speed.
        speed = velocity.length() * Angles.sign(forwardSpeed);
        transform[3] = position.x;
        transform[11] = position.z;
        // Turn rate is speed times sin(lean) over tuning[12]. With lean π/6, sin is 0.5; if
        // tuning[12] is 1 the radius is 2, and speed 10 over dt 0.1 turns 0.5 radians. Lean 0
        // divides by zero in double, which gives an infinite radius and no turn.
        float turnRadius = (float)((double)tuning[12] / Math.sin(lean));
        float angularTurn = (speed / turnRadius) * timeStep;
        // Non-zero turns smaller than 1e-9 in magnitude are raised to ±1e-9.
        if(angularTurn > -1E-09F && angularTurn < 0.0F)
            angularTurn = -1E-09F;
        else
        if(angularTurn < 1E-09F && angularTurn > 0.0F)
            angularTurn = 1E-09F;
        if(Math.abs(angularTurn) > 0.0F) {
            // Turns the heading and saves the new basis for the next step.
            rotateMatrixY(transform, angularTurn);
            saveBasis();
        }
        applyTransform(transform);
        readPosition();
        previousProgress = progress;
        // Measured after the move; keepOnTrack in the next frame acts on it.
        progress = Collisions.pointSegmentDistanceSq(segStart, segEnd, position);
        // Replaces the reset sentinel so the first measured step shows no jump.
        if(previousProgress == -1F)
            previousProgress = progress;
        if(speed < -5F)
            speed = -5F;
        // Dividing signed speed by tuning[13] and multiplying by the gear's tuning entry and
        // tuning[10] gives an angular rate, and 60/2π converts radians per second to revolutions
        // per minute. This uses the previous step's gear, since updateGear runs afterwards.
        rpm = (int)(((speed / tuning[13]) * tuning[3 + gear] * 60F * tuning[10]) / 6.2831855F);
        if(rpm < -4000)
            rpm = -4000;
        updateGear();
        // Force for the next step: the torque curve times throttle, tuning[0], and the same gear
        // and tuning[10] factors.
        engineForce = torqueAt(rpm) * throttle * tuning[0] * tuning[3 + gear] * tuning[10];
    }

    private static final void setIdentity(float[] matrix) {
        matrix[0] = 1.0F;
        matrix[1] = 0.0F;
        matrix[2] = 0.0F;
        matrix[3] = 0.0F;
        matrix[4] = 0.0F;
        matrix[5] = 1.0F;
        matrix[6] = 0.0F;
        matrix[7] = 0.0F;
        matrix[8] = 0.0F;
        matrix[9] = 0.0F;
        matrix[10] = 1.0F;
        matrix[11] = 0.0F;
        matrix[12] = 0.0F;
        matrix[13] = 0.0F;
        matrix[14] = 0.0F;
        matrix[15] = 1.0F;
    }

    /**
     * Places the bike on a free spawn spot of segment idx and returns true. When both spots there
     * are taken, it steps back 2 and returns false, leaving the caller to retry. Stepping below 0
     * wraps to the last segment and recurses; if that segment is also full, it steps back once
     * more and returns false.
     */
    public final boolean setSegment(int idx) {
        segment = idx;
        // both spawn spots on this segment are taken: step back one segment
        if(ContactGrid.firstSpawnSegment == segment && ContactGrid.secondSpawnSegment == segment) {
            segment -= 2;
            if(segment < 0) {
                segment = GameData.levelData.vertices.length - 4;
                return setSegment(segment);
            } else {
                return false;
            }
        }
        // If the first spot is taken, use the second; otherwise take the first.
        if(ContactGrid.firstSpawnSegment == segment) {
            placeOnSegment(false);
            return true;
        } else {
            placeOnSegment(true);
            return true;
        }
    }

    /**
     * isExtra true uses the first spot, at the midpoint of the start–end edge and 10 units against
     * the right axis. False uses the second spot, at the midpoint of the mid–extra edge and 10
     * units along it. Height is the average of the start and mid heights plus 10 times the forward
     * y. Each spot is recorded in ContactGrid with an expiry 5000 past startTime.
     */
    private void placeOnSegment(boolean isExtra) {
        segStart = GameData.levelData.vertices[segment];
        segMid = GameData.levelData.vertices[segment + 1];
        segEnd = GameData.levelData.vertices[segment + 2];
        segExtra = GameData.levelData.vertices[segment + 3];
        // Recomputes normal, front and cross before they are used for the offsets.
        computeSegmentFrame();
        deltaY = (segMid.y - segStart.y) / 2.0F + frontY * 10F + segStart.y;
        if(isExtra) {
            deltaX = (segStart.x + segEnd.x) / 2.0F - crossX * 10F;
            deltaZ = (segStart.z + segEnd.z) / 2.0F - crossZ * 10F;
            ContactGrid.firstSpawnSegment = segment;
            ContactGrid.firstSpawnExpiry = BrateVex.GameData.startTime + 5000L;
        } else {
            deltaX = (segMid.x + segExtra.x) / 2.0F + crossX * 10F;
            deltaZ = (segMid.z + segExtra.z) / 2.0F + crossZ * 10F;
            ContactGrid.secondSpawnSegment = segment;
            ContactGrid.secondSpawnExpiry = BrateVex.GameData.startTime + 5000L;
        }
        throttle = 0.0F;
        velocity.set(0.0F, 0.0F, 0.0F);
        setPosition(deltaX, deltaY, deltaZ);
        transform[0] = crossX;
        transform[4] = crossY;
        transform[8] = crossZ;
        transform[1] = normalX;
        transform[5] = normalY;
        transform[9] = normalZ;
        transform[2] = frontX;
        transform[6] = frontY;
        transform[10] = frontZ;
        needsRebuild = true;
    }

    /**
     * Torque falls linearly with rpm as 0.1 × (21000 - r), so r 1000 gives 2000 and r 21000 gives
     * 0. It is 0 once speed times 2.2 reaches tuning[17], or when speed is below -5.
     */
    private final float torqueAt(int r) {
        if(speed < -5F)
            return 0.0F;
        if(speed * 2.2F < tuning[17])
            return (float)(100 * (1000 - (r - 20000))) * 0.001F;
        else
            return 0.0F;
    }

    /**
     * Bands are percentages of tuning[17], compared with speed times 2.2. With tuning[17] 200:
     * gear 1 below 40, gear 2 from 40 to 100, gear 3 to 120, gear 4 to 160, gear 5 to 190, gear 6
     * to 200. Values exactly on a boundary, values above the top band, and a speed of 0 keep the
     * previous gear; negative speed selects -1.
     */
    private final void updateGear() {
        float speedLimitKmh = tuning[17] / 100F;
        float speedKmh = speed * 2.2F;
        if(speed > 0.0F && speedKmh < speedLimitKmh * 20F)
            gear = 1;
        else
        if(speedKmh > speedLimitKmh * 20F && speedKmh < speedLimitKmh * 50F)
            gear = 2;
        else
        if(speedKmh > speedLimitKmh * 50F && speedKmh < speedLimitKmh * 60F)
            gear = 3;
        else
        if(speedKmh > speedLimitKmh * 60F && speedKmh < speedLimitKmh * 80F)
            gear = 4;
        else
        if(speedKmh > speedLimitKmh * 80F && speedKmh < speedLimitKmh * 95F)
            gear = 5;
        else
        if(speedKmh > speedLimitKmh * 95F && speedKmh < speedLimitKmh * 100F)
            gear = 6;
        else
        if(speed < 0.0F)
            gear = -1;
    }

    /**
     * Call after anything changes transform, so position matches it.
     */
    public final void readPosition() {
        position.x = transform[3];
        position.y = transform[7];
        position.z = transform[11];
    }

    /**
     * Copies the right and forward columns of transform into prevRight and prevFront.
     */
    private final void saveBasis() {
        prevRightX = transform[0];
        prevRightY = transform[4];
        prevRightZ = transform[8];
        prevFrontX = transform[2];
        prevFrontY = transform[6];
        prevFrontZ = transform[10];
    }

    /**
     * Syncs bodyPose to the whole matrix and centres all three circles on its x and z.
     */
    private final void updateFilters(float[] mat) {
        setCameraPose(mat);
        frontFilter.setXY(mat[3], mat[11]);
        cameraFilter.setXY(mat[3], mat[11]);
        rearFilter.setXY(mat[3], mat[11]);
    }

    /**
     * setTuning feeds tuning[20] and tuning[19] in here as the box extents.
     */
    public final void setCameraOffset(float x, float y, float z) {
        bodyPose.extentX = x;
        bodyPose.extentY = y;
        bodyPose.extentZ = z;
    }

    /**
     * Moves only the box centre; transform and position are untouched, so callers update them
     * separately, as handleContacts does.
     */
    public final void setCameraPosition(float x, float y, float z) {
        bodyPose.centerX = x;
        bodyPose.centerY = y;
        bodyPose.centerZ = z;
    }

    /**
     * Columns 0, 1 and 2 become the box axes, and entries 3, 7 and 11 its centre.
     */
    public final void setCameraPose(float[] matrix) {
        bodyPose.axis0X = matrix[0];
        bodyPose.axis0Y = matrix[4];
        bodyPose.axis0Z = matrix[8];
        bodyPose.axis1X = matrix[1];
        bodyPose.axis1Y = matrix[5];
        bodyPose.axis1Z = matrix[9];
        bodyPose.axis2X = matrix[2];
        bodyPose.axis2Y = matrix[6];
        bodyPose.axis2Z = matrix[10];
        bodyPose.centerX = matrix[3];
        bodyPose.centerY = matrix[7];
        bodyPose.centerZ = matrix[11];
    }

    /**
     * Keeps transform's translation and position in step.
     */
    public final void setPosition(float x, float y, float z) {
        transform[3] = x;
        transform[7] = y;
        transform[11] = z;
        position.x = x;
        position.y = y;
        position.z = z;
    }

    /**
     * Rotates the right and forward columns by angle about the up column, via tmpMatrix. The
     * result is always copied into transform, whatever array is passed.
     */
    public final void rotateMatrixY(float[] matrix, float angle) {
        float sinY = (float)Math.sin(angle);
        float cosY = (float)Math.cos(angle);
        tmpMatrix[0] = matrix[0] * cosY + matrix[2] * -sinY;
        tmpMatrix[1] = matrix[1];
        tmpMatrix[2] = matrix[0] * sinY + matrix[2] * cosY;
        tmpMatrix[3] = matrix[3];
        tmpMatrix[4] = matrix[4] * cosY + matrix[6] * -sinY;
        tmpMatrix[5] = matrix[5];
        tmpMatrix[6] = matrix[4] * sinY + matrix[6] * cosY;
        tmpMatrix[7] = matrix[7];
        tmpMatrix[8] = matrix[8] * cosY + matrix[10] * -sinY;
        tmpMatrix[9] = matrix[9];
        tmpMatrix[10] = matrix[8] * sinY + matrix[10] * cosY;
        tmpMatrix[11] = matrix[11];
        System.arraycopy(tmpMatrix, 0, transform, 0, 16);
    }

    /**
     * The world matrix is loaded with the pre-move transform. The bike is then moved to target and
     * turned offsetDeg degrees about its up axis.
     */
    public final void respawn(Vector3 target, float offsetDeg) {
        // Identity comes first, so worldMatrix ends up holding only the current transform.
        worldMatrix.setIdentity();
        worldMatrix.load(transform);
        setPosition(target.x, target.y, target.z);
        rotateMatrixY(transform, (float)Math.toRadians(offsetDeg));
        applyTransform(transform);
        readPosition();
        // The camera circle is not re-centred here; the next updateFilters does that.
        frontFilter.setXY(position.x, position.z);
        rearFilter.setXY(position.x, position.z);
        setCameraPosition(position.x, position.y, position.z);
        setCameraPose(transform);
    }

    public final void setWorldMatrix(Matrix ms) {
        worldMatrix.set(ms);
    }

    public final void applyTransform(float[] matrix) {
        worldMatrix.apply(matrix);
    }

    public final void loadMatrix(float[] matrix) {
        worldMatrix.load(matrix);
    }

    /**
     * Must follow initialize, since it writes bodyPose. speedScale maps speed onto
     * getNormalizedSpeed's range: with tuning[17] 100 it is 1/44.7, so speed 22.35 gives 0.5.
     */
    public final void setTuning(float[] data) {
        tuning = data;
        setCameraOffset(tuning[20], 0.0F, tuning[19]);
        speedScale = 1.0F / (tuning[17] * 0.447F);
    }

    public final Matrix getWorldMatrix() {
        return worldMatrix;
    }

    public final float getSpeed() {
        if(speed < 0.0F)
            return 0.0F;
        return speed;
    }

    /**
     * Clamped to 0..1; values under 1e-6, including any reverse speed through getSpeed, give 0.
     */
    public final float getNormalizedSpeed() {
        float scaled = getSpeed() * speedScale;
        if(scaled > 1.0F)
            return 1.0F;
        if(scaled < 1e-06F)
            return 0.0F;
        else
            return scaled;
    }

    public final int getRpm() {
        return rpm;
    }

    /**
     * Walks back two at a time from the current segment until position lies over one of its
     * triangles, leaving segStart to segExtra on that segment. There is no lower bound, so the
     * position must be over some segment at or before the starting one.
     */
    public final void findSegment() {
        boolean found = false;
        while(!found) {
            segStart = GameData.levelData.vertices[segment];
            segMid = GameData.levelData.vertices[segment + 1];
            segEnd = GameData.levelData.vertices[segment + 2];
            segExtra = GameData.levelData.vertices[segment + 3];
            found = Collisions.intersectRayTriangle(position, segStart, segMid, segEnd, scratch);
            if(!found)
                found = Collisions.intersectRayTriangle(position, segEnd, segMid, segExtra, scratch);
            if(!found)
                segment -= 2;
        }
    }

    /**
     * Copies the world matrix, position, segment and driving state of another bike; transform, the
     * segment frame, the filters and speed are not copied.
     */
    public final void copyFrom(Bike other) {
        worldMatrix.set(other.worldMatrix);
        position.copy(other.position);
        segment = other.segment;
        lastSegment = other.lastSegment;
        progress = other.progress;
        velocity.copy(other.velocity);
        throttle = other.throttle;
        lean = other.lean;
    }
}
