/*
 * Checks the math helpers against worked values: 2D rotation and signed angles, 3D cross products,
 * angles and segment projection, quaternion rotation, composition and slerp, the round trip
 * between rotation matrices and quaternions, and polygon triangulation. Each test builds fresh
 * values, so no state is shared. The helpers only compare or flatten results: assertVec and quat
 * for vectors and quaternions, and area for totalling a triangulation's triangles.
 */
package com.calvovo.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvovo.common.math.Mat33;
import com.calvovo.common.math.Quat;
import com.calvovo.common.math.Triangulation;
import com.calvovo.common.math.Vec2f;
import com.calvovo.common.math.Vec3f;

import org.junit.Test;

/** The vector, rotation and triangulation rules the page views (RenderView) draw with. */
public class CommonMathTest {
    private static final float E = 1e-4f;

    private static void assertVec(float x, float y, float z, Vec3f v) {
        assertArrayEquals(new float[] {x, y, z}, new float[] {v.x, v.y, v.z}, E);
    }

    @Test
    public void vec2RotatesCounterclockwiseKeepingLengthAndSignsAngles() {
        Vec2f v = new Vec2f(3, 4);
        // x' = x cos - y sin = -4 and y' = x sin + y cos = 3, so (3,4) turns a quarter turn
        // counterclockwise and keeps its length of 5.
        v.rotate(90);
        assertEquals(-4, v.x, E);
        assertEquals(3, v.y, E);

        Vec2f zero = new Vec2f();
        zero.rotate(45);
        assertTrue(zero.equalTo(0, 0));

        // Positive cross (counterclockwise turn) gives a negative angle; Triangulation sums these.
        Vec2f right = new Vec2f(1, 0);
        Vec2f up = new Vec2f(0, 1);
        // right × up = 1·1 - 0·0 = 1, so the angle comes back as -90; swapping the operands flips
        // both the cross and the sign.
        assertEquals(-90, right.getSignedAngle(up), E);
        assertEquals(90, up.getSignedAngle(right), E);

        Vec2f w = new Vec2f(0, -5);
        // normalize returns the length before scaling and leaves the unit vector; a zero vector
        // returns 0.
        assertEquals(5, w.normalize(), E);
        assertTrue(w.equalTo(0, -1));
        assertEquals(0, new Vec2f().normalize(), 0);
    }

    @Test
    public void vec3CrossAnglesAndSegmentProjection() {
        assertVec(0, 0, 1, Vec3f.cross(new Vec3f(1, 0, 0), new Vec3f(0, 1, 0)));
        assertVec(1, 0, 0, Vec3f.cross(new Vec3f(0, 1, 0), new Vec3f(0, 0, 1)));
        Vec3f self = new Vec3f(2, 3, 4);
        assertVec(0, 0, 0, self.cross(self));

        Vec3f a = new Vec3f(1, 2, 3);
        Vec3f sum = Vec3f.add(a, new Vec3f(1, 1, 1));
        assertVec(1, 2, 3, a);
        assertVec(2, 3, 4, sum);

        // Lengths do not matter; the result is in degrees.
        assertEquals(90, new Vec3f(5, 0, 0).getAngle(new Vec3f(0, 0.5f, 0)), E);
        // cos = (1·3) / (1 · √18) = 1/√2, which is 45 degrees.
        assertEquals(45, new Vec3f(1, 0, 0).getAngle(new Vec3f(3, 3, 0)), E);
        assertVec(6, 8, 0, new Vec3f(3, 4, 0).setMagnitude(10));
        assertEquals(25, Vec3f.getDistanceSquared(new Vec3f(), new Vec3f(3, 4, 0)), E);

        Vec3f va = new Vec3f(0, 0, 0);
        Vec3f vb = new Vec3f(2, 0, 0);
        // (1.5,5,0) drops onto the x axis at 1.5, inside the segment from va to vb, so that foot
        // point is returned.
        assertVec(1.5f, 0, 0, Vec3f.getIntersection(va, vb, new Vec3f(1.5f, 5, 0)));
        // This point projects to x = 3, past vb's x = 2, and the expected result is va rather than
        // a point on the line.
        assertVec(0, 0, 0, Vec3f.getIntersection(va, vb, new Vec3f(3, 1, 0)));
    }

