/*
 * Drives the season's scoring, saving and menu actions against one SceneManager and one RaceHud,
 * built once before all tests and placed in GameData. Before each test, newSeason resets the
 * manager so that points, slots and unlocks from one test do not leak into the next. The scoring
 * tests set raceResult, currentTrack or round and SeasonProgress.rank, then call update. The save
 * test writes with saveAll and reads back through a second SceneManager. The menu tests send
 * negative action codes to handleAction and read the screen, or the private errorCode through
 * reflection.
 */
package BrateVex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import Coral.CoralCanvas;
import Coral.Headless;
import Coral.Util.ByteString;
import MideNix.RaceHud;
import MideNix.SceneManager;

/**
 * Season scoring, the saved records and the season's menu actions, run as the game runs them:
 * one SceneManager and one RaceHud on a canvas, storage in the emulator's record store.
 */
public class SeasonProgressTest {
	private static SceneManager season;
	private static MenuScreen menu;

	@BeforeClass
	public static void startGame() {
		Headless.start();
		CoralCanvas.resources.open(224435, 768, 39090, "motogp");
		// The canvas is passed to init, so it must exist first; its update and render hooks do
		// nothing, so no frame work runs behind the tests.
		CoralCanvas host = new CoralCanvas() {
			protected void updateState() {
			}

			protected void renderState(Graphics g) {
			}
		};
		// The same manager goes into GameData and into the static field, so the menu actions act
		// on the season the assertions read.
		GameData.sceneManager = season = new SceneManager();
		season.start();
		GameData.engine = new RaceHud();
		GameData.engine.init(host, 3, MenuScreen.layoutTable);
		// The engine is used through its MenuScreen type for handleAction and getScreen.
		menu = GameData.engine;
	}

	/** A new season (-3 with no saved one): no rider chosen, default unlocks. */
	@Before
	public void newSeason() {
		season.mode = 1;
		season.id = -1;
		season.loaded = false;
		season.resetState(false);
		season.setDefaults();
		// Both slots go back to -1, so a test can tell whether its own update set them.
		season.savedSlot = -1;
		season.resultSlot = -1;
	}

	@Test
	public void aWinScoresTheRoundAndUnlocksItsTrackAndARider() {
		season.raceResult = 4;
		season.currentTrack = 5;
		SeasonProgress.rank = 1;
		// Rank 1 on track 5: the test expects 25 points for slot 0, 134 across all twelve slots, 7
		// round points added to a starting total of 18, and round reading 1.
		season.update();

		// every place's points go out once; the player's slot 0 gets first place
		assertEquals(25, season.scores[0]);
		int sum = 0;
		for (int n = 0; n < 12; n++) {
			sum += season.scores[n];
		}
		assertEquals(134, sum);
		assertEquals(7, season.roundPoints);
		assertEquals(18 + 7, season.totalPoints);
		assertEquals(1, season.round);
		// screen 54 shows the track, screen 55 the rider
		assertEquals(5, season.resultSlot);
		assertFalse(season.isTrackLocked(5));
		// The win unlocks rider 6; the third-place test below expects savedSlot to stay -1 and
		// that rider to stay locked.
		assertEquals(6, season.savedSlot);
		assertFalse(season.isRiderLocked(6));
	}

	@Test
	public void aPodiumUnlocksOnlyTheTrackAndRoundPointsAreCappedByTheUpgrades() {
		season.raceResult = 4;
		season.currentTrack = 7;
		// With upgrade totals of 100, 100, 99 and 100, the test expects the podium to grant only 1
		// round point.
		int[] upgrades = {100, 100, 99, 100};
		System.arraycopy(upgrades, 0, season.penaltyTotals, 0, 4);
		SeasonProgress.rank = 3;
		season.update();

		assertEquals(16, season.scores[0]);
		assertEquals(1, season.roundPoints);
		assertEquals(7, season.resultSlot);
		assertEquals(-1, season.savedSlot);
		assertTrue(season.isRiderLocked(6));
	}

