package MideNix;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import BrateVex.HudRenderer;
import Coral.CoralCanvas;
import Coral.Game.Gauge;
import Coral.Graphics3D.Group;
import Coral.Math.Float.Vector3;
import Coral.Util.ByteSlice;
import Coral.Util.MeshUtil;

/**
 * The race: the 12 racers (AI bikes 0..10, the player 11), loading a track, the grid, the per-frame
 * race (start lights, race clock, laps, positions, the finish) and the fades between states. The
 * season side (grid, scoring, records) is the inherited SeasonProgress; its update() scores a race
 * once it is over.
 * <p>
 * Members only RiderScene uses, whose purpose the rest of the game does not show: hudLayer is a
 * Gauge that RiderScene eases from 50 to 62.5 with speed (no renderer reads it); when raceMode is
 * 2 RiderScene passes each change of that gauge to advanceClock, but nothing sets raceMode to 2;
 * setBounds and clearBounds mark the thin box behind the player's bike near the track edge, which
 * nothing reads, so they keep nothing; pendingAction stays 0, which lets RiderScene play the
 * finish clip. The race clock is the wall clock less lapStartTime, which the pause menu moves on
 * resume; it is below 0 while the start lights are on.
 */
public class SceneManager extends BrateVex.SeasonProgress {

    /** Start-light countdown, ms. */
    private static final long START_LIGHTS = 3000L;
    /** Race time the finish stays on screen before the results, ms. */
    private static final long FINISH_DELAY = 3000L;
    /** Frames of a transition. */
    private static final int FADE_STEPS = 8;
    /** Model of every rider and bike (a blank placeholder). */
    private static final long RIDER_MODEL = 221796519144632L;

    public RiderScene session;
    public VehiclePhysics camera;
    public Gauge hudLayer = new Gauge();
    public BikeView[] racers = new BikeView[12];
    /** Per bike (12 is the crash bike): race time the current lap began, and laps begun. */
    public long[] sectorTimes = new long[13];
    public int[] lapDistances = new int[13];
    public int lapLimit;
    /** Bikes ahead of the player. */
    public int lapIndex;
    public int pendingAction;
    public int raceMode;
    public Image tileSheet;
    public Slot[] slots = new Slot[6];
    public int[] tuningValues = new int[4];

    private Rider rider;
    /**
     * AI controllers for bikes 0 .. 10; the player's Rider is kept apart.
     */
    private AiRacer[] drivers = new AiRacer[11];
    private Group[] trackNodes;
    private long[] raceList;
    private boolean built;
    private int buildStep;
    private long finishTime;
    private int nextState;
    private int fadeStep;
    private int[] shade;

    /** The team of one grid pair; HudTileDrawer draws its three images at the pair's place. */
    public static class Slot {
        public int firstIndex;
        public int secondIndex;
        public int thirdIndex;
    }

    public void start() {
        initialize();
        // The slots are made once and refilled by every startRace.
        for (int k = 0; k < slots.length; k++) {
            slots[k] = new Slot();
        }
    }

    /**
     * Makes the racers once: view, bike, controller and binding for each, in bike order, then the
     * camera.
     */
    public void setupWorld() {
        for (int i = 0; i < 12; i++) {
            // Bike 11's view is the RiderScene, kept as session.
            BikeView view = i == 11 ? (session = new RiderScene()) : new BikeView();
            view.bind(null, i);
            GameData.world.addEntry(view);
            Bike bike = GameData.world.getBike(i);
            if (i == 11) {
                rider = new Rider();
                rider.attach(bike);
                view.addComponent(rider);
            } else {
                drivers[i] = new AiRacer();
                drivers[i].attach(bike);
                // the two rows of steering gains alternate over the field
                drivers[i].setDifficulty(i & 1);
                view.addComponent(drivers[i]);
            }
            RaceBinding binding = new RaceBinding();
            binding.bind(view);
            view.addComponent(binding);
            GameData.scene.add(view);
            racers[i] = view;
        }
        // Made here, but attached to bike 11 only in the last build step.
        camera = new VehiclePhysics();
        camera.initVectors();
    }

    /** The startup list holds every front-end entry and the menus have taken theirs. */
    public void loadFrontEnd() {
    }

