package MideNix;

import Coral.Util.ObjectList;
import Coral.Util.ValueHolder;
import BrateVex.GameData;

public class ContactGrid extends ValueHolder {
    private ObjectList cells;
    public boolean[] flags;
    /**
     * Static, so every grid shares one count. It is also the row stride of the pair-flag matrix.
     */
    protected static int count;
    public static int firstSpawnSegment = -1;
    public static int secondSpawnSegment = -1;
    public static long firstSpawnExpiry = -1;
    public static long secondSpawnExpiry = -1;

    public int allocate(int capacity, int growBy) {
        cells = new ObjectList(capacity, growBy);
        // The flags form a capacity by capacity matrix of pairs. Pairs start out linked, and update
        // sets them all back to linked.
        flags = new boolean[capacity * capacity];
        for (int k = 0; k < flags.length; k++) {
            flags[k] = true;
        }
        return 0;
    }

    public int dispose() {

        int total = cells.size();

        for (int i = 0; i < total; i++) {
            Bike tracker = (Bike) cells.get(i);
            if (tracker != null) {
                tracker.dispose();
            }
        }

        clear();
        cells = null;

        return 0;
    }

    public int update() {

        float timeStep = MideNix.GameData.timeStep;

        int size = cells.size();
        // reset the pair flags
        for (int i = 0; i < flags.length; i++) {
            flags[i] = true;
        }

        // A spawn spot's reservation lapses once startTime passes its expiry. The initial -1 values
        // lapse as soon as startTime is zero or more.
        if (GameData.startTime > firstSpawnExpiry) {
            firstSpawnSegment = -1;
            firstSpawnExpiry = -1;
        }

        if (GameData.startTime > secondSpawnExpiry) {
            secondSpawnSegment = -1;
            secondSpawnExpiry = -1;
        }

        for (int i = 0; i < size; i++) {
            Bike bike = (Bike) cells.get(i);

            if (bike != null) {
                bike.update(timeStep);
            }
        }

        return 0;
    }

    public boolean isLinked(int first, int second) {
        // A pair counts as linked if either direction's flag is set. setLinked writes both
        // directions.
        return (flags[(first * count) + second] || flags[(second * count) + first]);
    }

    public void setLinked(int first, int second, boolean linked) {
        flags[(second * count) + first] = linked;
        flags[(first * count) + second] = linked;
    }

    public final int addEntry(BikeView reference, boolean state) {
        Bike entry = new Bike();
        entry.enabled = state;
        entry.initialize(reference);
        cells.add(entry);
        // The static count grows on every add. Indices stay inside flags only while count is no
        // larger than the capacity passed to allocate.
        count++;
        return 0;
    }

    public final int addEntry(BikeView reference) {
        return addEntry(reference, true);
    }

    public final Bike getBike(int index) {
        return (Bike) cells.get(index);
    }

    public final int clear() {
        cells.clear();
        // Resets the shared count along with the list. dispose calls this after disposing each
        // bike.
        count = 0;
        return 0;
    }
}
