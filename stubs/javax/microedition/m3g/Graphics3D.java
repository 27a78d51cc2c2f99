/* Stand-in for the device's JSR-184 (M3G) renderer: only the members this game calls, keeping the
 * scene-graph bookkeeping; nothing is drawn. A real device supplies the actual class. */
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
    private static Graphics3D instance;
    private Graphics target;
    private int x, y, width, height;

    private Graphics3D() {
    }

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    /** target is a javax.microedition.lcdui.Graphics. */
    public void bindTarget(Object target) {
        // Binding again replaces the target here; M3G throws IllegalStateException while a target
        // is bound.
        this.target = (Graphics) target;
    }

    public void setViewport(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** Draws nothing: only clears the viewport to black. */
    public void render(World world) {
        target.setColor(0);
        target.fillRect(x, y, width, height);
    }

    public void releaseTarget() {
        target = null;
    }
}