    /** Sets the race values and queues the track and team images (menu action -6). */
    public void startRace() {
        // The player finishes on the crossing that takes lapDistances[11] above lapLimit, since
        // the first crossing from the grid only starts lap 1.
        lapLimit = counter;
        // Index 12, the crash bike, is cleared too.
        for (int i = 0; i < lapDistances.length; i++) {
            lapDistances[i] = 0;
            sectorTimes[i] = 0L;
        }
        // Before the first ranking the player counts as behind rank - 1 bikes, its grid slot.
        lapIndex = rank - 1;
        pendingAction = 0;
        GameData.raceState = 0;
        GameData.startTime = 0L;
        GameData.lastTime = 0L;
        GameData.elapsedTime = 0L;
        GameData.remainingTime = GameData.timeLimit;
        for (int k = 0; k < 4; k++) {
            tuningValues[k] = mode == 1 ? penaltyTotals[k] : GameData.speedTable[id][k];
        }
        for (int k = 0; k < slots.length; k++) {
            // Grid pair k reads positions[2k]; -1 there stands for the player's team.
            int entry = positions[k * 2];
            int team = entry == -1 ? playerTeam : GameData.trackTable[entry][2];
            // All three images of a slot show the same team.
            slots[k].firstIndex = slots[k].secondIndex = slots[k].thirdIndex = team;
        }
        long[] row = GameCanvas.trackLoadLists[currentTrack];
        // The track list, one marker, then three image ids per slot: row.length + 19 ids.
        raceList = new long[row.length + 1 + slots.length * 3];
        System.arraycopy(row, 0, raceList, 0, row.length);
        int n = row.length;
        // MARKER + 4: the team images load into group 4.
        raceList[n++] = -4294967292L;
        for (int k = 0; k < slots.length; k++) {
            raceList[n++] = GameData.firstImageIds[slots[k].firstIndex];
            raceList[n++] = GameData.secondImageIds[slots[k].secondIndex];
            raceList[n++] = GameData.thirdImageIds[slots[k].thirdIndex];
        }
        // advance starts over at buildLevel.
        buildStep = 0;
        // The load runs over later frames; buildLevel reads entries 1 and 3 of the track list, so
        // this job has to have loaded them first.
        CoralCanvas.resources.load(raceList);
    }

    /** One step of building the loaded race (state 18). */
    public void advance() {
        // Each call does one case, steps 0 .. 3; getProgress reports 25 per step done and 100
        // after the fourth.
        switch (buildStep) {
            case 0:
                buildLevel();
                break;
            case 1:
                for (int i = 0; i < 12; i++) {
                    // Each bike gets its own Group of the same model, numbered by bike; session's
                    // is number 12.
                    racers[i].attach(loadModel(i), i);
                }
                session.attachTo(loadModel(12));
                break;
            case 2:
                placeGrid();
                break;
            // Runs on step 3 and again on any later call.
            default:
                rider.reset();
                for (int i = 0; i < 11; i++) {
                    // Only the AI views get resetPose; the player's view goes through session
                    // below.
                    drivers[i].reset();
                    racers[i].resetPose();
                }
                session.stop();
                session.rearm();
                // The camera follows bike 11, the player.
                camera.attach(GameData.world.getBike(11));
                session.reset();
                GameData.engine.beginRace();
                GameData.engine.display.timeLimitMs = 0L;
                HudRenderer.resetSlide();
                HudRenderer.setOffset(4, CoralCanvas.screenHeight - HudRenderer.maxHeight - 4);
                // 0 makes step() start the lights on the first race frame.
                GameData.lapStartTime = 0L;
                // built tells release and getLoadedScene that a race is in the scene.
                built = true;
                break;
        }
        buildStep++;
    }

    public int getProgress() {
        return buildStep * 25;
    }

    private Group loadModel(int n) {
        Group model = new Group();
        model.load(RIDER_MODEL, n);
        return model;
    }

    /** Reads the road layout and the racing line of the current track, and adds its pieces. */
    private void buildLevel() {
        LevelData level = GameData.levelData;
        ByteSlice road = CoralCanvas.resources.getSlice(GameCanvas.trackLoadLists[currentTrack][3]);
        // A layout record is 28 bytes, seven 4-byte values: piece id + 1, left x, y, z, right x,
        // y, z. A partial record at the end is ignored.
        int records = road.getLength() / 28;
        level.vertices = new Vector3[records * 2];
        trackNodes = new Group[LevelData.trackKeys.length];
        for (int k = 0; k < records; k++) {
            int f = k * 7;
            level.vertices[k * 2] = new Vector3(MeshUtil.readVertexFloat(road, f + 1),
                    MeshUtil.readVertexFloat(road, f + 2), MeshUtil.readVertexFloat(road, f + 3));
            level.vertices[k * 2 + 1] = new Vector3(MeshUtil.readVertexFloat(road, f + 4),
                    MeshUtil.readVertexFloat(road, f + 5), MeshUtil.readVertexFloat(road, f + 6));
            // Stored ids start at 1; a 0 would index trackNodes at -1.
            int piece = (int) MeshUtil.readVertexFloat(road, f) - 1;
            // Each piece mesh is loaded and added once, however many records use it.
            if (trackNodes[piece] == null) {
                trackNodes[piece] = new Group();
                trackNodes[piece].load(LevelData.trackKeys[piece], 0);
                GameData.sceneGraph.addNode(trackNodes[piece]);
            }
        }
        ByteSlice line = CoralCanvas.resources.getSlice(GameCanvas.trackLoadLists[currentTrack][1]);
        // 16 bytes a point: x, y, z and tilt.
        int count = line.getLength() / 16;
        level.waypoints = new TiltVector[1][count];
        for (int k = 0; k < count; k++) {
            TiltVector point = new TiltVector();
            point.set(MeshUtil.readVertexFloat(line, k * 4), MeshUtil.readVertexFloat(line, k * 4 + 1),
                    MeshUtil.readVertexFloat(line, k * 4 + 2));
            point.tilt = MeshUtil.readVertexFloat(line, k * 4 + 3);
            level.waypoints[0][k] = point;
        }
        level.segmentCounts = new int[] {count};
    }

