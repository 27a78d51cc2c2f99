/*
 * Checks the Collisions geometry helpers on fixed inputs: vertical rays against one triangle,
 * point-to-segment distance against projection onto a line, oriented-box overlap, and circles on
 * the ground. JUnit makes a new instance for each test, so the corner fields and the output vector
 * start fresh every time.
 */
package Coral.Game;

import static org.junit.Assert.*;

import org.junit.Test;

import Coral.Math.Float.Vector3;

public class CollisionsTest {

    private final Vector3 a = new Vector3(0, 0, 0);
    private final Vector3 b = new Vector3(10, 10, 0);
    private final Vector3 c = new Vector3(0, 20, 10);
    private final Vector3 out = new Vector3();

    @Test
    public void verticalLineHitsEitherWindingWithSurfaceHeight() {
        Vector3 p = new Vector3(2, -50, 2);
        // The triangle lies in the plane y = x + 2z, so above x = 2, z = 2 the surface height is 2
        // + 4 = 6; the ray's starting y, -50, is below the surface.
        assertTrue(Collisions.intersectRayTriangle(p, a, b, c, out));
        assertEquals(6.0f, out.y, 1e-4f);
        out.set(0, 0, 0);
        // The same corners in the other winding must give the same hit.
        assertTrue(Collisions.intersectRayTriangle(p, a, c, b, out));
        assertEquals(6.0f, out.y, 1e-4f);
        // (9, 9) lies outside the triangle's x-z footprint, whose edge from b to c has x + z = 10.
        assertFalse(Collisions.intersectRayTriangle(new Vector3(9, 0, 9), a, b, c, out));
    }

    @Test
    public void edgesAndCornersCount() {
        // on the edge b-c, which the quad's second triangle shares
        assertTrue(Collisions.intersectRayTriangle(new Vector3(5, 99, 5), a, b, c, out));
        // (5, 5) lies on edge b-c, so its height is 5 + 2 × 5 = 15.
        assertEquals(15.0f, out.y, 1e-4f);
        // (10, 0) is corner b itself, at height 10.
        assertTrue(Collisions.intersectRayTriangle(new Vector3(10, 0, 0), a, b, c, out));
        assertEquals(10.0f, out.y, 1e-4f);
    }

    @Test
    public void segmentDistanceClampsAtTheEndsButLineProjectionDoesNot() {
        Vector3 s = new Vector3(0, 0, 0);
        Vector3 e = new Vector3(0, 0, 10);
        // For the segment from the origin to z = 10, a point beside its middle is 2 away, so 4
        // squared. Beyond the far end the distance is measured to (0, 0, 10): 4 + 9 = 13. Before
        // the start it is measured to the origin: 4 + 4 = 8.
        assertEquals(4.0f, Collisions.pointSegmentDistanceSq(s, e, new Vector3(2, 0, 5)), 1e-4f);
        assertEquals(13.0f, Collisions.pointSegmentDistanceSq(s, e, new Vector3(2, 0, 13)), 1e-4f);
        assertEquals(8.0f, Collisions.pointSegmentDistanceSq(s, e, new Vector3(2, 0, -2)), 1e-4f);
        // Projection onto the unbounded line keeps z at 13 instead of clamping it to 10.
        Collisions.projectPointOnLine(s, e, new Vector3(2, 0, 13), out);
        assertEquals(13.0f, out.z, 1e-4f);
        assertEquals(0.0f, out.x, 1e-4f);
    }

    /**
     * Builds a box turned by turn radians about the vertical axis, with axes 0 and 2 as the
     * rotated x and z. The box is 0.6 wide and 1.75 long, and extentY is not set.
     */
    private static OrientedBox flatBox(float x, float y, float z, float turn) {
        OrientedBox o = new OrientedBox();
        o.axis0X = (float) Math.cos(turn);
        o.axis0Z = (float) -Math.sin(turn);
        o.axis1Y = 1;
        o.axis2X = (float) Math.sin(turn);
        o.axis2Z = (float) Math.cos(turn);
        o.centerX = x;
        o.centerY = y;
        o.centerZ = z;
        o.extentX = 0.3f;
        o.extentZ = 0.875f;
        return o;
    }

    @Test
    public void flatBoxesOverlapDespiteRoundingAndSeparateWhenApart() {
        Collisions.init();
        // a rounding-size height difference must not separate boxes with no height
        assertTrue(Collisions.obbOverlap(flatBox(0, 0, 0, 0), flatBox(0.2f, 1e-4f, 1.5f, 0.3f)));
        // Unturned boxes whose centres are 1.8 apart along z are separate, because their
        // half-lengths of 0.875 add up to only 1.75.
        assertFalse(Collisions.obbOverlap(flatBox(0, 0, 0, 0), flatBox(0, 0, 1.8f, 0)));
    }

    @Test
    public void circlesOnTheGroundTouchingCount() {
        Sphere s = new Sphere();
        Sphere t = new Sphere();
        s.setRadius(1);
        t.setRadius(2);
        t.setXY(3, 0);
        // Radii 1 and 2 with centres exactly 3 apart just touch and count as overlapping; shifting
        // the second centre by 0.1 puts it about 3.0017 away.
        assertTrue(Collisions.sphereOverlap(s, t));
        t.setXY(3, 0.1f);
        assertFalse(Collisions.sphereOverlap(s, t));
    }
}
