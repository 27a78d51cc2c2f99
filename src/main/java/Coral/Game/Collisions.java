package Coral.Game;

import Coral.Math.Float.Vector3;

/**
 * Static overlap and distance tests used by the bike physics. init() allocates the scratch the
 * box test works in and shutdown() frees it.
 */
public final class Collisions {

    /** Barycentric slack, so a point on a shared edge hits both triangles. */
    private static final float EDGE = 1e-4f;
    /**
     * Separation slack of the box test. The bike boxes are flat (no height), so on their shared up
     * axis the test would otherwise be decided by rounding.
     */
    private static final float SLACK = 1e-2f;

    /** R (9), |R| (9), t (3), extents of a (3) and b (3), axes of a (9) and b (9). */
    private static float[] scratch;

    private Collisions() {
    }

    public static void init() {
        // 45 floats, laid out as in the comment above. init() must run before obbOverlap.
        scratch = new float[45];
    }

    public static void shutdown() {
        scratch = null;
    }

    /**
     * Circles on the ground plane (x, z given to Sphere.setXY); touching counts.
     */
    public static boolean sphereOverlap(Sphere a, Sphere b) {
        float dx = a.x - b.x;
        float dy = a.y - b.y;
        float r = a.radius + b.radius;
        return dx * dx + dy * dy <= r * r;
    }

    /**
     * Separating-axis test of two oriented boxes (the three axes of each and their nine cross
     * products). Boxes that touch or overlap within SLACK count as overlapping.
     */
    public static boolean obbOverlap(OrientedBox a, OrientedBox b) {
        // One static scratch array, so two box tests must not run at once.
        float[] s = scratch;
        s[27] = a.axis0X; s[28] = a.axis0Y; s[29] = a.axis0Z;
        s[30] = a.axis1X; s[31] = a.axis1Y; s[32] = a.axis1Z;
        s[33] = a.axis2X; s[34] = a.axis2Y; s[35] = a.axis2Z;
        s[36] = b.axis0X; s[37] = b.axis0Y; s[38] = b.axis0Z;
        s[39] = b.axis1X; s[40] = b.axis1Y; s[41] = b.axis1Z;
        s[42] = b.axis2X; s[43] = b.axis2Y; s[44] = b.axis2Z;
        float tx = b.centerX - a.centerX;
        float ty = b.centerY - a.centerY;
        float tz = b.centerZ - a.centerZ;
        s[21] = a.extentX; s[22] = a.extentY; s[23] = a.extentZ;
        s[24] = b.extentX; s[25] = b.extentY; s[26] = b.extentZ;
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                // R[i][j] is the dot product of a's axis i and b's axis j.
                float r = s[27 + i * 3] * s[36 + j * 3] + s[28 + i * 3] * s[37 + j * 3] + s[29 + i * 3] * s[38 + j * 3];
                s[i * 3 + j] = r;
                // The 1e-6 keeps near-parallel edges from giving a zero cross axis that would
                // falsely separate the boxes.
                s[9 + i * 3 + j] = Math.abs(r) + 1e-6f;
            }
            // The centre offset in a's frame.
            s[18 + i] = tx * s[27 + i * 3] + ty * s[28 + i * 3] + tz * s[29 + i * 3];
        }
        for (int i = 0; i < 3; i++) {
            float rb = s[24] * s[9 + i * 3] + s[25] * s[10 + i * 3] + s[26] * s[11 + i * 3];
            if (Math.abs(s[18 + i]) > s[21 + i] + rb + SLACK)
                return false;
        }
        // b's axes: the offset is projected through the transpose of R.
        for (int j = 0; j < 3; j++) {
            float ra = s[21] * s[9 + j] + s[22] * s[12 + j] + s[23] * s[15 + j];
            float t = s[18] * s[j] + s[19] * s[3 + j] + s[20] * s[6 + j];
            if (Math.abs(t) > ra + s[24 + j] + SLACK)
                return false;
        }
        // The nine edge-pair axes.
        for (int i = 0; i < 3; i++) {
            int i1 = (i + 1) % 3, i2 = (i + 2) % 3;
            for (int j = 0; j < 3; j++) {
                int j1 = (j + 1) % 3, j2 = (j + 2) % 3;
                float ra = s[21 + i1] * s[9 + i2 * 3 + j] + s[21 + i2] * s[9 + i1 * 3 + j];
                float rb = s[24 + j1] * s[9 + i * 3 + j2] + s[24 + j2] * s[9 + i * 3 + j1];
                float t = s[18 + i2] * s[i1 * 3 + j] - s[18 + i1] * s[i2 * 3 + j];
                if (Math.abs(t) > ra + rb + SLACK)
                    return false;
            }
        }
        return true;
    }

    /**
     * Whether the vertical line through p crosses triangle abc (either winding, edges included).
     * On a hit out is the point of the triangle on that line.
     */
    public static boolean intersectRayTriangle(Vector3 p, Vector3 a, Vector3 b, Vector3 c, Vector3 out) {
        // d is twice the signed area of abc seen from above. A triangle edge-on in x, z gives no
        // hit.
        float d = (b.z - c.z) * (a.x - c.x) + (c.x - b.x) * (a.z - c.z);
        if (d > -1e-6f && d < 1e-6f)
            return false;
        float u = ((b.z - c.z) * (p.x - c.x) + (c.x - b.x) * (p.z - c.z)) / d;
        float v = ((c.z - a.z) * (p.x - c.x) + (a.x - c.x) * (p.z - c.z)) / d;
        // Dividing by the signed d makes u, v and w agree in sign for either winding.
        float w = 1.0f - u - v;
        if (u < -EDGE || v < -EDGE || w < -EDGE)
            return false;
        // The height is interpolated from the weights, while x and z stay those of p.
        out.set(p.x, u * a.y + v * b.y + w * c.y, p.z);
        return true;
    }

    /**
     * out = the point of the infinite line through a and b nearest to p.
     */
    public static void projectPointOnLine(Vector3 a, Vector3 b, Vector3 p, Vector3 out) {
        float t = lineParameter(a, b, p);
        out.set(a.x + t * (b.x - a.x), a.y + t * (b.y - a.y), a.z + t * (b.z - a.z));
    }

    /**
     * Squared distance from p to the segment a..b.
     */
    public static float pointSegmentDistanceSq(Vector3 a, Vector3 b, Vector3 p) {
        float t = lineParameter(a, b, p);
        // t is clamped to the segment: 1.5 becomes 1, which measures to b.
        t = t < 0.0f ? 0.0f : (t > 1.0f ? 1.0f : t);
        float dx = p.x - (a.x + t * (b.x - a.x));
        float dy = p.y - (a.y + t * (b.y - a.y));
        float dz = p.z - (a.z + t * (b.z - a.z));
        return dx * dx + dy * dy + dz * dz;
    }

    private static float lineParameter(Vector3 a, Vector3 b, Vector3 p) {
        float ex = b.x - a.x, ey = b.y - a.y, ez = b.z - a.z;
        // a and b must differ, or the length is 0 and this divides by zero.
        return ((p.x - a.x) * ex + (p.y - a.y) * ey + (p.z - a.z) * ez) / (ex * ex + ey * ey + ez * ez);
    }
}
