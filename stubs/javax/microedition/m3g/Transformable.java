/* Stand-in for the device's JSR-184 (M3G) renderer: only the members this game calls, keeping the
 * scene-graph bookkeeping; nothing is drawn. A real device supplies the actual class. */
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
    private final float[] orientation = {0.0f, 0.0f, 0.0f, 1.0f};
    private final float[] translation = new float[3];
    private final float[] scale = {1.0f, 1.0f, 1.0f};
    private final Transform transform = new Transform();

    public void setOrientation(float angle, float ax, float ay, float az) {
        orientation[0] = angle;
        orientation[1] = ax;
        orientation[2] = ay;
        orientation[3] = az;
    }

    public void setTranslation(float tx, float ty, float tz) {
        translation[0] = tx;
        translation[1] = ty;
        translation[2] = tz;
    }

    public void setScale(float sx, float sy, float sz) {
        scale[0] = sx;
        scale[1] = sy;
        scale[2] = sz;
    }

    public void setTransform(Transform t) {
        // A null t throws here; M3G resets the transform to identity.
        transform.set(t);
    }
}
