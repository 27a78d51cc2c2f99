package Coral.Graphics3D;

/**
 * A perspective projection: vertical field of view in degrees, width / height, and the near and
 * far clip distances (the order of M3G's Camera.setPerspective).
 */
public class Perspective {
    public final float fovy;
    public final float aspect;
    public final float near;
    public final float far;

    /**
     * Stored as given, unchecked.
     */
    public Perspective(float fovy, float aspect, float near, float far) {
        this.fovy = fovy;
        this.aspect = aspect;
        this.near = near;
        this.far = far;
    }
}
