package Coral.Math.Float;

/**
 * An affine transform held as twelve floats. Laid out as a 4x4 row-major float[16], the three axes
 * are the columns 0 (x axis), 1 (y axis, up) and 2 (z axis, forward), the position is at
 * entries 3, 7 and 11, and the last row is 0, 0, 0, 1. A new matrix is the identity.
 */
public class Matrix {
    public float xAxisX, yAxisX, zAxisX, posX;
    public float xAxisY, yAxisY, zAxisY, posY;
    public float xAxisZ, yAxisZ, zAxisZ, posZ;

    public Matrix() {
        setIdentity();
    }

    public void setIdentity() {
        xAxisX = 1.0f; yAxisX = 0.0f; zAxisX = 0.0f; posX = 0.0f;
        xAxisY = 0.0f; yAxisY = 1.0f; zAxisY = 0.0f; posY = 0.0f;
        xAxisZ = 0.0f; yAxisZ = 0.0f; zAxisZ = 1.0f; posZ = 0.0f;
    }

    public void set(Matrix m) {
        xAxisX = m.xAxisX; yAxisX = m.yAxisX; zAxisX = m.zAxisX; posX = m.posX;
        xAxisY = m.xAxisY; yAxisY = m.yAxisY; zAxisY = m.zAxisY; posY = m.posY;
        xAxisZ = m.xAxisZ; yAxisZ = m.yAxisZ; zAxisZ = m.zAxisZ; posZ = m.posZ;
    }

    /**
     * Writes this matrix into m (16 floats, row-major).
     */
    public void load(float[] m) {
        m[0] = xAxisX; m[1] = yAxisX; m[2] = zAxisX; m[3] = posX;
        m[4] = xAxisY; m[5] = yAxisY; m[6] = zAxisY; m[7] = posY;
        m[8] = xAxisZ; m[9] = yAxisZ; m[10] = zAxisZ; m[11] = posZ;
        m[12] = 0.0f; m[13] = 0.0f; m[14] = 0.0f; m[15] = 1.0f;
    }

    /**
     * Takes m (row-major, the first twelve floats) into this matrix.
     */
    public void apply(float[] m) {
        xAxisX = m[0]; yAxisX = m[1]; zAxisX = m[2]; posX = m[3];
        xAxisY = m[4]; yAxisY = m[5]; zAxisY = m[6]; posY = m[7];
        xAxisZ = m[8]; yAxisZ = m[9]; zAxisZ = m[10]; posZ = m[11];
    }

    /**
     * Replaces this transform by its inverse (the 3x3 part through its cofactors, so axes that are
     * not quite orthonormal still invert exactly).
     */
    public void invert() {
        // Cofactors of the first row; dotted with that row they give the determinant.
        float c00 = yAxisY * zAxisZ - zAxisY * yAxisZ;
        float c01 = zAxisY * xAxisZ - xAxisY * zAxisZ;
        float c02 = xAxisY * yAxisZ - yAxisY * xAxisZ;
        float det = xAxisX * c00 + yAxisX * c01 + zAxisX * c02;
        // The 3x3 part must be invertible: a zero det makes inv infinite and the result
        // non-finite.
        float inv = 1.0f / det;
        // Row i of the inverse is column i of the cofactor matrix over det.
        float r00 = c00 * inv;
        float r01 = (zAxisX * yAxisZ - yAxisX * zAxisZ) * inv;
        float r02 = (yAxisX * zAxisY - zAxisX * yAxisY) * inv;
        float r10 = c01 * inv;
        float r11 = (xAxisX * zAxisZ - zAxisX * xAxisZ) * inv;
        float r12 = (zAxisX * xAxisY - xAxisX * zAxisY) * inv;
        float r20 = c02 * inv;
        float r21 = (yAxisX * xAxisZ - xAxisX * yAxisZ) * inv;
        float r22 = (xAxisX * yAxisY - yAxisX * xAxisY) * inv;
        // The old position is kept because posX is overwritten before posY and posZ are computed;
        // the new position is -R^-1 p, so the old position maps to the origin.
        float px = posX, py = posY, pz = posZ;
        xAxisX = r00; yAxisX = r01; zAxisX = r02;
        xAxisY = r10; yAxisY = r11; zAxisY = r12;
        xAxisZ = r20; yAxisZ = r21; zAxisZ = r22;
        posX = -(r00 * px + r01 * py + r02 * pz);
        posY = -(r10 * px + r11 * py + r12 * pz);
        posZ = -(r20 * px + r21 * py + r22 * pz);
    }

    /**
     * v = this * v for a column vector of four floats (x, y, z, w); w is unchanged.
     */
    public void transform(float[] v) {
        // w = 1 moves a point by the position; w = 0 turns a direction only. Example: identity
        // with position (1, 2, 3) takes (0, 0, 0, 1) to (1, 2, 3, 1).
        float x = v[0], y = v[1], z = v[2], w = v[3];
        v[0] = xAxisX * x + yAxisX * y + zAxisX * z + posX * w;
        v[1] = xAxisY * x + yAxisY * y + zAxisY * z + posY * w;
        v[2] = xAxisZ * x + yAxisZ * y + zAxisZ * z + posZ * w;
    }

    /**
     * Writes into out (16 floats, row-major) the transform of a camera at eye looking at target,
     * in the layout above: x axis = side, y axis = up, and the camera looks down its -z axis.
     * When up is zero or parallel to the view direction, (0, 1, 0) is used instead.
     */
    public static void lookAt(float[] out, Vector3 eye, Vector3 target, Vector3 up) {
        // eye must differ from target: equal points give len 0 and NaN entries.
        float fx = target.x - eye.x, fy = target.y - eye.y, fz = target.z - eye.z;
        float len = (float) Math.sqrt(fx * fx + fy * fy + fz * fz);
        fx /= len; fy /= len; fz /= len;
        // side = f x up; its length falls to 0 when up is zero or parallel to f.
        float sx = fy * up.z - fz * up.y;
        float sy = fz * up.x - fx * up.z;
        float sz = fx * up.y - fy * up.x;
        len = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
        // The fallback needs f off the vertical: looking straight up or down leaves side zero
        // again.
        if (len < 1e-6f) {
            // side = f x (0, 1, 0)
            sx = -fz; sy = 0.0f; sz = fx;
            len = (float) Math.sqrt(sx * sx + sz * sz);
        }
        sx /= len; sy /= len; sz /= len;
        // up = side x f, already unit because side and f are unit and perpendicular.
        float ux = sy * fz - sz * fy;
        float uy = sz * fx - sx * fz;
        float uz = sx * fy - sy * fx;
        // Column 2 holds -f so that the camera's -z axis points at the target.
        out[0] = sx; out[1] = ux; out[2] = -fx; out[3] = eye.x;
        out[4] = sy; out[5] = uy; out[6] = -fy; out[7] = eye.y;
        out[8] = sz; out[9] = uz; out[10] = -fz; out[11] = eye.z;
        out[12] = 0.0f; out[13] = 0.0f; out[14] = 0.0f; out[15] = 1.0f;
    }
}
