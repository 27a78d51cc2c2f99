package MideNix;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import BrateVex.SeasonProgress;
import Coral.CoralCanvas;
import Coral.Math.Float.Vector3;

/** Races on the shipped track, driven frame by frame through the game's own states. */
public class SceneManagerTest {
    static SceneManager ss;

    @BeforeClass
    public static void startGame() throws Exception {
        FrontEnd.start();
        CoralCanvas.state = 8;
        ss = GameData.sceneManager;
    }

    /** The race clock and the start lights run on the wall clock: move them on by ms. */
    static void skip(long ms) {
        GameData.lapStartTime -= ms;
    }

    /** The player's keys: throttle, and a lean toward the middle of the quad's far edge. */
    static void ride() {
        // Bike 11 is the player's; the practice test counts bikes 0 to 10 as the AI field.
        Bike bike = GameData.world.getBike(11);
        Vector3 a = GameData.levelData.vertices[bike.segment + 2];
        Vector3 b = GameData.levelData.vertices[bike.segment + 3];
        // left is the offset of the far edge's midpoint along the bike's sideways axis
        // (transform[0], transform[8]). Within 2 units of it, only the throttle, key 1, is held.
        float left = ((a.x + b.x) / 2 - bike.position.x) * bike.transform[0]
                + ((a.z + b.z) / 2 - bike.position.z) * bike.transform[8];
        CoralCanvas.keys = left > 2 ? 5 : left < -2 ? 9 : 1;
    }

    /** From the quick race menu, menu action -6, then frames until the lights are out. */
    static void startRace() throws Exception {
        GameData.engine.showScreen(20);
        CoralCanvas.update();
        GameData.engine.handleAction(-6);
        // Capped at 500 frames. Each frame in state 9 moves the lights on by a second.
        for (int f = 0; GameData.raceState == 0; f++) {
            assertTrue(f < 500);
            CoralCanvas.update();
            if (CoralCanvas.state == 9) {
                skip(1000);
            }
        }
    }

    /** Frames until the race is over and the menus are back; returns the place at the finish. */
    static int finish() throws Exception {
        int place = 0;
        // AI and crash recoveries wait on the wall clock
        long end = System.currentTimeMillis() + 30000L;
        while (CoralCanvas.state != 8) {
            assertTrue(System.currentTimeMillis() < end);
            ride();
            CoralCanvas.update();
            if (GameData.raceState == 2) {
                // The place comes from the first frame after the finish, and later frames keep it.
                // skip(100) moves the wall-clock timers on until the menus return.
                place = place == 0 ? ss.lapIndex + 1 : place;
                skip(100);
            }
        }
        return place;
    }

    /** A season session on a track with the player's grid from a new season. */
    static void session(int kind, int track) {
        ss.mode = 1;
        ss.raceResult = (byte) kind;
        ss.counter = 9999;
        ss.currentTrack = track;
        ss.id = -1;
        ss.resetState(false);
        SeasonProgress.bestTimes[track] = 0L;
    }

    @Test
    public void aiBikesLapTheShippedTrackUntilPracticeIsQuit() throws Exception {
        session(2, 2);
        startRace();
        CoralCanvas.keys = 0;
        long end = System.currentTimeMillis() + 30000L;
        // Runs until 3 of the 11 AI bikes have a lap distance of 2 or more, with no player keys
        // held.
        for (int lapped = 0; lapped < 3;) {
            assertTrue(System.currentTimeMillis() < end);
            CoralCanvas.update();
            lapped = 0;
            for (int i = 0; i < 11; i++) {
                lapped += ss.lapDistances[i] >= 2 ? 1 : 0;
            }
        }
        assertEquals(1, GameData.raceState);
        // Action -70 quits, and no scene is loaded afterwards.
        GameData.engine.handleAction(-70);
        assertEquals(-1, ss.getLoadedScene());
    }

    @Test
    public void thePlayersFinishSetsThePlaceAndTheBestLap() throws Exception {
        ss.mode = 0;
        ss.id = 0;
        ss.counter = 1;
        ss.currentTrack = 0;
        ss.calculateStartingPositions();
        // Set to 12 beforehand, so the assert below shows that the finish wrote the place.
        SeasonProgress.rank = 12;
        SeasonProgress.bestTimes[0] = 0L;
        startRace();
        int place = finish();

        assertTrue(place >= 1 && place <= 12);
        assertEquals(place, SeasonProgress.rank);
        assertTrue(GameData.elapsedTime > 0L);
        assertEquals(GameData.elapsedTime, SeasonProgress.bestTimes[0]);
        assertEquals(-1, ss.getLoadedScene());
        assertEquals(0, GameData.raceState);
    }

    @Test
    public void qualifyingEndsWithTheSessionTimeAndSetsTheGridPlace() throws Exception {
        session(3, 1);
        // deadline starts at 0, so the assert below shows that the session set it to its elapsed
        // time.
        GameData.deadline = 0L;
        startRace();
        long end = System.currentTimeMillis() + 30000L;
        while (ss.lapDistances[11] < 2) {
            assertTrue(System.currentTimeMillis() < end);
            ride();
            CoralCanvas.update();
        }
        // Once the player's lap distance is 2, the whole time limit passes at once, ending the
        // session.
        skip(GameData.timeLimit);
        finish();

        assertTrue(GameData.deadline > 0L);
        assertEquals(GameData.elapsedTime, GameData.deadline);
        assertTrue(ss.timed);
        // the best lap is the track record, which is place 6
        assertEquals(6, SeasonProgress.lastRank);
    }

    @Test
    public void resumingFromThePauseMenuLeavesOutThePause() throws Exception {
        session(2, 3);
        GameData.engine.showScreen(20);
        CoralCanvas.update();
        GameData.engine.handleAction(-6);
        while (CoralCanvas.state != 9) {
            CoralCanvas.update();
        }
        long lights = GameData.lastTime;
        // two seconds in the pause menu while the lights are on, then Resume (-20)
        GameData.lapStartTime -= 2000L;
        GameData.engine.handleAction(-20);
        CoralCanvas.update();
        assertEquals(0, GameData.raceState);
        // The 2 s spent paused are not taken off the countdown: lastTime is still positive and no
        // larger than before.
        assertTrue(GameData.lastTime > 0L && GameData.lastTime <= lights);
        // Moving the clock on by what is left of the countdown ends it, and two frames later the
        // race is running.
        skip(GameData.lastTime);
        CoralCanvas.update();
        CoralCanvas.update();
        assertEquals(1, GameData.raceState);
        long clock = GameData.startTime;
        GameData.lapStartTime -= 2000L;
        GameData.engine.handleAction(-20);
        CoralCanvas.update();
        assertTrue(GameData.startTime - clock < 1000L);
        GameData.engine.handleAction(-70);
    }
}
