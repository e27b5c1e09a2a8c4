/*
 * Splits a simple polygon, given as a flat float array of vertices, into triangles by ear
 * clipping. It returns a flat array with three vertices per triangle. The vertices are first
 * converted to Vec2f. triangulate then walks the remaining vertices in a circle and, for each one,
 * tests the diagonal from its previous to its next neighbour. A vertex is clipped only when that
 * diagonal crosses no edge of the original polygon and a point on it lies inside the polygon. An
 * n-vertex polygon yields at most n - 2 triangles, so a square gives 6 vertices.
 */
package com.calvovo.common.math;

import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Triangulation {
    /**
     * Log tag for the warning written when no ear can be found.
     */
    static final String TAG = "DS_Math";

    //! Return a float[] of vertices useable by glDrawArrays
    @CheckResult @NonNull
    public static float[] triangulate2f(@NonNull float[] apShape) {
        List<Vec2f> shape = convertToVec2f(apShape);
        shape = triangulate(shape);

        // Each output triangle is three consecutive x,y pairs. An input with fewer than three
        // vertices yields an empty array.
        float[] out = new float[shape.size() * 2];
        int i = 0;
        for (Vec2f vec : shape) {
            out[i++] = vec.x;
            out[i++] = vec.y;
        }

        return out;
    }

    //! Return a float[] of vertices useable by glDrawArrays
    @CheckResult @NonNull
    public static float[] triangulate3f(@NonNull float[] apShape) {
        // Any z values are dropped, so the polygon is triangulated in the XY plane only.
        List<Vec2f> shape = convertToVec3f(apShape);
        shape = triangulate(shape);

        float[] out = new float[shape.size() * 3];
        int i = 0;
        for (Vec2f vec : shape) {
            out[i++] = vec.x;  //XY points
            out[i++] = vec.y;
            out[i++] = 0.0f;  // and Z = 0
        }

        return out;
    }

    @CheckResult @NonNull
    private static List<Vec2f> triangulate(@NonNull List<Vec2f> apShape) {
        List<Vec2f> result = new ArrayList<>();
        List<Integer> indices = new ArrayList<>();

        for (int i = 0; i < apShape.size(); i++) {
            indices.add(i);
        }

        int index = -1;
        int looper = 0;
        // Indices holds the vertices not yet clipped. The loop stops when two or fewer are left.
        while (indices.size() > 2) {
            // Infinite loop
            if (looper > indices.size()) {
                Log.w(TAG, "Triangulate: infinite loop exception");
                break;
            }

            looper++;

            // Wraps index back to 0 after the last remaining vertex.
            index = (index + 1 >= indices.size()) ? 0 : index + 1;

            Vec2f prevVector = getPrevVertex(apShape, indices, index);
            Vec2f currVector = getCurrentVertex(apShape, indices, index);
            Vec2f nextVector = getNextVertex(apShape, indices, index);

            if ((prevVector == null) || (nextVector == null)) {
                break;
            }

            //check for intersects
            if (intersectTest(apShape, prevVector, nextVector)) {
                continue;
            }

            // Builds a point on the line through prev and next: their difference, halved, then
            // added to next.
            Vec2f middle = Vec2f.subtract(prevVector, nextVector);
            middle.scale(0.5f);
            middle.sum(nextVector);

            if (boundaryTest(apShape, middle)) {
                result.add(currVector);
                result.add(nextVector);
                result.add(prevVector);
                // After the removal, the following vertex moves into this slot. Decrementing index
                // makes the wrap step above land on it next.
                indices.remove(index);
                index--;
                looper = 0;
            }
        }

        return result;
    }

    @CheckResult
    private static boolean intersectTest(@NonNull List<Vec2f> apShape, @NonNull Vec2f apBegin, @NonNull Vec2f apEnd) {
        // Starts with the closing edge from the last vertex to the first, so every edge of the
        // closed polygon is checked.
        Vec2f prevPoint = apShape.get(apShape.size() - 1);

        for (Vec2f currPoint : apShape) {
            // Edges that share an endpoint with the diagonal are skipped, because they always
            // touch it there.
            if (!apBegin.equalTo(currPoint) && !apBegin.equalTo(prevPoint) && !apEnd.equalTo(currPoint)  && !apEnd.equalTo(prevPoint)) {
                if (checkIntersect(apBegin, apEnd, currPoint, prevPoint)) {
                    return true;
                }
            }

            prevPoint = currPoint;
        }

        return false;
    }

    @CheckResult
    private static boolean boundaryTest(@NonNull List<Vec2f> apShape, @NonNull Vec2f apTest) {

        // Sums the signed angles swept from the test point to each vertex in turn. A point inside
        // sums to a full 360 turn, and one outside to about 0. Taking the absolute value accepts
        // either winding direction.
        Vec2f prevPoint = Vec2f.subtract(apShape.get(apShape.size() - 1), apTest);
        prevPoint.normalize();
        float angle = 0.0f;

        for (Vec2f currPoint : apShape) {
            Vec2f vector = Vec2f.subtract(currPoint, apTest);
            vector.normalize();
            angle += prevPoint.getSignedAngle(vector);
            prevPoint = vector;
        }

        angle = angle < 0.0f ? -angle : angle;

        if ( (359.9f < angle) && (angle < 360.1f) )
            return true;

        return false;
    }

    @CheckResult
    private static boolean checkIntersect(@NonNull Vec2f a1, @NonNull Vec2f a2, @NonNull Vec2f b1, @NonNull Vec2f b2) {
        // denominator is the cross product of the two segment directions, which is zero when the
        // segments are parallel or collinear.
        float denominator = ((a2.x - a1.x) * (b2.y - b1.y)) - ((a2.y - a1.y) * (b2.x - b1.x));
        if (denominator == 0) {
            return false;
        }

        float numerator1 = ((a1.y - b1.y) * (b2.x - b1.x)) - ((a1.x - b1.x) * (b2.y - b1.y));
        float numerator2 = ((a1.y - b1.y) * (a2.x - a1.x)) - ((a1.x - b1.x) * (a2.y - a1.y));

        if ((numerator1 == 0) && (numerator2 == 0)) {
            return false;
        }

        // r and s are the positions of the crossing along a and b, where 0 is the start and 1 the
        // end. Example: a from (0,0) to (2,2) and b from (0,2) to (2,0) give denominator -8 and
        // both numerators -4. So r = s = 0.5, and the segments cross at their midpoints.
        float r = numerator1 / denominator;
        float s = numerator2 / denominator;

        return ((r < 0 || r > 1) || (s < 0 || s > 1)) ? false : true;
    }

    @CheckResult @Nullable
    private static Vec2f getCurrentVertex(@NonNull List<Vec2f> apShape, @NonNull List<Integer> apIndex, int aIndex) {
        try {
            return apShape.get(apIndex.get(aIndex));
        }
        catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    @CheckResult @Nullable
    private static Vec2f getPrevVertex(@NonNull List<Vec2f> apShape, @NonNull List<Integer> apIndex, int index) {
        try {
            if (index > 0) {
                return apShape.get(apIndex.get(index - 1));
            }
            // The previous vertex of the first remaining vertex is the last remaining one.
            return apShape.get(apIndex.get(apIndex.size() - 1));
        }
        catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    @CheckResult @Nullable
    private static Vec2f getNextVertex(@NonNull List<Vec2f> apShape, @NonNull List<Integer> apIndex, int index) {
        try {
            if (index < (apIndex.size() - 1)) {
                return apShape.get(apIndex.get(index + 1));
            }
            // The next vertex of the last remaining vertex is the first one.
            return apShape.get(apIndex.get(0));
        }
        catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    @CheckResult @NonNull
    private static List<Vec2f> convertToVec2f(@NonNull float[] apShape) {
        List<Vec2f> shape = new ArrayList<>();
        // Stopping at length - 1 drops a trailing odd float instead of reading past the end of the
        // array.
        for (int i = 0; i < (apShape.length - 1); i += 2) {
            Vec2f vector = new Vec2f(apShape[i + 0], apShape[i + 1]);
            shape.add(vector);
        }
        return shape;
    }

    @CheckResult @NonNull
    private static List<Vec2f> convertToVec3f(@NonNull float[] apShape) {
        List<Vec2f> shape = new ArrayList<>();
        // 3 floats a vertex: z is ignored
        for (int i = 0; i < (apShape.length - 2); i += 3) {
            Vec2f vector = new Vec2f(apShape[i + 0], apShape[i + 1]);
            shape.add(vector);
        }
        return shape;
    }

}
