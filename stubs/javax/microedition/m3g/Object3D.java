/* Stand-in for the device's JSR-184 (M3G) renderer: only the members this game calls, keeping the
 * scene-graph bookkeeping; nothing is drawn. A real device supplies the actual class. */
package javax.microedition.m3g;

public abstract class Object3D {
    int animationTime;

    /** Records the time; no animation data exists here, so the validity is unbounded. */
    public int animate(int time) {
        animationTime = time;
        return Integer.MAX_VALUE;
    }
}
