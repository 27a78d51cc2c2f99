package Coral.Graphics3D;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Graphics3D;

/**
 * Draws a SceneGraph into a viewport of an lcdui Graphics through M3G.
 */
public class Renderer {
    /**
     * Vertical shift of the view; the camera sets -0.1, or -0.05 when reversed.
     */
    static float viewOffset;
    private int x, y, width, height;

    public static void setViewOffset(float offset) {
        viewOffset = offset;
    }

    public void setViewport(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void render(Graphics g, SceneGraph scene) {
        Graphics3D g3d = Graphics3D.getInstance();
        // Every bindTarget must be matched by releaseTarget before the Graphics is used again.
        g3d.bindTarget(g);
        // The viewport is in pixels of the bound Graphics.
        g3d.setViewport(x, y, width, height);
        g3d.render(scene.world);
        g3d.releaseTarget();
    }

    /**
     * Nothing to free: Graphics3D.getInstance() returns the shared instance.
     */
    public void release() {
    }
}