	@Test
	public void theLastRoundAndItsBonusesCountOnceEvenWhenScoredAgain() {
		season.raceResult = 4;
		season.round = GameData.pathTable.length - 1;
		SeasonProgress.rank = 1;
		season.update();
		// The bonus is read back from the season's own fields after update, so the test holds
		// whatever those counts come to.
		int bonus = season.firstPlaceCount + season.seasonBonus + season.bonusCount;
		assertTrue(season.finished);
		assertEquals(7 + bonus, season.roundPoints);
		assertEquals(18 + 7 + bonus, season.totalPoints);
		// A second update on a finished season must leave totalPoints as it was, so neither the
		// round's 7 nor the bonus is added twice.
		season.update();
		assertEquals(18 + 7 + bonus, season.totalPoints);
	}

	@Test
	public void theSeasonOptionsTimesAndUnlocksAreReadBackOnTheNextStart() {
		season.round = 3;
		season.level = 9;
		season.gridOffset = 2;
		season.roundPoints = 4;
		season.penaltyTotals[1] = 30;
		season.playerName = new ByteString("ACE");
		season.playerNumber = new ByteString("42");
		GameData.deadline = 61000L;
		GameData.order[8] = 0;
		SeasonProgress.bestTimes[3] = 59000L;
		// clearAll runs before saveAll, so the store holds only this test's values; the test
		// expects saveAll to return 0.
		season.clearAll();
		assertEquals(0, season.saveAll());
		// The deadline is zeroed after saving, so reading 61000 back later shows that it came from
		// the store.
		GameData.deadline = 0L;

		SceneManager next = new SceneManager();
		next.start();
		// On a fresh manager, resetSeason is the call that loads the saved records; currentTrack
		// is expected to follow the saved round, 3.
		next.resetSeason();
		assertTrue(next.isLoaded());
		assertEquals(3, next.round);
		assertEquals(3, next.currentTrack);
		assertEquals(9, next.level);
		assertEquals(2, next.gridOffset);
		assertEquals(4, next.roundPoints);
		assertEquals(30, next.penaltyTotals[1]);
		assertEquals("ACE", new String(next.playerName.getData(), 0, 3));
		assertEquals(4, next.playerName.length()); // the three letters and the spare byte
		assertEquals("42", new String(next.playerNumber.getData(), 0, 2));
		// The second manager's positions must equal the positions the first manager saved.
		assertArrayEquals(season.savedPositions, next.positions);
		assertEquals(61000L, GameData.deadline);
		assertEquals(0, GameData.order[8]);
		assertEquals(59000L, SeasonProgress.bestTimes[3]);
		assertFalse(next.isTrackLocked(17));
		assertFalse(next.isRiderLocked(17));
	}

	@Test
	public void theNumberPadRejectsAnEmptyOrATakenNumber() throws Exception {
		// errorCode is private and static, so it is read by reflection with a null target.
		Field error = MenuScreen.class.getDeclaredField("errorCode");
		error.setAccessible(true);
		menu.handleAction(-18);
		season.playerNumber = new ByteString("");
		// Each number is confirmed with -39; an empty number sets error 190, and a grid rider's
		// number sets 191.
		menu.handleAction(-39);
		assertEquals(190, error.getInt(null));
		// 88 is a grid rider's number
		season.playerNumber = new ByteString("88");
		menu.handleAction(-39);
		assertEquals(191, error.getInt(null));
		// A rejected number keeps the menu on screen 45, while an accepted one, 56, moves it to
		// 43.
		assertEquals(45, menu.getScreen());
		season.playerNumber = new ByteString("56");
		menu.handleAction(-39);
		assertEquals(43, menu.getScreen());
	}

	@Test
	public void cancellingTheUpgradesRestoresThePoints() {
		menu.handleAction(-7);
		season.roundPoints = 5;
		season.penaltyTotals[0] = 10;
		// -7 and then -36 reach screen 41 with 5 points to spend and 10 in the first upgrade
		// total; -65 cancels, and the test expects both values restored and screen 40 shown.
		menu.handleAction(-36);
		assertEquals(41, menu.getScreen());
		// three points spent, as the right key does on screen 41
		season.penaltyTotals[0] += 3;
		season.roundPoints -= 3;
		menu.handleAction(-65);
		assertEquals(5, season.roundPoints);
		assertEquals(10, season.penaltyTotals[0]);
		assertEquals(40, menu.getScreen());
	}
}