    /** Two bikes a quad from the finish line backwards, the player in grid slot rank - 1. */
    private void placeGrid() {
        ContactGrid.firstSpawnSegment = -1;
        ContactGrid.secondSpawnSegment = -1;
        // The last quad, the one ending on the finish line, starts at index length - 4.
        int segment = GameData.levelData.vertices.length - 4;
        for (int k = 0; k < 12; k++) {
            // Grid slot k maps to a bike: slot rank - 1 is the player (11), earlier slots AI k,
            // later ones AI k - 1. Example: with rank 3, slots 0 and 1 get bikes 0 and 1, slot 2
            // bike 11, slot 3 bike 2.
            int i = k == rank - 1 ? 11 : k < rank - 1 ? k : k - 1;
            Bike bike = GameData.world.getBike(i);
            bike.setTuning(GameData.bikeSpecs[0]);
            // segment is not moved after a success, so the next bike tries the same quad first;
            // setSegment's refusals decide how many share one.
            while (!bike.setSegment(segment)) {
                segment -= 2;
            }
            bike.reset();
            bike.enabled = true;
        }
    }

    /** The race, once a frame in state 9 after the physics and the scene. */
    public void step() {
        long now = System.currentTimeMillis();
        if (GameData.raceState == 0) {
            // The lights go out START_LIGHTS after the first frame: until then the race clock runs
            // below 0, and resuming from the pause menu moves lapStartTime on by the pause.
            if (GameData.lapStartTime == 0L) {
                GameData.lapStartTime = now + START_LIGHTS;
            }
            // startTime is the race clock, negative while the lights are on. Example: 1000 ms
            // after the first frame it is -2000, and lastTime is 2000, the ms of lights left.
            GameData.startTime = now - GameData.lapStartTime;
            GameData.lastTime = -GameData.startTime;
            // The lights go out once the clock reaches 0; raceState 1 is the race and 2 the
            // finish.
            if (GameData.lastTime <= 0L) {
                GameData.lastTime = 0L;
                GameData.raceState = 1;
            }
        } else {
            GameData.startTime = now - GameData.lapStartTime;
            if (GameData.raceState == 1) {
                rankPlayer();
                // In mode 1 with raceResult 3 the race ends when the clock reaches remainingTime,
                // which startRace sets from timeLimit.
                if (mode == 1 && raceResult == 3 && GameData.startTime >= GameData.remainingTime) {
                    finish();
                }
            } else if (GameData.startTime - finishTime > FINISH_DELAY) {
                endRace();
                return;
            }
        }
        camera.update();
    }

    /** Bike i crossed the finish line. */
    public void completeLap(int i) {
        // The grid is behind the line, so a lap is timed from the first crossing on.
        if (i == 11 && lapDistances[11] > 0) {
            // The time since this bike's previous crossing. Example: crossings at 5000 and 65000
            // ms give 60000.
            long lap = GameData.startTime - sectorTimes[11];
            // 0 means no lap has been timed yet in this race.
            if (GameData.elapsedTime == 0L || lap < GameData.elapsedTime) {
                GameData.elapsedTime = lap;
                GameData.engine.display.timeLimitMs = GameData.startTime + 3000L;
                if (mode == 1 && raceResult == 3) {
                    GameData.deadline = lap;
                }
            }
            // The best lap is kept per track; 0 means no record.
            if (bestTimes[currentTrack] == 0L || lap < bestTimes[currentTrack]) {
                bestTimes[currentTrack] = lap;
            }
        }
        // Every bike's crossing is recorded, including the first one from the grid.
        sectorTimes[i] = GameData.startTime;
        lapDistances[i]++;
        // With lapLimit 3 the fourth crossing finishes; only the first finish counts, because
        // raceState then turns 2.
        if (i == 11 && lapDistances[11] > lapLimit && GameData.raceState == 1) {
            finish();
        }
    }

    private void finish() {
        GameData.raceState = 2;
        // finishTime is race time, the base that FINISH_DELAY counts from.
        finishTime = GameData.startTime;
        rankPlayer();
        // rank is 1-based: no bikes ahead gives 1.
        rank = lapIndex + 1;
    }

