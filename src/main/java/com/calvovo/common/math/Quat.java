package com.calvovo.common.math;

import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;

//! Quaternion class.
/*!
 *	class for dealing with a quaternion
 */
public class Quat {
    //	Attributes
    public float		x;					    //!< x-component of quaternion
    public float		y;					    //!< y-component of quaternion
    public float		z;					    //!< z-component of quaternion
    public float		w;					    //!< w-component of quaternion

    /**
     * Degrees to radians, e.g. 90 * DTOR ≈ 1.5708.
     */
    public static final float DTOR = 0.01745329251994329576923690768489f;    // 3.14159265358979323846264338327950/180
    public static final float RTOD = 57.29577951308232087679815481410517f;    // 180/3.14159265358979323846264338327950
    public Quat() {
        // zero() gives the identity rotation (0,0,0,1), not four zeros.
        this.zero();
    }

    public Quat(float ax, float ay, float az, float aw) {
        this.set(ax, ay, az, aw);
    }

    public Quat(@NonNull Quat aQ) {
        this.set(aQ);
    }

    public Quat(float ax, @NonNull Vec3f pAxis) {
        this.fromAngleAxis(ax, pAxis);
    }


    @Override
    @CheckResult @NonNull
    public String toString() {
        return (x + ", " + y + ", " + z + ", " + w);
    }

    //! Set the quaternion.
    @NonNull
    public Quat set(float ax, float ay, float az, float aw) {
        x	= ax;
        y	= ay;
        z	= az;
        w	= aw;
        return this;
    }

    //! Set the quaternion
    @NonNull
    public Quat set(@NonNull Quat aQ) {
        this.x	= aQ.x;
        this.y	= aQ.y;
        this.z	= aQ.z;
        this.w	= aQ.w;
        return this;
    }

    //! Zero the quaternion. Except that our identity quaternion is (0,0,0,1)
    @NonNull
    public Quat zero() {
        // w is 1 so that a "zeroed" quaternion leaves vectors unrotated under rotate().
        x	= 0.0f;
        y	= 0.0f;
        z	= 0.0f;
        w	= 1.0f;
        return this;
    }

    //! Negative the quaternion components.
    @NonNull
    public Quat negate() {
        x  = -x;
        y  = -y;
        z  = -z;
        w  = -w;
        return this;
    }

    //! Generate a quaternion from an angle of rotation and a rotational axis.
    @NonNull
    public Quat fromAngleAxis(float apAngle, @NonNull Vec3f pAxis) {
        // The angle is in degrees and is halved after conversion. Example: 90° about (0,0,2) gives
        // x = y = 0, z ≈ 0.7071, w ≈ 0.7071. A zero-length axis makes temp infinite and the
        // components NaN.
        x = pAxis.x;
        y = pAxis.y;
        z = pAxis.z;
        float newAngle = (apAngle*DTOR)*0.5f;
        float sinVal = (float)(Math.sin(newAngle));
        float temp = pAxis.getMagnitude();
        temp = 1.0f/temp;
        x *= temp;
        x *= sinVal;
        y *= temp;
        y *= sinVal;
        z *= temp;
        z *= sinVal;
        w = (float)(Math.cos(newAngle));
        return this;
    }

    //! Generate a quaternion from an angle of rotation and a unit rotational axis.
    @NonNull
    public Quat fromAngleAxisFast(float apAngle, @NonNull Vec3f pAxis) {
        // The angle is in radians, as getAngleAxisFast returns it, and is halved; pAxis is not
        // normalized.
        float fS			= (float)Math.sin(apAngle*0.5f);
        x		= pAxis.x * fS;
        y		= pAxis.y * fS;
        z		= pAxis.z * fS;
        w	= (float)Math.cos(apAngle*0.5f);
        return this;
    }

    //! invert the quaternion.
    @NonNull
    public Quat invert()						{ x = -x; y = -y; z = -z; return this;}

    //! Get the angle of rotation that this quaternion represents.
    @CheckResult
    public float getAngle() {
        // Returns radians. Example: w ≈ 0.7071 gives ≈ 1.5708. acos yields NaN when |w| > 1, so
        // normalize first.
        return ((float)(Math.acos(w)*2));
    }

