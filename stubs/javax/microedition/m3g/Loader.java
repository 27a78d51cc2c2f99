/* Stand-in for the device's JSR-184 (M3G) renderer: only the members this game calls, keeping the
 * scene-graph bookkeeping; nothing is drawn. A real device supplies the actual class. */
package javax.microedition.m3g;

public class Loader {

    private Loader() {
    }

    /**
     * Reads no data: whatever the bytes, the result is one Group holding one child Group, the
     * shape the game expects of its models.
     */
    public static Object3D[] load(byte[] data, int offset) throws java.io.IOException {
        Group root = new Group();
        root.addChild(new Group());
        return new Object3D[] {root};
    }
}
