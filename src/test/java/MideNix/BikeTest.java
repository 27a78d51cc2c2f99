package MideNix;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import Coral.Game.Collisions;
import Coral.Game.SceneLayer;
import Coral.Graphics3D.Group;
import Coral.Graphics3D.SceneGraph;
import Coral.Math.Float.Vector3;

/**
 * Bikes on a straight track along +z, set up as the race does: track in GameData.levelData, bikes
 * in GameData.world, one frame through ContactGrid.update().
 */
public class BikeTest {

    private Bike a;
    private Bike b;

    @Before
    public void setUp() {
        Collisions.init();
        // Cross-section k at z = 20k, left edge x = 20 and right edge x = -20 (4 higher); the
        // road climbs 2 per section, so the surface is y = 0.1z + (20 - x) / 10.
        GameData.levelData = new LevelData();
        GameData.levelData.vertices = new Vector3[12];
        for (int k = 0; k < 6; k++) {
            GameData.levelData.vertices[2 * k] = new Vector3(20, 2 * k, 20 * k);
            GameData.levelData.vertices[2 * k + 1] = new Vector3(-20, 2 * k + 4, 20 * k);
        }
        GameData.world = new ContactGrid();
        GameData.world.allocate(13, 32);
        GameData.world.clear();
        GameData.sceneManager = new SceneManager();
        GameData.timeStep = 0.05f;
        a = addBike(0);
        b = addBike(1);
    }

    private Bike addBike(int index) {
        BikeView view = new BikeView();
        view.bind(null, index);
        GameData.world.addEntry(view, true);
        Bike bike = GameData.world.getBike(index);
        bike.setTuning(GameData.bikeSpecs[0]);
        return bike;
    }

    /**
     * The speed is set after reset(), so nothing in reset() can undo it.
     */
    private static void place(Bike bike, float x, float z, float vz) {
        bike.setPosition(x, 0, z);
        bike.reset();
        bike.velocity.set(0, 0, vz);
    }

    @Test
    public void bikeTakesQuadHeightAndStaysOnSegment() {
        place(a, 0, 30, 0);
        // Only a takes part in these frames.
        b.enabled = false;
        for (int i = 0; i < 3; i++) {
            GameData.world.update();
            // segment is the index of the quad's first vertex. z = 30 lies in section 1 (z 20 to
            // 40), whose vertices start at 2, and the height is 0.1 * 30 + (20 - 0) / 10 = 5.
            assertEquals(2, a.segment);
            assertEquals(5.0f, a.position.y, 1e-3f);
        }
    }

    @Test
    public void overlappingBikesArePushedApartAndExchangeSpeed() {
        place(a, 0, 30, 10);
        place(b, 0, 31, 4);
        GameData.world.update();
        // a is pushed back 1 unit at a time until the boxes (half length 0.875) separate
        assertEquals(29.0f, a.position.z, 0.3f);
        // Both bikes use bikeSpecs[0], and their forward speeds are swapped: 10 and 4 become 4 and
        // 10.
        assertEquals(4.0f, a.velocity.z, 0.1f);
        assertEquals(10.0f, b.velocity.z, 0.1f);
    }

    @Test
    public void bikesApartDoNotTouch() {
        place(a, 0, 30, 10);
        place(b, 0, 35, 4);
        GameData.world.update();
        // z 30 and 35 are 5 apart, more than the 1.75 of two half lengths, so the speeds stay as
        // they were.
        assertEquals(10.0f, a.velocity.z, 0.1f);
        assertEquals(4.0f, b.velocity.z, 0.1f);
        assertTrue(GameData.world.isLinked(0, 1));
    }

    @Test
    public void aStuckAiRacerWaitsBeforeEachRespawnTry() throws Exception {
        place(a, 0, 30, 0);
        a.needsRebuild = false;
        AiRacer ai = new AiRacer();
        ai.attach(a);
        GameData.raceState = 1;
        // both spots of segment 2 are taken, so the first try steps back to segment 0
        ContactGrid.firstSpawnSegment = ContactGrid.secondSpawnSegment = 2;
        a.inContact = true;
        ai.update();
        // rampStart is private. Setting it to 0 puts the start of the wall-clock wait at 0 ms, so
        // that wait counts as over.
        java.lang.reflect.Field rampStart = AiRacer.class.getDeclaredField("rampStart");
        rampStart.setAccessible(true);
        rampStart.setLong(ai, 0L);
        ai.update();
        ai.update();
        // One elapsed wait has not yet moved the spawn segment; the try that moves it comes after
        // the next wait.
        assertEquals(2, ContactGrid.firstSpawnSegment);
        rampStart.setLong(ai, 0L);
        ai.update();
        // raceState is static. It goes back to 0 before the assert, so a failure does not leave it
        // at 1 for later tests.
        GameData.raceState = 0;
        assertEquals(0, ContactGrid.firstSpawnSegment);
    }

    @Test
    public void theChaseCameraStaysUprightWhileTheBikeLeans() {
        place(a, 0, 30, 10);
        b.enabled = false;
        GameData.world.update();
        a.lean = 0.2f;
        VehiclePhysics camera = new VehiclePhysics();
        camera.initVectors();
        camera.attach(a);
        // The lean is held for 100 updates, so the check sees the camera after many frames, not
        // after one.
        for (int i = 0; i < 100; i++) {
            camera.update();
        }
        // the up axis (values 1, 5, 9) points up, not sideways
        assertTrue(camera.values[5] > 0.5f);
    }

    @Test
    public void sceneUpdateRunsTheBindingThatPosesTheLoadedModel() {
        GameData.sceneGraph = new SceneGraph();
        SceneLayer layer = new SceneLayer();
        layer.allocate(4, 4);
        BikeView view = new BikeView();
        view.bind(null, 0);
        Group model = new Group();
        model.load(1L, 0);
        view.attach(model, 0);
        RaceBinding binding = new RaceBinding();
        binding.bind(view);
        view.addComponent(binding);
        layer.add(view);
        place(a, 0, 30, 0);
        a.inContact = true;
        // layer.update() must run the RaceBinding added to the view, and that binding moves
        // view.lean for the crashed bike a.
        layer.update();
        // a crashed bike's view starts falling to one side, 10 degrees a frame
        assertEquals(10.0f, Math.abs(view.lean), 0.0f);
    }
}