    //! Get the angle of rotation between two quaternions.
    @CheckResult
    public float getAngle(@NonNull Quat aAux) {
        return ((float)(Math.acos(dot(aAux))*2));
    }

    //! Get the angle of rotation and rotational axis that this quaternion represents.
    @CheckResult
    public float getAngleAxis(@NonNull Vec3f pAxis) {
        // On the axis branch the angle is returned in degrees. When sin(angle/2) is 0, the axis
        // falls back to +X and the angle stays unconverted.
        float fAngle	= (float)(Math.acos(w)*2);
        float fS2			= 1.0f - (w*w);
        fS2 				= (float)(Math.sqrt(fS2));

        // calculate vector of rotation
        if (fS2 != 0.0f) {
            pAxis.set(x/fS2, y/fS2, z/fS2);
            fAngle		*=	RTOD; // angle in degrees = angle in rads x 180/PI
        }
        else {
            pAxis.set(1.0f, 0.0f, 0.0f);
        }

        return fAngle;
    }

    //! Get the angle of rotation and a unit rotational axis that this quaternion represents.
    @CheckResult
    public float getAngleAxisFast(@NonNull Vec3f pAxis) {
        float fAngle	= (float)(Math.acos(w)*2);
        float fS2			= 1.0f - (w*w);
        fS2 				= (float)(Math.sqrt(fS2));

        // calculate vector of rotation
        if (fS2 != 0.0f) {
            pAxis.set(x/fS2, y/fS2, z/fS2);
        }
        else {
            pAxis.set(1.0f, 0.0f, 0.0f);
        }

        return fAngle;
    }

    //! Get the magnitude of the quaternion.
    @CheckResult
    public float getMagnitude() {
        return ((float)Math.sqrt(x*x + y*y + z*z + w*w));
    }

    //! Get the magnitude-squared of the quaternion.
    @CheckResult
    public float getMagnitudeSquared()					{ return (x*x + y*y + z*z + w*w); }

    //! Get the dot product (|a| x |b| x cos) between this quaternion and the specified quaternion.
    @CheckResult
    public float dot(@NonNull Quat aQuat)							{ return(x * aQuat.x + y * aQuat.y + z * aQuat.z + w * aQuat.w); }

    //! Normalize the quaternion and return the magnitude.
    public float normalize() {
        // compute magnitude of the quaternion
        float mag = getMagnitude();

        // check for bogus length, to protect against divide by zero
        if (mag != 0.0f) {
            // normalize it
            float oomag = 1.f / mag;

            x	*= oomag;
            y	*= oomag;
            z	*= oomag;
            w *= oomag;
        }

        return mag;
    }

    //! Get the unit quaternion of the quaternion
    @CheckResult
    @NonNull
    public Quat getUnitQuat() {
        Quat unit = new Quat(this);
        unit.normalize();
        return unit;
    }

    //! Rotate a vector by the quaternion.
    @NonNull
    public Vec3f rotate(@NonNull Vec3f pVec3f) {
        // Computes q * v * q⁻¹ with the conjugate as the inverse, so a non-unit quaternion also
        // scales the vector. Example: (0,0,0.7071,0.7071) maps (1,0,0) to about (0,1,0).
        Quat pQuat = new Quat(this);
        pQuat.invert();
        Quat tQuat = new Quat();
        tQuat.multiply(this, pVec3f);
        Vec3f tVec = new Vec3f();
        // Vector part of tQuat * pQuat; the scalar part is zero for a rotation and is discarded.
        tVec.x = tQuat.w*pQuat.x + pQuat.w*tQuat.x + tQuat.y*pQuat.z - pQuat.y*tQuat.z;
        tVec.y = tQuat.w*pQuat.y + pQuat.w*tQuat.y + tQuat.z*pQuat.x - pQuat.z*tQuat.x;
        tVec.z = tQuat.w*pQuat.z + pQuat.w*tQuat.z + tQuat.x*pQuat.y - pQuat.x*tQuat.y;
        return tVec;
    }

