/* Stand-in for the device's JSR-184 (M3G) renderer: only the members this game calls, keeping the
 * scene-graph bookkeeping; nothing is drawn. A real device supplies the actual class. */
package javax.microedition.m3g;

public class Mesh extends Node {
    private final VertexBuffer vertices;
    private final IndexBuffer submesh;
    private Appearance appearance;

    public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance) {
        this.vertices = vertices;
        this.submesh = submesh;
        this.appearance = appearance;
    }

    public void setAppearance(int index, Appearance appearance) {
        // The index is ignored; M3G throws for any index but 0 here.
        this.appearance = appearance;
    }
}