    /** Back to the menus with the result, as quitting from the pause menu does. */
    private void endRace() {
        GameData.raceState = 0;
        CoralCanvas.state = 8;
        CoralCanvas.pauseState = 3;
        if (!(mode == 1 && raceResult == 3)) {
            fillTimeOffsets(finishTime, 0);
        }
        // Scoring runs after finish has set rank and the time offsets are filled.
        update();
        HudRenderer.updateSlide(true);
        GameData.engine.finishSession();
    }

    /** lapIndex = AI bikes ahead of the player by laps, segment, then distance into the quad. */
    private void rankPlayer() {
        Bike player = GameData.world.getBike(11);
        int ahead = 0;
        for (int i = 0; i < 11; i++) {
            Bike bike = GameData.world.getBike(i);
            // Laps first, then segment index, then the position along the quad; a tie does not
            // count as ahead.
            if (lapDistances[i] != lapDistances[11]) {
                if (lapDistances[i] > lapDistances[11]) {
                    ahead++;
                }
            } else if (bike.segment != player.segment) {
                if (bike.segment > player.segment) {
                    ahead++;
                }
            } else if (intoQuad(bike) > intoQuad(player)) {
                ahead++;
            }
        }
        lapIndex = ahead;
    }

    private float intoQuad(Bike bike) {
        // segment must be an even quad index with segment + 2 inside vertices.
        Vector3 a = GameData.levelData.vertices[bike.segment];
        Vector3 b = GameData.levelData.vertices[bike.segment + 2];
        // The offset from the quad's left start projected on its left edge, in x and z only; it is
        // not normalized, but both bikes share the quad, so the order holds.
        return (bike.position.x - a.x) * (b.x - a.x) + (bike.position.z - a.z) * (b.z - a.z);
    }

    /** Two AI bikes out of the player's sight run into each other. */
    public void collide(Bike a, Bike b) {
        a.inContact = true;
        b.inContact = true;
    }

    /** The box behind the player's bike near the track edge; nothing in the game reads it. */
    public void setBounds(float x0, float y0, float z0, float x1, float y1, float z1) {
    }

    public void clearBounds() {
    }

    /** Moves the race clock on by ms milliseconds. */
    public void advanceClock(float ms) {
        // A lower lapStartTime raises startTime, so the clock jumps forward by ms; fractions of a
        // millisecond are dropped.
        GameData.lapStartTime -= (long) ms;
    }

    /** Fades out to black through state 17, then into state n. */
    public void goTo(int n) {
        nextState = n;
        fadeStep = 0;
        CoralCanvas.state = 17;
    }

    public boolean stepTransition() {
        // The first seven calls return true; the eighth, and any after it, start the platform fade
        // and return false.
        if (++fadeStep < FADE_STEPS) {
            return true;
        }
        CoralCanvas.platform.startFade(FADE_STEPS, 0);
        return false;
    }

    public int getNextState() {
        return nextState;
    }

    /** Darkens the last frame drawn a little more each frame of the transition. */
    public void draw(Graphics g) {
        // The row is built once, as wide as the screen at the first draw.
        if (shade == null) {
            shade = new int[CoralCanvas.screenWidth];
            for (int x = 0; x < shade.length; x++) {
                // Black at alpha 0x40, about a quarter opacity, so every frame darkens the picture
                // further.
                shade[x] = 0x40000000;
            }
        }
        for (int y = 0; y < CoralCanvas.screenHeight; y++) {
            // One row reused for every y keeps the buffer to one screen width.
            g.drawRGB(shade, 0, shade.length, 0, y, shade.length, 1, true);
        }
    }

    /** Takes the race out of the scene and drops its entries; nothing happens without a race. */
    public void release() {
        if (built) {
            // Views 0 .. 10 detach here, and the player's through session.
            for (int i = 0; i < 11; i++) {
                racers[i].detach();
            }
            session.detach();
            for (int k = 0; k < trackNodes.length; k++) {
                if (trackNodes[k] != null) {
                    GameData.sceneGraph.removeNode(trackNodes[k]);
                }
            }
            built = false;
        }
        // raceList is set by startRace, so its entries are dropped even when the race was never
        // built.
        if (raceList != null) {
            // The outline (entry 0) belongs to the startup list and stays for the menus.
            raceList[0] = 0L;
            CoralCanvas.resources.unload(raceList);
            // The track piece meshes are unloaded by their ids as well.
            CoralCanvas.resources.unload(LevelData.trackKeys);
            raceList = null;
        }
        tileSheet = null;
    }

    /** The track of the race in the scene, or -1. */
    public int getLoadedScene() {
        // Stays -1 until build step 3 has run.
        return built ? currentTrack : -1;
    }
}