    //! Multiply a quaternion by a vector.
    @NonNull
    public Quat multiply(@NonNull Quat QA, @NonNull Vec3f V) {
        // V is treated as a quaternion with w = 0. This must not be QA, because x is overwritten
        // before y and z read QA.x.
        x	=  QA.w * V.x + QA.y * V.z - V.y *QA.z;
        y	=  QA.w * V.y + QA.z * V.x - V.z *QA.x;
        z	=  QA.w * V.z + QA.x * V.y - V.x *QA.y;
        w=	-QA.x * V.x - QA.y * V.y - V.z *QA.z;
        return this;
    }

    //! Multiply two quaternions together
    @NonNull
    public Quat multiply(@NonNull Quat QA, @NonNull Quat QB) {
        // calculate the quaternion
        x = QA.w * QB.x + QA.x * QB.w + QA.y * QB.z - QA.z * QB.y;
        y = QA.w * QB.y + QA.y * QB.w + QA.z * QB.x - QA.x * QB.z;
        z = QA.w * QB.z + QA.z * QB.w + QA.x * QB.y - QA.y * QB.x;
        w = QA.w * QB.w - QA.x * QB.x - QA.y * QB.y - QA.z * QB.z;

        return this;
    }

    //! spherical linear interpolation between two quaternions.
    @NonNull
    public Quat slerp(float t, @NonNull Quat rq) {
        float 		fCoeff1,fCoeff2;
        float		l_fdot = dot(rq); // Find the dot product
        float		fFlip;

        // q and -q are the same rotation; flipping the sign of rq's weight takes the shorter arc.
        if (l_fdot < 0.0f)	{
            l_fdot = -l_fdot;
            fFlip = -1.0f; // Flip the signs
        } else {
            fFlip = 1.0f;
        }

        float fS2 = 1.0f - (l_fdot*l_fdot);
        // nearly identical orientations leave this quaternion unchanged
        if(fS2 >= 1e-16f) {
            float fSin	= (float)Math.sqrt(fS2);
            float fAngle = (float)Math.atan2(fSin, l_fdot);
            // The guard above keeps fSin at least 1e-8, so this division stays finite.
            double fInvSin = 1.0f/fSin;
            fCoeff1	= (float)(Math.sin((1.0f-t)*fAngle) * fInvSin);
            fCoeff2	= (float)(Math.sin(fAngle*t) * fInvSin * fFlip);

            // t = 0 keeps this quaternion and t = 1 gives rq (sign-adjusted). Each component reads
            // only its own old value, so this update order is safe.
            x = x*fCoeff1 + rq.x*fCoeff2;
            y = y*fCoeff1 + rq.y*fCoeff2;
            z = z*fCoeff1 + rq.z*fCoeff2;
            w = w*fCoeff1 + rq.w*fCoeff2;
        }

        return this;
    }

    //! spherical linear interpolation between two quaternions.
    @NonNull
    public Quat slerp(float t, @NonNull Quat aQA , @NonNull Quat aQB) {
        float 		fCoeff1,fCoeff2;

        // Find the dot product
        float		l_fdot = aQA.dot(aQB);
        float		fFlip;

        if (l_fdot < 0.0f) {
            l_fdot = -l_fdot;
            fFlip = -1.0f;
        } else {
            fFlip = 1.0f;
        }

        float fS2 = 1.0f - (l_fdot*l_fdot);
        if(fS2 >= 1e-16f) {
            float fSin	= (float)Math.sqrt(fS2);
            float fAngle = (float)Math.atan2(fSin, l_fdot);
            double fInvSin = 1.0f/fSin;
            fCoeff1	= (float)(Math.sin((1.0f-t)*fAngle) * fInvSin);
            fCoeff2	= (float)(Math.sin(fAngle*t) * fInvSin * fFlip);

            // This may be aQA or aQB, because each line reads only the same component it writes.
            x = aQA.x*fCoeff1 + aQB.x*fCoeff2;
            y = aQA.y*fCoeff1 + aQB.y*fCoeff2;
            z = aQA.z*fCoeff1 + aQB.z*fCoeff2;
            w = aQA.w*fCoeff1 + aQB.w*fCoeff2;
        }
        else {
            set(aQA);
        }

        return this;
    }

}
