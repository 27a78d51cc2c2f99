package Coral.Math.Float;

/**
 * A three-component float vector; the operations change this vector in place, the static ones
 * write into their first argument.
 */
public class Vector3 {
    public float x;
    public float y;
    public float z;

    public Vector3() {
    }

    public Vector3(float x, float y, float z) {
        set(x, y, z);
    }

    public void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void copy(Vector3 v) {
        set(v.x, v.y, v.z);
    }

    public void add(Vector3 v) {
        add(v.x, v.y, v.z);
    }

    public void add(float dx, float dy, float dz) {
        x += dx;
        y += dy;
        z += dz;
    }

    public void scale(float s) {
        x *= s;
        y *= s;
        z *= s;
    }

    public float lengthSquared() {
        // The square of the length, so it grows fast: a length of 1e20 already overflows a float.
        return x * x + y * y + z * z;
    }

    public float length() {
        return (float) Math.sqrt(lengthSquared());
    }

    /**
     * A zero vector has no direction and is left as it is.
     */
    public void normalize() {
        float len = length();
        if (len > 0.0f) {
            scale(1.0f / len);
        }
    }

    /**
     * No square root; compare with a squared radius. Example: (0, 0, 0) and (3, 4, 0) give 25.
     */
    public static float distanceSquared(Vector3 a, Vector3 b) {
        float dx = a.x - b.x;
        float dy = a.y - b.y;
        float dz = a.z - b.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** out = a - b. */
    public static void subtract(Vector3 out, Vector3 a, Vector3 b) {
        // out may be a or b: every component is read before set writes.
        out.set(a.x - b.x, a.y - b.y, a.z - b.z);
    }

    /** out = a + b; out may be a or b. */
    public static void sum(Vector3 out, Vector3 a, Vector3 b) {
        // Both inputs are read in full before out is written, which is why aliasing works.
        out.set(a.x + b.x, a.y + b.y, a.z + b.z);
    }
}