    @Test
    public void quatRotatesComposesAndInterpolates() {
        // The axis (0,0,2) is not unit length, yet x must land exactly on (0,1,0), so the
        // constructor is expected to normalize it; the angle is in degrees.
        Quat q90 = new Quat(90, new Vec3f(0, 0, 2));
        assertVec(0, 1, 0, q90.rotate(new Vec3f(1, 0, 0)));

        // multiply writes the product into the new Quat: two quarter turns about z make a half
        // turn, which sends x to -x.
        Quat q180 = new Quat().multiply(q90, q90);
        assertVec(-1, 0, 0, q180.rotate(new Vec3f(1, 0, 0)));

        Vec3f axis = new Vec3f();
        // getAngleAxis returns degrees and fills the given vector with the unit axis, checked to
        // 1e-3 rather than E; getAngle below returns radians.
        assertEquals(90, q90.getAngleAxis(axis), 1e-3f);
        assertVec(0, 0, 1, axis);
        assertEquals((float) Math.PI / 2, q90.getAngle(), E);
        // The fast form takes the radians getAngleAxisFast gives back.
        Quat fast = new Quat().fromAngleAxisFast(q90.getAngleAxisFast(axis), axis);
        assertVec(0, 1, 0, fast.rotate(new Vec3f(1, 0, 0)));

        // Halfway from identity to a quarter turn is an eighth turn, which takes x to (1/√2, 1/√2,
        // 0).
        Quat half = new Quat().slerp(0.5f, new Quat(), q90);
        assertVec(1 / (float) Math.sqrt(2), 1 / (float) Math.sqrt(2), 0, half.rotate(new Vec3f(1, 0, 0)));
        // -q90 is the same rotation; slerp takes the short way to it.
        Quat viaNegated = new Quat().slerp(0.5f, new Quat(), new Quat(q90).negate());
        assertVec(1 / (float) Math.sqrt(2), 1 / (float) Math.sqrt(2), 0, viaNegated.rotate(new Vec3f(1, 0, 0)));
        assertVec(0, 1, 0, new Quat().slerp(1f, q90).rotate(new Vec3f(1, 0, 0)));
    }

    @Test
    public void mat33FromQuatRotatesLikeTheQuatAndConvertsBack() {
        Quat q = new Quat(60, new Vec3f(1, 2, 3));
        Mat33 m = new Mat33(q);
        Vec3f v = new Vec3f(0.5f, -1, 2);
        Vec3f byQuat = q.rotate(v);
        float[][] d = m.data;
        // data[i][j] is row i, column j; multiplying v by hand must match the quaternion's own
        // rotation.
        assertVec(byQuat.x, byQuat.y, byQuat.z, new Vec3f(
                d[0][0] * v.x + d[0][1] * v.y + d[0][2] * v.z,
                d[1][0] * v.x + d[1][1] * v.y + d[1][2] * v.z,
                d[2][0] * v.x + d[2][1] * v.y + d[2][2] * v.z));

        // Components are compared directly, so toQuat must give back q's sign, not only the same
        // rotation.
        Quat back = m.toQuat();
        assertArrayEquals(new float[] {q.x, q.y, q.z, q.w}, new float[] {back.x, back.y, back.z, back.w}, E);
        assertArrayEquals(new float[] {0, 0, 0, 1}, quat(new Mat33().identity().toQuat()), 0);
        // Past a half turn the trace is negative; each axis in turn has the largest diagonal.
        for (Vec3f turnAxis : new Vec3f[] {new Vec3f(3, 1, 2), new Vec3f(1, 3, 2), new Vec3f(1, 2, 3)}) {
            // At 160 degrees cos is about -0.94, so the trace 1 + 2cos is about -0.88.
            Quat turned = new Quat(160, turnAxis);
            assertArrayEquals(quat(turned), quat(new Mat33(turned).toQuat()), E);
        }
    }

    private static float[] quat(Quat q) {
        return new float[] {q.x, q.y, q.z, q.w};
    }

    /** Twice the signed area of each triangle, summed; counterclockwise positive. */
    private static float area(float[] tri, int stride) {
        float sum = 0;
        for (int i = 0; i < tri.length; i += 3 * stride) {
            float ax = tri[i], ay = tri[i + 1];
            float bx = tri[i + stride], by = tri[i + stride + 1];
            float cx = tri[i + 2 * stride], cy = tri[i + 2 * stride + 1];
            // The edge cross product is twice the triangle's area; abs counts each triangle as
            // positive whatever its winding, so the total cannot cancel, and halving it gives the
            // area.
            sum += Math.abs((bx - ax) * (cy - ay) - (by - ay) * (cx - ax));
        }
        return sum / 2;
    }

    @Test
    public void triangulationCoversConvexAndConcaveShapes() {
        float[] square = {0, 0, 4, 0, 4, 4, 0, 4};
        float[] tris = Triangulation.triangulate2f(square);
        assertEquals(12, tris.length);
        assertEquals(16, area(tris, 2), E);

        // An L shape: the reflex corner at (2,2) must not give an ear outside the outline.
        float[] l = {0, 0, 4, 0, 4, 2, 2, 2, 2, 4, 0, 4};
        tris = Triangulation.triangulate2f(l);
        assertEquals(4 * 6, tris.length);
        assertEquals(12, area(tris, 2), E);
        for (int i = 0; i < tris.length; i += 6) {
            float cx = (tris[i] + tris[i + 2] + tris[i + 4]) / 3;
            float cy = (tris[i + 1] + tris[i + 3] + tris[i + 5]) / 3;
            assertTrue("centroid " + cx + "," + cy, !(cx > 2 && cy > 2));
        }

        // Three floats a vertex in and out; input z is dropped and z = 0 comes back.
        float[] tri3 = Triangulation.triangulate3f(new float[] {0, 0, 7, 4, 0, 7, 4, 2, 7, 0, 2, 7, 9});
        assertEquals(18, tri3.length);
        for (int i = 2; i < tri3.length; i += 3)
            assertEquals(0, tri3[i], 0);
        assertEquals(8, area(tri3, 3), E);

        assertEquals(0, Triangulation.triangulate2f(new float[] {0, 0, 1, 1, 5}).length);
    }
}
