package Coral.Game;

/**
 * A circle on the ground plane: x and y hold the world x and z of its centre.
 */
public class Sphere {
    public float x;
    public float y;
    public float radius;

    public void setRadius(float r) {
        radius = r;
    }

    /**
     * y holds the world z, which places the circle on the ground plane.
     */
    public void setXY(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
