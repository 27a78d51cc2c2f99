/* Stand-in for the device's JSR-184 (M3G) renderer: only the members this game calls, keeping the
 * scene-graph bookkeeping; nothing is drawn. A real device supplies the actual class. */
package javax.microedition.m3g;

public class VertexArray extends Object3D {
    private final int components;
    private final short[] shorts;
    private final byte[] bytes;

    /** componentSize is 1 (byte) or 2 (short). */
    public VertexArray(int numVertices, int numComponents, int componentSize) {
        components = numComponents;
        shorts = componentSize == 2 ? new short[numVertices * numComponents] : null;
        bytes = componentSize == 1 ? new byte[numVertices * numComponents] : null;
    }

    public void set(int firstVertex, int numVertices, short[] values) {
        // With the wrong component size this throws NullPointerException; M3G throws
        // IllegalStateException.
        System.arraycopy(values, 0, shorts, firstVertex * components, numVertices * components);
    }

    public void set(int firstVertex, int numVertices, byte[] values) {
        System.arraycopy(values, 0, bytes, firstVertex * components, numVertices * components);
    }
}
