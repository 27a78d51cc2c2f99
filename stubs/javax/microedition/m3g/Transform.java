/* Stand-in for the device's JSR-184 (M3G) renderer: only the members this game calls, keeping the
 * scene-graph bookkeeping; nothing is drawn. A real device supplies the actual class. */
package javax.microedition.m3g;

public class Transform {
    private final float[] matrix = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

    /** Row-major 4x4. */
    public void set(float[] m) {
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    public void set(Transform t) {
        set(t.matrix);
    }
}
