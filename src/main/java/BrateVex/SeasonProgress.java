/*
 * Tracks a 12-racer season and stores it in three storage records: the starting grid, the
 * finishing order drawn for each race, championship and round points, per-track best times, and
 * bit masks of passed tracks and unlocked entries. initialize allocates the arrays, resets state,
 * sets the default masks and loads whatever records exist. After a race, update draws a finishing
 * order with buildOrder, scores it through advanceStage when the result is 4, and writes the
 * records back. rank, lastRank, playerTeam and bestTimes are static and shared by every instance,
 * as are GameData.order and GameData.deadline, which travel in this class's records.
 */
package BrateVex;

import Coral.CoralCanvas;
import Coral.Util.ByteString;
import Coral.Util.MeshUtil;
import Coral.Util.ObjectList;
import Coral.Util.StringTable;
import Coral.Util.ValueHolder;


import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class SeasonProgress extends ValueHolder {
	public byte mode;
	public byte difficulty;
	public int counter;
	public int gridOffset;
	/**
	 * Index into bestTimes and the passed bits; resetSeason sets it from the first column of the
	 * current round's path row.
	 */
	public int currentTrack;
	public int level;
	public int id;
	/**
	 * Racer id for each of the 12 grid slots; slot 0 holds id and slot 1 the entry from
	 * findOtherWithCategory.
	 */
	public int[] positions;
	/**
	 * Finishing row for each grid slot: order[n] is where the racer in positions[n] places, row 0
	 * earning the top points.
	 */
	public int[] order;
	/**
	 * Read by update: 4 scores the race, 3 calls prepareRace, and any other value only sets soft
	 * keys.
	 */
	public byte raceResult;
	public int round;
	public int[] scores; // championship points per grid slot

	public boolean finished; // set once the last round has been scored
	public boolean loaded;
	public boolean timed;
	/**
	 * Entry unlocked by the last win, or -1 when none was unlocked.
	 */
	public int savedSlot;
	/**
	 * Track newly marked passed by a top-three finish, or -1.
	 */
	public int resultSlot;
	/**
	 * Player's place, kept within 1..12 by updateRankFromTime and reset to 12 between rounds.
	 */
	public static int rank;
	public static int lastRank;
	public int[] savedPositions;

	public static byte playerTeam; // team picked at random when no rider is chosen
	/**
	 * One entry per track, indexed by currentTrack, stored after the 18 GameData.order values in
	 * the times record.
	 */
	public static long[] bestTimes;

	public ByteString playerName;
	public ByteString playerNumber;

	/**
	 * Each value is subtracted from 100 and the four results summed to cap the round points in
	 * advanceStage.
	 */
	public int[] penaltyTotals = {0, 0, 0, 0};
	public int totalPoints; // player's total points
	public int roundPoints; // player's round points
	/**
	 * Rounds scored while championMode was on; added to the points on the last round.
	 */
	public int bonusCount;
	public int firstPlaceCount; // increased each time the player finishes first
	/**
	 * Rounds scored while lastRank was 1; added to the points on the last round.
	 */
	public int seasonBonus;

	public boolean championMode;

	public static final int[] championshipPointsTable = {25, 20, 16, 13, 11, 10, 9, 8, 7, 6, 5, 4};

	// one bit per track, a set bit marks the track
	public int passedBits;
	/**
	 * Same layout as passedBits, tested by isRiderLocked and set by findUnlockable.
	 */
	public int unlockBits;

	/**
	 * 0 when the second column of sortTable holds time offsets, 1 when it holds points or scores.
	 */
	public int sortMode;
	/**
	 * 12 rows of racer id and a value, ordered by finishing row in buildOrder and
	 * fillSortTableFixed and by standing in sortByScores.
	 */
	public long[][] sortTable;
	public long[] timeOffsets;

	/**
	 * Set true by update once a race with result 4 has been scored.
	 */
	public boolean active = false;

	public int initialize() {
		sortTable = new long[12][2];
		timeOffsets = new long[12];
		scores = new int[12];
		positions = new int[12];
		savedPositions = new int[12];
		order = new int[12];
		bestTimes = new long[18];
		loaded = false;

		// Must exist before loadAll, since loadTimes fills it; scores is likewise allocated before
		// resetState clears it.
		GameData.order = new int[18];

		resetState(true);
		setDefaults();
		loadAll();
		// -1 means no entry unlocked and no track newly passed yet.
		savedSlot = -1;
		resultSlot = -1;

		return 0;
	}

	public int getCode() {
		return 0;
	}

	/**
	 * With initialOnly true only the season counters and ranks are reset. With false, a season not
	 * loaded from storage also gets a default name and number and a fresh grid copied into
	 * savedPositions, and the penalties are cleared and both point totals set to 18.
	 */
	public final void resetState(boolean initialOnly) {
		playerTeam = -1;
		round = 0;
		gridOffset = 0;
		this.level = 7;
		rank = 12;
		lastRank = 12;
		timed = false;
		for(int n = 0; n < 12; n++) {
			scores[n] = 0;
		}
		bonusCount = 0;
		firstPlaceCount = 0;
		seasonBonus = 0;
		championMode = false;
		finished = false;
		if(!initialOnly) {
			if(!loaded) {
				playerName = StringTable.strings[104];
				if(playerNumber == null) {
					playerNumber = new ByteString("55".getBytes(), 0, 2);
				}
				calculateStartingPositions();
				// The copy is what saveProgress stores and what restoreStartingPositions brings
				// back.
				for(int n = 0; n < positions.length; n++) {
					savedPositions[n] = positions[n];
				}
			}
			for(int n = 0; n < 4; n++) {
				penaltyTotals[n] = 0;
			}
			totalPoints = 18;
			roundPoints = 18;
		}
	}

	/**
	 * Loads the saved season: its progress record, its starting grid and the track of its round.
	 */
	public void resetSeason() {
		loadProgress();
		restoreStartingPositions();
		// The restored round picks the path row; its first column is the track raced.
		currentTrack = GameData.pathTable[round][0];
	}

	public void restoreStartingPositions() {
		for(int i = 0; i < positions.length; i++) {
			positions[i] = savedPositions[i];
		}
	}

	/**
	 * Fills all 12 grid slots: the player and one partner in slots 0 and 1, then two racers from
	 * each of five other teams, 2 + 5 × 2 = 12. Six of the nine teams end up marked, the player's
	 * included.
	 */
	public void calculateStartingPositions() {
		boolean[] teamAvailability = new boolean[9];
		for(int n = 0; n < 9; n++) {
			teamAvailability[n] = false;
		}

		byte playerTeamID;
		// With no rider chosen, the random team is kept in the static playerTeam, so later calls
		// reuse it until resetState sets it back to -1.
		if(id == -1) {
			if(SeasonProgress.playerTeam == -1) {
				SeasonProgress.playerTeam = (byte)CoralCanvas.random.nextInt(9);
			}
			playerTeamID = SeasonProgress.playerTeam;
		} else {
			playerTeamID = GameData.trackTable[id][2];
		}
		teamAvailability[playerTeamID] = true;

		// pick 5 more teams; after 5 repeated hits the last free team is taken
		int retries = 0;
		for(int step = 0; step < 5; step++) {
			int candidate = CoralCanvas.random.nextInt(9);
			if(teamAvailability[candidate]) {
				// Decrementing step repeats this step with a new draw instead of counting the
				// duplicate.
				if(++retries < 5) {
					step--;
					continue;
				}
				// Keeps overwriting candidate, so the highest-numbered free team wins; e.g. with
				// teams 0, 2 and 7 free, team 7 is taken.
				for(int n = 0; n < 9; n++) {
					if(!teamAvailability[n]) {
						candidate = n;
					}
				}
				retries = 0;
			}
			teamAvailability[candidate] = true;
		}
		positions[0] = id;
		positions[1] = GameData.findOtherWithCategory(id);

		int[] teamTimes = new int[3];
		int currentIndex = 2;

		// Teams are visited in ascending number, so slot pairs follow team order, not draw order.
		for(int team = 0; team < 9; team++) {
			if(team != playerTeamID && teamAvailability[team]) {
				int categoryCount = GameData.findIndicesByCategory(team, teamTimes);
				if(categoryCount == 2) {
					positions[currentIndex++] = teamTimes[0];
					positions[currentIndex++] = teamTimes[1];
				} else {
					// Otherwise the first racer is taken plus one other; e.g. a count of 4 gives
					// nextInt(3) + 1, one of indices 1 to 3.
					int numberToAdd = 1 + CoralCanvas.random.nextInt(categoryCount - 1);
					positions[currentIndex++] = teamTimes[0];
					positions[currentIndex++] = teamTimes[numberToAdd];
				}
			}
		}
	}

	/**
	 * A new finishing order is drawn on every call, so in mode 1 advanceStage scores the order
	 * just built. Mode 1 also saves the progress record, and every mode saves the times record.
	 * Each save catches and prints its IOException, so a failed write does not stop the rest.
	 */
	public void update() {
		buildOrder();

		if(mode == 0) {
			active = false;
			if(GameData.isPaused) {
				GameData.engine.setSoftKeys(true, 25, 58);
			} else {
				GameData.engine.setSoftKeys(true, 25, 20);
			}
		} else if(mode == 1) {
			if(raceResult == 4) {
				// A top-three finish on a track whose bit is clear sets the bit and reports it in
				// resultSlot; a win also unlocks the next entry.
				if(rank <= 3) {
					if(isTrackLocked(currentTrack)) {
						markPassed(currentTrack);
						resultSlot = currentTrack;
					}
					if(rank == 1) {
						savedSlot = findUnlockable();
					}
					try {
						savePassed();
					} catch(IOException e) {
						e.printStackTrace();
					}
				}

				advanceStage();
				active = true;
				GameData.engine.setSoftKeys(true, 25, -26);
			} else if(raceResult == 3) {
				active = false;
				GameData.engine.prepareRace();
			} else {
				active = false;
				GameData.engine.setSoftKeys(true, 25, 40);
			}
			try {
				saveProgress();
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
		try {
			saveTimes();
		} catch(IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Spaces the 12 offsets evenly around startTime, slot rank - 1 getting startTime itself, with
	 * a step of 238 × ((subgroup & 3) + 1). E.g. rank 3 and subgroup 1 give a step of 476: slot 0
	 * gets startTime - 952, slot 2 startTime, slot 11 startTime + 4284.
	 */
	public void fillTimeOffsets(long startTime, int subgroup) {
		for(int n = 0; n < 12; n++) {
			int subtract = n - (rank - 1);
			timeOffsets[n] = startTime + subtract * (238 * ((subgroup & 3) + 1));
		}
	}

	/**
	 * Each remaining row is drawn from a window at the front of the remaining list, so low rows
	 * tend to go to low slots and a small window keeps the order close to ascending.
	 */
	public void buildOrder() {
		sortMode = 0;

		// the player starts from the slot of the current rank
		order[0] = rank - 1;

		ObjectList candidates = new ObjectList();
		for(int n = 0; n < 12; n++) {
			if(order[0] != n) {
				candidates.add(new Integer(n));
			}
		}
		// The window is 10 / (difficulty + 1): difficulty 0 gives 10, 1 gives 5, 4 gives 2. In
		// mode 4 it shrinks by twice gridOffset, and it never drops below 2.
		int maxMove = (candidates.size() - 1) / (difficulty + 1);
		if(mode == 4) {
			maxMove -= this.gridOffset << 1;
		}
		if(maxMove < 2) {
			maxMove = 2;
		}

		for(int n = 1; n < 12; n++) {
			int bounds = maxMove;
			if(bounds > candidates.size() - 1) {
				bounds = candidates.size() - 1;
			}
			// The index is drawn from 0..bounds, so it always fits the shrinking list.
			int moved = CoralCanvas.random.nextInt(bounds + 1);
			int pick = ((Integer)candidates.get(moved)).intValue();
			candidates.removeAt(moved);
			order[n] = pick;
		}
		candidates.clear();

		// Row order[n] receives slot n's racer while row n receives offset n, so each row pairs a
		// racer with the offset of the place they finished.
		for(int n = 0; n < 12; n++) {
			sortTable[order[n]][0] = positions[n];
			sortTable[n][1] = timeOffsets[n];
		}
	}

	/**
	 * Reuses the current order and pairs each row with its championship points, e.g. row 0 with 25
	 * and row 11 with 4.
	 */
	public void fillSortTableFixed() {
		sortMode = 1;
		for(int n = 0; n < 12; n++) {
			sortTable[order[n]][0] = positions[n];
			sortTable[n][1] = championshipPointsTable[n];
		}
	}

	/**
	 * Only a strictly lower score swaps, so tied slots keep ascending slot order; twelve passes
	 * over eleven pairs settle all twelve keys. Rows then list racer and total score by standing.
	 */
	public void sortByScores() { // bubble sort, highest score first
		int[] sortKeys = new int[12];

		sortMode = 1;
		for(int n = 0; n < 12; n++) {
			sortKeys[n] = n;
		}

		for(int n = 0; n < 12; n++) {
			for(int o = 0; o < 11; o++) {
				if(scores[sortKeys[o]] < scores[sortKeys[o + 1]]) {
					int upper = sortKeys[o];
					sortKeys[o] = sortKeys[o + 1];
					sortKeys[o + 1] = upper;
				}
			}
		}

		for(int n = 0; n < 12; n++) {
			sortTable[n][0] = positions[sortKeys[n]];
			sortTable[n][1] = scores[sortKeys[n]];
		}
	}

	/**
	 * Adds championship points to every slot through order, gives the player round points and
	 * bonus counts, then moves to the next round or closes the season on the last path row.
	 */
	private void advanceStage() {
		if(!finished) {
			// championship points
			for(int n = 0; n < 12; n++) {
				scores[n] += championshipPointsTable[order[n]];
			}

			// round points
			roundPoints = 0;
			if(rank < 4) {
				// Ranks 1, 2 and 3 earn 7, 5 and 3; any other rank leaves 0.
				roundPoints = (new byte[]{7, 5, 3})[rank - 1];
			}

			// The cap is the sum of 100 - penalty over the four totals; e.g. totals 99, 100, 100,
			// 100 give 1, so even a win earns 1 point.
			int sum = 0;
			for(int n = 0; n < penaltyTotals.length; n++) {
				sum += 100 - penaltyTotals[n];
			}

			if(sum < roundPoints) {
				roundPoints = sum;
			}

			totalPoints += roundPoints;

			if(rank == 1) {
				firstPlaceCount++;
			}
			if(lastRank == 1) {
				seasonBonus++;
			}
			if(championMode) {
				bonusCount++;
			}
		}

		// Bonuses are added only once, on the last round. Since finished is then set, later calls
		// skip the scoring above and the bonuses.
		if(round == GameData.pathTable.length - 1) {
			int bonus = finished ? 0 : firstPlaceCount + seasonBonus + bonusCount;
			finished = true;
			roundPoints += bonus;
			totalPoints += bonus;
		} else {
			// Clearing the deadline makes updateRankFromTime give 12 until a new deadline is set.
			round++;
			timed = false;
			rank = 12;
			lastRank = rank;
			GameData.deadline = 0L;
		}
	}

	/**
	 * Every 2000 of difference between the track's best time and the deadline moves the rank one
	 * place from 6, truncated toward zero, then clamped to 1..12. E.g. 5000 gives 6 - 2 = 4; -3000
	 * gives 6 + 1 = 7; 12000 gives 0, raised to 1.
	 */
	public final void updateRankFromTime() {
		rank = 0;
		if(GameData.deadline == 0L) {
			rank = 12;
		} else {
			rank = 6 - (int)(bestTimes[currentTrack] - GameData.deadline) / 2000;
			if(rank < 1) {
				rank = 1;
			}
			if(rank > 12) {
				rank = 12;
			}
		}
		timed = true;
		lastRank = rank;
	}

	/**
	 * An index of 18 or more leaves passedBits unchanged.
	 */
	private void markPassed(int index) {
		if(index < 18) {
			passedBits |= (1 << index);
		}
	}

	/**
	 * An index of 18 or more leaves unlockBits unchanged.
	 */
	private void markUnlocked(int index) {
		if(index < 18) {
			unlockBits |= (1 << index);
		}
	}

	// unlocks the first entry of the track list that is not unlocked yet
	private int findUnlockable() {
		// Returns the entry whose bit it set, or -1 when every listed entry is already unlocked;
		// update stores the result in savedSlot.
		for(int n = 0; n < GameData.trackTable.length; n++) {
			byte entry = GameData.trackTable[n][0];
			if(isRiderLocked(entry)) {
				markUnlocked(entry);
				return entry;
			}
		}
		return -1;
	}

	/**
	 * True while the track's bit in passedBits is clear.
	 */
	public boolean isTrackLocked(int index) {
		if((passedBits & (1 << index)) == 0) {
			return true;
		}
		return false;
	}

	public boolean isRiderLocked(int index) {
		if((unlockBits & (1 << index)) == 0) {
			return true;
		}
		return false;
	}

	public void clearAll() {
		clearPassed();
		clearUnlocked();
	}

	public void clearPassed() {
		// -1 sets every bit, so isTrackLocked returns false for every index; clearUnlocked does
		// the same for isRiderLocked.
		passedBits = -1;
	}

	public void clearUnlocked() {
		unlockBits = -1;
	}

	/**
	 * Leaves passedBits at 3 (tracks 0 and 1) and unlockBits at 63 (entries 0 to 5); loadPassed
	 * falls back to this when no record is stored.
	 */
	public final void setDefaults() {
		passedBits = 0;
		unlockBits = 0;

		markPassed(0);
		markPassed(1);

		markUnlocked(0);
		markUnlocked(1);
		markUnlocked(2);
		markUnlocked(3);
		markUnlocked(4);
		markUnlocked(5);
	}

	/**
	 * The loads run in order and && stops at the first that returns -1, so later records are not
	 * read after a failure.
	 */
	public int loadAll() {
		if(loadPassed() == 0 && loadProgress() == 0 && loadTimes() == 0) {
			return 0;
		}
		return -1;
	}

	/**
	 * While paused nothing is written and 0 is returned. The progress record is written only when
	 * round is above 0. The first IOException skips the remaining saves and gives -1.
	 */
	public int saveAll() {
		if(GameData.isPaused) {
			return 0;
		}
		try {
			if(round > 0) {
				saveProgress();
			}
			savePassed();
			saveTimes();
			MeshUtil.init();
			return 0;
		} catch(IOException ioe) {
			return -1;
		}
	}

	private int loadTimes() {
		try {
			DataInputStream dataInputStream;

			dataInputStream = null;
			byte[] dataArray = null;
			// While paused nothing is read, so the defaults below apply as if no record existed.
			if(!GameData.isPaused) {
				dataArray = CoralCanvas.storage.load(GameData.trackNames[2]);
			}
			if(dataArray == null) {
				GameData.order[0] = 0;
				GameData.order[1] = 1;
				GameData.order[17] = 1;
				GameData.order[3] = 1;
				GameData.order[4] = 1;
				GameData.order[5] = 0;
				GameData.order[6] = 0;
				GameData.order[7] = 0;
				GameData.order[8] = 1;
				GameData.order[9] = 1;
				GameData.order[10] = 0;
				GameData.order[11] = 1;
				GameData.order[12] = 1;
				GameData.order[13] = 0;
				GameData.order[14] = 1;
				GameData.order[15] = 1;
				GameData.order[16] = 0;
				for(int n = 0; n < bestTimes.length; n++) {
					bestTimes[n] = 0L;
				}
			} else {
				dataInputStream = new DataInputStream(new ByteArrayInputStream(dataArray));
				// Layout matches saveTimes: 18 ints for GameData.order, then one long per best
				// time.
				for(int n = 0; n < 18; n++) {
					GameData.order[n] = dataInputStream.readInt();
				}
				for(int n = 0; n < bestTimes.length; n++) {
					bestTimes[n] = dataInputStream.readLong();
				}
				dataInputStream.close();
				dataArray = null;
				dataInputStream = null;
				MeshUtil.init();
			}
			return 0;
		} catch(IOException ioe) {
			return -1;
		}
	}

	private int loadPassed() {
		try {
			DataInputStream dataInputStream;

			dataInputStream = null;
			byte[] dataArray = null;
			if(!GameData.isPaused) {
				dataArray = CoralCanvas.storage.load(GameData.trackNames[0]);
			}
			// Two ints, in the order savePassed writes them: passedBits, then unlockBits.
			if(dataArray != null) {
				dataInputStream = new DataInputStream(new ByteArrayInputStream(dataArray));
				passedBits = dataInputStream.readInt();
				unlockBits = dataInputStream.readInt();
				dataInputStream.close();
				dataArray = null;
				dataInputStream = null;
				MeshUtil.init();
			} else {
				setDefaults();
			}
			return 0;
		} catch(IOException ioe) {
			return -1;
		}
	}

	/**
	 * Reads fields in exactly the order saveProgress writes them, so a change to one layout must
	 * be made to the other or later fields are misread. loaded becomes true only after a full
	 * read; a missing record or a paused game leaves it false.
	 */
	public final int loadProgress() {
		try {
			DataInputStream dataInputStream;

			dataInputStream = null;
			byte[] dataArray = null;
			if(!GameData.isPaused) {
				dataArray = CoralCanvas.storage.load(GameData.trackNames[1]);
			}
			if(dataArray != null) {
				dataInputStream = new DataInputStream(new ByteArrayInputStream(dataArray));
				for(int n = 0; n < 12; n++) {
					scores[n] = dataInputStream.readInt();

					savedPositions[n] = dataInputStream.readInt();
				}

				playerTeam = dataInputStream.readByte();

				round = dataInputStream.readInt();
				this.level = dataInputStream.readInt();

				this.gridOffset = dataInputStream.readInt();

				bonusCount = dataInputStream.readInt();
				firstPlaceCount = dataInputStream.readInt();
				seasonBonus = dataInputStream.readInt();

				totalPoints = dataInputStream.readInt();
				roundPoints = dataInputStream.readInt();

				for(int n = 0; n < penaltyTotals.length; n++) {
					penaltyTotals[n] = dataInputStream.readInt();
				}

				GameData.deadline = dataInputStream.readLong();
				timed = dataInputStream.readBoolean();
				lastRank = dataInputStream.readInt();
				finished = dataInputStream.readBoolean();

				// must be last section
				int extLen = dataInputStream.readInt();
				int basLen = dataInputStream.readInt();
				byte[] mswbyte = new byte[extLen];
				byte[] lfaibyte = new byte[basLen];
				dataInputStream.read(mswbyte, 0, extLen);
				dataInputStream.read(lfaibyte, 0, basLen);
				playerName = new ByteString(mswbyte, 0, extLen - 1);
				playerNumber = new ByteString(lfaibyte, 0, basLen - 1);
				dataInputStream.close();
				dataArray = null;
				dataInputStream = null;
				loaded = true;
				MeshUtil.init();
			} else {
				loaded = false;
			}
			return 0;
		} catch(IOException ioe) {
			return -1;
		}
	}

	public void saveTimes() throws IOException {
		// 72 is only an initial capacity; the stream grows to the 216 bytes written (18 ints and
		// 18 longs).
		ByteArrayOutputStream mosprec = new ByteArrayOutputStream(72);
		DataOutputStream mosdata = new DataOutputStream(mosprec);

		for(int n = 0; n < 18; n++) {
			mosdata.writeInt(GameData.order[n]);
		}

		for(int n = 0; n < bestTimes.length; n++) {
			mosdata.writeLong(bestTimes[n]);
		}

		byte[] mosbuff = mosprec.toByteArray();
		mosdata.close();

		// save records section
		CoralCanvas.storage.save(GameData.trackNames[2], mosbuff);
	}

	public void savePassed() throws IOException {
		// Writes 8 bytes; the capacity of 4 is only a starting size.
		ByteArrayOutputStream mosprec = new ByteArrayOutputStream(4);
		DataOutputStream mosdata = new DataOutputStream(mosprec);

		mosdata.writeInt(passedBits);
		mosdata.writeInt(unlockBits);

		byte[] mosbuff = mosprec.toByteArray();
		mosdata.close();

		// save records section
		CoralCanvas.storage.save(GameData.trackNames[0], mosbuff);
	}

	public void saveProgress() throws IOException {
		ByteArrayOutputStream mosprec = new ByteArrayOutputStream(150);
		DataOutputStream mosdata = new DataOutputStream(mosprec);

		for(int n = 0; n < 12; n++) {
			mosdata.writeInt(scores[n]);

			mosdata.writeInt(savedPositions[n]);
		}

		mosdata.writeByte(playerTeam);

		mosdata.writeInt(round);
		mosdata.writeInt(level);

		mosdata.writeInt(this.gridOffset);

		mosdata.writeInt(bonusCount);
		mosdata.writeInt(firstPlaceCount);
		mosdata.writeInt(seasonBonus);

		mosdata.writeInt(totalPoints);
		mosdata.writeInt(roundPoints);
		for(int n = 0; n < penaltyTotals.length; n++) {
			mosdata.writeInt(penaltyTotals[n]);
		}

		mosdata.writeLong(GameData.deadline);
		mosdata.writeBoolean(timed);
		mosdata.writeInt(lastRank);
		mosdata.writeBoolean(finished);

		// must be last section
		byte[] mswprec = playerName.getData();
		byte[] laiprec = playerNumber.getData();
		// Lengths precede both byte runs so loadProgress can size its arrays before reading them.
		mosdata.writeInt(mswprec.length);
		mosdata.writeInt(laiprec.length);
		mosdata.write(mswprec);
		mosdata.write(laiprec);
		byte[] mosbuff = mosprec.toByteArray();
		mosdata.close();

		// save records section
		CoralCanvas.storage.save(GameData.trackNames[1], mosbuff);
	}

	/**
	 * When nothing was loaded, checks only that the progress record exists and caches a true
	 * answer without reading it.
	 */
	public final boolean isLoaded() {
		if(!loaded) {
			loaded = CoralCanvas.storage.exists(GameData.trackNames[1]);
		}
		return loaded;
	}
}
