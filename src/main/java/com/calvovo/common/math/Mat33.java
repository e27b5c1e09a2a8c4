/*
 * Holds a 3x3 float matrix in data, indexed data[row][col], and converts between it and a rotation
 * quaternion. Every setter overwrites all nine entries of the existing array and returns this, so
 * calls can be chained, as in new Mat33().identity(). The constructors allocate the array first
 * because the setters write into it rather than replacing it.
 */
package com.calvovo.common.math;

import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;

//! Matrix33 class.
/*!
 *	class for dealing with a 3x3 (3 rows, 3 columns) matrix.
 */
public class Mat33 {
    // Attributes
    public float[][] data;


    /**
     * A new matrix starts as all zeros, not identity; call identity() when a neutral rotation is
     * wanted.
     */
    public Mat33() {
        data = new float[3][3];
        this.zero();
    }

    /**
     * Copies the nine values into a fresh array, so later changes to either matrix do not affect
     * the other.
     */
    public Mat33(@NonNull Mat33 mat33) {
        data = new float[3][3];
        this.set(mat33);
    }

    public Mat33(@NonNull Quat quat) {
        data = new float[3][3];
        this.fromQuat(quat);
    }

    @Override
    @CheckResult @NonNull
    public String toString() {
        // Only the three diagonal entries are printed, so two matrices that differ off the
        // diagonal print the same.
        return (data[0][0] + ", " + data[1][1] + ", " + data[2][2]);
    }

    @NonNull
    public Mat33 fromQuat(@NonNull Quat q) {
        // This is the rotation-matrix form of a quaternion, which is a pure rotation only when q
        // has unit length. Example: the quaternion (0,0,0,1) gives the identity, since every
        // product involving x, y or z is zero.
        data[0][0] = 1.0f - 2.0f * q.y * q.y - 2.0f * q.z * q.z;
        data[0][1] = 2.0f * q.x * q.y - 2.0f * q.w * q.z;
        data[0][2] = 2.0f * q.x * q.z + 2.0f * q.w * q.y;
        data[1][0] = 2.0f * q.x * q.y + 2.0f * q.w * q.z;
        data[1][1] = 1.0f - 2.0f * q.x * q.x - 2.0f * q.z * q.z;
        data[1][2] = 2.0f * q.y * q.z - 2.0f * q.w * q.x;
        data[2][0] = 2.0f * q.x * q.z - 2.0f * q.w * q.y;
        data[2][1] = 2.0f * q.y * q.z + 2.0f * q.w * q.x;
        data[2][2] = 1.0f - 2.0f * q.x * q.x - 2.0f * q.y * q.y;
        return this;
    }

    @NonNull
    public Quat toQuat() {
        Quat res = new Quat();
        // The branch is chosen by the trace so that the square root below always gets a large,
        // positive argument.
        float trace = data[0][0] + data[1][1] + data[2][2];
        if (trace > 0.0f) {
            // Example: for the identity the trace is 3, so s = 2 and w = 1. Then s becomes 0.25,
            // and x, y and z come out as 0 because the off-diagonal differences are 0.
            float s = (float) Math.sqrt(trace + 1.0f);
            res.w = s * 0.5f;
            s = 0.5f / s;
            res.x = (data[2][1] - data[1][2]) * s;
            res.y = (data[0][2] - data[2][0]) * s;
            res.z = (data[1][0] - data[0][1]) * s;
        } else {
            // When the trace is not positive, w may be near zero, and dividing by it would lose
            // precision. Instead the component for the largest diagonal entry is solved first, and
            // the other three are derived from it.
            int i;
            // pick the largest diagonal element
            i = data[1][1] > data[0][0] ? 1 : 0;
            i = data[2][2] > data[i][i] ? 2 : i;
            switch (i) {
                case 0: {
                    // Here data[0][0] is the largest diagonal entry, which keeps this argument
                    // positive for a rotation matrix. s also ends up nonzero for the division by
                    // it just below.
                    float s = (float) Math.sqrt(data[0][0] - (data[1][1] + data[2][2]) + 1.0f);
                    res.x = s * 0.5f;
                    s = 0.5f / s;
                    res.w = (data[2][1] - data[1][2]) * s;
                    res.y = (data[0][1] + data[1][0]) * s;
                    res.z = (data[0][2] + data[2][0]) * s;
                }	break;
                case 1: {
                    float s = (float) Math.sqrt(data[1][1] - (data[2][2] + data[0][0]) + 1.0f);
                    res.y = s * 0.5f;
                    s = 0.5f / s;
                    res.w = (data[0][2] - data[2][0]) * s;
                    res.x = (data[0][1] + data[1][0]) * s;
                    res.z = (data[1][2] + data[2][1]) * s;
                }	break;
                case 2: {
                    float s = (float) Math.sqrt(data[2][2] - (data[0][0] + data[1][1]) + 1.0f);
                    res.z = s * 0.5f;
                    s = 0.5f / s;
                    res.w = (data[1][0] - data[0][1]) * s;
                    res.x = (data[0][2] + data[2][0]) * s;
                    res.y = (data[1][2] + data[2][1]) * s;
                }	break;
                // i is always 0, 1 or 2 after the two comparisons above.
                default:
                    break;
            }
        }
        return res;
    }

    //! Set the matrix to zero.
    @NonNull
    public Mat33 zero() {
        data[0][0] = 0.0f;	data[0][1] = 0.0f; data[0][2] = 0.0f;
        data[1][0] = 0.0f;	data[1][1] = 0.0f; data[1][2] = 0.0f;
        data[2][0] = 0.0f;	data[2][1] = 0.0f; data[2][2] = 0.0f;
        return this;
    }

    //! Set the matrix to identity.
    @NonNull
    public Mat33 identity() {
        data[0][0] = 1.0f; data[0][1] = 0.0f; data[0][2] = 0.0f;
        data[1][0] = 0.0f; data[1][1] = 1.0f; data[1][2] = 0.0f;
        data[2][0] = 0.0f; data[2][1] = 0.0f; data[2][2] = 1.0f;
        return this;
    }

    //! Invert all values in the matrix to their negative equivalents.
    @NonNull
    public Mat33 negative() {
        data[0][0] = -data[0][0]; data[0][1] = -data[0][1]; data[0][2] = -data[0][2];
        data[1][0] = -data[1][0]; data[1][1] = -data[1][1]; data[1][2] = -data[1][2];
        data[2][0] = -data[2][0]; data[2][1] = -data[2][1]; data[2][2] = -data[2][2];
        return this;
    }

    //! Sets a diagonal matrix with the components of a Vec3.
    @NonNull
    public Mat33 setDiagonal(@NonNull Vec3f pVec3f) {
        data[0][0] = pVec3f.x;	data[0][1] = 0.0f;	data[0][2] = 0.0f;
        data[1][0] = 0.0f;	data[1][1] = pVec3f.y;	data[1][2] = 0.0f;
        data[2][0] = 0.0f;	data[2][1] = 0.0f;	data[2][2] = pVec3f.z;
        return this;
    }

    @NonNull
    public Mat33 set(@NonNull Mat33 pMat33) {
        // The values are copied element by element, so passing this matrix itself leaves it
        // unchanged.
        data[0][0] = pMat33.data[0][0]; data[0][1] = pMat33.data[0][1]; data[0][2] = pMat33.data[0][2];
        data[1][0] = pMat33.data[1][0]; data[1][1] = pMat33.data[1][1]; data[1][2] = pMat33.data[1][2];
        data[2][0] = pMat33.data[2][0]; data[2][1] = pMat33.data[2][1]; data[2][2] = pMat33.data[2][2];
        return this;
    }
}
