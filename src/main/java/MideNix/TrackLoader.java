/*
 * Reads a resource slice of 28-byte records, turns the float at each record's start into a
 * zero-based index, and requests the LevelData.trackKeys entries for the distinct indexes. An
 * empty slice returns without loading anything.
 */
package MideNix;

import java.util.Vector;

import Coral.CoralCanvas;
import Coral.Util.ByteSlice;
import Coral.Util.MeshUtil;
import Coral.Util.TickHandler;

public class TrackLoader extends TickHandler {

    public void tick(long streamId) throws Exception {
        ByteSlice bs = CoralCanvas.resources.getSlice(streamId);
        int bytesRead = bs.getLength();
        if (bytesRead == 0) {
            return;
        }

        // 280 bytes give 70 floats and 10 records; any trailing partial record is dropped by
        // integer division.
        int vertexCount = (bytesRead / 4) / 7;
        int[] trackIds = new int[vertexCount];
        for (int i = 0; i < vertexCount; i++) {
            // Subtracting 1 and truncating turns a one-based 3.0 into index 2.
            trackIds[i] = (int) (MeshUtil.readVertexFloat(bs, i * 7) - 1.0f);
        }

        // Sorting with inclusive bounds lets the loop below drop duplicates by comparing
        // neighbours only. Because last starts at -1, a stored value of 0.0 maps to -1 and is
        // skipped.
        MeshUtil.sortInts(trackIds, 0, trackIds.length - 1);

        // eliminate duplicates and store smaller set
        int last = -1;
        Vector keys = new Vector();
        for (int i = 0; i < vertexCount; i++) {
            if (trackIds[i] != last) {
                keys.addElement(new Integer(trackIds[i]));
                last = trackIds[i];
            }
        }

        long[] meshIds = new long[keys.size()];
        for (int i = 0; i < keys.size(); i++) {
            // Each distinct index selects one key, so an index past the end of trackKeys throws
            // out of tick.
            meshIds[i] = LevelData.trackKeys[((Integer) keys.elementAt(i)).intValue()];
        }

        // bring the required track meshes
        CoralCanvas.resources.load(meshIds);
    }
}
