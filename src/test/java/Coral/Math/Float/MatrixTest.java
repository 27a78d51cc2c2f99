/*
 * Checks the float math helpers against java.lang.Math and hand-worked transforms: Angles.atan2
 * and Angles.acos over a sweep of angles, Matrix inversion of a rigid transform, and lookAt with a
 * zero up vector.
 */
package Coral.Math.Float;

import static org.junit.Assert.*;

import org.junit.Test;

public class MatrixTest {

    @Test
    public void atan2AndAcosMatchTheLibraryInEveryQuadrant() {
        for (int i = -8; i <= 8; i++) {
            // Seventeen angles, from -π + 0.1 to π + 0.1 in steps of π/8, cover all four
            // quadrants, and the 0.1 offset keeps them off the axes.
            double t = i * Math.PI / 8 + 0.1;
            float y = (float) Math.sin(t), x = (float) Math.cos(t);
            assertEquals(Math.atan2(y, x), Angles.atan2(y, x), 1e-5);
            assertEquals(Math.acos(x), Angles.acos(x), 1e-4);
        }
        assertEquals(Math.PI / 2, Angles.atan2(1, 0), 1e-6);
        assertEquals(Math.PI, Angles.acos(-1), 1e-6);
    }

    @Test
    public void inverseTakesWorldPointsIntoTheLocalFrame() {
        Matrix m = new Matrix();
        // heading turned 90 degrees: forward (z axis) along world +x, x axis along world -z
        m.apply(new float[] {0, 0, 1, 5, 0, 1, 0, 2, -1, 0, 0, 7, 0, 0, 0, 1});
        m.invert();
        // World point (8, 2, 6) minus the translation (5, 2, 7) is (3, 0, -1). Its dot product
        // with the x axis (0, 0, -1) is 1, and with the forward axis (1, 0, 0) it is 3, which
        // gives the expected local point.
        float[] p = {8, 2, 6, 1};
        m.transform(p);
        assertEquals(1.0f, p[0], 1e-5f);
        assertEquals(0.0f, p[1], 1e-5f);
        assertEquals(3.0f, p[2], 1e-5f);
    }

    @Test
    public void lookAtStaysUprightWhenUpIsZero() {
        float[] out = new float[16];
        // The eye looks along +z with a zero up vector, and the test still expects up along +y
        // with the side and forward entries at -1.
        Matrix.lookAt(out, new Vector3(0, 1, 0), new Vector3(0, 1, 10), new Vector3());
        // side, up and -forward columns
        assertEquals(-1.0f, out[0], 1e-5f);
        assertEquals(1.0f, out[5], 1e-5f);
        assertEquals(-1.0f, out[10], 1e-5f);
        assertEquals(1.0f, out[7], 1e-5f);
    }
}
